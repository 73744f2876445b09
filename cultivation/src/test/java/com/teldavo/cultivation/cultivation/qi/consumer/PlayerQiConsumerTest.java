/*
 * Drives PlayerQiConsumer on the host player with a Heavenly Metal root, the Fragment technique
 * and no meditation. The first test writes a raw cultivationEfficiencyRemainderUnits value into
 * serialized data, reloads it and feeds one PURE orb. The points paid must equal what
 * CultivationEfficiencyAccumulator gives from the per-orb rate plus the folded remainder. The
 * second test checks that the breakdown keeps bonuses on while the technique factor is exactly 1.
 * Each test restores the player's saved data in finally.
 */
package com.teldavo.cultivation.cultivation.qi.consumer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.QiElement;
import com.teldavo.cultivation.cultivation.SpiritRoot;
import com.teldavo.cultivation.cultivation.qi.CultivationEfficiencyAccumulator;
import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.cultivation.technique.Technique;
import host.Launcher;
import net.minecraft.nbt.CompoundTag;
import org.junit.jupiter.api.Test;

/** Orbs absorbed after a reload: the fraction the save banked pays on, but never a whole point of its own. */
class PlayerQiConsumerTest {

    @Test
    void aSavedRemainderOutsideOnePointIsFoldedBackIntoItOnLoad() {
        Launcher host = TestHost.get();
        CultivationData data = CultivationCapability.get(host.player).orElseThrow();
        CompoundTag saved = data.serializeNBT();
        try {
            data.setRealm(Realm.QI_REFINING);
            data.setSpiritRoot(SpiritRoot.HEAVENLY_METAL);
            data.setEquippedTechniqueId(Technique.FRAGMENT.id());
            data.setMeditating(false);
            data.setCultivationProgress(0L);
            PlayerQiConsumer consumer = PlayerQiConsumer.wrap(host.player);
            assertNotNull(consumer);
            double perOrb = PlayerQiConsumer.cultivationEfficiencyPerParticleAverage(host.player, data, QiElement.PURE);
            // With a zero rate every case would pay nothing and the checks below would pass
            // without testing anything, so a positive rate is required first.
            assertTrue(perOrb > 0.0D, "the fixture cultivates");
            // 2.5 points banked load as half a point; a quarter point below zero as three quarters.
            long[][] cases = {{2_500_000L, 500_000L}, {-250_000L, 750_000L}};
            for (long[] c : cases) {
                // Each case reserializes the live data, so the remainder key is the only thing
                // that differs when it is loaded back.
                CompoundTag tag = data.serializeNBT();
                tag.m_128356_("cultivationEfficiencyRemainderUnits", c[0]);
                data.deserializeNBT(tag);
                // Progress is zeroed after the load, so the progress check below measures this
                // single orb only.
                data.setCultivationProgress(0L);
                int paid = consumer.receiveQi(QiElement.PURE, 1);
                // The expected value comes from the same accumulator fed the folded units, so this
                // checks how the save is folded on load, not the accumulator's arithmetic.
                assertEquals(CultivationEfficiencyAccumulator.accumulate(perOrb, c[1]).wholeAmount(), paid,
                        "banked " + c[0] + " pays on as " + c[1]);
                // The count the consumer reports must be the same as what it wrote into the
                // player's progress.
                assertEquals(paid, data.getCultivationProgress());
            }
        } finally {
            data.deserializeNBT(saved);
        }
    }

    @Test
    void aFragmentInTheMainSlotLeavesTheGainToTheRootAlone() {
        Launcher host = TestHost.get();
        CultivationData data = CultivationCapability.get(host.player).orElseThrow();
        CompoundTag saved = data.serializeNBT();
        try {
            data.setRealm(Realm.QI_REFINING);
            data.setSpiritRoot(SpiritRoot.HEAVENLY_METAL);
            data.setEquippedTechniqueId(Technique.FRAGMENT.id());
            data.setMeditating(false);
            PlayerQiConsumer.CultivationEfficiencyBreakdown breakdown =
                    PlayerQiConsumer.cultivationEfficiencyBreakdown(host.player, data, QiElement.PURE);
            // With Fragment in the main slot, bonuses stay enabled while the technique factor is
            // 1.0, so the gain comes from the root and body alone.
            assertTrue(breakdown.bonusesEnabled(), "a fragment still lets the body cultivate");
            assertEquals(1.0D, breakdown.techniqueMultiplier(), 1.0E-9, "but adds nothing to the gain");
        } finally {
            data.deserializeNBT(saved);
        }
    }
}
