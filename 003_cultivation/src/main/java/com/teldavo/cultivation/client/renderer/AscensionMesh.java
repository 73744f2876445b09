/*
 * Builds the ascension tribulation effect as streams of quad vertices and billboard motes, handed
 * to caller-supplied Sink and ParticleSink callbacks rather than stored. Each entry point turns
 * age into progress t by dividing by 120 for a major event or 60 for a minor one, and gets its
 * size from scale. Before t = 0.80, draw emits up to three rising membrane waves. From there it
 * emits the beam, or the collapse when the event failed. Mote layouts come from a stateless hash
 * of seed and index, so one seed gives the same motes on every frame.
 */
package com.teldavo.cultivation.client.renderer;

/** Geometry and particle placement for the ascension tribulation effect. */
public final class AscensionMesh {
    private static final double TAU = Math.PI * 2.0;

    private AscensionMesh() {}

    public static int duration(int realm) {
        return 90;
    }

    public static double radius(int realm) {
        // Realm is clamped to 0..11, so the radius runs from 7.0 to 14.15; realm 4 gives 7.0 + 2.6
        // = 9.6.
        return 7.0 + Math.max(0, Math.min(11, realm)) * 0.65;
    }

    public static double scale(int realm, boolean major) {
        // A minor event grows more slowly than a major one, from 3.5 at realm 0 to 5.04 at realm
        // 11.
        return major ? radius(realm) : 3.5 + Math.max(0, Math.min(11, realm)) * 0.14;
    }

    public static void draw(Sink sink, double age, int realm) { draw(sink, age, realm, true); }

    public static void draw(Sink sink, double age, int realm, boolean major) {
        draw(sink, age, realm, major, false);
    }

    public static void draw(Sink sink, double age, int realm, boolean major, boolean failed) {
        double t = age / (major ? 120 : 60);
        // NaN, infinite, non-positive or finished progress draws nothing. For example, age 60 on a
        // major event gives t = 0.5.
        if (!Double.isFinite(t) || t <= 0.0 || t >= 1.0) return;
        double size = scale(realm, major);
        if (failed && t >= 0.80) {
            collapse(sink, (t - 0.80) / 0.20, size);
            return;
        }
        for (int wave = 0; wave < 3; wave++) {
            // Waves start at t = 0.06, 0.25 and 0.44, and each spans 0.42 of t. At t = 0.5 their
            // phases are about 1.05, 0.60 and 0.14. Phase may run to 1.22 because lower bands lag
            // the leading edge by up to 0.23.
            double p = (t - 0.06 - wave * 0.19) / 0.42;
            if (p > 0.0 && p < 1.22) membrane(sink, p, size, t);
        }
        if (t >= 0.80) beam(sink, (t - 0.80) / 0.20, size);
    }

    /** A dim membrane collapsing outward through the final fifth of a failed tribulation. */
    private static void collapse(Sink sink, double p, double size) {
        // spread eases out to 1 and fade falls to 0 as p reaches 1; at p = 0.5, spread is 0.75 and
        // fade is about 0.41.
        double spread = 1.0 - Math.pow(1.0 - p, 2.0);
        double fade = Math.pow(1.0 - p, 1.3);
        for (int shell = 0; shell < 3; shell++) {
            double radius = 0.40 + size * (0.65 * spread + shell * 0.065);
            for (int band = 0; band < 12; band++) {
                for (int i = 0; i < 80; i++) {
                    // Corners 1 and 2 sit on the next band, and corners 2 and 3 on the next
                    // angular step. Each group of four vertices is therefore one quad: (band, i),
                    // (band+1, i), (band+1, i+1), (band, i+1).
                    for (int corner = 0; corner < 4; corner++) {
                        double v = (band + (corner == 1 || corner == 2 ? 1 : 0)) / 12.0;
                        double angle = TAU * (i + (corner >= 2 ? 1 : 0)) / 80.0;
                        double r = radius + Math.sin(v * Math.PI) * size * 0.10;
                        // The lowest band stands highest and every band sinks to 0.08 as p reaches
                        // 1, so the shell flattens onto the ground.
                        double y = 0.08 + (1.0 - v) * (1.0 - p) * size * 0.32;
                        double rune = 1.0 + 0.055 * Math.sin(angle * 5.0 + p * 4.0 + v * 3.0);
                        sink.vertex(Math.cos(angle) * r * rune, y, Math.sin(angle) * r * rune,
                                55 + shell * 8, 53 + shell * 8, 51 + shell * 8,
                                (int) (Math.sin(v * Math.PI) * fade * (75 - shell * 14)));
                    }
                }
            }
        }
    }

    /** Ash motes scattered during the final fifth of a failed tribulation. */
    public static void failureParticles(ParticleSink sink, double age, int realm, boolean major,
                                        long seed, int budget) {
        double t = age / (major ? 120 : 60);
        if (!Double.isFinite(t) || t < 0.80 || t >= 1.0) return;
        double p = (t - 0.80) / 0.20, size = scale(realm, major);
        int count = Math.min(Math.max(0, budget), major ? 650 : 280);
        for (int i = 0; i < count; i++) {
            // A negative budget emits nothing, and the count is capped at 650 or 280. Each mote
            // owns hash slots i*4 to i*4+3, so its angle, spread, height and size are independent
            // draws.
            double angle = random(seed, i * 4) * TAU;
            double fall = 1.0 - Math.pow(1.0 - p, 2.0);
            double r = 0.35 + size * (0.04 + fall * (0.25 + random(seed, i * 4 + 1) * 0.60));
            // Height above 0.08 shrinks with (1 - p)², so the motes settle as they drift outward;
            // alpha starts at 210 and reaches 0 at p = 1.
            double y = 0.08 + size * (0.05 + random(seed, i * 4 + 2) * 0.38) * Math.pow(1.0 - p, 2.0);
            sink.particle(Math.cos(angle) * r, y, Math.sin(angle) * r,
                    0.07 + random(seed, i * 4 + 3) * 0.07, (int) (210 * Math.pow(1.0 - p, 1.25)));
        }
    }

    /**
     * Each band follows a quarter-circle arc. At q = 0 a vertex sits at radius 0.45 + size and
     * height 0.10. At q = 1 it sits at radius 0.45 and height 0.10 + 0.72·size, so a wave climbs
     * inward into a dome.
     */
    private static void membrane(Sink sink, double phase, double size, double t) {
        for (int band = 0; band < 12; band++) {
            double u = band / 12.0, v = (band + 1) / 12.0;
            // Band u covers arc slice a..b and lags the leading edge by 0.23·(1 - u); at phase
            // 0.5, band 0 covers 0.27 to about 0.29. A band clamped to one end has a == b, no
            // area, and is skipped.
            double a = Math.max(0.0, Math.min(1.0, phase - 0.23 + u * 0.23));
            double b = Math.max(0.0, Math.min(1.0, phase - 0.23 + v * 0.23));
            if (a == b) continue;
            for (int i = 0; i < 80; i++) {
                for (int corner = 0; corner < 4; corner++) {
                    boolean outer = corner == 0 || corner == 3;
                    double q = outer ? a : b, theta = q * Math.PI / 2.0;
                    double r = 0.45 + size * (1.0 - Math.sin(theta));
                    double y = 0.10 + size * 0.72 * (1.0 - Math.cos(theta));
                    double angle = TAU * (i + (corner >= 2 ? 1 : 0)) / 80.0;
                    double profile = Math.sin(Math.PI * (outer ? u : v));
                    // Alpha is 0 at both arc ends and full only for q between 1/12 and 7/8. The
                    // last factor fades every wave out between t = 0.80 and 0.86.
                    double fade = Math.min(1.0, q * 12.0) * Math.min(1.0, (1.0 - q) * 8.0)
                            * Math.min(1.0, Math.max(0.0, (0.86 - t) / 0.06));
                    sink.vertex(Math.cos(angle) * r, y, Math.sin(angle) * r,
                            255, 233, 167, (int) (profile * fade * 72));
                }
            }
        }
    }

    /**
     * The column reaches full height by p = 0.16 with a cubic ease-out. From p = 0.18 it widens
     * from 1 to 4.8 times its base. fade ramps in over the first 0.035 of p and then decays to 0
     * at p = 1.
     */
    private static void beam(Sink sink, double p, double size) {
        double rise = Math.min(1.0, p / 0.16);
        double expansion = Math.max(0.0, Math.min(1.0, (p - 0.18) / 0.82));
        double width = 1.0 + 3.8 * (1.0 - Math.pow(1.0 - expansion, 2.0));
        double fade = Math.pow(1.0 - p, 1.05) * Math.min(1.0, p / 0.035);
        double height = size * 3.4 * (1.0 - Math.pow(1.0 - rise, 3.0));
        for (int shell = 0; shell < 6; shell++) {
            // Shell 0 is the narrowest and brightest, with alpha 92 and blue 235; outer shells
            // fall to alpha 15 and blue 185 at shell 5.
            double r = size * (0.025 + shell * 0.027) * width;
            for (int level = 0; level < 12; level++) {
                for (int i = 0; i < 64; i++) {
                    for (int corner = 0; corner < 4; corner++) {
                        double y = (level + (corner == 1 || corner == 2 ? 1 : 0)) / 12.0;
                        double angle = TAU * (i + (corner >= 2 ? 1 : 0)) / 64.0;
                        double vertical = Math.min(1.0, (1.0 - y) * 4.0);
                        sink.vertex(Math.cos(angle) * r, 0.08 + y * height, Math.sin(angle) * r,
                                255, 239, 185 + (5 - shell) * 10,
                                (int) (fade * vertical * (shell == 0 ? 92 : 35 - shell * 4)));
                    }
                }
            }
        }
    }

    /** First-person release: an expanding glowing column and a crest ring around the viewer. */
    public static void interiorRelease(Sink sink, double age, int realm, boolean major) {
        double t = age / (major ? 120 : 60);
        if (!Double.isFinite(t) || t < 0.80 || t >= 1.0) return;
        double p = (t - 0.80) / 0.20, size = scale(realm, major);
        double spread = 1.0 - Math.pow(1.0 - p, 2.0);
        double radius = 0.18 + size * 0.95 * spread;
        double fade = Math.min(1.0, p / 0.045) * Math.pow(1.0 - p, 0.9);

        // Expanding column, fading toward its top.
        for (int band = 0; band < 14; band++) {
            for (int i = 0; i < 96; i++) {
                for (int c = 0; c < 4; c++) {
                    double v = (band + (c == 1 || c == 2 ? 1 : 0)) / 14.0;
                    double a = TAU * (i + (c >= 2 ? 1 : 0)) / 96.0;
                    double y = 0.08 + v * size * 3.4;
                    double r = radius * (1.0 + 0.040 * v);
                    // Raising cos(12a) to the eighth power peaks 24 times around the circle,
                    // adding bright vertical ridges over a 0.72 base.
                    double brightness = 0.72 + 0.28 * Math.pow(Math.cos(a * 12.0), 8.0);
                    sink.vertex(Math.cos(a) * r, y, Math.sin(a) * r,
                            255, 240, 197, (int) (fade * brightness * (1.0 - v)
                                    * (72.0 * (1.0 - p) + 12.0)));
                }
            }
        }

        // Low crest ring at the column's base.
        for (int band = 0; band < 12; band++) {
            for (int i = 0; i < 96; i++) {
                for (int c = 0; c < 4; c++) {
                    double v = (band + (c == 1 || c == 2 ? 1 : 0)) / 12.0;
                    double a = TAU * (i + (c >= 2 ? 1 : 0)) / 96.0;
                    // The crest straddles the column edge by ±0.11·size, never closer than 0.08 to
                    // the axis. Its height sinks to 40% as p reaches 1.
                    double r = Math.max(0.08, radius + (v - 0.5) * size * 0.22);
                    double crest = Math.sin(v * Math.PI);
                    sink.vertex(Math.cos(a) * r, 0.08 + crest * size * 0.13 * (1.0 - p * 0.6),
                            Math.sin(a) * r, 255, 232, 161, (int) (fade * crest * 185));
                }
            }
        }
    }

    public static void particles(ParticleSink sink, double age, int realm, boolean major,
                                 long seed, int budget) {
        double t = age / (major ? 120 : 60);
        if (!Double.isFinite(t) || t < 0.0 || t >= 0.86) return;
        double size = scale(realm, major);
        int count = Math.min(Math.max(0, budget), major ? 2200 : 900);
        for (int i = 0; i < count; i++) {
            // Births fall in [0, 0.68), and the 0.65 power pushes them later. Later motes live
            // shorter, from 0.25 at birth 0 to about 0.14 at 0.68, so the last mote ends near t =
            // 0.82.
            double birth = Math.pow(random(seed, i * 5), 0.65) * 0.68;
            double life = 0.25 - birth * 0.16;
            double p = (t - birth) / life;
            if (p < 0.0 || p > 1.0) continue;
            double angle = random(seed, i * 5 + 1) * TAU;
            double start = size * (0.65 + random(seed, i * 5 + 2) * 0.65);
            double remaining = 1.0 - p * p;
            // Radius and vertical offset shrink by 1 - p², so each mote speeds inward toward
            // height 0.90 on the axis.
            double r = start * remaining;
            double y = 0.90 + (random(seed, i * 5 + 3) * size * 0.65 - 0.3) * remaining;
            double alpha = Math.min(1.0, p * 10.0) * Math.min(1.0, (1.0 - p) * 12.0);
            sink.particle(Math.cos(angle) * r, y, Math.sin(angle) * r,
                    0.05 + random(seed, i * 5 + 4) * 0.045, (int) (alpha * 235));
        }
    }

    /**
     * Mixes seed and index with multiply and xor-shift steps and keeps the top 53 bits. This
     * yields a double in [0, 1) that depends only on the two arguments.
     */
    private static double random(long seed, int index) {
        long x = seed + index * 0x9E3779B97F4A7C15L;
        x = (x ^ (x >>> 30)) * 0xBF58476D1CE4E5B9L;
        x = (x ^ (x >>> 27)) * 0x94D049BB133111EBL;
        return ((x ^ (x >>> 31)) >>> 11) * 0x1.0p-53;
    }

    /**
     * Each run of four consecutive calls forms one quad.
     */
    @FunctionalInterface public interface Sink {
        void vertex(double x, double y, double z, int r, int g, int b, int alpha);
    }

    /**
     * One call per mote; the renderer uses size as the half-width of its square.
     */
    @FunctionalInterface public interface ParticleSink {
        void particle(double x, double y, double z, double size, int alpha);
    }
}
