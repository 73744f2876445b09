// Stand-in for Minecraft's Hopper: something that moves items like a hopper, at a point in the level.
package net.minecraft.world.level.block.entity;

public interface Hopper extends net.minecraft.world.Container {
    /** getLevelX */
    double m_6343_();

    /** getLevelY */
    double m_6358_();

    /** getLevelZ */
    double m_6446_();

    /** getLevelX (readable name) */
    default double getLevelX() {
        return m_6343_();
    }

    /** getLevelY (readable name) */
    default double getLevelY() {
        return m_6358_();
    }

    /** getLevelZ (readable name) */
    default double getLevelZ() {
        return m_6446_();
    }
}
