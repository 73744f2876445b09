/*
 * Takes a grudge in DemonSiegeData from the first strike to its end. The human player deals
 * LivingDamageEvents first to a beast-form demon and then to a human-form one. Only the second hit
 * creates a grudge naming that demon as leader and records its block position. checkEscape is then
 * called three times: first with the fight too recent, then with lastCombat moved back by
 * ESCAPE_QUIET_TICKS, and finally after the leader is marked dead. The second call earns the
 * grudge, sets its expiry and gives the DEMON_HATRED effect; the third removes the grudge.
 */
package com.teldavo.cultivation.event;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.race.Race;
import com.teldavo.cultivation.cultivation.siege.DemonSiegeData;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;
import com.teldavo.cultivation.registry.ModEffects;
import host.Launcher;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import org.junit.jupiter.api.Test;

/** A human who strikes a demon leader and gets away after a quiet spell earns a grudge against that leader. */
class DemonGrudgeHandlerTest {
    @Test
    void strikingADemonLeaderAndEscapingEarnsTheGrudge() {
        Launcher host = TestHost.get();
        ServerPlayer player = host.player;
        CultivationData cd = CultivationCapability.get(player).orElseThrow(IllegalStateException::new);
        CompoundTag saved = cd.serializeNBT();
        DemonSiegeData data = DemonSiegeData.get(host.server);
        UUID me = player.m_20148_();
        WanderingCultivatorEntity demon = new WanderingCultivatorEntity(
                new EntityType<WanderingCultivatorEntity>(WanderingCultivatorEntity::new), host.level);
        demon.m_6034_(6400.5, 70.0, 400.5);
        // Only the last setNpcRace argument differs between the two demons. The first assertion
        // shows the false one is in beast form and leads no one.
        demon.setNpcRace(Race.DEMON, null, true);
        WanderingCultivatorEntity beast = new WanderingCultivatorEntity(
                new EntityType<WanderingCultivatorEntity>(WanderingCultivatorEntity::new), host.level);
        beast.setNpcRace(Race.DEMON, null, false);
        try {
            cd.setRace(Race.HUMAN);
            cd.setSoulState(false);
            // Both sources are built from the player, and the grudge map is then read by the
            // player's UUID.
            MinecraftForge.EVENT_BUS.post(new LivingDamageEvent(beast, host.level.m_269111_().m_269075_(player), 4.0F));
            assertNull(data.grudges.get(me), "a demon in beast form leads no one");
            MinecraftForge.EVENT_BUS.post(new LivingDamageEvent(demon, host.level.m_269111_().m_269075_(player), 4.0F));
            DemonSiegeData.Grudge grudge = data.grudges.get(me);
            assertNotNull(grudge);
            assertEquals(demon.m_20148_(), grudge.leaderId);
            // 6400.5, 70.0, 400.5 floors to block 6400, 70, 400, so the leader is recorded by
            // block.
            assertEquals(new BlockPos(6400, 70, 400), data.leaders.get(demon.m_20148_()).position);
            // now is taken once and reused, with no tick between it and the checkEscape calls.
            long now = host.server.m_129783_().m_46467_();
            // Far away, but the fight is too recent.
            DemonGrudgeHandler.checkEscape(player);
            assertFalse(grudge.earned(now));
            // Moving lastCombat back by exactly ESCAPE_QUIET_TICKS is enough, so a quiet spell of
            // exactly that length counts as met.
            grudge.lastCombat = now - DemonGrudgeHandler.ESCAPE_QUIET_TICKS;
            DemonGrudgeHandler.checkEscape(player);
            assertTrue(grudge.earned(now));
            // The expiry is counted from the moment the grudge is earned.
            assertEquals(now + DemonGrudgeHandler.GRUDGE_DURATION, grudge.expiresAt);
            assertTrue(player.m_21023_(ModEffects.DEMON_HATRED.get()));
            // The leader's death ends the grudge.
            data.leaders.get(demon.m_20148_()).dead = true;
            DemonGrudgeHandler.checkEscape(player);
            assertNull(data.grudges.get(me));
        } finally {
            // The grudge and both leader entries are removed by hand, so the shared server data
            // goes back to how it was even if the test stops early.
            data.grudges.remove(me);
            data.leaders.remove(demon.m_20148_());
            data.leaders.remove(beast.m_20148_());
            cd.deserializeNBT(saved);
            // Brings DEMON_HATRED back in line with the restored data.
            DemonHatredHandler.refresh(player);
        }
    }
}
