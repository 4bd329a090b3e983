// Plain stand-in for brigadier's Message (Minecraft's libraries cannot be had here); not Mojang's code.
package com.mojang.brigadier;

public interface Message { String getString(); }
