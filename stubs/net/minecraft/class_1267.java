// Plain stand-in for Minecraft's Difficulty (class_1267) (Minecraft cannot be had here); not Minecraft's code.
package net.minecraft;

public enum class_1267 {
    PEACEFUL, EASY, NORMAL, HARD;

    public String method_5460() { return name().toLowerCase(); }
}
