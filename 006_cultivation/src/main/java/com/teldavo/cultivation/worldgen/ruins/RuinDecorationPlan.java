package com.teldavo.cultivation.worldgen.ruins;

import com.teldavo.cultivation.block.HerbCropBlock;
import com.teldavo.cultivation.block.SpiritPlantCropBlock;
import com.teldavo.cultivation.registry.ModBlocks;
import com.teldavo.cultivation.worldgen.rogue.RogueCaveKeys;
import com.teldavo.cultivation.worldgen.rogue.RogueCavePlan;
import com.teldavo.cultivation.worldgen.rogue.RogueCaveTemplateBlocks;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Vec3i;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.EmptyBlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.RotatedPillarBlock;
import net.minecraft.world.level.block.SkullBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.RotationSegment;

import org.jetbrains.annotations.Nullable;

/**
 * Pure planner for the small decoration kit a ruin hall may carry: at most
 * one relic (formation-core plate, talisman table, spell table, refining
 * core, alchemy core, a low flag, a ripe wild plant, a low spirit field or
 * a forced cultivation fruit leaf), a few bone blocks and an optional
 * skull. It reads only the finished cave plan, and every choice is derived
 * from the piece seed.
 */
public final class RuinDecorationPlan {
    /** Open horizontal neighbours required to site anything full-block sized. */
    public static final int OPEN_NEIGHBOURS_FOR_FULL_BLOCKS = 3;
    /** Open horizontal neighbours required to site small props. */
    public static final int OPEN_NEIGHBOURS_FOR_SMALL_RELICS = 2;
    /** Manhattan distance from the seed cell a spirit-field patch may reach. */
    public static final int SPIRIT_FIELD_MAX_DISTANCE = 2;

    /** Relic kinds with their pick weights. */
    public enum Relic {
        /**
         * The weights sum to 92 when every kind is available, and a kind's chance is its weight
         * over the sum of the kinds that survive the filter in pickRelic.
         */
        LOW_PLATE(10, true),
        LOW_FLAG(10, false),
        WILD_PLANT(15, false),
        SPIRIT_FIELD(15, false),
        TALISMAN_TABLE(10, true),
        SPELL_TABLE(10, true),
        REFINING_CORE(4, true),
        ALCHEMY_CORE(4, true),
        CULTIVATION_FRUIT(14, false);

        /**
         * True kinds need an open-floor cell (two clear cells and at least 3 open neighbours).
         * False kinds use smaller spots or their own soil, grass or leaf checks.
         */
        final int weight;
        final boolean fullBlock;

        Relic(int weight, boolean fullBlock) {
            this.weight = weight;
            this.fullBlock = fullBlock;
        }

        public int weight() {
            return weight;
        }
    }

    /**
     * Every wild plant a wild-plant relic may place, at age 3. Supplied
     * lazily so the blocks are only resolved when a plan is made.
     */
    private static final List<Supplier<Block>> WILD_PLANTS = List.of(
            () -> ModBlocks.SPIRIT_GATHERING_FLOWER.get(),
            () -> ModBlocks.CLEAR_HEART_ORCHID.get(),
            () -> ModBlocks.FLAME_PEPPER.get(),
            () -> ModBlocks.SPRING_RETURN_HERB.get(),
            () -> ModBlocks.WIND_FEATHER_GRASS.get(),
            () -> ModBlocks.EARTH_MARROW_GINSENG.get());

    /** Canonical ordering (y, then x, then z) for every candidate list. */
    public static final Comparator<BlockPos> CANONICAL = Comparator
            .<BlockPos>comparingInt(Vec3i::m_123342_)
            .thenComparingInt(Vec3i::m_123341_)
            .thenComparingInt(Vec3i::m_123343_);

    /** The chosen relic decorations plus the facts the materialiser still needs. */
    public record Plan(
            Map<BlockPos, BlockState> blocks,
            @Nullable Relic relic,
            Optional<BlockPos> forcedFruitLeaf,
            int boneBlocks,
            boolean skull
    ) {
        public static Plan empty() {
            return new Plan(Map.of(), null, Optional.empty(), 0, false);
        }

        @Nullable
        public Relic relic() {
            return relic;
        }
    }

    /** Per-element acceptance for this piece; each gate is an independent roll. */
    public record Chances(double relic, double bones, double skull) {}

    private RuinDecorationPlan() {
    }

    /**
     * Piece-local screening grid built from the cave plan's template blocks,
     * plus the canonically ordered floor cells (the air cells above
     * standable ground), the floor cells above wild soil and the grass
     * ground cells.
     */
    public record Candidates(
            Map<BlockPos, BlockState> grid,
            List<BlockPos> floor,
            Set<BlockPos> floorSet,
            List<BlockPos> wildFloor,
            List<BlockPos> grass
    ) {
        /** The standing cell and the cell above it are both air. */
        public boolean twoClear(BlockPos standing) {
            BlockState standingState = grid.get(standing);
            BlockState headState = grid.get(standing.m_7494_());
            // A cell missing from the grid counts as blocked, so spots at the edge of the template
            // are never two-clear.
            return standingState != null && standingState.m_60795_()
                    && headState != null && headState.m_60795_();
        }

        /** Horizontal neighbours (4-way) that are floor cells too. */
        public int openNeighbours(BlockPos standing) {
            int open = 0;
            for (Direction direction : Direction.Plane.HORIZONTAL) {
                // Only floor cells count, so a neighbour that is air over non-standable ground, or
                // lies outside the grid, does not open a spot.
                if (floorSet.contains(standing.m_121945_(direction))) {
                    open++;
                }
            }
            return open;
        }

        /** Full-solid horizontal neighbours (the skull wall candidates). */
        public int solidNeighbours(BlockPos standing) {
            int solid = 0;
            for (Direction direction : Direction.Plane.HORIZONTAL) {
                // isFullSolid rejects null, so neighbours outside the grid never count as wall.
                if (isFullSolid(grid.get(standing.m_121945_(direction)))) {
                    solid++;
                }
            }
            return solid;
        }

        /** The direction of the first solid neighbour, if any. */
        @Nullable
        public Direction firstSolidNeighbour(BlockPos standing) {
            // The result depends on the iteration order of Direction.Plane.HORIZONTAL, so the same
            // spot always yields the same wall.
            for (Direction direction : Direction.Plane.HORIZONTAL) {
                if (isFullSolid(grid.get(standing.m_121945_(direction)))) {
                    return direction;
                }
            }
            return null;
        }
    }

    /** Scan the finished cave plan for decoration candidates at one floor band. */
    public static Candidates candidates(RogueCavePlan cavePlan, int groundY) {
        // The grid is filled in a separate first pass so the cell-above lookup works whatever
        // order the template entries come in.
        Map<BlockPos, BlockState> grid = new HashMap<>();
        for (RogueCaveTemplateBlocks.Entry entry : cavePlan.templateBlocks()) {
            grid.put(entry.pos(), entry.state());
        }

        List<BlockPos> floor = new ArrayList<>();
        List<BlockPos> wildFloor = new ArrayList<>();
        List<BlockPos> grass = new ArrayList<>();
        for (RogueCaveTemplateBlocks.Entry entry : cavePlan.templateBlocks()) {
            BlockPos pos = entry.pos();
            if (pos.m_123342_() != groundY) {
                continue;
            }
            BlockState ground = entry.state();
            BlockState above = grid.get(pos.m_7494_());
            if (above == null || !above.m_60795_() || !isStandableGround(ground)) {
                continue;
            }
            // Floor and wild-floor hold the air cell above the ground, but grass holds the ground
            // cell itself, one row lower.
            floor.add(pos.m_7494_());
            if (SpiritPlantCropBlock.isWildSoil(ground)) {
                wildFloor.add(pos.m_7494_());
            }
            if (ground.m_60713_(Blocks.f_50440_)) {
                grass.add(pos);
            }
        }
        // Sorting makes every later seeded pick independent of the order of the template entries.
        floor.sort(CANONICAL);
        wildFloor.sort(CANONICAL);
        grass.sort(CANONICAL);
        return new Candidates(grid, List.copyOf(floor), Set.copyOf(floor),
                List.copyOf(wildFloor), List.copyOf(grass));
    }

    /**
     * Plan this hall's decorations. The blocks are keyed in the piece-local
     * frame ({@code grid} coordinates) and carry final states. The relic
     * gate and kind roll first, then bones, then the skull, each behind its
     * own chance.
     */
    public static Plan plan(RogueCavePlan cavePlan, int groundY, long pieceSeed, Chances chances) {
        return plan(candidates(cavePlan, groundY), cavePlan, pieceSeed, chances);
    }

    public static Plan plan(Candidates cands, RogueCavePlan cavePlan, long pieceSeed, Chances chances) {
        // This returns before any roll, so a hall with grass or fruit leaves but no standable
        // floor gets no decoration at all.
        if (cands.floor().isEmpty()) {
            return Plan.empty();
        }
        List<BlockPos> openFloor = filter(cands.floor(),
                spot -> cands.twoClear(spot) && cands.openNeighbours(spot) >= OPEN_NEIGHBOURS_FOR_FULL_BLOCKS);
        List<BlockPos> smallFloor = filter(cands.floor(),
                spot -> cands.openNeighbours(spot) >= OPEN_NEIGHBOURS_FOR_SMALL_RELICS);
        List<BlockPos> wildSmall = filter(cands.wildFloor(),
                spot -> cands.openNeighbours(spot) >= OPEN_NEIGHBOURS_FOR_SMALL_RELICS);
        // A skull spot needs 1 or 2 solid sides as well as 2 open ones, so at least one wall and
        // at least two floor neighbours are guaranteed.
        List<BlockPos> wallSpots = filter(cands.floor(), spot -> {
            int solid = cands.solidNeighbours(spot);
            return solid >= 1 && solid <= 2
                    && cands.openNeighbours(spot) >= OPEN_NEIGHBOURS_FOR_SMALL_RELICS;
        });

        Map<BlockPos, BlockState> out = new HashMap<>();
        Set<BlockPos> used = new HashSet<>();
        Relic relic = null;
        Optional<BlockPos> forcedFruit = Optional.empty();
        boolean hasFruitSlots = !cavePlan.leavesWithAirBelow().isEmpty();
        // Each roll uses its own fixed salt on the piece seed, so changing one salt or chance
        // leaves every other roll unchanged.
        if (RogueCaveKeys.unit(RogueCaveKeys.derive(pieceSeed, 5941776639068564529L)) < chances.relic()) {
            relic = pickRelic(pieceSeed,
                    !wildSmall.isEmpty(),
                    !spiritFieldSeeds(cands.grass()).isEmpty(),
                    hasFruitSlots,
                    !openFloor.isEmpty(),
                    !smallFloor.isEmpty());
            if (relic != null) {
                switch (relic) {
                    // The relic is placed first, while used is still empty, and pickRelic only
                    // offers a kind whose list is non-empty, so take always has a free cell here.
                    case LOW_PLATE -> out.put(take(openFloor, used, pieceSeed, 0),
                            ModBlocks.LOW_FORMATION_CORE_PLATE.get().m_49966_());
                    case TALISMAN_TABLE -> out.put(take(openFloor, used, pieceSeed, 0),
                            ModBlocks.TALISMAN_TABLE.get().m_49966_());
                    case SPELL_TABLE -> out.put(take(openFloor, used, pieceSeed, 0),
                            ModBlocks.SPELL_TABLE.get().m_49966_());
                    case REFINING_CORE -> out.put(take(openFloor, used, pieceSeed, 0),
                            ModBlocks.REFINING_CORE.get().m_49966_());
                    case ALCHEMY_CORE -> out.put(take(openFloor, used, pieceSeed, 0),
                            ModBlocks.ALCHEMY_CORE.get().m_49966_());
                    case LOW_FLAG -> {
                        Block flag = RogueCaveKeys.boundedInt(
                                RogueCaveKeys.derive(pieceSeed, 5941776638951386675L), 2) == 0
                                ? ModBlocks.LOW_QI_GATHERING_FLAG.get()
                                : ModBlocks.LOW_SECT_PROTECTION_FLAG.get();
                        out.put(take(smallFloor, used, pieceSeed, 0),
                                flag.m_49966_());
                    }
                    case WILD_PLANT -> {
                        BlockPos pos = take(wildSmall, used, pieceSeed, 0);
                        Supplier<Block> chosen = WILD_PLANTS.get(RogueCaveKeys.boundedInt(
                                RogueCaveKeys.derive(pieceSeed, 5941776638951386672L),
                                WILD_PLANTS.size()));
                        out.put(pos, chosen.get().m_49966_()
                                .m_61124_(SpiritPlantCropBlock.AGE, 3));
                    }
                    // Field cells are written without take. That is only sound because nothing has
                    // been claimed before the relic.
                    case SPIRIT_FIELD -> placeSpiritField(cands, pieceSeed, out, used);
                    case CULTIVATION_FRUIT -> {
                        // The chosen leaf is returned rather than placed; the
                        // fruit itself is not part of the block map.
                        List<BlockPos> leaves = new ArrayList<>(cavePlan.leavesWithAirBelow());
                        leaves.sort(CANONICAL);
                        forcedFruit = Optional.of(leaves.get(RogueCaveKeys.boundedInt(
                                RogueCaveKeys.derive(pieceSeed, 5941776639035667251L),
                                leaves.size())));
                    }
                    default -> {
                    }
                }
            }
        }

        int bones = 0;
        if (RogueCaveKeys.unit(RogueCaveKeys.derive(pieceSeed, 5941776638800784950L)) < chances.bones()) {
            int wanted = 1 + RogueCaveKeys.boundedInt(
                    RogueCaveKeys.derive(pieceSeed, 5941776638800784947L), 3);
            // At most 1 to 3 bones are placed. The loop stops early when open floor runs out, and
            // bones records how many were actually placed.
            for (int i = 0; i < wanted && hasFree(openFloor, used); i++) {
                // Channels 16 to 18 for bones, 0 for the relic and 32 for the skull give each pick
                // a different salt.
                BlockPos pos = take(openFloor, used, pieceSeed, 16 + i);
                Direction.Axis axis = RogueCaveKeys.boundedInt(
                        RogueCaveKeys.derive(pieceSeed, 0x52756e5f42506f37L ^ i), 2) == 0
                        ? Direction.Axis.X : Direction.Axis.Z;
                out.put(pos, Blocks.f_50453_.m_49966_()
                        .m_61124_(RotatedPillarBlock.f_55923_, axis));
                bones++;
            }
        }

        boolean skull = false;
        // The skull is tried last, so it only gets cells that the relic and bones left free.
        if (RogueCaveKeys.unit(RogueCaveKeys.derive(pieceSeed, 5941776639085737272L)) < chances.skull()
                && hasFree(wallSpots, used)) {
            BlockPos pos = take(wallSpots, used, pieceSeed, 32);
            Direction wall = cands.firstSolidNeighbour(pos);
            // Every wall spot has at least one solid side, so the SOUTH fallback is never reached
            // from a wall spot.
            Direction facing = wall == null ? Direction.SOUTH : wall.m_122424_();
            out.put(pos, Blocks.f_50310_.m_49966_()
                    .m_61124_(SkullBlock.f_56314_,
                            RotationSegment.m_245225_(facing.m_122424_())));
            skull = true;
        }
        // The map is re-ordered so that iterating the blocks is deterministic, which a HashMap
        // does not promise.
        return new Plan(canonical(out), relic, forcedFruit, bones, skull);
    }

    /**
     * The cells `plan` may claim for this piece, plus the cell above each,
     * taken over every combination of the relic and bone gates with the
     * skull gate open.
     */
    public static Set<BlockPos> reservedCells(Candidates cands, RogueCavePlan cavePlan, long pieceSeed) {
        Set<BlockPos> reserved = new HashSet<>();
        // When an earlier gate is closed, more cells stay free and the skull pick can land
        // elsewhere. The four runs together cover every cell the skull can reach.
        for (double relicChance : new double[] {1.0, 0.0}) {
            for (double bonesChance : new double[] {1.0, 0.0}) {
                for (BlockPos pos : plan(cands, cavePlan, pieceSeed, new Chances(relicChance, bonesChance, 1.0))
                        .blocks().keySet()) {
                    reserved.add(pos);
                    // The cell above is reserved too, which keeps head room over a placed block or
                    // a field crop.
                    reserved.add(pos.m_7494_());
                }
            }
        }
        return reserved;
    }

    /**
     * Spirit-field seeds: grass cells with a horizontal grass neighbour,
     * canonically ordered. An empty result disables the patch kind.
     */
    static List<BlockPos> spiritFieldSeeds(List<BlockPos> grass) {
        List<BlockPos> seeds = new ArrayList<>();
        Set<BlockPos> grassSet = new HashSet<>(grass);
        for (BlockPos cell : grass) {
            for (Direction direction : Direction.Plane.HORIZONTAL) {
                // Requiring a grass neighbour means any patch grown from a seed has at least two
                // cells whenever wanted is two or more.
                if (grassSet.contains(cell.m_121945_(direction))) {
                    seeds.add(cell);
                    break;
                }
            }
        }
        seeds.sort(CANONICAL);
        return seeds;
    }

    /**
     * A flood-fill patch of at most {@code wanted} grass cells around
     * {@code seedCell}, limited to {@link #SPIRIT_FIELD_MAX_DISTANCE}
     * Manhattan distance, expanding in canonical frontier order.
     */
    static List<BlockPos> spiritFieldPatch(List<BlockPos> grass, BlockPos seedCell, int wanted) {
        Set<BlockPos> grassSet = new HashSet<>(grass);
        if (!grassSet.contains(seedCell)) {
            return List.of();
        }
        Set<BlockPos> visited = new HashSet<>();
        visited.add(seedCell);
        List<BlockPos> frontier = new ArrayList<>(List.of(seedCell));
        List<BlockPos> patch = new ArrayList<>();
        // This is a breadth-first search one ring at a time. visited.add rejects repeats, so each
        // cell enters the frontier only once.
        while (!frontier.isEmpty() && patch.size() < wanted) {
            frontier.sort(CANONICAL);
            List<BlockPos> next = new ArrayList<>();
            for (BlockPos cell : frontier) {
                if (patch.size() >= wanted) {
                    break;
                }
                patch.add(cell);
                for (Direction direction : Direction.Plane.HORIZONTAL) {
                    BlockPos neighbour = cell.m_121945_(direction);
                    // With distance 2 at most 13 cells (1 + 4 + 8) can be reached, so a larger
                    // wanted returns fewer cells.
                    if (neighbour.m_123333_(seedCell) <= SPIRIT_FIELD_MAX_DISTANCE
                            && grassSet.contains(neighbour)
                            && visited.add(neighbour)) {
                        next.add(neighbour);
                    }
                }
            }
            frontier = next;
        }
        return List.copyOf(patch);
    }

    private static void placeSpiritField(Candidates cands, long pieceSeed,
                                         Map<BlockPos, BlockState> out, Set<BlockPos> used) {
        List<BlockPos> grass = cands.grass();
        List<BlockPos> seeds = spiritFieldSeeds(grass);
        if (seeds.isEmpty()) {
            return;
        }
        // This salt is the same one used for the fruit-leaf pick. Only one relic runs per plan, so
        // the two never share a roll.
        BlockPos seedCell = seeds.get(RogueCaveKeys.boundedInt(
                RogueCaveKeys.derive(pieceSeed, 5941776639035667251L), seeds.size()));
        // wanted is 2 plus a bounded roll of 3. If that roll stays below its bound, the patch
        // target is 2 to 4 cells.
        int wanted = 2 + RogueCaveKeys.boundedInt(
                RogueCaveKeys.derive(pieceSeed, 5941776638867498292L), 3);
        List<BlockPos> patch = spiritFieldPatch(grass, seedCell, wanted);
        int count = patch.size();
        // Half the fields grow one herb at full age.
        int herbAt = RogueCaveKeys.unit(RogueCaveKeys.derive(pieceSeed, 5941776638900793909L)) < 0.5D
                ? RogueCaveKeys.boundedInt(
                        RogueCaveKeys.derive(pieceSeed, 5941776638900793910L), Math.max(1, count))
                : -1;
        // About half the time herbAt is -1, and then no herb is placed.
        for (int i = 0; i < count; i++) {
            BlockPos cell = patch.get(i);
            out.put(cell, ModBlocks.LOW_SPIRIT_FIELD.get().m_49966_());
            // The cell above each field is claimed so that bones or the skull cannot land on the
            // crop spot.
            used.add(cell.m_7494_());
            if (i == herbAt) {
                out.put(cell.m_7494_(), ModBlocks.HERB_CROP.get().m_49966_()
                        .m_61124_(HerbCropBlock.f_52244_, 7));
            }
        }
    }

    /**
     * A ground block is standable when it is full solid and not in the
     * rejected block tag.
     */
    public static boolean isStandableGround(BlockState ground) {
        return isFullSolid(ground) && !ground.m_204336_(BlockTags.f_13035_);
    }

    static boolean isFullSolid(@Nullable BlockState state) {
        // The shape is tested against an empty getter at the origin, so the answer depends on the
        // state alone and not on the world.
        return state != null
                && !state.m_60795_()
                && state.m_60819_().m_76178_()
                && state.m_60838_(EmptyBlockGetter.INSTANCE, BlockPos.f_121853_);
    }

    /**
     * Weighted relic pick over the kinds the grid can actually host;
     * kinds that need ground drop out when no such ground was found.
     */
    @Nullable
    static Relic pickRelic(long pieceSeed, boolean wildSoil, boolean grassPatch, boolean fruitSlots,
                           boolean openFloor, boolean smallFloor) {
        List<Relic> available = new ArrayList<>();
        int total = 0;
        for (Relic relic : Relic.values()) {
            if (relic == Relic.WILD_PLANT && !wildSoil) continue;
            if (relic == Relic.SPIRIT_FIELD && !grassPatch) continue;
            if (relic == Relic.CULTIVATION_FRUIT && !fruitSlots) continue;
            // LOW_FLAG is the only kind that depends on smallFloor. The three kinds exempted below
            // are gated by their own flags above.
            if (relic.fullBlock && !openFloor) continue;
            if (!relic.fullBlock
                    && relic != Relic.CULTIVATION_FRUIT
                    && relic != Relic.SPIRIT_FIELD
                    && relic != Relic.WILD_PLANT
                    && !smallFloor) continue;
            available.add(relic);
            total += relic.weight;
        }
        if (available.isEmpty()) {
            return null;
        }
        // Example with every kind available: total is 92, and a roll of 25 passes LOW_PLATE (acc
        // 10) and LOW_FLAG (acc 20), then returns WILD_PLANT (acc 35).
        int roll = RogueCaveKeys.boundedInt(
                RogueCaveKeys.derive(pieceSeed, 5941776638951386674L), Math.max(1, total));
        int acc = 0;
        for (Relic relic : available) {
            acc += relic.weight;
            if (roll < acc) {
                return relic;
            }
        }
        // This line is reached only if the roll is not below the total weight.
        return available.get(available.size() - 1);
    }

    private static List<BlockPos> filter(List<BlockPos> source, Predicate<BlockPos> keep) {
        List<BlockPos> out = new ArrayList<>();
        for (BlockPos pos : source) {
            if (keep.test(pos)) {
                out.add(pos);
            }
        }
        return out;
    }

    private static boolean hasFree(List<BlockPos> candidates, Set<BlockPos> used) {
        for (BlockPos pos : candidates) {
            if (!used.contains(pos)) {
                return true;
            }
        }
        return false;
    }

    private static BlockPos take(List<BlockPos> candidates, Set<BlockPos> used, long pieceSeed, int channel) {
        List<BlockPos> free = new ArrayList<>(candidates.size());
        for (BlockPos pos : candidates) {
            if (!used.contains(pos)) {
                free.add(pos);
            }
        }
        // The channel is multiplied and XORed into the salt, so different channels draw separately
        // from the same free list.
        BlockPos pos = free.get(RogueCaveKeys.boundedInt(
                RogueCaveKeys.derive(pieceSeed, 0x52756e5f506f7333L ^ (channel * 40503L)), free.size()));
        used.add(pos);
        return pos;
    }

    static Map<BlockPos, BlockState> canonical(Map<BlockPos, BlockState> blocks) {
        List<BlockPos> keys = new ArrayList<>(blocks.keySet());
        keys.sort(CANONICAL);
        LinkedHashMap<BlockPos, BlockState> ordered = new LinkedHashMap<>();
        for (BlockPos key : keys) {
            ordered.put(key, blocks.get(key));
        }
        return Collections.unmodifiableMap(ordered);
    }
}
