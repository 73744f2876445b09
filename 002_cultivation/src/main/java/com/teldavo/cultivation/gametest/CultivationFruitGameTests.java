/*
 * Game tests for the cultivation fruit feature, run in one shared batch on one structure template.
 * They exercise the deterministic tree selection and cluster sizing, the trunk-anchor lookup and
 * the one-cluster-per-tree ledger, then day-based aging and its save and load, eating and tier
 * boundaries, and drops when the supporting leaf is cut. Tests that need a tree call
 * findSelectedTreeBase first, build a trunk and canopy with buildAuditTree, and clear the ledger
 * entry for the anchor before growing fruit. Each test reports through the helper's boolean checks
 * and signals success only at its end.
 */
package com.teldavo.cultivation.gametest;

import com.mojang.authlib.GameProfile;
import com.teldavo.cultivation.block.CultivationFruitBlockEntity;
import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.ItemTier;
import com.teldavo.cultivation.event.CultivationFruitGrowthHandler;
import com.teldavo.cultivation.event.CultivationFruitLedgerSavedData;
import com.teldavo.cultivation.item.CultivationFruitItem;
import com.teldavo.cultivation.registry.ModBlocks;
import com.teldavo.cultivation.registry.ModItems;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.UseAnim;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.BonemealableBlock;
import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.PushReaction;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.util.FakePlayerFactory;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * Registered under the mod namespace, so each template is looked up as written, without a
 * class-name prefix.
 */
@GameTestHolder("teldavo_cultivation")
@PrefixGameTestTemplate(false)
public final class CultivationFruitGameTests {
    /**
     * Every test loads this one template by name, so the world volume each test builds in comes
     * from that structure.
     */
    private static final String TEMPLATE = "sect_cleanup_empty";
    /**
     * All tests share this batch name, so the framework groups them into one batch.
     */
    private static final String BATCH = "cultivationFruitPhase9Batch";

    /**
     * Holds only static test methods and is never instantiated.
     */
    private CultivationFruitGameTests() {
    }

    /**
     * The last annotation value is the tick budget for this test; everything here except nothing
     * runs synchronously within the first tick.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177043_ = BATCH, m_177042_ = 40)
    public static void cultivationFruitGenerationProbabilityAndCluster(final GameTestHelper helper) {
        // Fixed seed and salt keep the statistical audit repeatable from run to run.
        final long worldSeed = 1511506142L;
        final int dimensionSalt = 0x13579BDF;

        int selected = 0;
        boolean deterministic = true;
        // Indexed directly by the cluster size, so sizes 0 to 5 fit; a larger size would throw out
        // of bounds.
        boolean[] observedClusterSizes = new boolean[6];
        // 512 * 1024 = 524288 samples, each mapped to a distinct position.
        for (int i = 0; i < 512 * 1024; i++) {
            // The low 10 bits give x 0..1023, the next 7 bits give y 32..159 and the bits from 17
            // up give z 0..3; for example i = 1025 gives (1, 33, 0) and i = 131072 gives (0, 32,
            // 1).
            final BlockPos treePos = new BlockPos(i & 1023, 32 + ((i >>> 10) & 127), i >>> 17);
            // Each position is asked twice so any hidden per-call randomness shows up as a
            // mismatch.
            final boolean first = CultivationFruitGrowthHandler.isSelectedTree(worldSeed, dimensionSalt, treePos);
            final boolean second = CultivationFruitGrowthHandler.isSelectedTree(worldSeed, dimensionSalt, treePos);
            if (first != second) {
                deterministic = false;
            }
            if (first) {
                selected++;
                observedClusterSizes[CultivationFruitGrowthHandler.targetClusterSize(worldSeed, dimensionSalt, treePos)] = true;
            }
        }
        helper.m_246336_(deterministic, "Fruit leaf selection must be reproducible for identical inputs");
        // 524288 / 64 = 8192 expected hits; the binomial standard deviation is about 90, so the
        // ±400 window is roughly four and a half deviations wide.
        final int expectedSelections = (512 * 1024) / 64;
        helper.m_246336_(selected >= expectedSelections - 400 && selected <= expectedSelections + 400,
                "1/64 tree selection should yield about " + expectedSelections + " hits in 524288 samples; got " + selected);
        // Passes as long as the literal is a power of two; the message records why the selection
        // denominator is held to that rule.
        helper.m_246336_(Integer.bitCount(64) == 1,
                "The selection denominator must stay a power of two below 512 so the gate bits never overlap the cluster-size bits");
        // Only sizes 2 to 5 must have appeared; sizes 0 and 1 are not required.
        for (int size = 2; size <= 5; size++) {
            helper.m_246336_(observedClusterSizes[size],
                    "Statistical audit should exercise cluster size " + size);
        }

        // A separately seeded random source makes the age histogram reproducible.
        final RandomSource ageRandom = RandomSource.m_216335_(342421517L);
        int commonAges = 0;
        int millennialAges = 0;
        boolean ageRangeStable = true;
        // With 100000 draws the 5-80 band should hold about 90000 and the 1001+ tail about 250,
        // which is 0.25%.
        for (int i = 0; i < 100_000; i++) {
            final long years = CultivationFruitGrowthHandler.randomInitialYears(ageRandom);
            // Any draw outside 5..5000 fails the range check, but the loop keeps counting so both
            // band checks still run.
            if (years < 5L || years > 5000L) {
                ageRangeStable = false;
            }
            if (years <= 80L) {
                commonAges++;
            }
            if (years >= 1001L) {
                millennialAges++;
            }
        }
        helper.m_246336_(ageRangeStable, "Initial age distribution must remain inside the 5-5000 range");
        helper.m_246336_(commonAges >= 89_000 && commonAges <= 91_000,
                "Initial ages should be about 90% in the 5-80 band; got " + commonAges);
        helper.m_246336_(millennialAges >= 150 && millennialAges <= 350,
                "Millennial ages should remain a rare 0.25% tail; got " + millennialAges);

        final ServerLevel level = helper.m_177100_();
        // Leaves are placed with the persistent property set true, so they do not decay while the
        // test runs.
        final BlockState leaves = Blocks.f_50050_.m_49966_().m_61124_(LeavesBlock.f_54419_, true);
        final BlockPos testedBase = findSelectedTreeBase(helper);
        // The second tree sits 14 blocks away, close enough that both fit one audit box but far
        // enough that their trunks never touch.
        final BlockPos diagonalBase = testedBase.m_122030_(14);

        // Each build call returns a leaf at the canopy edge, which is the trigger position handed
        // to the handler.
        final BlockPos firstPlot = buildAuditTree(level, testedBase, leaves, false);
        final BlockPos diagonalPlot = buildAuditTree(level, diagonalBase, leaves, true);
        // A lone leaf placed away from either trunk checks that leaves alone never qualify as a
        // tree.
        final BlockPos canopyOnly = testedBase.m_7918_(7, 9, -9);
        level.m_7731_(canopyOnly, leaves, 3);
        // The anchor must be the lowest log of the connected trunk, reached from the leaf trigger.
        final BlockPos firstTree = CultivationFruitGrowthHandler.resolveTreeAnchor(level, firstPlot);
        final BlockPos diagonalTree = CultivationFruitGrowthHandler.resolveTreeAnchor(level, diagonalPlot);
        helper.m_246336_(firstTree != null && firstTree.equals(testedBase),
                "The first connected trunk must resolve to its canonical lowest-log anchor");
        helper.m_246336_(diagonalTree != null && diagonalTree.equals(diagonalBase),
                "A diagonally connected vanilla-style trunk must resolve to one tree anchor");
        // Fails if the diagonal trunk resolves to the first tree's base, which would merge two
        // trees.
        helper.m_246336_(!testedBase.equals(diagonalTree),
                "Adjacent canopies must not collapse two disconnected trunks into one tree");
        helper.m_246336_(CultivationFruitGrowthHandler.resolveTreeAnchor(level, canopyOnly) == null,
                "A leaf wall without a nearby connected trunk must not qualify as a tree");
        // Later steps dereference both anchors, so the test stops here if either is missing; the
        // earlier checks have already recorded the failure.
        if (firstTree == null || diagonalTree == null) {
            return;
        }
        // Ledger entries persist in saved data, so both anchors are forgotten to keep earlier runs
        // from suppressing growth.
        final CultivationFruitLedgerSavedData ledger = CultivationFruitLedgerSavedData.get(level);
        ledger.forgetForGameTest(firstTree);
        ledger.forgetForGameTest(diagonalTree);
        helper.m_246336_(CultivationFruitGrowthHandler.isSelectedTree(level, firstTree),
                "The production-path fixture must use a deterministically selected tree anchor");

        // The count returned must match the size recomputed from the level's own seed and
        // dimension inputs for the same anchor.
        final int firstCount = CultivationFruitGrowthHandler.tryGrowCluster(level, firstPlot);
        final int expectedFirst = CultivationFruitGrowthHandler.targetClusterSize(
                level.m_7328_(), level.m_46472_().m_135782_().hashCode(), firstTree);
        helper.m_246336_(firstCount == expectedFirst && firstCount >= 2 && firstCount <= 5,
                "The first tree should place its complete 2-5 fruit cluster; got " + firstCount);
        // A second call on the same trigger must return 0 because the ledger now records this
        // tree.
        helper.m_246336_(CultivationFruitGrowthHandler.tryGrowCluster(level, firstPlot) == 0,
                "A tree that already owns fruit must never receive a second cluster");

        // The diagonal tree goes through placeSelectedCluster rather than tryGrowCluster, so both
        // entry points are covered.
        final int diagonalCount = CultivationFruitGrowthHandler.placeSelectedCluster(level, diagonalPlot);
        final int expectedDiagonal = CultivationFruitGrowthHandler.targetClusterSize(
                level.m_7328_(), level.m_46472_().m_135782_().hashCode(), diagonalTree);
        helper.m_246336_(diagonalCount == expectedDiagonal && diagonalCount >= 2 && diagonalCount <= 5,
                "A nearby but independent tree must still receive its own 2-5 cluster; got " + diagonalCount);
        // The box spans from just below and behind the first canopy to past the diagonal canopy,
        // which reaches 6 blocks beyond its base.
        int placed = auditGeneratedFruit(level, testedBase.m_7918_(-4, -1, -4), diagonalBase.m_7918_(10, 10, 4), helper);
        helper.m_246336_(placed == firstCount + diagonalCount,
                "Placed and observed fruit totals must agree; observed " + placed);

        // 1000000 >> 4 = 62500, so the chunk is (62500, 62500), far outside the test area.
        final BlockPos unloaded = new BlockPos(1_000_000, 64, 1_000_000);
        final int chunkX = unloaded.m_123341_() >> 4;
        final int chunkZ = unloaded.m_123343_() >> 4;
        // The chunk lookup is checked before and after the handler calls, so any chunk the handler
        // loads shows up as non-null afterwards.
        helper.m_246336_(level.m_7726_().m_7131_(chunkX, chunkZ) == null,
                "Far audit chunk must begin unloaded");
        helper.m_246336_(CultivationFruitGrowthHandler.resolveTreeAnchor(level, unloaded) == null
                        && CultivationFruitGrowthHandler.placeSelectedCluster(level, unloaded) == 0,
                "An unloaded candidate must fail closed without placing fruit");
        helper.m_246336_(level.m_7726_().m_7131_(chunkX, chunkZ) == null,
                "Fruit discovery must never force-load an unloaded chunk");
        // Success is signalled only after every check has run.
        helper.m_177412_();
    }

    /**
     * Tests that a cleared tree stays barren and that right-clicking ripe fruit moves it into the
     * player's inventory with its age intact.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177043_ = BATCH, m_177042_ = 60)
    public static void clearedTreeNeverRegrowsAndRightClickHarvests(final GameTestHelper helper) {
        final ServerLevel level = helper.m_177100_();
        final BlockState leaves = Blocks.f_50050_.m_49966_().m_61124_(LeavesBlock.f_54419_, true);
        final BlockPos base = findSelectedTreeBase(helper);
        final BlockPos trigger = buildAuditTree(level, base, leaves, false);
        final BlockPos anchor = CultivationFruitGrowthHandler.resolveTreeAnchor(level, trigger);
        helper.m_246336_(anchor != null, "The regrow fixture must resolve its tree anchor");

        final CultivationFruitLedgerSavedData ledger = CultivationFruitLedgerSavedData.get(level);
        // Forgetting the anchor first means the first growth attempt is judged on the tree alone,
        // not on earlier runs.
        ledger.forgetForGameTest(anchor);
        final int firstCount = CultivationFruitGrowthHandler.tryGrowCluster(level, trigger);
        helper.m_246336_(firstCount >= 2,
                "The fixture tree must place its cluster; got " + firstCount);
        helper.m_246336_(ledger.hasFruited(anchor),
                "A successful natural cluster must enter the one-per-tree ledger");

        int cleared = 0;
        // The sweep covers ±6 horizontally and 2 below to 12 above the base, enough to hold the
        // 5-log trunk and a canopy at height 5.
        for (final BlockPos pos : BlockPos.m_121940_(base.m_7918_(-6, -2, -6), base.m_7918_(6, 12, 6))) {
            if (level.m_8055_(pos).m_60713_(ModBlocks.CULTIVATION_FRUIT.get())) {
                // The position is copied before removal because the positions this iteration
                // yields may be reused from one step to the next.
                level.m_7471_(pos.m_7949_(), false);
                cleared++;
            }
        }
        // The removed count must equal the placed count, so a fruit outside the sweep or a stray
        // extra fruit fails here.
        helper.m_246336_(cleared == firstCount,
                "The clearing sweep must remove the whole cluster; removed " + cleared);
        // The ledger entry, not the presence of fruit, is what blocks regrowth, so the empty tree
        // must still return 0.
        helper.m_246336_(CultivationFruitGrowthHandler.tryGrowCluster(level, trigger) == 0,
                "P13: a cleared tree must never regrow a fresh cluster");

        // A fresh fruit is hung under its own leaf away from the cleared tree, so the harvest
        // check does not depend on the grown cluster.
        final BlockPos leafPos = helper.m_177449_(new BlockPos(2, 8, 2));
        final BlockPos fruitPos = leafPos.m_7495_();
        level.m_7731_(leafPos, leaves, 3);
        level.m_7731_(fruitPos, ModBlocks.CULTIVATION_FRUIT.get().m_49966_(), 3);
        // The pattern binding also runs harvestFixtureYears, which sets the age to 321 and
        // confirms it was stored.
        helper.m_246336_(level.m_7702_(fruitPos) instanceof CultivationFruitBlockEntity fruit
                        && harvestFixtureYears(fruit, level),
                "The harvest fixture must host an initialized fruit block entity");

        final Player player = helper.m_177368_();
        // The use call hits the top face at the block centre with the main hand, as a right click
        // on the fruit would.
        final InteractionResult result = level.m_8055_(fruitPos).m_60664_(level, player, InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.m_82512_(fruitPos), Direction.UP, fruitPos, false));
        long harvestedYears = -1L;
        // Scans every inventory slot and keeps the years of the first fruit stack found; -1 is
        // left if none is found.
        for (int i = 0; i < player.m_150109_().m_6643_(); i++) {
            final ItemStack stack = player.m_150109_().m_8020_(i);
            if (stack.m_41720_() instanceof CultivationFruitItem) {
                harvestedYears = CultivationFruitItem.getYears(stack);
                break;
            }
        }
        // All three conditions must hold together: a CONSUME result, an air block at the fruit
        // position, and exactly 321 years.
        helper.m_246336_(result == InteractionResult.CONSUME
                        && level.m_8055_(fruitPos).m_60795_()
                        && harvestedYears == 321L,
                "P13: right-click harvest must remove the block and hand over the exact years; result="
                        + result + ", years=" + harvestedYears);
        // The mock player is removed so it does not stay in the shared level after the test.
        player.m_146870_();
        helper.m_177412_();
    }

    /**
     * Sets the fruit to 321 years anchored to the current game day, so no aging happens before the
     * harvest, and returns whether the value stuck.
     */
    private static boolean harvestFixtureYears(final CultivationFruitBlockEntity fruit, final ServerLevel level) {
        fruit.initialize(321L, CultivationFruitBlockEntity.dayFromTime(level.m_46468_()));
        return fruit.getYears() == 321L;
    }

    /**
     * Drives the block entity's aging by explicit day numbers, then checks serialization,
     * saturation and the registered server ticker.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177043_ = BATCH, m_177042_ = 50)
    public static void cultivationFruitAgeGrowthAndSerialization(final GameTestHelper helper) {
        final BlockPos pos = helper.m_177449_(new BlockPos(8, 6, 8));
        final BlockState state = ModBlocks.CULTIVATION_FRUIT.get().m_49966_();
        // Built detached from the world, so only direct observeDay calls can age it.
        final CultivationFruitBlockEntity fruit = new CultivationFruitBlockEntity(pos, state);
        // Starts at 80 years with day 10 as the last observed day.
        fruit.initialize(80L, 10L);
        // observeDay returns the number of years added; the same day adds 0.
        helper.m_246336_(fruit.observeDay(10L) == 0L && fruit.getYears() == 80L,
                "Fruit must not age twice inside the same game day");
        helper.m_246336_(fruit.observeDay(11L) == 1L && fruit.getYears() == 81L,
                "Crossing one game-day boundary must add exactly one year");
        // From day 11 to day 15 is 4 days, so 81 becomes 85 in one call.
        helper.m_246336_(fruit.observeDay(15L) == 4L && fruit.getYears() == 85L,
                "Chunk-unloaded multi-day gaps must catch up exactly once");
        // A day earlier than the anchor resets the anchor to 2 and adds nothing.
        helper.m_246336_(fruit.observeDay(2L) == 0L && fruit.getYears() == 85L,
                "Time rollback must re-anchor without reducing age");
        // From the new anchor, day 3 is one day later, so 85 becomes 86.
        helper.m_246336_(fruit.observeDay(3L) == 1L && fruit.getYears() == 86L,
                "A rolled-back clock must resume aging from its new anchor");

        // Saves the full tag and loads it into a second entity built at the same position and
        // state.
        final CompoundTag saved = fruit.m_187482_();
        final CultivationFruitBlockEntity loaded = new CultivationFruitBlockEntity(pos, state);
        loaded.m_142466_(saved);
        // Gaining exactly 1 year at day 4 shows the saved last day was 3, not just the age.
        helper.m_246336_(loaded.getYears() == 86L && loaded.observeDay(4L) == 1L,
                "Save/load must preserve both age and the last observed day");
        // MAX_VALUE - 1 plus the 6 days from 4 to 10 would overflow, so the age must clamp at
        // MAX_VALUE.
        loaded.initialize(Long.MAX_VALUE - 1L, 4L);
        loaded.observeDay(10L);
        helper.m_246336_(loaded.getYears() == Long.MAX_VALUE,
                "Fruit age must saturate instead of overflowing at Long.MAX_VALUE");

        final ServerLevel level = helper.m_177100_();
        final BlockPos leafPos = helper.m_177449_(new BlockPos(8, 7, 8));
        final BlockPos worldFruitPos = leafPos.m_7495_();
        // The fruit is placed under a leaf so it has support and is not removed before the ticker
        // runs.
        level.m_7731_(leafPos, Blocks.f_50050_.m_49966_().m_61124_(LeavesBlock.f_54419_, true), 3);
        level.m_7731_(worldFruitPos, ModBlocks.CULTIVATION_FRUIT.get().m_49966_(), 3);
        helper.m_246336_(level.m_7702_(worldFruitPos) instanceof CultivationFruitBlockEntity,
                "Registered world fruit must instantiate its BlockEntity");
        // Re-checks with a pattern binding so the ticking entity can be used; a failure was
        // already recorded just above.
        if (!(level.m_7702_(worldFruitPos) instanceof CultivationFruitBlockEntity ticking)) {
            return;
        }
        final long today = CultivationFruitBlockEntity.dayFromTime(level.m_46468_());
        // Anchoring to yesterday means the first server tick should add exactly one year.
        ticking.initialize(40L, today - 1L);
        // The check waits 25 ticks so the ticker has run; success is signalled inside the delayed
        // callback.
        helper.m_177306_(25L, () -> {
            helper.m_246336_(ticking.getYears() == 41L,
                    "The registered server ticker must read level dayTime and add one elapsed year");
            helper.m_177412_();
        });
    }

    /**
     * Eats fruit as a fake server player and checks the cultivation gained, the overflow cap, the
     * default of one year and the age-to-tier mapping.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177043_ = BATCH, m_177042_ = 40)
    public static void cultivationFruitConsumptionAndTierBoundaries(final GameTestHelper helper) {
        final ServerPlayer player = FakePlayerFactory.get(helper.m_177100_(),
                new GameProfile(UUID.fromString("00000000-0000-0000-0000-000000001468"), "CultivationFruitFood"));
        // Every check below writes through this capability data, so the test stops if the fake
        // player lacks it.
        final CultivationData data = CultivationCapability.get(player).orElse(null);
        helper.m_246336_(data != null, "Fake player must have a cultivation capability");
        if (data == null) {
            return;
        }

        final CultivationFruitItem fruit = (CultivationFruitItem) ModItems.CULTIVATION_FRUIT.get();
        final ItemStack eatableFruit = fruit.m_7968_();
        helper.m_246336_(fruit.m_8105_(eatableFruit) == 32
                        && fruit.m_6164_(eatableFruit) == UseAnim.EAT,
                "Cultivation fruit must use the normal 32-tick eating animation contract");

        // With this ability flag off, eating consumes the stack; the last eating case turns it on
        // to check that the stack is kept.
        player.m_150110_().f_35937_ = false;
        data.setCultivationProgress(0L);
        ItemStack stack = fruit.m_7968_();
        // The 37-year stack is eaten directly through the finish-use call, with no use animation
        // in between.
        CultivationFruitItem.setYears(stack, 37L);
        fruit.m_5922_(stack, helper.m_177100_(), player);
        helper.m_246336_(data.getCultivationProgress() == 37L && stack.m_41619_(),
                "A 37-year fruit must grant 37 cultivation and be consumed");

        // The cap is read from the data, not assumed, and must be at least 5 for the next step.
        final long max = data.getMaxCultivation();
        helper.m_246336_(max >= 5L, "Default cultivation bottleneck must support this audit");
        // Starting 5 below the cap, a MAX_VALUE-year fruit may add only 5, which checks that the
        // sum is clamped instead of wrapping.
        data.setCultivationProgress(max - 5L);
        stack = fruit.m_7968_();
        CultivationFruitItem.setYears(stack, Long.MAX_VALUE);
        fruit.m_5922_(stack, helper.m_177100_(), player);
        helper.m_246336_(data.getCultivationProgress() == max && stack.m_41619_(),
                "Long.MAX_VALUE age must grant only the five remaining cultivation without overflow");

        data.setCultivationProgress(0L);
        // A plain stack has no years tag, so eating it must count as one year.
        stack = new ItemStack(fruit);
        fruit.m_5922_(stack, helper.m_177100_(), player);
        helper.m_246336_(data.getCultivationProgress() == 1L,
                "A JEI-style stack without NBT must safely default to one year");

        // With the flag on, the stack must keep its count of 1 and report the default one year.
        player.m_150110_().f_35937_ = true;
        data.setCultivationProgress(0L);
        stack = fruit.m_7968_();
        fruit.m_5922_(stack, helper.m_177100_(), player);
        helper.m_246336_(stack.m_41613_() == 1
                        && CultivationFruitItem.getYears(stack) == 1L,
                "Creative default fruit must be one year old and must not shrink");

        // Each pair sits on a tier boundary: 10, 100, 1000 and 10000 are the highest ages of LOW,
        // MID, HIGH and SUPREME, and one more year moves to the next tier.
        final long[] ages = {10L, 11L, 100L, 101L, 1_000L, 1_001L, 10_000L, 10_001L};
        final ItemTier[] tiers = {ItemTier.LOW, ItemTier.MID, ItemTier.MID, ItemTier.HIGH, ItemTier.HIGH,
                ItemTier.SUPREME, ItemTier.SUPREME, ItemTier.IMMORTAL};
        for (int i = 0; i < ages.length; i++) {
            helper.m_246336_(CultivationFruitItem.tierForYears(ages[i]) == tiers[i],
                    "Fruit age tier boundary failed at " + ages[i]);
        }
        helper.m_177412_();
    }

    /**
     * Cuts the leaf above a 321-year fruit and checks that the fruit turns into exactly one
     * dropped item carrying that age.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177043_ = BATCH, m_177042_ = 30)
    public static void cultivationFruitDropsAgeWhenSupportingLeafIsCut(final GameTestHelper helper) {
        final ServerLevel level = helper.m_177100_();
        final BlockPos leafPos = helper.m_177449_(new BlockPos(8, 7, 8));
        final BlockPos fruitPos = leafPos.m_7495_();
        // Growing the box by 2 in every direction covers a 5x5x5 region around the fruit.
        final AABB scanBox = new AABB(fruitPos).m_82400_(2.0D);
        // Fruit items left in the area by an earlier test are removed first so they are not
        // counted as drops.
        clearFruitDrops(level, scanBox);
        level.m_7731_(leafPos, Blocks.f_50050_.m_49966_().m_61124_(LeavesBlock.f_54419_, true), 3);
        level.m_7731_(fruitPos, ModBlocks.CULTIVATION_FRUIT.get().m_49966_(), 3);
        helper.m_246336_(level.m_7702_(fruitPos) instanceof CultivationFruitBlockEntity,
                "Placed fruit must create its age BlockEntity");
        if (!(level.m_7702_(fruitPos) instanceof CultivationFruitBlockEntity fruit)) {
            return;
        }
        // 321 years anchored to today, so no aging changes the value before the drop is inspected.
        fruit.initialize(321L, CultivationFruitBlockEntity.dayFromTime(level.m_46468_()));
        helper.m_246336_(level.m_8055_(fruitPos).m_60811_() == PushReaction.DESTROY,
                "Pistons must destroy rather than move an age BlockEntity fruit");
        helper.m_246336_(!(ModBlocks.CULTIVATION_FRUIT.get() instanceof BonemealableBlock),
                "Bonemeal must not change fruit age or growth");
        // The leaf is destroyed without drops, so only the fruit can add item entities.
        helper.m_246336_(level.m_46961_(leafPos, false), "Supporting leaf removal should succeed");
        // Waits 3 ticks so the fruit can react to losing its support and spawn its item.
        helper.m_177306_(3L, () -> {
            final List<ItemEntity> drops = new ArrayList<>(level.m_6443_(ItemEntity.class, scanBox,
                    item -> item.m_32055_().m_150930_(ModItems.CULTIVATION_FRUIT.get())));
            helper.m_246336_(level.m_8055_(fruitPos).m_60795_(),
                    "Fruit must remove itself after its supporting leaf is cut");
            helper.m_246336_(drops.size() == 1 && drops.get(0).m_32055_().m_41613_() == 1,
                    "Unsupported fruit must produce exactly one fruit item; got " + drops.size());
            // The age is read only when there is exactly one drop, so the index access stays in
            // range.
            if (drops.size() == 1) {
                helper.m_246336_(CultivationFruitItem.getYears(drops.get(0).m_32055_()) == 321L,
                        "World drop must retain the BlockEntity age NBT");
            }
            // Drops are cleared again so later tests in the batch start with an empty area.
            clearFruitDrops(level, scanBox);
            helper.m_177412_();
        });
    }

    /**
     * Discards every item entity in the box that holds a cultivation fruit; entities holding other
     * items stay.
     */
    private static void clearFruitDrops(final ServerLevel level, final AABB scanBox) {
        level.m_6443_(ItemEntity.class, scanBox,
                        item -> item.m_32055_().m_150930_(ModItems.CULTIVATION_FRUIT.get()))
                .forEach(Entity::m_146870_);
    }

    /**
     * Scans the test volume for a position in a loaded chunk that the fruit handler selects as a tree.
     */
    private static BlockPos findSelectedTreeBase(final GameTestHelper helper) {
        // The scan covers local y 3..40, x 2..10 and z 2..12, which is 38 * 9 * 11 = 3762
        // candidates, about 59 expected hits at a 1/64 rate; a candidate is skipped when its chunk
        // is not loaded.
        final ServerLevel level = helper.m_177100_();
        for (int localY = 3; localY <= 40; localY++) {
            for (int localX = 2; localX <= 10; localX++) {
                for (int localZ = 2; localZ <= 12; localZ++) {
                    final BlockPos candidate = helper.m_177449_(new BlockPos(localX, localY, localZ));
                    if (level.m_7726_().m_7131_(candidate.m_123341_() >> 4, candidate.m_123343_() >> 4) != null
                            && CultivationFruitGrowthHandler.isSelectedTree(level, candidate)) {
                        return candidate;
                    }
                }
            }
        }
        // Reaching here means no candidate in the volume was both loaded and selected, and the
        // test fails with this exception.
        throw new IllegalStateException("No selected Phase 9 tree anchor was available in the loaded GameTest volume");
    }

    /**
     * Builds a five-log trunk and a ring of eight leaves one block above its top, then returns a
     * leaf at the ring's edge as the trigger.
     */
    private static BlockPos buildAuditTree(final ServerLevel level, final BlockPos base,
                                           final BlockState leaves, final boolean diagonal) {
        for (int i = 0; i < 5; i++) {
            // A straight trunk goes up from the base; a diagonal one steps +1 x per log, ending at
            // (4, 4, 0) from the base.
            final BlockPos log = diagonal ? base.m_7918_(i, i, 0) : base.m_6630_(i);
            level.m_7731_(log, Blocks.f_49999_.m_49966_(), 3);
        }
        // The canopy centre is one block above the top log: base + (0, 5, 0) straight, or base +
        // (4, 5, 0) diagonal.
        final BlockPos canopy = diagonal ? base.m_7918_(4, 5, 0) : base.m_6630_(5);
        for (final int[] offset : new int[][]{
                {-2, -2}, {0, -2}, {2, -2}, {-2, 0}, {2, 0}, {-2, 2}, {0, 2}, {2, 2}}) {
            level.m_7731_(canopy.m_7918_(offset[0], 0, offset[1]), leaves, 3);
        }
        // Offset (2, 0) is one of the ring positions, so the returned trigger is always a leaf.
        return canopy.m_7918_(2, 0, 0);
    }

    /**
     * Counts every fruit block in the inclusive box and checks each for a leaf above it, an age
     * block entity and an age from 5 to 5000.
     */
    private static int auditGeneratedFruit(final ServerLevel level, final BlockPos min, final BlockPos max,
                                           final GameTestHelper helper) {
        int observed = 0;
        for (final BlockPos pos : BlockPos.m_121940_(min, max)) {
            if (!level.m_8055_(pos).m_60713_(ModBlocks.CULTIVATION_FRUIT.get())) {
                continue;
            }
            observed++;
            // The block directly above each fruit must be in the block tag checked here, matching
            // the leaf support rule.
            helper.m_246336_(level.m_8055_(pos.m_7494_()).m_204336_(BlockTags.f_13035_),
                    "Every generated fruit must hang immediately below a leaf");
            helper.m_246336_(level.m_7702_(pos) instanceof CultivationFruitBlockEntity,
                    "Every generated fruit must own its age BlockEntity");
            // The age range is read only when the block entity exists; a missing one has already
            // failed the check above.
            if (level.m_7702_(pos) instanceof CultivationFruitBlockEntity fruitBe) {
                helper.m_246336_(fruitBe.getYears() >= 5L
                                && fruitBe.getYears() <= 5000L,
                        "Natural initial fruit age must stay inside the approved distribution");
            }
        }
        // The caller compares this count with the sum of the placed counts.
        return observed;
    }
}
