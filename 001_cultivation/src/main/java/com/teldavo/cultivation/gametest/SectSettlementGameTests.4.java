package com.teldavo.cultivation.gametest;

import com.teldavo.cultivation.cultivation.sect.SectSavedData;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;
import com.teldavo.cultivation.event.SectDropMergeHandler;
import com.teldavo.cultivation.worldgen.NaiheBridgeBuilder;
import com.teldavo.cultivation.worldgen.SectSettlementFeature;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.StringTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.chunk.ChunkStatus;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.event.level.ChunkDataEvent;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * These tests all use the "sect_cleanup_empty" template and clear the state they create, because
 * saved data outlives a single test.
 */
@GameTestHolder("teldavo_cultivation")
@PrefixGameTestTemplate(false)
public final class SectSettlementGameTests {

    // ── SECT-N NPC 耐久流水的真实游戏内证明 ─────────────────────────

    /**
     * 完成、落盘、恢复并压缩之后，以相同参数确定性重放，不得重复生成 NPC 或重复登记建筑。
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty",
            m_177043_ = "sect_n_compaction_replay", m_177047_ = 1L, m_177042_ = 400)
    public static void sectNCompactionDoesNotPermitDuplicateGeneration(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        BlockPos center = chunkInterior(helper, new BlockPos(8, 3, 8));
        BlockPos piecePos = center.m_7918_(1, 0, 1);
        BlockPos npcPos = center.m_7918_(3, 0, 3);
        ChunkPos workChunk = new ChunkPos(center);
        SectSavedData data = SectSavedData.get(level);
        // The trailing "|" ends the sect id, so clearing by prefix cannot also match a longer id:
        // a prefix ending ":8,8|" does not match ":8,80|".
        data.clearDeferredSectWorkForGameTest(sectIdFor(level, center) + "|");
        // Runtime state is reset and any NPC left from an earlier run is discarded first. A
        // leftover with the same id would otherwise make the member count above 1.
        SectSettlementFeature.DeferredSectNpcSpawner.resetRuntimeForGameTest();
        discardExistingSectNDurableNpc(level, center, "compact");
        // A single-element array lets the step lambdas share the probe that is only assigned in a
        // later step.
        final SectSettlementFeature.SectNDurableWorkProbe[] probe =
                new SectSettlementFeature.SectNDurableWorkProbe[1];

        helper.m_177425_()
                .m_177552_(() -> helper.m_246336_(
                        level.m_7726_().m_7131_(workChunk.f_45578_, workChunk.f_45579_) != null,
                        "Compaction fixture must load its target chunk"))
                .m_177562_(() -> {
                    level.m_7731_(piecePos, Blocks.f_50087_.m_49966_(), 3);
                    level.m_7731_(npcPos.m_7495_(), Blocks.f_50069_.m_49966_(), 3);
                    // This seed and these positions must match the replay exactly, or the replay
                    // would not be deterministic and the duplicate checks would prove nothing.
                    probe[0] = SectSettlementFeature.stageSectNDurableWorkProbeForGameTest(level,
                            104_209_095_720_963L, center, piecePos, npcPos, "compact");
                })
                .m_177552_(() -> helper.m_246336_(
                        data.isDeferredSectWorkCompleted(probe[0].initializationKey())
                        && data.isDeferredSectWorkCompleted(probe[0].npcKey())
                        && level.m_8791_(probe[0].npcId()) instanceof WanderingCultivatorEntity,
                        "Compaction fixture must first complete"))
                .m_177562_(() -> {
                    CompoundTag chunkImage = new CompoundTag();
                    // The chunk is saved before the runtime reset so that the image reflects the
                    // completed work. It is loaded only after the global snapshot is restored, in
                    // the same order as a real reload.
                    SectSettlementFeature.DeferredSectNpcSpawner.onChunkDataSave(
                            new ChunkDataEvent.Save(level.m_6325_(workChunk.f_45578_, workChunk.f_45579_),
                                    level, chunkImage));
                    // 模拟卸载存盘：区块镜像与全局快照落盘后清空运行时，再从磁盘镜像恢复。
                    CompoundTag diskImage = data.deferredSectWorkSnapshotForGameTest();
                    SectSettlementFeature.DeferredSectNpcSpawner.resetRuntimeForGameTest();
                    data.restoreDeferredSectWorkSnapshotForGameTest(diskImage);
                    SectSettlementFeature.DeferredSectNpcSpawner.onChunkDataLoad(
                            new ChunkDataEvent.Load(level.m_6325_(workChunk.f_45578_, workChunk.f_45579_),
                                    chunkImage, ChunkStatus.ChunkType.LEVELCHUNK));
                })
                .m_177552_(() -> helper.m_246336_(
                        data.deferredSectWorkCountForGameTest(probe[0].sectId() + "|") == 0,
                        "Verified rows must retire instead of retaining full payload tombstones"))
                // 清空运行时后以相同参数重放，验证幂等。
                .m_177562_(() -> {
                    SectSettlementFeature.DeferredSectNpcSpawner.resetRuntimeForGameTest();
                    SectSettlementFeature.SectNDurableWorkProbe replay =
                            SectSettlementFeature.stageSectNDurableWorkProbeForGameTest(level,
                                    104_209_095_720_963L, center, piecePos, npcPos, "compact");
                    // The replay must be accepted and queued, not refused. The later single-NPC
                    // and single-building checks then show that idempotency comes from the
                    // registration itself.
                    helper.m_246336_(replay.initializationQueued() && replay.npcQueued(),
                            "Pruned proof must permit deterministic idempotent replay");
                })
                .m_177546_(20, () -> {
                    // The finally block cleans up even when an assertion throws, so a failed run
                    // leaves no queued work, sect record or NPC behind for the next run.
                    try {
                        // NPCs are counted by sect id inside an 8-block inflated box around
                        // npcPos. A duplicate spawned under a different UUID would still be
                        // counted.
                        List<WanderingCultivatorEntity> members = level.m_6443_(
                                WanderingCultivatorEntity.class, new AABB(npcPos).m_82400_(8.0),
                                npc -> probe[0].sectId().equals(npc.getSectId()));
                        helper.m_246336_(members.size() == 1,
                                "Deterministic replay after compaction must not double-spawn an NPC");
                        helper.m_246336_(data.buildingTypeCountForGameTest(probe[0].sectId(),
                                "treasure_pavilion") == 1,
                                "Set-idempotent building registration must remain exactly one");
                    } finally {
                        cleanupSectNDurableProbe(level, data, probe[0], workChunk);
                    }
                })
                .m_177543_();
    }


    /**
     * 生成大量历史并只回访其中一部分后，全局延迟工作的 NBT 镜像须按键保持有界。
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty",
            m_177043_ = "sect_n_deferred_nbt_bound", m_177047_ = 1L, m_177042_ = 400)
    public static void sectNRealHistoryKeepsGlobalDeferredNbtKeyBounded(GameTestHelper helper) {
        SectSavedData data = SectSavedData.get(helper.m_177100_());
        SectSettlementFeature.DeferredSectNpcSpawner.resetRuntimeForGameTest();
        // This clears all scale-history work by prefix before the test and again afterwards, so
        // repeated runs start from zero rows.
        data.clearDeferredSectWorkForGameTest("sect_n_scale_");

        final int generated = 4096;
        final int revisited = 1024;
        SectSettlementFeature.SectNScaleAudit audit =
                SectSettlementFeature.exerciseSectNScaleHistoryForGameTest(
                        helper.m_177100_(), data, generated, revisited);

        helper.m_246336_(audit.generated() == generated && audit.revisited() == revisited,
                "Scale path must generate all jobs and partially revisit the requested subset");
        // With 4096 generated and 1024 revisited, exactly 3072 completed keys must stay in the
        // global index. Payload and journal rows must match that count one for one.
        helper.m_246336_(audit.remainingGlobalRows() == generated - revisited,
                "Only never-revisited COMPLETED keys should remain globally indexed, got "
                        + audit.remainingGlobalRows());
        helper.m_246336_(audit.payloadRows() == generated - revisited
                        && audit.journalRows() == generated - revisited,
                "Every unverified global row must retain one recovery payload/journal");

        // 按键平均的序列化字节数，用于判断镜像是否按键有界。
        int completedBytes = serializedNbtBytes(audit.completedGlobalImage());
        int partialBytes = serializedNbtBytes(audit.partialRevisitGlobalImage());
        // Bytes are averaged per key. The completed image holds all 4096 keys, so 2,097,152 bytes
        // would give 512 per key. The partial image keeps only the 3072 keys never revisited.
        // Math.max keeps a tiny image from averaging to 0.
        int completedPerKey = Math.max(1, completedBytes / generated);
        int partialPerKey = Math.max(1, partialBytes / (generated - revisited));
        helper.m_246336_(completedPerKey <= 1024 && partialPerKey <= 1024,
                "Global recovery outbox must remain O(key) with <=1024 bytes/key; completed="
                        + completedPerKey + ", partial=" + partialPerKey);
        // Rows that are never revisited must not grow after a restart. The per-key sizes of the
        // two images may differ by at most 64 bytes.
        helper.m_246336_(Math.abs(completedPerKey - partialPerKey) <= 64,
                "Never-revisited recovery rows must not grow after restart; completed="
                        + completedPerKey + ", partial=" + partialPerKey);

        data.clearDeferredSectWorkForGameTest("sect_n_scale_");
        SectSettlementFeature.DeferredSectNpcSpawner.resetRuntimeForGameTest();
        helper.m_177412_();
    }

    private static int serializedNbtBytes(CompoundTag tag) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            // The stream is closed before the size is read, so every written byte is counted.
            try (DataOutputStream output = new DataOutputStream(bytes)) {
                NbtIo.m_128941_(tag, output);
            }
            return bytes.size();
        } catch (IOException exception) {
            // The checked exception is rethrown unchecked, which fails the test instead of
            // returning a false size.
            throw new IllegalStateException("Could not measure SECT-N NBT image", exception);
        }
    }

    private static CompoundTag requireChunkIntentRow(GameTestHelper helper,
                                                     CompoundTag image, String key) {
        ListTag rows = image == null
                ? new ListTag() : image.m_128437_("teldavoSectDeferredWork", 10);
        for (int index = 0; index < rows.size(); index++) {
            CompoundTag row = rows.m_128728_(index);
            if (key.equals(row.m_128461_("key"))) {
                return row.m_6426_();
            }
        }
        helper.m_246336_(false, "Natural unload save is missing chunk intent " + key);
        return new CompoundTag();
    }

    private static CompoundTag requireDeferredGlobalRow(GameTestHelper helper,
                                                        CompoundTag image, String key) {
        ListTag rows = image == null
                ? new ListTag() : image.m_128437_("deferredSectWork", 10);
        for (int index = 0; index < rows.size(); index++) {
            CompoundTag row = rows.m_128728_(index);
            if (key.equals(row.m_128461_("key"))) {
                return row.m_6426_();
            }
        }
        helper.m_246336_(false, "Missing global deferred recovery row " + key);
        return new CompoundTag();
    }

    private static void assertSavedJournalState(GameTestHelper helper, CompoundTag row,
                                                String expectedState,
                                                String message) {
        helper.m_246336_(expectedState.equals(row.m_128461_("state"))
                        && row.m_128425_("payload", 10)
                        && !row.m_128469_("payload").m_128456_()
                        && row.m_128451_("attempts") > 0
                        && row.m_128454_("lastAttemptTick") == Long.MAX_VALUE
                        && row.m_128454_("nextEligibleTick") == ("INCOMPLETE".equals(
                                expectedState) ? Long.MAX_VALUE : Long.MIN_VALUE)
                        && row.m_128437_("completedSteps", 8)
                                .contains(StringTag.m_129297_("unload_saved_step")),
                message);
    }

    private static void assertRestoredJournalMatches(GameTestHelper helper,
                                                     SectSavedData.DeferredSectWorkSnapshot restored,
                                                     CompoundTag savedRow,
                                                     String expectedState) {
        Set<String> savedSteps = new HashSet<>();
        ListTag rows = savedRow.m_128437_("completedSteps", 8);
        for (int index = 0; index < rows.size(); index++) {
            savedSteps.add(rows.m_128778_(index));
        }
        helper.m_246336_(restored != null
                        && expectedState.equals(restored.state().name())
                        && restored.payload().equals(savedRow.m_128469_("payload"))
                        && restored.attempts() == savedRow.m_128451_("attempts")
                        && restored.lastAttemptTick() == savedRow.m_128454_("lastAttemptTick")
                        && restored.nextEligibleTick() == savedRow.m_128454_("nextEligibleTick")
                        && restored.completedSteps().equals(savedSteps),
                "Reloaded " + expectedState
                        + " journal must retain payload, retry budget, and completed steps");
    }

    private static void cleanupSectNDurableProbe(ServerLevel level,
                                                 SectSavedData data,
                                                 SectSettlementFeature.SectNDurableWorkProbe probe,
                                                 ChunkPos workChunk) {
        // The probe is null if the staging step never ran. Runtime state and the chunk are still
        // torn down in that case.
        if (probe != null) {
            if (level.m_8791_(probe.npcId()) instanceof WanderingCultivatorEntity npc) {
                npc.m_146870_();
            }
            data.clearDeferredSectWorkForGameTest(probe.sectId() + "|");
            data.removeGeneratedSectRecordForGameTest(probe.sectId());
        }
        SectSettlementFeature.DeferredSectNpcSpawner.resetRuntimeForGameTest();
        level.m_8602_(workChunk.f_45578_, workChunk.f_45579_, false);
    }

    private static String sectIdFor(ServerLevel level, BlockPos center) {
        return level.m_46472_().m_135782_() + ":" + center.m_123341_() + "," + center.m_123343_();
    }


    private static String probeSectPrefix(ServerLevel level, BlockPos center) {
        return sectIdFor(level, center) + "|";
    }

    private static BlockPos chunkInterior(GameTestHelper helper, BlockPos relative) {
        BlockPos raw = helper.m_177449_(relative);
        ChunkPos chunk = new ChunkPos(raw);
        // The result depends only on the chunk that contains the raw position, plus 4 on x and z,
        // and keeps the raw y. Every position in one chunk therefore gives the same center, and
        // workChunk is derived from that center.
        return new BlockPos(chunk.m_45604_() + 4, raw.m_123342_(), chunk.m_45605_() + 4);
    }

    private static void discardExistingSectNDurableNpc(ServerLevel level,
                                                       BlockPos center,
                                                       String suffix) {
        UUID id = SectSettlementFeature.sectNDurableNpcIdForGameTest(level, center, suffix);
        // A direct lookup by id is tried first. If that finds nothing, an 8-block box around
        // center is scanned for an entity with the same UUID.
        if (level.m_8791_(id) instanceof WanderingCultivatorEntity npc) {
            npc.m_146870_();
            return;
        }
        level.m_6443_(
                WanderingCultivatorEntity.class, new AABB(center).m_82400_(8.0),
                candidate -> id.equals(candidate.m_20148_())).forEach(Entity::m_146870_);
    }

    private static boolean hasExistingSectNDurableNpc(ServerLevel level,
                                                      BlockPos center,
                                                      String suffix) {
        UUID id = SectSettlementFeature.sectNDurableNpcIdForGameTest(level, center, suffix);
        if (level.m_8791_(id) instanceof WanderingCultivatorEntity) {
            return true;
        }
        return !level.m_6443_(
                WanderingCultivatorEntity.class, new AABB(center).m_82400_(8.0),
                npc -> id.equals(npc.m_20148_())).isEmpty();
    }


    // ── worldgen 预过滤的真实游戏内证明 ────────────────────────────────

    /**
     * 逐 cell 断言：几何摘要确定可复现；每个被扫描的区块要么放置要么被预过滤；
     * 放置 cell 不会滤掉自己的目标区块，放置区块不超出影响半径，且远角被跳过。
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty",
            m_177042_ = 100)
    public static void worldgenPrefilterIsEquivalentAndDeterministic(GameTestHelper helper) {
        long worldSeed = 90074346990541L;
        int placingCellsChecked = 0;
        int cornerCutCells = 0;
        // Cells run from -6 to 6 on each axis, a 13 by 13 grid of origins spaced 32 apart, from
        // -192 to 192.
        for (int cx = -6; cx <= 6; cx++) {
            for (int cz = -6; cz <= 6; cz++) {
                int originX = cx * 32;
                int originZ = cz * 32;
                // The digest is computed twice with identical inputs, and any difference means the
                // geometry is not deterministic.
                long[] a = SectSettlementFeature.cellGeometryDigestForTest(worldSeed, originX, originZ);
                long[] b = SectSettlementFeature.cellGeometryDigestForTest(worldSeed, originX, originZ);
                helper.m_246336_(Arrays.equals(a, b),
                        "Cell geometry must be deterministic for the same seed/cell");

                long[] audit = SectSettlementFeature.auditCellPrefilterForTest(
                        worldSeed, originX, originZ, 15);
                long scanned = audit[1];
                long skipped = audit[2];
                long placing = audit[3];
                boolean targetSkipped = audit[4] != 0L;
                boolean cornerNeSkipped = audit[5] != 0L;
                boolean cornerSwSkipped = audit[6] != 0L;
                long maxPlacingCheby = audit[7];
                // Every scanned chunk is counted exactly once, as either placing or skipped.
                helper.m_246336_(skipped + placing == scanned,
                        "Every scanned chunk must be exactly either placing or prefiltered");
                if (placing > 0L) {
                    placingCellsChecked++;
                    helper.m_246336_(!targetSkipped,
                            "A sect-placing cell must never prefilter away its own target chunk");
                    // Placing chunks must lie within Chebyshev distance 12 of the target, while
                    // the two far corners at 13 must be skipped.
                    helper.m_246336_(maxPlacingCheby <= 12L,
                            "Placing chunks must stay within the sect influence radius, got Chebyshev "
                                    + maxPlacingCheby);
                    if (cornerNeSkipped && cornerSwSkipped) {
                        cornerCutCells++;
                    }
                }
            }
        }
        // At least one placing cell is required, or the per-cell checks would pass without testing
        // anything.
        helper.m_246336_(placingCellsChecked > 0,
                "The scan must include at least one sect-placing cell to exercise the prefilter");
        // Both far corners must be skipped in every placing cell, not just in some of them.
        helper.m_246336_(cornerCutCells == placingCellsChecked,
                "Every placing cell must have its far +-13-chunk square corners skipped by the prefilter ("
                        + cornerCutCells + " of " + placingCellsChecked + ")");
        helper.m_177412_();
    }


    // ── 宗门 NPC 掉落合并的真实游戏内证明 ──────────────────────

    /**
     * 合并掉落须减少堆数、不超过最大堆叠、不丢件、不引入其他物品，不可堆叠物品保持单件。
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty",
            m_177042_ = 100)
    public static void sectNpcDropsMergeIntoFullStacksWithoutLoss(GameTestHelper helper) {
        List<ItemStack> input = new ArrayList<>();
        // The input is 100 single stacks of the first item, two 40-stacks of the second and two
        // single units of the third. With a maximum stack of 64, merging gives 64+36 and 64+16
        // plus the two single units, six stacks in all.
        for (int i = 0; i < 100; i++) {
            input.add(new ItemStack(Items.f_151050_, 1));
        }
        input.add(new ItemStack(Items.f_42415_, 40));
        input.add(new ItemStack(Items.f_42415_, 40));
        input.add(new ItemStack(Items.f_42388_));
        input.add(new ItemStack(Items.f_42388_));

        int inputSize = input.size();
        List<ItemStack> merged = SectDropMergeHandler.mergeStacks(input);
        helper.m_246336_(merged.size() < inputSize,
                "Merging must reduce the number of stacks (" + merged.size() + " < " + inputSize + ")");

        int iron = 0;
        int diamond = 0;
        int swords = 0;
        for (ItemStack stack : merged) {
            helper.m_246336_(stack.m_41613_() <= stack.m_41741_(),
                    "No merged stack may exceed its max stack size");
            if (stack.m_150930_(Items.f_151050_)) {
                iron += stack.m_41613_();
            } else if (stack.m_150930_(Items.f_42415_)) {
                diamond += stack.m_41613_();
            } else if (stack.m_150930_(Items.f_42388_)) {
                swords += stack.m_41613_();
                // Units of the third item must stay one per stack even though two of them are
                // present.
                helper.m_246336_(stack.m_41613_() == 1,
                        "Non-stackable swords must never be merged into a bigger stack");
            } else {
                helper.m_246336_(false, "Merging must not introduce foreign item types");
            }
        }
        helper.m_246336_(iron == 100, "All 100 raw iron must be preserved, got " + iron);
        helper.m_246336_(diamond == 80, "All 80 diamonds must be preserved, got " + diamond);
        helper.m_246336_(swords == 2, "Both non-stackable swords must be preserved, got " + swords);
        helper.m_246336_(merged.size() == 6,
                "Consolidated drops must be 6 stacks (2 iron + 2 diamond + 2 sword), got " + merged.size());
        helper.m_177412_();
    }

    // ── 地府奈何桥起点的有界性 ──────────────────

    /**
     * 任意魂魄、任意到访次数得到的桥起点，都须落在出生点附近的有界范围内。
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty",
            m_177042_ = 100)
    public static void difuBridgeOriginsStayBoundedNearSpawn(GameTestHelper helper) {
        int min = NaiheBridgeBuilder.minOriginCoordinateForTest();
        int max = NaiheBridgeBuilder.maxOriginCoordinateForTest();
        // Origins from every soul and visit are checked against the reported minimum and maximum.
        // The maximum itself must not exceed 1408.
        helper.m_246336_(max <= 1408,
                "The bounded difu grid must cap origins within ~1408 blocks of spawn, got " + max);
        for (int sample = 0; sample < 256; sample++) {
            // The multipliers use sample + 1 so that sample 0 does not get zero high and low bits.
            // Long products wrap on overflow, which is fine because the values only need to be
            // distinct and repeatable: 256 souls times 40 visits gives 10240 origins.
            UUID soul = new UUID(-7046029254386353131L * (sample + 1),
                    -4417276706812531889L * (sample + 1) + 7L);
            for (int visit = 0; visit < 40; visit++) {
                int[] origin = NaiheBridgeBuilder.originSeedForTest(soul, visit);
                helper.m_246336_(origin[0] >= min && origin[0] <= max
                                && origin[1] >= min && origin[1] <= max,
                        "Every difu bridge origin must stay within the bounded near-spawn box, got ["
                                + origin[0] + ", " + origin[1] + "]");
            }
        }
        helper.m_177412_();
    }

}
