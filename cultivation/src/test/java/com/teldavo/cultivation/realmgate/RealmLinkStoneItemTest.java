/*
 * Drives the link-stone ritual through the test player's hands. With the off hand empty, using a
 * stone fails. With a second unbound stone there, use returns CONSUME, and finishing the use binds
 * both stones to one pair, the main hand as side 0 and the off hand as side 1, without using them
 * up. A bound stone then refuses to be bound again, and a fresh stone has no pair. The finally
 * block stops the use and restores copies of the original held items.
 */
package com.teldavo.cultivation.realmgate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.teldavo.cultivation.TestHost;
import host.Launcher;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.ItemStack;
import org.junit.jupiter.api.Test;

class RealmLinkStoneItemTest {
    @Test
    void twoUnboundStonesInBothHandsAreBoundIntoOnePair() {
        Launcher host = TestHost.get();
        // Copies are kept because the stacks in hand are replaced and changed below.
        ItemStack mainBefore = host.player.m_21205_().m_41777_(), offBefore = host.player.m_21206_().m_41777_();
        try {
            host.player.m_21008_(InteractionHand.OFF_HAND, ItemStack.f_41583_);
            assertEquals(InteractionResult.FAIL, host.use("teldavo_cultivation:realm_link_stone"), "one stone alone gives only the hint");

            host.player.m_21008_(InteractionHand.OFF_HAND, new ItemStack(RealmGateContent.STONE.get()));
            assertEquals(InteractionResult.CONSUME, host.use("teldavo_cultivation:realm_link_stone"), "the ritual starts");
            ItemStack main = host.player.m_21205_(), off = host.player.m_21206_();
            // Calls the item's finish-use step directly to complete the ritual that use started.
            main.m_41720_().m_5922_(main, host.level, host.player);
            assertNotNull(RealmLinkStoneItem.pair(main));
            assertEquals(RealmLinkStoneItem.pair(main), RealmLinkStoneItem.pair(off));
            assertEquals(0, RealmLinkStoneItem.side(main));
            assertEquals(1, RealmLinkStoneItem.side(off));
            assertEquals(1, main.m_41613_(), "the stones are not used up");
            assertEquals(InteractionResult.FAIL, main.m_41720_().m_7203_(host.level, host.player, InteractionHand.MAIN_HAND).m_19089_(),
                    "bound stones are not bound again");
            assertNull(RealmLinkStoneItem.pair(new ItemStack(RealmGateContent.STONE.get())));
        } finally {
            host.player.m_5810_();
            host.player.m_21008_(InteractionHand.MAIN_HAND, mainBefore);
            host.player.m_21008_(InteractionHand.OFF_HAND, offBefore);
        }
    }
}
