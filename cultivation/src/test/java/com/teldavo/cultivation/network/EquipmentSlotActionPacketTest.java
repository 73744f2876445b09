/*
 * Moves one item through equipment-slot requests: from inventory slot 5 into equipment slot 0,
 * across to slot 1, and back into the inventory. Each step checks the reply key that lastMessage
 * reads. Refusals are checked first: a target slot that refuses the item, and a request whose
 * stack names a different item than the one in slot 5. The 36 main inventory slots are saved and
 * emptied before the moves, and finally writes them back along with the NBT snapshot.
 */
package com.teldavo.cultivation.network;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.network.EquipmentSlotActionPacket.Action;
import host.Launcher;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import org.junit.jupiter.api.Test;

class EquipmentSlotActionPacketTest {
    /**
     * Returns the text of the newest message the player received; the get throws if there is none,
     * which fails the test.
     */
    private static String lastMessage(Launcher host) {
        var received = host.player.received();
        return received.get(received.size() - 1).getString();
    }

    @Test
    void aTreasureGoesFromTheBagToAnEquipmentSlotBetweenSlotsAndBackOnlyWhereItFits() {
        Launcher host = TestHost.get();
        CultivationData data = CultivationCapability.get(host.player).orElseThrow();
        CompoundTag saved = data.serializeNBT();
        List<ItemStack> inventory = new ArrayList<>();
        // All 36 slots are saved before any is cleared, so finally can restore the player's whole
        // main inventory.
        for (int i = 0; i < 36; i++) inventory.add(host.player.m_150109_().m_8020_(i).m_41777_());
        try {
            for (int i = 0; i < 36; i++) host.player.m_150109_().m_6836_(i, ItemStack.f_41583_);
            ItemStack pick = new ItemStack(Items.f_42390_);
            host.player.m_150109_().m_6836_(5, pick.m_41777_());
            // The last equipment slot index serves as the target that refuses this item, as the
            // invalid_target reply shows.
            int notATreasureSlot = CultivationData.equipmentSlotCount() - 1;
            ModNetwork.CHANNEL.sendToServer(new EquipmentSlotActionPacket(Action.EQUIP_FROM_INVENTORY, 5, notATreasureSlot, pick));
            assertTrue(lastMessage(host).contains("equipment.invalid_target"), lastMessage(host));
            // The stack sent names another item than the one in slot 5, so the request is answered
            // as stale and equipment slot 0 stays empty.
            ModNetwork.CHANNEL.sendToServer(new EquipmentSlotActionPacket(Action.EQUIP_FROM_INVENTORY, 5, 0,
                    new ItemStack(Items.f_42517_)));
            assertTrue(lastMessage(host).contains("equipment.stale"), lastMessage(host));
            assertTrue(data.getEquipmentSlot(0).m_41619_());

            ModNetwork.CHANNEL.sendToServer(new EquipmentSlotActionPacket(Action.EQUIP_FROM_INVENTORY, 5, 0, pick));
            assertTrue(lastMessage(host).contains("equipment.equipped"), lastMessage(host));
            assertTrue(data.getEquipmentSlot(0).m_150930_(Items.f_42390_));
            assertTrue(host.player.m_150109_().m_8020_(5).m_41619_());
            ModNetwork.CHANNEL.sendToServer(new EquipmentSlotActionPacket(Action.MOVE_OR_SWAP, 0, 1, pick));
            assertTrue(data.getEquipmentSlot(0).m_41619_());
            assertTrue(data.getEquipmentSlot(1).m_150930_(Items.f_42390_));
            // Counting messages before the send is the only way to see that a dropped request
            // sends no reply.
            int before = host.player.received().size();
            // Target 40 lies outside the slot ranges, so the request is dropped without any reply.
            ModNetwork.CHANNEL.sendToServer(new EquipmentSlotActionPacket(Action.UNEQUIP_TO_INVENTORY, 1, 40, pick));
            assertEquals(before, host.player.received().size(), "a request outside the slot ranges is dropped unanswered");
            // Target -1 is accepted; the final check expects exactly one of the item in the
            // inventory, so it came back once and was not duplicated.
            ModNetwork.CHANNEL.sendToServer(new EquipmentSlotActionPacket(Action.UNEQUIP_TO_INVENTORY, 1, -1, pick));
            assertTrue(lastMessage(host).contains("equipment.unequipped"), lastMessage(host));
            assertTrue(data.getEquipmentSlot(1).m_41619_());
            assertEquals(1, host.player.m_150109_().m_18947_(Items.f_42390_));
        } finally {
            for (int i = 0; i < 36; i++) host.player.m_150109_().m_6836_(i, inventory.get(i));
            data.deserializeNBT(saved);
        }
    }
}
