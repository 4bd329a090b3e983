// Plain stand-in for Minecraft's Keyboard (class_309) (Minecraft cannot be had here); not Minecraft's code.
package net.minecraft;

import org.lwjgl.glfw.GLFW;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Keys and typed characters go to the current screen; with no screen open a press counts for the key
 * bindings of that key, and Esc in a world opens the pause menu. The clipboard is the client's own.
 */
public class class_309 {
    private final class_310 client;
    private final Set<Integer> down = ConcurrentHashMap.newKeySet();
    private volatile String clipboard = "";

    public class_309(class_310 client) { this.client = client; }

    public void method_1455(String text) { clipboard = text == null ? "" : text; }
    public String method_1460() { return clipboard; }
    public boolean isDown(int key) { return down.contains(key); }

    /** A key event: GLFW_PRESS, GLFW_RELEASE, or 2 for a held key's repeat. */
    public void onKey(int key, int action, int mods) {
        if (action == GLFW.GLFW_RELEASE) { down.remove(key); return; }
        down.add(key);
        class_437 s = client.field_1755;
        if (s != null) s.method_25404(key, 0, mods);
        else if (key == GLFW.GLFW_KEY_ESCAPE && client.field_1687 != null) client.method_1507(new class_433());
        else if (action == GLFW.GLFW_PRESS) for (class_304 k : class_304.ALL) if (k.code() == key) k.press();
    }

    public void onChar(char c, int mods) {
        class_437 s = client.field_1755;
        if (s != null) s.method_25400(c, mods);
    }
}
