/*
 * Puts the host player at Golden Core from fresh data and reads getMaxQi after each race switch,
 * with the bloodline cleared each time. Half-demon must be human × 0.9 and demon human × 0.75,
 * each rounded and allowed within 1.0.
 */
package com.teldavo.cultivation.cultivation.race;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.realm.Realm;
import host.Launcher;
import net.minecraft.nbt.CompoundTag;
import org.junit.jupiter.api.Test;

/** A half-demon body is on the half-demon column: nine tenths of a human's Qi capacity, a full demon three quarters. */
class RaceFormTest {
    private static long maxQi(CultivationData data, Race race) {
        data.setRace(race);
        // Clearing the bloodline on each call leaves race as the only input that changes.
        data.setBloodline(null);
        return data.getMaxQi();
    }

    @Test
    void theRaceColumnsScaleThePlayersQiCapacity() {
        Launcher host = TestHost.get();
        CultivationData data = CultivationCapability.get(host.player).orElseThrow();
        CompoundTag saved = data.serializeNBT();
        try {
            data.deserializeNBT(new CultivationData().serializeNBT());
            data.setRealm(Realm.GOLDEN_CORE);
            long human = maxQi(data, Race.HUMAN);
            // For a human capacity of 1000 this gives Math.round(900.0) = 900; the 1.0 tolerance
            // allows a rounding step that differs by one.
            assertEquals(Math.round(human * 0.9), maxQi(data, Race.HALF_DEMON), 1.0, "half-demon: 1000 -> 900");
            assertEquals(Math.round(human * 0.75), maxQi(data, Race.DEMON), 1.0, "demon: 1000 -> 750");
        } finally {
            data.deserializeNBT(saved);
        }
    }
}
