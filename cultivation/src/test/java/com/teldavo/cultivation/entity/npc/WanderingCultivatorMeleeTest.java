/*
 * Places a cultivator three blocks east of a zombie, points it at the zombie and ticks the shared
 * host. The test checks that the cultivator first paths toward its target without striking, then
 * closes in and lands a blow. Both entities are removed in the finally block, so later tests on
 * the same level start without them.
 */
package com.teldavo.cultivation.entity.npc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.registry.ModEntities;
import host.Launcher;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Zombie;
import org.junit.jupiter.api.Test;

/** A cultivator without spells fights on the ground: it paths to its foe and strikes it once in reach. */
class WanderingCultivatorMeleeTest {
    @Test
    void aCultivatorWithoutSpellsWalksAtItsFoeAndHitsItInReach() {
        Launcher host = TestHost.get();
        WanderingCultivatorEntity npc = ModEntities.WANDERING_CULTIVATOR.get().m_20615_(host.level);
        Zombie foe = EntityType.f_20501_.m_20615_(host.level);
        try {
            npc.setCombatQiForGameTest(100, 100);
            npc.m_6034_(44_000.5, 64, 20.5);
            foe.m_6034_(44_003.5, 64, 20.5);
            foe.m_21557_(true);
            host.level.m_7967_(npc);
            host.level.m_7967_(foe);
            npc.m_6710_(foe);
            host.tick(2);
            // After 2 ticks the path's destination must be the zombie's block, and the zombie's
            // 20.0 health must be untouched at 3 blocks apart.
            assertEquals(foe.m_20183_(), npc.m_21573_().m_26567_(), "it heads for its foe");
            assertEquals(20.0F, foe.m_21223_(), "three blocks off, no blow lands");
            // Twenty more ticks must bring the cultivator within 2 blocks and drop the zombie
            // below 20 health.
            host.tick(20);
            assertTrue(npc.m_20270_(foe) < 2.0F, "it walks up to its foe: " + npc.m_20182_());
            assertTrue(foe.m_21223_() < 20.0F, "in reach, the cultivator strikes: " + foe.m_21223_());
        } finally {
            npc.m_146870_();
            foe.m_146870_();
        }
    }
}
