/*
 * Ground navigation that gates and caches path searches for wandering cultivators. Single-target
 * requests toward non-resident chunks are refused unless the running path already heads there.
 * Multi-target searches pass through cheap refusals, running-path reuse, same-tick probe reuse and
 * a game-time retry gate; only then does the stock search run, with the evaluator's column filter
 * installed. Each admitted search records an origin and radius, so block changes inside that cube
 * reset the probe and the backoff. The sect helpers pass filters through pendingFilter, and
 * recomputation reuses the filter of the last successful search.
 */
package com.teldavo.cultivation.entity.ai;

import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;
import com.teldavo.cultivation.util.ChunkResidency;
import com.teldavo.cultivation.util.GameTimeSentinel;

import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.navigation.GroundPathNavigation;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.level.pathfinder.PathFinder;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.gametest.ForgeGameTestHooks;

import org.jetbrains.annotations.Nullable;

public class ResidentGroundPathNavigation extends GroundPathNavigation {
    public static final int NPC_SAME_TARGET_MIN_RETRY_TICKS = 20;
    public static final int NPC_MAX_FAILURE_BACKOFF_TICKS = 80;

    /**
     * Long.MIN_VALUE marks "no search yet" for GameTimeSentinel.due.
     */
    private long lastSearchGameTime = Long.MIN_VALUE;
    private Set<BlockPos> lastSearchTargets = Set.of();
    /**
     * Spacing applies only to repeats of the same target set; a different set needs just 1 tick.
     */
    private long sameTargetRetryTicks = NPC_SAME_TARGET_MIN_RETRY_TICKS;
    private int consecutiveSearchFailures;
    /**
     * Read only by the GameTest diagnostics methods.
     */
    private long admittedSearches, sameTickRefusals, failureBackoffRefusals,
        clockRollbackRefusals, successfulProbeReuses, runningPathReuses,
        cheapSearchRefusals, residencyRefusals;
    /**
     * Last search that reached its target (m_77403_), reusable only within the same tick when all
     * arguments match.
     */
    private @Nullable SuccessfulProbe successfulProbe;
    /**
     * Centre of the cube, with half-width lastSearchRegionRadius, in which block changes reset the
     * backoff; null blocks that reset.
     */
    private @Nullable BlockPos lastSearchOrigin;
    private int lastSearchRegionRadius;

    public static final float HOME_SEARCH_RANGE = 48.0F;
    public static final float HOME_SEARCH_DEPTH = 3.0F;
    /**
     * pendingFilter lives for one helper call; activeFilter remembers the filter of the last
     * successful non-recompute search for use during recompute.
     */
    private @Nullable ColumnFilter pendingFilter, activeFilter;
    private boolean recomputing;

    public ResidentGroundPathNavigation(Mob entity, Level world) { super(entity, world); }

    @Override
    protected PathFinder m_5532_(int range) {
        // A fresh FloatingSectNodeEvaluator is created for each finder; the search override finds
        // it with instanceof to install the filter.
        this.f_26508_ = new FloatingSectNodeEvaluator(); this.f_26508_.m_77351_(true);
        return new PathFinder(this.f_26508_, range);
    }

    @Override
    public @Nullable Path m_7864_(BlockPos target, int distance) {
        // Null targets, non-server levels and resident targets go straight to the superclass; only
        // non-resident targets are intercepted.
        if (target == null || !(this.f_26495_ instanceof ServerLevel world) || ChunkResidency.isResident(world, target)) return super.m_7864_(target, distance);
        // The running path is kept when m_77392_ is false and its target equals this one, so the
        // mob keeps moving instead of getting null.
        if (this.f_26496_ != null && !this.f_26496_.m_77392_() && target.equals(this.m_26567_())) {
            this.runningPathReuses++;
            return this.f_26496_;
        }
        this.residencyRefusals++;
        return null;
    }

    @Override
    protected @Nullable Path m_148222_(Set<BlockPos> targets, int distance, boolean requireVisibility, int accuracy, float maxTravelTicks) {
        if (this.f_26494_ instanceof WanderingCultivatorEntity && this.f_26495_ instanceof ServerLevel world) {
            // Empty targets, a mob below the level's m_141937_ height, or m_7632_ being false
            // refuse before any search.
            if (targets.isEmpty() || this.f_26494_.m_20186_() < this.f_26495_.m_141937_() || !this.m_7632_()) { this.cheapSearchRefusals++; return null; }
            if (this.f_26496_ != null && !this.f_26496_.m_77392_() && targets.contains(this.m_26567_())) { this.runningPathReuses++; return this.f_26496_; }
            long gameTime = this.f_26495_.m_46467_();
            if (this.canReuseSuccessfulProbe(targets, distance, requireVisibility, accuracy, maxTravelTicks, gameTime)) { this.successfulProbeReuses++; return this.successfulProbe.result; }
            boolean sameTarget = targets.equals(this.lastSearchTargets);
            // Refusals are counted by whether the clock equals, precedes or passed the last search
            // time.
            if (!GameTimeSentinel.due(this.lastSearchGameTime, gameTime, sameTarget ? this.sameTargetRetryTicks : 1L)) { if (gameTime == this.lastSearchGameTime) this.sameTickRefusals++; else if (gameTime < this.lastSearchGameTime) this.clockRollbackRefusals++; else this.failureBackoffRefusals++; return null; }
            // Stamped before the residency check, so a non-resident refusal still uses up the
            // retry window and counts as a failure.
            this.lastSearchGameTime = gameTime;
            this.lastSearchTargets = Set.copyOf(targets);
            this.successfulProbe = null;
            this.lastSearchOrigin = null;
            // A new target set restarts the failure count.
            if (!sameTarget) this.consecutiveSearchFailures = 0;
            for (BlockPos target : targets) if (!ChunkResidency.isResident(world, target)) { this.residencyRefusals++; this.recordSearchOutcome(null); return null; }
            this.lastSearchOrigin = requireVisibility ? this.f_26494_.m_20183_().m_7494_() : this.f_26494_.m_20183_();
            // Truncated sum of range and distance, e.g. 32.0F + 8 gives 40 for the sect helpers.
            this.lastSearchRegionRadius = (int) (maxTravelTicks + distance);
            this.admittedSearches++;
            // A helper's pending filter wins; during recompute the remembered activeFilter is
            // reused; otherwise the search is unfiltered.
            ColumnFilter filter = this.pendingFilter != null ? this.pendingFilter : this.recomputing ? this.activeFilter : null;
            FloatingSectNodeEvaluator evaluator = this.f_26508_ instanceof FloatingSectNodeEvaluator scoped ? scoped : null; if (evaluator != null) evaluator.forbidden = filter;
            Path path;
            // The finally clears the filter even if the search throws, so later searches from the
            // same evaluator are unaffected.
            try { path = super.m_148222_(targets, distance, requireVisibility, accuracy, maxTravelTicks); }
            finally { if (evaluator != null) evaluator.forbidden = null; }
            // Recomputes leave activeFilter as it was; otherwise it is kept only when a filtered
            // path was found.
            if (!this.recomputing) this.activeFilter = path != null && evaluator != null ? filter : null;
            // Drop partial paths that end more than five blocks below both the mob and every target.
            if (path != null && !path.m_77403_() && path.m_77395_() != null) {
                int minimumY = this.f_26494_.m_146904_();
                for (BlockPos target : targets) minimumY = Math.min(minimumY, target.m_123342_());
                // E.g. a mob at y 70 and a target at y 64 give a minimum of 64, so a partial path
                // ending at y 58 is dropped.
                if (path.m_77395_().f_77272_ < minimumY - 5) path = null;
            }
            this.recordSearchOutcome(path);
            // Only reaching paths are cached, together with the copied target set.
            if (path != null && path.m_77403_()) this.successfulProbe = new SuccessfulProbe(path, this.lastSearchTargets, this.f_26494_.m_20182_(), distance, requireVisibility, accuracy, maxTravelTicks, gameTime);
            return path;
        }
        return super.m_148222_(targets, distance, requireVisibility, accuracy, maxTravelTicks);
    }

    private boolean canReuseSuccessfulProbe(Set<BlockPos> targets, int distance, boolean requireVisibility, int accuracy, float maxTravelTicks, long gameTime) {
        SuccessfulProbe probe = this.successfulProbe;
        // Tick, exact start position and every argument must match; the cached path must have
        // m_77392_ false and m_77399_ at 0, and its end node must be within accuracy of its target
        // by m_123333_.
        if (probe == null || probe.gameTime != gameTime || probe.result.m_77392_() || probe.result.m_77399_() != 0
            || !probe.start.equals(this.f_26494_.m_20182_()) || !probe.targets.equals(targets) || probe.regionOffset != distance
            || probe.offsetUp != requireVisibility || Float.compare(probe.followRange, maxTravelTicks) != 0
            || probe.accuracy != accuracy || probe.result.m_77395_() == null
            || probe.result.m_77395_().m_77288_().m_123333_(probe.result.m_77406_()) > accuracy) return false;
        // A non-resident target forces a fresh search, which then refuses it.
        for (BlockPos target : targets) if (!ChunkResidency.isResident((ServerLevel) this.f_26495_, target)) return false;
        return true;
    }

    @Override
    public boolean m_200903_(BlockPos changed) {
        // Long casts keep the subtraction from overflowing int. A hit sets spacing to 1 tick, so a
        // same-target request is admitted on the next tick.
        if (this.f_26494_ instanceof WanderingCultivatorEntity && this.lastSearchOrigin != null
            && Math.abs((long) changed.m_123341_() - this.lastSearchOrigin.m_123341_()) <= this.lastSearchRegionRadius
            && Math.abs((long) changed.m_123342_() - this.lastSearchOrigin.m_123342_()) <= this.lastSearchRegionRadius
            && Math.abs((long) changed.m_123343_() - this.lastSearchOrigin.m_123343_()) <= this.lastSearchRegionRadius) {
            this.successfulProbe = null; this.consecutiveSearchFailures = 0; this.sameTargetRetryTicks = 1L;
        }
        return super.m_200903_(changed);
    }

    public void invalidateSearchForBarrierBatch(List<BlockPos> changed, double minX, double minY, double minZ,
                                                double maxX, double maxY, double maxZ) {
        if (!(this.f_26494_ instanceof WanderingCultivatorEntity) || this.lastSearchOrigin == null) return;
        int radius = this.lastSearchRegionRadius;
        double cx = this.lastSearchOrigin.m_123341_() + 0.5;
        double cy = this.lastSearchOrigin.m_123342_() + 0.5;
        double cz = this.lastSearchOrigin.m_123343_() + 0.5;
        // Box test against the block-centred origin skips the per-position loop when the batch
        // bounds miss the cube.
        if (maxX < cx - radius || minX > cx + radius || maxY < cy - radius || minY > cy + radius
            || maxZ < cz - radius || minZ > cz + radius) return;
        // The first position inside the cube performs the reset, and the loop stops there.
        for (BlockPos pos : changed) if (Math.abs((long) pos.m_123341_() - this.lastSearchOrigin.m_123341_()) <= radius
            && Math.abs((long) pos.m_123342_() - this.lastSearchOrigin.m_123342_()) <= radius
            && Math.abs((long) pos.m_123343_() - this.lastSearchOrigin.m_123343_()) <= radius) {
            this.successfulProbe = null; this.consecutiveSearchFailures = 0; this.sameTargetRetryTicks = 1L; return;
        }
    }
    @Override
    public void m_26569_() {
        // For cultivators, a recompute in the same tick as the last search only sets f_26506_ and
        // returns.
        if (this.f_26494_ instanceof WanderingCultivatorEntity && !GameTimeSentinel.due(this.lastSearchGameTime, this.f_26495_.m_46467_(), 1L)) { this.f_26506_ = true; return; }
        // The recomputing flag makes the search override reuse activeFilter without overwriting
        // it.
        this.recomputing = true;
        try { super.m_26569_(); }
        finally { this.recomputing = false; }
    }
    @Override
    public void m_26573_() { this.activeFilter = null; super.m_26573_(); }

    // Exponential retry backoff for repeated failures toward the same targets.
    private void recordSearchOutcome(@Nullable Path path) {
        if (path != null && path.m_77403_()) { this.consecutiveSearchFailures = 0; this.sameTargetRetryTicks = 1L; }
        else {
            // Failures cap at 3, so spacing goes 20, 40, 80 ticks; a later success resets it to 1.
            this.consecutiveSearchFailures = Math.min(3, this.consecutiveSearchFailures + 1);
            this.sameTargetRetryTicks = Math.min(NPC_MAX_FAILURE_BACKOFF_TICKS, NPC_SAME_TARGET_MIN_RETRY_TICKS * (1L << this.consecutiveSearchFailures - 1));
        }
    }

    @FunctionalInterface
    public interface ColumnFilter { int FREE = 0, AVOID = 1, BLOCKED = 2; int cost(int x, int z); }

    private record SuccessfulProbe(Path result, Set<BlockPos> targets, Vec3 start,
                                   int regionOffset, boolean offsetUp, int accuracy, float followRange, long gameTime) {}
    /**
     * Empty sets, or sets larger than 32, are refused before any search; rest and work paths use
     * distance 8, accuracy 0 and range 32.
     */
    @Nullable public Path createSectRestPath(Set<BlockPos> beds) { return beds.isEmpty() || beds.size() > 32 ? null : this.m_148222_(beds, 8, false, 0, 32.0F); }
    @Nullable public Path createSectWorkPath(BlockPos target) { return target == null ? null : this.m_148222_(Set.of(target), 8, false, 0, 32.0F); }
    @Nullable public Path createSectWorkPath(BlockPos target, @Nullable ColumnFilter filter) { return this.filtered(target, filter, 32.0F); }
    @Nullable public Path createSectHomePath(BlockPos target, @Nullable ColumnFilter filter) {
        // m_26529_ is applied with HOME_SEARCH_DEPTH only for this search, and m_26566_ runs in
        // finally even if the search throws.
        this.m_26529_(HOME_SEARCH_DEPTH);
        try { return this.filtered(target, filter, HOME_SEARCH_RANGE); }
        finally { this.m_26566_(); }
    }

    @Nullable private Path filtered(BlockPos target, @Nullable ColumnFilter filter, float range) {
        if (target == null) return null;
        this.pendingFilter = filter;
        // Dropping the probe keeps a filtered request from reusing a path found without that
        // filter.
        if (filter != null) this.successfulProbe = null;
        // The finally resets pendingFilter, so it affects only this one search.
        try { return this.m_148222_(Set.of(target), 8, false, 0, range); }
        finally { this.pendingFilter = null; }
    }

    /**
     * Throws outside a GameTest server.
     */
    public long admittedSearchesForGameTest() { if (!ForgeGameTestHooks.isGametestServer()) throw new IllegalStateException("Navigation counter is GameTest-only"); return this.admittedSearches; }
    public String diagnosticsForGameTest() {
        if (!ForgeGameTestHooks.isGametestServer()) throw new IllegalStateException("Navigation diagnostics are GameTest-only");
        return "searches=" + this.admittedSearches + ",sameTickRefusals=" + this.sameTickRefusals + ",failureBackoffRefusals=" + this.failureBackoffRefusals + ",clockRollbackRefusals=" + this.clockRollbackRefusals + ",successfulProbeReuses=" + this.successfulProbeReuses + ",runningPathReuses=" + this.runningPathReuses + ",cheapRefusals=" + this.cheapSearchRefusals + ",residencyRefusals=" + this.residencyRefusals + ",lastSearchGameTime=" + this.lastSearchGameTime + ",lastSearchTargets=" + this.lastSearchTargets + ",retryTicks=" + this.sameTargetRetryTicks + ",failures=" + this.consecutiveSearchFailures;
    }
    /**
     * Clearing the current path first stops the single-target override from returning it as a
     * running-path reuse.
     */
    public void recomputeTowardForGameTest(BlockPos target) { this.f_26496_ = null; this.f_26496_ = this.m_7864_(target, 0); }
}
