// Plain stand-in for Minecraft's Item (class_1792) (Minecraft cannot be had here); not Minecraft's code.
package net.minecraft;

/** An item: its id and the colour its plain icon is drawn in. */
public record class_1792(String id, int color) implements class_1935 {
    @Override public class_1792 item() { return this; }
}
