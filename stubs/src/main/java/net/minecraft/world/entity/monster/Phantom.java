// Stand-in for Minecraft's Phantom: the flying undead monster of the night sky.
package net.minecraft.world.entity.monster;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.FlyingMob;
import net.minecraft.world.level.Level;

public class Phantom extends FlyingMob implements Enemy {
    public Phantom(EntityType<? extends Phantom> type, Level level) {
        super(type, level);
    }

    /** getMobType: undead */
    @Override
    public net.minecraft.world.entity.MobType m_6336_() {
        return net.minecraft.world.entity.MobType.f_21641_;
    }
}
