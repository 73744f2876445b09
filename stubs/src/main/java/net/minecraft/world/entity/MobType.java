// Stand-in for Minecraft's MobType: a creature's kind as weapons and enchantments see it (named by field).
package net.minecraft.world.entity;

public class MobType {
    /** UNDEFINED */
    public static final MobType f_21640_ = new MobType();
    /** UNDEAD */
    public static final MobType f_21641_ = new MobType();
    /** WATER */
    public static final MobType f_21644_ = new MobType();
}
