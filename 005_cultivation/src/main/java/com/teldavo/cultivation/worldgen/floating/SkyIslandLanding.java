/*
 * Finds where a bridge meets an island and the walking route from the island's entry cell to that
 * point. Callers give sides in world terms, and localSide turns them back into the island's
 * unrotated side. localPort puts the port one block outside the middle of that edge. path builds
 * the route in local x/z, as a straight line for DANGONG or as a breadth-first search over a
 * walking ring plus spur lines for other kinds, then maps each cell to world x/z and a y in half
 * blocks.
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

/** Bridge ports and walking paths across sky islands. */
public final class SkyIslandLanding {
    private SkyIslandLanding() {}

    /**
     * Inverts the island's rotation. With CLOCKWISE_90, world EAST comes from local NORTH.
     * Vertical directions throw.
     */
    public static Direction localSide(CompoundTag island, Direction worldSide) {
        Rotation rotation = Rotation.valueOf(island.m_128461_("Rotation"));
        for (Direction side : Direction.Plane.HORIZONTAL) if (rotation.m_55954_(side) == worldSide) return side;
        throw new IllegalArgumentException("Not horizontal");
    }

    public static BlockPos localPort(SkyIslandKind kind, Direction side) {
        int x = kind.width / 2; int z = kind.length / 2;
        if (side == Direction.WEST) x = -1;
        if (side == Direction.EAST) x = kind.width;
        if (side == Direction.NORTH) z = -1;
        if (side == Direction.SOUTH) z = kind.length;
        // For example, SMALL_HOUSE WEST gives (-1, 19, 12).
        return new BlockPos(x, kind == SkyIslandKind.DANGONG ? 50 : kind.ground + 1, z);
    }

    public static BlockPos port(CompoundTag island, Direction side) {
        return SkyIslandKind.world(island, localPort(SkyIslandKind.kind(island), localSide(island, side)));
    }

    /** Walk from the island's entry to its port on {@code side}: Dangong goes straight west, other islands follow a ring.
     *  Heights are in half blocks. */
    public static List<BlockPos> path(CompoundTag island, Direction side) {
        SkyIslandKind k = SkyIslandKind.kind(island);
        BlockPos start = new BlockPos(k.entryX, k.ground + 1, k.entryZ);
        BlockPos end = localPort(k, localSide(island, side));
        List<BlockPos> local = k == SkyIslandKind.DANGONG ? original(start, end) : ring(k, start, end);
        return local.stream().map(p -> {
            // Local y is set to 0 so that only Origin's y reaches the world position. Rotation
            // leaves y unchanged.
            BlockPos world = SkyIslandKind.world(island, new BlockPos(p.m_123341_(), 0, p.m_123343_()));
            // The world y is doubled and added to the route's half-block height.
            return new BlockPos(world.m_123341_(), world.m_123342_() * 2 + p.m_123342_(), world.m_123343_());
        }).toList();
    }

    private static List<BlockPos> original(BlockPos start, BlockPos end) {
        List<BlockPos> result = new ArrayList<>();
        int length = Math.abs(end.m_123341_() - start.m_123341_());
        // Steps x down by one from the start, keeping z fixed, and moves y linearly in half
        // blocks. For DANGONG, the start (12, 49, 44) and the west port (-1, 50, 44) give 14 cells
        // rising from 98 to 100.
        for (int i = 0; i <= length; i++) result.add(new BlockPos(start.m_123341_() - i, start.m_123342_() * 2 + (int) Math.round((end.m_123342_() - start.m_123342_()) * 2.0 * i / length), start.m_123343_()));
        return result;
    }

    /**
     * Inclusive minX, maxX, minZ and maxZ of each kind's walking ring. DANGONG has no ring and
     * reaches the throwing default.
     */
    private static int[] rectangle(SkyIslandKind k) {
        return switch (k) {
            case MASTER -> new int[] {9, 41, 9, 38};
            case SMALL_HOUSE -> new int[] {5, 21, 5, 21};
            case MEDIUM_HOUSE -> new int[] {7, 25, 7, 23};
            case WAREHOUSE -> new int[] {8, 32, 8, 28};
            case PAVILION -> new int[] {5, 23, 6, 24};
            case REFINING -> new int[] {8, 26, 7, 25};
            case ALCHEMY -> new int[] {7, 25, 9, 27};
            case GATE -> new int[] {9, 23, 6, 44};
            case PROTECTION -> new int[] {5, 37, 6, 38};
            default -> throw new IllegalArgumentException(k.name());
        };
    }

    private static List<BlockPos> ring(SkyIslandKind k, BlockPos start, BlockPos end) {
        int[] rect = rectangle(k);
        Set<BlockPos> allowed = new HashSet<>();
        line(allowed, rect[0], rect[2], rect[1], rect[2]); line(allowed, rect[0], rect[3], rect[1], rect[3]);
        line(allowed, rect[0], rect[2], rect[0], rect[3]); line(allowed, rect[1], rect[2], rect[1], rect[3]);
        // The entry spur goes along x to the ring's min-x edge for gates, and along z to its min-z
        // edge for other kinds.
        line(allowed, k.entryX, k.entryZ, k == SkyIslandKind.GATE ? rect[0] : k.entryX, k == SkyIslandKind.GATE ? k.entryZ : rect[2]);
        // The port spur runs to the port's position clamped into the rectangle. A SMALL_HOUSE east
        // port at x 27 is joined along x down to 21.
        line(allowed, end.m_123341_(), end.m_123343_(), Math.max(rect[0], Math.min(rect[1], end.m_123341_())), Math.max(rect[2], Math.min(rect[3], end.m_123343_())));
        // The whole route gets the height (ground + 1) * 2 in half blocks.
        return search(allowed, new BlockPos(start.m_123341_(), 0, start.m_123343_()), new BlockPos(end.m_123341_(), 0, end.m_123343_()), (k.ground + 1) * 2);
    }

    /**
     * Adds both ends and an L-shaped run between them, moving along x first and then along z.
     */
    private static void line(Set<BlockPos> cells, int x, int z, int tx, int tz) {
        cells.add(new BlockPos(x, 0, z));
        while (x != tx || z != tz) { if (x != tx) x += Integer.signum(tx - x); else z += Integer.signum(tz - z); cells.add(new BlockPos(x, 0, z)); }
    }

    /**
     * Breadth-first search over the allowed cells, so the route is a shortest one in steps.
     * previous maps each reached cell to the cell it came from, with start mapped to itself, and
     * the loop stops once end is reached.
     */
    private static List<BlockPos> search(Set<BlockPos> allowed, BlockPos start, BlockPos end, int height) {
        Map<BlockPos, BlockPos> previous = new HashMap<>(); ArrayDeque<BlockPos> queue = new ArrayDeque<>();
        previous.put(start, start); queue.add(start);
        while (!queue.isEmpty() && !previous.containsKey(end)) {
            BlockPos at = queue.remove();
            for (Direction direction : Direction.Plane.HORIZONTAL) {
                BlockPos next = at.m_121945_(direction);
                if (allowed.contains(next) && previous.putIfAbsent(next, at) == null) queue.add(next);
            }
        }
        // Thrown when the ring and spurs do not link the entry to the port.
        if (!previous.containsKey(end)) throw new IllegalStateException("Disconnected island landing");
        // Walks back through previous from end to start, then reverses the list so the path runs
        // from entry to port.
        List<BlockPos> path = new ArrayList<>(); for (BlockPos at = end;; at = previous.get(at)) {
            path.add(new BlockPos(at.m_123341_(), height, at.m_123343_())); if (at.equals(start)) break;
        }
        Collections.reverse(path); return path;
    }
}
