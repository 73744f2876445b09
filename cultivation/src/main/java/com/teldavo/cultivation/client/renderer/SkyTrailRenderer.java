/*
 * Draws a sky trail as a sky-blue glow sphere at the entity, plus a long streak running opposite
 * its motion.
 */
package com.teldavo.cultivation.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;
import com.teldavo.cultivation.entity.SkyTrailEntity;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

/**
 * A sky trail: a bright streak of sky-blue light stretching back from where it is headed.
 */
public class SkyTrailRenderer extends EntityRenderer<SkyTrailEntity> {
    public SkyTrailRenderer(EntityRendererProvider.Context context) {
        super(context);
        // Zero shadow radius, so nothing is cast on the ground.
        this.f_114477_ = 0.0F;
    }

    @Override
    public void m_7392_(SkyTrailEntity entity, float yaw, float partialTick, PoseStack pose, MultiBufferSource buffers, int light) {
        float age = entity.f_19797_ + partialTick;
        VertexConsumer c = GlowShapes.glow(buffers);
        pose.m_85836_();
        GlowShapes.orb(pose, c, 0.2F, 0.75F, 0.9F, 1.0F, 0.9F);
        // Velocity scaled by -1 turns the frame to face backwards, so the streak drawn next
        // extends behind the entity.
        GlowShapes.pointAlong(pose, entity.m_20184_().m_82490_(-1.0));
        // The streak has a 2.5 size argument, a slightly deeper blue than the head sphere and
        // alpha 0.6, so the head stays the brightest part.
        GlowShapes.spike(pose, c, 2.5F, 0.15F, 0.55F, 0.80F, 1.0F, 0.6F);
        pose.m_85849_();
        super.m_7392_(entity, yaw, partialTick, pose, buffers, light);
    }

    @Override
    public ResourceLocation m_5478_(SkyTrailEntity entity) {
        return TextureAtlas.f_118259_;
    }
}
