// Plain stand-in for Minecraft's ServerPlayerEntity (class_3222) (Minecraft cannot be had here); not Minecraft's code.
package net.minecraft;

import net.fabricmc.fabric.api.event.player.PlayerBlockBreakEvents;
import net.fabricmc.fabric.api.event.player.UseBlockCallback;

import java.util.function.BiConsumer;

/** A player; what it is sent is printed as "[NAME] text". */
public class class_3222 extends class_1657 {
    private class_1934 gameMode = class_1934.field_9215;
    /** Where what the player is sent goes when a client plays this player (class_310); null: printed. */
    public volatile BiConsumer<class_2561, Boolean> connection;

    public class_3222(class_3218 world, String name) { super(name, world, 0.5, 64, 0.5); }

    public boolean method_7336(class_1934 mode) {
        if (mode == gameMode) return false;
        gameMode = mode;
        return true;
    }
    public class_1934 gameMode() { return gameMode; }
    public class_3218 method_51469() { return world; }
    public void method_43496(class_2561 message) { method_7353(message, false); }
    @Override public void method_7353(class_2561 message, boolean overlay) {
        BiConsumer<class_2561, Boolean> c = connection;
        if (c != null) c.accept(message, overlay);
        else System.out.println("[" + method_5477().getString() + "] " + message.getString());
    }

    /** Right-click on a block: UseBlockCallback, then, when it passes, the block's own use. */
    public void useBlock(class_2338 pos) {
        class_2680 state = world.method_8320(pos);
        if (UseBlockCallback.EVENT.invoker().interact(this, world, class_1268.field_5808, new class_3965(pos)) != class_1269.field_5811) return;
        class_2680 used = state.method_26204().onUse(state);
        if (used != state) world.method_8652(pos, used, 3);
    }

    /** The block becomes air, then PlayerBlockBreakEvents.AFTER. */
    public void breakBlock(class_2338 pos) {
        class_2680 state = world.method_8320(pos);
        world.method_8652(pos, class_7923.field_41175.method_10223(class_2960.method_60654("air")).method_9564(), 3);
        PlayerBlockBreakEvents.AFTER.invoker().afterBlockBreak(world, this, pos, state, null);
    }
}
