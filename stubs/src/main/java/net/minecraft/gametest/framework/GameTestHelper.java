// Stand-in for Minecraft's GameTestHelper: what a running game test uses to check and finish.
package net.minecraft.gametest.framework;

public class GameTestHelper {
    private boolean succeeded;
    private final net.minecraft.server.level.ServerLevel level;
    private final net.minecraft.core.BlockPos origin;

    public GameTestHelper() {
        this(null, net.minecraft.core.BlockPos.f_121853_);
    }

    /** A helper for a test running in the level with its structure's corner at origin. */
    public GameTestHelper(net.minecraft.server.level.ServerLevel level, net.minecraft.core.BlockPos origin) {
        this.level = level;
        this.origin = origin;
    }

    /** getLevel */
    public net.minecraft.server.level.ServerLevel m_177100_() {
        return level;
    }

    /** absolutePos: a position relative to the test structure, in level coordinates. */
    public net.minecraft.core.BlockPos m_177449_(net.minecraft.core.BlockPos relative) {
        return origin.m_121955_(relative);
    }

    /** assertTrue: fails the test with the message when the condition is false. */
    public void m_246336_(boolean condition, String message) {
        if (!condition) {
            throw new GameTestAssertException(message);
        }
    }

    /** succeed */
    public void m_177412_() {
        succeeded = true;
    }

    /** Host use: whether the test called succeed. */
    public boolean hasSucceeded() {
        return succeeded;
    }
}
