// Stand-in for Minecraft's WorldBorder: a square border around a centre; positions inside it are in bounds.
package net.minecraft.world.level.border;

import net.minecraft.core.BlockPos;

public class WorldBorder {
    private double centerX;
    private double centerZ;
    private double size = 5.9999968E7D;

    /** getMinX */
    public double m_61955_() {
        return centerX - size / 2.0D;
    }

    /** getMinZ */
    public double m_61956_() {
        return centerZ - size / 2.0D;
    }

    /** getMaxX */
    public double m_61957_() {
        return centerX + size / 2.0D;
    }

    /** getMaxZ */
    public double m_61958_() {
        return centerZ + size / 2.0D;
    }

    /** isWithinBounds */
    public boolean m_61937_(BlockPos pos) {
        double half = size / 2.0D;
        return pos.m_123341_() + 1 > centerX - half && pos.m_123341_() < centerX + half
                && pos.m_123343_() + 1 > centerZ - half && pos.m_123343_() < centerZ + half;
    }

    /** isWithinBounds(box): whether the box lies inside the border. */
    public boolean m_61935_(net.minecraft.world.phys.AABB box) {
        double half = size / 2.0D;
        return box.f_82291_ > centerX - half && box.f_82288_ < centerX + half
                && box.f_82293_ > centerZ - half && box.f_82290_ < centerZ + half;
    }

    /** isWithinBounds (readable name) */
    public boolean isWithinBounds(BlockPos pos) {
        return m_61937_(pos);
    }

    /** isWithinBounds(chunk): the chunk reaches inside the border */
    public boolean m_61927_(net.minecraft.world.level.ChunkPos chunk) {
        return m_61935_(new net.minecraft.world.phys.AABB(chunk.m_45604_(), Double.NEGATIVE_INFINITY, chunk.m_45605_(),
                chunk.m_45608_() + 1, Double.POSITIVE_INFINITY, chunk.m_45609_() + 1));
    }
}
