// Plain stand-in for Minecraft's ServerCommandSource (class_2168) (Minecraft cannot be had here); not Minecraft's code.
package net.minecraft;

import net.minecraft.server.MinecraftServer;

public record class_2168(MinecraftServer server, class_1297 entity, int level, boolean silent) {
    public class_2168 method_9206(int level) { return new class_2168(server, entity, level, silent); }
    public class_2168 method_9217() { return new class_2168(server, entity, level, true); }
    public class_1297 method_9228() { return entity; }
    public class_2168 withEntity(class_1297 entity) { return new class_2168(server, entity, level, silent); }
}
