/*
 * Checks SkySectEscape against a small-house sky island whose bounds come from SkyIslandKind. With
 * open sky overhead, ascentClear holds from where the cultivator stands, and waypoint returns that
 * same position. Once a three-by-three slab is set at height 85 over the cultivator, the straight
 * climb is blocked, and waypoint must give a start outside the island's footprint from which the
 * climb to cruise height is clear. The blocks the slab overwrites are saved first and written back
 * in the finally block, so later tests on the same host find the level as it was.
 */
package com.teldavo.cultivation.worldgen.floating;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;
import com.teldavo.cultivation.registry.ModEntities;
import host.Launcher;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

/** A sky-sect cultivator caught under an island finds a clear way up beside it. */
class SkySectEscapeTest {
    @Test
    void underAnIslandTheClimbStartsBesideItsEdgeAndInTheOpenItStartsWhereTheCultivatorStands() {
        Launcher host = TestHost.get();
        // The box runs from the island's placement corner at x 8190, z 190 past the cultivator's
        // column at 8200, 200, and from height 70 to 90, covering every block this test reads or
        // writes.
        TestHost.keepLoaded(host.level, new BlockPos(8_190, 70, 190), new BlockPos(8_201, 90, 201));
        WanderingCultivatorEntity npc = ModEntities.WANDERING_CULTIVATOR.get().m_20615_(host.level);
        // The cultivator stands at the centre of block column 8200, 200, at height 70, which is
        // twenty below the island's placement height of 90.
        npc.m_6034_(8_200.5, 70, 200.5);
        CompoundTag island = SkyIslandKind.SMALL_HOUSE.at(8_190, 90, 190, Rotation.NONE);
        BoundingBox bounds = SkyIslandKind.bounds(island);
        // This precondition gives the covered case its meaning: unless the island's bounds contain
        // x 8200 and z 200, a waypoint outside the footprint would not show an escape from under
        // it.
        assertTrue(bounds.m_162395_() <= 8_200 && 8_200 <= bounds.m_162399_()
                && bounds.m_162398_() <= 200 && 200 <= bounds.m_162401_(), "the cultivator stands under the island " + bounds);
        // Cruise height is seven above the island's top bound, so any climb counted as clear has
        // to rise past the whole island.
        double cruise = bounds.m_162400_() + 7;
        Vec3 start = npc.m_20182_();
        assertTrue(SkySectEscape.ascentClear(npc, start, cruise));
        assertEquals(start, SkySectEscape.waypoint(npc, island, cruise), "in the open the climb starts in place");
        // There is one slot for each column of the square x 8199 to 8201, z 199 to 201. They are
        // filled in x-then-z order, the same order the restore loop reads them back.
        BlockState[] saved = new BlockState[9];
        int i = 0;
        for (int x = 8_199; x <= 8_201; x++) {
            for (int z = 199; z <= 201; z++) {
                BlockPos pos = new BlockPos(x, 85, z);
                saved[i++] = host.level.m_8055_(pos);
                host.level.m_7731_(pos, Blocks.f_50069_.m_49966_(), 3); // the island's underside overhead
            }
        }
        try {
            assertFalse(SkySectEscape.ascentClear(npc, start, cruise));
            // Starting twenty higher, at height 90, the climb begins above the slab at 85, so only
            // the start height separates this case from the one above.
            assertTrue(SkySectEscape.ascentClear(npc, start.m_82520_(0, 20, 0), cruise), "above the island the way is clear");
            Vec3 waypoint = SkySectEscape.waypoint(npc, island, cruise);
            assertNotNull(waypoint);
            assertTrue(waypoint.f_82479_ < bounds.m_162395_() || waypoint.f_82479_ > bounds.m_162399_()
                    || waypoint.f_82481_ < bounds.m_162398_() || waypoint.f_82481_ > bounds.m_162401_(),
                    "the climb starts outside the island's footprint: " + waypoint + " " + bounds);
            // The waypoint must be a real way out, not just a point off the footprint: its own
            // column up to cruise height has to be clear.
            assertTrue(SkySectEscape.ascentClear(npc, waypoint, cruise));
        } finally {
            // The index is reset so the restore loop walks the saved states in the order they were
            // stored.
            i = 0;
            for (int x = 8_199; x <= 8_201; x++) {
                for (int z = 199; z <= 201; z++) {
                    host.level.m_7731_(new BlockPos(x, 85, z), saved[i++], 3);
                }
            }
        }
    }
}
