/*
 * Exercises floating sect guard flight. A fully charged guard standing on the dock of an original
 * island takes off on its own tick, pays qi while flying, and lands to rest once its qi drops too
 * low. Other members and sectless cultivators are not flown. A second test checks how the return
 * reserve and the corpse recovery check scale with the qi pool and distance. Flight state lives in
 * the entity's persistent data under one tag, which the assertions read directly. The finally
 * block restores the block under the dock and removes the sect.
 */
package com.teldavo.cultivation.worldgen.floating;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.cultivation.sect.SectRole;
import com.teldavo.cultivation.cultivation.sect.SectSavedData;
import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;
import com.teldavo.cultivation.registry.ModEntities;
import host.Launcher;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

/** The original floating sect's guards: launch from the dock, patrol, and land when their qi runs low. */
class FloatingSectFlightTest {
    /**
     * Builds a wandering cultivator for the test level with the given current and maximum combat
     * qi; it is not added to the level here.
     */
    private static WanderingCultivatorEntity npc(Launcher host, long current, long max) {
        WanderingCultivatorEntity npc = ModEntities.WANDERING_CULTIVATOR.get().m_20615_(host.level);
        npc.setCombatQiForGameTest(current, max);
        return npc;
    }

    @Test
    void aRestedGuardLaunchesFromTheDockAndLandsToRestWhenItsQiGivesOut() {
        Launcher host = TestHost.get();
        SectSavedData data = SectSavedData.get(host.level);
        // An isolated generated sect, removed again in the finally block.
        SectSavedData.SectRecord sect = data.createIsolatedGeneratedSectForGameTest(host.level, 18_009L, new BlockPos(32_845, 95, 299), true, 59);
        WanderingCultivatorEntity guard = npc(host, 1_000, 1_000);
        BlockPos underDock = new BlockPos(32_850, 98, 295);
        // Keeps the chunk around the block under the dock loaded so it can be read and replaced.
        TestHost.keepLoaded(host.level, underDock, underDock);
        BlockState wasUnderDock = host.level.m_8055_(underDock);
        host.level.m_7731_(underDock, Blocks.f_50069_.m_49966_(), 3); // the dock's floor the guard stands on
        try {
            CompoundTag site = new CompoundTag(); // an original (pre-schema) island
            site.m_128356_("Origin", new BlockPos(32_800, 50, 250).m_121878_());
            site.m_128359_("Rotation", "NONE");
            sect.floatingIsland = site;
            Vec3 dock = FloatingSectFlight.dock(sect);
            // The dock is the origin plus 50, 49, 45, centred on the block, one block above the
            // stone at underDock.
            assertEquals(new Vec3(32_850.5, 99, 295.5), dock);

            // The guard flies through its own server tick, as a member of the sect standing on the dock. It can
            // fly by itself too; while the sect flies it, its own flight stays out (no launch of its own).
            guard.setRealmForGameTest(Realm.NASCENT_SOUL);
            guard.forceLearnSpellForGameTest(Spell.QI_FLIGHT);
            guard.setCombatQiForGameTest(1_000, 1_000);
            // The realm, the learned flight spell and a full pool together let the guard fly by
            // itself.
            assertTrue(guard.canFly());
            guard.assignSectMembershipForGameTest(sect.id, sect.name, SectRole.GUARD_DISCIPLE, null);
            guard.m_6034_(dock.f_82479_, dock.f_82480_, dock.f_82481_);
            // Marked on the ground so its first ticks treat it as standing on the dock floor.
            guard.m_6853_(true);
            host.level.m_7967_(guard);
            host.tick(2); // it settles on the dock's floor, then takes off
            CompoundTag route = guard.getPersistentData().m_128469_("FloatingSectFlight");
            // Phase 1 is the airborne state; 0 is landed, as checked further down.
            assertEquals(1, route.m_128451_("Phase"), "a rested guard on the dock takes off");
            // The patrol waypoint index lies in 0 to 23.
            assertTrue(route.m_128451_("Waypoint") >= 0 && route.m_128451_("Waypoint") < 24);

            // Now airborne, so the next tick charges flight upkeep.
            guard.m_6853_(false);
            host.tick(1);
            assertTrue(guard.isFloatingSectActivity());
            // 1 per 100 of a 1000 pool is 10, so 1000 - 10 = 990.
            assertEquals(990, guard.getCurrentQi(), "a second of flight costs 1 qi per 100 of the pool");

            guard.setCurrentQi(5); // below the return reserve and the upkeep
            host.tick(1);
            // Phase drops back to 0.
            assertEquals(0, route.m_128451_("Phase"));
            assertTrue(route.m_128471_("Resting"), "a guard that cannot keep flying lands to rest");

            WanderingCultivatorEntity disciple = npc(host, 1_000, 1_000);
            disciple.assignSectMembershipForGameTest(sect.id, sect.name, SectRole.OUTER_DISCIPLE, null);
            disciple.m_6034_(dock.f_82479_, dock.f_82480_, dock.f_82481_);
            // An outer disciple on the same dock is not flown: tick returns false.
            assertFalse(FloatingSectFlight.tick(disciple), "other members go about their ordinary day");
            // A new cultivator with no sect also gets false.
            assertFalse(FloatingSectFlight.tick(npc(host, 1_000, 1_000)), "a cultivator of no sect is left alone");
        } finally {
            guard.m_146870_();
            // Puts back the block saved before the stone was placed.
            host.level.m_7731_(underDock, wasUnderDock, 3);
            data.removeGeneratedSectRecordForGameTest(sect.id);
        }
    }

    @Test
    void theReturnReserveAndTheCorpseRangeFollowTheQiPool() {
        Launcher host = TestHost.get();
        WanderingCultivatorEntity npc = npc(host, 1_000, 1_000);
        npc.m_6034_(18_600.5, 175, 300.5);
        // The dock is 900.5 - 300.5 = 600 blocks away along z.
        Vec3 dock = new Vec3(18_600.5, 100, 900.5); // 600 out, already at cruise height, dock 75 below it
        // 55 seconds at 10 qi a second from a 1000 pool gives 550: ceil(739 / 16) is 47, plus 8.
        assertEquals(55L * 10L, FloatingSectFlight.returnReserve(npc, dock, 175), "ceil(739 / 16) + 8 seconds of upkeep");
        // Ten blocks out, the distance cost is below the floor, so the reserve is a third of 1000,
        // 333 after integer division.
        assertEquals(333L, FloatingSectFlight.returnReserve(npc, new Vec3(18_600.5, 175, 310.5), 175), "a third of the pool at least");

        WanderingCultivatorEntity corpse = npc(host, 0, 0);
        // 50 blocks east on x, at the same height as the npc.
        corpse.m_6034_(18_650.5, 175, 300.5); // 50 away: ceil(400 / 16) + 15 = 40 seconds
        npc.setCurrentQi(410);
        // 410 is more than the 400 that 40 seconds cost at 10 a second.
        assertTrue(FloatingSectFlight.canRecoverCorpse(npc, corpse));
        npc.setCurrentQi(400);
        // 400 equals the cost, and the check needs strictly more.
        assertFalse(FloatingSectFlight.canRecoverCorpse(npc, corpse), "exactly enough qi is not enough");
    }
}
