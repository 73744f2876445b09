/*
 * Deploys and tracks Glacier Burial storm controllers for players, wandering cultivator NPCs and
 * any other living caster, and charges a player's Qi on each channel tick until the player
 * releases, is locked, runs dry or loses the storm. Shared static maps hold the tracked storm per
 * owner, the controllers currently loaded, leases that keep an unloaded controller's terrain claim
 * alive, the chunk each controller holds a forced ticket for, and per-level evidence of which
 * tickets already exist from a saved session. Entity callbacks (seen, released, unloaded) keep
 * those maps in step with the storm entities. shouldDeferTerrainRestore reads both loaded
 * controllers and unloaded leases, so that a restoring storm leaves a block cell alone while a
 * channeling or newer storm still claims it. The level tick asks restoring leases to reload their
 * controller, expires old leases and unforces their chunks, and server stop clears every map.
 */
package com.teldavo.cultivation.event;

import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.spell.PlayerChargeTimeline;
import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.cultivation.technique.TechniqueBonusHelper;
import com.teldavo.cultivation.cultivation.trial.InnerWorldDeploymentRules;
import com.teldavo.cultivation.entity.GlacierBurialEntity;
import com.teldavo.cultivation.entity.IceShellEntity;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;
import com.teldavo.cultivation.registry.ModEffects;
import com.teldavo.cultivation.registry.ModEntities;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.world.ForgeChunkManager;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.jetbrains.annotations.Nullable;

@Mod.EventBusSubscriber(modid = "teldavo_cultivation")
public final class GlacierBurialHandler {
    public static final int FROZEN_MARGIN_TICKS = 60;
    /**
     * Lease length in game ticks: a channeling lease expires this many ticks after its controller
     * unloads, and a restoring lease gets this many ticks once recovery is first requested.
     */
    public static final int UNLOADED_TERRAIN_COVERAGE_LEASE_TICKS = 20;

    /**
     * Owner UUID to that owner's tracked storm; removed storms are pruned lazily by activeStorm,
     * and removals use remove(key, value) so that a newer storm under the same owner is not
     * dropped by mistake.
     */
    private static final Map<UUID, GlacierBurialEntity> ACTIVE_BY_OWNER =
            new ConcurrentHashMap<>();
    /**
     * Controller UUID to loaded storm entity, filled by onControllerSeen, emptied on unload and by
     * the level tick, and scanned by shouldDeferTerrainRestore.
     */
    private static final Map<UUID, GlacierBurialEntity> LOADED_CONTROLLERS =
            new ConcurrentHashMap<>();
    /**
     * Controller UUID to the lease of a controller whose chunk unloaded while it was still
     * channeling or had restore work.
     */
    private static final Map<UUID, UnloadedTerrainCoverage> UNLOADED_TERRAIN_COVERAGE =
            new ConcurrentHashMap<>();
    /**
     * Controller UUID to the chunk this handler holds a forced ticket for, kept so the exact
     * ticket can be removed again later.
     */
    private static final Map<UUID, ForcedChunk> FORCED_CONTROLLER_CHUNKS =
            new ConcurrentHashMap<>();
    /**
     * Per level and controller, the packed chunk positions known to carry this mod's ticket;
     * seeded from the saved tickets at level load and updated on every force and unforce.
     */
    private static final Map<ServerLevel, Map<UUID, Set<Long>>> PERSISTED_TICKET_EVIDENCE =
            new ConcurrentHashMap<>();

    private GlacierBurialHandler() {
    }

    /**
     * Outcome of a cast attempt: success always carries the deployed storm, and failure always
     * carries null.
     */
    public record CastResult(boolean success, @Nullable GlacierBurialEntity glacier) {
        public static CastResult failure() {
            return new CastResult(false, null);
        }

        public static CastResult success(GlacierBurialEntity glacier) {
            return new CastResult(true, glacier);
        }

        @Nullable
        public GlacierBurialEntity glacier() {
            return glacier;
        }
    }

    /**
     * Checks run in a fixed order: a server level, the inner-world deployment rule, then any
     * tracked storm of this owner, whether it is channeling or restoring, blocks a new cast with
     * the restoring message. Leftover channeling leases are cleared before the check, so their
     * forced chunks do not outlive the new cast.
     */
    public static CastResult castPlayer(ServerPlayer player) {
        if (player == null || !(player.m_9236_() instanceof ServerLevel level)) {
            return CastResult.failure();
        }
        if (InnerWorldDeploymentRules.rejectPlayerIfForbidden(player, Spell.GLACIER_BURIAL)) {
            return CastResult.failure();
        }
        clearUnloadedCoverageForOwner(level, player.m_20148_());
        GlacierBurialEntity existing = activeStorm(player.m_20148_());
        if (existing != null) {
            player.m_5661_(Component.m_237115_(
                    "message.teldavo_cultivation.glacier_burial.restoring"
            ), true);
            return CastResult.failure();
        }
        // The storm is centred on the player's current position and is not NPC-owned; a null
        // result means the chunk ticket, the weather or the spawn was refused.
        GlacierBurialEntity storm = deployStorm(level, player.m_20148_(), false, player.m_20182_());
        if (storm == null) {
            player.m_5661_(Component.m_237115_(
                    "message.teldavo_cultivation.glacier_burial.unavailable"
            ), true);
            return CastResult.failure();
        }
        player.m_5661_(Component.m_237115_(
                "message.teldavo_cultivation.glacier_burial.activated"
        ), true);
        return CastResult.success(storm);
    }

    /**
     * Runs once per channel tick. A storm that is missing, no longer channeling or in another
     * level ends the charge; otherwise the lock checks run in order, and the first one that
     * matches ends the channel with its own message. Only a tick that passes every check spends Qi
     * and advances the charge timeline.
     */
    public static void tickPlayerChannel(ServerPlayer player, CultivationData data) {
        if (player == null || data == null) {
            return;
        }
        GlacierBurialEntity storm = activeStorm(player.m_20148_());
        // Comparing levels catches a player who changed dimension while the storm stayed behind.
        if (storm == null || !storm.isChanneling() || storm.m_9236_() != player.m_9236_()) {
            // OWNER_LOST is only sent to a storm that is still channeling; a storm already
            // releasing is left to finish on its own.
            if (storm != null && storm.isChanneling()) {
                finish(storm, GlacierBurialEntity.ReleaseReason.OWNER_LOST);
            }
            clearUnloadedCoverageForOwner(player.m_284548_(), player.m_20148_());
            data.clearCharging();
            CapabilityEvents.syncToClient(player);
            return;
        }
        if (IceShellRestraintHandler.isRestrained(player)) {
            endLocked(player, data, storm, "message.teldavo_cultivation.ice_shell.action_locked");
            return;
        }
        if (WaterPrisonHandler.isImprisoned(player)) {
            endLocked(player, data, storm, "message.teldavo_cultivation.water_prison.caster_locked");
            return;
        }
        if (SoulHookHandler.isActionLocked(player)) {
            endLocked(player, data, storm, "message.teldavo_cultivation.soul_hook_spell.action_locked");
            return;
        }
        if (SpiritLockHandler.isEntityLocked(player)) {
            endLocked(player, data, storm, "message.teldavo_cultivation.spirit_lock.caster_locked");
            return;
        }
        if (player.m_21023_(ModEffects.MERIDIAN_FROZEN.get())) {
            endLocked(player, data, storm, "message.teldavo_cultivation.meridian_frozen.caster_locked");
            return;
        }
        // While the caster is time-stopped the channel stays alive, but no Qi is spent.
        if (TimeStasisHandler.isEntityStopped(player)) {
            storm.renewChannelLease();
            return;
        }
        // Renewing the lease each tick is what keeps the storm channeling; it happens before the
        // Qi check, so an exhausting tick still ends through QI_EXHAUSTED.
        storm.renewChannelLease();

        // The base cost follows the charge timeline at the current charging tick and is then
        // scaled by the caster's technique multiplier for this spell.
        long baseCost = PlayerChargeTimeline.glacierBurialQiCostAtTick(data.getChargingTicks());
        long actualCost = TechniqueBonusHelper.applySpellQiCostMultiplier(
                player,
                Spell.GLACIER_BURIAL,
                baseCost
        );
        long currentQi = data.getCurrentQi();
        // Uses <= so the channel never survives at zero Qi: with Qi 50 and cost 50 it ends as
        // exhausted, while with Qi 120 and cost 50 Qi drops to 70 and the charging tick count goes
        // up by one.
        if (currentQi <= actualCost) {
            data.setCurrentQi(0L);
            finish(storm, GlacierBurialEntity.ReleaseReason.QI_EXHAUSTED);
            data.clearCharging();
            CapabilityEvents.syncToClient(player);
            return;
        }
        data.setCurrentQi(currentQi - actualCost);
        data.incrementChargingTicks();
        CapabilityEvents.syncToClient(player);
    }

    /**
     * Only a channeling storm gets RELEASED; a storm already restoring is untouched. Clearing the
     * charge state, dropping the channeling leases and syncing to the client happen in every case,
     * so the client never shows a stale charge.
     */
    public static void releasePlayerChannel(ServerPlayer player, CultivationData data) {
        if (player == null || data == null) {
            return;
        }
        GlacierBurialEntity storm = activeStorm(player.m_20148_());
        if (storm != null && storm.isChanneling()) {
            finish(storm, GlacierBurialEntity.ReleaseReason.RELEASED);
        }
        clearUnloadedCoverageForOwner(player.m_284548_(), player.m_20148_());
        data.clearCharging();
        CapabilityEvents.syncToClient(player);
    }

    /**
     * Shared ending for every lock: the storm releases as RESTRAINED, the charge is cleared, and
     * the lock's own message key is shown before the sync.
     */
    private static void endLocked(
            ServerPlayer player,
            CultivationData data,
            GlacierBurialEntity storm,
            String messageKey
    ) {
        finish(storm, GlacierBurialEntity.ReleaseReason.RESTRAINED);
        data.clearCharging();
        player.m_5661_(Component.m_237115_(messageKey), true);
        CapabilityEvents.syncToClient(player);
    }

    /**
     * All of these must hold: both entities alive, the NPC on a server level, both in the same
     * level, m_20280_ to the target at most 400.0, and no tracked storm already under the NPC's
     * UUID.
     */
    public static boolean canNpcCastAtTarget(
            @Nullable WanderingCultivatorEntity npc,
            @Nullable LivingEntity target
    ) {
        return npc != null
                && target != null
                && npc.m_6084_()
                && target.m_6084_()
                && npc.m_9236_() instanceof ServerLevel
                && npc.m_9236_() == target.m_9236_()
                && npc.m_20280_(target) <= 400.0D
                && activeStorm(npc.m_20148_()) == null;
    }

    public static CastResult castNpc(WanderingCultivatorEntity npc, LivingEntity target) {
        // Uses canDeploy rather than the player's reject call, so a forbidden inner world fails
        // without any message to the NPC.
        if (npc == null || !(npc.m_9236_() instanceof ServerLevel level)
                || !InnerWorldDeploymentRules.canDeploy(npc.m_9236_(), Spell.GLACIER_BURIAL)
                || !canNpcCastAtTarget(npc, target)) {
            return CastResult.failure();
        }
        clearUnloadedCoverageForOwner(level, npc.m_20148_());
        // The NPC flag is true, and the storm is centred on the NPC, not on the target.
        GlacierBurialEntity storm = deployStorm(level, npc.m_20148_(), true, npc.m_20182_());
        return storm == null ? CastResult.failure() : CastResult.success(storm);
    }

    /** A maid's Glacier Burial: the NPC cast's checks and storm, for any living caster. */
    public static CastResult castMaid(LivingEntity caster, LivingEntity target) {
        // Repeats the conditions of canNpcCastAtTarget inline so that any LivingEntity can be
        // checked, with the inner-world deployment rule added.
        if (caster == null || target == null || !(caster.m_9236_() instanceof ServerLevel level)
                || !InnerWorldDeploymentRules.canDeploy(caster.m_9236_(), Spell.GLACIER_BURIAL)
                || !caster.m_6084_() || !target.m_6084_() || caster.m_9236_() != target.m_9236_()
                || caster.m_20280_(target) > 400.0D || activeStorm(caster.m_20148_()) != null) {
            return CastResult.failure();
        }
        clearUnloadedCoverageForOwner(level, caster.m_20148_());
        GlacierBurialEntity storm = deployStorm(level, caster.m_20148_(), true, caster.m_20182_());
        return storm == null ? CastResult.failure() : CastResult.success(storm);
    }

    /** The storm a maid is channeling, or null. */
    @Nullable
    public static GlacierBurialEntity activeMaidGlacier(@Nullable LivingEntity caster) {
        if (caster == null) {
            return null;
        }
        GlacierBurialEntity storm = activeStorm(caster.m_20148_());
        if (storm == null && caster.m_9236_() instanceof ServerLevel level) {
            clearUnloadedCoverageForOwner(level, caster.m_20148_());
        }
        return storm != null && storm.isChanneling() ? storm : null;
    }

    @Nullable
    public static GlacierBurialEntity activeNpcGlacier(@Nullable WanderingCultivatorEntity npc) {
        if (npc == null) {
            return null;
        }
        GlacierBurialEntity storm = activeStorm(npc.m_20148_());
        if (storm == null && npc.m_9236_() instanceof ServerLevel level) {
            clearUnloadedCoverageForOwner(level, npc.m_20148_());
        }
        return storm != null && storm.isChanneling() ? storm : null;
    }

    /**
     * Null and removed storms are ignored, so a repeated or late finish call does no harm;
     * beginRelease decides what the release does.
     */
    public static void finish(
            @Nullable GlacierBurialEntity glacier,
            GlacierBurialEntity.ReleaseReason reason
    ) {
        if (glacier != null && !glacier.m_213877_()) {
            glacier.beginRelease(reason);
        }
    }

    /**
     * The owner is looked up among the server's online players, so NPC and maid owners and offline
     * players get nothing. Only RELEASED and QI_EXHAUSTED show a message here, because endLocked
     * already shows its own lock message.
     */
    public static void notifyReleased(
            ServerLevel level,
            GlacierBurialEntity storm,
            GlacierBurialEntity.ReleaseReason reason
    ) {
        UUID owner = storm.ownerUuid();
        if (owner == null) {
            return;
        }
        ServerPlayer player = level.m_7654_().m_6846_().m_11259_(owner);
        if (player == null) {
            return;
        }
        if (reason == GlacierBurialEntity.ReleaseReason.RELEASED) {
            player.m_5661_(Component.m_237115_(
                    "message.teldavo_cultivation.glacier_burial.released"
            ), true);
        } else if (reason == GlacierBurialEntity.ReleaseReason.QI_EXHAUSTED) {
            player.m_5661_(Component.m_237115_(
                    "message.teldavo_cultivation.glacier_burial.exhausted"
            ), true);
        }
    }

    public static boolean canApplyGlacierEffect(
            ServerLevel level,
            LivingEntity owner,
            LivingEntity target
    ) {
        return GlacierBurialTargetRules.canApply(level, owner, target);
    }

    /**
     * Besides calling m_146917_ with 0, this discards every ice shell within 4.0 of the entity's
     * bounding box that reports it is this entity's Glacier Burial shell.
     */
    public static void clearTargetRuntime(@Nullable LivingEntity entity) {
        if (entity == null) {
            return;
        }
        entity.m_146917_(0);
        if (entity.m_9236_() instanceof ServerLevel level) {
            for (IceShellEntity shell : level.m_6443_(
                    IceShellEntity.class,
                    entity.m_20191_().m_82400_(4.0D),
                    candidate -> candidate.isGlacierBurialShellFor(entity)
            )) {
                shell.m_146870_();
            }
        }
    }

    /**
     * Runs each time a controller is seen loaded: it is registered, its own lease is dropped
     * because the live entity now speaks for it, and its chunk is forced again with
     * requireNewTicket off so a ticket restored from the save is accepted. A channeling storm
     * takes the owner slot only when the current holder is missing, removed or not channeling, so
     * an older storm loading back in cannot displace a live channel.
     */
    public static void onControllerSeen(GlacierBurialEntity storm) {
        LOADED_CONTROLLERS.put(storm.m_20148_(), storm);
        UNLOADED_TERRAIN_COVERAGE.remove(storm.m_20148_());
        ensureControllerChunkForced(storm, false);
        UUID owner = storm.ownerUuid();
        if (owner != null && !storm.m_213877_() && storm.isChanneling()) {
            if (storm.m_9236_() instanceof ServerLevel level) {
                clearUnloadedCoverageForOwner(level, owner);
            }
            GlacierBurialEntity current = ACTIVE_BY_OWNER.get(owner);
            if (current == null
                    || current.m_213877_()
                    || !current.isChanneling()) {
                ACTIVE_BY_OWNER.put(owner, storm);
            }
        }
    }

    /**
     * The owner slot is cleared only when it still points at this storm. The forced chunk and the
     * loaded-controller entry are left in place here.
     */
    public static void onStormReleased(GlacierBurialEntity storm) {
        UNLOADED_TERRAIN_COVERAGE.remove(storm.m_20148_());
        UUID owner = storm.ownerUuid();
        if (owner != null && storm.m_9236_() instanceof ServerLevel level) {
            clearUnloadedCoverageForOwner(level, owner);
        }
        if (owner != null) {
            ACTIVE_BY_OWNER.remove(owner, storm);
        }
    }

    /**
     * A storm leaving memory always loses its loaded and owner entries. Its terrain claim is kept
     * as a lease only when it was unloaded with its chunk and is still channeling or has restore
     * work; in any other case, for example a storm removed for good, its forced chunk is released
     * straight away.
     */
    public static void onControllerUnloaded(GlacierBurialEntity storm) {
        LOADED_CONTROLLERS.remove(storm.m_20148_(), storm);
        UNLOADED_TERRAIN_COVERAGE.remove(storm.m_20148_());
        UUID owner = storm.ownerUuid();
        if (owner != null) {
            ACTIVE_BY_OWNER.remove(owner, storm);
        }
        boolean needsRecovery = storm.phase() == GlacierBurialEntity.Phase.CHANNELING
                || storm.hasRestoreWork();
        if (storm.m_146911_() == Entity.RemovalReason.UNLOADED_TO_CHUNK
                && needsRecovery
                && storm.m_9236_() instanceof ServerLevel level) {
            retainUnloadedTerrainCoverage(level, storm, owner);
        } else {
            releaseControllerChunk(storm);
        }
    }

    /**
     * Returns true when some other storm's claim on pos should win over restoringStorm. Loaded
     * controllers come first: any channeling storm covering the cell defers the restore, while a
     * restoring storm defers it only if it was deployed after restoringStorm and still keeps the
     * cell, so among overlapping restores the newest one wins.
     */
    public static boolean shouldDeferTerrainRestore(
            ServerLevel level,
            GlacierBurialEntity restoringStorm,
            BlockPos pos
    ) {
        if (level == null || restoringStorm == null || pos == null) {
            return false;
        }
        for (GlacierBurialEntity active : LOADED_CONTROLLERS.values()) {
            // Skips the asking storm itself, empty and removed entries, and controllers in other
            // levels.
            if (active == restoringStorm
                    || active == null
                    || active.m_213877_()
                    || active.m_9236_() != level) {
                continue;
            }
            if (active.isChanneling()) {
                if (active.coversActiveTerrainCell(level, pos)) {
                    return true;
                }
                continue;
            }
            if (active.phase() == GlacierBurialEntity.Phase.RESTORING
                    && active.deployedAfter(restoringStorm)
                    && active.retainsTerrainCellForRestore(level, pos)) {
                return true;
            }
        }
        // Controllers that were unloaded still claim the cells their snapshot covers.
        for (Map.Entry<UUID, UnloadedTerrainCoverage> entry : UNLOADED_TERRAIN_COVERAGE.entrySet()) {
            // The asking storm's own lease never blocks it.
            if (entry.getKey().equals(restoringStorm.m_20148_())) {
                continue;
            }
            UnloadedTerrainCoverage unloaded = entry.getValue();
            // Expired leases are pruned here as well as in the level tick; remove(key, value)
            // makes sure a lease that was replaced meanwhile is not unforced by mistake.
            if (unloaded.expired()) {
                if (UNLOADED_TERRAIN_COVERAGE.remove(entry.getKey(), unloaded)) {
                    ForcedChunk forced = FORCED_CONTROLLER_CHUNKS.remove(entry.getKey());
                    if (forced != null) {
                        unforceControllerChunk(entry.getKey(), forced);
                    }
                }
                continue;
            }
            if (unloaded.level() == level
                    && unloaded.coverage().covers(level, pos)) {
                // An unloaded channeling lease blocks every restore of its cells until the lease
                // expires.
                if (unloaded.phase() == GlacierBurialEntity.Phase.CHANNELING) {
                    return true;
                }
                if (unloaded.phase() == GlacierBurialEntity.Phase.RESTORING
                        && unloaded.deployedAfter(restoringStorm)) {
                    // Ask the newer unloaded controller to load and settle the cell first.
                    unloaded.requestRecovery();
                    return !unloaded.expired();
                }
            }
        }
        return false;
    }

    /**
     * Keeps a snapshot of the controller's claim after it unloads. A storm with empty committed
     * coverage, no restore work and not channeling has nothing to hold, so it only releases its
     * chunk. A channeling lease lasts UNLOADED_TERRAIN_COVERAGE_LEASE_TICKS from now, while a
     * restoring lease starts at Long.MAX_VALUE and only gets a real deadline when requestRecovery
     * runs.
     */
    private static void retainUnloadedTerrainCoverage(
            ServerLevel level,
            GlacierBurialEntity storm,
            @Nullable UUID owner
    ) {
        GlacierBurialEntity.TerrainCoverageSnapshot coverage = storm.terrainCoverageSnapshot();
        if (coverage.committedCoverageIsEmpty()
                && !storm.hasRestoreWork()
                && storm.phase() != GlacierBurialEntity.Phase.CHANNELING) {
            releaseControllerChunk(storm);
            return;
        }
        // A channeling storm replaces any older channeling leases of the same owner.
        if (storm.phase() == GlacierBurialEntity.Phase.CHANNELING && owner != null) {
            clearUnloadedCoverageForOwner(level, owner);
        }
        UNLOADED_TERRAIN_COVERAGE.put(storm.m_20148_(), new UnloadedTerrainCoverage(
                level,
                owner,
                storm.m_20148_(),
                coverage,
                storm.phase(),
                storm.deployedAtGameTime(),
                storm.deploymentOrdinal(),
                storm.m_20183_().m_123341_() >> 4,
                storm.m_20183_().m_123343_() >> 4,
                storm.phase() == GlacierBurialEntity.Phase.CHANNELING
                        ? level.m_46467_() + UNLOADED_TERRAIN_COVERAGE_LEASE_TICKS
                        : Long.MAX_VALUE
        ));
    }

    // Drops the owner's channeling leases in this level and releases their forced chunks.
    private static void clearUnloadedCoverageForOwner(ServerLevel level, @Nullable UUID owner) {
        if (level == null || owner == null) {
            return;
        }
        // Matches only channeling leases of this owner in this level; the owner's restoring leases
        // stay, because they still protect cells that need restoring.
        UNLOADED_TERRAIN_COVERAGE.entrySet().removeIf(entry -> {
            UnloadedTerrainCoverage lease = entry.getValue();
            boolean remove = lease.level() == level
                    && owner.equals(lease.ownerUuid())
                    && lease.phase() == GlacierBurialEntity.Phase.CHANNELING;
            if (remove) {
                ForcedChunk forced = FORCED_CONTROLLER_CHUNKS.remove(entry.getKey());
                if (forced != null) {
                    unforceControllerChunk(entry.getKey(), forced);
                }
            }
            return remove;
        });
    }

    /**
     * Returns whether the controller's current chunk is held. The same chunk already recorded
     * returns true without touching tickets, and a controller that moved has its old ticket
     * removed first. A fresh deploy passes requireNewTicket so that only a newly added ticket
     * counts, while a reloaded controller also accepts a failed add when the evidence lists this
     * exact chunk for it.
     */
    private static boolean ensureControllerChunkForced(
            GlacierBurialEntity storm,
            boolean requireNewTicket
    ) {
        if (storm == null || storm.m_213877_() || !(storm.m_9236_() instanceof ServerLevel level)) {
            return false;
        }
        ChunkPos chunk = new ChunkPos(storm.m_20183_());
        ForcedChunk desired = new ForcedChunk(level, chunk.f_45578_, chunk.f_45579_);
        ForcedChunk previous = FORCED_CONTROLLER_CHUNKS.get(storm.m_20148_());
        if (desired.equals(previous)) {
            return true;
        }
        if (previous != null) {
            unforceControllerChunk(storm.m_20148_(), previous);
        }

        // Packed chunk key; it must match the key that unforceControllerChunk rebuilds from x and
        // z, or the evidence entries would never be removed.
        long desiredChunk = chunk.m_45588_();
        boolean persisted = PERSISTED_TICKET_EVIDENCE
                .getOrDefault(level, Map.of())
                .getOrDefault(storm.m_20148_(), Set.of())
                .contains(desiredChunk);
        boolean added = ForgeChunkManager.forceChunk(
                level,
                "teldavo_cultivation",
                storm.m_20148_(),
                chunk.f_45578_,
                chunk.f_45579_,
                true,
                true
        );
        // A failed add that is not backed by a ticket known from the save leaves nothing recorded,
        // so the caller treats the chunk as not forced.
        if (!added && (requireNewTicket || !persisted)) {
            FORCED_CONTROLLER_CHUNKS.remove(storm.m_20148_());
            return false;
        }
        FORCED_CONTROLLER_CHUNKS.put(storm.m_20148_(), desired);
        PERSISTED_TICKET_EVIDENCE
                .computeIfAbsent(level, ignored -> new ConcurrentHashMap<>())
                .computeIfAbsent(storm.m_20148_(), ignored -> ConcurrentHashMap.newKeySet())
                .add(desiredChunk);
        return true;
    }

    private static void releaseControllerChunk(GlacierBurialEntity storm) {
        if (storm == null) {
            return;
        }
        ForcedChunk forced = FORCED_CONTROLLER_CHUNKS.remove(storm.m_20148_());
        if (forced != null) {
            unforceControllerChunk(storm.m_20148_(), forced);
        }
    }

    /**
     * Removes the ticket with the same mod id, controller UUID, coordinates and ticking flag that
     * were used to add it, then drops the evidence entry and removes the controller's set once it
     * is empty.
     */
    private static void unforceControllerChunk(UUID controller, ForcedChunk forced) {
        ForgeChunkManager.forceChunk(
                forced.level(),
                "teldavo_cultivation",
                controller,
                forced.x(),
                forced.z(),
                false,
                true
        );
        Map<UUID, Set<Long>> byController = PERSISTED_TICKET_EVIDENCE.get(forced.level());
        if (byController != null) {
            Set<Long> chunks = byController.get(controller);
            if (chunks != null) {
                chunks.remove(ChunkPos.m_45589_(forced.x(), forced.z()));
                if (chunks.isEmpty()) {
                    byController.remove(controller, chunks);
                }
            }
        }
    }

    @Nullable
    private static GlacierBurialEntity activeStorm(UUID ownerUuid) {
        if (ownerUuid == null) {
            return null;
        }
        GlacierBurialEntity storm = ACTIVE_BY_OWNER.get(ownerUuid);
        if (storm == null) {
            return null;
        }
        if (storm.m_213877_()) {
            ACTIVE_BY_OWNER.remove(ownerUuid, storm);
            return null;
        }
        return storm;
    }

    @Nullable
    private static GlacierBurialEntity deployStorm(
            ServerLevel level,
            UUID ownerUuid,
            boolean npcOwned,
            Vec3 center
    ) {
        GlacierBurialEntity storm = ModEntities.GLACIER_BURIAL.get().m_20615_(level);
        if (storm == null) {
            return null;
        }
        storm.configure(ownerUuid, npcOwned, center);
        if (!ensureControllerChunkForced(storm, true)) {
            return null;
        }
        // Precipitation is acquired only in the level whose dimension key is Level.f_46428_; the
        // snapshot it returns is handed to the storm as its weather fallback.
        if (level.m_46472_() == Level.f_46428_) {
            NineHeavensThunderWeatherSavedData.AcquireResult weather =
                    NineHeavensThunderWeatherSavedData.tryAcquirePrecipitation(
                            level,
                            storm.m_20148_(),
                            storm.m_20183_(),
                            null
                    );
            if (!weather.permitsCast()) {
                releaseControllerChunk(storm);
                return null;
            }
            storm.rememberWeatherFallback(weather.snapshot());
        }
        if (!level.m_7967_(storm)) {
            NineHeavensThunderWeatherSavedData.release(level, storm.m_20148_());
            releaseControllerChunk(storm);
            return null;
        }
        // The lease is renewed and the owner slot claimed only after a successful spawn, so a
        // failed deploy leaves no tracked storm behind.
        storm.renewChannelLease();
        ACTIVE_BY_OWNER.put(ownerUuid, storm);
        level.m_6263_(
                null,
                storm.m_20185_(),
                storm.m_20186_(),
                storm.m_20189_(),
                SoundEvents.f_144203_,
                SoundSource.PLAYERS,
                1.2F,
                0.55F
        );
        return storm;
    }

    // Records which controllers still hold persisted ticking tickets after the level loads.
    public static void validatePersistentTicketsForLoad(
            ServerLevel level,
            ForgeChunkManager.TicketHelper tickets
    ) {
        if (level == null || tickets == null) {
            return;
        }
        // The level's evidence is replaced as a whole, so knowledge from a previous load never
        // mixes in; a controller without ticking chunks gets no entry.
        Map<UUID, Set<Long>> evidence = new ConcurrentHashMap<>();
        tickets.getEntityTickets().forEach((controller, ticketRows) -> {
            if (ticketRows == null || ticketRows.getSecond() == null || ticketRows.getSecond().isEmpty()) {
                return;
            }
            Set<Long> tickingChunks = ConcurrentHashMap.newKeySet();
            for (long chunk : ticketRows.getSecond()) {
                tickingChunks.add(chunk);
            }
            if (!tickingChunks.isEmpty()) {
                evidence.put(controller, tickingChunks);
            }
        });
        PERSISTED_TICKET_EVIDENCE.put(level, evidence);
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        ACTIVE_BY_OWNER.clear();
        LOADED_CONTROLLERS.clear();
        UNLOADED_TERRAIN_COVERAGE.clear();
        FORCED_CONTROLLER_CHUNKS.clear();
        PERSISTED_TICKET_EVIDENCE.clear();
    }

    @SubscribeEvent
    public static void onLevelTick(TickEvent.LevelTickEvent event) {
        if (event.phase != TickEvent.Phase.END
                || event.level.f_46443_
                || !(event.level instanceof ServerLevel level)) {
            return;
        }
        for (UnloadedTerrainCoverage lease : UNLOADED_TERRAIN_COVERAGE.values()) {
            if (lease.level() == level
                    && lease.phase() == GlacierBurialEntity.Phase.RESTORING) {
                lease.requestRecovery();
            }
        }
        UNLOADED_TERRAIN_COVERAGE.entrySet().removeIf(entry -> {
            UnloadedTerrainCoverage lease = entry.getValue();
            if (lease.level() == level && lease.expired()) {
                ForcedChunk forced = FORCED_CONTROLLER_CHUNKS.remove(entry.getKey());
                if (forced != null) {
                    unforceControllerChunk(entry.getKey(), forced);
                }
                return true;
            }
            return false;
        });
        LOADED_CONTROLLERS.entrySet().removeIf(entry -> {
            GlacierBurialEntity storm = entry.getValue();
            return storm == null || storm.m_213877_();
        });
    }

    /**
     * Builds a lease from a live storm as if it had just unloaded; storms without an owner are
     * skipped.
     */
    public static void retainUnloadedTerrainCoverageForGameTest(GlacierBurialEntity storm) {
        if (storm == null || storm.ownerUuid() == null || !(storm.m_9236_() instanceof ServerLevel level)) {
            return;
        }
        retainUnloadedTerrainCoverage(level, storm, storm.ownerUuid());
    }

    /**
     * Counts only leases of this level that have not yet expired.
     */
    public static int unloadedTerrainCoverageCountForGameTest(ServerLevel level) {
        if (level == null) {
            return 0;
        }
        return (int) UNLOADED_TERRAIN_COVERAGE.values().stream()
                .filter(lease -> lease.level() == level && !lease.expired())
                .count();
    }

    // Counts the level's leases including expired ones.
    public static int rawUnloadedTerrainCoverageCountForGameTest(ServerLevel level) {
        if (level == null) {
            return 0;
        }
        return (int) UNLOADED_TERRAIN_COVERAGE.values().stream()
                .filter(lease -> lease.level() == level)
                .count();
    }

    /**
     * Goes through activeStorm, so a removed storm is pruned and the result is false.
     */
    public static boolean isActiveStormForGameTest(
            UUID owner,
            GlacierBurialEntity expected
    ) {
        return owner != null && expected != null && activeStorm(owner) == expected;
    }

    public static boolean hasForcedControllerChunkForGameTest(GlacierBurialEntity storm) {
        return storm != null && FORCED_CONTROLLER_CHUNKS.containsKey(storm.m_20148_());
    }

    public static void clearUnloadedTerrainCoverageForOwnerForGameTest(
            ServerLevel level,
            UUID owner
    ) {
        clearUnloadedCoverageForOwner(level, owner);
    }

    /**
     * Collects every storm and every Glacier Burial shell in the level, starts each storm's
     * release, drops this level's map entries, clears the personal spirit shields, forces every
     * terrain restore, discards the shells, then prunes again and unforces this level's chunk
     * tickets.
     */
    public static void clearForGameTest(ServerLevel level) {
        List<GlacierBurialEntity> storms = new ArrayList<>();
        List<IceShellEntity> shells = new ArrayList<>();
        level.m_8583_().forEach(entity -> {
            if (entity instanceof GlacierBurialEntity storm) {
                storms.add(storm);
            }
            if (entity instanceof IceShellEntity shell && shell.isGlacierBurialShell()) {
                shells.add(shell);
            }
        });
        // Put every storm into its release state before restoring its terrain.
        storms.forEach(storm -> storm.beginRelease(GlacierBurialEntity.ReleaseReason.TEST_CLEANUP));
        ACTIVE_BY_OWNER.entrySet().removeIf(entry -> entry.getValue().m_9236_() == level);
        LOADED_CONTROLLERS.entrySet().removeIf(entry -> entry.getValue().m_9236_() == level);
        UNLOADED_TERRAIN_COVERAGE.entrySet().removeIf(entry -> entry.getValue().level() == level);
        PersonalSpiritShieldHandler.clearForGameTest(level);
        for (GlacierBurialEntity storm : storms) {
            storm.forceRestoreAllForGameTest(level);
        }
        for (IceShellEntity shell : shells) {
            if (!shell.m_213877_()) {
                shell.m_146870_();
            }
        }
        // The second pass also drops entries that appeared during the forced restores, and entries
        // in any level whose storm has been removed.
        ACTIVE_BY_OWNER.entrySet().removeIf(entry ->
                entry.getValue().m_213877_() || entry.getValue().m_9236_() == level);
        LOADED_CONTROLLERS.entrySet().removeIf(entry ->
                entry.getValue().m_213877_() || entry.getValue().m_9236_() == level);
        UNLOADED_TERRAIN_COVERAGE.entrySet().removeIf(entry -> entry.getValue().level() == level);
        FORCED_CONTROLLER_CHUNKS.entrySet().removeIf(entry -> {
            ForcedChunk forced = entry.getValue();
            if (forced.level() != level) {
                return false;
            }
            unforceControllerChunk(entry.getKey(), forced);
            return true;
        });
    }

    /**
     * Record equality compares the level and both coordinates, which is what lets
     * ensureControllerChunkForced skip a chunk it already holds.
     */
    private record ForcedChunk(ServerLevel level, int x, int z) {
    }

    /**
     * Lease for an unloaded controller: every field is fixed at creation except the expiry
     * deadline and the one-time recovery flag.
     */
    private static final class UnloadedTerrainCoverage {
        private final ServerLevel level;
        private final UUID ownerUuid;
        private final UUID controllerUuid;
        private final GlacierBurialEntity.TerrainCoverageSnapshot coverage;
        private final GlacierBurialEntity.Phase phase;
        private final long deployedAtGameTime;
        private final int deploymentOrdinal;
        private final int controllerChunkX;
        private final int controllerChunkZ;
        private long expiresAtGameTime;
        private boolean recoveryRequested;

        private UnloadedTerrainCoverage(
                ServerLevel level,
                UUID ownerUuid,
                UUID controllerUuid,
                GlacierBurialEntity.TerrainCoverageSnapshot coverage,
                GlacierBurialEntity.Phase phase,
                long deployedAtGameTime,
                int deploymentOrdinal,
                int controllerChunkX,
                int controllerChunkZ,
                long expiresAtGameTime
        ) {
            this.level = level;
            this.ownerUuid = ownerUuid;
            this.controllerUuid = controllerUuid;
            this.coverage = coverage;
            this.phase = phase;
            this.deployedAtGameTime = deployedAtGameTime;
            this.deploymentOrdinal = deploymentOrdinal;
            this.controllerChunkX = controllerChunkX;
            this.controllerChunkZ = controllerChunkZ;
            this.expiresAtGameTime = expiresAtGameTime;
        }

        private ServerLevel level() {
            return level;
        }

        private UUID ownerUuid() {
            return ownerUuid;
        }

        private GlacierBurialEntity.TerrainCoverageSnapshot coverage() {
            return coverage;
        }

        private GlacierBurialEntity.Phase phase() {
            return phase;
        }

        /**
         * Strict ordering: deploy game time first, then deployment ordinal, then the controller
         * UUID bits compared as unsigned values, so equal ids give false. For example, two storms
         * deployed at tick 500 with ordinals 2 and 3 make the ordinal-3 storm the later one.
         */
        private boolean deployedAfter(GlacierBurialEntity other) {
            int time = Long.compare(deployedAtGameTime, other.deployedAtGameTime());
            if (time != 0) {
                return time > 0;
            }
            int ordinal = Integer.compare(deploymentOrdinal, other.deploymentOrdinal());
            if (ordinal != 0) {
                return ordinal > 0;
            }
            UUID otherId = other.m_20148_();
            int most = Long.compareUnsigned(
                    controllerUuid.getMostSignificantBits(),
                    otherId.getMostSignificantBits()
            );
            return most != 0
                    ? most > 0
                    : Long.compareUnsigned(
                    controllerUuid.getLeastSignificantBits(),
                    otherId.getLeastSignificantBits()
            ) > 0;
        }

        /**
         * Acts only once and only for a restoring lease: it sets a deadline
         * UNLOADED_TERRAIN_COVERAGE_LEASE_TICKS from now and loads the controller's chunk, and
         * later calls change nothing.
         */
        private void requestRecovery() {
            if (recoveryRequested || phase != GlacierBurialEntity.Phase.RESTORING) {
                return;
            }
            recoveryRequested = true;
            expiresAtGameTime = level.m_46467_() + UNLOADED_TERRAIN_COVERAGE_LEASE_TICKS;
            // Loading the controller's chunk lets the controller resume its restore.
            level.m_6325_(controllerChunkX, controllerChunkZ);
        }

        /**
         * Uses >=, so a lease with a deadline of 1020 already counts as expired at game time 1020.
         */
        private boolean expired() {
            return level.m_46467_() >= expiresAtGameTime;
        }
    }
}
