/*
 * Gives low, mid and high clear-mind pills to the player after loading them with effects. Each
 * pill is checked for how many harmful effects it removes and whether it leaves the clear mind
 * effect behind. The high pill removes both harmful effects and keeps the helpful one. It also
 * grants clear mind for 1200 ticks, during which new poison is refused. The low pill removes one
 * harmful effect and the mid pill the rest, and neither leaves clear mind. The clear helper strips
 * every effect these tests touch and runs before and after each test.
 */
package com.teldavo.cultivation.item;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.registry.ModEffects;
import com.teldavo.cultivation.registry.ModItems;
import host.Launcher;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.item.ItemStack;
import org.junit.jupiter.api.Test;

/** The clear-mind pill eaten by the player, and the clear mind it leaves, which keeps harmful effects off. */
class ClearMindPillItemTest {
    private static void clear(ServerPlayer player) {
        player.m_21195_(MobEffects.f_19614_);
        player.m_21195_(MobEffects.f_19613_);
        player.m_21195_(MobEffects.f_19596_);
        player.m_21195_(MobEffects.f_19605_);
        player.m_21195_(ModEffects.CLEAR_MIND.get());
    }

    @Test
    void aHighPillCleansesEveryHarmfulEffectAndItsClearMindKeepsNewOnesOff() {
        Launcher host = TestHost.get();
        ServerPlayer player = host.player;
        clear(player);
        try {
            player.m_7292_(new MobEffectInstance(MobEffects.f_19614_, 200, 0));
            player.m_7292_(new MobEffectInstance(MobEffects.f_19613_, 200, 0));
            player.m_7292_(new MobEffectInstance(MobEffects.f_19596_, 200, 0));
            ItemStack pills = new ItemStack(ModItems.PILL_CLEAR_MIND_HIGH.get(), 2);
            // Eating one pill from a stack of 2 leaves 1.
            pills.m_41720_().m_5922_(pills, host.level, player);
            assertEquals(1, pills.m_41613_());
            assertFalse(player.m_21023_(MobEffects.f_19614_));
            assertFalse(player.m_21023_(MobEffects.f_19613_));
            assertTrue(player.m_21023_(MobEffects.f_19596_), "a helpful effect stays");
            // 20 × 60 = 1200 ticks, one minute at 20 ticks per second.
            assertEquals(20 * 60, player.m_21124_(ModEffects.CLEAR_MIND.get()).m_19557_());
            // Adding an effect returns false when it is refused.
            assertFalse(player.m_7292_(new MobEffectInstance(MobEffects.f_19614_, 100, 0)), "clear mind denies poison");
            // A different effect is still accepted while clear mind lasts.
            assertTrue(player.m_7292_(new MobEffectInstance(MobEffects.f_19605_, 100, 0)));
        } finally {
            clear(player);
        }
    }

    @Test
    void aLowPillCleansesOneHarmfulEffectAndAMidPillLeavesNoClearMind() {
        Launcher host = TestHost.get();
        ServerPlayer player = host.player;
        clear(player);
        try {
            player.m_7292_(new MobEffectInstance(MobEffects.f_19614_, 200, 0));
            player.m_7292_(new MobEffectInstance(MobEffects.f_19613_, 200, 0));
            ItemStack low = new ItemStack(ModItems.PILL_CLEAR_MIND_LOW.get());
            low.m_41720_().m_5922_(low, host.level, player);
            assertTrue(low.m_41619_());
            // Either harmful effect may be the one removed, so only the count of those left is
            // checked.
            assertEquals(1, (player.m_21023_(MobEffects.f_19614_) ? 1 : 0) + (player.m_21023_(MobEffects.f_19613_) ? 1 : 0));
            assertNull(player.m_21124_(ModEffects.CLEAR_MIND.get()));
            ItemStack mid = new ItemStack(ModItems.PILL_CLEAR_MIND_MID.get());
            mid.m_41720_().m_5922_(mid, host.level, player);
            // The mid pill removes whichever harmful effect the low pill left.
            assertFalse(player.m_21023_(MobEffects.f_19614_) || player.m_21023_(MobEffects.f_19613_));
            assertNull(player.m_21124_(ModEffects.CLEAR_MIND.get()), "a mid pill gives no lingering clear mind");
            // With no lingering clear mind, poison is accepted again.
            assertTrue(player.m_7292_(new MobEffectInstance(MobEffects.f_19614_, 100, 0)));
        } finally {
            clear(player);
        }
    }
}
