/*
 * Game tests for the ruin decoration planner, run on an empty template. Two tests feed the planner
 * hand-built grass lists. They check which cells can seed a spirit field and that the
 * breadth-first patch is connected, canonical and independent of input order. Two more tests load
 * the huangtai_ruins template into a RogueCavePlan. One checks a fixed seed-four spirit-field
 * case, and the other sweeps rotations and seeds to check skull rotation against the single wall
 * beside each skull. The private helpers load that template, collect spirit-field cells and run a
 * four-neighbour connectivity search.
 */
package com.teldavo.cultivation.worldgen.ruins;

import com.teldavo.cultivation.registry.ModBlocks;
import com.teldavo.cultivation.worldgen.rogue.RogueCavePiece;
import com.teldavo.cultivation.worldgen.rogue.RogueCavePlan;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.EmptyBlockGetter;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.SkullBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

@GameTestHolder("teldavo_cultivation")
@PrefixGameTestTemplate(false)
public final class RuinDecorationAuditGameTests {
    private static final String TEMPLATE = "sect_cleanup_empty";
    private static final String BATCH = "rogueCaveBatch";

    private RuinDecorationAuditGameTests() {}

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177043_ = BATCH, m_177042_ = 100)
    public static void ruinSpiritFieldSeedsRejectDiagonalAndGapOnlyGrass(GameTestHelper helper) {
        final BlockPos seed = BlockPos.f_121853_;
        // Every pair is either diagonal or two apart on a line, so no two cells are four-neighbours.
        final List<BlockPos> isolated = List.of(seed, new BlockPos(-2, 0, 0), new BlockPos(-1, 0, -1));
        // Each pair of cells here is Manhattan distance two apart, so no pair can form a seed.
        helper.m_246336_(RuinDecorationPlan.spiritFieldSeeds(isolated).isEmpty(),
                "Three grass cells at pairwise Manhattan distance two have no four-neighbour seed");
        helper.m_246336_(RuinDecorationPlan.spiritFieldSeeds(List.of(seed, seed.m_7494_())).isEmpty(),
                "A vertical grass neighbour is not a same-layer four-neighbour connection");
        helper.m_246336_(RuinDecorationPlan.spiritFieldSeeds(List.of(seed)).isEmpty(),
                "A lone grass cell cannot yield a two-cell spirit field");
        // The expected list puts the neighbour before the origin even though the input lists the
        // origin first. This pins the result to the planner's canonical order rather than to input
        // order.
        helper.m_246336_(
                RuinDecorationPlan.spiritFieldSeeds(List.of(seed, seed.m_122024_()))
                        .equals(List.of(seed.m_122024_(), seed)),
                "Both cells of an adjacent pair are valid seeds, in canonical order");
        // The test is marked as passed only after every assertion above has held.
        helper.m_177412_();
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177043_ = BATCH, m_177042_ = 100)
    public static void ruinSpiritFieldBreadthFirstPatchIsConnectedCanonicalAndBounded(
            GameTestHelper helper) {
        final BlockPos seed = BlockPos.f_121853_;
        // (-2, 0, 0) and (1, 0, 1) are both two steps from the seed; the expected patch takes
        // (-2, 0, 0). (0, 0, -2) is not connected and the cell above the seed is on another layer.
        final List<BlockPos> grass = List.of(
                seed, seed.m_122024_(), seed.m_122019_(), seed.m_122025_(2),
                new BlockPos(1, 0, 1), seed.m_122013_(2), seed.m_122025_(3), seed.m_7494_());
        final List<BlockPos> expected =
                List.of(seed, seed.m_122024_(), seed.m_122019_(), seed.m_122025_(2));
        final List<BlockPos> reversed = new ArrayList<>(grass);
        Collections.reverse(reversed);
        // Each size from 2 to 4 must give a prefix of `expected`, and the reversed input must give
        // the same patch. So growth order, tie-breaking and order independence are all checked at
        // every step.
        for (int wanted = 2; wanted <= 4; wanted++) {
            final List<BlockPos> patch = RuinDecorationPlan.spiritFieldPatch(grass, seed, wanted);
            helper.m_246336_(patch.equals(expected.subList(0, wanted)),
                    "BFS must finish the nearest frontier before canonical ties at the next depth: " + patch);
            helper.m_246336_(patch.equals(RuinDecorationPlan.spiritFieldPatch(reversed, seed, wanted)),
                    "Input iteration order cannot alter the selected connected patch");
            assertFourNeighbourConnected(helper, new HashSet<>(patch), "synthetic patch");
            for (BlockPos cell : patch) {
                // Each patch cell must share the seed's Y, lie within Manhattan distance two and
                // come from the grass list.
                helper.m_246336_(cell.m_123342_() == seed.m_123342_()
                                && cell.m_123333_(seed) <= 2
                                && grass.contains(cell),
                        "BFS must stay on same-layer grass within Manhattan radius two: " + cell);
            }
        }
        // The third cell is two steps away with no grass between, so a request for four cells must
        // return only the connected pair.
        final List<BlockPos> pair = List.of(seed, seed.m_122029_(), seed.m_122013_(2));
        helper.m_246336_(
                RuinDecorationPlan.spiritFieldPatch(pair, seed, 4).equals(List.of(seed, seed.m_122029_())),
                "An exhausted two-cell component must stop without jumping to an isolated nearby grass cell");
        helper.m_177412_();
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177043_ = BATCH, m_177042_ = 200)
    public static void ruinHuangtaiSeedFourSpiritFieldStaysConnected(GameTestHelper helper) {
        final RogueCavePlan cave = loadHuangtai(helper, Rotation.NONE, 4L);
        // Three same-layer grass cells, pairwise two apart, none of them adjacent.
        final List<BlockPos> oldPatch = List.of(
                new BlockPos(15, 5, 12), new BlockPos(13, 5, 12), new BlockPos(14, 5, 11));
        // First the test confirms that the template still holds grass with air above at all three
        // cells, and that the cells are pairwise distance two. Otherwise the regression below
        // would test nothing.
        for (BlockPos cell : oldPatch) {
            helper.m_246336_(cave.templateStateAt(cell).m_60713_(Blocks.f_50440_)
                            && cave.templateStateAt(cell.m_7494_()).m_60795_(),
                    "The frozen huangtai seed-four regression grass must remain present at " + cell);
            for (BlockPos other : oldPatch) {
                if (cell.equals(other)) continue;
                helper.m_246336_(cell.m_123333_(other) == 2,
                        "The historical patch has no adjacency");
            }
        }
        // Relic chance one half, the other chances zero.
        final RuinDecorationPlan.Plan result = RuinDecorationPlan.plan(
                cave, 5, 4L, new RuinDecorationPlan.Chances(0.5, 0.0, 0.0));
        helper.m_246336_(result.relic() != null,
                "Seed four must still pass the original relic gate");
        final Set<BlockPos> field = spiritFields(result);
        // The plan may pick a different relic, so the assertions branch. A spirit field must have
        // two to four connected cells, and any other relic must leave none.
        if (result.relic() == RuinDecorationPlan.Relic.SPIRIT_FIELD) {
            helper.m_246336_(field.size() >= 2 && field.size() <= 4,
                    "The repaired huangtai patch must contain two to four cells");
            assertFourNeighbourConnected(helper, field, "huangtai_ruins / pieceSeed=4");
        } else {
            helper.m_246336_(field.isEmpty(),
                    "A different selected relic must not leave any spirit-field cells");
        }
        helper.m_177412_();
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177043_ = BATCH, m_177042_ = 300)
    public static void ruinSkullsUseTheIndependentFourWallRotationTable(GameTestHelper helper) {
        // Maps the one wall a skull touches to its expected rotation value. For example, a skull
        // whose only wall is to the north must have rotation 8.
        final Map<Direction, Integer> expected = Map.of(
                Direction.NORTH, 8, Direction.EAST, 12,
                Direction.SOUTH, 0, Direction.WEST, 4);
        final Set<Direction> exercised = new HashSet<>();
        // All four template rotations times 32 seeds, with skull chance 1.0 and the other chances
        // 0.0, give many placed skulls to check.
        for (Rotation rotation : Rotation.values()) {
            final RogueCavePlan cave = loadHuangtai(helper, rotation, 4L);
            for (long seed = 1L; seed <= 32L; seed++) {
                final RuinDecorationPlan.Plan result = RuinDecorationPlan.plan(
                        cave, 5, seed, new RuinDecorationPlan.Chances(0.0, 0.0, 1.0));
                for (Map.Entry<BlockPos, BlockState> placed : result.blocks().entrySet()) {
                    if (!placed.getValue().m_60713_(Blocks.f_50310_)) continue;
                    final List<Direction> walls = new ArrayList<>();
                    for (Direction direction : List.of(
                            Direction.NORTH, Direction.EAST, Direction.SOUTH, Direction.WEST)) {
                        final BlockState neighbour = cave.templateStateAt(
                                placed.getKey().m_121945_(direction));
                        // A neighbour counts as a wall when its template state is present, not
                        // air, holds no fluid and passes the shape check in an empty block getter.
                        if (neighbour != null && !neighbour.m_60795_()
                                && neighbour.m_60819_().m_76178_()
                                && neighbour.m_60838_(EmptyBlockGetter.INSTANCE,
                                BlockPos.f_121853_)) {
                            walls.add(direction);
                        }
                    }
                    // Skulls beside no wall or beside several walls have no single expected
                    // rotation, so they are skipped.
                    if (walls.size() != 1) continue;
                    final Direction wall = walls.get(0);
                    helper.m_246336_(placed.getValue().m_61143_(SkullBlock.f_56314_)
                                    .equals(expected.get(wall)),
                            "Skull beside " + wall + " wall must use rotation "
                                    + expected.get(wall) + ": " + placed);
                    exercised.add(wall);
                }
            }
        }
        // This stops the test from passing when no skull ever touches some wall direction.
        helper.m_246336_(exercised.equals(expected.keySet()),
                "All four independent wall directions must be exercised: " + exercised);
        helper.m_177412_();
    }

    private static RogueCavePlan loadHuangtai(GameTestHelper helper, Rotation rotation, long seed) {
        final ResourceLocation id =
                new ResourceLocation("teldavo_cultivation", "huangtai_ruins");
        // `orElseThrow` makes the test fail at once if the template cannot be found.
        final StructureTemplate template = helper.m_177100_().m_215082_()
                .m_230407_(id).orElseThrow();
        // The pivot is the template's X and Z centre by integer halving; for example, a size of 31
        // gives 15.
        final BlockPos pivot = new BlockPos(
                template.m_163801_().m_123341_() / 2, 0, template.m_163801_().m_123343_() / 2);
        return RogueCavePlan.of(id, rotation, seed, true, BlockPos.f_121853_, template,
                RogueCavePiece.makeSettings(rotation, pivot));
    }

    private static Set<BlockPos> spiritFields(RuinDecorationPlan.Plan plan) {
        final Set<BlockPos> field = new HashSet<>();
        // Only positions where the plan places the low spirit field block are collected.
        plan.blocks().forEach((pos, state) -> {
            if (state.m_60713_(ModBlocks.LOW_SPIRIT_FIELD.get())) field.add(pos);
        });
        return field;
    }

    private static void assertFourNeighbourConnected(GameTestHelper helper, Set<BlockPos> cells,
                                                     String label) {
        // An empty set would pass the equality check below trivially, so it is rejected first.
        helper.m_246336_(!cells.isEmpty(), label + ": connectivity must exercise a nonempty patch");
        final Set<BlockPos> visited = new HashSet<>();
        final List<BlockPos> queue = new ArrayList<>();
        // The search starts from any one cell and follows same-layer four-neighbours inside the
        // set. `visited` equals `cells` only when the set is a single component. For example,
        // {(0,0,0), (2,0,0)} visits only its start cell and fails.
        final BlockPos start = cells.iterator().next();
        queue.add(start);
        visited.add(start);
        for (int index = 0; index < queue.size(); index++) {
            final BlockPos cell = queue.get(index);
            for (BlockPos neighbour : List.of(
                    cell.m_7918_(1, 0, 0), cell.m_7918_(-1, 0, 0),
                    cell.m_7918_(0, 0, 1), cell.m_7918_(0, 0, -1))) {
                if (cells.contains(neighbour) && visited.add(neighbour)) queue.add(neighbour);
            }
        }
        helper.m_246336_(visited.equals(cells),
                label + ": four-neighbour BFS visited " + visited + " of " + cells);
    }
}
