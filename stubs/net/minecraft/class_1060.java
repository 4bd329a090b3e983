// Plain stand-in for Minecraft's TextureManager (class_1060) (Minecraft cannot be had here); not Minecraft's code.
package net.minecraft;

/** The client's textures (class_310.method_1531): an image registered under an id is what class_332.method_25290 draws for it. */
public class class_1060 {
    public void method_4616(class_2960 id, class_1044 texture) {
        if (texture instanceof class_1043 t) class_332.TEXTURES.put(id, t.image.image());
    }
}
