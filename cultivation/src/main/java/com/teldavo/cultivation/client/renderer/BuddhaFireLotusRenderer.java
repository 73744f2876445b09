/*
 * Draws the lotus from one glow orb and eight glow spikes, all scaled from the entity's radius and
 * turned together with age.
 */
package com.teldavo.cultivation.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;
import com.teldavo.cultivation.entity.BuddhaFireLotusEntity;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

/**
 * The Buddha fire lotus: eight flame petals opening around a golden heart, turning slowly; it is
 * drawn as wide as its burning radius.
 */
public class BuddhaFireLotusRenderer extends EntityRenderer<BuddhaFireLotusEntity> {
    public BuddhaFireLotusRenderer(EntityRendererProvider.Context context) {
        super(context);
        this.f_114477_ = 0.0F;
    }

    @Override
    public void m_7392_(BuddhaFireLotusEntity entity, float yaw, float partialTick, PoseStack pose, MultiBufferSource buffers, int light) {
        float age = entity.f_19797_ + partialTick;
        VertexConsumer c = GlowShapes.glow(buffers);
        pose.m_85836_();
        // The floor of 0.5 keeps a tiny or zero radius visible: a radius of 0.2 draws as 0.5,
        // which gives a core of half-size 0.075.
        float radius = Math.max(0.5F, entity.radius());
        // This turn wraps the orb and every petal, so the whole flower spins at 2 degrees a tick.
        pose.m_252781_(Axis.f_252436_.m_252977_(age * 2.0F));
        GlowShapes.orb(pose, c, radius * 0.15F, 1.0F, 0.85F, 0.4F, 0.9F);
        for (int i = 0; i < 8; i++) {
            pose.m_85836_();
            // Eight steps of 45 degrees go once around. Each petal has its own saved pose, so its
            // turn and tilt don't carry over to the next petal.
            pose.m_252781_(Axis.f_252436_.m_252977_(i * 45.0F));
            pose.m_252781_(Axis.f_252403_.m_252977_(-60.0F));
            // Each petal is half the radius long with a base of 12% of it: a radius of 4 gives
            // petals 2 long with a base half-size of 0.48.
            GlowShapes.spike(pose, c, radius * 0.5F, radius * 0.12F, 1.0F, 0.55F, 0.15F, 0.8F);
            pose.m_85849_();
        }
        pose.m_85849_();
        super.m_7392_(entity, yaw, partialTick, pose, buffers, light);
    }

    @Override
    public ResourceLocation m_5478_(BuddhaFireLotusEntity entity) {
        return TextureAtlas.f_118259_;
    }
}
