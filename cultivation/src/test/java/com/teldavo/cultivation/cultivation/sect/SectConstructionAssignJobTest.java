/*
 * Sets up a sect with the host player as elder, places a Sect Structure Core and selects a
 * residence on it, then registers an NPC disciple stationed at the core. The core's construction
 * site is found in the facilities snapshot by its key, the disciple is assigned to it through
 * configure, and the host is ticked until his labor department becomes construction. The finally
 * block removes both members and clears the core block.
 */
package com.teldavo.cultivation.cultivation.sect;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.block.SectStructureCoreBlockEntity;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;
import com.teldavo.cultivation.registry.ModBlocks;
import com.teldavo.cultivation.registry.ModEntities;
import host.Launcher;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.levelgen.Heightmap;
import org.junit.jupiter.api.Test;

/**
 * A reserved Sect Structure Core is a construction site of the facilities screen, and assigning a disciple to it makes
 * him a construction-hall worker of that core.
 */
class SectConstructionAssignJobTest {
    @Test
    void aDiscipleAssignedToTheCoresSiteJoinsConstruction() {
        Launcher host = TestHost.get();
        ServerLevel level = host.level;
        ServerPlayer elder = host.player;
        SectSavedData sects = SectSavedData.get(level);
        int x = 150_900, z = 300;
        // Loads the chunk at the site before the heightmap is read on the next line, so the core
        // is placed on the surface there.
        level.m_46865_(new BlockPos(x, 64, z));
        BlockPos core = new BlockPos(x, level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z), z);
        SectSavedData.SectRecord sect = sects.createIsolatedGeneratedSectForGameTest(level, 1_509_001L, core, false, 32);
        WanderingCultivatorEntity disciple = ModEntities.WANDERING_CULTIVATOR.get().m_20615_(level);
        elder.m_6034_(x + 3.5D, core.m_123342_(), z + 0.5D);
        try {
            assertTrue(sects.joinPlayer(elder, sect.id, SectRole.ELDER));
            level.m_7731_(core, ModBlocks.SECT_STRUCTURE_CORE.get().m_49966_(), 3);
            SectStructureCoreBlockEntity be = (SectStructureCoreBlockEntity) level.m_7702_(core);
            // Selecting "residence" is what turns the core into a construction site; the identity
            // and revision read from the block entity go with the edit.
            SectConstructionService.edit(elder, core, be.identity(), be.revision(), "select", "residence", null);
            disciple.m_7678_(x + 2.5D, core.m_123342_(), z + 2.5D, 0.0F, 0.0F);
            disciple.assignSectMembership(sect.id, sect.name, SectRole.OUTER_DISCIPLE, core, null, null, null, false);
            level.m_7967_(disciple);
            assertTrue(sects.registerNpcMember(disciple, sect.id, SectRole.OUTER_DISCIPLE, core, null, null, null));
            // Being a registered member stationed at the core does not make him a worker: the
            // count starts at zero.
            assertEquals(0, sects.constructionWorkers(sect.id, core));

            String key = SectFacilities.constructionKey(core);
            CompoundTag screen = sects.facilities.snapshot(elder, sect.id, 0, 0);
            // Type 10 asks for a list of compound tags; each site is matched on both its "Key" and
            // a "Type" of "construction".
            ListTag sites = screen.m_128437_("Sites", 10);
            assertTrue(sites.stream().anyMatch(site -> key.equals(((CompoundTag) site).m_128461_("Key"))
                    && "construction".equals(((CompoundTag) site).m_128461_("Type"))), "the core's site is listed: " + screen);
            // configure does not apply the assignment at once but answers "queued"; the revision
            // passed back is the one read from this same snapshot.
            assertEquals("queued", sects.facilities.configure(elder, sect.id, key, "assign", disciple.m_20148_(),
                    screen.m_128454_("Revision")));
            // Up to 20 rounds of 10 ticks, 200 ticks at most, stopping as soon as his department
            // reads construction.
            for (int i = 0; i < 20 && sects.laborDepartment(disciple) != SectDepartmentType.CONSTRUCTION; i++) host.tick(10);
            assertEquals(SectDepartmentType.CONSTRUCTION, sects.laborDepartment(disciple), "the assignment is applied on his step");
            // The facility assignment stored for him is the construction key of this core.
            assertEquals(key, sects.facilityAssignment(sect.id, disciple.m_20148_()));
            // After the assignment the core counts exactly one worker.
            assertEquals(1, sects.constructionWorkers(sect.id, core));
        } finally {
            sects.removeMember(disciple.m_20148_());
            disciple.m_146870_();
            sects.removeMember(elder.m_20148_());
            level.m_7731_(core, Blocks.f_50016_.m_49966_(), 3);
        }
    }
}
