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

    /** stop */
    public void m_216973_() {
        started = false;
    }

    /** isStarted */
    public boolean m_216984_() {
        return started;
    }

    /** startIfStopped: starts at the tick unless already playing */
    public void m_216982_(int tick) {
        if (!started) {
            m_216977_(tick);
        }
    }

    /** getAccumulatedTime: milliseconds since the clip started, counted in ticks of 50 ms (0 when stopped) */
    public long m_216981_() {
        return started ? Math.max(0L, (long) (lastTick - startTick) * 50L) : 0L;
    }

    private int lastTick;

    /** updateTime: the current tick of the entity, for the accumulated time */
    public void m_246774_(float ageInTicks, float speed) {
        lastTick = (int) ageInTicks;
    }
}
