/*
 * Checks the origin_reconfiguration_token. A main-hand use returns CONSUME yet leaves one token in
 * hand, starts a cooldown on the item and sends a message whose text ends with
 * origin_reconfiguration_token.opened. The finally block removes the cooldown and gives back the
 * held stack.
 */
package com.teldavo.cultivation.item;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.registry.ModItems;
import host.Launcher;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import org.junit.jupiter.api.Test;

/** The origin reconfiguration token, used by the player from the main hand. */
class OriginReconfigurationTokenItemTest {
    @Test
    void theTokenReopensTheDrawWithoutBeingUsedUpAndCoolsDownBriefly() {
        Launcher host = TestHost.get();
        ItemStack held = host.player.m_21120_(InteractionHand.MAIN_HAND);
        Item token = ModItems.ORIGIN_RECONFIGURATION_TOKEN.get();
        try {
            assertEquals(InteractionResult.CONSUME, host.use("teldavo_cultivation:origin_reconfiguration_token"));
            // Still 1 after CONSUME, so the token is not used up.
            assertEquals(1, host.player.m_21120_(InteractionHand.MAIN_HAND).m_41613_());
            assertTrue(host.player.m_36335_().m_41519_(token));
            // The newest entry in received() is taken as the reply to this use.
            Component last = (Component) host.player.received().get(host.player.received().size() - 1);
            assertTrue(last.getString().endsWith("origin_reconfiguration_token.opened"));
            host.tick(20);
            // After 20 ticks the cooldown must be gone, which matches the one-second message.
            assertTrue(!host.player.m_36335_().m_41519_(token), "the cooldown is one second");
        } finally {
            // Removes the cooldown for the token in case an assert failed before it ran out.
            host.player.m_36335_().m_41527_(token);
            host.player.m_21008_(InteractionHand.MAIN_HAND, held);
        }
    }
}
