// Stand-in for Minecraft's InventoryMenu: the player's own inventory screen; the project uses its slot background icons.
package net.minecraft.world.inventory;

import net.minecraft.resources.ResourceLocation;

public class InventoryMenu {
    /** BLOCK_ATLAS: the texture atlas the empty-slot icons live in */
    public static final ResourceLocation f_39692_ = new ResourceLocation("minecraft", "textures/atlas/blocks.png");
    /** empty helmet slot icon */
    public static final ResourceLocation f_39693_ = new ResourceLocation("minecraft", "item/empty_armor_slot_helmet");
    /** empty chestplate slot icon */
    public static final ResourceLocation f_39694_ = new ResourceLocation("minecraft", "item/empty_armor_slot_chestplate");
    /** empty leggings slot icon */
    public static final ResourceLocation f_39695_ = new ResourceLocation("minecraft", "item/empty_armor_slot_leggings");
    /** empty boots slot icon */
    public static final ResourceLocation f_39696_ = new ResourceLocation("minecraft", "item/empty_armor_slot_boots");
    /** empty off-hand (shield) slot icon */
    public static final ResourceLocation f_39697_ = new ResourceLocation("minecraft", "item/empty_armor_slot_shield");
}
