/*
 * Tests the meditation key through the host's key command. With a technique learned and equipped,
 * the Wood efficiency is sampled before the first press and again after twenty ticks of
 * meditation, and must have risen. A second press must then stop meditation. Both presses go
 * through the same key name, so the key toggles rather than holding a fixed state.
 */
package com.teldavo.cultivation.client;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.QiElement;
import com.teldavo.cultivation.cultivation.qi.consumer.PlayerQiConsumer;
import com.teldavo.cultivation.cultivation.technique.Technique;
import host.Launcher;
import org.junit.jupiter.api.Test;

/** The meditation key starts meditating, whose bonus then counts in the Qi the player cultivates, and stops it. */
class MeditationKeyClientJobTest {
    @Test
    void theKeyStartsAndStopsMeditation() {
        Launcher host = TestHost.get();
        CultivationData data = CultivationCapability.get(host.player).orElseThrow();
        data.learnTechnique(Technique.ETERNAL_QI_REFINING.id());
        data.setEquippedTechniqueId(Technique.ETERNAL_QI_REFINING.id());
        // The baseline is read with the technique already equipped, so the later reading differs
        // from it only by meditation.
        double before = PlayerQiConsumer.cultivationEfficiencyPerParticleAverage(host.player, data, QiElement.WOOD);
        host.run("key key.teldavo_cultivation.meditate");
        // Twenty ticks run before the state is read, giving the press time to reach the player's
        // data.
        host.run("tick 20");
        assertTrue(data.isMeditating());
        assertTrue(PlayerQiConsumer.cultivationEfficiencyPerParticleAverage(host.player, data, QiElement.WOOD) > before,
                "meditation's bonus counts while it lasts");
        // No ticks run between the second press and the check, so the stop must take effect within
        // the key command itself.
        host.run("key key.teldavo_cultivation.meditate");
        assertFalse(data.isMeditating(), "a second press stops it (the client sends the opposite of the synced state)");
    }
}
