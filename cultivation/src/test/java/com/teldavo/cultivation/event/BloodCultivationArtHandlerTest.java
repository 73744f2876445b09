/*
 * Checks that Asura Blood Codex kill rewards stop at twenty per window. The player, at Soul
 * Formation with the codex learned, kills twenty-one zombies, ticking once after each. Only twenty
 * are counted. The world-cultivation remainder is read before the kills and must afterwards equal
 * that remainder plus 20, modulo 100. For example, a remainder of 95 becomes 15.
 */
package com.teldavo.cultivation.event;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.cultivation.technique.Technique;
import host.Launcher;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Zombie;
import org.junit.jupiter.api.Test;

/**
 * The Asura Blood Codex turns kills into cultivation, a point a kill and twenty a minute, counted
 * before the world slows the gain (the Overworld keeps a hundredth and carries the rest over).
 */
class BloodCultivationArtHandlerTest {
    @Test
    void twentyKillsAMinuteAreTakenAndTheRestGoesUnpaid() {
        Launcher host = TestHost.get();
        CultivationData data = CultivationCapability.get(host.player).orElseThrow();
        CompoundTag saved = data.serializeNBT();
        try {
            data.setRealm(Realm.SOUL_FORMATION);
            data.learnTechnique(Technique.ASURA_BLOOD_CODEX.id());
            int remainder = data.worldCultivation().remainder();
            // Twenty-one kills, one more than the cap, all made within a few ticks so they fall in
            // the same window.
            for (int i = 0; i < 21; i++) {
                Zombie zombie = EntityType.f_20501_.m_20615_(host.level);
                zombie.m_6034_(118080.5D + i, 61.0D, 80.5D);
                host.level.m_7967_(zombie);
                // 1000 damage from the player's source kills each zombie outright, so every kill
                // counts toward the codex.
                zombie.m_6469_(host.level.m_269111_().m_269075_(host.player), 1000.0F);
                host.tick(1);
                zombie.m_146870_();
            }
            assertEquals(20, data.getBloodCultivationGainedInWindow(), "twenty kills a minute are taken");
            assertEquals((remainder + 20) % 100, data.worldCultivation().remainder(), "each carried over at the world's rate");
        } finally {
            data.deserializeNBT(saved);
        }
    }
}
