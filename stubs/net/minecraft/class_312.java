// Plain stand-in for Minecraft's Mouse (class_312) (Minecraft cannot be had here); not Minecraft's code.
package net.minecraft;

import net.fabricmc.loader.impl.MixinHeads;

import org.lwjgl.glfw.GLFW;

/** The pointer, in window pixels; presses, drags, releases and the wheel reach the current screen in GUI coordinates. */
public class class_312 {
    private final class_310 client;
    private double x, y;
    private int held = -1;

    public class_312(class_310 client) { this.client = client; }

    public double method_1603() { return x; }
    public double method_1604() { return y; }

    /** The pointer moved to (x, y); with a button held the screen gets a drag. */
    public void onMove(double x, double y) {
        double dx = (x - this.x) / scale(), dy = (y - this.y) / scale();
        this.x = x; this.y = y;
        class_437 s = client.field_1755;
        if (s != null && held >= 0) s.method_25403(guiX(), guiY(), held, dx, dy);
    }

    /** A button pressed or released (GLFW_PRESS / GLFW_RELEASE); the project's mixins run at its head. */
    public void method_1601(long window, int button, int action, int mods) {
        if (MixinHeads.run(class_312.class, "method_1601", window, button, action, mods)) return;
        if (window != client.method_22683().method_4490()) return;
        class_437 s = client.field_1755;
        if (action == GLFW.GLFW_PRESS) {
            held = button;
            if (s != null) s.method_25402(guiX(), guiY(), button);
        } else {
            if (button == held) held = -1;
            if (s != null) s.method_25406(guiX(), guiY(), button);
        }
    }

    /** The wheel turned; a positive vertical amount is away from the user (up). */
    public void onScroll(double horizontal, double vertical) {
        class_437 s = client.field_1755;
        if (s != null) s.method_25401(guiX(), guiY(), horizontal, vertical);
    }

    double guiX() { return x * client.method_22683().method_4486() / client.method_22683().method_4480(); }
    double guiY() { return y * client.method_22683().method_4502() / client.method_22683().method_4507(); }
    private double scale() { return client.method_22683().method_4480() / (double) client.method_22683().method_4486(); }
}
