/*
 * Runs each BeastFormStatePacket through encode and decode on a byte buffer before handing it to
 * BeastFormClient, so the wire format is tested along with the client's handling. A beast-form
 * sync for the host's own player makes it render as a Xuan Wu, and a later sync with the first
 * flag set removes the beast shape while the animation state fetched earlier picks up the new
 * sequence. Cleanup depends on whether the client caches were empty before the test.
 */
package com.teldavo.cultivation.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.cultivation.beast.BeastLineage;
import com.teldavo.cultivation.cultivation.race.Race;
import com.teldavo.cultivation.network.BeastFormStatePacket;
import host.Launcher;
import io.netty.buffer.Unpooled;
import net.minecraft.network.FriendlyByteBuf;
import org.junit.jupiter.api.Test;

class BeastFormClientTest {
    /**
     * Decoding what was just encoded means any field the codec drops or misorders shows up as a
     * failed assertion further on.
     */
    private static void arrive(BeastFormStatePacket packet) {
        FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer());
        BeastFormStatePacket.encode(packet, buf);
        BeastFormClient.onStateSync(BeastFormStatePacket.decode(buf));
    }

    @Test
    void aFormSyncShapesAnotherPlayerAsItsBeastUntilTheHumanFormReturns() {
        Launcher host = TestHost.get();
        // Only when both caches started empty is it fine to wipe everything through the logout
        // handler afterwards; otherwise just this player's cache entry is removed, so entries from
        // other tests survive.
        boolean clean = ClientRaceFormCache.size() == 0 && BeastFormClient.trackedAnimationCount() == 0;
        try {
            assertNull(BeastFormClient.beastShapedLineage(host.player), "no sync yet");
            // The fifth argument is false here and true in the second sync, where it ends the
            // beast shape; the 2 is the animation sequence checked below.
            arrive(new BeastFormStatePacket(host.player.m_20148_(), host.player.m_19879_(), Race.DEMON,
                    BeastLineage.XUAN_WU.id(), false, false, 4, 2, 300L));
            assertSame(BeastLineage.XUAN_WU, BeastFormClient.beastShapedLineage(host.player));
            assertFalse(BeastFormClient.renderedAsMale(host.player));
            // The state is kept in a local so the second sync can be shown to update this same
            // object, not a new one.
            BeastFormAnimState state = BeastFormClient.animationFor(host.player, BeastLineage.XUAN_WU);
            assertEquals(2, state.animationSequence());

            arrive(new BeastFormStatePacket(host.player.m_20148_(), host.player.m_19879_(), Race.DEMON,
                    BeastLineage.XUAN_WU.id(), true, false, 0, 3, 400L));
            assertNull(BeastFormClient.beastShapedLineage(host.player));
            assertEquals(3, state.animationSequence(), "a live animation state hears the new sequence");
        } finally {
            if (clean) {
                BeastFormClient.onLoggingOut(null);
            } else {
                ClientRaceFormCache.remove(host.player.m_20148_());
            }
        }
    }
}
