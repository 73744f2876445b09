/*
 * Builds, for one moment t, a fresh list of drawable primitives for a tidal wave that grows,
 * sweeps from the launch point toward the target across the horizontal plane, and then fades.
 * sample makes one Wave snapshot whose growth, fade, head distance, height, width and frame
 * vectors are shared by every emitter. The emitters are the crest sheet, a trailing foam sheet,
 * five crest tubes, 144 spray particles and 24 foam planes, each placed through Wave.at or
 * Wave.world. Emitters drop anything with alpha at or below .002, and no state is kept between
 * calls.
 */
package com.teldavo.cultivation.client.effect;

import java.util.ArrayList;
import java.util.List;

public final class BaisheTidalEffect {
    /**
     * Immutable 3D vector; norm divides by at least 1e-5, so a zero vector normalises to zero
     * instead of NaN.
     */
    public record V(double x, double y, double z) {
        public V add(V b) { return new V(x + b.x, y + b.y, z + b.z); }
        public V sub(V b) { return new V(x - b.x, y - b.y, z - b.z); }
        public V mul(double s) { return new V(x * s, y * s, z * s); }
        public double len() { return Math.sqrt(x * x + y * y + z * z); }
        public V norm() { return mul(1.0 / Math.max(1.0e-5, len())); }
        public double dot(V b) { return x * b.x + y * b.y + z * b.z; }
        public V cross(V b) { return new V(y * b.z - z * b.y, z * b.x - x * b.z, x * b.y - y * b.x); }
    }

    public record Point(V p, double r) {}
    /**
     * For sheets, width and height carry the grid counts nx and ny, and points holds (nx+1)*(ny+1)
     * vertices row by row; for tubes, center is null and points carries the path with per-point
     * radius.
     */
    public record Primitive(String type, int kind, double alpha, double age, double seed, V center,
            double radius, double width, double height, String mode, double rotation, List<Point> points) {}

    public static double clamp(double x) { return Math.max(0, Math.min(1, x)); }
    /**
     * Smoothstep on the clamped input: x=.5 gives .5, x=.25 gives .15625.
     */
    public static double smooth(double x) { x = clamp(x); return x * x * (3 - 2 * x); }
    // Deterministic pseudo-random value in [0, 1) for an index.
    static double rnd(int i) { double v = Math.sin(i * 127.1 + 104729.0) * 43758.5453; return v - Math.floor(v); }

    static void ball(List<Primitive> out, V p, double r, double alpha, double age, double seed, int kind) {
        if (alpha > .002) out.add(new Primitive("sphere", kind, alpha, age, seed, p, r, 0, 0, "", 0, List.of()));
    }

    static void plane(List<Primitive> out, V p, double w, double h, int kind, double alpha, double age, double seed, String mode, double rotation) {
        if (alpha > .002) out.add(new Primitive("plane", kind, alpha, age, seed, p, 0, w, h, mode, rotation, List.of()));
    }

    static void tube(List<Primitive> out, List<Point> pts, int kind, double alpha, double age, double seed) {
        if (alpha > .002) out.add(new Primitive("tube", kind, alpha, age, seed, null, 0, 0, 0, "", 0, pts));
    }

    /**
     * Time-derived wave state: grow ramps in from t=.85 to 1.65, the head travels from t=1.15 to
     * 6.55, and fade runs from t=6.15 to 7.6.
     */
    private static final class Wave {
        final double t;
        final double grow;
        final double fade;
        final double head;
        final double h;
        final double width;
        final V d;
        final V side;
        final V base;

        Wave(double t, V launch, V target) {
            this.t = t;
            V dir = new V(target.x - launch.x, 0, target.z - launch.z);
            // If launch and target coincide horizontally, the wave falls back to heading along -z
            // so the side vector and frame stay valid.
            d = dir.len() < 1.0e-6 ? new V(0, 0, -1) : dir.norm();
            // side is d turned 90 degrees in the horizontal plane; world maps lateral x, height y
            // and forward z through side, up and d.
            side = new V(-d.z, 0, d.x);
            // base drops the launch height, so every y handed to world is an absolute world
            // height.
            base = new V(launch.x, 0, launch.z);
            grow = smooth((t - .85) / .8);
            fade = 1 - smooth((t - 6.15) / 1.45);
            double u = clamp((t - 1.15) / 5.4);
            // Smoothstep travel from 24 to 536 ahead of base; at t=3.85, u=.5 and head=280.
            head = 24 + 512 * u * u * (3 - 2 * u);
            // Full height 112 once grown, shrinking to 45% of that as fade reaches zero.
            h = 112 * grow * (.45 + .55 * fade);
            width = 144 * (.55 + .45 * grow);
        }

        V world(double x, double y, double z) { return base.add(side.mul(x)).add(new V(0, y, 0)).add(d.mul(z)); }

        /**
         * w runs -1..1 across the wave and v runs 0..1 along the profile: up the back to the crest
         * for v<.72, then curling down the front.
         */
        V at(double w, double v) {
            double y, z;
            if (v < .72) {
                double u = v / .72;
                y = bez(.7, 3, h * 1.55, h, u);
                z = bez(-115, -30, -10, 32, u);
            } else {
                double u = (v - .72) / .28;
                y = bez(h, h * 1.02, h * .56, h * .56, u);
                z = bez(32, 65, 70, 42, u);
            }
            // Flanks are lowered; at w=±1 the height drops to 28%.
            y *= .28 + .72 * (1 - w * w * w * w);
            // Ripple is scaled by sin(vπ), so both profile ends stay fixed.
            y += (Math.sin(w * 13 + t * 3 + v * 6) * 2 + Math.sin(w * 27 - t * 4)) * Math.sin(v * Math.PI) * grow;
            // Height is floored at .45, and the flanks are pulled back by w²·23 so the front bows
            // forward in the middle.
            return world(w * width * (.94 + .06 * Math.sin(v * Math.PI)),
                    Math.max(.45, y), head + z - w * w * 23 + Math.sin(w * 8 + t * 2) * 2.5 * Math.sin(v * Math.PI));
        }
    }

    /**
     * Cubic Bernstein blend of four control values; u=0 gives a and u=1 gives d.
     */
    static double bez(double a, double b, double c, double d, double u) {
        return Math.pow(1 - u, 3) * a + 3 * Math.pow(1 - u, 2) * u * b + 3 * (1 - u) * u * u * c + u * u * u * d;
    }

    private interface Surface { V at(double u, double v); }
    /**
     * Samples fn on a grid that includes both ends; nx=64, ny=44 yields 65*45=2925 points.
     */
    private static void sheet(List<Primitive> out, int kind, int nx, int ny, Surface fn, double alpha, double t) {
        if (alpha <= .002) return;
        ArrayList<Point> pts = new ArrayList<>();
        for (int j = 0; j <= ny; j++) for (int i = 0; i <= nx; i++)
            pts.add(new Point(fn.at((double) i / nx, (double) j / ny), 0));
        out.add(new Primitive("sheet", kind, alpha, t, .3, null, 0, nx, ny, "", 0, pts));
    }

    public static List<Primitive> sample(double t, V source, V launch, V target, boolean hit) {
        ArrayList<Primitive> out = new ArrayList<>();
        // Outside the open interval (0, 7.6), or for a non-finite t, nothing is drawn.
        if (!Double.isFinite(t) || t <= 0 || t >= 7.6) return out;
        Wave wv = new Wave(t, launch, target);
        // Also empty while the wave is barely visible, such as before t=.85, when grow is 0.
        if (wv.grow * wv.fade < .003) return out;

        sheet(out, 10, 64, 44, (u, v) -> wv.at(u * 2 - 1, v), wv.fade * wv.grow, t);
        // Low foam sheet lying behind the head, from 105 to 265 back, widening by 12% toward the
        // rear.
        sheet(out, 12, 48, 20, (u, v) -> {
            double w = u * 2 - 1;
            return wv.world(w * wv.width * (1 + .12 * v), .35 + Math.sin(u * 30 + t * 5) * .15,
                    wv.head - 105 - v * 160 - w * w * 20);
        }, wv.fade * wv.grow * .72, t);

        // Five crest tubes at v from .76 to .94; radii taper to zero at the flanks through 1-w².
        for (int k = 0; k < 5; k++) {
            ArrayList<Point> pts = new ArrayList<>();
            for (int i = 0; i <= 64; i++) {
                double w = i / 32.0 - 1;
                V p = wv.at(w, .76 + k * .045).add(new V(0, .65, 0));
                pts.add(new Point(p, (.28 + .35 * (.5 + .5 * Math.sin(w * 21 + t * 5 + k))) * (1 - w * w) * wv.grow));
            }
            tube(out, pts, 11, wv.fade * (.45 + k * .09), t, k / 5.0);
        }

        // Each particle recycles with its own life of 1 to 1.8; i*.037 staggers the phases, and
        // birth is recovered from age so spawn uses the head position at that birth time.
        for (int i = 0; i < 144; i++) {
            double life = 1 + rnd(i + 2) * .8;
            double age = (t + i * .037) % life;
            double birth = t - age;
            double live = smooth((birth - .95) / .45) * wv.fade;
            if (live < .003) continue;
            double past = clamp((birth - 1.15) / 5.4);
            double phead = 24 + 512 * past * past * (3 - 2 * past);
            // The constant is 512*6/5.4, so this is 65% of the head's speed at birth, added to
            // forward motion.
            double drift = 568.8888888888889 * past * (1 - past) * .65;
            double w = rnd(i + 8) * 1.92 - .96;
            double outward = (rnd(i + 4) - .5) * 24;
            double up = 15 + rnd(i + 3) * 24;
            double forward = 10 + rnd(i + 9) * 24 + drift;
            // Shifts the spawn point from the current head back to where the head was at birth.
            V p = wv.at(w, .83).add(wv.d.mul(phead - wv.head));
            // Ballistic path with constant sideways and forward speeds and a downward term of
            // 27·age².
            V q = p.add(wv.side.mul(outward * age)).add(new V(0, up * age - 27 * age * age, 0))
                    .add(wv.d.mul(forward * age));
            double alpha = live * (1 - smooth(age / life));
            // i%3 picks the particle form: spheres (kind 4), streak tubes (kind 11) or
            // camera-facing planes (kind 6).
            if (i % 3 == 0) ball(out, q, .35 + rnd(i + 5) * .8, alpha * .7, age, rnd(i), 4);
            else if (i % 3 == 1) {
                ArrayList<Point> pts = new ArrayList<>();
                for (int j = 0; j <= 4; j++) {
                    // Trail points step .026 back in time, clamped at zero so no point is placed
                    // before the spawn.
                    double ageJ = Math.max(0, age - j * .026);
                    V v = p.add(wv.side.mul(outward * ageJ)).add(new V(0, up * ageJ - 27 * ageJ * ageJ, 0))
                            .add(wv.d.mul(forward * ageJ));
                    pts.add(new Point(v, (.12 + .12 * rnd(i)) * (1 - j / 5.0)));
                }
                tube(out, pts, 11, alpha, age, rnd(i));
            } else plane(out, q, .8 + rnd(i) * 1.5, 1.4 + rnd(i + 2) * 2.6, 6, alpha, age, rnd(i), "camera", 0);
        }
        // 24 scattered foam planes between 110 and 255 behind the head, at 35% of fade.
        for (int i = 0; i < 24; i++) {
            double w = rnd(i + 202) * 2 - 1, u = rnd(i + 222);
            V p = wv.world(w * wv.width, .65, wv.head - 110 - u * 145);
            plane(out, p, 3 + rnd(i) * 4, 1 + rnd(i + 1) * 2, 6, wv.fade * .35, t, rnd(i), "camera", 0);
        }
        return out;
    }
}
