/*
 * Keeps a per-entity spirit shield on the server and works with other handlers to stop projectiles
 * and lethal damage. Static maps keyed by dimension and entity or projectile UUID hold the shared
 * state: shield values, lethal-save cooldowns, projectile position snapshots, and Dharma positions
 * and transfers. The living-tick handler creates, recharges, parks or removes shields each tick.
 * The damage handler tries three lethal saves in turn, and the death, leave and logout handlers
 * clear every map entry for that entity. Public methods ending in ForGameTest run the private
 * sweep and movement logic directly.
 */
package com.teldavo.cultivation.event;
import com.teldavo.cultivation.cultivation.arena.SparRuntime;
import com.teldavo.cultivation.cultivation.equipment.EquipmentSetEffectService;
import com.teldavo.cultivation.entity.TeldavoFireballEntity;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.FireworkRocketEntity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.entity.EntityLeaveLevelEvent;
import net.minecraftforge.event.entity.EntityTeleportEvent;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Vector3f;

@Mod.EventBusSubscriber(modid = "teldavo_cultivation")
public final class PersonalSpiritShieldHandler {

    /**
     * Near-white dust at scale 1.35, used for the 80-particle burst when a lethal save fires.
     */
    private static final DustParticleOptions WHITE_DUST = new DustParticleOptions(new Vector3f(0.96F, 0.98F, 1.0F), 1.35F);

    /**
     * Pruned per dimension by runGenericProjectileStartPhaseForGameTest, which drops any charge
     * whose tick is more than 4 ticks older than the level's game time.
     */
    private static final Map<NativeHitKey, NativeCharge> NATIVE_CHARGES = new HashMap<>();
    /**
     * The key pairs dimension with UUID, so one entity has a separate entry in each dimension, and
     * lookups must use the entity's current level.
     */
    private static final Map<ShieldKey, ShieldState> SHIELDS = new ConcurrentHashMap<>();
    /**
     * Holds the game time at which each UUID may next get a lethal save; tryLethalSave sets it to
     * now + 1200 and refuses while now is below it.
     */
    private static final Map<UUID, Long> LETHAL_SAVE_READY = new ConcurrentHashMap<>();
    /**
     * Per-projectile position and velocity snapshots read by the sweep checks; onEntityLeave
     * removes an entry as soon as its projectile leaves any level.
     */
    private static final Map<ProjectileSweepKey, ProjectileSweepSnapshot> VANILLA_PROJECTILE_SWEEPS = new ConcurrentHashMap<>();
    /**
     * Last accepted centre of each living entity for Dharma movement checks, removed on death and
     * on level leave.
     */
    private static final Map<ShieldKey, LivingMovementSnapshot> DHARMA_ACCEPTED_LIVING_POSITIONS = new ConcurrentHashMap<>();
    /**
     * Keyed by the entity object, not its UUID, so each record carries its own dimension and
     * readers must check it against the current level.
     */
    private static final Map<LivingEntity, PendingLivingAdmission> DHARMA_PENDING_LIVING_ADMISSIONS = new ConcurrentHashMap<>();
    /**
     * Keyed by player UUID; dropped on death and on logout so a staged transfer cannot outlive the
     * player.
     */
    private static final Map<UUID, PendingDharmaShieldTransfer> PENDING_DHARMA_SHIELD_TRANSFERS = new ConcurrentHashMap<>();

    private record ShieldKey(ResourceKey<Level> dimension, UUID entityId) {}

    private record LivingMovementSnapshot(Vec3 center, long gameTime) {}

    private record PendingLivingAdmission(ResourceKey<Level> dimension, UUID entityId, Vec3 center, long gameTime) {}

    private record ProjectileSweepKey(ResourceKey<Level> dimension, UUID projectileId) {}

    private record ProjectileSweepSnapshot(Vec3 position, Vec3 velocity, long gameTime) {}

    /**
     * Result of checking a vanilla projectile sweep against a barrier; the game-test wrappers
     * treat only BARRIER_INTERCEPTED as a hit.
     */
    private enum VanillaSweepOutcome {
        NONE,
        BARRIER_INTERCEPTED,
        HARD_CONTACT_FIRST
    }

    // Pushes a firework whose fuse would fire this tick back to a safe life value before it is discarded.
    private static void neutralizeFuseDueFireworkBeforeBarrierDiscard(Projectile projectile) {
        if (!(projectile instanceof FireworkRocketEntity firework) || !fireworkFuseDueThisTick(firework)) return;
        CompoundTag data = firework.m_20240_(new CompoundTag());
        // A stored LifeTime below 2 is raised to 2 and Life is set two below it, e.g. LifeTime 30
        // gives Life 28 and LifeTime 0 gives LifeTime 2 and Life 0.
        int lifeTime = Math.max(2, data.m_128451_("LifeTime"));
        data.m_128405_("LifeTime", lifeTime);
        data.m_128405_("Life", Math.max(0, lifeTime - 2));
        firework.m_7378_(data);
    }

    /**
     * Decides whether an entity hit lies on the segment before the barrier, using fractions along
     * start to end.
     */
    private static boolean entityTerminalPrecedesBarrier(
            Vec3 start,
            Vec3 end,
            SectProtectionDomeHandler.BarrierHit barrier,
            HitResult terminalHit
    ) {
        if (!(terminalHit instanceof EntityHitResult)) return false;
        double terminalFraction = segmentFraction(start, end, terminalHit.m_82450_());
        // The 1.0E-7 margin means a terminal hit at the same fraction as the barrier, within
        // rounding, does not count as first, so the barrier wins ties.
        return terminalFraction < barrier.fraction() - 1.0E-7;
    }

    public record DharmaLivingEntryDecision(
            java.util.UUID shieldOwnerId,
            double fraction,
            Vec3 contactPoint,
            Vec3 outwardNormal,
            DharmaLivingEntryReason reason
    ) {}

    /**
     * Returns false for null, for fireballs in terrain-only breach mode, and for projectiles whose
     * barrier transaction PersonalShieldProjectilePolicy claims; only the rest take the generic
     * physical sweep.
     */
    private static boolean usesGenericPhysicalShieldSweep(Projectile projectile) {
        if (projectile == null) return false;
        if (projectile instanceof TeldavoFireballEntity fireball && fireball.isTerrainOnlyObstacleBreach()) return false;
        return !PersonalShieldProjectilePolicy.ownsBarrierTransaction(projectile);
    }

    /**
     * Picks the sweep start in order of preference: a finite snapshot from this tick or the
     * previous one, then the projectile's recorded previous coordinates if finite, then its
     * current position.
     */
    private static Vec3 actualSweepStart(ServerLevel level, Projectile projectile) {
        ProjectileSweepSnapshot snapshot = VANILLA_PROJECTILE_SWEEPS.get(
                new ProjectileSweepKey(level.m_46472_(), projectile.m_20148_()));
        if (snapshot != null
                && snapshotAgeIsCurrentTick(snapshot.gameTime(), level.m_46467_())
                && finite(snapshot.position())) {
            return snapshot.position();
        }
        Vec3 previous = new Vec3(projectile.f_19790_, projectile.f_19791_, projectile.f_19792_);
        return finite(previous) ? previous : projectile.m_20182_();
    }

    /**
     * Rejects travel that does not fit the snapshot. Zero travel, a stale or non-finite snapshot,
     * and a processed countermeasure projectile whose recorded previous point moved away from the
     * snapshot all fail.
     */
    private static boolean credibleSameTickTravel(
            Projectile projectile,
            ProjectileSweepSnapshot snapshot,
            Vec3 end,
            long currentGameTime
    ) {
        if (snapshot == null
                || !snapshotAgeIsCurrentTick(snapshot.gameTime(), currentGameTime)
                || !finite(snapshot.position())
                || !finite(snapshot.velocity())
                || !finite(end)) return false;
        double actual = end.m_82554_(snapshot.position());
        if (actual <= 1.0E-6) return false;
        double expected = snapshot.velocity().m_82553_();
        Vec3 recordedPrevious = new Vec3(projectile.f_19790_, projectile.f_19791_, projectile.f_19792_);
        if (ProjectileCountermeasureRules.isProcessed(projectile)
                && finite(recordedPrevious)
                && recordedPrevious.m_82557_(snapshot.position()) > 1.0E-6) {
            return false;
        }
        // When m_20092_ reports true the limit tightens to speed + 0.75, e.g. speed 1.5 allows at
        // most 2.25 blocks.
        if (projectile.m_20092_() && actual > expected + 0.75) return false;
        // Otherwise distance may reach max(2, 2×speed + 1): speed 1.5 allows 4 blocks, while speed
        // 0.3 still allows 2.
        return actual <= Math.max(2.0, expected * 2.0 + 1.0);
    }

    /**
     * A snapshot from tick 100 counts at ticks 100 and 101 but not 102; the MAX_VALUE check keeps
     * snapshotGameTime + 1 from overflowing.
     */
    private static boolean snapshotAgeIsCurrentTick(long snapshotGameTime, long currentGameTime) {
        return currentGameTime == snapshotGameTime
                || snapshotGameTime != Long.MAX_VALUE && currentGameTime == snapshotGameTime + 1L;
    }

    private static boolean finite(Vec3 value) {
        return value != null && Double.isFinite(value.f_82479_)
                && Double.isFinite(value.f_82480_) && Double.isFinite(value.f_82481_);
    }

    /**
     * Scans every shield, so cost grows with the shield count; the owner is looked up by UUID in
     * this level and may be absent, and shieldStateCanIntercept makes the final call.
     */
    private static boolean hasArmedDharmaBarrier(ServerLevel level) {
        ResourceKey<Level> dimension = level.m_46472_();
        for (Map.Entry<ShieldKey, ShieldState> entry : SHIELDS.entrySet()) {
            if (entry.getKey().dimension().equals(dimension)
                    && entry.getValue().dharmaBarrierGeometry != null) {
                Entity owner = level.m_8791_(entry.getKey().entityId());
                if (shieldStateCanIntercept(owner, entry.getValue())) return true;
            }
        }
        return false;
    }

    public static boolean sweepVanillaProjectileForGameTest(ServerLevel level, Projectile projectile, Vec3 start,
                                                            Vec3 end) {
        return adjudicateVanillaProjectileSweep(level, projectile, start, end, null)
                == VanillaSweepOutcome.BARRIER_INTERCEPTED;
    }

    public static boolean sweepProjectileWithTerminalForGameTest(ServerLevel level, Projectile projectile, Vec3 start,
                                                                 Vec3 end, HitResult terminalHit) {
        return adjudicateVanillaProjectileSweep(level, projectile, start, end, terminalHit)
                == VanillaSweepOutcome.BARRIER_INTERCEPTED;
    }

    public static void snapshotVanillaProjectileSweepsForGameTest(ServerLevel level) {
        if (level != null) snapshotVanillaProjectileSweeps(level);
    }

    /**
     * Runs the start-of-tick order directly: prune stale native charges, snapshot projectiles,
     * then preflight, returning the preflight count.
     */
    public static int runGenericProjectileStartPhaseForGameTest(ServerLevel level) {
        if (level == null) return 0;
        // Example: a charge from tick 100 is removed at tick 105 (gap 5 > 4) but kept at tick 104.
        NATIVE_CHARGES.entrySet().removeIf(entry -> entry.getKey().shield().dimension().equals(level.m_46472_())
                && level.m_46467_() - entry.getValue().tick > 4L);
        snapshotVanillaProjectileSweeps(level);
        return preflightGenericProjectileSweeps(level);
    }

    public static int scanVanillaProjectileSweepsForGameTest(ServerLevel level, long currentGameTime) {
        return level == null ? 0 : scanVanillaProjectileSweeps(level, currentGameTime);
    }

    public static boolean usesGenericPhysicalShieldSweepForGameTest(Projectile projectile) {
        return usesGenericPhysicalShieldSweep(projectile);
    }

    public static float projectileShieldDamageForGameTest(Projectile projectile) {
        // Passes null as the second argument, so the result comes from the projectile alone.
        return projectile == null ? 0.0F : personalSweepDamage(projectile, null);
    }

    public static Vec3 preDamagePreflightMovementForGameTest(Projectile projectile) {
        return projectile == null ? null : preDamagePreflightMovement(projectile);
    }

    /**
     * Runs at HIGHEST priority so shield value and barrier state are up to date before other tick
     * handlers for the same entity.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onLivingTick(LivingEvent.LivingTickEvent event) {
        LivingEntity entity = event.getEntity();
        if (!(entity.m_9236_() instanceof ServerLevel level)) return;
        // Fast exit: with no shields anywhere and no active manifestation on this entity there is
        // nothing to create or update.
        if (SHIELDS.isEmpty() && !DharmaBodyManifestationHandler.hasActiveState(entity)) return;
        ShieldKey key = key(entity);
        ShieldState state = SHIELDS.get(key);
        // A manifestation holder without a state gets a fresh one stamped with the current time
        // and parked; recharge only starts on the next tick.
        if (state == null) {
            if (DharmaBodyManifestationHandler.hasActiveState(entity)) {
                state = new ShieldState();
                state.lastUpkeepTick = level.m_46467_();
                state.lastOwnerObservedTick = level.m_46467_();
                SHIELDS.put(key, state);
                parkDepletedDharmaShield(level, key, entity, state);
            }
            return;
        }
        // Dead entities and those with the personal shield turned off lose their shield at once,
        // before any recharge.
        if (!entity.m_6084_() || !hasPersonalShieldEnabled(entity)) {
            removeShield(level, key, state);
            return;
        }

        double maximum = maximumShieldValue(entity);
        // The clamp runs before recharge; its result tells syncShieldStatus to push a status
        // update even when nothing else changed.
        boolean clamped = clampShieldValue(entity, state);
        long now = level.m_46467_();
        state.lastOwnerObservedTick = now;
        // Stamping an unset upkeep tick stops the loop below from catching up through every
        // 20-tick step since game time zero.
        if (state.lastUpkeepTick <= 0L) state.lastUpkeepTick = now;
        // Recharge once per elapsed second while below the maximum and qi can pay for it.
        while (maximum > 0.0 && now - state.lastUpkeepTick >= 20L) {
            state.lastUpkeepTick += 20L;
            // A full shield still advances the upkeep clock, so time spent at maximum is never
            // paid back later as a burst of recharge.
            if (state.shieldValue >= maximum) continue;
            long rechargeCost = DharmaBodyScaleRules.upkeepCost(maximumQi(entity));
            if (rechargeCost > 0L && canPayShieldRecharge(entity, rechargeCost)
                    && spendQi(entity, rechargeCost)) {
                // Example: lastUpkeepTick 1000 and now 1045 give two steps, leaving lastUpkeepTick
                // at 1040; each paid step adds 1% of maximum, e.g. 3 for a maximum of 300.
                addShieldValue(entity, state, maximum * 0.01);
            }
        }
        // An empty shield is parked rather than removed while a manifestation is active, so the
        // state entry survives for it.
        if (maximum <= 0.0 || state.shieldValue <= 0.0) {
            if (DharmaBodyManifestationHandler.hasActiveState(entity)) {
                parkDepletedDharmaShield(level, key, entity, state);
            } else {
                removeShield(level, key, state);
            }
            return;
        }
        updatePersonalBarrierBlocksAndLivingCollisions(level, key, entity, state);
        syncShieldStatus(level, entity, state, clamped);
    }

    @SubscribeEvent(priority = EventPriority.LOWEST, receiveCanceled = true)
    public static void onLivingTickFinal(LivingEvent.LivingTickEvent event) {
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onEntityTeleport(EntityTeleportEvent event) {
    }

    @SubscribeEvent(priority = EventPriority.LOWEST, receiveCanceled = true)
    public static void onEntityTeleportFinal(EntityTeleportEvent event) {
    }

    private static void enforceDharmaTeleport(EntityTeleportEvent event) {
    }

    /**
     * Returns startFeet when any input is null, the entity is not alive in this level, m_5833_ is
     * true or a coordinate is not finite; otherwise desiredFeet is returned unchanged.
     */
    public static Vec3 clampDharmaLivingMovement(ServerLevel level,
                                                 LivingEntity living,
                                                 Vec3 startFeet,
                                                 Vec3 desiredFeet) {
        if (level == null || living == null || startFeet == null || desiredFeet == null) return startFeet;
        if (living.m_9236_() != level || !living.m_6084_() || living.m_5833_()
                || !(Double.isFinite(startFeet.f_82479_) && Double.isFinite(startFeet.f_82480_) && Double.isFinite(startFeet.f_82481_))
                || !(Double.isFinite(desiredFeet.f_82479_) && Double.isFinite(desiredFeet.f_82480_) && Double.isFinite(desiredFeet.f_82481_))) {
            return startFeet;
        }
        return desiredFeet;
    }

    public static DharmaLivingEntryDecision adjudicateDharmaLivingMovementForGameTest(LivingEntity living,
                                                                                      Vec3 acceptedCenter,
                                                                                      Vec3 currentCenter) {
        return null;
    }

    public static boolean enforceDharmaLivingEntryForGameTest(LivingEntity living) {
        // True only when the entity exists and sits in a server level.
        return living != null && living.m_9236_() instanceof ServerLevel;
    }

    public static Vec3 acceptedDharmaLivingPositionForGameTest(LivingEntity living) {
        if (living == null || !(living.m_9236_() instanceof ServerLevel)) return null;
        LivingMovementSnapshot snapshot = DHARMA_ACCEPTED_LIVING_POSITIONS.get(key(living));
        return snapshot == null ? null : snapshot.center();
    }

    public static Vec3 pendingDharmaLivingPositionForGameTest(LivingEntity living) {
        if (living == null || !(living.m_9236_() instanceof ServerLevel level)) return null;
        PendingLivingAdmission pending = DHARMA_PENDING_LIVING_ADMISSIONS.get(living);
        // The stored dimension must match the entity's current level, so a record left from
        // another dimension reads as null.
        return pending == null || !pending.dimension().equals(level.m_46472_()) ? null : pending.center();
    }

    public static boolean grantDharmaLivingEgressForGameTest(LivingEntity shieldOwner, LivingEntity intruder) {
        return false;
    }

    /**
     * Clears every egress grant on the owner's shield and reports true only when that shield has
     * Dharma barrier geometry.
     */
    public static boolean runDueDharmaIntruderSweepForGameTest(LivingEntity shieldOwner) {
        if (shieldOwner == null || !(shieldOwner.m_9236_() instanceof ServerLevel level)) return false;
        ShieldKey shieldKey = key(shieldOwner);
        ShieldState state = SHIELDS.get(shieldKey);
        if (state == null || state.dharmaBarrierGeometry == null) return false;
        state.dharmaLivingEgressUntil.clear();
        return true;
    }

    public static boolean hasDharmaLivingEgressForGameTest(LivingEntity shieldOwner, LivingEntity intruder) {
        return false;
    }

    public static boolean dharmaLivingSweepRequiredForGameTest(
            long revisionBefore, long revisionAfter,
            DharmaBodyProtectionGeometry geometryBefore,
            DharmaBodyProtectionGeometry geometryAfter) {
        return false;
    }

    public static double dharmaLivingCollisionInflationForGameTest(LivingEntity living) {
        return living == null ? 0.0 : livingDharmaCollisionInflation(living);
    }

    /**
     * Runs at HIGH priority and skips events already canceled. Saves are tried only when the
     * amount reaches the target's m_21223_ value and a spar does not end here, in this order:
     * shield lethal save, equipment set save, then Qingdi rebirth; the first success cancels the
     * damage.
     */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onLivingDamage(LivingDamageEvent event) {
        if (event.isCanceled()) return;
        LivingEntity target = event.getEntity();
        var source = event.getSource();
        if (!LethalSaveDamageRules.canPrevent(source)) return;
        if (event.getAmount() < target.m_21223_()) return;
        if (SparRuntime.endsSpar(target, event.getAmount())) return;
        if (isBlockableAttack(target, source) && tryLethalSave(target, source)) {
            event.setCanceled(true);
            return;
        }
        if (EquipmentSetEffectService.trySetLethalSave(target, source)) {
            event.setCanceled(true);
            return;
        }

        if (QingdiLongevityHandler.tryRebirth(target)) {
            event.setCanceled(true);
        }
    }

    /**
     * Only fires when the target has no shield left, the cooldown has passed and 150 qi can be
     * spent; the qi check comes last so a refused save costs nothing.
     */
    private static boolean tryLethalSave(LivingEntity target, DamageSource source) {
        if (!(target.m_9236_() instanceof ServerLevel level)) return false;
        if (!hasPersonalShieldEnabled(target)) return false;
        ShieldKey key = key(target);
        ShieldState existing = SHIELDS.get(key);
        if (existing != null && existing.shieldValue > 0.0) return false;
        long now = level.m_46467_();
        Long readyAt = LETHAL_SAVE_READY.get(target.m_20148_());
        if (readyAt != null && now < readyAt) return false;
        if (!spendQi(target, 150L)) return false;

        // Example: a save at game time 5000 blocks the next until 6200, i.e. 1200 ticks.
        LETHAL_SAVE_READY.put(target.m_20148_(), now + 1200L);
        // Raises f_19802_ to at least 20 but never lowers a larger existing value.
        target.f_19802_ = Math.max(target.f_19802_, 20);
        ShieldState state = SHIELDS.computeIfAbsent(key, ignored -> new ShieldState());
        addShieldValue(target, state, 300.0);
        // Faces the new shield toward the incoming attack, falling back to m_20154_ when no usable
        // direction comes from the source.
        state.normal = safeNormal(incomingNormal(target, source), target.m_20154_());
        state.lastUpkeepTick = now;
        state.lastTouchedTick = now;
        state.lastOwnerObservedTick = now;
        // Barrier blocks and status sync run at once rather than on the next tick, so the new
        // shield holds against follow-up hits this tick.
        updatePersonalBarrierBlocksAndLivingCollisions(level, key, target, state);
        syncShieldStatus(level, target, state, true);
        announceLethalSave(level, target);
        return true;
    }

    private static void announceLethalSave(ServerLevel level, LivingEntity target) {
        Vec3 center = centerOf(target);
        level.m_8767_(WHITE_DUST, center.f_82479_, center.f_82480_, center.f_82481_,
                80, 0.7, 0.9, 0.7, 0.04);
        level.m_8767_(ParticleTypes.f_123810_, center.f_82479_, center.f_82480_, center.f_82481_,
                24, 0.35, 0.6, 0.35, 0.08);
        level.m_5594_(null, target.m_20183_(), SoundEvents.f_12513_, SoundSource.PLAYERS, 0.85F, 1.35F);
        level.m_5594_(null, target.m_20183_(), SoundEvents.f_11736_, SoundSource.PLAYERS, 0.55F, 1.6F);
        if (target instanceof ServerPlayer player) {
            // The 150 argument matches the qi spent in tryLethalSave; both must change together.
            player.m_5661_(Component.m_237110_(
                    "message.teldavo_cultivation.personal_spirit_shield.lethal_save",
                    new Object[]{150L}), true);
        }
    }

    @SubscribeEvent
    public static void onLivingDeath(LivingDeathEvent event) {
        if (!(event.getEntity().m_9236_() instanceof ServerLevel level)) return;
        Entity indexed = level.m_8791_(event.getEntity().m_20148_());
        // When the server's index holds a different entity under this UUID, this event is for a
        // stale copy, so only its pending admission is dropped and the live entity's shield is
        // kept.
        if (indexed != null && indexed != event.getEntity()) {
            removePendingDharmaLivingAdmission(level.m_46472_(), event.getEntity());
            return;
        }
        ShieldKey key = key(event.getEntity());
        PENDING_DHARMA_SHIELD_TRANSFERS.remove(event.getEntity().m_20148_());
        removePendingDharmaLivingAdmission(level.m_46472_(), event.getEntity());
        DHARMA_ACCEPTED_LIVING_POSITIONS.remove(key);
        ShieldState state = SHIELDS.get(key);
        if (state != null) {
            removeShield(level, key, state);
        }
    }

    @SubscribeEvent
    public static void onEntityLeave(EntityLeaveLevelEvent event) {
        // Projectile snapshots are dropped before the server-level check, so client-side leaves
        // clear them too.
        if (event.getEntity() instanceof Projectile projectile) {
            VANILLA_PROJECTILE_SWEEPS.remove(new ProjectileSweepKey(event.getLevel().m_46472_(), projectile.m_20148_()));
        }
        if (!(event.getLevel() instanceof ServerLevel level)) return;
        if (!(event.getEntity() instanceof LivingEntity living)) return;
        Entity indexed = level.m_8791_(living.m_20148_());
        if (indexed != null && indexed != living) {
            removePendingDharmaLivingAdmission(level.m_46472_(), living);
            return;
        }
        ShieldKey key = new ShieldKey(level.m_46472_(), living.m_20148_());
        removePendingDharmaLivingAdmission(level.m_46472_(), living);
        DHARMA_ACCEPTED_LIVING_POSITIONS.remove(key);
        ShieldState state = SHIELDS.get(key);
        if (state == null) return;
        // A live player with an active manifestation keeps its shield across the level change.
        if (living instanceof ServerPlayer player
                && !player.m_21224_()
                && DharmaBodyManifestationHandler.hasActiveState(player)) {
            // The shield state is handed to the transfer staging instead of being removed, and
            // onEntityLeave returns before removeShield.
            stageDharmaDimensionTransfer(player, level, key, state);
            return;
        }
        removeShield(level, key, state);
    }

    @SubscribeEvent
    public static void onPlayerLoggedOut(PlayerEvent.PlayerLoggedOutEvent event) {
        UUID playerId = event.getEntity().m_20148_();
        // The pending transfer is dropped before the server null check, so it is cleared even when
        // no server is available.
        PENDING_DHARMA_SHIELD_TRANSFERS.remove(playerId);
        if (event.getEntity().m_20194_() == null) return;
        // Iterates a copy because removeShield and remove change SHIELDS while the loop runs; one
        // player may hold shields in several dimensions.
        for (Map.Entry<ShieldKey, ShieldState> entry : new ArrayList<>(SHIELDS.entrySet())) {
            if (!entry.getKey().entityId().equals(playerId)) continue;
            ServerLevel level = event.getEntity().m_20194_().m_129880_(entry.getKey().dimension());
            if (level != null) {
                removeShield(level, entry.getKey(), entry.getValue());
            } else {
                // With no loaded level for that dimension, the two-argument remove deletes the
                // entry only if it still maps to this same state.
                SHIELDS.remove(entry.getKey(), entry.getValue());
            }
        }
    }
}
