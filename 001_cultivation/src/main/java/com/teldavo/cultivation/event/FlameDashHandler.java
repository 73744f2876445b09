/*
 * Runs Flame Dash on the server. castSegment validates the caster, then spawns, configures and
 * registers a FlameDashEntity, and pins the caster to it. For each active age, advanceDash moves
 * the dash and caster a slice further, stops short of solid blocks and sect domes, and damages
 * living targets along the newly covered segment. When onDashCompleted is called, it either chains
 * a held continuation, which spends qi and starts a new segment in the lease's direction, or plays
 * arrival sounds. Two shared maps track effects per dimension and the current dash per owner UUID;
 * they are filled on spawn and join and pruned on leave, death, logout, dimension change, unload
 * and server stop.
 */
package com.teldavo.cultivation.event;

import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.cultivation.technique.TechniqueBonusHelper;
import com.teldavo.cultivation.cultivation.trial.InnerWorldDeploymentRules;
import com.teldavo.cultivation.entity.FlameDashEntity;
import com.teldavo.cultivation.registry.ModEffects;
import com.teldavo.cultivation.registry.ModEntities;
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
 * Server-side handling of Flame Dash: buffered movement of the caster,
 * collision and sect-dome stops, arrival, path damage, the burning trail,
 * held-button continuation, lease cleanup and caster controllability.
 */
@Mod.EventBusSubscriber(modid = "teldavo_cultivation")
public final class FlameDashHandler {

    /**
     * cumulativeProgress clamps ages to this value, so from age 10 onward the dash is at full
     * progress, 1.0.
     */
    public static final int DASH_DURATION_TICKS = 10;
    public static final double MAX_DISTANCE = 12.0D;
    /**
     * Path damage catches entities within 1.5 of the segment covered in one step, while the trail
     * only catches entities within TRAIL_RADIUS, 0.5, of the whole start-to-end line.
     */
    public static final double PATH_DAMAGE_RADIUS = 1.5D;
    public static final double TRAIL_RADIUS = 0.5D;
    public static final int TRAIL_DURATION_TICKS = 60;
    public static final int IGNITE_SECONDS = 5;
    public static final int FIRE_RESISTANCE_TICKS = 40;
    /**
     * tickBurningTrail plays its crackle at trail ages 0, 20 and 40, the multiples of this
     * interval up to twice it.
     */
    public static final int REIGNITE_INTERVAL_TICKS = 20;
    public static final double CONTINUOUS_DISTANCE_PER_TICK = 1.2D;

    /**
     * Lifetime in ticks handed to the shared EscapeHoldLease.
     */
    private static final int PLAYER_HOLD_TTL_TICKS = 6;
    /**
     * The three fast step fractions 0.22, 0.20 and 0.18 add up to FAST_PHASE_FRACTION, 0.60, which
     * cumulativeProgress returns directly at age 3.
     */
    private static final double FIRST_STEP_FRACTION = 0.22D;
    private static final double SECOND_STEP_FRACTION = 0.20D;
    private static final double THIRD_STEP_FRACTION = 0.18D;
    private static final double FAST_PHASE_FRACTION = 0.60D;
    /**
     * The tail covers the remaining 0.40 of the distance, so the fast phase plus the tail totals
     * exactly 1.0.
     */
    private static final double TAIL_FRACTION = 0.40D;
    private static final double TAIL_DECAY = 0.60D;
    /**
     * Seven tail ticks, ages 4 to 10, follow the three fast ticks.
     */
    private static final int TAIL_TICKS = DASH_DURATION_TICKS - 3;
    /**
     * Distance pulled back from a solid or dome contact, so the dash stops 0.5 short of it.
     */
    private static final double BARRIER_BACKOFF = 0.5D;
    /**
     * Used both as a distance tolerance and as a squared-distance threshold; as a squared distance
     * it corresponds to 0.001 blocks.
     */
    private static final double CONTACT_EPSILON = 1.0E-6D;
    /**
     * registerEffect enforces this cap by expiring one older effect whenever a dimension's set
     * grows beyond it.
     */
    private static final int MAX_EFFECTS_PER_DIMENSION = 128;
    /**
     * Substitute seed used when there is no caster or the caster's draw is zero, so visual seeds
     * are never zero.
     */
    private static final int NON_ZERO_SEED_FALLBACK = 1178883634;

    /**
     * Registered dash entities grouped by dimension key; an entry stays while its effect is
     * active, so trails remain here after the dash itself has finished moving.
     */
    private static final Map<ResourceKey<Level>, Set<FlameDashEntity>> ACTIVE_EFFECTS =
            new ConcurrentHashMap<>();
    /**
     * At most one current dash per owner UUID; activeDash checks entries when read and drops stale
     * ones.
     */
    private static final Map<UUID, FlameDashEntity> ACTIVE_DASHES = new ConcurrentHashMap<>();
    /**
     * Trail id counter starting at 1; nextTrailId keeps the ids it hands out positive.
     */
    private static final AtomicLong NEXT_TRAIL_ID = new AtomicLong(1L);
    /**
     * One lease shared by all players, recording whether each one is still holding the dash input.
     */
    private static final EscapeHoldLease HOLD_LEASE =
            new EscapeHoldLease(PLAYER_HOLD_TTL_TICKS);

    private FlameDashHandler() {
    }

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
            return networkId;
        }

        /**
         * Linear scan over the constants; an unknown id such as 42 decodes as IN_PROGRESS rather
         * than throwing.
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
     * One resolved path hit. hurtAccepted can only be true when shieldIntercepted is false,
     * because damage is attempted only when the shield did not intercept.
     */
    public record TargetHit(int entityId, UUID targetId, Vec3 contact, float attemptedDamage,
                            boolean shieldIntercepted, boolean hurtAccepted) {
    }

    /**
     * Result of one advanceDash call; domeHit is non-null only when stopReason is SECT_DOME.
     */
    public record DashStep(double movedDistance, StopReason stopReason,
                           @Nullable SectProtectionDomeHandler.BarrierHit domeHit) {
    }

    /**
     * Holds either a failure, with a position and a reason, or a live view of the spawned dash;
     * accessors read the entity on every call, so start, end, stop reason and hits change as the
     * dash advances.
     */
    public static final class CastResult {
        private final boolean success;
        private final Vec3 fallback;
        private final StopReason failureReason;
        @Nullable
        private final FlameDashEntity dash;

        private CastResult(boolean success, Vec3 fallback, StopReason failureReason,
                           @Nullable FlameDashEntity dash) {
            this.success = success;
            // A null fallback is replaced by Vec3.f_82478_, so start() and end() of a failure
            // never return null.
            this.fallback = fallback == null ? Vec3.f_82478_ : fallback;
            this.failureReason = failureReason;
            this.dash = dash;
        }

        public boolean success() {
            return success && dash != null;
        }

        @Nullable
        public FlameDashEntity dash() {
            return dash;
        }

        public Vec3 start() {
            return dash == null ? fallback : dash.start();
        }

        public Vec3 end() {
            return dash == null ? fallback : dash.m_20182_();
        }

        public StopReason stopReason() {
            return dash == null ? failureReason : dash.stopReason();
        }

        public List<TargetHit> targetHits() {
            return dash == null ? List.of() : dash.targetHits();
        }

        public double travelledDistance() {
            return dash == null ? 0.0D : dash.travelDistance();
        }

        public int damagedTargetCount() {
            // Counts only hits whose hurt call was accepted; shield-intercepted and refused hits
            // are excluded.
            return (int) targetHits().stream().filter(TargetHit::hurtAccepted).count();
        }

        public long trailId() {
            // -1 marks the absence of a dash; trail ids from nextTrailId are always positive.
            return dash == null ? -1L : dash.trailId();
        }
    }

    /**
     * Checks whether a cast aimed at target could start, without casting. The caster must pass
     * isCasterReady, and the target must share its level. The offset between the two m_146892_
     * points must give a usable direction, and the target must pass isCombatValidTarget.
     */
    public static boolean canCastAtTarget(LivingEntity caster, LivingEntity target) {
        if (!isCasterReady(caster) || target == null || target.m_9236_() != caster.m_9236_()) {
            return false;
        }
        Vec3 delta = target.m_146892_().m_82546_(caster.m_146892_());
        return FlameDashGeometry.safeDirection(delta) != null
                && isCombatValidTarget(caster, target);
    }

    public static CastResult cast(LivingEntity caster) {
        // Aims along caster.m_20154_(); a null caster passes a null direction, and castSegment
        // then reports INVALID_CASTER.
        return cast(caster, caster == null ? null : caster.m_20154_());
    }

    public static CastResult cast(LivingEntity caster, @Nullable Vec3 requestedDirection) {
        return castSegment(caster, requestedDirection, false);
    }

    /**
     * The checks run in a fixed order, and the first failure decides the reason: invalid caster,
     * stopped, locked, already dashing, unusable direction, spawn refused. continuousMotion is
     * true only for held continuations from tryStartHeldContinuation.
     */
    private static CastResult castSegment(LivingEntity caster, @Nullable Vec3 requestedDirection,
                                          boolean continuousMotion) {
        // The seed is drawn before any validation, so a failed cast still takes a value from
        // caster.m_217043_().
        int visualSeed = nextVisualSeed(caster);
        Vec3 fallback = caster == null ? Vec3.f_82478_ : caster.m_20182_();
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
        // Also refuses while a Blood Shadow dash is running, so the two dashes never overlap on
        // one caster.
        if (activeDash(caster) != null || BloodShadowDashHandler.isDashing(caster)) {
            return failure(fallback, StopReason.ALREADY_DASHING);
        }
        Vec3 direction = FlameDashGeometry.safeDirection(requestedDirection);
        if (direction == null) {
            return failure(fallback, StopReason.INVALID_DIRECTION);
        }

        FlameDashEntity dash = ModEntities.FLAME_DASH.get().m_20615_(level);
        if (dash == null) {
            return failure(fallback, StopReason.SPAWN_REJECTED);
        }
        // Damage is scaled once at cast time and stored on the entity; every path hit from this
        // dash uses dash.attemptedDamage().
        float damage = SpellScalingHelper.scaledDamageFloat(
                caster, Spell.FLAME_DASH, Spell.FLAME_DASH.damage());
        dash.configure(caster, caster.m_20182_(), direction, visualSeed, damage, nextTrailId());
        if (continuousMotion) {
            dash.enableContinuousMotionProfile();
        }
        // If the level refuses the entity, m_146870_ is called on it, so a configured but
        // unspawned dash does not linger.
        if (!level.m_7967_(dash)) {
            dash.m_146870_();
            return failure(fallback, StopReason.SPAWN_REJECTED);
        }
        // Registration puts a dashing, owned entity into ACTIVE_DASHES, which is what makes
        // activeDash and isDashing report it from here on; registering it again on join leaves the
        // set and the map unchanged.
        registerEffect(level, dash);
        // A fresh cast drops any leftover hold lease, while a continuation keeps the lease so a
        // held input can keep chaining segments.
        if (!continuousMotion && caster instanceof ServerPlayer player) {
            HOLD_LEASE.clear(player);
        }
        // Applies MobEffects.f_19607_ to the caster for FIRE_RESISTANCE_TICKS, 40 ticks, at
        // amplifier 0.
        caster.m_7292_(new MobEffectInstance(
                MobEffects.f_19607_, FIRE_RESISTANCE_TICKS, 0, false, false, true));
        // Pins the caster to the dash's m_20182_() point right away, before the first advanceDash
        // call.
        holdCasterAtDashPosition(dash, caster);
        if (caster instanceof ServerPlayer player) {
            VoidStepHandler.cancelMovementForFlameDash(player);
        }
        playStartSounds(level, caster, dash.start());
        // A successful cast reports IN_PROGRESS; afterwards the CastResult reads the stop reason
        // from the dash.
        return new CastResult(true, fallback, StopReason.IN_PROGRESS, dash);
    }

    /**
     * Moves the dash from its current travel distance toward
     * dash.targetTravelDistance(targetActiveAge). The step is clipped by the first solid contact
     * or sect dome, then by a safe-endpoint backtrack. The caster is then moved to the result, and
     * path damage covers only the newly travelled segment.
     */
    public static DashStep advanceDash(ServerLevel level, FlameDashEntity dash,
                                       LivingEntity caster, int targetActiveAge) {
        holdCasterAtDashPosition(dash, caster);
        double previousDistance = dash.travelDistance();
        double targetDistance = dash.targetTravelDistance(targetActiveAge);
        // A negative difference becomes 0; if the target is not ahead by more than
        // CONTACT_EPSILON, nothing moves and the dash stays IN_PROGRESS.
        double requestedStep = Math.max(0.0D, targetDistance - previousDistance);
        if (requestedStep <= CONTACT_EPSILON) {
            return new DashStep(0.0D, StopReason.IN_PROGRESS, null);
        }

        Vec3 direction = dash.direction();
        // The solid contact is measured along the requested step and counts only when it lies
        // within requestedStep, which is checked below.
        double solidDistance = FlameDashGeometry.firstSolidMovementContact(
                level, caster, direction, requestedStep);
        Vec3 centerStart = caster.m_20191_().m_82399_();
        Vec3 centerEnd = centerStart.m_82549_(direction.m_82490_(requestedStep));
        // The dome probe runs from the centre of the caster's m_20191_() box, with a radius of
        // half the larger of m_20205_() and m_20206_(); 0.6 and 1.8 give 0.9.
        double reachRadius = Math.max(caster.m_20205_() * 0.5D,
                caster.m_20206_() * 0.5D);
        SectProtectionDomeHandler.BarrierHit dome =
                SectProtectionDomeHandler.findLivingMovementBarrier(
                        level, caster, centerStart, centerEnd, reachRadius);
        // The dome fraction becomes a distance along the step: a fraction of 0.5 on a 2.0 step is
        // 1.0.
        double domeDistance = dome == null
                ? Double.POSITIVE_INFINITY : dome.fraction() * requestedStep;
        StopReason stopReason = StopReason.IN_PROGRESS;
        double newTravelDistance = targetDistance;
        SectProtectionDomeHandler.BarrierHit selectedDome = null;

        // A solid contact wins a tie with a dome within CONTACT_EPSILON. For example, with a
        // previous distance of 3.0 and a solid contact 1.2 ahead, the new travel distance is 3.0 +
        // 1.2 − 0.5 = 3.7. A contact closer than the backoff, such as 0.2 ahead, gives 2.7, which
        // is behind the previous distance; the max only keeps the value at or above 0.
        if (solidDistance <= domeDistance + CONTACT_EPSILON && solidDistance <= requestedStep) {
            stopReason = StopReason.SOLID_BLOCK;
            newTravelDistance = Math.max(0.0D, previousDistance + solidDistance - BARRIER_BACKOFF);
        } else if (domeDistance <= requestedStep) {
            stopReason = StopReason.SECT_DOME;
            selectedDome = dome;
            newTravelDistance = Math.max(0.0D, previousDistance + domeDistance - BARRIER_BACKOFF);
        }

        Vec3 previousPosition = dash.start().m_82549_(direction.m_82490_(previousDistance));
        // Backtracking runs only for forward moves. The safe point's advance is its offset from
        // previousPosition projected onto direction. If that falls short of the planned distance
        // by more than CONTACT_EPSILON, the stop becomes SOLID_BLOCK and any dome hit is dropped.
        if (newTravelDistance >= previousDistance) {
            Vec3 candidate = dash.start().m_82549_(direction.m_82490_(newTravelDistance));
            Vec3 safe = FlameDashGeometry.backtrackToSafeEndpoint(
                    level, caster, previousPosition, candidate, direction);
            double safeAdvance = Math.max(0.0D, safe.m_82546_(previousPosition).m_82526_(direction));
            double safeDistance = previousDistance + safeAdvance;
            if (safeDistance + CONTACT_EPSILON < newTravelDistance) {
                stopReason = StopReason.SOLID_BLOCK;
                selectedDome = null;
                newTravelDistance = safeDistance;
            }
        }

        // The travel distance is updated before the caster moves, because the caster follows
        // dash.m_20182_().
        dash.updateTravelDistance(newTravelDistance);
        moveCasterTo(caster, dash.m_20182_());
        // movedDistance is never negative, so a backoff that pulls the dash behind
        // previousDistance reports 0 and applies no path damage.
        double movedDistance = Math.max(0.0D, newTravelDistance - previousDistance);
        if (movedDistance > CONTACT_EPSILON) {
            applyPathDamageSegment(level, caster, dash, previousPosition,
                    dash.m_20182_(), direction);
        }
        // The travel sound plays only on the call for active age 3, the last tick of the fast
        // phase.
        if (targetActiveAge == 3) {
            playTravelSound(level, caster, dash.m_20182_());
        }
        return new DashStep(movedDistance, stopReason, selectedDome);
    }

    /**
     * The owner entry is removed first, and only if it still maps to this dash. This stops
     * activeDash from making castSegment fail with ALREADY_DASHING when a held continuation starts
     * the next segment.
     */
    public static void onDashCompleted(ServerLevel level, FlameDashEntity dash,
                                       LivingEntity caster, StopReason reason,
                                       @Nullable SectProtectionDomeHandler.BarrierHit domeHit) {
        ACTIVE_DASHES.remove(caster.m_20148_(), dash);
        moveCasterTo(caster, dash.m_20182_());
        if (reason == StopReason.SECT_DOME && domeHit != null) {
            SectProtectionDomeHandler.spawnBarrierRipple(level, domeHit.hitPos());
        }
        boolean continued = false;
        if (caster instanceof ServerPlayer player) {
            // A continuation is tried only after a COMPLETED stop while the lease is holding. Any
            // other stop reason, or a continuation that fails, clears the hold.
            if (reason == StopReason.COMPLETED && isPlayerHolding(player)) {
                continued = tryStartHeldContinuation(player);
                if (!continued) {
                    clearPlayerHold(player);
                }
            } else {
                clearPlayerHold(player);
            }
        }
        // Tells the finished entity whether a continuation followed; arrival sounds play only when
        // the chain ends here.
        dash.setInternalContinuation(continued);
        if (!continued) {
            playArrivalSounds(level, caster, dash.m_20182_());
        }
    }

    /**
     * Releasing always clears the lease and returns true. Holding needs a valid hold state, a
     * heartbeat that the lease accepts, and an active dash; the current dash then switches to the
     * continuous motion profile. A refused heartbeat returns false but leaves the lease untouched.
     */
    public static boolean setPlayerHolding(ServerPlayer player, boolean holding,
                                           byte directionMask) {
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
        if (!HOLD_LEASE.heartbeat(player, directionMask)) {
            return false;
        }
        FlameDashEntity active = activeDash(player);
        if (active == null) {
            HOLD_LEASE.clear(player);
            return false;
        }
        active.enableContinuousMotionProfile();
        return true;
    }

    /**
     * Begins a lease only when isValidPlayerHoldState passes, which already requires a running
     * Flame Dash; otherwise any existing lease is cleared.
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
     * Every condition must hold: cultivation data is present, the player is alive with m_213877_()
     * false, and a dash is active. Flame Dash must be the equipped escape technique and learned,
     * with no void escape or charging. The level must allow deployment, the player must be
     * controllable and not blocked by the Nascent Soul check, and MERIDIAN_FROZEN must be absent.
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
                && InnerWorldDeploymentRules.canDeploy(player.m_9236_(), Spell.FLAME_DASH)
                && isCasterControllableDuringDash(player)
                && !NascentSoulOutOfBodyHandler.blocksSpellCasting(player)
                && !player.m_21023_(ModEffects.MERIDIAN_FROZEN.get());
    }

    /**
     * Rechecks the cast conditions and deducts qi only after castSegment succeeds, so a failed
     * continuation costs nothing. With a cost of 30 and 100 qi, the player is left with 70; with
     * only 20 qi, a no-qi message is sent and nothing is cast.
     */
    private static boolean tryStartHeldContinuation(ServerPlayer player) {
        CultivationData data = CultivationCapability.get(player).orElse(null);
        if (data == null || !isPlayerHolding(player) || data.isVoidEscapeActive()
                || data.isCharging()
                || !Spell.FLAME_DASH.id().equals(data.getEquippedEscapeTechniqueId())
                || !data.hasSpell(Spell.FLAME_DASH)) {
            return false;
        }
        if (InnerWorldDeploymentRules.rejectPlayerIfForbidden(player, Spell.FLAME_DASH)
                || IceShellRestraintHandler.isRestrained(player)
                || WaterPrisonHandler.isImprisoned(player)
                || SoulHookHandler.isActionLocked(player)
                || NascentSoulOutOfBodyHandler.blocksSpellCasting(player)
                || player.m_21023_(ModEffects.MERIDIAN_FROZEN.get())
                || SpiritLockHandler.isEntityLocked(player)
                || TimeStasisHandler.isEntityStopped(player)) {
            return false;
        }

        long actualCost = TechniqueBonusHelper.applySpellQiCostMultiplier(
                player, Spell.FLAME_DASH, Spell.FLAME_DASH.qiCost());
        // The cost is the base Flame Dash qi cost after the technique multiplier; qi exactly equal
        // to the cost is enough.
        if (data.getCurrentQi() < actualCost) {
            player.m_5661_(Component.m_237110_(
                            "message.teldavo_cultivation.cast.no_qi",
                            Spell.FLAME_DASH.displayNameForRealm(data.getRealm())),
                    true);
            return false;
        }
        // Prefers the live intent and falls back to the last effective direction; the direction is
        // rejected if it is null, has a non-finite component, or has a squared length of at most
        // 1e-6.
        Vec3 direction = HOLD_LEASE.liveIntent(player);
        if (direction == null) {
            direction = HOLD_LEASE.lastEffectiveDirection(player);
        }
        if (direction == null
                || !Double.isFinite(direction.f_82479_)
                || !Double.isFinite(direction.f_82480_)
                || !Double.isFinite(direction.f_82481_)
                || direction.m_82556_() <= CONTACT_EPSILON) {
            return false;
        }
        CastResult continuation = castSegment(player, direction, true);
        if (!continuation.success()) {
            return false;
        }
        data.setCurrentQi(data.getCurrentQi() - actualCost);
        // Pushes the reduced qi to the client after the deduction.
        CapabilityEvents.syncToClient(player);
        return true;
    }

    /**
     * On each call, the method skips inactive trails and trails whose start and end are within
     * 0.001. It halves the remaining duration while a permafrost domain crosses the start-to-end
     * line, crackles at ages 0, 20 and 40, and then ignites entrants.
     */
    public static void tickBurningTrail(ServerLevel level, FlameDashEntity dash,
                                        LivingEntity owner, int trailAge) {
        if (!dash.isTrailActive() || dash.start().m_82557_(dash.m_20182_()) < CONTACT_EPSILON) {
            return;
        }
        if (PermafrostDomainHandler.intersectsActiveDomain(
                level, dash.start(), dash.m_20182_(), TRAIL_RADIUS)) {
            dash.halveRemainingTrailDurationByPermafrost();
        }
        if (trailAge == 0
                || trailAge == REIGNITE_INTERVAL_TICKS
                || trailAge == REIGNITE_INTERVAL_TICKS * 2) {
            // The sound plays at the midpoint of the trail. Its pitch is 0.86 plus 0.015 times the
            // seed's low three bits, which ranges from 0.86 to 0.965; low bits of 5 give 0.935.
            Vec3 middle = dash.start().m_82549_(dash.m_20182_().m_82546_(dash.start()).m_82490_(0.5D));
            level.m_6263_(null, middle.f_82479_, middle.f_82480_, middle.f_82481_, SoundEvents.f_11936_,
                    owner instanceof Player ? SoundSource.PLAYERS : SoundSource.HOSTILE,
                    0.16F, 0.86F + (dash.visualSeed() & 7) * 0.015F);
        }
        igniteTrailEntrants(level, owner, dash);
    }

    @SubscribeEvent
    public static void onLivingTick(LivingEvent.LivingTickEvent event) {
        // Every tick, while the level's f_46443_ flag is false, any entity with an active dash is
        // pinned to it, so movement from other sources is undone between advanceDash calls.
        LivingEntity living = event.getEntity();
        if (living.m_9236_().f_46443_) {
            return;
        }
        FlameDashEntity dash = activeDash(living);
        if (dash != null) {
            holdCasterAtDashPosition(dash, living);
        }
    }

    @SubscribeEvent
    public static void onLivingFall(LivingFallEvent event) {
        // Cancels falls during a dash and resets f_19789_, so the dash's own vertical travel does
        // not count as a fall.
        if (!event.getEntity().m_9236_().f_46443_ && isDashing(event.getEntity())) {
            event.setCanceled(true);
            event.getEntity().f_19789_ = 0.0F;
        }
    }

    @SubscribeEvent
    public static void onEntityJoin(EntityJoinLevelEvent event) {
        // Registers dashes that join a level by any route, not only those spawned by castSegment.
        if (event.getLevel() instanceof ServerLevel level
                && event.getEntity() instanceof FlameDashEntity dash) {
            registerEffect(level, dash);
        }
    }

    @SubscribeEvent
    public static void onEntityLeave(EntityLeaveLevelEvent event) {
        // On leave, the dash is removed from its dimension set, and the owner entry is removed
        // only if it still maps to this dash.
        if (event.getLevel() instanceof ServerLevel level
                && event.getEntity() instanceof FlameDashEntity dash) {
            unregisterEffect(level, dash);
        }
    }

    @SubscribeEvent
    public static void onLivingDeath(LivingDeathEvent event) {
        // On death, logout and dimension change, the owner loses its lease, and each effect it
        // owns in any dimension expires with OWNER_LOST.
        HOLD_LEASE.clear(event.getEntity().m_20148_());
        removeEffectsForOwner(
                event.getEntity().m_20148_(), FlameDashEntity.ExpirationReason.OWNER_LOST);
    }

    @SubscribeEvent
    public static void onPlayerLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        HOLD_LEASE.clear(event.getEntity().m_20148_());
        removeEffectsForOwner(
                event.getEntity().m_20148_(), FlameDashEntity.ExpirationReason.OWNER_LOST);
    }

    @SubscribeEvent
    public static void onPlayerChangedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        HOLD_LEASE.clear(event.getEntity().m_20148_());
        removeEffectsForOwner(
                event.getEntity().m_20148_(), FlameDashEntity.ExpirationReason.OWNER_LOST);
    }

    @SubscribeEvent
    public static void onLevelUnload(LevelEvent.Unload event) {
        if (event.getLevel() instanceof ServerLevel level) {
            // Unloading forgets the dimension's entries without expiring the entities.
            clearDimensionCaches(level.m_46472_());
        }
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        // Clears all static state, so none of it carries over to a later server in the same
        // process.
        ACTIVE_EFFECTS.clear();
        ACTIVE_DASHES.clear();
        HOLD_LEASE.clearAll();
    }

    /**
     * Returns the mapped dash only while it reports isDashing and is in the caster's level.
     * Otherwise the entry is removed with a conditional remove, so a newer dash registered in the
     * meantime survives.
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
            ACTIVE_DASHES.remove(caster.m_20148_(), dash);
        }
        return null;
    }

    public static boolean isDashing(LivingEntity caster) {
        return activeDash(caster) != null;
    }

    /**
     * A lock gate shared by castSegment, hold validation and isCasterReady; unlike isCasterReady,
     * it does not check time stasis or an existing dash.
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
     * A squared offset above 1e-6, that is 0.001 blocks, triggers a full moveCasterTo. Otherwise
     * only motion and fall distance are reset, so the caster is not moved again every tick; mobs
     * also get m_21573_().m_26573_().
     */
    public static void holdCasterAtDashPosition(FlameDashEntity dash, LivingEntity caster) {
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
     * Never returns null: an unusable direction becomes (0, 0, 1).
     */
    public static Vec3 safeDirectionOrFallback(@Nullable Vec3 direction) {
        Vec3 safe = FlameDashGeometry.safeDirection(direction);
        return safe == null ? new Vec3(0.0D, 0.0D, 1.0D) : safe;
    }

    /**
     * Share of the full dash distance covered after the given tick: three fast
     * steps followed by a geometrically decaying tail.
     */
    public static double cumulativeProgress(int activeAge) {
        // Ages are clamped to 0..10, so negative ages give 0 and ages past 10 give 1.0.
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
        // Tail example: at age 4 the result is 0.6 + 0.4 × (1 − 0.6) / (1 − 0.6^7) = 0.6 + 0.16 /
        // 0.97200 ≈ 0.7646. At age 10 the numerator equals the denominator, which gives exactly
        // 1.0.
        int tailSteps = age - 3;
        double numerator = 1.0D - Math.pow(TAIL_DECAY, tailSteps);
        double denominator = 1.0D - Math.pow(TAIL_DECAY, TAIL_TICKS);
        return FAST_PHASE_FRACTION + TAIL_FRACTION * numerator / denominator;
    }

    /**
     * Share of the distance covered during one tick: 0.22 at age 1, about 0.1646 at age 4, and 0
     * at age 0 or at any age above 10.
     */
    public static double stepFraction(int activeAge) {
        return cumulativeProgress(activeAge) - cumulativeProgress(activeAge - 1);
    }

    /**
     * Expires every registered effect for the level, then any FlameDashEntity that is still loaded
     * but unregistered. The level's entities are copied into a list first, so changes that expiry
     * makes to them do not affect the loop. Finally, the owner entries for dashes in this level
     * are dropped.
     */
    public static void clearForGameTest(ServerLevel level) {
        if (level == null) {
            return;
        }
        Set<FlameDashEntity> effects = ACTIVE_EFFECTS.remove(level.m_46472_());
        if (effects != null) {
            for (FlameDashEntity dash : new ArrayList<>(effects)) {
                dash.expire(FlameDashEntity.ExpirationReason.MANUAL);
            }
        }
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

    public static void removeTrailForGameTest(ServerLevel level, long trailId) {
        // Ids of 0 or below are ignored, since nextTrailId only returns positive ids.
        if (level == null || trailId <= 0L) {
            return;
        }
        for (FlameDashEntity dash : effects(level)) {
            if (dash.trailId() == trailId && dash.isTrailActive()) {
                dash.expire(FlameDashEntity.ExpirationReason.MANUAL);
            }
        }
    }

    public static int activeTrailCountForGameTest(ServerLevel level) {
        // Counts only entries that remain after effects() has pruned removed, inactive and moved
        // ones.
        return (int) effects(level).stream().filter(FlameDashEntity::isTrailActive).count();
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

    public static void removeEffectsForOwnerForGameTest(ServerLevel level, UUID ownerId) {
        if (ownerId == null) {
            return;
        }
        for (FlameDashEntity dash : effects(level)) {
            if (ownerId.equals(dash.ownerUuid())) {
                dash.expire(FlameDashEntity.ExpirationReason.MANUAL);
            }
        }
        // The owner entry is dropped unconditionally, even when no effect matched.
        ACTIVE_DASHES.remove(ownerId);
    }

    /**
     * Repeats castSegment's caster checks except the direction, so canCastAtTarget can predict a
     * cast without spawning anything.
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
     * Candidates are gathered from a box around the segment, widened by the radius plus a 1.5
     * margin, and then filtered precisely by isInsideRoute. Sorting by position along the segment,
     * then by m_19879_(), resolves nearer targets first in a fixed order. Targets the dash already
     * reports as resolved are skipped, both in the filter and again right before the hit.
     */
    private static void applyPathDamageSegment(ServerLevel level, LivingEntity caster,
                                               FlameDashEntity dash, Vec3 start,
                                               Vec3 end, Vec3 direction) {
        if (start.m_82557_(end) < CONTACT_EPSILON) {
            return;
        }
        AABB scan = new AABB(start, end).m_82400_(PATH_DAMAGE_RADIUS + 1.5D);
        List<LivingEntity> candidates = level.m_6443_(
                LivingEntity.class,
                scan,
                candidate -> !dash.hasResolvedTarget(candidate.m_20148_())
                        && isCombatValidTarget(caster, candidate)
                        && isInsideRoute(candidate, start, end, PATH_DAMAGE_RADIUS));
        candidates.sort(Comparator
                .comparingDouble((LivingEntity candidate) -> FlameDashGeometry.segmentFraction(
                        start, end, FlameDashGeometry.centerOf(candidate)))
                .thenComparingInt(Entity::m_19879_));

        for (LivingEntity target : candidates) {
            if (dash.hasResolvedTarget(target.m_20148_())) {
                continue;
            }
            // The contact is the segment point closest to the target's centre, and the hit needs
            // an open line from that point to the centre.
            Vec3 contact = FlameDashGeometry.closestPoint(
                    start, end, FlameDashGeometry.centerOf(target));
            if (!hasOpenOffensiveSegment(level, caster, contact,
                    FlameDashGeometry.centerOf(target))) {
                continue;
            }
            if (!SectCombatHandler.canApplyOffensiveEffect(caster, target)) {
                continue;
            }
            // A shield interception replaces the hurt call; ignition and side knockback follow
            // only an accepted hurt.
            boolean shielded = PersonalSpiritShieldHandler.interceptDirectSpellHit(
                    target, contact, dash.attemptedDamage());
            boolean hurtAccepted = false;
            if (!shielded) {
                hurtAccepted = target.m_6469_(
                        SpellDamageSourceHelper.directSpell(caster), dash.attemptedDamage());
                if (hurtAccepted) {
                    target.m_20254_(IGNITE_SECONDS);
                    applySideKnockback(target, direction, contact);
                }
            }
            // The hit is recorded whether it was damaged, shielded or refused.
            TargetHit hit = new TargetHit(
                    target.m_19879_(), target.m_20148_(), contact,
                    dash.attemptedDamage(), shielded, hurtAccepted);
            dash.recordTargetHit(hit);
            // The ignition is recorded one age ahead of the dash's current active age; trail
            // ignitions use the current age.
            dash.recordIgnition(target.m_20148_(), dash.activeAge() + 1);
        }
    }

    /**
     * Sets living entities within TRAIL_RADIUS of the whole trail line on fire, without dealing
     * damage. It skips targets that are cooling down in any effect of the dimension, targets
     * behind blocks or barriers, targets able to intercept a direct hit, and targets the sect
     * rules forbid.
     */
    private static void igniteTrailEntrants(ServerLevel level, LivingEntity owner,
                                            FlameDashEntity dash) {
        Vec3 start = dash.start();
        Vec3 end = dash.m_20182_();
        AABB scan = new AABB(start, end).m_82400_(TRAIL_RADIUS + 1.5D);
        for (LivingEntity target : level.m_6443_(
                LivingEntity.class,
                scan,
                entity -> isCombatValidTarget(owner, entity)
                        && isInsideRoute(entity, start, end, TRAIL_RADIUS))) {
            if (isIgnitionCoolingDown(level, target.m_20148_())) {
                continue;
            }
            Vec3 contact = FlameDashGeometry.closestPoint(
                    start, end, FlameDashGeometry.centerOf(target));
            if (hasOpenOffensiveSegment(level, owner, contact, FlameDashGeometry.centerOf(target))
                    && !PersonalSpiritShieldHandler.canInterceptDirectHit(target)
                    && SectCombatHandler.canApplyOffensiveEffect(owner, target)) {
                target.m_20254_(IGNITE_SECONDS);
                dash.recordIgnition(target.m_20148_(), dash.activeAge());
            }
        }
    }

    /**
     * Checks every effect in the dimension, so overlapping trails do not re-ignite a target that
     * any one of them is cooling down.
     */
    private static boolean isIgnitionCoolingDown(ServerLevel level, UUID targetId) {
        return effects(level).stream().anyMatch(effect -> effect.isIgnitionCoolingDown(targetId));
    }

    /**
     * Excludes the caster itself, entities in other levels, dead or removed entities, and entities
     * with m_5833_() true or m_6087_() false. It also excludes time-stopped entities and those
     * that the soul-state or sect rules protect.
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
                && SoulStateHandler.canOrdinaryAffect(caster, target)
                && SectCombatHandler.canTargetOffensiveEffect(caster, target);
    }

    /**
     * A block counts only if it is hit before the end, at a fraction below 1 − 1e-6, so a block
     * surface at the endpoint does not obstruct. A barrier flagged as a personal shield never
     * obstructs.
     */
    private static boolean hasOpenOffensiveSegment(ServerLevel level, LivingEntity caster,
                                                   Vec3 start, Vec3 end) {
        BlockHitResult solid = FlameDashGeometry.firstSolidBlock(level, start, end, caster);
        if (solid != null
                && FlameDashGeometry.segmentFraction(start, end, solid.m_82450_())
                < 1.0D - 1.0E-6D) {
            return false;
        }
        SectProtectionDomeHandler.BarrierHit barrier =
                SectProtectionDomeHandler.findSpellBarrier(level, caster, start, end);
        return barrier == null || barrier.isPersonalShield()
                || barrier.fraction() >= 1.0D - 1.0E-6D;
    }

    /**
     * Pushes the target sideways off the dash line. With direction (1,0,0) and a target offset
     * (0.3,0,0.4) from the contact, the perpendicular is (0,0,0.4), the side is (0,0,1), and the
     * push is (0, 0.12, 0.45). A target exactly on the line uses (−z,0,x), and a vertical dash
     * pushes along +x.
     */
    private static void applySideKnockback(LivingEntity target, Vec3 dashDirection, Vec3 contact) {
        Vec3 horizontalDash = new Vec3(dashDirection.f_82479_, 0.0D, dashDirection.f_82481_);
        Vec3 side;
        if (horizontalDash.m_82556_() < CONTACT_EPSILON) {
            side = new Vec3(1.0D, 0.0D, 0.0D);
        } else {
            Vec3 horizontalDirection = horizontalDash.m_82541_();
            Vec3 radial = target.m_20182_().m_82546_(contact);
            Vec3 horizontalRadial = new Vec3(radial.f_82479_, 0.0D, radial.f_82481_);
            Vec3 perpendicular = horizontalRadial.m_82546_(
                    horizontalDirection.m_82490_(horizontalRadial.m_82526_(horizontalDirection)));
            side = perpendicular.m_82556_() < CONTACT_EPSILON
                    ? new Vec3(-horizontalDash.f_82481_, 0.0D, horizontalDash.f_82479_).m_82541_()
                    : perpendicular.m_82541_();
        }
        target.m_5997_(side.f_82479_ * 0.45D, 0.12D, side.f_82481_ * 0.45D);
        target.f_19864_ = true;
    }

    private static boolean isInsideRoute(LivingEntity target, Vec3 start, Vec3 end,
                                         double radius) {
        // The extra 1e-6 makes a route that only touches the widened box count; the box is then
        // tested against the start point, the end point and the segment between them.
        AABB routeTarget = target.m_20191_().m_82400_(radius + 1.0E-6D);
        return routeTarget.m_82390_(start)
                || routeTarget.m_82390_(end)
                || routeTarget.m_82371_(start, end).isPresent();
    }

    /**
     * Keeps yaw and pitch across the move. m_6021_ is tried first; if the caster is still more
     * than 0.001 away, m_7678_ places it with the saved rotation. Motion and fall distance are
     * then cleared on every call.
     */
    private static void moveCasterTo(LivingEntity caster, Vec3 position) {
        float yaw = caster.m_146908_();
        float pitch = caster.m_146909_();
        caster.m_6021_(position.f_82479_, position.f_82480_, position.f_82481_);
        if (caster.m_20182_().m_82557_(position) > CONTACT_EPSILON) {
            caster.m_7678_(position.f_82479_, position.f_82480_, position.f_82481_, yaw, pitch);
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
     * When a 129th effect arrives, the non-dashing effect with the lowest trail id, other than the
     * new one, is expired; if every other effect is still dashing, the one with the lowest trail
     * id among them is expired. At most one effect is expired per call.
     */
    private static void registerEffect(ServerLevel level, FlameDashEntity dash) {
        Set<FlameDashEntity> effects = ACTIVE_EFFECTS.computeIfAbsent(
                level.m_46472_(), ignored -> ConcurrentHashMap.newKeySet());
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
     * Prunes entries that are removed, inactive or now in another level, then returns an immutable
     * copy, so callers can expire entries while looping.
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
     * Matches are collected from every dimension before any are expired, so expiry does not run
     * while the sets are being walked.
     */
    private static void removeEffectsForOwner(UUID ownerId,
                                              FlameDashEntity.ExpirationReason reason) {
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

    /**
     * If the counter has wrapped past Long.MAX_VALUE to a negative value, it is reset so that this
     * call returns 1 and the next returns 2.
     */
    private static long nextTrailId() {
        long id = NEXT_TRAIL_ID.getAndIncrement();
        if (id > 0L) {
            return id;
        }
        NEXT_TRAIL_ID.set(2L);
        return 1L;
    }

    private static int nextVisualSeed(@Nullable LivingEntity caster) {
        int seed = caster == null ? NON_ZERO_SEED_FALLBACK : caster.m_217043_().m_188502_();
        // A draw of exactly zero is replaced by the fallback, so seeds are never zero.
        return seed == 0 ? NON_ZERO_SEED_FALLBACK : seed;
    }

    private static CastResult failure(Vec3 position, StopReason reason) {
        return new CastResult(false, position, reason, null);
    }

    private static void playStartSounds(ServerLevel level, LivingEntity caster, Vec3 start) {
        // Player casters play in the PLAYERS category and all other casters in HOSTILE, the same
        // rule used by the travel and arrival sounds.
        SoundSource source = caster instanceof Player ? SoundSource.PLAYERS : SoundSource.HOSTILE;
        level.m_6263_(null, start.f_82479_, start.f_82480_, start.f_82481_,
                SoundEvents.f_11874_, source, 0.82F, 1.08F);
        level.m_6263_(null, start.f_82479_, start.f_82480_, start.f_82481_,
                SoundEvents.f_12518_, source, 0.68F, 1.58F);
    }

    private static void playTravelSound(ServerLevel level, LivingEntity caster, Vec3 position) {
        level.m_6263_(null, position.f_82479_, position.f_82480_, position.f_82481_,
                SoundEvents.f_12517_, caster instanceof Player
                        ? SoundSource.PLAYERS : SoundSource.HOSTILE,
                0.38F, 1.72F);
    }

    private static void playArrivalSounds(ServerLevel level, LivingEntity caster, Vec3 end) {
        SoundSource source = caster instanceof Player ? SoundSource.PLAYERS : SoundSource.HOSTILE;
        level.m_6263_(null, end.f_82479_, end.f_82480_, end.f_82481_,
                SoundEvents.f_11936_, source, 0.54F, 1.32F);
        level.m_6263_(null, end.f_82479_, end.f_82480_, end.f_82481_,
                SoundEvents.f_11874_, source, 0.48F, 1.48F);
    }

    /**
     * Owner entries are removed only if they still point at one of this dimension's dashes; the
     * entities themselves are not expired.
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
