/*
 * Static vertex builders for a lightning blink effect: torn rings, jittered electric arcs, flat
 * ground bands, fading glow discs and billboards, all given in world coordinates. Every shape goes
 * through emitVertex, which subtracts ThunderBlinkVisualRenderer.frameCameraOffset, so that offset
 * must be set for the frame before any call. Shapes that take a View run its crosshairSafe test on
 * a sample point with the occluderId and skip each piece it rejects. Randomness comes from the
 * deterministic mix32 hash, so the same seed always yields the same shape.
 */
package com.teldavo.cultivation.client.renderer;

import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix3f;
import org.joml.Matrix4f;

final class ThunderBlinkGeometry {
    /**
     * Packed as RGB. emitVertex reads red, green and blue from bits 16-23, 8-15 and 0-7, and alpha
     * is passed separately.
     */
    static final int CORE_WHITE = 0x00F7FFFF;
    private static final int VIOLET = 0x008A64FF;

    private ThunderBlinkGeometry() {
    }

    /**
     * Lays segmentCount arcs around a horizontal circle of the given radius. Each arc covers 0.78
     * of its angular slot and leaves a gap, and roughly one slot in ten is dropped by hash. With
     * 12 segments each slot is 30 degrees wide and each arc spans 23.4.
     */
    static void renderBrokenRing(VertexConsumer consumer, Matrix4f pose, Matrix3f normal, Vec3 center,
            float radius, float rotation, int seed, int segmentCount, float midpointOffset, float energy,
            ThunderBlinkVisualRenderer.View view, int occluderId) {
        for (int i = 0; i < segmentCount; i++) {
            // Leave short intervals out of the ring so it reads as torn lightning
            // rather than a solid circle.
            if (hash01(seed ^ i * 0x45D9F3B) < 0.10f) continue;
            float angle0 = rotation + (float) i * ((float) Math.PI * 2.0f) / segmentCount;
            float angle1 = rotation + (i + 0.78f) * ((float) Math.PI * 2.0f) / segmentCount;
            Vec3 start = center.m_82520_(Mth.m_14089_(angle0) * radius, 0.0d, Mth.m_14031_(angle0) * radius);
            Vec3 end = center.m_82520_(Mth.m_14089_(angle1) * radius, 0.0d, Mth.m_14031_(angle1) * radius);
            // Two subdivisions give each arc a single jittered midpoint. XOR-ing the seed with a
            // per-slot value makes each arc's kink differ.
            emitElectricArc(consumer, pose, normal, start, end, seed ^ i * 0x9E3779B9, 2,
                    midpointOffset, energy, view, occluderId);
        }
    }

    /**
     * Splits start-to-end into subdivisions pieces and pushes each inner joint off the line along
     * two axes perpendicular to it. Each piece is drawn as a violet halo ribbon plus a narrower
     * white core. Returns early for near-zero length or for an energy of 0.001 or less.
     */
    static void emitElectricArc(VertexConsumer consumer, Matrix4f pose, Matrix3f normal, Vec3 start, Vec3 end,
            int seed, int subdivisions, float midpointOffset, float energy,
            ThunderBlinkVisualRenderer.View view, int occluderId) {
        Vec3 full = end.m_82546_(start);
        double length = full.m_82553_();
        if (length < 0.00001d || energy <= 0.001f) return;
        Vec3 direction = full.m_82490_(1.0d / length);
        Vec3 sideA = perpendicular(direction);
        Vec3 sideB = direction.m_82537_(sideA).m_82541_();
        Vec3 previous = start;
        for (int segment = 1; segment <= subdivisions; segment++) {
            double progress = (double) segment / subdivisions;
            Vec3 current = start.m_82549_(full.m_82490_(progress));
            if (segment < subdivisions) {
                // The sine envelope falls to zero at both ends, and the last joint is never moved,
                // so the arc always ends exactly at end.
                double envelope = Math.sin(Math.PI * progress);
                // Jitter grows with length but is capped at 0.24. A length of 2 gives 0.045 + 0.11
                // = 0.155, and the cap applies from a length of about 3.55. Movement along sideB
                // is only 0.72 of that.
                double sideDistance = Math.min(0.24d, 0.045d + length * 0.055d) * envelope;
                current = current.m_82549_(sideA.m_82490_(signedHash(seed ^ segment * 0x45D9F3B) * sideDistance))
                        .m_82549_(sideB.m_82490_(signedHash(seed ^ segment * 0x6D2B79F5) * sideDistance * 0.72d));
            }
            Vec3 sample = previous.m_82549_(current).m_82490_(0.5d);
            // A rejected piece is skipped but still advances previous, so the next piece starts
            // from the correct joint.
            if (!view.crosshairSafe(sample, occluderId)) {
                previous = current;
                continue;
            }
            // At energy 1 the halo gets alpha 87 and the core gets 240. The core is 0.34 of the
            // halo width.
            emitRibbon(consumer, pose, normal, previous, current, view, midpointOffset, VIOLET,
                    alpha(energy * 0.34f));
            emitRibbon(consumer, pose, normal, previous, current, view, midpointOffset * 0.34f, CORE_WHITE,
                    alpha(energy * 0.94f));
            previous = current;
        }
    }

    /**
     * Faces the ribbon toward the camera. side is the cross product of the segment and the
     * direction to the camera from the segment's midpoint, falling back to view.right when the two
     * are parallel. It is then scaled to width, so the strip is twice width across.
     */
    private static void emitRibbon(VertexConsumer consumer, Matrix4f pose, Matrix3f normal,
            Vec3 start, Vec3 end, ThunderBlinkVisualRenderer.View view, float width, int rgb, int alpha) {
        Vec3 segment = end.m_82546_(start);
        if (segment.m_82556_() < 1.0e-8d || alpha <= 0) return;
        Vec3 center = start.m_82549_(end).m_82490_(0.5d);
        Vec3 toCamera = view.cameraPosition().m_82546_(center);
        Vec3 side = segment.m_82541_().m_82537_(toCamera.m_82541_());
        if (side.m_82556_() < 1.0e-8d) side = view.right();
        side = side.m_82541_().m_82490_(width);
        emitQuad(consumer, pose, normal, start.m_82549_(side), end.m_82549_(side),
                end.m_82546_(side), start.m_82546_(side), rgb, alpha);
    }

    /**
     * Draws a flat ring in the XZ plane around center, from radius midpointOffset - width to
     * midpointOffset + width, with one quad per slot. Each slot is tested at its mid-angle on the
     * centre radius and skipped if the view rejects it.
     */
    static void emitGroundBand(VertexConsumer consumer, Matrix4f pose, Matrix3f normal, Vec3 center,
            float midpointOffset, float width, int rgb, int alpha, int segmentCount,
            ThunderBlinkVisualRenderer.View view, int occluderId) {
        float twoPi = (float) Math.PI * 2.0f;
        for (int i = 0; i < segmentCount; i++) {
            float angle0 = i * twoPi / segmentCount;
            float angle1 = (i + 1) * twoPi / segmentCount;
            Vec3 sample = center.m_82520_(Mth.m_14089_((angle0 + angle1) * 0.5f) * midpointOffset, 0.0d,
                    Mth.m_14031_((angle0 + angle1) * 0.5f) * midpointOffset);
            if (!view.crosshairSafe(sample, occluderId)) continue;
            Vec3 inner0 = center.m_82520_(Mth.m_14089_(angle0) * (midpointOffset - width), 0.0d, Mth.m_14031_(angle0) * (midpointOffset - width));
            Vec3 inner1 = center.m_82520_(Mth.m_14089_(angle1) * (midpointOffset - width), 0.0d, Mth.m_14031_(angle1) * (midpointOffset - width));
            Vec3 outer0 = center.m_82520_(Mth.m_14089_(angle0) * (midpointOffset + width), 0.0d, Mth.m_14031_(angle0) * (midpointOffset + width));
            Vec3 outer1 = center.m_82520_(Mth.m_14089_(angle1) * (midpointOffset + width), 0.0d, Mth.m_14031_(angle1) * (midpointOffset + width));
            emitQuad(consumer, pose, normal, inner0, inner1, outer1, outer0, rgb, alpha);
        }
    }

    /**
     * Fans segmentCount wedges in the plane of right and up. Each wedge is sent as four vertices
     * with the second rim point repeated, so a four-vertex primitive collapses to a triangle.
     * Alpha is centerAlpha at the middle and 0 at the rim, which gives a soft fade.
     */
    static void emitGlowDisc(VertexConsumer consumer, Matrix4f pose, Matrix3f normal, Vec3 center,
            Vec3 right, Vec3 up, float radius, int rgb, int centerAlpha, int segmentCount) {
        float twoPi = (float) Math.PI * 2.0f;
        for (int i = 0; i < segmentCount; i++) {
            float angle0 = i * twoPi / segmentCount;
            float angle1 = (i + 1) * twoPi / segmentCount;
            Vec3 edge0 = center.m_82549_(right.m_82490_(Mth.m_14089_(angle0) * radius))
                    .m_82549_(up.m_82490_(Mth.m_14031_(angle0) * radius));
            Vec3 edge1 = center.m_82549_(right.m_82490_(Mth.m_14089_(angle1) * radius))
                    .m_82549_(up.m_82490_(Mth.m_14031_(angle1) * radius));
            emitVertex(consumer, pose, normal, center, rgb, centerAlpha);
            emitVertex(consumer, pose, normal, edge0, rgb, 0);
            emitVertex(consumer, pose, normal, edge1, rgb, 0);
            emitVertex(consumer, pose, normal, edge1, rgb, 0);
        }
    }

    /**
     * Corners run top-left, top-right, bottom-right, bottom-left relative to right and up,
     * spanning halfWidth and halfHeight each way.
     */
    static void emitBillboard(VertexConsumer consumer, Matrix4f pose, Matrix3f normal, Vec3 center,
            Vec3 right, Vec3 up, float halfWidth, float halfHeight, int rgb, int alpha) {
        Vec3 x = right.m_82490_(halfWidth);
        Vec3 y = up.m_82490_(halfHeight);
        emitQuad(consumer, pose, normal, center.m_82546_(x).m_82549_(y), center.m_82549_(x).m_82549_(y),
                center.m_82549_(x).m_82546_(y), center.m_82546_(x).m_82546_(y), rgb, alpha);
    }

    private static void emitQuad(VertexConsumer consumer, Matrix4f pose, Matrix3f normal,
            Vec3 p0, Vec3 p1, Vec3 p2, Vec3 p3, int rgb, int alpha) {
        emitVertex(consumer, pose, normal, p0, rgb, alpha);
        emitVertex(consumer, pose, normal, p1, rgb, alpha);
        emitVertex(consumer, pose, normal, p2, rgb, alpha);
        emitVertex(consumer, pose, normal, p3, rgb, alpha);
    }

    /**
     * Makes positions camera-relative through the shared frame offset before applying the pose
     * matrix. Alpha is clamped to 0..255, while the texture coordinate, overlay, light and upward
     * normal are the same for every vertex.
     */
    private static void emitVertex(VertexConsumer consumer, Matrix4f pose, Matrix3f normal,
            Vec3 point, int rgb, int alpha) {
        Vec3 camera = ThunderBlinkVisualRenderer.frameCameraOffset;
        consumer.m_252986_(pose, (float) (point.f_82479_ - camera.f_82479_),
                (float) (point.f_82480_ - camera.f_82480_), (float) (point.f_82481_ - camera.f_82481_))
                .m_6122_(rgb >> 16 & 0xFF, rgb >> 8 & 0xFF, rgb & 0xFF, Mth.m_14045_(alpha, 0, 255))
                .m_7421_(0.0f, 0.0f)
                .m_86008_(OverlayTexture.f_118083_)
                .m_85969_(0x00F000F0)
                .m_252939_(normal, 0.0f, 1.0f, 0.0f)
                .m_5752_();
    }

    /**
     * Crosses direction with the Y axis unless the direction is close to vertical (|y| of 0.86 or
     * more), in which case X is used, so the cross product stays well away from zero. A degenerate
     * result falls back to X.
     */
    private static Vec3 perpendicular(Vec3 direction) {
        Vec3 reference = Math.abs(direction.f_82480_) < 0.86d ? new Vec3(0.0d, 1.0d, 0.0d) : new Vec3(1.0d, 0.0d, 0.0d);
        Vec3 result = direction.m_82537_(reference);
        return result.m_82556_() < 1.0e-8d ? new Vec3(1.0d, 0.0d, 0.0d) : result.m_82541_();
    }

    /**
     * Picks vertical in -0.84..0.84 and a horizontal angle in 0..2π. The horizontal part is scaled
     * by sqrt(1 - vertical²), so the vector is already unit length and the normalize only cleans
     * up rounding. Near-vertical directions are never produced.
     */
    static Vec3 directionFromSeed(int seed) {
        float vertical = signedHash(seed ^ 0x0000000D) * 0.84f;
        float horizontalAngle = hash01(seed ^ 0x00000011) * ((float) Math.PI * 2.0f);
        float horizontal = (float) Math.sqrt(Math.max(0.0f, 1.0f - vertical * vertical));
        return new Vec3(Mth.m_14089_(horizontalAngle) * horizontal, vertical, Mth.m_14031_(horizontalAngle) * horizontal).m_82541_();
    }

    /**
     * Smoothstep on the clamped input: 0.25 maps to 0.0625 × 2.5 = 0.15625, and 0.5 stays 0.5.
     */
    static float smooth(float value) {
        float clamped = Mth.m_14036_(value, 0.0f, 1.0f);
        return clamped * clamped * (3.0f - 2.0f * clamped);
    }

    static float squared(float value) { return value * value; }

    /**
     * Turns 0..1 into a clamped byte alpha: 0.5 rounds 127.5 up to 128, negatives give 0, and
     * anything above 1 gives 255.
     */
    static int alpha(float value) { return Mth.m_14045_(Math.round(value * 255.0f), 0, 255); }

    /**
     * Integer mixer built from xor-shifts and multiplies, so nearby seeds such as i and i + 1 give
     * unrelated-looking values.
     */
    private static int mix32(int value) {
        int mixed = value;
        mixed ^= mixed >>> 16;
        mixed *= 0x7FEB352D;
        mixed ^= mixed >>> 15;
        mixed *= 0x846CA68B;
        return mixed ^ (mixed >>> 16);
    }

    /**
     * Keeps the low 16 bits and divides by 65535, giving 0..1 inclusive. signedHash below maps
     * that to -1..1.
     */
    static float hash01(int value) { return (mix32(value) & 0x0000FFFF) / 65535.0f; }

    static float signedHash(int value) { return hash01(value) * 2.0f - 1.0f; }
}
