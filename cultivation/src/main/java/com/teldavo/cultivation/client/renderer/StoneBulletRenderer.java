/*
 * Draws a stone bullet as one opaque earth-coloured sphere that tumbles about two axes and is
 * sized by the entity's visual scale.
 */
package com.teldavo.cultivation.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;
import com.teldavo.cultivation.entity.StoneBulletEntity;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

/**
 * A stone bullet: a tumbling lump in earth tones, as large as its visual scale.
 */
public class StoneBulletRenderer extends EntityRenderer<StoneBulletEntity> {
    public StoneBulletRenderer(EntityRendererProvider.Context context) {
        super(context);
        this.f_114477_ = 0.0F;
    }

    @Override
    public void m_7392_(StoneBulletEntity entity, float yaw, float partialTick, PoseStack pose, MultiBufferSource buffers, int light) {
        float age = entity.f_19797_ + partialTick;
        VertexConsumer c = GlowShapes.glow(buffers);
        pose.m_85836_();
        // The scale is floored at 0.25: scale 1 gives 0.2, scale 3 gives 0.6, and scale 0.1 or
        // less gives 0.05.
        float size = 0.2F * Math.max(0.25F, entity.visualScale());
        // It turns about the x axis at 17 degrees per tick and about the y axis at 11. The two
        // differing rates make the lump wobble rather than spin steadily on one axis.
        pose.m_252781_(Axis.f_252529_.m_252977_(age * 17.0F));
        pose.m_252781_(Axis.f_252436_.m_252977_(age * 11.0F));
        // Alpha 1, so the lump is drawn fully opaque, unlike the translucent glow shapes
        // elsewhere.
        GlowShapes.orb(pose, c, size, 0.55F, 0.45F, 0.30F, 1.0F);
        pose.m_85849_();
        super.m_7392_(entity, yaw, partialTick, pose, buffers, light);
    }

    @Override
    public ResourceLocation m_5478_(StoneBulletEntity entity) {
        return TextureAtlas.f_118259_;
    }
}
