// Plain stand-in for Minecraft's IntegratedServer (class_1132) (Minecraft cannot be had here); not Minecraft's code.
package net.minecraft;

import net.minecraft.server.MinecraftServer;

import java.nio.file.Path;

/** The server a client runs for its own world (class_310.startWorld). */
public class class_1132 extends MinecraftServer {
    public class_1132(Path worldDir) { super(worldDir); }
}
