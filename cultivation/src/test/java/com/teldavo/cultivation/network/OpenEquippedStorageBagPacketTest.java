/*
 * Sends the request to open the equipped storage bag through the mod's channel and checks both
 * outcomes. With the bag slot empty, the player receives a message whose text contains
 * equipped_empty. With a low storage bag there, a StorageBagMenu for that exact bag opens, and a
 * repeated request must leave the same menu object open. The finally block closes the menu and
 * restores the saved cultivation data.
 */
package com.teldavo.cultivation.network;

import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.inventory.StorageBagMenu;
import com.teldavo.cultivation.registry.ModItems;
import host.Launcher;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;
import org.junit.jupiter.api.Test;

/** The key that opens the storage bag worn in the cultivation equipment, through the mod's channel. */
class OpenEquippedStorageBagPacketTest {
    private static final int BAG_SLOT = 13; // after 4 treasures, 8 accessories and the natal treasure

    @Test
    void theWornBagOpensOnceAndAnEmptySlotOnlyAnswersWithAMessage() {
        Launcher host = TestHost.get();
        CultivationData data = CultivationCapability.get(host.player).orElseThrow();
        CompoundTag saved = data.serializeNBT();
        try {
            data.setEquipmentSlot(BAG_SLOT, ItemStack.f_41583_);
            // Counts the messages already received, so the check below looks only at what this
            // request added, reading the newest one.
            int before = host.player.received().size();
            ModNetwork.CHANNEL.sendToServer(new OpenEquippedStorageBagPacket());
            assertTrue(host.player.received().size() > before
                    && host.player.received().get(host.player.received().size() - 1).getString().contains("equipped_empty"));

            ItemStack bag = new ItemStack(ModItems.STORAGE_BAG_LOW.get());
            data.setEquipmentSlot(BAG_SLOT, bag);
            ModNetwork.CHANNEL.sendToServer(new OpenEquippedStorageBagPacket());
            StorageBagMenu menu = assertInstanceOf(StorageBagMenu.class, host.player.f_36096_);
            // isFor ties the open menu to this very stack, not just to any bag.
            assertTrue(menu.isFor(bag));
            ModNetwork.CHANNEL.sendToServer(new OpenEquippedStorageBagPacket());
            assertSame(menu, host.player.f_36096_, "a second request keeps the open menu");
        } finally {
            host.player.m_6915_();
            data.deserializeNBT(saved);
        }
    }
}
