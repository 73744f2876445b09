// Stand-in for Minecraft's WrappedGoal: a goal in a selector, with its priority and whether it runs.
package net.minecraft.world.entity.ai.goal;

/**
 * Unlike Minecraft's WrappedGoal, this stub does not forward the wrapped goal's flags, equality or
 * hash code.
 */
public class WrappedGoal extends Goal {
    private final Goal goal;
    private final int priority;
    private boolean running;

    public WrappedGoal(int priority, Goal goal) {
        this.priority = priority;
        this.goal = goal;
    }

    @Override
    public boolean m_8036_() {
        return goal.m_8036_();
    }

    @Override
    public boolean m_8045_() {
        return goal.m_8045_();
    }

    @Override
    public void m_8056_() {
        if (!running) {
            running = true;
            goal.m_8056_();
        }
    }

    @Override
    public void m_8041_() {
        if (running) {
            running = false;
            goal.m_8041_();
        }
    }

    @Override
    public void m_8037_() {
        goal.m_8037_();
    }

    /** isRunning */
    public boolean m_7620_() {
        return running;
    }

    /** getPriority */
    public int m_26012_() {
        return priority;
    }

    /** getGoal */
    public Goal m_26015_() {
        return goal;
    }
}
