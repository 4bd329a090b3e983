/*
 * Lets a left click on the mini terminal HUD's icon open the terminal screen instead of reaching
 * the game's own mouse handling. It acts only while mc.field_1755 is null and the HUD is visible.
 */
package lanrotor.mixin;

import lanrotor.ide.terminal.MiniTerminalHud;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_310;
import net.minecraft.class_312;

import org.lwjgl.glfw.GLFW;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Environment(EnvType.CLIENT)
@Mixin(class_312.class)
public class MixinMouseHandler {

    /**
     * cancellable must stay true, or the ci.cancel() below fails at runtime.
     */
    @Inject(
        method = "method_1601",
        at     = @At("HEAD"),
        cancellable = true
    )
    private void lanrotor_onPress(long window, int button, int action, int mods, CallbackInfo ci) {
        class_310 mc = class_310.method_1551();
        if (mc.field_1755 != null) return;
        MiniTerminalHud hud = MiniTerminalHud.get();
        if (!hud.isVisible()) return;

        if (action == GLFW.GLFW_PRESS && button == GLFW.GLFW_MOUSE_BUTTON_LEFT) {
            // Convert window pixel coordinates to scaled GUI coordinates
            double mx = mc.field_1729.method_1603() * mc.method_22683().method_4486() / mc.method_22683().method_4480();
            // The same ratio scales the vertical axis. For example, 400 * 427 / 854 gives 200.
            double my = mc.field_1729.method_1604() * mc.method_22683().method_4502() / mc.method_22683().method_4507();
            if (hud.isIconClick(mx, my)) {
                hud.openTerminalScreen();
                // Cancelling only on icon hits lets every other press through to the game.
                ci.cancel();
            }
        }
    }
}
