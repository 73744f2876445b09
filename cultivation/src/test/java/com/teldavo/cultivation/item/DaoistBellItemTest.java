/*
 * Checks that ringing the Daoist bell while sneaking stores an order window in the player's
 * persistent data and makes holding() report true. The sneaking flag, the stored key and the held
 * stack are all undone in finally.
 */
package com.teldavo.cultivation.item;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teldavo.cultivation.TestHost;
import host.Launcher;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.ItemStack;
import org.junit.jupiter.api.Test;

class DaoistBellItemTest {
    @Test
    void ringingTheBellWhileSneakingOpensAMinuteLongOrderWindow() {
        Launcher host = TestHost.get();
        ItemStack hand = host.player.m_21120_(InteractionHand.MAIN_HAND);
        try {
            host.player.m_20260_(true);
            long now = host.level.m_46467_();
            assertEquals(InteractionResult.CONSUME, host.use("teldavo_cultivation:daoist_bell"));
            // The stored value is the game time at use plus 1200 ticks, which is one minute at 20
            // ticks per second.
            assertEquals(now + 1200L, host.player.getPersistentData().m_128454_("JiangshiOrderWindow173"));
            assertTrue(DaoistBellItem.holding(host.player));
        } finally {
            host.player.m_20260_(false);
            host.player.getPersistentData().m_128473_("JiangshiOrderWindow173");
            host.player.m_21008_(InteractionHand.MAIN_HAND, hand);
        }
    }
}
