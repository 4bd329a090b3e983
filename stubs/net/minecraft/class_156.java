// Plain stand-in for Minecraft's Util (class_156) (Minecraft cannot be had here); not Minecraft's code.
package net.minecraft;

import java.awt.Desktop;
import java.awt.GraphicsEnvironment;
import java.net.URI;

public final class class_156 {
    private static final class_158 OS = new class_158();

    public static class_158 method_668() { return OS; }

    /** The operating system's helpers. */
    public static final class class_158 {
        /** Opens the URI in the desktop's browser; with no desktop it is printed instead. */
        public void method_673(URI uri) {
            try {
                if (!GraphicsEnvironment.isHeadless() && Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
                    Desktop.getDesktop().browse(uri);
                    return;
                }
            } catch (Exception e) {
                System.err.println("Cannot open " + uri + ": " + e);
            }
            System.out.println("Open: " + uri);
        }
    }
}
