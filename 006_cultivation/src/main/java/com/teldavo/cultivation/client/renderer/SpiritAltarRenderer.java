/*
 * Renders a SpiritAltarEntity as a faint spinning ground square sized by pulseRadius, with a
 * floating jade disc of bevelled rings, tick marks and a taiji symbol above it. The render method
 * derives age, fade and reveal from the entity's phase, then sends every shape through quad and
 * colored, which write vertices in the current pose. Each pose push is paired with a pop, and
 * culling is widened to cover the pulse radius.
 */
package com.teldavo.cultivation.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;
import com.teldavo.cultivation.client.TimeStasisClientEffects;
import com.teldavo.cultivation.entity.SpiritAltarEntity;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

public final class SpiritAltarRenderer extends EntityRenderer<SpiritAltarEntity> {
  private static final ResourceLocation MATERIAL =
      new ResourceLocation("teldavo_cultivation", "textures/entity/taiji_life_field.png");
  private static final ResourceLocation WHITE =
      new ResourceLocation("teldavo_cultivation", "textures/entity/spell_solid_white.png");
  /**
   * Built once from the white texture; the jade disc's colours come entirely from vertex colours.
   */
  private final ResourceLocation jadeMaterial;

  public SpiritAltarRenderer(EntityRendererProvider.Context context) {
    super(context);
    f_114477_ = 0f;
    jadeMaterial = TaijiJadeMaterial.create(WHITE);
  }

  @Override
  public void m_7392_(
      SpiritAltarEntity altar,
      float entityYaw,
      float partialTick,
      PoseStack pose,
      MultiBufferSource buffers,
      int light) {
    // While frozen, the sub-tick fraction is dropped, so spin, bob and fade hold still between
    // ticks.
    if (TimeStasisClientEffects.isEntityVisuallyFrozen(altar)) {
      partialTick = 0f;
    }
    // Age only interpolates during the active phase; otherwise it holds at activeAge.
    float age = altar.activeAge() + (altar.isActivePhase() ? partialTick : 0f);
    // Outside the active phase, fade runs out over 20 ticks of releaseAge: releaseAge 10 with
    // partialTick 0 gives 1 - 10/20 = 0.5, and from 20 on it clamps to 0.
    float fade =
        altar.isActivePhase()
            ? 1f
            : Mth.m_14036_(1f - (altar.releaseAge() + partialTick) / 20f, 0f, 1f);
    // Reveal ramps in over the first 40 ticks and is multiplied by fade, so age 20 with fade 0.5
    // gives 0.25. A zero reveal skips all drawing, including the super call.
    float reveal = Mth.m_14036_(age / 40f, 0f, 1f) * fade;
    if (reveal <= 0f) return;

    VertexConsumer consumer = buffers.m_6299_(RenderType.m_110473_(MATERIAL));
    pose.m_85836_();
    pose.m_85837_(0d, 0.045d, 0d);
    pose.m_252781_(Axis.f_252436_.m_252977_(-age * 0.12f));
    float r = (float) altar.pulseRadius();
    // Ground alpha peaks at 18 of 255; a reveal of 0.25 gives round(4.5) = 5.
    int alpha = Math.round(18f * reveal);
    // These corners span a 2r by 2r square that maps the texture once and uses the scene light.
    vertex(consumer, pose, -r, 0f, -r, 0f, 0f, alpha, light);
    vertex(consumer, pose, -r, 0f, r, 0f, 1f, alpha, light);
    vertex(consumer, pose, r, 0f, r, 1f, 1f, alpha, light);
    vertex(consumer, pose, r, 0f, -r, 1f, 0f, alpha, light);
    pose.m_85849_();

    consumer = buffers.m_6299_(RenderType.m_110473_(jadeMaterial));
    pose.m_85836_();
    // The disc bobs ±0.045 around height 1.32. The first rotation sways between 7 and 43 degrees,
    // the second is a fixed 12-degree tilt, and the third spins at 0.16 degrees per unit of age.
    pose.m_85837_(0d, 1.32d + Math.sin(age * 0.025d) * 0.045d, 0d);
    pose.m_252781_(Axis.f_252436_.m_252977_(25f + (float) Math.sin(age * 0.009d) * 18f));
    pose.m_252781_(Axis.f_252529_.m_252977_(-12f));
    pose.m_252781_(Axis.f_252403_.m_252977_(age * 0.16f));
    // The disc grows from 0.85 to full size as reveal goes from 0 to 1, and its opacity follows
    // reveal across 0–255.
    float scale = 0.85f + 0.15f * reveal;
    pose.m_85841_(scale, scale, scale);
    int opacity = Math.round(255f * reveal);
    band(consumer, pose, 0.890f, -0.085f, 0.890f, 0.085f, 55, 87, 79, opacity);
    band(consumer, pose, 0.890f, 0.085f, 0.850f, 0.125f, 143, 176, 151, opacity);
    band(consumer, pose, 0.850f, -0.125f, 0.890f, -0.085f, 93, 132, 116, opacity);
    // The face details are drawn twice, the second time turned 180 degrees, so the back shows the
    // same rings, marks and taiji.
    for (int face : new int[] {1, -1}) {
      pose.m_85836_();
      if (face < 0) pose.m_252781_(Axis.f_252436_.m_252977_(180f));
      band(consumer, pose, 0.850f, 0.125f, 0.715f, 0.125f, 77, 119, 105, opacity);
      band(consumer, pose, 0.715f, 0.125f, 0.690f, 0.096f, 173, 164, 112, opacity);
      band(consumer, pose, 0.850f, 0.126f, 0.839f, 0.126f, 193, 183, 129, opacity);
      // Eight marks are placed every 45 degrees at z 0.127, just in front of the face bands at
      // 0.125–0.126.
      for (int i = 0; i < 8; i++) {
        pose.m_85836_();
        pose.m_252781_(Axis.f_252403_.m_252977_(i * 45));
        rect(consumer, pose, -0.048f, 0.751f, 0.048f, 0.758f, 0.127f, 179, 177, 130, opacity);
        rect(
            consumer, pose, -0.024f, 0.777f, 0.024f, 0.784f, 0.127f, 125, 158, 131,
            opacity);
        pose.m_85849_();
      }
      // The taiji radius of 0.687 sits just inside the inner ring edge at 0.690.
      yinYang(consumer, pose, 0.687f, 0.098f, opacity);
      pose.m_85849_();
    }
    pose.m_85849_();
    super.m_7392_(altar, entityYaw, partialTick, pose, buffers, light);
  }

  /** Draws a taiji disc from horizontal strips split along the S-curve, plus its two dots. */
  private static void yinYang(
      VertexConsumer consumer, PoseStack pose, float radius, float z, int alpha) {
    // Each of the 160 strips is 2/160 of the unit height. e0 and e1 are the circle's half-width at
    // the strip edges, and s0 and s1 are the S-curve split, so the light quad runs from the left
    // edge to the split and the dark quad from the split to the right edge.
    int strips = 160;
    for (int i = 0; i < strips; i++) {
      double y0 = -1d + 2d * i / strips;
      double y1 = -1d + 2d * (i + 1) / strips;
      double e0 = Math.sqrt(Math.max(0d, 1d - y0 * y0));
      double e1 = Math.sqrt(Math.max(0d, 1d - y1 * y1));
      double s0 = split(y0), s1 = split(y1);
      quad(
          consumer,
          pose,
          (float) -e0 * radius,
          (float) y0 * radius,
          (float) s0 * radius,
          (float) y0 * radius,
          (float) s1 * radius,
          (float) y1 * radius,
          (float) -e1 * radius,
          (float) y1 * radius,
          z,
          224,
          231,
          207,
          alpha);
      quad(
          consumer,
          pose,
          (float) s0 * radius,
          (float) y0 * radius,
          (float) e0 * radius,
          (float) y0 * radius,
          (float) e1 * radius,
          (float) y1 * radius,
          (float) s1 * radius,
          (float) y1 * radius,
          z,
          23,
          42,
          41,
          alpha);
    }
    // Dots sit at the centres of the half-circles at 0.115 of the radius and 0.001 forward, so
    // they draw over the strips. Each takes the colour opposite to the area around it.
    disc(consumer, pose, 0f, radius * 0.5f, radius * 0.115f, z + 0.001f, 23, 42, 41, alpha);
    disc(consumer, pose, 0f, -radius * 0.5f, radius * 0.115f, z + 0.001f, 224, 231, 207, alpha);
  }

  private static double split(double y) {
    // Traces half-circles of radius 0.5 centred at y = ±0.5, signed like y: split(0.5) = 0.5,
    // split(0) = 0, split(1) = 0, split(-0.5) = -0.5.
    return Math.copySign(Math.sqrt(Math.max(0d, 0.25d - Math.pow(Math.abs(y) - 0.5d, 2d))), y);
  }

  private static void disc(
      VertexConsumer c,
      PoseStack p,
      float cx,
      float cy,
      float r,
      float z,
      int red,
      int green,
      int blue,
      int alpha) {
    // 64 wedges of π/32 close the circle; each repeats the centre as its fourth vertex, so the
    // quad collapses to a triangle.
    for (int i = 0; i < 64; i++) {
      double a0 = Math.PI * i / 32d, a1 = Math.PI * (i + 1) / 32d;
      quad(
          c,
          p,
          cx,
          cy,
          cx + (float) Math.cos(a0) * r,
          cy + (float) Math.sin(a0) * r,
          cx + (float) Math.cos(a1) * r,
          cy + (float) Math.sin(a1) * r,
          cx,
          cy,
          z,
          red,
          green,
          blue,
          alpha);
    }
  }

  private static void band(
      VertexConsumer c,
      PoseStack p,
      float outerRadius,
      float outerZ,
      float innerRadius,
      float innerZ,
      int r,
      int g,
      int b,
      int a) {
    // 128 segments of π/64 join the outer radius and depth to the inner radius and depth, forming
    // one ring.
    for (int i = 0; i < 128; i++) {
      double a0 = Math.PI * i / 64d;
      double a1 = Math.PI * (i + 1) / 64d;
      // Colour is scaled by 0.82 + 0.18·sin(mid angle + 0.5), a range of 0.64 to 1.0, so
      // neighbouring segments shade differently.
      float facet = 0.82f + 0.18f * (float) Math.sin((a0 + a1) * 0.5d + 0.5d);
      int fr = Math.round(r * facet), fg = Math.round(g * facet), fb = Math.round(b * facet);
      colored(
          c,
          p,
          (float) Math.cos(a0) * outerRadius,
          (float) Math.sin(a0) * outerRadius,
          outerZ,
          fr,
          fg,
          fb,
          a,
          0,
          0,
          1);
      colored(
          c,
          p,
          (float) Math.cos(a1) * outerRadius,
          (float) Math.sin(a1) * outerRadius,
          outerZ,
          fr,
          fg,
          fb,
          a,
          0,
          0,
          1);
      colored(
          c,
          p,
          (float) Math.cos(a1) * innerRadius,
          (float) Math.sin(a1) * innerRadius,
          innerZ,
          fr,
          fg,
          fb,
          a,
          0,
          0,
          1);
      colored(
          c,
          p,
          (float) Math.cos(a0) * innerRadius,
          (float) Math.sin(a0) * innerRadius,
          innerZ,
          fr,
          fg,
          fb,
          a,
          0,
          0,
          1);
    }
  }

  private static void rect(
      VertexConsumer c,
      PoseStack p,
      float x0,
      float y0,
      float x1,
      float y1,
      float z,
      int r,
      int g,
      int b,
      int a) {
    quad(c, p, x0, y0, x1, y0, x1, y1, x0, y1, z, r, g, b, a);
  }

  private static void quad(
      VertexConsumer consumer,
      PoseStack pose,
      float x0,
      float y0,
      float x1,
      float y1,
      float x2,
      float y2,
      float x3,
      float y3,
      float z,
      int r,
      int g,
      int b,
      int a) {
    colored(consumer, pose, x0, y0, z, r, g, b, a, 0, 0, 1);
    colored(consumer, pose, x1, y1, z, r, g, b, a, 0, 0, 1);
    colored(consumer, pose, x2, y2, z, r, g, b, a, 0, 0, 1);
    colored(consumer, pose, x3, y3, z, r, g, b, a, 0, 0, 1);
  }

  private static void colored(
      VertexConsumer consumer,
      PoseStack pose,
      float x,
      float y,
      float z,
      int r,
      int g,
      int b,
      int alpha,
      float nx,
      float ny,
      float nz) {
    // UVs are derived from position as (x+1)/2 and (y+z+1)/2, and light is a fixed value, so jade
    // vertices ignore the scene light.
    consumer
        .m_252986_(pose.m_85850_().m_252922_(), x, y, z)
        .m_6122_(r, g, b, alpha)
        .m_7421_((x + 1f) * 0.5f, (y + z + 1f) * 0.5f)
        .m_86008_(OverlayTexture.f_118083_)
        .m_85969_(15728880)
        .m_252939_(pose.m_85850_().m_252943_(), nx, ny, nz)
        .m_5752_();
  }

  private static void vertex(
      VertexConsumer consumer,
      PoseStack pose,
      float x,
      float y,
      float z,
      float u,
      float v,
      int alpha,
      int light) {
    // Used only for the ground square: white tint, explicit UVs, the passed light and an upward
    // normal.
    consumer
        .m_252986_(pose.m_85850_().m_252922_(), x, y, z)
        .m_6122_(255, 255, 255, alpha)
        .m_7421_(u, v)
        .m_86008_(OverlayTexture.f_118083_)
        .m_85969_(light)
        .m_252939_(pose.m_85850_().m_252943_(), 0f, 1f, 0f)
        .m_5752_();
  }

  @Override
  public boolean m_5523_(SpiritAltarEntity entity, Frustum frustum, double x, double y, double z) {
    // Drawn only within 96 blocks (squared distance 9216) and when the box, grown by pulseRadius +
    // 0.25 sideways and 0.25 vertically, is in view. This keeps the wide ground square from being
    // culled with the entity.
    return entity.m_20275_(x, y, z) <= 96d * 96d
        && frustum.m_113029_(entity.m_20191_().m_82377_(entity.pulseRadius() + 0.25d, 0.25d, entity.pulseRadius() + 0.25d));
  }

  @Override
  public ResourceLocation m_5478_(SpiritAltarEntity entity) {
    return MATERIAL;
  }
}
