/*
 * Renders the XuantingSuanni mob with a shadow radius of 1.3 and two extra layers over the body, a
 * glow overlay and an eyes layer. Three squared-distance cutoffs stack so that detail drops off
 * with range. The eyes stop beyond 64 and the glow beyond 96, both measured from mc.f_91074_. The
 * whole entity stops beyond 128 from the camera. The frustum test uses a box widened by
 * CULL_MARGIN. eyesAlpha turns the light level and jade armour state into the eyes' opacity.
 */
package com.teldavo.cultivation.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.teldavo.cultivation.client.model.XuantingSuanniModel;
import com.teldavo.cultivation.entity.XuantingSuanniEntity;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.MobRenderer;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.AABB;

import org.jetbrains.annotations.NotNull;

/**
 * 狻猊模型外观渲染器。
 */
public final class XuantingSuanniRenderer
        extends MobRenderer<XuantingSuanniEntity, XuantingSuanniModel> {
    /**
     * 体型明显大于普通生物，视锥剔除时放宽包围盒，避免中心在画面边缘而身体
     * 仍在视野内时突然消失。
     */
    private static final double CULL_MARGIN = 2.6D;
    /**
     * Compared as a square, 128² = 16384, so no square root is taken. The two layer distances are
     * checked the same way, as 9216 and 4096.
     */
    private static final double FAR_DISTANCE = 128.0D;
    private static final double EMISSIVE_FAR_DISTANCE = 96.0D;
    private static final double EYES_FAR_DISTANCE = 64.0D;
    public static final ResourceLocation EYES_TEXTURE =
            ResourceLocation.fromNamespaceAndPath(
                    "teldavo_cultivation",
                    "textures/entity/xuanting_suanni_eyes.png");

    public XuantingSuanniRenderer(EntityRendererProvider.Context context) {
        super(context,
                new XuantingSuanniModel(context.m_174023_(XuantingSuanniModel.LAYER_LOCATION)),
                1.3F);
        this.f_114478_ = 0.85F;
        // Layers run in the order added, so the eyes draw after the glow.
        m_115326_(new EmissiveLayer(this));
        m_115326_(new EyesLayer(this));
    }

    @Override
    @NotNull
    public ResourceLocation m_5478_(@NotNull XuantingSuanniEntity entity) {
        return XuantingSuanniModel.TEXTURE;
    }

    @Override
    protected float m_6441_(@NotNull XuantingSuanniEntity entity) {
        return 0.0F;
    }

    @Override
    public boolean m_5523_(@NotNull XuantingSuanniEntity entity, @NotNull Frustum frustum,
                                double cameraX, double cameraY, double cameraZ) {
        // The distance test runs first, so far entities skip building the widened box.
        if (entity.m_20275_(cameraX, cameraY, cameraZ) > FAR_DISTANCE
                * FAR_DISTANCE) {
            return false;
        }
        // Widening by 2.6 on every side turns, for example, a box 2 wide into one 7.2 wide.
        AABB modelBounds = entity.m_20191_().m_82377_(CULL_MARGIN, CULL_MARGIN, CULL_MARGIN);
        return frustum.m_113029_(modelBounds);
    }

    @Override
    protected boolean m_6512_(@NotNull XuantingSuanniEntity entity) {
        return CultivatorOverheadRenderer.visible(entity);
    }

    @Override
    protected void m_7649_(@NotNull XuantingSuanniEntity entity,
                                 @NotNull Component displayName, @NotNull PoseStack poseStack,
                                 @NotNull MultiBufferSource buffer, int packedLight) {
        CultivatorOverheadRenderer.render(entity, poseStack, buffer);
    }

    /**
     * 全亮叠加层。
     */
    private static final class EmissiveLayer
            extends RenderLayer<XuantingSuanniEntity, XuantingSuanniModel> {
        private EmissiveLayer(
                RenderLayerParent<XuantingSuanniEntity, XuantingSuanniModel> parent) {
            super(parent);
        }

        @Override
        public void m_6494_(@NotNull PoseStack poseStack, @NotNull MultiBufferSource buffer,
                           int packedLight, @NotNull XuantingSuanniEntity entity,
                           float limbSwing, float limbSwingAmount, float partialTick,
                           float ageInTicks, float netHeadYaw, float headPitch) {
            // Skipped while entity.m_20145_() is true. When mc.f_91074_ is null, the distance
            // check is skipped and the layer is drawn.
            if (entity.m_20145_()) return;
            Minecraft mc = Minecraft.m_91087_();
            if (mc.f_91074_ != null && mc.f_91074_.m_20280_(entity)
                    > EMISSIVE_FAR_DISTANCE * EMISSIVE_FAR_DISTANCE) return;
            // The default alpha is 0.82. With jade armour active it oscillates between 0.80 and
            // 1.00 as ageInTicks advances by 0.35 radians per tick.
            float alpha = 0.82F;
            float blue = 1.0F;
            if (entity.isJadeArmorActive()) {
                alpha = 0.90F + Mth.m_14031_(ageInTicks * 0.35F) * 0.10F;
                blue = 1.0F;
            }
            VertexConsumer glow =
                    buffer.m_6299_(RenderType.m_234338_(
                            XuantingSuanniModel.EMISSIVE_TEXTURE));
            // Redraws the same model with the emissive texture. It passes a fixed light value
            // instead of packedLight, so the overlay's brightness does not follow the surrounding
            // light.
            m_117386_().m_7695_(poseStack, glow, 15728880,
                    OverlayTexture.f_118083_, 1.0F, 1.0F, blue, alpha);
        }
    }

    /**
     * 眼睛发光层；隐身或距离玩家过远时不渲染。
     */
    private static final class EyesLayer
            extends RenderLayer<XuantingSuanniEntity, XuantingSuanniModel> {
        private EyesLayer(
                RenderLayerParent<XuantingSuanniEntity, XuantingSuanniModel> parent) {
            super(parent);
        }

        @Override
        public void m_6494_(@NotNull PoseStack poseStack, @NotNull MultiBufferSource buffer,
                           int packedLight, @NotNull XuantingSuanniEntity entity,
                           float limbSwing, float limbSwingAmount, float partialTick,
                           float ageInTicks, float netHeadYaw, float headPitch) {
            if (entity.m_20145_()) return;
            Minecraft mc = Minecraft.m_91087_();
            if (mc.f_91074_ != null && mc.f_91074_.m_20280_(entity)
                    > EYES_FAR_DISTANCE * EYES_FAR_DISTANCE) return;
            // At 0.02 or below, the layer returns before fetching a buffer.
            float alpha = eyesAlpha(packedLight, entity.isJadeArmorActive(), ageInTicks);
            if (alpha <= 0.02F) return;
            VertexConsumer eyes =
                    buffer.m_6299_(RenderType.m_110488_(EYES_TEXTURE));
            // Draws with the eyes texture, a fixed light value and a white tint. Only alpha
            // varies.
            m_117386_().m_7695_(poseStack, eyes, 15728880,
                    OverlayTexture.f_118083_, 1.0F, 1.0F, 1.0F, alpha);
        }
    }

    /**
     * 环境光越暗眼睛越强；铠甲激活时接近最亮，并随 tick 微弱呼吸。
     */
    static float eyesAlpha(int packedLight, boolean jadeArmorActive, float ageInTicks) {
        // Block and sky light each range from 0 to 15, and the brighter one sets the ambient
        // level. At light 6, ambient is 0.4 and dark 0.6, so alpha is 0.25 + 0.45 = 0.70. Full
        // light gives the floor of 0.25, and total darkness gives 1.0.
        int block = LightTexture.m_109883_(packedLight);
        int sky = LightTexture.m_109894_(packedLight);
        float ambient = Math.max(block, sky) / 15.0F;
        float dark = 1.0F - Mth.m_14036_(ambient, 0.0F, 1.0F);
        float alpha = 0.25F + 0.75F * dark;
        if (jadeArmorActive) {
            // Active armour overrides the light-based value with 0.84 to 1.00. The final clamp
            // keeps any result within 0 to 1.
            alpha = 0.92F + Mth.m_14031_(ageInTicks * 0.35F) * 0.08F;
        }
        return Mth.m_14036_(alpha, 0.0F, 1.0F);
    }
}
