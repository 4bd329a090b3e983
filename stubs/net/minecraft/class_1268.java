// Plain stand-in for Minecraft's Hand (class_1268) (Minecraft cannot be had here); not Minecraft's code.
package net.minecraft;

public enum class_1268 { field_5808 }
