// Plain stand-in for Fabric API's ClientTickEvents (the real Fabric API cannot be had here); not Fabric's code.
package net.fabricmc.fabric.api.client.event.lifecycle.v1;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.class_310;

public final class ClientTickEvents {
    public static final Event<StartTick> START_CLIENT_TICK = new Event<>(ls -> c -> ls.forEach(l -> l.onStartTick(c)));
    public static final Event<EndTick> END_CLIENT_TICK = new Event<>(ls -> c -> ls.forEach(l -> l.onEndTick(c)));

    public interface StartTick { void onStartTick(class_310 client); }
    public interface EndTick { void onEndTick(class_310 client); }
}
