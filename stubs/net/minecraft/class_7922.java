// Plain stand-in for Minecraft's DefaultedRegistry (class_7922) (Minecraft cannot be had here); not Minecraft's code.
package net.minecraft;

import java.util.LinkedHashMap;
import java.util.Map;

/** Values by id; an unknown id gives the default value. */
public class class_7922<T> implements class_2378<T> {
    private final Map<class_2960, T> byId = new LinkedHashMap<>();
    private final Map<T, class_2960> ids = new LinkedHashMap<>();
    private final class_2960 defaultId;

    public class_7922(String defaultId) { this.defaultId = class_2960.method_60654(defaultId); }

    public <V extends T> V register(String id, V value) {
        byId.put(class_2960.method_60654(id), value);
        ids.put(value, class_2960.method_60654(id));
        return value;
    }

    @Override public class_2960 method_10221(T value) { return ids.getOrDefault(value, defaultId); }
    @Override public T method_10223(class_2960 id) { return byId.getOrDefault(id, byId.get(defaultId)); }
    @Override public boolean method_10250(class_2960 id) { return byId.containsKey(id); }
}
