/*
 * Serves a JSON-over-HTTP API under /api/ that lets an outside client edit blocks, move and
 * message players, change world settings and read event queues held by trackers in static fields
 * of CraftVisualCodePy. handle turns the path suffix into an action name and the body into a JSON
 * object, dispatch sends the action to one cmd method, and the returned object goes back with
 * status 200. Commands that touch the world or players hand their work to the server thread
 * through onServer and wait for it to finish. Tracker queries run directly on the request thread.
 * Missing or malformed arguments surface as IllegalArgumentException and become 400 replies; any
 * other exception becomes 500.
 */
package lanrotor.api;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import lanrotor.CraftVisualCodePy;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Collectors;

import net.minecraft.class_124;
import net.minecraft.class_1934;
import net.minecraft.class_2248;
import net.minecraft.class_2338;
import net.minecraft.class_2561;
import net.minecraft.class_2583;
import net.minecraft.class_2680;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_5250;
import net.minecraft.class_5251;
import net.minecraft.class_7923;
import net.minecraft.server.MinecraftServer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Обработчик /api/* HTTP-запросов из мода LanroTor.
 */
public class GameAPIHandler implements HttpHandler {

    /**
     * Static and shared by every instance; only handle writes to it, when a command fails with
     * something other than an argument error.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger("lanrotor");
    /**
     * One Gson instance parses request bodies and serialises every reply, including the
     * player-name list in cmdGetPlayers.
     */
    private static final Gson GSON = new Gson();
    /**
     * Every world and player operation reaches the game through this reference, either by
     * scheduling work on it in onServer or by reading its player list.
     */
    private final MinecraftServer server;

    /**
     * No per-request data is kept in fields; everything a request needs lives in locals of handle
     * and the command methods.
     */
    public GameAPIHandler(MinecraftServer server) {
        this.server = server;
    }

    /**
     * Response headers are added first because they must be in place before any
     * sendResponseHeaders call. Then come the preflight exit, body parsing and dispatch.
     */
    @Override
    public void handle(HttpExchange ex) throws IOException {
        // CORS-заголовок; запросы веб-страниц (Origin, Sec-Fetch-Site) APIServer отклоняет ещё до обработчика
        ex.getResponseHeaders().add("Access-Control-Allow-Origin", "*");
        // Set before any branch, so preflight and error replies carry the same headers as
        // successful ones.
        ex.getResponseHeaders().add("Content-Type", "application/json");

        // Preflight requests get 204 with length -1, which means no body is written, and they
        // never reach dispatch.
        if ("OPTIONS".equals(ex.getRequestMethod())) {
            ex.sendResponseHeaders(204, -1);
            return;
        }

        // Strips the leading "/api" and at most one slash: "/api/setBlock" gives "setBlock", while
        // "/api" or "/api/" gives an empty action, which dispatch rejects as unknown with 400.
        String action = ex.getRequestURI().getPath().replaceFirst("^/api/?", "");

        // Читаем тело запроса
        String body = "";
        // The body is read in full and the stream is closed before any JSON work. It is decoded as
        // UTF-8 whatever the request headers say.
        try (InputStream is = ex.getRequestBody()) {
            body = new String(is.readAllBytes(), StandardCharsets.UTF_8);
        }

        JsonObject params = new JsonObject();
        // An empty or whitespace-only body leaves params as an empty object. Commands without
        // arguments can therefore be called with no body, while commands that need fields fail
        // later with "Missing: ...".
        if (!body.isBlank()) {
            try {
                // A body that is not a JSON object, such as an array or malformed text, throws
                // here and is answered with 400 before any command runs.
                params = GSON.fromJson(body, JsonObject.class);
            } catch (Exception e) {
                sendError(ex, 400, "Invalid JSON: " + e.getMessage());
                return;
            }
        }

        // Catch order matters. IllegalArgumentException also covers the NumberFormatException that
        // Gson raises for a non-numeric value, and it must be caught before the general Exception
        // so argument problems stay 400 instead of 500.
        try {
            JsonObject result = dispatch(action, params);
            sendJson(ex, 200, result);
        } catch (IllegalArgumentException e) {
            sendError(ex, 400, e.getMessage());
        } catch (Exception e) {
            LOGGER.error("[LanroTor] Error in '{}': {}", action, e.getMessage());
            sendError(ex, 500, e.getMessage());
        }
    }

    // ─── Диспетчер команд ────────────────────────────────────────────────────

    private JsonObject dispatch(String action, JsonObject p) throws Exception {
        // Action names match exactly and case-sensitively, and each case returns a reply built on
        // ok(...). Any other name, including the empty string, throws IllegalArgumentException and
        // becomes a 400 reply.
        return switch (action) {
            // Блоки
            case "setBlock"          -> cmdSetBlock(p);
            case "getBlock"          -> cmdGetBlock(p);
            case "fill"              -> cmdFill(p);
            // Генеративные строители
            case "buildSphere"       -> cmdBuildSphere(p);
            case "buildPyramid"      -> cmdBuildPyramid(p);
            case "buildWall"         -> cmdBuildWall(p);
            case "buildFloor"        -> cmdBuildFloor(p);
            case "buildCylinder"     -> cmdBuildCylinder(p);
            // Игроки
            case "getPlayerPos"      -> cmdGetPlayerPos(p);
            case "teleportPlayer"    -> cmdTeleportPlayer(p);
            case "sendChat"          -> cmdSendChat(p);
            case "sendTitle"         -> cmdSendTitle(p);
            case "giveItem"          -> cmdGiveItem(p);
            case "setGameMode"       -> cmdSetGameMode(p);
            case "setPlayerHealth"   -> cmdSetPlayerHealth(p);
            case "getPlayerHealth"   -> cmdGetPlayerHealth(p);
            case "getPlayers"        -> cmdGetPlayers(p);
            // Мир
            case "runCommand"        -> cmdRunCommand(p);
            case "setTime"           -> cmdSetTime(p);
            case "setWeather"        -> cmdSetWeather(p);
            case "getWorldInfo"      -> cmdGetWorldInfo(p);
            case "getBlocksAround"   -> cmdGetBlocksAround(p);
            // Отслеживание действий игроков на блоках
            case "blockEvents"       -> cmdGetBlockEvents(p);
            case "blockEventsClear"  -> cmdClearBlockEvents(p);
            // История разрушений блоков (с фильтрацией и consume)
            case "blockBreaks"       -> cmdGetBlockBreaks(p);
            case "blockBreaksClear"  -> cmdClearBlockBreaks(p);
            case "watchPressurePlate"-> cmdWatchPressurePlate(p);
            case "isPlatePowered"    -> cmdIsPlatePowered(p);
            case "getPlateSignal"    -> cmdGetPlateSignal(p);
            // Отслеживание чат-сообщений / команд
            case "chatEvents"              -> cmdGetChatEvents(p);
            case "chatEventsClear"         -> cmdClearChatEvents(p);
            default -> throw new IllegalArgumentException("Unknown command: " + action);
        };
    }

    // ─── Чат / Команды ───────────────────────────────────────────────────────

    private JsonObject cmdGetChatEvents(JsonObject p) {
        // Every filter is optional. Absent string filters become null, and an absent since becomes
        // 0.
        String category  = p.has("category")  ? p.get("category").getAsString()  : null;
        String player    = p.has("player")    ? p.get("player").getAsString()    : null;
        long since       = p.has("since")     ? p.get("since").getAsLong()       : 0L;
        // consume is true unless the body explicitly sets it to false, and it is passed to
        // tracker.query unchanged.
        boolean consume  = !p.has("consume")  || p.get("consume").getAsBoolean();
        String contains  = p.has("contains")  ? p.get("contains").getAsString()  : null;
        String pattern   = p.has("pattern")   ? p.get("pattern").getAsString()   : null;
        // A "players" value that is not an array is ignored rather than rejected; each element of
        // an array is read with getAsString.
        List<String> players = new ArrayList<>();
        if (p.has("players") && p.get("players").isJsonArray()) {
            p.get("players").getAsJsonArray().forEach(el -> players.add(el.getAsString()));
        }

        var tracker = CraftVisualCodePy.chatEventTracker;
        // A null tracker throws IllegalStateException, which handle answers with 500, not 400.
        if (tracker == null) throw new IllegalStateException("ChatEventTracker not initialized");

        // Runs on the request thread, not through onServer. Arguments go to query in the order
        // category, player, players, contains, pattern, since, consume.
        List<ChatEventTracker.ChatEvent> events =
                tracker.query(category, player, players, contains, pattern, since, consume);

        // Each event becomes a flat object with seven fields; count repeats the array size for
        // clients.
        JsonArray arr = new JsonArray();
        for (var e : events) {
            JsonObject obj = new JsonObject();
            obj.addProperty("timestamp",  e.timestamp());
            obj.addProperty("category",   e.category());
            obj.addProperty("player",     e.player());
            obj.addProperty("message",    e.message());
            obj.addProperty("rawMessage", e.rawMessage());
            obj.addProperty("command",    e.command());
            obj.addProperty("source",     e.source());
            arr.add(obj);
        }
        JsonObject r = ok("ok");
        r.add("events", arr);
        r.addProperty("count", arr.size());
        return r;
    }

    private JsonObject cmdClearChatEvents(JsonObject p) {
        var tracker = CraftVisualCodePy.chatEventTracker;
        if (tracker == null) throw new IllegalStateException("ChatEventTracker not initialized");
        String category = p.has("category") ? p.get("category").getAsString() : null;
        // The category is passed to clear unchanged, null included; only the reply wording below
        // depends on whether it is null or blank.
        tracker.clear(category);
        String msg = (category == null || category.isBlank())
                ? "All chat queues cleared"
                : "Chat queue cleared: " + category;
        return ok(msg);
    }

    // ─── Блоки ───────────────────────────────────────────────────────────────

    private JsonObject cmdSetBlock(JsonObject p) throws Exception {
        // Coordinates and block id are checked for presence on the request thread, so a missing
        // field fails before anything is scheduled.
        int x = getInt(p, "x"), y = getInt(p, "y"), z = getInt(p, "z");
        String blockId = getString(p, "block");
        // The block id is resolved inside the server task. An unknown id therefore throws there,
        // and onServer rethrows it, so the client still gets 400.
        return onServer(() -> {
            server.method_30002().method_8652(
                new class_2338(x, y, z),
                resolveBlock(blockId).method_9564(), 3);
            return ok("Block set at " + x + "," + y + "," + z);
        });
    }

    private JsonObject cmdGetBlock(JsonObject p) throws Exception {
        int x = getInt(p, "x"), y = getInt(p, "y"), z = getInt(p, "z");
        return onServer(() -> {
            // Reads the state at the position and reports its block's id from
            // class_7923.field_41175, the same registry that resolveBlock looks ids up in.
            class_2680 state = server.method_30002().method_8320(new class_2338(x, y, z));
            String id = class_7923.field_41175.method_10221(state.method_26204()).toString();
            JsonObject r = ok("ok");
            r.addProperty("block", id);
            return r;
        });
    }

    private JsonObject cmdFill(JsonObject p) throws Exception {
        int x1 = getInt(p,"x1"), y1 = getInt(p,"y1"), z1 = getInt(p,"z1");
        int x2 = getInt(p,"x2"), y2 = getInt(p,"y2"), z2 = getInt(p,"z2");
        String blockId = getString(p, "block");
        // Volume is computed in long so wide coordinate spans cannot overflow before the limit
        // check. The cast applies to x2 before subtraction, so the whole expression is long.
        // Corners (0,0,0) and (9,4,1) give 10*5*2 = 100 blocks.
        long vol = (Math.abs((long)x2-x1)+1) * (Math.abs((long)y2-y1)+1) * (Math.abs((long)z2-z1)+1);
        // Checked before scheduling, so an oversized request is refused with 400 without touching
        // the world.
        if (vol > 65536) throw new IllegalArgumentException("Fill volume too large (max 65536)");
        return onServer(() -> {
            class_3218 world = server.method_30002();
            class_2680 state = resolveBlock(blockId).method_9564();
            int count = 0;
            // Looping from the min to the max of each axis makes corner order irrelevant:
            // (5,0,0)-(0,0,0) fills the same six blocks as (0,0,0)-(5,0,0).
            for (int x = Math.min(x1,x2); x <= Math.max(x1,x2); x++)
                for (int y = Math.min(y1,y2); y <= Math.max(y1,y2); y++)
                    for (int z = Math.min(z1,z2); z <= Math.max(z1,z2); z++) {
                        world.method_8652(new class_2338(x,y,z), state, 3);
                        count++;
                    }
            // count always equals the volume checked above, because every position in the box is
            // set.
            JsonObject r = ok("Filled " + count + " blocks");
            r.addProperty("count", count);
            return r;
        });
    }

    // ─── Генеративные строители ──────────────────────────────────────────────

    private JsonObject cmdBuildSphere(JsonObject p) throws Exception {
        int cx = getInt(p,"cx"), cy = getInt(p,"cy"), cz = getInt(p,"cz");
        int radius = getInt(p,"radius");
        String blockId = getString(p,"block");
        // hollow is true unless the body sets it to false, so a request without that key builds a
        // shell.
        boolean hollow = !p.has("hollow") || p.get("hollow").getAsBoolean();
        // Only an upper bound is checked. A negative radius makes every loop empty and returns a
        // count of 0.
        if (radius > 64) throw new IllegalArgumentException("Radius too large (max 64)");
        return onServer(() -> {
            class_3218 world = server.method_30002();
            class_2680 state = resolveBlock(blockId).method_9564();
            int count = 0;
            // Scans the full cube of side 2r+1 around the centre and keeps points by Euclidean
            // distance; radius 64 means 129^3 candidate positions.
            for (int dx = -radius; dx <= radius; dx++)
                for (int dy = -radius; dy <= radius; dy++)
                    for (int dz = -radius; dz <= radius; dz++) {
                        double dist = Math.sqrt(dx*dx + dy*dy + dz*dz);
                        if (hollow) {
                            // The shell keeps points within half a block of the radius. With
                            // radius 1, the centre (distance 0) is dropped, the 6 face neighbours
                            // (1.0) and 12 edge neighbours (about 1.414) are kept, and the 8
                            // corners (about 1.732) are dropped, giving 18 blocks.
                            if (dist < radius - 0.5 || dist > radius + 0.5) continue;
                        } else {
                            // The solid case keeps everything up to the radius. Radius 1 gives the
                            // centre plus its 6 face neighbours, 7 blocks.
                            if (dist > radius) continue;
                        }
                        world.method_8652(new class_2338(cx+dx, cy+dy, cz+dz), state, 3);
                        count++;
                    }
            JsonObject r = ok("Sphere built"); r.addProperty("count", count); return r;
        });
    }

    private JsonObject cmdBuildPyramid(JsonObject p) throws Exception {
        int cx = getInt(p,"cx"), cy = getInt(p,"cy"), cz = getInt(p,"cz");
        int baseSize = getInt(p,"base_size");
        String blockId = getString(p,"block");
        // Only an upper bound is checked. A base size of zero or below yields zero layers and a
        // count of 0.
        if (baseSize > 100) throw new IllegalArgumentException("base_size too large (max 100)");
        return onServer(() -> {
            class_3218 world = server.method_30002();
            class_2680 state = resolveBlock(blockId).method_9564();
            int count = 0;
            // The layer count is half the base rounded up, and each layer shrinks by one block on
            // every side. Base 5 gives layers of 5x5, 3x3 and 1x1, 35 blocks. Base 4 gives 2
            // layers whose bottom is 3x3, so an even base comes out one narrower than requested.
            int layers = (baseSize + 1) / 2;
            for (int layer = 0; layer < layers; layer++) {
                // half is the distance from the centre to this layer's edge. Layer 0 spans
                // 2*(layers-1)+1 blocks, and the top layer is a single block at cy+layers-1.
                int half = layers - layer - 1;
                for (int dx = -half; dx <= half; dx++)
                    for (int dz = -half; dz <= half; dz++) {
                        world.method_8652(new class_2338(cx+dx, cy+layer, cz+dz), state, 3);
                        count++;
                    }
            }
            JsonObject r = ok("Pyramid built"); r.addProperty("count", count); return r;
        });
    }

    private JsonObject cmdBuildWall(JsonObject p) throws Exception {
        int x1 = getInt(p,"x1"), y = getInt(p,"y"), z1 = getInt(p,"z1");
        int x2 = getInt(p,"x2"), z2 = getInt(p,"z2");
        int height = getInt(p,"height");
        String blockId = getString(p,"block");
        // A zero or negative height leaves the outer loop empty and the count at 0.
        if (height > 256) throw new IllegalArgumentException("height too large (max 256)");
        return onServer(() -> {
            class_3218 world = server.method_30002();
            class_2680 state = resolveBlock(blockId).method_9564();
            int count = 0;
            // Each layer is a closed rectangle outline at height y+dy. The x loop lays the full
            // sides at z1 and z2. The z loop then fills only the positions strictly between them
            // at x1 and x2, so corners are not repeated. Corners x 0..2, z 0..2, height 1 give 3*2
            // + 1*2 = 8 blocks.
            for (int dy = 0; dy < height; dy++) {
                for (int x = Math.min(x1,x2); x <= Math.max(x1,x2); x++) {
                    world.method_8652(new class_2338(x, y+dy, z1), state, 3); count++;
                    world.method_8652(new class_2338(x, y+dy, z2), state, 3); count++;
                }
                for (int z = Math.min(z1,z2)+1; z < Math.max(z1,z2); z++) {
                    world.method_8652(new class_2338(x1, y+dy, z), state, 3); count++;
                    world.method_8652(new class_2338(x2, y+dy, z), state, 3); count++;
                }
            }
            JsonObject r = ok("Wall built"); r.addProperty("count", count); return r;
        });
    }

    private JsonObject cmdBuildFloor(JsonObject p) throws Exception {
        int x1 = getInt(p,"x1"), y = getInt(p,"y"), z1 = getInt(p,"z1");
        int x2 = getInt(p,"x2"), z2 = getInt(p,"z2");
        String blockId = getString(p,"block");
        // Area is computed in long, like the fill volume. Corners (0,0) and (15,9) in x and z give
        // 16*10 = 160 blocks, all at the single height y.
        long area = (Math.abs((long)x2-x1)+1) * (Math.abs((long)z2-z1)+1);
        if (area > 65536) throw new IllegalArgumentException("Floor area too large (max 65536 blocks)");
        return onServer(() -> {
            class_3218 world = server.method_30002();
            class_2680 state = resolveBlock(blockId).method_9564();
            int count = 0;
            // Min/max bounds make corner order irrelevant, as in cmdFill.
            for (int x = Math.min(x1,x2); x <= Math.max(x1,x2); x++)
                for (int z = Math.min(z1,z2); z <= Math.max(z1,z2); z++) {
                    world.method_8652(new class_2338(x, y, z), state, 3); count++;
                }
            JsonObject r = ok("Floor built"); r.addProperty("count", count); return r;
        });
    }

    private JsonObject cmdBuildCylinder(JsonObject p) throws Exception {
        int cx = getInt(p,"cx"), cy = getInt(p,"cy"), cz = getInt(p,"cz");
        int radius = getInt(p,"radius"), height = getInt(p,"height");
        String blockId = getString(p,"block");
        // As with the sphere, hollow defaults to true.
        boolean hollow = !p.has("hollow") || p.get("hollow").getAsBoolean();
        if (radius > 64) throw new IllegalArgumentException("Radius too large (max 64)");
        if (height > 256) throw new IllegalArgumentException("Height too large (max 256)");
        return onServer(() -> {
            class_3218 world = server.method_30002();
            class_2680 state = resolveBlock(blockId).method_9564();
            int count = 0;
            // The same circle in the x-z plane is repeated for each of the height layers, stacked
            // upward from cy.
            for (int dy = 0; dy < height; dy++)
                for (int dx = -radius; dx <= radius; dx++)
                    for (int dz = -radius; dz <= radius; dz++) {
                        // Distance ignores dy, so every layer has the same cross-section. Hollow
                        // radius 1 keeps the 4 axis neighbours (1.0) and the 4 diagonals (about
                        // 1.414) but not the centre, 8 blocks per layer. Solid radius 1 keeps the
                        // centre and 4 axis neighbours, 5 per layer.
                        double dist = Math.sqrt(dx*dx + dz*dz);
                        boolean place = hollow
                            ? (dist >= radius - 0.5 && dist <= radius + 0.5)
                            : (dist <= radius);
                        if (place) {
                            world.method_8652(new class_2338(cx+dx, cy+dy, cz+dz), state, 3);
                            count++;
                        }
                    }
            JsonObject r = ok("Cylinder built"); r.addProperty("count", count); return r;
        });
    }

    // ─── Игроки ──────────────────────────────────────────────────────────────

    private JsonObject cmdGetPlayerPos(JsonObject p) throws Exception {
        String name = getString(p, "player");
        return onServer(() -> {
            // The player is looked up inside the task, so the lookup runs on the server thread; an
            // unknown name still reaches the client as 400 through onServer.
            class_3222 player = requirePlayer(name);
            JsonObject r = ok("ok");
            r.addProperty("x", player.method_23317());
            r.addProperty("y", player.method_23318());
            r.addProperty("z", player.method_23321());
            r.addProperty("yaw",   player.method_36454());
            r.addProperty("pitch", player.method_36455());
            r.addProperty("world", player.method_51469().method_27983().method_29177().toString());
            return r;
        });
    }

    private JsonObject cmdTeleportPlayer(JsonObject p) throws Exception {
        String name = getString(p,"player");
        // Coordinates are read as doubles, so fractional positions pass through without rounding.
        double x = getDouble(p,"x"), y = getDouble(p,"y"), z = getDouble(p,"z");
        return onServer(() -> {
            requirePlayer(name).method_5859(x, y, z);
            return ok("Teleported " + name);
        });
    }

    private JsonObject cmdSendChat(JsonObject p) throws Exception {
        String message = getString(p,"message");
        // All style options are optional. bold and italic are false unless the body explicitly
        // sets them to true.
        String color   = p.has("color")   ? p.get("color").getAsString() : null;
        boolean bold   = p.has("bold")    && p.get("bold").getAsBoolean();
        boolean italic = p.has("italic")  && p.get("italic").getAsBoolean();
        String target  = p.has("player")  ? p.get("player").getAsString() : null;
        return onServer(() -> {
            class_5250 comp = class_2561.method_43470(message);
            class_2583 style = class_2583.field_24360;
            // A colour string that parseColor cannot read yields null and is skipped, so the
            // message is still sent without colour rather than rejected.
            if (color != null && !color.isBlank()) {
                var tc = parseColor(color);
                if (tc != null) style = style.method_27703(tc);
            }
            if (bold)   style = style.method_10982(true);
            if (italic) style = style.method_10978(true);
            comp = comp.method_10862(style);
            // A non-blank player name sends to that player alone and fails with 400 if no such
            // player is found. Otherwise the component goes to method_43514 on the server's player
            // list with false.
            if (target != null && !target.isBlank()) {
                requirePlayer(target).method_43496(comp);
            } else {
                server.method_3760().method_43514(comp, false);
            }
            return ok("Message sent");
        });
    }

    /** Принимает цвет в формате: #RRGGBB, RRGGBB, или имя Minecraft (red, green, …). */
    private class_5251 parseColor(String raw) {
        // Hex is tried first: "#ff8800" and "FF8800" both match six hex digits and become
        // 0xFF8800, which is 16746496. The regex already guarantees that parseInt succeeds.
        String s = raw.trim();
        if (s.startsWith("#")) s = s.substring(1);
        if (s.matches("[0-9A-Fa-f]{6}")) {
            try { return class_5251.method_27717(Integer.parseInt(s, 16)); }
            catch (NumberFormatException ignored) {}
        }
        // Names are matched on the trimmed, lower-cased original string, not on s. "#red"
        // therefore matches no name and returns null. Several aliases share one constant, such as
        // "gray" and "grey", and unknown names return null.
        return switch (raw.trim().toLowerCase()) {
            case "black"        -> class_5251.method_27718(class_124.field_1074);
            case "dark_blue"    -> class_5251.method_27718(class_124.field_1058);
            case "dark_green"   -> class_5251.method_27718(class_124.field_1077);
            case "dark_aqua","dark_cyan" -> class_5251.method_27718(class_124.field_1062);
            case "dark_red"     -> class_5251.method_27718(class_124.field_1079);
            case "dark_purple","purple" -> class_5251.method_27718(class_124.field_1064);
            case "gold","orange"-> class_5251.method_27718(class_124.field_1065);
            case "gray","grey"  -> class_5251.method_27718(class_124.field_1080);
            case "dark_gray","dark_grey" -> class_5251.method_27718(class_124.field_1063);
            case "blue"         -> class_5251.method_27718(class_124.field_1078);
            case "green","lime" -> class_5251.method_27718(class_124.field_1060);
            case "aqua","cyan"  -> class_5251.method_27718(class_124.field_1075);
            case "red"          -> class_5251.method_27718(class_124.field_1061);
            case "light_purple","pink","magenta" -> class_5251.method_27718(class_124.field_1076);
            case "yellow"       -> class_5251.method_27718(class_124.field_1054);
            case "white"        -> class_5251.method_27718(class_124.field_1068);
            default             -> null;
        };
    }

    private JsonObject cmdSendTitle(JsonObject p) throws Exception {
        String name     = getString(p,"player");
        String title    = getString(p,"title");
        // subtitle defaults to an empty string, which adds nothing to the text. Otherwise the
        // title and subtitle are joined by two spaces with "§r" before the subtitle, and the whole
        // text starts with "§l".
        String subtitle = p.has("subtitle") ? p.get("subtitle").getAsString() : "";
        return onServer(() -> {
            requirePlayer(name).method_7353(
                class_2561.method_43470("§l" + title + (subtitle.isEmpty() ? "" : "  §r" + subtitle)), true);
            return ok("Title sent");
        });
    }

    private JsonObject cmdGiveItem(JsonObject p) throws Exception {
        String name  = getString(p,"player");
        String item  = getString(p,"item");
        // count defaults to 1 and is not range-checked here.
        int    count = p.has("count") ? p.get("count").getAsInt() : 1;
        return onServer(() -> {
            // Builds a command string instead of calling the game directly: player p1, item
            // "diamond" and count 3 give "give p1 minecraft:diamond 3". The name and item are
            // inserted verbatim.
            runCommand("give " + name + " " + normalizeId(item) + " " + count);
            return ok("Item given");
        });
    }

    private JsonObject cmdSetGameMode(JsonObject p) throws Exception {
        String name = getString(p,"player");
        // Lower-cased before matching, so "Creative" and "creative" are treated alike.
        String mode = getString(p,"mode").toLowerCase();
        return onServer(() -> {
            // Only three names are recognised. Every other string, typos included, takes the
            // default branch, and the reply still echoes the string that was sent.
            class_1934 gm = switch (mode) {
                case "creative"  -> class_1934.field_9220;
                case "spectator" -> class_1934.field_9219;
                case "adventure" -> class_1934.field_9216;
                default          -> class_1934.field_9215;
            };
            requirePlayer(name).method_7336(gm);
            return ok("Game mode set to " + mode);
        });
    }

    private JsonObject cmdSetPlayerHealth(JsonObject p) throws Exception {
        String name   = getString(p,"player");
        float health  = p.get("health").getAsFloat();
        return onServer(() -> {
            // Clamped to the range 0 to 20: 25 sets 20 and -3 sets 0, while the reply echoes the
            // requested value.
            requirePlayer(name).method_6033(Math.max(0, Math.min(20, health)));
            return ok("Health set to " + health);
        });
    }

    private JsonObject cmdGetPlayerHealth(JsonObject p) throws Exception {
        String name = getString(p,"player");
        return onServer(() -> {
            class_3222 player = requirePlayer(name);
            JsonObject r = ok("ok");
            // health and maxHealth come straight from the player; food is read through
            // method_7344.
            r.addProperty("health",    player.method_6032());
            r.addProperty("maxHealth", player.method_6063());
            r.addProperty("food",      player.method_7344().method_7586());
            return r;
        });
    }

    // ─── Мир ─────────────────────────────────────────────────────────────────

    private JsonObject cmdRunCommand(JsonObject p) throws Exception {
        String cmd = getString(p,"command");
        // One leading slash is removed, so "/time set 0" and "time set 0" run the same command; a
        // second slash would stay.
        if (cmd.startsWith("/")) cmd = cmd.substring(1);
        // Copied into a final local because the lambda can only capture effectively final
        // variables, and cmd was reassigned above.
        final String c = cmd;
        return onServer(() -> { runCommand(c); return ok("Command executed"); });
    }

    private JsonObject cmdSetTime(JsonObject p) throws Exception {
        long time = p.get("time").getAsLong();
        // The value goes to method_29199 on the world from method_30002 without any range check.
        return onServer(() -> { server.method_30002().method_29199(time); return ok("Time set to " + time); });
    }

    private JsonObject cmdSetWeather(JsonObject p) throws Exception {
        String weather = getString(p,"weather").toLowerCase();
        return onServer(() -> {
            // Any value other than "rain" or "thunder" falls back to the clear command, and the
            // reply still echoes the input.
            String wcmd = switch (weather) {
                case "rain"    -> "weather rain";
                case "thunder" -> "weather thunder";
                default        -> "weather clear";
            };
            runCommand(wcmd);
            return ok("Weather set to " + weather);
        });
    }

    private JsonObject cmdGetPlayers(JsonObject p) throws Exception {
        return onServer(() -> {
            // Collects getString of method_5477 for each entry of method_14571, in the list's
            // iteration order.
            List<String> names = server.method_3760().method_14571().stream()
                .map(sp -> sp.method_5477().getString())
                .collect(Collectors.toList());
            JsonObject r = ok("ok");
            // The name list becomes a JSON array through Gson, and count repeats its size.
            r.add("players", GSON.toJsonTree(names));
            r.addProperty("count", names.size());
            return r;
        });
    }

    private JsonObject cmdGetWorldInfo(JsonObject p) throws Exception {
        return onServer(() -> {
            class_3218 world = server.method_30002();
            JsonObject r = ok("ok");
            r.addProperty("time",        world.method_8532());
            // dayTime is the same counter taken modulo 24000, so a time of 30500 reports dayTime
            // 6500.
            r.addProperty("dayTime",     world.method_8532() % 24000L);
            r.addProperty("difficulty",  world.method_8407().method_5460());
            r.addProperty("playerCount", server.method_3760().method_14574());
            r.addProperty("seed",        world.method_8412());
            return r;
        });
    }

    // ─── Блоки вокруг точки ──────────────────────────────────────────────────

    private JsonObject cmdGetBlocksAround(JsonObject p) throws Exception {
        int cx = getInt(p,"x"), cy = getInt(p,"y"), cz = getInt(p,"z");
        // range defaults to 5 and is capped at 16 but has no lower bound. A negative range leaves
        // the loops empty and returns no blocks.
        int range = p.has("range") ? Math.min(p.get("range").getAsInt(), 16) : 5;
        return onServer(() -> {
            class_3218 world = server.method_30002();
            JsonArray arr = new JsonArray();
            // Scans a cube of side 2*range+1 on the server thread: 1331 positions at the default
            // and 35937 at the cap.
            for (int dx = -range; dx <= range; dx++)
                for (int dy = -range; dy <= range; dy++)
                    for (int dz = -range; dz <= range; dz++) {
                        class_2680 state = world.method_8320(new class_2338(cx+dx, cy+dy, cz+dz));
                        String id = class_7923.field_41175.method_10221(state.method_26204()).toString();
                        // Only positions whose id is exactly "minecraft:air" are left out. Every
                        // other block is listed with its absolute coordinates.
                        if (!id.equals("minecraft:air")) {
                            JsonObject entry = new JsonObject();
                            entry.addProperty("x", cx+dx);
                            entry.addProperty("y", cy+dy);
                            entry.addProperty("z", cz+dz);
                            entry.addProperty("block", id);
                            arr.add(entry);
                        }
                    }
            JsonObject r = ok("ok");
            r.add("blocks", arr);
            r.addProperty("count", arr.size());
            return r;
        });
    }

    // ─── Отслеживание блочных событий ────────────────────────────────────────

    private JsonObject cmdGetBlockEvents(JsonObject p) {
        String player  = p.has("player") ? p.get("player").getAsString() : null;
        // Boxed Integer coordinates let a missing axis stay null instead of 0, so each axis is
        // passed to query on its own.
        Integer x      = p.has("x")      ? p.get("x").getAsInt()         : null;
        Integer y      = p.has("y")      ? p.get("y").getAsInt()         : null;
        Integer z      = p.has("z")      ? p.get("z").getAsInt()         : null;
        String type    = p.has("type")   ? p.get("type").getAsString()   : null;
        long since    = p.has("since")  ? p.get("since").getAsLong()    : 0L;
        // consume is true unless the body sets it to false, as in the chat query.
        boolean consume = !p.has("consume") || p.get("consume").getAsBoolean();

        BlockEventTracker tracker =
            CraftVisualCodePy.blockEventTracker;
        if (tracker == null) throw new IllegalStateException("BlockEventTracker not initialized");

        // Arguments go to query in the order player, x, y, z, type, since, consume, on the request
        // thread.
        List<BlockEventTracker.BlockEvent> events =
            tracker.query(player, x, y, z, type, since, consume);

        JsonArray arr = new JsonArray();
        for (var e : events) {
            JsonObject obj = new JsonObject();
            obj.addProperty("timestamp",   e.timestamp());
            obj.addProperty("player",      e.player());
            obj.addProperty("x",           e.x());
            obj.addProperty("y",           e.y());
            obj.addProperty("z",           e.z());
            obj.addProperty("block",       e.blockId());
            obj.addProperty("type",        e.type());
            // Unlike break events, these also carry the powered and signal values.
            obj.addProperty("powered",     e.powered());
            obj.addProperty("signal",      e.signal());
            arr.add(obj);
        }
        JsonObject r = ok("ok");
        r.add("events", arr);
        r.addProperty("count", arr.size());
        return r;
    }

    private JsonObject cmdClearBlockEvents(JsonObject p) {
        BlockEventTracker tracker =
            CraftVisualCodePy.blockEventTracker;
        if (tracker == null) throw new IllegalStateException("BlockEventTracker not initialized");
        // clearAll is used here, while blockBreaksClear calls clearBreaks on the same tracker.
        tracker.clearAll();
        return ok("Block event queue cleared");
    }

    private JsonObject cmdGetBlockBreaks(JsonObject p) {
        String player  = p.has("player") ? p.get("player").getAsString()  : null;
        Integer x      = p.has("x")      ? p.get("x").getAsInt()          : null;
        Integer y      = p.has("y")      ? p.get("y").getAsInt()          : null;
        Integer z      = p.has("z")      ? p.get("z").getAsInt()          : null;
        // The block filter is passed as given and not run through normalizeId, so "stone" and
        // "minecraft:stone" reach the tracker as different values.
        String blockId = p.has("block")  ? p.get("block").getAsString()   : null;
        long since     = p.has("since")  ? p.get("since").getAsLong()     : 0L;
        boolean consume = !p.has("consume") || p.get("consume").getAsBoolean();

        BlockEventTracker tracker =
            CraftVisualCodePy.blockEventTracker;
        if (tracker == null) throw new IllegalStateException("BlockEventTracker not initialized");

        List<BlockEventTracker.BlockBreakEvent> events =
            tracker.queryBreaks(player, x, y, z, blockId, since, consume);

        JsonArray arr = new JsonArray();
        for (var e : events) {
            JsonObject obj = new JsonObject();
            obj.addProperty("timestamp", e.timestamp());
            obj.addProperty("player",    e.player());
            obj.addProperty("x",         e.x());
            obj.addProperty("y",         e.y());
            obj.addProperty("z",         e.z());
            obj.addProperty("block",     e.blockId());
            arr.add(obj);
        }
        JsonObject r = ok("ok");
        r.add("events", arr);
        r.addProperty("count", arr.size());
        return r;
    }

    private JsonObject cmdClearBlockBreaks(JsonObject p) {
        BlockEventTracker tracker =
            CraftVisualCodePy.blockEventTracker;
        if (tracker == null) throw new IllegalStateException("BlockEventTracker not initialized");
        tracker.clearBreaks();
        return ok("Block break queue cleared");
    }

    private JsonObject cmdWatchPressurePlate(JsonObject p) {
        // Coordinates are required; a missing one fails with 400 before the tracker is consulted.
        int x = getInt(p,"x"), y = getInt(p,"y"), z = getInt(p,"z");
        BlockEventTracker tracker =
            CraftVisualCodePy.blockEventTracker;
        if (tracker == null) throw new IllegalStateException("BlockEventTracker not initialized");
        tracker.watchPressurePlate(x, y, z);
        return ok("Watching pressure plate at " + x + "," + y + "," + z);
    }

    private JsonObject cmdIsPlatePowered(JsonObject p) {
        int x = getInt(p,"x"), y = getInt(p,"y"), z = getInt(p,"z");
        BlockEventTracker tracker =
            CraftVisualCodePy.blockEventTracker;
        if (tracker == null) throw new IllegalStateException("BlockEventTracker not initialized");
        // The answer comes from the tracker, not from a world read, and this runs on the request
        // thread.
        boolean powered = tracker.isPlatePowered(x, y, z);
        JsonObject r = ok("ok");
        r.addProperty("powered", powered);
        return r;
    }

    private JsonObject cmdGetPlateSignal(JsonObject p) {
        int x = getInt(p,"x"), y = getInt(p,"y"), z = getInt(p,"z");
        BlockEventTracker tracker =
            CraftVisualCodePy.blockEventTracker;
        if (tracker == null) throw new IllegalStateException("BlockEventTracker not initialized");
        // As with isPlatePowered, the value comes from the tracker without a server task.
        int signal = tracker.getPlateSignal(x, y, z);
        JsonObject r = ok("ok");
        r.addProperty("signal", signal);
        return r;
    }

    // ─── Вспомогательные методы ──────────────────────────────────────────────

    @FunctionalInterface
    interface ServerTask { JsonObject run() throws Exception; }

    /**
     * Bridges the request thread to the server thread. The task is queued with server.execute, its
     * result or exception is stored in the future, and get blocks the calling thread until the
     * server has run it. Every world and player command goes through here.
     */
    private JsonObject onServer(ServerTask task) throws Exception {
        CompletableFuture<JsonObject> future = new CompletableFuture<>();
        server.execute(() -> {
            try { future.complete(task.run()); }
            catch (Exception e) { future.completeExceptionally(e); }
        });
        // The task's own exception is rethrown, so a bad argument still answers 400.
        try { return future.get(); }
        catch (java.util.concurrent.ExecutionException e) { throw e.getCause() instanceof Exception c ? c : e; }
    }

    /**
     * Hands the command text to the dispatcher from method_3734, with a source built from
     * method_3739, then method_9206(4) and method_9217. giveItem, runCommand and setWeather all
     * call it from inside an onServer task.
     */
    private void runCommand(String cmd) throws Exception {
        server.method_3734().method_9235().execute(
            cmd, server.method_3739().method_9206(4).method_9217());
    }

    /**
     * The normalised id is checked with method_10250 before method_10223 is called. An
     * unregistered id such as "stone_brik" therefore becomes an IllegalArgumentException, which is
     * answered with 400.
     */
    private class_2248 resolveBlock(String id) {
        class_2960 key = class_2960.method_60654(normalizeId(id));
        if (!class_7923.field_41175.method_10250(key))
            throw new IllegalArgumentException("Unknown block: " + id);
        return class_7923.field_41175.method_10223(key);
    }

    /**
     * A null from method_14566 means no player has that name. It becomes an
     * IllegalArgumentException, so callers answer 400.
     */
    private class_3222 requirePlayer(String name) {
        class_3222 player = server.method_3760().method_14566(name);
        if (player == null) throw new IllegalArgumentException("Player not found: " + name);
        return player;
    }

    /**
     * Adds the "minecraft:" namespace only when no colon is present: "stone" becomes
     * "minecraft:stone", while "mymod:stone" is left as it is.
     */
    private String normalizeId(String id) {
        return id.contains(":") ? id : "minecraft:" + id;
    }

    /**
     * These helpers check only that the key is present; conversion is left to Gson. A non-numeric
     * string throws NumberFormatException, which is an IllegalArgumentException and so also maps
     * to 400.
     */
    private int getInt(JsonObject p, String k) {
        if (!p.has(k)) throw new IllegalArgumentException("Missing: " + k);
        return p.get(k).getAsInt();
    }
    private double getDouble(JsonObject p, String k) {
        if (!p.has(k)) throw new IllegalArgumentException("Missing: " + k);
        return p.get(k).getAsDouble();
    }
    private String getString(JsonObject p, String k) {
        if (!p.has(k)) throw new IllegalArgumentException("Missing: " + k);
        return p.get(k).getAsString();
    }

    /**
     * Every success reply starts from this envelope of status "ok" plus a message, and each
     * command adds its own fields to it.
     */
    private JsonObject ok(String msg) {
        JsonObject r = new JsonObject();
        r.addProperty("status",  "ok");
        r.addProperty("message", msg);
        return r;
    }

    /**
     * Content length is the encoded byte count, not the string length, so non-ASCII text is sized
     * correctly. Headers are sent before the body is written, and the stream is closed afterwards.
     */
    private void sendJson(HttpExchange ex, int code, JsonObject body) throws IOException {
        byte[] resp = GSON.toJson(body).getBytes(StandardCharsets.UTF_8);
        ex.sendResponseHeaders(code, resp.length);
        try (OutputStream os = ex.getResponseBody()) { os.write(resp); }
    }

    /**
     * Errors use the same envelope with status "error", so clients can read one field to tell
     * success from failure.
     */
    private void sendError(HttpExchange ex, int code, String msg) throws IOException {
        JsonObject e = new JsonObject();
        e.addProperty("status",  "error");
        e.addProperty("message", msg);
        sendJson(ex, code, e);
    }
}
