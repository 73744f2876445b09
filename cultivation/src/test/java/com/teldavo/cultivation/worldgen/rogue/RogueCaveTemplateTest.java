/*
 * Lays a flat layer at y 63 under a 37 by 37 square, places the rogue_cave structure at 1000 64 8,
 * and checks the plate's saved dome data and the chests around it. The finally step rewrites the
 * whole box from y 60 to 76. It puts back the y 63 layer and empties every other level, so the
 * structure's blocks are gone for later tests.
 */
package com.teldavo.cultivation.worldgen.rogue;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.block.formation.FormationCorePlateBlockEntity;
import host.Launcher;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import org.junit.jupiter.api.Test;

/** A placed rogue cave has its template's formation plate (its flags written into the dome), cushion and loot chests, filled. */
class RogueCaveTemplateTest {
    @Test
    void aPlacedRogueCaveHasItsPlateFlagsAndFilledChests() {
        Launcher host = TestHost.get();
        try {
            // The cave stands on the generator's ground, which the host reads from the level's blocks.
            for (BlockPos pos : BlockPos.m_121940_(new BlockPos(982, 63, -10), new BlockPos(1018, 63, 26))) {
                host.level.m_7731_(pos, Blocks.f_50440_.m_49966_(), 2);
            }
            assertEquals(1, host.command("place structure teldavo_cultivation:rogue_cave 1000 64 8"));
            // The plate is expected exactly at the placement point.
            FormationCorePlateBlockEntity plate = (FormationCorePlateBlockEntity) host.level.m_7702_(new BlockPos(1000, 64, 8));
            // The flags list is read as compound tags (type 10), and four entries are expected.
            assertEquals(4, plate.getPersistentData().m_128469_("rogue_cave_dome").m_128437_("flags", 10).size(), "the dome names the four flags");
            int chests = 0;
            int filled = 0;
            // The chest search reaches 7 blocks either side of the plate, on the plate's own level
            // only.
            for (BlockPos pos : BlockPos.m_121940_(new BlockPos(993, 64, 1), new BlockPos(1007, 64, 15))) {
                if (host.level.m_7702_(pos) instanceof ChestBlockEntity chest) {
                    chests++;
                    // A chest counts as filled when its content check reports it not empty.
                    filled += chest.m_7983_() ? 0 : 1;
                }
            }
            assertEquals(2, chests);
            assertEquals(2, filled, "each chest rolled its loot");
        } finally {
            for (BlockPos pos : BlockPos.m_121940_(new BlockPos(982, 60, -10), new BlockPos(1018, 76, 26))) {
                host.level.m_7731_(pos, pos.m_123342_() == 63 ? Blocks.f_50440_.m_49966_() : Blocks.f_50016_.m_49966_(), 2);
            }
        }
    }
}
