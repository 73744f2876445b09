/*
 * Puts a storage bag into the player's equipment, opens it through the open-equipped-bag packet,
 * and sends scroll packets to check the menu's row offset. A large bag scrolls, and its offset
 * stays between 0 and maxRowOffset however far the request goes. A small bag reports it cannot
 * scroll and keeps offset 0. The player's cultivation data is saved as NBT before and restored
 * afterwards, so the equipped bags do not carry over to other tests on the shared host.
 */
package com.teldavo.cultivation.network;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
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

/** Scrolling the open storage bag: the server moves the visible window, within its rows, and only for a bag that scrolls. */
class ScrollStorageBagPacketTest {
    /**
     * Equipment slot the helper puts each bag into before asking the server to open the equipped
     * bag.
     */
    private static final int BAG_SLOT = 13;

    private static StorageBagMenu open(Launcher host, CultivationData data, net.minecraft.world.item.Item bag) {
        host.player.m_6915_();
        data.setEquipmentSlot(BAG_SLOT, new ItemStack(bag));
        ModNetwork.CHANNEL.sendToServer(new OpenEquippedStorageBagPacket());
        // assertInstanceOf fails the test unless the open packet left a StorageBagMenu in that
        // player field, and returns it already cast.
        return assertInstanceOf(StorageBagMenu.class, host.player.f_36096_);
    }

    @Test
    void aScrollMovesTheWindowOfALargeBagWithinItsRowsAndASmallBagDoesNotScroll() {
        Launcher host = TestHost.get();
        CultivationData data = CultivationCapability.get(host.player).orElseThrow();
        CompoundTag saved = data.serializeNBT();
        try {
            StorageBagMenu large = open(host, data, ModItems.STORAGE_BAG_IMMORTAL.get());
            assertTrue(large.isScrollable());
            ModNetwork.CHANNEL.sendToServer(new ScrollStorageBagPacket(1));
            assertEquals(1, large.rowOffset());
            // 10_000 is far past any bag's rows, so the offset is expected to clamp at
            // maxRowOffset rather than go beyond it.
            ModNetwork.CHANNEL.sendToServer(new ScrollStorageBagPacket(10_000));
            assertEquals(large.maxRowOffset(), large.rowOffset(), "clamped to the last row");
            // A negative scroll from the last row brings the offset to 0, never below it.
            ModNetwork.CHANNEL.sendToServer(new ScrollStorageBagPacket(-3));
            assertEquals(0, large.rowOffset());

            // Opening the low-tier bag replaces the large bag's menu; this bag is expected to fit
            // its rows without scrolling.
            StorageBagMenu small = open(host, data, ModItems.STORAGE_BAG_LOW.get());
            assertFalse(small.isScrollable());
            ModNetwork.CHANNEL.sendToServer(new ScrollStorageBagPacket(1));
            assertEquals(0, small.rowOffset());
        } finally {
            // The NBT restore runs even when an assertion fails, so the bag last put into BAG_SLOT
            // is removed again.
            host.player.m_6915_();
            data.deserializeNBT(saved);
        }
    }
}
