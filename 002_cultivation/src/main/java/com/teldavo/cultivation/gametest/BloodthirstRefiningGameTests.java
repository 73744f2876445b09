/*
 * Game tests for refining the Bloodthirst blade. The first test reads only recipe data. It
 * requires a LOW-only base recipe and four one-step upgrade recipes looked up as UPGRADE_PREFIX
 * plus the target tier id, and that the older direct higher-tier recipes are gone. The other three
 * tests place a refining core in the template and load it with a tagged source blade and the exact
 * stone payment. They start refining with a fixed tier supplier and tick the core by hand. From
 * this they check three cases: a failed upgrade, surviving a save and reload mid-run, and
 * rejection under a spirit lock. All tests share the helper methods at the end for lookup,
 * placement, payment and item search.
 */
package com.teldavo.cultivation.gametest;

import com.mojang.authlib.GameProfile;
import com.teldavo.cultivation.block.refining.RefiningCoreBlockEntity;
import com.teldavo.cultivation.cultivation.ItemTier;
import com.teldavo.cultivation.cultivation.refining.ArtifactUpgradeRegistry;
import com.teldavo.cultivation.cultivation.refining.RefiningRecipe;
import com.teldavo.cultivation.cultivation.refining.RefiningRecipes;
import com.teldavo.cultivation.event.SpiritLockHandler;
import com.teldavo.cultivation.registry.ModBlocks;

import java.util.List;
import java.util.UUID;

import net.minecraft.commands.arguments.EntityAnchorArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.util.FakePlayerFactory;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;
import net.minecraftforge.registries.ForgeRegistries;

@GameTestHolder("teldavo_cultivation")
@PrefixGameTestTemplate(false)
public final class BloodthirstRefiningGameTests {
    /**
     * An upgrade recipe id is this prefix followed by ItemTier.id() of the target tier, so each
     * target tier has exactly one upgrade id.
     */
    private static final String UPGRADE_PREFIX =
        "teldavo_cultivation:refining_upgrade/bloodthirst_blade_to_";

    private BloodthirstRefiningGameTests() {
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177042_ = 40)
    public static void bloodthirstChainUsesLowBaseAndFourOneStepUpgrades(
        GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        RefiningRecipe base = RefiningRecipes.byId(level, "bloodthirst_blade_low")
            .orElseThrow(() -> new AssertionError("Missing Bloodthirst LOW base recipe"));
        helper.m_246336_(
            base.fixedResultTier() == ItemTier.LOW
                && base.maxResultTier() == ItemTier.LOW
                && !base.preserveInputNbt()
                && base.qiCostPerItem() == 100,
            "Bloodthirst base refining must produce LOW only");
        // Ingredients are compared in order: one LOW spirit stone, then one true blood.
        assertIngredients(helper, base, List.of(
            new IngredientExpectation("low_spirit_stone", 1),
            new IngredientExpectation("all_creatures_true_blood", 1)));
        // Every tier key in outputs must map to the LOW blade, so whatever tier the roll gives,
        // the base recipe never yields a higher blade directly.
        for (ItemTier tier : ItemTier.values()) {
            helper.m_246336_(
                "bloodthirst_blade_low".equals(
                    pathOf(base.outputs().get(tier))),
                "Bloodthirst base recipe may not directly produce a higher tier");
        }

        // Each step raises the blade by one tier and costs stones of the tier below the target:
        // MID costs 64 low stones, HIGH 32 mid, SUPREME 16 high, and IMMORTAL 16 supreme, which
        // yields the demon blade.
        assertUpgrade(helper, level, ItemTier.MID, "bloodthirst_blade_low",
            "bloodthirst_blade_mid", "low_spirit_stone", 64);
        assertUpgrade(helper, level, ItemTier.HIGH, "bloodthirst_blade_mid",
            "bloodthirst_blade_high", "mid_spirit_stone", 32);
        assertUpgrade(helper, level, ItemTier.SUPREME, "bloodthirst_blade_high",
            "bloodthirst_blade_supreme", "high_spirit_stone", 16);
        assertUpgrade(helper, level, ItemTier.IMMORTAL,
            "bloodthirst_blade_supreme", "bloodthirst_demon_blade",
            "supreme_spirit_stone", 16);
        // Each of these ids is now produced only through the upgrade chain, so it must not also
        // exist as a standalone recipe id.
        for (String removed : List.of("bloodthirst_blade_mid",
            "bloodthirst_blade_high", "bloodthirst_blade_supreme",
            "bloodthirst_demon_blade")) {
            helper.m_246336_(RefiningRecipes.byId(level, removed).isEmpty(),
                "Legacy direct higher-tier recipe must remain absent: " + removed);
        }
        helper.m_177412_();
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177042_ = 40)
    public static void failedBloodthirstUpgradeSpendsStonesAndReturnsExactBlade(
        GameTestHelper helper) {
        RefiningRecipe recipe = requireUpgrade(helper, ItemTier.HIGH);
        RefiningCoreBlockEntity core = placeCore(helper, helper.m_177100_(),
            helper.m_177449_(new BlockPos(4, 3, 4)));
        // The marker and BloodValue of 91 let the checks below recognise this exact stack after
        // the run.
        ItemStack source = taggedSource(recipe, "failed-source", 91L);
        loadExactUpgradePayment(core, recipe, source);

        // The tier supplier returns -1 rather than any tier ordinal, and a null player id is
        // passed. The test expects this start to succeed and the run to end in failure.
        helper.m_246336_(core.tryStartRefining(
            recipe, 1, () -> -1, null)
            == RefiningCoreBlockEntity.StartRefiningResult.SUCCESS,
            "A deterministic failed Bloodthirst upgrade must start");
        tickToCompletion(core, recipe);

        // findItem returns the first matching stack in any slot, so the returned blade may be in
        // any slot of the IO container.
        ItemStack returned = findItem(core.getIoContainer(), recipe.upgradeSourceItem());
        helper.m_246336_(
            !returned.m_41619_()
                && returned.m_41613_() == 1
                && "failed-source".equals(returned.m_41784_()
                    .m_128461_("Blood01TestMarker"))
                && returned.m_41784_().m_128454_("BloodValue") == 91L,
            "Failure must return the exact source blade and its legacy BloodValue NBT");
        helper.m_246336_(findItem(core.getIoContainer(), recipe.upgradeTargetItem())
                .m_41619_(),
            "Failure must not create the next-tier blade");
        // The payment was exactly 32 mid stones with nothing extra, so any mid stone left anywhere
        // in the container would mean a refund.
        helper.m_246336_(findItem(core.getIoContainer(),
                ArtifactUpgradeRegistry.stoneForTarget(ItemTier.HIGH)).m_41619_(),
            "Failure must consume, not refund, the 32 MID spirit stones");
        helper.m_177412_();
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177042_ = 40)
    public static void upgradeEscrowSurvivesCoreSaveLoadAndSuccessfulCompletion(
        GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        RefiningRecipe recipe = requireUpgrade(helper, ItemTier.MID);
        BlockPos corePos = helper.m_177449_(new BlockPos(4, 3, 4));
        RefiningCoreBlockEntity original = placeCore(helper, level, corePos);
        loadExactUpgradePayment(original, recipe, taggedSource(recipe, "reload-source", 73L));

        helper.m_246336_(original.tryStartRefining(
            recipe, 1, () -> ItemTier.MID.ordinal(), null)
            == RefiningCoreBlockEntity.StartRefiningResult.SUCCESS,
            "A deterministic successful Bloodthirst upgrade must start");
        // The run is split at 97 ticks: 97 before saving, then the rest up to durationTicks after
        // reload, so the total equals one full run. If durationTicks is 97 or less, the second
        // loop does nothing.
        for (int tick = 0; tick < 97; tick++) {
            original.serverTick();
        }
        CompoundTag saved = original.m_187480_();
        // The saved tag must carry the craftingUpgradeEscrow entry while refining is still in
        // progress.
        helper.m_246336_(saved.m_128441_("craftingUpgradeEscrow"),
            "In-flight save must retain the full source blade escrow");

        // A second core entity is built at the same position and state instead of reusing the
        // original, so only the saved tag can carry the in-flight state into it.
        RefiningCoreBlockEntity reloaded =
            new RefiningCoreBlockEntity(corePos, level.m_8055_(corePos));
        reloaded.m_142339_(level);
        reloaded.m_142466_(saved);
        for (int tick = 97; tick < recipe.durationTicks(); tick++) {
            reloaded.serverTick();
        }

        // Slot 6 is where the finished blade is expected; slots 0 to 5 are the input slots
        // snapshotted in the spirit-lock test.
        ItemStack output = reloaded.getIoContainer().m_8020_(6);
        helper.m_246336_(
            output.m_150930_(recipe.upgradeTargetItem())
                && output.m_41784_().m_128454_("BloodValue") == 73L
                && "reload-source".equals(
                    output.m_41784_().m_128461_("Blood01TestMarker")),
            "Reloaded completion must create the MID blade with exact legacy NBT");
        helper.m_246336_(!reloaded.isCrafting()
                && !reloaded.m_187480_().m_128441_("craftingUpgradeEscrow"),
            "Completed upgrade must return to idle and clear escrow");
        helper.m_177412_();
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177042_ = 40)
    public static void spiritLockedUpgradeRejectsWithoutMutatingBladeOrPayment(
        GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        RefiningRecipe recipe = requireUpgrade(helper, ItemTier.MID);
        BlockPos corePos = helper.m_177449_(new BlockPos(4, 3, 4));
        RefiningCoreBlockEntity core = placeCore(helper, level, corePos);
        loadExactUpgradePayment(core, recipe, taggedSource(recipe, "locked-source", 64L));
        SimpleContainer input = core.getIoContainer();
        // Copies of slots 0 to 5 are taken before the attempt so the later comparison can detect
        // in-place changes to the live stacks.
        ItemStack[] before = new ItemStack[6];
        for (int slot = 0; slot < before.length; slot++) {
            before[slot] = input.m_8020_(slot).m_41777_();
        }

        // The fake player stands 3.5 blocks toward negative Z from the core's centre and turns its
        // eyes onto the core. The next check requires castLock to have locked that core.
        ServerPlayer locker = FakePlayerFactory.get(level, new GameProfile(
            UUID.fromString("00000000-0000-0000-0000-000000001158"),
            "Blood01SpiritLock"));
        locker.m_6034_(corePos.m_123341_() + 0.5D, corePos.m_123342_() + 0.5D,
            corePos.m_123343_() - 3.5D);
        locker.m_7618_(EntityAnchorArgument.Anchor.EYES,
            Vec3.m_82512_(corePos));
        SpiritLockHandler.castLock(locker);
        helper.m_246336_(SpiritLockHandler.isBlockLocked(level, corePos),
            "Fixture player must lock the refining core");

        // Unlike the other tests, this start passes the locker's UUID, and the result must be
        // SPIRIT_LOCKED rather than SUCCESS.
        helper.m_246336_(core.tryStartRefining(
            recipe, 1, () -> ItemTier.MID.ordinal(), locker.m_20148_())
            == RefiningCoreBlockEntity.StartRefiningResult.SPIRIT_LOCKED,
            "Spirit lock must reject the upgrade explicitly");
        helper.m_246336_(!core.isCrafting(),
            "Locked rejection must not enter crafting state");
        for (int slot = 0; slot < before.length; slot++) {
            helper.m_246336_(ItemStack.m_41728_(before[slot], input.m_8020_(slot)),
                "Locked rejection must not mutate input slot " + slot);
        }

        // The player is aimed at the core again before unlocking, and the next check requires that
        // same core to be unlocked.
        locker.m_7618_(EntityAnchorArgument.Anchor.EYES,
            Vec3.m_82512_(corePos));
        SpiritLockHandler.castUnlock(locker);
        helper.m_246336_(!SpiritLockHandler.isBlockLocked(level, corePos),
            "Fixture player must unlock the same core");
        helper.m_246336_(core.tryStartRefining(
            recipe, 1, () -> ItemTier.MID.ordinal(), locker.m_20148_())
            == RefiningCoreBlockEntity.StartRefiningResult.SUCCESS,
            "The unchanged payment must start after unlocking");
        CompoundTag inFlight = core.m_187480_();
        // The escrowed blade is rebuilt from the in-flight saved tag so its item and NBT can be
        // compared with the tagged source.
        ItemStack escrow = ItemStack.m_41712_(
            inFlight.m_128469_("craftingUpgradeEscrow"));
        helper.m_246336_(
            escrow.m_150930_(recipe.upgradeSourceItem())
                && escrow.m_41784_().m_128454_("BloodValue") == 64L
                && "locked-source".equals(
                    escrow.m_41784_().m_128461_("Blood01TestMarker")),
            "Unlocked commit must escrow the exact Bloodthirst blade");

        tickToCompletion(core, recipe);
        ItemStack output = core.getIoContainer().m_8020_(6);
        helper.m_246336_(
            output.m_150930_(recipe.upgradeTargetItem())
                && output.m_41784_().m_128454_("BloodValue") == 64L,
            "Unlocked completion must preserve source NBT in the upgraded blade");
        helper.m_177412_();
    }

    /**
     * Throws AssertionError when the recipe is absent, so the test stops before placing anything.
     */
    private static RefiningRecipe requireUpgrade(
        GameTestHelper helper, ItemTier targetTier) {
        return RefiningRecipes.byId(helper.m_177100_(), UPGRADE_PREFIX + targetTier.id())
            .orElseThrow(() -> new AssertionError(
                "Missing Bloodthirst upgrade to " + targetTier.id()));
    }

    private static void assertUpgrade(
        GameTestHelper helper,
        ServerLevel level,
        ItemTier targetTier,
        String sourceId,
        String targetId,
        String stoneId,
        int stoneCount
    ) {
        // Upgrade recipes must carry no fixed or maximum tier, must preserve input NBT and must
        // cost no Qi. Every outputs entry must be the very same target item object.
        RefiningRecipe recipe = RefiningRecipes
            .byId(level, UPGRADE_PREFIX + targetTier.id())
            .orElseThrow(() -> new AssertionError(
                "Missing Bloodthirst upgrade to " + targetTier.id()));
        helper.m_246336_(
            recipe.isUpgradeRecipe()
                && recipe.upgradeTargetTier() == targetTier
                && recipe.fixedResultTier() == null
                && recipe.maxResultTier() == null
                && recipe.preserveInputNbt()
                && recipe.qiCostPerItem() == 0,
            recipe.id() + " must use generic R3 upgrade metadata");
        helper.m_246336_(
            sourceId.equals(pathOf(recipe.upgradeSourceItem()))
                && targetId.equals(pathOf(recipe.upgradeTargetItem())),
            recipe.id() + " must upgrade exactly one adjacent Bloodthirst tier");
        assertIngredients(helper, recipe, List.of(
            new IngredientExpectation(sourceId, 1),
            new IngredientExpectation(stoneId, stoneCount)));
        for (ItemTier outputTier : ItemTier.values()) {
            helper.m_246336_(
                recipe.outputs().get(outputTier) == recipe.upgradeTargetItem(),
                recipe.id() + " must expose only its one-step target output");
        }
        // Cross-checks the recipe against ArtifactUpgradeRegistry: matching the source item at the
        // target tier must give the same target item. An empty match counts as false.
        helper.m_246336_(
            ArtifactUpgradeRegistry.matchUpgrade(
                    recipe.upgradeSourceItem(), targetTier)
                .map(match -> match.targetItem() == recipe.upgradeTargetItem())
                .orElse(false),
            recipe.id() + " must match the artifact-family authority");
    }

    /**
     * Compares ingredients by position, matching both the registry path and the count. A recipe
     * listing the right items in a different order fails.
     */
    private static void assertIngredients(
        GameTestHelper helper,
        RefiningRecipe recipe,
        List<IngredientExpectation> expected
    ) {
        helper.m_246336_(recipe.ingredientList().size() == expected.size(),
            recipe.id() + " ingredient count mismatch");
        for (int index = 0; index < expected.size(); index++) {
            RefiningRecipe.IngredientEntry actual = recipe.ingredientList().get(index);
            IngredientExpectation contract = expected.get(index);
            helper.m_246336_(
                contract.itemId().equals(pathOf(actual.item()))
                    && actual.count() == contract.count(),
                recipe.id() + " ingredient mismatch at index " + index);
        }
    }

    private static RefiningCoreBlockEntity placeCore(
        GameTestHelper helper, ServerLevel level, BlockPos corePos
    ) {
        // Places the core block in the level, then requires a RefiningCoreBlockEntity at that
        // position before casting it.
        level.m_7731_(corePos, ModBlocks.REFINING_CORE.get()
            .m_49966_(), 3);
        helper.m_246336_(level.m_7702_(corePos)
                instanceof RefiningCoreBlockEntity,
            "Expected refining core block entity");
        return (RefiningCoreBlockEntity) level.m_7702_(corePos);
    }

    /**
     * Builds a single source blade carrying a test marker and a BloodValue. The later checks use
     * both tags to prove that the exact stack, NBT included, came through.
     */
    private static ItemStack taggedSource(
        RefiningRecipe recipe, String marker, long bloodValue
    ) {
        ItemStack source = new ItemStack(recipe.upgradeSourceItem());
        source.m_41784_().m_128359_("Blood01TestMarker", marker);
        source.m_41784_().m_128356_("BloodValue", bloodValue);
        return source;
    }

    /**
     * Slot 0 gets a copy of the source and slot 1 gets exactly the registry's stone cost for the
     * target tier. With nothing left over, the failure test can require that no stones remain.
     */
    private static void loadExactUpgradePayment(
        RefiningCoreBlockEntity core,
        RefiningRecipe recipe,
        ItemStack source
    ) {
        SimpleContainer input = core.getIoContainer();
        input.m_6836_(0, source.m_41777_());
        input.m_6836_(1, new ItemStack(
            ArtifactUpgradeRegistry.stoneForTarget(recipe.upgradeTargetTier()),
            ArtifactUpgradeRegistry.stoneCostForTarget(recipe.upgradeTargetTier())));
    }

    /**
     * Always ticks from zero for the recipe's full duration, so the core should not have ticked
     * before this call.
     */
    private static void tickToCompletion(
        RefiningCoreBlockEntity core, RefiningRecipe recipe
    ) {
        for (int tick = 0; tick < recipe.durationTicks(); tick++) {
            core.serverTick();
        }
    }

    /**
     * Returns the live stack from the container, not a copy. When the item is absent it returns
     * the empty stack, so callers test for emptiness.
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
     * Only the path of the registry id is returned and the namespace is dropped. An item with no
     * key gives an empty string, which matches none of the expected ids.
     */
    private static String pathOf(Item item) {
        ResourceLocation id = ForgeRegistries.ITEMS.getKey(item);
        return id == null ? "" : id.m_135815_();
    }

    /**
     * One expected ingredient: the item's registry path and its required count, checked in list
     * order.
     */
    private record IngredientExpectation(String itemId, int count) {
    }
}
