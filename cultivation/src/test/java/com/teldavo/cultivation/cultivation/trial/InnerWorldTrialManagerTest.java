/*
 * Tests entry to the question-heart trial and its failure. After saving the player's data, the
 * config, its position, its listing and its age, it makes the player a peak Nascent Soul with full
 * progress. It then asks for a breakthrough twice: without a pill nothing is queued, and with one
 * credit the cell preparation starts. Once preparation ends, the player must be in the inner world
 * with an active session and the pill spent. Failing the trial must then wound the dao heart and
 * return the player to the overworld at its starting position. After the cell reset finishes and
 * one more tick, the session must no longer be active.
 */
package com.teldavo.cultivation.cultivation.trial;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.config.ModCommonConfig;
import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.CultivationDifficulty;
import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.cultivation.realm.SubStage;
import com.teldavo.cultivation.network.ModNetwork;
import com.teldavo.cultivation.network.RequestBreakthroughPacket;
import com.teldavo.cultivation.registry.ModDimensions;
import com.teldavo.cultivation.registry.ModEffects;
import host.Launcher;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

/** A Nascent Soul at its peak asking to break through is taken into its inner-world cell for the question-heart trial, for one pill; failing brings it back where it stood. */
class InnerWorldTrialManagerTest {
    @Test
    void aPeakNascentSoulWithAPillEntersTheQuestionHeartTrialAndAFailureBringsItBack() {
        Launcher host = TestHost.get();
        CultivationData data = CultivationCapability.get(host.player).orElseThrow();
        CompoundTag saved = data.serializeNBT();
        String forced = ModCommonConfig.CULTIVATION_DIFFICULTY_FORCE.get();
        Vec3 origin = host.player.m_20182_();
        boolean listed = host.level.entities().contains(host.player);
        int age = host.player.f_19797_;
        try {
            ModCommonConfig.CULTIVATION_DIFFICULTY_FORCE.set("");
            data.setIdentityId("farmer");
            data.setCultivationDifficulty(CultivationDifficulty.EASY);
            data.setRealm(Realm.NASCENT_SOUL);
            data.setSubStage(SubStage.PEAK);
            data.setCultivationProgress(data.getMaxCultivation());
            // The assertion right after the send has no tick in between, so the request is handled
            // at once and refused for lack of a pill.
            ModNetwork.CHANNEL.sendToServer(new RequestBreakthroughPacket());
            assertFalse(InnerWorldPreparation.pending(host.player.m_20148_()), "no pill, no trial");
            data.progression().addCredit("question_heart_pill", 1L);
            ModNetwork.CHANNEL.sendToServer(new RequestBreakthroughPacket());
            // Preparation is pending at once, before any tick, and the loop below runs until it
            // clears or the 30000-tick cap is reached.
            assertTrue(InnerWorldPreparation.pending(host.player.m_20148_()), "the cell is being prepared");
            for (int i = 0; i < 30000 && InnerWorldPreparation.pending(host.player.m_20148_()); i++) {
                host.tick(1);
            }
            assertEquals(ModDimensions.INNER_WORLD, host.player.m_9236_().m_46472_());
            assertTrue(InnerWorldTrialManager.isTrialSessionActive(host.player));
            assertEquals(0L, data.progression().credit("question_heart_pill"), "the pill is spent on entry");
            InnerWorldTrialManager.failTrial(host.player);
            // Five ticks let the return complete before the wound, the dimension and the position
            // are checked.
            host.tick(5);
            assertTrue(host.player.m_21023_(ModEffects.DAO_HEART_WOUND.get()), "a failed trial wounds the dao heart");
            assertEquals(Level.f_46428_, host.player.m_9236_().m_46472_());
            // The measure from the starting point must be below 1.0E-6, so the player is returned
            // to where it stood, not merely to the overworld.
            assertTrue(host.player.m_20182_().m_82557_(origin) < 1.0E-6, "back where it stood");
            for (int i = 0; i < 30000 && InnerWorldPreparation.hasJob(host.player.m_20148_()); i++) {
                host.tick(1); // the cell is reset behind it
            }
            // The session reads inactive only after the reset jobs drain and one further tick
            // passes.
            host.tick(1);
            assertFalse(InnerWorldTrialManager.isTrialSessionActive(host.player));
        } finally {
            // Covers an assertion failing while the player is still in the inner world, so the
            // trial is ended before anything is restored.
            if (host.player.m_9236_().m_46472_().equals(ModDimensions.INNER_WORLD)) {
                InnerWorldTrialManager.failTrial(host.player);
            }
            for (int i = 0; i < 30000 && InnerWorldPreparation.hasJob(host.player.m_20148_()); i++) {
                host.tick(1);
            }
            if (!listed) {
                host.level.entities().remove(host.player); // the host ticks its player apart from the level's entities
                host.player.f_19797_ = age;
            }
            ModCommonConfig.CULTIVATION_DIFFICULTY_FORCE.set(forced);
            data.deserializeNBT(saved);
        }
    }
}
