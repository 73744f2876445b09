// Stand-in for Minecraft's ChunkPos: a chunk's x/z column coordinates and their packing into a long.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;

public class ChunkPos {
    /** x */
    public final int f_45578_;
    /** z */
    public final int f_45579_;

    /** x (readable name; the same value as f_45578_) */
    public final int x;
    /** z (readable name; the same value as f_45579_) */
    public final int z;

    public ChunkPos(int x, int z) {
        this.f_45578_ = x;
        this.f_45579_ = z;
        this.x = x;
        this.z = z;
    }

    /** The chunk holding a block position. */
    public ChunkPos(BlockPos pos) {
        this(pos.m_123341_() >> 4, pos.m_123343_() >> 4);
    }

    /** Unpacks a long made by asLong. */
    public ChunkPos(long packed) {
        this((int) packed, (int) (packed >>> 32));
    }

    /** asLong: x in the low 32 bits, z in the high 32 bits. */
    public static long m_45589_(int x, int z) {
        return (x & 0xFFFFFFFFL) | ((z & 0xFFFFFFFFL) << 32);
    }

    /** getX(packed): the x of a long made by asLong */
    public static int m_45592_(long packed) {
        return (int) packed;
    }

    /** getZ(packed): the z of a long made by asLong */
    public static int m_45602_(long packed) {
        return (int) (packed >>> 32);
    }

    /** getMiddleBlockPosition(y): the block at the chunk's centre (offset 8, 8) at that height */
    public net.minecraft.core.BlockPos m_151394_(int y) {
        return new net.minecraft.core.BlockPos(f_45578_ * 16 + 8, y, f_45579_ * 16 + 8);
    }

    /** getMiddleBlockX: x of the chunk's centre block (offset 8) */
    public int m_151390_() {
        return f_45578_ * 16 + 8;
    }

    /** getMiddleBlockZ: z of the chunk's centre block (offset 8) */
    public int m_151393_() {
        return f_45579_ * 16 + 8;
    }

    /** toLong */
    public long m_45588_() {
        return m_45589_(f_45578_, f_45579_);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ChunkPos c && c.f_45578_ == f_45578_ && c.f_45579_ == f_45579_;
    }

    @Override
    public int hashCode() {
        return 31 * f_45578_ + f_45579_;
    }

    @Override
    public String toString() {
        return "[" + f_45578_ + ", " + f_45579_ + "]";
    }

    /** getMinBlockX */
    public int m_45604_() {
        return f_45578_ << 4;
    }

    /** getMinBlockZ */
    public int m_45605_() {
        return f_45579_ << 4;
    }

    /** getMaxBlockX: x of the chunk's last block column */
    public int m_45608_() {
        return m_45604_() + 15;
    }

    /** getMaxBlockZ: z of the chunk's last block column */
    public int m_45609_() {
        return m_45605_() + 15;
    }

    /** getWorldPosition: the chunk's lowest-corner block at y 0 */
    public BlockPos m_45615_() {
        return new BlockPos(m_45604_(), 0, m_45605_());
    }

    /** asLong(pos): the packed chunk of a block position */
    public static long m_151388_(BlockPos pos) {
        return m_45589_(pos.m_123341_() >> 4, pos.m_123343_() >> 4);
    }

    /** getMinBlockX (readable name) */
    public int getMinBlockX() {
        return m_45604_();
    }

    /** getMinBlockZ (readable name) */
    public int getMinBlockZ() {
        return m_45605_();
    }

    /** toLong (readable name) */
    public long toLong() {
        return m_45588_();
    }

    /** INVALID_CHUNK_POS: the packed position no real chunk uses. */
    public static final long f_45577_ = m_45589_(1875066, 1875066);

    /** getBlockAt: the block at offset (x, z) from this chunk's first corner, at height y. */
    public BlockPos m_151384_(int x, int y, int z) {
        return new BlockPos((f_45578_ << 4) + x, y, (f_45579_ << 4) + z);
    }
}
