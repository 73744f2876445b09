/*
 * Builds one frame of an animated effect as a list of colored four-corner faces in local
 * coordinates, chosen by an Art value and a time in seconds. frame picks a recipe for each Art and
 * calls the shape builders ring, helix, leaf, gem and mountain, plus inline dome ribs; every
 * builder appends to the same output list. Corner positions come from radial, leafPoint and dome.
 * main prints every face of a frame as a comma-separated row.
 */
package com.teldavo.cultivation.client.renderer;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public final class BeastArtMesh {
    /**
     * Colors are packed as 0xRRGGBB; transparency travels separately in each Face's alpha.
     */
    private static final int JADE = 0x61D6AF;
    private static final int GOLD = 0xF4D795;
    private static final int WATER = 0x429CCF;
    private static final int PEARL = 0xC8EDEE;
    private static final int FIRE = 0xF58135;

    public enum Art {
        HOWL, HALO, QUAKE, TORRENT, VEIL, PEARL, TIDE, SEAL, LANCE, EMBER, FEATHER, REBIRTH
    }

    public record Point(double x, double y, double z) {
    }

    /**
     * gem and mountain caps repeat a corner to make triangles. rgb is packed 0xRRGGBB, and alpha
     * is clamped to 0..1 only when it is drawn.
     */
    public record Face(Point a, Point b, Point c, Point d, int rgb, float alpha) {
    }

    private BeastArtMesh() {
    }

    /**
     * Returns a new list on each call. Negative seconds are treated as 0, so anything before the
     * start shows the first frame.
     */
    public static List<Face> frame(Art art, double seconds) {
        List<Face> out = new ArrayList<>(512);
        double t = Math.max(0, seconds);
        switch (art) {
            case HOWL -> {
                // The three strands are offset by 2.094 rad (about a third of a turn), and the
                // middle strand is gold.
                for (int i = 0; i < 3; i++) helix(out, 9, 0.25, 3.8, t * 3 + i * 2.094, 0.17, i == 1 ? GOLD : JADE, 0.58f);
                // Four upright rings step back along z by 2.2 and grow by 1.05 in radius: 0.5,
                // 1.55, 2.6, 3.65.
                for (int i = 0; i < 4; i++) ring(out, 0.5 + i * 1.05, 0.055, 0, -i * 2.2, t + i * 0.3, true, PEARL, 0.55f);
            }
            case HALO -> {
                ring(out, 2.5, 0.025, 0, 0, -t, false, GOLD, 0.48f);
                for (int i = 0; i < 6; i++) {
                    // The floor makes the six leaves jump rather than spin. t*20/8 is 2.5t, so the
                    // angle advances by π/12 every 0.4 s. At t=1.0, floor(2.5)=2, which gives a
                    // 30° offset.
                    double a = i * Math.PI / 3 + Math.floor(t * 20 / 8) * Math.PI / 12;
                    leaf(out, Math.cos(a) * 2.5, 0, Math.sin(a) * 2.5, 0.25, 1.4, a, JADE);
                    gem(out, Math.cos(a) * 2.5, 0, Math.sin(a) * 2.5, 0.045, 0.84, GOLD, 0.72f);
                }
            }
            case QUAKE -> {
                // This gives flat concentric rings of radius 2, 4.3 and 6.6, lifted slightly
                // higher each time to 0.04, 0.065 and 0.09.
                for (int i = 0; i < 3; i++) ring(out, 2 + i * 2.3, 0.12, 0.04 + i * 0.025, 0, t * 0.3 + i, false, i == 1 ? GOLD : JADE, 0.62f);
                for (int i = 0; i < 12; i++) {
                    double a = i * Math.PI / 6;
                    // Each gem's half-height swings between 0.35 and 0.65, with a different phase
                    // for each index.
                    gem(out, Math.cos(a) * 4.3, 0.5, Math.sin(a) * 4.3, 0.22, 0.5 + 0.15 * Math.sin(i * 2 + t), PEARL, 0.68f);
                }
            }
            case TORRENT, TIDE -> {
                // TIDE gets 5 strands over length 10, and TORRENT gets 3 over length 12. The
                // phases are spread evenly at 2π/strands.
                int strands = art == Art.TIDE ? 5 : 3;
                double length = art == Art.TIDE ? 10 : 12;
                for (int i = 0; i < strands; i++) helix(out, length, 0.18, 1.35, t * 4 + i * Math.PI * 2 / strands, 0.16, i % 2 == 0 ? WATER : PEARL, 0.64f);
                // Five upright rings are spaced length/5 apart along the strands, growing by 0.23
                // in radius each.
                for (int i = 0; i < 5; i++) ring(out, 0.25 + i * 0.23, 0.045, 0, -i * length / 5, t + i, true, PEARL, 0.52f);
            }
            case VEIL -> {
                ring(out, 5, 0.05, 0, 0, t * 0.2, false, PEARL, 0.6f);
                ring(out, 4.85, 0.1, 0.12, 0, -t * 0.2, false, WATER, 0.35f);
                for (int i = 0; i < 8; i++) {
                    double a = i * Math.PI / 4 + t * 0.08;
                    for (int j = 0; j < 20; j++) {
                        // Twenty steps of π/40 sweep b from 0 to π/2, from the rim of a radius-5
                        // hemisphere to its apex. Each of the 8 ribs is 0.016 rad wide and drifts
                        // slowly with t.
                        double b = j * Math.PI / 40, c = (j + 1) * Math.PI / 40;
                        out.add(new Face(dome(a - 0.008, b), dome(a + 0.008, b), dome(a + 0.008, c), dome(a - 0.008, c), PEARL, 0.4f));
                    }
                }
                for (int i = 0; i < 32; i++) {
                    double a = i * Math.PI / 16;
                    leaf(out, Math.cos(a) * 4.85, 0.3, Math.sin(a) * 4.85, 0.1, 0.5, a, PEARL);
                }
                // This sits just above the dome apex at y=5.
                gem(out, 0, 5.2, 0, 0.15, 0.4, PEARL, 0.82f);
            }
            case PEARL -> {
                gem(out, 0, 0, 0, 0.18, 0.23, PEARL, 0.95f);
                ring(out, 0.3, 0.025, 0, 0, t * 4, true, WATER, 0.72f);
                // A negative length sends the helix toward +z. Its radius narrows from 0.18 to
                // 0.02.
                helix(out, -1.6, 0.18, 0.02, t * 8, 0.06, PEARL, 0.48f);
            }
            case SEAL -> {
                ring(out, 4, 0.1, 0.03, 0, t * 0.15, false, GOLD, 0.66f);
                ring(out, 3.6, 0.04, 0.06, 0, -t * 0.2, false, JADE, 0.5f);
                for (int i = 0; i < 5; i++) {
                    double a = i * Math.PI * 2 / 5;
                    // The heights cycle through 1, 1.35, 1.7, 1, 1.35 by index.
                    mountain(out, Math.cos(a) * 2.6, Math.sin(a) * 2.6, i);
                    gem(out, Math.cos(a) * 2.6, 1.9, Math.sin(a) * 2.6, 0.09, 0.65, GOLD, 0.86f);
                }
            }
            case LANCE -> helix(out, -2.5, 0.22, 0.03, t * 8, 0.055, GOLD, 0.6f);
            case EMBER, REBIRTH -> {
                // EMBER grows its radius as 1+5t until it reaches 5 at t=0.8. REBIRTH keeps a
                // fixed 2.1.
                double radius = art == Art.EMBER ? Math.min(5, 1 + t * 5) : 2.1;
                ring(out, radius, 0.15, 0.1, 0, t, false, FIRE, 0.58f);
                for (int i = 0; i < 12; i++) {
                    double a = i * Math.PI / 6 + t * 0.35;
                    double y = art == Art.REBIRTH ? 1.6 + Math.sin(a) * 0.6 : 0.35;
                    leaf(out, Math.cos(a) * radius, y, Math.sin(a) * radius, art == Art.REBIRTH ? 0.38 : 0.24, art == Art.REBIRTH ? 3.4 : 1.2, a, FIRE);
                    gem(out, Math.cos(a) * radius, y, Math.sin(a) * radius, 0.06, art == Art.REBIRTH ? 1.7 : 0.5, GOLD, 0.92f);
                }
            }
            case FEATHER -> {
                for (int i = 0; i < 3; i++) helix(out, -2.5, 0.2, 0.02, t * 9 + i * 2.094, 0.075, i == 1 ? GOLD : FIRE, 0.55f);
            }
        }
        return out;
    }

    /**
     * The leaf is built in 9 segments along its length. Each segment adds a colored half (alpha
     * 0.8) and a gold half (alpha 0.6) that meet at a spine raised by 0.3*width. The half-width
     * follows sin(πu), so it is zero at the base and tip. The spine curves sideways by
     * 0.18*length*u².
     */
    private static void leaf(List<Face> out, double x, double y, double z, double width, double length, double yaw, int color) {
        for (int i = 0; i < 9; i++) {
            double u = i / 9.0, v = (i + 1) / 9.0;
            double w = width * Math.sin(Math.PI * u), q = width * Math.sin(Math.PI * v);
            double bend = length * u * u * 0.18, next = length * v * v * 0.18;
            Point a = leafPoint(x, y, z, bend - w, u * length, 0, yaw);
            Point b = leafPoint(x, y, z, bend, u * length, width * 0.3, yaw);
            Point c = leafPoint(x, y, z, next, v * length, width * 0.3, yaw);
            Point d = leafPoint(x, y, z, next - q, v * length, 0, yaw);
            out.add(new Face(a, b, c, d, color, 0.8f));
            out.add(new Face(b, leafPoint(x, y, z, bend + w, u * length, 0, yaw), leafPoint(x, y, z, next + q, v * length, 0, yaw), c, GOLD, 0.6f));
        }
    }

    private static Point leafPoint(double x, double y, double z, double side, double up, double depth, double yaw) {
        // Rotates the (side, depth) offset about the vertical axis by yaw, then adds up to y.
        return new Point(x + Math.cos(yaw) * side - Math.sin(yaw) * depth, y + up, z + Math.sin(yaw) * side + Math.cos(yaw) * depth);
    }

    private static void mountain(List<Face> out, double x, double z, int index) {
        double height = 1 + (index % 3) * 0.35;
        for (int tier = 0; tier < 4; tier++) {
            // The four tiers shrink from 0.45 to 0.225 in radius. Each tier is 0.3*height tall and
            // stacked exactly that far up, so the tiers touch.
            double r = 0.45 - tier * 0.075, y = tier * height * 0.3;
            for (int side = 0; side < 4; side++) {
                // Corners at 45°+k·90° form an axis-aligned square, and neighbouring sides
                // alternate between two greens.
                double a = side * Math.PI / 2 + Math.PI / 4, b = a + Math.PI / 2;
                Point p = new Point(x + Math.cos(a) * r, y, z + Math.sin(a) * r);
                Point q = new Point(x + Math.cos(b) * r, y, z + Math.sin(b) * r);
                out.add(new Face(p, q, new Point(q.x, y + height * 0.3, q.z), new Point(p.x, y + height * 0.3, p.z), side % 2 == 0 ? 0x3C8E82 : JADE, 0.83f));
                // The center point is repeated as the fourth corner, so the four triangles cover
                // the top of the tier.
                out.add(new Face(new Point(x, y + height * 0.3, z), new Point(p.x, y + height * 0.3, p.z), new Point(q.x, y + height * 0.3, q.z), new Point(x, y + height * 0.3, z), JADE, 0.83f));
            }
        }
    }

    private static Point dome(double a, double b) {
        // Uses spherical coordinates on radius 5, with a as the angle around y and b as the
        // elevation. b=π/2 gives (0,5,0).
        return new Point(Math.cos(a) * Math.cos(b) * 5, Math.sin(b) * 5, Math.sin(a) * Math.cos(b) * 5);
    }

    private static void ring(List<Face> out, double radius, double width, double y, double z, double phase, boolean vertical, int color, float alpha) {
        // 64 steps of π/32 make a full circle. Skipping every i%16==15 leaves four gaps (15, 31,
        // 47, 63), so the ring has 60 quads.
        for (int i = 0; i < 64; i++) {
            if (i % 16 == 15) continue;
            double a = phase + i * Math.PI / 32, b = phase + (i + 1) * Math.PI / 32;
            out.add(new Face(radial(a, radius - width, y, z, vertical), radial(a, radius + width, y, z, vertical), radial(b, radius + width, y, z, vertical), radial(b, radius - width, y, z, vertical), color, alpha));
        }
    }

    private static Point radial(double a, double r, double y, double z, boolean vertical) {
        // A vertical ring lies in the xy plane at depth z. Otherwise it lies in the xz plane at
        // height y, with z shifting the center.
        return vertical ? new Point(Math.cos(a) * r, y + Math.sin(a) * r, z) : new Point(Math.cos(a) * r, y, z + Math.sin(a) * r);
    }

    private static void helix(List<Face> out, double length, double start, double end, double phase, double width, int color, float alpha) {
        // The helix spans two full turns (4π) in 64 steps. Its radius runs linearly from start to
        // end while the distance along z runs from 0 to -length.
        for (int i = 0; i < 64; i++) {
            double u = i / 64.0, v = (i + 1) / 64.0;
            double a = phase + u * Math.PI * 4, b = phase + v * Math.PI * 4;
            double r = start + (end - start) * u, s = start + (end - start) * v;
            // The band is widest mid-length and tapers at both ends without reaching zero. At u=0
            // the width is about 0.156*width.
            double w = width * Math.sin(Math.PI * (u * 0.9 + 0.05));
            out.add(new Face(radial(a, r - w, 0, -u * length, true), radial(a, r + w, 0, -u * length, true), radial(b, s + w, 0, -v * length, true), radial(b, s - w, 0, -v * length, true), color, alpha));
        }
    }

    /**
     * This is a hexagonal double pyramid. The upper facets cycle through alpha factors 0.62, 0.81
     * and 1.0. The lower facets list q before p, which reverses their winding, and use 0.6.
     */
    private static void gem(List<Face> out, double x, double y, double z, double radius, double height, int color, float alpha) {
        Point top = new Point(x, y + height, z), bottom = new Point(x, y - height, z);
        for (int i = 0; i < 6; i++) {
            double a = i * Math.PI / 3, b = (i + 1) * Math.PI / 3;
            Point p = new Point(x + Math.cos(a) * radius, y, z + Math.sin(a) * radius);
            Point q = new Point(x + Math.cos(b) * radius, y, z + Math.sin(b) * radius);
            out.add(new Face(top, p, q, top, color, alpha * (0.62f + (i % 3) * 0.19f)));
            out.add(new Face(bottom, q, p, bottom, color, alpha * 0.6f));
        }
    }

    public static void main(String[] args) {
        // args[0] must match an Art constant exactly, and args[1] is the time in seconds.
        // Locale.ROOT keeps the decimal separator a dot.
        Art art = Art.valueOf(args[0]);
        for (Face f : frame(art, Double.parseDouble(args[1]))) {
            System.out.printf(Locale.ROOT, "%f,%f,%f,%f,%f,%f,%f,%f,%f,%f,%f,%f,%d,%f%n",
                    f.a.x, f.a.y, f.a.z, f.b.x, f.b.y, f.b.z, f.c.x, f.c.y, f.c.z, f.d.x, f.d.y, f.d.z, f.rgb, f.alpha);
        }
    }
}
