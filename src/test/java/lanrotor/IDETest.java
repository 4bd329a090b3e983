/*
 * Exercises the IDE by feeding input to a TestServer client resized to 1000×600, then checks the
 * files saved in the projects directory, the project symbol index, the terminal's lines and the
 * task results the server records. Most tests begin with ide(), which reassigns the static mc and
 * dir and puts a new IDEScreen on screen. find matches substrings, so where a title also appears
 * inside a longer line the code filters for an exact match instead. Contents are read only after
 * Ctrl+S, so each check sees the editor buffer as typed, auto-indentation included.
 */
package lanrotor;

import static lanrotor.TestServer.api;
import static org.junit.jupiter.api.Assertions.*;

import com.google.gson.JsonObject;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import lanrotor.ide.FileManager;
import lanrotor.ide.IDEScreen;
import lanrotor.ide.ProjectSymbolIndex;
import lanrotor.ide.PythonSetupManager;
import lanrotor.ide.TerminalManager;
import lanrotor.ide.terminal.MiniTerminalHud;
import lanrotor.ide.terminal.MiniTerminalScreen;
import lanrotor.task.StudentTaskScreen;
import lanrotor.task.TaskContext;

import net.minecraft.class_310;
import net.minecraft.class_332;

import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

/** The IDE (C6, C7, C8), driven through the stand-in client's mouse and keyboard in a world. */
class IDETest {
    /**
     * GLFW key codes for F5, S, Y, Z and Space, plus the Control modifier bit used for the
     * shortcuts.
     */
    private static final int CTRL = GLFW.GLFW_MOD_CONTROL, F5 = 294, S = 83, Y = 89, Z = 90, SPACE = 32;
    private static class_310 mc;
    private static Path dir;

    private static List<class_332.Text> texts() { return mc.render().texts; }
    /**
     * Returns the first drawn text containing s, not equal to it, so a short label can also match
     * a longer line.
     */
    private static class_332.Text find(String s) {
        return texts().stream().filter(t -> t.text().contains(s)).findFirst().orElseThrow(() -> new AssertionError("Not on screen: " + s));
    }
    private static boolean shown(String s) { return texts().stream().anyMatch(t -> t.text().contains(s)); }
    /**
     * Presses 2 pixels inside the text's origin, which places the cursor or selection on that
     * text.
     */
    private static void click(class_332.Text t) {
        mc.field_1729.onMove(t.x() + 2, t.y() + 2);
        mc.field_1729.method_1601(1L, 0, GLFW.GLFW_PRESS, 0);
        mc.field_1729.method_1601(1L, 0, GLFW.GLFW_RELEASE, 0);
    }
    private static void click(String s) { click(find(s)); }
    /**
     * Sends press and release with the same modifier bits, so Control is only held for this one
     * key.
     */
    private static void key(int k, int mods) { mc.field_1774.onKey(k, GLFW.GLFW_PRESS, mods); mc.field_1774.onKey(k, GLFW.GLFW_RELEASE, mods); }
    private static void key(int k) { key(k, 0); }
    /** Types text; a newline is the Enter key. */
    private static void type(String s) { s.chars().forEach(c -> { if (c == '\n') key(GLFW.GLFW_KEY_ENTER); else mc.field_1774.onChar((char) c, 0); }); }
    /**
     * Ticks the client once per poll so tick-driven handlers run; it returns false if
     * TestServer.await gives up.
     */
    private static boolean ticksUntil(BooleanSupplier c) { return TestServer.await(() -> { mc.tick(); return c.getAsBoolean(); }); }
    /**
     * Reads from dir as of the latest ide() call.
     */
    private static String read(String name) throws Exception { return Files.readString(dir.resolve(name)); }

    /** A new IDE on screen. */
    private static IDEScreen ide() {
        mc = TestServer.client();
        mc.resize(1000, 600, 1);
        // Recomputed on every call, so read() looks in whatever directory FileManager reports at
        // that moment.
        dir = FileManager.getProjectsDir();
        IDEScreen ide = new IDEScreen();
        mc.method_1507(ide);
        return ide;
    }

    /** Creates a file through the tree's name field and opens it; the cursor goes below its "# name.py" line. */
    private static void newFile(String name) {
        // Clicks the tree's name field by its placeholder text; the typed name has no .py suffix,
        // and the created file is name.py.
        click("имя нового файла");
        type(name);
        click("+Файл");
        // Down moves the cursor off the generated header line before any typing starts.
        key(GLFW.GLFW_KEY_DOWN);
    }

    @Test void openingDeploysTheStarterFilesAndListsThem() {
        IDEScreen ide = ide();
        for (String f : List.of("hello_world.py", "PYCRAFT_README.md")) {
            assertTrue(Files.exists(dir.resolve(f)), f);
            assertTrue(shown(f), f);
        }
        // These two are deployed as well, but only checked on disk, not in the tree.
        for (String f : List.of("lanrotor_api.py", "test_all.py")) assertTrue(Files.exists(dir.resolve(f)), f);
        // The HUD records the IDE opened most recently.
        assertSame(ide, MiniTerminalHud.get().getLastIDE());
        click("hello_world.py");
        assertTrue(shown("PyCraft starter script"));
    }

    @Test void editsAreSavedUndoneRedoneAndTheHistoryOutlivesTheScreen() throws Exception {
        ide();
        newFile("notes");
        // After Enter, the new line keeps the indent of the line above: "z = 2", typed after "
        // y = x", is saved as "    z = 2", which is why full differs from the typed text.
        type("x = 1\n    y = x\nz = 2");
        key(S, CTRL);
        String full = "# notes.py\nx = 1\n    y = x\n    z = 2";
        assertEquals(full, read("notes.py"));
        assertTrue(shown("notes.py"));
        // One undo removes the typed "z = 2" but keeps the automatic indent, giving the expected
        // trailing four spaces.
        key(Z, CTRL);
        key(S, CTRL);
        assertEquals("# notes.py\nx = 1\n    y = x\n    ", read("notes.py"));
        key(Y, CTRL);
        key(S, CTRL);
        assertEquals(full, read("notes.py"));

        key(GLFW.GLFW_KEY_ESCAPE);
        assertNull(mc.field_1755);
        // A new screen on the same file must still undo: two steps back from full remove "z = 2"
        // and then the indented line break, which leaves the file ending at "    y = x".
        ide();
        click("notes.py");
        key(Z, CTRL);
        key(Z, CTRL);
        key(S, CTRL);
        assertEquals("# notes.py\nx = 1\n    y = x", read("notes.py"));
    }

    @Test void autocompleteOffersApiMethodsAndFunctionsFromOtherFiles() throws Exception {
        ide();
        newFile("shapes");
        type("def build_tower(height):\n");
        key(GLFW.GLFW_KEY_TAB);
        type("pass");
        key(S, CTRL);
        newFile("main");
        // "mc." after the constructor line opens the member list of the imported API class.
        type("from lanrotor_api import MinecraftAPI \nmc = MinecraftAPI()\nmc.");
        assertTrue(shown("setBlock"));
        type("setB");
        // Enter accepts the filtered entry, and the saved result shows it inserted as setBlock()
        // with its parentheses.
        key(GLFW.GLFW_KEY_ENTER);
        // End moves past the inserted parentheses so the next Enter starts a fresh line.
        key(GLFW.GLFW_KEY_END);
        key(GLFW.GLFW_KEY_ENTER);
        // The symbols of the other file are indexed after its save, asynchronously, so completion
        // is tried only once the index holds them.
        assertTrue(TestServer.await(() -> ProjectSymbolIndex.get().findExact("build_tower").isPresent()));
        type("build_");
        assertTrue(shown("build_tower"));
        // Tab accepts the function and its signature is shown; typing "3)" then completes the call
        // as build_tower(3).
        key(GLFW.GLFW_KEY_TAB);
        assertTrue(shown("build_tower(height)"));
        type("3)");
        key(S, CTRL);
        assertTrue(read("main.py").endsWith("mc = MinecraftAPI()\nmc.setBlock()\nbuild_tower(3)"), read("main.py"));

        // Members of a project class are its methods, not a method's locals.
        newFile("pets");
        type("class Dog:\n");
        key(GLFW.GLFW_KEY_TAB);
        type("def bark(self):\n");
        key(GLFW.GLFW_KEY_TAB);
        type("sound = 1");
        key(S, CTRL);
        // Waiting until the local is indexed ensures its absence from the list below comes from
        // the member filter, not from indexing lag.
        assertTrue(TestServer.await(() -> ProjectSymbolIndex.get().findExact("sound").isPresent()));
        newFile("walk");
        type("d = Dog()\nd.");
        assertTrue(shown("bark"));
        assertFalse(shown("sound"));
    }

    @Test void aSnippetIsInsertedWhereTheCursorIs() throws Exception {
        ide();
        newFile("loop");
        // Ctrl+Space opens the snippet list, which also contains the API connection snippet;
        // typing then filters it.
        key(SPACE, CTRL);
        assertTrue(shown("PyCraft API"));
        assertTrue(shown("mc_connect"));
        type("for_r");
        assertFalse(shown("mc_connect"));
        // Enter inserts the loop with a pass body and leaves the cursor before pass, so the typed
        // text lands in front of it on the body line.
        key(GLFW.GLFW_KEY_ENTER);
        type("print(i) # ");
        key(S, CTRL);
        assertEquals("# loop.py\nfor i in range(10):\n    print(i) # pass", read("loop.py"));
    }

    @Test void aScriptRunsReadsInputAndItsOutputIsSelectedAndCopied() {
        ide();
        newFile("ask");
        type("name = input('Name: ')\nprint('Hi ' + name)");
        // F5 runs the current file; the run pauses on input(), which the terminal reports as
        // waiting.
        key(F5);
        TerminalManager terminal = TerminalManager.get();
        assertTrue(TestServer.await(terminal::isWaitingForInput));
        List<class_332.Text> prompts = texts().stream().filter(t -> t.text().startsWith("Name: ")).toList();
        // Clicks the last line that begins with the prompt, which focuses the terminal so the
        // typed line is sent to the script.
        click(prompts.get(prompts.size() - 1));
        type("Bob\n");
        assertTrue(TestServer.await(() -> Arrays.asList(terminal.getLines()).contains("Hi Bob")));
        // Selecting the output line and pressing Copy puts exactly that line on the clipboard.
        click("Hi Bob");
        click("Copy");
        assertEquals("Hi Bob", mc.field_1774.method_1460());
    }

    @Test void deletingAFileClosesItsTabAndDropsItsSymbolsAndHistory() throws Exception {
        ide();
        newFile("gone");
        type("def gone_fn():\n");
        key(GLFW.GLFW_KEY_TAB);
        type("pass");
        key(S, CTRL);
        assertTrue(TestServer.await(() -> ProjectSymbolIndex.get().findExact("gone_fn").isPresent()));
        click("Удалить");
        assertFalse(Files.exists(dir.resolve("gone.py")));
        assertFalse(shown("gone.py"));
        // Deleting the file also drops its symbols from the index.
        assertTrue(TestServer.await(() -> ProjectSymbolIndex.get().findExact("gone_fn").isEmpty()));
        newFile("gone");
        // The recreated file starts with empty history: the undo changes nothing and the file
        // keeps only its header line.
        key(Z, CTRL);
        key(S, CTRL);
        assertEquals("# gone.py\n", read("gone.py"));

        // Deleted while the IDE is closed: its symbols are not loaded back from the saved index.
        newFile("stale");
        type("stale_v = 1");
        key(S, CTRL);
        assertTrue(TestServer.await(() -> ProjectSymbolIndex.get().findExact("stale_v").isPresent()));
        key(GLFW.GLFW_KEY_ESCAPE);
        // Deleted behind the IDE's back while no IDE screen is open.
        Files.delete(dir.resolve("stale.py"));
        ide();
        assertTrue(TestServer.await(() -> ProjectSymbolIndex.get().findExact("stale_v").isEmpty()));
    }

    @Test void aTaskOpensInTheIdeRunsIsSubmittedAndToasted() throws Exception {
        mc = TestServer.client();
        mc.resize(1000, 600, 1);
        // The task is created through the server API with a starter program whose output matches
        // the expected 3 under trim matching.
        String id = api("/api/task/save", "{\"title\":\"Сумма двух\",\"description\":\"Выведи 3\",\"createdBy\":\"T\","
                + "\"expectedOutput\":\"3\",\"matchMode\":\"trim\",\"starterCode\":\"print(1 + 2)\\n\"}").str("id");
        mc.method_1507(new StudentTaskScreen());
        // Waits until the task list has loaded: the prompt to choose a task is shown and the
        // connecting notice is gone.
        assertTrue(ticksUntil(() -> shown("Выбери задание слева") && !shown("подключение")));
        mc.field_1729.onMove(100, 100);
        // Scrolls up at most 100 notches, stopping once the title is drawn, since the list can be
        // longer than the screen.
        for (int i = 0; i < 100 && !shown("Сумма двух"); i++) mc.field_1729.onScroll(0, -1);
        click("Сумма двух");
        click("Открыть в IDE");
        // The client tick hands the task file to the IDE now on screen.
        assertTrue(ticksUntil(() -> mc.field_1755 instanceof IDEScreen && TaskContext.pendingOpenFile == null));
        // Path of the task file the IDE just opened, kept for rewriting it later.
        Path file = TaskContext.get().getTaskFilePath();
        assertTrue(shown("Задание: Сумма двух"));
        assertTrue(shown("тестов: 1"));
        key(F5);
        // F5 in task mode both runs the file and submits its output, and the IDE shows the pass
        // message.
        assertTrue(ticksUntil(() -> shown("Выполнено!")));
        String result = "/api/task/result?taskId=" + id + "&player=Player";
        JsonObject submitted = api(result, "").json();
        assertTrue(submitted.get("passed").getAsBoolean());

        // Another file run in the same IDE is not the task's answer.
        newFile("other");
        type("print('not the answer')");
        key(F5);
        TerminalManager terminal = TerminalManager.get();
        assertTrue(TestServer.await(() -> Arrays.asList(terminal.getLines()).contains("not the answer") && !terminal.isPythonRunning()));
        // A run of another file leaves no submission pending, and the recorded result stays the
        // same as before.
        assertFalse(terminal.isSubmitPending());
        assertEquals(submitted, api(result, "").json());

        mc.method_1507(new StudentTaskScreen());
        assertTrue(shown("«Сумма двух» — Выполнено!"));

        // Opened again, the task keeps the student's own code, and its multi-line string runs as written.
        String code = "print(len('''1\n2'''))\n";
        // The file is overwritten before the task is reopened, so the later check shows that
        // opening kept this code rather than restoring the starter code.
        Files.writeString(file, code);
        assertTrue(ticksUntil(() -> shown("Выбери задание слева") && !shown("подключение")));
        mc.field_1729.onMove(100, 100);
        // An exact match is needed here because the completed line «Сумма двух» — Выполнено! also
        // contains the title.
        for (int i = 0; i < 100 && texts().stream().noneMatch(t -> t.text().equals("Сумма двух")); i++) mc.field_1729.onScroll(0, -1);
        click(texts().stream().filter(t -> t.text().equals("Сумма двух")).findFirst().orElseThrow());
        click("Открыть в IDE");
        assertTrue(ticksUntil(() -> mc.field_1755 instanceof IDEScreen && TaskContext.pendingOpenFile == null));
        assertEquals(code, Files.readString(file));
        key(F5);
        // Polls until the server's result differs from the first submission, meaning the new run
        // was submitted.
        assertTrue(ticksUntil(() -> !submitted.equals(api(result, "").json())));
        assertTrue(api(result, "").json().get("passed").getAsBoolean());
    }

    @Test void aRerunOfATaskIsSubmittedWithItsOwnCode() throws Exception {
        String id = api("/api/task/save", "{\"title\":\"Три\",\"createdBy\":\"T\",\"expectedOutput\":\"3\",\"matchMode\":\"trim\"}").str("id");
        Path file = Files.createTempDirectory("task").resolve("three.py");
        // The task context is set up directly, with no screens, so runFile alone decides what gets
        // submitted.
        TaskContext ctx = new TaskContext(id, "Три", "Player", true, "localhost", 25575, "");
        ctx.setTaskFilePath(file);
        TaskContext.set(ctx);
        TerminalManager terminal = TerminalManager.get();
        // Three runs, each stopped by the next one while it waits for input, then the answer.
        Files.writeString(file, "input()");
        // Each run starts while the previous one still waits on input().
        for (int i = 0; i < 3; i++) {
            terminal.runFile(file);
            assertTrue(TestServer.await(terminal::isPythonRunning));
        }
        Files.writeString(file, "print(1 + 2)");
        terminal.runFile(file);
        // Waits for the final run's submission to finish.
        assertTrue(TestServer.await(terminal::isSubmitDone));
        TaskContext.clear();
        // The stored playerCode must be the final file's contents, not one of the earlier input()
        // runs.
        assertEquals("print(1 + 2)", api("/api/task/result?taskId=" + id + "&player=Player", "").str("playerCode"));
    }

    @Test void pythonSetupOffersScopesFailsWithTheErrorAndIsReadyWithJedi() throws Exception {
        ide();
        PythonSetupManager setup = PythonSetupManager.get();
        // The setup first asks the user to choose where Jedi will be installed.
        assertTrue(ticksUntil(() -> setup.state() == PythonSetupManager.State.CHOOSE_SCOPE && shown("Установить Jedi")));
        // A file where the venv folder goes: creating the venv fails.
        Path venv = dir.resolve(".venv");
        Files.writeString(venv, "");
        // Picks the .venv scope; with a regular file already at that path, creating the venv
        // fails.
        click("В .venv");
        assertTrue(ticksUntil(() -> setup.state() == PythonSetupManager.State.FAILED));
        assertFalse(setup.error().isEmpty());
        // The error text appears on screen in full, after the fixed prefix.
        assertTrue(shown("Ошибка установки Jedi: " + setup.error()));

        // An interpreter that already imports jedi (Debian's python3-jedi), saved as the venv choice.
        Files.delete(venv);
        Files.createDirectories(venv.resolve("bin"));
        // Links the venv interpreter to the system python3, so this step needs a python3 at
        // /usr/bin that can import jedi.
        Files.createSymbolicLink(venv.resolve("bin/python"), Path.of("/usr/bin/python3"));
        // Records the scope choice as venv, so the retry uses the linked interpreter.
        Files.writeString(dir.resolve(".PyLanroTor/python-scope"), "venv");
        click("Повторить");
        assertTrue(ticksUntil(() -> setup.state() == PythonSetupManager.State.READY));
        // Once setup is ready, no Jedi prompt remains on screen.
        assertFalse(shown("Jedi"));
    }

    @Test void theMiniTerminalRunsTheIdesCurrentFile() {
        ide();
        newFile("mini");
        type("print('from mini')");
        // Switches the HUD on from its off label.
        click("HUD: выкл");
        assertTrue(MiniTerminalHud.get().isVisible());
        // The mini terminal is opened on the same TerminalManager the IDE uses.
        mc.method_1507(new MiniTerminalScreen(TerminalManager.get()));
        click("▶ Run");
        assertTrue(TestServer.await(() -> shown("from mini")));

        // After a restart the new shell takes commands, and the old one's end is not reported in it.
        TerminalManager terminal = TerminalManager.get();
        click("⟳ Restart");
        // Shell arithmetic that prints 42 shows that the restarted shell accepts commands.
        type("echo $((40 + 2))\n");
        assertTrue(TestServer.await(() -> Arrays.asList(terminal.getLines()).contains("42")));
        assertTrue(Arrays.stream(terminal.getLines()).noneMatch(l -> l.contains("shell ended")));

        // The wheel turned up shows older output, as the Up key does.
        type("seq 101 140\n");
        assertTrue(TestServer.await(() -> Arrays.asList(terminal.getLines()).contains("140")));
        assertFalse(shown("PyCraft Terminal"));
        // Sixty notches up bring the header back into view.
        for (int i = 0; i < 60; i++) mc.field_1729.onScroll(0, 1);
        assertTrue(shown("PyCraft Terminal"));
    }
}
