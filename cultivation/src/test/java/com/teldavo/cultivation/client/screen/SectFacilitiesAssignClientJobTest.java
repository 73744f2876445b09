/*
 * Creates a generated sect at a Sect Structure Core, joins the player as elder, selects a
 * residence for the core's site and registers a wandering cultivator as outer disciple. The
 * facilities snapshot shows which rows the site and the disciple take, so the test can reach the
 * facilities screen through the sect screen, click those rows and press assign. The result is
 * polled on SectSavedData, and the finally removes both members, the disciple and the core.
 */
package com.teldavo.cultivation.client.screen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.block.SectStructureCoreBlockEntity;
import com.teldavo.cultivation.cultivation.sect.SectConstructionService;
import com.teldavo.cultivation.cultivation.sect.SectDepartmentType;
import com.teldavo.cultivation.cultivation.sect.SectRole;
import com.teldavo.cultivation.cultivation.sect.SectSavedData;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;
import com.teldavo.cultivation.registry.ModBlocks;
import com.teldavo.cultivation.registry.ModEntities;
import host.Launcher;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.levelgen.Heightmap;
import org.junit.jupiter.api.Test;

/**
 * The sect screen's facilities tab leads to the facilities screen, whose assign puts a disciple on a reserved Sect
 * Structure Core's construction site.
 */
class SectFacilitiesAssignClientJobTest {
    @Test
    void theFacilitiesTabAssignsADiscipleToTheConstructionSite() {
        Launcher host = TestHost.get();
        ServerLevel level = host.level;
        SectSavedData sects = SectSavedData.get(level);
        int x = 151_500, z = 300;
        level.m_46865_(new BlockPos(x, 64, z));
        // The core goes on the top block that the MOTION_BLOCKING_NO_LEAVES heightmap gives at x,
        // z.
        BlockPos core = new BlockPos(x, level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z), z);
        SectSavedData.SectRecord sect = sects.createIsolatedGeneratedSectForGameTest(level, 1_515_001L, core, false, 32);
        WanderingCultivatorEntity disciple = ModEntities.WANDERING_CULTIVATOR.get().m_20615_(level);
        double px = host.player.m_20185_(), py = host.player.m_20186_(), pz = host.player.m_20189_();
        try {
            host.player.m_6021_(x + 3.5D, core.m_123342_(), z + 0.5D);
            assertTrue(sects.joinPlayer(host.player, sect.id, SectRole.ELDER));
            level.m_7731_(core, ModBlocks.SECT_STRUCTURE_CORE.get().m_49966_(), 3);
            // Its identity and revision are passed to edit along with the residence selection.
            SectStructureCoreBlockEntity be = (SectStructureCoreBlockEntity) level.m_7702_(core);
            SectConstructionService.edit(host.player, core, be.identity(), be.revision(), "select", "residence", null);
            disciple.m_7678_(x + 2.5D, core.m_123342_(), z + 2.5D, 0.0F, 0.0F);
            disciple.assignSectMembership(sect.id, sect.name, SectRole.OUTER_DISCIPLE, core, null, null, null, false);
            level.m_7967_(disciple);
            assertTrue(sects.registerNpcMember(disciple, sect.id, SectRole.OUTER_DISCIPLE, core, null, null, null));
            // The site key the facilities listing uses, built from the core's m_121878_ value; it
            // is matched in the snapshot and in the final assignment.
            String key = "work:construction@" + core.m_121878_();
            // The listing is read the way the screen receives it, to learn which row the site and
            // the disciple take.
            CompoundTag listed = sects.facilities.snapshot(host.player, sect.id, 0, 0);
            int site = index(listed.m_128437_("Sites", 10), "Key", key);
            int member = index(listed.m_128437_("Members", 10), "Uuid", disciple.m_20148_().toString());

            host.run("tick 1");
            host.run("interact " + disciple.m_19879_());
            host.run("press screen.teldavo_cultivation.wandering_cultivator.sect");
            host.run("tick 1");
            assertInstanceOf(SectScreen.class, Minecraft.m_91087_().f_91080_, TestHost.output());
            host.run("mouse 345 49 click"); // the facilities tab
            host.run("mouse 112 216 click"); // the dashboard's assign
            host.run("tick 5");
            assertInstanceOf(SectFacilitiesScreen.class, Minecraft.m_91087_().f_91080_, TestHost.output());
            // The 620x400 panel at scale 0.58 from 33.7,4: site rows 47 high from 63, member rows 30 high from 63.
            host.run("mouse 127 " + Math.round(4 + (84 + 47 * site) * 0.58) + " click");
            host.run("mouse 302 " + Math.round(4 + (76 + 30 * member) * 0.58) + " click");
            host.run("press sect_facilities.assign");
            // Polls up to 20 times at 10 ticks each, at most 200 ticks, and stops as soon as the
            // department is CONSTRUCTION.
            for (int i = 0; i < 20 && sects.laborDepartment(disciple) != SectDepartmentType.CONSTRUCTION; i++) host.tick(10);
            assertEquals(SectDepartmentType.CONSTRUCTION, sects.laborDepartment(disciple), TestHost.output());
            assertEquals(key, sects.facilityAssignment(sect.id, disciple.m_20148_()));
        } finally {
            host.run("close");
            if (host.player.f_36096_ != host.player.f_36095_) host.player.m_6915_();
            sects.removeMember(disciple.m_20148_());
            disciple.m_146870_();
            sects.removeMember(host.player.m_20148_());
            level.m_7731_(core, Blocks.f_50016_.m_49966_(), 3);
            host.player.m_6021_(px, py, pz);
        }
    }

    /**
     * Returns the first row whose field equals value; when none matches it throws an
     * AssertionError that prints the rows.
     */
    private static int index(ListTag rows, String field, String value) {
        for (int i = 0; i < rows.size(); i++) {
            CompoundTag row = rows.m_128728_(i);
            // A Uuid row that passes m_128403_ is compared through its m_128342_ value as text;
            // any other field is read as a string.
            String text = field.equals("Uuid") && row.m_128403_("Uuid") ? row.m_128342_("Uuid").toString() : row.m_128461_(field);
            if (text.equals(value)) return i;
        }
        throw new AssertionError(field + " " + value + " is not listed: " + rows);
    }
}
