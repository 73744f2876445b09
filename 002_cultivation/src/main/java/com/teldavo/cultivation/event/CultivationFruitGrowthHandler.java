/*
 * Lazily grows one cluster of cultivation fruit on a deterministic minority of trees near players.
 * Every 20 game ticks the level tick samples random columns around each player and finds the first
 * hanging leaf in each, meaning leaves with air below. It maps that leaf to a tree: the
 * 26-connected logs reached from the leaf's nearest log, keyed by the lowest log as anchor. A hash
 * of seed, dimension and anchor decides selection and cluster size, and a second hash orders the
 * candidate leaves. CultivationFruitLedgerSavedData records fruited anchors so a tree fruits at
 * most once.
 */
package com.teldavo.cultivation.event;

import com.teldavo.cultivation.block.CultivationFruitBlockEntity;
import com.teldavo.cultivation.registry.ModBlocks;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.RandomSource;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.gametest.ForgeGameTestHooks;

import org.jetbrains.annotations.Nullable;

/**
 * Trees can receive cultivation fruit once. The selection is deterministic for a
 * save/tree pair: about one tree in 64 is selected, and a selected tree grows a
 * single cluster of two to five fruits below its hanging leaves.
 */
@Mod.EventBusSubscriber(modid = "teldavo_cultivation")
public final class CultivationFruitGrowthHandler {
    /**
     * Used minus one as a bit mask, so it must stay a power of two; 64 selects hashes whose low
     * six bits are all zero.
     */
    public static final int SELECTION_DENOMINATOR = 64;
    /**
     * MAX_CLUSTER_SIZE - MIN_CLUSTER_SIZE is also a bit mask in targetClusterSize, so the
     * difference must be one less than a power of two (here 3).
     */
    public static final int MIN_CLUSTER_SIZE = 2;
    public static final int MAX_CLUSTER_SIZE = 5;

    private static final int PROBES_PER_PLAYER = 8;
    private static final int PROBE_RADIUS = 32;
    private static final int PROBE_VERTICAL_RADIUS = 32;
    private static final int LOG_SEARCH_HORIZONTAL_RADIUS = 6;
    private static final int LOG_SEARCH_BELOW = 12;
    private static final int LOG_SEARCH_ABOVE = 6;
    private static final int MIN_CONNECTED_LOGS = 3;
    private static final int MAX_CONNECTED_LOGS = 512;
    private static final int CANOPY_HORIZONTAL_MARGIN = 6;
    private static final int CANOPY_BELOW_MARGIN = 4;
    private static final int CANOPY_ABOVE_MARGIN = 8;
    /**
     * Canopy boxes holding more blocks than this are skipped rather than scanned.
     */
    private static final long MAX_CANOPY_SCAN_VOLUME = 100_000L;
    private static final long SELECTION_SALT = 0x36a5d3c97b41e2f1L;
    private static final long ORDER_SALT = 0x6f1cb77d2e93a405L;

    private CultivationFruitGrowthHandler() {}

    /**
     * Runs only at the end of a server-side tick whose game time is a multiple of 20, and never on
     * a GameTest server. Each player who is not skipped gets eight probes.
     */
    @SubscribeEvent
    public static void onLevelTick(TickEvent.LevelTickEvent event) {
        if (event.phase != TickEvent.Phase.END || event.level.f_46443_) {
            return;
        }
        if (!(event.level instanceof ServerLevel level) || level.m_46467_() % 20L != 0L || ForgeGameTestHooks.isGametestServer()) {
            return;
        }
        for (ServerPlayer player : level.m_6907_()) {
            if (player.m_5833_()) {
                continue;
            }
            for (int probe = 0; probe < PROBES_PER_PLAYER; probe++) {
                probeLoadedColumn(level, player);
            }
        }
    }

    /**
     * x and z each come from nextInt(65) - 32, so they fall within ±32 of the player. The walk
     * goes down from up to 32 above the player to up to 32 below, clamped to the level's height
     * range. The probe ends at the first hanging leaf that resolves to a tree, selected or not. A
     * leaf with no resolvable tree lets the walk go on downward.
     */
    private static void probeLoadedColumn(ServerLevel level, ServerPlayer player) {
        int x = player.m_146903_() + level.f_46441_.m_188503_(PROBE_RADIUS * 2 + 1) - PROBE_RADIUS;
        int z = player.m_146907_() + level.f_46441_.m_188503_(PROBE_RADIUS * 2 + 1) - PROBE_RADIUS;
        BlockPos columnPos = new BlockPos(x, player.m_146904_(), z);
        if (!isChunkLoadedNow(level, columnPos)) {
            return;
        }
        int top = Math.min(level.m_151558_() - 1, player.m_146904_() + PROBE_VERTICAL_RADIUS);
        int bottom = Math.max(level.m_141937_(), player.m_146904_() - PROBE_VERTICAL_RADIUS);
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        for (int y = top; y >= bottom; y--) {
            cursor.m_122178_(x, y, z);
            if (!level.m_8055_(cursor).m_204336_(BlockTags.f_13035_) || !level.m_8055_(cursor.m_7495_()).m_60795_()) {
                continue;
            }

            TreeIdentity tree = resolveTree(level, cursor);
            if (tree == null) {
                continue;
            }
            if (isSelectedTree(level, tree.anchor())) {
                // Passes an immutable copy because the cursor is mutable.
                placeSelectedCluster(level, cursor.m_7949_(), tree);
            }
            return;
        }
    }

    public static boolean isSelectedTree(ServerLevel level, BlockPos treeAnchor) {
        return isSelectedTree(level.m_7328_(), level.m_46472_().m_135782_().hashCode(), treeAnchor);
    }

    /**
     * Example: a hash whose low six bits are 000000 gives zero when masked with 63, so the tree is
     * selected; about one anchor in 64 passes.
     */
    public static boolean isSelectedTree(long seed, int dimensionHash, BlockPos treeAnchor) {
        return (selectionHash(seed, dimensionHash, treeAnchor) & (SELECTION_DENOMINATOR - 1L)) == 0L;
    }

    /**
     * Bits 9 and 10 of the same hash add 0 to 3 to the minimum. For example, bit 10 set and bit 9
     * clear gives 2 + 2 = 4. These bits are separate from the six used for selection.
     */
    public static int targetClusterSize(long seed, int dimensionHash, BlockPos treeAnchor) {
        long hash = selectionHash(seed, dimensionHash, treeAnchor);
        return MIN_CLUSTER_SIZE + (int) ((hash >>> 9) & (MAX_CLUSTER_SIZE - MIN_CLUSTER_SIZE));
    }

    @Nullable
    public static BlockPos resolveTreeAnchor(ServerLevel level, BlockPos leafPos) {
        TreeIdentity tree = resolveTree(level, leafPos);
        return tree == null ? null : tree.anchor();
    }

    /**
     * Tries to place a lazily generated cluster after one hanging leaf was newly
     * seen.
     */
    public static int tryGrowCluster(ServerLevel level, BlockPos triggerLeaf) {
        if (!isHangingLeaf(level, triggerLeaf)) {
            return 0;
        }
        TreeIdentity tree = resolveTree(level, triggerLeaf);
        if (tree == null || !isSelectedTree(level, tree.anchor())) {
            return 0;
        }
        return placeSelectedCluster(level, triggerLeaf, tree);
    }

    /**
     * Skips the selection check, so it places a cluster on any resolvable tree that has not
     * fruited yet.
     */
    public static int placeSelectedCluster(ServerLevel level, BlockPos triggerLeaf) {
        if (!isHangingLeaf(level, triggerLeaf)) {
            return 0;
        }
        TreeIdentity tree = resolveTree(level, triggerLeaf);
        return tree == null ? 0 : placeSelectedCluster(level, triggerLeaf, tree);
    }

    /**
     * Returns the fruit count placed, or 0 when the tree already fruited, its canopy box is not
     * fully loaded or exceeds the volume cap, it has fewer hanging leaves than its target, or
     * fewer than two fruits could be placed.
     */
    private static int placeSelectedCluster(ServerLevel level, BlockPos triggerLeaf, TreeIdentity tree) {
        CultivationFruitLedgerSavedData ledger = CultivationFruitLedgerSavedData.get(level);
        if (ledger.hasFruited(tree.anchor())) {
            return 0;
        }

        // The canopy box is the logs' bounding box widened 6 sideways, 4 down and 8 up, clamped to
        // the height range. A 1x1 trunk of 6 logs gives 13 x 18 x 13 = 3042 blocks.
        BlockPos min = new BlockPos(
                tree.minLog().m_123341_() - CANOPY_HORIZONTAL_MARGIN,
                Math.max(level.m_141937_(), tree.minLog().m_123342_() - CANOPY_BELOW_MARGIN),
                tree.minLog().m_123343_() - CANOPY_HORIZONTAL_MARGIN);
        BlockPos max = new BlockPos(
                tree.maxLog().m_123341_() + CANOPY_HORIZONTAL_MARGIN,
                Math.min(level.m_151558_() - 1, tree.maxLog().m_123342_() + CANOPY_ABOVE_MARGIN),
                tree.maxLog().m_123343_() + CANOPY_HORIZONTAL_MARGIN);
        if (!boundsAreLoaded(level, min, max) || scanVolume(min, max) > MAX_CANOPY_SCAN_VOLUME) {
            return 0;
        }

        List<BlockPos> hangingLeaves = new ArrayList<>();
        for (BlockPos candidate : BlockPos.m_121940_(min, max)) {
            BlockPos immutable = candidate.m_7949_();
            if (level.m_8055_(immutable).m_60713_(ModBlocks.CULTIVATION_FRUIT.get())) {
                // An existing fruit of this tree means it has already fruited.
                if (belongsToTree(level, immutable.m_7494_(), tree)) {
                    ledger.markFruited(tree.anchor());
                    return 0;
                }
                continue;
            }
            // Leaves whose nearest log belongs to a neighbouring tree are excluded, so overlapping
            // canopies are split between trees.
            if (isHangingLeaf(level, immutable) && belongsToTree(level, immutable, tree)) {
                hangingLeaves.add(immutable);
            }
        }

        int target = targetClusterSize(level.m_7328_(), level.m_46472_().m_135782_().hashCode(), tree.anchor());
        // Returns without marking the ledger, so a later probe can retry once more leaves exist.
        if (hangingLeaves.size() < target) {
            return 0;
        }
        // Sorts by a per-tree, per-leaf hash, with position as the tie-break, so the same leaves
        // get fruit whatever order the scan found them in.
        hangingLeaves.sort(Comparator.comparingLong((BlockPos pos) -> placementOrder(level.m_7328_(), tree.anchor(), pos))
                .thenComparing(CultivationFruitGrowthHandler::comparePositions));

        List<BlockPos> placedPositions = new ArrayList<>(target);
        for (BlockPos leafPos : hangingLeaves) {
            if (placedPositions.size() >= target) {
                break;
            }
            BlockPos fruitPos = leafPos.m_7495_();
            if (!level.m_8055_(fruitPos).m_60795_()) {
                continue;
            }
            // Flag 3 both notifies neighbours and sends the change to clients; only successful
            // placements are counted.
            if (level.m_7731_(fruitPos, ModBlocks.CULTIVATION_FRUIT.get().m_49966_(), 3)) {
                if (level.m_7702_(fruitPos) instanceof CultivationFruitBlockEntity fruit) {
                    fruit.initializeRandom(level.f_46441_, level.m_46468_());
                }
                placedPositions.add(fruitPos);
            }
        }

        // Too few fruits placed: roll back so the tree can try again later.
        if (placedPositions.size() < MIN_CLUSTER_SIZE) {
            for (BlockPos placed : placedPositions) {
                level.m_7471_(placed, false);
            }
            return 0;
        }

        // Any count from two up to the target counts as success, so a partial cluster still uses
        // up the tree's one roll.
        ledger.markFruited(tree.anchor());
        return placedPositions.size();
    }

    private static boolean isHangingLeaf(ServerLevel level, BlockPos pos) {
        return isChunkLoadedNow(level, pos)
                && level.m_8055_(pos).m_204336_(BlockTags.f_13035_)
                && level.m_8055_(pos.m_7495_()).m_60795_();
    }

    /**
     * Uses the same nearest-log search as resolveTree, so a leaf belongs to exactly the tree its
     * own lookup would resolve to.
     */
    private static boolean belongsToTree(ServerLevel level, BlockPos leafPos, TreeIdentity tree) {
        BlockPos nearestLog = findNearestLog(level, leafPos);
        return nearestLog != null && tree.logs().contains(nearestLog);
    }

    /**
     * Does a breadth-first flood over the 26 neighbours of each log, through loaded chunks only,
     * starting at the leaf's nearest log. It returns null for fewer than 3 connected logs or more
     * than 512. The anchor is the lowest log, then lowest X, then lowest Z, so any leaf reaching
     * the same loaded logs yields the same anchor.
     */
    @Nullable
    private static TreeIdentity resolveTree(ServerLevel level, BlockPos leafPos) {
        BlockPos nearestLog = findNearestLog(level, leafPos);
        if (nearestLog == null) {
            return null;
        }

        Set<BlockPos> logs = new HashSet<>();
        ArrayDeque<BlockPos> queue = new ArrayDeque<>();
        logs.add(nearestLog);
        queue.add(nearestLog);
        while (!queue.isEmpty()) {
            // Checked before each expansion, so the set may briefly pass 512, but any component
            // larger than that is rejected.
            if (logs.size() > MAX_CONNECTED_LOGS) {
                return null;
            }
            BlockPos current = queue.removeFirst();
            for (int dx = -1; dx <= 1; dx++) {
                for (int dy = -1; dy <= 1; dy++) {
                    for (int dz = -1; dz <= 1; dz++) {
                        if (dx == 0 && dy == 0 && dz == 0) {
                            continue;
                        }
                        BlockPos next = current.m_7918_(dx, dy, dz);
                        if (logs.contains(next) || !isChunkLoadedNow(level, next)
                                || !level.m_8055_(next).m_204336_(BlockTags.f_13106_)) {
                            continue;
                        }
                        BlockPos immutable = next.m_7949_();
                        logs.add(immutable);
                        queue.addLast(immutable);
                    }
                }
            }
        }
        if (logs.size() < MIN_CONNECTED_LOGS) {
            return null;
        }

        BlockPos anchor = null;
        int minX = Integer.MAX_VALUE;
        int minY = Integer.MAX_VALUE;
        int minZ = Integer.MAX_VALUE;
        int maxX = Integer.MIN_VALUE;
        int maxY = Integer.MIN_VALUE;
        int maxZ = Integer.MIN_VALUE;
        for (BlockPos log : logs) {
            if (anchor == null || comparePositions(log, anchor) < 0) {
                anchor = log;
            }
            minX = Math.min(minX, log.m_123341_());
            minY = Math.min(minY, log.m_123342_());
            minZ = Math.min(minZ, log.m_123343_());
            maxX = Math.max(maxX, log.m_123341_());
            maxY = Math.max(maxY, log.m_123342_());
            maxZ = Math.max(maxZ, log.m_123343_());
        }
        return new TreeIdentity(anchor, Set.copyOf(logs),
                new BlockPos(minX, minY, minZ), new BlockPos(maxX, maxY, maxZ));
    }

    /**
     * Searches 13 x 13 columns from 12 below to 6 above the leaf for the smallest squared
     * distance, with ties going to the lower position. Example: logs at offsets (1,0,0) and
     * (0,-1,0) both have distance 1, and the one below wins because Y is compared first.
     */
    @Nullable
    private static BlockPos findNearestLog(ServerLevel level, BlockPos leafPos) {
        BlockPos nearest = null;
        int nearestDistance = Integer.MAX_VALUE;
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        for (int dy = -LOG_SEARCH_BELOW; dy <= LOG_SEARCH_ABOVE; dy++) {
            for (int dx = -LOG_SEARCH_HORIZONTAL_RADIUS; dx <= LOG_SEARCH_HORIZONTAL_RADIUS; dx++) {
                for (int dz = -LOG_SEARCH_HORIZONTAL_RADIUS; dz <= LOG_SEARCH_HORIZONTAL_RADIUS; dz++) {
                    cursor.m_122178_(leafPos.m_123341_() + dx, leafPos.m_123342_() + dy, leafPos.m_123343_() + dz);
                    if (!isChunkLoadedNow(level, cursor) || !level.m_8055_(cursor).m_204336_(BlockTags.f_13106_)) {
                        continue;
                    }
                    int distance = dx * dx + dy * dy + dz * dz;
                    if (distance < nearestDistance || (distance == nearestDistance
                            && (nearest == null || comparePositions(cursor, nearest) < 0))) {
                        nearestDistance = distance;
                        nearest = cursor.m_7949_();
                    }
                }
            }
        }
        return nearest;
    }

    private static int comparePositions(BlockPos first, BlockPos second) {
        int y = Integer.compare(first.m_123342_(), second.m_123342_());
        if (y != 0) {
            return y;
        }
        int x = Integer.compare(first.m_123341_(), second.m_123341_());
        return x != 0 ? x : Integer.compare(first.m_123343_(), second.m_123343_());
    }

    private static boolean boundsAreLoaded(ServerLevel level, BlockPos min, BlockPos max) {
        // >> 4 floors negatives as well, e.g. -1 >> 4 is -1, so boxes crossing zero check the
        // right chunks.
        for (int chunkX = min.m_123341_() >> 4; chunkX <= max.m_123341_() >> 4; chunkX++) {
            for (int chunkZ = min.m_123343_() >> 4; chunkZ <= max.m_123343_() >> 4; chunkZ++) {
                if (level.m_7726_().m_7131_(chunkX, chunkZ) == null) {
                    return false;
                }
            }
        }
        return true;
    }

    private static boolean isChunkLoadedNow(ServerLevel level, BlockPos pos) {
        return level.m_7726_().m_7131_(pos.m_123341_() >> 4, pos.m_123343_() >> 4) != null;
    }

    /**
     * Widens to long before subtracting, so the product cannot overflow int.
     */
    private static long scanVolume(BlockPos min, BlockPos max) {
        long width = (long) max.m_123341_() - min.m_123341_() + 1L;
        long height = (long) max.m_123342_() - min.m_123342_() + 1L;
        long depth = (long) max.m_123343_() - min.m_123343_() + 1L;
        return width * height * depth;
    }

    /**
     * Rolls 0..9999: 90% give 5..80, 8% give 81..300, 1.75% give 301..1000 and the last 0.25% give
     * 1001..5000.
     */
    public static long randomInitialYears(RandomSource random) {
        int roll = random.m_188503_(10_000);
        if (roll < 9_000) {
            return 5L + random.m_188503_(76);
        }
        if (roll < 9_800) {
            return 81L + random.m_188503_(220);
        }
        if (roll < 9_975) {
            return 301L + random.m_188503_(700);
        }
        return 1_001L + random.m_188503_(4_000);
    }

    /**
     * The dimension hash goes into the upper 32 bits, and the salt keeps this hash apart from
     * placementOrder's. mix64 then spreads every input bit so neighbouring anchors get unrelated
     * results.
     */
    private static long selectionHash(long seed, int dimensionHash, BlockPos anchor) {
        return mix64(seed ^ anchor.m_121878_() ^ ((long) dimensionHash << 32) ^ SELECTION_SALT);
    }

    private static long placementOrder(long seed, BlockPos anchor, BlockPos leafPos) {
        return mix64(seed ^ anchor.m_121878_() ^ leafPos.m_121878_() ^ ORDER_SALT);
    }

    private static long mix64(long value) {
        long mixed = value;
        mixed = (mixed ^ (mixed >>> 30)) * 0xbf58476d1ce4e5b9L;
        mixed = (mixed ^ (mixed >>> 27)) * 0x94d049bb133111ebL;
        return mixed ^ (mixed >>> 31);
    }

    /**
     * anchor keys the ledger and both hashes; logs is an immutable copy used for membership;
     * minLog and maxLog bound the canopy box.
     */
    private record TreeIdentity(BlockPos anchor, Set<BlockPos> logs, BlockPos minLog, BlockPos maxLog) {}
}
