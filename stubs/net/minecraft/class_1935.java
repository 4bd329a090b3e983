// Plain stand-in for Minecraft's ItemConvertible (class_1935) (Minecraft cannot be had here); not Minecraft's code.
package net.minecraft;

public interface class_1935 { class_1792 item(); }
