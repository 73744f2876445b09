/*
 * Draws the "myriad" form of a natal sword: up to 36 copies of the sword item, each moving along
 * its own path around the entity. Blades are culled by a stopped bitmask, by zero opacity and by
 * camera distance. For each blade still shown, the method records its camera-relative position,
 * facing and fading trail. Blades within 112 blocks are also drawn as items at once. The recorded
 * blades are handed to the glow queue under the entity id for a later glow pass.
 */
package com.teldavo.cultivation.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.teldavo.cultivation.cultivation.sword.NatalMyriadPath;
import com.teldavo.cultivation.entity.NatalSwordEntity;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.phys.Vec3;

public final class NatalMyriadRenderer {
  /**
   * Camera-relative geometry of one blade for the deferred glow pass, with one alpha value for
   * each trail sample.
   */
  private record Blade(
      Vec3 center, Vec3 direction, Vec3 face, float alpha, List<Vec3> trail, List<Float> trailAlpha) {}

  private NatalMyriadRenderer() {}

  public static void render(
      NatalSwordEntity cast, float partial, PoseStack pose, MultiBufferSource buffers, int light) {
    var mc = Minecraft.m_91087_();
    // Draws nothing with no level loaded, with an empty sword stack, or while the sword is
    // returning.
    if (mc.f_91073_ == null || cast.swordStack().m_41619_() || cast.isReturning()) {
      return;
    }
    var camera = mc.f_91063_.m_109153_().m_90583_();
    var origin = cast.m_20318_(partial);
    var axis = cast.myriadAxis();
    var time = cast.stageTick(partial);
    var color = NatalSwordGlow.mainColor(cast.tierIndex());
    var halo = NatalSwordGlow.haloColor(cast.tierIndex());
    var frames = new ArrayList<Blade>(36);
    for (var index = 0; index < 36; index++) {
      // Blades whose bit is set in the stopped mask are not drawn.
      if ((cast.myriadStopped() & (1L << index)) != 0L) {
        continue;
      }
      var alpha = (float) NatalMyriadPath.opacity(index, time);
      if (alpha <= 0f) {
        continue;
      }
      var local = NatalMyriadPath.point(axis, index, time);
      var relative = origin.m_82549_(local).m_82546_(camera);
      var distance = relative.m_82553_();
      // Blades beyond 176 blocks are skipped fully. Those between 112 and 176 only get glow,
      // because the item draw is skipped below.
      if (distance > 176.0) {
        continue;
      }
      var direction = NatalMyriadPath.direction(axis, index, time);
      var face = NatalSwordGlow.faceTowardCamera(relative, direction);
      // Fades blades that are very close to the camera: 0 at 0.8 blocks or less, 1 at 2.2 or more,
      // and 0.5 at 1.5.
      var near = (float) Math.min(1.0, Math.max(0.0, (distance - 0.8) / 1.4));
      var trail = new ArrayList<Vec3>(9);
      var trailAlpha = new ArrayList<Float>(9);
      // Trail sample count drops with distance: 9 under 48 blocks, 5 under 96, else 3.
      var depth = distance < 48.0 ? 9 : distance < 96.0 ? 5 : 3;
      for (var step = 0; step < depth; step++) {
        // Each sample steps 0.65 back in time but never before index * 0.45; for index 2 at time
        // 3, step 4 gives max(0.9, 0.4) = 0.9.
        var past = Math.max(index * 0.45, time - step * 0.65);
        trail.add(origin.m_82549_(NatalMyriadPath.point(axis, index, past)).m_82546_(camera));
        // Trail alpha falls linearly; with depth 5 the factors are 1, 0.8, 0.6, 0.4 and 0.2.
        trailAlpha.add(alpha * near * (1f - (float) step / depth));
      }
      frames.add(new Blade(relative, direction, face, alpha * near, trail, trailAlpha));
      if (distance > 112.0) {
        continue;
      }
      pose.m_85836_();
      // The item draw offsets by the local path point from the caller's pose, while the glow data
      // uses camera-relative positions.
      pose.m_85837_(local.f_82479_, local.f_82480_, local.f_82481_);
      NatalSwordEntityRenderer.orientItem(pose, direction, face);
      // Size follows fade and opacity, so a blade fading out also shrinks.
      var scale = 1.15f * alpha * near;
      pose.m_85841_(scale, scale, scale);
      mc.m_91291_()
          .m_269128_(
              cast.swordStack(),
              ItemDisplayContext.FIXED,
              15728880,
              OverlayTexture.f_118083_,
              pose,
              buffers,
              cast.m_9236_(),
              cast.m_19879_());
      pose.m_85849_();
    }
    // Keyed by entity id; the lambda holds the frames list built above and draws it when the queue
    // runs.
    NatalSwordGlowQueue.put(
        cast.m_19879_(),
        (vertices, matrix) -> {
          for (var blade : frames) {
            // Aura alpha is 0.65 of the blade's alpha, drawn before that blade's trail.
            NatalSwordGlow.bladeAura(
                vertices,
                matrix,
                blade.center(),
                blade.direction(),
                blade.face(),
                0.710,
                color,
                halo,
                0.65f * blade.alpha(),
                false);
            NatalSwordGlow.trail(
                vertices,
                matrix,
                blade.trail(),
                blade.trailAlpha(),
                color,
                halo,
                0.70f,
                0.80,
                2.20);
          }
        });
  }
}
