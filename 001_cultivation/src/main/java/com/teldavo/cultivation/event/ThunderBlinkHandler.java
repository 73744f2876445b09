/*
 * Performs a short-range lightning teleport for players and wandering NPC cultivators, and tracks
 * the strike entities it leaves behind. cast checks the caster, limits the trip to 16 blocks
 * against solid blocks and sect domes, spawns and registers a ThunderBlinkStrikeEntity, then moves
 * the caster and sends sounds and a visual packet. Later, resolveDelayedStrikes damages targets
 * around both ends of the path. Two static maps are the shared state: live effects per dimension,
 * capped at 128, and one active effect per owner UUID, which blocks a second cast. Forge event
 * handlers keep both maps in step with entity join and leave, ticks, logout, death, dimension
 * change, level unload and server stop, and the cruise helpers reuse the same geometry and
 * registration.
 */
package com.teldavo.cultivation.event;

import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.entity.ThunderBlinkStrikeEntity;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;
import com.teldavo.cultivation.network.ThunderBlinkVisualPacket;
import com.teldavo.cultivation.registry.ModEntities;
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

@Mod.EventBusSubscriber(modid = "teldavo_cultivation")
public final class ThunderBlinkHandler {
    /**
     * Blocks of travel for a full blink; resolveDestination also scales the dome fraction by this
     * value.
     */
    public static final double MAX_DISTANCE = 16.0;
    public static final int STRIKE_DELAY_TICKS = 10;
    public static final int VISUAL_DURATION_TICKS = 40;
    /**
     * Radius around each strike center. Targets are first gathered from a cube of this half-size,
     * then kept only if their box center is within a squared distance of 9 plus epsilon.
     */
    public static final double STRIKE_RADIUS = 3.0;
    /**
     * When the NPC's health is at or below 35% of effectiveMaxHealth, castNpc blinks away from the
     * target instead of toward it; for example, a max of 40 gives a threshold of 14.
     */
    public static final double NPC_RETREAT_HEALTH_FRACTION = 0.35;
    /**
     * Distance kept back from a solid contact, so a contact at 5.0 blocks gives 4.4 blocks of
     * travel.
     */
    private static final double SOLID_BACKOFF = 0.6;
    /**
     * Distance kept back from a dome barrier, so a dome hit at 8.0 blocks gives 7.5 blocks of
     * travel.
     */
    private static final double DOME_BACKOFF = 0.5;
    /**
     * Tolerance for distance ties and near-zero lengths; it also widens the strike radius test and
     * decides when moveCasterTo places the caster a second time.
     */
    private static final double CONTACT_EPSILON = 1.0E-6;
    /**
     * Cap on live effects per dimension, checked before spawning; the set is pruned first so stale
     * entries do not hold slots.
     */
    private static final int MAX_EFFECTS_PER_DIMENSION = 128;
    /**
     * Effects keyed by dimension. The concurrent key sets are written by cast, the cruise spawns,
     * the join and leave handlers and the tick pruning.
     */
    private static final Map<ResourceKey<Level>, Set<ThunderBlinkStrikeEntity>> ACTIVE_EFFECTS = new ConcurrentHashMap<>();
    /**
     * Holds at most one effect per owner UUID, and activeEffect reads it to refuse a second cast
     * while one is live. Entries are removed only by matching value, so cleaning up an older
     * effect never drops a newer one.
     */
    private static final Map<UUID, ThunderBlinkStrikeEntity> ACTIVE_BY_OWNER = new ConcurrentHashMap<>();

    /**
     * Holds only static members and is never instantiated.
     */
    private ThunderBlinkHandler() {
    }

    /**
     * Uses the caster's m_20154_ vector as the direction. A null caster passes a null direction,
     * and cast then fails with INVALID_CASTER.
     */
    public static CastResult castPlayer(ServerPlayer caster) {
        return castPlayer(caster, caster == null ? null : caster.m_20154_());
    }

    /**
     * Wraps cast and sends the caster a translated message on success or on an ACTIVE failure;
     * every other failure is silent.
     */
    public static CastResult castPlayer(ServerPlayer caster, @Nullable Vec3 requestedDirection) {
        CastResult result = cast(caster, requestedDirection);
        // A null caster has already failed in cast, and there is nobody to send a message to.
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

    /**
     * Chooses a direction from the NPC's health and then delegates to cast. A null argument or a
     * target in another level fails with INVALID_TARGET at the caster's position, or at the origin
     * when the caster is null.
     */
    public static CastResult castNpc(WanderingCultivatorEntity caster, @Nullable LivingEntity target) {
        if (caster == null || target == null || target.m_9236_() != caster.m_9236_()) {
            return CastResult.failure(caster == null ? Vec3.f_82478_ : caster.m_20182_(), FailureReason.INVALID_TARGET);
        }
        Vec3 direction;
        // At low health, flees along the target-to-caster vector with Y zeroed. For example, a
        // caster at (10,64,0) and a target at (4,64,0) give (6,0,0).
        if (caster.m_21223_() <= caster.effectiveMaxHealth() * NPC_RETREAT_HEALTH_FRACTION) {
            direction = caster.m_20182_().m_82546_(target.m_20182_());
            direction = new Vec3(direction.f_82479_, 0.0D, direction.f_82481_);
            // If the caster and target are stacked vertically, the horizontal vector is near zero,
            // so the reverse of the caster's flattened m_20154_ vector is used instead.
            if (direction.m_82556_() < CONTACT_EPSILON) {
                Vec3 look = caster.m_20154_();
                direction = new Vec3(-look.f_82479_, 0.0D, -look.f_82481_);
            }
        } else {
            // Otherwise aims from the caster's m_146892_ point to the target's, keeping the
            // vertical component.
            direction = target.m_146892_().m_82546_(caster.m_146892_());
        }
        return cast(caster, direction);
    }

    /**
     * Checks the same gates as cast for AI use, plus that the target is alive and in the same
     * level. It does not check capacity or spawning, so cast can still fail after this returns
     * true.
     */
    public static boolean canCastAtTarget(WanderingCultivatorEntity caster, @Nullable LivingEntity target) {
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
     * Shared cast for players and NPCs. Gates are checked in order: caster validity, locks, an
     * existing effect, direction, capacity, then spawn. The first failure returns with start and
     * end both set to the caster's position.
     */
    public static CastResult cast(LivingEntity caster, @Nullable Vec3 requestedDirection) {
        Vec3 fallback = caster == null ? Vec3.f_82478_ : caster.m_20182_();
        if (caster == null || !caster.m_6084_() || caster.m_213877_() || !(caster.m_9236_() instanceof ServerLevel level)) {
            return CastResult.failure(fallback, FailureReason.INVALID_CASTER);
        }
        if (SpiritLockHandler.isEntityLocked(caster)
                || TimeStasisHandler.isEntityStopped(caster)
                || SoulHookHandler.isActionLocked(caster)
                || WaterPrisonHandler.isImprisoned(caster)) {
            return CastResult.failure(fallback, FailureReason.CASTER_LOCKED);
        }
        if (activeEffect(caster) != null) {
            return CastResult.failure(fallback, FailureReason.ACTIVE);
        }

        // safeDirection returns null for input it rejects; a null requestedDirection also reaches
        // this check.
        Vec3 direction = FlameDashGeometry.safeDirection(requestedDirection);
        if (direction == null) {
            return CastResult.failure(fallback, FailureReason.INVALID_DIRECTION);
        }
        // Prunes removed, inactive or other-level entries before counting, so only live effects
        // count toward the cap.
        Set<ThunderBlinkStrikeEntity> effects = ACTIVE_EFFECTS.computeIfAbsent(level.m_46472_(), ignored -> ConcurrentHashMap.newKeySet());
        effects.removeIf(existing -> existing.m_213877_() || !existing.isEffectActive() || existing.m_9236_() != level);
        if (effects.size() >= MAX_EFFECTS_PER_DIMENSION) {
            return CastResult.failure(fallback, FailureReason.CAPACITY_REACHED);
        }

        // The destination is resolved before spawning so the effect can be configured with both
        // endpoints.
        Destination destination = resolveDestination(level, caster, direction);
        // A null result here and a rejected add below both report SPAWN_REJECTED.
        ThunderBlinkStrikeEntity effect = ModEntities.THUNDER_BLINK_STRIKE.get().m_20615_(level);
        if (effect == null) {
            return CastResult.failure(fallback, FailureReason.SPAWN_REJECTED);
        }
        float damage = SpellScalingHelper.scaledDamageFloat(caster, Spell.THUNDER_BLINK, Spell.THUNDER_BLINK.damage());
        // Zero is replaced, so the seed stored on the effect and sent to clients is never zero.
        int visualSeed = nonZeroSeed(caster.m_217043_().m_188502_());
        effect.configure(caster, fallback, destination.end(), visualSeed, damage);
        // A rejected add has m_146870_ called on the configured entity before the failure is
        // returned.
        if (!level.m_7967_(effect)) {
            effect.m_146870_();
            return CastResult.failure(fallback, FailureReason.SPAWN_REJECTED);
        }
        // onEntityJoin may already have registered the effect during the add; registering twice
        // does not change the set or the owner entry.
        registerEffect(level, effect);
        // The move comes after a successful spawn, so any failed cast leaves the caster where it
        // was.
        moveCasterTo(caster, destination.end());
        // A ripple is shown only for a dome stop; resolveDestination clears the dome hit if
        // backtracking moved the endpoint.
        if (destination.domeHit() != null) {
            SectProtectionDomeHandler.spawnBarrierRipple(level, destination.domeHit().hitPos());
        }
        playCastSounds(level, caster, fallback, destination.end());
        ThunderBlinkVisualPacket.send(level, effect, caster, fallback, destination.end(), visualSeed);
        // start is the position captured before the move, held in fallback.
        return new CastResult(true, FailureReason.SUCCESS, effect, fallback, destination.end(), destination.stopReason());
    }

    /**
     * Takes the nearer of the first solid contact and the first sect-dome barrier within
     * MAX_DISTANCE, backs off from it, and then backtracks to a safe endpoint.
     */
    private static Destination resolveDestination(ServerLevel level, LivingEntity caster, Vec3 direction) {
        Vec3 start = caster.m_20182_();
        double solidDistance = FlameDashGeometry.firstSolidMovementContact(level, caster, direction, MAX_DISTANCE);
        Vec3 centerStart = caster.m_20191_().m_82399_();
        Vec3 centerEnd = centerStart.m_82549_(direction.m_82490_(MAX_DISTANCE));
        // The dome test sweeps the box center with half of the larger of width and height; a 0.6
        // by 1.8 body gives 0.9.
        double reachRadius = Math.max(caster.m_20205_() * 0.5D, caster.m_20206_() * 0.5D);
        SectProtectionDomeHandler.BarrierHit dome = SectProtectionDomeHandler.findLivingMovementBarrier(
                level, caster, centerStart, centerEnd, reachRadius);
        // Converts the dome fraction of the 16-block center segment into blocks. With no dome the
        // distance is infinity, so the solid branch or full range wins.
        double domeDistance = dome == null ? Double.POSITIVE_INFINITY : dome.fraction() * MAX_DISTANCE;

        double travel = MAX_DISTANCE;
        DestinationStopReason reason = DestinationStopReason.MAX_RANGE;
        SectProtectionDomeHandler.BarrierHit selectedDome = null;
        // Solid contact wins ties within epsilon. Solid at 6.0 with a dome at 6.0 gives travel 5.4
        // and SOLID_BLOCK; solid at 9.0 with a dome at 4.0 gives 3.5 and SECT_DOME; nothing within
        // 16 keeps 16 and MAX_RANGE.
        if (solidDistance <= domeDistance + CONTACT_EPSILON && solidDistance <= MAX_DISTANCE) {
            // Clamped at zero, so a contact closer than the backoff means no forward travel rather
            // than moving backward.
            travel = Math.max(0.0D, solidDistance - SOLID_BACKOFF);
            reason = DestinationStopReason.SOLID_BLOCK;
        } else if (domeDistance <= MAX_DISTANCE) {
            travel = Math.max(0.0D, domeDistance - DOME_BACKOFF);
            reason = DestinationStopReason.SECT_DOME;
            selectedDome = dome;
        }
        Vec3 candidate = start.m_82549_(direction.m_82490_(travel));
        Vec3 safe = FlameDashGeometry.backtrackToSafeEndpoint(level, caster, start, candidate, direction);
        // An endpoint that had to be pulled back is reported as a solid stop.
        if (safe.m_82557_(candidate) > 1.0E-12) {
            reason = DestinationStopReason.SOLID_BLOCK;
            selectedDome = null;
        }
        return new Destination(safe, reason, selectedDome);
    }

    /**
     * Fires both strikes of an effect. It returns EMPTY with no side effects when any argument is
     * null, the strikes are already resolved, the effect is inactive, or either entity is in
     * another level.
     */
    public static DualStrikeResult resolveDelayedStrikes(ServerLevel level, ThunderBlinkStrikeEntity effect, LivingEntity owner) {
        if (level == null || effect == null || owner == null || effect.strikesResolved()
                || !effect.isEffectActive() || effect.m_9236_() != level || owner.m_9236_() != level) {
            return DualStrikeResult.EMPTY;
        }
        // Shared by both strikes, so a target whose shield intercepted the start strike is skipped
        // by the end strike.
        Set<UUID> shieldProtectedTargets = new HashSet<>();
        // The start strike (index 0) runs before the end strike (index 1); this order decides
        // which strike a shield absorbs and which sound pitch plays.
        StrikeAreaResult start = resolveStrikeArea(level, effect, owner, effect.start(), 0, shieldProtectedTargets);
        StrikeAreaResult end = resolveStrikeArea(level, effect, owner, effect.end(), 1, shieldProtectedTargets);
        return new DualStrikeResult(start, end);
    }

    /**
     * Spawns cosmetic lightning and sounds at center, then hits each living entity other than the
     * owner within STRIKE_RADIUS, nearest first. Returns the number of candidates, the shield
     * interceptions and the accepted hurts.
     */
    private static StrikeAreaResult resolveStrikeArea(ServerLevel level,
                                                      ThunderBlinkStrikeEntity effect,
                                                      LivingEntity owner,
                                                      Vec3 center,
                                                      int strikeIndex,
                                                      Set<UUID> shieldProtectedTargets) {
        spawnVisualLightning(level, owner, center);
        playStrikeSounds(level, owner, center, strikeIndex);

        // A zero-size box grown by 3 on each axis gives a 6-block cube, which the predicate then
        // narrows to a sphere.
        AABB area = new AABB(center, center).m_82400_(STRIKE_RADIUS);
        List<LivingEntity> targets = level.m_6443_(LivingEntity.class, area,
                target -> target != owner && target.m_6084_() && !target.m_213877_()
                        && target.m_20191_().m_82399_().m_82557_(center) <= STRIKE_RADIUS * STRIKE_RADIUS + CONTACT_EPSILON);
        // Sorts by squared distance with ties broken by entity id, so hits are processed in a
        // fixed order.
        targets.sort(Comparator.comparingDouble((LivingEntity entity) -> entity.m_20191_().m_82399_().m_82557_(center))
                .thenComparingInt(Entity::m_19879_));

        // One pulse context is created per strike area and passed to every hit in that area.
        LightningArcHandler.AreaBarrierPulseContext barrierPulse = new LightningArcHandler.AreaBarrierPulseContext();
        int shielded = 0;
        int hurt = 0;
        for (LivingEntity target : targets) {
            // A target already shielded in the start strike is not hit or counted again, but it
            // still counts in candidateCount.
            if (shieldProtectedTargets.contains(target.m_20148_())) {
                continue;
            }
            LightningArcHandler.ResolvedLightningHit hit = LightningArcHandler.resolveSingleLightningHit(
                    level, effect, owner, center, target, effect.attemptedDamage(), barrierPulse);
            if (hit.shieldIntercepted()) {
                shielded++;
                shieldProtectedTargets.add(target.m_20148_());
            }
            if (hit.hurtAccepted()) {
                hurt++;
            }
        }
        // candidateCount includes the shield-protected targets that were skipped.
        return new StrikeAreaResult(targets.size(), shielded, hurt);
    }

    /**
     * Spawns a lightning bolt whose damage is set to 0, which is marked through
     * ControlledLightningHelper and has m_20874_(true) applied.
     */
    private static void spawnVisualLightning(ServerLevel level, LivingEntity owner, Vec3 pos) {
        LightningBolt bolt = EntityType.f_20465_.m_20615_(level);
        // If no bolt can be created, the visual is skipped; the strike damage runs separately in
        // resolveStrikeArea.
        if (bolt == null) {
            return;
        }
        bolt.m_6027_(pos.f_82479_, pos.f_82480_, pos.f_82481_);
        bolt.m_20874_(true);
        bolt.setDamage(0.0F);
        ControlledLightningHelper.mark(bolt);
        // Only a player owner is attached to the bolt; bolts owned by NPCs get no owner link.
        if (owner instanceof ServerPlayer player) {
            bolt.m_20879_(player);
        }
        level.m_7967_(bolt);
    }

    /**
     * Resolves one cruise step. A solid hit stops {@link #SOLID_BACKOFF} short,
     * a dome hit {@link #DOME_BACKOFF} short; the endpoint is then backtracked
     * to a safe position.
     */
    static Vec3 resolveCruiseStep(ServerLevel level, ServerPlayer caster, Vec3 direction, double stepDistance) {
        Vec3 start = caster.m_20182_();
        double solidDistance = FlameDashGeometry.firstSolidMovementContact(
                level, caster, direction, stepDistance);
        Vec3 centerStart = caster.m_20191_().m_82399_();
        Vec3 centerEnd = centerStart.m_82549_(direction.m_82490_(stepDistance));
        double reachRadius = Math.max(caster.m_20205_() * 0.5D, caster.m_20206_() * 0.5D);
        SectProtectionDomeHandler.BarrierHit dome = SectProtectionDomeHandler.findLivingMovementBarrier(
                level, caster, centerStart, centerEnd, reachRadius);
        // Uses the same selection as resolveDestination with stepDistance in place of
        // MAX_DISTANCE, but returns neither a stop reason nor a dome hit.
        double domeDistance = dome == null ? Double.POSITIVE_INFINITY : dome.fraction() * stepDistance;
        double travel = stepDistance;
        // With stepDistance 4, solid at 2.0 gives 1.4 of travel, a dome alone at 3.0 gives 2.5,
        // and neither gives the full 4.
        if (solidDistance <= domeDistance + CONTACT_EPSILON && solidDistance <= stepDistance) {
            travel = Math.max(0.0D, solidDistance - SOLID_BACKOFF);
        } else if (domeDistance <= stepDistance) {
            travel = Math.max(0.0D, domeDistance - DOME_BACKOFF);
        }
        Vec3 candidate = start.m_82549_(direction.m_82490_(travel));
        return FlameDashGeometry.backtrackToSafeEndpoint(level, caster, start, candidate, direction);
    }

    /**
     * Gives cruise code in this package the same reset of rotation, velocity and navigation that a
     * blink uses.
     */
    static void moveCruisingCaster(LivingEntity caster, Vec3 destination) {
        moveCasterTo(caster, destination);
    }

    /**
     * Spawns one strike segment between the two points. Returns false when the
     * per-dimension capacity is reached or the spawn is rejected.
     */
    static boolean spawnCruiseSegmentStrike(ServerLevel level,
                                            ServerPlayer caster,
                                            Vec3 segmentStart,
                                            Vec3 segmentEnd) {
        // Same pruning and cap as cast, so cruise segments and blinks share the same 128-slot
        // budget.
        Set<ThunderBlinkStrikeEntity> effects = ACTIVE_EFFECTS.computeIfAbsent(
                level.m_46472_(), ignored -> ConcurrentHashMap.newKeySet());
        effects.removeIf(existing -> existing.m_213877_() || !existing.isEffectActive()
                || existing.m_9236_() != level);
        if (effects.size() >= MAX_EFFECTS_PER_DIMENSION) {
            return false;
        }
        ThunderBlinkStrikeEntity effect = ModEntities.THUNDER_BLINK_STRIKE.get().m_20615_(level);
        if (effect == null) {
            return false;
        }
        float damage = SpellScalingHelper.scaledDamageFloat(
                caster, Spell.THUNDER_BLINK, Spell.THUNDER_BLINK.damage());
        int visualSeed = nonZeroSeed(caster.m_217043_().m_188502_());
        effect.configure(caster, segmentStart, segmentEnd, visualSeed, damage);
        if (!level.m_7967_(effect)) {
            effect.m_146870_();
            return false;
        }
        // For an active effect with an owner, this replaces the owner's entry, so activeEffect
        // reports the newest segment and a blink cast is refused while it lives.
        registerEffect(level, effect);
        ThunderBlinkVisualPacket.send(level, effect, caster, segmentStart, segmentEnd, visualSeed);
        return true;
    }

    @Nullable
    public static ThunderBlinkStrikeEntity activeEffect(@Nullable LivingEntity caster) {
        if (caster == null) {
            return null;
        }
        ThunderBlinkStrikeEntity effect = ACTIVE_BY_OWNER.get(caster.m_20148_());
        if (effect == null || effect.m_213877_() || !effect.isEffectActive() || effect.m_9236_() != caster.m_9236_()) {
            if (effect != null) {
                // The two-argument remove deletes the entry only if it still maps to this effect,
                // leaving any newer effect in place.
                ACTIVE_BY_OWNER.remove(caster.m_20148_(), effect);
            }
            return null;
        }
        return effect;
    }

    private static void moveCasterTo(LivingEntity caster, Vec3 destination) {
        // Yaw and pitch are captured before teleporting so they can be restored afterward.
        float yaw = caster.m_146908_();
        float pitch = caster.m_146909_();
        caster.m_6021_(destination.f_82479_, destination.f_82480_, destination.f_82481_);
        // A second placement through m_7678_ runs only if the first left the caster more than
        // 0.001 blocks away (squared distance above 1e-6).
        if (caster.m_20182_().m_82557_(destination) > CONTACT_EPSILON) {
            caster.m_7678_(destination.f_82479_, destination.f_82480_, destination.f_82481_, yaw, pitch);
        }
        // Restores the captured yaw and pitch, then zeroes the velocity vector.
        caster.m_146922_(yaw);
        caster.m_146926_(pitch);
        caster.m_20256_(Vec3.f_82478_);
        caster.f_19789_ = 0.0F;
        caster.f_19812_ = true;
        caster.f_19864_ = true;
        // Only Mob casters reach this call; players and other living entities skip it.
        if (caster instanceof Mob mob) {
            mob.m_21573_().m_26573_();
        }
    }

    private static void playCastSounds(ServerLevel level, LivingEntity caster, Vec3 start, Vec3 end) {
        // Casts by players use the PLAYERS source and all others HOSTILE; two sounds play at the
        // departure point and one at the arrival point.
        SoundSource source = caster instanceof ServerPlayer ? SoundSource.PLAYERS : SoundSource.HOSTILE;
        level.m_6263_(null, start.f_82479_, start.f_82480_, start.f_82481_,
                SoundEvents.f_11736_, source, 0.58F, 1.82F);
        level.m_6263_(null, start.f_82479_, start.f_82480_, start.f_82481_,
                SoundEvents.f_12089_, source, 0.42F, 1.55F);
        level.m_6263_(null, end.f_82479_, end.f_82480_, end.f_82481_,
                SoundEvents.f_11852_, source, 0.72F, 1.48F);
    }

    private static void playStrikeSounds(ServerLevel level, LivingEntity owner, Vec3 center, int strikeIndex) {
        SoundSource source = owner instanceof ServerPlayer ? SoundSource.PLAYERS : SoundSource.HOSTILE;
        // The end strike plays 0.12 higher in pitch, so 1.12 becomes 1.24 and 1.28 becomes 1.40.
        float lift = strikeIndex == 0 ? 0.0F : 0.12F;
        level.m_6263_(null, center.f_82479_, center.f_82480_, center.f_82481_,
                SoundEvents.f_12089_, source, 0.74F, 1.12F + lift);
        level.m_6263_(null, center.f_82479_, center.f_82480_, center.f_82481_,
                SoundEvents.f_12521_, source, 0.56F, 1.28F + lift);
    }

    /**
     * Zero maps to a fixed non-zero constant, and every other value passes through unchanged.
     */
    private static int nonZeroSeed(int seed) {
        return seed == 0 ? 0x54424C4B : seed;
    }

    /**
     * Always adds the effect to its dimension's set, but claims the owner entry only for an active
     * effect with a known owner. It is called on spawn and again on join, and the repeat changes
     * nothing.
     */
    private static void registerEffect(ServerLevel level, ThunderBlinkStrikeEntity effect) {
        ACTIVE_EFFECTS.computeIfAbsent(level.m_46472_(), ignored -> ConcurrentHashMap.newKeySet()).add(effect);
        UUID ownerId = effect.ownerUuid();
        if (ownerId != null && effect.isEffectActive()) {
            ACTIVE_BY_OWNER.put(ownerId, effect);
        }
    }

    /**
     * Called when an effect leaves a level; the owner entry is freed only if it still points at
     * this effect.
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
     * Expires every tracked effect of the owner in all dimensions. It loops over a copy, so expire
     * may change the live sets during the loop.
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

    /**
     * Registers strike entities that enter a server level by any path, including ones not spawned
     * by the methods above.
     */
    @SubscribeEvent
    public static void onEntityJoin(EntityJoinLevelEvent event) {
        if (event.getLevel() instanceof ServerLevel level && event.getEntity() instanceof ThunderBlinkStrikeEntity effect) {
            registerEffect(level, effect);
        }
    }

    /**
     * Removes leaving effects from both maps so neither holds entities that are no longer in the
     * level.
     */
    @SubscribeEvent
    public static void onEntityLeave(EntityLeaveLevelEvent event) {
        if (event.getLevel() instanceof ServerLevel level && event.getEntity() instanceof ThunderBlinkStrikeEntity effect) {
            unregisterEffect(level, effect);
        }
    }

    /**
     * Runs on the server once per tick in the START phase and prunes only this dimension's set.
     * Owner entries are pruned later, when activeEffect reads them.
     */
    @SubscribeEvent
    public static void onLevelTick(TickEvent.LevelTickEvent event) {
        if (event.phase != TickEvent.Phase.START || event.level.f_46443_ || !(event.level instanceof ServerLevel level)) {
            return;
        }
        Set<ThunderBlinkStrikeEntity> effects = ACTIVE_EFFECTS.computeIfAbsent(level.m_46472_(), ignored -> ConcurrentHashMap.newKeySet());
        effects.removeIf(effect -> effect.m_213877_() || !effect.isEffectActive() || effect.m_9236_() != level);
    }

    /**
     * A logout expires every effect the player owns, in any dimension.
     */
    @SubscribeEvent
    public static void onPlayerLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            removeEffectsForOwner(player.m_20148_(), ThunderBlinkStrikeEntity.ExpirationReason.OWNER_LOST);
        }
    }

    /**
     * Expires the player's effects on a dimension change; unlike logout, no ServerPlayer check is
     * made here.
     */
    @SubscribeEvent
    public static void onPlayerChangedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        removeEffectsForOwner(event.getEntity().m_20148_(), ThunderBlinkStrikeEntity.ExpirationReason.OWNER_LOST);
    }

    /**
     * Runs for every living death, player or not, so effects owned by a dying NPC end too.
     */
    @SubscribeEvent
    public static void onLivingDeath(LivingDeathEvent event) {
        LivingEntity living = event.getEntity();
        removeEffectsForOwner(living.m_20148_(), ThunderBlinkStrikeEntity.ExpirationReason.OWNER_LOST);
    }

    /**
     * Drops the unloaded dimension's set and any owner entries in that level without expiring the
     * entities.
     */
    @SubscribeEvent
    public static void onLevelUnload(LevelEvent.Unload event) {
        if (event.getLevel() instanceof ServerLevel level) {
            ACTIVE_EFFECTS.remove(level.m_46472_());
            ACTIVE_BY_OWNER.entrySet().removeIf(entry -> entry.getValue().m_9236_() == level);
        }
    }

    /**
     * Clears both maps so no entries survive a server stop.
     */
    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        ACTIVE_EFFECTS.clear();
        ACTIVE_BY_OWNER.clear();
    }

    /**
     * Test helper that expires the tracked effects, then any strike entities still in the level,
     * then clears the owner entries for that level. Removing the set first means it is rebuilt
     * empty the next time it is needed.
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

    /**
     * success() is true only when the reason is SUCCESS; castPlayer sends a message only on
     * success or ACTIVE.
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
     * Failures also report MAX_RANGE, so read the stop reason only when success is true.
     */
    public enum DestinationStopReason {
        MAX_RANGE,
        SOLID_BLOCK,
        SECT_DOME
    }

    /**
     * Internal result of resolveDestination; domeHit is non-null only when the stop reason is
     * SECT_DOME.
     */
    private record Destination(Vec3 end,
                               DestinationStopReason stopReason,
                               @Nullable SectProtectionDomeHandler.BarrierHit domeHit) {
    }

    public record CastResult(boolean success,
                             FailureReason reason,
                             @Nullable ThunderBlinkStrikeEntity effect,
                             Vec3 start,
                             Vec3 end,
                             DestinationStopReason stopReason) {
        /**
         * Failures put start and end at the same point, or at the origin when the position is
         * null.
         */
        private static CastResult failure(Vec3 position, FailureReason reason) {
            Vec3 safe = position == null ? Vec3.f_82478_ : position;
            return new CastResult(false, reason, null, safe, safe, DestinationStopReason.MAX_RANGE);
        }
    }

    /**
     * Counts for one strike area; EMPTY is used when no strikes were resolved.
     */
    public record StrikeAreaResult(int candidateCount, int shieldedCount, int hurtCount) {
        public static final StrikeAreaResult EMPTY = new StrikeAreaResult(0, 0, 0);
    }

    public record DualStrikeResult(StrikeAreaResult start, StrikeAreaResult end) {
        public static final DualStrikeResult EMPTY = new DualStrikeResult(StrikeAreaResult.EMPTY, StrikeAreaResult.EMPTY);

        /**
         * Replaces a null half with EMPTY, so callers can read start() and end() without null
         * checks.
         */
        public DualStrikeResult {
            start = start == null ? StrikeAreaResult.EMPTY : start;
            end = end == null ? StrikeAreaResult.EMPTY : end;
        }
    }
}
