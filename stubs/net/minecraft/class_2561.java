// Plain stand-in for Minecraft's Text (class_2561) (Minecraft cannot be had here); not Minecraft's code.
package net.minecraft;

import com.mojang.brigadier.Message;

public interface class_2561 extends Message {
    static class_5250 method_43470(String text) { return new class_5250(text, class_2583.field_24360); }
    static class_5250 method_43471(String key) { return class_5250.translatable(key); }
}
