/*
 * Sends bonus intensity requests for the first CultivationBonusCategory through ModNetwork.CHANNEL
 * and reads the stored value back each time. The readings show the server clamps values to 0..100
 * and drops a request whose category id is unknown. The player's data is snapshot as NBT and
 * restored in finally.
 */
package com.teldavo.cultivation.network;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.cultivation.CultivationBonusCategory;
import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.CultivationData;
import host.Launcher;
import net.minecraft.nbt.CompoundTag;
import org.junit.jupiter.api.Test;

class SetBonusCategoryIntensityPacketTest {
    private static CultivationData data(Launcher host) {
        return CultivationCapability.get(host.player).orElseThrow(IllegalStateException::new);
    }

    @Test
    void anIntensityRequestIsClampedAndAnUnknownCategoryChangesNothing() {
        Launcher host = TestHost.get();
        CultivationData data = data(host);
        CompoundTag saved = data.serializeNBT();
        try {
            CultivationBonusCategory category = CultivationBonusCategory.values()[0];
            // 40 is inside the range and is stored unchanged.
            ModNetwork.CHANNEL.sendToServer(new SetBonusCategoryIntensityPacket(category.id(), 40));
            assertEquals(40, data.getBonusCategoryIntensity(category));
            // 150 is clamped down to 100, and the next request's -5 is clamped up to 0.
            ModNetwork.CHANNEL.sendToServer(new SetBonusCategoryIntensityPacket(category.id(), 150));
            assertEquals(100, data.getBonusCategoryIntensity(category));
            ModNetwork.CHANNEL.sendToServer(new SetBonusCategoryIntensityPacket(category.id(), -5));
            assertEquals(0, data.getBonusCategoryIntensity(category));
            // The unknown id must change nothing. The loop expects the tested category to stay at
            // 0 and every other category to read 100, the value they hold in the host player's
            // data.
            ModNetwork.CHANNEL.sendToServer(new SetBonusCategoryIntensityPacket("no_such_category", 50));
            for (CultivationBonusCategory other : CultivationBonusCategory.values()) {
                assertEquals(other == category ? 0 : 100, data.getBonusCategoryIntensity(other));
            }
        } finally {
            data.deserializeNBT(saved);
        }
    }
}
