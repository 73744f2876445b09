/*
 * Checks that ToggleBagAutoPickupPacket writes the auto-pickup flag into the bag stack behind the
 * player's open StorageBagMenu. The same packet is ignored while no bag menu is open.
 */
package com.teldavo.cultivation.network;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.cultivation.ItemTier;
import com.teldavo.cultivation.inventory.StorageBagMenu;
import com.teldavo.cultivation.item.StorageBagItem;
import com.teldavo.cultivation.registry.ModItems;
import host.Launcher;
import net.minecraft.world.item.ItemStack;
import org.junit.jupiter.api.Test;

/** The bag screen's auto-pickup switch, sent to the server through the mod's channel. */
class ToggleBagAutoPickupPacketTest {
    @Test
    void theSwitchChangesTheOpenBagAndIsIgnoredWithoutABagOpen() {
        Launcher host = TestHost.get();
        ItemStack bag = new ItemStack(ModItems.STORAGE_BAG_LOW.get());
        StorageBagItem.setAutoPickupEnabled(bag, false);
        // No bag menu is open yet, so the stack's flag stays false.
        ModNetwork.CHANNEL.sendToServer(new ToggleBagAutoPickupPacket(true));
        assertFalse(StorageBagItem.isAutoPickupEnabled(bag));
        // The menu wraps this very stack, so changes made through it show up when the stack is
        // read directly.
        StorageBagMenu menu = new StorageBagMenu(7, host.player.m_150109_(), bag, 8, ItemTier.LOW);
        host.player.f_36096_ = menu;
        try {
            ModNetwork.CHANNEL.sendToServer(new ToggleBagAutoPickupPacket(true));
            assertTrue(StorageBagItem.isAutoPickupEnabled(bag));
            // The menu reports the same flag it wrote into the stack.
            assertTrue(menu.isAutoPickupOn());
            // Switching off goes through the same path and clears the flag again.
            ModNetwork.CHANNEL.sendToServer(new ToggleBagAutoPickupPacket(false));
            assertFalse(StorageBagItem.isAutoPickupEnabled(bag));
        } finally {
            host.player.m_6915_();
        }
    }
}
