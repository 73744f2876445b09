package com.teldavo.cultivation.event;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.cultivation.siege.DemonSiegeData;
import com.teldavo.cultivation.registry.ModEffects;
import host.Launcher;
import java.util.UUID;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import org.junit.jupiter.api.Test;

/** Demon hatred on a player: the grudge's debuff follows the siege data, milk ends a grudge but never a mother's vendetta. */
class DemonHatredHandlerTest {
    @Test
    void theGrudgeDebuffFollowsTheDataAndOnlyTheVendettaResistsCleansing() {
        Launcher host = TestHost.get();
        ServerPlayer player = host.player;
        DemonSiegeData data = DemonSiegeData.get(host.server);
        UUID me = player.m_20148_();
        UUID leader = UUID.randomUUID();
        long now = host.level.m_46467_();
        try {
            DemonSiegeData.Grudge grudge = new DemonSiegeData.Grudge(me, leader, now);
            grudge.earnedAt = now;
            grudge.expiresAt = now + 1000L;
            data.grudges.put(me, grudge);
            DemonHatredHandler.refresh(player);
            MobEffectInstance debuff = player.m_21124_(ModEffects.DEMON_HATRED.get());
            assertNotNull(debuff);
            assertEquals(1000, debuff.m_19557_(), 20);
            // Drinking milk (any outside removal) ends the grudge with the debuff.
            assertTrue(player.m_21195_(ModEffects.DEMON_HATRED.get()));
            assertFalse(data.grudges.containsKey(me));
            // A mother's revenge campaign that names the player as killer keeps a mirror no one can wash off.
            data.revenge(leader, me);
            DemonHatredHandler.refresh(player);
            assertTrue(player.m_21023_(ModEffects.TIANHU_HATRED.get()));
            assertFalse(player.m_21195_(ModEffects.TIANHU_HATRED.get()));
            assertTrue(player.m_21023_(ModEffects.TIANHU_HATRED.get()));
            // Once the campaign ends, the next refresh takes the mirror away.
            data.campaigns.get(leader).phase = DemonSiegeData.Phase.ENDED;
            DemonHatredHandler.refresh(player);
            assertFalse(player.m_21023_(ModEffects.TIANHU_HATRED.get()));
        } finally {
            data.grudges.remove(me);
            data.campaigns.remove(leader);
            DemonHatredHandler.refresh(player);
        }
    }
}
