// Stand-in for Minecraft's RandomStrollGoal: an idle mob now and then walks to a random nearby spot.
package net.minecraft.world.entity.ai.goal;

import java.util.EnumSet;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.phys.Vec3;

public class RandomStrollGoal extends Goal {
    protected final PathfinderMob f_25725_;
    protected final double f_25729_;
    protected int f_25730_;
    protected double f_25726_;
    protected double f_25727_;
    protected double f_25728_;

    public RandomStrollGoal(PathfinderMob mob, double speedModifier) {
        this(mob, speedModifier, 120);
    }

    public RandomStrollGoal(PathfinderMob mob, double speedModifier, int interval) {
        this.f_25725_ = mob;
        this.f_25729_ = speedModifier;
        this.f_25730_ = interval;
        m_7021_(EnumSet.of(Flag.MOVE));
    }

    /** canUse: one chance in interval, when a spot was found */
    @Override
    public boolean m_8036_() {
        if (f_25725_.m_217043_().m_188503_(Math.max(1, f_25730_)) != 0) {
            return false;
        }
        Vec3 pos = m_7037_();
        if (pos == null) {
            return false;
        }
        f_25726_ = pos.f_82479_;
        f_25727_ = pos.f_82480_;
        f_25728_ = pos.f_82481_;
        return true;
    }

    /** getPosition: a spot up to 10 blocks away on the level */
    protected Vec3 m_7037_() {
        double dx = f_25725_.m_217043_().m_188503_(21) - 10;
        double dz = f_25725_.m_217043_().m_188503_(21) - 10;
        return new Vec3(f_25725_.m_20185_() + dx, f_25725_.m_20186_(), f_25725_.m_20189_() + dz);
    }

    @Override
    public boolean m_8045_() {
        return false;
    }

    @Override
    public void m_8056_() {
        f_25725_.m_21573_().m_26519_(f_25726_, f_25727_, f_25728_, f_25729_);
    }

    /** setInterval */
    public void m_25746_(int interval) {
        this.f_25730_ = interval;
    }
}
