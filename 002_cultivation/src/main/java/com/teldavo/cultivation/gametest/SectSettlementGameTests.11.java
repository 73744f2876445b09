package com.teldavo.cultivation.gametest;

import com.mojang.authlib.GameProfile;
import com.teldavo.cultivation.block.formation.FormationCorePlateBlockEntity;
import com.teldavo.cultivation.block.formation.FormationShellMaintenanceSavedData;
import com.teldavo.cultivation.cultivation.ItemTier;
import com.teldavo.cultivation.cultivation.qi.formation.FormationType;
import com.teldavo.cultivation.event.SectProtectionDomeHandler;
import com.teldavo.cultivation.item.SectTokenItem;
import com.teldavo.cultivation.registry.ModBlocks;
import java.util.Map;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraftforge.common.util.FakePlayerFactory;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * Game tests for sect dome shell teardown. Restore work is kept in the core's saved image and in
 * level SavedData, which may be saved at different times. A source is acknowledged only after a
 * reloaded image confirms the work.
 */
@GameTestHolder("teldavo_cultivation")
@PrefixGameTestTemplate(false)
public final class SectSettlementGameTests {
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177042_ = 200)
    public static void sectOrdinaryShellOutboxSurvivesSplitSaveAndRestoresPayload(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        FormationShellMaintenanceSavedData live = FormationShellMaintenanceSavedData.get(level);
        // FormationShellMaintenanceSavedData.get returns level-wide data that persists between
        // tests, so it is cleared first. Otherwise leftover entries would break the pending-count
        // assertions.
        live.clearForGameTest();

        BlockPos corePos = helper.m_177449_(new BlockPos(8, 3, 8));
        BlockPos protectionFlagPos = corePos.m_122013_(2);
        int radius = 3;
        // The cell sits exactly radius blocks from the core, on the generated shell, so activating
        // the dome replaces the fixture block with a barrier.
        BlockPos restorePos = corePos.m_122030_(radius);
        placeSupported(level, corePos, ModBlocks.IMMORTAL_FORMATION_CORE_PLATE.get().m_49966_());
        placeSupported(level, protectionFlagPos, ModBlocks.IMMORTAL_SECT_PROTECTION_FLAG.get().m_49966_());
        level.m_7731_(restorePos, Blocks.f_50081_.m_49966_(), 2);

        BlockEntity blockEntity = level.m_7702_(corePos);
        helper.m_246336_(blockEntity instanceof FormationCorePlateBlockEntity,
                "Expected formation core for ordinary outbox split-save regression");
        FormationCorePlateBlockEntity core = (FormationCorePlateBlockEntity) blockEntity;
        helper.m_246336_(core.configureGeneratedSectArray(
                "Ordinary Outbox Split Save", Map.of(protectionFlagPos, radius), radius),
                "Ordinary outbox fixture dome should activate");
        helper.m_246336_(level.m_8055_(restorePos).m_60713_(ModBlocks.SECT_PROTECTION_BARRIER.get()),
                "Fixture torch must be replaced by a physical barrier");
        core.deactivate();

        // A split save may persist this detached image before the serialized SavedData catches up.
        CompoundTag coreNewImage = core.m_187480_();
        // Version 4 and the packed position are checked on the core's own image, because a split
        // save may persist only this image.
        helper.m_246336_(coreNewImage.m_128451_("shellMetadataVersion") == 4
                        && containsPacked(coreNewImage.m_128467_("pendingShellRemovals"), restorePos.m_121878_())
                        && containsShellState(coreNewImage.m_128437_("pendingShellRemovalStates", 10),
                                restorePos),
                "Core-new image must retain ordinary ownership and the exact restore payload");
        // Deactivation must not write into SavedData at once. The work reaches SavedData only
        // through later ticks or handoff.
        helper.m_246336_(live.pendingCountForGameTest() == 0,
                "Deactivate must not synchronously walk the detached shell into SavedData");

        // The job UUID is captured before reactivating, so the check below can prove the second
        // teardown minted a new job rather than reusing the undrained one.
        UUID undrainedJob = coreNewImage.m_128342_("pendingShellRemovalJob");
        helper.m_246336_(core.configureGeneratedSectArray(
                        "Ordinary Outbox Split Save", Map.of(protectionFlagPos, radius), radius),
                "The dome must reactivate while its first teardown is still undrained");
        core.deactivate();
        coreNewImage = core.m_187480_();
        helper.m_246336_(!undrainedJob.equals(coreNewImage.m_128342_("pendingShellRemovalJob"))
                        && containsShellState(coreNewImage.m_128437_("pendingShellRemovalStates", 10),
                                restorePos),
                "Rapid deactivate/reactivate/deactivate must carry TORCH through the surviving barrier");

        // The core reloads its own image while SavedData is cleared, modelling a save where only
        // the core was written. The next tick must rebuild the work from the core's outbox alone.
        // Mode 0 is the ordinary mode here, against 1 for legacy in the third test.
        core.m_142466_(coreNewImage);
        live.clearForGameTest();
        core.serverTick();
        helper.m_246336_(live.pendingCountForGameTest() > 0
                        && maintenanceModeFor(live.saveForGameTest(), restorePos.m_121878_()) == 0,
                "Reloaded core-only outbox must replay ordinary REMOVE work into empty SavedData");

        // Applying the restore in this process must not clear the core's outbox. The source is
        // acknowledged only after the work has passed through a saved and reloaded image.
        live.drainLoadedForGameTest(level);
        helper.m_246336_(level.m_8055_(restorePos).m_60713_(Blocks.f_50081_)
                        && containsPacked(core.m_187480_().m_128467_("pendingShellRemovals"),
                                restorePos.m_121878_()),
                "This-process apply must restore exactly but retain source outbox before checkpoint");

        // Save A is now an older checkpoint; saving alone must not ACK the source.
        CompoundTag firstGenerationDiskImage = live.saveForGameTest();
        FormationShellMaintenanceSavedData staleFirstGeneration = FormationShellMaintenanceSavedData
                .loadForGameTest(firstGenerationDiskImage);
        live.drainLoadedForGameTest(level);
        helper.m_246336_(containsPacked(core.m_187480_().m_128467_("pendingShellRemovals"),
                        restorePos.m_121878_()),
                "Calling save(CompoundTag) alone must never authorize a source ACK");

        UUID firstJob = core.m_187480_().m_128342_("pendingShellRemovalJob");
        // A different block is placed here before rebuilding, so the second generation records a
        // different pre-barrier state. Later asserts can then tell the stale payload from the
        // newer one by which block comes back.
        level.m_7731_(restorePos, Blocks.f_50174_.m_49966_(), 2);
        helper.m_246336_(core.configureGeneratedSectArray(
                        "Ordinary Outbox Split Save", Map.of(protectionFlagPos, radius), radius),
                "A second teardown generation must be constructible before the first source ACK");
        core.deactivate();
        CompoundTag secondGeneration = core.m_187480_();
        UUID secondJob = secondGeneration.m_128342_("pendingShellRemovalJob");
        helper.m_246336_(!firstJob.equals(secondJob)
                        && containsShellState(secondGeneration.m_128437_("pendingShellRemovalStates",
                                10), restorePos),
                "A rapid same-core teardown must mint a new job and replace the overlapping payload");

        // The cell is overwritten before the old disk image is drained, so any replay of the first
        // generation's payload would show. The cell must stay as set, and the core must still hold
        // the second job as pending.
        level.m_7731_(restorePos, Blocks.f_50016_.m_49966_(), 2);
        staleFirstGeneration.drainLoadedForGameTest(level);
        CompoundTag afterStaleReplay = core.m_187480_();
        helper.m_246336_(staleFirstGeneration.pendingCountForGameTest() == 0
                        && level.m_8055_(restorePos).m_60795_()
                        && afterStaleReplay.m_128342_("pendingShellRemovalJob").equals(secondJob)
                        && containsPacked(afterStaleReplay.m_128467_("pendingShellRemovals"),
                                restorePos.m_121878_()),
                "A disk-loaded old UUID must not replay stale payload into AIR or ACK the newer job");
        // The barrier is put back so the next drain has a barrier cell to restore from.
        level.m_7731_(restorePos, ModBlocks.SECT_PROTECTION_BARRIER.get().m_49966_(),
                2);

        core.serverTick();
        live.drainLoadedForGameTest(level);
        helper.m_246336_(level.m_8055_(restorePos).m_60713_(Blocks.f_50174_),
                "The newer source generation must restore REDSTONE_TORCH, not stale TORCH or AIR");

        // Round trip one loads live's saved image, and the barrier is placed again first,
        // modelling a world saved with the old target. The loaded data must restore the same
        // payload again.
        FormationShellMaintenanceSavedData diskApplied = FormationShellMaintenanceSavedData
                .loadForGameTest(live.saveForGameTest());
        level.m_7731_(restorePos, ModBlocks.SECT_PROTECTION_BARRIER.get().m_49966_(),
                2);
        diskApplied.drainLoadedForGameTest(level);
        helper.m_246336_(level.m_8055_(restorePos).m_60713_(Blocks.f_50174_),
                "SavedData-new/target-old split must replay the exact ordinary restore payload");

        // Round trip two is the loaded data saved and loaded once more. Only its drain may
        // acknowledge the source: pending work goes to zero, the core's removal lists empty, and
        // the job key disappears.
        FormationShellMaintenanceSavedData confirmed = FormationShellMaintenanceSavedData
                .loadForGameTest(diskApplied.saveForGameTest());
        confirmed.drainLoadedForGameTest(level);
        CompoundTag fullyAcknowledgedCore = core.m_187480_();
        helper.m_246336_(confirmed.pendingCountForGameTest() == 0
                        && fullyAcknowledgedCore.m_128467_("pendingShellRemovals").length == 0
                        && fullyAcknowledgedCore.m_128437_("pendingShellRemovalStates", 10)
                                .isEmpty()
                        && !fullyAcknowledgedCore.m_128403_("pendingShellRemovalJob")
                        && level.m_8055_(restorePos).m_60713_(Blocks.f_50174_),
                "Checkpointed validation must preserve the newest payload and ACK/compact its job");

        // The core is removed and the shared data cleared, so later tests start with no pending
        // rows.
        level.m_7471_(corePos, false);
        live.clearForGameTest();
        helper.m_177412_();
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177042_ = 200)
    public static void sectOverlappingShellOutboxesRoundTripEverySource(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        FormationShellMaintenanceSavedData live = FormationShellMaintenanceSavedData.get(level);
        live.clearForGameTest();

        BlockPos coreAPos = helper.m_177449_(new BlockPos(5, 3, 8));
        BlockPos coreBPos = helper.m_177449_(new BlockPos(11, 3, 8));
        BlockPos flagAPos = coreAPos.m_122013_(2);
        BlockPos flagBPos = coreBPos.m_122020_(2);
        // Relative positions (5,3,8) and (11,3,8) are each 3 from (8,3,8). With radius 3, this
        // cell lies on both shells, so both cores own the same target.
        BlockPos sharedShellPos = helper.m_177449_(new BlockPos(8, 3, 8));
        int radius = 3;

        placeSupported(level, coreAPos, ModBlocks.IMMORTAL_FORMATION_CORE_PLATE.get().m_49966_());
        placeSupported(level, coreBPos, ModBlocks.IMMORTAL_FORMATION_CORE_PLATE.get().m_49966_());
        placeSupported(level, flagAPos, ModBlocks.IMMORTAL_SECT_PROTECTION_FLAG.get().m_49966_());
        placeSupported(level, flagBPos, ModBlocks.IMMORTAL_SECT_PROTECTION_FLAG.get().m_49966_());
        placeSupported(level, sharedShellPos, Blocks.f_50081_.m_49966_());

        BlockEntity coreABe = level.m_7702_(coreAPos);
        BlockEntity coreBBe = level.m_7702_(coreBPos);
        helper.m_246336_(coreABe instanceof FormationCorePlateBlockEntity
                && coreBBe instanceof FormationCorePlateBlockEntity,
                "Overlapping outbox fixture requires two formation cores");
        FormationCorePlateBlockEntity coreA = (FormationCorePlateBlockEntity) coreABe;
        FormationCorePlateBlockEntity coreB = (FormationCorePlateBlockEntity) coreBBe;
        // A is configured before B, and && skips B if A fails. So A records the fixture block as
        // its pre-barrier state, while B finds A's barrier already in the shared cell and records
        // no payload. That is the asymmetry the rest of this test depends on.
        helper.m_246336_(coreA.configureGeneratedSectArray(
                        "Overlapping Outbox A", Map.of(flagAPos, radius), radius)
                        && coreB.configureGeneratedSectArray(
                        "Overlapping Outbox B", Map.of(flagBPos, radius), radius),
                "Both overlapping protection domes should activate");
        helper.m_246336_(level.m_8055_(sharedShellPos).m_60713_(ModBlocks.SECT_PROTECTION_BARRIER.get()),
                "The shared mathematical shell cell must be one physical barrier");

        coreA.deactivate();
        coreB.deactivate();

        // B drains before A and no-ops at level. A's non-air pre-barrier payload must win the SavedData merge.
        coreB.handoffShellMaintenanceForGameTest();
        live.drainLoadedForGameTest(level);
        helper.m_246336_(level.m_8055_(sharedShellPos).m_60795_(),
                "A no-payload overlapping source may finish first and temporarily clear the barrier");

        coreA.handoffShellMaintenanceForGameTest();
        CompoundTag twoSourceImage = live.saveForGameTest();
        // Both sources must sit in one row keyed by the packed position. Two rows would let
        // whichever drained last decide the final block.
        helper.m_246336_(maintenanceSourceCountFor(twoSourceImage, sharedShellPos.m_121878_()) == 2,
                "One shared target row must serialize both source core/job UUID pairs");

        live.drainLoadedForGameTest(level);
        helper.m_246336_(level.m_8055_(sharedShellPos).m_60713_(Blocks.f_50081_),
                "Overlapping teardown must prefer the one exact non-air pre-barrier payload");

        FormationShellMaintenanceSavedData confirmed = FormationShellMaintenanceSavedData
                .loadForGameTest(live.saveForGameTest());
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

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177042_ = 200)
    public static void sectLegacyShellOutboxSurvivesSplitSaveDeactivateAndRebuild(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        FormationShellMaintenanceSavedData live = FormationShellMaintenanceSavedData.get(level);
        live.clearForGameTest();

        BlockPos corePos = helper.m_177449_(new BlockPos(8, 3, 8));
        BlockPos protectionFlagPos = corePos.m_122013_(2);
        int radius = 3;
        BlockPos legacyPos = corePos.m_122030_(radius);
        placeSupported(level, corePos, ModBlocks.IMMORTAL_FORMATION_CORE_PLATE.get().m_49966_());
        placeSupported(level, protectionFlagPos,
                ModBlocks.IMMORTAL_SECT_PROTECTION_FLAG.get().m_49966_());
        level.m_7731_(legacyPos, Blocks.f_50081_.m_49966_(), 2);

        BlockEntity blockEntity = level.m_7702_(corePos);
        helper.m_246336_(blockEntity instanceof FormationCorePlateBlockEntity,
                "Expected formation core for legacy outbox split-save regression");
        FormationCorePlateBlockEntity core = (FormationCorePlateBlockEntity) blockEntity;
        helper.m_246336_(core.configureGeneratedSectArray(
                        "Legacy Outbox Split Save", Map.of(protectionFlagPos, radius), radius),
                "Legacy outbox fixture dome should activate");
        helper.m_246336_(level.m_8055_(legacyPos).m_60713_(ModBlocks.SECT_PROTECTION_BARRIER.get()),
                "Fixture torch must be replaced by a physical barrier");

        // Rewrite the core image as a version 1 image without a legacy outbox.
        CompoundTag legacyCoreImage = core.m_187480_();
        // The version is forced to 1 and the legacy outbox key is removed, so loading must run the
        // migration that rebuilds the outbox from the core's other data.
        legacyCoreImage.m_128405_("shellMetadataVersion", 1);
        legacyCoreImage.m_128473_("pendingLegacyShellRestores");
        core.m_142466_(legacyCoreImage);
        CompoundTag migrated = core.m_187480_();
        helper.m_246336_(migrated.m_128451_("shellMetadataVersion") == 4
                        && containsPacked(migrated.m_128467_("pendingLegacyShellRestores"),
                        legacyPos.m_121878_()),
                "v1 migration must materialize an explicit durable legacy outbox");

        core.deactivate();
        CompoundTag deactivatedCore = core.m_187480_();
        helper.m_246336_(containsPacked(deactivatedCore.m_128467_("pendingLegacyShellRestores"),
                        legacyPos.m_121878_()),
                "Deactivate must retain the source outbox until a durable consumer ACK");
        helper.m_246336_(containsPacked(deactivatedCore.m_128467_("pendingShellRemovals"),
                        legacyPos.m_121878_()),
                "Deactivate must also retain ordinary teardown ownership in the durable core image");

        // With SavedData lost, the reloaded core must replay its outbox on the next tick.
        core.m_142466_(deactivatedCore);
        live.clearForGameTest();
        core.serverTick();
        // The replay from an inactive core must keep mode 1. Dropping to mode 0 would run it as
        // ordinary removal work instead of a legacy restore.
        helper.m_246336_(maintenanceModeFor(live.saveForGameTest(), legacyPos.m_121878_()) == 1,
                "Inactive-core replay must preserve LEGACY_RESTORE mode instead of downgrading it");

        // A fresh block entity that is never placed in the level loads the same image. It checks
        // that the outbox survives a pure load and does not depend on live state.
        FormationCorePlateBlockEntity coreAfterCoreOnlySave = new FormationCorePlateBlockEntity(corePos,
                ModBlocks.IMMORTAL_FORMATION_CORE_PLATE.get().m_49966_());
        coreAfterCoreOnlySave.m_142466_(deactivatedCore);
        helper.m_246336_(containsPacked(coreAfterCoreOnlySave.m_187480_()
                        .m_128467_("pendingLegacyShellRestores"), legacyPos.m_121878_()),
                "Core-new/SavedData-old split must retain enough outbox data to replay");

        helper.m_246336_(core.configureGeneratedSectArray(
                        "Legacy Outbox Split Save", Map.of(protectionFlagPos, radius), radius),
                "Rebuilding the dome must remain possible while legacy work is pending");
        // The dome is rebuilt while legacy work is pending. The tick must still restore the
        // original block, and must report at least one processed entry.
        helper.m_246336_(live.tickForGameTest(level) >= 1
                        && level.m_8055_(legacyPos).m_60713_(Blocks.f_50081_),
                "PENDING legacy work must restore the exact original state during rebuild");
        // placedBarriers still lists the cell after the apply, because the source is not
        // acknowledged until a reloaded image has confirmed the applied state.
        helper.m_246336_(containsPacked(core.m_187480_().m_128467_("placedBarriers"),
                        legacyPos.m_121878_()),
                "This-process apply must not ACK the source before APPLIED is durable");

        FormationShellMaintenanceSavedData diskApplied = FormationShellMaintenanceSavedData
                .loadForGameTest(live.saveForGameTest());
        level.m_7731_(legacyPos, ModBlocks.SECT_PROTECTION_BARRIER.get().m_49966_(),
                2);
        // Reloaded data re-applies onto a cell that has the barrier again. It keeps its one entry,
        // since the applied state has not yet been confirmed through a further reload.
        diskApplied.tickForGameTest(level);
        helper.m_246336_(level.m_8055_(legacyPos).m_60713_(Blocks.f_50081_)
                        && diskApplied.pendingCountForGameTest() == 1,
                "SavedData-new/target-old split must replay and retain APPLIED");

        FormationShellMaintenanceSavedData confirmed = FormationShellMaintenanceSavedData
                .loadForGameTest(diskApplied.saveForGameTest());
        // One more save and load round trip is what lets the applied entry compact to zero.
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

        core.deactivate();
        live.drainLoadedForGameTest(level);
        live.clearForGameTest();
        helper.m_177412_();
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177042_ = 100)
    public static void sectProtectionTribulationAbsorptionIsTierCapped(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        BlockPos corePos = helper.m_177449_(new BlockPos(8, 3, 8));
        BlockPos protectionFlagPos = corePos.m_122013_(2);
        int radius = 8;
        // The tier table is fixed at steps of 10, from 10% for LOW to 50% for IMMORTAL. The
        // absorption check below relies on the IMMORTAL value.
        helper.m_246336_(SectProtectionDomeHandler.tribulationBlockPercentForTier(ItemTier.LOW) == 10,
                "Low sect protection flag should absorb 10% of tribulation damage");
        helper.m_246336_(SectProtectionDomeHandler.tribulationBlockPercentForTier(ItemTier.MID) == 20,
                "Mid sect protection flag should absorb 20% of tribulation damage");
        helper.m_246336_(SectProtectionDomeHandler.tribulationBlockPercentForTier(ItemTier.HIGH) == 30,
                "High sect protection flag should absorb 30% of tribulation damage");
        helper.m_246336_(SectProtectionDomeHandler.tribulationBlockPercentForTier(ItemTier.SUPREME) == 40,
                "Supreme sect protection flag should absorb 40% of tribulation damage");
        helper.m_246336_(SectProtectionDomeHandler.tribulationBlockPercentForTier(ItemTier.IMMORTAL) == 50,
                "Immortal sect protection flag should absorb 50% of tribulation damage");
        placeSupported(level, corePos, ModBlocks.IMMORTAL_FORMATION_CORE_PLATE.get().m_49966_());
        placeSupported(level, protectionFlagPos,
                ModBlocks.IMMORTAL_SECT_PROTECTION_FLAG.get().m_49966_());

        BlockEntity blockEntity = level.m_7702_(corePos);
        helper.m_246336_(blockEntity instanceof FormationCorePlateBlockEntity,
                "Expected immortal formation core plate block entity");
        FormationCorePlateBlockEntity core = (FormationCorePlateBlockEntity) blockEntity;
        boolean configured = core.configureGeneratedSectArray(
                "Tribulation Share Test", Map.of(protectionFlagPos, radius), radius);
        helper.m_246336_(configured, "Sect protection core should activate for tribulation sharing");
        helper.m_246336_(core.hasActiveFormation(FormationType.SECT_PROTECTION),
                "Active core should expose sect protection formation");

        ServerPlayer player = FakePlayerFactory.get(level,
                new GameProfile(UUID.fromString("00000000-0000-0000-0000-000000001080"), "TribulationShare"));
        // The player stands at the block centre one above the core, well inside radius 8. The
        // linked token then ties the player to this core.
        player.m_7678_(corePos.m_123341_() + 0.5, corePos.m_123342_() + 1.0,
                corePos.m_123343_() + 0.5, 0.0F, 0.0F);
        ItemStack token = SectTokenItem.createLinked(
                level, corePos, "Tribulation Share Test", player.m_7755_().getString(), false, 1);
        helper.m_246336_(player.m_150109_().m_36054_(token),
                "Fake player should carry a sect token linked to the test core");

        long qiBefore = core.getCurrentQi();
        // Worked numbers: the immortal tier blocks 50%, so 100 damage leaves 50.0 on the player.
        // The Qi check below expects exactly 50 spent, so Qi is drawn only for the blocked part. A
        // small tolerance is used because the result is a float.
        float remaining = SectProtectionDomeHandler.absorbTribulationDamage(player, 100.0F);
        helper.m_246336_(Math.abs(remaining - 50.0F) < 0.001F,
                "Immortal sect protection should leave half of tribulation damage on the player");
        helper.m_246336_(qiBefore - core.getCurrentQi() == 50L,
                "Immortal tribulation absorption should spend Qi only for the capped blocked damage");
        helper.m_177412_();
    }
}
