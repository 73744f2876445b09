/*
 * Checks the monster truce of wandering cultivators. One cultivator with morality -120 and one
 * with morality 0 are each spawned beside their own zombie. The pairs then go through direct
 * target requests, a morality change and a hit, and after each step the test reads which target
 * each side holds. Both helpers put their mob at y 64, z 160.5 in the shared test level, and the
 * finally block removes all four entities whatever assertion fails.
 */
package com.teldavo.cultivation.entity.npc;

import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.registry.ModEntities;
import host.Launcher;
import java.util.List;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Zombie;
import org.junit.jupiter.api.Test;

/** An evil cultivator keeps a truce with monsters: he takes none as target until one hurts him, and turning evil drops the fight both ways. */
class EvilCultivatorMonsterTruceTest {
    @Test
    void anEvilCultivatorLeavesMonstersAloneUntilOneHurtsHim() {
        Launcher host = TestHost.get();
        // The evil pair stands at x 112,800.5 and 112,802.5 and the neutral pair ten blocks
        // further along, so each pair's targeting is read apart from the other's.
        WanderingCultivatorEntity evil = cultivator(host, -120, 112_800.5);
        WanderingCultivatorEntity neutral = cultivator(host, 0, 112_810.5);
        Zombie near = zombie(host, 112_802.5);
        Zombie other = zombie(host, 112_812.5);
        try {
            // The target is requested directly. Automatic targeting is off for both cultivators,
            // so the null read that follows can only come from the cultivator refusing an
            // unprovoked monster.
            evil.m_6710_(near);
            assertNull(evil.m_5448_(), "an evil cultivator takes no unprovoked monster as target");
            // Both sides of the neutral pair target each other, so the morality change below has a
            // fight in both directions to drop.
            neutral.m_6710_(other);
            other.m_6710_(neutral);
            assertSame(other, neutral.m_5448_(), "a neutral one fights monsters");

            // No tick runs between this call and the two checks, so setting morality to -120 must
            // clear the cultivator's target and the zombie's target at once.
            neutral.setMorality(-120);
            assertNull(neutral.m_5448_(), "turning evil, he lets the monster go");
            assertNull(other.m_5448_(), "and the monster lets him go");

            // A hit of 1.0 from a damage source built with near as its source. The true result
            // shows the hit was taken, and only after it does near become an accepted target.
            assertTrue(evil.m_6469_(host.level.m_269111_().m_269333_(near), 1.0F));
            assertSame(near, evil.m_5448_(), "a monster that hurt him is fought");
        } finally {
            List.<Entity>of(evil, neutral, near, other).forEach(Entity::m_146870_);
        }
    }

    /**
     * Builds a registered wandering cultivator with automatic combat targeting turned off and
     * realm fixed to QI_REFINING, so targets change only through the test's own calls, then sets
     * the given morality and adds it to the level.
     */
    private static WanderingCultivatorEntity cultivator(Launcher host, int morality, double x) {
        WanderingCultivatorEntity npc = ModEntities.WANDERING_CULTIVATOR.get().m_20615_(host.level);
        npc.disableAutomaticCombatTargetingForGameTest();
        npc.setRealmForGameTest(Realm.QI_REFINING);
        npc.setMorality(morality);
        npc.m_21557_(true);
        npc.m_6034_(x, 64, 160.5);
        host.level.m_7967_(npc);
        return npc;
    }

    private static Zombie zombie(Launcher host, double x) {
        Zombie zombie = EntityType.f_20501_.m_20615_(host.level);
        zombie.m_21557_(true);
        zombie.m_6034_(x, 64, 160.5);
        host.level.m_7967_(zombie);
        return zombie;
    }
}
