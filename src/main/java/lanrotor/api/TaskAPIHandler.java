/*
 * Serves a JSON-over-HTTP task system: clients save coding tasks, assign them to players, and
 * submit program output that is graded and stored. handle strips the /api/task prefix from the
 * path, reads the whole request body, and passes it with the raw query string to dispatch, which
 * calls one cmd method by action name; sendJson writes the returned object back. Tasks, per-player
 * submissions and assignment lists are JSON files in three folders under the server's directory,
 * and each file name built from request input is checked by resolveIn or by explicit character
 * checks first. Two in-memory maps are shared across requests: assignments is rebuilt from disk in
 * the constructor and rewritten by saveAssignment, while pendingTasks lives only in memory and is
 * emptied by the pending action. Chat notices are passed to server.execute rather than sent from
 * the HTTP thread.
 */
package lanrotor.api;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSyntaxException;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.stream.Stream;

import net.minecraft.class_2561;
import net.minecraft.class_2583;
import net.minecraft.class_3222;
import net.minecraft.class_5218;
import net.minecraft.class_5251;
import net.minecraft.server.MinecraftServer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Its maps are concurrent collections, so calls of handle from several threads can update them
 * together.
 */
public class TaskAPIHandler implements HttpHandler {

    private static final Logger LOGGER = LoggerFactory.getLogger("lanrotor");
    /**
     * Pretty printing applies both to the task, submission and assignment files written to disk
     * and to every HTTP response body.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    /**
     * Used to locate the storage folders, to look up players by name and to queue chat messages
     * through execute.
     */
    private final MinecraftServer server;
    // taskId -> set of assigned players
    private final Map<String, Set<String>> assignments = new ConcurrentHashMap<>();
    // player -> pending task ids  (queue, polled by client)
    private final Map<String, Queue<String>> pendingTasks = new ConcurrentHashMap<>();

    /**
     * Each of these three helpers recomputes its path on every call, so nothing about the folder
     * is cached in this object.
     */
    private Path taskDir()       { return server.method_27050(class_5218.field_24188).resolve("lanrotor-tasks"); }
    private Path submissionDir() { return server.method_27050(class_5218.field_24188).resolve("lanrotor-submissions"); }
    private Path assignmentDir() { return server.method_27050(class_5218.field_24188).resolve("lanrotor-assignments"); }

    // Host reported to clients; "localhost" unless LANROTOR_API_HOST is set.
    private final String apiHost;
    /**
     * Only reported to clients by cmdServerAddr; the port is not bound here.
     */
    private final int    apiPort;

    public TaskAPIHandler(MinecraftServer server, int port) {
        this.server  = server;
        this.apiPort = port;
        String envHost = System.getenv("LANROTOR_API_HOST");
        // A blank variable counts as unset, and a set value is trimmed, so surrounding spaces
        // never reach clients.
        this.apiHost = (envHost != null && !envHost.isBlank()) ? envHost.trim() : "localhost";
        if (!apiHost.equals("localhost"))
            LOGGER.info("[LanroTor] TaskAPI external host: {}:{}", apiHost, apiPort);
        // Runs before any request is handled, so assignments already holds every task's player set
        // from earlier runs when the first request arrives.
        loadAllAssignments();
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        // Both headers are added before any branch, so error responses and the OPTIONS reply carry
        // them as well.
        ex.getResponseHeaders().add("Access-Control-Allow-Origin", "*");
        ex.getResponseHeaders().add("Content-Type", "application/json; charset=utf-8");
        // A length of -1 tells HttpExchange that the 204 reply has no body, which answers a CORS
        // preflight without running dispatch.
        if ("OPTIONS".equals(ex.getRequestMethod())) { ex.sendResponseHeaders(204, -1); return; }

        // For example, "/api/task/save" and "/api/task/save" with no trailing slash both give
        // "save", while "/api/task" gives "", which dispatch rejects as an unknown action.
        String action = ex.getRequestURI().getPath().replaceFirst("^/api/task/?", "");
        String query = ex.getRequestURI().getQuery();
        String body  = "";
        // The body is read in full before dispatch even for GET actions that ignore it; closing
        // the stream here leaves only the response side open.
        try (InputStream is = ex.getRequestBody()) {
            body = new String(is.readAllBytes(), StandardCharsets.UTF_8);
        }

        // Any IllegalArgumentException becomes a 400 with its message, including
        // NumberFormatException, which extends it. JsonSyntaxException and NullPointerException
        // from missing JSON fields are not subclasses, so they fall into the second branch and
        // become a 500.
        try {
            sendJson(ex, 200, dispatch(action, query, body));
        } catch (IllegalArgumentException e) {
            sendError(ex, 400, e.getMessage());
        } catch (Exception e) {
            LOGGER.error("[LanroTor] Task API error '{}': {}", action, e.getMessage(), e);
            sendError(ex, 500, e.getMessage());
        }
    }

    /**
     * Each action returns a JsonObject that handle sends with status 200; an action name not
     * listed here, including the empty one, throws and becomes a 400.
     */
    private JsonObject dispatch(String action, String query, String body) throws Exception {
        return switch (action) {
            case "save"         -> cmdSave(body);
            case "list"         -> cmdList();
            case "get"          -> cmdGet(query);
            case "serveraddr"   -> cmdServerAddr();
            case "assign"       -> cmdAssign(body);
            case "submit"       -> cmdSubmit(body);
            case "submissions"  -> cmdSubmissions(query);
            case "pending"      -> cmdPending(query);
            case "delete"          -> cmdDelete(body);
            case "deletesubmission" -> cmdDeleteSubmission(body);
            case "result"          -> cmdResult(query);
            default -> throw new IllegalArgumentException("Unknown task action: " + action);
        };
    }

    // ── serveraddr ────────────────────────────────────────────────────────────
    // Returns the host and port clients should connect to.
    private JsonObject cmdServerAddr() {
        // The host comes from the environment check in the constructor and the port from the
        // constructor argument.
        JsonObject r = ok("ok");
        r.addProperty("host", apiHost);
        r.addProperty("port", apiPort);
        return r;
    }

    // ── save ──────────────────────────────────────────────────────────────────
    private JsonObject cmdSave(String body) throws Exception {
        // Guarded because Gson parses an empty body to null, which would otherwise fail on the
        // next line with a 500 instead of a 400.
        if (body.isBlank()) throw new IllegalArgumentException("Empty body");
        JsonObject p = GSON.fromJson(body, JsonObject.class);
        // A missing or blank id gets a random UUID, so each save without an id creates a new file;
        // sending an existing id overwrites that task.
        if (!p.has("id") || p.get("id").getAsString().isBlank())
            p.addProperty("id", UUID.randomUUID().toString());
        // createdAt is replaced on every save, so re-saving an existing task resets its time and
        // any client-sent createdAt is discarded.
        p.addProperty("createdAt", System.currentTimeMillis());
        String id = p.get("id").getAsString();
        // resolveIn does not touch the disk, so an id such as "a/b" is rejected before the folder
        // is even created.
        Path target = resolveIn(taskDir(), id + ".json");
        ensureDir(taskDir());
        // CREATE with TRUNCATE_EXISTING writes a new file or fully replaces an old one, leaving no
        // tail from a longer earlier version.
        Files.writeString(target, GSON.toJson(p),
                StandardCharsets.UTF_8, StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING);
        LOGGER.info("[LanroTor] Task saved: {} '{}'", id, safeStr(p, "title"));
        JsonObject r = ok("Task saved");
        r.addProperty("id", id);
        return r;
    }

    // ── list ──────────────────────────────────────────────────────────────────
    private JsonObject cmdList() throws Exception {
        // Returns a summary of each task without test cases or expected output, so the list stays
        // small.
        Path dir = taskDir();
        JsonArray arr = new JsonArray();
        if (Files.exists(dir)) {
            try (Stream<Path> s = Files.list(dir)) {
                // Files are ordered by path, which means by file name (task id), not by createdAt;
                // a file that fails to parse is skipped silently and the others are still listed.
                s.filter(p -> p.toString().endsWith(".json")).sorted().forEach(p -> {
                    try {
                        JsonObject m = GSON.fromJson(Files.readString(p, StandardCharsets.UTF_8), JsonObject.class);
                        JsonObject slim = new JsonObject();
                        slim.addProperty("id",              safeStr(m, "id"));
                        slim.addProperty("title",           safeStr(m, "title"));
                        slim.addProperty("description",     safeStr(m, "description"));
                        slim.addProperty("createdBy",       safeStr(m, "createdBy"));
                        slim.addProperty("matchMode",       safeStr(m, "matchMode"));
                        // Missing allowMinecraftAPI defaults to false; a missing createdAt below
                        // defaults to 0.
                        slim.addProperty("allowMinecraftAPI", m.has("allowMinecraftAPI") && m.get("allowMinecraftAPI").getAsBoolean());
                        slim.addProperty("testCaseCount",
                            m.has("testCases") ? m.getAsJsonArray("testCases").size() : 0);
                        slim.addProperty("createdAt", m.has("createdAt") ? m.get("createdAt").getAsLong() : 0L);
                        arr.add(slim);
                    } catch (Exception ignored) {}
                });
            }
        }
        JsonObject r = ok("ok");
        r.add("tasks", arr);
        r.addProperty("count", arr.size());
        return r;
    }

    // ── get ───────────────────────────────────────────────────────────────────
    private JsonObject cmdGet(String query) throws Exception {
        // Reads the id from the query string and returns the whole stored task.
        String id = getParam(query, "id");
        if (id == null || id.isBlank()) throw new IllegalArgumentException("Missing id");
        Path f = resolveIn(taskDir(), id + ".json");
        if (!Files.exists(f)) throw new IllegalArgumentException("Task not found: " + id);
        // The stored task is returned as is, with its own status field, if any, replaced by "ok".
        JsonObject r = GSON.fromJson(Files.readString(f, StandardCharsets.UTF_8), JsonObject.class);
        r.addProperty("status", "ok");
        return r;
    }

    // ── assign ────────────────────────────────────────────────────────────────
    private JsonObject cmdAssign(String body) throws Exception {
        // An empty body parses to null and a missing taskId makes get return null, so either fails
        // with a NullPointerException and a 500.
        JsonObject p = GSON.fromJson(body, JsonObject.class);
        String taskId = p.get("taskId").getAsString();
        Path f = resolveIn(taskDir(), taskId + ".json");
        if (!Files.exists(f)) throw new IllegalArgumentException("Task not found: " + taskId);
        JsonObject task = GSON.fromJson(Files.readString(f, StandardCharsets.UTF_8), JsonObject.class);
        String title = safeStr(task, "title");

        List<String> targets = new ArrayList<>();
        // When "all" is true, only players online at this moment are targeted and "players" is
        // ignored; with neither key the list is empty and the reply reports a count of 0.
        if (p.has("all") && p.get("all").getAsBoolean())
            server.method_3760().method_14571().forEach(pl -> targets.add(pl.method_5477().getString()));
        else if (p.has("players"))
            p.get("players").getAsJsonArray().forEach(e -> targets.add(e.getAsString()));

        for (String name : targets) {
            // The set drops duplicate names but the queue does not: assigning the same task to the
            // same player twice keeps one set entry yet queues the task id twice, so pending
            // returns it twice.
            assignments.computeIfAbsent(taskId, k -> ConcurrentHashMap.newKeySet()).add(name);
            // Rewrites the task's whole player set to disk once per target, so after each player
            // the file matches the in-memory set.
            saveAssignment(taskId);
            pendingTasks.computeIfAbsent(name, k -> new ConcurrentLinkedQueue<>()).add(taskId);
            // The chat message is queued on the server's executor; a player who is offline when it
            // runs gets no message but keeps the task in the pending queue.
            server.execute(() -> {
                class_3222 pl = server.method_3760().method_14566(name);
                if (pl != null) pl.method_43496(class_2561.method_43470(
                    "§6[LanroTor] §fНовое задание: §e" + title + " §7→ §fF10 §7для просмотра")
                    .method_10862(class_2583.field_24360.method_27703(class_5251.method_27717(0xF9E2AF))));
            });
        }
        LOGGER.info("[LanroTor] Task '{}' assigned to {} players", taskId, targets.size());
        JsonObject r = ok("Assigned");
        r.addProperty("count", targets.size());
        return r;
    }

    // ── submit (single + multi-test) ──────────────────────────────────────────
    // — Two modes:
    // — 1. Single test: { taskId, player, output, playerCode }
    // — 2. Multi-test (if task has testCases): output is JSON with a "type" field
    // —    and a "results" array of strings.
    // — Each result string is compared to the corresponding test case
    private JsonObject cmdSubmit(String body) throws Exception {
        // Grades one submission against the stored task, stores it as the player's only submission
        // for that task, and tells the player the outcome in chat.
        JsonObject p = GSON.fromJson(body, JsonObject.class);
        String taskId     = p.get("taskId").getAsString();
        String player     = p.get("player").getAsString();
        // A missing output is graded as the empty string, and a missing playerCode is stored as
        // "".
        String output     = p.has("output")     ? p.get("output").getAsString()     : "";
        String playerCode = p.has("playerCode") ? p.get("playerCode").getAsString() : "";

        Path taskFile = resolveIn(taskDir(), taskId + ".json");
        // taskId passes through resolveIn first, so an id with path separators is rejected before
        // any existence check.
        if (!taskFile.toFile().exists()) throw new IllegalArgumentException("Task not found: " + taskId);
        JsonObject task = GSON.fromJson(Files.readString(taskFile, StandardCharsets.UTF_8), JsonObject.class);

        // ── determine mode ──
        boolean hasTestCases = task.has("testCases") && task.getAsJsonArray("testCases").size() > 0;
        // Multi-test output is recognised by shape alone: for example
        // {"type":"multi","results":["3","5"]} qualifies, while "42" or a JSON object without a
        // type key does not.
        boolean isMultiOutput = output.trim().startsWith("{") && output.contains("\"type\"");

        boolean passed;
        JsonArray testResults = new JsonArray();

        // Both conditions are needed; if the task has test cases but the output does not look
        // multi-test, the else branch grades it as a single test.
        if (hasTestCases && isMultiOutput) {
            // — Multi-test mode: parse results array and compare each against the task’s test cases
            JsonObject outputJson;
            try {
                // A malformed object is turned into an IllegalArgumentException so the client gets
                // a 400 with the parser's message.
                outputJson = GSON.fromJson(output, JsonObject.class);
            } catch (JsonSyntaxException e) {
                throw new IllegalArgumentException("Invalid multi-test output JSON: " + e.getMessage());
            }
            // Without a results array every test case is compared against an empty string, so any
            // case with a non-blank expected value fails.
            JsonArray results = outputJson.has("results") ? outputJson.getAsJsonArray("results") : new JsonArray();
            JsonArray taskCases = task.getAsJsonArray("testCases");
            boolean allPassed = true;

            for (int i = 0; i < taskCases.size(); i++) {
                JsonObject tc = taskCases.get(i).getAsJsonObject();
                // Results beyond the number of test cases are ignored, and missing ones count as
                // "".
                String actual   = i < results.size() ? results.get(i).getAsString() : "";
                String expected = safeStr(tc, "expected");
                String mode     = safeStr(tc, "matchMode");
                String tolerance = safeStr(tc, "tolerance");
                String label    = safeStr(tc, "label");
                // The match mode falls back from the test case to the task, then to "trim"; a case
                // with mode "exact" keeps it even if the task says "numeric".
                if (mode.isBlank()) mode = safeStr(task, "matchMode");
                if (mode.isBlank()) mode = "trim";
                if (label.isBlank()) label = "Тест " + (i + 1);

                // Tolerance is taken per test case only, so the numeric mode uses its default when
                // a case has none.
                boolean tcPassed = checkOutput(actual, expected, mode, tolerance);
                if (!tcPassed) allPassed = false;

                JsonObject tcResult = new JsonObject();
                tcResult.addProperty("index", i);
                tcResult.addProperty("label", label);
                tcResult.addProperty("passed", tcPassed);
                // Only the reported copy is cut to 500 characters plus an ellipsis; the comparison
                // above already used the full string.
                tcResult.addProperty("actual", actual.length() > 500 ? actual.substring(0, 500) + "…" : actual);
                tcResult.addProperty("expected", expected);
                testResults.add(tcResult);
            }
            passed = allPassed;
        } else {
            // — Single-test mode; a task graded only by its test cases is not passed by plain output
            String expected  = safeStr(task, "expectedOutput");
            String matchMode = safeStr(task, "matchMode");
            if (matchMode.isBlank()) matchMode = "trim";
            // Example: a task with test cases and a blank expectedOutput, given plain output "5",
            // fails here, because checkOutput alone would return true for a blank expected value.
            passed = !(hasTestCases && expected.isBlank()) && checkOutput(output, expected, matchMode);
        }

        // — Read previous submission to check if already passed
        Path submFile = resolveIn(submissionDir(), taskId + "__" + player + ".json");
        long firstPassedAt = 0;
        // An unreadable previous file is ignored, which leaves firstPassedAt at 0 as if the player
        // had never passed.
        if (Files.exists(submFile)) {
            try {
                JsonObject prev = GSON.fromJson(Files.readString(submFile, StandardCharsets.UTF_8), JsonObject.class);
                if (prev.has("firstPassedAt")) firstPassedAt = prev.get("firstPassedAt").getAsLong();
            } catch (Exception ignored) {}
        }

        long now = System.currentTimeMillis();
        // The first pass time never moves once set: a pass at time 100 then a failure at time 200
        // stores passed=false with firstPassedAt=100.
        if (passed && firstPassedAt == 0) firstPassedAt = now;

        // — Save submission
        JsonObject submission = new JsonObject();
        submission.addProperty("taskId",        taskId);
        submission.addProperty("player",        player);
        // Only the stored output is cut to 4000 characters; the chat message and the response
        // below use the full value.
        submission.addProperty("output",        output.length() > 4000 ? output.substring(0, 4000) : output);
        submission.addProperty("playerCode",    playerCode);
        submission.addProperty("passed",        passed);
        // For tasks with test cases the expected values live in testResults, so the top-level
        // expected field is left empty.
        submission.addProperty("expected",      hasTestCases ? "" : safeStr(task, "expectedOutput"));
        submission.addProperty("matchMode",     safeStr(task, "matchMode"));
        submission.addProperty("submittedAt",   now);
        submission.addProperty("firstPassedAt", firstPassedAt);
        if (testResults.size() > 0) submission.add("testResults", testResults);

        ensureDir(submissionDir());
        Files.writeString(submFile, GSON.toJson(submission),
                StandardCharsets.UTF_8, StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING);

        LOGGER.info("[LanroTor] Submit: {} task={} passed={} tests={}", player, taskId, passed, testResults.size());

        // — Show result in chat
        String taskTitle = safeStr(task, "title");
        boolean finalPassed = passed;
        int totalTests = testResults.size();
        int passedTests = 0;
        for (JsonElement el : testResults) {
            if (el.getAsJsonObject().get("passed").getAsBoolean()) passedTests++;
        }
        // passedTests changes in the loop above, so this copy is what the lambda below can
        // capture, because lambdas take only effectively final locals.
        int finalPassedTests = passedTests;

        // With test cases a pass always shows all tests as passed, since passed here means every
        // case matched.
        server.execute(() -> {
            class_3222 pl = server.method_3760().method_14566(player);
            if (pl == null) return;
            if (finalPassed) {
                String msg = totalTests > 0
                    ? "§a✅ Задание «" + taskTitle + "» выполнено! (" + totalTests + "/" + totalTests + " тестов)"
                    : "§a✅ Задание «" + taskTitle + "» выполнено!";
                pl.method_43496(class_2561.method_43470(msg)
                    .method_10862(class_2583.field_24360.method_27703(class_5251.method_27717(0xA6E3A1))));
            } else {
                String msg = totalTests > 0
                    ? "§c❌ " + finalPassedTests + "/" + totalTests + " тестов пройдено. §8(«" + taskTitle + "»)"
                    : "§c❌ Вывод не совпадает. §7Попробуй ещё раз. §8(«" + taskTitle + "»)";
                pl.method_43496(class_2561.method_43470(msg)
                    .method_10862(class_2583.field_24360.method_27703(class_5251.method_27717(0xF38BA8))));
            }
        });

        JsonObject r = ok(passed ? "Passed" : "Failed");
        r.addProperty("passed", passed);
        // The reply carries either the per-test details with counts or, when there were no test
        // results, the expected and actual strings for a single comparison.
        if (testResults.size() > 0) {
            r.add("testResults", testResults);
            r.addProperty("passedCount", passedTests);
            r.addProperty("totalCount", totalTests);
        } else {
            r.addProperty("expected", safeStr(task, "expectedOutput"));
            r.addProperty("actual", output);
        }
        return r;
    }

    // ── submissions ───────────────────────────────────────────────────────────
    // Submission files are named taskId + "__" + player + ".json".
    // Passed submissions come first (by first pass time), then the rest by submit time.
    private JsonObject cmdSubmissions(String query) throws Exception {
        // Lists every stored submission for one task, read from the submissions folder.
        String taskId = getParam(query, "taskId");
        if (taskId == null || taskId.isBlank()) throw new IllegalArgumentException("Missing taskId");

        List<JsonObject> subs = new ArrayList<>();
        Path dir = submissionDir();
        if (Files.exists(dir)) {
            try (Stream<Path> s = Files.list(dir)) {
                // Files are matched by the "taskId__" prefix of their name, so one file per player
                // who submitted this task is read; unreadable files are skipped.
                s.filter(p -> p.getFileName().toString().startsWith(taskId + "__") && p.toString().endsWith(".json"))
                 .forEach(p -> {
                     try { subs.add(GSON.fromJson(Files.readString(p, StandardCharsets.UTF_8), JsonObject.class)); }
                     catch (Exception ignored) {}
                 });
            }
        }

        // Example: a passed submission with firstPassedAt 50 comes before one with 80, both come
        // before any failed submission, and failed ones are ordered by submittedAt, earliest
        // first.
        subs.sort((a, b) -> {
            boolean ap = a.has("passed") && a.get("passed").getAsBoolean();
            boolean bp = b.has("passed") && b.get("passed").getAsBoolean();
            if (ap && !bp) return -1;
            if (!ap && bp) return 1;
            if (ap) {
                // A missing time becomes Long.MAX_VALUE, which puts such entries at the end of
                // their group.
                long at = a.has("firstPassedAt") ? a.get("firstPassedAt").getAsLong() : Long.MAX_VALUE;
                long bt = b.has("firstPassedAt") ? b.get("firstPassedAt").getAsLong() : Long.MAX_VALUE;
                return Long.compare(at, bt);
            }
            long at = a.has("submittedAt") ? a.get("submittedAt").getAsLong() : Long.MAX_VALUE;
            long bt = b.has("submittedAt") ? b.get("submittedAt").getAsLong() : Long.MAX_VALUE;
            return Long.compare(at, bt);
        });

        JsonArray arr = new JsonArray();
        subs.forEach(arr::add);
        JsonObject r = ok("ok");
        r.add("submissions", arr);
        r.addProperty("count", arr.size());
        return r;
    }

    // ── pending ───────────────────────────────────────────────────────────────
    // Drains the in-memory queue for the given player (FIFO order).
    private JsonObject cmdPending(String query) {
        // The pending list is delivered once: after this call the queue is empty until a new
        // assignment adds to it.
        String player = getParam(query, "player");
        if (player == null || player.isBlank()) throw new IllegalArgumentException("Missing player");
        // For an unknown player a fresh empty queue is used and not stored, so the reply has an
        // empty taskIds array and the map is unchanged.
        Queue<String> queue = pendingTasks.getOrDefault(player, new ConcurrentLinkedQueue<>());
        JsonArray arr = new JsonArray();
        String id;
        while ((id = queue.poll()) != null) arr.add(id);
        JsonObject r = ok("ok");
        r.add("taskIds", arr);
        r.addProperty("count", arr.size());
        return r;
    }

    // ── result ────────────────────────────────────────────────────────────────
    // Returns the stored submission for the player, or submitted=false if there is none.
    private JsonObject cmdResult(String query) throws Exception {
        String taskId = getParam(query, "taskId");
        String player = getParam(query, "player");
        // Only absence is checked here; a blank value still reaches resolveIn and builds a file
        // name from it.
        if (taskId == null || player == null) throw new IllegalArgumentException("Missing taskId or player");

        Path f = resolveIn(submissionDir(), taskId + "__" + player + ".json");
        // A missing submission is a normal 200 reply with submitted=false rather than an error.
        if (!Files.exists(f)) {
            JsonObject r = ok("not_submitted"); r.addProperty("submitted", false); return r;
        }
        JsonObject r = GSON.fromJson(Files.readString(f, StandardCharsets.UTF_8), JsonObject.class);
        r.addProperty("status", "ok");
        r.addProperty("submitted", true);
        return r;
    }

    // ── delete task ───────────────────────────────────────────────────────────
    private JsonObject cmdDelete(String body) throws Exception {
        // A missing id field leads to a NullPointerException and a 500; deleting an id with no
        // file still succeeds.
        JsonObject p = GSON.fromJson(body, JsonObject.class);
        String id = p.get("id").getAsString();
        Files.deleteIfExists(resolveIn(taskDir(), id + ".json"));
        // Only the task file and its in-memory player set are removed; the assignment file,
        // pending queues and submissions are not changed by this method.
        assignments.remove(id);
        LOGGER.info("[LanroTor] Task deleted: {}", id);
        return ok("Deleted: " + id);
    }

    // ── delete single player submission ──────────────────────────────────────
    private JsonObject cmdDeleteSubmission(String body) throws Exception {
        JsonObject p = GSON.fromJson(body, JsonObject.class);
        String taskId = p.get("taskId").getAsString();
        String player = p.get("player").getAsString();
        // — Reject path-traversal attempts
        if (taskId.contains("..") || player.contains("..") ||
            taskId.contains("/")  || player.contains("/")  ||
            taskId.contains("\\") || player.contains("\\"))
            throw new IllegalArgumentException("Invalid taskId or player");
        // The ids were checked by the rule above rather than by resolveIn, so the path is built by
        // plain resolve.
        Path f = submissionDir().resolve(taskId + "__" + player + ".json");
        // The reply reports whether a file was actually removed, so deleting a missing submission
        // still returns status ok with deleted=false.
        boolean deleted = Files.deleteIfExists(f);
        LOGGER.info("[LanroTor] Submission deleted: player={} task={} existed={}", player, taskId, deleted);
        JsonObject r = ok("Deleted submission: " + player);
        r.addProperty("deleted", deleted);
        return r;
    }

    // ── output checking ───────────────────────────────────────────────────────
    //
    // Supported matchMode values:
    // trim      — exact match, ignoring leading/trailing whitespace per line (default)
    // exact     — exact string match
    // contains  — actual contains expected as a substring
    // regex     — expected is a regular expression matched against actual output
    // tokens    — same as exact but tokenises both sides (tolerant of spaces/tabs)
    // set       — tokenise + sort both sides before comparing (order-independent)
    // numeric   — parse all tokens as numbers; compare with tolerance threshold
    // lines_any — sort lines on both sides then compare (order-independent multiline)
    // all_of    — actual must contain every non-empty line of expected as a substring
    //
    private boolean checkOutput(String actual, String expected, String mode, String tolerance) {
        // A blank expected value passes every mode, which is why single-test grading in cmdSubmit
        // adds its own check for tasks with test cases.
        if (expected == null || expected.isBlank()) return true;
        return switch (mode) {
            case "exact"     -> actual.equals(expected);
            case "contains"  -> actual.contains(expected);
            case "regex"     -> {
                // matches needs the whole output to match, and (?s) lets "." cross newlines:
                // "Hello.*" matches "Hello\nworld". An invalid pattern throws and counts as a
                // failure.
                try { yield actual.matches("(?s)" + expected); } catch (Exception e) { yield false; }
            }
            case "tokens"    -> checkTokens(actual, expected, false);
            case "set"       -> checkTokens(actual, expected, true);
            case "numeric"   -> checkNumeric(actual, expected, tolerance);
            case "lines_any" -> checkLinesAnyOrder(actual, expected);
            case "all_of"    -> checkAllOf(actual, expected);
            // Any mode not named above, including "trim" and a misspelled one, uses line-wise
            // trimming.
            default          -> normTrim(actual).equals(normTrim(expected)); // "trim" and unknown

        };
    }

    /** Overload for single-test submissions (no tolerance). */
    private boolean checkOutput(String actual, String expected, String mode) {
        // Passing "" makes checkNumeric use its default tolerance.
        return checkOutput(actual, expected, mode, "");
    }

    /**
     * tokens/set — split both sides on any whitespace, compare token arrays.
     * With {@code asSet=true} both arrays are sorted before comparison.
     */
    private boolean checkTokens(String actual, String expected, boolean asSet) {
        // Splitting an empty string would yield one empty token, so blank input becomes an empty
        // array instead; "1  2\t3" and "1 2 3" both give three tokens.
        String[] at = actual.trim().isEmpty()   ? new String[0] : actual.trim().split("\\s+");
        String[] et = expected.trim().isEmpty() ? new String[0] : expected.trim().split("\\s+");
        // Differing counts fail at once, before any sorting.
        if (at.length != et.length) return false;
        // Sorting keeps duplicates: "3 1 2" matches "1 2 3", but "1 1 2" does not match "1 2 2".
        if (asSet) { Arrays.sort(at); Arrays.sort(et); }
        for (int i = 0; i < at.length; i++) if (!at[i].equals(et[i])) return false;
        return true;
    }

    /**
     * numeric — parse every whitespace-separated token as a double.
     * Passes when |actualTokens[i] - expectedTokens[i]| ≤ toleranceStr, or both are the same value
     * (NaN, Infinity), for all i; a NaN against a number fails.
     * Default tolerance: 0.000000001 (1e-9).
     */
    private boolean checkNumeric(String actual, String expected, String toleranceStr) {
        // A missing or unparseable tolerance keeps 1e-9; a negative one lets only identical values
        // pass through the equals check below.
        double tol = 1e-9;
        try { if (toleranceStr != null && !toleranceStr.isBlank()) tol = Double.parseDouble(toleranceStr.trim()); }
        catch (NumberFormatException ignored) {}
        List<Double> actualNums   = extractNumbers(actual);
        List<Double> expectedNums = extractNumbers(expected);
        // null means a token was not a number, so any word in either side fails the whole
        // comparison.
        if (actualNums == null || expectedNums == null) return false;
        if (actualNums.size() != expectedNums.size()) return false;
        for (int i = 0; i < actualNums.size(); i++)
            if (!(Math.abs(actualNums.get(i) - expectedNums.get(i)) <= tol) && !actualNums.get(i).equals(expectedNums.get(i))) return false;
        return true;
    }

    /** Returns the list of doubles parsed from every whitespace token, or null if any token is not a number. */
    private List<Double> extractNumbers(String s) {
        List<Double> nums = new ArrayList<>();
        // Lines are split on "\n" and each is trimmed, so a trailing "\r" from Windows line ends
        // is dropped before parsing.
        for (String line : s.split("\n")) {
            for (String token : line.trim().split("\\s+")) {
                if (token.isEmpty()) continue;
                // Double.parseDouble also accepts forms such as "1e3", "NaN" and "Infinity", so
                // these count as numbers.
                try { nums.add(Double.parseDouble(token)); } catch (NumberFormatException e) { return null; }
            }
        }
        return nums;
    }

    /**
     * lines_any — both sides are split into lines, stripped, empty-removed, then sorted individually.
     * Passes when the sorted line arrays are equal – i.e. the same multiset of lines in any order.
     */
    private boolean checkLinesAnyOrder(String actual, String expected) {
        // Example: actual "b\n\na\n" and expected "a\nb" both become ["a","b"] and pass;
        // duplicates are kept, so "a\na" does not match "a".
        String[] al = Arrays.stream(actual.split("\n")).map(String::strip).filter(s -> !s.isEmpty()).sorted().toArray(String[]::new);
        String[] el = Arrays.stream(expected.split("\n")).map(String::strip).filter(s -> !s.isEmpty()).sorted().toArray(String[]::new);
        return Arrays.equals(al, el);
    }

    /**
     * all_of — every non-empty line in {@code expected} must appear as a substring in {@code actual}.
     * Useful when output contains extra lines but all required ones are present.
     */
    private boolean checkAllOf(String actual, String expected) {
        // Example: expected "x=1\n\ny=2" passes for actual "start\ny=2\nx=1\nend"; order and extra
        // lines do not matter, and the blank line is skipped.
        for (String required : expected.split("\n")) {
            String r = required.strip();
            if (!r.isEmpty() && !actual.contains(r)) return false;
        }
        return true;
    }

    /**
     * Normalises a string for line-by-line comparison:
     * <ul>
     *   <li>Strips leading / trailing whitespace on each individual line (as defined by
     *       {@link Character#isWhitespace}, so tabs are handled too).</li>
     *   <li>Removes trailing blank lines (so a trailing "\n" in the expected value or in actual
     *       output is ignored).</li>
     * </ul>
     * Both sides must pass through this function before string equality is tested.
     * Inner blank lines and their position relative to other lines are preserved.
     */
    private String normTrim(String s) {
        // Example: "  1 \n2\t\n\n" splits into ["  1 ","2\t","",""], builds "1\n2\n\n" and is
        // trimmed to "1\n2" below.
        String[] lines = s.split("\n", -1); // -1 keeps trailing empty strings
        StringBuilder sb = new StringBuilder();
        for (String ln : lines) {
            if (sb.length() > 0) sb.append('\n');
            sb.append(ln.strip()); // Character.isWhitespace rules
        }
        // — remove trailing newlines / empty lines at end
        String result = sb.toString();
        while (result.endsWith("\n")) result = result.substring(0, result.length() - 1);
        return result;
    }

    // ── assignment persistence ────────────────────────────────────────────────
    private void saveAssignment(String taskId) {
        // Write failures are logged and swallowed, so cmdAssign still queues tasks and replies
        // even when the file could not be written.
        try {
            ensureDir(assignmentDir());
            // A task with no set is written as an empty JSON array.
            Set<String> players = assignments.getOrDefault(taskId, Set.of());
            Files.writeString(resolveIn(assignmentDir(), taskId + ".json"),
                    GSON.toJson(players.toArray(new String[0])),
                    StandardCharsets.UTF_8, StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING);
        } catch (IOException e) {
            LOGGER.error("[LanroTor] Could not save assignment for {}: {}", taskId, e.getMessage());
        }
    }

    /**
     * Rebuilds the assignments map from one file per task, using the file name minus ".json" as
     * the task id.
     */
    private void loadAllAssignments() {
        Path dir = assignmentDir();
        if (!Files.exists(dir)) return;
        try (Stream<Path> s = Files.list(dir)) {
            s.filter(p -> p.toString().endsWith(".json")).forEach(p -> {
                String tid = p.getFileName().toString().replace(".json", "");
                try {
                    String[] players = GSON.fromJson(Files.readString(p, StandardCharsets.UTF_8), String[].class);
                    // A file holding JSON null gives a null array and is skipped; a file that
                    // fails to parse is skipped by the catch below.
                    if (players != null) {
                        Set<String> set = ConcurrentHashMap.newKeySet();
                        Collections.addAll(set, players);
                        assignments.put(tid, set);
                    }
                } catch (Exception ignored) {}
            });
        } catch (IOException ignored) {}
    }

    // ── helpers ───────────────────────────────────────────────────────────────
    private void ensureDir(Path dir) throws IOException { Files.createDirectories(dir); }

    // Resolves a file name directly inside the given folder.
    private Path resolveIn(Path dir, String name) {
        // Example: "x.json" resolves to base/x.json and is accepted; "sub/x.json" has parent
        // base/sub and "../x.json" resolves outside base, so both throw and become a 400.
        Path base = dir.toAbsolutePath().normalize();
        Path f = base.resolve(name).normalize();
        if (!base.equals(f.getParent())) throw new IllegalArgumentException("Invalid name: " + name);
        return f;
    }

    /**
     * Returns the decoded value of the first pair whose raw key equals key; "a=b=c" gives "b=c"
     * for key "a", a pair without "=" is skipped, and a missing query gives null.
     */
    private String getParam(String query, String key) {
        if (query == null) return null;
        for (String part : query.split("&")) {
            String[] kv = part.split("=", 2);
            // URLDecoder also turns "+" into a space, so "player=Steve+Two" yields "Steve Two".
            if (kv.length == 2 && kv[0].equals(key))
                return URLDecoder.decode(kv[1], StandardCharsets.UTF_8);
        }
        return null;
    }

    // Returns "" for missing fields and fields that are explicitly JSON null.
    private String safeStr(JsonObject o, String k) {
        // Numbers and booleans come back as their text; a missing key or JSON null gives "", which
        // callers treat as unset.
        return (o.has(k) && !o.get(k).isJsonNull()) ? o.get(k).getAsString() : "";
    }

    private JsonObject ok(String msg) {
        JsonObject r = new JsonObject();
        r.addProperty("status", "ok");
        r.addProperty("message", msg);
        return r;
    }

    private void sendJson(HttpExchange ex, int code, JsonObject body) throws IOException {
        // The length sent is the byte count of the UTF-8 encoding, not the character count, which
        // differs for the non-ASCII text these replies can contain.
        byte[] resp = GSON.toJson(body).getBytes(StandardCharsets.UTF_8);
        ex.sendResponseHeaders(code, resp.length);
        try (OutputStream os = ex.getResponseBody()) { os.write(resp); }
    }

    /**
     * Error replies keep the same status and message shape as ok, with status set to "error".
     */
    private void sendError(HttpExchange ex, int code, String msg) throws IOException {
        JsonObject e = new JsonObject();
        e.addProperty("status", "error");
        e.addProperty("message", msg);
        sendJson(ex, code, e);
    }
}
