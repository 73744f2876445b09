/*
 * Generates the short burst where a lightning strike lands, for ages from 0 up to .5. An
 * orthonormal frame is built around the strike normal, and at places points by side, normal and up
 * offsets from an anchor. The output is three crossed flash quads at the endpoint, five tapering
 * ground arcs (two with a branch) and four flying sparks, all shaped by growth, fade and flash
 * curves of age and by rnd values keyed off the strike seed.
 */
package com.teldavo.cultivation.client.effect;

import java.util.ArrayList;
import java.util.List;

/** Impact burst geometry at a lightning strike's endpoint. */
public final class BaisheTempestImpact {
    /**
     * Radius tapers linearly from r to 35% of r at the last point; it needs at least two points,
     * since it divides by ps.size()-1.
     */
    private static void tube(List<BaisheTempestEffect.Primitive> out, List<BaisheTempestEffect.V> ps,
                             double r, double alpha, double age, int seed) {
        List<BaisheTempestEffect.Point> pts = new ArrayList<>();
        for (int i = 0; i < ps.size(); i++) pts.add(new BaisheTempestEffect.Point(ps.get(i), r * (1 - .65*i/(ps.size()-1))));
        out.add(new BaisheTempestEffect.Primitive("tube",35,alpha,age,BaisheTempestEffect.rnd(seed),null,0,4,ps.size()-1,"",0,pts));
    }

    /**
     * Maps local (x, y, z) to anchor + side·x + n·y + up·z.
     */
    private static BaisheTempestEffect.V at(BaisheTempestEffect.V anchor, BaisheTempestEffect.V side,
                                            BaisheTempestEffect.V n, BaisheTempestEffect.V up,
                                            double x, double y, double z) {
        return anchor.add(side.mul(x).add(n.mul(y).add(up.mul(z))));
    }

    public static List<BaisheTempestEffect.Primitive> sample(double age, BaisheTempestEffect.V end, int seed,
                                                             BaisheTempestEffect.V normal,
                                                             BaisheTempestEffect.V surface, boolean block) {
        List<BaisheTempestEffect.Primitive> out = new ArrayList<>();
        if (age < 0 || age >= .5) return out;
        BaisheTempestEffect.V n = normal.norm();
        // The y axis is crossed with n unless n lies within about 26° of vertical, where the x
        // axis is used instead so the cross product cannot collapse toward zero.
        BaisheTempestEffect.V side = (Math.abs(n.y()) < .9 ? new BaisheTempestEffect.V(0,1,0)
                : new BaisheTempestEffect.V(1,0,0)).cross(n).norm();
        BaisheTempestEffect.V up = n.cross(side);
        /* Ground arcs anchor to the hit surface when there is one, otherwise to the strike endpoint. */
        BaisheTempestEffect.V anchor = surface != null ? surface : end;
        // growth is about 0.8 by age .1, fade goes from 1 at age 0 to 0 at .5, and flash falls to
        // about 0.1 by age .1.
        double growth = 1 - Math.exp(-age * 16);
        double fade = Math.pow(1 - age/.5, 1.3);
        double flash = Math.exp(-age * 23);

        // The three quads lie in the xy, yz and zx planes around a point 0.7 along the normal;
        // their half-extent equals size, 8 at impact growing toward 20.
        BaisheTempestEffect.V c = end.add(n.mul(.7));
        double size = 8 + growth*12;
        for (BaisheTempestEffect.V[] axesPair : new BaisheTempestEffect.V[][]{
                {new BaisheTempestEffect.V(1,0,0), new BaisheTempestEffect.V(0,1,0)},
                {new BaisheTempestEffect.V(0,1,0), new BaisheTempestEffect.V(0,0,1)},
                {new BaisheTempestEffect.V(0,0,1), new BaisheTempestEffect.V(1,0,0)}}) {
            List<BaisheTempestEffect.Point> pts = new ArrayList<>();
            for(int j=0;j<=1;j++)for(int i=0;i<=1;i++)
                pts.add(new BaisheTempestEffect.Point(c.add(axesPair[0].mul((i-.5)*size*2)
                        .add(axesPair[1].mul((j-.5)*size*2))), 0));
            out.add(new BaisheTempestEffect.Primitive("sheet",34,flash,age,BaisheTempestEffect.rnd(seed),null,0,1,1,"",0,pts));
        }
        for (int b = 0; b < 5; b++) {
            // Arcs sit 72° apart plus up to .65 rad of random turn; reach grows from 6 to at most
            // 6 + 39 = 45.
            double angle = b/5.0 * Math.PI*2 + BaisheTempestEffect.rnd(seed+900+b)*.65;
            double reach = 6 + (17 + BaisheTempestEffect.rnd(seed+920+b)*22) * growth;
            List<BaisheTempestEffect.V> ps = new ArrayList<>();
            for (int j = 0; j <= 3; j++) {
                double u = j/3.0;
                // Sideways jitter and the lift along n both follow sin(u·π), vanishing at the arc
                // ends; the lift peaks mid-arc at 1.6 on a surface hit and 7 otherwise.
                double jitter = (BaisheTempestEffect.rnd(seed+940+b*7+j)-.5)*11 * Math.sin(u*Math.PI);
                ps.add(at(anchor, side, n, up, Math.cos(angle)*reach*u - Math.sin(angle)*jitter,
                        .65 + Math.sin(u*Math.PI)*(surface != null ? 1.6 : 7), Math.sin(angle)*reach*u + Math.cos(angle)*jitter));
            }
            tube(out, ps, .8, fade*.95, age, seed);
            // Only the first two arcs fork, from their third point, stepping 5 and 10 times growth
            // across the side-up plane.
            if (b < 2) {
                BaisheTempestEffect.V p = ps.get(2);
                double a = angle + .8;
                List<BaisheTempestEffect.V> branch = new ArrayList<>();
                branch.add(p);
                for(int j=1;j<=2;j++) branch.add(p.add(side.mul(Math.cos(a)*j*5*growth).add(up.mul(Math.sin(a)*j*5*growth))));
                tube(out, branch, .48, fade*.65, age, seed);
            }
        }
        for (int i = 0; i < 4; i++) {
            double a = BaisheTempestEffect.rnd(seed+1100+i)*Math.PI*2;
            double speed = 40 + BaisheTempestEffect.rnd(seed+1120+i)*50;
            BaisheTempestEffect.V dir = side.mul(Math.cos(a)).add(up.mul(Math.sin(a)).add(n.mul(.3+BaisheTempestEffect.rnd(seed+1140+i)*.9)));
            // Sparks start at end and move age·speed along dir, 40 to 90 units per unit of age,
            // with dir leaning out along n by .3 to 1.2.
            BaisheTempestEffect.V p = end.add(dir.mul(age*speed));
            tube(out, List.of(p, p.add(dir.mul(3+growth*4))), .48, fade*.8, age, seed);
        }
        return out;
    }

    private BaisheTempestImpact() {}
}
