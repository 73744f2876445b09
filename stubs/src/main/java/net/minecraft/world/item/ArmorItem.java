// Stand-in for Minecraft's ArmorItem: an item worn in one armor slot, made of a material.
package net.minecraft.world.item;

import net.minecraft.world.entity.EquipmentSlot;

public class ArmorItem extends Item {
    private final ArmorMaterial material;
    private final Type type;

    public ArmorItem(ArmorMaterial material, Type type, Item.Properties properties) {
        // As in the game, a piece without its own durability takes its material's for its type.
        super(properties.maxDamage == 0 ? properties.m_41503_(material.m_266425_(type)) : properties);
        this.material = material;
        this.type = type;
    }

    /** The four armor pieces and the slot each is worn in. */
    public enum Type {
        HELMET(EquipmentSlot.HEAD),
        CHESTPLATE(EquipmentSlot.CHEST),
        LEGGINGS(EquipmentSlot.LEGS),
        BOOTS(EquipmentSlot.FEET);

        private final EquipmentSlot slot;

        Type(EquipmentSlot slot) {
            this.slot = slot;
        }

        /** getSlot */
        public EquipmentSlot m_266308_() {
            return slot;
        }
    }

    /** getMaterial */
    public ArmorMaterial m_40401_() {
        return material;
    }

    /** getType */
    public Type m_266204_() {
        return type;
    }

    /** getEquipmentSlot */
    public EquipmentSlot m_40402_() {
        return type.m_266308_();
    }

    /** getDefense: the material's defense for this piece. */
    public int m_40404_() {
        return material.m_7366_(type);
    }

    /** getToughness */
    public float m_40405_() {
        return material.m_6651_();
    }
}
