/*
 * Puts a fresh player into void escape, then posts a Forge death clone event from that body to a
 * second player with the same UUID. The handlers must end the escape on the old body's data,
 * release its void-escape flight lease and give it back collision and gravity. The clone must not
 * start in void escape.
 */
package com.teldavo.cultivation.event;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.authlib.GameProfile;
import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.CultivationData;
import host.Launcher;
import java.util.UUID;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.PlayerEvent;
import org.junit.jupiter.api.Test;

/** A body that dies in the void: the respawn clone leaves the old body out of the void, its flight lease released. */
class VoidEscapeDeathCloneTest {
    @Test
    void theOldBodyLeavesTheVoidWhenItsCloneIsMadeAfterDeath() {
        Launcher host = TestHost.get();
        UUID id = UUID.randomUUID();
        ServerPlayer original = new ServerPlayer(host.server, host.level, new GameProfile(id, "VoidDeath"));
        // Shares the UUID with the original, as a respawned player would.
        ServerPlayer clone = new ServerPlayer(host.server, host.level, new GameProfile(id, "VoidDeath"));
        // The data is fetched before the capabilities are invalidated, so the test keeps a
        // reference to the old body's data for the later assertions.
        CultivationData data = CultivationCapability.get(original).orElseThrow();
        original.m_6034_(158_000.5D, 90.0D, 10.5D);
        VoidEscapeHandler.enter(original, data);
        assertTrue(data.isVoidEscapeActive()
                && FlightAbilityLeaseHandler.leaseHasOwner(original, FlightAbilityLeaseHandler.Owner.VOID_ESCAPE));
        // Capabilities are invalidated before the clone event, so the handler has to deal with the
        // dead body's data in that state.
        original.invalidateCaps();
        // The final true marks the clone as made after a death and not after a return from the
        // End.
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.Clone(clone, original, true));
        assertFalse(data.isVoidEscapeActive(), "the dead body's escape ends");
        assertFalse(FlightAbilityLeaseHandler.leaseHasOwner(original, FlightAbilityLeaseHandler.Owner.VOID_ESCAPE),
                "and its void flight lease is released");
        assertFalse(original.f_19794_ || original.m_20068_(), "collision and gravity come back");
        // The clone's own capability must start without an active escape, so the state does not
        // carry over to the new body.
        assertFalse(CultivationCapability.get(clone).orElseThrow().isVoidEscapeActive());
    }
}
