/*
 * Tests StorageBagMenu through the bag item's use call and through its search path. The first test
 * saves three slots and the main-hand stack, opens a LOW bag from the selected slot, and moves
 * items from the player part of the menu. It then reads back what the bag stored using
 * StorageBagItem.loadContainer. The second test stores an oversized written book in a HIGH bag and
 * captures the mirror entries that a stub SearchTransport receives while the gametest-server flag
 * is set. Each test puts back what it touched in finally, because the player and level are shared
 * through TestHost.
 */
package com.teldavo.cultivation.inventory;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.cultivation.ItemTier;
import com.teldavo.cultivation.item.StorageBagItem;
import com.teldavo.cultivation.registry.ModItems;
import host.Launcher;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraftforge.gametest.ForgeGameTestHooks;
import org.junit.jupiter.api.Test;

class StorageBagMenuTest {
    @Test
    void rightClickOpensTheBagAndQuickMovedItemsStayInIt() {
        Launcher host = TestHost.get();
        Inventory inv = host.player.m_150109_();
        // hand is the slot that will hold the bag. saved keeps copies of that slot and of slots 9
        // and 10, in that order, for finally.
        int hand = inv.f_35977_;
        ItemStack held = host.player.m_21120_(InteractionHand.MAIN_HAND);
        ItemStack[] saved = {inv.m_8020_(hand).m_41777_(), inv.m_8020_(9).m_41777_(), inv.m_8020_(10).m_41777_()};
        try {
            inv.m_6836_(9, new ItemStack(ModItems.DEMON_BONE.get(), 5));
            inv.m_6836_(10, new ItemStack(ModItems.STORAGE_BAG_MID.get()));
            // In the game the main hand is the selected hotbar slot: the same stack stands in both.
            ItemStack bag = new ItemStack(ModItems.STORAGE_BAG_LOW.get());
            inv.m_6836_(hand, bag);
            // The same bag object is put in both the slot and the main hand, so isFor and the
            // later slot check see one stack.
            host.player.m_21008_(InteractionHand.MAIN_HAND, bag);
            // Using the item opens the menu. The checks that follow confirm it belongs to this
            // exact stack, has 27 bag slots, and passes m_6875_ while the bag is in place.
            bag.m_41720_().m_7203_(host.level, host.player, InteractionHand.MAIN_HAND);
            StorageBagMenu menu = assertInstanceOf(StorageBagMenu.class, host.player.f_36096_);
            assertTrue(menu.isFor(bag));
            assertEquals(27, menu.bagSlotCount());
            assertTrue(menu.m_6875_(host.player));

            int bagSlots = menu.bagSlotCount();
            // Menu index bagSlots reaches inventory slot 9, and bagSlots + 1 reaches slot 10.
            // Moving from slot 9 returns a non-empty stack and empties it. Moving the MID bag from
            // slot 10 returns empty and leaves its one item where it was.
            assertFalse(menu.m_7648_(host.player, bagSlots).m_41619_());
            assertTrue(inv.m_8020_(9).m_41619_());
            assertTrue(menu.m_7648_(host.player, bagSlots + 1).m_41619_(), "a bag never goes into a bag");
            assertEquals(1, inv.m_8020_(10).m_41613_());
            // With 27 bag slots, index bagSlots + 27 + hand is the held bag's own slot; its
            // m_8010_ refuses the player.
            assertFalse(menu.m_38853_(bagSlots + 27 + hand).m_8010_(host.player), "the open bag's slot is locked");
            // The stored contents are read only after m_6915_, and the five moved bones are
            // expected in bag slot 0.
            host.player.m_6915_();

            SimpleContainer stored = StorageBagItem.loadContainer(bag, ItemTier.LOW);
            assertSame(ModItems.DEMON_BONE.get(), stored.m_8020_(0).m_41720_());
            assertEquals(5, stored.m_8020_(0).m_41613_());

            // Emptying the held slot makes m_6875_ return false, even though the menu is still the
            // open one.
            inv.m_6836_(hand, ItemStack.f_41583_);
            assertFalse(menu.m_6875_(host.player), "the menu closes once the bag leaves its slot");
        } finally {
            // Calls m_6915_ only if a menu other than f_36095_ is still open, then puts back the
            // three saved slots and the held stack.
            if (host.player.f_36096_ != host.player.f_36095_) host.player.m_6915_();
            inv.m_6836_(hand, saved[0]);
            host.player.m_21008_(InteractionHand.MAIN_HAND, held);
            inv.m_6836_(9, saved[1]);
            inv.m_6836_(10, saved[2]);
        }
    }

    @Test
    void aWrittenBookTooBigToMirrorKeepsItsTitleForSearch() {
        Launcher host = TestHost.get();
        ItemStack book = new ItemStack(Items.f_42615_);
        book.m_41784_().m_128359_("title", "Dao Scripture");
        // A 40,000-character filler tag makes the stack too large to mirror whole, while the title
        // tag stays on it.
        book.m_41784_().m_128359_("filler", "z".repeat(40_000));
        ItemStack bag = new ItemStack(ModItems.STORAGE_BAG_HIGH.get());
        SimpleContainer contents = StorageBagItem.loadContainer(bag, ItemTier.HIGH);
        contents.m_19173_(book);
        StorageBagItem.saveContainer(bag, contents);
        ItemStack saved = host.player.m_150109_().m_8020_(0).m_41777_();
        // The bag goes into slot 0, which matches the slot index given to the menu below.
        host.player.m_150109_().m_6836_(0, bag);
        List<StorageBagMenu.MirrorEntry> sent = new ArrayList<>();
        // The flag is turned on only inside try and turned off in finally, so it can't carry over
        // into other tests.
        ForgeGameTestHooks.setGametestServer(true);
        try {
            StorageBagMenu menu = new StorageBagMenu(5, host.player.m_150109_(), bag, 0, ItemTier.HIGH);
            // The stub collects every mirror entry and ignores filter acknowledgements, so the
            // test can read what would have been sent without a client.
            menu.setSearchTransportForGameTest(new StorageBagMenu.SearchTransport() {
                public void sendMirror(StorageBagMenu m, int revision, boolean reset, boolean complete,
                        List<StorageBagMenu.MirrorEntry> entries) {
                    sent.addAll(entries);
                }

                public void sendFilterAck(StorageBagMenu m, int requestId, boolean active, int rowOffset, int[] indices) {
                }
            });
            // A SUBSCRIBE with row offset 0, no indices and the level's m_46467_ value must send
            // at least one entry. The first entry's hover name must still be the book's title.
            menu.handleSearch(StorageBagMenu.SearchOp.SUBSCRIBE, 0, false, new int[0], host.level.m_46467_());
            assertEquals("Dao Scripture", sent.get(0).stack().m_41786_().getString());
        } finally {
            ForgeGameTestHooks.setGametestServer(false);
            host.player.m_150109_().m_6836_(0, saved);
        }
    }
}
