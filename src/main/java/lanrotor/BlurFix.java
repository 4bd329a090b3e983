package lanrotor;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_310;
import net.minecraft.class_315;

/**
 * Turns off the blurred background drawn behind menus and screens.
 *
 * Sets the {@code menuBackgroundBlurriness} option to 0 and saves the options.
 * Meant to be called once, after the first client tick, when the client
 * options are available.
 */
@Environment(EnvType.CLIENT)
public final class BlurFix {

    private BlurFix() {}

    public static void disableMenuBackgroundBlur() {
        class_310 mc = class_310.method_1551();
        // An early call only logs and returns. The client sets its applied flag before calling, so
        // a call made too early is never retried and the blur stays as it was.
        if (mc == null || mc.field_1690 == null) {
            CraftVisualCodePy.LOGGER.warn("[LanroTor] BlurFix: Minecraft/options ещё не готовы, пропускаю вызов");
            return;
        }
        class_315 options = mc.field_1690;
        // Throwable is caught so that no failure here reaches the client tick that calls this.
        try {
            // before and after are read only for the log; after shows whether the 0 was kept.
            int before = options.method_57702().method_41753();
            options.method_57702().method_41748(0);
            int after = options.method_57702().method_41753();
            options.method_1640();
            CraftVisualCodePy.LOGGER.info("[LanroTor] BlurFix: menuBackgroundBlurriness {} -> {} (сохранено)", before, after);
        } catch (Throwable t) {
            CraftVisualCodePy.LOGGER.warn("[LanroTor] Не удалось отключить фоновое размытие: {}", t.toString());
        }
    }
}
