package lanrotor.ide;

import lanrotor.CraftVisualCodePy;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/**
 * Finds the system Python interpreter and records the interpreter scope chosen during setup, in
 * root/.PyLanroTor/python-scope, where PythonSetupManager.check() reads it back.
 */
@Environment(EnvType.CLIENT)
public final class PythonExecutableResolver {

    private PythonExecutableResolver() {}

    /** The system interpreter's command, looked up on PATH when it is started. */
    public static String systemExecutable() {
        return TerminalManager.isWindows() ? "python" : "python3";
    }

    /** True when {@code executable --version} runs and exits with 0. */
    public static boolean isAvailable(String executable) {
        try {
            return new ProcessBuilder(executable, "--version").redirectErrorStream(true)
                    .redirectOutput(ProcessBuilder.Redirect.DISCARD).start().waitFor() == 0;
        } catch (IOException e) {
            return false;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return false;
        }
    }

    /** Records the chosen scope ("global" or "venv") for the project root. */
    public static void select(Path root, PythonSetupManager.Scope scope, String executable) {
        try {
            Path file = root.resolve(".PyLanroTor").resolve("python-scope");
            Files.createDirectories(file.getParent());
            Files.writeString(file, scope.name().toLowerCase(), StandardCharsets.UTF_8);
            CraftVisualCodePy.LOGGER.info("[LanroTor] Python for autocomplete: {} ({})", executable, scope);
        } catch (IOException e) {
            CraftVisualCodePy.LOGGER.warn("[LanroTor] Cannot save Python scope: {}", e.getMessage());
        }
    }
}
