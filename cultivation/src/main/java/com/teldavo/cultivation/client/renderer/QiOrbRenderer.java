/*
 * Draws a qi orb as two nested glow spheres in its element's colour. The orb is lifted, bobs and
 * turns about the vertical axis, and its size comes from the entity's qi amount. The pose is saved
 * before the lift and turn and restored before the base renderer runs, so neither carries over
 * into it.
 */
package com.teldavo.cultivation.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;
import com.teldavo.cultivation.entity.QiOrbEntity;
import com.teldavo.cultivation.cultivation.QiElement;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

/**
 * A floating orb of qi in its element's colour, bobbing and turning; more qi makes it larger.
 */
public class QiOrbRenderer extends EntityRenderer<QiOrbEntity> {
    public QiOrbRenderer(EntityRendererProvider.Context context) {
        super(context);
        // Zero shadow radius, so the orb casts no shadow.
        this.f_114477_ = 0.0F;
    }

    @Override
    public void m_7392_(QiOrbEntity entity, float yaw, float partialTick, PoseStack pose, MultiBufferSource buffers, int light) {
        float age = entity.f_19797_ + partialTick;
        VertexConsumer c = GlowShapes.glow(buffers);
        pose.m_85836_();
        // A null element is drawn as pure qi.
        QiElement element = entity.getElement() == null ? QiElement.PURE : entity.getElement();
        // 50 qi gives 0.12 + 0.1 = 0.22. From 100 qi on the added term caps at 0.2, so the core
        // never exceeds 0.32 and the halo below never exceeds 0.512.
        float size = 0.12F + Math.min(0.2F, entity.getQiAmount() / 500.0F);
        // Bobs 0.05 either side of 0.25 above the origin, while the turn below adds 4 degrees per
        // tick.
        pose.m_252880_(0.0F, 0.25F + 0.05F * Mth.m_14031_(age * 0.2F), 0.0F);
        pose.m_252781_(Axis.f_252436_.m_252977_(age * 4.0F));
        GlowShapes.orb(pose, c, size, element.r(), element.g(), element.b(), 0.85F);
        GlowShapes.orb(pose, c, size * 1.6F, element.r(), element.g(), element.b(), 0.25F);
        pose.m_85849_();
        super.m_7392_(entity, yaw, partialTick, pose, buffers, light);
    }

    @Override
    public ResourceLocation m_5478_(QiOrbEntity entity) {
        return TextureAtlas.f_118259_;
    }
}
