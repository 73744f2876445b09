/*
 * Exercises the moss seed projectile. The first test sets a seed's damage, including a NaN that
 * reads back as 0, and calls its hit handler on a target. That single hit must lower the target's
 * health, apply the moss root bind effect and end the seed. The second test checks the two ways a
 * seed fizzles without a hit: moving more than MossSeedEntangle.RANGE from where it was, or
 * outliving MossSeedEntangle.LIFETIME_TICKS.
 */
package com.teldavo.cultivation.entity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.registry.ModEffects;
import com.teldavo.cultivation.registry.ModEntities;
import host.Launcher;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

class MossSeedEntityTest {
    @Test
    void aSeedThatHitsRootsItsTargetAndIsSpent() {
        Launcher host = TestHost.get();
        LivingEntity target = (LivingEntity) ModEntities.XUAN_GUI.get().m_20615_(host.level);
        MossSeedEntity seed = ModEntities.MOSS_SEED.get().m_20615_(host.level);
        try {
            target.m_6034_(12130.5D, 70.0D, 140.5D);
            seed.m_6034_(12130.5D, 71.0D, 139.5D);
            host.level.m_7967_(target);
            host.level.m_7967_(seed);
            // A NaN damage reads back as 0, so a bad value can never carry into the hit.
            seed.setDamage(Float.NaN);
            assertEquals(0.0F, seed.getDamage());
            seed.setDamage(6.0F);
            float before = target.m_21223_();
            // The hit handler is called directly with the target, so the seed need not fly into
            // it.
            seed.m_5790_(new EntityHitResult(target));
            assertTrue(target.m_21223_() < before);
            assertTrue(target.m_21023_(ModEffects.MOSS_ROOT_BIND.get()));
            assertTrue(seed.m_213877_());
        } finally {
            target.m_146870_();
            seed.m_146870_();
            host.tick(1);
        }
    }

    @Test
    void aSeedFizzlesAfterThreeSecondsOrSixBlocks() {
        Launcher host = TestHost.get();
        MossSeedEntity idle = ModEntities.MOSS_SEED.get().m_20615_(host.level);
        MossSeedEntity far = ModEntities.MOSS_SEED.get().m_20615_(host.level);
        try {
            idle.m_6034_(12134.5D, 90.0D, 140.5D);
            idle.m_20242_(true);
            far.m_6034_(12138.5D, 90.0D, 140.5D);
            far.m_20242_(true);
            host.level.m_7967_(idle);
            host.level.m_7967_(far);
            // This first tick runs before the far seed is moved. The range check then measures
            // from the position it had on that tick.
            host.tick(1);
            // The far seed is moved RANGE + 0.5 blocks east, just past its reach.
            far.m_6034_(12138.5D + MossSeedEntangle.RANGE + 0.5D, 90.0D, 140.5D);
            host.tick(1);
            assertTrue(far.m_213877_(), "out of range");
            // The ticks so far are 1 + 1 + (LIFETIME_TICKS - 2) = LIFETIME_TICKS in all. The idle
            // seed must still exist at that point and end on the next tick.
            host.tick(MossSeedEntangle.LIFETIME_TICKS - 2);
            assertFalse(idle.m_213877_());
            host.tick(1);
            assertTrue(idle.m_213877_(), "out of time");
        } finally {
            idle.m_146870_();
            far.m_146870_();
            host.tick(1);
        }
    }
}
