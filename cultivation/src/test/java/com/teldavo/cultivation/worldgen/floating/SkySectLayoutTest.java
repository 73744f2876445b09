/*
 * Plans sites with SkySectPlan for seeds 0 to 159 and checks every plan that is not empty.
 * Planning the same seed twice gives the same site, and the radius stays at most 255. The gate
 * island faces the core, and a protected site that is not marked Original has a central array. A
 * site without bridges keeps its gate more than radius plus two from the core and every pair of
 * islands at least 12 apart. A second test places a gate at x 100 under each rotation and checks
 * that SkyGateOrientation reports facing only for the rotation it maps the inward direction to.
 */
package com.teldavo.cultivation.worldgen.floating;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import org.junit.jupiter.api.Test;

/** The floating sect's site plan, as the structure lays it out from the world seed. */
class SkySectLayoutTest {
    @Test
    void everyPlannedSiteKeepsItsIslandsApartItsGateFacingInAndItsArrayCentral() {
        int empty = 0;
        for (long seed = 0; seed < 160; seed++) {
            CompoundTag site = SkySectPlan.create(seed);
            // CompoundTag equality compares content, so this fails if planning reads anything
            // besides the seed that changes between calls.
            assertEquals(site, SkySectPlan.create(seed), "the same seed plans the same site");
            // An empty tag means the seed plans no sect. Such seeds skip every layout check and
            // are only counted for the ratio asserted at the end.
            if (site.m_128456_()) {
                empty++;
                continue;
            }
            List<CompoundTag> islands = SkySectPlan.islands(site);
            BlockPos core = SkySectPlan.core(site);
            int radius = SkySectPlan.radius(site);
            assertTrue(radius <= 255, "seed " + seed);
            // orElseThrow fails the test for any planned site that has no gate island.
            CompoundTag gate = islands.stream().filter(i -> SkyIslandKind.kind(i) == SkyIslandKind.GATE)
                    .findFirst().orElseThrow();
            assertTrue(SkyGateOrientation.facesSect(gate, core), "the gate of seed " + seed + " faces the sect");
            // The central-array rule is only required when the site is flagged Protected and not
            // flagged Original.
            if (site.m_128471_("Protected") && !site.m_128471_("Original")) {
                assertTrue(SkySectLayout.central(islands), "the array of seed " + seed + " is central");
            }
            // Bridged sites are exempt from both spacing checks below.
            if (!site.m_128471_("Bridges")) {
                assertTrue(SkySectPlan.minDistance(core, SkyIslandKind.bounds(gate)) > radius + 2, "seed " + seed);
                // Starting b after a checks each unordered pair of islands once and never compares
                // an island with itself.
                for (int a = 0; a < islands.size(); a++) {
                    for (int b = a + 1; b < islands.size(); b++) {
                        double gap = SkySectLayout.gap(SkyIslandKind.bounds(islands.get(a)), SkyIslandKind.bounds(islands.get(b)));
                        assertTrue(gap >= 12.0, "islands " + a + " and " + b + " of seed " + seed + " are " + gap + " apart");
                    }
                }
            }
        }
        // One seed in seven out of 160 is about 23. Any count from 6 to 59 passes, so the check
        // only catches a planner that almost never or very often plans nothing.
        assertTrue(empty > 5 && empty < 60, "about one seed in seven plans no sect: " + empty);
    }

    @Test
    void theGateOrientationTurnsLocalWestOntoTheWayInward() {
        for (var rotation : net.minecraft.world.level.block.Rotation.values()) {
            CompoundTag gate = SkyIslandKind.GATE.at(100, 0, 0, rotation);
            var inward = SkyGateOrientation.inward(gate, BlockPos.f_121853_);
            assertEquals(net.minecraft.core.Direction.WEST, inward, "the sect lies west of a gate at x 100");
            // Only one rotation equals the one mapped from west, so facesSect must be true for
            // that rotation and false for the other three.
            assertEquals(rotation == SkyGateOrientation.rotation(inward), SkyGateOrientation.facesSect(gate, BlockPos.f_121853_));
        }
        // A gate at z 100 has the origin to its north, on the negative z side. Built with the
        // rotation for NORTH, it must face the sect.
        CompoundTag north = SkyIslandKind.GATE.at(0, 0, 100, SkyGateOrientation.rotation(net.minecraft.core.Direction.NORTH));
        assertTrue(SkyGateOrientation.facesSect(north, BlockPos.f_121853_));
    }
}
