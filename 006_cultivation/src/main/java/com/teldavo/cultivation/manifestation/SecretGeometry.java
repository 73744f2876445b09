/*
 * Maps world x and z onto a grid of fixed-size secret-realm squares and computes, for each column,
 * whether it lies inside that square's cavern and where its floor, ceiling and water sit. cell and
 * at convert between slot numbers and squares, while column shapes the cavern from a wobbling rim
 * and the value noise built by noise and hash. Every result depends only on the world seed and the
 * coordinates.
 */
package com.teldavo.cultivation.manifestation;

import com.teldavo.cultivation.realmgate.RealmGateRuinPlan;

import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;

/** Fixed grid of secret-realm cells; each cell's shape derives from the world seed and its slot. */
public final class SecretGeometry {
    public static final int STRIDE = 8192;
    public static final int COLUMNS = 1024;
    public static final int MAX_SLOTS = 3_584_000;

    public record Cell(int slot, int x, int z, SecretGrade grade, long seed) {}
    public record Column(boolean cavern, int floor, int ceiling, int water, double edge) {}

    /**
     * Slots run row by row, 1024 per row, with the centre half a stride in: slot 1025 is column 1,
     * row 1, centre (12288, 12288), and its grade is entry 1025 mod 7 = 3, CORRUPTED.
     */
    public static Cell cell(long worldSeed, int slot) {
        return new Cell(slot, Math.floorMod(slot, COLUMNS) * STRIDE + STRIDE / 2,
                Math.floorDiv(slot, COLUMNS) * STRIDE + STRIDE / 2,
                SecretGrade.read(slot),
                RealmGateRuinPlan.mix(worldSeed ^ ((long) slot * 0x632BE59BD9B4E019L)));
    }

    public static Cell at(long worldSeed, int x, int z) {
        return cell(worldSeed, Math.floorDiv(z, STRIDE) * COLUMNS + Math.floorDiv(x, STRIDE));
    }

    public static boolean allocatedSpace(int x, int z) {
        // x must lie in 0 to 8,388,607, and z must be at least 0 and below 3500 strides, which is
        // 28,672,000.
        return x >= 0 && z >= 0 && x < STRIDE * COLUMNS && z < MAX_SLOTS / COLUMNS * STRIDE;
    }

    private static double hash(long seed, int x, int z) {
        // Keeps the top 53 bits of the mixed value and scales them to a double in [0, 1).
        return (RealmGateRuinPlan.mix(seed ^ ((long) x * 0x9E3779B97F4A7C15L)
                ^ ((long) z * 0x632BE59BD9B4E019L)) >>> 11) * (1.0 / (1L << 53));
    }

    /**
     * Blends the four surrounding lattice hashes bilinearly with smoothstep weights, so the result
     * stays in [0, 1).
     */
    public static double noise(long seed, double x, double z) {
        int ix = Mth.m_14107_(x), iz = Mth.m_14107_(z);
        double fx = x - ix, fz = z - iz;
        fx = fx * fx * (3.0 - 2.0 * fx);
        fz = fz * fz * (3.0 - 2.0 * fz);
        return Mth.m_14139_(fz,
                Mth.m_14139_(fx, hash(seed, ix, iz), hash(seed, ix + 1, iz)),
                Mth.m_14139_(fx, hash(seed, ix, iz + 1), hash(seed, ix + 1, iz + 1)));
    }

    public static Column column(long worldSeed, int x, int z) {
        if (!allocatedSpace(x, z)) return new Column(false, 320, 320, 58, 0);
        Cell c = at(worldSeed, x, z);
        double dx = x - c.x, dz = z - c.z;
        // The radius is 0.46 of the grade's diameter, 46 for HUMAN; the three sine terms keep the
        // rim within 0.69 to 1.31 times that.
        double r = c.grade.diameter * 0.46;
        double angle = Math.atan2(dz, dx);
        double phase = ((c.seed >>> 16) & 0xFFFFL) / 65535.0 * Math.PI * 2;
        double rim = r * (1 + 0.16 * Math.sin(angle * 3 + phase)
                + 0.09 * Math.sin(angle * 5 - phase) + 0.06 * Math.sin(angle * 9 + phase));
        double distance = Math.sqrt(dx * dx + dz * dz);
        // Noise roughens the rim so the outline is irregular.
        double edge = rim - distance + (noise(c.seed, x / 34.0, z / 34.0) - 0.5)
                * Math.min(25.0, r * 0.10);
        if (edge <= 0) return new Column(false, 320, 320, 58, edge);
        double hills = noise(c.seed + 7, x / 87.0, z / 87.0) * 30
                + noise(c.seed + 29, x / 23.0, z / 23.0) * 12;
        // Before the apron is applied, the floor lies between 49 and just under 136.
        int floor = (int) (49 + hills
                + Math.pow(noise(c.seed + 45, x / 160.0, z / 160.0), 4.0) * 45);
        // Within 18 blocks of the centre the floor is held at 64, just under the entrance at y 65,
        // blending fully to the noisy floor by 38 blocks; at 28 blocks it is halfway.
        double apron = Mth.m_14008_((distance - 18.0) / 20.0, 0, 1);
        floor = (int) Mth.m_14139_(apron, 64, floor);
        // Taper rises from 0 at the rim to 1 at min(90, 0.38 r) inside it, and the square root
        // makes the ceiling climb steeply near the edge: 2 above the floor at the rim, up to about
        // 202 above it inside, capped at 304.
        double taper = Mth.m_14008_(edge / Math.min(90.0, r * 0.38), 0, 1);
        taper = Math.sqrt(taper);
        int ceiling = floor + 2 + (int) (taper * (145
                + noise(c.seed + 97, x / 53.0, z / 53.0) * 55));
        ceiling = Math.min(304, ceiling);
        return new Column(true, floor, ceiling, 58, edge);
    }

    public static net.minecraft.core.BlockPos entrance(long worldSeed, int slot) {
        Cell c = cell(worldSeed, slot);
        return new net.minecraft.core.BlockPos(c.x, 65, c.z);
    }
}
