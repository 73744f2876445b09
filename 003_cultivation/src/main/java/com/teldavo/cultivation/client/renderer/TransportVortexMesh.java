/*
 * Generates the portal's animated geometry as a stream of coloured vertices, four per quad, pushed
 * into a Sink so the caller decides how to store them. draw turns the time into a phase that
 * completes one cycle every 240 time units. It then emits either the lift spring disc, or the
 * vortex aperture followed by its side wisps. In both cases it ends with 24 floating motes.
 * Coordinates lie in a unit space of about -1 to 1 in x and y, with small z offsets for depth. The
 * class keeps no state, so its output depends only on time and the lift flag.
 */
package com.teldavo.cultivation.client.renderer;

public final class TransportVortexMesh {
    private static final double TAU = Math.PI * 2.0D;

    private TransportVortexMesh() {}

    public static void draw(Sink sink, double time, boolean lift) {
        // Time 60 gives a phase of π/2, and time 240 gives 2π.
        double phase = time * TAU / 240.0D;
        if (lift) {
            spring(sink, phase);
        } else {
            aperture(sink, phase);
            wisps(sink, phase);
        }
        motes(sink, phase, lift);
    }

    /**
     * Three sines weighted 1, 0.5 and 0.25 are divided by their sum, 1.75, so the result stays
     * within -1 to 1.
     */
    private static double wave(double u, double v, double phase) {
        return (Math.sin(u * 9.0D + v * 7.0D - phase * 2.0D)
                + 0.5D * Math.sin(u * 19.0D - v * 13.0D + phase * 3.0D)
                + 0.25D * Math.sin(u * 37.0D + v * 23.0D - phase * 5.0D)) / 1.75D;
    }

    /**
     * Gives the aperture's half-width at height y. (1 - y²)^0.68 is 1 at y = 0 and pinches to 0 at
     * y = ±1. A rippling factor of 0.67, varying by at most 0.09, then scales it. For |y| ≥ 1 the
     * base clamps to 0 instead of going negative.
     */
    private static double edge(double y, double phase) {
        return Math.pow(Math.max(0.0D, 1.0D - y * y), 0.68D)
                * (0.67D + 0.055D * Math.sin(y * 18.0D - phase * 2.0D)
                + 0.035D * Math.sin(y * 37.0D + phase * 3.0D));
    }

    private static void aperture(Sink sink, double phase) {
        // Builds a 96-row by 32-column grid of 3072 quads. Corners 0 to 3 walk (column,row),
        // (column+1,row), (column+1,row+1) and (column,row+1), so each quad's vertices go around
        // its outline.
        for (int row = 0; row < 96; row++)
            for (int column = 0; column < 32; column++)
                for (int corner = 0; corner < 4; corner++) {
                    double y = -1.0D
                            + 2 * (row + (corner >= 2 ? 1 : 0)) / 96.0D;
                    double u = -1.0D
                            + 2 * (column
                            + (corner == 1 || corner == 2 ? 1 : 0)) / 32.0D;
                    // u runs from -1 to 1 and is scaled by edge(y), so every row spans the
                    // aperture's width at its height. A small sway is added that vanishes at the
                    // tips.
                    double radius =
                            edge(y, phase) * u + 0.055D * Math.sin(y * 5.0D + phase)
                                    * (1.0D - y * y);
                    // The sample point is rotated by an angle that grows with distance from the
                    // centre and falls with phase, which twists the wave pattern into a turning
                    // spiral.
                    double angle = 2.5D * Math.hypot(radius, y) - phase;
                    double stirred = wave(
                            radius * Math.cos(angle) - y * Math.sin(angle),
                            radius * Math.sin(angle) + y * Math.cos(angle), phase);
                    // |u|^10 stays tiny until the rim: u = 0.5 gives about 0.001, and u = 0.9
                    // gives about 0.35.
                    double rim = Math.pow(Math.abs(u), 10.0D);
                    double mass = Math.pow(0.5D + 0.5D * stirred, 2.0D);
                    double strength = Math.min(1.0D, rim * 0.8D + mass * 0.55D);
                    double filament = Math.pow(
                            Math.max(0.0D, (1.0D - u * u) * (1.0D - y * y)), 0.75D);
                    // filament is 0 on every grid border, so alpha fades to 0 at the rim and tips.
                    // At the centre it reaches 230 to 250, depending on mass.
                    int alpha = (int) ((230.0D + mass * 20.0D) * filament);
                    // Strength 0 gives colour (78, 64, 39) and strength 1 gives (228, 199, 143).
                    // Depth bulges with the wave but is 0 at u = ±1.
                    sink.vertex(radius, y, 0.095D * stirred * (1.0D - u * u),
                            (int) (78.0D + 150.0D * strength),
                            (int) (64.0D + 135.0D * strength),
                            (int) (39.0D + 104.0D * strength), alpha);
                }
    }

    private static void wisps(Sink sink, double phase) {
        // The wisps are mirrored on both sides: 2 × 15 bands × 16 steps gives 480 ribbon quads. u
        // runs along each ribbon and v picks its inner or outer edge.
        for (int side : new int[]{-1, 1})
            for (int band = 0; band < 15; band++)
                for (int step = 0; step < 16; step++)
                    for (int corner = 0; corner < 4; corner++) {
                        double u = (step + (corner >= 2 ? 1 : 0)) / 16.0D;
                        double v = corner == 1 || corner == 2 ? 1.0D : -1.0D;
                        // Band sources start at y -0.90 and step by 0.12, so band 14 starts at
                        // 0.78. Each ribbon then rises by 0.12 to 0.25, depending on pulse.
                        double sourceY = -0.90D + band * 0.12D;
                        double pulse = 0.5D
                                + 0.5D * Math.sin(phase * 2.0D + band * 2.37D + side);
                        double y = sourceY + u * (0.12D + 0.13D * pulse);
                        double thickness =
                                0.026D * Math.sin(Math.PI * u);
                        // y can pass 1 (0.78 + 0.25 = 1.03), so it is capped at 0.999 before edge.
                        // The ribbon hugs the aperture edge and bulges outward by up to 0.13 at
                        // mid-length. Its thickness and alpha are both 0 at its ends.
                        double x = side * (edge(Math.min(0.999D, y), phase)
                                + 0.13D * Math.sin(Math.PI * u) * pulse + thickness * v);
                        sink.vertex(x, y,
                                0.10D * Math.sin(phase + band + u * 3.0D), 255,
                                (int) (218.0D + 25.0D * u),
                                (int) (143.0D + 90.0D * u),
                                (int) (185.0D * Math.sin(Math.PI * u)
                                        * (0.4D + 0.6D * pulse)));
                    }
    }

    private static void spring(Sink sink, double phase) {
        // Builds a disc of 32 rings by 96 sectors, 3072 quads. Radius steps on corners 1 and 2,
        // and angle steps on corners 2 and 3.
        for (int ring = 0; ring < 32; ring++)
            for (int sector = 0; sector < 96; sector++)
                for (int corner = 0; corner < 4; corner++) {
                    double radius =
                            (ring + (corner == 1 || corner == 2 ? 1 : 0)) / 32.0D;
                    double angle = TAU * (sector + (corner >= 2 ? 1 : 0)) / 96.0D;
                    double windAngle = angle + 5.0D * radius - phase * 2.0D;
                    double stirred = wave(radius * Math.cos(windAngle),
                            radius * Math.sin(windAngle), phase);
                    // The fifth power keeps crest near 0 except on narrow bright bands where the
                    // sine peaks. Crest 0 gives colour (75, 176, 190) and crest 1 gives (236, 248,
                    // 247).
                    double crest = Math.pow(0.5D + 0.5D * Math.sin(
                            radius * 35.0D + angle * 3.0D + stirred * 3.0D + phase * 4.0D), 5.0D);
                    // Alpha fades over the outer ninth of the radius: 0.95 gives 0.45, and 1 gives
                    // 0.
                    double outerFade = Math.min(1.0D, (1.0D - radius) * 9.0D);
                    // Positions shrink the disc to about 0.90 of unit radius, with a seven-lobed
                    // wobble of ±0.025. The shading above still uses the unscaled radius.
                    double sourceRadius =
                            radius * (0.90D + 0.025D * Math.sin(angle * 7.0D + phase * 2.0D));
                    double depth = 0.028D + 0.03D * (1.0D - radius) - 0.012D * stirred * radius;
                    sink.vertex(sourceRadius * Math.cos(angle), sourceRadius * Math.sin(angle), depth,
                            (int) (75.0D + 161.0D * crest),
                            (int) (176.0D + 72.0D * crest),
                            (int) (190.0D + 57.0D * crest),
                            (int) ((110.0D + 110.0D * crest) * outerFade));
                }
    }

    private static void motes(Sink sink, double phase, boolean lift) {
        // All 24 motes share one 240-unit life cycle, each offset by 1/24 of it. age is the
        // fractional part, from 0 to 1.
        for (int index = 0; index < 24; index++) {
            double timeOffset = phase / TAU + index / 24.0D;
            double age = timeOffset - Math.floor(timeOffset);
            double angle = index * 2.399D + phase;
            // In lift mode a mote spirals inward from radius 0.90 to 0 over its life. Otherwise it
            // rises from y -1 to 1 on a side chosen by index parity. Its x swells to the widest at
            // mid-life and returns to 0 at both ends.
            double radius = lift ? 0.90D * (1.0D - age)
                    : 0.82D + 0.05D * Math.sin(angle * 3.0D);
            double x = lift ? radius * Math.cos(angle)
                    : (index % 2 == 0 ? -1 : 1) * radius
                            * Math.pow(Math.sin(Math.PI * age), 0.7D);
            double y = lift ? radius * Math.sin(angle) : age * 2.0D - 1.0D;
            double z = lift ? -0.02D - 0.045D * Math.sin(Math.PI * age)
                    : 0.18D * Math.sin(angle);
            // Size and alpha both follow sin(π·age), so each mote grows and fades in and out,
            // peaking at age 0.5. The four corners at 0, 90, 180 and 270 degrees form a diamond.
            double size = 0.012D + 0.008D * Math.sin(Math.PI * age);
            for (int corner = 0; corner < 4; corner++) {
                double cornerAngle = TAU * corner / 4.0D;
                sink.vertex(x + size * Math.cos(cornerAngle),
                        y + size * Math.sin(cornerAngle), z, 246, 241, 193,
                        (int) (220.0D * Math.sin(Math.PI * age)));
            }
        }
    }

    @FunctionalInterface
    public interface Sink {
        void vertex(double x, double y, double z, int red, int green, int blue, int alpha);
    }
}
