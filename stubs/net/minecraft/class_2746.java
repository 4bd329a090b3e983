// Plain stand-in for Minecraft's BooleanProperty (class_2746) (Minecraft cannot be had here); not Minecraft's code.
package net.minecraft;

public class class_2746 extends class_2769<Boolean> {
    public class_2746(String name) { super(name, false); }
}
