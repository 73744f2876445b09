/*
 * Runs a server-authoritative dash effect for one owner, followed by a lingering mist, with both
 * phases counted on one synchronized active-age counter. Each server tick resolves the owner,
 * honours time stasis, and then calls tickDash or tickMist. Those delegate movement, hits and mist
 * effects to BloodShadowDashHandler, which reports back through updateTravelState and
 * recordTargetHit. Route points and per-age cumulative distances live on the server, are encoded
 * into a synchronized tag, and are decoded into a cached RouteView on clients. Saving, loading and
 * spawn packets carry the same state, sanitize each value, and deactivate a dashing entity whose
 * loaded facts disagree. Test listeners hear age advances, completion and expiry.
 */
package com.teldavo.cultivation.entity;

import com.teldavo.cultivation.event.BloodShadowDashHandler;
import com.teldavo.cultivation.event.SectProtectionDomeHandler;
import com.teldavo.cultivation.event.TimeStasisHandler;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.DoubleTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.entity.IEntityAdditionalSpawnData;
import net.minecraftforge.network.NetworkHooks;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class BloodShadowDashEntity extends Entity implements IEntityAdditionalSpawnData {
    /**
     * Number of consecutive server ticks the owner may fail to resolve before the dash expires
     * with OWNER_LOST. Because of the pre-increment in the tick method, lookups 1 through 20 wait
     * and the 21st failure expires the dash; one successful lookup resets the count.
     */
    private static final int OWNER_RESOLVE_GRACE_TICKS = 20;
    /**
     * Substituted for a zero seed wherever a seed is stored or read, so visualSeed() never returns
     * 0.
     */
    private static final int NON_ZERO_SEED_FALLBACK = 1112753202;
    /**
     * Written after the base spawn fields. readSpawnData reads the continuous-motion and route
     * extension only when the received value equals this one, so both sides must change it
     * together with the layout.
     */
    private static final int SPAWN_EXTENSION_VERSION = 1;
    /**
     * Upper bound on route points kept in memory, encoded into the synchronized tag, saved, and
     * sent in spawn data. appendRoutePoint drops new points once the list is full, although it can
     * still merge a collinear point into the last one.
     */
    private static final int MAX_ROUTE_POINTS = 32;
    /**
     * Number of per-age cumulative distance slots, index 0 being the start. The route docs below
     * describe these as active ages 0 through 10.
     */
    private static final int MAX_ROUTE_AGE_POINTS = 11;
    /**
     * Upper clamp applied every time the synchronized active age is read. It bounds the combined
     * dash and mist counter, whatever value was stored.
     */
    private static final int MAX_LIFECYCLE_ACTIVE_AGE = 50;
    /**
     * Squared tolerance, about 1e-4 blocks linear. It is used on load to require that the saved
     * actual position matches both the last route point and the entity's restored position.
     */
    private static final double LOADED_ENDPOINT_EPSILON_SQR = 1.0E-8D;
    /**
     * Empty until configure or load sets it. owner() resolves the live entity from this UUID.
     */
    private static final EntityDataAccessor<Optional<UUID>> DATA_OWNER_UUID =
            SynchedEntityData.m_135353_(BloodShadowDashEntity.class, EntityDataSerializers.f_135041_);
    /**
     * Refreshed on every server tick that resolves the owner, so the synchronized value follows
     * the owner's current numeric entity id.
     */
    private static final EntityDataAccessor<Integer> DATA_OWNER_ENTITY_ID =
            SynchedEntityData.m_135353_(BloodShadowDashEntity.class, EntityDataSerializers.f_135028_);
    /**
     * Single counter shared by both phases. It runs up to the completion age while dashing and
     * then on to the mist end age.
     */
    private static final EntityDataAccessor<Integer> DATA_ACTIVE_AGE =
            SynchedEntityData.m_135353_(BloodShadowDashEntity.class, EntityDataSerializers.f_135028_);
    /**
     * -1 while the dash runs. completeDash writes the age at which movement stopped, and the
     * dash/mist predicates compare against it.
     */
    private static final EntityDataAccessor<Integer> DATA_COMPLETION_AGE =
            SynchedEntityData.m_135353_(BloodShadowDashEntity.class, EntityDataSerializers.f_135028_);
    /**
     * -1 while dashing. Once completed, it holds the active age at which tickMist expires the
     * effect.
     */
    private static final EntityDataAccessor<Integer> DATA_MIST_END_ACTIVE_AGE =
            SynchedEntityData.m_135353_(BloodShadowDashEntity.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Integer> DATA_VISUAL_SEED =
            SynchedEntityData.m_135353_(BloodShadowDashEntity.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Integer> DATA_STOP_REASON =
            SynchedEntityData.m_135353_(BloodShadowDashEntity.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Integer> DATA_EXPIRATION_REASON =
            SynchedEntityData.m_135353_(BloodShadowDashEntity.class, EntityDataSerializers.f_135028_);
    /**
     * Defaults to false, is set true only by configure (or by loaded data), and is cleared by
     * expire and by the fail-closed check.
     */
    private static final EntityDataAccessor<Boolean> DATA_ACTIVE =
            SynchedEntityData.m_135353_(BloodShadowDashEntity.class, EntityDataSerializers.f_135035_);
    private static final EntityDataAccessor<Boolean> DATA_CONTINUOUS_MOTION =
            SynchedEntityData.m_135353_(BloodShadowDashEntity.class, EntityDataSerializers.f_135035_);
    /**
     * Encoded route snapshot. Only the server writes it in syncRoutePoints, and clients decode it
     * lazily in routeView.
     */
    private static final EntityDataAccessor<CompoundTag> DATA_ROUTE =
            SynchedEntityData.m_135353_(BloodShadowDashEntity.class, EntityDataSerializers.f_135042_);

    /**
     * Cached owner entity. owner() revalidates it against the UUID and level before each use and
     * replaces it with a fresh lookup when stale.
     */
    private @Nullable LivingEntity ownerRef;
    private Vec3 start = Vec3.f_82478_;
    private Vec3 direction = new Vec3(0.0D, 0.0D, 1.0D);
    /**
     * Raw distance along the route. Readers go through travelDistance(), which clamps it to
     * 0..MAX_DISTANCE and maps NaN to 0.
     */
    private double travelDistance;
    /**
     * Active age and distance at which the continuous profile was switched on.
     * targetTravelDistance measures linear progress from this anchor.
     */
    private int continuousAnchorAge;
    private double continuousAnchorDistance;
    /**
     * Only ever true after the dash has completed. Both the setter and the loader enforce that.
     */
    private boolean internalContinuation;
    private float attemptedDamage;
    private int unresolvedOwnerTicks;
    /**
     * Target UUIDs already hit. recordTargetHit uses this set to keep one hit per target, while
     * targetHits preserves the order hits arrived in.
     */
    private final Set<UUID> resolvedTargets = new LinkedHashSet<>();
    private final List<BloodShadowDashHandler.TargetHit> targetHits = new ArrayList<>();
    /**
     * Server-side polyline from the cast start to the current position, maintained by
     * appendRoutePoint.
     */
    private final List<Vec3> routePoints = new ArrayList<>();
    /**
     * Cumulative route length indexed by active age. Slot 0 is always 0, and each later slot is
     * the length reached at that age.
     */
    private final List<Double> routeAgeDistances = new ArrayList<>();
    /**
     * Identity key for the client cache. The decoded view is reused while the synchronized slot
     * still returns this same tag instance.
     */
    private @Nullable CompoundTag cachedClientRouteTag;
    private @Nullable RouteView cachedRouteView;
    /**
     * Test-only listeners. They are iterated through copies so a listener may remove itself during
     * a callback.
     */
    private final List<LifecycleListener> lifecycleListeners = new ArrayList<>();

    public BloodShadowDashEntity(EntityType<? extends BloodShadowDashEntity> type, Level level) {
        super(type, level);
        this.f_19794_ = true;
        this.m_20242_(true);
    }

    /**
     * Resets every per-cast field and synchronized slot so a fresh dash starts at castStart. If
     * any argument is null it returns without changes, leaving the defaults where the active flag
     * is false, so the entity ends on its first server tick.
     */
    public void configure(LivingEntity owner, Vec3 castStart, Vec3 castDirection, int visualSeed, float damage) {
        if (owner == null || castStart == null || castDirection == null) {
            return;
        }
        this.ownerRef = owner;
        this.start = castStart;
        this.direction = BloodShadowDashHandler.safeDirectionOrFallback(castDirection);
        this.travelDistance = 0.0D;
        this.continuousAnchorAge = 0;
        this.continuousAnchorDistance = 0.0D;
        this.internalContinuation = false;
        this.attemptedDamage = nonNegativeFinite(damage);
        this.unresolvedOwnerTicks = 0;
        // Seeds the route with the start point and a distance of 0 at age 0 before
        // syncRoutePoints, so the first encoded tag already holds a valid one-point route.
        this.resolvedTargets.clear();
        this.targetHits.clear();
        this.routePoints.clear();
        this.routePoints.add(castStart);
        this.routeAgeDistances.clear();
        this.routeAgeDistances.add(0.0D);
        this.syncRoutePoints();
        // Drops listeners from any earlier use of this entity, so a reconfigured entity never
        // reports to listeners from a previous cast.
        this.lifecycleListeners.clear();
        this.f_19804_.m_135381_(DATA_OWNER_UUID, Optional.of(owner.m_20148_()));
        this.f_19804_.m_135381_(DATA_OWNER_ENTITY_ID, owner.m_19879_());
        this.f_19804_.m_135381_(DATA_ACTIVE_AGE, 0);
        // -1 in both completion slots marks the dash phase: isDashing is then true and
        // mistEndActiveAge returns -1.
        this.f_19804_.m_135381_(DATA_COMPLETION_AGE, -1);
        this.f_19804_.m_135381_(DATA_MIST_END_ACTIVE_AGE, -1);
        this.f_19804_.m_135381_(DATA_VISUAL_SEED, nonZeroSeed(visualSeed));
        this.f_19804_.m_135381_(DATA_STOP_REASON, BloodShadowDashHandler.StopReason.IN_PROGRESS.networkId());
        this.f_19804_.m_135381_(DATA_EXPIRATION_REASON, ExpirationReason.ACTIVE.networkId());
        this.f_19804_.m_135381_(DATA_ACTIVE, true);
        this.f_19804_.m_135381_(DATA_CONTINUOUS_MOTION, false);
        this.m_6034_(castStart.f_82479_, castStart.f_82480_, castStart.f_82481_);
    }

    /**
     * Registers every synchronized slot with its default. The active flag starts false, so an
     * entity that was never configured or loaded counts as inactive.
     */
    @Override
    protected void m_8097_() {
        this.f_19804_.m_135372_(DATA_OWNER_UUID, Optional.empty());
        this.f_19804_.m_135372_(DATA_OWNER_ENTITY_ID, 0);
        this.f_19804_.m_135372_(DATA_ACTIVE_AGE, 0);
        this.f_19804_.m_135372_(DATA_COMPLETION_AGE, -1);
        this.f_19804_.m_135372_(DATA_MIST_END_ACTIVE_AGE, -1);
        this.f_19804_.m_135372_(DATA_VISUAL_SEED, NON_ZERO_SEED_FALLBACK);
        this.f_19804_.m_135372_(DATA_STOP_REASON, BloodShadowDashHandler.StopReason.IN_PROGRESS.networkId());
        this.f_19804_.m_135372_(DATA_EXPIRATION_REASON, ExpirationReason.ACTIVE.networkId());
        this.f_19804_.m_135372_(DATA_ACTIVE, false);
        this.f_19804_.m_135372_(DATA_CONTINUOUS_MOTION, false);
        this.f_19804_.m_135372_(DATA_ROUTE, new CompoundTag());
    }

    /**
     * Server tick order matters: an inactive effect is removed first; then the owner is resolved
     * with a grace period and validated; time stasis may freeze everything; and only then does the
     * base tick run and the phase-specific step happen.
     */
    @Override
    public void m_8119_() {
        // Clients only run the base tick and zero the velocity. All lifecycle decisions, ages and
        // movement are made on the server and arrive through synchronized data.
        if (this.m_9236_().f_46443_) {
            super.m_8119_();
            this.m_20256_(Vec3.f_82478_);
            return;
        }
        if (!(this.m_9236_() instanceof ServerLevel server)) {
            return;
        }
        if (!this.isEffectActive()) {
            this.m_146870_();
            return;
        }

        LivingEntity owner = this.owner(server);
        if (owner == null) {
            // Pre-increment counts failed lookups: counts 1 to 20 return early, and the 21st
            // consecutive failure expires the dash.
            if (++unresolvedOwnerTicks <= OWNER_RESOLVE_GRACE_TICKS) {
                return;
            }
            this.expire(ExpirationReason.OWNER_LOST);
            return;
        }
        unresolvedOwnerTicks = 0;
        // An owner that is dead, flagged removed, or in another level ends the effect immediately,
        // with no grace period.
        if (!owner.m_6084_() || owner.m_213877_() || owner.m_9236_() != server) {
            this.expire(ExpirationReason.OWNER_LOST);
            return;
        }
        // While time is stopped for this entity or its owner, the dash does not advance; a dashing caster is held in place.
        if (TimeStasisHandler.pauseEntityTickInStoppedTime(this) || TimeStasisHandler.isEntityStopped(owner)) {
            if (this.isDashing()) {
                BloodShadowDashHandler.holdCasterAtDashPosition(this, owner);
            }
            return;
        }

        // Velocity is zeroed after the base tick, so the position changes only through
        // updateTravelState and never drifts between ticks.
        super.m_8119_();
        this.m_20256_(Vec3.f_82478_);
        // Keeps the synchronized owner id current, in case the owner's numeric id differs from the
        // one recorded at configure time.
        this.f_19804_.m_135381_(DATA_OWNER_ENTITY_ID, owner.m_19879_());

        if (this.isDashing()) {
            tickDash(server, owner);
        } else {
            tickMist(server, owner);
        }
    }

    /**
     * Advances the dash by one active age. The handler moves the dash and reports a stop reason;
     * the age is then stored, listeners are told, and the dash completes when the handler stops it
     * or when time or distance runs out.
     */
    private void tickDash(ServerLevel server, LivingEntity owner) {
        // A caster who can no longer be controlled ends the dash with CASTER_LOCKED before any
        // movement is applied this tick.
        if (!BloodShadowDashHandler.isCasterControllableDuringDash(owner)) {
            completeDash(server, owner, BloodShadowDashHandler.StopReason.CASTER_LOCKED, null);
            return;
        }
        // Continuous dashes follow the player's live steering direction.
        if (usesContinuousMotionProfile() && owner instanceof ServerPlayer player) {
            Vec3 steering = BloodShadowDashHandler.liveSteeringDirection(player);
            if (steering != null) {
                direction = BloodShadowDashHandler.safeDirectionOrFallback(steering);
            }
        }

        // nextAge is capped at DASH_DURATION_TICKS. For example, previousAge 3 yields 4, and an
        // age already at the duration stays there.
        int previousAge = activeAge();
        int nextAge = Math.min(BloodShadowDashHandler.DASH_DURATION_TICKS, previousAge + 1);
        BloodShadowDashHandler.DashStep step = BloodShadowDashHandler.advanceDash(server, this, owner, nextAge);
        // The age is stored only after advanceDash, so during that call activeAge() still returns
        // previousAge while the handler is given nextAge.
        this.f_19804_.m_135381_(DATA_ACTIVE_AGE, nextAge);
        notifyAgeAdvanced(previousAge, nextAge, step.movedDistance());

        BloodShadowDashHandler.StopReason reason = step.stopReason();
        // An IN_PROGRESS step becomes COMPLETED once the duration is reached or the travelled
        // distance is within 1e-7 of twelve blocks. The tolerance absorbs rounding in the
        // accumulated distance.
        if (reason == BloodShadowDashHandler.StopReason.IN_PROGRESS
                && (nextAge >= BloodShadowDashHandler.DASH_DURATION_TICKS || travelDistance() >= 11.9999999D)) {
            reason = BloodShadowDashHandler.StopReason.COMPLETED;
        }
        if (reason != BloodShadowDashHandler.StopReason.IN_PROGRESS) {
            completeDash(server, owner, reason, step.domeHit());
        }
    }

    /**
     * Advances the mist by one active age and expires it at mistEndActiveAge. For example, with
     * completion 4 and mist end 44, completion ran mist tick 0 at age 4, this method runs mist
     * ages 1 to 39 at active ages 5 to 43, and the step to 44 expires the effect without a mist
     * tick.
     */
    private void tickMist(ServerLevel server, LivingEntity owner) {
        int previousAge = activeAge();
        // Guards against an age that already reached the end, such as one restored from save data.
        // In that case the effect expires without advancing.
        if (previousAge >= mistEndActiveAge()) {
            expire(ExpirationReason.DURATION_COMPLETE);
            return;
        }
        int nextAge = previousAge + 1;
        this.f_19804_.m_135381_(DATA_ACTIVE_AGE, nextAge);
        notifyAgeAdvanced(previousAge, nextAge, 0.0D);
        if (activeAge() >= mistEndActiveAge()) {
            expire(ExpirationReason.DURATION_COMPLETE);
            return;
        }
        BloodShadowDashHandler.tickBloodMist(server, this, owner, mistAge());
    }

    /**
     * Records completion exactly once, because the isDashing guard turns later calls into no-ops.
     * The current active age becomes the completion age, the mist end is set MIST_DURATION_TICKS
     * later, and then the handler, listeners and first mist tick run in that order.
     */
    private void completeDash(
            ServerLevel server,
            LivingEntity owner,
            BloodShadowDashHandler.StopReason reason,
            @Nullable SectProtectionDomeHandler.BarrierHit domeHit) {
        if (!isDashing()) {
            return;
        }
        // A null or IN_PROGRESS reason is stored as COMPLETED, so a completed dash never reports
        // IN_PROGRESS.
        BloodShadowDashHandler.StopReason safeReason = reason == null
                || reason == BloodShadowDashHandler.StopReason.IN_PROGRESS
                ? BloodShadowDashHandler.StopReason.COMPLETED
                : reason;
        int completionAge = activeAge();
        this.f_19804_.m_135381_(DATA_COMPLETION_AGE, completionAge);
        this.f_19804_.m_135381_(DATA_MIST_END_ACTIVE_AGE, completionAge + BloodShadowDashHandler.MIST_DURATION_TICKS);
        this.f_19804_.m_135381_(DATA_STOP_REASON, safeReason.networkId());
        BloodShadowDashHandler.onDashCompleted(server, this, owner, safeReason, domeHit);
        for (LifecycleListener listener : List.copyOf(lifecycleListeners)) {
            listener.onDashCompleted(this, safeReason, activeAge(), start, this.m_20182_(), targetHits());
        }
        // Run the first mist tick immediately at completion.
        BloodShadowDashHandler.tickBloodMist(server, this, owner, 0);
    }

    /**
     * Reports an age step to every listener. newMovedDistance is the handler's step distance while
     * dashing and 0 in the mist.
     */
    private void notifyAgeAdvanced(int previousAge, int newAge, double newMovedDistance) {
        for (LifecycleListener listener : List.copyOf(lifecycleListeners)) {
            listener.onActiveAgeAdvanced(this, previousAge, newAge, newMovedDistance);
        }
    }

    /**
     * Returns the cached owner when it is still in this level, not removed, and has the
     * synchronized UUID. Otherwise it looks the UUID up in the level and caches the result, or
     * null when the entity is missing or not a LivingEntity.
     */
    public @Nullable LivingEntity owner(ServerLevel level) {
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
        Entity resolved = level.m_8791_(ownerId);
        ownerRef = resolved instanceof LivingEntity living ? living : null;
        return ownerRef;
    }

    public @Nullable UUID ownerUuid() {
        return this.f_19804_.m_135370_(DATA_OWNER_UUID).orElse(null);
    }

    public int ownerEntityId() {
        return this.f_19804_.m_135370_(DATA_OWNER_ENTITY_ID);
    }

    public Vec3 start() {
        return start;
    }

    public Vec3 direction() {
        return direction;
    }

    public int activeAge() {
        return clampInt(this.f_19804_.m_135370_(DATA_ACTIVE_AGE), 0, MAX_LIFECYCLE_ACTIVE_AGE);
    }

    /**
     * Any negative stored value reads as -1, meaning still dashing. A completed age is capped at
     * DASH_DURATION_TICKS.
     */
    public int completionAge() {
        int encoded = this.f_19804_.m_135370_(DATA_COMPLETION_AGE);
        return encoded < 0 ? -1 : Math.min(BloodShadowDashHandler.DASH_DURATION_TICKS, encoded);
    }

    /**
     * Mist ticks elapsed since completion, never negative. For example, completion 4 and active
     * age 9 give 5; the value is -1 while dashing.
     */
    public int mistAge() {
        int completion = completionAge();
        return completion < 0 ? -1 : Math.max(0, activeAge() - completion);
    }

    /** @return the active age at which the mist ends, or -1 while the dash itself is running. */
    public int mistEndActiveAge() {
        int completion = completionAge();
        if (completion < 0) {
            return -1;
        }
        // The stored end is clamped between completion and completion + MIST_DURATION_TICKS, so a
        // corrupt value can neither end the mist before completion nor extend it.
        return clampInt(this.f_19804_.m_135370_(DATA_MIST_END_ACTIVE_AGE), completion, completion + BloodShadowDashHandler.MIST_DURATION_TICKS);
    }

    /** @return the mist duration in ticks (at least 1), or 0 while the dash is running. */
    public int effectiveMistDurationTicks() {
        int completion = completionAge();
        // Math.max keeps the result at 1 or more after completion, even when the mist end equals
        // the completion age.
        return completion < 0 ? 0 : Math.max(1, this.mistEndActiveAge() - completion);
    }

    public int visualSeed() {
        return nonZeroSeed(this.f_19804_.m_135370_(DATA_VISUAL_SEED));
    }

    public BloodShadowDashHandler.StopReason stopReason() {
        return BloodShadowDashHandler.StopReason.fromNetworkId(this.f_19804_.m_135370_(DATA_STOP_REASON));
    }

    public ExpirationReason expirationReason() {
        return ExpirationReason.fromNetworkId(this.f_19804_.m_135370_(DATA_EXPIRATION_REASON));
    }

    /**
     * True only while the flag is set, the entity is not removed, and no expiration reason has
     * been stored. expire and the fail-closed path break the first and last of these together.
     */
    public boolean isEffectActive() {
        return this.f_19804_.m_135370_(DATA_ACTIVE)
                && !this.m_213877_()
                && expirationReason() == ExpirationReason.ACTIVE;
    }

    /**
     * The dash phase is an active effect with no completion age recorded yet.
     */
    public boolean isDashing() {
        return this.isEffectActive() && completionAge() < 0;
    }

    /**
     * The mist phase is an active effect past completion whose age is still below the mist end.
     */
    public boolean isMistActive() {
        return this.isEffectActive()
                && completionAge() >= 0
                && this.activeAge() < this.mistEndActiveAge();
    }

    public double travelDistance() {
        return clampFinite(travelDistance, 0.0D, BloodShadowDashHandler.MAX_DISTANCE, 0.0D);
    }

    /** @return whether this dash follows the anchored continuous motion profile. */
    public boolean usesContinuousMotionProfile() {
        return this.f_19804_.m_135370_(DATA_CONTINUOUS_MOTION);
    }

    /** @return whether this dash has been marked as an internal continuation. */
    public boolean isInternalContinuation() {
        return internalContinuation;
    }

    /**
     * The flag can only be set after completion. While dashing it is forced to false whatever is
     * passed in.
     */
    public void setInternalContinuation(boolean internalContinuation) {
        this.internalContinuation = internalContinuation && completionAge() >= 0;
    }

    /** Switches an active dash to the linear continuous profile, anchored at the current age and distance. */
    public void enableContinuousMotionProfile() {
        if (!isDashing() || usesContinuousMotionProfile()) {
            return;
        }
        continuousAnchorAge = activeAge();
        continuousAnchorDistance = travelDistance();
        this.f_19804_.m_135381_(DATA_CONTINUOUS_MOTION, true);
    }

    /** @return the travel distance expected at {@code targetActiveAge}, capped at 12 blocks. */
    public double targetTravelDistance(int targetActiveAge) {
        if (!usesContinuousMotionProfile()) {
            return BloodShadowDashHandler.MAX_DISTANCE * BloodShadowDashHandler.cumulativeProgress(targetActiveAge);
        }
        int elapsed = Math.max(0, targetActiveAge - continuousAnchorAge);
        return Math.min(BloodShadowDashHandler.MAX_DISTANCE, continuousAnchorDistance + elapsed * BloodShadowDashHandler.CONTINUOUS_DISTANCE_PER_TICK);
    }

    /** @return bounded actual-position waypoints from the start to the current authoritative position. */
    public List<Vec3> routePoints() {
        return routeView().points();
    }

    /** @return compact cumulative distances for active ages 0 through 10. */
    public List<Double> routeAgeDistances() {
        return routeView().ageDistances();
    }

    /**
     * Returns a cached, immutable view of the route. On the client the view is rebuilt only when the
     * synchronized route tag changes.
     */
    public RouteView routeView() {
        // On the client the view is decoded from the synchronized tag and cached by tag identity.
        // An empty decode falls back to the start (plus the current position if it differs), and
        // empty age data falls back to a single 0.
        if (this.m_9236_().f_46443_) {
            CompoundTag synchronizedTag = this.f_19804_.m_135370_(DATA_ROUTE);
            if (cachedRouteView != null && cachedClientRouteTag == synchronizedTag) {
                return cachedRouteView;
            }
            List<Vec3> points = decodeRoute(synchronizedTag);
            if (points.isEmpty()) {
                points = fallbackRoutePoints();
            }
            List<Double> ages = decodeRouteAgeDistances(synchronizedTag, routeLength(points));
            if (ages.isEmpty()) {
                ages = List.of(0.0D);
            }
            cachedClientRouteTag = synchronizedTag;
            cachedRouteView = new RouteView(points, ages);
            return cachedRouteView;
        }
        // On the server the view is built lazily from the live lists and cached until
        // syncRoutePoints invalidates it. Age distances are sanitized against the current route
        // length.
        if (cachedRouteView == null) {
            List<Vec3> points = routePoints.isEmpty() ? fallbackRoutePoints() : List.copyOf(routePoints);
            List<Double> ages = sanitizeRouteAgeDistances(routeAgeDistances, routeLength(points));
            if (ages.isEmpty()) {
                ages = List.of(0.0D);
            }
            cachedRouteView = new RouteView(points, ages);
        }
        return cachedRouteView;
    }

    /** Interpolates the cumulative route distance at a fractional active age. */
    public double routeDistanceAtActiveAge(double activeAge) {
        return routeView().distanceAtActiveAge(activeAge);
    }

    /**
     * Builds a minimal route when none is known: the start alone, or the start and the current
     * position when those differ by more than 1e-5 blocks. A non-finite current position is
     * treated as the start.
     */
    private List<Vec3> fallbackRoutePoints() {
        Vec3 current = isFinite(this.m_20182_()) ? this.m_20182_() : start;
        return start.m_82557_(current) <= 1.0E-10D ? List.of(start) : List.of(start, current);
    }

    private void invalidateRouteView() {
        cachedClientRouteTag = null;
        cachedRouteView = null;
    }

    public float attemptedDamage() {
        return attemptedDamage;
    }

    /**
     * Returns a copy, so callers cannot change the recorded hits.
     */
    public List<BloodShadowDashHandler.TargetHit> targetHits() {
        return List.copyOf(targetHits);
    }

    public boolean hasResolvedTarget(UUID targetId) {
        return targetId != null && resolvedTargets.contains(targetId);
    }

    /**
     * Deduplicates by target UUID. Only the first hit on each target is stored, and null hits are
     * ignored.
     */
    public void recordTargetHit(BloodShadowDashHandler.TargetHit hit) {
        if (hit != null && resolvedTargets.add(hit.targetId())) {
            targetHits.add(hit);
        }
    }

    /** Moves the dash along its start direction to the given travel distance. */
    public void updateTravelDistance(double newTravelDistance) {
        // Moves along a straight line from the start in the start direction. A non-finite request
        // keeps the current distance, and the route age slot written is the current active age.
        double clamped = clampFinite(newTravelDistance, 0.0D, BloodShadowDashHandler.MAX_DISTANCE, travelDistance());
        updateTravelState(clamped, start.m_82549_(direction.m_82490_(clamped)), List.of(), activeAge());
    }

    /**
     * Records the travel distance and actual position after a motion segment. Non-finite and duplicate
     * points are dropped, collinear forward points are merged and the route is capped at MAX_ROUTE_POINTS.
     */
    public void updateTravelState(
            double newTravelDistance,
            Vec3 actualPosition,
            List<Vec3> newWaypoints,
            int routeActiveAge) {
        // Clamps the new distance into range, keeping the old distance if the value is not finite.
        // A non-finite actual position is replaced by the straight-line point at that distance.
        travelDistance = clampFinite(newTravelDistance, 0.0D, BloodShadowDashHandler.MAX_DISTANCE, travelDistance());
        Vec3 safePosition = isFinite(actualPosition) ? actualPosition : start.m_82549_(direction.m_82490_(travelDistance()));
        // Restores the start point if the route was emptied, so every route begins at the start.
        if (routePoints.isEmpty()) {
            routePoints.add(start);
        }
        if (newWaypoints != null) {
            for (Vec3 waypoint : newWaypoints) {
                appendRoutePoint(waypoint);
            }
        }
        // Intermediate waypoints are appended before the final position, so the route follows the
        // segment's path in order, and the age distance is measured after all of them are in.
        appendRoutePoint(safePosition);
        recordRouteAgeDistance(routeActiveAge);
        // Moves the entity to the recorded position, and syncRoutePoints then publishes the
        // updated route to clients.
        this.m_6034_(safePosition.f_82479_, safePosition.f_82480_, safePosition.f_82481_);
        syncRoutePoints();
    }

    /**
     * Stores the route length reached at the given age (0..10), filling skipped ages with the previous
     * value.
     */
    private void recordRouteAgeDistance(int routeActiveAge) {
        // Pads any skipped ages with the last stored value, then stores the current route length
        // at this age, never below that value. For example, [0, 1.5] with age 4 and route length 6
        // becomes [0, 1.5, 1.5, 1.5, 6].
        int boundedAge = Math.max(0, Math.min(BloodShadowDashHandler.DASH_DURATION_TICKS, routeActiveAge));
        if (routeAgeDistances.isEmpty()) {
            routeAgeDistances.add(0.0D);
        }
        double previous = routeAgeDistances.get(routeAgeDistances.size() - 1);
        while (routeAgeDistances.size() <= boundedAge && routeAgeDistances.size() < MAX_ROUTE_AGE_POINTS) {
            routeAgeDistances.add(previous);
        }
        // An age that already has a slot is overwritten. The floor used is the last stored value,
        // not the value just before that slot.
        if (boundedAge < routeAgeDistances.size()) {
            routeAgeDistances.set(boundedAge, Math.max(previous, routeLength(routePoints)));
        }
    }

    /**
     * Appends one route point. Non-finite points and points within 1e-5 blocks of the last point
     * are dropped.
     */
    private void appendRoutePoint(Vec3 candidate) {
        if (!isFinite(candidate)) {
            return;
        }
        Vec3 last = routePoints.isEmpty() ? null : routePoints.get(routePoints.size() - 1);
        if (last != null && last.m_82557_(candidate) <= 1.0E-10D) {
            return;
        }
        // When the candidate continues the last segment in the same direction (cross product near
        // zero, positive dot product), it replaces the last point instead of adding a new one. For
        // example, [(0,0,0), (1,0,0)] plus (2,0,0) becomes [(0,0,0), (2,0,0)].
        if (routePoints.size() >= 2) {
            Vec3 previous = routePoints.get(routePoints.size() - 2);
            Vec3 forward = last.m_82546_(previous);
            Vec3 correction = candidate.m_82546_(last);
            if (forward.m_82556_() > 1.0E-10D
                    && correction.m_82556_() > 1.0E-10D
                    && forward.m_82537_(correction).m_82556_() <= 1.0E-10D
                    && forward.m_82526_(correction) > 0.0D) {
                routePoints.set(routePoints.size() - 1, candidate);
                return;
            }
        }
        // Once MAX_ROUTE_POINTS are stored, further non-mergeable points are discarded, so the
        // route keeps its earliest shape.
        if (routePoints.size() < MAX_ROUTE_POINTS) {
            routePoints.add(candidate);
        }
    }

    /**
     * Always clears the cached view. Only the server writes the encoded tag; on a client the local
     * lists are not republished.
     */
    private void syncRoutePoints() {
        invalidateRouteView();
        if (!this.m_9236_().f_46443_) {
            this.f_19804_.m_135381_(DATA_ROUTE, encodeRoute(routePoints, routeAgeDistances));
        }
    }

    /**
     * Drops the client's decoded view whenever the synchronized route slot changes, so routeView
     * decodes the new tag next time.
     */
    @Override
    public void m_7350_(@NotNull EntityDataAccessor<?> key) {
        super.m_7350_(key);
        if (DATA_ROUTE.equals(key)) {
            invalidateRouteView();
        }
    }

    /**
     * Encodes up to MAX_ROUTE_POINTS finite points as compounds under "points", and up to
     * MAX_ROUTE_AGE_POINTS finite distances, clamped to be non-negative, under "ageDistances".
     */
    private static CompoundTag encodeRoute(List<Vec3> points, List<Double> ageDistances) {
        CompoundTag container = new CompoundTag();
        ListTag list = new ListTag();
        if (points != null) {
            for (Vec3 point : points) {
                if (list.size() >= MAX_ROUTE_POINTS) {
                    break;
                }
                if (!isFinite(point)) {
                    continue;
                }
                CompoundTag pointTag = new CompoundTag();
                writeVec3(pointTag, "point", point);
                list.add(pointTag);
            }
        }
        container.m_128365_("points", list);

        ListTag ages = new ListTag();
        if (ageDistances != null) {
            for (Double distance : ageDistances) {
                if (ages.size() >= MAX_ROUTE_AGE_POINTS) {
                    break;
                }
                if (distance != null && Double.isFinite(distance)) {
                    ages.add(DoubleTag.m_128500_(Math.max(0.0D, distance)));
                }
            }
        }
        container.m_128365_("ageDistances", ages);
        return container;
    }

    /**
     * Reads the compound list (NBT tag type 10) under "points". Points that are missing,
     * non-finite, or within 1e-5 blocks of the previous kept point are dropped, and at most
     * MAX_ROUTE_POINTS are kept.
     */
    private static List<Vec3> decodeRoute(CompoundTag container) {
        if (container == null) {
            return List.of();
        }
        ListTag list = container.m_128437_("points", 10);
        List<Vec3> decoded = new ArrayList<>(Math.min(list.size(), MAX_ROUTE_POINTS));
        for (int index = 0; index < list.size() && decoded.size() < MAX_ROUTE_POINTS; index++) {
            Vec3 point = readVec3(list.m_128728_(index), "point", null);
            if (isFinite(point) && (decoded.isEmpty() || decoded.get(decoded.size() - 1).m_82557_(point) > 1.0E-10D)) {
                decoded.add(point);
            }
        }
        return List.copyOf(decoded);
    }

    /**
     * Reads the double list (NBT tag type 6) under "ageDistances", truncates it to
     * MAX_ROUTE_AGE_POINTS, and sanitizes it against the decoded route length.
     */
    private static List<Double> decodeRouteAgeDistances(CompoundTag container, double routeLength) {
        if (container == null) {
            return List.of();
        }
        ListTag list = container.m_128437_("ageDistances", 6);
        List<Double> decoded = new ArrayList<>(Math.min(list.size(), MAX_ROUTE_AGE_POINTS));
        int decodeLimit = Math.min(list.size(), MAX_ROUTE_AGE_POINTS);
        for (int index = 0; index < decodeLimit; index++) {
            decoded.add(list.m_128772_(index));
        }
        return sanitizeRouteAgeDistances(decoded, routeLength);
    }

    /**
     * Produces a non-decreasing series capped at the route length, with slot 0 forced to 0 and bad
     * entries repeating the previous value. For example, [0.3, 2, NaN, 1, 9] with length 5 becomes
     * [0, 2, 2, 2, 5].
     */
    private static List<Double> sanitizeRouteAgeDistances(List<Double> candidates, double routeLength) {
        if (candidates == null || candidates.isEmpty()) {
            return List.of();
        }
        double safeLength = Math.max(0.0D, routeLength);
        List<Double> safe = new ArrayList<>(Math.min(candidates.size(), MAX_ROUTE_AGE_POINTS));
        double previous = 0.0D;
        int sanitizeLimit = Math.min(candidates.size(), MAX_ROUTE_AGE_POINTS);
        for (int index = 0; index < sanitizeLimit; index++) {
            Double candidate = candidates.get(index);
            double value = candidate != null && Double.isFinite(candidate)
                    ? Math.max(previous, Math.min(safeLength, candidate))
                    : previous;
            if (index == 0) {
                value = 0.0D;
            }
            safe.add(value);
            previous = value;
        }
        return List.copyOf(safe);
    }

    /**
     * Sums segment lengths over at most the first MAX_ROUTE_POINTS points, skipping any segment
     * with a non-finite end. Fewer than two points give 0.
     */
    private static double routeLength(List<Vec3> points) {
        if (points == null || points.size() < 2) {
            return 0.0D;
        }
        double length = 0.0D;
        int lengthLimit = Math.min(points.size(), MAX_ROUTE_POINTS);
        for (int index = 1; index < lengthLimit; index++) {
            Vec3 previous = points.get(index - 1);
            Vec3 current = points.get(index);
            if (isFinite(previous) && isFinite(current)) {
                length += previous.m_82554_(current);
            }
        }
        return length;
    }

    /**
     * Ends the effect once; later calls are no-ops. A null or ACTIVE reason is stored as MANUAL so
     * the entity can never expire while still reading as active. Listeners are notified before
     * they are cleared and the entity is removed.
     */
    public void expire(ExpirationReason reason) {
        if (!isEffectActive()) {
            return;
        }
        ExpirationReason safeReason = reason == null || reason == ExpirationReason.ACTIVE
                ? ExpirationReason.MANUAL
                : reason;
        this.f_19804_.m_135381_(DATA_EXPIRATION_REASON, safeReason.networkId());
        this.f_19804_.m_135381_(DATA_ACTIVE, false);
        for (LifecycleListener listener : List.copyOf(lifecycleListeners)) {
            listener.onExpired(this, safeReason, activeAge());
        }
        lifecycleListeners.clear();
        this.m_146870_();
    }

    /** Registers a GameTest lifecycle listener; ignored once the effect is no longer active. */
    public void addLifecycleListenerForGameTest(LifecycleListener listener) {
        if (listener != null && isEffectActive()) {
            lifecycleListeners.add(listener);
        }
    }

    /**
     * Removal is allowed at any time, including from inside a callback, because notifications
     * iterate over copies.
     */
    public void removeLifecycleListenerForGameTest(LifecycleListener listener) {
        lifecycleListeners.remove(listener);
    }

    @Override
    public boolean m_6087_() {
        return false;
    }

    @Override
    protected void m_7378_(@NotNull CompoundTag tag) {
        // Resets transient owner state so the next tick resolves the owner again from the loaded
        // UUID, with a fresh grace period.
        ownerRef = null;
        unresolvedOwnerTicks = 0;
        this.f_19804_.m_135381_(DATA_OWNER_UUID, tag.m_128403_("owner") ? Optional.of(tag.m_128342_("owner")) : Optional.empty());
        this.f_19804_.m_135381_(DATA_OWNER_ENTITY_ID, tag.m_128451_("ownerEntityId"));
        // The entity's position before the custom fields are applied. It is the fallback start and
        // the reference the saved actual position must match.
        Vec3 loadedBase = this.m_20182_();
        // Every physical-state fact is validated before readVec3 may replace a non-finite profile.
        boolean startFactsValid = containsFiniteVec3(tag, "start");
        Vec3 encodedStart = startFactsValid ? readVec3(tag, "start", loadedBase) : loadedBase;
        start = finiteOrFallback(encodedStart, loadedBase);
        boolean directionFactsValid = containsFiniteVec3(tag, "direction");
        Vec3 encodedDirection = directionFactsValid
                ? readVec3(tag, "direction", new Vec3(0.0D, 0.0D, 1.0D))
                : new Vec3(0.0D, 0.0D, 1.0D);
        // A zero-length, near-zero or non-finite direction counts as invalid movement data, even
        // though safeDirectionOrFallback still yields a usable direction.
        double encodedDirectionLengthSqr = encodedDirection.m_82556_();
        directionFactsValid &= Double.isFinite(encodedDirectionLengthSqr)
                && encodedDirectionLengthSqr >= 1.0E-12D;
        direction = BloodShadowDashHandler.safeDirectionOrFallback(encodedDirection);

        // Movement facts hold only if the start and direction were valid and travelDistance is
        // present as a double tag, finite, and within 0..MAX_DISTANCE. The clamped value is used
        // regardless.
        double encodedTravelDistance = tag.m_128459_("travelDistance");
        boolean movementFactsValid = startFactsValid
                && directionFactsValid
                && tag.m_128425_("travelDistance", 6)
                && Double.isFinite(encodedTravelDistance)
                && encodedTravelDistance >= 0.0D
                && encodedTravelDistance <= BloodShadowDashHandler.MAX_DISTANCE;
        travelDistance = clampFinite(encodedTravelDistance, 0.0D, BloodShadowDashHandler.MAX_DISTANCE, 0.0D);
        int encodedContinuousAnchorAge = tag.m_128451_("continuousAnchorAge");
        double encodedContinuousAnchorDistance = tag.m_128459_("continuousAnchorDistance");
        continuousAnchorAge = Math.max(0, encodedContinuousAnchorAge);
        continuousAnchorDistance = clampFinite(encodedContinuousAnchorDistance, 0.0D, BloodShadowDashHandler.MAX_DISTANCE, 0.0D);
        attemptedDamage = nonNegativeFinite(tag.m_128457_("attemptedDamage"));
        int encodedCompletionAge = tag.m_128451_("completionAge");
        int encodedActiveAge = tag.m_128451_("activeAge");
        // Data without an int "mistEndActiveAge" gets completion + MIST_DURATION_TICKS, or -1 when
        // not yet completed.
        int legacyMistEnd = defaultMistEndAge(encodedCompletionAge);
        int encodedMistEndAge = tag.m_128425_("mistEndActiveAge", 3)
                ? tag.m_128451_("mistEndActiveAge")
                : legacyMistEnd;
        setSanitizedLifecycleAges(encodedActiveAge, encodedCompletionAge, encodedMistEndAge);
        loadMistShieldContacts(tag);
        internalContinuation = completionAge() >= 0 && tag.m_128471_("internalContinuation");
        this.f_19804_.m_135381_(DATA_VISUAL_SEED, nonZeroSeed(tag.m_128451_("visualSeed")));
        int encodedStopReason = tag.m_128451_("stopReason");
        int encodedExpirationReason = tag.m_128451_("expirationReason");
        // Unknown ids are normalized before being stored, but the raw encoded values are kept for
        // the lifecycle validity check below.
        this.f_19804_.m_135381_(DATA_STOP_REASON, BloodShadowDashHandler.StopReason.fromNetworkId(encodedStopReason).networkId());
        this.f_19804_.m_135381_(DATA_EXPIRATION_REASON, ExpirationReason.fromNetworkId(encodedExpirationReason).networkId());
        this.f_19804_.m_135381_(DATA_ACTIVE, tag.m_128471_("active"));
        this.f_19804_.m_135381_(DATA_CONTINUOUS_MOTION, tag.m_128471_("continuousMotion"));
        // Anchor keys are validated only when the profile is continuous and at least one anchor
        // key exists. Both must then have the right type, be in range, and not run ahead of the
        // saved age or distance.
        boolean hasAnyContinuousAnchor = tag.m_128441_("continuousAnchorAge")
                || tag.m_128441_("continuousAnchorDistance");
        boolean hasBothContinuousAnchors = tag.m_128425_("continuousAnchorAge", 3)
                && tag.m_128425_("continuousAnchorDistance", 6);
        if (usesContinuousMotionProfile() && hasAnyContinuousAnchor) {
            movementFactsValid &= hasBothContinuousAnchors
                    && encodedContinuousAnchorAge >= 0
                    && encodedContinuousAnchorAge <= encodedActiveAge
                    && Double.isFinite(encodedContinuousAnchorDistance)
                    && encodedContinuousAnchorDistance >= 0.0D
                    && encodedContinuousAnchorDistance <= BloodShadowDashHandler.MAX_DISTANCE
                    && encodedContinuousAnchorDistance <= encodedTravelDistance + 1.0E-5D;
        }
        // A continuous dash whose anchor keys are missing or mistyped is re-anchored at its
        // current age and distance, so targetTravelDistance matches the present state.
        if (usesContinuousMotionProfile()
                && (!tag.m_128425_("continuousAnchorAge", 3)
                || !tag.m_128425_("continuousAnchorDistance", 6))) {
            continuousAnchorAge = activeAge();
            continuousAnchorDistance = travelDistance();
        }
        // The anchor may never be ahead of the current age or distance; otherwise continuous
        // progress would start in the future.
        continuousAnchorAge = Math.min(activeAge(), continuousAnchorAge);
        continuousAnchorDistance = Math.min(travelDistance(), continuousAnchorDistance);

        resolvedTargets.clear();
        targetHits.clear();
        ListTag hits = tag.m_128437_("targetHits", 10);
        // Hit entries without a "target" UUID are skipped. Contacts fall back to the start, and
        // damage is made finite and non-negative.
        for (int index = 0; index < hits.size(); index++) {
            CompoundTag hitTag = hits.m_128728_(index);
            if (!hitTag.m_128403_("target")) {
                continue;
            }
            UUID targetId = hitTag.m_128342_("target");
            BloodShadowDashHandler.TargetHit hit = new BloodShadowDashHandler.TargetHit(
                    hitTag.m_128451_("entityId"),
                    targetId,
                    readVec3(hitTag, "contact", start),
                    nonNegativeFinite(hitTag.m_128457_("damage")),
                    hitTag.m_128471_("shielded"),
                    hitTag.m_128471_("hurtAccepted"),
                    hitTag.m_128471_("bleedingApplied"));
            resolvedTargets.add(targetId);
            targetHits.add(hit);
        }
        // Loaded points go through appendRoutePoint, so the same duplicate, collinear-merge and
        // size rules apply as at runtime.
        routePoints.clear();
        ListTag route = tag.m_128437_("routePoints", 10);
        int loadedRoutePointCount = Math.min(route.size(), MAX_ROUTE_POINTS);
        for (int index = 0; index < loadedRoutePointCount; index++) {
            Vec3 point = readVec3(route.m_128728_(index), "point", null);
            if (isFinite(point)) {
                appendRoutePoint(point);
            }
        }
        boolean hasLoadedRouteEndpoint = !routePoints.isEmpty();
        if (!hasLoadedRouteEndpoint) {
            routePoints.add(start);
        }
        // Straight-line position implied by start, direction and distance. It is used when no
        // actual position was saved and as the expected endpoint of an empty route.
        Vec3 derivedPosition = start.m_82549_(direction.m_82490_(travelDistance));
        boolean hasActualPositionKeys = tag.m_128441_("actualPositionX")
                || tag.m_128441_("actualPositionY")
                || tag.m_128441_("actualPositionZ");
        // When any actual-position key exists, all three must be finite doubles, or the movement
        // facts are invalid.
        if (hasActualPositionKeys) {
            movementFactsValid &= tag.m_128425_("actualPositionX", 6)
                    && tag.m_128425_("actualPositionY", 6)
                    && tag.m_128425_("actualPositionZ", 6)
                    && Double.isFinite(tag.m_128459_("actualPositionX"))
                    && Double.isFinite(tag.m_128459_("actualPositionY"))
                    && Double.isFinite(tag.m_128459_("actualPositionZ"));
        }
        Vec3 actualPosition = readVec3(tag, "actualPosition", derivedPosition);
        Vec3 expectedEndpoint = hasLoadedRouteEndpoint
                ? routePoints.get(routePoints.size() - 1)
                : derivedPosition;
        // The actual position must lie within the endpoint tolerance of both the route's last
        // point and the restored entity position.
        movementFactsValid &= isFinite(actualPosition)
                && isFinite(expectedEndpoint)
                && actualPosition.m_82557_(expectedEndpoint) <= LOADED_ENDPOINT_EPSILON_SQR
                && actualPosition.m_82557_(loadedBase) <= LOADED_ENDPOINT_EPSILON_SQR;
        appendRoutePoint(actualPosition);
        routeAgeDistances.clear();
        ListTag ages = tag.m_128437_("routeAgeDistances", 6);
        int loadedAgePointCount = Math.min(ages.size(), MAX_ROUTE_AGE_POINTS);
        for (int index = 0; index < loadedAgePointCount; index++) {
            routeAgeDistances.add(ages.m_128772_(index));
        }
        normalizeLoadedRouteAgeDistances();
        // These lifecycle facts describe a mid-dash state: not completed, no mist end, an age
        // below the dash duration, and IN_PROGRESS/ACTIVE reasons. They matter only for entities
        // still dashing, because the fail-closed check ignores completed ones.
        boolean lifecycleFactsValid = encodedCompletionAge == -1
                && (!tag.m_128425_("mistEndActiveAge", 3) || encodedMistEndAge == -1)
                && encodedActiveAge >= 0
                && encodedActiveAge < BloodShadowDashHandler.DASH_DURATION_TICKS
                && encodedStopReason == BloodShadowDashHandler.StopReason.IN_PROGRESS.networkId()
                && encodedExpirationReason == ExpirationReason.ACTIVE.networkId();
        failClosedImpossibleActiveState(movementFactsValid, lifecycleFactsValid);

        // Publishes the repaired position and route, so the client view matches the validated
        // data.
        this.m_6034_(actualPosition.f_82479_, actualPosition.f_82480_, actualPosition.f_82481_);
        syncRoutePoints();
    }

    /**
     * Every value is written through its sanitizing getter. The route comes from routeView, so the
     * saved points and ages are the same ones clients see.
     */
    @Override
    protected void m_7380_(@NotNull CompoundTag tag) {
        UUID owner = ownerUuid();
        if (owner != null) {
            tag.m_128362_("owner", owner);
        }
        tag.m_128405_("ownerEntityId", ownerEntityId());
        writeVec3(tag, "start", start);
        writeVec3(tag, "direction", direction);
        tag.m_128347_("travelDistance", travelDistance());
        tag.m_128405_("continuousAnchorAge", continuousAnchorAge);
        tag.m_128347_("continuousAnchorDistance", continuousAnchorDistance);
        tag.m_128350_("attemptedDamage", attemptedDamage);
        tag.m_128405_("activeAge", activeAge());
        tag.m_128405_("completionAge", completionAge());
        tag.m_128405_("mistEndActiveAge", mistEndActiveAge());
        saveMistShieldContacts(tag);
        tag.m_128405_("visualSeed", visualSeed());
        tag.m_128405_("stopReason", stopReason().networkId());
        tag.m_128405_("expirationReason", expirationReason().networkId());
        tag.m_128379_("active", this.f_19804_.m_135370_(DATA_ACTIVE));
        tag.m_128379_("continuousMotion", usesContinuousMotionProfile());
        tag.m_128379_("internalContinuation", internalContinuation);
        writeVec3(tag, "actualPosition", this.m_20182_());
        ListTag routeList = new ListTag();
        for (Vec3 routePoint : routePoints()) {
            CompoundTag pointTag = new CompoundTag();
            writeVec3(pointTag, "point", routePoint);
            routeList.add(pointTag);
        }
        tag.m_128365_("routePoints", routeList);
        ListTag ageList = new ListTag();
        for (Double ageDistance : routeAgeDistances()) {
            ageList.add(DoubleTag.m_128500_(ageDistance));
        }
        tag.m_128365_("routeAgeDistances", ageList);
        ListTag hits = new ListTag();
        for (BloodShadowDashHandler.TargetHit hit : targetHits) {
            CompoundTag hitTag = new CompoundTag();
            hitTag.m_128405_("entityId", hit.entityId());
            hitTag.m_128362_("target", hit.targetId());
            writeVec3(hitTag, "contact", hit.contact());
            hitTag.m_128350_("damage", hit.attemptedDamage());
            hitTag.m_128379_("shielded", hit.shieldIntercepted());
            hitTag.m_128379_("hurtAccepted", hit.hurtAccepted());
            hitTag.m_128379_("bleedingApplied", hit.bleedingApplied());
            hits.add(hitTag);
        }
        tag.m_128365_("targetHits", hits);
    }

    /**
     * Base fields come first, then the extension version, then continuous-motion data, position,
     * route and age distances. readSpawnData must consume exactly this order. Completion and mist
     * end use fixed-width ints because they carry -1 while dashing.
     */
    @Override
    public void writeSpawnData(FriendlyByteBuf buffer) {
        UUID owner = ownerUuid();
        buffer.writeBoolean(owner != null);
        if (owner != null) {
            buffer.m_130077_(owner);
        }
        buffer.m_130130_(ownerEntityId());
        writeVec3(buffer, start);
        writeVec3(buffer, direction);
        buffer.writeDouble(travelDistance());
        buffer.writeFloat(attemptedDamage);
        buffer.m_130130_(activeAge());
        buffer.writeInt(completionAge());
        buffer.writeInt(mistEndActiveAge());
        buffer.writeInt(visualSeed());
        buffer.m_130130_(stopReason().networkId());
        buffer.m_130130_(expirationReason().networkId());
        buffer.writeBoolean(this.f_19804_.m_135370_(DATA_ACTIVE));
        buffer.m_130130_(SPAWN_EXTENSION_VERSION);
        buffer.writeBoolean(usesContinuousMotionProfile());
        buffer.m_130130_(continuousAnchorAge);
        buffer.writeDouble(continuousAnchorDistance);
        writeVec3(buffer, this.m_20182_());
        List<Vec3> route = routePoints();
        buffer.m_130130_(Math.min(route.size(), MAX_ROUTE_POINTS));
        for (int index = 0; index < route.size() && index < MAX_ROUTE_POINTS; index++) {
            writeVec3(buffer, route.get(index));
        }
        List<Double> ageDistances = routeAgeDistances();
        buffer.m_130130_(Math.min(ageDistances.size(), MAX_ROUTE_AGE_POINTS));
        for (int index = 0; index < ageDistances.size() && index < MAX_ROUTE_AGE_POINTS; index++) {
            buffer.writeDouble(ageDistances.get(index));
        }
    }

    /**
     * Reads the base fields in writeSpawnData's order. The extension is trusted only when its
     * version matches, every declared size fits in the remaining bytes, the position is finite and
     * the anchors are in range; otherwise the state derived from the base fields is used.
     */
    @Override
    public void readSpawnData(FriendlyByteBuf buffer) {
        this.f_19804_.m_135381_(DATA_OWNER_UUID,
                buffer.readBoolean() ? Optional.of(buffer.m_130259_()) : Optional.empty());
        this.f_19804_.m_135381_(DATA_OWNER_ENTITY_ID, buffer.m_130242_());
        start = finiteOrFallback(readVec3(buffer), this.m_20182_());
        direction = BloodShadowDashHandler.safeDirectionOrFallback(readVec3(buffer));
        double encodedTravelDistance = buffer.readDouble();
        boolean movementFactsValid = Double.isFinite(encodedTravelDistance)
                && encodedTravelDistance >= 0.0D
                && encodedTravelDistance <= BloodShadowDashHandler.MAX_DISTANCE;
        travelDistance = clampFinite(encodedTravelDistance, 0.0D, BloodShadowDashHandler.MAX_DISTANCE, 0.0D);
        attemptedDamage = nonNegativeFinite(buffer.readFloat());
        int encodedActiveAge = buffer.m_130242_();
        int encodedCompletionAge = buffer.readInt();
        int encodedMistEndAge = buffer.readInt();
        setSanitizedLifecycleAges(encodedActiveAge, encodedCompletionAge, encodedMistEndAge);
        this.f_19804_.m_135381_(DATA_VISUAL_SEED, nonZeroSeed(buffer.readInt()));
        int encodedStopReason = buffer.m_130242_();
        int encodedExpirationReason = buffer.m_130242_();
        this.f_19804_.m_135381_(DATA_STOP_REASON, BloodShadowDashHandler.StopReason.fromNetworkId(encodedStopReason).networkId());
        this.f_19804_.m_135381_(DATA_EXPIRATION_REASON, ExpirationReason.fromNetworkId(encodedExpirationReason).networkId());
        this.f_19804_.m_135381_(DATA_ACTIVE, buffer.readBoolean());
        // Default position when the extension is absent or rejected: the straight-line point at
        // the received distance.
        Vec3 actualPosition = start.m_82549_(direction.m_82490_(travelDistance));
        routePoints.clear();
        routeAgeDistances.clear();
        this.f_19804_.m_135381_(DATA_CONTINUOUS_MOTION, false);
        // With no bytes after the base fields, the extension is simply absent and counts as valid.
        // Trailing bytes count as valid only if the full extension parses.
        boolean extensionFactsValid = buffer.readableBytes() == 0;
        if (buffer.readableBytes() > 0) {
            int extensionVersion = buffer.m_130242_();
            // At least 2 bytes are needed for the boolean flag and a one-byte anchor-age varint.
            if (extensionVersion == SPAWN_EXTENSION_VERSION && buffer.readableBytes() >= 2) {
                boolean encodedContinuous = buffer.readBoolean();
                int rawAnchorAge = buffer.m_130242_();
                int encodedAnchorAge = Math.max(0, rawAnchorAge);
                // Requires 8 bytes for the anchor distance, 24 for the position and 1 for the
                // route-size varint.
                if (buffer.readableBytes() >= 8 + 24 + 1) {
                    double rawAnchorDistance = buffer.readDouble();
                    double encodedAnchorDistance = clampFinite(rawAnchorDistance, 0.0D, BloodShadowDashHandler.MAX_DISTANCE, 0.0D);
                    Vec3 encodedActualPosition = readVec3(buffer);
                    int routeSize = buffer.m_130242_();
                    // The route size must be 0..MAX_ROUTE_POINTS, with 24 bytes per point plus at
                    // least 1 byte left for the age-count varint.
                    boolean validRouteSize = routeSize >= 0
                            && routeSize <= MAX_ROUTE_POINTS
                            && buffer.readableBytes() >= routeSize * 24 + 1;
                    if (validRouteSize) {
                        List<Vec3> loadedRoute = new ArrayList<>(routeSize);
                        for (int index = 0; index < routeSize; index++) {
                            loadedRoute.add(readVec3(buffer));
                        }
                        int ageDistanceSize = buffer.m_130242_();
                        boolean validAgeDistanceSize = ageDistanceSize >= 1
                                && ageDistanceSize <= MAX_ROUTE_AGE_POINTS
                                && buffer.readableBytes() >= ageDistanceSize * 8;
                        // If the age count is out of 1..MAX_ROUTE_AGE_POINTS or the position is
                        // non-finite, the route just read is discarded, the continuous flag stays
                        // false, and the extension stays invalid.
                        if (validAgeDistanceSize && isFinite(encodedActualPosition)) {
                            extensionFactsValid = Double.isFinite(rawAnchorDistance)
                                    && rawAnchorDistance >= 0.0D
                                    && rawAnchorDistance <= BloodShadowDashHandler.MAX_DISTANCE
                                    && rawAnchorDistance <= encodedTravelDistance + 1.0E-5D
                                    && rawAnchorAge >= 0
                                    && rawAnchorAge <= encodedActiveAge;
                            this.f_19804_.m_135381_(DATA_CONTINUOUS_MOTION, encodedContinuous);
                            continuousAnchorAge = encodedAnchorAge;
                            continuousAnchorDistance = encodedAnchorDistance;
                            actualPosition = encodedActualPosition;
                            for (Vec3 routePoint : loadedRoute) {
                                appendRoutePoint(routePoint);
                            }
                            for (int index = 0; index < ageDistanceSize; index++) {
                                routeAgeDistances.add(buffer.readDouble());
                            }
                        }
                    }
                }
            }
        }
        continuousAnchorAge = Math.min(activeAge(), continuousAnchorAge);
        continuousAnchorDistance = Math.min(travelDistance(), continuousAnchorDistance);
        if (routePoints.isEmpty()) {
            routePoints.add(start);
        }
        appendRoutePoint(actualPosition);
        normalizeLoadedRouteAgeDistances();
        // Unlike the load path, the mist end must be exactly -1 here, because the packet always
        // carries it.
        boolean lifecycleFactsValid = encodedCompletionAge == -1
                && encodedMistEndAge == -1
                && encodedActiveAge >= 0
                && encodedActiveAge < BloodShadowDashHandler.DASH_DURATION_TICKS
                && encodedStopReason == BloodShadowDashHandler.StopReason.IN_PROGRESS.networkId()
                && encodedExpirationReason == ExpirationReason.ACTIVE.networkId();
        failClosedImpossibleActiveState(movementFactsValid && extensionFactsValid, lifecycleFactsValid);
        // Writes the route slot directly: readSpawnData runs on the receiving client, where
        // syncRoutePoints would only invalidate the cache and never publish a tag.
        this.f_19804_.m_135381_(DATA_ROUTE, encodeRoute(routePoints, routeAgeDistances));
        this.m_6034_(actualPosition.f_82479_, actualPosition.f_82480_, actualPosition.f_82481_);
    }

    /**
     * Sanitizes the age series against the route, keeps at least the 0 slot, then fills missing
     * slots for ages already reached. For example, route length 6, active age 3 and [0] become [0,
     * 2, 4, 6].
     */
    private void normalizeLoadedRouteAgeDistances() {
        List<Double> sanitized = sanitizeRouteAgeDistances(routeAgeDistances, routeLength(routePoints));
        routeAgeDistances.clear();
        routeAgeDistances.addAll(sanitized);
        if (routeAgeDistances.isEmpty()) {
            routeAgeDistances.add(0.0D);
        }

        /*
         * When only the start age point is present, synthesize evenly spaced anchors for the active
         * ages already reached. The 11-slot cap keeps the stored route bounded.
         */
        int materializableAge = Math.min(BloodShadowDashHandler.DASH_DURATION_TICKS, activeAge());
        if (materializableAge > 0 && routeAgeDistances.size() == 1) {
            double finalDistance = routeLength(routePoints);
            while (routeAgeDistances.size() <= materializableAge
                    && routeAgeDistances.size() < MAX_ROUTE_AGE_POINTS) {
                double fraction = (double) routeAgeDistances.size() / materializableAge;
                routeAgeDistances.add(finalDistance * fraction);
            }
        }
    }

    /**
     * The Forge spawning packet carries the writeSpawnData bytes, so clients receive the full
     * state on spawn.
     */
    @Override
    public @NotNull Packet<ClientGamePacketListener> m_5654_() {
        return NetworkHooks.getEntitySpawningPacket(this);
    }

    /**
     * Stores a vector as three doubles under key + "X", "Y" and "Z"; both readVec3 and
     * containsFiniteVec3 expect these keys.
     */
    private static void writeVec3(CompoundTag tag, String key, Vec3 value) {
        tag.m_128347_(key + "X", value.f_82479_);
        tag.m_128347_(key + "Y", value.f_82480_);
        tag.m_128347_(key + "Z", value.f_82481_);
    }

    /**
     * Returns the fallback, which may be null, when any component key is missing or any component
     * is not finite.
     */
    private static Vec3 readVec3(CompoundTag tag, String key, Vec3 fallback) {
        String x = key + "X";
        String y = key + "Y";
        String z = key + "Z";
        if (!tag.m_128441_(x) || !tag.m_128441_(y) || !tag.m_128441_(z)) {
            return fallback;
        }
        Vec3 value = new Vec3(tag.m_128459_(x), tag.m_128459_(y), tag.m_128459_(z));
        return isFinite(value) ? value : fallback;
    }

    /**
     * Stricter than readVec3: each component must be stored as a double tag (type 6) and be
     * finite. Load uses it to judge whether movement facts are valid.
     */
    private static boolean containsFiniteVec3(CompoundTag tag, String key) {
        if (tag == null) {
            return false;
        }
        String x = key + "X";
        String y = key + "Y";
        String z = key + "Z";
        return tag.m_128425_(x, 6)
                && tag.m_128425_(y, 6)
                && tag.m_128425_(z, 6)
                && Double.isFinite(tag.m_128459_(x))
                && Double.isFinite(tag.m_128459_(y))
                && Double.isFinite(tag.m_128459_(z));
    }

    private static void writeVec3(FriendlyByteBuf buffer, Vec3 value) {
        buffer.writeDouble(value.f_82479_);
        buffer.writeDouble(value.f_82480_);
        buffer.writeDouble(value.f_82481_);
    }

    private static Vec3 readVec3(FriendlyByteBuf buffer) {
        return new Vec3(buffer.readDouble(), buffer.readDouble(), buffer.readDouble());
    }

    /**
     * A null vector counts as non-finite, so callers can pass a decode result directly.
     */
    private static boolean isFinite(Vec3 value) {
        return value != null
                && Double.isFinite(value.f_82479_)
                && Double.isFinite(value.f_82480_)
                && Double.isFinite(value.f_82481_);
    }

    /** Keeps transform fields valid even when a caller supplies a corrupted replacement. */
    private static Vec3 finiteOrFallback(Vec3 value, Vec3 fallback) {
        if (isFinite(value)) {
            return value;
        }
        return isFinite(fallback) ? fallback : Vec3.f_82478_;
    }

    /** Clamps a finite value into range; NaN and infinity yield the clamped fallback instead. */
    private static double clampFinite(double value, double minimum, double maximum, double fallback) {
        double safeFallback = Double.isFinite(fallback)
                ? Math.max(minimum, Math.min(maximum, fallback))
                : minimum;
        if (!Double.isFinite(value)) {
            return safeFallback;
        }
        return Math.max(minimum, Math.min(maximum, value));
    }

    /**
     * Clamps completion to 0..10 (or -1 while dashing), the active age to at most completion + 40 and
     * not below completion, and the mist end to completion..completion + 40.
     */
    private void setSanitizedLifecycleAges(int encodedActiveAge, int encodedCompletionAge, int encodedMistEndAge) {
        int completion = encodedCompletionAge < 0 ? -1 : clampInt(encodedCompletionAge, 0, BloodShadowDashHandler.DASH_DURATION_TICKS);
        int maximumAge = completion < 0 ? BloodShadowDashHandler.DASH_DURATION_TICKS : completion + BloodShadowDashHandler.MIST_DURATION_TICKS;
        int active = clampInt(encodedActiveAge, 0, maximumAge);
        if (completion >= 0) {
            active = Math.max(active, completion);
        }
        int mistEnd = completion < 0 ? -1 : clampInt(encodedMistEndAge, completion, maximumAge);
        this.f_19804_.m_135381_(DATA_ACTIVE_AGE, active);
        this.f_19804_.m_135381_(DATA_COMPLETION_AGE, completion);
        this.f_19804_.m_135381_(DATA_MIST_END_ACTIVE_AGE, mistEnd);
    }

    /**
     * Deactivates a loaded, still-dashing entity whose movement or lifecycle facts are invalid or whose
     * travel distance does not match its active age.
     */
    private void failClosedImpossibleActiveState(boolean motionFactsValid, boolean lifecycleFactsValid) {
        double expectedDistance = targetTravelDistance(activeAge());
        boolean progressMatches = Double.isFinite(expectedDistance)
                && Math.abs(travelDistance() - expectedDistance) <= 1.0E-5D;
        boolean impossibleActiveState = this.f_19804_.m_135370_(DATA_ACTIVE)
                && expirationReason() == ExpirationReason.ACTIVE
                && completionAge() < 0
                && (!motionFactsValid || !lifecycleFactsValid || !progressMatches);
        if (!impossibleActiveState) {
            return;
        }
        this.f_19804_.m_135381_(DATA_ACTIVE, false);
        this.f_19804_.m_135381_(DATA_EXPIRATION_REASON, ExpirationReason.MANUAL.networkId());
        this.f_19804_.m_135381_(DATA_STOP_REASON, BloodShadowDashHandler.StopReason.SPAWN_REJECTED.networkId());
        this.f_19804_.m_135381_(DATA_CONTINUOUS_MOTION, false);
        continuousAnchorAge = 0;
        continuousAnchorDistance = 0.0D;
        internalContinuation = false;
    }

    /**
     * Mist end used when none was saved: -1 before completion, otherwise the clamped completion
     * age plus MIST_DURATION_TICKS.
     */
    private static int defaultMistEndAge(int encodedCompletionAge) {
        if (encodedCompletionAge < 0) {
            return -1;
        }
        int completion = clampInt(encodedCompletionAge, 0, BloodShadowDashHandler.DASH_DURATION_TICKS);
        return completion + BloodShadowDashHandler.MIST_DURATION_TICKS;
    }

    private static int clampInt(int value, int minimum, int maximum) {
        return Math.max(minimum, Math.min(maximum, value));
    }

    /**
     * Immutable decoded route retained across frames. It holds cumulative distances indexed by active
     * age (up to ages 0..10) for interpolation.
     */
    public record RouteView(List<Vec3> points, List<Double> ageDistances) {
        public RouteView {
            points = points == null || points.isEmpty() ? List.of(Vec3.f_82478_) : List.copyOf(points);
            ageDistances = ageDistances == null || ageDistances.isEmpty()
                    ? List.of(0.0D)
                    : List.copyOf(ageDistances);
        }

        /**
         * Interpolates linearly between the two age slots around the requested age. Ages past the
         * last slot return its value, and negative or non-finite ages read slot 0. For example,
         * [0, 2, 4, 6] gives 2.5 at age 1.25 and 6 at age 7.
         */
        public double distanceAtActiveAge(double activeAge) {
            double age = Double.isFinite(activeAge) ? Math.max(0.0D, activeAge) : 0.0D;
            int lower = Math.min((int) Math.floor(age), ageDistances.size() - 1);
            int upper = Math.min(lower + 1, ageDistances.size() - 1);
            if (upper == lower) {
                return ageDistances.get(lower);
            }
            double partial = Math.min(1.0D, age - lower);
            return ageDistances.get(lower)
                    + (ageDistances.get(upper) - ageDistances.get(lower)) * partial;
        }
    }

    /**
     * NaN and infinities become 0, and negatives become 0.
     */
    private static float nonNegativeFinite(float value) {
        return Float.isFinite(value) ? Math.max(0.0F, value) : 0.0F;
    }

    private static int nonZeroSeed(int seed) {
        return seed == 0 ? NON_ZERO_SEED_FALLBACK : seed;
    }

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
         * Unknown ids map to ACTIVE. Load and spawn validity checks therefore compare against the
         * raw encoded id, not the decoded reason.
         */
        public static ExpirationReason fromNetworkId(int id) {
            for (ExpirationReason reason : values()) {
                if (reason.networkId == id) {
                    return reason;
                }
            }
            return ACTIVE;
        }
    }

    /** Same-server lifecycle hook used by tests. */
    public interface LifecycleListener {
        default void onActiveAgeAdvanced(
                BloodShadowDashEntity dash,
                int previousAge,
                int newAge,
                double newMovedDistance) {
        }

        /**
         * Called after the completion has been recorded and before the first mist tick.
         *
         * @param start dash start position
         * @param end position at completion
         * @param hits recorded target hits in order
         */
        default void onDashCompleted(
                BloodShadowDashEntity dash,
                BloodShadowDashHandler.StopReason reason,
                int activeAge,
                Vec3 start,
                Vec3 end,
                List<BloodShadowDashHandler.TargetHit> hits) {
        }

        default void onExpired(BloodShadowDashEntity dash, ExpirationReason reason, int activeAge) {
        }
    }

    /** Active age at which the mist last settled a personal-shield contact, per target. */
    private final java.util.Map<java.util.UUID, Integer> mistShieldContactAges = new java.util.LinkedHashMap<>();

    /** The mist settles one shield contact per target, then waits 40 active ticks before the next. */
    public boolean isMistShieldContactCoolingDown(java.util.UUID targetId) {
        // Compares against the current active age. For example, a contact at age 10 is still
        // cooling at age 45 (35 ticks) and clear at age 50; a recorded age above the current age
        // also counts as cooling.
        Integer lastAge = targetId == null ? null : mistShieldContactAges.get(targetId);
        return lastAge != null && activeAge() - lastAge < 40;
    }

    /**
     * Overwrites the previous entry for the target. Negative ages are stored as 0, and null
     * targets are ignored.
     */
    public void recordMistShieldContact(java.util.UUID targetId, int activeAge) {
        if (targetId != null) {
            mistShieldContactAges.put(targetId, Math.max(0, activeAge));
        }
    }

    /**
     * Saves each target UUID with its contact age under "mistShieldContacts"; load reads the same
     * list back.
     */
    private void saveMistShieldContacts(CompoundTag tag) {
        net.minecraft.nbt.ListTag contacts = new net.minecraft.nbt.ListTag();
        for (java.util.Map.Entry<java.util.UUID, Integer> entry : mistShieldContactAges.entrySet()) {
            CompoundTag contact = new CompoundTag();
            contact.m_128362_("target", entry.getKey());
            contact.m_128405_("activeAge", entry.getValue());
            contacts.add(contact);
        }
        tag.m_128365_("mistShieldContacts", contacts);
    }

    /**
     * Replaces any current contacts. Entries without a "target" UUID are skipped, and negative
     * ages are raised to 0.
     */
    private void loadMistShieldContacts(CompoundTag tag) {
        mistShieldContactAges.clear();
        net.minecraft.nbt.ListTag contacts = tag.m_128437_("mistShieldContacts", 10);
        for (int i = 0; i < contacts.size(); i++) {
            CompoundTag contact = contacts.m_128728_(i);
            if (contact.m_128403_("target")) {
                mistShieldContactAges.put(contact.m_128342_("target"), Math.max(0, contact.m_128451_("activeAge")));
            }
        }
    }
}
