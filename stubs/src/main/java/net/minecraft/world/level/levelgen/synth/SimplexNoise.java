// Stand-in for Minecraft's SimplexNoise: seeded two-dimensional simplex noise (values about -1..1), computed for real.
package net.minecraft.world.level.levelgen.synth;

import net.minecraft.util.RandomSource;

/**
 * Two-dimensional simplex noise from a seed: the constructor shuffles 0..255 with the random
 * source into a 512-entry repeated table, and getValue picks three triangle corners, sums their
 * falloff-weighted gradient dots, and scales by 70.
 */
public class SimplexNoise {
    private static final int[][] GRADIENTS = {
        {1, 1}, {-1, 1}, {1, -1}, {-1, -1}, {1, 0}, {-1, 0}, {0, 1}, {0, -1}
    };
    private static final double F2 = 0.5D * (Math.sqrt(3.0D) - 1.0D);
    private static final double G2 = (3.0D - Math.sqrt(3.0D)) / 6.0D;

    private final int[] perm = new int[512];

    public SimplexNoise(RandomSource random) {
        int[] p = new int[256];
        for (int i = 0; i < 256; i++) p[i] = i;
        for (int i = 255; i > 0; i--) {
            int j = random.m_188503_(i + 1);
            int t = p[i];
            p[i] = p[j];
            p[j] = t;
        }
        for (int i = 0; i < 512; i++) perm[i] = p[i & 255];
    }

    private double corner(int gradient, double x, double y) {
        double t = 0.5D - x * x - y * y;
        if (t < 0.0D) return 0.0D;
        int[] g = GRADIENTS[gradient & 7];
        t *= t;
        return t * t * (g[0] * x + g[1] * y);
    }

    /** getValue(x, y) */
    public double m_75464_(double x, double y) {
        double s = (x + y) * F2;
        int i = (int) Math.floor(x + s);
        int j = (int) Math.floor(y + s);
        double t = (i + j) * G2;
        double x0 = x - (i - t);
        double y0 = y - (j - t);
        int i1 = x0 > y0 ? 1 : 0;
        int j1 = x0 > y0 ? 0 : 1;
        double x1 = x0 - i1 + G2;
        double y1 = y0 - j1 + G2;
        double x2 = x0 - 1.0D + 2.0D * G2;
        double y2 = y0 - 1.0D + 2.0D * G2;
        int ii = i & 255;
        int jj = j & 255;
        double n0 = corner(perm[ii + perm[jj]], x0, y0);
        double n1 = corner(perm[ii + i1 + perm[jj + j1]], x1, y1);
        double n2 = corner(perm[ii + 1 + perm[jj + 1]], x2, y2);
        return 70.0D * (n0 + n1 + n2);
    }
}
