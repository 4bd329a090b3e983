// Plain stand-in for Fabric API's ClientLifecycleEvents (the real Fabric API cannot be had here); not Fabric's code.
package net.fabricmc.fabric.api.client.event.lifecycle.v1;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.class_310;

public final class ClientLifecycleEvents {
    public static final Event<ClientStopping> CLIENT_STOPPING = new Event<>(ls -> c -> ls.forEach(l -> l.onClientStopping(c)));

    public interface ClientStopping { void onClientStopping(class_310 client); }
}
