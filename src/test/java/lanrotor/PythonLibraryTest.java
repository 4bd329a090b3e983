/*
 * Checks the Python client library by copying it into a JUnit temporary directory and running
 * scripts against the TestServer with a real python3 process. The checks cover what each script
 * prints and the server side effects: blocks read through the HTTP API, lines in TestServer.OUT,
 * and the player list. Each script starts with the library import and a connection, and runs with
 * the temporary directory as its working directory so that import resolves. Scripts that wait for
 * in-game events are read line by line: the test waits for a ready line, then triggers each event
 * through the server console, so the order of console commands and reads matters.
 */
package lanrotor;

import static java.util.concurrent.TimeUnit.SECONDS;
import static lanrotor.TestServer.api;
import static lanrotor.TestServer.await;
import static lanrotor.TestServer.console;
import static org.junit.jupiter.api.Assertions.*;

import java.io.BufferedReader;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Collectors;

import net.minecraft.class_1934;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** lanrotor_api.py (P1), deployed as FileManager deploys it, run by python3 against the launcher's server. */
class PythonLibraryTest {

    /**
     * Static, so every test's scripts and the library share this one directory.
     */
    @TempDir static Path dir;

    @BeforeAll static void deploy() throws Exception {
        // Loads the library from the test classpath, as FileManager deploys it.
        try (InputStream in = PythonLibraryTest.class.getClassLoader().getResourceAsStream("FilesPort/lanrotor_api.py")) {
            Files.copy(in, dir.resolve("lanrotor_api.py"));
        }
        // Pyla is the player every script targets.
        console("join Pyla");
    }

    /** Starts python3 on a script that imports the library and connects first. */
    private static Process start(String code) throws Exception {
        // Created inside dir so the import line finds the library next to the script.
        Path script = Files.createTempFile(dir, "script", ".py");
        Files.writeString(script, "from lanrotor_api import *\nmc = MinecraftAPI()\n" + code);
        // Started by bare file name from dir; stderr is merged into stdout so a Python traceback
        // appears in the assertion message.
        return new ProcessBuilder("python3", script.getFileName().toString())
                .directory(dir.toFile()).redirectErrorStream(true).start();
    }

    /** The rest of the script's output, once it has exited with 0. */
    private static String rest(Process p, BufferedReader out) throws Exception {
        // Allows up to 60 seconds, then fails if the process is still running.
        assertTrue(p.waitFor(60, SECONDS), "script still running");
        String s = out.lines().collect(Collectors.joining("\n"));
        // A nonzero exit fails the test with the script's output as the message.
        assertEquals(0, p.exitValue(), s);
        return s;
    }

    private static String py(String code) throws Exception {
        Process p = start(code);
        return rest(p, p.inputReader());
    }

    private static String block(int x, int y, int z) {
        // Reads a block through the server's HTTP API, independently of the script.
        return api("/api/getBlock", "{\"x\":" + x + ",\"y\":" + y + ",\"z\":" + z + "}").str("block");
    }

    @Test void chatReachesPlayers() throws Exception {
        py("mc.sendChat('Score:', 42, color='gold', bold=True)\n"
                + "mc.sendChat('a', 'b', sep='-', player='Pyla', italic=True, color='#FF3333')\n"
                + "mc.sendTitle('Pyla', 'Round 1', 'GO!')");
        assertTrue(TestServer.OUT.contains("[Pyla] Score: 42"));
        assertTrue(TestServer.OUT.contains("[Pyla] a-b"));
        // sendTitle's title and subtitle reach Pyla on one line: §l is the bold formatting code
        // and §r resets it.
        assertTrue(TestServer.OUT.contains("[Pyla] §lRound 1  §rGO!"));
    }

    @Test void blocksAreSetReadAndListed() throws Exception {
        // Fractional coordinates are floored: 600.7 goes to 600 and -0.5 to -1, which is why the
        // block reads back at (600, 64, -1). fill covers 2×2×2 = 8 blocks, setBlocks places 1, and
        // a range of 2 around x 601 reaches the stone at 600 and the sand at 603.
        assertEquals("minecraft:stone 8 1\n['minecraft:glass', 'minecraft:sand', 'minecraft:stone']",
                py("mc.setBlock(600.7, 64, -0.5, 'stone')\n"
                        + "print(mc.getBlock(600, 64, -1), mc.fill(601, 64, 0, 602, 65, 1, 'glass'),"
                        + " mc.setBlocks([(603, 64, 0)], 'sand'))\n"
                        + "print(sorted({b.block for b in mc.getBlocksAround(601, 64, 0, range=2)}))"));
        assertEquals("minecraft:sand", block(603, 64, 0));
    }

    @Test void shapesCountWhatTheyPlace() throws Exception {
        // Worked counts: a solid sphere of radius 1 is the centre plus 6 neighbours (7), a solid
        // cylinder of radius 1 and height 2 has 5 per layer (10), the floor is 3×3 (9), the wall's
        // 8-block ring rises 2 high (16), and a base-3 pyramid is 9 plus 1 (10).
        assertEquals("7 10 9 16 10 266", py("print(mc.buildSphere(620, 64, 0, 1, 'glass', hollow=False),"
                + " mc.buildCylinder(630, 64, 0, 1, 2, 'stone', hollow=False),"
                + " mc.buildFloor(640, 64, 0, 642, 2, 'oak_planks'),"
                + " mc.buildWall(x1=650, y=64, z1=0, x2=652, z2=2, height=2, block='stone_bricks'),"
                + " mc.buildPyramid(660, 64, 0, base_size=3, block='sandstone'),"
                + " mc.buildHouse(670, 64, 0))"));
        assertEquals("minecraft:stone", block(674, 64, 3));
        assertEquals("minecraft:oak_planks", block(670, 65, 0));
        assertEquals("minecraft:air", block(674, 66, 0));
        assertEquals("minecraft:oak_planks", block(674, 70, 3));
    }

    @Test void playersAreReadAndChanged() throws Exception {
        // After setPlayerHealth(7.5), max health and food both read back as 20.
        assertEquals("True\n5.5 70.0 -3.5\n7.5 20.0 20", py("print('Pyla' in mc.getPlayers())\n"
                + "mc.teleportPlayer('Pyla', 5.5, 70, -3.5)\n"
                + "x, y, z = mc.getPlayerPos('Pyla').pos\nprint(x, y, z)\n"
                + "mc.setPlayerHealth('Pyla', 7.5)\n"
                + "h = mc.getPlayerHealth('Pyla')\nprint(h.health, h.max_health, h.food)\n"
                + "mc.setGameMode('Pyla', 'creative')\nmc.giveItem('Pyla', 'diamond', 3)"));
        assertEquals(class_1934.field_9220, TestServer.get().method_3760().method_14566("Pyla").gameMode());
        assertTrue(TestServer.OUT.contains("[Command] /give Pyla minecraft:diamond 3"));
    }

    @Test void worldTimeWeatherAndCommands() throws Exception {
        // Allows day_time up to 6200 because the world clock may advance after setTime and before
        // the read.
        assertEquals("True True easy True\nTrue", py("mc.setTime(6000)\nmc.setWeather('rain')\n"
                + "w = mc.getWorldInfo()\nprint(6000 <= w.day_time < 6200, w.is_day, w.difficulty, w.player_count >= 1)\n"
                + "mc.runCommand('/say py hello')\nprint(mc.ping())"));
        assertTrue(TestServer.OUT.contains("[Command] /weather rain"));
        assertTrue(TestServer.OUT.contains("[Pyla] [Server] py hello"));
    }

    @Test void scriptsWaitForButtonsAndLevers() throws Exception {
        // The script places the button and lever, then prints ready with flush, so the test knows
        // both exist before using them; the lines it prints after that are read one at a time.
        Process p = start("mc.setBlock(700, 64, 0, 'stone_button')\nmc.setBlock(701, 64, 0, 'lever')\n"
                + "print('ready', flush=True)\n"
                + "e = mc.waitForButton(700, 64, 0, timeout=20)\nprint(e['player'], e['type'], flush=True)\n"
                + "e = mc.waitForAnyButton([(1, 1, 1), (701, 64, 0)], timeout=20)\nprint(e['type'], e['powered'], flush=True)\n"
                + "print(mc.waitForPlayerButton('Nobody', 700, 64, 0, timeout=0.5))\n"
                + "print(mc.isButtonPressed(700, 64, 0), mc.getButtonPresser(700, 64, 0))");
        BufferedReader out = p.inputReader();
        assertEquals("ready", out.readLine());
        // Each use command is sent only after the previous line was read, so each wait sees
        // exactly one event.
        console("use Pyla 700 64 0");
        assertEquals("Pyla button", out.readLine());
        console("use Pyla 701 64 0");
        assertEquals("lever True", out.readLine());
        console("use Pyla 700 64 0");
        // The wait for Nobody times out after 0.5 seconds and returns None; the press checks then
        // report the last presser.
        assertEquals("None\nTrue Pyla", rest(p, out));
    }

    @Test void scriptsWaitForBlockBreaks() throws Exception {
        // Places four logs; the first wait matches any block containing log and calls on_progress
        // with (broken, total, event) on every break.
        Process p = start("mc.setBlocks([(710, 64, 0), (711, 64, 0), (712, 64, 0), (713, 64, 0)], 'oak_log')\n"
                + "print('ready', flush=True)\n"
                + "print(mc.waitForAllBlocksBreak([(710, 64, 0), (711, 64, 0)], block='log', timeout=20,"
                + " on_progress=lambda n, t, e: print(n, t, e['player'], flush=True)), flush=True)\n"
                + "print(mc.waitForBlockBreak(712, 64, 0, timeout=20)['block'])\n"
                + "print(mc.wasBlockBroken(713, 64, 0), mc.getBlockBreaker(713, 64, 0))");
        BufferedReader out = p.inputReader();
        assertEquals("ready", out.readLine());
        console("break Pyla 710 64 0");
        assertEquals("1 2 Pyla", out.readLine());
        console("break Pyla 711 64 0");
        assertEquals("2 2 Pyla", out.readLine());
        // The all-broken wait returns True once both logs are gone.
        assertEquals("True", out.readLine());
        console("break Pyla 713 64 0");
        // Block 713 is broken before block 712, while the script is still waiting on 712, so
        // wasBlockBroken later reports the earlier break.
        console("break Pyla 712 64 0");
        assertEquals("minecraft:oak_log\nTrue Pyla", rest(p, out));
    }

    @Test void tasksAreCreatedAssignedSubmittedAndRead() throws Exception {
        Process p = start("tid = mc.createTask('Sum', 'Print 1+2', expected_output='3', created_by='T')\n"
                + "print(tid, mc.assignTask(tid, players=['Pyla']), flush=True)\n"
                + "s = mc.waitForSubmission(tid, 'Pyla', timeout=20)\n"
                + "print(s.passed, s.expected, s.match_mode, mc.getTaskResult(tid, 'Nobody'))\n"
                + "print([t.title for t in mc.listTasks() if t.id == tid], len(mc.getTaskSubmissions(tid)))\n"
                + "mc.deleteTask(tid)\n"
                + "try:\n    mc.assignTask(tid, all_players=True)\nexcept TaskError as e:\n    print('TaskError', e)");
        BufferedReader out = p.inputReader();
        // The first line is the new task id followed by the number of players assigned, which must
        // be 1.
        String[] created = out.readLine().split(" ");
        assertEquals("1", created[1]);
        assertTrue(await(() -> TestServer.OUT.contains("[Pyla] §6[LanroTor] §fНовое задание: §eSum §7→ §fF10 §7для просмотра")));
        // The IDE's task mode submits the captured output like this.
        api("/api/task/submit", "{\"taskId\":\"" + created[0] + "\",\"player\":\"Pyla\",\"output\":\"3\\n\"}");
        // Expected output: the submission passes with expected 3 under trim mode, Nobody has no
        // result, the task is listed with one submission, and assigning it after deletion raises
        // TaskError.
        assertEquals("True 3 trim None\n['Sum'] 1\nTaskError Task not found: " + created[0], rest(p, out));
    }

    @Test void errorsRaiseTheLibrarysExceptions() throws Exception {
        // An unknown block name raises CommandError with the server's message, and a refused
        // connection on port 1 raises APIConnectionError.
        assertEquals("CommandError Unknown block: nonsense\nAPIConnectionError", py(
                "try:\n    mc.setBlock(0, 64, 0, 'nonsense')\nexcept CommandError as e:\n    print('CommandError', e)\n"
                + "try:\n    MinecraftAPI(port=1)\nexcept APIConnectionError:\n    print('APIConnectionError')"));
    }
}
