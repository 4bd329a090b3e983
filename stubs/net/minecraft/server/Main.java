// Plain stand-in for Minecraft's dedicated-server launcher (Minecraft and Fabric cannot be had here);
// not their code. It does the game's part and no more: loads the mods' main entrypoints from
// fabric.mod.json as Fabric does, starts the server with its world under <game dir>/world, and reads
// a console on standard input that stands in for the players' hands.
package net.minecraft.server;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_2338;
import net.minecraft.class_2556;
import net.minecraft.class_2561;
import net.minecraft.class_3222;
import net.minecraft.class_7471;
import net.fabricmc.fabric.api.message.v1.ServerMessageEvents;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.concurrent.CompletableFuture;
import java.util.function.Function;

public final class Main {
    public static final String HELP = "join NAME | leave NAME | chat NAME TEXT | use NAME X Y Z | break NAME X Y Z | stop";

    public static void main(String[] args) throws Exception {
        MinecraftServer server = start(Path.of(args.length > 0 ? args[0] : "run"));
        System.out.println("Console: " + HELP);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null) {
            if (line.isBlank()) continue;
            if (line.trim().equals("stop")) break;
            System.out.println(command(server, line.trim()));
        }
        // Without a console (end of input) the server goes on until the process is stopped.
        if (line == null) Thread.currentThread().join();
        server.stop();
        System.exit(0);
    }

    /** Loads the mods (once) and starts a server whose world lies under gameDir/world. */
    public static MinecraftServer start(Path gameDir) { return start(gameDir, MinecraftServer::new); }

    /** The same with the server that create makes for that world (the client's integrated server). */
    public static <S extends MinecraftServer> S start(Path gameDir, Function<Path, S> create) {
        FabricLoader.getInstance().setGameDir(gameDir);
        initMods();
        S server = create.apply(FabricLoader.getInstance().getGameDir().resolve("world"));
        server.start();
        return server;
    }

    private static boolean modsLoaded;

    public static synchronized void initMods() {
        if (modsLoaded) return;
        modsLoaded = true;
        FabricLoader.getInstance().getEntrypoints("main", ModInitializer.class).forEach(ModInitializer::onInitialize);
    }

    /** Carries out one console line on the server thread and says what it did. */
    public static String command(MinecraftServer server, String line) {
        String[] w = line.split(" ", 3);
        CompletableFuture<String> done = new CompletableFuture<>();
        server.execute(() -> {
            try { done.complete(run(server, w)); } catch (Exception e) { done.complete("Error: " + e.getMessage()); }
        });
        return done.join();
    }

    private static String run(MinecraftServer server, String[] w) throws Exception {
        if (w.length < 2) return "Usage: " + HELP;
        var players = server.method_3760();
        if (w[0].equals("join")) return players.join(w[1]).method_5477().getString() + " joined";
        class_3222 p = players.method_14566(w[1]);
        if (p == null) return "No player " + w[1];
        switch (w[0]) {
            case "leave" -> players.leave(w[1]);
            case "chat" -> {
                String text = w.length > 2 ? w[2] : "";
                if (text.startsWith("/")) {
                    server.method_3734().method_9235().execute(text.substring(1), server.method_3739().method_9206(0).withEntity(p));
                } else {
                    ServerMessageEvents.CHAT_MESSAGE.invoker().onChatMessage(
                            new class_7471(class_2561.method_43470(text)), p, new class_2556.class_7602());
                    class_2561 shown = class_2561.method_43470("<" + w[1] + "> " + text);
                    players.method_14571().forEach(o -> o.method_43496(shown));
                }
            }
            case "use", "break" -> {
                String[] xyz = w.length > 2 ? w[2].trim().split("\\s+") : new String[0];
                if (xyz.length != 3) return "Usage: " + w[0] + " NAME X Y Z";
                class_2338 pos = new class_2338(Integer.parseInt(xyz[0]), Integer.parseInt(xyz[1]), Integer.parseInt(xyz[2]));
                if (w[0].equals("use")) p.useBlock(pos); else p.breakBlock(pos);
            }
            default -> { return "Usage: " + HELP; }
        }
        return "ok";
    }
}
