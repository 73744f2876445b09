/*
 * Checks the timing and range rules of XuantingSuanniEntity's attacks against a zombie standing 2
 * blocks east. A pounce is refused at that distance. The riving peak deals nothing for 11 ticks
 * and lands on the 12th. A second riving peak is refused once the first has struck.
 */
package com.teldavo.cultivation.entity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.registry.ModEntities;
import host.Launcher;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobSpawnType;
import org.junit.jupiter.api.Test;

class XuantingSuanniEntityTest {
    @Test
    void theRivingPeakStrikesOnItsTwelfthTickAndAPounceNeedsRoom() {
        Launcher host = TestHost.get();
        XuantingSuanniEntity suanni = ModEntities.XUANTING_SUANNI.get().m_20615_(host.level);
        LivingEntity prey = EntityType.f_20501_.m_20615_(host.level); // a zombie has no agility to side-step the hit by chance
        try {
            // The suanni at x 12,220.5 and the prey at 12,222.5 are 2 blocks apart on the same z
            // line, which is close enough for the riving peak and too close for a pounce.
            suanni.m_6034_(12220.5D, 70.0D, 230.5D);
            suanni.m_6518_(host.level, host.level.m_6436_(suanni.m_20183_()), MobSpawnType.SPAWN_EGG, null, null);
            prey.m_6034_(12222.5D, 70.0D, 230.5D);
            ((net.minecraft.world.entity.Mob) prey).m_21557_(true); // both stand still and keep their facing: the strike is under test
            suanni.m_21557_(true);
            suanni.m_146922_(90.0F); // facing the prey, east of it
            suanni.m_5618_(90.0F);
            host.level.m_7967_(suanni);
            host.level.m_7967_(prey);
            // 2 blocks is less than the 3 a pounce needs, so the call returns false and starts
            // nothing.
            assertFalse(suanni.beginAttackForGameTest(XuantingSuanniEntity.AnimationTrack.POUNCE, prey),
                    "a pounce needs at least three blocks");
            float before = prey.m_21223_();
            assertTrue(suanni.beginAttackForGameTest(XuantingSuanniEntity.AnimationTrack.RIVING_PEAK, prey));
            // Eleven ticks bring the strike to the tick just before its peak; the prey's health
            // must be exactly unchanged.
            host.tick(11);
            assertEquals(before, prey.m_21223_(), "nothing lands before the peak");
            // The 12th tick is the one on which the strike lands.
            host.tick(1);
            assertTrue(prey.m_21223_() < before, "the riving peak lands");
            // Whether the attack is still running or its cooldown has begun, the call must return
            // false.
            assertFalse(suanni.beginAttackForGameTest(XuantingSuanniEntity.AnimationTrack.RIVING_PEAK, prey),
                    "no second strike mid-attack or on cooldown");
        } finally {
            suanni.m_146870_();
            prey.m_146870_();
            host.tick(1);
        }
    }
}
