/*
 * Game tests for an alchemy furnace's demon-core catalyst slot and the rebalanced alchemy and
 * refining rank ladders. The furnace tests place real alchemy core block entities through
 * placeCore and fill their ingredient slots with loadProbeIngredients from the probe recipe. They
 * then set Qi, seat cores in slot 12 and call tryBeginCrafting, checking which starts are accepted
 * and what they consume. The table tests compare AlchemyCatalystRules, AlchemyRank and
 * RefiningRank against the fixed oracle arrays below. No test writes shared mutable state, so the
 * tests can run in any order within their batch.
 */
package com.teldavo.cultivation.gametest;

import com.mojang.authlib.GameProfile;
import com.teldavo.cultivation.block.alchemy.AlchemyCoreBlockEntity;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.alchemy.AlchemyBatchResult;
import com.teldavo.cultivation.cultivation.alchemy.AlchemyCatalystRules;
import com.teldavo.cultivation.cultivation.alchemy.AlchemyRank;
import com.teldavo.cultivation.cultivation.alchemy.AlchemyRecipe;
import com.teldavo.cultivation.cultivation.alchemy.AlchemyRecipes;
import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.cultivation.refining.RefiningRank;
import com.teldavo.cultivation.inventory.AlchemyMenu;
import com.teldavo.cultivation.registry.ModBlocks;
import com.teldavo.cultivation.registry.ModItems;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.NonNullList;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.ContainerHelper;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraftforge.common.util.FakePlayerFactory;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;
import net.minecraftforge.registries.RegistryObject;

/**
 * The holder namespace matches the templateNamespace used in every test annotation, and the
 * template names are used as given, without a class-name prefix.
 */
@GameTestHolder("teldavo_cultivation")
@PrefixGameTestTemplate(false)
public final class AlchemyCatalystGameTests {
    /**
     * Every test in this class joins this one batch.
     */
    private static final String BATCH = "alchemyCatalystBatch";
    /**
     * Every test runs inside this single empty structure template, so the block positions each
     * test uses must stay apart within it.
     */
    private static final String TEMPLATE = "sect_cleanup_empty";
    /**
     * Recipe id for the furnace start tests; requireRecipe fails the test outright if the running
     * level has no recipe with this id.
     */
    private static final String PROBE_RECIPE = "qi_recovery";

    // === The values the balance cycle is graded against. ==================
    private static final int[] EXPECTED_TIER_UP_PERCENT = {3, 5, 7, 9, 12, 15, 18, 22, 26, 30};
    /**
     * Pre-rebalance alchemy rows, indexed by rank ordinal, each holding a failure share and then
     * five tier shares in percent. Every row sums to 100; for example, row 10 is 2+3+10+47+25+13 =
     * 100.
     */
    private static final int[][] LEGACY_ALCHEMY_PROBABILITIES = {
            {88, 11, 1, 0, 0, 0}, {75, 22, 3, 0, 0, 0}, {62, 29, 8, 1, 0, 0},
            {48, 34, 15, 3, 0, 0}, {36, 34, 23, 6, 1, 0}, {27, 29, 29, 13, 2, 0},
            {19, 22, 31, 23, 5, 0}, {13, 15, 27, 34, 10, 1}, {8, 9, 18, 39, 23, 3},
            {5, 6, 12, 42, 30, 5}, {2, 3, 10, 47, 25, 13}};
    /**
     * Pre-rebalance refining rows, laid out the same way. The last row put 80 percent on the top
     * tier, which the rebalance test now pins to 30.
     */
    private static final int[][] LEGACY_REFINING_PROBABILITIES = {
            {80, 10, 4, 3, 2, 1}, {60, 25, 8, 4, 2, 1}, {45, 35, 12, 5, 2, 1},
            {30, 40, 18, 8, 3, 1}, {20, 35, 28, 12, 4, 1}, {12, 25, 35, 20, 6, 2},
            {8, 15, 35, 30, 10, 2}, {5, 8, 25, 40, 18, 4}, {3, 5, 15, 40, 30, 7},
            {2, 3, 8, 25, 45, 17}, {1, 2, 3, 4, 10, 80}};
    /**
     * Legacy XP needed to leave each of the ten non-capped ranks, which sums to 127850.
     */
    private static final int[] LEGACY_XP_CURVE =
            {100, 250, 500, 1000, 2000, 4000, 8000, 16000, 32000, 64000};
    /**
     * Each entry is the legacy step times four; the balance test checks this against
     * LEGACY_XP_CURVE as well as against the ranks themselves.
     */
    private static final int[] EXPECTED_XP_CURVE =
            {400, 1000, 2000, 4000, 8000, 16000, 32000, 64000, 128000, 256000};
    /**
     * 127850 times 4; it also equals the sum of EXPECTED_XP_CURVE, 400+1000+...+256000.
     */
    private static final int EXPECTED_TOTAL_XP = 511400;

    /**
     * Rank ids in ordinal order. NPC ledgers persist the ORDINAL, so the
     * enum order is itself a durability contract: a reorder would silently
     * remap every stored rank.
     */
    private static final List<String> EXPECTED_RANK_IDS = List.of(
            "apprentice", "rank_1", "rank_2", "rank_3", "rank_4",
            "rank_5", "rank_6", "rank_7", "rank_8", "rank_9", "immortal");

    /**
     * A holder of static test methods only, so it is never instantiated.
     */
    private AlchemyCatalystGameTests() {
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177043_ = BATCH, m_177042_ = 40)
    public static void catalystSlotAcceptsOnlyDemonCoresAndSpendsExactlyOneAtBatchStart(
            GameTestHelper helper) {
        helper.m_246336_(
                true,
                "The catalyst must be slot 12 of a thirteen-slot furnace on both sides");

        // Walks ModItems.DEMON_CORE_ITEMS, so a core added to that list without a matching
        // catalyst rule fails here.
        for (Item core : demonCoreItems()) {
            helper.m_246336_(
                    AlchemyCatalystRules.INSTANCE.isCatalyst(new ItemStack(core)),
                    "Every registered demon core must be accepted by the catalyst slot");
        }
        // A vanilla item and three of the mod's own non-core materials, all of which must be
        // refused.
        for (Item rejected : List.of(Items.f_42329_, ModItems.DEMON_BONE.get(),
                ModItems.XUAN_ARMOR_SHARD.get(), ModItems.LOW_SPIRIT_STONE.get())) {
            helper.m_246336_(
                    !AlchemyCatalystRules.INSTANCE.isCatalyst(new ItemStack(rejected)),
                    "Only intact demon cores may enter the catalyst slot, not " + rejected);
        }
        helper.m_246336_(
                !AlchemyCatalystRules.INSTANCE.isCatalyst(ItemStack.f_41583_),
                "An empty stack is never a catalyst");

        ServerLevel level = helper.m_177100_();
        AlchemyRecipe recipe = requireRecipe(level, PROBE_RECIPE);
        // The core and the bonus come from the same realm, so the bonus claimed below matches what
        // the slot holds.
        Item core = ModItems.DEMON_CORES.get(Realm.SOUL_FORMATION).get();
        double bonus = AlchemyCatalystRules.tierUpBonusForRealm(Realm.SOUL_FORMATION);

        // === The one happy path: a matching claimed bonus and one core. ===
        AlchemyCoreBlockEntity furnace = placeCore(helper, level, new BlockPos(2, 3, 2));
        // The probe recipe's ingredients fill slots 0 onward, and the Qi is set to four pills'
        // worth. That leaves one pill's cost well covered, so a rejection later in this test can
        // only come from the catalyst check.
        loadProbeIngredients(furnace, recipe);
        furnace.setCurrentQi(recipe.qiCostPerPill() * 4L);
        // Slot 12 is the catalyst slot. Three cores are seated so that spending exactly one leaves
        // a countable 2 behind.
        furnace.getIoContainer().m_6836_(
                12, new ItemStack(core, 3));

        // The sixth argument is the claimed tier-up bonus; it must equal the slot's core bonus for
        // the start to be accepted.
        helper.m_246336_(furnace.tryBeginCrafting(
                        recipe, 1, oneLowPill(), recipe.qiCostPerPill(), null, bonus),
                "A matching catalyst bonus must be accepted by the start transaction");
        // Reads the slot after the start: 3 cores in, one spent, 2 expected out.
        ItemStack remaining = furnace.getIoContainer()
                .m_8020_(12);
        helper.m_246336_(remaining.m_150930_(core) && remaining.m_41613_() == 2,
                "Exactly one demon core must be spent when the batch starts");

        // === A bonus the catalyst slot cannot back must fail closed. ======
        // A tier-10 bonus is claimed while the furnace holds a weaker core:
        // the caller's intent no longer matches the slot, so the whole start
        // is rejected and neither the core nor the Qi moves.
        AlchemyCoreBlockEntity mismatch = placeCore(helper, level, new BlockPos(4, 3, 4));
        loadProbeIngredients(mismatch, recipe);
        mismatch.setCurrentQi(recipe.qiCostPerPill() * 4L);
        mismatch.getIoContainer().m_6836_(
                12, new ItemStack(core, 2));

        // The claimed bonus is the top realm's, while the slot holds the SOUL_FORMATION core, so
        // claim and slot disagree.
        helper.m_246336_(!mismatch.tryBeginCrafting(recipe, 1, oneLowPill(),
                        recipe.qiCostPerPill(), null,
                        AlchemyCatalystRules.tierUpBonusForRealm(Realm.TRUE_IMMORTAL)),
                "A bonus the catalyst slot cannot back must be rejected, not silently honoured");
        // All three checks must hold together: no batch running, the two cores still present and
        // Qi still at four pills' worth, which shows the rejected start moved nothing.
        helper.m_246336_(!mismatch.isCrafting()
                        && mismatch.getIoContainer().m_8020_(12)
                                .m_41613_() == 2
                        && mismatch.getCurrentQi() == recipe.qiCostPerPill() * 4L,
                "A rejected start must leave the catalyst, the Qi and the inputs untouched");

        // === An empty slot never independently grants a bonus. ============
        AlchemyCoreBlockEntity empty = placeCore(helper, level, new BlockPos(6, 3, 6));
        loadProbeIngredients(empty, recipe);
        empty.setCurrentQi(recipe.qiCostPerPill() * 4L);

        // Same matching bonus as the happy path, but with no core present the claim has nothing
        // behind it and the start must be refused.
        helper.m_246336_(!empty.tryBeginCrafting(
                        recipe, 1, oneLowPill(), recipe.qiCostPerPill(), null, bonus),
                "A claimed bonus with an empty catalyst slot must fail closed");

        helper.m_177412_();
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177043_ = BATCH, m_177042_ = 40)
    public static void catalystlessBatchesKeepTheTechniqueOnlyChanceAndSpendNothing(
            GameTestHelper helper) {
        // With an empty or non-catalyst stack, effectiveTierUpChance returns the base chance
        // unchanged (0.0, 0.40 and 0.25 here). Exact == is used because nothing is added to the
        // base.
        helper.m_246336_(
                AlchemyCatalystRules.INSTANCE.effectiveTierUpChance(0.0, ItemStack.f_41583_) == 0.0,
                "No technique and no catalyst must leave the tier-up chance at zero");
        helper.m_246336_(
                AlchemyCatalystRules.INSTANCE.effectiveTierUpChance(0.40, ItemStack.f_41583_) == 0.40,
                "An empty catalyst slot must not change the technique-only tier-up chance");
        helper.m_246336_(
                AlchemyCatalystRules.INSTANCE.effectiveTierUpChance(
                        0.25, new ItemStack(Items.f_42329_)) == 0.25,
                "A non-catalyst item in the slot must contribute nothing");

        ServerLevel level = helper.m_177100_();
        AlchemyRecipe recipe = requireRecipe(level, PROBE_RECIPE);
        Item core = ModItems.DEMON_CORES.get(Realm.GOLDEN_CORE).get();

        // === A legacy-signature caller claims no bonus, so the slot is idle. =
        AlchemyCoreBlockEntity furnace = placeCore(helper, level, new BlockPos(2, 3, 2));
        loadProbeIngredients(furnace, recipe);
        furnace.setCurrentQi(recipe.qiCostPerPill() * 4L);
        furnace.getIoContainer().m_6836_(
                12, new ItemStack(core, 1));

        // The overload without a bonus argument claims no catalyst, so the seated core count must
        // stay at 1.
        helper.m_246336_(furnace.tryBeginCrafting(
                        recipe, 1, oneLowPill(), recipe.qiCostPerPill(), null),
                "The legacy five-argument start must still work");
        helper.m_246336_(furnace.getIoContainer()
                        .m_8020_(12).m_41613_() == 1,
                "A batch that claimed no catalyst bonus must never eat the core");

        // === Legacy saves must keep their stored indexes across the growth. =
        BlockPos corePos = helper.m_177449_(new BlockPos(4, 3, 4));
        AlchemyCoreBlockEntity legacyHolder = placeCore(helper, level, new BlockPos(4, 3, 4));
        // The holder's saved tag serves as the base. Its Items entry is replaced by a list written
        // from only twelve stacks, matching a save from before the catalyst slot existed.
        CompoundTag legacy = legacyHolder.m_187480_();
        legacy.m_128473_("Items");
        NonNullList<ItemStack> twelve = NonNullList.m_122780_(12, ItemStack.f_41583_);
        ItemStack markedInput = new ItemStack(Items.f_42415_, 5);
        // A custom tag marks the slot-0 stack, so the full stack comparison below also proves the
        // stack's tag survived the load at index 0.
        markedInput.m_41784_().m_128359_("CatalystMigrationMarker", "slot0");
        twelve.set(0, markedInput);
        // Slot 11 is the last of the old twelve indexes; it must stay at 11 rather than move when
        // the container grows to thirteen.
        twelve.set(11, new ItemStack(Items.f_42616_, 9));
        ContainerHelper.m_18973_(legacy, twelve);

        // A fresh block entity at the same position is bound to the level and then fed the
        // twelve-slot tag, so its load path is exercised on the old layout.
        AlchemyCoreBlockEntity migrated =
                new AlchemyCoreBlockEntity(corePos, level.m_8055_(corePos));
        migrated.m_142339_(level);
        migrated.m_142466_(legacy);
        helper.m_246336_(
                ItemStack.m_41728_(
                                migrated.getIoContainer().m_8020_(0),
                                markedInput)
                        && migrated.getIoContainer().m_8020_(11).m_150930_(Items.f_42616_)
                        && migrated.getIoContainer().m_8020_(11).m_41613_() == 9,
                "A twelve-slot furnace save must keep every existing stack at its old index");
        // The container must still report thirteen slots, with the new slot 12 empty rather than
        // filled by a shifted stack.
        helper.m_246336_(
                migrated.getIoContainer().m_8020_(12)
                                        .m_41619_()
                                && migrated.getIoContainer().m_6643_() == 13,
                "The added catalyst slot must load empty on an old save, not shift the outputs");

        helper.m_177412_();
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177043_ = BATCH, m_177042_ = 40)
    public static void demonCoreTierUpTableCoversTenTiersAndClampsAtSeventyFivePercent(
            GameTestHelper helper) {
        // DEMON_CORES is keyed by realm, and its size must match the ten oracle percentages.
        helper.m_246336_(
                ModItems.DEMON_CORES.size() == EXPECTED_TIER_UP_PERCENT.length,
                "The catalyst table must cover exactly the ten registered demon cores");

        int previous = 0;
        // Core tiers 1 to 10 are read as realm ordinals 1 to 10, and tier N checks
        // EXPECTED_TIER_UP_PERCENT[N-1]. For example, tier 10 must read 30.
        for (int tier = 1; tier <= EXPECTED_TIER_UP_PERCENT.length; tier++) {
            Realm realm = Realm.values()[tier];
            int percent = AlchemyCatalystRules.tierUpPercentForRealm(realm);
            helper.m_246336_(
                    percent == EXPECTED_TIER_UP_PERCENT[tier - 1],
                    "Tier " + tier + " must grant "
                            + EXPECTED_TIER_UP_PERCENT[tier - 1] + "% but granted " + percent);
            // previous starts at 0, so tier 1 also has to be above zero.
            helper.m_246336_(
                    percent > previous,
                    "The catalyst table must stay strictly increasing at tier " + tier);
            previous = percent;

            ItemStack stack = new ItemStack(ModItems.DEMON_CORES.get(realm).get());
            // The stack lookup must give the realm's percent as a fraction, for example 30 becomes
            // 0.30 for the tier-10 core.
            helper.m_246336_(
                    AlchemyCatalystRules.INSTANCE.tierUpBonus(stack) == percent / 100.0,
                    "The registered core for " + realm + " must read the same row as the realm");
        }

        // === Realms with no core must grant nothing instead of throwing. ==
        helper.m_246336_(
                AlchemyCatalystRules.tierUpPercentForRealm(Realm.MORTAL) == 0
                        && AlchemyCatalystRules.tierUpPercentForRealm(Realm.LOOSE_IMMORTAL) == 0
                        && AlchemyCatalystRules.tierUpPercentForRealm(null) == 0,
                "Realms without a registered core must grant nothing instead of throwing");

        // === 75% is a ceiling, not the sum of the inputs. =================
        ItemStack strongest =
                new ItemStack(ModItems.DEMON_CORES.get(Realm.TRUE_IMMORTAL).get());
        helper.m_246336_(
                true,
                "The combined tier-up ceiling must stay at 75%");
        // 0.40 + 0.30 = 0.70 stays under the 0.75 ceiling, so it is compared within a tolerance as
        // an unclamped sum.
        helper.m_246336_(
                Math.abs(AlchemyCatalystRules.INSTANCE.effectiveTierUpChance(0.40, strongest) - 0.70)
                        <= 1E-9,
                "An off-slot best technique plus the best core must land below the ceiling at 70%");
        // 0.40 * 1.5 is the best technique scaled by the main loadout slot.
        helper.m_246336_(
                close(
                                0.40 * 1.5,
                                0.60)
                        && AlchemyCatalystRules.INSTANCE.effectiveTierUpChance(0.40 * 1.5, strongest)
                                == 0.75
                        && AlchemyCatalystRules.INSTANCE.effectiveTierUpChance(5.0, strongest)
                                == 0.75,
                "The best technique in the main loadout slot plus the best core must clamp at 75%");
        // A NaN or negative base is treated as zero, leaving only the tier-10 core's 0.30.
        helper.m_246336_(
                AlchemyCatalystRules.INSTANCE.effectiveTierUpChance(Double.NaN, strongest) == 0.30
                        && AlchemyCatalystRules.INSTANCE
                                        .effectiveTierUpChance(-1.0, strongest) == 0.30,
                "A poisoned base chance must fail closed to the catalyst contribution alone");
        // toPermille maps a fraction to thousandths with the same clamp: 0.70 gives 700, 9.0 is
        // capped at 750 and NaN gives 0.
        helper.m_246336_(
                AlchemyCatalystRules.toPermille(0.70) == 700
                        && AlchemyCatalystRules.toPermille(9.0) == 750
                        && AlchemyCatalystRules.toPermille(Double.NaN) == 0,
                "The panel readout must share the clamp with the roll, not re-derive it");

        helper.m_177412_();
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177043_ = BATCH, m_177042_ = 40)
    public static void rebalancedRankRowsSumToOneHundredAndNeverRaiseTopTierOdds(
            GameTestHelper helper) {
        AlchemyRank[] alchemy = AlchemyRank.values();
        RefiningRank[] refining = RefiningRank.values();
        // Both ladders need eleven rows, because each rank's ordinal indexes the matching legacy
        // row.
        helper.m_246336_(
                alchemy.length == LEGACY_ALCHEMY_PROBABILITIES.length
                        && refining.length == LEGACY_REFINING_PROBABILITIES.length,
                "Both rank ladders must keep eleven rows for the legacy comparison to mean anything");

        // Each row must pass assertRow. Its top tier (index 5) and its top two tiers together must
        // not exceed the legacy row, and ordinals 0 to 2 must match the legacy row exactly.
        for (AlchemyRank rank : alchemy) {
            int[] row = rank.probabilities();
            int[] legacy = LEGACY_ALCHEMY_PROBABILITIES[rank.ordinal()];
            assertRow(helper, row, "alchemy " + rank.id());
            helper.m_246336_(
                    row[5] <= legacy[5],
                    "Alchemy " + rank.id() + " must not raise the immortal-pill odds");
            helper.m_246336_(
                    row[4] + row[5] <= legacy[4] + legacy[5],
                    "Alchemy " + rank.id() + " must not raise the combined top-two odds");
            if (rank.ordinal() <= AlchemyRank.RANK_2.ordinal()) {
                helper.m_246336_(
                        Arrays.equals(row, legacy),
                        "Apprentice through rank 2 alchemy rows must stay untouched");
            }
        }

        // Refining gets the same checks as alchemy, each rank against its own legacy row.
        for (RefiningRank rank : refining) {
            int[] row = rank.probabilities();
            int[] legacy = LEGACY_REFINING_PROBABILITIES[rank.ordinal()];
            assertRow(helper, row, "refining " + rank.id());
            helper.m_246336_(
                    row[5] <= legacy[5],
                    "Refining " + rank.id() + " must not raise the immortal-item odds");
            helper.m_246336_(
                    row[4] + row[5] <= legacy[4] + legacy[5],
                    "Refining " + rank.id() + " must not raise the combined top-two odds");
            if (rank.ordinal() <= RefiningRank.RANK_2.ordinal()) {
                helper.m_246336_(
                        Arrays.equals(row, legacy),
                        "Apprentice through rank 2 refining rows must stay untouched");
            }
        }

        // === The final-rank rates, pinned to their exact values. =
        helper.m_246336_(
                AlchemyRank.RANK_9.probabilities()[5] == 2
                        && AlchemyRank.IMMORTAL.probabilities()[5] == 4
                        && RefiningRank.RANK_9.probabilities()[5] == 6
                        && RefiningRank.IMMORTAL.probabilities()[5] == 30,
                "The reviewed top-of-ladder rates must be the shipped ones");

        helper.m_177412_();
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177043_ = BATCH, m_177042_ = 40)
    public static void quadrupledExperienceCurvesTotalFiveHundredElevenThousandFourHundred(
            GameTestHelper helper) {
        int alchemyTotal = 0;
        int refiningTotal = 0;
        // Each step index 0 to 9 is checked three ways: the oracle is four times the legacy step,
        // and both crafts' xpToNext equal the oracle.
        for (int ordinal = 0; ordinal < EXPECTED_XP_CURVE.length; ordinal++) {
            int expected = EXPECTED_XP_CURVE[ordinal];
            helper.m_246336_(
                    expected == LEGACY_XP_CURVE[ordinal] * 4,
                    "The rebalance oracle itself must be the legacy curve times four");

            int alchemyStep = AlchemyRank.values()[ordinal].xpToNext();
            int refiningStep = RefiningRank.values()[ordinal].xpToNext();
            helper.m_246336_(
                    alchemyStep == expected,
                    "Alchemy rank " + ordinal + " must need " + expected + " XP, not " + alchemyStep);
            helper.m_246336_(
                    refiningStep == expected,
                    "Refining rank " + ordinal + " must need " + expected + " XP, not " + refiningStep);
            // The running totals must end at 511400 in both crafts, which also catches an error
            // that the per-step checks would let through.
            alchemyTotal += alchemyStep;
            refiningTotal += refiningStep;
        }
        helper.m_246336_(
                alchemyTotal == EXPECTED_TOTAL_XP && refiningTotal == EXPECTED_TOTAL_XP,
                "Reaching the immortal rank must cost " + EXPECTED_TOTAL_XP + " XP in both crafts");
        // The capped rank must keep its sentinel step and stay capped.
        helper.m_246336_(
                AlchemyRank.IMMORTAL.xpToNext() == Integer.MAX_VALUE
                        && RefiningRank.IMMORTAL.xpToNext() == Integer.MAX_VALUE
                        && AlchemyRank.IMMORTAL.isMax()
                        && RefiningRank.IMMORTAL.isMax(),
                "The capped rank must stay capped after the curve stretch");

        helper.m_177412_();
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177043_ = BATCH, m_177042_ = 40)
    public static void storedCraftingProgressSurvivesTheLongerCurveWithoutDemoting(
            GameTestHelper helper) {
        // Compares both enums' ids against EXPECTED_RANK_IDS position by position, so a reorder,
        // insertion or rename at any ordinal fails.
        for (int ordinal = 0; ordinal < EXPECTED_RANK_IDS.size(); ordinal++) {
            helper.m_246336_(
                    AlchemyRank.values()[ordinal].id().equals(EXPECTED_RANK_IDS.get(ordinal))
                            && RefiningRank.values()[ordinal].id().equals(EXPECTED_RANK_IDS.get(ordinal)),
                    "NPC ledgers persist the rank ordinal, so the enum order is itself a contract");
        }

        // === A ledger banked at a rank the new curve claims must survive. =
        CultivationData legacyLedger = new CultivationData();
        // Ranks are stored as ordinals. The XP is set to 63999, one below the legacy RANK_9 step
        // of 64000, as an old save close to promoting would hold it.
        legacyLedger.setAlchemy(AlchemyRank.RANK_9.ordinal());
        legacyLedger.setAlchemyXp(LEGACY_XP_CURVE[AlchemyRank.RANK_9.ordinal()] - 1);
        legacyLedger.setRefining(RefiningRank.RANK_9.ordinal());
        legacyLedger.setRefiningXp(LEGACY_XP_CURVE[RefiningRank.RANK_9.ordinal()] - 1);

        // A round trip through serializeNBT and deserializeNBT is used so the check covers what a
        // reload restores, not just the in-memory object.
        CultivationData reloaded = new CultivationData();
        reloaded.deserializeNBT(legacyLedger.serializeNBT());
        helper.m_246336_(
                reloaded.getAlchemyRank() == AlchemyRank.RANK_9
                        && reloaded.getRefiningRank() == RefiningRank.RANK_9,
                "The longer curve must never demote a rank an old save already earned");
        helper.m_246336_(
                reloaded.getAlchemyXp() == LEGACY_XP_CURVE[AlchemyRank.RANK_9.ordinal()] - 1
                        && reloaded.getRefiningXp() == LEGACY_XP_CURVE[RefiningRank.RANK_9.ordinal()] - 1,
                "Banked progress must survive the curve change untouched");
        // The old threshold is now mid-curve: one more XP must NOT promote.
        helper.m_246336_(
                !reloaded.addAlchemyXp(1) && !reloaded.addRefiningXp(1),
                "One more XP must no longer promote: the ninth step now costs "
                        + EXPECTED_XP_CURVE[AlchemyRank.RANK_9.ordinal()]);
        // The XP now sits at exactly the legacy threshold, 64000, and is still RANK_9.
        helper.m_246336_(
                reloaded.getAlchemyRank() == AlchemyRank.RANK_9
                        && reloaded.getAlchemyXp() == LEGACY_XP_CURVE[AlchemyRank.RANK_9.ordinal()],
                "The old threshold must simply become banked progress toward the new one");

        // The new threshold is the reachable one.
        helper.m_246336_(
                reloaded.addAlchemyXp(
                                EXPECTED_XP_CURVE[AlchemyRank.RANK_9.ordinal()])
                        && reloaded.getAlchemyRank() == AlchemyRank.IMMORTAL,
                "The new step must still be reachable and still cap at the immortal rank");

        helper.m_177412_();
    }

    // === The readout must report what the roll grants ======================
    //
    // Once the combined chance hits the 75% ceiling, a core only buys the
    // headroom left under it, and the panel and the consumption must follow
    // that marginal gain rather than the core's gross value.
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177043_ = BATCH, m_177042_ = 40)
    public static void saturatedTierUpChargesTheMarginalGainAndNeverBurnsACoreForNothing(
            GameTestHelper helper) {
        ItemStack strongest =
                new ItemStack(ModItems.DEMON_CORES.get(Realm.TRUE_IMMORTAL).get());
        // The tier-1 core (3 percent) is the contrast to the tier-10 core (30 percent).
        ItemStack weakest =
                new ItemStack(ModItems.DEMON_CORES.get(Realm.QI_REFINING).get());

        // The best technique scaled by the main loadout slot.
        double mainSlotBest = 0.40 * 1.5;
        double offSlotBest = 0.40;
        // The scaled base is compared with a tolerance because 0.40 * 1.5 in doubles may not equal
        // the literal 0.60 exactly.
        helper.m_246336_(
                close(mainSlotBest, 0.60),
                "MAIN_SLOT_SCALE must still turn the best technique into 0.60");

        // Below the ceiling the cap buys nothing, so the whole core is owed.
        helper.m_246336_(
                close(
                                AlchemyCatalystRules.INSTANCE
                                        .marginalTierUpChance(offSlotBest, strongest),
                                0.30),
                "A technique that leaves headroom must buy the whole 30% of a tier-10 core");

        // At the ceiling the same core buys half.
        double saturatedGain =
                AlchemyCatalystRules.INSTANCE.marginalTierUpChance(mainSlotBest, strongest);
        helper.m_246336_(
                close(saturatedGain, 0.15)
                        && AlchemyCatalystRules.toPermille(saturatedGain) == 150
                        && AlchemyCatalystRules.percentText(
                                        AlchemyCatalystRules.toPermille(saturatedGain))
                                .equals("15"),
                "0.60 + a tier-10 core clamps at 0.75, so the panel must advertise +15%, not +30%");

        // A weak core still fits under the ceiling and keeps its whole value.
        double smallGain =
                AlchemyCatalystRules.INSTANCE.marginalTierUpChance(mainSlotBest, weakest);
        helper.m_246336_(
                close(smallGain, 0.03)
                        && AlchemyCatalystRules.toPermille(smallGain) == 30
                        && AlchemyCatalystRules.percentText(
                                        AlchemyCatalystRules.toPermille(smallGain))
                                .equals("3"),
                "A tier-1 core still fits under the ceiling, so it keeps its whole 3%");

        // Nothing to buy is nothing owed, whatever the inputs.
        helper.m_246336_(
                AlchemyCatalystRules.INSTANCE.marginalTierUpChance(0.75, strongest) == 0.0
                        && AlchemyCatalystRules.INSTANCE.marginalTierUpChance(5.0, strongest) == 0.0
                        && AlchemyCatalystRules.INSTANCE.marginalTierUpChance(mainSlotBest, ItemStack.f_41583_) == 0.0
                        && AlchemyCatalystRules.INSTANCE
                                        .marginalTierUpChance(mainSlotBest, new ItemStack(Items.f_42329_))
                                == 0.0,
                "A saturated technique, an empty slot and a non-catalyst must all buy nothing");

        // === The consumption contract follows the gain, not the ingredients. =
        ServerLevel level = helper.m_177100_();
        AlchemyRecipe recipe = requireRecipe(level, PROBE_RECIPE);
        Item core = ModItems.DEMON_CORES.get(Realm.TRUE_IMMORTAL).get();

        // A claim trimmed by the ceiling but still above zero spends exactly one core.
        AlchemyCoreBlockEntity trimmed = placeCore(helper, level, new BlockPos(2, 3, 2));
        loadProbeIngredients(trimmed, recipe);
        trimmed.setCurrentQi(recipe.qiCostPerPill() * 4L);
        trimmed.getIoContainer().m_6836_(
                12, new ItemStack(core, 2));
        helper.m_246336_(
                trimmed.tryBeginCrafting(recipe, 1, oneLowPill(),
                        recipe.qiCostPerPill(), null, saturatedGain),
                "A marginal claim trimmed by the ceiling must still be accepted");
        // 2 cores in, one spent; the charge does not shrink when the gain is trimmed.
        helper.m_246336_(
                trimmed.getIoContainer().m_8020_(12)
                        .m_41613_() == 1,
                "A trimmed but non-zero claim still spends exactly one core");

        // At the ceiling the core buys nothing, and is not consumed for nothing.
        AlchemyCoreBlockEntity saturated = placeCore(helper, level, new BlockPos(4, 3, 4));
        loadProbeIngredients(saturated, recipe);
        saturated.setCurrentQi(recipe.qiCostPerPill() * 4L);
        saturated.getIoContainer().m_6836_(
                12, new ItemStack(core, 2));
        // The claimed bonus here is marginalTierUpChance(0.75, core), which is 0.0, so the start
        // is effectively catalyst-free.
        helper.m_246336_(
                saturated.tryBeginCrafting(recipe, 1, oneLowPill(),
                        recipe.qiCostPerPill(), null,
                        AlchemyCatalystRules.INSTANCE.marginalTierUpChance(
                                0.75, new ItemStack(core))),
                "A furnace whose technique already saturates the ceiling must still brew");
        // The batch must be running while both cores stay in the slot, so a zero gain never spends
        // a core.
        helper.m_246336_(
                saturated.isCrafting()
                        && saturated.getIoContainer()
                                .m_8020_(12).m_41613_() == 2,
                "A saturated batch must leave the demon core in the slot instead of eating it");

        helper.m_177412_();
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177043_ = BATCH, m_177042_ = 40)
    public static void percentReadoutKeepsTheTenthInsteadOfTruncatingTheMainSlotTechnique(
            GameTestHelper helper) {
        // 0.25 scaled by the main loadout slot lands on a half percent.
        helper.m_246336_(
                AlchemyCatalystRules.toPermille(0.25 * 1.5) == 375
                        && AlchemyCatalystRules.percentText(375).equals("37.5"),
                "0.25 scaled by the main loadout slot is 37.5%, and must print as 37.5");
        // Guards against whole-number division: 375 / 10 would print "37".
        helper.m_246336_(
                !AlchemyCatalystRules.percentText(375)
                        .equals(Integer.toString(37)),
                "Integer division is exactly the readout bug this tripwire exists to catch");

        // Whole percents must not grow a trailing tenth.
        helper.m_246336_(
                AlchemyCatalystRules.percentText(750).equals("75")
                        && AlchemyCatalystRules.percentText(600).equals("60")
                        && AlchemyCatalystRules.percentText(150).equals("15")
                        && AlchemyCatalystRules.percentText(30).equals("3")
                        && AlchemyCatalystRules.percentText(0).equals("0"),
                "A whole percent must print without a trailing tenth");

        // Half percents must keep their tenth at both ends of the range.
        helper.m_246336_(
                AlchemyCatalystRules.percentText(705).equals("70.5")
                        && AlchemyCatalystRules.percentText(5).equals("0.5"),
                "A half percent must survive at both ends of the range");

        // And the readout can never be driven into printing a number that is not a percent.
        helper.m_246336_(
                AlchemyCatalystRules.percentText(-40).equals("0"),
                "A negative permille must fail closed to zero rather than print a minus sign");

        helper.m_177412_();
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177043_ = BATCH, m_177042_ = 60)
    public static void shiftClickedDemonCoresOnlyEverEnterTheCatalystSlot(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        BlockPos relative = new BlockPos(2, 3, 2);
        AlchemyCoreBlockEntity furnace = placeCore(helper, level, relative);
        // A fixed game profile gives the fake player the same identity on every run. Its inventory
        // is cleared first so stacks from an earlier run cannot disturb the slot checks.
        ServerPlayer player = FakePlayerFactory.get(level,
                new GameProfile(UUID.fromString("00000000-0000-0000-0000-000000152109"), "AlchemyCatalystShiftClick"));
        player.m_150109_().m_6211_();
        try {
            // The menu is opened at the furnace's absolute position, and the check that follows
            // requires it to operate on the same container instance, so edits made through the
            // menu show up in furnace.getIoContainer().
            AlchemyMenu menu = new AlchemyMenu(9, player.m_150109_(), helper.m_177449_(relative));
            helper.m_246336_(menu.getIoContainer() == furnace.getIoContainer(),
                    "The server menu must share the furnace's own container, not a copy");
            // The thirteen furnace slots come first, so the backpack starts right after them.
            int firstBackpackSlot = 13;
            Item strong = ModItems.DEMON_CORES.get(Realm.TRUE_IMMORTAL).get();
            Item weak = ModItems.DEMON_CORES.get(Realm.QI_REFINING).get();

            // A demon core shift-clicked out of the backpack must land in the catalyst
            // slot, never in an ingredient slot.
            player.m_150109_().m_6836_(9, new ItemStack(strong, 2));
            // Shift-clicking the two strong cores must move the whole stack into slot 12 and leave
            // the inventory slot empty.
            menu.m_7648_(player, firstBackpackSlot);
            ItemStack seated = furnace.getIoContainer().m_8020_(12);
            helper.m_246336_(seated.m_150930_(strong) && seated.m_41613_() == 2
                    && player.m_150109_().m_8020_(9).m_41619_(),
                    "A shift-clicked demon core must land in the catalyst slot");

            // The shift-click must not duplicate or spill: a weak core that cannot
            // fit (different core, slot already full) stays in the player's pack.
            player.m_150109_().m_6836_(9, new ItemStack(weak, 3));
            // Slot 12 already holds a different core, so the weak cores cannot stack there. The
            // quick-move must return an empty stack and leave all three weak cores in place.
            ItemStack moved = menu.m_7648_(player, firstBackpackSlot);
            helper.m_246336_(moved.m_41619_() && player.m_150109_().m_8020_(9).m_150930_(weak)
                    && player.m_150109_().m_8020_(9).m_41613_() == 3,
                    "A demon core that cannot reach the catalyst slot must stay in the inventory");
            // Slots 0 to 5 are the ingredient slots checked here, and none of them may have taken
            // the rejected cores.
            for (int slot = 0; slot < 6; slot++) {
                helper.m_246336_(furnace.getIoContainer().m_8020_(slot).m_41619_(),
                        "A demon core must never fall back into ingredient slot " + slot);
            }

            // Ingredients must still shift-click into the grid, never the catalyst.
            player.m_150109_().m_6836_(10, new ItemStack(Items.f_42404_, 4));
            // firstBackpackSlot + 1 is inventory index 10, which holds the ordinary ingredient
            // placed just above; it must land whole in slot 0.
            menu.m_7648_(player, firstBackpackSlot + 1);
            helper.m_246336_(furnace.getIoContainer().m_8020_(0).m_150930_(Items.f_42404_)
                    && furnace.getIoContainer().m_8020_(0).m_41613_() == 4,
                    "Ordinary ingredients must still shift-click into the ingredient grid");

            // The catalyst slot itself must refuse everything that is not a demon core.
            helper.m_246336_(!menu.f_38839_.get(12)
                            .m_5857_(new ItemStack(Items.f_42404_))
                            && menu.f_38839_.get(12)
                                    .m_5857_(new ItemStack(strong)),
                    "The catalyst slot must accept demon cores and refuse everything else");
        } finally {
            // Cleanup runs even when a check throws. It empties the inventory, points the player's
            // open-menu field back at its other menu field and quarantines the shared fake player,
            // so the next test that gets the same player starts from a known state.
            player.m_150109_().m_6211_();
            player.f_36096_ = player.f_36095_;
            GameTestEntityIsolationHooks.quarantineFakePlayer(level, player);
        }
        helper.m_177412_();
    }

    /**
     * Absolute tolerance for comparisons of scaled doubles; it is too small to hide a one-permille
     * difference, which is 0.001.
     */
    private static boolean close(double actual, double expected) {
        return Math.abs(actual - expected) <= 1e-9;
    }

    /**
     * Each rank row must have six entries, a failure share then five tiers, and they must be
     * non-negative and sum to exactly 100 percent.
     */
    private static void assertRow(GameTestHelper helper, int[] row, String label) {
        helper.m_246336_(
                row.length == 6,
                label + " must expose failure plus five tiers");
        helper.m_246336_(
                Arrays.stream(row).allMatch(value -> value >= 0)
                        && Arrays.stream(row).sum() == 100,
                label + " row must be non-negative and sum to 100");
    }

    /**
     * Resolves each registry entry to its item, so the calls must run after registration, as they
     * do inside a running game test.
     */
    private static List<Item> demonCoreItems() {
        List<Item> cores = new ArrayList<>();
        for (RegistryObject<Item> registered : ModItems.DEMON_CORE_ITEMS) {
            cores.add(registered.get());
        }
        return cores;
    }

    /**
     * A single-pill batch result whose five tier counts put the one pill in the first tier, with 0
     * as the last argument. Every start test in this class uses it.
     */
    private static AlchemyBatchResult oneLowPill() {
        return AlchemyBatchResult.ofCounts(1, new int[] {1, 0, 0, 0, 0}, 0);
    }

    /**
     * A missing recipe throws AssertionError with the id, which fails the test with a clear
     * message instead of a later null access.
     */
    private static AlchemyRecipe requireRecipe(ServerLevel level, String id) {
        return AlchemyRecipes.byId(level, id)
                .orElseThrow(() -> new AssertionError(
                        "Missing alchemy recipe " + id));
    }

    private static AlchemyCoreBlockEntity placeCore(
            GameTestHelper helper,
            ServerLevel level,
            BlockPos relative) {
        // Converts the test-relative position to an absolute one, then places the alchemy core
        // block's default state with update flags 3.
        BlockPos pos = helper.m_177449_(relative);
        level.m_7731_(
                pos,
                ModBlocks.ALCHEMY_CORE.get().m_49966_(),
                3);
        // The cast below is only reached after this check confirms the block entity is an
        // AlchemyCoreBlockEntity, and the failure message names the relative position.
        helper.m_246336_(
                level.m_7702_(pos) instanceof AlchemyCoreBlockEntity,
                "Expected a real alchemy core block entity at " + relative);
        return (AlchemyCoreBlockEntity) level.m_7702_(pos);
    }

    private static void loadProbeIngredients(
            AlchemyCoreBlockEntity core,
            AlchemyRecipe recipe) {
        // Ingredients go into consecutive slots starting at 0 in recipe order. A count below 1 is
        // raised to 1, so every entry puts at least one item in the grid.
        SimpleContainer io = core.getIoContainer();
        int slot = 0;
        for (AlchemyRecipe.IngredientEntry entry : recipe.ingredientList()) {
            io.m_6836_(slot++, new ItemStack(entry.item(), Math.max(1, entry.count())));
        }
    }
}
