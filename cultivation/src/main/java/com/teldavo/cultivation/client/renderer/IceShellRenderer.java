/*
 * Draws the shell as two nested crossed-plane glow orbs, centred partway up the entity and sized
 * from its measures; it looks the same on every frame.
 */
package com.teldavo.cultivation.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;
import com.teldavo.cultivation.entity.IceShellEntity;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

/**
 * An ice shell: a pale, translucent shell of ice around what it holds, as wide as the shell.
 */
public class IceShellRenderer extends EntityRenderer<IceShellEntity> {
    public IceShellRenderer(EntityRendererProvider.Context context) {
        super(context);
        this.f_114477_ = 0.0F;
    }

    @Override
    public void m_7392_(IceShellEntity entity, float yaw, float partialTick, PoseStack pose, MultiBufferSource buffers, int light) {
        float age = entity.f_19797_ + partialTick;
        VertexConsumer c = GlowShapes.glow(buffers);
        pose.m_85836_();
        // The half-size is 0.6 of the entity measure read here plus 0.3, so a measure of 1.0 gives
        // 0.9 and even zero leaves a visible shell.
        float size = entity.m_20205_() * 0.6F + 0.3F;
        // Lifting by half of the other measure moves the orb's centre above the entity's origin.
        pose.m_252880_(0.0F, entity.m_20206_() * 0.5F, 0.0F);
        // This fixed 22.5-degree turn does not depend on age, so the shell never spins.
        pose.m_252781_(Axis.f_252436_.m_252977_(22.5F));
        GlowShapes.orb(pose, c, size, 0.70F, 0.90F, 1.0F, 0.35F);
        // The inner orb is 85% as wide and fainter; because the quads are additive, the overlap
        // brightens the middle.
        GlowShapes.orb(pose, c, size * 0.85F, 0.85F, 0.95F, 1.0F, 0.2F);
        pose.m_85849_();
        super.m_7392_(entity, yaw, partialTick, pose, buffers, light);
    }

    @Override
    public ResourceLocation m_5478_(IceShellEntity entity) {
        return TextureAtlas.f_118259_;
    }
}
