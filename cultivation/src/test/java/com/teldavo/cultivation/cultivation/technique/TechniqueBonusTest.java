/*
 * Sets a fixed realm and spirit root with meditation off, and measures cultivation progress from
 * twenty one-point Pure Qi deliveries, first with Fragment equipped, then with Sharp Metal Intro.
 * The two totals must be equal and positive. The saved data is restored in finally.
 */
package com.teldavo.cultivation.cultivation.technique;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.QiElement;
import com.teldavo.cultivation.cultivation.SpiritRoot;
import com.teldavo.cultivation.cultivation.qi.consumer.PlayerQiConsumer;
import com.teldavo.cultivation.cultivation.realm.Realm;
import host.Launcher;
import net.minecraft.nbt.CompoundTag;
import org.junit.jupiter.api.Test;

/** An element intro art in the main slot leaves the orbs' gain to the spirit root alone. */
class TechniqueBonusTest {

    @Test
    void orbsAbsorbedUnderAnIntroArtPayWhatTheRootAlonePays() {
        Launcher host = TestHost.get();
        CultivationData data = CultivationCapability.get(host.player).orElseThrow();
        CompoundTag saved = data.serializeNBT();
        try {
            data.setRealm(Realm.QI_REFINING);
            data.setSpiritRoot(SpiritRoot.HEAVENLY_METAL);
            // Meditation is off for both runs, so it cannot make the two totals differ.
            data.setMeditating(false);
            data.setEquippedTechniqueId(Technique.FRAGMENT.id());
            // The baseline is measured with Fragment in the main slot.
            long rootAlone = absorbTwentyOrbs(host, data);
            assertTrue(rootAlone > 0L, "the fixture cultivates");
            data.learnTechnique(Technique.SHARP_METAL_INTRO.id());
            data.setEquippedTechniqueId(Technique.SHARP_METAL_INTRO.id());
            assertEquals(rootAlone, absorbTwentyOrbs(host, data), "Sharp Metal Intro adds no cultivation speed");
        } finally {
            data.deserializeNBT(saved);
        }
    }

    private static long absorbTwentyOrbs(Launcher host, CultivationData data) {
        // Progress and the efficiency remainder are zeroed so each call counts only its own twenty
        // orbs, and no leftover fractional units carry from the first run into the second.
        data.setCultivationProgress(0L);
        data.setCultivationEfficiencyRemainderUnits(0L);
        PlayerQiConsumer consumer = PlayerQiConsumer.wrap(host.player);
        for (int i = 0; i < 20; i++) {
            // Current Qi is zeroed before every delivery, so each orb starts from the same empty
            // pool.
            data.setCurrentQi(0L);
            consumer.receiveQi(QiElement.PURE, 1);
        }
        return data.getCultivationProgress();
    }
}
