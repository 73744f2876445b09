/*
 * Builds the geometry for lightning-style effects as flat-coloured quads written straight into a
 * VertexConsumer: broken rings of jagged arcs, flat ground bands, soft glow discs and
 * camera-facing billboards. A ring is split into arcs by renderBrokenRing, each arc into jittered
 * segments by emitElectricArc, each segment becomes a camera-facing strip in emitRibbon, and
 * everything ends as four emitVertex calls per quad. The class holds no mutable state, and all
 * randomness comes from integer seeds passed through mix32, so the same seed yields the same shape
 * on every frame. The buffer is expected to take vertices in groups of four.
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
     * Colour of the bright inner core of each arc; it is visible to the rest of the package.
     */
    static final int CORE_WHITE = 0xF7FFFF;

    /**
     * Colour of the wide, faint outer pass of each arc.
     */
    private static final int VIOLET = 0x8A64FF;

    private ThunderBlinkGeometry() {
    }

    static void renderBrokenRing(
        VertexConsumer buffer,
        Matrix4f pose,
        Matrix3f normal,
        Vec3 center,
        float radius,
        float phase,
        int seed,
        int segments,
        float width,
        float alpha,
        ThunderBlinkVisualRenderer.View view,
        int casterId
    ) {
        for (int i = 0; i < segments; i++) {
            // Drops about one segment in ten, chosen by hash, so the ring looks broken; the same
            // seed always drops the same ones.
            if (hash01(seed ^ (i * 0x45D9F3B)) < 0.10F) {
                continue;
            }

            float start = phase + (i * 6.2831855F / segments);
            // Each arc covers 0.78 of its slot, so even the kept segments leave a gap; with 8
            // segments a slot is about 0.785 rad and the arc about 0.61 rad.
            float end = phase + ((i + 0.78F) * 6.2831855F / segments);
            Vec3 startPoint = center.m_82520_(Mth.m_14089_(start) * radius, 0.0, Mth.m_14031_(start) * radius);
            Vec3 endPoint = center.m_82520_(Mth.m_14089_(end) * radius, 0.0, Mth.m_14031_(end) * radius);
            emitElectricArc(buffer, pose, normal, startPoint, endPoint, seed ^ (i * 0x9E3779B9), 2, width, alpha, view, casterId);
        }
    }

    static void emitElectricArc(
        VertexConsumer buffer,
        Matrix4f pose,
        Matrix3f normal,
        Vec3 from,
        Vec3 to,
        int seed,
        int subdivisions,
        float width,
        float alpha,
        ThunderBlinkVisualRenderer.View view,
        int casterId
    ) {
        Vec3 delta = to.m_82546_(from);
        double length = delta.m_82553_();
        // Skips arcs that are too short to orient or too faint to see.
        if (length < 1.0E-5 || alpha <= 0.001F) {
            return;
        }

        Vec3 forward = delta.m_82490_(1.0 / length);
        Vec3 axisA = perpendicular(forward);
        // forward, axisA and axisB form a right-handed frame, so the jitter can push points
        // sideways in two directions without moving them along the arc.
        Vec3 axisB = forward.m_82537_(axisA).m_82541_();
        Vec3 previous = from;
        for (int i = 1; i <= subdivisions; i++) {
            double t = (double) i / subdivisions;
            Vec3 point = from.m_82549_(delta.m_82490_(t));
            // The last point is left unjittered so the arc ends exactly on to; with subdivisions 2
            // only the middle point moves.
            if (i < subdivisions) {
                double envelope = Math.sin(Math.PI * t);
                // The sine envelope peaks at mid-arc. For length 2 the amplitude is min(0.24,
                // 0.045 + 0.11) = 0.155. The cap of 0.24 is reached at a length of about 3.55.
                double amplitude = Math.min(0.24, 0.045 + length * 0.055) * envelope;
                point = point
                    .m_82549_(axisA.m_82490_(signedHash(seed ^ (i * 0x45D9F3B)) * amplitude))
                    .m_82549_(axisB.m_82490_(signedHash(seed ^ (i * 0x6D2B79F5)) * amplitude * 0.72));
            }

            Vec3 middle = previous.m_82549_(point).m_82490_(0.5);
            // Each segment is tested at its midpoint; if view.crosshairSafe rejects it, both
            // passes for that segment are skipped, but the next segment still starts from this
            // point.
            if (view.crosshairSafe(middle, casterId)) {
                // Two passes: a wide violet glow at 34% of alpha, then a white core at 34% of the
                // width and 94% of the alpha.
                emitRibbon(buffer, pose, normal, previous, point, view, width, VIOLET, alpha(alpha * 0.34F));
                emitRibbon(buffer, pose, normal, previous, point, view, width * 0.34F, CORE_WHITE, alpha(alpha * 0.94F));
            }

            previous = point;
        }
    }

    private static void emitRibbon(
        VertexConsumer buffer,
        Matrix4f pose,
        Matrix3f normal,
        Vec3 from,
        Vec3 to,
        ThunderBlinkVisualRenderer.View view,
        float halfWidth,
        int rgb,
        int alpha
    ) {
        Vec3 delta = to.m_82546_(from);
        if (delta.m_82556_() < 1.0E-8 || alpha <= 0) {
            return;
        }

        Vec3 middle = from.m_82549_(to).m_82490_(0.5);
        Vec3 toCamera = view.cameraPosition().m_82546_(middle);
        // The cross product of the segment direction and the direction to the camera gives a side
        // vector, so the strip faces the viewer.
        Vec3 side = delta.m_82541_().m_82537_(toCamera.m_82541_());
        // When the segment points straight at the camera the cross product vanishes, so the view's
        // right vector is used instead.
        if (side.m_82556_() < 1.0E-8) {
            side = view.right();
        }
        side = side.m_82541_().m_82490_(halfWidth);
        // The corners go from+side, to+side, to-side, from-side, which makes a strip 2 * halfWidth
        // wide.
        emitQuad(buffer, pose, normal, from.m_82549_(side), to.m_82549_(side), to.m_82546_(side), from.m_82546_(side), rgb, alpha);
    }

    static void emitGroundBand(
        VertexConsumer buffer,
        Matrix4f pose,
        Matrix3f normal,
        Vec3 center,
        float radius,
        float halfWidth,
        int rgb,
        int alpha,
        int segments,
        ThunderBlinkVisualRenderer.View view,
        int casterId
    ) {
        for (int i = 0; i < segments; i++) {
            float a0 = i * 6.2831855F / segments;
            float a1 = (i + 1) * 6.2831855F / segments;
            Vec3 mid = center.m_82520_(
                Mth.m_14089_((a0 + a1) * 0.5F) * radius,
                0.0,
                Mth.m_14031_((a0 + a1) * 0.5F) * radius
            );
            // The crosshair test uses each piece's angular midpoint on the centre radius, so whole
            // pieces drop out, never parts of them.
            if (!view.crosshairSafe(mid, casterId)) {
                continue;
            }

            // Inner corners sit at radius - halfWidth and outer corners at radius + halfWidth,
            // forming a flat ring of width 2 * halfWidth at the height of center.
            Vec3 i0 = center.m_82520_(Mth.m_14089_(a0) * (radius - halfWidth), 0.0, Mth.m_14031_(a0) * (radius - halfWidth));
            Vec3 i1 = center.m_82520_(Mth.m_14089_(a1) * (radius - halfWidth), 0.0, Mth.m_14031_(a1) * (radius - halfWidth));
            Vec3 o0 = center.m_82520_(Mth.m_14089_(a0) * (radius + halfWidth), 0.0, Mth.m_14031_(a0) * (radius + halfWidth));
            Vec3 o1 = center.m_82520_(Mth.m_14089_(a1) * (radius + halfWidth), 0.0, Mth.m_14031_(a1) * (radius + halfWidth));
            emitQuad(buffer, pose, normal, i0, i1, o1, o0, rgb, alpha);
        }
    }

    static void emitGlowDisc(
        VertexConsumer buffer,
        Matrix4f pose,
        Matrix3f normal,
        Vec3 center,
        Vec3 right,
        Vec3 up,
        float radius,
        int rgb,
        int centerAlpha,
        int segments
    ) {
        for (int i = 0; i < segments; i++) {
            float a0 = i * 6.2831855F / segments;
            float a1 = (i + 1) * 6.2831855F / segments;
            Vec3 p0 = center.m_82549_(right.m_82490_(Mth.m_14089_(a0) * radius)).m_82549_(up.m_82490_(Mth.m_14031_(a0) * radius));
            Vec3 p1 = center.m_82549_(right.m_82490_(Mth.m_14089_(a1) * radius)).m_82549_(up.m_82490_(Mth.m_14031_(a1) * radius));
            // Fan wedge emitted as a quad with the last vertex repeated
            emitVertex(buffer, pose, normal, center, rgb, centerAlpha);
            // Rim vertices get alpha 0, so the colour fades from centerAlpha at the centre to
            // nothing at the edge.
            emitVertex(buffer, pose, normal, p0, rgb, 0);
            emitVertex(buffer, pose, normal, p1, rgb, 0);
            emitVertex(buffer, pose, normal, p1, rgb, 0);
        }
    }

    static void emitBillboard(
        VertexConsumer buffer,
        Matrix4f pose,
        Matrix3f normal,
        Vec3 center,
        Vec3 right,
        Vec3 up,
        float halfWidth,
        float halfHeight,
        int rgb,
        int alpha
    ) {
        Vec3 r = right.m_82490_(halfWidth);
        Vec3 u = up.m_82490_(halfHeight);
        // Corners are emitted top-left, top-right, bottom-right, bottom-left relative to right and
        // up, giving a 2*halfWidth by 2*halfWidth-high rectangle.
        emitQuad(
            buffer,
            pose,
            normal,
            center.m_82546_(r).m_82549_(u),
            center.m_82549_(r).m_82549_(u),
            center.m_82549_(r).m_82546_(u),
            center.m_82546_(r).m_82546_(u),
            rgb,
            alpha
        );
    }

    private static void emitQuad(
        VertexConsumer buffer,
        Matrix4f pose,
        Matrix3f normal,
        Vec3 a,
        Vec3 b,
        Vec3 c,
        Vec3 d,
        int rgb,
        int alpha
    ) {
        emitVertex(buffer, pose, normal, a, rgb, alpha);
        emitVertex(buffer, pose, normal, b, rgb, alpha);
        emitVertex(buffer, pose, normal, c, rgb, alpha);
        emitVertex(buffer, pose, normal, d, rgb, alpha);
    }

    private static void emitVertex(VertexConsumer buffer, Matrix4f pose, Matrix3f normal, Vec3 position, int rgb, int alpha) {
        // Colour channels are unpacked from rgb, and alpha is clamped to 0..255 so out-of-range
        // inputs cannot wrap. Texture coordinates are fixed at zero and the normal always points
        // up, so the output is flat colour.
        buffer.m_252986_(pose, (float) position.f_82479_, (float) position.f_82480_, (float) position.f_82481_)
            .m_6122_(rgb >> 16 & 0xFF, rgb >> 8 & 0xFF, rgb & 0xFF, Mth.m_14045_(alpha, 0, 0xFF))
            .m_7421_(0.0F, 0.0F)
            .m_86008_(OverlayTexture.f_118083_)
            .m_85969_(0xF000F0)
            .m_252939_(normal, 0.0F, 1.0F, 0.0F)
            .m_5752_();
    }

    private static Vec3 perpendicular(Vec3 direction) {
        // Crossing with the world up axis breaks down when the direction is nearly vertical (|y|
        // of 0.86 or more), so the x axis is used as the reference there.
        Vec3 reference = Math.abs(direction.f_82480_) < 0.86 ? new Vec3(0.0, 1.0, 0.0) : new Vec3(1.0, 0.0, 0.0);
        Vec3 result = direction.m_82537_(reference);
        return result.m_82556_() < 1.0E-8 ? new Vec3(1.0, 0.0, 0.0) : result.m_82541_();
    }

    static Vec3 directionFromSeed(int seed) {
        // y is limited to [-0.84, 0.84] so the direction never points straight up or down. The
        // radial factor sqrt(1 - y*y) keeps the vector at unit length; the final normalization
        // only corrects rounding.
        float y = signedHash(seed ^ 0x0D) * 0.84F;
        float angle = hash01(seed ^ 0x11) * 6.2831855F;
        float radial = (float) Math.sqrt(Math.max(0.0F, 1.0F - y * y));
        return new Vec3(Mth.m_14089_(angle) * radial, y, Mth.m_14031_(angle) * radial).m_82541_();
    }

    static float smooth(float value) {
        float clamped = Mth.m_14036_(value, 0.0F, 1.0F);
        // Smoothstep on the clamped input: 0.25 gives 0.0625 * 2.5 = 0.15625, and 0 and 1 map to
        // themselves.
        return clamped * clamped * (3.0F - 2.0F * clamped);
    }

    static float squared(float value) {
        return value * value;
    }

    static int alpha(float value) {
        // Maps 0..1 to a byte: 0.5 * 255 = 127.5 rounds to 128, and values outside the range clamp
        // to 0 or 255.
        return Mth.m_14045_(Math.round(value * 0xFF), 0, 0xFF);
    }

    // Integer bit mixer used for deterministic per-seed noise
    private static int mix32(int value) {
        // Unsigned shifts mix the high bits into the low ones, so nearby seeds such as i and i+1
        // give unrelated outputs.
        int next = value;
        next ^= next >>> 16;
        next *= 0x7FEB352D;
        next ^= next >>> 15;
        next *= 0x846CA68B;
        return next ^ (next >>> 16);
    }

    static float hash01(int value) {
        // Uses only the low 16 bits, so the result lies in [0, 1] with both ends reachable.
        return (mix32(value) & 0xFFFF) / 65535.0F;
    }

    static float signedHash(int value) {
        // Rescales hash01 to [-1, 1] for symmetric jitter.
        return hash01(value) * 2.0F - 1.0F;
    }
}
