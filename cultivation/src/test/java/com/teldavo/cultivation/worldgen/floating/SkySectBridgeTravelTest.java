/*
 * Tests bridge walking between sky-sect islands on a generated plan. begin plans only the first
 * hop toward the goal into a state tag, and walks a link backwards when it is stored in the other
 * direction. It refuses when the goal island is absent or the site has bridges turned off. walk
 * then advances along the path until arrival sets the phase back to 0. If no progress is made for
 * 160 ticks, walk ends the trip and schedules the next one 200 ticks on.
 */
package com.teldavo.cultivation.worldgen.floating;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.cultivation.sect.SectSavedData;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;
import com.teldavo.cultivation.registry.ModEntities;
import host.Launcher;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import org.junit.jupiter.api.Test;

/** Sky-sect members walking the bridges of a bridged site, one hop at a time. */
class SkySectBridgeTravelTest {
    /**
     * Returns the stored path of the link in the given direction only, and fails the test if no
     * such link exists.
     */
    private static long[] path(CompoundTag site, int from, int to) {
        for (var t : site.m_128437_("Links", 10)) {
            CompoundTag link = (CompoundTag) t;
            if (link.m_128451_("From") == from && link.m_128451_("To") == to) return link.m_128467_("Path");
        }
        throw new AssertionError("no link " + from + "->" + to);
    }

    /**
     * Stands the npc at the centre of a packed path point, halving y back into blocks; a stored y
     * of 201 gives 100.5.
     */
    private static void standOn(WanderingCultivatorEntity npc, long point) {
        BlockPos p = BlockPos.m_122022_(point); // y is kept in half blocks
        npc.m_6034_(p.m_123341_() + 0.5, p.m_123342_() / 2.0, p.m_123343_() + 0.5);
    }

    @Test
    void theWalkTakesTheFirstBridgeTowardTheGoalEndsOnArrivalAndGivesUpWhenStuck() {
        Launcher host = TestHost.get();
        CompoundTag site = SkySectPlan.create(9L); // links 0-1, 1-2, 1-3, 1-4, 3-5
        SkySectPlan.translate(site, new BlockPos(18_300, 100, 400));
        SectSavedData.SectRecord sect = new SectSavedData.SectRecord("h9_bridges", "Bridges");
        sect.floatingIsland = site;
        WanderingCultivatorEntity npc = ModEntities.WANDERING_CULTIVATOR.get().m_20615_(host.level);
        CompoundTag state = new CompoundTag();

        assertTrue(SkySectBridgeTravel.begin(npc, state, sect, 0, 5));
        // Phase 7 marks a bridge walk in progress.
        assertEquals(7, state.m_128451_("Phase"));
        // The route from 0 to 5 runs 0, 1, 3, 5, so the first target is 1.
        assertEquals(1, state.m_128451_("Target"), "only the first hop toward island 5 is planned");
        assertArrayEquals(path(site, 0, 1), state.m_128467_("Walk"));
        // From 3 to 0 the first hop is 3 to 1, but only a 1 to 3 link is stored.
        assertTrue(SkySectBridgeTravel.begin(npc, state, sect, 3, 0));
        long[] back = path(site, 1, 3);
        assertEquals(back[back.length - 1], state.m_128467_("Walk")[0], "a bridge stored the other way is walked backwards");
        assertFalse(SkySectBridgeTravel.begin(npc, state, sect, 0, 9), "no bridge leads to an island that is not there");
        site.m_128379_("Bridges", false);
        // With bridges off, begin refuses even for the directly linked islands 0 and 1.
        assertFalse(SkySectBridgeTravel.begin(npc, new CompoundTag(), sect, 0, 1));
        site.m_128379_("Bridges", true);

        SkySectBridgeTravel.begin(npc, state, sect, 0, 1);
        long[] walk = state.m_128467_("Walk");
        // Steps at most once per path point and stops early once the phase leaves 7; each pass
        // stands the npc on the point at WalkIndex, clamped to the last point.
        for (int step = 0; step < walk.length && state.m_128451_("Phase") == 7; step++) {
            standOn(npc, walk[Math.min(state.m_128451_("WalkIndex"), walk.length - 1)]);
            assertTrue(SkySectBridgeTravel.walk(npc, state, SkySectPlan.islands(site)));
        }
        assertEquals(0, state.m_128451_("Phase"), "the walk ends at the far end of the bridge");
        // Arrival also removes the Walk path from the state.
        assertFalse(state.m_128441_("Walk"));

        SkySectBridgeTravel.begin(npc, state, sect, 1, 0);
        long now = host.level.m_46467_();
        // Backdates the last progress by 161 ticks with zero distance covered, one tick past the
        // 160 limit.
        state.m_128356_("WalkProgress", now - 161);
        state.m_128347_("WalkDistance", 0);
        npc.m_6034_(18_000.5, 90, 100.5); // nowhere near the bridge
        SkySectBridgeTravel.walk(npc, state, SkySectPlan.islands(site));
        assertEquals(0, state.m_128451_("Phase"), "no progress for 160 ticks ends the walk");
        // Giving up schedules the next trip 200 ticks after now.
        assertEquals(now + 200, state.m_128454_("NextTrip"));
    }
}
