// Plain stand-in for Fabric API's Screens (the real Fabric API cannot be had here); not Fabric's code.
package net.fabricmc.fabric.api.client.screen.v1;

import net.minecraft.class_339;
import net.minecraft.class_437;

import java.util.List;

public final class Screens {
    /** The screen's widgets, which it draws and clicks; added widgets join them. */
    public static List<class_339> getButtons(class_437 screen) { return screen.widgets(); }
}
