/*
 * Builds, for one moment t in seconds, the textured triangle primitives that draw an ice lance.
 * The lance grows and spins with its base at (64, 36, -52), launches at t = 2.4, flies along -z at
 * 960 units per second until it has moved stop units, then breaks into shards. sample is the entry
 * point: it derives grow, travel and the end time, then hands them to the lance, frost-flow and
 * shatter builders, which append to one list through primitive(). Targets reached before the stop
 * get a smaller shatter, and demo builds targets whose start times match contact. A per-thread
 * cache, whose slot counter sample resets, lets crystal reuse triangles between calls.
 */
package com.teldavo.cultivation.client.effect;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds no instance state; every method is static and either appends to the list it is given or
 * returns a new one.
 */
public final class BaisheIceLanceEffect {

    /**
     * Immutable 3D vector; every operation returns a new V and leaves both operands unchanged.
     */
    public record V(double x, double y, double z) {
        public V add(V b) { return new V(x + b.x, y + b.y, z + b.z); }
        public V mul(double s) { return new V(x * s, y * s, z * s); }
        public V sub(V b) { return add(b.mul(-1)); }
        /**
         * Right-handed cross product; crystal uses it to build two axes perpendicular to the lance
         * axis.
         */
        public V cross(V b) { return new V(y * b.z - z * b.y, z * b.x - x * b.z, x * b.y - y * b.x); }
        /**
         * The 1e-9 floor on the length avoids dividing by zero, so a zero vector comes back as a
         * zero vector instead of NaNs.
         */
        public V norm() { return mul(1 / Math.max(1e-9, Math.sqrt(x * x + y * y + z * z))); }
    }

    /**
     * A triangle corner: position plus texture coordinates u and v, which the builders here keep
     * between 0 and 1; every three consecutive points in a list form one triangle.
     */
    public record Point(V p, double u, double v) {}

    /**
     * start is the effect time at which the lance reaches this target; contact uses p, width and
     * height to decide whether it is reached at all.
     */
    public record Target(V p, double width, double height, double start, double seed) {}

    // kind: 0 solid lance, 5..10 ice and shatter primitives.
    public record Primitive(int kind, double alpha, double age, double seed, List<Point> points) {}

    static final double PI = Math.PI;
    /**
     * One cache per thread, so samplers running on different threads never share or overwrite each
     * other's crystal slots.
     */
    static final ThreadLocal<GeometryCache> GEOMETRY =
            ThreadLocal.withInitial(GeometryCache::new);

    /**
     * Describes a strip for flowStrip: for f from 0 to 1 it returns six values, the strip's centre
     * x, y, z followed by a half-width offset x, y, z.
     */
    interface FlowPoint {
        double[] at(double f);
    }

    static double clamp(double x) { return clamp(x, 0, 1); }
    static double clamp(double x, double a, double b) { return Math.max(a, Math.min(b, x)); }
    /**
     * Smoothstep over a clamped input: 0 at or below 0, 1 at or above 1, eased in between; for
     * example smooth(0.25) = 0.0625 * 2.5 = 0.15625 and smooth(0.5) = 0.5.
     */
    static double smooth(double x) {
        x = clamp(x);
        return x * x * (3 - 2 * x);
    }

    /**
     * Deterministic pseudo-random value in [0, 1), taken as the fractional part of a scaled sine,
     * so the same input always yields the same value between frames.
     */
    public static double rnd(double i) {
        double n = Math.sin(i * 127.1 + 104729.0) * 43758.5453;
        return n - Math.floor(n);
    }

    /**
     * Every builder appends through here; primitives with alpha at or below 0.002 are dropped, so
     * fully faded parts add nothing to the output.
     */
    static void primitive(List<Primitive> out, int kind, double alpha,
                          double age, double seed, List<Point> p) {
        if (alpha > 0.002) {
            out.add(new Primitive(kind, alpha, age, seed, p));
        }
    }

    /**
     * Adds one triangle whose first two corners get u = 0 and u = 1 and whose third gets the given
     * u, with per-corner v values.
     */
    static void tri(List<Point> out, V a, V b, V c, double av, double bv, double cu, double cv) {
        out.add(new Point(a, 0, av));
        out.add(new Point(b, 1, bv));
        out.add(new Point(c, cu, cv));
    }

    /**
     * Builds a faceted crystal from base to tip with cross-section radius r and emits it as a
     * kind-0 primitive. Results are cached per thread by call order, so a crystal rebuilt with
     * identical inputs in the same position of the call sequence reuses its triangles.
     */
    static void crystal(List<Primitive> out, V base, V tip, double r,
                        double alpha, double seed, double age) {
        // Returns before taking a cache slot, so skipped calls do not shift the slot numbers of
        // later crystals.
        if (r < 0.01 || alpha < 0.003) return;
        GeometryCache cache = GEOMETRY.get();
        // Slot numbers follow call order within one sample call, since sample resets index to 0;
        // the list grows until a slot exists for this position.
        int at = cache.index++;
        while (cache.crystals.size() <= at) cache.crystals.add(new CrystalSlot());
        CrystalSlot slot = cache.crystals.get(at);
        int sides = BaisheEffectQuality.crystalSides();
        // Reuse needs every input that shapes the mesh to match exactly; the cached list itself is
        // handed out again, so a caller that changed a Primitive's points would also change later
        // frames.
        if (slot.sides == sides && slot.points != null && base.equals(slot.base)
                && tip.equals(slot.tip) && r == slot.radius && seed == slot.seed) {
            primitive(out, 0, alpha, age, seed, slot.points);
            return;
        }
        V axis = tip.sub(base), w = axis.norm();
        // Crosses with the x axis when the axis is within about 25 degrees of vertical (|w.y| >
        // 0.9), because crossing with a nearly parallel y axis would give an almost zero vector.
        V u = w.cross(Math.abs(w.y) > 0.9 ? new V(1, 0, 0) : new V(0, 1, 0)).norm();
        // w and u are unit length and perpendicular, so v needs no normalising.
        V v = w.cross(u);
        V[] lo = new V[sides], hi = new V[sides];
        for (int i = 0; i < sides; i++) {
            // The seed rotates the whole ring; rv jitters each corner's radius between 0.88 and
            // 1.12, and the 0.72 factor flattens the section into an ellipse.
            double a = i * PI * 2 / sides + seed * 6.28;
            double rv = 1 + 0.12 * Math.sin(i * 7 + seed * 20);
            V rad = u.mul(Math.cos(a) * r * rv).add(v.mul(Math.sin(a) * r * 0.72 * rv));
            lo[i] = base.add(rad);
            // The upper ring sits 62% of the way to the tip at 70% of the base radius.
            hi[i] = base.add(axis.mul(0.62)).add(rad.mul(0.70));
        }
        List<Point> pts = new ArrayList<>();
        // Per side: two triangles for the wall between the rings, then one triangle up to the tip,
        // so nine points per side; v runs 0 at the base ring, 0.65 at the upper ring and 1 at the
        // tip.
        for (int i = 0; i < sides; i++) {
            int j = (i + 1) % sides;
            tri(pts, lo[i], lo[j], hi[j], 0, 0, 1, 0.65);
            pts.add(new Point(lo[i], 0, 0));
            pts.add(new Point(hi[j], 1, 0.65));
            pts.add(new Point(hi[i], 0, 0.65));
            tri(pts, hi[i], hi[j], tip, 0.65, 0.65, 0.5, 1);
        }
        // Stores the inputs next to the mesh so the match test above can find it on the next call.
        slot.base = base;
        slot.tip = tip;
        slot.radius = r;
        slot.seed = seed;
        slot.sides = sides;
        slot.points = pts;
        primitive(out, 0, alpha, age, seed, pts);
    }

    /**
     * Emits a rectangle centred on c with half-axes u and v as two triangles, corners c-u-v,
     * c+u-v, c+u+v and c-u+v, with UVs spanning 0 to 1.
     */
    static void quad(List<Primitive> out, int kind, V c, V u, V v,
                     double alpha, double seed, double age) {
        V a=c.sub(u).sub(v), b=c.sub(v).add(u), d=c.sub(u).add(v), e=c.add(u).add(v);
        primitive(out, kind, alpha, age, seed, List.of(
                new Point(a,0,0), new Point(b,1,0), new Point(e,1,1),
                new Point(a,0,0), new Point(e,1,1), new Point(d,0,1)));
    }

    /**
     * Turns a FlowPoint curve into a ribbon of n quality-adjusted segments: each segment joins two
     * samples, with one edge at centre minus offset (v = 0) and the other at centre plus offset (v
     * = 1), while u runs from 0 to 1 along the strip.
     */
    static void flowStrip(List<Primitive> out, int n, int kind, double alpha,
                          double seed, double t, FlowPoint fn) {
        if (alpha < 0.003) return;
        n = BaisheEffectQuality.segments(n, 6);
        List<Point> pts = new ArrayList<>(n * 6);
        // Each sample is reused as the start of the next segment, so fn is called n + 1 times
        // rather than 2n.
        double[] prev = fn.at(0);
        for (int j = 0; j < n; j++) {
            double[] next = fn.at((j + 1d) / n);
            double u0=(double)j/n, u1=(j+1d)/n;
            // The six corners make triangles (prev-, prev+, next+) and (prev-, next+, next-);
            // sign, us and vs are listed in the same order.
            double[][] vv={prev,prev,next,prev,next,next};
            int[] sign={-1,1,1,-1,1,-1};
            double[] us={u0,u0,u1,u0,u1,u1}, vs={0,1,1,0,1,0};
            for (int k=0;k<6;k++) {
                double[] v=vv[k];
                pts.add(new Point(new V(v[0]+sign[k]*v[3],v[1]+sign[k]*v[4],v[2]+sign[k]*v[5]),us[k],vs[k]));
            }
            prev = next;
        }
        // The current time t is passed as the primitive's age.
        primitive(out, kind, alpha, t, seed, pts);
    }

    /**
     * Two crossed quads at p, one facing z and one facing x, so the chip stays visible from either
     * side; the second is drawn at 75% alpha.
     */
    static void frostChip(List<Primitive> out, V p, double s, double alpha,
                          double seed, double t) {
        quad(out,7,p,new V(s,0,0),new V(0,s*0.65,0),alpha,seed,t);
        quad(out,7,p,new V(0,0,s),new V(0,s*0.65,0),alpha*0.75,seed,t);
    }

    /**
     * Draws the frost around and behind the lance: spiralling strips and chips while it grows and
     * flies, then a fading trail and a launch flare once it has been released at t = 2.4.
     */
    static void frostFlow(List<Primitive> out, double t, double grow,
                          double travel, double end) {
        // orbit follows grow but fades out over the 0.18 s ending exactly at end; for example at t
        // = end - 0.09 it is half of grow.
        double orbit = grow * (1 - smooth((t-end+0.18)/0.18));
        if (orbit > 0.003) {
            for (int i=0;i<2;i++) {
                int k=i;
                // Two spiral ribbons wound around the axis at (64, 36), y squashed by 0.82,
                // spanning 6% to 94% of the 288-unit lance length and moving with travel; the
                // offset follows the ellipse tangent so each ribbon lies across its path.
                flowStrip(out,36,5,0.54*orbit,0.21+i*0.37,t,f->{
                    double u=0.06+f*0.88, a=f*PI*(2.35+k*0.14)-t*(2.5+k*0.3)*1.25+k*2.8;
                    // The radius swells toward the middle of the lance (7 at the ends, up to 30 in
                    // the middle at full grow), and the ribbon is wider mid-strip (5.6 at the
                    // ends, 9 at f = 0.5).
                    double r=(7+23*Math.pow(Math.sin(PI*u),0.7))*grow, w=(5.6+3.4*Math.sin(PI*f))*grow;
                    return new double[]{64+Math.cos(a)*r,36+Math.sin(a)*r*0.82,-52-u*288*grow-travel,-Math.sin(a)*w,Math.cos(a)*w*0.82,0};
                });
            }
            // Twelve chips slide along the lance at 0.19 lengths per second, each starting at its
            // own seeded position and wrapping back with % 1.
            for (int i=0;i<12;i++) {
                double seed=rnd(i+443), f=(seed+t*0.19)%1, a=f*PI*3.1-t*2.7*1.25+i*0.6;
                double r=(14+23*Math.sin(PI*f))*grow;
                // Each chip fades in over the first 14% of its run and out over the last 20%,
                // scaled by orbit.
                double fade=smooth(f/0.14)*(1-smooth((f-0.8)/0.2))*orbit;
                V p=new V(64+Math.cos(a)*r,36+Math.sin(a)*r*0.82,-52-f*288*grow-travel);
                frostChip(out,p,0.9+seed*0.9,0.73*fade,seed,t);
            }
        }
        // The trail exists only from launch until 0.42 s after the lance stops.
        if (t < 2.4 || t > end + 0.42) return;
        // head freezes at end, so once stopped the trail stays put and fades; history is how far
        // back in time the trail reaches, at most 0.224 s.
        double head=Math.min(t,end), history=Math.min(0.224,head-2.4), fade=1-smooth((t-end)/0.42);
        // Right after launch the trail is too short to draw; this also skips the launch flare for
        // that sliver.
        if (history < 0.002) return;
        for (int i=0;i<3;i++) {
            int k=i;
            // Three ribbons whose offsets point a third of a turn apart (k * 2.094). u = 0 is the
            // head at the lance's current base, u = 1 its oldest point; for example at t = 2.6
            // with end = 2.9 they span z = -244 to z = -43.25.
            flowStrip(out,12,6,(0.4-i*0.055)*fade,0.19+i*0.28,t,u->{
                double age=history*u,tt=head-age;
                // z repeats the travel formula at the older time tt, then drifts back toward +z by
                // 43.75 per second of age; the width narrows from 14 at the head to 1.2 at the
                // tail.
                double z=-52-clamp((tt-2.4)*960,0,768)+age*43.75,a=k*2.094,w=1.2+12.8*Math.pow(1-u,1.25);
                return new double[]{64+Math.sin(u*6.4-t*3+k*2)*u*(5+13*u)*(1-0.85*u),36+Math.sin(u*5.1+t*2+k*1.8)*u*(4+10*u)*(1-0.85*u)-u*3,z,Math.cos(a)*w,Math.sin(a)*w,0};
            });
        }
        // Ten chips move along the trail at 0.43 of its length per second, fading in over the
        // first 10% and out from 58%.
        for (int i=0;i<10;i++) {
            double seed=rnd(i+781), u=(seed+t*0.43)%1, age=history*u;
            double z=-52-clamp((head-age-2.4)*960,0,768)+age*43.75;
            double a=seed*PI*2+t*0.4, r=3+10*(1-u);
            double env=fade*smooth(u/0.1)*(1-smooth((u-0.58)/0.42));
            V p=new V(64+Math.cos(a)*r,36+Math.sin(a)*r*0.65-u*4,z);
            frostChip(out,p,0.7+seed,0.64*env,seed,t);
        }
        double rw=t-2.4;
        // A brief flare at the launch point during the first 0.32 s after t = 2.4: alpha follows
        // half a sine wave peaking at 0.25 at rw = 0.16, while the quad widens and drifts toward
        // +z.
        if (rw < 0.32) {
            double a=Math.sin(PI*rw/0.32)*0.25;
            quad(out,6,new V(64,36,-52+rw*15),new V(30+rw*40,0,0),new V(0,18,0),a,0.65,t);
        }
    }

    /**
     * Emits one six-vertex double-pointed shard (eight triangles, kind 8) centred on c, turned by
     * yaw about the y axis and then by roll about the z axis.
     */
    static void shard(List<Primitive> out, V c, double length, double width,
                      double depth, double yaw, double roll, double alpha,
                      double seed, double t) {
        if (alpha < 0.003) return;
        double cy=Math.cos(yaw), sy=Math.sin(yaw), cr=Math.cos(roll), sr=Math.sin(roll);
        // Local vertices: a top point at 0.66 length, four side corners of uneven reach, and a
        // bottom point at -0.48 length shifted slightly in x.
        double[][] local={{0,length*0.66,0},{width,0,depth*0.12},{0,-length*0.06,depth},
                {-width*0.72,length*0.08,0},{0,length*0.12,-depth*0.68},{width*0.12,-length*0.48,0}};
        V[] verts=new V[6];
        for (int i=0;i<6;i++) {
            double x=local[i][0], y=local[i][1], z=local[i][2];
            // Yaw rotates x and z about the y axis; the next line rolls the result in the x-y
            // plane and adds the centre.
            double rx=x*cy+z*sy, rz=z*cy-x*sy;
            verts[i]=new V(c.x+rx*cr-y*sr,c.y+rx*sr+y*cr,c.z+rz);
        }
        // Faces 0 to 3 fan around the top vertex 0 and faces 4 to 7 around the bottom vertex 5,
        // covering the four side edges twice.
        int[][] faces={{0,1,2},{0,2,3},{0,3,4},{0,4,1},{5,2,1},{5,3,2},{5,4,3},{5,1,4}};
        List<Point> pts=new ArrayList<>(24);
        // Each triangle maps to the same UV layout: corners at (0, 0), (1, 0) and (0.5, 1).
        for (int i=0;i<8;i++) for (int j=0;j<3;j++) pts.add(new Point(verts[faces[i][j]],
            j==1?1:j==2?0.5:0,j==2?1:0));
        primitive(out,8,alpha,t,seed,pts);
    }

    /**
     * Draws a burst of shards, a flash and haze at p for age seconds after an impact; terminal
     * selects the larger final burst with ground layers and specks. Nothing is drawn outside 0 <=
     * age < life.
     */
    static void impactShatter(List<Primitive> out, V p, double age, double seed,
                              boolean terminal, double t) {
        double life=terminal?1.3:0.72;
        if (age < 0 || age >= life) return;
        // Full opacity until 0.65 s (terminal) or 0.27 s (otherwise), then easing to zero exactly
        // at life; for example a non-terminal burst at age 0.5 has fade of about 0.48.
        double fade=1-smooth((age-(terminal?0.65:0.27))/(terminal?0.65:0.45));
        int count=terminal?32:10;
        // drift grows slightly less than linearly with age, so shards slow down as they travel.
        double drift=age*(1-0.22*age);
        for (int j=0;j<count;j++) {
            double r=rnd(seed*100+j), r2=rnd(seed*300+j+71);
            // The angle steps 2.399 radians per shard plus a seeded offset; speed is 155 to 265
            // for the terminal burst and 44 to 99 otherwise.
            double a=j*2.399+seed*6.28, speed=terminal?155+r*110:44+r*55;
            double length=(terminal?9+r2*16:4+r2*8)*(1-0.18*smooth(age/life));
            // Shards spread in x and z, rise then fall in y along a parabola, and the max keeps
            // each shard's centre at least 0.3 of its length above y = 0.
            V c=new V(p.x+Math.cos(a)*speed*drift,Math.max(length*0.3,p.y+Math.sin(a)*speed*drift*0.72+(terminal?24:10)*age-76*age*age),p.z+(r2-0.53)*speed*drift*1.25);
            shard(out,c,length,length*(0.22+r*0.18),length*(0.08+r2*0.09),a+age*(r-0.5)*14,j*0.7+age*(r2-0.4)*11,0.97*fade,r,t);
        }
        // The flash quad grows from 8 toward 8 + reach, with about 99.5% of that growth done after
        // one second.
        double reach=terminal?165:43, cover=8+reach*(1-Math.exp(-age*5.2));
        double flash=(1-smooth(age/(terminal?0.48:0.22)))*0.82;
        quad(out,9,p,new V(cover,0,0),new V(0,cover*0.8,0),flash,seed,age);
        // The terminal burst adds a flat flash lying in the x-z plane at y = 2.
        if (terminal) quad(out,9,new V(p.x,2,p.z),new V(cover,0,0),new V(0,0,cover),flash*0.58,(seed+0.21)%1,age);
        // Haze rises within a few hundredths of a second (1 - exp(-40 age)) and is gone by 1.15 s
        // terminal or 0.6 s otherwise, while its size keeps growing linearly.
        double haze=(1-Math.exp(-age*40))*(1-smooth(age/(terminal?1.15:0.6)));
        double size=(terminal?24:10)+age*(terminal?135:48);
        quad(out,10,p,new V(size,0,0),new V(0,size*0.58,0),haze*(terminal?0.72:0.56),seed,age);
        quad(out,10,p,new V(0,0,size*0.75),new V(0,size*0.62,0),haze*(terminal?0.5:0.36),(seed+0.3)%1,age);
        if (terminal) {
            quad(out,10,new V(p.x,3,p.z),new V(size*1.35,0,0),new V(0,0,size*0.92),haze*0.48,(seed+0.6)%1,age);
            // Eight small specks thrown 100 to 240 units times drift, falling under -60 age
            // squared but kept at or above y = 2.
            for (int i=0;i<8;i++) {
                double a=i*2.399+seed,r=rnd(i+seed*70),d=(100+r*140)*drift;
                V c=new V(p.x+Math.cos(a)*d,Math.max(2,p.y+Math.sin(a)*d*0.65-60*age*age),p.z+(r-0.5)*d);
                quad(out,7,c,new V(1.4,0,0),new V(0,2.6,0),0.8*fade,r,t);
            }
        }
    }

    /**
     * Breaks the stopped lance body into nine shards spaced 32 units apart (288 / 9) from its
     * final base toward its tip, visible for 1.1 s and fading from 0.4 s.
     */
    static void bodyShatter(List<Primitive> out, double age, double stop, double t) {
        if (age < 0 || age >= 1.1) return;
        double fade=1-smooth((age-0.4)/0.7);
        for (int i=0;i<9;i++) {
            double r=rnd(i+333);
            // Shards spread in x by a sine of their index, rise or sink by a seeded rate with a
            // parabolic fall, stay at or above y = 4, and scatter slowly in z.
            V c=new V(64+Math.sin(i*2.4)*age*72,Math.max(4,36+(r*45-8)*age-60*age*age),-52-stop-i*288/9+age*(r-0.5)*70);
            shard(out,c,22+r*16,5+r*5,2+r*2,i*0.8+age*3,i*0.5-age*4,0.94*fade,r,t);
        }
    }

    /**
     * Six fixed sample targets scaled by size. start matches contact: for z = -432 the distance is
     * 92, so start = 2.4 + 92 / 960, about 2.496; targets nearer than -340 start at 2.4.
     */
    public static List<Target> demo(double size) {
        double[][] p={{64,-432},{64,-576},{64,-720},{64,-864},{150,-600},{-25,-780}};
        List<Target> out=new ArrayList<>();
        for(int i=0;i<p.length;i++)out.add(new Target(new V(p[i][0],0,p[i][1]),10*size,32*size,2.4+Math.max(0,(-340-p[i][1])/960),0.13+i*0.1));
        return out;
    }

    /**
     * Returns how far the lance must travel before its tip reaches the target, or infinity when it
     * never does. For demo, z = -576 gives 236, while x = 150 fails the side test (86 > 22.8 + 5)
     * and returns infinity.
     */
    public static double contact(Target t) {
        // Hits need x within 22.80139435 plus half the width of 64, and a vertical span
        // overlapping 36 plus or minus the same 22.80139435 (13.1986 to 58.8014), around the lance
        // axis at (64, 36).
        if(Math.abs(t.p.x-64)>22.80139435+t.width*0.5||t.p.y+t.height<13.198605650000001||t.p.y>58.801394349999995)return Double.POSITIVE_INFINITY;
        // At rest the tip is at z = -340 (base -52 minus length 288), so d is the gap ahead of the
        // tip; targets along the body (d from -288 to 0) count as 0, and those beyond 768, the
        // furthest stop, never hit.
        double d=-340-t.p.z;
        return d>=-288&&d<=768?Math.max(0,d):Double.POSITIVE_INFINITY;
    }

    /**
     * Emits the lance mesh from LANCE_POINTS: scaled by grow, spun about its own axis, placed with
     * its base at (64, 36, -52) and moved travel units along -z.
     */
    static void lance(List<Primitive> out, double travel, double grow, double alpha, double t) {
        // Spin starts at t = 0.3, at 1.875 radians per second clockwise; at t = 2.3 the angle is
        // -3.75 radians.
        double a = -1.875 * Math.max(0, t - 0.3);
        double c = Math.cos(a), s = Math.sin(a);
        List<Point> pts = new ArrayList<>(LANCE_POINTS.length);
        for (double[] p : LANCE_POINTS) {
            pts.add(new Point(new V(64 + (p[0] * c - p[1] * s) * grow,
                    36 + (p[0] * s + p[1] * c) * grow,
                    -52 + p[2] * grow - travel), p[3], p[4]));
        }
        primitive(out, 0, alpha, t, 0.43, pts);
    }

    /**
     * Entry point: returns every primitive for time t given targets and the distance stop at which
     * the lance halts. Output order is lance, frost, target shatters, then final shatters.
     */
    public static List<Primitive> sample(double t, List<Target> targets, double stop) {
        // Resets the crystal slot counter before any early return, so each call starts numbering
        // cache slots from zero.
        GEOMETRY.get().index = 0;
        List<Primitive> out = new ArrayList<>();
        // Times outside [0, 8), non-finite values and negative stops yield an empty list.
        if (!Double.isFinite(t) || t < 0 || t >= 8 || !Double.isFinite(stop) || stop < 0) {
            return out;
        }
        // Stops beyond 768 are cut to 768, so the flight lasts at most 0.8 s and end is at most
        // 3.2.
        stop = clamp(stop, 0, 768);
        // grow eases from 0 at t = 0.3 to 1 at t = 2.0 (0.5 at t = 1.15); travel is 0 until launch
        // at 2.4, then 960 units per second, held at stop.
        double grow = smooth((t - 0.3) / 1.7), travel = clamp((t - 2.4) * 960, 0, stop);
        // end is when travel first equals stop, for example 2.9 for stop = 480; solid then fades
        // the lance out over 0.14 s.
        double end = 2.4 + stop / 960, solid = 1 - smooth((t - end) / 0.14);
        if (grow > 0 && solid > 0) {
            lance(out, travel, grow, 0.96 * grow * solid, t);
        }
        frostFlow(out, t, grow, travel, end);
        // At most the first 16 targets are considered.
        for (int i = 0; i < Math.min(16, targets.size()); i++) {
            Target target = targets.get(i);
            double d = contact(target);
            // Targets beyond the stop, or within 0.001 of it, get no burst of their own; infinite
            // contacts are skipped here too, and the final burst covers the stop point.
            if (d > stop || Math.abs(d - stop) < 0.001) continue;
            // The burst sits on the lance axis at the target's z, with its age counted from the
            // target's own start.
            impactShatter(out, new V(64, 36, target.p.z), t - target.start,
                    target.seed, false, t);
        }
        if (t >= end) {
            // -340 - stop is where the tip ends up, since grow is already 1 by launch.
            impactShatter(out, new V(64, 36, -340 - stop), t - end, 0.83, true, t);
            bodyShatter(out, t - end, stop, t);
        }
        return out;
    }

    /**
     * Lance mesh as rows of x, y, z, u, v, three rows per triangle. z runs from 0 at the base to
     * -288 at the tip, v equals -z / 288 (for example 80.64 / 288 = 0.28), u steps by 0.125 around
     * the eight sides, and the last rows alternate triangles that close the tip and the base.
     */
    static final double[][] LANCE_POINTS = new double[][]{
            {5.42975006,0.71852511,0,0,0},{3.10039263,3.52078248,0,0.125,0},{9.37244814,10.6432814,-23.04,0.125,0.08},
            {5.42975006,0.71852511,0,0,0},{9.37244814,10.6432814,-23.04,0.125,0.08},{17.72275638,2.34527287,-23.04,0,0.08},
            {3.10039263,3.52078248,0,0.125,0},{-0.93137465,4.73249329,0,0.25,0},{-2.91854196,14.82967162,-23.04,0.25,0.08},
            {3.10039263,3.52078248,0,0.125,0},{-2.91854196,14.82967162,-23.04,0.25,0.08},{9.37244814,10.6432814,-23.04,0.125,0.08},
            {-0.93137465,4.73249329,0,0.25,0},{-4.14858472,2.45643439,0,0.375,0},{-13.25090565,7.84604451,-23.04,0.375,0.08},
            {-0.93137465,4.73249329,0,0.25,0},{-13.25090565,7.84604451,-23.04,0.375,0.08},{-2.91854196,14.82967162,-23.04,0.25,0.08},
            {-4.14858472,2.45643439,0,0.375,0},{-5.72935088,-0.75817164,0,0.5,0},{-17.16240763,-2.27112127,-23.04,0.5,0.08},
            {-4.14858472,2.45643439,0,0.375,0},{-17.16240763,-2.27112127,-23.04,0.5,0.08},{-13.25090565,7.84604451,-23.04,0.375,0.08},
            {-5.72935088,-0.75817164,0,0.5,0},{-3.14262008,-3.56873566,0,0.625,0},{-10.3003908,-11.69704608,-23.04,0.625,0.08},
            {-5.72935088,-0.75817164,0,0.5,0},{-10.3003908,-11.69704608,-23.04,0.625,0.08},{-17.16240763,-2.27112127,-23.04,0.5,0.08},
            {-3.14262008,-3.56873566,0,0.625,0},{0.86353264,-4.38777499,0,0.75,0},{2.5806235,-13.11264307,-23.04,0.75,0.08},
            {-3.14262008,-3.56873566,0,0.625,0},{2.5806235,-13.11264307,-23.04,0.75,0.08},{-10.3003908,-11.69704608,-23.04,0.625,0.08},
            {0.86353264,-4.38777499,0,0.75,0},{4.67568587,-2.76853828,0,0.875,0},{14.88258131,-8.81218224,-23.04,0.875,0.08},
            {0.86353264,-4.38777499,0,0.75,0},{14.88258131,-8.81218224,-23.04,0.875,0.08},{2.5806235,-13.11264307,-23.04,0.75,0.08},
            {4.67568587,-2.76853828,0,0.875,0},{5.42975006,0.71852511,0,0,0},{17.72275638,2.34527287,-23.04,0,0.08},
            {4.67568587,-2.76853828,0,0.875,0},{17.72275638,2.34527287,-23.04,0,0.08},{14.88258131,-8.81218224,-23.04,0.875,0.08},
            {17.72275638,2.34527287,-23.04,0,0.08},{9.37244814,10.6432814,-23.04,0.125,0.08},{12.82231607,14.56092539,-80.64000000000001,0.125,0.28},
            {17.72275638,2.34527287,-23.04,0,0.08},{12.82231607,14.56092539,-80.64000000000001,0.125,0.28},{22.604335,2.99125782,-80.64000000000001,0,0.28},
            {9.37244814,10.6432814,-23.04,0.125,0.08},{-2.91854196,14.82967162,-23.04,0.25,0.08},{-3.38840358,17.21712862,-80.64000000000001,0.25,0.28},
            {9.37244814,10.6432814,-23.04,0.125,0.08},{-3.38840358,17.21712862,-80.64000000000001,0.25,0.28},{12.82231607,14.56092539,-80.64000000000001,0.125,0.28},
            {-2.91854196,14.82967162,-23.04,0.25,0.08},{-13.25090565,7.84604451,-23.04,0.375,0.08},{-18.92130855,11.2035685,-80.64000000000001,0.375,0.28},
            {-2.91854196,14.82967162,-23.04,0.25,0.08},{-18.92130855,11.2035685,-80.64000000000001,0.375,0.28},{-3.38840358,17.21712862,-80.64000000000001,0.25,0.28},
            {-13.25090565,7.84604451,-23.04,0.375,0.08},{-17.16240763,-2.27112127,-23.04,0.5,0.08},{-20.1999629,-2.67308448,-80.64000000000001,0.5,0.28},
            {-13.25090565,7.84604451,-23.04,0.375,0.08},{-20.1999629,-2.67308448,-80.64000000000001,0.5,0.28},{-18.92130855,11.2035685,-80.64000000000001,0.375,0.28},
            {-17.16240763,-2.27112127,-23.04,0.5,0.08},{-10.3003908,-11.69704608,-23.04,0.625,0.08},{-13.6235008,-15.47074473,-80.64000000000001,0.625,0.28},
            {-17.16240763,-2.27112127,-23.04,0.5,0.08},{-13.6235008,-15.47074473,-80.64000000000001,0.625,0.28},{-20.1999629,-2.67308448,-80.64000000000001,0.5,0.28},
            {-10.3003908,-11.69704608,-23.04,0.625,0.08},{2.5806235,-13.11264307,-23.04,0.75,0.08},{3.40658528,-17.30951335,-80.64000000000001,0.75,0.28},
            {-10.3003908,-11.69704608,-23.04,0.625,0.08},{3.40658528,-17.30951335,-80.64000000000001,0.75,0.28},{-13.6235008,-15.47074473,-80.64000000000001,0.625,0.28},
            {2.5806235,-13.11264307,-23.04,0.75,0.08},{14.88258131,-8.81218224,-23.04,0.875,0.08},{17.65483679,-10.45367305,-80.64000000000001,0.875,0.28},
            {2.5806235,-13.11264307,-23.04,0.75,0.08},{17.65483679,-10.45367305,-80.64000000000001,0.875,0.28},{3.40658528,-17.30951335,-80.64000000000001,0.75,0.28},
            {14.88258131,-8.81218224,-23.04,0.875,0.08},{17.72275638,2.34527287,-23.04,0,0.08},{22.604335,2.99125782,-80.64000000000001,0,0.28},
            {14.88258131,-8.81218224,-23.04,0.875,0.08},{22.604335,2.99125782,-80.64000000000001,0,0.28},{17.65483679,-10.45367305,-80.64000000000001,0.875,0.28},
            {22.604335,2.99125782,-80.64000000000001,0,0.28},{12.82231607,14.56092539,-80.64000000000001,0.125,0.28},{10.49058824,11.91303287,-161.28000000000003,0.125,0.56},
            {22.604335,2.99125782,-80.64000000000001,0,0.28},{10.49058824,11.91303287,-161.28000000000003,0.125,0.56},{15.81803405,2.09321876,-161.28000000000003,0,0.56},
            {12.82231607,14.56092539,-80.64000000000001,0.125,0.28},{-3.38840358,17.21712862,-80.64000000000001,0.25,0.28},{-2.70978081,13.76891618,-161.28000000000003,0.25,0.56},
            {12.82231607,14.56092539,-80.64000000000001,0.125,0.28},{-2.70978081,13.76891618,-161.28000000000003,0.25,0.56},{10.49058824,11.91303287,-161.28000000000003,0.125,0.56},
            {-3.38840358,17.21712862,-80.64000000000001,0.25,0.28},{-18.92130855,11.2035685,-80.64000000000001,0.375,0.28},{-13.50435709,7.99611662,-161.28000000000003,0.375,0.56},
            {-3.38840358,17.21712862,-80.64000000000001,0.25,0.28},{-13.50435709,7.99611662,-161.28000000000003,0.375,0.56},{-2.70978081,13.76891618,-161.28000000000003,0.25,0.56},
            {-18.92130855,11.2035685,-80.64000000000001,0.375,0.28},{-20.1999629,-2.67308448,-80.64000000000001,0.5,0.28},{-17.93251664,-2.37303069,-161.28000000000003,0.5,0.56},
            {-18.92130855,11.2035685,-80.64000000000001,0.375,0.28},{-17.93251664,-2.37303069,-161.28000000000003,0.5,0.56},{-13.50435709,7.99611662,-161.28000000000003,0.375,0.56},
            {-20.1999629,-2.67308448,-80.64000000000001,0.5,0.28},{-13.6235008,-15.47074473,-80.64000000000001,0.625,0.28},{-9.34277197,-10.60958136,-161.28000000000003,0.625,0.56},
            {-20.1999629,-2.67308448,-80.64000000000001,0.5,0.28},{-9.34277197,-10.60958136,-161.28000000000003,0.625,0.56},{-17.93251664,-2.37303069,-161.28000000000003,0.5,0.56},
            {-13.6235008,-15.47074473,-80.64000000000001,0.625,0.28},{3.40658528,-17.30951335,-80.64000000000001,0.75,0.28},{2.89838977,-14.72727448,-161.28000000000003,0.75,0.56},
            {-13.6235008,-15.47074473,-80.64000000000001,0.625,0.28},{2.89838977,-14.72727448,-161.28000000000003,0.75,0.56},{-9.34277197,-10.60958136,-161.28000000000003,0.625,0.56},
            {3.40658528,-17.30951335,-80.64000000000001,0.75,0.28},{17.65483679,-10.45367305,-80.64000000000001,0.875,0.28},{13.46594755,-7.9733738,-161.28000000000003,0.875,0.56},
            {3.40658528,-17.30951335,-80.64000000000001,0.75,0.28},{13.46594755,-7.9733738,-161.28000000000003,0.875,0.56},{2.89838977,-14.72727448,-161.28000000000003,0.75,0.56},
            {17.65483679,-10.45367305,-80.64000000000001,0.875,0.28},{22.604335,2.99125782,-80.64000000000001,0,0.28},{15.81803405,2.09321876,-161.28000000000003,0,0.56},
            {17.65483679,-10.45367305,-80.64000000000001,0.875,0.28},{15.81803405,2.09321876,-161.28000000000003,0,0.56},{13.46594755,-7.9733738,-161.28000000000003,0.875,0.56},
            {15.81803405,2.09321876,-161.28000000000003,0,0.56},{10.49058824,11.91303287,-161.28000000000003,0.125,0.56},{5.04491899,5.72897195,-224.64000000000001,0.125,0.78},
            {15.81803405,2.09321876,-161.28000000000003,0,0.56},{5.04491899,5.72897195,-224.64000000000001,0.125,0.78},{9.55103478,1.26389949,-224.64000000000001,0,0.78},
            {10.49058824,11.91303287,-161.28000000000003,0.125,0.56},{-2.70978081,13.76891618,-161.28000000000003,0.25,0.56},{-1.57105305,7.98282194,-224.64000000000001,0.25,0.78},
            {10.49058824,11.91303287,-161.28000000000003,0.125,0.56},{-1.57105305,7.98282194,-224.64000000000001,0.25,0.78},{5.04491899,5.72897195,-224.64000000000001,0.125,0.78},
            {-2.70978081,13.76891618,-161.28000000000003,0.25,0.56},{-13.50435709,7.99611662,-161.28000000000003,0.375,0.56},{-7.14162635,4.22865574,-224.64000000000001,0.375,0.78},
            {-2.70978081,13.76891618,-161.28000000000003,0.25,0.56},{-7.14162635,4.22865574,-224.64000000000001,0.375,0.78},{-1.57105305,7.98282194,-224.64000000000001,0.25,0.78},
            {-13.50435709,7.99611662,-161.28000000000003,0.375,0.56},{-17.93251664,-2.37303069,-161.28000000000003,0.5,0.56},{-9.23073233,-1.2215135,-224.64000000000001,0.5,0.78},
            {-13.50435709,7.99611662,-161.28000000000003,0.375,0.56},{-9.23073233,-1.2215135,-224.64000000000001,0.5,0.78},{-7.14162635,4.22865574,-224.64000000000001,0.375,0.78},
            {-17.93251664,-2.37303069,-161.28000000000003,0.5,0.56},{-9.34277197,-10.60958136,-161.28000000000003,0.625,0.56},{-5.55227961,-6.30512684,-224.64000000000001,0.625,0.78},
            {-17.93251664,-2.37303069,-161.28000000000003,0.5,0.56},{-5.55227961,-6.30512684,-224.64000000000001,0.625,0.78},{-9.23073233,-1.2215135,-224.64000000000001,0.5,0.78},
            {-9.34277197,-10.60958136,-161.28000000000003,0.625,0.56},{2.89838977,-14.72727448,-161.28000000000003,0.75,0.56},{1.38854075,-7.05544194,-224.64000000000001,0.75,0.78},
            {-9.34277197,-10.60958136,-161.28000000000003,0.625,0.56},{1.38854075,-7.05544194,-224.64000000000001,0.75,0.78},{-5.55227961,-6.30512684,-224.64000000000001,0.625,0.78},
            {2.89838977,-14.72727448,-161.28000000000003,0.75,0.56},{13.46594755,-7.9733738,-161.28000000000003,0.875,0.56},{8.01435944,-4.74541307,-224.64000000000001,0.875,0.78},
            {2.89838977,-14.72727448,-161.28000000000003,0.75,0.56},{8.01435944,-4.74541307,-224.64000000000001,0.875,0.78},{1.38854075,-7.05544194,-224.64000000000001,0.75,0.78},
            {13.46594755,-7.9733738,-161.28000000000003,0.875,0.56},{15.81803405,2.09321876,-161.28000000000003,0,0.56},{9.55103478,1.26389949,-224.64000000000001,0,0.78},
            {13.46594755,-7.9733738,-161.28000000000003,0.875,0.56},{9.55103478,1.26389949,-224.64000000000001,0,0.78},{8.01435944,-4.74541307,-224.64000000000001,0.875,0.78},
            {9.55103478,1.26389949,-224.64000000000001,0,0.78},{5.04491899,5.72897195,-224.64000000000001,0.125,0.78},{1.25228809,1.42208891,-270.71999999999997,0.125,0.94},
            {9.55103478,1.26389949,-224.64000000000001,0,0.78},{1.25228809,1.42208891,-270.71999999999997,0.125,0.94},{2.29685936,0.30394606,-270.71999999999997,0,0.94},
            {5.04491899,5.72897195,-224.64000000000001,0.125,0.78},{-1.57105305,7.98282194,-224.64000000000001,0.25,0.78},{-0.34678419,1.76207698,-270.71999999999997,0.25,0.94},
            {5.04491899,5.72897195,-224.64000000000001,0.125,0.78},{-0.34678419,1.76207698,-270.71999999999997,0.25,0.94},{1.25228809,1.42208891,-270.71999999999997,0.125,0.94},
            {-1.57105305,7.98282194,-224.64000000000001,0.25,0.78},{-7.14162635,4.22865574,-224.64000000000001,0.375,0.78},{-1.86503127,1.10431081,-270.71999999999997,0.375,0.94},
            {-1.57105305,7.98282194,-224.64000000000001,0.25,0.78},{-1.86503127,1.10431081,-270.71999999999997,0.375,0.94},{-0.34678419,1.76207698,-270.71999999999997,0.25,0.94},
            {-7.14162635,4.22865574,-224.64000000000001,0.375,0.78},{-9.23073233,-1.2215135,-224.64000000000001,0.5,0.78},{-2.02674501,-0.26820151,-270.71999999999997,0.5,0.94},
            {-7.14162635,4.22865574,-224.64000000000001,0.375,0.78},{-2.02674501,-0.26820151,-270.71999999999997,0.5,0.94},{-1.86503127,1.10431081,-270.71999999999997,0.375,0.94},
            {-9.23073233,-1.2215135,-224.64000000000001,0.5,0.78},{-5.55227961,-6.30512684,-224.64000000000001,0.625,0.78},{-1.37513031,-1.56158761,-270.71999999999997,0.625,0.94},
            {-9.23073233,-1.2215135,-224.64000000000001,0.5,0.78},{-1.37513031,-1.56158761,-270.71999999999997,0.625,0.94},{-2.02674501,-0.26820151,-270.71999999999997,0.5,0.94},
            {-5.55227961,-6.30512684,-224.64000000000001,0.625,0.78},{1.38854075,-7.05544194,-224.64000000000001,0.75,0.78},{0.33366995,-1.69544101,-270.71999999999997,0.75,0.94},
            {-5.55227961,-6.30512684,-224.64000000000001,0.625,0.78},{0.33366995,-1.69544101,-270.71999999999997,0.75,0.94},{-1.37513031,-1.56158761,-270.71999999999997,0.625,0.94},
            {1.38854075,-7.05544194,-224.64000000000001,0.75,0.78},{8.01435944,-4.74541307,-224.64000000000001,0.875,0.78},{1.80810691,-1.07060511,-270.71999999999997,0.875,0.94},
            {1.38854075,-7.05544194,-224.64000000000001,0.75,0.78},{1.80810691,-1.07060511,-270.71999999999997,0.875,0.94},{0.33366995,-1.69544101,-270.71999999999997,0.75,0.94},
            {8.01435944,-4.74541307,-224.64000000000001,0.875,0.78},{9.55103478,1.26389949,-224.64000000000001,0,0.78},{2.29685936,0.30394606,-270.71999999999997,0,0.94},
            {8.01435944,-4.74541307,-224.64000000000001,0.875,0.78},{2.29685936,0.30394606,-270.71999999999997,0,0.94},{1.80810691,-1.07060511,-270.71999999999997,0.875,0.94},
            {2.29685936,0.30394606,-270.71999999999997,0,0.94},{1.25228809,1.42208891,-270.71999999999997,0.125,0.94},{0,0,-288,0.5,1},
            {3.10039263,3.52078248,0,0.125,0},{5.42975006,0.71852511,0,0,0},{0,0,0,0.5,0},
            {1.25228809,1.42208891,-270.71999999999997,0.125,0.94},{-0.34678419,1.76207698,-270.71999999999997,0.25,0.94},{0,0,-288,0.5,1},
            {-0.93137465,4.73249329,0,0.25,0},{3.10039263,3.52078248,0,0.125,0},{0,0,0,0.5,0},
            {-0.34678419,1.76207698,-270.71999999999997,0.25,0.94},{-1.86503127,1.10431081,-270.71999999999997,0.375,0.94},{0,0,-288,0.5,1},
            {-4.14858472,2.45643439,0,0.375,0},{-0.93137465,4.73249329,0,0.25,0},{0,0,0,0.5,0},
            {-1.86503127,1.10431081,-270.71999999999997,0.375,0.94},{-2.02674501,-0.26820151,-270.71999999999997,0.5,0.94},{0,0,-288,0.5,1},
            {-5.72935088,-0.75817164,0,0.5,0},{-4.14858472,2.45643439,0,0.375,0},{0,0,0,0.5,0},
            {-2.02674501,-0.26820151,-270.71999999999997,0.5,0.94},{-1.37513031,-1.56158761,-270.71999999999997,0.625,0.94},{0,0,-288,0.5,1},
            {-3.14262008,-3.56873566,0,0.625,0},{-5.72935088,-0.75817164,0,0.5,0},{0,0,0,0.5,0},
            {-1.37513031,-1.56158761,-270.71999999999997,0.625,0.94},{0.33366995,-1.69544101,-270.71999999999997,0.75,0.94},{0,0,-288,0.5,1},
            {0.86353264,-4.38777499,0,0.75,0},{-3.14262008,-3.56873566,0,0.625,0},{0,0,0,0.5,0},
            {0.33366995,-1.69544101,-270.71999999999997,0.75,0.94},{1.80810691,-1.07060511,-270.71999999999997,0.875,0.94},{0,0,-288,0.5,1},
            {4.67568587,-2.76853828,0,0.875,0},{0.86353264,-4.38777499,0,0.75,0},{0,0,0,0.5,0},
            {1.80810691,-1.07060511,-270.71999999999997,0.875,0.94},{2.29685936,0.30394606,-270.71999999999997,0,0.94},{0,0,-288,0.5,1},
            {5.42975006,0.71852511,0,0,0},{4.67568587,-2.76853828,0,0.875,0},{0,0,0,0.5,0}};
    /**
     * One cached crystal: the inputs it was built from and the resulting triangle list.
     */
    static final class CrystalSlot {
        V base;
        V tip;
        double radius;
        double seed;
        int sides;
        List<Point> points;
    }

    /**
     * Per-thread crystal cache; index is the next slot crystal will use, reset to 0 by sample, and
     * the crystals list only grows.
     */
    static final class GeometryCache {
        int index;
        final List<CrystalSlot> crystals = new ArrayList<>();
    }
}
