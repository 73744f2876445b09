/*
 * Renders a jade lance projectile pointing along its flight direction. It draws in three passes: a
 * lit body, an emissive glow, and the shared beast-art mesh. The direction comes from velocity,
 * then from the look rotation, then falls back to +Z. While TimeStasisClientEffects reports the
 * lance visually frozen, the partial tick is dropped from animation time, so the model and mesh
 * hold still between ticks.
 */
package com.teldavo.cultivation.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;
import com.teldavo.cultivation.client.TimeStasisClientEffects;
import com.teldavo.cultivation.client.model.JadeLanceModel;
import com.teldavo.cultivation.entity.JadeLanceEntity;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.NotNull;

public final class JadeLanceRenderer extends EntityRenderer<JadeLanceEntity> {
    /**
     * Alpha for the emissive pass, just below opaque.
     */
    private static final float EMISSIVE_ALPHA = 0.95F;

    private final JadeLanceModel model;

    public JadeLanceRenderer(EntityRendererProvider.Context context) {
        super(context);
        this.model = new JadeLanceModel(context.m_174023_(JadeLanceModel.LAYER_LOCATION));
        this.f_114477_ = 0.0F;
    }

    @Override
    public void m_7392_(@NotNull JadeLanceEntity lance, float entityYaw, float partialTick,
            @NotNull PoseStack pose, @NotNull MultiBufferSource buffers, int packedLight) {
        // A frozen lance animates on whole tick counts only; the real partial tick still goes to
        // the superclass call.
        float animationPartial = TimeStasisClientEffects.isEntityVisuallyFrozen(lance) ? 0.0F : partialTick;
        Vec3 direction = renderDirection(lance);
        pose.m_85836_();

        // atan2 of x over z, converted from radians to degrees, gives the yaw. Pitch comes from
        // minus y against the horizontal length. Example: direction (0, -1, 0) has horizontal
        // length 0, so the pitch is 90 degrees.
        float yaw = (float) (Mth.m_14136_(direction.f_82479_, direction.f_82481_) * 57.2957763671875);
        double horizontal = Math.sqrt(direction.f_82479_ * direction.f_82479_
                + direction.f_82481_ * direction.f_82481_);
        float pitch = (float) (Mth.m_14136_(-direction.f_82480_, horizontal) * 57.2957763671875);
        // The rotations are applied in this order: yaw, then pitch in the yawed frame, then a
        // 180-degree flip about X. Reordering them changes where the lance points.
        pose.m_252781_(Axis.f_252436_.m_252977_(yaw + 180.0F));
        pose.m_252781_(Axis.f_252529_.m_252977_(-pitch));
        pose.m_252781_(Axis.f_252529_.m_252977_(180.0F));

        model.m_6973_(lance, 0.0F, 0.0F, lance.f_19797_ + animationPartial, 0.0F, 0.0F);
        VertexConsumer body = buffers.m_6299_(RenderType.m_110458_(JadeLanceModel.TEXTURE));
        model.m_7695_(pose, body, packedLight, OverlayTexture.f_118083_, 1.0F, 1.0F, 1.0F, 1.0F);
        VertexConsumer glow = buffers.m_6299_(RenderType.m_234338_(JadeLanceModel.EMISSIVE_TEXTURE));
        // The same posed model is drawn again with the emissive texture, a fixed light value and
        // EMISSIVE_ALPHA in place of the world light.
        model.m_7695_(pose, glow, 15_728_880, OverlayTexture.f_118083_, 1.0F, 1.0F, 1.0F, EMISSIVE_ALPHA);
        // Mesh time is in seconds at 20 ticks each. Example: tick 30 with partial 0.5 gives 1.525.
        BeastArtMeshRenderer.render(pose, buffers, BeastArtMesh.Art.LANCE,
                (lance.f_19797_ + animationPartial) / 20.0, 1.0F, 0.8F);

        pose.m_85849_();
        super.m_7392_(lance, entityYaw, partialTick, pose, buffers, packedLight);
    }

    /**
     * Returns a unit vector. The 1.0E-6 limit on squared length avoids normalising a near-zero
     * vector, so a resting lance uses its look rotation and a degenerate one uses +Z.
     */
    private static Vec3 renderDirection(JadeLanceEntity lance) {
        Vec3 velocity = lance.m_20184_();
        if (velocity.m_82556_() > 1.0E-6) return velocity.m_82541_();
        Vec3 look = Vec3.m_82498_(lance.m_146909_(), lance.m_146908_());
        return look.m_82556_() > 1.0E-6 ? look.m_82541_() : new Vec3(0.0, 0.0, 1.0);
    }

    @Override
    @NotNull
    public ResourceLocation m_5478_(@NotNull JadeLanceEntity lance) {
        return JadeLanceModel.TEXTURE;
    }
}
