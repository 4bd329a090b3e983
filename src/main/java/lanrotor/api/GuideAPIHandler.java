/*
 * Serves a JSON-over-HTTP guide API on a Minecraft server: handle reads the request, dispatch
 * picks a cmd method by the path after /api/guide/, and the result goes back as pretty-printed
 * JSON with code 200, or as an error object with 400 or 500. Guides are whole JSON files under the
 * world directory, stored exactly as received. Portfolios are ordered sets of guide IDs, cached in
 * memory and written to one file per player on every change. Share and open requests also queue
 * entries in memory that the matching pending endpoint returns and clears, and they post chat
 * messages through tasks handed to server.execute.
 */
package lanrotor.api;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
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
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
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
 * Guide Marketplace API — running on the Java Minecraft server.
 *
 * Storage layout (server-side):
 *   world/lanrotor-guides/<id>.json          → guide file
 *   world/lanrotor-portfolios/<player>.json  → list of owned guide IDs
 *
 * Endpoints (the HTTP method is not checked):
 *   /api/guide/save              body={GuideSchema}
 *   /api/guide/list
 *   /api/guide/get?id={id}
 *   /api/guide/share             body={guideId, targetPlayer, fromPlayer}
 *   /api/guide/open              body={player, guideId}  → queue + chat marker
 *   /api/guide/pending-open?player={player}
 *   /api/guide/delete?id={id}
 *   /api/guide/portfolio/get?player={player}
 *   /api/guide/portfolio/add     body={player, guideId}
 *   /api/guide/pending-shares?player={player}
 */
public class GuideAPIHandler implements HttpHandler {

    private static final Logger LOGGER = LoggerFactory.getLogger("lanrotor");
    /**
     * Pretty printing applies both to HTTP responses and to the portfolio files written by
     * savePortfolio.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    /**
     * Source of the world directory that both storage folders resolve against, and the executor
     * that runs the chat tasks.
     */
    private final MinecraftServer server;

    // In-memory portfolio cache (player → set of guide IDs)
    private final Map<String, Set<String>> portfolios = new HashMap<>();
    // In-memory pending share notifications (player → list of {guideId, guideTitle, fromPlayer})
    private final Map<String, List<PendingShare>> pendingShares = new HashMap<>();
    // Guides queued for delivery to a specific player (consumed on poll)
    private final Map<String, Queue<String>> pendingOpens = new ConcurrentHashMap<>();

    /**
     * Built in cmdShare with the title read from the guide file at that moment, so a later edit to
     * the guide does not change queued entries.
     */
    public record PendingShare(String fromPlayer, String guideId, String guideTitle) {}

    /**
     * Preloads every readable portfolio file into the cache; a file that fails to parse is skipped
     * here and read again on its first use.
     */
    public GuideAPIHandler(MinecraftServer server) {
        this.server = server;
        loadAllPortfolios();
    }

    // ----------------------------------------------------------------
    // Path helpers
    // ----------------------------------------------------------------

    private Path guideDir() {
        // Resolved on every call rather than stored, so no directory is created until a save needs
        // it.
        return server.method_27050(class_5218.field_24188).resolve("lanrotor-guides");
    }

    private Path portfolioDir() {
        return server.method_27050(class_5218.field_24188).resolve("lanrotor-portfolios");
    }

    // Resolves <name>.json directly inside dir, rejecting names that would leave it
    private Path jsonFile(Path dir, String name) {
        // Examples: "abc" gives dir/abc.json and passes; "../x" normalizes to a file beside dir
        // and "a/b" to dir/a/b.json, and both fail the parent check. The IllegalArgumentException
        // becomes a 400 in handle.
        Path f = dir.resolve(name + ".json").normalize();
        if (!dir.normalize().equals(f.getParent())) throw new IllegalArgumentException("Invalid name: " + name);
        return f;
    }

    // ----------------------------------------------------------------
    // HttpHandler
    // ----------------------------------------------------------------

    @Override
    public void handle(HttpExchange ex) throws IOException {
        // Added before the OPTIONS branch so preflight replies carry the same headers; the
        // wildcard lets browser pages from any origin call the API.
        ex.getResponseHeaders().add("Access-Control-Allow-Origin", "*");
        ex.getResponseHeaders().add("Content-Type", "application/json");

        if ("OPTIONS".equals(ex.getRequestMethod())) {
            // A length of -1 tells HttpExchange there is no response body.
            ex.sendResponseHeaders(204, -1);
            return;
        }

        String path   = ex.getRequestURI().getPath();   // e.g. /api/guide/open
        // Example: "/api/guide/portfolio/get" gives "portfolio/get"; "/api/guide" gives "", and
        // "/api/guide/list/" gives "list/", and both fall to the unknown-action branch.
        String action = path.replaceFirst("^/api/guide/?", "");
        String query  = ex.getRequestURI().getQuery();

        // Read body
        String body = "";
        // The body is read for every request, GET included; an empty stream yields "".
        try (InputStream is = ex.getRequestBody()) {
            body = new String(is.readAllBytes(), StandardCharsets.UTF_8);
        }

        try {
            JsonObject result = dispatch(action, query, body, ex.getRequestMethod());
            sendJson(ex, 200, result);
        } catch (IllegalArgumentException e) {
            // Only IllegalArgumentException maps to 400; other exceptions, such as a Gson parse
            // error or a field missing from a body, reach the 500 branch below.
            sendError(ex, 400, e.getMessage());
        } catch (Exception e) {
            LOGGER.error("[LanroTor] Guide API error '{}': {}", action, e.getMessage());
            sendError(ex, 500, e.getMessage());
        }
    }

    private JsonObject dispatch(String action, String query, String body, String method)
            throws Exception {
        return switch (action) {
            case "save"            -> cmdSave(body);
            case "list"            -> cmdList(query);
            case "get"             -> cmdGet(query);
            case "share"           -> cmdShare(body);
            case "open"            -> cmdOpen(body);
            case "delete"          -> cmdDelete(query);
            case "portfolio/get"   -> cmdPortfolioGet(query);
            case "portfolio/add"   -> cmdPortfolioAdd(body);
            case "pending-shares"  -> cmdGetPendingShares(query);
            case "pending-open"    -> cmdGetPendingOpens(query);
            default -> throw new IllegalArgumentException("Unknown guide action: " + action);
        };
    }

    // ----------------------------------------------------------------
    // Commands
    // ----------------------------------------------------------------

    private JsonObject cmdSave(String body) throws Exception {
        // The raw body, not the reparsed object, is written to disk, so the stored file keeps the
        // client's exact text and any fields the server does not read.
        if (body.isBlank()) throw new IllegalArgumentException("Empty body");
        JsonObject parsed = GSON.fromJson(body, JsonObject.class);
        if (!parsed.has("id")) throw new IllegalArgumentException("Missing 'id' field in guide JSON");
        String id = parsed.get("id").getAsString();
        if (id.isBlank()) throw new IllegalArgumentException("Guide id is blank");

        ensureDir(guideDir());
        // CREATE with TRUNCATE_EXISTING replaces any guide already stored under the same id.
        Files.writeString(jsonFile(guideDir(), id), body, StandardCharsets.UTF_8,
                StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING);

        LOGGER.info("[LanroTor] Guide saved via API: {}", id);
        JsonObject r = ok("Guide saved");
        r.addProperty("id", id);
        return r;
    }

    /**
     * The query is not used; every .json file in the folder is listed.
     */
    private JsonObject cmdList(String query) throws Exception {
        Path dir = guideDir();
        JsonArray arr = new JsonArray();
        if (Files.exists(dir)) {
            try (Stream<Path> s = Files.list(dir)) {
                // Sorting by full path orders guides by file name, which is their id; a file that
                // fails to parse or lacks id is dropped silently by the catch below.
                s.filter(p -> p.toString().endsWith(".json")).sorted().forEach(p -> {
                    try {
                        JsonObject g = GSON.fromJson(Files.readString(p, StandardCharsets.UTF_8), JsonObject.class);
                        JsonObject meta = new JsonObject();
                        meta.addProperty("id",          g.get("id").getAsString());
                        meta.addProperty("title",        safeStr(g, "title"));
                        meta.addProperty("authorName",   safeStr(g, "authorName"));
                        meta.addProperty("description",  safeStr(g, "description"));
                        // A guide without updatedAt is listed with 0.
                        meta.addProperty("updatedAt",    g.has("updatedAt") ? g.get("updatedAt").getAsLong() : 0L);
                        arr.add(meta);
                    } catch (Exception ignored) {}
                });
            }
        }
        JsonObject r = ok("ok");
        r.add("guides", arr);
        r.addProperty("count", arr.size());
        return r;
    }

    private JsonObject cmdGet(String query) throws Exception {
        String id = getQueryParam(query, "id");
        if (id == null || id.isBlank()) throw new IllegalArgumentException("Missing id");
        Path f = jsonFile(guideDir(), id);
        if (!Files.exists(f)) throw new IllegalArgumentException("Guide not found: " + id);
        // The stored guide object itself is returned, so a top-level status field in the file is
        // overwritten in the response but not on disk.
        JsonObject r = GSON.fromJson(Files.readString(f, StandardCharsets.UTF_8), JsonObject.class);
        r.addProperty("status", "ok");
        return r;
    }

    /**
     * Only queues a share and posts a chat notice; the guide reaches the target's portfolio only
     * through a later portfolio/add or open request.
     */
    private JsonObject cmdShare(String body) throws Exception {
        JsonObject p = GSON.fromJson(body, JsonObject.class);
        String guideId    = p.get("guideId").getAsString();
        String targetName = p.get("targetPlayer").getAsString();
        String fromPlayer = p.has("fromPlayer") ? p.get("fromPlayer").getAsString() : "Unknown";

        Path f = jsonFile(guideDir(), guideId);
        if (!Files.exists(f)) throw new IllegalArgumentException("Guide not found: " + guideId);
        JsonObject meta   = GSON.fromJson(Files.readString(f, StandardCharsets.UTF_8), JsonObject.class);
        String guideTitle = safeStr(meta, "title");

        // Verify target doesn't already have it
        Set<String> portfolio = getPortfolio(targetName);
        // Returned normally, so the client gets HTTP 200 with status "error" and must check the
        // status field.
        if (portfolio.contains(guideId)) {
            JsonObject err = new JsonObject();
            err.addProperty("status", "error");
            err.addProperty("message", targetName + " already has this guide.");
            return err;
        }

        // Queue pending share
        pendingShares.computeIfAbsent(targetName, k -> new ArrayList<>())
                .add(new PendingShare(fromPlayer, guideId, guideTitle));

        // The chat task runs later through the server executor; if the lookup returns null nothing
        // is shown, but the queued share still waits for the next pending-shares call.
        server.execute(() -> {
            class_3222 pl = server.method_3760().method_14566(targetName);
            if (pl != null) {
                pl.method_43496(
                    class_2561.method_43470("§b[LanroTor] §7" + fromPlayer + " §bwants to share a guide with you: §f"
                        + guideTitle + "§7. Open your §bPortfolio §7to accept (F6).")
                        .method_10862(class_2583.field_24360.method_27703(class_5251.method_27717(0xBAC2DE))));
            }
        });

        LOGGER.info("[LanroTor] Guide share queued: {} → {} (guide {})", fromPlayer, targetName, guideId);
        return ok("Share notification sent to " + targetName);
    }

    /**
     * /api/guide/open
     * Body: { "player": "Steve", "guideId": "abc123" }
     *
     * 1. Warns if the guide file does not exist on the server.
     * 2. Adds the guide to the player's portfolio.
     * 3. Queues the guide ID for delivery to the player.
     * 4. Sends a chat marker [LANROTOR_OPEN_GUIDE:<id>] to the player if online.
     */
    private JsonObject cmdOpen(String body) throws Exception {
        JsonObject p = GSON.fromJson(body, JsonObject.class);
        String playerName = p.get("player").getAsString();
        String guideId    = p.get("guideId").getAsString();

        if (playerName.isBlank()) throw new IllegalArgumentException("Missing player");
        if (guideId.isBlank()) throw new IllegalArgumentException("Missing guideId");

        // Check whether the guide file exists server-side
        Path f = jsonFile(guideDir(), guideId);
        if (!Files.exists(f)) {
            // Guide may only exist client-side (cache); the marker is still sent.
            LOGGER.warn("[LanroTor] Guide file not found on server for id: {} — client will try local cache. Did you save the guide first?", guideId);
        }

        // Ensure it appears in the player's portfolio as well
        Set<String> portfolio = getPortfolio(playerName);
        // Adding to the cached set changes memory first; savePortfolio then rewrites the whole
        // file from it. Adding an id already present leaves the set unchanged.
        portfolio.add(guideId);
        savePortfolio(playerName, portfolio);

        // Queue for consumption via pending-open
        pendingOpens.computeIfAbsent(playerName, k -> new ConcurrentLinkedQueue<>())
                    .add(guideId);

        LOGGER.info("[LanroTor] Guide queued for delivery: {} → {}", guideId, playerName);

        // Runs after the response may already be sent, so whether the marker was delivered is only
        // visible in the log.
        server.execute(() -> {
            class_3222 pl = server.method_3760().method_14566(playerName);
            if (pl != null) {
                // Chat marker carrying the guide id
                pl.method_43496(class_2561.method_43470("[LANROTOR_OPEN_GUIDE:" + guideId + "]"));
                LOGGER.info("[LanroTor] Chat marker sent to {}", playerName);
            } else {
                LOGGER.info("[LanroTor] Player {} not online — guide queued for next poll", playerName);
            }
        });

        return ok("Opening guide " + guideId + " for " + playerName);
    }

    /**
     * /api/guide/pending-open?player={player}
     * Returns and clears the list of guide IDs queued for the player to open.
     */
    private JsonObject cmdGetPendingOpens(String query) {
        String player = getQueryParam(query, "player");
        if (player == null || player.isBlank()) throw new IllegalArgumentException("Missing player");

        // For a player with no queue, a fresh empty queue is used and not stored. Polling until
        // null hands out each queued id exactly once across calls.
        Queue<String> queue = pendingOpens.getOrDefault(player, new ConcurrentLinkedQueue<>());
        JsonArray arr = new JsonArray();
        String id;
        while ((id = queue.poll()) != null) {
            arr.add(id);
        }
        if (arr.size() > 0) {
            LOGGER.info("[LanroTor] Delivering {} pending guide(s) to {}", arr.size(), player);
        }
        JsonObject r = ok("ok");
        r.add("guideIds", arr);
        r.addProperty("count", arr.size());
        return r;
    }

    /**
     * deleteIfExists makes deleting a missing guide still return ok; portfolios that list the id
     * are not changed.
     */
    private JsonObject cmdDelete(String query) throws Exception {
        String id = getQueryParam(query, "id");
        if (id == null) throw new IllegalArgumentException("Missing id");
        Files.deleteIfExists(jsonFile(guideDir(), id));
        return ok("Guide deleted: " + id);
    }

    private JsonObject cmdPortfolioGet(String query) {
        String player = getQueryParam(query, "player");
        if (player == null) throw new IllegalArgumentException("Missing player");
        // For an unknown player this caches an empty set without writing a file; IDs come back in
        // the order they were added, since the sets are LinkedHashSets.
        Set<String> ids = getPortfolio(player);
        JsonObject r = ok("ok");
        r.add("guideIds", GSON.toJsonTree(ids.toArray(new String[0])));
        return r;
    }

    private JsonObject cmdPortfolioAdd(String body) throws Exception {
        JsonObject p = GSON.fromJson(body, JsonObject.class);
        String player  = p.get("player").getAsString();
        String guideId = p.get("guideId").getAsString();
        Set<String> portfolio = getPortfolio(player);
        // Returned normally, so an owned guide gives HTTP 200 with status "already_owned" rather
        // than an error code.
        if (portfolio.contains(guideId)) {
            JsonObject r = new JsonObject();
            r.addProperty("status", "already_owned");
            r.addProperty("message", player + " already has this guide");
            return r;
        }
        portfolio.add(guideId);
        savePortfolio(player, portfolio);
        return ok("Guide added to portfolio");
    }

    private JsonObject cmdGetPendingShares(String query) {
        String player = getQueryParam(query, "player");
        if (player == null) throw new IllegalArgumentException("Missing player");
        List<PendingShare> shares = pendingShares.getOrDefault(player, List.of());
        JsonArray arr = new JsonArray();
        for (PendingShare s : shares) {
            JsonObject obj = new JsonObject();
            obj.addProperty("fromPlayer",  s.fromPlayer());
            obj.addProperty("guideId",     s.guideId());
            obj.addProperty("guideTitle",  s.guideTitle());
            arr.add(obj);
        }
        pendingShares.remove(player);
        JsonObject r = ok("ok");
        r.add("shares", arr);
        r.addProperty("count", arr.size());
        return r;
    }

    // ----------------------------------------------------------------
    // Portfolio storage
    // ----------------------------------------------------------------

    private Set<String> getPortfolio(String player) {
        // If loadPortfolioFile throws, computeIfAbsent stores nothing, so the next request for
        // that player tries the file again.
        return portfolios.computeIfAbsent(player, k -> loadPortfolioFile(k));
    }

    private Set<String> loadPortfolioFile(String player) {
        Path f = jsonFile(portfolioDir(), player);
        // A missing file gives an empty set; nothing is written until a save.
        if (!Files.exists(f)) return new LinkedHashSet<>();
        try {
            String json = Files.readString(f, StandardCharsets.UTF_8);
            String[] arr = GSON.fromJson(json, String[].class);
            // A file containing JSON null parses to a null array and is treated as empty.
            return arr != null ? new LinkedHashSet<>(Arrays.asList(arr)) : new LinkedHashSet<>();
        } catch (Exception e) {
            // Not read as empty: saving that over the file would lose the guides it lists
            throw new IllegalStateException("Cannot read portfolio of " + player + ": " + e.getMessage(), e);
        }
    }

    /**
     * Replaces the file with the full set as a JSON array. On IOException the caller has already
     * changed the cached set, so that change remains in memory, and the unchecked exception gives
     * a 500 in handle.
     */
    private void savePortfolio(String player, Set<String> ids) {
        try {
            ensureDir(portfolioDir());
            Files.writeString(
                jsonFile(portfolioDir(), player),
                GSON.toJson(ids.toArray(new String[0])),
                StandardCharsets.UTF_8, StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING);
        } catch (IOException e) {
            LOGGER.error("[LanroTor] Could not save portfolio for {}: {}", player, e.getMessage());
            throw new java.io.UncheckedIOException(e);
        }
    }

    private void loadAllPortfolios() {
        Path dir = portfolioDir();
        if (!Files.exists(dir)) return;
        try (Stream<Path> s = Files.list(dir)) {
            s.filter(p -> p.toString().endsWith(".json")).forEach(p -> {
                // Example: "Steve.json" maps back to the player key "Steve", matching the name
                // jsonFile builds in savePortfolio.
                String name = p.getFileName().toString().replace(".json", "");
                // Unreadable files are skipped so construction continues; an error listing the
                // folder leaves the cache with whatever was loaded.
                try { portfolios.put(name, loadPortfolioFile(name)); } catch (IllegalStateException ignored) {}
            });
        } catch (IOException ignored) {}
    }

    // ----------------------------------------------------------------
    // Utilities
    // ----------------------------------------------------------------

    private void ensureDir(Path dir) throws IOException { Files.createDirectories(dir); }

    /**
     * The first matching key wins: "id=a&id=b" gives "a". A part without '=' is skipped, and "id="
     * gives "". A value URLDecoder rejects, such as a stray '%', is returned undecoded.
     */
    private String getQueryParam(String query, String key) {
        if (query == null) return null;
        for (String part : query.split("&")) {
            String[] kv = part.split("=", 2);
            if (kv.length == 2 && kv[0].equals(key)) {
                try { return URLDecoder.decode(kv[1], StandardCharsets.UTF_8); }
                catch (Exception e) { return kv[1]; }
            }
        }
        return null;
    }

    private String safeStr(JsonObject obj, String key) {
        // A missing key gives ""; a present value that is not a primitive makes getAsString throw,
        // which cmdList catches by dropping that guide.
        return obj.has(key) ? obj.get(key).getAsString() : "";
    }

    private JsonObject ok(String msg) {
        JsonObject r = new JsonObject();
        r.addProperty("status", "ok"); r.addProperty("message", msg);
        return r;
    }

    private void sendJson(HttpExchange ex, int code, JsonObject body) throws IOException {
        // The length sent is the UTF-8 byte count, not the character count, so it matches what is
        // written.
        byte[] resp = GSON.toJson(body).getBytes(StandardCharsets.UTF_8);
        ex.sendResponseHeaders(code, resp.length);
        try (OutputStream os = ex.getResponseBody()) { os.write(resp); }
    }

    private void sendError(HttpExchange ex, int code, String msg) throws IOException {
        // Same shape as ok with status "error", so clients read one field layout for both success
        // and failure.
        JsonObject e = new JsonObject(); e.addProperty("status", "error"); e.addProperty("message", msg);
        sendJson(ex, code, e);
    }
}
