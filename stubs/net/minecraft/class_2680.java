// Plain stand-in for Minecraft's BlockState (class_2680) (Minecraft cannot be had here); not Minecraft's code.
package net.minecraft;

import java.util.HashMap;
import java.util.Map;

/** A block with values for its properties; states are compared by value. */
public record class_2680(class_2248 block, Map<class_2769<?>, Comparable<?>> values) {
    public class_2248 method_26204() { return block; }

    public <T extends Comparable<T>> boolean method_28498(class_2769<T> property) { return values.containsKey(property); }

    @SuppressWarnings("unchecked")
    public <T extends Comparable<T>> T method_11654(class_2769<T> property) {
        if (!values.containsKey(property))
            throw new IllegalArgumentException("Cannot get property " + property + " as it does not exist in " + block);
        return (T) values.get(property);
    }

    public <T extends Comparable<T>, V extends T> class_2680 method_11657(class_2769<T> property, V value) {
        method_11654(property);
        Map<class_2769<?>, Comparable<?>> m = new HashMap<>(values);
        m.put(property, value);
        return new class_2680(block, Map.copyOf(m));
    }
}
