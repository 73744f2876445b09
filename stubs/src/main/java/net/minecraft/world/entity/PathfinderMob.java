// Stand-in for Minecraft's PathfinderMob: a mob that walks to targets by path-finding.
package net.minecraft.world.entity;

import net.minecraft.world.level.Level;

public abstract class PathfinderMob extends Mob {
    protected PathfinderMob(EntityType<? extends PathfinderMob> type, Level level) {
        super(type, level);
    }

    // Home restriction: a centre and a radius (-1 for none).
    private net.minecraft.core.BlockPos restrictCenter = net.minecraft.core.BlockPos.f_121853_;
    private float restrictRadius = -1.0F;

    /** restrictTo(center, radius) */
    public void m_21446_(net.minecraft.core.BlockPos center, int radius) {
        this.restrictCenter = center;
        this.restrictRadius = radius;
    }

    /** getRestrictCenter */
    public net.minecraft.core.BlockPos m_21534_() {
        return restrictCenter;
    }

    /** getRestrictRadius */
    public float m_21535_() {
        return restrictRadius;
    }

    /** hasRestriction */
    public boolean m_21536_() {
        return restrictRadius != -1.0F;
    }

    /** isWithinRestriction: everywhere without a restriction */
    public boolean m_21533_() {
        return !m_21536_() || restrictCenter.m_123331_(m_20183_()) < (double) (restrictRadius * restrictRadius);
    }

    /** isWithinRestriction(pos): everywhere without a restriction */
    public boolean m_21444_(net.minecraft.core.BlockPos pos) {
        return !m_21536_() || restrictCenter.m_123331_(pos) < (double) (restrictRadius * restrictRadius);
    }

    /** clearRestriction */
    public void m_147271_() {
        this.restrictRadius = -1.0F;
    }
}
