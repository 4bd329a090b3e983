// Plain stand-in for Minecraft's Window (class_1041) (Minecraft cannot be had here); not Minecraft's code.
package net.minecraft;

import java.awt.image.BufferedImage;

/** The game window: a size in pixels, a GUI scale, and the image each frame is drawn into. */
public class class_1041 {
    private int width, height, scale;
    private BufferedImage image;

    public class_1041(int width, int height, int scale) { setSize(width, height, scale); }

    public int method_4486() { return width / scale; }
    public int method_4502() { return height / scale; }
    public int method_4480() { return width; }
    public int method_4507() { return height; }
    /** The handle that GLFW calls name this window by. */
    public long method_4490() { return 1L; }
    public int scale() { return scale; }
    public BufferedImage image() { return image; }

    void setSize(int width, int height, int scale) {
        this.width = width; this.height = height; this.scale = Math.max(1, scale);
        image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
    }
}
