/*
 * Draws the two blood-domain spell entities: a flat sea with a rippling rim wall, and a spherical
 * myriad shell. All drawing runs from renderAfterTranslucent, because the usual entity render hook
 * is left empty. Each call works out an age, a release progress and an opacity from the entity's
 * phase, then picks geometry by type. The sea gets a surface, a boundary wall, tethers to targets,
 * a late finale wall and falling strands. The myriad gets a shell, drifting droplets and a final
 * collapsing droplet. Every shape is built as quads around the domain centre and passed through
 * emitQuad and vertex at full brightness, with atlas textures read as horizontal eight-frame
 * strips through atlasU.
 */
package com.teldavo.cultivation.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.teldavo.cultivation.entity.AbstractBloodDomainEntity;
import com.teldavo.cultivation.entity.MyriadBloodReversionEntity;
import com.teldavo.cultivation.entity.SeaOfOverwhelmingBloodEntity;
import com.teldavo.cultivation.util.BloodDomainDropletVisualRules;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix3f;
import org.joml.Matrix4f;

/**
 * One renderer serves both domain kinds; instanceof checks inside choose which variant to draw.
 */
public final class BloodDomainRenderer<T extends AbstractBloodDomainEntity>
        extends EntityRenderer<T> {
    /**
     * Reuses the texture HeavenRefiningBloodShellRenderer exposes, so the fading myriad sphere
     * samples that same atlas.
     */
    private static final ResourceLocation MYRIAD_SHELL_ATLAS =
            HeavenRefiningBloodShellRenderer.texture();
    /**
     * Single-image droplet texture; droplet quads map it across 0..1 and never go through atlasU.
     */
    private static final ResourceLocation MYRIAD_DROPLET_TEXTURE =
            new ResourceLocation(
                    "teldavo_cultivation",
                    "textures/entity/spell/myriad_blood_reversion"
                            + "/blood_domain_droplet.png");
    private static final ResourceLocation SEA_ATLAS =
            new ResourceLocation(
                    "teldavo_cultivation",
                    "textures/entity/spell/sea_of_overwhelming_blood"
                            + "/blood08_splatter_atlas.png");
    /**
     * Number of animation frames laid side by side along U in each atlas; atlasU divides by it,
     * and the frame index is masked with 7 to match.
     */
    private static final int FRAME_COUNT = 8;
    /**
     * Packed light given to every vertex, so the domain geometry is drawn at full brightness
     * whatever the surrounding light.
     */
    private static final int FULL_BRIGHT = 0xF000F0;

    public BloodDomainRenderer(EntityRendererProvider.Context context) {
        super(context);
        this.f_114477_ = 0.0F;
    }

    @Override
    public void m_7392_(
            T domain,
            float entityYaw,
            float partialTick,
            PoseStack poseStack,
            MultiBufferSource buffers,
            int packedLight
    ) {
        // Drawing happens in renderAfterTranslucent instead.
    }

    /**
     * All drawing for this renderer goes through here with the caller's partialTick, since m_7392_
     * draws nothing.
     */
    public void renderAfterTranslucent(
            AbstractBloodDomainEntity domain,
            float partialTick,
            PoseStack poseStack,
            MultiBufferSource buffers
    ) {
        boolean sea = domain instanceof SeaOfOverwhelmingBloodEntity;
        // Age only interpolates with partialTick while the domain is active and not held, so a
        // held or releasing domain keeps a still animation instead of creeping forward between
        // ticks.
        float age = domain.activeAge()
                + (domain.visuallyHeld() || !domain.isActivePhase()
                ? 0.0F
                : partialTick);
        // Release is 0 during the active phase, so opacity there comes from the fade-in alone.
        float release = releaseProgress(domain, partialTick);
        float opacity = lifecycleAlpha(domain, age, release);

        // At age 0 the fade-in gives opacity 0, so nothing is drawn on that frame; the same cutoff
        // skips the last part of the release fade.
        if (opacity <= 0.01F) {
            return;
        }

        // The sea spans 64 blocks and the myriad 21.333334; expansion reaches 1 after 30 ticks for
        // the sea and after 16 for the myriad.
        float fullRadius = sea ? 64.0F : 21.333334F;
        float expansion = sea
                ? Mth.m_14036_(age / 30.0F, 0.0F, 1.0F)
                : Mth.m_14036_(age / 16.0F, 0.0F, 1.0F);

        // Starts at 8% of full size and eases out. A sea at age 15 has expansion 0.5 and easeOut
        // 0.875, giving 64·(0.08 + 0.92·0.875) = 56.64.
        float radius = fullRadius * (0.08F + 0.92F * easeOut(expansion));

        // Only the myriad shrinks during release: at release 0.5, easeOut gives 0.875 and the
        // radius falls to one eighth. The sea keeps its size and only fades.
        if (!sea && !domain.isActivePhase()) {
            radius *= Math.max(0.0F, 1.0F - easeOut(release));
        }

        // The sea moves one frame every 3 ticks and the myriad every 4; & 7 wraps the result to
        // 0..7. For example, myriad age 37 gives 9.25 and frame 1.
        int frame = Mth.m_14143_(age / (sea ? 3.0F : 4.0F)) & 7;
        ResourceLocation atlas = sea ? SEA_ATLAS : MYRIAD_SHELL_ATLAS;
        Vec3 cameraPosition = this.f_114476_.f_114358_.m_90583_();
        Vec3 domainPosition = domain.m_20318_(partialTick);
        // Camera position relative to the domain centre, in the same domain-relative coordinates
        // used for all vertices, so droplets can be turned toward it.
        Vec3 cameraLocal = cameraPosition.m_82546_(domainPosition);
        // BloodDomainDropletVisualRules turns this squared distance into a droplet count.
        double cameraDistanceSqr = domainPosition.m_82557_(cameraPosition);

        // Paired with the m_85849_ call at the end of the method; both run on every path that gets
        // past the opacity check.
        poseStack.m_85836_();

        // A myriad shrunk below 0.02 blocks skips its shell and ambient droplets but still reaches
        // the collapse droplet below.
        if (radius > 0.02F) {
            if (sea) {
                drawSurface(
                        poseStack,
                        buffers,
                        atlas,
                        radius,
                        frame,
                        opacity,
                        true,
                        age
                );
                drawBoundary(
                        poseStack,
                        buffers,
                        atlas,
                        radius,
                        frame,
                        opacity,
                        true,
                        age
                );
            } else {
                // While active, the myriad shell is drawn by HeavenRefiningBloodShellRenderer at
                // full radius using camera data. Only during release does the local sphere take
                // over, at the shrinking radius.
                if (domain.isActivePhase()) {
                    HeavenRefiningBloodShellRenderer.renderActive(
                            poseStack,
                            buffers,
                            fullRadius,
                            age,
                            cameraPosition,
                            domainPosition
                    );
                } else {
                    drawMyriadSphere(
                            poseStack,
                            buffers,
                            radius,
                            frame,
                            opacity,
                            age
                    );
                }
                drawMyriadBloodAmbient(
                        poseStack,
                        buffers,
                        domain.isActivePhase()
                                ? fullRadius
                                : radius,
                        opacity,
                        age,
                        domain.visualSeed(),
                        cameraDistanceSqr,
                        cameraLocal
                );
            }
        }

        // The sea draws tethers in both phases; the myriad collapse droplet only appears once
        // release has begun.
        if (sea) {
            drawSeaBloodTethers(
                    domain,
                    poseStack,
                    buffers,
                    frame,
                    opacity,
                    partialTick
            );
        } else if (!domain.isActivePhase()) {
            drawMyriadCollapse(
                    poseStack,
                    buffers,
                            opacity,
                    release,
                    cameraLocal
            );
        }

        // After 5040 active ticks the sea adds the finale wall, which draws its own rain. In
        // release, rain covers the full 64-block radius with alpha scaled by 1 − release on top of
        // the already faded opacity: at release 0.5 and full fade-in, that is 0.5·0.5 = 0.25.
        if (sea
                && domain instanceof SeaOfOverwhelmingBloodEntity bloodSea
                && domain.isActivePhase()
                && age > 5040.0F) {
            drawFinale(
                    bloodSea,
                    poseStack,
                    buffers,
                    frame,
                    opacity,
                    age
            );
        } else if (sea
                && domain instanceof SeaOfOverwhelmingBloodEntity bloodSea
                && !domain.isActivePhase()) {
            drawBloodRain(
                    bloodSea,
                    poseStack,
                    buffers,
                    frame,
                    opacity * (1.0F - release),
                    fullRadius
            );
        }

        poseStack.m_85849_();
    }

    /**
     * Hands the fading shell to DomainSphereShellRenderer with the myriad atlas and its frame
     * count; the two style values are 22% and 52% of the lifecycle alpha.
     */
    private static void drawMyriadSphere(
            PoseStack poseStack,
            MultiBufferSource buffers,
            float radius,
            int frame,
            float alpha,
            float age
    ) {
        DomainSphereShellRenderer.render(
                poseStack,
                buffers,
                MYRIAD_SHELL_ATLAS,
                radius,
                frame,
                FRAME_COUNT,
                age,
                DomainSphereShellRenderer.Style.blood(
                        alpha * 0.22F,
                        alpha * 0.52F
                )
        );
    }

    /**
     * Scatters droplets inside the myriad sphere that fall from its upper surface to its lower one
     * and wrap. Each droplet's path is fixed by the seed and its index, so the pattern stays
     * stable from frame to frame.
     */
    private static void drawMyriadBloodAmbient(
            PoseStack poseStack,
            MultiBufferSource buffers,
            float radius,
            float alpha,
            float age,
            int seed,
            double cameraDistanceSqr,
            Vec3 cameraLocal
    ) {
        // The count depends only on camera distance, so it can change as the camera moves, while
        // each droplet's own placement stays tied to its index.
        int dropletCount =
                BloodDomainDropletVisualRules.dropletCountForDistanceSqr(
                        cameraDistanceSqr
                );
        VertexConsumer droplets = buffers.m_6299_(
                RenderType.m_234338_(MYRIAD_DROPLET_TEXTURE)
        );

        for (int index = 0; index < dropletCount; index++) {
            // Each droplet draws five values from unit with salts index·23 + 11, 12, 13, 14 and
            // 16, so neighbouring droplets and different seeds get unrelated but repeatable
            // numbers.
            float theta = unit(seed, index * 23 + 11) * 6.2831855F;
            // Horizontal distance runs from 10% to 80% of radius, so radius² − horizontalRadius²
            // is at least 0.36·radius²; the Math.max only guards rounding.
            float horizontalRadius =
                    radius * (0.10F + unit(seed, index * 23 + 12) * 0.70F);
            float x = Mth.m_14089_(theta) * horizontalRadius;
            float z = Mth.m_14031_(theta) * horizontalRadius;
            float shellHeight = Mth.m_14116_(Math.max(
                    0.0F,
                    radius * radius
                            - horizontalRadius * horizontalRadius
            )) * 0.92F;
            float speed =
                    0.10F + unit(seed, index * 23 + 13) * 0.14F;
            // Droplets fall from +shellHeight to −shellHeight; a travel of at least 0.10 keeps the
            // modulo divisor away from zero when the radius is tiny.
            float travel = Math.max(0.10F, shellHeight * 2.0F);
            // Age 100, speed 0.2, phase value 0.3 and travel 10 give (20 + 3) % 10 = 3, so the
            // droplet sits 3 below the top. With nonnegative age, progress stays within 0..travel.
            float progress = (
                    age * speed
                            + unit(seed, index * 23 + 16) * travel
            ) % travel;
            float y = shellHeight - progress;
            // Half-size between 0.24 and 0.42 blocks.
            float size =
                    0.24F + unit(seed, index * 23 + 14) * 0.17999999F;

            drawCameraFacingDroplet(
                    poseStack,
                    droplets,
                    point(x, y, z),
                    size,
                    cameraLocal,
                    alpha * 0.86F
            );
        }
    }

    /**
     * Builds an upright quad around center that turns only about the vertical axis.
     * BloodDomainDropletVisualRules supplies a horizontal right vector and normal from the
     * droplet's and the camera's x and z. The height is always 2·halfSize, and V runs from 1 at
     * the bottom to 0 at the top across the whole texture.
     */
    private static void drawCameraFacingDroplet(
            PoseStack poseStack,
            VertexConsumer consumer,
            Point center,
            float halfSize,
            Vec3 cameraLocal,
            float alpha
    ) {
        BloodDomainDropletVisualRules.BillboardBasis basis =
                BloodDomainDropletVisualRules.billboardBasis(
                        center.x(),
                        center.z(),
                        cameraLocal.f_82479_,
                        cameraLocal.f_82481_
                );
        float rightX = basis.rightX() * halfSize;
        float rightZ = basis.rightZ() * halfSize;
        Point bottomLeft = point(
                center.x() - rightX,
                center.y() - halfSize,
                center.z() - rightZ
        );
        Point bottomRight = point(
                center.x() + rightX,
                center.y() - halfSize,
                center.z() + rightZ
        );
        Point topRight = point(
                center.x() + rightX,
                center.y() + halfSize,
                center.z() + rightZ
        );
        Point topLeft = point(
                center.x() - rightX,
                center.y() + halfSize,
                center.z() - rightZ
        );

        emitQuad(
                poseStack,
                consumer,
                bottomLeft,
                bottomRight,
                topRight,
                topLeft,
                0.0F,
                1.0F,
                1.0F,
                0.0F,
                1.0F,
                1.0F,
                1.0F,
                alpha,
                basis.normalX(),
                0.0F,
                basis.normalZ()
        );
    }

    /**
     * Hashes seed and salt into a float from 0 to 1 inclusive. Multiplication binds before ^, so
     * salt is scaled before mixing with seed, and two shift-xor-multiply rounds spread the bits.
     * The low 24 bits over 16,777,215 give 0 when all are zero and exactly 1 when all are set;
     * equal inputs always give equal outputs.
     */
    private static float unit(int seed, int salt) {
        int value = seed ^ salt * 0x45D9F3B;
        value ^= value >>> 16;
        value *= 0x45D9F3B;
        value ^= value >>> 16;

        return (value & 0x00FF_FFFF) / 16_777_215.0F;
    }

    /**
     * Covers a disc at a fixed small height with rings × segments quads; the sea uses 7 rings of
     * 48. Each ring's outer edge is scaled by a slow sine pulse (±1.8% for the sea) but its inner
     * edge is not, so neighbouring rings slightly overlap or part as the surface breathes.
     */
    private static void drawSurface(
            PoseStack poseStack,
            MultiBufferSource buffers,
            ResourceLocation texture,
            float radius,
            int frame,
            float alpha,
            boolean sea,
            float age
    ) {
        VertexConsumer consumer = buffers.m_6299_(
                RenderType.m_234338_(texture)
        );
        int segments = sea ? 48 : 36;
        int rings = sea ? 7 : 5;
        float y = sea ? 0.08F : 0.045F;
        float pulse = 1.0F
                + (sea ? 0.018F : 0.028F)
                * Mth.m_14031_(age * (sea ? 0.19F : 0.27F));

        for (int ring = 0; ring < rings; ring++) {
            // Ring 0 starts at the centre, so its quads have two coinciding corners and act as
            // triangles.
            float inner = radius * ring / rings;
            float outer = radius * (ring + 1) / rings * pulse;

            for (int segment = 0; segment < segments; segment++) {
                float a0 = 6.2831855F * segment / segments;
                float a1 =
                        6.2831855F * (segment + 1) / segments;
                Point p0 = point(
                        Mth.m_14089_(a0) * inner,
                        y,
                        Mth.m_14031_(a0) * inner
                );
                Point p1 = point(
                        Mth.m_14089_(a1) * inner,
                        y,
                        Mth.m_14031_(a1) * inner
                );
                Point p2 = point(
                        Mth.m_14089_(a1) * outer,
                        y,
                        Mth.m_14031_(a1) * outer
                );
                Point p3 = point(
                        Mth.m_14089_(a0) * outer,
                        y,
                        Mth.m_14031_(a0) * outer
                );

                // The texture is projected straight down: 0.5 + x/(2·radius) maps −radius..radius
                // to 0..1 before atlasU picks the frame column. Only the p0 and p2 corners feed
                // the UVs, and emitQuad spreads them to the other two; x = radius/2 in frame 2
                // gives 2.75/8 = 0.34375.
                emitQuad(
                        poseStack,
                        consumer,
                        p0,
                        p1,
                        p2,
                        p3,
                        atlasU(
                                frame,
                                0.5F + p0.x() / (radius * 2.0F)
                        ),
                        0.5F + p0.z() / (radius * 2.0F),
                        atlasU(
                                frame,
                                0.5F + p2.x() / (radius * 2.0F)
                        ),
                        0.5F + p2.z() / (radius * 2.0F),
                        sea ? 0.78F : 0.96F,
                        sea ? 0.07F : 0.12F,
                        sea ? 0.10F : 0.18F,
                        alpha * (sea ? 0.72F : 0.58F),
                        0.0F,
                        1.0F,
                        0.0F
                );
            }
        }
    }

    /**
     * Raises a wall on the disc rim from y 0.03 up to a top that waves around the circle. For the
     * sea the top is 1.15 ± 0.24, with five crests per turn drifting at age·0.14. Each segment
     * maps one 1/segments slice of the current frame's U, and its normal points outward along the
     * segment's mid-angle.
     */
    private static void drawBoundary(
            PoseStack poseStack,
            MultiBufferSource buffers,
            ResourceLocation texture,
            float radius,
            int frame,
            float alpha,
            boolean sea,
            float age
    ) {
        VertexConsumer consumer = buffers.m_6299_(
                RenderType.m_234338_(texture)
        );
        int segments = sea ? 48 : 36;
        float height = sea ? 1.15F : 0.72F;

        for (int segment = 0; segment < segments; segment++) {
            float a0 = 6.2831855F * segment / segments;
            float a1 =
                    6.2831855F * (segment + 1) / segments;
            float wave0 = height + (sea ? 0.24F : 0.16F)
                    * Mth.m_14031_(
                    a0 * (sea ? 5.0F : 7.0F)
                            + age * 0.14F
            );
            float wave1 = height + (sea ? 0.24F : 0.16F)
                    * Mth.m_14031_(
                    a1 * (sea ? 5.0F : 7.0F)
                            + age * 0.14F
            );
            Point p0 = point(
                    Mth.m_14089_(a0) * radius,
                    0.03F,
                    Mth.m_14031_(a0) * radius
            );
            Point p1 = point(
                    Mth.m_14089_(a1) * radius,
                    0.03F,
                    Mth.m_14031_(a1) * radius
            );
            Point p2 = point(p1.x(), wave1, p1.z());
            Point p3 = point(p0.x(), wave0, p0.z());
            float u0 = atlasU(frame, segment / (float) segments);
            float u1 =
                    atlasU(
                            frame,
                            (segment + 1) / (float) segments
                    );

            emitQuad(
                    poseStack,
                    consumer,
                    p0,
                    p1,
                    p2,
                    p3,
                    u0,
                    1.0F,
                    u1,
                    0.0F,
                    sea ? 0.45F : 0.70F,
                    0.015F,
                    0.035F,
                    alpha * (sea ? 0.42F : 0.50F),
                    Mth.m_14089_(
                            (a0 + a1) * 0.5F
                    ),
                    0.0F,
                    Mth.m_14031_(
                            (a0 + a1) * 0.5F
                    )
            );
        }
    }

    /**
     * For each target id the domain lists, resolves the entity through the domain's level and
     * draws a thin X of two crossed quads. It runs from 68% of the target's height down to the sea
     * surface at 0.08, in coordinates relative to the domain.
     */
    private static void drawSeaBloodTethers(
            AbstractBloodDomainEntity domain,
            PoseStack poseStack,
            MultiBufferSource buffers,
            int frame,
            float alpha,
            float partialTick
    ) {
        VertexConsumer consumer = buffers.m_6299_(
                RenderType.m_234338_(SEA_ATLAS)
        );
        int rendered = 0;

        for (Integer targetId : domain.visualTargetIds()) {
            Entity target = domain.m_9236_().m_6815_(targetId);

            // The counter only advances for entities that pass the null and m_213877_ checks,
            // because the increment is evaluated last. Once 20 have been drawn, every later id is
            // skipped, though the loop still walks the whole list.
            if (target == null
                    || target.m_213877_()
                    || rendered++ >= 20) {
                continue;
            }

            Vec3 domainPosition =
                    domain.m_20318_(partialTick);
            Vec3 targetHeart = target
                    .m_20318_(partialTick)
                    .m_82520_(0.0, target.m_20206_() * 0.68, 0.0)
                    .m_82546_(domainPosition);
            float tx = (float) targetHeart.f_82479_;
            float ty = (float) targetHeart.f_82480_;
            float tz = (float) targetHeart.f_82481_;
            float surfaceY = 0.08F;
            // Width is added to x and z together, so each strip runs diagonally, about 0.18 blocks
            // across, and the second strip crosses it at right angles.
            float width = 0.065F;
            float u0 = atlasU(frame, 0.10F);
            float u1 = atlasU(frame, 0.90F);

            emitQuad(
                    poseStack,
                    consumer,
                    point(tx - width, ty, tz - width),
                    point(tx + width, ty, tz + width),
                    point(tx + width, surfaceY, tz + width),
                    point(tx - width, surfaceY, tz - width),
                    u0,
                    1.0F,
                    u1,
                    0.0F,
                    1.0F,
                    0.06F,
                    0.09F,
                    alpha * 0.58F,
                    0.0F,
                    1.0F,
                    0.0F
            );
            emitQuad(
                    poseStack,
                    consumer,
                    point(tx + width, ty, tz - width),
                    point(tx - width, ty, tz + width),
                    point(tx - width, surfaceY, tz + width),
                    point(tx + width, surfaceY, tz - width),
                    u0,
                    1.0F,
                    u1,
                    0.0F,
                    0.82F,
                    0.02F,
                    0.06F,
                    alpha * 0.46F,
                    0.0F,
                    1.0F,
                    0.0F
            );
        }
    }

    /**
     * Shows one camera-facing droplet near the myriad centre while release runs, growing and
     * shrinking with progress.
     */
    private static void drawMyriadCollapse(
            PoseStack poseStack,
            MultiBufferSource buffers,
            float alpha,
            float progress,
            Vec3 cameraLocal
    ) {
        if (progress <= 0.0F) {
            return;
        }

        VertexConsumer consumer = buffers.m_6299_(
                RenderType.m_234338_(
                        MYRIAD_DROPLET_TEXTURE
                )
        );
        // Stays at 1 until progress reaches 0.7, then falls to 0 at progress 1.
        float arrivalFade =
                Mth.m_14036_((1.0F - progress) / 0.30F, 0.0F, 1.0F);
        // The sine term peaks at progress 0.5 with size 1.0. At progress 0.85: sin ≈ 0.454 gives
        // 0.607, and arrivalFade 0.5 halves it to about 0.30.
        float size = (0.28F + 0.72F * Mth.m_14031_(3.1415927F * progress))
                * arrivalFade;

        drawCameraFacingDroplet(
                poseStack,
                consumer,
                point(0.0F, 0.22F, 0.0F),
                size,
                cameraLocal,
                alpha * arrivalFade
        );
    }

    /**
     * Grows an inner wave wall outward from the centre once the sea passes 5040 active ticks, then
     * rains inside it.
     */
    private static void drawFinale(
            SeaOfOverwhelmingBloodEntity domain,
            PoseStack poseStack,
            MultiBufferSource buffers,
            int frame,
            float alpha,
            float age
    ) {
        // The wall reaches the full 64 blocks 60 ticks after the threshold; age 5070 gives 30/60
        // and a radius of 32.
        float innerRadius =
                64.0F * Mth.m_14036_((age - 5040.0F) / 60.0F, 0.0F, 1.0F);

        if (innerRadius <= 0.02F) {
            return;
        }

        VertexConsumer consumer = buffers.m_6299_(
                RenderType.m_234338_(SEA_ATLAS)
        );
        int segments = 56;

        for (int segment = 0; segment < segments; segment++) {
            float a0 = 6.2831855F * segment / segments;
            float a1 =
                    6.2831855F * (segment + 1) / segments;
            // Wall tops sit between 3.44 and 4.0, with eight crests per turn moving at age·0.42.
            float h0 =
                    3.72F + 0.28F * Mth.m_14031_(a0 * 8.0F + age * 0.42F);
            float h1 =
                    3.72F + 0.28F * Mth.m_14031_(a1 * 8.0F + age * 0.42F);
            Point p0 = point(
                    Mth.m_14089_(a0) * innerRadius,
                    0.06F,
                    Mth.m_14031_(a0) * innerRadius
            );
            Point p1 = point(
                    Mth.m_14089_(a1) * innerRadius,
                    0.06F,
                    Mth.m_14031_(a1) * innerRadius
            );
            Point p2 = point(p1.x(), h1, p1.z());
            Point p3 = point(p0.x(), h0, p0.z());

            emitQuad(
                    poseStack,
                    consumer,
                    p0,
                    p1,
                    p2,
                    p3,
                    atlasU(frame, segment / (float) segments),
                    1.0F,
                    atlasU(
                            frame,
                            (segment + 1) / (float) segments
                    ),
                    0.0F,
                    0.78F,
                    0.015F,
                    0.035F,
                    alpha * 0.90F,
                    Mth.m_14089_(
                            (a0 + a1) * 0.5F
                    ),
                    0.0F,
                    Mth.m_14031_(
                            (a0 + a1) * 0.5F
                    )
            );
        }

        // Rain uses the growing inner radius, so the strands spread outward along with the wall.
        drawBloodRain(
                domain,
                poseStack,
                buffers,
                frame,
                alpha,
                innerRadius
        );
    }

    /**
     * Draws 20 thin vertical strands between about 2.2 and 6.25 blocks up, spread over the given
     * radius.
     */
    private static void drawBloodRain(
            SeaOfOverwhelmingBloodEntity domain,
            PoseStack poseStack,
            MultiBufferSource buffers,
            int frame,
            float alpha,
            float radius
    ) {
        VertexConsumer consumer = buffers.m_6299_(
                RenderType.m_234338_(SEA_ATLAS)
        );

        for (int strand = 0; strand < 20; strand++) {
            // Steps by the golden angle, so successive strands spread evenly around the circle;
            // the seed turns the whole pattern by seed·0.013 radians.
            double angle =
                    strand * 2.399963229728653
                            + domain.visualSeed() * 0.013;
            // (strand·37) % 101 spreads strands between 25% and 97% of the radius; strand 3 gives
            // 111 % 101 = 10, so 0.25 + 0.072 = 0.322.
            float r = radius
                    * (0.25F + 0.72F * ((strand * 37) % 101) / 100.0F);
            float x = (float) Math.cos(angle) * r;
            float z = (float) Math.sin(angle) * r;
            float w = 0.025F;
            // Tops vary from 5.2 to 6.25 and bottoms from 2.2 to 2.7 in fixed steps per strand.
            float top = 5.2F + strand % 4 * 0.35F;
            float bottom = 2.2F + strand % 3 * 0.25F;

            // Each strand is a flat quad in the x–y plane at its own z, with normal +z, so it is
            // not turned toward the camera.
            emitQuad(
                    poseStack,
                    consumer,
                    point(x - w, bottom, z),
                    point(x + w, bottom, z),
                    point(x + w, top, z),
                    point(x - w, top, z),
                    atlasU(frame, 0.30F),
                    1.0F,
                    atlasU(frame, 0.70F),
                    0.0F,
                    0.95F,
                    0.03F,
                    0.06F,
                    alpha * 0.68F,
                    0.0F,
                    0.0F,
                    1.0F
            );
        }
    }

    /**
     * Fades in over the first 10 ticks of age, then multiplies by 1 − release once the active
     * phase ends; age 5 gives 0.5.
     */
    private static float lifecycleAlpha(
            AbstractBloodDomainEntity domain,
            float age,
            float release
    ) {
        float in = Mth.m_14036_(age / 10.0F, 0.0F, 1.0F);

        if (domain.isActivePhase()) {
            return in;
        }

        return in * (1.0F - release);
    }

    /**
     * Release lasts 80 ticks for the sea and 30 for the myriad, so a myriad releaseAge of 15 gives
     * 0.5. Held domains skip interpolation, matching the frozen age in renderAfterTranslucent.
     */
    private static float releaseProgress(
            AbstractBloodDomainEntity domain,
            float partialTick
    ) {
        if (domain.isActivePhase()) {
            return 0.0F;
        }

        float outro = domain
                instanceof SeaOfOverwhelmingBloodEntity
                ? 80.0F
                : 30.0F;
        float age = domain.releaseAge()
                + (domain.visuallyHeld() ? 0.0F : partialTick);

        return Mth.m_14036_(age / outro, 0.0F, 1.0F);
    }

    /**
     * Cubic ease-out, 1 − (1 − t)³: fast at the start and flattening toward 1; t = 0.5 gives
     * 0.875.
     */
    private static float easeOut(float t) {
        float inverse =
                1.0F - Mth.m_14036_(t, 0.0F, 1.0F);

        return 1.0F - inverse * inverse * inverse;
    }

    /**
     * Maps a 0..1 coordinate into the given frame's column of the eight-frame strip: frame 3 with
     * localU 0.5 gives 3.5/8 = 0.4375.
     */
    private static float atlasU(int frame, float localU) {
        return (
                frame + Mth.m_14036_(localU, 0.0F, 1.0F)
        ) / FRAME_COUNT;
    }

    private record Point(float x, float y, float z) {}

    private static Point point(float x, float y, float z) {
        return new Point(x, y, z);
    }

    /**
     * Writes four vertices in order p0, p1, p2, p3 with corner UVs (u0,v0), (u1,v0), (u1,v1),
     * (u0,v1). One colour and one normal cover the whole quad, and all go through the current pose
     * from m_85850_. Callers list corners in order around the quad.
     */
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
            float alpha,
            float nx,
            float ny,
            float nz
    ) {
        PoseStack.Pose pose = poseStack.m_85850_();
        Matrix4f matrix = pose.m_252922_();
        Matrix3f normal = pose.m_252943_();

        vertex(consumer, matrix, normal, p0, red, green, blue,
                alpha, u0, v0, nx, ny, nz);
        vertex(consumer, matrix, normal, p1, red, green, blue,
                alpha, u1, v0, nx, ny, nz);
        vertex(consumer, matrix, normal, p2, red, green, blue,
                alpha, u1, v1, nx, ny, nz);
        vertex(consumer, matrix, normal, p3, red, green, blue,
                alpha, u0, v1, nx, ny, nz);
    }

    /**
     * Chains the position through the pose matrix, then colour, UV, the no-overlay value,
     * FULL_BRIGHT light and the normal through the normal matrix, and ends the vertex.
     */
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
        consumer
                .m_252986_(
                        matrix,
                        point.x(),
                        point.y(),
                        point.z()
                )
                .m_85950_(red, green, blue, alpha)
                .m_7421_(u, v)
                .m_86008_(OverlayTexture.f_118083_)
                .m_85969_(FULL_BRIGHT)
                .m_252939_(normal, nx, ny, nz)
                .m_5752_();
    }

    /**
     * The radius is 66 for the sea (64 plus 2) and 23.333 otherwise (21.333 plus 2). A myriad is
     * culled against a cube of that half-size; other domains use a slab from 2 below to 10 above
     * the origin, which holds the sea's walls and strands topping out near 6.25.
     */
    @Override
    public boolean m_5523_(
            T domain,
            Frustum frustum,
            double cameraX,
            double cameraY,
            double cameraZ
    ) {
        double radius = domain
                instanceof SeaOfOverwhelmingBloodEntity
                ? 66.0
                : 23.333333333333332;
        AABB bounds = domain
                instanceof MyriadBloodReversionEntity
                ? new AABB(
                domain.m_20185_() - radius,
                domain.m_20186_() - radius,
                domain.m_20189_() - radius,
                domain.m_20185_() + radius,
                domain.m_20186_() + radius,
                domain.m_20189_() + radius
        )
                : new AABB(
                domain.m_20185_() - radius,
                domain.m_20186_() - 2.0,
                domain.m_20189_() - radius,
                domain.m_20185_() + radius,
                domain.m_20186_() + 10.0,
                domain.m_20189_() + radius
        );

        return frustum.m_113029_(bounds);
    }

    /**
     * The texture reported for the entity follows the same type split as the drawing.
     */
    @Override
    public ResourceLocation m_5478_(T domain) {
        return domain
                instanceof SeaOfOverwhelmingBloodEntity
                ? SEA_ATLAS
                : MYRIAD_SHELL_ATLAS;
    }
}
