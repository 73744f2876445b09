/*
 * Builds a procedural shape as flat quads for a given time, either the body pose or an expanding
 * impact burst. A Builder takes reusable points from a fixed pool and writes each quad's four
 * corners, colour and alpha straight into a Frame's arrays. The sphere, tongue, mantle and ear
 * helpers all write through it. Cache keeps one Frame per mode and time slot and rebuilds it
 * whenever the exact time differs. The static frame method instead builds a fresh copy and turns
 * it into a list of BeastArtMesh faces.
 */
package com.teldavo.cultivation.client.renderer;

import java.util.ArrayList;
import java.util.List;

/** Procedural Foxfire shape for the mystical art renderer. */
public final class FoxfireMesh {
    private FoxfireMesh() {}

    /** Animation cache keyed by mode (body or impact) and time slot. */
    public static final class Cache {
        /**
         * The cache holds two modes by 32 slots. A slot is a 1/20 time step, so slots wrap every
         * 1.6 time units.
         */
        private final Frame[][] frames = new Frame[2][32];
        private final Builder builder = new Builder();

        public Frame frame(double time, boolean impact) {
            int mode = impact ? 1 : 0;
            // For example, time 1.63 gives floor(32.6) = 32 and slot 0. Time -0.01 gives
            // floor(-0.2) = -1, and floorMod puts it in slot 31.
            int slot = Math.floorMod((int) Math.floor(time * 20.0), 32);
            Frame result = this.frames[mode][slot];
            // Capacities match what build emits. Impact is one sphere of 72 faces plus 12 tongues
            // of 36 faces, 504 = 8 * 63. The body is 14 spheres (1008), the mantle (480), 10
            // tongues (360), ear parts (8), cheek parts (6) and eye parts (4), 1866 = 6 * 311. Any
            // faces added to build need these raised.
            if (result == null) this.frames[mode][slot] = result = new Frame(impact ? 8 * 63 : 6 * 311);
            // The key is the exact bit pattern of time, so two times in one slot still rebuild
            // each other's frame. A hit only comes from asking for the very same time again.
            long key = Double.doubleToLongBits(time);
            if (!result.ready || result.timeKey != key) {
                result.faces = 0;
                builder.output = result;
                // Both faces and used must restart at zero before building, because quad appends
                // at faces and point takes the next pooled point at used.
                builder.used = 0;
                build(builder, time, impact);
                result.timeKey = key;
                result.ready = true;
            }
            return result;
        }
    }

    /** A flat-per-face generated frame; coordinates are absolute model positions. */
    public static final class Frame {
        /**
         * Positions hold twelve floats per face: the four corners' x, y, z in quad order. The rgb
         * and alpha arrays hold one value per face.
         */
        private final float[] positions, alpha;
        private final int[] rgb;
        private int faces;
        private long timeKey;
        private boolean ready;

        private Frame(int capacity) {
            positions = new float[capacity * 12];
            alpha = new float[capacity];
            rgb = new int[capacity];
        }
        public int faceCount() { return faces; }
        public float position(int index) { return positions[index]; }
        public int color(int face) { return rgb[face]; }
        public float alpha(int face) { return alpha[face]; }
    }

    private static final class Point { double x, y, z; }

    private static final class Builder {
        /**
         * Pooled points are overwritten on every build, so quad copies their coordinates into the
         * frame at once and no Point is kept past a build. The body build takes 6062 of the 8192
         * points, and impact takes 2016.
         */
        private final Point[] points = new Point[8192];
        private Frame output;
        private int used;
        Builder() { for (int i = 0; i < points.length; i++) points[i] = new Point(); }
        Point point(double x, double y, double z) {
            Point p = points[used++]; p.x = x; p.y = y; p.z = z; return p;
        }
        void vertex(int at, Point p) {
            output.positions[at] = (float) p.x; output.positions[at + 1] = (float) p.y; output.positions[at + 2] = (float) p.z;
        }
        void quad(Point a, Point b, Point c, Point d, int rgb, float alpha) {
            int face = output.faces++; int at = face * 12; vertex(at, a); vertex(at + 3, b); vertex(at + 6, c); vertex(at + 9, d);
            output.rgb[face] = rgb; output.alpha[face] = alpha;
        }
    }

    public static List<BeastArtMesh.Face> frame(double time, boolean impact) {
        // A new Cache is made on each call, so nothing is reused between calls. The result is
        // copied into new BeastArtMesh points and faces.
        Frame f = new Cache().frame(time, impact);
        List<BeastArtMesh.Face> out = new ArrayList<>(f.faceCount());
        for (int i = 0; i < f.faceCount(); i++) {
            out.add(new BeastArtMesh.Face(immutable(f, i * 12), immutable(f, i * 12 + 3), immutable(f, i * 12 + 6),
                    immutable(f, i * 12 + 9), f.color(i), f.alpha(i)));
        }
        return out;
    }

    private static BeastArtMesh.Point immutable(Frame f, int at) {
        return new BeastArtMesh.Point(f.position(at), f.position(at + 1), f.position(at + 2));
    }

    private static void build(Builder out, double time, boolean impact) {
        if (impact) {
            // In impact mode the sphere's radius grows as 0.4 + 2.5 * time. The 12 tongues sit 30°
            // apart; their bases move out by 2 * time and their length is 0.9 + 2 * time.
            sphere(out, 0, 0, 0, 0.4 + time * 2.5, 0.4 + time * 2.5, 0.4 + time * 2.5, 0xFF5820, 0.7f);
            for (int i = 0; i < 12; i++) { double a = i * Math.PI / 6.0; tongue(out, Math.cos(a) * time * 2.0, Math.sin(a) * time * 2.0, 0, 0.16, 0.9 + time * 2.0, a + time, 0xFFB335, .7f); }
            return;
        }
        sphere(out, 0, 0, .04, .47, .43, .52, 0xC52B12, .88f);
        sphere(out, 0, 0, -.08, .41, .37, .44, 0xF44A14, .96f);
        sphere(out, 0, -.04, -.28, .36, .29, .28, 0xEE451C, 1f);
        ear(out, -1); ear(out, 1);
        for (int side = -1; side <= 1; side += 2) {
            // These parts are mirrored: side runs -1 then +1, flipping every x. Quads that repeat
            // a point (tip twice, or cheek twice) collapse to triangles.
            Point cheek = out.point(side * .34, -.015, -.44), jaw = out.point(side * .20, -.23, -.47), tip = out.point(0, -.155, -.79), inner = out.point(side * .075, -.075, -.71);
            quad(out, cheek, jaw, tip, inner, 0xFFCD7B, 1f);
            quad(out, cheek, inner, out.point(side * .09, .025, -.57), cheek, 0xFF7A23, 1f);
            quad(out, jaw, out.point(0, -.26, -.47), tip, tip, 0xEE6D22, 1f);
        }
        sphere(out, 0, -.14, -.79, .047, .029, .035, 0x922318, 1f);
        for (int side = -1; side <= 1; side += 2) {
            quad(out, out.point(side * .08, .045, -.542), out.point(side * .27, .095, -.475), out.point(side * .24, .015, -.509), out.point(side * .10, -.015, -.561), 0x5E120A, 1f);
            quad(out, out.point(side * .105, .028, -.562), out.point(side * .245, .063, -.511), out.point(side * .21, .016, -.533), out.point(side * .12, .008, -.566), 0xFFF1C1, 1f);
        }
        mantle(out, time);
        for (int i = 0; i < 5; i++) {
            double a = i * Math.PI * 2.0 / 5.0; double x = Math.cos(a) * .28, y = Math.sin(a) * .28; double length = 1.6 + .25 * Math.sin(i * 2 + time * 7);
            tongue(out, x, y, .2, .13, length, a + time * 5, 0xF94813, .65f);
            tongue(out, x * .7, y * .7, .22, .058, length * .8, a + time * 5, 0xFFC04A, .82f);
        }
        for (int i = 0; i < 10; i++) {
            // Each of the ten small ellipsoids cycles t from 0 to 1 with its own offset, moving
            // out along +z while shrinking and fading with 1 - t. For example, i = 0 at time 0.5
            // gives t = 0.85, z = 1.945 and alpha 0.15.
            double t = (time * 1.7 + i * .137) % 1.0; double a = i * 2.4;
            sphere(out, Math.cos(a) * (.23 + t * .36), Math.sin(a) * (.23 + t * .36), .5 + t * 1.7, .024 * (1 - t), .027 * (1 - t), .1 * (1 - t), 0xFFC664, (float) (1 - t));
        }
    }

    private static void mantle(Builder out, double time) {
        for (int layer = 0; layer < 2; layer++) {
            // base records where this layer's 13 by 21 grid of points starts in the pool, so the
            // quad pass can index them as base + band * 21 + i. No other points may be taken
            // between the two loops.
            int base = out.used;
            // i runs 0 to 20 over angles 0 to 2π, so the first and last columns meet and close the
            // tube. The radius shrinks with (1 - t)^0.7 and ripples over time.
            for (int band = 0; band <= 12; band++) for (int i = 0; i <= 20; i++) {
                double t = band / 12.0, a = i * Math.PI / 10.0, r = (.46 - layer * .09) * Math.pow(1 - t, .7) * (1 + .1 * Math.sin(a * 5 - t * 9 + time * 9));
                out.point(Math.cos(a) * r + .09 * Math.sin(t * 6 - time * 6) * t, Math.sin(a) * r + .08 * Math.cos(t * 8 - time * 7) * t, .14 + t * (1.9 - layer * .3));
            }
            for (int band = 0; band < 12; band++) for (int i = 0; i < 20; i++) quad(out,
                    out.points[base + band * 21 + i], out.points[base + (band + 1) * 21 + i], out.points[base + (band + 1) * 21 + i + 1], out.points[base + band * 21 + i + 1],
                    layer == 0 ? 0xED3913 : 0xFF8527, (float) ((layer == 0 ? .52 : .65) * Math.pow(1 - band / 12.0, .7)));
        }
    }

    private static void ear(Builder out, int side) {
        // Each side is built from three quads that repeat corner c, making triangles that meet at
        // c, plus one more lighter triangle.
        Point a = out.point(side * .12, .22, -.30), b = out.point(side * .40, .23, -.13), c = out.point(side * .30, .69, -.08), d = out.point(side * .20, .27, .05);
        quad(out, a, b, c, c, 0xFF7730, 1f); quad(out, b, d, c, c, 0xCB2A13, 1f); quad(out, d, a, c, c, 0xE44316, 1f);
        quad(out, out.point(side * .19, .28, -.28), out.point(side * .33, .29, -.19), out.point(side * .285, .56, -.12), out.point(side * .285, .56, -.12), 0xFFDC8B, 1f);
    }

    private static void tongue(Builder out, double x, double y, double z, double width, double length, double phase, int rgb, float alpha) {
        // Nine segments run along z, each a four-sided tube around a swaying centre line. Width
        // tapers as (1 - t)^0.65 and reaches zero at the far end. Alpha falls as 1 - 0.8t, so the
        // last segment keeps about 29%.
        for (int i = 0; i < 9; i++) {
            double t = i / 9.0, u = (i + 1) / 9.0, w = width * Math.pow(1 - t, .65), v = width * Math.pow(1 - u, .65);
            double xx = x + Math.sin(t * 5 + phase) * .13 * t, yy = y + Math.cos(t * 4 + phase) * .13 * t;
            double ux = x + Math.sin(u * 5 + phase) * .13 * u, uy = y + Math.cos(u * 4 + phase) * .13 * u;
            for (int j = 0; j < 4; j++) {
                double a = j * Math.PI / 2.0, b = (j + 1) * Math.PI / 2.0;
                quad(out, out.point(xx + Math.cos(a) * w, yy + Math.sin(a) * w, z + t * length), out.point(xx + Math.cos(b) * w, yy + Math.sin(b) * w, z + t * length),
                        out.point(ux + Math.cos(b) * v, uy + Math.sin(b) * v, z + u * length), out.point(ux + Math.cos(a) * v, uy + Math.sin(a) * v, z + u * length), rgb, alpha * (float) (1 - t * .8));
            }
        }
    }

    private static final double[][] SPHERE = sphereTemplate();

    private static double[][] sphereTemplate() {
        // The template has 72 rows: 12 steps around by 6 bands from -π/2 to π/2. Each row holds
        // four unit-sphere corners (12 values) plus a shade factor at index 12.
        double[][] template = new double[72][13];
        for (int j = 0; j < 6; j++) for (int i = 0; i < 12; i++) {
            double a = i * Math.PI / 6, b = (i + 1) * Math.PI / 6, c = -Math.PI / 2 + j * Math.PI / 6, d = c + Math.PI / 6;
            double[] angles = {a, c, b, c, b, d, a, d};
            double[] row = template[j * 12 + i];
            for (int k = 0; k < 4; k++) {
                double u = angles[k * 2], v = angles[k * 2 + 1];
                row[k * 3] = Math.cos(u) * Math.cos(v); row[k * 3 + 1] = Math.sin(v); row[k * 3 + 2] = Math.sin(u) * Math.cos(v);
            }
            // Shade brightens toward the top band and toward angle 0. For example, j = 5, i = 0
            // gives 1.06, and j = 0, i = 6 gives 0.79.
            row[12] = .82 + .18 * (j + 1) / 6.0 + .06 * Math.cos(a);
        }
        return template;
    }

    private static void sphere(Builder out, double x, double y, double z, double rx, double ry, double rz, int rgb, float alpha) {
        // Scales the template by the three radii and moves it to the centre, giving an ellipsoid
        // of 72 faces.
        for (double[] v : SPHERE) quad(out,
                out.point(x + rx * v[0], y + ry * v[1], z + rz * v[2]),
                out.point(x + rx * v[3], y + ry * v[4], z + rz * v[5]),
                out.point(x + rx * v[6], y + ry * v[7], z + rz * v[8]),
                out.point(x + rx * v[9], y + ry * v[10], z + rz * v[11]), shade(rgb, v[12]), alpha);
    }

    private static int shade(int c, double m) {
        // Each channel is multiplied and clamped to 255 on its own. For example, 0xFF5820 with
        // factor 1.06 gives 255, 93, 33.
        return (Math.min(255, (int) (((c >> 16) & 255) * m)) << 16) | (Math.min(255, (int) (((c >> 8) & 255) * m)) << 8) | Math.min(255, (int) ((c & 255) * m));
    }

    private static void quad(Builder out, Point a, Point b, Point c, Point d, int rgb, float alpha) { out.quad(a, b, c, d, rgb, alpha); }
}
