/*
 * Opens a SectShopMenu for a sect id that names no sect and fills three slots of the player's
 * inventory with two test items. Exact-quantity packets are then sent and the sell cart is summed.
 * Requests are refused while the player's own inventory menu is open, when the quantity or slot is
 * out of range, and when buying from an empty warehouse. Valid sell requests are capped at 64 and
 * at the stack in the chosen display slot, and a later request of 1 for a slot already in the cart
 * leaves the total unchanged.
 */
package com.teldavo.cultivation.network;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.inventory.SectShopMenu;
import host.Launcher;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import org.junit.jupiter.api.Test;

/** The sect shop screen's quantity box, sent through the mod's channel to the player's open shop menu. */
class SectShopExactQuantityPacketTest {
    /**
     * Adds up the counts of all stacks in the sell cart, so several stacks of one item count
     * together.
     */
    private static int sellCount(SectShopMenu menu) {
        return menu.sellCart().stream().mapToInt(ItemStack::m_41613_).sum();
    }

    @Test
    void anExactSellQuantityIsBoundedByStockAndSixtyFourAndIgnoredWhenInvalidOrNoShopIsOpen() {
        Launcher host = TestHost.get();
        Item herb = new Item(new Item.Properties());
        Item stone = new Item(new Item.Properties());
        // Container id 7 and the -1 argument are passed as given; the unknown sect id gives the
        // shop an empty warehouse for the buy check.
        SectShopMenu menu = new SectShopMenu(7, host.player.m_150109_(), "h13_no_such_sect", -1);
        try {
            // Inventory slots 9 and 10 hold 64 and 36 of the herb, 100 in all; slot 0 holds 5 of
            // the stone.
            host.player.m_150109_().m_6836_(9, new ItemStack(herb, 64));
            host.player.m_150109_().m_6836_(10, new ItemStack(herb, 36));
            host.player.m_150109_().m_6836_(0, new ItemStack(stone, 5));
            // The player's own inventory menu is open: the request is dropped.
            ModNetwork.CHANNEL.sendToServer(new SectShopExactQuantityPacket(false, 0, 10));
            assertEquals(0, sellCount(menu));

            host.player.f_36096_ = menu;
            // Quantities 0 and -4 are refused, as are display slots 36 and -1, which lie outside
            // the shop's range; none of them adds to the cart.
            ModNetwork.CHANNEL.sendToServer(new SectShopExactQuantityPacket(false, 0, 0));
            ModNetwork.CHANNEL.sendToServer(new SectShopExactQuantityPacket(false, 0, -4));
            ModNetwork.CHANNEL.sendToServer(new SectShopExactQuantityPacket(false, 36, 10));
            ModNetwork.CHANNEL.sendToServer(new SectShopExactQuantityPacket(false, -1, 10));
            assertEquals(0, sellCount(menu));
            // An empty warehouse offers nothing to buy.
            ModNetwork.CHANNEL.sendToServer(new SectShopExactQuantityPacket(true, 0, 10));
            assertEquals(0, menu.buyCart().size());

            // Display slot 0 maps to inventory slot 9 with 64 herbs; asking for 100 exceeds both
            // the stack and the per-request limit, so 64 go into the cart.
            ModNetwork.CHANNEL.sendToServer(new SectShopExactQuantityPacket(false, 0, 100));
            assertEquals(64, sellCount(menu));
            // Display slot 1 holds 36, so only those 36 are added: 64 + 36 = 100.
            ModNetwork.CHANNEL.sendToServer(new SectShopExactQuantityPacket(false, 1, 100));
            assertEquals(100, sellCount(menu));
            // A request for 1 from the first display slot, already in the cart, leaves the total
            // at 100.
            ModNetwork.CHANNEL.sendToServer(new SectShopExactQuantityPacket(false, 0, 1));
            assertEquals(100, sellCount(menu));
            // Display slot 27 is the first hotbar slot.
            ModNetwork.CHANNEL.sendToServer(new SectShopExactQuantityPacket(false, 27, 3));
            // Display slot 27 reaches inventory slot 0 with 5 stone, so asking for 3 adds exactly
            // 3: 100 + 3 = 103, all of them stone.
            assertEquals(103, sellCount(menu));
            assertEquals(3, menu.sellCart().stream().filter(s -> s.m_150930_(stone)).mapToInt(ItemStack::m_41613_).sum());
        } finally {
            // Puts back the player's own menu and empties the inventory, undoing the stacks placed
            // above.
            host.player.f_36096_ = host.player.f_36095_;
            host.player.m_150109_().m_6211_();
        }
    }
}
