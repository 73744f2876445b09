/*
 * Turns a time in seconds and the ice layout table into one frame of frostfall triangle
 * primitives. Before a row's hit time, sample drops its crystal along a straight path with a
 * streak and a ground marker. Afterwards the crystal lodges at the contact point, while shards, a
 * spreading ground patch and a puff play out for 2.5 s. crystal reuses geometry from a per-thread
 * cache indexed by call order, and sample resets that index on every call.
 */
package com.teldavo.cultivation.client.effect;

import com.teldavo.cultivation.cultivation.beast.BaisheFrostfallLayout;

import java.util.ArrayList;
import java.util.List;

/** Samples the Baishe Frostfall crystals and ground effects as triangle primitives. */
public final class BaisheFrostfallEffect {
    static final double PI = Math.PI;

    /**
     * norm divides by at least 1e-9, so a zero vector stays zero instead of turning into NaN.
     */
    public record V(double x, double y, double z) {
        public V add(V b) { return new V(x + b.x, y + b.y, z + b.z); }
        public V mul(double s) { return new V(x * s, y * s, z * s); }
        public V sub(V b) { return add(b.mul(-1.0)); }
        public V cross(V b) { return new V(y * b.z - z * b.y, z * b.x - x * b.z, x * b.y - y * b.x); }
        public V norm() { return mul(1.0 / Math.max(1e-9, Math.sqrt(x * x + y * y + z * z))); }
    }

    public record Target(V p, double width, double height, double start, double seed) {}
    public record Point(V p, double u, double v) {}
    /**
     * kind is 0 for a crystal, 1 for a flat ground quad and 2 for an upright streak or puff, as
     * produced here.
     */
    public record Primitive(int kind, double alpha, double age, double seed, List<Point> points) {}

    /**
     * index counts the crystal calls since sample last reset it, and picks the slot that each call
     * may reuse.
     */
    static final class GeometryCache {
        int index;
        final List<CrystalSlot> crystals = new ArrayList<>();
    }

    static final class CrystalSlot {
        V base;
        V tip;
        double radius;
        double seed;
        int sides;
        List<Point> points;
    }

    static final ThreadLocal<GeometryCache> GEOMETRY = ThreadLocal.withInitial(GeometryCache::new);

    static final double[][] ICE_LAYOUT = BaisheFrostfallLayout.ICE_LAYOUT;

    static double clamp(double x, double a, double b) { return Math.max(a, Math.min(b, x)); }
    static double clamp(double x) { return clamp(x, 0, 1); }
    static double smooth(double x) { x = clamp(x); return x * x * (3 - 2 * x); }
    /**
     * The fractional part of a scaled sine, so the result lies in [0, 1) and repeats for the same
     * input.
     */
    public static double rnd(double i) { double n = Math.sin(i * 127.1 + 104729.0) * 43758.5453; return n - Math.floor(n); }

    static void primitive(List<Primitive> out, int kind, double alpha, double age, double seed, List<Point> p) {
        if (alpha > 0.002) out.add(new Primitive(kind, alpha, age, seed, p));
    }

    static void tri(List<Point> out, V a, V b, V c, double av, double bv, double cu, double cv) {
        out.add(new Point(a, 0, av)); out.add(new Point(b, 1, bv)); out.add(new Point(c, cu, cv));
    }

    static void crystal(List<Primitive> out, V base, V tip, double r, double alpha, double seed, double age) {
        // This return comes before a slot is taken, so a skipped crystal shifts which slot every
        // later crystal in the frame maps to.
        if (r < 0.01 || alpha < 0.003) return;
        var cache = GEOMETRY.get();
        int at = cache.index++;
        while (cache.crystals.size() <= at) cache.crystals.add(new CrystalSlot());
        CrystalSlot slot = cache.crystals.get(at);
        int sides = BaisheEffectQuality.crystalSides();
        // Reuse happens only when the side count, both end points, the radius and the seed all
        // match the crystal built at this position last time.
        if (slot.sides == sides && slot.points != null && base.equals(slot.base)
                && tip.equals(slot.tip) && r == slot.radius && seed == slot.seed) {
            primitive(out, 0, alpha, age, seed, slot.points);
            return;
        }
        V axis = tip.sub(base);
        V w = axis.norm();
        // Uses the x axis when the crystal is nearly vertical, because crossing with y would then
        // give a near-zero vector.
        V u = w.cross(Math.abs(w.y) > 0.9 ? new V(1, 0, 0) : new V(0, 1, 0)).norm();
        V v = w.cross(u);
        V[] lo = new V[sides], hi = new V[sides];
        for (int i = 0; i < sides; i++) {
            double a = i * PI * 2 / sides + seed * 6.28;
            double rv = 1 + 0.12 * Math.sin(i * 7 + seed * 20.0);
            V rad = u.mul(Math.cos(a) * r * rv).add(v.mul(Math.sin(a) * r * 0.72 * rv));
            lo[i] = base.add(rad);
            // The upper ring sits 62 percent of the way to the tip, at 70 percent of the lower
            // ring's radius.
            hi[i] = base.add(axis.mul(0.62)).add(rad.mul(0.7));
        }
        List<Point> pts = new ArrayList<>();
        // Each side adds two band triangles and one triangle up to the tip, nine points in all;
        // six sides give 54 points.
        for (int i = 0; i < sides; i++) {
            int j = (i + 1) % sides;
            tri(pts, lo[i], lo[j], hi[j], 0, 0, 1, 0.65);
            pts.add(new Point(lo[i], 0, 0)); pts.add(new Point(hi[j], 1, 0.65)); pts.add(new Point(hi[i], 0, 0.65));
            tri(pts, hi[i], hi[j], tip, 0.65, 0.65, 0.5, 1);
        }
        slot.base = base; slot.tip = tip; slot.radius = r; slot.seed = seed;
        slot.sides = sides; slot.points = pts;
        primitive(out, 0, alpha, age, seed, pts);
    }

    static void quad(List<Primitive> out, int kind, V c, V u, V v, double alpha, double seed, double age) {
        V a = c.sub(u).sub(v), b = c.sub(v).add(u), d = c.sub(u).add(v), e = c.add(u).add(v);
        primitive(out, kind, alpha, age, seed, List.of(
                new Point(a,0,0), new Point(b,1,0), new Point(e,1,1), new Point(a,0,0), new Point(e,1,1), new Point(d,0,1)));
    }

    public static List<Target> demo(double size) {
        double[] radii = {224, 432, 304, 468, 384, 496, 272, 448};
        List<Target> out = new ArrayList<>();
        // Targets are 45 degrees apart. Using sin for x and negative cos for z puts target 0 at
        // (0, 0, -224).
        for (int i = 0; i < 8; i++) { double r = radii[i], a = i * PI / 4; out.add(new Target(new V(Math.sin(a) * r, 0, -Math.cos(a) * r), 10 * size, 32 * size, ICE_LAYOUT[i][9], 0.13 + i * 0.1)); }
        return out;
    }

    public static List<Primitive> sample(double t, List<Target> targets, double[][] contacts) {
        GEOMETRY.get().index = 0;
        List<Primitive> out = new ArrayList<>();
        if (!Double.isFinite(t) || t < 0 || t >= 16) return out;
        for (int i = 0; i < ICE_LAYOUT.length; i++) {
            var e = ICE_LAYOUT[i];
            double x = e[0], z = e[1], dx = e[2], dz = e[3], sky = e[4], len = e[5];
            double r = e[6], born = e[7], release = e[8], impact = e[9], seed = e[10];
            boolean major = e[11] > 0;
            double cx = x, cy = 0, cz = z, hit = impact;
            double[] c = contacts != null && i < contacts.length ? contacts[i] : null;
            if (c != null) {
                // A contact row that is not exactly four finite numbers drops this crystal for the
                // frame; it does not fall back to the layout values.
                if (c.length != 4 || !Double.isFinite(c[0] + c[1] + c[2] + c[3])) continue;
                cx = c[0]; cy = c[1]; cz = c[2]; hit = c[3];
            }
            double age = t - born;
            if (age < 0 || t > hit + 2.5) continue;
            double grow = smooth(age / (release - born));
            if (t < hit) {
                // Fall progress runs over the layout's release-to-impact span even when a contact
                // has moved the hit time. Squaring it makes the drop speed up.
                double u = clamp((t - release) / (impact - release));
                double fall = u * u;
                V tip = new V(x + dx * (1 - fall), sky * (1 - fall), z + dz * (1 - fall));
                // The base sits behind the tip, opposite the fall direction, and len higher.
                V base = tip.add(new V(dx / sky * len, len, dz / sky * len));
                crystal(out, base, tip, r * grow, 0.96 * grow, seed, t);
                // The streak alpha 0.21·sin(πu) is zero at release, peaks halfway down and is zero
                // again at impact.
                if (u > 0) quad(out, 2, base.add(new V(0, len * 0.2, 0)), new V(r * 1.2, 0, 0), new V(dx * 0.12, len * 0.45, dz * 0.12), 0.21 * Math.sin(PI * u), seed, t);
                quad(out, 1, new V(cx, cy + 0.16, cz), new V(22, 0, 0), new V(0, 0, 22), smooth(age / 0.4) * 0.18, seed, t);
            } else {
                // a is the seconds since hit. The lodged crystal fades out between 0.65 s and 1.8
                // s, and major rows scale the burst by 1.5.
                double a = t - hit, fade = 1 - smooth((a - 0.65) / 1.15), blast = major ? 1.5 : 1.0;
                crystal(out, new V(cx, cy + 0.3, cz), new V(cx - dx * 0.13, cy + len * 0.34, cz - dz * 0.13), r * 0.84, 0.92 * fade, seed, t);
                for (int j = 0; j < (major?7:5); j++) {
                    double rn = rnd(i * 17 + j), ang = j * 2.399 + seed * 6.28, v = (25 + rn * 32) * blast;
                    // Height follows a parabola: with rn 0.5 at a = 0.5, y = 7 + 47·0.5 − 70·0.25
                    // = 13. env fades a shard after 0.5 s, and also as y drops from 7 to -2.
                    double y = 7 + (30 + rn * 34) * a - 70 * a * a, env = (1 - smooth((a - 0.5) / 0.7)) * smooth((y + 2) / 9);
                    if (env < 0.003) continue;
                    V p = new V(cx + Math.sin(ang) * v * a, cy + Math.max(0.5, y), cz + Math.cos(ang) * v * a);
                    crystal(out, p, p.add(new V(Math.sin(a * 8 + j) * 5, (7 + rn * 7) * Math.cos(a * 6 + j), Math.cos(a * 7 + j) * 5)), (1.7 + rn * 2) * blast, 0.92 * env, rn, t);
                }
                // The ground patch half-width grows from 20 to 40 over 0.48 s, times blast, and
                // fades out between 1.1 s and 2.4 s.
                double spread = (20 + smooth(a / 0.48) * 20) * blast, env = 1 - smooth((a - 1.1) / 1.3);
                quad(out, 1, new V(cx, cy + 0.18, cz), new V(spread,0,0), new V(0,0,spread), 0.72*env, seed, t);
                if (a < 0.85) {
                    double puff = Math.sin(PI*a/0.85)*0.42, sz = (10+a*31)*blast;
                    // Two crossed upright quads, the second with a shifted seed. Their alpha peaks
                    // at 0.42 when a is 0.425.
                    quad(out,2,new V(cx,cy+4+a*5,cz),new V(sz,0,0),new V(0,sz*0.38,0),puff,seed,t);
                    quad(out,2,new V(cx,cy+4+a*5,cz),new V(0,0,sz),new V(0,sz*0.38,0),puff,seed+0.3,t);
                }
            }
        }
        return out;
    }

}
