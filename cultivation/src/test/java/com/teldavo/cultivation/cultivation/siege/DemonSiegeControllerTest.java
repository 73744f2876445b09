/*
 * Registers a leader, a grudge a player holds against it, a waves-phase campaign and one raider
 * unit for that campaign's battle, then calls commanderDied. The leader must then be marked dead,
 * the campaign ended, the unit set to retreat and the grudge removed. With retreat cleared and the
 * raider added to the level, one controller step removes the unit and marks the raider as a
 * settled wanderer in its persistent data. The finally block discards the raider, ticks once and
 * removes every entry the test created.
 */
package com.teldavo.cultivation.cultivation.siege;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;
import host.Launcher;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.EntityType;
import org.junit.jupiter.api.Test;

/** How a siege ends: the commander's death ends its campaign and sends its army home; the siege tick releases a finished battle's units. */
class DemonSiegeControllerTest {
    @Test
    void theCommandersDeathEndsTheCampaignAndTheTickReleasesItsUnits() {
        Launcher host = TestHost.get();
        DemonSiegeData data = DemonSiegeData.get(host.server);
        UUID leader = UUID.randomUUID();
        UUID player = UUID.randomUUID();
        WanderingCultivatorEntity raider = new WanderingCultivatorEntity(
                new EntityType<WanderingCultivatorEntity>(WanderingCultivatorEntity::new), host.level);
        raider.m_6034_(7500.5, 70.0, 450.5);
        try {
            // commanderDied is checked through this entry's dead flag, so the entry must exist
            // beforehand.
            data.leaders.put(leader, new DemonSiegeData.Leader(leader));
            DemonSiegeData.Grudge grudge = new DemonSiegeData.Grudge(player, leader, 0L);
            data.grudges.put(player, grudge);
            DemonSiegeData.Campaign campaign = new DemonSiegeData.Campaign(leader, false);
            campaign.phase = DemonSiegeData.Phase.WAVES;
            data.campaigns.put(leader, campaign);
            // The unit carries the campaign's battle id, which makes it part of the battle that
            // commanderDied ends.
            DemonSiegeData.Unit unit = new DemonSiegeData.Unit(raider.m_20148_(), leader, campaign.battleId,
                    DemonSiegeData.Role.RAIDER, "minecraft:overworld", new BlockPos(7500, 70, 450));
            data.units.put(unit.id, unit);
            DemonSiegeController.commanderDied(host.server, leader);
            assertTrue(data.leaders.get(leader).dead);
            assertEquals(DemonSiegeData.Phase.ENDED, campaign.phase);
            assertTrue(unit.retreat, "the army falls back");
            assertFalse(data.grudges.containsKey(player), "no grudge outlives its leader");
            // A unit still standing for a battle that has ended goes back to wandering where it stands.
            unit.retreat = false;
            // Retreat is cleared first, so the release that follows comes from the battle having
            // ended rather than from the retreat order.
            host.level.m_7967_(raider);
            // The raider joins the level only now, and one run of STEP_TICKS covers a controller
            // step.
            host.tick(DemonSiegeController.STEP_TICKS);
            assertFalse(data.units.containsKey(raider.m_20148_()));
            // A released unit keeps its entity; only its persistent data gains the
            // settled-wanderer flag.
            assertTrue(raider.getPersistentData().m_128471_("DemonSiegeSettledWanderer"));
        } finally {
            // One tick follows the discard, before the saved entries are removed.
            raider.m_146870_();
            host.tick(1);
            data.units.remove(raider.m_20148_());
            data.campaigns.remove(leader);
            data.leaders.remove(leader);
            data.grudges.remove(player);
        }
    }
}
