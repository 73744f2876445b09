// Stand-in for Minecraft's ArmorMaterials: the vanilla armor materials.
package net.minecraft.world.item;

import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.item.crafting.Ingredient;

/**
 * Only iron is defined.
 */
public enum ArmorMaterials implements ArmorMaterial {
    IRON("iron", 240, new int[] {2, 5, 6, 2}, 9);

    private final String name;
    private final int durability;
    /** Defense by piece, boots first: boots, leggings, chestplate, helmet. */
    private final int[] defense;
    private final int enchantmentValue;

    ArmorMaterials(String name, int durability, int[] defense, int enchantmentValue) {
        this.name = name;
        this.durability = durability;
        this.defense = defense;
        this.enchantmentValue = enchantmentValue;
    }

    @Override
    public int m_266425_(ArmorItem.Type type) {
        // Each piece gets 240 here, while the game gives iron boots, leggings, chestplate and
        // helmet 195, 225, 240 and 165.
        return durability;
    }

    @Override
    public int m_7366_(ArmorItem.Type type) {
        return switch (type) {
            case BOOTS -> defense[0];
            case LEGGINGS -> defense[1];
            case CHESTPLATE -> defense[2];
            case HELMET -> defense[3];
        };
    }

    @Override
    public int m_6646_() {
        return enchantmentValue;
    }

    @Override
    public SoundEvent m_7344_() {
        return null;
    }

    @Override
    public Ingredient m_6230_() {
        return Ingredient.f_43901_;
    }

    @Override
    public String m_6082_() {
        return name;
    }

    @Override
    public float m_6649_() {
        return 0.0F;
    }

    @Override
    public float m_6651_() {
        return 0.0F;
    }
}
