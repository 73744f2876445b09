// Stand-in for Minecraft's NodeEvaluator: rates the blocks around a mob for its path finder.
package net.minecraft.world.level.pathfinder;

import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.PathNavigationRegion;

public abstract class NodeEvaluator {
    /** level: the region searched, set by prepare */
    protected PathNavigationRegion f_77312_;
    /** mob: the mob searched for, set by prepare */
    protected Mob f_77313_;
    private boolean canPassDoors;
    private boolean canOpenDoors;
    private boolean canFloat;

    /** prepare(region, mob): the search starts */
    public void m_6028_(PathNavigationRegion region, Mob mob) {
        this.f_77312_ = region;
        this.f_77313_ = mob;
    }

    /** done: the search ended */
    public void m_6802_() {
        this.f_77312_ = null;
        this.f_77313_ = null;
    }

    /** getBlockPathType(level, x, y, z) */
    public abstract BlockPathTypes m_8086_(BlockGetter level, int x, int y, int z);

    /** setCanPassDoors */
    public void m_77351_(boolean canPassDoors) {
        this.canPassDoors = canPassDoors;
    }

    /** canPassDoors */
    public boolean m_77360_() {
        return canPassDoors;
    }

    /** setCanOpenDoors */
    public void m_77355_(boolean canOpenDoors) {
        this.canOpenDoors = canOpenDoors;
    }

    /** setCanFloat */
    public void m_77358_(boolean canFloat) {
        this.canFloat = canFloat;
    }

    /** canFloat: the mob swims up in water */
    public boolean m_77361_() {
        return canFloat;
    }
}
