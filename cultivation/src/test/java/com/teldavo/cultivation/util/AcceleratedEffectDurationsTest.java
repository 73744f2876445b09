/*
 * Spawns a wandering cultivator with three effects of duration 1,200, 20 and −1, lets one ordinary
 * server tick pass, then calls advanceAcceleratedTicks(99) and reads each remaining duration.
 */
package com.teldavo.cultivation.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;
import com.teldavo.cultivation.registry.ModEntities;
import host.Launcher;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import org.junit.jupiter.api.Test;

/** Accelerated time ages a cultivator's effects by arithmetic: finite ones stop at 1, infinite ones stay. */
class AcceleratedEffectDurationsTest {
    @Test
    void extraTicksShortenEachEffectButLeaveTheExpiryAndTheEndlessToTheOrdinaryTick() {
        Launcher host = TestHost.get();
        WanderingCultivatorEntity npc = ModEntities.WANDERING_CULTIVATOR.get().m_20615_(host.level);
        try {
            npc.m_6034_(42_200.5, 70, 100.5);
            host.level.m_7967_(npc);
            npc.m_7292_(new MobEffectInstance(MobEffects.f_19596_, 1_200));
            npc.m_7292_(new MobEffectInstance(MobEffects.f_19606_, 20));
            npc.m_7292_(new MobEffectInstance(MobEffects.f_19607_, -1));
            host.tick(1);
            // The baseline is read after the ordinary tick, so the first assertion measures only
            // the 99 accelerated ticks: the duration must equal speed − 99.
            int speed = npc.m_21124_(MobEffects.f_19596_).m_19557_();
            npc.advanceAcceleratedTicks(99);
            assertEquals(speed - 99, npc.m_21124_(MobEffects.f_19596_).m_19557_());
            // Worked numbers: 20 minus one ordinary tick leaves 19, which is less than 99. The
            // duration is held at 1 instead of reaching zero or going negative.
            assertEquals(1, npc.m_21124_(MobEffects.f_19606_).m_19557_(), "a finite effect stops at 1");
            assertEquals(-1, npc.m_21124_(MobEffects.f_19607_).m_19557_(), "an endless effect stays endless");
        } finally {
            // The entity is discarded even if an assertion fails, so it does not linger in the
            // shared level.
            npc.m_146870_();
        }
    }
}
