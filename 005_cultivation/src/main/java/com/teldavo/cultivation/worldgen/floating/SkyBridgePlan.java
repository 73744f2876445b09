/*
 * Plans a tree of sky islands joined by bridges, kept as NBT tags: each island holds Kind,
 * Rotation and Origin, and each link holds the From and To island indices, Side, bridge kind,
 * rotation, origin, Path and Aprons. arrange places the first requested island and then attaches
 * each later one in turn, while gate attaches one gate island kept clear of a core position. An
 * attach shuffles the open sockets and bridge kinds, builds the child island span blocks out from
 * the parent's port, and keeps the first candidate that passes the bounds, spacing and path
 * checks. The island list and the link list change together: a link's To is the index its child
 * gets when it is appended.
 */
package com.teldavo.cultivation.worldgen.floating;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;

public final class SkyBridgePlan {
    private SkyBridgePlan() {}

    /**
     * An open attachment point, as an index into the island list and a world-space side of that
     * island.
     */
    private record Socket(int island, Direction side) {}

    /** Bridges every requested island into a tree; a protection island listed second is laid first, then From/To are swapped back to the caller's order. */
    public static ListTag arrange(List<CompoundTag> islands, RandomSource random, boolean levelIslands) {
        // The caller's list is copied and then refilled in place as the list of placed islands, so
        // the links returned index into that same list.
        List<CompoundTag> requested = new ArrayList<>(islands);
        islands.clear();
        // When the second requested island is PROTECTION, it is placed first so that the other
        // islands grow outward from it.
        boolean centre = requested.size() > 1 && SkyIslandKind.kind(requested.get(1)) == SkyIslandKind.PROTECTION;
        if (centre) Collections.swap(requested, 0, 1);
        islands.add(requested.get(0));
        ListTag links = new ListTag();
        for (int i = 1; i < requested.size(); i++) {
            // Null means some island found no valid socket, and islands then holds only the
            // islands placed before it.
            if (!attach(islands, links, SkyIslandKind.kind(requested.get(i)), random, levelIslands, null, 0)) return null;
        }
        if (centre) {
            Collections.swap(islands, 0, 1);
            // Only positions 0 and 1 were swapped, so each From or To below 2 is mapped by 1 -
            // index and higher indices stay the same. For example, From 0 To 2 becomes From 1 To
            // 2.
            for (Tag value : links) for (String key : new String[] {"From", "To"}) {
                CompoundTag link = (CompoundTag) value; int index = link.m_128451_(key);
                if (index < 2) link.m_128405_(key, 1 - index);
            }
        }
        return links;
    }

    /**
     * Attaches a gate island. fits keeps its bounds more than cell + 2 from core.
     */
    public static boolean gate(List<CompoundTag> islands, ListTag links, RandomSource random, boolean levelIslands, BlockPos core, int cell) {
        return attach(islands, links, SkyIslandKind.GATE, random, levelIslands, core, cell);
    }

    /**
     * Same as the public gate, but with orientGate set the candidate is also dropped unless its
     * local west faces core.
     */
    static boolean gate(List<CompoundTag> islands, ListTag links, RandomSource random, boolean levelIslands, BlockPos core, int cell, boolean orientGate) {
        return attach(islands, links, SkyIslandKind.GATE, random, levelIslands, core, cell, orientGate);
    }

    private static boolean attach(List<CompoundTag> islands, ListTag links, SkyIslandKind kind, RandomSource random, boolean levelIslands, BlockPos core, int cell) {
        return attach(islands, links, kind, random, levelIslands, core, cell, false);
    }

    private static boolean attach(List<CompoundTag> islands, ListTag links, SkyIslandKind kind, RandomSource random, boolean levelIslands, BlockPos core, int cell, boolean orientGate) {
        List<Socket> sockets = sockets(islands, links);
        // Fisher–Yates shuffle. Each swap draws from random, so a given seed gives the same order
        // of tries.
        for (int i = sockets.size() - 1; i > 0; i--) Collections.swap(sockets, i, random.m_188503_(i + 1));
        // Without a core, the sockets are stable-sorted by the squared distance of their island's
        // dock from the world origin, so islands near the origin are tried first and the shuffle
        // only orders equal distances.
        if (core == null) sockets.sort(Comparator.comparingDouble(socket -> SkyIslandKind.dock(islands.get(socket.island)).m_123331_(BlockPos.f_121853_)));
        for (Socket socket : sockets) {
            List<SkyBridgeKind> options = new ArrayList<>(List.of(SkyBridgeKind.values()));
            for (int i = options.size() - 1; i > 0; i--) Collections.swap(options, i, random.m_188503_(i + 1));
            for (SkyBridgeKind bridge : options) {
                int sign = random.m_188499_() ? 1 : -1;
                // Both candidate rises are level; the sign draw still advances the random sequence.
                for (int rise : new int[] {0 * sign, -0 * sign}) {
                    CompoundTag child = child(islands.get(socket.island), socket.side, kind, bridge.span, rise);
                    if (orientGate && !SkyGateOrientation.facesSect(child, core)) continue;
                    if (!fits(child, islands, core, cell) || intersectsBridge(child, links)) continue;
                    // islands.size() is the index the child will have once it is added on the next
                    // line.
                    CompoundTag link = link(islands.get(socket.island), child, socket, islands.size(), bridge, rise);
                    // The child and its link are added together, and only after clear passes, so
                    // every To refers to an island that exists.
                    if (clear(link, links, islands, socket.island)) { islands.add(child); links.add(link); return true; }
                }
            }
        }
        // Every socket, bridge kind and rise failed, and nothing was added.
        return false;
    }

    /**
     * Lists the unused sides of each island, in island-index order. A side counts as used if a
     * link leaves island i on it, or arrives at island i on the opposite of the link's Side. For
     * example, From 0 To 3 Side EAST uses EAST of island 0 and WEST of island 3.
     */
    private static List<Socket> sockets(List<CompoundTag> islands, ListTag links) {
        List<Socket> result = new ArrayList<>();
        for (int i = 0; i < islands.size(); i++) for (Direction side : Direction.Plane.HORIZONTAL) {
            CompoundTag island = islands.get(i);
            // Dangong only takes a bridge on its local west side.
            if (SkyIslandKind.kind(island) == SkyIslandKind.DANGONG && SkyIslandLanding.localSide(island, side) != Direction.WEST) continue;
            boolean used = false;
            for (Tag value : links) {
                CompoundTag link = (CompoundTag) value;
                if (link.m_128451_("From") == i && link.m_128461_("Side").equals(side.name())) used = true;
                if (link.m_128451_("To") == i && link.m_128461_("Side").equals(side.m_122424_().name())) used = true;
            }
            if (!used) result.add(new Socket(i, side));
        }
        return result;
    }

    private static CompoundTag child(CompoundTag parent, Direction side, SkyIslandKind kind, int span, int rise) {
        Direction authored = kind == SkyIslandKind.GATE ? Direction.WEST : Direction.NORTH;
        Rotation rotation = Rotation.NONE;
        // The chosen rotation turns the authored facing side (west for gates, north otherwise)
        // toward the parent. For example, side EAST needs NORTH mapped to WEST, which is
        // COUNTERCLOCKWISE_90.
        for (Rotation value : Rotation.values()) if (value.m_55954_(authored) == side.m_122424_()) rotation = value;
        // Shift the child so its facing port lies span blocks out from the parent's port.
        CompoundTag child = kind.at(0, 0, 0, rotation);
        // The target is the parent's port moved span blocks along side and raised by rise.
        BlockPos target = SkyIslandLanding.port(parent, side).m_5484_(side, span).m_6630_(rise);
        BlockPos offset = target.m_121996_(SkyIslandLanding.port(child, side.m_122424_()));
        // Moving Origin moves every point derived through SkyIslandKind.world by the same offset.
        child.m_128356_("Origin", BlockPos.m_122022_(child.m_128454_("Origin")).m_121955_(offset).m_121878_());
        return child;
    }

    private static boolean fits(CompoundTag candidate, List<CompoundTag> islands, BlockPos core, int cell) {
        BoundingBox box = SkyIslandKind.bounds(candidate);
        // Each x and z extent of the box must lie within 410 blocks of the world origin on both
        // axes.
        if (Math.max(Math.max(Math.abs(box.m_162395_()), Math.abs(box.m_162399_())), Math.max(Math.abs(box.m_162398_()), Math.abs(box.m_162401_()))) > 410) return false;
        if (core != null && SkySectPlan.minDistance(core, box) <= cell + 2) return false;
        // Rejects the candidate if its x/z footprint, widened by 10 blocks, overlaps any placed
        // island; height is ignored. An island with maxX 100 forces a candidate east of it to have
        // minX ≥ 111.
        return islands.stream().map(SkyIslandKind::bounds).noneMatch(b -> box.m_162399_() + 10 >= b.m_162395_() && box.m_162395_() - 10 <= b.m_162399_()
                && box.m_162401_() + 10 >= b.m_162398_() && box.m_162398_() - 10 <= b.m_162401_());
    }

    /** True if any existing bridge path passes within 4 blocks of the island's footprint. */
    private static boolean intersectsBridge(CompoundTag island, ListTag links) {
        BoundingBox box = SkyIslandKind.bounds(island);
        for (Tag value : links) for (BlockPos point : SkyBridgeKind.path((CompoundTag) value))
            if (point.m_123341_() >= box.m_162395_() - 4 && point.m_123341_() <= box.m_162399_() + 4
                    && point.m_123343_() >= box.m_162398_() - 4 && point.m_123343_() <= box.m_162401_() + 4) return true;
        return false;
    }

    private static CompoundTag link(CompoundTag parent, CompoundTag child, Socket socket, int target, SkyBridgeKind bridge, int rise) {
        // A level or rising bridge (rise ≥ 0) is laid from the parent along side. A falling one
        // runs the opposite way.
        Direction direction = rise >= 0 ? socket.side : socket.side.m_122424_();
        // A falling bridge is laid from the child's port instead of the parent's.
        BlockPos start = SkyIslandLanding.port(rise >= 0 ? parent : child, direction);
        Rotation rotation = Rotation.NONE;
        // Picks the rotation that turns the template's south toward the laying direction.
        for (Rotation value : Rotation.values()) if (value.m_55954_(Direction.SOUTH) == direction) rotation = value;
        // Subtracting the rotated local cell (3, startHeight, 0) puts that template cell on the
        // start port.
        BlockPos origin = start.m_121996_(StructureTemplate.m_74593_(
                new BlockPos(3, bridge.startHeight, 0),
                Mirror.NONE, rotation, BlockPos.f_121853_));

        CompoundTag link = new CompoundTag();
        // Side records the parent's side. The child's matching side is its opposite, which is how
        // sockets reads it.
        link.m_128405_("From", socket.island); link.m_128405_("To", target); link.m_128359_("Side", socket.side.name());
        link.m_128359_("BridgeKind", bridge.name()); link.m_128359_("BridgeRotation", rotation.name());
        link.m_128356_("BridgeOrigin", origin.m_121878_());
        List<BlockPos> parentPath = SkyIslandLanding.path(parent, socket.side);
        List<BlockPos> childPath = new ArrayList<>(SkyIslandLanding.path(child, socket.side.m_122424_())); Collections.reverse(childPath);
        List<BlockPos> middle = SkyBridgeKind.path(link); if (rise < 0) Collections.reverse(middle);
        // The path runs from the parent's entry walk, through the bridge (reversed for falling
        // bridges so it still runs from parent to child), to the child's walk reversed toward its
        // entry. The first point of the second and third segments is dropped where each one joins
        // the segment before it.
        List<BlockPos> path = new ArrayList<>(parentPath); path.addAll(middle.subList(1, middle.size())); path.addAll(childPath.subList(1, childPath.size()));
        link.m_128388_("Path", path.stream().mapToLong(BlockPos::m_121878_).toArray());
        // Aprons holds only the on-island walks, without the span itself.
        List<BlockPos> aprons = new ArrayList<>(parentPath); aprons.addAll(childPath);
        link.m_128388_("Aprons", aprons.stream().mapToLong(BlockPos::m_121878_).toArray());
        return link;
    }

    /**
     * Turns each bridge's eight local box corners (x 0 or 7, y 0 or height, z 0 or span + 1) into
     * world positions and takes the farthest one from core. The result is rounded up and padded by
     * 4, so a farthest corner at 100.2 gives 105 and an empty list gives 4.
     */
    public static int coverRadius(BlockPos core, ListTag links) {
        double radius = 0;
        for (Tag value : links) {
            CompoundTag link = (CompoundTag) value; SkyBridgeKind kind = SkyBridgeKind.kind(link);
            for (int x : new int[] {0, 7}) for (int y : new int[] {0, kind.height}) for (int z : new int[] {0, kind.span + 1}) radius = Math.max(radius, Math.sqrt(core.m_123331_(SkyBridgeKind.world(link, new BlockPos(x, y, z)))));
        }
        return (int) Math.ceil(radius) + 4;
    }

    /**
     * Rejects the link if any of its points comes within 4 blocks, on x and z, of a non-parent
     * island's bounds, or lies less than 7 blocks from a point of an existing bridge on both axes.
     */
    private static boolean clear(CompoundTag link, ListTag existing, List<CompoundTag> islands, int parent) {
        for (BlockPos p : SkyBridgeKind.path(link)) {
            // The parent is skipped. The child is not in the list yet, so neither end island is
            // tested here.
            for (int i = 0; i < islands.size(); i++) if (i != parent) {
                BoundingBox b = SkyIslandKind.bounds(islands.get(i));
                if (p.m_123341_() >= b.m_162395_() - 4 && p.m_123341_() <= b.m_162399_() + 4 && p.m_123343_() >= b.m_162398_() - 4 && p.m_123343_() <= b.m_162401_() + 4) return false;
            }
            for (Tag value : existing) for (BlockPos other : SkyBridgeKind.path((CompoundTag) value))
                if (Math.abs(p.m_123341_() - other.m_123341_()) < 7 && Math.abs(p.m_123343_() - other.m_123343_()) < 7) return false;
        }
        return true;
    }
}
