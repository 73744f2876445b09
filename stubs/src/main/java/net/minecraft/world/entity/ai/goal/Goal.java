// Stand-in for Minecraft's Goal: one behaviour a mob's goal selector starts, ticks and stops.
package net.minecraft.world.entity.ai.goal;

import java.util.EnumSet;

public abstract class Goal {
    private final EnumSet<Flag> flags = EnumSet.noneOf(Flag.class);

    /** canUse: whether the goal may start now (goals written with readable names answer through canUse) */
    public boolean m_8036_() {
        return canUse();
    }

    /** canContinueToUse: by default, as long as it could start */
    public boolean m_8045_() {
        return canContinueToUse();
    }

    /** isInterruptable */
    public boolean m_6767_() {
        return isInterruptable();
    }

    /** start */
    public void m_8056_() {
        start();
    }

    /** stop */
    public void m_8041_() {
        stop();
    }

    /** requiresUpdateEveryTick */
    public boolean m_183429_() {
        return requiresUpdateEveryTick();
    }

    /** tick */
    public void m_8037_() {
        tick();
    }

    // Readable names, reached through the SRG members above; a goal overrides one or the other.
    /** canUse: a goal that says nothing never starts */
    public boolean canUse() {
        return false;
    }

    public boolean canContinueToUse() {
        return m_8036_();
    }

    public boolean isInterruptable() {
        return true;
    }

    public void start() {
    }

    public void stop() {
    }

    public boolean requiresUpdateEveryTick() {
        return false;
    }

    public void tick() {
    }

    public void setFlags(EnumSet<Flag> flags) {
        m_7021_(flags);
    }

    /** setFlags: the controls (move, look, jump, target) this goal takes while running */
    public void m_7021_(EnumSet<Flag> flags) {
        this.flags.clear();
        this.flags.addAll(flags);
    }

    /** getFlags */
    public EnumSet<Flag> m_7684_() {
        return flags;
    }

    /** The controls a goal can take. */
    public enum Flag {
        MOVE,
        LOOK,
        JUMP,
        TARGET
    }
}
