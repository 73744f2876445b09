/*
 * Sends sword-flight and item-passthrough packets from the server side to the host player and
 * checks the client-side stores they fill. FMLEnvironment.dist is switched to CLIENT around each
 * test so the client handlers run in the same process, and is put back in finally. Each store is
 * cleared there too, so no state carries into later tests.
 */
package com.teldavo.cultivation.network;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.client.ClientSwordFlightStates;
import com.teldavo.cultivation.client.ItemShieldPassthroughClientState;
import java.util.UUID;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.loading.FMLEnvironment;
import net.minecraftforge.network.PacketDistributor;
import org.junit.jupiter.api.Test;

/** Sword-flight and item-passthrough notices, sent to the client through the mod's channel. */
class SwordFlightStatePacketTest {
    /**
     * Targets the host player, whose client end receives the message within the same run.
     */
    private static void toClient(Object message) {
        ModNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> TestHost.get().player), message);
    }

    @Test
    void theClientKeepsTheNewestFlightStateAndAnOlderRevisionNeverRevivesIt() {
        TestHost.get();
        Dist before = FMLEnvironment.dist;
        FMLEnvironment.dist = Dist.CLIENT;
        UUID flier = UUID.randomUUID();
        try {
            // Revision 2 with a sword creates the client state under the flier's UUID, holding
            // entity id 41.
            toClient(new SwordFlightStatePacket(flier, 41, 2L, true, new ItemStack(Items.f_42383_)));
            ClientSwordFlightStates.State state = ClientSwordFlightStates.get(flier);
            assertEquals(41, state.entityId());
            assertTrue(state.sword().m_150930_(Items.f_42383_));
            // Revision 3 reporting no flight removes the entry altogether.
            toClient(new SwordFlightStatePacket(flier, 41, 3L, false, ItemStack.f_41583_));
            assertNull(ClientSwordFlightStates.get(flier), "a landed flier shows no sword");
            // Revision 1 is older than 3, so it is dropped even though the entry was removed. The
            // client still tracks the newest revision after the state is gone.
            toClient(new SwordFlightStatePacket(flier, 41, 1L, true, new ItemStack(Items.f_42383_)));
            assertNull(ClientSwordFlightStates.get(flier), "an older revision arriving late is dropped");
            // Revision 4 is newer and accepted, but an empty sword stack is treated as landing, so
            // nothing is stored.
            toClient(new SwordFlightStatePacket(flier, 41, 4L, true, ItemStack.f_41583_));
            assertNull(ClientSwordFlightStates.get(flier), "flight without a sword counts as landed");
        } finally {
            FMLEnvironment.dist = before;
            ClientSwordFlightStates.clear();
        }
    }

    @Test
    void aPassthroughNoticeLetsTheItemPassOnlyUntilItsExpiry() {
        TestHost.get();
        Dist before = FMLEnvironment.dist;
        FMLEnvironment.dist = Dist.CLIENT;
        try {
            toClient(new ItemShieldPassthroughPacket(77, UUID.randomUUID(), 100L));
            // The expiry is 100: time 99 passes and 101 does not. Exactly 100 is not tested here.
            assertTrue(ItemShieldPassthroughClientState.mayPass(77, 99L));
            assertFalse(ItemShieldPassthroughClientState.mayPass(77, 101L));
            // An id with no notice never passes, even well before any expiry.
            assertFalse(ItemShieldPassthroughClientState.mayPass(78, 50L));
        } finally {
            FMLEnvironment.dist = before;
            ItemShieldPassthroughClientState.clear();
        }
    }
}
