// Plain stand-in for Minecraft's GameRenderer (class_757) (Minecraft cannot be had here); not Minecraft's code.
package net.minecraft;

/** Named only as a mixin target; the stand-in client draws through class_332. */
public class class_757 {}
