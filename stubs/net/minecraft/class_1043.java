// Plain stand-in for Minecraft's NativeImageBackedTexture (class_1043) (Minecraft cannot be had here); not Minecraft's code.
package net.minecraft;

/** A texture made from an image in memory. */
public class class_1043 extends class_1044 {
    final class_1011 image;

    public class_1043(class_1011 image) { this.image = image; }
}
