/*
 * Checks the bell order window whose end tick is kept under one key in the player's persistent
 * data. A choice sent before any window exists stores no mode. A sneaking use of the bell opens a
 * window 1200 ticks long, in which mode 6 is refused and mode 2 is stored on the held bell and
 * closes the window. Later choices, including one sent after the end tick has been moved a tick
 * into the past, leave mode 2 in place. The held item, sneaking state and window key are restored
 * afterwards.
 */
package com.teldavo.cultivation.network;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teldavo.cultivation.TestHost;
import host.Launcher;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import org.junit.jupiter.api.Test;

/** The bell's order window: a sneaking ring opens it, one choice from the screen is kept on the bell. */
class JiangshiCommandChoicePacketTest {
    /**
     * Persistent-data key holding the window's end tick.
     */
    private static final String WINDOW = "JiangshiOrderWindow173";

    @Test
    void aChoiceIsStoredOnTheHeldBellOncePerOpenWindowAndOnlyForAKnownMode() {
        Launcher host = TestHost.get();
        ItemStack hand = host.player.m_21120_(InteractionHand.MAIN_HAND);
        try {
            // Sent before the bell is used. The assertion further down shows that no mode was
            // written by it.
            ModNetwork.TAOTIE_CHANNEL.sendToServer(new JiangshiCommandChoicePacket(1));
            host.player.m_20260_(true);
            host.use("teldavo_cultivation:daoist_bell");
            host.player.m_20260_(false);
            // The end tick is the current game time plus 1200.
            assertEquals(host.level.m_46467_() + 1200L, host.player.getPersistentData().m_128454_(WINDOW));
            ItemStack bell = host.player.m_21120_(InteractionHand.MAIN_HAND);
            assertFalse(bell.m_41784_().m_128441_("BellMode173"));

            ModNetwork.TAOTIE_CHANNEL.sendToServer(new JiangshiCommandChoicePacket(6));
            // Out of range, because valid modes run 0 to 5. The window stays open for a later
            // valid choice.
            assertFalse(bell.m_41784_().m_128441_("BellMode173"), "there are six modes, 0 to 5");
            assertTrue(host.player.getPersistentData().m_128441_(WINDOW));
            ModNetwork.TAOTIE_CHANNEL.sendToServer(new JiangshiCommandChoicePacket(2));
            assertEquals(2, bell.m_41784_().m_128451_("BellMode173"));
            assertFalse(host.player.getPersistentData().m_128441_(WINDOW), "the window closes on use");
            // The window was already consumed, so mode 1 is not stored.
            ModNetwork.TAOTIE_CHANNEL.sendToServer(new JiangshiCommandChoicePacket(1));
            assertEquals(2, bell.m_41784_().m_128451_("BellMode173"));

            // The window key is re-created with an end tick one before now, which makes it an
            // expired window.
            host.player.getPersistentData().m_128356_(WINDOW, host.level.m_46467_() - 1L);
            ModNetwork.TAOTIE_CHANNEL.sendToServer(new JiangshiCommandChoicePacket(1));
            assertEquals(2, bell.m_41784_().m_128451_("BellMode173"), "an expired window takes no choice");
        } finally {
            host.player.m_20260_(false);
            host.player.getPersistentData().m_128473_(WINDOW);
            host.player.m_21008_(InteractionHand.MAIN_HAND, hand);
        }
    }
}
