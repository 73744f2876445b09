/*
 * Loads a fixed terrain volume from a bundled NBT resource once, in the static initializer, and
 * answers block and column queries against it. Voxels are palette indexes laid out by column:
 * column (z + 128) × 256 + (x + 128) holds 97 contiguous y cells. Loading also fills TOP and
 * BOTTOM with the highest and lowest non-empty y of each column. Any read or validation failure
 * becomes ExceptionInInitializerError, so the class cannot be used at all.
 */
package com.teldavo.cultivation.cultivation.dongtian;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/** Immutable 256x97x256 voxel volume, centred on x = 0, z = 0. */
public final class DongtianTerrain {
    /**
     * MIN_Y..MAX_Y inclusive is 97 layers, hence HEIGHT; SIDE covers x and z from -128 to 127.
     */
    public static final int MIN_Y = 8, MAX_Y = 104, HEIGHT = 97, SIDE = 256;

    /**
     * Voxel bytes index this array. Index 0 counts as empty in the column scan and is also
     * returned for any point outside the volume.
     */
    private static final BlockState[] PALETTE = {
            Blocks.f_50016_.m_49966_(),      // air
            Blocks.f_50069_.m_49966_(),
            Blocks.f_50334_.m_49966_(),
            Blocks.f_152544_.m_49966_(),
            Blocks.f_50493_.m_49966_(),
            Blocks.f_50440_.m_49966_(),
            Blocks.f_49994_.m_49966_(),
            Blocks.f_152496_.m_49966_(),
            Blocks.f_50079_.m_49966_()
    };
    private static final byte[] VOXELS;
    /**
     * World y per column, or -1 when the column has no nonzero voxel.
     */
    private static final short[] TOP = new short[SIDE * SIDE];
    private static final short[] BOTTOM = new short[SIDE * SIDE];

    static {
        final byte[] voxels;
        try (InputStream stream = DongtianTerrain.class
                .getResourceAsStream("/data/teldavo_cultivation/dongtian/dangong_terrain.nbt")) {
            if (stream == null) {
                throw new IOException("Missing Dangong terrain volume");
            }
            final CompoundTag tag = NbtIo.m_128939_(stream);
            voxels = tag.m_128463_("Voxels");
            // Side, MinY, MaxY and the array length must all match the constants, or indexing
            // below would be wrong.
            if (tag.m_128451_("Side") != SIDE || tag.m_128451_("MinY") != MIN_Y
                    || tag.m_128451_("MaxY") != MAX_Y || voxels.length != SIDE * SIDE * HEIGHT) {
                throw new IOException("Invalid Dangong terrain dimensions");
            }
            // Java bytes are signed, so a stored value of 128 or more reads as negative and is
            // rejected by the state < 0 test.
            for (final byte state : voxels) {
                if (state < 0 || state >= PALETTE.length) {
                    throw new IOException("Invalid terrain palette");
                }
            }
            VOXELS = voxels;
            Arrays.fill(TOP, (short) -1);
            Arrays.fill(BOTTOM, (short) -1);
            // Scans each column upward: BOTTOM is set at the first hit, and TOP is overwritten at
            // every hit, so it ends at the last. Hits at y indexes 3 and 10 give BOTTOM 11 and TOP
            // 18.
            for (int c = 0; c < TOP.length; c++) {
                for (int y = 0; y < HEIGHT; y++) {
                    if (voxels[c * HEIGHT + y] != 0) {
                        if (BOTTOM[c] < 0) {
                            BOTTOM[c] = (short) (y + MIN_Y);
                        }
                        TOP[c] = (short) (y + MIN_Y);
                    }
                }
            }
        } catch (final IOException error) {
            throw new ExceptionInInitializerError(error);
        }
    }

    private DongtianTerrain() {
    }

    /**
     * Outside the volume this returns PALETTE[0]. For example, x 0, z 0, y 8 reads column 128 ×
     * 256 + 128 = 32896 at index 32896 × 97 + 0.
     */
    public static BlockState state(final int x, final int y, final int z) {
        return x < -128 || x >= 128
                || z < -128 || z >= 128
                || y < MIN_Y || y > MAX_Y
                ? PALETTE[0]
                : PALETTE[VOXELS[(((z + 128) * SIDE
                + x + 128) * HEIGHT) + (y - MIN_Y)]];
    }

    /**
     * Returns -1 both outside the 256 by 256 area and for an empty column; any other result is a
     * world y.
     */
    public static int top(final int x, final int z) {
        return x < -128 || x >= 128
                || z < -128 || z >= 128
                ? -1
                : TOP[(z + 128) * SIDE + x + 128];
    }

    public static int bottom(final int x, final int z) {
        return x < -128 || x >= 128
                || z < -128 || z >= 128
                ? -1
                : BOTTOM[(z + 128) * SIDE + x + 128];
    }
}
