/*
 * Draws the blood artifact entity as one textured square, turned by the rotation that
 * f_114476_.m_253208_ returns and spun in its own plane, and during its first ticks also draws a
 * channel through HeavenRefiningBloodFormationRenderer. m_7392_ builds the transform, drawQuad
 * reads the resulting matrices once and emits four corners through vertex, and the same camera
 * rotation is passed to the channel so both follow one orientation.
 */
package com.teldavo.cultivation.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;
import com.teldavo.cultivation.entity.HeavenRefiningBloodArtifactEntity;

import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.NotNull;
import org.joml.Matrix3f;
import org.joml.Matrix4f;

public final class HeavenRefiningBloodArtifactRenderer extends EntityRenderer<HeavenRefiningBloodArtifactEntity> {
    private static final ResourceLocation TEXTURE = new ResourceLocation("teldavo_cultivation",
            "textures/entity/spell/sea_of_overwhelming_blood/blood08_artifact.png");

    public HeavenRefiningBloodArtifactRenderer(EntityRendererProvider.Context context) {
        super(context);
        this.f_114477_ = 0.0F;
    }

    @Override
    public void m_7392_(@NotNull HeavenRefiningBloodArtifactEntity entity, float yaw, float partialTick,
                        @NotNull PoseStack pose, @NotNull MultiBufferSource buffers, int packedLight) {
        // The spin angle below grows by 5 per unit of age, so it reaches 90 at age 18 and 360 at
        // age 72.
        float age = (float) entity.f_19797_ + partialTick;
        pose.m_85836_();
        pose.m_252781_(this.f_114476_.m_253208_());
        // drawQuad spans -0.5 to 0.5, so this factor makes the square 1.9 units on each side.
        pose.m_85841_(1.9F, 1.9F, 1.9F);
        pose.m_252781_(Axis.f_252403_.m_252977_(age * 5.0F));
        drawQuad(pose, buffers.m_6299_(RenderType.m_234338_(TEXTURE)), 0.96F);
        pose.m_85849_();
        // The channel is drawn after m_85849_, outside the scaled and spun block, so the 1.9
        // factor and the spin do not reach it; it appears only while f_19797_ is under 12, and
        // after that only the square remains.
        if (entity.f_19797_ < 12) {
            HeavenRefiningBloodFormationRenderer.renderChannel(pose, buffers, this.f_114476_.m_253208_(), 219, partialTick);
        }
        super.m_7392_(entity, yaw, partialTick, pose, buffers, packedLight);
    }

    /**
     * Reads the current matrices once, so every transform must already be applied before the call.
     * Corners go around the square in order, with v at 1 on the lower edge and 0 on the upper
     * edge, which puts the texture's first row at y = 0.5.
     */
    static void drawQuad(PoseStack pose, VertexConsumer consumer, float alpha) {
        Matrix4f matrix = pose.m_85850_().m_252922_();
        Matrix3f normal = pose.m_85850_().m_252943_();
        vertex(consumer, matrix, normal, -0.5F, -0.5F, 0.0F, 1.0F, alpha);
        vertex(consumer, matrix, normal, 0.5F, -0.5F, 1.0F, 1.0F, alpha);
        vertex(consumer, matrix, normal, 0.5F, 0.5F, 1.0F, 0.0F, alpha);
        vertex(consumer, matrix, normal, -0.5F, 0.5F, 0.0F, 0.0F, alpha);
    }

    /**
     * Every corner sits at z = 0 with normal (0, 0, 1), colour components 1, 1, 1 and the constant
     * overlay and light values. The packedLight given to m_7392_ is not used for the quad, and
     * only alpha changes between calls.
     */
    private static void vertex(VertexConsumer consumer, Matrix4f matrix, Matrix3f normal,
                               float x, float y, float u, float v, float alpha) {
        consumer.m_252986_(matrix, x, y, 0.0F).m_85950_(1.0F, 1.0F, 1.0F, alpha).m_7421_(u, v)
                .m_86008_(OverlayTexture.f_118083_).m_85969_(LightTexture.f_109887_)
                .m_252939_(normal, 0.0F, 0.0F, 1.0F).m_5752_();
    }

    @Override
    public @NotNull ResourceLocation m_5478_(@NotNull HeavenRefiningBloodArtifactEntity entity) {
        return TEXTURE;
    }
}
