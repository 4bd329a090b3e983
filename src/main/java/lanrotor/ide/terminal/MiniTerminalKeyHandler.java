package lanrotor.ide.terminal;

import lanrotor.ide.IDEScreen;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.rendering.v1.HudRenderCallback;
import net.minecraft.class_310;

import org.lwjgl.glfw.GLFW;

/**
 * Mendaftarkan HUD render callback untuk MiniTerminal.
 * - Render tombol terminal di HUD
 * - Alt kiri ditekan saat HUD visible dan tidak ada screen → buka MiniTerminalScreen
 */
@Environment(EnvType.CLIENT)
public class MiniTerminalKeyHandler {

    /**
     * Guards against registering both callbacks twice, which would draw the icon twice per frame.
     */
    private static boolean registered = false;
    /**
     * Only updated on ticks that pass every check below, so it keeps its value from the last such
     * tick.
     */
    private static boolean wasAltDown = false;

    public static void register() {
        if (registered) return;
        registered = true;

        // Render di HUD — tapi hanya jika IDE tidak terbuka
        HudRenderCallback.EVENT.register((guiGraphics, tickDelta) -> {
            class_310 mc = class_310.method_1551();
            int sw = mc.method_22683().method_4486();
            int sh = mc.method_22683().method_4502();
            MiniTerminalHud.get().render(guiGraphics, sw, sh);
        });

        // Deteksi tekanan Alt (edge) untuk membuka terminal
        ClientTickEvents.START_CLIENT_TICK.register(client -> {
            if (client.method_22683() == null) return;
            if (client.field_1755 instanceof IDEScreen) return;
            if (client.field_1755 instanceof MiniTerminalScreen) return;
            // Any open screen blocks the shortcut; this check alone also covers the two above.
            if (client.field_1755 != null) return;

            MiniTerminalHud hud = MiniTerminalHud.get();
            if (!hud.isVisible()) return;

            long win = client.method_22683().method_4490();
            boolean altDown = GLFW.glfwGetKey(win, GLFW.GLFW_KEY_LEFT_ALT) == GLFW.GLFW_PRESS;
            // Opens only on the up-to-down transition, so holding Alt opens the terminal once.
            if (altDown && !wasAltDown) {
                hud.openTerminalScreen();
            }
            wasAltDown = altDown;
        });
    }
}
