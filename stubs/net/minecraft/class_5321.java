// Plain stand-in for Minecraft's RegistryKey (class_5321) (Minecraft cannot be had here); not Minecraft's code.
package net.minecraft;

public record class_5321<T>(class_2960 value) {
    public class_2960 method_29177() { return value; }
}
