/*
 * Drives the refining upgrade feature through in-world checks. Recipe tables are scanned for shape
 * and coverage, and rule and registry curves are checked for order and bounds. Refining cores are
 * placed in the test structure, loaded with a tagged source artifact plus its exact stone payment,
 * started with a supplied roll, and then ticked by hand. Each test reads results back from the
 * core's container, its saved tag, nearby item entities or a round-tripped journal tag, and ends
 * with the helper's completion call once every check has passed. A Forge event listener that
 * refuses artifact drops is registered only around the ticks where that refusal must happen.
 */
package com.teldavo.cultivation.gametest;

import com.teldavo.cultivation.block.refining.RefiningArtifactRecoverySavedData;
import com.teldavo.cultivation.block.refining.RefiningCoreBlockEntity;
import com.teldavo.cultivation.cultivation.ItemTier;
import com.teldavo.cultivation.cultivation.refining.ArtifactUpgradeRegistry;
import com.teldavo.cultivation.cultivation.refining.RefiningRank;
import com.teldavo.cultivation.cultivation.refining.RefiningRecipe;
import com.teldavo.cultivation.cultivation.refining.RefiningRecipes;
import com.teldavo.cultivation.cultivation.refining.RefiningUpgradeRules;
import com.teldavo.cultivation.item.armor.SetArmorItem;
import com.teldavo.cultivation.item.weapon.TieredWeapon;
import com.teldavo.cultivation.network.AutoFillRefiningRecipePacket;
import com.teldavo.cultivation.registry.ModBlocks;
import com.teldavo.cultivation.registry.ModItems;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * Game tests for the refining upgrade lane: recipe contract, chance table,
 * tier curves, escrow, recovery journal, autofill and legacy job recovery.
 */
@GameTestHolder("teldavo_cultivation")
@PrefixGameTestTemplate(false)
public final class RefiningUpgradeGameTests {

    /**
     * Batch name shared by every test in this holder, so they are grouped together.
     */
    public static final String BATCH = "refiningR3UpgradeBatch";
    /**
     * Upgrade recipe used by every fixture test through requireSample. Its source item, target
     * item, stone row and duration drive all the core-based tests.
     */
    private static final String SAMPLE_RECIPE =
            "teldavo_cultivation:refining_upgrade/bloodthirst_blade_to_mid";
    /**
     * Families the registry still lists but that must have neither a base recipe nor any of the
     * four upgrade steps. The first test checks this set in both directions.
     */
    private static final Set<String> RETIRED_RECIPE_FAMILIES = Set.of(
            "white_tiger_helmet", "vermilion_bird_armor", "black_tortoise_boots");

    private RefiningUpgradeGameTests() {}

    @GameTest(templateNamespace = "teldavo_cultivation",
            m_177046_ = "sect_cleanup_empty", m_177043_ = BATCH, m_177042_ = 40)
    public static void allUpgradeRecipesAndBaseRecipesObeyR3Contract(GameTestHelper helper) {
        // Every refining recipe known to the test level. The list is scanned twice: once for
        // upgrade recipes and once for base recipes.
        List<RefiningRecipe> recipes = RefiningRecipes.all(helper.m_177100_());
        List<RefiningRecipe> upgrades = recipes.stream().filter(RefiningRecipe::isUpgradeRecipe).toList();
        // 292 is 73 families times the four targets MID, HIGH, SUPREME and IMMORTAL. The
        // per-family coverage loop below must agree with this total.
        helper.m_246336_(upgrades.size() == 292,
                "R3 must expose exactly 73 recipe-bearing families x 4 upgrade steps");
        // Records each family->target pair as it is seen. Duplicates are caught here, and each
        // family's coverage is checked afterwards.
        Set<String> coveredUpgradeSteps = new LinkedHashSet<>();
        for (RefiningRecipe recipe : upgrades) {
            ItemTier target = recipe.upgradeTargetTier();

            // An upgrade must raise the tier, so LOW is never a legal target. A null target fails
            // this check before target.id() is used below.
            helper.m_246336_(target != null && target != ItemTier.LOW,
                    recipe.id() + " must target MID or above");
            // Upgrade recipes take no Qi, never fix or cap the result tier, carry no difficulty,
            // and must keep the input's NBT so the upgraded artifact keeps its data.
            helper.m_246336_(recipe.qiCostPerItem() == 0
                            && recipe.fixedResultTier() == null && recipe.maxResultTier() == null
                            && recipe.difficulty() == 0 && recipe.preserveInputNbt(),
                    recipe.id() + " has incompatible upgrade metadata");
            // Exactly two rows are allowed: the source artifact and one stone row. The stone row
            // is verified further below.
            helper.m_246336_(recipe.ingredientList().size() == 2,
                    recipe.id() + " must have source plus spirit stones");
            // Both endpoints are compared against Items.f_41852_, and each must resolve to a
            // different item.
            helper.m_246336_(recipe.upgradeSourceItem() != Items.f_41852_
                            && recipe.upgradeTargetItem() != Items.f_41852_,
                    recipe.id() + " must resolve both artifact endpoints");
            // orElseThrow aborts the test if the source item belongs to no registry family.
            String familyId = ArtifactUpgradeRegistry.familyId(recipe.upgradeSourceItem()).orElseThrow();
            // Set.add returns false on a repeat. A second recipe for the same family and target
            // therefore fails this check.
            helper.m_246336_(coveredUpgradeSteps.add(familyId + "->" + target.id()),
                    recipe.id() + " duplicates one family/target upgrade step");

            // Counts rows whose item is the stone assigned to this target. Each such row must also
            // carry that target's exact stone cost.
            int stoneRows = 0;
            for (RefiningRecipe.IngredientEntry ingredient : recipe.ingredientList()) {
                if (ingredient.item() == ArtifactUpgradeRegistry.stoneForTarget(target)) {
                    stoneRows++;
                    helper.m_246336_(ingredient.count() == ArtifactUpgradeRegistry.stoneCostForTarget(target),
                            recipe.id() + " has the wrong spirit-stone count");
                }
            }
            // Together with the size-2 check, a single stone row leaves the other row for the
            // source artifact.
            helper.m_246336_(stoneRows == 1,
                    recipe.id() + " must contain exactly one target-specific stone row");
            // Every tier key of the outputs map must point at the target item, so whatever tier
            // the serializer would pick, the result is the same artifact.
            for (ItemTier outputTier : ItemTier.values()) {
                helper.m_246336_(recipe.outputs().get(outputTier) == recipe.upgradeTargetItem(),
                        recipe.id() + " must map every serializer output to the target item");
            }
        }
        // Second pass over the registry. Each family must have all four upgrade steps unless it is
        // retired, and a retired family must have none of them.
        for (ArtifactUpgradeRegistry.Family family : ArtifactUpgradeRegistry.families()) {
            boolean retired = RETIRED_RECIPE_FAMILIES.contains(family.id());
            for (ItemTier target : List.of(ItemTier.MID, ItemTier.HIGH, ItemTier.SUPREME, ItemTier.IMMORTAL)) {
                boolean covered = coveredUpgradeSteps.contains(family.id() + "->" + target.id());
                // covered == !retired fails both when a live family misses a step and when a
                // retired family still has one.
                helper.m_246336_(covered == !retired, family.id()
                                + " has the wrong recipe-retirement state at " + target.id());
            }
        }

        // Counts non-upgrade recipes whose outputs include an item with registry tier metadata.
        int artifactBaseRecipes = 0;
        for (RefiningRecipe recipe : recipes) {
            if (recipe.isUpgradeRecipe()) {
                continue;
            }
            // The first output with tier metadata identifies the family. Recipes with no artifact
            // output are skipped.
            Item artifactOutput = recipe.outputs().values().stream()
                    .filter(item -> ArtifactUpgradeRegistry.tierOf(item) != null)
                    .findFirst().orElse(null);
            if (artifactOutput == null) {
                continue;
            }
            String familyId = ArtifactUpgradeRegistry.familyId(artifactOutput).orElseThrow();
            // Looks up that family's LOW item. Every output of a base recipe must be exactly that
            // item, so base recipes can never skip the upgrade lane.
            Item lowOutput = ArtifactUpgradeRegistry.families().stream()
                    .filter(family -> family.id().equals(familyId)).findFirst().orElseThrow()
                    .item(ItemTier.LOW);
            artifactBaseRecipes++;
            for (Item output : recipe.outputs().values()) {
                helper.m_246336_(output == lowOutput,
                        recipe.id() + " may not directly produce MID or above");
            }
            // A fixed result tier and a dynamic cap, when present, must both be LOW. That keeps
            // base recipes from reaching MID by either route.
            helper.m_246336_(recipe.fixedResultTier() == null
                            || recipe.fixedResultTier() == ItemTier.LOW,
                    recipe.id() + " fixed result may only be LOW");
            helper.m_246336_(recipe.maxResultTier() == null || recipe.maxResultTier() == ItemTier.LOW,
                    recipe.id() + " dynamic result cap may only be LOW");
        }
        // The total is counted per recipe, not per family, so two base recipes for one family
        // would both count toward 72.
        helper.m_246336_(artifactBaseRecipes == 72,
                "Exactly 72 families have base recipes after acquisition and retirement exceptions");
        // Each retired family must be missing under its bare id and under every upgrade path built
        // in the same pattern as the sample recipe's path.
        for (String familyId : RETIRED_RECIPE_FAMILIES) {
            helper.m_246336_(RefiningRecipes.byId(helper.m_177100_(), familyId).isEmpty(),
                    familyId + " retired base recipe must remain absent");
            for (ItemTier target : List.of(ItemTier.MID, ItemTier.HIGH, ItemTier.SUPREME, ItemTier.IMMORTAL)) {
                String recipeId = "refining_upgrade/" + familyId + "_to_" + target.id();
                helper.m_246336_(RefiningRecipes.byId(helper.m_177100_(), recipeId).isEmpty(),
                        recipeId + " retired upgrade recipe must remain absent");
            }
        }

        // Copies the sample's fields but passes a Qi cost of 1. IllegalArgumentException is caught
        // as the expected outcome; any other exception type propagates and fails the test.
        RefiningRecipe sample = upgrades.get(0);
        boolean rejectedNonZeroQi = false;
        try {
            new RefiningRecipe(ResourceLocation.fromNamespaceAndPath("teldavo_cultivation", "invalid_upgrade_qi_probe"),
                    sample.ingredientList(), 1, sample.outputs(), null, sample.sortOrder(),
                    sample.fixedResultTier(), sample.preserveInputNbt(), sample.category(),
                    sample.requiredRefiningRank(), sample.difficulty(), sample.maxResultTier(),
                    sample.durationTicks(), sample.knowledgeId(), sample.upgradeTargetTier());
        } catch (IllegalArgumentException expected) {
            rejectedNonZeroQi = true;
        }
        helper.m_246336_(rejectedNonZeroQi, "Upgrade constructor must reject any non-zero Qi payment");
        helper.m_177412_();
    }

    @GameTest(templateNamespace = "teldavo_cultivation",
            m_177046_ = "sect_cleanup_empty", m_177043_ = BATCH, m_177042_ = 40)
    public static void upgradeChanceTableIsMonotonicAndBounded(GameTestHelper helper) {
        // Pins the base chance per target at 0.80, 0.65, 0.45 and 0.30, falling as the target tier
        // rises. close() allows a 1e-6 floating-point error.
        helper.m_246336_(close(RefiningUpgradeRules.baseSuccessChance(ItemTier.MID), 0.80)
                        && close(RefiningUpgradeRules.baseSuccessChance(ItemTier.HIGH), 0.65)
                        && close(RefiningUpgradeRules.baseSuccessChance(ItemTier.SUPREME), 0.45)
                        && close(RefiningUpgradeRules.baseSuccessChance(ItemTier.IMMORTAL), 0.30),
                "R3 candidate base table drifted");
        // For each target, compares APPRENTICE rank with no technique bonus, then IMMORTAL rank,
        // then IMMORTAL plus a 0.4 bonus. The chain must be non-decreasing, at least 0 and at most
        // 0.95. For example, MID starts at 0.80 and may not pass 0.95 even with both boosts.
        for (ItemTier target : List.of(ItemTier.MID, ItemTier.HIGH, ItemTier.SUPREME, ItemTier.IMMORTAL)) {
            double apprentice = RefiningUpgradeRules.successChance(target, RefiningRank.APPRENTICE, 0.0);
            double immortal = RefiningUpgradeRules.successChance(target, RefiningRank.IMMORTAL, 0.0);
            double technique = RefiningUpgradeRules.successChance(target, RefiningRank.IMMORTAL, 0.4);
            helper.m_246336_(apprentice <= immortal && immortal <= technique
                            && apprentice >= 0.0 && technique <= 0.95,
                    target.id() + " chance must increase by rank/technique and remain capped");
        }
        helper.m_177412_();
    }

    @GameTest(templateNamespace = "teldavo_cultivation",
            m_177046_ = "sect_cleanup_empty", m_177043_ = BATCH, m_177042_ = 40)
    public static void allFamiliesExposeFiveDistinctMonotonicTiers(GameTestHelper helper) {
        // 76 families times the five ItemTier values gives the 380 unique items checked at the
        // end.
        helper.m_246336_(ArtifactUpgradeRegistry.families().size() == 76,
                "Artifact authority must contain 76 families");
        // Shared across all families, so an item reused by two families or by two tiers fails the
        // add check.
        Set<Item> allItems = new LinkedHashSet<>();
        // Families that declare a historical anchor tier are counted here; 29 are expected.
        int formerlySingleTierFamilies = 0;
        for (ArtifactUpgradeRegistry.Family family : ArtifactUpgradeRegistry.families()) {
            ItemTier anchor = family.historicalAnchorTier();
            if (anchor != null) {
                formerlySingleTierFamilies++;
            }
            // Previous-tier values start at the lowest possible number so the first tier always
            // passes. They reset for each family.
            int previousSpell = Integer.MIN_VALUE;
            double previousAttack = Double.NEGATIVE_INFINITY;
            int previousDefense = Integer.MIN_VALUE;
            int previousDurability = Integer.MIN_VALUE;
            double previousEffect = Double.NEGATIVE_INFINITY;
            // ItemTier.values() is walked in declaration order, which this test treats as
            // ascending, so ordinal() + 1 names the next tier.
            for (ItemTier tier : ItemTier.values()) {
                Item item = family.item(tier);
                helper.m_246336_(allItems.add(item),
                        family.id() + " reuses one item identity across tiers");
                helper.m_246336_(ArtifactUpgradeRegistry.tierOf(item) == tier,
                        family.id() + " has incorrect tier metadata for " + tier.id());
                // IMMORTAL must map to no next item. Indexing values()[ordinal + 1] there would
                // run past the end of the array, which is why it takes its own branch.
                if (tier == ItemTier.IMMORTAL) {
                    helper.m_246336_(ArtifactUpgradeRegistry.nextItem(item) == null,
                            family.id() + " Immortal item must not upgrade further");
                } else {
                    helper.m_246336_(ArtifactUpgradeRegistry.nextItem(item)
                                    == family.item(ItemTier.values()[tier.ordinal() + 1]),
                            family.id() + " next-tier mapping drifted at " + tier.id());
                }
                // Effect multipliers may stay flat but may never fall. The 0.000001 slack absorbs
                // rounding between equal values.
                double effect = ArtifactUpgradeRegistry.effectMultiplier(item);
                helper.m_246336_(effect + 0.000001 >= previousEffect,
                        family.id() + " effect curve regressed at " + tier.id());
                previousEffect = effect;
                // Weapons must report the tier being checked. Their spell bonus percent and summed
                // additive attack modifiers must not drop from one tier to the next.
                if (item instanceof TieredWeapon weapon) {
                    double attack = attackDamageModifier(item);
                    helper.m_246336_(weapon.tier() == tier
                                    && weapon.spellBonusPct() >= previousSpell
                                    && attack + 0.000001 >= previousAttack,
                            family.id() + " weapon curve regressed at " + tier.id());
                    previousSpell = weapon.spellBonusPct();
                    previousAttack = attack;
                }
                // Armor must report the tier being checked, and neither of the two int stats
                // compared here may drop below the previous tier's value. An item that is both
                // weapon and armor goes through both blocks.
                if (item instanceof SetArmorItem armor) {
                    helper.m_246336_(armor.equipmentTier() == tier
                                    && armor.m_40404_() >= previousDefense
                                    && armor.m_41462_() >= previousDurability,
                            family.id() + " armor curve regressed at " + tier.id());
                    previousDefense = armor.m_40404_();
                    previousDurability = armor.m_41462_();
                }
            }
            // The anchor item must hold multiplier 1.0 within close()'s tolerance. By the
            // monotonic check above, lower tiers therefore sit at or under 1.0 and higher tiers at
            // or over it.
            if (anchor != null) {
                helper.m_246336_(close(ArtifactUpgradeRegistry.effectMultiplier(family.item(anchor)), 1.0),
                        family.id() + " historical anchor must retain multiplier 1.0");
            }
        }
        helper.m_246336_(allItems.size() == 380 && formerlySingleTierFamilies == 29,
                "Expected 380 unique tier items and 29 formerly-single-tier families");
        helper.m_177412_();
    }

    @GameTest(templateNamespace = "teldavo_cultivation",
            m_177046_ = "sect_cleanup_empty", m_177043_ = BATCH, m_177042_ = 40)
    public static void successfulUpgradeConsumesStonesAndPreservesFullArtifact(GameTestHelper helper) {
        // Fixture: the sample recipe, a core at relative (4,3,4), a source tagged "success" with
        // 73, and the exact stone payment in slots 0 and 1.
        RefiningRecipe recipe = requireSample(helper);
        RefiningCoreBlockEntity core = placeCore(helper, new BlockPos(4, 3, 4));
        ItemStack source = taggedSource(recipe, "success", 73L);
        loadExactPayment(core, recipe, source);

        // The roll supplier returns the target tier's ordinal, which this test expects to take the
        // success branch. A count of 1 upgrades one artifact.
        RefiningCoreBlockEntity.StartRefiningResult result = core.tryStartRefining(
                recipe, 1, () -> recipe.upgradeTargetTier().ordinal(), null);
        helper.m_246336_(result == RefiningCoreBlockEntity.StartRefiningResult.SUCCESS,
                "Valid forced-success upgrade should start");
        // Slots 0 to 5 must all be empty right after start. The source has moved into escrow and
        // the stones were spent at commit time, not at completion.
        assertInputsEmpty(helper, core.getIoContainer(),
                "Upgrade commit must escrow source and spend stones");
        // Reads the core's saved tag. The escrow key must be present while the job runs, so the
        // source is written out with the core mid-job.
        CompoundTag inFlight = core.m_187480_();
        helper.m_246336_(inFlight.m_128441_("craftingUpgradeEscrow"),
                "In-flight upgrade must persist the exact source stack");

        // Ticks the core durationTicks times by hand rather than waiting on the level.
        tickToCompletion(core, recipe);
        // Slot 6 is read as the output slot; slots 0 to 5 hold inputs.
        ItemStack output = core.getIoContainer().m_8020_(6);
        helper.m_246336_(output.m_150930_(recipe.upgradeTargetItem()) && output.m_41613_() == 1,
                "Successful upgrade must output exactly one next-tier artifact");
        // The marker string and the long value must both match, so the output carries the source's
        // custom tag data unchanged.
        helper.m_246336_("success".equals(output.m_41784_().m_128461_("R3Marker"))
                        && output.m_41784_().m_128454_("BloodValue") == 73L,
                "Successful upgrade must preserve source NBT exactly");
        helper.m_246336_(!core.m_187480_().m_128441_("craftingUpgradeEscrow"),
                "Completed upgrade must clear escrow");
        helper.m_177412_();
    }

    @GameTest(templateNamespace = "teldavo_cultivation",
            m_177046_ = "sect_cleanup_empty", m_177043_ = BATCH, m_177042_ = 40)
    public static void failedUpgradeConsumesOnlyStonesAndReturnsExactArtifact(GameTestHelper helper) {
        RefiningRecipe recipe = requireSample(helper);
        RefiningCoreBlockEntity core = placeCore(helper, new BlockPos(4, 3, 4));
        ItemStack source = taggedSource(recipe, "failure", 91L);
        loadExactPayment(core, recipe, source);

        // A roll of -1 matches no tier ordinal and drives the failure branch. Start still reports
        // SUCCESS because the payment itself was valid.
        RefiningCoreBlockEntity.StartRefiningResult result = core.tryStartRefining(
                recipe, 1, () -> -1, null);
        helper.m_246336_(result == RefiningCoreBlockEntity.StartRefiningResult.SUCCESS,
                "Valid forced-failure upgrade must still start and spend only the payment");
        assertInputsEmpty(helper, core.getIoContainer(),
                "Source must remain escrowed while roll is in flight");

        tickToCompletion(core, recipe);
        // findItem scans all seven slots, so the returned source may land in any of them.
        ItemStack returned = findItem(core.getIoContainer(), recipe.upgradeSourceItem());
        helper.m_246336_(!returned.m_41619_() && returned.m_41613_() == 1,
                "Failed upgrade must return exactly one source artifact");
        helper.m_246336_("failure".equals(returned.m_41784_().m_128461_("R3Marker"))
                        && returned.m_41784_().m_128454_("BloodValue") == 91L,
                "Failed upgrade must return the byte-equivalent source payload");
        // No slot may hold the target's stone type after completion: spent stones stay spent.
        helper.m_246336_(findItem(core.getIoContainer(),
                        ArtifactUpgradeRegistry.stoneForTarget(recipe.upgradeTargetTier())).m_41619_(),
                "Failed upgrade must not refund spent spirit stones");
        helper.m_246336_(core.getIoContainer().m_8020_(6).m_41619_(),
                "Failed upgrade must not create a target output");
        helper.m_177412_();
    }

    @GameTest(templateNamespace = "teldavo_cultivation",
            m_177046_ = "sect_cleanup_empty", m_177043_ = BATCH, m_177042_ = 40)
    public static void cancelledFallbackDropKeepsEscrowUntilSettlementSucceeds(GameTestHelper helper) {
        RefiningRecipe recipe = requireSample(helper);
        RefiningCoreBlockEntity core = placeCore(helper, new BlockPos(4, 3, 4));
        ItemStack source = taggedSource(recipe, "cancelled_drop", 113L);
        loadExactPayment(core, recipe, source);
        helper.m_246336_(core.tryStartRefining(recipe, 1, () -> -1, null)
                        == RefiningCoreBlockEntity.StartRefiningResult.SUCCESS,
                "Fallback-drop fixture must start");
        // Fill every slot so the returned artifact can only leave as a dropped
        // entity, whose join event is then cancelled.
        for (int slot = 0; slot <= 6; slot++) {
            // Every slot, including output slot 6, gets a filler stack, leaving no slot free for
            // the returned source.
            core.getIoContainer().m_6836_(slot, new ItemStack(Items.f_41829_));
        }
        // Registered only for the ticks below. The finally block unregisters it even if a tick
        // throws, so no listener lingers on the global bus for later tests.
        CancelArtifactJoin blocker = new CancelArtifactJoin(recipe.upgradeSourceItem());
        MinecraftForge.EVENT_BUS.register(blocker);
        try {
            tickToCompletion(core, recipe);
        } finally {
            MinecraftForge.EVENT_BUS.unregister(blocker);
        }
        // After the cancelled drop the job must still be running with its escrow, so the artifact
        // exists only in the core's tag.
        CompoundTag stalled = core.m_187480_();
        helper.m_246336_(core.isCrafting() && stalled.m_128441_("craftingUpgradeEscrow"),
                "Cancelled ItemEntity join must retain the exact escrow and in-flight job");
        // Searches a box around the core, grown by 2 blocks on every side, for item entities
        // holding the source item. None may exist because the join was refused.
        helper.m_246336_(helper.m_177100_().m_6443_(ItemEntity.class,
                        new AABB(core.m_58899_()).m_82400_(2.0),
                        entity -> entity.m_32055_().m_150930_(recipe.upgradeSourceItem())).isEmpty(),
                "Cancelled fallback must not report a phantom artifact entity");

        // One more tick, now with the listener gone, lets settlement retry. It must finish the job
        // and leave exactly one dropped source.
        core.serverTick();
        List<ItemEntity> returned = helper.m_177100_().m_6443_(ItemEntity.class,
                new AABB(core.m_58899_()).m_82400_(2.0),
                entity -> entity.m_32055_().m_150930_(recipe.upgradeSourceItem()));
        helper.m_246336_(!core.isCrafting() && returned.size() == 1,
                "Settlement must retry and drop exactly one source after cancellation ends");
        ItemStack dropped = returned.get(0).m_32055_();
        helper.m_246336_("cancelled_drop".equals(dropped.m_41784_().m_128461_("R3Marker"))
                        && dropped.m_41784_().m_128454_("BloodValue") == 113L,
                "Retried fallback drop must preserve the exact source payload");
        helper.m_177412_();
    }

    @GameTest(templateNamespace = "teldavo_cultivation",
            m_177046_ = "sect_cleanup_empty", m_177043_ = BATCH, m_177042_ = 40)
    public static void blockRemovalCancellationReturnsExactlyOneArtifact(GameTestHelper helper) {
        RefiningRecipe recipe = requireSample(helper);
        // An absolute position is needed because the block is later replaced directly through the
        // level.
        BlockPos pos = helper.m_177449_(new BlockPos(4, 3, 4));
        RefiningCoreBlockEntity core = placeCoreAtAbsolute(helper, pos);
        ItemStack source = taggedSource(recipe, "removed_core", 127L);
        loadExactPayment(core, recipe, source);
        helper.m_246336_(core.tryStartRefining(recipe, 1, () -> -1, null)
                        == RefiningCoreBlockEntity.StartRefiningResult.SUCCESS,
                "Block-removal fixture must escrow one exact artifact");

        CancelArtifactJoin blocker = new CancelArtifactJoin(recipe.upgradeSourceItem());
        MinecraftForge.EVENT_BUS.register(blocker);
        try {
            // Replacing the core with Blocks.f_50016_ triggers its removal path while the listener
            // refuses the artifact drop.
            helper.m_177100_().m_7731_(pos, Blocks.f_50016_.m_49966_(), 3);
        } finally {
            MinecraftForge.EVENT_BUS.unregister(blocker);
        }
        helper.m_246336_(helper.m_177100_().m_6443_(ItemEntity.class,
                        new AABB(pos).m_82400_(2.0),
                        entity -> entity.m_32055_().m_150930_(recipe.upgradeSourceItem())).isEmpty(),
                "Cancelled removal drop must not create a phantom artifact");
        // After a 2-tick delay, with the listener already gone, the recovery path must have
        // spawned the artifact exactly once.
        helper.m_177306_(2L, () -> {
            List<ItemEntity> recovered = helper.m_177100_().m_6443_(ItemEntity.class,
                    new AABB(pos).m_82400_(2.0),
                    entity -> entity.m_32055_().m_150930_(recipe.upgradeSourceItem()));
            helper.m_246336_(recovered.size() == 1,
                    "Durable recovery must return exactly one artifact after cancellation ends");
            ItemStack returned = recovered.get(0).m_32055_();
            helper.m_246336_("removed_core".equals(returned.m_41784_().m_128461_("R3Marker"))
                            && returned.m_41784_().m_128454_("BloodValue") == 127L,
                    "Removal recovery must preserve the exact artifact payload");
            // Two more ticks later the count must still be one, showing that a settled recovery
            // row is not replayed.
            helper.m_177306_(2L, () -> {
                List<ItemEntity> afterExtraRetries = helper.m_177100_().m_6443_(ItemEntity.class,
                        new AABB(pos).m_82400_(2.0),
                        entity -> entity.m_32055_().m_150930_(recipe.upgradeSourceItem()));
                helper.m_246336_(afterExtraRetries.size() == 1,
                        "A settled recovery row must never spawn the artifact twice");
                // The completion call sits in the innermost callback, so the test only passes once
                // both delayed checks have run.
                helper.m_177412_();
            });
        });
    }

    @GameTest(templateNamespace = "teldavo_cultivation",
            m_177046_ = "sect_cleanup_empty", m_177043_ = BATCH, m_177042_ = 40)
    public static void recoveryJournalRoundTripPreservesExactArtifact(GameTestHelper helper) {
        RefiningRecipe recipe = requireSample(helper);
        ItemStack source = taggedSource(recipe, "journal_round_trip", 139L);
        // Hand-builds one Pending row. Id is a random UUID, Dimension is the level key's location
        // string, Origin is the packed absolute position, and Stack is the source's saved item
        // tag.
        UUID id = UUID.randomUUID();
        CompoundTag row = new CompoundTag();
        row.m_128362_("Id", id);
        row.m_128359_("Dimension", helper.m_177100_().m_46472_().m_135782_().toString());
        row.m_128356_("Origin", helper.m_177449_(new BlockPos(4, 3, 4)).m_121878_());
        row.m_128365_("Stack", source.m_41739_(new CompoundTag()));
        ListTag rows = new ListTag();
        rows.add(row);
        CompoundTag original = new CompoundTag();
        original.m_128365_("Pending", rows);

        // Loads the tag into recovery saved data and writes it back to a fresh tag. The checks
        // below compare that output with the input row.
        CompoundTag roundTrip = RefiningArtifactRecoverySavedData.load(original).m_7176_(new CompoundTag());
        // 10 is the compound tag type id
        ListTag savedRows = roundTrip.m_128437_("Pending", 10);
        // An empty list would make index 0 unusable, so a blank tag is used instead and the size
        // check reports the failure.
        CompoundTag savedRow = savedRows.isEmpty() ? new CompoundTag() : savedRows.m_128728_(0);
        helper.m_246336_(savedRows.size() == 1
                        && savedRow.m_128342_("Id").equals(id)
                        && savedRow.m_128461_("Dimension")
                        .equals(helper.m_177100_().m_46472_().m_135782_().toString())
                        && savedRow.m_128454_("Origin")
                        == helper.m_177449_(new BlockPos(4, 3, 4)).m_121878_(),
                "Recovery journal must retain one exact identity, dimension and origin");
        // Rebuilds the stack from the saved row. It is compared with ItemStack.m_41728_, and both
        // custom tag values are also checked directly.
        ItemStack recovered = ItemStack.m_41712_(savedRow.m_128469_("Stack"));
        helper.m_246336_(ItemStack.m_41728_(source, recovered)
                        && "journal_round_trip".equals(recovered.m_41784_().m_128461_("R3Marker"))
                        && recovered.m_41784_().m_128454_("BloodValue") == 139L,
                "Recovery journal save/load must preserve the exact artifact stack");
        helper.m_177412_();
    }

    @GameTest(templateNamespace = "teldavo_cultivation",
            m_177046_ = "sect_cleanup_empty", m_177043_ = BATCH, m_177042_ = 40)
    public static void upgradeAutofillMovesOneArtifactWhenPlayerOwnsDuplicates(GameTestHelper helper) {
        RefiningRecipe recipe = requireSample(helper);
        // A seven-slot container mirrors the core's layout without placing a block. The three-slot
        // inventory holds two tagged duplicates and exactly one stone payment.
        SimpleContainer io = new SimpleContainer(7);
        SimpleContainer inventory = new SimpleContainer(3);
        ItemStack first = taggedSource(recipe, "autofill_first", 131L);
        ItemStack second = taggedSource(recipe, "autofill_second", 137L);
        // Copies are inserted so first and second stay unchanged for reference.
        inventory.m_6836_(0, first.m_41777_());
        inventory.m_6836_(1, second.m_41777_());
        inventory.m_6836_(2, new ItemStack(ArtifactUpgradeRegistry.stoneForTarget(
                recipe.upgradeTargetTier()), ArtifactUpgradeRegistry.stoneCostForTarget(recipe.upgradeTargetTier())));

        // Returns the number of items moved: one artifact plus the stone cost. With the 64-stone
        // payment named in the short-payment test, that is 1 + 64 = 65.
        int moved = AutoFillRefiningRecipePacket.fillMissingIngredients(recipe, io, inventory);
        helper.m_246336_(moved == 1 + ArtifactUpgradeRegistry.stoneCostForTarget(recipe.upgradeTargetTier()),
                "Upgrade autofill must move one artifact plus the exact stone payment");
        // The staged source must be the one from inventory slot 0, and the slot-1 duplicate must
        // stay behind. This pins the search to lowest slot first.
        ItemStack staged = findItem(io, recipe.upgradeSourceItem());
        ItemStack untouched = findItem(inventory, recipe.upgradeSourceItem());
        helper.m_246336_("autofill_first".equals(staged.m_41784_().m_128461_("R3Marker"))
                        && "autofill_second".equals(untouched.m_41784_().m_128461_("R3Marker")),
                "Autofill must choose one deterministic source and leave duplicates untouched");
        // A non-null plan for one item means the staged io contents satisfy the recipe with no
        // further moves.
        helper.m_246336_(recipe.planIngredientAllocation(io, 1, 6) != null,
                "Autofill result must be immediately executable by the authoritative planner");
        helper.m_177412_();
    }

    @GameTest(templateNamespace = "teldavo_cultivation",
            m_177046_ = "sect_cleanup_empty", m_177043_ = BATCH, m_177042_ = 40)
    public static void preFreezeLegacyJobsRecoverRemovedAndDowngradedOutputs(GameTestHelper helper) {
        // The four bloodthirst paths expect their tier's item with the stored marker kept. The
        // li_fire_orb path expects its MID item with no marker, so its preserved tag is not
        // carried over.
        List<LegacyFixture> fixtures = List.of(
                new LegacyFixture("bloodthirst_blade_mid", ItemTier.MID,
                        ModItems.BLOODTHIRST_BLADE_MID.get(), true),
                new LegacyFixture("bloodthirst_blade_high", ItemTier.HIGH,
                        ModItems.BLOODTHIRST_BLADE_HIGH.get(), true),
                new LegacyFixture("bloodthirst_blade_supreme", ItemTier.SUPREME,
                        ModItems.BLOODTHIRST_BLADE_SUPREME.get(), true),
                new LegacyFixture("bloodthirst_demon_blade", ItemTier.IMMORTAL,
                        ModItems.BLOODTHIRST_DEMON_BLADE.get(), true),
                new LegacyFixture("li_fire_orb", ItemTier.MID,
                        ArtifactUpgradeRegistry.families().stream()
                                .filter(family -> family.id().equals("li_fire_orb"))
                                .findFirst().orElseThrow().item(ItemTier.MID), false));
        for (int index = 0; index < fixtures.size(); index++) {
            LegacyFixture fixture = fixtures.get(index);
            // Cores sit two blocks apart along x (2, 4, 6, 8, 10) so each fixture has its own
            // block.
            RefiningCoreBlockEntity core = placeCore(helper, new BlockPos(2 + index * 2, 3, 4));
            // Writes the older job layout directly: crafting on, 0 of 1 ticks done, one item, and
            // the result tier stored as an ordinal. A single server tick is therefore enough to
            // finish the job.
            CompoundTag legacy = new CompoundTag();
            legacy.m_128379_("crafting", true);
            legacy.m_128405_("craftingTicks", 0);
            legacy.m_128405_("craftingTotalTicks", 1);
            legacy.m_128359_("craftingRecipeId", "teldavo_cultivation:" + fixture.recipePath());
            legacy.m_128405_("craftingItemCount", 1);
            legacy.m_128405_("craftingResultTier", fixture.tier().ordinal());
            CompoundTag preserved = new CompoundTag();
            preserved.m_128359_("R3Marker", "legacy_" + index);
            legacy.m_128365_("craftingPreservedInputTag", preserved);
            core.m_142466_(legacy);
            core.serverTick();

            // The output must be the fixture's item, its marker must be kept or absent as the
            // fixture says, and the core must have stopped crafting.
            ItemStack output = core.getIoContainer().m_8020_(6);
            helper.m_246336_(output.m_150930_(fixture.expectedItem())
                            && (fixture.preserveInputTag()
                            ? ("legacy_" + index).equals(output.m_41784_().m_128461_("R3Marker"))
                            : output.m_41784_().m_128461_("R3Marker").isEmpty())
                            && !core.isCrafting(),
                    fixture.recipePath() + " must recover its historical frozen-tier output");
        }
        helper.m_177412_();
    }

    @GameTest(templateNamespace = "teldavo_cultivation",
            m_177046_ = "sect_cleanup_empty", m_177043_ = BATCH, m_177042_ = 40)
    public static void invalidUpgradeInputsRejectBeforeRngOrMutation(GameTestHelper helper) {
        RefiningRecipe recipe = requireSample(helper);
        RefiningCoreBlockEntity core = placeCore(helper, new BlockPos(4, 3, 4));
        // Counts calls to the roll supplier. Any call means the rejection happened after the roll
        // instead of before it.
        AtomicInteger rolls = new AtomicInteger();
        ItemStack source = taggedSource(recipe, "guard", 37L);
        core.getIoContainer().m_6836_(0, source.m_41777_());
        // 63 stones, one short of the payment this case expects.
        core.getIoContainer().m_6836_(1,
                new ItemStack(ArtifactUpgradeRegistry.stoneForTarget(recipe.upgradeTargetTier()), 63));
        // Snapshot of the saved tag before the attempt, so sameInputs can show nothing changed.
        CompoundTag before = core.m_187480_();
        RefiningCoreBlockEntity.StartRefiningResult shortPayment = core.tryStartRefining(
                recipe, 1, () -> {
                    rolls.incrementAndGet();
                    return recipe.upgradeTargetTier().ordinal();
                }, null);
        helper.m_246336_(shortPayment == RefiningCoreBlockEntity.StartRefiningResult.INSUFFICIENT_MATERIALS,
                "63 LOW stones must fail the 64-stone upgrade payment");
        // sameInputs compares the item list, stored Qi and crafting flag before and after. A
        // rejected start must leave all three unchanged.
        helper.m_246336_(rolls.get() == 0 && sameInputs(before, core.m_187480_()),
                "Short payment rejection must consume no RNG, Qi, source or stones");

        // Clears slots 0 to 5 before the second case so the 63 stones from the first case do not
        // mix in.
        clearInputs(core.getIoContainer());
        // A two-count stack of the tagged source. A single-source recipe must refuse it even with
        // the full 64 stones present.
        core.getIoContainer().m_6836_(0, source.m_255036_(2));
        core.getIoContainer().m_6836_(1,
                new ItemStack(ArtifactUpgradeRegistry.stoneForTarget(recipe.upgradeTargetTier()), 64));
        before = core.m_187480_();
        RefiningCoreBlockEntity.StartRefiningResult stackedSource = core.tryStartRefining(
                recipe, 1, () -> {
                    rolls.incrementAndGet();
                    return recipe.upgradeTargetTier().ordinal();
                }, null);
        helper.m_246336_(stackedSource == RefiningCoreBlockEntity.StartRefiningResult.INSUFFICIENT_MATERIALS,
                "A forged stack of two artifacts must fail closed");
        helper.m_246336_(rolls.get() == 0 && sameInputs(before, core.m_187480_()),
                "Stacked-source rejection must be mutation-free and RNG-free");
        helper.m_177412_();
    }

    @GameTest(templateNamespace = "teldavo_cultivation",
            m_177046_ = "sect_cleanup_empty", m_177043_ = BATCH, m_177042_ = 40)
    public static void escrowSurvivesReloadAndCanBeDroppedExactlyOnce(GameTestHelper helper) {
        RefiningRecipe recipe = requireSample(helper);
        BlockPos pos = helper.m_177449_(new BlockPos(4, 3, 4));
        RefiningCoreBlockEntity original = placeCoreAtAbsolute(helper, pos);
        ItemStack source = taggedSource(recipe, "reload", 55L);
        loadExactPayment(original, recipe, source);
        helper.m_246336_(original.tryStartRefining(recipe, 1, () -> -1, null)
                        == RefiningCoreBlockEntity.StartRefiningResult.SUCCESS,
                "Reload fixture must start");
        // Saves the running job, detaches the block entity at pos, and checks that the old
        // instance reports itself removed. After that, only the reloaded instance owns the escrow.
        CompoundTag saved = original.m_187480_();
        helper.m_177100_().m_46747_(pos);
        helper.m_246336_(original.m_58901_(),
                "Reload fixture must retire the old block-entity owner before restoring escrow");
        // A fresh block entity for the same block state is given the level, loaded from the saved
        // tag and installed at pos, mimicking a reload.
        RefiningCoreBlockEntity reloaded = new RefiningCoreBlockEntity(pos, helper.m_177100_().m_8055_(pos));
        reloaded.m_142339_(helper.m_177100_());
        reloaded.m_142466_(saved);
        helper.m_177100_().m_151523_(reloaded);

        // Takes the escrow twice. The first call must return the exact source; the second must
        // return an empty stack.
        ItemStack firstDrop = reloaded.takeUpgradeEscrowForDrop();
        ItemStack secondDrop = reloaded.takeUpgradeEscrowForDrop();
        helper.m_246336_(firstDrop.m_150930_(recipe.upgradeSourceItem())
                        && "reload".equals(firstDrop.m_41784_().m_128461_("R3Marker")),
                "Reloaded escrow must retain exact source identity and NBT");
        helper.m_246336_(secondDrop.m_41619_(),
                "Escrow drain must be exactly-once to prevent block-break duplication");
        helper.m_177412_();
    }

    /**
     * Looks up the sample recipe in the test level. If it is missing, the test fails with an
     * AssertionError naming the id.
     */
    private static RefiningRecipe requireSample(GameTestHelper helper) {
        return RefiningRecipes.byId(helper.m_177100_(), SAMPLE_RECIPE)
                .orElseThrow(() -> new AssertionError("Missing R3 sample recipe " + SAMPLE_RECIPE));
    }

    private static RefiningCoreBlockEntity placeCore(GameTestHelper helper, BlockPos relativePos) {
        return placeCoreAtAbsolute(helper, helper.m_177449_(relativePos));
    }

    /**
     * Places the core block at an absolute position and checks that the level then holds a
     * RefiningCoreBlockEntity there before casting.
     */
    private static RefiningCoreBlockEntity placeCoreAtAbsolute(GameTestHelper helper, BlockPos pos) {
        helper.m_177100_().m_7731_(
                pos, ModBlocks.REFINING_CORE.get().m_49966_(), 3);
        helper.m_246336_(helper.m_177100_().m_7702_(pos) instanceof RefiningCoreBlockEntity,
                "Expected refining core block entity");
        return (RefiningCoreBlockEntity) helper.m_177100_().m_7702_(pos);
    }

    /**
     * Builds one source artifact with two custom tag values. Each test uses its own marker and
     * number so the stack that comes back can be told apart.
     */
    private static ItemStack taggedSource(RefiningRecipe recipe, String marker, long bloodValue) {
        ItemStack source = new ItemStack(recipe.upgradeSourceItem());
        source.m_41784_().m_128359_("R3Marker", marker);
        source.m_41784_().m_128356_("BloodValue", bloodValue);
        return source;
    }

    /**
     * Slot 0 gets a copy of the source and slot 1 gets the target's stone type at its exact cost.
     * The caller's stack is never inserted, so it stays usable as a reference.
     */
    private static void loadExactPayment(
            RefiningCoreBlockEntity core, RefiningRecipe recipe, ItemStack source) {
        SimpleContainer input = core.getIoContainer();
        input.m_6836_(0, source.m_41777_());
        ItemTier target = recipe.upgradeTargetTier();
        input.m_6836_(1, new ItemStack(ArtifactUpgradeRegistry.stoneForTarget(target),
                ArtifactUpgradeRegistry.stoneCostForTarget(target)));
    }

    /**
     * Calls serverTick durationTicks times. A recipe with a duration of 0 gets no ticks at all.
     */
    private static void tickToCompletion(RefiningCoreBlockEntity core, RefiningRecipe recipe) {
        for (int tick = 0; tick < recipe.durationTicks(); tick++) {
            core.serverTick();
        }
    }

    /**
     * Checks input slots 0 to 5 only; output slot 6 is not checked.
     */
    private static void assertInputsEmpty(
            GameTestHelper helper, SimpleContainer container, String message) {
        for (int slot = 0; slot < 6; slot++) {
            helper.m_246336_(container.m_8020_(slot).m_41619_(), message + " (slot " + slot + ")");
        }
    }

    /**
     * Returns the first stack in slot order that holds the item, or ItemStack.f_41583_ when none
     * does. Callers can test for emptiness instead of null.
     */
    private static ItemStack findItem(SimpleContainer container, Item item) {
        for (int slot = 0; slot < container.m_6643_(); slot++) {
            ItemStack stack = container.m_8020_(slot);
            if (stack.m_150930_(item)) {
                return stack;
            }
        }
        return ItemStack.f_41583_;
    }

    /**
     * Empties slots 0 to 5 and leaves slot 6 as it is.
     */
    private static void clearInputs(SimpleContainer container) {
        for (int slot = 0; slot < 6; slot++) {
            container.m_6836_(slot, ItemStack.f_41583_);
        }
    }

    /**
     * Compares the saved item lists, the stored currentQi long and the crafting flag. A key
     * missing on both sides reads as empty or zero on both, so it counts as equal.
     */
    private static boolean sameInputs(CompoundTag before, CompoundTag after) {
        return before.m_128437_("Items", 10).equals(
                after.m_128437_("Items", 10))
                && before.m_128454_("currentQi") == after.m_128454_("currentQi")
                && before.m_128471_("crafting") == after.m_128471_("crafting");
    }

    /**
     * Absolute tolerance of 1e-6, used for chance values and effect multipliers.
     */
    private static boolean close(double left, double right) {
        return Math.abs(left - right) < 1.0e-6;
    }

    /**
     * Sums only the ADDITION modifiers the item lists for the main hand under Attributes.f_22281_;
     * other operations are left out.
     */
    private static double attackDamageModifier(Item item) {
        return item.m_7167_(EquipmentSlot.MAINHAND).get(Attributes.f_22281_).stream()
                .filter(modifier -> modifier.m_22217_() == AttributeModifier.Operation.ADDITION)
                .mapToDouble(AttributeModifier::m_22218_)
                .sum();
    }

    /**
     * Forge listener that cancels the join of any item entity whose stack holds the given item.
     * Cancelling keeps the drop out of the level, which is how these tests refuse a drop. Each
     * instance is registered and unregistered around a single action.
     */
    private static final class CancelArtifactJoin {
        private final Item artifact;

        private CancelArtifactJoin(Item artifact) {
            this.artifact = artifact;
        }

        @SubscribeEvent
        public void onEntityJoin(EntityJoinLevelEvent event) {
            if (event.getEntity() instanceof ItemEntity itemEntity
                    && itemEntity.m_32055_().m_150930_(artifact)) {
                event.setCanceled(true);
            }
        }
    }

    /**
     * One legacy job case: the recipe path stored in the job tag, the tier stored as its ordinal,
     * the item expected in slot 6, and whether the stored marker must survive.
     */
    private record LegacyFixture(
            String recipePath, ItemTier tier, Item expectedItem, boolean preserveInputTag) {}
}
