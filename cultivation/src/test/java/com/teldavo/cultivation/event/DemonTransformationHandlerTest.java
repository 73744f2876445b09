/*
 * Drives the player's half-demon transformation one server tick at a time. With a bloodline share
 * of 0.9, an existing charge of 500 is wiped. With a share of 1.0, a charge one short of the
 * threshold completes on the next tick and turns the race to demon. The player's cultivation data
 * is saved to NBT before and restored after, because the shared host player is reused by other
 * tests.
 */
package com.teldavo.cultivation.event;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.race.Race;
import com.teldavo.cultivation.cultivation.reroll.DemonTransformationRules;
import com.teldavo.cultivation.cultivation.technique.Technique;
import host.Launcher;
import net.minecraft.nbt.CompoundTag;
import org.junit.jupiter.api.Test;

/** A half-demon of full blood cultivating the demon-transforming art becomes a demon when its charge is full; thinner blood loses the charge. */
class DemonTransformationHandlerTest {
    @Test
    void aFullBloodedHalfDemonBecomesADemonAndAThinOneLosesItsCharge() {
        Launcher host = TestHost.get();
        CultivationData data = CultivationCapability.get(host.player).orElseThrow();
        CompoundTag saved = data.serializeNBT();
        try {
            data.setIdentityId("farmer");
            data.setRace(Race.HALF_DEMON);
            data.setEquippedTechniqueId(Technique.HUA_YAO_DA_FA.id());
            data.setHumanForm(true);
            // A share of 0.9 is below full blood, so the next tick resets the charge to zero
            // instead of advancing it, and the race stays half-demon.
            data.setBloodlineShare(0.9);
            data.setDemonTransformTicks(500);
            host.tick(1);
            assertEquals(0, data.getDemonTransformTicks(), "thin blood loses the charge");
            assertEquals(Race.HALF_DEMON, data.getRace());

            data.setBloodlineShare(1.0);
            // One below TRANSFORM_TICKS, so a single tick reaches the threshold; the charge then
            // returns to zero along with the race change.
            data.setDemonTransformTicks(DemonTransformationRules.TRANSFORM_TICKS - 1);
            host.tick(1);
            assertEquals(Race.DEMON, data.getRace());
            assertEquals(0, data.getDemonTransformTicks());
        } finally {
            data.deserializeNBT(saved);
        }
    }
}
