/*
 * Exercises a generated sect protection array on the shared host, with three tests built the same
 * way. Each sets an immortal core plate and a sect protection flag on bases and joins them with
 * configureGeneratedSectArray, which takes a name, a flag-to-radius map and a radius. The first
 * follows SectProtectionDomeHandler's dome index through removal, re-adding and a stale
 * registration. The second loads the plate's save into a fresh entity that is in no level. The
 * third checks a crop that the shell crosses. Each finally calls onBlockRemoved on the plate,
 * clears every block it set and ticks once.
 */
package com.teldavo.cultivation.block.formation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.event.SectProtectionDomeHandler;
import com.teldavo.cultivation.registry.ModBlocks;
import host.Launcher;
import java.util.Map;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Blocks;
import org.junit.jupiter.api.Test;

/** An active protection plate that leaves the level takes its dome out of the dome index, and its first tick back puts it in again; its save names its flags; its shell keeps the crops it crosses. */
class FormationCorePlateBlockEntityTest {
    @Test
    void aRemovedPlateLeavesTheDomeIndexUntilItTicksAgainAndALeakedEntryIsEvictedByTheQuery() {
        Launcher host = TestHost.get();
        ServerLevel level = host.level;
        BlockPos core = new BlockPos(86_500, 70, 50);
        BlockPos flag = new BlockPos(86_500, 70, 52);
        // The centre of the plate's top face, inside the dome, used as the query point for
        // domeContaining.
        double x = core.m_123341_() + 0.5D, y = core.m_123342_() + 1.0D, z = core.m_123343_() + 0.5D;
        FormationCorePlateBlockEntity plate = null;
        try {
            level.m_7731_(core.m_7495_(), Blocks.f_50069_.m_49966_(), 2);
            level.m_7731_(flag.m_7495_(), Blocks.f_50069_.m_49966_(), 2);
            level.m_7731_(core, ModBlocks.IMMORTAL_FORMATION_CORE_PLATE.get().m_49966_(), 2);
            level.m_7731_(flag, ModBlocks.IMMORTAL_SECT_PROTECTION_FLAG.get().m_49966_(), 2);
            plate = (FormationCorePlateBlockEntity) level.m_7702_(core);
            // Radius 4 for both the flag and the array; the call returns true once configured, and
            // the dome is found at once at the query point.
            assertTrue(plate.configureGeneratedSectArray("h2 transient", Map.of(flag, 4), 4));
            assertSame(plate, SectProtectionDomeHandler.domeContaining(level, x, y, z));

            // Once the level lets go of the entity, the plate still reports active, but its dome
            // must be out of the index.
            level.m_46747_(core);
            assertTrue(plate.isActive());
            assertFalse(SectProtectionDomeHandler.isDomeRegistered(plate), "the removed plate's dome leaves the index");
            // The same object is put back into the level, and a single tick is all it takes to
            // register it again, with no explicit register call.
            plate.m_6339_();
            level.m_151523_(plate);
            host.tick(1);
            assertTrue(SectProtectionDomeHandler.isDomeRegistered(plate), "its first tick back registers it again");
            assertSame(plate, SectProtectionDomeHandler.domeContaining(level, x, y, z));

            // Removed while still in the level, then registered again by mistake: the query drops it.
            plate.m_7651_();
            SectProtectionDomeHandler.registerDome(plate);
            // The query returns null and, as the next line checks, removes the stale entry while
            // doing so.
            assertNull(SectProtectionDomeHandler.domeContaining(level, x, y, z));
            assertFalse(SectProtectionDomeHandler.isDomeRegistered(plate));
        } finally {
            if (plate != null) {
                plate.onBlockRemoved();
            }
            for (BlockPos pos : new BlockPos[] {core, flag, core.m_7495_(), flag.m_7495_()}) {
                level.m_7731_(pos, Blocks.f_50016_.m_49966_(), 2);
            }
            host.tick(1);
        }
    }

    @Test
    void aPlateLoadedFromItsSaveKnowsItsFlagsBeforeItIsInALevel() {
        Launcher host = TestHost.get();
        ServerLevel level = host.level;
        BlockPos core = new BlockPos(86_600, 70, 50);
        BlockPos flag = new BlockPos(86_600, 70, 53);
        FormationCorePlateBlockEntity plate = null;
        try {
            level.m_7731_(core.m_7495_(), Blocks.f_50069_.m_49966_(), 2);
            level.m_7731_(flag.m_7495_(), Blocks.f_50069_.m_49966_(), 2);
            level.m_7731_(core, ModBlocks.IMMORTAL_FORMATION_CORE_PLATE.get().m_49966_(), 2);
            level.m_7731_(flag, ModBlocks.IMMORTAL_SECT_PROTECTION_FLAG.get().m_49966_(), 2);
            plate = (FormationCorePlateBlockEntity) level.m_7702_(core);
            // Radius 5 with the flag 3 blocks from the plate, so the loaded sphere's radius is
            // easy to tell apart from the distance.
            assertTrue(plate.configureGeneratedSectArray("h2 reload", Map.of(flag, 5), 5));

            // Built directly from the saved tag with no level set, so the spheres below can come
            // only from saved data.
            FormationCorePlateBlockEntity loaded = new FormationCorePlateBlockEntity(core, ModBlocks.IMMORTAL_FORMATION_CORE_PLATE.get().m_49966_());
            loaded.m_142466_(plate.m_187480_());
            java.util.List<FormationCorePlateBlockEntity.FormationSphere> spheres = loaded.getSectProtectionSpheres();
            // One sphere centred on the plate, with the radius 5 given at configuration.
            assertEquals(1, spheres.size(), "the saved flag still names its formation");
            assertEquals(core, spheres.get(0).center());
            assertEquals(5, spheres.get(0).radius());
        } finally {
            if (plate != null) {
                plate.onBlockRemoved();
            }
            for (BlockPos pos : new BlockPos[] {core, flag, core.m_7495_(), flag.m_7495_()}) {
                level.m_7731_(pos, Blocks.f_50016_.m_49966_(), 2);
            }
            host.tick(1);
        }
    }

    @Test
    void aProtectionShellCrossingACropKeepsItAndGuardsItByCollisionInstead() {
        Launcher host = TestHost.get();
        ServerLevel level = host.level;
        BlockPos core = new BlockPos(86_800, 70, 50);
        BlockPos flag = new BlockPos(86_800, 70, 52);
        // The crop is 4 blocks from the plate, equal to the radius 4 used below, so the shell runs
        // through its cell.
        BlockPos crop = core.m_122030_(4);
        FormationCorePlateBlockEntity plate = null;
        try {
            for (BlockPos pos : new BlockPos[] {core, flag}) level.m_7731_(pos.m_7495_(), Blocks.f_50069_.m_49966_(), 2);
            level.m_7731_(crop.m_7495_(), Blocks.f_50093_.m_49966_(), 2);
            // A partly grown crop on its own base, set before the plate so it is in place when the
            // shell forms.
            level.m_7731_(crop, ((net.minecraft.world.level.block.CropBlock) Blocks.f_50092_).m_52289_(5), 2);
            level.m_7731_(core, ModBlocks.IMMORTAL_FORMATION_CORE_PLATE.get().m_49966_(), 2);
            level.m_7731_(flag, ModBlocks.IMMORTAL_SECT_PROTECTION_FLAG.get().m_49966_(), 2);
            plate = (FormationCorePlateBlockEntity) level.m_7702_(core);
            assertTrue(plate.configureGeneratedSectArray("h2 crops", Map.of(flag, 4), 4));
            // Two ticks let the shell form before the crop is checked.
            host.tick(2);
            assertSame(Blocks.f_50092_, level.m_8055_(crop).m_60734_(), "the crop stays");
            // Takes the position as a long; true means the crop's cell is held by collision
            // instead of being replaced by a shell block.
            assertTrue(plate.isPassThroughProtectedShellBlock(crop.m_121878_()), "its cell is guarded by collision");
        } finally {
            if (plate != null) {
                plate.onBlockRemoved();
            }
            for (BlockPos pos : new BlockPos[] {core, flag, crop, core.m_7495_(), flag.m_7495_(), crop.m_7495_()}) {
                level.m_7731_(pos, Blocks.f_50016_.m_49966_(), 2);
            }
            host.tick(1);
        }
    }
}
