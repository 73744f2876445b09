/*
 * Loads a terrain profile from a bundled NBT resource once, when the class loads, and exposes it
 * as a height field over a 256 by 256 block area centred on the origin. The static block resamples
 * the 51 by 47 profile grid of bottom and top heights into two short arrays, with -1 marking
 * columns that have no terrain. bottom and top read those arrays for a column, and state turns a
 * block position into a block state based on them. A missing or malformed resource makes class
 * initialisation fail, so no query can run against a partly filled table.
 */
package com.teldavo.cultivation.cultivation.dongtian;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

public final class DongtianLegacyTerrain {
    public static final int MIN_Y = 20;
    public static final int MAX_Y = 102;
    public static final int HEIGHT = MAX_Y - MIN_Y + 1;
    private static final int SIDE = 256;
    private static final short[] BOTTOM = new short[SIDE * SIDE];
    private static final short[] TOP = new short[SIDE * SIDE];

    static {
        try (InputStream stream = DongtianLegacyTerrain.class.getResourceAsStream("/data/teldavo_cultivation/dongtian/master_terrain.nbt")) {
            if (stream == null) throw new IOException("Missing Dongtian terrain profile");
            CompoundTag root = NbtIo.m_128939_(stream);
            int width = root.m_128451_("Width");
            int length = root.m_128451_("Length");
            int[] bottom = root.m_128465_("Bottom");
            int[] top = root.m_128465_("Top");
            if (width != 51 || length != 47 || bottom.length != width * length || top.length != width * length) {
                throw new IOException("Invalid Dongtian terrain profile");
            }
            // Every column starts as -1, so a column the sampling loop below skips reads as having
            // no terrain.
            Arrays.fill(BOTTOM, (short) -1); Arrays.fill(TOP, (short) -1);
            for (int z = -128; z < 128; ++z) for (int x = -128; x < 128; ++x) {
                // Each profile cell spans 5 blocks, and block 0 maps to the grid centre; for
                // example x = 0 gives 0.1 + 25 = 25.1 with width 51.
                double mapX = (x + 0.5D) / 5.0D + (width - 1) / 2.0D;
                double mapZ = (z + 0.5D) / 5.0D + (length - 1) / 2.0D;
                int ix0 = (int) Math.floor(mapX), iz0 = (int) Math.floor(mapZ);
                double fx = mapX - ix0, fz = mapZ - iz0;
                double weight = 0, bottomSum = 0, topSum = 0;
                for (int dz = 0; dz < 2; ++dz) for (int dx = 0; dx < 2; ++dx) {
                    int ix = ix0 + dx, iz = iz0 + dz;
                    // Neighbours off the grid or with a negative top value add no weight, so the
                    // blend uses only valid cells.
                    if (ix < 0 || ix >= width || iz < 0 || iz >= length || top[iz * width + ix] < 0) continue;
                    double w = ((dx == 0 ? 1 - fx : fx) * (dz == 0 ? 1 - fz : fz));
                    weight += w; bottomSum += bottom[iz * width + ix] * w; topSum += top[iz * width + ix] * w;
                }
                // A column keeps -1 unless valid cells supply at least half of the bilinear
                // weight, which trims ragged edges.
                if (weight < 0.5D) continue;
                int index = (z + 128) * SIDE + x + 128;
                // Profile value 34 maps to y 96, and each profile unit is 2 blocks; for example an
                // average of 30 gives 96 - 8 = 88. Bottom is clamped up to MIN_Y and top down to
                // MAX_Y.
                BOTTOM[index] = (short) Math.max(MIN_Y, 96L + Math.round((bottomSum / weight - 34L) * 2L));
                TOP[index] = (short) Math.min(MAX_Y, 96L + Math.round((topSum / weight - 34L) * 2L));
            }
        } catch (IOException exception) {
            throw new ExceptionInInitializerError(exception);
        }
    }

    private DongtianLegacyTerrain() {}

    private static int index(int x, int z) {
        // Positions outside the 256 by 256 area yield -1, which bottom and top pass through as "no
        // terrain".
        return x < -128 || x >= 128 || z < -128 || z >= 128 ? -1 : (z + 128) * SIDE + x + 128;
    }

    public static int bottom(int x, int z) {
        int index = index(x, z);
        return index < 0 ? -1 : BOTTOM[index];
    }

    public static int top(int x, int z) {
        int index = index(x, z);
        return index < 0 ? -1 : TOP[index];
    }

    public static BlockState state(int x, int y, int z) {
        int top = top(x, z);
        if (top < 0 || y > top || y < bottom(x, z)) return Blocks.f_50016_.m_49966_();
        // Elliptical distance normalised to 1.0 at x = 123 on the x axis or z = 113 on the z axis.
        double radial = Math.hypot(x / 123.0D, z / 113.0D);
        double wave = (Math.sin(x * 0.086D + y * 0.21D + 0.697D) + Math.cos(z * 0.076D - y * 0.17D + 0.488D) + Math.sin(x * 0.036D + z * 0.054D + y * 0.29D + 0.906D)) / 3.0D;
        // The surface block depends on whether the column lies past radius 0.85, with the wave
        // value splitting the outer band.
        if (y == top) return (radial > 0.85D ? (wave > 0.2D ? Blocks.f_50334_ : Blocks.f_50069_) : Blocks.f_50440_).m_49966_();
        if (y >= top - 2 && radial < 0.85D) return Blocks.f_50493_.m_49966_();
        // In the outer ring past radius 0.73, an 11-lobed angular pattern with a y-dependent
        // wobble places this block in streaks.
        if (radial > 0.73D && Math.sin(Math.atan2(z, x) * 11.0D + 1.394D) + 0.28D * Math.sin(y * 0.35D + x * 0.022D) > 0.98D) return Blocks.f_152544_.m_49966_();
        return (wave > 0.48D ? Blocks.f_50334_ : Blocks.f_50069_).m_49966_();
    }
}
