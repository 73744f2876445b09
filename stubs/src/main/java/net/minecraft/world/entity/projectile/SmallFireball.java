// Stand-in for Minecraft's SmallFireball: the small fireball a blaze shoots.
package net.minecraft.world.entity.projectile;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class SmallFireball extends Fireball {
    public SmallFireball(EntityType<? extends SmallFireball> type, Level level) {
        super(type, level);
    }

    /** (level, x, y, z, accelX, accelY, accelZ): a small fireball at the position, pushed along the direction */
    public SmallFireball(Level level, double x, double y, double z, double accelX, double accelY, double accelZ) {
        this(net.minecraft.world.entity.EntityType.f_20527_, level);
        m_6034_(x, y, z);
        this.f_36813_ = accelX;
        this.f_36814_ = accelY;
        this.f_36815_ = accelZ;
    }
}
