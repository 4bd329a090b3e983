// Plain stand-in for Minecraft's ClientWorld (class_638) (Minecraft cannot be had here); not Minecraft's code.
package net.minecraft;

/** The world as the client sees it: the server's world it plays in. */
public class class_638 extends class_1937 {
    private final class_3218 world;

    public class_638(class_3218 world) { this.world = world; }

    @Override public boolean method_8608() { return true; }
    @Override public class_2680 method_8320(class_2338 pos) { return world.method_8320(pos); }
}
