/*
 * Draws the wooden guardian with one model and texture, scaled per entity, and adds a glow pass
 * whose strength and tint follow the guardian's phase and health. Culling first rejects guardians
 * beyond FAR_DISTANCE from the camera, and only then runs the frustum test on an enlarged box. The
 * glow layer is registered in the constructor, so it draws alongside the base model every time
 * this renderer runs.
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
    private static final double FAR_DISTANCE = 96.0D;

    public WoodenGuardianRenderer(EntityRendererProvider.Context context) {
        super(context, new WoodenGuardianModel(context.m_174023_(WoodenGuardianModel.LAYER_LOCATION)), 0.95F);
        this.f_114478_ = 0.82F;
        this.m_115326_(new JadeGlowLayer(this));
    }

    @Override
    protected void m_7546_(WoodenGuardianEntity guardian, @NotNull PoseStack poseStack, float partialTick) {
        // The inherited step runs before scaling, so visualScale is applied on top of whatever
        // that step sets up, equally on all three axes.
        super.m_7546_(guardian, poseStack, partialTick);
        float scale = guardian.visualScale();
        poseStack.m_85841_(scale, scale, scale);
    }

    @Override
    public @NotNull ResourceLocation m_5478_(@NotNull WoodenGuardianEntity guardian) {
        return WoodenGuardianModel.TEXTURE;
    }

    @Override
    public boolean m_5523_(@NotNull WoodenGuardianEntity guardian,
                           @NotNull Frustum frustum,
                           double cameraX,
                           double cameraY,
                           double cameraZ) {
        // The comparison is between squares: 96 * 96 = 9216, so a guardian 100 blocks away (10000)
        // is dropped before the frustum is consulted.
        if (guardian.m_20275_(cameraX, cameraY, cameraZ) > FAR_DISTANCE * FAR_DISTANCE) {
            return false;
        }
        // The box from m_20191_ goes through m_82377_ with 0.55 on each axis, and that result, not
        // the raw box, is what the frustum tests.
        AABB modelBounds = guardian.m_20191_().m_82377_(0.55D, 0.55D, 0.55D);
        return frustum.m_113029_(modelBounds);
    }

    private static final class JadeGlowLayer extends RenderLayer<WoodenGuardianEntity, WoodenGuardianModel> {
        private JadeGlowLayer(RenderLayerParent<WoodenGuardianEntity, WoodenGuardianModel> parent) {
            super(parent);
        }

        @Override
        public void m_6494_(@NotNull PoseStack poseStack,
                            @NotNull MultiBufferSource buffer,
                            int packedLight,
                            @NotNull WoodenGuardianEntity guardian,
                            float limbSwing,
                            float limbSwingAmount,
                            float partialTick,
                            float ageInTicks,
                            float netHeadYaw,
                            float headPitch) {
            float alpha;
            // Active guardians pulse around 0.84, with an amplitude of 0.12 times the m_14031_
            // result. Adding partialTick to activeAge keeps the pulse moving between ticks.
            if (guardian.isActivePhase()) {
                float age = guardian.activeAge() + partialTick;
                alpha = 0.84F + Mth.m_14031_(age * 0.18F) * 0.12F;
            } else {
                // After release the glow fades over 40 ticks. For example, releaseAge 20 with
                // partialTick 0 gives 20 / 40 = 0.5 and alpha 0.5; at 40 or more the ratio is
                // bounded to 1 and alpha reaches 0.
                alpha = 1.0F - Mth.m_14036_((guardian.releaseAge() + partialTick) / 40.0F, 0.0F, 1.0F);
            }
            // Near-zero alpha skips the draw, which ends the glow once the release fade has run
            // out.
            if (alpha <= 0.01F) {
                return;
            }
            VertexConsumer glow = buffer.m_6299_(RenderType.m_234338_(WoodenGuardianModel.TEXTURE));
            // A non-positive maximum counts as wounded before the division is reached, so a zero
            // maximum is never divided by. Otherwise 10 of 20 health gives 0.5, which also counts
            // as wounded.
            boolean wounded = guardian.m_21233_() <= 0.0F || guardian.m_21223_() / guardian.m_21233_() <= 0.5F;
            // Wounded guardians keep red at 1.0 but get green 0.88 and blue 0.34, while healthy
            // ones draw with all three at 1.0.
            this.m_117386_().renderGlow(
                    poseStack,
                    glow,
                    15728880,
                    OverlayTexture.f_118083_,
                    1.0F,
                    wounded ? 0.88F : 1.0F,
                    wounded ? 0.34F : 1.0F,
                    alpha
            );
        }
    }
}
