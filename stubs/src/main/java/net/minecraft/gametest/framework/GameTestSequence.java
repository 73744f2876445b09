// Stand-in for Minecraft's GameTestSequence: steps of a game test run one after another across ticks.
package net.minecraft.gametest.framework;

import java.util.ArrayList;
import java.util.List;

public class GameTestSequence {
    private enum Kind { IDLE, WAIT_UNTIL, EXECUTE, SUCCEED }

    private record Step(Kind kind, long ticks, Runnable action) {
    }

    private final GameTestInfo info;
    private final List<Step> steps = new ArrayList<>();
    private int index;
    private long stepStartTick = -1L;

    public GameTestSequence(GameTestInfo info) {
        this.info = info;
    }

    /** thenIdle: waits the given number of ticks. */
    public GameTestSequence m_177544_(long ticks) {
        steps.add(new Step(Kind.IDLE, ticks, null));
        return this;
    }

    /** thenWaitUntil: retries the check each tick until it passes. */
    public GameTestSequence m_177552_(Runnable check) {
        steps.add(new Step(Kind.WAIT_UNTIL, 0L, check));
        return this;
    }

    /** thenExecute: runs the action once. */
    public GameTestSequence m_177562_(Runnable action) {
        steps.add(new Step(Kind.EXECUTE, 0L, action));
        return this;
    }

    /** thenSucceed: the test passes once every earlier step has run. */
    public void m_177543_() {
        steps.add(new Step(Kind.SUCCEED, 0L, null));
    }

    /** thenExecuteAfter: waits the ticks, then runs the action. */
    public GameTestSequence m_177546_(long ticks, Runnable action) {
        m_177544_(ticks);
        return m_177562_(action);
    }

    /** thenExecuteAfter (readable name): waits the ticks, then runs the action. */
    public GameTestSequence thenExecuteAfter(int ticks, Runnable action) {
        m_177544_(ticks);
        return m_177562_(action);
    }

    /** thenSucceed (readable name) */
    public void thenSucceed() {
        m_177543_();
    }

    /** Runs the steps that are due at this tick; false while the sequence waits. */
    boolean tick(long now) {
        while (index < steps.size()) {
            Step step = steps.get(index);
            if (stepStartTick < 0L) {
                stepStartTick = now;
            }
            switch (step.kind()) {
                case IDLE -> {
                    if (now - stepStartTick < step.ticks()) {
                        return false;
                    }
                }
                case WAIT_UNTIL -> {
                    try {
                        step.action().run();
                    } catch (GameTestAssertException notYet) {
                        info.noteLastAssert(notYet);
                        return false;
                    }
                }
                case EXECUTE -> step.action().run();
                case SUCCEED -> info.m_177486_();
            }
            index++;
            stepStartTick = -1L;
        }
        return true;
    }
}
