/*
 * Checks that a held-still wandering cultivator targeting a zombie 5 blocks away is sent along a
 * path once it has idled on that target for 100 ticks. Its navigation is stopped first, so it
 * starts with nothing to do. After 90 ticks it must still be idle, and after 105 it must have been
 * given a path.
 */
package com.teldavo.cultivation.entity.npc;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.registry.ModEntities;
import host.Launcher;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Zombie;
import org.junit.jupiter.api.Test;

/** A cultivator holding a live target that takes no action for 100 sampled world ticks is sent after it, held still or not. */
class CombatNoActionWatchdogTest {
    @Test
    void aHeldCultivatorIdlingOnItsTargetIsRePathedAfterOneHundredTicks() {
        Launcher host = TestHost.get();
        WanderingCultivatorEntity npc = ModEntities.WANDERING_CULTIVATOR.get().m_20615_(host.level);
        Zombie enemy = EntityType.f_20501_.m_20615_(host.level);
        try {
            npc.m_6034_(152_600.5D, 64.0D, 100.5D);
            enemy.m_6034_(152_605.5D, 64.0D, 100.5D);
            npc.m_21557_(true);
            enemy.m_21557_(true);
            npc.m_20242_(true);
            enemy.m_20242_(true);
            host.level.m_7967_(npc);
            host.level.m_7967_(enemy);
            npc.m_6710_(enemy);
            // Stopping the navigation makes the idle stretch begin from this tick.
            npc.m_21573_().m_26573_();
            host.tick(90);
            assertTrue(npc.m_21573_().m_26571_(), "still idle, not yet rescued");
            // Fifteen more ticks bring the total to 105, past the 100-tick mark.
            host.tick(15);
            assertFalse(npc.m_21573_().m_26571_(), "the watchdog re-paths it toward its target");
        } finally {
            npc.m_146870_();
            enemy.m_146870_();
        }
    }
}
