/*
 * Runs the shared host for one second at a time and checks the auto-sedimentation switch. With the
 * switch off, progress stays put. With it on, each tick batch trades progress for unallocated
 * Zhenyuan points. The player's data is snapshotted and restored afterwards.
 */
package com.teldavo.cultivation.cultivation;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.cultivation.realm.Realm;
import host.Launcher;
import net.minecraft.nbt.CompoundTag;
import org.junit.jupiter.api.Test;

/** With auto sedimentation on, a player's spare progress turns into Zhenyuan once a second. */
class PlayerAutoSedimentationTest {
    @Test
    void onceASecondTheProgressBuysZhenyuanWhileTheSwitchIsOn() {
        Launcher host = TestHost.get();
        CultivationData data = CultivationCapability.get(host.player).orElseThrow(IllegalStateException::new);
        CompoundTag saved = data.serializeNBT();
        try {
            // Physical state, Qi Refining layer 5, and a known progress of 300 give the exchange a
            // fixed start.
            data.setSoulState(false);
            data.setRealm(Realm.QI_REFINING);
            data.setQiLayer(5L);
            data.setAutoSedimentation(false);
            data.setCultivationProgress(300L);
            int zhenyuan = data.getUnallocatedZhenyuan();
            // Twenty ticks is one second at the game's normal tick rate, one chance for the
            // exchange to run.
            host.tick(20);
            assertEquals(300L, data.getCultivationProgress(), "switched off, nothing is exchanged");

            data.setAutoSedimentation(true);
            host.tick(20);
            // The first point costs 100 and the second 200, so 300 of progress buys exactly two
            // points with none left over.
            assertEquals(0L, data.getCultivationProgress(), "100 + 200 of progress bought two points");
            assertEquals(zhenyuan + 2, data.getUnallocatedZhenyuan());
        } finally {
            // Put back the shared player's data whatever the outcome.
            data.deserializeNBT(saved);
        }
    }
}
