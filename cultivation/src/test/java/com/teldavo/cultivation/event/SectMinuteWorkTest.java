/*
 * Runs contacted sects through sect minutes and checks the results. An elder and its disciple
 * share a hall, and a task for the goods the disciple carries is taken, travelled and handed in.
 * Debug performance commands move a member through meditation, failed and successful tribulations,
 * an expedition and a recruiting journey. Each test uses its own seed and centre on the shared
 * host.
 */
package com.teldavo.cultivation.event;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.cultivation.realm.SubStage;
import com.teldavo.cultivation.cultivation.sect.SectRole;
import com.teldavo.cultivation.cultivation.sect.SectSavedData;
import com.teldavo.cultivation.cultivation.sect.SectSavedData.SectEventType;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;
import com.teldavo.cultivation.registry.ModEntities;
import com.teldavo.cultivation.registry.ModItems;
import host.Launcher;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

/** A contacted sect's minute seats its hall chiefs with their disciples, and its members work the task board; the debug performances play. */
class SectMinuteWorkTest {
    /**
     * Spawns a wandering cultivator at the block's centre, adds it to the level with its
     * membership set, and asserts that the saved data accepts it as a member.
     */
    private static WanderingCultivatorEntity member(ServerLevel level, SectSavedData data, SectSavedData.SectRecord sect, SectRole role, BlockPos pos) {
        WanderingCultivatorEntity npc = ModEntities.WANDERING_CULTIVATOR.get().m_20615_(level);
        npc.m_7678_(pos.m_123341_() + 0.5, pos.m_123342_(), pos.m_123343_() + 0.5, 0.0F, 0.0F);
        npc.assignSectMembership(sect.id, sect.name, role, pos, null, null, null, false);
        npc.m_21557_(true);
        level.m_7967_(npc);
        assertTrue(data.registerNpcMember(npc, sect.id, role, pos, null, null, null));
        return npc;
    }

    private static void nextSectMinute(Launcher host) {
        // Uses the same arithmetic as a direct tick call, one tick past the next multiple of 1200,
        // but sends it through the tick command.
        host.run("tick " + ((int) (1200L - host.level.m_46467_() % 1200L) + 1));
    }

    @Test
    void theSectMinuteSeatsHallsAndPostsAndTakesTheElderTask() {
        Launcher host = TestHost.get();
        ServerLevel level = host.level;
        SectSavedData data = SectSavedData.get(level);
        BlockPos center = new BlockPos(87_100, 64, 100);
        SectSavedData.SectRecord record = data.getOrCreateGeneratedSect(level, 870_001L, center, false, 32);
        String sect = record.id;
        try {
            data.setSectInteractedForGameTest(sect, true);
            WanderingCultivatorEntity elder = member(level, data, record, SectRole.ELDER, center.m_7918_(1, 0, 1));
            WanderingCultivatorEntity disciple = member(level, data, record, SectRole.OUTER_DISCIPLE, center.m_7918_(2, 0, 1));
            // The elder holds mid spirit stones and the disciple holds 8 low ones, which fit the
            // elder's starter task. The last check expects the same 8 stones in the elder's
            // inventory.
            elder.m_35311_().m_19173_(new ItemStack(ModItems.MID_SPIRIT_STONE.get(), 2));
            disciple.m_35311_().m_19173_(new ItemStack(ModItems.LOW_SPIRIT_STONE.get(), 8));

            nextSectMinute(host);
            String hall = data.memberHallIdForGameTest(sect, elder.m_20148_());
            assertNotNull(hall, "the elder leads a hall");
            assertEquals(hall, data.memberHallIdForGameTest(sect, disciple.m_20148_()), "his disciple follows him");
            // Five hall entries are expected in the sect snapshot after this first minute.
            assertEquals(5, data.snapshot(host.player, elder).m_128437_("halls", 10).size());
            assertNotNull(data.firstTaskIdForRequiredItemForGameTest(sect, ModItems.LOW_SPIRIT_STONE.get()), "the elder keeps his starter task on the board");

            // Each further minute moves the task one step: the first has it accepted, and the next
            // has it completed.
            nextSectMinute(host);
            assertEquals(1, data.eventCountForGameTest(sect, SectEventType.TASK_ACCEPTED), "the disciple with the goods takes the task");
            // The trip returns at once, so the disciple is no longer busy by the end of this
            // minute.
            assertTrue(!data.expedition.busy(disciple.m_20148_()), "and its trip, back at once, ends");
            nextSectMinute(host);
            assertEquals(1, data.eventCountForGameTest(sect, SectEventType.TASK_COMPLETED), "the elder takes the goods");
            assertEquals(8, elder.m_35311_().m_18947_(ModItems.LOW_SPIRIT_STONE.get()));
        } finally {
            data.setSectInteractedForGameTest(sect, false);
        }
    }

    @Test
    void debugPerformancesPlayThroughTheSect() {
        Launcher host = TestHost.get();
        ServerLevel level = host.level;
        SectSavedData data = SectSavedData.get(level);
        BlockPos center = new BlockPos(87_300, 64, 100);
        SectSavedData.SectRecord record = data.getOrCreateGeneratedSect(level, 870_002L, center, false, 32);
        String sect = record.id;
        // The player's position is saved so finally can put the player back after moving them to
        // the sect centre.
        Vec3 at = host.player.m_20182_();
        try {
            WanderingCultivatorEntity npc = member(level, data, record, SectRole.ELDER, center.m_7918_(2, 0, 0));
            host.player.m_6034_(center.m_123341_() + 0.5D, 64.0D, center.m_123343_() + 0.5D);
            // A Qi Refining peak gives the tribulation commands a stage to fail from and to break
            // through from.
            data.setMemberCultivationForGameTest(sect, npc.m_20148_(), Realm.QI_REFINING, SubStage.PEAK);

            // Each command returns 1 when it acts. Twenty ticks then show that the meditation is
            // still running.
            assertEquals(1, host.command("teldavo_sect debug_perform meditate"));
            host.run("tick 20");
            assertTrue(npc.isSectPerformanceActive(), "the NPC meditates over the ticks");

            // A failed tribulation records a failure and leaves the realm unchanged. The later
            // successful one raises it to Foundation Building.
            assertEquals(1, host.command("teldavo_sect debug_perform tribulation_fail"));
            assertEquals(1, data.eventCountForGameTest(sect, SectEventType.TRIBULATION_FAILURE));
            assertEquals(Realm.QI_REFINING.id(), data.memberRealmIdForGameTest(sect, npc.m_20148_()));
            assertEquals(1, host.command("teldavo_sect debug_perform tribulation"));
            assertEquals(1, data.eventCountForGameTest(sect, SectEventType.TRIBULATION_SUCCESS));
            assertEquals(Realm.FOUNDATION_BUILDING.id(), data.memberRealmIdForGameTest(sect, npc.m_20148_()));

            assertEquals(1, host.command("teldavo_sect debug_perform expedition_depart"));
            assertEquals("departing", data.expedition.trip(npc.m_20148_()).m_128461_("Phase"), "the NPC sets out by the gate");
            assertEquals(1, host.command("teldavo_sect debug_perform expedition_return"));
            // One tick after the return order is enough for the trip to end.
            host.run("tick 1");
            assertTrue(!data.expedition.busy(npc.m_20148_()), "the trip turned for home and ended there");

            // A second elder sits at the very centre, and the first NPC is discarded, so the
            // recruiting commands act on the new elder.
            WanderingCultivatorEntity recruiter = member(level, data, record, SectRole.ELDER, center.m_7918_(0, 0, 0));
            npc.m_146870_();
            assertEquals(1, host.command("teldavo_sect debug_perform recruit_a"));
            assertEquals("recruit", data.journeyKindForGameTest(sect, recruiter.m_20148_()), "the recruiting journey sets out");
            assertEquals(1, host.command("teldavo_sect debug_perform recruit_b"));
            assertEquals("returning", data.journeyPhaseForGameTest(sect, recruiter.m_20148_()), "and turns for home");
            // A second turn home is refused with 0, because the journey is already returning.
            assertEquals(0, host.command("teldavo_sect debug_perform recruit_b"), "once");
        } finally {
            host.player.m_6034_(at.f_82479_, at.f_82480_, at.f_82481_);
        }
    }
}
