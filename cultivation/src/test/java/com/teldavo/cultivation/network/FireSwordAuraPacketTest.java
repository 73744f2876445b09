/*
 * Projects the host player's soul with NascentSoulOutOfBodyHandler.toggle and checks that combat
 * is refused. Refused FireSwordAuraPacket requests are counted by the combat_blocked messages they
 * produce. An item being used in the off hand stops being used when the soul leaves. Each test
 * saves the game mode and restores it in finally after stopIfActive returns the soul; the first
 * test also restores position.
 */
package com.teldavo.cultivation.network;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.event.NascentSoulOutOfBodyHandler;
import host.Launcher;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

/** A soul out of its body does not fight: it lets go of a drawn bow, cannot loose a sword aura, and is told so once a second. */
class FireSwordAuraPacketTest {

    /**
     * Counts every combat_blocked message received so far; tests compare against a count taken
     * before the requests, so earlier messages do not matter.
     */
    private static long refusalsTold(Launcher host) {
        return host.player.received().stream().filter(c -> c.getString().contains("nascent_soul.combat_blocked")).count();
    }

    @Test
    void aProjectedSoulsRefusedAurasAreToldOnceASecond() {
        Launcher host = TestHost.get();
        GameType mode = host.player.f_8941_.m_9290_();
        Vec3 body = host.player.m_20182_();
        try {
            host.player.m_6034_(118020.5D, 61.0D, 20.5D);
            NascentSoulOutOfBodyHandler.toggle(host.player);
            long before = refusalsTold(host);
            // Timeline at 20 ticks a second: three refusals in the first tick are told once, a
            // fourth at tick 11 is still within the second and is not told, and a fifth at tick 22
            // is past it and is told again.
            for (int i = 0; i < 3; i++) ModNetwork.CHANNEL.sendToServer(new FireSwordAuraPacket());
            host.tick(1);
            assertEquals(before + 1, refusalsTold(host), "three refusals in one tick are told once");
            host.tick(10);
            ModNetwork.CHANNEL.sendToServer(new FireSwordAuraPacket());
            host.tick(1);
            assertEquals(before + 1, refusalsTold(host), "not again within the second");
            host.tick(10);
            ModNetwork.CHANNEL.sendToServer(new FireSwordAuraPacket());
            host.tick(1);
            assertEquals(before + 2, refusalsTold(host), "a second later it is told again");
        } finally {
            NascentSoulOutOfBodyHandler.stopIfActive(host.player, false);
            host.player.m_143403_(mode);
            host.player.m_6034_(body.f_82479_, body.f_82480_, body.f_82481_);
        }
    }

    @Test
    void aSoulLeavingItsBodyLetsGoOfTheBowItWasDrawing() {
        Launcher host = TestHost.get();
        GameType mode = host.player.f_8941_.m_9290_();
        try {
            host.player.m_21008_(InteractionHand.OFF_HAND, new ItemStack(Items.f_42411_));
            // The off-hand item is started in use so the toggle below has a use in progress to
            // end.
            host.player.m_6672_(InteractionHand.OFF_HAND);
            assertTrue(host.player.m_6117_(), "the bow is being drawn");
            NascentSoulOutOfBodyHandler.toggle(host.player);
            assertFalse(host.player.m_6117_(), "the soul lets go of it as it leaves");
        } finally {
            NascentSoulOutOfBodyHandler.stopIfActive(host.player, false);
            host.player.m_143403_(mode);
            // Runs after the soul is back and the mode restored, so the shared player is left as
            // before the test.
            host.player.m_5810_();
        }
    }
}
