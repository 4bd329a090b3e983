// Plain stand-in for Minecraft's GameMenuScreen (class_433) (Minecraft cannot be had here); not Minecraft's code.
package net.minecraft;

/** The pause menu that Esc opens in a world: a title over the darkened world, and the widgets added to it. */
public class class_433 extends class_437 {
    public class_433() { super(class_2561.method_43470("Game Menu")); }

    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        method_25420(context, mouseX, mouseY, delta);
        String t = title().getString();
        context.method_51433(field_22793, t, (field_22789 - field_22793.method_1727(t)) / 2, 40, 0xFFFFFFFF, true);
        super.method_25394(context, mouseX, mouseY, delta);
    }
}
