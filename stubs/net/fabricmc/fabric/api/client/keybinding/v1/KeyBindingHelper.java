// Plain stand-in for Fabric API's KeyBindingHelper (the real Fabric API cannot be had here); not Fabric's code.
package net.fabricmc.fabric.api.client.keybinding.v1;

import net.minecraft.class_304;

public final class KeyBindingHelper {
    /** Adds the binding to those the stand-in keyboard counts presses for. */
    public static class_304 registerKeyBinding(class_304 keyBinding) {
        class_304.ALL.add(keyBinding);
        return keyBinding;
    }
}
