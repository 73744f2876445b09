/*
 * Draws the cone from one glow spike and one glow ring. Both are sized by the charge stage that
 * the entity's charge ticks map to, and aimed along its motion.
 */
package com.teldavo.cultivation.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;
import com.teldavo.cultivation.entity.HeavenPiercingConeEntity;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

/**
 * The heaven-piercing cone: a golden cone along its flight, longer and wider at each charge stage,
 * with a spinning ring at its base.
 */
public class HeavenPiercingConeRenderer extends EntityRenderer<HeavenPiercingConeEntity> {
    public HeavenPiercingConeRenderer(EntityRendererProvider.Context context) {
        super(context);
        this.f_114477_ = 0.0F;
    }

    @Override
    public void m_7392_(HeavenPiercingConeEntity entity, float yaw, float partialTick, PoseStack pose, MultiBufferSource buffers, int light) {
        float age = entity.f_19797_ + partialTick;
        VertexConsumer c = GlowShapes.glow(buffers);
        pose.m_85836_();
        int stage = HeavenPiercingConeEntity.stageForChargeTicks(entity.chargeTicks());
        // Each stage adds 0.75 to the length and 0.1 to the base half-size, so stage 2 gives a
        // cone 3.0 long with a 0.45 base.
        float length = 1.5F + 0.75F * stage;
        float base = 0.25F + 0.1F * stage;
        GlowShapes.pointAlong(pose, entity.m_20184_());
        // Shifting back half the length centres the cone on the entity. With no motion the turn is
        // skipped and the cone points up.
        pose.m_252880_(0.0F, -length * 0.5F, 0.0F);
        GlowShapes.spike(pose, c, length, base, 1.0F, 0.92F, 0.6F, 0.9F);
        // The spin is about the cone's own axis and comes after the spike is drawn, so only the
        // ring turns, at 12 degrees a tick.
        pose.m_252781_(Axis.f_252436_.m_252977_(age * 12.0F));
        // The ring lies at the cone's base; at stage 0 it spans from 0.425 to 0.55 out, in 24
        // segments.
        GlowShapes.ring(pose, c, base * 2.2F, base * 0.5F, 24, 1.0F, 0.85F, 0.4F, 0.6F);
        pose.m_85849_();
        super.m_7392_(entity, yaw, partialTick, pose, buffers, light);
    }

    @Override
    public ResourceLocation m_5478_(HeavenPiercingConeEntity entity) {
        return TextureAtlas.f_118259_;
    }
}
