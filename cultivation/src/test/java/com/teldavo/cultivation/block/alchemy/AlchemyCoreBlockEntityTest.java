/*
 * Tests when an alchemy core agrees to begin a batch and how a finished batch waits before
 * delivering. tryBeginCrafting takes the recipe, a batch count, a precomputed AlchemyBatchResult,
 * a Qi cost and an optional player UUID. One overload also takes a claimed tier-up chance. A
 * refusal must leave ingredients, catalyst and Qi untouched. In these tests io slots 0 and 1 hold
 * ingredients, slots 6 to 11 take pills and slot 12 seats the demon-core catalyst. Finished
 * batches are advanced by calling serverTick directly. They must hold their pills while the player
 * is offline or the outputs are full, then deliver the tier fixed at the start.
 */
package com.teldavo.cultivation.block.alchemy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.cultivation.alchemy.AlchemyBatchResult;
import com.teldavo.cultivation.cultivation.alchemy.AlchemyCatalystRules;
import com.teldavo.cultivation.cultivation.alchemy.AlchemyRecipe;
import com.teldavo.cultivation.cultivation.alchemy.AlchemyRecipes;
import com.teldavo.cultivation.cultivation.alchemy.PillTier;
import com.teldavo.cultivation.inventory.AlchemyMenu;
import com.teldavo.cultivation.registry.ModBlocks;
import com.teldavo.cultivation.registry.ModItems;
import host.Launcher;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import org.junit.jupiter.api.Test;

/** An alchemy batch starts only when the furnace can back it: room for any outcome, a catalyst for the chance it claims. */
class AlchemyCoreBlockEntityTest {
    @Test
    void aStartTheOutputsOrTheCatalystCannotBackTakesNothingAndShiftClickedCoresOnlySeekTheCatalystSlot() {
        Launcher host = TestHost.get();
        BlockPos pos = new BlockPos(64060, 64, 20);
        try {
            host.level.m_7731_(pos, ModBlocks.ALCHEMY_CORE.get().m_49966_(), 3);
            AlchemyCoreBlockEntity core = (AlchemyCoreBlockEntity) host.level.m_7702_(pos);
            AlchemyRecipe recipe = AlchemyRecipes.byId(host.level, "qi_recovery").orElseThrow();
            SimpleContainer io = core.getIoContainer();
            io.m_6836_(0, new ItemStack(ModItems.SPIRIT_GATHERING_FLOWER.get(), 2));
            io.m_6836_(1, new ItemStack(ModItems.CLEAR_HEART_ORCHID.get(), 2));
            // Fills outputs 7 to 11, leaving slot 6 as the only free output slot.
            for (int slot = 7; slot < 12; slot++) io.m_6836_(slot, new ItemStack(Items.f_42415_));
            core.setCurrentQi(100L);
            // ofCounts takes the batch size, five per-tier pill counts and a last value left at 0
            // here; index 0 is the LOW tier, as the last test confirms, so oneLow is one LOW pill.
            AlchemyBatchResult oneLow = AlchemyBatchResult.ofCounts(1, new int[]{1, 0, 0, 0, 0}, 0);
            AlchemyBatchResult twoLow = AlchemyBatchResult.ofCounts(2, new int[]{2, 0, 0, 0, 0}, 0);
            // This attempt is refused, and the two asserts after it show the refusal took nothing:
            // the flower stack stays at 2 and Qi stays at 100.
            assertFalse(core.tryBeginCrafting(recipe, 2, twoLow, 20L, null), "one free output slot cannot hold two pills of two tiers");
            assertEquals(2, io.m_8020_(0).m_41613_());
            assertEquals(100L, core.getCurrentQi());

            // Empties the output slots so that only the catalyst decides the next two attempts.
            for (int slot = 7; slot < 12; slot++) io.m_6836_(slot, ItemStack.f_41583_);
            Item weak = ModItems.DEMON_CORES.get(Realm.QI_REFINING).get();
            io.m_6836_(12, new ItemStack(weak, 2));
            // The chance a TRUE_IMMORTAL core would back, claimed while only QI_REFINING cores sit
            // in the seat.
            double claimed = AlchemyCatalystRules.tierUpBonusForRealm(Realm.TRUE_IMMORTAL);
            // Refused with the seated count still 2; the same batch claiming the seated core's own
            // realm then succeeds, using one core (2 to 1) and the 10 Qi cost (100 to 90).
            assertFalse(core.tryBeginCrafting(recipe, 1, oneLow, 10L, null, claimed), "a weak core cannot back that chance");
            assertEquals(2, io.m_8020_(12).m_41613_());
            assertTrue(core.tryBeginCrafting(recipe, 1, oneLow, 10L, null, AlchemyCatalystRules.tierUpBonusForRealm(Realm.QI_REFINING)));
            assertEquals(1, io.m_8020_(12).m_41613_());
            assertEquals(90L, core.getCurrentQi());

            AlchemyMenu menu = new AlchemyMenu(1, host.player.m_150109_(), pos);
            // Three strong cores in player inventory slot 9, while the catalyst seat already holds
            // a weak core.
            host.player.m_150109_().m_6836_(9, new ItemStack(ModItems.DEMON_CORES.get(Realm.TRUE_IMMORTAL).get(), 3));
            // Menu slot 13 reaches inventory slot 9, as the counts below show: a second quick-move
            // moves the three weak cores there onto the seat, 1 + 3 = 4.
            menu.m_150399_(13, 0, ClickType.QUICK_MOVE, host.player);
            assertEquals(3, host.player.m_150109_().m_8020_(9).m_41613_(), "the seat holds another core, so this one stays");
            // A core that the seat refuses must not spill into ingredient slot 2 either.
            assertTrue(io.m_8020_(2).m_41619_(), "and never falls into an ingredient slot");
            host.player.m_150109_().m_6836_(9, new ItemStack(weak, 3));
            menu.m_150399_(13, 0, ClickType.QUICK_MOVE, host.player);
            // Same-kind cores stack onto the seated one, giving the count of 4 checked next.
            assertSame(weak, io.m_8020_(12).m_41720_());
            assertEquals(4, io.m_8020_(12).m_41613_());
        } finally {
            host.level.m_7731_(pos, Blocks.f_50016_.m_49966_(), 3);
        }
    }
    @Test
    void aFinishedBatchWaitsForItsOfflinePlayerAndMakesThePillsFixedAtItsStart() {
        Launcher host = TestHost.get();
        BlockPos pos = new BlockPos(64060, 64, 40);
        try {
            host.level.m_7731_(pos, ModBlocks.ALCHEMY_CORE.get().m_49966_(), 3);
            AlchemyCoreBlockEntity core = (AlchemyCoreBlockEntity) host.level.m_7702_(pos);
            AlchemyRecipe recipe = AlchemyRecipes.byId(host.level, "qi_recovery").orElseThrow();
            core.getIoContainer().m_6836_(0, new ItemStack(ModItems.SPIRIT_GATHERING_FLOWER.get()));
            core.getIoContainer().m_6836_(1, new ItemStack(ModItems.CLEAR_HEART_ORCHID.get()));
            core.setCurrentQi(10L);
            // A random UUID matches no player on the host, so the batch belongs to an offline
            // player; the counts {0, 1, 0, 0, 0} fix one MID pill at the start.
            assertTrue(core.tryBeginCrafting(recipe, 1, AlchemyBatchResult.ofCounts(1, new int[]{0, 1, 0, 0, 0}, 0), 10L, UUID.randomUUID()));
            // Five ticks past the batch length, so the batch has surely run its full time.
            for (int tick = 0; tick < core.getCraftingTotalTicks() + 5; tick++) core.serverTick();
            assertTrue(core.isCrafting() && core.getIoContainer().m_8020_(6).m_41619_(), "the player is offline: the batch waits");

            // The saved tag marks the output as blocked; the player UUID is then removed and the
            // recipe id pointed at one that does not exist before reloading.
            CompoundTag saved = core.m_187480_();
            assertTrue(saved.m_128471_("craftingOutputBlocked"));
            saved.m_128473_("craftingPlayerUuid");
            saved.m_128359_("craftingRecipeId", "teldavo_cultivation:no_such_recipe");
            core.m_142466_(saved);
            // With no player tied to the batch, one tick is enough to deliver it.
            core.serverTick();
            assertFalse(core.isCrafting());
            // The pill comes from the tier stored at the start, so the missing recipe id does not
            // lose it.
            assertSame(recipe.outputs().get(PillTier.MID), core.getIoContainer().m_8020_(6).m_41720_(),
                    "the pill fixed at the start, though the recipe is gone");
        } finally {
            host.level.m_7731_(pos, Blocks.f_50016_.m_49966_(), 3);
        }
    }

    @Test
    void aFinishedBatchWaitsWhileItsOutputSlotsAreFilledMeanwhile() {
        Launcher host = TestHost.get();
        BlockPos pos = new BlockPos(64060, 64, 60);
        try {
            host.level.m_7731_(pos, ModBlocks.ALCHEMY_CORE.get().m_49966_(), 3);
            AlchemyCoreBlockEntity core = (AlchemyCoreBlockEntity) host.level.m_7702_(pos);
            AlchemyRecipe recipe = AlchemyRecipes.byId(host.level, "qi_recovery").orElseThrow();
            SimpleContainer io = core.getIoContainer();
            io.m_6836_(0, new ItemStack(ModItems.SPIRIT_GATHERING_FLOWER.get()));
            io.m_6836_(1, new ItemStack(ModItems.CLEAR_HEART_ORCHID.get()));
            core.setCurrentQi(10L);
            // A null player means no offline wait applies, so only output room can hold the batch
            // back.
            assertTrue(core.tryBeginCrafting(recipe, 1, AlchemyBatchResult.ofCounts(1, new int[]{1, 0, 0, 0, 0}, 0), 10L, null));
            // All six output slots, 6 to 11, are filled after the start, so the finished pill has
            // nowhere to go.
            for (int slot = 6; slot < 12; slot++) io.m_6836_(slot, new ItemStack(Items.f_42415_));
            for (int tick = 0; tick < core.getCraftingTotalTicks() + 5; tick++) core.serverTick();
            assertTrue(core.isCrafting(), "no room for the pill: the batch waits");
            // Freeing slot 9 alone is enough: the pill lands there although slots 6 to 8 are still
            // full.
            io.m_6836_(9, ItemStack.f_41583_);
            core.serverTick();
            assertFalse(core.isCrafting());
            assertSame(recipe.outputs().get(PillTier.LOW), io.m_8020_(9).m_41720_());
        } finally {
            host.level.m_7731_(pos, Blocks.f_50016_.m_49966_(), 3);
        }
    }
}
