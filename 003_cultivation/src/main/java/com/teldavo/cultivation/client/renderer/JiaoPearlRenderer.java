/*
 * Renders a jiao pearl projectile oriented along its motion, followed by the shared beast-art
 * pearl mesh. The direction comes from velocity, then from the look rotation, then falls back to
 * +Z. Yaw and pitch point the model, and a quarter-block drop is applied before the final flip.
 * Animation time drops the partial tick while TimeStasisClientEffects reports the pearl visually
 * frozen.
 */
package com.teldavo.cultivation.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;
import com.teldavo.cultivation.client.TimeStasisClientEffects;
import com.teldavo.cultivation.client.model.JiaoPearlModel;
import com.teldavo.cultivation.entity.JiaoPearlEntity;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.NotNull;

public final class JiaoPearlRenderer extends EntityRenderer<JiaoPearlEntity> {
    private final JiaoPearlModel model;

    public JiaoPearlRenderer(EntityRendererProvider.Context context) {
        super(context);
        this.model = new JiaoPearlModel(context.m_174023_(JiaoPearlModel.LAYER_LOCATION));
        this.f_114477_ = 0.0F;
    }

    @Override
    public void m_7392_(@NotNull JiaoPearlEntity pearl, float entityYaw, float partialTick,
            @NotNull PoseStack pose, @NotNull MultiBufferSource buffers, int packedLight) {
        // A frozen pearl animates on whole ticks only; the superclass still gets the real partial
        // tick.
        float animationPartial = TimeStasisClientEffects.isEntityVisuallyFrozen(pearl) ? 0.0F : partialTick;
        Vec3 direction = renderDirection(pearl);
        pose.m_85836_();

        // atan2 results are converted from radians to degrees. Yaw is taken from x and z, and
        // pitch from minus y against the horizontal length.
        float yaw = (float) (Mth.m_14136_(direction.f_82479_, direction.f_82481_) * 57.2957763671875);
        double horizontal = Math.sqrt(direction.f_82479_ * direction.f_82479_
                + direction.f_82481_ * direction.f_82481_);
        float pitch = (float) (Mth.m_14136_(-direction.f_82480_, horizontal) * 57.2957763671875);
        pose.m_252781_(Axis.f_252436_.m_252977_(yaw + 180.0F));
        pose.m_252781_(Axis.f_252529_.m_252977_(-pitch));
        // This drop of 0.25 happens after the yaw and pitch rotations, so it moves along the
        // rotated Y axis rather than straight down.
        pose.m_85837_(0.0, -0.25, 0.0);
        pose.m_252781_(Axis.f_252529_.m_252977_(180.0F));

        model.m_6973_(pearl, 0.0F, 0.0F, pearl.f_19797_ + animationPartial, 0.0F, 0.0F);
        VertexConsumer body = buffers.m_6299_(RenderType.m_110473_(JiaoPearlModel.TEXTURE));
        // The body is drawn once, with world light and no tint.
        model.m_7695_(pose, body, packedLight, OverlayTexture.f_118083_, 1.0F, 1.0F, 1.0F, 1.0F);
        // Mesh time is ticks divided by 20. Example: tick 40 with partial 0 gives 2.0.
        BeastArtMeshRenderer.render(pose, buffers, BeastArtMesh.Art.PEARL,
                (pearl.f_19797_ + animationPartial) / 20.0, 1.0F, 0.8F);

        pose.m_85849_();
        super.m_7392_(pearl, entityYaw, partialTick, pose, buffers, packedLight);
    }

    /**
     * Returns a unit vector. Squared lengths at or below 1.0E-6 are skipped to avoid normalising a
     * near-zero vector.
     */
    private static Vec3 renderDirection(JiaoPearlEntity pearl) {
        Vec3 velocity = pearl.m_20184_();
        if (velocity.m_82556_() > 1.0E-6) return velocity.m_82541_();
        Vec3 look = Vec3.m_82498_(pearl.m_146909_(), pearl.m_146908_());
        return look.m_82556_() > 1.0E-6 ? look.m_82541_() : new Vec3(0.0, 0.0, 1.0);
    }

    @Override
    @NotNull
    public ResourceLocation m_5478_(@NotNull JiaoPearlEntity pearl) {
        return JiaoPearlModel.TEXTURE;
    }
}
