/*
 * Draws a glacial wall segment entity purely from generated, vertex-coloured geometry on a white
 * texture. Each render call first condenses the entity's state into a Frame: formation, melt and
 * release progress, scales, health, seed and facing. The release reason then selects the geometry:
 * a standing ice slab with accents while active, a sinking slab with a water stain when melted or
 * replaced, and scattering shards otherwise. Variation comes from a stateless integer hash of the
 * visual seed plus a per-feature salt, so a segment keeps the same shape between frames. Every
 * shape helper ends in quad or triangle, which write vertices through vertex in the wall's rotated
 * local space.
 */
package com.teldavo.cultivation.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;
import com.teldavo.cultivation.client.TimeStasisClientEffects;
import com.teldavo.cultivation.entity.GlacialWallSegmentEntity;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

import org.jetbrains.annotations.NotNull;
import org.joml.Matrix3f;
import org.joml.Matrix4f;

public final class GlacialWallSegmentRenderer extends EntityRenderer<GlacialWallSegmentEntity> {

    /**
     * The shared texture for both buffers; colour comes only from per-vertex RGBA, so every vertex
     * uses UV 0,0.
     */
    private static final ResourceLocation WHITE = new ResourceLocation("textures/misc/white.png");

    /**
     * The slab face is a 4 by 7 grid of cells; the 4 columns need 5 top-edge heights from
     * topHeight, with boundaries 0 to 4.
     */
    private static final int GRID_COLUMNS = 4;
    private static final int GRID_ROWS = 7;
    /**
     * The frost ring is approximated by this many flat annulus sectors of 15 degrees each.
     */
    private static final int FROST_RING_SEGMENTS = 24;

    private static final int ICE_DEEP = 0x75C7E5;
    private static final int ICE_MID = 0xB5EAF6;
    private static final int ICE_BRIGHT = 0xECFFFF;
    private static final int ICE_SHADOW = 0x559DBF;
    private static final int CRACK = 0xF8FFFF;
    private static final int WATER = 0x75D8EC;

    public GlacialWallSegmentRenderer(final EntityRendererProvider.Context context) {
        super(context);
        // Sets the inherited shadow radius to zero, so no round ground shadow is drawn under the
        // wall.
        this.f_114477_ = 0.0F;
    }

    /**
     * Builds the Frame, rotates the pose so local +z points along the entity's normal, then emits
     * geometry for the current release reason. The pose is pushed and popped around this, so the
     * rotation does not reach the superclass call or later renderers.
     */
    @Override
    public void m_7392_(
            @NotNull final GlacialWallSegmentEntity entity,
            final float yaw,
            final float partialTick,
            @NotNull final PoseStack pose,
            @NotNull final MultiBufferSource buffers,
            final int packedLight
    ) {
        // A visually frozen entity renders with partial tick 0, so every interpolated animation
        // value holds at the last whole tick instead of creeping between ticks.
        final float animationPartial = TimeStasisClientEffects.isEntityVisuallyFrozen(entity)
                ? 0.0F
                : partialTick;

        final Frame frame = frame(entity, animationPartial);

        pose.m_85836_();
        // Rotates about the vertical axis. For a normal of (1,0,0), frame gives atan2(1, 0) = 90
        // degrees, and the rotation carries local +z onto world +x, so the slab's front face looks
        // along the normal.
        pose.m_252781_(Axis.f_252436_.m_252977_(frame.rotationDegrees()));

        // Matrices are read after the rotation, so every vertex and normal written below is
        // transformed into the wall's facing.
        final Matrix4f matrix = pose.m_85850_().m_252922_();
        final Matrix3f normal = pose.m_85850_().m_252943_();
        final VertexConsumer body = buffers.m_6299_(RenderType.m_110458_(WHITE));

        // The body is written completely before the accent buffer is requested, because asking a
        // buffer source for a different render type may finish the earlier batch.
        if (frame.reason() == GlacialWallSegmentEntity.ReleaseReason.ACTIVE) {
            emitWallBody(body, matrix, normal, frame, packedLight);
            final VertexConsumer accents = buffers.m_6299_(RenderType.m_234338_(WHITE));

            // Only the segment with index 2 draws the expanding frost ring, and only during its
            // first 2 ticks of state age.
            if (entity.segmentIndex() == 2 && frame.age() < 2.0F) {
                emitFrostRing(accents, matrix, normal, frame);
            }

            emitActiveAccents(accents, matrix, normal, frame);
        } else if (frame.reason() == GlacialWallSegmentEntity.ReleaseReason.MELTED
                || frame.reason() == GlacialWallSegmentEntity.ReleaseReason.REPLACED) {
            emitWallBody(body, matrix, normal, frame, packedLight);
            final VertexConsumer accents = buffers.m_6299_(RenderType.m_234338_(WHITE));
            emitWaterStain(accents, matrix, normal, frame, frame.releaseProgress());
        } else {
            final VertexConsumer accents = buffers.m_6299_(RenderType.m_234338_(WHITE));
            emitShards(accents, matrix, normal, frame);

            if (frame.reason() == GlacialWallSegmentEntity.ReleaseReason.FIRE_BROKEN) {
                emitSteam(accents, matrix, normal, frame);
            }
        }

        pose.m_85849_();
        super.m_7392_(entity, yaw, partialTick, pose, buffers, packedLight);
    }

    /**
     * Derives all animation values from the entity at one partial tick, so the emitters read one
     * consistent snapshot. Formation eases over the first 6 ticks while active; at age 3 it gives
     * smooth(0.5) = 0.5. Any other reason keeps the full height of 1.
     */
    private static Frame frame(
            final GlacialWallSegmentEntity entity,
            final float partialTick
    ) {
        final GlacialWallSegmentEntity.ReleaseReason reason = entity.releaseReason();
        // State age is clamped at zero, so a negative value from the entity cannot run the ramps
        // backwards.
        final float age = Math.max(0.0F, entity.stateAge(partialTick));

        final float formation = reason == GlacialWallSegmentEntity.ReleaseReason.ACTIVE
                ? smooth(Mth.m_14036_(age / 6.0F, 0.0F, 1.0F))
                : 1.0F;

        final float meltProgress;
        if (reason == GlacialWallSegmentEntity.ReleaseReason.ACTIVE) {
            // Melting is driven by activeAge, not by state age: it starts at tick 500 and
            // completes at 600. At activeAge 550 the result is (550 - 500) / 100 = 0.5.
            meltProgress = Mth.m_14036_(
                    (entity.activeAge() + partialTick - 500.0F) / 100.0F,
                    0.0F,
                    1.0F
            );
        } else if (reason == GlacialWallSegmentEntity.ReleaseReason.MELTED
                || reason == GlacialWallSegmentEntity.ReleaseReason.REPLACED) {
            meltProgress = 1.0F;
        } else {
            meltProgress = 0.0F;
        }

        // Release progress eases from 0 to 1 across releaseLifetimeTicks. The divisor is floored
        // at 1, so a lifetime of 0 jumps straight to 1 instead of dividing by zero.
        final float releaseProgress = reason == GlacialWallSegmentEntity.ReleaseReason.ACTIVE
                ? 0.0F
                : smooth(Mth.m_14036_(
                age / Math.max(1.0F, entity.releaseLifetimeTicks()),
                0.0F,
                1.0F
        ));

        // A melting-out wall shrinks quadratically: releaseProgress 0.5 gives 1 - 0.25 = 0.75. It
        // never drops below 0.035, so a sliver remains at the end. Other reasons use the formation
        // rise.
        final float verticalScale = reason == GlacialWallSegmentEntity.ReleaseReason.MELTED
                || reason == GlacialWallSegmentEntity.ReleaseReason.REPLACED
                ? Math.max(0.035F, 1.0F - releaseProgress * releaseProgress)
                : formation;

        // Full melt thins the slab to 62 percent of its thickness.
        final float thicknessScale = 1.0F - meltProgress * 0.38F;
        // atan2 of the normal's x over z, converted from radians to degrees. A normal of (0,0,1)
        // gives 0, so an unrotated slab faces +z.
        final float rotationDegrees = (float) (Mth.m_14136_(
                entity.normal().f_82479_,
                entity.normal().f_82481_
        ) * 57.2957763671875D);

        return new Frame(
                age,
                formation,
                meltProgress,
                releaseProgress,
                verticalScale,
                thicknessScale,
                entity.healthFraction(),
                entity.visualSeed(),
                reason,
                rotationDegrees
        );
    }

    /**
     * Emits the slab as a 0.98-wide grid of cells rising from y = 0 to a ragged top. Front cells
     * sit at +halfThickness and back cells at -halfThickness, and two end caps and a top strip
     * close the box. Cells picked by cellIsMelted are skipped on both faces, which leaves
     * see-through holes.
     */
    private static void emitWallBody(
            final VertexConsumer consumer,
            final Matrix4f matrix,
            final Matrix3f normal,
            final Frame frame,
            final int packedLight
    ) {
        final float halfWidth = 0.49F;
        final float halfThickness = 0.46F * frame.thicknessScale();
        final float heightScale = frame.verticalScale();

        // Holes appear only once meltProgress passes 0.34 and reach a strength of 0.44 at full
        // melt. At meltProgress 0.5 the strength is (0.16 / 0.66) * 0.44, about 0.107.
        final float holeStrength = Mth.m_14036_(
                (frame.meltProgress() - 0.34F) / 0.66F,
                0.0F,
                1.0F
        ) * 0.44F;

        for (int column = 0; column < GRID_COLUMNS; column++) {
            final float x0 = -halfWidth + (halfWidth * 2.0F * column) / GRID_COLUMNS;
            final float x1 = -halfWidth + (halfWidth * 2.0F * (column + 1)) / GRID_COLUMNS;

            // Columns read their left and right heights from shared boundaries, so neighbouring
            // columns meet at the same top height and leave no gaps.
            final float top0 = topHeight(frame.seed(), column) * heightScale;
            final float top1 = topHeight(frame.seed(), column + 1) * heightScale;

            for (int row = 0; row < GRID_ROWS; row++) {
                final float t0 = row / (float) GRID_ROWS;
                final float t1 = (row + 1) / (float) GRID_ROWS;

                // Each row takes a fraction of the column's sloped top, so every cell is a
                // trapezoid whose edges follow the ragged top line.
                final float y00 = top0 * t0;
                final float y01 = top0 * t1;
                final float y10 = top1 * t0;
                final float y11 = top1 * t1;

                // The hole test comes after the geometry is computed but before any vertex is
                // written; the skip drops the front and back faces of the cell together.
                if (cellIsMelted(frame.seed(), column, row, holeStrength)) {
                    continue;
                }

                // Salts 43 and 47 give two independent tone values per cell, which tint the two
                // triangles differently and give a faceted look.
                final float toneA = hash01(frame.seed(), column, row, 43);
                final float toneB = hash01(frame.seed(), column, row, 47);

                final int colorA = mixColor(ICE_DEEP, ICE_BRIGHT, 0.28F + toneA * 0.56F);
                final int colorB = mixColor(ICE_SHADOW, ICE_MID, 0.42F + toneB * 0.50F);

                final float[] a = {x0, y00, halfThickness};
                final float[] b = {x1, y10, halfThickness};
                final float[] c = {x1, y11, halfThickness};
                final float[] d = {x0, y01, halfThickness};

                // The diagonal of each cell flips in a checkerboard pattern set by column, row and
                // seed, which varies the facets. Both branches cover the same quad.
                if (((column + row + frame.seed()) & 1) == 0) {
                    triangle(consumer, matrix, normal, a, b, c, colorA, 246,
                            packedLight, 0.0F, 0.0F, 1.0F);
                    triangle(consumer, matrix, normal, a, c, d, colorB, 246,
                            packedLight, 0.0F, 0.0F, 1.0F);
                } else {
                    triangle(consumer, matrix, normal, a, b, d, colorB, 246,
                            packedLight, 0.0F, 0.0F, 1.0F);
                    triangle(consumer, matrix, normal, b, c, d, colorA, 246,
                            packedLight, 0.0F, 0.0F, 1.0F);
                }

                // Back-face corners are listed in reverse x order, so the winding faces -z to
                // match the -1 normal.
                final float[] a2 = {x1, y10, -halfThickness};
                final float[] b2 = {x0, y00, -halfThickness};
                final float[] c2 = {x0, y01, -halfThickness};
                final float[] d2 = {x1, y11, -halfThickness};

                triangle(consumer, matrix, normal, a2, b2, c2, colorB, 246,
                        packedLight, 0.0F, 0.0F, -1.0F);
                triangle(consumer, matrix, normal, a2, c2, d2, colorA, 246,
                        packedLight, 0.0F, 0.0F, -1.0F);
            }
        }

        // The end caps take their height from the outermost boundaries, 0 and GRID_COLUMNS, so
        // they line up with the first and last column tops.
        final float leftTop = topHeight(frame.seed(), 0) * heightScale;
        final float rightTop = topHeight(frame.seed(), GRID_COLUMNS) * heightScale;

        quad(consumer, matrix, normal,
                new float[]{-halfWidth, 0.0F, -halfThickness},
                new float[]{-halfWidth, 0.0F, halfThickness},
                new float[]{-halfWidth, leftTop, halfThickness},
                new float[]{-halfWidth, leftTop, -halfThickness},
                ICE_SHADOW, 246, packedLight, -1.0F, 0.0F, 0.0F);

        quad(consumer, matrix, normal,
                new float[]{halfWidth, 0.0F, halfThickness},
                new float[]{halfWidth, 0.0F, -halfThickness},
                new float[]{halfWidth, rightTop, -halfThickness},
                new float[]{halfWidth, rightTop, halfThickness},
                ICE_MID, 246, packedLight, 1.0F, 0.0F, 0.0F);

        for (int column = 0; column < GRID_COLUMNS; column++) {
            final float x0 = -halfWidth + (halfWidth * 2.0F * column) / GRID_COLUMNS;
            final float x1 = -halfWidth + (halfWidth * 2.0F * (column + 1)) / GRID_COLUMNS;

            final float y0 = topHeight(frame.seed(), column) * heightScale;
            final float y1 = topHeight(frame.seed(), column + 1) * heightScale;

            // Each top strip connects the front and back edges of one column's slope; its alpha of
            // 250 is slightly higher than the faces' 246.
            quad(consumer, matrix, normal,
                    new float[]{x0, y0, halfThickness},
                    new float[]{x1, y1, halfThickness},
                    new float[]{x1, y1, -halfThickness},
                    new float[]{x0, y0, -halfThickness},
                    ICE_BRIGHT, 250, packedLight, 0.0F, 1.0F, 0.0F);
        }
    }

    /**
     * Overlays for an active wall, each gated by its own threshold: rising crystals until
     * formation reaches 1, cracks below half health, and drips plus a floor stain once
     * meltProgress passes 0.02.
     */
    private static void emitActiveAccents(
            final VertexConsumer consumer,
            final Matrix4f matrix,
            final Matrix3f normal,
            final Frame frame
    ) {
        if (frame.formation() < 1.0F) {
            emitRiseCrystals(consumer, matrix, normal, frame);
        }

        if (frame.healthFraction() < 0.50F) {
            emitCracks(consumer, matrix, normal, frame);
        }

        if (frame.meltProgress() > 0.02F) {
            emitDrips(consumer, matrix, normal, frame);
            emitWaterStain(consumer, matrix, normal, frame, frame.meltProgress());
        }
    }

    private static void emitRiseCrystals(
            final VertexConsumer consumer,
            final Matrix4f matrix,
            final Matrix3f normal,
            final Frame frame
    ) {
        final float progress = frame.formation();
        // Crystal opacity falls as formation completes: 220 at progress 0, about 62 at progress 1.
        final float fade = 1.0F - progress * 0.72F;

        // Ten crystals, each placed by salted hashes of seed and index, sit on a ring 0.38 to 1.06
        // from centre. They drift outward and upward as formation grows.
        for (int index = 0; index < 10; index++) {
            final float angle = hash01(frame.seed(), index, 173) * (float) (Math.PI * 2.0D);
            final float radius = 0.38F + hash01(frame.seed(), index, 179) * 0.68F;
            final float outward = progress * (0.16F + hash01(frame.seed(), index, 181) * 0.38F);

            final float x = Mth.m_14089_(angle) * (radius + outward);
            final float z = Mth.m_14031_(angle) * (radius + outward);
            final float y = 0.05F + progress * (0.18F + hash01(frame.seed(), index, 191) * 1.20F);
            final float size = 0.035F + hash01(frame.seed(), index, 193) * 0.055F;
            final int color = mixColor(
                    ICE_MID,
                    ICE_BRIGHT,
                    hash01(frame.seed(), index, 197)
            );

            emitDiamond(
                    consumer,
                    matrix,
                    normal,
                    x,
                    y,
                    z,
                    size,
                    color,
                    Mth.m_14045_(Math.round(fade * 220.0F), 0, 255)
            );
        }
    }

    private static void emitFrostRing(
            final VertexConsumer consumer,
            final Matrix4f matrix,
            final Matrix3f normal,
            final Frame frame
    ) {
        // The ring eases over 2 ticks, widening from radius 0.28 to 2.85 while its band narrows
        // from 0.18 to 0.07 on each side.
        final float progress = smooth(Mth.m_14036_(frame.age() / 2.0F, 0.0F, 1.0F));
        final float radius = Mth.m_14179_(progress, 0.28F, 2.85F);
        final float width = Mth.m_14179_(progress, 0.18F, 0.07F);

        // Alpha runs from 220 at the start to round(0.42 * 220) = 92 at the end.
        final int alpha = Mth.m_14045_(
                Math.round((1.0F - progress * 0.58F) * 220.0F),
                0,
                255
        );

        for (int segment = 0; segment < FROST_RING_SEGMENTS; segment++) {
            final float a0 = 6.2831855F * segment / FROST_RING_SEGMENTS;
            final float a1 = 6.2831855F * (segment + 1) / FROST_RING_SEGMENTS;

            // The inner edge is clamped at zero, so the early, narrow ring does not invert into a
            // negative radius.
            final float inner = Math.max(0.0F, radius - width);
            final float outer = radius + width;

            // Sectors lie at y = 0.012, just above the ground, and use full-bright packed light
            // 0xF000F0.
            quad(consumer, matrix, normal,
                    point(a0, inner, 0.012F),
                    point(a1, inner, 0.012F),
                    point(a1, outer, 0.012F),
                    point(a0, outer, 0.012F),
                    ICE_BRIGHT, alpha, 0xF000F0, 0.0F, 1.0F, 0.0F);
        }
    }

    private static void emitCracks(
            final VertexConsumer consumer,
            final Matrix4f matrix,
            final Matrix3f normal,
            final Frame frame
    ) {
        // Severity climbs from 0 at half health to 1 at zero health. At health 0.25 it is 0.5,
        // which gives 3 + round(1.5) = 5 branches.
        final float severity = Mth.m_14036_((0.50F - frame.healthFraction()) / 0.50F, 0.0F, 1.0F);
        // Cracks sit at 0.468 times thickness, just outside the body faces at 0.46, so they draw
        // over the ice instead of fighting it for depth.
        final float z = 0.468F * frame.thicknessScale();
        final int branches = 3 + Math.round(severity * 3.0F);

        for (int branch = 0; branch < branches; branch++) {
            float x = -0.34F + hash01(frame.seed(), branch, 211) * 0.68F;
            // Each branch starts near the slab top, scaled by verticalScale and lowered by up to
            // 0.54.
            float y = 2.46F * frame.verticalScale() - hash01(frame.seed(), branch, 223) * 0.54F;

            // Four segments per branch: each step moves x by up to 0.16 either way, clamped to the
            // face width, and drops y by 0.26 to 0.46, stopping at 0.26.
            for (int step = 0; step < 4; step++) {
                final float nextX = Mth.m_14036_(
                        x + hashSigned(frame.seed(), branch, step, 227) * 0.16F,
                        -0.46F,
                        0.46F
                );

                final float nextY = Math.max(
                        0.26F,
                        y - (0.26F + hash01(frame.seed(), branch, step, 229) * 0.20F)
                );

                emitLineRibbon(consumer, matrix, normal, x, y, z, nextX, nextY, z,
                        0.014F + severity * 0.008F, CRACK,
                        170 + Math.round(severity * 70.0F));

                // The back-face copy swaps its endpoints, so the ribbon's winding faces -z. It is
                // drawn a little fainter than the front.
                emitLineRibbon(consumer, matrix, normal, nextX, nextY, -z, x, y, -z,
                        0.014F + severity * 0.008F, CRACK,
                        150 + Math.round(severity * 65.0F));

                x = nextX;
                y = nextY;
            }
        }
    }

    private static void emitDrips(
            final VertexConsumer consumer,
            final Matrix4f matrix,
            final Matrix3f normal,
            final Frame frame
    ) {
        // Drip count grows with melt: meltProgress 0.5 gives 2 + round(1.5) = 4.
        final int count = 2 + Math.round(frame.meltProgress() * 3.0F);
        // Drips sit at 0.472 times thickness, just in front of the cracks at 0.468.
        final float z = 0.472F * frame.thicknessScale();

        for (int index = 0; index < count; index++) {
            // Each drip's phase runs with age at a slightly different rate per index and wraps
            // back to 0 through fractional, so drips lengthen and reset on their own cycles.
            final float phase = fractional(
                    hash01(frame.seed(), index, 307)
                            + frame.age() * (0.018F + index * 0.001F)
            );

            final float x = -0.42F + hash01(frame.seed(), index, 311) * 0.84F;
            final float startY = (2.58F - hash01(frame.seed(), index, 313) * 1.80F)
                    * frame.verticalScale();
            // Length also scales with meltProgress, so drips start short and grow as the wall
            // melts.
            final float length = (0.10F + phase * 0.36F) * frame.meltProgress();
            final float width = 0.016F + frame.meltProgress() * 0.012F;

            // Each drip is a downward taper: full width at startY, narrowing to 45 percent at its
            // tip.
            quad(consumer, matrix, normal,
                    new float[]{x - width, startY, z},
                    new float[]{x + width, startY, z},
                    new float[]{x + width * 0.45F, startY - length, z},
                    new float[]{x - width * 0.45F, startY - length, z},
                    WATER, 175, 0xF000F0, 0.0F, 0.0F, 1.0F);
        }
    }

    /**
     * Draws a flat water rectangle 0.014 above the ground. Amount is clamped to 0..1 and widens it
     * from radii 0.34 by 0.22 up to 0.68 by 0.62, with alpha from 70 to 150.
     */
    private static void emitWaterStain(
            final VertexConsumer consumer,
            final Matrix4f matrix,
            final Matrix3f normal,
            final Frame frame,
            final float amount
    ) {
        final float progress = Mth.m_14036_(amount, 0.0F, 1.0F);
        final float xRadius = 0.34F + progress * 0.34F;
        final float zRadius = 0.22F + progress * 0.40F;
        final int alpha = 70 + Math.round(progress * 80.0F);

        quad(consumer, matrix, normal,
                new float[]{-xRadius, 0.014F, -zRadius},
                new float[]{-xRadius, 0.014F, zRadius},
                new float[]{xRadius, 0.014F, zRadius},
                new float[]{xRadius, 0.014F, -zRadius},
                WATER, alpha, 0xF000F0, 0.0F, 1.0F, 0.0F);
    }

    /**
     * Seventeen shards fly along seeded directions as releaseProgress rises, following an arc: a
     * linear push minus 1.55 times progress squared for the fall. They shrink to 65 percent and
     * fade to transparent at progress 1.
     */
    private static void emitShards(
            final VertexConsumer consumer,
            final Matrix4f matrix,
            final Matrix3f normal,
            final Frame frame
    ) {
        final float progress = frame.releaseProgress();
        final float fade = 1.0F - progress;
        final int count = 17;

        for (int index = 0; index < count; index++) {
            float dx = hashSigned(frame.seed(), index, 401);
            float dz = hashSigned(frame.seed(), index, 409);
            float dy = 0.18F + hash01(frame.seed(), index, 419) * 0.92F;

            // The squared length is floored at 0.08, so the divisor is at least about 0.28 and
            // normalising cannot blow up a near-zero vector.
            final float length = Mth.m_14116_(
                    Math.max(0.08F, dx * dx + dy * dy + dz * dz)
            );

            dx /= length;
            dy /= length;
            dz /= length;

            final float speed = 0.44F + hash01(frame.seed(), index, 421) * 1.18F;

            final float x = hashSigned(frame.seed(), index, 431) * 0.42F
                    + dx * speed * progress;

            final float y = 0.22F + hash01(frame.seed(), index, 433) * 2.55F
                    + dy * speed * progress
                    - 1.55F * progress * progress;

            final float z = hashSigned(frame.seed(), index, 439) * 0.40F
                    + dz * speed * progress;

            final float size = (0.055F + hash01(frame.seed(), index, 443) * 0.11F)
                    * (0.65F + fade * 0.35F);

            final int color = mixColor(
                    ICE_MID,
                    ICE_BRIGHT,
                    hash01(frame.seed(), index, 449)
            );

            final int alpha = Mth.m_14045_(Math.round(fade * 238.0F), 0, 255);

            emitDiamond(consumer, matrix, normal, x, y, z, size, color, alpha);
        }
    }

    /**
     * Seven steam puffs rise and spread as releaseProgress grows. Each puff's local progress is
     * delayed by 0.035 per index and runs 1.35 times faster, so puff 6 only starts at about
     * progress 0.156.
     */
    private static void emitSteam(
            final VertexConsumer consumer,
            final Matrix4f matrix,
            final Matrix3f normal,
            final Frame frame
    ) {
        final float progress = frame.releaseProgress();
        final float fade = 1.0F - progress;

        for (int index = 0; index < 7; index++) {
            final float local = Mth.m_14036_(progress * 1.35F - index * 0.035F, 0.0F, 1.0F);

            final float x = hashSigned(frame.seed(), index, 503)
                    * (0.24F + local * 0.42F);

            final float z = hashSigned(frame.seed(), index, 509)
                    * (0.24F + local * 0.42F);

            final float y = 0.28F + hash01(frame.seed(), index, 521) * 1.90F + local * 1.05F;
            final float size = 0.13F + local * 0.24F;
            // Base alpha drops by 5 per index, from 104 down to 74, and everything fades with 1 -
            // progress. The cap of 150 sits above any value this can produce.
            final int alpha = Mth.m_14045_(Math.round(fade * (104.0F - index * 5.0F)), 0, 150);

            emitCrossedBillboard(
                    consumer,
                    matrix,
                    normal,
                    x,
                    y,
                    z,
                    size,
                    0xE9F7F6,
                    alpha
            );
        }
    }

    /**
     * A cell is a hole when its salted hash falls below a threshold that grows with height. At
     * strength 0.44, row 6 uses 0.44 * 1.17, about 0.515, and row 1 about 0.313. Row 0 is never
     * removed, so the wall keeps a solid base.
     */
    private static boolean cellIsMelted(
            final int seed,
            final int column,
            final int row,
            final float holeStrength
    ) {
        if (holeStrength <= 0.0F || row == 0) {
            return false;
        }

        final float heightBias = row / (float) (GRID_ROWS - 1);
        final float threshold = holeStrength * (0.62F + heightBias * 0.55F);

        return hash01(seed, column, row, 137) < threshold;
    }

    /**
     * Top-edge height for one grid boundary, between 2.70 and 3.12 blocks before verticalScale is
     * applied.
     */
    private static float topHeight(
            final int seed,
            final int boundary
    ) {
        return 2.70F + hash01(seed, boundary, 101) * 0.42F;
    }

    /**
     * Draws a thin quad along a segment in the xy plane, offset by width on each side along the
     * perpendicular (-dy, dx). Near-zero segments are skipped, so the division cannot produce NaN
     * corners. The normal's sign follows z0, so back-face ribbons point to -z.
     */
    private static void emitLineRibbon(
            final VertexConsumer consumer,
            final Matrix4f matrix,
            final Matrix3f normal,
            final float x0,
            final float y0,
            final float z0,
            final float x1,
            final float y1,
            final float z1,
            final float width,
            final int rgb,
            final int alpha
    ) {
        final float dx = x1 - x0;
        final float dy = y1 - y0;
        final float length = Mth.m_14116_(dx * dx + dy * dy);

        if (length < 0.00001F) {
            return;
        }

        final float ox = -dy / length * width;
        final float oy = dx / length * width;

        quad(consumer, matrix, normal,
                new float[]{x0 + ox, y0 + oy, z0},
                new float[]{x1 + ox, y1 + oy, z1},
                new float[]{x1 - ox, y1 - oy, z1},
                new float[]{x0 - ox, y0 - oy, z0},
                rgb, alpha, 0xF000F0, 0.0F, 0.0F, z0 >= 0.0F ? 1.0F : -1.0F);
    }

    /**
     * Two crossed rhombi, one in the xy plane and one in the zy plane, so a crystal shows width
     * from most viewing angles. Each is 2 * size tall and 1.24 * size wide.
     */
    private static void emitDiamond(
            final VertexConsumer consumer,
            final Matrix4f matrix,
            final Matrix3f normal,
            final float x,
            final float y,
            final float z,
            final float size,
            final int rgb,
            final int alpha
    ) {
        quad(consumer, matrix, normal,
                new float[]{x, y + size, z},
                new float[]{x + size * 0.62F, y, z},
                new float[]{x, y - size, z},
                new float[]{x - size * 0.62F, y, z},
                rgb, alpha, 0xF000F0, 0.0F, 0.0F, 1.0F);

        quad(consumer, matrix, normal,
                new float[]{x, y + size, z},
                new float[]{x, y, z + size * 0.62F},
                new float[]{x, y - size, z},
                new float[]{x, y, z - size * 0.62F},
                rgb, alpha, 0xF000F0, 1.0F, 0.0F, 0.0F);
    }

    /**
     * Like emitDiamond but with crossed squares of half-size size, used for the soft steam puffs.
     */
    private static void emitCrossedBillboard(
            final VertexConsumer consumer,
            final Matrix4f matrix,
            final Matrix3f normal,
            final float x,
            final float y,
            final float z,
            final float size,
            final int rgb,
            final int alpha
    ) {
        quad(consumer, matrix, normal,
                new float[]{x - size, y - size, z},
                new float[]{x + size, y - size, z},
                new float[]{x + size, y + size, z},
                new float[]{x - size, y + size, z},
                rgb, alpha, 0xF000F0, 0.0F, 0.0F, 1.0F);

        quad(consumer, matrix, normal,
                new float[]{x, y - size, z - size},
                new float[]{x, y - size, z + size},
                new float[]{x, y + size, z + size},
                new float[]{x, y + size, z - size},
                rgb, alpha, 0xF000F0, 1.0F, 0.0F, 0.0F);
    }

    /**
     * Returns a point on a horizontal circle: x = cos(angle) * radius, z = sin(angle) * radius, at
     * the given height.
     */
    private static float[] point(
            final float angle,
            final float radius,
            final float y
    ) {
        final float[] point = new float[3];

        point[0] = Mth.m_14089_(angle) * radius;
        point[1] = y;
        point[2] = Mth.m_14031_(angle) * radius;

        return point;
    }

    private static void triangle(
            final VertexConsumer consumer,
            final Matrix4f matrix,
            final Matrix3f normal,
            final float[] a,
            final float[] b,
            final float[] c,
            final int rgb,
            final int alpha,
            final int packedLight,
            final float nx,
            final float ny,
            final float nz
    ) {
        // The last vertex is repeated so the triangle fills a quad-mode buffer slot.
        vertex(consumer, matrix, normal, a, rgb, alpha, packedLight, nx, ny, nz);
        vertex(consumer, matrix, normal, b, rgb, alpha, packedLight, nx, ny, nz);
        vertex(consumer, matrix, normal, c, rgb, alpha, packedLight, nx, ny, nz);
        vertex(consumer, matrix, normal, c, rgb, alpha, packedLight, nx, ny, nz);
    }

    /**
     * Writes four vertices in order a, b, c, d with one colour and one normal; the winding follows
     * that order.
     */
    private static void quad(
            final VertexConsumer consumer,
            final Matrix4f matrix,
            final Matrix3f normal,
            final float[] a,
            final float[] b,
            final float[] c,
            final float[] d,
            final int rgb,
            final int alpha,
            final int packedLight,
            final float nx,
            final float ny,
            final float nz
    ) {
        vertex(consumer, matrix, normal, a, rgb, alpha, packedLight, nx, ny, nz);
        vertex(consumer, matrix, normal, b, rgb, alpha, packedLight, nx, ny, nz);
        vertex(consumer, matrix, normal, c, rgb, alpha, packedLight, nx, ny, nz);
        vertex(consumer, matrix, normal, d, rgb, alpha, packedLight, nx, ny, nz);
    }

    private static void vertex(
            final VertexConsumer consumer,
            final Matrix4f matrix,
            final Matrix3f normal,
            final float[] point,
            final int rgb,
            final int alpha,
            final int packedLight,
            final float nx,
            final float ny,
            final float nz
    ) {
        // Chained calls follow the entity vertex format's element order: position through the pose
        // matrix, colour with alpha clamped to 0..255, UV 0,0, no overlay, packed light, then the
        // normal through the normal matrix, before ending the vertex.
        consumer.m_252986_(matrix, point[0], point[1], point[2])
                .m_6122_(
                        rgb >> 16 & 255,
                        rgb >> 8 & 255,
                        rgb & 255,
                        Mth.m_14045_(alpha, 0, 255)
                )
                .m_7421_(0.0F, 0.0F)
                .m_86008_(OverlayTexture.f_118083_)
                .m_85969_(packedLight)
                .m_252939_(normal, nx, ny, nz)
                .m_5752_();
    }

    /**
     * Linear blend per channel with amount clamped to 0..1. For ICE_DEEP to ICE_BRIGHT at 0.5, red
     * goes from 117 and 236 to 176.5, which rounds to 177.
     */
    private static int mixColor(
            final int first,
            final int second,
            final float amount
    ) {
        final float t = Mth.m_14036_(amount, 0.0F, 1.0F);

        final int red = Math.round(Mth.m_14179_(
                t,
                first >> 16 & 255,
                second >> 16 & 255
        ));

        final int green = Math.round(Mth.m_14179_(
                t,
                first >> 8 & 255,
                second >> 8 & 255
        ));

        final int blue = Math.round(Mth.m_14179_(
                t,
                first & 255,
                second & 255
        ));

        return red << 16 | green << 8 | blue;
    }

    /**
     * Clamps to 0..1, then applies the cubic 3t² - 2t³. For example, 0.25 gives 0.0625 * 2.5 =
     * 0.15625.
     */
    private static float smooth(final float value) {
        final float t = Mth.m_14036_(value, 0.0F, 1.0F);
        return t * t * (3.0F - 2.0F * t);
    }

    /**
     * Keeps the part above the floor, so any float maps into 0..1; for example -0.3 becomes 0.7.
     */
    private static float fractional(final float value) {
        return value - Mth.m_14143_(value);
    }

    /**
     * Scrambles all 32 bits through xor-shifts and multiplies, so nearby inputs give unrelated
     * outputs; int overflow wraps by design of Java arithmetic.
     */
    private static int mix32(int value) {
        value ^= value >>> 16;
        value *= 0x7FEB_352D;
        value ^= value >>> 15;
        value *= 0x846C_A68B;
        value ^= value >>> 16;
        return value;
    }

    /**
     * Folds each argument into a running hash in order, so argument order and the trailing salt
     * pick independent streams for each attribute. The sign bit is masked off and the result
     * divided by Integer.MAX_VALUE, giving a float from 0 to 1 inclusive.
     */
    private static float hash01(final int... values) {
        int hash = 0x51ED_270B;

        for (int value : values) {
            hash = mix32(hash ^ value * 0x9E37_79B9);
        }

        return (hash & 0x7FFF_FFFF) / (float) Integer.MAX_VALUE;
    }

    /**
     * Maps hash01 linearly onto -1..1.
     */
    private static float hashSigned(final int... values) {
        return hash01(values) * 2.0F - 1.0F;
    }

    @Override
    @NotNull
    public ResourceLocation m_5478_(
            @NotNull final GlacialWallSegmentEntity entity
    ) {
        return WHITE;
    }

    /**
     * Per-call snapshot built by frame and passed by value to every emitter, so they all read the
     * same partial-tick values.
     */
    private record Frame(
            float age,
            float formation,
            float meltProgress,
            float releaseProgress,
            float verticalScale,
            float thicknessScale,
            float healthFraction,
            int seed,
            GlacialWallSegmentEntity.ReleaseReason reason,
            float rotationDegrees
    ) {
    }
}
