// Plain stand-in for Minecraft's LeverBlock (class_2401) (Minecraft cannot be had here); not Minecraft's code.
package net.minecraft;

public class class_2401 extends class_2341 {
    public class_2401() { super(class_2741.field_12484); }

    @Override public class_2680 onUse(class_2680 state) {
        return state.method_11657(class_2741.field_12484, !state.method_11654(class_2741.field_12484));
    }
}
