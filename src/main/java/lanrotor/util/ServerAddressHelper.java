package lanrotor.util;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_310;
import net.minecraft.class_642;

/**
 * Where the client reaches the mod's HTTP API: the server it plays on, port 25575.
 */
@Environment(EnvType.CLIENT)
public final class ServerAddressHelper {

    private ServerAddressHelper() {}

    /**
     * Derives the API base URL from the current client connection.
     * Integrated server: localhost on port 25575.
     * Dedicated servers: the connected host with the game port replaced by 25575.
     */
    public static String apiBase() {
        class_310 mc = class_310.method_1551();
        // In single-player, the API is reached on the local machine.
        if (mc.method_1496() || mc.method_1576() != null) {
            // Integrated server — our mod listens on 25575 too
            return "http://localhost:25575";
        }
        class_642 serverData = mc.method_1558();
        if (serverData == null) return "http://localhost:25575";
        // serverData address is "host:port" (game port)
        // Strip the game port — our HTTP API is on 25575
        String ip = serverData.field_3761;
        // Find last colon (port separator) and strip it
        int lastColon = ip.lastIndexOf(':');
        // Only the part after the last colon is dropped, and only when the part before it has no
        // colon. For example, "example.org:25565" becomes "example.org", and an address without a
        // port is kept whole.
        if (lastColon > 0) {
            // Make sure it's host:port and not an IPv6 address
            String beforeColon = ip.substring(0, lastColon);
            if (!beforeColon.contains(":")) ip = beforeColon;
        }
        ip = ip.replace("[", "").replace("]", ""); // strip IPv6 brackets
        // A blank host after stripping falls back to localhost.
        if (ip.isBlank()) return "http://localhost:25575";
        return "http://" + ip + ":25575";
    }
}
