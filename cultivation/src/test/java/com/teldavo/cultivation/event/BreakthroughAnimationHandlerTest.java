/*
 * Tests a breakthrough requested with RequestBreakthroughPacket over the network channel. The
 * handler refuses an unready player with a chat message. Otherwise it marks the data as pending
 * and raises the Qi layer only on the animation's last tick, dropping the animation if the layer
 * changes first. withQiRefiningPlayer stages a player at Qi Refining layer 3 with EASY difficulty
 * and the forced-difficulty setting overridden, then restores setting and data; lastMessage
 * returns the text of the newest message the player received.
 */
package com.teldavo.cultivation.event;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.config.ModCommonConfig;
import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.CultivationDifficulty;
import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.network.ModNetwork;
import com.teldavo.cultivation.network.RequestBreakthroughPacket;
import host.Launcher;
import net.minecraft.nbt.CompoundTag;
import org.junit.jupiter.api.Test;

/** A breakthrough asked for by the client, played out as its animation on the server's ticks. */
class BreakthroughAnimationHandlerTest {
    /**
     * Throws if the player has received nothing, so call it only after a request that answers.
     */
    private static String lastMessage(Launcher host) {
        var received = host.player.received();
        return received.get(received.size() - 1).getString();
    }

    private interface Body {
        void run(Launcher host, CultivationData data);
    }

    private static void withQiRefiningPlayer(Body body) {
        Launcher host = TestHost.get();
        CultivationData data = CultivationCapability.get(host.player).orElseThrow();
        CompoundTag saved = data.serializeNBT();
        // Read before the override so the finally block can set it back for later tests.
        String forced = ModCommonConfig.CULTIVATION_DIFFICULTY_FORCE.get();
        try {
            ModCommonConfig.CULTIVATION_DIFFICULTY_FORCE.set("");
            data.setIdentityId("farmer");
            data.setCultivationDifficulty(CultivationDifficulty.EASY);
            data.setRealm(Realm.QI_REFINING);
            data.setQiLayer(3L);
            body.run(host, data);
        } finally {
            data.progression().clearAscension();
            ModCommonConfig.CULTIVATION_DIFFICULTY_FORCE.set(forced);
            data.deserializeNBT(saved);
        }
    }

    @Test
    void aReadyQiRefinerRisesOneLayerWhenTheMinorAnimationEnds() {
        withQiRefiningPlayer((host, data) -> {
            // Progress 0 is not ready: the request is refused with a not_ready message and nothing
            // is left pending.
            data.setCultivationProgress(0L);
            ModNetwork.CHANNEL.sendToServer(new RequestBreakthroughPacket());
            assertTrue(lastMessage(host).contains("breakthrough.not_ready"), lastMessage(host));
            assertFalse(BreakthroughAnimationHandler.pending(data));

            data.setCultivationProgress(data.getMaxCultivation());
            ModNetwork.CHANNEL.sendToServer(new RequestBreakthroughPacket());
            assertTrue(BreakthroughAnimationHandler.pending(data));
            // MINOR_TICKS - 1 ticks leave layer 3; the one tick after commits 3 to 4 and clears
            // pending.
            host.tick(BreakthroughAnimationHandler.MINOR_TICKS - 1);
            assertEquals(3L, data.getQiLayer(), "nothing is committed before the animation's last tick");
            host.tick(1);
            assertFalse(BreakthroughAnimationHandler.pending(data));
            assertEquals(4L, data.getQiLayer());
            assertTrue(host.player.received().stream().anyMatch(m -> m.getString().contains("layer_success")));
        });
    }

    @Test
    void theAnimationIsCalledOffWhenTheLayerChangesBeforeItEnds() {
        withQiRefiningPlayer((host, data) -> {
            data.setCultivationProgress(data.getMaxCultivation());
            ModNetwork.CHANNEL.sendToServer(new RequestBreakthroughPacket());
            assertTrue(BreakthroughAnimationHandler.pending(data));
            // Changing the layer while pending makes the next tick drop the animation; a further
            // full MINOR_TICKS shows that no late commit overwrote the 5.
            data.setQiLayer(5L);
            host.tick(1);
            assertFalse(BreakthroughAnimationHandler.pending(data));
            host.tick(BreakthroughAnimationHandler.MINOR_TICKS);
            assertEquals(5L, data.getQiLayer());
        });
    }
}
