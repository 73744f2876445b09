/*
 * Drives one full Question-Heart breakthrough through the shared test host. The player's
 * cultivation data is set to the Nascent Soul peak, the pill is used through a host command, and
 * the breakthrough request goes over the mod's network channel. The host is then ticked until the
 * inner-world preparation stops pending, the heart demon is brought to combat and struck, and
 * ticking goes on until the player leaves the inner world. The data, the forced difficulty, the
 * player's entity listing and its age are captured first and restored in finally, because the host
 * and player are shared with other tests.
 */
package com.teldavo.cultivation.cultivation.trial;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.config.ModCommonConfig;
import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.CultivationDifficulty;
import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.cultivation.realm.SubStage;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;
import com.teldavo.cultivation.network.ModNetwork;
import com.teldavo.cultivation.network.RequestBreakthroughPacket;
import com.teldavo.cultivation.registry.ModDimensions;
import host.Launcher;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.Level;
import org.junit.jupiter.api.Test;

/** The Question-Heart pill eaten lets its trial begin; beating the heart demon of the trial commits the breakthrough to Soul Formation and brings the player home. */
class QuestionHeartVictoryTest {
    @Test
    void aDefeatedHeartDemonCommitsTheQuestionHeartSuccess() {
        Launcher host = TestHost.get();
        CultivationData data = CultivationCapability.get(host.player).orElseThrow();
        CompoundTag saved = data.serializeNBT();
        String forced = ModCommonConfig.CULTIVATION_DIFFICULTY_FORCE.get();
        // Whether the player was already listed decides the cleanup: only a player that was not
        // listed before is removed again.
        boolean listed = host.level.entities().contains(host.player);
        int age = host.player.f_19797_;
        try {
            // The forced difficulty is blanked so the EASY difficulty set on the data is the one
            // in play; the old value goes back in finally.
            ModCommonConfig.CULTIVATION_DIFFICULTY_FORCE.set("");
            data.setIdentityId("farmer");
            data.setCultivationDifficulty(CultivationDifficulty.EASY);
            data.setRealm(Realm.NASCENT_SOUL);
            data.setSubStage(SubStage.PEAK);
            // Progress at the maximum makes the peak bar full when the request arrives.
            data.setCultivationProgress(data.getMaxCultivation());
            host.run("use teldavo_cultivation:question_heart_pill");
            host.run("tick 40");
            ModNetwork.CHANNEL.sendToServer(new RequestBreakthroughPacket());
            // The 30000-tick bound keeps a preparation that never ends from hanging the test.
            for (int i = 0; i < 30000 && InnerWorldPreparation.pending(host.player.m_20148_()); i++) {
                host.tick(1);
            }
            // orElseThrow fails the test here if no demon is linked to the player's trial.
            WanderingCultivatorEntity demon = InnerWorldTrialManager.questionHeartDemon(host.player).orElseThrow();
            for (int i = 0; i < 1200 && demon.heartDemonPhase() != WanderingCultivatorEntity.HeartDemonPhase.COMBAT; i++) {
                host.tick(1);
            }
            // The blow comes from the player, and its amount is one million above the value read
            // from the demon just before, which the next assertion requires to be lethal.
            demon.m_6469_(host.player.m_269291_().m_269075_(host.player), demon.m_21223_() + 1.0E6F);
            assertEquals(WanderingCultivatorEntity.HeartDemonPhase.DEFEAT, demon.heartDemonPhase(), "the lethal blow defeats it");
            // Up to 200 ticks let the trip out of the inner world finish before the realm and
            // dimension are checked.
            for (int i = 0; i < 200 && host.player.m_9236_().m_46472_().equals(ModDimensions.INNER_WORLD); i++) {
                host.tick(1);
            }
            assertTrue(demon.heartDemonSuccessCommitted(), "the success is committed");
            assertEquals(Realm.SOUL_FORMATION, data.getRealm(), "the breakthrough is committed");
            assertEquals(Level.f_46428_, host.player.m_9236_().m_46472_(), "and the player is home");
        } finally {
            // If an assertion failed while the player was still inside, the trial is failed and
            // the loop below waits until no preparation job is left for the player.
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
            // Config and data are restored last, after any failed trial, so the saved record
            // overwrites whatever the failure changed.
            ModCommonConfig.CULTIVATION_DIFFICULTY_FORCE.set(forced);
            data.deserializeNBT(saved);
        }
    }
}
