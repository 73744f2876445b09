/*
 * Builds a textured, pulsing sphere out of quads around the current pose origin and, on the plain
 * render path, adds three thin ring bands on the axis planes. Both public entry points check their
 * inputs, compute a pulsed radius from visualAge, take one VertexConsumer for the texture, and
 * pass control to drawSphere, which tiles latitude-by-longitude quads through emitQuad and vertex.
 * The texture is read as a horizontal strip of frameCount animation frames, and atlasU squeezes
 * each quad's local U into the column of the chosen frame. The formation path can also reverse
 * winding and fade alpha by height through revealAlpha.
 */
package com.teldavo.cultivation.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

import org.joml.Matrix3f;
import org.joml.Matrix4f;

/** Draws spherical domain shells plus ring cages. */
public final class DomainSphereShellRenderer {
    /**
     * Tessellation used by render: 18 bands of PI/18 by 48 slices of 2*PI/48, which gives 864
     * quads per shell.
     */
    public static final int LATITUDES = 18;
    public static final int LONGITUDES = 48;
    /**
     * Each ring plane is cut into this many quads, so 3 × 96 = 288 ring quads are added when rings
     * are drawn.
     */
    public static final int RING_SEGMENTS = 96;
    /**
     * Light value written unchanged into every vertex, so any shading variation comes only from
     * the colour factors computed here.
     */
    private static final int FULL_BRIGHT = 15728880;

    private DomainSphereShellRenderer() {}

    /**
     * Colour and alpha for the shell and for the rings, plus pulseAmplitude, which scales how much
     * the radius wobbles; an amplitude of 0 keeps the radius fixed.
     */
    public record Style(float shellRed, float shellGreen, float shellBlue, float shellAlpha,
                        float ringRed, float ringGreen, float ringBlue, float ringAlpha,
                        float pulseAmplitude, boolean emissive) {
        /**
         * Presets fix the colours and the pulse while the caller supplies both alphas; timeStasis
         * has no pulse, while blood and ice use an amplitude of 0.006.
         */
        public static Style timeStasis(float shellAlpha, float ringAlpha) {
            return new Style(0.090f, 0.102f, 0.133f, shellAlpha, 0.722f, 0.737f, 0.769f, ringAlpha, 0.0f, false);
        }

        public static Style blood(float shellAlpha, float ringAlpha) {
            return new Style(1.0f, 0.60f, 0.65f, shellAlpha, 1.0f, 0.105f, 0.160f, ringAlpha, 0.006f, true);
        }

        public static Style ice(float shellAlpha, float ringAlpha) {
            return new Style(0.86f, 0.95f, 1.0f, shellAlpha, 0.70f, 0.92f, 1.0f, ringAlpha, 0.006f, true);
        }
    }

    public static void render(
            PoseStack poseStack,
            MultiBufferSource buffers,
            ResourceLocation texture,
            float radius,
            int frame,
            int frameCount,
            float visualAge,
            Style style
    ) {
        // Skips shells that are tiny or almost invisible; renderFormation uses the same
        // thresholds.
        if (radius <= 0.02f || style.shellAlpha <= 0.001f) {
            return;
        }
        // A zero or negative frame count becomes 1, and the frame wraps into range, so frame -1
        // with 4 frames selects frame 3 and frame 9 selects frame 1.
        int safeFrameCount = Math.max(1, frameCount);
        int safeFrame = Math.floorMod(frame, safeFrameCount);
        // Pulse is a multiplier of the radius built from visualAge scaled by 0.08 and weighted by
        // pulseAmplitude; the shell and the rings both use the pulsed radius, so they stay
        // aligned.
        float pulse = 1.0f + style.pulseAmplitude * Mth.m_14031_(visualAge * 0.08f);
        float renderedRadius = radius * pulse;
        // Rings are drawn into this same consumer, so they share the render type and texture with
        // the shell.
        VertexConsumer shell = buffers.m_6299_(RenderType.m_234338_(texture));
        // Outward winding and full reveal: with revealProgress 1, revealAlpha returns shellAlpha
        // unchanged for every corner.
        drawSphere(poseStack, shell, renderedRadius, safeFrame, safeFrameCount, style,
                LATITUDES, LONGITUDES, false, 1.0f, 0.0f);
        if (style.ringAlpha > 0.001f) {
            drawRings(poseStack, shell, renderedRadius, style);
        }
    }

    /**
     * Draws the formation dome fully revealed and without rings.
     */
    public static void renderFormation(
            PoseStack poseStack,
            MultiBufferSource buffers,
            ResourceLocation texture,
            float radius,
            int frame,
            int frameCount,
            float visualAge,
            Style style,
            boolean cameraInside,
            int latitudes,
            int longitudes
    ) {
        // Progress 1 and band 0 both short-circuit revealAlpha, so every vertex gets plain
        // shellAlpha.
        renderFormation(poseStack, buffers, texture, radius, frame, frameCount, visualAge, style,
                cameraInside, latitudes, longitudes, 1.0f, 0.0f);
    }

    /**
     * Draws the formation dome revealed from the bottom up. Parts above the rising
     * reveal front fade out over {@code revealBandBlocks}; no rings are drawn.
     */
    public static void renderFormation(
            PoseStack poseStack,
            MultiBufferSource buffers,
            ResourceLocation texture,
            float radius,
            int frame,
            int frameCount,
            float visualAge,
            Style style,
            boolean cameraInside,
            int latitudes,
            int longitudes,
            float revealProgress,
            float revealBandBlocks
    ) {
        if (radius <= 0.02f || style.shellAlpha <= 0.001f) {
            return;
        }
        int safeFrameCount = Math.max(1, frameCount);
        int safeFrame = Math.floorMod(frame, safeFrameCount);
        float pulse = 1.0f + style.pulseAmplitude * Mth.m_14031_(visualAge * 0.08f);
        VertexConsumer shell = buffers.m_6299_(RenderType.m_234338_(texture));
        // Floors of 4 bands and 8 slices keep the dome from collapsing to a few quads;
        // cameraInside selects reversed vertex order and negated normals for every quad.
        drawSphere(poseStack, shell, radius * pulse, safeFrame, safeFrameCount, style,
                Math.max(4, latitudes), Math.max(8, longitudes), cameraInside,
                Mth.m_14036_(revealProgress, 0.0f, 1.0f), Math.max(0.0f, revealBandBlocks));
    }

    private static void drawSphere(
            PoseStack poseStack,
            VertexConsumer consumer,
            float radius,
            int frame,
            int frameCount,
            Style style,
            int latitudes,
            int longitudes,
            boolean reverseWinding,
            float revealProgress,
            float revealBandBlocks
    ) {
        // Quads are emitted band by band, and each band takes its share of V from 0 to 1, so with
        // 18 bands band 3 covers V 3/18 to 4/18.
        for (int latitude = 0; latitude < latitudes; latitude++) {
            float theta0 = (float) Math.PI * latitude / latitudes;
            float theta1 = (float) Math.PI * (latitude + 1) / latitudes;
            for (int longitude = 0; longitude < longitudes; longitude++) {
                float phi0 = (float) (Math.PI * 2.0) * longitude / longitudes;
                float phi1 = (float) (Math.PI * 2.0) * (longitude + 1) / longitudes;
                Point p0 = spherePoint(radius, theta0, phi0);
                Point p1 = spherePoint(radius, theta0, phi1);
                Point p2 = spherePoint(radius, theta1, phi1);
                Point p3 = spherePoint(radius, theta1, phi0);

                // One flat normal per quad, taken at the middle of its two angle ranges; all four
                // corners share it.
                float midTheta = (theta0 + theta1) * 0.5f;
                float midPhi = (phi0 + phi1) * 0.5f;
                float nx = Mth.m_14031_(midTheta) * Mth.m_14089_(midPhi);
                float ny = Mth.m_14089_(midTheta);
                float nz = Mth.m_14031_(midTheta) * Mth.m_14031_(midPhi);
                // Shade runs from 0.84 up to 1.0 as |ny| goes from 0 to 1, so quads dim slightly
                // depending on the y part of their normal.
                float shade = 0.84f + 0.16f * Math.abs(ny);
                // Alphas are computed per corner, so a quad that crosses the reveal front gets a
                // gradient across it rather than a hard step.
                emitQuad(poseStack, consumer,
                        p0, p1, p2, p3,
                        atlasU(frame, frameCount, (float) longitude / longitudes),
                        (float) latitude / latitudes,
                        atlasU(frame, frameCount, (float) (longitude + 1) / longitudes),
                        (float) (latitude + 1) / latitudes,
                        style.shellRed * shade,
                        style.shellGreen * shade,
                        style.shellBlue * shade,
                        revealAlpha(p0.y(), radius, revealProgress, revealBandBlocks, style.shellAlpha),
                        revealAlpha(p1.y(), radius, revealProgress, revealBandBlocks, style.shellAlpha),
                        revealAlpha(p2.y(), radius, revealProgress, revealBandBlocks, style.shellAlpha),
                        revealAlpha(p3.y(), radius, revealProgress, revealBandBlocks, style.shellAlpha),
                        nx,
                        ny,
                        nz,
                        reverseWinding
                );
            }
        }
    }

    /**
     * Alpha for a vertex at height y relative to a reveal front; distance is positive below the
     * front and negative above it.
     */
    private static float revealAlpha(float y, float radius, float progress, float bandBlocks, float baseAlpha) {
        // A fully revealed dome or a zero-width band shows baseAlpha everywhere; progress at or
        // below 0 hides everything.
        if (progress >= 1.0f || bandBlocks <= 0.001f) {
            return baseAlpha;
        }
        if (progress <= 0.0f) {
            return 0.0f;
        }
        float frontY = Mth.m_14179_(progress, -radius, radius);
        float distance = frontY - y;
        // The band around the front is drawn at an alpha of at least 0.82, even when baseAlpha is
        // lower.
        float edgeAlpha = Math.max(baseAlpha, 0.82f);
        // Points more than one band above the front are invisible, and between there and the front
        // alpha rises toward edgeAlpha; with band 2 and distance -1, smooth01(0.5) is 0.5, so an
        // edgeAlpha of 0.82 gives 0.41.
        if (distance <= -bandBlocks) {
            return 0.0f;
        }
        if (distance < 0.0f) {
            return edgeAlpha * smooth01(1.0f + distance / bandBlocks);
        }
        // Within one band below the front the value is blended between edgeAlpha and baseAlpha by
        // the smoothed fraction of the band; further below it is plain baseAlpha.
        if (distance < bandBlocks) {
            return Mth.m_14179_(smooth01(distance / bandBlocks), edgeAlpha, baseAlpha);
        }
        return baseAlpha;
    }

    /**
     * Smoothstep curve: for inputs in 0..1, 0.25 maps to 0.15625, 0.5 to 0.5 and 1 to 1, with flat
     * ends that avoid visible seams at the band edges.
     */
    private static float smooth01(float value) {
        float safe = Mth.m_14036_(value, 0.0f, 1.0f);
        return safe * safe * (3.0f - 2.0f * safe);
    }

    private static void drawRings(PoseStack poseStack, VertexConsumer consumer, float radius, Style style) {
        // Ring thickness grows with radius but never falls below 0.025 on each side: radius 10
        // gives 0.025 and radius 50 gives 0.09.
        float halfWidth = Math.max(0.025f, radius * 0.0018f);
        for (int plane = 0; plane < 3; plane++) {
            // The plane 0 ring is drawn at full ringAlpha, and the other two rings at 75 percent
            // of it.
            float alpha = style.ringAlpha * (plane == 0 ? 1.0f : 0.75f);
            for (int segment = 0; segment < RING_SEGMENTS; segment++) {
                float angle0 = (float) (Math.PI * 2.0) * segment / RING_SEGMENTS;
                float angle1 = (float) (Math.PI * 2.0) * (segment + 1) / RING_SEGMENTS;
                // The inner edge sits at radius minus halfWidth and the outer edge at radius plus
                // it, so the band straddles the shell surface.
                Point p0 = circlePoint(radius - halfWidth, plane, angle0);
                Point p1 = circlePoint(radius - halfWidth, plane, angle1);
                Point p2 = circlePoint(radius + halfWidth, plane, angle1);
                Point p3 = circlePoint(radius + halfWidth, plane, angle0);
                // U runs from 0 to 1 once around the ring without going through atlasU, and the
                // normal is the axis perpendicular to each ring's plane.
                emitQuad(poseStack, consumer,
                        p0, p1, p2, p3,
                        (float) segment / RING_SEGMENTS,
                        0.0f,
                        (float) (segment + 1) / RING_SEGMENTS,
                        1.0f,
                        style.ringRed,
                        style.ringGreen,
                        style.ringBlue,
                        alpha,
                        alpha,
                        alpha,
                        alpha,
                        plane == 2 ? 1.0f : 0.0f,
                        plane == 0 ? 1.0f : 0.0f,
                        plane == 1 ? 1.0f : 0.0f,
                        false
                );
            }
        }
    }

    /**
     * Position on the sphere from two angles: theta alone decides y, and phi only enters x and z.
     */
    private static Point spherePoint(float radius, float theta, float phi) {
        float sin = Mth.m_14031_(theta);
        return new Point(
                radius * sin * Mth.m_14089_(phi),
                radius * Mth.m_14089_(theta),
                radius * sin * Mth.m_14031_(phi)
        );
    }

    /**
     * Plane 0 lies at y = 0, plane 1 at z = 0 and plane 2 at x = 0; any other plane value falls
     * back to the plane 0 layout.
     */
    private static Point circlePoint(float radius, int plane, float angle) {
        float cosine = Mth.m_14089_(angle) * radius;
        float sine = Mth.m_14031_(angle) * radius;
        return switch (plane) {
            case 1 -> new Point(cosine, sine, 0.0f);
            case 2 -> new Point(0.0f, cosine, sine);
            default -> new Point(cosine, 0.0f, sine);
        };
    }

    private static void emitQuad(
            PoseStack poseStack,
            VertexConsumer consumer,
            Point p0,
            Point p1,
            Point p2,
            Point p3,
            float u0,
            float v0,
            float u1,
            float v1,
            float red,
            float green,
            float blue,
            float alpha0,
            float alpha1,
            float alpha2,
            float alpha3,
            float nx,
            float ny,
            float nz,
            boolean reverseWinding
    ) {
        // The pose is read again for each quad, so the caller's transforms at the time of the call
        // apply to all geometry.
        PoseStack.Pose pose = poseStack.m_85850_();
        Matrix4f matrix = pose.m_252922_();
        Matrix3f normal = pose.m_252943_();
        // The reversed order p3, p2, p1, p0 flips which side the quad faces; UVs and alphas stay
        // attached to the same corners, and the normal is negated to match.
        if (reverseWinding) {
            vertex(consumer, matrix, normal, p3, red, green, blue, alpha3, u0, v1, -nx, -ny, -nz);
            vertex(consumer, matrix, normal, p2, red, green, blue, alpha2, u1, v1, -nx, -ny, -nz);
            vertex(consumer, matrix, normal, p1, red, green, blue, alpha1, u1, v0, -nx, -ny, -nz);
            vertex(consumer, matrix, normal, p0, red, green, blue, alpha0, u0, v0, -nx, -ny, -nz);
        } else {
            vertex(consumer, matrix, normal, p0, red, green, blue, alpha0, u0, v0, nx, ny, nz);
            vertex(consumer, matrix, normal, p1, red, green, blue, alpha1, u1, v0, nx, ny, nz);
            vertex(consumer, matrix, normal, p2, red, green, blue, alpha2, u1, v1, nx, ny, nz);
            vertex(consumer, matrix, normal, p3, red, green, blue, alpha3, u0, v1, nx, ny, nz);
        }
    }

    private static void vertex(
            VertexConsumer consumer,
            Matrix4f matrix,
            Matrix3f normal,
            Point point,
            float red,
            float green,
            float blue,
            float alpha,
            float u,
            float v,
            float nx,
            float ny,
            float nz
    ) {
        // The chain passes the position with the pose matrix, then the colour, the UV, the fixed
        // overlay constant, FULL_BRIGHT and the normal with the normal matrix, and then ends the
        // vertex.
        consumer.m_252986_(matrix, point.x, point.y, point.z)
                .m_85950_(red, green, blue, alpha)
                .m_7421_(u, v)
                .m_86008_(OverlayTexture.f_118083_)
                .m_85969_(FULL_BRIGHT)
                .m_252939_(normal, nx, ny, nz)
                .m_5752_();
    }

    /**
     * Maps a U in 0..1 within one frame to that frame's column of a horizontal strip: frame 2 of 4
     * with localU 0.5 gives (2 + 0.5) / 4 = 0.625.
     */
    private static float atlasU(int frame, int frameCount, float localU) {
        return (frame + Mth.m_14036_(localU, 0.0f, 1.0f)) / frameCount;
    }

    /**
     * Plain position triple; its y is the value revealAlpha compares against the reveal front.
     */
    private record Point(float x, float y, float z) {
    }
}
