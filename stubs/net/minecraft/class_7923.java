// Plain stand-in for Minecraft's Registries (class_7923) (Minecraft cannot be had here); not Minecraft's code.
package net.minecraft;

/** The block registry: the blocks the API and the guide chapters use; any other id is unknown. */
public final class class_7923 {
    /**
     * Unlike the game's block registry, which holds every vanilla block and those mods register,
     * this holds only the ids registered below; any other id gives air, and method_10250 gives
     * false for it.
     */
    public static final class_7922<class_2248> field_41175 = new class_7922<>("minecraft:air");

    static {
        for (String id : ("air stone granite diorite andesite grass_block dirt cobblestone bedrock sand red_sand gravel "
                + "sandstone glass stone_bricks bricks quartz_block glowstone obsidian tnt bookshelf water lava ice snow_block "
                + "clay terracotta diamond_ore diamond_block gold_ore gold_block iron_ore iron_block coal_ore coal_block "
                + "emerald_block lapis_block redstone_block netherrack sea_lantern torch crafting_table furnace chest").split(" "))
            field_41175.register(id, new class_2248());
        for (String wood : "oak spruce birch jungle acacia dark_oak".split(" ")) {
            field_41175.register(wood + "_log", new class_2248());
            field_41175.register(wood + "_planks", new class_2248());
            field_41175.register(wood + "_button", new class_2269());
            field_41175.register(wood + "_pressure_plate", new class_2440());
        }
        for (String colour : ("white orange magenta light_blue yellow lime pink gray light_gray cyan purple blue brown "
                + "green red black").split(" "))
            field_41175.register(colour + "_wool", new class_2248());
        field_41175.register("stone_button", new class_2269());
        field_41175.register("lever", new class_2401());
        field_41175.register("stone_pressure_plate", new class_2440());
        field_41175.register("polished_blackstone_pressure_plate", new class_2440());
        field_41175.register("light_weighted_pressure_plate", new class_2557());
        field_41175.register("heavy_weighted_pressure_plate", new class_2557());
    }
}
