/*
 * Checks that accelerated time acts on a wandering cultivator's low-tier qi spring as ordinary
 * ticks would. The first test has the cultivator swallow the pill in a fight and then advances 99
 * accelerated ticks. The spring's remaining time drops by exactly 99. The second test sets the
 * spring directly and shows that recovery pulses come only on whole-second ages.
 */
package com.teldavo.cultivation.entity.npc;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.cultivation.alchemy.PillTier;
import com.teldavo.cultivation.item.QiSpringPillItem;
import com.teldavo.cultivation.registry.ModEntities;
import com.teldavo.cultivation.registry.ModItems;
import host.Launcher;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.item.ItemStack;
import org.junit.jupiter.api.Test;

/** A qi spring a cultivator swallowed in a fight runs down through accelerated time as through ordinary ticks. */
class AcceleratedQiSpringTest {
    @Test
    void accelerationShortensARunningQiSpringByTheExtraTicks() {
        Launcher host = TestHost.get();
        WanderingCultivatorEntity npc = ModEntities.WANDERING_CULTIVATOR.get().m_20615_(host.level);
        Zombie enemy = EntityType.f_20501_.m_20615_(host.level);
        try {
            npc.m_6034_(152_700.5D, 64.0D, 100.5D);
            enemy.m_6034_(152_705.5D, 64.0D, 100.5D);
            npc.m_21557_(true);
            enemy.m_21557_(true);
            npc.m_20242_(true);
            enemy.m_20242_(true);
            host.level.m_7967_(npc);
            host.level.m_7967_(enemy);
            // The pill sits in inventory slot 0; with the enemy set as its target, the cultivator
            // takes it on the next tick.
            npc.m_35311_().m_6836_(0, new ItemStack(ModItems.PILL_QI_SPRING_LOW.get()));
            npc.m_6710_(enemy);
            host.tick(1);
            // After that one tick, the remaining time is still the full DURATION_TICKS.
            assertEquals(QiSpringPillItem.DURATION_TICKS, npc.getQiSpringRemainingTicks(PillTier.LOW), "taken as the fight goes on");
            npc.advanceAcceleratedTicks(99);
            assertEquals(QiSpringPillItem.DURATION_TICKS - 99L, npc.getQiSpringRemainingTicks(PillTier.LOW));
        } finally {
            npc.m_146870_();
            enemy.m_146870_();
        }
    }

    @Test
    void acceleratedTicksPayAPulseOnlyOnTheirWholeSeconds() {
        Launcher host = TestHost.get();
        WanderingCultivatorEntity npc = ModEntities.WANDERING_CULTIVATOR.get().m_20615_(host.level);
        try {
            npc.m_6034_(152_710.5D, 64.0D, 100.5D);
            npc.m_21557_(true);
            npc.m_20242_(true);
            host.level.m_7967_(npc);
            host.tick(1);
            // The combat qi starts at 0 with 1,000,000 as the second argument, so each pulse shows
            // up cleanly in the current qi.
            npc.setCombatQiForGameTest(0L, 1_000_000L);
            npc.setQiSpringRemainingTicksForGameTest(PillTier.LOW, QiSpringPillItem.DURATION_TICKS);
            // Starting from age 40, 99 accelerated ticks cover ages 41 to 139; the whole seconds
            // among them are 60, 80, 100 and 120.
            npc.f_19797_ = 40;
            npc.advanceAcceleratedTicks(99);
            // One pulse is the low-tier recovery for this cultivator's maximum qi; the predicate
            // picks out the LOW tier by its ordinal.
            long pulse = QiSpringPillItem.recoveryForTierActivity(o -> o == PillTier.LOW.ordinal(), npc.getMaxQi());
            assertEquals(4L * pulse, npc.getCurrentQi(), "ages 41 to 139 hold four whole seconds");
        } finally {
            npc.m_146870_();
        }
    }
}
