/*
 * Draws one lightning hop between two world points as geometry pushed into a caller's vertex
 * consumer. renderSegment turns the hop's age into timing values, builds a seeded 25-point curve,
 * then draws three things: a faint full-length guide, a lit section whose head and tail slide
 * along the curve, and an endpoint impact that starts once the head arrives. Every shape becomes
 * ribbon quads, flat ground strips or triangle-fan discs, all written by emitVertex. emitVertex
 * subtracts the shared static camera offset, so setFrameCameraOffset must be given the current
 * frame's offset before segments are drawn. Shapes come only from integer hashes of the seed and
 * hop index, so equal inputs redraw the same bolt every frame.
 */
package com.teldavo.cultivation.client;

import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix3f;
import org.joml.Matrix4f;

/**
 * Forward-travelling lightning arcs. Each segment draws a lit section moving along the curve, a
 * faint guide curve and an impact at the endpoint.
 */
final class StormRiftVisualRenderer {
    static final RenderType RENDER_TYPE = RenderType.m_234338_(
            ResourceLocation.fromNamespaceAndPath("minecraft", "textures/misc/white.png"));

    /**
     * Ticks the head takes to reach the endpoint; the impact clock starts here.
     */
    static final float TRAVEL_TICKS = 3.0F;
    /**
     * Total lifetime in ticks; by this age the tail has reached the endpoint and the bolt has
     * fully dissolved.
     */
    static final float DURATION_TICKS = 8.0F;

    /**
     * The curve has this many spans, so buildCurve returns CURVE_SAMPLES + 1 points.
     */
    private static final int CURVE_SAMPLES = 24;
    /**
     * Shared by every vertex this class emits; a null argument falls back to the zero vector.
     */
    private static Vec3 frameCameraOffset = Vec3.f_82478_;

    static void setFrameCameraOffset(Vec3 offset) {
        frameCameraOffset = offset == null ? Vec3.f_82478_ : offset;
    }

    private StormRiftVisualRenderer() {
    }

    static void renderSegment(
            VertexConsumer consumer,
            Matrix4f matrix,
            Matrix3f normal,
            Minecraft minecraft,
            Vec3 start,
            Vec3 endpoint,
            int hopIndex,
            int visualSeed,
            int coreRgb,
            int glowRgb,
            boolean barrierContact,
            Vec3 cameraRight,
            Vec3 cameraUp,
            float age) {
        // Hops with zero length or longer than 21 blocks draw nothing at all, including no impact.
        Vec3 delta = endpoint.m_82546_(start);
        double length = delta.m_82553_();
        if (length < 0.0001 || length > 21.0) {
            return;
        }

        CurveTiming timing = curveTiming(age, visualSeed, hopIndex);
        Vec3[] points = buildCurve(start, endpoint, visualSeed, hopIndex);

        renderGuideCurve(consumer, matrix, normal, points, timing.guideEnergy(), coreRgb, glowRgb);
        renderMovingCurve(
                consumer,
                matrix,
                normal,
                points,
                timing.tail(),
                timing.head(),
                timing.energy(),
                coreRgb,
                glowRgb);
        // The impact gets its own clock that is negative until the head arrives, so it stays
        // hidden during travel.
        renderEndpointImpact(
                consumer,
                matrix,
                normal,
                minecraft,
                endpoint,
                visualSeed,
                coreRgb,
                glowRgb,
                barrierContact,
                cameraRight,
                cameraUp,
                age - TRAVEL_TICKS);
    }

    /**
     * Head and tail are fractions of the curve from 0 to 1. At age 1.5 the head is smooth(0.5) =
     * 0.5 and the tail is max(0, 0.5 - 0.56) = 0. From age 3 the tail is eased from 0.56 to 1 over
     * the last five ticks, and dissolve falls from 1 to 0 over the same span. At age 5.5,
     * postImpact is 0.5, so the tail is 0.78 and dissolve is 0.5.
     */
    private static CurveTiming curveTiming(float age, int visualSeed, int hopIndex) {
        float head = age < TRAVEL_TICKS ? smooth(age / TRAVEL_TICKS) : 1.0F;
        float tailAtImpact = 0.56F;
        float postImpact = Mth.m_14036_(
                (age - TRAVEL_TICKS) / (DURATION_TICKS - TRAVEL_TICKS), 0.0F, 1.0F);
        float tail = age < TRAVEL_TICKS
                ? Math.max(0.0F, head - tailAtImpact)
                : Mth.m_14179_(smooth(postImpact), tailAtImpact, 1.0F);

        float dissolve = age < TRAVEL_TICKS ? 1.0F : 1.0F - smooth(postImpact);
        // The squared cosine lies between 0 and 1, so flicker stays in 0.72 to 1.0. Its rate
        // varies per seed.
        float flickerPhase = age * (2.7F + hash01(visualSeed ^ 0x25f47d31));
        float flicker = 0.72F + 0.28F
                * Mth.m_14089_(flickerPhase * 3.1415927F)
                * Mth.m_14089_(flickerPhase * 3.1415927F);
        // Each later hop is 9% dimmer: hop 0 gives 1.0 and hop 2 gives 0.82.
        float hopEnergy = 1.0F - hopIndex * 0.09F;
        // The guide uses only 28% of the flicker, so it varies less than the moving section.
        return new CurveTiming(
                head,
                tail,
                dissolve * flicker * hopEnergy,
                dissolve * (0.72F + flicker * 0.28F) * hopEnergy);
    }

    /**
     * A cubic Bezier whose two control points sit at 30% and 69% of the chord. They are pushed to
     * opposite sides, the second by 72% of the first, which gives an S-shaped bend, and both are
     * raised along the lift axis.
     */
    private static Vec3[] buildCurve(Vec3 start, Vec3 end, int seed, int hopIndex) {
        Vec3 delta = end.m_82546_(start);
        double length = delta.m_82553_();
        Vec3 direction = delta.m_82490_(1.0 / Math.max(length, 1.0e-6));
        ArcAxes axes = arcAxes(direction);
        double sideSign = signedHash(seed ^ 0x4f1bbcdd) < 0.0F ? -1.0 : 1.0;
        // The side offset scales with length, clamped to 0.24 to 1.12. For example, length 10
        // gives 1.05, then a seeded factor of 0.82 to 1.07 is applied.
        double sideAmplitude = Mth.m_14036_((float) (length * 0.105), 0.24F, 1.12F)
                * (0.82 + hash01(seed ^ 0x632be5ab) * 0.25);
        // The lift is clamped to 0.18 to 0.78, so length 10 gives 0.65 before its seeded factor of
        // 0.86 to 1.08.
        double lift = Mth.m_14036_((float) (length * 0.065), 0.18F, 0.78F)
                * (0.86 + hash01(seed ^ 0x51d7348d) * 0.22);
        // Each later hop bends 8% less to the side.
        double hopTightening = 1.0 - hopIndex * 0.08;

        Vec3 controlOne = start.m_82549_(delta.m_82490_(0.30))
                .m_82549_(axes.side().m_82490_(sideAmplitude * sideSign * hopTightening))
                .m_82549_(axes.lift().m_82490_(lift * 0.82));
        Vec3 controlTwo = start.m_82549_(delta.m_82490_(0.69))
                .m_82549_(axes.side().m_82490_(-sideAmplitude * sideSign * 0.72 * hopTightening))
                .m_82549_(axes.lift().m_82490_(lift));
        return sampleCurve(start, controlOne, controlTwo, end, axes, length, seed);
    }

    /**
     * Subtracting the direction times its y component removes the part of world up that lies along
     * the direction, which leaves a lift axis at right angles to the chord. A nearly vertical
     * chord leaves almost nothing, so perpendicular is used instead. The side axis is the cross
     * product of direction and lift.
     */
    private static ArcAxes arcAxes(Vec3 direction) {
        Vec3 liftAxis = new Vec3(0.0, 1.0, 0.0).m_82546_(direction.m_82490_(direction.f_82480_));
        liftAxis = liftAxis.m_82556_() < 1.0e-8
                ? perpendicular(direction)
                : liftAxis.m_82541_();
        Vec3 sideAxis = direction.m_82537_(liftAxis);
        sideAxis = sideAxis.m_82556_() < 1.0e-8
                ? perpendicular(direction)
                : sideAxis.m_82541_();
        return new ArcAxes(liftAxis, sideAxis);
    }

    /**
     * The first and last points are the exact Bezier ends. Interior points get seeded jitter
     * scaled by sin(pi t), which is zero at both ends and largest at mid-curve, so the bolt stays
     * anchored. The jitter amplitude is length times 0.014, clamped to 0.025 to 0.12; length 5
     * gives 0.07. Lift jitter is 58% of side jitter.
     */
    private static Vec3[] sampleCurve(
            Vec3 start,
            Vec3 controlOne,
            Vec3 controlTwo,
            Vec3 end,
            ArcAxes axes,
            double length,
            int seed) {
        Vec3[] points = new Vec3[CURVE_SAMPLES + 1];
        double jitterAmplitude = Mth.m_14036_((float) (length * 0.014), 0.025F, 0.12F);
        for (int sample = 0; sample <= CURVE_SAMPLES; sample++) {
            double t = sample / (double) CURVE_SAMPLES;
            Vec3 point = cubicBezier(start, controlOne, controlTwo, end, t);
            if (sample > 0 && sample < CURVE_SAMPLES) {
                double envelope = Math.sin(Math.PI * t);
                double sideJitter = signedHash(seed + sample * 0x3c6ef35f)
                        * jitterAmplitude
                        * envelope;
                double liftJitter = signedHash(seed + sample * 0x1f123bb5)
                        * jitterAmplitude
                        * 0.58
                        * envelope;
                point = point.m_82549_(axes.side().m_82490_(sideJitter))
                        .m_82549_(axes.lift().m_82490_(liftJitter));
            }
            points[sample] = point;
        }
        return points;
    }

    /**
     * Draws only the part of the curve between tail and head. Spans outside that range are
     * skipped, and spans that cross it are cut to it.
     */
    private static void renderMovingCurve(
            VertexConsumer consumer,
            Matrix4f matrix,
            Matrix3f normal,
            Vec3[] points,
            float tail,
            float head,
            float energy,
            int coreRgb,
            int glowRgb) {
        if (energy <= 0.004F || head <= tail) {
            return;
        }

        // The floor keeps the division below finite, although the early return already ensures
        // head is greater than tail.
        float visibleSpan = Math.max(0.001F, head - tail);
        for (int sample = 0; sample < CURVE_SAMPLES; sample++) {
            float t0 = sample / (float) CURVE_SAMPLES;
            float t1 = (sample + 1) / (float) CURVE_SAMPLES;
            float visibleStart = Math.max(t0, tail);
            float visibleEnd = Math.min(t1, head);
            if (visibleEnd <= visibleStart) {
                continue;
            }

            // Converts the clipped range to fractions within the span. For example, with head 0.6,
            // span 14 covers 0.5833 to 0.625, so localEnd is (0.6 - 0.5833) / 0.0417 = 0.4.
            float localStart = (visibleStart - t0) / (t1 - t0);
            float localEnd = (visibleEnd - t0) / (t1 - t0);
            Vec3 segmentStart = lerp(points[sample], points[sample + 1], localStart);
            Vec3 segmentEnd = lerp(points[sample], points[sample + 1], localEnd);
            // Measures position from the tail (0) to the head (1), so brightness rises from 22% at
            // the tail to full at the leading front.
            float alongFront = Mth.m_14036_(((visibleStart + visibleEnd) * 0.5F - tail) / visibleSpan,
                    0.0F,
                    1.0F);
            float localEnergy = energy * (0.22F + 0.78F * smooth(alongFront));

            // A wide, faint glow ribbon is drawn first, then a thin, bright core over the same
            // span.
            emitRibbonCross(
                    consumer,
                    matrix,
                    normal,
                    segmentStart,
                    segmentEnd,
                    0.088F,
                    glowRgb,
                    alpha(localEnergy * 0.42F));
            emitRibbonCross(
                    consumer,
                    matrix,
                    normal,
                    segmentStart,
                    segmentEnd,
                    0.024F,
                    coreRgb,
                    alpha(localEnergy * 0.96F));
        }
    }

    /**
     * Draws the whole curve in every frame at low alpha, so the path shows behind the travelling
     * section until dissolve reaches zero.
     */
    private static void renderGuideCurve(
            VertexConsumer consumer,
            Matrix4f matrix,
            Matrix3f normal,
            Vec3[] points,
            float energy,
            int coreRgb,
            int glowRgb) {
        if (energy <= 0.004F) {
            return;
        }
        for (int sample = 0; sample < CURVE_SAMPLES; sample++) {
            emitRibbonCross(
                    consumer,
                    matrix,
                    normal,
                    points[sample],
                    points[sample + 1],
                    0.046F,
                    glowRgb,
                    alpha(energy * 0.12F));
            emitRibbonCross(
                    consumer,
                    matrix,
                    normal,
                    points[sample],
                    points[sample + 1],
                    0.012F,
                    coreRgb,
                    alpha(energy * 0.34F));
        }
    }

    /**
     * Sizes and fades a pulse from impactAge, then draws a glow disc, its brighter core, and a
     * spark burst. A scorch pattern is added on the ground below, but only without barrier contact
     * and only when the client level and player both exist.
     */
    private static void renderEndpointImpact(
            VertexConsumer consumer,
            Matrix4f matrix,
            Matrix3f normal,
            Minecraft minecraft,
            Vec3 endpoint,
            int visualSeed,
            int coreRgb,
            int glowRgb,
            boolean barrierContact,
            Vec3 cameraRight,
            Vec3 cameraUp,
            float impactAge) {
        // The pulse fades fully 3.3 ticks after impact and grows to full radius 1.15 ticks after it.
        float pulseFade = 1.0F - smooth(impactAge / 3.3F);
        if (impactAge < 0.0F || pulseFade <= 0.004F) {
            return;
        }

        float pulseProgress = smooth(impactAge / 1.15F);
        // A barrier hit starts larger but grows less: 0.18 to 0.42 against 0.15 to 0.45 for a
        // plain hit.
        float radius = (barrierContact ? 0.18F : 0.15F)
                + pulseProgress * (barrierContact ? 0.24F : 0.30F);
        emitGlowDisc(
                consumer,
                matrix,
                normal,
                endpoint,
                cameraRight,
                cameraUp,
                radius,
                glowRgb,
                alpha(pulseFade * 0.46F));
        emitGlowDisc(
                consumer,
                matrix,
                normal,
                endpoint,
                cameraRight,
                cameraUp,
                radius * 0.34F,
                coreRgb,
                alpha(pulseFade * 0.94F));
        // The seed is XORed so the spark directions do not follow the same hash sequence as the
        // curve jitter.
        renderSparkBurst(
                consumer,
                matrix,
                normal,
                endpoint,
                visualSeed ^ 0x6d2b79f5,
                barrierContact ? 5 : 4,
                radius * (barrierContact ? 0.88F : 1.06F),
                pulseFade,
                coreRgb,
                glowRgb);

        if (!barrierContact && minecraft.f_91073_ != null && minecraft.f_91074_ != null) {
            Vec3 traceCenter = resolveGroundTraceCenter(
                    minecraft.f_91073_, minecraft.f_91074_, endpoint);
            if (traceCenter != null) {
                renderGroundTrace(
                        consumer,
                        matrix,
                        normal,
                        traceCenter,
                        visualSeed,
                        pulseProgress,
                        pulseFade,
                        coreRgb,
                        glowRgb);
            }
        }
    }

    /**
     * Draws five bent branches spread around a full turn. Each branch angle is moved forward by up
     * to 0.62 of its sector, so the spokes look uneven but do not pile up. Branch reach is 0.55 to
     * 1.27 blocks times progress, so the pattern grows with the pulse. Each branch bends at 48% of
     * its reach through small tangential offsets.
     */
    private static void renderGroundTrace(
            VertexConsumer consumer,
            Matrix4f matrix,
            Matrix3f normal,
            Vec3 center,
            int seed,
            float progress,
            float fade,
            int coreRgb,
            int glowRgb) {
        int branches = 5;
        for (int branch = 0; branch < branches; branch++) {
            int branchSeed = seed + branch * 0x45d9f3b;
            float angle = (branch + hash01(branchSeed) * 0.62F)
                    * 6.2831855F
                    / branches;
            float radius = (0.55F + hash01(branchSeed ^ 0x71e3a41d) * 0.72F) * progress;
            // The radial and tangent vectors both have zero y, so the pattern lies flat on the hit
            // surface.
            Vec3 radial = new Vec3(Mth.m_14089_(angle), 0.0, Mth.m_14031_(angle));
            Vec3 tangent = new Vec3(-radial.f_82481_, 0.0, radial.f_82479_);
            Vec3 midpoint = center.m_82549_(radial.m_82490_(radius * 0.48F))
                    .m_82549_(tangent.m_82490_(signedHash(branchSeed ^ 0x27d4eb2d) * 0.12));
            Vec3 end = center.m_82549_(radial.m_82490_(radius))
                    .m_82549_(tangent.m_82490_(signedHash(branchSeed ^ 0x165667b1) * 0.16));
            float branchFade = fade * (0.72F + hash01(branchSeed + 11) * 0.28F);
            renderTraceBranch(
                    consumer,
                    matrix,
                    normal,
                    center,
                    midpoint,
                    end,
                    branchFade,
                    coreRgb,
                    glowRgb);
        }
    }

    /**
     * Both halves get a wide glow strip first and a thin core strip on top. The outer half is
     * narrower and slightly fainter.
     */
    private static void renderTraceBranch(
            VertexConsumer consumer,
            Matrix4f matrix,
            Matrix3f normal,
            Vec3 center,
            Vec3 midpoint,
            Vec3 end,
            float fade,
            int coreRgb,
            int glowRgb) {
        emitFlatStrip(
                consumer,
                matrix,
                normal,
                center,
                midpoint,
                0.035F,
                glowRgb,
                alpha(fade * 0.34F));
        emitFlatStrip(
                consumer,
                matrix,
                normal,
                midpoint,
                end,
                0.027F,
                glowRgb,
                alpha(fade * 0.30F));
        emitFlatStrip(
                consumer,
                matrix,
                normal,
                center,
                midpoint,
                0.010F,
                coreRgb,
                alpha(fade * 0.86F));
        emitFlatStrip(
                consumer,
                matrix,
                normal,
                midpoint,
                end,
                0.008F,
                coreRgb,
                alpha(fade * 0.76F));
    }

    /**
     * Ray length is 54% to 112% of the radius, so the tips end at different distances.
     */
    private static void renderSparkBurst(
            VertexConsumer consumer,
            Matrix4f matrix,
            Matrix3f normal,
            Vec3 center,
            int seed,
            int rays,
            float radius,
            float energy,
            int coreRgb,
            int glowRgb) {
        for (int ray = 0; ray < rays; ray++) {
            int raySeed = seed + ray * 0x4f1bbcdd;
            Vec3 direction = directionFromSeed(raySeed);
            float length = radius * (0.54F + hash01(raySeed + 31) * 0.58F);
            Vec3 end = center.m_82549_(direction.m_82490_(length));
            emitRibbonCross(
                    consumer,
                    matrix,
                    normal,
                    center,
                    end,
                    0.032F,
                    glowRgb,
                    alpha(energy * 0.37F));
            emitRibbonCross(
                    consumer,
                    matrix,
                    normal,
                    center,
                    end,
                    0.010F,
                    coreRgb,
                    alpha(energy * 0.88F));
        }
    }

    /**
     * Two quads cross at right angles along the same line, so the ribbon keeps some width from any
     * view angle. The second quad is 72% as wide and 78% as opaque; alpha 200 becomes round(200 /
     * 255 * 0.78 * 255) = 156.
     */
    private static void emitRibbonCross(
            VertexConsumer consumer,
            Matrix4f matrix,
            Matrix3f normal,
            Vec3 start,
            Vec3 end,
            float halfWidth,
            int color,
            int alpha) {
        // Zero alpha, zero width or a zero-length segment produces no vertices.
        if (alpha <= 0 || halfWidth <= 0.0F) {
            return;
        }

        Vec3 delta = end.m_82546_(start);
        if (delta.m_82556_() < 1.0e-8) {
            return;
        }
        Vec3 direction = delta.m_82541_();
        Vec3 side = perpendicular(direction).m_82490_(halfWidth);
        Vec3 secondSide = direction.m_82537_(side.m_82541_());
        if (secondSide.m_82556_() < 1.0e-8) {
            return;
        }
        secondSide = secondSide.m_82541_().m_82490_(halfWidth * 0.72F);

        emitQuad(
                consumer,
                matrix,
                normal,
                start.m_82549_(side),
                end.m_82549_(side),
                end.m_82546_(side),
                start.m_82546_(side),
                color,
                alpha);
        emitQuad(
                consumer,
                matrix,
                normal,
                start.m_82549_(secondSide),
                end.m_82549_(secondSide),
                end.m_82546_(secondSide),
                start.m_82546_(secondSide),
                color,
                alpha(alpha / 255.0F * 0.78F));
    }

    /**
     * The side vector is the segment turned 90 degrees about the vertical axis in the XZ plane, so
     * the strip lies flat. A purely vertical segment has no horizontal extent and is skipped.
     */
    private static void emitFlatStrip(
            VertexConsumer consumer,
            Matrix4f matrix,
            Matrix3f normal,
            Vec3 start,
            Vec3 end,
            float halfWidth,
            int color,
            int alpha) {
        if (alpha <= 0 || halfWidth <= 0.0F) {
            return;
        }
        Vec3 delta = end.m_82546_(start);
        Vec3 side = new Vec3(-delta.f_82481_, 0.0, delta.f_82479_);
        if (side.m_82556_() < 1.0e-8) {
            return;
        }
        side = side.m_82541_().m_82490_(halfWidth);
        emitQuad(
                consumer,
                matrix,
                normal,
                start.m_82549_(side),
                end.m_82549_(side),
                end.m_82546_(side),
                start.m_82546_(side),
                color,
                alpha);
    }

    /**
     * A 14-triangle fan in the camera's right and up plane. The centre vertex carries the alpha
     * and the rim vertices carry zero, so the disc fades out toward its edge.
     */
    private static void emitGlowDisc(
            VertexConsumer consumer,
            Matrix4f matrix,
            Matrix3f normal,
            Vec3 center,
            Vec3 right,
            Vec3 up,
            float radius,
            int color,
            int centerAlpha) {
        if (centerAlpha <= 0 || radius <= 0.0F) {
            return;
        }
        int segments = 14;
        for (int segment = 0; segment < segments; segment++) {
            float angle0 = segment * 6.2831855F / segments;
            float angle1 = (segment + 1) * 6.2831855F / segments;
            Vec3 startPoint = center.m_82549_(right.m_82490_(Mth.m_14089_(angle0) * radius))
                    .m_82549_(up.m_82490_(Mth.m_14031_(angle0) * radius));
            Vec3 endPoint = center.m_82549_(right.m_82490_(Mth.m_14089_(angle1) * radius))
                    .m_82549_(up.m_82490_(Mth.m_14031_(angle1) * radius));
            emitGradientTriangle(
                    consumer,
                    matrix,
                    normal,
                    center,
                    centerAlpha,
                    startPoint,
                    0,
                    endPoint,
                    0,
                    color);
        }
    }

    /**
     * The third vertex is sent twice, so the triangle fills the same four-vertex slot that
     * emitQuad uses.
     */
    private static void emitGradientTriangle(
            VertexConsumer consumer,
            Matrix4f matrix,
            Matrix3f normal,
            Vec3 first,
            int alpha0,
            Vec3 second,
            int alpha1,
            Vec3 third,
            int alpha2,
            int color) {
        emitVertex(consumer, matrix, normal, first, 0.5F, 0.5F, color, alpha0);
        emitVertex(consumer, matrix, normal, second, 0.0F, 1.0F, color, alpha1);
        emitVertex(consumer, matrix, normal, third, 1.0F, 1.0F, color, alpha2);
        emitVertex(consumer, matrix, normal, third, 1.0F, 1.0F, color, alpha2);
    }

    private static void emitQuad(
            VertexConsumer consumer,
            Matrix4f matrix,
            Matrix3f normal,
            Vec3 a,
            Vec3 b,
            Vec3 c,
            Vec3 d,
            int color,
            int alpha) {
        emitVertex(consumer, matrix, normal, a, 0.0F, 0.0F, color, alpha);
        emitVertex(consumer, matrix, normal, b, 1.0F, 0.0F, color, alpha);
        emitVertex(consumer, matrix, normal, c, 1.0F, 1.0F, color, alpha);
        emitVertex(consumer, matrix, normal, d, 0.0F, 1.0F, color, alpha);
    }

    /**
     * Points arrive in world space and are moved relative to the shared offset here. Colour
     * channels are taken from packed RGB, and alpha is clamped to 0 to 255. Every vertex gets the
     * same fixed upward normal.
     */
    private static void emitVertex(
            VertexConsumer consumer,
            Matrix4f matrix,
            Matrix3f normal,
            Vec3 point,
            float u,
            float v,
            int color,
            int alpha) {
        Vec3 cam = frameCameraOffset;
        consumer.m_252986_(matrix,
                        (float) (point.f_82479_ - cam.f_82479_),
                        (float) (point.f_82480_ - cam.f_82480_),
                        (float) (point.f_82481_ - cam.f_82481_))
                .m_6122_((color >> 16) & 0xff, (color >> 8) & 0xff, color & 0xff,
                        Mth.m_14045_(alpha, 0, 255))
                .m_7421_(u, v)
                .m_86008_(OverlayTexture.f_118083_)
                .m_85969_(15728880)
                .m_252939_(normal, 0.0F, 1.0F, 0.0F)
                .m_5752_();
    }

    /**
     * y is limited to -0.88 to 0.88, so rays never point straight up or down. The horizontal
     * radius sqrt(1 - y*y) makes the vector unit length before the final normalise.
     */
    static Vec3 directionFromSeed(int seed) {
        float y = signedHash(seed + 13) * 0.88F;
        float angle = hash01(seed + 17) * 6.2831855F;
        float horizontal = (float) Math.sqrt(Math.max(0.0F, 1.0F - y * y));
        return new Vec3(Mth.m_14089_(angle) * horizontal,
                y,
                Mth.m_14031_(angle) * horizontal).m_82541_();
    }

    /**
     * Shifts and multiplies mix the bits so nearby inputs give unrelated outputs. The low 16 bits
     * divided by 65535 give a value from 0 to 1 inclusive.
     */
    static float hash01(int value) {
        int hash = value;
        hash ^= hash >>> 16;
        hash *= 0x7feb352d;
        hash ^= hash >>> 15;
        hash *= 0x846ca68b;
        hash ^= hash >>> 16;
        return (hash & 0xffff) / 65535.0F;
    }

    private static float signedHash(int value) {
        return hash01(value) * 2.0F - 1.0F;
    }

    /**
     * Casts a ray from 0.45 above the endpoint to 3.25 below it against block collision shapes,
     * ignoring fluids. The hit is raised by 0.022 so the scorch strips sit just above the surface.
     * A miss returns null, and no ground trace is drawn.
     */
    private static Vec3 resolveGroundTraceCenter(
            ClientLevel clientLevel, Entity viewer, Vec3 endpoint) {
        BlockHitResult hit = clientLevel.m_45547_(new ClipContext(
                endpoint.m_82520_(0.0, 0.45, 0.0),
                endpoint.m_82520_(0.0, -3.25, 0.0),
                ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE,
                viewer));
        if (hit.m_6662_() != HitResult.Type.BLOCK) {
            return null;
        }
        return hit.m_82450_().m_82520_(0.0, 0.022, 0.0);
    }

    private static Vec3 cubicBezier(Vec3 start, Vec3 controlOne, Vec3 controlTwo, Vec3 end,
            double t) {
        double oneMinusT = 1.0 - t;
        return start.m_82490_(oneMinusT * oneMinusT * oneMinusT)
                .m_82549_(controlOne.m_82490_(3.0 * oneMinusT * oneMinusT * t))
                .m_82549_(controlTwo.m_82490_(3.0 * oneMinusT * t * t))
                .m_82549_(end.m_82490_(t * t * t));
    }

    private static Vec3 lerp(Vec3 start, Vec3 end, double amount) {
        return start.m_82549_(end.m_82546_(start).m_82490_(amount));
    }

    /**
     * World up is used as the reference axis unless the direction is mostly vertical (|y| of 0.86
     * or more); then the X axis is used, so the cross product never becomes near zero.
     */
    private static Vec3 perpendicular(Vec3 direction) {
        Vec3 axis = Math.abs(direction.f_82480_) < 0.86
                ? new Vec3(0.0, 1.0, 0.0)
                : new Vec3(1.0, 0.0, 0.0);
        Vec3 side = direction.m_82537_(axis);
        return side.m_82556_() < 1.0e-8 ? new Vec3(1.0, 0.0, 0.0) : side.m_82541_();
    }

    /**
     * Smoothstep on the clamped input: 0.25 gives 0.15625, 0.5 gives 0.5, and both ends have zero
     * slope.
     */
    private static float smooth(float value) {
        float clamped = Mth.m_14036_(value, 0.0F, 1.0F);
        return clamped * clamped * (3.0F - 2.0F * clamped);
    }

    /**
     * Turns a 0 to 1 strength into a byte; 0.42 becomes round(107.1) = 107, and out-of-range
     * values are clamped.
     */
    private static int alpha(float value) {
        return Mth.m_14045_(Math.round(value * 255.0F), 0, 255);
    }

    private record ArcAxes(Vec3 lift, Vec3 side) {
    }

    private record CurveTiming(float head, float tail, float energy, float guideEnergy) {
    }
}
