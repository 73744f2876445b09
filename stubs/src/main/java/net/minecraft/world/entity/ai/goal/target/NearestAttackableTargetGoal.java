// Stand-in for Minecraft's NearestAttackableTargetGoal: now and then a mob targets the nearest entity of a kind that passes a test.
package net.minecraft.world.entity.ai.goal.target;

import java.util.EnumSet;
import java.util.function.Predicate;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;

/**
 * Unlike Minecraft's goal, this stub searches a fixed 16-block radius rather than the mob's follow
 * range.
 */
public class NearestAttackableTargetGoal<T extends LivingEntity> extends TargetGoal {
    protected final Class<T> f_26048_;
    protected final int f_26049_;
    protected LivingEntity f_26050_;
    private final Predicate<LivingEntity> selector;

    public NearestAttackableTargetGoal(Mob mob, Class<T> targetType, boolean mustSee) {
        this(mob, targetType, 10, mustSee, false, null);
    }

    public NearestAttackableTargetGoal(Mob mob, Class<T> targetType, boolean mustSee, Predicate<LivingEntity> selector) {
        this(mob, targetType, 10, mustSee, false, selector);
    }

    public NearestAttackableTargetGoal(Mob mob, Class<T> targetType, int randomInterval, boolean mustSee,
                                       boolean mustReach, Predicate<LivingEntity> selector) {
        // The mustReach argument is dropped here, whereas Minecraft keeps it and skips targets the
        // mob cannot reach.
        super(mob, mustSee);
        this.f_26048_ = targetType;
        this.f_26049_ = randomInterval;
        this.selector = selector;
        m_7021_(EnumSet.of(Flag.TARGET));
    }

    /** canUse: one chance in the interval, when a target was found */
    @Override
    public boolean m_8036_() {
        if (f_26049_ > 0 && f_26135_.m_217043_().m_188503_(f_26049_) != 0) {
            return false;
        }
        m_26073_();
        return f_26050_ != null;
    }

    /** findTarget: the nearest living entity of the kind within 16 blocks that passes the test */
    protected void m_26073_() {
        f_26050_ = null;
        if (f_26135_.m_9236_() == null) {
            return;
        }
        double best = 16.0D * 16.0D;
        for (Entity entity : f_26135_.m_9236_().entities()) {
            if (entity == f_26135_ || !f_26048_.isInstance(entity) || !entity.m_6084_()) {
                continue;
            }
            LivingEntity living = (LivingEntity) entity;
            if (selector != null && !selector.test(living)) {
                continue;
            }
            if (f_26136_ && !f_26135_.m_142582_(living)) {
                continue;
            }
            double distance = f_26135_.m_20280_(living);
            if (distance <= best) {
                best = distance;
                f_26050_ = living;
            }
        }
    }

    @Override
    public void m_8056_() {
        f_26135_.m_6710_(f_26050_);
        f_26137_ = f_26050_;
    }

    /** setTarget */
    public void m_26070_(LivingEntity target) {
        this.f_26050_ = target;
    }
}
