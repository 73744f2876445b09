/*
 * Game tests for batch alchemy that check three things: that per-pill random outcomes in a batch
 * match a hand-written oracle driven by the same seed, that output-slot capacity planning and
 * exact insertion behave correctly, and that saved crafting state migrates from the scalar format
 * and round-trips. Each test uses only the public API of the rank, batch-result, capacity, packet
 * and core block-entity types. The core tests place a real alchemy core and build new block
 * entities from saved tags. The private helpers treat container slots 0 to 5 as inputs and 6 to 11
 * as outputs.
 */
package com.teldavo.cultivation.gametest;

import com.teldavo.cultivation.block.alchemy.AlchemyCoreBlockEntity;
import com.teldavo.cultivation.cultivation.alchemy.AlchemyBatchResult;
import com.teldavo.cultivation.cultivation.alchemy.AlchemyOutputCapacity;
import com.teldavo.cultivation.cultivation.alchemy.AlchemyRank;
import com.teldavo.cultivation.cultivation.alchemy.AlchemyRecipe;
import com.teldavo.cultivation.cultivation.alchemy.AlchemyRecipes;
import com.teldavo.cultivation.cultivation.alchemy.PillTier;
import com.teldavo.cultivation.network.ExecuteAlchemyPacket;
import com.teldavo.cultivation.registry.ModBlocks;

import java.util.Arrays;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.NonNullList;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.ContainerHelper;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Registers these tests under the mod namespace; with prefixing disabled, the TEMPLATE name is
 * used as given rather than being combined with the class name.
 */
@GameTestHolder("teldavo_cultivation")
@PrefixGameTestTemplate(false)
public final class AlchemyPhase4GameTests {
    /**
     * Shared batch name, so all three tests run in the same batch.
     */
    private static final String BATCH = "alchemy_phase4_batch";
    private static final String TEMPLATE = "sect_cleanup_empty";
    /**
     * Fixed seed, so the production roll and the oracle roll see the same random sequence and can
     * be compared count for count.
     */
    private static final long DISTRIBUTION_SEED = 10_601_700L;

    // Columns: failure, then one per pill tier from lowest to highest.
    private static final int[][] EXPECTED_PROBABILITIES = {
            { 88, 11, 1, 0, 0, 0 }, { 75, 22, 3, 0, 0, 0 }, { 62, 29, 8, 1, 0, 0 },
            { 48, 34, 15, 3, 0, 0 }, { 36, 34, 23, 6, 1, 0 }, { 27, 29, 29, 13, 2, 0 },
            { 19, 22, 31, 23, 5, 0 }, { 13, 15, 27, 34, 10, 1 }, { 8, 9, 18, 39, 23, 3 },
            { 5, 6, 12, 42, 30, 5 }, { 2, 3, 10, 47, 25, 13 }
    };

    /**
     * Static holder of test methods, never instantiated.
     */
    private AlchemyPhase4GameTests() {}

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177043_ = BATCH, m_177042_ = 40)
    public static void independentPerPillRollMatchesSeededOracleAndProbabilityBudget(GameTestHelper helper) {
        // Ranks are matched to EXPECTED_PROBABILITIES by ordinal, so adding, removing or
        // reordering a rank without editing the table fails here first.
        AlchemyRank[] ranks = AlchemyRank.values();
        helper.m_246336_(ranks.length == EXPECTED_PROBABILITIES.length,
                "Phase 4 probability oracle must cover every alchemy rank");
        for (AlchemyRank rank : ranks) {
            // Each row has six entries, failure first and then the tiers in ascending order, and
            // must sum to exactly 100, because the values are treated as whole percentages.
            int[] probabilities = rank.probabilities();
            helper.m_246336_(probabilities.length == 6,
                    rank.id() + " must expose failure plus five tier probabilities");
            helper.m_246336_(Arrays.stream(probabilities).allMatch(value -> value >= 0)
                            && Arrays.stream(probabilities).sum() == 100,
                    rank.id() + " probability row must be non-negative and sum to 100");
            helper.m_246336_(Arrays.equals(probabilities, EXPECTED_PROBABILITIES[rank.ordinal()]),
                    rank.id() + " must retain the reviewed Phase 4 probability row");
        }

        // Two generators are built from one seed; one feeds the batch roll and the other feeds the
        // oracle loop, so matching counts prove the batch makes exactly one rank roll per pill, in
        // order. The two trailing zeros disable tier-up and rescue, so nothing else consumes
        // random values.
        RandomSource productionRandom = RandomSource.m_216335_(DISTRIBUTION_SEED);
        AlchemyBatchResult actual = AlchemyBatchResult.roll(
                64, AlchemyRank.IMMORTAL, productionRandom, 0.0D, 0.0D);
        RandomSource oracleRandom = RandomSource.m_216335_(DISTRIBUTION_SEED);
        int[] expectedCounts = new int[PillTier.values().length];
        int expectedFailures = 0;
        for (int pill = 0; pill < 64; pill++) {
            // A null tier is a failed pill; every other tier is counted at its ordinal, the same
            // indexing that tierCounts() uses.
            PillTier tier = AlchemyRank.IMMORTAL.rollPillResult(oracleRandom);
            if (tier == null) {
                expectedFailures++;
            } else {
                expectedCounts[tier.ordinal()]++;
            }
        }
        helper.m_246336_(actual.totalCount() == 64,
                "Every requested pill must produce exactly one independent outcome");
        helper.m_246336_(Arrays.equals(actual.tierCounts(), expectedCounts)
                        && actual.failedCount() == expectedFailures,
                "Batch result must equal 64 sequential rank rolls for the same fixed seed");
        // Counts the distinct outcomes present, treating failure as one outcome. Requiring at
        // least three rules out an implementation that rolls once and gives the whole batch the
        // same tier.
        int populatedOutcomes = actual.failedCount() > 0 ? 1 : 0;
        for (int count : actual.tierCounts()) {
            if (count > 0) {
                populatedOutcomes++;
            }
        }
        helper.m_246336_(populatedOutcomes >= 3,
                "The fixed 64-pill oracle must prove a mixed distribution, not one batch tier");

        // Second seed, used for the case where tier-up and rescue are switched on (0.4 tier-up
        // chance, 0.1 failure rescue).
        long bonusSeed = 1_582_068_971L;
        AlchemyBatchResult bonusActual = AlchemyBatchResult.roll(
                64, AlchemyRank.IMMORTAL, RandomSource.m_216335_(bonusSeed), 0.4D, 0.1D);
        RandomSource bonusOracleRandom = RandomSource.m_216335_(bonusSeed);
        int[] bonusExpectedCounts = new int[PillTier.values().length];
        int bonusExpectedFailures = 0;
        // For each pill the oracle consumes random values in a fixed order: the rank roll, then a
        // float draw for tier-up, then a double draw for rescue only when the pill is still a
        // failure. Because of the short-circuit on null, a pill that succeeds uses no rescue draw.
        // If the batch drew in any other order or count, the two sequences would drift apart and
        // the counts would not match.
        for (int pill = 0; pill < 64; pill++) {
            PillTier tier = AlchemyRank.IMMORTAL.rollPillResult(bonusOracleRandom);
            if (bonusOracleRandom.m_188501_() < 0.4D) {
                // The upgrade also turns a failure into the lowest tier, so tier-up can rescue a
                // pill before the separate rescue chance is checked.
                tier = upgradeForOracle(tier);
            }
            if (tier == null && bonusOracleRandom.m_188500_() < 0.1D) {
                tier = PillTier.LOW;
            }
            if (tier == null) {
                bonusExpectedFailures++;
            } else {
                bonusExpectedCounts[tier.ordinal()]++;
            }
        }
        helper.m_246336_(Arrays.equals(bonusActual.tierCounts(), bonusExpectedCounts)
                        && bonusActual.failedCount() == bonusExpectedFailures,
                "Tier-up and failure rescue must also be rolled independently for every pill");

        // Computes expected immortal-tier pills out of 64 from the top rank's row {2, 3, 10, 47,
        // 25, 13}. The base value is 64 * 13 / 100 = 8.32. With a 0.4 tier-up, 0.4 of the
        // next-lower tier (25) also moves up: 64 * (13 + 10) / 100 = 14.72.
        int[] immortal = AlchemyRank.IMMORTAL.probabilities();
        double baseImmortalExpectation = 64.0D * immortal[5] / 100.0D;
        double maxBonusImmortalExpectation = 64.0D * (immortal[5] + 0.4D * immortal[4]) / 100.0D;
        assertClose(helper, baseImmortalExpectation, 8.32D,
                "Dan Immortal base immortal-pill expectation");
        assertClose(helper, maxBonusImmortalExpectation, 14.72D,
                "Dan Immortal 40-percent tier-up immortal-pill expectation");

        // Integer.MAX_VALUE * 64 = 137,438,953,408, which only fits if the product is taken in
        // long. An int product would wrap to a small or negative cost.
        helper.m_246336_(ExecuteAlchemyPacket.calculateQiCost(Integer.MAX_VALUE, 64, 1.0D)
                        == 137_438_953_408L,
                "Batch Qi cost must widen before multiplication instead of overflowing int");
        // An infinite multiplier must clamp to Long.MAX_VALUE, the highest possible cost, so the
        // result cannot become zero or negative.
        helper.m_246336_(ExecuteAlchemyPacket.calculateQiCost(
                        Integer.MAX_VALUE, 64, Double.POSITIVE_INFINITY) == Long.MAX_VALUE,
                "Non-finite Qi multipliers must fail closed instead of becoming free");
        // Marks the test as passed once every check above has run without failing.
        helper.m_177412_();
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177043_ = BATCH, m_177042_ = 40)
    public static void sixOutputCapacityCoversWorstCaseMergesAndTransactionalInsertion(GameTestHelper helper) {
        // Each capacity call passes 6, 6: the outputs start at slot 6 and span six slots of a
        // 12-slot container.
        ServerLevel level = helper.m_177100_();
        AlchemyRecipe distinct = requireRecipe(level, "qi_recovery");
        AlchemyRecipe singleItem = requireRecipe(level, "zhuji_dan");

        // Filling slot 11 leaves output slots 6 to 10 free, five slots for the five distinct items
        // of this recipe. Filling slot 10 next leaves only four, so the worst case of all five
        // tiers appearing has to be rejected.
        SimpleContainer distinctCapacity = new SimpleContainer(12);
        distinctCapacity.m_6836_(11, new ItemStack(Items.f_41829_));
        helper.m_246336_(AlchemyOutputCapacity.canFitAnyOutcome(
                        distinctCapacity, 6, 6, distinct, 64),
                "Five empty output slots must fit every 64-pill outcome across five distinct items");
        distinctCapacity.m_6836_(10, new ItemStack(Items.f_42127_));
        helper.m_246336_(!AlchemyOutputCapacity.canFitAnyOutcome(
                        distinctCapacity, 6, 6, distinct, 64),
                "Four empty output slots must reject a five-distinct-item worst case");

        // The single-item recipe produces the same item at every tier, so 64 pills can land in one
        // partial stack. Slot 6 holds one of that item (room for 63 more), slots 7 to 10 are
        // blocked, and slot 11 stays empty, giving room for at least 64. Filling slot 11 leaves
        // room for only 63.
        Item sharedOutput = singleItem.outputs().get(PillTier.LOW);
        SimpleContainer mergeCapacity = new SimpleContainer(12);
        mergeCapacity.m_6836_(6, new ItemStack(sharedOutput, 1));
        for (int slot = 7; slot <= 10; slot++) {
            mergeCapacity.m_6836_(slot, new ItemStack(Items.f_41829_));
        }
        helper.m_246336_(AlchemyOutputCapacity.canFitAnyOutcome(
                        mergeCapacity, 6, 6, singleItem, 64),
                "A 63-item residual merge plus one empty slot must fit 64 same-item pills");
        mergeCapacity.m_6836_(11, new ItemStack(Items.f_42127_));
        helper.m_246336_(!AlchemyOutputCapacity.canFitAnyOutcome(
                        mergeCapacity, 6, 6, singleItem, 64),
                "Residual room for 63 must reject a 64th same-item pill without an empty slot");

        // Container whose stack limit is overridden to 16, lower than an item's own limit. With
        // slots 10 and 11 blocked there are four free slots, 4 * 16 = 64, an exact fit. Blocking
        // slot 9 drops the room to 48, so planning must use the smaller of the container and item
        // limits.
        SimpleContainer limitedStacks = new SimpleContainer(12) {
            @Override
            public int m_6893_() {
                return 16;
            }
        };
        limitedStacks.m_6836_(10, new ItemStack(Items.f_41829_));
        limitedStacks.m_6836_(11, new ItemStack(Items.f_42127_));
        helper.m_246336_(AlchemyOutputCapacity.canFitAnyOutcome(
                        limitedStacks, 6, 6, singleItem, 64),
                "Four empty 16-limit slots must fit 64 same-item pills");
        limitedStacks.m_6836_(9, new ItemStack(Items.f_42263_));
        helper.m_246336_(!AlchemyOutputCapacity.canFitAnyOutcome(
                        limitedStacks, 6, 6, singleItem, 64),
                "Capacity planning must respect a container stack limit below the item limit");

        // Places a real alchemy core at a position relative to the test structure and checks that
        // its block entity has the expected type before casting.
        BlockPos corePos = helper.m_177449_(new BlockPos(4, 3, 4));
        level.m_7731_(corePos, ModBlocks.ALCHEMY_CORE.get().m_49966_(), 3);
        helper.m_246336_(level.m_7702_(corePos) instanceof AlchemyCoreBlockEntity,
                "Expected a real alchemy core for the start-transaction capacity gate");
        AlchemyCoreBlockEntity gatedCore = (AlchemyCoreBlockEntity) level.m_7702_(corePos);
        // Fills the inputs for exactly 64 pills and confirms that countPossiblePills agrees, so a
        // later rejection can only come from the output gate and not from missing ingredients.
        fillRecipeInputs(gatedCore.getIoContainer(), distinct, 64);
        helper.m_246336_(distinct.countPossiblePills(
                        gatedCore.getIoContainer(), Long.MAX_VALUE, 6) == 64,
                "The transaction fixture must contain a genuine 64-pill recipe input set");
        // Five-output worst case with exactly four free output slots. A valid rolled
        // batch must be rejected before inputs, Qi, or crafting state change.
        gatedCore.getIoContainer().m_6836_(10, new ItemStack(Items.f_41829_));
        // Slots 10 and 11 are blocked, leaving four free output slots. Qi is set to exactly the
        // batch cost, so any deduction would show up as a change in the value.
        gatedCore.getIoContainer().m_6836_(11, new ItemStack(Items.f_42127_));
        long requiredQi = distinct.qiCostPerPill() * 64L;
        gatedCore.setCurrentQi(requiredQi);
        ItemStack[] inputsBeforeGate = snapshotInputs(gatedCore.getIoContainer());
        // A valid rolled result of 64 low-tier pills. The gate must still reject it, because
        // capacity is judged against the worst case over all tiers, not against this actual roll.
        AlchemyBatchResult validRolledTotal =
                AlchemyBatchResult.ofCounts(64, new int[] { 64, 0, 0, 0, 0 }, 0);
        // The start must fail while leaving the core not crafting, with Qi unchanged and every
        // input slot identical to the earlier snapshot. This shows the capacity check runs before
        // any state changes.
        boolean started = gatedCore.tryBeginCrafting(distinct, 64, validRolledTotal, requiredQi, null);
        helper.m_246336_(!started && !gatedCore.isCrafting(),
                "Real start transaction must reject five-output worst case with only four free slots");
        helper.m_246336_(gatedCore.getCurrentQi() == requiredQi,
                "Capacity rejection must occur before any Qi is deducted");
        assertInputsMatch(helper, gatedCore.getIoContainer(), inputsBeforeGate,
                "Capacity rejection must occur before any ingredient is deducted");

        // Ten pills, two in each of the five tiers. Slot 6 starts with 63 low-tier items. Assuming
        // a 64 stack, one low pill merges into it and the other needs an empty slot, so five empty
        // slots are needed in total, and slots 7 to 11 provide exactly five.
        AlchemyBatchResult mixed =
                AlchemyBatchResult.ofCounts(10, new int[] { 2, 2, 2, 2, 2 }, 0);
        SimpleContainer exact = new SimpleContainer(12);
        exact.m_6836_(6, new ItemStack(distinct.outputs().get(PillTier.LOW), 63));
        helper.m_246336_(AlchemyOutputCapacity.canFitExact(exact, 6, 6, distinct, mixed),
                "Existing low-tier merge plus five empty slots must fit the exact mixed batch");
        helper.m_246336_(AlchemyOutputCapacity.insertExact(exact, 6, 6, distinct, mixed),
                "Exact mixed insertion should commit when the complete plan fits");
        for (PillTier tier : PillTier.values()) {
            // After insertion the low-tier total is 63 + 2 = 65, split across two slots, and every
            // other tier has 2.
            int expected = tier == PillTier.LOW ? 65 : 2;
            helper.m_246336_(countOutputItem(exact, distinct.outputs().get(tier)) == expected,
                    "Exact insertion count mismatch for " + tier.id());
        }

        // Same setup, but slot 11 holds seven filler items, so only four empty slots remain for
        // the five that are needed. insertExact must return false and leave all six output slots
        // exactly as they were, with no partial placement.
        SimpleContainer rejected = new SimpleContainer(12);
        rejected.m_6836_(6, new ItemStack(distinct.outputs().get(PillTier.LOW), 63));
        rejected.m_6836_(11, new ItemStack(Items.f_41829_, 7));
        ItemStack[] before = snapshotOutputs(rejected);
        helper.m_246336_(!AlchemyOutputCapacity.insertExact(
                        rejected, 6, 6, distinct, mixed),
                "Exact insertion must reject when one of five required empty slots is missing");
        assertOutputsMatch(helper, rejected, before, "Rejected exact insertion must be transactional");
        helper.m_177412_();
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177043_ = BATCH, m_177042_ = 40)
    public static void legacyScalarCraftingNbtLoadsIntoSixOutputsAndNewFormatRoundTrips(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        BlockPos corePos = helper.m_177449_(new BlockPos(4, 3, 4));
        level.m_7731_(corePos, ModBlocks.ALCHEMY_CORE.get().m_49966_(), 3);
        helper.m_246336_(level.m_7702_(corePos) instanceof AlchemyCoreBlockEntity,
                "Expected a real alchemy core block entity for legacy NBT migration");
        // The placed core's saved tag is the base. Old keys are then set on it and the array-based
        // keys removed, so the tag looks like a scalar-result save whose inventory has seven
        // slots.
        AlchemyCoreBlockEntity placed = (AlchemyCoreBlockEntity) level.m_7702_(corePos);
        // Construct an old seven-slot save with a scalar result tier.
        CompoundTag legacy = placed.m_187480_();
        legacy.m_128379_("crafting", true);
        legacy.m_128405_("craftingTicks", 137);
        legacy.m_128405_("craftingTotalTicks", 400);
        legacy.m_128359_("craftingRecipeId", "teldavo_cultivation:qi_recovery");
        legacy.m_128405_("craftingPillCount", 4);
        // The old format stored one tier for the whole batch. Loading should expand it into
        // pillCount pills of that tier: 4 supreme pills and 0 failures.
        legacy.m_128405_("craftingResultTier", PillTier.SUPREME.ordinal());
        legacy.m_128473_("craftingResultCounts");
        legacy.m_128473_("craftingFailedCount");
        legacy.m_128473_("Items");
        ItemStack legacyOutput = new ItemStack(Items.f_42415_, 17);
        // A custom tag on the slot-6 stack lets the later checks detect any loss of item data, not
        // just a change in count.
        legacyOutput.m_41784_().m_128359_("Phase4LegacyMarker", "slot6");
        NonNullList<ItemStack> legacyItems = NonNullList.m_122780_(7, ItemStack.f_41583_);
        legacyItems.set(6, legacyOutput);
        ContainerHelper.m_18973_(legacy, legacyItems);

        // A fresh block entity is attached to the level before loading, so the loaded data is all
        // it has and nothing carries over from the placed core.
        AlchemyCoreBlockEntity migrated =
                new AlchemyCoreBlockEntity(corePos, level.m_8055_(corePos));
        migrated.m_142339_(level);
        migrated.m_142466_(legacy);
        helper.m_246336_(migrated.isCrafting()
                        && migrated.getCraftingTicks() == 137
                        && migrated.getCraftingTotalTicks() == 400,
                "Legacy in-flight crafting progress must remain unchanged after load");
        helper.m_246336_(migrated.getCraftingResult().totalCount() == 4
                        && migrated.getCraftingResult().count(PillTier.SUPREME) == 4
                        && migrated.getCraftingResult().failedCount() == 0,
                "Legacy scalar tier must migrate to four preserved supreme-pill outcomes");
        helper.m_246336_(ItemStack.m_41728_(migrated.getIoContainer().m_8020_(6), legacyOutput),
                "Legacy output slot 6 and its item NBT must remain byte-equivalent");
        // The old inventory had only seven slots, so slots 7 to 11 must load as empty. Slot 6, the
        // one output slot of the old layout, keeps its stack.
        for (int slot = 7; slot < 12; slot++) {
            helper.m_246336_(migrated.getIoContainer().m_8020_(slot).m_41619_(),
                    "New output slot " + slot + " must initialize empty for a seven-slot save");
        }

        // Saving the migrated core must write the per-tier count array, sized to the number of
        // tiers, together with a failed count, and must drop the scalar tier key. If both were
        // written, a reload could read the wrong one.
        CompoundTag modern = migrated.m_187480_();
        helper.m_246336_(modern.m_128441_("craftingResultCounts")
                        && modern.m_128465_("craftingResultCounts").length == PillTier.values().length
                        && modern.m_128451_("craftingFailedCount") == 0
                        && !modern.m_128441_("craftingResultTier"),
                "Migrated save must emit the array-based Phase 4 result representation");
        // Loading the modern tag into another new entity must reproduce the progress, counts,
        // slot-6 stack and empty slots 7 to 11. This confirms the new format is stable across save
        // and load.
        AlchemyCoreBlockEntity roundTripped =
                new AlchemyCoreBlockEntity(corePos, level.m_8055_(corePos));
        roundTripped.m_142339_(level);
        roundTripped.m_142466_(modern);
        helper.m_246336_(roundTripped.isCrafting()
                        && roundTripped.getCraftingTicks() == 137
                        && roundTripped.getCraftingTotalTicks() == 400
                        && Arrays.equals(roundTripped.getCraftingResult().tierCounts(),
                        migrated.getCraftingResult().tierCounts())
                        && roundTripped.getCraftingResult().failedCount() == 0,
                "New-format NBT roundtrip must preserve progress and the migrated result exactly");
        helper.m_246336_(ItemStack.m_41728_(roundTripped.getIoContainer().m_8020_(6), legacyOutput),
                "New-format roundtrip must preserve the original legacy output stack");
        for (int slot = 7; slot < 12; slot++) {
            helper.m_246336_(roundTripped.getIoContainer().m_8020_(slot).m_41619_(),
                    "New-format roundtrip must keep unused output slot " + slot + " empty");
        }

        // Start a normal batch through the real lifecycle API and verify that the saved
        // state records the output item for every tier.
        AlchemyRecipe recipe = requireRecipe(level, "qi_recovery");
        // Back on the placed core, a one-pill batch is started with the exact inputs and Qi it
        // needs. The save should then record an output snapshot mapping each tier id to the
        // registry id of that tier's item at start time.
        fillRecipeInputs(placed.getIoContainer(), recipe, 1);
        placed.setCurrentQi(recipe.qiCostPerPill());
        helper.m_246336_(placed.tryBeginCrafting(recipe, 1,
                AlchemyBatchResult.ofCounts(1, new int[] { 1, 0, 0, 0, 0 }, 0),
                recipe.qiCostPerPill(), null), "A normal Phase 4 start must create an in-flight output snapshot");
        CompoundTag snapshotted = placed.m_187480_();
        CompoundTag outputItems = snapshotted.m_128469_("craftingOutputItems");
        helper.m_246336_(snapshotted.m_128471_("craftingHasOutputSnapshot"),
                "New batches must identify their output snapshot explicitly");
        for (PillTier tier : PillTier.values()) {
            String expectedId = ForgeRegistries.ITEMS.getKey(recipe.outputs().get(tier)).toString();
            helper.m_246336_(expectedId.equals(outputItems.m_128461_(tier.id())),
                    "Saved output snapshot must preserve the start-time item for " + tier.id());
        }

        // The output snapshot must survive save/load, and completion must work even when
        // the live recipe id no longer resolves.
        AlchemyCoreBlockEntity snapshotRoundTrip =
                new AlchemyCoreBlockEntity(corePos, level.m_8055_(corePos));
        // Loading the snapshot into a new entity and saving again must give the same output map,
        // so the snapshot is read from the tag and not rebuilt from the recipe.
        snapshotRoundTrip.m_142339_(level);
        snapshotRoundTrip.m_142466_(snapshotted);
        CompoundTag resavedSnapshot = snapshotRoundTrip.m_187480_();
        helper.m_246336_(outputItems.equals(resavedSnapshot.m_128469_("craftingOutputItems")),
                "Output snapshot must survive save/load without consulting the live recipe");

        // Copies the snapshot tag and points the recipe id at an id that does not resolve, with
        // ticks one short of the total, so a single server tick reaches completion. The single
        // low-tier pill must be placed using only the stored item ids.
        CompoundTag missingRecipe = snapshotted.m_6426_();
        missingRecipe.m_128359_("craftingRecipeId", "teldavo_cultivation:phase4_removed_recipe_fixture");
        missingRecipe.m_128405_("craftingTicks", missingRecipe.m_128451_("craftingTotalTicks") - 1);
        placed.m_142466_(missingRecipe);
        placed.serverTick();
        helper.m_246336_(!placed.isCrafting()
                        && countOutputItem(placed.getIoContainer(),
                        recipe.outputs().get(PillTier.LOW)) == 1,
                "A missing live recipe must still complete exactly from the persisted output snapshot");

        // A successful completion must remove both the snapshot flag and the output map, so a
        // later save does not carry stale in-flight data.
        CompoundTag completed = placed.m_187480_();
        helper.m_246336_(!completed.m_128471_("craftingHasOutputSnapshot")
                        && !completed.m_128441_("craftingOutputItems"),
                "Successful snapshot completion must clear all in-flight snapshot state");

        // The owner is a random UUID, so the owner cannot be online. The tick reaches the total
        // but output is held back: the core stays crafting with no pill placed, and a blocked flag
        // plus the owner UUID are saved so completion can be retried. The zero-output check
        // depends on this load restoring the slot contents from the start-time tag.
        CompoundTag offlineOwner = snapshotted.m_6426_();
        offlineOwner.m_128362_("craftingPlayerUuid", UUID.randomUUID());
        offlineOwner.m_128405_("craftingTicks", offlineOwner.m_128451_("craftingTotalTicks") - 1);
        placed.m_142466_(offlineOwner);
        placed.serverTick();
        helper.m_246336_(placed.isCrafting()
                        && placed.getCraftingTicks() == placed.getCraftingTotalTicks()
                        && countOutputItem(placed.getIoContainer(),
                        recipe.outputs().get(PillTier.LOW)) == 0,
                "An offline owner must keep the rolled batch pending instead of losing Alchemy XP");
        CompoundTag offlinePending = placed.m_187480_();
        helper.m_246336_(offlinePending.m_128471_("craftingOutputBlocked")
                        && offlinePending.m_128403_("craftingPlayerUuid")
                        && offlinePending.m_128342_("craftingPlayerUuid")
                        .equals(offlineOwner.m_128342_("craftingPlayerUuid")),
                "Offline-owner completion must persist its retry state and owner");
        // The blocked state has to survive a reload unchanged: still crafting, ticks at the total,
        // the blocked flag set, the same owner and the same output map.
        AlchemyCoreBlockEntity offlineRoundTrip =
                new AlchemyCoreBlockEntity(corePos, level.m_8055_(corePos));
        offlineRoundTrip.m_142339_(level);
        offlineRoundTrip.m_142466_(offlinePending);
        CompoundTag offlineResaved = offlineRoundTrip.m_187480_();
        helper.m_246336_(offlineRoundTrip.isCrafting()
                        && offlineRoundTrip.getCraftingTicks() == offlineRoundTrip.getCraftingTotalTicks()
                        && offlineResaved.m_128471_("craftingOutputBlocked")
                        && offlineResaved.m_128403_("craftingPlayerUuid")
                        && offlineResaved.m_128342_("craftingPlayerUuid")
                        .equals(offlineOwner.m_128342_("craftingPlayerUuid"))
                        && offlineResaved.m_128469_("craftingOutputItems")
                        .equals(offlinePending.m_128469_("craftingOutputItems")),
                "Offline-owner completion must round-trip retry, owner, progress, and outputs");

        // Removing the low-tier entry from the output map while the recipe also fails to resolve
        // leaves the core no way to name the item for the rolled pill. Completion must then
        // suspend as blocked, insert nothing and keep the batch.
        CompoundTag missingSnapshotItem = snapshotted.m_6426_();
        missingSnapshotItem.m_128359_("craftingRecipeId", "teldavo_cultivation:phase4_removed_recipe_fixture");
        missingSnapshotItem.m_128405_("craftingTicks", missingSnapshotItem.m_128451_("craftingTotalTicks") - 1);
        missingSnapshotItem.m_128469_("craftingOutputItems").m_128473_(PillTier.LOW.id());
        placed.m_142466_(missingSnapshotItem);
        placed.serverTick();
        helper.m_246336_(placed.isCrafting()
                        && placed.getCraftingTicks() == placed.getCraftingTotalTicks()
                        && countOutputItem(placed.getIoContainer(),
                        recipe.outputs().get(PillTier.LOW)) == 0,
                "A missing required snapshot item must suspend without losing or partially inserting the batch");
        helper.m_246336_(placed.m_187480_().m_128471_("craftingOutputBlocked"),
                "A suspended completion must emit its blocked state for a future reload");
        helper.m_177412_();
    }

    /**
     * Fails the test with an AssertionError naming the id when the recipe lookup returns empty, so
     * later code can use the recipe without a null check.
     */
    private static AlchemyRecipe requireRecipe(ServerLevel level, String id) {
        return AlchemyRecipes.byId(level, id)
                .orElseThrow(() -> new AssertionError("Missing alchemy recipe " + id));
    }

    /**
     * Sums the counts of every stack in output slots 6 to 11 that holds the given item, so stacks
     * split across several slots are counted together.
     */
    private static int countOutputItem(SimpleContainer container, Item item) {
        int total = 0;
        for (int slot = 6; slot < 12; slot++) {
            ItemStack stack = container.m_8020_(slot);
            if (stack.m_150930_(item)) {
                total += stack.m_41613_();
            }
        }
        return total;
    }

    /**
     * Loads ingredients into input slots 0 to 5 in the recipe's ingredient order. Each entry needs
     * count * pillCount items, split into stacks no bigger than the item's limit. For example, 2
     * per pill for 64 pills is 128, which is two stacks if the limit is 64. multiplyExact throws
     * rather than wrapping on overflow, and needing a seventh stack fails the test.
     */
    private static void fillRecipeInputs(
            SimpleContainer container, AlchemyRecipe recipe, int pillCount) {
        int slot = 0;
        for (AlchemyRecipe.IngredientEntry entry : recipe.ingredientList()) {
            int remaining = Math.multiplyExact(entry.count(), pillCount);
            Item item = entry.item();
            while (remaining > 0) {
                if (slot >= 6) {
                    throw new AssertionError("Recipe fixture exceeds the six alchemy input slots");
                }
                int stackCount = Math.min(remaining, item.m_41459_());
                container.m_6836_(slot++, new ItemStack(item, stackCount));
                remaining -= stackCount;
            }
        }
    }

    /**
     * Records the stack in each of output slots 6 to 11, indexed from 0, so assertOutputsMatch can
     * compare the same offsets afterwards.
     */
    private static ItemStack[] snapshotOutputs(SimpleContainer container) {
        ItemStack[] snapshot = new ItemStack[6];
        for (int offset = 0; offset < snapshot.length; offset++) {
            snapshot[offset] = container.m_8020_(6 + offset).m_41777_();
        }
        return snapshot;
    }

    /**
     * Records input slots 0 to 5, indexed by slot number, for assertInputsMatch.
     */
    private static ItemStack[] snapshotInputs(SimpleContainer container) {
        ItemStack[] snapshot = new ItemStack[6];
        for (int slot = 0; slot < snapshot.length; slot++) {
            snapshot[slot] = container.m_8020_(slot).m_41777_();
        }
        return snapshot;
    }

    /**
     * Compares each slot's item, count and tag against the snapshot, naming the slot in the
     * failure message.
     */
    private static void assertInputsMatch(
            GameTestHelper helper, SimpleContainer container, ItemStack[] expected, String label) {
        for (int slot = 0; slot < expected.length; slot++) {
            helper.m_246336_(ItemStack.m_41728_(expected[slot], container.m_8020_(slot)),
                    label + " at input slot " + slot);
        }
    }

    /**
     * Output counterpart of assertInputsMatch, mapping offset n to slot 6 + n.
     */
    private static void assertOutputsMatch(
            GameTestHelper helper, SimpleContainer container, ItemStack[] expected, String label) {
        for (int offset = 0; offset < expected.length; offset++) {
            ItemStack actual = container.m_8020_(6 + offset);
            helper.m_246336_(ItemStack.m_41728_(expected[offset], actual),
                    label + " at output offset " + offset);
        }
    }

    /**
     * Fails on NaN or infinity, and otherwise allows only a 1e-9 difference, which is enough to
     * absorb floating-point rounding in values such as 14.72.
     */
    private static void assertClose(
            GameTestHelper helper, double actual, double expected, String label) {
        helper.m_246336_(Double.isFinite(actual)
                        && Math.abs(actual - expected) <= 1.0e-9D,
                label + " expected=" + expected + ", actual=" + actual);
    }

    /**
     * Oracle version of tier-up: a failure becomes the lowest tier, any other tier moves up by one
     * ordinal, and the highest tier stays where it is because there is no tier above it.
     */
    private static PillTier upgradeForOracle(PillTier tier) {
        if (tier == null) {
            return PillTier.LOW;
        }
        PillTier[] tiers = PillTier.values();
        int next = tier.ordinal() + 1;
        return next < tiers.length ? tiers[next] : tier;
    }
}
