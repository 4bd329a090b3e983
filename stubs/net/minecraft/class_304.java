// Plain stand-in for Minecraft's KeyBinding (class_304) (Minecraft cannot be had here); not Minecraft's code.
package net.minecraft;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** A hotkey; the keyboard counts the presses of its key made while no screen is open. */
public class class_304 {
    /** The registered bindings (KeyBindingHelper.registerKeyBinding). */
    public static final List<class_304> ALL = new CopyOnWriteArrayList<>();
    private final String translationKey, category;
    private final class_3675.class_307 type;
    private final int code;
    private int presses;

    public class_304(String translationKey, class_3675.class_307 type, int code, String category) {
        this.translationKey = translationKey; this.type = type; this.code = code; this.category = category;
    }

    /** True once for each press not yet taken. */
    public boolean method_1436() {
        if (presses == 0) return false;
        presses--;
        return true;
    }

    public int code() { return code; }
    void press() { presses++; }
    @Override public String toString() { return translationKey + " (" + category + ", " + type + " " + code + ")"; }
}
