/*
 * Carries out a blink spell on the server. A caster is checked, a collision-limited endpoint is
 * found along a direction, and a ThunderBlinkStrikeEntity is spawned holding the start and end
 * points. The caster is then moved there, sounds play and a visual packet is sent. Later,
 * resolveDelayedStrikes hurts living entities in a sphere around each of the two points, sharing
 * one set of shield-protected targets between them. Two static maps track live effects, one per
 * dimension to enforce a capacity cap and one per owner UUID so cast can refuse a second effect.
 * Forge event handlers keep both maps in step with entity join and leave, level ticks, owner
 * logout, death, dimension change, level unload and server stop.
 */
package com.teldavo.cultivation.event;

import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.cultivation.talisman.TalismanEvolutionBundle;
import com.teldavo.cultivation.cultivation.talisman.TalismanEvolutionType;
import com.teldavo.cultivation.entity.ThunderBlinkStrikeEntity;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;
import com.teldavo.cultivation.entity.summon.SummonOwnerRules;
import com.teldavo.cultivation.network.ThunderBlinkVisualPacket;
import com.teldavo.cultivation.registry.ModEntities;
import com.teldavo.cultivation.talisman.TalismanCarriedEvolutions;
import com.teldavo.cultivation.util.ControlledLightningHelper;
import com.teldavo.cultivation.util.SpellScalingHelper;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LightningBolt;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.EntityLeaveLevelEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.level.LevelEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.jetbrains.annotations.Nullable;

/**
 * Server-authoritative activation, movement, and delayed full-area strike handling for Thunder Blink.
 */
@Mod.EventBusSubscriber(modid = "teldavo_cultivation")
public final class ThunderBlinkHandler {
    /**
     * Base blink length; cast multiplies it by 1.5 per RANGE_PLUS_HALF application, capped at
     * three, so the longest blink is 16 × 3.375 = 54.
     */
    public static final double MAX_DISTANCE = 16.0D;
    public static final int STRIKE_DELAY_TICKS = 10;
    public static final int VISUAL_DURATION_TICKS = 40;
    /**
     * Radius of each strike sphere, scaled by strikeAreaScale: 3 with no carried AREA_PLUS_HALF,
     * then 4.5, 6.75 and at most 10.125.
     */
    public static final double STRIKE_RADIUS = 3.0D;
    /**
     * castNpc retreats instead of attacking at or below this share of effectiveMaxHealth; with a
     * maximum of 40, health 14 or less triggers retreat.
     */
    public static final double NPC_RETREAT_HEALTH_FRACTION = 0.35D;
    /**
     * Subtracted from the first solid contact so the endpoint stops short of the block; a contact
     * at 5.0 gives a travel of 4.4.
     */
    private static final double SOLID_BACKOFF = 0.60D;
    private static final double DOME_BACKOFF = 0.5D;
    /**
     * Shared tolerance for the solid-versus-dome tie, the near-zero retreat vector, the strike
     * sphere boundary and checking whether the first reposition landed.
     */
    private static final double CONTACT_EPSILON = 1.0E-6D;

    // Limit continuous activation before any packet or destination resolution starts.
    private static final int MAX_EFFECTS_PER_DIMENSION = 128;

    /**
     * Per-dimension concurrent sets, pruned lazily of removed, inactive or moved effects before
     * every capacity check and at the start of each server level tick.
     */
    private static final Map<ResourceKey<Level>, Set<ThunderBlinkStrikeEntity>> ACTIVE_EFFECTS = new ConcurrentHashMap<>();
    /**
     * Owner UUID mapped to the most recently registered active effect; a later registration for
     * the same owner overwrites the earlier one.
     */
    private static final Map<UUID, ThunderBlinkStrikeEntity> ACTIVE_BY_OWNER = new ConcurrentHashMap<>();

    private ThunderBlinkHandler() {
    }

    /**
     * Uses the caster's m_20154_ vector as the direction; a null caster passes null through, so
     * cast reports INVALID_CASTER.
     */
    public static CastResult castPlayer(ServerPlayer caster) {
        return castPlayer(caster, caster == null ? null : caster.m_20154_());
    }

    /**
     * Adds chat feedback around cast, but only on success or an ACTIVE failure; every other
     * failure returns without a message.
     */
    public static CastResult castPlayer(ServerPlayer caster, @Nullable Vec3 requestedDirection) {
        CastResult result = cast(caster, requestedDirection);
        if (caster == null) {
            return result;
        }
        if (result.success()) {
            caster.m_5661_(Component.m_237115_("message.teldavo_cultivation.thunder_blink.activated"), true);
        } else if (result.reason() == FailureReason.ACTIVE) {
            caster.m_5661_(Component.m_237115_("message.teldavo_cultivation.thunder_blink.active"), true);
        }
        return result;
    }

    public static CastResult castNpc(WanderingCultivatorEntity caster, @Nullable LivingEntity target) {
        // A missing or cross-level target fails before any caster checks run; with a null caster
        // the failure position falls back to Vec3.f_82478_.
        if (caster == null || target == null || target.m_9236_() != caster.m_9236_()) {
            return CastResult.failure(caster == null ? Vec3.f_82478_ : caster.m_20182_(), FailureReason.INVALID_TARGET);
        }
        Vec3 direction;
        // Low health flips the intent to retreat: the direction points from the target to the
        // caster rather than the other way.
        if (caster.m_21223_() <= caster.effectiveMaxHealth() * NPC_RETREAT_HEALTH_FRACTION) {
            direction = caster.m_20182_().m_82546_(target.m_20182_());
            // Dropping the vertical part keeps the retreat level however far above or below the
            // target the caster stands.
            direction = new Vec3(direction.f_82479_, 0.0D, direction.f_82481_);
            // When both stand almost on the same horizontal spot (squared length under 1e-6, so
            // under 0.001 apart) the away vector is unusable, and the caster's flattened, reversed
            // m_20154_ vector is used instead.
            if (direction.m_82556_() < CONTACT_EPSILON) {
                Vec3 look = caster.m_20154_();
                direction = new Vec3(-look.f_82479_, 0.0D, -look.f_82481_);
            }
        } else {
            // Attacking blinks along the difference of the two m_146892_ positions, so height
            // differences are kept; cast then validates it through
            // FlameDashGeometry.safeDirection.
            direction = target.m_146892_().m_82546_(caster.m_146892_());
        }
        return cast(caster, direction);
    }

    // A reusable pre-activation check for NPC casters.
    public static boolean canCastAtTarget(WanderingCultivatorEntity caster, @Nullable LivingEntity target) {
        // Repeats cast's caster checks plus target liveness without spawning anything. It tests
        // only the toward-target direction and does not check the per-dimension cap, so castNpc
        // can still fail after this returns true.
        return caster != null
                && target != null
                && caster.m_6084_()
                && target.m_6084_()
                && !caster.m_213877_()
                && !target.m_213877_()
                && caster.m_9236_() instanceof ServerLevel
                && target.m_9236_() == caster.m_9236_()
                && !SpiritLockHandler.isEntityLocked(caster)
                && !TimeStasisHandler.isEntityStopped(caster)
                && !SoulHookHandler.isActionLocked(caster)
                && !WaterPrisonHandler.isImprisoned(caster)
                && activeEffect(caster) == null
                && FlameDashGeometry.safeDirection(target.m_146892_().m_82546_(caster.m_146892_())) != null;
    }

    /**
     * Without modifiers the damage multiplier is 1 and both evolved scales are 1.
     */
    public static CastResult cast(LivingEntity caster, @Nullable Vec3 requestedDirection) {
        return cast(caster, requestedDirection, null);
    }

    /**
     * Returns 1.5 raised to the application count clamped to 0..3: 0 gives 1, 1 gives 1.5, 2 gives
     * 2.25, 3 or more gives 3.375; a null bundle counts as zero.
     */
    private static double evolvedScale(@Nullable TalismanEvolutionBundle modifiers, TalismanEvolutionType type) {
        int applications = modifiers == null ? 0 : modifiers.applications(type);
        return Math.pow(1.5D, Mth.m_14045_(applications, 0, 3));
    }

    /**
     * Every check and the effect's creation come before the caster is moved, so any failure leaves
     * the caster where it stood and returns its current position as both start and end.
     */
    public static CastResult cast(
            LivingEntity caster,
            @Nullable Vec3 requestedDirection,
            @Nullable TalismanEvolutionBundle modifiers
    ) {
        // Later floored at 1 by Math.max, so a bundle multiplier below 1 never lowers damage.
        float damageMultiplier = modifiers == null ? 1.0F : modifiers.damageMultiplier();
        // Serves both as the blink's start point and as the position reported on every failure.
        Vec3 fallback = caster == null ? Vec3.f_82478_ : caster.m_20182_();
        if (caster == null || !caster.m_6084_() || caster.m_213877_() || !(caster.m_9236_() instanceof ServerLevel level)) {
            return CastResult.failure(fallback, FailureReason.INVALID_CASTER);
        }
        // Any one of these four control states blocks casting, checked before the active-effect
        // and direction tests.
        if (SpiritLockHandler.isEntityLocked(caster)
                || TimeStasisHandler.isEntityStopped(caster)
                || SoulHookHandler.isActionLocked(caster)
                || WaterPrisonHandler.isImprisoned(caster)) {
            return CastResult.failure(fallback, FailureReason.CASTER_LOCKED);
        }
        // A caster with a live tracked effect cannot start another until it expires or leaves the
        // level.
        if (activeEffect(caster) != null) {
            return CastResult.failure(fallback, FailureReason.ACTIVE);
        }
        Vec3 direction = FlameDashGeometry.safeDirection(requestedDirection);
        if (direction == null) {
            return CastResult.failure(fallback, FailureReason.INVALID_DIRECTION);
        }

        // Pruning before counting keeps stale effects from filling the cap; the 129th live effect
        // in one dimension is refused.
        Set<ThunderBlinkStrikeEntity> effects = ACTIVE_EFFECTS.computeIfAbsent(level.m_46472_(), ignored -> ConcurrentHashMap.newKeySet());
        effects.removeIf(effect -> effect.m_213877_() || !effect.isEffectActive() || effect.m_9236_() != level);
        if (effects.size() >= MAX_EFFECTS_PER_DIMENSION) {
            return CastResult.failure(fallback, FailureReason.CAPACITY_REACHED);
        }

        // The endpoint is computed before the effect exists and does not move the caster; only the
        // RANGE_PLUS_HALF count affects the distance.
        Destination destination = resolveDestination(level, caster, direction, MAX_DISTANCE * evolvedScale(modifiers, TalismanEvolutionType.RANGE_PLUS_HALF));
        ThunderBlinkStrikeEntity effect = ModEntities.THUNDER_BLINK_STRIKE.get().m_20615_(level);
        if (effect == null) {
            return CastResult.failure(fallback, FailureReason.SPAWN_REJECTED);
        }

        float damage = SpellScalingHelper.scaledDamageFloat(caster, Spell.THUNDER_BLINK, Spell.THUNDER_BLINK.damage())
                * Math.max(1.0F, damageMultiplier);
        // The same seed goes into the effect and the visual packet, so both sides draw from
        // matching values.
        int visualSeed = nonZeroSeed(caster.m_217043_().m_188502_());
        // The delayed strikes are later centred on the start and end stored here.
        effect.configure(caster, fallback, destination.end(), visualSeed, damage); // Do not mutate the caster before this creation succeeds.
        effect.attachCarriedEvolutions(TalismanCarriedEvolutions.of(modifiers));
        // If adding the effect returns false it is discarded and the cast fails; the caster has
        // not moved yet.
        if (!level.m_7967_(effect)) {
            effect.m_146870_();
            return CastResult.failure(fallback, FailureReason.SPAWN_REJECTED);
        }
        // onEntityJoin may register the same effect too; adding to a set and putting the same
        // owner value are both harmless when repeated.
        registerEffect(level, effect);

        moveCasterTo(caster, destination.end());
        // A ripple plays only when the dome decided the endpoint and the later clamps did not
        // override it.
        if (destination.domeHit() != null) {
            SectProtectionDomeHandler.spawnBarrierRipple(level, destination.domeHit().hitPos());
        }
        playCastSounds(level, caster, fallback, destination.end());
        ThunderBlinkVisualPacket.send(level, effect, caster, fallback, destination.end(), visualSeed);
        return new CastResult(true, FailureReason.SUCCESS, effect, fallback, destination.end(), destination.stopReason());
    }

    /**
     * Why the endpoint stopped; failure results always carry MAX_RANGE since no path was
     * travelled.
     */
    public enum DestinationStopReason {
        MAX_RANGE,
        SOLID_BLOCK,
        SECT_DOME
    }

    /**
     * SUCCESS is used only by successful CastResults; every other constant marks the step where
     * cast stopped.
     */
    public enum FailureReason {
        SUCCESS,
        INVALID_CASTER,
        INVALID_TARGET,
        INVALID_DIRECTION,
        CASTER_LOCKED,
        ACTIVE,
        CAPACITY_REACHED,
        SPAWN_REJECTED
    }

    /**
     * Uses the unscaled MAX_DISTANCE, so no range evolution applies.
     */
    private static Destination resolveDestination(ServerLevel level, LivingEntity caster, Vec3 direction) {
        return resolveDestination(level, caster, direction, MAX_DISTANCE);
    }

    private static Destination resolveDestination(
            ServerLevel level,
            LivingEntity caster,
            Vec3 direction,
            double maxDistance
    ) {
        Vec3 start = caster.m_20182_();
        // The solid distance is compared against maxDistance below, so a value above it means no
        // block in range.
        double solidDistance = FlameDashGeometry.firstSolidMovementContact(level, caster, direction, maxDistance);

        // Evaluate dome sections against the complete flight path, not only the requested endpoint.
        Vec3 centerStart = caster.m_20191_().m_82399_();
        Vec3 centerEnd = centerStart.m_82549_(direction.m_82490_(maxDistance));
        // Half of the larger of width and height; an entity 0.6 wide and 1.8 tall gives 0.9.
        double reachRadius = Math.max(caster.m_20205_() * 0.5D, caster.m_20206_() * 0.5D);
        SectProtectionDomeHandler.BarrierHit dome = SectProtectionDomeHandler.findLivingMovementBarrier(
                level, caster, centerStart, centerEnd, reachRadius
        );
        // The dome hit's fraction of the swept segment becomes a distance: fraction 0.25 over 16
        // gives 4.
        double domeDistance = dome == null ? Double.POSITIVE_INFINITY : dome.fraction() * maxDistance;
        double travel = maxDistance;
        DestinationStopReason reason = DestinationStopReason.MAX_RANGE;
        SectProtectionDomeHandler.BarrierHit selectedDome = null;
        // Solid contact wins ties within CONTACT_EPSILON. With solid 6.0 and dome 6.0 it stops for
        // the block, travel 5.4; with solid 10 and dome 4 the dome wins, travel 3.5.
        if (solidDistance <= domeDistance + CONTACT_EPSILON && solidDistance <= maxDistance) {
            // Clamping at zero means a contact closer than the backoff gives no movement rather
            // than a step backwards.
            travel = Math.max(0.0D, solidDistance - SOLID_BACKOFF);
            reason = DestinationStopReason.SOLID_BLOCK;
        } else if (domeDistance <= maxDistance) {
            travel = Math.max(0.0D, domeDistance - DOME_BACKOFF);
            reason = DestinationStopReason.SECT_DOME;
            selectedDome = dome;
        }

        // The candidate is measured from the caster's m_20182_ position, while the dome sweep
        // above used the bounding-box centre.
        Vec3 candidate = start.m_82549_(direction.m_82490_(travel));
        Vec3 safe = FlameDashGeometry.backtrackToSafeEndpoint(level, caster, start, candidate, direction);
        // If backtracking moved the endpoint at all (squared shift over 1e-12), the stop is
        // reported as SOLID_BLOCK and the dome hit is dropped, so no ripple plays.
        if (safe.m_82557_(candidate) > 1.0E-12D) {
            reason = DestinationStopReason.SOLID_BLOCK;
            selectedDome = null;
        }
        // The personal shield clamp runs last on the already safe point; any change it makes is
        // likewise reported as SOLID_BLOCK.
        Vec3 dharmaSafe = PersonalSpiritShieldHandler.clampDharmaLivingMovement(level, caster, start, safe);
        if (dharmaSafe.m_82557_(safe) > 1.0E-12D) {
            safe = dharmaSafe;
            reason = DestinationStopReason.SOLID_BLOCK;
            selectedDome = null;
        }
        return new Destination(safe, reason, selectedDome);
    }

    /**
     * start and end are the caster's position before and after the blink; effect is null on every
     * failure.
     */
    public record CastResult(
            boolean success,
            FailureReason reason,
            @Nullable ThunderBlinkStrikeEntity effect,
            Vec3 start,
            Vec3 end,
            DestinationStopReason stopReason
    ) {
        /**
         * Start and end are set equal so a failure shows zero displacement; a null position
         * becomes Vec3.f_82478_.
         */
        private static CastResult failure(Vec3 position, FailureReason reason) {
            Vec3 safe = position == null ? Vec3.f_82478_ : position;
            return new CastResult(false, reason, null, safe, safe, DestinationStopReason.MAX_RANGE);
        }

        @Nullable
        public ThunderBlinkStrikeEntity effect() {
            return effect;
        }
    }

    /**
     * domeHit is non-null only when stopReason is SECT_DOME.
     */
    private record Destination(Vec3 end, DestinationStopReason stopReason, @Nullable SectProtectionDomeHandler.BarrierHit domeHit) {
        @Nullable
        public SectProtectionDomeHandler.BarrierHit domeHit() {
            return domeHit;
        }
    }

    /**
     * candidateCount includes targets skipped at the end area because their shield already won at
     * the start area.
     */
    public record StrikeAreaResult(int candidateCount, int shieldedCount, int hurtCount) {
        public static final StrikeAreaResult EMPTY = new StrikeAreaResult(0, 0, 0);
    }

    public record DualStrikeResult(StrikeAreaResult start, StrikeAreaResult end) {
        public static final DualStrikeResult EMPTY = new DualStrikeResult(StrikeAreaResult.EMPTY, StrikeAreaResult.EMPTY);

        /**
         * Null areas become EMPTY, so callers can read counts without null checks.
         */
        public DualStrikeResult {
            start = start == null ? StrikeAreaResult.EMPTY : start;
            end = end == null ? StrikeAreaResult.EMPTY : end;
        }
    }

    /**
     * Resolves both strike areas at the same server instant. A target is evaluated
     * at the first area where Dharma Shield wins; the absorber cannot win again at
     * the later area in the same resolution pass.
     */
    public static DualStrikeResult resolveDelayedStrikes(
            ServerLevel level,
            ThunderBlinkStrikeEntity effect,
            LivingEntity owner
    ) {
        // Returns EMPTY when strikesResolved is already set; this method only reads that flag and
        // never sets it.
        if (level == null || effect == null || owner == null
                || effect.strikesResolved() || !effect.isEffectActive()
                || effect.m_9236_() != level || owner.m_9236_() != level) {
            return DualStrikeResult.EMPTY;
        }

        // The same set is passed to both areas, which gives the shield rule in the Javadoc.
        Set<UUID> shieldProtectedTargets = new HashSet<>();
        // The start area resolves first with index 0, so a shield win there excludes that target
        // from the end area and not the other way round.
        StrikeAreaResult start = resolveStrikeArea(
                level, effect, owner, effect.start(), 0, shieldProtectedTargets
        );
        StrikeAreaResult end = resolveStrikeArea(
                level, effect, owner, effect.end(), 1, shieldProtectedTargets
        );
        return new DualStrikeResult(start, end);
    }

    private static StrikeAreaResult resolveStrikeArea(
            ServerLevel level,
            ThunderBlinkStrikeEntity effect,
            LivingEntity owner,
            Vec3 center,
            int strikeIndex,
            Set<UUID> shieldProtectedTargets
    ) {
        // The lightning and sounds play even when the area holds no targets.
        spawnVisualLightning(level, owner, center);
        playStrikeSounds(level, owner, center, strikeIndex);

        // Use the exact configured area, not the caster-to-target dash vector.
        double strikeRadius = STRIKE_RADIUS * strikeAreaScale(effect);
        // The query box is a cube of side 2r; the filter trims it to a sphere by box-centre
        // distance. With r = 3, a centre offset of (2, 2, 0) gives 8 ≤ 9 and is kept, while (2.5,
        // 2.5, 0) gives 12.5 and is dropped.
        AABB area = new AABB(center, center).m_82400_(strikeRadius);
        List<LivingEntity> targets = level.m_6443_(
                LivingEntity.class,
                area,
                target -> target != owner
                        && target.m_6084_()
                        && !target.m_213877_()
                        && !SummonOwnerRules.isFriendlyTo(owner, target)
                        && target.m_20191_().m_82399_().m_82557_(center)
                        <= strikeRadius * strikeRadius + CONTACT_EPSILON
        );
        // A stable order keeps the AoE accounting reproducible.
        targets.sort(Comparator.comparingDouble(
                        (LivingEntity target) -> target.m_20191_().m_82399_().m_82557_(center))
                .thenComparingInt(Entity::m_19879_));

        // One pulse context is shared by every target in this area and made fresh for each area.
        LightningArcHandler.AreaBarrierPulseContext barrierPulse =
                new LightningArcHandler.AreaBarrierPulseContext();
        int shielded = 0;
        int hurt = 0;
        for (LivingEntity target : targets) {
            // Targets already shielded at the start area are skipped here but still count toward
            // candidateCount.
            if (shieldProtectedTargets.contains(target.m_20148_())) {
                continue;
            }
            // Captured before the hit so carried evolutions can compare health before and after.
            float healthBefore = target.m_21223_();
            LightningArcHandler.ResolvedLightningHit hit = LightningArcHandler.resolveSingleLightningHit(
                    level, effect, owner, center, target, effect.attemptedDamage(), barrierPulse);
            // Recording the UUID makes the end area skip this target as well.
            if (hit.shieldIntercepted()) {
                shielded++;
                shieldProtectedTargets.add(target.m_20148_());
            }
            if (hit.hurtAccepted()) {
                hurt++;
            }
            TalismanCarriedEvolutions carried = effect.carriedEvolutions();
            // Evolutions run only when no shield intercepted, even if the hurt was not accepted;
            // they get that flag to decide for themselves.
            if (carried != null && !hit.shieldIntercepted()) {
                carried.afterDamage(level, owner, target, healthBefore, hit.hurtAccepted(), center);
            }
        }
        return new StrikeAreaResult(targets.size(), shielded, hurt);
    }

    /**
     * Reads extraApplications from the effect's carried evolutions, not from a bundle, using the
     * same 1.5^clamp(0..3) curve as evolvedScale.
     */
    private static double strikeAreaScale(ThunderBlinkStrikeEntity effect) {
        TalismanCarriedEvolutions carried = effect.carriedEvolutions();
        int applications = carried == null ? 0 : carried.extraApplications(TalismanEvolutionType.AREA_PLUS_HALF);
        return Math.pow(1.5D, Mth.m_14045_(applications, 0, 3));
    }

    /**
     * Spawns a bolt with zero damage, marked through ControlledLightningHelper; it is tied to the
     * owner only when the owner is a ServerPlayer, and nothing spawns if creation returns null.
     */
    private static void spawnVisualLightning(ServerLevel level, LivingEntity owner, Vec3 pos) {
        LightningBolt bolt = EntityType.f_20465_.m_20615_(level);
        if (bolt == null) {
            return;
        }
        bolt.m_6027_(pos.f_82479_, pos.f_82480_, pos.f_82481_);
        bolt.m_20874_(true);
        bolt.setDamage(0.0F);
        ControlledLightningHelper.mark(bolt);
        if (owner instanceof ServerPlayer player) {
            bolt.m_20879_(player);
        }
        level.m_7967_(bolt);
    }

    /**
     * Uses the same solid-versus-dome choice and backoffs as resolveDestination, but with no stop
     * reason, no ripple and no evolution scaling; it returns the shield-clamped point.
     */
    static Vec3 resolveCruiseStep(ServerLevel level, ServerPlayer caster, Vec3 direction, double stepDistance) {
        Vec3 start = caster.m_20182_();
        double solidDistance = FlameDashGeometry.firstSolidMovementContact(level, caster, direction, stepDistance);
        Vec3 centerStart = caster.m_20191_().m_82399_();
        Vec3 centerEnd = centerStart.m_82549_(direction.m_82490_(stepDistance));
        double reachRadius = Math.max(caster.m_20205_() * 0.5D, caster.m_20206_() * 0.5D);
        SectProtectionDomeHandler.BarrierHit dome = SectProtectionDomeHandler.findLivingMovementBarrier(
                level, caster, centerStart, centerEnd, reachRadius);
        double domeDistance = dome == null ? Double.POSITIVE_INFINITY : dome.fraction() * stepDistance;
        double travel = stepDistance;
        if (solidDistance <= domeDistance + CONTACT_EPSILON && solidDistance <= stepDistance) {
            travel = Math.max(0.0D, solidDistance - SOLID_BACKOFF);
        } else if (domeDistance <= stepDistance) {
            travel = Math.max(0.0D, domeDistance - DOME_BACKOFF);
        }
        Vec3 candidate = start.m_82549_(direction.m_82490_(travel));
        Vec3 safe = FlameDashGeometry.backtrackToSafeEndpoint(level, caster, start, candidate, direction);
        return PersonalSpiritShieldHandler.clampDharmaLivingMovement(level, caster, start, safe);
    }

    /**
     * Gives cruise code in this package the same repositioning that cast uses.
     */
    static void moveCruisingCaster(LivingEntity caster, Vec3 destination) {
        moveCasterTo(caster, destination);
    }

    /**
     * Repeats cast's pruning, cap and spawn steps for one cruise segment, but skips the ACTIVE
     * check, modifiers, damage multiplier, caster movement and cast sounds; returns false when
     * capped or refused.
     */
    static boolean spawnCruiseSegmentStrike(
            ServerLevel level, ServerPlayer caster, Vec3 segmentStart, Vec3 segmentEnd) {
        Set<ThunderBlinkStrikeEntity> effects = ACTIVE_EFFECTS.computeIfAbsent(
                level.m_46472_(), ignored -> ConcurrentHashMap.newKeySet());
        effects.removeIf(effect -> effect.m_213877_() || !effect.isEffectActive() || effect.m_9236_() != level);
        if (effects.size() >= MAX_EFFECTS_PER_DIMENSION) {
            return false;
        }
        ThunderBlinkStrikeEntity effect = ModEntities.THUNDER_BLINK_STRIKE.get().m_20615_(level);
        if (effect == null) {
            return false;
        }
        float damage = SpellScalingHelper.scaledDamageFloat(caster, Spell.THUNDER_BLINK, Spell.THUNDER_BLINK.damage());
        int visualSeed = nonZeroSeed(caster.m_217043_().m_188502_());
        effect.configure(caster, segmentStart, segmentEnd, visualSeed, damage);
        if (!level.m_7967_(effect)) {
            effect.m_146870_();
            return false;
        }
        registerEffect(level, effect);
        ThunderBlinkVisualPacket.send(level, effect, caster, segmentStart, segmentEnd, visualSeed);
        return true;
    }

    /**
     * Looks up the owner map and trusts an entry only while it is present, active and in the
     * caster's current level; otherwise the entry is cleaned up here.
     */
    @Nullable
    public static ThunderBlinkStrikeEntity activeEffect(@Nullable LivingEntity caster) {
        if (caster == null) {
            return null;
        }
        ThunderBlinkStrikeEntity effect = ACTIVE_BY_OWNER.get(caster.m_20148_());
        if (effect != null && !effect.m_213877_() && effect.isEffectActive() && effect.m_9236_() == caster.m_9236_()) {
            return effect;
        }
        if (effect != null) {
            // The two-argument remove drops the entry only if it still maps to this stale effect,
            // so a newer registration is kept.
            ACTIVE_BY_OWNER.remove(caster.m_20148_(), effect);
        }
        return null;
    }

    /**
     * Yaw and pitch are saved before the move and reapplied afterwards, so the blink never changes
     * where the caster faces.
     */
    private static void moveCasterTo(LivingEntity caster, Vec3 destination) {
        float yaw = caster.m_146908_();
        float pitch = caster.m_146909_();
        caster.m_6021_(destination.f_82479_, destination.f_82480_, destination.f_82481_);
        // If the first repositioning call did not land within 0.001 of the destination (squared
        // distance over 1e-6), a second call sets position and saved rotation together.
        if (caster.m_20182_().m_82557_(destination) > CONTACT_EPSILON) {
            caster.m_7678_(destination.f_82479_, destination.f_82480_, destination.f_82481_, yaw, pitch);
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

    private static void playCastSounds(ServerLevel level, LivingEntity caster, Vec3 start, Vec3 end) {
        // Player casters use the PLAYERS source; all others use HOSTILE.
        SoundSource source = caster instanceof ServerPlayer ? SoundSource.PLAYERS : SoundSource.HOSTILE;
        level.m_6263_(null, start.f_82479_, start.f_82480_, start.f_82481_, SoundEvents.f_11736_, source, 0.58F, 1.82F);
        level.m_6263_(null, start.f_82479_, start.f_82480_, start.f_82481_, SoundEvents.f_12089_, source, 0.42F, 1.55F);
        level.m_6263_(null, end.f_82479_, end.f_82480_, end.f_82481_, SoundEvents.f_11852_, source, 0.72F, 1.48F);
    }

    private static void playStrikeSounds(ServerLevel level, LivingEntity owner, Vec3 center, int strikeIndex) {
        SoundSource source = owner instanceof ServerPlayer ? SoundSource.PLAYERS : SoundSource.HOSTILE;
        // The end-area strike plays 0.12 higher in pitch than the start-area strike.
        float lift = strikeIndex == 0 ? 0.0F : 0.12F;
        level.m_6263_(null, center.f_82479_, center.f_82480_, center.f_82481_, SoundEvents.f_12089_, source, 0.74F, 1.12F + lift);
        level.m_6263_(null, center.f_82479_, center.f_82480_, center.f_82481_, SoundEvents.f_12521_, source, 0.56F, 1.28F + lift);
    }

    /**
     * A zero seed is replaced with a fixed non-zero constant, so the seed passed on is never zero.
     */
    private static int nonZeroSeed(int seed) {
        return seed == 0 ? 1413631051 : seed;
    }

    /**
     * The owner map is updated only for active effects with a known owner; the dimension set takes
     * every effect.
     */
    private static void registerEffect(ServerLevel level, ThunderBlinkStrikeEntity effect) {
        ACTIVE_EFFECTS.computeIfAbsent(level.m_46472_(), ignored -> ConcurrentHashMap.newKeySet()).add(effect);
        UUID ownerId = effect.ownerUuid();
        if (ownerId != null && effect.isEffectActive()) {
            ACTIVE_BY_OWNER.put(ownerId, effect);
        }
    }

    /**
     * Mirrors registerEffect; the two-argument remove leaves the owner entry alone if it already
     * points at a newer effect.
     */
    private static void unregisterEffect(ServerLevel level, ThunderBlinkStrikeEntity effect) {
        Set<ThunderBlinkStrikeEntity> effects = ACTIVE_EFFECTS.get(level.m_46472_());
        if (effects != null) {
            effects.remove(effect);
        }
        UUID ownerId = effect.ownerUuid();
        if (ownerId != null) {
            ACTIVE_BY_OWNER.remove(ownerId, effect);
        }
    }

    /**
     * Expires every effect owned by the UUID in all dimensions. Each set is copied first so the
     * loop is unaffected if expiring changes the set.
     */
    private static void removeEffectsForOwner(UUID ownerId, ThunderBlinkStrikeEntity.ExpirationReason reason) {
        for (Set<ThunderBlinkStrikeEntity> effects : ACTIVE_EFFECTS.values()) {
            for (ThunderBlinkStrikeEntity effect : new ArrayList<>(effects)) {
                if (ownerId.equals(effect.ownerUuid())) {
                    effect.expire(reason);
                }
            }
        }
    }

    @SubscribeEvent
    public static void onEntityJoin(EntityJoinLevelEvent event) {
        // Also registers effects that join a server level without going through cast.
        if (event.getLevel() instanceof ServerLevel level
                && event.getEntity() instanceof ThunderBlinkStrikeEntity effect) {
            registerEffect(level, effect);
        }
    }

    @SubscribeEvent
    public static void onEntityLeave(EntityLeaveLevelEvent event) {
        if (event.getLevel() instanceof ServerLevel level
                && event.getEntity() instanceof ThunderBlinkStrikeEntity effect) {
            unregisterEffect(level, effect);
        }
    }

    @SubscribeEvent
    public static void onLevelTick(TickEvent.LevelTickEvent event) {
        // Prunes once per tick, only in the START phase and only for server levels.
        if (event.phase != TickEvent.Phase.START || event.level.f_46443_
                || !(event.level instanceof ServerLevel level)) {
            return;
        }
        Set<ThunderBlinkStrikeEntity> effects = ACTIVE_EFFECTS.computeIfAbsent(level.m_46472_(), ignored -> ConcurrentHashMap.newKeySet());
        effects.removeIf(effect -> effect.m_213877_() || !effect.isEffectActive() || effect.m_9236_() != level);
    }

    @SubscribeEvent
    public static void onPlayerLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            removeEffectsForOwner(player.m_20148_(), ThunderBlinkStrikeEntity.ExpirationReason.OWNER_LOST);
        }
    }

    @SubscribeEvent
    public static void onPlayerChangedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        // Changing dimension expires the player's effects everywhere, since their tracked points
        // belong to the old level.
        removeEffectsForOwner(event.getEntity().m_20148_(), ThunderBlinkStrikeEntity.ExpirationReason.OWNER_LOST);
    }

    @SubscribeEvent
    public static void onLivingDeath(LivingDeathEvent event) {
        LivingEntity living = event.getEntity();
        // Runs for every living death; for entities that own no effect the loop simply matches
        // nothing.
        removeEffectsForOwner(living.m_20148_(), ThunderBlinkStrikeEntity.ExpirationReason.OWNER_LOST);
    }

    @SubscribeEvent
    public static void onLevelUnload(LevelEvent.Unload event) {
        if (event.getLevel() instanceof ServerLevel level) {
            // Drops the level's set and every owner entry whose effect sits in that level, without
            // expiring the entities.
            ACTIVE_EFFECTS.remove(level.m_46472_());
            ACTIVE_BY_OWNER.entrySet().removeIf(entry -> entry.getValue().m_9236_() == level);
        }
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        ACTIVE_EFFECTS.clear();
        ACTIVE_BY_OWNER.clear();
    }

    /**
     * Test cleanup: expires tracked effects, then scans all level entities for untracked ones,
     * then removes owner entries for this level.
     */
    public static void clearForGameTest(ServerLevel level) {
        if (level == null) {
            return;
        }
        Set<ThunderBlinkStrikeEntity> effects = ACTIVE_EFFECTS.remove(level.m_46472_());
        if (effects != null) {
            new ArrayList<>(effects).forEach(ThunderBlinkStrikeEntity::expire);
        }
        for (Entity entity : level.m_8583_()) {
            if (entity instanceof ThunderBlinkStrikeEntity effect) {
                effect.expire();
            }
        }
        ACTIVE_BY_OWNER.entrySet().removeIf(entry -> entry.getValue().m_9236_() == level);
    }
}
