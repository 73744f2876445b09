/*
 * Builds the spike each frame from two glow spikes aimed along the entity's launch direction; the
 * second spike is longer, wider and faint.
 */
package com.teldavo.cultivation.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;
import com.teldavo.cultivation.entity.BloodSpikeEntity;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

/**
 * A spike of congealed blood pointing along its launch direction, with a darker sheath.
 */
public class BloodSpikeRenderer extends EntityRenderer<BloodSpikeEntity> {
    public BloodSpikeRenderer(EntityRendererProvider.Context context) {
        super(context);
        this.f_114477_ = 0.0F;
    }

    @Override
    public void m_7392_(BloodSpikeEntity entity, float yaw, float partialTick, PoseStack pose, MultiBufferSource buffers, int light) {
        float age = entity.f_19797_ + partialTick;
        VertexConsumer c = GlowShapes.glow(buffers);
        pose.m_85836_();
        // With no launch direction the turn is skipped, and the spike stands along +y.
        GlowShapes.pointAlong(pose, entity.launchDirection());
        // Spikes grow from the origin, so shifting back 0.7 centres the 1.4-long core on the
        // entity, running from -0.7 to 0.7.
        pose.m_252880_(0.0F, -0.7F, 0.0F);
        GlowShapes.spike(pose, c, 1.4F, 0.10F, 0.75F, 0.05F, 0.08F, 0.95F);
        // The sheath starts at the same point, so it reaches 0.8 and shows 0.1 past the core tip,
        // with a base nearly twice as wide.
        GlowShapes.spike(pose, c, 1.5F, 0.18F, 0.40F, 0.0F, 0.02F, 0.3F);
        pose.m_85849_();
        super.m_7392_(entity, yaw, partialTick, pose, buffers, light);
    }

    @Override
    public ResourceLocation m_5478_(BloodSpikeEntity entity) {
        return TextureAtlas.f_118259_;
    }
}
