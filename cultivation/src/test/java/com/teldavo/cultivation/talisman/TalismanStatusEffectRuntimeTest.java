/*
 * Gives a fresh cultivator entity six effects lasting 600 ticks, five that the test treats as
 * harmful and regeneration, then calls cleanse with different counts. The results trace its rule:
 * 0 removes none, 2 removes two and leaves four effects, and 9 removes only three because of the
 * cap. A further 3 then removes none, because no harmful effect remains, which leaves regeneration
 * alone.
 */
package com.teldavo.cultivation.talisman;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;
import host.Launcher;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityType;
import org.junit.jupiter.api.Test;

class TalismanStatusEffectRuntimeTest {
    @Test
    void aCleanseRemovesOneHarmfulEffectPerApplicationUpToThreeAndSparesTheRest() {
        Launcher host = TestHost.get();
        WanderingCultivatorEntity target = new WanderingCultivatorEntity(new EntityType<WanderingCultivatorEntity>(WanderingCultivatorEntity::new), host.level);
        try {
            for (var effect : new net.minecraft.world.effect.MobEffect[]{MobEffects.f_19614_, MobEffects.f_19597_, MobEffects.f_19613_,
                    MobEffects.f_19615_, MobEffects.f_19610_, MobEffects.f_19605_}) {
                target.m_7292_(new MobEffectInstance(effect, 600, 0));
            }
            // cleanse returns how many effects it actually removed, and each assertion compares
            // against that number rather than against the count passed in.
            assertEquals(0, TalismanStatusEffectRuntime.cleanse(target, 0));
            assertEquals(2, TalismanStatusEffectRuntime.cleanse(target, 2));
            assertEquals(4, target.m_21221_().size());
            assertEquals(3, TalismanStatusEffectRuntime.cleanse(target, 9), "never more than three at once");
            assertEquals(0, TalismanStatusEffectRuntime.cleanse(target, 3), "nothing harmful is left");
            assertEquals(1, target.m_21221_().size());
            assertNotNull(target.m_21124_(MobEffects.f_19605_), "regeneration is not a harm to cleanse");
        } finally {
            target.m_146870_();
        }
    }
}
