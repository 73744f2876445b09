/*
 * Exercises refining recipes and the refining core end to end inside game tests. JSON recipes are
 * parsed through RefiningRecipe.Serializer or fetched from the level's loaded recipes, then
 * checked for metadata defaults, validation, tier resolution and outcome chances. Other tests
 * place a real RefiningCoreBlockEntity, fill its I/O container and call tryStartRefining with a
 * counting RNG supplier. These prove that a rejection leaves Qi, inputs and crafting state
 * untouched, and that a started job keeps its duration and frozen output across a save and reload.
 * The remaining tests drive AutoFillRefiningRecipePacket.fillMissingIngredients and the recipe's
 * allocation planner on SimpleContainers, comparing copies taken before and after to prove
 * all-or-nothing moves.
 */
package com.teldavo.cultivation.gametest;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.teldavo.cultivation.block.refining.RefiningCoreBlockEntity;
import com.teldavo.cultivation.cultivation.ItemTier;
import com.teldavo.cultivation.cultivation.refining.RefiningOutcomeProfile;
import com.teldavo.cultivation.cultivation.refining.RefiningRank;
import com.teldavo.cultivation.cultivation.refining.RefiningRecipe;
import com.teldavo.cultivation.cultivation.refining.RefiningRecipeCategory;
import com.teldavo.cultivation.cultivation.refining.RefiningRecipes;
import com.teldavo.cultivation.network.AutoFillRefiningRecipePacket;
import com.teldavo.cultivation.registry.ModBlocks;

import java.util.EnumMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

@GameTestHolder("teldavo_cultivation")
@PrefixGameTestTemplate(false)
public final class RefiningDepthGameTests {
    private RefiningDepthGameTests() {
    }

    /**
     * A JSON with no metadata fields, built by recipeJson with an empty prefix, must fall back to
     * defaults: OTHER category, APPRENTICE rank, difficulty 0, no cap, 200-tick duration and no
     * knowledge id. Because maxResultTier is null, an IMMORTAL roll at APPRENTICE rank must come
     * back from resolveDynamicResultTier unchanged, so a recipe without a declared cap is not
     * capped by the apprentice rank.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177042_ = 40)
    public static void legacySchemaKeepsV1339Defaults(GameTestHelper helper) {
        RefiningRecipe recipe = new RefiningRecipe.Serializer()
                .m_6729_(ResourceLocation.fromNamespaceAndPath("teldavo_cultivation", "legacy_probe"), recipeJson(""));
        helper.m_246336_(recipe.category() == RefiningRecipeCategory.OTHER,
                "Missing category must retain the legacy OTHER bucket");
        helper.m_246336_(recipe.requiredRefiningRank() == RefiningRank.APPRENTICE,
                "Missing required rank must retain apprentice access");
        helper.m_246336_(recipe.difficulty() == 0 && recipe.maxResultTier() == null,
                "Missing difficulty/cap must retain the uncapped v0.1.1339 roll");
        helper.m_246336_(recipe.durationTicks() == 200, "Missing duration must retain the historical 200-tick cycle");
        helper.m_246336_(recipe.knowledgeId() == null, "Legacy recipes must remain public when knowledge_id is absent");
        helper.m_246336_(recipe.resolveDynamicResultTier(ItemTier.IMMORTAL, RefiningRank.APPRENTICE)
                        == ItemTier.IMMORTAL,
                "Legacy recipe must not silently gain the new rank cap");
        helper.m_177412_();
    }

    /**
     * Checks the metadata of two recipes looked up by id in the level, and recipe() throws if
     * either is absent. li_fire_orb is capped at LOW with difficulty 0, yet canRefineAtRank must
     * still refuse RANK_2 and accept RANK_3, so a fixed low result does not bypass the rank gate.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177042_ = 40)
    public static void productionMetadataLoadsForMaterialTreasureAndWeapon(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();

        RefiningRecipe material = recipe(level, "refined_iron");
        helper.m_246336_(material.category() == RefiningRecipeCategory.MATERIAL
                        && material.requiredRefiningRank() == RefiningRank.APPRENTICE
                        && material.difficulty() == 0
                        && material.maxResultTier() == ItemTier.LOW
                        && material.durationTicks() == 120,
                "refined_iron must load its complete refining-depth metadata");

        RefiningRecipe treasure = recipe(level, "li_fire_orb");
        helper.m_246336_(treasure.category() == RefiningRecipeCategory.TREASURE
                        && treasure.requiredRefiningRank() == RefiningRank.RANK_3
                        && treasure.difficulty() == 0
                        && treasure.maxResultTier() == ItemTier.LOW
                        && treasure.durationTicks() == 320,
                "li_fire_orb must load its rank-gated deterministic metadata");
        helper.m_246336_(!treasure.canRefineAtRank(RefiningRank.RANK_2)
                        && treasure.canRefineAtRank(RefiningRank.RANK_3),
                "Fixed LOW treasure must remain deterministic but respect its RANK_3 gate");

        // The weapon comes from dynamicWeaponProbe rather than a loaded recipe, so this check
        // covers the serializer reading category, rank, difficulty, cap and duration from JSON.
        RefiningRecipe weapon = dynamicWeaponProbe();
        helper.m_246336_(weapon.category() == RefiningRecipeCategory.WEAPON
                        && weapon.requiredRefiningRank() == RefiningRank.RANK_2
                        && weapon.difficulty() == 1
                        && weapon.maxResultTier() == ItemTier.IMMORTAL
                        && weapon.durationTicks() == 300,
                "The dynamic difficulty/cap path must survive serialization intact");
        helper.m_177412_();
    }

    /**
     * Uses the probe, which has difficulty 1, an IMMORTAL cap and a RANK_2 requirement. A LOW roll
     * must resolve to null, meaning failure, and an IMMORTAL roll to MID. Since the recipe cap is
     * IMMORTAL, that MID limit comes from the RANK_2 side of the comparison.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177042_ = 40)
    public static void difficultyAndRankCapProduceExactPreview(GameTestHelper helper) {
        RefiningRecipe recipe = dynamicWeaponProbe();
        helper.m_246336_(recipe.resolveDynamicResultTier(ItemTier.LOW, RefiningRank.RANK_2) == null,
                "Difficulty one must demote LOW to failure");
        helper.m_246336_(recipe.resolveDynamicResultTier(ItemTier.IMMORTAL, RefiningRank.RANK_2) == ItemTier.MID,
                "Above-cap roll must fold down to the lower recipe/rank cap");

        // With a 0.0 bonus, failure 0.80 and success 0.20 sum to 1, and the per-tier chances 0.12
        // + 0.08 add up to the success chance. Tiers above MID are not checked.
        RefiningOutcomeProfile base = RefiningOutcomeProfile.forRecipe(recipe, RefiningRank.RANK_2, 0.0D);
        assertChance(helper, base.failureChance(), 0.80D, "base failure");
        assertChance(helper, base.chanceFor(ItemTier.LOW), 0.12D, "base LOW");
        assertChance(helper, base.chanceFor(ItemTier.MID), 0.08D, "base MID");
        assertChance(helper, base.successChance(), 0.20D, "base success");

        // With 0.25 the figures stay consistent: 0.7125 + 0.2875 = 1 and 0.1775 + 0.11 = 0.2875.
        // Success rises by 0.0875, and that gain is split 0.0575 to LOW and 0.03 to MID.
        RefiningOutcomeProfile technique = RefiningOutcomeProfile.forRecipe(recipe, RefiningRank.RANK_2, 0.25D);
        assertChance(helper, technique.failureChance(), 0.7125D, "technique failure");
        assertChance(helper, technique.chanceFor(ItemTier.LOW), 0.1775D, "technique LOW");
        assertChance(helper, technique.chanceFor(ItemTier.MID), 0.11D, "technique MID");
        assertChance(helper, technique.successChance(), 0.2875D, "technique success");
        helper.m_177412_();
    }

    /**
     * Tries two rank-gated recipes on freshly placed cores whose authority is apprentice, per the
     * messages. Qi is set to exactly one item's cost and inputs are filled for one batch, so
     * neither Qi nor inputs cause the rejection. Each attempt must return INSUFFICIENT_RANK and
     * leave Qi, crafting state and input slots unchanged.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177042_ = 40)
    public static void rankGateRejectsWithoutAnyMutation(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        RefiningRecipe recipe = recipe(level, "li_fire_orb");
        RefiningCoreBlockEntity core = placeCore(helper, level, new BlockPos(4, 3, 4));
        core.setCurrentQi(recipe.qiCostPerItem());
        fillInputs(core.getIoContainer(), recipe);
        // Copies of the six input slots taken before the attempt; assertInputsUnchanged compares
        // the live slots against them afterwards, so any consumption or rewrite shows up.
        ItemStack[] before = snapshotInputs(core.getIoContainer());
        long qiBefore = core.getCurrentQi();
        // One counter is shared by both suppliers and read only after the second attempt, so a
        // call from either rejection would make it nonzero.
        AtomicInteger supplierCalls = new AtomicInteger();

        RefiningCoreBlockEntity.StartRefiningResult result = core.tryStartRefining(recipe, 1, () -> {
            supplierCalls.incrementAndGet();
            return ItemTier.IMMORTAL.ordinal();
        }, null);

        helper.m_246336_(result == RefiningCoreBlockEntity.StartRefiningResult.INSUFFICIENT_RANK,
                "Apprentice authority must reject the RANK_3 treasure recipe explicitly");
        helper.m_246336_(core.getCurrentQi() == qiBefore && !core.isCrafting(),
                "Rejected rank gate must not spend Qi or enter crafting state");
        assertInputsUnchanged(helper, core.getIoContainer(), before, "Rejected rank gate must not consume inputs");

        // A second core at a different position checks a RANK_2 recipe, so the apprentice must be
        // refused below RANK_2 as well as below RANK_3.
        RefiningRecipe rankTwo = recipe(level, "thunderstruck_peach_sword");
        RefiningCoreBlockEntity rankTwoCore = placeCore(helper, level, new BlockPos(8, 3, 4));
        rankTwoCore.setCurrentQi(rankTwo.qiCostPerItem());
        fillInputs(rankTwoCore.getIoContainer(), rankTwo);
        ItemStack[] rankTwoBefore = snapshotInputs(rankTwoCore.getIoContainer());
        RefiningCoreBlockEntity.StartRefiningResult rankTwoResult =
                rankTwoCore.tryStartRefining(rankTwo, 1, () -> {
                    supplierCalls.incrementAndGet();
                    return ItemTier.IMMORTAL.ordinal();
                }, null);
        helper.m_246336_(rankTwoResult == RefiningCoreBlockEntity.StartRefiningResult.INSUFFICIENT_RANK,
                "Apprentice authority must reject the RANK_2 weapon recipe explicitly");
        helper.m_246336_(supplierCalls.get() == 0,
                "A rejected rank gate must not consume RNG");
        // Qi is compared against the recipe cost directly, because that is the amount set before
        // the attempt.
        helper.m_246336_(rankTwoCore.getCurrentQi() == rankTwo.qiCostPerItem() && !rankTwoCore.isCrafting(),
                "Rejected RANK_2 gate must not spend Qi or enter crafting state");
        assertInputsUnchanged(helper, rankTwoCore.getIoContainer(), rankTwoBefore,
                "Rejected RANK_2 gate must not consume inputs");
        helper.m_177412_();
    }

    /**
     * An apprentice starts refined_iron, a LOW-capped recipe with a 120-tick duration. The start
     * must spend exactly the Qi that was set, empty input slots 0 to 5, record 120 total ticks and
     * never call the supplier, because the result tier is fixed. The job then runs 37 ticks, is
     * saved, reloaded into a new block entity and finished.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177042_ = 40)
    public static void recipeDurationControlsAuthoritativeJob(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        RefiningRecipe recipe = recipe(level, "refined_iron");
        // corePos is kept in absolute form because the reload below builds a new block entity at
        // the same position and reads the block state there.
        BlockPos corePos = helper.m_177449_(new BlockPos(4, 3, 4));
        RefiningCoreBlockEntity core = placeCoreAt(helper, level, corePos);
        core.setCurrentQi(recipe.qiCostPerItem());
        fillInputs(core.getIoContainer(), recipe);
        AtomicInteger supplierCalls = new AtomicInteger();

        RefiningCoreBlockEntity.StartRefiningResult result =
                core.tryStartRefining(recipe, 1, () -> {
                    supplierCalls.incrementAndGet();
                    return ItemTier.IMMORTAL.ordinal();
                }, null);
        helper.m_246336_(result == RefiningCoreBlockEntity.StartRefiningResult.SUCCESS,
                "Apprentice should start the migrated refined-iron recipe");
        helper.m_246336_(core.getCraftingTotalTicks() == 120,
                "Server job must use recipe duration_ticks instead of the legacy constant");
        helper.m_246336_(supplierCalls.get() == 0,
                "Fixed-tier recipe must remain deterministic and never call the RNG supplier");
        helper.m_246336_(core.getCurrentQi() == 0L,
                "Successful start must atomically spend the exact recipe Qi");
        // Slots 0 to 5 are the inputs; slot 6 is read later as the output slot.
        for (int slot = 0; slot < 6; slot++) {
            helper.m_246336_(core.getIoContainer().m_8020_(slot).m_41619_(),
                    "Successful start must consume required input slot " + slot);
        }

        // 37 ticks leaves the job partway through its 120, so the reload check can tell saved
        // progress apart from a fresh or finished job.
        for (int tick = 0; tick < 37; tick++) {
            core.serverTick();
        }
        // The saved tag must carry the craftingOutputFrozen flag and a craftingOutputSnapshot of
        // NBT type 10, a compound. This shows the output was fixed when the job was admitted.
        CompoundTag saved = core.m_187480_();
        helper.m_246336_(saved.m_128471_("craftingOutputFrozen")
                        && saved.m_128425_("craftingOutputSnapshot", 10),
                "A paid job must persist its exact output snapshot at admission");
        // Replacing craftingRecipeId with an id no recipe uses means the reloaded entity can only
        // produce its output from the stored snapshot, not by looking the recipe up again.
        saved.m_128359_("craftingRecipeId", "removed_after_admission");
        // A new entity at the same position and block state receives the level and then the edited
        // tag, so nothing carries over from the first instance.
        RefiningCoreBlockEntity reloaded = new RefiningCoreBlockEntity(corePos, level.m_8055_(corePos));
        reloaded.m_142339_(level);
        reloaded.m_142466_(saved);
        helper.m_246336_(reloaded.getCraftingTicks() == 37
                        && reloaded.getCraftingTotalTicks() == 120,
                "Reload must preserve recipe-specific progress and total duration");
        // Ticks 37 through 119 are 83 more calls, bringing progress to exactly 120.
        for (int tick = 37; tick < 120; tick++) {
            reloaded.serverTick();
        }
        // Slot 6 must hold one item of the recipe's LOW output, the only tier the capped,
        // fixed-result recipe can give.
        ItemStack output = reloaded.getIoContainer().m_8020_(6);
        helper.m_246336_(output.m_150930_(recipe.outputs().get(ItemTier.LOW)) && output.m_41613_() == 1,
                "Frozen paid output must survive reload even when its live recipe disappears");
        helper.m_177412_();
    }

    /**
     * Each snippet is prepended to an otherwise valid recipe, so one bad field is checked at a
     * time, and the serializer must reject it with IllegalArgumentException. The cases are an
     * unknown category, an unknown rank, difficulty 5, a zero duration, an unsupported knowledge
     * id, and a fixed tier of high above a low cap.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177042_ = 40)
    public static void malformedMetadataFailsFast(GameTestHelper helper) {
        assertInvalid(helper, "\"category\":\"unknown\",", "unknown category");
        assertInvalid(helper, "\"required_refining_rank\":\"rank_99\",", "unknown rank");
        assertInvalid(helper, "\"difficulty\":5,", "out-of-range difficulty");
        assertInvalid(helper, "\"duration_ticks\":0,", "zero duration");
        assertInvalid(helper, "\"knowledge_id\":\"minecraft:not_supported\",",
                "unsupported refining knowledge");
        assertInvalid(helper, "\"fixed_result_tier\":\"high\",\"max_result_tier\":\"low\",",
                "fixed tier above cap");
        helper.m_177412_();
    }

    /**
     * The weapon probe needs 4 + 1 + 1 + 1 = 7 items. With one of the first already in the I/O
     * container, the deficit is 3 + 1 + 1 + 1 = 6. Source stacks of 10, 5, 7 and 4 must drop to 7,
     * 4, 6 and 3, and the unrelated stack of 9 in slot 4 must stay.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177042_ = 40)
    public static void autoFillMovesOnlyOneBatchDeficitAndIsIdempotent(GameTestHelper helper) {
        RefiningRecipe recipe = dynamicWeaponProbe();
        // Seven slots mirror the core's container: six inputs plus the output slot.
        SimpleContainer io = new SimpleContainer(7);
        SimpleContainer source = new SimpleContainer(8);
        io.m_6836_(0, new ItemStack(recipe.ingredientList().get(0).item(), 1));
        source.m_6836_(0, new ItemStack(recipe.ingredientList().get(0).item(), 10));
        source.m_6836_(1, new ItemStack(recipe.ingredientList().get(1).item(), 5));
        source.m_6836_(2, new ItemStack(recipe.ingredientList().get(2).item(), 7));
        source.m_6836_(3, new ItemStack(recipe.ingredientList().get(3).item(), 4));
        source.m_6836_(4, new ItemStack(Items.f_42415_, 9));

        int moved = AutoFillRefiningRecipePacket.fillMissingIngredients(recipe, io, source);
        helper.m_246336_(moved == 6, "Auto-fill must move only the six missing items for one batch");
        // Each row must end at exactly its required count, so surplus in the source is not pulled
        // into the inputs.
        for (RefiningRecipe.IngredientEntry ingredient : recipe.ingredientList()) {
            helper.m_246336_(count(io, ingredient.item()) == ingredient.count(),
                    "Auto-fill must stop at the exact requirement for " + ingredient.item().m_5524_());
        }
        helper.m_246336_(source.m_8020_(0).m_41613_() == 7
                        && source.m_8020_(1).m_41613_() == 4
                        && source.m_8020_(2).m_41613_() == 6
                        && source.m_8020_(3).m_41613_() == 3
                        && source.m_8020_(4).m_150930_(Items.f_42415_)
                        && source.m_8020_(4).m_41613_() == 9,
                "Auto-fill must conserve surplus ingredients and unrelated inventory stacks");

        // A second call on an already complete batch must return 0 and leave both containers equal
        // to these copies.
        ItemStack[] completeIo = snapshotContainer(io);
        ItemStack[] completeSource = snapshotContainer(source);
        helper.m_246336_(AutoFillRefiningRecipePacket.fillMissingIngredients(recipe, io, source) == 0,
                "Repeating auto-fill on a complete one-batch input must be idempotent");
        assertContainerUnchanged(helper, io, completeIo,
                "A complete furnace must remain byte-for-byte unchanged");
        assertContainerUnchanged(helper, source, completeSource,
                "An idempotent full-batch request must not touch player inventory");
        helper.m_177412_();
    }

    /**
     * broadFirst has a broad row accepting f_42414_ or f_42413_ (4), listed before a strict
     * f_42413_ row (4), for eight units in all. The io holds one f_42414_ and the source holds 4
     * f_42413_ and 3 f_42414_, so seven must move. Only a plan that gives every f_42414_ to the
     * broad row leaves all four f_42413_ for the strict row.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177042_ = 40)
    public static void autoFillUsesUnionMaxFlowAndRejectsPartialWithoutMutation(GameTestHelper helper) {
        RefiningRecipe broadFirst = allocationProbe(List.of(
                new RefiningRecipe.IngredientEntry(Ingredient.m_43929_(
                        Items.f_42414_, Items.f_42413_), 4),
                new RefiningRecipe.IngredientEntry(Ingredient.m_43929_(Items.f_42413_), 4)));
        SimpleContainer io = new SimpleContainer(7);
        SimpleContainer source = new SimpleContainer(5);
        io.m_6836_(0, new ItemStack(Items.f_42414_, 1));
        source.m_6836_(0, new ItemStack(Items.f_42413_, 4));
        source.m_6836_(1, new ItemStack(Items.f_42414_, 3));
        source.m_6836_(2, new ItemStack(Items.f_42415_, 9));
        // Totals across both containers taken before the move let the later check prove items were
        // moved, not created or destroyed.
        int beforeCoal = count(io, Items.f_42413_) + count(source, Items.f_42413_);
        int beforeCharcoal = count(io, Items.f_42414_) + count(source, Items.f_42414_);

        int moved = AutoFillRefiningRecipePacket.fillMissingIngredients(
                broadFirst, io, source);
        // Planning again on the filled io confirms it now forms one valid batch within six input
        // slots.
        helper.m_246336_(moved == 7 && broadFirst.planIngredientAllocation(io, 1, 6) != null,
                "Union max-flow must move the exact seven-item deficit for broad-first + strict");
        helper.m_246336_(count(io, Items.f_42413_) == 4
                        && count(io, Items.f_42414_) == 4
                        && source.m_8020_(0).m_41619_()
                        && source.m_8020_(1).m_41619_(),
                "Flexible material must be rerouted to charcoal so strict coal remains available");
        helper.m_246336_(beforeCoal == count(io, Items.f_42413_) + count(source, Items.f_42413_)
                        && beforeCharcoal == count(io, Items.f_42414_) + count(source, Items.f_42414_)
                        && source.m_8020_(2).m_150930_(Items.f_42415_)
                        && source.m_8020_(2).m_41613_() == 9,
                "Successful max-flow auto-fill must conserve every material and unrelated stack");

        // io already holds 4 f_42413_ and 3 f_42414_, so the true shortfall is one f_42414_ for
        // the broad row. The source must lose exactly one f_42414_, going from 2 to 1, while its
        // four f_42413_ stay put.
        SimpleContainer nearCompleteIo = new SimpleContainer(7);
        SimpleContainer nearCompleteSource = new SimpleContainer(4);
        nearCompleteIo.m_6836_(0, new ItemStack(Items.f_42413_, 4));
        nearCompleteIo.m_6836_(1, new ItemStack(Items.f_42414_, 3));
        nearCompleteSource.m_6836_(0, new ItemStack(Items.f_42413_, 4));
        nearCompleteSource.m_6836_(1, new ItemStack(Items.f_42414_, 2));
        helper.m_246336_(AutoFillRefiningRecipePacket.fillMissingIngredients(
                        broadFirst, nearCompleteIo, nearCompleteSource) == 1
                        && count(nearCompleteIo, Items.f_42413_) == 4
                        && count(nearCompleteIo, Items.f_42414_) == 4
                        && nearCompleteSource.m_8020_(0).m_41613_() == 4
                        && nearCompleteSource.m_8020_(1).m_41613_() == 1,
                "Union planning must move the one true deficit, not a shorter four-coal path");

        // Only 1 + 4 + 2 = 7 matching units exist across io and source against eight required. The
        // call must therefore return 0 and leave both containers as copied, and the f_42616_ stack
        // never matches.
        SimpleContainer partialIo = new SimpleContainer(7);
        SimpleContainer partialSource = new SimpleContainer(4);
        partialIo.m_6836_(0, new ItemStack(Items.f_42414_, 1));
        partialSource.m_6836_(0, new ItemStack(Items.f_42413_, 4));
        partialSource.m_6836_(1, new ItemStack(Items.f_42414_, 2));
        partialSource.m_6836_(2, new ItemStack(Items.f_42616_, 5));
        ItemStack[] partialIoBefore = snapshotContainer(partialIo);
        ItemStack[] partialSourceBefore = snapshotContainer(partialSource);
        helper.m_246336_(AutoFillRefiningRecipePacket.fillMissingIngredients(
                        broadFirst, partialIo, partialSource) == 0,
                "An underfilled union must reject instead of leaving a partial furnace fill");
        assertContainerUnchanged(helper, partialIo, partialIoBefore,
                "Rejected partial auto-fill must not mutate furnace input");
        assertContainerUnchanged(helper, partialSource, partialSourceBefore,
                "Rejected partial auto-fill must not consume player inventory");
        helper.m_177412_();
    }

    /**
     * Covers two rejections where counting alone would succeed. First, one ItemStack instance sits
     * in both containers, so summing both sides would see two units for a two-unit recipe, and the
     * call must refuse instead.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177042_ = 40)
    public static void autoFillRejectsAliasedAndUnplaceableSourcesWithoutMutation(GameTestHelper helper) {
        RefiningRecipe twoCoal = allocationProbe(List.of(new RefiningRecipe.IngredientEntry(
                Ingredient.m_43929_(Items.f_42413_), 2)));
        SimpleContainer aliasedIo = new SimpleContainer(7);
        SimpleContainer aliasedSource = new SimpleContainer(3);
        ItemStack sharedStack = new ItemStack(Items.f_42413_);
        aliasedIo.m_6836_(0, sharedStack);
        aliasedSource.m_6836_(0, sharedStack);
        helper.m_246336_(aliasedIo.m_8020_(0) == aliasedSource.m_8020_(0),
                "Alias fixture must expose one live ItemStack through both containers");
        ItemStack[] aliasedIoBefore = snapshotContainer(aliasedIo);
        ItemStack[] aliasedSourceBefore = snapshotContainer(aliasedSource);
        helper.m_246336_(AutoFillRefiningRecipePacket.fillMissingIngredients(
                        twoCoal, aliasedIo, aliasedSource) == 0,
                "Auto-fill must reject a shared live stack instead of counting it twice");
        assertContainerUnchanged(helper, aliasedIo, aliasedIoBefore,
                "Alias rejection must not mutate furnace input");
        assertContainerUnchanged(helper, aliasedSource, aliasedSourceBefore,
                "Alias rejection must not consume or duplicate the source stack");

        // Second, the six input slots each hold one f_42413_ tagged with a distinct
        // AutoFillPlacementProbe value from 0 to 5, and the source stack carries 99. Seven units
        // exist for the seven-unit row, but per the message the differently tagged source stack
        // cannot join any occupied slot. With all six slots taken, the fill must return 0 without
        // mutation.
        RefiningRecipe sevenCoal = allocationProbe(List.of(new RefiningRecipe.IngredientEntry(
                Ingredient.m_43929_(Items.f_42413_), 7)));
        SimpleContainer blockedIo = new SimpleContainer(7);
        for (int slot = 0; slot < 6; slot++) {
            ItemStack taggedCoal = new ItemStack(Items.f_42413_);
            taggedCoal.m_41784_().m_128405_("AutoFillPlacementProbe", slot);
            blockedIo.m_6836_(slot, taggedCoal);
        }
        SimpleContainer blockedSource = new SimpleContainer(3);
        ItemStack sourceCoal = new ItemStack(Items.f_42413_);
        sourceCoal.m_41784_().m_128405_("AutoFillPlacementProbe", 99);
        blockedSource.m_6836_(0, sourceCoal);
        ItemStack[] blockedIoBefore = snapshotContainer(blockedIo);
        ItemStack[] blockedSourceBefore = snapshotContainer(blockedSource);
        helper.m_246336_(AutoFillRefiningRecipePacket.fillMissingIngredients(
                        sevenCoal, blockedIo, blockedSource) == 0,
                "A feasible union must reject when its distinct stack cannot fit in six inputs");
        assertContainerUnchanged(helper, blockedIo, blockedIoBefore,
                "Placement rejection must not rewrite furnace stacks");
        assertContainerUnchanged(helper, blockedSource, blockedSourceBefore,
                "Placement rejection must not consume the unplaceable source stack");
        helper.m_177412_();
    }

    /**
     * Checks the allocation planner directly. The strict f_42413_ row of 4 plus an alternative row
     * of 4 need eight units, but the container holds only 4 + 1 = 5. Matching, counting and
     * planning must all fail, and deductIngredients must then leave the slots unchanged.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177042_ = 40)
    public static void overlappingAndDuplicateIngredientsUseOneConservedAllocation(GameTestHelper helper) {
        RefiningRecipe underpayProbe = allocationProbe(List.of(
                new RefiningRecipe.IngredientEntry(Ingredient.m_43929_(Items.f_42413_), 4),
                new RefiningRecipe.IngredientEntry(Ingredient.m_43929_(Items.f_42414_, Items.f_42413_), 4)));
        SimpleContainer underfilled = new SimpleContainer(6);
        underfilled.m_6836_(0, new ItemStack(Items.f_42413_, 4));
        underfilled.m_6836_(1, new ItemStack(Items.f_42414_, 1));
        ItemStack[] underfilledBefore = snapshotInputs(underfilled);
        helper.m_246336_(!underpayProbe.matchesIngredients(underfilled, 6)
                        && underpayProbe.countPossibleItems(underfilled, 1L) == 0
                        && underpayProbe.planIngredientAllocation(underfilled, 1, 6) == null,
                "One coal stack must not pay both strict and alternative ingredient rows");
        underpayProbe.deductIngredients(underfilled, 1);
        assertInputsUnchanged(helper, underfilled, underfilledBefore,
                "An underfilled overlapping recipe must reject with zero mutation");

        // The same rows with the broad one first, given exactly 4 f_42413_ and 4 f_42414_. A
        // greedy pass that let the broad row take f_42413_ first would leave the strict row
        // unpaid, so the plan must exist whatever the row order.
        RefiningRecipe overlapProbe = allocationProbe(List.of(
                new RefiningRecipe.IngredientEntry(Ingredient.m_43929_(
                        Items.f_42414_, Items.f_42413_), 4),
                new RefiningRecipe.IngredientEntry(Ingredient.m_43929_(Items.f_42413_), 4)));
        SimpleContainer overlapValid = new SimpleContainer(6);
        overlapValid.m_6836_(0, new ItemStack(Items.f_42413_, 4));
        overlapValid.m_6836_(1, new ItemStack(Items.f_42414_, 4));
        RefiningRecipe.IngredientAllocation overlapPlan =
                overlapProbe.planIngredientAllocation(overlapValid, 1, 6);
        helper.m_246336_(overlapPlan != null
                        && overlapProbe.matchesIngredients(overlapValid, 6)
                        && overlapProbe.countPossibleItems(overlapValid, 1L) == 1,
                "A satisfiable overlapping alternative must not depend on greedy row order");
        // allocatedFromSlot must report 4 from each of slots 0 and 1, and 0 for the out-of-range
        // indices -1 and 6.
        helper.m_246336_(overlapPlan.allocatedFromSlot(0) == 4
                        && overlapPlan.allocatedFromSlot(1) == 4
                        && overlapPlan.allocatedFromSlot(-1) == 0
                        && overlapPlan.allocatedFromSlot(6) == 0,
                "Allocation slot introspection must conserve each stack and fail closed out of range");
        // Applying the plan must report applied and empty both slots, consuming all eight units
        // once.
        helper.m_246336_(overlapProbe.applyIngredientAllocation(overlapValid, overlapPlan).applied()
                        && overlapValid.m_8020_(0).m_41619_()
                        && overlapValid.m_8020_(1).m_41619_(),
                "The accepted overlapping plan must consume every assigned unit exactly once");

        // Two identical rows of f_42749_ at 2 each require 4 in total. A stack of 3 must be
        // refused, because reusing one count for both rows would wrongly pass. The stack is then
        // adjusted in place, and per its message the second plan expects the exact combined count
        // of four to succeed.
        RefiningRecipe duplicateProbe = allocationProbe(List.of(
                new RefiningRecipe.IngredientEntry(Ingredient.m_43929_(Items.f_42749_), 2),
                new RefiningRecipe.IngredientEntry(Ingredient.m_43929_(Items.f_42749_), 2)));
        SimpleContainer duplicateUnderfilled = new SimpleContainer(6);
        duplicateUnderfilled.m_6836_(0, new ItemStack(Items.f_42749_, 3));
        helper.m_246336_(duplicateProbe.planIngredientAllocation(duplicateUnderfilled, 1, 6) == null,
                "Duplicate rows must sum their requirements instead of reusing one stack count");
        duplicateUnderfilled.m_8020_(0).m_41769_(1);
        helper.m_246336_(duplicateProbe.planIngredientAllocation(duplicateUnderfilled, 1, 6) != null,
                "One stack with the exact combined duplicate-row count must remain valid");
        helper.m_177412_();
    }

    /**
     * Builds a recipe through the constructor rather than the serializer, so ingredient rows can
     * be any Ingredient, including multi-item alternatives. Every tier maps to the same output
     * item, and the other arguments are fixed, including OTHER category and APPRENTICE rank, so
     * only the ingredient list varies between probes.
     */
    private static RefiningRecipe allocationProbe(
            List<RefiningRecipe.IngredientEntry> ingredients) {
        EnumMap<ItemTier, Item> outputs = new EnumMap<>(ItemTier.class);
        for (ItemTier tier : ItemTier.values()) {
            outputs.put(tier, Items.f_42383_);
        }
        return new RefiningRecipe(
                ResourceLocation.fromNamespaceAndPath(
                        "teldavo_cultivation", "allocation_probe"),
                ingredients,
                1,
                outputs,
                null,
                0,
                null,
                false,
                RefiningRecipeCategory.OTHER,
                RefiningRank.APPRENTICE,
                0,
                null,
                200);
    }

    /**
     * Looks a recipe up by id in the level. A missing id throws an AssertionError naming it, which
     * fails the test at once instead of handing null to later checks.
     */
    private static RefiningRecipe recipe(ServerLevel level, String id) {
        return RefiningRecipes.byId(level, id)
                .orElseThrow(() -> new AssertionError("Missing refining recipe " + id));
    }

    /**
     * Parses an inline weapon JSON through the serializer with RANK_2, difficulty 1, an IMMORTAL
     * cap, 300 ticks, four ingredient rows of counts 4, 1, 1 and 1, and 140 Qi per item. Each call
     * builds a new recipe, so tests share no state through it.
     */
    private static RefiningRecipe dynamicWeaponProbe() {
        String outputs = "\"outputs\":{"
                + "\"low\":\"teldavo_cultivation:xuan_iron_sword_low\","
                + "\"mid\":\"teldavo_cultivation:xuan_iron_sword_mid\","
                + "\"high\":\"teldavo_cultivation:xuan_iron_sword_high\","
                + "\"supreme\":\"teldavo_cultivation:xuan_iron_sword_supreme\","
                + "\"immortal\":\"teldavo_cultivation:xuan_iron_sword_immortal\"}";
        JsonObject json = JsonParser.parseString("{"
                + "\"type\":\"xiaoxiang_cultivation:refining\","
                + "\"category\":\"weapon\","
                + "\"required_refining_rank\":\"rank_2\","
                + "\"difficulty\":1,"
                + "\"max_result_tier\":\"immortal\","
                + "\"duration_ticks\":300,"
                + "\"ingredients\":["
                + "{\"item\":\"xiaoxiang_cultivation:cold_iron\",\"count\":4},"
                + "{\"item\":\"xiaoxiang_cultivation:thunderstruck_peach_wood\",\"count\":1},"
                + "{\"item\":\"xiaoxiang_cultivation:refined_iron\",\"count\":1},"
                + "{\"item\":\"xiaoxiang_cultivation:low_spirit_stone\",\"count\":1}],"
                + "\"qi_cost_per_item\":140,"
                + outputs + "}").getAsJsonObject();
        return new RefiningRecipe.Serializer()
                .m_6729_(ResourceLocation.fromNamespaceAndPath(
                        "teldavo_cultivation", "dynamic_weapon_probe"), json);
    }

    private static RefiningCoreBlockEntity placeCore(GameTestHelper helper, ServerLevel level,
                                                     BlockPos relativePos) {
        return placeCoreAt(helper, level, helper.m_177449_(relativePos));
    }

    /**
     * Places the refining core's default state at an absolute position and checks that a
     * RefiningCoreBlockEntity appeared there before casting it.
     */
    private static RefiningCoreBlockEntity placeCoreAt(GameTestHelper helper, ServerLevel level,
                                                       BlockPos pos) {
        level.m_7731_(pos, ModBlocks.REFINING_CORE.get().m_49966_(), 3);
        helper.m_246336_(level.m_7702_(pos) instanceof RefiningCoreBlockEntity,
                "Expected refining core block entity");
        return (RefiningCoreBlockEntity) level.m_7702_(pos);
    }

    /**
     * Puts each ingredient row into its own slot, counting up from 0, with exactly that row's
     * count, so one batch is present and nothing more.
     */
    private static void fillInputs(SimpleContainer input, RefiningRecipe recipe) {
        int slot = 0;
        for (RefiningRecipe.IngredientEntry ingredient : recipe.ingredientList()) {
            input.m_6836_(slot++, new ItemStack(ingredient.item(), ingredient.count()));
        }
    }

    /**
     * Copies only slots 0 to 5, the input slots, so the output slot is left out of the
     * comparisons.
     */
    private static ItemStack[] snapshotInputs(SimpleContainer input) {
        ItemStack[] result = new ItemStack[6];
        for (int slot = 0; slot < result.length; slot++) {
            result[slot] = input.m_8020_(slot).m_41777_();
        }
        return result;
    }

    /**
     * Copies every slot the container reports, for whole-container comparisons that include the
     * output slot.
     */
    private static ItemStack[] snapshotContainer(SimpleContainer container) {
        ItemStack[] result = new ItemStack[container.m_6643_()];
        for (int slot = 0; slot < result.length; slot++) {
            result[slot] = container.m_8020_(slot).m_41777_();
        }
        return result;
    }

    /**
     * Sums the sizes of all stacks matching the item across every slot; an empty container gives
     * 0.
     */
    private static int count(SimpleContainer container, Item item) {
        int total = 0;
        for (int slot = 0; slot < container.m_6643_(); slot++) {
            ItemStack stack = container.m_8020_(slot);
            if (stack.m_150930_(item)) {
                total += stack.m_41613_();
            }
        }
        return total;
    }

    /**
     * Iterates over the copy's length, so with snapshotInputs only the six input slots are
     * compared. Each mismatch is reported with its slot index.
     */
    private static void assertInputsUnchanged(GameTestHelper helper, SimpleContainer input,
                                              ItemStack[] before, String message) {
        for (int slot = 0; slot < before.length; slot++) {
            helper.m_246336_(ItemStack.m_41728_(before[slot], input.m_8020_(slot)),
                    message + " at slot " + slot);
        }
    }

    /**
     * Checks the size first and then each slot, so a resized container is reported separately from
     * slot differences.
     */
    private static void assertContainerUnchanged(GameTestHelper helper, SimpleContainer container,
                                                 ItemStack[] before, String message) {
        helper.m_246336_(container.m_6643_() == before.length, message + " (container size changed)");
        for (int slot = 0; slot < before.length; slot++) {
            helper.m_246336_(ItemStack.m_41728_(before[slot], container.m_8020_(slot)),
                    message + " at slot " + slot);
        }
    }

    /**
     * Uses an absolute tolerance of 1e-7. This absorbs floating-point rounding in values such as
     * 0.7125 while still catching any real change in a chance.
     */
    private static void assertChance(GameTestHelper helper, double actual, double expected,
                                     String label) {
        helper.m_246336_(Math.abs(actual - expected) < 1.0E-7D,
                label + " chance mismatch: " + actual + " != " + expected);
    }

    /**
     * The recipe id is built from the label with spaces turned into underscores. Only
     * IllegalArgumentException counts as rejection; any other exception type is not caught and
     * escapes the test method.
     */
    private static void assertInvalid(GameTestHelper helper, String metadata, String label) {
        boolean rejected = false;
        try {
            new RefiningRecipe.Serializer().m_6729_(ResourceLocation.fromNamespaceAndPath(
                            "teldavo_cultivation", "invalid_" + label.replace(' ', '_')),
                    recipeJson(metadata));
        } catch (IllegalArgumentException expected) {
            rejected = true;
        }
        helper.m_246336_(rejected, "Serializer must reject " + label);
    }

    /**
     * metadata is inserted right after the opening brace, so a nonempty value must end with a
     * comma, while an empty string gives a recipe with no metadata fields. The remaining fields
     * give one ingredient row, a Qi cost of 1 and the same output item for every tier.
     */
    private static JsonObject recipeJson(String metadata) {
        return JsonParser.parseString("{" + metadata
                + "\"type\":\"xiaoxiang_cultivation:refining\","
                + "\"ingredients\":[{\"item\":\"minecraft:iron_ingot\",\"count\":1}],"
                + "\"qi_cost_per_item\":1,"
                + "\"outputs\":{"
                + "\"low\":\"minecraft:iron_sword\",\"mid\":\"minecraft:iron_sword\","
                + "\"high\":\"minecraft:iron_sword\",\"supreme\":\"minecraft:iron_sword\","
                + "\"immortal\":\"minecraft:iron_sword\"}}").getAsJsonObject();
    }
}
