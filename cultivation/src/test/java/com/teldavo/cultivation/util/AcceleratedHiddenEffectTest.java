/*
 * Adds two instances of one effect to a wandering cultivator: a longer one at amplifier 0, then a
 * shorter one at amplifier 1. The stronger one shows while the weaker one waits under it. After
 * one ordinary tick and 99 accelerated ticks, both durations are read, the shown one directly and
 * the hidden one from the saved tag.
 */
package com.teldavo.cultivation.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;
import com.teldavo.cultivation.registry.ModEntities;
import host.Launcher;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import org.junit.jupiter.api.Test;

/** A weaker, longer effect waiting under a stronger one ages with it, in the ordinary tick and in accelerated time. */
class AcceleratedHiddenEffectTest {
    @Test
    void theHiddenEffectAgesByEveryOrdinaryAndAcceleratedTick() {
        Launcher host = TestHost.get();
        WanderingCultivatorEntity npc = ModEntities.WANDERING_CULTIVATOR.get().m_20615_(host.level);
        try {
            npc.m_6034_(152_200.5, 70, 100.5);
            host.level.m_7967_(npc);
            npc.m_7292_(new MobEffectInstance(MobEffects.f_19596_, 2_000, 0));
            npc.m_7292_(new MobEffectInstance(MobEffects.f_19596_, 1_200, 1));
            host.tick(1);
            npc.advanceAcceleratedTicks(99);
            MobEffectInstance speed = npc.m_21124_(MobEffects.f_19596_);
            // The amplifier read back is 1, which confirms that the stronger, later instance is
            // the one showing.
            assertEquals(1, speed.m_19564_());
            assertEquals(1_100, speed.m_19557_());
            // Worked numbers: 1,200 − 1 − 99 = 1,100 for the shown instance, and 2,000 − 1 − 99 =
            // 1,900 for the hidden one. The second figure is read from the HiddenEffect compound
            // that m_19555_ writes.
            assertEquals(1_900, speed.m_19555_(new CompoundTag()).m_128469_("HiddenEffect").m_128451_("Duration"));
        } finally {
            npc.m_146870_();
        }
    }
}
