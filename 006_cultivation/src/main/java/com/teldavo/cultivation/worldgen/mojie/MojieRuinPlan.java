/*
 * Builds, from a variant index and a seed, a map from positions relative to the ruin centre to
 * block states, plus the set of positions that hold loot containers. The constructor does all the
 * work in a fixed order: a noisy diamond floor, one of four layouts, a broken outer wall ring,
 * then the containers. A later put at the same position overwrites an earlier one. Every random
 * choice comes from noise(), a hash of the seed and coordinates, so the same variant and seed
 * always give the same plan.
 */
package com.teldavo.cultivation.worldgen.mojie;

import com.teldavo.cultivation.realmgate.RealmGateRuinPlan;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.BarrelBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.ChestBlock;
import net.minecraft.world.level.block.RotatedPillarBlock;
import net.minecraft.world.level.block.StairBlock;
import net.minecraft.world.level.block.state.BlockState;

/** 魔界遗迹图纸：按种子生成四种变体的方块与容器位置。 */
public final class MojieRuinPlan {
    /**
     * Wrapped into 0..3 by floorMod, so any int picks a layout; for example -1 becomes 3, the
     * fortress.
     */
    public final int variant;
    /**
     * Half-widths of the ground footprint on X and Z. MojieRuinStructure reads them to size its
     * terrain sampling.
     */
    public final int rx;
    public final int rz;
    private final long seed;
    /**
     * Insertion-ordered. Re-putting a position replaces its state but keeps its original place in
     * iteration order.
     */
    private final Map<BlockPos, BlockState> blocks = new LinkedHashMap<>();
    /**
     * Holds plan coordinates, before any rotation, matching keys in blocks.
     */
    private final Set<BlockPos> containers = new LinkedHashSet<>();

    public MojieRuinPlan(int variant, long seed) {
        this.variant = Math.floorMod(variant, 4);
        this.seed = seed;
        rx = (new int[] {4, 6, 10, 15})[this.variant];
        rz = (new int[] {5, 7, 12, 13})[this.variant];
        for (int x = -rx; x <= rx; x++) for (int z = -rz; z <= rz; z++) {
            // Keeps cells inside the diamond |x|+|z| <= rx+rz-2 when noise mod 11 is at least 2,
            // which is roughly 9 cells in 11. For variant 0 the limit is 7, so the corner (4,5),
            // with a sum of 9, is never floored.
            if (Math.abs(x) + Math.abs(z) <= rx + rz - 2 && noise(x, 0, z, 11) >= 2) put(x, 0, z, stone(x, 0, z));
        }
        switch (this.variant) {
            case 0 -> shrine();
            case 1 -> tower();
            case 2 -> court();
            default -> fortress();
        }
        // 外圈按噪声散落残缺的矮墙。
        for (int x = -rx; x <= rx; x++) for (int z = -rz; z <= rz; z++) {
            // Only about 3 in 8 perimeter cells keep a wall stub. Each stub is a ground stone plus
            // one block at y=1, which is a brick slab when a second noise draw is even.
            if ((Math.abs(x) == rx || Math.abs(z) == rz) && noise(x, 31, z, 8) < 3) {
                put(x, 0, z, stone(x, 0, z));
                put(x, 1, z, noise(x, 12, z, 2) == 0 ? MojieContent.BRICK_SLAB.get() : Blocks.f_152551_);
            }
        }
        // Containers come last so that their brick base, container and top block override any
        // wall, floor or roof placed there. For example, the tower barrel at (3,5,-3) sits on a
        // brick at y=4.
        if (this.variant == 0) box(-2, 1, -2, false);
        if (this.variant == 1) { box(-3, 1, -3, false); box(3, 5, -3, true); }
        if (this.variant == 2) { box(-7, 1, -6, false); box(7, 1, -5, true); box(0, 2, -9, false); }
        if (this.variant == 3) { box(-11, 1, -8, true); box(10, 1, -7, false); box(0, 2, -9, false); }
    }

    /**
     * The views are read-only. Only constructor-time code fills the underlying collections.
     */
    public Map<BlockPos, BlockState> blocks() { return Collections.unmodifiableMap(blocks); }
    public Set<BlockPos> containers() { return Collections.unmodifiableSet(containers); }

    /**
     * XORs the seed with the packed position, mixes the result and floorMods it into 0..bound-1.
     * Call sites pass different y values at the same x,z so that their choices come from different
     * hashes.
     */
    private int noise(int x, int y, int z, int bound) {
        return Math.floorMod(RealmGateRuinPlan.mix(seed ^ new BlockPos(x, y, z).m_121878_()), bound);
    }
    private Block stone(int x, int y, int z) {
        // 6 of the 10 noise values give mod bricks, and the rest split evenly between two vanilla
        // blocks.
        int n = noise(x, y, z, 10);
        return n < 6 ? MojieContent.BRICKS.get() : n < 8 ? Blocks.f_152594_ : Blocks.f_152551_;
    }
    private void put(int x, int y, int z, Block b) { put(x, y, z, b.m_49966_()); }
    private void put(int x, int y, int z, BlockState s) { blocks.put(new BlockPos(x, y, z), s); }

    /**
     * Writes a brick one below, the container (a barrel facing UP or a chest facing SOUTH) and a
     * vanilla block one above, then records the container position.
     */
    private void box(int x, int y, int z, boolean barrel) {
        put(x, y - 1, z, MojieContent.BRICKS.get());
        put(x, y, z, barrel ? Blocks.f_50618_.m_49966_().m_61124_(BarrelBlock.f_49042_, Direction.UP)
                : Blocks.f_50087_.m_49966_().m_61124_(ChestBlock.f_51478_, Direction.SOUTH));
        put(x, y + 1, z, Blocks.f_50016_);
        containers.add(new BlockPos(x, y, z));
    }

    /**
     * For a height of 4: bricks at y=0 and y=1, logs at y=2..4, and a slab at y=5.
     */
    private void pier(int x, int z, int height) {
        put(x, 0, z, MojieContent.BRICKS.get());
        for (int y = 1; y <= height; y++) put(x, y, z, y == 1 ? MojieContent.BRICKS.get() : MojieContent.LOG.get());
        put(x, height + 1, z, MojieContent.BRICK_SLAB.get());
    }
    private void wallX(int min, int max, int z, int height) {
        for (int x = min; x <= max; x++) {
            // The column height is height minus noise mod 4, clamped to at least 1. A height of 4
            // therefore gives 1..4, and only columns of 3 or more get a wall cap.
            int h = Math.max(1, height - noise(x, 17, z, 4));
            for (int y = 0; y <= h; y++) put(x, y, z, stone(x, y, z));
            if (h >= 3) put(x, h + 1, z, MojieContent.BRICK_WALL.get());
        }
    }
    private void wallZ(int x, int min, int max, int height) {
        for (int z = min; z <= max; z++) {
            // Same as wallX along Z, but with its own noise channel and no cap.
            int h = Math.max(1, height - noise(x, 19, z, 4));
            for (int y = 0; y <= h; y++) put(x, y, z, stone(x, y, z));
        }
    }
    private void beam(int x1, int x2, int y, int z) {
        for (int x = x1; x <= x2; x++) put(x, y, z, MojieContent.LOG.get().m_49966_()
                .m_61124_(RotatedPillarBlock.f_55923_, Direction.Axis.X));
    }
    /**
     * A gable along X. Each cell sits at y = base + halfZ - |z|, so halfZ 3 and base 5 put the
     * eaves at y=5 and the ridge at y=8. The test below drops the +x,+z corner wherever x+z
     * exceeds halfX-1, and noise drops about 1 cell in 23.
     */
    private void roof(int cx, int cz, int halfX, int halfZ, int base) {
        for (int x = -halfX; x <= halfX; x++) for (int z = -halfZ; z <= halfZ; z++) {
            if (x <= 0 || z <= 0 || x + z <= halfX - 1) {
                if (noise(cx + x, 45, cz + z, 23) != 0) {
                int rise = halfZ - Math.abs(z); int y = base + rise;
                if (z == 0) put(cx + x, y, cz, Blocks.f_152591_);
                else put(cx + x, y, cz + z, Blocks.f_152590_.m_49966_()
                        .m_61124_(StairBlock.f_56841_, z < 0 ? Direction.SOUTH : Direction.NORTH));
                // Puts a finial on the corner cells. The +x,+z corner is always excluded by the
                // test above, so at most three corners get one.
                if (Math.abs(x) == halfX && Math.abs(z) == halfZ) put(cx + x, y + 1, cz + z, Blocks.f_152591_);
                }
            }
        }
    }
    private void shrine() {
        wallX(-3, 3, -3, 4); wallZ(-3, -2, 2, 3); wallZ(3, -2, 0, 3); pier(-3, 2, 4); pier(3, 2, 3);
        beam(-3, 3, 5, -2); roof(0, -1, 4, 3, 5); put(0, 1, -2, Blocks.f_152593_); put(0, 2, -2, MojieContent.CRYSTAL.get());
    }
    private void tower() {
        wallX(-4, 4, -4, 7); wallZ(-4, -3, 4, 6); wallZ(4, -3, 2, 4);
        // 第四层楼板，东南角留出楼梯口。
        for (int x = -3; x <= 3; x++) for (int z = -3; z <= 3; z++) if (x < 1 || z < 0) put(x, 4, z, MojieContent.BRICKS.get());
        for (int i = 0; i < 4; i++) put(2, 1 + i, 3 - i, MojieContent.BRICK_STAIRS.get().m_49966_()
                .m_61124_(StairBlock.f_56841_, Direction.NORTH));
        pier(-3, 3, 8); pier(3, -3, 8); beam(-3, 3, 8, -3); roof(0, -1, 5, 4, 9);
        // Overwrites wall stones at y=2..3 in the middle of the z=-4 wall.
        for (int y = 2; y <= 3; y++) put(0, y, -4, Blocks.f_50183_);
        put(-3, 5, 2, Blocks.f_50682_);
    }
    private void court() {
        wallX(-8, 8, -10, 5); wallZ(-8, -9, 7, 4); wallZ(8, -9, 5, 3);
        for (int side : new int[] {-1, 1}) {
            // Mirrors each feature for side -1 and side 1. The west pier is taller (6 against 3),
            // and the beams span x=-8..-4 or x=4..8.
            pier(side * 4, 7, side < 0 ? 6 : 3); pier(side * 7, -7, 5); beam(side < 0 ? -8 : 4, side < 0 ? -4 : 8, 6, -7);
            roof(side * 6, -6, 3, 3, 6);
        }
        // A raised platform at y=1 across z=-10..-7, fronted by a north-facing stair row at z=-6.
        for (int x = -3; x <= 3; x++) for (int z = -10; z <= -7; z++) put(x, 1, z, MojieContent.BRICKS.get());
        for (int x = -2; x <= 2; x++) put(x, 1, -6, MojieContent.BRICK_STAIRS.get().m_49966_()
                .m_61124_(StairBlock.f_56841_, Direction.NORTH));
        for (int x : new int[] {-2, 2}) { put(x, 2, -9, Blocks.f_152593_); put(x, 3, -9, Blocks.f_50682_); }
        // A ground path from z=0 to z=5 along the centre line.
        for (int z = 0; z < 6; z++) put(0, 0, z, MojieContent.BRICKS.get());
    }
    private void fortress() {
        wallX(-13, 13, -11, 6); wallZ(-13, -10, 8, 5); wallZ(13, -10, 8, 7); wallX(-13, -5, 9, 4); wallX(5, 13, 9, 5);
        for (int side : new int[] {-1, 1}) {
            pier(side * 4, 8, 8); pier(side * 11, -7, 6); beam(side < 0 ? -13 : 8, side < 0 ? -8 : 13, 7, -7);
            roof(side * 10, -7, 4, 3, 7);
        }
        beam(-4, 4, 9, 8); roof(0, 8, 6, 3, 10);
        // The same platform and stair arrangement as the court, widened to x=-5..5, with the
        // stairs at z=-5.
        for (int x = -5; x <= 5; x++) for (int z = -10; z <= -6; z++) put(x, 1, z, MojieContent.BRICKS.get());
        for (int x = -3; x <= 3; x++) put(x, 1, -5, MojieContent.BRICK_STAIRS.get().m_49966_()
                .m_61124_(StairBlock.f_56841_, Direction.NORTH));
        for (int x : new int[] {-4, 4}) { pier(x, -9, 7); put(x, 2, -6, Blocks.f_50682_); }
        beam(-4, 4, 8, -9); roof(0, -8, 6, 4, 8);
        // 中轴路面按噪声残缺。
        for (int z = -3; z < 7; z++) for (int x = -1; x <= 1; x++) if (noise(x, 0, z, 6) != 0) put(x, 0, z, MojieContent.BRICKS.get());
    }
}
