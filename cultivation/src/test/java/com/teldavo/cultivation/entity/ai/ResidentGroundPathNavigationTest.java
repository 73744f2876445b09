/*
 * Checks ResidentGroundPathNavigation on a wandering cultivator. The first test keeps a
 * 7-by-7-block area loaded and shows that only one new route is searched per tick. It also shows
 * that asking again for the route in progress returns true and keeps the same path object. The
 * second test loads only the cultivator's block and shows that a route into an unloaded chunk is
 * refused without that chunk being loaded.
 */
package com.teldavo.cultivation.entity.ai;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;
import com.teldavo.cultivation.registry.ModEntities;
import host.Launcher;
import net.minecraft.core.BlockPos;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.level.pathfinder.Path;
import org.junit.jupiter.api.Test;

/** A cultivator walks with the residency-guarded navigation: one new route search a tick, and a route asked again is the one it walks. */
class ResidentGroundPathNavigationTest {
    @Test
    void aCultivatorSearchesOneNewRouteATickAndKeepsItsRunningRoute() {
        Launcher host = TestHost.get();
        // The loaded box runs from x 112,000 to 112,006 and z 20 to 26, which covers the start and
        // both route targets.
        TestHost.keepLoaded(host.level, new BlockPos(112_000, 64, 20), new BlockPos(112_006, 64, 26));
        WanderingCultivatorEntity npc = ModEntities.WANDERING_CULTIVATOR.get().m_20615_(host.level);
        try {
            npc.m_6034_(112_000.5, 64, 20.5);
            npc.m_21557_(true);
            host.level.m_7967_(npc);
            PathNavigation nav = npc.m_21573_();
            assertInstanceOf(ResidentGroundPathNavigation.class, nav, "a cultivator's navigation is the residency-guarded one");
            // The first target lies 6 blocks east and is the first new search of this tick.
            assertTrue(nav.m_26519_(112_006.5, 64, 20.5, 1.0), "the first route of the tick is searched");
            // A different target, 6 blocks south, asked for in the same tick must be refused.
            assertFalse(nav.m_26519_(112_000.5, 64, 26.5, 1.0), "a second new route in the same tick is refused");
            host.tick(1);
            assertTrue(nav.m_26519_(112_000.5, 64, 26.5, 1.0), "next tick the new route is searched");
            Path running = nav.m_26570_();
            assertNotNull(running);
            // Repeating the target that was just accepted must still return true.
            assertTrue(nav.m_26519_(112_000.5, 64, 26.5, 1.0), "the same target again in the same tick");
            // The path must be the identical object, which shows no new search took place.
            assertSame(running, nav.m_26570_(), "the running route is kept, not searched again");
        } finally {
            npc.m_146870_();
        }
    }

    @Test
    void aRouteIntoAChunkNobodyLoadedIsRefusedAndLeavesItUnloaded() {
        Launcher host = TestHost.get();
        // Only the cultivator's own block is kept loaded here.
        TestHost.keepLoaded(host.level, new BlockPos(250_100, 64, 20), new BlockPos(250_100, 64, 20));
        WanderingCultivatorEntity npc = ModEntities.WANDERING_CULTIVATOR.get().m_20615_(host.level);
        try {
            npc.m_6034_(250_100.5, 64, 20.5);
            npc.m_21557_(true);
            host.level.m_7967_(npc);
            // The target lies 200 blocks east, in chunk x 15,643 (250,300 >> 4), while the
            // cultivator stands in chunk x 15,631.
            assertFalse(npc.m_21573_().m_26519_(250_300.5, 64, 20.5, 1.0), "no route into an unloaded chunk");
            // Here z 20 >> 4 gives chunk z 1; the chunk must still be unloaded after the refused
            // search.
            assertFalse(host.level.m_7232_(250_300 >> 4, 20 >> 4), "the search did not load it");
        } finally {
            npc.m_146870_();
        }
    }
}
