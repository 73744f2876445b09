// Stand-in for Minecraft's Zombie: the undead monster that walks by day and burns in the sun.
package net.minecraft.world.entity.monster;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class Zombie extends Monster {
    public Zombie(EntityType<? extends Zombie> type, Level level) {
        super(type, level);
    }

    /** (level): a zombie of the plain zombie type. */
    public Zombie(Level level) {
        this(EntityType.f_20501_, level);
    }

    /** getMobType: undead */
    @Override
    public net.minecraft.world.entity.MobType m_6336_() {
        return net.minecraft.world.entity.MobType.f_21641_;
    }
}
