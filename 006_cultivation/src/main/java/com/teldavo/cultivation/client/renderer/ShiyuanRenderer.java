/*
 * Draws the Shiyuan Guyan entity with ShiyuanModel and scales it by the entity's bodyScale each
 * frame. A second pass redraws the same model with the GLOW texture. Name-tag visibility and
 * drawing go to CultivatorOverheadRenderer. Several overrides cast the entity to
 * ShiyuanGuyanEntity, so this renderer must only be registered for that type, or the casts throw.
 */
package com.teldavo.cultivation.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.teldavo.cultivation.client.model.shiyuan.ShiyuanModel;
import com.teldavo.cultivation.entity.ShiyuanGuyanEntity;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;

public final class ShiyuanRenderer extends LivingEntityRenderer<LivingEntity, ShiyuanModel> {
  private static final ResourceLocation GLOW =
      ResourceLocation.fromNamespaceAndPath(
          "teldavo_cultivation", "textures/entity/shiyuan_guyan_emissive.png");

  public ShiyuanRenderer(EntityRendererProvider.Context ctx) {
    // The trailing 0f is the shadow radius, so no shadow is drawn, and the model is baked from
    // ShiyuanModel.LAYER_LOCATION.
    super(ctx, new ShiyuanModel(ctx.m_174023_(ShiyuanModel.LAYER_LOCATION)), 0f);
    m_115326_(
        new RenderLayer<>(this) {
          @Override
          public void m_6494_(
              PoseStack pose,
              MultiBufferSource buffers,
              int light,
              LivingEntity entity,
              float limb,
              float limbSpeed,
              float partial,
              float age,
              float yaw,
              float pitch) {
            // Emissive layer is shown unless the entity is invisible or dormant.
            if (entity.m_20145_()
                || ((ShiyuanGuyanEntity) entity)
                    .clip()
                    .equals("dormant")) {
              return;
            }
            // Redraws the parent model with a fixed light value and an all-ones tint, so the GLOW
            // pass does not follow the incoming light.
            m_117386_()
                .m_7695_(
                    pose,
                    buffers.m_6299_(RenderType.m_110488_(GLOW)),
                    15728880,
                    OverlayTexture.f_118083_,
                    1f,
                    1f,
                    1f,
                    1f);
          }
        });
  }

  @Override
  protected void m_7546_(LivingEntity entity, PoseStack pose, float partial) {
    // Scale is read on every frame, so changes to bodyScale show up at once without rebuilding the
    // model.
    float scale = ((ShiyuanGuyanEntity) entity).bodyScale();
    pose.m_85841_(scale, scale, scale);
  }

  @Override
  protected float m_6441_(LivingEntity entity) {
    return 0f;
  }

  @Override
  public ResourceLocation m_5478_(LivingEntity entity) {
    // The base texture comes from the model instance built in the constructor, not from this
    // class.
    return f_115290_.texture();
  }

  @Override
  protected boolean m_6512_(LivingEntity entity) {
    return CultivatorOverheadRenderer.visible(entity);
  }

  @Override
  protected void m_7649_(
      LivingEntity entity,
      Component displayName,
      PoseStack pose,
      MultiBufferSource buffers,
      int light) {
    // The supplied displayName is ignored; the overhead renderer draws its own content from the
    // entity.
    CultivatorOverheadRenderer.render((ShiyuanGuyanEntity) entity, pose, buffers);
  }
}
