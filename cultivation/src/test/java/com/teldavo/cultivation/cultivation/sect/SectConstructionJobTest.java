/*
 * Three scenarios on the construction path. In the first two the host player joins as elder,
 * places a core, selects a residence and pays its quote in low spirit stones through
 * SectConstructionService.edit; the block entity then holds an order until host ticks let a
 * registered construction-hall disciple finish it, and every authored cell of the plan is compared
 * with or cleared from the world. The third commissions a treasury through PalmAbodeJobs with no
 * sect and checks the plan is laid down after five ticks. The first two undo their members, blocks
 * and day time in finally; the third clears each checked cell as it goes.
 */
package com.teldavo.cultivation.cultivation.sect;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.block.SectStructureCoreBlockEntity;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;
import com.teldavo.cultivation.registry.ModBlocks;
import com.teldavo.cultivation.registry.ModEntities;
import com.teldavo.cultivation.registry.ModItems;
import host.Launcher;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.levelgen.Heightmap;
import org.junit.jupiter.api.Test;

/**
 * A sect elder picks a building on a Sect Structure Core, pays its quote, and the sect's construction-hall disciple
 * builds it to completion; a quote he can't pay is refused; a Palm Abode commission builds one with no workers.
 */
class SectConstructionJobTest {
    @Test
    void anElderPaysForAResidenceAndTheConstructionDiscipleBuildsIt() {
        Launcher host = TestHost.get();
        ServerLevel level = host.level;
        ServerPlayer elder = host.player;
        SectSavedData sects = SectSavedData.get(level);
        int x = 150_300, z = 300;
        level.m_46865_(new BlockPos(x, 64, z));
        BlockPos core = new BlockPos(x, level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z), z);
        SectSavedData.SectRecord sect = sects.createIsolatedGeneratedSectForGameTest(level, 1_503_001L, core, false, 32);
        WanderingCultivatorEntity builder = ModEntities.WANDERING_CULTIVATOR.get().m_20615_(level);
        elder.m_6034_(x + 3.5D, core.m_123342_(), z + 0.5D);
        try {
            assertTrue(sects.joinPlayer(elder, sect.id, SectRole.ELDER));
            level.m_7731_(core, ModBlocks.SECT_STRUCTURE_CORE.get().m_49966_(), 3);
            SectStructureCoreBlockEntity be = (SectStructureCoreBlockEntity) level.m_7702_(core);
            // After "select" the core's plan kind is RESIDENCE, and the plan is read here for the
            // cell checks at the end.
            SectConstructionService.edit(elder, core, be.identity(), be.revision(), "select", "residence", null);
            assertEquals(SectConstructionPlan.Kind.RESIDENCE, be.kind());
            SectConstructionPlan plan = be.plan();
            // With no stone in his inventory, the quote's reason is "materials".
            assertEquals("materials", SectBuildOrder.quote(elder, be).reason(), "no spirit stone to pay with");
            // The last text argument of a "build" edit is the number of stones offered; offering
            // one he doesn't have leaves no order.
            SectConstructionService.edit(elder, core, be.identity(), be.revision(), "build", "1", null);
            assertNull(be.order(), "a quote he can't pay is refused");

            builder.m_7678_(x + 2.5D, core.m_123342_(), z + 2.5D, 0.0F, 0.0F);
            builder.assignSectMembership(sect.id, sect.name, SectRole.OUTER_DISCIPLE, core, null, null, null, false);
            level.m_7967_(builder);
            // Unlike the membership set on the entity above, this registration names
            // SectHall.CONSTRUCTION, which makes him the construction-hall worker.
            assertTrue(sects.registerNpcMember(builder, sect.id, SectRole.OUTER_DISCIPLE, core, SectHall.CONSTRUCTION, null, null));
            // One low spirit stone is enough: the quote that follows has an empty reason, and
            // after the build the elder holds none.
            elder.m_150109_().m_36054_(new ItemStack(ModItems.LOW_SPIRIT_STONE.get(), 1));
            SectBuildOrder.Quote quote = SectBuildOrder.quote(elder, be);
            assertEquals("", quote.reason());
            SectConstructionService.edit(elder, core, be.identity(), be.revision(), "build",
                    Integer.toString(quote.stonesNeeded()), null);
            assertNotNull(be.order(), "the paid quote starts the order");
            assertEquals(0, elder.m_150109_().m_18947_(ModItems.LOW_SPIRIT_STONE.get()));
            // At most 60 rounds of 20 ticks, 1,200 ticks, ending early once the build is complete.
            for (int i = 0; i < 60 && !be.complete(); i++) host.tick(20);
            assertTrue(be.complete(), "the construction disciple builds it to completion: " + be.status());
            // A finished build clears the order from the block entity.
            assertNull(be.order());
            // Only authored cells are checked; each plan state is taken for NORTH and compared by
            // block with the world cell at the core's site and facing.
            for (int i = 0; i < plan.size(); i++) {
                if (plan.authoredCell(i)) assertEquals(plan.state(i, Direction.NORTH).m_60734_(),
                        level.m_8055_(plan.world(be.site(), be.facing(), i)).m_60734_());
            }
        } finally {
            sects.removeMember(builder.m_20148_());
            builder.m_146870_();
            sects.removeMember(elder.m_20148_());
            level.m_7731_(core, Blocks.f_50016_.m_49966_(), 3);
        }
    }

    @Test
    void aBuilderAssignedToTheSiteBuildsDuringHisHallShift() {
        Launcher host = TestHost.get();
        ServerLevel level = host.level;
        ServerPlayer elder = host.player;
        SectSavedData sects = SectSavedData.get(level);
        int x = 151_200, z = 300;
        level.m_46865_(new BlockPos(x, 64, z));
        BlockPos core = new BlockPos(x, level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z), z);
        SectSavedData.SectRecord sect = sects.createIsolatedGeneratedSectForGameTest(level, 1_512_001L, core, false, 32);
        WanderingCultivatorEntity builder = ModEntities.WANDERING_CULTIVATOR.get().m_20615_(level);
        // Kept so the finally block can set the world's day time back.
        long dayTime = level.m_46468_();
        elder.m_6034_(x + 3.5D, core.m_123342_(), z + 0.5D);
        try {
            assertTrue(sects.joinPlayer(elder, sect.id, SectRole.ELDER));
            level.m_7731_(core, ModBlocks.SECT_STRUCTURE_CORE.get().m_49966_(), 3);
            SectStructureCoreBlockEntity be = (SectStructureCoreBlockEntity) level.m_7702_(core);
            SectConstructionService.edit(elder, core, be.identity(), be.revision(), "select", "residence", null);
            // He stands 1.9 blocks from the stand point north of the core, within his hall's work cell there.
            builder.m_7678_(x + 2.4D, core.m_123342_(), z - 0.5D, 0.0F, 0.0F);
            builder.assignSectMembership(sect.id, sect.name, SectRole.OUTER_DISCIPLE, core, null, null, null, false);
            level.m_7967_(builder);
            assertTrue(sects.registerNpcMember(builder, sect.id, SectRole.OUTER_DISCIPLE, core, SectHall.CONSTRUCTION, null, null));
            String key = SectFacilities.constructionKey(core);
            // Applies the assignment directly rather than through the queued facilities screen; if
            // no site has the core's key, orElseThrow fails the test.
            sects.applyFacilityAssignment(builder, sects.facilitySites(level, sect.id).stream()
                    .filter(site -> site.key().equals(key)).findFirst().orElseThrow());
            // The parity of his UUID's hash picks the shift start in ticks into the day: even
            // gives 1,000, odd gives 7,000; floorMod keeps a negative hash at 0 or 1, for example
            // a hash of -3 gives 1 and so 7,000.
            long shift = Math.floorMod(builder.m_20148_().hashCode(), 2) == 0 ? 1_000L : 7_000L;
            // Rewinds to the start of the current day and adds the shift: a day time of 30,500
            // becomes 30,500 - 6,500 + 1,000 = 25,000 when the shift is 1,000.
            level.m_8615_(dayTime - Math.floorMod(dayTime, 24_000L) + shift);
            // A non-null assignment at this time shows the shift is on before the order is
            // started.
            assertTrue(sects.departmentWorkAssignment(level, sect.id, builder.m_20148_(), level.m_46468_()) != null,
                    "his hall's shift is on");
            elder.m_150109_().m_36054_(new ItemStack(ModItems.LOW_SPIRIT_STONE.get(), 1));
            SectConstructionService.edit(elder, core, be.identity(), be.revision(), "build",
                    Integer.toString(SectBuildOrder.quote(elder, be).stonesNeeded()), null);
            assertNotNull(be.order(), "the paid quote starts the order");
            // At most 30 rounds of 20 ticks, 600 ticks, ending early once complete.
            for (int i = 0; i < 30 && !be.complete(); i++) host.tick(20);
            assertTrue(be.complete(), "his shift does not hold him short of the site: " + be.status());
            SectConstructionPlan plan = be.plan();
            // Clears every authored cell the build placed; the core itself is cleared in finally.
            for (int i = 0; i < plan.size(); i++) {
                if (plan.authoredCell(i)) level.m_7731_(plan.world(be.site(), be.facing(), i), Blocks.f_50016_.m_49966_(), 3);
            }
        } finally {
            level.m_8615_(dayTime);
            sects.removeMember(builder.m_20148_());
            builder.m_146870_();
            sects.removeMember(elder.m_20148_());
            level.m_7731_(core, Blocks.f_50016_.m_49966_(), 3);
        }
    }

    @Test
    void aPalmAbodeCommissionBuildsItsPlanWithNoWorkers() {
        Launcher host = TestHost.get();
        ServerLevel level = host.level;
        ServerPlayer owner = host.player;
        int x = 150_600, z = 300;
        level.m_46865_(new BlockPos(x, 64, z));
        BlockPos site = new BlockPos(x, level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z), z);
        // The owner stands two and a half blocks toward negative z of the site.
        owner.m_6034_(x + 0.5D, site.m_123342_(), z - 2.5D);
        SectConstructionPlan plan = SectConstructionPlan.get(SectConstructionPlan.Kind.TREASURY);
        // The abode item is taken for the TREASURY kind, the same kind that is commissioned.
        ItemStack abode = new ItemStack(ModItems.PALM_ABODES.get(SectConstructionPlan.Kind.TREASURY).get());
        // "palm_started" means the commission was accepted and the build begun with no sect
        // workers.
        assertEquals("palm_started", PalmAbodeJobs.get(level).commission(owner, SectConstructionPlan.Kind.TREASURY, site,
                Direction.NORTH, abode, null));
        // Five ticks are enough for every authored cell to be in place.
        host.tick(5);
        for (int i = 0; i < plan.size(); i++) {
            if (plan.authoredCell(i)) {
                BlockPos pos = plan.world(site, Direction.NORTH, i);
                assertEquals(plan.state(i, Direction.NORTH).m_60734_(), level.m_8055_(pos).m_60734_());
                // Each cell is cleared right after its check, as this test has no finally block.
                level.m_7731_(pos, Blocks.f_50016_.m_49966_(), 3);
            }
        }
    }
}
