/*
 * Builds the Meng Po power effects as geometry on each call, writing colored quads and lines into
 * the given vertex consumer under the given matrix. draw picks a shape routine by kind. Each
 * routine derives a size and a fade envelope from age, then draws one of two passes chosen by the
 * inner flag: the inner pass holds rings, ridges and bolts, and the outer pass holds soft puffs
 * or, for the rift, its filled face. The shapes are built from three primitives, torus, puff and
 * line, which pass their vertices to NatalSwordGlow, and tangent supplies the side axes they are
 * laid out on. No state is kept between calls.
 */
package com.teldavo.cultivation.client.renderer;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.teldavo.cultivation.cultivation.mengpo.MengPoPowerRules;
import com.teldavo.cultivation.entity.MengPoPowerEntity;

import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

/** Procedural meshes for the effects of the Meng Po power entity. */
public final class MengPoPowerMesh {
    /**
     * Vertical axis, used for every ground-level ring and as the reference vector in tangent and
     * rift.
     */
    private static final Vec3 UP = new Vec3(0.0, 1.0, 0.0);
    /**
     * RGB triples in 0..1 that are read and never written here; each caller supplies the alpha
     * separately and builds a fresh RGBA array from it.
     */
    private static final float[] WHITE = { 0.91f, 0.97f, 1.0f };
    private static final float[] GOLD = { 1.0f, 0.67f, 0.25f };
    private static final float[] EARTH = { 0.47f, 0.38f, 0.27f };

    private MengPoPowerMesh() {}

    /**
     * Negative ages draw nothing. Each call draws only the pass selected by inner. SUPPRESSION and
     * UPHEAVAL share the domain shape, with SUPPRESSION drawn as the gold prison variant, and RIFT
     * is always drawn with door set to false.
     */
    public static void draw(
            VertexConsumer v,
            Matrix4f m,
            MengPoPowerEntity.Kind kind,
            Vec3 origin,
            Vec3 direction,
            double age,
            int seed,
            boolean inner) {
        if (age < 0.0) return;
        switch (kind) {
            case PUNCH -> punch(v, m, origin, direction, age, seed, inner);
            case SUPPRESSION, UPHEAVAL ->
                domain(v, m, origin, age, seed, kind == MengPoPowerEntity.Kind.SUPPRESSION, inner);
            case LANDING -> landing(v, m, origin, age, seed, inner);
            case RIFT -> rift(v, m, origin, direction, age, seed, false, inner);
            case STEP -> step(v, m, origin, direction, age, seed, inner);
        }
    }

    private static void punch(
            VertexConsumer v,
            Matrix4f m,
            Vec3 o,
            Vec3 d,
            double age,
            int seed,
            boolean inner) {
        // The ring moves out 3.2 units per age unit and stops at 112; for example, age 10 gives a
        // travel of 32, and from age 35 on the travel stays at 112.
        double travel = Math.min(112.0, age * 3.2);
        double radius = MengPoPowerRules.punchRadius(travel);
        // The envelope fades in over the first 2 age units and out between ages 32 and 36. At age
        // 1 it is smooth(0.5) = 0.5, at age 34 it is 1 - 0.5 = 0.5, and from age 36 it is 0, which
        // makes every torus below return early.
        float env =
                (float) (smooth(age / 2.0) * (1.0 - smooth((age - 32.0) / 4.0)));
        Vec3 center = o.m_82549_(d.m_82490_(travel));
        // u and w are the two side axes across the travel direction d, so the rings and teeth lie
        // in a plane facing d.
        Vec3 u = tangent(d), w = d.m_82537_(u).m_82541_();
        if (inner) {
            // Three rings trail one another. Each one sits further back along d and is smaller,
            // thinner and fainter than the ring ahead, and each has its own spin rate and offset
            // so their wobbles do not line up.
            torus(
                    v,
                    m,
                    center,
                    d,
                    radius,
                    0.26 + radius * 0.075,
                    age * 0.13,
                    WHITE,
                    env * 0.72f,
                    96);
            torus(
                    v,
                    m,
                    center.m_82546_(d.m_82490_(1.8)),
                    d,
                    radius * 0.85,
                    0.1 + radius * 0.04,
                    age * 0.09 + 2.0,
                    WHITE,
                    env * 0.32f,
                    80);
            torus(
                    v,
                    m,
                    center.m_82546_(d.m_82490_(4.0)),
                    d,
                    radius * 0.71,
                    0.1 + radius * 0.025,
                    age * 0.07 + 4.0,
                    WHITE,
                    env * 0.18f,
                    64);
            // 24 teeth are spaced evenly around the ring. Each tooth is a polyline of 8 points (7
            // segments) that twists 0.38 radians, trails back along d by 7 to 10.6 units depending
            // on tooth % 4, and narrows to 63% of the radius at its tail, plus a small age-driven
            // jitter.
            for (int tooth = 0; tooth < 24; tooth++) {
                double a = seed * 0.017 + tooth * Math.PI * 2.0 / 24.0;
                Vec3 previous = null;
                for (int p = 0; p < 8; p++) {
                    double t = p / 7.0;
                    double spiral = a + t * 0.38;
                    Vec3 radial = u.m_82490_(Math.cos(spiral)).m_82549_(w.m_82490_(Math.sin(spiral)));
                    Vec3 point =
                            center
                                    .m_82546_(d.m_82490_(t * (7.0 + (tooth % 4) * 1.2)))
                                    .m_82549_(
                                            radial.m_82490_(
                                                    radius * (1.0 - 0.37 * t)
                                                            + 0.10 * Math.sin(p + age * 0.3)));
                    // The first point only seeds previous. Segment alpha uses the later point's t,
                    // so it starts at 0.25 * 6/7 of env and reaches 0 on the last segment.
                    if (previous != null)
                        line(
                                v,
                                m,
                                previous,
                                point,
                                (float) (0.035 + radius * 0.009),
                                WHITE,
                                env * (float) (0.25 * (1.0 - t)));
                    previous = point;
                }
            }
        } else {
            // The outer pass draws 14 soft puffs at 94% of the radius. They rotate slowly with age
            // and sit 1.4, 2.5 or 3.6 units behind the ring depending on i % 3.
            for (int i = 0; i < 14; i++) {
                double a = age * 0.027 + i * Math.PI * 2.0 / 14.0;
                Vec3 radial = u.m_82490_(Math.cos(a)).m_82549_(w.m_82490_(Math.sin(a)));
                Vec3 p =
                        center
                                .m_82546_(d.m_82490_(1.4 + (i % 3) * 1.1))
                                .m_82549_(radial.m_82490_(radius * 0.94));
                puff(v, m, p, 0.45 + radius * 0.16, 1.2, age * 0.05 + i, WHITE, env * 0.065f);
            }
        }
    }

    private static void domain(
            VertexConsumer v,
            Matrix4f m,
            Vec3 c,
            double age,
            int seed,
            boolean prison,
            boolean inner) {
        // The radius grows 3 units per age unit and reaches its cap of 96 at age 32.
        double radius = Math.min(96.0, age * 3.0);
        // The envelope fades in over ages 0 to 3 and out over ages 38 to 65, so the domain is at
        // full strength from 3 to 38 and vanishes from 65 on.
        float env =
                (float) (smooth(age / 3.0) * (1.0 - smooth((age - 38.0) / 27.0)));
        if (inner) {
            torus(
                    v,
                    m,
                    c.m_82520_(0, 0.22, 0),
                    UP,
                    radius,
                    0.25 + radius * 0.013,
                    age * 0.06,
                    prison ? GOLD : WHITE,
                    env * 0.38f,
                    128);
            // The prison variant draws three gold rings a third of a cycle apart. Each sinks from
            // height 18 to the ground in about 13.3 age units (1 / 0.075), widens from 91% to 100%
            // of the radius as it sinks, and is brightest halfway down because its alpha follows
            // sin(stage * PI).
            if (prison) {
                for (int layer = 0; layer < 3; layer++) {
                    double stage = (age * 0.075 + layer * 0.333) % 1.0;
                    double y = 18.0 * (1.0 - stage);
                    torus(
                            v,
                            m,
                            c.m_82520_(0, y, 0),
                            UP,
                            radius * (0.91 + stage * 0.09),
                            0.14,
                            layer + age * 0.02,
                            GOLD,
                            env * (float) (0.13 * Math.sin(stage * Math.PI)),
                            96);
                }
                // 56 gold arrows sit on three radius bands (78%, 86.5% and 95%). The 0.618 step
                // scatters their phases, and each arrow falls from height 16.2 to 1.2 every 1 /
                // 0.13, about 7.7 age units. Each arrow is a 2.2-long shaft with two short strokes
                // rising from its lower tip.
                for (int i = 0; i < 56; i++) {
                    double a = seed * 0.015 + i * Math.PI * 2.0 / 56.0;
                    double r = radius * (0.78 + (i % 3) * 0.085);
                    double stage = (age * 0.13 + i * 0.618) % 1.0;
                    double y = 1.2 + (1.0 - stage) * 15.0;
                    Vec3 p = c.m_82520_(Math.cos(a) * r, y, Math.sin(a) * r);
                    line(v, m, p, p.m_82520_(0, -2.2, 0), 0.065f, GOLD, env * 0.34f);
                    line(
                            v,
                            m,
                            p.m_82520_(0, -2.2, 0),
                            p.m_82520_(-0.35, -1.6, 0),
                            0.045f,
                            GOLD,
                            env * 0.24f);
                    line(
                            v,
                            m,
                            p.m_82520_(0, -2.2, 0),
                            p.m_82520_(0.35, -1.6, 0),
                            0.045f,
                            GOLD,
                            env * 0.24f);
                }
            } else {
                // The upheaval variant draws a thick ring 2 units inside the edge. Its radius is
                // clamped at 0, and below 0.02 (ages under about 0.67) torus draws nothing.
                torus(
                        v,
                        m,
                        c.m_82520_(0, 1.0, 0),
                        UP,
                        Math.max(0.0, radius - 2.0),
                        1.15,
                        age * 0.1,
                        WHITE,
                        env * 0.25f,
                        128);
                // 48 spikes stand along the edge. The sin² term keeps their tops between heights
                // 2.5 and 4.5, and each line runs from its top 1.1 outward and back down to the
                // level of c.
                for (int i = 0; i < 48; i++) {
                    double a = seed * 0.02 + i * Math.PI * 2.0 / 48.0;
                    Vec3 radial = new Vec3(Math.cos(a), 0, Math.sin(a));
                    double y =
                            2.5
                                    + Math.sin(i * 2.13 + age * 0.2)
                                            * Math.sin(i * 2.13 + age * 0.2)
                                            * 2.0;
                    Vec3 p = c.m_82549_(radial.m_82490_(Math.max(0.0, radius - 3.0))).m_82520_(0, y, 0);
                    line(
                            v,
                            m,
                            p,
                            p.m_82549_(radial.m_82490_(1.1)).m_82520_(0, -y, 0),
                            0.08f,
                            WHITE,
                            env * 0.30f);
                }
            }
        } else {
            for (int i = 0; i < 40; i++) {
                double a = seed * 0.009 + i * Math.PI * 2.0 / 40.0;
                // By operator precedence, the else branch of the ternary is the whole 0.8 + sin²
                // sum, so prison dust sits at height 0.25 and upheaval dust sits between 0.8 and
                // 1.8.
                double y = prison ? 0.25 : 0.8 + Math.sin(i * 1.7 + age * 0.13) * Math.sin(i * 1.7 + age * 0.13);
                Vec3 p =
                        c.m_82520_(
                                Math.cos(a) * Math.max(0.0, radius - 1.0),
                                y,
                                Math.sin(a) * Math.max(0.0, radius - 1.0));
                puff(
                        v,
                        m,
                        p,
                        1.4 + radius * 0.018,
                        prison ? 0.43 : 1.2,
                        i * 0.43 + age * 0.01,
                        EARTH,
                        env * (prison ? 0.065f : 0.11f));
            }
        }
    }

    private static void landing(VertexConsumer v, Matrix4f m, Vec3 c, double age, int seed, boolean inner) {
        // The landing effect only fades out: it is full at age 0, half at age 12 and gone from age
        // 24 on. The ring widens 2.2 per age unit and reaches its cap of 22 at age 10.
        float env = (float) (1.0 - smooth(age / 24.0));
        double radius = Math.min(22.0, age * 2.2);
        if (inner) {
            torus(
                    v,
                    m,
                    c.m_82520_(0, 0.4, 0),
                    UP,
                    radius,
                    0.25 + radius * 0.05,
                    age * 0.13,
                    WHITE,
                    env * 0.7f,
                    96);
            torus(
                    v,
                    m,
                    c.m_82520_(0, 0.7, 0),
                    UP,
                    radius * 0.65,
                    0.2 + radius * 0.025,
                    age * 0.2,
                    WHITE,
                    env * 0.25f,
                    80);
        } else {
            // 20 dust puffs are spaced evenly on the ring and grow with age. Their spin is the
            // index i, so neighbouring puffs are turned differently.
            for (int i = 0; i < 20; i++) {
                double a = seed * 0.021 + i * Math.PI * 2.0 / 20.0;
                puff(
                        v,
                        m,
                        c.m_82520_(Math.cos(a) * radius, 0.4, Math.sin(a) * radius),
                        0.8 + age * 0.08,
                        0.7,
                        i,
                        EARTH,
                        env * 0.15f);
            }
        }
    }

    private static void rift(
            VertexConsumer v,
            Matrix4f m,
            Vec3 c,
            Vec3 d,
            double age,
            int seed,
            boolean door,
            boolean inner) {
        // The envelope fades in over ages 0 to 5 and out over ages 22 to 36. A zero envelope
        // returns before any geometry, and the slit width below also scales with it.
        double env =
                smooth(age / 5.0) * (1.0 - smooth((age - 22.0) / 14.0));
        if (env <= 0.0) return;
        // The rift faces the horizontal direction; without one it faces +Z.
        Vec3 n = new Vec3(d.f_82479_, 0, d.f_82481_).m_82541_();
        if (n.m_82556_() < 0.5) n = new Vec3(0, 0, 1);
        Vec3 t = n.m_82537_(UP).m_82541_();
        c = c.m_82520_(0, door ? 1.02 : 1.45, 0);
        // h is a half-height, because edge scales it by cos(a) in -1..1. The door variant is
        // lower, shorter and narrower. Because the width carries the envelope and the height does
        // not, the slit opens and closes sideways only.
        double h = door ? 1.12 : 1.72, w = (door ? 0.4 : 0.8) * env;
        // The outline has 32 segments; a and b are each segment's start and end angles, and both
        // are passed to edge.
        int n2 = 32;
        for (int i = 0; i < n2; i++) {
            double a = Math.PI * 2.0 * i / n2, b = Math.PI * 2.0 * (i + 1) / n2;
            Vec3 a0 = edge(c, t, h, w, a, seed), a1 = edge(c, t, h, w, b, seed);
            if (inner) {
                line(
                        v,
                        m,
                        a0,
                        a1,
                        (float) (0.045 + 0.045 * Math.sin(i * 1.7) * Math.sin(i * 1.7)),
                        GOLD,
                        (float) (env * 0.82));
                // A wide, faint stroke under the bright one gives the rim a halo.
                line(v, m, a0, a1, 0.20f, GOLD, (float) (env * 0.08));
                // Every fourth rim vertex grows a two-stroke crack that points away from the
                // center and is pushed 0.12 forward along n. i % 3 chooses which way along t the
                // second stroke bends.
                if (i % 4 == 0) {
                    Vec3 out = a0.m_82546_(c).m_82541_();
                    Vec3 corner = a0.m_82549_(out.m_82490_(0.38 + 0.22 * Math.sin(i + seed))).m_82549_(n.m_82490_(0.12));
                    Vec3 end = corner.m_82549_(t.m_82490_((i % 3 == 0 ? 1 : -1) * 0.28)).m_82549_(out.m_82490_(0.26));
                    line(v, m, a0, corner, 0.035f, GOLD, (float) (env * 0.43));
                    line(v, m, corner, end, 0.017f, GOLD, (float) (env * 0.18));
                }
            } else {
                // The outer pass fills the slit with near-black wedges. Each quad repeats the
                // center, so it forms a triangle from the center to one rim segment, with the rim
                // color slightly lighter than the center.
                float[] blue = { .012f, .012f, .019f, (float) (env * 0.99) };
                float[] rim = { .022f, .018f, .026f, (float) (env * 0.99) };
                NatalSwordGlow.quad(v, m, c, blue, a0, rim, a1, rim, c, blue);
                // Inset wall strip along the rift's edge.
                Vec3 depth = n.m_82490_(0.25);
                float[] stone = { .13f, .075f, .027f, (float) (env * 0.80) };
                // Each strip runs from the rim segment to a copy moved 0.25 along n and pulled 12%
                // toward the center, shading from stone to the dark fill.
                NatalSwordGlow.quad(v, m, a0, stone, a0.m_82549_(depth).m_82546_(a0.m_82546_(c).m_82490_(0.12)), blue, a1.m_82549_(depth).m_82546_(a1.m_82546_(c).m_82490_(0.12)), blue, a1, stone);
            }
        }
    }

    /**
     * Maps angle a to a point on the rift outline. cos(a) sets the height from -h to +h. The
     * sideways offset along t is sin(a), shaped by a 0.55 to 1.0 factor, two seed-based ripples
     * and a wiggle that is strongest at mid-height, then scaled by w. At a = 0, sin(a) = 0 and 1 -
     * |s| = 0, so the point is exactly h above c.
     */
    private static Vec3 edge(Vec3 c, Vec3 t, double h, double w, double a, int seed) {
        double bend = 1.0 + 0.29 * Math.sin(a * 7.0 + seed * 0.7) + 0.16 * Math.sin(a * 13.0 + seed);
        double s = Math.cos(a);
        double lateral = Math.sin(a) * (0.55 + 0.45 * Math.abs(Math.sin(a))) * bend;
        lateral += 0.23 * Math.sin(s * 5.0 + seed * 0.3) * (1.0 - Math.abs(s));
        return c.m_82549_(t.m_82490_(lateral * w)).m_82520_(0, s * h, 0);
    }

    private static void step(
            VertexConsumer v,
            Matrix4f m,
            Vec3 c,
            Vec3 d,
            double age,
            int seed,
            boolean inner) {
        // The fade-out starts at age 0, so the effect never quite reaches full strength: at age 2
        // the envelope is 1 - smooth(2/23), about 0.98, and it is 0 from age 23 on.
        float env =
                (float) (smooth(age / 2.0) * (1.0 - smooth(age / 23.0)));
        // The ring radius starts at 0.35 and grows 0.12 per age unit until age 16, which caps it
        // at 2.27.
        double r = 0.35 + Math.min(age, 16.0) * 0.12;
        Vec3 n = new Vec3(d.f_82479_, 0, d.f_82481_).m_82541_();
        if (inner) {
            torus(v, m, c.m_82520_(0, 0.12, 0), UP, r, 0.055, age * 0.2, GOLD, env * 0.4f, 64);
            // 13 gold sparks leave the ring. Each leans 0.8 along the horizontal direction and
            // rises 0.15 + (i * 7 % 9) * 0.11, which spreads the heights from 0.15 to 1.03 in a
            // scrambled order.
            for (int i = 0; i < 13; i++) {
                double a = seed * 0.03 + i * Math.PI * 2.0 / 13.0;
                Vec3 p = c.m_82520_(Math.cos(a) * r, 0.14, Math.sin(a) * r);
                Vec3 q = p.m_82549_(n.m_82490_(0.8)).m_82520_(0, 0.15 + (i * 7 % 9) * 0.11, 0);
                line(v, m, p, q, 0.035f, GOLD, env * 0.6f);
            }
        } else {
            // Eight dust puffs sit at 45-degree steps; unlike the other shapes, their angles do
            // not depend on the seed.
            for (int i = 0; i < 8; i++) {
                double a = i * Math.PI / 4.0;
                puff(
                        v,
                        m,
                        c.m_82520_(Math.cos(a) * r, 0.18, Math.sin(a) * r),
                        0.45 + age * 0.012,
                        0.48,
                        i,
                        EARTH,
                        env * 0.18f);
            }
        }
    }

    /**
     * Draws segments * 6 quads: each step around the ring holds six facets around the tube. Rings
     * under 0.02 in radius, or with an alpha at or below 0.001, are skipped entirely. r1 is the
     * ring radius, r2 is the tube radius, and spin only shifts the wobble phase in point.
     */
    private static void torus(
            VertexConsumer v,
            Matrix4f m,
            Vec3 c,
            Vec3 axis,
            double r1,
            double r2,
            double spin,
            float[] color,
            float alpha,
            int segments) {
        if (r1 < 0.02 || alpha <= 0.001f) return;
        Vec3 u = tangent(axis), w = axis.m_82537_(u).m_82541_();
        for (int i = 0; i < segments; i++) {
            for (int p = 0; p < 6; p++) {
                // Each quad spans one step a[0]..a[1] around the ring and one step b[0]..b[1]
                // around the tube.
                double[] a = { Math.PI * 2 * i / segments, Math.PI * 2 * (i + 1) / segments },
                        b = { Math.PI * 2 * p / 6, Math.PI * 2 * (p + 1) / 6 };
                // Outer side of the tube is brighter than the inner side.
                float belly = alpha * (float) (0.42 + 0.58 * Math.max(0.0, Math.cos((b[0] + b[1]) * 0.5)));
                // For the first facet (mid-angle PI/6) the brightness factor is 0.42 + 0.58 *
                // 0.866, about 0.92, and facets facing inward fall to the 0.42 floor.
                float[] col = { color[0], color[1], color[2], belly };
                NatalSwordGlow.quad(
                        v,
                        m,
                        point(c, u, w, axis, r1, r2, a[0], b[0], spin),
                        col,
                        point(c, u, w, axis, r1, r2, a[1], b[0], spin),
                        col,
                        point(c, u, w, axis, r1, r2, a[1], b[1], spin),
                        col,
                        point(c, u, w, axis, r1, r2, a[0], b[1], spin),
                        col);
            }
        }
    }

    /**
     * Returns the surface point at ring angle a and tube angle b. At b = 0 the point lies at
     * distance r1 * deform + r2 out from the center, at b = PI it lies at r1 * deform - r2, and
     * sin(b) moves it along the axis. deform stays within 1 ± 0.037.
     */
    private static Vec3 point(Vec3 c, Vec3 u, Vec3 w, Vec3 axis, double r1, double r2, double a, double b, double spin) {
        // Secondary harmonics break the perfectly circular ring.
        double deform = 1.0 + 0.023 * Math.sin(a * 7.0 + spin) + 0.014 * Math.sin(a * 11.0 - spin * 1.4);
        double r = r1 * deform + r2 * Math.cos(b);
        return c.m_82549_(u.m_82490_(Math.cos(a) * r))
                .m_82549_(w.m_82490_(Math.sin(a) * r))
                .m_82549_(axis.m_82490_(r2 * Math.sin(b)));
    }

    /**
     * Draws a flat disc of 3 shells by 16 wedges around c. Its facing comes from c normalized, and
     * a c at the origin falls back to +Z. flatten squashes the disc along w into an ellipse, and
     * spin rotates the wedges. Alpha falls from full at the center to (1 - (2/3)²)², about 0.31 of
     * full, at the start of the last shell, and to 0 at the rim.
     */
    public static void puff(
            VertexConsumer v,
            Matrix4f m,
            Vec3 c,
            double radius,
            double flatten,
            double spin,
            float[] color,
            float alpha) {
        Vec3 n = c.m_82556_() > 1.0e-8 ? c.m_82541_() : new Vec3(0, 0, 1);
        Vec3 u = tangent(n), w = n.m_82537_(u).m_82541_();
        for (int shell = 0; shell < 3; shell++) {
            for (int meridian = 0; meridian < 16; meridian++) {
                // v0 and v1 are the inner and outer fractions of the radius for this shell: 0 to
                // 1/3, 1/3 to 2/3, and 2/3 to 1.
                double v0 = shell / 3.0, v1 = (shell + 1) / 3.0;
                double a0 = Math.PI * meridian / 8.0, a1 = Math.PI * (meridian + 1) / 8.0;
                float[] c0 = {
                    color[0],
                    color[1],
                    color[2],
                    alpha * (float) Math.pow(1.0 - v0 * v0, 2)
                }, c1 = {
                    color[0],
                    color[1],
                    color[2],
                    alpha * (float) Math.pow(1.0 - v1 * v1, 2)
                };
                Vec3 d0 =
                        u.m_82490_(Math.cos(a0 + spin))
                                .m_82549_(w.m_82490_(Math.sin(a0 + spin) * flatten)),
                        d1 =
                                u.m_82490_(Math.cos(a1 + spin))
                                        .m_82549_(w.m_82490_(Math.sin(a1 + spin) * flatten));
                NatalSwordGlow.quad(
                        v,
                        m,
                        c.m_82549_(d0.m_82490_(radius * v0)),
                        c0,
                        c.m_82549_(d0.m_82490_(radius * v1)),
                        c1,
                        c.m_82549_(d1.m_82490_(radius * v1)),
                        c1,
                        c.m_82549_(d1.m_82490_(radius * v0)),
                        c0);
            }
        }
    }

    /**
     * Builds a fresh RGBA array from the RGB color and the given alpha and uses it for both ends
     * of the segment.
     */
    private static void line(VertexConsumer v, Matrix4f m, Vec3 a, Vec3 b, float thickness, float[] col, float alpha) {
        float[] c = { col[0], col[1], col[2], alpha };
        NatalSwordGlow.line(v, m, a, b, thickness, c, c);
    }

    /**
     * Picks UP as the reference unless the y component of n is 0.9 or more in magnitude (within
     * about 26 degrees of vertical); then it picks the X axis, so the reference is never close to
     * parallel with a unit n. The result is normalized.
     */
    public static Vec3 tangent(Vec3 n) {
        Vec3 t = n.m_82537_(Math.abs(n.f_82480_) < 0.9 ? UP : new Vec3(1, 0, 0));
        return t.m_82541_();
    }

    /**
     * Smoothstep: x is held to 0..1 and the result is 3t² - 2t³, so 0.5 maps to 0.5 and the slope
     * is zero at both ends. Every fade envelope above is built from it.
     */
    public static double smooth(double x) {
        double t = Mth.m_14008_(x, 0.0, 1.0);
        return t * t * (3 - 2 * t);
    }
}
