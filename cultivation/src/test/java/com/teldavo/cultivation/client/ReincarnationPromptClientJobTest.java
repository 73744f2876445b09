/*
 * Tests the path from death to reincarnation. A cultivator with an identity and an equipped
 * technique is killed by command and must become a soul. After 60 ticks it must be in Difu, with
 * reincarnation pending and the ReincarnationScreen open, which the host's screen command must
 * also report. The finally block closes the screen, cancels the queued transfer and clears both
 * flags. It also moves the player back to the host level if the player ended up elsewhere.
 */
package com.teldavo.cultivation.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.client.screen.ReincarnationScreen;
import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.technique.Technique;
import com.teldavo.cultivation.event.DifuDeathTransferQueue;
import com.teldavo.cultivation.registry.ModDimensions;
import host.Launcher;
import net.minecraft.client.Minecraft;
import org.junit.jupiter.api.Test;

/** A cultivator's death makes it a soul bound for Difu; arrived there, its reincarnation is due and the screen opens. */
class ReincarnationPromptClientJobTest {
    @Test
    void aSoulArrivingInDifuIsAskedToChoose() {
        Launcher host = TestHost.get();
        Minecraft mc = Minecraft.m_91087_();
        CultivationData data = CultivationCapability.get(host.player).orElseThrow();
        try {
            data.setIdentityId("farmer");
            data.equipTechnique(Technique.BASIC_MIND.id());
            host.run("/kill Dev");
            assertTrue(data.isSoulState(), "the cultivator walks on as a soul");
            // Sixty ticks give the queued transfer to Difu time to run before the dimension is
            // checked.
            host.run("tick 60");
            assertEquals(ModDimensions.DIFU, host.player.m_9236_().m_46472_(), "the soul is in Difu");
            assertTrue(data.isReincarnationPending());
            assertInstanceOf(ReincarnationScreen.class, mc.f_91080_);
            // Reading the output once first throws away earlier text, so the contains check sees
            // only what the screen command printed.
            TestHost.output();
            host.run("screen");
            assertTrue(TestHost.output().contains("ReincarnationScreen"), "the host shows the screen open");
        } finally {
            mc.m_91152_(null);
            DifuDeathTransferQueue.cancelPlayer(host.player.m_20148_());
            data.setSoulState(false);
            data.setReincarnationPending(false);
            if (host.player.m_9236_() != host.level) {
                host.player.m_8999_(host.level, 0.0D, 0.0D, 0.0D, 0.0F, 0.0F);
                host.level.entities().remove(host.player);
            }
        }
    }
}
