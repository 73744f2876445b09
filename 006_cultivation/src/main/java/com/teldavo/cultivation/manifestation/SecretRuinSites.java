/*
 * Turns ruin layouts into placeable sites: weather damages a plan and brings its containers to
 * height 1, darkPalette swaps its block types, and fit reads SecretGeometry columns to find a root
 * where the rotated footprint lies in a dry, tall, fairly level cavern. treasure chains them: it
 * builds the compact -1 layout with two extra containers, weathers and optionally recolours it,
 * then tries points around the cell until fit succeeds. Sites are cached by seed and slot in a
 * shared map capped at 128 entries and emptied by clearCache.
 */
package com.teldavo.cultivation.manifestation;

import com.teldavo.cultivation.realmgate.RealmGateRuinPlan;
import com.teldavo.cultivation.worldgen.mojie.MojieContent;

import java.util.ArrayDeque;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.BarrelBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/** Weathered ruin plans and cached treasure shrine sites for secret cells. */
public final class SecretRuinSites {
    private SecretRuinSites() {}

    public record Plan(Map<BlockPos, BlockState> blocks, Set<BlockPos> boxes) {}
    /**
     * turn is the rotation index given to RealmGateRuinPlan.rotate; prize is a local position
     * inside the plan.
     */
    public record Site(BlockPos root, Plan plan, int turn, BlockPos prize) {}

    /** Corrupted ruins keep their layout but take the mojie block palette. */
    public static Plan darkPalette(Plan plan) {
        Map<BlockPos, BlockState> blocks = new LinkedHashMap<>();
        var m = MojieContent.ALL;
        plan.blocks.forEach((pos, state) -> {
            Block replacement = null;
            if (state.m_60734_() == Blocks.f_50222_ || state.m_60734_() == Blocks.f_50223_
                    || state.m_60734_() == Blocks.f_50224_ || state.m_60734_() == Blocks.f_50745_)
                replacement = m.get("mojie_cyan_bricks").get();
            else if (state.m_60734_() == Blocks.f_50645_) replacement = m.get("mojie_cyan_brick_slab").get();
            else if (state.m_60734_() == Blocks.f_50493_ || state.m_60734_() == Blocks.f_50546_)
                replacement = m.get("mojie_loam").get();
            else if (state.m_60734_() == Blocks.f_50034_) replacement = m.get("mojie_wither_grass").get();
            else if (state.m_60734_() == Blocks.f_50004_ || state.m_60734_() == Blocks.f_50009_)
                replacement = m.get("mojie_twisted_log").get();
            blocks.put(pos, replacement == null ? state : replacement.m_49966_());
        });
        return new Plan(Collections.unmodifiableMap(blocks), plan.boxes);
    }

    private static double noise(long seed, int x, int z) { return SecretGeometry.noise(seed, x / 4.0, z / 4.0); }

    /** Moves containers to floor level, erodes upper blocks, drops unsupported pieces and scatters floor litter. */
    public static Plan weather(Map<BlockPos, BlockState> source, Set<BlockPos> boxes, long seed) {
        // Move every container down to floor level.
        LinkedHashMap<BlockPos, BlockState> m = new LinkedHashMap<>(source);
        LinkedHashSet<BlockPos> containers = new LinkedHashSet<>();
        // Each container's old entry and its m_7494_ neighbour are removed, then the container and
        // two neighbours are rewritten at height 1 in the same column, so a box authored at floor
        // 6 also ends up at 1.
        for (BlockPos original : boxes) { m.remove(original); m.remove(original.m_7494_());
            BlockPos p = new BlockPos(original.m_123341_(), 1, original.m_123343_()); containers.add(p);
            m.put(p, Blocks.f_50618_.m_49966_().m_61124_(BarrelBlock.f_49042_, Direction.UP));
            m.put(p.m_7495_(), Blocks.f_50223_.m_49966_());
            m.put(p.m_7494_(), Blocks.f_50016_.m_49966_()); }
        // Erode and collapse upper blocks by noise, sparing the containers and the blocks under them.
        m.replaceAll((p, s) -> {
            // Entries passing m_60795_, containers, positions whose m_7494_ neighbour is a
            // container, and anything below height 1 are kept unchanged.
            if (s.m_60795_()) return s; if (containers.contains(p) || containers.contains(p.m_7494_()) || p.m_123342_() < 1) return s;
            // top truncates 1 + damage*7: damage 0.5 gives 4.5, so blocks above height 4 become
            // f_50016_.
            double damage = noise(seed + 51, p.m_123341_(), p.m_123343_()); int top = (int) (1 + damage * 7);
            // Above height 2 a second noise over 0.72 also replaces the block, punching holes in
            // walls that otherwise stand.
            if (p.m_123342_() > top || (p.m_123342_() > 2 && noise(seed + 9, p.m_123341_(), p.m_123343_()) > 0.72))
                return Blocks.f_50016_.m_49966_();
            // Surviving f_50222_ blocks with damage below 0.48 change: below 0.25 to f_50224_,
            // otherwise to f_50223_.
            return s.m_60713_(Blocks.f_50222_) && damage < 0.48 ? (damage < 0.25 ? Blocks.f_50224_ : Blocks.f_50223_).m_49966_() : s;
        });
        // Clear blocks that no longer connect to the ground.
        HashSet<BlockPos> supported = new HashSet<>(); ArrayDeque<BlockPos> queue = new ArrayDeque<>(); m.forEach((p, s) -> { if (p.m_123342_() <= 0 && !s.m_60795_()) { supported.add(p); queue.add(p);} });
        // Breadth-first through the six neighbours, only into present non-m_60795_ entries;
        // supported.add returns false for visited ones, so each is queued once.
        while (!queue.isEmpty()) { BlockPos p = queue.remove(); for (var d : net.minecraft.core.Direction.values()) { BlockPos o = p.m_121945_(d); BlockState s = m.get(o); if (s != null && !s.m_60795_() && supported.add(o)) queue.add(o); } }
        // Unreached entries above height 0 become the f_50016_ state.
        m.replaceAll((p, s) -> p.m_123342_() > 0 && !s.m_60795_() && !supported.contains(p) ? Blocks.f_50016_.m_49966_() : s);
        // Scatter floor litter on open ground at least four blocks away from every container.
        for (var entry : List.copyOf(m.entrySet())) { BlockPos p = entry.getKey();
            if (p.m_123342_() != 0 || entry.getValue().m_60795_() || containers.stream().anyMatch(cache -> cache.m_123333_(p) < 4)) continue;
            // The hash of seed and packed position modulo 17 chooses: 0 or 1 and 2 add two
            // different blocks above, 3 swaps the ground block, and 4..16 leave the spot alone.
            BlockPos q = p.m_7494_(); if (!m.getOrDefault(q, Blocks.f_50016_.m_49966_()).m_60795_()) continue; int n = Math.floorMod(RealmGateRuinPlan.mix(seed ^ p.m_121878_()), 17);
            if (n < 2) m.put(q, Blocks.f_50645_.m_49966_()); else if (n == 2) m.put(q, Blocks.f_50034_.m_49966_());
            // Finally every m_60795_ entry is dropped, so the plan lists only the remaining
            // placements.
            if (n == 3) m.put(p, Blocks.f_50546_.m_49966_()); } m.entrySet().removeIf(e -> e.getValue().m_60795_());
        return new Plan(Collections.unmodifiableMap(m), Set.copyOf(containers)); }

    /** Returns a root whose cavern floor fits the rotated footprint within the slope limit, or null. */
    public static BlockPos fit(long seed, int x, int z, Plan plan, int v, int maximumDrop) {
        HashSet<BlockPos> footprint = new HashSet<>();
        plan.blocks.forEach((pos, s) -> { if (!s.m_60795_()) footprint.add(new BlockPos(pos.m_123341_(), 0, pos.m_123343_())); });
        int floor = 320, hall = -64;
        for (var local : footprint) { var r = RealmGateRuinPlan.rotate(local, v); var c = SecretGeometry.column(seed, x + r.m_123341_(), z + r.m_123343_());
            // A column fails if it is no cavern, its floor is not above the water level, or its
            // headroom is under 22.
            if (!c.cavern() || c.floor() <= c.water() || c.ceiling() - c.floor() < 22) return null;
            floor = Math.min(floor, c.floor()); hall = Math.max(hall, c.floor());
            // Fails as soon as the floor spread passes maximumDrop: floors 40 and 45 give 5, over
            // a limit of 4.
            if (hall - floor > maximumDrop) return null; }
        // floor > hall only for an empty footprint; the root height is the midpoint rounded up, so
        // floors 40 and 43 give (40+43+1)/2 = 42.
        return floor > hall ? null : new BlockPos(x, (floor + hall + 1) / 2, z); }

    private record Key(long seed, int slot) {}
    /**
     * The map is insertion-ordered, so past 128 entries the earliest inserted site is evicted,
     * however recently it was read.
     */
    private static final Map<Key, Site> TREASURES = Collections.synchronizedMap(new LinkedHashMap<Key, Site>() {
        @Override protected boolean removeEldestEntry(Map.Entry<Key, Site> eldest) { return size() > 128; }});

    /** Returns the cached treasure shrine site for a cell, building and placing it on first use. */
    public static Site treasure(long seed, SecretGeometry.Cell cell) {
        Key key = new Key(seed, cell.slot()); Site cached = TREASURES.get(key); if (cached != null) return cached;
        SecretRuinPlan plan = new SecretRuinPlan(-1, cell.seed() ^ 0x251L); Map<BlockPos, BlockState> blocks = new LinkedHashMap<>(plan.blocks);
        // Two extra containers get a container stack like the one box writes and join the plan's
        // container set, which weather then relocates.
        for (BlockPos probe : List.of(new BlockPos(-2, 1, -1), new BlockPos(2, 1, 1))) {
            plan.containers.add(probe); blocks.put(probe, Blocks.f_50618_.m_49966_()); blocks.put(probe.m_7495_(), Blocks.f_50223_.m_49966_()); blocks.put(probe.m_7494_(), Blocks.f_50016_.m_49966_()); }
        Plan weathered = weather(blocks, plan.containers, cell.seed());
        if (cell.grade() == SecretGrade.CORRUPTED) weathered = darkPalette(weathered);
        // v is the cell seed modulo 4; angle maps bits 16..31 of the seed onto 0..2π as the start
        // of the ring search.
        int v = Math.floorMod(cell.seed(), 4); double angle = (cell.seed() >>> 16 & 0xffffL) / 65535.0 * Math.PI * 2; BlockPos root = null;
        // Outside human-grade cells, try rings around the cell centre first; then the four horizontal neighbours.
        for (int ring = 0; cell.grade() != SecretGrade.HUMAN && ring < 4 && root == null; ring++) for (int i = 0; i < 24 && root == null; i++) {
            // 24 angles 15 degrees apart; the radius falls per ring from 0.28 to 0.145 of the
            // diameter, e.g. 28, 23.5, 19 and 14.5 blocks for diameter 100. Human-grade cells skip
            // the rings entirely.
            double a = angle + Math.PI * i / 12, d = cell.grade().diameter * (0.28 - ring * 0.045); int x = cell.x() + (int)(Math.cos(a) * d), z = cell.z() + (int)(Math.sin(a) * d); root = fit(seed, x, z, weathered, v, 4); }
        for (net.minecraft.core.Direction d : net.minecraft.core.Direction.Plane.HORIZONTAL) if (root == null)
            root = fit(seed, cell.x() + d.m_122429_() * 14, cell.z() + d.m_122431_() * 14, weathered, v, 4);
        // Failures are not cached, so every later call for this cell searches and throws again.
        if (root == null) throw new IllegalStateException("No treasure shrine site in secret cell " + cell.slot());
        // The prize sits in the authored box at (1, 1, -1).
        Site site = new Site(root, weathered, v, new BlockPos(1, 1, -1)); TREASURES.put(key, site); return site;
    }

    public static void clearCache() { TREASURES.clear(); }
}
