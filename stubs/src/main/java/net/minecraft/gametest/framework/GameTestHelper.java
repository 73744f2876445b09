// Stand-in for Minecraft's GameTestHelper: what a running game test uses to check and finish.
package net.minecraft.gametest.framework;

public class GameTestHelper {
    private boolean succeeded;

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
