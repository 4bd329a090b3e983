package lanrotor;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import net.minecraft.class_1132;
import net.minecraft.class_310;
import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.impl.MixinHeads;
import net.minecraft.server.Main;
import net.minecraft.server.MinecraftServer;

/** One server per test JVM, booted as the launcher boots it, in a temporary game directory. */
public final class TestServer {
    public static final Path GAME_DIR;
    /** Every line printed on standard output since the server started (players' messages among them). */
    public static final List<String> OUT = new CopyOnWriteArrayList<>();
    private static final HttpClient HTTP = HttpClient.newHttpClient();
    private static MinecraftServer server;

    public record Reply(int code, JsonObject json) {
        public String str(String k) { return json.get(k).getAsString(); }
    }

    static {
        try { GAME_DIR = Files.createTempDirectory("lanrotor-game"); } catch (Exception e) { throw new IllegalStateException(e); }
        PrintStream real = System.out;
        System.setOut(new PrintStream(new OutputStream() {
            final ByteArrayOutputStream line = new ByteArrayOutputStream();
            @Override public synchronized void write(int b) {
                real.write(b);
                if (b != '\n') { line.write(b); return; }
                OUT.add(line.toString(StandardCharsets.UTF_8));
                line.reset();
            }
        }, true, StandardCharsets.UTF_8));
        server = Main.start(GAME_DIR);
        Runtime.getRuntime().addShutdownHook(new Thread(() -> server.stop()));
    }

    public static synchronized MinecraftServer get() { return server; }

    /** Stops the server (SERVER_STOPPED; a client in it leaves) and starts the launcher's server again on the same game directory. */
    public static synchronized void restart() {
        if (server instanceof class_1132) class_310.method_1551().leaveWorld(); else server.stop();
        server = Main.start(GAME_DIR);
    }

    private static boolean clientLoaded;

    /**
     * The stand-in client in its own world: the launcher's server gives way to the client's integrated server (one API port).
     * The first call loads the client half as the client launcher does: client mixins, then the client entrypoints.
     */
    public static synchronized class_310 client() {
        if (!clientLoaded) {
            clientLoaded = true;
            MixinHeads.client = true;
            FabricLoader.getInstance().getEntrypoints("client", ClientModInitializer.class).forEach(ClientModInitializer::onInitializeClient);
        }
        if (!(server instanceof class_1132)) { server.stop(); server = class_310.method_1551().startWorld(GAME_DIR); }
        return class_310.method_1551();
    }

    public static String console(String line) { return Main.command(get(), line); }

    public static Reply api(String path, String body) {
        try {
            HttpResponse<String> r = HTTP.send(HttpRequest.newBuilder(URI.create("http://localhost:25575" + path))
                    .POST(HttpRequest.BodyPublishers.ofString(body == null ? "" : body)).build(),
                    HttpResponse.BodyHandlers.ofString());
            return new Reply(r.statusCode(), new Gson().fromJson(r.body(), JsonObject.class));
        } catch (Exception e) { throw new IllegalStateException(e); }
    }

    /** Waits up to five seconds for the condition. */
    public static boolean await(BooleanSupplier condition) {
        for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end; ) {
            if (condition.getAsBoolean()) return true;
            try { Thread.sleep(20); } catch (InterruptedException e) { return false; }
        }
        return condition.getAsBoolean();
    }
}
