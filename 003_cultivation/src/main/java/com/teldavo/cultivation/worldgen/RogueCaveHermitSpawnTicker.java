package com.teldavo.cultivation.worldgen;

import com.teldavo.cultivation.TeldavoCultivationMod;
import com.teldavo.cultivation.config.ModCommonConfig;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;
import com.teldavo.cultivation.event.RogueCaveOwnershipHandler;
import com.teldavo.cultivation.item.SectTokenItem;
import com.teldavo.cultivation.registry.ModEntities;
import com.teldavo.cultivation.registry.ModItems;
import com.teldavo.cultivation.util.ChunkResidency;
import com.teldavo.cultivation.worldgen.beast.XuantingLairPiece;
import com.teldavo.cultivation.worldgen.rogue.RogueCavePiece;
import com.teldavo.cultivation.worldgen.rogue.RogueCaveStructureBase;
import com.teldavo.cultivation.worldgen.ruins.RuinPiece;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.jetbrains.annotations.Nullable;

/**
 * Keeps every rogue cave inhabited: seeds a hermit once per recorded cave and re-anchors one when
 * a cave empties without a recorded death.
 */
@Mod.EventBusSubscriber(modid = "teldavo_cultivation")
public final class RogueCaveHermitSpawnTicker {

    /** Ticks between reconciliation passes. */
    public static final int INTERVAL_TICKS = 40;
    /** Horizontal distance within which a player makes a cave's checks run. */
    public static final double TRIGGER_DISTANCE = 128.0;
    /** Missing-without-death checks before a re-anchor. */
    public static final int MISSING_CHECKS_BEFORE_REANCHOR = 3;

    /**
     * Holds cave keys already warned about, so each cave logs its warning once per server run. It
     * is not saved and is cleared on stop.
     */
    private static final Set<Long> WARNED_CAVES = new HashSet<>();

    private RogueCaveHermitSpawnTicker() {}

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // Only the END phase is handled, so each tick is counted once.
        if (event.phase != TickEvent.Phase.END) return;
        MinecraftServer server = event.getServer();
        // One shared game clock gates every dimension, so all dimensions reconcile on the same
        // ticks.
        if (server.m_129783_().m_46467_() % INTERVAL_TICKS != 0L) return;
        for (ServerLevel level : server.m_129785_()) {
            // A dimension without players is skipped without opening its saved data.
            if (level.m_6907_().isEmpty()) continue;
            tick(level);
            RogueCaveGuardSpawner.tick(level);
        }
    }

    /** Clears static runtime caches so they do not carry over into the next world. */
    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        // These caches are static, so without this they would survive into the next world loaded
        // in the same process.
        WARNED_CAVES.clear();
        WanderingCultivatorEntity.clearHermitRuntimeState();
        RuinPiece.clearRuntimeState();
        XuantingLairPiece.clearRuntimeState();
        RogueCavePiece.clearRuntimeState();
        RogueCaveStructureBase.clearRuntimeState();
    }

    public static int tick(ServerLevel level) {
        if (!ModCommonConfig.rogueCaveHermitEnabled()) return 0;
        RogueCaveSavedData data = RogueCaveSavedData.get(level);
        if (data.size() == 0) return 0;
        String dimension = level.m_46472_().m_135782_().toString();
        int spawned = 0;
        // Loop over a snapshot, so changes to the saved data made while handling a record do not
        // disturb the iteration.
        for (RogueCaveSavedData.CaveRecord record : List.copyOf(data.records())) {
            // Records from other dimensions are skipped. A cave is only handled by its own level.
            if (!record.dimension.equals(dimension)) continue;
            switch (record.ownerState) {
                case OWNER_PENDING -> {
                    if (trySpawn(level, data, record)) spawned++;
                }
                case OWNER_ALIVE -> {
                    if (verifyOwner(level, data, record)) spawned++;
                }
                default -> {
                    // Other owner states need no action here.
                }
            }
        }
        return spawned;
    }

    /** The cave's first spawn: fire only once someone is close and the anchor chunk is resident. */
    public static boolean trySpawn(ServerLevel level, RogueCaveSavedData data,
                                   RogueCaveSavedData.CaveRecord record) {
        if (record.ownerState != RogueCaveSavedData.OwnerState.OWNER_PENDING) return false;
        BlockPos anchor = record.homeCenter();
        // The player check comes first, so no chunk residency lookup is made for caves nobody is
        // near.
        if (!hasPlayerNear(level, anchor)) return false;
        if (!ChunkResidency.isResident(level, anchor)) return false;
        WanderingCultivatorEntity hermit = spawnHermit(level, record, anchor);
        // If the spawn fails, the record stays pending and is retried on the next pass.
        if (hermit == null) return false;
        data.markSpawned(record.caveKey, hermit.m_20148_(), hermit.getCultivatorNameStorage());
        return true;
    }

    /** Same as {@link #trySpawn} without the player-distance gate, for game tests. */
    public static boolean trySpawnForGameTest(ServerLevel level, RogueCaveSavedData data,
                                              RogueCaveSavedData.CaveRecord record) {
        if (record.ownerState != RogueCaveSavedData.OwnerState.OWNER_PENDING) return false;
        BlockPos anchor = record.homeCenter();
        if (!ChunkResidency.isResident(level, anchor)) return false;
        WanderingCultivatorEntity hermit = spawnHermit(level, record, anchor);
        if (hermit == null) return false;
        data.markSpawned(record.caveKey, hermit.m_20148_(), hermit.getCultivatorNameStorage());
        return true;
    }

    /**
     * A living owner is a no-op apart from draining deferred debits; a dead one is marked dead; only
     * a vanish with no recorded death counts toward a re-anchor, capped at one per record.
     */
    static boolean verifyOwner(ServerLevel level, RogueCaveSavedData data,
                               RogueCaveSavedData.CaveRecord record) {
        BlockPos anchor = record.homeCenter();
        // Without a nearby player nothing is checked or counted, so a cave far from everyone never
        // builds up missing checks.
        if (!hasPlayerNear(level, anchor)) return false;
        Entity existing = record.ownerId == null ? null : level.m_8791_(record.ownerId);
        if (existing instanceof WanderingCultivatorEntity owner) {
            // An owner in soul state counts as dead even while the entity still exists.
            if (!owner.isNpcSoulState() && owner.m_6084_()) {
                record.missingChecks = 0;
                RogueCaveOwnershipHandler.drainPendingDebits(level, data, record, owner);
                return false;
            }
            data.markOwnerDead(record.caveKey, level.m_46467_());
            return false;
        }
        // An unloaded anchor chunk would also hide a living owner, so missing checks are only
        // counted while the chunk is resident.
        if (!ChunkResidency.isResident(level, anchor)) return false;
        // A living hermit of this cave under another UUID becomes the owner.
        WanderingCultivatorEntity stray = findLivingHermitNear(level, record);
        if (stray != null) {
            data.adoptOwner(record.caveKey, stray.m_20148_());
            return false;
        }
        // The count is reset only when the owner is found alive. At 40 ticks per pass, a re-anchor
        // needs at least 120 ticks of absence while someone is nearby.
        record.missingChecks++;
        if (record.missingChecks < MISSING_CHECKS_BEFORE_REANCHOR) return false;
        // Each record gets at most one re-anchor. The 1 in the log message below must match this
        // limit.
        if (record.reanchors >= 1) {
            // Re-anchor budget spent: the cave is left ownerless in practice, warned once.
            record.missingChecks = 0;
            if (WARNED_CAVES.add(record.caveKey)) {
                TeldavoCultivationMod.LOGGER.warn(
                        "Rogue cave {} lost its hermit without a recorded death and has no re-anchors left; leaving it ownerless in practice",
                        Long.toHexString(record.caveKey));
            }
            return false;
        }
        // The budget is used up and recorded before the spawn attempt, so a failed spawn still
        // counts as the one re-anchor.
        record.reanchors++;
        data.m_77762_();
        TeldavoCultivationMod.LOGGER.info(
                "Rogue cave {}: hermit missing without a recorded death, re-anchoring ({}/{})",
                Long.toHexString(record.caveKey), record.reanchors, 1);
        WanderingCultivatorEntity hermit = spawnHermit(level, record, anchor);
        if (hermit == null) return false;
        data.markSpawned(record.caveKey, hermit.m_20148_(), hermit.getCultivatorNameStorage());
        return true;
    }

    /** Whether a living non-spectator player is within {@link #TRIGGER_DISTANCE} horizontally of the anchor. */
    static boolean hasPlayerNear(ServerLevel level, BlockPos anchor) {
        // Measured from the block centre and horizontally only, so height difference never
        // matters.
        double cx = anchor.m_123341_() + 0.5, cz = anchor.m_123343_() + 0.5;
        // Squared distances avoid a square root: 128 × 128 = 16384.
        double limit = TRIGGER_DISTANCE * TRIGGER_DISTANCE;
        for (ServerPlayer player : level.m_6907_()) {
            if (player.m_5833_() || !player.m_6084_()) continue;
            double dx = player.m_20185_() - cx, dz = player.m_20189_() - cz;
            if (dx * dx + dz * dz <= limit) return true;
        }
        return false;
    }

    @Nullable
    static WanderingCultivatorEntity findLivingHermitNear(ServerLevel level,
                                                         RogueCaveSavedData.CaveRecord record) {
        // Adding 1 to each max corner covers the full last block. The box is then widened by 8.0,
        // so a hermit that has wandered just outside the bounds is still found.
        AABB box = new AABB(record.bounds.m_162395_(), record.bounds.m_162396_(), record.bounds.m_162398_(),
                        record.bounds.m_162399_() + 1, record.bounds.m_162400_() + 1, record.bounds.m_162401_() + 1)
                .m_82400_(8.0);
        List<WanderingCultivatorEntity> found = level.m_6443_(WanderingCultivatorEntity.class, box,
                npc -> npc.m_6084_() && !npc.isNpcSoulState() && npc.isRogueHermit()
                        && npc.hermitCaveKey() == record.caveKey);
        // If several hermits match, only the first is adopted.
        return found.isEmpty() ? null : found.get(0);
    }

    @Nullable
    public static WanderingCultivatorEntity spawnHermit(ServerLevel level,
                                                        RogueCaveSavedData.CaveRecord record, BlockPos anchor) {
        WanderingCultivatorEntity hermit = ModEntities.WANDERING_CULTIVATOR.get().m_20615_(level);
        if (hermit == null) return null;
        RogueCaveHermitProfile.Profile profile =
                RogueCaveHermitProfile.forCave(record.caveKey, record.templateId);
        // When the anchor is the cushion block itself, the hermit stands on the cell above it.
        BlockPos standing = record.cushionPos != null && anchor.equals(record.cushionPos)
                ? anchor.m_7494_() : anchor;
        hermit.m_7678_(standing.m_123341_() + 0.5, standing.m_123342_(), standing.m_123343_() + 0.5,
                level.f_46441_.m_188501_() * 360.0F, 0.0F);
        hermit.m_6518_(level, level.m_6436_(standing), MobSpawnType.STRUCTURE, null,
                profile.toSpawnDataTag());
        hermit.configureRogueHermit(record.caveKey, record.bounds, record.cushionPos);
        // The hermit carries a sect token linked to the cave's plate.
        if (record.platePos != null) {
            ItemStack token = new ItemStack(ModItems.SECT_TOKEN.get());
            SectTokenItem.linkToCore(token, level, record.platePos,
                    RogueCaveDome.plateNameTokenFor(record.templateId),
                    hermit.getCultivatorNameStorage(), false);
            hermit.giveHermitToken(token);
        }
        // If adding to the level fails, the unused entity is discarded and null is returned, so
        // the caller records nothing.
        if (!level.m_7967_(hermit)) {
            hermit.m_146870_();
            return null;
        }
        return hermit;
    }

}
