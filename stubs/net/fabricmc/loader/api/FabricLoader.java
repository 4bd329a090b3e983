// Plain stand-in for Fabric loader's FabricLoader (the real loader cannot be had here); not Fabric's code.
// The game directory is the launcher's (run/ by default); entrypoints are read from fabric.mod.json.
package net.fabricmc.loader.api;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

public final class FabricLoader {
    private static final FabricLoader INSTANCE = new FabricLoader();
    private volatile Path gameDir = Path.of("run");

    public static FabricLoader getInstance() { return INSTANCE; }
    public Path getGameDir() { return gameDir; }
    /** Set by the launcher before the mod loads. */
    public void setGameDir(Path dir) { gameDir = dir.toAbsolutePath(); }

    /** Creates the classes that every fabric.mod.json on the classpath lists under entrypoints.key. */
    public <T> List<T> getEntrypoints(String key, Class<T> type) {
        List<T> out = new ArrayList<>();
        try {
            Enumeration<URL> mods = FabricLoader.class.getClassLoader().getResources("fabric.mod.json");
            while (mods.hasMoreElements()) {
                JsonObject mod;
                try (var r = new InputStreamReader(mods.nextElement().openStream(), StandardCharsets.UTF_8)) {
                    mod = JsonParser.parseReader(r).getAsJsonObject();
                }
                JsonObject eps = mod.getAsJsonObject("entrypoints");
                if (eps == null || !eps.has(key)) continue;
                for (JsonElement e : eps.getAsJsonArray(key))
                    out.add(type.cast(Class.forName(e.getAsString()).getDeclaredConstructor().newInstance()));
            }
        } catch (Exception e) {
            throw new IllegalStateException("Cannot load entrypoints '" + key + "': " + e, e);
        }
        return out;
    }
}
