// Stand-in for Minecraft's AgeableMob: a path-finding mob that grows from baby to adult.
package net.minecraft.world.entity;

import net.minecraft.world.level.Level;

public abstract class AgeableMob extends PathfinderMob {
    protected AgeableMob(EntityType<? extends AgeableMob> type, Level level) {
        super(type, level);
    }

    /** getBreedOffspring: the young of two parents (none unless a creature says so). */
    public AgeableMob m_142606_(net.minecraft.server.level.ServerLevel level, AgeableMob otherParent) {
        return null;
    }

    /** Runs when the creature's age crosses from young to grown. */
    protected void m_30232_() {
    }
}
