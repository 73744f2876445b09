/*
 * Builds the water cast effect as a flat list of render primitives (spheres, planes and tubes) for
 * one sample time, keeping no state between calls. sample lays out the timeline: a charge orb at
 * the stand point until about 1.26, a projectile head flying from launch to target over 1.10–1.75,
 * a tapering body tube, fish and bubble wakes, and, when hit is true, an impact burst from 1.75
 * that is scaled 4x around the target. Positions are placed through a side/up/dir basis built from
 * the launch-to-target direction, and rnd gives repeatable per-index jitter.
 */
package com.teldavo.cultivation.client.effect;

import java.util.ArrayList;
import java.util.List;

/** Pure-data water cast effect. Every primitive is derived from the sample time alone. */
public final class BaisheAquaEffect {
    /**
     * Immutable 3D vector; every operation returns a new V.
     */
    public record V(double x, double y, double z) {
        public V add(V o) { return new V(x + o.x, y + o.y, z + o.z); }
        public V sub(V o) { return new V(x - o.x, y - o.y, z - o.z); }
        public V mul(double s) { return new V(x * s, y * s, z * s); }
        public double len() { return Math.sqrt(x * x + y * y + z * z); }
        /**
         * Divides by at least 1e-5, so a zero vector stays zero instead of becoming NaN.
         */
        public V norm() { return mul(1.0 / Math.max(1.0e-5, len())); }
        public double dot(V o) { return x * o.x + y * o.y + z * o.z; }
        public V cross(V o) { return new V(y * o.z - z * o.y, z * o.x - x * o.z, x * o.y - y * o.x); }
    }

    public record Point(V p, double r) {}

    /**
     * Fields a type does not use are left zero, empty or null: spheres use center and radius,
     * planes use center, width, height, mode and rotation, and tubes use only points with a null
     * center.
     */
    public record Primitive(String type, int kind, double alpha, double age, double seed, V center, double radius,
            double width, double height, String mode, double rotation, List<Point> points) {}

    public static double clamp(double v) { return Math.max(0.0, Math.min(1.0, v)); }
    /**
     * Smoothstep on the clamped input: 0 below 0, 1 above 1, and for example 0.25 gives 0.15625
     * while 0.5 gives 0.5.
     */
    public static double smooth(double v) { v = clamp(v); return v * v * (3.0 - 2.0 * v); }

    /**
     * Repeatable value in [0, 1) from the fractional part of a scaled sine, so the same index
     * yields the same jitter on every frame.
     */
    static double rnd(int i) {
        double v = Math.sin(i * 127.1 + 104729.0) * 43758.5453;
        return v - Math.floor(v);
    }

    /**
     * Each adder drops primitives whose alpha is 0.002 or less; the born and phase arguments fill
     * the age and seed fields.
     */
    static void ball(List<Primitive> out, V p, double r, double alpha, double born, double phase, int k) {
        if (alpha > 0.002) out.add(new Primitive("sphere", k, alpha, born, phase, p, r, 0.0, 0.0, "", 0.0, List.of()));
    }
    static void plane(List<Primitive> out, V p, double w, double h, int k, double alpha,
                      double born, double phase, String mode, double angle) {
        if (alpha > 0.002) out.add(new Primitive("plane", k, alpha, born, phase, p, 0.0, w, h, mode, angle, List.of()));
    }
    static void tube(List<Primitive> out, List<Point> pts, int k, double alpha, double born, double phase) {
        if (alpha > 0.002) out.add(new Primitive("tube", k, alpha, born, phase, null, 0.0, 0.0, 0.0, "", 0.0, pts));
    }

    /**
     * Orthonormal frame of the flight; relative maps local offsets x, y, z onto side, up and dir.
     */
    private record Basis(V side, V up, V dir) {
        V relative(V c, double x, double y, double z) {
            return c.add(side.mul(x)).add(up.mul(y)).add(dir.mul(z));
        }
    }

    /**
     * Point at fraction u of the flight: the straight lerp from launch to target, pushed sideways
     * by sin(uπ)·2.2 and up by sin(2uπ)·1.8, so the path bows out but still starts at launch and
     * ends at target; at u = 0.5 the side offset is 2.2 and the up offset 0.
     */
    private static V travel(double u, V launch, V target, Basis basis) {
        u = clamp(u);
        return basis.relative(launch.add(target.sub(launch).mul(u)), Math.sin(u * Math.PI) * 2.2,
                Math.sin(u * Math.PI * 2.0) * 1.8, 0);
    }

    /** Impact-only primitives: everything a hit sample adds beyond the flight primitives. */
    public static List<Primitive> impact(double age, V launch, V point) {
        // Accepts only the ages for which sample emits impact primitives.
        if (age < 0.0 || age >= 1.65) return List.of();
        // Flight primitives do not depend on hit and are all appended before the impact block, so
        // dropping the first flight-count entries of the hit sample leaves exactly the impact
        // primitives.
        List<Primitive> all = sample(1.75 + age, launch, launch, point, true);
        int flight = sample(1.75 + age, launch, launch, point, false).size();
        // Copied so the caller gets its own mutable list rather than a view.
        return new ArrayList<>(all.subList(flight, all.size()));
    }

    public static List<Primitive> sample(double t, V sideStand, V launch, V target, boolean hit) {
        ArrayList<Primitive> out = new ArrayList<>(100);
        // NaN, infinite or out-of-range times give an empty list.
        if (!Double.isFinite(t) || t <= 0.0 || t >= 3.6) return out;

        V dir = target.sub(launch).norm();
        // If the flight direction is parallel to world up, this cross product is zero and norm
        // leaves side and up as zero vectors.
        V side = dir.cross(new V(0, 1, 0)).norm();
        V up = side.cross(dir).norm();
        Basis basis = new Basis(side, up, dir);
        V origin = sideStand;

        // Charge: a growing orb with orbiting droplets, fading out at launch.
        double charge = smooth(t / 0.40) * (1.0 - smooth((t - 1.10) / 0.16));
        // Charge rises over the first 0.40 and drops to zero over 1.10–1.26, briefly overlapping
        // the projectile head.
        if (charge > 0.0) {
            double r = 5.6 * smooth(t / 1.05);
            ball(out, origin, r, charge, t, 0.0, 0);
            plane(out, origin, r * 4.8, r * 4.8, 1, charge, t, 0.0, "camera", 0.0);
            plane(out, origin, r * 2.3, r * 2.3, 9, charge, t, 0.0, "camera", 0.0);
            // Nine droplets spaced by a 2.399 rad step spin with time while their orbit radius
            // shrinks from 10 to 3 by t = 1.10.
            for (int i = 0; i < 9; i++) {
                double ang = i * 2.399 + t * 3.0;
                double rr = 10.0 - 7.0 * smooth(t / 1.10);
                V p = basis.relative(origin, Math.cos(ang) * rr, Math.sin(ang) * rr, Math.sin(ang * 1.7) * 2.0);
                plane(out, p, 0.7, 1.3, 6, charge, t, i / 9.0, "camera", 0.0);
            }
        }

        // Flight progress: 0 at t = 1.10 and 1 at t = 1.75; later uses clamp it.
        double projT = (t - 1.10) / 0.65;
        if (t >= 1.10 && t < 1.75) {
            V p = travel(projT, launch, target, basis);
            ball(out, p, 6.4, 1.0, t, 0.2, 0);
            plane(out, p, 29.0, 29.0, 1, 0.9, t, 0.3, "camera", 0.0);
            plane(out, p, 15.0, 15.0, 9, 0.9, t, 0.3, "camera", 0.0);
        }

        // Projectile body: a tube along the travelled path, thin at the tail and thick at the head.
        if (t > 1.10 && t < 2.25) {
            double u1 = clamp(projT);
            // The tail trails the head by 0.60 of time, about 0.92 of the path, so at t = 1.75 the
            // tail sits near 0.08.
            double u0 = clamp((t - 1.10 - 0.60) / 0.65);
            // fade holds at 1 until the head arrives at 1.75 and reaches 0 at 2.25, shrinking
            // radii and alpha together.
            double fade = 1.0 - smooth((t - 1.75) / 0.50);
            ArrayList<Point> body = new ArrayList<>();
            // Skips the body when head and tail nearly coincide, as right after launch.
            if (u1 - u0 > 0.002) {
                for (int i = 0; i <= 40; i++) {
                    double u = u0 + (u1 - u0) * i / 40.0;
                    // The wobble is added along world x rather than the basis, and sin(π·i/40)
                    // pins it to zero at both ends.
                    V p = travel(u, launch, target, basis).add(new V(Math.sin(u * 12.0 - t * 7.0) * Math.sin(Math.PI * i / 40.0) * 1.2, 0, 0));
                    // Radius grows from 0.05 at the tail to 2.15 at the head; at i = 20 it is 0.05
                    // + 2.1·0.5^1.4 ≈ 0.85, all times fade.
                    double r = (0.05 + 2.1 * Math.pow(i / 40.0, 1.4)) * fade;
                    body.add(new Point(p, r));
                }
                tube(out, body, 2, fade, t, 0.1);
                // A 2.4x wider tube of kind 8 sharing the same points.
                tube(out, body.stream().map(v -> new Point(v.p, v.r * 2.4)).toList(), 8, fade, t, 0.2);
            }
        }

        // Fish wake: a school bound to the path. Each entity has a spawn and death age.
        if (t > 1.10) for (int i = 0; i < 8; i++) {
            // Fish are born every 0.055 from 1.12 and live 0.88; each starts where the head was at
            // its birth, creeps 0.22 of the path per second of life and sits 2 units behind along
            // dir.
            double born = 1.12 + i * 0.055;
            double life = t - born;
            if (life < 0 || life > 0.88) continue;
            double u = clamp((born - 1.10) / 0.65 + life * 0.22);
            V p = basis.relative(travel(u, launch, target, basis), Math.sin(i * 2.399) * 5.0, Math.cos(i * 1.31) * 4.0 + Math.sin(life * 8.0 + i), -2.0);
            // Alpha follows a sine over the lifetime, peaking at 0.85 halfway, and rotation
            // wiggles by up to 0.16.
            plane(out, p, 4.1 + 2.0 * rnd(i), 3.4 + 1.6 * rnd(i + 3), 5, Math.sin(life / 0.88 * Math.PI) * 0.85, life, i / 8.0, "fish", Math.sin(life * 8.0 + i) * 0.16);
        }

        // Bubble trail following the projectile path.
        if (t > 1.1) for (int i = 0; i < 22; i++) {
            // Bubbles are born every 0.025 from 1.10 and live 1.0; each spreads outward, sinks by
            // life²·4 and drifts back 3 units per second along dir while alpha falls from 0.8 to
            // 0.
            double born = 1.10 + i * 0.025;
            double life = t - born;
            if (life < 0 || life > 1.0) continue;
            double u = clamp((born - 1.10) / 0.65 + life * 0.13);
            V p = basis.relative(travel(u, launch, target, basis), Math.sin(i * 2.399) * (2.0 + life * 5.0), Math.cos(i * 1.8) * (2.0 + life * 3.0) - life * life * 4.0, -life * 3.0);
            ball(out, p, 0.35 + rnd(i + 12) * 0.7, (1.0 - life) * 0.8, life, rnd(i), 4);
        }

        // Simultaneous impact shock + burst + spray.
        int impactStart = out.size();
        double impactAge = t - 1.75;
        // Impact lasts 1.65 after arrival, i.e. t in [1.75, 3.40).
        if (hit && impactAge >= 0 && impactAge < 1.65) {
            // f stays 1 for 0.35 then fades to 0 at 1.60; reveal opens the spokes over 0.28.
            double f = 1.0 - smooth((impactAge - 0.35) / 1.25);
            double reveal = smooth(impactAge / 0.28);
            // Shock radius eases from 7 toward 24; at impactAge 0.2 it is 7 + 17·(1 − e^−1) ≈
            // 17.7.
            double shockR = 7.0 + 17.0 * (1.0 - Math.exp(-impactAge * 5.0));
            plane(out, target, shockR * 2.0, shockR * 2.0, 3, 1.0, impactAge / 1.4, 0.2, "camera", 0.0);
            plane(out, target, shockR * 3.0, shockR * 3.0, 1, f * 0.8, impactAge, 0.3, "camera", 0.0);
            // Flash sphere only for the first 0.17, growing while its alpha falls from 0.65 to 0.
            if (impactAge < 0.17) ball(out, target, 6.7 + impactAge * 10.0, (1.0 - impactAge / 0.17) * 0.65, impactAge, 0.7, 0);
            // Twelve evenly spaced spokes of 8 points each twist 1.05 rad and bulge 3 units along
            // dir, thickest mid-length.
            for (int i = 0; i < 12; i++) {
                double ang = i * Math.PI * 2 / 12;
                double R = 5.0 + 14.0 * reveal * (0.7 + rnd(i) * 0.6);
                ArrayList<Point> seg = new ArrayList<>();
                for (int s = 0; s <= 7; s++) {
                    double x = s / 7.0, rr = R * x;
                    V p = basis.relative(target, Math.cos(ang + x * 1.05) * rr, Math.sin(ang + x * 1.05) * rr,
                            Math.sin(x * Math.PI) * 3.0 + x * (rnd(i + 2) - 0.5) * 8.0);
                    seg.add(new Point(p, (0.10 + 0.38 * Math.sin(x * Math.PI)) * f));
                }
                tube(out, seg, 7, f * (0.4 + rnd(i) * 0.4), impactAge, rnd(i));
            }
            // Spray bits fly out on 2.39996 rad steps; their up offset 6a − 12a² peaks at a = 0.25
            // and goes negative after 0.5. Every third is a sphere, the rest camera planes.
            for (int i = 0; i < 46; i++) {
                double ang = i * 2.39996;
                double R = 10.0 + rnd(i + 9) * 22.0;
                V p = basis.relative(target, Math.cos(ang) * R * impactAge, Math.sin(ang) * R * impactAge + impactAge * 6.0 - impactAge * impactAge * 12.0,
                        (rnd(i + 7) - 0.5) * impactAge * 23.0);
                double life = .5 + rnd(i + 6) * .8;
                // Each bit has its own lifetime of 0.5–1.3 and starts fading at 35% of it.
                double a2 = 1.0 - smooth((impactAge - life * .35) / (life * .65));
                if (i % 3 == 0) ball(out, p, .30 + rnd(i) * .65, a2, impactAge, rnd(i), 4);
                else plane(out, p, .45 + rnd(i) * .65, 1.0 + rnd(i + 2) * 1.3, 6, a2, impactAge, rnd(i), "camera", 0.0);
            }
        }
        // Impact primitives are scaled up 4x around the target.
        for (int i = impactStart; i < out.size(); i++) {
            Primitive p = out.get(i);
            // Positions scale about the target and radius, width, height and point radii by 4;
            // alpha, age, seed and rotation stay, and a null tube center stays null.
            out.set(i, new Primitive(p.type(), p.kind(), p.alpha(), p.age(), p.seed(),
                    p.center() == null ? null : target.add(p.center().sub(target).mul(4)), p.radius() * 4,
                    p.width() * 4, p.height() * 4, p.mode(), p.rotation(),
                    p.points().stream().map(q -> new Point(target.add(q.p().sub(target).mul(4)), q.r() * 4)).toList()));
        }
        // Order is fixed: charge, head, body, fish, bubbles, then impact, which impact depends on.
        return out;
    }
}
