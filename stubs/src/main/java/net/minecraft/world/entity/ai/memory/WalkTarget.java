// Stand-in for Minecraft's WalkTarget: where a brain wants to walk, how fast, and how close is close enough.
package net.minecraft.world.entity.ai.memory;

import net.minecraft.world.entity.ai.behavior.PositionTracker;

public class WalkTarget {
    private final PositionTracker target;
    private final float speedModifier;
    private final int closeEnoughDist;

    public WalkTarget(PositionTracker target, float speedModifier, int closeEnoughDist) {
        this.target = target;
        this.speedModifier = speedModifier;
        this.closeEnoughDist = closeEnoughDist;
    }

    /** getTarget */
    public PositionTracker m_26420_() {
        return target;
    }

    /** getSpeedModifier */
    public float m_26421_() {
        return speedModifier;
    }

    /** getCloseEnoughDist */
    public int m_26422_() {
        return closeEnoughDist;
    }
}
