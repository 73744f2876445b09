// Stand-in for Minecraft's BoundingBox: an inclusive integer box of block positions.
package net.minecraft.world.level.levelgen.structure;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Vec3i;

public class BoundingBox {
    private int minX;
    private int minY;
    private int minZ;
    private int maxX;
    private int maxY;
    private int maxZ;

    public BoundingBox(int minX, int minY, int minZ, int maxX, int maxY, int maxZ) {
        this.minX = Math.min(minX, maxX);
        this.minY = Math.min(minY, maxY);
        this.minZ = Math.min(minZ, maxZ);
        this.maxX = Math.max(minX, maxX);
        this.maxY = Math.max(minY, maxY);
        this.maxZ = Math.max(minZ, maxZ);
    }

    /** minX */
    public int m_162395_() {
        return minX;
    }

    /** minY */
    public int m_162396_() {
        return minY;
    }

    /** minZ */
    public int m_162398_() {
        return minZ;
    }

    /** maxX */
    public int m_162399_() {
        return maxX;
    }

    /** maxY */
    public int m_162400_() {
        return maxY;
    }

    /** maxZ */
    public int m_162401_() {
        return maxZ;
    }

    /** isInside: the position lies in the box (edges included) */
    public boolean m_71051_(Vec3i pos) {
        return pos.m_123341_() >= minX && pos.m_123341_() <= maxX && pos.m_123343_() >= minZ && pos.m_123343_() <= maxZ
                && pos.m_123342_() >= minY && pos.m_123342_() <= maxY;
    }

    /** getCenter */
    public BlockPos m_162394_() {
        return new BlockPos(minX + (maxX - minX + 1) / 2, minY + (maxY - minY + 1) / 2, minZ + (maxZ - minZ + 1) / 2);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof BoundingBox b && b.minX == minX && b.minY == minY && b.minZ == minZ && b.maxX == maxX
                && b.maxY == maxY && b.maxZ == maxZ;
    }

    @Override
    public int hashCode() {
        return java.util.Objects.hash(minX, minY, minZ, maxX, maxY, maxZ);
    }

    @Override
    public String toString() {
        return "BoundingBox[" + minX + ", " + minY + ", " + minZ + "] -> [" + maxX + ", " + maxY + ", " + maxZ + "]";
    }

    /** fromCorners: the box spanning two corners in any order */
    public static BoundingBox m_162375_(Vec3i a, Vec3i b) {
        return new BoundingBox(Math.min(a.m_123341_(), b.m_123341_()), Math.min(a.m_123342_(), b.m_123342_()),
                Math.min(a.m_123343_(), b.m_123343_()), Math.max(a.m_123341_(), b.m_123341_()),
                Math.max(a.m_123342_(), b.m_123342_()), Math.max(a.m_123343_(), b.m_123343_()));
    }

    /** encapsulatingPositions: the smallest box holding every position (empty for none) */
    public static java.util.Optional<BoundingBox> m_162378_(Iterable<BlockPos> positions) {
        BoundingBox box = null;
        for (BlockPos pos : positions) {
            box = box == null ? new BoundingBox(pos.m_123341_(), pos.m_123342_(), pos.m_123343_(), pos.m_123341_(), pos.m_123342_(), pos.m_123343_())
                    : box.including(pos.m_123341_(), pos.m_123342_(), pos.m_123343_(), pos.m_123341_(), pos.m_123342_(), pos.m_123343_());
        }
        return java.util.Optional.ofNullable(box);
    }

    /** encapsulatingBoxes: the smallest box holding every box (empty for none) */
    public static java.util.Optional<BoundingBox> m_162388_(Iterable<BoundingBox> boxes) {
        BoundingBox box = null;
        for (BoundingBox b : boxes) {
            box = box == null ? b : box.including(b.m_162395_(), b.m_162396_(), b.m_162398_(), b.m_162399_(), b.m_162400_(), b.m_162401_());
        }
        return java.util.Optional.ofNullable(box);
    }

    private BoundingBox including(int minX, int minY, int minZ, int maxX, int maxY, int maxZ) {
        return new BoundingBox(Math.min(m_162395_(), minX), Math.min(m_162396_(), minY), Math.min(m_162398_(), minZ),
                Math.max(m_162399_(), maxX), Math.max(m_162400_(), maxY), Math.max(m_162401_(), maxZ));
    }

    /** intersects: the boxes share a block */
    public boolean m_71049_(BoundingBox other) {
        return m_162399_() >= other.m_162395_() && m_162395_() <= other.m_162399_()
                && m_162401_() >= other.m_162398_() && m_162398_() <= other.m_162401_()
                && m_162400_() >= other.m_162396_() && m_162396_() <= other.m_162400_();
    }

    /** intersects(minX, minZ, maxX, maxZ): the box's columns meet the rectangle */
    public boolean m_71019_(int minX, int minZ, int maxX, int maxZ) {
        return m_162399_() >= minX && m_162395_() <= maxX && m_162401_() >= minZ && m_162398_() <= maxZ;
    }

    /** getXSpan */
    public int m_71056_() {
        return m_162399_() - m_162395_() + 1;
    }

    /** getZSpan */
    public int m_71058_() {
        return m_162401_() - m_162398_() + 1;
    }

    /** inflatedBy: the box grown by the amount on every side */
    public BoundingBox m_191961_(int amount) {
        return new BoundingBox(m_162395_() - amount, m_162396_() - amount, m_162398_() - amount,
                m_162399_() + amount, m_162400_() + amount, m_162401_() + amount);
    }

    /** encapsulate: grows this box to hold the position; this box */
    public BoundingBox m_162371_(BlockPos pos) {
        minX = Math.min(minX, pos.m_123341_()); minY = Math.min(minY, pos.m_123342_()); minZ = Math.min(minZ, pos.m_123343_());
        maxX = Math.max(maxX, pos.m_123341_()); maxY = Math.max(maxY, pos.m_123342_()); maxZ = Math.max(maxZ, pos.m_123343_());
        return this;
    }

    /** move: shifts this box by the offsets; this box */
    public BoundingBox m_162367_(int dx, int dy, int dz) {
        minX += dx; minY += dy; minZ += dz;
        maxX += dx; maxY += dy; maxZ += dz;
        return this;
    }

    /** isInside (readable name). */
    public boolean isInside(Vec3i pos) {
        return m_71051_(pos);
    }

    /** A box of the one block. */
    public BoundingBox(net.minecraft.core.BlockPos pos) {
        this(pos.m_123341_(), pos.m_123342_(), pos.m_123343_(), pos.m_123341_(), pos.m_123342_(), pos.m_123343_());
    }

    /** getYSpan */
    public int m_71057_() {
        return m_162400_() - m_162396_() + 1;
    }
}
