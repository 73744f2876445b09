/*
 * Game tests that check the bloodthirst blade refining chain on a running server. One test loads
 * the five recipe ids and checks each one's tier, preserve-NBT flag, Qi cost, ordered ingredients
 * and single output for every tier. The other three place a refining core in the test area and
 * fill its input container. They then call tryStartRefining, drive serverTick by hand and read
 * output slot 6. Together they pin down which consumed stack's tag reaches the output, that the
 * in-flight input tag survives being written to a tag and read into a fresh core, and that a
 * spirit lock rejects a start without spending Qi or touching inputs. placeCore and assertRecipe
 * are shared helpers, and no state is shared between tests.
 */
package com.teldavo.cultivation.gametest;

import com.mojang.authlib.GameProfile;
import com.teldavo.cultivation.block.refining.RefiningCoreBlockEntity;
import com.teldavo.cultivation.cultivation.ItemTier;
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

/**
 * The tests are grouped under the mod's namespace, and the prefix setting makes the template name
 * below be used as written, without the class name in front.
 */
@GameTestHolder("teldavo_cultivation")
@PrefixGameTestTemplate(false)
public final class BloodthirstRefiningGameTests {
    /**
     * Holds only static test methods, so it is never instantiated.
     */
    private BloodthirstRefiningGameTests() {
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177042_ = 40)
    public static void bloodthirstUpgradeChainLoadsAsFiveFixedTierRecipes(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        // Every tier after LOW takes the previous blade as ingredient 0, the weapon whose tag the
        // later tests expect to be carried over. LOW is the only recipe expected to have
        // preserveInputNbt false.
        assertRecipe(helper, level, "bloodthirst_blade_low", ItemTier.LOW, false, 100, "bloodthirst_blade_low",
                List.of(new IngredientExpectation("mid_spirit_stone", 1), new IngredientExpectation("all_creatures_true_blood", 1)));
        assertRecipe(helper, level, "bloodthirst_blade_mid", ItemTier.MID, true, 500, "bloodthirst_blade_mid",
                List.of(new IngredientExpectation("bloodthirst_blade_low", 1), new IngredientExpectation("high_spirit_stone", 1), new IngredientExpectation("all_creatures_true_blood", 2)));
        assertRecipe(helper, level, "bloodthirst_blade_high", ItemTier.HIGH, true, 2500, "bloodthirst_blade_high",
                List.of(new IngredientExpectation("bloodthirst_blade_mid", 1), new IngredientExpectation("supreme_spirit_stone", 1), new IngredientExpectation("all_creatures_true_blood", 4)));
        assertRecipe(helper, level, "bloodthirst_blade_supreme", ItemTier.SUPREME, true, 10000, "bloodthirst_blade_supreme",
                List.of(new IngredientExpectation("bloodthirst_blade_high", 1), new IngredientExpectation("supreme_spirit_stone", 4), new IngredientExpectation("all_creatures_true_blood", 8)));
        assertRecipe(helper, level, "bloodthirst_demon_blade", ItemTier.IMMORTAL, true, 50000, "bloodthirst_demon_blade",
                List.of(new IngredientExpectation("bloodthirst_blade_supreme", 1), new IngredientExpectation("supreme_spirit_stone", 16), new IngredientExpectation("all_creatures_true_blood", 16)));
        helper.m_177412_();
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177042_ = 40)
    public static void upgradeInputNbtSurvivesCoreSaveLoadAndCompletion(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        // Stops the test with an AssertionError when the recipe id is not loaded, before any block
        // is placed.
        RefiningRecipe recipe = RefiningRecipes.byId(level, "bloodthirst_blade_mid")
                .orElseThrow(() -> new AssertionError("Missing bloodthirst_blade_mid recipe"));
        BlockPos corePos = helper.m_177449_(new BlockPos(4, 3, 4));
        RefiningCoreBlockEntity original = placeCore(helper, level, corePos);
        // 500 Qi matches one MID item at 500 per item exactly, so a successful start must leave 0.
        original.setCurrentQi(500L);

        SimpleContainer input = original.getIoContainer();
        // Ingredient 1 of the MID recipe is the spirit stone. Giving it a marker value different
        // from the weapon's lets the final checks tell whose tag reached the output.
        ItemStack taggedStackableCatalyst = new ItemStack(recipe.ingredientList().get(1).item());
        taggedStackableCatalyst.m_41784_().m_128359_("Blood01TestMarker", "wrong");
        input.m_6836_(0, taggedStackableCatalyst);
        input.m_6836_(1, new ItemStack(recipe.ingredientList().get(2).item(), 2));
        ItemStack upgradeWeapon = new ItemStack(recipe.ingredientList().get(0).item());
        upgradeWeapon.m_41784_().m_128356_("BloodValue", 73L);
        upgradeWeapon.m_41784_().m_128359_("Blood01TestMarker", "weapon");
        // The weapon sits in slot 5, after both catalysts, so the start is expected to find
        // ingredients by item rather than by slot order.
        input.m_6836_(5, upgradeWeapon);

        // Passes the recipe, a count of 1, a supplier returning -1 and no player id. The
        // spirit-lock test passes a player UUID in this last position.
        RefiningCoreBlockEntity.StartRefiningResult start = original.tryStartRefining(recipe, 1, () -> -1, null);
        helper.m_246336_(start == RefiningCoreBlockEntity.StartRefiningResult.SUCCESS,
                "Complete deterministic upgrade transaction should start");
        helper.m_246336_(original.getCurrentQi() == 0L,
                "Successful transaction should deduct the exact 500 Qi cost");
        // Checks input slots 0 to 5, including slots 2 to 4, which were never filled. Slot 6 is
        // the output and is read separately.
        for (int slot = 0; slot < 6; slot++) {
            helper.m_246336_(input.m_8020_(slot).m_41619_(),
                    "Normal upgrade should consume every required ingredient");
        }

        // Save mid-craft, then continue on a freshly loaded core
        for (int tick = 0; tick < 97; tick++) {
            original.serverTick();
        }
        // Only 97 of the 200 total ticks have run, so the craft is still in progress and the tag
        // must carry the detached input tag.
        CompoundTag saved = original.m_187480_();
        helper.m_246336_(saved.m_128441_("craftingPreservedInputTag"),
                "In-flight refining save should contain the detached input tag");

        // A new block entity for the same position and state gets the level and then the saved
        // tag. Anything the original core did not write into that tag is lost at this point.
        RefiningCoreBlockEntity reloaded = new RefiningCoreBlockEntity(corePos, level.m_8055_(corePos));
        reloaded.m_142339_(level);
        reloaded.m_142466_(saved);
        // Ticks resume at 97 and run through 199, giving 200 across both cores, the total that
        // getCraftingTotalTicks is checked against below.
        for (int tick = 97; tick < 200; tick++) {
            reloaded.serverTick();
        }

        ItemStack output = reloaded.getIoContainer().m_8020_(6);
        helper.m_246336_(!output.m_41619_(), "Reloaded core should finish the deterministic recipe");
        helper.m_246336_(output.m_150930_(recipe.outputs().get(ItemTier.MID)),
                "Fixed MID recipe should produce its MID output after reload");
        // BloodValue 73 and the "weapon" marker must both come from the slot-5 weapon and not from
        // the catalyst marked "wrong". BloodValue was written as a long, so it is read back as a
        // long.
        helper.m_246336_(output.m_41784_().m_128454_("BloodValue") == 73L,
                "Upgraded blade should retain its BloodValue tag");
        helper.m_246336_("weapon".equals(output.m_41784_().m_128461_("Blood01TestMarker")),
                "Upgraded blade should retain the source weapon marker");
        helper.m_246336_(!reloaded.isCrafting(),
                "Core must reset crafting state after completion");
        // After completion the counters go back to 0 ticks done out of a 200-tick total rather
        // than being zeroed together.
        helper.m_246336_(reloaded.getCraftingTicks() == 0 && reloaded.getCraftingTotalTicks() == 200,
                "Completed core must reset progress counters to the idle baseline");
        helper.m_246336_(!reloaded.m_187480_().m_128441_("craftingPreservedInputTag"),
                "Completed core must clear the transient preserved input tag");
        helper.m_177412_();
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177042_ = 40)
    public static void nbtNeverComesFromUnconsumedLaterWeapon(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        RefiningRecipe recipe = RefiningRecipes.byId(level, "bloodthirst_blade_mid")
                .orElseThrow(() -> new AssertionError("Missing bloodthirst_blade_mid recipe"));
        BlockPos corePos = helper.m_177449_(new BlockPos(4, 3, 4));
        RefiningCoreBlockEntity core = placeCore(helper, level, corePos);
        core.setCurrentQi(500L);

        SimpleContainer input = core.getIoContainer();
        // Both stacks are ingredient 0, but the recipe needs only one. The untagged copy is in the
        // earlier slot, so it is the one the start should consume.
        ItemStack consumedUntaggedWeapon = new ItemStack(recipe.ingredientList().get(0).item());
        input.m_6836_(0, consumedUntaggedWeapon);

        ItemStack unconsumedTaggedWeapon = new ItemStack(recipe.ingredientList().get(0).item());
        // Here BloodValue is stored as a double, so the check below reads it as a double.
        unconsumedTaggedWeapon.m_41784_().m_128347_("BloodValue", 91.0D);
        unconsumedTaggedWeapon.m_41784_().m_128359_("Blood01TestMarker", "unconsumed");
        input.m_6836_(1, unconsumedTaggedWeapon);

        ItemStack taggedCatalyst = new ItemStack(recipe.ingredientList().get(1).item());
        taggedCatalyst.m_41784_().m_128359_("Blood01TestMarker", "catalyst");
        input.m_6836_(2, taggedCatalyst);
        input.m_6836_(3, new ItemStack(recipe.ingredientList().get(2).item(), 2));

        RefiningCoreBlockEntity.StartRefiningResult start = core.tryStartRefining(recipe, 1, () -> -1, null);
        helper.m_246336_(start == RefiningCoreBlockEntity.StartRefiningResult.SUCCESS,
                "Dual-weapon transaction should still start deterministically");
        helper.m_246336_(input.m_8020_(0).m_41619_(),
                "Deduction should consume the earlier untagged weapon");
        // The later weapon must still equal the stack placed in slot 1, with a count of 1 and
        // BloodValue 91.0, proving the start took exactly one weapon.
        helper.m_246336_(ItemStack.m_150942_(input.m_8020_(1), unconsumedTaggedWeapon)
                        && input.m_8020_(1).m_41613_() == 1
                        && input.m_8020_(1).m_41784_().m_128459_("BloodValue") == 91.0D,
                "The later tagged weapon must remain untouched in the input container");
        helper.m_246336_(input.m_8020_(2).m_41619_() && input.m_8020_(3).m_41619_(),
                "Required catalysts should still be consumed normally");

        // A single 200-tick run with no save covers the whole craft.
        for (int tick = 0; tick < 200; tick++) {
            core.serverTick();
        }
        ItemStack output = core.getIoContainer().m_8020_(6);
        helper.m_246336_(!output.m_41619_(), "Fixed recipe should still finish with no preserved tag");
        // The consumed weapon carried no tag, so the output must not pick up BloodValue from the
        // weapon left behind in slot 1.
        helper.m_246336_(!output.m_41782_() || !output.m_41784_().m_128441_("BloodValue"),
                "Output must not clone BloodValue from the unconsumed later weapon");
        helper.m_246336_(!output.m_41782_() || !"catalyst".equals(output.m_41784_().m_128461_("Blood01TestMarker")),
                "Output must never clone catalyst NBT");
        helper.m_177412_();
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177042_ = 40)
    public static void spiritLockedCoreRejectsTransactionWithoutMutation(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        RefiningRecipe recipe = RefiningRecipes.byId(level, "bloodthirst_blade_mid")
                .orElseThrow(() -> new AssertionError("Missing bloodthirst_blade_mid recipe"));
        BlockPos corePos = helper.m_177449_(new BlockPos(4, 3, 4));
        RefiningCoreBlockEntity core = placeCore(helper, level, corePos);
        core.setCurrentQi(500L);
        SimpleContainer input = core.getIoContainer();
        ItemStack weapon = new ItemStack(recipe.ingredientList().get(0).item());
        weapon.m_41784_().m_128347_("BloodValue", 64.0D);
        weapon.m_41784_().m_128359_("Blood01TestMarker", "locked-source");
        input.m_6836_(0, weapon);
        input.m_6836_(1, new ItemStack(recipe.ingredientList().get(1).item()));
        input.m_6836_(2, new ItemStack(recipe.ingredientList().get(2).item(), 2));

        // Copies of all six input slots are taken before the lock so the rejection can be checked
        // slot by slot against the original contents.
        ItemStack[] before = new ItemStack[6];
        for (int slot = 0; slot < before.length; slot++) {
            before[slot] = input.m_8020_(slot).m_41777_();
        }

        ServerPlayer locker = FakePlayerFactory.get(level, new GameProfile(
                UUID.fromString("00000000-0000-0000-0000-000000001158"), "Blood01SpiritLock"));
        // The fake player stands three and a half blocks from the core along the z axis and faces
        // it, so castLock targets the core.
        locker.m_6034_(corePos.m_123341_() + 0.5D, corePos.m_123342_() + 0.5D, corePos.m_123343_() - 3.5D);
        locker.m_7618_(EntityAnchorArgument.Anchor.EYES, Vec3.m_82512_(corePos));
        SpiritLockHandler.castLock(locker);
        helper.m_246336_(SpiritLockHandler.isBlockLocked(level, corePos),
                "Fake player should lock the targeted refining core");

        // The locker's own UUID is passed, and the expected result is SPIRIT_LOCKED. The lock
        // therefore blocks even the player who cast it.
        RefiningCoreBlockEntity.StartRefiningResult lockedResult = core.tryStartRefining(recipe, 1, () -> -1, locker.m_20148_());
        helper.m_246336_(lockedResult == RefiningCoreBlockEntity.StartRefiningResult.SPIRIT_LOCKED,
                "Locked core should reject the refining transaction explicitly");
        // A rejected start must leave Qi at 500 and the core idle. The slot loop below covers the
        // items.
        helper.m_246336_(core.getCurrentQi() == 500L && !core.isCrafting(),
                "Locked rejection must not spend Qi or enter crafting state");
        for (int slot = 0; slot < before.length; slot++) {
            helper.m_246336_(ItemStack.m_41728_(before[slot], input.m_8020_(slot)),
                    "Locked rejection must not mutate input slot " + slot);
        }

        // The aim is set again before unlocking so castUnlock targets the same core position.
        locker.m_7618_(EntityAnchorArgument.Anchor.EYES, Vec3.m_82512_(corePos));
        SpiritLockHandler.castUnlock(locker);
        helper.m_246336_(!SpiritLockHandler.isBlockLocked(level, corePos),
                "Fake player should unlock the same targeted refining core");
        // The same recipe, count, supplier and player id are used, so unlocking is the only thing
        // that changed.
        RefiningCoreBlockEntity.StartRefiningResult unlockedResult = core.tryStartRefining(recipe, 1, () -> -1, locker.m_20148_());
        helper.m_246336_(unlockedResult == RefiningCoreBlockEntity.StartRefiningResult.SUCCESS,
                "The exact same transaction should commit after unlocking");
        // Qi falls from 500 to 0 and crafting starts in the same call.
        helper.m_246336_(core.getCurrentQi() == 0L && core.isCrafting(),
                "Unlocked transaction should atomically spend Qi and enter crafting state");
        for (int slot = 0; slot < 6; slot++) {
            helper.m_246336_(input.m_8020_(slot).m_41619_(),
                    "Unlocked transaction should consume required input slot " + slot);
        }
        CompoundTag inFlight = core.m_187480_();
        // While crafting, the tag holds the consumed weapon's BloodValue 64.0 and marker under the
        // preserved-input key.
        CompoundTag preserved = inFlight.m_128469_("craftingPreservedInputTag");
        helper.m_246336_(preserved.m_128459_("BloodValue") == 64.0D
                        && "locked-source".equals(preserved.m_128461_("Blood01TestMarker")),
                "Successful unlocked transaction should persist the consumed weapon NBT");
        for (int tick = 0; tick < 200; tick++) {
            core.serverTick();
        }

        ItemStack output = core.getIoContainer().m_8020_(6);
        // After the full 200 ticks the output blade carries the same two values from the preserved
        // tag.
        helper.m_246336_(output.m_41784_().m_128459_("BloodValue") == 64.0D
                        && "locked-source".equals(output.m_41784_().m_128461_("Blood01TestMarker")),
                "Unlocked transaction should carry the consumed weapon NBT into the output blade");
        helper.m_177412_();
    }

    /**
     * Places a refining core block at an absolute position and returns its block entity. The type
     * is checked before the cast.
     */
    private static RefiningCoreBlockEntity placeCore(GameTestHelper helper, ServerLevel level, BlockPos corePos) {
        level.m_7731_(corePos, ModBlocks.REFINING_CORE.get().m_49966_(), 3);
        helper.m_246336_(level.m_7702_(corePos) instanceof RefiningCoreBlockEntity,
                "Expected refining core block entity");
        return (RefiningCoreBlockEntity) level.m_7702_(corePos);
    }

    /**
     * Compares one loaded recipe with the expected values: fixed tier, preserve flag, Qi per item,
     * ingredient count, then each ingredient's item path and count in order. The order matters
     * because the refining tests pick ingredients by index. Finally it requires every ItemTier
     * output to be the same expected item.
     */
    private static void assertRecipe(GameTestHelper helper,
                                     ServerLevel level,
                                     String recipeId,
                                     ItemTier expectedTier,
                                     boolean expectedPreserveNbt,
                                     int expectedQi,
                                     String expectedOutput,
                                     List<IngredientExpectation> expectedIngredients) {
        RefiningRecipe recipe = RefiningRecipes.byId(level, recipeId)
                .orElseThrow(() -> new AssertionError("Missing refining recipe " + recipeId));
        helper.m_246336_(recipe.fixedResultTier() == expectedTier,
                recipeId + " should have fixed tier " + expectedTier.id());
        helper.m_246336_(recipe.preserveInputNbt() == expectedPreserveNbt,
                recipeId + " preserve_input_nbt contract mismatch");
        helper.m_246336_(recipe.qiCostPerItem() == expectedQi,
                recipeId + " Qi cost mismatch");
        helper.m_246336_(recipe.ingredientList().size() == expectedIngredients.size(),
                recipeId + " ingredient count mismatch");
        for (int index = 0; index < expectedIngredients.size(); index++) {
            RefiningRecipe.IngredientEntry actual = recipe.ingredientList().get(index);
            IngredientExpectation expected = expectedIngredients.get(index);
            helper.m_246336_(expected.itemId().equals(pathOf(actual.item())),
                    recipeId + " ingredient " + index + " item mismatch");
            helper.m_246336_(actual.count() == expected.count(),
                    recipeId + " ingredient " + index + " quantity mismatch");
        }
        // The same output id must appear for all tiers, so a recipe that varied its result by tier
        // would fail here.
        for (ItemTier tier : ItemTier.values()) {
            helper.m_246336_(expectedOutput.equals(pathOf(recipe.outputs().get(tier))),
                    recipeId + " should map every UI output slot to its deterministic result");
        }
    }

    /**
     * Returns only the registry path, without the namespace, to match the ids in
     * IngredientExpectation. It returns an empty string when the item has no registry key instead
     * of dereferencing null.
     */
    private static String pathOf(Item item) {
        ResourceLocation id = ForgeRegistries.ITEMS.getKey(item);
        return id == null ? "" : id.m_135815_();
    }

    /**
     * One expected ingredient: a registry path without namespace and the required stack count.
     */
    private record IngredientExpectation(String itemId, int count) {
    }
}
