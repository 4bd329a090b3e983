// Plain stand-in for Minecraft's PlayerEntity (class_1657) (Minecraft cannot be had here); not Minecraft's code.
package net.minecraft;

public abstract class class_1657 extends class_1309 {
    private final class_1702 hunger = new class_1702();

    protected class_1657(String name, class_3218 world, double x, double y, double z) { super(name, world, x, y, z); }

    public class_1702 method_7344() { return hunger; }
    /** A chat line, or with overlay the action bar / title. */
    public abstract void method_7353(class_2561 message, boolean overlay);
}
