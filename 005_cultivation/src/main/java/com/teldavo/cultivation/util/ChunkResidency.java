/*
 * Answers whether chunks are loaded without ever loading them, and limits writes, rays and area
 * checks to loaded chunks. Every residency answer in the outer class comes from the chunk source's
 * non-loading get through isResident. The halo, box and area checks turn block or world
 * coordinates into a chunk rectangle by flooring and shifting right by 4, then stop at the first
 * unloaded chunk. Memo puts a per-instance cache in front of the same get for callers that probe
 * many overlapping chunks. residentRayPrefixEnd walks a segment chunk by chunk, and residentClip
 * runs a block clip only on the loaded part, with missAt used when nothing is loaded.
 */
package com.teldavo.cultivation.util;

import it.unimi.dsi.fastutil.longs.Long2BooleanOpenHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * Chunk 驻留判定。
 *
 * <p>{@code residentNow} = {@code ServerChunkCache#m_7131_(int,int)}（{@code getChunkNow}）
 * 返回非空——即已完全载入的 LevelChunk。本类<strong>绝不</strong>发起 chunk 加载或添加 ticket；
 * 未驻留时由调用方跳过。
 */
public final class ChunkResidency {

    /**
     * Fraction of the segment length added at each end before the chunk walk; the walk's exit path
     * converts its parameter back with factor 1 + 2 × this and offset this.
     */
    private static final double CLIP_ENDPOINT_EXTENSION = 1.0e-7D;
    /**
     * Two crossing parameters closer than this count as simultaneous, so the walk steps diagonally
     * through a corner and then also requires both side chunks.
     */
    private static final double CHUNK_CORNER_TOLERANCE = 1.0e-9D;

    private ChunkResidency() {
    }

    /**
     * 指定 chunk 是否已完全驻留（纯 get、无加载）。
     */
    public static boolean isResident(ServerLevel level, int chunkX, int chunkZ) {
        return level.m_7726_().m_7131_(chunkX, chunkZ) != null;
    }

    /** 世界坐标重载：按其所在 chunk（{@code >> 4}）判定。 */
    public static boolean isResident(ServerLevel level, BlockPos pos) {
        // Arithmetic shift floors, so block -1 maps to chunk -1 and block 15 to chunk 0.
        return isResident(level, pos.m_123341_() >> 4, pos.m_123343_() >> 4);
    }

    /**
     * 方形邻区驻留探针。
     * 世界坐标 (blockX, blockZ)，halo 以方块计；任一覆盖 chunk 未驻留即短路，不加载。
     */
    public static boolean isHaloResident(ServerLevel level, int blockX, int blockZ, int halo) {
        // Example: blockX 30 with halo 2 covers blocks 28..32, which is chunks 1..2. A
        // sufficiently negative halo empties the range and yields true.
        int minCx = (blockX - halo) >> 4;
        int maxCx = (blockX + halo) >> 4;
        int minCz = (blockZ - halo) >> 4;
        int maxCz = (blockZ + halo) >> 4;
        for (int cx = minCx; cx <= maxCx; cx++) {
            for (int cz = minCz; cz <= maxCz; cz++) {
                if (!isResident(level, cx, cz)) {
                    return false;
                }
            }
        }
        return true;
    }

    /** 方形邻区驻留探针 · BlockPos 重载。 */
    public static boolean isHaloResident(ServerLevel level, BlockPos pos, int halo) {
        return isHaloResident(level, pos.m_123341_(), pos.m_123343_(), halo);
    }

    /**
     * 驻留判定缓存：同一 {@link ChunkPos} 只查询一次，并额外记住最近一次查询结果。
     *
     * <p>非线程安全。
     */
    public static final class Memo {
        private final ServerLevel level;
        /**
         * Keyed by packed chunk position and never cleared, so each chunk keeps its first answer
         * for this Memo's lifetime even if it loads or unloads afterwards.
         */
        private final Long2BooleanOpenHashMap cache = new Long2BooleanOpenHashMap();
        /**
         * Repeated queries for the same chunk return from these two fields without a map lookup.
         */
        private long lastKey = Long.MIN_VALUE;
        private boolean lastValue;

        public Memo(ServerLevel level) {
            this.level = level;
        }

        /**
         * Order is last key, then the map, then the real query; the map and query paths both
         * record the result as the last entry.
         */
        public boolean isResident(int chunkX, int chunkZ) {
            long key = ChunkPos.m_45589_(chunkX, chunkZ);
            if (key == lastKey) {
                return lastValue;
            }
            boolean value;
            if (cache.containsKey(key)) {
                value = cache.get(key);
            } else {
                value = ChunkResidency.isResident(level, chunkX, chunkZ);
                cache.put(key, value);
            }
            lastKey = key;
            lastValue = value;
            return value;
        }

        public boolean isResident(BlockPos pos) {
            return isResident(pos.m_123341_() >> 4, pos.m_123343_() >> 4);
        }

        /**
         * Same rectangle as the static halo check, but answered through this Memo so overlapping
         * halos query each chunk once.
         */
        public boolean isHaloResident(int blockX, int blockZ, int halo) {
            int minCx = (blockX - halo) >> 4;
            int maxCx = (blockX + halo) >> 4;
            int minCz = (blockZ - halo) >> 4;
            int maxCz = (blockZ + halo) >> 4;
            for (int cx = minCx; cx <= maxCx; cx++) {
                for (int cz = minCz; cz <= maxCz; cz++) {
                    if (!isResident(cx, cz)) {
                        return false;
                    }
                }
            }
            return true;
        }

        public boolean isHaloResident(BlockPos pos, int halo) {
            return isHaloResident(pos.m_123341_(), pos.m_123343_(), halo);
        }

        /** 闭合方块范围所覆盖的全部 chunk 是否都已驻留。 */
        public boolean isBoxResident(int minBlockX, int minBlockZ, int maxBlockX, int maxBlockZ) {
            // Bounds are inclusive, and a min above its max checks nothing and returns true;
            // example: blocks 10..40 on x span chunks 0..2.
            for (int cx = minBlockX >> 4; cx <= (maxBlockX >> 4); cx++) {
                for (int cz = minBlockZ >> 4; cz <= (maxBlockZ >> 4); cz++) {
                    if (!isResident(cx, cz)) {
                        return false;
                    }
                }
            }
            return true;
        }

    }

    /** {@link #setChangedResident} 所用的水平邻区 halo（方块）。 */
    public static final int WRITE_NEIGHBOUR_HALO = 2;

    /**
     * As a halo, 16 blocks always reaches one chunk past the block's own on each side (x 0..15
     * gives chunks -1..1), so 3 × 3 = 9 chunks are checked.
     */
    public static final int RANDOM_TICK_HALO = 16;

    /**
     * {@code setChanged()} 包装点。
     *
     * <p>halo 内全部驻留才 {@code setChanged()}；否则只通知 level 该位置的 BlockEntity 已变更，
     * 并跳过 {@code BlockEntity.setChanged()}。非服务端 level 直接 {@code setChanged()}。
     */
    public static boolean setChangedResident(BlockEntity blockEntity) {
        // A level that is not a ServerLevel gets no residency check and is marked directly.
        if (!(blockEntity.m_58904_() instanceof ServerLevel serverLevel)) {
            blockEntity.m_6596_();
            return true;
        }
        BlockPos pos = blockEntity.m_58899_();
        // Example: a block at x 15 with halo 2 spans x 13..17, so chunks 0 and 1 must both be
        // loaded; true tells the caller the full setChanged ran.
        if (isHaloResident(serverLevel, pos, WRITE_NEIGHBOUR_HALO)) {
            blockEntity.m_6596_();
            return true;
        }
        // Fallback when a neighbour chunk is missing: only the level-side notification for pos
        // runs, and false reports that the block entity's own setChanged was skipped.
        serverLevel.m_151543_(pos);
        return false;
    }

    /** 已驻留位置的 {@link BlockEntity}；未驻留返回 null 且绝不触发 chunk 加载。 */
    @Nullable
    public static BlockEntity residentBlockEntity(ServerLevel level, BlockPos pos) {
        // The block entity is read from the chunk returned by the non-loading get; a null chunk
        // short-circuits to null.
        LevelChunk chunk = level.m_7726_().m_7131_(pos.m_123341_() >> 4, pos.m_123343_() >> 4);
        return chunk == null ? null : chunk.m_7702_(pos);
    }

    /**
     * 位置所在的已驻留 {@link LevelChunk}；未驻留返回 null、绝不触发 chunk 加载。
     */
    @Nullable
    public static LevelChunk residentChunk(ServerLevel level, BlockPos pos) {
        return level.m_7726_().m_7131_(pos.m_123341_() >> 4, pos.m_123343_() >> 4);
    }

    /**
     * 只返回从 {@code from} 到 {@code to} 的驻留前缀：沿线段顺序逐个横穿 chunk，首个非驻留
     * chunk 即停，不加载任何 chunk。若 {@code from} 自身未驻留或输入非有限值，返回 {@code from}。
     * 斜穿 chunk 角时，两个侧邻 chunk 也须驻留。
     */
    public static Vec3 residentRayPrefixEnd(ServerLevel level, Vec3 from, Vec3 to) {
        // Returning from unchanged is how an empty prefix is reported, and residentClip checks for
        // exactly that.
        if (!finite(from) || !finite(to) || !isResident(level, BlockPos.m_274446_(from))) {
            return from;
        }
        if (from.equals(to)) {
            return from;
        }
        Vec3 start = from.m_165921_(to, -CLIP_ENDPOINT_EXTENSION);
        Vec3 end = to.m_165921_(from, -CLIP_ENDPOINT_EXTENSION);
        Vec3 delta = end.m_82546_(start);
        // Coordinates near the double limits can overflow the extension or the subtraction to
        // infinity, which would poison the step sizes below.
        if (!finite(delta)) {
            return from;
        }

        // The extended start can lie slightly behind from, in another chunk, so its chunk is
        // checked again here.
        int cx = Mth.m_14107_(start.f_82479_) >> 4;
        int cz = Mth.m_14107_(start.f_82481_) >> 4;
        if (!isResident(level, cx, cz)) {
            return from;
        }
        int targetX = Mth.m_14107_(end.f_82479_) >> 4;
        int targetZ = Mth.m_14107_(end.f_82481_) >> 4;
        // Each step is -1, 0 or +1 toward the end chunk; an axis with step 0 never crosses, which
        // the infinite tDelta and tMax encode.
        int stepX = Integer.compare(targetX, cx);
        int stepZ = Integer.compare(targetZ, cz);
        // Parameter span of one 16-block chunk along the axis; example: delta.x 40 gives 0.4.
        double tDeltaX = stepX == 0 ? Double.POSITIVE_INFINITY : 16.0D / Math.abs(delta.f_82479_);
        double tDeltaZ = stepZ == 0 ? Double.POSITIVE_INFINITY : 16.0D / Math.abs(delta.f_82481_);
        // First chunk edge ahead: the far edge when moving up, the chunk's own low edge when
        // moving down.
        double nextBoundaryX = (cx + (stepX > 0 ? 1 : 0)) * 16.0D;
        double nextBoundaryZ = (cz + (stepZ > 0 ? 1 : 0)) * 16.0D;
        // Parameter at which the segment first reaches that edge; example: start.x 10, delta.x 40
        // gives (16 - 10) / 40 = 0.15, with later x crossings at 0.55 and 0.95.
        double tMaxX = stepX == 0 ? Double.POSITIVE_INFINITY : (nextBoundaryX - start.f_82479_) / delta.f_82479_;
        double tMaxZ = stepZ == 0 ? Double.POSITIVE_INFINITY : (nextBoundaryZ - start.f_82481_) / delta.f_82481_;

        // Grid walk in parameter order: each pass moves to the nearest edge crossing, and an axis
        // already at its target chunk is not stepped further.
        while (cx != targetX || cz != targetZ) {
            double nextT = Math.min(tMaxX, tMaxZ);
            boolean crossX = cx != targetX && tMaxX - nextT <= CHUNK_CORNER_TOLERANCE;
            boolean crossZ = cz != targetZ && tMaxZ - nextT <= CHUNK_CORNER_TOLERANCE;
            int nextCx = cx + (crossX ? stepX : 0);
            int nextCz = cz + (crossZ ? stepZ : 0);
            // A diagonal step also needs both chunks beside the corner, so a corner touch between
            // loaded chunks is refused when either side chunk is unloaded.
            if (!isResident(level, nextCx, nextCz) || crossX && crossZ
                    && (!isResident(level, nextCx, cz) || !isResident(level, cx, nextCz))) {
                // 把延长线段上的参数换算回 from→to 的参数，再略微后退留在驻留一侧
                double originalFraction = nextT * 1.0000002D - 1.0e-7D;
                // Extra 2e-7 back-off, then a clamp to [0, 1]; example: nextT 0.15 gives
                // 0.15000003 - 1e-7 = 0.14999993, then 0.14999973.
                double safe = Mth.m_14008_(originalFraction - 2.0e-7D, 0.0D, 1.0D);
                return from.m_165921_(to, safe);
            }
            cx = nextCx;
            cz = nextCz;
            if (crossX) {
                tMaxX += tDeltaX;
            }
            if (crossZ) {
                tMaxZ += tDeltaZ;
            }
        }
        // Every chunk from start to end was loaded, so the whole segment is the prefix.
        return to;
    }

    /** 与 {@code Level.clip} 相同，但只在驻留前缀上做命中查询；前缀为空时返回 miss。 */
    public static BlockHitResult residentClip(ServerLevel level, Vec3 from, Vec3 to,
                                              ClipContext.Block blockShape,
                                              ClipContext.Fluid fluidShape,
                                              Entity context) {
        // Any non-empty prefix is clipped with the same shapes and entity context, but against the
        // shortened end.
        Vec3 end = residentRayPrefixEnd(level, from, to);
        if (end.equals(from)) {
            return missAt(from, to);
        }
        return level.m_45547_(new ClipContext(from, end, blockShape, fluidShape, context));
    }

    /** 在 {@code from} 处构造一个 miss 结果，朝向取射线方向，不触碰 chunk。 */
    public static BlockHitResult missAt(Vec3 from, Vec3 to) {
        Vec3 direction = to.m_82546_(from);
        // When the direction is non-finite or its m_82556_ is below 1e-12, UP is used; otherwise
        // the face comes from the direction's three components.
        Direction face = finite(direction) && direction.m_82556_() >= 1.0e-12D
                ? Direction.m_122366_(direction.f_82479_, direction.f_82480_, direction.f_82481_)
                : Direction.UP;
        // The miss is placed at from and at from's block position, so callers see no hit anywhere
        // along the ray.
        return BlockHitResult.m_82426_(from, face, BlockPos.m_274446_(from));
    }

    /**
     * 以 {@code center} 为中心、水平半径 {@code reach} 覆盖的全部 chunk 列是否都已驻留。
     * 输入非有限值时返回 false。
     */
    public static boolean areaColumnsResident(ServerLevel level, Vec3 center, double reach) {
        if (!finite(center) || !Double.isFinite(reach)) {
            return false;
        }
        // Floor before shifting so fractional negatives land correctly: centre x 8.5 with reach 10
        // gives floor(-1.5) = -2, chunk -1, and floor(18.5) = 18, chunk 1, so three columns. A
        // sufficiently negative reach empties the range and returns true.
        int minCx = Mth.m_14107_(center.f_82479_ - reach) >> 4;
        int maxCx = Mth.m_14107_(center.f_82479_ + reach) >> 4;
        int minCz = Mth.m_14107_(center.f_82481_ - reach) >> 4;
        int maxCz = Mth.m_14107_(center.f_82481_ + reach) >> 4;
        for (int cx = minCx; cx <= maxCx; cx++) {
            for (int cz = minCz; cz <= maxCz; cz++) {
                if (!isResident(level, cx, cz)) {
                    return false;
                }
            }
        }
        return true;
    }

    private static boolean finite(Vec3 vector) {
        // Rejects NaN and both infinities on each of the three axes.
        return Double.isFinite(vector.f_82479_) && Double.isFinite(vector.f_82480_) && Double.isFinite(vector.f_82481_);
    }
}
