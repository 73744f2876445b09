/*
 * Places two cultivators near one zombie inside a kept-loaded box, one at 0 of 100 qi and one at
 * 100 of 100. Both get the zombie through m_6710_, and after two ticks only the spent one may be
 * retreating. The spent one's navigation destination from m_21573_ must also lie well farther from
 * the zombie than the cultivator itself does.
 */
package com.teldavo.cultivation.entity.npc.ai;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;
import com.teldavo.cultivation.registry.ModEntities;
import host.Launcher;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

/** A cultivator whose qi has run out in a fight falls back from its foe, through its own goals. */
class CultivatorEmergencyRetreatGoalTest {
    @Test
    void aCultivatorOutOfQiFallsBackFromItsFoeAndOneWithQiStands() {
        Launcher host = TestHost.get();
        // The box runs corner to corner over all three starting positions.
        TestHost.keepLoaded(host.level, new BlockPos(32_300, 64, 400), new BlockPos(32_302, 64, 403));
        WanderingCultivatorEntity spent = ModEntities.WANDERING_CULTIVATOR.get().m_20615_(host.level);
        WanderingCultivatorEntity fresh = ModEntities.WANDERING_CULTIVATOR.get().m_20615_(host.level);
        Zombie foe = EntityType.f_20501_.m_20615_(host.level);
        try {
            // Qi is set before the entities are added, so the first tick already sees the empty
            // pool.
            spent.setCombatQiForGameTest(0, 100);
            fresh.setCombatQiForGameTest(100, 100);
            spent.m_6034_(32_300.5, 64, 400.5);
            fresh.m_6034_(32_302.5, 64, 400.5);
            foe.m_6034_(32_301.5, 64, 403.5);
            host.level.m_7967_(spent);
            host.level.m_7967_(fresh);
            host.level.m_7967_(foe);
            spent.m_6710_(foe);
            fresh.m_6710_(foe);
            host.tick(2);
            assertTrue(spent.isEmergencyRetreating(), "out of qi, the cultivator retreats");
            // The destination must exist after two ticks; a null one fails on the next line rather
            // than in the distance check.
            BlockPos to = spent.m_21573_().m_26567_();
            assertNotNull(to);
            // The margin of 16 is added to the cultivator's own m_20280_ value, so a destination
            // about as far from the foe as the cultivator already is fails.
            assertTrue(foe.m_20238_(Vec3.m_82539_(to)) > foe.m_20280_(spent) + 16, "it heads away from the foe");
            assertFalse(fresh.isEmergencyRetreating(), "a cultivator with qi keeps fighting");
        } finally {
            spent.m_146870_();
            fresh.m_146870_();
            foe.m_146870_();
        }
    }
}
