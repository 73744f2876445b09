/*
 * Builds a final-assault campaign whose target is a town of radius 20, puts it into DemonSiegeData
 * and lets the server tick the siege. The first test places one villager inside the target box and
 * one outside, and knownDefenders must count only the one inside while the phase holds. After that
 * villager dies, the town must be captured and the campaign ended. The second test unloads the
 * chunk at the town center and checks that the census asks for a region ticket on that chunk keyed
 * by the battle id, keeps the phase until a further step, then ends the campaign and drops the
 * ticket. Both tests move the shared host player near the town and put it back afterwards.
 */
package com.teldavo.cultivation.cultivation.siege;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teldavo.cultivation.TestHost;
import host.Launcher;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.phys.AABB;
import org.junit.jupiter.api.Test;

/** The siege census: the battle step counts the target's defenders column by column; the town falls once the last one dies. */
class DemonSiegeCensusTest {
    /** A town of radius 20 around (x, 64, 50) under its final assault. */
    private static DemonSiegeData.Campaign assault(String key, int x) {
        DemonSiegeData.Campaign campaign = new DemonSiegeData.Campaign(UUID.randomUUID(), false);
        // Starting in FINAL_ASSAULT means an empty town ends the campaign, which both tests
        // expect.
        campaign.phase = DemonSiegeData.Phase.FINAL_ASSAULT;
        campaign.target = new DemonSiegeTarget(key, Component.Serializer.m_130703_(Component.m_237113_("H4")),
                "minecraft:overworld", new BlockPos(x, 64, 50), 20, new AABB(x - 20, 60, 30, x + 20, 110, 70)).save();
        // The camp lies 50 blocks from the center along x, on the same z row.
        campaign.camp = new BlockPos(x - 50, 64, 50);
        return campaign;
    }

    @Test
    void theCensusCountsTheDefendersAndTheTownFallsWithTheLast() {
        Launcher host = TestHost.get();
        DemonSiegeData data = DemonSiegeData.get(host.server);
        DemonSiegeData.Campaign campaign = assault("village:h4-census", 36050);
        Villager villager = new Villager(EntityType.f_20492_, host.level);
        villager.m_6034_(36050.5, 64.0, 50.5);
        Villager outsider = new Villager(EntityType.f_20492_, host.level);
        outsider.m_6034_(36090.5, 64.0, 50.5);
        // The host player's position is saved so the finally block can restore it.
        double x = host.player.m_20185_(), y = host.player.m_20186_(), z = host.player.m_20189_();
        try {
            host.player.m_6034_(36000.5, 64.0, 50.5);
            host.level.m_7967_(villager);
            host.level.m_7967_(outsider);
            data.campaigns.put(campaign.leaderId, campaign);
            // The census is read only after twenty ticks have run.
            host.tick(20);
            assertEquals(1, DemonSiegeCensus.knownDefenders(host.server, campaign), "only the one inside the town counts");
            assertEquals(DemonSiegeData.Phase.FINAL_ASSAULT, campaign.phase, "a defended town holds");
            // 1000 damage from the level's damage sources kills the villager outright.
            villager.m_6469_(host.level.m_269111_().m_269264_(), 1000.0F);
            host.tick(30); // the body is gone 20 ticks after death; a battle step follows within 10
            // With the body gone the count drops to 0, and that same step ends the campaign.
            assertEquals(0, DemonSiegeCensus.knownDefenders(host.server, campaign));
            assertEquals(DemonSiegeData.Phase.ENDED, campaign.phase, "the town has fallen");
            assertTrue(campaign.capturedTargets.contains("village:h4-census"));
        } finally {
            host.player.m_6034_(x, y, z);
            data.campaigns.remove(campaign.leaderId);
            // Forgetting the campaign keeps census state from carrying into the next test.
            DemonSiegeCensus.forget(campaign);
            villager.m_146870_();
            outsider.m_146870_();
        }
    }

    @Test
    void aColumnThatIsNotResidentHoldsTheTownUntilTheCensusTicketLoadsIt() {
        Launcher host = TestHost.get();
        DemonSiegeData data = DemonSiegeData.get(host.server);
        DemonSiegeData.Campaign campaign = assault("village:h4-cold", 36150);
        // The chunk holding the town center; with x 36150 and z 50 this is chunk (36150 >> 4, 50
        // >> 4) = (2259, 3).
        ChunkPos cold = new ChunkPos(new BlockPos(36150, 64, 50));
        // The census is expected to key its ticket as "census:" followed by the battle id.
        String lease = "census:" + campaign.battleId;
        double x = host.player.m_20185_(), y = host.player.m_20186_(), z = host.player.m_20189_();
        try {
            host.player.m_6034_(36100.5, 64.0, 50.5);
            // Unloading the center chunk leaves the census unable to see that column.
            host.level.m_7726_().unload(cold);
            data.campaigns.put(campaign.leaderId, campaign);
            // Polls for up to 20 ticks and stops as soon as a ticket with the expected key
            // appears.
            for (int i = 0; i < 20 && host.level.m_7726_().regionTickets().stream().noneMatch(t -> lease.equals(t.key())); i++) {
                host.tick(1);
            }
            // The ticket must sit on exactly the unloaded chunk.
            assertTrue(host.level.m_7726_().regionTickets().stream().anyMatch(t -> lease.equals(t.key()) && t.pos().equals(cold)),
                    "the census asks for the column it cannot see");
            assertEquals(DemonSiegeData.Phase.FINAL_ASSAULT, campaign.phase, "an unknown column is not an empty town");
            // One full controller step later the column has been counted, empty.
            host.tick(DemonSiegeController.STEP_TICKS);
            assertEquals(DemonSiegeData.Phase.ENDED, campaign.phase, "counted empty, the town falls");
            assertFalse(host.level.m_7726_().regionTickets().stream().anyMatch(t -> lease.equals(t.key())), "and the column is let go");
        } finally {
            // Reloads the chunk and restores the player even after a failed assertion.
            host.level.m_7726_().load(cold);
            host.player.m_6034_(x, y, z);
            data.campaigns.remove(campaign.leaderId);
            DemonSiegeCensus.forget(campaign);
        }
    }
}
