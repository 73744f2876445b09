/*
 * Tests spell wheel page selection. pageIndexForNumber turns a page number into an index, giving 1
 * for 2 and -1 for 0. A packet on ModNetwork.CHANNEL changes the player's page only when its value
 * is valid. applyRequest is called directly to see its UNCHANGED and INVALID results, and the
 * player's data is restored from NBT at the end.
 */
package com.teldavo.cultivation.network;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.CultivationData;
import host.Launcher;
import net.minecraft.nbt.CompoundTag;
import org.junit.jupiter.api.Test;

class SelectSpellWheelPagePacketTest {
    /**
     * Reads the host player's cultivation data, throwing IllegalStateException if the capability
     * is absent.
     */
    private static CultivationData data(Launcher host) {
        return CultivationCapability.get(host.player).orElseThrow(IllegalStateException::new);
    }

    @Test
    void aWheelPageRequestSelectsOnlyAValidPage() {
        Launcher host = TestHost.get();
        CultivationData data = data(host);
        CompoundTag saved = data.serializeNBT();
        try {
            assertEquals(1, SelectSpellWheelPagePacket.pageIndexForNumber(2));
            assertEquals(-1, SelectSpellWheelPagePacket.pageIndexForNumber(0));
            ModNetwork.CHANNEL.sendToServer(new SelectSpellWheelPagePacket(2));
            // The packet's value 2 is stored as page 2 as it is.
            assertEquals(2, data.getSpellWheelPage());
            // Both -1 and 99 are refused, so page 2 remains.
            ModNetwork.CHANNEL.sendToServer(new SelectSpellWheelPagePacket(-1));
            ModNetwork.CHANNEL.sendToServer(new SelectSpellWheelPagePacket(99));
            assertEquals(2, data.getSpellWheelPage());
            // Asking for the page already selected reports UNCHANGED, and null data reports
            // INVALID.
            assertEquals(SelectSpellWheelPagePacket.RequestResult.UNCHANGED, SelectSpellWheelPagePacket.applyRequest(data, 2));
            assertEquals(SelectSpellWheelPagePacket.RequestResult.INVALID, SelectSpellWheelPagePacket.applyRequest(null, 1));
        } finally {
            data.deserializeNBT(saved);
        }
    }
}
