// Plain stand-in for Minecraft's MutableText (class_5250) (Minecraft cannot be had here); not Minecraft's code.
package net.minecraft;

public class class_5250 implements class_2561 {
    private final String text;
    private class_2583 style;

    public class_5250(String text, class_2583 style) { this.text = text; this.style = style; }

    public class_5250 method_10862(class_2583 style) { this.style = style; return this; }
    public class_2583 getStyle() { return style; }
    @Override public String getString() { return text; }
    @Override public String toString() { return text; }
}
