/*
 * Moves the shared host player between realms and sends TechniqueSlotActionPacket messages to
 * check that a slot beyond the realm's capacity keeps its art but neither applies it nor takes
 * part in swaps. It then checks that the aggregated bonus treats slot 0 as the main art. The saved
 * data is restored in finally.
 */
package com.teldavo.cultivation.cultivation.technique;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.network.ModNetwork;
import com.teldavo.cultivation.network.TechniqueSlotActionPacket;
import host.Launcher;
import java.util.List;
import net.minecraft.nbt.CompoundTag;
import org.junit.jupiter.api.Test;

/** The loadout rules in play: slots past the realm's capacity lie dormant and locked, and slot 0 is the main art. */
class TechniqueLoadoutRulesTest {
    @Test
    void aSlotPastTheRealmsCapacityLiesDormantAndLockedUntilTheRealmReturns() {
        Launcher host = TestHost.get();
        CultivationData data = CultivationCapability.get(host.player).orElseThrow(IllegalStateException::new);
        CompoundTag saved = data.serializeNBT();
        String art = Technique.BASIC_MIND.id();
        try {
            data.setRealm(Realm.VOID_REFINING);
            // Every equipped slot is blanked in the list the getter returns, so only the test art
            // sits in any slot.
            data.getEquippedTechniqueSlots().replaceAll(id -> "");
            data.learnTechnique(art);
            // EQUIP places the art in slot 6; the source index is -1 here.
            ModNetwork.CHANNEL.sendToServer(new TechniqueSlotActionPacket(TechniqueSlotActionPacket.Action.EQUIP, -1, 6, art));
            assertTrue(data.isTechniqueEquipped(art));

            data.setRealm(Realm.SOUL_FORMATION);
            // Soul Formation has six slots, indices 0 to 5, so slot 6 lies beyond them. The art
            // stays stored there, but nothing is equipped or active.
            assertFalse(data.isTechniqueEquipped(art), "slot 6 is past Soul Formation's six slots");
            assertTrue(data.activeTechniques().isEmpty() && data.isTechniqueStored(art));
            // Moving from the locked slot 6 to slot 0 must leave slot 6 holding the art and slot 0
            // still empty.
            ModNetwork.CHANNEL.sendToServer(new TechniqueSlotActionPacket(TechniqueSlotActionPacket.Action.MOVE_OR_SWAP, 6, 0, art));
            assertEquals(art, data.getEquippedTechniqueSlots().get(6), "a locked slot takes part in no swap");
            assertEquals("", data.getEquippedTechniqueSlots().get(0));

            data.setRealm(Realm.VOID_REFINING);
            assertTrue(data.isTechniqueEquipped(art), "regaining the realm wakes the slot");
            // Away from slot 0 the art is no main art; in slot 0 it is scaled and gets its destiny.
            assertEquals(TechniqueLoadoutRules.aggregate(List.of(Technique.BASIC_MIND), null).qiAbsorbMult,
                    data.getAggregatedTechniqueBonus().qiAbsorbMult, 1.0E-9);
            ModNetwork.CHANNEL.sendToServer(new TechniqueSlotActionPacket(TechniqueSlotActionPacket.Action.MOVE_OR_SWAP, 6, 0, art));
            assertEquals(TechniqueLoadoutRules.aggregate(List.of(Technique.BASIC_MIND), Technique.BASIC_MIND).qiAbsorbMult,
                    data.getAggregatedTechniqueBonus().qiAbsorbMult, 1.0E-9);
        } finally {
            data.deserializeNBT(saved);
        }
    }
}
