/*
 * Builds the full storm for a time t and a world center: one cloud box, rain streaks, ring
 * curtains, wind streams, ground splashes and a final downpour, each as a sheet point grid or a
 * cloud record for the renderers. Every piece derives from t and rnd of fixed indices, so equal
 * inputs give equal lists, and motion comes from fract cycles in t. Smoothstep envelopes fade each
 * layer in and out inside 0 to 65, and the three-argument sample appends lightning primitives.
 */
package com.teldavo.cultivation.client.effect;

import java.util.ArrayList;
import java.util.List;

/** 百蛇噬天渲染导演。 */
public final class BaisheTempestEffect {

    public record V(double x, double y, double z) {
        public V add(V b) { return new V(x+b.x, y+b.y, z+b.z); }
        public V sub(V b) { return new V(x-b.x, y-b.y, z-b.z); }
        public V mul(double s) { return new V(x*s, y*s, z*s); }
        public double len() { return Math.sqrt(x*x+y*y+z*z); }
        /**
         * Length is clamped to 1e-5, so a zero vector stays zero instead of dividing by zero.
         */
        public V norm() { return mul(1/Math.max(1.0e-5, len())); }
        public double dot(V b) { return x*b.x+y*b.y+z*b.z; }
        public V cross(V b) { return new V(y*b.z-z*b.y, z*b.x-x*b.z, x*b.y-y*b.x); }
    }

    /**
     * Sheets store radius 0 here; the cloud stores its half height.
     */
    public record Point(V p, double r) {}

    /** 统一交给渲染器：type 为 tube / sheet / cloud。 */
    public record Primitive(String type, int kind, double alpha, double age, double seed,
                            V center, double radius, double width, double height,
                            String mode, double rotation, List<Point> points) {}

    static final double TAU = Math.PI * 2;

    /**
     * Clamped smoothstep: inputs below 0 give 0 and above 1 give 1; 0.25 gives 0.0625 × 2.5 =
     * 0.15625.
     */
    public static double smooth(double x) {
        x = Math.max(0, Math.min(1, x));
        return x * x * (3 - 2 * x);
    }
    static double fract(double x) { return x - Math.floor(x); }
    /**
     * Returns a value in [0,1) fixed per index; call sites add distinct offsets so each property
     * of one item gets its own value.
     */
    static double rnd(int i) { return fract(Math.sin(i * 127.1 + 104729) * 43758.5453); }

    public static double envelope(double t) {
        // 云层在前 2.8 秒淡入，63 秒后淡出。
        return smooth(t / 2.8) * (1 - smooth((t - 63) / 2.0));
    }

    /**
     * Rotates about the y axis by a radians, leaving y unchanged.
     */
    public static V rotate(V n, double a) {
        return new V(n.x*Math.cos(a)+n.z*Math.sin(a), n.y, n.z*Math.cos(a)-n.x*Math.sin(a));
    }

    interface Surface { V at(double u, double v); }

    /**
     * Emits an (nx+1)×(ny+1) grid row by row, sampling fn on u,v in 0..1 and shifting by center;
     * nx and ny travel in the width and height fields.
     */
    static void sheet(List<Primitive> out, V center, int kind, double alpha, int nx, int ny,
                      double seed, double age, Surface fn) {
        if (alpha < .003) return;
        List<Point> points = new ArrayList<>();
        for (int j = 0; j <= ny; j++)
            for (int i = 0; i <= nx; i++) points.add(new Point(fn.at(i/(double)nx, j/(double)ny).add(center), 0));
        out.add(new Primitive("sheet", kind, alpha, age, seed, null, 0, nx, ny, "", 0, points));
    }

    /** 纯函数采样：相同输入必然给出相同画面。 */
    public static List<Primitive> sample(double t, V center) {
        List<Primitive> out = new ArrayList<>();
        double cloud = envelope(t);
        double wet = smooth((t - 2.5) / 0.8) * (1 - smooth((t - 63) / .6));
        double surge = smooth((t - 61.5) / .7);
        double wind = smooth((t - .7) / 2.0) * (1 - smooth((t - 63) / 1.2));
        // Outside 0 ≤ t < 65 the list is empty even though the envelopes were already computed.
        if (t < 0 || t >= 65) return out;

        if (cloud > .003) {
            // While fading the box sits higher and wider: at cloud = 0.5 it is 642.5 up with
            // radius 940.
            V c = center.add(new V(0, 595 + (1 - cloud) * 95, 0));
            out.add(new Primitive("cloud", 24, cloud, t, 0, c, 850 + (1-cloud)*180,
                    2, 2, "", 0, List.of(new Point(c, 170))));
        }

        // 雨丝，随风倾斜拖影。
        if (wet > .003) for (int i = 0; i < 1800; i++) {
            // The square root spreads streaks evenly over the area of a disk of radius 742 instead
            // of crowding its center.
            double a = rnd(i+31001)*TAU, rr = Math.sqrt(rnd(i+2101))*742;
            // fall repeats 0..1 at a per-streak speed; y drops from 475 to 0 while the streak
            // drifts by wind × fall.
            double fall = fract(rnd(i+4101) + t*(.78 + rnd(i+6101)*.55));
            double y = 475*(1-fall);
            double wx = 90 + Math.sin(t*1.6+a)*28, wz = 48 + Math.cos(t*1.3+a)*20;
            double cx = Math.cos(a)*rr + wx*fall, cz = Math.sin(a)*rr + wz*fall;
            double dx = wx*.047, dz = wz*.047;
            double len = 13 + rnd(i+8101)*14;
            double width = .7 + rnd(i+27001)*.75, ang = rnd(i+11001)*TAU;
            // Each streak reaches up by len along v and leans back against the wind by dx,dz, with
            // height floored at 0.6; surge raises alpha by up to 18%.
            sheet(out, center, 25, wet*(.30+rnd(i+29001)*.42)*(1+surge*.18), 1,1, rnd(i), t, (u,v) ->
                    new V(cx + (u-.5)*width*Math.cos(ang) - v*dx, Math.max(.6, y+v*len),
                          cz + (u-.5)*width*Math.sin(ang) - v*dz));
        }

        // 环绕的雨幕。
        if (wet > .003) for (int i = 0; i < 12; i++) {
            // Radii cycle 440, 565, 690 by i%3; each curtain spans .72 radians, rises from 1 to
            // 476, and its base is pushed out by (1-v).
            double a = i/12.0 * TAU, rr = 440 + (i%3) * 125;
            sheet(out, center, 30, wet*.44, 12, 8, rnd(i+25001), t, (u,v) -> {
                double ang = a + (u-.5)*.72;
                return new V(Math.cos(ang)*rr + (1-v)*95, v*475+1, Math.sin(ang)*rr + (1-v)*48);
            });
        }

        // 稀薄横向气流，赋予风感。
        for (int i = 0; i < 44; i++) {
            // No wet gate here: wind alone fades these, and sheet drops them once alpha is below
            // .003; ii exists because the lambdas cannot capture the changing loop variable.
            int ii = i;
            double rr = 190 + rnd(i+320)*540, a = i*2.39996 - t*(.32+rnd(i+430)*.25);
            double cy = 12 + rnd(i+510)*320;
            sheet(out, center, 26, wind*(.10+rnd(i+610)*.12), 10, 2, rnd(i), t, (u,v) -> {
                double theta = a + u*(.45+rnd(ii+730)*.5);
                double r = rr + (v-.5)*10 + Math.sin(u*Math.PI)*7;
                return new V(Math.cos(theta)*r, cy + u*26 + (v-.5)*(7+rnd(ii+810)*13), Math.sin(theta)*r);
            });
        }

        // 地表溅落：扩散环与水花共用同一时钟。
        if (wet > .003) for (int i = 0; i < 128; i++) {
            int ii = i;
            double a = rnd(i+15001)*TAU, rr = Math.sqrt(rnd(i+17001))*740;
            double cx = Math.cos(a)*rr, cz = Math.sin(a)*rr;
            // life repeats 2.1 times per second from a per-splash phase and is passed as the sheet
            // age; the ring grows from radius 1.5 while its alpha falls to 0 as life nears 1.
            double life = fract(t*2.1 + rnd(i+19001));
            double r = 1.5 + life*(4+rnd(i+20001)*4);
            sheet(out, center, 27, wet*(1-life)*.7, 10,1, rnd(i), life, (u,v) -> {
                double ang = u*TAU, rad = r + (v-.5)*1.4;
                return new V(cx + Math.cos(ang)*rad, .5, cz + Math.sin(ang)*rad);
            });
            // The crown appears only in the first 55% of life, fading to zero at .55; its height
            // varies around the ring with sin²(4·ang + ii).
            if (life < .55) sheet(out, center, 28, wet*(1-life/.55)*.65, 8,2, rnd(i), life, (u,v) -> {
                double ang = u*TAU, rad = (1.5+life*7)*(1-v*.55);
                return new V(cx + Math.cos(ang)*rad,
                        .7 + Math.sin(v*Math.PI*.8)*(2+4*Math.pow(Math.sin(ang*4+ii),2))*(1-life), cz + Math.sin(ang)*rad);
            });
        }

        // 终章倾盆：短促的下压雨带。
        double down = smooth((t - 61.6) / .6) * (1 - smooth((t - 63) / .5));
        // down is nonzero only between 61.6 and 63.5, and outside that the zero alpha makes sheet
        // skip these bands.
        for (int i = 0; i < 18; i++) {
            double a = i*2.39996, rr = 80 + Math.sqrt(rnd(i+23001))*610;
            // Band tops cycle down from 475 at 1.1 cycles per second, each band phase-shifted by
            // .37; points are floored at height 1.
            double cy = 475*(1-fract(t*1.1+i*.37));
            sheet(out, center, 29, down*.38, 3,6, rnd(i), t, (u,v) -> {
                double w = (u-.5)*17;
                return new V(Math.cos(a)*rr + w*Math.cos(a) + v*28, Math.max(1, cy-v*170),
                             Math.sin(a)*rr + w*Math.sin(a) + v*15);
            });
        }
        return out;
    }

    public static List<Primitive> sample(double t, V center, List<BaisheTempestLightning.Strike> strikes) {
        List<Primitive> out = sample(t, center);
        // Lightning uses the same time window as the base layers.
        if (t >= 0 && t < 65) out.addAll(BaisheTempestLightning.sample(t, center, strikes));
        return out;
    }

    private BaisheTempestEffect() {}
}
