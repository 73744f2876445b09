// Stand-in for Minecraft's GameTestListener: told when a game test starts, passes or fails.
package net.minecraft.gametest.framework;

public interface GameTestListener {
    /** The test's structure is placed and the test starts. */
    void m_8073_(GameTestInfo info);

    /** The test failed. */
    void m_8066_(GameTestInfo info);

    /** The test passed. */
    void m_142378_(GameTestInfo info);
}
