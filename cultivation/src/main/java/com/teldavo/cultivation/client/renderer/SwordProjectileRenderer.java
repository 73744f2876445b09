/*
 * Draws a qi sword as two stacked spikes turned to face along the entity's velocity: a thin bright
 * blade inside a longer, wider and fainter glow.
 */
package com.teldavo.cultivation.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;
import com.teldavo.cultivation.entity.SwordProjectileEntity;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

/**
 * A flying sword of qi: a pale steel blade pointing along its flight, with a faint glow around it.
 */
public class SwordProjectileRenderer extends EntityRenderer<SwordProjectileEntity> {
    public SwordProjectileRenderer(EntityRendererProvider.Context context) {
        super(context);
        this.f_114477_ = 0.0F;
    }

    @Override
    public void m_7392_(SwordProjectileEntity entity, float yaw, float partialTick, PoseStack pose, MultiBufferSource buffers, int light) {
        float age = entity.f_19797_ + partialTick;
        VertexConsumer c = GlowShapes.glow(buffers);
        pose.m_85836_();
        // The turn comes first, so the shift and both spikes are laid out in the flight-aligned
        // frame.
        GlowShapes.pointAlong(pose, entity.m_20184_());
        // The shift is half of the inner blade's 1.2 size argument.
        pose.m_252880_(0.0F, -0.6F, 0.0F);
        // The inner blade is drawn at alpha 0.9. The second spike is larger in both size arguments
        // and drawn at alpha 0.25, which forms the glow around the blade.
        GlowShapes.spike(pose, c, 1.2F, 0.08F, 0.88F, 0.90F, 1.0F, 0.9F);
        GlowShapes.spike(pose, c, 1.3F, 0.16F, 0.60F, 0.75F, 1.0F, 0.25F);
        pose.m_85849_();
        super.m_7392_(entity, yaw, partialTick, pose, buffers, light);
    }

    @Override
    public ResourceLocation m_5478_(SwordProjectileEntity entity) {
        return TextureAtlas.f_118259_;
    }
}
