/*
 * Declares a client-only mixin on class_757 at priority 900 that adds nothing.
 */
package lanrotor.mixin;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_757;

import org.spongepowered.asm.mixin.Mixin;

@Environment(EnvType.CLIENT)
@Mixin(value = class_757.class, priority = 900)
public class MixinGameRenderer {
}
