// Plain stand-in for Minecraft's MessageType (class_2556) (Minecraft cannot be had here); not Minecraft's code.
package net.minecraft;

public final class class_2556 {
    /** The parameters of a message: unused by the mod. */
    public static final class class_7602 {}
}
