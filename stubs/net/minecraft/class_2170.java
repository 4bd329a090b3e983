// Plain stand-in for Minecraft's CommandManager (class_2170) (Minecraft cannot be had here); not Minecraft's code.
package net.minecraft;

import com.mojang.brigadier.CommandDispatcher;

import net.fabricmc.fabric.api.message.v1.ServerMessageEvents;

/** Holds the dispatcher; of the game's commands it carries out "say". */
public class class_2170 {
    private final CommandDispatcher<class_2168> dispatcher = new CommandDispatcher<>();

    public class_2170() {
        dispatcher.register("say", (source, text) -> {
            ServerMessageEvents.COMMAND_MESSAGE.invoker().onCommandMessage(
                    new class_7471(class_2561.method_43470(text)), source, new class_2556.class_7602());
            String from = source.method_9228() != null ? source.method_9228().method_5477().getString() : "Server";
            class_2561 line = class_2561.method_43470("[" + from + "] " + text);
            source.server().method_3760().method_14571().forEach(p -> p.method_43496(line));
            return 1;
        });
    }

    public CommandDispatcher<class_2168> method_9235() { return dispatcher; }
}
