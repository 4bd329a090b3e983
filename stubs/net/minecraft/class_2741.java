// Plain stand-in for Minecraft's Properties (class_2741) (Minecraft cannot be had here); not Minecraft's code.
package net.minecraft;

public final class class_2741 {
    public static final class_2746 field_12484 = new class_2746("powered");
    public static final class_2746 field_12515 = new class_2746("enabled");
    public static final class_2758 field_12511 = new class_2758("power", 0);
}
