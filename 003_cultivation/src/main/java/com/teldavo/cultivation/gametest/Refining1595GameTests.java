/*
 * Game tests for the refining core, each run on its own freshly placed core with 10,000 qi. Every
 * test fills the core's IO container by slot index, calls the start, tick, save/load or menu
 * methods directly, checks the result and ends in the same call. Slot layout as the tests use it:
 * 0 holds the item being worked, 1 and up hold materials, 6 is output, 7 to 9 are auxiliary blood
 * slots. Start methods take a supplier as their random roll, so each outcome is fixed in advance.
 */
package com.teldavo.cultivation.gametest;

import com.mojang.authlib.GameProfile;
import com.teldavo.cultivation.block.refining.RefiningCoreBlockEntity;
import com.teldavo.cultivation.cultivation.ItemTier;
import com.teldavo.cultivation.cultivation.refining.ArtifactUpgradeRegistry;
import com.teldavo.cultivation.cultivation.refining.RefinementBlood;
import com.teldavo.cultivation.cultivation.refining.RefinementData;
import com.teldavo.cultivation.cultivation.refining.RefinementMaterials;
import com.teldavo.cultivation.cultivation.refining.RefinementPlan;
import com.teldavo.cultivation.cultivation.refining.RefiningIntent;
import com.teldavo.cultivation.cultivation.refining.RefiningRecipe;
import com.teldavo.cultivation.cultivation.refining.RefiningRecipes;
import com.teldavo.cultivation.inventory.RefiningMenu;
import com.teldavo.cultivation.registry.ModBlocks;
import com.teldavo.cultivation.registry.ModItems;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraftforge.common.util.FakePlayer;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

@GameTestHolder("teldavo_cultivation")
@PrefixGameTestTemplate(false)
public final class Refining1595GameTests {
    /**
     * Places a refining core at relative (1, 2, 1), reads back its block entity and stocks it with
     * 10,000 qi. Every test calls this first.
     */
    private static RefiningCoreBlockEntity core(GameTestHelper helper) {
        helper.m_177245_(new BlockPos(1, 2, 1), ModBlocks.REFINING_CORE.get());
        var blockEntity = helper.m_177347_(new BlockPos(1, 2, 1));
        var core = (RefiningCoreBlockEntity) blockEntity;
        core.setCurrentQi(10_000L);
        return core;
    }

    /**
     * Looks the bloodthirst blade upgrade recipe up by id. orElseThrow makes the test fail at once
     * if that recipe is not loaded.
     */
    private static RefiningRecipe upgrade(GameTestHelper helper) {
        return RefiningRecipes.byId(helper.m_177100_(),
                "teldavo_cultivation:refining_upgrade/bloodthirst_blade_to_mid").orElseThrow();
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty",
            m_177043_ = "refining1595", m_177042_ = 40)
    public static void refining1595Intent(GameTestHelper helper) {
        RefiningCoreBlockEntity core = core(helper);
        SimpleContainer io = core.getIoContainer();
        RefiningRecipe recipe = upgrade(helper);
        // Source item plus the target tier's stone, with no further ingredients: the intent must
        // find the upgrade recipe but offer no stone refinement.
        io.m_6836_(0, new ItemStack(recipe.upgradeSourceItem()));
        io.m_6836_(1, new ItemStack(ArtifactUpgradeRegistry.stoneForTarget(recipe.upgradeTargetTier()), 1));
        RefiningIntent intent = RefiningIntent.resolve(RefiningRecipes.all(helper.m_177100_()), io);
        helper.m_246336_(intent.recipe() == recipe && intent.refinement() == null,
            "Incomplete upgrade cannot silently refine");
        // The random supplier throws, so if the start rolled before rejecting, the test would fail
        // with that error rather than pass.
        helper.m_246336_(core.tryStartEquipmentRefinement(null, () -> {
            throw new AssertionError("Unexpected RNG");
        }) == RefiningCoreBlockEntity.StartRefiningResult.INSUFFICIENT_MATERIALS,
            "Forged refinement intent rejected");

        // Blood in main-grid slot 2 must still not unlock refinement while the upgrade recipe
        // claims these slots.
        io.m_6836_(2, new ItemStack(ModItems.HUMAN_BLOOD_ESSENCE.get()));
        helper.m_246336_(RefiningIntent.resolve(RefiningRecipes.all(helper.m_177100_()), io)
                .refinement() == null, "Legacy main-grid blood cannot bypass upgrade reservation");
        // Clears slot 2 and swaps the stone for refined gold, a plain material, which must select
        // refinement.
        io.m_6836_(2, ItemStack.f_41583_);
        io.m_6836_(1, new ItemStack(ModItems.REFINED_GOLD.get()));
        helper.m_246336_(RefiningIntent.resolve(RefiningRecipes.all(helper.m_177100_()), io)
                .refinement() != null, "Material selects refinement");
        // Any extra item that is not a material must void the refinement.
        io.m_6836_(2, new ItemStack(Items.f_42329_));
        helper.m_246336_(RefiningIntent.resolve(RefiningRecipes.all(helper.m_177100_()), io)
                .refinement() == null, "Mixed junk rejected");
        io.m_6836_(2, ItemStack.f_41583_);
        // The stone still works when the item in slot 0 has no upgrade recipe.
        io.m_6836_(0, new ItemStack(Items.f_42383_));
        io.m_6836_(1, new ItemStack(ArtifactUpgradeRegistry.stoneForTarget(ItemTier.MID)));
        helper.m_246336_(RefiningIntent.resolve(RefiningRecipes.all(helper.m_177100_()), io)
                .refinement() != null, "Non-upgrade gear still supports stone refinement");
        helper.m_177412_();
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty",
            m_177043_ = "refining1595", m_177042_ = 40)
    public static void refining1595AuxiliaryPayment(GameTestHelper helper) {
        RefiningCoreBlockEntity core = core(helper);
        SimpleContainer io = core.getIoContainer();
        ItemStack sword = new ItemStack(Items.f_42383_);
        // Refines the item 45 times with the same material to reach level 45, so the chance below
        // is checked at that level.
        for (int i = 0; i < 45; i++) sword = RefinementData.refine(sword,
                RefinementMaterials.get(new ItemStack(Items.f_42416_)));
        io.m_6836_(0, sword);
        io.m_6836_(1, new ItemStack(Items.f_42416_, 3));
        // Two human essences in slot 7 and one cultivator essence in slot 8. Both slots count,
        // giving the base chance plus 0.14.
        io.m_6836_(7, new ItemStack(ModItems.HUMAN_BLOOD_ESSENCE.get(), 2));
        io.m_6836_(8, new ItemStack(ModItems.CULTIVATOR_BLOOD_ESSENCE.get(), 1));

        helper.m_246336_(Math.abs(RefinementPlan.parseWithAuxiliary(io).chance()
            - (RefinementData.baseChance(45) + 0.14D)) < 0.000001D,
            "All auxiliary blood contributes");
        // A roll of 1.0 makes the attempt fail. The start must still succeed and take payment.
        helper.m_246336_(core.tryStartEquipmentRefinement(null, () -> 1.0D)
            == RefiningCoreBlockEntity.StartRefiningResult.SUCCESS, "Failure admitted");
        // Both blood slots are emptied whole, and the material stack drops from 3 to 2.
        helper.m_246336_(io.m_8020_(7).m_41619_() && io.m_8020_(8).m_41619_()
            && io.m_8020_(1).m_41613_() == 2, "Pay blood once and one material");
        // Saves the core and loads it back in the middle of the run, then ticks well past the run
        // so the failed item comes back.
        core.m_142466_(core.m_187480_());
        for (int i = 0; i < 200; i++) core.serverTick();
        helper.m_246336_(RefinementData.level(io.m_8020_(0)) == 45,
            "Failed gear restored unchanged after reload");
        helper.m_177412_();
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty",
            m_177043_ = "refining1595", m_177042_ = 40)
    public static void refining1595UpgradeLeavesBlood(GameTestHelper helper) {
        RefiningCoreBlockEntity core = core(helper);
        SimpleContainer io = core.getIoContainer();
        RefiningRecipe recipe = upgrade(helper);
        int slot = 0;
        // Fills slots 0, 1, 2 and on with the recipe's ingredients in list order.
        for (var entry : recipe.ingredientList()) io.m_6836_(slot++, new ItemStack(entry.item(),
            entry.count()));
        ItemStack blood = new ItemStack(ModItems.IMMORTAL_BLOOD_ESSENCE.get(), 16);
        // A custom tag and count of 16 make any change to the blood easy to see. The copy goes
        // into the slot, so the original stays the reference.
        blood.m_41784_().m_128405_("BloodAge", 12345);
        io.m_6836_(7, blood.m_41777_());
        // Asks for one craft, and the tier supplier returns MID.
        helper.m_246336_(core.tryStartRefining(recipe, 1, () -> ItemTier.MID.ordinal(), null)
            == RefiningCoreBlockEntity.StartRefiningResult.SUCCESS,
            "Upgrade with auxiliary blood admitted");
        // Ticks exactly the recipe's duration so the upgrade completes.
        for (int i = 0; i < recipe.durationTicks(); i++) core.serverTick();
        // The result lands in output slot 6, and slot 7 still matches the reference in item, count
        // and tag.
        helper.m_246336_(io.m_8020_(6).m_150930_(recipe.upgradeTargetItem())
            && ItemStack.m_41728_(blood, io.m_8020_(7)),
            "Upgrade leaves auxiliary NBT/count untouched");
        helper.m_177412_();
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty",
            m_177043_ = "refining1595", m_177042_ = 40)
    public static void refining1595Persistence(GameTestHelper helper) {
        RefiningCoreBlockEntity core = core(helper);
        SimpleContainer io = core.getIoContainer();
        io.m_6836_(6, new ItemStack(Items.f_42388_));
        // Saves and reloads with only slot 6 filled. The item must come back in slot 6, not move
        // into slot 7.
        var legacy = core.m_187480_();
        core.m_142466_(legacy);
        helper.m_246336_(io.m_8020_(6).m_150930_(Items.f_42388_) && io.m_8020_(7).m_41619_(),
            "Old output index remains 6");

        io.m_6836_(0, new ItemStack(Items.f_42383_));
        // Each pass refills slot 7 with 64 human blood and banks it into the item in slot 0. 100
        // passes times 64 gives the expected 6,400.
        for (int i = 0; i < 100; i++) {
            io.m_6836_(7, new ItemStack(ModItems.HUMAN_BLOOD_ESSENCE.get(), 64));
            RefinementBlood.deposit(io.m_8020_(0), io, 7, 10);
        }
        // Slot 9, the last auxiliary slot, must survive the reload with its count of 32.
        io.m_6836_(9, new ItemStack(ModItems.IMMORTAL_BLOOD_ESSENCE.get(), 32));
        core.m_142466_(core.m_187480_());
        helper.m_246336_(RefinementBlood.count(io.m_8020_(0)) == 6400L
            && io.m_8020_(9).m_41613_() == 32 && io.m_8020_(6).m_150930_(Items.f_42388_),
            "Bulk bank and all auxiliary slots persist independently of output");
        helper.m_177412_();
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty",
            m_177043_ = "refining1595", m_177042_ = 40)
    public static void refining1595MenuTransfer(GameTestHelper helper) {
        RefiningCoreBlockEntity core = core(helper);
        FakePlayer player = new FakePlayer(helper.m_177100_(),
            new GameProfile(UUID.randomUUID(), "Refining1595"));
        // The menu is bound to the core's position and the fake player's inventory.
        RefiningMenu menu = new RefiningMenu(1, player.m_150109_(), core.m_58899_());
        player.m_150109_().m_6836_(9, new ItemStack(ModItems.CULTIVATOR_BLOOD_ESSENCE.get(), 32));

        // Menu slot 10 shows player inventory slot 9, as this test relies on. Shift-moving blood
        // from it must fill auxiliary slot 7, not main slot 0.
        menu.m_7648_(player, 10);
        helper.m_246336_(core.getIoContainer().m_8020_(7).m_41613_() == 32
            && core.getIoContainer().m_8020_(0).m_41619_(), "Shift blood goes to auxiliary");
        helper.m_246336_(!menu.m_38853_(7).m_5857_(new ItemStack(Items.f_42329_)),
            "Auxiliary rejects non-blood");
        // Shift-moving from auxiliary slot 7 returns all 32 essences to the player.
        menu.m_7648_(player, 7);
        helper.m_246336_(core.getIoContainer().m_8020_(7).m_41619_()
            && player.m_150109_().m_18947_(ModItems.CULTIVATOR_BLOOD_ESSENCE.get()) == 32,
            "Shift returns exact blood count");
        player.m_150109_().m_6836_(9, new ItemStack(Items.f_42383_));
        // Non-blood gear moved from the same player slot goes to main slot 0.
        menu.m_7648_(player, 10);
        helper.m_246336_(core.getIoContainer().m_8020_(0).m_150930_(Items.f_42383_),
            "Ordinary input routes to main grid");
        // An out-of-range index must return an empty stack and not throw.
        helper.m_246336_(menu.m_7648_(player, -1).m_41619_(), "Invalid slot is harmless");
        helper.m_177412_();
    }
}
