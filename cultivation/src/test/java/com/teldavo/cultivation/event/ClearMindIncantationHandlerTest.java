/*
 * Tests the Clear Mind Incantation's periodic work: after 20 ticks the handler removes harmful
 * effects and charges cost Qi for each, keeping beneficial ones, but only while the spell is
 * learned and enabled. The test walks through the spell not learned, short of Qi for two cleanses,
 * switched off and switched back on, then removes the three effects and restores the data.
 */
package com.teldavo.cultivation.event;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.cultivation.technique.TechniqueBonusHelper;
import host.Launcher;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import org.junit.jupiter.api.Test;

class ClearMindIncantationHandlerTest {
    @Test
    void eachSecondHarmfulEffectsArePaidOffWithQiWhileItLasts() {
        Launcher host = TestHost.get();
        CultivationData data = CultivationCapability.get(host.player).orElseThrow();
        CompoundTag saved = data.serializeNBT();
        try {
            // The per-effect cost after the player's spell Qi multiplier, so the expected numbers
            // follow any bonus.
            long cost = TechniqueBonusHelper.applySpellQiCostMultiplier(host.player, Spell.CLEAR_MIND_INCANTATION,
                    ClearMindIncantationHandler.QI_PER_EFFECT);
            // Unlearned first, with Qi for exactly one cleanse, so only the missing spell can stop
            // it.
            data.getLearnedSpells().remove(Spell.CLEAR_MIND_INCANTATION.id());
            data.setCurrentQi(cost);
            host.player.m_7292_(new MobEffectInstance(MobEffects.f_19614_, 600));
            host.tick(20);
            assertTrue(host.player.m_21023_(MobEffects.f_19614_), "an incantation never learned cleanses nothing");
            data.learnSpell(Spell.CLEAR_MIND_INCANTATION);
            data.setSpellEnabled(Spell.CLEAR_MIND_INCANTATION, true);
            // 2 * cost - 1 buys one cleanse: one of the two harmful effects goes, cost - 1 Qi
            // remains, and the beneficial effect stays.
            data.setCurrentQi(cost + cost - 1L);
            host.player.m_7292_(new MobEffectInstance(MobEffects.f_19614_, 600));
            host.player.m_7292_(new MobEffectInstance(MobEffects.f_19615_, 600));
            host.player.m_7292_(new MobEffectInstance(MobEffects.f_19605_, 600));
            host.tick(20);
            assertTrue(host.player.m_21023_(MobEffects.f_19605_), "a good effect is kept");
            assertEquals(1, (host.player.m_21023_(MobEffects.f_19614_) ? 1 : 0) + (host.player.m_21023_(MobEffects.f_19615_) ? 1 : 0),
                    "qi for one cleanse clears one harmful effect");
            assertEquals(cost - 1L, data.getCurrentQi());
            // Qi is reset to exactly one cleanse. With the spell off, 20 ticks leave it untouched;
            // once on again, the last harmful effect takes all of it, leaving 0.
            data.setCurrentQi(cost);
            data.setSpellEnabled(Spell.CLEAR_MIND_INCANTATION, false);
            host.tick(20);
            assertEquals(cost, data.getCurrentQi(), "a switched-off incantation does nothing");
            data.setSpellEnabled(Spell.CLEAR_MIND_INCANTATION, true);
            host.tick(20);
            assertFalse(host.player.m_21023_(MobEffects.f_19614_));
            assertFalse(host.player.m_21023_(MobEffects.f_19615_));
            assertEquals(0L, data.getCurrentQi());
        } finally {
            host.player.m_21195_(MobEffects.f_19614_);
            host.player.m_21195_(MobEffects.f_19615_);
            host.player.m_21195_(MobEffects.f_19605_);
            data.deserializeNBT(saved);
        }
    }
}
