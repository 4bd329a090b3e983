// Plain stand-in for Fabric API's HudRenderCallback (the real Fabric API cannot be had here); not Fabric's code.
package net.fabricmc.fabric.api.client.rendering.v1;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.class_332;
import net.minecraft.class_9779;

/** Called each frame while the client is in a world, after the game's own HUD. */
public interface HudRenderCallback {
    Event<HudRenderCallback> EVENT = new Event<>(ls -> (g, t) -> ls.forEach(l -> l.onHudRender(g, t)));

    void onHudRender(class_332 drawContext, class_9779 tickCounter);
}
