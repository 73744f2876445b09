/*
 * Builds a demon siege by hand and checks that DemonSiegeDefense.mobilize gives a sect defender
 * the campaign's raider as its target. The test writes one campaign and one raider unit straight
 * into the server's DemonSiegeData. It stacks six cells at wall between the two entities, then
 * calls mobilize once and compares the defender's target with the raider by identity. The finally
 * block removes both map entries, discards both entities and overwrites the six cells, so the
 * shared host starts clean for later tests.
 */
package com.teldavo.cultivation.siege;

import static org.junit.jupiter.api.Assertions.assertSame;

import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.cultivation.race.Race;
import com.teldavo.cultivation.cultivation.sect.SectRole;
import com.teldavo.cultivation.cultivation.siege.DemonSiegeData;
import com.teldavo.cultivation.cultivation.siege.DemonSiegeDefense;
import com.teldavo.cultivation.cultivation.siege.DemonSiegeTarget;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;
import com.teldavo.cultivation.registry.ModEntities;
import host.Launcher;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import org.junit.jupiter.api.Test;

/** With no dome left, a besieged sect's mortal defender is set on the siege's raider even one it cannot see. */
class DemonSiegeMobilizeTest {
    /**
     * The defender and the raider are the same entity type, so only the sect membership and the
     * RAIDER unit entry tell them apart.
     */
    @Test
    void anUnshelteredMortalDefenderTakesTheRaiderOutOfSight() {
        Launcher host = TestHost.get();
        BlockPos center = new BlockPos(164_600, 80, 60);
        // nameUUIDFromBytes yields the same id on every run, so the sect id, and the "sect:"
        // target id built from it, stay fixed.
        String sect = UUID.nameUUIDFromBytes("ht:siege".getBytes()).toString();
        DemonSiegeData data = DemonSiegeData.get(host.server);
        DemonSiegeData.Campaign campaign = new DemonSiegeData.Campaign(UUID.randomUUID(), false);
        WanderingCultivatorEntity defender = ModEntities.WANDERING_CULTIVATOR.get().m_20615_(host.level);
        WanderingCultivatorEntity raider = ModEntities.WANDERING_CULTIVATOR.get().m_20615_(host.level);
        // The six cells at wall, from y -1 to 4, are the obstacle between defender and raider that
        // the test name's "out of sight" refers to.
        BlockPos wall = center.m_122030_(3);
        try {
            for (int y = -1; y <= 4; y++) host.level.m_7731_(wall.m_6630_(y), Blocks.f_50069_.m_49966_(), 2);
            // Defender and raider stand at center's x plus 0.5 and plus 6.5, six blocks apart with
            // the stacked cells in between.
            defender.m_6034_(center.m_123341_() + 0.5, 80, center.m_123343_() + 0.5);
            raider.m_6034_(center.m_123341_() + 6.5, 80, center.m_123343_() + 0.5);
            defender.setNpcRace(Race.HUMAN, null, true);
            // Membership in the sect whose id is sect ties this defender to the target built
            // below, whose id is "sect:" followed by the same string.
            defender.assignSectMembership(sect, "Besieged", SectRole.GUARD_DISCIPLE, defender.m_20183_(), null, null, center, false);
            defender.m_21557_(true);
            raider.m_21557_(true);
            host.level.m_7967_(defender);
            host.level.m_7967_(raider);
            // The campaign is put in the WAVES phase before it is registered and mobilized.
            campaign.phase = DemonSiegeData.Phase.WAVES;
            // The target is built on center with 10 and a box grown from center by 20.0, which
            // holds both entities; its saved form becomes the campaign's target.
            DemonSiegeTarget site = new DemonSiegeTarget("sect:" + sect, "\"Besieged\"", host.level.m_46472_().m_135782_().toString(),
                    center, 10, new AABB(center).m_82400_(20.0D));
            campaign.target = site.save();
            data.campaigns.put(campaign.leaderId, campaign);
            // This unit entry is the only link between the campaign and the raider entity: it
            // carries the raider's UUID, the campaign's leaderId and battleId, and the RAIDER
            // role.
            data.units.put(raider.m_20148_(), new DemonSiegeData.Unit(raider.m_20148_(), campaign.leaderId, campaign.battleId,
                    DemonSiegeData.Role.RAIDER, host.level.m_46472_().m_135782_().toString(), raider.m_20183_()));

            DemonSiegeDefense.mobilize(host.level, campaign, site);
            assertSame(raider, defender.m_5448_(), "the assigned raider is its target");
        } finally {
            // Entries are removed by the same keys used to insert them, leaving DemonSiegeData as
            // it was before the test.
            data.campaigns.remove(campaign.leaderId);
            data.units.remove(raider.m_20148_());
            defender.m_146870_();
            raider.m_146870_();
            for (int y = -1; y <= 4; y++) host.level.m_7731_(wall.m_6630_(y), Blocks.f_50016_.m_49966_(), 2);
        }
    }
}
