/*
 * Draws the Qingqiu fox entity with a Qingqiu form model and hands its name tag to
 * CultivatorOverheadRenderer. The body pass turns by the interpolated body yaw and flips into
 * model space. It then animates the model from the entity's tick count and draws it with the
 * model's texture. Only after that does the base renderer run its name-tag logic.
 */
package com.teldavo.cultivation.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import com.teldavo.cultivation.client.model.qingqiu.QingqiuFormModel;
import com.teldavo.cultivation.entity.QingqiuFoxEntity;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

/** Draws the Qingqiu fox with the Qingqiu form model and the cultivator overhead panel as its name tag. */
public final class QingqiuFoxRenderer extends EntityRenderer<QingqiuFoxEntity> {
    private final QingqiuFormModel model;

    @SuppressWarnings("null")
    public QingqiuFoxRenderer(EntityRendererProvider.Context context) {
        super(context);
        model = new QingqiuFormModel(context.m_174027_());
        f_114477_ = 0.6F;
    }

    @Override
    public void m_7392_(QingqiuFoxEntity entity, float yaw, float partialTick,
                       PoseStack pose, MultiBufferSource buffers, int light) {
        pose.m_85836_();
        // Interpolates between the previous and current body yaw and turns by 180 degrees minus it
        // so the model faces the entity's forward direction.
        pose.m_252781_(Axis.f_252436_.m_252977_(180F - Mth.m_14189_(partialTick, entity.f_20884_, entity.f_20883_)));
        // Flipping X and Y and dropping 1.5 places the model's downward-growing coordinates
        // upright at the entity's feet.
        pose.m_85841_(-1F, -1F, 1F);
        pose.m_85837_(0, -1.5, 0);
        // Only the age argument, tick count plus partial tick, carries data; the other animation
        // inputs are zero.
        model.m_6973_(entity, 0F, 0F, entity.f_19797_ + partialTick, 0F, 0F);
        model.m_7695_(pose, buffers.m_6299_(RenderType.m_110458_(model.texture())),
                light, OverlayTexture.f_118083_, 1F, 1F, 1F, 1F);
        pose.m_85849_();
        // The base call runs after the pose is restored, so name-tag drawing starts from the
        // entity origin.
        super.m_7392_(entity, yaw, partialTick, pose, buffers, light);
    }

    @Override
    public ResourceLocation m_5478_(QingqiuFoxEntity entity) {
        return model.texture();
    }

    @Override
    public boolean m_5523_(QingqiuFoxEntity entity, Frustum frustum, double x, double y, double z) {
        // Drawn only within 96 blocks (squared 9216) and when the hitbox grown by 9 blocks on
        // every side is in view, so parts reaching past the hitbox are not culled early.
        return entity.m_20275_(x, y, z) < 96D * 96D
                && frustum.m_113029_(entity.m_20191_().m_82400_(9D));
    }

    @Override
    protected boolean m_6512_(QingqiuFoxEntity entity) {
        // Tag visibility and drawing both defer to CultivatorOverheadRenderer, so the fox shows
        // the same panel as cultivators.
        return CultivatorOverheadRenderer.visible(entity);
    }

    @Override
    protected void m_7649_(QingqiuFoxEntity entity, Component name,
                                 PoseStack pose, MultiBufferSource buffers, int light) {
        CultivatorOverheadRenderer.render(entity, pose, buffers);
    }
}
