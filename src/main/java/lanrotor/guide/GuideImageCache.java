package lanrotor.guide;

import java.io.ByteArrayInputStream;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import lanrotor.CraftVisualCodePy;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1011;
import net.minecraft.class_1043;
import net.minecraft.class_2960;
import net.minecraft.class_310;

/** Textures of the guides' images: each key's PNG is decoded and registered once. */
@Environment(EnvType.CLIENT)
public final class GuideImageCache {

    private record Entry(String base64, class_2960 id) {}

    private static final Map<String, Entry> CACHE = new HashMap<>();
    private static int registered;

    private GuideImageCache() {}

    /**
     * The texture id for the image under key, or null when the PNG cannot be decoded. An edited image
     * (other base64 under the same key, as in the builder's preview) is decoded again.
     */
    public static class_2960 get(String base64, String key) {
        Entry e = CACHE.get(key);
        if (e != null && e.base64().equals(base64)) return e.id();
        class_2960 id = null;
        try {
            class_1011 image = class_1011.method_4309(new ByteArrayInputStream(Base64.getDecoder().decode(base64)));
            class_2960 tex = e != null && e.id() != null ? e.id() : class_2960.method_60654("craft-visual-code-py:guide_image/" + registered++);
            class_310.method_1551().method_1531().method_4616(tex, new class_1043(image));
            id = tex;
        } catch (Exception ex) {
            CraftVisualCodePy.LOGGER.warn("[LanroTor] Cannot decode guide image {}: {}", key, ex.getMessage());
        }
        CACHE.put(key, new Entry(base64, id));
        return id;
    }
}
