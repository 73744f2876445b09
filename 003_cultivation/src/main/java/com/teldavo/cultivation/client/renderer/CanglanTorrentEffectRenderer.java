/*
 * Holds the torrent effect model, rebuilt whenever the entity model layers are added, and draws
 * the torrent through the shared beast-art mesh renderer with default or caller-given timing.
 */
package com.teldavo.cultivation.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.teldavo.cultivation.client.model.CanglanTorrentEffectModel;

import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.renderer.MultiBufferSource;

import org.jetbrains.annotations.Nullable;

public final class CanglanTorrentEffectRenderer {
  /**
   * Null until onAddLayers has run.
   */
  @Nullable private static CanglanTorrentEffectModel model;

  private CanglanTorrentEffectRenderer() {}

  /**
   * Replaces the model on each call, so a layer reload swaps in a freshly baked one.
   */
  public static void onAddLayers(EntityModelSet models) {
    model = new CanglanTorrentEffectModel(models.m_171103_(CanglanTorrentEffectModel.LAYER_LOCATION));
  }

  @Nullable public static CanglanTorrentEffectModel model() { return model; }

  public static void render(PoseStack pose, MultiBufferSource buffers, float seconds,
      float profileScale, int light) {
    // Uses the model's default extend time as the opening and its clip length as the duration.
    render(pose, buffers, seconds, profileScale, light,
        CanglanTorrentEffectModel.EXTEND_SECONDS, CanglanTorrentEffectModel.CLIP_SECONDS);
  }

  public static void render(PoseStack pose, MultiBufferSource buffers, float seconds,
      float profileScale, int light, float opening, float duration) {
    // Drawing goes through the TORRENT art mesh, with seconds measured against the opening and
    // duration.
    BeastArtMeshRenderer.animated(pose, buffers, BeastArtMesh.Art.TORRENT,
        seconds, opening, duration, profileScale);
  }
}
