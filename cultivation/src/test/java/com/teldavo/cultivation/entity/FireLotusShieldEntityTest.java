/*
 * Spawns a XUAN_GUI owner with a FireLotusShieldEntity. It checks that the shield follows the
 * owner at chest height and blocks until pulseHit has spent its LOTUS_COUNT lotuses, and that it
 * is gone on the following tick. A shield loaded from NBT saved earlier is also gone after one
 * tick.
 */
package com.teldavo.cultivation.entity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.registry.ModEntities;
import host.Launcher;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.LivingEntity;
import org.junit.jupiter.api.Test;

class FireLotusShieldEntityTest {
    @Test
    void theShieldFollowsItsOwnerUntilSixLotusesAreSpent() {
        Launcher host = TestHost.get();
        LivingEntity owner = (LivingEntity) ModEntities.XUAN_GUI.get().m_20615_(host.level);
        // Null until built, so finally removes it only if construction got that far.
        FireLotusShieldEntity shield = null;
        FireLotusShieldEntity restored = ModEntities.FIRE_LOTUS_SHIELD.get().m_20615_(host.level);
        try {
            owner.m_6034_(12230.5D, 70.0D, 240.5D);
            owner.m_20242_(true);
            host.level.m_7967_(owner);
            shield = new FireLotusShieldEntity(host.level, owner);
            host.level.m_7967_(shield);
            host.tick(1);
            assertTrue(shield.isBlocking());
            // Moves the owner 4 blocks east; one tick later the shield is expected within 1.5
            // blocks of it in x.
            owner.m_6034_(12234.5D, 70.0D, 240.5D);
            host.tick(1);
            assertEquals(owner.m_20186_() + FireLotusShieldEntity.CHEST_Y, shield.m_20186_(), 0.25D);
            assertTrue(Math.abs(shield.m_20185_() - owner.m_20185_()) < 1.5D, "the shield moved with its owner");

            // Saved before any hit, so the copy restored below starts with LOTUS_COUNT.
            CompoundTag saved = shield.m_20240_(new CompoundTag());
            for (int hit = 0; hit < FireLotusShieldEntity.LOTUS_COUNT - 1; hit++) shield.pulseHit();
            assertEquals(1, shield.remainingLotuses());
            host.tick(1);
            // With one lotus left, the shield survives the tick.
            assertFalse(shield.m_213877_());
            shield.pulseHit();
            assertFalse(shield.isBlocking());
            // The last hit stopped blocking at once, and removal follows on this tick.
            host.tick(1);
            assertTrue(shield.m_213877_());

            restored.m_20258_(saved);
            assertEquals(FireLotusShieldEntity.LOTUS_COUNT, restored.remainingLotuses());
            restored.m_6034_(12238.5D, 70.0D, 240.5D);
            host.level.m_7967_(restored);
            host.tick(1);
            assertTrue(restored.m_213877_(), "a shield restored from disk does not come back");
        } finally {
            owner.m_146870_();
            if (shield != null) shield.m_146870_();
            restored.m_146870_();
            host.tick(1);
        }
    }
}
