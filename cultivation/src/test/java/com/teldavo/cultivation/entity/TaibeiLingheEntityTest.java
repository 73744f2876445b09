/*
 * Checks the Taibei Linghe's bite timing and reach. A bite at a Xuan Gui 8 blocks away is refused.
 * A bite at a zombie 1.2 blocks ahead starts but deals no damage for seven ticks. A second bite is
 * refused while the first is under way, and the damage lands on the eighth tick.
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

class TaibeiLingheEntityTest {
    @Test
    void theBiteLandsOnItsHitTickOnlyWithinReachAndNotTwice() {
        Launcher host = TestHost.get();
        // Three entities are created up front so the finally block can discard each of them
        // whatever fails.
        TaibeiLingheEntity beast = ModEntities.TAIBEI_LINGHE.get().m_20615_(host.level);
        LivingEntity prey = EntityType.f_20501_.m_20615_(host.level); // a zombie has no agility to side-step the hit by chance
        LivingEntity far = (LivingEntity) ModEntities.XUAN_GUI.get().m_20615_(host.level);
        try {
            beast.m_6034_(38920.5D, 64.0D, 80.5D);
            // Runs the spawn-initialisation call with MobSpawnType.SPAWN_EGG before the beast
            // joins the level.
            beast.m_6518_(host.level, host.level.m_6436_(beast.m_20183_()), MobSpawnType.SPAWN_EGG, null, null);
            // The prey is 1.2 blocks along +x, within reach of the bite.
            prey.m_6034_(38920.5D + 1.2D, 64.0D, 80.5D);
            ((net.minecraft.world.entity.Mob) prey).m_21557_(true); // both stand still and keep their facing: the strike is under test
            beast.m_21557_(true);
            beast.m_146922_(90.0F); // facing the prey, east of it
            beast.m_5618_(90.0F);
            // The far target is 8 blocks along +z and out of reach.
            far.m_6034_(38920.5D, 64.0D, 80.5D + 8.0D);
            host.level.m_7967_(beast);
            host.level.m_7967_(prey);
            host.level.m_7967_(far);
            // The out-of-reach attempt comes first; if it were accepted, the beast would already
            // be attacking and the later prey checks would fail.
            assertFalse(beast.beginBiteForGameTest(far), "out of reach");
            float before = prey.m_21223_();
            assertTrue(beast.beginBiteForGameTest(prey));
            // Counting from the accepted bite, tick 8 is the hit tick, so seven ticks must pass
            // with the prey's health unchanged.
            host.tick(8 - 1);
            assertEquals(before, prey.m_21223_(), "nothing lands before tick 8");
            // While the attack is still running, a new bite is refused even though the prey stays
            // in reach.
            assertFalse(beast.beginBiteForGameTest(prey), "no second bite mid-attack");
            // The eighth tick lands the bite.
            host.tick(1);
            assertTrue(prey.m_21223_() < before, "the bite lands");
        } finally {
            beast.m_146870_();
            prey.m_146870_();
            far.m_146870_();
            host.tick(1);
        }
    }
}
