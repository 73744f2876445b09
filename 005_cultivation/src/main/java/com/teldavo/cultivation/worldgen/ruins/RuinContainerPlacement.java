package com.teldavo.cultivation.worldgen.ruins;

import com.teldavo.cultivation.TeldavoCultivationMod;
import com.teldavo.cultivation.compat.LootrCompat;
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
 * Moves the containers of a rogue ruin onto free floor cells, refills the spot each one left with
 * the template's block below it, and fills the moved containers with loot.
 */
public final class RuinContainerPlacement {

    /** Positions already warned about a missing container state, so each warns only once. */
    private static final Set<String> MISSING_STATE_WARNED = ConcurrentHashMap.newKeySet();

    private RuinContainerPlacement() {
    }

    /** Forgets which positions already warned about a missing state. */
    public static void clearRuntimeState() {
        // Without this, a position warns at most once for as long as the set lives.
        MISSING_STATE_WARNED.clear();
    }

    /** Number of positions warned about a missing container state; for GameTest. */
    public static int warnedMissingStateCountForGameTest() {
        return MISSING_STATE_WARNED.size();
    }

    /**
     * Relocation plan built from the decoration candidates of the cave plan: which container moves
     * to which floor cell.
     */
    public static Map<BlockPos, BlockPos> plan(RogueCavePlan plan, int groundY, long pieceSeed) {
        List<BlockPos> containers = plan.containers();
        // With no containers, skips building decoration candidates.
        if (containers.isEmpty()) return Map.of();
        RuinDecorationPlan.Candidates candidates =
                RuinDecorationPlan.candidates(plan, groundY);
        return plan(candidates, plan, groundY, pieceSeed);
    }

    /**
     * Relocation plan for the given {@link RuinDecorationPlan.Candidates}: each container at or below
     * {@code groundY} goes to the nearest (Manhattan distance) unused floor cell that passes
     * {@code twoClear}, skipping cells reserved by the decoration plan.
     */
    public static Map<BlockPos, BlockPos> plan(RuinDecorationPlan.Candidates candidates,
                                               RogueCavePlan plan, int groundY, long pieceSeed) {
        List<BlockPos> containers = plan.containers();
        if (containers.isEmpty() || candidates.floor().isEmpty()) return Map.of();
        List<BlockPos> free = new ArrayList<>();
        for (BlockPos c : candidates.floor()) {
            if (candidates.twoClear(c)) free.add(c);
        }
        if (free.isEmpty()) return Map.of();

        // Cells reserved by the decoration plan start out as used, so no container lands on them.
        // The copy is needed because the set is added to below.
        Set<BlockPos> used = new HashSet<>(RuinDecorationPlan.reservedCells(candidates, plan, pieceSeed));
        // Insertion order follows plan.containers(), so apply visits moves in that order.
        LinkedHashMap<BlockPos, BlockPos> moves = new LinkedHashMap<>();
        // Greedy: earlier containers claim the nearest cells, and later ones may get farther cells
        // or none.
        for (BlockPos original : containers) {
            if (original.m_123342_() > groundY) continue; // above ground: leave it where it is
            BlockPos best = null;
            int bestDistance = Integer.MAX_VALUE;
            for (BlockPos free1 : free) {
                if (used.contains(free1)) continue;
                // Only X and Z count. From (0, y, 0), the cells (2, y, 1) and (1, y, 2) both score
                // 3.
                int d = Math.abs(free1.m_123341_() - original.m_123341_())
                        + Math.abs(free1.m_123343_() - original.m_123343_());
                // On a tie, the cell earlier in the floor list wins.
                if (d >= bestDistance) continue;
                bestDistance = d;
                best = free1;
            }
            if (best == null) continue; // no free floor left: the container keeps its place
            used.add(best);
            moves.put(original, best);
        }
        return Collections.unmodifiableMap(moves);
    }

    /**
     * Applies a relocation plan within {@code piece}. Returns the number of blocks written.
     *
     * <p>A container without a template state is left where it is and warned about once.
     */
    public static int apply(WorldGenLevel level, RogueCavePlan plan, Map<BlockPos, BlockPos> moves,
                            BoundingBox piece, long pieceSeed) {
        int written = 0;
        for (Map.Entry<BlockPos, BlockPos> move : moves.entrySet()) {
            BlockPos original = move.getKey();
            BlockPos target = move.getValue();
            // With no template state the move is skipped whole, so the original spot is not
            // refilled and the container is not erased.
            BlockState container = containerStateAt(plan, original);
            if (container == null) {
                // add() returns false once the position is already in the set, so each position
                // warns only once.
                if (MISSING_STATE_WARNED.add(original.m_123344_())) {
                    TeldavoCultivationMod.LOGGER.warn(
                            "Ruin container at {} has no template state; leaving it buried instead of erasing it",
                            original);
                }
                continue;
            }
            // Fill the spot the container moved away from.
            if (piece.m_71051_(original)) {
                level.m_7731_(original, fillerFor(plan, original), 2);
                written++;
            }
            if (!piece.m_71051_(target)) continue;
            // An existing container of the same block, or one LootrCompat.personal reports, is
            // left in place and not counted.
            if (!level.m_8055_(target).m_60713_(container.m_60734_()) && !LootrCompat.personal(level.m_7702_(target))) {
                level.m_7731_(target, container, 2);
                written++;
            }
            // Fill whatever randomizable container ended up at the target.
            BlockEntity blockEntity = level.m_7702_(target);
            // Loot is filled even when nothing was placed this call. The seed depends on pieceSeed
            // and the original position, so a given container always gets the same seed.
            if (blockEntity instanceof RandomizableContainerBlockEntity chest) {
                RogueCaveLoot.fill(level, chest,
                        RogueCaveKeys.derive(pieceSeed ^ original.m_121878_(), 5507743414701745529L), true);
            }
        }
        // Counts filler and container blocks only, not loot fills.
        return written;
    }

    /** What to put where a container was: the template's block below it if solid and dry, else stone. */
    static BlockState fillerFor(RogueCavePlan plan, BlockPos original) {
        BlockState below = plan.templateStateAt(original.m_7495_());
        // The block below must be non-air with an empty fluid state.
        if (below != null && !below.m_60795_() && below.m_60819_().m_76178_()) return below;
        return Blocks.f_50069_.m_49966_();
    }

    /** The template's container state at a position, with double-chest halves made single. */
    @Nullable
    static BlockState containerStateAt(RogueCavePlan plan, BlockPos original) {
        BlockState state = plan.templateStateAt(original);
        if (state == null) return null;
        // At its new cell a moved chest has no partner half beside it, so left and right halves
        // become single.
        if (state.m_61138_(ChestBlock.f_51479_) && state.m_61143_(ChestBlock.f_51479_) != ChestType.SINGLE) {
            state = state.m_61124_(ChestBlock.f_51479_, ChestType.SINGLE);
        }
        return state;
    }
}
