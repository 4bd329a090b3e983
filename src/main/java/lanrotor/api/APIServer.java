package lanrotor.api;

import com.sun.net.httpserver.Filter;
import com.sun.net.httpserver.HttpExchange;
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
 * hold up the others. Scripts and the mod send no Origin; a request that a browser marks as a web
 * page's (Origin, or Sec-Fetch-Site other than "none") is refused with 403 before any handler runs.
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
        http.createContext("/api/guide", new GuideAPIHandler(server)).getFilters().add(NO_WEB_PAGES);
        http.createContext("/api/task", new TaskAPIHandler(server, port)).getFilters().add(NO_WEB_PAGES);
        http.createContext("/api", new GameAPIHandler(server)).getFilters().add(NO_WEB_PAGES);
        pool = Executors.newCachedThreadPool();
        http.setExecutor(pool);
        http.start();
        LOGGER.info("[LanroTor] API server listening on port {}", port);
    }

    private static final Filter NO_WEB_PAGES = new Filter() {
        @Override public void doFilter(HttpExchange ex, Chain chain) throws IOException {
            String site = ex.getRequestHeaders().getFirst("Sec-Fetch-Site");
            if (ex.getRequestHeaders().containsKey("Origin") || (site != null && !site.equals("none"))) {
                ex.sendResponseHeaders(403, -1); ex.close(); return;
            }
            chain.doFilter(ex);
        }
        @Override public String description() { return "refuses web pages' requests"; }
    };

    public void stop() {
        if (http != null) http.stop(0);
        if (pool != null) pool.shutdownNow();
        LOGGER.info("[LanroTor] API server stopped");
    }
}
