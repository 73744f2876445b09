package com.teldavo.cultivation.gametest;

import com.teldavo.cultivation.cultivation.sect.SectSavedData;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;
import com.teldavo.cultivation.registry.ModEntities;
import com.teldavo.cultivation.worldgen.SectSettlementFeature;
import java.util.stream.Stream;
import net.minecraft.core.BlockPos;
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
 * Sect settlement game tests that check how deferred sect work is claimed, replayed and pruned
 * across chunk saves and loads.
 */
@GameTestHolder("teldavo_cultivation")
@PrefixGameTestTemplate(false)
public final class SectSettlementGameTests {
    /**
     * Checks that a COMPLETED NPC row whose body is missing after a reload is neither retried nor
     * replayed. The row stays claimed until the body with the same persisted UUID becomes visible
     * again, and only then is the work compacted and pruned.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177043_ = "sect_n_completed_split_brain", m_177047_ = 1L, m_177042_ = 400)
    public static void sectNCompletedClaimWaitsForExactPersistedBody(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        BlockPos center = chunkInterior(helper, new BlockPos(8, 3, 8));
        BlockPos piecePos = center.m_7918_(1, 0, 1);
        BlockPos npcPos = center.m_7918_(3, 0, 3);
        ChunkPos workChunk = new ChunkPos(center);
        SectSavedData data = SectSavedData.get(level);
        // Leftover rows for this sect from an earlier run would change the state and count checks
        // below.
        data.clearDeferredSectWorkForGameTest(sectIdFor(level, center) + "|");
        SectSettlementFeature.DeferredSectNpcSpawner.resetRuntimeForGameTest();
        discardExistingSectNDurableNpc(level, center, "split_brain");
        // One-element arrays carry values between sequence steps, because lambdas can only capture
        // effectively final locals.
        SectSettlementFeature.SectNDurableWorkProbe[] probe =
                new SectSettlementFeature.SectNDurableWorkProbe[1];
        CompoundTag[] completedDiskImage = new CompoundTag[1];
        CompoundTag[] completedChunkImage = new CompoundTag[1];
        CompoundTag[] persistedNpcImage = new CompoundTag[1];
        WanderingCultivatorEntity[] restoredBody = new WanderingCultivatorEntity[1];

        helper.m_177425_()
                .m_177552_(() -> helper.m_246336_(
                        level.m_7726_().m_7131_(workChunk.f_45578_, workChunk.f_45579_) != null,
                        "Split-brain fixture must load its target chunk"))
                .m_177562_(() -> {
                    level.m_7731_(piecePos, Blocks.f_50087_.m_49966_(), 3);
                    level.m_7731_(npcPos.m_7495_(), Blocks.f_50069_.m_49966_(), 3);
                    // The fixed seed keeps the staged keys and NPC UUID the same on every run, so
                    // the restored body can be matched to the claim by UUID.
                    probe[0] = SectSettlementFeature
                            .stageSectNDurableWorkProbeForGameTest(level,
                                    104_209_095_720_962L, center, piecePos, npcPos, "split_brain");
                })
                .m_177552_(() -> helper.m_246336_(
                        data.isDeferredSectWorkCompleted(probe[0].initializationKey())
                                && data.isDeferredSectWorkCompleted(probe[0].npcKey())
                                && level.m_8791_(probe[0].npcId())
                                instanceof WanderingCultivatorEntity,
                        "Fixture must first reach a complete in-memory transaction"))
                .m_177562_(() -> {
                    // Capture the completed chunk image and the global work rows.
                    completedChunkImage[0] = new CompoundTag();
                    // The chunk image is taken while the NPC is still in the world and its rows
                    // are COMPLETED.
                    SectSettlementFeature.DeferredSectNpcSpawner.onChunkDataSave(
                            new ChunkDataEvent.Save(
                                    level.m_6325_(workChunk.f_45578_, workChunk.f_45579_), level,
                                    completedChunkImage[0]));
                    // The global snapshot is taken right after the chunk save, so both images
                    // describe the same completed moment.
                    completedDiskImage[0] = data.deferredSectWorkSnapshotForGameTest();
                    Entity entity = level.m_8791_(probe[0].npcId());
                    if (entity instanceof WanderingCultivatorEntity npc) {
                        persistedNpcImage[0] = new CompoundTag();
                        // The NPC image must be captured before the body is discarded, because the
                        // recovery step rebuilds the body from it.
                        npc.m_20240_(persistedNpcImage[0]);
                        // Keep the saved image of the NPC, then remove its body from the world.
                        npc.m_146870_();
                    }
                    // After the reset no in-memory queue or replay counter remembers the spawn.
                    // Everything that follows must be driven by the restored rows and the chunk
                    // image alone.
                    SectSettlementFeature.DeferredSectNpcSpawner.resetRuntimeForGameTest();
                    // Restore the global work rows from the captured snapshot.
                    data.restoreDeferredSectWorkSnapshotForGameTest(completedDiskImage[0]);
                    // Reload the chunk from the completed chunk image, which has no NPC body.
                    SectSettlementFeature.DeferredSectNpcSpawner.onChunkDataLoad(
                            new ChunkDataEvent.Load(
                                    level.m_6325_(workChunk.f_45578_, workChunk.f_45579_), completedChunkImage[0],
                                    ChunkStatus.ChunkType.LEVELCHUNK));
                    // Proving the UUID is absent here makes the next wait test the
                    // claimed-but-invisible case.
                    helper.m_246336_(level.m_8791_(probe[0].npcId()) == null,
                            "Simulated older entity image must omit the completed deterministic NPC");
                })
                .m_177546_(60, () -> {
                    // For the whole 60-tick window the row must stay COMPLETED with zero attempts
                    // and zero replays. A replay here fails the test even though the body is
                    // restored afterwards, because the claim has to wait for that exact body
                    // rather than spawn another.
                    helper.m_246336_(data.deferredSectWorkStateForGameTest(probe[0].npcKey()) ==
                                    SectSavedData.DeferredSectWorkState.COMPLETED
                                    && data.deferredSectWorkAttemptsForGameTest(probe[0].npcKey()) == 0
                                    && SectSettlementFeature.DeferredSectNpcSpawner
                                    .replayCountForGameTest(probe[0].npcKey()) == 0
                                    && level.m_8791_(probe[0].npcId()) == null,
                            "Durably claimed invisible UUID must stay COMPLETED without replay");
                    // Recreate the body from its persisted image and make it visible again.
                    restoredBody[0] = ModEntities.WANDERING_CULTIVATOR.get().m_20615_(level);
                    helper.m_246336_(restoredBody[0] != null && persistedNpcImage[0] != null,
                            "Persisted claimed body must remain decodable");
                    restoredBody[0].m_20258_(persistedNpcImage[0].m_6426_());
                    // The restored body must keep the UUID recorded in the probe, or the claim
                    // would never match it.
                    helper.m_246336_(probe[0].npcId().equals(restoredBody[0].m_20148_()),
                            "Visibility recovery must retain the exact deterministic UUID");
                    // The body is added through the persistent entity manager so it goes through
                    // the same admission path as a loaded entity. Only then does the claim see it
                    // as visible.
                    persistentEntityManager(level).m_157552_(Stream.of(restoredBody[0]));
                    helper.m_246336_(!restoredBody[0].m_213877_()
                                    && restoredBody[0].hasLevelCallbackAttached(),
                            "The exact persisted body must pass vanilla admission once visible");
                })
                .m_177552_(() -> helper.m_246336_(
                        level.m_8791_(probe[0].npcId()) == restoredBody[0]
                                && data.deferredSectWorkCountForGameTest(
                                probe[0].sectId() + "|") == 0,
                        "Exact-body visibility must verify, compact, and prune without replay"))
                .m_177562_(() -> cleanupSectNDurableProbe(level, data, probe[0], workChunk))
                .m_177543_();
    }

    /**
     * Covers recovery when the SectRecord is lost while both work rows are COMPLETED. The global
     * outbox replays each missing postcondition once, Save events never replay, a fresh Load
     * replays once, and a satisfied Load prunes the rows. Finally, VERIFIED chunk rows alone
     * restore everything.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177043_ = "sect_n_missing_building_convergence", m_177047_ = 1L, m_177042_ = 900)
    public static void sectNCompletedMissingBuildingReplaysOnceAndConverges(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        BlockPos center = chunkInterior(helper, new BlockPos(8, 3, 8));
        BlockPos piecePos = center.m_7918_(1, 0, 1);
        BlockPos npcPos = center.m_7918_(3, 0, 3);
        ChunkPos workChunk = new ChunkPos(center);
        String prefix = probeSectPrefix(level, center);
        SectSavedData data = SectSavedData.get(level);
        SectSettlementFeature.SectNDurableWorkProbe[] probe =
                new SectSettlementFeature.SectNDurableWorkProbe[1];
        CompoundTag[] completedChunkImage = new CompoundTag[1];
        CompoundTag[] completedGlobalImage = new CompoundTag[1];
        CompoundTag[] repairedChunkImage = new CompoundTag[1];
        CompoundTag[] secondRepairChunkImage = new CompoundTag[1];
        CompoundTag[] verifiedChunkImage = new CompoundTag[1];
        int[] replayCountAfterRepair = new int[1];
        String spawnClaim = "sect_n_durable_missing_building";
        // This key contains the target prefix but does not start with it. The prune check needs it
        // to stay pending while no runtime work is left under the target prefix.
        String unrelatedPruneBlocker = "game_test:unrelated_prune_blocker|" + prefix;
        data.clearDeferredSectWorkForGameTest(prefix);
        // Removing any existing record lets the building count start at zero, so the later checks
        // for exactly one pavilion are meaningful.
        data.removeGeneratedSectRecordForGameTest(sectIdFor(level, center));
        SectSettlementFeature.DeferredSectNpcSpawner.resetRuntimeForGameTest();
        discardExistingSectNDurableNpc(level, center, "missing_building");
        // Keep the recovery chunk loaded for the whole test.
        level.m_8602_(workChunk.f_45578_, workChunk.f_45579_, true);
        helper.m_246336_(level.m_8902_().contains(workChunk.m_45588_()),
                "Missing-building fixture must keep its recovery chunk forced");

        helper.m_177425_()
                .m_177552_(() -> helper.m_246336_(
                        level.m_7726_().m_7131_(workChunk.f_45578_, workChunk.f_45579_) != null,
                        "Missing-building fixture chunk must become loaded"))
                .m_177562_(() -> {
                    level.m_7731_(piecePos, Blocks.f_50087_.m_49966_(), 3);
                    level.m_7731_(npcPos.m_7495_(), Blocks.f_50069_.m_49966_(), 3);
                    probe[0] = SectSettlementFeature
                            .stageSectNDurableWorkProbeForGameTest(level,
                                    104_209_097_228_289L, center, piecePos, npcPos,
                                    "missing_building");
                })
                .m_177552_(() -> helper.m_246336_(
                        data.isDeferredSectWorkCompleted(probe[0].initializationKey())
                                && data.isDeferredSectWorkCompleted(probe[0].npcKey())
                                && data.buildingTypeCountForGameTest(probe[0].sectId(), "treasure_pavilion") == 1
                                && data.isRegisteredNpcMember(probe[0].sectId(), probe[0].npcId())
                                && data.hasSpawnClaim(probe[0].sectId(), spawnClaim),
                        "Fixture must first complete every authoritative building/NPC postcondition"))
                .m_177562_(() -> {
                    // Capture the completed chunk image, which still lists the building step.
                    completedChunkImage[0] = new CompoundTag();
                    SectSettlementFeature.DeferredSectNpcSpawner.onChunkDataSave(
                            new ChunkDataEvent.Save(
                                    level.m_6325_(workChunk.f_45578_, workChunk.f_45579_), level,
                                    completedChunkImage[0]));
                    // The initialization row in the chunk image is COMPLETED but still lists
                    // "building" as a completed step. Recovery must not depend on that step list.
                    CompoundTag initializationRow = requireChunkIntentRow(helper,
                            completedChunkImage[0], probe[0].initializationKey());
                    // List type 8 is the NBT string tag; type 10 used for "payload" below is the
                    // NBT compound tag.
                    helper.m_246336_(SectSavedData.DeferredSectWorkState.COMPLETED.name()
                                    .equals(initializationRow.m_128461_("state"))
                                    && initializationRow.m_128437_("completedSteps", 8)
                                    .contains(StringTag.m_129297_("building")),
                            "Crash image must retain COMPLETED plus the stale building step");
                    // Flush the durable outbox, then capture the global work rows.
                    SectSettlementFeature.DeferredSectNpcSpawner.flushDurableOutboxForGameTest(data);
                    completedGlobalImage[0] = data.deferredSectWorkSnapshotForGameTest();
                    CompoundTag globalInitialization = requireDeferredGlobalRow(helper,
                            completedGlobalImage[0], probe[0].initializationKey());
                    helper.m_246336_(globalInitialization.m_128425_("payload", 10)
                                    && !globalInitialization.m_128469_("payload").m_128456_(),
                            "Global-first crash image must retain the full initialization outbox");
                    // Only the SectRecord is removed and the deferred rows are kept, so the replay
                    // has to come from those rows.
                    helper.m_246336_(data.removeGeneratedSectRecordForGameTest(probe[0].sectId()),
                            "Fixture must remove only the global SectRecord");
                    // Without this check the later "== 1" assertions could pass with no replay at
                    // all, because the postconditions would simply never have gone away.
                    helper.m_246336_(data.buildingTypeCountForGameTest(probe[0].sectId(), "treasure_pavilion") == 0
                                    && !data.isRegisteredNpcMember(probe[0].sectId(), probe[0].npcId())
                                    && !data.hasSpawnClaim(probe[0].sectId(), spawnClaim),
                            "All global postconditions must really be absent before replay");
                    // Resetting and then restoring the pre-removal snapshot makes the next step
                    // behave like a restart that finds COMPLETED rows whose results are missing.
                    SectSettlementFeature.DeferredSectNpcSpawner.resetRuntimeForGameTest();
                    // Restore the global rows captured before the SectRecord was removed.
                    data.restoreDeferredSectWorkSnapshotForGameTest(completedGlobalImage[0]);
                })
                .m_177552_(() -> helper.m_246336_(
                        data.buildingTypeCountForGameTest(probe[0].sectId(), "treasure_pavilion") == 1
                                && data.isRegisteredNpcMember(probe[0].sectId(), probe[0].npcId())
                                && data.hasSpawnClaim(probe[0].sectId(), spawnClaim)
                                && SectSettlementFeature.DeferredSectNpcSpawner
                                .replayCountForGameTest(probe[0].initializationKey()) == 1
                                && SectSettlementFeature.DeferredSectNpcSpawner
                                .replayCountForGameTest(probe[0].npcKey()) == 1
                                && !SectSettlementFeature.DeferredSectNpcSpawner
                                .hasRuntimeWorkForGameTest(prefix),
                        "The global recovery outbox alone must replay each missing postcondition once, "
                                + "restore building/member/claim, and drain every runtime queue"))
                .m_177562_(() -> {
                    // Save twice and flush, then remove only the SectRecord; Save must not replay
                    // the missing postconditions.
                    replayCountAfterRepair[0] = SectSettlementFeature.DeferredSectNpcSpawner
                            .replayCountForGameTest(prefix);
                    // Saving twice shows that a repeated Save changes nothing. Only the second
                    // image is kept for the later Load.
                    CompoundTag firstSave = new CompoundTag();
                    repairedChunkImage[0] = new CompoundTag();
                    SectSettlementFeature.DeferredSectNpcSpawner.onChunkDataSave(
                            new ChunkDataEvent.Save(
                                    level.m_6325_(workChunk.f_45578_, workChunk.f_45579_), level,
                                    firstSave));
                    SectSettlementFeature.DeferredSectNpcSpawner.onChunkDataSave(
                            new ChunkDataEvent.Save(
                                    level.m_6325_(workChunk.f_45578_, workChunk.f_45579_), level,
                                    repairedChunkImage[0]));
                    SectSettlementFeature.DeferredSectNpcSpawner.flushDurableOutboxForGameTest(data);
                    // The record is removed after the Saves, so the kept image was written while
                    // the postconditions held. Nothing but a Load should now put them back.
                    helper.m_246336_(data.removeGeneratedSectRecordForGameTest(probe[0].sectId()),
                            "Save-gate phase must remove the repaired SectRecord again");
                })
                .m_177546_(60, () -> {
                    // The total replay count under the prefix must equal the baseline, and the
                    // postconditions must still be missing. This proves that neither Save nor the
                    // flush replayed anything.
                    helper.m_246336_(SectSettlementFeature.DeferredSectNpcSpawner
                                    .replayCountForGameTest(prefix) == replayCountAfterRepair[0]
                                    && data.buildingTypeCountForGameTest(probe[0].sectId(), "treasure_pavilion") == 0
                                    && !data.isRegisteredNpcMember(probe[0].sectId(), probe[0].npcId())
                                    && !data.hasSpawnClaim(probe[0].sectId(), spawnClaim)
                                    && data.deferredSectWorkCountForGameTest(prefix) == 2
                                    && data.deferredSectWorkStateForGameTest(
                                    probe[0].initializationKey()) == SectSavedData.DeferredSectWorkState.COMPLETED
                                    && data.deferredSectWorkStateForGameTest(
                                    probe[0].npcKey()) == SectSavedData.DeferredSectWorkState.COMPLETED
                                    && !SectSettlementFeature.DeferredSectNpcSpawner
                                    .hasRuntimeWorkForGameTest(prefix),
                            "Repeated Save events must leave missing postconditions untouched, "
                                    + "keep both rows COMPLETED, and add no replay warnings");
                    // Reset runtime state, then load the repaired chunk image.
                    SectSettlementFeature.DeferredSectNpcSpawner.resetRuntimeForGameTest();
                    // The reset clears the replay counters, so the following "== 1" checks count
                    // only the replays caused by this Load.
                    SectSettlementFeature.DeferredSectNpcSpawner.onChunkDataLoad(
                            new ChunkDataEvent.Load(
                                    level.m_6325_(workChunk.f_45578_, workChunk.f_45579_),
                                    repairedChunkImage[0], ChunkStatus.ChunkType.LEVELCHUNK));
                })
                .m_177552_(() -> helper.m_246336_(
                        data.buildingTypeCountForGameTest(probe[0].sectId(), "treasure_pavilion") == 1
                                && data.isRegisteredNpcMember(probe[0].sectId(), probe[0].npcId())
                                && data.hasSpawnClaim(probe[0].sectId(), spawnClaim)
                                && SectSettlementFeature.DeferredSectNpcSpawner
                                .replayCountForGameTest(probe[0].initializationKey()) == 1
                                && SectSettlementFeature.DeferredSectNpcSpawner
                                .replayCountForGameTest(probe[0].npcKey()) == 1
                                && !SectSettlementFeature.DeferredSectNpcSpawner
                                .hasRuntimeWorkForGameTest(prefix),
                        "A fresh true Load must replay each missing postcondition exactly once"))
                .m_177562_(() -> {
                    // One more Save/flush/fresh Load cycle with the postconditions in place.
                    secondRepairChunkImage[0] = new CompoundTag();
                    // This cycle runs with every postcondition in place. The Load should find the
                    // work satisfied and prune both target rows instead of replaying.
                    SectSettlementFeature.DeferredSectNpcSpawner.onChunkDataSave(
                            new ChunkDataEvent.Save(
                                    level.m_6325_(workChunk.f_45578_, workChunk.f_45579_), level,
                                    secondRepairChunkImage[0]));
                    SectSettlementFeature.DeferredSectNpcSpawner.flushDurableOutboxForGameTest(data);
                    SectSettlementFeature.DeferredSectNpcSpawner.resetRuntimeForGameTest();
                    SectSettlementFeature.DeferredSectNpcSpawner.onChunkDataLoad(
                            new ChunkDataEvent.Load(
                                    level.m_6325_(workChunk.f_45578_, workChunk.f_45579_),
                                    secondRepairChunkImage[0], ChunkStatus.ChunkType.LEVELCHUNK));
                    // Hold an unrelated delayed validation that must survive the prune of the target rows.
                    helper.m_246336_(SectSettlementFeature.DeferredSectNpcSpawner
                                    .holdUnrelatedDelayedValidationForGameTest(
                                            data.deferredSectWorkSnapshot(
                                                    probe[0].initializationKey()),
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
                    // Save the VERIFIED rows into a chunk image, clear the global state, and
                    // restore it from that image alone.
                    verifiedChunkImage[0] = new CompoundTag();
                    // The global rows are already pruned at this point, yet the chunk image must
                    // still carry both rows as VERIFIED with non-empty payloads.
                    SectSettlementFeature.DeferredSectNpcSpawner.onChunkDataSave(
                            new ChunkDataEvent.Save(
                                    level.m_6325_(workChunk.f_45578_, workChunk.f_45579_), level,
                                    verifiedChunkImage[0]));
                    CompoundTag verifiedInitialization = requireChunkIntentRow(helper,
                            verifiedChunkImage[0], probe[0].initializationKey());
                    CompoundTag verifiedNpc = requireChunkIntentRow(helper,
                            verifiedChunkImage[0], probe[0].npcKey());
                    // Both rows must be VERIFIED and carry a non-empty payload, since that payload
                    // is the only source for the recovery below.
                    helper.m_246336_("VERIFIED".equals(verifiedInitialization.m_128461_("state"))
                                    && "VERIFIED".equals(verifiedNpc.m_128461_("state"))
                                    && verifiedInitialization.m_128425_("payload", 10)
                                    && !verifiedInitialization.m_128469_("payload").m_128456_()
                                    && verifiedNpc.m_128425_("payload", 10)
                                    && !verifiedNpc.m_128469_("payload").m_128456_(),
                            "Both VERIFIED chunk rows must retain deterministic recovery payloads");
                    helper.m_246336_(data.removeGeneratedSectRecordForGameTest(probe[0].sectId()),
                            "VERIFIED recovery phase must remove the SectRecord");
                    // With the global rows and the SectRecord both gone, the recovery below can
                    // only come from the VERIFIED chunk payloads.
                    data.clearDeferredSectWorkForGameTest(prefix);
                    SectSettlementFeature.DeferredSectNpcSpawner.resetRuntimeForGameTest();
                    SectSettlementFeature.DeferredSectNpcSpawner.onChunkDataLoad(
                            new ChunkDataEvent.Load(
                                    level.m_6325_(workChunk.f_45578_, workChunk.f_45579_),
                                    verifiedChunkImage[0], ChunkStatus.ChunkType.LEVELCHUNK));
                })
                .m_177552_(() -> helper.m_246336_(
                        data.buildingTypeCountForGameTest(probe[0].sectId(), "treasure_pavilion") == 1
                                && data.isRegisteredNpcMember(probe[0].sectId(), probe[0].npcId())
                                && data.hasSpawnClaim(probe[0].sectId(), spawnClaim)
                                && SectSettlementFeature.DeferredSectNpcSpawner
                                .replayCountForGameTest(probe[0].initializationKey()) == 1
                                && SectSettlementFeature.DeferredSectNpcSpawner
                                .replayCountForGameTest(probe[0].npcKey()) == 1
                                && !SectSettlementFeature.DeferredSectNpcSpawner
                                .hasRuntimeWorkForGameTest(prefix),
                        "VERIFIED payload alone must restore both global postconditions and converge"))
                .m_177546_(60, () -> {
                    // The finally block makes cleanup run even when the stability assertion
                    // throws, so the forced chunk and the probe rows are handed to cleanup on
                    // failure too.
                    try {
                        helper.m_246336_(SectSettlementFeature.DeferredSectNpcSpawner
                                        .replayCountForGameTest(probe[0].initializationKey()) == 1
                                        && SectSettlementFeature.DeferredSectNpcSpawner
                                        .replayCountForGameTest(probe[0].npcKey()) == 1
                                        && !SectSettlementFeature.DeferredSectNpcSpawner
                                        .hasRuntimeWorkForGameTest(prefix),
                                "Converged recovery warnings and queues must remain stable for 60 ticks"
                        );
                    } finally {
                        cleanupSectNDurableProbe(level, data, probe[0], workChunk);
                    }
                })
                .m_177543_();
    }
}
