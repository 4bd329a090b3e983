// Plain stand-in for Fabric API's ServerMessageEvents (the real Fabric API cannot be had here); not Fabric's code.
package net.fabricmc.fabric.api.message.v1;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.class_2168;
import net.minecraft.class_2556;
import net.minecraft.class_2561;
import net.minecraft.class_3222;
import net.minecraft.class_7471;
import net.minecraft.server.MinecraftServer;

/**
 * Only the three notify events exist here, whereas Fabric API's class also has ALLOW_ events whose
 * listeners can block a message.
 */
public final class ServerMessageEvents {
    public static final Event<ChatMessage> CHAT_MESSAGE = new Event<>(ls -> (m, s, p) -> ls.forEach(l -> l.onChatMessage(m, s, p)));
    public static final Event<GameMessage> GAME_MESSAGE = new Event<>(ls -> (s, m, o) -> ls.forEach(l -> l.onGameMessage(s, m, o)));
    public static final Event<CommandMessage> COMMAND_MESSAGE = new Event<>(ls -> (m, s, p) -> ls.forEach(l -> l.onCommandMessage(m, s, p)));

    public interface ChatMessage { void onChatMessage(class_7471 message, class_3222 sender, class_2556.class_7602 params); }
    public interface GameMessage { void onGameMessage(MinecraftServer server, class_2561 message, boolean overlay); }
    public interface CommandMessage { void onCommandMessage(class_7471 message, class_2168 source, class_2556.class_7602 params); }
}
