// Plain stand-in for Minecraft's Block (class_2248) (Minecraft cannot be had here); not Minecraft's code.
package net.minecraft;

import java.util.HashMap;
import java.util.Map;

public class class_2248 {
    private final class_2680 defaultState;

    public class_2248(class_2769<?>... properties) {
        Map<class_2769<?>, Comparable<?>> m = new HashMap<>();
        for (class_2769<?> p : properties) m.put(p, p.defaultValue());
        defaultState = new class_2680(this, Map.copyOf(m));
    }

    public class_2680 method_9564() { return defaultState; }

    /** What a right-click does to this block's state: nothing, but for levers and buttons. */
    public class_2680 onUse(class_2680 state) { return state; }

    @Override public String toString() { return "Block{" + class_7923.field_41175.method_10221(this) + "}"; }
}
