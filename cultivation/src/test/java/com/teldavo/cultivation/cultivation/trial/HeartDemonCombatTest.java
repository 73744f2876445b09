/*
 * Runs the question-heart trial from entry to combat to test the demon's combat rules. The test
 * saves the player's cultivation data and the config, sets up a peak Nascent Soul with one pill
 * credit, asks for a breakthrough, and ticks until the inner-world cell is prepared. It ticks
 * until the demon reaches its combat phase and checks the announcement and the target. It then
 * spawns an outsider beside the demon and checks that the outsider's blow and its targeting are
 * both ignored. Last, it marks the session as returning, expects the demon to drop its target, and
 * writes the original session back. The finally block fails any trial still running, waits out
 * cell jobs, and restores the player, the config and the data.
 */
package com.teldavo.cultivation.cultivation.trial;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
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
import com.teldavo.cultivation.registry.ModEntities;
import host.Launcher;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import org.junit.jupiter.api.Test;

/**
 * The question-heart demon in combat: it tells its participant the fight begins, turns on the
 * participant, takes no blow and no target from an outsider, and fights no one once the
 * participant's trial is no longer active.
 */
class HeartDemonCombatTest {
    @Test
    void theHeartDemonFightsOnlyItsParticipantWhileTheTrialIsActive() {
        Launcher host = TestHost.get();
        CultivationData data = CultivationCapability.get(host.player).orElseThrow();
        CompoundTag saved = data.serializeNBT();
        String forced = ModCommonConfig.CULTIVATION_DIFFICULTY_FORCE.get();
        // Whether the player was in the level's entity list, and its age, are noted here so the
        // finally block can undo what the trial's travel changes.
        boolean listed = host.level.entities().contains(host.player);
        int age = host.player.f_19797_;
        WanderingCultivatorEntity outsider = null;
        try {
            // The forced-difficulty config is blanked for the run and put back in finally.
            ModCommonConfig.CULTIVATION_DIFFICULTY_FORCE.set("");
            data.setIdentityId("farmer");
            data.setCultivationDifficulty(CultivationDifficulty.EASY);
            data.setRealm(Realm.NASCENT_SOUL);
            data.setSubStage(SubStage.PEAK);
            // Full progress plus one pill credit meets the trial's entry conditions; the manager
            // test shows that without the pill nothing is queued.
            data.setCultivationProgress(data.getMaxCultivation());
            data.progression().addCredit("question_heart_pill", 1L);
            ModNetwork.CHANNEL.sendToServer(new RequestBreakthroughPacket());
            // The 30000-tick cap bounds the wait, so a cell that never finishes fails the
            // assertions below instead of hanging the run.
            for (int i = 0; i < 30000 && InnerWorldPreparation.pending(host.player.m_20148_()); i++) {
                host.tick(1);
            }
            WanderingCultivatorEntity demon = InnerWorldTrialManager.questionHeartDemon(host.player).orElseThrow();
            // Output is drained here so the check below only sees text printed from the phase
            // change on.
            TestHost.output();
            for (int i = 0; i < 1200 && demon.heartDemonPhase() != WanderingCultivatorEntity.HeartDemonPhase.COMBAT; i++) {
                host.tick(1);
            }
            // One more tick after the phase changes lets the announcement reach the output.
            host.tick(1);
            assertTrue(TestHost.output().contains("hud.teldavo_cultivation.heart_demon.phase.combat"), "the participant is told the fight begins");
            assertSame(host.player, demon.m_5448_(), "the demon turns on its participant");

            ServerLevel inner = (ServerLevel) demon.m_9236_();
            outsider = ModEntities.WANDERING_CULTIVATOR.get().m_20615_(inner);
            outsider.m_21557_(true);
            outsider.m_6034_(demon.m_20185_() + 2.0D, demon.m_20186_(), demon.m_20189_());
            inner.m_7967_(outsider);
            float health = demon.m_21223_();
            demon.f_19802_ = 0;
            // The blow is built as coming from the outsider, so the refusal comes from who struck,
            // not from the kind of damage.
            assertFalse(demon.m_6469_(inner.m_269111_().m_269333_(outsider), 5.0F), "an outsider's blow is refused");
            assertEquals(health, demon.m_21223_(), "and takes no health");
            demon.m_6710_(outsider);
            assertSame(host.player, demon.m_5448_(), "nor is the outsider taken as a target");

            InnerWorldSessionData.Session session = InnerWorldSessionData.read(host.player).orElseThrow();
            // Only the state changes; enteredAt is kept so the untouched session can be written
            // back two lines below.
            InnerWorldSessionData.write(host.player, session.withState(InnerWorldSessionData.State.RETURNING, session.enteredAt()));
            host.tick(1);
            assertNull(demon.m_5448_(), "with the trial no longer active the demon fights no one");
            InnerWorldSessionData.write(host.player, session);
        } finally {
            if (outsider != null) outsider.m_146870_();
            // Only a player still in the inner world needs the trial failed; the failure also
            // starts the cell reset waited on below.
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
            host.player.m_21219_(); // the failed trial's dao-heart wound
            ModCommonConfig.CULTIVATION_DIFFICULTY_FORCE.set(forced);
            data.deserializeNBT(saved);
        }
    }
}
