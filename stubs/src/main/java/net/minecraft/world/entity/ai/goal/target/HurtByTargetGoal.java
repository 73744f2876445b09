// Stand-in for Minecraft's HurtByTargetGoal: a mob targets whoever last hurt it.
package net.minecraft.world.entity.ai.goal.target;

import java.util.EnumSet;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.PathfinderMob;

public class HurtByTargetGoal extends TargetGoal {
    private final Class<?>[] toIgnoreDamage;

    public HurtByTargetGoal(PathfinderMob mob, Class<?>... toIgnoreDamage) {
        super(mob, true);
        this.toIgnoreDamage = toIgnoreDamage;
        m_7021_(EnumSet.of(Flag.TARGET));
    }

    /** canUse: something that is not of an ignored kind hurt the mob */
    @Override
    public boolean m_8036_() {
        LivingEntity attacker = f_26135_.m_21188_();
        if (attacker == null || !attacker.m_6084_()) {
            return false;
        }
        for (Class<?> ignored : toIgnoreDamage) {
            if (ignored.isInstance(attacker)) {
                return false;
            }
        }
        return true;
    }

    @Override
    public void m_8056_() {
        f_26137_ = f_26135_.m_21188_();
        f_26135_.m_6710_(f_26137_);
    }
}
