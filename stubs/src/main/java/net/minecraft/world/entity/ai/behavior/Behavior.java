// Stand-in for Minecraft's Behavior: one brain behaviour that starts when its conditions hold, ticks while it may go on, and stops after its time.
package net.minecraft.world.entity.ai.behavior;

import java.util.Map;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.entity.ai.memory.MemoryStatus;

public abstract class Behavior<E extends LivingEntity> implements BehaviorControl<E> {
    /** Whether the behaviour is waiting or running. */
    public enum Status {
        STOPPED,
        RUNNING
    }

    private final Map<MemoryModuleType<?>, MemoryStatus> entryCondition;
    private final int minDuration;
    private final int maxDuration;
    private Status status = Status.STOPPED;
    private long endTimestamp;

    public Behavior(Map<MemoryModuleType<?>, MemoryStatus> entryCondition) {
        this(entryCondition, 60);
    }

    public Behavior(Map<MemoryModuleType<?>, MemoryStatus> entryCondition, int duration) {
        this(entryCondition, duration, duration);
    }

    public Behavior(Map<MemoryModuleType<?>, MemoryStatus> entryCondition, int minDuration, int maxDuration) {
        this.entryCondition = entryCondition;
        this.minDuration = minDuration;
        this.maxDuration = maxDuration;
    }

    /** getStatus */
    public Status m_22536_() {
        return status;
    }

    /** tryStart: starts when the brain's memories and the extra conditions allow it */
    public final boolean m_22554_(ServerLevel level, E entity, long gameTime) {
        for (Map.Entry<MemoryModuleType<?>, MemoryStatus> condition : entryCondition.entrySet()) {
            if (!entity.m_6274_().m_21876_(condition.getKey(), condition.getValue())) {
                return false;
            }
        }
        if (!m_6114_(level, entity)) {
            return false;
        }
        status = Status.RUNNING;
        int duration = minDuration + (maxDuration > minDuration ? level.f_46441_.m_188503_(maxDuration + 1 - minDuration) : 0);
        endTimestamp = gameTime + duration;
        m_6735_(level, entity, gameTime);
        return true;
    }

    /** tickOrStop: ticks while the behaviour may go on and its time is not over, else stops it */
    public final void m_22558_(ServerLevel level, E entity, long gameTime) {
        if (gameTime <= endTimestamp && m_6737_(level, entity, gameTime)) {
            m_6725_(level, entity, gameTime);
        } else {
            m_22562_(level, entity, gameTime);
        }
    }

    /** doStop */
    public final void m_22562_(ServerLevel level, E entity, long gameTime) {
        status = Status.STOPPED;
        m_6732_(level, entity, gameTime);
    }

    /** checkExtraStartConditions */
    protected boolean m_6114_(ServerLevel level, E entity) {
        return true;
    }

    /** start */
    protected void m_6735_(ServerLevel level, E entity, long gameTime) {
    }

    /** tick */
    protected void m_6725_(ServerLevel level, E entity, long gameTime) {
    }

    /** stop */
    protected void m_6732_(ServerLevel level, E entity, long gameTime) {
    }

    /** canStillUse */
    protected boolean m_6737_(ServerLevel level, E entity, long gameTime) {
        return false;
    }
}
