/*
 * Turns recorded strikes into lightning primitives at time t, each strike playing its own life of
 * length .5 from its tick. Until age .42 a jagged bolt runs from the origin, or a seeded point
 * high above, to the target as two tubes plus three descending branches; for the whole life
 * BaisheTempestImpact geometry is appended. Targets, origins and surfaces are stored relative to
 * center and shifted by it here.
 */
package com.teldavo.cultivation.client.effect;

import java.util.ArrayList;
import java.util.List;

/** 雷柱客户端表现；每个落点以自身 age 完整播放。 */
public final class BaisheTempestLightning {
    /**
     * target, origin and surface are offsets from the effect center; origin and surface may be
     * null.
     */
    public record Strike(int tick, int seed, BaisheTempestEffect.V target, BaisheTempestEffect.V origin,
                         BaisheTempestEffect.V normal, BaisheTempestEffect.V surface, boolean block) {
        /** Sky-origin strike with an upward normal and no hit surface. */
        public Strike(int tick, int seed, BaisheTempestEffect.V target) {
            this(tick, seed, target, null, new BaisheTempestEffect.V(0,1,0), null, false);
        }
    }

    private static void tube(List<BaisheTempestEffect.Primitive> out, List<BaisheTempestEffect.V> ps,
                             double r, int kind, double alpha, double age, int seed) {
        List<BaisheTempestEffect.Point> pts = new ArrayList<>();
        // Radius tapers linearly to half of r at the last point, so two or more points are needed.
        for (int i = 0; i < ps.size(); i++) pts.add(new BaisheTempestEffect.Point(ps.get(i), r * (1 - .5*i/(ps.size()-1))));
        out.add(new BaisheTempestEffect.Primitive("tube", kind, alpha, age, BaisheTempestEffect.rnd(seed), null, 0, 8, ps.size()-1, "", 0, pts));
    }

    /** 只处理最近 24 个落点。 */
    public static List<BaisheTempestEffect.Primitive> sample(double t, BaisheTempestEffect.V center, List<Strike> strikes) {
        List<BaisheTempestEffect.Primitive> out = new ArrayList<>();
        // Only the last 24 entries are examined, so older strikes are skipped even while still
        // under age .5.
        for (Strike e : strikes.subList(Math.max(0, strikes.size() - 24), strikes.size())) {
            // The tick is divided by 20 to match t: tick 100 starts at 5.0, so t = 5.2 gives age
            // .2.
            double age = t - e.tick/20.0;
            if (age < 0 || age >= .5) continue;
            BaisheTempestEffect.V end = e.target.add(center);
            int seed = e.seed;
            // A fast decay plus a second bump centered at age .13, capped at 1: at .13 it is about
            // .21 + .72 = .93.
            double pulse = Math.min(1, Math.exp(-age*12) + .72*Math.exp(-Math.pow((age-.13)/.035,2)));

            if (age < .42) {
                // With no origin the bolt starts 550 to 620 above center.y, within ±60 on x and z
                // of the target.
                BaisheTempestEffect.V start = e.origin != null ? e.origin.add(center) : new BaisheTempestEffect.V(
                        end.x() + (BaisheTempestEffect.rnd(seed+1)-.5)*120,
                        center.y() + 550 + BaisheTempestEffect.rnd(seed+2)*70,
                        end.z() + (BaisheTempestEffect.rnd(seed+3)-.5)*120);
                List<BaisheTempestEffect.V> pts = new ArrayList<>();
                for (int j = 0; j <= 18; j++) {
                    // The 19 points use sin(u·π) to pin both ends, so jitter of up to ±29 applies
                    // only between start and end.
                    double u = j/18.0, edge = Math.sin(u * Math.PI);
                    pts.add(new BaisheTempestEffect.V(
                            start.x()+(end.x()-start.x())*u + (BaisheTempestEffect.rnd(seed+j*7+41)-.5)*58*edge,
                            start.y()+(end.y()-start.y())*u,
                            start.z()+(end.z()-start.z())*u + (BaisheTempestEffect.rnd(seed+j*7+43)-.5)*58*edge));
                }
                // Two nested tubes over one deterministic path: a wide outer glow and a thin core.
                tube(out, pts, 4.8, 32, pulse, age, seed);
                tube(out, pts, 1.15, 31, pulse, age, seed);
                for (int b = 0; b < 3; b++) {
                    // Branches leave points 3, 7 and 11 and are 55 to 140 long, dropping 0.7 in
                    // height per unit of horizontal run.
                    BaisheTempestEffect.V anchor = pts.get(3 + b*4);
                    double ang = BaisheTempestEffect.rnd(seed+200+b)*Math.PI*2, len = 55 + BaisheTempestEffect.rnd(seed+210+b)*85;
                    List<BaisheTempestEffect.V> branch = new ArrayList<>();
                    for (int j = 0; j <= 5; j++) {
                        double u=j/5.0;
                        branch.add(new BaisheTempestEffect.V(
                                anchor.x()+Math.cos(ang)*len*u + (BaisheTempestEffect.rnd(seed+300+b*11+j)-.5)*18*Math.sin(u*Math.PI),
                                anchor.y()-len*u*.7,
                                anchor.z()+Math.sin(ang)*len*u + (BaisheTempestEffect.rnd(seed+400+b*11+j)-.5)*18*Math.sin(u*Math.PI)));
                    }
                    tube(out, branch, .7, 31, pulse * .7, age, seed);
                }
            }
            out.addAll(BaisheTempestImpact.sample(age, end, seed, e.normal,
                    e.surface != null ? e.surface.add(center) : null, e.block));
        }
        return out;
    }

    private BaisheTempestLightning() {}
}
