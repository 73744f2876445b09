// Stand-in for Minecraft's GameTestInfo: one running game test (its level, origin, timer, scheduled work, listeners, outcome).
package net.minecraft.gametest.framework;

import com.google.common.base.Stopwatch;
import java.util.ArrayList;
import java.util.List;

public class GameTestInfo {
    private final TestFunction function;
    private final net.minecraft.world.level.block.Rotation rotation;
    private final net.minecraft.server.level.ServerLevel level;
    private final Stopwatch timer = Stopwatch.createUnstarted();
    private final List<GameTestListener> listeners = new ArrayList<>();
    private final List<Object[]> scheduled = new ArrayList<>();
    private final List<Runnable> eachTick = new ArrayList<>();
    private final List<Runnable> successChecks = new ArrayList<>();
    private final List<GameTestSequence> sequences = new ArrayList<>();
    private net.minecraft.core.BlockPos origin = net.minecraft.core.BlockPos.f_121853_;
    private long tickCount;
    private boolean done;
    private boolean started;
    private Throwable error;
    private GameTestAssertException lastAssert;

    public GameTestInfo(TestFunction function, net.minecraft.world.level.block.Rotation rotation,
                        net.minecraft.server.level.ServerLevel level) {
        this.function = function;
        this.rotation = rotation;
        this.level = level;
    }

    /** addListener */
    public void m_127624_(GameTestListener listener) {
        listeners.add(listener);
    }

    /** getLevel */
    public net.minecraft.server.level.ServerLevel m_127637_() {
        return level;
    }

    /** getTestName */
    public String m_127633_() {
        return function == null ? "test" : function.testName();
    }

    /** isDone */
    public boolean m_127641_() {
        return done;
    }

    /** hasSucceeded: done without an error. */
    public boolean m_127638_() {
        return done && error == null;
    }

    /** getError: what failed the test, or null. */
    public Throwable m_127642_() {
        return error;
    }

    /** fail: ends the test with the error (a finished test stays as it ended). */
    public void m_127622_(Throwable failure) {
        if (done) {
            return;
        }
        error = failure;
        finish();
    }

    /** succeed */
    public void m_177486_() {
        if (done) {
            return;
        }
        finish();
    }

    /** setRunAtTickTime: runs the action on the given tick of the test. */
    public void m_177472_(long tick, Runnable action) {
        scheduled.add(new Object[] {tick, action});
    }

    /** getTick: ticks since the test started. */
    public long m_177436_() {
        return tickCount;
    }

    /**
     * tick: runs the work due on this tick (scheduled actions, per-tick actions, success checks,
     * sequences), then ends the test with a timeout once its tick limit is reached.
     */
    public void m_127628_() {
        if (done) {
            return;
        }
        long now = tickCount;
        try {
            List<Object[]> due = new ArrayList<>();
            for (Object[] entry : scheduled) {
                if ((Long) entry[0] <= now) {
                    due.add(entry);
                }
            }
            scheduled.removeAll(due);
            for (Object[] entry : due) {
                if (done) break;
                ((Runnable) entry[1]).run();
            }
            for (Runnable action : new ArrayList<>(eachTick)) {
                if (done) break;
                action.run();
            }
            for (Runnable check : new ArrayList<>(successChecks)) {
                if (done) break;
                try {
                    check.run();
                    m_177486_();
                } catch (GameTestAssertException notYet) {
                    lastAssert = notYet;
                }
            }
            for (GameTestSequence sequence : new ArrayList<>(sequences)) {
                if (done) break;
                if (sequence.tick(now)) {
                    sequences.remove(sequence);
                }
            }
        } catch (Throwable failure) {
            m_127622_(failure);
        }
        if (!done && function != null && now >= function.maxTicks()) {
            m_127622_(lastAssert != null ? lastAssert
                    : new GameTestTimeoutException("Game test timed out after " + now + " ticks: " + m_127633_()));
        }
        tickCount++;
    }

    /** Host use: the test function. */
    public TestFunction function() {
        return function;
    }

    /** Host use: the rotation the structure was placed with. */
    public net.minecraft.world.level.block.Rotation rotation() {
        return rotation;
    }

    /** Host use: the test structure's corner in level coordinates. */
    public net.minecraft.core.BlockPos origin() {
        return origin;
    }

    /** Host use: sets the test structure's corner. */
    public void setOrigin(net.minecraft.core.BlockPos origin) {
        this.origin = origin;
    }

    /** Host use: starts the timer and tells the listeners the test started. */
    public void start() {
        if (started) {
            return;
        }
        started = true;
        if (!timer.isRunning()) {
            timer.start();
        }
        for (GameTestListener listener : new ArrayList<>(listeners)) {
            listener.m_8073_(this);
        }
    }

    void runEachTick(Runnable action) {
        eachTick.add(action);
    }

    void succeedWhen(Runnable check) {
        successChecks.add(check);
    }

    GameTestSequence newSequence() {
        GameTestSequence sequence = new GameTestSequence(this);
        sequences.add(sequence);
        return sequence;
    }

    void noteLastAssert(GameTestAssertException failure) {
        lastAssert = failure;
    }

    private void finish() {
        done = true;
        if (timer.isRunning()) {
            timer.stop();
        }
        for (GameTestListener listener : new ArrayList<>(listeners)) {
            if (error == null) {
                listener.m_142378_(this);
            } else {
                listener.m_8066_(this);
            }
        }
    }
}
