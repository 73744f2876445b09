/*
 * Builds one animation frame for a 49-segment body that approaches a box-shaped target, coils
 * around it and rears over it, and tracks when a grip should end. plan sizes the coil from the
 * target's width, depth and height. result turns a Plan, an animation kind and a time into nine
 * values per segment: state and values supply six numbers (progress, loosen, dip, jaw, root
 * weight, phase), and curve and placed turn them into positions. blendEntry eases an earlier frame
 * into a new one over .3 s. Grip is separate, mutable hit bookkeeping that does not touch the pose
 * code.
 */
package com.teldavo.cultivation.cultivation.beast;

import java.util.HashSet;
import java.util.Set;

/**
 * Pose math for the constrict animation and hit bookkeeping for the grip.
 */
public final class BaisheLamiaConstrict {
    /**
     * When eligible is false, result uses a small fallback sway instead of moving along the coil
     * path; radius sets the target point's x in result, and turns is the revolution count chosen
     * by plan.
     */
    public record Plan(boolean eligible, double radius, double turns,
                       double height, double width, double depth) {
    }

    /**
     * frame holds 49 rows of x, y, z, pitch, yaw, roll (always 0), sx twice and sz; jaw is state
     * index 3 (0 when ineligible) and progress is state index 0.
     */
    public record Result(double[][] frame, double[] root, double[] target,
                         double jaw, double progress) {
    }

    /**
     * Ends once the victim is reported dead or once threshold distinct damaging event ids are
     * seen; after that every call is ignored and the first cause is kept.
     */
    public static final class Grip {
        private final int threshold;
        /**
         * Ids of hits that applied damage; a repeated id is counted once.
         */
        private final Set<Long> events = new HashSet<>();
        private boolean active = true;
        /**
         * Stays "holding" until the first cancel replaces it.
         */
        private String reason = "holding";

        /**
         * Thresholds outside 1 to 20 inclusive throw IllegalArgumentException.
         */
        public Grip(int threshold) {
            if (threshold < 1 || threshold > 20) {
                throw new IllegalArgumentException("threshold 1..20");
            }
            this.threshold = threshold;
        }

        /**
         * Returns true only on the call that ends the grip, so callers react once. A dead victim
         * ends it even with no damage or a repeated id. Example with threshold 3: damaging ids 7,
         * 7, 8, 9 return false, false, false, true, and hits() is then 3.
         */
        public boolean confirmedHit(long eventId, boolean appliedDamage,
                                    boolean victimAlive) {
            if (!active) return false;
            if (!victimAlive) {
                cancel("victim_dead");
                return true;
            }
            // Short-circuit order matters: a hit without damage never records its id, so a later
            // damaging hit with the same id still counts.
            if (!appliedDamage || !events.add(eventId)) return false;
            if (events.size() >= threshold) {
                cancel("pain");
                return true;
            }
            return false;
        }

        /**
         * Only the first cancel takes effect, so later causes, including the grip's own "pain" or
         * "victim_dead", are dropped.
         */
        public void cancel(String cause) {
            if (active) {
                active = false;
                reason = cause;
            }
        }

        public boolean active() {
            return active;
        }

        public int hits() {
            return events.size();
        }

        public String reason() {
            return reason;
        }
    }

    /**
     * One row per segment index 0 to 48; the code reads columns 0 and 3 as x bounds, 1 and 4 as y
     * bounds, and 2 and 5 as z bounds.
     */
    private static final double[][] SUPPORT = {
            {-4.2993426134616834,-2.5,-15.0,4.398111447521197,3.75,2.0},
            {-3.2402349729244975,-3.0458208745490274,-3.5,3.2597650270755025,3.2960939891697993,3.57},
            {-3.339007987571038,-3.1386675083167757,-3.5,3.160992012428962,3.3356031950284155,3.5699999999999994},
            {-3.434909992209456,-3.2288153926768888,-3.5,3.565090007790544,3.3739639968837825,3.5700000000000003},
            {-3.5273030954439806,-3.3156649097173414,-3.5,3.4726969045560194,3.4109212381775924,3.5700000000000003},
            {-3.615585822715009,-3.3986506733521082,-3.5,3.384414177284991,3.4462343290860034,3.5700000000000003},
            {-3.6991790629642884,-3.477228319186431,-3.5,3.8008209370357116,3.4796716251857154,3.5700000000000003},
            {-3.777523452261555,-3.5508720451258613,-3.5,3.722476547738445,4.011009380904621,3.570000000000004},
            {-3.8500799567524084,-3.619075159347264,-3.5,3.6499200432475916,4.040031982700963,3.5700000000000003},
            {-3.9163316794274543,-3.681351778661807,-3.5,4.083668320572546,4.066532671770982,3.5700000000000003},
            {-3.9757861934098653,-3.7372390218052733,-3.5,4.024213806590135,4.090314477363947,3.5700000000000003},
            {-4.027978095599872,-3.7862994098638794,-3.5,3.972021904400128,4.1111912382399485,3.5700000000000003},
            {-4.072471623559774,-3.828123326146187,-3.5,3.9275283764402262,4.12898864942391,3.5700000000000003},
            {-4.108863244284498,-3.862331449627428,-3.5,3.891136755715502,4.1435452977138,3.5700000000000003},
            {-4.136784155890216,-3.8885771065368027,-3.5,4.363215844109784,4.154713662356087,3.5700000000000003},
            {-4.155902660716169,-3.906548501073199,-3.5,4.344097339283831,4.162361064286468,3.5700000000000003},
            {-4.165926378547646,-3.9159707958347876,-3.5,4.334073621452354,4.1663705514190585,3.5700000000000074},
            {-4.166604275126632,-3.916608018619034,-3.5,4.333395724873368,4.166641710050653,3.569999999999993},
            {-4.157728485532111,-3.908264776400184,-3.5,4.342271514467889,4.163091394212845,3.569999999999993},
            {-4.139135915271849,-3.8907877603555376,-3.5,4.360864084728151,4.15565436610874,3.5700000000000074},
            {-4.110709604514699,-3.8640670282438165,-3.5,3.8892903954853013,4.14428384180588,3.5700000000000074},
            {-4.072379843080128,-3.8280370524953202,-3.5,3.927620156919872,4.128951937232051,3.569999999999993},
            {-4.024125025748856,-3.7826775242039243,-3.5,3.975874974251144,4.109650010299543,3.5700000000000074},
            {-3.965972239260097,-3.7280139049044907,-3.5,4.034027760739903,4.086388895704038,3.569999999999993},
            {-3.897997574074086,-3.664117719629641,-3.5,4.102002425925914,4.059199029629635,3.5700000000000074},
            {-3.820326155637842,-3.591106586299571,-3.5,3.679673844362158,4.028130462255136,3.5700000000000074},
            {-3.733131891517845,-3.509143978026774,-3.5,3.766868108482155,3.493252756607138,3.569999999999993},
            {-3.6366369323670336,-3.4184387164250114,-3.5,3.8633630676329664,3.454654772946814,3.5700000000000074},
            {-3.531110846280747,-3.319244195503902,-3.5,3.468889153719253,3.412444338512299,3.569999999999993},
            {-3.4168695076689035,-3.211857337208769,-3.5,3.5831304923310965,3.366747803067561,3.5700000000000074},
            {-3.2951368385560493,-3.097428628242686,-3.5,3.2048631614439507,3.31805473542242,3.569999999999993},
            {-3.1686078528060744,-2.97849138163771,-3.5,3.3313921471939256,3.2674431411224294,3.569999999999993},
            {-3.0374318571122356,-2.855185945685501,-3.5,2.9625681428877644,3.2149727428448944,3.569999999999993},
            {-2.9015938332620648,-2.727498203266341,-3.5,3.0984061667379352,2.6606375333048256,3.569999999999993},
            {-2.761079186297915,-2.59541443512004,-3.5,2.738920813702085,2.604431674519166,3.569999999999993},
            {-2.6158737200933873,-2.458921296887784,-3.5,2.3841262799066127,2.5463494880373547,3.569999999999993},
            {-2.4659636150179303,-2.3180057981168543,-3.5,2.5340363849820697,2.486385446007172,3.569999999999993},
            {-2.3113354074563235,-2.172655283008944,-3.5,2.1886645925436765,2.424534162982529,3.569999999999993},
            {-2.1519759709816246,-2.0228574127227272,-3.5,2.3480240290183754,2.36079038839265,3.569999999999993},
            {-1.9878724990068877,-1.8686001490664745,-3.5,2.0121275009931123,1.7951489996027554,3.569999999999993},
            {-1.8190124887635366,-1.709871739437724,-3.5,1.6809875112364634,1.7276049955054145,3.569999999999993},
            {-1.75,-1.5,-2.4749999999999943,1.75,1.5,2.4749999999999943},
            {-1.5,-1.25,-2.4749999999999943,1.5,1.25,2.4749999999999943},
            {-1.375,-1.125,-2.4749999999999943,1.375,1.125,2.4749999999999943},
            {-1.125,-1.0,-2.4749999999999943,1.125,1.0,2.4749999999999943},
            {-1.0,-0.875,-2.4749999999999943,1.0,0.875,2.4749999999999943},
            {-0.75,-0.625,-2.4749999999999943,0.75,0.625,2.4749999999999943},
            {-0.5,-0.375,-2.4749999999999943,0.5,0.375,2.4749999999999943},
            {-0.5,-0.375,-2.4000000000000057,0.5,0.375,2.0250000000000057},
    };

    /**
     * points and arc run in parallel over 461 entries; arc is cumulative length, shifted so index
     * 140 (start of the coil) is 0 and approach points are negative.
     */
    private record Path(double[][] points, double[] arc) {
    }

    /**
     * Clamped smoothstep with zero slope at both ends, so chained ramps meet without a kink;
     * ease(.5) = .5.
     */
    private static double ease(double x) {
        x = Math.max(0, Math.min(1, x));
        return x * x * (3 - 2 * x);
    }

    /**
     * Keys are ascending {time, value} pairs; the first pair whose end time reaches t is eased, so
     * times before the first key give its value through the clamp in ease, and times after the
     * last give the last value. Example: keys {0,0},{.65,1} at t = .325 give ease(.5) = .5.
     */
    private static double beat(double t, double[][] k) {
        for (int i = 1; i < k.length; i++) {
            var a = k[i - 1][0];
            var x = k[i - 1][1];
            var b = k[i][0];
            var y = k[i][1];
            if (t <= b) return x + (y - x) * ease((t - a) / (b - a));
        }
        return k[k.length - 1][1];
    }

    private static double norm(double[] v) {
        return Math.sqrt(v[0] * v[0] + v[1] * v[1] + v[2] * v[2]);
    }

    private static double[] sub(double[] a, double[] b) {
        return new double[]{a[0] - b[0], a[1] - b[1], a[2] - b[2]};
    }

    /**
     * f puts the point on |x/rx|^4 + |z/rz|^4 = 1, a rounded rectangle in the x–z plane; z is
     * negated, matching the -sin terms curve uses for its head points.
     */
    private static double[] oval(double a, double rx, double rz) {
        var c = Math.cos(a);
        var s = Math.sin(a);
        var f = Math.pow(Math.pow(c, 4) + Math.pow(s, 4), -.25);
        return new double[]{rx * c * f, 0, -rz * s * f};
    }

    /**
     * Fills 461 points: 0..140 a straight approach ending on the oval, 141..380 a rising spiral of
     * turns revolutions from angle phase, and 381..460 a cubic Bézier rising toward the axis, with
     * dip lowering its last two control points. rx and rz repeat the margin formula in placed, so
     * the two must stay in step.
     */
    private static Path curve(double radius, double height, double turns,
                                     double dip, double width, double depth, double phase) {
        var p = new double[461][3];
        var tau = Math.PI * 2;
        // Example: width = depth = 20 gives 10 + 4.2 + (20 - 16) * .15 = 14.8; sizes up to 16 add
        // no extra margin.
        var rx = width / 2 + 4.2 + Math.max(0, Math.max(width, depth) - 16) * .15;
        var rz = depth / 2 + 4.2 + Math.max(0, Math.max(width, depth) - 16) * .15;
        var origin = oval(phase, rx, rz);
        // Central difference over ±.001 rad gives the tangent pointing toward decreasing angle;
        // after normalising, side is it turned a quarter turn about y.
        var back = sub(oval(phase - .001, rx, rz), oval(phase + .001, rx, rz));
        var len = norm(back);
        for (int k = 0; k < 3; k++) back[k] /= len;
        var side = new double[]{back[2], 0, -back[0]};
        // z runs from 350 down to 0, so point 140 is exactly origin; ease(z/25) makes the sideways
        // wave die out before the oval.
        for (int i = 0; i <= 140; i++) {
            var z = 350 * (1 - i / 140d);
            for (int k = 0; k < 3; k++) {
                p[i][k] = origin[k] + back[k] * z
                        + side[k] * 2.5 * Math.sin(z / 14) * ease(z / 25);
            }
            // Overrides y with 4.5 plus a bump that peaks at 9.5 where z = 90.
            p[i][1] = 4.5 + 5 * Math.exp(-Math.pow((z - 90) / 22, 2));
        }
        for (int i = 1; i <= 240; i++) {
            var a = tau * turns * i / 240;
            p[140 + i] = oval(a + phase, rx, rz);
            // Height climbs about 6.3 per revolution; the exponential term gives the climb zero
            // slope at a = 0, so the first turn lifts off gently.
            p[140 + i][1] = 4.5 + 6.3 / tau
                    * (a - .3 * (1 - Math.exp(-a / .3)));
        }
        var theta = tau * turns + phase;
        var a = p[380];
        // b extends the last spiral step by 8 units so the Bézier starts tangent to the coil; c
        // lies 16 beyond the oval and d 6 from the axis at the same final angle, ending the head
        // at height + 20 - dip.
        var b = new double[]{a[0] + (a[0] - p[379][0]) / norm(sub(a, p[379])) * 8,
                a[1] + (a[1] - p[379][1]) / norm(sub(a, p[379])) * 8,
                a[2] + (a[2] - p[379][2]) / norm(sub(a, p[379])) * 8};
        var c = new double[]{(rx + 16) * Math.cos(theta), height + 28 - dip,
                -(rz + 16) * Math.sin(theta)};
        var d = new double[]{6 * Math.cos(theta), height + 20 - dip,
                -6 * Math.sin(theta)};
        for (int i = 1; i <= 80; i++) {
            var u = i / 80d;
            for (int k = 0; k < 3; k++) {
                p[380 + i][k] = Math.pow(1 - u, 3) * a[k]
                        + 3 * Math.pow(1 - u, 2) * u * b[k]
                        + 3 * (1 - u) * u * u * c[k] + u * u * u * d[k];
            }
        }
        var arc = new double[p.length];
        for (int i = 1; i < p.length; i++)
            arc[i] = arc[i - 1] + norm(sub(p[i], p[i - 1]));
        // Zero at index 140 is what placed and result build on, for example fit ramping around 0
        // and pack using dist / 24.
        var zero = arc[140];
        for (int i = 0; i < arc.length; i++) arc[i] -= zero;
        return new Path(p, arc);
    }

    /**
     * Linearly interpolates the y extent (max y minus min y) between neighbouring rows for a
     * fractional index; beyond row 48 it fades to 0. Example: 41.5 gives (3 + 2.5) / 2 = 2.75.
     */
    private static double thickness(double index) {
        if (index >= 49) return 0;
        var lo = Math.max(0, Math.min(48, (int) index));
        var f = index - lo;
        var a = SUPPORT[lo][4] - SUPPORT[lo][1];
        var b = lo < 48 ? SUPPORT[lo + 1][4] - SUPPORT[lo + 1][1] : 0;
        return a + (b - a) * f;
    }

    /**
     * Longest distance from coil start to head tip over 16 evenly spaced phases, plus .1, so
     * plan's limit holds whatever phase the winding reaches; each call builds 16 full curves.
     */
    private static double length(double r, double h, double turns,
                                        double w, double d) {
        double length = 0;
        for (int k = 0; k < 16; k++)
            length = Math.max(length,
                    curve(r, h, turns, 0, w, d, k * 2 * Math.PI / 16).arc[460]);
        return length + .1;
    }

    /**
     * Sizes that are not finite, below 2 or above 256 get an ineligible plan with fixed radius,
     * turns and height and the raw width and depth. Otherwise turns is the largest value in [1.05,
     * hi] whose worst-case length stays within 201.2; eligibility needs 1.05 itself to fit and h
     * of at least 12.
     */
    public static Plan plan(double w, double d, double h) {
        if (!Double.isFinite(w) || !Double.isFinite(d) || !Double.isFinite(h)
                || w < 2 || d < 2 || h < 2 || w > 256 || d > 256 || h > 256
        ) {
            return new Plan(false, 30, 1.05, 32, w, d);
        }
        var r = Math.hypot(w / 2, d / 2) + 6.3;
        var lo = 1.05;
        // Example: h = 20 gives (20 - 10) / 6.3 ≈ 1.587; any h up to about 16.6 leaves hi at 1.05,
        // so no search range remains.
        var hi = Math.max(1.05, Math.min(1.75, (h - 10) / 6.3));
        var eligible = length(r, h, lo, w, d) <= 201.2 && h >= 12;
        // lo only moves to midpoints that fit, so if 1.05 fails it stays 1.05; 14 halvings shrink
        // the range to under 1/16000 of its width.
        for (int i = 0; i < 14; i++) {
            var mid = (lo + hi) / 2;
            if (length(r, h, mid, w, d) <= 201.2) lo = mid; else hi = mid;
        }
        return new Plan(eligible, r, lo, h, w, d);
    }

    /**
     * At x = .65 it equals .325 with slope 1, matching the linear middle t - .325 of
     * travelProgress, so position and speed stay continuous.
     */
    private static double startRamp(double x) {
        var u = x / .65;
        return .65 * (u * u * u - .5 * Math.pow(u, 4));
    }

    /**
     * Ease-in over the first .65 s, constant speed, then the mirrored ease-out; dividing by
     * duration - .65 makes the end exactly 1. Example: duration 4.8 at t = 2.4 gives (2.4 - .325)
     * / 4.15 = .5.
     */
    private static double travelProgress(double t, double duration) {
        t = Math.max(0, Math.min(duration, t));
        var r = .65;
        var z = t < r ? startRamp(t)
                : t > duration - r ? duration - r - startRamp(duration - t)
                : t - r / 2;
        return z / (duration - r);
    }

    /**
     * Enter maps to -4.8..0, hold to 0..4.8 (its duration) and bite from 4.8 on, so phase is
     * continuous when kinds follow in that order.
     */
    private static double windingClock(String kind, double t) {
        if (kind.equals("constrict_enter")) return t - 4.8;
        if (kind.equals("constrict_bite")) return t + 4.8;
        return t;
    }

    /**
     * 0 up to clock -1.2, then a quartic ease-in, then .18 rad/s; at c = 0 both branches give .108
     * with slope .18, so there is no jump.
     */
    private static double winding(double c) {
        var u = Math.max(0, Math.min(1, (c + 1.2) / 1.2));
        return c < 0
                ? .216 * (u * u * u - .5 * Math.pow(u, 4))
                : .18 * (c + .6);
    }

    /**
     * Any other kind throws IllegalArgumentException.
     */
    private static double duration(String kind) {
        return switch (kind) {
            case "constrict_enter" -> 4.8;
            case "constrict_hold" -> 4.8;
            case "constrict_bite" -> 1.3;
            case "constrict_release" -> 3.4;
            default -> throw new IllegalArgumentException(kind);
        };
    }

    /**
     * Clamps to end points outside the range, binary-searches the bracketing pair, then blends
     * with cubic Hermite weights using neighbour-based tangents scaled by dt. Returns a new array,
     * so callers may change it. Needs strictly increasing arc values, since dt and the tangent
     * spans are divisors.
     */
    private static double[] at(Path p, double d) {
        int lo = 0, hi = p.arc.length - 1;
        if (d <= p.arc[0]) return p.points[0].clone();
        if (d >= p.arc[hi]) return p.points[hi].clone();
        while (hi - lo > 1) {
            var m = (hi + lo) / 2;
            if (p.arc[m] < d) lo = m; else hi = m;
        }
        var dt = p.arc[hi] - p.arc[lo];
        var u = (d - p.arc[lo]) / dt;
        // At either end a or b collapses onto lo or hi, giving a one-sided tangent.
        int a = Math.max(0, lo - 1), b = Math.min(p.arc.length - 1, hi + 1);
        var out = new double[3];
        for (int k = 0; k < 3; k++) {
            out[k] = (2 * u * u * u - 3 * u * u + 1) * p.points[lo][k]
                    + (u * u * u - 2 * u * u + u) * dt
                    * (p.points[hi][k] - p.points[a][k])
                    / (p.arc[hi] - p.arc[a])
                    + (-2 * u * u * u + 3 * u * u) * p.points[hi][k]
                    + (u * u * u - u * u) * dt
                    * (p.points[b][k] - p.points[lo][k])
                    / (p.arc[b] - p.arc[lo]);
        }
        return out;
    }

    /**
     * Adjusts the path point in three steps: radial scaling so the segment's half width wraps the
     * target, lifting over lower coils, and lowering to ground for segments not yet on the coil.
     * loosen is state index 1.
     */
    private static double[] placed(Path path, double dist, int j, Plan p,
                                          double loosen) {
        var pos = at(path, dist);
        var b = SUPPORT[j];
        var half = Math.max(Math.abs(b[0]), Math.abs(b[3]));
        // 0 before dist -12, 1 through the coil, easing back to 0 across the head section from
        // arc[380] to arc[460].
        var fit = p.eligible
                ? ease((dist + 12) / 24)
                * (1 - ease((dist - path.arc[380])
                / (path.arc[460] - path.arc[380])))
                : 0;
        // The 2 * (1 - ease(j / 5)) term widens the first five segments. Example: j = 41, half
        // 1.75, loosen -.5, fit 1 gives 1.75 - 4.2 - .35 - .5 = -3.3, so rx 14.8 becomes 11.5.
        var delta = (half - 4.2 - .35 + loosen + 2 * (1 - ease(j / 5d))) * fit;
        var rx = p.width / 2 + 4.2
                + Math.max(0, Math.max(p.width, p.depth) - 16) * .15;
        var rz = p.depth / 2 + 4.2
                + Math.max(0, Math.max(p.width, p.depth) - 16) * .15;
        if (fit > 0) {
            // Scaling about the x–z origin moves an oval point from radius rx to rx + delta, never
            // below half + .6.
            pos[0] *= Math.max(half + .6, rx + delta) / rx;
            pos[2] *= Math.max(half + .6, rz + delta) / rz;
        }
        if (j > 0 && p.eligible) {
            // 240 points cover turns revolutions, so one revolution ends at 140 + 240 / turns;
            // loop is its arc length, linearly interpolated.
            var full = 140 + 240 / p.turns;
            var ix = (int) full;
            var loop = path.arc[ix]
                    + (path.arc[ix + 1] - path.arc[ix]) * (full - ix);
            var pack = ease(dist / 24) * ease(j / 5d)
                    * (1 - ease((dist - path.arc[380])
                    / (path.arc[460] - path.arc[380])));
            // Start from the height that puts the lowest y bound at .04, then add thickness beyond
            // 1.25 of the segments one and two loops further back (loop / 4.4 segments per loop),
            // each eased in as dist passes one and two loops.
            var y = .04 - b[1];
            for (int k = 1; k <= 2; k++) {
                y += ease(dist / loop - k + 1)
                        * Math.max(0, thickness(j + k * loop / 4.4) - 1.25);
            }
            // Same form as curve's coil height at angle tau * turns, the top of the spiral.
            var cap = 4.5 + 1.0026761414789407
                    * (Math.PI * 2 * p.turns
                    - .3 * (1 - Math.exp(-Math.PI * 2 * p.turns / .3)));
            // Above cap (the head section) the excess over cap is kept on top of the stacked y
            // instead of being replaced.
            pos[1] += pack * (y - Math.min(pos[1], cap));
        }
        if (j > 0) {
            // Full up to dist 18, gone past 54, and built up over the first six segments, so body
            // behind the coil rests its lowest y bound at .04; j = 0 is never grounded here.
            var g = (1 - ease((dist - 18) / 36)) * ease(j / 6d);
            pos[1] = pos[1] * (1 - g) + (.04 - b[1]) * g;
        }
        return pos;
    }

    /**
     * Places segments 4.4 apart behind the head distance, orients each from samples 6.6 ahead and
     * behind, then applies head, tail and floor corrections.
     */
    public static Result result(Plan p, String kind, double t,
                                String source, double sourceTime) {
        var s = state(kind, t, source, sourceTime);
        Path path = curve(p.radius, p.height, p.turns, s[2],
                p.width, p.depth, s[5]);
        // Measuring with the dip-free arc keeps spacing and head distance fixed while dip bends
        // only the Bézier, so a bite moves the head without sliding the body along the path.
        path = new Path(path.points, curve(p.radius, p.height, p.turns,
                0, p.width, p.depth, s[5]).arc);
        // Eligible: progress 0 puts the head 90 before coil start and 1 at the tip. Ineligible:
        // the head swings out to -58 and back over the kind's duration.
        var head = p.eligible
                ? -90 + (path.arc[460] + 90) * s[0]
                : -90 + 32 * Math.pow(Math.sin(Math.PI
                * ease(t / duration(kind))), 2);
        // target y is 0, so root y is always 0; eligible root follows root weight, ineligible root
        // eases to .18 of target over 1.35 s.
        var target = new double[]{-p.radius, 0, -165};
        var root = new double[3];
        for (int k = 0; k < 3; k++) {
            root[k] = target[k] * (p.eligible ? s[4] : ease(t / 1.35) * .18);
        }
        var out = new double[49][9];
        for (int j = 0; j <= 48; j++) {
            // Segment 1 is 2.2 behind the head and each later one 4.4 more, so segment 48 is 209
            // behind.
            var d = head - (j == 0 ? 0 : (j - .5) * 4.4);
            var pos = placed(path, d, j, p, s[1]);
            // dir points from the forward sample to the rear one; yaw uses the atan2(x, z)
            // convention.
            var dir = sub(placed(path, d - 6.6, j, p, s[1]),
                    placed(path, d + 6.6, j, p, s[1]));
            var pitch = -Math.asin(dir[1] / norm(dir));
            var yaw = Math.atan2(dir[0], dir[2]);
            var sx = 1.0;
            var sz = 1.0;
            // In the head section yaw turns from its value at the coil end toward anchor, the yaw
            // of the outward radial direction at the final angle, the shorter way round; pitch is
            // then measured along that yaw.
            if (p.eligible && d > path.arc[380]) {
                var theta = Math.PI * 2 * p.turns + s[5];
                var anchor = Math.atan2(Math.cos(theta), -Math.sin(theta));
                var q = sub(placed(path, path.arc[380] - 6.6, j, p, s[1]),
                        placed(path, path.arc[380] + 6.6, j, p, s[1]));
                var first = Math.atan2(q[0], q[2]);
                yaw = first
                        + Math.atan2(Math.sin(anchor - first),
                        Math.cos(anchor - first))
                        * ease((d - path.arc[380])
                        / (path.arc[460] - path.arc[380]));
                pitch = Math.atan2(-dir[1],
                        dir[0] * Math.sin(yaw) + dir[2] * Math.cos(yaw));
            }
            if (j == 0) {
                // In the last tenth of progress the head pitches to -1 rad and turns to the same
                // anchor yaw; its scale is always 1.05.
                var watch = p.eligible ? ease((s[0] - .9) / .1) : 0;
                pitch = pitch * (1 - watch) - 1 * watch;
                var ty = Math.atan2(
                        Math.cos(Math.PI * 2 * p.turns + s[5]),
                        -Math.sin(Math.PI * 2 * p.turns + s[5]));
                var delta = ty - yaw;
                yaw += Math.atan2(Math.sin(delta), Math.cos(delta)) * watch;
                sz = sx = 1.05;
            }
            // Segments 41..48 sit at the midpoint of a 4.4 chord and scale z by chord / 4.4, which
            // drops below 1 where the path bends.
            if (j >= 41) {
                var a = placed(path, d + 2.2, j, p, s[1]);
                var b = placed(path, d - 2.2, j, p, s[1]);
                for (int k = 0; k < 3; k++) pos[k] = (a[k] + b[k]) / 2;
                sz = norm(sub(b, a)) / 4.4;
            }
            // Lowest y among the four y–z box corners after pitching, with z scaled by sz; floor
            // lifts that corner to .04.
            if (j > 0) {
                var b = SUPPORT[j];
                var low = Double.POSITIVE_INFINITY;
                for (var y : new double[]{b[1], b[4]}) {
                    for (var z : new double[]{b[2], b[5]}) {
                        low = Math.min(low, Math.cos(pitch) * y
                                - Math.sin(pitch) * z * sz);
                    }
                }
                var floor = .04 - low;
                var gap = pos[1] - floor;
                // Smooth maximum of pos[1] and floor: far above it keeps pos[1], far below it
                // gives floor, and at gap 0 it gives floor + .02.
                pos[1] = floor + .5 * (gap + Math.sqrt(gap * gap + .0016));
            }
            // x and z shift by target - root.
            out[j] = new double[]{
                    pos[0] + target[0] - root[0],
                    pos[1], pos[2] + target[2] - root[2],
                    pitch, yaw, 0, sx, sx, sz
            };
        }
        return new Result(out, root, target,
                p.eligible ? s[3] : 0, s[0]);
    }

    /**
     * Release freezes the source kind's state at sourceTime and eases it away over 3.4 s: progress
     * and root weight shrink with travelProgress, phase drifts briefly then fades to 0, and
     * loosen, dip and jaw settle with short pulses. source must be enter, hold or bite, since
     * values throws for anything else.
     */
    public static double[] state(String kind, double t,
                                 String source, double sourceTime) {
        if (!kind.equals("constrict_release")) return values(kind, t);
        var s = values(source, sourceTime);
        var u = travelProgress(t, 3.4);
        var fade = 1 - ease(t / 3.4);
        // Estimates the winding speed at the source moment: 0 before its clock reaches -1.2, .18
        // from 0 on.
        var rate = .18 * ease((windingClock(source, sourceTime) + 1.2) / 1.2);
        // Wraps phase to -pi..pi, adds a drift decaying with a .35 s time constant (at most rate *
        // .35), and fades the whole angle out.
        var phi = (Math.atan2(Math.sin(s[5]), Math.cos(s[5]))
                + rate * .35 * (1 - Math.exp(-Math.max(0, t) / .35))) * fade;
        // Adds up to 4 of loosen, held from .65 to 2.1 s, so the coil opens while unwinding.
        var o = 4 * beat(t, new double[][]{
                {0, 0}, {.65, 1}, {2.1, 1}, {3.4, 0}
        });
        // Dip fades over .3 s with a -3 dip at .22 s; jaw fades over .15 s with a -38 pulse at .2
        // s.
        return new double[]{
                s[0] * (1 - u),
                s[1] * (1 - ease(t / .65)) - .5 * ease(t / .65) + o,
                s[2] * (1 - ease(t / .3))
                        - 3 * beat(t, new double[][]{
                        {0, 0}, {.22, 1}, {.8, 0}, {3.4, 0}}),
                s[3] * (1 - ease(t / .15))
                        - 38 * beat(t, new double[][]{
                        {0, 0}, {.2, 1}, {.65, 0}, {3.4, 0}}),
                s[4] * (1 - u), phi
        };
    }

    /**
     * loosen stays -.5 throughout, and hold keeps every value at its final setting.
     */
    private static double[] values(String kind, double t) {
        var phi = winding(windingClock(kind, t));
        return switch (kind) {
            case "constrict_enter" -> new double[]{
                    travelProgress(t, 4.8), -.5, 0, 0,
                    ease(t / 1.35), phi
            };
            case "constrict_hold" -> new double[]{1, -.5, 0, 0, 1, phi};
            // Dip falls to -5 at .4 s, holds 6.8 from .68 to .86 s, and is 0 again by 1.3; jaw
            // peaks at -62 at .4 s.
            case "constrict_bite" -> new double[]{1, -.5,
                    beat(t, new double[][]{
                            {0, 0}, {.4, -5}, {.68, 6.8}, {.86, 6.8}, {1.3, 0}
                    }),
                    -beat(t, new double[][]{
                            {0, 0}, {.4, 62}, {.58, 58}, {.72, 10},
                            {.86, 10}, {1.3, 0}
                    }),
                    1, phi
            };
            default -> throw new IllegalArgumentException(kind);
        };
    }

    /**
     * w = ease(seconds / .3), so .15 s is halfway and .3 s gives target. from positions are
     * shifted by -target.root first, and from needs at least 49 rows of 9 values.
     */
    public static double[][] blendEntry(double[][] from, Result target,
                                        double seconds) {
        var w = ease(seconds / .3);
        var out = new double[49][9];
        for (int j = 0; j < 49; j++) {
            for (int k = 0; k < 9; k++) {
                var a = from[j][k];
                var b = target.frame[j][k];
                if (k < 3) a -= target.root[k];
                if (k >= 3 && k < 6) {
                    // Picks the angle equal to b modulo 2π lying within π of a, so 3.1 to -3.1
                    // blends about .08 rad rather than 6.2.
                    b = a + Math.atan2(Math.sin(b - a), Math.cos(b - a));
                }
                out[j][k] = a + (b - a) * w;
            }
        }
        return out;
    }

    /**
     * True while progress is at most .2; during enter that lasts until about t = 1.155 s, since (t
     * - .325) / 4.15 = .2, and in hold or bite progress is 1.
     */
    public static boolean canDetach(Result pose) {
        return pose.progress() <= .2;
    }
}
