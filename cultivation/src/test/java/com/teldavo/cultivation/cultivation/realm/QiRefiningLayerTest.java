/*
 * Runs two Qi Refining checks on the host player, with the forced difficulty cleared and EASY set.
 * At layer 3, a breakthrough request must leave nothing pending at 299 progress and one pending at
 * 300. At layer 14, with a pill, a failed roll and an eternal_qi_admitted credit recorded, a
 * tribulation started in soul state must end within one tick. That drops the player to layer 13
 * and clears pills and failures while the credit stays. Config, tribulation, soul state, ascension
 * and player data are all put back in finally.
 */
package com.teldavo.cultivation.cultivation.realm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.config.ModCommonConfig;
import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.CultivationDifficulty;
import com.teldavo.cultivation.event.BreakthroughAnimationHandler;
import com.teldavo.cultivation.network.ModNetwork;
import com.teldavo.cultivation.network.RequestBreakthroughPacket;
import host.Launcher;
import net.minecraft.nbt.CompoundTag;
import org.junit.jupiter.api.Test;

/** Qi Refining climbs layer by layer: each layer's bar, and a failed tribulation's fall. */
class QiRefiningLayerTest {
    @Test
    void theBarIsAHundredPerLayerAndAFailedTribulationDropsOneLayer() {
        Launcher host = TestHost.get();
        CultivationData data = CultivationCapability.get(host.player).orElseThrow();
        CompoundTag saved = data.serializeNBT();
        String forced = ModCommonConfig.CULTIVATION_DIFFICULTY_FORCE.get();
        try {
            // Emptying the force setting lets the difficulty set on the data decide. The previous
            // value is held in forced and set back in finally.
            ModCommonConfig.CULTIVATION_DIFFICULTY_FORCE.set("");
            data.setIdentityId("farmer");
            data.setCultivationDifficulty(CultivationDifficulty.EASY);
            data.setRealm(Realm.QI_REFINING);
            data.setQiLayer(3L);
            data.setCultivationProgress(299L);
            ModNetwork.CHANNEL.sendToServer(new RequestBreakthroughPacket());
            // The result is read on the very next line, so in this host the request is handled
            // before sendToServer returns.
            assertFalse(BreakthroughAnimationHandler.pending(data), "layer 3 is not ready short of 300");
            // 300 = 3 × 100, the bar for layer 3 at a hundred per layer.
            data.setCultivationProgress(300L);
            ModNetwork.CHANNEL.sendToServer(new RequestBreakthroughPacket());
            assertTrue(BreakthroughAnimationHandler.pending(data), "layer 3 is ready at 300");
            // Reset before the second part so the accepted request does not carry into the
            // tribulation setup.
            data.progression().clearAscension();

            data.setQiLayer(14L);
            data.progression().addPill();
            data.progression().failedRoll();
            data.progression().addCredit("eternal_qi_admitted", 1L);
            data.startTribulation(1, 1, 1);
            // Soul state is switched on after the tribulation starts, so the next tick ends the
            // tribulation as a failure.
            data.setSoulState(true);
            host.tick(1);
            assertFalse(data.isInTribulation(), "a soul cannot stand a tribulation");
            assertEquals(Realm.QI_REFINING, data.getRealm());
            assertEquals(13L, data.getQiLayer(), "the failure costs one layer");
            // The sum checks that both counts went to zero; each had been raised by the calls
            // above.
            assertEquals(0, data.progression().pills() + data.progression().failures(), "and the counted pills and failed rolls");
            assertEquals(1L, data.progression().credit("eternal_qi_admitted"), "the admission paid stays");
        } finally {
            data.setSoulState(false);
            data.clearTribulation();
            data.progression().clearAscension();
            ModCommonConfig.CULTIVATION_DIFFICULTY_FORCE.set(forced);
            data.deserializeNBT(saved);
        }
    }
}
