/*
 * Puts the host player at Qi Refining layer 13 with Eternal Qi Refining equipped and reads the
 * technique multiplier from the PURE efficiency breakdown. It then advances one layer, reads the
 * multiplier again, and requires a strict rise.
 */
package com.teldavo.cultivation.cultivation.qi.consumer;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.QiElement;
import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.cultivation.technique.Technique;
import host.Launcher;
import org.junit.jupiter.api.Test;

/** Eternal Qi Refining grows with the Qi layer: the next layer's grade raises what an orb pays at once. */
class EternalQiGradeAbsorptionTest {
    @Test
    void aNewLayerGradeRaisesTheTechniqueFactorOfTheNextOrb() {
        Launcher host = TestHost.get();
        CultivationData data = CultivationCapability.get(host.player).orElseThrow();
        data.setRealm(Realm.QI_REFINING);
        data.setQiLayer(13);
        data.learnTechnique(Technique.ETERNAL_QI_REFINING.id());
        data.setEquippedTechniqueId(Technique.ETERNAL_QI_REFINING.id());
        // Only the technique factor is compared, so other factors in the breakdown that may shift
        // with the layer do not decide the result.
        double atThirteen = PlayerQiConsumer.cultivationEfficiencyBreakdown(host.player, data, QiElement.PURE).techniqueMultiplier();
        data.advanceQiLayer();
        double atFourteen = PlayerQiConsumer.cultivationEfficiencyBreakdown(host.player, data, QiElement.PURE).techniqueMultiplier();
        // The failure message prints both readings as before -> after.
        assertTrue(atFourteen > atThirteen, atThirteen + " -> " + atFourteen);
    }
}
