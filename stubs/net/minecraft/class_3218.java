// Plain stand-in for Minecraft's ServerWorld (class_3218) (Minecraft cannot be had here); not Minecraft's code.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;

/** Block states by position (air where nothing was set), time of day, difficulty, seed, players. */
public class class_3218 extends class_1937 {
    private static final class_2680 AIR = class_7923.field_41175.method_10223(class_2960.method_60654("air")).method_9564();

    private final Map<Long, class_2680> blocks = new ConcurrentHashMap<>();
    private final Map<Long, Integer> pressedButtons = new ConcurrentHashMap<>();
    private final List<class_3222> players = new CopyOnWriteArrayList<>();
    private final class_5321<class_1937> key;
    private final long seed;
    private volatile long timeOfDay;

    public class_3218(long seed) { this(seed, "overworld"); }
    public class_3218(long seed, String name) { this.seed = seed; this.key = new class_5321<>(class_2960.method_60654(name)); }

    @Override public class_2680 method_8320(class_2338 pos) { return blocks.getOrDefault(pos.method_10063(), AIR); }

    /**
     * flags is ignored in this stub, so no neighbour updates or client notices follow, unlike
     * Minecraft.
     */
    public boolean method_8652(class_2338 pos, class_2680 state, int flags) {
        long key = pos.method_10063();
        class_2680 old = state.equals(AIR) ? blocks.remove(key) : blocks.put(key, state);
        if (state.method_26204() instanceof class_2269 && state.method_11654(class_2741.field_12484))
            pressedButtons.put(key, class_2269.PRESS_TICKS);
        return !state.equals(old == null ? AIR : old);
    }

    public void method_29199(long time) { timeOfDay = time; }
    public long method_8532() { return timeOfDay; }
    /**
     * Difficulty is fixed at EASY in this stub, unlike Minecraft, where it follows the world's
     * setting.
     */
    public class_1267 method_8407() { return class_1267.EASY; }
    public long method_8412() { return seed; }
    public class_5321<class_1937> method_27983() { return key; }
    public List<class_3222> method_18456() { return players; }

    public List<class_1297> method_8333(class_1297 except, class_238 box, Predicate<? super class_1297> predicate) {
        List<class_1297> out = new ArrayList<>();
        // Only players are searched in this stub, unlike Minecraft, which checks every entity.
        for (class_1297 e : players)
            if (e != except && e.boundingBox().intersects(box) && predicate.test(e)) out.add(e);
        return out;
    }

    /** One game tick: time goes on, pressed buttons count down, plates follow who stands on them. */
    public void tick() {
        timeOfDay++;
        pressedButtons.replaceAll((k, t) -> t - 1);
        pressedButtons.forEach((k, t) -> {
            if (t > 0) return;
            pressedButtons.remove(k);
            class_2680 s = blocks.get(k);
            if (s != null && s.method_26204() instanceof class_2269) blocks.put(k, s.method_11657(class_2741.field_12484, false));
        });
        blocks.forEach((k, s) -> {
            if (!(s.method_26204() instanceof class_2231 plate)) return;
            class_2338 pos = class_2338.method_10092(k);
            boolean on = players.stream().anyMatch(p -> p.method_5805() && p.method_24515().equals(pos));
            blocks.put(k, plate.pressed(s, on));
        });
    }
}
