/*
 * Models one cast of a two-phase effect: a dash that moves along a straight path from a start
 * point, then a burning trail that lasts for a bounded number of ticks. A single active-age
 * counter drives both phases, and the completion age splits them: it stays negative while dashing
 * and is fixed when the dash stops. Each server tick resolves the owner and checks for time
 * stasis, then advances the age and hands movement, hits and burning to FlameDashHandler. The
 * handler in turn calls back into this entity to record hits, ignitions and distance. Save data
 * and spawn data carry the same timing state so that a reloaded or newly tracked copy resumes in
 * the same phase.
 */
package com.teldavo.cultivation.entity;

import com.teldavo.cultivation.event.FlameDashHandler;
import com.teldavo.cultivation.event.SectProtectionDomeHandler;
import com.teldavo.cultivation.event.TimeStasisHandler;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.entity.IEntityAdditionalSpawnData;
import net.minecraftforge.network.NetworkHooks;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Server-authoritative entity model for one Flame Dash cast.
 *
 * One persisted/spawned instance covers the short dash and the burning trail that follows it,
 * timed by its synced active age. This class owns data and lifecycle only; movement and combat
 * live in FlameDashHandler.
 */
public final class FlameDashEntity extends Entity implements IEntityAdditionalSpawnData {
    /**
     * Number of consecutive server ticks the owner may stay unresolvable before the cast expires
     * with OWNER_LOST.
     */
    private static final int OWNER_RESOLVE_GRACE_TICKS = 20;
    /**
     * Substituted whenever a visual seed of zero arrives, so a zero seed is never stored or
     * returned.
     */
    private static final int NON_ZERO_SEED_FALLBACK = 1178883634;

    /**
     * Owner UUID is synced as an Optional; it is empty until configure or a load supplies one.
     */
    private static final EntityDataAccessor<Optional<UUID>> DATA_OWNER_UUID =
            SynchedEntityData.m_135353_(FlameDashEntity.class, EntityDataSerializers.f_135041_);
    private static final EntityDataAccessor<Integer> DATA_OWNER_ENTITY_ID =
            SynchedEntityData.m_135353_(FlameDashEntity.class, EntityDataSerializers.f_135028_);
    /**
     * Ticks elapsed over the whole cast, counting both dash and trail; both phases advance it by
     * one per processed server tick.
     */
    private static final EntityDataAccessor<Integer> DATA_ACTIVE_AGE =
            SynchedEntityData.m_135353_(FlameDashEntity.class, EntityDataSerializers.f_135028_);
    /**
     * Active age at which the dash stopped, or -1 while still dashing; every phase check tests
     * whether it is negative.
     */
    private static final EntityDataAccessor<Integer> DATA_COMPLETION_AGE =
            SynchedEntityData.m_135353_(FlameDashEntity.class, EntityDataSerializers.f_135028_);
    /**
     * Absolute active age at which the trail ends; -1 before completion and possibly pulled
     * earlier by Permafrost.
     */
    private static final EntityDataAccessor<Integer> DATA_TRAIL_END_ACTIVE_AGE =
            SynchedEntityData.m_135353_(FlameDashEntity.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Boolean> DATA_PERMAFROST_SHORTENED =
            SynchedEntityData.m_135353_(FlameDashEntity.class, EntityDataSerializers.f_135035_);
    private static final EntityDataAccessor<Integer> DATA_VISUAL_SEED =
            SynchedEntityData.m_135353_(FlameDashEntity.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Integer> DATA_STOP_REASON =
            SynchedEntityData.m_135353_(FlameDashEntity.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Integer> DATA_EXPIRATION_REASON =
            SynchedEntityData.m_135353_(FlameDashEntity.class, EntityDataSerializers.f_135028_);
    /**
     * False until configure or a load sets it, so an unconfigured instance fails isEffectActive
     * and is discarded on its first server tick.
     */
    private static final EntityDataAccessor<Boolean> DATA_ACTIVE =
            SynchedEntityData.m_135353_(FlameDashEntity.class, EntityDataSerializers.f_135035_);
    private static final EntityDataAccessor<Boolean> DATA_CONTINUOUS_MOTION =
            SynchedEntityData.m_135353_(FlameDashEntity.class, EntityDataSerializers.f_135035_);

    /**
     * Cached owner; owner(ServerLevel) revalidates it against the synced UUID and level before
     * each reuse.
     */
    @Nullable
    private LivingEntity ownerRef;
    /**
     * Held only in memory; the save and spawn-data methods below do not write it.
     */
    @Nullable private com.teldavo.cultivation.talisman.TalismanCarriedEvolutions carriedEvolutions;
    public void attachCarriedEvolutions(@Nullable com.teldavo.cultivation.talisman.TalismanCarriedEvolutions carried) { this.carriedEvolutions = carried; }
    @Nullable public com.teldavo.cultivation.talisman.TalismanCarriedEvolutions carriedEvolutions() { return carriedEvolutions; }
    /**
     * Path origin; the entity's position is always recomputed as start plus direction times
     * travelDistance.
     */
    private Vec3 start = Vec3.f_82478_;
    private Vec3 direction = new Vec3(0.0D, 0.0D, 1.0D);
    private double travelDistance;
    /**
     * Age and distance captured when continuous motion is switched on; later targets grow linearly
     * from this point.
     */
    private int continuousAnchorAge;
    private double continuousAnchorDistance;
    /**
     * Can only become true after completion; see setInternalContinuation.
     */
    private boolean internalContinuation;
    private float attemptedDamage;
    /**
     * Stays -1 unless configure or a load supplies a value.
     */
    private long trailId = -1L;
    private int unresolvedOwnerTicks;
    /**
     * Kept in step with targetHits: a target id enters the set exactly when its first hit is
     * appended, which makes hits one per target.
     */
    private final Set<UUID> resolvedTargets = new LinkedHashSet<>();
    /**
     * Active age of the most recent ignition per target, read by isIgnitionCoolingDown.
     */
    private final Map<UUID, Integer> ignitionActiveAges = new LinkedHashMap<>();
    private final List<FlameDashHandler.TargetHit> targetHits = new ArrayList<>();
    /**
     * Iterated through copies so a callback may add or remove listeners without disturbing the
     * loop; cleared on expiry.
     */
    private final List<LifecycleListener> lifecycleListeners = new ArrayList<>();

    public FlameDashEntity(EntityType<? extends FlameDashEntity> type, Level level) {
        super(type, level);
        this.f_19794_ = true;
        this.m_20242_(true);
    }

    /**
     * Initializes a newly spawned instance; deliberately performs no path or target processing.
     */
    public void configure(LivingEntity owner,
                          Vec3 castStart,
                          Vec3 castDirection,
                          int visualSeed,
                          float attemptedDamage,
                          long trailId) {
        // On null input nothing is set, DATA_ACTIVE keeps its false default, and the first server
        // tick discards the entity.
        if (owner == null || castStart == null || castDirection == null) {
            return;
        }

        ownerRef = owner;
        start = castStart;
        // The raw direction is passed through the handler's fallback check before it becomes the
        // path direction.
        direction = FlameDashHandler.safeDirectionOrFallback(castDirection);
        travelDistance = 0.0D;
        continuousAnchorAge = 0;
        continuousAnchorDistance = 0.0D;
        internalContinuation = false;
        // Negative damage is clamped to zero; a value of -3.5 is stored as 0.
        this.attemptedDamage = Math.max(0.0F, attemptedDamage);
        this.trailId = trailId;
        unresolvedOwnerTicks = 0;
        // Clearing every collection makes configure safe to call on a reused instance without
        // carrying over hits, cooldowns or listeners.
        resolvedTargets.clear();
        ignitionActiveAges.clear();
        targetHits.clear();
        lifecycleListeners.clear();

        f_19804_.m_135381_(DATA_OWNER_UUID, Optional.of(owner.m_20148_()));
        f_19804_.m_135381_(DATA_OWNER_ENTITY_ID, owner.m_19879_());
        f_19804_.m_135381_(DATA_ACTIVE_AGE, 0);
        // Both completion and trail end start at -1, so isDashing is true and isTrailActive false
        // immediately after configuring.
        f_19804_.m_135381_(DATA_COMPLETION_AGE, -1);
        f_19804_.m_135381_(DATA_TRAIL_END_ACTIVE_AGE, -1);
        f_19804_.m_135381_(DATA_PERMAFROST_SHORTENED, false);
        f_19804_.m_135381_(DATA_VISUAL_SEED, nonZeroSeed(visualSeed));
        f_19804_.m_135381_(DATA_STOP_REASON, FlameDashHandler.StopReason.IN_PROGRESS.networkId());
        f_19804_.m_135381_(DATA_EXPIRATION_REASON, ExpirationReason.ACTIVE.networkId());
        f_19804_.m_135381_(DATA_ACTIVE, true);
        f_19804_.m_135381_(DATA_CONTINUOUS_MOTION, false);
        // Places the entity at the path origin, matching travelDistance 0.
        m_6034_(start.f_82479_, start.f_82480_, start.f_82481_);
    }

    @Override
    protected void m_8097_() {
        f_19804_.m_135372_(DATA_OWNER_UUID, Optional.empty());
        f_19804_.m_135372_(DATA_OWNER_ENTITY_ID, 0);
        f_19804_.m_135372_(DATA_ACTIVE_AGE, 0);
        f_19804_.m_135372_(DATA_COMPLETION_AGE, -1);
        f_19804_.m_135372_(DATA_TRAIL_END_ACTIVE_AGE, -1);
        f_19804_.m_135372_(DATA_PERMAFROST_SHORTENED, false);
        f_19804_.m_135372_(DATA_VISUAL_SEED, NON_ZERO_SEED_FALLBACK);
        f_19804_.m_135372_(DATA_STOP_REASON, FlameDashHandler.StopReason.IN_PROGRESS.networkId());
        f_19804_.m_135372_(DATA_EXPIRATION_REASON, ExpirationReason.ACTIVE.networkId());
        f_19804_.m_135372_(DATA_ACTIVE, false);
        f_19804_.m_135372_(DATA_CONTINUOUS_MOTION, false);
    }

    @Override
    public void m_8119_() {
        if (m_9236_().f_46443_) {
            // The client only ticks the base entity; phase state comes from synced data.
            super.m_8119_();
            // Motion is zeroed every tick because position comes only from the path calculation,
            // never from velocity.
            m_20256_(Vec3.f_82478_);
            return;
        }

        if (!(m_9236_() instanceof ServerLevel serverLevel)) {
            return;
        }
        // An expired or removed cast is discarded before any owner lookup or phase work.
        if (!isEffectActive()) {
            m_146870_();
            return;
        }

        LivingEntity owner = owner(serverLevel);
        if (owner == null) {
            // The owner may not be resolvable right after spawning; allow a short grace period
            // before treating its absence as terminal.
            unresolvedOwnerTicks++;
            // Ticks 1 through 20 of absence return early; the 21st consecutive unresolved tick
            // expires the cast. Any successful lookup resets the count below.
            if (unresolvedOwnerTicks <= OWNER_RESOLVE_GRACE_TICKS) {
                return;
            }
            expire(ExpirationReason.OWNER_LOST);
            return;
        }

        unresolvedOwnerTicks = 0;
        // A resolved owner that is dead, removed or in another level ends the cast at once, with
        // no grace period.
        if (!owner.m_6084_() || owner.m_213877_() || owner.m_9236_() != serverLevel) {
            expire(ExpirationReason.OWNER_LOST);
            return;
        }

        // While this entity or its owner is in stopped time, the age does not advance; during the
        // dash the caster is still pinned at the dash position each tick.
        if (TimeStasisHandler.pauseEntityTickInStoppedTime(this)
                || TimeStasisHandler.isEntityStopped(owner)) {
            if (isDashing()) {
                FlameDashHandler.holdCasterAtDashPosition(this, owner);
            }
            return;
        }

        super.m_8119_();
        m_20256_(Vec3.f_82478_);
        // The owner's numeric entity id is re-synced every processed tick so clients keep a
        // current id alongside the UUID.
        f_19804_.m_135381_(DATA_OWNER_ENTITY_ID, owner.m_19879_());

        if (isDashing()) {
            tickDash(serverLevel, owner);
        } else {
            tickTrail(serverLevel, owner);
        }
    }

    /**
     * Runs one dash step: the handler moves to the target for the next age, then the age is stored
     * and listeners notified, then a stop reason decides completion.
     */
    private void tickDash(ServerLevel level, LivingEntity owner) {
        // A caster that can no longer be controlled ends the dash with CASTER_LOCKED before any
        // movement this tick.
        if (!FlameDashHandler.isCasterControllableDuringDash(owner)) {
            completeDash(level, owner, FlameDashHandler.StopReason.CASTER_LOCKED, null);
            return;
        }

        int oldAge = activeAge();
        // The age is capped at the dash duration; at duration D, an age of D-1 advances to D and
        // never past it.
        int nextAge = Math.min(FlameDashHandler.DASH_DURATION_TICKS, oldAge + 1);
        // advanceDash receives the next age while activeAge() still returns the old one, because
        // the synced age is written only afterwards.
        FlameDashHandler.DashStep step =
                FlameDashHandler.advanceDash(level, this, owner, nextAge);
        f_19804_.m_135381_(DATA_ACTIVE_AGE, nextAge);
        notifyAgeAdvanced(oldAge, nextAge, step.movedDistance());

        FlameDashHandler.StopReason reason = step.stopReason();
        // An in-progress step becomes COMPLETED once the age reaches the dash duration or the
        // travelled distance reaches the threshold, whichever comes first.
        if (reason == FlameDashHandler.StopReason.IN_PROGRESS
                && (nextAge >= FlameDashHandler.DASH_DURATION_TICKS
                || travelDistance() >= 11.9999999D)) {
            reason = FlameDashHandler.StopReason.COMPLETED;
        }
        if (reason != FlameDashHandler.StopReason.IN_PROGRESS) {
            completeDash(level, owner, reason, step.domeHit());
        }
    }

    /**
     * The trail age advances first, then the end check runs; when the new age equals the trail end
     * the cast expires without a final trail tick.
     */
    private void tickTrail(ServerLevel level, LivingEntity owner) {
        int oldAge = activeAge();
        int nextAge = oldAge + 1;
        f_19804_.m_135381_(DATA_ACTIVE_AGE, nextAge);
        notifyAgeAdvanced(oldAge, nextAge, 0.0D);
        if (activeAge() >= trailEndActiveAge()) {
            expire(ExpirationReason.DURATION_COMPLETE);
            return;
        }
        // With completion at 10 and trail end at 30, this runs for trail ages 1 through 19; trail
        // age 0 already ran inside completeDash.
        FlameDashHandler.tickBurningTrail(level, this, owner, trailAge());
    }

    private void completeDash(
            ServerLevel level,
            LivingEntity owner,
            FlameDashHandler.StopReason reason,
            @Nullable SectProtectionDomeHandler.BarrierHit domeHit) {
        // Setting the completion age below makes isDashing false, so a second call is a no-op.
        if (!isDashing()) {
            return;
        }
        // Null or IN_PROGRESS is recorded as COMPLETED so the stored stop reason is always
        // terminal.
        FlameDashHandler.StopReason terminalReason =
                reason == null || reason == FlameDashHandler.StopReason.IN_PROGRESS
                        ? FlameDashHandler.StopReason.COMPLETED
                        : reason;
        // Freeze the base trail window; Permafrost may later halve its remainder.
        int completionAge = activeAge();
        f_19804_.m_135381_(DATA_COMPLETION_AGE, completionAge);
        // The trail end is absolute: completing at age 6 with a trail duration T puts the end at 6
        // + T.
        f_19804_.m_135381_(DATA_TRAIL_END_ACTIVE_AGE, completionAge + FlameDashHandler.TRAIL_DURATION_TICKS);
        // Resetting the flag lets Permafrost shorten this trail once, whatever state a reused
        // instance held before.
        f_19804_.m_135381_(DATA_PERMAFROST_SHORTENED, false);
        f_19804_.m_135381_(DATA_STOP_REASON, terminalReason.networkId());
        // The handler runs before listeners, so listeners see any state it records on completion;
        // the listener snapshot of hits is a copy.
        FlameDashHandler.onDashCompleted(level, this, owner, terminalReason, domeHit);
        for (LifecycleListener listener : List.copyOf(lifecycleListeners)) {
            listener.onDashCompleted(this, terminalReason, activeAge(), start,
                    m_20182_(), targetHits());
        }
        // Runs the first trail tick at trail age 0 in the same server tick as completion.
        FlameDashHandler.tickBurningTrail(level, this, owner, 0);
    }

    private void notifyAgeAdvanced(int previousActiveAge, int currentActiveAge, double movedDistance) {
        for (LifecycleListener listener : List.copyOf(lifecycleListeners)) {
            listener.onActiveAgeAdvanced(this, previousActiveAge, currentActiveAge, movedDistance);
        }
    }

    @Nullable
    public LivingEntity owner(ServerLevel level) {
        UUID ownerId = ownerUuid();
        if (level == null || ownerId == null) {
            return null;
        }
        if (ownerRef != null
                && ownerRef.m_9236_() == level
                && !ownerRef.m_213877_()
                && ownerId.equals(ownerRef.m_20148_())) {
            return ownerRef;
        }
        Entity entity = level.m_8791_(ownerId);
        ownerRef = entity instanceof LivingEntity livingEntity ? livingEntity : null;
        return ownerRef;
    }

    @Nullable
    public UUID ownerUuid() {
        return f_19804_.m_135370_(DATA_OWNER_UUID).orElse(null);
    }

    public int ownerEntityId() {
        return f_19804_.m_135370_(DATA_OWNER_ENTITY_ID);
    }

    public Vec3 start() {
        return start;
    }

    public Vec3 direction() {
        return direction;
    }

    public int activeAge() {
        // Clamped so a negative synced value reads as 0.
        return Math.max(0, f_19804_.m_135370_(DATA_ACTIVE_AGE));
    }

    public int completionAge() {
        return f_19804_.m_135370_(DATA_COMPLETION_AGE);
    }

    /**
     * Returns -1 while dashing; otherwise active age minus completion age, never below 0.
     * Completion at 8 and active age 15 gives 7.
     */
    public int trailAge() {
        int completionAge = completionAge();
        return completionAge < 0 ? -1 : Math.max(0, activeAge() - completionAge);
    }

    /**
     * Never earlier than the completion age, so a trail end that was shortened or loaded below it
     * reads as the completion age.
     */
    public int trailEndActiveAge() {
        int completionAge = completionAge();
        if (completionAge < 0) {
            return -1;
        }
        return Math.max(completionAge, f_19804_.m_135370_(DATA_TRAIL_END_ACTIVE_AGE));
    }

    /**
     * Zero while dashing; after completion at least 1, even if the trail end equals the completion
     * age.
     */
    public int effectiveTrailDurationTicks() {
        int completionAge = completionAge();
        return completionAge < 0 ? 0 : Math.max(1, trailEndActiveAge() - completionAge);
    }

    public int remainingTrailTicks() {
        // Zero while dashing and never negative; trail end 30 at active age 27 leaves 3.
        return completionAge() < 0 ? 0 : Math.max(0, trailEndActiveAge() - activeAge());
    }

    public boolean wasPermafrostShortened() {
        return f_19804_.m_135370_(DATA_PERMAFROST_SHORTENED);
    }

    /**
     * Halves the remaining trail window once, rounding up. The smallest possible remainder is
     * clamped to one active tick.
     */
    public boolean halveRemainingTrailDurationByPermafrost() {
        // Only the server, only during an active trail, and only once per cast.
        if (m_9236_().f_46443_ || !isTrailActive() || wasPermafrostShortened()) {
            return false;
        }
        int remaining = remainingTrailTicks();
        if (remaining <= 0) {
            return false;
        }
        // Rounds up: 7 remaining becomes 3 + 1 = 4, 6 becomes 3, and 1 becomes 0 + 1 = 1, so the
        // trail keeps at least one tick.
        int shortenedRemaining = Math.max(1, (remaining / 2) + (remaining % 2));
        // The new end is relative to the current age: at age 20 with 7 remaining, the end moves
        // from 27 to 24.
        f_19804_.m_135381_(DATA_TRAIL_END_ACTIVE_AGE, activeAge() + shortenedRemaining);
        f_19804_.m_135381_(DATA_PERMAFROST_SHORTENED, true);
        return true;
    }

    public int visualSeed() {
        // Passed through nonZeroSeed again so a zero synced value still reads as the fallback
        // seed.
        return nonZeroSeed(f_19804_.m_135370_(DATA_VISUAL_SEED));
    }

    public FlameDashHandler.StopReason stopReason() {
        return FlameDashHandler.StopReason.fromNetworkId(f_19804_.m_135370_(DATA_STOP_REASON));
    }

    public ExpirationReason expirationReason() {
        return ExpirationReason.fromNetworkId(f_19804_.m_135370_(DATA_EXPIRATION_REASON));
    }

    /** Entity lifetime, independent of whether the trail window has started. */
    public boolean isEffectActive() {
        // All three must hold; an expired cast stays inactive even if it has not yet been removed.
        return f_19804_.m_135370_(DATA_ACTIVE)
                && !m_213877_()
                && expirationReason() == ExpirationReason.ACTIVE;
    }

    /** The moving dash phase only. */
    public boolean isDashing() {
        return isEffectActive() && completionAge() < 0;
    }

    /** The post-dash burning trail window. */
    public boolean isTrailActive() {
        // The trail counts as active only while the age is strictly below the trail end, matching
        // the check in tickTrail.
        return isEffectActive() && completionAge() >= 0 && activeAge() < trailEndActiveAge();
    }

    public double travelDistance() {
        return Math.max(0.0D, travelDistance);
    }

    public boolean usesContinuousMotionProfile() {
        return f_19804_.m_135370_(DATA_CONTINUOUS_MOTION);
    }

    /**
     * Switches an already-started dash to constant-speed motion, anchored at its current age and
     * distance.
     */
    public void enableContinuousMotionProfile() {
        // Has no effect after the dash has completed or once the profile is already on, so the
        // anchor is captured only once.
        if (!isDashing() || usesContinuousMotionProfile()) {
            return;
        }
        continuousAnchorAge = activeAge();
        continuousAnchorDistance = travelDistance();
        f_19804_.m_135381_(DATA_CONTINUOUS_MOTION, true);
    }

    /**
     * Distance the dash should have reached at a given active age: a fraction of the maximum from
     * the progress curve, or in continuous mode the anchor distance plus a fixed amount per tick,
     * capped at the maximum.
     */
    public double targetTravelDistance(int targetActiveAge) {
        if (!usesContinuousMotionProfile()) {
            return FlameDashHandler.MAX_DISTANCE * FlameDashHandler.cumulativeProgress(targetActiveAge);
        }
        // Ages before the anchor count as zero elapsed ticks: anchor age 4 with distance 3.0 gives
        // 3.0 at age 2 and 3.0 plus three per-tick steps at age 7.
        int elapsedTicks = Math.max(0, targetActiveAge - continuousAnchorAge);
        return Math.min(FlameDashHandler.MAX_DISTANCE,
                continuousAnchorDistance + elapsedTicks * FlameDashHandler.CONTINUOUS_DISTANCE_PER_TICK);
    }

    public boolean isInternalContinuation() {
        return internalContinuation;
    }

    /** Only takes effect once the dash has completed. */
    public void setInternalContinuation(boolean internalContinuation) {
        // Before completion the completion age is negative, so any request is stored as false.
        this.internalContinuation = internalContinuation && completionAge() >= 0;
    }

    public float attemptedDamage() {
        return attemptedDamage;
    }

    public long trailId() {
        return trailId;
    }

    /**
     * Returns a copy; callers cannot change the recorded hits through it.
     */
    public List<FlameDashHandler.TargetHit> targetHits() {
        return List.copyOf(targetHits);
    }

    public boolean hasResolvedTarget(UUID targetId) {
        return targetId != null && resolvedTargets.contains(targetId);
    }

    public void recordTargetHit(FlameDashHandler.TargetHit hit) {
        // A null hit or a target that was already recorded is dropped, so only the first hit per
        // target is kept.
        if (hit == null || !resolvedTargets.add(hit.targetId())) {
            return;
        }
        targetHits.add(hit);
    }

    public boolean isIgnitionCoolingDown(UUID targetId) {
        Integer lastAge = targetId == null ? null : ignitionActiveAges.get(targetId);
        // Cooldown lasts 20 active ticks: an ignition at age 5 is cooling down at age 24 (19
        // elapsed) and free again at 25.
        return lastAge != null && activeAge() - lastAge < 20;
    }

    public void recordIgnition(UUID targetId, int activeAge) {
        if (targetId != null) {
            // Overwrites the previous age for the same target, restarting its cooldown; negative
            // ages are stored as 0.
            ignitionActiveAges.put(targetId, Math.max(0, activeAge));
        }
    }

    /** Moves the entity to the given distance along the dash path, clamped to the dash length. */
    public void updateTravelDistance(double distance) {
        // Clamped to the range from zero to the maximum dash distance; -2 is stored as 0 and puts
        // the entity back at start.
        travelDistance = Math.max(0.0D, Math.min(FlameDashHandler.MAX_DISTANCE, distance));
        Vec3 pos = start.m_82549_(direction.m_82490_(travelDistance));
        m_6034_(pos.f_82479_, pos.f_82480_, pos.f_82481_);
    }

    /** Terminally retires the entity. Repeated calls leave the first reason unchanged. */
    public void expire(ExpirationReason reason) {
        // Once the cast is inactive, the first reason stays in place and no listener hears a
        // second expiry.
        if (!isEffectActive()) {
            return;
        }
        // Null or ACTIVE is stored as MANUAL, so an expired cast never reports ACTIVE as its
        // reason.
        ExpirationReason finalReason =
                reason == null || reason == ExpirationReason.ACTIVE
                        ? ExpirationReason.MANUAL
                        : reason;
        f_19804_.m_135381_(DATA_EXPIRATION_REASON, finalReason.networkId());
        f_19804_.m_135381_(DATA_ACTIVE, false);
        // Listeners are notified before the list is cleared and the entity is discarded.
        for (LifecycleListener listener : List.copyOf(lifecycleListeners)) {
            listener.onExpired(this, finalReason, activeAge());
        }
        lifecycleListeners.clear();
        m_146870_();
    }

    /** Test-only lifecycle callbacks; not a gameplay extension point. */
    public void addLifecycleListenerForGameTest(LifecycleListener listener) {
        // Ignored once the cast has expired, because expire has already cleared the list and no
        // further callbacks follow.
        if (listener != null && isEffectActive()) {
            lifecycleListeners.add(listener);
        }
    }

    public void removeLifecycleListenerForGameTest(LifecycleListener listener) {
        lifecycleListeners.remove(listener);
    }

    @Override
    public boolean m_6087_() {
        return false;
    }

    @Override
    protected void m_7378_(@NotNull CompoundTag tag) {
        // Dropping the cached owner makes the next tick resolve it by UUID, and a fresh grace
        // count applies to that lookup.
        ownerRef = null;
        unresolvedOwnerTicks = 0;
        f_19804_.m_135381_(DATA_OWNER_UUID, tag.m_128403_("owner")
                ? Optional.of(tag.m_128342_("owner"))
                : Optional.empty());
        f_19804_.m_135381_(DATA_OWNER_ENTITY_ID, tag.m_128451_("ownerEntityId"));
        // A missing or non-finite start falls back to the entity's current position.
        start = readVec3(tag, "start", m_20182_());
        direction = FlameDashHandler.safeDirectionOrFallback(
                readVec3(tag, "direction", new Vec3(0.0D, 0.0D, 1.0D)));
        travelDistance = Math.max(0.0D, Math.min(
                FlameDashHandler.MAX_DISTANCE, tag.m_128459_("travelDistance")));
        f_19804_.m_135381_(DATA_CONTINUOUS_MOTION, tag.m_128471_("continuousMotion"));
        continuousAnchorAge = Math.max(0, tag.m_128451_("continuousAnchorAge"));
        // The anchor distance can never exceed the loaded travel distance.
        continuousAnchorDistance = Math.max(0.0D, Math.min(
                travelDistance, tag.m_128459_("continuousAnchorDistance")));
        attemptedDamage = Math.max(0.0F, tag.m_128457_("attemptedDamage"));
        trailId = tag.m_128454_("trailId");
        f_19804_.m_135381_(DATA_ACTIVE_AGE, Math.max(0, tag.m_128451_("activeAge")));
        int completionAge = tag.m_128451_("completionAge");
        f_19804_.m_135381_(DATA_COMPLETION_AGE, completionAge);
        // The trail end implied by the completion age with the standard trail duration; it serves
        // as the value when the tag lacks a trail end.
        int legacyTrailEndAge = completionAge < 0
                ? -1 : completionAge + FlameDashHandler.TRAIL_DURATION_TICKS;
        // 3 is the int tag type
        int savedTrailEndAge = tag.m_128425_("trailEndActiveAge", 3)
                ? tag.m_128451_("trailEndActiveAge") : legacyTrailEndAge;
        // The saved end is clamped between the completion age and the standard end: completion 10
        // with a saved end of 5 loads as 10, and an end past the standard window loads as the
        // standard end.
        f_19804_.m_135381_(DATA_TRAIL_END_ACTIVE_AGE, completionAge < 0
                ? -1 : Math.max(completionAge, Math.min(legacyTrailEndAge, savedTrailEndAge)));
        f_19804_.m_135381_(DATA_PERMAFROST_SHORTENED, tag.m_128471_("permafrostShortened"));
        f_19804_.m_135381_(DATA_VISUAL_SEED, nonZeroSeed(tag.m_128451_("visualSeed")));
        // Reason ids pass through fromNetworkId and back, so the stored id is whatever the enum
        // maps the saved id to; an unknown expiration id becomes ACTIVE.
        f_19804_.m_135381_(DATA_STOP_REASON, FlameDashHandler.StopReason
                .fromNetworkId(tag.m_128451_("stopReason")).networkId());
        f_19804_.m_135381_(DATA_EXPIRATION_REASON, ExpirationReason
                .fromNetworkId(tag.m_128451_("expirationReason")).networkId());
        f_19804_.m_135381_(DATA_ACTIVE, tag.m_128471_("active"));
        // The anchor never lies past the saved age; continuation only applies after completion.
        continuousAnchorAge = Math.min(Math.max(0, tag.m_128451_("activeAge")), continuousAnchorAge);
        internalContinuation = completionAge() >= 0 && tag.m_128471_("internalContinuation");

        // Hit and ignition state is rebuilt only from the tag, so nothing from before the load
        // survives.
        resolvedTargets.clear();
        ignitionActiveAges.clear();
        targetHits.clear();
        // 10 is the compound tag type
        ListTag hits = tag.m_128437_("targetHits", 10);
        for (int i = 0; i < hits.size(); i++) {
            CompoundTag hitTag = hits.m_128728_(i);
            // Hit entries without a target UUID are skipped entirely.
            if (!hitTag.m_128403_("target")) {
                continue;
            }
            UUID targetId = hitTag.m_128342_("target");
            FlameDashHandler.TargetHit hit = new FlameDashHandler.TargetHit(
                    hitTag.m_128451_("entityId"),
                    targetId,
                    readVec3(hitTag, "contact", start),
                    hitTag.m_128457_("damage"),
                    hitTag.m_128471_("shielded"),
                    hitTag.m_128471_("hurtAccepted"));
            // Rebuilding the resolved set from the saved hits keeps the one-hit-per-target rule
            // across reloads.
            resolvedTargets.add(targetId);
            targetHits.add(hit);
        }
        ListTag ignitions = tag.m_128437_("ignitions", 10);
        for (int i = 0; i < ignitions.size(); i++) {
            CompoundTag ignitionTag = ignitions.m_128728_(i);
            if (ignitionTag.m_128403_("target")) {
                ignitionActiveAges.put(ignitionTag.m_128342_("target"),
                        Math.max(0, ignitionTag.m_128451_("activeAge")));
            }
        }
    }

    @Override
    protected void m_7380_(@NotNull CompoundTag tag) {
        UUID ownerId = ownerUuid();
        if (ownerId != null) {
            tag.m_128362_("owner", ownerId);
        }
        tag.m_128405_("ownerEntityId", ownerEntityId());
        writeVec3(tag, "start", start);
        writeVec3(tag, "direction", direction);
        tag.m_128347_("travelDistance", travelDistance());
        tag.m_128379_("continuousMotion", usesContinuousMotionProfile());
        tag.m_128405_("continuousAnchorAge", continuousAnchorAge);
        tag.m_128347_("continuousAnchorDistance", continuousAnchorDistance);
        tag.m_128379_("internalContinuation", internalContinuation);
        tag.m_128350_("attemptedDamage", attemptedDamage);
        tag.m_128356_("trailId", trailId);
        tag.m_128405_("activeAge", activeAge());
        tag.m_128405_("completionAge", completionAge());
        // Written through the getter, so it is -1 while still dashing.
        tag.m_128405_("trailEndActiveAge", trailEndActiveAge());
        tag.m_128379_("permafrostShortened", wasPermafrostShortened());
        tag.m_128405_("visualSeed", visualSeed());
        tag.m_128405_("stopReason", stopReason().networkId());
        tag.m_128405_("expirationReason", expirationReason().networkId());
        tag.m_128379_("active", f_19804_.m_135370_(DATA_ACTIVE));
        ListTag hits = new ListTag();
        for (FlameDashHandler.TargetHit hit : targetHits) {
            CompoundTag hitTag = new CompoundTag();
            hitTag.m_128405_("entityId", hit.entityId());
            hitTag.m_128362_("target", hit.targetId());
            writeVec3(hitTag, "contact", hit.contact());
            hitTag.m_128350_("damage", hit.attemptedDamage());
            hitTag.m_128379_("shielded", hit.shieldIntercepted());
            hitTag.m_128379_("hurtAccepted", hit.hurtAccepted());
            hits.add(hitTag);
        }
        tag.m_128365_("targetHits", hits);
        ListTag ignitions = new ListTag();
        // Entries are written in insertion order, which the linked maps and lists preserve.
        for (Map.Entry<UUID, Integer> entry : ignitionActiveAges.entrySet()) {
            CompoundTag ignitionTag = new CompoundTag();
            ignitionTag.m_128362_("target", entry.getKey());
            ignitionTag.m_128405_("activeAge", entry.getValue());
            ignitions.add(ignitionTag);
        }
        tag.m_128365_("ignitions", ignitions);
    }

    @Override
    public void writeSpawnData(FriendlyByteBuf buffer) {
        UUID ownerId = ownerUuid();
        buffer.writeBoolean(ownerId != null);
        if (ownerId != null) {
            buffer.m_130077_(ownerId);
        }
        // Some integers go through the buffer's variable-length writer and others through
        // fixed-width writes; the reader must use the matching call for each.
        buffer.m_130130_(ownerEntityId());
        writeVec3(buffer, start);
        writeVec3(buffer, direction);
        buffer.writeDouble(travelDistance());
        buffer.writeFloat(attemptedDamage);
        buffer.writeLong(trailId);
        buffer.m_130130_(activeAge());
        buffer.writeInt(completionAge());
        buffer.writeInt(trailEndActiveAge());
        buffer.writeBoolean(wasPermafrostShortened());
        buffer.writeInt(visualSeed());
        buffer.m_130130_(stopReason().networkId());
        buffer.m_130130_(expirationReason().networkId());
        buffer.writeBoolean(f_19804_.m_135370_(DATA_ACTIVE));
        buffer.writeBoolean(usesContinuousMotionProfile());
        buffer.m_130130_(continuousAnchorAge);
        buffer.writeDouble(continuousAnchorDistance);
    }

    @Override
    public void readSpawnData(FriendlyByteBuf buffer) {
        f_19804_.m_135381_(DATA_OWNER_UUID, buffer.readBoolean()
                ? Optional.of(buffer.m_130259_()) : Optional.empty());
        f_19804_.m_135381_(DATA_OWNER_ENTITY_ID, buffer.m_130242_());
        start = readVec3(buffer);
        // A non-finite direction reads as the zero vector and then goes through the handler's
        // fallback check.
        direction = FlameDashHandler.safeDirectionOrFallback(readVec3(buffer));
        travelDistance = Math.max(0.0D, Math.min(
                FlameDashHandler.MAX_DISTANCE, buffer.readDouble()));
        attemptedDamage = Math.max(0.0F, buffer.readFloat());
        trailId = buffer.readLong();
        f_19804_.m_135381_(DATA_ACTIVE_AGE, Math.max(0, buffer.m_130242_()));
        f_19804_.m_135381_(DATA_COMPLETION_AGE, buffer.readInt());
        f_19804_.m_135381_(DATA_TRAIL_END_ACTIVE_AGE, buffer.readInt());
        f_19804_.m_135381_(DATA_PERMAFROST_SHORTENED, buffer.readBoolean());
        f_19804_.m_135381_(DATA_VISUAL_SEED, nonZeroSeed(buffer.readInt()));
        f_19804_.m_135381_(DATA_STOP_REASON, FlameDashHandler.StopReason
                .fromNetworkId(buffer.m_130242_()).networkId());
        f_19804_.m_135381_(DATA_EXPIRATION_REASON, ExpirationReason
                .fromNetworkId(buffer.m_130242_()).networkId());
        f_19804_.m_135381_(DATA_ACTIVE, buffer.readBoolean());
        f_19804_.m_135381_(DATA_CONTINUOUS_MOTION, buffer.readBoolean());
        continuousAnchorAge = Math.max(0, buffer.m_130242_());
        continuousAnchorDistance = Math.max(0.0D, Math.min(
                FlameDashHandler.MAX_DISTANCE, buffer.readDouble()));
    }

    @Override
    @NotNull
    public Packet<ClientGamePacketListener> m_5654_() {
        return NetworkHooks.getEntitySpawningPacket(this);
    }

    private static void writeVec3(CompoundTag tag, String key, Vec3 vector) {
        tag.m_128347_(key + "X", vector.f_82479_);
        tag.m_128347_(key + "Y", vector.f_82480_);
        tag.m_128347_(key + "Z", vector.f_82481_);
    }

    /**
     * All three component keys must be present and every component finite; otherwise the caller's
     * fallback is returned.
     */
    private static Vec3 readVec3(CompoundTag tag, String key, Vec3 fallback) {
        String xKey = key + "X";
        String yKey = key + "Y";
        String zKey = key + "Z";
        if (!tag.m_128441_(xKey) || !tag.m_128441_(yKey) || !tag.m_128441_(zKey)) {
            return fallback;
        }
        Vec3 vector = new Vec3(tag.m_128459_(xKey), tag.m_128459_(yKey), tag.m_128459_(zKey));
        return isFinite(vector) ? vector : fallback;
    }

    private static void writeVec3(FriendlyByteBuf buffer, Vec3 vector) {
        buffer.writeDouble(vector.f_82479_);
        buffer.writeDouble(vector.f_82480_);
        buffer.writeDouble(vector.f_82481_);
    }

    /**
     * Unlike the tag version, a non-finite vector from the buffer becomes the zero vector.
     */
    private static Vec3 readVec3(FriendlyByteBuf buffer) {
        Vec3 vector = new Vec3(buffer.readDouble(), buffer.readDouble(), buffer.readDouble());
        return isFinite(vector) ? vector : Vec3.f_82478_;
    }

    private static boolean isFinite(Vec3 vector) {
        return vector != null
                && Double.isFinite(vector.f_82479_)
                && Double.isFinite(vector.f_82480_)
                && Double.isFinite(vector.f_82481_);
    }

    private static int nonZeroSeed(int seed) {
        return seed == 0 ? NON_ZERO_SEED_FALLBACK : seed;
    }

    /** Server-side lifecycle callbacks used by game tests. */
    public interface LifecycleListener {
        default void onActiveAgeAdvanced(
                FlameDashEntity dash,
                int previousActiveAge,
                int currentActiveAge,
                double movedDistance) {}

        default void onDashCompleted(
                FlameDashEntity dash,
                FlameDashHandler.StopReason reason,
                int activeAge,
                Vec3 start,
                Vec3 end,
                List<FlameDashHandler.TargetHit> hits) {}

        default void onExpired(
                FlameDashEntity dash,
                ExpirationReason reason,
                int activeAge) {}
    }

    /**
     * The network ids are also the values saved to tags, so changing them changes how existing
     * saves load.
     */
    public enum ExpirationReason {
        ACTIVE(0),
        DURATION_COMPLETE(1),
        OWNER_LOST(2),
        MANUAL(3);

        private final int networkId;

        ExpirationReason(int networkId) {
            this.networkId = networkId;
        }

        public int networkId() {
            return networkId;
        }

        /**
         * Any id with no matching constant maps to ACTIVE, which isEffectActive treats as still
         * running.
         */
        public static ExpirationReason fromNetworkId(int networkId) {
            for (ExpirationReason value : values()) {
                if (value.networkId == networkId) {
                    return value;
                }
            }
            return ACTIVE;
        }
    }
}
