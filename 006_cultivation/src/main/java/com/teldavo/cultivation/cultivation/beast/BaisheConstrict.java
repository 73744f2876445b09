/*
 * Poses a 49-segment chain that runs in along a line, coils upward around a rounded-square outline
 * sized to a w by d footprint, then curves in toward the centre. plan validates the footprint and
 * height and bisects the number of turns that fits a path-length budget. state turns an animation
 * kind and clip time into six parameters. result builds the path from the plan and those
 * parameters, places every segment with placed and returns one transform row per segment.
 * blendEntry eases an earlier frame into a result over 0.3 seconds, and Grip counts distinct
 * damaging hits until the hold is cancelled.
 */
package com.teldavo.cultivation.cultivation.beast;

import java.util.HashSet;
import java.util.Set;

/**
 * All methods are static and share only the constant SUPPORT table; Grip instances are the only
 * mutable state.
 */
public final class BaisheConstrict {
    /**
     * points holds the path samples and arc the cumulative distance to each, shifted so the first
     * wrap sample (index 140) sits at 0; approach samples therefore have negative arc, and arc
     * must not decrease for the search in at.
     */
    private record Path(double[][] points, double[] arc) {}

    /**
     * For valid input, radius is half the footprint diagonal plus 6.3 and turns is the bisected
     * coil count; eligible is false for out-of-range input, for height under 12, or when even 1.05
     * turns overruns the length budget.
     */
    public record Plan(boolean eligible, double radius, double turns, double height,
                       double width, double depth) {}

    /**
     * frame has 49 rows of x, y, z, pitch, yaw, roll (always 0) and x, y, z scale; jaw is 0 for
     * ineligible plans, and progress is the first state parameter, which canDetach reads.
     */
    public record Result(double[][] frame, double[] root, double[] target,
                         double jaw, double progress) {}

    // Per-segment bounds: min x, min y, min z, max x, max y, max z.
    private static final double[][] SUPPORT = {
        {-4.2993426134616834, -2.5, -15.0, 4.398111447521197, 3.75, 2.0},
        {-3.2402349729244975, -3.0458208745490274, -3.5, 3.2597650270755025, 3.2960939891697993, 3.57},
        {-3.339007987571038, -3.1386675083167757, -3.5, 3.160992012428962, 3.3356031950284155, 3.5699999999999994},
        {-3.434909992209456, -3.2288153926768888, -3.5, 3.565090007790544, 3.3739639968837825, 3.5700000000000003},
        {-3.5273030954439806, -3.3156649097173414, -3.5, 3.4726969045560194, 3.4109212381775924, 3.5700000000000003},
        {-3.615585822715009, -3.3986506733521082, -3.5, 3.384414177284991, 3.4462343290860034, 3.5700000000000003},
        {-3.6991790629642884, -3.477228319186431, -3.5, 3.8008209370357116, 3.4796716251857154, 3.5700000000000003},
        {-3.777523452261555, -3.5508720451258613, -3.5, 3.722476547738445, 4.011009380904621, 3.570000000000004},
        {-3.8500799567524084, -3.619075159347264, -3.5, 3.6499200432475916, 4.040031982700963, 3.5700000000000003},
        {-3.9163316794274543, -3.681351778661807, -3.5, 4.083668320572546, 4.066532671770982, 3.5700000000000003},
        {-3.9757861934098653, -3.7372390218052733, -3.5, 4.024213806590135, 4.090314477363947, 3.5700000000000003},
        {-4.027978095599872, -3.7862994098638794, -3.5, 3.972021904400128, 4.1111912382399485, 3.5700000000000003},
        {-4.072471623559774, -3.828123326146187, -3.5, 3.9275283764402262, 4.12898864942391, 3.5700000000000003},
        {-4.108863244284498, -3.862331449627428, -3.5, 3.891136755715502, 4.1435452977138, 3.5700000000000003},
        {-4.136784155890216, -3.8885771065368027, -3.5, 4.363215844109784, 4.154713662356087, 3.5700000000000003},
        {-4.155902660716169, -3.906548501073199, -3.5, 4.344097339283831, 4.162361064286468, 3.5700000000000003},
        {-4.165926378547646, -3.9159707958347876, -3.5, 4.334073621452354, 4.1663705514190585, 3.5700000000000074},
        {-4.166604275126632, -3.916608018619034, -3.5, 4.333395724873368, 4.166641710050653, 3.569999999999993},
        {-4.157728485532111, -3.908264776400184, -3.5, 4.342271514467889, 4.163091394212845, 3.569999999999993},
        {-4.139135915271849, -3.8907877603555376, -3.5, 4.360864084728151, 4.15565436610874, 3.5700000000000074},
        {-4.110709604514699, -3.8640670282438165, -3.5, 3.8892903954853013, 4.14428384180588, 3.5700000000000074},
        {-4.072379843080128, -3.8280370524953202, -3.5, 3.927620156919872, 4.128951937232051, 3.569999999999993},
        {-4.024125025748856, -3.7826775242039243, -3.5, 3.975874974251144, 4.109650010299543, 3.5700000000000074},
        {-3.965972239260097, -3.7280139049044907, -3.5, 4.034027760739903, 4.086388895704038, 3.569999999999993},
        {-3.897997574074086, -3.664117719629641, -3.5, 4.102002425925914, 4.059199029629635, 3.5700000000000074},
        {-3.820326155637842, -3.591106586299571, -3.5, 3.679673844362158, 4.028130462255136, 3.5700000000000074},
        {-3.733131891517845, -3.509143978026774, -3.5, 3.766868108482155, 3.493252756607138, 3.569999999999993},
        {-3.6366369323670336, -3.4184387164250114, -3.5, 3.8633630676329664, 3.454654772946814, 3.5700000000000074},
        {-3.531110846280747, -3.319244195503902, -3.5, 3.468889153719253, 3.412444338512299, 3.569999999999993},
        {-3.4168695076689035, -3.211857337208769, -3.5, 3.5831304923310965, 3.366747803067561, 3.5700000000000074},
        {-3.2951368385560493, -3.097428628242686, -3.5, 3.2048631614439507, 3.31805473542242, 3.569999999999993},
        {-3.1686078528060744, -2.97849138163771, -3.5, 3.3313921471939256, 3.2674431411224294, 3.569999999999993},
        {-3.0374318571122356, -2.855185945685501, -3.5, 2.9625681428877644, 3.2149727428448944, 3.569999999999993},
        {-2.9015938332620648, -2.727498203266341, -3.5, 3.0984061667379352, 2.6606375333048256, 3.569999999999993},
        {-2.761079186297915, -2.59541443512004, -3.5, 2.738920813702085, 2.604431674519166, 3.569999999999993},
        {-2.6158737200933873, -2.458921296887784, -3.5, 2.3841262799066127, 2.5463494880373547, 3.569999999999993},
        {-2.4659636150179303, -2.3180057981168543, -3.5, 2.5340363849820697, 2.486385446007172, 3.569999999999993},
        {-2.3113354074563235, -2.172655283008944, -3.5, 2.1886645925436765, 2.424534162982529, 3.569999999999993},
        {-2.1519759709816246, -2.0228574127227272, -3.5, 2.3480240290183754, 2.36079038839265, 3.569999999999993},
        {-1.9878724990068877, -1.8686001490664745, -3.5, 2.0121275009931123, 1.7951489996027554, 3.569999999999993},
        {-1.8190124887635366, -1.709871739437724, -3.5, 1.6809875112364634, 1.7276049955054145, 3.569999999999993},
        {-1.75, -1.5, -2.4749999999999943, 1.75, 1.5, 2.4749999999999943},
        {-1.5, -1.25, -2.4749999999999943, 1.5, 1.25, 2.4749999999999943},
        {-1.375, -1.125, -2.4749999999999943, 1.375, 1.125, 2.4749999999999943},
        {-1.125, -1.0, -2.4749999999999943, 1.125, 1.0, 2.4749999999999943},
        {-1.0, -0.875, -2.4749999999999943, 1.0, 0.875, 2.4749999999999943},
        {-0.75, -0.625, -2.4749999999999943, 0.75, 0.625, 2.4749999999999943},
        {-0.5, -0.375, -2.4749999999999943, 0.5, 0.375, 2.4749999999999943},
        {-0.5, -0.375, -2.4000000000000057, 0.5, 0.375, 2.0250000000000057},
    };

    /**
     * Clamped smoothstep with zero slope at both ends; for example ease(0.25) = 0.0625 × 2.5 =
     * 0.15625.
     */
    private static double ease(double x) {
        x = Math.max(0.0, Math.min(1.0, x));
        return x * x * (3.0 - 2.0 * x);
    }

    /**
     * Keyframe curve over {time, value} rows in ascending time: it finds the first key at or after
     * t and eases toward it from the previous value. Before the first key ease clamps to the first
     * value, and past the last key the last value is returned. Example: t = 0.2 between {0, 0} and
     * {0.4, -5} eases halfway, giving -2.5.
     */
    private static double beat(double t, double[][] k) {
        for (int i = 1; i < k.length; i++) {
            double ta = k[i - 1][0], a = k[i - 1][1], tb = k[i][0], b = k[i][1];
            if (t <= tb) return a + (b - a) * ease((t - ta) / (tb - ta));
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
     * Scaling the direction by f makes (c·f)^4 + (s·f)^4 = 1, so the points trace a square with
     * rounded corners. At a = 0 the point is (rx, 0, 0); at a = π/4, f ≈ 1.189 and x ≈ 0.841·rx. z
     * is negated, so growing a runs from +x toward -z, and y is left at 0 for callers to fill.
     */
    private static double[] oval(double a, double rx, double rz) {
        double c = Math.cos(a), s = Math.sin(a);
        double f = Math.pow(Math.pow(c, 4.0) + Math.pow(s, 4.0), -0.25);
        return new double[]{rx * c * f, 0.0, -rz * s * f};
    }

    // Approach line (0..140), rising wrap around the oval (141..380), then a cubic toward the centre (381..460).
    private static Path curve(double radius, double height, double turns, double dip,
                              double width, double depth, double phase) {
        // Indices 140, 380 and 460 are read directly by length, placed and result, so the sample
        // count and these section bounds move together.
        double[][] p = new double[461][3];
        double tau = Math.PI * 2.0;
        // The outline clears the footprint by 4.2 per side, plus 0.15 per unit that the larger
        // side exceeds 16; w = 20, d = 10 gives rx = 14.8 and rz = 9.8. placed repeats this
        // formula, and the two must agree.
        double rx = width / 2.0 + 4.2 + Math.max(0.0, Math.max(width, depth) - 16.0) * 0.15;
        double rz = depth / 2.0 + 4.2 + Math.max(0.0, Math.max(width, depth) - 16.0) * 0.15;
        // b is the unit tangent at phase pointing backward (toward phase - 0.001), so the approach
        // starts 350 units out along b and runs forward into o; side is b turned a quarter turn
        // about the vertical axis.
        double[] o = oval(phase, rx, rz), b = sub(oval(phase - 0.001, rx, rz), oval(phase + 0.001, rx, rz));
        double len = norm(b);
        for (int i = 0; i < 3; i++) b[i] /= len;
        double[] side = {b[2], 0.0, -b[0]};
        for (int i = 0; i <= 140; i++) {
            // The sideways sway of amplitude 2.5 is scaled by ease(l / 25), which is 0 at l = 0,
            // so the line meets o with no lateral offset.
            double l = 350.0 * (1.0 - i / 140.0);
            for (int k = 0; k < 3; k++)
                p[i][k] = o[k] + b[k] * l + side[k] * 2.5 * Math.sin(l / 14.0) * ease(l / 25.0);
            // Height rests at 4.5 with a Gaussian bump of 5 centred 90 units before o; by l = 0
            // the bump has nearly vanished, matching the wrap's starting height of 4.5.
            p[i][1] = 4.5 + 5.0 * Math.exp(-Math.pow((l - 90.0) / 22.0, 2.0));
        }
        for (int i = 1; i <= 240; i++) {
            double a = tau * turns * i / 240.0;
            p[140 + i] = oval(a + phase, rx, rz);
            // In the long run the height climbs 6.3 per revolution; subtracting 0.3·(1 -
            // exp(-a/0.3)) makes its slope zero at a = 0, so the climb starts gently from 4.5.
            p[140 + i][1] = 4.5 + 6.3 / tau * (a - 0.3 * (1.0 - Math.exp(-a / 0.3)));
        }
        double theta = tau * turns + phase;
        // The closing Bezier leaves p[380] along its last step, with b0 8 units ahead, bulges 16
        // beyond the outline at the final angle theta, and ends 6 units from the vertical axis;
        // dip lowers both inner control points, so a negative dip raises them.
        double[] a = p[380];
        double[] t0 = sub(a, p[379]);
        double[] b0 = {a[0] + t0[0] / norm(t0) * 8.0, a[1] + t0[1] / norm(t0) * 8.0,
                a[2] + t0[2] / norm(t0) * 8.0};
        double[] c = {(rx + 16.0) * Math.cos(theta), height + 28.0 - dip, -(rz + 16.0) * Math.sin(theta)};
        double[] d = {6.0 * Math.cos(theta), height + 20.0 - dip, -6.0 * Math.sin(theta)};
        for (int i = 1; i <= 80; i++) {
            double u = i / 80.0;
            for (int k = 0; k < 3; k++)
                p[380 + i][k] = Math.pow(1 - u, 3) * a[k] + 3 * Math.pow(1 - u, 2) * u * b0[k]
                        + 3 * (1 - u) * u * u * c[k] + u * u * u * d[k];
        }
        double[] arc = new double[p.length];
        for (int i = 1; i < p.length; i++) arc[i] = arc[i - 1] + norm(sub(p[i], p[i - 1]));
        // Shifting by arc[140] puts distance 0 at the join between approach and wrap.
        double z = arc[140];
        for (int i = 0; i < arc.length; i++) arc[i] -= z;
        return new Path(p, arc);
    }

    /**
     * Vertical extent (max y minus min y) at a fractional segment index, interpolated between
     * neighbouring SUPPORT rows; past row 48 it tapers toward 0 and from 49 on it is 0. Example:
     * index 48.5 gives half of row 48's 0.75, i.e. 0.375.
     */
    private static double thickness(double index) {
        if (index >= 49.0) return 0.0;
        int ix = Math.max(0, Math.min(48, (int)index));
        double f = index - ix;
        double a = SUPPORT[ix][4] - SUPPORT[ix][1];
        double b = ix < 48 ? SUPPORT[ix + 1][4] - SUPPORT[ix + 1][1] : 0.0;
        return a + (b - a) * f;
    }

    /**
     * Longest distance from wrap start to path end over 16 evenly spaced phases with dip 0, plus a
     * 0.1 margin. Each call builds 16 paths and plan calls it 15 times.
     */
    private static double length(double r, double h, double turns, double w, double d) {
        double best = 0.0;
        for (int k = 0; k < 16; k++)
            best = Math.max(best, curve(r, h, turns, 0.0, w, d, k * 2 * Math.PI / 16).arc[460]);
        return best + 0.1;
    }

    public static Plan plan(double w, double d, double h) {
        // Each size must be finite and lie in 2..256; otherwise the plan is ineligible with radius
        // 30, 1.05 turns and height 32, but keeps the given width and depth.
        if (!Double.isFinite(w) || !Double.isFinite(d) || !Double.isFinite(h)
            || w < 2 || d < 2 || h < 2 || w > 256 || d > 256 || h > 256)
            return new Plan(false, 30.0, 1.05, 32.0, w, d);
        double r = Math.hypot(w / 2.0, d / 2.0) + 6.3;
        // Each revolution climbs 6.3, so (h - 10) / 6.3 caps the turns by height, clamped to
        // 1.05..1.75; h = 20 gives about 1.587.
        double lo = 1.05, hi = Math.max(1.05, Math.min(1.75, (h - 10.0) / 6.3));
        // If the minimum 1.05 turns already overruns the budget, bisection never raises lo, so the
        // plan keeps 1.05 turns with eligible false.
        boolean eligible = length(r, h, lo, w, d) <= 201.2 && h >= 12.0;
        // Bisect for the largest number of turns whose path still fits the length budget.
        for (int i = 0; i < 14; i++) {
            // Fourteen halvings shrink the 0.7-wide range to about 0.00004 turns, and lo only ever
            // holds a count that passed the test.
            double m = (lo + hi) / 2.0;
            if (length(r, h, m, w, d) <= 201.2) lo = m;
            else hi = m;
        }
        return new Plan(eligible, r, lo, h, w, d);
    }

    /**
     * Joins the linear part of travelProgress at x = 0.65 with value 0.325 and slope 1, since its
     * derivative is 3p² - 2p³.
     */
    private static double startRamp(double x) {
        double p = x / 0.65;
        return 0.65 * (p * p * p - 0.5 * Math.pow(p, 4.0));
    }

    /**
     * Clip time maps to 0..1 with 0.65-second ease-in and ease-out and constant speed between; the
     * middle subtracts half a ramp so the parts join, and dividing by duration - 0.65 makes the
     * end exactly 1. Example: duration 4.8, t = 2.4 gives (2.4 - 0.325) / 4.15 = 0.5.
     */
    private static double travelProgress(double t, double duration) {
        t = Math.max(0.0, Math.min(duration, t));
        double r = 0.65;
        double p = t < r ? startRamp(t) : t > duration - r
                ? duration - r - startRamp(duration - t) : t - r / 2.0;
        return p / (duration - r);
    }

    private static double windingClock(String kind, double t) {
        // Puts clips on one winding timeline: enter runs from -4.8 to 0, hold from 0 to 4.8 and
        // bite from 4.8 on, so the angle does not jump when they follow in that order.
        return kind.equals("constrict_enter") ? t - 4.8
                : kind.equals("constrict_bite") ? t + 4.8 : t;
    }

    private static double winding(double c) {
        // Zero until 1.2 seconds before the clock's zero, then an eased start reaching 0.108 with
        // slope 0.18 at zero, after which it grows 0.18 radians per second; hold at t = 2 gives
        // 0.18 × 2.6 = 0.468.
        double u = Math.max(0.0, Math.min(1.0, (c + 1.2) / 1.2));
        return c < 0.0 ? 0.216 * (u * u * u - 0.5 * Math.pow(u, 4.0)) : 0.18 * (c + 0.6);
    }

    private static double duration(String kind) {
        // Clip lengths in seconds; any other kind throws.
        return switch (kind) {
            case "constrict_enter" -> 4.8;
            case "constrict_hold" -> 4.8;
            case "constrict_bite" -> 1.3;
            case "constrict_release" -> 3.4;
            default -> throw new IllegalArgumentException(kind);
        };
    }

    private static double[] values(String kind, double t) {
        // The six slots are progress along the path, loosen, dip, jaw angle, root weight and
        // winding phase. Release throws here; state derives it from its source clip.
        double phi = winding(windingClock(kind, t));
        return switch (kind) {
            case "constrict_enter" -> new double[]{
                travelProgress(t, duration(kind)), -0.5, 0, 0, ease(t / 1.35), phi};
            case "constrict_hold" -> new double[]{1, -0.5, 0, 0, 1, phi};
            // Dip goes to -5 at 0.4 s, raising the curve's inner end, then holds 6.8 from 0.68 to
            // 0.86 s; the jaw swings to -62 at 0.4 s and eases to -10 by 0.72 s; both return to 0
            // at 1.3 s.
            case "constrict_bite" -> new double[]{1, -0.5,
                beat(t, new double[][]{{0, 0}, {.4, -5}, {.68, 6.8}, {.86, 6.8}, {1.3, 0}}),
                -beat(t, new double[][]{{0, 0}, {.4, 62}, {.58, 58}, {.72, 10}, {.86, 10}, {1.3, 0}}),
                1, phi};
            default -> throw new IllegalArgumentException(kind);
        };
    }

    public static double[] state(String kind, double t, String source, double sourceTime) {
        // Release reads the source clip's values at sourceTime, so source must be enter, hold or
        // bite.
        if (!kind.equals("constrict_release")) return values(kind, t);
        double[] s = values(source, sourceTime);
        double u = travelProgress(t, duration(kind));
        double fade = 1.0 - ease(t / duration(kind));
        // rate is the source's winding speed, 0.18 once its clock passes 0. The phase coasts on by
        // at most rate × 0.35, and the source phase is first wrapped into -π..π so fading to 0
        // unwinds at most half a turn.
        double rate = 0.18 * ease((windingClock(source, sourceTime) + 1.2) / 1.2);
        double phi = (Math.atan2(Math.sin(s[5]), Math.cos(s[5]))
                + rate * 0.35 * (1.0 - Math.exp(-Math.max(0, t) / 0.35))) * fade;
        // Loosen gains a bump of 4 held from 0.65 to 2.1 s; jaw flicks by -38 near 0.2 s and dip
        // by -3 near 0.22 s, while their source values fade out over 0.15 and 0.3 s. Progress and
        // root weight slide to 0 on the travel curve.
        double o = 4.0 * beat(t, new double[][]{{0, 0}, {.65, 1}, {2.1, 1}, {3.4, 0}});
        return new double[]{
            s[0] * (1.0 - u), s[1] * (1.0 - ease(t / .65)) - .5 * ease(t / .65) + o,
            s[2] * (1.0 - ease(t / .3)) - 3.0 * beat(t, new double[][]{{0, 0}, {.22, 1}, {.8, 0}, {3.4, 0}}),
            s[3] * (1.0 - ease(t / .15)) - 38.0 * beat(t, new double[][]{{0, 0}, {.2, 1}, {.65, 0}, {3.4, 0}}),
            s[4] * (1.0 - u), phi
        };
    }

    // Cubic Hermite interpolation of the path at arc length d.
    private static double[] at(Path p, double d) {
        // Binary search leaves arc[lo] < d ≤ arc[hi]. The endpoint cases return copies because
        // placed changes the returned array in place.
        int lo = 0, hi = p.arc.length - 1;
        if (d <= p.arc[0]) return p.points[0].clone();
        if (d >= p.arc[hi]) return p.points[hi].clone();
        while (hi - lo > 1) {
            int m = (hi + lo) / 2;
            if (p.arc[m] < d) lo = m;
            else hi = m;
        }
        double h = p.arc[hi] - p.arc[lo], u = (d - p.arc[lo]) / h;
        int a = Math.max(0, lo - 1), b = Math.min(p.arc.length - 1, hi + 1);
        double[] r = new double[3];
        for (int k = 0; k < 3; k++) {
            // Tangents are differences across neighbouring samples scaled by the interval length
            // h, giving a Catmull-Rom-style curve through each sample; at the ends a or b falls
            // back to lo or hi.
            double m0 = h * (p.points[hi][k] - p.points[a][k]) / (p.arc[hi] - p.arc[a]);
            double m1 = h * (p.points[b][k] - p.points[lo][k]) / (p.arc[b] - p.arc[lo]);
            r[k] = (2 * u * u * u - 3 * u * u + 1) * p.points[lo][k] + (u * u * u - 2 * u * u + u) * m0
                    + (-2 * u * u * u + 3 * u * u) * p.points[hi][k] + (u * u * u - u * u) * m1;
        }
        return r;
    }

    private static double[] placed(Path p, double d, int j, Plan plan, double loosen) {
        double[] q = at(p, d);
        double[] s = SUPPORT[j];
        double r = Math.max(Math.abs(s[0]), Math.abs(s[3]));
        // a is the coil weight: 0 at or below d = -12, 1 from d = 12, falling back to 0 across the
        // closing curve; ineligible plans are never resized.
        double a = plan.eligible ? ease((d + 12.0) / 24.0) * (1.0 - ease(
                (d - p.arc[380]) / (p.arc[460] - p.arc[380]))) : 0.0;
        // pad moves the outline so a segment of half-width r sits against the footprint; loosen
        // adds to it, and the first five segments get up to 2 more. Example: r = 4, loosen -0.5, j
        // ≥ 5 gives pad = -1.05, so rx 14.8 becomes 13.75.
        double pad = (r - 4.2 - 0.35 + loosen + 2.0 * (1.0 - ease(j / 5.0))) * a;
        double rx = plan.width / 2 + 4.2 + Math.max(0, Math.max(plan.width, plan.depth) - 16) * .15;
        double rz = plan.depth / 2 + 4.2 + Math.max(0, Math.max(plan.width, plan.depth) - 16) * .15;
        if (a > 0) {
            // Scaling about the vertical axis puts the point on the adjusted outline, never closer
            // than r + 0.6.
            q[0] *= Math.max(r + .6, rx + pad) / rx;
            q[2] *= Math.max(r + .6, rz + pad) / rz;
        }
        if (j > 0 && plan.eligible) {
            // The 240 wrap samples span turns revolutions, so the first ends at sample 140 +
            // 240/turns (300 for 1.5 turns), and one is that loop's length.
            double turnsArc = 140.0 + 240.0 / plan.turns;
            int idx = (int)turnsArc;
            double one = p.arc[idx] + (p.arc[idx + 1] - p.arc[idx]) * (turnsArc - idx);
            // pack ramps in over the first 24 units of wrap and the first five segments, and fades
            // across the closing curve.
            double pack = ease(d / 24.0) * ease(j / 5.0)
                    * (1 - ease((d - p.arc[380]) / (p.arc[460] - p.arc[380])));
            // above starts where this segment's lowest bound sits at 0.04, then adds the height,
            // less 1.25, of the segment one or two loops further back along the chain (index j +
            // k·one/4.4, 4.4 being the spacing), each eased in as d passes a loop.
            double above = 0.04 - s[1];
            // Stack on top of the coils laid down one and two loops earlier.
            for (int k = 1; k <= 2; k++)
                above += ease(d / one - k + 1) * Math.max(0,
                        thickness(j + k * one / 4.4) - 1.25);
            // ceiling is the helix height at the wrap's end, from curve's formula; at full pack
            // the helix rise is replaced by above, keeping only height beyond the ceiling.
            double ceiling = 4.5 + 6.3 / (Math.PI * 2) * (Math.PI * 2 * plan.turns
                    - 0.3 * (1 - Math.exp(-Math.PI * 2 * plan.turns / 0.3)));
            q[1] += pack * (above - Math.min(q[1], ceiling));
        }
        if (j > 0) {
            // floor pulls segments onto the ground while d ≤ 18, releases them by d = 54, and
            // applies fully only from j = 6.
            double floor = (1 - ease((d - 18) / 36)) * ease(j / 6.0);
            q[1] = q[1] * (1 - floor) + (0.04 - s[1]) * floor;
        }
        return q;
    }

    public static Result result(Plan plan, String kind, double t, String source, double sourceTime) {
        double[] s = state(kind, t, source, sourceTime);
        // The dipped path gives positions, but the undipped one gives arc lengths, so a dip moves
        // points without changing where segments fall along the path.
        Path path = curve(plan.radius, plan.height, plan.turns, s[2], plan.width, plan.depth, s[5]);
        Path rest = curve(plan.radius, plan.height, plan.turns, 0.0, plan.width, plan.depth, s[5]);
        path = new Path(path.points, rest.arc);
        // Eligible plans move the head from 90 units before the wrap start at progress 0 to the
        // path end at 1; ineligible ones rise 32 units along the approach and return, peaking
        // mid-clip.
        double head = plan.eligible ? -90.0 + (path.arc[460] + 90.0) * s[0]
                : -90.0 + 32.0 * Math.pow(Math.sin(Math.PI * ease(t / duration(kind))), 2);
        double[] target = {-plan.radius, 0.0, -165.0};
        double[] root = new double[3];
        // Outputs add target - root, so at root weight 1 they stay in coil space and at 0 they are
        // shifted by the whole target; ineligible plans reach at most 0.18.
        for (int k = 0; k < 3; k++) root[k] = target[k] * (plan.eligible ? s[4] : ease(t / 1.35) * 0.18);
        double[][] f = new double[49][9];
        for (int j = 0; j <= 48; j++) {
            // Segment j ≥ 1 sits (j - 0.5) × 4.4 behind the head: 2.2, 6.6, 11 and so on.
            double d = head - (j == 0 ? 0.0 : (j - 0.5) * 4.4);
            double[] q = placed(path, d, j, plan, s[1]);
            // tan points backward along the chain, from samples 6.6 units each side.
            double[] tan = sub(placed(path, d - 6.6, j, plan, s[1]), placed(path, d + 6.6, j, plan, s[1]));
            double pitch = -Math.asin(tan[1] / norm(tan));
            double yaw = Math.atan2(tan[0], tan[2]);
            double sx = 1.0, sz = 1.0;
            // On the closing curve yaw turns from its start direction toward the outward radial
            // direction at the final wrap angle, the shorter way via the atan2 difference, and
            // pitch is then measured along that yaw.
            if (plan.eligible && d > path.arc[380]) {
                double th = 2 * Math.PI * plan.turns + s[5];
                double targetYaw = Math.atan2(Math.cos(th), -Math.sin(th));
                double[] handoff = sub(placed(path, path.arc[380] - 6.6, j, plan, s[1]),
                        placed(path, path.arc[380] + 6.6, j, plan, s[1]));
                double base = Math.atan2(handoff[0], handoff[2]);
                yaw = base + Math.atan2(Math.sin(targetYaw - base), Math.cos(targetYaw - base)) * ease(
                        (d - path.arc[380]) / (path.arc[460] - path.arc[380]));
                pitch = Math.atan2(-tan[1], tan[0] * Math.sin(yaw) + tan[2] * Math.cos(yaw));
            }
            if (j == 0) {
                // mouth eases in over the last tenth of progress, tilting the head to pitch -1
                // radian and turning it to that same radial yaw.
                double mouth = plan.eligible ? ease((s[0] - .9) / .1) : 0.0;
                pitch = pitch * (1.0 - mouth) - 1.0 * mouth;
                double ty = Math.atan2(Math.cos(2 * Math.PI * plan.turns + s[5]),
                        -Math.sin(2 * Math.PI * plan.turns + s[5]));
                yaw += Math.atan2(Math.sin(ty - yaw), Math.cos(ty - yaw)) * mouth;
                sx = sz = 1.05;
            }
            if (j >= 41) {
                // Rows 41 to 48 are centred between samples 2.2 ahead and behind, and sz is their
                // chord over 4.4, so 1 on a straight stretch.
                double[] a = placed(path, d + 2.2, j, plan, s[1]);
                double[] b = placed(path, d - 2.2, j, plan, s[1]);
                for (int k = 0; k < 3; k++) q[k] = (a[k] + b[k]) / 2.0;
                sz = norm(sub(b, a)) / 4.4;
            }
            if (j > 0) {
                double[] sec = SUPPORT[j];
                double low = Double.POSITIVE_INFINITY;
                // low is the lowest corner of the segment's y-z bounds after pitch rotation, with
                // z scaled by sz.
                for (double y : new double[]{sec[1], sec[4]}) for (double z : new double[]{sec[2], sec[5]})
                    low = Math.min(low, Math.cos(pitch) * y - Math.sin(pitch) * z * sz);
                // Soft clamp keeping the segment just above the ground.
                double f0 = 0.04 - low, gap = q[1] - f0;
                // Smooth maximum of q[1] and f0: far above, q[1] barely changes; far below, it
                // returns f0; at gap = 0 it lifts by 0.02.
                q[1] = f0 + .5 * (gap + Math.sqrt(gap * gap + .0016));
            }
            // y scale repeats x scale.
            f[j] = new double[]{q[0] + target[0] - root[0], q[1], q[2] + target[2] - root[2],
                pitch, yaw, 0.0, sx, sx, sz};
        }
        return new Result(f, root, target, plan.eligible ? s[3] : 0.0, s[0]);
    }

    public static double[][] blendEntry(double[][] from, Result target, double seconds) {
        // Positions in from have target.root subtracted first, and the three angle channels take
        // the shorter turn; from seconds 0.3 on, the output matches target, with angles equal up
        // to whole turns. from needs 49 rows of 9.
        double w = ease(seconds / .3);
        double[][] f = new double[49][9];
        for (int j = 0; j < 49; j++) for (int k = 0; k < 9; k++) {
            double a = from[j][k], b = target.frame[j][k];
            if (k < 3) a -= target.root[k];
            if (k >= 3 && k < 6) b = a + Math.atan2(Math.sin(b - a), Math.cos(b - a));
            f[j][k] = a + (b - a) * w;
        }
        return f;
    }

    public static boolean canDetach(Result pose) {
        // Holds early in enter or late in release, when progress is at most 0.2.
        return pose.progress() <= .2;
    }

    /**
     * reason reads "holding" until the first cancel, which sets active false and records its
     * cause.
     */
    public static final class Grip {
        private final int threshold;
        private final Set<Long> events = new HashSet<>();
        private boolean active = true;
        private String reason = "holding";

        public Grip(int threshold) {
            if (threshold < 1 || threshold > 20) throw new IllegalArgumentException("threshold 1..20");
            this.threshold = threshold;
        }

        /**
         * Returns true only on the call that ends the hold. A dead victim ends it at once, damage
         * or not. A damaging hit counts once per eventId, and reaching threshold cancels with
         * "pain". Once inactive, calls return false and count nothing.
         */
        public boolean confirmedHit(long eventId, boolean appliedDamage, boolean victimAlive) {
            if (!active) return false;
            if (!victimAlive) {
                cancel("victim_dead");
                return true;
            }
            if (appliedDamage && events.add(eventId)) {
                if (events.size() >= threshold) {
                    cancel("pain");
                    return true;
                }
            }
            return false;
        }

        public void cancel(String cause) {
            // Only the first cancel takes effect, so reason keeps the original cause.
            if (active) {
                active = false;
                reason = cause;
            }
        }

        public boolean active() { return active; }
        /**
         * Distinct damaging event ids; the count remains after the hold ends.
         */
        public int hits() { return events.size(); }
        public String reason() { return reason; }
    }
}
