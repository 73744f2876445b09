/*
 * Checks how a sky-sect member approaches a corpse. Starting in the air, it flies toward the first
 * island. A corpse lying under the island turns the cruise into a descent down a column outside
 * the island's bounds. A corpse on the island within walking reach leaves it walking. Approach
 * state is kept in the npc's persistent data, which the test edits to force each phase.
 */
package com.teldavo.cultivation.worldgen.floating;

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
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

/** A sky-sect member flying out to a fallen member's remains, down beside the island when they lie below it. */
class SkySectCorpseFlightTest {
    @Test
    void remainsBelowTheIslandAreReachedByADescentBesideItAndRemainsOnItOnFoot() {
        Launcher host = TestHost.get();
        CompoundTag site = SkySectPlan.create(7L);
        SkySectPlan.translate(site, new BlockPos(18_800, 100, 250));
        SectSavedData.SectRecord sect = new SectSavedData.SectRecord("h9_corpse_flight", "Corpse flight");
        sect.floatingIsland = site;
        // Uses the plan's first island, its dock and its block bounds.
        CompoundTag island = SkySectPlan.islands(site).get(0);
        Vec3 dock = SkySectTravel.dock(island);
        BoundingBox bounds = SkyIslandKind.bounds(island);

        WanderingCultivatorEntity npc = ModEntities.WANDERING_CULTIVATOR.get().m_20615_(host.level);
        npc.setCombatQiForGameTest(1_000, 1_000);
        npc.m_6034_(dock.f_82479_, SkySectTravel.cruise(sect), dock.f_82481_); // in the air over its island
        WanderingCultivatorEntity corpse = ModEntities.WANDERING_CULTIVATOR.get().m_20615_(host.level);
        corpse.m_6034_(dock.f_82479_ + 3, dock.f_82480_ - 20, dock.f_82481_); // fell under the island

        assertTrue(SkySectCorpseFlight.approach(npc, sect, corpse));
        CompoundTag tag = npc.getPersistentData().m_128469_("FloatingCorpseFlight");
        // The state tag carries schema 2.
        assertEquals(2, tag.m_128451_("Schema"));
        // Any of phases 2 to 4 counts as flying here, and target 0 is the first island.
        assertTrue(tag.m_128451_("Phase") >= 2 && tag.m_128451_("Phase") <= 4, "an airborne start flies: " + tag);
        assertEquals(0, tag.m_128451_("Target"));

        tag.m_128405_("Phase", 4); // cruising over the island
        SkySectCorpseFlight.approach(npc, sect, corpse);
        // Phase 8 or above is a descent, and its column is stored as DescentX and DescentZ.
        assertTrue(tag.m_128451_("Phase") >= 8, "remains below the island switch the cruise to a descent");
        double x = tag.m_128459_("DescentX");
        double z = tag.m_128459_("DescentZ");
        // The column must lie at least 6 blocks below the minimum x or z edge, or at least 7 past
        // the maximum one.
        assertTrue(x <= bounds.m_162395_() - 6 || x >= bounds.m_162399_() + 7 || z <= bounds.m_162398_() - 6 || z >= bounds.m_162401_() + 7,
                "the descent column lies beside the island: " + x + " " + z + " " + bounds);

        // Phase 1 with gravity off, as if still airborne while the corpse now lies within a walk.
        tag.m_128405_("Phase", 1);
        npc.m_20242_(true);
        corpse.m_6034_(dock.f_82479_ + 3, dock.f_82480_, dock.f_82481_); // on the island, a walk away
        assertTrue(SkySectCorpseFlight.approach(npc, sect, corpse));
        // The approach leaves the npc walking and keeps phase 1.
        assertFalse(npc.m_20068_(), "a ground path wins over flying");
        assertEquals(1, tag.m_128451_("Phase"));
    }
}
