package lanrotor.api;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedDeque;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.event.player.PlayerBlockBreakEvents;
import net.fabricmc.fabric.api.event.player.UseBlockCallback;
import net.minecraft.class_1269;
import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_1542;
import net.minecraft.class_2269;
import net.minecraft.class_2338;
import net.minecraft.class_238;
import net.minecraft.class_2401;
import net.minecraft.class_2231;
import net.minecraft.class_2557;
import net.minecraft.class_2680;
import net.minecraft.class_2741;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_7923;
import net.minecraft.server.MinecraftServer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * BlockEventTracker — tracks block-related events:
 *
 *  Activation queue (event-driven):
 *   • Buttons / Levers  → UseBlockCallback
 *
 *  Active queries:
 *   • Pressure Plates   → polled every server tick
 *
 *  BlockBreak queue (event-driven):
 *   • Every player block break → PlayerBlockBreakEvents.AFTER
 *
 *   blockId matching:
 *     • Contains ":" → exact match          ("minecraft:diamond_block" == diamond_block)
 *     • No  ":"      → substring / wildcard  ("diamond" matches every block whose ID contains it)
 *
 *  Queue semantics (all queues):
 *   • DROP  — event timestamp is before `since` → permanently removed (expired, can never match again)
 *   • SKIP  — other filter mismatch             → stays in queue for future polls
 *   • HIT   — matches all filters               → returned to caller; removed only if consume=true
 */
public class BlockEventTracker {

    private static final Logger LOGGER         = LoggerFactory.getLogger("lanrotor");
    /**
     * Cap per queue. Once it is reached, each new event evicts the oldest one, even if no query
     * has seen it yet.
     */
    private static final int    MAX_QUEUE      = 512;

    /** Radius (blocks) around each player scanned for pressure plates. */
    private static final int PLATE_SCAN_RADIUS = 4;

    // ------------------------------------------------------------------ activation record

    /**
     * Captured when a Button or Lever is activated, or when a Pressure Plate changes state.
     *
     * @param type    "button" | "lever" | "pressure_plate"
     * @param powered the resulting powered state (true = now ON)
     * @param signal  redstone signal strength at the time (0 = OFF, 1–15 = ON)
     * @param player  who triggered it ("mob"/"item" for non-player entities, empty when nobody is found)
     */
    public record BlockEvent(
            long timestamp, String player,
            int x, int y, int z,
            String blockId, String type,
            boolean powered, int signal
    ) {}

    // ------------------------------------------------------------------ break record

    /**
     * Captured whenever a player breaks a block.
     *
     * @param timestamp milliseconds since epoch
     * @param player    breaker's username
     * @param x, y, z   block position
     * @param blockId   full registry ID, e.g. "minecraft:diamond_block"
     */
    public record BlockBreakEvent(
            long timestamp, String player,
            int x, int y, int z,
            String blockId
    ) {}

    // ------------------------------------------------------------------ plate snapshot (poll diff)

    /** Captured state of a pressure plate; used to detect changes on the next poll tick. */
    private record PlateSnapshot(boolean powered, int signal) {}

    // ------------------------------------------------------------------ state

    private final ConcurrentLinkedDeque<BlockEvent>      activationQueue = new ConcurrentLinkedDeque<>();
    private final ConcurrentLinkedDeque<BlockBreakEvent> breakQueue      = new ConcurrentLinkedDeque<>();

    /**
     * Last-known snapshot of every watched pressure plate, keyed by block pos long.
     * A baseline is stored when a plate is first seen, so no event fires for its initial state.
     */
    private final ConcurrentHashMap<Long, PlateSnapshot> plateStates = new ConcurrentHashMap<>();

    private final MinecraftServer server;

    public BlockEventTracker(MinecraftServer server) {
        this.server = server;
    }

    // ------------------------------------------------------------------ registration

    public void register() {
        registerActivationHook();
        registerBreakHook();
        registerPlateTickHook();
        LOGGER.info("[LanroTor] BlockEventTracker registered (buttons + levers + pressure plates + breaks)");
    }

    // ------------------------------------------------------------------ activation hook

    /**
     * Fires when a player right-clicks (uses) a block in the world.
     * We filter to Button and Lever only.
     */
    private void registerActivationHook() {
        UseBlockCallback.EVENT.register((player, world, hand, hitResult) -> {
            // Every exit, including these filters, returns the same result as the final return.
            // This listener only records and never changes how the use is handled.
            if (world.method_8608()) return class_1269.field_5811;
            if (!(player instanceof class_3222 sp)) return class_1269.field_5811;

            class_2338 pos   = hitResult.method_17777();
            class_2680 state = world.method_8320(pos);
            String     type  = classifyActivation(state);

            if (type == null) return class_1269.field_5811; // Not a button or lever

            // Pressure plates are not event-driven — they are polled.
            if (type.equals("pressure_plate")) return class_1269.field_5811;

            String id      = class_7923.field_41175.method_10221(state.method_26204()).toString();
            // The state was read before the use is applied, so a lever's new state is predicted by
            // flipping it. Only on or off is known here, so signal is reported as 15 or 0.
            boolean powered = resolveNextPoweredState(state, type);

            enqueueActivation(new BlockEvent(
                    System.currentTimeMillis(), sp.method_5477().getString(),
                    pos.method_10263(), pos.method_10264(), pos.method_10260(),
                    id, type, powered, powered ? 15 : 0));

            LOGGER.debug("[LanroTor] Activation: {} {} {} at ({},{},{})",
                    sp.method_5477().getString(), type,
                    powered ? "ON" : "OFF",
                    pos.method_10263(), pos.method_10264(), pos.method_10260());

            // PASS so vanilla still processes the block use.
            return class_1269.field_5811;
        });
    }

    // ------------------------------------------------------------------ break hook

    /**
     * Fires after a player finishes breaking any block.
     */
    private void registerBreakHook() {
        PlayerBlockBreakEvents.AFTER.register((world, player, pos, state, blockEntity) -> {
            if (world.method_8608()) return;
            if (!(player instanceof class_3222 sp)) return;

            // The plate key is removed before enqueuing. A plate placed here later is then
            // rediscovered by the scan with a fresh baseline instead of being diffed against the
            // old one.
            String id = class_7923.field_41175.method_10221(state.method_26204()).toString();

            // Clean up any tracked plate state for this position
            plateStates.remove(pos.method_10063());

            enqueueBreak(new BlockBreakEvent(
                    System.currentTimeMillis(), sp.method_5477().getString(),
                    pos.method_10263(), pos.method_10264(), pos.method_10260(),
                    id));

            LOGGER.debug("[LanroTor] Break: {} broke {} at ({},{},{})",
                    sp.method_5477().getString(), id,
                    pos.method_10263(), pos.method_10264(), pos.method_10260());
        });
    }

    // ------------------------------------------------------------------ pressure plate polling

    /**
     * Every server tick, scan blocks around each online player and update pressure-plate states.
     * Only nearby plates (within PLATE_SCAN_RADIUS) are discovered by the scan.
     */
    private void registerPlateTickHook() {
        // Runs at the end of every server tick for every level. Scanning before polling gives a
        // newly found plate a baseline equal to its current state, so it fires nothing until a
        // later tick changes it.
        ServerTickEvents.END_SERVER_TICK.register(srv -> {
            for (class_3218 level : srv.method_3738()) {
                scanNearbyPlates(level);
                pollWatchedPlates(level);
            }
        });
    }

    /**
     * For every online player in this level, find pressure plates within PLATE_SCAN_RADIUS and
     * add them to {@link #plateStates} if not already tracked (gives us a baseline snapshot).
     */
    private void scanNearbyPlates(class_3218 level) {
        // Per player per tick this walks (2·4+1) × 3 × (2·4+1) = 243 positions, from one layer
        // below to one above the player's position. Already-watched keys are skipped before any
        // block state is read.
        for (class_3222 sp : level.method_18456()) {
            class_2338 center = sp.method_24515();
            int r = PLATE_SCAN_RADIUS;
            for (int dx = -r; dx <= r; dx++) {
                for (int dy = -1; dy <= 1; dy++) {
                    for (int dz = -r; dz <= r; dz++) {
                        class_2338 pos = center.method_10069(dx, dy, dz);
                        long key = pos.method_10063();
                        if (plateStates.containsKey(key)) continue; // already watching
                        class_2680 state = level.method_8320(pos);
                        if (state.method_26204() instanceof class_2231) {
                            plateStates.put(key, snapshotOf(state));
                        }
                    }
                }
            }
        }
    }

    /**
     * Check every watched plate position for a change in state.
     * If changed, enqueue a {@link BlockEvent}; positions that no longer hold a plate are dropped.
     */
    private void pollWatchedPlates(class_3218 level) {
        // Keys carry no level, so this loop runs once per level over the same map. A key is
        // dropped only when no level has a class_2231 block at that position. Iterating
        // a ConcurrentHashMap tolerates the remove and put calls made inside the loop.
        for (Map.Entry<Long, PlateSnapshot> entry : plateStates.entrySet()) {
            class_2338 pos = class_2338.method_10092(entry.getKey());
            class_2680 state = level.method_8320(pos);

            // No plate at this position in this level — stop watching once no level holds one
            if (!(state.method_26204() instanceof class_2231)) {
                if (!plateInAnyLevel(pos)) plateStates.remove(entry.getKey());
                continue;
            }

            PlateSnapshot now  = snapshotOf(state);
            PlateSnapshot prev = entry.getValue();

            // Either difference fires an event. A plate whose signal goes from 3 to 7 while
            // staying powered still produces one.
            boolean poweredChanged = now.powered() != prev.powered();
            boolean signalChanged  = now.signal()  != prev.signal();

            if (!poweredChanged && !signalChanged) continue;

            // Update snapshot before enqueuing to avoid double-fire on next tick
            plateStates.put(entry.getKey(), now);

            String id     = class_7923.field_41175.method_10221(state.method_26204()).toString();
            String player = resolvePresser(level, pos, state, now.powered());

            enqueueActivation(new BlockEvent(
                    System.currentTimeMillis(), player,
                    pos.method_10263(), pos.method_10264(), pos.method_10260(),
                    id, "pressure_plate", now.powered(), now.signal()));

            LOGGER.debug("[LanroTor] PressurePlate {} signal={} at ({},{},{}) by {}",
                    now.powered() ? "ON" : "OFF", now.signal(),
                    pos.method_10263(), pos.method_10264(), pos.method_10260(),
                    player);
        }
    }

    private boolean plateInAnyLevel(class_2338 pos) {
        for (class_3218 level : server.method_3738())
            if (level.method_8320(pos).method_26204() instanceof class_2231) return true;
        return false;
    }

    /**
     * Returns the username of whoever is on the plate, or "mob"/"item" if no player,
     * or "" if the plate just turned OFF (nobody to attribute it to).
     */
    private String resolvePresser(class_3218 level, class_2338 pos,
                                   class_2680 state,
                                   boolean nowPowered) {
        // OFF transitions are never attributed, so their player is always empty.
        if (!nowPowered) return "";

        boolean isWooden  = !(state.method_26204() instanceof class_2557)
                          && isWoodenPlate(state);
        boolean isWeighted = state.method_26204() instanceof class_2557;

        // The box covers the plate's full footprint and is half a block high. For a plate at (10,
        // 64, -3) it spans x 10–11, y 64–64.5 and z -3 to -2.
        class_238 box = new class_238(pos.method_10263(), pos.method_10264(), pos.method_10260(),
                pos.method_10263() + 1.0, pos.method_10264() + 0.5, pos.method_10260() + 1.0);
        // Only entities for which method_5805 returns true are kept.
        List<class_1297> entities = level.method_8333(null, box, class_1297::method_5805);

        // Players first
        for (class_1297 e : entities) {
            // Priority order is any player first, then any class_1309 as "mob", and only then
            // other entities.
            if (e instanceof class_3222 sp) return sp.method_5477().getString();
        }
        // Then living mobs
        for (class_1297 e : entities) {
            if (e instanceof class_1309) return "mob";
        }
        // Wooden plates also react to items and other entities.
        if (isWooden && !isWeighted) {
            // Only plates that are not class_2557 and pass isWoodenPlate reach here. Any remaining
            // entity counts as "item", whether it is a class_1542 or not.
            for (class_1297 e : entities) {
                if (e instanceof class_1542) return "item";
            }
            // Non-player/non-mob entity (e.g. arrow, boat) — still attribute generically
            if (!entities.isEmpty()) return "item";
        }

        // A powered plate with nothing found in the box also gets an empty player.
        return "";
    }

    /** True for plates other than stone and polished blackstone. */
    private boolean isWoodenPlate(class_2680 state) {
        // Compared by path only, so a plate from any namespace whose path is not one of these two
        // counts as wooden.
        String id = class_7923.field_41175.method_10221(state.method_26204()).method_12832();
        return !id.equals("stone_pressure_plate") && !id.equals("polished_blackstone_pressure_plate");
    }

    // ------------------------------------------------------------------ public start-watching API

    /**
     * Explicitly register a pressure plate to watch even before any player is nearby.
     */
    public void watchPressurePlate(int x, int y, int z) {
        class_2338 pos = new class_2338(x, y, z);
        long key = pos.method_10063();
        if (plateStates.containsKey(key)) return; // already watching
        // Read initial state so the first poll diff doesn't produce a spurious event
        for (class_3218 level : server.method_3738()) {
            class_2680 state = level.method_8320(pos);
            if (state.method_26204() instanceof class_2231) {
                plateStates.put(key, snapshotOf(state));
                LOGGER.debug("[LanroTor] Watching pressure plate at ({},{},{})", x, y, z);
                return;
            }
        }
        // Not a plate in any level — store an empty snapshot
        plateStates.put(key, new PlateSnapshot(false, 0));
    }

    // ------------------------------------------------------------------ public API for scripts

    /**
     * Returns true if the pressure plate at the given block position is currently powered (ON).
     * Lazily starts watching the plate if it was never registered.
     */
    public boolean isPlatePowered(int x, int y, int z) {
        long key = class_2338.method_10064(x, y, z);
        PlateSnapshot snap = plateStates.get(key);
        // A tracked plate answers from its snapshot, which reflects the state as of the last poll.
        if (snap != null) return snap.powered();
        // Not yet tracked — watch it now and read state directly
        watchPressurePlate(x, y, z);
        // After watchPressurePlate the value is read live. With no plate in any level the answer
        // is false, and the (false, 0) placeholder answers repeat calls until the next poll
        // removes it.
        for (class_3218 level : server.method_3738()) {
            class_2680 state =
                    level.method_8320(new class_2338(x, y, z));
            if (state.method_26204() instanceof class_2231) {
                return readPowered(state);
            }
        }
        return false;
    }

    /**
     * Returns the redstone signal strength (0–15) of the pressure plate at the given position.
     * Lazily starts watching the plate if it was never registered.
     */
    public int getPlateSignal(int x, int y, int z) {
        long key = class_2338.method_10064(x, y, z);
        PlateSnapshot snap = plateStates.get(key);
        if (snap != null) return snap.signal();
        // Not yet tracked — watch it now and read state directly
        watchPressurePlate(x, y, z);
        for (class_3218 level : server.method_3738()) {
            class_2680 state =
                    level.method_8320(new class_2338(x, y, z));
            if (state.method_26204() instanceof class_2231) {
                return readSignal(state);
            }
        }
        return 0;
    }

    /**
     * Query the activation queue (buttons/levers/pressure plates).
     *
     * For each entry:
     * • DROP  — timestamp < since → permanently deleted (expired, never returned again)
     * • SKIP  — any other filter fails → stays in queue for future polls
     * • HIT   — all filters pass → returned to caller; consumed only when consume=true
     *
     * @param since milliseconds since epoch (0 = no lower bound)
     */
    public List<BlockEvent> query(String player, Integer x, Integer y, Integer z, String type, long since, boolean consume) {
        return drainQueue(activationQueue, e -> {
            // since <= 0 turns expiry off. DROP is checked before every other filter, so an event
            // older than since is deleted even when it would fail the player, position or type
            // filter, and no later query can see it.
            if (since > 0 && e.timestamp() < since) return Match.DROP;
            if (player != null && !player.equals(e.player())) return Match.SKIP;
            // Integer filters are unboxed for the comparison. Null means any value.
            if (x      != null && e.x() != x)   return Match.SKIP;
            if (y      != null && e.y() != y)   return Match.SKIP;
            if (z      != null && e.z() != z)   return Match.SKIP;
            if (type   != null && !type.equals(e.type())) return Match.SKIP;
            return Match.HIT;
        }, consume);
    }

    /** Remove all entries from the activation queue. */
    public void clearAll() {
        activationQueue.clear();
    }

    /**
     * Query the block-break queue.
     *
     * blockId matching:
     * • Contains ":" → exact registry ID match
     * • No colon     → substring match  (e.g. "diamond" matches diamond_block, diamond_ore)
     *
     * @param since milliseconds since epoch (0 = no lower bound)
     */
    public List<BlockBreakEvent> queryBreaks(String player, Integer x, Integer y, Integer z,
                                              String blockId, long since, boolean consume) {
        return drainQueue(breakQueue, e -> {
            if (since > 0 && e.timestamp() < since) return Match.DROP;
            if (player  != null && !player.equals(e.player()))      return Match.SKIP;
            if (x       != null && e.x() != x)                     return Match.SKIP;
            if (y       != null && e.y() != y)                     return Match.SKIP;
            if (z       != null && e.z() != z)                     return Match.SKIP;
            if (blockId != null && !blockMatches(e.blockId(), blockId)) return Match.SKIP;
            return Match.HIT;
        }, consume);
    }

    /** Remove all entries from the block-break queue. */
    public void clearBreaks() {
        breakQueue.clear();
    }

    // ------------------------------------------------------------------ internal helpers

    private enum Match { HIT, SKIP, DROP }

    @FunctionalInterface
    private interface Matcher<T> { Match test(T event); }

    /**
     * Iterate a deque; for each entry call matcher and act:
     * • HIT  → collect result; remove from queue only when consume=true
     * • DROP → always remove (expired)
     * • SKIP → leave untouched
     */
    private <T> List<T> drainQueue(ConcurrentLinkedDeque<T> queue, Matcher<T> matcher, boolean consume) {
        List<T> result = new ArrayList<>();
        // The deque's iterator is weakly consistent. Events appended from other threads during the
        // walk may or may not be visited, and it.remove() works without locking.
        Iterator<T> it = queue.iterator();
        while (it.hasNext()) {
            T e = it.next();
            switch (matcher.test(e)) {
                case HIT  -> { result.add(e); if (consume) it.remove(); }
                case DROP -> it.remove();
                case SKIP -> {} // stay for future polls
            }
        }
        return result;
    }

    private void enqueueActivation(BlockEvent ev) {
        // Append, then trim from the head, so the queue keeps the newest MAX_QUEUE events. The
        // loop, rather than a single poll, restores the cap when several threads add at once.
        activationQueue.addLast(ev);
        while (activationQueue.size() > MAX_QUEUE) activationQueue.pollFirst();
    }

    private void enqueueBreak(BlockBreakEvent ev) {
        breakQueue.addLast(ev);
        while (breakQueue.size() > MAX_QUEUE) breakQueue.pollFirst();
    }

    /**
     * Match blockId:
     * • Filter contains ":" → the full ID must equal the filter exactly
     * • Otherwise          → filter is a substring of the full ID
     */
    private boolean blockMatches(String stored, String filter) {
        // For example, "diamond" matches "minecraft:diamond_ore", while "minecraft:stone" matches
        // only itself and not "minecraft:stone_bricks". The substring form also sees the
        // namespace, so "minecraft" matches every block in that namespace.
        return filter.contains(":") ? stored.equals(filter) : stored.contains(filter);
    }

    /**
     * Returns the type string if this block is a tracked interactive block, otherwise null.
     *  • "button"          → button block
     *  • "lever"           → lever block
     *  • "pressure_plate"  → pressure plate block (handled by the poller, not the event hook)
     */
    private String classifyActivation(class_2680 state) {
        if (state.method_26204() instanceof class_2269) return "button";
        if (state.method_26204() instanceof class_2401) return "lever";
        // Recognised here so the use hook can leave plates to the poller.
        if (state.method_26204() instanceof class_2231) return "pressure_plate";
        return null;
    }

    /**
     * Predict the powered state AFTER the interaction fires.
     *  • Button  → always becomes true
     *  • Lever   → flip the current state
     */
    private boolean resolveNextPoweredState(class_2680 state, String type) {
        return switch (type) {
            case "button" -> true;
            // Reached only for types other than button and lever, and reports the current state
            // unchanged.
            case "lever"  -> !readPowered(state);
            default       -> readPowered(state);
        };
    }

    /** Read the current powered state from any supported block state. */
    private boolean readPowered(class_2680 state) {
        // Boolean properties are tried first. The integer one counts as powered when above 0, so
        // signal 1 is ON.
        if (state.method_28498(class_2741.field_12484)) return state.method_11654(class_2741.field_12484);
        if (state.method_28498(class_2741.field_12515)) return state.method_11654(class_2741.field_12515);
        if (state.method_28498(class_2741.field_12511)) return state.method_11654(class_2741.field_12511) > 0;
        return false;
    }

    /** Read the redstone output signal (0–15) from a block state. */
    private int readSignal(class_2680 state) {
        // The order is the reverse of readPowered. The integer property is returned as is, and a
        // boolean one maps to 15 or 0.
        if (state.method_28498(class_2741.field_12511)) return state.method_11654(class_2741.field_12511);
        if (state.method_28498(class_2741.field_12484)) return state.method_11654(class_2741.field_12484) ? 15 : 0;
        if (state.method_28498(class_2741.field_12515)) return state.method_11654(class_2741.field_12515) ? 15 : 0;
        return 0;
    }

    /** Build a snapshot from a live plate state. */
    private PlateSnapshot snapshotOf(class_2680 state) {
        return new PlateSnapshot(readPowered(state), readSignal(state));
    }
}
