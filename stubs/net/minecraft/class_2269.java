// Plain stand-in for Minecraft's ButtonBlock (class_2269) (Minecraft cannot be had here); not Minecraft's code.
package net.minecraft;

/** Powered when used; the world releases it after {@link #PRESS_TICKS}. */
public class class_2269 extends class_2341 {
    public static final int PRESS_TICKS = 20;

    public class_2269() { super(class_2741.field_12484); }

    @Override public class_2680 onUse(class_2680 state) { return state.method_11657(class_2741.field_12484, true); }
}
