// Plain stand-in for Minecraft's WallMountedBlock (class_2341) (Minecraft cannot be had here); not Minecraft's code.
package net.minecraft;

public abstract class class_2341 extends class_2248 {
    protected class_2341(class_2769<?>... properties) { super(properties); }
}
