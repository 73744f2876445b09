/*
 * Drives the live test player through an ordinary grudge and then a mother's vendetta. After each
 * change it calls DemonHatredHandler.refresh and reads the DEMON_HATRED and TIANHU_HATRED effects.
 * The shared DemonSiegeData is cleaned in the finally block.
 */
package com.teldavo.cultivation.cultivation.siege;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.event.DemonHatredHandler;
import com.teldavo.cultivation.registry.ModEffects;
import host.Launcher;
import java.util.UUID;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import org.junit.jupiter.api.Test;

/** A bucket of milk washes away a demon's grudge with its mark, but a mother's vendetta survives milk and every cleansing. */
class DemonSiegeGrudgeTest {

    @Test
    void milkEndsAGrudgeButNotAMothersVendetta() {
        Launcher host = TestHost.get();
        ServerPlayer player = host.player;
        DemonSiegeData data = DemonSiegeData.get(host.server);
        UUID me = player.m_20148_();
        UUID mother = UUID.randomUUID();
        // now is read from the server, so the grudge counts as earned at once and expires 72,000
        // ticks later.
        long now = host.server.m_129783_().m_46467_();
        try {
            DemonSiegeData.Grudge grudge = new DemonSiegeData.Grudge(me, UUID.randomUUID(), now);
            grudge.earnedAt = now;
            grudge.expiresAt = now + 72_000L;
            data.grudges.put(me, grudge);
            // The effect is read only after refresh, which derives it from the grudge stored in
            // the data.
            DemonHatredHandler.refresh(player);
            assertTrue(player.m_21023_(ModEffects.DEMON_HATRED.get()));
            // Using the f_42455_ item must clear both the DEMON_HATRED effect and the stored
            // grudge.
            Items.f_42455_.m_5922_(new ItemStack(Items.f_42455_), host.level, player);
            DemonHatredHandler.refresh(player);
            assertFalse(player.m_21023_(ModEffects.DEMON_HATRED.get()), "the milk washes the mark away");
            assertFalse(data.grudges.containsKey(me), "and the grudge with it, so no siege comes of it");

            // revenge with the player as killer opens a campaign for a fresh mother id, and
            // refresh shows it as TIANHU_HATRED.
            data.revenge(mother, me);
            DemonHatredHandler.refresh(player);
            assertTrue(player.m_21023_(ModEffects.TIANHU_HATRED.get()));
            Items.f_42455_.m_5922_(new ItemStack(Items.f_42455_), host.level, player);
            // m_21219_ is called on top of the item use, so the effect must outlast both.
            player.m_21219_();
            assertTrue(player.m_21023_(ModEffects.TIANHU_HATRED.get()), "a mother's vendetta cannot be washed off");
        } finally {
            // The server and its data are shared with other tests, so the grudge, the campaign and
            // the refreshed effects are cleared even when an assertion fails.
            data.grudges.remove(me);
            data.campaigns.remove(mother);
            DemonHatredHandler.refresh(player);
        }
    }
}
