/*
 * Builds the waterspout effect at time t as a list of mesh primitives around center. sample()
 * stacks time-windowed layers: a ground pool of radial sheets, a funnel of sheets whose width
 * comes from radius() and whose sway comes from bend(), spiral bands, drops riding the funnel, and
 * a closing splash ring with ballistic drops. sheet() and drop() turn a surface function or a
 * position and velocity into "sheet" and "tube" primitives, and V supplies the vector math.
 */
package com.teldavo.cultivation.client.effect;

import java.util.ArrayList;
import java.util.List;

public final class BaisheWaterspoutEffect {
    static final double TAU = Math.PI * 2.0;

    /**
     * Smoothstep clamped to 0..1; x=0.25 gives 0.15625 and x=0.5 gives 0.5.
     */
    public static double smooth(double x) {
        x = Math.max(0.0, Math.min(1.0, x));
        return x * x * (3.0 - 2.0 * x);
    }

    /**
     * Deterministic value in [0,1) taken from the fractional part of a scaled sine, so a given
     * index gets the same value every frame.
     */
    static double rnd(int i) {
        double x = Math.sin(i * 127.1 + 104_729.0) * 43_758.5453;
        return x - Math.floor(x);
    }

    /**
     * Spins n about the y axis by a, then tilts it by a fixed 0.35 rad about the z axis.
     */
    public static V rotate(V n, double a) {
        double c = Math.cos(a), s = Math.sin(a),
                x = n.x * c + n.z * s;
        return new V(x * Math.cos(.35) - n.y * Math.sin(.35),
                x * Math.sin(.35) + n.y * Math.cos(.35), n.z * c - n.x * s);
    }

    interface Surface {
        V at(double u, double v);
    }

    /**
     * Skips nearly invisible sheets (alpha < 0.003). Otherwise it samples f on an (nx+1)×(ny+1)
     * grid row by row (6×5 gives 42 points) and stores nx and ny as width and height, with no
     * center.
     */
    static void sheet(List<Primitive> out, V center, double t, int kind, double a, int nx, int ny,
            double seed, double rotation, Surface f) {
        if (a < .003) {
            return;
        }
        ArrayList<Point> ps = new ArrayList<>();
        for (int j = 0; j <= ny; j++) {
            for (int i = 0; i <= nx; i++) {
                ps.add(new Point(f.at((double) i / nx, (double) j / ny).add(center), 0));
            }
        }
        // Splash sheets (kind 15) get age rebased to (t − 7.6) × 0.2; others carry t.
        out.add(new Primitive("sheet", kind, a, kind == 15 ? (t - 7.6) * .2 : t, seed,
                null, 0, nx, ny, "", rotation, ps));
    }

    static void drop(List<Primitive> out, V center, double t, V p, V v, double r, double a, double seed) {
        if (a < .003) {
            return;
        }
        double l = v.len();
        // A zero velocity would divide by zero below; with l = 1 all five points collapse onto p.
        if (l == 0) {
            l = 1;
        }
        ArrayList<Point> ps = new ArrayList<>();
        for (int j = 0; j <= 4; j++) {
            double u = j / 4.0;
            // Places points from 1.35r ahead along v to 1.65r behind it, with radii tapering to
            // the 0.015 floor at both ends.
            double d = (.45 - u) * r * 3.0;
            ps.add(new Point(p.add(center).add(v.mul(d / l)),
                    Math.max(.015, Math.pow(Math.sin(u * Math.PI), .65) * r)));
        }
        out.add(new Primitive("tube", 16, a, t, seed, null, 0, 0, 0, "", 0, ps));
    }

    static double radius(double u) {
        // Funnel radius at relative height u: 52 at the base, about 122 at the top, with a small
        // flare just above the base.
        return 32 + 90 * Math.pow(u, 1.7) + 20 * Math.exp(-u * 13);
    }

    static V bend(double u, double t) {
        // The offset is zero at u=0 and grows with u, so the base stays anchored while the upper
        // funnel sways.
        return new V((Math.sin(u * 5 + t * 1.4) - Math.sin(t * 1.4)) * u * 18, 0,
                (Math.cos(u * 4 + t * 1.1) - Math.cos(t * 1.1)) * u * 15);
    }

    public static List<Primitive> sample(double t, V center) {
        ArrayList<Primitive> out = new ArrayList<>();
        // The funnel grows from t=1.4 over 1.8 and vanishes from t=7.6 over 1.5; the pool fades in
        // from t=0.5 and out from t=9.3; height peaks at 352.
        double grow = smooth((t - 1.4) / 1.8), vanish = 1 - smooth((t - 7.6) / 1.5),
                form = grow * vanish, pool = smooth((t - .5) / 1.5) * (1 - smooth((t - 9.3) / 1.5)),
                height = 352 * form;
        for (int k = 0; k < 12; k++) {
            final int kk = k;
            // 12 pool wedges slowly rotating, spanning radius 10 to about 285 with small surface
            // waves.
            sheet(out, center, t, 22, pool * .65, 6, 5, k / 12.0, 0, (u, v) -> {
                double a = (kk + u) * TAU / 12 - t * .3;
                double rr = 10 + v * (275 + 8 * Math.sin(a * 5 + t * 2));
                return new V(Math.cos(a) * rr,
                        .8 + Math.sin(a * 3 - v * 7 + t * 4) * Math.sin(v * Math.PI) * 2,
                        Math.sin(a) * rr);
            });
        }
        if (form > .003) {
            for (int k = 0; k < 6; k++) {
                final int kk = k;
                sheet(out, center, t, 21, form * .62, 8, 20, k / 6.0, 0, (u, v) -> {
                    // The ×0.99 stops each of the 6 wedges just short of the next; the v×3 term
                    // twists them with height.
                    double a = (kk + u * .99) * TAU / 6 + t * 1.15 + v * 3;
                    double rr = radius(v) * (.96 + .045 * Math.sin(a * 4 - v * 11 + t * 3));
                    V b = bend(v, t);
                    return new V(Math.cos(a) * rr + b.x, height * v + 2, Math.sin(a) * rr + b.z);
                });
            }
            for (int k = 0; k < 3; k++) {
                for (int part = 0; part < 6; part++) {
                    final int kk = k, pp = part;
                    // Three strands 120° apart, each split into 6 height parts and wrapping 2.4
                    // turns; part/6 is passed as rotation.
                    sheet(out, center, t, 19, form * .93, 8, 3, k * .31, part / 6.0, (u, v) -> {
                        double h = (pp + u) / 6.0,
                                a = h * TAU * 2.4 + kk * TAU / 3 + t * 2.2 + (v - .5) * (.7 + .45 * Math.sin(h * Math.PI)),
                                rr = radius(h) * (1.035 + .08 * Math.sin(v * Math.PI)) * (.97 + .025 * Math.sin(h * 18 + t * 3));
                        V b = bend(h, t);
                        return new V(Math.cos(a) * rr + b.x,
                                height * h + (v - .5) * (30 + 24 * Math.sin(h * Math.PI)) + 2,
                                Math.sin(a) * rr + b.z);
                    });
                }
            }
            for (int i = 0; i < 56; i++) {
                // Drops rise cyclically (h wraps at 1) on golden-angle spacing and fade in below
                // h=0.08 and out above h=0.88.
                double h = (i / 56.0 + t * .38) % 1,
                        a = i * 2.39996 + t * 2.4,
                        rr = radius(h) * (1.1 + rnd(i + 41) * .18);
                V b = bend(h, t);
                drop(out, center, t, new V(Math.cos(a) * rr + b.x, h * height + 3,
                        Math.sin(a) * rr + b.z), new V(-Math.sin(a), .9, Math.cos(a)),
                        .65 + rnd(i + 17) * 1.3, form * .8 * smooth(h / .08) * (1 - smooth((h - .88) / .12)), rnd(i));
            }
        }

        double age = t - 7.6;
        // The splash runs for 3.4 after the funnel begins to vanish: the ring expands to radius
        // 384 and fades out from age 1.35.
        if (age >= 0 && age < 3.4) {
            double expansion = smooth(age / 1.8), rr = 384 * expansion, fade = 1 - smooth((age - 1.35) / 1.65),
                    h = (35 + 18 * Math.sin(age * 2)) * smooth(age / .18) * fade;
            for (int k = 0; k < 16; k++) {
                final int kk = k;
                sheet(out, center, t, 15, fade * .9, 6, 5, k / 16.0, 0, (u, v) -> {
                    double a = (kk + u) * TAU / 16,
                            rad = rr + (v - .5) * 28 + Math.sin(v * Math.PI) * 13;
                    return new V(Math.cos(a) * rad,
                            2 + Math.sin(v * Math.PI * .8) * h + Math.sin(a * 9 + age * 6) * 4 * v,
                            Math.sin(a) * rad);
                });
            }
            for (int i = 0; i < 72; i++) {
                // Each drop starts after a random delay of up to 0.5.
                double a = i * 2.39996, phase = age - rnd(i + 90) * .5;
                if (phase < 0) {
                    continue;
                }
                double speed = 90 + rnd(i + 51) * 65, vy = 35 + rnd(i + 8) * 50,
                        y = 4 + vy * phase - phase * phase * 42, rad = 95 + speed * phase;
                if (y < .2) {
                    continue;
                }
                drop(out, center, t, new V(Math.cos(a) * rad, y, Math.sin(a) * rad),
                        new V(Math.cos(a) * speed, vy - phase * 84, Math.sin(a) * speed),
                        .7 + rnd(i) * 1.5, fade * .85, rnd(i + 9));
            }
        }

        return out;
    }

    public record V(double x, double y, double z) {
        public V add(V b) {
            return new V(x + b.x, y + b.y, z + b.z);
        }

        public V sub(V b) {
            return new V(x - b.x, y - b.y, z - b.z);
        }

        public V mul(double s) {
            return new V(x * s, y * s, z * s);
        }

        public double len() {
            return Math.sqrt(x * x + y * y + z * z);
        }

        public V norm() {
            // The length is floored at 0.00001, so a zero vector stays zero instead of becoming
            // NaN.
            return mul(1 / Math.max(.00001, len()));
        }

        public double dot(V b) {
            return x * b.x + y * b.y + z * b.z;
        }

        public V cross(V b) {
            return new V(y * b.z - z * b.y, z * b.x - x * b.z, x * b.y - y * b.x);
        }
    }

    public record Point(V p, double r) {
    }

    /**
     * For "sheet" primitives, width and height are grid cell counts and points holds
     * (width+1)×(height+1) entries; for "tube", points is the centerline with per-point radii.
     */
    public record Primitive(String type, int kind, double alpha, double age, double seed, V center, double radius,
                            double width, double height, String mode, double rotation, List<Point> points) {
    }

    private BaisheWaterspoutEffect() {
    }
}
