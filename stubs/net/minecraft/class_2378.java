// Plain stand-in for Minecraft's Registry (class_2378) (Minecraft cannot be had here); not Minecraft's code.
package net.minecraft;

public interface class_2378<T> {
    class_2960 method_10221(T value);
    T method_10223(class_2960 id);
    boolean method_10250(class_2960 id);
}
