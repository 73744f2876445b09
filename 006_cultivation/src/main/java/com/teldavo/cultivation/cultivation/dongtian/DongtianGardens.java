/*
 * Loads sixteen garden templates from bundled NBT resources, checks them, turns a seed into a
 * layout of placed pieces joined by road cells, and expands that layout into a map of block
 * states. A caller derives a seed with seed, passes it to plan, and hands the resulting Plan to
 * compile. Templates load once, on the first call to assets(), and every Placement reads its
 * template from there. Placement.save and Placement.load write and read a piece's id, centre and
 * rotation.
 */
package com.teldavo.cultivation.cultivation.dongtian;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.Tag;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockState;

/** Immutable garden assets and deterministic route planning. */
public final class DongtianGardens {
    public static final int VERSION = 1;
    /**
     * Highest y a template's top layer may reach after placement; loadAssets rejects any template
     * that would pass it.
     */
    public static final int MAX_Y = 116;
    /**
     * Layer where road surfaces and each template's Ground layer are placed.
     */
    public static final int GROUND = 97;
    /**
     * Cap on road cells in a finished plan; a larger plan fails and plan retries with another
     * seed.
     */
    public static final int MAX_ROADS = 4_096;
    public static final List<String> IDS = List.of(
            "lotus_pond", "spring_rock_pond", "stepping_pond", "reed_pool",
            "pavilion_court", "pavilion_water_court", "meditation_circle", "moss_rockery",
            "flower_terrace", "bamboo_grove", "pine_rest", "flower_arch",
            "lantern_walk", "winding_walk", "stream_bridge", "tea_court");

    public record Cell(BlockPos pos, BlockState state) {
    }

    /**
     * Cells hold positions relative to the template centre, with y = 0 on the template's Ground
     * layer.
     */
    public record Asset(String id, int width, int height, int length, List<Cell> cells) {
    }

    public record Placement(String id, int x, int z, int rotation) {
        public Asset asset() {
            return assets().get(id);
        }

        /**
         * Half-extent along world x: an odd rotation swaps width and length, so width 9, length
         * 15, rotation 1 gives rx = 7 and rz = 4.
         */
        public int rx() {
            return (rotation % 2 == 0 ? asset().width() : asset().length()) / 2;
        }

        public int rz() {
            return (rotation % 2 == 0 ? asset().length() : asset().width()) / 2;
        }

        /**
         * Box test using the half-extents widened by margin on every side.
         */
        public boolean contains(int px, int pz, int margin) {
            return Math.abs(px - x) <= rx() + margin && Math.abs(pz - z) <= rz() + margin;
        }

        /**
         * Road start two blocks past the piece's local +z half-length, turned with the piece:
         * length 15 gives local (0, 9), which rotation 1 maps to (-9, 0). With the margin of 1
         * that route uses, this cell lies outside the piece's own box.
         */
        public BlockPos entry() {
            return rotate(0, asset().length() / 2 + 2, rotation).m_7918_(x, GROUND, z);
        }

        public CompoundTag save() {
            CompoundTag n = new CompoundTag();
            n.m_128359_("Id", id);
            n.m_128405_("X", x);
            n.m_128405_("Z", z);
            n.m_128405_("Rotation", rotation);
            return n;
        }

        /**
         * Rejects unknown ids, centres beyond ±105 and rotations outside 0 to 3.
         */
        public static Placement load(CompoundTag n) {
            Placement p = new Placement(n.m_128461_("Id"), n.m_128451_("X"), n.m_128451_("Z"), n.m_128451_("Rotation"));
            if (!IDS.contains(p.id) || Math.abs(p.x) > 105 || Math.abs(p.z) > 105
                    || p.rotation < 0 || p.rotation > 3) {
                throw new IllegalStateException("Invalid garden placement");
            }
            return p;
        }
    }

    public record Plan(List<Placement> pieces, List<BlockPos> roads) {
    }

    /**
     * Holder class, so VALUE is built when assets() first runs; if loading throws, that first call
     * fails through class initialisation.
     */
    private static final class Assets {
        static final Map<String, Asset> VALUE = loadAssets();
    }

    public static Map<String, Asset> assets() {
        return Assets.VALUE;
    }

    private DongtianGardens() {
    }

    /**
     * Quarter turns about the origin: r = 1 maps (2, 5) to (-5, 2). Any r other than 1, 2 or 3
     * leaves the point as it is.
     */
    public static BlockPos rotate(int x, int z, int r) {
        return switch (r) {
            case 1 -> new BlockPos(-z, 0, x);
            case 2 -> new BlockPos(-x, 0, -z);
            case 3 -> new BlockPos(z, 0, -x);
            default -> new BlockPos(x, 0, z);
        };
    }

    private static Map<String, Asset> loadAssets() {
        LinkedHashMap<String, Asset> result = new LinkedHashMap<>();
        for (String id : IDS) {
            try (InputStream in = DongtianGardens.class.getResourceAsStream(
                    "/data/teldavo_cultivation/structures/dongtian_garden/" + id + ".nbt")) {
                if (in == null) {
                    throw new IOException("Missing garden " + id);
                }
                CompoundTag n = NbtIo.m_128939_(in);
                // 3 = int tag, 10 = compound tag
                ListTag size = n.m_128437_("size", 3);
                int w = size.m_128763_(0);
                int h = size.m_128763_(1);
                int l = size.m_128763_(2);
                int ground = n.m_128451_("Ground");
                // Ground must be 3, and the top layer must stay within MAX_Y: h = 24 puts it at 24
                // - 3 - 1 + 97 = 117, which fails, so 23 is the tallest accepted height.
                if (w < 1 || w > 31 || l < 1 || l > 31 || h < 1 || h > 24
                        || ground != 3 || h - ground - 1 + GROUND > MAX_Y
                        || !n.m_128437_("entities", 10).isEmpty()) {
                    throw new IOException("Invalid garden dimensions/entities");
                }
                ListTag palette = n.m_128437_("palette", 10);
                BlockState[] states = new BlockState[palette.size()];
                for (int i = 0; i < states.length; i++) {
                    CompoundTag state = palette.m_128728_(i);
                    // Only palette entries whose names start with "minecraft:" are accepted.
                    if (!state.m_128461_("Name").startsWith("minecraft:")) {
                        throw new IOException("Non-vanilla garden block");
                    }
                    states[i] = NbtUtils.m_247651_(BuiltInRegistries.f_256975_.m_255303_(), state);
                }

                ArrayList<Cell> cells = new ArrayList<>();
                ListTag rows = n.m_128437_("blocks", 10);
                if (rows.size() > 24_000) {
                    throw new IOException("Garden exceeds block bound");
                }
                for (Tag raw : rows) {
                    CompoundTag b = (CompoundTag) raw;
                    ListTag pos = b.m_128437_("pos", 3);
                    int x = pos.m_128763_(0);
                    int y = pos.m_128763_(1);
                    int z = pos.m_128763_(2);
                    int state = b.m_128451_("state");
                    // Rejects blocks that carry their own nbt, positions outside the size box, and
                    // palette indexes that are out of range.
                    if (b.m_128441_("nbt") || x < 0 || x >= w || y < 0 || y >= h
                            || z < 0 || z >= l || state < 0 || state >= states.length) {
                        throw new IOException("Invalid garden block");
                    }
                    // Centres on x and z and moves y so the Ground layer is 0: with w = 9, x runs
                    // 0..8 and becomes -4..4.
                    cells.add(new Cell(new BlockPos(x - w / 2, y - ground, z - l / 2), states[state]));
                }
                result.put(id, new Asset(id, w, h, l, List.copyOf(cells)));
            } catch (IOException e) {
                throw new IllegalStateException("Cannot load garden " + id, e);
            }
        }
        return Collections.unmodifiableMap(result);
    }

    /**
     * Folds the world seed and both halves of the owner UUID together, so each owner gets a
     * different but repeatable seed in the same world.
     */
    public static long seed(UUID owner, long worldSeed) {
        return worldSeed
                ^ Long.rotateLeft(owner.getMostSignificantBits(), 21)
                ^ owner.getLeastSignificantBits()
                ^ 0x531dc79f231aL;
    }

    /**
     * Attempt 0 uses the seed unchanged, and later attempts add a fixed multiple of the attempt
     * number, which wraps in long arithmetic. After eight failures the last failure is rethrown.
     */
    public static Plan plan(long seed) {
        IllegalStateException last = null;
        for (int attempt = 0; attempt < 8; attempt++) {
            try {
                return planOnce(seed + attempt * -7_046_029_254_386_353_131L);
            } catch (IllegalStateException failed) {
                last = failed;
            }
        }
        throw last;
    }

    /**
     * The plan depends only on the seed and on what DongtianTerrain returns, because every random
     * draw happens in a fixed order.
     */
    private static Plan planOnce(long seed) {
        Random r = new Random(seed);
        ArrayList<String> order = new ArrayList<>();
        // Picks two of the four pools, one of the two pavilion courts, the bridge and one of the
        // two walks. That makes five fixed picks, and five to eight more come from the eleven ids
        // left.
        ArrayList<String> water = new ArrayList<>(IDS.subList(0, 4));
        Collections.shuffle(water, r);
        order.addAll(water.subList(0, 2));
        order.add(IDS.get(4 + r.nextInt(2)));
        order.add("stream_bridge");
        order.add(IDS.get(12 + r.nextInt(2)));
        ArrayList<String> remaining = new ArrayList<>(IDS);
        remaining.removeAll(order);
        Collections.shuffle(remaining, r);
        int count = 10 + r.nextInt(4);
        order.addAll(remaining.subList(0, count - order.size()));

        ArrayList<Placement> pieces = new ArrayList<>();
        LinkedHashSet<BlockPos> roads = new LinkedHashSet<>();
        // Starting road cell, just outside the central square that route never enters, so the
        // first piece links to this point.
        roads.add(new BlockPos(0, GROUND, 13));
        for (String id : order) {
            boolean placed = false;
            for (int attempt = 0; attempt < 160; attempt++) {
                // Candidate centres lie in -79..79 on each axis.
                Placement p = new Placement(id, r.nextInt(159) - 79,
                        r.nextInt(159) - 79,
                        r.nextInt(4));
                if (!site(p, pieces, roads)) {
                    continue;
                }
                // The piece is added before routing so its own box blocks the search; if no route
                // is found, it is removed.
                pieces.add(p);
                List<BlockPos> route = route(p.entry(), pieces, roads);
                if (route != null) {
                    roads.addAll(route);
                    placed = true;
                    break;
                }
                pieces.remove(pieces.size() - 1);
            }
            if (!placed) {
                throw new IllegalStateException("No supported connected garden site: " + id + " seed=" + seed);
            }
        }
        if (roads.size() > MAX_ROADS) {
            throw new IllegalStateException("Garden route limit");
        }
        return new Plan(List.copyOf(pieces), List.copyOf(roads));
    }

    /**
     * Rejects a site near the centre, within 5 blocks of another piece, within 3 blocks of any
     * road, or over a footprint (plus a one-block ring) whose DongtianTerrain.top leaves 94..97 or
     * where m_60795_ holds at any y from 90 to 93.
     */
    private static boolean site(Placement p, List<Placement> pieces, Set<BlockPos> roads) {
        if (Math.abs(p.x) <= p.rx() + 14
                && Math.abs(p.z) <= p.rz() + 14) {
            return false;
        }
        for (Placement q : pieces) {
            if (Math.abs(p.x - q.x) <= p.rx() + q.rx() + 5
                    && Math.abs(p.z - q.z) <= p.rz() + q.rz() + 5) {
                return false;
            }
        }
        for (BlockPos road : roads) {
            if (p.contains(road.m_123341_(), road.m_123343_(), 3)) {
                return false;
            }
        }
        for (int x = p.x - p.rx() - 1; x <= p.x + p.rx() + 1; x++) {
            for (int z = p.z - p.rz() - 1; z <= p.z + p.rz() + 1; z++) {
                int top = DongtianTerrain.top(x, z);
                if (top < 94 || top > GROUND) {
                    return false;
                }
                for (int y = 90; y <= 93; y++) {
                    if (DongtianTerrain.state(x, y, z).m_60795_()) {
                        return false;
                    }
                }
            }
        }
        return true;
    }

    /**
     * distance counts steps from the route start.
     */
    private record Node(int x, int z, int distance) {
    }

    /**
     * Breadth-first search over a 211×211 grid covering -105..105 on x and z, stopping at the
     * first road cell it reaches. It returns null if no road lies within 220 steps.
     */
    private static List<BlockPos> route(BlockPos start, List<Placement> pieces, Set<BlockPos> roads) {
        final int side = 211;
        int[] parent = new int[side * side];
        // -2 marks a cell not yet seen, and -1 marks the start.
        Arrays.fill(parent, -2);
        ArrayDeque<Node> queue = new ArrayDeque<>();
        // Cell (x, z) maps to (z + 105) * 211 + x + 105; (0, 13) becomes 118 * 211 + 105 = 25003.
        int first = (start.m_123343_() + 105) * side
                + start.m_123341_() + 105;
        if (first < 0 || first >= parent.length) {
            return null;
        }
        queue.add(new Node(start.m_123341_(), start.m_123343_(), 0));
        parent[first] = -1;
        int last = -1;
        while (!queue.isEmpty()) {
            Node p = queue.removeFirst();
            int idx = (p.z + 105) * side + p.x + 105;
            // A start cell that is already a road gives a one-cell route.
            if (roads.contains(new BlockPos(p.x, GROUND, p.z))) {
                last = idx;
                break;
            }
            if (p.distance >= 220) {
                continue;
            }
            for (int dir = 0; dir < 4; dir++) {
                int x = p.x + (dir == 0 ? 1 : dir == 1 ? -1 : 0);
                int z = p.z + (dir == 2 ? 1 : dir == 3 ? -1 : 0);
                // The ±103 bound keeps the 3×3 road brush in compile inside the grid, and the
                // inner check keeps paths out of the central 25×25 square.
                if (Math.abs(x) > 103
                        || Math.abs(z) > 103
                        || Math.max(Math.abs(x), Math.abs(z)) < 13) {
                    continue;
                }
                int next = (z + 105) * side + x + 105;
                if (parent[next] != -2) {
                    continue;
                }
                boolean blocked = false;
                for (Placement piece : pieces) {
                    if (piece.contains(x, z, 1)) {
                        blocked = true;
                        break;
                    }
                }
                if (blocked) {
                    continue;
                }
                // Tests the same 3×3 footprint that compile paves, requiring DongtianTerrain.top
                // within 93..97.
                for (int dx = -1; dx <= 1 && !blocked; dx++) {
                    for (int dz = -1; dz <= 1; dz++) {
                        if (DongtianTerrain.top(x + dx, z + dz) < 93
                                || DongtianTerrain.top(x + dx, z + dz) > GROUND) {
                            blocked = true;
                            break;
                        }
                    }
                }
                if (blocked) {
                    continue;
                }
                parent[next] = idx;
                queue.addLast(new Node(x, z, p.distance + 1));
            }
        }
        if (last < 0) {
            return null;
        }
        ArrayList<BlockPos> result = new ArrayList<>();
        // Follows parents from the reached road back to the start, so the list runs road-first.
        // The reached road cell is already in the set, and the caller's addAll skips it.
        for (int at = last; at >= 0; at = parent[at]) {
            result.add(new BlockPos(at % side - 105, GROUND,
                    at / side - 105));
        }
        return result;
    }

    /**
     * Maps each position, keyed by the long from BlockPos.m_121882_, to a block state. Piece cells
     * are written after roads, so they replace road blocks where the two overlap.
     */
    public static Map<Long, BlockState> compile(Plan plan) {
        HashMap<Long, BlockState> out = new HashMap<>();
        for (BlockPos p : plan.roads()) {
            for (int dx = -1; dx <= 1; dx++) {
                for (int dz = -1; dz <= 1; dz++) {
                    int x = p.m_123341_() + dx;
                    int z = p.m_123343_() + dz;
                    // Columns within the central 25×25 square are left untouched.
                    if (Math.max(Math.abs(x), Math.abs(z)) <= 12) {
                        continue;
                    }
                    for (int y = GROUND - 4; y < GROUND; y++) {
                        out.put(BlockPos.m_121882_(x, y, z), Blocks.f_50493_.m_49966_());
                    }
                    // Along a row of fixed z, 31 * x modulo 8 runs through every residue, so one x
                    // in every eight consecutive gets the first block kind. For example, (1, 1)
                    // gives 48 & 7 = 0.
                    out.put(BlockPos.m_121882_(x, GROUND, z),
                            (((x * 31 + z * 17) & 7) == 0 ? Blocks.f_50079_
                                    : Blocks.f_50334_).m_49966_());
                    for (int y = GROUND + 1; y <= GROUND + 3; y++) {
                        out.put(BlockPos.m_121882_(x, y, z), Blocks.f_50016_.m_49966_());
                    }
                }
            }
        }
        for (Placement p : plan.pieces()) {
            // The placement's rotation number selects the Rotation constant with that ordinal, so
            // block states turn together with their positions.
            Rotation rot = Rotation.values()[p.rotation];
            for (Cell c : p.asset().cells()) {
                BlockPos pos = rotate(c.pos.m_123341_(), c.pos.m_123343_(), p.rotation)
                        .m_7918_(p.x, GROUND + c.pos.m_123342_(), p.z);
                out.put(pos.m_121878_(), c.state.m_60717_(rot));
            }
        }
        return out;
    }
}
