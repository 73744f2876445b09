/*
 * Tests a shared hook that reports the health a hit actually removed, through four consumers: the
 * Myriad domain, the Blood Flame Raiment, Asura lifesteal and the evil faction drain. withVictim
 * stages the player and a zombie in a distant region and restores them after. playerHit strikes
 * the zombie as the player and measures the real loss. Each test sets up one consumer and checks
 * the player's health, Qi or the raiment's tally against that measured loss, never against the
 * damage asked for.
 */
package com.teldavo.cultivation.event;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.MoralityHelper;
import com.teldavo.cultivation.cultivation.faction.FactionCombat;
import com.teldavo.cultivation.cultivation.faction.FactionFortune;
import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.cultivation.technique.Technique;
import com.teldavo.cultivation.entity.BloodFlameRaimentEntity;
import com.teldavo.cultivation.network.CastSpellPacket;
import com.teldavo.cultivation.network.ModNetwork;
import host.Launcher;
import java.util.function.BiConsumer;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

/**
 * The common actual-loss funnel: the health a settled hit really took is told once to the Myriad
 * domain holding the target, the attacker's Blood Flame Raiment, its Asura lifesteal and the evil
 * faction's drain.
 */
class BloodthirstCurseHandlerTest {
    /** The player stands in this test's region with a zombie 4 blocks away; all is put back after. */
    private static void withVictim(BiConsumer<CultivationData, Zombie> body) {
        Launcher host = TestHost.get();
        CultivationData data = CultivationCapability.get(host.player).orElseThrow();
        CompoundTag saved = data.serializeNBT();
        // Position and health are saved because bodies move the player and set its health; the
        // finally block puts both back after discarding the zombie and restoring the data.
        Vec3 home = host.player.m_20182_();
        float health = host.player.m_21223_();
        Zombie zombie = EntityType.f_20501_.m_20615_(host.level);
        try {
            host.player.m_6034_(122000.5D, 70.0D, 100.5D);
            zombie.m_6034_(122004.5D, 70.0D, 100.5D);
            host.level.m_7967_(zombie);
            body.accept(data, zombie);
        } finally {
            zombie.m_146870_();
            data.deserializeNBT(saved);
            host.player.m_6034_(home.f_82479_, home.f_82480_, home.f_82481_);
            host.player.m_21153_(health);
        }
    }

    /** Hits the zombie as the player and returns the health it really lost. */
    private static float playerHit(Zombie zombie, float amount) {
        Launcher host = TestHost.get();
        float before = zombie.m_21223_();
        // Zeroed before every hit; the raiment test hits twice in a row and counts on both
        // landing.
        zombie.f_19802_ = 0;
        assertTrue(zombie.m_6469_(host.level.m_269111_().m_269075_(host.player), amount));
        float lost = before - zombie.m_21223_();
        // A hit that removed nothing would let the equality checks in the tests pass trivially, so
        // it fails here.
        assertTrue(lost > 0.0F);
        return lost;
    }

    @Test
    void theMyriadOwnerGainsOnlyTheHealthAnOverkillReallyTook() {
        withVictim((data, zombie) -> {
            Launcher host = TestHost.get();
            try {
                // Mahayana with full Qi lets the domain cast succeed; Qi is then halved to leave
                // room for the gain.
                data.setRealm(Realm.MAHAYANA);
                data.setCurrentQi(data.getMaxQi());
                assertTrue(Blood03DomainHandler.castMyriadPlayer(host.player).success());
                long qi = data.getMaxQi() / 2;
                data.setCurrentQi(qi);
                host.player.m_21153_(10.0F);
                zombie.m_21153_(5.0F);
                // The 100 damage comes from a source that does not name the player, and with only
                // 5 health the zombie loses 5: the domain owner goes from 10 to 15 health and from
                // half-max Qi to half-max plus 5.
                assertTrue(zombie.m_6469_(host.level.m_269111_().m_269264_(), 100.0F));
                assertEquals(15.0F, host.player.m_21223_(), 1.0E-4F, "healed by the 5 lost, not the 100 tried");
                assertEquals(qi + 5L, data.getCurrentQi(), "and floor(5) qi (max " + data.getMaxQi() + ")");
            } finally {
                // Deactivated inside the lambda, before withVictim restores the data, so the
                // domain does not outlast a failing assertion.
                Blood03DomainHandler.deactivateMyriadPlayer(host.player);
            }
        });
    }

    @Test
    void theRaimentRecordsEachOwnHitOnce() {
        withVictim((data, zombie) -> {
            Launcher host = TestHost.get();
            data.learnSpell(Spell.BLOOD_FLAME_RAIMENT);
            data.setSpellEnabled(Spell.BLOOD_FLAME_RAIMENT, true);
            data.setEquippedSpellAt(0, Spell.BLOOD_FLAME_RAIMENT.id());
            data.setSelectedSpellSlot(0);
            data.setRealm(com.teldavo.cultivation.cultivation.realm.Realm.TRIBULATION_TRANSCENDENCE);
            data.setCurrentQi(100L);
            // The cast goes through the same channel a client uses; activeEffect then reads back
            // the raiment the cast created.
            ModNetwork.CHANNEL.sendToServer(new CastSpellPacket());
            BloodFlameRaimentEntity effect = BloodFlameRaimentHandler.activeEffect(host.player);
            try {
                assertNotNull(effect);
                float lost = playerHit(zombie, 2.0F);
                // The tally equals the measured loss, so it records health lost rather than the 2
                // requested.
                assertEquals(lost, effect.getActualDamageDealt(), 1.0E-4F);
                lost += playerHit(zombie, 2.0F);
                assertEquals(lost, effect.getActualDamageDealt(), 1.0E-4F, "summed over hits");
            } finally {
                BloodFlameRaimentHandler.finish(effect, BloodFlameRaimentEntity.ReleaseReason.TEST_CLEANUP);
            }
        });
    }

    @Test
    void theAsuraCodexStealsFifteenPercentOfTheLoss() {
        withVictim((data, zombie) -> {
            Launcher host = TestHost.get();
            data.setRealm(Realm.SOUL_FORMATION);
            data.learnTechnique(Technique.ASURA_BLOOD_CODEX.id());
            data.setEquippedTechniqueId(Technique.ASURA_BLOOD_CODEX.id());
            host.player.m_21153_(10.0F);
            float lost = playerHit(zombie, 4.0F);
            // Lifesteal is 15% of the real loss: a loss of 4 would heal 0.6, leaving 10.6.
            assertEquals(10.0F + lost * 0.15F, host.player.m_21223_(), 1.0E-4F);
        });
    }

    @Test
    void anEvilMemberDrainsByTheEvilFortune() {
        withVictim((data, zombie) -> {
            Launcher host = TestHost.get();
            data.setRealm(Realm.MAHAYANA);
            // With morality at -500 the expected drain is taken from the EVIL path's fortune.
            data.setMorality(-500);
            data.learnSpell(Spell.SENLUO_FAVOR);
            data.setSpellEnabled(Spell.SENLUO_FAVOR, true);
            host.player.m_21153_(10.0F);
            float lost = playerHit(zombie, 4.0F);
            // The ratio is computed the same way from the level's current evil fortune points, so
            // the check holds whatever those points are; a ratio of 0.1 on a loss of 4 would give
            // 10.4.
            double ratio = FactionCombat.drainRatio(FactionFortune.points(host.level, MoralityHelper.Path.EVIL));
            assertEquals(10.0F + (float) (lost * ratio), host.player.m_21223_(), 1.0E-4F);
        });
    }
}
