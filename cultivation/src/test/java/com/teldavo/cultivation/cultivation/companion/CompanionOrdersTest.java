/*
 * Checks CompanionOrders using its own ServerPlayer built from a name-derived UUID, so its bond in
 * the server ledger stays apart from the host player's. issue returns a refusal key, or an empty
 * string for an order it would accept. apply stores an order or lifts it, and active and order
 * read that state back.
 */
package com.teldavo.cultivation.cultivation.companion;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.authlib.GameProfile;
import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;
import com.teldavo.cultivation.registry.ModEntities;
import host.Launcher;
import java.util.UUID;
import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.Test;

/** A player orders only its own partner, near at hand, with one of the known orders; "free" lifts the order. */
class CompanionOrdersTest {
    @Test
    void onlyAPartnerWithinTenBlocksTakesAKnownOrder() {
        Launcher host = TestHost.get();
        ServerPlayer player = new ServerPlayer(host.server, host.level, new GameProfile(UUID.nameUUIDFromBytes("orders-player".getBytes()), "Leader"));
        WanderingCultivatorEntity partner = ModEntities.WANDERING_CULTIVATOR.get().m_20615_(host.level);
        // The pair starts three blocks apart on x, inside the ten-block limit.
        player.m_6034_(11_900, 80, 100);
        partner.m_6034_(11_903, 80, 100);
        CompanionLedger ledger = CompanionLedger.get(host.server);
        try {
            // Before any bond, issue answers "partner". After binding, an unknown order answers
            // "invalid" and a known one answers "".
            assertEquals("partner", CompanionOrders.issue(player, partner, "stay"));
            assertTrue(ledger.bind(player, partner));
            assertTrue(CompanionOrders.paired(player, partner));
            assertEquals("invalid", CompanionOrders.issue(player, partner, "dance"));
            assertEquals("", CompanionOrders.issue(player, partner, "harvest"));

            assertTrue(CompanionOrders.apply(player, partner, "stay"));
            assertTrue(CompanionOrders.active(partner));
            assertEquals("stay", CompanionOrders.order(partner));
            assertTrue(CompanionOrders.apply(player, partner, "free"));
            assertFalse(CompanionOrders.active(partner));

            // At x 11911 the pair is eleven blocks apart, past ten, so even a known order is
            // refused with "partner".
            partner.m_6034_(11_911, 80, 100);
            assertEquals("partner", CompanionOrders.issue(player, partner, "follow"), "more than ten blocks away");
        } finally {
            // The bond is undone so the shared ledger holds no pair for later tests.
            ledger.separate(player.m_20148_(), partner.m_20148_());
            partner.m_146870_();
        }
    }
}
