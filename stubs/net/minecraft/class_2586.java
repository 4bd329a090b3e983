// Plain stand-in for Minecraft's BlockEntity (class_2586) (Minecraft cannot be had here); not Minecraft's code.
package net.minecraft;

public class class_2586 {}
