// Plain stand-in for Minecraft's World (class_1937) (Minecraft cannot be had here); not Minecraft's code.
package net.minecraft;

public abstract class class_1937 {
    public boolean method_8608() { return false; }
    public abstract class_2680 method_8320(class_2338 pos);
}
