/*
 * Renders the jinyu xuanhuang mob with scaling for juveniles and a distance-capped, inflated
 * frustum test. A custom overhead display replaces the standard name tag. A nested layer redraws
 * the posed model with an emissive ember texture in a warm tint. That layer's alpha scales with
 * the entity's emberGlowAlpha. It is skipped when the entity check fails, when the local player is
 * beyond 48 blocks, or when the model's beak position is not finite.
 */
package com.teldavo.cultivation.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.teldavo.cultivation.client.model.JinyuXuanhuangModel;
import com.teldavo.cultivation.entity.JinyuXuanhuangEntity;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.MobRenderer;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.NotNull;
import org.joml.Vector3f;

public final class JinyuXuanhuangRenderer extends MobRenderer<JinyuXuanhuangEntity, JinyuXuanhuangModel> {

    public static final double RENDER_DISTANCE = 96.0;

    /**
     * Uniform scale for juveniles, also applied to the shadow value and the frustum inflation
     * below.
     */
    public static final float JUVENILE_SCALE = 0.6F;

    /**
     * Upper bound of the ember layer's alpha, before it is multiplied by the entity's glow value.
     */
    public static final float EMBER_EMISSIVE_ALPHA = 0.90F;

    /**
     * Distance limit for the ember layer, measured from the local player and compared squared,
     * 2304.
     */
    private static final double EMISSIVE_DISTANCE = 48.0;

    /**
     * Culling box inflation for adults; juveniles use this times JUVENILE_SCALE.
     */
    private static final double FRUSTUM_INFLATE = 3.0;

    public JinyuXuanhuangRenderer(EntityRendererProvider.Context context) {
        super(context, new JinyuXuanhuangModel(
                context.m_174023_(JinyuXuanhuangModel.LAYER_LOCATION)), 1.1F);
        this.f_114478_ = 0.55F;
        // The ember layer is registered here so the superclass runs it after the base model pass.
        this.m_115326_(new EmberGlowLayer(this));
    }

    @Override
    protected void m_7546_(@NotNull JinyuXuanhuangEntity entity, @NotNull PoseStack poseStack, float partialTick) {
        // Example: a juvenile scales to 0.6 and this field becomes 1.1 × 0.6 = 0.66; an adult
        // keeps 1.1.
        float factor = entity.m_6162_() ? JUVENILE_SCALE : 1.0F;
        poseStack.m_85841_(factor, factor, factor);
        this.f_114477_ = 1.1F * factor;
    }

    @Override
    public boolean m_5523_(@NotNull JinyuXuanhuangEntity entity, @NotNull Frustum frustum,
                           double cameraX, double cameraY, double cameraZ) {
        double dx = entity.m_20185_() - cameraX;
        double dy = entity.m_20186_() - cameraY;
        double dz = entity.m_20189_() - cameraZ;
        // Compared squared to skip a square root: 96 squared is 9216.
        if (dx * dx + dy * dy + dz * dz > RENDER_DISTANCE * RENDER_DISTANCE) {
            return false;
        }
        // Example: a juvenile inflates the box by 3.0 × 0.6 = 1.8 on each side, while an adult
        // inflates it by 3.0.
        double inflate = entity.m_6162_() ? FRUSTUM_INFLATE * JUVENILE_SCALE : FRUSTUM_INFLATE;
        return frustum.m_113029_(entity.m_20191_().m_82400_(inflate));
    }

    @Override
    @NotNull
    public ResourceLocation m_5478_(@NotNull JinyuXuanhuangEntity entity) {
        return JinyuXuanhuangModel.TEXTURE;
    }

    @Override
    protected float m_6441_(@NotNull JinyuXuanhuangEntity entity) {
        return 0.0F;
    }

    @Override
    protected boolean m_6512_(@NotNull JinyuXuanhuangEntity entity) {
        return CultivatorOverheadRenderer.visible(entity);
    }

    @Override
    protected void m_7649_(@NotNull JinyuXuanhuangEntity entity, @NotNull Component displayName,
            @NotNull PoseStack poseStack, @NotNull MultiBufferSource buffer, int packedLight) {
        CultivatorOverheadRenderer.render(entity, poseStack, buffer);
    }

    /**
     * Runs only for this renderer's entities. It reuses the parent's model in whatever pose the
     * base pass left it.
     */
    private static final class EmberGlowLayer
            extends RenderLayer<JinyuXuanhuangEntity, JinyuXuanhuangModel> {

        private EmberGlowLayer(JinyuXuanhuangRenderer parent) {
            super(parent);
        }

        @Override
        public void m_6494_(@NotNull PoseStack poseStack, @NotNull MultiBufferSource buffer,
                            int packedLight, @NotNull JinyuXuanhuangEntity entity, float limbSwing,
                            float limbSwingAmount, float partialTick, float ageInTicks,
                            float netHeadYaw, float headPitch) {
            Minecraft mc = Minecraft.m_91087_();
            // With no local player the distance test is skipped, and only the entity check can
            // stop the glow.
            if (entity.m_20145_()
                    || (mc.f_91074_ != null
                    && mc.f_91074_.m_20280_(entity) > EMISSIVE_DISTANCE * EMISSIVE_DISTANCE)) {
                return;
            }
            // The beak position is used only as a check: non-finite components mean an unusable
            // pose, and the layer draws nothing.
            Vector3f beak = m_117386_().beakInRenderSpace(poseStack);
            if (!beak.isFinite()) return;
            VertexConsumer embers = buffer.m_6299_(
                    RenderType.m_234338_(JinyuXuanhuangModel.EMISSIVE_TEXTURE));
            // The same model geometry is drawn with a fixed light value and a warm tint. Example:
            // emberGlowAlpha of 0.5 gives alpha 0.90 × 0.5 = 0.45.
            m_117386_().m_7695_(poseStack, embers, 15_728_880, OverlayTexture.f_118083_,
                    1.0F, 0.84F, 0.58F, EMBER_EMISSIVE_ALPHA * entity.emberGlowAlpha(partialTick));
        }
    }
}
