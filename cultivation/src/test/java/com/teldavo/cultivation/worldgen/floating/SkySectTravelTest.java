/*
 * Drives FloatingSectFlight.tick on members of a site planned from seed 7 and moved to 18800, 100,
 * 250. It reads the flight record kept under SkyTravel in each entity's persistent data. A guard
 * far below its home island starts climbing at once. The same record, edited into a patrol phase
 * and paired with too little qi, turns the guard toward home. A guard flagged for gate duty and
 * standing on the ground stays put without spending qi. The sect record is made for this test and
 * removed in finally.
 */
package com.teldavo.cultivation.worldgen.floating;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.cultivation.sect.SectRole;
import com.teldavo.cultivation.cultivation.sect.SectSavedData;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;
import com.teldavo.cultivation.registry.ModEntities;
import host.Launcher;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

/** Sky-sect members travelling between the islands of a planned site. */
class SkySectTravelTest {
    @Test
    void aFallenGuardFliesBackFromThePortAPatrolLowOnQiHeadsHomeAndTheGateKeeperStays() {
        Launcher host = TestHost.get();
        CompoundTag site = SkySectPlan.create(7L);
        SkySectPlan.translate(site, new BlockPos(18_800, 100, 250));
        SectSavedData data = SectSavedData.get(host.level);
        // The sect is created centred on the planned site's core, so the flight code and the plan
        // agree on where home is.
        SectSavedData.SectRecord sect = data.createIsolatedGeneratedSectForGameTest(host.level, 18_007L, SkySectPlan.core(site), false, 1);
        try {
            // Attaching the plan to the sect lets the flight code find the islands through the
            // guard's sect membership.
            sect.floatingIsland = site;
            List<CompoundTag> islands = SkySectPlan.islands(site);
            // Island 0 serves as home, and its dock position is the reference point for every
            // placement below.
            Vec3 home = SkySectTravel.dock(islands.get(0));
            TestHost.keepLoaded(host.level, BlockPos.m_274446_(home), BlockPos.m_274446_(home).m_7918_(60, 0, 0));
            WanderingCultivatorEntity guard = ModEntities.WANDERING_CULTIVATOR.get().m_20615_(host.level);
            guard.setCombatQiForGameTest(1_000, 1_000);
            guard.assignSectMembershipForGameTest(sect.id, sect.name, SectRole.GUARD_DISCIPLE, null);
            guard.m_6034_(home.f_82479_, home.f_82480_ - 30, home.f_82481_); // fell far below its island
            assertTrue(FloatingSectFlight.tick(guard));
            CompoundTag state = guard.getPersistentData().m_128469_("SkyTravel");
            // One tick moves the guard to phase 3. AscentX equals the guard's own x, so with open
            // sky the climb starts where the guard stands.
            assertEquals(3, state.m_128451_("Phase"), "in the open its escape from below leads straight into the climb");
            assertEquals(guard.m_20185_(), state.m_128459_("AscentX"));
            // Launch stores the home island's port as the long packed from its BlockPos.
            assertEquals(SkyIslandKind.port(islands.get(0)).m_121878_(), state.m_128454_("Launch"));
            assertEquals(0, state.m_128451_("Target"));
            assertTrue(guard.isFloatingSectActivity());
            // From a full 1000, the first flight tick leaves 990, so that tick costs 10 qi.
            assertEquals(990, guard.getCurrentQi());

            // The test edits the same record it just read instead of a copy, so the next tick sees
            // phase 6, patrolling, with target 3.
            state.m_128405_("Phase", 6);
            state.m_128379_("Patrol", true);
            state.m_128405_("Target", 3);
            // The guard is placed 60 east of the dock at the sect's cruise height, inside the
            // loaded strip.
            guard.m_6034_(home.f_82479_ + 60, SkySectTravel.cruise(sect), home.f_82481_);
            guard.setCurrentQi(100); // under the reserve for the way home
            assertTrue(FloatingSectFlight.tick(guard));
            // A single tick switches to phase 4, retargets island 0, sets Resting and clears
            // Patrol.
            assertEquals(4, state.m_128451_("Phase"), "the patrol turns into a cruise home");
            assertEquals(0, state.m_128451_("Target"));
            assertTrue(state.m_128471_("Resting"));
            assertFalse(state.m_128471_("Patrol"));

            WanderingCultivatorEntity keeper = ModEntities.WANDERING_CULTIVATOR.get().m_20615_(host.level);
            keeper.setCombatQiForGameTest(1_000, 1_000);
            keeper.assignSectMembershipForGameTest(sect.id, sect.name, SectRole.GUARD_DISCIPLE, null);
            // Both guards hold the same role; only this flag separates the keeper from the guard
            // above.
            keeper.getPersistentData().m_128379_("SkyGateDuty", true);
            keeper.m_6034_(home.f_82479_, home.f_82480_, home.f_82481_);
            // The keeper is marked as on the ground, and the asserts that follow depend on that.
            keeper.m_6853_(true);
            assertTrue(FloatingSectFlight.tick(keeper));
            // The tick still returns true, but phase stays 0, no flight activity is reported, and
            // qi remains 1000.
            assertEquals(0, keeper.getPersistentData().m_128469_("SkyTravel").m_128451_("Phase"), "gate duty keeps it on the ground");
            assertFalse(keeper.isFloatingSectActivity());
            assertEquals(1_000, keeper.getCurrentQi());
        } finally {
            // This runs even if an assert fails, so the test's sect record never outlives the
            // test.
            data.removeGeneratedSectRecordForGameTest(sect.id);
        }
    }
}
