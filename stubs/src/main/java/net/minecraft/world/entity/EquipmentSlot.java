// Stand-in for Minecraft's EquipmentSlot: the hand and armour slots of a living entity.
package net.minecraft.world.entity;

public enum EquipmentSlot {
    MAINHAND,
    OFFHAND,
    FEET,
    LEGS,
    CHEST,
    HEAD;

    /** The two kinds of slot: the hands and the armour. */
    public enum Type {
        HAND,
        ARMOR
    }

    /** getType: HAND for the two hands, ARMOR for the rest */
    public Type m_20743_() {
        return this == MAINHAND || this == OFFHAND ? Type.HAND : Type.ARMOR;
    }

    /** getName: the lower-case slot name */
    public String m_20751_() {
        return name().toLowerCase(java.util.Locale.ROOT);
    }
}
