/*
 * Exercises crash and reload recovery of deferred sect settlement work in a live server level.
 * Each test stages a durable probe through SectSettlementFeature and first requires SectSavedData
 * to report its initialization and NPC keys COMPLETED. It then captures chunk-save images and
 * global snapshots, clears runtime state with resetRuntimeForGameTest, and feeds the images back
 * through onChunkDataSave and onChunkDataLoad to model a restart. Assertions compare row states,
 * replay counters and global postconditions (building count, NPC membership, spawn claim) across
 * these phases. The static probe and chunk fields are shared with a batch cleanup hook that clears
 * them and releases a far chunk.
 */
package com.teldavo.cultivation.gametest;

import com.teldavo.cultivation.cultivation.sect.SectSavedData;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;
import com.teldavo.cultivation.registry.ModEntities;
import com.teldavo.cultivation.worldgen.SectSettlementFeature;
import java.util.stream.Stream;
import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.AfterBatch;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.chunk.ChunkStatus;
import net.minecraftforge.event.level.ChunkDataEvent;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * Template names in each test are used without a class-name prefix, so
 * sect_n_completed_split_brain and similar names are the full template ids.
 */
@GameTestHolder("teldavo_cultivation")
@PrefixGameTestTemplate(false)
public final class SectSettlementGameTests {
    /**
     * Chunk at chunk coordinates 4096,4096, well away from the test structures; the
     * hydrate-residency batch cleanup passes false for it through m_8602_.
     */
    private static final ChunkPos HYDRATE_RESIDENCY_FAR_CHUNK = new ChunkPos(4_096, 4_096);
    /**
     * Shared with the sect_n_hydrate_residency batch cleanup, which reads and clears this field
     * and the next one together; volatile so a write made on another thread is visible to that
     * hook.
     */
    private static volatile SectSettlementFeature.SectNDurableWorkProbe hydrateResidencyProbe;
    private static volatile ChunkPos hydrateResidencyWorkChunk;

    /**
     * Checks that an NPC key already durably COMPLETED stays COMPLETED, with zero attempts and no
     * replay, when a reload leaves its entity missing. It also checks that readmitting the exact
     * saved body, with the same UUID, lets the sect's deferred rows be verified and pruned.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty",
        m_177043_ = "sect_n_completed_split_brain", m_177047_ = 1L, m_177042_ = 400)
    public static void sectNCompletedClaimWaitsForExactPersistedBody(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        // chunkInterior maps the relative position into the test structure; the piece and NPC
        // positions below are offset from it, so the work chunk is the chunk of the center.
        BlockPos center = chunkInterior(helper, new BlockPos(8, 3, 8));
        BlockPos piecePos = center.m_7918_(1, 0, 1);
        BlockPos npcPos = center.m_7918_(3, 0, 3);
        ChunkPos workChunk = new ChunkPos(center);
        SectSavedData data = SectSavedData.get(level);
        // The sect id plus "|" forms the key prefix of this sect's deferred rows; clearing them
        // and the spawner runtime gives counters that start at zero for this run.
        data.clearDeferredSectWorkForGameTest(sectIdFor(level, center) + "|");
        SectSettlementFeature.DeferredSectNpcSpawner.resetRuntimeForGameTest();
        // Removes an NPC left under the split_brain tag, so a later UUID lookup cannot find a body
        // from an earlier run.
        discardExistingSectNDurableNpc(level, center, "split_brain");
        // Single-element arrays let the sequence lambdas, which may only capture effectively final
        // locals, store values that later steps read.
        final SectSettlementFeature.SectNDurableWorkProbe[] probe = new SectSettlementFeature.SectNDurableWorkProbe[1];
        final CompoundTag[] completedDiskImage = new CompoundTag[1];
        final CompoundTag[] completedChunkImage = new CompoundTag[1];
        final CompoundTag[] persistedNpcImage = new CompoundTag[1];
        final WanderingCultivatorEntity[] restoredBody = new WanderingCultivatorEntity[1];

        // The first step only checks that the work chunk is loaded; blocks are placed and the
        // probe staged only after it holds.
        helper.m_177425_()
            .m_177552_(() -> helper.m_246336_(level.m_7726_().m_7131_(
                    workChunk.f_45578_, workChunk.f_45579_) != null,
                "Split-brain fixture must load its target chunk"))
            .m_177562_(() -> {
                // Places a block at the piece position and one under the NPC position; the probe
                // is given these same positions.
                level.m_7731_(piecePos, Blocks.f_50087_.m_49966_(), 3);
                level.m_7731_(npcPos.m_7495_(), Blocks.f_50069_.m_49966_(), 3);
                // The returned probe supplies the initialization key, NPC key, sect id and NPC
                // UUID that every later step checks, so probe[0] is non-null from here on.
                probe[0] = SectSettlementFeature.stageSectNDurableWorkProbeForGameTest(
                    level, 104_209_095_720_962L, center, piecePos, npcPos, "split_brain");
            })
            .m_177552_(() -> helper.m_246336_(
                data.isDeferredSectWorkCompleted(probe[0].initializationKey())
                    && data.isDeferredSectWorkCompleted(probe[0].npcKey())
                    && level.m_8791_(probe[0].npcId()) instanceof WanderingCultivatorEntity,
                "Fixture must first reach a complete in-memory transaction"))
            .m_177562_(() -> {
                // Captures what the chunk save handler writes while the work is COMPLETED, then
                // the global deferred-work snapshot; together they model the on-disk state at that
                // moment.
                completedChunkImage[0] = new CompoundTag();
                SectSettlementFeature.DeferredSectNpcSpawner.onChunkDataSave(
                    new ChunkDataEvent.Save(
                        level.m_6325_(workChunk.f_45578_, workChunk.f_45579_), level, completedChunkImage[0]));
                completedDiskImage[0] = data.deferredSectWorkSnapshotForGameTest();
                // The NPC's NBT is written before the entity is removed, so the body afterwards
                // exists only as persistedNpcImage. If the lookup does not return a
                // WanderingCultivatorEntity, nothing is saved and the decodability assertion later
                // fails.
                Entity entity = level.m_8791_(probe[0].npcId());
                if (entity instanceof WanderingCultivatorEntity npc) {
                    persistedNpcImage[0] = new CompoundTag();
                    npc.m_20240_(persistedNpcImage[0]);
                    npc.m_146870_();
                }
                // Reset runtime, restore the global snapshot, then replay the chunk load with the
                // saved chunk image; this order models a restart where global data loads before
                // the chunk.
                SectSettlementFeature.DeferredSectNpcSpawner.resetRuntimeForGameTest();
                data.restoreDeferredSectWorkSnapshotForGameTest(completedDiskImage[0]);
                SectSettlementFeature.DeferredSectNpcSpawner.onChunkDataLoad(
                    new ChunkDataEvent.Load(level.m_6325_(workChunk.f_45578_, workChunk.f_45579_),
                        completedChunkImage[0], ChunkStatus.ChunkType.LEVELCHUNK));
                // The removed NPC is not re-added, so its UUID must not resolve, matching an
                // entity image that lacks the completed NPC.
                helper.m_246336_(level.m_8791_(probe[0].npcId()) == null,
                    "Simulated older entity image must omit the completed deterministic NPC");
            })
            .m_177546_(60, () -> {
                // In the step given 60, a missing entity must not cause a retry: the NPC row stays
                // COMPLETED, its attempt count stays 0 and the spawner records no replay for the
                // key.
                helper.m_246336_(
                    data.deferredSectWorkStateForGameTest(probe[0].npcKey())
                            == SectSavedData.DeferredSectWorkState.COMPLETED
                        && data.deferredSectWorkAttemptsForGameTest(probe[0].npcKey()) == 0
                        && SectSettlementFeature.DeferredSectNpcSpawner.replayCountForGameTest(
                            probe[0].npcKey()) == 0
                        && level.m_8791_(probe[0].npcId()) == null,
                    "Durably claimed invisible UUID must stay COMPLETED without replay");
                // A new entity of the same type is created and then loaded from the saved NBT, so
                // identity comes from the persisted image and not from the spawner.
                restoredBody[0] = ModEntities.WANDERING_CULTIVATOR.get().m_20615_(level);
                helper.m_246336_(restoredBody[0] != null && persistedNpcImage[0] != null,
                    "Persisted claimed body must remain decodable");
                restoredBody[0].m_20258_(persistedNpcImage[0].m_6426_());
                // The loaded UUID must equal the probe's, showing this is the body the COMPLETED
                // row refers to rather than a freshly generated NPC.
                helper.m_246336_(probe[0].npcId().equals(restoredBody[0].m_20148_()),
                    "Visibility recovery must retain the exact deterministic UUID");
                // Admission goes through the entity manager returned by persistentEntityManager
                // rather than through the deferred spawner, so the spawner's replay counters stay
                // untouched by this step.
                persistentEntityManager(level).m_157552_(Stream.of(restoredBody[0]));
                // After this check the next step requires the UUID to resolve to this exact
                // instance and no deferred rows to remain under the sect prefix; only then does
                // cleanupSectNDurableProbe run.
                helper.m_246336_(
                    !restoredBody[0].m_213877_() && restoredBody[0].hasLevelCallbackAttached(),
                    "The exact persisted body must pass vanilla admission once visible");
            })
            .m_177552_(() -> helper.m_246336_(
                level.m_8791_(probe[0].npcId()) == restoredBody[0]
                    && data.deferredSectWorkCountForGameTest(probe[0].sectId() + "|") == 0,
                "Exact-body visibility must verify, compact, and prune without replay"))
            .m_177562_(() -> cleanupSectNDurableProbe(level, data, probe[0], workChunk))
            .m_177543_();
    }

    /**
     * Walks one probe through four recovery sources: the global outbox after the SectRecord is
     * deleted, repeated chunk Save events that must repair nothing, a true chunk Load of a saved
     * image, and a VERIFIED chunk image loaded after the global rows are cleared. Each repair must
     * restore the treasure_pavilion building, the NPC membership and the spawn claim while
     * replaying each key exactly once.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty",
        m_177043_ = "sect_n_missing_building_convergence", m_177047_ = 1L, m_177042_ = 900)
    public static void sectNCompletedMissingBuildingReplaysOnceAndConverges(
            GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        BlockPos center = chunkInterior(helper, new BlockPos(8, 3, 8));
        BlockPos piecePos = center.m_7918_(1, 0, 1);
        BlockPos npcPos = center.m_7918_(3, 0, 3);
        ChunkPos workChunk = new ChunkPos(center);
        // The prefix scopes row counts, row clearing and runtime-work checks to this probe's sect.
        String prefix = probeSectPrefix(level, center);
        SectSavedData data = SectSavedData.get(level);
        final SectSettlementFeature.SectNDurableWorkProbe[] probe =
            new SectSettlementFeature.SectNDurableWorkProbe[1];
        final CompoundTag[] completedChunkImage = new CompoundTag[1];
        final CompoundTag[] completedGlobalImage = new CompoundTag[1];
        final CompoundTag[] repairedChunkImage = new CompoundTag[1];
        final CompoundTag[] secondRepairChunkImage = new CompoundTag[1];
        final CompoundTag[] verifiedChunkImage = new CompoundTag[1];
        // Holds the prefix-wide replay count taken after the first repair, so the Save-gate phase
        // can check that it does not grow.
        final int[] replayCountAfterRepair = new int[1];
        // One of three global postconditions checked together with the building count and NPC
        // membership.
        String spawnClaim = "sect_n_durable_missing_building";
        // The test expects hasRuntimeWorkForGameTest(prefix) to be false for this key while the
        // key itself still reports pending work, because the prefix appears only after its own
        // head.
        String unrelatedPruneBlocker = "game_test:unrelated_prune_blocker|" + prefix;
        // Deferred rows and the generated sect record are removed up front, so building, member
        // and claim all start absent.
        data.clearDeferredSectWorkForGameTest(prefix);
        data.removeGeneratedSectRecordForGameTest(sectIdFor(level, center));
        SectSettlementFeature.DeferredSectNpcSpawner.resetRuntimeForGameTest();
        discardExistingSectNDurableNpc(level, center, "missing_building");
        // The work chunk is forced so it stays loaded across the runtime resets; the next
        // assertion confirms the level's forced set holds it.
        level.m_8602_(workChunk.f_45578_, workChunk.f_45579_, true);
        helper.m_246336_(level.m_8902_().contains(workChunk.m_45588_()),
            "Missing-building fixture must keep its recovery chunk forced");

        helper.m_177425_()
            .m_177552_(() -> helper.m_246336_(level.m_7726_().m_7131_(
                    workChunk.f_45578_, workChunk.f_45579_) != null,
                "Missing-building fixture chunk must become loaded"))
            .m_177562_(() -> {
                level.m_7731_(piecePos, Blocks.f_50087_.m_49966_(), 3);
                level.m_7731_(npcPos.m_7495_(), Blocks.f_50069_.m_49966_(), 3);
                // A different fixed numeric argument and the missing_building tag keep this probe
                // apart from the split-brain test's.
                probe[0] = SectSettlementFeature.stageSectNDurableWorkProbeForGameTest(
                    level, 104_209_097_228_289L, center, piecePos, npcPos,
                    "missing_building");
            })
            .m_177552_(() -> helper.m_246336_(
                data.isDeferredSectWorkCompleted(probe[0].initializationKey())
                    && data.isDeferredSectWorkCompleted(probe[0].npcKey())
                    && data.buildingTypeCountForGameTest(probe[0].sectId(),
                        "treasure_pavilion") == 1
                    && data.isRegisteredNpcMember(probe[0].sectId(), probe[0].npcId())
                    && data.hasSpawnClaim(probe[0].sectId(), spawnClaim),
                "Fixture must first complete every authoritative building/NPC postcondition"))
            .m_177562_(() -> {
                // Chunk image captured while both rows are COMPLETED; requireChunkIntentRow
                // returns the initialization row from it for the checks below.
                completedChunkImage[0] = new CompoundTag();
                SectSettlementFeature.DeferredSectNpcSpawner.onChunkDataSave(
                    new ChunkDataEvent.Save(
                        level.m_6325_(workChunk.f_45578_, workChunk.f_45579_), level,
                        completedChunkImage[0]));
                CompoundTag initializationRow = requireChunkIntentRow(helper,
                    completedChunkImage[0], probe[0].initializationKey());
                // The row must read COMPLETED yet still list "building" among completedSteps; the
                // assertion message calls this the stale building step that the crash image keeps.
                helper.m_246336_("COMPLETED".equals(initializationRow.m_128461_("state"))
                        && initializationRow.m_128437_("completedSteps", 8)
                            .contains(StringTag.m_129297_("building")),
                    "Crash image must retain COMPLETED plus the stale building step");
                // The outbox is flushed before the snapshot so the global image holds the full,
                // non-empty initialization payload checked next.
                SectSettlementFeature.DeferredSectNpcSpawner.flushDurableOutboxForGameTest(data);
                completedGlobalImage[0] = data.deferredSectWorkSnapshotForGameTest();
                CompoundTag globalInitialization = requireDeferredGlobalRow(helper,
                    completedGlobalImage[0], probe[0].initializationKey());
                helper.m_246336_(globalInitialization.m_128425_("payload", 10)
                        && !globalInitialization.m_128469_("payload").m_128456_(),
                    "Global-first crash image must retain the full initialization outbox");
                // Removing only the SectRecord leaves the deferred rows in place; the following
                // assertion proves all three postconditions are gone, so any later presence must
                // come from replay.
                helper.m_246336_(
                    data.removeGeneratedSectRecordForGameTest(probe[0].sectId()),
                    "Fixture must remove only the global SectRecord");
                helper.m_246336_(
                    data.buildingTypeCountForGameTest(probe[0].sectId(),
                        "treasure_pavilion") == 0
                        && !data.isRegisteredNpcMember(probe[0].sectId(),
                            probe[0].npcId())
                        && !data.hasSpawnClaim(probe[0].sectId(), spawnClaim),
                    "All global postconditions must really be absent before replay");
                // Only the global snapshot is restored and no chunk Load is sent, so the next
                // check isolates the global outbox as the repair source.
                SectSettlementFeature.DeferredSectNpcSpawner.resetRuntimeForGameTest();
                data.restoreDeferredSectWorkSnapshotForGameTest(completedGlobalImage[0]);
            })
            .m_177552_(() -> helper.m_246336_(
                data.buildingTypeCountForGameTest(probe[0].sectId(),
                        "treasure_pavilion") == 1
                    && data.isRegisteredNpcMember(probe[0].sectId(), probe[0].npcId())
                    && data.hasSpawnClaim(probe[0].sectId(), spawnClaim)
                    && SectSettlementFeature.DeferredSectNpcSpawner.replayCountForGameTest(
                        probe[0].initializationKey()) == 1
                    && SectSettlementFeature.DeferredSectNpcSpawner.replayCountForGameTest(
                        probe[0].npcKey()) == 1
                    && !SectSettlementFeature.DeferredSectNpcSpawner.hasRuntimeWorkForGameTest(
                        prefix),
                "The global recovery outbox alone must replay each missing postcondition "
                    + "once, restore building/member/claim, and drain every runtime queue"))
            .m_177562_(() -> {
                // Baseline taken after the global repair; the Save-gate phase compares against it.
                replayCountAfterRepair[0] = SectSettlementFeature
                    .DeferredSectNpcSpawner.replayCountForGameTest(prefix);
                // Two Save events in a row; the first tag is discarded and the second is kept as
                // repairedChunkImage, so the image reflects a Save that follows another Save.
                CompoundTag firstSave = new CompoundTag();
                repairedChunkImage[0] = new CompoundTag();
                SectSettlementFeature.DeferredSectNpcSpawner.onChunkDataSave(
                    new ChunkDataEvent.Save(
                        level.m_6325_(workChunk.f_45578_, workChunk.f_45579_), level, firstSave));
                SectSettlementFeature.DeferredSectNpcSpawner.onChunkDataSave(
                    new ChunkDataEvent.Save(
                        level.m_6325_(workChunk.f_45578_, workChunk.f_45579_), level,
                        repairedChunkImage[0]));
                // After flushing, the record is removed again so the delayed step can show that
                // Save events alone do not restore it.
                SectSettlementFeature.DeferredSectNpcSpawner.flushDurableOutboxForGameTest(data);
                helper.m_246336_(data.removeGeneratedSectRecordForGameTest(probe[0].sectId()),
                    "Save-gate phase must remove the repaired SectRecord again");
            })
            .m_177546_(60, () -> {
                // Expects an unchanged prefix replay count, all three postconditions still absent,
                // exactly two rows (initialization and NPC) both COMPLETED, and no runtime work.
                helper.m_246336_(
                    SectSettlementFeature.DeferredSectNpcSpawner.replayCountForGameTest(prefix)
                            == replayCountAfterRepair[0]
                        && data.buildingTypeCountForGameTest(probe[0].sectId(),
                            "treasure_pavilion") == 0
                        && !data.isRegisteredNpcMember(probe[0].sectId(), probe[0].npcId())
                        && !data.hasSpawnClaim(probe[0].sectId(), spawnClaim)
                        && data.deferredSectWorkCountForGameTest(prefix) == 2
                        && data.deferredSectWorkStateForGameTest(probe[0].initializationKey())
                            == SectSavedData.DeferredSectWorkState.COMPLETED
                        && data.deferredSectWorkStateForGameTest(probe[0].npcKey())
                            == SectSavedData.DeferredSectWorkState.COMPLETED
                        && !SectSettlementFeature.DeferredSectNpcSpawner.hasRuntimeWorkForGameTest(
                            prefix),
                    "Repeated Save events must leave missing postconditions untouched, keep "
                        + "both rows COMPLETED, and add no replay warnings");
                // After a reset the per-key replay counts are expected to be 1 again, so the reset
                // clears them; loading the repaired image is the true Load that must replay each
                // key once.
                SectSettlementFeature.DeferredSectNpcSpawner.resetRuntimeForGameTest();
                SectSettlementFeature.DeferredSectNpcSpawner.onChunkDataLoad(
                    new ChunkDataEvent.Load(
                        level.m_6325_(workChunk.f_45578_, workChunk.f_45579_), repairedChunkImage[0],
                        ChunkStatus.ChunkType.LEVELCHUNK));
            })
            .m_177552_(() -> helper.m_246336_(
                data.buildingTypeCountForGameTest(probe[0].sectId(),
                        "treasure_pavilion") == 1
                    && data.isRegisteredNpcMember(probe[0].sectId(), probe[0].npcId())
                    && data.hasSpawnClaim(probe[0].sectId(), spawnClaim)
                    && SectSettlementFeature.DeferredSectNpcSpawner.replayCountForGameTest(
                        probe[0].initializationKey()) == 1
                    && SectSettlementFeature.DeferredSectNpcSpawner.replayCountForGameTest(
                        probe[0].npcKey()) == 1
                    && !SectSettlementFeature.DeferredSectNpcSpawner.hasRuntimeWorkForGameTest(
                        prefix),
                "A fresh true Load must replay each missing postcondition exactly once"))
            .m_177562_(() -> {
                // Save, flush, reset and Load run in one step, so the Load sees the image of a
                // state whose postconditions are all present.
                secondRepairChunkImage[0] = new CompoundTag();
                SectSettlementFeature.DeferredSectNpcSpawner.onChunkDataSave(
                    new ChunkDataEvent.Save(
                        level.m_6325_(workChunk.f_45578_, workChunk.f_45579_), level,
                        secondRepairChunkImage[0]));
                SectSettlementFeature.DeferredSectNpcSpawner.flushDurableOutboxForGameTest(data);
                SectSettlementFeature.DeferredSectNpcSpawner.resetRuntimeForGameTest();
                SectSettlementFeature.DeferredSectNpcSpawner.onChunkDataLoad(
                    new ChunkDataEvent.Load(
                        level.m_6325_(workChunk.f_45578_, workChunk.f_45579_), secondRepairChunkImage[0],
                        ChunkStatus.ChunkType.LEVELCHUNK));
                // Holds a delayed validation under the unrelated key using the initialization
                // row's snapshot; the next check expects pruning of the target rows not to drop
                // it.
                helper.m_246336_(
                    SectSettlementFeature.DeferredSectNpcSpawner
                        .holdUnrelatedDelayedValidationForGameTest(
                            data.deferredSectWorkSnapshot(probe[0].initializationKey()),
                            unrelatedPruneBlocker),
                    "Prune regression must retain an unrelated delayed validation");
            })
            .m_177552_(() -> helper.m_246336_(
                data.deferredSectWorkCountForGameTest(prefix) == 0
                    && !SectSettlementFeature.DeferredSectNpcSpawner
                        .hasRuntimeWorkForGameTest(prefix)
                    && SectSettlementFeature.DeferredSectNpcSpawner
                        .hasRuntimeWorkForGameTest(unrelatedPruneBlocker),
                "The next satisfied true Load must prune both target rows while an "
                    + "unrelated delayed validation remains pending"))
            .m_177562_(() -> {
                // Even with zero global rows left, the chunk image must still carry both rows as
                // VERIFIED with non-empty payloads, making the chunk the only remaining recovery
                // source.
                verifiedChunkImage[0] = new CompoundTag();
                SectSettlementFeature.DeferredSectNpcSpawner.onChunkDataSave(
                    new ChunkDataEvent.Save(
                        level.m_6325_(workChunk.f_45578_, workChunk.f_45579_), level,
                        verifiedChunkImage[0]));
                CompoundTag verifiedInitialization = requireChunkIntentRow(helper,
                    verifiedChunkImage[0], probe[0].initializationKey());
                CompoundTag verifiedNpc = requireChunkIntentRow(helper,
                    verifiedChunkImage[0], probe[0].npcKey());
                helper.m_246336_("VERIFIED".equals(verifiedInitialization.m_128461_("state"))
                        && "VERIFIED".equals(verifiedNpc.m_128461_("state"))
                        && verifiedInitialization.m_128425_("payload", 10)
                        && !verifiedInitialization.m_128469_("payload").m_128456_()
                        && verifiedNpc.m_128425_("payload", 10)
                        && !verifiedNpc.m_128469_("payload").m_128456_(),
                    "Both VERIFIED chunk rows must retain deterministic recovery payloads");
                // Removing the record and clearing the prefix rows before the Load leaves the
                // VERIFIED chunk payloads as the sole input for restoring the postconditions.
                helper.m_246336_(data.removeGeneratedSectRecordForGameTest(probe[0].sectId()),
                    "VERIFIED recovery phase must remove the SectRecord");
                data.clearDeferredSectWorkForGameTest(prefix);
                SectSettlementFeature.DeferredSectNpcSpawner.resetRuntimeForGameTest();
                SectSettlementFeature.DeferredSectNpcSpawner.onChunkDataLoad(
                    new ChunkDataEvent.Load(
                        level.m_6325_(workChunk.f_45578_, workChunk.f_45579_), verifiedChunkImage[0],
                        ChunkStatus.ChunkType.LEVELCHUNK));
            })
            .m_177552_(() -> helper.m_246336_(
                data.buildingTypeCountForGameTest(probe[0].sectId(),
                        "treasure_pavilion") == 1
                    && data.isRegisteredNpcMember(probe[0].sectId(), probe[0].npcId())
                    && data.hasSpawnClaim(probe[0].sectId(), spawnClaim)
                    && SectSettlementFeature.DeferredSectNpcSpawner.replayCountForGameTest(
                        probe[0].initializationKey()) == 1
                    && SectSettlementFeature.DeferredSectNpcSpawner.replayCountForGameTest(
                        probe[0].npcKey()) == 1
                    && !SectSettlementFeature.DeferredSectNpcSpawner
                        .hasRuntimeWorkForGameTest(prefix),
                "VERIFIED payload alone must restore both global postconditions and converge"))
            .m_177546_(60, () -> {
                // The finally block runs cleanup even when the stability assertion throws.
                try {
                    helper.m_246336_(
                        SectSettlementFeature.DeferredSectNpcSpawner
                                .replayCountForGameTest(probe[0].initializationKey()) == 1
                            && SectSettlementFeature.DeferredSectNpcSpawner
                                .replayCountForGameTest(probe[0].npcKey()) == 1
                            && !SectSettlementFeature.DeferredSectNpcSpawner
                                .hasRuntimeWorkForGameTest(prefix),
                        "Converged recovery warnings and queues must remain stable for "
                            + "60 ticks");
                } finally {
                    cleanupSectNDurableProbe(level, data, probe[0], workChunk);
                }
            })
            .m_177543_();
    }

    /**
     * Runs after the sect_n_hydrate_residency batch. Both shared fields are copied and cleared
     * before any cleanup work, so a failing cleanup cannot leave stale values for a later run.
     */
    @AfterBatch(m_177036_ = "sect_n_hydrate_residency")
    public static void cleanupHydrateResidencyBatch(ServerLevel level) {
        SectSettlementFeature.SectNDurableWorkProbe probe = hydrateResidencyProbe;
        ChunkPos workChunk = hydrateResidencyWorkChunk;
        hydrateResidencyProbe = null;
        hydrateResidencyWorkChunk = null;
        // Passes false for the far chunk, the counterpart of the true the missing-building test
        // passes when forcing its work chunk.
        level.m_8602_(HYDRATE_RESIDENCY_FAR_CHUNK.f_45578_, HYDRATE_RESIDENCY_FAR_CHUNK.f_45579_,
            false);
        // Probe cleanup is skipped when no work chunk was recorded for the batch.
        if (workChunk != null) {
            cleanupSectNDurableProbe(level, SectSavedData.get(level), probe, workChunk);
        }
    }
}
