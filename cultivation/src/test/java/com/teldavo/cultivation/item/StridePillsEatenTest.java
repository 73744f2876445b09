/*
 * Checks that eating the blood burn and divine stride pills leaves their effects on the host
 * player. Each pill is used from its item id, 21 ticks are run so the eating can finish, and then
 * the player's effects and main hand are read. The finally block removes all four effects and
 * empties the hand so later tests start without them.
 */
package com.teldavo.cultivation.item;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.registry.ModEffects;
import host.Launcher;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.item.ItemStack;
import org.junit.jupiter.api.Test;

/** Eaten, the blood burn and divine stride pills give their effects, as a maid's dose of them does. */
class StridePillsEatenTest {
    @Test
    void eatingTheBloodBurnAndDivineStridePillsGivesTheirEffects() {
        Launcher host = TestHost.get();
        try {
            // A use answering CONSUME only starts eating, so the effects are read after the
            // following tick command.
            assertEquals(InteractionResult.CONSUME, host.use("teldavo_cultivation:pill_blood_burn_low"));
            host.run("tick 21");
            assertTrue(host.player.m_21023_(ModEffects.BLOOD_BURN.get()));
            assertTrue(host.player.m_21120_(InteractionHand.MAIN_HAND).m_41619_(), "the pill is eaten");

            assertEquals(InteractionResult.CONSUME, host.use("teldavo_cultivation:pill_divine_stride_mid"));
            host.run("tick 21");
            assertEquals(1, host.player.m_21124_(ModEffects.DIVINE_STRIDE.get()).m_19564_());
            // The bound of 9500 leaves room for the 21 ticks already run: the message's 9,600
            // ticks less 21 is 9,579, still above it.
            assertTrue(host.player.m_21124_(MobEffects.f_19596_).m_19557_() > 9500, "the mid tier's 9,600 ticks of speed");
            assertTrue(host.player.m_21023_(MobEffects.f_19603_));
        } finally {
            // Every effect asserted above is removed, and the hand reset, even when an assertion
            // fails part way through.
            host.player.m_21195_(ModEffects.BLOOD_BURN.get());
            host.player.m_21195_(ModEffects.DIVINE_STRIDE.get());
            host.player.m_21195_(MobEffects.f_19596_);
            host.player.m_21195_(MobEffects.f_19603_);
            host.player.m_21008_(InteractionHand.MAIN_HAND, ItemStack.f_41583_);
        }
    }
}
