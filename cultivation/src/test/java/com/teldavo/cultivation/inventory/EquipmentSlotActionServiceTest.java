/*
 * Checks EQUIP_FROM_INVENTORY packets for equipment slots 12 and 13 on a blank CultivationData and
 * an empty inventory. A packet names the inventory slot, the target equipment slot and the stack
 * expected there. First the sword and the bag are sent to each other's slot and both slots must
 * stay empty, then they are sent to their own slots and must be taken. The assertions come
 * straight after each send, so the host has handled every packet by the time sendToServer returns.
 * The inventory and the data are copied first and put back in finally.
 */
package com.teldavo.cultivation.inventory;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.network.EquipmentSlotActionPacket;
import com.teldavo.cultivation.network.EquipmentSlotActionPacket.Action;
import com.teldavo.cultivation.network.ModNetwork;
import com.teldavo.cultivation.registry.ModItems;
import host.Launcher;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;
import org.junit.jupiter.api.Test;

/** The natal slot (12) takes a treasure and the storage-bag slot (13) only a bag, dragged in from the inventory. */
class EquipmentSlotActionServiceTest {
    @Test
    void aSwordGoesToTheNatalSlotAndABagToTheBagSlotButNotTheOtherWayRound() {
        Launcher host = TestHost.get();
        CultivationData data = CultivationCapability.get(host.player).orElseThrow();
        CompoundTag saved = data.serializeNBT();
        List<ItemStack> inventory = new ArrayList<>();
        // Copies of all 36 inventory slots, put back at the end.
        for (int i = 0; i < 36; i++) inventory.add(host.player.m_150109_().m_8020_(i).m_41777_());
        try {
            data.deserializeNBT(new CultivationData().serializeNBT());
            // Emptying every slot leaves only the sword in slot 5 and the bag in slot 6.
            for (int i = 0; i < 36; i++) host.player.m_150109_().m_6836_(i, ItemStack.f_41583_);
            ItemStack sword = new ItemStack(ModItems.PEACH_SWORD.get());
            ItemStack bag = new ItemStack(ModItems.STORAGE_BAG_LOW.get());
            // Copies go into the inventory, so `sword` and `bag` can be passed as the expected
            // stacks in the packets.
            host.player.m_150109_().m_6836_(5, sword.m_41777_());
            host.player.m_150109_().m_6836_(6, bag.m_41777_());

            // Inventory slot 6 holds the bag and equipment slot 12 is the natal slot, so this send
            // must be refused.
            ModNetwork.CHANNEL.sendToServer(new EquipmentSlotActionPacket(Action.EQUIP_FROM_INVENTORY, 6, 12, bag));
            // The sword from inventory slot 5 sent to the bag slot 13 must be refused as well.
            ModNetwork.CHANNEL.sendToServer(new EquipmentSlotActionPacket(Action.EQUIP_FROM_INVENTORY, 5, 13, sword));
            assertTrue(data.getEquipmentSlot(12).m_41619_(), "a bag is no natal treasure");
            assertTrue(data.getEquipmentSlot(13).m_41619_(), "the bag slot takes only a bag");

            // Now the sword goes to the natal slot and the bag to the bag slot, which is the
            // accepted pairing.
            ModNetwork.CHANNEL.sendToServer(new EquipmentSlotActionPacket(Action.EQUIP_FROM_INVENTORY, 5, 12, sword));
            ModNetwork.CHANNEL.sendToServer(new EquipmentSlotActionPacket(Action.EQUIP_FROM_INVENTORY, 6, 13, bag));
            assertTrue(data.getNatalTreasure().m_150930_(ModItems.PEACH_SWORD.get()));
            assertTrue(data.getEquippedStorageBag().m_150930_(ModItems.STORAGE_BAG_LOW.get()));
            // The bag has left the inventory, so it was moved rather than copied.
            assertEquals(0, host.player.m_150109_().m_18947_(ModItems.STORAGE_BAG_LOW.get()));
        } finally {
            for (int i = 0; i < 36; i++) host.player.m_150109_().m_6836_(i, inventory.get(i));
            data.deserializeNBT(saved);
        }
    }
}
