// Plain stand-in for Minecraft's HungerManager (class_1702) (Minecraft cannot be had here); not Minecraft's code.
package net.minecraft;

public class class_1702 {
    private int foodLevel = 20;

    public int method_7586() { return foodLevel; }
}
