/*
 * Builds a block map and container set for one ruin layout in local coordinates, fixed by the
 * variant and seed. The constructor picks a layout and calls room, roof, garden, pillar and box,
 * which all write through put into the shared map, so a later write to a position replaces an
 * earlier one. Variation comes from noise, a hash of the seed and coordinates. Variant -1 is a
 * single small room with one container; other variants reduce to 0..3 and end with scattered loose
 * blocks.
 */
package com.teldavo.cultivation.manifestation;

import com.teldavo.cultivation.realmgate.RealmGateRuinPlan;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.BarrelBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.RotatedPillarBlock;
import net.minecraft.world.level.block.StairBlock;
import net.minecraft.world.level.block.state.BlockState;

/** Blocks and container positions for one authored ruin layout. */
public final class SecretRuinPlan {
    /**
     * Insertion-ordered; overwriting a position keeps its original place in the iteration order.
     */
    public final Map<BlockPos, BlockState> blocks = new LinkedHashMap<>();
    /**
     * Filled only by box, at the box's floor height.
     */
    public final Set<BlockPos> containers = new LinkedHashSet<>();
    private final long seed;

    public SecretRuinPlan(int variant, long seed) {
        this.seed = seed;
        // Radius 3 gives a 7 by 7 room; returning here skips the scatter at the end.
        if (variant == -1) { room(0, 0, 3, 3, 3); box(1, 1, -1); return; }
        // floorMod keeps negatives in range: -3 becomes 1 and 6 becomes 2.
        variant = Math.floorMod(variant, 4);
        room(0, 0, variant == 3 ? 8 : 5, variant == 2 ? 7 : 4, 5);
        if (variant == 0) {
            garden(-10, -2); room(9, -3, 3, 4, 4); put(1, 1, -2, Blocks.f_50256_);
            put(-2, 1, -2, Blocks.f_50620_); box(3, 1, -3);
        }
        if (variant == 1) {
            for (int x = -9; x <= 9; x++) for (int z = 6; z <= 11; z++)
                if (noise(x, z, 19) > 1) put(x, 0, z, Blocks.f_50223_);
            for (int side : new int[]{-7, 7}) for (int y = 1; y <= 3 + noise(side, 0, 3); y++)
                put(side, y, 8, Blocks.f_50225_);
            box(-3, 1, -3); box(3, 1, -3);
        }
        if (variant == 2) {
            // Upper floor at y 5, leaving the corner with x >= 1 and z >= 0 open.
            for (int x = -4; x <= 4; x++) for (int z = -5; z <= 3; z++)
                if (x >= 1 && z >= 0) continue; else put(x, 5, z, Blocks.f_50745_);
            for (int x : new int[]{-3, 3}) for (int z : new int[]{-4, 2}) pillar(x, z, 6, 10);
            roof(0, -1, 4, 5, 10);
            // Five steps run from (-4,1,3) up to (-4,5,-1), each one higher and one z lower,
            // reaching the upper floor.
            for (int i = 0; i < 5; i++) put(-4, 1 + i, 3 - i, Blocks.f_50194_.m_49966_()
                    .m_61124_(StairBlock.f_56841_, Direction.NORTH));
            box(2, 6, -2); box(-3, 1, -5);
        }
        if (variant == 3) {
            room(-15, 3, 4, 5, 4); room(15, 3, 4, 5, 4); garden(-12, -10);
            for (int z = 6; z <= 20; z++) for (int x = -1; x <= 1; x++)
                put(x, 0, z, noise(x, z, 6) < 2 ? Blocks.f_49994_ : Blocks.f_50222_);
            for (int side : new int[]{-1, 1}) pillar(side * 4, 19, 1, 6);
            roof(0, 19, 6, 3, 7); box(-15, 1, 0); box(15, 1, 0); box(5, 1, -4);
        }
        // Scatter loose blocks over free ground spots around the ruin.
        for (int i = 0; i < 22; i++) { int x = noise(i, 31, 31) - 15, z = noise(i, 49, 31) - 15;
            // Positions are noise modulo 31 minus 15, so each axis spans -15..15; spots already
            // occupied at height 1 are skipped.
            if (!blocks.containsKey(new BlockPos(x, 1, z))) put(x, 1, z, Blocks.f_50645_); }
    }

    private int noise(int x, int z, int modulo) {
        // Different large multipliers for x and z separate neighbouring cells; floorMod keeps the
        // result in 0..modulo-1 even when the hash is negative.
        return Math.floorMod(RealmGateRuinPlan.mix(seed ^ x * 341873128712L ^ z * 132897987541L), modulo);
    }

    private void put(int x, int y, int z, Block b) { put(x, y, z, b.m_49966_()); }
    private void put(int x, int y, int z, BlockState s) { blocks.put(new BlockPos(x, y, z), s); }
    private void pillar(int x, int z, int y0, int y1) { for (int y = y0; y <= y1; y++) put(x, y, z, Blocks.f_50009_); }
    /**
     * Writes a stack at floor-1, floor and floor+1 but records only the middle position as a
     * container.
     */
    private void box(int x, int floor, int z) { put(x, floor - 1, z, Blocks.f_50222_); put(x, floor, z,
            Blocks.f_50618_.m_49966_().m_61124_(BarrelBlock.f_49042_, Direction.UP));
        put(x, floor + 1, z, Blocks.f_50016_); containers.add(new BlockPos(x, floor, z)); }

    private void room(int cx, int cz, int rx, int rz, int height) {
        for (int x = -rx; x <= rx; x++) for (int z = -rz; z <= rz; z++) {
            put(cx + x, 0, cz + z, noise(x, z, 5) == 0 ? Blocks.f_50223_ : Blocks.f_50222_);
            // Border cells get walls 1..height tall, except where z equals rz and |x| < 2, which
            // leaves a 3-wide doorway on that side.
            if (Math.abs(x) == rx || Math.abs(z) == rz) if (z != rz || Math.abs(x) >= 2) {
                int h = 1 + noise(cx + x, cz + z, height);
                for (int y = 1; y <= h; y++) put(cx + x, y, cz + z, y <= 2 ? Blocks.f_50223_ : Blocks.f_50745_);
            }
        }
        for (int x : new int[]{-rx + 1, rx - 1}) for (int z : new int[]{-rz + 1, rz - 1}) pillar(cx + x, cz + z, 1, height + 1);
        for (int x = -rx; x <= rx; x++) put(cx + x, height + 1, cz - rz + 1,
                Blocks.f_50004_.m_49966_().m_61124_(RotatedPillarBlock.f_55923_, Direction.Axis.X));
        roof(cx, cz, rx + 1, rz + 1, height + 2);
    }

    /**
     * Each row sits at y + rz - |z|, so the ridge is highest: rz 5 puts the eaves at y and the
     * ridge at y+5. Cells in the x>0, z>0 quarter with x+z > max(rx,rz)-1 are cut away, and noise
     * skips about one cell in 17.
     */
    private void roof(int cx, int cz, int rx, int rz, int y) {
        for (int x = -rx; x <= rx; x++) for (int z = -rz; z <= rz; z++)
            if (x > 0 && z > 0 && x + z > Math.max(rx, rz) - 1 || noise(cx + x, cz + z, 17) == 0) continue;
            else { int h = rz - Math.abs(z); if (z == 0) put(cx + x, y + h, cz, Blocks.f_152561_);
                else put(cx + x, y + h, cz + z, Blocks.f_152560_.m_49966_().m_61124_(StairBlock.f_56841_,
                        z < 0 ? Direction.SOUTH : Direction.NORTH)); }
    }

    /**
     * A centre block overwrites the 5 by 5 fill inside the 7 by 7 border ring.
     */
    private void garden(int cx, int cz) {
        for (int x = -3; x <= 3; x++) for (int z = -3; z <= 3; z++)
            put(cx + x, 0, cz + z, Math.abs(x) == 3 || Math.abs(z) == 3 ? Blocks.f_50223_ : Blocks.f_50493_);
        put(cx, 0, cz, Blocks.f_49990_);
    }
}
