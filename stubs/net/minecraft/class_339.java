// Plain stand-in for Minecraft's ClickableWidget (class_339) (Minecraft cannot be had here); not Minecraft's code.
package net.minecraft;

/** A widget at a position and size; hovered while the pointer is over it, clicked by a left press over it. */
public abstract class class_339 {
    private final int x, y;
    protected int field_22758, field_22759;
    private final class_2561 message;
    private boolean hovered;

    public class_339(int x, int y, int width, int height, class_2561 message) {
        this.x = x; this.y = y; field_22758 = width; field_22759 = height; this.message = message;
    }

    public int method_46426() { return x; }
    public int method_46427() { return y; }
    public boolean method_49606() { return hovered; }

    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        hovered = over(mouseX, mouseY);
        method_48579(context, mouseX, mouseY, delta);
    }
    protected abstract void method_48579(class_332 context, int mouseX, int mouseY, float delta);

    public boolean method_25402(double mouseX, double mouseY, int button) {
        if (button != 0 || !over(mouseX, mouseY)) return false;
        method_25348(mouseX, mouseY);
        return true;
    }
    public void method_25348(double mouseX, double mouseY) {}

    protected abstract void method_47399(class_6382 builder);
    protected void method_37021(class_6382 builder) {}

    private boolean over(double mx, double my) { return mx >= x && my >= y && mx < x + field_22758 && my < y + field_22759; }
}
