// Plain stand-in for Minecraft's TextColor (class_5251) (Minecraft cannot be had here); not Minecraft's code.
package net.minecraft;

public record class_5251(int rgb) {
    public static class_5251 method_27717(int rgb) { return new class_5251(rgb & 0xFFFFFF); }
    public static class_5251 method_27718(class_124 formatting) { return new class_5251(formatting.rgb); }
}
