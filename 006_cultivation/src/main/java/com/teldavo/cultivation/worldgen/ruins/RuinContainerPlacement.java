/*
 * Moves ruin containers that sit at or below ground level in a cave plan onto nearby open floor
 * cells, then writes those moves into the world one chunk box at a time. The first step, plan,
 * builds an ordered source-to-target map by handing each container the nearest unused floor cell
 * that twoClear accepts, skipping cells that decoration planning has reserved. The second step,
 * apply, takes that map, fills each old position, places the template's container state at the
 * target and fills any randomizable container there with loot. A shared set records sources
 * already warned about missing template states, until clearRuntimeState empties it.
 */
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

public final class RuinContainerPlacement {
    /**
     * Holds one key per source that apply has already warned about; add returns false for a
     * repeated key, which suppresses a duplicate log line for that source.
     */
    private static final Set<String> MISSING_STATE_WARNED = ConcurrentHashMap.newKeySet();

    private RuinContainerPlacement() {
    }

    public static void clearRuntimeState() {
        MISSING_STATE_WARNED.clear();
    }

    /**
     * Lets game tests check how many distinct sources have been warned about.
     */
    public static int warnedMissingStateCountForGameTest() {
        return MISSING_STATE_WARNED.size();
    }

    public static Map<BlockPos, BlockPos> plan(
            RogueCavePlan cavePlan,
            int groundY,
            long pieceSeed
    ) {
        List<BlockPos> containers = cavePlan.containers();
        if (containers.isEmpty()) {
            return Map.of();
        }
        // Candidates are computed only when at least one container exists, and then handed to the
        // main overload.
        RuinDecorationPlan.Candidates candidates = RuinDecorationPlan.candidates(cavePlan, groundY);
        return plan(candidates, cavePlan, groundY, pieceSeed);
    }

    public static Map<BlockPos, BlockPos> plan(
            RuinDecorationPlan.Candidates candidates,
            RogueCavePlan cavePlan,
            int groundY,
            long pieceSeed
    ) {
        List<BlockPos> containers = cavePlan.containers();
        if (containers.isEmpty() || candidates.floor().isEmpty()) {
            return Map.of();
        }
        // Only floor cells that twoClear accepts can receive a container; with none, the result is
        // empty and nothing moves.
        List<BlockPos> free = new ArrayList<>();
        for (BlockPos cell : candidates.floor()) {
            if (candidates.twoClear(cell)) {
                free.add(cell);
            }
        }
        if (free.isEmpty()) {
            return Map.of();
        }
        // Seeding the used set with the reserved cells keeps containers off cells that decoration
        // has claimed; adding each chosen cell keeps any two containers from sharing a target.
        Set<BlockPos> used = new HashSet<>(RuinDecorationPlan.reservedCells(candidates, cavePlan, pieceSeed));
        // Insertion order follows the container list, so earlier containers pick first in this
        // greedy search and apply runs the moves in the same order.
        LinkedHashMap<BlockPos, BlockPos> moves = new LinkedHashMap<>();
        for (BlockPos source : containers) {
            if (source.m_123342_() > groundY) {
                // Only containers at or below ground level are moved.
                continue;
            }
            // Pick the nearest unused free floor cell by horizontal Manhattan distance.
            BlockPos best = null;
            int bestDistance = Integer.MAX_VALUE;
            for (BlockPos cell : free) {
                if (used.contains(cell)) {
                    continue;
                }
                int distance = Math.abs(cell.m_123341_() - source.m_123341_())
                        + Math.abs(cell.m_123343_() - source.m_123343_());
                // Strict less-than keeps the earliest cell on ties: for a source at x=0, z=0, free
                // cells (2,0) and (0,2) are both at distance 2, so whichever comes first in the
                // floor list wins.
                if (distance < bestDistance) {
                    bestDistance = distance;
                    best = cell;
                }
            }
            // Once every free cell is used, the container gets no entry and stays where it is.
            if (best == null) {
                continue;
            }
            used.add(best);
            moves.put(source, best);
        }
        return Collections.unmodifiableMap(moves);
    }

    /**
     * Only positions inside chunkBox are written, so a move whose source and target fall in
     * different chunks is completed across separate calls; the result counts block writes, zero to
     * two per move.
     */
    public static int apply(
            WorldGenLevel level,
            RogueCavePlan cavePlan,
            Map<BlockPos, BlockPos> moves,
            BoundingBox chunkBox,
            long pieceSeed
    ) {
        int written = 0;
        for (Map.Entry<BlockPos, BlockPos> move : moves.entrySet()) {
            BlockPos source = move.getKey();
            BlockPos target = move.getValue();
            BlockState container = containerStateAt(cavePlan, source);
            // Without a template state there is nothing to re-place, so the source is left as is
            // rather than replaced with filler.
            if (container == null) {
                if (MISSING_STATE_WARNED.add(source.m_123344_())) {
                    TeldavoCultivationMod.LOGGER.warn(
                            "Ruin container at {} has no template state; leaving it buried instead of erasing it",
                            source
                    );
                }
                continue;
            }
            // Replace the container at its original position with filler.
            if (chunkBox.m_71051_(source)) {
                level.m_7731_(source, fillerFor(cavePlan, source), 2);
                written++;
            }
            if (!chunkBox.m_71051_(target)) {
                continue;
            }
            // Place the container only if the target doesn't already hold the same block
            // or a personal Lootr container.
            if (!level.m_8055_(target).m_60713_(container.m_60734_())
                    && !LootrCompat.personal(level.m_7702_(target))) {
                level.m_7731_(target, container, 2);
                written++;
            }
            // Loot filling runs even when placement was skipped; the key comes from pieceSeed XOR
            // the source position's packed value, so the same source yields the same key on every
            // call.
            BlockEntity blockEntity = level.m_7702_(target);
            if (blockEntity instanceof RandomizableContainerBlockEntity box) {
                RogueCaveLoot.fill(level, box, RogueCaveKeys.derive(pieceSeed ^ source.m_121878_(),
                        5507743414701745529L), true);
            }
        }
        return written;
    }

    // Reuse the template block beneath the source when it is solid and holds no fluid;
    // otherwise fall back to stone.
    static BlockState fillerFor(RogueCavePlan cavePlan, BlockPos source) {
        // Reads the template state one block below the source, not the world's current block.
        BlockState below = cavePlan.templateStateAt(source.m_7495_());
        if (below != null && !below.m_60795_() && below.m_60819_().m_76178_()) {
            return below;
        }
        return Blocks.f_50069_.m_49966_();
    }

    @Nullable
    static BlockState containerStateAt(RogueCavePlan cavePlan, BlockPos source) {
        // A null result makes apply skip the move and log the warning.
        BlockState state = cavePlan.templateStateAt(source);
        if (state == null) {
            return null;
        }
        // Force chests to SINGLE so a moved half of a double chest stands on its own.
        if (state.m_61138_(ChestBlock.f_51479_) && state.m_61143_(ChestBlock.f_51479_) != ChestType.SINGLE) {
            // For example, a LEFT or RIGHT half becomes SINGLE; states without this property pass
            // through unchanged.
            state = state.m_61124_(ChestBlock.f_51479_, ChestType.SINGLE);
        }
        return state;
    }
}
