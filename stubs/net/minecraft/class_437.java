// Plain stand-in for Minecraft's Screen (class_437) (Minecraft cannot be had here); not Minecraft's code.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

/**
 * A screen: its size in GUI coordinates and its widgets, which it draws and clicks. The input
 * methods answer whether they used the event; by default Esc closes the screen when method_25422 allows.
 */
public abstract class class_437 {
    private final class_2561 title;
    private final List<class_339> widgets = new ArrayList<>();
    private class_310 client;
    public int field_22789, field_22790;
    protected class_327 field_22793;

    protected class_437(class_2561 title) { this.title = title; }

    /** Sizes the screen, drops its widgets and runs method_25426 (class_310.method_1507 and resizes call this). */
    public void init(class_310 client, int width, int height) {
        this.client = client;
        field_22789 = width;
        field_22790 = height;
        field_22793 = client.field_1772;
        widgets.clear();
        method_25426();
    }

    public class_2561 title() { return title; }
    public List<class_339> widgets() { return widgets; }

    protected void method_25426() {}

    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        for (class_339 w : widgets) w.method_25394(context, mouseX, mouseY, delta);
    }

    /** Darkens the world behind the screen, or fills it when there is no world. */
    public void method_25420(class_332 context, int mouseX, int mouseY, float delta) {
        context.method_25294(0, 0, field_22789, field_22790, client.field_1687 != null ? 0xA0101010 : 0xFF202020);
    }

    public void method_25419() { client.method_1507(null); }
    public boolean method_25421() { return true; }
    public boolean method_25422() { return true; }

    public boolean method_25402(double mouseX, double mouseY, int button) {
        for (class_339 w : List.copyOf(widgets)) if (w.method_25402(mouseX, mouseY, button)) return true;
        return false;
    }
    public boolean method_25406(double mouseX, double mouseY, int button) { return false; }
    public boolean method_25403(double mouseX, double mouseY, int button, double deltaX, double deltaY) { return false; }
    public boolean method_25401(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) { return false; }

    public boolean method_25404(int keyCode, int scanCode, int modifiers) {
        if (keyCode == 256 && method_25422()) { method_25419(); return true; }
        return false;
    }
    public boolean method_25400(char chr, int modifiers) { return false; }
}
