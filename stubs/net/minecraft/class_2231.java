// Plain stand-in for Minecraft's AbstractPressurePlateBlock (class_2231) (Minecraft cannot be had here); not Minecraft's code.
package net.minecraft;

/** A plate: the world sets its state each tick from whether a player stands on it. */
public abstract class class_2231 extends class_2248 {
    protected class_2231(class_2769<?> property) { super(property); }

    public abstract class_2680 pressed(class_2680 state, boolean pressed);
}
