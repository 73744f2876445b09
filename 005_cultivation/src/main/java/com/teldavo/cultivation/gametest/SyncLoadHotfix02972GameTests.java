/*
 * Game tests hold chunk tickets by hand on reserved chunk pairs far from spawn. They check that
 * formation growth, core self-destruct, the spell terrain helper and crater queue, the sword
 * sweep, the lotus blast, stasis restore and the herbal plot gate act only on resident terrain,
 * and that none of them loads or stalls on a cold east neighbour. Each async test keeps a phase
 * counter that survives across the helper's repeated runs of its lambda. Phase 0 waits for the
 * edge chunk, exercises the code, then holds the neighbour at distance 1. The next phase waits for
 * the neighbour's 3x3 and checks the same code again, and a terminal phase turns later runs into
 * no-ops. Two table tests check gate and prefetch chunk sets by arithmetic alone, and every hold
 * is matched by a release at the same distance.
 */
package com.teldavo.cultivation.gametest;

import com.teldavo.cultivation.TeldavoCultivationMod;
import com.teldavo.cultivation.block.formation.FormationCorePlateBlockEntity;
import com.teldavo.cultivation.cultivation.ItemTier;
import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.cultivation.sect.SectSavedData;
import com.teldavo.cultivation.cultivation.trial.InnerWorldTrialManager;
import com.teldavo.cultivation.entity.ShockwaveEntity;
import com.teldavo.cultivation.entity.SkySplittingSwordAuraEntity;
import com.teldavo.cultivation.event.BuddhaFireLotusExplosionHandler;
import com.teldavo.cultivation.event.CoreSelfDestructHandler;
import com.teldavo.cultivation.event.MeteorCraterCarver;
import com.teldavo.cultivation.event.TimeStasisHandler;
import com.teldavo.cultivation.registry.ModBlocks;
import com.teldavo.cultivation.util.SpellTerrainDestructionHelper;
import com.teldavo.cultivation.worldgen.NaiheBridgeBuilder;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.AfterBatch;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.TicketType;
import net.minecraft.world.Container;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CactusBlock;
import net.minecraft.world.level.block.CropBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * 地形与周期逻辑在冷（未驻留）邻区块旁的门禁测试。
 *
 * <p>每个用例先只挂号边缘区块，验证调用不加载、不阻塞在东侧冷邻区；
 * 再挂号邻区使其 3x3 驻留，验证同一逻辑恢复正常工作。
 */
@GameTestHolder("teldavo_cultivation")
@PrefixGameTestTemplate(false)
public final class SyncLoadHotfix02972GameTests {

    /**
     * Shared by every test's batch value and by afterBatch, which ties the ticket cleanup to this
     * batch.
     */
    public static final String BATCH = "syncLoadHotfix02972Batch";

    /** 每个非阻塞调用的墙钟预算：50 ms。*/
    private static final long NON_BLOCKING_CALL_BUDGET_NANOS = 50_000_000L;
    /** 等待区块驻留的最长墙钟。*/
    private static final long WALL_CLOCK_LIMIT_NANOS = 240_000_000_000L;
    /**
     * Tick limit given to each async test. At the standard 20 ticks per second the 240 s
     * wall-clock limit is only 4,800 ticks, so a stalled wait normally ends through
     * failAfterWallClock long before this count.
     */
    private static final int TICK_BACKSTOP = 1_200_000;
    /**
     * Flags passed unchanged to every fixture write and cleanup write in this class, so setup and
     * teardown write blocks the same way.
     */
    private static final int FIXTURE_FLAGS = 18;
    /**
     * Ticket type for every hold and release here, ordered by the chunk's packed long key. hold
     * and release pass the same ChunkPos as both position and value, so a release has to repeat
     * the distance used when holding.
     */
    private static final TicketType<ChunkPos> HOLD =
        TicketType.m_9462_("teldavo_sync_load_02972", Comparator.comparingLong(ChunkPos::m_45588_));

    /** 远离出生点的保留区块，每个用例各用一对。*/
    private static final ChunkPos GROWTH_EDGE = new ChunkPos(-63_120, -63_600);
    /**
     * The edges step 40 chunks along x at one z. Each test's edge, its west chunk and the 3x3 held
     * around its east neighbour (edge x to edge x + 2) therefore never overlap another test's
     * chunks.
     */
    private static final ChunkPos DESTRUCT_EDGE = new ChunkPos(-63_160, -63_600);
    private static final ChunkPos HELPER_EDGE = new ChunkPos(-63_200, -63_600);
    private static final ChunkPos SKY_EDGE = new ChunkPos(-63_240, -63_600);
    private static final ChunkPos LOTUS_EDGE = new ChunkPos(-63_280, -63_600);
    private static final ChunkPos STASIS_EDGE = new ChunkPos(-63_320, -63_600);
    private static final ChunkPos HERBAL_EDGE = new ChunkPos(-63_360, -63_600);
    /**
     * afterBatch walks this list, so an edge missing from it keeps its tickets if its test stops
     * before its own release.
     */
    private static final List<ChunkPos> EDGES = List.of(GROWTH_EDGE, DESTRUCT_EDGE, HELPER_EDGE,
        SKY_EDGE, LOTUS_EDGE, STASIS_EDGE, HERBAL_EDGE);
    /**
     * Base height for every fixture cell except the herbal plots, which sit at y 64, and the
     * crater row, which sits six blocks higher.
     */
    private static final int CELL_Y = 300;

    /**
     * Holds only static tests and helpers, so no instance is ever made.
     */
    private SyncLoadHotfix02972GameTests() {
    }

    /**
     * Releases both tickets of every pair again, the edge at distance 0 and its east neighbour at
     * distance 1, matching how each test holds them. Tests that passed have already released
     * theirs; this covers tests that failed or timed out between hold and release.
     */
    @AfterBatch(m_177036_ = BATCH)
    public static void afterBatch(ServerLevel level) {
        for (ChunkPos edge : EDGES) {
            release(level, edge, 0);
            release(level, east(edge), 1);
        }
    }

    /** 阵法生长与收获：邻区冷时跳过，驻留后恢复。*/
    @GameTest(
        templateNamespace = "teldavo_cultivation",
        m_177046_ = "sect_cleanup_empty",
        m_177043_ = BATCH,
        m_177047_ = 2L,
        m_177042_ = TICK_BACKSTOP
    )
    public static void formationGrowthAndHarvestSkipColdChunksThenResume(GameTestHelper helper) {
        // The plate goes inside the test structure, at a structure-relative position the helper
        // turns absolute. It reaches the far reserved chunks only through the spheres passed to
        // runGrowthAndHarvestForGameTest.
        ServerLevel level = helper.m_177100_();
        BlockPos platePos = helper.m_177449_(new BlockPos(1, 2, 1));
        level.m_7731_(platePos, ModBlocks.IMMORTAL_FORMATION_CORE_PLATE.get().m_49966_(), 3);
        // Fails at once if no plate entity appeared; the pattern match also binds plate for the
        // lambda.
        if (!(level.m_7702_(platePos) instanceof FormationCorePlateBlockEntity plate)) {
            helper.m_177284_("The formation core plate block entity must exist");
            return;
        }
        ChunkPos edge = GROWTH_EDGE;
        ChunkPos neighbour = east(edge);
        // Checks the premise: if either reserved chunk were already resident, the cold-neighbour
        // checks below would prove nothing.
        helper.m_246336_(!resident(level, edge) && !resident(level, neighbour),
            "Both reserved growth chunks must start truly unloaded");
        // A distance-0 ticket asks for the edge chunk alone; the neighbour stays cold until phase
        // 0 holds it at distance 1.
        hold(level, edge, 0);
        // The centre uses the x bound that the other tests treat as edge's border with the
        // neighbour, eight blocks into z. The fixture cells sit at horizontal distances of about
        // 2.8, 3.6 and 4 from it, all inside the radius-6 sphere.
        BlockPos center = new BlockPos(edge.m_45608_(), CELL_Y, edge.m_45605_() + 8);
        List<FormationCorePlateBlockEntity.FormationSphere> spheres =
            List.of(new FormationCorePlateBlockEntity.FormationSphere(center, 6));
        BlockPos cactus = center.m_7918_(2, 0, -2);
        BlockPos wheat = center.m_7918_(4, 0, 0);
        BlockPos chest = center.m_7918_(3, 0, 2);
        // phase and startedAt are captured outside the lambda so progress and the wall-clock start
        // survive between its runs.
        AtomicInteger phase = new AtomicInteger();
        long startedAt = System.nanoTime();
        // The helper runs this lambda repeatedly. An early return just waits for the next run, and
        // failAfterWallClock turns a wait into a failure only after 240 s.
        helper.m_177423_(() -> {
            if (phase.get() == 0) {
                if (!resident(level, edge)) {
                    failAfterWallClock(helper, startedAt, "edge chunk " + edge + " never became resident");
                    return;
                }
                helper.m_246336_(!resident(level, neighbour),
                    "A distance-0 ticket must leave the east neighbour non-resident");
                // Five timed rounds, each held to the 50 ms budget with the neighbour still cold;
                // a single slow or loading round fails the test.
                for (int round = 0; round < 5; round++) {
                    long start = System.nanoTime();
                    plate.runGrowthAndHarvestForGameTest(level, spheres, ItemTier.IMMORTAL, true, true);
                    long elapsed = System.nanoTime() - start;
                    boolean neighbourCold = !resident(level, neighbour);
                    helper.m_246336_(elapsed < NON_BLOCKING_CALL_BUDGET_NANOS && neighbourCold,
                        "Growth and harvest over a cold neighbour must neither block nor load it; ms="
                            + (elapsed / 1_000_000L) + " neighbourCold=" + neighbourCold);
                }
                // Distance 1 around the neighbour is what makes its 3x3 resident, and phase 1
                // waits for exactly that.
                hold(level, neighbour, 1);
                phase.set(1);
                return;
            }
            // Any phase past 1 is finished, so later runs return here and cleanup and release
            // never run twice.
            if (phase.get() != 1) {
                return;
            }
            if (!squareResident(level, neighbour)) {
                failAfterWallClock(helper, startedAt, "the 3x3 around " + neighbour + " never became resident");
                return;
            }
            // 最多 600 轮，等仙人掌生长并有小麦收获入柜。
            clearColumn(level, cactus, 4);
            clearColumn(level, wheat.m_7495_(), 2);
            clearContainer(level, chest);
            // The emptied chest cell is set to air here and the chest is placed again below,
            // giving a fresh block entity. Emptying it first keeps the removal from dropping
            // items.
            level.m_7731_(chest, Blocks.f_50016_.m_49966_(), FIXTURE_FLAGS);
            level.m_7731_(cactus, Blocks.f_50128_.m_49966_(), FIXTURE_FLAGS);
            level.m_7731_(wheat.m_7495_(), Blocks.f_50093_.m_49966_(), FIXTURE_FLAGS);
            // The crop is placed with its age property at 7, on the block set just below it;
            // replanted later checks that this cell still holds the same crop block after
            // harvesting.
            level.m_7731_(wheat, Blocks.f_50092_.m_49966_().m_61124_(CropBlock.f_52244_, 7), FIXTURE_FLAGS);
            level.m_7731_(chest, Blocks.f_50087_.m_49966_(), FIXTURE_FLAGS);
            boolean grown = false;
            boolean harvested = false;
            // Stops as soon as both flags hold, capped at 600 rounds. grown accepts any of three
            // outcomes: the cactus cell changed block, its age rose above 0, or another cactus now
            // stands on top.
            for (int round = 0; round < 600 && !(grown && harvested); round++) {
                plate.runGrowthAndHarvestForGameTest(level, spheres, ItemTier.IMMORTAL, true, true);
                BlockState cactusState = level.m_8055_(cactus);
                grown = !cactusState.m_60713_(Blocks.f_50128_)
                    || cactusState.m_61143_(CactusBlock.f_51131_) > 0
                    || level.m_8055_(cactus.m_7494_()).m_60713_(Blocks.f_50128_);
                // Harvest is detected only by the probe item appearing somewhere in the chest,
                // summed over all slots by countItem.
                harvested = countItem(level, chest, new ItemStack(Items.f_42405_)) > 0;
            }
            boolean replanted = level.m_8055_(wheat).m_60713_(Blocks.f_50092_);
            // Cleanup and release happen before the assertion, so a failing check still leaves the
            // fixture removed and both tickets released.
            clearColumn(level, cactus, 4);
            clearColumn(level, wheat.m_7495_(), 2);
            clearContainer(level, chest);
            level.m_7731_(chest, Blocks.f_50016_.m_49966_(), FIXTURE_FLAGS);
            release(level, edge, 0);
            release(level, neighbour, 1);
            phase.set(2);
            helper.m_246336_(grown && harvested && replanted,
                "Once the neighbour is resident the same formation must grow and harvest there again; grown="
                    + grown + " harvested=" + harvested + " replanted=" + replanted);
            log("formationGrowthHarvest", startedAt, "cold neighbour skipped, grew+harvested after resident");
            helper.m_177412_();
        });
    }

    /** 金丹自爆：冷区块不被加载，驻留地形照常炸坑。*/
    @GameTest(
        templateNamespace = "teldavo_cultivation",
        m_177046_ = "sect_cleanup_empty",
        m_177043_ = BATCH,
        m_177047_ = 2L,
        m_177042_ = TICK_BACKSTOP
    )
    public static void coreSelfDestructLeavesColdChunksAndCratersResidentTerrain(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        ChunkPos edge = DESTRUCT_EDGE;
        ChunkPos neighbour = east(edge);
        // west never gets a ticket in this test, so both phases can assert that the blast never
        // made it resident.
        ChunkPos west = west(edge);
        helper.m_246336_(!resident(level, edge) && !resident(level, neighbour),
            "Both reserved self-destruct chunks must start truly unloaded");
        // The caster is spawned inside the test structure, not in the reserved chunks.
        Zombie caster = fixtureHusk(helper, level, "self-destruct caster");
        hold(level, edge, 0);
        // The centre is two blocks in from the border column. interiorStone is four blocks off the
        // centre, edgeStone is on the border column at the centre's z, and neighbourStone is three
        // blocks beyond edgeStone, which the phase-1 assertion expects inside the neighbour.
        BlockPos centerBlock = new BlockPos(edge.m_45608_() - 2, CELL_Y, edge.m_45605_() + 8);
        Vec3 center = Vec3.m_82512_(centerBlock);
        BlockPos interiorStone = centerBlock.m_122025_(4);
        BlockPos edgeStone = new BlockPos(edge.m_45608_(), CELL_Y, centerBlock.m_123343_());
        BlockPos neighbourStone = edgeStone.m_122030_(3);
        AtomicInteger phase = new AtomicInteger();
        long startedAt = System.nanoTime();
        helper.m_177423_(() -> {
            if (phase.get() == 0) {
                if (!resident(level, edge)) {
                    failAfterWallClock(helper, startedAt, "edge chunk " + edge + " never became resident");
                    return;
                }
                helper.m_246336_(!resident(level, neighbour),
                    "A distance-0 ticket must leave the east neighbour non-resident");
                level.m_7731_(interiorStone, Blocks.f_50069_.m_49966_(), FIXTURE_FLAGS);
                level.m_7731_(edgeStone, Blocks.f_50069_.m_49966_(), FIXTURE_FLAGS);
                long start = System.nanoTime();
                // The elapsed time of this call appears in the failure message but, unlike the
                // timed calls in other tests, is not asserted.
                ShockwaveEntity wave = CoreSelfDestructHandler.detonateForGameTest(
                    level, caster, Realm.GOLDEN_CORE, center);
                long elapsed = System.nanoTime() - start;
                // detonateForGameTest may return null, hence the guard before removing the wave.
                if (wave != null) {
                    wave.m_146870_();
                }
                boolean neighbourCold = !resident(level, neighbour);
                boolean westCold = !resident(level, west);
                helper.m_246336_(neighbourCold && westCold,
                    "Self-destruct beside cold chunks must not load them; neighbourCold="
                        + neighbourCold + " westCold=" + westCold + " ms=" + (elapsed / 1_000_000L));
                helper.m_246336_(level.m_8055_(interiorStone).m_60795_(),
                    "Resident interior terrain inside the blast must still be destroyed");
                // While the neighbour is cold, a cell whose surroundings cross the border must
                // survive even though the blast reaches it.
                helper.m_246336_(level.m_8055_(edgeStone).m_60713_(Blocks.f_50069_),
                    "A cell whose neighbourhood reaches the cold chunk must be left untouched");
                hold(level, neighbour, 1);
                phase.set(1);
                return;
            }
            if (phase.get() != 1) {
                return;
            }
            if (!squareResident(level, neighbour)) {
                failAfterWallClock(helper, startedAt, "the 3x3 around " + neighbour + " never became resident");
                return;
            }
            // Both stones are placed again now that their chunks are resident, so the second blast
            // is judged on fresh blocks.
            level.m_7731_(edgeStone, Blocks.f_50069_.m_49966_(), FIXTURE_FLAGS);
            level.m_7731_(neighbourStone, Blocks.f_50069_.m_49966_(), FIXTURE_FLAGS);
            ShockwaveEntity wave = CoreSelfDestructHandler.detonateForGameTest(
                level, caster, Realm.GOLDEN_CORE, center);
            if (wave != null) {
                wave.m_146870_();
            }
            boolean edgeCleared = level.m_8055_(edgeStone).m_60795_();
            boolean neighbourCleared = level.m_8055_(neighbourStone).m_60795_();
            boolean westCold = !resident(level, west);
            // With 9 and 3 this clears 19 by 19 columns, 7 layers each, around the centre.
            // clearBox skips columns in chunks that are not resident, such as west.
            clearBox(level, centerBlock, 9, 3);
            caster.m_146870_();
            release(level, edge, 0);
            release(level, neighbour, 1);
            phase.set(2);
            helper.m_246336_(edgeCleared && neighbourCleared && westCold,
                "Once resident the blast must reach the former edge and the neighbour, still never the cold west; edge="
                    + edgeCleared + " neighbour=" + neighbourCleared + " westCold=" + westCold);
            log("coreSelfDestruct", startedAt, "cold chunks untouched, resident terrain cratered");
            helper.m_177412_();
        });
    }

    /** 法术地形工具的各个入口与陨坑任务：冷邻区旁的格子被拒绝，驻留后恢复。*/
    @GameTest(
        templateNamespace = "teldavo_cultivation",
        m_177046_ = "sect_cleanup_empty",
        m_177043_ = BATCH,
        m_177047_ = 2L,
        m_177042_ = TICK_BACKSTOP
    )
    public static void spellTerrainHelperRefusesCellsBesideColdChunks(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        ChunkPos edge = HELPER_EDGE;
        ChunkPos neighbour = east(edge);
        helper.m_246336_(!resident(level, edge) && !resident(level, neighbour),
            "Both reserved helper chunks must start truly unloaded");
        hold(level, edge, 0);
        // Every cell shares this z, eight blocks into the edge chunk.
        int z = edge.m_45605_() + 8;
        BlockPos edgeCell = new BlockPos(edge.m_45608_(), CELL_Y, z);
        // nearEdgeCell is one block back from the border cell, still inside the two-block margin
        // the assertion message names.
        BlockPos nearEdgeCell = edgeCell.m_122024_();
        // interiorCell is eight blocks in from the edge's other x bound, well away from the
        // border.
        BlockPos interiorCell = new BlockPos(edge.m_45604_() + 8, CELL_Y, z);
        // restoreCell is two above the border cell and is set to air in phase 0, so a restore
        // there has something to put back.
        BlockPos restoreCell = edgeCell.m_6630_(2);
        // The crater row sits six blocks above the other cells. Its five cells, dx -2 to 2, carry
        // the local 11..15 label in the phase-1 message.
        BlockPos craterCenter = new BlockPos(edge.m_45608_() - 2, CELL_Y + 6, z);
        List<BlockPos> craterRow = new ArrayList<>();
        for (int dx = -2; dx <= 2; dx++) {
            craterRow.add(craterCenter.m_7918_(dx, 0, 0));
        }
        BlockState stone = Blocks.f_50069_.m_49966_();
        BlockState air = Blocks.f_50016_.m_49966_();
        AtomicInteger phase = new AtomicInteger();
        long startedAt = System.nanoTime();
        helper.m_177423_(() -> {
            if (phase.get() == 0) {
                if (!resident(level, edge)) {
                    failAfterWallClock(helper, startedAt, "edge chunk " + edge + " never became resident");
                    return;
                }
                helper.m_246336_(!resident(level, neighbour),
                    "A distance-0 ticket must leave the east neighbour non-resident");
                for (BlockPos pos : List.of(edgeCell, nearEdgeCell, interiorCell)) {
                    level.m_7731_(pos, stone, FIXTURE_FLAGS);
                }
                level.m_7731_(restoreCell, air, FIXTURE_FLAGS);
                // Every entry point is tried on the border cell. Each must report false except
                // wouldRefuseSetBlock, which must report true; the near cell uses the
                // four-argument setBlock overload.
                boolean edgeSet = SpellTerrainDestructionHelper.setBlock(level, edgeCell, air, 2, null);
                boolean nearSet = SpellTerrainDestructionHelper.setBlock(level, nearEdgeCell, air, 2);
                boolean edgeUpdate = SpellTerrainDestructionHelper.setBlockAndUpdate(level, edgeCell, air);
                boolean edgeDestroy = SpellTerrainDestructionHelper.destroyBlock(level, edgeCell, false, null, null);
                boolean edgeSilent = SpellTerrainDestructionHelper.destroyBlockSilently(level, edgeCell, null, null);
                boolean edgeBreakable = SpellTerrainDestructionHelper.canBreakTerrainBlock(level, edgeCell);
                boolean edgeRefused = SpellTerrainDestructionHelper.wouldRefuseSetBlock(level, edgeCell, air, null);
                boolean edgeRestore = SpellTerrainDestructionHelper.restoreSpellOwnedBlock(level, restoreCell, stone);
                // The interior call shows refusals come from being close to the cold chunk, not
                // from the helper being off.
                boolean interiorSet = SpellTerrainDestructionHelper.setBlock(level, interiorCell, air, 2, null);
                boolean neighbourCold = !resident(level, neighbour);
                helper.m_246336_(!edgeSet && !nearSet && !edgeUpdate && !edgeDestroy && !edgeSilent
                        && !edgeBreakable && edgeRefused && !edgeRestore,
                    "Every helper entry must refuse a cell within two blocks of a cold chunk; set=" + edgeSet
                        + " near=" + nearSet + " update=" + edgeUpdate + " destroy=" + edgeDestroy
                        + " silent=" + edgeSilent + " breakable=" + edgeBreakable + " wouldRefuse="
                        + edgeRefused + " restore=" + edgeRestore);
                helper.m_246336_(interiorSet && level.m_8055_(edgeCell).m_60713_(Blocks.f_50069_)
                        && level.m_8055_(nearEdgeCell).m_60713_(Blocks.f_50069_) && neighbourCold,
                    "Interior cells keep working, refused cells stay intact and the neighbour stays cold; interior="
                        + interiorSet + " neighbourCold=" + neighbourCold);
                // 陨坑任务：驻留格被清除，靠近冷邻区的格子被跳过。
                for (BlockPos pos : craterRow) {
                    level.m_7731_(pos, stone, FIXTURE_FLAGS);
                }
                // The crater is queued, not carved at once, so its result is checked on later runs
                // in phase 1.
                MeteorCraterCarver.scheduleForGameTest(level,
                    new Vec3(craterCenter.m_123341_(), craterCenter.m_123342_(), craterCenter.m_123343_()),
                    2, 2, null);
                phase.set(1);
                return;
            }
            // craterVec is built before the phase dispatch because phases 1 and 3 both use it.
            Vec3 craterVec = Vec3.m_82512_(craterCenter);
            if (phase.get() == 1) {
                // Queued tasks within 16 blocks mean the crater is still running; waiting is
                // bounded only by the wall-clock limit.
                if (MeteorCraterCarver.taskCountInAreaForGameTest(level, craterVec, 16.0D) > 0) {
                    failAfterWallClock(helper, startedAt, "the crater task never finished");
                    return;
                }
                boolean neighbourCold = !resident(level, neighbour);
                List<Boolean> cleared = new ArrayList<>();
                for (BlockPos pos : craterRow) {
                    cleared.add(level.m_8055_(pos).m_60795_());
                }
                // The expected pattern clears the three cells farther from the border and skips
                // the two nearest it, without the skip loading the neighbour.
                helper.m_246336_(neighbourCold && cleared.equals(
                        List.of(true, true, true, false, false)),
                    "The production crater queue must clear resident cells and skip cells beside the cold"
                        + " neighbour without loading it; cleared(local 11..15)=" + cleared
                        + " neighbourCold=" + neighbourCold);
                hold(level, neighbour, 1);
                phase.set(2);
                return;
            }
            if (phase.get() == 2) {
                if (!squareResident(level, neighbour)) {
                    failAfterWallClock(helper, startedAt, "the 3x3 around " + neighbour + " never became resident");
                    return;
                }
                // The same border cell and restore cell that were refused in phase 0 must now
                // succeed.
                boolean edgeSet = SpellTerrainDestructionHelper.setBlock(level, edgeCell, air, 2, null);
                boolean restored = SpellTerrainDestructionHelper.restoreSpellOwnedBlock(level, restoreCell, stone)
                    && level.m_8055_(restoreCell).m_60713_(Blocks.f_50069_);
                helper.m_246336_(edgeSet && restored,
                    "Once the neighbour is resident the same helper entries must work at the edge; set="
                        + edgeSet + " restore=" + restored);
                // A second crater on the same row must now clear the two cells skipped before.
                MeteorCraterCarver.scheduleForGameTest(level,
                    new Vec3(craterCenter.m_123341_(), craterCenter.m_123342_(), craterCenter.m_123343_()),
                    2, 2, null);
                phase.set(3);
                return;
            }
            if (phase.get() != 3) {
                return;
            }
            if (MeteorCraterCarver.taskCountInAreaForGameTest(level, craterVec, 16.0D) > 0) {
                failAfterWallClock(helper, startedAt, "the second crater task never finished");
                return;
            }
            // All five crater cells must be cleared, including the two next to the former cold
            // border.
            boolean rowCleared = craterRow.stream().allMatch(pos -> level.m_8055_(pos).m_60795_());
            for (BlockPos pos : List.of(edgeCell, nearEdgeCell, interiorCell, restoreCell)) {
                level.m_7731_(pos, air, FIXTURE_FLAGS);
            }
            for (BlockPos pos : craterRow) {
                level.m_7731_(pos, air, FIXTURE_FLAGS);
            }
            release(level, edge, 0);
            release(level, neighbour, 1);
            phase.set(4);
            helper.m_246336_(rowCleared, "After the neighbour is resident the crater must clear the whole row");
            log("terrainHelper", startedAt, "edge cells refused while cold, crater skipped them, all work after");
            helper.m_177412_();
        });
    }

    /** 天倾一剑 MEGA 横扫：跳过冷区块，驻留地形照常切开。*/
    @GameTest(
        templateNamespace = "teldavo_cultivation",
        m_177046_ = "sect_cleanup_empty",
        m_177043_ = BATCH,
        m_177047_ = 2L,
        m_177042_ = TICK_BACKSTOP
    )
    public static void skySplittingMegaSweepSkipsColdChunks(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        ChunkPos edge = SKY_EDGE;
        ChunkPos neighbour = east(edge);
        ChunkPos west = west(edge);
        helper.m_246336_(!resident(level, edge) && !resident(level, neighbour),
            "Both reserved sword-aura chunks must start truly unloaded");
        Zombie owner = fixtureHusk(helper, level, "aura owner");
        hold(level, edge, 0);
        // The origin is the block centre of the edge chunk's middle column, eight blocks in on
        // each axis plus 0.5.
        Vec3 origin = new Vec3(edge.m_45604_() + 8.5D, CELL_Y + 0.5D, edge.m_45605_() + 8.5D);
        // interiorStone is three blocks along +z from the origin's block, the direction sweepOnce
        // gives the aura.
        BlockPos interiorStone = BlockPos.m_274446_(origin).m_7918_(0, 0, 3);
        BlockPos edgeStone = new BlockPos(edge.m_45608_(), CELL_Y, interiorStone.m_123343_());
        BlockPos neighbourStone = edgeStone.m_122030_(3);
        AtomicInteger phase = new AtomicInteger();
        long startedAt = System.nanoTime();
        helper.m_177423_(() -> {
            if (phase.get() == 0) {
                if (!resident(level, edge)) {
                    failAfterWallClock(helper, startedAt, "edge chunk " + edge + " never became resident");
                    return;
                }
                helper.m_246336_(!resident(level, neighbour),
                    "A distance-0 ticket must leave the east neighbour non-resident");
                level.m_7731_(interiorStone, Blocks.f_50069_.m_49966_(), FIXTURE_FLAGS);
                level.m_7731_(edgeStone, Blocks.f_50069_.m_49966_(), FIXTURE_FLAGS);
                // Held to 200 ms, a looser budget than the 50 ms used for the other timed calls.
                long elapsed = sweepOnce(level, owner, origin);
                boolean neighbourCold = !resident(level, neighbour);
                boolean westCold = !resident(level, west);
                helper.m_246336_(neighbourCold && westCold && elapsed < 200_000_000L,
                    "A MEGA sweep across cold chunks must neither load nor block on them; neighbourCold="
                        + neighbourCold + " westCold=" + westCold + " ms=" + (elapsed / 1_000_000L));
                helper.m_246336_(level.m_8055_(interiorStone).m_60795_()
                        && level.m_8055_(edgeStone).m_60713_(Blocks.f_50069_),
                    "Resident interior terrain is cut, the cell beside the cold chunk is left intact");
                hold(level, neighbour, 1);
                phase.set(1);
                return;
            }
            if (phase.get() != 1) {
                return;
            }
            if (!squareResident(level, neighbour)) {
                failAfterWallClock(helper, startedAt, "the 3x3 around " + neighbour + " never became resident");
                return;
            }
            level.m_7731_(neighbourStone, Blocks.f_50069_.m_49966_(), FIXTURE_FLAGS);
            sweepOnce(level, owner, origin);
            boolean edgeCleared = level.m_8055_(edgeStone).m_60795_();
            boolean neighbourCleared = level.m_8055_(neighbourStone).m_60795_();
            boolean westCold = !resident(level, west);
            for (BlockPos pos : List.of(interiorStone, edgeStone, neighbourStone)) {
                level.m_7731_(pos, Blocks.f_50016_.m_49966_(), FIXTURE_FLAGS);
            }
            owner.m_146870_();
            release(level, edge, 0);
            release(level, neighbour, 1);
            phase.set(2);
            helper.m_246336_(edgeCleared && neighbourCleared && westCold,
                "Once resident the crescent must cut the edge and the neighbour, still never the cold west; edge="
                    + edgeCleared + " neighbour=" + neighbourCleared + " westCold=" + westCold);
            log("skySplittingMega", startedAt, "cold chunks skipped, resident terrain cut");
            helper.m_177412_();
        });
    }

    /**
     * Builds a fresh aura on each call so no state carries over between phases: roll 0, direction
     * +z, and an external barrier half a block ahead of the origin. Only the sweep is timed, in
     * nanoseconds; the aura is removed afterwards.
     */
    private static long sweepOnce(ServerLevel level, Zombie owner, Vec3 origin) {
        SkySplittingSwordAuraEntity aura = new SkySplittingSwordAuraEntity(
            level, owner, origin, new Vec3(0.0D, 0.0D, 1.0D), true);
        aura.setRollForGameTest(0.0F);
        long start = System.nanoTime();
        aura.sweepUntilExternalBarrier(level, origin.m_82520_(0.0D, 0.0D, 0.5D));
        long elapsed = System.nanoTime() - start;
        aura.m_146870_();
        return elapsed;
    }

    /** 佛火莲花爆炸的地形处理：不加载冷邻区，驻留后照常开凿。*/
    @GameTest(
        templateNamespace = "teldavo_cultivation",
        m_177046_ = "sect_cleanup_empty",
        m_177043_ = BATCH,
        m_177047_ = 2L,
        m_177042_ = TICK_BACKSTOP
    )
    public static void buddhaFireLotusTerrainSkipsColdNeighbourChunks(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        ChunkPos edge = LOTUS_EDGE;
        ChunkPos neighbour = east(edge);
        ChunkPos west = west(edge);
        helper.m_246336_(!resident(level, edge) && !resident(level, neighbour),
            "Both reserved lotus chunks must start truly unloaded");
        Zombie caster = fixtureHusk(helper, level, "lotus caster");
        hold(level, edge, 0);
        // The lotus uses the self-destruct layout with tighter offsets: interiorStone three blocks
        // off the centre, and neighbourStone two beyond edgeStone.
        BlockPos centerBlock = new BlockPos(edge.m_45608_() - 2, CELL_Y, edge.m_45605_() + 8);
        Vec3 center = Vec3.m_82512_(centerBlock);
        BlockPos interiorStone = centerBlock.m_122025_(3);
        BlockPos edgeStone = new BlockPos(edge.m_45608_(), CELL_Y, centerBlock.m_123343_());
        BlockPos neighbourStone = edgeStone.m_122030_(2);
        AtomicInteger phase = new AtomicInteger();
        long startedAt = System.nanoTime();
        helper.m_177423_(() -> {
            if (phase.get() == 0) {
                if (!resident(level, edge)) {
                    failAfterWallClock(helper, startedAt, "edge chunk " + edge + " never became resident");
                    return;
                }
                helper.m_246336_(!resident(level, neighbour),
                    "A distance-0 ticket must leave the east neighbour non-resident");
                level.m_7731_(interiorStone, Blocks.f_50069_.m_49966_(), FIXTURE_FLAGS);
                level.m_7731_(edgeStone, Blocks.f_50069_.m_49966_(), FIXTURE_FLAGS);
                // Both phases pass identical arguments, so the only difference between the two
                // blasts is whether the neighbour is resident.
                BuddhaFireLotusExplosionHandler.explode(level, caster, caster, center,
                    40.0F, 8.0F, 100, 0, false, false);
                boolean neighbourCold = !resident(level, neighbour);
                boolean westCold = !resident(level, west);
                helper.m_246336_(neighbourCold && westCold,
                    "The lotus terrain pass must not load cold neighbours; neighbourCold=" + neighbourCold
                        + " westCold=" + westCold);
                helper.m_246336_(level.m_8055_(interiorStone).m_60795_()
                        && level.m_8055_(edgeStone).m_60713_(Blocks.f_50069_),
                    "Resident interior terrain is carved, the cell beside the cold chunk is left intact");
                hold(level, neighbour, 1);
                phase.set(1);
                return;
            }
            if (phase.get() != 1) {
                return;
            }
            if (!squareResident(level, neighbour)) {
                failAfterWallClock(helper, startedAt, "the 3x3 around " + neighbour + " never became resident");
                return;
            }
            level.m_7731_(neighbourStone, Blocks.f_50069_.m_49966_(), FIXTURE_FLAGS);
            BuddhaFireLotusExplosionHandler.explode(level, caster, caster, center,
                40.0F, 8.0F, 100, 0, false, false);
            boolean edgeCleared = level.m_8055_(edgeStone).m_60795_();
            boolean neighbourCleared = level.m_8055_(neighbourStone).m_60795_();
            boolean westCold = !resident(level, west);
            // Runtime lotus state within 80 blocks of the centre is cleared before the blocks, so
            // nothing from this blast carries into later tests.
            BuddhaFireLotusExplosionHandler.clearRuntimeInArea(level, center, 80.0D);
            // With 6 and 3 this covers 13 by 13 columns, 7 layers each, skipping non-resident
            // chunks.
            clearBox(level, centerBlock, 6, 3);
            caster.m_146870_();
            release(level, edge, 0);
            release(level, neighbour, 1);
            phase.set(2);
            helper.m_246336_(edgeCleared && neighbourCleared && westCold,
                "Once resident the lotus must carve the edge and the neighbour, still never the cold west; edge="
                    + edgeCleared + " neighbour=" + neighbourCleared + " westCold=" + westCold);
            log("buddhaFireLotus", startedAt, "isLoaded window closed, cold chunks untouched");
            helper.m_177412_();
        });
    }

    /** 时间停滞快照恢复：边缘格等待邻区驻留，未改动的容器不被重复写回。*/
    @GameTest(
        templateNamespace = "teldavo_cultivation",
        m_177046_ = "sect_cleanup_empty",
        m_177043_ = BATCH,
        m_177047_ = 2L,
        m_177042_ = TICK_BACKSTOP
    )
    public static void timeStasisRestoreGatesNeighboursAndSkipsUnchangedContainers(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        ChunkPos edge = STASIS_EDGE;
        ChunkPos neighbour = east(edge);
        helper.m_246336_(!resident(level, edge) && !resident(level, neighbour),
            "Both reserved stasis chunks must start truly unloaded");
        hold(level, edge, 0);
        int z = edge.m_45605_() + 8;
        // edgeWire is on the border column and interiorWire seven blocks back. The centre, 3.5
        // back, is 4 blocks from edgeWire, 3 from interiorWire and 5 from the chest, all inside
        // the radius-8 snapshot.
        BlockPos edgeWire = new BlockPos(edge.m_45608_(), CELL_Y, z);
        BlockPos interiorWire = new BlockPos(edge.m_45608_() - 7, CELL_Y, z);
        BlockPos chest = new BlockPos(edge.m_45608_() - 7, CELL_Y, z - 4);
        Vec3 center = new Vec3(edge.m_45608_() - 3.5D, CELL_Y + 0.5D, z + 0.5D);
        BlockState wire = Blocks.f_50088_.m_49966_();
        AtomicInteger phase = new AtomicInteger();
        // A one-slot array lets the lambda keep the snapshot captured in phase 0 for the restore
        // in phase 1.
        Object[] domain = new Object[1];
        long startedAt = System.nanoTime();
        helper.m_177423_(() -> {
            if (phase.get() == 0) {
                if (!resident(level, edge)) {
                    failAfterWallClock(helper, startedAt, "edge chunk " + edge + " never became resident");
                    return;
                }
                helper.m_246336_(!resident(level, neighbour),
                    "A distance-0 ticket must leave the east neighbour non-resident");
                // 直接写入区块段，不触发方块更新。
                LevelChunk chunk = level.m_7726_().m_7131_(edge.f_45578_, edge.f_45579_);
                rawSet(chunk, edgeWire.m_7495_(), Blocks.f_50069_.m_49966_());
                rawSet(chunk, interiorWire.m_7495_(), Blocks.f_50069_.m_49966_());
                rawSet(chunk, edgeWire, wire);
                rawSet(chunk, interiorWire, wire);
                // The chest is emptied and placed again, then slot 0 gets three of the probe item,
                // the frozen contents the later checks compare against.
                clearContainer(level, chest);
                level.m_7731_(chest, Blocks.f_50087_.m_49966_(), FIXTURE_FLAGS);
                BlockEntity chestEntity = level.m_7702_(chest);
                if (chestEntity instanceof Container container) {
                    container.m_6836_(0, new ItemStack(Items.f_42398_, 3));
                }
                // The snapshot is taken with both wires present; removing them right after gives
                // the restore two cells to put back.
                domain[0] = TimeStasisHandler.captureDomainSnapshotForGameTest(level, center, 8.0D);
                rawSet(chunk, edgeWire, Blocks.f_50016_.m_49966_());
                rawSet(chunk, interiorWire, Blocks.f_50016_.m_49966_());
                long start = System.nanoTime();
                // The restore must report at least three snapshots, finish within 50 ms and leave
                // the neighbour cold.
                int snapshots = TimeStasisHandler.restoreDomainSnapshotForGameTest(level, domain[0]);
                long elapsed = System.nanoTime() - start;
                boolean neighbourCold = !resident(level, neighbour);
                helper.m_246336_(snapshots >= 3 && neighbourCold && elapsed < NON_BLOCKING_CALL_BUDGET_NANOS,
                    "Restoring beside a cold neighbour must neither block nor load it; snapshots="
                        + snapshots + " neighbourCold=" + neighbourCold + " ms=" + (elapsed / 1_000_000L));
                helper.m_246336_(level.m_8055_(interiorWire).m_60713_(Blocks.f_50088_)
                        && level.m_8055_(edgeWire).m_60795_(),
                    "The interior snapshot is restored, the edge snapshot waits for its neighbour");
                // 清除区块的未保存标记后再恢复一次：未改动的箱子不得被重新写回并标脏。
                chunk.m_8092_(false);
                // The chest still matches the snapshot, so after this restore the chunk must not
                // be marked unsaved again.
                TimeStasisHandler.restoreDomainSnapshotForGameTest(level, domain[0]);
                helper.m_246336_(!chunk.m_6344_(),
                    "An unchanged container snapshot must not be reloaded and setChanged every tick");
                // Replacing slot 0 makes the chest differ from the snapshot; the restore below
                // must then put the three items back.
                BlockEntity reloadedEntity = level.m_7702_(chest);
                if (reloadedEntity instanceof Container container) {
                    container.m_6836_(0, ItemStack.f_41583_);
                }
                TimeStasisHandler.restoreDomainSnapshotForGameTest(level, domain[0]);
                helper.m_246336_(countItem(level, chest, new ItemStack(Items.f_42398_)) == 3,
                    "A changed container must still be restored to its frozen contents");
                hold(level, neighbour, 1);
                phase.set(1);
                return;
            }
            if (phase.get() != 1) {
                return;
            }
            if (!squareResident(level, neighbour)) {
                failAfterWallClock(helper, startedAt, "the 3x3 around " + neighbour + " never became resident");
                return;
            }
            // With the neighbour's 3x3 resident, the edge wire held back in phase 0 must now be
            // restored.
            TimeStasisHandler.restoreDomainSnapshotForGameTest(level, domain[0]);
            boolean edgeRestored = level.m_8055_(edgeWire).m_60713_(Blocks.f_50088_);
            clearContainer(level, chest);
            for (BlockPos pos : List.of(edgeWire, interiorWire, chest, edgeWire.m_7495_(), interiorWire.m_7495_())) {
                level.m_7731_(pos, Blocks.f_50016_.m_49966_(), FIXTURE_FLAGS);
            }
            release(level, edge, 0);
            release(level, neighbour, 1);
            phase.set(2);
            helper.m_246336_(edgeRestored,
                "Once the neighbour is resident the edge snapshot must be restored");
            log("timeStasisRestore", startedAt, "edge waited, unchanged chest untouched, all restored after");
            helper.m_177412_();
        });
    }

    /** 奈何桥紧急落点的区块闸门须覆盖写半径及其外扩一格的方块更新。*/
    @GameTest(
        templateNamespace = "teldavo_cultivation",
        m_177046_ = "sect_cleanup_empty",
        m_177043_ = BATCH,
        m_177042_ = 40
    )
    public static void naiheEmergencyLandingGateCoversShapeUpdateRing(GameTestHelper helper) {
        // The gate must cover every cell within this write radius (a full square, not a circle)
        // plus the block-update ring one cell beyond.
        int write = NaiheBridgeBuilder.emergencyLandingWriteRadiusForGameTest();
        // 全表：区块内 256 个落点 × 写半径内所有格 × 五个方块更新偏移，任一 chunk 未过闸即漏覆盖。
        int base = -1_000_000;
        for (int localX = 0; localX < 16; localX++) {
            for (int localZ = 0; localZ < 16; localZ++) {
                int x = base + localX;
                int z = base + localZ;
                Set<Long> gate = new HashSet<>();
                for (ChunkPos chunk : NaiheBridgeBuilder.emergencyLandingGateChunks(x, z)) {
                    gate.add(chunk.m_45588_());
                }
                for (int dx = -write; dx <= write; dx++) {
                    for (int dz = -write; dz <= write; dz++) {
                        // Each written cell together with its four orthogonal neighbours, the
                        // cells its shape updates reach.
                        int[][] cells = {{dx, dz}, {dx + 1, dz}, {dx - 1, dz}, {dx, dz + 1}, {dx, dz - 1}};
                        for (int[] cell : cells) {
                            // >> 4 rounds toward negative infinity, so cells west of the base fall
                            // in the right chunk: base - 1 gives chunk -62,501, not -62,500.
                            long key = ChunkPos.m_45589_((x + cell[0]) >> 4, (z + cell[1]) >> 4);
                            if (!gate.contains(key)) {
                                helper.m_177284_("Emergency landing gate misses the shape-update chunk of offset ("
                                    + cell[0] + "," + cell[1] + ") at local (" + localX + "," + localZ + ")");
                                return;
                            }
                        }
                    }
                }
            }
        }
        // 平台延伸到区块内 local 15 时，其方块更新会到达下一个区块。
        List<ChunkPos> edgeGate = NaiheBridgeBuilder.emergencyLandingGateChunks(base + 13, base + 8);
        // A landing at local (13, 8) must also gate chunk (-62,499, -62,500), the next chunk east
        // of the base.
        helper.m_246336_(edgeGate.contains(new ChunkPos((base >> 4) + 1, base >> 4)),
            "A platform ending at local 15 must gate the next chunk (its shape updates reach local 16)");
        // The start time passed here is the current time, so the logged wallMs is about zero for
        // this synchronous test.
        log("naiheGate", System.nanoTime(), "gate covers write radius " + write + " + 1 for all 256 offsets");
        helper.m_177412_();
    }

    /** 宗门药田地块门禁含一格外扩：触及区块边缘的地块须等待邻区驻留。*/
    @GameTest(
        templateNamespace = "teldavo_cultivation",
        m_177046_ = "sect_cleanup_empty",
        m_177043_ = BATCH,
        m_177047_ = 2L,
        m_177042_ = TICK_BACKSTOP
    )
    public static void sectHerbalPlotGateIncludesOneBlockHalo(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        ChunkPos edge = HERBAL_EDGE;
        ChunkPos neighbour = east(edge);
        helper.m_246336_(!resident(level, edge) && !resident(level, neighbour),
            "Both reserved herbal chunks must start truly unloaded");
        hold(level, edge, 0);
        // edgePlot is three blocks in from the border column at y 64, and interiorPlot six blocks
        // in from the other x bound; both use the same extent argument 4.
        BlockPos edgePlot = new BlockPos(edge.m_45608_() - 3, 64, edge.m_45605_() + 6);
        BlockPos interiorPlot = new BlockPos(edge.m_45604_() + 6, 64, edge.m_45605_() + 6);
        AtomicInteger phase = new AtomicInteger();
        long startedAt = System.nanoTime();
        helper.m_177423_(() -> {
            if (phase.get() == 0) {
                if (!resident(level, edge)) {
                    failAfterWallClock(helper, startedAt, "edge chunk " + edge + " never became resident");
                    return;
                }
                // While the neighbour is cold, the plot near the border must stay closed and the
                // interior plot open.
                boolean edgeOpen = SectSavedData.isFarmPlotResidentForGameTest(level, edgePlot, 4);
                boolean interiorOpen = SectSavedData.isFarmPlotResidentForGameTest(level, interiorPlot, 4);
                boolean neighbourCold = !resident(level, neighbour);
                helper.m_246336_(!edgeOpen && interiorOpen && neighbourCold,
                    "A plot touching the chunk edge must wait for the neighbour; edge=" + edgeOpen
                        + " interior=" + interiorOpen + " neighbourCold=" + neighbourCold);
                hold(level, neighbour, 1);
                phase.set(1);
                return;
            }
            if (phase.get() != 1) {
                return;
            }
            if (!squareResident(level, neighbour)) {
                failAfterWallClock(helper, startedAt, "the 3x3 around " + neighbour + " never became resident");
                return;
            }
            boolean edgeOpen = SectSavedData.isFarmPlotResidentForGameTest(level, edgePlot, 4);
            release(level, edge, 0);
            release(level, neighbour, 1);
            phase.set(2);
            helper.m_246336_(edgeOpen, "Once the neighbour is resident the edge plot must open");
            log("herbalPlotGate", startedAt, "edge plot waited for its neighbour");
            helper.m_177412_();
        });
    }

    /**
     * 内界重置的区块预取须覆盖重置半径内所有格及其正交方块更新所触及的区块。
     */
    @GameTest(
        templateNamespace = "teldavo_cultivation",
        m_177046_ = "sect_cleanup_empty",
        m_177043_ = BATCH,
        m_177042_ = 40
    )
    public static void innerWorldResetPrefetchCoversShapeUpdateRing(GameTestHelper helper) {
        int radius = InnerWorldTrialManager.resetRadiusForGameTest();
        // The origins fall at local x 0, 7 and 15 (200,007 is 12,500 × 16 + 7; -100,001 lies in
        // chunk -6,251, whose first block is -100,016) and at local z 0, 15 and 15. Both chunk
        // corners and mid-chunk points are covered.
        int[][] origins = {{100_000, 100_000}, {200_007, -99_985}, {-100_001, 300_015}};
        for (int[] origin : origins) {
            int originX = origin[0];
            int originZ = origin[1];
            Set<Long> prefetch = new HashSet<>();
            for (long key : InnerWorldTrialManager.resetPrefetchChunksForGameTest(originX, originZ)) {
                prefetch.add(key);
            }
            for (int dx = -radius; dx <= radius; dx++) {
                for (int dz = -radius; dz <= radius; dz++) {
                    // Only cells inside the circle of the reset radius count, though their ring
                    // neighbours may fall just outside it.
                    if (dx * dx + dz * dz > radius * radius) {
                        continue;
                    }
                    int[][] cells = {{dx, dz}, {dx + 1, dz}, {dx - 1, dz}, {dx, dz + 1}, {dx, dz - 1}};
                    for (int[] cell : cells) {
                        long key = ChunkPos.m_45589_((originX + cell[0]) >> 4, (originZ + cell[1]) >> 4);
                        if (!prefetch.contains(key)) {
                            helper.m_177284_("Inner-world reset prefetch misses the chunk of ("
                                + (originX + cell[0]) + "," + (originZ + cell[1]) + ")");
                            return;
                        }
                    }
                }
            }
        }
        // 100,000 is 6,250 × 16, so this origin sits on a chunk corner. Any cell radius + 1 to the
        // west or north then lies in chunk 6,249, one step outside.
        long[] cellCenter = InnerWorldTrialManager.resetPrefetchChunksForGameTest(100_000, 100_000);
        Set<Long> keys = new HashSet<>();
        for (long key : cellCenter) {
            keys.add(key);
        }
        // 格子中心踩在 chunk 角上时，西向/北向边缘更新所在的区块必须被预取。
        helper.m_246336_(keys.contains(ChunkPos.m_45589_((100_000 - radius - 1) >> 4, 100_000 >> 4))
                && keys.contains(ChunkPos.m_45589_(100_000 >> 4, (100_000 - radius - 1) >> 4)),
            "A cell centred on a chunk corner must prefetch the west/north ring chunk its edge updates touch");
        // The start time passed here is the current time, as in the gate test, so wallMs is about
        // zero.
        log("innerWorldPrefetch", System.nanoTime(), "prefetch=" + cellCenter.length + " chunks");
        helper.m_177412_();
    }

    // ==================== 工具 ====================

    private static void log(String test, long startedAt, String detail) {
        // Logs a PASS line with the wall time in milliseconds since startedAt, after each test's
        // checks have passed.
        TeldavoCultivationMod.LOGGER.info("[S2FIX-02972] {} PASS wallMs={} {}",
            test, (System.nanoTime() - startedAt) / 1_000_000L, detail);
    }

    /**
     * Does nothing until 240 s have passed since startedAt; after that each call fails the test,
     * appending the limit in seconds (240).
     */
    private static void failAfterWallClock(GameTestHelper helper, long startedAt, String what) {
        if (System.nanoTime() - startedAt > WALL_CLOCK_LIMIT_NANOS) {
            helper.m_177284_(what + " within " + (WALL_CLOCK_LIMIT_NANOS / 1_000_000_000L) + " s wall clock");
        }
    }

    /**
     * Spawns at structure-relative (3, 3, 3) through the shared fixture helper and sets two
     * boolean flags on the mob before returning it.
     */
    private static Zombie fixtureHusk(GameTestHelper helper, ServerLevel level, String label) {
        Zombie husk = FlameDashGameTestFixtures.spawnHusk(helper, level, new BlockPos(3, 3, 3), label);
        husk.m_20331_(true);
        husk.m_20242_(true);
        return husk;
    }

    /**
     * Writes straight into the chunk section without block updates. For y 300 the section index
     * comes from the chunk and the in-section y is 300 & 15 = 12; negative x works too, since -17
     * & 15 = 15. The chunk is then marked unsaved.
     */
    private static void rawSet(LevelChunk chunk, BlockPos pos, BlockState state) {
        LevelChunkSection section = chunk.m_183278_(chunk.m_151564_(pos.m_123342_()));
        section.m_62991_(pos.m_123341_() & 15, pos.m_123342_() & 15, pos.m_123343_() & 15, state, false);
        chunk.m_8092_(true);
    }

    /**
     * Clears height cells upward from bottom, writing only to cells that are not already air.
     */
    private static void clearColumn(ServerLevel level, BlockPos bottom, int height) {
        for (int dy = 0; dy < height; dy++) {
            BlockPos pos = bottom.m_6630_(dy);
            if (!level.m_8055_(pos).m_60795_()) {
                level.m_7731_(pos, Blocks.f_50016_.m_49966_(), FIXTURE_FLAGS);
            }
        }
    }

    /** 跳过未驻留的 chunk，避免清理时把它加载进来。*/
    private static void clearBox(ServerLevel level, BlockPos center, int horizontal, int vertical) {
        // Each column's chunk is checked before touching any block in that column, so chunks
        // outside the test's tickets stay unloaded. Containers are emptied before their block is
        // replaced.
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        for (int x = center.m_123341_() - horizontal; x <= center.m_123341_() + horizontal; x++) {
            for (int z = center.m_123343_() - horizontal; z <= center.m_123343_() + horizontal; z++) {
                if (level.m_7726_().m_7131_(x >> 4, z >> 4) == null) {
                    continue;
                }
                for (int y = center.m_123342_() - vertical; y <= center.m_123342_() + vertical; y++) {
                    cursor.m_122178_(x, y, z);
                    if (!level.m_8055_(cursor).m_60795_()) {
                        clearContainer(level, cursor);
                        level.m_7731_(cursor, Blocks.f_50016_.m_49966_(), FIXTURE_FLAGS);
                    }
                }
            }
        }
    }

    /** 清空容器物品，避免移除方块时掉落。*/
    private static void clearContainer(ServerLevel level, BlockPos pos) {
        // Any block entity that is not a Container is left alone.
        BlockEntity blockEntity = level.m_7702_(pos);
        if (blockEntity instanceof Container container) {
            container.m_6211_();
        }
    }

    /**
     * Sums stack sizes over every slot whose stack matches the probe under the ItemStack
     * comparison. Returns 0 when no container is at pos, and 0 for an empty chest.
     */
    private static int countItem(ServerLevel level, BlockPos pos, ItemStack probe) {
        if (!(level.m_7702_(pos) instanceof Container container)) {
            return 0;
        }
        int count = 0;
        for (int slot = 0; slot < container.m_6643_(); slot++) {
            ItemStack stack = container.m_8020_(slot);
            if (ItemStack.m_41656_(stack, probe)) {
                count += stack.m_41613_();
            }
        }
        return count;
    }

    /**
     * Uses the same lookup clearBox relies on to avoid loading, so checking residency next to a
     * cold chunk does not itself bring it in.
     */
    private static boolean resident(ServerLevel level, ChunkPos chunk) {
        return level.m_7726_().m_7131_(chunk.f_45578_, chunk.f_45579_) != null;
    }

    /**
     * True only when all nine chunks of the 3x3 around center are present; returns false at the
     * first missing one.
     */
    private static boolean squareResident(ServerLevel level, ChunkPos center) {
        for (int dx = -1; dx <= 1; dx++) {
            for (int dz = -1; dz <= 1; dz++) {
                if (level.m_7726_().m_7131_(center.f_45578_ + dx, center.f_45579_ + dz) == null) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Adds a HOLD ticket at the given distance; 0 keeps one chunk resident, and 1 is what the
     * tests wait on to make the surrounding 3x3 resident.
     */
    private static void hold(ServerLevel level, ChunkPos chunk, int distance) {
        level.m_7726_().m_8387_(HOLD, chunk, distance, chunk);
    }

    /**
     * Must use the distance the chunk was held with.
     */
    private static void release(ServerLevel level, ChunkPos chunk, int distance) {
        level.m_7726_().m_8438_(HOLD, chunk, distance, chunk);
    }

    /**
     * One chunk toward positive x on the same row; every test treats this chunk as the cold
     * neighbour.
     */
    private static ChunkPos east(ChunkPos chunk) {
        return new ChunkPos(chunk.f_45578_ + 1, chunk.f_45579_);
    }

    /**
     * One chunk toward negative x on the same row. No test tickets it, so it serves as a control
     * that must stay cold.
     */
    private static ChunkPos west(ChunkPos chunk) {
        return new ChunkPos(chunk.f_45578_ - 1, chunk.f_45579_);
    }
}
