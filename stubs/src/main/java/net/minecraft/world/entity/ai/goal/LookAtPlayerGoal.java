// Stand-in for Minecraft's LookAtPlayerGoal: a mob looks at the nearest entity of a kind within a distance.
package net.minecraft.world.entity.ai.goal;

import java.util.EnumSet;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;

public class LookAtPlayerGoal extends Goal {
    protected final Mob f_25512_;
    protected Entity f_25513_;
    protected final float f_25514_;
    protected final Class<? extends LivingEntity> f_25516_;
    private int lookTime;

    public LookAtPlayerGoal(Mob mob, Class<? extends LivingEntity> lookAtType, float lookDistance) {
        this.f_25512_ = mob;
        this.f_25516_ = lookAtType;
        this.f_25514_ = lookDistance;
        m_7021_(EnumSet.of(Flag.LOOK));
    }

    /** canUse: one chance in fifty, when an entity of the kind is within the distance */
    @Override
    public boolean m_8036_() {
        // The chance is fixed at 0.02; Minecraft's goal takes a probability argument and, when the
        // mob has an attack target, looks at that instead of searching.
        if (f_25512_.m_217043_().m_188501_() >= 0.02F || f_25512_.m_9236_() == null) {
            return false;
        }
        double best = (double) f_25514_ * f_25514_;
        f_25513_ = null;
        for (Entity entity : f_25512_.m_9236_().entities()) {
            if (entity != f_25512_ && f_25516_.isInstance(entity) && entity.m_6084_()) {
                double distance = f_25512_.m_20280_(entity);
                if (distance <= best) {
                    best = distance;
                    f_25513_ = entity;
                }
            }
        }
        return f_25513_ != null;
    }

    @Override
    public boolean m_8045_() {
        return f_25513_ != null && f_25513_.m_6084_()
                && f_25512_.m_20280_(f_25513_) <= (double) f_25514_ * f_25514_ && lookTime > 0;
    }

    @Override
    public void m_8056_() {
        lookTime = 40 + f_25512_.m_217043_().m_188503_(40);
    }

    @Override
    public void m_8041_() {
        f_25513_ = null;
    }

    @Override
    public void m_8037_() {
        if (f_25513_ != null) {
            f_25512_.m_21563_().m_148051_(f_25513_);
        }
        lookTime--;
    }
}
