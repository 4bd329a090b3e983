package lanrotor.ide;

import lanrotor.CraftVisualCodePy;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.loader.api.FabricLoader;

/**
 * Manages the PyCraft IDE project files under the game directory's {@code lanrotor-projects/} folder.
 */
@Environment(EnvType.CLIENT)
public class FileManager {

    /**
     * Resolved once when the class loads, from the Fabric game directory.
     */
    private static final Path PROJECTS_DIR =
            FabricLoader.getInstance().getGameDir().resolve("lanrotor-projects");

    private static final String DEFAULT_SCRIPT = """
            # hello_world.py  –  PyCraft starter script
            # lanrotor_api.py is placed here automatically by the mod — just import it!

            from lanrotor_api import MinecraftAPI

            mc = MinecraftAPI()   # connects to localhost:25575

            # Broadcast a message in chat
            mc.sendChat("§aPyCraft is working! Hello from Python 🐍")

            print("Done!")
            """;

    private static final String PYCRAFT_README = """
            # PyCraft: быстрый справочник

            ## Запуск
            1. Открой мир Minecraft с модом PyCraft.
            2. Нажми F8 и открой `.py`-файл в IDE.
            3. Запусти файл кнопкой Run или клавишей F5.

            ## Подключение к Minecraft
            from lanrotor_api import MinecraftAPI
            mc = MinecraftAPI()

            `lanrotor_api.py` создаётся модом автоматически. Не удаляй его: он нужен для API.
            `test_all.py` содержит отдельные проверочные блоки для чата, блоков, игроков, мира,
            событий, гайдов и заданий. Раскомментируй только нужный блок перед запуском.

            ## Автодополнение
            При первом открытии IDE мод проверяет внешний системный Python и предлагает установить
            Jedi глобально или в `.venv`. Для установки Python используй python.org и включи
            `Add Python to PATH`. Без Jedi остаются базовые подсказки IDE.

            ## Частые методы
            `mc.sendChat(message, color=...)` отправляет сообщение в чат.
            `mc.setBlock(x, y, z, block)` ставит блок.
            `mc.getBlock(x, y, z)` читает блок.
            `mc.fill(x1, y1, z1, x2, y2, z2, block)` заполняет область.
            `mc.getPlayers()` возвращает игроков онлайн.
            `mc.getPlayerPos(player)` возвращает координаты игрока.
            `mc.runCommand(command)` выполняет команду Minecraft.
            `mc.waitForButton(...)` и `mc.waitForBlockBreak(...)` ждут события.

            ## Ошибки
            Используй `try/except` для `APIConnectionError`, если Minecraft или сервер ещё не готовы.
            Не отправляй большие циклы запросов без паузы. Для учебных заданий сначала проверь
            код на маленькой области мира.
            """;

    /**
     * Creates the projects directory; on first run also writes hello_world.py and test_all.py.
     * Every call redeploys the api library and writes PYCRAFT_README.md if it is missing.
     */
    public static void ensureProjectsDir() {
        try {
            // Checked before createDirectories, which would make the folder exist. Starter scripts
            // are written only when the folder itself is new, so a later deleted hello_world.py is
            // not restored.
            boolean firstRun = Files.notExists(PROJECTS_DIR);
            Files.createDirectories(PROJECTS_DIR);
            if (firstRun) {
                writeAtomicIfMissing(PROJECTS_DIR.resolve("hello_world.py"), DEFAULT_SCRIPT);
                deployTestAllPy(PROJECTS_DIR.resolve("test_all.py"));
                CraftVisualCodePy.LOGGER.info("[LanroTor] Created projects directory: {}", PROJECTS_DIR);
            }
            // Always redeploy the API library; the README is only written if missing
            deployApiLibrary();
            // The README is never overwritten, so edits to it are kept.
            writeAtomicIfMissing(PROJECTS_DIR.resolve("PYCRAFT_README.md"), PYCRAFT_README);
        } catch (IOException e) {
            // Failures are only logged. Callers carry on even if the folder is missing.
            CraftVisualCodePy.LOGGER.error("[LanroTor] Cannot create projects dir: {}", e.getMessage());
        }
    }

    /**
     * Copies lanrotor_api.py from JAR resources into PROJECTS_DIR.
     * Safe to call repeatedly – it always overwrites with the version bundled in the mod.
     */
    private static void deployApiLibrary() {
        try {
            Path apiFile = PROJECTS_DIR.resolve("lanrotor_api.py");
            deployApiLibraryTo(apiFile);
            CraftVisualCodePy.LOGGER.info("[LanroTor] lanrotor_api.py deployed to {}", apiFile);
        } catch (IOException e) {
            CraftVisualCodePy.LOGGER.error("[LanroTor] Could not deploy lanrotor_api.py: {}", e.getMessage());
        }
    }

    /**
     * Copies lanrotor_api.py to the given target path.
     */
    public static void deployApiLibraryTo(Path targetFile) throws IOException {
        // The resource path is relative to the classloader root, so it has no leading slash.
        InputStream resourceStream = FileManager.class.getClassLoader()
                .getResourceAsStream("FilesPort/lanrotor_api.py");
        if (resourceStream == null) {
            throw new IOException("Resource file not found: FilesPort/lanrotor_api.py");
        }
        try (resourceStream) {
            Files.createDirectories(targetFile.getParent());
            // REPLACE_EXISTING discards any local edits to the target file.
            Files.copy(resourceStream, targetFile, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /**
     * Copies test_all.py to the given target path.
     */
    public static void deployTestAllPyTo(Path targetFile) throws IOException {
        InputStream resourceStream = FileManager.class.getClassLoader().getResourceAsStream("FilesPort/test_all.py");
        if (resourceStream == null) {
            throw new IOException("Resource file not found: FilesPort/test_all.py");
        }
        try (resourceStream) {
            Files.createDirectories(targetFile.getParent());
            Files.copy(resourceStream, targetFile, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    private static void deployTestAllPy(Path targetFile) throws IOException {
        deployTestAllPyTo(targetFile);
    }

    /* -- Atomic write helpers -------------------------------------------- */

    private static void writeAtomicIfMissing(Path path, String content) throws IOException {
        if (Files.notExists(path)) {
            writeAtomic(path, content);
        }
    }

    private static void writeAtomic(Path path, String content) throws IOException {
        Files.createDirectories(path.getParent());
        // The temp file sits beside the target, e.g. "hello_world.py.tmp", so the move stays on
        // one filesystem and can be atomic.
        Path temp = path.resolveSibling(path.getFileName() + ".tmp");
        // TRUNCATE_EXISTING overwrites any .tmp left by an interrupted earlier write.
        Files.writeString(temp, content, StandardCharsets.UTF_8,
                StandardOpenOption.CREATE,
                StandardOpenOption.TRUNCATE_EXISTING);
        try {
            // With ATOMIC_MOVE a reader never sees a half-written file. The fallback still
            // replaces the target but without that guarantee.
            Files.move(temp, path, StandardCopyOption.REPLACE_EXISTING,
                    StandardCopyOption.ATOMIC_MOVE);
        } catch (AtomicMoveNotSupportedException e) {
            // Fallback for filesystems that do not support atomic moves.
            Files.move(temp, path, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /* -- File listing ---------------------------------------------------- */

    /**
     * One entry in the flattened file tree.
     *
     * @param name        display name
     * @param path        file-system path
     * @param isDirectory true if this entry is a folder
     * @param depth       indent level (0 = root, 1 = inside first-level folder, etc.)
     */
    @Environment(EnvType.CLIENT)
    public record FileEntry(String name, Path path, boolean isDirectory, int depth) {}

    /**
     * Returns a flat, depth-annotated list of all files and folders under the projects root.
     * At each level folders come first, then files (both alphabetical, case-insensitive);
     * each folder is directly followed by its contents.
     */
    public static List<FileEntry> listTree() {
        // Each listing goes through ensureProjectsDir, so lanrotor_api.py is rewritten from the
        // bundled copy every time.
        ensureProjectsDir();
        List<FileEntry> entries = new ArrayList<>();
        collectEntries(PROJECTS_DIR, 0, entries);
        return entries;
    }

    private static void collectEntries(Path dir, int depth, List<FileEntry> entries) {
        try (Stream<Path> stream = Files.list(dir)) {
            List<Path> sorted = stream
                    .sorted(Comparator
                            .comparing((Path p) -> !Files.isDirectory(p))          // folders first
                            .thenComparing(p -> p.getFileName().toString().toLowerCase()))
                    .toList();
            for (Path p : sorted) {
                String name = p.getFileName().toString();
                boolean isDir = Files.isDirectory(p);
                entries.add(new FileEntry(name, p, isDir, depth));
                if (isDir) {
                    // Recursing right after adding the folder places its contents directly beneath
                    // it at depth + 1.
                    collectEntries(p, depth + 1, entries);
                }
            }
        } catch (IOException ignored) {}
    }

    /* -- File I/O -------------------------------------------------------- */

    /** Reads a file at the given path. */
    public static String readFile(Path path) throws IOException {
        return Files.readString(path, StandardCharsets.UTF_8);
    }

    /** Writes content to a file at the given relative name inside the projects dir. */
    public static void writeFile(String fileName, String content) throws IOException {
        ensureProjectsDir();
        Path target = PROJECTS_DIR.resolve(fileName);
        Files.writeString(target, content, StandardCharsets.UTF_8,
                StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING);
    }

    /** Writes content directly to the given path. */
    public static void writeFile(Path path, String content) throws IOException {
        Files.writeString(path, content, StandardCharsets.UTF_8,
                StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING);
    }

    /** Creates a new .py file with the given name in the projects directory. */
    public static Path createNewFile(String name) throws IOException {
        return createNewFile(PROJECTS_DIR, name);
    }

    /**
     * Creates a new .py file with the given name inside {@code directory}.
     * lanrotor_api.py and test_all.py are deployed from the bundled resources instead.
     */
    public static Path createNewFile(Path directory, String name) throws IOException {
        ensureProjectsDir();
        // The suffix check is case-sensitive: "foo" becomes "foo.py", and "foo.PY" becomes
        // "foo.PY.py".
        String safeName = name.endsWith(".py") ? name : name + ".py";
        // normalize() collapses "..", so a name like "../x" resolves outside the projects folder
        // and is caught by the check below.
        Path target = directory.resolve(safeName).normalize();
        // Path.startsWith compares whole name elements, so a sibling folder such as
        // "lanrotor-projects2" does not pass.
        if (!target.startsWith(PROJECTS_DIR)) throw new IOException("Недопустимый путь файла");
        Files.createDirectories(directory);
        // These reserved names always get the bundled content, replacing an existing file.
        if (safeName.equals("lanrotor_api.py")) {
            deployApiLibraryTo(target);
        } else if (safeName.equals("test_all.py")) {
            deployTestAllPyTo(target);
        } else if (!Files.exists(target)) {
            Files.writeString(target, "# " + safeName + "\n",
                    StandardCharsets.UTF_8);
        }
        return target;
    }

    /** Deletes a file or empty directory if it exists. */
    public static void deleteFile(Path path) throws IOException {
        // A non-empty directory makes this throw DirectoryNotEmptyException. A missing path is a
        // no-op.
        Files.deleteIfExists(path);
    }

    /** Creates a new folder inside the projects directory. */
    public static Path newFolder(String name) throws IOException {
        return newFolder(PROJECTS_DIR, name);
    }

    /** Creates a new folder inside {@code directory}. */
    public static Path newFolder(Path directory, String name) throws IOException {
        ensureProjectsDir();
        Path dir = directory.resolve(name).normalize();
        // Same containment rule as for new files: a normalized path outside PROJECTS_DIR is
        // rejected.
        if (!dir.startsWith(PROJECTS_DIR)) throw new IOException("Недопустимый путь папки");
        Files.createDirectories(dir);
        return dir;
    }

    /** The path of the PyCraft projects folder. */
    public static Path getProjectsDir() {
        ensureProjectsDir();
        return PROJECTS_DIR;
    }

    /** Returns true if the file name ends with ".py". */
    public static boolean isPythonFile(Path p) {
        // The match is case-sensitive, so "x.PY" is not treated as a Python file.
        return p.getFileName().toString().endsWith(".py");
    }
}
