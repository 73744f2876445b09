/*
 * Sends technique slot requests through the channel and checks the equipped slot list after each
 * one. EQUIP needs source -1, MOVE_OR_SWAP takes a source and a target slot, and UNEQUIP takes
 * target -1. An EQUIP naming a source slot changes nothing. The data is saved to NBT first and
 * restored in finally, which also undoes the realm change and the cleared slots.
 */
package com.teldavo.cultivation.network;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.cultivation.technique.Technique;
import host.Launcher;
import net.minecraft.nbt.CompoundTag;
import org.junit.jupiter.api.Test;

/** The technique screen's slot requests: equip into a slot, move between slots, unequip back into storage. */
class TechniqueSlotActionPacketTest {
    @Test
    void equipMoveAndUnequipThroughTheChannelAndMisshapenRequestsAreDropped() {
        Launcher host = TestHost.get();
        CultivationData data = CultivationCapability.get(host.player).orElseThrow(IllegalStateException::new);
        CompoundTag saved = data.serializeNBT();
        String body = Technique.BASIC_BODY.id();
        try {
            // This realm must give at least two slots, as the next line asserts; the move needs
            // two.
            data.setRealm(Realm.NASCENT_SOUL);
            assertTrue(data.getEquippedTechniqueSlots().size() >= 2, "room for two techniques");
            // Every slot is emptied so the equip lands in an empty slot 0, and slot 1 starts empty
            // for the checks below.
            for (int i = 0; i < data.getEquippedTechniqueSlots().size(); i++) {
                data.getEquippedTechniqueSlots().set(i, "");
            }
            data.learnTechnique(body);
            // Source -1 means the technique comes from what was learned rather than from a slot;
            // it lands in slot 0.
            ModNetwork.CHANNEL.sendToServer(new TechniqueSlotActionPacket(TechniqueSlotActionPacket.Action.EQUIP, -1, 0, body));
            assertEquals(body, data.getEquippedTechniqueSlots().get(0));
            // An equip that names a source slot is misshapen and ignored.
            ModNetwork.CHANNEL.sendToServer(new TechniqueSlotActionPacket(TechniqueSlotActionPacket.Action.EQUIP, 0, 1, body));
            // Slot 1 stays empty because the malformed equip was ignored.
            assertEquals("", data.getEquippedTechniqueSlots().get(1));
            // Slot 1 was empty, so after the move the technique sits in 1 and slot 0 is empty.
            ModNetwork.CHANNEL.sendToServer(new TechniqueSlotActionPacket(TechniqueSlotActionPacket.Action.MOVE_OR_SWAP, 0, 1, body));
            assertEquals(body, data.getEquippedTechniqueSlots().get(1));
            assertEquals("", data.getEquippedTechniqueSlots().get(0));
            // Target -1 sends the technique out of the slots, and the next assertion shows it
            // stays in storage.
            ModNetwork.CHANNEL.sendToServer(new TechniqueSlotActionPacket(TechniqueSlotActionPacket.Action.UNEQUIP, 1, -1, body));
            assertEquals("", data.getEquippedTechniqueSlots().get(1), "unequipped");
            assertTrue(data.isTechniqueStored(body), "and kept in storage");
        } finally {
            data.deserializeNBT(saved);
        }
    }
}
