package com.teldavo.cultivation.gametest;

import com.teldavo.cultivation.block.formation.FormationCorePlateBlockEntity;
import com.teldavo.cultivation.block.formation.FormationShellMaintenanceSavedData;
import com.teldavo.cultivation.registry.ModBlocks;
import java.util.Map;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * Tests for the shell outbox kept on a formation core and its replay through
 * FormationShellMaintenanceSavedData when the core image and the SavedData image are saved at
 * different moments. Each test clears the level's SavedData at start and end so work from one test
 * cannot leak into the next.
 */
@GameTestHolder("teldavo_cultivation")
@PrefixGameTestTemplate(false)
public final class SectSettlementGameTests {
    /**
     * Ordinary teardown: the core keeps the exact pre-barrier state until a checkpointed SavedData
     * image confirms the restore, and a stale job replayed from disk must never overwrite a newer
     * generation.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177042_ = 200)
    public static void sectOrdinaryShellOutboxSurvivesSplitSaveAndRestoresPayload(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        FormationShellMaintenanceSavedData live = FormationShellMaintenanceSavedData.get(level);
        live.clearForGameTest();
        BlockPos corePos = helper.m_177449_(new BlockPos(8, 3, 8));
        BlockPos protectionFlagPos = corePos.m_122013_(2);
        int radius = 3;
        // Offsetting by radius puts this cell on the dome's shell, so activation must swap the
        // torch placed here for a barrier (checked below).
        BlockPos restorePos = corePos.m_122030_(radius);
        placeSupported(level, corePos, ((Block) ModBlocks.IMMORTAL_FORMATION_CORE_PLATE.get()).m_49966_());
        placeSupported(level, protectionFlagPos, ((Block) ModBlocks.IMMORTAL_SECT_PROTECTION_FLAG.get()).m_49966_());
        level.m_7731_(restorePos, Blocks.f_50081_.m_49966_(), 2);
        BlockEntity blockEntity = level.m_7702_(corePos);
        helper.m_246336_(blockEntity instanceof FormationCorePlateBlockEntity,
                "Expected formation core for ordinary outbox split-save regression");
        FormationCorePlateBlockEntity core = (FormationCorePlateBlockEntity) blockEntity;
        helper.m_246336_(core.configureGeneratedSectArray(
                        "Ordinary Outbox Split Save", Map.of(protectionFlagPos, radius), radius),
                "Ordinary outbox fixture dome should activate");
        helper.m_246336_(level.m_8055_(restorePos).m_60713_((Block) ModBlocks.SECT_PROTECTION_BARRIER.get()),
                "Fixture torch must be replaced by a physical barrier");
        core.deactivate();
        // This snapshot is taken right after deactivate, before any tick or drain, to model a core
        // image written to disk while SavedData still has nothing.
        CompoundTag coreNewImage = core.m_187480_();
        // Version 4 is the current shell metadata version; the legacy test rewrites it to 1 to
        // force migration. List type 10 is the NBT compound tag type.
        helper.m_246336_(coreNewImage.m_128451_("shellMetadataVersion") == 4
                        && containsPacked(coreNewImage.m_128467_("pendingShellRemovals"),
                        restorePos.m_121878_())
                        && containsShellState(coreNewImage.m_128437_(
                        "pendingShellRemovalStates", 10), restorePos),
                "Core-new image must retain ordinary ownership and the exact restore payload");
        // Deactivate only records the outbox on the core; if it filled SavedData here, the
        // core-only split save could not be modeled.
        helper.m_246336_(live.pendingCountForGameTest() == 0,
                "Deactivate must not synchronously walk the detached shell into SavedData");

        // Without forcing drain/save, model rapid same-core teardown replacement first, then a
        // reload from the saved core image.
        UUID undrainedJob = coreNewImage.m_128342_("pendingShellRemovalJob");
        helper.m_246336_(core.configureGeneratedSectArray(
                        "Ordinary Outbox Split Save", Map.of(protectionFlagPos, radius), radius),
                "The dome must reactivate while its first teardown is still undrained");
        core.deactivate();
        coreNewImage = core.m_187480_();
        // The payload must still carry the original torch, not the barrier that stood there during
        // reactivation.
        helper.m_246336_(!undrainedJob.equals(coreNewImage.m_128342_("pendingShellRemovalJob"))
                        && containsShellState(coreNewImage.m_128437_(
                        "pendingShellRemovalStates", 10), restorePos),
                "Rapid deactivate/reactivate/deactivate must carry TORCH through the surviving barrier");
        // Loading the saved image and emptying SavedData leaves the core's outbox as the only
        // source of work; the next tick must re-admit it.
        core.m_142466_(coreNewImage);
        live.clearForGameTest();
        core.serverTick();
        // Mode 0 is the ordinary REMOVE mode named in the message; the legacy test expects 1 for
        // LEGACY_RESTORE.
        helper.m_246336_(live.pendingCountForGameTest() > 0
                        && maintenanceModeFor(live.saveForGameTest(), restorePos.m_121878_()) == 0,
                "Reloaded core-only outbox must replay ordinary REMOVE work into empty SavedData");

        // This process may apply the work, but the source outbox stays until a checkpoint is
        // proven.
        live.drainLoadedForGameTest(level);
        // The block is restored, but pendingShellRemovals stays because no saved SavedData image
        // has been reloaded and drained yet.
        helper.m_246336_(level.m_8055_(restorePos).m_60713_(Blocks.f_50081_)
                        && containsPacked(core.m_187480_().m_128467_("pendingShellRemovals"),
                        restorePos.m_121878_()),
                "This-process apply must restore exactly but retain source outbox before checkpoint");
        // This image is kept as the stale first generation, replayed after a newer job has
        // replaced it.
        CompoundTag firstGenerationDiskImage = live.saveForGameTest();
        FormationShellMaintenanceSavedData staleFirstGeneration =
                FormationShellMaintenanceSavedData.loadForGameTest(firstGenerationDiskImage);
        // Saving and draining the live instance again must still not acknowledge; only draining an
        // instance loaded from a saved image may.
        live.drainLoadedForGameTest(level);
        helper.m_246336_(containsPacked(core.m_187480_().m_128467_("pendingShellRemovals"),
                        restorePos.m_121878_()),
                "Calling save(CompoundTag) alone must never authorize a source ACK");

        // Start a second teardown of the same core before the first job is acknowledged.
        UUID firstJob = core.m_187480_().m_128342_("pendingShellRemovalJob");
        // A different block here tells the generations apart: TORCH means the old job's payload
        // was applied, REDSTONE_TORCH the new one's.
        level.m_7731_(restorePos, Blocks.f_50174_.m_49966_(), 2);
        helper.m_246336_(core.configureGeneratedSectArray(
                        "Ordinary Outbox Split Save", Map.of(protectionFlagPos, radius), radius),
                "A second teardown generation must be constructible before the first source ACK");
        core.deactivate();
        CompoundTag secondGeneration = core.m_187480_();
        UUID secondJob = secondGeneration.m_128342_("pendingShellRemovalJob");
        helper.m_246336_(!firstJob.equals(secondJob)
                        && containsShellState(secondGeneration.m_128437_(
                        "pendingShellRemovalStates", 10), restorePos),
                "A rapid same-core teardown must mint a new job and replace the overlapping payload");

        // Clear the target, then replay the stale first-generation image loaded from disk. It must
        // neither touch the cleared target nor acknowledge the newer job.
        level.m_7731_(restorePos, Blocks.f_50016_.m_49966_(), 2);
        // The target was cleared first, so any write from the stale record would leave the cell
        // non-empty.
        staleFirstGeneration.drainLoadedForGameTest(level);
        CompoundTag afterStaleReplay = core.m_187480_();
        // A pending count of 0 means the stale record was dropped, not held back for a later
        // retry.
        helper.m_246336_(staleFirstGeneration.pendingCountForGameTest() == 0
                        && level.m_8055_(restorePos).m_60795_()
                        && afterStaleReplay.m_128342_("pendingShellRemovalJob").equals(secondJob)
                        && containsPacked(afterStaleReplay.m_128467_(
                        "pendingShellRemovals"), restorePos.m_121878_()),
                "A disk-loaded old UUID must not replay stale payload into AIR or ACK the newer job");

        // Re-materialize the newer barrier and restore REDSTONE_TORCH through normal admission and
        // checkpoint.
        level.m_7731_(restorePos, ((Block) ModBlocks.SECT_PROTECTION_BARRIER.get()).m_49966_(), 2);
        // The barrier is put back by hand so the target again looks like the newer generation's
        // shell before the core re-admits its work.
        core.serverTick();
        live.drainLoadedForGameTest(level);
        helper.m_246336_(level.m_8055_(restorePos).m_60713_(Blocks.f_50174_),
                "The newer source generation must restore REDSTONE_TORCH, not stale TORCH or AIR");
        FormationShellMaintenanceSavedData diskApplied =
                FormationShellMaintenanceSavedData.loadForGameTest(live.saveForGameTest());
        // Reverting the target to a barrier checks that a disk-loaded applied record restores
        // again rather than assuming the earlier write survived.
        level.m_7731_(restorePos, ((Block) ModBlocks.SECT_PROTECTION_BARRIER.get()).m_49966_(), 2);
        diskApplied.drainLoadedForGameTest(level);
        helper.m_246336_(level.m_8055_(restorePos).m_60713_(Blocks.f_50174_),
                "SavedData-new/target-old split must replay the exact ordinary restore payload");
        // A second save/load round models the checkpoint; draining this instance is what may
        // acknowledge the core and compact its job.
        FormationShellMaintenanceSavedData confirmed =
                FormationShellMaintenanceSavedData.loadForGameTest(diskApplied.saveForGameTest());
        confirmed.drainLoadedForGameTest(level);
        CompoundTag fullyAcknowledgedCore = core.m_187480_();
        helper.m_246336_(confirmed.pendingCountForGameTest() == 0
                        && fullyAcknowledgedCore.m_128467_("pendingShellRemovals").length == 0
                        && fullyAcknowledgedCore.m_128437_(
                        "pendingShellRemovalStates", 10).isEmpty()
                        && !fullyAcknowledgedCore.m_128403_("pendingShellRemovalJob")
                        && level.m_8055_(restorePos).m_60713_(Blocks.f_50174_),
                "Checkpointed validation must preserve the newest payload and ACK/compact its job");

        level.m_7471_(corePos, false);
        live.clearForGameTest();
        helper.m_177412_();
    }

    /**
     * Two cores whose shells meet at one cell; each teardown is a separate source for the same
     * target row, and every source must be acknowledged.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177042_ = 200)
    public static void sectOverlappingShellOutboxesRoundTripEverySource(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        FormationShellMaintenanceSavedData live = FormationShellMaintenanceSavedData.get(level);
        live.clearForGameTest();

        // Two protection domes whose shells share the cell at (8, 3, 8).
        BlockPos coreAPos = helper.m_177449_(new BlockPos(5, 3, 8));
        BlockPos coreBPos = helper.m_177449_(new BlockPos(11, 3, 8));
        BlockPos flagAPos = coreAPos.m_122013_(2);
        BlockPos flagBPos = coreBPos.m_122020_(2);
        BlockPos sharedShellPos = helper.m_177449_(new BlockPos(8, 3, 8));
        int radius = 3;
        placeSupported(level, coreAPos,
                ((Block) ModBlocks.IMMORTAL_FORMATION_CORE_PLATE.get()).m_49966_());
        placeSupported(level, coreBPos,
                ((Block) ModBlocks.IMMORTAL_FORMATION_CORE_PLATE.get()).m_49966_());
        placeSupported(level, flagAPos,
                ((Block) ModBlocks.IMMORTAL_SECT_PROTECTION_FLAG.get()).m_49966_());
        placeSupported(level, flagBPos,
                ((Block) ModBlocks.IMMORTAL_SECT_PROTECTION_FLAG.get()).m_49966_());
        // Cores at x=5 and x=11 with radius 3 both reach x=8 (5+3, 11-3), so this torch sits on
        // both shells.
        placeSupported(level, sharedShellPos, Blocks.f_50081_.m_49966_());
        BlockEntity blockEntityA = level.m_7702_(coreAPos);
        BlockEntity blockEntityB = level.m_7702_(coreBPos);
        helper.m_246336_(blockEntityA instanceof FormationCorePlateBlockEntity
                        && blockEntityB instanceof FormationCorePlateBlockEntity,
                "Overlapping outbox fixture requires two formation cores");
        FormationCorePlateBlockEntity coreA = (FormationCorePlateBlockEntity) blockEntityA;
        FormationCorePlateBlockEntity coreB = (FormationCorePlateBlockEntity) blockEntityB;
        helper.m_246336_(coreA.configureGeneratedSectArray(
                        "Overlapping Outbox A", Map.of(flagAPos, radius), radius)
                        && coreB.configureGeneratedSectArray(
                        "Overlapping Outbox B", Map.of(flagBPos, radius), radius),
                "Both overlapping protection domes should activate");
        helper.m_246336_(level.m_8055_(sharedShellPos)
                        .m_60713_((Block) ModBlocks.SECT_PROTECTION_BARRIER.get()),
                "The shared mathematical shell cell must be one physical barrier");

        // Hand off core B's source first; it may clear the shared barrier before core A's source
        // arrives with the restore payload.
        coreA.deactivate();
        // Only B is handed off first; per the message its source carries no payload, so its drain
        // may leave air before A's payload arrives.
        coreB.deactivate();
        coreB.handoffShellMaintenanceForGameTest();
        live.drainLoadedForGameTest(level);
        helper.m_246336_(level.m_8055_(sharedShellPos).m_60795_(),
                "A no-payload overlapping source may finish first and temporarily clear the barrier");
        // A is handed off after the clear, so SavedData now holds one row for the cell with two
        // source core/job pairs.
        coreA.handoffShellMaintenanceForGameTest();
        CompoundTag twoSourceImage = live.saveForGameTest();
        helper.m_246336_(maintenanceSourceCountFor(
                        twoSourceImage, sharedShellPos.m_121878_()) == 2,
                "One shared target row must serialize both source core/job UUID pairs");
        // The drain must restore the torch even though B's earlier removal left air.
        live.drainLoadedForGameTest(level);
        helper.m_246336_(level.m_8055_(sharedShellPos).m_60713_(Blocks.f_50081_),
                "Overlapping teardown must prefer the one exact non-air pre-barrier payload");
        // Only a drain of a reloaded image may acknowledge both cores.
        FormationShellMaintenanceSavedData confirmed =
                FormationShellMaintenanceSavedData.loadForGameTest(live.saveForGameTest());
        confirmed.drainLoadedForGameTest(level);
        CompoundTag coreAAfterAck = coreA.m_187480_();
        CompoundTag coreBAfterAck = coreB.m_187480_();
        helper.m_246336_(confirmed.pendingCountForGameTest() == 0
                        && coreAAfterAck.m_128467_("pendingShellRemovals").length == 0
                        && coreBAfterAck.m_128467_("pendingShellRemovals").length == 0
                        && !coreAAfterAck.m_128403_("pendingShellRemovalJob")
                        && !coreBAfterAck.m_128403_("pendingShellRemovalJob")
                        && level.m_8055_(sharedShellPos).m_60713_(Blocks.f_50081_),
                "Disk round-trip must ACK every source without losing the shared restore payload");

        level.m_7471_(coreAPos, false);
        level.m_7471_(coreBPos, false);
        live.clearForGameTest();
        helper.m_177412_();
    }

    /**
     * Legacy path: a version 1 image lacking pendingLegacyShellRestores must migrate to version 4
     * with an explicit legacy outbox, and LEGACY_RESTORE mode must survive reload, rebuild and
     * disk round trips.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177042_ = 200)
    public static void sectLegacyShellOutboxSurvivesSplitSaveDeactivateAndRebuild(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        FormationShellMaintenanceSavedData live = FormationShellMaintenanceSavedData.get(level);
        live.clearForGameTest();
        BlockPos corePos = helper.m_177449_(new BlockPos(8, 3, 8));
        BlockPos protectionFlagPos = corePos.m_122013_(2);
        int radius = 3;
        BlockPos legacyPos = corePos.m_122030_(radius);
        placeSupported(level, corePos, ((Block) ModBlocks.IMMORTAL_FORMATION_CORE_PLATE.get()).m_49966_());
        placeSupported(level, protectionFlagPos, ((Block) ModBlocks.IMMORTAL_SECT_PROTECTION_FLAG.get()).m_49966_());
        level.m_7731_(legacyPos, Blocks.f_50081_.m_49966_(), 2);
        BlockEntity blockEntity = level.m_7702_(corePos);
        helper.m_246336_(blockEntity instanceof FormationCorePlateBlockEntity,
                "Expected formation core for legacy outbox split-save regression");
        FormationCorePlateBlockEntity core = (FormationCorePlateBlockEntity) blockEntity;
        helper.m_246336_(core.configureGeneratedSectArray(
                        "Legacy Outbox Split Save", Map.of(protectionFlagPos, radius), radius),
                "Legacy outbox fixture dome should activate");
        helper.m_246336_(level.m_8055_(legacyPos).m_60713_((Block) ModBlocks.SECT_PROTECTION_BARRIER.get()),
                "Fixture torch must be replaced by a physical barrier");

        // The live image is rewritten to look like a version 1 image, without the legacy key;
        // loading it must rebuild that key.
        CompoundTag v1 = core.m_187480_();
        v1.m_128405_("shellMetadataVersion", 1);
        v1.m_128473_("pendingLegacyShellRestores");
        core.m_142466_(v1);
        CompoundTag migrated = core.m_187480_();
        helper.m_246336_(migrated.m_128451_("shellMetadataVersion") == 4
                        && containsPacked(migrated.m_128467_("pendingLegacyShellRestores"),
                        legacyPos.m_121878_()),
                "v1 migration must materialize an explicit durable legacy outbox");

        // Deactivate keeps the source outbox until a durable ACK.
        core.deactivate();
        CompoundTag deactivatedCore = core.m_187480_();
        helper.m_246336_(containsPacked(deactivatedCore.m_128467_("pendingLegacyShellRestores"),
                        legacyPos.m_121878_()),
                "Deactivate must retain the source outbox until a durable consumer ACK");
        helper.m_246336_(containsPacked(deactivatedCore.m_128467_("pendingShellRemovals"),
                        legacyPos.m_121878_()),
                "Deactivate must also retain ordinary teardown ownership in the durable core image");

        // Even with empty SavedData, a loaded core can replay its durable recovery outbox. This path
        // must not downgrade LEGACY_RESTORE into ordinary REMOVE.
        core.m_142466_(deactivatedCore);
        live.clearForGameTest();
        core.serverTick();
        // Mode 1 is LEGACY_RESTORE per the message; 0 here would mean the replay downgraded it.
        helper.m_246336_(maintenanceModeFor(live.saveForGameTest(), legacyPos.m_121878_()) == 1,
                "Inactive-core replay must preserve LEGACY_RESTORE mode instead of downgrading it");

        // A freshly loaded entity built from the newer core image must keep the legacy outbox
        // while the SavedData is still old.
        FormationCorePlateBlockEntity coreAfterCoreOnlySave = new FormationCorePlateBlockEntity(
                corePos, ((Block) ModBlocks.IMMORTAL_FORMATION_CORE_PLATE.get()).m_49966_());
        // A fresh entity has no in-memory state, so this proves the outbox survives from the tag
        // alone.
        coreAfterCoreOnlySave.m_142466_(deactivatedCore);
        helper.m_246336_(containsPacked(coreAfterCoreOnlySave.m_187480_()
                                .m_128467_("pendingLegacyShellRestores"), legacyPos.m_121878_()),
                "Core-new/SavedData-old split must retain enough outbox data to replay");

        helper.m_246336_(core.configureGeneratedSectArray(
                        "Legacy Outbox Split Save", Map.of(protectionFlagPos, radius), radius),
                "Rebuilding the dome must remain possible while legacy work is pending");
        // Rebuilding the dome while legacy work is pending must still let that work put the exact
        // torch back.
        helper.m_246336_(live.tickForGameTest(level) >= 1
                        && level.m_8055_(legacyPos).m_60713_(Blocks.f_50081_),
                "PENDING legacy work must restore the exact original state during rebuild");
        // placedBarriers still lists the cell because the source is not acknowledged while APPLIED
        // exists only in memory.
        helper.m_246336_(containsPacked(core.m_187480_().m_128467_("placedBarriers"),
                        legacyPos.m_121878_()),
                "This-process apply must not ACK the source before APPLIED is durable");

        // Reload the applied SavedData and put the barrier back so the disk-loaded record replays.
        FormationShellMaintenanceSavedData diskApplied =
                FormationShellMaintenanceSavedData.loadForGameTest(live.saveForGameTest());
        // The barrier is put back so the disk-loaded record has a reverted target to replay onto.
        level.m_7731_(legacyPos, ((Block) ModBlocks.SECT_PROTECTION_BARRIER.get()).m_49966_(), 2);
        diskApplied.tickForGameTest(level);
        // A pending count of 1 means the first disk-loaded tick reapplies but keeps APPLIED;
        // compaction waits for another save and load.
        helper.m_246336_(level.m_8055_(legacyPos).m_60713_(Blocks.f_50081_)
                        && diskApplied.pendingCountForGameTest() == 1,
                "SavedData-new/target-old split must replay and retain APPLIED");
        FormationShellMaintenanceSavedData confirmed =
                FormationShellMaintenanceSavedData.loadForGameTest(diskApplied.saveForGameTest());
        confirmed.drainLoadedForGameTest(level);
        helper.m_246336_(confirmed.pendingCountForGameTest() == 0,
                "Disk-loaded APPLIED must compact after target and loaded source validation");
        CompoundTag acknowledgedCore = core.m_187480_();
        helper.m_246336_(acknowledgedCore.m_128467_("pendingLegacyShellRestores").length == 0
                        && acknowledgedCore.m_128467_("pendingShellRemovals").length == 0
                        && acknowledgedCore.m_128437_("pendingShellRemovalStates", 10).isEmpty()
                        && !acknowledgedCore.m_128403_("pendingShellRemovalJob")
                        && !containsPacked(acknowledgedCore.m_128467_("placedBarriers"),
                        legacyPos.m_121878_())
                        && level.m_8055_(legacyPos).m_60713_(Blocks.f_50081_),
                "Durable validation must preserve TORCH and ACK legacy plus ordinary ownership");

        // The final teardown is drained before clearing so no barrier from this fixture outlives
        // the test.
        core.deactivate();
        live.drainLoadedForGameTest(level);
        live.clearForGameTest();
        helper.m_177412_();
    }

}
