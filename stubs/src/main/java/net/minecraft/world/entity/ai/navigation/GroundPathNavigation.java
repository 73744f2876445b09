// Stand-in for Minecraft's GroundPathNavigation: path navigation for mobs that move on the ground.
package net.minecraft.world.entity.ai.navigation;

import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;

public class GroundPathNavigation extends PathNavigation {
    public GroundPathNavigation(Mob mob, Level level) {
        super(mob, level);
    }

    /** A walker keeps its own height out of water: it falls by its travel, and rises by stepping up onto a block. */
    @Override
    protected double walkHeight(net.minecraft.core.BlockPos node) {
        return f_26494_.m_20069_() ? super.walkHeight(node) : f_26494_.m_20186_();
    }

    /** tick: a mob that falls (in the air under gravity, not in water and riding nothing) walks on once it lands */
    @Override
    public void m_7638_() {
        if (f_26494_.m_20096_() || f_26494_.m_20068_() || f_26494_.m_20069_() || f_26494_.m_20159_()) {
            super.m_7638_();
        }
    }
}
