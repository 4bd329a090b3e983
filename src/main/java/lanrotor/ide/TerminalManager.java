/*
 * Runs an in-game terminal made of one long-lived shell process (PowerShell on Windows, bash
 * elsewhere) and Python scripts started directly. The merged stdout/stderr of each process is fed
 * through appendChunk into a bounded line buffer with wrapping, which the UI reads through
 * getLines and the selection helpers. Lines typed into sendLine go to the stdin of a running
 * script when there is one, otherwise to the shell. In task mode, runFile writes _task_runner.py
 * next to the script and runs it. A watcher thread then polls for a .task_ready marker, posts the
 * captured output to the task server and records the verdict in the submit flags. The buffer is
 * guarded by the instance monitor and most other shared state is volatile, because the UI caller
 * and a four-thread pool of readers and watchers touch it concurrently.
 */
package lanrotor.ide;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import lanrotor.CraftVisualCodePy;
import lanrotor.task.TaskContext;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/**
 * Client-only terminal backend, reached through get() so that one instance owns the shell and the
 * reader pool.
 */
@Environment(EnvType.CLIENT)
public class TerminalManager {

    /**
     * Created lazily by get() and dropped by shutdown(). Both lock the class, so a get() after
     * shutdown() builds and starts a fresh manager.
     */
    private static TerminalManager INSTANCE;

    /**
     * A failed shell start is written into the buffer instead of thrown, so this returns a
     * non-null instance even then.
     */
    public static synchronized TerminalManager get() {
        if (INSTANCE == null) {
            INSTANCE = new TerminalManager();
            INSTANCE.start();
        }
        return INSTANCE;
    }

    public static synchronized void shutdown() {
        if (INSTANCE != null) {
            INSTANCE.stopAndShutdown();
            INSTANCE = null;
        }
    }

    /**
     * Counts stored lines after wrapping, so one long output line can take several slots. The
     * oldest lines are dropped first.
     */
    private static final int MAX_LINES = 800;
    private static final long WATCHER_POLL_MS  = 300;
    private static final long WATCHER_TIMEOUT  = 120_000;

    /**
     * restart() swaps this field. Each shell reader compares its own captured process against it
     * to learn whether it still owns the buffer.
     */
    private volatile Process shellProcess;
    /**
     * Autoflush writer, so each println reaches the shell at once.
     */
    private PrintWriter  shellInput;

    /**
     * Iterating must hold the list's own lock, as stopPython and isPythonRunning do. The add and
     * remove calls from reader threads rely on the wrapper's internal locking.
     */
    private final List<Process> pythonProcesses = Collections.synchronizedList(new ArrayList<>());
    /**
     * Stdin writer of the most recently started script. pythonInputOwner records its process, so
     * that a finishing older script cannot clear a newer script's writer.
     */
    private volatile PrintWriter pythonInput;
    private volatile Process pythonInputOwner;

    /**
     * Read and written only inside methods synchronized on this instance. The last element may be
     * an open line that appendPiece is still extending.
     */
    private final Deque<String>    outputLines = new ArrayDeque<>();
    /** Incremented every time clearOutput() or restart() is called. */
    private volatile int clearGeneration = 0;
    /**
     * True when the last buffered line had no trailing newline, as with an input() prompt. The
     * next chunk is then joined onto it.
     */
    private boolean lastLineOpen = false;
    /**
     * Set each time the last line is left open. An open line counts as a prompt only after it has
     * stayed unchanged for the grace period, so a pause in the middle of a burst of output is not
     * mistaken for one.
     */
    private volatile long lastLineOpenAt = 0;
    private static final long INPUT_WAIT_GRACE_MS = 150;
    /**
     * Runs the shell reader, each script reader and each task watcher. While four of these are
     * blocked, later submissions wait in the queue.
     */
    private ExecutorService readers = Executors.newFixedThreadPool(4);
    private volatile boolean running = false;

    /**
     * Polled by the UI. Pending is set while a watcher waits, then done is set with a result of
     * "passed", "failed" or "error". A timeout clears pending without setting done.
     */
    private volatile boolean   submitPending = false;
    private volatile boolean   submitDone    = false;
    private volatile String    submitResult  = null;
    /** Bumped by each task run. The watcher of an earlier run sees the change and stops polling. */
    private volatile int watcherGeneration = 0;


    /**
     * Absolute indices into outputLines, or -1 for no selection. The anchor stays fixed while the
     * current end follows the pointer.
     */
    private volatile int selAnchorLine = -1;
    private volatile int selCurrentLine = -1;

    /** Start the shell process if not already running. */
    public void start() {
        // Guards against a second shell. running is set only after the process has started.
        if (running) return;
        try {
            ProcessBuilder pb;
            if (isWindows()) {
                // "-Command -" makes PowerShell read commands from stdin, and -NoExit keeps it
                // alive, so sendLine can feed it one line at a time.
                pb = new ProcessBuilder("powershell.exe", "-NoLogo", "-NoExit", "-Command", "-");
            } else {
                pb = new ProcessBuilder("/bin/bash", "--login");
            }
            pb.directory(FileManager.getProjectsDir().toFile());
            // stderr is merged into stdout, so errors arrive in order with the output and one
            // reader per process is enough.
            pb.redirectErrorStream(true);
            // These variables are inherited by anything the shell launches, which keeps Python
            // output in UTF-8 to match the UTF-8 reader below.
            pb.environment().put("PYTHONUTF8", "1");
            pb.environment().put("PYTHONIOENCODING", "utf-8");
            pb.environment().put("PYTHONLEGACYWINDOWSSTDIO", "0");

            if (isWindows()) {
                pb.environment().put("POWERSHELL_TELEMETRY_OPTOUT", "1");
            }
            shellProcess = pb.start();
            shellInput   = new PrintWriter(new OutputStreamWriter(shellProcess.getOutputStream(), StandardCharsets.UTF_8), true);
            if (isWindows()) {
                // Switches the console encodings and code page to UTF-8, so non-ASCII output
                // decodes correctly.
                shellInput.println("[Console]::OutputEncoding = [System.Text.Encoding]::UTF8");
                shellInput.println("[Console]::InputEncoding  = [System.Text.Encoding]::UTF8");
                shellInput.println("$OutputEncoding            = [System.Text.Encoding]::UTF8");
                shellInput.println("chcp 65001 | Out-Null");
            }
            running = true;

            // Captured in a local, so the reader keeps tracking its own process after restart()
            // replaces the field.
            Process shell = shellProcess;
            readers.submit(() -> {
                try (InputStreamReader isr = new InputStreamReader(
                        shell.getInputStream(), StandardCharsets.UTF_8)) {
                    char[] buf = new char[2048]; int n;
                    // Reads raw chunks rather than whole lines, so a prompt without a trailing
                    // newline shows at once.
                    while ((n = isr.read(buf)) != -1) {
                        appendChunk(new String(buf, 0, n));
                    }
                } catch (IOException ignored) { }
                // Reached on EOF, i.e. when the shell exits or is killed. Clearing running makes
                // sendLine report that no shell is active. A reader whose shell restart() has
                // already replaced stops here, leaving running and the buffer to the new shell.
                if (shell != shellProcess) return;
                appendLine("");
                appendLine("  [shell ended — press Restart]");
                running = false;
            });

            appendLine("╔═════════════════════════════════════════════════════╗");
            appendLine("║         PyCraft Terminal  –  " + padShellName() + "          ║");
            appendLine("╠═════════════════════════════════════════════════════╣");
            // truncate pads the path to 43 columns and closes the box border.
            appendLine("║  Dir:  " + truncate(FileManager.getProjectsDir().toAbsolutePath().toString(), 43));
            appendLine("║  Run:  python script.py                           ║");
            appendLine("║  Venv: python -m venv .venv                       ║");
            appendLine("╚═════════════════════════════════════════════════════╝");
            appendLine("");

        } catch (IOException e) {
            // A failed start leaves running false, so sendLine reports that no shell is active and
            // restart can try again.
            appendLine("[ERROR] Could not start shell: " + e.getMessage());
            CraftVisualCodePy.LOGGER.error("[LanroTor] Terminal start failed", e);
        }
    }

    /** Stop and restart the shell. */
    public void restart() {
        stopPython();
        // Cleared before the kill, so the old shell's reader finds its shell replaced.
        Process old = shellProcess;
        shellProcess = null;
        if (old != null && old.isAlive()) old.destroyForcibly();
        // Cleared here because the old reader returns early and never clears running itself.
        running = false;
        submitPending = false;
        submitDone = false;
        submitResult = null;
        clearSelection();
        clearOutput();
        // After stopAndShutdown the pool rejects new tasks, so a fresh pool is built before
        // start() submits the reader.
        if (readers.isShutdown()) readers = Executors.newFixedThreadPool(4);
        start();
    }


    /** Stop any running Python processes (keeps the shell alive). */
    public void stopPython() {
        synchronized (pythonProcesses) {
            for (Process p : pythonProcesses) {
                if (p != null && p.isAlive()) p.destroyForcibly();
            }
            pythonProcesses.clear();
        }
        // A null owner clears the stdin writer regardless of which process holds it.
        clearPythonInput(null);
        // The watcher thread is not stopped here. It keeps polling until the marker appears, a
        // newer run bumps the generation, or it times out.
        submitPending = false;
    }

    /** Kill any running Python processes and the shell process. */
    public void killShell() {
        // Unlike restart, shellProcess is kept, so the reader sees its own shell end and appends
        // the shell-ended notice.
        stopPython();
        if (shellProcess != null && shellProcess.isAlive()) shellProcess.destroyForcibly();
        running = false;
    }

    /** Alias for killShell(). */
    public void stop() { killShell(); }

    /** Stop everything and shut down the reader threads. */
    public void stopAndShutdown() {
        stopPython();
        if (shellProcess != null && shellProcess.isAlive()) shellProcess.destroyForcibly();
        running = false;
        // shutdownNow interrupts the reader and watcher threads. A later restart() detects the
        // shut-down pool and replaces it.
        readers.shutdownNow();
    }


    /** Send a line of text to the shell or the currently-running Python process. */
    public void sendLine(String command) {
        if (command == null) return;
        // The trimmed, lower-cased copy is used only for matching. The original text is what gets
        // sent.
        String trimmed = command.trim().toLowerCase();

        // Intercepted before the Python route, so "clear" typed while a script waits for input
        // never reaches that script.
        if (trimmed.equals("clear") || trimmed.equals("cls")) {
            clearOutput();
            if (shellInput != null && running) {
                // Any escape codes the shell prints back are stripped by sanitize.
                shellInput.println(isWindows() ? "cls" : "clear");
            }
            return;
        }

        // Read into a local once, because a reader thread may null the field at any moment.
        PrintWriter pin = pythonInput;
        if (pin != null && isPythonRunning()) {
            try {
                // The child does not mirror its stdin, so the input is echoed here first. The
                // newline closes an open prompt line: "Name: " followed by "Bob" becomes the
                // single line "Name: Bob".
                echoUserInput(command);
                pin.println(command);
                // PrintWriter swallows IOExceptions. checkError flushes and reports whether a
                // write failed, for example after the script has exited.
                if (pin.checkError()) {
                    // Passing the current owner drops only that process's writer.
                    clearPythonInput(pythonInputOwner);
                    appendLine("  [процесс не принимает ввод — возможно, уже завершился]");
                }
            } catch (Exception e) {
                appendLine("  [ошибка отправки ввода]: " + e.getMessage());
            }
            return;
        }

        if (shellInput != null && running) {
            shellInput.println(command);
        } else {
            appendLine("  [shell not running – press Restart]");
        }
    }

    /**
     * With a non-null owner, the writer is closed only if that process still holds it, so an older
     * script's finally block leaves a newer script's stdin alone.
     */
    private synchronized void clearPythonInput(Process owner) {
        if (owner == null || pythonInputOwner == owner) {
            if (pythonInput != null) {
                try { pythonInput.close(); } catch (Exception ignored) {}
            }
            pythonInput = null;
            pythonInputOwner = null;
        }
    }

    public synchronized void clearOutput() {
        outputLines.clear();
        clearGeneration++;
        lastLineOpen = false;
        // The selection indices refer to lines that are now gone, so the selection is reset as
        // well.
        selAnchorLine  = -1;
        selCurrentLine = -1;
    }


    public int getClearGeneration() { return clearGeneration; }


    /**
     * Execute a script file.
     * If the active TaskContext belongs to this file, runs in task mode with output capture + submit.
     */
    public void runFile(Path file) {
        TaskContext ctx = TaskContext.get();
        // Task mode needs both an active context and a match for this particular file. Any other
        // run is a plain run.
        if (ctx != null && TaskContext.isActiveForFile(file)) {
            runFileTaskMode(file, ctx);
        } else {
            runFileDirect(file);
        }
    }

    /** Task mode: capture output to hidden file, show in terminal, then submit. */
    private void runFileTaskMode(Path file, TaskContext ctx) {
        // Clears the previous run's verdict, so the UI does not show a stale result while this run
        // is going.
        submitPending        = false;
        submitDone           = false;
        submitResult         = null;
        // The pre-increment gives this run a fresh number. An older watcher sees the mismatch on
        // its next poll and returns.
        final int generation = ++watcherGeneration;

        try {
            String rawCode    = Files.readString(file, StandardCharsets.UTF_8);
            // The stripped source is both wrapped for running and submitted as playerCode.
            String studentCode = TaskContext.stripHeader(rawCode);

            Path runnerDir  = file.getParent() != null
                ? file.getParent()
                : FileManager.getProjectsDir();
            Path outputFile = runnerDir.resolve(".task_output.txt");
            Path readyFile  = runnerDir.resolve(".task_ready");
            // Deleting stale markers first keeps the watcher from picking up an earlier run's
            // output.
            Files.deleteIfExists(outputFile);
            Files.deleteIfExists(readyFile);

            // The wrapper is not given these paths. The watcher looks for .task_ready and
            // .task_output.txt in runnerDir, so the generated runner must use those names there.
            String wrapperCode = ctx.buildWrapper(studentCode);
            Path runnerFile = runnerDir.resolve("_task_runner.py");
            Files.writeString(runnerFile, wrapperCode, StandardCharsets.UTF_8,
                StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING);

            CraftVisualCodePy.LOGGER.info("[LanroTor] Task mode: task='{}' player='{}' server={}:{}",
                ctx.getTaskId(), ctx.getPlayerName(), ctx.getServerHost(), ctx.getServerPort());

            appendLine("");
            appendLine("  [Задание] Запускаю и захватываю вывод...");

            // Stops any running script, starts the runner on a pool thread and returns at once.
            runFileDirect(runnerFile);

            submitPending = true;
            // Copied into finals, so the watcher works from the values of this run.
            final String taskId     = ctx.getTaskId();
            final String playerName = ctx.getPlayerName();
            final String serverHost = ctx.getServerHost();
            final int    serverPort = ctx.getServerPort();

            readers.submit(() -> watchAndSubmit(runnerDir, outputFile, readyFile,
                taskId, playerName, serverHost, serverPort, studentCode, file, generation));

        } catch (Exception e) {
            CraftVisualCodePy.LOGGER.error("[LanroTor] Task mode error: {}", e.getMessage(), e);
            appendLine("[Ошибка задания]: " + e.getMessage());
            // Falls back to a plain run of the original file, so the script still runs, but
            // without capture or submission.
            runFileDirect(file);
        }
    }

    /** Returns a writable temp dir for runner files, preferring short ASCII-only paths without spaces. */
    private Path getSafeTempDir() throws IOException {
        // Each candidate is created and proven writable with a probe file, and the first that
        // passes is used. Failing that, a lanrotor folder under java.io.tmpdir is used, and errors
        // creating it propagate.
        if (isWindows()) {
            // Try common ASCII paths in order of preference
            String[] candidates = {
                "C:\\craftcode",
                "D:\\craftcode",
                "E:\\craftcode",
                "C:\\Temp\\craftcode",
                "D:\\Temp\\craftcode",
            };
            for (String c : candidates) {
                try {
                    Path dir = Path.of(c);
                    Files.createDirectories(dir);
                    // Test write
                    Path test = dir.resolve(".write_test");
                    Files.writeString(test, "ok");
                    Files.deleteIfExists(test);
                    return dir;
                } catch (IOException ignored) {}
            }
            // Last resort: use java.io.tmpdir
            String tmpStr = System.getProperty("java.io.tmpdir", "C:\\Temp");
            Path dir = Path.of(tmpStr, "lanrotor");
            Files.createDirectories(dir);
            return dir;
        } else {
            Path dir = Path.of("/tmp", "lanrotor_run");
            Files.createDirectories(dir);
            return dir;
        }
    }

    /**
     * If the path of the script contains non-ASCII or spaces,
     * copy it to a safe temp dir and return that path.
     */
    private Path toSafePath(Path original) throws IOException {
        // A path that is pure ASCII and has no spaces is returned unchanged. Otherwise the file is
        // copied under the name run_<unsigned hash><ext>, and the same source path maps to the
        // same copy on each run.
        String pathStr = original.toAbsolutePath().toString();
        if (isAsciiOnly(pathStr) && !pathStr.contains(" ")) {
            return original; // already safe
        }
        Path safeDir = getSafeTempDir();
        String origName = original.getFileName().toString();
        // Rename to ASCII safe name keeping original extension
        int dot = origName.lastIndexOf('.');
        // A name with no dot gets no extension. A name like ".env" keeps its whole name as the
        // extension.
        String ext = dot >= 0 ? origName.substring(dot) : "";
        String safeName = "run_" + Integer.toUnsignedString(original.hashCode()) + ext;
        Path safePath = safeDir.resolve(safeName);
        Files.copy(original, safePath, StandardCopyOption.REPLACE_EXISTING);
        return safePath;
    }

    private static boolean isAsciiOnly(String s) {
        // null counts as not ASCII. Any char above 127 fails the check.
        if (s == null) return false;
        for (int i = 0; i < s.length(); i++) {
            if (s.charAt(i) > 127) return false;
        }
        return true;
    }

    private void watchAndSubmit(Path runnerDir, Path outputFile, Path readyFile,
                                String taskId, String playerName,
                                String serverHost, int serverPort,
                                String playerCode, Path originalFile, int generation) {
        // Polls every 300 ms for at most 120 s, about 400 checks. A timeout does not stop the
        // script. A later task run ends the polling, and its own watcher takes over.
        long deadline = System.currentTimeMillis() + WATCHER_TIMEOUT;

        try {
            while (System.currentTimeMillis() < deadline) {
                if (generation != watcherGeneration) return;
                // Stops waiting as soon as the ready marker exists.
                if (Files.exists(readyFile)) break;
                Thread.sleep(WATCHER_POLL_MS);
            }

            // Checked again after the loop, which tells a timeout apart from a break on the
            // marker.
            if (!Files.exists(readyFile)) {
                appendLine("");
                appendLine("  [Задание] Тайм-аут ожидания вывода. Попробуй ещё раз.");
                submitPending = false;
                return;
            }

            // A missing output file is submitted as empty output rather than treated as an error.
            String output = Files.exists(outputFile)
                ? Files.readString(outputFile, StandardCharsets.UTF_8) : "";
            // Both markers are removed, so the next run starts clean.
            Files.deleteIfExists(readyFile);
            Files.deleteIfExists(outputFile);

            // Plain HTTP to the host and port taken from the task context.
            String apiUrl = "http://" + serverHost + ":" + serverPort + "/api/task/submit";
            JsonObject body = new JsonObject();
            body.addProperty("taskId",     taskId);
            body.addProperty("player",     playerName);
            body.addProperty("output",     output);
            body.addProperty("playerCode", playerCode);

            HttpClient client  = HttpClient.newHttpClient();
            HttpRequest request = HttpRequest.newBuilder(URI.create(apiUrl))
                .POST(HttpRequest.BodyPublishers.ofString(body.toString()))
                .header("Content-Type", "application/json")
                .build();

            // The response is parsed whatever its status code. A body that is empty or not JSON
            // makes parsing throw or return null, and either case ends in the catch with result
            // "error".
            HttpResponse<String> resp = client.send(request, HttpResponse.BodyHandlers.ofString());
            JsonObject result = new Gson().fromJson(resp.body(), JsonObject.class);
            // A missing "passed" field counts as failed.
            boolean passed = result.has("passed") && result.get("passed").getAsBoolean();

            // Result and done are written before pending is cleared, so a poller that sees pending
            // false also sees the verdict.
            submitResult = passed ? "passed" : "failed";
            submitDone   = true;
            submitPending = false;

            appendLine("");
            if (passed) {
                appendLine("  ✅ Вывод совпал! Задание выполнено!");
            } else {
                appendLine("  ❌ Вывод не совпадает.");
                // Only failed tests are listed. Newlines are shown as ↵, so "1\n2" prints as 1↵2.
                if (result.has("testResults")) {
                    JsonArray tests = result.getAsJsonArray("testResults");
                    for (JsonElement el : tests) {
                        JsonObject tr   = el.getAsJsonObject();
                        boolean  testPassed = tr.has("passed") && tr.get("passed").getAsBoolean();
                        String   label = tr.has("label") ? tr.get("label").getAsString() : "Тест";
                        if (!testPassed) {
                            String exp = tr.has("expected") ? tr.get("expected").getAsString() : "";
                            String act = tr.has("actual")   ? tr.get("actual").getAsString()   : "";
                            appendLine("  " + label + ": ожидалось «" + exp.replace("\n", "↵") + "»  получено «" + act.replace("\n", "↵") + "»");
                        }
                    }
                } else {
                    String expected = result.has("expected") ? result.get("expected").getAsString() : "";
                    // The expected and actual pair is printed only when the server sent a
                    // non-blank expected value.
                    if (!expected.isBlank()) {
                        appendLine("  Ожидалось: " + expected.replace("\n", "↵"));
                        appendLine("  Получено:  " + output.replace("\n", "↵"));
                    }
                }
                appendLine("  Исправь код и нажми «Запустить и отправить» снова.");
            }
            appendLine("");

        } catch (Exception e) {
            CraftVisualCodePy.LOGGER.error("[LanroTor] Submit failed: {}", e.getMessage(), e);
            appendLine("");
            appendLine("  [Задание] Ошибка отправки: " + e.getMessage());
            // Any failure, whether network, parsing or file access, is reported to the UI as
            // "error".
            submitResult = "error";
            submitDone   = true;
            submitPending = false;
        }
    }

    /** Direct run (no task capture). */
    private void runFileDirect(Path file) {
        // Only one script runs at a time this way. Starting a new one kills the previous one.
        stopPython();

        appendLine(prompt() + "python \"" + file.getFileName() + "\"");

        // Launching happens on a pool thread, so a missing interpreter shows up as an [ERROR] line
        // in the buffer.
        readers.submit(() -> {
            Process proc = null;
            try {
                ProcessBuilder pb = buildPythonProcess(file);
                proc = pb.start();
                // Registered so that stopPython and isPythonRunning can see it. Until this runs,
                // isPythonRunning can still be false just after runFile returns.
                pythonProcesses.add(proc);

                PrintWriter stdin = new PrintWriter(
                    new OutputStreamWriter(proc.getOutputStream(), StandardCharsets.UTF_8), true);
                // Both fields change under the same lock as clearPythonInput, so writer and owner
                // always stay paired.
                synchronized (this) {
                    pythonInput = stdin;
                    pythonInputOwner = proc;
                }

                try (InputStreamReader isr = new InputStreamReader(
                        proc.getInputStream(), StandardCharsets.UTF_8)) {
                    char[] buf = new char[2048]; int n;
                    // Runs until EOF, which comes when the child closes its stdout, normally on
                    // exit.
                    while ((n = isr.read(buf)) != -1) {
                        appendChunk(new String(buf, 0, n));
                    }
                }

                // waitFor follows EOF. Only a non-zero exit code is printed.
                int exitCode = proc.waitFor();
                if (exitCode != 0) {
                    appendLine("  [exit code: " + exitCode + "]");
                }
                appendLine("");

            } catch (InterruptedException ie) {
                Thread.currentThread().interrupt();
            } catch (Exception e) {
                appendLine("[ERROR] " + e.getMessage());
                CraftVisualCodePy.LOGGER.error("[LanroTor] runFileDirect failed", e);
            } finally {
                // Always deregisters the process. Its stdin writer is cleared only if it still
                // owns it.
                if (proc != null) {
                    pythonProcesses.remove(proc);
                    clearPythonInput(proc);
                }
            }
        });
    }

    private ProcessBuilder buildPythonProcess(Path file) {
        String pythonExe;
        if (isWindows()) {
            // Resolved from PATH: "python" on Windows, "python3" elsewhere.
            pythonExe = "python";
        } else {
            pythonExe = "python3";
        }

        // -u, like PYTHONUNBUFFERED below, keeps output unbuffered, so prompts from input() arrive
        // before the script blocks on stdin.
        ProcessBuilder pb = new ProcessBuilder(pythonExe, "-u", file.toAbsolutePath().toString());
        // The working directory is the script's folder, so relative file paths in the script
        // resolve next to it.
        pb.directory(
            file.getParent() != null ? file.getParent().toFile() : FileManager.getProjectsDir().toFile()
        );
        pb.redirectErrorStream(true);

        pb.environment().put("PYTHONUTF8", "1");
        pb.environment().put("PYTHONIOENCODING", "utf-8");
        pb.environment().put("PYTHONLEGACYWINDOWSSTDIO", "0");
        // Keeps Python from writing __pycache__ folders into the project directory.
        pb.environment().put("PYTHONDONTWRITEBYTECODE", "1");
        pb.environment().put("PYTHONUNBUFFERED", "1");

        return pb;
    }

    public boolean isPythonRunning() {
        synchronized (pythonProcesses) {
            // True if any registered process is alive, including one that has exited but is not
            // yet deregistered.
            return pythonProcesses.stream().anyMatch(Process::isAlive);
        }
    }

    public synchronized boolean isWaitingForInput() {
        if (!lastLineOpen) return false;
        // A prompt counts only while an owned stdin writer exists and its process is alive.
        if (pythonInput == null || pythonInputOwner == null || !pythonInputOwner.isAlive()) return false;
        return System.currentTimeMillis() - lastLineOpenAt >= INPUT_WAIT_GRACE_MS;
    }

    public synchronized String getPendingInputPrompt() {
        if (!lastLineOpen || outputLines.isEmpty()) return "";
        // When a prompt is longer than 115 chars, this is only its last wrapped segment, beginning
        // with four spaces.
        return outputLines.peekLast();
    }

    public boolean isTaskMode()        { return TaskContext.isActive(); }
    public boolean isSubmitPending()   { return submitPending; }
    public boolean isSubmitDone()      { return submitDone; }
    public String  getSubmitResult()   { return submitResult; }
    /**
     * Leaves submitPending as it is.
     */
    public void    resetSubmitStatus() { submitDone = false; submitResult = null; }

    /**
     * The first call sets both ends. Later calls move only the current end.
     */
    public synchronized void startOrExtendSelection(int absLine) {
        if (selAnchorLine == -1) {
            selAnchorLine  = absLine;
            selCurrentLine = absLine;
        } else {
            selCurrentLine = absLine;
        }
    }
    public synchronized void updateSelection(int absLine) {
        // Has the same effect as startOrExtendSelection.
        if (selAnchorLine == -1) selAnchorLine = absLine;
        selCurrentLine = absLine;
    }
    public synchronized void   clearSelection()   { selAnchorLine = -1; selCurrentLine = -1; }
    public boolean hasSelection() {
        // A selection on one line (anchor equal to current) does not count here, though
        // isLineSelected and getSelectedText still cover that line.
        return selAnchorLine >= 0 && selCurrentLine >= 0 && selAnchorLine != selCurrentLine;
    }
    public synchronized boolean isLineSelected(int absLine) {
        if (selAnchorLine < 0 || selCurrentLine < 0) return false;
        int lo = Math.min(selAnchorLine, selCurrentLine);
        int hi = Math.max(selAnchorLine, selCurrentLine);
        return absLine >= lo && absLine <= hi;
    }
    public synchronized String getSelectedText() {
        if (selAnchorLine < 0 || selCurrentLine < 0) return "";
        int lo = Math.min(selAnchorLine, selCurrentLine);
        int hi = Math.max(selAnchorLine, selCurrentLine);
        String[] all = outputLines.toArray(new String[0]);
        lo = Math.max(0, Math.min(lo, all.length - 1));
        hi = Math.max(0, Math.min(hi, all.length - 1));
        StringBuilder sb = new StringBuilder();
        for (int i = lo; i <= hi; i++) {
            if (sb.length() > 0) sb.append('\n');
            sb.append(all[i]);
        }
        return sb.toString();
    }
    public synchronized int absLineFromRow(int row, int visN, int termScroll) {
        int total = outputLines.size();
        if (total == 0) return -1;
        // termScroll counts lines scrolled up from the bottom. With total 100, visN 20 and scroll
        // 0, row 5 maps to 85. With scroll 90 the first visible line clamps to 0, so row 5 maps to
        // 5.
        int firstVisible = Math.max(0, total - visN - termScroll);
        int abs = firstVisible + row;
        return Math.max(0, Math.min(abs, total - 1));
    }


    private static String sanitize(String raw) {
        // Removes ANSI CSI sequences made of digits and semicolons that end in a letter, such as
        // colour codes like ESC[31m. Other escape forms pass through.
        String clean = raw.replaceAll("\u001B\\[[;\\d]*[A-Za-z]", "");
        clean = clean.replaceAll("\u001B\\[2J", "");
        clean = clean.replaceAll("\u001B\\[H",  "");
        return clean;
    }

    private synchronized void appendChunk(String rawChunk) {
        if (rawChunk == null || rawChunk.isEmpty()) return;
        // CRLF and lone CR both become \n, so carriage-return progress updates turn into separate
        // lines.
        String chunk = sanitize(rawChunk).replace("\r\n", "\n").replace('\r', '\n');
        int start = 0;
        int nl;
        // Each newline-terminated piece is complete. A trailing piece without a newline stays
        // open, so "ab\ncd" stores "ab" and leaves "cd" open.
        while ((nl = chunk.indexOf('\n', start)) >= 0) {
            appendPiece(chunk.substring(start, nl), true);
            start = nl + 1;
        }
        if (start < chunk.length()) {
            appendPiece(chunk.substring(start), false);
        }
    }

    private void appendPiece(String piece, boolean complete) {
        if (lastLineOpen && !outputLines.isEmpty()) {
            // Only the last stored line is taken back and joined with the new text before
            // re-wrapping.
            piece = outputLines.pollLast() + piece;
        }
        final int WRAP = 115;
        String remaining = piece;
        // Continuation lines get a four-space indent. A 250-char piece becomes 115 chars, then
        // 115, then 28 (24 chars plus the indent).
        while (remaining.length() > WRAP) {
            outputLines.addLast(remaining.substring(0, WRAP));
            remaining = "    " + remaining.substring(WRAP);
        }
        outputLines.addLast(remaining);
        while (outputLines.size() > MAX_LINES) outputLines.pollFirst();
        // lastLineOpenAt is refreshed only while the line stays open.
        lastLineOpen = !complete;
        if (lastLineOpen)
            lastLineOpenAt = System.currentTimeMillis();
    }

    private synchronized void echoUserInput(String text) {
        appendChunk((text == null ? "" : text) + "\n");
    }

    private synchronized void appendLine(String raw) {
        String clean = sanitize(raw);
        // Always starts and closes its own line. An open prompt from a script is left as it is,
        // and later output starts on a new line.
        lastLineOpen = false;
        final int WRAP = 115;
        while (clean.length() > WRAP) {
            outputLines.addLast(clean.substring(0, WRAP));
            clean = "    " + clean.substring(WRAP);
        }
        outputLines.addLast(clean);
        while (outputLines.size() > MAX_LINES) outputLines.pollFirst();
    }

    public synchronized String[] getLines() {
        // Returns a snapshot array, so callers can iterate it without holding the lock.
        return outputLines.toArray(new String[0]);
    }

    public synchronized int getLineCount() { return outputLines.size(); }

    public boolean isRunning() { return running; }

    public void appendLinePublic(String line) { appendLine(line); }

    public static boolean isWindows() {
        // Matches "win" anywhere in the lower-cased os.name, such as "Windows 11".
        return System.getProperty("os.name", "").toLowerCase().contains("win");
    }

    private String padShellName() {
        if (isWindows()) return "PowerShell";
        // Padded to ten characters, the length of "PowerShell", so the banner border lines up.
        return "bash      ";
    }

    private String prompt() {
        if (isWindows()) return "PS> ";
        return "$ ";
    }

    private String truncate(String s, int max) {
        // Strings that fit are padded to max and closed with the border. A longer one keeps its
        // last max-1 chars after "…", so a 50-char path shows "…" plus its final 42 chars.
        if (s.length() <= max) return s + " ".repeat(max - s.length()) + "║";
        return "…" + s.substring(s.length() - (max - 1)) + "║";
    }
}
