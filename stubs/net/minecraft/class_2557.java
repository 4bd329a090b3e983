// Plain stand-in for Minecraft's WeightedPressurePlateBlock (class_2557) (Minecraft cannot be had here); not Minecraft's code.
package net.minecraft;

public class class_2557 extends class_2231 {
    public class_2557() { super(class_2741.field_12511); }

    @Override public class_2680 pressed(class_2680 state, boolean pressed) { return state.method_11657(class_2741.field_12511, pressed ? 15 : 0); }
}
