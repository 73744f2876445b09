/*
 * Checks DemonSiegeData as saved world state and the escalation rules of its revenge method. The
 * first test fills one leader, one grudge, one campaign opened through revenge and one unit. It
 * writes them with m_7176_, reads them back with load, and then checks single fields. The second
 * test drives one campaign through each revenge case in turn: first promotion, a repeat at max,
 * reopening after ENDED, and a dead leader.
 */
package com.teldavo.cultivation.cultivation.siege;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teldavo.cultivation.TestHost;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import org.junit.jupiter.api.Test;

/** The siege world state: what one session saves, the next one reads back. */
class DemonSiegeDataTest {
    @Test
    void everyRowSurvivesSaveAndLoad() {
        DemonSiegeData data = new DemonSiegeData();
        UUID leader = UUID.randomUUID();
        UUID player = UUID.randomUUID();
        DemonSiegeData.Leader row = new DemonSiegeData.Leader(leader);
        row.position = new BlockPos(6100, 70, 40);
        row.mother = true;
        data.leaders.put(leader, row);
        DemonSiegeData.Grudge grudge = new DemonSiegeData.Grudge(player, leader, 500L);
        grudge.earnedAt = 600L;
        data.grudges.put(player, grudge);
        // revenge creates this leader's campaign and records the player as a killer; that killer
        // must still be there after the reload.
        DemonSiegeData.Campaign campaign = data.revenge(leader, player);
        campaign.phase = DemonSiegeData.Phase.WAVES;
        campaign.breachTicks = 12;
        campaign.capturedTargets.add("village:1");
        UUID unit = UUID.randomUUID();
        // The unit carries the campaign's battleId, which the reloaded unit must still hold.
        data.units.put(unit, new DemonSiegeData.Unit(unit, leader, campaign.battleId, DemonSiegeData.Role.GUARD,
                "minecraft:overworld", new BlockPos(6101, 71, 41)));
        CompoundTag tag = data.m_7176_(new CompoundTag());
        DemonSiegeData loaded = DemonSiegeData.load(tag);
        // The reloaded data is written again and compared with the first tag, so a field that is
        // written but not read back would change the tag and fail here.
        assertEquals(tag, loaded.m_7176_(new CompoundTag()));
        assertTrue(loaded.leaders.get(leader).mother);
        assertEquals(new BlockPos(6100, 70, 40), loaded.leaders.get(leader).position);
        // With earnedAt 600 and no expiresAt set, a check at 700 lies after the earn time and
        // counts as earned.
        assertTrue(loaded.grudges.get(player).earned(700L));
        DemonSiegeData.Campaign back = loaded.campaigns.get(leader);
        assertEquals(DemonSiegeData.Phase.WAVES, back.phase);
        assertTrue(back.killers.contains(player));
        assertEquals(campaign.battleId, loaded.units.get(unit).battleId);
        assertEquals(DemonSiegeData.Role.GUARD, loaded.units.get(unit).role);
        // The server keeps one record for all callers.
        assertSame(DemonSiegeData.get(TestHost.get().server), DemonSiegeData.get(TestHost.get().server));
    }

    @Test
    void revengeEscalatesOnceAndReopensOnlyTheCampaignOfALivingLeader() {
        DemonSiegeData data = new DemonSiegeData();
        UUID leader = UUID.randomUUID();
        DemonSiegeData.Campaign campaign = new DemonSiegeData.Campaign(leader, false);
        campaign.phase = DemonSiegeData.Phase.FINAL_ASSAULT;
        campaign.waveAge = 90;
        data.campaigns.put(leader, campaign);
        // The campaign starts in FINAL_ASSAULT at wave age 90; the first revenge marks it max,
        // sets the guard quota to 4, and steps it back to WAVES with the wave age reset to 0.
        data.revenge(leader, null);
        assertTrue(campaign.max);
        assertEquals(4, campaign.guardQuota);
        assertEquals(DemonSiegeData.Phase.WAVES, campaign.phase, "the first promotion steps back to waves");
        assertEquals(0, campaign.waveAge);
        campaign.phase = DemonSiegeData.Phase.FINAL_ASSAULT;
        // A second revenge on a campaign already at max leaves the phase alone, so the escalation
        // happens only once.
        data.revenge(leader, null);
        assertEquals(DemonSiegeData.Phase.FINAL_ASSAULT, campaign.phase, "already at max: phase kept");
        campaign.phase = DemonSiegeData.Phase.ENDED;
        // An ENDED campaign whose leader has no row in leaders is reopened to WAITING.
        data.revenge(leader, null);
        assertEquals(DemonSiegeData.Phase.WAITING, campaign.phase);
        DemonSiegeData.Leader dead = new DemonSiegeData.Leader(leader);
        dead.dead = true;
        data.leaders.put(leader, dead);
        campaign.phase = DemonSiegeData.Phase.ENDED;
        // Once the leader's row is marked dead, revenge leaves the ENDED campaign ended.
        data.revenge(leader, null);
        assertEquals(DemonSiegeData.Phase.ENDED, campaign.phase);
        // Every revenge here passed a null killer, and none of them may add null to the killers
        // set.
        assertFalse(campaign.killers.contains(null));
        DemonSiegeData.Grudge grudge = new DemonSiegeData.Grudge(UUID.randomUUID(), leader, 0L);
        grudge.earnedAt = 100L;
        grudge.expiresAt = 200L;
        assertTrue(grudge.earned(150L));
        // The window is half-open: 150 lies in [100, 200) and counts as earned, while 200 itself
        // does not.
        assertFalse(grudge.earned(200L));
    }
}
