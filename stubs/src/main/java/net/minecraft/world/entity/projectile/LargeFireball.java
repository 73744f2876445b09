// Stand-in for Minecraft's LargeFireball: the ghast's exploding fireball.
package net.minecraft.world.entity.projectile;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class LargeFireball extends Fireball {
    public LargeFireball(EntityType<? extends LargeFireball> type, Level level) {
        super(type, level);
    }

    /** The fireball kind that LargeFireball(level, shooter, ...) makes. */
    private static final net.minecraft.world.entity.EntityType<LargeFireball> LARGE_FIREBALL =
            new net.minecraft.world.entity.EntityType<>(LargeFireball::new);

    /** explosionPower: how strong the blast is when it lands. */
    public int explosionPower = 1;

    /** (level, shooter, dirX, dirY, dirZ, explosionPower): a fireball at the shooter, owned by it, pushed along the direction */
    public LargeFireball(Level level, net.minecraft.world.entity.LivingEntity shooter, double dirX, double dirY,
                         double dirZ, int explosionPower) {
        this(LARGE_FIREBALL, level);
        m_6034_(shooter.m_20185_(), shooter.m_20186_(), shooter.m_20189_());
        m_5602_(shooter);
        double length = Math.sqrt(dirX * dirX + dirY * dirY + dirZ * dirZ);
        if (length > 0.0D) {
            this.f_36813_ = dirX / length * 0.1D;
            this.f_36814_ = dirY / length * 0.1D;
            this.f_36815_ = dirZ / length * 0.1D;
        }
        this.explosionPower = explosionPower;
    }
}
