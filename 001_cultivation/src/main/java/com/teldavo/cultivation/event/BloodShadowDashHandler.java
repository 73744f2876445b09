/*
 * Runs the server side of a blood dash spell. Casting spawns a dash entity, and each advanceDash
 * call moves the dash and its caster toward the distance set for an active age, applying contact
 * damage and bleeding along every moved leg. The recorded route then slows enemies through
 * tickBloodMist. Movement goes straight when clear; otherwise it tries stepping up, then an
 * axis-by-axis slide, and finally stops short of the block or sect dome. Static maps shared by all
 * levels track dash entities per dimension, the one dashing entity per owner, and a short player
 * hold session that lets a completed dash chain into a follow-up, while Forge event handlers keep
 * these maps in step with joins, leaves, deaths, logouts, dimension changes, unloads and server
 * stop.
 */
package com.teldavo.cultivation.event;

import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.spell.BloodPathModifierHelper;
import com.teldavo.cultivation.cultivation.spell.EscapeTechniqueInput;
import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.cultivation.technique.TechniqueBonusHelper;
import com.teldavo.cultivation.cultivation.trial.InnerWorldDeploymentRules;
import com.teldavo.cultivation.entity.BloodShadowDashEntity;
import com.teldavo.cultivation.registry.ModEffects;
import com.teldavo.cultivation.registry.ModEntities;
import com.teldavo.cultivation.util.SpellDamageSourceHelper;
import com.teldavo.cultivation.util.SpellScalingHelper;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.EntityLeaveLevelEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.level.LevelEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.jetbrains.annotations.Nullable;

/**
 * Registered on the Forge event bus for this mod id; every member is static, so all state lives in
 * the shared maps below.
 */
@Mod.EventBusSubscriber(modid = "teldavo_cultivation")
public final class BloodShadowDashHandler {
    /** Dash length in server ticks: three fast steps followed by a decaying tail. */
    public static final int DASH_DURATION_TICKS = 10;
    public static final double MAX_DISTANCE = 12.0;
    /** Radius around each path segment that counts as a contact hit. */
    public static final double PATH_DAMAGE_RADIUS = 1.5;
    /** Radius around the route that counts as inside the blood mist. */
    public static final double MIST_RADIUS = 0.5;
    public static final int MIST_DURATION_TICKS = 40;
    /**
     * Base value given to BloodPathModifierHelper for both the health cost and the minimum health
     * that must remain.
     */
    public static final float HEALTH_COST = 4.0F;
    /**
     * Bleeding level handed to BleedingHelper when a path hit's hurt call is accepted.
     */
    public static final int BLEEDING_LEVEL = 2;
    public static final double MIST_MOVEMENT_MULTIPLIER = 0.8;
    public static final double CONTINUOUS_DISTANCE_PER_TICK = 1.2;

    /**
     * Lifetime of each mist slow, so the slow lapses within this many ticks once tickBloodMist
     * stops reapplying it.
     */
    private static final int MIST_EFFECT_REFRESH_TICKS = 3;
    /**
     * Fractions of the full dash distance used by cumulativeProgress: 0.22 and 0.20 for the first
     * two ages, a jump to FAST_PHASE_FRACTION at age 3, then TAIL_FRACTION spread over TAIL_TICKS
     * ages, each tail step shrinking by TAIL_DECAY.
     */
    private static final double FIRST_STEP_FRACTION = 0.22;
    private static final double SECOND_STEP_FRACTION = 0.20;
    private static final double FAST_PHASE_FRACTION = 0.60;
    private static final double TAIL_FRACTION = 0.40;
    private static final double TAIL_DECAY = 0.60;
    private static final int TAIL_TICKS = 7;
    /**
     * Distance kept back from a block or dome hit point when stopping, and subtracted from a drop
     * that a dome interrupts.
     */
    private static final double BARRIER_BACKOFF = 0.5;
    /**
     * Tolerance used both for lengths and for squared lengths when deciding that a movement or gap
     * is effectively zero.
     */
    private static final double CONTACT_EPSILON = 1.0E-6D;
    /**
     * Per-age fraction for the continuous profile: ten equal steps of 0.1 reach 1.0 at
     * DASH_DURATION_TICKS.
     */
    private static final double CONTINUOUS_STEP_FRACTION = 0.1;
    /**
     * Step-up heights are tried in this order when forward movement is blocked, so the lower one
     * wins if both would work.
     */
    private static final double[] STEP_UP_HEIGHTS = {0.625D, 1.125D};
    /**
     * Depth below the moved box searched for ground when settling a grounded caster.
     */
    private static final double TERRAIN_SETTLE_DISTANCE = 1.25D;
    /** Cap on tracked effects per dimension; beyond it the oldest one is expired. */
    private static final int MAX_EFFECTS_PER_DIMENSION = 128;
    /**
     * Used whenever there is no caster or its random source yields zero, so a visual seed is never
     * zero.
     */
    private static final int NON_ZERO_SEED_FALLBACK = 1112753202;
    /**
     * Number of game ticks a hold session lasts without being refreshed.
     */
    private static final int PLAYER_HOLD_TTL_TICKS = 6;

    /**
     * Tracked dash entities per dimension, whether still dashing or only leaving mist; changed by
     * casting, registration and the event handlers.
     */
    private static final Map<ResourceKey<Level>, Set<BloodShadowDashEntity>> ACTIVE_EFFECTS = new ConcurrentHashMap<>();
    /**
     * The single dashing entity for each owner UUID; most removals use the two-argument remove so
     * a stale reference never evicts a newer dash.
     */
    private static final Map<UUID, BloodShadowDashEntity> ACTIVE_DASHES = new ConcurrentHashMap<>();
    /**
     * Hold session state keyed by owner UUID: the game time at which the hold lapses, the last
     * steering direction, and the last sanitized input mask. clearPlayerHold removes all three
     * together.
     */
    private static final Map<UUID, Long> PLAYER_HOLD_EXPIRES_AT_GAME_TIME = new ConcurrentHashMap<>();
    private static final Map<UUID, Vec3> PLAYER_HOLD_DIRECTION = new ConcurrentHashMap<>();
    private static final Map<UUID, Byte> PLAYER_HOLD_MASK = new ConcurrentHashMap<>();

    private BloodShadowDashHandler() {}

    /**
     * Outcome codes for a dash or a failed cast, each paired with a fixed integer that
     * fromNetworkId maps back.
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
        SPAWN_REJECTED(9),
        INSUFFICIENT_HEALTH(10);

        private final int networkId;

        StopReason(int networkId) {
            this.networkId = networkId;
        }

        public int networkId() {
            return networkId;
        }

        /**
         * Linear search over the eleven values; an unknown id maps to IN_PROGRESS rather than
         * failing.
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
     * One resolved path contact: the point on the leg, the damage tried, and whether a personal
     * shield caught it, the hurt call succeeded, and bleeding was applied.
     */
    public record TargetHit(
            int entityId,
            UUID targetId,
            Vec3 contact,
            float attemptedDamage,
            boolean shieldIntercepted,
            boolean hurtAccepted,
            boolean bleedingApplied
    ) {
    }

    /**
     * Result of one advanceDash call: path length actually covered, IN_PROGRESS unless movement
     * stopped, and the dome hit when a sect dome stopped it.
     */
    public record DashStep(
            double movedDistance,
            StopReason stopReason,
            @Nullable SectProtectionDomeHandler.BarrierHit domeHit
    ) {
    }

    /**
     * Internal movement plan: end point, the corner points in travel order (normally ending at
     * end), why it stopped, and any dome hit.
     */
    private record MovementResolution(
            Vec3 end,
            List<Vec3> waypoints,
            StopReason stopReason,
            @Nullable SectProtectionDomeHandler.BarrierHit domeHit
    ) {
    }

    /**
     * Returned by cast; when no dash exists, the accessors fall back to the given position, the
     * failure reason, zero distance and an empty hit list.
     */
    public static final class CastResult {
        private final boolean success;
        private final Vec3 fallback;
        private final StopReason failureReason;
        @Nullable
        private final BloodShadowDashEntity dash;

        private CastResult(
                boolean success,
                Vec3 fallback,
                StopReason failureReason,
                @Nullable BloodShadowDashEntity dash
        ) {
            this.success = success;
            // A null fallback becomes the zero vector so start and end never return null.
            this.fallback = fallback == null ? Vec3.f_82478_ : fallback;
            this.failureReason = failureReason;
            this.dash = dash;
        }

        public boolean success() {
            // The success flag alone is not enough; a result without a dash entity counts as
            // failure.
            return success && dash != null;
        }

        @Nullable
        public BloodShadowDashEntity dash() {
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

        public double travelledDistance() {
            return dash == null ? 0.0D : dash.travelDistance();
        }

        public List<TargetHit> targetHits() {
            return dash == null ? List.of() : dash.targetHits();
        }

        public int damagedTargetCount() {
            // Counts only hits whose hurt call was accepted; shielded or refused contacts are left
            // out.
            return (int) targetHits().stream().filter(TargetHit::hurtAccepted).count();
        }
    }

    /**
     * Same gates as a real cast except the spawn: a live, controllable caster on a server level
     * with enough health, not already dashing, whose own direction vector (the one cast(caster)
     * uses) passes safeDirection.
     */
    public static boolean canCast(@Nullable LivingEntity caster) {
        return caster != null
                && isCasterReady(caster)
                && hasEnoughHealth(caster)
                && FlameDashGeometry.safeDirection(caster.m_20154_()) != null;
    }

    /**
     * Cast check against a given target: the vector between the two entities must pass
     * safeDirection, and the target must pass the same combat filter the path damage uses. A null
     * target returns false before any direction is built.
     */
    public static boolean canCastAtTarget(LivingEntity caster, LivingEntity target) {
        if (!isCasterReady(caster) || !hasEnoughHealth(caster) || target == null || target.m_9236_() != caster.m_9236_()) {
            return false;
        }
        Vec3 direction = target.m_146892_().m_82546_(caster.m_146892_());
        return FlameDashGeometry.safeDirection(direction) != null && isCombatValidTarget(caster, target);
    }

    public static CastResult cast(LivingEntity caster) {
        // A null caster passes a null direction, and castSegment then reports INVALID_CASTER.
        return cast(caster, caster == null ? null : caster.m_20154_());
    }

    public static CastResult cast(LivingEntity caster, @Nullable Vec3 requestedDirection) {
        // Health is paid only after the dash entity has been accepted into the level.
        return castSegment(caster, requestedDirection, true, false);
    }

    /**
     * Runs the checks in a fixed order, so the reported StopReason is the first one that fails:
     * caster state, health when spendHealth is set, time stasis, locks, an existing dash, then
     * direction. On success the dash gets scaled damage and a non-zero seed, is added to the level
     * and registered, and only then is health taken. continuousMotion selects the even-speed
     * profile used by held continuations.
     */
    private static CastResult castSegment(
            LivingEntity caster,
            @Nullable Vec3 requestedDirection,
            boolean spendHealth,
            boolean continuousMotion) {
        // Position reported by every failure result.
        Vec3 fallback = caster == null ? Vec3.f_82478_ : caster.m_20182_();
        if (caster == null || !caster.m_6084_() || caster.m_213877_() || !(caster.m_9236_() instanceof ServerLevel level)) {
            return failure(fallback, StopReason.INVALID_CASTER);
        }
        if (spendHealth && !hasEnoughHealth(caster)) {
            return failure(fallback, StopReason.INSUFFICIENT_HEALTH);
        }
        if (TimeStasisHandler.isEntityStopped(caster)) {
            return failure(fallback, StopReason.CASTER_STOPPED);
        }
        if (!isCasterControllableDuringDash(caster)) {
            return failure(fallback, StopReason.CASTER_LOCKED);
        }
        // An ongoing flame dash also blocks a new blood dash.
        if (activeDash(caster) != null || FlameDashHandler.isDashing(caster)) {
            return failure(fallback, StopReason.ALREADY_DASHING);
        }
        Vec3 direction = FlameDashGeometry.safeDirection(requestedDirection);
        if (direction == null) {
            return failure(fallback, StopReason.INVALID_DIRECTION);
        }

        BloodShadowDashEntity dash = ModEntities.BLOOD_SHADOW_DASH.get().m_20615_(level);
        if (dash == null) {
            return failure(fallback, StopReason.SPAWN_REJECTED);
        }
        // Damage is fixed at cast time and stored on the dash as the attempted damage for every
        // path hit.
        float damage = SpellScalingHelper.scaledDamageFloat(
                caster,
                Spell.BLOOD_SHADOW_DASH,
                Spell.BLOOD_SHADOW_DASH.damage());
        dash.configure(caster, caster.m_20182_(), direction, nextVisualSeed(caster), damage);
        if (continuousMotion) {
            dash.enableContinuousMotionProfile();
        }
        // If the level refuses the entity it is discarded, so no configured dash is left outside
        // the level.
        if (!level.m_7967_(dash)) {
            dash.m_146870_();
            return failure(fallback, StopReason.SPAWN_REJECTED);
        }
        // The join event may already have registered this dash; registering the same dash again
        // only re-adds the same set and map entries.
        registerEffect(level, dash);
        if (spendHealth) {
            caster.m_21153_(caster.m_21223_() - healthCost(caster));
            caster.f_19864_ = true;
        }
        // A fresh paid cast ends any earlier hold session; held continuations pass spendHealth
        // false and keep theirs.
        if (spendHealth && caster instanceof ServerPlayer player) {
            clearPlayerHold(player);
        }
        // Snaps the caster to the dash's position at once so it does not move before the first
        // advance.
        holdCasterAtDashPosition(dash, caster);
        if (caster instanceof ServerPlayer player) {
            VoidStepHandler.cancelMovementForFlameDash(player);
        }
        playStartSounds(level, caster, dash.start());
        return new CastResult(true, fallback, StopReason.IN_PROGRESS, dash);
    }

    /**
     * Moves the dash toward the distance its profile sets for targetActiveAge, resolving
     * collisions through resolveMovement. Travel distance becomes the target when the step
     * finished, otherwise the previous distance plus the forward part of the real displacement,
     * capped at the target. Example: previous 3.0, target 5.0, and a blocked end 1.2 blocks ahead
     * along direction gives 4.2. The returned distance is the sum of leg lengths, which can exceed
     * forward progress when a route climbs and drops.
     */
    public static DashStep advanceDash(
            ServerLevel level,
            BloodShadowDashEntity dash,
            LivingEntity caster,
            int targetActiveAge
    ) {
        holdCasterAtDashPosition(dash, caster);
        double previousDistance = dash.travelDistance();
        double targetDistance = dash.targetTravelDistance(targetActiveAge);
        // Ages that add no distance return early with no movement and no damage.
        double requestedStep = Math.max(0.0D, targetDistance - previousDistance);
        if (requestedStep <= CONTACT_EPSILON) {
            return new DashStep(0.0D, StopReason.IN_PROGRESS, null);
        }

        Vec3 direction = dash.direction();
        Vec3 previousPosition = dash.m_20182_();
        MovementResolution movement = resolveMovement(level, caster, previousPosition, direction, requestedStep);
        boolean completedStep = movement.stopReason() == StopReason.IN_PROGRESS;
        double newTravelDistance = completedStep
                ? targetDistance
                : Math.min(
                        targetDistance,
                        previousDistance + Math.max(
                                0.0D,
                                movement.end().m_82546_(previousPosition).m_82526_(direction)));
        dash.updateTravelState(newTravelDistance, movement.end(), movement.waypoints(), targetActiveAge);
        // The caster follows the dash position that updateTravelState just set.
        moveCasterTo(caster, dash.m_20182_());

        double movedDistance = 0.0D;
        Vec3 segmentStart = previousPosition;
        for (Vec3 waypoint : movement.waypoints()) {
            double length = segmentStart.m_82554_(waypoint);
            if (length > CONTACT_EPSILON) {
                applyPathDamageSegment(level, caster, dash, segmentStart, waypoint);
                movedDistance += length;
            }
            segmentStart = waypoint;
        }
        // Covers a final leg when the waypoint list does not end exactly at the end point,
        // including when the list is empty.
        if (segmentStart.m_82557_(movement.end()) > CONTACT_EPSILON) {
            applyPathDamageSegment(level, caster, dash, segmentStart, movement.end());
            movedDistance += segmentStart.m_82554_(movement.end());
        }

        // The travel sound plays once, on the call for active age 3.
        if (targetActiveAge == 3) {
            playTravelSound(level, caster, dash.m_20182_());
        }
        return new DashStep(movedDistance, movement.stopReason(), movement.domeHit());
    }

    /**
     * Plans one step. A grounded caster aiming downward is flattened to a horizontal move of the
     * same length, so (3,-4,0) becomes (5,0,0). Then, in order: refuse unloaded chunks, stop at a
     * dome that comes first, move straight if nothing blocks, try each step-up height when
     * grounded and not aiming steeply down, try an axis slide, and otherwise stop short of the
     * block.
     */
    private static MovementResolution resolveMovement(
            ServerLevel level,
            LivingEntity caster,
            Vec3 start,
            Vec3 direction,
            double distance
    ) {
        Vec3 desired = direction.m_82490_(distance);
        net.minecraft.world.phys.AABB startBox = caster.m_20191_();
        boolean supported = FlameDashGeometry.isSupported(level, caster, startBox);
        if (supported && desired.f_82480_ < 0.0D && horizontalLengthSqr(desired) > CONTACT_EPSILON) {
            Vec3 horizontal = new Vec3(desired.f_82479_, 0.0D, desired.f_82481_).m_82541_();
            desired = horizontal.m_82490_(distance);
        }
        // An unloaded route is reported as SOLID_BLOCK with no movement and no waypoints.
        if (!areRouteChunksLoaded(level, startBox, desired)) {
            return new MovementResolution(start, List.of(), StopReason.SOLID_BLOCK, null);
        }
        double blockFraction = FlameDashGeometry.safeBoxPathFraction(level, caster, startBox, desired);
        SectProtectionDomeHandler.BarrierHit directDome = findMovementDome(level, caster, startBox, desired);
        double domeFraction = directDome == null ? Double.POSITIVE_INFINITY : directDome.fraction();
        if (directDome != null && domePrecedesBlock(blockFraction, domeFraction)) {
            return stoppedAtSafeFraction(level, caster, start, startBox, desired, StopReason.SECT_DOME, directDome);
        }

        if (blockFraction >= 1.0D - CONTACT_EPSILON) {
            return settleAfterMovement(level, caster, start, startBox, desired, supported);
        }

        // Step-ups need ground support, some horizontal motion, and a vertical part above -0.35
        // for this step.
        if (supported && horizontalLengthSqr(desired) > CONTACT_EPSILON && desired.f_82480_ > -0.35D) {
            for (double height : STEP_UP_HEIGHTS) {
                MovementResolution stepped = tryStepRoute(level, caster, start, startBox, desired, height);
                if (stepped != null) {
                    return stepped;
                }
            }
        }

        MovementResolution slide = tryBestAxisSlide(level, caster, start, startBox, desired, supported);
        if (slide != null) {
            return slide;
        }
        return stoppedAtSafeFraction(level, caster, start, startBox, desired, StopReason.SOLID_BLOCK, null);
    }

    /**
     * Applies the clear direct move. For a grounded, nearly level move (vertical part at most
     * 0.15), it also lowers the box onto ground found within TERRAIN_SETTLE_DISTANCE. Example:
     * ground 0.5 below the moved box gives waypoints directEnd, then directEnd lowered by 0.5. A
     * dome in the drop path stops the drop BARRIER_BACKOFF short of the dome.
     */
    private static MovementResolution settleAfterMovement(
            ServerLevel level,
            LivingEntity caster,
            Vec3 start,
            net.minecraft.world.phys.AABB startBox,
            Vec3 desired,
            boolean supported
    ) {
        Vec3 directEnd = start.m_82549_(desired);
        if (!supported || Math.abs(desired.f_82480_) > 0.15D) {
            return new MovementResolution(directEnd, List.of(directEnd), StopReason.IN_PROGRESS, null);
        }
        // Settle the full collision box downward so a grounded caster does not stay floating
        // after moving off a ledge.
        net.minecraft.world.phys.AABB movedBox = startBox.m_82383_(desired);
        double drop = supportedDrop(level, caster, movedBox, TERRAIN_SETTLE_DISTANCE);
        // No drop means the box already rests on something or no ground was found within range.
        if (drop <= CONTACT_EPSILON) {
            return new MovementResolution(directEnd, List.of(directEnd), StopReason.IN_PROGRESS, null);
        }
        Vec3 down = new Vec3(0.0D, -drop, 0.0D);
        SectProtectionDomeHandler.BarrierHit dome = findMovementDome(level, caster, movedBox, down);
        if (dome != null) {
            double safeDrop = Math.max(0.0D, drop * dome.fraction() - BARRIER_BACKOFF);
            Vec3 end = directEnd.m_82520_(0.0D, -safeDrop, 0.0D);
            return new MovementResolution(end, List.of(directEnd, end), StopReason.SECT_DOME, dome);
        }
        Vec3 settled = directEnd.m_82520_(0.0D, -drop, 0.0D);
        return new MovementResolution(settled, List.of(directEnd, settled), StopReason.IN_PROGRESS, null);
    }

    /**
     * Tries rising by height, moving the full desired offset at that height, then dropping by up
     * to height plus TERRAIN_SETTLE_DISTANCE. Returns null whenever blocks stop the rise or the
     * forward move, so the caller can try the next height or a slide. Domes end the route with
     * SECT_DOME instead. Waypoints run raised point, elevated end, final end.
     */
    @Nullable
    private static MovementResolution tryStepRoute(
            ServerLevel level,
            LivingEntity caster,
            Vec3 start,
            net.minecraft.world.phys.AABB startBox,
            Vec3 desired,
            double height
    ) {
        Vec3 up = new Vec3(0.0D, height, 0.0D);
        if (!areRouteChunksLoaded(level, startBox, up)) {
            return null;
        }
        double upBlockFraction = FlameDashGeometry.safeBoxPathFraction(level, caster, startBox, up);
        SectProtectionDomeHandler.BarrierHit upDome = findMovementDome(level, caster, startBox, up);
        // A dome on the way up ends the route here; it is not handed on to the next height.
        if (upDome != null && domePrecedesBlock(upBlockFraction, upDome.fraction())) {
            return stoppedAtSafeFraction(level, caster, start, startBox, up, StopReason.SECT_DOME, upDome);
        }
        if (upBlockFraction < 1.0D - CONTACT_EPSILON) {
            return null;
        }

        net.minecraft.world.phys.AABB raisedBox = startBox.m_82383_(up);
        if (!areRouteChunksLoaded(level, raisedBox, desired)) {
            return null;
        }
        double forwardBlockFraction =
                FlameDashGeometry.safeBoxPathFraction(level, caster, raisedBox, desired);
        SectProtectionDomeHandler.BarrierHit forwardDome =
                findMovementDome(level, caster, raisedBox, desired);
        Vec3 raised = start.m_82549_(up);
        if (forwardDome != null && domePrecedesBlock(forwardBlockFraction, forwardDome.fraction())) {
            MovementResolution stopped =
                    stoppedAtSafeFraction(level, caster, raised, raisedBox, desired, StopReason.SECT_DOME, forwardDome);
            // The raised point is put first so the damage legs include the climb.
            List<Vec3> route = new java.util.ArrayList<>();
            route.add(raised);
            route.addAll(stopped.waypoints());
            return new MovementResolution(
                    stopped.end(),
                    List.copyOf(route),
                    stopped.stopReason(),
                    stopped.domeHit());
        }
        if (forwardBlockFraction < 1.0D - CONTACT_EPSILON) {
            return null;
        }

        Vec3 elevatedEnd = raised.m_82549_(desired);
        net.minecraft.world.phys.AABB elevatedBox = raisedBox.m_82383_(desired);
        // The larger search depth lets the caster come back down to its starting height plus the
        // usual settle distance; for a 0.625 step that is 1.875.
        double drop = supportedDrop(level, caster, elevatedBox, height + TERRAIN_SETTLE_DISTANCE);
        Vec3 down = new Vec3(0.0D, -drop, 0.0D);
        // The dome search is skipped when there is no drop to make.
        SectProtectionDomeHandler.BarrierHit downDome =
                drop <= CONTACT_EPSILON ? null : findMovementDome(level, caster, elevatedBox, down);
        if (downDome != null) {
            double safeDrop = Math.max(0.0D, drop * downDome.fraction() - BARRIER_BACKOFF);
            Vec3 end = elevatedEnd.m_82520_(0.0D, -safeDrop, 0.0D);
            return new MovementResolution(end, List.of(raised, elevatedEnd, end), StopReason.SECT_DOME, downDome);
        }
        // With a zero drop the end stays at the elevated point.
        Vec3 end = elevatedEnd.m_82549_(down);
        return new MovementResolution(end, List.of(raised, elevatedEnd, end), StopReason.IN_PROGRESS, null);
    }

    /**
     * For nearly level horizontal moves, tries x then z and z then x, and keeps the route whose
     * end has the larger dot product with desired. On a tie it keeps x then z. Either route may be
     * null when it makes no progress.
     */
    @Nullable
    private static MovementResolution tryBestAxisSlide(
            ServerLevel level,
            LivingEntity caster,
            Vec3 start,
            net.minecraft.world.phys.AABB startBox,
            Vec3 desired,
            boolean supported
    ) {
        if (horizontalLengthSqr(desired) <= CONTACT_EPSILON || Math.abs(desired.f_82480_) > 0.15D) {
            return null;
        }
        MovementResolution xThenZ = tryAxisRoute(
                level,
                caster,
                start,
                startBox,
                new Vec3(desired.f_82479_, 0.0D, 0.0D),
                new Vec3(0.0D, 0.0D, desired.f_82481_),
                supported);
        MovementResolution zThenX = tryAxisRoute(
                level,
                caster,
                start,
                startBox,
                new Vec3(0.0D, 0.0D, desired.f_82481_),
                new Vec3(desired.f_82479_, 0.0D, 0.0D),
                supported);
        if (xThenZ == null) {
            return zThenX;
        }
        if (zThenX == null) {
            return xThenZ;
        }
        double xProgress = xThenZ.end().m_82546_(start).m_82526_(desired);
        double zProgress = zThenX.end().m_82546_(start).m_82526_(desired);
        return xProgress >= zProgress ? xThenZ : zThenX;
    }

    /**
     * Moves along first, then second. Each leg is clipped to the fraction safeBoxPathFraction
     * allows, capped at the full leg, and zero-length or fully blocked legs are skipped. Example:
     * desired (2,0,2) with x clear and z blocked at fraction 0.25 ends at start plus (2,0,0.5). A
     * dome ahead of the block on any leg stops the route with SECT_DOME. The result is null when
     * the cursor never left start; otherwise a grounded caster is settled like a direct move.
     */
    @Nullable
    private static MovementResolution tryAxisRoute(
            ServerLevel level,
            LivingEntity caster,
            Vec3 start,
            net.minecraft.world.phys.AABB startBox,
            Vec3 first,
            Vec3 second,
            boolean supported
    ) {
        List<Vec3> route = new java.util.ArrayList<>();
        Vec3 cursor = start;
        net.minecraft.world.phys.AABB box = startBox;
        for (Vec3 requested : List.of(first, second)) {
            if (requested.m_82556_() <= CONTACT_EPSILON) {
                continue;
            }
            if (!areRouteChunksLoaded(level, box, requested)) {
                return null;
            }
            double fraction = FlameDashGeometry.safeBoxPathFraction(level, caster, box, requested);
            SectProtectionDomeHandler.BarrierHit dome = findMovementDome(level, caster, box, requested);
            if (dome != null && domePrecedesBlock(fraction, dome.fraction())) {
                MovementResolution stopped =
                        stoppedAtSafeFraction(level, caster, cursor, box, requested, StopReason.SECT_DOME, dome);
                route.addAll(stopped.waypoints());
                return new MovementResolution(
                        stopped.end(),
                        List.copyOf(route),
                        StopReason.SECT_DOME,
                        dome);
            }
            if (fraction <= CONTACT_EPSILON) {
                continue;
            }
            // Unlike stoppedAtSafeFraction, the clipped leg keeps no BARRIER_BACKOFF distance.
            Vec3 applied = requested.m_82490_(Math.min(1.0D, fraction));
            cursor = cursor.m_82549_(applied);
            box = box.m_82383_(applied);
            route.add(cursor);
        }
        if (cursor.m_82557_(start) <= CONTACT_EPSILON) {
            return null;
        }
        if (supported) {
            double drop = supportedDrop(level, caster, box, TERRAIN_SETTLE_DISTANCE);
            if (drop > CONTACT_EPSILON) {
                Vec3 down = new Vec3(0.0D, -drop, 0.0D);
                SectProtectionDomeHandler.BarrierHit dome = findMovementDome(level, caster, box, down);
                if (dome != null) {
                    double safeDrop = Math.max(0.0D, drop * dome.fraction() - BARRIER_BACKOFF);
                    Vec3 end = cursor.m_82520_(0.0D, -safeDrop, 0.0D);
                    // Avoids a duplicate waypoint when the shortened drop is effectively zero.
                    if (route.isEmpty() || route.get(route.size() - 1).m_82557_(end) > CONTACT_EPSILON) {
                        route.add(end);
                    }
                    return new MovementResolution(end, List.copyOf(route), StopReason.SECT_DOME, dome);
                }
                cursor = cursor.m_82549_(down);
                route.add(cursor);
            }
        }
        return new MovementResolution(cursor, List.copyOf(route), StopReason.IN_PROGRESS, null);
    }

    /**
     * Moves along requested up to the collision point minus BARRIER_BACKOFF, using the dome's
     * fraction for dome stops and the block fraction otherwise. Example: a 2.0-long move blocked
     * at fraction 0.75 hits at 1.5 and stops at 1.0. A hit closer than 0.5 leaves the caster at
     * start with no waypoints.
     */
    private static MovementResolution stoppedAtSafeFraction(
            ServerLevel level,
            LivingEntity caster,
            Vec3 start,
            net.minecraft.world.phys.AABB startBox,
            Vec3 requested,
            StopReason reason,
            @Nullable SectProtectionDomeHandler.BarrierHit dome
    ) {
        double length = requested.m_82553_();
        if (length <= CONTACT_EPSILON) {
            return new MovementResolution(start, List.of(), reason, dome);
        }
        double collisionFraction = reason == StopReason.SECT_DOME && dome != null
                ? dome.fraction()
                : FlameDashGeometry.safeBoxPathFraction(level, caster, startBox, requested);
        double safeDistance = Math.max(0.0D, Math.min(length, collisionFraction * length) - BARRIER_BACKOFF);
        Vec3 end = start.m_82549_(requested.m_82490_(safeDistance / length));
        return new MovementResolution(
                end,
                safeDistance > CONTACT_EPSILON ? List.of(end) : List.of(),
                reason,
                dome);
    }

    /**
     * Lowers the box in 1/16-block steps up to maximum and returns the last offset at which
     * isSafeBox still passed before the first failure. Example: with maximum 1.25 and the check
     * failing first at 0.5625, it returns 0.5. It returns 0 both when the first step already fails
     * and when every step to maximum passes, so a caster over a deeper gap is not lowered.
     */
    private static double supportedDrop(
            ServerLevel level,
            LivingEntity caster,
            net.minecraft.world.phys.AABB startBox,
            double maximum
    ) {
        double previous = 0.0D;
        // The epsilon lets the last step land on maximum despite floating-point sums; clamped
        // keeps any step from going past it.
        for (double distance = 0.0625D; distance <= maximum + CONTACT_EPSILON; distance += 0.0625D) {
            double clamped = Math.min(maximum, distance);
            if (!FlameDashGeometry.isSafeBox(
                    level,
                    caster,
                    startBox.m_82386_(0.0D, -clamped, 0.0D))) {
                return previous;
            }
            previous = clamped;
        }
        return 0.0D;
    }

    /**
     * Looks for a sect barrier on the line travelled by the box centre, with a reach radius of
     * half the larger of the caster's two size values. Zero-length moves return null.
     */
    @Nullable
    private static SectProtectionDomeHandler.BarrierHit findMovementDome(
            ServerLevel level,
            LivingEntity caster,
            net.minecraft.world.phys.AABB startBox,
            Vec3 movement
    ) {
        if (movement.m_82556_() <= CONTACT_EPSILON) {
            return null;
        }
        Vec3 centerStart = startBox.m_82399_();
        Vec3 centerEnd = centerStart.m_82549_(movement);
        double reachRadius = Math.max(caster.m_20205_() * 0.5D, caster.m_20206_() * 0.5D);
        return SectProtectionDomeHandler.findLivingMovementBarrier(
                level, caster, centerStart, centerEnd, reachRadius);
    }

    /**
     * Checks every chunk column the swept box touches by probing each chunk's centre column at the
     * box's lowest y. Example: x from -3.2 to 5.0 floors to -4 and 5, giving chunk x -1 and 0.
     */
    private static boolean areRouteChunksLoaded(
            ServerLevel level,
            net.minecraft.world.phys.AABB startBox,
            Vec3 movement
    ) {
        // Unloaded chunks report no collisions or domes, so never move through them.
        net.minecraft.world.phys.AABB swept = startBox.m_82367_(startBox.m_82383_(movement));
        int minChunkX = Mth.m_14107_(swept.f_82288_) >> 4;
        int maxChunkX = Mth.m_14107_(swept.f_82291_) >> 4;
        int minChunkZ = Mth.m_14107_(swept.f_82290_) >> 4;
        int maxChunkZ = Mth.m_14107_(swept.f_82293_) >> 4;
        int y = Mth.m_14107_(swept.f_82289_);
        for (int chunkX = minChunkX; chunkX <= maxChunkX; chunkX++) {
            for (int chunkZ = minChunkZ; chunkZ <= maxChunkZ; chunkZ++) {
                if (!level.m_46805_(new BlockPos((chunkX << 4) + 8, y, (chunkZ << 4) + 8))) {
                    return false;
                }
            }
        }
        return true;
    }

    private static double horizontalLengthSqr(Vec3 value) {
        return value.f_82479_ * value.f_82479_ + value.f_82481_ * value.f_82481_;
    }

    /**
     * Example: a block at 0.6 and a dome at 0.5 gives true, a block at 0.4 and a dome at 0.5 gives
     * false, and with no block hit (1.0) any dome wins.
     */
    private static boolean domePrecedesBlock(double blockFraction, double domeFraction) {
        // The dome wins when no block is hit or when it is reached strictly before the block.
        return blockFraction >= 1.0D - CONTACT_EPSILON
                || domeFraction + CONTACT_EPSILON < blockFraction;
    }

    /**
     * Exposes the dome-versus-block rule unchanged for game tests.
     */
    public static boolean domePrecedesBlockForGameTest(double blockFraction, double domeFraction) {
        return domePrecedesBlock(blockFraction, domeFraction);
    }

    /**
     * Ends a dash. It drops the owner's mapping only if the mapping still points at this dash,
     * snaps the caster to the dash's final position, and shows a ripple for dome stops. For a
     * player still holding after a COMPLETED stop, it tries to chain a continuation; any other
     * outcome ends the hold. The dash is then told whether a continuation started.
     */
    public static void onDashCompleted(
            ServerLevel level,
            BloodShadowDashEntity dash,
            LivingEntity caster,
            StopReason reason,
            @Nullable SectProtectionDomeHandler.BarrierHit domeHit
    ) {
        // Removing the mapping before the continuation attempt keeps activeDash from handing this
        // dash to castSegment's ALREADY_DASHING check.
        ACTIVE_DASHES.remove(caster.m_20148_(), dash);
        moveCasterTo(caster, dash.m_20182_());
        if (reason == StopReason.SECT_DOME && domeHit != null) {
            SectProtectionDomeHandler.spawnBarrierRipple(level, domeHit.hitPos());
        }
        boolean continued = false;
        if (caster instanceof ServerPlayer player) {
            if (reason == StopReason.COMPLETED && isPlayerHolding(player)) {
                continued = tryStartHeldContinuation(player);
                if (!continued) {
                    clearPlayerHold(player);
                }
            } else {
                clearPlayerHold(player);
            }
        }
        dash.setInternalContinuation(continued);
    }

    /**
     * Slows valid targets whose box, grown by MIST_RADIUS, meets any leg of the recorded route,
     * scanning the route's bounds grown by 2. A target is skipped when the line from the nearest
     * route point to its centre is blocked, when a personal spirit shield could intercept a direct
     * hit, or when sect rules forbid the effect. Nothing runs while the mist is inactive or the
     * route has no non-zero leg.
     */
    public static void tickBloodMist(ServerLevel level, BloodShadowDashEntity dash, LivingEntity owner, int mistAge) {
        List<Vec3> route = dash.routePoints();
        if (!dash.isMistActive() || !routeHasLength(route)) {
            return;
        }
        net.minecraft.world.phys.AABB scan = routeBounds(route).m_82400_(2.0D);
        for (LivingEntity target : level.m_6443_(LivingEntity.class, scan, entity ->
                isCombatValidTarget(owner, entity) && isInsideRoute(entity, route, MIST_RADIUS))) {
            Vec3 contact = closestPointOnRoute(route, FlameDashGeometry.centerOf(target));
            if (!hasOpenOffensiveSegment(level, owner, contact, FlameDashGeometry.centerOf(target))
                    || PersonalSpiritShieldHandler.canInterceptDirectHit(target)
                    || !SectCombatHandler.canApplyOffensiveEffect(owner, target)) {
                continue;
            }
            // Short slow that is refreshed every tick while the target stays inside the mist.
            target.m_7292_(new MobEffectInstance(
                    ModEffects.BLOOD_MIST_SLOW.get(),
                    MIST_EFFECT_REFRESH_TICKS,
                    0,
                    false,
                    false,
                    false));
        }
    }

    /**
     * Keeps a dashing entity pinned to its dash so movement from other sources between advances is
     * undone.
     */
    @SubscribeEvent
    public static void onLivingTick(LivingEvent.LivingTickEvent event) {
        LivingEntity living = event.getEntity();
        if (living.m_9236_().f_46443_) {
            return;
        }
        BloodShadowDashEntity dash = activeDash(living);
        if (dash != null) {
            holdCasterAtDashPosition(dash, living);
        }
        if (living instanceof ServerPlayer player) {
            isPlayerHolding(player); // Opportunistically expires stale hold timers.
        }
    }

    @SubscribeEvent
    public static void onLivingFall(net.minecraftforge.event.entity.living.LivingFallEvent event) {
        if (event.getEntity().m_9236_().f_46443_) {
            return;
        }
        if (isDashing(event.getEntity())) {
            // No fall damage while the dash carries the caster.
            event.setCanceled(true);
            // Resetting the fall counter keeps distance gathered during the dash from counting
            // toward a later landing.
            event.getEntity().f_19789_ = 0.0F;
        }
    }

    /**
     * Registers each dash entity that enters a server level. A refused registration (inactive
     * effect, wrong level, or a second live dash for the same owner) unregisters, expires and
     * discards the entity, then cancels the join.
     */
    @SubscribeEvent
    public static void onEntityJoin(EntityJoinLevelEvent event) {
        if (!(event.getLevel() instanceof ServerLevel level)
                || !(event.getEntity() instanceof BloodShadowDashEntity dash)) {
            return;
        }
        if (!registerEffect(level, dash)) {
            // Another active dash of the same owner is already registered; discard this one.
            unregisterEffect(level, dash);
            dash.expire(BloodShadowDashEntity.ExpirationReason.MANUAL);
            if (!dash.m_213877_()) {
                dash.m_146870_();
            }
            event.setCanceled(true);
        }
    }

    /**
     * Unregistering also clears the owner's hold when this dash was the owner's active one.
     */
    @SubscribeEvent
    public static void onEntityLeave(EntityLeaveLevelEvent event) {
        if (!(event.getLevel() instanceof ServerLevel level)
                || !(event.getEntity() instanceof BloodShadowDashEntity dash)) {
            return;
        }
        unregisterEffect(level, dash);
    }

    /**
     * Death, logout and dimension change all clear the hold and expire every tracked effect of
     * that entity in any dimension, lingering mist included.
     */
    @SubscribeEvent
    public static void onLivingDeath(LivingDeathEvent event) {
        clearPlayerHold(event.getEntity().m_20148_());
        removeEffectsForOwner(event.getEntity().m_20148_(), BloodShadowDashEntity.ExpirationReason.OWNER_LOST);
    }

    @SubscribeEvent
    public static void onPlayerLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        clearPlayerHold(event.getEntity().m_20148_());
        removeEffectsForOwner(event.getEntity().m_20148_(), BloodShadowDashEntity.ExpirationReason.OWNER_LOST);
    }

    @SubscribeEvent
    public static void onPlayerChangedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        clearPlayerHold(event.getEntity().m_20148_());
        removeEffectsForOwner(event.getEntity().m_20148_(), BloodShadowDashEntity.ExpirationReason.OWNER_LOST);
    }

    /**
     * Forgets dashes tracked for the unloading dimension without expiring them, and ends their
     * owners' holds.
     */
    @SubscribeEvent
    public static void onLevelUnload(LevelEvent.Unload event) {
        if (event.getLevel() instanceof ServerLevel level) {
            clearDimensionCaches(level.m_46472_());
        }
    }

    /**
     * The maps are static and outlive a server instance, so they are emptied when it stops.
     */
    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        ACTIVE_EFFECTS.clear();
        ACTIVE_DASHES.clear();
        PLAYER_HOLD_EXPIRES_AT_GAME_TIME.clear();
        PLAYER_HOLD_DIRECTION.clear();
        PLAYER_HOLD_MASK.clear();
    }

    /**
     * Same as the three-argument form with a zero mask.
     */
    public static boolean setPlayerHolding(ServerPlayer player, boolean holding) {
        return setPlayerHolding(player, holding, (byte) 0);
    }

    /**
     * Starts or restarts a hold session: the expiry becomes now plus PLAYER_HOLD_TTL_TICKS, and
     * the resolved direction and sanitized mask are stored. It is refused, with any hold cleared,
     * when isValidPlayerHoldState fails, which includes having no active dash. Example: begun at
     * game time 100, the hold lapses at 106 unless refreshed.
     */
    public static boolean beginPlayerHoldSession(ServerPlayer player, byte directionMask) {
        if (!isValidPlayerHoldState(player)) {
            clearPlayerHold(player);
            return false;
        }
        UUID ownerId = player.m_20148_();
        PLAYER_HOLD_EXPIRES_AT_GAME_TIME.put(
                ownerId,
                player.m_284548_().m_46467_() + PLAYER_HOLD_TTL_TICKS);
        PLAYER_HOLD_DIRECTION.put(
                ownerId,
                EscapeTechniqueInput.resolveDirection(player, directionMask));
        PLAYER_HOLD_MASK.put(ownerId, EscapeTechniqueInput.sanitize(directionMask));
        return true;
    }

    /**
     * Releasing always succeeds and clears the session. Holding only refreshes an existing session
     * through updatePlayerHold, which also turns on the active dash's continuous profile.
     */
    public static boolean setPlayerHolding(
            ServerPlayer player, boolean holding, byte directionMask) {
        if (player == null) {
            return false;
        }
        if (!holding) {
            clearPlayerHold(player);
            return true;
        }
        return updatePlayerHold(player, directionMask, true);
    }

    /**
     * Refreshes a live session. It fails and clears state if the player is no longer valid, the
     * session is missing or has reached its expiry, or there is no active dash, so it cannot start
     * a session. On success the expiry moves to now plus PLAYER_HOLD_TTL_TICKS and the mask is
     * replaced.
     */
    private static boolean updatePlayerHold(
            ServerPlayer player, byte directionMask, boolean enableCruise) {
        if (!isValidPlayerHoldState(player)) {
            clearPlayerHold(player);
            return false;
        }
        UUID ownerId = player.m_20148_();
        long now = player.m_284548_().m_46467_();
        Long expiry = PLAYER_HOLD_EXPIRES_AT_GAME_TIME.get(ownerId);
        if (expiry == null || now >= expiry) {
            clearPlayerHold(ownerId);
            return false;
        }
        PLAYER_HOLD_EXPIRES_AT_GAME_TIME.put(ownerId, now + PLAYER_HOLD_TTL_TICKS);
        PLAYER_HOLD_MASK.put(ownerId, EscapeTechniqueInput.sanitize(directionMask));
        // A neutral input keeps the previous hold direction; only an explicit movement intent
        // replaces it.
        Vec3 explicitIntent = EscapeTechniqueInput.resolveMovementIntent(player, directionMask);
        if (explicitIntent.m_82556_() > CONTACT_EPSILON) {
            PLAYER_HOLD_DIRECTION.put(ownerId, explicitIntent);
        }
        BloodShadowDashEntity active = activeDash(player);
        if (active == null) {
            clearPlayerHold(ownerId);
            return false;
        }
        if (enableCruise) {
            active.enableContinuousMotionProfile();
        }
        return true;
    }

    /**
     * A hold is allowed only while the player is alive and present and already dashing, has this
     * spell learned and equipped as escape technique, and is not void-escaping or charging. The
     * player must also be able to deploy the spell in this dimension, be controllable, not be
     * blocked by the out-of-body state, and lack the frozen-meridian effect.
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
                && Spell.BLOOD_SHADOW_DASH.id().equals(data.getEquippedEscapeTechniqueId())
                && data.hasSpell(Spell.BLOOD_SHADOW_DASH)
                && !data.isVoidEscapeActive()
                && !data.isCharging()
                && InnerWorldDeploymentRules.canDeploy(player.m_9236_(), Spell.BLOOD_SHADOW_DASH)
                && isCasterControllableDuringDash(player)
                && !NascentSoulOutOfBodyHandler.blocksSpellCasting(player)
                && !player.m_21023_(ModEffects.MERIDIAN_FROZEN.get());
    }

    /**
     * True only while an expiry is stored and game time is still before it. An expired session, or
     * a dead or removed player, clears the stored state as a side effect.
     */
    public static boolean isPlayerHolding(ServerPlayer player) {
        if (player == null) {
            return false;
        }
        Long expiry = PLAYER_HOLD_EXPIRES_AT_GAME_TIME.get(player.m_20148_());
        if (expiry == null) {
            return false;
        }
        if (!player.m_6084_() || player.m_213877_() || player.m_284548_().m_46467_() >= expiry) {
            clearPlayerHold(player);
            return false;
        }
        return true;
    }

    public static void clearPlayerHold(@Nullable ServerPlayer player) {
        if (player != null) {
            clearPlayerHold(player.m_20148_());
        }
    }

    private static void clearPlayerHold(@Nullable UUID ownerId) {
        if (ownerId == null) {
            return;
        }
        PLAYER_HOLD_EXPIRES_AT_GAME_TIME.remove(ownerId);
        PLAYER_HOLD_DIRECTION.remove(ownerId);
        PLAYER_HOLD_MASK.remove(ownerId);
    }

    /**
     * Re-resolves the stored mask against the player each call; a non-zero result replaces the
     * stored hold direction and is returned.
     */
    @Nullable
    public static Vec3 liveSteeringDirection(ServerPlayer player) {
        if (player == null || !isPlayerHolding(player)) {
            return null;
        }
        Byte mask = PLAYER_HOLD_MASK.get(player.m_20148_());
        if (mask == null) {
            return null;
        }
        Vec3 intent = EscapeTechniqueInput.resolveMovementIntent(player, mask);
        if (intent.m_82556_() <= CONTACT_EPSILON) {
            // Null means no explicit input; the cached hold direction is left untouched.
            return null;
        }
        PLAYER_HOLD_DIRECTION.put(player.m_20148_(), intent);
        return intent;
    }

    /**
     * Chains the next dash segment for a held player. It rechecks the hold, escape technique and
     * lock conditions, requires qi for the spell's cost after technique multipliers, and needs a
     * finite, non-zero stored direction. The segment is cast without a health cost and with the
     * continuous profile. Qi is deducted and synced only after that cast succeeds, so a failed
     * cast costs nothing.
     */
    private static boolean tryStartHeldContinuation(ServerPlayer player) {
        CultivationData data = CultivationCapability.get(player).orElse(null);
        if (data == null
                || !isPlayerHolding(player)
                || data.isVoidEscapeActive()
                || data.isCharging()
                || !Spell.BLOOD_SHADOW_DASH.id().equals(data.getEquippedEscapeTechniqueId())
                || !data.hasSpell(Spell.BLOOD_SHADOW_DASH)
                || InnerWorldDeploymentRules.rejectPlayerIfForbidden(player, Spell.BLOOD_SHADOW_DASH)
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
                player, Spell.BLOOD_SHADOW_DASH, Spell.BLOOD_SHADOW_DASH.qiCost());
        if (data.getCurrentQi() < actualCost) {
            // Tells the player why the chain stopped, naming the spell as shown for the player's
            // realm.
            player.m_5661_(Component.m_237110_(
                    "message.teldavo_cultivation.cast.no_qi",
                    Spell.BLOOD_SHADOW_DASH.displayNameForRealm(data.getRealm())), true);
            return false;
        }
        Vec3 direction = PLAYER_HOLD_DIRECTION.get(player.m_20148_());
        if (direction == null
                || !Double.isFinite(direction.f_82479_)
                || !Double.isFinite(direction.f_82480_)
                || !Double.isFinite(direction.f_82481_)
                || direction.m_82556_() <= CONTACT_EPSILON) {
            return false;
        }
        BloodShadowDashHandler.CastResult continuation = castSegment(player, direction, false, true);
        if (!continuation.success()) {
            return false;
        }
        data.setCurrentQi(data.getCurrentQi() - actualCost);
        CapabilityEvents.syncToClient(player);
        return true;
    }

    /**
     * Looks up the owner's dash, and drops the entry along with the owner's hold when that dash
     * has stopped dashing or sits in a different level from the caster.
     */
    @Nullable
    public static BloodShadowDashEntity activeDash(LivingEntity caster) {
        if (caster == null) {
            return null;
        }
        BloodShadowDashEntity dash = ACTIVE_DASHES.get(caster.m_20148_());
        if (dash == null || !dash.isDashing() || dash.m_9236_() != caster.m_9236_()) {
            // The conditional remove leaves the entry alone if a different dash has replaced it.
            if (dash != null && ACTIVE_DASHES.remove(caster.m_20148_(), dash)) {
                clearPlayerHold(caster.m_20148_());
            }
            return null;
        }
        return dash;
    }

    public static boolean isDashing(LivingEntity caster) {
        return activeDash(caster) != null;
    }

    /**
     * Health must stay strictly above the threshold from BloodPathModifierHelper; reaching it
     * exactly is not enough.
     */
    public static boolean hasEnoughHealth(@Nullable LivingEntity caster) {
        return caster != null && caster.m_21223_() > minimumHealthExclusive(caster);
    }

    /**
     * Both the cost and the threshold start from HEALTH_COST and are adjusted per caster by
     * BloodPathModifierHelper.
     */
    public static float healthCost(@Nullable LivingEntity caster) {
        return BloodPathModifierHelper.healthCost(caster, Spell.BLOOD_SHADOW_DASH, HEALTH_COST);
    }

    public static float minimumHealthExclusive(@Nullable LivingEntity caster) {
        return BloodPathModifierHelper.minimumHealthExclusive(
                caster, Spell.BLOOD_SHADOW_DASH, HEALTH_COST);
    }

    /**
     * Lock checks shared by casting, holding and the hold state. Every caster must be alive,
     * present on a server level and free of soul, hook, spirit, water and ice restraints. Players
     * must also have cultivation data and pass the charging, void-escape, out-of-body,
     * frozen-meridian and deployment checks; other casters skip those.
     */
    public static boolean isCasterControllableDuringDash(LivingEntity caster) {
        if (caster == null
                || !caster.m_6084_()
                || caster.m_213877_()
                || !(caster.m_9236_() instanceof ServerLevel)
                || !SoulStateHandler.canOrdinaryAffect(caster, caster)
                || SoulHookHandler.isActionLocked(caster)
                || SpiritLockHandler.isEntityLocked(caster)
                || WaterPrisonHandler.isImprisoned(caster)
                || IceShellRestraintHandler.isRestrained(caster)) {
            return false;
        }
        if (caster instanceof ServerPlayer player) {
            CultivationData data = CultivationCapability.get(player).orElse(null);
            return data != null
                    && !data.isVoidEscapeActive()
                    && !data.isCharging()
                    && !NascentSoulOutOfBodyHandler.blocksSpellCasting(player)
                    && !player.m_21023_(ModEffects.MERIDIAN_FROZEN.get())
                    && InnerWorldDeploymentRules.canDeploy(
                            player.m_9236_(), Spell.BLOOD_SHADOW_DASH);
        }
        return true;
    }

    /**
     * Pins the caster to the dash entity while it is dashing. A drift beyond tolerance moves the
     * caster back; otherwise only its velocity and fall counter are cleared. Does nothing once the
     * dash has stopped.
     */
    public static void holdCasterAtDashPosition(BloodShadowDashEntity dash, LivingEntity caster) {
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

    /**
     * Fraction of the full dash distance reached by activeAge, clamped to 0..DASH_DURATION_TICKS.
     * Ages 1 to 3 give 0.22, 0.42 and 0.60; later ages add a geometric tail scaled so that age 10
     * reaches exactly 1.0. Example: age 4 gives 0.60 + 0.40 * (1 - 0.6) / (1 - 0.6^7), about
     * 0.765.
     */
    public static double cumulativeProgress(int activeAge) {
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
        int tailSteps = age - 3;
        double numerator = 1.0D - Math.pow(TAIL_DECAY, tailSteps);
        double denominator = 1.0D - Math.pow(TAIL_DECAY, TAIL_TICKS);
        return FAST_PHASE_FRACTION + TAIL_FRACTION * numerator / denominator;
    }

    /**
     * Distance fraction added at one age: age 1 gives 0.22, age 3 gives 0.18, and ages at or below
     * 0 give 0 because both calls clamp to 0.
     */
    public static double stepFraction(int activeAge) {
        return cumulativeProgress(activeAge) - cumulativeProgress(activeAge - 1);
    }

    /**
     * Even profile: 0.1 per age, clamped so it reaches 1.0 at DASH_DURATION_TICKS, making every
     * in-range step fraction 0.1.
     */
    public static double continuousCumulativeProgress(int activeAge) {
        int age = Math.max(0, Math.min(DASH_DURATION_TICKS, activeAge));
        return age * CONTINUOUS_STEP_FRACTION;
    }

    public static double continuousStepFraction(int activeAge) {
        return continuousCumulativeProgress(activeAge)
                - continuousCumulativeProgress(activeAge - 1);
    }

    /**
     * Tears down one level for tests. It expires registry entries and every loaded dash entity in
     * the level, removes owner mappings that point into the level, and clears the holds of all
     * owners found. Other dimensions are left alone.
     */
    public static void clearForGameTest(ServerLevel level) {
        if (level == null) {
            return;
        }
        Set<UUID> owners = ConcurrentHashMap.newKeySet();
        Set<BloodShadowDashEntity> effects = ACTIVE_EFFECTS.remove(level.m_46472_());
        if (effects != null) {
            // Iterates over a copy so the set is not changed underneath the loop.
            for (BloodShadowDashEntity dash : new java.util.ArrayList<>(effects)) {
                if (dash.ownerUuid() != null) {
                    owners.add(dash.ownerUuid());
                }
                dash.expire(BloodShadowDashEntity.ExpirationReason.MANUAL);
            }
        }
        // Dashes that never entered the registry are found by scanning the level's entities.
        List<Entity> loaded = new java.util.ArrayList<>();
        level.m_8583_().forEach(loaded::add);
        for (Entity entity : loaded) {
            if (entity instanceof BloodShadowDashEntity dash) {
                if (dash.ownerUuid() != null) {
                    owners.add(dash.ownerUuid());
                }
                dash.expire(BloodShadowDashEntity.ExpirationReason.MANUAL);
            }
        }
        ACTIVE_DASHES.forEach((ownerId, trackedDash) -> {
            if (trackedDash.m_9236_() == level) {
                owners.add(ownerId);
            }
        });
        ACTIVE_DASHES.entrySet().removeIf(entry -> entry.getValue().m_9236_() == level);
        owners.forEach(BloodShadowDashHandler::clearPlayerHold);
    }

    /**
     * Counts through effects(), which also prunes stale entries as a side effect.
     */
    public static int activeMistCountForGameTest(ServerLevel level) {
        return (int) effects(level).stream()
                .filter(BloodShadowDashEntity::isMistActive)
                .count();
    }

    public static int activeMistCountForOwnerForGameTest(ServerLevel level, UUID ownerId) {
        if (ownerId == null) {
            return 0;
        }
        return (int) effects(level).stream()
                .filter(BloodShadowDashEntity::isMistActive)
                .filter(dash -> ownerId.equals(dash.ownerUuid()))
                .count();
    }

    public static boolean isEffectTrackedForGameTest(ServerLevel level, BloodShadowDashEntity dash) {
        if (level == null || dash == null) {
            return false;
        }
        Set<BloodShadowDashEntity> effects = ACTIVE_EFFECTS.get(level.m_46472_());
        return effects != null && effects.contains(dash);
    }

    /**
     * Readiness check shared by canCast and canCastAtTarget; castSegment repeats these checks one
     * by one so it can report a reason.
     */
    private static boolean isCasterReady(LivingEntity caster) {
        return caster != null
                && caster.m_6084_()
                && !caster.m_213877_()
                && caster.m_9236_() instanceof ServerLevel
                && !TimeStasisHandler.isEntityStopped(caster)
                && isCasterControllableDuringDash(caster)
                && activeDash(caster) == null
                && !FlameDashHandler.isDashing(caster);
    }

    /**
     * Hits every valid target whose box, grown by PATH_DAMAGE_RADIUS, meets this leg, in travel
     * order along the leg with entity id breaking ties, so the order is deterministic. A target
     * passing the line-of-sight and sect checks is recorded once, whether shielded, hurt or
     * refused, and bleeding follows only an accepted hurt. Targets skipped by those checks are not
     * recorded, so a later leg can still reach them.
     */
    private static void applyPathDamageSegment(
            ServerLevel level,
            LivingEntity caster,
            BloodShadowDashEntity dash,
            Vec3 start,
            Vec3 end
    ) {
        // Legs shorter than tolerance are ignored, comparing the squared distance with
        // CONTACT_EPSILON.
        if (start.m_82557_(end) < CONTACT_EPSILON) {
            return;
        }
        net.minecraft.world.phys.AABB scan = new net.minecraft.world.phys.AABB(start, end)
                .m_82400_(3.0D);
        List<LivingEntity> candidates = level.m_6443_(LivingEntity.class, scan, candidate ->
                !dash.hasResolvedTarget(candidate.m_20148_())
                        && isCombatValidTarget(caster, candidate)
                        && isInsideRoute(candidate, start, end, PATH_DAMAGE_RADIUS));
        candidates.sort(java.util.Comparator
                .comparingDouble((LivingEntity candidate) -> FlameDashGeometry.segmentFraction(
                        start, end, FlameDashGeometry.centerOf(candidate)))
                .thenComparingInt(net.minecraft.world.entity.Entity::m_19879_));

        for (LivingEntity target : candidates) {
            // Rechecked because the filter ran before any hit in this loop was recorded.
            if (dash.hasResolvedTarget(target.m_20148_())) {
                continue;
            }
            Vec3 contact = FlameDashGeometry.closestPoint(start, end, FlameDashGeometry.centerOf(target));
            if (!hasOpenOffensiveSegment(level, caster, contact, FlameDashGeometry.centerOf(target))
                    || !SectCombatHandler.canApplyOffensiveEffect(caster, target)) {
                continue;
            }
            boolean shielded = PersonalSpiritShieldHandler.interceptDirectSpellHit(
                    target, contact, dash.attemptedDamage());
            boolean hurtAccepted = false;
            boolean bleedingApplied = false;
            if (!shielded) {
                hurtAccepted = target.m_6469_(SpellDamageSourceHelper.directSpell(caster), dash.attemptedDamage());
                if (hurtAccepted) {
                    bleedingApplied = BleedingHelper.apply(
                            target, caster, Spell.BLOOD_SHADOW_DASH, BLEEDING_LEVEL);
                }
            }
            dash.recordTargetHit(new TargetHit(
                    target.m_19879_(),
                    target.m_20148_(),
                    contact,
                    dash.attemptedDamage(),
                    shielded,
                    hurtAccepted,
                    bleedingApplied));
        }
    }

    /**
     * Combat filter shared by path damage, mist and canCastAtTarget. It excludes the caster
     * itself, other levels, dead, removed or stopped entities, friends of the caster, and targets
     * that the soul-state or sect rules forbid.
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
                && !com.teldavo.cultivation.entity.summon.SummonOwnerRules.isFriendlyTo(caster, target)
                && SoulStateHandler.canOrdinaryAffect(caster, target)
                && SectCombatHandler.canTargetOffensiveEffect(caster, target);
    }

    /**
     * The path is open when no solid block lies strictly before the end and any barrier found is a
     * personal shield or sits at the end; personal shields are handled by the damage step instead.
     */
    private static boolean hasOpenOffensiveSegment(ServerLevel level, LivingEntity caster, Vec3 start, Vec3 end) {
        BlockHitResult solid = FlameDashGeometry.firstSolidBlock(level, start, end, caster);
        if (solid != null && FlameDashGeometry.segmentFraction(start, end, solid.m_82450_()) < 1.0D - CONTACT_EPSILON) {
            return false;
        }
        SectProtectionDomeHandler.BarrierHit barrier =
                SectProtectionDomeHandler.findSpellBarrier(level, caster, start, end);
        return barrier == null
                || barrier.isPersonalShield()
                || barrier.fraction() >= 1.0D - CONTACT_EPSILON;
    }

    /**
     * True when either endpoint lies in the target's box grown by radius, or when the segment
     * crosses that box.
     */
    private static boolean isInsideRoute(LivingEntity target, Vec3 start, Vec3 end, double radius) {
        net.minecraft.world.phys.AABB expanded = target.m_20191_().m_82400_(radius + CONTACT_EPSILON);
        return expanded.m_82390_(start)
                || expanded.m_82390_(end)
                || expanded.m_82371_(start, end).isPresent();
    }

    /**
     * Needs at least two points; true if any consecutive leg meets the grown box.
     */
    private static boolean isInsideRoute(LivingEntity target, List<Vec3> route, double radius) {
        if (route == null || route.size() < 2) {
            return false;
        }
        for (int index = 1; index < route.size(); index++) {
            if (isInsideRoute(target, route.get(index - 1), route.get(index), radius)) {
                return true;
            }
        }
        return false;
    }

    /**
     * True only when at least one leg is longer than tolerance.
     */
    private static boolean routeHasLength(List<Vec3> route) {
        if (route == null || route.size() < 2) {
            return false;
        }
        for (int index = 1; index < route.size(); index++) {
            if (route.get(index - 1).m_82557_(route.get(index)) > CONTACT_EPSILON) {
                return true;
            }
        }
        return false;
    }

    /**
     * Expects a non-empty route; tickBloodMist calls it only after routeHasLength has passed.
     */
    private static net.minecraft.world.phys.AABB routeBounds(List<Vec3> route) {
        Vec3 first = route.get(0);
        net.minecraft.world.phys.AABB bounds = new net.minecraft.world.phys.AABB(first, first);
        for (int index = 1; index < route.size(); index++) {
            Vec3 point = route.get(index);
            bounds = bounds.m_82367_(new net.minecraft.world.phys.AABB(point, point));
        }
        return bounds;
    }

    /**
     * Starts from the first point and keeps the closest point found on any leg; an empty or null
     * route returns the query point itself.
     */
    private static Vec3 closestPointOnRoute(List<Vec3> route, Vec3 point) {
        if (route == null || route.isEmpty()) {
            return point;
        }
        Vec3 best = route.get(0);
        double bestDistance = best.m_82557_(point);
        for (int index = 1; index < route.size(); index++) {
            Vec3 candidate = FlameDashGeometry.closestPoint(route.get(index - 1), route.get(index), point);
            double distance = candidate.m_82557_(point);
            if (distance < bestDistance) {
                best = candidate;
                bestDistance = distance;
            }
        }
        return best;
    }

    /**
     * Moves the caster while keeping its facing: yaw and pitch are read first and written back
     * after the move. Velocity and the fall counter are then zeroed and two entity flags are
     * raised.
     */
    private static void moveCasterTo(LivingEntity caster, Vec3 position) {
        float yaw = caster.m_146908_();
        float pitch = caster.m_146909_();
        caster.m_6021_(position.f_82479_, position.f_82480_, position.f_82481_);
        if (caster.m_20182_().m_82557_(position) > CONTACT_EPSILON) {
            // The teleport did not land exactly; set the position directly.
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
     * Adds a dash to its dimension's set and, when it is dashing with an owner, to the owner map.
     * It refuses an inactive dash, one in another level, and a dashing one whose owner already has
     * a different live dash in this level. Past MAX_EFFECTS_PER_DIMENSION entries it expires the
     * non-dashing effect with the lowest entity id, or else the lowest-id other effect; the
     * expired effect stays listed until it leaves or effects() prunes it.
     */
    private static boolean registerEffect(ServerLevel level, BloodShadowDashEntity dash) {
        if (level == null || dash == null || dash.m_9236_() != level || !dash.isEffectActive()) {
            return false;
        }
        if (dash.isDashing() && dash.ownerUuid() != null) {
            BloodShadowDashEntity existing = ACTIVE_DASHES.get(dash.ownerUuid());
            if (existing != null
                    && existing != dash
                    && !existing.m_213877_()
                    && existing.isDashing()
                    && existing.m_9236_() == level) {
                return false;
            }
        }
        Set<BloodShadowDashEntity> effects = ACTIVE_EFFECTS.computeIfAbsent(level.m_46472_(), ignored -> ConcurrentHashMap.newKeySet());
        effects.add(dash);
        if (dash.isDashing() && dash.ownerUuid() != null) {
            ACTIVE_DASHES.put(dash.ownerUuid(), dash);
        }
        if (effects.size() > MAX_EFFECTS_PER_DIMENSION) {
            // Prefer removing a lingering mist over an actively dashing effect.
            effects.stream()
                    .filter(effect -> effect != dash && !effect.isDashing())
                    .min(java.util.Comparator.comparingInt(net.minecraft.world.entity.Entity::m_19879_))
                    .or(() -> effects.stream()
                            .filter(effect -> effect != dash)
                            .min(java.util.Comparator.comparingInt(net.minecraft.world.entity.Entity::m_19879_)))
                    .ifPresent(effect -> effect.expire(BloodShadowDashEntity.ExpirationReason.MANUAL));
        }
        return true;
    }

    /**
     * Drops the per-dimension set once it is empty, using a conditional remove so a set recreated
     * meanwhile is kept. The owner's hold is cleared only if this dash was the owner's active one.
     */
    private static void unregisterEffect(ServerLevel level, BloodShadowDashEntity dash) {
        Set<BloodShadowDashEntity> effects = ACTIVE_EFFECTS.get(level.m_46472_());
        if (effects != null) {
            effects.remove(dash);
            if (effects.isEmpty()) {
                ACTIVE_EFFECTS.remove(level.m_46472_(), effects);
            }
        }
        UUID ownerId = dash.ownerUuid();
        if (ownerId != null && ACTIVE_DASHES.remove(ownerId, dash)) {
            clearPlayerHold(ownerId);
        }
    }

    /**
     * Prunes removed, inactive or misplaced entries in place, then returns an unmodifiable copy.
     */
    private static List<BloodShadowDashEntity> effects(@Nullable ServerLevel level) {
        if (level == null) {
            return List.of();
        }
        Set<BloodShadowDashEntity> effects = ACTIVE_EFFECTS.get(level.m_46472_());
        if (effects == null) {
            return List.of();
        }
        effects.removeIf(effect -> effect.m_213877_() || !effect.isEffectActive() || effect.m_9236_() != level);
        return List.copyOf(effects);
    }

    /**
     * Expires the owner's effects in every dimension, then drops the owner mapping whatever dash
     * it holds; clearing the hold is left to the callers.
     */
    private static void removeEffectsForOwner(UUID ownerId, BloodShadowDashEntity.ExpirationReason reason) {
        if (ownerId == null) {
            return;
        }
        List<BloodShadowDashEntity> matches = new java.util.ArrayList<>();
        for (Set<BloodShadowDashEntity> effects : ACTIVE_EFFECTS.values()) {
            for (BloodShadowDashEntity dash : effects) {
                if (ownerId.equals(dash.ownerUuid())) {
                    matches.add(dash);
                }
            }
        }
        matches.forEach(dash -> dash.expire(reason));
        ACTIVE_DASHES.remove(ownerId);
    }

    /**
     * Owner mappings are removed only where they still point at a dash from this dimension.
     */
    private static void clearDimensionCaches(ResourceKey<Level> dimension) {
        Set<BloodShadowDashEntity> removed = ACTIVE_EFFECTS.remove(dimension);
        if (removed == null) {
            return;
        }
        for (BloodShadowDashEntity dash : removed) {
            UUID ownerId = dash.ownerUuid();
            if (ownerId != null) {
                ACTIVE_DASHES.remove(ownerId, dash);
                clearPlayerHold(ownerId);
            }
        }
    }

    private static int nextVisualSeed(@Nullable LivingEntity caster) {
        int seed = caster == null
                ? NON_ZERO_SEED_FALLBACK
                : caster.m_217043_().m_188502_();
        return seed == 0 ? NON_ZERO_SEED_FALLBACK : seed;
    }

    private static CastResult failure(Vec3 position, StopReason reason) {
        return new CastResult(false, position, reason, null);
    }

    /**
     * Player casters play under the player sound category; all other casters play under the
     * hostile one.
     */
    private static void playStartSounds(ServerLevel level, LivingEntity caster, Vec3 start) {
        SoundSource source = caster instanceof net.minecraft.world.entity.player.Player
                ? SoundSource.PLAYERS
                : SoundSource.HOSTILE;
        level.m_6263_(null, start.f_82479_, start.f_82480_, start.f_82481_,
                SoundEvents.f_12558_, source, 0.55F, 0.62F);
        level.m_6263_(null, start.f_82479_, start.f_82480_, start.f_82481_,
                SoundEvents.f_12517_, source, 0.44F, 0.72F);
    }

    /**
     * Uses the same category rule as the start sounds.
     */
    private static void playTravelSound(ServerLevel level, LivingEntity caster, Vec3 position) {
        level.m_6263_(null, position.f_82479_, position.f_82480_, position.f_82481_,
                SoundEvents.f_12230_,
                caster instanceof net.minecraft.world.entity.player.Player
                        ? SoundSource.PLAYERS
                        : SoundSource.HOSTILE,
                0.36F,
                0.66F);
    }
}
