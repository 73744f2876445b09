// Stand-in for Minecraft's AnimationState: the start time of one client-side animation clip of an entity.
package net.minecraft.world.entity;

public class AnimationState {
    public AnimationState() {
    }

    private boolean started;
    private int startTick;

    /** start: the clip plays from the given tick */
    public void m_216977_(int tick) {
        started = true;
        startTick = tick;
    }
}
