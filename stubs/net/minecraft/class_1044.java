// Plain stand-in for Minecraft's AbstractTexture (class_1044) (Minecraft cannot be had here); not Minecraft's code.
package net.minecraft;

public abstract class class_1044 {}
