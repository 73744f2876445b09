/*
 * Checks the cultivation capability's life on players: present on the host's player with
 * CapabilityEvents subscribed, and absent for null. When a death Clone event is posted it is
 * copied into a new object. It is also written into a player's serialized capabilities under
 * CultivationCapability.ID, so another player can load it.
 */
package com.teldavo.cultivation.event;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.authlib.GameProfile;
import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.realm.Realm;
import host.Launcher;
import java.util.UUID;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.PlayerEvent;
import org.junit.jupiter.api.Test;

class CapabilityEventsTest {
    /**
     * A fresh player with a random UUID, never added to the level; the tests rely on its
     * capability being present from construction.
     */
    private static ServerPlayer newPlayer(Launcher host, String name) {
        return new ServerPlayer(host.server, host.level, new GameProfile(UUID.randomUUID(), name));
    }

    @Test
    void theHostsPlayerCarriesCultivationData() {
        Launcher host = TestHost.get();
        assertTrue(host.subscribers.contains(CapabilityEvents.class.getName()));
        assertTrue(CultivationCapability.get(host.player).isPresent());
    }

    @Test
    void onlyPlayersCarryIt() {
        assertFalse(CultivationCapability.get(null).isPresent());
    }

    @Test
    void theCloneAfterDeathGetsADeepCopy() {
        Launcher host = TestHost.get();
        ServerPlayer original = newPlayer(host, "Original");
        CultivationData old = CultivationCapability.get(original).orElseThrow();
        old.setRealm(Realm.FOUNDATION_BUILDING);
        old.setCurrentQi(50L);
        ServerPlayer clone = newPlayer(host, "Clone");
        // Invalidated before the event is posted, so the copy must be made from an invalidated
        // original; the true flag marks the clone as one after death.
        original.invalidateCaps();
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.Clone(clone, original, true));
        CultivationData copied = CultivationCapability.get(clone).orElseThrow();
        assertEquals(Realm.FOUNDATION_BUILDING, copied.getRealm());
        assertEquals(50L, copied.getCurrentQi());
        // Equal values in a separate object, and get on the original is then empty.
        assertNotSame(old, copied);
        assertFalse(CultivationCapability.get(original).isPresent());
    }

    @Test
    void savedWithThePlayerUnderTheCapabilityId() {
        Launcher host = TestHost.get();
        ServerPlayer source = newPlayer(host, "Saved");
        CultivationCapability.get(source).orElseThrow().setCurrentQi(9L);
        ServerPlayer target = newPlayer(host, "Loaded");
        // Round trip: the source's capabilities, serialized and loaded into a second player, carry
        // the Qi of 9 across.
        target.deserializeCaps(source.serializeCaps());
        assertTrue(source.serializeCaps().m_128441_(CultivationCapability.ID.toString()));
        assertEquals(9L, CultivationCapability.get(target).orElseThrow().getCurrentQi());
    }
}
