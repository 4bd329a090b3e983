// Plain stand-in for Minecraft's Items (class_1802) (Minecraft cannot be had here); not Minecraft's code.
package net.minecraft;

/** The items the mod's pause-menu buttons show. */
public final class class_1802 {
    public static final class_1792 field_8361 = new class_1792("knowledge_book", 0x3C8C3C);
    public static final class_1792 field_8674 = new class_1792("writable_book", 0x8C5A2E);
    public static final class_1792 field_16312 = new class_1792("lectern", 0xA07840);
    public static final class_1792 field_8657 = new class_1792("enchanting_table", 0x7A2E8C);
    public static final class_1792 field_8407 = new class_1792("paper", 0xE8E8E0);
    public static final class_1792 field_8866 = new class_1792("command_block", 0xC08050);
}
