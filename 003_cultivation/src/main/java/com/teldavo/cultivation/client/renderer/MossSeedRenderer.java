/*
 * Renders the moss seed projectile with the seed model, pointed along its motion. It draws an
 * opaque body pass and then a full-bright emissive pass at slightly reduced alpha. When time
 * stasis freezes the seed visually, the partial tick is dropped so the animation holds still.
 */
package com.teldavo.cultivation.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import com.teldavo.cultivation.client.TimeStasisClientEffects;
import com.teldavo.cultivation.client.model.MossSeedModel;
import com.teldavo.cultivation.entity.MossSeedEntity;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.NotNull;

public final class MossSeedRenderer extends EntityRenderer<MossSeedEntity> {
  /**
   * Alpha of the emissive pass, drawn over the lit body so the glow lets some of the body show
   * through.
   */
  private static final float EMISSIVE_ALPHA = 0.90f;

  private final MossSeedModel model;

  public MossSeedRenderer(EntityRendererProvider.Context context) {
    super(context);
    model = new MossSeedModel(context.m_174023_(MossSeedModel.LAYER_LOCATION));
    f_114477_ = 0f;
  }

  @Override
  public void m_7392_(
      @NotNull MossSeedEntity seed,
      float entityYaw,
      float partialTick,
      @NotNull PoseStack pose,
      @NotNull MultiBufferSource buffers,
      int packedLight) {
    // A frozen seed animates on the whole tick count only, so it does not creep forward between
    // ticks.
    var animationPartial = TimeStasisClientEffects.isEntityVisuallyFrozen(seed) ? 0f : partialTick;
    var direction = renderDirection(seed);
    pose.m_85836_();
    // Converts atan2(x, z) from radians to degrees; a direction of (1, 0, 0) gives a yaw of 90 and
    // (0, 0, 1) gives 0.
    var yaw = (float) (Mth.m_14136_(direction.f_82479_, direction.f_82481_) * 57.2957763671875);
    var horizontal = Math.sqrt(direction.f_82479_ * direction.f_82479_ + direction.f_82481_ * direction.f_82481_);
    // Pitch comes from the vertical part against the horizontal length, so straight down (0, -1,
    // 0) gives 90.
    var pitch = (float) (Mth.m_14136_(-direction.f_82480_, horizontal) * 57.2957763671875);
    // Yaw is applied before pitch, so the pitch turns about the seed's already-yawed X axis.
    pose.m_252781_(Axis.f_252436_.m_252977_(yaw + 180f));
    pose.m_252781_(Axis.f_252529_.m_252977_(-pitch));
    pose.m_85837_(0.0, -0.25, 0.0);
    // Flips the model upright, since entity models are built with Y pointing down.
    pose.m_252781_(Axis.f_252529_.m_252977_(180f));
    // Age in ticks plus the partial tick gives a smooth animation clock.
    model.m_6973_(seed, 0f, 0f, seed.f_19797_ + animationPartial, 0f, 0f);
    var body = buffers.m_6299_(RenderType.m_110458_(MossSeedModel.TEXTURE));
    model.m_7695_(pose, body, packedLight, OverlayTexture.f_118083_, 1f, 1f, 1f, 1f);
    var emissive = buffers.m_6299_(RenderType.m_234338_(MossSeedModel.EMISSIVE_TEXTURE));
    // 15728880 is full-bright packed light, so the glow ignores the light level of the world.
    model.m_7695_(pose, emissive, 15728880, OverlayTexture.f_118083_, 1f, 1f, 1f, EMISSIVE_ALPHA);
    pose.m_85849_();
    // The base renderer runs after the pose is popped, so it sees the caller's untransformed pose.
    super.m_7392_(seed, entityYaw, partialTick, pose, buffers, packedLight);
  }

  /**
   * Prefers the normalized velocity; a stationary seed falls back to its look rotation, and then
   * to +Z if that is degenerate too. The 1.0e-6 test is on squared length.
   */
  private static Vec3 renderDirection(MossSeedEntity seed) {
    var velocity = seed.m_20184_();
    if (velocity.m_82556_() > 1.0e-6) {
      return velocity.m_82541_();
    }
    var look = Vec3.m_82498_(seed.m_146909_(), seed.m_146908_());
    return look.m_82556_() > 1.0e-6 ? look.m_82541_() : new Vec3(0.0, 0.0, 1.0);
  }

  @Override
  public @NotNull ResourceLocation m_5478_(@NotNull MossSeedEntity seed) {
    return MossSeedModel.TEXTURE;
  }
}
