// Plain stand-in for Minecraft's RenderTickCounter (class_9779) (Minecraft cannot be had here); not Minecraft's code.
package net.minecraft;

/** Passed to HUD callbacks; the mod reads nothing from it. */
public class class_9779 {}
