/*
 * Renders the maoyao with one of two baked models, adult or baby, picked per frame from the
 * entity's baby state. Whether the name shows, and how the overhead display is drawn, are both
 * handed to CultivatorOverheadRenderer.
 */
package com.teldavo.cultivation.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.teldavo.cultivation.client.model.maoyao.LingyuMaoyaoModel;
import com.teldavo.cultivation.entity.MaoyaoEntity;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;

public final class MaoyaoRenderer extends LivingEntityRenderer<LivingEntity, LingyuMaoyaoModel> {
    private final LingyuMaoyaoModel adult;
    private final LingyuMaoyaoModel baby;

    public MaoyaoRenderer(EntityRendererProvider.Context context) {
        super(context, new LingyuMaoyaoModel(context.m_174023_(LingyuMaoyaoModel.LAYER_LOCATION)), 0.5F);
        // Keeps the model built by the parent constructor as the adult one, so it can be put back
        // after a baby has been drawn.
        this.adult = this.f_115290_;
        this.baby = new LingyuMaoyaoModel(context.m_174023_(LingyuMaoyaoModel.BABY_LAYER), "lingyu_maoyao_baby");
    }

    @Override
    public void m_7392_(LivingEntity entity, float yaw, float partial, PoseStack pose, MultiBufferSource buffers, int light) {
        // The parent draws whichever model this shared field holds, so the field is reset before
        // every call. The texture lookup below makes the same choice, so the model and the texture
        // stay paired.
        this.f_115290_ = entity.m_6162_() ? this.baby : this.adult;
        super.m_7392_(entity, yaw, partial, pose, buffers, light);
    }

    /**
     * Returns no rotation angle, whatever the entity's state.
     */
    protected float m_6441_(LivingEntity entity) { return 0.0F; }

    @Override
    public ResourceLocation m_5478_(LivingEntity entity) {
        return (entity.m_6162_() ? this.baby : this.adult).texture();
    }

    @Override
    protected boolean m_6512_(LivingEntity entity) {
        return CultivatorOverheadRenderer.visible(entity);
    }

    @Override
    protected void m_7649_(LivingEntity entity, Component name, PoseStack pose, MultiBufferSource buffers, int light) {
        // The parameter type is LivingEntity, but this cast needs a MaoyaoEntity; any other entity
        // reaching here throws ClassCastException.
        CultivatorOverheadRenderer.render((MaoyaoEntity) entity, pose, buffers);
    }
}
