/*
 * Draws the Mountain Seal effect in two layers. First comes the baked seal model, scaled by the
 * profile and drawn once lit and once as a full-bright emissive pass. Then comes the SEAL
 * beast-art mesh with a fixed opening and duration. The model must be baked through onAddLayers
 * before render draws anything.
 */
package com.teldavo.cultivation.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.teldavo.cultivation.client.model.MountainSealEffectModel;

import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;

import org.jetbrains.annotations.Nullable;

public final class MountainSealEffectRenderer {
  @Nullable private static MountainSealEffectModel model;

  private MountainSealEffectRenderer() {}

  public static void onAddLayers(EntityModelSet models) {
    model = new MountainSealEffectModel(models.m_171103_(MountainSealEffectModel.LAYER_LOCATION));
  }

  @Nullable
  public static MountainSealEffectModel model() {
    return model;
  }

  public static void render(
      PoseStack pose,
      MultiBufferSource buffers,
      float seconds,
      float profileScale,
      int packedLight) {
    // Reads the static field once, so the null check and the draws use the same model.
    var baked = model;
    // Skips all drawing, the mesh included, when the model is not baked, an input is NaN or
    // infinite, or the scale is zero or negative.
    if (baked == null
        || !Float.isFinite(seconds)
        || !Float.isFinite(profileScale)
        || profileScale <= 0f) {
      return;
    }
    pose.m_85836_();
    pose.m_85841_(profileScale, profileScale, profileScale);
    // Sets the animation before either pass, so both body and emissive share one pose.
    baked.setupAnim(seconds);
    var body = buffers.m_6299_(RenderType.m_110473_(MountainSealEffectModel.TEXTURE));
    baked.m_7695_(
        pose,
        body,
        packedLight,
        OverlayTexture.f_118083_,
        1f,
        1f,
        1f,
        1f);
    var emissive =
        buffers.m_6299_(RenderType.m_234338_(MountainSealEffectModel.EMISSIVE_TEXTURE));
    baked.m_7695_(
        pose,
        emissive,
        15728880,
        OverlayTexture.f_118083_,
        1f,
        1f,
        1f,
        1f);
    // The pop comes before the mesh call; the mesh gets the unscaled pose and is given
    // profileScale to apply itself.
    pose.m_85849_();
    // Opening 1.5 and duration 4.0 use the same units as seconds.
    BeastArtMeshRenderer.animated(pose, buffers, BeastArtMesh.Art.SEAL, seconds, 1.5f, 4.0f, profileScale);
  }
}
