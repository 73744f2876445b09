/*
 * Builds camera-independent quads for glowing effects: star cores made of three crossed diamonds,
 * flat textured planes, radial beams, ribbons, cross-shaped beams and wobbling rings. Each public
 * entry point takes a PoseStack, reads the pose and normal matrices of its current entry, and
 * breaks its shape into groups of four vertices. Every vertex goes through vertex(), which writes
 * position, unpacked RGB with a separate alpha, UV, overlay, the fixed FULL_LIGHT value and the
 * normal in one chain. The soft shapes split their width into an edge band, a core band and a
 * second edge band, so alpha fades to zero at the outer borders. Stateless helpers at the end turn
 * floats and integers into alpha bytes, non-negative remainders, scrambled hashes and fractions
 * between 0 and 1.
 */
package com.teldavo.cultivation.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.util.Mth;

import org.joml.Matrix3f;
import org.joml.Matrix4f;

/**
 * 界域实体专用的几何图元：星核、面片、光束、丝带与圆环。
 */
final class DharmaBodyRenderPrimitives {

    /**
     * The one light value written on every vertex by vertex(), so no primitive here takes a light
     * argument and brightness does not follow the world position.
     */
    private static final int FULL_LIGHT = 0x00F000F0;

    /**
     * Only static members exist, so the class is never instantiated.
     */
    private DharmaBodyRenderPrimitives() {
    }

    /**
     * Draws three diamonds through one centre, each on a different pair of axes. The diamonds are
     * narrowed to 0.46 of the radius on one axis. For example, radius 1 gives an XY diamond 0.92
     * wide and 2 tall, facing +Z. Nothing is drawn for a non-positive alpha.
     */
    static void starBurst3D(
            PoseStack poseStack,
            VertexConsumer vertexConsumer,
            float centerX,
            float centerY,
            float centerZ,
            float radius,
            int color,
            int alpha
    ) {
        if (alpha <= 0) {
            return;
        }

        // The current pose entry is read once at the start, so any transform the caller pushes
        // must already be applied before this call.
        Matrix4f matrix = poseStack.m_85850_().m_252922_();
        Matrix3f normalMatrix = poseStack.m_85850_().m_252943_();

        // 三个正交面形成视角稳定的轻量体积星核。
        diamondPlane(vertexConsumer, matrix, normalMatrix, centerX, centerY, centerZ, radius * 0.46F, 0.0F, 0.0F, 0.0F, radius, 0.0F, color, alpha, 0.0F, 0.0F, 1.0F);
        // This diamond spans the full radius on Y and 0.46 of it on Z, and its normal is +X.
        diamondPlane(vertexConsumer, matrix, normalMatrix, centerX, centerY, centerZ, 0.0F, radius, 0.0F, 0.0F, 0.0F, radius * 0.46F, color, alpha, 1.0F, 0.0F, 0.0F);
        // This diamond spans the full radius on X and 0.46 of it on Z, and its normal is +Y.
        diamondPlane(vertexConsumer, matrix, normalMatrix, centerX, centerY, centerZ, radius, 0.0F, 0.0F, 0.0F, 0.0F, radius * 0.46F, color, alpha, 0.0F, 1.0F, 0.0F);
    }

    /**
     * Emits a quad in the local XY plane with a stable UV range. {@code v0} maps to the top edge.
     */
    static void texturedPlane(
            PoseStack poseStack,
            VertexConsumer vertexConsumer,
            float halfWidth,
            float halfHeight,
            float z,
            int color,
            int alpha,
            float u0,
            float v0,
            float u1,
            float v1
    ) {
        // A zero or negative alpha skips the quad, so a fully faded plane costs no vertices.
        if (alpha <= 0) {
            return;
        }
        Matrix4f matrix = poseStack.m_85850_().m_252922_();
        Matrix3f normalMatrix = poseStack.m_85850_().m_252943_();
        // The corners run bottom-left, bottom-right, top-right, top-left as seen from +Z. v1 goes
        // on the bottom edge and v0 on the top edge, so swapping v0 and v1 flips the image
        // vertically.
        vertex(vertexConsumer, matrix, normalMatrix, -halfWidth, -halfHeight, z, color, alpha, u0, v1, 0.0F, 0.0F, 1.0F);
        vertex(vertexConsumer, matrix, normalMatrix, halfWidth, -halfHeight, z, color, alpha, u1, v1, 0.0F, 0.0F, 1.0F);
        vertex(vertexConsumer, matrix, normalMatrix, halfWidth, halfHeight, z, color, alpha, u1, v0, 0.0F, 0.0F, 1.0F);
        vertex(vertexConsumer, matrix, normalMatrix, -halfWidth, halfHeight, z, color, alpha, u0, v0, 0.0F, 0.0F, 1.0F);
    }

    /**
     * Emits one trapezoid in the plane at depth z. It runs outward along the direction given by
     * angle, from distance inner to distance outer, and its width can change between the two ends.
     * It returns early when alpha is non-positive or when outer is not beyond inner, so a
     * zero-length or reversed beam draws nothing.
     */
    static void texturedRadialBeam(
            PoseStack poseStack,
            VertexConsumer vertexConsumer,
            float angle,
            float inner,
            float outer,
            float innerHalfWidth,
            float outerHalfWidth,
            float z,
            int color,
            int alpha
    ) {
        if (alpha <= 0 || outer <= inner) {
            return;
        }
        Matrix4f matrix = poseStack.m_85850_().m_252922_();
        Matrix3f normalMatrix = poseStack.m_85850_().m_252943_();
        // The X and Y parts of the beam direction come from Mth.m_14089_ and Mth.m_14031_ of the
        // same angle.
        float directionX = Mth.m_14089_(angle);
        float directionY = Mth.m_14031_(angle);
        // The perpendicular is the direction turned a quarter turn in the XY plane, since its dot
        // product with the direction is -dirY*dirX + dirX*dirY = 0. Each end of the beam is
        // widened along it.
        float perpendicularX = -directionY;
        float perpendicularY = directionX;
        // These are the centre points of the inner and outer ends of the beam.
        float innerX = directionX * inner;
        float innerY = directionY * inner;
        float outerX = directionX * outer;
        float outerY = directionY * outer;

        // The inner end gets v = 1 and the outer end gets v = 0, while u runs from 0 on the minus
        // side to 1 on the plus side. The texture therefore stretches across the width and along
        // the length.
        vertex(vertexConsumer, matrix, normalMatrix,
                innerX - perpendicularX * innerHalfWidth,
                innerY - perpendicularY * innerHalfWidth,
                z, color, alpha, 0.0F, 1.0F, 0.0F, 0.0F, 1.0F);
        vertex(vertexConsumer, matrix, normalMatrix,
                innerX + perpendicularX * innerHalfWidth,
                innerY + perpendicularY * innerHalfWidth,
                z, color, alpha, 1.0F, 1.0F, 0.0F, 0.0F, 1.0F);
        vertex(vertexConsumer, matrix, normalMatrix,
                outerX + perpendicularX * outerHalfWidth,
                outerY + perpendicularY * outerHalfWidth,
                z, color, alpha, 1.0F, 0.0F, 0.0F, 0.0F, 1.0F);
        vertex(vertexConsumer, matrix, normalMatrix,
                outerX - perpendicularX * outerHalfWidth,
                outerY - perpendicularY * outerHalfWidth,
                z, color, alpha, 0.0F, 0.0F, 0.0F, 0.0F, 1.0F);
    }

    /**
     * Places four vertices at centre + az, centre + bu, centre - az and centre - bu. The two
     * half-axes need not be equal, which is how starBurst3D narrows one direction. The same
     * supplied normal goes on every vertex.
     */
    private static void diamondPlane(
            VertexConsumer vertexConsumer,
            Matrix4f matrix,
            Matrix3f normalMatrix,
            float centerX,
            float centerY,
            float centerZ,
            float azX,
            float azY,
            float azZ,
            float buX,
            float buY,
            float buZ,
            int color,
            int alpha,
            float nx,
            float ny,
            float nz
    ) {
        // The UVs sit at the midpoints of the texture's edges: (0, 0.5), (0.5, 0), (1, 0.5), (0.5,
        // 1). The diamond inscribed in the texture therefore lands on the diamond shape rather
        // than stretching the full square.
        vertex(vertexConsumer, matrix, normalMatrix, centerX + azX, centerY + azY, centerZ + azZ, color, alpha, 0.0F, 0.5F, nx, ny, nz);
        vertex(vertexConsumer, matrix, normalMatrix, centerX + buX, centerY + buY, centerZ + buZ, color, alpha, 0.5F, 0.0F, nx, ny, nz);
        vertex(vertexConsumer, matrix, normalMatrix, centerX - azX, centerY - azY, centerZ - azZ, color, alpha, 1.0F, 0.5F, nx, ny, nz);
        vertex(vertexConsumer, matrix, normalMatrix, centerX - buX, centerY - buY, centerZ - buZ, color, alpha, 0.5F, 1.0F, nx, ny, nz);
    }

    /**
     * Computes a height offset from two wave terms plus a linear term. The wave terms use 2x and
     * 5x the angle, and the second is weighted 0.34. The linear term is (arcProgress - 0.5) * 3.2
     * * amplitude, so it adds -1.6 * amplitude at progress 0, nothing at 0.5 and +1.6 * amplitude
     * at 1. Zero amplitude gives 0.
     */
    static float fluxArcHeight(float angle, float arcProgress, float amplitude, float phase) {
        return Mth.m_14031_(angle * 2.0F + phase) * amplitude
                + Mth.m_14031_(angle * 5.0F - phase * 0.73F) * amplitude * 0.34F
                + (arcProgress - 0.5F) * amplitude * 3.2F;
    }

    /**
     * 三段丝带：两侧边缘向外渐隐，中间为实心核心。
     */
    static void softRibbonSegment(
            PoseStack poseStack,
            VertexConsumer vertexConsumer,
            float x0,
            float y0,
            float z0,
            float x1,
            float y1,
            float z1,
            float sideX0,
            float sideY0,
            float sideZ0,
            float sideX1,
            float sideY1,
            float sideZ1,
            float halfWidth0,
            float halfWidth1,
            float coreRatio,
            int edgeColor,
            int edgeAlpha0,
            int edgeAlpha1,
            int coreColor,
            int coreAlpha0,
            int coreAlpha1
    ) {
        // The segment is skipped only when all four alphas are non-positive, or when either
        // half-width is non-positive. Because of this, a ribbon may fade in from alpha 0 at one
        // end.
        if ((edgeAlpha0 <= 0 && edgeAlpha1 <= 0 && coreAlpha0 <= 0 && coreAlpha1 <= 0)
                || halfWidth0 <= 0.0F || halfWidth1 <= 0.0F) {
            return;
        }

        // The side vectors are used as given, not normalised. Their length therefore scales the
        // ribbon width, and a caller must pass unit vectors to get widths equal to halfWidth0 and
        // halfWidth1.
        Matrix4f matrix = poseStack.m_85850_().m_252922_();
        Matrix3f normalMatrix = poseStack.m_85850_().m_252943_();
        // coreRatio is passed through Mth.m_14036_ with bounds 0.08 and 0.72, so some edge band is
        // kept at both bounds. With coreRatio 0.5 and halfWidth0 0.2, the core spans ±0.1 and each
        // edge band covers 0.1.
        float normalizedCoreRatio = Mth.m_14036_(coreRatio, 0.08F, 0.72F);
        float coreHalfWidth0 = halfWidth0 * normalizedCoreRatio;
        float coreHalfWidth1 = halfWidth1 * normalizedCoreRatio;

        // The first band runs from -halfWidth, at alpha 0, to the core border, at the edge alpha.
        // This makes the lower edge fade in toward the core.
        ribbonBand(vertexConsumer, matrix, normalMatrix, x0, y0, z0, x1, y1, z1,
                sideX0, sideY0, sideZ0, sideX1, sideY1, sideZ1,
                -halfWidth0, -coreHalfWidth0, -halfWidth1, -coreHalfWidth1,
                edgeColor, 0, edgeAlpha0, 0, edgeAlpha1);
        // The core band keeps the same alpha across its width at each end. Only the change from
        // coreAlpha0 to coreAlpha1 along the length varies it.
        ribbonBand(vertexConsumer, matrix, normalMatrix, x0, y0, z0, x1, y1, z1,
                sideX0, sideY0, sideZ0, sideX1, sideY1, sideZ1,
                -coreHalfWidth0, coreHalfWidth0, -coreHalfWidth1, coreHalfWidth1,
                coreColor, coreAlpha0, coreAlpha0, coreAlpha1, coreAlpha1);
        // The last band mirrors the first: the edge alpha at the core border falls to 0 at
        // +halfWidth.
        ribbonBand(vertexConsumer, matrix, normalMatrix, x0, y0, z0, x1, y1, z1,
                sideX0, sideY0, sideZ0, sideX1, sideY1, sideZ1,
                coreHalfWidth0, halfWidth0, coreHalfWidth1, halfWidth1,
                edgeColor, edgeAlpha0, 0, edgeAlpha1, 0);
    }

    /**
     * Emits one strip between two side offsets at the start point and two at the end point.
     * Vertices go start-offset00, end-offset10, end-offset11, start-offset01, so alpha10 belongs
     * to the second vertex and alpha01 to the fourth. The side vector of each end is used as that
     * end's normal.
     */
    private static void ribbonBand(
            VertexConsumer vertexConsumer,
            Matrix4f matrix,
            Matrix3f normalMatrix,
            float x0,
            float y0,
            float z0,
            float x1,
            float y1,
            float z1,
            float sideX0,
            float sideY0,
            float sideZ0,
            float sideX1,
            float sideY1,
            float sideZ1,
            float offset00,
            float offset01,
            float offset10,
            float offset11,
            int color,
            int alpha00,
            int alpha01,
            int alpha10,
            int alpha11
    ) {
        // u runs 0 to 1 along the segment, and v is 1 on the first-offset side and 0 on the
        // second.
        vertex(vertexConsumer, matrix, normalMatrix,
                x0 + sideX0 * offset00,
                y0 + sideY0 * offset00,
                z0 + sideZ0 * offset00,
                color, alpha00, 0.0F, 1.0F, sideX0, sideY0, sideZ0);
        vertex(vertexConsumer, matrix, normalMatrix,
                x1 + sideX1 * offset10,
                y1 + sideY1 * offset10,
                z1 + sideZ1 * offset10,
                color, alpha10, 1.0F, 1.0F, sideX1, sideY1, sideZ1);
        vertex(vertexConsumer, matrix, normalMatrix,
                x1 + sideX1 * offset11,
                y1 + sideY1 * offset11,
                z1 + sideZ1 * offset11,
                color, alpha11, 1.0F, 0.0F, sideX1, sideY1, sideZ1);
        vertex(vertexConsumer, matrix, normalMatrix,
                x0 + sideX0 * offset01,
                y0 + sideY0 * offset01,
                z0 + sideZ0 * offset01,
                color, alpha01, 0.0F, 0.0F, sideX0, sideY0, sideZ0);
    }

    /**
     * 沿线段放置两个互相垂直的渐细平面，形成十字截面的光束。
     */
    static void taperedCrossBeam(
            PoseStack poseStack,
            VertexConsumer vertexConsumer,
            float x0,
            float y0,
            float z0,
            float x1,
            float y1,
            float z1,
            float halfWidth0,
            float halfWidth1,
            int color,
            int alpha0,
            int alpha1
    ) {
        // Only halfWidth0 is checked. A zero halfWidth1 is still drawn and pinches both planes to
        // a point at the end.
        if ((alpha0 <= 0 && alpha1 <= 0) || halfWidth0 <= 0.0F) {
            return;
        }

        // The axis is scaled by Mth.m_264536_ of its squared length. The 0.000001 floor keeps that
        // argument above zero when both end points coincide.
        float axisX = x1 - x0;
        float axisY = y1 - y0;
        float axisZ = z1 - z0;
        float axisInverseLength = Mth.m_264536_(Math.max(0.000001F, axisX * axisX + axisY * axisY + axisZ * axisZ));
        axisX *= axisInverseLength;
        axisY *= axisInverseLength;
        axisZ *= axisInverseLength;

        // firstSide is (-axisZ, 0, axisX) scaled, so its dot product with the axis is -axisZ*axisX
        // + axisX*axisZ = 0 and it stays horizontal. For an axis straight up, axisX and axisZ are
        // both 0, the floor keeps the argument positive, and both sides come out zero until the
        // fallback below replaces them.
        float flatInverseLength = Mth.m_264536_(Math.max(0.000001F, axisX * axisX + axisZ * axisZ));
        float firstSideX = -axisZ * flatInverseLength;
        float firstSideY = 0.0F;
        float firstSideZ = axisX * flatInverseLength;
        // secondSide is perpendicular to the axis: -axisY*axisX² + axisY*(axisX² + axisZ²) -
        // axisY*axisZ² = 0. It is also perpendicular to firstSide, so the two quads cross at a
        // right angle around the beam.
        float secondSideX = -axisY * axisX * flatInverseLength;
        float secondSideY = (axisX * axisX + axisZ * axisZ) * flatInverseLength;
        float secondSideZ = -axisY * axisZ * flatInverseLength;
        // A near-vertical axis has no usable horizontal part, so the two sides fall back to the X
        // and Z axes, which are both at right angles to a vertical axis.
        if (axisX * axisX + axisZ * axisZ < 0.000001F) {
            firstSideX = 1.0F;
            firstSideZ = 0.0F;
            secondSideX = 0.0F;
            secondSideY = 0.0F;
            secondSideZ = 1.0F;
        }

        Matrix4f matrix = poseStack.m_85850_().m_252922_();
        Matrix3f normalMatrix = poseStack.m_85850_().m_252943_();
        // Each side vector spans one plane, and the two planes together give the plus-shaped
        // cross-section. Both use the same widths and alphas.
        taperedBeamQuad(vertexConsumer, matrix, normalMatrix, x0, y0, z0, x1, y1, z1,
                firstSideX, firstSideY, firstSideZ, halfWidth0, halfWidth1, color, alpha0, alpha1);
        taperedBeamQuad(vertexConsumer, matrix, normalMatrix, x0, y0, z0, x1, y1, z1,
                secondSideX, secondSideY, secondSideZ, halfWidth0, halfWidth1, color, alpha0, alpha1);
    }

    /**
     * Vertices go start minus side, end minus side, end plus side, start plus side. Alpha changes
     * only along the length, and the side vector doubles as the normal.
     */
    private static void taperedBeamQuad(
            VertexConsumer vertexConsumer,
            Matrix4f matrix,
            Matrix3f normalMatrix,
            float x0,
            float y0,
            float z0,
            float x1,
            float y1,
            float z1,
            float sideX,
            float sideY,
            float sideZ,
            float halfWidth0,
            float halfWidth1,
            int color,
            int alpha0,
            int alpha1
    ) {
        vertex(vertexConsumer, matrix, normalMatrix,
                x0 - sideX * halfWidth0,
                y0 - sideY * halfWidth0,
                z0 - sideZ * halfWidth0,
                color, alpha0, 0.0F, 1.0F, sideX, sideY, sideZ);
        vertex(vertexConsumer, matrix, normalMatrix,
                x1 - sideX * halfWidth1,
                y1 - sideY * halfWidth1,
                z1 - sideZ * halfWidth1,
                color, alpha1, 1.0F, 1.0F, sideX, sideY, sideZ);
        vertex(vertexConsumer, matrix, normalMatrix,
                x1 + sideX * halfWidth1,
                y1 + sideY * halfWidth1,
                z1 + sideZ * halfWidth1,
                color, alpha1, 1.0F, 0.0F, sideX, sideY, sideZ);
        vertex(vertexConsumer, matrix, normalMatrix,
                x0 + sideX * halfWidth0,
                y0 + sideY * halfWidth0,
                z0 + sideZ * halfWidth0,
                color, alpha0, 0.0F, 0.0F, sideX, sideY, sideZ);
    }

    /**
     * 水平（XZ 平面）柔边圆环，半径随角度波动；边缘向内外渐隐，中间为实心核心。
     */
    static void softHorizontalRing(
            PoseStack poseStack,
            VertexConsumer vertexConsumer,
            float y,
            float radius,
            float halfWidth,
            int segments,
            float wobble,
            float phase,
            int edgeColor,
            int edgeAlpha,
            int coreColor,
            int coreAlpha
    ) {
        // Fewer than 8 segments, a radius not above halfWidth, or a non-positive coreAlpha all
        // draw nothing. This holds even when edgeAlpha is positive.
        if (segments < 8 || radius <= halfWidth || coreAlpha <= 0) {
            return;
        }

        Matrix4f matrix = poseStack.m_85850_().m_252922_();
        Matrix3f normalMatrix = poseStack.m_85850_().m_252943_();
        // The core is 0.24 of the half-width. For example, halfWidth 0.5 gives a core from -0.12
        // to +0.12 and edge bands 0.38 wide on each side.
        float coreHalfWidth = halfWidth * 0.24F;
        for (int segment = 0; segment < segments; segment++) {
            // The last segment's angle1 equals a full turn, so the strip closes on itself. With 8
            // segments each step is about 0.785 radians.
            float angle0 = 6.2831855F * segment / segments;
            float angle1 = 6.2831855F * (segment + 1.0F) / segments;
            // Both ends of a segment are scaled by ringWave at their own angle, so neighbouring
            // segments meet at the same radius and the ring has no gaps.
            float radius0 = radius * ringWave(angle0, wobble, phase);
            float radius1 = radius * ringWave(angle1, wobble, phase);

            // This inner edge band rises from alpha 0 at radius - halfWidth to edgeAlpha at the
            // core.
            horizontalRingBand(vertexConsumer, matrix, normalMatrix, y, angle0, angle1,
                    radius0 - halfWidth, radius1 - halfWidth,
                    radius0 - coreHalfWidth, radius1 - coreHalfWidth,
                    edgeColor, 0, edgeAlpha);
            horizontalRingBand(vertexConsumer, matrix, normalMatrix, y, angle0, angle1,
                    radius0 - coreHalfWidth, radius1 - coreHalfWidth,
                    radius0 + coreHalfWidth, radius1 + coreHalfWidth,
                    coreColor, coreAlpha, coreAlpha);
            // This outer edge band falls from edgeAlpha at the core to 0 at radius + halfWidth.
            horizontalRingBand(vertexConsumer, matrix, normalMatrix, y, angle0, angle1,
                    radius0 + coreHalfWidth, radius1 + coreHalfWidth,
                    radius0 + halfWidth, radius1 + halfWidth,
                    edgeColor, edgeAlpha, 0);
        }
    }

    /**
     * 竖直（XY 平面）柔边圆环，结构与水平圆环相同。
     */
    static void softPlanarRing(
            PoseStack poseStack,
            VertexConsumer vertexConsumer,
            float z,
            float radius,
            float halfWidth,
            int segments,
            float wobble,
            float phase,
            int edgeColor,
            int edgeAlpha,
            int coreColor,
            int coreAlpha
    ) {
        // The same guards as softHorizontalRing apply, and the ring lies at depth z instead of
        // height y.
        if (segments < 8 || radius <= halfWidth || coreAlpha <= 0) {
            return;
        }

        Matrix4f matrix = poseStack.m_85850_().m_252922_();
        Matrix3f normalMatrix = poseStack.m_85850_().m_252943_();
        // Core width, segment angles and wobble are computed exactly as in softHorizontalRing.
        // Only the band helper differs, placing points in XY with a +Z normal.
        float coreHalfWidth = halfWidth * 0.24F;
        // As in the horizontal ring, the last segment ends at a full turn.
        for (int segment = 0; segment < segments; segment++) {
            float angle0 = 6.2831855F * segment / segments;
            float angle1 = 6.2831855F * (segment + 1.0F) / segments;
            float radius0 = radius * ringWave(angle0, wobble, phase);
            float radius1 = radius * ringWave(angle1, wobble, phase);

            planarRingBand(vertexConsumer, matrix, normalMatrix, z, angle0, angle1,
                    radius0 - halfWidth, radius1 - halfWidth,
                    radius0 - coreHalfWidth, radius1 - coreHalfWidth,
                    edgeColor, 0, edgeAlpha);
            planarRingBand(vertexConsumer, matrix, normalMatrix, z, angle0, angle1,
                    radius0 - coreHalfWidth, radius1 - coreHalfWidth,
                    radius0 + coreHalfWidth, radius1 + coreHalfWidth,
                    coreColor, coreAlpha, coreAlpha);
            planarRingBand(vertexConsumer, matrix, normalMatrix, z, angle0, angle1,
                    radius0 + coreHalfWidth, radius1 + coreHalfWidth,
                    radius0 + halfWidth, radius1 + halfWidth,
                    edgeColor, edgeAlpha, 0);
        }
    }

    /**
     * Gives a radius factor around 1. Its two wave terms use 5x and 11x the angle and are weighted
     * 0.72 and 0.28, which add up to 1. wobble scales how far the factor moves away from 1, and
     * wobble 0 gives exactly 1 at every angle.
     */
    private static float ringWave(float angle, float wobble, float phase) {
        return 1.0F + wobble * (
                Mth.m_14031_(angle * 5.0F + phase) * 0.72F
                        + Mth.m_14031_(angle * 11.0F - phase * 0.63F) * 0.28F
        );
    }

    /**
     * Points sit at height y, with X from Mth.m_14089_ and Z from Mth.m_14031_ of the angle, times
     * the radius. Vertices go inner0, inner1, outer1, outer0 with normal +Y. u follows the angle,
     * and v is 1 on the inner edge and 0 on the outer edge.
     */
    private static void horizontalRingBand(
            VertexConsumer vertexConsumer,
            Matrix4f matrix,
            Matrix3f normalMatrix,
            float y,
            float angle0,
            float angle1,
            float inner0,
            float inner1,
            float outer0,
            float outer1,
            int color,
            int innerAlpha,
            int outerAlpha
    ) {
        vertex(vertexConsumer, matrix, normalMatrix,
                Mth.m_14089_(angle0) * inner0, y, Mth.m_14031_(angle0) * inner0,
                color, innerAlpha, 0.0F, 1.0F, 0.0F, 1.0F, 0.0F);
        vertex(vertexConsumer, matrix, normalMatrix,
                Mth.m_14089_(angle1) * inner1, y, Mth.m_14031_(angle1) * inner1,
                color, innerAlpha, 1.0F, 1.0F, 0.0F, 1.0F, 0.0F);
        vertex(vertexConsumer, matrix, normalMatrix,
                Mth.m_14089_(angle1) * outer1, y, Mth.m_14031_(angle1) * outer1,
                color, outerAlpha, 1.0F, 0.0F, 0.0F, 1.0F, 0.0F);
        vertex(vertexConsumer, matrix, normalMatrix,
                Mth.m_14089_(angle0) * outer0, y, Mth.m_14031_(angle0) * outer0,
                color, outerAlpha, 0.0F, 0.0F, 0.0F, 1.0F, 0.0F);
    }

    /**
     * This is the XY counterpart of horizontalRingBand. It uses the same vertex order and UVs,
     * with Y taking the Mth.m_14031_ term, z fixed and a +Z normal.
     */
    private static void planarRingBand(
            VertexConsumer vertexConsumer,
            Matrix4f matrix,
            Matrix3f normalMatrix,
            float z,
            float angle0,
            float angle1,
            float inner0,
            float inner1,
            float outer0,
            float outer1,
            int color,
            int innerAlpha,
            int outerAlpha
    ) {
        vertex(vertexConsumer, matrix, normalMatrix,
                Mth.m_14089_(angle0) * inner0, Mth.m_14031_(angle0) * inner0, z,
                color, innerAlpha, 0.0F, 1.0F, 0.0F, 0.0F, 1.0F);
        vertex(vertexConsumer, matrix, normalMatrix,
                Mth.m_14089_(angle1) * inner1, Mth.m_14031_(angle1) * inner1, z,
                color, innerAlpha, 1.0F, 1.0F, 0.0F, 0.0F, 1.0F);
        vertex(vertexConsumer, matrix, normalMatrix,
                Mth.m_14089_(angle1) * outer1, Mth.m_14031_(angle1) * outer1, z,
                color, outerAlpha, 1.0F, 0.0F, 0.0F, 0.0F, 1.0F);
        vertex(vertexConsumer, matrix, normalMatrix,
                Mth.m_14089_(angle0) * outer0, Mth.m_14031_(angle0) * outer0, z,
                color, outerAlpha, 0.0F, 0.0F, 0.0F, 0.0F, 1.0F);
    }

    /**
     * This package-level helper takes matrices the caller has already read, so it can be used
     * inside a caller's own batch. Its UVs run (0,1), (1,1), (1,0), (0,0), the same corner layout
     * as the other quads.
     */
    static void quad(
            VertexConsumer vertexConsumer,
            Matrix4f matrix,
            Matrix3f normalMatrix,
            float x0,
            float y0,
            float z0,
            int alpha0,
            float x1,
            float y1,
            float z1,
            int alpha1,
            float x2,
            float y2,
            float z2,
            int alpha2,
            float x3,
            float y3,
            float z3,
            int alpha3,
            int color,
            float nx,
            float ny,
            float nz
    ) {
        vertex(vertexConsumer, matrix, normalMatrix, x0, y0, z0, color, alpha0, 0.0F, 1.0F, nx, ny, nz);
        vertex(vertexConsumer, matrix, normalMatrix, x1, y1, z1, color, alpha1, 1.0F, 1.0F, nx, ny, nz);
        vertex(vertexConsumer, matrix, normalMatrix, x2, y2, z2, color, alpha2, 1.0F, 0.0F, nx, ny, nz);
        vertex(vertexConsumer, matrix, normalMatrix, x3, y3, z3, color, alpha3, 0.0F, 0.0F, nx, ny, nz);
    }

    /**
     * color packs red in bits 16–23, green in 8–15 and blue in 0–7, and its top byte is ignored
     * because alpha is passed separately. For example, 0x3366FF gives 51, 102, 255.
     */
    private static void vertex(
            VertexConsumer vertexConsumer,
            Matrix4f matrix,
            Matrix3f normalMatrix,
            float x,
            float y,
            float z,
            int color,
            int alpha,
            float u,
            float v,
            float nx,
            float ny,
            float nz
    ) {
        // Attributes are written in the fixed chain order, ending with m_5752_, so each call
        // yields one complete vertex.
        vertexConsumer.m_252986_(matrix, x, y, z)
                .m_6122_((color >> 16) & 255, (color >> 8) & 255, color & 255, alpha)
                .m_7421_(u, v)
                .m_86008_(OverlayTexture.f_118083_)
                .m_85969_(FULL_LIGHT)
                .m_252939_(normalMatrix, nx, ny, nz)
                .m_5752_();
    }

    /**
     * value is bounded with Mth.m_14036_ to 0..1, scaled by 255, rounded, and then bounded again
     * with Mth.m_14045_ to 0..255. For example, 0.5 gives 127.5, which rounds to 128. Negative
     * values give 0 and values above 1 give 255.
     */
    static int toAlpha(float value) {
        return Mth.m_14045_(Math.round(Mth.m_14036_(value, 0.0F, 1.0F) * 255.0F), 0, 255);
    }

    static float positiveModulo(float value, float modulus) {
        // A modulus that is zero, negative or NaN returns 0, since the negated comparison catches
        // NaN too.
        if (!(modulus > 0.0F)) {
            return 0.0F;
        }
        // Java's % keeps the sign of value, so a negative remainder is moved up by one modulus.
        // For example, -1 with modulus 4 gives -1, then 3, and 5 gives 1.
        float remainder = value % modulus;
        return remainder < 0.0F ? remainder + modulus : remainder;
    }

    /**
     * Scrambles the bits of an int with alternating xor-shifts and multiplies. Multiplies wrap on
     * overflow, and the same input always gives the same output.
     */
    static int mix(int value) {
        value ^= value >>> 16;
        value *= 0x7FEB352D;
        value ^= value >>> 15;
        value *= 0x846CA68B;
        return value ^ (value >>> 16);
    }

    /**
     * Keeps the low 24 bits and divides by 16777215, so the result is between 0 and 1 inclusive.
     * For example, 0x00FFFFFF gives 1.0 and 0 gives 0.0.
     */
    static float unit(int value) {
        return (value & 0x00FFFFFF) / 16777215.0F;
    }
}
