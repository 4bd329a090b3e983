// Plain stand-in for Minecraft's SimpleOption (class_7172) (Minecraft cannot be had here); not Minecraft's code.
package net.minecraft;

public class class_7172<T> {
    private volatile T value;

    public class_7172(T value) { this.value = value; }

    public T method_41753() { return value; }
    public void method_41748(T value) { this.value = value; }
}
