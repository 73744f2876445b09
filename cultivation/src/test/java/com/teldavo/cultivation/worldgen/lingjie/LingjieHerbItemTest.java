/*
 * Has the test player eat sun ginseng and moon lotus and checks the LingjieHerbEffects each one
 * gives. Soul-path damage is measured by posting a LivingHurtEvent for 10 damage and reading the
 * amount after the bus listeners have run. The finally block removes every herb effect from the
 * player.
 */
package com.teldavo.cultivation.worldgen.lingjie;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.util.SpellDamageSourceHelper;
import host.Launcher;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import org.junit.jupiter.api.Test;

class LingjieHerbItemTest {
    /**
     * No damage is applied here. A fresh event for 10 is posted each time, and only the listeners'
     * change to the amount is returned.
     */
    private static float hurt(Launcher host, DamageSource source) {
        LivingHurtEvent event = new LivingHurtEvent(host.player, source, 10.0F);
        MinecraftForge.EVENT_BUS.post(event);
        return event.getAmount();
    }

    @Test
    void eatingAHerbGivesItsEffectsAndTheSoulWardTakesAFifthOffSoulPathHits() {
        Launcher host = TestHost.get();
        try {
            ItemStack ginseng = new ItemStack(LingjieContent.item("sun_ginseng"));
            ginseng.m_41720_().m_5922_(ginseng, host.level, host.player);
            MobEffectInstance sap = host.player.m_21124_(LingjieHerbEffects.type(0));
            assertNotNull(sap, "sun ginseng gives qi sap");
            // 400 ticks at 20 ticks a second is 20 seconds.
            assertEquals(400, sap.m_19557_(), "for 20 seconds");
            assertNotNull(host.player.m_21124_(LingjieHerbEffects.type(1)), "and spell bloom");

            DamageSource soul = SpellDamageSourceHelper.markSoulPath(host.level.m_269111_().m_269425_());
            // The baseline is taken after the ginseng effects are already on, so anything they
            // change shows up in both readings. Only the ward separates the two.
            float plain = hurt(host, soul);
            ItemStack lotus = new ItemStack(LingjieContent.item("moon_lotus"));
            lotus.m_41720_().m_5922_(lotus, host.level, host.player);
            assertNotNull(host.player.m_21124_(LingjieHerbEffects.type(3)), "moon lotus gives the soul ward");
            // The ward takes a fifth off: a baseline of 10 must become 8, within 1e-4.
            assertEquals(plain * 0.8F, hurt(host, soul), 1e-4);
        } finally {
            // The loop runs over every index in IDS, not just the three effects granted here, so
            // later tests start without any herb effect.
            for (int i = 0; i < LingjieHerbEffects.IDS.length; i++) {
                host.player.m_21195_(LingjieHerbEffects.type(i));
            }
        }
    }
}
