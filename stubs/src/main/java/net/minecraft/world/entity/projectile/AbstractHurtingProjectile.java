// Stand-in for Minecraft's AbstractHurtingProjectile: a projectile pushed on by its own acceleration each tick (fireballs, skulls).
package net.minecraft.world.entity.projectile;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public abstract class AbstractHurtingProjectile extends Projectile {
    /** xPower: acceleration added to the motion along x each tick. */
    public double f_36813_;
    /** yPower */
    public double f_36814_;
    /** zPower */
    public double f_36815_;

    protected AbstractHurtingProjectile(EntityType<? extends AbstractHurtingProjectile> type, Level level) {
        super(type, level);
    }

    /**
     * tick: what the step's path meets (an entity, else a block) is hit first (Forge's impact event may
     * cancel it), then the projectile moves by its motion, and the motion gains its acceleration
     * (drag 0.99 a tick, chosen; no gravity)
     */
    @Override
    public void m_8119_() {
        super.m_8119_();
        if (m_213877_()) {
            return;
        }
        net.minecraft.world.phys.HitResult hit = ProjectileUtil.m_278158_(this, this::m_5603_);
        if (hit.m_6662_() != net.minecraft.world.phys.HitResult.Type.MISS
                && !net.minecraftforge.event.ForgeEventFactory.onProjectileImpact(this, hit)) {
            m_6532_(hit);
            if (m_213877_()) {
                return;
            }
        }
        net.minecraft.world.phys.Vec3 motion = m_20184_();
        m_6034_(m_20185_() + motion.f_82479_, m_20186_() + motion.f_82480_, m_20189_() + motion.f_82481_);
        m_20256_(motion.m_82520_(f_36813_, f_36814_, f_36815_).m_82490_(0.99D));
    }
}
