/*
 * Draws two body effects from an animation PoseFrame: mist ribbons that wrap around the body and a
 * starfield placed inside an articulated body volume. renderBodyHuggingMist first calls
 * prepareMistSort, which orders layers far-to-near into static scratch arrays. It then derives
 * each layer's shape from a per-layer hash and emits it segment by segment through
 * renderWorldMistSegment, which builds quads with DharmaBodyRenderPrimitives.quad.
 * renderBodyStarfield sets its star count with scaledDensityCount and densityMultiplier, maps each
 * star to a body segment with bodyStarSegment, and draws a starBurst3D for it. The mist sort
 * arrays and the star position buffer are shared static state, so one draw call must finish before
 * another starts.
 */
package com.teldavo.cultivation.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.teldavo.cultivation.client.DharmaBodyAnimationTimeline;

import net.minecraft.util.Mth;

import org.joml.Matrix3f;
import org.joml.Matrix4f;

/**
 * Static-only holder; the private constructor keeps it from being instantiated.
 */
final class DharmaBodyAtmosphereRenderer {
    /**
     * Base star counts per LOD; each equals the sum of the matching BODY_STAR_SEGMENT_COUNTS row
     * (128, 64, 24), so every index below it maps to a segment.
     */
    static final int BODY_STAR_LOD0_COUNT = 128;
    static final int BODY_STAR_LOD1_COUNT = 64;
    static final int BODY_STAR_LOD2_COUNT = 24;
    /**
     * Exponent and cap for LOD0 in densityMultiplier; the cap also sets the hard star limit,
     * round(128 * 2.3) = 294.
     */
    static final float NEAR_DENSITY_EXPONENT = 1.2F;
    static final float NEAR_DENSITY_CAP = 2.3F;
    static final float MID_DENSITY_EXPONENT = 0.65F;
    static final float MID_DENSITY_CAP = 1.5F;
    /**
     * One row per LOD, twelve per-segment budgets each; bodyStarSegment walks a row, subtracting
     * budgets until the star index fits.
     */
    private static final int[][] BODY_STAR_SEGMENT_COUNTS = new int[][] {
        { 32, 24, 8, 8, 8, 8, 5, 5, 8, 8, 7, 7 },
        { 16, 12, 4, 4, 4, 4, 3, 3, 4, 4, 3, 3 },
        { 6, 4, 2, 2, 2, 2, 1, 1, 1, 1, 1, 1 }
    };
    /**
     * Mist layer counts per LOD; the LOD0 value is the largest and sizes the sort scratch arrays.
     */
    static final int BODY_MIST_LOD0_COUNT = 18;
    static final int BODY_MIST_LOD1_COUNT = 10;
    static final int BODY_MIST_LOD2_COUNT = 5;
    static final int BODY_MIST_LOD0_SEGMENTS = 8;
    static final int BODY_MIST_LOD1_SEGMENTS = 6;
    static final int BODY_MIST_LOD2_SEGMENTS = 4;
    /**
     * Peak alpha factors for cyan and gold layers, applied before the activation, front and
     * envelope factors.
     */
    static final float BODY_MIST_CYAN_ALPHA = 0.42F;
    static final float BODY_MIST_GOLD_ALPHA = 0.37F;
    /**
     * End value that mistFrontAlpha blends toward as a segment turns to face the camera.
     */
    static final float BODY_MIST_FRONT_ALPHA_MULTIPLIER = 0.60F;
    /**
     * Share of layers drawn in gold: round(18 * 0.22) = 4 at LOD0, 2 at LOD1, 1 at LOD2, with at
     * least one.
     */
    static final float BODY_MIST_GOLD_FRACTION = 0.22F;
    /**
     * Colours packed as 0xRRGGBB and passed straight to the quad and star primitives.
     */
    private static final int WATER_CYAN = 0x81C9BE;
    private static final int BRIGHT_CYAN = 0xA3E9DF;
    private static final int MINT_WHITE = 0xB9E3DC;
    private static final int PURE_MINT = 0xDFF3F1;
    private static final int DHARMA_GOLD = 0xEAD6A4;
    /**
     * Scratch buffers that prepareMistSort fills and renderBodyHuggingMist reads, so each frame's
     * sort allocates nothing.
     */
    private static final int[] MIST_SORT_ORDER = new int[BODY_MIST_LOD0_COUNT];
    private static final float[] MIST_SORT_DISTANCE = new float[BODY_MIST_LOD0_COUNT];
    /**
     * Output buffer for one star position, overwritten for every star before it is read.
     */
    private static final float[] BODY_STAR_POSITION = new float[3];

    private DharmaBodyAtmosphereRenderer() {}

    /**
     * Draws one straight mist ribbon segment between two endpoints: two horizontal halves whose outer edges fade
     * out, plus one vertical side quad facing along the ribbon's side direction.
     */
    static void renderWorldMistSegment(
        VertexConsumer consumer, Matrix4f pose, Matrix3f normal,
        float startX, float startY, float startZ,
        float endX, float endY, float endZ,
        float halfWidthStart, float halfWidthEnd, float halfHeight,
        int color, int alphaStart, int alphaEnd) {
        // Nothing to draw when both ends are transparent; a single transparent end still renders,
        // fading along the segment.
        if (alphaStart <= 0 && alphaEnd <= 0) {
            return;
        }
        float tangentX = endX - startX;
        float tangentZ = endZ - startZ;
        float horizontalLengthSq = tangentX * tangentX + tangentZ * tangentZ;
        float sideX;
        float sideZ;
        // A vertical or zero-length segment has no horizontal direction, so a fixed X-axis side
        // vector stands in and avoids scaling by a near-zero length.
        if (horizontalLengthSq <= 1.0E-8F) {
            sideX = 1.0F;
            sideZ = 0.0F;
        } else {
            float invLength = Mth.m_264536_(horizontalLengthSq);
            sideX = -tangentZ * invLength;
            sideZ = tangentX * invLength;
        }
        float outerStartX = sideX * halfWidthStart;
        float outerStartZ = sideZ * halfWidthStart;
        float outerEndX = sideX * halfWidthEnd;
        float outerEndZ = sideZ * halfWidthEnd;
        // The outer edges keep 4% of the centre alpha, so the ribbon fades sideways; alpha 200
        // gives round(8.0) = 8.
        int outerAlphaStart = Math.max(0, Math.round(alphaStart * 0.04F));
        int outerAlphaEnd = Math.max(0, Math.round(alphaEnd * 0.04F));

        // Horizontal half on the negative side, fading toward its outer edge.
        DharmaBodyRenderPrimitives.quad(
            consumer, pose, normal,
            startX - outerStartX, startY, startZ - outerStartZ, outerAlphaStart,
            endX - outerEndX, endY, endZ - outerEndZ, outerAlphaEnd,
            endX, endY, endZ, alphaEnd,
            startX, startY, startZ, alphaStart,
            color, 0.0F, 1.0F, 0.0F);
        // Horizontal half on the positive side, fading toward its outer edge.
        DharmaBodyRenderPrimitives.quad(
            consumer, pose, normal,
            startX, startY, startZ, alphaStart,
            endX, endY, endZ, alphaEnd,
            endX + outerEndX, endY, endZ + outerEndZ, outerAlphaEnd,
            startX + outerStartX, startY, startZ + outerStartZ, outerAlphaStart,
            color, 0.0F, 1.0F, 0.0F);

        // Vertical side quad along the centre line, giving the ribbon some thickness.
        int outerSideAlphaStart = Math.max(1, Math.round(alphaStart * 0.42F));
        // The side quad takes 42% of alpha with a floor of 1, so an end with alpha 0 still gets 1
        // here; alpha 200 gives 84.
        int outerSideAlphaEnd = Math.max(1, Math.round(alphaEnd * 0.42F));
        DharmaBodyRenderPrimitives.quad(
            consumer, pose, normal,
            startX, startY - halfHeight, startZ, outerSideAlphaStart,
            endX, endY - halfHeight, endZ, outerSideAlphaEnd,
            endX, endY + halfHeight, endZ, outerSideAlphaEnd,
            startX, startY + halfHeight, startZ, outerSideAlphaStart,
            color, sideX, 0.0F, sideZ);
    }

    /**
     * Draws one mist ribbon segment along an arc around the origin: two horizontal halves whose inner and outer
     * edges fade out, plus one vertical quad facing outward from the arc's middle angle.
     */
    static void renderWorldMistArcSegment(
        VertexConsumer consumer, Matrix4f pose, Matrix3f normal,
        float startAngle, float endAngle, float startRadius, float endRadius,
        float startY, float endY, float halfWidth, float halfHeight, int color, int alpha) {
        // Unlike the straight version, the arc uses one alpha for both ends.
        if (alpha <= 0) {
            return;
        }
        // Inner and outer radii offset the centre radius by halfWidth, giving the fading band on
        // each side of the centre line.
        float innerStart = startRadius - halfWidth;
        float innerEnd = endRadius - halfWidth;
        float outerStart = startRadius + halfWidth;
        float outerEnd = endRadius + halfWidth;
        int outerAlpha = Math.max(0, Math.round(alpha * 0.04F));

        DharmaBodyRenderPrimitives.quad(
            consumer, pose, normal,
            Mth.m_14089_(startAngle) * innerStart, startY, Mth.m_14031_(startAngle) * innerStart, outerAlpha,
            Mth.m_14089_(endAngle) * innerEnd, endY, Mth.m_14031_(endAngle) * innerEnd, outerAlpha,
            Mth.m_14089_(endAngle) * endRadius, endY, Mth.m_14031_(endAngle) * endRadius, alpha,
            Mth.m_14089_(startAngle) * startRadius, startY, Mth.m_14031_(startAngle) * startRadius, alpha,
            color, 0.0F, 1.0F, 0.0F);
        DharmaBodyRenderPrimitives.quad(
            consumer, pose, normal,
            Mth.m_14089_(startAngle) * startRadius, startY, Mth.m_14031_(startAngle) * startRadius, alpha,
            Mth.m_14089_(endAngle) * endRadius, endY, Mth.m_14031_(endAngle) * endRadius, alpha,
            Mth.m_14089_(endAngle) * outerEnd, endY, Mth.m_14031_(endAngle) * outerEnd, outerAlpha,
            Mth.m_14089_(startAngle) * outerStart, startY, Mth.m_14031_(startAngle) * outerStart, outerAlpha,
            color, 0.0F, 1.0F, 0.0F);
        // The side quad's normal comes from the arc's middle angle, so the whole quad shares one
        // facing.
        int outerSideAlpha = Math.max(1, Math.round(alpha * 0.42F));
        DharmaBodyRenderPrimitives.quad(
            consumer, pose, normal,
            Mth.m_14089_(startAngle) * startRadius, startY - halfHeight, Mth.m_14031_(startAngle) * startRadius, outerSideAlpha,
            Mth.m_14089_(endAngle) * endRadius, endY - halfHeight, Mth.m_14031_(endAngle) * endRadius, outerSideAlpha,
            Mth.m_14089_(endAngle) * endRadius, endY + halfHeight, Mth.m_14031_(endAngle) * endRadius, outerSideAlpha,
            Mth.m_14089_(startAngle) * startRadius, startY + halfHeight, Mth.m_14031_(startAngle) * startRadius, outerSideAlpha,
            color, Mth.m_14089_((startAngle + endAngle) * 0.5F), 0.0F, Mth.m_14031_((startAngle + endAngle) * 0.5F));
    }

    /**
     * Draws seeded mist ribbons wrapped around the body, sorted far-to-near from the camera. Layers fade in one
     * after another as the intensity rises, and ribbons in front of the camera are dimmed.
     */
    static void renderBodyHuggingMist(
        PoseStack poseStack, VertexConsumer consumer, DharmaBodyAnimationTimeline.PoseFrame frame,
        float age, int seed, int lod, float cameraLocalX, float cameraLocalY, float cameraLocalZ,
        float presentationAlphaMultiplier) {
        // Overall strength is the trio intensity scaled by the caller's multiplier; at 0.003 or
        // below the effect is skipped entirely.
        float body = DharmaBodyAnimationTimeline.immortalTrioIntensity(frame) * presentationAlphaMultiplier;
        if (body <= 0.003F) {
            return;
        }
        // The sort arrays are sized from the LOD0 constant.
        int mistCount = lod == 0 ? BODY_MIST_LOD0_COUNT : lod == 1 ? BODY_MIST_LOD1_COUNT : BODY_MIST_LOD2_COUNT;
        int segments = lod == 0 ? BODY_MIST_LOD0_SEGMENTS : lod == 1 ? BODY_MIST_LOD1_SEGMENTS : BODY_MIST_LOD2_SEGMENTS;
        // Must run before the loop below, which reads the layer order it writes into the shared
        // arrays.
        prepareMistSort(mistCount, age, seed, cameraLocalX, cameraLocalY, cameraLocalZ);
        Matrix4f pose = poseStack.m_85850_().m_252922_();
        Matrix3f normal = poseStack.m_85850_().m_252943_();
        // Layers below this index fade in together early; at LOD2 every layer is early, so all
        // rise together.
        int earlyLayerCount = lod == 0 ? 8 : lod == 1 ? 5 : mistCount;
        // Since 7 shares no factor with 18, 10 or 5, floorMod(7i + 3, count) visits each remainder
        // once, so exactly goldCount layers turn gold; with count 5 only layer 1 does, since 7 + 3
        // = 10.
        int goldCount = Math.max(1, Math.round(mistCount * BODY_MIST_GOLD_FRACTION));

        for (int orderIndex = 0; orderIndex < mistCount; orderIndex++) {
            // Iterates in sorted order but derives everything else from layerIndex, so a layer's
            // shape stays the same whatever its draw position.
            int layerIndex = MIST_SORT_ORDER[orderIndex];
            float layerActivation = mistLayerActivation(body, layerIndex, mistCount, earlyLayerCount);
            if (layerActivation <= 0.002F) {
                continue;
            }
            int hash = mistHash(seed, layerIndex);
            float baseAngle = mistBaseAngle(age, hash);
            float baseRadius = mistBaseRadius(hash);
            float y = mistCenterY(layerIndex, mistCount, hash);
            boolean goldLayer = Math.floorMod(layerIndex * 7 + 3, mistCount) < goldCount;
            int color = goldLayer ? DHARMA_GOLD : mistCyanColor(hash);
            float alpha = body * layerActivation * (goldLayer ? BODY_MIST_GOLD_ALPHA : BODY_MIST_CYAN_ALPHA);
            float verticalSpan = mistVerticalSpan(hash);
            float baseStartY = y - verticalSpan * 0.5F;
            float width = mistHalfWidth(hash);
            // The ribbon thickness is passed as the vertical half-height of the side quad.
            float thickness = 28.1F * Mth.m_14179_(
                DharmaBodyRenderPrimitives.unit(DharmaBodyRenderPrimitives.mix(hash ^ 0x27d4eb2F)),
                0.025F, 0.05F);
            // Segment t values run from 0 to 1, and the end t of one segment is the start t of the
            // next, so endpoints coincide and segments join.
            for (int segment = 0; segment < segments; segment++) {
                float t0 = segment / (float) segments;
                float t1 = (segment + 1.0F) / (float) segments;
                float angle0 = mistAngle(baseAngle, t0, age, hash);
                float angle1 = mistAngle(baseAngle, t1, age, hash);
                float radius0 = mistRadius(baseRadius, t0, age, hash);
                float radius1 = mistRadius(baseRadius, t1, age, hash);
                float startX = Mth.m_14089_(angle0) * radius0;
                float startZ = Mth.m_14031_(angle0) * radius0;
                float endX = Mth.m_14089_(angle1) * radius1;
                float endZ = Mth.m_14031_(angle1) * radius1;
                float startLocalY = mistY(baseStartY, verticalSpan, t0, age, hash);
                float endLocalY = mistY(baseStartY, verticalSpan, t1, age, hash);
                float startEnvelope = mistEnvelope(t0);
                float endEnvelope = mistEnvelope(t1);
                // Front dimming is computed per endpoint, so one segment can fade across its
                // length as it crosses the camera-facing side.
                float startFront = mistFrontAlpha(frontDot(startX, startZ, cameraLocalX, cameraLocalZ), startLocalY);
                float endFront = mistFrontAlpha(frontDot(endX, endZ, cameraLocalX, cameraLocalZ), endLocalY);
                // Width narrows to 76% where the envelope is 0 and reaches full width where it is
                // 1.
                float startHalfWidth = width * (0.76F + 0.24F * startEnvelope);
                float endHalfWidth = width * (0.76F + 0.24F * endEnvelope);
                float alphaStart = alpha * startFront * startEnvelope;
                float alphaEnd = alpha * endFront * endEnvelope;
                renderWorldMistSegment(
                    consumer, pose, normal, startX, startLocalY, startZ, endX, endLocalY, endZ,
                    startHalfWidth, endHalfWidth, thickness, color,
                    DharmaBodyRenderPrimitives.toAlpha(alphaStart), DharmaBodyRenderPrimitives.toAlpha(alphaEnd));
            }
        }
    }

    /**
     * Sorts mist layers far-to-near from the camera by the midpoint of each ribbon, using the preallocated sort
     * arrays instead of allocating during rendering.
     */
    private static void prepareMistSort(int count, float age, int seed, float cameraX, float cameraY, float cameraZ) {
        // Each layer is reduced to its ribbon midpoint (t = 0.5), built with the same helpers and
        // centre-Y arguments as the drawing loop so the sort matches what is drawn.
        for (int i = 0; i < count; i++) {
            int hash = mistHash(seed, i);
            float angle = mistAngle(mistBaseAngle(age, hash), 0.5F, age, hash);
            float radius = mistRadius(mistBaseRadius(hash), 0.5F, age, hash);
            float px = Mth.m_14089_(angle) * radius;
            float pz = Mth.m_14031_(angle) * radius;
            float span = mistVerticalSpan(hash);
            float py = mistY(mistCenterY(i, count, hash) - span * 0.5F, span, 0.5F, age, hash);
            float dx = px - cameraX;
            float dy = py - cameraY;
            float dz = pz - cameraZ;
            MIST_SORT_ORDER[i] = i;
            MIST_SORT_DISTANCE[i] = dx * dx + dy * dy + dz * dz;
        }
        // Insertion sort in descending distance: a slot moves right only when strictly nearer, so
        // the farthest layer comes first and ties keep index order.
        for (int i = 1; i < count; i++) {
            int index = MIST_SORT_ORDER[i];
            float distance = MIST_SORT_DISTANCE[i];
            int j = i - 1;
            while (j >= 0 && MIST_SORT_DISTANCE[j] < distance) {
                MIST_SORT_ORDER[j + 1] = MIST_SORT_ORDER[j];
                MIST_SORT_DISTANCE[j + 1] = MIST_SORT_DISTANCE[j];
                --j;
            }
            MIST_SORT_ORDER[j + 1] = index;
            MIST_SORT_DISTANCE[j + 1] = distance;
        }
    }

    /**
     * Multiplying the index by a large odd constant before mix spreads nearby layers apart; layer
     * 0 hashes just seed XOR the constant.
     */
    private static int mistHash(int seed, int layerIndex) {
        return DharmaBodyRenderPrimitives.mix(seed ^ 0x5A9F3B17 ^ layerIndex * 1663821211);
    }

    private static float mistBaseAngle(float age, int hash) {
        // The hash picks a sweep period and, by its low bit, a direction: even hashes turn one
        // way, odd the other.
        float sweepPeriod = Mth.m_14179_(DharmaBodyRenderPrimitives.unit(hash), 150.0F, 270.0F);
        // With period 200 and age 200, the sweep adds 0.30 * 2π ≈ 1.885 radians to a hashed start
        // angle.
        float direction = (hash & 1) == 0 ? 1.0F : -1.0F;
        return DharmaBodyRenderPrimitives.unit(DharmaBodyRenderPrimitives.mix(hash ^ 0x9E3779B9)) * 6.2831855F
            + direction * age / sweepPeriod * 6.2831855F * 0.30F;
    }

    private static float mistBaseRadius(int hash) {
        return 28.1F * Mth.m_14179_(
            DharmaBodyRenderPrimitives.unit(DharmaBodyRenderPrimitives.mix(hash ^ 0x7FEB352D)),
            0.12F, 0.28F);
    }

    private static float mistCenterY(int layerIndex, int mistCount, int hash) {
        // Layers are stacked by index: at count 18, layer 0 has progress 0.028, giving 0.141
        // before jitter and about 1.27 in height after scaling and the -2.7 offset.
        float progress = (layerIndex + 0.5F) / mistCount;
        float jitter = (DharmaBodyRenderPrimitives.unit(DharmaBodyRenderPrimitives.mix(hash ^ 0xA511E9B3)) - 0.5F)
            * 0.12F;
        // The m_14036_ bounds 0.1 and 0.92 keep jitter from pushing a layer outside the band.
        return -2.7F + 28.1F * Mth.m_14036_(0.12F + progress * 0.76F + jitter,
            0.1F, 0.92F);
    }

    private static float mistVerticalSpan(int hash) {
        return 28.1F * Mth.m_14179_(DharmaBodyRenderPrimitives.unit(DharmaBodyRenderPrimitives.mix(hash ^ 0x846CA68B)),
            0.22F, 0.5F);
    }

    private static float mistHalfWidth(int hash) {
        return 28.1F * Mth.m_14179_(DharmaBodyRenderPrimitives.unit(DharmaBodyRenderPrimitives.mix(hash ^ 0x165667B1)),
            0.05F, 0.135F);
    }

    private static float mistAngle(float baseAngle, float t, float age, int hash) {
        float drift = Mth.m_14179_(DharmaBodyRenderPrimitives.unit(DharmaBodyRenderPrimitives.mix(hash ^ 0x51ED270B)),
            -1.1F, 1.1F);
        float phase = DharmaBodyRenderPrimitives.unit(hash) * 6.2831855F;
        // The wave is zero at both ends and adjacent segment endpoints use identical angles, so sampled polygons meet.
        return baseAngle + (t - 0.5F) * drift
            + Mth.m_14031_(t * 8.0F + phase + age * 0.014F)
            * Mth.m_14031_(3.1415927F * t) * 0.18F;
    }

    private static float mistRadius(float baseRadius, float t, float age, int hash) {
        float phase = DharmaBodyRenderPrimitives.unit(DharmaBodyRenderPrimitives.mix(hash ^ 0xC2B2AE35))
            * 6.2831855F;
        // The radius factor is 0.88 plus a 0.12-weighted wave that moves along t and shifts with
        // age.
        return baseRadius * (0.88F
            + 0.12F * Mth.m_14031_(
            t * 6.2831855F * 1.4F + phase
                - age * 0.017F));
    }

    private static float mistY(float baseStartY, float span, float t, float age, int hash) {
        float phase = DharmaBodyRenderPrimitives.unit(DharmaBodyRenderPrimitives.mix(hash ^ 0x91E10DA5))
            * 6.2831855F;
        // The linear part runs from baseStartY at t = 0 to baseStartY + span at t = 1; since
        // baseStartY is centre minus half the span, the midpoint lands on the layer centre plus
        // the wave.
        return baseStartY + span * t + Mth.m_14031_(3.1415927F * t)
            * Mth.m_14031_(t * 6.2831855F * 1.8F + phase + age * 0.023F)
            * 0.92F;
    }

    private static float mistEnvelope(float t) {
        // Negative values are cut to 0 before the 0.40 power, which raises small values and so
        // keeps ribbon ends from thinning too fast.
        return (float) Math.pow(Math.max(0.0F, Mth.m_14031_(3.1415927F * t)), 0.40D);
    }

    private static float frontDot(float x, float z, float cameraX, float cameraZ) {
        // Multiplying the two squared lengths lets one m_264536_ call scale by both lengths at
        // once; a point or camera at the axis gives 0, so no front dimming.
        float lengthSq = (x * x + z * z) * (cameraX * cameraX + cameraZ * cameraZ);
        if (lengthSq <= 0.000001F) {
            return 0.0F;
        }
        return Mth.m_14036_((x * cameraX + z * cameraZ) * Mth.m_264536_(lengthSq), -1.0F, 1.0F);
    }

    private static float mistFrontAlpha(float dot, float localY) {
        // Only segments on the camera's side (positive dot) dim, toward
        // BODY_MIST_FRONT_ALPHA_MULTIPLIER as the dot grows; the far side keeps full alpha.
        float alpha = dot > 0.0F ? Mth.m_14179_(dot, 1.0F, BODY_MIST_FRONT_ALPHA_MULTIPLIER) : 1.0F;
        // Segments that face the camera strongly and sit above this height are dimmed again by
        // 0.55.
        if (dot > 0.55F && localY > 12.755001F) {
            alpha *= 0.55F;
        }
        return alpha;
    }

    private static float mistLayerActivation(float body, int layerIndex, int mistCount, int earlyLayerCount) {
        // Early layers all follow body / 0.24, so they reach their peak by the time overall
        // strength reaches 0.24.
        if (layerIndex < earlyLayerCount) {
            return DharmaBodyAnimationTimeline.smootherstep(body / 0.24F);
        }
        // Later layers get thresholds spread from 0.18 to 0.78; at LOD0 (18 layers, 8 early) layer
        // 8 starts at 0.18, layer 17 at 0.78, and each finishes rising 0.2 above its threshold.
        float denominator = Math.max(1.0F, mistCount - earlyLayerCount - 1.0F);
        float threshold = 0.18F
            + (layerIndex - earlyLayerCount) / denominator * 0.6F;
        return DharmaBodyAnimationTimeline.smootherstep(
            Mth.m_14036_((body - threshold) / 0.2F, 0.0F, 1.0F));
    }

    private static int mistCyanColor(int hash) {
        // floorMod keeps negative hashes in 0 to 3, so every hash maps to one of the four cyan
        // shades.
        return switch (Math.floorMod(hash, 4)) {
            case 1 -> MINT_WHITE;
            case 2 -> BRIGHT_CYAN;
            case 3 -> PURE_MINT;
            default -> WATER_CYAN;
        };
    }

    /**
     * Draws sparkling points inside the articulated body. Strength is the larger of energy and
     * halo intensity times the multiplier, and the effect is skipped at 0.010 or below.
     */
    static void renderBodyStarfield(
        PoseStack poseStack, VertexConsumer consumer, DharmaBodyAnimationTimeline.PoseFrame frame,
        float age, int seed, float presentationScale, int lod, float presentationAlphaMultiplier) {
        float body = Math.max(frame.energyIntensity(), frame.haloIntensity()) * presentationAlphaMultiplier;
        if (body <= 0.010F) {
            return;
        }
        int baseStars = lod == 0 ? BODY_STAR_LOD0_COUNT : lod == 1 ? BODY_STAR_LOD1_COUNT : BODY_STAR_LOD2_COUNT;
        // The hard limit per LOD: 294 at LOD0, 96 at LOD1, 24 otherwise, whatever the presentation
        // scale.
        int densityCap = Math.round(baseStars * (lod == 0 ? NEAR_DENSITY_CAP : lod == 1 ? MID_DENSITY_CAP : 1.0F));
        int stars = scaledDensityCount(baseStars, presentationScale, lod, densityCap);
        DharmaBodyVisualGeometry.ArticulatedFrame articulated = DharmaBodyVisualGeometry.articulatedFrame(frame);
        for (int i = 0; i < stars; i++) {
            int hash = DharmaBodyRenderPrimitives.mix(seed ^ 0x4A39B70D ^ i * 1663821211);
            float slot = DharmaBodyRenderPrimitives.unit(DharmaBodyRenderPrimitives.mix(hash ^ 0x9E3779B9));
            float band = DharmaBodyRenderPrimitives.unit(DharmaBodyRenderPrimitives.mix(hash ^ 0x7FEB352D));
            float phase = DharmaBodyRenderPrimitives.unit(DharmaBodyRenderPrimitives.mix(hash ^ 0x846CA68B));
            // Stars past the base count wrap with i % baseStars and reuse the segment budgets from
            // the start; at LOD0 star 130 goes to segment 0.
            articulated.sampleBodyVolume(bodyStarSegment(lod, i % baseStars), slot, band, phase, BODY_STAR_POSITION);
            float wake = age * (0.095F + phase * 0.14F) + slot * 6.2831855F;
            float broadWake = Math.max(0.0F, Mth.m_14031_(wake));
            // Brightness stays at 0.16 when the wave is at or below zero and rises to 1.0 at its
            // peak; the fourth power keeps peaks brief (wave 0.5 gives about 0.21).
            float sparkle = 0.16F + 0.84F * broadWake * broadWake * broadWake * broadWake;
            // Every 19th star, star 0 included, gets 0.10 extra size.
            float size = 0.040F + band * 0.115F + (i % 19 == 0 ? 0.10F : 0.0F);
            // Gold is checked first, so stars divisible by both 17 and 7, such as 119, are gold;
            // star 0 is gold and enlarged.
            int color = i % 17 == 0 ? DHARMA_GOLD : i % 7 == 0 ? BRIGHT_CYAN : PURE_MINT;
            DharmaBodyRenderPrimitives.starBurst3D(
                poseStack, consumer, BODY_STAR_POSITION[0], BODY_STAR_POSITION[1],
                BODY_STAR_POSITION[2], size, color, DharmaBodyRenderPrimitives.toAlpha(body * sparkle * 0.92F));
        }
    }

    private static int bodyStarSegment(int lod, int starIndex) {
        // The lod is bounded to rows 0 to 2 with m_14045_; each row's budgets sum to its LOD's
        // base count, so indices below that count always return.
        int[] counts = BODY_STAR_SEGMENT_COUNTS[Mth.m_14045_(lod, 0, 2)];
        int index = starIndex;
        for (int segment = 0; segment < counts.length; segment++) {
            if (index < counts[segment]) {
                return segment;
            }
            index -= counts[segment];
        }
        throw new IllegalArgumentException("body star index outside LOD budget");
    }

    /**
     * LOD2 and beyond never gain density; nearer LODs grow with scale by their exponent, up to
     * their cap.
     */
    static float densityMultiplier(float presentationScale, int lod) {
        if (lod >= 2) {
            return 1.0F;
        }
        // Scales below 1 are raised to 1, so a small presentation never thins the stars below the
        // base count.
        float baseScale = Math.max(1.0F, presentationScale);
        float multiplier = (float) Math.pow(baseScale, lod == 0 ? NEAR_DENSITY_EXPONENT : MID_DENSITY_EXPONENT);
        return Math.min(lod == 0 ? NEAR_DENSITY_CAP : MID_DENSITY_CAP, multiplier);
    }

    /**
     * Result lies between baseCount and renderCap; at LOD0 scale 2 gives 2^1.2 ≈ 2.297, so
     * round(128 * 2.297) = 294, equal to the cap; at LOD1 2^0.65 ≈ 1.569 is capped to 1.5, giving
     * 96.
     */
    static int scaledDensityCount(int baseCount, float presentationScale, int lod, int renderCap) {
        return Math.min(renderCap, Math.max(baseCount, Math.round(baseCount * densityMultiplier(presentationScale, lod))));
    }

}
