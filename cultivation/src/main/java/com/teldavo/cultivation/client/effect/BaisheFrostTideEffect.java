package com.teldavo.cultivation.client.effect;

import com.teldavo.cultivation.cultivation.beast.BaisheFrostTideRules;

import java.util.ArrayList;
import java.util.List;

/**
 * 霜潮特效的几何采样. Coordinates are in sixteenths of a block in the cast's frame (x to the right,
 * -z forward, y up; the renderer divides by 16). The tide is released at 2 s and its front runs out
 * along 32 sector rays as {@link BaisheFrostTideRules#onsetSeconds} says (7 blocks at 2 s, the full
 * range at 5 s), each ray stopping at its cleared range. Ice spikes rise behind the front and
 * shatter at the SHATTER tick; rays cleared to the full range get a glow flash in the terminal band
 * at 5 s. Kind 0 is ice, kind 4 glow.
 */
public final class BaisheFrostTideEffect {
    /** Plain 3D vector; every operation returns a new instance. */
    public record V(double x, double y, double z) {
        public V add(V b) { return new V(x + b.x, y + b.y, z + b.z); }
        public V mul(double s) { return new V(x * s, y * s, z * s); }
        public V sub(V b) { return add(b.mul(-1)); }
        public V cross(V b) { return new V(y * b.z - z * b.y, z * b.x - x * b.z, x * b.y - y * b.x); }
        /** Unit length; a zero vector stays zero. */
        public V norm() { return mul(1.0 / Math.max(1e-9, Math.sqrt(x * x + y * y + z * z))); }
    }

    public record Point(V p, double u, double v) {}

    /** Triangles (three points each) of one kind, with alpha, age in seconds and seed (0..1). */
    public record Primitive(int kind, double alpha, double age, double seed, List<Point> points) {}

    /** Something caught by the tide: encased in ice from start (seconds) on. */
    public record Target(V p, double width, double height, double start, double seed) {}

    private static final double PX = 16.0;
    private static final double RELEASE_S = BaisheFrostTideRules.RELEASE / 20.0;
    private static final double SHATTER_S = BaisheFrostTideRules.SHATTER / 20.0;
    private static final double END_S = BaisheFrostTideRules.DURATION / 20.0;
    /** Spacing of the spikes along a ray, in pixels. */
    private static final double STEP = 20.0;

    private BaisheFrostTideEffect() {}

    static double clamp(double x) { return Math.max(0, Math.min(1, x)); }

    /** Smoothstep with clamped input. */
    static double smooth(double x) { x = clamp(x); return x * x * (3 - 2 * x); }

    /** Deterministic hash in [0, 1). */
    public static double rnd(double i) {
        double n = Math.sin(i * 127.1 + 104729) * 43758.5453;
        return n - Math.floor(n);
    }

    /** How far (blocks) the front has run at t seconds: the inverse of the rules' onset time. */
    static double front(double t) {
        if (t < RELEASE_S) return 0;
        if (t < 2) return 7 * (t - RELEASE_S) / Math.max(1e-9, 2 - RELEASE_S);
        return Math.min(BaisheFrostTideRules.RANGE, 7 + (t - 2) / 3 * (BaisheFrostTideRules.RANGE - 7));
    }

    /** The unit ray of a sector: angle from -z toward +x. */
    static V ray(int sector) {
        double a = sector * Math.PI * 2 / BaisheFrostTideRules.SECTORS;
        return new V(Math.sin(a), 0, -Math.cos(a));
    }

    /**
     * The primitives at t seconds. limits holds each sector's cleared range in pixels (at least
     * SECTORS values); targets are encased once their start time has passed.
     */
    public static List<Primitive> sample(double t, List<Target> targets, double[] limits) {
        List<Primitive> out = new ArrayList<>();
        if (t < RELEASE_S || t > END_S || limits == null || limits.length < BaisheFrostTideRules.SECTORS) return out;
        // The ice holds until the shatter, then fades over 1.5 s.
        double hold = 1 - smooth((t - SHATTER_S) / 1.5);
        if (hold <= 0.002) return out;
        double reach = front(t) * PX;
        for (int s = 0; s < BaisheFrostTideRules.SECTORS; s++) {
            double limit = Math.min(limits[s], BaisheFrostTideRules.RANGE * PX);
            double extent = Math.min(reach, limit);
            V dir = ray(s);
            V side = new V(-dir.z, 0, dir.x);
            for (double d = STEP; d <= extent; d += STEP) {
                double seed = rnd(s * 97 + d);
                // A spike grows for 0.4 s after the front passed it (the rules' onset time).
                double passed = t - BaisheFrostTideRules.onsetSeconds(d / PX);
                double grow = smooth(passed / 0.4);
                if (grow <= 0) continue;
                double height = (10 + 14 * seed) * grow;
                double width = 3 + 3 * rnd(seed * 31);
                V base = dir.mul(d).add(side.mul((seed - .5) * STEP * .6));
                spike(out, base, height, width, hold, t, seed);
            }
            // The terminal flash: only rays cleared to the full range, in the band from the inner
            // edge to the end, at 5 s.
            if (limits[s] >= BaisheFrostTideRules.RANGE * PX) {
                double flash = smooth((t - 5) / .15) * (1 - smooth((t - 5.2) / .8));
                if (flash > .002) {
                    V inner = dir.mul(BaisheFrostTideRules.TERMINAL_INNER * PX);
                    V outer = dir.mul(BaisheFrostTideRules.RANGE * PX);
                    V half = side.mul(STEP * 1.5);
                    V up = new V(0, 2, 0);
                    List<Point> pts = new ArrayList<>();
                    quad(pts, inner.sub(half).add(up), inner.add(half).add(up), outer.add(half).add(up), outer.sub(half).add(up));
                    out.add(new Primitive(4, flash, t - 5, rnd(s), pts));
                }
            }
        }
        if (targets != null) {
            for (Target target : targets) {
                double grow = smooth((t - target.start()) / .3);
                if (grow <= 0) continue;
                spike(out, target.p(), target.height() * grow, target.width(), hold, t - target.start(), target.seed());
            }
        }
        return out;
    }

    /** A three-sided ice spike from base straight up, leaning a little by its seed. */
    static void spike(List<Primitive> out, V base, double height, double width, double alpha, double age, double seed) {
        if (height < .5 || alpha <= .002) return;
        V tip = base.add(new V((seed - .5) * width, height, (rnd(seed * 7) - .5) * width));
        V[] ring = new V[3];
        for (int i = 0; i < 3; i++) {
            double a = i * Math.PI * 2 / 3 + seed * 6.28;
            ring[i] = base.add(new V(Math.cos(a) * width, 0, Math.sin(a) * width));
        }
        List<Point> pts = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            V a = ring[i], b = ring[(i + 1) % 3];
            pts.add(new Point(a, 0, 0));
            pts.add(new Point(b, 1, 0));
            pts.add(new Point(tip, .5, 1));
        }
        out.add(new Primitive(0, alpha, age, seed, pts));
    }

    /** Two triangles a-b-c and a-c-d. */
    static void quad(List<Point> pts, V a, V b, V c, V d) {
        pts.add(new Point(a, 0, 0));
        pts.add(new Point(b, 1, 0));
        pts.add(new Point(c, 1, 1));
        pts.add(new Point(a, 0, 0));
        pts.add(new Point(c, 1, 1));
        pts.add(new Point(d, 0, 1));
    }
}
