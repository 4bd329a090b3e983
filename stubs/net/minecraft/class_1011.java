// Plain stand-in for Minecraft's NativeImage (class_1011) (Minecraft cannot be had here); not Minecraft's code.
package net.minecraft;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.imageio.ImageIO;

/** A decoded image, held as a BufferedImage. */
public class class_1011 implements AutoCloseable {
    private final BufferedImage image;

    public class_1011(BufferedImage image) { this.image = image; }

    /** Reads a PNG; anything else is refused, as the game refuses it. */
    public static class_1011 method_4309(InputStream in) throws IOException {
        byte[] b = in.readAllBytes();
        BufferedImage img = b.length > 8 && b[1] == 'P' && b[2] == 'N' && b[3] == 'G' ? ImageIO.read(new ByteArrayInputStream(b)) : null;
        if (img == null) throw new IOException("Bad PNG");
        return new class_1011(img);
    }

    public BufferedImage image() { return image; }
    @Override public void close() {}
}
