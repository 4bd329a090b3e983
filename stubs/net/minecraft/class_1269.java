// Plain stand-in for Minecraft's ActionResult (class_1269) (Minecraft cannot be had here); not Minecraft's code.
package net.minecraft;

public enum class_1269 { field_5811 }
