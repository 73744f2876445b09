/*
 * Drives the lifespan handler through host ticks on the shared player's CultivationData. Aging
 * only starts once an identity id is set, and passing the lifespan cap moves the player into soul
 * state with exactly one exhausted-death message. Each test saves the data with serializeNBT and
 * restores it in finally. It then calls leaveDifu, because a lifespan death queues the player for
 * transfer to Difu.
 */
package com.teldavo.cultivation.event;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.LifespanHelper;
import host.Launcher;
import net.minecraft.nbt.CompoundTag;
import org.junit.jupiter.api.Test;

class LifespanHandlerTest {
    /** An exhausted lifespan makes a soul queued for Difu: the shared player leaves the queue and comes back to the test level (among its players, not its entities). */
    private static void leaveDifu(Launcher host) {
        DifuDeathTransferQueue.cancelPlayer(host.player.m_20148_());
        // Only a player that has left the test level is moved back, so a test that never reached
        // Difu skips the move.
        if (host.player.m_9236_() != host.level) {
            host.player.m_8999_(host.level, 0.0D, 0.0D, 0.0D, 0.0F, 0.0F);
            host.level.entities().remove(host.player);
        }
    }

    @Test
    void everyServerTickAgesThePlayerByOneTickOfADay() {
        Launcher host = TestHost.get();
        CultivationData data = CultivationCapability.get(host.player).orElseThrow();
        CompoundTag saved = data.serializeNBT();
        try {
            // An empty identity id stands for no identity chosen yet.
            data.setIdentityId("");
            double bone = data.getBoneAge();
            host.tick(24);
            assertEquals(bone, data.getBoneAge(), 1.0E-12, "no aging before an identity is chosen");
            data.setIdentityId("farmer");
            data.setBoneAge(20.0D);
            double chrono = data.getChronologicalAge();
            // 240 ticks add 0.01 to both ages: 240 / 24000 = 0.01, the same 24000 ticks per unit
            // of age that the next test uses.
            host.tick(240);
            // Bone age and chronological age must advance by the same amount, and the tight
            // tolerance leaves no room for an extra tick.
            assertEquals(20.0D + 0.01D, data.getBoneAge(), 1.0E-9);
            assertEquals(chrono + 0.01D, data.getChronologicalAge(), 1.0E-9);
        } finally {
            data.deserializeNBT(saved);
            leaveDifu(host);
        }
    }

    @Test
    void anExhaustedLifespanSendsThePlayerIntoSoulStateOnce() {
        Launcher host = TestHost.get();
        CultivationData data = CultivationCapability.get(host.player).orElseThrow();
        CompoundTag saved = data.serializeNBT();
        try {
            data.setIdentityId("farmer");
            // Bone age is set half a tick short of the cap, so the first tick pushes it past the
            // cap and the second tick checks that the transition does not repeat.
            data.setBoneAge(LifespanHelper.lifespanCap(data) - 0.5D / 24000.0D);
            assertFalse(data.isSoulState());
            // Messages received before the ticks are skipped, so only new ones are counted.
            int before = host.player.received().size();
            host.tick(2);
            assertTrue(data.isSoulState());
            // Exactly one message containing lifespan.exhausted_death over two ticks shows the
            // soul transition ran once.
            assertEquals(1, host.player.received().subList(before, host.player.received().size()).stream()
                    .filter(m -> m.getString().contains("lifespan.exhausted_death")).count());
            // Resetting bone age to zero restores the lifespan, yet revival must still be refused
            // because this death was a lifespan death.
            data.setBoneAge(0.0D);
            assertTrue(EarthOriginRevivalHandler.lifespanBlocksRevival(host.player, data), "a lifespan death bars revival after a restored lifespan");
        } finally {
            // clearLife runs before the data is restored, so the recorded lifespan death does not
            // carry into other tests.
            EarthOriginRevivalHandler.clearLife(host.player);
            data.deserializeNBT(saved);
            leaveDifu(host);
        }
    }
}
