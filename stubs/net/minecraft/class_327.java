// Plain stand-in for Minecraft's TextRenderer (class_327) (Minecraft cannot be had here); not Minecraft's code.
package net.minecraft;

/** A fixed-pitch font: each character 6 wide, lines 9 high; § and the character after it take no room. */
public class class_327 {
    public static final int ADVANCE = 6;
    public final int field_2000 = 9;

    public int method_1727(String text) {
        String v = visible(text);
        return v.codePointCount(0, v.length()) * ADVANCE;
    }

    /** The text as drawn: without its § formatting codes. */
    public static String visible(String text) { return text == null ? "" : text.replaceAll("§(.|$)", ""); }
}
