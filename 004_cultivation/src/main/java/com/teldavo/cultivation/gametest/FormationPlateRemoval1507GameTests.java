/*
 * Game tests that break an active sect-protection core plate and check that its barrier shell is
 * still taken down and that the blocks it covered come back. Each test resets the level's
 * shell-maintenance journal, builds a core and one flag with activate, counts barriers in a cube
 * around the core, then runs the journal with drain before it checks the result. The cases cover
 * breaking a live plate, breaking it after a second activation on the same cells, and the orphan
 * purge scan together with journal rows that stay APPLIED. Every test clears the journal again
 * before it succeeds, so one test's rows cannot leak into another.
 */
package com.teldavo.cultivation.gametest;

import com.teldavo.cultivation.block.formation.FormationCorePlateBlockEntity;
import com.teldavo.cultivation.block.formation.FormationShellMaintenanceSavedData;
import com.teldavo.cultivation.command.FormationMaintenanceCommand;
import com.teldavo.cultivation.registry.ModBlocks;
import com.teldavo.cultivation.util.LegacyClientText;

import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * 真实拆除阵盘方块的集成测试。
 */
@GameTestHolder("teldavo_cultivation")
@PrefixGameTestTemplate(false)
public final class FormationPlateRemoval1507GameTests {
    private static final String TEMPLATE = "sect_cleanup_empty";
    /**
     * Half-size of the shell that barrierCount expects, with a two-cell margin added there.
     */
    private static final int RADIUS = 3;

    private FormationPlateRemoval1507GameTests() {
    }

    /** 先在下方垫一块石头，再放置目标方块。 */
    private static void placeSupported(ServerLevel level, BlockPos pos, BlockState state) {
        // Stone goes in first, directly under the target, so the plate or flag has a block beneath
        // it when it is placed.
        level.m_7731_(pos.m_7495_(), Blocks.f_50069_.m_49966_(), 2);
        level.m_7731_(pos, state, 2);
    }

    /**
     * Places the core plate and one flag, each on stone, then configures the core as a generated
     * sect array whose only flag is flagPos with value 3. The test fails if the block entity is
     * not a core or the dome does not activate, so callers always get a live core.
     */
    private static FormationCorePlateBlockEntity activate(
            GameTestHelper helper,
            BlockPos corePos,
            BlockPos flagPos,
            String name
    ) {
        ServerLevel level = helper.m_177100_();
        placeSupported(level, corePos, ModBlocks.IMMORTAL_FORMATION_CORE_PLATE.get().m_49966_());
        placeSupported(level, flagPos, ModBlocks.IMMORTAL_SECT_PROTECTION_FLAG.get().m_49966_());
        // The cast on the next step is reached only after the instanceof check has passed.
        BlockEntity blockEntity = level.m_7702_(corePos);
        helper.m_246336_(blockEntity instanceof FormationCorePlateBlockEntity, "fixture needs a formation core");
        FormationCorePlateBlockEntity core = (FormationCorePlateBlockEntity) blockEntity;
        helper.m_246336_(
                core.configureGeneratedSectArray(name, Map.of(flagPos, 3), 3),
                "the protection dome must activate"
        );
        return core;
    }

    /** 统计中心周围立方体内的屏障方块数量。 */
    private static int barrierCount(ServerLevel level, BlockPos center) {
        int count = 0;
        // Scans every offset from -5 to +5 on each axis, which is 11×11×11 = 1331 cells, so
        // barriers placed slightly beyond RADIUS are still counted.
        for (int x = -RADIUS - 2; x <= RADIUS + 2; x++) {
            for (int y = -RADIUS - 2; y <= RADIUS + 2; y++) {
                for (int z = -RADIUS - 2; z <= RADIUS + 2; z++) {
                    if (level.m_8055_(center.m_7918_(x, y, z)).m_60713_(
                            ModBlocks.SECT_PROTECTION_BARRIER.get())) {
                        count++;
                    }
                }
            }
        }
        return count;
    }

    /**
     * Ticks the journal 40 times and then drains whatever is loaded, so queued removals and
     * restores are finished before the caller asserts on the blocks.
     */
    private static void drain(FormationShellMaintenanceSavedData journal, ServerLevel level) {
        for (int i = 0; i < 40; i++) {
            journal.tickForGameTest(level);
        }
        journal.drainLoadedForGameTest(level);
    }

    /**
     * 不先 deactivate，直接挖掉阵盘方块；屏障覆盖的蛛网必须在清理后恢复。
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177042_ = 200)
    public static void diggingAnActiveProtectionPlateStillTearsDownItsShell(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        FormationShellMaintenanceSavedData journal = FormationShellMaintenanceSavedData.get(level);
        // Clears rows left by earlier tests so that only this test's work gets drained.
        journal.clearForGameTest();

        // The template-relative point (8,3,8) is turned into a world position, and every other
        // cell is placed relative to it.
        BlockPos corePos = helper.m_177449_(new BlockPos(8, 3, 8));
        BlockPos flagPos = corePos.m_122013_(2);
        BlockPos swallowed = corePos.m_122030_(3);
        // A cobweb goes in before activation on a cell that the shell is expected to cover, so its
        // restoration can be checked later.
        level.m_7731_(swallowed, Blocks.f_50033_.m_49966_(), 2);

        activate(helper, corePos, flagPos, "Dig First Generation");
        int placed = barrierCount(level, corePos);
        helper.m_246336_(placed > 0
                        && level.m_8055_(swallowed).m_60713_(ModBlocks.SECT_PROTECTION_BARRIER.get()),
                "an active dome must have placed its shell over the cobweb, got " + placed
                        + " / " + level.m_8055_(swallowed));

        // The plate is broken directly, with no deactivate call first, so the shell can only be
        // removed through the journal.
        helper.m_246336_(level.m_46961_(corePos, false), "the plate block must be removable");
        helper.m_246336_(
                !(level.m_7702_(corePos) instanceof FormationCorePlateBlockEntity),
                "the plate block entity is gone with the block"
        );

        drain(journal, level);
        int remaining = barrierCount(level, corePos);
        helper.m_246336_(remaining == 0,
                "the shell must be torn down without the plate ticking again; orphan barriers left: "
                        + remaining);
        // The cobweb returning shows that the journal kept the cell's state from before the
        // barrier and wrote it back.
        helper.m_246336_(
                level.m_8055_(swallowed).m_60713_(Blocks.f_50033_),
                "the drained outbox must carry the saved pre-barrier payload, got "
                        + level.m_8055_(swallowed)
        );
        journal.clearForGameTest();
        helper.m_177412_();
    }

    /**
     * 第一代屏障正常收起后再激活第二代，然后直接挖掉阵盘；第二代的屏障也必须被拆除。
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177042_ = 300)
    public static void secondGenerationShellIsTornDownWhenThePlateIsDugAfterASectReplay(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        FormationShellMaintenanceSavedData journal = FormationShellMaintenanceSavedData.get(level);
        journal.clearForGameTest();

        BlockPos corePos = helper.m_177449_(new BlockPos(8, 3, 8));
        BlockPos flagPos = corePos.m_122013_(2);

        FormationCorePlateBlockEntity core = activate(helper, corePos, flagPos, "Replay Generation");
        helper.m_246336_(barrierCount(level, corePos) > 0, "first generation shell placed");

        // Normal teardown happens in this order: deactivate, hand the shell to the journal, then
        // drain until no barrier is left.
        core.deactivate();
        core.handoffShellMaintenanceForGameTest();
        drain(journal, level);
        helper.m_246336_(barrierCount(level, corePos) == 0, "first generation shell torn down normally");

        // The same name and flag are reused so the second shell covers the same cells that the
        // first generation's APPLIED rows still describe.
        helper.m_246336_(
                core.configureGeneratedSectArray("Replay Generation", Map.of(flagPos, 3), 3),
                "the dome must re-activate after the replay"
        );
        helper.m_246336_(barrierCount(level, corePos) > 0, "second generation shell placed on the same cells");

        // Breaking the plate this time has to remove the second generation, even though rows from
        // the first one are still present.
        helper.m_246336_(level.m_46961_(corePos, false), "the plate block must be removable");
        drain(journal, level);
        int remaining = barrierCount(level, corePos);
        helper.m_246336_(remaining == 0,
                "the second-generation shell must be torn down although the first generation left"
                        + " APPLIED rows; left: " + remaining);
        journal.clearForGameTest();
        helper.m_177412_();
    }

    /**
     * 清扫扫描只把孤儿屏障交给日志；同时验证 APPLIED 行（jia2 化石形态）
     * 在再次清扫时保留已记录的原状态。
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177042_ = 200)
    public static void purgeScanFindsOnlyOrphanBarriersAndHandsThemToTheJournal(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        FormationShellMaintenanceSavedData journal = FormationShellMaintenanceSavedData.get(level);
        journal.clearForGameTest();

        BlockPos corePos = helper.m_177449_(new BlockPos(8, 3, 8));
        BlockPos flagPos = corePos.m_122013_(2);

        // 先激活一个护阵，使其屏障格归属于活动阵法。
        activate(helper, corePos, flagPos, "Purge Fixture");

        BlockPos domeCell = corePos.m_122030_(3);
        helper.m_246336_(level.m_8055_(domeCell).m_60713_(ModBlocks.SECT_PROTECTION_BARRIER.get()),
                "dome cell placed");

        // 真孤儿：方块存在而日志中没有任何记录。
        BlockPos orphan = domeCell.m_6630_(6);
        level.m_7731_(orphan, ModBlocks.SECT_PROTECTION_BARRIER.get().m_49966_(), 2);

        LevelChunk chunk = level.m_46745_(domeCell);
        // Each counter is filled by the scan: index 0 counts cells owned by a live dome and index
        // 2 counts untracked barriers, as the messages below check.
        int[] counters = new int[3];
        // Without force, an untracked barrier is counted but left out of the returned list.
        List<Long> found = FormationMaintenanceCommand.orphanBarriersInChunk(level, chunk, false, counters);
        helper.m_246336_(!found.contains(orphan.m_121878_()) && counters[2] == 1,
                "a barrier the journal never tracked must be left alone without force"
                        + " (untracked=" + counters[2] + ")");
        counters = new int[3];
        found = FormationMaintenanceCommand.orphanBarriersInChunk(level, chunk, true, counters);
        helper.m_246336_(found.contains(orphan.m_121878_()),
                "with force the unowned barrier must be classified as an orphan");
        helper.m_246336_(!found.contains(domeCell.m_121878_()) && counters[0] > 0,
                "cells owned by the live dome must be skipped (owned=" + counters[0] + ")");

        // The payload map is empty, so the orphan is expected to end up as air rather than being
        // restored to some block.
        journal.enqueueRemoval(found, Map.of());
        drain(journal, level);
        helper.m_246336_(level.m_8055_(orphan).m_60795_(), "the orphan must be removed through the journal");
        helper.m_246336_(level.m_8055_(domeCell).m_60713_(ModBlocks.SECT_PROTECTION_BARRIER.get()),
                "the live dome's shell must survive the purge");

        // jia2 化石：日志中保留 APPLIED 行，记录的是原方块状态。
        BlockPos fossil = orphan.m_7494_();
        BlockState planks = Blocks.f_50705_.m_49966_();
        level.m_7731_(fossil, ModBlocks.SECT_PROTECTION_BARRIER.get().m_49966_(), 2);
        // Planks are recorded as the state to restore, which copies the shape of an APPLIED fossil
        // row.
        journal.enqueueRemoval(List.of(fossil.m_121878_()),
                Map.of(fossil.m_121878_(), planks));
        drain(journal, level);
        helper.m_246336_(level.m_8055_(fossil).m_60713_(Blocks.f_50705_),
                "the payload is restored once and the row stays APPLIED");
        helper.m_246336_(journal.tracksPosition(fossil.m_121878_()),
                "an APPLIED row is retained until reload (jia2 fossil shape)");

        // 再次放上屏障：已记录的格子无需 force 即可清扫，并保留原记录的状态。
        level.m_7731_(fossil, ModBlocks.SECT_PROTECTION_BARRIER.get().m_49966_(), 2);
        counters = new int[3];
        found = FormationMaintenanceCommand.orphanBarriersInChunk(level, chunk, false, counters);
        helper.m_246336_(found.contains(fossil.m_121878_()) && counters[2] == 0,
                "a standing barrier the journal tracks must be purgeable without force"
                        + " (untracked=" + counters[2] + ")");
        // The purge around the orphan position with size 16 and no force is expected to hand over
        // exactly one cell: the fossil. The live dome's cells are skipped and the orphan is
        // already gone.
        int handed = FormationMaintenanceCommand.purgeForGameTest(level, orphan, 16, false);
        helper.m_246336_(handed == 1, "the purge job must report the one tracked cell it handed over, got " + handed);
        drain(journal, level);
        helper.m_246336_(level.m_8055_(fossil).m_60713_(Blocks.f_50705_),
                "the re-armed fossil row must keep its recorded payload, got "
                        + level.m_8055_(fossil));

        // 旧客户端回退文本必须能从模组自己的语言文件解析。
        TranslatableContents contents = (TranslatableContents) LegacyClientText.translatable(
                "commands.teldavo_cultivation.formation.purge.busy"
        ).m_214077_();
        helper.m_246336_(contents.m_264577_() != null && !contents.m_264577_().isEmpty()
                        && !contents.m_264577_().equals(contents.m_237508_()),
                "legacy-client fallback text must resolve from the mod's own lang file, got "
                        + contents.m_264577_());

        // The plate is broken and drained here so this test leaves no shell behind.
        level.m_46961_(corePos, false);
        drain(journal, level);
        journal.clearForGameTest();
        helper.m_177412_();
    }
}
