// Stand-in for Minecraft's BlockPos: an immutable block position with real offset and packing math.
package net.minecraft.core;

import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.phys.Vec3;

public class BlockPos extends Vec3i {
    /** ZERO */
    public static final BlockPos f_121853_ = new BlockPos(0, 0, 0);

    private static final int XZ_BITS = 26;
    private static final int Y_BITS = 12;

    public BlockPos(int x, int y, int z) {
        super(x, y, z);
    }

    /** asLong: packs x, y and z into one long that {@link #m_122022_} unpacks */
    public long m_121878_() {
        return ((long) m_123341_() & ((1L << XZ_BITS) - 1)) << (XZ_BITS + Y_BITS)
                | ((long) m_123343_() & ((1L << XZ_BITS) - 1)) << Y_BITS
                | ((long) m_123342_() & ((1L << Y_BITS) - 1));
    }

    /** of(long): unpacks a position packed by {@link #m_121878_} */
    public static BlockPos m_122022_(long packed) {
        int x = (int) (packed >> (XZ_BITS + Y_BITS));
        int z = (int) (packed << (64 - XZ_BITS - Y_BITS) >> (64 - XZ_BITS));
        int y = (int) (packed << (64 - Y_BITS) >> (64 - Y_BITS));
        return new BlockPos(x, y, z);
    }

    /** offset(dx, dy, dz) */
    public BlockPos m_7918_(int dx, int dy, int dz) {
        return dx == 0 && dy == 0 && dz == 0 ? this : new BlockPos(m_123341_() + dx, m_123342_() + dy, m_123343_() + dz);
    }

    /** above */
    public BlockPos m_7494_() {
        return m_7918_(0, 1, 0);
    }

    /** below */
    public BlockPos m_7495_() {
        return m_7918_(0, -1, 0);
    }

    /** immutable */
    public BlockPos m_7949_() {
        return this;
    }

    /** containing: the block position that holds a point (each coordinate floored). */
    public static BlockPos m_274446_(Vec3 point) {
        return new BlockPos((int) Math.floor(point.f_82479_), (int) Math.floor(point.f_82480_), (int) Math.floor(point.f_82481_));
    }

    /** offset: this position moved by a vector. */
    public BlockPos m_121955_(Vec3i by) {
        return new BlockPos(m_123341_() + by.m_123341_(), m_123342_() + by.m_123342_(), m_123343_() + by.m_123343_());
    }

    /** relative(direction): the neighbour on that side */
    public BlockPos m_121945_(Direction direction) {
        return m_7918_(direction.m_122429_(), direction.m_122430_(), direction.m_122431_());
    }

    /** subtract */
    public BlockPos m_121996_(Vec3i by) {
        return m_7918_(-by.m_123341_(), -by.m_123342_(), -by.m_123343_());
    }

    /** above(distance) */
    public BlockPos m_6630_(int distance) {
        return m_7918_(0, distance, 0);
    }

    /** north */
    public BlockPos m_122012_() {
        return m_121945_(Direction.NORTH);
    }

    /** south */
    public BlockPos m_122019_() {
        return m_121945_(Direction.SOUTH);
    }

    /** east */
    public BlockPos m_122029_() {
        return m_121945_(Direction.EAST);
    }

    /** west */
    public BlockPos m_122024_() {
        return m_121945_(Direction.WEST);
    }

    /** below(distance) */
    public BlockPos m_6625_(int distance) {
        return m_7918_(0, -distance, 0);
    }

    /** containing: the block position holding the point. */
    public static BlockPos m_274561_(double x, double y, double z) {
        return new BlockPos((int) Math.floor(x), (int) Math.floor(y), (int) Math.floor(z));
    }

    /** relative(direction, distance) */
    public BlockPos m_5484_(Direction direction, int distance) {
        Vec3i step = direction.m_122436_();
        return m_7918_(step.m_123341_() * distance, step.m_123342_() * distance, step.m_123343_() * distance);
    }

    /** atY: the same column at another height. */
    public BlockPos m_175288_(int y) {
        return new BlockPos(m_123341_(), y, m_123343_());
    }

    /** betweenClosed: every position in the box spanned by the two corners (corners included), x fastest. */
    public static Iterable<BlockPos> m_121940_(BlockPos a, BlockPos b) {
        int minX = Math.min(a.m_123341_(), b.m_123341_()), maxX = Math.max(a.m_123341_(), b.m_123341_());
        int minY = Math.min(a.m_123342_(), b.m_123342_()), maxY = Math.max(a.m_123342_(), b.m_123342_());
        int minZ = Math.min(a.m_123343_(), b.m_123343_()), maxZ = Math.max(a.m_123343_(), b.m_123343_());
        java.util.List<BlockPos> all = new java.util.ArrayList<>();
        for (int y = minY; y <= maxY; y++) {
            for (int z = minZ; z <= maxZ; z++) {
                for (int x = minX; x <= maxX; x++) {
                    all.add(new BlockPos(x, y, z));
                }
            }
        }
        return all;
    }

    /** rotate (readable name). */
    public BlockPos rotate(Rotation rotation) {
        return m_7954_(rotation);
    }

    /** rotate: turned about the origin's vertical axis (clockwise seen from above). */
    public BlockPos m_7954_(Rotation rotation) {
        int x = m_123341_();
        int y = m_123342_();
        int z = m_123343_();
        return switch (rotation) {
            case CLOCKWISE_90 -> new BlockPos(-z, y, x);
            case CLOCKWISE_180 -> new BlockPos(-x, y, -z);
            case COUNTERCLOCKWISE_90 -> new BlockPos(z, y, -x);
            default -> this;
        };
    }

    /** A block position that can be moved in place (for walking over many positions). */
    public static class MutableBlockPos extends BlockPos {
        public MutableBlockPos() {
            this(0, 0, 0);
        }

        public MutableBlockPos(int x, int y, int z) {
            super(x, y, z);
        }

        /** set */
        public MutableBlockPos m_122178_(int x, int y, int z) {
            setCoordinates(x, y, z);
            return this;
        }

        /** set(x, y, z) from doubles: moves to the block holding the point */
        public MutableBlockPos m_122169_(double x, double y, double z) {
            return m_122178_((int) Math.floor(x), (int) Math.floor(y), (int) Math.floor(z));
        }

        /** setY */
        public MutableBlockPos m_142448_(int y) {
            setCoordinates(m_123341_(), y, m_123343_());
            return this;
        }

        /** immutable */
        @Override
        public BlockPos m_7949_() {
            return new BlockPos(m_123341_(), m_123342_(), m_123343_());
        }

        /** set(pos): moves to the other position */
        public MutableBlockPos m_122190_(Vec3i pos) {
            return m_122178_(pos.m_123341_(), pos.m_123342_(), pos.m_123343_());
        }

        /** set(x, y, z) (readable name) */
        public MutableBlockPos set(int x, int y, int z) {
            return m_122178_(x, y, z);
        }

        /** move(dx, dy, dz): moves in place by the offset */
        public MutableBlockPos m_122184_(int dx, int dy, int dz) {
            return m_122178_(m_123341_() + dx, m_123342_() + dy, m_123343_() + dz);
        }

        /** move(direction): moves in place one step toward that face */
        public MutableBlockPos m_122173_(Direction direction) {
            return m_122184_(direction.m_122429_(), direction.m_122430_(), direction.m_122431_());
        }
    }

    /** asLong(x, y, z): the same packing as the instance asLong. */
    public static long m_121882_(int x, int y, int z) {
        return ((long) x & ((1L << XZ_BITS) - 1)) << (XZ_BITS + Y_BITS)
                | ((long) z & ((1L << XZ_BITS) - 1)) << Y_BITS
                | ((long) y & ((1L << Y_BITS) - 1));
    }

    /** toShortString: "x, y, z" */
    public String m_123344_() {
        return m_123341_() + ", " + m_123342_() + ", " + m_123343_();
    }

    /** getX(packed): the x of a position packed by {@link #m_121878_} */
    public static int m_121983_(long packed) {
        return (int) (packed >> (XZ_BITS + Y_BITS));
    }

    /** getY(packed) */
    public static int m_122008_(long packed) {
        return (int) (packed << (64 - Y_BITS) >> (64 - Y_BITS));
    }

    /** getZ(packed) */
    public static int m_122015_(long packed) {
        return (int) (packed << (64 - XZ_BITS - Y_BITS) >> (64 - XZ_BITS));
    }

    /** south(distance) */
    public BlockPos m_122020_(int distance) {
        return m_5484_(Direction.SOUTH, distance);
    }

    /** east(distance) */
    public BlockPos m_122030_(int distance) {
        return m_5484_(Direction.EAST, distance);
    }

    /** north(distance) */
    public BlockPos m_122013_(int distance) {
        return m_5484_(Direction.NORTH, distance);
    }

    /** west(distance) */
    public BlockPos m_122025_(int distance) {
        return m_5484_(Direction.WEST, distance);
    }

    /** getCenter: the middle of the block */
    public net.minecraft.world.phys.Vec3 m_252807_() {
        return new net.minecraft.world.phys.Vec3(m_123341_() + 0.5D, m_123342_() + 0.5D, m_123343_() + 0.5D);
    }

    /** east (readable name) */
    public BlockPos east() {
        return m_122029_();
    }

    /** east(distance) (readable name) */
    public BlockPos east(int distance) {
        return m_122030_(distance);
    }

    /** mutable: a movable copy of this position */
    public MutableBlockPos m_122032_() {
        return new MutableBlockPos(m_123341_(), m_123342_(), m_123343_());
    }

    /** distToCenterSqr(point): squared distance from the block's centre to the point */
    public double m_203193_(Vec3 point) {
        return m_203198_(point.f_82479_, point.f_82480_, point.f_82481_);
    }

    /** closerToCenterThan(point, distance): whether the point lies within the distance of the block's centre */
    public boolean m_203195_(Vec3 point, double distance) {
        return m_203193_(point) < distance * distance;
    }

    /** distToCenterSqr(x, y, z): squared distance from the block's centre to the point */
    public double m_203198_(double x, double y, double z) {
        double dx = m_123341_() + 0.5 - x;
        double dy = m_123342_() + 0.5 - y;
        double dz = m_123343_() + 0.5 - z;
        return dx * dx + dy * dy + dz * dz;
    }

    /** betweenClosed(minX, minY, minZ, maxX, maxY, maxZ): every position in the box, corners included */
    public static Iterable<BlockPos> m_121976_(int x1, int y1, int z1, int x2, int y2, int z2) {
        return m_121940_(new BlockPos(x1, y1, z1), new BlockPos(x2, y2, z2));
    }

    /** betweenClosedStream(box): every block position whose cube overlaps the box (at least the one holding its low corner) */
    public static java.util.stream.Stream<BlockPos> m_121921_(net.minecraft.world.phys.AABB box) {
        int minX = (int) Math.floor(box.f_82288_), minY = (int) Math.floor(box.f_82289_), minZ = (int) Math.floor(box.f_82290_);
        int maxX = Math.max(minX, (int) Math.ceil(box.f_82291_) - 1);
        int maxY = Math.max(minY, (int) Math.ceil(box.f_82292_) - 1);
        int maxZ = Math.max(minZ, (int) Math.ceil(box.f_82293_) - 1);
        return java.util.stream.StreamSupport.stream(m_121976_(minX, minY, minZ, maxX, maxY, maxZ).spliterator(), false);
    }

    /** asLong (readable name) */
    public long asLong() {
        return m_121878_();
    }

    /** offset(dx, dy, dz) (readable name) */
    public BlockPos offset(int dx, int dy, int dz) {
        return m_7918_(dx, dy, dz);
    }

    /** above (readable name) */
    public BlockPos above() {
        return m_7494_();
    }

    /** below (readable name) */
    public BlockPos below() {
        return m_7495_();
    }

    /** immutable (readable name) */
    public BlockPos immutable() {
        return m_7949_();
    }

    /** relative(direction) (readable name) */
    public BlockPos relative(Direction direction) {
        return m_121945_(direction);
    }

    /** containing(point) (readable name) */
    public static BlockPos containing(Vec3 point) {
        return m_274446_(point);
    }

    /** of(packed) (readable name) */
    public static BlockPos of(long packed) {
        return m_122022_(packed);
    }

    /** betweenClosed (readable name) */
    public static Iterable<BlockPos> betweenClosed(BlockPos a, BlockPos b) {
        return m_121940_(a, b);
    }

    /** above(distance) (readable name) */
    public BlockPos above(int distance) {
        return m_6630_(distance);
    }

    /** below(distance) (readable name) */
    public BlockPos below(int distance) {
        return m_6625_(distance);
    }

    /** containing(x, y, z) (readable name) */
    public static BlockPos containing(double x, double y, double z) {
        return m_274561_(x, y, z);
    }

    /** offset(vector) (readable name) */
    public BlockPos offset(Vec3i by) {
        return m_121955_(by);
    }

    /** north (readable name) */
    public BlockPos north() {
        return m_122012_();
    }
}
