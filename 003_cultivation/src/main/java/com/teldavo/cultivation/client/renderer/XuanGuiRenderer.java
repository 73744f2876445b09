/*
 * Renders the XuanGui mob with XuanGuiModel and its single fixed texture. Whether the name area is
 * shown, and what is drawn there, are both handed to CultivatorOverheadRenderer in place of the
 * default name tag.
 */
package com.teldavo.cultivation.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.teldavo.cultivation.client.model.XuanGuiModel;
import com.teldavo.cultivation.entity.XuanGuiEntity;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.MobRenderer;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.NotNull;

public final class XuanGuiRenderer extends MobRenderer<XuanGuiEntity, XuanGuiModel> {

    public XuanGuiRenderer(EntityRendererProvider.Context context) {
        // The model is built from the layer registered under XuanGuiModel.LAYER_LOCATION, with a
        // shadow radius of 0.8.
        super(context, new XuanGuiModel(context.m_174023_(XuanGuiModel.LAYER_LOCATION)), 0.8F);
        this.f_114478_ = 0.78F;
    }

    @Override
    @NotNull
    public ResourceLocation m_5478_(@NotNull XuanGuiEntity entity) {
        return XuanGuiModel.TEXTURE;
    }

    @Override
    protected float m_6441_(@NotNull XuanGuiEntity entity) {
        return 0.0F;
    }

    @Override
    protected boolean m_6512_(@NotNull XuanGuiEntity entity) {
        return CultivatorOverheadRenderer.visible(entity);
    }

    @Override
    protected void m_7649_(@NotNull XuanGuiEntity entity, @NotNull Component displayName,
                                 @NotNull PoseStack poseStack, @NotNull MultiBufferSource buffer,
                                 int packedLight) {
        // displayName and packedLight are ignored; the overhead renderer draws its own content.
        CultivatorOverheadRenderer.render(entity, poseStack, buffer);
    }
}
