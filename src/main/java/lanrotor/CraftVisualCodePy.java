/*
 * Server-side entry point that binds the mod's services to the server lifecycle. On server start
 * it stores the server in static fields, creates and registers the block and chat trackers, and
 * starts an APIServer on port 25575. On stop it stops that API server and clears the statics, so
 * the next start builds fresh instances.
 */
package lanrotor;

import lanrotor.api.APIServer;
import lanrotor.api.BlockEventTracker;
import lanrotor.api.ChatEventTracker;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.minecraft.server.MinecraftServer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CraftVisualCodePy implements ModInitializer {
    public static final String MOD_ID = "craft-visual-code-py";
    public static final Logger LOGGER = LoggerFactory.getLogger(MOD_ID);

    public static MinecraftServer SERVER;
    public static BlockEventTracker blockEventTracker;
    public static ChatEventTracker chatEventTracker;
    private static APIServer apiServer;

    @Override
    public void onInitialize() {
        LOGGER.info("[LanroTor] Initializing PyCraft mod...");

        ServerLifecycleEvents.SERVER_STARTED.register(server -> {
            SERVER = server;

            // Block event listener
            blockEventTracker = new BlockEventTracker(server);
            blockEventTracker.register();

            // Chat event listener
            chatEventTracker = new ChatEventTracker(server);
            chatEventTracker.register();

            // API server on port 25575
            apiServer = new APIServer(server, 25575);
            apiServer.start();
        });

        ServerLifecycleEvents.SERVER_STOPPED.register(server -> {
            // apiServer stays null until the first SERVER_STARTED, so a stop that comes before any
            // start skips the call.
            if (apiServer != null) apiServer.stop();
            SERVER = null;
            blockEventTracker = null;
            chatEventTracker = null;
        });
    }
}
