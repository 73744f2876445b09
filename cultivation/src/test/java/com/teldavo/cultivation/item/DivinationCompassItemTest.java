/*
 * Uses the divination compass, reads only the chat lines that use added, and checks that the item
 * is left resting. A second test pins the lower edge of each density band in densityLabelKey. The
 * rest state and the held stack are cleared in finally.
 */
package com.teldavo.cultivation.item;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.registry.ModItems;
import host.Launcher;
import java.util.List;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import org.junit.jupiter.api.Test;

class DivinationCompassItemTest {
    @Test
    void theCompassReadsTheLocalQiAndRestsASecond() {
        Launcher host = TestHost.get();
        var hand = host.player.m_21120_(InteractionHand.MAIN_HAND);
        try {
            // Counting the received lines first lets the slice below hold just the compass's own
            // messages.
            int before = host.player.received().size();
            host.use("teldavo_cultivation:divination_compass");
            List<Component> said = host.player.received().subList(before, host.player.received().size());
            // There must be at least a density line and an element line, and the first line must
            // be the density one.
            assertTrue(said.size() >= 2, "a density and an element line");
            assertTrue(said.get(0).getString().contains("divination_compass.density"), said.get(0).getString());
            assertTrue(host.player.m_36335_().m_41519_(ModItems.DIVINATION_COMPASS.get()));
        } finally {
            host.player.m_36335_().m_41527_(ModItems.DIVINATION_COMPASS.get());
            host.player.m_21008_(InteractionHand.MAIN_HAND, hand);
        }
    }

    @Test
    void densityBandsUseExclusiveUpperBounds() {
        // The bands have exclusive upper bounds: 0.99 is still barren while 1.0 is thin, and 6.0,
        // 15.0 and 40.0 each open the next band.
        assertEquals("message.teldavo_cultivation.density.barren", DivinationCompassItem.densityLabelKey(0.99D));
        assertEquals("message.teldavo_cultivation.density.thin", DivinationCompassItem.densityLabelKey(1.0D));
        assertEquals("message.teldavo_cultivation.density.normal", DivinationCompassItem.densityLabelKey(6.0D));
        assertEquals("message.teldavo_cultivation.density.rich", DivinationCompassItem.densityLabelKey(15.0D));
        assertEquals("message.teldavo_cultivation.density.abundant", DivinationCompassItem.densityLabelKey(40.0D));
    }
}
