// Plain stand-in for Minecraft's Entity (class_1297) (Minecraft cannot be had here); not Minecraft's code.
package net.minecraft;

public class class_1297 {
    private final String name;
    protected class_3218 world;
    private double x, y, z;
    private float yaw, pitch;

    public class_1297(String name, class_3218 world, double x, double y, double z) {
        this.name = name; this.world = world; this.x = x; this.y = y; this.z = z;
    }

    public class_2561 method_5477() { return class_2561.method_43470(name); }
    /**
     * This stub counts every entity as alive; Minecraft's Entity reports false once the entity has
     * been removed.
     */
    public boolean method_5805() { return true; }
    public void method_5859(double x, double y, double z) { this.x = x; this.y = y; this.z = z; }
    public double method_23317() { return x; }
    public double method_23318() { return y; }
    public double method_23321() { return z; }
    public float method_36454() { return yaw; }
    public float method_36455() { return pitch; }
    public class_2338 method_24515() { return new class_2338((int) Math.floor(x), (int) Math.floor(y), (int) Math.floor(z)); }

    /** The space the entity takes: 0.6 wide, 1.8 high. */
    public class_238 boundingBox() { return new class_238(x - 0.3, y, z - 0.3, x + 0.3, y + 1.8, z + 0.3); }
}
