// Plain stand-in for Minecraft's MinecraftServer (Minecraft cannot be had here); not Minecraft's code.
package net.minecraft.server;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.loader.impl.MixinHeads;
import net.minecraft.class_2168;
import net.minecraft.class_2170;
import net.minecraft.class_3218;
import net.minecraft.class_3324;
import net.minecraft.class_5218;

import java.nio.file.Path;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.ThreadLocalRandom;

/**
 * The server: the overworld (its players live there), the nether and the end, and commands. {@link #start()} runs it on its own thread,
 * 20 ticks a second; {@link #execute} queues a task for that thread.
 */
public class MinecraftServer implements Executor {
    private final Path worldDir;
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private final class_3324 playerManager = new class_3324(this);
    private final class_2170 commandManager = new class_2170();
    private final CompletableFuture<Void> started = new CompletableFuture<>();
    private class_3218 overworld;
    private List<class_3218> levels;
    private volatile boolean running = true;
    private Thread thread;

    public MinecraftServer(Path worldDir) { this.worldDir = worldDir.toAbsolutePath(); }

    @Override public void execute(Runnable task) { tasks.add(task); }
    /** Whether the server thread is up (started and not yet stopped). */
    public boolean isRunning() { return thread != null && thread.isAlive(); }

    public Iterable<class_3218> method_3738() { return levels; }
    public class_3218 method_30002() { return overworld; }
    public class_3324 method_3760() { return playerManager; }
    public class_2170 method_3734() { return commandManager; }
    public class_2168 method_3739() { return new class_2168(this, null, 4, false); }
    public Path method_27050(class_5218 savePath) { return worldDir.resolve(savePath.path()); }

    /** Loads the world (the project's mixins run at its head). */
    protected void method_3735() {
        if (MixinHeads.run(MinecraftServer.class, "method_3735")) return;
        overworld = new class_3218(ThreadLocalRandom.current().nextLong());
        levels = List.of(overworld, new class_3218(overworld.method_8412(), "the_nether"), new class_3218(overworld.method_8412(), "the_end"));
    }

    /** Starts the server thread and waits until SERVER_STARTED has run. */
    public void start() {
        thread = new Thread(() -> {
            try {
                method_3735();
                ServerLifecycleEvents.SERVER_STARTED.invoker().onServerStarted(this);
                started.complete(null);
            } catch (Throwable t) {
                started.completeExceptionally(t);
                return;
            }
            long next = System.nanoTime();
            while (running) {
                tick();
                next += 50_000_000L;
                long wait = next - System.nanoTime();
                if (wait > 0) try { Thread.sleep(wait / 1_000_000L, (int) (wait % 1_000_000L)); } catch (InterruptedException e) { break; }
            }
            ServerLifecycleEvents.SERVER_STOPPED.invoker().onServerStopped(this);
        }, "Server thread");
        thread.start();
        started.join();
    }

    /** One tick: queued tasks, the levels, then END_SERVER_TICK. */
    public void tick() {
        for (int n = tasks.size(); n > 0; n--) {
            Runnable r = tasks.poll();
            try { r.run(); } catch (Throwable t) { t.printStackTrace(); }
        }
        levels.forEach(class_3218::tick);
        ServerTickEvents.END_SERVER_TICK.invoker().onEndTick(this);
    }

    /** Stops the loop; SERVER_STOPPED runs on the server thread before this returns. */
    public void stop() {
        running = false;
        if (thread != null && thread != Thread.currentThread()) {
            try { thread.join(); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
        }
    }
}
