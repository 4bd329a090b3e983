/*
 * Detects a Python interpreter and the jedi package for a project, and installs jedi into the
 * system interpreter or into a project .venv when asked, reporting progress as a State that
 * callers poll. begin queues check on the worker thread, and check ends in NEED_PYTHON, READY (a
 * saved scope whose interpreter already imports jedi) or CHOOSE_SCOPE. From CHOOSE_SCOPE, choose
 * queues install, which ends in READY or FAILED; retry queues check again from NEED_PYTHON or
 * FAILED, and skip moves a waiting state to SKIPPED. The state, error and root fields are volatile
 * because the worker writes them while callers read them.
 */
package lanrotor.ide;

import lanrotor.CraftVisualCodePy;

import java.awt.Desktop;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_156;

@Environment(EnvType.CLIENT)
public final class PythonSetupManager {
    @Environment(EnvType.CLIENT)
    public enum State { CHECKING, NEED_PYTHON, CHOOSE_SCOPE, INSTALLING, READY, FAILED, SKIPPED }
    @Environment(EnvType.CLIENT)
    public enum Scope { GLOBAL, VENV }

    /**
     * The only instance, reached through get(), so the started flag limits begin to a single
     * effective call for its whole lifetime.
     */
    private static final PythonSetupManager INSTANCE = new PythonSetupManager();
    private static final String CONFIG_DIR = ".PyLanroTor";
    private static final String SCOPE_FILE = "python-scope";
    /**
     * One thread runs every check and install in the order they were submitted, so the two never
     * overlap; it is a daemon, so a pending or hung command does not keep the JVM from exiting.
     */
    private static final ExecutorService WORKER = Executors.newSingleThreadExecutor(task -> {
        Thread thread = new Thread(task, "LanroTor-PythonSetup");
        thread.setDaemon(true);
        return thread;
    });

    private volatile State state = State.CHECKING;
    private volatile String error = "";
    private volatile Path root;
    private volatile boolean started;

    private PythonSetupManager() {
    }

    public static PythonSetupManager get() {
        return INSTANCE;
    }

    public State state() {
        return state;
    }

    public String error() {
        return error;
    }

    /**
     * started is never reset, so only the first non-null root is used and later calls do nothing,
     * even with another path; a null root returns before started is set, so a later call can still
     * begin.
     */
    public void begin(Path projectRoot) {
        if (projectRoot == null || started) {
            return;
        }

        started = true;
        root = projectRoot.toAbsolutePath().normalize();
        WORKER.submit(this::check);
    }

    public void choose(Scope scope) {
        if (state != State.CHOOSE_SCOPE || root == null) {
            return;
        }

        // INSTALLING is set before the task is queued, so a second choose meets the guard and is
        // ignored.
        state = State.INSTALLING;
        WORKER.submit(() -> install(scope));
    }

    public void retry() {
        if (root == null || (state != State.NEED_PYTHON && state != State.FAILED)) {
            return;
        }

        // The error is cleared so that an old message is not shown while the check runs again.
        state = State.CHECKING;
        error = "";
        WORKER.submit(this::check);
    }

    public void skip() {
        // Only states with no worker task pending can be skipped, so a check or install still
        // running cannot be cut short this way.
        if (state == State.CHOOSE_SCOPE || state == State.NEED_PYTHON || state == State.FAILED) {
            state = State.SKIPPED;
        }
    }

    public void openPythonDownloadPage() {
        // Every failure, including the lack of a browser, is only logged and never thrown to the
        // caller.
        try {
            URI uri = URI.create("https://www.python.org/downloads/");
            if (Desktop.isDesktopSupported()) {
                Desktop.getDesktop().browse(uri);
            } else {
                // Fallback used when java.awt.Desktop is not supported.
                class_156.method_668().method_673(uri);
            }
        } catch (Exception exception) {
            CraftVisualCodePy.LOGGER.warn("[LanroTor] Cannot open Python download page: {}", exception.getMessage());
        }
    }

    private void check() {
        String configured = readScope();
        // The system interpreter is checked first, so a missing system Python gives NEED_PYTHON
        // even if a .venv exists.
        String systemPython = PythonExecutableResolver.systemExecutable();
        if (!PythonExecutableResolver.isAvailable(systemPython)) {
            state = State.NEED_PYTHON;
            return;
        }

        if (configured != null) {
            // Any saved text other than "venv", ignoring case, means GLOBAL: "VENV" gives VENV,
            // while "global" or an unexpected word gives GLOBAL.
            Scope scope = "venv".equalsIgnoreCase(configured) ? Scope.VENV : Scope.GLOBAL;
            String executable = executableFor(scope, systemPython);
            if (PythonExecutableResolver.isAvailable(executable) && hasJedi(executable)) {
                PythonExecutableResolver.select(root, scope, executable);
                state = State.READY;
                return;
            }
        }

        // Reached when no scope is saved, or when the saved interpreter is missing or cannot
        // import jedi.
        state = State.CHOOSE_SCOPE;
    }

    private void install(Scope scope) {
        try {
            String systemPython = PythonExecutableResolver.systemExecutable();
            String executable = executableFor(scope, systemPython);
            if (scope == Scope.VENV) {
                Path venv = root.resolve(".venv");
                // The venv is created by the system interpreter under root/.venv; run throws on a
                // non-zero exit, so pip is never attempted after a failed venv.
                run(List.of(systemPython, "-m", "venv", venv.toString()), root);
                executable = venv.resolve(isWindows() ? "Scripts\\python.exe" : "bin/python").toString();
            }

            // pip runs with the interpreter the scope picked, so GLOBAL installs into the system
            // Python itself.
            run(List.of(executable, "-m", "pip", "install", "jedi"), root);
            // A zero exit from pip is not taken as proof; the import is tested again before the
            // interpreter is selected.
            if (!hasJedi(executable)) {
                throw new IOException("Jedi \u043d\u0435 \u043d\u0430\u0439\u0434\u0435\u043d \u043f\u043e\u0441\u043b\u0435 \u0443\u0441\u0442\u0430\u043d\u043e\u0432\u043a\u0438");
            }

            PythonExecutableResolver.select(root, scope, executable);
            state = State.READY;
            error = "";
        } catch (Exception exception) {
            // error is written before state, so a reader that sees FAILED through the volatile
            // field also sees this message; a null exception message is replaced by a fixed text.
            error = exception.getMessage() == null ? "\u041d\u0435\u0438\u0437\u0432\u0435\u0441\u0442\u043d\u0430\u044f \u043e\u0448\u0438\u0431\u043a\u0430 \u0443\u0441\u0442\u0430\u043d\u043e\u0432\u043a\u0438" : exception.getMessage();
            state = State.FAILED;
            CraftVisualCodePy.LOGGER.warn("[LanroTor] Jedi installation failed: {}", error);
        }
    }

    private boolean hasJedi(String executable) {
        try {
            // The output is merged but never read; only the exit code matters, 0 meaning the
            // import succeeded, while a process that cannot start or an interrupted wait gives
            // false.
            Process process = new ProcessBuilder(executable, "-c", "import jedi")
                .redirectErrorStream(true)
                .start();
            return process.waitFor() == 0;
        } catch (IOException | InterruptedException exception) {
            if (exception instanceof InterruptedException) {
                Thread.currentThread().interrupt();
            }
            return false;
        }
    }

    private void run(List<String> command, Path directory) throws IOException, InterruptedException {
        // The merged stdout and stderr are read to end of stream and logged line by line before
        // waitFor, so the child cannot stall on a full pipe; a non-zero exit, such as 1 from a
        // failed pip, becomes an IOException carrying the code.
        Process process = new ProcessBuilder(command)
            .directory(directory.toFile())
            .redirectErrorStream(true)
            .start();

        try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                CraftVisualCodePy.LOGGER.info("[LanroTor Python] {}", line);
            }
        }

        int exitCode = process.waitFor();
        if (exitCode != 0) {
            throw new IOException("\u041a\u043e\u043c\u0430\u043d\u0434\u0430 \u0437\u0430\u0432\u0435\u0440\u0448\u0438\u043b\u0430\u0441\u044c \u0441 \u043a\u043e\u0434\u043e\u043c " + exitCode);
        }
    }

    private String executableFor(Scope scope, String systemPython) {
        // Only a path is computed; whether the file exists is not checked here. With root /p on
        // Linux it gives /p/.venv/bin/python.
        if (scope == Scope.VENV) {
            return root.resolve(".venv").resolve(isWindows() ? "Scripts\\python.exe" : "bin/python").toString();
        }

        return systemPython;
    }

    private String readScope() {
        try {
            // A missing file or a read error gives null, which check treats as no saved choice;
            // surrounding whitespace such as a trailing newline is trimmed.
            Path file = root.resolve(CONFIG_DIR).resolve(SCOPE_FILE);
            return Files.exists(file) ? Files.readString(file, StandardCharsets.UTF_8).trim() : null;
        } catch (IOException ignored) {
            return null;
        }
    }

    private boolean isWindows() {
        // Matches "win" anywhere in the lowercased os.name, so "Windows 10" counts; an absent
        // property counts as not Windows.
        return System.getProperty("os.name", "").toLowerCase().contains("win");
    }
}
