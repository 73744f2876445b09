/*
 * Keeps one veil effect model, baked from the entity model set, in a static field, and draws the
 * Moontide Veil through the shared beast-art mesh renderer as the VEIL art.
 */
package com.teldavo.cultivation.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.teldavo.cultivation.client.model.MoontideVeilEffectModel;

import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.renderer.MultiBufferSource;

import org.jetbrains.annotations.Nullable;

public final class MoontideVeilEffectRenderer {
  @Nullable
  private static MoontideVeilEffectModel model;

  private MoontideVeilEffectRenderer() {
  }

  /**
   * model() returns null until this runs; each call replaces the model held before.
   */
  public static void onAddLayers(EntityModelSet models) {
    model = new MoontideVeilEffectModel(models.m_171103_(MoontideVeilEffectModel.LAYER_LOCATION));
  }

  @Nullable
  public static MoontideVeilEffectModel model() {
    return model;
  }

  /**
   * Uses the model's default open and clip timings; callers needing other timings use the overload
   * below.
   */
  public static void render(
      PoseStack pose,
      MultiBufferSource buffers,
      float seconds,
      float profileScale,
      int packedLight) {
    render(
        pose,
        buffers,
        seconds,
        profileScale,
        packedLight,
        MoontideVeilEffectModel.OPEN_SECONDS,
        MoontideVeilEffectModel.CLIP_SECONDS);
  }

  public static void render(
      PoseStack pose,
      MultiBufferSource buffers,
      float seconds,
      float profileScale,
      int packedLight,
      float opening,
      float duration) {
    // The opening and duration go to the animated mesh with the current seconds and profile scale.
    BeastArtMeshRenderer.animated(
        pose,
        buffers,
        BeastArtMesh.Art.VEIL,
        seconds,
        opening,
        duration,
        profileScale);
  }
}
