// Plain stand-in for Minecraft's IntProperty (class_2758) (Minecraft cannot be had here); not Minecraft's code.
package net.minecraft;

public class class_2758 extends class_2769<Integer> {
    public class_2758(String name, int min) { super(name, min); }
}
