// Plain stand-in for Minecraft's LivingEntity (class_1309) (Minecraft cannot be had here); not Minecraft's code.
package net.minecraft;

public class class_1309 extends class_1297 {
    private float health = 20f;

    public class_1309(String name, class_3218 world, double x, double y, double z) { super(name, world, x, y, z); }

    public float method_6032() { return health; }
    public void method_6033(float health) { this.health = Math.max(0f, Math.min(health, method_6063())); }
    public float method_6063() { return 20f; }
    @Override public boolean method_5805() { return health > 0; }
}
