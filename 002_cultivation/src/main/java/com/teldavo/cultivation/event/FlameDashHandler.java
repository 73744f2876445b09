/*
 * Runs the server side of a straight-line flame dash: it checks the caster, spawns and configures
 * a FlameDashEntity, and then, as advanceDash is called with rising active ages, pins the caster
 * to the dash, stops the dash at solid blocks, sect domes or spirit-shield limits, and hurts
 * living targets along each swept segment. When a dash ends, onDashCompleted either chains a new
 * continuous segment for a player whose hold lease is still valid, paying qi again, or plays
 * arrival sounds; the travelled path then burns as a trail through tickBurningTrail. Two static
 * maps, one holding every live dash entity per dimension and one holding the current dashing
 * entity per owner UUID, are shared by all callers. Forge event handlers keep them in step with
 * entity joins and leaves, deaths, logouts, dimension changes, level unloads and server stop.
 */
package com.teldavo.cultivation.event;

import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.cultivation.talisman.TalismanEvolutionBundle;
import com.teldavo.cultivation.cultivation.technique.TechniqueBonusHelper;
import com.teldavo.cultivation.cultivation.trial.InnerWorldDeploymentRules;
import com.teldavo.cultivation.entity.FlameDashEntity;
import com.teldavo.cultivation.entity.summon.SummonOwnerRules;
import com.teldavo.cultivation.registry.ModEffects;
import com.teldavo.cultivation.registry.ModEntities;
import com.teldavo.cultivation.talisman.TalismanCarriedEvolutions;
import com.teldavo.cultivation.util.SpellDamageSourceHelper;
import com.teldavo.cultivation.util.SpellScalingHelper;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.EntityLeaveLevelEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.event.entity.living.LivingFallEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.level.LevelEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.jetbrains.annotations.Nullable;

/**
 * Every member is static and the constructor is private, so all state lives in the static maps and
 * the hold lease below.
 */
@Mod.EventBusSubscriber(modid = "teldavo_cultivation")
public final class FlameDashHandler {
    /**
     * Clamps the age given to cumulativeProgress and sets TAIL_TICKS; at age 10 the progress is
     * exactly 1.0, and later ages stay there.
     */
    public static final int DASH_DURATION_TICKS = 10;
    public static final double MAX_DISTANCE = 12.0D;
    /**
     * Capsule radius for hits during the dash itself; the trail left behind uses the narrower
     * TRAIL_RADIUS.
     */
    public static final double PATH_DAMAGE_RADIUS = 1.5D;
    public static final double TRAIL_RADIUS = 0.50D;
    public static final int TRAIL_DURATION_TICKS = 60;
    public static final int IGNITE_SECONDS = 5;
    public static final int FIRE_RESISTANCE_TICKS = 40;
    /**
     * tickBurningTrail replays the trail sound at trail ages 0, 20 and 40, which are multiples of
     * this interval.
     */
    public static final int REIGNITE_INTERVAL_TICKS = 20;
    public static final double CONTINUOUS_DISTANCE_PER_TICK = 1.2D;
    /**
     * Tick lifetime handed to the hold lease, which setPlayerHolding renews through heartbeat
     * calls.
     */
    private static final int PLAYER_HOLD_TTL_TICKS = 6;

    /**
     * The three fast step fractions add up to FAST_PHASE_FRACTION: 0.22 + 0.20 + 0.18 = 0.60, and
     * TAIL_FRACTION covers the remaining 0.40.
     */
    private static final double FIRST_STEP_FRACTION = 0.22D;
    private static final double SECOND_STEP_FRACTION = 0.20D;
    private static final double THIRD_STEP_FRACTION = 0.18D;
    private static final double FAST_PHASE_FRACTION = 0.6D;
    private static final double TAIL_FRACTION = 0.4D;
    /**
     * Ratio between successive tail steps; each tail tick moves 0.6 times as far as the one
     * before.
     */
    private static final double TAIL_DECAY = 0.60D;
    /**
     * Seven tail ticks, ages 4 to 10, follow the three fast ticks.
     */
    private static final int TAIL_TICKS = DASH_DURATION_TICKS - 3;
    /**
     * Distance kept between the dash and a block or dome contact, so the caster does not end up
     * touching the obstacle.
     */
    private static final double BARRIER_BACKOFF = 0.50D;
    /**
     * Serves as a distance tolerance and, in several places, as a bound on squared lengths.
     */
    private static final double CONTACT_EPSILON = 1.0e-6D;
    /**
     * Once a dimension holds more than this many effects, registerEffect expires one older effect
     * for each new one.
     */
    private static final int MAX_EFFECTS_PER_DIMENSION = 128;
    /**
     * Seed used when there is no caster or when the caster's random yields 0, so a visual seed is
     * never 0.
     */
    private static final int NON_ZERO_SEED_FALLBACK = 1178883634;

    /**
     * Every registered dash entity per dimension, whether still dashing or only trailing; a
     * concurrent key set is used so additions and removals during iteration do not throw.
     */
    private static final Map<ResourceKey<Level>, Set<FlameDashEntity>> ACTIVE_EFFECTS = new ConcurrentHashMap<>();
    /**
     * Owner UUID to that owner's current dashing entity; activeDash prunes entries that are stale,
     * and conditional removes avoid dropping a newer mapping.
     */
    private static final Map<UUID, FlameDashEntity> ACTIVE_DASHES = new ConcurrentHashMap<>();
    /**
     * Source of trail ids; they rise by one per cast, so a lower id means an earlier cast, which
     * registerEffect uses to evict.
     */
    private static final AtomicLong NEXT_TRAIL_ID = new AtomicLong(1L);
    /**
     * Per-player hold state that decides whether a completed dash chains into a continuous
     * segment.
     */
    private static final EscapeHoldLease HOLD_LEASE = new EscapeHoldLease(PLAYER_HOLD_TTL_TICKS);

    private FlameDashHandler() {
    }

    /**
     * Each reason carries an explicit network id, so reordering the constants does not change what
     * is sent.
     */
    public enum StopReason {
        IN_PROGRESS(0),
        COMPLETED(1),
        SOLID_BLOCK(2),
        SECT_DOME(3),
        CASTER_STOPPED(4),
        CASTER_LOCKED(5),
        ALREADY_DASHING(6),
        INVALID_DIRECTION(7),
        INVALID_CASTER(8),
        SPAWN_REJECTED(9);

        private final int networkId;

        StopReason(int networkId) {
            this.networkId = networkId;
        }

        public int networkId() {
            return this.networkId;
        }

        /**
         * Any id that matches no constant decodes as IN_PROGRESS and is not rejected.
         */
        public static StopReason fromNetworkId(int id) {
            for (StopReason reason : values()) {
                if (reason.networkId == id) {
                    return reason;
                }
            }
            return IN_PROGRESS;
        }
    }

    /**
     * One target's outcome for a dash; in both places this is built, shieldIntercepted true comes
     * with hurtAccepted false.
     */
    public record TargetHit(
            int entityId,
            UUID targetId,
            Vec3 contact,
            float attemptedDamage,
            boolean shieldIntercepted,
            boolean hurtAccepted
    ) {
    }

    /**
     * Result of a single advanceDash call; movedDistance is never negative, and domeHit is
     * non-null only when stopReason is SECT_DOME.
     */
    public record DashStep(
            double movedDistance,
            StopReason stopReason,
            @Nullable SectProtectionDomeHandler.BarrierHit domeHit
    ) {
        @Nullable
        public SectProtectionDomeHandler.BarrierHit domeHit() {
            return this.domeHit;
        }
    }

    /**
     * Wraps either a spawned dash or a failure; for a success, each accessor reads the live
     * entity, so its values change while the dash is still moving.
     */
    public static final class CastResult {
        private final boolean success;
        private final Vec3 fallback;
        private final StopReason failureReason;
        @Nullable
        private final FlameDashEntity dash;

        private CastResult(
                boolean success,
                Vec3 fallback,
                StopReason failureReason,
                @Nullable FlameDashEntity dash
        ) {
            this.success = success;
            // A null fallback becomes Vec3.f_82478_, so start() and end() of a failure never
            // return null.
            this.fallback = fallback == null ? Vec3.f_82478_ : fallback;
            this.failureReason = failureReason;
            this.dash = dash;
        }

        public boolean success() {
            // Needs both the flag and an entity; failure() passes false with a null dash, so both
            // are false together.
            return this.success && this.dash != null;
        }

        @Nullable
        public FlameDashEntity dash() {
            return this.dash;
        }

        public Vec3 start() {
            // A failed cast reports the fallback, which is the caster's m_20182_() at call time,
            // as both start and end.
            return this.dash == null ? this.fallback : this.dash.start();
        }

        public Vec3 end() {
            return this.dash == null ? this.fallback : this.dash.m_20182_();
        }

        public StopReason stopReason() {
            // For a success this is IN_PROGRESS until the entity records its own stop reason.
            return this.dash == null ? this.failureReason : this.dash.stopReason();
        }

        public List<TargetHit> targetHits() {
            return this.dash == null ? List.of() : this.dash.targetHits();
        }

        public double travelledDistance() {
            return this.dash == null ? 0.0D : this.dash.travelDistance();
        }

        public int damagedTargetCount() {
            // Counts only hits whose hurt call was accepted, so shield intercepts and refused
            // damage are excluded.
            return (int) this.targetHits().stream().filter(TargetHit::hurtAccepted).count();
        }

        public long trailId() {
            // -1 marks a failed cast; nextTrailId only hands out positive ids.
            return this.dash == null ? -1L : this.dash.trailId();
        }
    }

    /**
     * Pre-check for choosing a target: it uses the same readiness tests as castSegment, requires
     * both entities in one level and a usable direction between their m_146892_ points, and
     * applies the combat-target rules; deployment rules are not checked here.
     */
    public static boolean canCastAtTarget(LivingEntity caster, LivingEntity target) {
        if (!isCasterReady(caster) || target == null || target.m_9236_() != caster.m_9236_()) {
            return false;
        }

        Vec3 direction = target.m_146892_().m_82546_(caster.m_146892_());
        return FlameDashGeometry.safeDirection(direction) != null && isCombatValidTarget(caster, target);
    }

    public static CastResult cast(LivingEntity caster) {
        // A null caster passes a null direction, and castSegment then reports INVALID_CASTER
        // before the direction is looked at.
        return cast(caster, caster == null ? null : caster.m_20154_());
    }

    public static CastResult cast(LivingEntity caster, @Nullable Vec3 requestedDirection) {
        // Plain casts pass a NaN snapshot through the shorter overload, so their damage comes from
        // SpellScalingHelper.
        return castSegment(caster, requestedDirection, false);
    }

    public static CastResult castTalisman(
            LivingEntity caster,
            @Nullable Vec3 requestedDirection,
            float damageSnapshot
    ) {
        return castTalisman(caster, requestedDirection, damageSnapshot, null);
    }

    /**
     * Talisman casts check InnerWorldDeploymentRules first and report CASTER_LOCKED; the snapshot
     * is then cleaned so it is never NaN: NaN or infinite becomes 0, a negative value becomes 0,
     * and 8.5 stays 8.5, which means talisman casts never use scaled damage.
     */
    public static CastResult castTalisman(
            LivingEntity caster,
            @Nullable Vec3 requestedDirection,
            float damageSnapshot,
            @Nullable TalismanEvolutionBundle hitEffects
    ) {
        if (caster == null || !InnerWorldDeploymentRules.canDeploy(
                caster.m_9236_(),
                Spell.FLAME_DASH
        )) {
            Vec3 fallback = caster == null ? Vec3.f_82478_ : caster.m_20182_();
            return failure(fallback, StopReason.CASTER_LOCKED);
        }
        return castSegment(
                caster,
                requestedDirection,
                false,
                Float.isFinite(damageSnapshot) ? Math.max(0.0F, damageSnapshot) : 0.0F,
                hitEffects
        );
    }

    /**
     * Passes Float.NaN as the snapshot, which castSegment treats as "compute scaled damage".
     */
    private static CastResult castSegment(
            LivingEntity caster,
            @Nullable Vec3 requestedDirection,
            boolean continuousMotion
    ) {
        return castSegment(
                caster,
                requestedDirection,
                continuousMotion,
                Float.NaN,
                null
        );
    }

    private static CastResult castSegment(
            LivingEntity caster,
            @Nullable Vec3 requestedDirection,
            boolean continuousMotion,
            float damageSnapshot
    ) {
        return castSegment(
                caster,
                requestedDirection,
                continuousMotion,
                damageSnapshot,
                null
        );
    }

    /**
     * The main cast path runs its checks in a fixed order and returns the first failure it meets;
     * only after every check passes is an entity created, spawned and registered.
     */
    private static CastResult castSegment(
            LivingEntity caster,
            @Nullable Vec3 requestedDirection,
            boolean continuousMotion,
            float damageSnapshot,
            @Nullable TalismanEvolutionBundle hitEffects
    ) {
        // The seed is drawn before any validation, so each call uses up one value from the
        // caster's random even when the cast then fails.
        int visualSeed = nextVisualSeed(caster);
        Vec3 fallback = caster == null ? Vec3.f_82478_ : caster.m_20182_();

        // Also binds the ServerLevel that is used below for spawning, registration and sounds.
        if (caster == null || !caster.m_6084_() || caster.m_213877_()
                || !(caster.m_9236_() instanceof ServerLevel level)) {
            return failure(fallback, StopReason.INVALID_CASTER);
        }
        if (TimeStasisHandler.isEntityStopped(caster)) {
            return failure(fallback, StopReason.CASTER_STOPPED);
        }
        if (!isCasterControllableDuringDash(caster)) {
            return failure(fallback, StopReason.CASTER_LOCKED);
        }
        // A Flame Dash and a Blood Shadow dash cannot run at the same time for one caster.
        if (activeDash(caster) != null
                || BloodShadowDashHandler.isDashing(caster)) {
            return failure(fallback, StopReason.ALREADY_DASHING);
        }

        Vec3 direction = FlameDashGeometry.safeDirection(requestedDirection);
        if (direction == null) {
            return failure(fallback, StopReason.INVALID_DIRECTION);
        }

        // The entity type may return null, which is reported as SPAWN_REJECTED.
        FlameDashEntity dash = ModEntities.FLAME_DASH.get().m_20615_(level);
        if (dash == null) {
            return failure(fallback, StopReason.SPAWN_REJECTED);
        }

        // A finite snapshot is clamped at zero; NaN, the sentinel for plain casts, switches to
        // spell scaling instead.
        float damage = Float.isFinite(damageSnapshot)
                ? Math.max(0.0F, damageSnapshot)
                : SpellScalingHelper.scaledDamageFloat(
                        caster,
                        Spell.FLAME_DASH,
                        Spell.FLAME_DASH.damage()
                );
        // The start point is the caster's m_20182_() at cast time, and each cast takes a fresh
        // trail id.
        dash.configure(
                caster,
                caster.m_20182_(),
                direction,
                visualSeed,
                damage,
                nextTrailId()
        );
        dash.attachCarriedEvolutions(
                TalismanCarriedEvolutions.of(hitEffects)
        );
        if (continuousMotion) {
            dash.enableContinuousMotionProfile();
        }
        // When the level refuses the entity, m_146870_ is called on it so the configured dash does
        // not linger.
        if (!level.m_7967_(dash)) {
            dash.m_146870_();
            return failure(fallback, StopReason.SPAWN_REJECTED);
        }

        // Registers at once so activeDash sees the dash right away; the join handler may register
        // it again, which has no effect because set adds and map puts repeat the same value.
        registerEffect(level, dash);
        // A fresh non-continuous cast by a player drops any earlier hold lease, while continuation
        // segments keep the lease that triggered them.
        if (!continuousMotion && caster instanceof ServerPlayer player) {
            HOLD_LEASE.clear(player);
        }
        // Applies MobEffects.f_19607_ for FIRE_RESISTANCE_TICKS (40 ticks) at amplifier 0.
        caster.m_7292_(new MobEffectInstance(
                MobEffects.f_19607_,
                FIRE_RESISTANCE_TICKS,
                0,
                false,
                false,
                true
        ));
        // Snaps the caster onto the dash anchor straight away, before the first advance.
        holdCasterAtDashPosition(dash, caster);
        if (caster instanceof ServerPlayer player) {
            VoidStepHandler.cancelMovementForFlameDash(player);
        }
        playStartSounds(level, caster, dash.start());
        // A successful cast always starts as IN_PROGRESS, with the live dash attached.
        return new CastResult(true, fallback, StopReason.IN_PROGRESS, dash);
    }

    /**
     * Advances one tick: it derives how far the dash should have travelled by targetActiveAge,
     * finds the nearest solid block or dome contact within that step, clamps the result to
     * terrain-safe and spirit-shield-safe endpoints, moves the caster, and damages targets along
     * the segment actually covered.
     */
    public static DashStep advanceDash(
            ServerLevel level,
            FlameDashEntity dash,
            LivingEntity caster,
            int targetActiveAge
    ) {
        // Pins the caster first so the collision checks below start from the caster's box at the
        // dash position.
        holdCasterAtDashPosition(dash, caster);
        double previousDistance = dash.travelDistance();
        double targetDistance = dash.targetTravelDistance(targetActiveAge);
        // Example: travelled 3.0 with target 6.0 gives a step of 3.0; if the target is not ahead,
        // the step is 0.
        double requestedStep = Math.max(0.0D, targetDistance - previousDistance);

        // Calling again with the same age asks for no movement and returns at once, without
        // collision checks or damage.
        if (requestedStep <= CONTACT_EPSILON) {
            return new DashStep(0.0D, StopReason.IN_PROGRESS, null);
        }

        Vec3 direction = dash.direction();
        double solidDistance = FlameDashGeometry.firstSolidMovementContact(
                level,
                caster,
                direction,
                requestedStep
        );
        // The dome test sweeps the caster's box center; reachRadius is the larger of half width
        // and half height, so width 0.6 and height 1.8 give 0.9.
        Vec3 centerStart = caster.m_20191_().m_82399_();
        Vec3 centerEnd = centerStart.m_82549_(direction.m_82490_(requestedStep));
        double reachRadius = Math.max(
                caster.m_20205_() * 0.5D,
                caster.m_20206_() * 0.5D
        );
        SectProtectionDomeHandler.BarrierHit dome =
                SectProtectionDomeHandler.findLivingMovementBarrier(
                        level,
                        caster,
                        centerStart,
                        centerEnd,
                        reachRadius
                );
        // The dome fraction is turned into a distance along this step; with no dome the distance
        // is infinite, so only a block can stop the dash.
        double domeDistance = dome == null
                ? Double.POSITIVE_INFINITY
                : dome.fraction() * requestedStep;

        StopReason stopReason = StopReason.IN_PROGRESS;
        double newTravelDistance = targetDistance;
        SectProtectionDomeHandler.BarrierHit selectedDome = null;

        // The nearer obstacle wins, and a block wins a tie within epsilon. Example: step 3.0,
        // block at 2.0 and dome fraction 0.5 (distance 1.5) selects the dome, so travel becomes
        // previous + 1.5 - 0.5.
        if (solidDistance <= domeDistance + CONTACT_EPSILON
                && solidDistance <= requestedStep) {
            stopReason = StopReason.SOLID_BLOCK;
            // Example: previous 3.0 plus block contact 2.0 minus backoff 0.5 gives 4.5. A contact
            // at 0.2 gives 2.7, below the previous 3.0, so the safety clamps below are skipped and
            // the dash steps back by 0.3.
            newTravelDistance = Math.max(0.0D, previousDistance + solidDistance - BARRIER_BACKOFF);
        } else if (domeDistance <= requestedStep) {
            stopReason = StopReason.SECT_DOME;
            selectedDome = dome;
            newTravelDistance = Math.max(0.0D, previousDistance + domeDistance - BARRIER_BACKOFF);
        }

        Vec3 previousPosition = dash.start().m_82549_(direction.m_82490_(previousDistance));
        // Only forward motion is checked against terrain and spirit shields; a retreat lands on a
        // point already travelled.
        if (newTravelDistance >= previousDistance) {
            Vec3 candidate = dash.start().m_82549_(direction.m_82490_(newTravelDistance));
            Vec3 safe = FlameDashGeometry.backtrackToSafeEndpoint(
                    level,
                    caster,
                    previousPosition,
                    candidate,
                    direction
            );
            // The safe endpoint is projected onto the dash direction, so sideways drift from the
            // backtrack does not count as progress.
            double safeAdvance = Math.max(0.0D, safe.m_82546_(previousPosition).m_82526_(direction));
            double safeDistance = previousDistance + safeAdvance;
            // When terrain forces a shorter endpoint, the stop becomes SOLID_BLOCK and any chosen
            // dome is dropped, so no ripple plays for a dome the caster never reached.
            if (safeDistance + CONTACT_EPSILON < newTravelDistance) {
                stopReason = StopReason.SOLID_BLOCK;
                selectedDome = null;
                newTravelDistance = safeDistance;
            }
            Vec3 terrainSafe = dash.start().m_82549_(direction.m_82490_(newTravelDistance));
            // Applies the spirit-shield movement clamp to the terrain-safe point; a shorter result
            // is also reported as SOLID_BLOCK.
            Vec3 dharmaSafe = PersonalSpiritShieldHandler.clampDharmaLivingMovement(
                    level,
                    caster,
                    previousPosition,
                    terrainSafe
            );
            double dharmaAdvance = Math.max(
                    0.0D,
                    dharmaSafe.m_82546_(previousPosition).m_82526_(direction)
            );
            double dharmaDistance = previousDistance + dharmaAdvance;
            if (dharmaDistance + CONTACT_EPSILON < newTravelDistance) {
                stopReason = StopReason.SOLID_BLOCK;
                selectedDome = null;
                newTravelDistance = dharmaDistance;
            }
        }

        // The entity's travel distance is updated first, then the caster follows the dash's
        // m_20182_(), which keeps the two in step.
        dash.updateTravelDistance(newTravelDistance);
        moveCasterTo(caster, dash.m_20182_());
        // Clamped at zero, so a backoff retreat reports no movement and deals no path damage.
        double movedDistance = Math.max(0.0D, newTravelDistance - previousDistance);
        if (movedDistance > CONTACT_EPSILON) {
            applyPathDamageSegment(
                    level,
                    caster,
                    dash,
                    previousPosition,
                    dash.m_20182_(),
                    direction
            );
        }
        // The travel sound plays once per segment, on age 3, the last of the fast steps.
        if (targetActiveAge == 3) {
            playTravelSound(level, caster, dash.m_20182_());
        }

        return new DashStep(movedDistance, stopReason, selectedDome);
    }

    /**
     * Finishes a dash: it clears the owner mapping, lands the caster, shows a dome ripple when a
     * dome stopped it, and decides whether a held player chains into a new continuous segment.
     */
    public static void onDashCompleted(
            ServerLevel level,
            FlameDashEntity dash,
            LivingEntity caster,
            StopReason reason,
            @Nullable SectProtectionDomeHandler.BarrierHit domeHit
    ) {
        // This must happen before tryStartHeldContinuation: castSegment rejects with
        // ALREADY_DASHING while this map still points at a dashing entity for the caster. The
        // two-argument remove leaves a newer dash in place.
        ACTIVE_DASHES.remove(caster.m_20148_(), dash);
        moveCasterTo(caster, dash.m_20182_());
        if (reason == StopReason.SECT_DOME && domeHit != null) {
            SectProtectionDomeHandler.spawnBarrierRipple(level, domeHit.hitPos());
        }

        boolean continued = false;
        if (caster instanceof ServerPlayer player) {
            // Only a dash that ran to COMPLETED can chain; stopping at a block, a dome or any
            // other reason ends the hold.
            if (reason == StopReason.COMPLETED && isPlayerHolding(player)) {
                continued = tryStartHeldContinuation(player);
                if (!continued) {
                    clearPlayerHold(player);
                }
            } else {
                clearPlayerHold(player);
            }
        }
        // Tells the entity whether a new segment took over; arrival sounds play only when the
        // chain ends here.
        dash.setInternalContinuation(continued);
        if (!continued) {
            playArrivalSounds(level, caster, dash.m_20182_());
        }
    }

    /**
     * Handles hold state reported for a player: a release always clears the lease and succeeds. A
     * hold renews the lease only while the player passes isValidPlayerHoldState, and it switches
     * the current dash to the continuous motion profile.
     */
    public static boolean setPlayerHolding(
            ServerPlayer player,
            boolean holding,
            byte directionMask
    ) {
        if (player == null) {
            return false;
        }
        if (!holding) {
            HOLD_LEASE.clear(player);
            return true;
        }
        if (!isValidPlayerHoldState(player)) {
            HOLD_LEASE.clear(player);
            return false;
        }
        // A refused heartbeat returns false and leaves the lease as it is.
        if (!HOLD_LEASE.heartbeat(player, directionMask)) {
            return false;
        }

        FlameDashEntity active = activeDash(player);
        if (active != null) {
            active.enableContinuousMotionProfile();
            return true;
        }
        // A renewed lease with no dashing entity is cleared again, so a hold never outlives the
        // dash it was attached to.
        HOLD_LEASE.clear(player);
        return false;
    }

    /**
     * Starting a session requires the same valid state, including a dash already in progress, so a
     * session can only begin during an active dash.
     */
    public static boolean beginPlayerHoldSession(ServerPlayer player, byte directionMask) {
        if (!isValidPlayerHoldState(player)) {
            HOLD_LEASE.clear(player);
            return false;
        }
        HOLD_LEASE.begin(player, directionMask);
        return true;
    }

    public static boolean isPlayerHolding(ServerPlayer player) {
        return HOLD_LEASE.isHolding(player);
    }

    public static void clearPlayerHold(@Nullable ServerPlayer player) {
        HOLD_LEASE.clear(player);
    }

    /**
     * All of these must hold: the player is alive and not removed, Flame Dash is dashing, equipped
     * as the escape technique and learned, no void escape or charging is active, deployment is
     * allowed, the caster is controllable, the nascent soul does not block casting, and the
     * meridian-frozen effect is absent. Qi is not checked here.
     */
    private static boolean isValidPlayerHoldState(@Nullable ServerPlayer player) {
        if (player == null) {
            return false;
        }
        CultivationData data = CultivationCapability.get(player).orElse(null);
        return data != null
                && player.m_6084_()
                && !player.m_213877_()
                && activeDash(player) != null
                && Spell.FLAME_DASH.id().equals(data.getEquippedEscapeTechniqueId())
                && data.hasSpell(Spell.FLAME_DASH)
                && !data.isVoidEscapeActive()
                && !data.isCharging()
                && InnerWorldDeploymentRules.canDeploy(
                        player.m_9236_(),
                        Spell.FLAME_DASH
                )
                && isCasterControllableDuringDash(player)
                && !NascentSoulOutOfBodyHandler.blocksSpellCasting(player)
                && !player.m_21023_(ModEffects.MERIDIAN_FROZEN.get());
    }

    /**
     * Starts the next held segment: it re-checks hold and spell state plus every lock and
     * restraint, requires enough qi, takes a direction from the lease, and pays qi only after the
     * continuation cast succeeds.
     */
    private static boolean tryStartHeldContinuation(ServerPlayer player) {
        CultivationData data = CultivationCapability.get(player).orElse(null);
        if (data == null
                || !isPlayerHolding(player)
                || data.isVoidEscapeActive()
                || data.isCharging()
                || !Spell.FLAME_DASH.id().equals(data.getEquippedEscapeTechniqueId())
                || !data.hasSpell(Spell.FLAME_DASH)) {
            return false;
        }
        // A true result from the deployment rule aborts the chain before any qi check.
        if (InnerWorldDeploymentRules.rejectPlayerIfForbidden(
                player,
                Spell.FLAME_DASH
        )) {
            return false;
        }
        if (IceShellRestraintHandler.isRestrained(player)
                || WaterPrisonHandler.isImprisoned(player)
                || SoulHookHandler.isActionLocked(player)
                || NascentSoulOutOfBodyHandler.blocksSpellCasting(player)
                || player.m_21023_(ModEffects.MERIDIAN_FROZEN.get())
                || SpiritLockHandler.isEntityLocked(player)
                || TimeStasisHandler.isEntityStopped(player)) {
            return false;
        }

        // The base cost goes through technique multipliers; for example, with an adjusted cost of
        // 30 and 20 qi, the player gets the no-qi message and the chain stops.
        long actualCost = TechniqueBonusHelper.applySpellQiCostMultiplier(
                player,
                Spell.FLAME_DASH,
                Spell.FLAME_DASH.qiCost()
        );
        if (data.getCurrentQi() < actualCost) {
            player.m_5661_(
                    Component.m_237110_(
                            "message.teldavo_cultivation.cast.no_qi",
                            Spell.FLAME_DASH.displayNameForRealm(data.getRealm())
                    ),
                    true
            );
            return false;
        }

        // The live input direction is preferred, and the last effective direction is used when
        // there is no live intent.
        Vec3 direction = HOLD_LEASE.liveIntent(player);
        if (direction == null) {
            direction = HOLD_LEASE.lastEffectiveDirection(player);
        }
        // Rejects any non-finite component, and any squared length of at most 1e-6, meaning a
        // length of at most 0.001.
        if (direction == null
                || !Double.isFinite(direction.f_82479_)
                || !Double.isFinite(direction.f_82480_)
                || !Double.isFinite(direction.f_82481_)
                || direction.m_82556_() <= CONTACT_EPSILON) {
            return false;
        }

        // A continuous cast keeps the hold lease, since castSegment clears it only for
        // non-continuous player casts.
        CastResult continuation = castSegment(player, direction, true);
        if (!continuation.success()) {
            return false;
        }

        // Qi is deducted only after the segment spawned, then synced so the client shows the new
        // amount.
        data.setCurrentQi(data.getCurrentQi() - actualCost);
        CapabilityEvents.syncToClient(player);
        return true;
    }

    /**
     * Per-tick trail logic: it shortens trails that touch a permafrost domain, plays a crackle
     * sound at fixed ages, and sets fire to valid targets standing in the trail capsule.
     */
    public static void tickBurningTrail(
            ServerLevel level,
            FlameDashEntity dash,
            LivingEntity owner,
            int trailAge
    ) {
        // Skips inactive trails and trails whose start and current point coincide within epsilon,
        // since such a segment has no length.
        if (!dash.isTrailActive()
                || dash.start().m_82557_(dash.m_20182_()) < CONTACT_EPSILON) {
            return;
        }
        if (PermafrostDomainHandler.intersectsActiveDomain(
                level,
                dash.start(),
                dash.m_20182_(),
                TRAIL_RADIUS
        )) {
            // Runs on every call where the segment touches an active domain, so each such call
            // halves the remaining duration again.
            dash.halveRemainingTrailDurationByPermafrost();
        }

        // Example: with seed & 7 equal to 5, the pitch is 0.86 + 5 * 0.015 = 0.935; over all seeds
        // the pitch ranges from 0.86 to 0.965.
        if (trailAge == 0 || trailAge == REIGNITE_INTERVAL_TICKS
                || trailAge == REIGNITE_INTERVAL_TICKS * 2) {
            // Midpoint between the start and the dash's m_20182_(), found by moving halfway along
            // the difference.
            Vec3 middle = dash.start()
                    .m_82549_(dash.m_20182_().m_82546_(dash.start()).m_82490_(0.5D));
            level.m_6263_(
                    null,
                    middle.f_82479_,
                    middle.f_82480_,
                    middle.f_82481_,
                    SoundEvents.f_11936_,
                    owner instanceof Player ? SoundSource.PLAYERS : SoundSource.HOSTILE,
                    0.16F,
                    0.86F + (dash.visualSeed() & 7) * 0.015F
            );
        }

        igniteTrailEntrants(level, owner, dash);
    }

    /**
     * Re-pins every dashing caster on each server-side living tick, in addition to advanceDash, so
     * movement from other sources between advances is undone.
     */
    @SubscribeEvent
    public static void onLivingTick(LivingEvent.LivingTickEvent event) {
        LivingEntity living = event.getEntity();
        if (living.m_9236_().f_46443_) {
            return;
        }
        FlameDashEntity dash = activeDash(living);
        if (dash != null) {
            holdCasterAtDashPosition(dash, living);
        }
    }

    /**
     * Cancels server-side fall damage for dashing entities and resets fall distance so it does not
     * carry over after the dash.
     */
    @SubscribeEvent
    public static void onLivingFall(LivingFallEvent event) {
        if (!event.getEntity().m_9236_().f_46443_
                && isDashing(event.getEntity())) {
            event.setCanceled(true);
            event.getEntity().f_19789_ = 0.0F;
        }
    }

    /**
     * Registers every dash entity that joins a server level, including those not created through
     * castSegment.
     */
    @SubscribeEvent
    public static void onEntityJoin(EntityJoinLevelEvent event) {
        if (event.getLevel() instanceof ServerLevel level
                && event.getEntity() instanceof FlameDashEntity dash) {
            registerEffect(level, dash);
        }
    }

    /**
     * Leaving the level removes the entity from both maps, which is how expired effects eventually
     * leave the registry.
     */
    @SubscribeEvent
    public static void onEntityLeave(EntityLeaveLevelEvent event) {
        if (event.getLevel() instanceof ServerLevel level
                && event.getEntity() instanceof FlameDashEntity dash) {
            unregisterEffect(level, dash);
        }
    }

    /**
     * On death, the hold lease is cleared and every effect owned by the entity, in any dimension,
     * expires as OWNER_LOST.
     */
    @SubscribeEvent
    public static void onLivingDeath(LivingDeathEvent event) {
        HOLD_LEASE.clear(event.getEntity().m_20148_());
        removeEffectsForOwner(
                event.getEntity().m_20148_(),
                FlameDashEntity.ExpirationReason.OWNER_LOST
        );
    }

    /**
     * Logout gets the same owner cleanup as death.
     */
    @SubscribeEvent
    public static void onPlayerLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        HOLD_LEASE.clear(event.getEntity().m_20148_());
        removeEffectsForOwner(
                event.getEntity().m_20148_(),
                FlameDashEntity.ExpirationReason.OWNER_LOST
        );
    }

    /**
     * On a dimension change, effects the player owns in every dimension, including the one just
     * left, expire.
     */
    @SubscribeEvent
    public static void onPlayerChangedDimension(
            PlayerEvent.PlayerChangedDimensionEvent event
    ) {
        HOLD_LEASE.clear(event.getEntity().m_20148_());
        removeEffectsForOwner(
                event.getEntity().m_20148_(),
                FlameDashEntity.ExpirationReason.OWNER_LOST
        );
    }

    /**
     * Drops the unloading dimension's registry and the owner mappings that point into it.
     */
    @SubscribeEvent
    public static void onLevelUnload(LevelEvent.Unload event) {
        if (event.getLevel() instanceof ServerLevel level) {
            clearDimensionCaches(level.m_46472_());
        }
    }

    /**
     * Wipes all static state so nothing carries over into the next server start in the same
     * process.
     */
    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        ACTIVE_EFFECTS.clear();
        ACTIVE_DASHES.clear();
        HOLD_LEASE.clearAll();
    }

    /**
     * Looks up the owner's dash and accepts it only if it is still dashing and in the caster's
     * current level; any other mapped entry is removed on the way out, so this also prunes stale
     * entries.
     */
    @Nullable
    public static FlameDashEntity activeDash(LivingEntity caster) {
        if (caster == null) {
            return null;
        }
        FlameDashEntity dash = ACTIVE_DASHES.get(caster.m_20148_());
        if (dash != null && dash.isDashing() && dash.m_9236_() == caster.m_9236_()) {
            return dash;
        }
        if (dash != null) {
            // Conditional remove, so a dash registered in between for the same owner is not lost.
            ACTIVE_DASHES.remove(caster.m_20148_(), dash);
        }
        return null;
    }

    public static boolean isDashing(LivingEntity caster) {
        return activeDash(caster) != null;
    }

    /**
     * Covers being alive, not removed, on a server level and free of soul hook, spirit lock and
     * water prison; time stasis is checked separately by callers.
     */
    public static boolean isCasterControllableDuringDash(LivingEntity caster) {
        return caster != null
                && caster.m_6084_()
                && !caster.m_213877_()
                && caster.m_9236_() instanceof ServerLevel
                && !SoulHookHandler.isActionLocked(caster)
                && !SpiritLockHandler.isEntityLocked(caster)
                && !WaterPrisonHandler.isImprisoned(caster);
    }

    /**
     * Holds the caster on the dash's m_20182_(): if the caster has drifted by more than epsilon it
     * is moved back, otherwise only motion and fall distance are zeroed. A mob's navigation is
     * also halted each time so its pathing does not pull it away.
     */
    public static void holdCasterAtDashPosition(
            FlameDashEntity dash,
            LivingEntity caster
    ) {
        if (dash == null || caster == null || !dash.isDashing()) {
            return;
        }
        Vec3 anchor = dash.m_20182_();
        if (caster.m_20182_().m_82557_(anchor) > CONTACT_EPSILON) {
            moveCasterTo(caster, anchor);
        } else {
            caster.m_20256_(Vec3.f_82478_);
            caster.f_19789_ = 0.0F;
        }
        if (caster instanceof Mob mob) {
            mob.m_21573_().m_26573_();
        }
    }

    /**
     * Falls back to the unit vector along +Z when the direction cannot be used.
     */
    public static Vec3 safeDirectionOrFallback(@Nullable Vec3 direction) {
        Vec3 safe = FlameDashGeometry.safeDirection(direction);
        return safe == null ? new Vec3(0.0D, 0.0D, 1.0D) : safe;
    }

    // Three fast steps, then a geometric tail that eases out to the full distance.
    public static double cumulativeProgress(int activeAge) {
        // Ages are clamped to 0..10, so negative ages give 0.0 and ages past 10 give 1.0.
        int age = Math.max(0, Math.min(DASH_DURATION_TICKS, activeAge));
        if (age == 0) {
            return 0.0D;
        }
        if (age == 1) {
            return FIRST_STEP_FRACTION;
        }
        if (age == 2) {
            return FIRST_STEP_FRACTION + SECOND_STEP_FRACTION;
        }
        if (age == 3) {
            return FAST_PHASE_FRACTION;
        }

        // Example: age 4 gives 0.6 + 0.4 * (1 - 0.6) / (1 - 0.6^7) = 0.6 + 0.16 / 0.9720064, about
        // 0.7646; at age 10 the numerator equals the denominator, giving exactly 1.0.
        int tailSteps = age - 3;
        double numerator = 1.0D - Math.pow(TAIL_DECAY, tailSteps);
        double denominator = 1.0D - Math.pow(TAIL_DECAY, TAIL_TICKS);
        return FAST_PHASE_FRACTION + TAIL_FRACTION * numerator / denominator;
    }

    /**
     * Progress added by one tick: age 1 gives 0.22, age 4 about 0.1646, and age 11 gives 0 because
     * both ages clamp to 10.
     */
    public static double stepFraction(int activeAge) {
        return cumulativeProgress(activeAge) - cumulativeProgress(activeAge - 1);
    }

    /**
     * Expires every registered effect in the level and then every loaded FlameDashEntity it finds
     * there, covering entities missing from the registry; afterwards it drops owner mappings for
     * this level.
     */
    public static void clearForGameTest(ServerLevel level) {
        if (level == null) {
            return;
        }
        Set<FlameDashEntity> effects = ACTIVE_EFFECTS.remove(level.m_46472_());
        if (effects != null) {
            // Iterates a copy, since expiring may cause leave events that change the same set.
            for (FlameDashEntity dash : new ArrayList<>(effects)) {
                dash.expire(FlameDashEntity.ExpirationReason.MANUAL);
            }
        }
        // Collects the loaded entities first so that expiring does not change the collection being
        // walked.
        List<Entity> loaded = new ArrayList<>();
        level.m_8583_().forEach(loaded::add);
        for (Entity entity : loaded) {
            if (entity instanceof FlameDashEntity dash) {
                dash.expire(FlameDashEntity.ExpirationReason.MANUAL);
            }
        }
        ACTIVE_DASHES.entrySet().removeIf(entry -> entry.getValue().m_9236_() == level);
    }

    public static void clearTrailsForGameTest(ServerLevel level) {
        clearForGameTest(level);
    }

    /**
     * Ids of zero or below never match a real trail, so they return at once.
     */
    public static void removeTrailForGameTest(ServerLevel level, long trailId) {
        if (level == null || trailId <= 0L) {
            return;
        }
        for (FlameDashEntity dash : effects(level)) {
            if (dash.trailId() == trailId && dash.isTrailActive()) {
                dash.expire(FlameDashEntity.ExpirationReason.MANUAL);
            }
        }
    }

    /**
     * Counts only effects with an active trail, after effects() has pruned removed or inactive
     * entries.
     */
    public static int activeTrailCountForGameTest(ServerLevel level) {
        return (int) effects(level).stream()
                .filter(FlameDashEntity::isTrailActive)
                .count();
    }

    public static int activeTrailCountForOwnerForGameTest(ServerLevel level, UUID ownerId) {
        if (ownerId == null) {
            return 0;
        }
        return (int) effects(level).stream()
                .filter(FlameDashEntity::isTrailActive)
                .filter(dash -> ownerId.equals(dash.ownerUuid()))
                .count();
    }

    public static void removeTrailsForOwnerForGameTest(ServerLevel level, UUID ownerId) {
        if (ownerId == null) {
            return;
        }
        for (FlameDashEntity dash : effects(level)) {
            if (dash.isTrailActive() && ownerId.equals(dash.ownerUuid())) {
                dash.expire(FlameDashEntity.ExpirationReason.MANUAL);
            }
        }
    }

    /**
     * Expires every effect of the owner in this level, then removes the owner's mapping even if it
     * points to a dash in another level.
     */
    public static void removeEffectsForOwnerForGameTest(ServerLevel level, UUID ownerId) {
        if (ownerId == null) {
            return;
        }
        for (FlameDashEntity dash : effects(level)) {
            if (ownerId.equals(dash.ownerUuid())) {
                dash.expire(FlameDashEntity.ExpirationReason.MANUAL);
            }
        }
        ACTIVE_DASHES.remove(ownerId);
    }

    /**
     * Readiness for canCastAtTarget, matching castSegment's checks except the direction check.
     */
    private static boolean isCasterReady(LivingEntity caster) {
        return caster != null
                && caster.m_6084_()
                && !caster.m_213877_()
                && caster.m_9236_() instanceof ServerLevel
                && !TimeStasisHandler.isEntityStopped(caster)
                && isCasterControllableDuringDash(caster)
                && activeDash(caster) == null
                && !BloodShadowDashHandler.isDashing(caster);
    }

    /**
     * Resolves hits along one dash segment in two passes: the spirit-shield volume resolver first
     * settles targets whose shields catch the swept capsule, then the remaining targets along the
     * route are hit in order along the path. Each target is resolved at most once per dash,
     * through hasResolvedTarget.
     */
    private static void applyPathDamageSegment(
            ServerLevel level,
            LivingEntity caster,
            FlameDashEntity dash,
            Vec3 start,
            Vec3 end,
            Vec3 direction
    ) {
        if (start.m_82557_(end) < CONTACT_EPSILON) {
            return;
        }
        // Targets already resolved, targets that are invalid, and targets the sect rules protect
        // are excluded before the shield resolver runs.
        Set<UUID> shieldBlocked = PersonalSpiritShieldVolumeResolver.settleSweptCapsule(
                level,
                start,
                end,
                PATH_DAMAGE_RADIUS,
                caster,
                dash.attemptedDamage(),
                target -> !dash.hasResolvedTarget(target.m_20148_())
                        && isCombatValidTarget(caster, target)
                        && SectCombatHandler.canApplyOffensiveEffect(caster, target)
        );
        for (UUID targetId : shieldBlocked) {
            Entity entity = level.m_8791_(targetId);
            if (entity instanceof LivingEntity target
                    && !dash.hasResolvedTarget(targetId)) {
                Vec3 contact = FlameDashGeometry.closestPoint(
                        start,
                        end,
                        FlameDashGeometry.centerOf(target)
                );
                // Shield-settled targets are recorded as intercepted with no hurt, and their
                // ignition is stamped so the trail does not set them on fire at once.
                dash.recordTargetHit(new TargetHit(
                        target.m_19879_(),
                        targetId,
                        contact,
                        dash.attemptedDamage(),
                        true,
                        false
                ));
                dash.recordIgnition(targetId, dash.activeAge() + 1);
            }
        }
        // Broad phase: the segment's box grown by 3 blocks, then narrowed by isInsideRoute with
        // PATH_DAMAGE_RADIUS.
        AABB scan = new AABB(start, end).m_82400_(3.0D);
        List<LivingEntity> candidates = level.m_6443_(
                LivingEntity.class,
                scan,
                target -> !dash.hasResolvedTarget(target.m_20148_())
                        && isCombatValidTarget(caster, target)
                        && isInsideRoute(target, start, end, PATH_DAMAGE_RADIUS)
        );
        // Targets are sorted by how far along the segment their center projects, with entity id
        // breaking ties, so hits happen in a fixed order from start to end.
        candidates.sort(Comparator
                .comparingDouble((LivingEntity target) -> FlameDashGeometry.segmentFraction(
                        start,
                        end,
                        FlameDashGeometry.centerOf(target)
                ))
                .thenComparingInt(Entity::m_19879_));

        for (LivingEntity target : candidates) {
            // Checked again because the resolved set may have changed since the candidates were
            // gathered.
            if (dash.hasResolvedTarget(target.m_20148_())) {
                continue;
            }
            Vec3 contact = FlameDashGeometry.closestPoint(
                    start,
                    end,
                    FlameDashGeometry.centerOf(target)
            );
            // Needs a clear line from the contact point to the target's center; a wall or a sect
            // barrier between them skips this target.
            if (!hasOpenOffensiveSegment(
                    level,
                    caster,
                    contact,
                    FlameDashGeometry.centerOf(target)
            )) {
                continue;
            }
            if (!SectCombatHandler.canApplyOffensiveEffect(caster, target)) {
                continue;
            }

            // A direct-hit shield intercept replaces damage, fire and knockback, but the target
            // still counts as resolved.
            boolean shielded = PersonalSpiritShieldHandler.interceptDirectSpellHit(
                    target,
                    contact,
                    dash.attemptedDamage(),
                    dash
            );
            boolean hurtAccepted = false;
            if (!shielded) {
                TalismanCarriedEvolutions carried = dash.carriedEvolutions();
                // Carried evolutions may change the damage for each target; without them the
                // dash's attempted damage is used unchanged.
                float pathDamage = carried == null
                        ? dash.attemptedDamage()
                        : carried.modifyOutgoingDamage(target, dash.attemptedDamage());
                // Health is read before the hurt so afterDamage can compare it with the result.
                float healthBefore = target.m_21223_();
                hurtAccepted = target.m_6469_(SpellDamageSourceHelper.directSpell(caster), pathDamage);
                if (carried != null) {
                    carried.afterDamage(
                            level,
                            caster,
                            target,
                            healthBefore,
                            hurtAccepted,
                            contact
                    );
                }
                if (hurtAccepted) {
                    // Burning and knockback happen only when the hurt was accepted.
                    target.m_20254_(IGNITE_SECONDS);
                    applySideKnockback(target, direction, contact);
                }
            }
            // The attempted damage is recorded before any evolution change, and every candidate
            // that got this far is recorded, including when the hurt was refused.
            TargetHit hit = new TargetHit(
                    target.m_19879_(),
                    target.m_20148_(),
                    contact,
                    dash.attemptedDamage(),
                    shielded,
                    hurtAccepted
            );
            dash.recordTargetHit(hit);
            // Ignition is stamped one tick ahead of the current active age, and again for
            // shield-settled targets.
            dash.recordIgnition(target.m_20148_(), dash.activeAge() + 1);
        }
    }

    /**
     * Sets fire to valid targets inside the trail capsule unless any effect in the level is still
     * cooling down their ignition; targets a shield catches still get their ignition stamped.
     */
    private static void igniteTrailEntrants(
            ServerLevel level,
            LivingEntity owner,
            FlameDashEntity dash
    ) {
        Vec3 start = dash.start();
        Vec3 end = dash.m_20182_();
        // Uses a nominal 1.0 as the amount for shield settling, since the trail deals fire and no
        // direct damage.
        Set<UUID> shieldBlocked = PersonalSpiritShieldVolumeResolver.settleSweptCapsule(
                level,
                start,
                end,
                TRAIL_RADIUS,
                owner,
                1.0F,
                target -> isCombatValidTarget(owner, target)
                        && !isIgnitionCoolingDown(level, target.m_20148_())
                        && SectCombatHandler.canApplyOffensiveEffect(owner, target)
        );
        for (UUID targetId : shieldBlocked) {
            dash.recordIgnition(targetId, dash.activeAge());
        }
        // Broad phase: the trail's box grown by 2 blocks, then narrowed by isInsideRoute with
        // TRAIL_RADIUS.
        AABB scan = new AABB(start, end).m_82400_(2.0D);
        for (LivingEntity target : level.m_6443_(
                LivingEntity.class,
                scan,
                entity -> isCombatValidTarget(owner, entity)
                        && isInsideRoute(entity, start, end, TRAIL_RADIUS)
        )) {
            if (isIgnitionCoolingDown(level, target.m_20148_())) {
                continue;
            }
            Vec3 contact = FlameDashGeometry.closestPoint(
                    start,
                    end,
                    FlameDashGeometry.centerOf(target)
            );
            if (!hasOpenOffensiveSegment(
                    level,
                    owner,
                    contact,
                    FlameDashGeometry.centerOf(target)
            ) || !SectCombatHandler.canApplyOffensiveEffect(owner, target)) {
                continue;
            }
            // Targets the volume resolver already settled this call are skipped, because their
            // ignition was stamped above.
            if (shieldBlocked.contains(target.m_20148_())) {
                continue;
            }
            if (PersonalSpiritShieldHandler.interceptDirectSpellHit(
                    target,
                    contact,
                    1.0F,
                    dash
            )) {
                dash.recordIgnition(target.m_20148_(), dash.activeAge());
                continue;
            }
            target.m_20254_(IGNITE_SECONDS);
            dash.recordIgnition(target.m_20148_(), dash.activeAge());
        }
    }

    /**
     * Scans every live effect in the level, so a recent ignition by any trail blocks fire from all
     * trails.
     */
    private static boolean isIgnitionCoolingDown(ServerLevel level, UUID targetId) {
        return effects(level).stream().anyMatch(effect -> effect.isIgnitionCoolingDown(targetId));
    }

    /**
     * A target must differ from the caster, share its level, be alive, not removed, pass the
     * m_5833_ and m_6087_ checks, not be in time stasis, not be friendly to the summoner, be
     * reachable by the soul state rules and be allowed by the sect rules.
     */
    private static boolean isCombatValidTarget(LivingEntity caster, LivingEntity target) {
        return caster != null
                && target != null
                && target != caster
                && target.m_9236_() == caster.m_9236_()
                && target.m_6084_()
                && !target.m_213877_()
                && !target.m_5833_()
                && target.m_6087_()
                && !TimeStasisHandler.isEntityStopped(target)
                && !SummonOwnerRules.isFriendlyTo(caster, target)
                && SoulStateHandler.canOrdinaryAffect(caster, target)
                && SectCombatHandler.canTargetOffensiveEffect(caster, target);
    }

    /**
     * A solid block counts only if it lies before 0.999999 of the segment, so a block at the far
     * end does not block. A barrier passes when it is a personal shield or sits at the end.
     */
    private static boolean hasOpenOffensiveSegment(
            ServerLevel level,
            LivingEntity caster,
            Vec3 start,
            Vec3 end
    ) {
        BlockHitResult solid = FlameDashGeometry.firstSolidBlock(level, start, end, caster);
        if (solid != null
                && FlameDashGeometry.segmentFraction(start, end, solid.m_82450_()) < 0.999999D) {
            return false;
        }
        SectProtectionDomeHandler.BarrierHit barrier = SectProtectionDomeHandler.findSpellBarrier(
                level,
                caster,
                start,
                end
        );
        return barrier == null
                || barrier.isPersonalShield()
                || barrier.fraction() >= 0.999999D;
    }

    /**
     * Pushes the target sideways from the dash line, away from the contact point, unless forced
     * movement is blocked by dharma-body immunity. Example: dash (1,0,0) with the target offset
     * (0.3,0,0.4) from contact keeps (0,0,0.4), so the push is (0,0.12,0.45).
     */
    private static void applySideKnockback(
            LivingEntity target,
            Vec3 dashDirection,
            Vec3 contact
    ) {
        if (DharmaBodyControlImmunityHandler.isImmune(
                target,
                DharmaBodyControlImmunityHandler.ControlKind.FORCED_MOVEMENT
        )) {
            return;
        }
        Vec3 horizontalDash = new Vec3(dashDirection.f_82479_, 0.0D, dashDirection.f_82481_);
        Vec3 side;
        if (horizontalDash.m_82556_() >= CONTACT_EPSILON) {
            Vec3 horizontalDirection = horizontalDash.m_82541_();
            Vec3 radial = target.m_20182_().m_82546_(contact);
            Vec3 horizontalRadial = new Vec3(radial.f_82479_, 0.0D, radial.f_82481_);
            Vec3 perpendicular = horizontalRadial.m_82546_(
                    horizontalDirection.m_82490_(horizontalRadial.m_82526_(horizontalDirection))
            );
            // A target lying exactly on the dash line is pushed along the horizontal perpendicular
            // (-z, 0, x) of the dash; a vertical dash, which has no horizontal part, always pushes
            // along +X.
            side = perpendicular.m_82556_() >= CONTACT_EPSILON
                    ? perpendicular.m_82541_()
                    : new Vec3(-horizontalDash.f_82481_, 0.0D, horizontalDash.f_82479_).m_82541_();
        } else {
            side = new Vec3(1.0D, 0.0D, 0.0D);
        }
        target.m_5997_(side.f_82479_ * 0.45D, 0.12D, side.f_82481_ * 0.45D);
        target.f_19864_ = true;
    }

    /**
     * Grows the target's box by the radius and accepts it when either endpoint lies inside or the
     * segment crosses the box.
     */
    private static boolean isInsideRoute(
            LivingEntity target,
            Vec3 start,
            Vec3 end,
            double radius
    ) {
        AABB routeTarget = target.m_20191_().m_82400_(radius + CONTACT_EPSILON);
        return routeTarget.m_82390_(start)
                || routeTarget.m_82390_(end)
                || routeTarget.m_82371_(start, end).isPresent();
    }

    /**
     * Moves the caster as far toward the position as the spirit-shield clamp allows, keeping its
     * yaw and pitch, then zeros motion and fall distance and sets the m_19812_ and m_19864_ flags.
     * Outside a server level the clamp target is the caster's current spot, so it stays where it
     * is.
     */
    private static void moveCasterTo(LivingEntity caster, Vec3 position) {
        Vec3 safePosition = caster.m_9236_() instanceof ServerLevel level
                ? PersonalSpiritShieldHandler.clampDharmaLivingMovement(
                        level,
                        caster,
                        caster.m_20182_(),
                        position
                )
                : caster.m_20182_();
        float yaw = caster.m_146908_();
        float pitch = caster.m_146909_();
        caster.m_6021_(safePosition.f_82479_, safePosition.f_82480_, safePosition.f_82481_);
        // The second positioning call runs only if the first did not land on the clamped point.
        if (caster.m_20182_().m_82557_(safePosition) > CONTACT_EPSILON) {
            caster.m_7678_(
                    safePosition.f_82479_,
                    safePosition.f_82480_,
                    safePosition.f_82481_,
                    yaw,
                    pitch
            );
        }
        caster.m_146922_(yaw);
        caster.m_146926_(pitch);
        caster.m_20256_(Vec3.f_82478_);
        caster.f_19789_ = 0.0F;
        caster.f_19812_ = true;
        caster.f_19864_ = true;
        if (caster instanceof Mob mob) {
            mob.m_21573_().m_26573_();
        }
    }

    /**
     * Adds the dash to its dimension set and, while it is dashing, maps its owner to it. A single
     * add that pushes the set above 128 expires one other effect: the one with the lowest trail id
     * among non-dashing effects, or among all others if every effect is dashing.
     */
    private static void registerEffect(ServerLevel level, FlameDashEntity dash) {
        Set<FlameDashEntity> effects = ACTIVE_EFFECTS.computeIfAbsent(
                level.m_46472_(),
                ignored -> ConcurrentHashMap.newKeySet()
        );
        effects.add(dash);
        if (dash.isDashing() && dash.ownerUuid() != null) {
            ACTIVE_DASHES.put(dash.ownerUuid(), dash);
        }
        if (effects.size() <= MAX_EFFECTS_PER_DIMENSION) {
            return;
        }
        effects.stream()
                .filter(effect -> effect != dash && !effect.isDashing())
                .min(Comparator.comparingLong(FlameDashEntity::trailId))
                .or(() -> effects.stream()
                        .filter(effect -> effect != dash)
                        .min(Comparator.comparingLong(FlameDashEntity::trailId)))
                .ifPresent(effect -> effect.expire(FlameDashEntity.ExpirationReason.MANUAL));
    }

    /**
     * The owner mapping is removed only if it still points to this dash, so a chained continuation
     * registered meanwhile stays mapped.
     */
    private static void unregisterEffect(ServerLevel level, FlameDashEntity dash) {
        Set<FlameDashEntity> effects = ACTIVE_EFFECTS.get(level.m_46472_());
        if (effects != null) {
            effects.remove(dash);
        }
        UUID ownerId = dash.ownerUuid();
        if (ownerId != null) {
            ACTIVE_DASHES.remove(ownerId, dash);
        }
    }

    /**
     * Prunes removed, inactive or moved effects from the live set and returns an immutable copy,
     * so callers can expire entries while iterating.
     */
    private static List<FlameDashEntity> effects(@Nullable ServerLevel level) {
        if (level == null) {
            return List.of();
        }
        Set<FlameDashEntity> effects = ACTIVE_EFFECTS.get(level.m_46472_());
        if (effects == null) {
            return List.of();
        }
        effects.removeIf(effect -> effect.m_213877_()
                || !effect.isEffectActive()
                || effect.m_9236_() != level);
        return List.copyOf(effects);
    }

    /**
     * Gathers matches across every dimension before expiring any, since expiring can fire leave
     * events that change these sets.
     */
    private static void removeEffectsForOwner(
            UUID ownerId,
            FlameDashEntity.ExpirationReason reason
    ) {
        if (ownerId == null) {
            return;
        }
        List<FlameDashEntity> matches = new ArrayList<>();
        for (Set<FlameDashEntity> effects : ACTIVE_EFFECTS.values()) {
            for (FlameDashEntity dash : effects) {
                if (ownerId.equals(dash.ownerUuid())) {
                    matches.add(dash);
                }
            }
        }
        for (FlameDashEntity dash : matches) {
            dash.expire(reason);
        }
        ACTIVE_DASHES.remove(ownerId);
    }

    private static long nextTrailId() {
        // Ids start at 1; if the counter ever reaches a value of zero or below, such as
        // Long.MIN_VALUE after overflow, it is reset so this call returns 1 and the next returns
        // 2.
        long id = NEXT_TRAIL_ID.getAndIncrement();
        if (id > 0L) {
            return id;
        }
        NEXT_TRAIL_ID.set(2L);
        return 1L;
    }

    private static int nextVisualSeed(@Nullable LivingEntity caster) {
        int seed = caster == null
                ? NON_ZERO_SEED_FALLBACK
                : caster.m_217043_().m_188502_();
        return seed == 0 ? NON_ZERO_SEED_FALLBACK : seed;
    }

    /**
     * Failures carry no entity, so CastResult reports the given position and reason.
     */
    private static CastResult failure(Vec3 position, StopReason reason) {
        return new CastResult(false, position, reason, null);
    }

    /**
     * Two start sounds at the dash start, routed to the player category for players and to the
     * hostile category otherwise.
     */
    private static void playStartSounds(
            ServerLevel level,
            LivingEntity caster,
            Vec3 start
    ) {
        SoundSource source = caster instanceof Player
                ? SoundSource.PLAYERS
                : SoundSource.HOSTILE;
        level.m_6263_(
                null,
                start.f_82479_,
                start.f_82480_,
                start.f_82481_,
                SoundEvents.f_11874_,
                source,
                0.82F,
                1.08F
        );
        level.m_6263_(
                null,
                start.f_82479_,
                start.f_82480_,
                start.f_82481_,
                SoundEvents.f_12518_,
                source,
                0.68F,
                1.58F
        );
    }

    private static void playTravelSound(
            ServerLevel level,
            LivingEntity caster,
            Vec3 position
    ) {
        level.m_6263_(
                null,
                position.f_82479_,
                position.f_82480_,
                position.f_82481_,
                SoundEvents.f_12517_,
                caster instanceof Player ? SoundSource.PLAYERS : SoundSource.HOSTILE,
                0.38F,
                1.72F
        );
    }

    private static void playArrivalSounds(
            ServerLevel level,
            LivingEntity caster,
            Vec3 end
    ) {
        SoundSource source = caster instanceof Player
                ? SoundSource.PLAYERS
                : SoundSource.HOSTILE;
        level.m_6263_(
                null,
                end.f_82479_,
                end.f_82480_,
                end.f_82481_,
                SoundEvents.f_11936_,
                source,
                0.54F,
                1.32F
        );
        level.m_6263_(
                null,
                end.f_82479_,
                end.f_82480_,
                end.f_82481_,
                SoundEvents.f_11874_,
                source,
                0.48F,
                1.48F
        );
    }

    /**
     * Drops the dimension's whole set and removes each owner mapping that still points at one of
     * its dashes.
     */
    private static void clearDimensionCaches(ResourceKey<Level> dimension) {
        Set<FlameDashEntity> removed = ACTIVE_EFFECTS.remove(dimension);
        if (removed != null) {
            for (FlameDashEntity dash : removed) {
                UUID ownerId = dash.ownerUuid();
                if (ownerId != null) {
                    ACTIVE_DASHES.remove(ownerId, dash);
                }
            }
        }
    }
}
