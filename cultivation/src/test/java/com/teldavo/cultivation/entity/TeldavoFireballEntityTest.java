/*
 * Tests the Teldavo fireball in two ways. The first test gives it extra damage, scales that by
 * 1.5, and hits a Xuan Gui directly; the target must lose health and the fireball must be removed.
 * The second test leaves a fireball idle until it burns out at 300 ticks. It then shows that a
 * fireball set up as a terrain-only breach refuses extra damage and cannot hit an entity.
 */
package com.teldavo.cultivation.entity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.registry.ModEntities;
import host.Launcher;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.EntityHitResult;
import org.junit.jupiter.api.Test;

class TeldavoFireballEntityTest {
    @Test
    void aDirectHitDealsTheExtraDamageAndTheFireballIsSpent() {
        Launcher host = TestHost.get();
        LivingEntity target = (LivingEntity) ModEntities.XUAN_GUI.get().m_20615_(host.level);
        TeldavoFireballEntity fireball = ModEntities.TELDAVO_FIREBALL.get().m_20615_(host.level);
        try {
            target.m_6034_(12030.5D, 70.0D, 40.5D);
            fireball.m_6034_(12030.5D, 71.0D, 40.5D);
            host.level.m_7967_(target);
            host.level.m_7967_(fireball);
            fireball.setExtraDamage(7);
            // 7 × 1.5 = 10.5, and the expected 11 shows the product is rounded up rather than
            // truncated.
            fireball.multiplyExtraDamage(1.5D);
            assertEquals(11, fireball.getExtraDamage());
            float before = target.m_21223_();
            // Calls the hit handler directly with an entity hit result, so the outcome does not
            // depend on flight or collision.
            fireball.m_6532_(new EntityHitResult(target));
            assertTrue(target.m_21223_() < before, "health " + before + " -> " + target.m_21223_());
            assertTrue(fireball.m_213877_());
        } finally {
            target.m_146870_();
            fireball.m_146870_();
            host.tick(1);
        }
    }

    @Test
    void aFireballBurnsOutAfterFifteenSecondsAndBreachesHitNoOne() {
        Launcher host = TestHost.get();
        TeldavoFireballEntity fireball = ModEntities.TELDAVO_FIREBALL.get().m_20615_(host.level);
        try {
            fireball.m_6034_(12034.5D, 90.0D, 40.5D);
            host.level.m_7967_(fireball);
            // After 298 ticks the fireball is still present; two more bring it to 300, which is 15
            // seconds at 20 ticks per second.
            host.tick(298);
            assertFalse(fireball.m_213877_());
            host.tick(2);
            assertTrue(fireball.m_213877_());

            TeldavoFireballEntity breach = ModEntities.TELDAVO_FIREBALL.get().m_20615_(host.level);
            // With an empty list the breach setup returns false.
            assertFalse(breach.setTerrainOnlyObstacleBreach(java.util.UUID.randomUUID(), java.util.List.of()));
            breach.setExtraDamage(9);
            // On this fireball the extra damage stays 0 even after it is set to 9.
            assertEquals(0, breach.getExtraDamage());
            // The fireball is never added to the level; the check only asks whether it may hit a
            // fresh Xuan Gui.
            assertFalse(breach.m_5603_(ModEntities.XUAN_GUI.get().m_20615_(host.level)));
        } finally {
            fireball.m_146870_();
        }
    }
}
