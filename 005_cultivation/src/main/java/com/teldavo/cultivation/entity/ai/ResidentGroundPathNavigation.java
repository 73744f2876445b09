package com.teldavo.cultivation.entity.ai;

import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;
import com.teldavo.cultivation.util.ChunkResidency;
import com.teldavo.cultivation.util.GameTimeSentinel;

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

/**
 * Limits path searches to resident chunks and throttles repeated searches by
 * wandering cultivators.
 * <p>
 * Repeated failures toward the same targets, not only same-tick work, receive
 * a growing cooldown.
 */
public class ResidentGroundPathNavigation extends GroundPathNavigation {

    /**
     * Minimum interval for re-searching an identical goal after a failure. A
     * different target set is only held to one search per tick.
     */
    public static final int NPC_SAME_TARGET_MIN_RETRY_TICKS = 20;

    /** Ceiling for the repeated-failure retry delay. */
    public static final int NPC_MAX_FAILURE_BACKOFF_TICKS = 80;

    /** Game time of the last admitted search; {@code Long.MIN_VALUE} before the first. */
    private long lastSearchGameTime = Long.MIN_VALUE;
    /**
     * This is an immutable copy of the last admitted target set. It is empty before the first
     * search, so the first request always counts as a new target.
     */
    private Set<BlockPos> lastSearchTargets = Set.of();
    /**
     * This is the starting value. recordSearchOutcome later sets it to 1 after a success and to
     * 20, 40 or 80 after failures.
     */
    private long sameTargetRetryTicks = NPC_SAME_TARGET_MIN_RETRY_TICKS;
    /**
     * The count is capped at 3 (80 / 20 - 1), so the shift in recordSearchOutcome never exceeds 1
     * << 2.
     */
    private int consecutiveSearchFailures;
    /**
     * These counters are read only by the GameTest accessors below.
     */
    private long admittedSearches;
    private long sameTickRefusals;
    private long failureBackoffRefusals;
    private long clockRollbackRefusals;
    private long successfulProbeReuses;
    private long runningPathReuses;
    private long cheapSearchRefusals;
    private long residencyRefusals;
    @Nullable private SuccessfulProbe successfulProbe;
    /**
     * The origin is set only after an admitted search passes the residency checks. While it is
     * null, m_200903_ ignores block updates.
     */
    @Nullable private BlockPos lastSearchOrigin;
    private int lastSearchRegionRadius;

    public ResidentGroundPathNavigation(final Mob entity, final Level level) {
        super(entity, level);
    }

    @Override
    protected PathFinder m_5532_(final int maxVisitedNodes) {
        // The evaluator field is replaced before the PathFinder is built, so both refer to the
        // same FloatingSectNodeEvaluator.
        this.f_26508_ = new FloatingSectNodeEvaluator();
        this.f_26508_.m_77351_(true);
        return new PathFinder(this.f_26508_, maxVisitedNodes);
    }

    /**
     * Refuses a target in a non-resident chunk, unless the running path already
     * heads there.
     */
    @Override
    @Nullable
    public Path m_7864_(final BlockPos pos, final int accuracy) {
        // A null target or a non-server level goes straight to the base navigation with no
        // residency check.
        if (pos == null || !(this.f_26495_ instanceof ServerLevel serverLevel)) {
            return super.m_7864_(pos, accuracy);
        }
        if (ChunkResidency.isResident(serverLevel, pos)) return super.m_7864_(pos, accuracy);
        // The running path is reused only when m_77392_ is false and its target equals pos.
        // Otherwise the request is refused and counted.
        if (this.f_26496_ != null && !this.f_26496_.m_77392_() && pos.equals(this.m_26567_())) {
            runningPathReuses++;
            return this.f_26496_;
        }
        residencyRefusals++;
        return null;
    }

    @Override
    @Nullable
    protected Path m_148222_(
            final Set<BlockPos> targets,
            final int regionOffset,
            final boolean offsetUp,
            final int accuracy,
            final float followRange) {
        // Mobs other than wandering cultivators, and non-server levels, skip all throttling.
        if (!(this.f_26494_ instanceof WanderingCultivatorEntity)
                || !(this.f_26495_ instanceof ServerLevel serverLevel)) {
            return super.m_148222_(targets, regionOffset, offsetUp, accuracy, followRange);
        }
        // These refusals run before the throttle and leave its state untouched, so they never use
        // up the tick's search.
        if (targets.isEmpty() || this.f_26494_.m_20186_() < this.f_26495_.m_141937_() || !this.m_7632_()) {
            cheapSearchRefusals++;
            return null;
        }
        // Keep a running path that already heads to one of the targets.
        if (this.f_26496_ != null && !this.f_26496_.m_77392_() && targets.contains(this.m_26567_())) {
            runningPathReuses++;
            return this.f_26496_;
        }
        // All throttle timing below uses this single game-time reading.
        final long now = this.f_26495_.m_46467_();
        if (canReuseSuccessfulProbe(targets, regionOffset, offsetUp, accuracy, followRange, now)) {
            successfulProbeReuses++;
            return successfulProbe.result();
        }
        final boolean sameTarget = targets.equals(lastSearchTargets);
        // A new target set needs only a one-tick gap. The same set waits sameTargetRetryTicks, for
        // example 40 ticks after two failures.
        if (!GameTimeSentinel.due(lastSearchGameTime, now, sameTarget ? sameTargetRetryTicks : 1L)) {
            // Refusals are counted by cause: same tick, clock moved backward, or still inside the
            // backoff.
            if (now == lastSearchGameTime) sameTickRefusals++;
            else if (now < lastSearchGameTime) clockRollbackRefusals++;
            else failureBackoffRefusals++;
            return null;
        }
        // Record the admitted search; a new target set resets the failure backoff.
        lastSearchGameTime = now;
        // Set.copyOf keeps later changes to the caller's set out of the same-target comparison.
        lastSearchTargets = Set.copyOf(targets);
        // The probe and origin are cleared first, so a search refused below leaves neither behind.
        successfulProbe = null;
        lastSearchOrigin = null;
        if (!sameTarget) consecutiveSearchFailures = 0;

        // Only an admitted search pays for residency checks.
        for (BlockPos target : targets) {
            if (!ChunkResidency.isResident(serverLevel, target)) {
                residencyRefusals++;
                // A non-resident target counts as a failed search and grows the backoff, just like
                // an empty result.
                recordSearchOutcome(null);
                return null;
            }
        }
        lastSearchOrigin = offsetUp ? this.f_26494_.m_20183_().m_7494_() : this.f_26494_.m_20183_();
        // This is the radius for block-update checks. For example, followRange 16.0 with
        // regionOffset 1 gives 17; the cast drops any fraction.
        lastSearchRegionRadius = (int) (followRange + regionOffset);
        admittedSearches++;
        final Path found = super.m_148222_(targets, regionOffset, offsetUp, accuracy, followRange);
        recordSearchOutcome(found);
        // Only a result for which m_77403_ holds is cached, matching the success test in
        // recordSearchOutcome.
        if (found != null && found.m_77403_()) {
            successfulProbe = new SuccessfulProbe(found, lastSearchTargets, this.f_26494_.m_20182_(),
                    regionOffset, offsetUp, accuracy, followRange, now);
        }
        return found;
    }

    /**
     * Reuses this tick's successful, not yet advanced path only for an identical
     * request from the same start, when its end node lies within the accuracy of
     * its target and every target is still resident.
     */
    private boolean canReuseSuccessfulProbe(
            final Set<BlockPos> targets,
            final int regionOffset,
            final boolean offsetUp,
            final int accuracy,
            final float followRange,
            final long now) {
        // The field is read once, so every check below sees the same probe.
        final SuccessfulProbe probe = successfulProbe;
        // With accuracy 0, the end node must be exactly the target for the probe to be reused.
        if (probe == null
                || probe.gameTime() != now
                || probe.result().m_77392_()
                || probe.result().m_77399_() != 0
                || !probe.start().equals(this.f_26494_.m_20182_())
                || !probe.targets().equals(targets)
                || probe.regionOffset() != regionOffset
                || probe.offsetUp() != offsetUp
                || Float.compare(probe.followRange(), followRange) != 0
                || probe.accuracy() != accuracy
                || probe.result().m_77395_() == null
                || probe.result().m_77395_().m_77288_().m_123333_(probe.result().m_77406_()) > accuracy) {
            return false;
        }
        for (BlockPos target : targets) {
            // The cast holds because the only caller runs after the ServerLevel check.
            if (!ChunkResidency.isResident((ServerLevel) this.f_26495_, target)) return false;
        }
        return true;
    }

    /**
     * A block update within one pathfinder radius of the current search origin
     * restores identical-goal retries instead of hiding a newly usable route.
     */
    @Override
    public boolean m_200903_(final BlockPos pos) {
        // The long casts keep the coordinate differences from overflowing int. The test covers a
        // cube of side 2 * radius + 1 centred on the origin.
        if (this.f_26494_ instanceof WanderingCultivatorEntity && lastSearchOrigin != null
                && Math.abs((long) pos.m_123341_() - lastSearchOrigin.m_123341_()) <= lastSearchRegionRadius
                && Math.abs((long) pos.m_123342_() - lastSearchOrigin.m_123342_()) <= lastSearchRegionRadius
                && Math.abs((long) pos.m_123343_() - lastSearchOrigin.m_123343_()) <= lastSearchRegionRadius) {
            successfulProbe = null;
            // A nearby change drops the cached probe and resets the failure count, so the next
            // identical request is admitted after 20 / 20 = 1 tick.
            consecutiveSearchFailures = 0;
            sameTargetRetryTicks = NPC_SAME_TARGET_MIN_RETRY_TICKS / (long) 20;
        }
        return super.m_200903_(pos);
    }

    /**
     * Postpones recomputation while a search was already admitted this game tick.
     */
    @Override
    public void m_26569_() {
        // Only one search is admitted per tick. A recompute in that same tick only sets f_26506_
        // instead of searching.
        if (this.f_26494_ instanceof WanderingCultivatorEntity
                && !GameTimeSentinel.due(
                        lastSearchGameTime, this.f_26495_.m_46467_(), 1L)) {
            this.f_26506_ = true;
            return;
        }
        super.m_26569_();
    }

    /**
     * Called only for an admitted search. Start at the public minimum and double
     * through {@link #NPC_MAX_FAILURE_BACKOFF_TICKS}; success clears the delay.
     */
    private void recordSearchOutcome(@Nullable final Path found) {
        if (found != null && found.m_77403_()) {
            // On success the retry interval becomes 20 / 20 = 1 tick, the same gap a new target
            // set gets.
            consecutiveSearchFailures = 0;
            sameTargetRetryTicks = NPC_SAME_TARGET_MIN_RETRY_TICKS / (long) 20;
            return;
        }
        // Successive failures give 20, 40 and then 80 ticks. With the count capped at 3, later
        // failures stay at 80.
        consecutiveSearchFailures = Math.min(
                NPC_MAX_FAILURE_BACKOFF_TICKS / NPC_SAME_TARGET_MIN_RETRY_TICKS - 1,
                consecutiveSearchFailures + 1);
        sameTargetRetryTicks = Math.min(
                (long) NPC_MAX_FAILURE_BACKOFF_TICKS,
                (long) NPC_SAME_TARGET_MIN_RETRY_TICKS * (1L << (consecutiveSearchFailures - 1)));
    }

    private record SuccessfulProbe(
            Path result,
            Set<BlockPos> targets,
            Vec3 start,
            int regionOffset,
            boolean offsetUp,
            int accuracy,
            float followRange,
            long gameTime) {}

    /** Production-inert fixture reader; disabled servers cannot expose private counters. */
    public long admittedSearchesForGameTest() {
        // Outside a GameTest server this throws instead of returning a value.
        if (!ForgeGameTestHooks.isGametestServer()) {
            throw new IllegalStateException("Navigation counter is GameTest-only");
        }
        return admittedSearches;
    }

    public String diagnosticsForGameTest() {
        if (!ForgeGameTestHooks.isGametestServer()) {
            throw new IllegalStateException("Navigation diagnostics are GameTest-only");
        }
        return "searches=" + admittedSearches + ",sameTickRefusals=" + sameTickRefusals
                + ",failureBackoffRefusals=" + failureBackoffRefusals
                + ",clockRollbackRefusals=" + clockRollbackRefusals
                + ",successfulProbeReuses=" + successfulProbeReuses
                + ",runningPathReuses=" + runningPathReuses
                + ",cheapRefusals=" + cheapSearchRefusals
                + ",residencyRefusals=" + residencyRefusals + ",lastSearchGameTime="
                + lastSearchGameTime + ",lastSearchTargets=" + lastSearchTargets
                + ",retryTicks=" + sameTargetRetryTicks
                + ",failures=" + consecutiveSearchFailures;
    }

    /** Invokes the real throttled request path without bypassing {@link #m_148222_}. */
    public void recomputeTowardForGameTest(final BlockPos pos) {
        // Clearing the running path first keeps m_7864_ from returning it as a reuse, so the call
        // goes through the throttled search.
        this.f_26496_ = null;
        this.f_26496_ = this.m_7864_(pos, 0);
    }
}
