/*
 * Plans and applies the moves that lift buried ruin containers onto free floor cells. `plan` works
 * only on the cave plan and the piece seed, so every chunk that calls it gets the same move map.
 * `apply` then writes the moves into the level, one chunk box at a time. The only shared state is
 * the static set of positions already warned about. That set lives until `clearRuntimeState`
 * empties it.
 */
package com.teldavo.cultivation.worldgen.ruins;

import com.teldavo.cultivation.TeldavoCultivationMod;
import com.teldavo.cultivation.worldgen.RogueCaveLoot;
import com.teldavo.cultivation.worldgen.rogue.RogueCaveKeys;
import com.teldavo.cultivation.worldgen.rogue.RogueCavePlan;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.ChestBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.RandomizableContainerBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.ChestType;
import net.minecraft.world.level.levelgen.structure.BoundingBox;

import org.jetbrains.annotations.Nullable;

/**
 * Moves ruin containers at or below the floor to the nearest free floor cell with two clear
 * blocks above it, skipping the cells reserved by the decoration plan.
 */
public final class RuinContainerPlacement {
    /** Source positions already warned about, so each one warns only once. */
    private static final Set<String> MISSING_STATE_WARNED = ConcurrentHashMap.newKeySet();

    private RuinContainerPlacement() {}

    /**
     * Empties the warned set, so a position that warned before will warn again the next time its
     * state is missing.
     */
    public static void clearRuntimeState() {
        MISSING_STATE_WARNED.clear();
    }

    /** Number of warned positions, for game tests. */
    public static int warnedMissingStateCountForGameTest() {
        return MISSING_STATE_WARNED.size();
    }

    /** Returns source -> target moves; a container with no free target is left out. */
    public static Map<BlockPos, BlockPos> plan(RogueCavePlan cavePlan, int floorY, long pieceSeed) {
        final List<BlockPos> containers = cavePlan.containers();
        // Returns early when there are no containers, so the floor candidates are never computed
        // for nothing.
        if (containers.isEmpty()) return Map.of();
        final RuinDecorationPlan.Candidates candidates =
                RuinDecorationPlan.candidates(cavePlan, floorY);
        return plan(candidates, cavePlan, floorY, pieceSeed);
    }

    /** Same as above, with precomputed candidates. */
    public static Map<BlockPos, BlockPos> plan(RuinDecorationPlan.Candidates candidates,
                                               RogueCavePlan cavePlan,
                                               int floorY,
                                               long pieceSeed) {
        final List<BlockPos> containers = cavePlan.containers();
        if (containers.isEmpty() || candidates.floor().isEmpty()) return Map.of();
        final List<BlockPos> free = new ArrayList<>();
        // A target cell must be a floor candidate with two clear blocks above it.
        for (BlockPos cell : candidates.floor()) {
            if (candidates.twoClear(cell)) free.add(cell);
        }
        if (free.isEmpty()) return Map.of();
        // Seeding `used` with the decoration plan's reserved cells stops containers from landing
        // on decoration. Each chosen target is also added to `used`, so two containers never share
        // a cell.
        final Set<BlockPos> used = new HashSet<>(
                RuinDecorationPlan.reservedCells(candidates, cavePlan, pieceSeed));

        final LinkedHashMap<BlockPos, BlockPos> moves = new LinkedHashMap<>();
        // The assignment is greedy in container list order: an earlier container takes its nearest
        // cell first, and later ones pick from what is left.
        for (BlockPos original : containers) {
            // For example, with floorY 5, a container at y 6 is skipped, while ones at y 5 or y 4
            // are moved.
            if (original.m_123342_() > floorY) continue; // only containers at or below the floor move
            BlockPos best = null;
            int bestDistance = Integer.MAX_VALUE;
            for (BlockPos cell : free) {
                if (used.contains(cell)) continue;
                // Distance is Manhattan distance over X and Z only, so height is ignored. Because
                // the test below is strict, a tie keeps the cell that comes first in `free`. For
                // example, a container at (3,4,3) is two from both (5,5,3) and (3,5,1), and
                // whichever of those appears first wins.
                final int distance = Math.abs(cell.m_123341_() - original.m_123341_())
                        + Math.abs(cell.m_123343_() - original.m_123343_());
                if (distance < bestDistance) {
                    bestDistance = distance;
                    best = cell;
                }
            }
            // Once every free cell is used, the remaining containers get no entry and stay where
            // they are.
            if (best == null) continue;
            used.add(best);
            moves.put(original, best);
        }
        // The LinkedHashMap keeps container order, so `apply` walks the moves in the order they
        // were planned.
        return Collections.unmodifiableMap(moves);
    }

    /** Never creates a container with no source state. */
    public static int apply(WorldGenLevel level,
                            RogueCavePlan cavePlan,
                            Map<BlockPos, BlockPos> moves,
                            BoundingBox chunkBox,
                            long pieceSeed) {
        int written = 0;
        for (Map.Entry<BlockPos, BlockPos> move : moves.entrySet()) {
            final BlockPos original = move.getKey();
            final BlockPos dry = move.getValue();
            final BlockState source = containerStateAt(cavePlan, original);
            if (source == null) {
                // `add` returns false for a key already in the set, so only the first miss at each
                // position is logged.
                if (MISSING_STATE_WARNED.add(original.m_123344_())) {
                    TeldavoCultivationMod.LOGGER.warn(
                            "Ruin container at {} has no template state; leaving it buried instead of erasing it",
                            original);
                }
                continue;
            }
            // The source and target can lie in different chunks. Each call writes only the half
            // inside its own chunk box. `written` counts only the block writes this call makes.
            if (chunkBox.m_71051_(original)) {
                level.m_7731_(original, fillerFor(cavePlan, original), 2);
                written++;
            }
            if (!chunkBox.m_71051_(dry)) continue;
            // The container is placed only when the target does not already hold that block. The
            // loot fill below runs either way.
            if (!level.m_8055_(dry).m_60713_(source.m_60734_())) {
                level.m_7731_(dry, source, 2);
                written++;
            }
            final BlockEntity blockEntity = level.m_7702_(dry);
            if (blockEntity instanceof RandomizableContainerBlockEntity box) {
                // The loot seed mixes the piece seed with the source's packed position and a fixed
                // constant, so each container gets its own repeatable loot.
                RogueCaveLoot.fill(box,
                        RogueCaveKeys.derive(pieceSeed ^ original.m_121878_(), 5507743414701745529L),
                        true);
            }
        }
        return written;
    }

    /** Fills the emptied cell with the solid, dry template block below it, or else with stone. */
    static BlockState fillerFor(RogueCavePlan cavePlan, BlockPos original) {
        final BlockState below = cavePlan.templateStateAt(original.m_7495_());
        // A below state that is null, air or holds any fluid, such as a waterlogged block, falls
        // back to stone.
        if (below != null && !below.m_60795_() && below.m_60819_().m_76178_()) return below;
        return Blocks.f_50069_.m_49966_();
    }

    /** The template state at the source, with a double chest half turned into a single chest. */
    @Nullable
    static BlockState containerStateAt(RogueCavePlan cavePlan, BlockPos original) {
        BlockState state = cavePlan.templateStateAt(original);
        if (state == null) return null;
        // Only states that have the chest type property are changed. Other containers, such as
        // barrels, pass through as they are.
        if (state.m_61138_(ChestBlock.f_51479_)
                && state.m_61143_(ChestBlock.f_51479_) != ChestType.SINGLE) {
            state = state.m_61124_(ChestBlock.f_51479_, ChestType.SINGLE);
        }
        return state;
    }
}
