// Plain stand-in for Minecraft's MutableText (class_5250) (Minecraft cannot be had here); not Minecraft's code.
package net.minecraft;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

public class class_5250 implements class_2561 {
    private static Map<String, String> lang;
    private final String text;
    private String key;
    private class_2583 style;

    public class_5250(String text, class_2583 style) { this.text = text; this.style = style; }

    /** A text whose string is key's entry in the mods' assets/<mod id>/lang/en_us.json (the key itself when none has it). */
    static class_5250 translatable(String key) {
        class_5250 t = new class_5250(key, class_2583.field_24360);
        t.key = key;
        return t;
    }

    public class_5250 method_10862(class_2583 style) { this.style = style; return this; }
    public class_2583 getStyle() { return style; }
    @Override public String getString() { return key == null ? text : lang().getOrDefault(key, key); }
    @Override public String toString() { return getString(); }

    /**
     * Unlike the game, which reads the selected language over en_us and includes its own strings,
     * this reads only each mod's en_us.json, once, and keeps that map; a read error leaves only
     * the entries loaded before it.
     */
    private static synchronized Map<String, String> lang() {
        if (lang != null) return lang;
        lang = new HashMap<>();
        try {
            ClassLoader cl = class_5250.class.getClassLoader();
            Enumeration<URL> mods = cl.getResources("fabric.mod.json");
            while (mods.hasMoreElements()) {
                String id;
                try (var r = new InputStreamReader(mods.nextElement().openStream(), StandardCharsets.UTF_8)) {
                    id = JsonParser.parseReader(r).getAsJsonObject().get("id").getAsString();
                }
                try (InputStream in = cl.getResourceAsStream("assets/" + id + "/lang/en_us.json")) {
                    if (in == null) continue;
                    for (Map.Entry<String, JsonElement> e : JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject().entrySet())
                        lang.put(e.getKey(), e.getValue().getAsString());
                }
            }
        } catch (Exception e) {
            System.err.println("Cannot read the lang files: " + e);
        }
        return lang;
    }
}
