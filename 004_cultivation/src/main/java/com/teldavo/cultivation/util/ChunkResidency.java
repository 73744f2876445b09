/*
 * Answers chunk-residency questions for a server level by asking its chunk source for the chunk at
 * a column and treating a non-null result as resident. residentRayPrefixEnd walks, in order, the
 * chunk columns a ray crosses on the X/Z plane and returns a point just short of the first
 * non-resident one. residentClip raycasts only that prefix, or returns a synthetic miss from
 * missAt when nothing can be traced. areaColumnsResident checks every column in a square around a
 * point.
 */
package com.teldavo.cultivation.util;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/** Centralized chunk residency queries for authoritative raycasts. */
public final class ChunkResidency {
    private static final double CLIP_ENDPOINT_EXTENSION = 1.0E-7;
    private static final double CHUNK_CORNER_TOLERANCE = 1.0E-9;
    private ChunkResidency() {}

    public static boolean isResident(ServerLevel level, int chunkX, int chunkZ) {
        return level.m_7726_().m_7131_(chunkX, chunkZ) != null;
    }

    public static boolean isResident(ServerLevel level, BlockPos pos) {
        // Shifting right by 4 is floor division by 16, so negative coordinates map correctly; for
        // example, block x -1 falls in chunk -1.
        return isResident(level, pos.m_123341_() >> 4, pos.m_123343_() >> 4);
    }

    @Nullable public static LevelChunk residentChunk(ServerLevel level, BlockPos pos) {
        return level.m_7726_().m_7131_(pos.m_123341_() >> 4, pos.m_123343_() >> 4);
    }

    /**
     * Ends a ray just before the first unloaded chunk border it crosses, or
     * returns the start when it cannot be traced.
     */
    public static Vec3 residentRayPrefixEnd(ServerLevel level, Vec3 from, Vec3 to) {
        // Non-finite input or a start in a non-resident column returns from itself, which
        // residentClip treats as nothing to trace.
        if (!finite(from) || !finite(to) || !isResident(level, BlockPos.m_274446_(from)))
            return from;
        if (from.equals(to)) return from;
        // Extend both endpoints slightly so chunks the ray only touches are checked too.
        Vec3 start = from.m_165921_(to, -CLIP_ENDPOINT_EXTENSION);
        Vec3 end = to.m_165921_(from, -CLIP_ENDPOINT_EXTENSION);

        // Walk the chunk columns crossed by the ray on the X/Z plane.
        Vec3 delta = end.m_82546_(start);
        if (!finite(delta)) return from;
        // Grid walk over 16-block columns. tx and tz are ray parameters, from 0 to 1 along start
        // to end, where the next X and Z borders are reached. dx and dz are the parameter step
        // across one column; for example, delta x 40 gives dx 0.4.
        int x = Mth.m_14107_(start.f_82479_) >> 4, z = Mth.m_14107_(start.f_82481_) >> 4;
        if (!isResident(level, x, z)) return from;
        int targetX = Mth.m_14107_(end.f_82479_) >> 4, targetZ = Mth.m_14107_(end.f_82481_) >> 4;
        int stepX = Integer.compare(targetX, x), stepZ = Integer.compare(targetZ, z);
        double dx = stepX == 0 ? Double.POSITIVE_INFINITY : 16.0 / Math.abs(delta.f_82479_);
        double dz = stepZ == 0 ? Double.POSITIVE_INFINITY : 16.0 / Math.abs(delta.f_82481_);
        // The next border lies on the side of the step. Stepping +x from column 2 uses 48;
        // stepping -x uses 32, the column's own low edge.
        double borderX = (x + (stepX > 0 ? 1 : 0)) * 16.0;
        double borderZ = (z + (stepZ > 0 ? 1 : 0)) * 16.0;
        double tx = stepX == 0 ? Double.POSITIVE_INFINITY : (borderX - start.f_82479_) / delta.f_82479_;
        double tz = stepZ == 0 ? Double.POSITIVE_INFINITY : (borderZ - start.f_82481_) / delta.f_82481_;
        while (x != targetX || z != targetZ) {
            double t = Math.min(tx, tz);
            // When both borders are hit within tolerance of each other, the walk moves diagonally
            // through the corner.
            boolean advanceX = x != targetX && tx - t <= CHUNK_CORNER_TOLERANCE;
            boolean advanceZ = z != targetZ && tz - t <= CHUNK_CORNER_TOLERANCE;
            int nextX = x + (advanceX ? stepX : 0), nextZ = z + (advanceZ ? stepZ : 0);
            // Crossing a chunk corner touches four chunk columns, so both side
            // columns must be resident as well as the diagonal one.
            if (!isResident(level, nextX, nextZ) || (advanceX && advanceZ
                    && (!isResident(level, nextX, z) || !isResident(level, x, nextZ))))
                    {
                // t is measured on the extended segment, which spans -ε to 1+ε of from to to, so
                // the original fraction is t(1+2ε)-ε. Backing off 2ε more and clamping to [0, 1]
                // leaves the end just inside the last resident column.
                double chunkExit = t * (1.0 + 2.0 * CLIP_ENDPOINT_EXTENSION) - CLIP_ENDPOINT_EXTENSION;
                double clipFraction = Mth.m_14008_(chunkExit - 2.0 * CLIP_ENDPOINT_EXTENSION, 0.0, 1.0);
                return from.m_165921_(to, clipFraction);
            }
            x = nextX; z = nextZ; if (advanceX) tx += dx; if (advanceZ) tz += dz;
        }
        // Every crossed column is resident, so the whole ray can be traced.
        return to;
    }

    public static BlockHitResult residentClip(ServerLevel level, Vec3 from, Vec3 to,
            ClipContext.Block block, ClipContext.Fluid fluid, Entity entity) {
        Vec3 clipEnd = residentRayPrefixEnd(level, from, to);
        // A prefix of zero length gets no raycast, only a miss at the start.
        if (clipEnd.equals(from)) return missAt(from, to);
        return level.m_45547_(new ClipContext(from, clipEnd, block, fluid, entity));
    }

    /**
     * The reported face is the direction m_122366_ picks for the ray's components. It falls back
     * to UP when the ray is non-finite or its squared length is below 1e-12.
     */
    public static BlockHitResult missAt(Vec3 from, Vec3 to) {
        Vec3 delta = to.m_82546_(from);
        Direction opaque = finite(delta) && delta.m_82556_() >= 1.0e-12
                ? Direction.m_122366_(delta.f_82479_, delta.f_82480_, delta.f_82481_)
                : Direction.UP;
        return BlockHitResult.m_82426_(from, opaque, BlockPos.m_274446_(from));
    }

    /** Whether every chunk column within the given reach of the center is loaded. */
    public static boolean areaColumnsResident(ServerLevel level, Vec3 center, double radius) {
        if (!finite(center) || !Double.isFinite(radius)) return false;
        // The ranges are inclusive. For example, center x 10 with radius 8 spans blocks 2 to 18,
        // which is columns 0 and 1. A negative radius gives empty ranges, and the method returns
        // true.
        int minX = Mth.m_14107_(center.f_82479_ - radius) >> 4, maxX = Mth.m_14107_(center.f_82479_ + radius) >> 4;
        int minZ = Mth.m_14107_(center.f_82481_ - radius) >> 4, maxZ = Mth.m_14107_(center.f_82481_ + radius) >> 4;
        for (int chunkX = minX; chunkX <= maxX; chunkX++) for (int chunkZ = minZ; chunkZ <= maxZ; chunkZ++)
            if (!isResident(level, chunkX, chunkZ)) return false;
        return true;
    }

    private static boolean finite(Vec3 vector) {
        return Double.isFinite(vector.f_82479_) && Double.isFinite(vector.f_82480_)
                && Double.isFinite(vector.f_82481_);
    }
}
