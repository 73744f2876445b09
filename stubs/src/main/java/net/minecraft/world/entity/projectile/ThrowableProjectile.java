// Stand-in for Minecraft's ThrowableProjectile: a thrown projectile that flies by its velocity and falls by its gravity.
package net.minecraft.world.entity.projectile;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public abstract class ThrowableProjectile extends Projectile {
    protected ThrowableProjectile(EntityType<? extends ThrowableProjectile> type, Level level) {
        super(type, level);
    }

    /** (type, x, y, z, level): starts at the position */
    protected ThrowableProjectile(EntityType<? extends ThrowableProjectile> type, double x, double y, double z, Level level) {
        this(type, level);
        m_6034_(x, y, z);
    }

    /** (type, owner, level): thrown by the owner from just below its eyes */
    protected ThrowableProjectile(EntityType<? extends ThrowableProjectile> type, LivingEntity owner, Level level) {
        this(type, owner.m_20185_(), owner.m_20188_() - 0.1D, owner.m_20189_(), level);
        m_5602_(owner);
    }

    /** tick: what the step's path meets (an entity, else a block) is hit, then the shot moves by the velocity and gravity pulls the velocity down */
    @Override
    public void m_8119_() {
        super.m_8119_();
        if (m_213877_()) {
            return;
        }
        Vec3 motion = m_20184_();
        // What this step's path meets (a hittable entity, else a block) is hit first; Forge's impact event may cancel it.
        net.minecraft.world.phys.HitResult hit = ProjectileUtil.m_278158_(this, this::m_5603_);
        if (hit.m_6662_() != net.minecraft.world.phys.HitResult.Type.MISS
                && !net.minecraftforge.event.ForgeEventFactory.onProjectileImpact(this, hit)) {
            m_6532_(hit);
            if (m_213877_()) {
                return;
            }
        }
        m_6034_(m_20185_() + motion.f_82479_, m_20186_() + motion.f_82480_, m_20189_() + motion.f_82481_);
        m_37283_();
        if (!m_20068_()) {
            m_20334_(motion.f_82479_ * 0.99D, motion.f_82480_ * 0.99D - m_7139_(), motion.f_82481_ * 0.99D);
        } else {
            m_20256_(motion.m_82490_(0.99D));
        }
    }

    /** getGravity: blocks per tick squared */
    protected float m_7139_() {
        return 0.03F;
    }
}
