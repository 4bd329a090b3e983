// Plain stand-in for Minecraft's NarrationMessageBuilder (class_6382) (Minecraft cannot be had here); not Minecraft's code.
package net.minecraft;

/** The stand-in client speaks no narration; this is only a parameter type. */
public class class_6382 {}
