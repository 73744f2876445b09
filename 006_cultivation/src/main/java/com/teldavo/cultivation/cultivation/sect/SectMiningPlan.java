/*
 * Computes and caches the dig plan for a sect mine below a marker block. The plan has three parts:
 * a stair spiralling down a 9 by 9 shaft west and north of the marker, a serpentine clearing of
 * each shaft layer, and branch tunnels across a square box at the target level. layout builds the
 * unrotated plan once and derives each rotated plan from it by turning every position around the
 * marker. Callers walk Layout.work with a cursor and read stage and depth at the same index.
 * construction lists the blocks to place for each stair step, and protectedBlocks keeps those
 * positions out of every path.
 */
package com.teldavo.cultivation.cultivation.sect;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.StairBlock;
import net.minecraft.world.level.block.state.BlockState;

public final class SectMiningPlan {
    private SectMiningPlan() {
    }

    public static final List<Integer> WIDTHS = List.of(32, 48, 64, 96, 128);

    /**
     * The box spans width cells starting at center - 5 - width/2. For example, width 32 at x = 100
     * spans 79..110; for every width in WIDTHS this covers the shaft at center-9..center-1.
     */
    public static int min(int center, int width) {
        return center - 5 - width / 2;
    }

    /**
     * Turns two opposite corners around the marker and takes the smaller x and z, giving the
     * turned box's low corner at the marker's height.
     */
    public static BlockPos boxMin(BlockPos marker, int width, Rotation rotation) {
        BlockPos a = turn(marker, new BlockPos(min(marker.m_123341_(), width), marker.m_123342_(), min(marker.m_123343_(), width)), rotation);
        BlockPos b = turn(marker, new BlockPos(min(marker.m_123341_(), width) + width - 1, marker.m_123342_(),
                min(marker.m_123343_(), width) + width - 1), rotation);
        return new BlockPos(Math.min(a.m_123341_(), b.m_123341_()), marker.m_123342_(), Math.min(a.m_123343_(), b.m_123343_()));
    }

    /**
     * The test is half-open and covers x and z only; y is ignored, so the box is a full column.
     */
    public static boolean inBox(BlockPos marker, int width, Rotation rotation, BlockPos pos) {
        BlockPos min = boxMin(marker, width, rotation);
        return pos.m_123341_() >= min.m_123341_() && pos.m_123341_() < min.m_123341_() + width
                && pos.m_123343_() >= min.m_123343_() && pos.m_123343_() < min.m_123343_() + width;
    }

    // Rotates a position around the marker.
    static BlockPos turn(BlockPos center, BlockPos pos, Rotation rotation) {
        return rotation == Rotation.NONE ? pos : center.m_121955_(pos.m_121996_(center).m_7954_(rotation));
    }

    public record Build(BlockPos pos, BlockState state) {
    }

    /**
     * stage[i] is the work index where the group containing entry i begins. depth[i] is its layer:
     * 0 for the mouth, k for shaft layer k, the full depth for the target-level tunnels. spine[k]
     * and construction[k] are the step and the blocks for layer k.
     */
    public record Layout(List<BlockPos> work, List<Integer> stage, List<Integer> depth,
                         List<BlockPos> spine, List<List<Build>> construction,
                         Set<BlockPos> protectedBlocks) {
        /**
         * Clamps a cursor to a valid index, so -5 reads entry 0 and any cursor past the end reads
         * the last entry.
         */
        public int at(int cursor) {
            return Math.max(0, Math.min(work.size() - 1, cursor));
        }

        public int stageAt(int cursor) {
            return stage.get(at(cursor));
        }

        public int depthAt(int cursor) {
            return depth.get(at(cursor));
        }
    }

    private record Key(BlockPos marker, int width, int target, Rotation rotation) {
    }

    // Small access-ordered LRU cache of computed layouts.
    private static final Map<Key, Layout> CACHE = new LinkedHashMap<>(16, 0.75f, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<Key, Layout> eldest) {
            // Because the map is in access order, adding a 17th entry evicts the least recently
            // read one.
            return size() > 16;
        }
    };

    public static List<BlockPos> nodes(BlockPos marker, int width, int target) {
        return layout(marker, width, target).work();
    }

    public static Layout layout(BlockPos marker, int width, int target) {
        return layout(marker, width, target, Rotation.NONE);
    }

    /**
     * Synchronized because even a get reorders the access-ordered cache; the nested unrotated call
     * re-enters the same lock.
     */
    public synchronized static Layout layout(BlockPos marker, int width, int target, Rotation rotation) {
        if (rotation != Rotation.NONE) {
            Key key = new Key(marker.m_7949_(), width, target, rotation);
            Layout cached = CACHE.get(key);
            if (cached != null) return cached;
            Layout base = layout(marker, width, target, Rotation.NONE);
            var transform = (Function<BlockPos, BlockPos>) pos -> turn(marker, pos, rotation);
            List<List<Build>> constructs = new ArrayList<>();
            for (List<Build> rung : base.construction()) {
                List<Build> rotated = new ArrayList<>();
                for (Build build : rung) {
                    // Block states are turned as well, so stair facings follow the rotation.
                    rotated.add(new Build(transform.apply(build.pos()), build.state().m_60717_(rotation)));
                }
                constructs.add(List.copyOf(rotated));
            }
            Set<BlockPos> protectedBlocks = new HashSet<>();
            for (BlockPos pos : base.protectedBlocks()) protectedBlocks.add(transform.apply(pos));
            // Stage and depth are reused unchanged, because turning moves positions but keeps
            // their order.
            Layout rotated = new Layout(base.work().stream().map(transform).toList(), base.stage(),
                    base.depth(), base.spine().stream().map(transform).toList(),
                    List.copyOf(constructs), Set.copyOf(protectedBlocks));
            CACHE.put(key, rotated);
            return rotated;
        }
        Key key = new Key(marker.m_7949_(), width, target, Rotation.NONE);
        Layout cached = CACHE.get(key);
        if (cached != null) return cached;
        // The layer count is marker y minus target, clamped to 2..384. Marker y 64 with target 10
        // gives 54; a target less than two below the marker still gives 2.
        int depth = Math.max(2, Math.min(384, marker.m_123342_() - target));
        // Spiral staircase path around the 9x9 shaft, one step per layer.
        List<BlockPos> ring = new ArrayList<>();
        // The 32 ring cells trace the shaft's edge from (-2,-1) round to (-1,-1), each next to the
        // one before. Layer k uses cell (k-1) % 32, so the pattern repeats every 32 layers.
        for (int x = -2; x >= -9; x--) ring.add(new BlockPos(x, 0, -1));
        for (int z = -2; z >= -9; z--) ring.add(new BlockPos(-9, 0, z));
        for (int x = -8; x <= -1; x++) ring.add(new BlockPos(x, 0, -9));
        for (int z = -8; z <= -1; z++) ring.add(new BlockPos(-1, 0, z));
        List<BlockPos> spine = new ArrayList<>();
        List<List<Build>> construction = new ArrayList<>();
        Set<BlockPos> protectedBlocks = new HashSet<>();
        // The mouth is the ring's last cell at surface height, so the first step, (-2,-1,-1), is
        // one block west of it and one block down.
        BlockPos mouth = marker.m_7918_(-1, 0, -1);
        spine.add(mouth);
        List<Build> mouthRung = List.of(new Build(mouth.m_6625_(2), Blocks.f_50705_.m_49966_()),
                new Build(mouth.m_7495_(), Blocks.f_50086_.m_49966_()
                        .m_61124_(StairBlock.f_56841_, Direction.EAST)),
                new Build(mouth.m_7918_(-1, 0, -1), Blocks.f_50132_.m_49966_()));
        construction.add(mouthRung);
        for (Build build : mouthRung) protectedBlocks.add(build.pos());
        for (int k = 1; k <= depth; k++) {
            BlockPos anchor = ring.get((k - 1) % ring.size());
            BlockPos current = marker.m_7918_(anchor.m_123341_(), -k, anchor.m_123343_());
            BlockPos above = spine.get(k - 1);
            // The stair faces from the new step toward the step above. For k = 1 the delta is (+1,
            // 0), which is east and matches the mouth stair.
            Direction face = Direction.m_122378_(
                    above.m_123341_() - current.m_123341_(), 0, above.m_123343_() - current.m_123343_());
            List<Build> rung = new ArrayList<>();
            rung.add(new Build(current.m_7495_(), Blocks.f_50086_.m_49966_()
                    .m_61124_(StairBlock.f_56841_, face)));
            // The arm is shifted one cell inward from whichever ring edge the anchor is on, on
            // both axes at a corner, at the step's own height.
            int ox = anchor.m_123341_() == -9 ? 1 : anchor.m_123341_() == -1 ? -1 : 0;
            int oz = anchor.m_123343_() == -9 ? 1 : anchor.m_123343_() == -1 ? -1 : 0;
            BlockPos arm = current.m_7918_(ox, 0, oz);
            // Inserted at index 0, so each rung lists the block two below first, then the stair,
            // then the arm.
            rung.add(0, new Build(current.m_6625_(2), Blocks.f_50705_.m_49966_()));
            rung.add(new Build(arm, Blocks.f_50132_.m_49966_()));
            spine.add(current);
            construction.add(List.copyOf(rung));
            for (Build build : rung) protectedBlocks.add(build.pos());
        }
        List<BlockPos> out = new ArrayList<>();
        List<Integer> stages = new ArrayList<>();
        List<Integer> depths = new ArrayList<>();
        out.add(spine.get(0));
        stages.add(0);
        depths.add(0);
        // left and front are the shaft's low corner, 9 less than the marker on x and on z.
        int left = marker.m_123341_() - 9;
        int front = marker.m_123343_() - 9;
        for (int k = 1; k <= depth; k++) {
            BlockPos anchor = spine.get(k);
            int start = out.size();
            List<BlockPos> rung = new ArrayList<>();
            rung.add(anchor);
            // Stair pieces on this layer or up to two blocks above are projected onto it, so
            // routes step around them.
            Set<BlockPos> support = blocked(protectedBlocks, anchor.m_123342_());
            // Serpentine sweep over the shaft layer.
            for (int z = 0; z < 9; z++) {
                for (int x = 0; x < 9; x++) {
                    // Even rows run toward +x and odd rows back toward -x, so consecutive targets
                    // are neighbours unless a stair piece sits between them.
                    int px = z % 2 == 0 ? x : 8 - x;
                    connect(rung, new BlockPos(left + px, anchor.m_123342_(), front + z), support, left, front, 9);
                }
            }
            // Ending on the anchor leaves the walker beside the next step down, where the next
            // layer's group begins.
            connect(rung, anchor, support, left, front, 9);
            for (BlockPos pos : rung) {
                out.add(pos);
                stages.add(start);
                depths.add(k);
            }
        }
        int start = out.size();
        List<BlockPos> works = new ArrayList<>();
        // connect searches only at the height of the route's last cell, so tunnels are found only
        // when this bottom step lies on target, which holds when marker y minus target is within
        // 2..384.
        works.add(spine.get(depth));
        Set<BlockPos> support = blocked(protectedBlocks, target);
        int localMin = min(marker.m_123341_(), width);
        int localFront = min(marker.m_123343_(), width);
        int localRight = localMin + width - 1;
        int localBack = localFront + width - 1;
        // The trunk runs along z at marker x - 11, two cells west of the shaft.
        int localSpine = marker.m_123341_() - 11;
        // Branch mining at the target level: a trunk with side tunnels every third row.
        connect(works, new BlockPos(localSpine, target, localBack), support, localMin, localFront, width);
        // Walking the trunk from the back row toward the front, every third row, starting with the
        // back row, gets a full tunnel: west to the edge, east to the far edge, then back to the
        // trunk. Width 32 gives 11 such rows.
        for (int z = localBack; z >= localFront; z--) {
            connect(works, new BlockPos(localSpine, target, z), support, localMin, localFront, width);
            if ((localBack - z) % 3 != 0) continue;
            for (int x = localSpine - 1; x >= localMin; x--) {
                connect(works, new BlockPos(x, target, z), support, localMin, localFront, width);
            }
            for (int x = localMin + 1; x <= localRight; x++) {
                connect(works, new BlockPos(x, target, z), support, localMin, localFront, width);
            }
            for (int x = localRight - 1; x >= localSpine; x--) {
                connect(works, new BlockPos(x, target, z), support, localMin, localFront, width);
            }
        }
        for (BlockPos pos : works) {
            out.add(pos);
            stages.add(start);
            depths.add(depth);
        }
        Layout layout = new Layout(List.copyOf(out), List.copyOf(stages), List.copyOf(depths),
                List.copyOf(spine), List.copyOf(construction), Set.copyOf(protectedBlocks));
        CACHE.put(key, layout);
        return layout;
    }

    // Stair pieces within three blocks above the given level, projected onto it.
    private static Set<BlockPos> blocked(Set<BlockPos> stair, int target) {
        Set<BlockPos> out = new HashSet<>();
        for (BlockPos pos : stair) {
            // For target -10, pieces at -10, -9 and -8 count.
            if (pos.m_123342_() >= target && pos.m_123342_() <= target + 2) {
                out.add(new BlockPos(pos.m_123341_(), target, pos.m_123343_()));
            }
        }
        return out;
    }

    /**
     * Looks only at the unrotated layout, so pos must be given in unrotated coordinates.
     */
    public static boolean stairSupport(BlockPos marker, int width, int target, BlockPos pos) {
        return layout(marker, width, target).protectedBlocks().contains(pos);
    }

    // Appends a breadth-first path from the last position to the target, staying inside the box.
    private static void connect(List<BlockPos> out, BlockPos target, Set<BlockPos> stair,
                                int left, int front, int width) {
        // A target on a stair piece is dropped, and the route continues from the current end.
        if (stair.contains(target)) return;
        BlockPos start = out.get(out.size() - 1);
        if (start.equals(target)) return;
        // Targets one block away are appended without a search.
        if (start.m_123333_(target) == 1) {
            out.add(target);
            return;
        }
        Map<BlockPos, BlockPos> parent = new HashMap<>();
        ArrayDeque<BlockPos> scan = new ArrayDeque<>();
        parent.put(start, start);
        scan.add(start);
        // Breadth-first search over horizontal neighbours at the start's height, limited to the
        // width-by-width box and kept off the stair set; it stops as soon as the target has a
        // parent.
        while (!scan.isEmpty() && !parent.containsKey(target)) {
            BlockPos pos = scan.removeFirst();
            for (Direction face : Direction.Plane.HORIZONTAL) {
                BlockPos next = pos.m_121945_(face);
                if (next.m_123341_() < left || next.m_123341_() >= left + width
                        || next.m_123343_() < front || next.m_123343_() >= front + width
                        || stair.contains(next) || parent.containsKey(next)) continue;
                parent.put(next, pos);
                scan.addLast(next);
            }
        }
        // An unreachable target adds nothing, so the next target is routed from the same end.
        if (!parent.containsKey(target)) return;
        List<BlockPos> route = new ArrayList<>();
        // Following parents back from the target collects the route without the start, which is
        // already last in the list; reversing it puts the route in walking order.
        for (BlockPos pos = target; !pos.equals(start); pos = parent.get(pos)) route.add(pos);
        Collections.reverse(route);
        out.addAll(route);
    }

    /**
     * The cell just north of the marker, turned like the layout.
     */
    static BlockPos landing(BlockPos marker, Rotation rotation) {
        return turn(marker, marker.m_7918_(0, 0, -1), rotation);
    }

    /**
     * An inclusive test of the shaft square at offsets -9..-1, turned like the layout; y is
     * ignored.
     */
    static boolean inShaft(BlockPos marker, Rotation rotation, BlockPos pos) {
        BlockPos a = turn(marker, marker.m_7918_(-9, 0, -9), rotation);
        BlockPos b = turn(marker, marker.m_7918_(-1, 0, -1), rotation);
        return pos.m_123341_() >= Math.min(a.m_123341_(), b.m_123341_()) && pos.m_123341_() <= Math.max(a.m_123341_(), b.m_123341_())
                && pos.m_123343_() >= Math.min(a.m_123343_(), b.m_123343_()) && pos.m_123343_() <= Math.max(a.m_123343_(), b.m_123343_());
    }
}
