/*
 * Draws a shockwave as one flat ring at the entity's current radius, lifted slightly. The ring's
 * opacity falls as the radius approaches the entity's maximum.
 */
package com.teldavo.cultivation.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;
import com.teldavo.cultivation.entity.ShockwaveEntity;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

/**
 * A shockwave: a ring on the ground at its current radius, fading as it nears its full size.
 */
public class ShockwaveRenderer extends EntityRenderer<ShockwaveEntity> {
    public ShockwaveRenderer(EntityRendererProvider.Context context) {
        super(context);
        // No shadow is cast under the ring.
        this.f_114477_ = 0.0F;
    }

    @Override
    public void m_7392_(ShockwaveEntity entity, float yaw, float partialTick, PoseStack pose, MultiBufferSource buffers, int light) {
        float age = entity.f_19797_ + partialTick;
        VertexConsumer c = GlowShapes.glow(buffers);
        pose.m_85836_();
        // The 0.1 floor keeps the division below from going by zero when the maximum is zero or
        // less.
        float max = Math.max(0.1F, entity.maxRadius());
        // A radius of 3 with a maximum of 6 gives fade 0.5 and ring alpha 0.4. At or past the
        // maximum the fade is clamped to 0 and the ring vanishes.
        float fade = Mth.m_14036_(1.0F - entity.radius() / max, 0.0F, 1.0F);
        // Raised 0.1 so the ring sits just above the entity's base.
        pose.m_252880_(0.0F, 0.1F, 0.0F);
        GlowShapes.ring(pose, c, entity.radius(), 0.4F, 48, 0.9F, 0.85F, 0.7F, 0.8F * fade);
        pose.m_85849_();
        super.m_7392_(entity, yaw, partialTick, pose, buffers, light);
    }

    @Override
    public ResourceLocation m_5478_(ShockwaveEntity entity) {
        return TextureAtlas.f_118259_;
    }
}
