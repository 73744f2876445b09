/*
 * Puts a Tribulation Transcendence cultivator in a running tribulation and hits them with the
 * tribulation's own damage source for Float.MAX_VALUE. It checks that the player lives, the
 * tribulation ends and a loose-immortal choice is pending. After one tick the client must show
 * LooseImmortalChoiceScreen, and a second OpenLooseImmortalChoicePacket sent over the channel must
 * leave that same screen instance open. The finally block closes the screen and clears the pending
 * choice and the tribulation.
 */
package com.teldavo.cultivation.client;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.client.screen.LooseImmortalChoiceScreen;
import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.event.TribulationHandler;
import com.teldavo.cultivation.network.ModNetwork;
import com.teldavo.cultivation.network.OpenLooseImmortalChoicePacket;
import host.Launcher;
import net.minecraft.client.Minecraft;
import net.minecraftforge.network.PacketDistributor;
import org.junit.jupiter.api.Test;

/** A bolt that would kill a Tribulation Transcendence cultivator offers the loose-immortal choice instead. */
class LooseImmortalChoiceClientJobTest {
    @Test
    void aLethalAscensionBoltOpensTheChoice() {
        Launcher host = TestHost.get();
        Minecraft mc = Minecraft.m_91087_();
        CultivationData data = CultivationCapability.get(host.player).orElseThrow();
        try {
            data.setIdentityId("farmer");
            data.setRealm(Realm.TRIBULATION_TRANSCENDENCE);
            // A tribulation has to be running for the later check that it ended to mean anything.
            data.startTribulation(3, 10, 3);
            // Float.MAX_VALUE makes the bolt lethal by any measure, so surviving it can only come
            // from the choice.
            host.player.m_6469_(TribulationHandler.damageSourceForGameTest(host.level), Float.MAX_VALUE);
            assertTrue(host.player.m_6084_(), "the bolt does not kill");
            assertFalse(data.isInTribulation(), "the tribulation ends");
            assertTrue(data.isLooseImmortalChoicePending());
            // One tick carries the offer to the client, which opens the screen.
            host.run("tick 1");
            LooseImmortalChoiceScreen choice = assertInstanceOf(LooseImmortalChoiceScreen.class, mc.f_91080_);
            // The offer is sent again straight to the same player, as a repeated offer would
            // arrive.
            ModNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> host.player), new OpenLooseImmortalChoicePacket());
            host.run("tick 1");
            // Sameness, not just the screen type, proves the open choice was kept and not
            // replaced.
            assertSame(choice, mc.f_91080_, "a repeated offer keeps the open choice");
        } finally {
            mc.m_91152_(null);
            data.setLooseImmortalChoicePending(false);
            data.clearTribulation();
        }
    }
}
