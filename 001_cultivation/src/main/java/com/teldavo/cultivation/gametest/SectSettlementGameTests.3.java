package com.teldavo.cultivation.gametest;
import com.teldavo.cultivation.cultivation.sect.SectSavedData;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;
import com.teldavo.cultivation.worldgen.SectSettlementFeature;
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
 * Game tests for durable deferred sect work. Each test stages a probe, captures chunk and global
 * images, simulates a restart by resetting runtime state and restoring those images, then checks
 * which postconditions get replayed.
 */
@GameTestHolder("teldavo_cultivation")
@PrefixGameTestTemplate(false)
public final class SectSettlementGameTests {

    /**
     * A COMPLETED row whose NPC entity is missing after a restart must downgrade and replay. A
     * second restart that sees every postcondition must then prune the rows.
     */
    @GameTest(
            templateNamespace = "teldavo_cultivation",
            m_177046_ = "sect_cleanup_empty",
            m_177043_ = "sect_n_completed_split_brain",
            m_177047_ = 1L,
            m_177042_ = 400
    )
    public static void sectNCompletedMissingEntityDowngradesAndReplays(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        BlockPos center = chunkInterior(helper, new BlockPos(8, 3, 8));
        BlockPos piecePos = center.m_7918_(1, 0, 1);
        BlockPos npcPos = center.m_7918_(3, 0, 3);
        long seed = 104_209_095_720_962L;
        ChunkPos workChunk = new ChunkPos(center);
        SectSavedData data = SectSavedData.get(level);
        // Clears leftover rows whose keys start with this sect's id plus "|", so counts checked
        // later include only this run's rows.
        data.clearDeferredSectWorkForGameTest(sectIdFor(level, center) + "|");
        SectSettlementFeature.DeferredSectNpcSpawner.resetRuntimeForGameTest();
        // Removes any NPC left by an earlier run, so the entity-absent check below cannot be
        // fooled by a stale entity.
        discardExistingSectNDurableNpc(level, center, "split_brain");
        // Single-element holders let later lambda steps fill in values that earlier steps
        // captured, because captured locals must be effectively final.
        SectSettlementFeature.SectNDurableWorkProbe[] probe = new SectSettlementFeature.SectNDurableWorkProbe[1];
        CompoundTag[] completedDiskImage = new CompoundTag[1];
        CompoundTag[] completedChunkImage = new CompoundTag[1];

        // Every step below builds chunk events from this chunk, so it must be loaded first.
        helper.m_177425_()
                .m_177552_(() -> helper.m_246336_(
                        level.m_7726_().m_7131_(workChunk.f_45578_, workChunk.f_45579_) != null,
                        "Split-brain fixture must load its target chunk"
                ))
                .m_177562_(() -> {
                    level.m_7731_(piecePos, Blocks.f_50087_.m_49966_(), 3);
                    level.m_7731_(npcPos.m_7495_(), Blocks.f_50069_.m_49966_(), 3);
                    probe[0] = SectSettlementFeature.stageSectNDurableWorkProbeForGameTest(
                            level, seed, center, piecePos, npcPos, "split_brain"
                    );
                })
                .m_177552_(() -> helper.m_246336_(
                        data.isDeferredSectWorkCompleted(probe[0].initializationKey())
                                && data.isDeferredSectWorkCompleted(probe[0].npcKey())
                                && level.m_8791_(probe[0].npcId()) instanceof WanderingCultivatorEntity,
                        "Fixture must first reach a complete in-memory transaction"
                ))
                .m_177562_(() -> {
                    // The chunk image and the global snapshot are both taken while the transaction
                    // is complete, so both record COMPLETED.
                    completedChunkImage[0] = new CompoundTag();
                    SectSettlementFeature.DeferredSectNpcSpawner.onChunkDataSave(
                            new ChunkDataEvent.Save(
                                    level.m_6325_(workChunk.f_45578_, workChunk.f_45579_),
                                    level,
                                    completedChunkImage[0]
                            )
                    );
                    completedDiskImage[0] = data.deferredSectWorkSnapshotForGameTest();
                    // Removing the NPC makes the entity image behave like an older one taken
                    // before the spawn, while the work rows still say COMPLETED.
                    Entity existing = level.m_8791_(probe[0].npcId());
                    if (existing instanceof WanderingCultivatorEntity npc) {
                        npc.m_146870_();
                    }

                    // Runtime queues are reset first so nothing from before the simulated restart
                    // survives. Global rows are restored before the chunk Load, so the load
                    // handler sees them.
                    SectSettlementFeature.DeferredSectNpcSpawner.resetRuntimeForGameTest();
                    data.restoreDeferredSectWorkSnapshotForGameTest(completedDiskImage[0]);
                    SectSettlementFeature.DeferredSectNpcSpawner.onChunkDataLoad(
                            new ChunkDataEvent.Load(
                                    level.m_6325_(workChunk.f_45578_, workChunk.f_45579_),
                                    completedChunkImage[0],
                                    ChunkStatus.ChunkType.LEVELCHUNK
                            )
                    );
                    // Checked in the same step as the Load. The replay is expected on a later
                    // tick, so a spawn inside the load handler would fail this assertion.
                    helper.m_246336_(
                            level.m_8791_(probe[0].npcId()) == null,
                            "Simulated older entity image must omit the completed deterministic NPC"
                    );
                })
                .m_177552_(() -> helper.m_246336_(
                        data.isDeferredSectWorkCompleted(probe[0].npcKey())
                                && level.m_8791_(probe[0].npcId()) instanceof WanderingCultivatorEntity,
                        "Loaded COMPLETED must downgrade and replay when its entity postcondition is absent"
                ))
                .m_177562_(() -> {
                    // A second save and restart, this time with both postconditions present. The
                    // rows must compact and prune, leaving a count of 0.
                    CompoundTag repairedChunkImage = new CompoundTag();
                    SectSettlementFeature.DeferredSectNpcSpawner.onChunkDataSave(
                            new ChunkDataEvent.Save(
                                    level.m_6325_(workChunk.f_45578_, workChunk.f_45579_),
                                    level,
                                    repairedChunkImage
                            )
                    );
                    CompoundTag repairedImage = data.deferredSectWorkSnapshotForGameTest();
                    SectSettlementFeature.DeferredSectNpcSpawner.resetRuntimeForGameTest();
                    data.restoreDeferredSectWorkSnapshotForGameTest(repairedImage);
                    SectSettlementFeature.DeferredSectNpcSpawner.onChunkDataLoad(
                            new ChunkDataEvent.Load(
                                    level.m_6325_(workChunk.f_45578_, workChunk.f_45579_),
                                    repairedChunkImage,
                                    ChunkStatus.ChunkType.LEVELCHUNK
                            )
                    );
                })
                .m_177552_(() -> helper.m_246336_(
                        data.deferredSectWorkCountForGameTest(probe[0].sectId() + "|") == 0,
                        "A later restart that observes both postconditions must compact and prune the rows"
                ))
                .m_177562_(() -> cleanupSectNDurableProbe(level, data, probe[0], workChunk))
                .m_177543_();
    }

    /**
     * Timeout of 900 covers two 60-tick waits plus several save and restart cycles.
     */
    @GameTest(
            templateNamespace = "teldavo_cultivation",
            m_177046_ = "sect_cleanup_empty",
            m_177043_ = "sect_n_missing_building_convergence",
            m_177047_ = 1L,
            m_177042_ = 900
    )
    public static void sectNCompletedMissingBuildingReplaysOnceAndConverges(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        BlockPos center = chunkInterior(helper, new BlockPos(8, 3, 8));
        BlockPos piecePos = center.m_7918_(1, 0, 1);
        BlockPos npcPos = center.m_7918_(3, 0, 3);
        long seed = 104_209_097_228_289L;
        ChunkPos workChunk = new ChunkPos(center);
        String prefix = probeSectPrefix(level, center);
        SectSavedData data = SectSavedData.get(level);
        SectSettlementFeature.SectNDurableWorkProbe[] probe = new SectSettlementFeature.SectNDurableWorkProbe[1];
        CompoundTag[] completedChunkImage = new CompoundTag[1];
        CompoundTag[] completedGlobalImage = new CompoundTag[1];
        CompoundTag[] repairedChunkImage = new CompoundTag[1];
        CompoundTag[] secondRepairChunkImage = new CompoundTag[1];
        CompoundTag[] verifiedChunkImage = new CompoundTag[1];
        int[] replayCountAfterRepair = new int[1];
        String spawnClaim = "sect_n_durable_missing_building";
        // This key places the target prefix after a different leading segment. The prune check
        // below shows that removing the target rows leaves this entry pending.
        String unrelatedPruneBlocker = "game_test:unrelated_prune_blocker|" + prefix;

        data.clearDeferredSectWorkForGameTest(prefix);
        // Drops any SectRecord from an earlier run, so the building count of 1 checked later comes
        // only from this run.
        data.removeGeneratedSectRecordForGameTest(sectIdFor(level, center));
        SectSettlementFeature.DeferredSectNpcSpawner.resetRuntimeForGameTest();
        discardExistingSectNDurableNpc(level, center, "missing_building");
        // The chunk must stay loaded through replays and both 60-tick waits. The assertion below
        // confirms the force took effect.
        level.m_8602_(workChunk.f_45578_, workChunk.f_45579_, true);
        helper.m_246336_(
                level.m_8902_().contains(workChunk.m_45588_()),
                "Missing-building fixture must keep its recovery chunk forced"
        );

        helper.m_177425_()
                .m_177552_(() -> helper.m_246336_(
                        level.m_7726_().m_7131_(workChunk.f_45578_, workChunk.f_45579_) != null,
                        "Missing-building fixture chunk must become loaded"
                ))
                .m_177562_(() -> {
                    level.m_7731_(piecePos, Blocks.f_50087_.m_49966_(), 3);
                    level.m_7731_(npcPos.m_7495_(), Blocks.f_50069_.m_49966_(), 3);
                    probe[0] = SectSettlementFeature.stageSectNDurableWorkProbeForGameTest(
                            level, seed, center, piecePos, npcPos, "missing_building"
                    );
                })
                .m_177552_(() -> helper.m_246336_(
                        data.isDeferredSectWorkCompleted(probe[0].initializationKey())
                                && data.isDeferredSectWorkCompleted(probe[0].npcKey())
                                && data.buildingTypeCountForGameTest(
                                        probe[0].sectId(), "treasure_pavilion"
                                ) == 1
                                && data.isRegisteredNpcMember(
                                        probe[0].sectId(), probe[0].npcId()
                                )
                                && data.hasSpawnClaim(probe[0].sectId(), spawnClaim),
                        "Fixture must first complete every authoritative building/NPC postcondition"
                ))
                .m_177562_(() -> {
                    completedChunkImage[0] = new CompoundTag();
                    SectSettlementFeature.DeferredSectNpcSpawner.onChunkDataSave(
                            new ChunkDataEvent.Save(
                                    level.m_6325_(workChunk.f_45578_, workChunk.f_45579_),
                                    level,
                                    completedChunkImage[0]
                            )
                    );
                    // The crash image must still hold COMPLETED with "building" in completedSteps.
                    // The list type 8 is the NBT string tag type.
                    CompoundTag initializationRow = requireChunkIntentRow(
                            helper, completedChunkImage[0], probe[0].initializationKey()
                    );
                    helper.m_246336_(
                            "COMPLETED".equals(initializationRow.m_128461_("state"))
                                    && initializationRow.m_128437_("completedSteps", 8)
                                    .contains(StringTag.m_129297_("building")),
                            "Crash image must retain COMPLETED plus the stale building step"
                    );

                    // The outbox is flushed before the snapshot, because the assertion below
                    // requires a non-empty payload compound (NBT type 10) in the global row.
                    SectSettlementFeature.DeferredSectNpcSpawner
                            .flushDurableOutboxForGameTest(data);
                    completedGlobalImage[0] = data.deferredSectWorkSnapshotForGameTest();
                    CompoundTag globalInitialization = requireDeferredGlobalRow(
                            helper, completedGlobalImage[0], probe[0].initializationKey()
                    );
                    helper.m_246336_(
                            globalInitialization.m_128425_("payload", 10)
                                    && !globalInitialization.m_128469_("payload")
                                    .m_128456_(),
                            "Global-first crash image must retain the full initialization outbox"
                    );
                    // Only the SectRecord is removed, so the deferred rows stay COMPLETED while
                    // their postconditions are gone.
                    helper.m_246336_(
                            data.removeGeneratedSectRecordForGameTest(probe[0].sectId()),
                            "Fixture must remove only the global SectRecord"
                    );
                    // Confirms the building, member and claim are all truly absent, so the replay
                    // that follows is measurable.
                    helper.m_246336_(
                            data.buildingTypeCountForGameTest(
                                    probe[0].sectId(), "treasure_pavilion"
                            ) == 0
                                    && !data.isRegisteredNpcMember(
                                            probe[0].sectId(), probe[0].npcId()
                                    )
                                    && !data.hasSpawnClaim(
                                            probe[0].sectId(), spawnClaim
                                    ),
                            "All global postconditions must really be absent before replay"
                    );

                    // Restart with the global image only and no chunk Load. The next check expects
                    // exactly one replay per key from the global outbox alone.
                    SectSettlementFeature.DeferredSectNpcSpawner.resetRuntimeForGameTest();
                    data.restoreDeferredSectWorkSnapshotForGameTest(completedGlobalImage[0]);
                })
                .m_177552_(() -> helper.m_246336_(
                        data.buildingTypeCountForGameTest(
                                probe[0].sectId(), "treasure_pavilion"
                        ) == 1
                                && data.isRegisteredNpcMember(
                                        probe[0].sectId(), probe[0].npcId()
                                )
                                && data.hasSpawnClaim(probe[0].sectId(), spawnClaim)
                                && SectSettlementFeature.DeferredSectNpcSpawner
                                .replayCountForGameTest(probe[0].initializationKey()) == 1
                                && SectSettlementFeature.DeferredSectNpcSpawner
                                .replayCountForGameTest(probe[0].npcKey()) == 1
                                && !SectSettlementFeature.DeferredSectNpcSpawner
                                .hasRuntimeWorkForGameTest(prefix),
                        "The global recovery outbox alone must replay each missing postcondition once, "
                                + "restore building/member/claim, and drain every runtime queue"
                ))
                .m_177562_(() -> {
                    // Total replays for the prefix are recorded, so the 60-tick check can prove
                    // Save events added none.
                    replayCountAfterRepair[0] = SectSettlementFeature
                            .DeferredSectNpcSpawner.replayCountForGameTest(prefix);
                    // Two consecutive Saves, with the first image discarded. Repeated Saves must
                    // not trigger replay or change row state.
                    CompoundTag firstSave = new CompoundTag();
                    repairedChunkImage[0] = new CompoundTag();
                    SectSettlementFeature.DeferredSectNpcSpawner.onChunkDataSave(
                            new ChunkDataEvent.Save(
                                    level.m_6325_(workChunk.f_45578_, workChunk.f_45579_),
                                    level,
                                    firstSave
                            )
                    );
                    SectSettlementFeature.DeferredSectNpcSpawner.onChunkDataSave(
                            new ChunkDataEvent.Save(
                                    level.m_6325_(workChunk.f_45578_, workChunk.f_45579_),
                                    level,
                                    repairedChunkImage[0]
                            )
                    );
                    SectSettlementFeature.DeferredSectNpcSpawner
                            .flushDurableOutboxForGameTest(data);
                    // With the record removed again, any replay caused by Save would show up as
                    // restored postconditions in the next check.
                    helper.m_246336_(
                            data.removeGeneratedSectRecordForGameTest(probe[0].sectId()),
                            "Save-gate phase must remove the repaired SectRecord again"
                    );
                })
                .m_177546_(60, () -> {
                    // Expects both rows to stay present (count 2) and COMPLETED, and the
                    // postconditions to stay missing. Only a Load may repair them.
                    helper.m_246336_(
                            SectSettlementFeature.DeferredSectNpcSpawner
                                    .replayCountForGameTest(prefix) == replayCountAfterRepair[0]
                                    && data.buildingTypeCountForGameTest(
                                    probe[0].sectId(), "treasure_pavilion") == 0
                                    && !data.isRegisteredNpcMember(
                                    probe[0].sectId(), probe[0].npcId())
                                    && !data.hasSpawnClaim(
                                    probe[0].sectId(), spawnClaim)
                                    && data.deferredSectWorkCountForGameTest(prefix) == 2
                                    && data.deferredSectWorkStateForGameTest(
                                    probe[0].initializationKey()
                            ) == SectSavedData.DeferredSectWorkState.COMPLETED
                                    && data.deferredSectWorkStateForGameTest(
                                    probe[0].npcKey()
                            ) == SectSavedData.DeferredSectWorkState.COMPLETED
                                    && !SectSettlementFeature.DeferredSectNpcSpawner
                                    .hasRuntimeWorkForGameTest(prefix),
                            "Repeated Save events must leave missing postconditions untouched, keep both rows COMPLETED, "
                                    + "and add no replay warnings"
                    );
                    // A true restart with the saved chunk image and no global restore. Each key's
                    // replay count is compared against 1 again, so each phase expects a single
                    // replay per key.
                    SectSettlementFeature.DeferredSectNpcSpawner.resetRuntimeForGameTest();
                    SectSettlementFeature.DeferredSectNpcSpawner.onChunkDataLoad(
                            new ChunkDataEvent.Load(
                                    level.m_6325_(
                                            workChunk.f_45578_, workChunk.f_45579_
                                    ),
                                    repairedChunkImage[0],
                                    ChunkStatus.ChunkType.LEVELCHUNK
                            )
                    );
                })
                .m_177552_(() -> helper.m_246336_(
                        data.buildingTypeCountForGameTest(
                                probe[0].sectId(), "treasure_pavilion"
                        ) == 1
                                && data.isRegisteredNpcMember(
                                        probe[0].sectId(), probe[0].npcId()
                                )
                                && data.hasSpawnClaim(probe[0].sectId(), spawnClaim)
                                && SectSettlementFeature.DeferredSectNpcSpawner
                                .replayCountForGameTest(probe[0].initializationKey())
                                == 1
                                && SectSettlementFeature.DeferredSectNpcSpawner
                                .replayCountForGameTest(probe[0].npcKey()) == 1
                                && !SectSettlementFeature.DeferredSectNpcSpawner
                                .hasRuntimeWorkForGameTest(prefix),
                        "A fresh true Load must replay each missing postcondition exactly once"
                ))
                .m_177562_(() -> {
                    // Postconditions now hold, so this save, flush and Load must prune both target
                    // rows, bringing the prefix count to 0.
                    secondRepairChunkImage[0] = new CompoundTag();
                    SectSettlementFeature.DeferredSectNpcSpawner.onChunkDataSave(
                            new ChunkDataEvent.Save(
                                    level.m_6325_(workChunk.f_45578_, workChunk.f_45579_),
                                    level,
                                    secondRepairChunkImage[0]
                            )
                    );
                    SectSettlementFeature.DeferredSectNpcSpawner
                            .flushDurableOutboxForGameTest(data);
                    SectSettlementFeature.DeferredSectNpcSpawner.resetRuntimeForGameTest();
                    SectSettlementFeature.DeferredSectNpcSpawner.onChunkDataLoad(
                            new ChunkDataEvent.Load(
                                    level.m_6325_(
                                            workChunk.f_45578_, workChunk.f_45579_
                                    ),
                                    secondRepairChunkImage[0],
                                    ChunkStatus.ChunkType.LEVELCHUNK
                            )
                    );
                    // The unrelated validation is registered in the same step as the Load, before
                    // the prune is observed on a later tick.
                    helper.m_246336_(
                            SectSettlementFeature.DeferredSectNpcSpawner
                                    .holdUnrelatedDelayedValidationForGameTest(
                                            data.deferredSectWorkSnapshot(
                                                    probe[0].initializationKey()
                                            ),
                                            unrelatedPruneBlocker
                                    ),
                            "Prune regression must retain an unrelated delayed validation"
                    );
                })
                .m_177552_(() -> helper.m_246336_(
                        data.deferredSectWorkCountForGameTest(prefix) == 0
                                && !SectSettlementFeature.DeferredSectNpcSpawner
                                .hasRuntimeWorkForGameTest(prefix)
                                && SectSettlementFeature.DeferredSectNpcSpawner
                                .hasRuntimeWorkForGameTest(unrelatedPruneBlocker),
                        "The next satisfied true Load must prune both target rows while an unrelated "
                                + "delayed validation remains pending"
                ))
                .m_177562_(() -> {
                    // Even after the global rows are pruned, the chunk image must still carry
                    // VERIFIED rows with non-empty payloads for recovery.
                    verifiedChunkImage[0] = new CompoundTag();
                    SectSettlementFeature.DeferredSectNpcSpawner.onChunkDataSave(
                            new ChunkDataEvent.Save(
                                    level.m_6325_(
                                            workChunk.f_45578_, workChunk.f_45579_
                                    ),
                                    level,
                                    verifiedChunkImage[0]
                            )
                    );
                    CompoundTag verifiedInitialization = requireChunkIntentRow(
                            helper, verifiedChunkImage[0], probe[0].initializationKey()
                    );
                    CompoundTag verifiedNpc = requireChunkIntentRow(
                            helper, verifiedChunkImage[0], probe[0].npcKey()
                    );
                    helper.m_246336_(
                            "VERIFIED".equals(verifiedInitialization.m_128461_("state"))
                                    && "VERIFIED".equals(verifiedNpc.m_128461_("state"))
                                    && verifiedInitialization.m_128425_("payload", 10)
                                    && !verifiedInitialization.m_128469_("payload")
                                    .m_128456_()
                                    && verifiedNpc.m_128425_("payload", 10)
                                    && !verifiedNpc.m_128469_("payload").m_128456_(),
                            "Both VERIFIED chunk rows must retain deterministic recovery payloads"
                    );

                    // Both the record and the global rows are removed, so the Load below has only
                    // the VERIFIED chunk payloads to recover from.
                    helper.m_246336_(
                            data.removeGeneratedSectRecordForGameTest(probe[0].sectId()),
                            "VERIFIED recovery phase must remove the SectRecord"
                    );
                    data.clearDeferredSectWorkForGameTest(prefix);
                    SectSettlementFeature.DeferredSectNpcSpawner.resetRuntimeForGameTest();
                    SectSettlementFeature.DeferredSectNpcSpawner.onChunkDataLoad(
                            new ChunkDataEvent.Load(
                                    level.m_6325_(
                                            workChunk.f_45578_, workChunk.f_45579_
                                    ),
                                    verifiedChunkImage[0],
                                    ChunkStatus.ChunkType.LEVELCHUNK
                            )
                    );
                })
                .m_177552_(() -> helper.m_246336_(
                        data.buildingTypeCountForGameTest(
                                probe[0].sectId(), "treasure_pavilion"
                        ) == 1
                                && data.isRegisteredNpcMember(
                                        probe[0].sectId(), probe[0].npcId()
                                )
                                && data.hasSpawnClaim(probe[0].sectId(), spawnClaim)
                                && SectSettlementFeature.DeferredSectNpcSpawner
                                .replayCountForGameTest(probe[0].initializationKey())
                                == 1
                                && SectSettlementFeature.DeferredSectNpcSpawner
                                .replayCountForGameTest(probe[0].npcKey()) == 1
                                && !SectSettlementFeature.DeferredSectNpcSpawner
                                .hasRuntimeWorkForGameTest(prefix),
                        "VERIFIED payload alone must restore both global postconditions and converge"
                ))
                .m_177546_(60, () -> {
                    // Cleanup sits in finally so the chunk and probe are released even when this
                    // last assertion throws.
                    try {
                        helper.m_246336_(
                                SectSettlementFeature.DeferredSectNpcSpawner
                                        .replayCountForGameTest(
                                                probe[0].initializationKey()
                                        ) == 1
                                        && SectSettlementFeature.DeferredSectNpcSpawner
                                        .replayCountForGameTest(
                                                probe[0].npcKey()
                                        ) == 1
                                        && !SectSettlementFeature
                                        .DeferredSectNpcSpawner
                                        .hasRuntimeWorkForGameTest(prefix),
                                "Converged recovery warnings and queues must remain stable for 60 ticks"
                        );
                    } finally {
                        cleanupSectNDurableProbe(
                                level, data, probe[0], workChunk
                        );
                    }
                })
                .m_177543_();
    }

}
