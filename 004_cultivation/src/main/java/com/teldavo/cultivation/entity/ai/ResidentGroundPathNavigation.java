/*
 * Plans ground paths for the mob, but only allows a fresh search when the target chunks pass
 * ChunkResidency, while a path already running toward a requested target is handed back. For
 * WanderingCultivatorEntity in a ServerLevel, a multi-target request passes through several checks
 * in order: cheap refusals, reuse of the running path, reuse of a successful probe from the same
 * game time, a per-game-time throttle with growing backoff for a repeated target set, and a
 * residency check. Only after all of these does it delegate to the parent search.
 * recordSearchOutcome drives that backoff, m_200903_ resets it when a block changes near the last
 * search region, and m_26569_ skips the parent call within the game time of the last search.
 * Refusal and reuse counters are readable only on a GameTest server.
 */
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
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.gametest.ForgeGameTestHooks;

import org.jetbrains.annotations.Nullable;

/**
 * 散修专用地面寻路器。
 *
 * <p>只把新的目标搜索限制在已加载区块：目标区块未加载时直接失败；
 * 已开始的路径继续播放。</p>
 */
public class ResidentGroundPathNavigation extends GroundPathNavigation {
    /** 同一目标失败退避的起点。 */
    public static final int NPC_SAME_TARGET_MIN_RETRY_TICKS = 20;
    /** 多次找不到路径后的退避上限。 */
    public static final int NPC_MAX_FAILURE_BACKOFF_TICKS = 80;

    /** 上次真正触发搜索的 GameTime；新目标也必须等下一 GameTime。 */
    private long lastSearchGameTime = Long.MIN_VALUE;
    /** 上次真正触发搜索的稳定目标集合；同集合失败后退避，换目标时重置失败计数。 */
    private Set<BlockPos> lastSearchTargets = Set.of();
    /**
     * Minimum game-time gap before the same target set may be searched again. It starts at 20,
     * drops to 1 after a success or a nearby block change, and grows 20, 40, 80 with consecutive
     * failures.
     */
    private long sameTargetRetryTicks = NPC_SAME_TARGET_MIN_RETRY_TICKS;
    /**
     * Capped at 3 by recordSearchOutcome, which bounds the shift there. It is reset on a target
     * change, a success or a nearby block change.
     */
    private int consecutiveSearchFailures;
    /**
     * Diagnostic counters from here down: they are only incremented, and only
     * diagnosticsForGameTest and admittedSearchesForGameTest read them.
     */
    private long admittedSearches;
    private long sameTickRefusals;
    private long failureBackoffRefusals;
    private long clockRollbackRefusals;
    private long successfulProbeReuses;
    private long runningPathReuses;
    private long cheapSearchRefusals;
    private long residencyRefusals;
    /**
     * The last successful search result, kept with all its inputs, so an identical request in the
     * same game time returns it without searching. It is cleared by every admitted search and by a
     * nearby block change.
     */
    @Nullable
    private SuccessfulProbe successfulProbe;
    /**
     * Null whenever the last admitted search was refused for residency, which turns off the
     * block-change reset in m_200903_.
     */
    @Nullable
    private BlockPos lastSearchOrigin;
    /**
     * Half-width of the cube m_200903_ watches, e.g. followRange 16.0 and regionOffset 8 give 24.
     */
    private int lastSearchRegionRadius;

    public ResidentGroundPathNavigation(final Mob mob, final Level level) {
        super(mob, level);
    }

    /** 单点寻路也必须先承认目标区块 ticking residency。 */
    @Override
    @Nullable
    public Path m_7864_(final BlockPos target, final int accuracy) {
        // Resident targets, null targets and non-server levels go straight to the parent method
        // unchanged.
        if (target != null && this.f_26495_ instanceof ServerLevel level
                && !ChunkResidency.isResident(level, target)) {
            // A path that is still running toward exactly this target is returned, so a walk
            // already under way continues after its target chunk stops being resident. Otherwise
            // the request fails without any search.
            if (this.f_26496_ != null && !this.f_26496_.m_77392_() && target.equals(this.m_26567_())) {
                this.runningPathReuses++;
                return this.f_26496_;
            }
            this.residencyRefusals++;
            return null;
        }
        return super.m_7864_(target, accuracy);
    }

    @Override
    @Nullable
    protected Path m_148222_(final Set<BlockPos> targets, final int regionOffset,
                             final boolean offsetUp, final int accuracy, final float followRange) {
        // Other mobs and non-server levels keep the parent behaviour, with none of the throttling
        // or counters below.
        if (!(this.f_26494_ instanceof WanderingCultivatorEntity)
                || !(this.f_26495_ instanceof ServerLevel level)) {
            return super.m_148222_(targets, regionOffset, offsetUp, accuracy, followRange);
        }
        // These refusals return before any throttle state is touched, so they neither use up the
        // game-time slot nor count as failures.
        if (targets.isEmpty() || this.f_26494_.m_20186_() < this.f_26495_.m_141937_() || !this.m_7632_()) {
            this.cheapSearchRefusals++;
            return null;
        }
        // This shortcut also comes before the throttle: a running path whose target is in the
        // requested set is returned without searching again.
        if (this.f_26496_ != null && !this.f_26496_.m_77392_() && targets.contains(this.m_26567_())) {
            this.runningPathReuses++;
            return this.f_26496_;
        }

        final long now = this.f_26495_.m_46467_();
        // Probe reuse leaves lastSearchGameTime alone, so it costs no search slot.
        if (this.canReuseSuccessfulProbe(targets, regionOffset, offsetUp, accuracy, followRange, now)) {
            this.successfulProbeReuses++;
            return this.successfulProbe.result();
        }

        // Content equality of the sets. A different set only needs a gap of 1, i.e. at most one
        // admitted search per game time.
        final boolean sameTarget = targets.equals(this.lastSearchTargets);
        if (!GameTimeSentinel.due(this.lastSearchGameTime, now,
                sameTarget ? this.sameTargetRetryTicks : 1L)) {
            // The refusal is attributed by comparing now with the last search time: equal counts
            // as same tick, earlier counts as a clock rollback, and later means still inside the
            // failure backoff.
            if (now == this.lastSearchGameTime) {
                this.sameTickRefusals++;
            } else if (now < this.lastSearchGameTime) {
                this.clockRollbackRefusals++;
            } else {
                this.failureBackoffRefusals++;
            }
            return null;
        }
        // Throttle state is committed before the residency check, so a residency refusal still
        // uses this game time's slot and is recorded as a failure.
        this.lastSearchGameTime = now;
        // Stored as an immutable copy, so later changes to the caller's set cannot alter the next
        // sameTarget comparison.
        this.lastSearchTargets = Set.copyOf(targets);
        // Drops any older probe and origin; the origin is set again only if the search actually
        // runs.
        this.successfulProbe = null;
        this.lastSearchOrigin = null;
        // A new target set restarts the failure count. The retry gap only matters while the set
        // stays equal.
        if (!sameTarget) {
            this.consecutiveSearchFailures = 0;
        }
        // One non-resident target refuses the whole set and grows the backoff for that set.
        for (BlockPos target : targets) {
            if (!ChunkResidency.isResident(level, target)) {
                this.residencyRefusals++;
                this.recordSearchOutcome(null);
                return null;
            }
        }

        // The origin and radius recorded here define the cube that m_200903_ compares block
        // changes against.
        this.lastSearchOrigin = offsetUp ? this.f_26494_.m_20183_().m_7494_() : this.f_26494_.m_20183_();
        this.lastSearchRegionRadius = (int) (followRange + regionOffset);
        this.admittedSearches++;
        final Path found = super.m_148222_(targets, regionOffset, offsetUp, accuracy, followRange);
        this.recordSearchOutcome(found);
        // Only results with m_77403_ true are cached; null and other results count as failures in
        // recordSearchOutcome.
        if (found != null && found.m_77403_()) {
            this.successfulProbe = new SuccessfulProbe(found, this.lastSearchTargets,
                    this.f_26494_.m_20182_(), regionOffset, offsetUp, accuracy, followRange, now);
        }
        return found;
    }

    /**
     * Snapshot of a successful search plus every argument and the mob position it ran with.
     * canReuseSuccessfulProbe needs every one of them to match.
     */
    private record SuccessfulProbe(Path result, Set<BlockPos> targets, Vec3 start,
                                   int regionOffset, boolean offsetUp, int accuracy,
                                   float followRange, long gameTime) {
    }

    /**
     * Returns true only when several conditions hold. The probe must be from this game time and
     * not finished per m_77392_, at index 0 per m_77399_, and the mob must not have moved (exact
     * Vec3 equality). The arguments must be identical, the end node must lie within accuracy of
     * m_77406_, and every target must still be resident.
     */
    private boolean canReuseSuccessfulProbe(final Set<BlockPos> targets, final int regionOffset,
                                            final boolean offsetUp, final int accuracy,
                                            final float followRange, final long now) {
        final SuccessfulProbe probe = this.successfulProbe;
        if (probe == null || probe.gameTime() != now || probe.result().m_77392_()) {
            return false;
        }
        // Float.compare is used for followRange, so equal bit values match and NaN matches NaN.
        if (probe.result().m_77399_() != 0 || !probe.start().equals(this.f_26494_.m_20182_())
                || !probe.targets().equals(targets) || probe.regionOffset() != regionOffset
                || probe.offsetUp() != offsetUp
                || Float.compare(probe.followRange(), followRange) != 0
                || probe.accuracy() != accuracy) {
            return false;
        }
        // The m_123333_ distance from the end node to m_77406_ must not exceed accuracy: with
        // accuracy 1, a distance of 2 rejects reuse.
        if (probe.result().m_77395_() == null
                || probe.result().m_77395_().m_77288_().m_123333_(probe.result().m_77406_()) > accuracy) {
            return false;
        }
        // Residency is checked again so reuse never sidesteps the rule fresh searches follow. The
        // cast holds because the only caller has already matched the level as ServerLevel.
        for (BlockPos target : targets) {
            if (!ChunkResidency.isResident((ServerLevel) this.f_26495_, target)) {
                return false;
            }
        }
        return true;
    }

    @Override
    public boolean m_200903_(final BlockPos changed) {
        // Each axis difference is computed in long so the subtraction cannot overflow int. A
        // change inside the cube drops the probe and sets the retry gap to 1, letting the next
        // game time search the same targets again.
        if (this.f_26494_ instanceof WanderingCultivatorEntity && this.lastSearchOrigin != null
                && Math.abs((long) changed.m_123341_() - this.lastSearchOrigin.m_123341_()) <= this.lastSearchRegionRadius
                && Math.abs((long) changed.m_123342_() - this.lastSearchOrigin.m_123342_()) <= this.lastSearchRegionRadius
                && Math.abs((long) changed.m_123343_() - this.lastSearchOrigin.m_123343_()) <= this.lastSearchRegionRadius) {
            this.successfulProbe = null;
            this.consecutiveSearchFailures = 0;
            this.sameTargetRetryTicks = 1L;
        }
        return super.m_200903_(changed);
    }

    @Override
    public void m_26569_() {
        // Within the game time of the last search, the parent call is skipped and only f_26506_ is
        // set, for cultivators only; every other mob always reaches the parent.
        if (this.f_26494_ instanceof WanderingCultivatorEntity
                && !GameTimeSentinel.due(this.lastSearchGameTime, this.f_26495_.m_46467_(), 1L)) {
            this.f_26506_ = true;
            return;
        }
        super.m_26569_();
    }

    /**
     * A failure sets the gap to 20 shifted by failures minus one: one failure gives 20, two give
     * 40, three give 80, and the cap at 3 keeps it at 80. A success sets the gap to 1.
     */
    private void recordSearchOutcome(@Nullable final Path found) {
        if (found != null && found.m_77403_()) {
            this.consecutiveSearchFailures = 0;
            this.sameTargetRetryTicks = 1L;
            return;
        }
        this.consecutiveSearchFailures = Math.min(3, this.consecutiveSearchFailures + 1);
        this.sameTargetRetryTicks = Math.min(NPC_MAX_FAILURE_BACKOFF_TICKS,
                ((long) NPC_SAME_TARGET_MIN_RETRY_TICKS) << (this.consecutiveSearchFailures - 1));
    }

    /**
     * Throws unless running on a GameTest server.
     */
    public long admittedSearchesForGameTest() {
        if (!ForgeGameTestHooks.isGametestServer()) {
            throw new IllegalStateException("Navigation counter is GameTest-only");
        }
        return this.admittedSearches;
    }

    public String diagnosticsForGameTest() {
        if (!ForgeGameTestHooks.isGametestServer()) {
            throw new IllegalStateException("Navigation diagnostics are GameTest-only");
        }
        return "searches=" + this.admittedSearches
                + ",sameTickRefusals=" + this.sameTickRefusals
                + ",failureBackoffRefusals=" + this.failureBackoffRefusals
                + ",clockRollbackRefusals=" + this.clockRollbackRefusals
                + ",successfulProbeReuses=" + this.successfulProbeReuses
                + ",runningPathReuses=" + this.runningPathReuses
                + ",cheapRefusals=" + this.cheapSearchRefusals
                + ",residencyRefusals=" + this.residencyRefusals
                + ",lastSearchGameTime=" + this.lastSearchGameTime
                + ",lastSearchTargets=" + this.lastSearchTargets
                + ",retryTicks=" + this.sameTargetRetryTicks
                + ",failures=" + this.consecutiveSearchFailures;
    }

    /** Clears the current path and recomputes it toward {@code target} for GameTests. */
    public void recomputeTowardForGameTest(final BlockPos target) {
        // Clearing the path first stops the running-path shortcut in m_7864_ from handing back the
        // old path.
        this.f_26496_ = null;
        this.f_26496_ = this.m_7864_(target, 0);
    }
}
