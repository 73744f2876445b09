/*
 * Checks artifact upgrades and outputs on a refining core. An upgrade refuses a stack of two
 * blades and accepts one, keeps that blade in a saved escrow, and after a reload and a failed run
 * puts it back in slot 0 with its BloodValue tag. Other tests show an upgrade leaves blood in
 * auxiliary slot 7 untouched, and a 65-item run spreads its output over the output slots. The last
 * test shows that a failed upgrade with no free slot keeps the blade in escrow while the world
 * refuses to spawn its drop. It drops the blade exactly once when the world allows it.
 */
package com.teldavo.cultivation.block.refining;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.cultivation.refining.RefiningRecipe;
import com.teldavo.cultivation.cultivation.refining.RefiningRecipes;
import com.teldavo.cultivation.registry.ModBlocks;
import com.teldavo.cultivation.registry.ModItems;
import host.Launcher;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.common.MinecraftForge;
import org.junit.jupiter.api.Test;

/** An artifact upgrade raises exactly one blade, keeps it in escrow across a save, and gives it back to the inputs when it fails. */
class RefiningCoreBlockEntityTest {
    @Test
    void anUpgradeTakesOneBladeHoldsItThroughASaveAndAFailedOneReturnsItToTheInputs() {
        Launcher host = TestHost.get();
        BlockPos pos = new BlockPos(64080, 64, 20);
        try {
            host.level.m_7731_(pos, ModBlocks.REFINING_CORE.get().m_49966_(), 3);
            RefiningCoreBlockEntity core = (RefiningCoreBlockEntity) host.level.m_7702_(pos);
            RefiningRecipe recipe = RefiningRecipes.byId(host.level, "refining_upgrade/bloodthirst_blade_to_high").orElseThrow();
            SimpleContainer io = core.getIoContainer();
            ItemStack blade = new ItemStack(recipe.upgradeSourceItem(), 2);
            // BloodValue 91 on the blade is checked after the failed run to prove the same blade
            // came back with its tag intact.
            blade.m_41784_().m_128356_("BloodValue", 91L);
            io.m_6836_(0, blade);
            io.m_6836_(1, recipe.ingredientList().get(1).ingredient().m_43908_()[0].m_255036_(recipe.ingredientList().get(1).count()));
            // The blade slot holds 2, and an upgrade needs exactly one artifact, so this start
            // must be refused and leave both blades in place.
            assertEquals(RefiningCoreBlockEntity.StartRefiningResult.INSUFFICIENT_MATERIALS, core.tryStartRefining(recipe, 1, () -> -1, null),
                    "a stack of two blades is not one artifact");
            assertEquals(2, io.m_8020_(0).m_41613_());

            // Cuts the stack to 1, after which the same start is accepted.
            io.m_8020_(0).m_41764_(1);
            assertEquals(RefiningCoreBlockEntity.StartRefiningResult.SUCCESS, core.tryStartRefining(recipe, 1, () -> -1, null));
            CompoundTag saved = core.m_187480_();
            assertTrue(saved.m_128441_("craftingUpgradeEscrow"), "the blade waits in the saved escrow");
            core.takeUpgradeEscrowForDrop();
            // The copy is a new entity given the level and the saved tag, so anything it returns
            // has passed through the save.
            RefiningCoreBlockEntity reloaded = new RefiningCoreBlockEntity(pos, host.level.m_8055_(pos));
            reloaded.m_142339_(host.level);
            reloaded.m_142466_(saved);
            for (int tick = 0; tick < reloaded.getCraftingTotalTicks(); tick++) reloaded.serverTick();

            ItemStack back = reloaded.getIoContainer().m_8020_(0);
            assertSame(recipe.upgradeSourceItem(), back.m_41720_(), "the failed upgrade gives the blade back to the inputs");
            assertEquals(91L, back.m_41784_().m_128454_("BloodValue"));
            // Slot INPUT_SLOTS is the first slot after the inputs. It being empty means the failed
            // upgrade produced nothing there.
            assertTrue(reloaded.getIoContainer().m_8020_(RefiningCoreBlockEntity.INPUT_SLOTS).m_41619_(), "nothing is made");
            assertTrue(reloaded.getIoContainer().m_8020_(1).m_41619_(), "the stones are spent");
        } finally {
            host.level.m_7731_(pos, Blocks.f_50016_.m_49966_(), 3);
        }
    }
    @Test
    void aPlayersUpgradeStartsWhileBloodWaitsInAnAuxiliarySlot() {
        Launcher host = TestHost.get();
        BlockPos pos = new BlockPos(192_000, 64, 20);
        try {
            host.level.m_7731_(pos, ModBlocks.REFINING_CORE.get().m_49966_(), 3);
            RefiningCoreBlockEntity core = (RefiningCoreBlockEntity) host.level.m_7702_(pos);
            RefiningRecipe recipe = RefiningRecipes.byId(host.level, "refining_upgrade/bloodthirst_blade_to_mid").orElseThrow();
            core.setCurrentQi(recipe.qiCostPerItem());
            SimpleContainer io = core.getIoContainer();
            io.m_6836_(0, new ItemStack(recipe.upgradeSourceItem()));
            io.m_6836_(1, recipe.ingredientList().get(1).ingredient().m_43908_()[0].m_255036_(recipe.ingredientList().get(1).count()));
            io.m_6836_(7, new ItemStack(ModItems.IMMORTAL_BLOOD_ESSENCE.get(), 16));
            // Slot 7 is one of the auxiliary slots. The upgrade must start without touching its 16
            // blood essence.
            assertEquals(RefiningCoreBlockEntity.StartRefiningResult.SUCCESS, core.tryStartRefining(recipe, 1, () -> 1, null));
            assertEquals(16, io.m_8020_(7).m_41613_(), "the auxiliary blood is left alone");
        } finally {
            host.level.m_7731_(pos, Blocks.f_50016_.m_49966_(), 3);
        }
    }

    @Test
    void aRunOfMoreThanAStackFillsTheNextOutputSlot() {
        Launcher host = TestHost.get();
        BlockPos pos = new BlockPos(64080, 64, 60);
        try {
            host.level.m_7731_(pos, ModBlocks.REFINING_CORE.get().m_49966_(), 3);
            RefiningCoreBlockEntity core = (RefiningCoreBlockEntity) host.level.m_7702_(pos);
            RefiningRecipe iron = RefiningRecipes.byId(host.level, "refined_iron").orElseThrow();
            SimpleContainer io = core.getIoContainer();
            // Iron is split 64 + 1 across slots 0 and 1, and stones 64 + 1 across slots 2 and 3,
            // so a run of 65 must draw on two slots of each.
            io.m_6836_(0, new ItemStack(Items.f_42416_, 64));
            io.m_6836_(1, new ItemStack(Items.f_42416_, 1));
            io.m_6836_(2, new ItemStack(ModItems.LOW_SPIRIT_STONE.get(), 64));
            io.m_6836_(3, new ItemStack(ModItems.LOW_SPIRIT_STONE.get(), 1));
            assertEquals(RefiningCoreBlockEntity.StartRefiningResult.SUCCESS, core.tryStartRefining(iron, 65, () -> 0, null));
            // Ticks until crafting ends, capped at 100000 so a stuck run fails the count instead
            // of looping forever.
            for (int tick = 0; tick < 100_000 && core.isCrafting(); tick++) core.serverTick();
            int made = 0;
            // Sums refined iron over every slot from INPUT_SLOTS up to CONTAINER_SIZE - 1. The 65
            // may land in any mix of output slots.
            for (int slot = RefiningCoreBlockEntity.INPUT_SLOTS; slot < RefiningCoreBlockEntity.CONTAINER_SIZE; slot++) {
                if (io.m_8020_(slot).m_150930_(ModItems.REFINED_IRON.get())) made += io.m_8020_(slot).m_41613_();
            }
            assertEquals(65, made, "all 65 paid for come out");
        } finally {
            host.level.m_7731_(pos, Blocks.f_50016_.m_49966_(), 3);
        }
    }

    /** Cancels the level joining of one item. */
    public static final class RefuseJoin {
        /**
         * The only item whose drops are cancelled. Drops of every other item still join the level.
         */
        private final net.minecraft.world.item.Item item;

        RefuseJoin(net.minecraft.world.item.Item item) {
            this.item = item;
        }

        @net.minecraftforge.eventbus.api.SubscribeEvent
        public void onJoin(net.minecraftforge.event.entity.EntityJoinLevelEvent event) {
            // Only item entities whose stack matches the chosen item are cancelled.
            if (event.getEntity() instanceof ItemEntity drop && drop.m_32055_().m_150930_(item)) event.setCanceled(true);
        }
    }

    @Test
    void aFailedUpgradeWithNoRoomDropsTheBladeAndWaitsWhileTheWorldRefusesTheDrop() {
        Launcher host = TestHost.get();
        BlockPos pos = new BlockPos(64080, 64, 40);
        RefiningRecipe recipe = RefiningRecipes.byId(host.level, "refining_upgrade/bloodthirst_blade_to_high").orElseThrow();
        RefuseJoin refuse = new RefuseJoin(recipe.upgradeSourceItem());
        // Grows the block's box by 2 on every side, the area searched for the dropped blade and
        // cleared afterwards.
        AABB around = new AABB(pos).m_82400_(2.0D);
        try {
            host.level.m_7731_(pos, ModBlocks.REFINING_CORE.get().m_49966_(), 3);
            RefiningCoreBlockEntity core = (RefiningCoreBlockEntity) host.level.m_7702_(pos);
            SimpleContainer io = core.getIoContainer();
            io.m_6836_(0, new ItemStack(recipe.upgradeSourceItem()));
            io.m_6836_(1, recipe.ingredientList().get(1).ingredient().m_43908_()[0].m_255036_(recipe.ingredientList().get(1).count()));
            assertEquals(RefiningCoreBlockEntity.StartRefiningResult.SUCCESS, core.tryStartRefining(recipe, 1, () -> -1, null));
            // The inclusive bound fills slots 0 through INPUT_SLOTS, covering every input and the
            // first output slot, so the failed blade has no slot to go back into.
            for (int slot = 0; slot <= RefiningCoreBlockEntity.INPUT_SLOTS; slot++) io.m_6836_(slot, new ItemStack(Items.f_41829_));
            // The listener is on the bus only during the run. The inner finally removes it even if
            // ticking throws, so later tests can spawn blades.
            MinecraftForge.EVENT_BUS.register(refuse);
            try {
                for (int tick = 0; tick < core.getCraftingTotalTicks(); tick++) core.serverTick();
            } finally {
                MinecraftForge.EVENT_BUS.unregister(refuse);
            }
            // While the drop is refused, the run does not finish and the blade stays in the saved
            // escrow rather than being lost.
            assertTrue(core.isCrafting() && core.m_187480_().m_128441_("craftingUpgradeEscrow"), "the blade stays in escrow");
            // One tick with the listener gone lets the drop succeed, and exactly one blade entity
            // must then be near the core.
            core.serverTick();
            assertFalse(core.isCrafting());
            assertEquals(1, host.level.m_45976_(ItemEntity.class, around).stream().filter(e -> e.m_32055_().m_150930_(recipe.upgradeSourceItem())).count());
        } finally {
            host.level.m_45976_(ItemEntity.class, around).forEach(ItemEntity::m_146870_);
            host.level.m_7731_(pos, Blocks.f_50016_.m_49966_(), 3);
        }
    }
}
