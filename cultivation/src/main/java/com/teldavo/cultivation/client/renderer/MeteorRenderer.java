/*
 * Draws the meteor from two spinning glow orbs and one glow spike, all sized from the blast
 * radius. The orbs' own saved pose is closed before the tail is turned, so their spin never bends
 * the tail.
 */
package com.teldavo.cultivation.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;
import com.teldavo.cultivation.entity.MeteorEntity;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

/**
 * A falling meteor: a burning core sized to its blast, with a fiery tail streaming behind it.
 */
public class MeteorRenderer extends EntityRenderer<MeteorEntity> {
    public MeteorRenderer(EntityRendererProvider.Context context) {
        super(context);
        this.f_114477_ = 0.0F;
    }

    @Override
    public void m_7392_(MeteorEntity entity, float yaw, float partialTick, PoseStack pose, MultiBufferSource buffers, int light) {
        float age = entity.f_19797_ + partialTick;
        VertexConsumer c = GlowShapes.glow(buffers);
        pose.m_85836_();
        // Size is 35% of the blast radius with a floor of 0.4: a blast of 4 gives 1.4, and a blast
        // of 1 gives 0.4.
        float size = Math.max(0.4F, entity.blastRadius() * 0.35F);
        pose.m_85836_();
        pose.m_252781_(Axis.f_252436_.m_252977_(age * 9.0F));
        GlowShapes.orb(pose, c, size, 1.0F, 0.55F, 0.2F, 1.0F);
        GlowShapes.orb(pose, c, size * 1.5F, 1.0F, 0.3F, 0.05F, 0.35F);
        pose.m_85849_();
        // The motion scaled by -1 aims the tail opposite the flight. With no motion the turn is
        // skipped and the tail points up.
        GlowShapes.pointAlong(pose, entity.m_20184_().m_82490_(-1.0));
        // The tail is six sizes long and starts at the centre: size 1.4 gives a tail 8.4 long with
        // a base half-size of 1.12.
        GlowShapes.spike(pose, c, size * 6.0F, size * 0.8F, 1.0F, 0.4F, 0.1F, 0.45F);
        pose.m_85849_();
        super.m_7392_(entity, yaw, partialTick, pose, buffers, light);
    }

    @Override
    public ResourceLocation m_5478_(MeteorEntity entity) {
        return TextureAtlas.f_118259_;
    }
}
