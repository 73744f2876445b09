/*
 * Checks that an NPC eating a spirit stone moves the stone from its inventory into the offhand
 * rather than copying it, so inventory, held item and death-loot snapshot together count each
 * stone once. One test runs two eat-and-interrupt cycles with different Qi deficits. It then
 * plants a stone in the offhand that never came from the inventory and expects the return step to
 * drop it. Two count helpers total one item across a container or a list of stacks, and a finally
 * block disposes of the NPC on every exit.
 */
package com.teldavo.cultivation.gametest;

import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;
import com.teldavo.cultivation.registry.ModEntities;
import com.teldavo.cultivation.registry.ModItems;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

@GameTestHolder("teldavo_cultivation")
@PrefixGameTestTemplate(false)
public final class NpcSnackDupeGameTests {
    private static final String BATCH = "npcSnackDupeBatch";
    private static final String TEMPLATE = "sect_cleanup_empty";

    private NpcSnackDupeGameTests() {
    }

    @GameTest(
            templateNamespace = "teldavo_cultivation",
            m_177046_ = TEMPLATE,
            m_177043_ = BATCH,
            m_177042_ = 100,
            m_177047_ = 2L)
    public static void eatingMovesTheStoneAndDeathLootDeliversExactlyTheTradedCount(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        WanderingCultivatorEntity npc = ModEntities.WANDERING_CULTIVATOR.get().m_20615_(level);
        helper.m_246336_(npc != null, "The NPC fixture must be constructible");
        // Everything after construction sits inside the try, so the finally step runs even when a
        // check fails midway.
        try {
            BlockPos base = helper.m_177449_(new BlockPos(4, 2, 4));
            npc.m_7678_(base.m_123341_() + 0.5D, base.m_123342_(), base.m_123343_() + 0.5D, 0.0F, 0.0F);
            npc.setRealmForGameTest(Realm.QI_REFINING);
            npc.m_21557_(true);
            npc.makeEphemeralForGameTest();
            helper.m_246336_(level.m_7967_(npc), "The NPC fixture must enter the level");
            // The inventory is reset before stocking, so the totals below depend only on the
            // stones placed here.
            npc.m_35311_().m_6211_();
            Item supreme = ModItems.SUPREME_SPIRIT_STONE.get();
            Item low = ModItems.LOW_SPIRIT_STONE.get();
            // Slot 0 holds three supreme stones and slot 1 holds one low stone. Every count check
            // below relies on these totals, 3 and 1.
            npc.m_35311_().m_6836_(0, new ItemStack(supreme, 3));
            npc.m_35311_().m_6836_(1, new ItemStack(low, 1));
            npc.m_35311_().m_6596_();

            // Qi at 99 of 100 leaves a deficit of one, which the low stone is expected to cover.
            // Eating should therefore pick slot 1 over the larger supreme stack.
            npc.setCombatQiForGameTest(99L, 100L);
            npc.startEatingSpiritStoneForGameTest();
            ItemStack held = npc.m_21120_(InteractionHand.OFF_HAND);
            helper.m_246336_(npc.m_6117_() && held.m_41720_() == low && held.m_41613_() == 1,
                    "A deficit of one Qi must take out the low stone, not the supreme one; held=" + held);
            helper.m_246336_(npc.m_35311_().m_8020_(1).m_41619_()
                            && count(npc.m_35311_(), low) == 0,
                    "Taking a stone out must remove it from the inventory (move, not copy)");
            // The snapshot is taken mid-eat, with the low stone in the offhand and slot 1 empty.
            // It must still total 3 supreme and 1 low, so it has to include the held stone exactly
            // once.
            helper.m_246336_(count(npc.currentDeathLootSnapshot(), supreme) == 3
                            && count(npc.currentDeathLootSnapshot(), low) == 1,
                    "Mid-eat death loot must deliver every stone exactly once; snapshot="
                            + npc.currentDeathLootSnapshot());

            // Interrupt the eating and hand the held stone back.
            npc.m_5810_();
            // After the interruption the offhand must be empty and both totals must be back at 3
            // and 1. This shows the return neither loses nor duplicates the stone.
            npc.returnInProgressConsumableToInventoryForGameTest();
            helper.m_246336_(npc.m_21120_(InteractionHand.OFF_HAND).m_41619_()
                            && count(npc.m_35311_(), low) == 1
                            && count(npc.m_35311_(), supreme) == 3,
                    "An interrupted stone must return to the inventory intact");

            // Qi at 1 of 100000 leaves a deficit of 99999, too large for any single stone, so the
            // largest one is chosen. One supreme leaves the stack, the inventory drops from 3 to
            // 2, and the snapshot counts 2 + 1 = 3.
            npc.setCombatQiForGameTest(1L, 100_000L);
            npc.startEatingSpiritStoneForGameTest();
            helper.m_246336_(npc.m_21120_(InteractionHand.OFF_HAND).m_41720_() == supreme
                            && count(npc.m_35311_(), supreme) == 2,
                    "With no covering stone the largest one is taken out, and the inventory drops to two");
            helper.m_246336_(count(npc.currentDeathLootSnapshot(), supreme) == 3,
                    "Inventory two plus the held one must still be three, never four");

            npc.m_5810_();
            npc.returnInProgressConsumableToInventoryForGameTest();
            helper.m_246336_(npc.m_21120_(InteractionHand.OFF_HAND).m_41619_()
                            && count(npc.m_35311_(), supreme) == 3,
                    "The real interrupted stone must go back to the inventory (three again)");

            // A stone put straight into the offhand was never taken from the inventory,
            // so it must be discarded rather than added to it.
            npc.m_21008_(InteractionHand.OFF_HAND, new ItemStack(supreme, 1));
            // This stone was set directly while the inventory still held 3 supreme. A correct
            // return leaves 3, while a total of 4 would mean the return added a stone that was
            // never removed.
            npc.returnInProgressConsumableToInventoryForGameTest();
            helper.m_246336_(npc.m_21120_(InteractionHand.OFF_HAND).m_41619_()
                            && count(npc.m_35311_(), supreme) == 3,
                    "A legacy phantom stone in the offhand must be discarded, not minted into the inventory; supreme="
                            + count(npc.m_35311_(), supreme));
            helper.m_177412_();
        } finally {
            // Runs on every exit, including a failed check.
            npc.m_146870_();
        }
    }

    /**
     * Sums the stack sizes of every slot holding the item, so stacks split across slots add up. An
     * empty container gives 0.
     */
    private static int count(SimpleContainer inventory, Item item) {
        int total = 0;
        for (int i = 0; i < inventory.m_6643_(); i++) {
            ItemStack stack = inventory.m_8020_(i);
            if (stack.m_41720_() == item) {
                total += stack.m_41613_();
            }
        }
        return total;
    }

    /**
     * The same sum over a plain list, used on the death-loot snapshot. An empty list gives 0.
     */
    private static int count(List<ItemStack> stacks, Item item) {
        int total = 0;
        for (ItemStack stack : stacks) {
            if (stack.m_41720_() == item) {
                total += stack.m_41613_();
            }
        }
        return total;
    }
}
