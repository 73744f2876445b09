/*
 * Static helpers for talisman projectiles. They keep multipliers in a fixed range, add without
 * overflow and reject non-finite vectors. They also check that a movement segment stays in loaded
 * chunks, inside the level's Y range and passing the m_6857_ border test. The three path checks
 * differ in cost and answer. isMotionPathLoaded tests every chunk in the box the segment spans,
 * isRayPathLoaded tests only the chunks the segment crosses, and loadedRayPrefixEnd returns how
 * far along the segment a projectile can go. No state is kept, and the class cannot be
 * instantiated.
 */
package com.teldavo.cultivation.entity.talisman;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

public final class TalismanProjectileSupport {
    private TalismanProjectileSupport() {
    }

    /**
     * Finite values go through Mth.m_14036_ with bounds 1.0 and 8.0, while NaN and infinities
     * become 1.0 and never reach that call.
     */
    static float clampDamageMultiplier(float value) {
        return Float.isFinite(value) ? Mth.m_14036_(value, 1.0F, 8.0F) : 1.0F;
    }

    /**
     * Same finite check, bounds and fallback as clampDamageMultiplier.
     */
    static float clampDestructionMultiplier(float value) {
        return Float.isFinite(value) ? Mth.m_14036_(value, 1.0F, 8.0F) : 1.0F;
    }

    /**
     * Same finite check, bounds and fallback as clampDamageMultiplier.
     */
    static float clampReflectionMultiplier(float value) {
        return Float.isFinite(value) ? Mth.m_14036_(value, 1.0F, 8.0F) : 1.0F;
    }

    /**
     * A negative delta counts as zero, and a sum that would pass Long.MAX_VALUE saturates there;
     * for example base MAX-5 plus delta 10 gives MAX, and base 100 plus delta -7 stays 100.
     */
    static long safeAdd(long base, long delta) {
        return base > Long.MAX_VALUE - Math.max(0L, delta) ? Long.MAX_VALUE : base + Math.max(0L, delta);
    }

    /**
     * The time is read from the level reached through level.m_7654_().m_129783_(), not from the
     * passed level itself.
     */
    static long sharedGameTime(ServerLevel level) {
        return level.m_7654_().m_129783_().m_46467_();
    }

    /**
     * Null counts as not finite, so callers can pass nullable vectors and get false instead of an
     * exception.
     */
    static boolean finite(@Nullable Vec3 value) {
        return value != null
                && Double.isFinite(value.f_82479_)
                && Double.isFinite(value.f_82480_)
                && Double.isFinite(value.f_82481_);
    }

    /**
     * Checks every chunk in the rectangle spanned by both endpoints, not just those the segment
     * touches; from x=0,z=0 to x=40,z=40 this tests chunks 0..2 on each axis, nine in all.
     */
    public static boolean isMotionPathLoaded(ServerLevel level, Vec3 from, Vec3 to) {
        if (!finite(from) || !finite(to)) {
            return false;
        }
        int startChunkX = Mth.m_14107_(Math.min(from.f_82479_, to.f_82479_));
        int endChunkX = Mth.m_14107_(Math.max(from.f_82479_, to.f_82479_));
        int startChunkZ = Mth.m_14107_(Math.min(from.f_82481_, to.f_82481_));
        int endChunkZ = Mth.m_14107_(Math.max(from.f_82481_, to.f_82481_));
        int minY = Mth.m_14107_(Math.min(from.f_82480_, to.f_82480_));
        int maxY = Mth.m_14107_(Math.max(from.f_82480_, to.f_82480_));
        // Y is floored, the lower bound m_141937_ is inclusive and the upper bound m_151558_
        // exclusive; only the two endpoints face the m_6857_ test.
        if (minY < level.m_141937_() || maxY >= level.m_151558_()
                || !level.m_6857_().m_61937_(BlockPos.m_274446_(from))
                || !level.m_6857_().m_61937_(BlockPos.m_274446_(to))) {
            return false;
        }
        // The shift by 4 floors toward negative infinity, so block -1 falls in chunk -1, not 0.
        for (int chunkX = startChunkX >> 4; chunkX <= endChunkX >> 4; chunkX++) {
            for (int chunkZ = startChunkZ >> 4; chunkZ <= endChunkZ >> 4; chunkZ++) {
                if (level.m_7726_().m_7131_(chunkX, chunkZ) == null) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Walks only the chunks the segment passes through, with the same endpoint, Y and border
     * checks as isMotionPathLoaded.
     */
    public static boolean isRayPathLoaded(ServerLevel level, Vec3 from, Vec3 to) {
        if (!finite(from) || !finite(to)) {
            return false;
        }
        int minY = Mth.m_14107_(Math.min(from.f_82480_, to.f_82480_));
        int maxY = Mth.m_14107_(Math.max(from.f_82480_, to.f_82480_));
        if (minY < level.m_141937_() || maxY >= level.m_151558_()
                || !level.m_6857_().m_61937_(BlockPos.m_274446_(from))
                || !level.m_6857_().m_61937_(BlockPos.m_274446_(to))) {
            return false;
        }
        int chunkX = Mth.m_14107_(from.f_82479_) >> 4;
        int chunkZ = Mth.m_14107_(from.f_82481_) >> 4;
        int targetX = Mth.m_14107_(to.f_82479_) >> 4;
        int targetZ = Mth.m_14107_(to.f_82481_) >> 4;
        if (!isChunkLoaded(level, chunkX, chunkZ)) {
            return false;
        }
        double dx = to.f_82479_ - from.f_82479_;
        double dz = to.f_82481_ - from.f_82481_;
        int stepX = Integer.compare(targetX, chunkX);
        int stepZ = Integer.compare(targetZ, chunkZ);
        // nextDelta is the fraction of the segment needed to cross one 16-block chunk, and
        // nextBoundary is the fraction at which the first boundary is met. From x=5 to x=40,
        // nextDeltaX is 16/35, about 0.457, and nextBoundaryX is 11/35, about 0.314.
        double nextDeltaX = stepX == 0 ? Double.POSITIVE_INFINITY : 16.0D / Math.abs(dx);
        double nextDeltaZ = stepZ == 0 ? Double.POSITIVE_INFINITY : 16.0D / Math.abs(dz);
        double boundaryX = stepX > 0 ? (chunkX + 1) * 16.0D : chunkX * 16.0D;
        double boundaryZ = stepZ > 0 ? (chunkZ + 1) * 16.0D : chunkZ * 16.0D;
        double nextBoundaryX = stepX == 0 ? Double.POSITIVE_INFINITY : (boundaryX - from.f_82479_) / dx;
        double nextBoundaryZ = stepZ == 0 ? Double.POSITIVE_INFINITY : (boundaryZ - from.f_82481_) / dz;
        // Walk the chunk grid along the ray; a corner crossing needs both side chunks loaded.
        while (true) {
            if (chunkX == targetX && chunkZ == targetZ) {
                return true;
            }
            // Steps along whichever axis reaches its boundary first; equal fractions mean the
            // segment passes exactly through a chunk corner.
            if (nextBoundaryX < nextBoundaryZ) {
                chunkX += stepX;
                nextBoundaryX += nextDeltaX;
            } else if (nextBoundaryZ < nextBoundaryX) {
                chunkZ += stepZ;
                nextBoundaryZ += nextDeltaZ;
            } else {
                int cornerX = chunkX + stepX;
                int cornerZ = chunkZ + stepZ;
                // Both side chunks are tested here, and the diagonal chunk is tested by the check
                // after the branch.
                if (!isChunkLoaded(level, cornerX, chunkZ) || !isChunkLoaded(level, chunkX, cornerZ)) {
                    return false;
                }
                chunkX = cornerX;
                chunkZ = cornerZ;
                nextBoundaryX += nextDeltaX;
                nextBoundaryZ += nextDeltaZ;
            }
            // Every chunk entered is checked, so the method returns true only when the walk
            // reaches the target chunk without finding an unloaded one.
            if (!isChunkLoaded(level, chunkX, chunkZ)) {
                return false;
            }
        }
    }

    /**
     * Returns the farthest point along from -> to that stays in loaded chunks, inside the Y range
     * and passing the m_6857_ check. Returns null when the start fails the chunk or border check.
     */
    @Nullable
    public static Vec3 loadedRayPrefixEnd(ServerLevel level, Vec3 from, Vec3 to) {
        if (!finite(from) || !finite(to)
                || !level.m_6857_().m_61937_(BlockPos.m_274446_(from))) {
            return null;
        }
        int chunkX = Mth.m_14107_(from.f_82479_) >> 4;
        int chunkZ = Mth.m_14107_(from.f_82481_) >> 4;
        if (!isChunkLoaded(level, chunkX, chunkZ)) {
            return null;
        }
        // The segment is cut to the fraction where it leaves the Y range. The top limit is
        // m_151558_() - 1, and a change in Y under 1e-9 counts as level. From y=10 toward y=-100
        // with a floor of -64, exitT is 74/110, about 0.673.
        Vec3 delta = to.m_82546_(from);
        double exitT = 1.0D;
        if (delta.f_82480_ < -1.0E-9D) {
            exitT = Math.min(exitT, (level.m_141937_() - from.f_82480_) / delta.f_82480_);
        } else if (delta.f_82480_ > 1.0E-9D) {
            exitT = Math.min(exitT, (level.m_151558_() - 1 - from.f_82480_) / delta.f_82480_);
        }
        // A start already outside the Y range gives a negative fraction; clamping to 0 makes
        // limited equal from.
        exitT = Math.max(0.0D, exitT);
        Vec3 limited = from.m_82549_(delta.m_82490_(exitT));
        // The walk targets the chunk of the cut point, so chunks beyond the Y exit are never
        // tested.
        int targetX = Mth.m_14107_(limited.f_82479_) >> 4;
        int targetZ = Mth.m_14107_(limited.f_82481_) >> 4;
        int stepX = Integer.compare(targetX, chunkX);
        int stepZ = Integer.compare(targetZ, chunkZ);
        double nextDeltaX = stepX == 0 ? Double.POSITIVE_INFINITY : 16.0D / Math.abs(delta.f_82479_);
        double nextDeltaZ = stepZ == 0 ? Double.POSITIVE_INFINITY : 16.0D / Math.abs(delta.f_82481_);
        double boundaryX = stepX > 0 ? (chunkX + 1) * 16.0D : chunkX * 16.0D;
        double boundaryZ = stepZ > 0 ? (chunkZ + 1) * 16.0D : chunkZ * 16.0D;
        double nextBoundaryX = stepX == 0 ? Double.POSITIVE_INFINITY : (boundaryX - from.f_82479_) / delta.f_82479_;
        double nextBoundaryZ = stepZ == 0 ? Double.POSITIVE_INFINITY : (boundaryZ - from.f_82481_) / delta.f_82481_;

        double lastT = 0.0D;
        while (chunkX != targetX || chunkZ != targetZ) {
            double crossingT = Math.min(nextBoundaryX, nextBoundaryZ);
            boolean crossX = nextBoundaryX <= crossingT;
            boolean crossZ = nextBoundaryZ <= crossingT;
            int nextChunkX = crossX ? chunkX + stepX : chunkX;
            int nextChunkZ = crossZ ? chunkZ + stepZ : chunkZ;
            // A corner crossing also needs both side chunks loaded, besides the diagonal chunk it
            // enters.
            boolean crossingLoaded = isChunkLoaded(level, nextChunkX, nextChunkZ)
                    && (!crossX || !crossZ
                    || isChunkLoaded(level, nextChunkX, chunkZ) && isChunkLoaded(level, chunkX, nextChunkZ));
            // The border test uses the crossing point itself, not the chunk interior.
            Vec3 tested = from.m_82549_(delta.m_82490_(Math.min(exitT, crossingT)));
            if (!crossingLoaded || !level.m_6857_().m_61937_(BlockPos.m_274446_(tested))) {
                // The 1e-4 back-off is a fraction of the segment, not blocks: on a 100-block
                // segment it steps back 0.01 blocks.
                double safeT = Math.max(0.0D, Math.min(exitT, crossingT) - 1.0E-4D);
                return from.m_82549_(delta.m_82490_(safeT));
            }
            chunkX = nextChunkX;
            chunkZ = nextChunkZ;
            // lastT remembers the last crossing passed and serves as the fallback if the final
            // point fails the border test.
            lastT = Math.min(exitT, crossingT);
            if (crossX) {
                nextBoundaryX += nextDeltaX;
            }
            if (crossZ) {
                nextBoundaryZ += nextDeltaZ;
            }
        }
        // Without any crossing lastT is 0, so a failing end point returns from.
        if (!level.m_6857_().m_61937_(BlockPos.m_274446_(limited))) {
            return from.m_82549_(delta.m_82490_(lastT));
        }
        return limited;
    }

    private static boolean isChunkLoaded(ServerLevel level, int chunkX, int chunkZ) {
        return level.m_7726_().m_7131_(chunkX, chunkZ) != null;
    }

    /**
     * Returns the vector passed through m_82541_ when it is finite and its m_82556_ is at least
     * 1e-8, otherwise (0, 0, 1).
     */
    static Vec3 safeDirection(@Nullable Vec3 direction) {
        return finite(direction) && direction.m_82556_() >= 1.0E-8D
                ? direction.m_82541_()
                : new Vec3(0.0D, 0.0D, 1.0D);
    }
}
