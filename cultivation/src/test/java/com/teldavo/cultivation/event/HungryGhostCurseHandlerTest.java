/*
 * Exercises the Hungry Ghost curse. While its effect is on, the player is kept hungry and bitten
 * once per DAMAGE_INTERVAL, and the tick of the next bite is stored under a key in the player's
 * persistent data. Suppression lifts the curse for a length set by grade. The first test applies
 * the curse and reads that stored tick to check the schedule. It then forces a bite by moving the
 * due time to now, and finally suppresses the curse and checks that hunger stops. The second test
 * pins the grade-to-ticks table and shows suppression fails on an uncursed player.
 */
package com.teldavo.cultivation.event;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.registry.ModEffects;
import host.Launcher;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import org.junit.jupiter.api.Test;

class HungryGhostCurseHandlerTest {
    @Test
    void theCurseKeepsThePlayerHungryAndBitesOnceAMinuteUntilSuppressed() {
        Launcher host = TestHost.get();
        CultivationData data = CultivationCapability.get(host.player).orElseThrow();
        CompoundTag saved = data.serializeNBT();
        float health = host.player.m_21223_();
        try {
            data.setIdentityId("farmer");
            host.tick(1);
            // Full health first, so the no-bite check can compare against the maximum exactly.
            host.player.m_21153_(host.player.m_21233_());
            host.player.m_7292_(new MobEffectInstance(ModEffects.HUNGRY_GHOST.get(), -1));
            long cursedAt = host.level.m_46467_();
            host.tick(20); // the curse is looked at once a second
            assertTrue(host.player.m_21023_(MobEffects.f_19612_));
            float max = host.player.m_21233_();
            assertEquals(max, host.player.m_21223_(), "no bite before a full minute");
            String next = "teldavo_cultivation:HungryGhostNextDamage";
            long now = host.level.m_46467_();
            // The stored value is the tick the next bite is due; subtracting DAMAGE_INTERVAL gives
            // the tick the schedule was set. That tick must fall after the curse was added and no
            // later than now, that is within the 20 ticks just run.
            long due = host.player.getPersistentData().m_128454_(next) - HungryGhostCurseHandler.DAMAGE_INTERVAL;
            assertTrue(due > cursedAt && due <= now, "the first bite is due a minute after the curse was found: " + due);
            // Marks the bite as due now, so the next once-a-second check fires it without waiting
            // a full interval.
            host.player.getPersistentData().m_128356_(next, now);
            host.tick(20);
            // Expected health is 99% of the maximum minus 1; for a maximum of 20 that is 20 * 0.99
            // - 1 = 18.8.
            assertEquals(max * 0.99F - 1.0F, host.player.m_21223_(), 1.0E-3F, "one bite");
            due = host.player.getPersistentData().m_128454_(next) - HungryGhostCurseHandler.DAMAGE_INTERVAL;
            // After a bite the due time is set again from the tick it fired, which lies within the
            // last 20 ticks.
            assertTrue(due > now && due <= now + 20L, "the next bite is due a minute after this one");

            // Hunger is removed by hand, so the check after suppression shows whether the curse
            // puts it back.
            host.player.m_21195_(MobEffects.f_19612_);
            // Grade 0 suppression must succeed on the cursed player, and the last message sent
            // must contain the suppressed key.
            assertTrue(HungryGhostCurseHandler.suppress(host.player, 0));
            assertTrue(host.player.received().get(host.player.received().size() - 1).getString()
                    .contains("mengpo.hungry_ghost.suppressed"));
            assertFalse(HungryGhostCurseHandler.active(host.player));
            host.tick(20);
            assertFalse(host.player.m_21023_(MobEffects.f_19612_), "a suppressed curse leaves the player fed");
        } finally {
            host.player.m_21195_(ModEffects.HUNGRY_GHOST.get());
            host.player.m_21195_(MobEffects.f_19612_);
            // One tick after the effects are removed lets the handler see the curse gone before
            // the data snapshot is restored.
            host.tick(20);
            data.deserializeNBT(saved);
            host.player.m_21153_(health);
        }
    }

    @Test
    void suppressionLengthsGoByGradeAndAnUncursedPlayerCannotBeSuppressed() {
        // Grades below 1 share the shortest length, 1 and 2 share 24000, and 3 gives 120000; -1
        // shows that a grade below the range falls back to the grade-0 value.
        assertEquals(6000, HungryGhostCurseHandler.suppressionTicks(-1));
        assertEquals(6000, HungryGhostCurseHandler.suppressionTicks(0));
        assertEquals(24000, HungryGhostCurseHandler.suppressionTicks(1));
        assertEquals(24000, HungryGhostCurseHandler.suppressionTicks(2));
        assertEquals(120000, HungryGhostCurseHandler.suppressionTicks(3));
        // The shared player carries no curse here, because the other test removes it in finally,
        // so even the highest grade returns false.
        assertFalse(HungryGhostCurseHandler.suppress(TestHost.get().player, 3));
    }
}
