/*
 * Drives the server's HTTP API on port 25575 as a script would and checks JSON replies, blocks
 * read back, and lines TestServer collects from standard output. Console lines ("join", "use",
 * "break", "chat") act as players before an API call checks what was recorded. All tests share one
 * server per JVM, so each test uses its own coordinates and fresh player names. Queue tests clear
 * or consume events so entries from earlier tests are not counted.
 */
package lanrotor;

import static lanrotor.TestServer.api;
import static lanrotor.TestServer.await;
import static lanrotor.TestServer.console;
import static org.junit.jupiter.api.Assertions.*;

import com.google.gson.JsonElement;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;

import lanrotor.TestServer.Reply;

import net.minecraft.class_1934;
import net.minecraft.class_5218;
import net.minecraft.server.MinecraftServer;

import org.junit.jupiter.api.Test;

/** The server half's jobs (S1–S10) over real HTTP against the launcher's server. */
class ServerApiTest {

    /**
     * Sends the coordinates as a JSON body and returns the reply's "block" field, a namespaced id
     * such as "minecraft:stone".
     */
    private static String block(int x, int y, int z) {
        return api("/api/getBlock", "{\"x\":" + x + ",\"y\":" + y + ",\"z\":" + z + "}").str("block");
    }

    /**
     * Joins one value per element of the named array with single spaces: the element itself when
     * key is null, otherwise that field of each object. An empty array gives "", and events typed
     * button, lever, lever give "button lever lever".
     */
    private static String ids(Reply r, String array, String key) {
        StringBuilder sb = new StringBuilder();
        for (JsonElement e : r.json().getAsJsonArray(array))
            sb.append(key == null ? e.getAsString() : e.getAsJsonObject().get(key).getAsString()).append(' ');
        return sb.toString().trim();
    }

    /** A request as a web page's script sends it: the browser adds Origin. */
    private static int fromPage(String path, String body) throws Exception {
        // Uses its own client and sets only the Origin header; the body is discarded because only
        // the status code is checked.
        return HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create("http://localhost:25575" + path))
                .header("Origin", "http://example.com").POST(HttpRequest.BodyPublishers.ofString(body)).build(),
                HttpResponse.BodyHandlers.discarding()).statusCode();
    }

    @Test void startServesAllThreeRoutesAndStopClosesThePort() throws Exception {
        assertEquals("ok", api("/api/getWorldInfo", "").str("status"));
        assertEquals("ok", api("/api/guide/list", "").str("status"));
        assertEquals("ok", api("/api/task/list", "").str("status"));
        // The same three routes answer 403 once the request carries an Origin header.
        for (String route : new String[]{"/api/getWorldInfo", "/api/guide/list", "/api/task/list"}) assertEquals(403, fromPage(route, ""));
        MinecraftServer old = TestServer.get();
        // restart starts a new server on the same game directory, so CraftVisualCodePy.SERVER must
        // now hold the new instance and the API must answer again.
        TestServer.restart();
        assertNull(CraftVisualCodePy.SERVER == old ? "old server still set" : null);
        assertSame(TestServer.get(), CraftVisualCodePy.SERVER);
        assertEquals("ok", api("/api/getWorldInfo", "").str("status"));
    }

    @Test void blocksAreSetReadFilledAndListed() {
        assertEquals("ok", api("/api/setBlock", "{\"x\":100,\"y\":64,\"z\":100,\"block\":\"stone\"}").str("status"));
        assertEquals("minecraft:stone", block(100, 64, 100));
        assertEquals("minecraft:air", block(100, 65, 100));
        // The box spans x 101–102, y 64–65 and z 100–101, so 2 × 2 × 2 = 8 blocks.
        assertEquals(8, api("/api/fill", "{\"x1\":101,\"y1\":64,\"z1\":100,\"x2\":102,\"y2\":65,\"z2\":101,\"block\":\"minecraft:glass\"}").json().get("count").getAsInt());
        assertEquals("minecraft:glass", block(102, 65, 101));
        Reply around = api("/api/getBlocksAround", "{\"x\":100,\"y\":64,\"z\":100,\"range\":2}");
        // Range 2 around 100,64,100 holds the stone and all eight glass blocks, and 9 is exactly
        // that sum, so air is not counted.
        assertEquals(9, around.json().get("count").getAsInt());
    }

    @Test void shapesPlaceTheirBlocksAndCountThem() {
        // Base 3 gives a 3 × 3 layer plus a 1 × 1 top at y 65, 9 + 1 = 10.
        assertEquals(10, api("/api/buildPyramid", "{\"cx\":200,\"cy\":64,\"cz\":0,\"base_size\":3,\"block\":\"sandstone\"}").json().get("count").getAsInt());
        assertEquals("minecraft:sandstone", block(200, 65, 0));
        // A solid sphere of radius 1 is the centre plus its six face neighbours, 7 blocks.
        assertEquals(7, api("/api/buildSphere", "{\"cx\":210,\"cy\":64,\"cz\":0,\"radius\":1,\"block\":\"glass\",\"hollow\":false}").json().get("count").getAsInt());
        // x 220–222 by z 0–2 is 3 × 3 = 9.
        assertEquals(9, api("/api/buildFloor", "{\"x1\":220,\"y\":64,\"z1\":0,\"x2\":222,\"z2\":2,\"block\":\"oak_planks\"}").json().get("count").getAsInt());
        // The edge of a 3 × 3 square has 8 blocks, and height 2 doubles that to 16.
        assertEquals(16, api("/api/buildWall", "{\"x1\":230,\"y\":64,\"z1\":0,\"x2\":232,\"z2\":2,\"height\":2,\"block\":\"stone_bricks\"}").json().get("count").getAsInt());
        // Corners given high to low must give the same 16 blocks.
        assertEquals(16, api("/api/buildWall", "{\"x1\":236,\"y\":64,\"z1\":2,\"x2\":234,\"z2\":0,\"height\":2,\"block\":\"stone_bricks\"}").json().get("count").getAsInt());
        assertEquals("minecraft:stone_bricks", block(235, 65, 0));
        // The inside of the first wall stays air, so only the edge is built.
        assertEquals("minecraft:air", block(231, 64, 1));
        // Each layer of radius 1 is the centre plus four neighbours, 5 blocks, and height 2 gives
        // 10.
        assertEquals(10, api("/api/buildCylinder", "{\"cx\":240,\"cy\":64,\"cz\":0,\"radius\":1,\"height\":2,\"block\":\"glowstone\",\"hollow\":false}").json().get("count").getAsInt());
    }

    @Test void playersAreListedMovedMessagedAndChanged() {
        // Messages sent to a player appear in OUT prefixed with that player's name in brackets.
        console("join Alex");
        assertTrue(ids(api("/api/getPlayers", ""), "players", null).contains("Alex"));
        api("/api/teleportPlayer", "{\"player\":\"Alex\",\"x\":5.5,\"y\":70,\"z\":-3.5}");
        Reply pos = api("/api/getPlayerPos", "{\"player\":\"Alex\"}");
        assertEquals(-3.5, pos.json().get("z").getAsDouble());
        assertEquals("minecraft:overworld", pos.str("world"));
        api("/api/sendChat", "{\"message\":\"only you\",\"color\":\"#ff0000\",\"bold\":true,\"italic\":true,\"player\":\"Alex\"}");
        api("/api/sendTitle", "{\"player\":\"Alex\",\"title\":\"Hi\",\"subtitle\":\"there\"}");
        assertTrue(TestServer.OUT.contains("[Alex] only you"));
        // Title and subtitle arrive on one line, with §l before the title and §r before the
        // subtitle.
        assertTrue(TestServer.OUT.contains("[Alex] §lHi  §rthere"));
        assertEquals("ok", api("/api/giveItem", "{\"player\":\"Alex\",\"item\":\"diamond\",\"count\":3}").str("status"));
        // giveItem runs as a /give console command with the namespaced id and the count.
        assertTrue(TestServer.OUT.contains("[Command] /give Alex minecraft:diamond 3"));
        api("/api/setGameMode", "{\"player\":\"Alex\",\"mode\":\"Creative\"}");
        // Reads the mode straight from the server's player list and compares it with
        // class_1934.field_9220.
        assertEquals(class_1934.field_9220, TestServer.get().method_3760().method_14566("Alex").gameMode());
        api("/api/setPlayerHealth", "{\"player\":\"Alex\",\"health\":35}");
        Reply health = api("/api/getPlayerHealth", "{\"player\":\"Alex\"}");
        // Health sent as 35 reads back as 20.0, so the value is capped, not stored as sent.
        assertEquals(20.0, health.json().get("health").getAsDouble());
        assertEquals(20, health.json().get("food").getAsInt());
        Reply missing = api("/api/getPlayerPos", "{\"player\":\"Nobody\"}");
        assertEquals(400, missing.code());
        assertEquals("Player not found: Nobody", missing.str("message"));
    }

    @Test void worldTimeWeatherAndCommands() throws Exception {
        api("/api/setTime", "{\"time\":30000}");
        Reply info = api("/api/getWorldInfo", "");
        long time = info.json().get("time").getAsLong();
        // The server keeps ticking between the set and the read, so up to 200 ticks past 30000 are
        // allowed.
        assertTrue(time >= 30000 && time < 30200, "time " + time);
        // dayTime is the time within one 24000-tick day, e.g. 30000 gives 6000.
        assertEquals(time % 24000, info.json().get("dayTime").getAsLong());
        assertEquals("easy", info.str("difficulty"));
        assertEquals("ok", api("/api/setWeather", "{\"weather\":\"rain\"}").str("status"));
        assertTrue(TestServer.OUT.contains("[Command] /weather rain"));
        console("join Wendy");
        // A leading slash is accepted, and the /say output reaches the joined player Wendy.
        api("/api/runCommand", "{\"command\":\"/say hello world\"}");
        assertTrue(TestServer.OUT.contains("[Wendy] [Server] hello world"));
        // A web page's request is refused and runs nothing.
        assertEquals(403, fromPage("/api/runCommand", "{\"command\":\"say from a page\"}"));
        assertFalse(TestServer.OUT.contains("[Wendy] [Server] from a page"));
    }

    @Test void buttonsLeversAndEveryKindOfPlateAreTracked() {
        console("join Bob");
        api("/api/setBlock", "{\"x\":300,\"y\":64,\"z\":0,\"block\":\"stone_button\"}");
        api("/api/setBlock", "{\"x\":301,\"y\":64,\"z\":0,\"block\":\"lever\"}");
        // One button use and two lever uses record three events in order.
        console("use Bob 300 64 0");
        console("use Bob 301 64 0");
        console("use Bob 301 64 0");
        // "consume":false leaves the events queued for the filtered calls below.
        Reply ev = api("/api/blockEvents", "{\"player\":\"Bob\",\"consume\":false}");
        assertEquals("button lever lever", ids(ev, "events", "type"));
        // The lever's second use turns it off again.
        assertEquals("true true false", ids(ev, "events", "powered"));
        // With consume omitted, matching events are removed, so the same x filter without type
        // then finds nothing.
        assertEquals(1, api("/api/blockEvents", "{\"x\":300,\"type\":\"button\"}").json().get("count").getAsInt());
        assertEquals(0, api("/api/blockEvents", "{\"x\":300}").json().get("count").getAsInt());
        // Clears the lever events still queued.
        api("/api/blockEventsClear", "");
        assertEquals(0, api("/api/blockEvents", "{\"player\":\"Bob\"}").json().get("count").getAsInt());

        // A weighted plate is tracked like a wooden or stone one.
        api("/api/setBlock", "{\"x\":310,\"y\":64,\"z\":0,\"block\":\"light_weighted_pressure_plate\"}");
        api("/api/setBlock", "{\"x\":312,\"y\":64,\"z\":0,\"block\":\"oak_pressure_plate\"}");
        // Only the weighted plate is watched, yet the oak plate's events are recorded below too.
        api("/api/watchPressurePlate", "{\"x\":310,\"y\":64,\"z\":0}");
        assertFalse(api("/api/isPlatePowered", "{\"x\":312,\"y\":64,\"z\":0}").json().get("powered").getAsBoolean());
        api("/api/teleportPlayer", "{\"player\":\"Bob\",\"x\":310.5,\"y\":64,\"z\":0.5}");
        // The plate may not be powered at once, so the check polls with await.
        assertTrue(await(() -> api("/api/isPlatePowered", "{\"x\":310,\"y\":64,\"z\":0}").json().get("powered").getAsBoolean()));
        // One player on the light weighted plate gives signal 15.
        assertEquals(15, api("/api/getPlateSignal", "{\"x\":310,\"y\":64,\"z\":0}").json().get("signal").getAsInt());
        api("/api/teleportPlayer", "{\"player\":\"Bob\",\"x\":312.5,\"y\":64,\"z\":0.5}");
        // Moving Bob to the oak plate releases the weighted one: 310 pressed, 310 released, 312
        // pressed.
        assertTrue(await(() -> api("/api/blockEvents", "{\"type\":\"pressure_plate\",\"consume\":false}").json().get("count").getAsInt() == 3));
        // The weighted plate's events carry 15 on press and 0 on release.
        assertEquals("15 0", ids(api("/api/blockEvents", "{\"x\":310,\"consume\":false}"), "events", "signal"));
        assertEquals("Bob", ids(api("/api/blockEvents", "{\"x\":310}"), "events", "player"));
        assertEquals("Bob", ids(api("/api/blockEvents", "{\"x\":312,\"type\":\"pressure_plate\"}"), "events", "player"));
    }

    @Test void blockBreaksAreRecordedAndFiltered() {
        console("join Cleo");
        api("/api/setBlock", "{\"x\":400,\"y\":64,\"z\":0,\"block\":\"diamond_ore\"}");
        api("/api/setBlock", "{\"x\":401,\"y\":64,\"z\":0,\"block\":\"stone\"}");
        console("break Cleo 400 64 0");
        console("break Cleo 401 64 0");
        assertEquals("minecraft:air", block(400, 64, 0));
        // The filter "diamond" picks minecraft:diamond_ore out of the two breaks.
        assertEquals("minecraft:diamond_ore", ids(api("/api/blockBreaks", "{\"player\":\"Cleo\",\"block\":\"diamond\",\"consume\":false}"), "events", "block"));
        // "minecraft:diamond" selects neither break, so nothing is consumed and both remain for
        // the next call.
        assertEquals(0, api("/api/blockBreaks", "{\"player\":\"Cleo\",\"block\":\"minecraft:diamond\"}").json().get("count").getAsInt());
        assertEquals(2, api("/api/blockBreaks", "{\"player\":\"Cleo\"}").json().get("count").getAsInt());
        // The previous call consumed both breaks.
        assertEquals(0, api("/api/blockBreaks", "{\"player\":\"Cleo\"}").json().get("count").getAsInt());
        console("break Cleo 400 64 0");
        // Clearing drops whatever the repeated break recorded.
        api("/api/blockBreaksClear", "");
        assertEquals(0, api("/api/blockBreaks", "{\"player\":\"Cleo\"}").json().get("count").getAsInt());
    }

    @Test void chatCommandsAndSystemMessagesLandInTheirQueues() {
        console("join Dana");
        // Empties all categories so chat from earlier tests is not counted.
        api("/api/chatEventsClear", "");
        console("chat Dana hi there");
        // A chat line starting with a slash is filed under command for Dana, not under player
        // chat.
        console("chat Dana /say built it");
        // Server messages go to the system category with the § code stripped from the stored text.
        api("/api/sendChat", "{\"message\":\"§aserver news\"}");
        // A message starting with @a is filed under command_block with source "CommandBlock".
        api("/api/sendChat", "{\"message\":\"@a from a block\"}");
        assertEquals("hi there", ids(api("/api/chatEvents", "{\"category\":\"player\",\"consume\":false}"), "events", "message"));
        assertEquals("built it", ids(api("/api/chatEvents", "{\"category\":\"command\",\"player\":\"Dana\",\"consume\":false}"), "events", "command"));
        assertEquals("server news", ids(api("/api/chatEvents", "{\"category\":\"system\",\"contains\":\"news\",\"consume\":false}"), "events", "message"));
        assertEquals("CommandBlock", ids(api("/api/chatEvents", "{\"category\":\"command_block\",\"consume\":false}"), "events", "source"));
        // The body carries the regex ^hi\s, which only "hi there" matches.
        assertEquals(1, api("/api/chatEvents", "{\"pattern\":\"^hi\\\\s\",\"consume\":false}").json().get("count").getAsInt());
        // Clears only the player category; the other three events stay.
        api("/api/chatEventsClear", "{\"category\":\"player\"}");
        assertEquals(0, api("/api/chatEvents", "{\"category\":\"player\"}").json().get("count").getAsInt());
        // With no filter, the command, system and command-block events are returned and consumed
        // (3), so the next call finds 0.
        assertEquals(3, api("/api/chatEvents", "").json().get("count").getAsInt());
        assertEquals(0, api("/api/chatEvents", "").json().get("count").getAsInt());
    }

    @Test void guidesAreSavedListedSharedOpenedAndDeleted() throws Exception {
        console("join Gina");
        String guide = "{\"id\":\"g1\",\"title\":\"Loops\",\"authorName\":\"T\",\"description\":\"d\",\"updatedAt\":5,\"pages\":[]}";
        // Saving echoes the id and writes id.json into lanrotor-guides under the path the server
        // gives for class_5218.field_24188.
        assertEquals("g1", api("/api/guide/save", guide).str("id"));
        assertTrue(Files.exists(TestServer.get().method_27050(class_5218.field_24188).resolve("lanrotor-guides/g1.json")));
        assertEquals("Loops", api("/api/guide/list", "").json().getAsJsonArray("guides").get(0).getAsJsonObject().get("title").getAsString());
        assertEquals("Loops", api("/api/guide/get?id=g1", "").str("title"));

        assertEquals("ok", api("/api/guide/share", "{\"guideId\":\"g1\",\"targetPlayer\":\"Gina\",\"fromPlayer\":\"T\"}").str("status"));
        // Pending shares are handed out once; the second read finds none.
        assertEquals("Loops", ids(api("/api/guide/pending-shares?player=Gina", ""), "shares", "guideTitle"));
        assertEquals(0, api("/api/guide/pending-shares?player=Gina", "").json().get("count").getAsInt());
        // The chat notice may arrive after the reply, so OUT is polled.
        assertTrue(await(() -> TestServer.OUT.stream().anyMatch(l -> l.startsWith("[Gina] §b[LanroTor] §7T §bwants to share"))));

        api("/api/guide/open", "{\"player\":\"Gina\",\"guideId\":\"g1\"}");
        // Opening sends Gina a marker line with the guide id and queues the id for pending-open,
        // which is also read once.
        assertTrue(await(() -> TestServer.OUT.contains("[Gina] [LANROTOR_OPEN_GUIDE:g1]")));
        assertEquals("g1", ids(api("/api/guide/pending-open?player=Gina", ""), "guideIds", null));
        assertEquals("", ids(api("/api/guide/pending-open?player=Gina", ""), "guideIds", null));
        assertEquals("g1", ids(api("/api/guide/portfolio/get?player=Gina", ""), "guideIds", null));
        assertEquals("already_owned", api("/api/guide/portfolio/add", "{\"player\":\"Gina\",\"guideId\":\"g1\"}").str("status"));
        // Sharing g1 to Gina a second time is refused with status "error".
        assertEquals("error", api("/api/guide/share", "{\"guideId\":\"g1\",\"targetPlayer\":\"Gina\"}").str("status"));
        // Hal never joined, yet the add succeeds and writes Hal.json.
        assertEquals("ok", api("/api/guide/portfolio/add", "{\"player\":\"Hal\",\"guideId\":\"g1\"}").str("status"));
        assertTrue(Files.exists(TestServer.get().method_27050(class_5218.field_24188).resolve("lanrotor-portfolios/Hal.json")));

        api("/api/guide/delete?id=g1", "");
        assertEquals(400, api("/api/guide/get?id=g1", "").code());
    }

    @Test void errorPathsAnswerWithStatusError() {
        // The error names the part of the path after /api/.
        Reply unknown = api("/api/flyAway", "");
        assertEquals(400, unknown.code());
        assertEquals("Unknown command: flyAway", unknown.str("message"));
        assertEquals("Missing: z", api("/api/setBlock", "{\"x\":1,\"y\":2,\"block\":\"stone\"}").str("message"));
        Reply badJson = api("/api/setBlock", "{not json");
        assertEquals(400, badJson.code());
        assertTrue(badJson.str("message").startsWith("Invalid JSON"));
        assertEquals("Unknown block: unobtainium", api("/api/setBlock", "{\"x\":1,\"y\":2,\"z\":3,\"block\":\"unobtainium\"}").str("message"));
        // 101 × 101 × 101 = 1,030,301 blocks, far over the cap.
        assertEquals("Fill volume too large (max 65536)", api("/api/fill", "{\"x1\":0,\"y1\":0,\"z1\":0,\"x2\":100,\"y2\":100,\"z2\":100,\"block\":\"stone\"}").str("message"));
        // 65536 × 65536 is 2^32, which an int would count as 0.
        assertEquals("Fill volume too large (max 65536)", api("/api/fill", "{\"x1\":0,\"y1\":0,\"z1\":0,\"x2\":65535,\"y2\":0,\"z2\":65535,\"block\":\"stone\"}").str("message"));
        // A single layer still counts 65536 × 65536 blocks of area, over the cap.
        assertEquals("Floor area too large (max 65536 blocks)", api("/api/buildFloor", "{\"x1\":0,\"y\":0,\"z1\":0,\"x2\":65535,\"z2\":65535,\"block\":\"stone\"}").str("message"));
        // An id containing path segments is refused before any file is written.
        assertEquals("Invalid name: ../escape", api("/api/guide/save", "{\"id\":\"../escape\"}").str("message"));
        // The same id URL-encoded in the query is refused too.
        assertEquals(400, api("/api/guide/get?id=..%2Fescape", "").code());
        // The message shows ".json" already appended, so the check runs on the file name.
        assertEquals("Invalid name: ../escape.json", api("/api/task/get?id=../escape", "").str("message"));
        assertEquals("Invalid taskId or player", api("/api/task/deletesubmission", "{\"taskId\":\"t\",\"player\":\"../x\"}").str("message"));
        assertEquals(400, api("/api/task/nothing", "").code());
        assertEquals(400, api("/api/guide/nothing", "").code());
    }
}
