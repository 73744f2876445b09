/*
 * Finds docking points on a chosen world side of an island and walking paths from its entry to
 * them. localSide undoes the island's rotation to find the unrotated side. localPort places a
 * point just outside the footprint on that side. port and path then map local points to world
 * through SkyIslandKind.world. DANGONG gets a straight sloped line, while other kinds get a
 * breadth-first search over a fixed rectangular walkway plus spurs to the entry and the port.
 */
package com.teldavo.cultivation.worldgen.floating;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.Rotation;

public final class SkyIslandLanding {
    private SkyIslandLanding() {}

    /**
     * Tries each of the four local sides and returns the one this rotation turns into worldSide;
     * with CLOCKWISE_90, EAST maps back to NORTH. UP or DOWN match nothing and throw.
     */
    public static Direction localSide(CompoundTag island, Direction worldSide) {
        Rotation rotation = Rotation.valueOf(island.m_128461_("Rotation"));
        for (Direction local : Direction.Plane.HORIZONTAL) {
            if (rotation.m_55954_(local) == worldSide) return local;
        }
        throw new IllegalArgumentException("Not horizontal");
    }

    /**
     * One block past the chosen edge, centred on the other axis; SMALL_HOUSE on SOUTH gives (13,
     * 19, 25).
     */
    public static BlockPos localPort(SkyIslandKind kind, Direction side) {
        int x = kind.width / 2, z = kind.length / 2;
        if (side == Direction.WEST) x = -1;
        if (side == Direction.EAST) x = kind.width;
        if (side == Direction.NORTH) z = -1;
        if (side == Direction.SOUTH) z = kind.length;
        return new BlockPos(x, kind == SkyIslandKind.DANGONG ? 50 : kind.ground + 1, z);
    }

    public static BlockPos port(CompoundTag island, Direction worldSide) {
        return SkyIslandKind.world(island, localPort(SkyIslandKind.kind(island), localSide(island, worldSide)));
    }

    /** 返回世界坐标路径（Y 为两倍精度）；大殿岛沿原桥直线，其余岛在矩形环上寻路。 */
    public static List<BlockPos> path(CompoundTag island, Direction worldSide) {
        SkyIslandKind kind = SkyIslandKind.kind(island);
        // Start and end are both local, unrotated coordinates.
        BlockPos start = new BlockPos(kind.entryX, kind.ground + 1, kind.entryZ);
        BlockPos end = localPort(kind, localSide(island, worldSide));
        List<BlockPos> local = kind == SkyIslandKind.DANGONG ? original(start, end) : ring(kind, start, end);
        // Only X and Z are rotated. Y stays out of world() because rotation leaves it unchanged,
        // so o's Y is the origin's Y. That Y is doubled and added to the already doubled local
        // path height.
        return local.stream().map(p -> {
            BlockPos o = SkyIslandKind.world(island, new BlockPos(p.m_123341_(), 0, p.m_123343_()));
            return new BlockPos(o.m_123341_(), o.m_123342_() * 2 + p.m_123342_(), o.m_123343_());
        }).toList();
    }

    /**
     * Walks toward smaller X one block per step and interpolates Y in doubled units. DANGONG on
     * WEST runs from x 12 to -1, which is 13 steps, with Y rising from 98 to 100; step 6 gives 98
     * + round(12 / 13) = 99.
     */
    private static List<BlockPos> original(BlockPos start, BlockPos end) {
        List<BlockPos> result = new ArrayList<>();
        int length = Math.abs(end.m_123341_() - start.m_123341_());
        for (int i = 0; i <= length; i++) {
            result.add(new BlockPos(start.m_123341_() - i,
                    start.m_123342_() * 2 + (int) Math.round((end.m_123342_() - start.m_123342_()) * 2.0D * i / length),
                    start.m_123343_()));
        }
        return result;
    }

    /**
     * Walkway ring per kind as {minX, maxX, minZ, maxZ}. DANGONG has no entry; it never reaches
     * here because path sends it to original().
     */
    private static int[] rectangle(SkyIslandKind kind) {
        return switch (kind) {
            case MASTER -> new int[]{9, 41, 9, 38};
            case SMALL_HOUSE -> new int[]{5, 21, 5, 21};
            case MEDIUM_HOUSE -> new int[]{7, 25, 7, 23};
            case WAREHOUSE -> new int[]{8, 32, 8, 28};
            case PAVILION -> new int[]{5, 23, 6, 24};
            case REFINING -> new int[]{8, 26, 7, 25};
            case ALCHEMY -> new int[]{7, 25, 9, 27};
            case GATE -> new int[]{9, 23, 6, 44};
            case GARDEN, MINE, PROTECTION -> new int[]{5, 37, 6, 38};
            default -> throw new IllegalArgumentException(kind.name());
        };
    }

    /**
     * The allowed cells are the ring's four edges and a spur from the entry to the ring (GATE
     * turns to minX along its entry row, others go to minZ). A second spur runs from the port to
     * the port clamped onto the ring. For SMALL_HOUSE on SOUTH, the port (13, 25) clamps to (13,
     * 21).
     */
    private static List<BlockPos> ring(SkyIslandKind kind, BlockPos start, BlockPos end) {
        int[] r = rectangle(kind);
        Set<BlockPos> allowed = new HashSet<>();
        line(allowed, r[0], r[2], r[1], r[2]); line(allowed, r[0], r[3], r[1], r[3]);
        line(allowed, r[0], r[2], r[0], r[3]); line(allowed, r[1], r[2], r[1], r[3]);
        line(allowed, kind.entryX, kind.entryZ, kind == SkyIslandKind.GATE ? r[0] : kind.entryX,
                kind == SkyIslandKind.GATE ? kind.entryZ : r[2]);
        line(allowed, end.m_123341_(), end.m_123343_(), Math.max(r[0], Math.min(r[1], end.m_123341_())),
                Math.max(r[2], Math.min(r[3], end.m_123343_())));
        return search(allowed, new BlockPos(start.m_123341_(), 0, start.m_123343_()),
                new BlockPos(end.m_123341_(), 0, end.m_123343_()), (kind.ground + 1) * 2);
    }

    /**
     * Moves along X fully and then along Z, giving an L shape; both ends are included, and equal
     * ends add a single cell.
     */
    private static void line(Set<BlockPos> cells, int x, int z, int tx, int tz) {
        cells.add(new BlockPos(x, 0, z));
        while (x != tx || z != tz) {
            if (x != tx) x += Integer.signum(tx - x); else z += Integer.signum(tz - z);
            cells.add(new BlockPos(x, 0, z));
        }
    }

    /**
     * Breadth-first search over four neighbours. previous doubles as the visited set, and its
     * start maps to itself, so the first path found to end has the fewest steps. The start need
     * not be allowed, because it is seeded directly.
     */
    private static List<BlockPos> search(Set<BlockPos> allowed, BlockPos start, BlockPos end, int yBase) {
        Map<BlockPos, BlockPos> previous = new HashMap<>();
        ArrayDeque<BlockPos> queue = new ArrayDeque<>();
        previous.put(start, start); queue.add(start);
        while (!queue.isEmpty() && !previous.containsKey(end)) {
            BlockPos at = queue.remove();
            for (Direction direction : Direction.Plane.HORIZONTAL) {
                BlockPos next = at.m_121945_(direction);
                if (allowed.contains(next) && !previous.containsKey(next)) { previous.put(next, at); queue.add(next); }
            }
        }
        if (!previous.containsKey(end)) throw new IllegalStateException("Disconnected island landing");
        List<BlockPos> path = new ArrayList<>();
        // Walks back through previous from end to start, then reverses; every point gets the same
        // flat Y.
        for (BlockPos at = end;; at = previous.get(at)) {
            path.add(new BlockPos(at.m_123341_(), yBase, at.m_123343_()));
            if (at.equals(start)) break;
        }
        Collections.reverse(path);
        return path;
    }
}
