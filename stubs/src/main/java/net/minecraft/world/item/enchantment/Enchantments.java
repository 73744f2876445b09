// Stand-in for Minecraft's Enchantments: the vanilla enchantments the mod names, registered under minecraft:<id>.
package net.minecraft.world.item.enchantment;

import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.SwordItem;

public final class Enchantments {
    private static final EnchantmentCategory BREAKABLE = EnchantmentCategory.create("BREAKABLE", item -> item.m_41462_() > 0);
    private static final EnchantmentCategory WEAPON = EnchantmentCategory.create("WEAPON", item -> item instanceof SwordItem);

    private Enchantments() {
    }

    /** Sharpness (up to level 5, weapons). */
    public static final Enchantment f_44977_ = register("sharpness", leveled(Enchantment.Rarity.COMMON, WEAPON, 5, EquipmentSlot.MAINHAND));
    /** Unbreaking (up to level 3, anything that wears out). */
    public static final Enchantment f_44986_ = register("unbreaking", leveled(Enchantment.Rarity.UNCOMMON, BREAKABLE, 3, EquipmentSlot.values()));
    /** Mending (one level, anything that wears out). */
    public static final Enchantment f_44962_ = register("mending", leveled(Enchantment.Rarity.RARE, BREAKABLE, 1, EquipmentSlot.values()));

    /** Registers a vanilla enchantment under minecraft:<id>, so a stack's enchantment list can name it. */
    private static Enchantment register(String id, Enchantment enchantment) {
        net.minecraftforge.registries.ForgeRegistries.ENCHANTMENTS.register(new net.minecraft.resources.ResourceLocation("minecraft", id), enchantment);
        return enchantment;
    }

    private static Enchantment leveled(Enchantment.Rarity rarity, EnchantmentCategory category, int maxLevel, EquipmentSlot... slots) {
        return new Enchantment(rarity, category, slots) {
            @Override
            public int m_6586_() {
                return maxLevel;
            }
        };
    }

    /** A weapon enchantment the game tests put on a sword (up to level 5). */
    public static final Enchantment f_44982_ = register("f_44982_", leveled(Enchantment.Rarity.UNCOMMON, WEAPON, 5, EquipmentSlot.MAINHAND));
}
