// Plain stand-in for Minecraft's ClientPlayerEntity (class_746) (Minecraft cannot be had here); not Minecraft's code.
package net.minecraft;

/** The client's own player. */
public class class_746 extends class_1657 {
    public class_746(String name, class_3218 world) { super(name, world, 0.5, 64, 0.5); }

    /** Shown on this client as a message from the server is. */
    @Override public void method_7353(class_2561 message, boolean overlay) { class_310.method_1551().receive(message, overlay); }
}
