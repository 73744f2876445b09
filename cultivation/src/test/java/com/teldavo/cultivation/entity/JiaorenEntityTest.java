/*
 * Checks that a golden-core Jiaoren's strike lands on exactly one tick and only on a target within
 * reach. The beast, a prey 1.5 blocks east and a far target 8 blocks south are set up in the
 * shared test host. The strike is then begun through its game-test hook. Ticks are counted from
 * that call: eight leave the prey's health untouched, and the ninth must lower it. The finally
 * block runs the same cleanup call on all three entities and ticks once, so the shared level has
 * processed it before another test runs.
 */
package com.teldavo.cultivation.entity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.registry.ModEntities;
import host.Launcher;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobSpawnType;
import org.junit.jupiter.api.Test;

class JiaorenEntityTest {
    @Test
    void theStrikeLandsOnItsHitTickOnlyWithinReachAndNotTwice() {
        Launcher host = TestHost.get();
        JiaorenEntity beast = ModEntities.JIAOREN.get().m_20615_(host.level);
        LivingEntity prey = EntityType.f_20501_.m_20615_(host.level); // a zombie has no agility to side-step the hit by chance
        LivingEntity far = (LivingEntity) ModEntities.XUAN_GUI.get().m_20615_(host.level);
        try {
            beast.m_6034_(38980.5D, 64.0D, 80.5D);
            // The realm override comes before the spawn-type call below, so that call already sees
            // the golden-core realm.
            beast.setInnateRealmOverrideForGameTest(Realm.GOLDEN_CORE);
            beast.m_6518_(host.level, host.level.m_6436_(beast.m_20183_()), MobSpawnType.SPAWN_EGG, null, null);
            prey.m_6034_(38980.5D + 1.5D, 64.0D, 80.5D);
            ((net.minecraft.world.entity.Mob) prey).m_21557_(true); // both stand still and keep their facing: the strike is under test
            beast.m_21557_(true);
            beast.m_146922_(90.0F); // facing the prey, east of it
            beast.m_5618_(90.0F);
            far.m_6034_(38980.5D, 64.0D, 80.5D + 8.0D);
            host.level.m_7967_(beast);
            host.level.m_7967_(prey);
            host.level.m_7967_(far);
            beast.setGenderForGameTest(true);
            // The far target is 8 blocks away and is refused, while the prey at 1.5 blocks is
            // accepted. Reach therefore lies somewhere between the two.
            assertFalse(beast.beginStrikeForGameTest(far), "out of reach");
            float before = prey.m_21223_();
            assertTrue(beast.beginStrikeForGameTest(prey));
            // The begin call counts as tick 0, so 9 - 1 host ticks leave the hit exactly one tick
            // away.
            host.tick(9 - 1);
            assertEquals(before, prey.m_21223_(), "nothing lands before tick 9");
            // A begin call during the attack is refused, and the refusal must not restart the
            // count: the single tick below still lands the hit.
            assertFalse(beast.beginStrikeForGameTest(prey), "no second strike mid-attack");
            host.tick(1);
            assertTrue(prey.m_21223_() < before, "the strike lands");
        } finally {
            beast.m_146870_();
            prey.m_146870_();
            far.m_146870_();
            host.tick(1);
        }
    }
}
