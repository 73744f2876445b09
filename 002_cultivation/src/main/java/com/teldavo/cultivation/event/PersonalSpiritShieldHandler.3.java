/*
 * Keeps one spirit shield state per entity per dimension in static concurrent maps and drives it
 * from Forge server events. Each living tick creates, recharges, parks or removes a shield, and
 * lethal damage first tries a personal shield save that costs qi and has a one-minute cooldown,
 * then the equipment set save, then rebirth. Death, leaving a level, logout and dimension changes
 * clean these maps up. A player with an active dharma body manifestation has their shield staged
 * in a pending transfer when leaving a level and restored on arrival. Every server tick ends by
 * draining chunk work, and every 40 ticks it prunes stale transfers, cooldowns, ripple gates and
 * shields whose owners are gone.
 */
package com.teldavo.cultivation.event;
import com.teldavo.cultivation.cultivation.equipment.EquipmentSetEffectService;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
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
     * Near-white dust at scale 1.35, used for the 80-particle burst in announceLethalSave.
     */
    private static final DustParticleOptions WHITE_DUST = new DustParticleOptions(new Vector3f(0.96F, 0.98F, 1.0F), 1.35F);
    /**
     * The same entity gets a distinct key in each dimension, so a dimension change builds a new
     * state under a new key rather than editing the old one.
     */
    private static final Map<ShieldKey, ShieldState> SHIELDS = new ConcurrentHashMap<>();
    /**
     * Entries are pruned in onServerTick once their tick is more than 2 game ticks behind their
     * level, or when that level no longer exists.
     */
    private static final Map<ShieldKey, RippleGate> PERSONAL_RIPPLE_GATES = new ConcurrentHashMap<>();
    /**
     * Holds the game time before which the entity cannot be lethal-saved again; tryLethalSave sets
     * it to now + 1200, which is 60 seconds at 20 ticks per second.
     */
    private static final Map<UUID, Long> LETHAL_SAVE_READY = new ConcurrentHashMap<>();
    /**
     * An entry is dropped whenever its projectile leaves a level, on either side.
     */
    private static final Map<ProjectileSweepKey, ProjectileSweepSnapshot> VANILLA_PROJECTILE_SWEEPS = new ConcurrentHashMap<>();
    /**
     * Removed on death and on leaving a level, so a returning entity starts with no accepted
     * position.
     */
    private static final Map<ShieldKey, LivingMovementSnapshot> DHARMA_ACCEPTED_LIVING_POSITIONS = new ConcurrentHashMap<>();
    /**
     * Keyed by the entity object rather than its id; each record repeats dimension and id, so
     * readers check that the dimension still matches.
     */
    private static final Map<LivingEntity, PendingLivingAdmission> DHARMA_PENDING_LIVING_ADMISSIONS =
            new ConcurrentHashMap<>();
    /**
     * Keyed by player UUID only; an entry lives until it is consumed on arrival, the player dies
     * or logs out, or it is more than 200 server ticks old.
     */
    private static final Map<UUID, PendingDharmaShieldTransfer> PENDING_DHARMA_SHIELD_TRANSFERS =
            new ConcurrentHashMap<>();

    public record DharmaLivingEntryDecision(
            UUID shieldOwnerId,
            double fraction,
            Vec3 contactPoint,
            Vec3 outwardNormal,
            DharmaLivingEntryReason reason
    ) {
    }

    /**
     * Record equality on both fields lets this serve as a map key; the same UUID in two dimensions
     * yields two different keys.
     */
    private record ShieldKey(ResourceKey<Level> dimension, UUID entityId) {
    }

    /**
     * stagedServerTick counts server ticks, not level game time, because the expiry check in
     * onServerTick compares it with the server tick counter.
     */
    private record PendingDharmaShieldTransfer(
            ResourceKey<Level> sourceDimension,
            double shieldValue,
            Vec3 normal,
            long lastUpkeepTick,
            long lastTouchedTick,
            int stagedServerTick
    ) {
    }
    private record LivingMovementSnapshot(Vec3 center, long gameTime) {
    }

    private record PendingLivingAdmission(
            ResourceKey<Level> dimension,
            UUID entityId,
            Vec3 center,
            long gameTime
    ) {
    }

    private record ProjectileSweepKey(ResourceKey<Level> dimension, UUID projectileId) {
    }

    /**
     * A new gate's tick starts at Long.MIN_VALUE, which is already more than 2 behind any game
     * time, so an unstamped gate is pruned at the next 40-tick sweep.
     */
    private static final class RippleGate {
        private long tick = Long.MIN_VALUE;
        private int radius;
        private BlockPos contact;
        private int emittedPackets;
    }

    /**
     * Runs at highest priority on server levels only; client-side ticks return at once.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onLivingTick(LivingEvent.LivingTickEvent event) {
        LivingEntity entity = event.getEntity();
        if (!(entity.m_9236_() instanceof ServerLevel level)) {
            return;
        }
        ShieldKey key = key(entity);
        ShieldState state = SHIELDS.get(key);
        // An entity without a shield gets one only while its dharma manifestation is active; both
        // tick stamps are set to now so the recharge loop starts counting from this tick.
        if (state == null) {
            if (DharmaBodyManifestationHandler.hasActiveState(entity)) {
                state = new ShieldState();
                state.lastUpkeepTick = level.m_46467_();
                state.lastOwnerObservedTick = level.m_46467_();
                SHIELDS.put(key, state);
                // The new state is parked as depleted right away instead of being synced as a live
                // barrier.
                parkDepletedDharmaShield(level, key, entity, state);
            }
            return;
        }
        // A dead entity or one whose personal shield is switched off loses its state before any
        // recharge or qi cost.
        if (!entity.m_6084_() || !hasPersonalShieldEnabled(entity)) {
            removeShield(level, key, state);
            return;
        }

        double maximum = maximumShieldValue(entity);
        // The clamp result is kept and passed to syncShieldStatus at the end of the tick.
        boolean clamped = clampShieldValue(entity, state);
        long now = level.m_46467_();
        state.lastOwnerObservedTick = now;
        // A non-positive upkeep tick is reset to now, so the catch-up loop below starts from this
        // tick instead of replaying every second since zero.
        if (state.lastUpkeepTick <= 0L) {
            state.lastUpkeepTick = now;
        }
        // Recharge once per elapsed second while the shield is below its maximum.
        while (maximum > 0.0D && now - state.lastUpkeepTick >= 20L) {
            state.lastUpkeepTick += 20L;
            if (state.shieldValue >= maximum) {
                continue;
            }
            // The cost is recomputed from maximum qi on every pass. A zero cost skips the gain,
            // and a paid pass adds 1% of the maximum, for example 5 per second on a 500 shield.
            long rechargeCost = DharmaBodyScaleRules.upkeepCost(maximumQi(entity));
            if (rechargeCost > 0L && canPayShieldRecharge(entity, rechargeCost)
                    && spendQi(entity, rechargeCost)) {
                addShieldValue(entity, state, maximum * 0.01D);
            }
        }
        // Runs after recharge, so a shield refilled in this tick survives. A zero maximum or an
        // empty shield is parked while the manifestation is active and removed otherwise.
        if (maximum <= 0.0D || state.shieldValue <= 0.0D) {
            if (DharmaBodyManifestationHandler.hasActiveState(entity)) {
                parkDepletedDharmaShield(level, key, entity, state);
            } else {
                removeShield(level, key, state);
            }
            return;
        }
        // Only a positive shield reaches here to refresh its barrier blocks, living collisions and
        // status.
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
     * When startFeet itself is null, the check fails and null is returned.
     */
    public static Vec3 clampDharmaLivingMovement(
            ServerLevel level,
            LivingEntity living,
            Vec3 startFeet,
            Vec3 desiredFeet
    ) {
        // The desired position is accepted only for a live, non-spectator entity in this level
        // with finite coordinates; otherwise the entity stays at its start position.
        return level != null
                && living != null
                && startFeet != null
                && desiredFeet != null
                && living.m_9236_() == level
                && living.m_6084_()
                && !living.m_5833_()
                && Double.isFinite(startFeet.f_82479_)
                && Double.isFinite(startFeet.f_82480_)
                && Double.isFinite(startFeet.f_82481_)
                && Double.isFinite(desiredFeet.f_82479_)
                && Double.isFinite(desiredFeet.f_82480_)
                && Double.isFinite(desiredFeet.f_82481_)
                ? desiredFeet : startFeet;
    }

    public static DharmaLivingEntryDecision adjudicateDharmaLivingMovementForGameTest(
            LivingEntity living,
            Vec3 acceptedCenter,
            Vec3 currentCenter
    ) {
        return null;
    }

    /**
     * Reports true for any non-null entity in a server level.
     */
    public static boolean enforceDharmaLivingEntryForGameTest(LivingEntity living) {
        return living != null && living.m_9236_() instanceof ServerLevel;
    }

    /**
     * Looks up the accepted center under the entity's current dimension, so one recorded in
     * another dimension is not returned.
     */
    public static Vec3 acceptedDharmaLivingPositionForGameTest(LivingEntity living) {
        if (living == null || !(living.m_9236_() instanceof ServerLevel)) {
            return null;
        }
        LivingMovementSnapshot snapshot = DHARMA_ACCEPTED_LIVING_POSITIONS.get(key(living));
        return snapshot == null ? null : snapshot.center();
    }

    /**
     * The admission is stored against the entity object, and it is returned only when it was
     * recorded for the entity's current dimension.
     */
    public static Vec3 pendingDharmaLivingPositionForGameTest(LivingEntity living) {
        if (living == null || !(living.m_9236_() instanceof ServerLevel level)) {
            return null;
        }
        PendingLivingAdmission pending = DHARMA_PENDING_LIVING_ADMISSIONS.get(living);
        return pending == null || !pending.dimension().equals(level.m_46472_()) ? null : pending.center();
    }

    public static boolean grantDharmaLivingEgressForGameTest(
            LivingEntity shieldOwner,
            LivingEntity intruder
    ) {
        return false;
    }

    /**
     * Returns false when the owner has no state in its current dimension or the state has no
     * barrier geometry.
     */
    public static boolean runDueDharmaIntruderSweepForGameTest(LivingEntity shieldOwner) {
        if (shieldOwner == null || !(shieldOwner.m_9236_() instanceof ServerLevel level)) {
            return false;
        }
        ShieldKey shieldKey = key(shieldOwner);
        ShieldState state = SHIELDS.get(shieldKey);
        if (state == null || state.dharmaBarrierGeometry == null) {
            return false;
        }
        // The sweep only discards the recorded egress windows.
        state.dharmaLivingEgressUntil.clear();
        return true;
    }


    public static boolean hasDharmaLivingEgressForGameTest(
            LivingEntity shieldOwner,
            LivingEntity intruder
    ) {
        return false;
    }

    public static boolean dharmaLivingSweepRequiredForGameTest(
            long revisionBefore,
            long revisionAfter,
            DharmaBodyProtectionGeometry geometryBefore,
            DharmaBodyProtectionGeometry geometryAfter
    ) {
        return false;
    }

    /**
     * A null entity has no inflation, giving 0.
     */
    public static double dharmaLivingCollisionInflationForGameTest(LivingEntity living) {
        return living == null ? 0.0D : livingDharmaCollisionInflation(living);
    }

    /**
     * Runs at HIGH priority and ignores events that are already canceled. Cancelling the event
     * removes the whole damage amount.
     */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onLivingDamage(LivingDamageEvent event) {
        if (event.isCanceled()) {
            return;
        }
        LivingEntity target = event.getEntity();
        DamageSource source = event.getSource();
        // Only damage that would kill is handled: with 6 health, 6 damage proceeds and 5.9
        // returns, and LethalSaveDamageRules must also accept the source.
        if (!LethalSaveDamageRules.canPrevent(source) || event.getAmount() < target.m_21223_()) {
            return;
        }
        // Lethal damage: try the personal shield save first, then the equipment set save, then rebirth.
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
     * Returns true only after the cooldown passes, 150 qi is paid and a 300-point shield is set
     * up; otherwise onLivingDamage moves on to the next save.
     */
    private static boolean tryLethalSave(LivingEntity target, DamageSource source) {
        if (!(target.m_9236_() instanceof ServerLevel level) || !hasPersonalShieldEnabled(target)) {
            return false;
        }
        ShieldKey key = key(target);
        ShieldState existing = SHIELDS.get(key);
        // An entity that still has a positive shield is not saved here, so the save applies only
        // once the shield is empty or missing.
        if (existing != null && existing.shieldValue > 0.0D) {
            return false;
        }
        long now = level.m_46467_();
        Long readyAt = LETHAL_SAVE_READY.get(target.m_20148_());
        // && binds tighter than ||, so the cooldown is checked first and qi is spent only when no
        // cooldown is active; a failed payment leaves the cooldown unset.
        if (readyAt != null && now < readyAt || !spendQi(target, 150L)) {
            return false;
        }
        // The cooldown is recorded before the shield is built, so a second lethal hit in the same
        // tick finds it active.
        LETHAL_SAVE_READY.put(target.m_20148_(), now + 20L * 60L);
        // Brief invulnerability after the save.
        target.f_19802_ = Math.max(target.f_19802_, 20);
        // Reuses an empty existing state if there is one, so only the value and stamps change.
        ShieldState state = SHIELDS.computeIfAbsent(key, ignored -> new ShieldState());
        addShieldValue(target, state, 300.0D);
        // The shield faces the incoming attack, with the look vector passed as the fallback.
        state.normal = safeNormal(incomingNormal(target, source), target.m_20154_());
        // Stamping all three ticks with now restarts the recharge clock, so the first upkeep pass
        // comes a full 20 ticks later.
        state.lastUpkeepTick = now;
        state.lastTouchedTick = now;
        state.lastOwnerObservedTick = now;
        updatePersonalBarrierBlocksAndLivingCollisions(level, key, target, state);
        // Passes true for the flag that onLivingTick fills from clampShieldValue.
        syncShieldStatus(level, target, state, true);
        announceLethalSave(level, target);
        return true;
    }

    /**
     * Sends two particle bursts at the entity's center and two sounds at its block position with
     * no excluded player; players also get the save message with the 150 qi cost, shown as an
     * overlay.
     */
    private static void announceLethalSave(ServerLevel level, LivingEntity target) {
        Vec3 center = centerOf(target);
        level.m_8767_(
                WHITE_DUST,
                center.f_82479_,
                center.f_82480_,
                center.f_82481_,
                80,
                0.7D,
                0.9D,
                0.7D,
                0.04D
        );
        level.m_8767_(
                ParticleTypes.f_123810_,
                center.f_82479_,
                center.f_82480_,
                center.f_82481_,
                24,
                0.35D,
                0.6D,
                0.35D,
                0.08D
        );
        level.m_5594_(
                null,
                target.m_20183_(),
                SoundEvents.f_12513_,
                SoundSource.PLAYERS,
                0.85F,
                1.35F
        );
        level.m_5594_(
                null,
                target.m_20183_(),
                SoundEvents.f_11736_,
                SoundSource.PLAYERS,
                0.55F,
                1.6F
        );
        if (target instanceof ServerPlayer player) {
            player.m_5661_(Component.m_237110_(
                    "message.teldavo_cultivation.personal_spirit_shield.lethal_save", new Object[]{150L}), true);
        }
    }

    /**
     * If the level's entity index holds a different object under this UUID, the dying entity is a
     * stale copy, so only its pending admission is dropped and the live entity's shield stays.
     */
    @SubscribeEvent
    public static void onLivingDeath(LivingDeathEvent event) {
        if (!(event.getEntity().m_9236_() instanceof ServerLevel level)) {
            return;
        }
        Entity indexed = level.m_8791_(event.getEntity().m_20148_());
        if (indexed != null && indexed != event.getEntity()) {
            removePendingDharmaLivingAdmission(level.m_46472_(), event.getEntity());
            return;
        }
        ShieldKey key = key(event.getEntity());
        // The pending transfer, admission, accepted position and shield are all cleared, so a
        // later respawn starts with no carried-over shield.
        PENDING_DHARMA_SHIELD_TRANSFERS.remove(event.getEntity().m_20148_());
        removePendingDharmaLivingAdmission(level.m_46472_(), event.getEntity());
        DHARMA_ACCEPTED_LIVING_POSITIONS.remove(key);
        ShieldState state = SHIELDS.get(key);
        if (state != null) {
            removeShield(level, key, state);
        }
    }

    /**
     * Projectile snapshots are dropped for every level, before the server-level and living-entity
     * checks.
     */
    @SubscribeEvent
    public static void onEntityLeave(EntityLeaveLevelEvent event) {
        if (event.getEntity() instanceof Projectile projectile) {
            VANILLA_PROJECTILE_SWEEPS.remove(new ProjectileSweepKey(
                    event.getLevel().m_46472_(), projectile.m_20148_()));
        }
        if (!(event.getLevel() instanceof ServerLevel level)
                || !(event.getEntity() instanceof LivingEntity living)) {
            return;
        }
        // Same stale-copy check as onLivingDeath: only the pending admission of a replaced object
        // is removed.
        Entity indexed = level.m_8791_(living.m_20148_());
        if (indexed != null && indexed != living) {
            removePendingDharmaLivingAdmission(level.m_46472_(), living);
            return;
        }
        ShieldKey key = new ShieldKey(level.m_46472_(), living.m_20148_());
        removePendingDharmaLivingAdmission(level.m_46472_(), living);
        DHARMA_ACCEPTED_LIVING_POSITIONS.remove(key);
        ShieldState state = SHIELDS.get(key);
        if (state == null) {
            return;
        }
        // A living player with an active manifestation has their shield staged for transfer; every
        // other owner loses it.
        if (living instanceof ServerPlayer player
                && !player.m_21224_()
                && DharmaBodyManifestationHandler.hasActiveState(player)) {
            stageDharmaDimensionTransfer(player, level, key, state);
        } else {
            removeShield(level, key, state);
        }
    }

    /**
     * The pending transfer is dropped first, so it is cleared even when the entity has no server.
     */
    @SubscribeEvent
    public static void onPlayerLoggedOut(PlayerEvent.PlayerLoggedOutEvent event) {
        UUID playerId = event.getEntity().m_20148_();
        PENDING_DHARMA_SHIELD_TRANSFERS.remove(playerId);
        if (event.getEntity().m_20194_() == null) {
            return;
        }
        // Iterates over a copy because removeShield may change SHIELDS, and every dimension is
        // checked because the player may have a key in each.
        for (Map.Entry<ShieldKey, ShieldState> entry : new ArrayList<>(SHIELDS.entrySet())) {
            if (!entry.getKey().entityId().equals(playerId)) {
                continue;
            }
            ServerLevel level = event.getEntity().m_20194_().m_129880_(entry.getKey().dimension());
            if (level != null) {
                removeShield(level, entry.getKey(), entry.getValue());
            } else {
                // Without a level to pass to removeShield, the two-argument remove drops the entry
                // only if it still maps to this exact state.
                SHIELDS.remove(entry.getKey(), entry.getValue());
            }
        }
    }

    /**
     * First settles the source dimension's state by staging, removing or dropping it, then
     * rebuilds the shield in the destination from any staged transfer.
     */
    @SubscribeEvent
    public static void onPlayerChangedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player) || player.m_20194_() == null) {
            return;
        }
        UUID playerId = player.m_20148_();
        ShieldKey sourceKey = new ShieldKey(event.getFrom(), playerId);
        ServerLevel oldLevel = player.m_20194_().m_129880_(event.getFrom());
        ShieldState oldState = SHIELDS.get(sourceKey);
        if (oldState != null) {
            if (DharmaBodyManifestationHandler.hasActiveState(player) && oldLevel != null) {
                stageDharmaDimensionTransfer(player, oldLevel, sourceKey, oldState);
            } else if (oldLevel != null) {
                removeShield(oldLevel, sourceKey, oldState);
            } else {
                SHIELDS.remove(sourceKey, oldState);
            }
        }

        // The pending transfer is always consumed, even when the manifestation is gone and nothing
        // is restored.
        PendingDharmaShieldTransfer transfer = PENDING_DHARMA_SHIELD_TRANSFERS.remove(playerId);
        if (!DharmaBodyManifestationHandler.hasActiveState(player)) {
            return;
        }
        // Restores only when the player is already in a server level whose dimension matches the
        // event's target.
        if (!(player.m_9236_() instanceof ServerLevel destination)
                || !destination.m_46472_().equals(event.getTo())) {
            return;
        }

        double maximum = maximumShieldValue(player);
        // A transfer counts only if it was staged from this event's source dimension. Its value is
        // clamped to the range 0 to maximum, so 800 with a maximum of 600 becomes 600.
        boolean validTransfer = transfer != null && transfer.sourceDimension().equals(event.getFrom());
        double restoredValue = validTransfer
                ? Math.min(maximum, Math.max(0.0D, transfer.shieldValue()))
                : 0.0D;
        ShieldKey destinationKey = new ShieldKey(destination.m_46472_(), playerId);
        ShieldState displaced = SHIELDS.get(destinationKey);
        // Any state already under the destination key is torn down first, so the restored state
        // does not sit beside an old barrier.
        if (displaced != null) {
            removeShield(destination, destinationKey, displaced);
        }
        ShieldState restored = new ShieldState();
        restored.shieldValue = restoredValue;
        restored.normal = validTransfer ? transfer.normal() : player.m_20154_();
        // A transfer keeps its positive upkeep and touch ticks, so recharge timing carries over.
        // Without a valid transfer, both start at destination game time.
        restored.lastUpkeepTick = validTransfer && transfer.lastUpkeepTick() > 0L
                ? transfer.lastUpkeepTick() : destination.m_46467_();
        restored.lastTouchedTick = validTransfer ? transfer.lastTouchedTick() : destination.m_46467_();
        restored.lastOwnerObservedTick = destination.m_46467_();
        SHIELDS.put(destinationKey, restored);
        // A positive shield rebuilds its barrier, seeds living positions for the destination level
        // and syncs; an empty one is parked as depleted.
        if (restored.shieldValue > 0.0D) {
            updatePersonalBarrierBlocksAndLivingCollisions(
                    destination,
                    destinationKey,
                    player,
                    restored
            );
            seedMissingDharmaLivingPositions(destination);
            syncShieldStatus(destination, player, restored, true);
        } else {
            parkDepletedDharmaShield(
                    destination,
                    destinationKey,
                    player,
                    restored
            );
        }
    }

    private static void stageDharmaDimensionTransfer(
            ServerPlayer player,
            ServerLevel sourceLevel,
            ShieldKey sourceKey,
            ShieldState state
    ) {
        // The snapshot is taken before removeShield runs, so it holds the values from before
        // teardown; the stage time uses the server tick counter that expiry reads.
        PendingDharmaShieldTransfer transfer = new PendingDharmaShieldTransfer(
                sourceKey.dimension(),
                state.shieldValue,
                state.normal,
                state.lastUpkeepTick,
                state.lastTouchedTick,
                sourceLevel.m_7654_().m_129921_()
        );
        PENDING_DHARMA_SHIELD_TRANSFERS.put(player.m_20148_(), transfer);
        removeShield(sourceLevel, sourceKey, state);
    }

    /**
     * Works only in the END phase. Chunk work is drained every tick, before the 40-tick gate.
     */
    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        drainReadyChunkWork(event.getServer());
        // The remaining housekeeping runs every 40 server ticks.
        if (event.getServer().m_129921_() % 40 != 0) {
            return;
        }
        int serverTick = event.getServer().m_129921_();
        // Sweeps fall on multiples of 40, so a transfer staged at server tick 1000 survives tick
        // 1200, where the difference is exactly 200, and is dropped at 1240.
        PENDING_DHARMA_SHIELD_TRANSFERS.entrySet()
                .removeIf(pending -> serverTick - pending.getValue().stagedServerTick() > 200);
        // Lethal-save cooldowns are compared with the overworld's game time.
        pruneExpiredLethalSaveCooldowns(event.getServer().m_129783_().m_46467_());
        PERSONAL_RIPPLE_GATES.entrySet().removeIf(gateEntry -> {
            ServerLevel gateLevel = event.getServer().m_129880_(gateEntry.getKey().dimension());
            return gateLevel == null || gateEntry.getValue().tick < gateLevel.m_46467_() - 2L;
        });
        // An explicit iterator lets entries for missing levels be removed while walking the map.
        Iterator<Map.Entry<ShieldKey, ShieldState>> it = SHIELDS.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<ShieldKey, ShieldState> entry = it.next();
            ServerLevel level = event.getServer().m_129880_(entry.getKey().dimension());
            if (level == null) {
                it.remove();
                continue;
            }
            ShieldState state = entry.getValue();
            Entity owner = level.m_8791_(entry.getKey().entityId());
            // An owner that is not in its level's index is handed to cleanupUnindexedOwner, unless
            // the state carries a game-test owner lease.
            if (owner == null) {
                if (!state.gameTestOwnerLease) {
                    cleanupUnindexedOwner(level, entry.getKey(), state, level.m_46467_());
                }
                continue;
            }
            if (owner.m_213877_()) {
                removeShield(level, entry.getKey(), state);
                continue;
            }
            // Owners still indexed and not removed get their observed tick stamped with the
            // current game time.
            state.lastOwnerObservedTick = level.m_46467_();
        }
    }

    /**
     * Forwards to the longer overload with null as its final argument.
     */
    private static float triggerAndAbsorb(
            LivingEntity target,
            float incoming,
            Vec3 normal,
            boolean melee,
            boolean allowPartial,
            Entity attackSource
    ) {
        return triggerAndAbsorb(target, incoming, normal, melee, allowPartial, attackSource, null);
    }

}
