// Plain stand-in for Fabric API's ServerTickEvents (the real Fabric API cannot be had here); not Fabric's code.
package net.fabricmc.fabric.api.event.lifecycle.v1;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.server.MinecraftServer;

public final class ServerTickEvents {
    public static final Event<EndTick> END_SERVER_TICK = new Event<>(ls -> s -> ls.forEach(l -> l.onEndTick(s)));

    public interface EndTick { void onEndTick(MinecraftServer server); }
}
