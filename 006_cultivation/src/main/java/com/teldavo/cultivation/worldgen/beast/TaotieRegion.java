/*
 * Generates a height field for canyon patches scattered on a coarse grid. candidate hashes a world
 * seed and a cell into at most one Patch, and that patch's seed then drives the value noise used
 * by edge, wallZ and height. A patch works in its own quarter-turned frame: callers map world x/z
 * through localX/localZ, test contains, and pass local coordinates to height, wallGround and deck,
 * turning results back into block positions with at. height is the terrain surface, and wallZ,
 * deck and wallGround describe a wall line across the gorge mouth and the ground graded toward it.
 */
package com.teldavo.cultivation.worldgen.beast;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.biome.Biome;

public final class TaotieRegion {
    public static final ResourceKey<Biome> BIOME = ResourceKey.m_135785_(
            Registries.f_256952_, new ResourceLocation("teldavo_cultivation", "taotie_canyon"));
    /**
     * CELL is the grid spacing in blocks used by candidate; BASE is the y level that anchor uses
     * and that height adds its offsets to.
     */
    public static final int CELL = 2048, BASE = 80;

    /**
     * seed is the mixed cell hash, x/z the world centre, rx/rz the ellipse half-axes, and turn a
     * count of quarter turns from 0 to 3.
     */
    public record Patch(long seed, int x, int z, int rx, int rz, int turn) {
        public BlockPos anchor() { return new BlockPos(x, BASE, z); }
        /**
         * localX and localZ invert at for each turn: for turn 1, at(lx, y, lz) gives dx = -lz and
         * dz = lx, and here dz and -dx give back lx and lz.
         */
        public int localX(int wx, int wz) {
            int dx = wx - x, dz = wz - z;
            return switch (turn) { case 1 -> dz; case 2 -> -dx; case 3 -> -dz; default -> dx; };
        }
        public int localZ(int wx, int wz) {
            int dx = wx - x, dz = wz - z;
            return switch (turn) { case 1 -> -dx; case 2 -> -dz; case 3 -> dx; default -> dz; };
        }
        public BlockPos at(int lx, int y, int lz) {
            return switch (turn) {
                case 1 -> new BlockPos(x - lz, y, z + lx);
                case 2 -> new BlockPos(x - lx, y, z - lz);
                case 3 -> new BlockPos(x + lz, y, z - lx);
                default -> new BlockPos(x + lx, y, z + lz);
            };
        }
        /**
         * Elliptical radius divided by a noise term; noise spans -1 to 1, so the rim wobbles by up
         * to 4.5 percent. Example: lx = rx, lz = 0 gives rim 1, which counts as inside only where
         * the noise is positive.
         */
        public double edge(int lx, int lz) {
            double rim = Math.sqrt((double)(lx * lx) / (rx * rx) + (double)(lz * lz) / (rz * rz));
            return rim / (1.0 + 0.045 * noise(seed, lx / 70.0, lz / 70.0));
        }
        public boolean contains(int wx, int wz) {
            return edge(localX(wx, wz), localZ(wx, wz)) < 1.0;
        }
        /**
         * The base wall line sits at 68 percent of rz, with two sine waves moving it up to about
         * 16 blocks either way; the seed's low byte shifts the second wave's phase.
         */
        private int rawWallZ(int x) {
            return (int) (rz * 0.68) + (int) Math.round(10.0 * Math.sin(x * 0.025)
                    + 6.0 * Math.sin(x * 0.011 + (seed & 255L)));
        }

        /**
         * Uses the nearest tower x from TaotieRampart.TOWERS: within 22 blocks the wall z is
         * flattened to that tower's value, beyond 40 it follows the raw line, and smooth blends in
         * between. With an empty list best stays at Integer.MAX_VALUE and the raw line is used.
         */
        public int wallZ(int x) {
            int tower = 0, best = Integer.MAX_VALUE;
            for (int candidate : TaotieRampart.TOWERS) {
                if (Math.abs(x - candidate) < best) {
                    tower = candidate;
                    best = Math.abs(x - candidate);
                }
            }
            double towerBlend = 1.0 - smooth((best - 22) / 18.0);
            return (int) Math.round(rawWallZ(x) * (1.0 - towerBlend) + rawWallZ(tower) * towerBlend);
        }

        /**
         * Symmetric in x: 118 out to 66, a rise with a landing reaching the middle terrace at 90,
         * flat to 134, then a second rise reaching the outer terrace at 182. The spans 24 and 48
         * equal flight + platform + flight for 6/12 and 12/24.
         */
        public int deck(int x) {
            int distance = Math.abs(x);
            int sign = x < 0 ? -1 : 1;
            int front = 118;
            if (distance <= 66) return front;
            int middle = terraceDeck(sign * 112, front, 6);
            if (distance < 90) return front + landingRise(distance - 66, 6, 12, middle - front);
            if (distance <= 134) return middle;
            int outer = terraceDeck(sign * 204, middle, 12);
            if (distance < 182) return middle + landingRise(distance - 134, 12, 24, outer - middle);
            return outer;
        }
        /**
         * Integer halves are climbed linearly over each flight, with a flat platform between.
         * Example: total 5, flight 6, platform 12 gives early 2 and late 3; profile 3 gives 1,
         * profile 10 gives 2, and profile 20 gives 2 + 3*2/6 = 3.
         */
        private int landingRise(int profile, int flight, int platform, int total) {
            int early = total / 2;
            int late = total - early;
            if (profile < flight) return early * profile / flight;
            if (profile <= flight + platform) return early;
            return early + late * (profile - flight - platform) / flight;
        }
        /**
         * Averages five height samples from x-8 to x+8 along the raw wall line at x, adds 38, and
         * clamps the result between floor and floor + maxRise.
         */
        private int terraceDeck(int x, int floor, int maxRise) {
            int sum = 0;
            for (int offset = -8; offset <= 8; offset += 4) sum += height(x + offset, rawWallZ(x));
            return Math.max(floor, Math.min(floor + maxRise, sum / 5 + 38));
        }
        /**
         * Natural height is kept beyond 300 in x or 96 from the wall. Within 32 of the wall and
         * with |x| up to 236, amount is 1 and the ground equals deck(x) - 38. At 64 from the wall,
         * smooth(0.5) = 0.5 gives an even mix.
         */
        public int wallGround(int x, int z, int natural) {
            if (Math.abs(x) >= 300) return natural;
            double profile = Math.abs(z - wallZ(x));
            if (profile >= 96.0) return natural;
            double amount = (1.0 - smooth((profile - 32.0) / 64.0))
                    * (1.0 - smooth((Math.abs(x) - 236) / 64.0));
            return (int) Math.round(natural * (1.0 - amount) + (deck(x) - 38) * amount);
        }

        public int height(int x, int z) {
            double regional = noise(seed, x / 65.0, z / 65.0);
            double detail = noise(seed + 9, x / 17.0, z / 17.0);
            double gorgeWave = 18.0 * Math.sin(z * 0.009 + (seed & 15L))
                    + 12.0 * noise(seed + 4, 0.0, z / 120.0);
            double width = 72.0 + 20.0 * Math.sin(z * 0.008 + (seed >>> 8 & 31L));
            // Near the mouth line wallZ(0), a Gaussian of width 90 straightens the meander and
            // pulls the half-width toward 62.
            double mouth = Math.exp(-Math.pow((z - wallZ(0)) / 90.0, 2.0));
            gorgeWave *= 1.0 - mouth;
            width = width * (1.0 - mouth) + 62.0 * mouth;
            double sideDistance = Math.abs(x - gorgeWave) - width;
            double gorgeBlend = smooth(sideDistance / 85.0);
            // Within about 28 blocks of either wavy diagonal, crossing basins cut the gorge walls
            // and the rock wall by up to 80 percent.
            double diagonalA = Math.abs(z - (0.38 * x + 28.0 * Math.sin(x / 100.0 + (seed & 7L))));
            double diagonalB = Math.abs(z - (-0.72 * x + 18.0 * Math.sin(x / 75.0)));
            double crossing = Math.exp(-Math.pow(Math.min(diagonalA, diagonalB) / 28.0, 2.0));
            double crossingBasin = 1.0 - 0.8 * crossing;
            gorgeBlend *= crossingBasin;
            double wall = 80.0 + 26.0 * regional + 15.0 * noise(seed + 33, x / 120.0, z / 80.0);
            double floor = 6.0 * regional + 2.0 * detail;
            wall += 16.0 * detail - 10.0 * Math.abs(Math.sin(z / 23.0 + regional * 2.0));
            // front is 1 at or below wallZ(0) - 150 and 0 from wallZ(0) - 30 onward, blending from
            // the gorge profile to rockWall, whose vertical face rises to rim.
            double front = 1.0 - smooth((z - (wallZ(0) - 150)) / 120.0);
            double distance = Math.abs(x - gorgeWave) - width;
            double slope = Math.max(0.0, Math.min(1.0, (distance + 30.0) / 75.0));
            double verticalFace = smooth((distance - 42.0
                    - 8.0 * noise(seed + 17, x / 22.0, z / 28.0)) / 28.0);
            double rim = 132.0 + 24.0 * regional + 16.0 * noise(seed + 33, x / 120.0, z / 80.0)
                    - 19.0 * Math.abs(noise(seed + 26, x / 26.0, z / 14.0));
            double rockWall = 42.0 * slope + verticalFace * (rim - 42.0);
            rockWall *= crossingBasin;
            double shape = floor + gorgeBlend * wall;
            shape = shape * (1.0 - front) + (floor + rockWall) * front;
            // rockTop is a sheared pyramid peaking at 196 at the local origin, widened by five
            // ridges and eroded away from the centre, then clamped to the range 0 to 196.
            double rotation = 0.27, shear = -0.18;
            double u = x + rotation * z;
            double v = z + shear * x;
            double rockTop = Math.max(Math.abs(u) * 1.72,
                    Math.max(Math.abs(v) * 2.03, Math.abs(u * 0.56 + v) * 1.74));
            rockTop = Math.max(0.0, 196.0 - rockTop);
            rockTop = Math.max(rockTop, ridge(x, z, 0, 0, -118, -61, 196, 72, 1.7));
            rockTop = Math.max(rockTop, ridge(x, z, 0, 0, 82, -94, 196, 84, 2.15));
            rockTop = Math.max(rockTop, ridge(x, z, 0, 0, 43, 124, 196, 57, 1.85));
            rockTop = Math.max(rockTop, ridge(x, z, -37, 18, -100, 74, 151, 59, 2.4));
            rockTop = Math.max(rockTop, ridge(x, z, 29, -37, 110, -35, 157, 64, 2.2));
            double erosion = Math.min(1.0, Math.hypot(x, z) / 22.0);
            rockTop -= erosion * (9.0 * Math.abs(noise(seed + 71, x / 13.0, z / 23.0))
                    + 13.0 * Math.abs(Math.sin((x + 0.42 * z) / 12.0)) * Math.min(1.0, Math.hypot(x, z) / 65.0));
            rockTop = Math.min(196.0, Math.max(0.0, rockTop));
            double total = BASE + Math.max(shape, rockTop);
            // A trench 24 blocks either side of the wall line, and within 85 in x, is capped two
            // blocks above BASE.
            if (Math.abs(x) < 85 && Math.abs(z - wallZ(x)) < 24) total = Math.min(total, BASE + 2);
            return (int) Math.floor(total);
        }
    }

    /**
     * Capsule-shaped ridge: height runs linearly from ah at a to bh at b, minus falloff per block
     * of perpendicular distance and 2.6 per block past either end, never below 0. At a itself the
     * result is ah.
     */
    private static double ridge(double x, double z, double ax, double az,
                                double bx, double bz, double ah, double bh, double falloff) {
        double dx = bx - ax, dz = bz - az, length = Math.hypot(dx, dz);
        double along = ((x - ax) * dx + (z - az) * dz) / length;
        double t = Math.max(0.0, Math.min(1.0, along / length));
        double across = Math.abs((x - ax) * dz - (z - az) * dx) / length;
        double beyond = Math.max(0.0, -along) + Math.max(0.0, along - length);
        return Math.max(0.0, ah + (bh - ah) * t - across * falloff - beyond * 2.6);
    }

    /**
     * About a quarter of cells get a patch, since only low nibbles 0 to 3 pass. Centres lie within
     * -128 to 127 of the cell middle (for cellX 1 that middle is 3072). rx runs 520 to 551, rz 720
     * to 751 and turn 0 to 3, each taken from separate bits of one hash.
     */
    public static Patch candidate(long seed, int cellX, int cellZ) {
        long hash = mix(seed ^ cellX * 341873128712L ^ cellZ * 132897987541L ^ 0x54414f544945153L);
        if ((hash & 15L) > 3L) return null;
        return new Patch(hash, cellX * CELL + CELL / 2 + (int)((hash >>> 8) & 255) - 128,
                cellZ * CELL + CELL / 2 + (int)((hash >>> 20) & 255) - 128,
                520 + (int)((hash >>> 32) & 31), 720 + (int)((hash >>> 40) & 31), (int)((hash >>> 48) & 3));
    }

    /**
     * Xor-shifts and odd multipliers spread every input bit across the 64-bit result.
     */
    public static long mix(long value) {
        value = (value ^ (value >>> 30)) * 0xbf58476d1ce4e5b9L;
        value = (value ^ (value >>> 27)) * 0x94d049bb133111ebL;
        return value ^ (value >>> 31);
    }
    private static double hash(long seed, int x, int z) {
        // The top 53 bits become a double in [0, 1), which is then mapped to [-1, 1).
        return ((mix(seed ^ (x * 73428767L) ^ (z * 912931L)) >>> 11) * 0x1.0p-53) * 2.0 - 1.0;
    }
    /**
     * Corner hashes of the unit cell are blended with smoothstepped fractions, so the output stays
     * in [-1, 1] and equals the corner hash at integer points.
     */
    public static double noise(long seed, double x, double z) {
        int x0 = (int) Math.floor(x), z0 = (int) Math.floor(z);
        double tx = smooth(x - x0), tz = smooth(z - z0);
        return (hash(seed, x0, z0) * (1.0 - tx) + hash(seed, x0 + 1, z0) * tx) * (1.0 - tz)
                + (hash(seed, x0, z0 + 1) * (1.0 - tx) + hash(seed, x0 + 1, z0 + 1) * tx) * tz;
    }
    /**
     * Clamps to [0, 1], then applies 3v² - 2v³; 0.25 maps to 0.15625 and 0.5 stays 0.5.
     */
    public static double smooth(double value) {
        value = Math.max(0.0, Math.min(1.0, value));
        return value * value * (3.0 - 2.0 * value);
    }
}
