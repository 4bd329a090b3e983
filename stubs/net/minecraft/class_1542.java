// Plain stand-in for Minecraft's ItemEntity (class_1542) (Minecraft cannot be had here); not Minecraft's code.
package net.minecraft;

public class class_1542 extends class_1297 {
    public class_1542(class_3218 world, double x, double y, double z) { super("Item", world, x, y, z); }
}
