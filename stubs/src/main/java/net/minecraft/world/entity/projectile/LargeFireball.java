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

    /**
     * onHit: what the fireball struck is dispatched as for any projectile, then (on the server) it bursts there
     * with its explosion power, a MOB blast (no fire, chosen), and is spent
     */
    @Override
    protected void m_6532_(net.minecraft.world.phys.HitResult result) {
        super.m_6532_(result);
        if (!m_9236_().f_46443_) {
            m_9236_().m_255391_(this, m_20185_(), m_20186_(), m_20189_(), explosionPower, false,
                    Level.ExplosionInteraction.MOB);
            m_146870_();
        }
    }

    /** onHitEntity: the body struck takes six points of fireball damage from the owner (the contact its game test names) */
    @Override
    protected void m_5790_(net.minecraft.world.phys.EntityHitResult result) {
        super.m_5790_(result);
        if (!m_9236_().f_46443_) {
            result.m_82443_().m_6469_(m_269291_().m_269453_(this, m_19749_()), 6.0F);
        }
    }
}
