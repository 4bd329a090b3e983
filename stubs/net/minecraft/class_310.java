// Plain stand-in for Minecraft's MinecraftClient (class_310) (Minecraft cannot be had here); not Minecraft's code.
package net.minecraft;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.message.v1.ClientReceiveMessageEvents;
import net.fabricmc.fabric.api.client.rendering.v1.HudRenderCallback;
import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;
import net.fabricmc.loader.impl.MixinHeads;
import net.minecraft.server.Main;
import net.minecraft.server.MinecraftServer;

import java.awt.image.BufferedImage;
import java.nio.file.Path;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;

/**
 * The client: one instance with its window, mouse, keyboard, options and current screen. It is in a
 * world while field_1687 and field_1724 are set: {@link #startWorld} runs an integrated server as the
 * launcher runs one, {@link #connect} joins a running server. Whoever drives the client (a test, or
 * method_1514's loop) calls tick(), render() and the input methods on one thread, the client thread;
 * execute(...) hands work to it from any other.
 */
public class class_310 implements Executor {
    private static class_310 instance;

    public class_437 field_1755;
    public class_638 field_1687;
    public class_746 field_1724;
    public final class_315 field_1690 = new class_315();
    public final class_312 field_1729 = new class_312(this);
    public final class_327 field_1772 = new class_327();
    public final class_309 field_1774 = new class_309(this);
    private final class_1041 window = new class_1041(854, 480, 1);
    private final class_1060 textures = new class_1060();
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    /** The messages shown, oldest first. */
    private final List<String> chat = new CopyOnWriteArrayList<>();
    private String overlay = "";
    private int overlayTicks;
    private volatile class_320 session = new class_320("Player");
    private volatile boolean running = true;
    private MinecraftServer server;
    private class_1132 integrated;
    private class_642 serverEntry;
    private class_3222 serverPlayer;

    private class_310() {}

    public static synchronized class_310 method_1551() {
        if (instance == null) instance = new class_310();
        return instance;
    }

    public class_1041 method_22683() { return window; }
    public class_1060 method_1531() { return textures; }
    public class_320 method_1548() { return session; }
    public class_1132 method_1576() { return integrated; }
    public boolean method_1496() { return integrated != null; }
    public class_642 method_1558() { return serverEntry; }
    /** The player name used from the next world on (set by the launcher). */
    public void setUserName(String name) { session = new class_320(name); }

    /** Work for the client thread, run at the next tick. */
    @Override public void execute(Runnable task) { tasks.add(task); }

    /** Shows screen (null closes it): it is sized and initialised, then AFTER_INIT runs. */
    public void method_1507(class_437 screen) {
        field_1755 = screen;
        if (screen != null) initScreen(screen);
    }

    /** The window's new size in pixels and GUI scale; the screen is initialised again. */
    public void resize(int width, int height, int scale) {
        window.setSize(width, height, scale);
        if (field_1755 != null) initScreen(field_1755);
    }

    private void initScreen(class_437 screen) {
        screen.init(this, window.method_4486(), window.method_4502());
        ScreenEvents.AFTER_INIT.invoker().afterInit(this, screen, window.method_4486(), window.method_4502());
    }

    /** One tick: the queued work, then START_CLIENT_TICK and END_CLIENT_TICK. */
    public void tick() {
        for (int n = tasks.size(); n > 0; n--) {
            Runnable r = tasks.poll();
            try { r.run(); } catch (Throwable t) { t.printStackTrace(); }
        }
        if (overlayTicks > 0) overlayTicks--;
        ClientTickEvents.START_CLIENT_TICK.invoker().onStartTick(this);
        ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(this);
    }

    /** Draws a frame into the window's image: in a world the HUD callbacks (and with no screen open the chat and overlay), then the screen. */
    public class_332 render() {
        class_332 g = new class_332(new BufferedImage(window.method_4480(), window.method_4507(), BufferedImage.TYPE_INT_ARGB), window.scale());
        int mx = (int) field_1729.guiX(), my = (int) field_1729.guiY(), h = window.method_4502();
        if (field_1687 != null && field_1755 == null) {
            List<String> lines = chat.subList(Math.max(0, chat.size() - 10), chat.size());
            for (int i = 0; i < lines.size(); i++) g.method_51433(field_1772, lines.get(i), 4, h - 40 - (lines.size() - i) * 10, 0xFFFFFFFF, true);
            if (overlayTicks > 0) g.method_51433(field_1772, overlay, (window.method_4486() - field_1772.method_1727(overlay)) / 2, h - 60, 0xFFFFFFFF, true);
        }
        if (field_1687 != null) HudRenderCallback.EVENT.invoker().onHudRender(g, new class_9779());
        if (field_1755 != null) field_1755.method_25394(g, mx, my, 0f);
        window.show(g.image());
        return g;
    }

    /** The game loop until stop(): the project's mixins at its head, then 20 ticks and frames a second. */
    public void method_1514() {
        if (MixinHeads.run(class_310.class, "method_1514")) return;
        while (running) {
            tick();
            render();
            try { Thread.sleep(50); } catch (InterruptedException e) { break; }
        }
        ClientLifecycleEvents.CLIENT_STOPPING.invoker().onClientStopping(this);
        leaveWorld();
    }

    public void stop() { running = false; }

    /** Starts the integrated server on gameDir (its world in saves/world) as the launcher starts a server (Main.start), and joins it. */
    public class_1132 startWorld(Path gameDir) {
        leaveWorld();
        integrated = Main.start(gameDir, world -> new class_1132(world.resolveSibling("saves").resolve("world")));
        enter(integrated);
        return integrated;
    }

    /** Joins a server already running in this process, reached at entry's address. */
    public void connect(MinecraftServer server, class_642 entry) {
        leaveWorld();
        serverEntry = entry;
        enter(server);
    }

    private void enter(MinecraftServer s) {
        String name = session.method_1676();
        serverPlayer = CompletableFuture.supplyAsync(() -> {
            class_3222 p = s.method_3760().join(name);
            p.connection = this::receive;
            return p;
        }, s).join();
        server = s;
        field_1687 = new class_638(serverPlayer.method_51469());
        field_1724 = new class_746(name, serverPlayer.method_51469());
    }

    /** The player leaves; the integrated server, if any, stops. */
    public void leaveWorld() {
        if (server != null && server.isRunning()) {
            class_3222 p = serverPlayer;
            MinecraftServer s = server;
            CompletableFuture.runAsync(() -> {
                p.connection = null;
                s.method_3760().leave(p.method_5477().getString());
            }, s).completeOnTimeout(null, 5, TimeUnit.SECONDS).join();
        }
        if (integrated != null) integrated.stop();
        server = integrated = null;
        serverEntry = null;
        serverPlayer = null;
        field_1687 = null;
        field_1724 = null;
        method_1507(null);
    }

    /** A message from the server to this client's player: on the client thread, shown and printed when every ALLOW_GAME listener allows. */
    void receive(class_2561 message, boolean overlay) {
        execute(() -> {
            if (!ClientReceiveMessageEvents.ALLOW_GAME.invoker().allowReceiveGameMessage(message, overlay)) return;
            System.out.println("[" + session.method_1676() + "] " + message.getString());
            if (overlay) { this.overlay = message.getString(); overlayTicks = 60; }
            else chat.add(message.getString());
        });
    }
}
