/*
 * Builds translucent vertex geometry for each kind of MengPoPowerEntity effect from an anchor
 * point, a forward direction, an age and a seed. The second draw method picks one routine per
 * kind. Each routine turns age into a fade envelope with smooth and then emits rings, soft puffs
 * and line segments. The bright flag chooses between a glow pass of rings and lines and a non-glow
 * pass of puffs or dark fills. All geometry ends in NatalSwordGlow.quad or NatalSwordGlow.line
 * calls, and tangent gives the second axis needed to lay circles around a direction.
 */
package com.teldavo.cultivation.client.renderer;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.teldavo.cultivation.cultivation.mengpo.MengPoPowerRules;
import com.teldavo.cultivation.entity.MengPoPowerEntity;

import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

/**
 * Static-only helper; the private constructor stops it from being instantiated.
 */
public final class MengPoPowerMesh {
    private static final Vec3 UP = new Vec3(0, 1, 0);
    /**
     * RGB components in the 0..1 range; each call to line, torus or puff appends its own alpha.
     */
    private static final float[] WHITE = {0.91F, 0.97F, 1.00F};
    private static final float[] GOLD = {1.00F, 0.67F, 0.25F};
    private static final float[] EARTH = {0.47F, 0.38F, 0.27F};

    private MengPoPowerMesh() {
    }

    public static void draw(VertexConsumer consumer, Matrix4f pose, MengPoPowerEntity.Kind kind,
            Vec3 anchor, Vec3 forward, double age, int seed, boolean bright) {
        // A negative contact distance lets punch keep its age-driven travel, and a contact alpha
        // of 1 leaves its fade unscaled.
        draw(consumer, pose, kind, anchor, forward, age, seed, bright, -1.0D, 1.0D);
    }

    public static void draw(VertexConsumer consumer, Matrix4f pose, MengPoPowerEntity.Kind kind,
            Vec3 anchor, Vec3 forward, double age, int seed, boolean bright,
            double contactDistance, double contactAlpha) {
        // A negative age draws nothing. Every kind except LANDING starts fully transparent at age
        // zero, because its fade-in term is smooth(0) = 0.
        if (age < 0) {
            return;
        }
        switch (kind) {
            case PUNCH -> punch(consumer, pose, anchor, forward, age, seed, bright,
                    contactDistance, contactAlpha);
            // UPHEAVAL and SUPPRESSION share the domain routine and differ only by the suppression
            // flag.
            case UPHEAVAL, SUPPRESSION -> domain(consumer, pose, anchor, age, seed,
                    kind == MengPoPowerEntity.Kind.SUPPRESSION, bright);
            case LANDING -> landing(consumer, pose, anchor, age, seed, bright);
            case STEP -> step(consumer, pose, anchor, forward, age, seed, bright);
            // RIFT passes false for step, which picks the taller, wider gate dimensions.
            case RIFT -> rift(consumer, pose, anchor, forward, age, seed, false, bright);
        }
    }

    private static void punch(VertexConsumer consumer, Matrix4f pose, Vec3 anchor,
            Vec3 forward, double age, int seed, boolean bright,
            double contactDistance, double contactAlpha) {
        // Travel grows at PUNCH_SPEED per age unit and is capped at PUNCH_DISTANCE. Any
        // non-negative contact distance replaces it, so the ring sits at that distance instead.
        double distance = Math.min(MengPoPowerRules.PUNCH_DISTANCE, age * MengPoPowerRules.PUNCH_SPEED);
        if (contactDistance >= 0.0D) {
            distance = contactDistance;
        }
        double radius = MengPoPowerRules.punchRadius(distance);
        // Fades in over 2 age units and out between 32 and 36. At age 1, smooth(0.5) = 0.5, so
        // life is 0.5. At age 34 life is 1 - smooth(0.5) = 0.5, and from 36 on it is 0.
        double life = smooth(age / 2.0D) * (1.0D - smooth((age - 32.0D) / 4.0D));
        float alpha = (float) (life * contactAlpha);
        Vec3 center = anchor.m_82549_(forward.m_82490_(distance));
        // right comes from tangent and up is derived from forward and right. They give the two
        // in-plane directions that needles and puffs sweep through with cos and sin.
        Vec3 right = tangent(forward);
        Vec3 up = forward.m_82537_(right).m_82541_();

        if (bright) {
            // The front ring is followed by two rings set back 1.8 and 4.0 along forward, each
            // smaller, thinner and fainter (alpha factors 0.72, 0.32, 0.18).
            torus(consumer, pose, center, forward, radius, 0.26D + radius * 0.075D,
                    age * 0.13D, WHITE, alpha * 0.72F, 96);
            torus(consumer, pose, center.m_82546_(forward.m_82490_(1.8D)), forward,
                    radius * 0.85D, 0.10D + radius * 0.04D, age * 0.09D + 2.0D,
                    WHITE, alpha * 0.32F, 80);
            torus(consumer, pose, center.m_82546_(forward.m_82490_(4.0D)), forward,
                    radius * 0.71D, 0.10D + radius * 0.025D, age * 0.07D + 4.0D,
                    WHITE, alpha * 0.18F, 64);

            // Needles trailing back from the front ring, narrowing and twisting slightly.
            for (int ray = 0; ray < 24; ray++) {
                // The 24 rays are spaced 15 degrees apart, with a rotation that depends on the
                // seed.
                double baseAngle = Math.PI * 2.0D * ray / 24.0D + seed * 0.017D;
                Vec3 previous = null;
                for (int sample = 0; sample < 8; sample++) {
                    // u runs from 0 to 1 over 8 samples. Along that run a ray twists 0.38 radians,
                    // narrows to 63% of the radius, trails back 7 to 10.6 units depending on ray %
                    // 4, and fades linearly to zero at its tail.
                    double u = sample / 7.0D;
                    double angle = baseAngle + u * 0.38D;
                    Vec3 side = right.m_82490_(Math.cos(angle)).m_82549_(up.m_82490_(Math.sin(angle)));
                    double spread = radius * (1.0D - 0.37D * u) + 0.10D * Math.sin(sample + age * 0.3D);
                    Vec3 point = center
                            .m_82546_(forward.m_82490_(u * (7.0D + (ray % 4) * 1.2D)))
                            .m_82549_(side.m_82490_(spread));
                    // The first sample only seeds previous, so each ray yields 7 segments.
                    if (previous != null) {
                        line(consumer, pose, previous, point, (float) (0.035D + radius * 0.009D),
                                WHITE, alpha * (float) (0.25D * (1.0D - u)));
                    }
                    previous = point;
                }
            }
        } else {
            // Non-glow pass: soft puffs around the contact wave.
            for (int panel = 0; panel < 14; panel++) {
                // The 14 puffs rotate slowly with age and sit at three stepped depths behind the
                // centre (1.4, 2.5, 3.6), just inside the ring radius.
                double angle = Math.PI * 2.0D * panel / 14.0D + age * 0.027D;
                Vec3 direction = right.m_82490_(Math.cos(angle)).m_82549_(up.m_82490_(Math.sin(angle)));
                Vec3 point = center
                        .m_82546_(forward.m_82490_(1.4D + (panel % 3) * 1.1D))
                        .m_82549_(direction.m_82490_(radius * 0.94D));
                puff(consumer, pose, point, 0.45D + radius * 0.16D, 1.20D,
                        age * 0.05D + panel, WHITE, alpha * 0.065F);
            }
        }
    }

    private static void domain(VertexConsumer consumer, Matrix4f pose, Vec3 anchor,
            double age, int seed, boolean suppression, boolean bright) {
        // The radius expands by 3 per age unit and reaches its cap of 96 at age 32.
        double radius = Math.min(96.0D, age * 3.0D);
        // Fades in over 3 age units and out between 38 and 65; for example, life is 0.5 at age
        // 51.5.
        double life = smooth(age / 3.0D) * (1.0D - smooth((age - 38.0D) / 27.0D));
        float alpha = (float) life;
        if (bright) {
            torus(consumer, pose, anchor.m_82520_(0, 0.22D, 0), UP, radius,
                    0.25D + radius * 0.013D, age * 0.06D, suppression ? GOLD : WHITE,
                    alpha * 0.38F, 128);
            if (suppression) {
                // Falling amber rings and chevrons show pressure descending.
                for (int plane = 0; plane < 3; plane++) {
                    // The three planes are each a third of a cycle apart and fall from height 18
                    // to 0 as phase goes from 0 to 1. sin(phase * pi) makes them invisible at the
                    // top and bottom and brightest midway.
                    double phase = (age * 0.075D + plane * 0.333D) % 1.0D;
                    double y = 18.0D * (1.0D - phase);
                    torus(consumer, pose, anchor.m_82520_(0, y, 0), UP,
                            radius * (0.91D + phase * 0.09D), 0.14D, age * 0.02D + plane,
                            GOLD, alpha * (float) (0.13D * Math.sin(phase * Math.PI)), 96);
                }
                // There are 56 chevrons. Each is a 2.2-long vertical stroke whose lower end
                // sprouts two short arms rising outward, placed on three radii (0.78, 0.865 and
                // 0.95 of the ring). The 0.618 step staggers their phases so they do not fall
                // together.
                for (int i = 0; i < 56; i++) {
                    double angle = Math.PI * 2.0D * i / 56.0D + seed * 0.015D;
                    double ringRadius = radius * (0.78D + (i % 3) * 0.085D);
                    double phase = (age * 0.13D + i * 0.618D) % 1.0D;
                    double y = 1.2D + (1.0D - phase) * 15.0D;
                    Vec3 top = anchor.m_82520_(Math.cos(angle) * ringRadius, y, Math.sin(angle) * ringRadius);
                    line(consumer, pose, top, top.m_82520_(0, -2.2D, 0), 0.065F, GOLD, alpha * 0.34F);
                    line(consumer, pose, top.m_82520_(0, -2.2D, 0), top.m_82520_(-0.35D, -1.6D, 0), 0.045F, GOLD, alpha * 0.24F);
                    line(consumer, pose, top.m_82520_(0, -2.2D, 0), top.m_82520_(0.35D, -1.6D, 0), 0.045F, GOLD, alpha * 0.24F);
                }
            } else {
                // Upheaval: a thick ground ring with slanted streaks just inside the expanding edge.
                torus(consumer, pose, anchor.m_82520_(0, 1.0D, 0), UP,
                        Math.max(0, radius - 2.0D), 1.15D, age * 0.1D, WHITE, alpha * 0.25F, 128);
                for (int i = 0; i < 48; i++) {
                    double angle = Math.PI * 2.0D * i / 48.0D + seed * 0.02D;
                    Vec3 flat = new Vec3(Math.cos(angle), 0, Math.sin(angle));
                    // bob ranges from 2.5 to 4.5 because sin squared lies in 0..1. Each streak
                    // drops from that height back to the anchor's level while moving 1.1 outward.
                    double bob = 2.5D + 2.0D * Math.sin(i * 2.13D + age * 0.2D) * Math.sin(i * 2.13D + age * 0.2D);
                    // Math.max keeps the placement radius non-negative while the domain is still
                    // smaller than the 3-unit inset.
                    Vec3 point = anchor.m_82549_(flat.m_82490_(Math.max(0, radius - 3.0D))).m_82520_(0, bob, 0);
                    line(consumer, pose, point, point.m_82549_(flat.m_82490_(1.1D)).m_82520_(0, -bob, 0), 0.08F, WHITE, alpha * 0.3F);
                }
            }
        } else {
            for (int i = 0; i < 40; i++) {
                double angle = Math.PI * 2.0D * i / 40.0D + seed * 0.009D;
                // The ternary binds looser than the sum, so suppression puffs sit flat at 0.25
                // while upheaval puffs bob between 0.8 and 1.8.
                double y = suppression ? 0.25D : 0.8D + 1.0D * Math.sin(i * 1.7D + age * 0.13D) * Math.sin(i * 1.7D + age * 0.13D);
                double ring = Math.max(0.0D, radius - 1.0D);
                Vec3 point = anchor.m_82520_(Math.cos(angle) * ring, y, Math.sin(angle) * ring);
                puff(consumer, pose, point, 1.4D + radius * 0.018D,
                        suppression ? 0.43D : 1.20D, i * 0.43D + age * 0.01D, EARTH,
                        alpha * (suppression ? 0.065F : 0.11F));
            }
        }
    }

    private static void landing(VertexConsumer consumer, Matrix4f pose, Vec3 anchor, double age, int seed, boolean bright) {
        // Starts fully opaque and fades to zero by age 24. Meanwhile the radius grows 2.2 per age
        // unit up to 22, reached at age 10.
        float alpha = (float) (1.0D - smooth(age / 24.0D));
        double radius = Math.min(22.0D, age * 2.2D);
        if (bright) {
            torus(consumer, pose, anchor.m_82520_(0, 0.4D, 0), UP, radius,
                    0.25D + radius * 0.05D, age * 0.13D, WHITE, alpha * 0.7F, 96);
            torus(consumer, pose, anchor.m_82520_(0, 0.7D, 0), UP, radius * 0.65D,
                    0.2D + radius * 0.025D, age * 0.2D, WHITE, alpha * 0.25F, 80);
        } else {
            for (int i = 0; i < 20; i++) {
                double angle = Math.PI * 2.0D * i / 20.0D + seed * 0.021D;
                // Puffs grow 0.08 per age unit and are flattened to 0.7 vertically.
                puff(consumer, pose, anchor.m_82520_(Math.cos(angle) * radius, 0.4D, Math.sin(angle) * radius),
                        0.8D + age * 0.08D, 0.70D, i, EARTH, alpha * 0.15F);
            }
        }
    }

    /**
     * A flat vertical gate that opens, stays, then closes again.
     */
    private static void rift(VertexConsumer consumer, Matrix4f pose, Vec3 anchor, Vec3 forward,
            double age, int seed, boolean step, boolean bright) {
        // open rises from 0 to 1 over the first 5 age units and falls back between 22 and 36. Only
        // the width scales with open, so the gate opens from and closes to a vertical sliver, and
        // nothing is drawn once open reaches 0.
        double open = smooth(age / 5.0D) * (1.0D - smooth((age - 22.0D) / 14.0D));
        if (open <= 0) {
            return;
        }
        Vec3 normal = new Vec3(forward.f_82479_, 0, forward.f_82481_).m_82541_();
        // Falls back to a fixed (0, 0, 1) normal when flattening forward leaves too small a value,
        // as for a forward that points straight up.
        if (normal.m_82556_() < 0.5D) {
            normal = new Vec3(0, 0, 1);
        }
        Vec3 horizontal = normal.m_82537_(new Vec3(0, 1, 0)).m_82541_();
        Vec3 center = anchor.m_82520_(0, step ? 1.02D : 1.45D, 0);
        double height = step ? 1.12D : 1.72D;
        double width = (step ? 0.40D : 0.80D) * open;
        // The outline is sampled at 32 angles. Each pair of neighbouring samples gives one edge
        // segment or one wedge of fill.
        int sides = 32;
        for (int side = 0; side < sides; side++) {
            double a1 = Math.PI * 2.0D * side / sides;
            double a2 = Math.PI * 2.0D * (side + 1) / sides;
            Vec3 b1 = edge(center, horizontal, height, width, a1, seed);
            Vec3 b2 = edge(center, horizontal, height, width, a2, seed);
            if (bright) {
                // The glow pass draws a core line whose width varies from 0.045 to 0.09 by side,
                // plus a wide faint halo. Every fourth side also sprouts a hook and a tip, bent
                // left or right according to side % 3.
                line(consumer, pose, b1, b2, (float) (0.045D + 0.045D * Math.sin(side * 1.7D) * Math.sin(side * 1.7D)),
                        GOLD, (float) (open * 0.82D));
                line(consumer, pose, b1, b2, 0.20F, GOLD, (float) (open * 0.08D));
                if (side % 4 == 0) {
                    Vec3 outward = b1.m_82546_(center).m_82541_();
                    Vec3 hook = b1.m_82549_(outward.m_82490_(0.38D + 0.22D * Math.sin(side + seed)))
                            .m_82549_(normal.m_82490_(0.12D));
                    Vec3 tip = hook
                            .m_82549_(horizontal.m_82490_((side % 3 == 0 ? 1 : -1) * 0.28D))
                            .m_82549_(outward.m_82490_(0.26D));
                    line(consumer, pose, b1, hook, 0.035F, GOLD, (float) (open * 0.43D));
                    line(consumer, pose, hook, tip, 0.017F, GOLD, (float) (open * 0.18D));
                }
                // The glow pass emits only lines; the fills below belong to the non-glow pass.
                continue;
            }
            float[] dark = {0.012F, 0.012F, 0.019F, (float) (open * 0.99D)};
            float[] rim = {0.022F, 0.018F, 0.026F, (float) (open * 0.99D)};
            // Each wedge spans the centre and two edge points. The centre is passed twice, so the
            // quad collapses into a triangle.
            NatalSwordGlow.quad(consumer, pose,
                    center, dark,
                    b1, rim,
                    b2, rim,
                    center, dark);
            // Shallow inset wall strip along the edge of the opening.
            Vec3 groundGlow = normal.m_82490_(0.25D);
            float[] light = {0.13F, 0.075F, 0.027F, (float) (open * 0.80D)};
            // The strip's inner edge is each edge point pulled 12% toward the centre and pushed
            // 0.25 along the normal. Its colour goes from dim amber at the rim to the dark fill.
            NatalSwordGlow.quad(consumer, pose,
                    b1, light,
                    b1.m_82549_(groundGlow).m_82546_(b1.m_82546_(center).m_82490_(0.12D)), dark,
                    b2.m_82549_(groundGlow).m_82546_(b2.m_82546_(center).m_82490_(0.12D)), dark,
                    b2, light);
        }
    }

    /** Point on the jagged outline of the rift. */
    private static Vec3 edge(Vec3 center, Vec3 horizontal, double height, double width, double angle, int seed) {
        // zig scales the half-width between about 0.55 and 1.45, using 7-fold and 13-fold ripples
        // shifted by the seed.
        double zig = 1.0D
                + 0.29D * Math.sin(angle * 7.0D + seed * 0.7D)
                + 0.16D * Math.sin(angle * 13.0D + seed);
        // sin(angle) gives the sideways offset and cos(angle) the vertical one, so angle 0 is the
        // top point at centre plus height and pi is the bottom. The abs(sin) factor fattens the
        // sides compared with a plain ellipse.
        double sideOffset = Math.sin(angle) * (0.55D + 0.45D * Math.abs(Math.sin(angle))) * zig;
        double vertical = Math.cos(angle);
        // Second jag that varies along the height.
        sideOffset += 0.23D * Math.sin(vertical * 5.0D + seed * 0.3D) * (1.0D - Math.abs(vertical));
        return center.m_82549_(horizontal.m_82490_(sideOffset * width)).m_82520_(0, vertical * height, 0);
    }

    private static void step(VertexConsumer consumer, Matrix4f pose, Vec3 anchor,
            Vec3 forward, double age, int seed, boolean bright) {
        // Both fade terms are measured from age 0, so they overlap. At age 1 alpha is 0.5 * (1 -
        // smooth(1/23)), about 0.497.
        float alpha = (float) (smooth(age / 2.0D) * (1.0D - smooth(age / 23.0D)));
        // The radius starts at 0.35 and grows 0.12 per age unit, stopping at 2.27 from age 16 on.
        double radius = 0.35D + Math.min(age, 16.0D) * 0.12D;
        Vec3 flat = new Vec3(forward.f_82479_, 0, forward.f_82481_).m_82541_();
        if (bright) {
            torus(consumer, pose, anchor.m_82520_(0, 0.12D, 0), UP, radius, 0.055D,
                    age * 0.20D, GOLD, alpha * 0.40F, 64);
            for (int i = 0; i < 13; i++) {
                double angle = Math.PI * 2.0D * i / 13.0D + seed * 0.03D;
                Vec3 foot = anchor.m_82520_(Math.cos(angle) * radius, 0.14D, Math.sin(angle) * radius);
                // Each burst leans 0.8 along the flattened forward and rises 0.15 + (i * 7 % 9) *
                // 0.11. That spreads heights from 0.15 to 1.03 in a scattered order.
                Vec3 burst = foot.m_82549_(flat.m_82490_(0.8D)).m_82520_(0, 0.15D + (i * 7 % 9) * 0.11D, 0);
                line(consumer, pose, foot, burst, 0.035F, GOLD, alpha * 0.60F);
            }
        } else {
            for (int i = 0; i < 8; i++) {
                // Eight puffs sit at 45-degree steps, with no seed offset.
                double angle = Math.PI * i / 4.0D;
                Vec3 point = anchor.m_82520_(Math.cos(angle) * radius, 0.18D, Math.sin(angle) * radius);
                puff(consumer, pose, point, 0.45D + age * 0.012D, 0.48D, i, EARTH, alpha * 0.18F);
            }
        }
    }

    private static void torus(VertexConsumer consumer, Matrix4f pose, Vec3 center, Vec3 axis,
            double majorRadius, double tubeRadius, double phase, float[] color, float alpha, int ringSegments) {
        // Rings that are too small or too faint are skipped. This covers the clamped-zero radius
        // in domain and the zero alpha before a fade-in.
        if (majorRadius < 0.02D || alpha <= 0.001F) {
            return;
        }
        Vec3 right = tangent(axis);
        Vec3 up = axis.m_82537_(right).m_82541_();
        // Each ring segment is split into 6 tube slices, so one call emits ringSegments * 6 quads,
        // for example 768 for 128 segments.
        int tubeSegments = 6;
        for (int ring = 0; ring < ringSegments; ring++) {
            for (int tube = 0; tube < tubeSegments; tube++) {
                double a0 = Math.PI * 2.0D * ring / ringSegments;
                double a1 = Math.PI * 2.0D * (ring + 1) / ringSegments;
                double t0 = Math.PI * 2.0D * tube / tubeSegments;
                double t1 = Math.PI * 2.0D * (tube + 1) / tubeSegments;
                // The outer side of the tube is drawn brighter than the inner side.
                float a = alpha * (float) (0.42D + 0.58D * Math.max(0.0D, Math.cos((t0 + t1) * 0.5D)));
                float[] mapped = {color[0], color[1], color[2], a};
                NatalSwordGlow.quad(consumer, pose,
                        torusPoint(center, right, up, axis, majorRadius, tubeRadius, a0, t0, phase), mapped,
                        torusPoint(center, right, up, axis, majorRadius, tubeRadius, a1, t0, phase), mapped,
                        torusPoint(center, right, up, axis, majorRadius, tubeRadius, a1, t1, phase), mapped,
                        torusPoint(center, right, up, axis, majorRadius, tubeRadius, a0, t1, phase), mapped);
            }
        }
    }

    private static Vec3 torusPoint(Vec3 center, Vec3 right, Vec3 up, Vec3 axis,
            double majorRadius, double tubeRadius, double major, double minor, double phase) {
        // irregular varies the major radius by at most 3.7%, using 7-fold and 11-fold ripples that
        // drift with phase.
        double irregular = 1.0D + 0.023D * Math.sin(major * 7.0D + phase)
                + 0.014D * Math.sin(major * 11.0D - phase * 1.4D);
        // cos(minor) moves the point in and out within the ring plane, and sin(minor) moves it
        // along the axis, tracing the tube's circular cross-section.
        double radius = majorRadius * irregular + tubeRadius * Math.cos(minor);
        return center
                .m_82549_(right.m_82490_(Math.cos(major) * radius))
                .m_82549_(up.m_82490_(Math.sin(major) * radius))
                .m_82549_(axis.m_82490_(tubeRadius * Math.sin(minor)));
    }

    public static void puff(VertexConsumer consumer, Matrix4f pose, Vec3 center, double radius,
            double verticalStretch, double angle, float[] color, float alpha) {
        // The disc is laid out across center's own direction, so it faces the origin of whatever
        // space center is given in. A center at or extremely near that origin falls back to (0, 0,
        // 1).
        Vec3 towardEyes = center.m_82556_() > 1.0E-8D ? center.m_82541_() : new Vec3(0, 0, 1);
        Vec3 right = tangent(towardEyes);
        Vec3 up = towardEyes.m_82537_(right).m_82541_();
        int rings = 3;
        int segments = 16;
        for (int ring = 0; ring < rings; ring++) {
            for (int segment = 0; segment < segments; segment++) {
                double radialInner = ring / (double) rings;
                double radialOuter = (ring + 1) / (double) rings;
                double a0 = Math.PI * 2.0D * segment / segments;
                double a1 = Math.PI * 2.0D * (segment + 1) / segments;
                // Alpha falls off as (1 - r^2)^2 across three rings: 1.0 at the centre, about 0.79
                // at r = 1/3, 0.31 at 2/3 and 0 at the rim.
                float[] inner = {color[0], color[1], color[2], alpha * (float) Math.pow(1.0D - radialInner * radialInner, 2.0D)};
                float[] outer = {color[0], color[1], color[2], alpha * (float) Math.pow(1.0D - radialOuter * radialOuter, 2.0D)};
                // verticalStretch scales only the up component, which turns the circle into an
                // ellipse; angle rotates the segment pattern.
                Vec3 d0 = right.m_82490_(Math.cos(a0 + angle)).m_82549_(up.m_82490_(Math.sin(a0 + angle) * verticalStretch));
                Vec3 d1 = right.m_82490_(Math.cos(a1 + angle)).m_82549_(up.m_82490_(Math.sin(a1 + angle) * verticalStretch));
                NatalSwordGlow.quad(consumer, pose,
                        center.m_82549_(d0.m_82490_(radius * radialInner)), inner,
                        center.m_82549_(d0.m_82490_(radius * radialOuter)), outer,
                        center.m_82549_(d1.m_82490_(radius * radialOuter)), outer,
                        center.m_82549_(d1.m_82490_(radius * radialInner)), inner);
            }
        }
    }

    private static void line(VertexConsumer consumer, Matrix4f pose, Vec3 start, Vec3 end,
            float width, float[] color, float alpha) {
        float[] mapped = {color[0], color[1], color[2], alpha};
        NatalSwordGlow.line(consumer, pose, start, end, width, mapped, mapped);
    }

    public static Vec3 tangent(Vec3 vector) {
        // The helper is UP unless the f_82480_ component has magnitude 0.9 or more, in which case
        // it is (1, 0, 0). This keeps the helper far from parallel to a unit-length input.
        Vec3 helper = Math.abs(vector.f_82480_) < 0.9D ? UP : new Vec3(1, 0, 0);
        return vector.m_82537_(helper).m_82541_();
    }

    public static double smooth(double value) {
        // Clamps to 0..1 and applies 3t^2 - 2t^3. The result is 0 at or below 0, 1 at or above 1,
        // 0.5 at 0.5, with zero slope at both ends.
        double clamped = Mth.m_14008_(value, 0.0D, 1.0D);
        return clamped * clamped * (3.0D - 2.0D * clamped);
    }
}
