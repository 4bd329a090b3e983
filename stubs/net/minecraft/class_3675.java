// Plain stand-in for Minecraft's InputUtil (class_3675) (Minecraft cannot be had here); not Minecraft's code.
package net.minecraft;

public final class class_3675 {
    /** The kind of code a key binding names: field_1668 is a keyboard key (a GLFW key code). */
    public enum class_307 { field_1668 }
}
