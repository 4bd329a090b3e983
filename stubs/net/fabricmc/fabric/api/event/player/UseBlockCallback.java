// Plain stand-in for Fabric API's UseBlockCallback (the real Fabric API cannot be had here); not Fabric's code.
package net.fabricmc.fabric.api.event.player;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.class_1268;
import net.minecraft.class_1269;
import net.minecraft.class_1657;
import net.minecraft.class_1937;
import net.minecraft.class_3965;

public interface UseBlockCallback {
    /** The first listener that does not PASS decides the result. */
    Event<UseBlockCallback> EVENT = new Event<>(ls -> (player, world, hand, hit) -> {
        for (UseBlockCallback l : ls) {
            class_1269 r = l.interact(player, world, hand, hit);
            if (r != class_1269.field_5811) return r;
        }
        return class_1269.field_5811;
    });

    class_1269 interact(class_1657 player, class_1937 world, class_1268 hand, class_3965 hitResult);
}
