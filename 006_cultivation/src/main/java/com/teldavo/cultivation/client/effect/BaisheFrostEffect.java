/*
 * Builds the frost prison effect for one moment t as a flat list of primitives. sample walks three
 * timed layers: a travelling mist wave, two rows of ice spikes with ground frost, and for each
 * target a cage of bars, panels and a floor ring that later shatters. Each layer emits its pieces
 * through crystal, quad and primitive. crystal keeps a per-thread cache keyed by call order, so
 * sample resets that order first, and all randomness comes from rnd, which means equal inputs give
 * equal output.
 */
package com.teldavo.cultivation.client.effect;

import java.util.ArrayList;
import java.util.List;

/**
 * 冰封牢笼特效的几何采样：按时间生成带透明度、寿命与种子的三角形图元，交由 {@link BaisheFrostRenderer} 提交。
 */
public final class BaisheFrostEffect {
    public record V(double x, double y, double z) {
        public V add(V b) { return new V(x + b.x, y + b.y, z + b.z); }
        public V mul(double s) { return new V(x * s, y * s, z * s); }
        public V sub(V b) { return add(b.mul(-1)); }
        public V cross(V b) { return new V(y * b.z - z * b.y, z * b.x - x * b.z, x * b.y - y * b.x); }
        /**
         * The divisor never drops below 1e-9, so a zero vector stays zero instead of turning into
         * NaN.
         */
        public V norm() { return mul(1.0 / Math.max(1e-9, Math.sqrt(x * x + y * y + z * z))); }
    }
    public record Point(V p, double u, double v) {}
    /**
     * points holds whole triangles, three entries each; this class only produces kinds 0 to 3.
     */
    public record Primitive(int kind, double alpha, double age, double seed, List<Point> points) {}
    /**
     * broken is the time, on the same clock as start and t, at which the cage shatters.
     */
    public record Target(V p, double width, double height, double start, double seed, double broken) {
        public Target(V p, double width, double height, double start, double seed) {
            this(p, width, height, start, seed, 8.2);
        }
    }

    static final double PI = Math.PI;

    static double clamp(double x) { return clamp(x, 0, 1); }
    static double clamp(double x, double a, double b) { return Math.max(a, Math.min(b, x)); }
    /**
     * Smoothstep of x clamped to [0,1]; for example smooth(0.5) = 0.25 * (3 - 1) = 0.5. sample
     * feeds it age / duration to build fade-in and fade-out ramps.
     */
    static double smooth(double x) { x = clamp(x); return x * x * (3 - 2 * x); }
    /**
     * Returns the fractional part of a scaled sine, so the result lies in [0,1) and the same i
     * always gives the same value.
     */
    public static double rnd(double i) {
        double n = Math.sin(i * 127.1 + 104729) * 43758.5453;
        return n - Math.floor(n);
    }
    static void primitive(List<Primitive> out, int kind, double alpha, double age, double seed, List<Point> p) {
        if (alpha > .002) out.add(new Primitive(kind, alpha, age, seed, p));
    }
    static void tri(List<Point> out, V a, V b, V c, double av, double bv, double cu, double cv) {
        out.add(new Point(a, 0, av));
        out.add(new Point(b, 1, bv));
        out.add(new Point(c, cu, cv));
    }
    /**
     * Emits one faceted spike from base to tip, with the seed setting its twist and wobble.
     */
    static void crystal(List<Primitive> out, V base, V tip, double r, double alpha, double seed, double age) {
        // Returns before taking a cache slot, so skipped spikes shift the slot positions of later
        // calls.
        if (r < .01 || alpha < .003) return;
        var cache = GEOMETRY.get();
        // Slots follow call order within one sample, and the slot list grows to the largest count
        // seen.
        int at = cache.index++;
        while (cache.crystals.size() <= at) cache.crystals.add(new CrystalSlot());
        var slot = cache.crystals.get(at);
        int sides = BaisheEffectQuality.crystalSides();
        // A hit needs the exact same vectors, radius, seed and side count, and it reuses the
        // stored list, so one list object can back primitives from several frames.
        if (slot.sides == sides && slot.points != null && base.equals(slot.base) && tip.equals(slot.tip)
                && r == slot.radius && seed == slot.seed) { primitive(out, 0, alpha, age, seed, slot.points); return; }
        V axis = tip.sub(base), w = axis.norm();
        // Builds an orthonormal frame around the axis, using world X as the helper when the axis
        // is within about 26 degrees of vertical, because crossing with a nearly parallel Y gives
        // a near-zero vector.
        V u = w.cross(Math.abs(w.y) > .9 ? new V(1, 0, 0) : new V(0, 1, 0)).norm(), v = w.cross(u);
        V[] lo = new V[sides], hi = new V[sides];
        for (int i = 0; i < sides; i++) {
            // The angle is rotated by the seed, rv lies between 0.88 and 1.12, and the v direction
            // is squeezed to 72%.
            double a = i * PI * 2 / sides + seed * 6.28, rv = 1 + .12 * Math.sin(i * 7 + seed * 20);
            V rad = u.mul(Math.cos(a) * r * rv).add(v.mul(Math.sin(a) * r * .72 * rv));
            // hi sits 62% of the way along the axis, at 70% of the radius.
            lo[i] = base.add(rad); hi[i] = base.add(axis.mul(.62)).add(rad.mul(.70));
        }
        List<Point> pts = new ArrayList<>();
        // Each side gets two band triangles plus one to the tip, so 6 sides give 54 points.
        for (int i = 0, j; i < sides; i++) {
            j = (i + 1) % sides;
            tri(pts, lo[i], lo[j], hi[j], 0, 0, 1, .65); pts.add(new Point(lo[i], 0, 0)); pts.add(new Point(hi[j], 1, .65)); pts.add(new Point(hi[i], 0, .65));
            tri(pts, hi[i], hi[j], tip, .65, .65, .5, 1);
        }
        slot.base = base; slot.tip = tip; slot.radius = r; slot.seed = seed; slot.sides = sides; slot.points = pts;
        primitive(out, 0, alpha, age, seed, pts);
    }
    /**
     * Makes a rectangle centred on c with half-extents u and v, split into triangles a-b-e and
     * a-e-d with UVs from 0 to 1.
     */
    static void quad(List<Primitive> out, int kind, V c, V u, V v, double alpha, double seed, double age) {
        V a = c.sub(u).sub(v), b = c.sub(v).add(u), d = c.sub(u).add(v), e = c.add(u).add(v);
        primitive(out, kind, alpha, age, seed, List.of(new Point(a, 0, 0), new Point(b, 1, 0), new Point(e, 1, 1), new Point(a, 0, 0), new Point(e, 1, 1), new Point(d, 0, 1)));
    }

    public static List<Target> demo(double size) {
        return List.of(
                new Target(new V(-28, 0, -160), 10 * size, 32 * size, 2.95, .15),
                new Target(new V(34, 0, -258), 10 * size, 32 * size, 3.45, .43),
                new Target(new V(-14, 0, -348), 10 * size, 32 * size, 3.85, .81));
    }

    public static List<Primitive> sample(double t, List<Target> targets, double maxDistance) {
        GEOMETRY.get().index = 0;
        var out = new ArrayList<Primitive>();
        // The cache index was reset above, so an early empty return still restarts slot order.
        if (t < 0 || t > 12 || maxDistance < 48) return out;
        // end falls from 1 at t = 9 to 0 at t = 10.7.
        double end = 1 - smooth((t - 9) / 1.7);
        if (t > 1.75 && t < 5.2) for (int i = 0; i < 38; i++) {
            // Puffs start .032 s apart and each lives 1.5 s, with z moving out at 240 per second
            // down to -maxDistance. For i = 0 at t = 2.25, age = .5, z = -152 and alpha ≈ .18.
            double age = t - 1.75 - i * .032; if (age < 0 || age > 1.5) continue;
            double z = -32 - Math.min(maxDistance - 32, age * 240);
            double fade = Math.sin(PI * clamp(age / 1.5));
            quad(out, 2, new V((rnd(i + 3) - .5) * (16 + age * 42), 5 + rnd(i + 4) * 12, z), new V(16 + age * 13, 0, 0), new V(0, 12 + age * 7, 0), fade * .21, rnd(i), t);
        }
        for (int i = 0; i < 54; i++) {
            // Spikes are spread from z = -48 to -384 and are born in order between t = 2 and 3.85.
            double z = -48 - i / 53.0 * 336; if (-z > maxDistance) continue;
            double born = 2 + i / 53.0 * 1.85, age = t - born; if (age < 0) continue;
            // env rises over .25 s, falls over 1.35 s from t = 8.3, and scales size, lean and
            // alpha together.
            double env = smooth(age / .25) * (1 - smooth((t - 8.3) / 1.35));
            double side = i % 2 != 0 ? 1 : -1, x = side * (21 + rnd(i + 12) * 28), h = (15 + rnd(i + 70) * 27) * env;
            crystal(out, new V(x, 0, z), new V(x + side * (5 + rnd(i) * 7) * env, h, z - 7 * env), (4 + rnd(i + 80) * 5) * env, .88 * env, rnd(i + 41), t);
            // y rises by .003 per index, so overlapping frost quads sit at distinct heights.
            quad(out, 1, new V(x * .6, .1 + i * .003, z), new V(26, 0, 0), new V(0, 0, 18), .32 * env, rnd(i + 90), t);
            if (age < 1.2) { double a = age / 1.2; quad(out, 2, new V(x, 3 + a * 13, z), new V(12 + a * 15, 0, 0), new V(0, 7 + a * 5, 0), Math.sin(a * PI) * .26, rnd(i + 190), t); }
        }
        for (var target : targets.subList(0, Math.min(6, targets.size()))) {
            V p = target.p; double width = target.width, height = target.height, start = target.start, seed = target.seed;
            // Skips targets with a non-finite position or a non-positive size, and targets that
            // have not started yet.
            if (!Double.isFinite(p.x + p.y + p.z) || width <= 0 || height <= 0) continue; double age = t - start; if (age < 0) continue;
            // For width 10 and height 32, radius = 14 and heightI = 62.4, and grow reaches 1 at
            // .64 s.
            double radius = clamp(width * .6 + 8, 10, 56), heightI = clamp(height * 1.45 + 16, 40, 208), grow = smooth(age / .64);
            // Before the break, smooth of a negative value is 0, so solid stays 1; after the break
            // it drops to 0 within .23 s.
            double breakAge = t - target.broken; double solid = 1 - smooth(breakAge / .23), a = grow * solid;
            for (int i = 0; i < 8; i++) {
                // Eight bars sit 45 degrees apart and lean in to 78% of the radius, with heights
                // varied by ±7%.
                double ang = i * PI / 4 + seed, rx = Math.cos(ang), rz = Math.sin(ang), vary = .93 + .14 * rnd(i + seed * 100), h = heightI * vary * grow;
                crystal(out, p.add(new V(rx * radius, 0, rz * radius)), p.add(new V(rx * radius * .78, h, rz * radius * .78)), (3.3 + radius * .15) * grow, .50 * a, rnd(i + seed * 900), t);
            }
            for (int i = 0; i < 6; i++) {
                double ang = i * PI / 3 + seed, r = width * .61 + 1;
                quad(out, 3, p.add(new V(Math.cos(ang) * r, height * .5 * grow, Math.sin(ang) * r)), new V(-Math.sin(ang) * r * .59, 0, Math.cos(ang) * r * .59), new V(0, height * .49 * grow, 0), a * .22, rnd(i + seed * 300), t);
            }
            // The floor ring ignores solid, so it outlasts the shattered bars until end fades it.
            quad(out, 1, p.add(new V(0, .25, 0)), new V(radius * 1.9, 0, 0), new V(0, 0, radius * 1.9), .66 * grow * end, seed, t);
            if (breakAge >= 0 && breakAge < 2.5) {
                for (int i = 0; i < 48; i++) {
                    // 48 shards fly out at 22 to 73 per second on an arc floored at y = .5,
                    // shrinking to nothing by 2.5 s.
                    double a0 = i / 48.0 * PI * 2 + seed, rn = rnd(i + seed * 800), speed = 22 + rn * 51, s = breakAge;
                    double rad = radius + s * speed;
                    double y = Math.max(.5, heightI * (.12 + .80 * rnd(i + seed * 350)) + s * (20 + rn * 24) - s * s * 35);
                    double f = 1 - smooth(s / 2.5); V c = p.add(new V(Math.cos(a0) * rad, y, Math.sin(a0) * rad));
                    crystal(out, c, c.add(new V(Math.cos(s * 8 + i) * 5, (4 + rn * 8) * Math.cos(s * 4 + i), Math.sin(s * 7 + i) * 5)), (1.2 + rn * 2.3) * f, .9 * f, rn, t);
                }
                for (int i = 0; i < 14; i++) {
                    double a0 = i / 14.0 * PI * 2 + seed, r = radius + breakAge * 45;
                    quad(out, 2, p.add(new V(Math.cos(a0) * r, 5 + breakAge * 9, Math.sin(a0) * r)), new V(12 + breakAge * 15, 0, 0), new V(0, 8 + breakAge * 10, 0), .25 * (1 - smooth(breakAge / 1.4)), rnd(i + seed * 700), t);
                }
            }
        }
        return out;
    }

    /**
     * Per-thread, so sampling on separate threads keeps separate indices and slots.
     */
    static final ThreadLocal<GeometryCache> GEOMETRY = ThreadLocal.withInitial(GeometryCache::new);
    static final class CrystalSlot { V base, tip; double radius, seed; int sides; List<Point> points; }
    /**
     * index counts the crystal calls made in the current sample.
     */
    static final class GeometryCache { int index; final List<CrystalSlot> crystals = new ArrayList<>(); }
}
