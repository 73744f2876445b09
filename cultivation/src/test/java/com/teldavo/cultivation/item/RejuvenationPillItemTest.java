/*
 * Eats pills by calling m_5922_ on each stack directly, with health set by hand before each bite.
 * It checks that the count drops by one and health rises, that a nearly full player stops exactly
 * at the maximum, and that one immortal pill heals past a set threshold. At the end two effects
 * are removed and the starting health is put back, so the host player is left as it was found.
 */
package com.teldavo.cultivation.item;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.registry.ModItems;
import host.Launcher;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.item.ItemStack;
import org.junit.jupiter.api.Test;

/** The rejuvenation pill eaten by a hurt player. */
class RejuvenationPillItemTest {
    @Test
    void aPillHealsTheHurtPlayerButNeverPastMaxHealth() {
        Launcher host = TestHost.get();
        ServerPlayer player = host.player;
        float health = player.m_21223_();
        try {
            player.m_21153_(2.0F);
            ItemStack pill = new ItemStack(ModItems.PILL_REJUVENATION_LOW.get(), 3);
            pill.m_41720_().m_5922_(pill, host.level, player);
            assertEquals(2, pill.m_41613_());
            assertTrue(player.m_21223_() > 2.0F);
            // Starting half a point below the maximum, one more pill must land exactly on the
            // maximum, which the next assertion compares for equality.
            player.m_21153_(player.m_21233_() - 0.5F);
            pill.m_41720_().m_5922_(pill, host.level, player);
            assertEquals(player.m_21233_(), player.m_21223_());
            player.m_21153_(1.0F);
            ItemStack immortal = new ItemStack(ModItems.PILL_REJUVENATION_IMMORTAL.get());
            immortal.m_41720_().m_5922_(immortal, host.level, player);
            // After two bites the pill stack is down from 3 to 1, so the threshold is 2.0 × 1 =
            // 2.0, reached from a starting health of 1.0.
            assertTrue(player.m_21223_() > 2.0F * pill.m_41613_());
        } finally {
            player.m_21195_(MobEffects.f_19605_);
            player.m_21195_(MobEffects.f_19617_);
            player.m_21153_(health);
        }
    }
}
