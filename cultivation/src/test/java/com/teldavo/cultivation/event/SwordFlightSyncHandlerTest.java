/*
 * Simulates a viewer starting and then stopping tracking of a fake flier by posting the tracking
 * events on the Forge event bus. It then reads the client-side flight table keyed by the flier's
 * UUID. While tracked, the table must hold a state whose sword matches the one the flight started
 * with; after tracking stops, the entry must be gone. The environment dist is set to client for
 * the test, so code that checks it takes the client path, and it is restored with the flight and
 * the table.
 */
package com.teldavo.cultivation.event;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.authlib.GameProfile;
import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.client.ClientSwordFlightStates;
import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.CultivationData;
import host.Launcher;
import java.util.UUID;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.common.util.FakePlayerFactory;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.fml.loading.FMLEnvironment;
import org.junit.jupiter.api.Test;

/** A player who comes to see a sword flier is told of the flight at once, and shown it landed once it leaves their sight. */
class SwordFlightSyncHandlerTest {
    @Test
    void aViewerStartingToTrackAFlierSeesItsSwordAndStoppingShowsItLanded() {
        Launcher host = TestHost.get();
        // A UUID built from two fixed longs gives the flier a stable identity for the table
        // lookups.
        ServerPlayer flier = FakePlayerFactory.get(host.level, new GameProfile(new UUID(35_300L, 1L), "Flier"));
        CultivationData data = CultivationCapability.get(flier).orElseThrow(IllegalStateException::new);
        // The previous dist is saved because FMLEnvironment.dist is a static field shared by the
        // whole run.
        Dist before = FMLEnvironment.dist;
        FMLEnvironment.dist = Dist.CLIENT;
        try {
            data.startSwordFlight(new ItemStack(Items.f_42383_), 0);
            // The host player is the viewer and the flier is the tracked entity, so the state
            // reaches the table under the flier's UUID.
            MinecraftForge.EVENT_BUS.post(new PlayerEvent.StartTracking(host.player, flier));
            ClientSwordFlightStates.State seen = ClientSwordFlightStates.get(flier.m_20148_());
            assertNotNull(seen, "the viewer learns of the flight");
            assertTrue(seen.sword().m_150930_(Items.f_42383_));
            MinecraftForge.EVENT_BUS.post(new PlayerEvent.StopTracking(host.player, flier));
            assertNull(ClientSwordFlightStates.get(flier.m_20148_()), "out of sight it is shown landed");
        } finally {
            data.clearSwordFlight();
            FMLEnvironment.dist = before;
            // The table is cleared so no state for this flier reaches later tests.
            ClientSwordFlightStates.clear();
        }
    }
}
