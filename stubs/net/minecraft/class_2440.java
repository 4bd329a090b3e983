// Plain stand-in for Minecraft's PressurePlateBlock (class_2440) (Minecraft cannot be had here); not Minecraft's code.
package net.minecraft;

public class class_2440 extends class_2231 {
    public class_2440() { super(class_2741.field_12484); }

    @Override public class_2680 pressed(class_2680 state, boolean pressed) { return state.method_11657(class_2741.field_12484, pressed); }
}
