package lanrotor.api;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.minecraft.server.MinecraftServer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * HTTP API for Python scripts: /api/guide → GuideAPIHandler, /api/task → TaskAPIHandler,
 * /api → GameAPIHandler. Requests run on a pool, so one that waits for the server thread does not
 * hold up the others.
 */
public class APIServer {

    private static final Logger LOGGER = LoggerFactory.getLogger("lanrotor");

    private final MinecraftServer server;
    private final int port;
    private HttpServer http;
    private ExecutorService pool;

    public APIServer(MinecraftServer server, int port) {
        this.server = server;
        this.port = port;
    }

    public void start() {
        try {
            http = HttpServer.create(new InetSocketAddress(port), 0);
        } catch (IOException e) {
            throw new UncheckedIOException("Cannot listen on port " + port, e);
        }
        http.createContext("/api/guide", new GuideAPIHandler(server));
        http.createContext("/api/task", new TaskAPIHandler(server, port));
        http.createContext("/api", new GameAPIHandler(server));
        pool = Executors.newCachedThreadPool();
        http.setExecutor(pool);
        http.start();
        LOGGER.info("[LanroTor] API server listening on port {}", port);
    }

    public void stop() {
        if (http != null) http.stop(0);
        if (pool != null) pool.shutdownNow();
        LOGGER.info("[LanroTor] API server stopped");
    }
}
