/*
 * Draws a flying feather entity. It picks a facing direction from the feather's velocity, or from
 * its look rotation when the feather is nearly still, and turns the model to face that way. It
 * then draws the same model twice: once with the normal texture under world light, and once with
 * an emissive texture at a fixed light. An animated art mesh goes on top. All transforms sit
 * between one save and one restore of the pose, so the base-class call at the end gets the
 * untouched pose.
 */
package com.teldavo.cultivation.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;
import com.teldavo.cultivation.client.TimeStasisClientEffects;
import com.teldavo.cultivation.client.model.FireFeatherModel;
import com.teldavo.cultivation.entity.FireFeatherEntity;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.NotNull;

public final class FireFeatherRenderer extends EntityRenderer<FireFeatherEntity> {
    private static final float EMISSIVE_ALPHA = 0.95F;
    private final FireFeatherModel model;

    public FireFeatherRenderer(EntityRendererProvider.Context context) {
        super(context);
        this.model = new FireFeatherModel(context.m_174023_(FireFeatherModel.LAYER_LOCATION));
        // The shadow size is zero, so no shadow is drawn under the feather.
        this.f_114477_ = 0.0F;
    }

    @Override
    public void m_7392_(@NotNull FireFeatherEntity feather, float entityYaw, float partialTick, @NotNull PoseStack pose, @NotNull MultiBufferSource buffers, int packedLight) {
        // While the feather is visually frozen, the partial tick is dropped. The model animation
        // and the art mesh then stay at the last whole tick instead of creeping forward between
        // ticks.
        float animationPartial = TimeStasisClientEffects.isEntityVisuallyFrozen(feather) ? 0.0F : partialTick;
        Vec3 direction = renderDirection(feather);
        pose.m_85836_();
        // The heading angle comes from the direction's x and z parts and is turned from radians to
        // degrees by the 57.29... factor.
        float yaw = (float) (Mth.m_14136_(direction.f_82479_, direction.f_82481_) * 57.2957763671875);
        double horizontal = Math.sqrt(direction.f_82479_ * direction.f_82479_ + direction.f_82481_ * direction.f_82481_);
        // Pitch sets the vertical part against the horizontal length. For example, direction (0,
        // -1, 0) gives horizontal 0 and pitch 90.
        float pitch = (float) (Mth.m_14136_(-direction.f_82480_, horizontal) * 57.2957763671875);
        // Order matters. Yaw turns about Y first, then pitch turns about X in the turned frame,
        // and the -0.25 shift and the 180° flip happen in the pitched frame.
        pose.m_252781_(Axis.f_252436_.m_252977_(yaw + 180.0F));
        pose.m_252781_(Axis.f_252529_.m_252977_(-pitch));
        pose.m_85837_(0.0, -0.25, 0.0);
        pose.m_252781_(Axis.f_252529_.m_252977_(180.0F));
        model.m_6973_(feather, 0.0F, 0.0F, feather.f_19797_ + animationPartial, 0.0F, 0.0F);
        VertexConsumer body = buffers.m_6299_(RenderType.m_110458_(FireFeatherModel.TEXTURE));
        model.m_7695_(pose, body, packedLight, OverlayTexture.f_118083_, 1.0F, 1.0F, 1.0F, 1.0F);
        VertexConsumer glow = buffers.m_6299_(RenderType.m_234338_(FireFeatherModel.EMISSIVE_TEXTURE));
        // The glow layer uses a fixed light value instead of packedLight, so it does not darken
        // with world lighting. It is drawn at alpha 0.95 over the body pass.
        model.m_7695_(pose, glow, 0xF000F0, OverlayTexture.f_118083_, 1.0F, 1.0F, 1.0F, EMISSIVE_ALPHA);
        // Mesh time is the tick count plus the partial tick, divided by 20. That is a time in
        // seconds at 20 ticks per second.
        BeastArtMeshRenderer.render(pose, buffers, BeastArtMesh.Art.FEATHER, (feather.f_19797_ + animationPartial) / 20.0, 1.0F, 0.8F);
        pose.m_85849_();
        super.m_7392_(feather, entityYaw, partialTick, pose, buffers, packedLight);
    }

    private static Vec3 renderDirection(FireFeatherEntity feather) {
        Vec3 velocity = feather.m_20184_();
        if (velocity.m_82556_() > 1.0E-6) {
            // Normalised velocity comes first. A squared length at or below 1.0E-6 counts as
            // still, so the look vector from the x and y rotations is tried next. Plain +z is the
            // last fallback when that is also near zero.
            return velocity.m_82541_();
        }
        Vec3 look = Vec3.m_82498_(feather.m_146909_(), feather.m_146908_());
        return look.m_82556_() > 1.0E-6 ? look.m_82541_() : new Vec3(0.0, 0.0, 1.0);
    }

    @Override
    public @NotNull ResourceLocation m_5478_(@NotNull FireFeatherEntity feather) {
        return FireFeatherModel.TEXTURE;
    }
}
