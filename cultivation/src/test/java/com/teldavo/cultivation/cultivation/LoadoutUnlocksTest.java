/*
 * Drives accessory-slot unlocking end to end on the shared test host. It sends equip packets for a
 * ring and reads the last chat message the player received. Each step raises the realm or the Qi
 * layer, and the test checks whether the slot is still locked, along with the technique capacity.
 * The player's cultivation data and inventory slot 5 are snapshotted first and restored in the
 * finally block, because the host player is shared with other tests.
 */
package com.teldavo.cultivation.cultivation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.network.EquipmentSlotActionPacket;
import com.teldavo.cultivation.network.EquipmentSlotActionPacket.Action;
import com.teldavo.cultivation.network.ModNetwork;
import com.teldavo.cultivation.registry.ModItems;
import host.Launcher;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;
import org.junit.jupiter.api.Test;

class LoadoutUnlocksTest {
    /**
     * Returns the newest message sent to the host player. It throws if the player has received
     * none.
     */
    private static String lastMessage(Launcher host) {
        var received = host.player.received();
        return received.get(received.size() - 1).getString();
    }

    @Test
    void accessorySlotsOpenWithTheRealmAndTheQiLayerMilestones() {
        Launcher host = TestHost.get();
        CultivationData data = CultivationCapability.get(host.player).orElseThrow();
        CompoundTag saved = data.serializeNBT();
        // A copy of whatever sits in inventory slot 5, to be put back afterwards.
        ItemStack kept = host.player.m_150109_().m_8020_(5).m_41777_();
        try {
            // Reset to fresh mortal data so earlier tests' realm and equipment do not open extra
            // slots.
            data.copyFrom(new CultivationData());
            ItemStack ring = new ItemStack(ModItems.SPIRIT_GATHERING_RING.get());
            // The packet takes its item from inventory slot 5, so a copy of the ring is placed
            // there.
            host.player.m_150109_().m_6836_(5, ring.m_41777_());
            // A mortal has one accessory slot (equipment slot 4); the second (slot 5) is locked.
            ModNetwork.CHANNEL.sendToServer(new EquipmentSlotActionPacket(Action.EQUIP_FROM_INVENTORY, 5, 5, ring));
            assertTrue(lastMessage(host).contains("equipment.slot_locked"), lastMessage(host));
            // Qi refining gives two; layer 13 is short of the first milestone, so the third stays locked.
            data.setRealm(Realm.QI_REFINING);
            data.setQiLayer(13);
            // Qi Refining below the milestone gives two technique slots.
            assertEquals(2, data.humanTechniqueCapacity());
            ModNetwork.CHANNEL.sendToServer(new EquipmentSlotActionPacket(Action.EQUIP_FROM_INVENTORY, 5, 6, ring));
            assertTrue(lastMessage(host).contains("equipment.slot_locked"), lastMessage(host));
            // Layer 14 is the first milestone: three accessory and three technique slots.
            data.setQiLayer(14);
            ModNetwork.CHANNEL.sendToServer(new EquipmentSlotActionPacket(Action.EQUIP_FROM_INVENTORY, 5, 6, ring));
            assertTrue(lastMessage(host).contains("equipment.equipped"), lastMessage(host));
            // Accessory index 2 is the third accessory slot, the one packet target 6 filled.
            assertTrue(data.getActiveAccessorySlot(2).m_150930_(ModItems.SPIRIT_GATHERING_RING.get()));
            assertEquals(3, data.humanTechniqueCapacity());
        } finally {
            host.player.m_150109_().m_6836_(5, kept);
            data.deserializeNBT(saved);
        }
    }
}
