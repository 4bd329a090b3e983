// Plain stand-in for Minecraft's PlayerManager (class_3324) (Minecraft cannot be had here); not Minecraft's code.
package net.minecraft;

import net.fabricmc.fabric.api.message.v1.ServerMessageEvents;
import net.minecraft.server.MinecraftServer;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** The online players; a broadcast fires GAME_MESSAGE and reaches each of them. */
public class class_3324 {
    private final MinecraftServer server;
    private final List<class_3222> players = new CopyOnWriteArrayList<>();

    public class_3324(MinecraftServer server) { this.server = server; }

    public class_3222 method_14566(String name) {
        for (class_3222 p : players) if (p.method_5477().getString().equalsIgnoreCase(name)) return p;
        return null;
    }
    public List<class_3222> method_14571() { return players; }
    public int method_14574() { return players.size(); }

    public void method_43514(class_2561 message, boolean overlay) {
        ServerMessageEvents.GAME_MESSAGE.invoker().onGameMessage(server, message, overlay);
        for (class_3222 p : players) p.method_7353(message, overlay);
    }

    /** A player joins the overworld (or leaves it); everyone is told, as the game does. */
    public class_3222 join(String name) {
        class_3222 p = method_14566(name);
        if (p != null) return p;
        p = new class_3222(server.method_30002(), name);
        players.add(p);
        server.method_30002().method_18456().add(p);
        method_43514(class_2561.method_43470("§e" + name + " joined the game"), false);
        return p;
    }
    public void leave(String name) {
        class_3222 p = method_14566(name);
        if (p == null) return;
        players.remove(p);
        p.method_51469().method_18456().remove(p);
        method_43514(class_2561.method_43470("§e" + name + " left the game"), false);
    }
}
