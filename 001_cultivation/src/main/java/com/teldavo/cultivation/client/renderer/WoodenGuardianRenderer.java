/*
 * Draws a WoodenGuardianEntity with WoodenGuardianModel and its single texture, and adds
 * JadeGlowLayer. That layer draws the model again through renderGlow with a fixed light value and
 * an alpha driven by the guardian's active or release age. The overridden visibility test rejects
 * guardians past FAR_DISTANCE from the camera. Otherwise it checks an enlarged bounding box
 * against the frustum.
 */
package com.teldavo.cultivation.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.teldavo.cultivation.client.model.WoodenGuardianModel;
import com.teldavo.cultivation.entity.WoodenGuardianEntity;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.MobRenderer;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.AABB;

import org.jetbrains.annotations.NotNull;

public final class WoodenGuardianRenderer extends MobRenderer<WoodenGuardianEntity, WoodenGuardianModel> {
    /**
     * Compared against its square at the distance check, so 96 becomes 9216.
     */
    private static final double FAR_DISTANCE = 96.0D;

    public WoodenGuardianRenderer(EntityRendererProvider.Context context) {
        super(context, new WoodenGuardianModel(context.m_174023_(WoodenGuardianModel.LAYER_LOCATION)), 0.95F);
        this.f_114478_ = 0.82F;
        this.m_115326_(new JadeGlowLayer(this));
    }

    @Override
    public @NotNull ResourceLocation m_5478_(@NotNull WoodenGuardianEntity entity) {
        return WoodenGuardianModel.TEXTURE;
    }

    @Override
    public boolean m_5523_(@NotNull WoodenGuardianEntity entity, @NotNull Frustum frustum,
                                double cameraX, double cameraY, double cameraZ) {
        // Distance is tested first, so far guardians are rejected without building or testing the
        // enlarged box.
        if (entity.m_20275_(cameraX, cameraY, cameraZ) > FAR_DISTANCE * FAR_DISTANCE) {
            return false;
        }
        // The box grows by 0.55 on each side, so a guardian whose own box lies up to 0.55 outside
        // the view still passes.
        AABB modelBounds = entity.m_20191_()
                .m_82377_(0.55D, 0.55D, 0.55D);
        return frustum.m_113029_(modelBounds);
    }

    private static final class JadeGlowLayer extends RenderLayer<WoodenGuardianEntity, WoodenGuardianModel> {
        private JadeGlowLayer(RenderLayerParent<WoodenGuardianEntity, WoodenGuardianModel> parent) {
            super(parent);
        }

        @Override
        public void m_6494_(@NotNull PoseStack poseStack, @NotNull MultiBufferSource buffer, int packedLight,
                           @NotNull WoodenGuardianEntity entity, float limbSwing, float limbSwingAmount,
                           float partialTick, float ageInTicks, float netHeadYaw, float headPitch) {
            float alpha;
            // While active, alpha is 0.84 plus 0.12 times a term computed from activeAge times
            // 0.18, with activeAge advanced by the partial tick.
            if (entity.isActivePhase()) {
                float activeAge = entity.activeAge() + partialTick;
                alpha = 0.84F
                        + Mth.m_14031_(activeAge * 0.18F)
                        * 0.12F;
            } else {
                // After release, fade is releaseAge plus the partial tick over 40, with 0 and 1
                // given as bounds. For example, releaseAge 30 with partial 0.5 gives fade 0.7625
                // and alpha 0.2375.
                float fade = Mth.m_14036_((entity.releaseAge() + partialTick)
                                / 40.0F,
                        0.0F, 1.0F);
                alpha = 1.0F - fade;
            }
            // Once release time reaches 39.6 ticks, alpha is at or below 0.01 and the glow draw is
            // skipped entirely.
            if (alpha <= 0.01F) {
                return;
            }
            VertexConsumer glow = buffer.m_6299_(RenderType.m_234338_(WoodenGuardianModel.TEXTURE));
            // Low health means m_21223_ is at most half of m_21233_. A value of zero or less for
            // m_21233_ counts as low on its own and keeps the division from running on that
            // divisor. When health is low, the second and third colour arguments drop from 1.0 to
            // 0.88 and 0.34.
            boolean lowHealth = entity.m_21233_() <= 0.0F
                    || entity.m_21223_() / entity.m_21233_() <= 0.5F;
            this.m_117386_().renderGlow(poseStack, glow, 0xF000F0, OverlayTexture.f_118083_, 1.0F,
                    lowHealth ? 0.88F : 1.0F,
                    lowHealth ? 0.34F : 1.0F,
                    alpha);
        }
    }

}
