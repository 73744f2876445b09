/*
 * Checks that a Mowu begins an attack as soon as it has a target and that the blow lands partway
 * through it. The Mowu's random sources are seeded before its spawn call, so the species and
 * attack it draws are the same on every run. It is then initialized at the first Qi Refining
 * sub-stage, with a still zombie 1.5 blocks east as its target. After one tick, an attack track
 * (network id 3 or higher) must be running with no damage dealt yet. Up to 30 further ticks must
 * bring the prey's health down.
 */
package com.teldavo.cultivation.entity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.cultivation.realm.SubStage;
import com.teldavo.cultivation.registry.ModEntities;
import host.Launcher;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobSpawnType;
import org.junit.jupiter.api.Test;

class MowuEntityTest {
    @Test
    void aMowuNextToItsTargetStartsAnAttackAndItsBlowLandsPartWayThrough() {
        Launcher host = TestHost.get();
        MowuEntity mowu = ModEntities.MOWU.get().m_20615_(host.level);
        LivingEntity prey = EntityType.f_20501_.m_20615_(host.level); // a zombie has no agility to side-step the hit by chance
        try {
            mowu.m_6034_(39020.5D, 64.0D, 80.5D);
            seed(mowu); // its species and its attack are drawn from its own random: fixed here, so the test does not rest on chance
            mowu.m_6518_(host.level, host.level.m_6436_(mowu.m_20183_()), MobSpawnType.SPAWN_EGG, null, null);
            // This runs after the spawn call, so the realm, sub-stage and level given here are the
            // ones the test measures.
            mowu.initialize(Realm.QI_REFINING, SubStage.values()[0], 1);
            prey.m_6034_(39022.0D, 64.0D, 80.5D);
            ((net.minecraft.world.entity.Mob) prey).m_21557_(true); // the prey stands still: the strike is under test
            host.level.m_7967_(mowu);
            host.level.m_7967_(prey);
            mowu.m_6710_(prey);
            float before = prey.m_21223_();
            host.tick(1);
            // Track ids below 3 do not count as attack tracks for this assertion.
            assertTrue(mowu.animationTrackNetworkId() >= 3, "an attack track starts at once");
            assertEquals(before, prey.m_21223_(), "the blow is not on the first tick");
            // The loop stops on the first tick the health drops. The assertion below fails only if
            // 30 ticks pass without damage.
            for (int t = 0; t < 30 && prey.m_21223_() >= before; t++) host.tick(1);
            assertTrue(prey.m_21223_() < before, "the blow lands within the attack");
        } finally {
            mowu.m_146870_();
            prey.m_146870_();
            host.tick(1);
        }
    }

    /**
     * Two random sources are both seeded to 1. One is the Entity field f_19796_, reached by
     * reflection; the other is the one that m_217043_ returns. A failed lookup becomes an
     * IllegalStateException, so the test fails instead of running unseeded.
     */
    private static void seed(MowuEntity mowu) {
        try {
            java.lang.reflect.Field random = net.minecraft.world.entity.Entity.class.getDeclaredField("f_19796_");
            random.setAccessible(true);
            ((net.minecraft.util.RandomSource) random.get(mowu)).m_188584_(1L);
            mowu.m_217043_().m_188584_(1L);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
