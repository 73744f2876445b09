/*
 * Opens a supreme storage bag through the channel with sticks in content cell 0 and diamonds in
 * the first cell of row 8, placed past the visible window. It then records every single-slot
 * update the menu sends. A first check confirms that nothing goes out while the window is
 * unchanged. A scroll that brings row 8 into the bottom visible row must send the diamonds to
 * their window cell, send an empty stack to cell 0, and touch no slot outside the window.
 * Equipment data is saved to NBT and restored in finally.
 */
package com.teldavo.cultivation.network;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.ItemTier;
import com.teldavo.cultivation.inventory.StorageBagMenu;
import com.teldavo.cultivation.item.StorageBagItem;
import com.teldavo.cultivation.registry.ModItems;
import host.Launcher;
import java.util.HashMap;
import java.util.Map;
import net.minecraft.core.NonNullList;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerSynchronizer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import org.junit.jupiter.api.Test;

/** Scrolling the open bag resends the new window to the client: a stack from a hidden row reaches it, and a still scroll sends nothing. */
class StorageBagWindowResendTest {
    @Test
    void aScrollSendsTheCellsThatCameIntoViewAndNothingElse() {
        Launcher host = TestHost.get();
        CultivationData data = CultivationCapability.get(host.player).orElseThrow();
        CompoundTag saved = data.serializeNBT();
        try {
            host.player.m_6915_();
            ItemStack bag = new ItemStack(ModItems.STORAGE_BAG_SUPREME.get());
            // The contents are edited as a container and written back into the stack before the
            // bag is equipped, so the menu opens on them.
            SimpleContainer contents = StorageBagItem.loadContainer(bag, ItemTier.SUPREME);
            int cols = StorageBagItem.columsFor(ItemTier.SUPREME);
            contents.m_6836_(0, new ItemStack(Items.f_42594_, 3));
            // Index cols * 8 is the first cell of row 8, counting rows from 0.
            contents.m_6836_(cols * 8, new ItemStack(Items.f_42415_, 7));
            StorageBagItem.saveContainer(bag, contents);
            data.setEquipmentSlot(13, bag);
            ModNetwork.CHANNEL.sendToServer(new OpenEquippedStorageBagPacket());
            StorageBagMenu menu = assertInstanceOf(StorageBagMenu.class, host.player.f_36096_);
            assertTrue(menu.isScrollable());
            int hidden = cols * 8;
            // If the window held 8 or fewer rows, index cols * 8 already lies past the last
            // visible cell.
            assertTrue(hidden >= menu.bagSlotCount(), "the diamonds start out of view");

            Map<Integer, ItemStack> sent = new HashMap<>();
            // Only the slot-and-stack callback records anything; keying by slot means a repeated
            // update keeps only its last stack.
            menu.m_150416_(new ContainerSynchronizer() {
                public void m_142589_(AbstractContainerMenu m, NonNullList<ItemStack> items, ItemStack carried, int[] d) { }
                public void m_142074_(AbstractContainerMenu m, int slot, ItemStack stack) { sent.put(slot, stack); }
                public void m_142529_(AbstractContainerMenu m, ItemStack stack) { }
                public void m_142145_(AbstractContainerMenu m, int id, int value) { }
            });
            menu.m_38946_();
            // With the map empty at this point, every entry found later comes from the scroll.
            assertTrue(sent.isEmpty(), "nothing changed since the client got the menu");

            // With W = bagSlotCount / cols visible rows, this is 8 - W + 1. For example, 9 columns
            // and a 54-cell window give W = 6 and rows = 3, which puts row 8 at window row 5, the
            // last one.
            int rows = hidden / cols - menu.bagSlotCount() / cols + 1;
            ModNetwork.CHANNEL.sendToServer(new ScrollStorageBagPacket(rows));
            assertEquals(rows, menu.rowOffset());
            // Window index = cols * 8 - rows * cols = (W - 1) * cols, the first cell of the bottom
            // row; in the example above, 72 - 27 = 45.
            ItemStack shown = sent.get(hidden - rows * cols);
            assertTrue(shown != null && shown.m_150930_(Items.f_42415_) && shown.m_41613_() == 7, "sent: " + sent.keySet());
            assertTrue(sent.get(0) != null && sent.get(0).m_41619_(), "the sticks scrolled out of cell 0");
            // Player inventory slots sit at or above bagSlotCount, so any update there would fail
            // this check.
            assertTrue(sent.keySet().stream().allMatch(slot -> slot < menu.bagSlotCount()), "only window cells: " + sent.keySet());
        } finally {
            host.player.m_6915_();
            data.deserializeNBT(saved);
        }
    }
}
