// Stand-in for Minecraft's RandomLookAroundGoal: now and then an idle mob looks in a random direction.
package net.minecraft.world.entity.ai.goal;

import java.util.EnumSet;
import net.minecraft.world.entity.Mob;

public class RandomLookAroundGoal extends Goal {
    private final Mob mob;
    private int lookTime;

    public RandomLookAroundGoal(Mob mob) {
        this.mob = mob;
        m_7021_(EnumSet.of(Flag.MOVE, Flag.LOOK));
    }

    /** canUse: one chance in fifty each tick */
    @Override
    public boolean m_8036_() {
        return mob.m_217043_().m_188501_() < 0.02F;
    }

    @Override
    public boolean m_8045_() {
        return lookTime >= 0;
    }

    /** start: picks a direction on the level and looks there for 20 to 39 ticks */
    @Override
    public void m_8056_() {
        double angle = Math.PI * 2.0D * mob.m_217043_().m_188500_();
        lookTime = 20 + mob.m_217043_().m_188503_(20);
        mob.m_21563_().m_24946_(mob.m_20185_() + Math.cos(angle), mob.m_20188_(), mob.m_20189_() + Math.sin(angle));
    }

    @Override
    public void m_8037_() {
        lookTime--;
    }
}
