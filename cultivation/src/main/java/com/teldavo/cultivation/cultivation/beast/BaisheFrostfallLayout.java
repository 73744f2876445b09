package com.teldavo.cultivation.cultivation.beast;

/**
 * Where and when each of the frostfall's 224 ice shards falls, in authored units around the
 * caster (16 per block; x to the right, z negative ahead). Each row: landing x, landing z, start
 * offset dx and dz of the tip from the landing point, start height, shard length, radius, then
 * the times (seconds) it forms, is released and lands, a seed in [0, 1), and 1 for the eight
 * major shards (0 otherwise). The eight majors come first, 45 degrees apart; the minor shards
 * follow on a sunflower spiral out to 35 blocks, forming over about nine seconds so every shard
 * has landed and faded well inside the 16-second spell.
 */
public final class BaisheFrostfallLayout {
    public static final int COUNT = 224;
    /** Landing radii of the eight major shards. */
    private static final double[] MAJOR_RADII = {224, 432, 304, 468, 384, 496, 272, 448};

    public static final double[][] ICE_LAYOUT = build();

    private BaisheFrostfallLayout() {}

    private static double[][] build() {
        double[][] rows = new double[COUNT][];
        double golden = Math.PI * (3.0 - Math.sqrt(5.0));
        for (int i = 0; i < COUNT; i++) {
            boolean major = i < MAJOR_RADII.length;
            double angle, radius;
            if (major) {
                angle = i * Math.PI / 4.0;
                radius = MAJOR_RADII[i];
            } else {
                int k = i - MAJOR_RADII.length;
                angle = k * golden;
                radius = 48.0 + 512.0 * Math.sqrt((k + 0.5) / (COUNT - MAJOR_RADII.length));
            }
            double x = Math.sin(angle) * radius, z = -Math.cos(angle) * radius;
            double sky = major ? 448.0 : 320.0 + 96.0 * noise(i * 3 + 1);
            // The shard comes in slanted from the caster's side: its tip starts nearer the centre.
            double slant = (major ? 0.12 : 0.18) * sky;
            double dx = -Math.sin(angle) * slant, dz = Math.cos(angle) * slant;
            double length = major ? 40.0 : 20.0 + 8.0 * noise(i * 3 + 2);
            double r = major ? 12.0 : 6.0 + 2.0 * noise(i * 3 + 3);
            double born = major ? 0.5 + i * 0.55 : 0.6 + 8.4 * (i - MAJOR_RADII.length) / (double) (COUNT - MAJOR_RADII.length);
            double release = born + (major ? 1.2 : 0.8);
            double impact = release + (major ? 1.4 : 1.1);
            rows[i] = new double[]{x, z, dx, dz, sky, length, r, born, release, impact, noise(i * 3), major ? 1.0 : 0.0};
        }
        return rows;
    }

    // Deterministic value in [0, 1) for an index.
    private static double noise(int i) {
        double n = Math.sin(i * 12.9898 + 78.233) * 43758.5453;
        return n - Math.floor(n);
    }
}
