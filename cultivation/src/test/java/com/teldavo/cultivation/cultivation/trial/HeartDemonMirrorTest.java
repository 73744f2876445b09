/*
 * Checks that the question-heart demon mirrors the cultivator it was made for. The setup matches
 * the combat test, but also makes the player a demon of the SHUANG_YA bloodline in human form. It
 * then asks for a breakthrough and ticks until the cell is ready. Inside the inner world it
 * searches a 64-block box round the player for wandering cultivators whose heart-demon owner is
 * this player, and expects exactly one. It then compares that demon's race, bloodline and form.
 * The finally block fails the trial, waits for cell jobs, and restores the player's listing and
 * age, the config and the saved data.
 */
package com.teldavo.cultivation.cultivation.trial;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.config.ModCommonConfig;
import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.CultivationDifficulty;
import com.teldavo.cultivation.cultivation.beast.BeastLineage;
import com.teldavo.cultivation.cultivation.race.Race;
import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.cultivation.realm.SubStage;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;
import com.teldavo.cultivation.network.ModNetwork;
import com.teldavo.cultivation.network.RequestBreakthroughPacket;
import com.teldavo.cultivation.registry.ModDimensions;
import host.Launcher;
import java.util.List;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.Level;
import org.junit.jupiter.api.Test;

/** The question-heart trial's heart demon is the cultivator's mirror: its race, bloodline and form. */
class HeartDemonMirrorTest {
    @Test
    void aDemonInHumanFormMeetsAHumanFormedDemonOfItsOwnBloodline() {
        Launcher host = TestHost.get();
        CultivationData data = CultivationCapability.get(host.player).orElseThrow();
        CompoundTag saved = data.serializeNBT();
        String forced = ModCommonConfig.CULTIVATION_DIFFICULTY_FORCE.get();
        // The listing and age are recorded so the finally block can take the player back out of
        // the entity list if the trip added it.
        boolean listed = host.level.entities().contains(host.player);
        int age = host.player.f_19797_;
        try {
            ModCommonConfig.CULTIVATION_DIFFICULTY_FORCE.set("");
            data.setIdentityId("farmer");
            data.setCultivationDifficulty(CultivationDifficulty.EASY);
            data.setRace(Race.DEMON);
            data.setBloodline(BeastLineage.SHUANG_YA);
            data.setHumanForm(true);
            data.setRealm(Realm.NASCENT_SOUL);
            data.setSubStage(SubStage.PEAK);
            data.setCultivationProgress(data.getMaxCultivation());
            // One credit is enough; the manager test shows that a request without it queues
            // nothing.
            data.progression().addCredit("question_heart_pill", 1L);
            ModNetwork.CHANNEL.sendToServer(new RequestBreakthroughPacket());
            for (int i = 0; i < 30000 && InnerWorldPreparation.pending(host.player.m_20148_()); i++) {
                host.tick(1);
            }
            // Being in the inner world shows the wait ended by entry and not by reaching the
            // 30000-tick cap.
            assertEquals(ModDimensions.INNER_WORLD, host.player.m_9236_().m_46472_());
            // Filtering on the owner UUID keeps any other wandering cultivator nearby out of the
            // count.
            List<WanderingCultivatorEntity> demons = host.player.m_9236_().m_6443_(WanderingCultivatorEntity.class,
                    host.player.m_20191_().m_82400_(64.0D), npc -> host.player.m_20148_().equals(npc.heartDemonOwnerUuid()));
            assertEquals(1, demons.size(), "one heart demon waits in the cell");
            WanderingCultivatorEntity demon = demons.get(0);
            assertTrue(demon.race() == Race.DEMON && demon.bloodline() == BeastLineage.SHUANG_YA && demon.humanForm(),
                    "it mirrors the race, the bloodline and the human form");
        } finally {
            // Failing the trial brings the player back; the loop after it waits until the cell's
            // jobs are done before anything is restored.
            if (host.player.m_9236_().m_46472_().equals(ModDimensions.INNER_WORLD)) {
                InnerWorldTrialManager.failTrial(host.player);
            }
            for (int i = 0; i < 30000 && InnerWorldPreparation.hasJob(host.player.m_20148_()); i++) {
                host.tick(1);
            }
            if (!listed) {
                host.level.entities().remove(host.player);
                host.player.f_19797_ = age;
            }
            ModCommonConfig.CULTIVATION_DIFFICULTY_FORCE.set(forced);
            data.deserializeNBT(saved);
        }
    }
}
