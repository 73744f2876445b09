/*
 * Declares the render types for a translucent sword domain and the static emitters that write its
 * procedural geometry into a caller-supplied VertexConsumer under a Matrix4f. A Blade gives each
 * sword a local frame from its tip and direction. An optional Hull gives it a sampled
 * cross-section profile. blade, jade and engravings turn that frame into prisms, faceted ribbons
 * and surface lines. The scene pieces (canopy swords, path shock, seal, cloud slab, sky sphere,
 * impact rings, water disc and ripple sheet) work from world-space centres and the time or
 * progress values passed to each call. Quads written here are four consecutive vertices, with
 * triangles sent as quads whose last vertex repeats; lines, rings and gradient quads go through
 * NatalSwordGlow.
 */
package com.teldavo.cultivation.client.renderer;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.teldavo.cultivation.client.OptionalShaders;

import java.util.List;

import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

/** Render types and procedural meshes for the translucent, jade-like sky sword domain. */
public final class DharmaSkyMesh extends RenderType {
   /**
    * Each OptionalShaders type here gets a name, a vertex format, QUADS mode, a buffer size, two
    * booleans and a composite state. It also gets one shader supplier, passed twice: once inside
    * ShaderStateShard and once as the last argument. ITEM also binds TextureAtlas.f_118259_ as its
    * texture.
    */
   public static final RenderType ITEM = OptionalShaders.create("teldavo_dharma_item", DefaultVertexFormat.f_85812_, VertexFormat.Mode.QUADS, 32768, false, true, RenderType.CompositeState.m_110628_().m_173292_(new RenderStateShard.ShaderStateShard(DharmaCloudShader::item)).m_173290_(new RenderStateShard.TextureStateShard(TextureAtlas.f_118259_, false, false)).m_110685_(f_110139_).m_110663_(f_110113_).m_110671_(f_110152_).m_110677_(f_110154_).m_110687_(f_110114_).m_110675_(f_110123_).m_110691_(false), DharmaCloudShader::item);
   /**
    * ITEM_FADE repeats ITEM except that m_110687_ receives f_110115_ instead of f_110114_.
    * BODY_FADE, CLOUD_MIST and JADE_FADE differ from their partners in that same single argument.
    */
   public static final RenderType ITEM_FADE = OptionalShaders.create("teldavo_dharma_item_fade", DefaultVertexFormat.f_85812_, VertexFormat.Mode.QUADS, 32768, false, true, RenderType.CompositeState.m_110628_().m_173292_(new RenderStateShard.ShaderStateShard(DharmaCloudShader::item)).m_173290_(new RenderStateShard.TextureStateShard(TextureAtlas.f_118259_, false, false)).m_110685_(f_110139_).m_110663_(f_110113_).m_110671_(f_110152_).m_110677_(f_110154_).m_110687_(f_110115_).m_110675_(f_110123_).m_110691_(false), DharmaCloudShader::item);
   /**
    * ITEM_GLINT is the only type built with the inherited m_173215_ rather than
    * OptionalShaders.create, so no shader supplier is passed alongside it. It uses the fixed shard
    * f_173082_, the ItemRenderer.f_273833_ texture with its first flag set, and a buffer of 256.
    */
   public static final RenderType ITEM_GLINT = m_173215_("teldavo_dharma_item_glint", DefaultVertexFormat.f_85817_, VertexFormat.Mode.QUADS, 256, false, false, RenderType.CompositeState.m_110628_().m_173292_(f_173082_).m_173290_(new RenderStateShard.TextureStateShard(ItemRenderer.f_273833_, true, false)).m_110685_(f_110137_).m_110663_(f_110112_).m_110683_(f_110150_).m_110661_(f_110110_).m_110687_(f_110115_).m_110675_(f_110123_).m_110691_(false));
   /**
    * SKY pairs DharmaCloudShader::sky with the f_85815_ format, the same format as BODY, BODY_FADE
    * and GLOW, and a 16384 buffer, half the 32768 most others use.
    */
   public static final RenderType SKY = OptionalShaders.create("teldavo_dharma_sky", DefaultVertexFormat.f_85815_, VertexFormat.Mode.QUADS, 16384, false, false, RenderType.CompositeState.m_110628_().m_173292_(new RenderStateShard.ShaderStateShard(DharmaCloudShader::sky)).m_110685_(f_110139_).m_110663_(f_110113_).m_110687_(f_110115_).m_110661_(f_110110_).m_110675_(f_110123_).m_110691_(false), DharmaCloudShader::sky);
   public static final RenderType BODY = OptionalShaders.create("teldavo_dharma_jade", DefaultVertexFormat.f_85815_, VertexFormat.Mode.QUADS, 32768, false, true, RenderType.CompositeState.m_110628_().m_173292_(new RenderStateShard.ShaderStateShard(DharmaCloudShader::color)).m_110685_(f_110139_).m_110663_(f_110113_).m_110687_(f_110114_).m_110661_(f_110110_).m_110675_(f_110123_).m_110691_(false), DharmaCloudShader::color);
   public static final RenderType BODY_FADE = OptionalShaders.create("teldavo_dharma_jade_fade", DefaultVertexFormat.f_85815_, VertexFormat.Mode.QUADS, 32768, false, true, RenderType.CompositeState.m_110628_().m_173292_(new RenderStateShard.ShaderStateShard(DharmaCloudShader::color)).m_110685_(f_110139_).m_110663_(f_110113_).m_110687_(f_110115_).m_110661_(f_110110_).m_110675_(f_110123_).m_110691_(false), DharmaCloudShader::color);
   /**
    * CLOUD and CLOUD_MIST use the f_85819_ format, as do JADE, JADE_FADE and WATER. The emitters
    * that go through jadeVertex or cloudVertex write a coordinate pair with m_7421_ besides
    * position and colour.
    */
   public static final RenderType CLOUD = OptionalShaders.create("teldavo_dharma_cloud", DefaultVertexFormat.f_85819_, VertexFormat.Mode.QUADS, 32768, false, false, RenderType.CompositeState.m_110628_().m_173292_(new RenderStateShard.ShaderStateShard(DharmaCloudShader::get)).m_110685_(f_110139_).m_110663_(f_110113_).m_110687_(f_110114_).m_110661_(f_110110_).m_110675_(f_110123_).m_110691_(false), DharmaCloudShader::get);
   public static final RenderType CLOUD_MIST = OptionalShaders.create("teldavo_dharma_cloud_mist", DefaultVertexFormat.f_85819_, VertexFormat.Mode.QUADS, 32768, false, false, RenderType.CompositeState.m_110628_().m_173292_(new RenderStateShard.ShaderStateShard(DharmaCloudShader::get)).m_110685_(f_110139_).m_110663_(f_110113_).m_110687_(f_110115_).m_110661_(f_110110_).m_110675_(f_110123_).m_110691_(false), DharmaCloudShader::get);
   public static final RenderType JADE = OptionalShaders.create("teldavo_dharma_blade", DefaultVertexFormat.f_85819_, VertexFormat.Mode.QUADS, 32768, false, true, RenderType.CompositeState.m_110628_().m_173292_(new RenderStateShard.ShaderStateShard(DharmaCloudShader::jade)).m_110685_(f_110139_).m_110663_(f_110113_).m_110687_(f_110114_).m_110661_(f_110110_).m_110675_(f_110123_).m_110691_(false), DharmaCloudShader::jade);
   public static final RenderType JADE_FADE = OptionalShaders.create("teldavo_dharma_blade_fade", DefaultVertexFormat.f_85819_, VertexFormat.Mode.QUADS, 32768, false, true, RenderType.CompositeState.m_110628_().m_173292_(new RenderStateShard.ShaderStateShard(DharmaCloudShader::jade)).m_110685_(f_110139_).m_110663_(f_110113_).m_110687_(f_110115_).m_110661_(f_110110_).m_110675_(f_110123_).m_110691_(false), DharmaCloudShader::jade);
   /**
    * WATER reuses the jade shader and the fading m_110687_ argument but, unlike JADE_FADE, passes
    * false as its second boolean.
    */
   public static final RenderType WATER = OptionalShaders.create("teldavo_dharma_water", DefaultVertexFormat.f_85819_, VertexFormat.Mode.QUADS, 32768, false, false, RenderType.CompositeState.m_110628_().m_173292_(new RenderStateShard.ShaderStateShard(DharmaCloudShader::jade)).m_110685_(f_110139_).m_110663_(f_110113_).m_110687_(f_110115_).m_110661_(f_110110_).m_110675_(f_110123_).m_110691_(false), DharmaCloudShader::jade);
   /**
    * GLOW is the only type whose m_110685_ argument is f_110136_; every other OptionalShaders type
    * here passes f_110139_.
    */
   public static final RenderType GLOW = OptionalShaders.create("teldavo_dharma_glow", DefaultVertexFormat.f_85815_, VertexFormat.Mode.QUADS, 32768, false, true, RenderType.CompositeState.m_110628_().m_173292_(new RenderStateShard.ShaderStateShard(DharmaCloudShader::glow)).m_110685_(f_110136_).m_110663_(f_110113_).m_110687_(f_110115_).m_110661_(f_110110_).m_110675_(f_110123_).m_110691_(false), DharmaCloudShader::glow);
   /**
    * CYAN and WHITE are red, green, blue triples; line() appends the alpha of each call.
    */
   private static final float[] CYAN = new float[]{0.22F, 0.77F, 1.0F};
   private static final float[] WHITE = new float[]{0.75F, 0.97F, 1.0F};
   /**
    * UP is the reference vector for Blade.right(), the second fallback in pathShock and the
    * direction passed for the impact rings.
    */
   private static final Vec3 UP = new Vec3(0.0D, 1.0D, 0.0D);
   /**
    * SILHOUETTE_Y and SILHOUETTE_W are read as matching pairs: eight ascending positions from 0 to
    * 1 along the blade, each with a width factor that is zero at both ends.
    */
   private static final double[] SILHOUETTE_Y = new double[]{0.0D, 0.12D, 0.36D, 0.65D, 0.77D, 0.80D, 0.97D, 1.0D};
   private static final double[] SILHOUETTE_W = new double[]{0.0D, 0.82D, 0.92D, 1.0D, 0.90D, 0.52D, 0.13D, 0.0D};

   /**
    * The constructor is private and nothing here calls it. Extending RenderType lets the static
    * initialisers name inherited members such as f_110139_ and m_173215_ without qualification.
    */
   private DharmaSkyMesh(String name, VertexFormat format, VertexFormat.Mode mode, int size, boolean crumbling, boolean sort, Runnable setup, Runnable clear)
   {
      super(name, format, mode, size, crumbling, sort, setup, clear);
   }

   /**
    * Sampled width and depth profile of a sword body, with a smoothed, slightly enlarged outer shell.
    */
   public static final class Hull
   {
      /**
       * widths and depths keep the raw samples; smoothWidths is the dilated, blurred outline that
       * shellWidth reads.
       */
      private final double[] widths;
      private final double[] depths;
      private final double[] smoothWidths;
      /**
       * bodyEnd is the blade fraction where the detailed handle begins, fixed once in the
       * constructor from the widths.
       */
      private final double bodyEnd;
      /**
       * bodyDepth is the largest depth sample times 1.20, the factor that shellDepth scales.
       */
      private final double bodyDepth;

      /**
       * Each array is read as evenly spaced samples from fraction 0 at the tip to 1 at the far
       * end. The two may differ in length because each is sampled on its own.
       */
      public Hull(double[] widths, double[] depths)
      {
         // clone keeps the hull independent of later writes to the caller's arrays.
         this.widths = widths.clone();
         this.depths = depths.clone();
         smoothWidths = conservativeSmooth(widths);
         // lastShoulder ends as the fraction of the last sample at or beyond 0.45 whose width
         // reaches 62% of the widest. If none does, it stays 0.65. For example, with 11 samples, a
         // widest value of 1.0, 0.70 at index 7 and 0.50 at index 8, it ends at 0.7.
         double widest = 0.0D;
         for (double width : widths) widest = Math.max(widest, width);

         double lastShoulder = 0.65D;
         for (int i = 0; i < widths.length; ++i)
         {
            // With a single sample the divisor is zero, y is NaN and the test below fails, so
            // lastShoulder keeps its default.
            double y = i / (double)(widths.length - 1);
            if (y >= 0.45D && widths[i] >= widest * 0.62D) lastShoulder = y;
         }
         // The shoulder plus a 0.055 margin goes to Mth.m_14008_ with the bounds 0.80 and 0.90. In
         // the example above the value passed is 0.755.
         bodyEnd = Mth.m_14008_(lastShoulder + 0.055D, 0.80D, 0.90D);
         double depth = 0.0D;
         // Because the running value starts at zero, negative depth samples cannot take bodyDepth
         // below 0.
         for (double value : depths) depth = Math.max(depth, value * 1.20D);
         bodyDepth = depth;
      }

      /**
       * Returns a widened outline of the same length as raw. Each entry is first the largest raw
       * value within three samples either side, times 1.28. A second pass then takes a weighted
       * average of seven dilated neighbours.
       */
      private static double[] conservativeSmooth(double[] raw)
      {
         final int radius = 3;
         final double[] dilated = new double[raw.length];
         final double[] result = new double[raw.length];
         // The weights sum to 64, matching the divisor below, so a constant run keeps its value:
         // an all-0.5 raw array becomes 0.64 everywhere.
         final int[] kernel = new int[]{1, 6, 15, 20, 15, 6, 1};
         // Dilate first, then apply a binomial blur: the envelope can only round corners outward,
         // never erase thin details.
         for (int i = 0; i < raw.length; ++i)
         {
            for (int k = -radius; k <= radius; ++k)
            {
               int j = Mth.m_14045_(i + k, 0, raw.length - 1);
               // dilated starts at zero, so entries whose neighbours are all negative stay at 0.
               dilated[i] = Math.max(dilated[i], raw[j] * 1.28D);
            }
         }
         for (int i = 0; i < raw.length; ++i)
            for (int k = -radius; k <= radius; ++k)
            {
               int j = Mth.m_14045_(i + k, 0, raw.length - 1);
               result[i] += dilated[j] * kernel[k + radius] / 64.0D;
            }
         return result;
      }

      /**
       * Scales the fraction y to an index position. The integer part picks the lower sample and
       * the remainder weights it against the next one. A position of 1.2 uses samples 1 and 2 with
       * weight 0.2.
       */
      private static double sample(double[] values, double y)
      {
         double at = Mth.m_14008_(y, 0.0D, 1.0D) * (values.length - 1);
         int low = (int)at;
         // high is capped at the last index, so the very end of the range reads one sample twice
         // instead of past the array.
         int high = Math.min(values.length - 1, low + 1);
         return Mth.m_14139_(at - low, values[low], values[high]);
      }

      /**
       * width() and depth() sample the raw profiles, while the shell methods below use the widened
       * outline and bodyDepth.
       */
      public double width(double y) { return sample(widths, y); }
      public double depth(double y) { return sample(depths, y); }
      public double bodyEnd() { return bodyEnd; }
      /**
       * Below fraction 0.08 the shell width is the value at 0.08 scaled by y / 0.08, so it narrows
       * to zero at the tip. y = 0.04 gives half of it, and Math.max turns negative y into 0.
       */
      public double shellWidth(double y)
      {
         return y < 0.08D ? sample(smoothWidths, 0.08D) * Math.max(0.0D, y) / 0.08D : sample(smoothWidths, y);
      }
      /**
       * The ratio y / 0.068 goes to Mth.m_14008_ with bounds 0 and 1 before scaling bodyDepth; at
       * y = 0.034 that ratio is 0.5.
       */
      public double shellDepth(double y) { return bodyDepth * Mth.m_14008_(y / 0.068D, 0.0D, 1.0D); }
   }

   /** A sword with its tip at the local origin and the handle further along the local +Y axis. */
   public record Blade(Vec3 tip, Vec3 direction, double length, double width, Hull hull)
   {
      /**
       * Builds a Blade with no Hull. halfWidth and halfDepth then use only the fixed silhouette,
       * and blade and jade take their hull-free branches.
       */
      public Blade(Vec3 tip, Vec3 direction, double length, double width)
      {
         this(tip, direction, length, width, null);
      }

      public Vec3 axis() { return direction.m_82490_(-1.0D); }
      /**
       * right() is built from direction and UP with m_82537_. When m_82556_ of that result is
       * below 1.0E-4, the fixed (1, 0, 0) is used instead, so every blade gets a right vector.
       */
      public Vec3 right()
      {
         Vec3 r = direction.m_82537_(UP);
         return r.m_82556_() < 1.0E-4D ? new Vec3(1.0D, 0.0D, 0.0D) : r.m_82541_();
      }
      public Vec3 normal() { return right().m_82537_(axis()).m_82541_(); }
      /**
       * Maps blade-local coordinates to world positions starting from tip: x goes with right(), y
       * with axis() and z with normal(). All three are recomputed on every call.
       */
      public Vec3 at(double x, double y, double z)
      {
         return tip.m_82549_(right().m_82490_(x)).m_82549_(axis().m_82490_(y)).m_82549_(normal().m_82490_(z));
      }

      /**
       * Takes the larger of width times the fixed silhouette and the hull's smoothed shell; a null
       * hull adds 0. A fraction at or below 0 returns 0 before either is consulted.
       */
      public double halfWidth(double fraction)
      {
         if (fraction <= 0.0D) return 0.0D;
         return Math.max(width * silhouette(fraction), hull == null ? 0.0D : hull.shellWidth(fraction));
      }

      /**
       * Same rule as halfWidth, using 0.14 of width with the silhouette and the hull's shellDepth,
       * so hull-free blades are deep where they are wide.
       */
      public double halfDepth(double fraction)
      {
         if (fraction <= 0.0D) return 0.0D;
         return Math.max(width * 0.14D * silhouette(fraction), hull == null ? 0.0D : hull.shellDepth(fraction));
      }

      /**
       * Piecewise-linear envelope: small tip, the widening body, restrained shoulders, then a
       * connected one-piece handle.
       */
      private static double silhouette(double y)
      {
         // Finds the first breakpoint at or above y and blends the previous and current width
         // factors by y's share of that segment. For y = 0.5 the segment is 0.36 to 0.65, the
         // share is about 0.483, and the factors are 0.92 and 1.0.
         for (int i = 1; i < SILHOUETTE_Y.length; ++i)
            if (y <= SILHOUETTE_Y[i])
               return Mth.m_14139_((y - SILHOUETTE_Y[i - 1])
                       / (SILHOUETTE_Y[i] - SILHOUETTE_Y[i - 1]),
                       SILHOUETTE_W[i - 1], SILHOUETTE_W[i]);
         // y above 1.0, or NaN, never passes the test, so the silhouette ends at 0.
         return 0.0D;
      }
   }

   /**
    * Procedurally generated sword-shaped tapered prism. Horizontal cross-sections bulge within a
    * controlled silhouette so the sword reads as a solid translucent object from every camera angle.
    */
   public static void blade(VertexConsumer out, Matrix4f m, Blade b, float alpha, boolean detailed)
   {
      // ys and ws repeat the first six silhouette breakpoints, ending at 0.80 where the fallback
      // body stops.
      final double[] ys = {0.0D, 0.12D, 0.36D, 0.65D, 0.77D, 0.80D};
      final double[] ws = {0.0D, 0.82D, 0.92D, 1.0D, 0.90D, 0.52D};
      // thick is the half depth of the fallback body, matching the 0.14 factor in halfDepth.
      final double thick = b.width * 0.14D;
      // The inexpensive two-band blade is only the small-scale fallback.
      for (int j = 0; !detailed && j < ys.length - 1; ++j)
         for (int face = -1; face <= 1; face += 2)
            for (int side = -1; side <= 1; side += 2)
            {
               // Each pass builds a quarter-section: a and c lie on the centre line at the face's
               // depth, and d and e on the edge in the mid-plane. Four passes per segment close a
               // diamond cross-section, giving 20 body quads and 20 fuller quads over five
               // segments.
               Vec3 a = b.at(0.0D, ys[j] * b.length, face * thick * ws[j]);
               Vec3 c = b.at(0.0D, ys[j + 1] * b.length, face * thick * ws[j + 1]);
               Vec3 d = b.at(side * ws[j + 1] * b.width, ys[j + 1] * b.length, 0.0D);
               Vec3 e = b.at(side * ws[j] * b.width, ys[j] * b.length, 0.0D);
               // The face on the negative z side is darkened to 0.65 so the two halves read apart.
               float shade = face > 0 ? 1.0f : 0.65f;
               quad(out, m, a, c, d, e, rgba(0.19f * shade, 0.62f * shade, 0.81f * shade, alpha * 0.91f));
               // A raised white-blue fuller and spine keep the point alive without opaque steel.
               Vec3 ai = b.at(side * ws[j] * b.width * 0.89D, ys[j] * b.length, face * thick * 0.10D);
               Vec3 ci = b.at(side * ws[j + 1] * b.width * 0.89D, ys[j + 1] * b.length, face * thick * 0.10D);
               quad(out, m, ai, ci, d, e, rgba(0.65f, 0.93f, 1.0f, alpha));
            }

      // The handle runs from the end of the body up to 97% of the length.
      double handleWidth = b.width * 0.13D;
      double handleDepth = b.width * 0.18D;
      // The handle starts at hull.bodyEnd only for a detailed blade with a hull; any other blade
      // starts at 0.80. Those blades get a single box from there to 0.97, with half width 0.13 and
      // half depth 0.18 of width.
      double handleStart = detailed && b.hull != null ? b.hull.bodyEnd() : 0.80D;
      if (detailed && b.hull != null)
      {
         // Twelve slices loft the hull outline from handleStart to 0.97; with handleStart 0.85
         // each spans 0.01 of the length. Only the first slice gets a bottom cap and only the last
         // a top cap, so no faces sit inside the handle.
         for (int i = 0; i < 12; ++i)
         {
            double y0 = handleStart + (0.97D - handleStart) * i / 12.0D;
            double y1 = handleStart + (0.97D - handleStart) * (i + 1) / 12.0D;
            loftPrism(out, m, b, y0 * b.length, y1 * b.length,
                    b.halfWidth(y0), b.halfWidth(y1), b.halfDepth(y0), b.halfDepth(y1), alpha, i == 0, i == 11);
         }
      }
      else prism(out, m, b, 0.0D, handleStart * b.length, handleWidth, 0.97D * b.length, handleDepth, alpha);
      // The detailed branch adds eight thin bands at 12% to 82% of the handle span. Each is 0.002
      // of the length tall and 2.5% larger than the outline at its position. Otherwise one broad
      // guard spans 0.78 to 0.81 of the length.
      if (detailed)
         for (int i = 0; i < 8; ++i)
         {
            double y = (handleStart + (0.97D - handleStart) * (0.12D + i * 0.10D)) * b.length;
            prism(out, m, b, 0.0D, y, b.halfWidth(y / b.length) * 1.025D, y + 0.002D * b.length,
                  b.halfDepth(y / b.length) * 1.025D, alpha * 0.70f);
         }
      else prism(out, m, b, 0.0D, 0.78D * b.length, 1.55D * b.width, 0.81D * b.length, 0.10D * b.width, alpha);
   }

   /**
    * High-resolution ribbon/radial hull used to reproduce the characteristic jade-like transparent
    * body. Columns are oriented so texture V follows the blade, while U supplies a deliberately
    * faceted cross-section with emphasized bevel seams and a hard central ridge.
    */
   public static void jade(VertexConsumer out, Matrix4f m, Blade b, float alpha)
   {
      // Writes 64 columns along the body, 640 quads in total, then a ten-quad cap. Each column has
      // two faces and two sides, each with two bevel quads, plus one edge strip per side. The
      // first vertex coordinate is the signed cross-section position from -1 to 1; the second is
      // the blade fraction.
      final int columns = 64;
      // With a hull the ribbon runs to 0.97 and covers the handle. Without one it stops at 0.80,
      // where the silhouette factor has fallen to 0.52.
      final double bodyEnd = b.hull == null ? 0.80D : 0.97D;
      for (int j = 0; j < columns; ++j)
      {
         for (int face = -1; face <= 1; face += 2)
            for (int side = -1; side <= 1; side += 2)
            {
               double y0 = j * bodyEnd / columns;
               double y1 = (j + 1) * bodyEnd / columns;
               // Shade is the product of two factors, 0.82 on the back face and 0.86 on the
               // negative side, so the back negative quarter gets about 0.705.
               float shade = (face > 0 ? 1.0f : 0.82f) * (side > 0 ? 1.0f : 0.86f);
               // Two bevels around the wide face. Each generated loop is perpendicular to the blade.
               for (int bevel = 0; bevel < 2; ++bevel)
               {
                  // Bevel 0 runs from the centre ridge at full depth to 84% of the width at 93%
                  // depth. Bevel 1 continues to the edge at 10% depth. The cap's rim reuses these
                  // same pairs.
                  double u0 = bevel == 0 ? 0.0D : 0.84D;
                  double u1 = bevel == 0 ? 0.84D : 1.0D;
                  double z0 = bevel == 0 ? 1.0D : 0.93D;
                  double z1 = bevel == 0 ? 0.93D : 0.10D;
                  // The outer bevel gets alpha times 1.55, as does the edge strip below,
                  // brightening the seams.
                  float a = alpha * (bevel == 0 ? 1.0f : 1.55f);
                  jadeVertex(out, m, b.at(side * u0 * b.halfWidth(y0), y0 * b.length, face * z0 * b.halfDepth(y0)), side * u0, y0, shade, a);
                  jadeVertex(out, m, b.at(side * u0 * b.halfWidth(y1), y1 * b.length, face * z0 * b.halfDepth(y1)), side * u0, y1, shade, a);
                  jadeVertex(out, m, b.at(side * u1 * b.halfWidth(y1), y1 * b.length, face * z1 * b.halfDepth(y1)), side * u1, y1, shade, a);
                  jadeVertex(out, m, b.at(side * u1 * b.halfWidth(y0), y0 * b.length, face * z1 * b.halfDepth(y0)), side * u1, y0, shade, a);
               }
               // A faceted edge strip, brightened as the edge of the relief.
               if (face > 0)
               {
                  // The strip spans z from -0.10 to 0.10 of the depth at full width, joining both
                  // faces, so it is written only on the face > 0 pass.
                  jadeVertex(out, m, b.at(side * b.halfWidth(y0), y0 * b.length, -0.10D * b.halfDepth(y0)), side, y0, shade, alpha * 1.55f);
                  jadeVertex(out, m, b.at(side * b.halfWidth(y1), y1 * b.length, -0.10D * b.halfDepth(y1)), side, y1, shade, alpha * 1.55f);
                  jadeVertex(out, m, b.at(side * b.halfWidth(y1), y1 * b.length, 0.10D * b.halfDepth(y1)), side, y1, shade, alpha * 1.55f);
                  jadeVertex(out, m, b.at(side * b.halfWidth(y0), y0 * b.length, 0.10D * b.halfDepth(y0)), side, y0, shade, alpha * 1.55f);
               }
            }
      }
      // Rounded, faceted terminal cap instead of leaving the hull open at its widest section.
      double w = b.halfWidth(bodyEnd);
      double d = b.halfDepth(bodyEnd);
      // Rim entries go around the cross-section as (width factor, depth factor) pairs, repeating
      // the bevel profile on both faces so the cap meets the ribbon's last loop.
      double[][] rim = {{0.0D, 1.0D}, {0.84D, 0.93D}, {1.0D, 0.10D}, {1.0D, -0.10D},
              {0.84D, -0.93D}, {0.0D, -1.0D}, {-0.84D, -0.93D}, {-1.0D, -0.10D}, {-1.0D, 0.10D}, {-0.84D, 0.93D}};
      Vec3 center = b.at(0.0D, bodyEnd * b.length, 0.0D);
      for (int i = 0; i < rim.length; ++i)
      {
         double[] a = rim[i];
         // The modulo wraps the last rim point back to the first, closing the fan at ten
         // triangles.
         double[] c = rim[(i + 1) % rim.length];
         // Fan triangle emitted as a quad with its last vertex repeated.
         jadeVertex(out, m, center, 0.0D, bodyEnd, 0.80f, alpha);
         jadeVertex(out, m, b.at(a[0] * w, bodyEnd * b.length, a[1] * d), a[0], bodyEnd, 0.80f, alpha);
         jadeVertex(out, m, b.at(c[0] * w, bodyEnd * b.length, c[1] * d), c[0], bodyEnd, 0.80f, alpha);
         jadeVertex(out, m, b.at(c[0] * w, bodyEnd * b.length, c[1] * d), c[0], bodyEnd, 0.80f, alpha);
      }
   }

   /**
    * Writes one vertex: position through the matrix, the (u, y) pair via m_7421_, and a grey
    * colour with all three channels equal to shade, plus the given alpha.
    */
   private static void jadeVertex(VertexConsumer v, Matrix4f m, Vec3 p, double u, double y, float shade, float alpha)
   {
      v.m_252986_(m, (float)p.f_82479_, (float)p.f_82480_, (float)p.f_82481_).m_7421_((float)u, (float)y).m_85950_(shade, shade, shade, alpha).m_5752_();
   }

   /**
    * Emits a box in blade space centred on x, spanning blade heights y to y2, with half width w
    * and half depth z. Corners 0 to 3 sit at y and 4 to 7 at y2, giving four side faces, the top,
    * and the bottom in reversed order.
    */
   private static void prism(VertexConsumer v, Matrix4f m, Blade b, double x, double y, double w, double y2, double z, float a)
   {
      Vec3[] p = {
              b.at(x - w, y, -z), b.at(x + w, y, -z), b.at(x + w, y, z), b.at(x - w, y, z),
              b.at(x - w, y2, -z), b.at(x + w, y2, -z), b.at(x + w, y2, z), b.at(x - w, y2, z)};
      int[][] faces = {{0, 1, 5, 4}, {1, 2, 6, 5}, {2, 3, 7, 6}, {3, 0, 4, 7}, {4, 5, 6, 7}, {3, 2, 1, 0}};
      for (int i = 0; i < faces.length; ++i)
      {
         // Even face indices keep full colour and odd ones are scaled by 0.64, so the top is
         // bright, the bottom dark, and neighbouring sides alternate.
         int[] f = faces[i]; float k = (i % 2 == 0) ? 1.0f : 0.64f;
         quad(v, m, p[f[0]], p[f[1]], p[f[2]], p[f[3]], rgba(0.48f * k, 0.82f * k, 0.94f * k, a));
      }
   }

   /**
    * Works like prism, but each end has its own half width and half depth, so stacked slices
    * follow a tapering outline. The bottom and top flags decide whether the end faces are written.
    */
   private static void loftPrism(VertexConsumer v, Matrix4f m, Blade b, double y0, double y1,
                                 double w0, double w1, double d0, double d1, float a, boolean bottom, boolean top)
   {
      Vec3[] p = {
              b.at(-w0, y0, -d0), b.at(w0, y0, -d0), b.at(w0, y0, d0), b.at(-w0, y0, d0),
              b.at(-w1, y1, -d1), b.at(w1, y1, -d1), b.at(w1, y1, d1), b.at(-w1, y1, d1)};
      int[][] faces = {{0, 1, 5, 4}, {1, 2, 6, 5}, {2, 3, 7, 6}, {3, 0, 4, 7}, {4, 5, 6, 7}, {3, 2, 1, 0}};
      for (int i = 0; i < faces.length; ++i)
      {
         // Face 4 is the cap at y1 and face 5 the cap at y0.
         if ((i == 4 && !top) || (i == 5 && !bottom)) continue;
         int[] f = faces[i]; float k = (i % 2 == 0) ? 1.0f : 0.64f;
         quad(v, m, p[f[0]], p[f[1]], p[f[2]], p[f[3]], rgba(0.48f * k, 0.82f * k, 0.94f * k, a));
      }
   }

   /**
    * Draws surface lines lifted just outside the body: on each face a wave and seven pairs of
    * spirals, then one centre line on the positive face only.
    */
   public static void engravings(VertexConsumer v, Matrix4f m, Blade b, float alpha, double time)
   {
      final double w = b.width;
      for (int face = -1; face <= 1; face += 2)
      {
         Vec3 last = null;
         // 73 points make 72 segments from 0.15 to 0.75 of the length. sin(t * 7 pi) gives three
         // and a half waves of amplitude 0.23 width, set 1.5% above the surface.
         for (int i = 0; i <= 72; ++i)
         {
            double t = i / 72.0D;
            double y = (0.15D + 0.60D * t) * b.length;
            double x = Math.sin(t * Math.PI * 7.0D) * w * 0.23D;
            Vec3 p = b.at(x, y, face * b.halfDepth(y / b.length) * 1.015D);
            if (last != null) line(v, m, last, p, w * 0.015D, WHITE, alpha * 0.38f);
            last = p;
         }
         // Each of the seven rows has a spiral on both sides, centred 0.30 width off the axis. The
         // first row starts at 0.19 of the length and rows are 0.078 apart, so the last starts at
         // 0.658.
         for (int k = 0; k < 7; ++k) for (int side = -1; side <= 1; side += 2)
         {
            Vec3 prev = null;
            for (int i = 0; i <= 22; ++i)
            {
               double t = i / 22.0D;
               // The radius shrinks linearly from 0.37 width to 0 across a 2.7 pi sweep. The y
               // offset is stretched by 1.5, drawing the curl out along the blade.
               double r = (1.0D - t) * w * 0.37D;
               double x = side * (w * 0.30D + r * Math.cos(t * Math.PI * 2.7D));
               double y = (0.19D + k * 0.078D) * b.length + r * Math.sin(t * Math.PI * 2.7D) * 1.5D;
               // Points nearer the edge sit slightly lower, down to 0.96 of the depth at full
               // width. Math.max keeps the divisor above zero where the half width vanishes.
               double z = face * b.halfDepth(y / b.length) * (1.01D - 0.05D * Math.abs(x) / Math.max(0.001D, b.halfWidth(y / b.length)));
               Vec3 p = b.at(x, y, z);
               if (prev != null) line(v, m, prev, p, w * 0.013D, WHITE, alpha * 0.50f);
               prev = p;
            }
         }
      }
      // The centre line runs from 0.04 to 0.76 of the length, 2% above the positive face.
      line(v, m, b.at(0,0.04*b.length,b.halfDepth(0.04)*1.02), b.at(0,0.76*b.length,b.halfDepth(0.76)*1.02), w*0.035D, WHITE, alpha*0.35f);
   }

   /**
    * With glow, each sword gets two streaks from the tip along axis(): a white core 0.77 of its
    * length and a faint, wide cyan one 1.6 times it. Without glow, each sword is drawn as the
    * simple blade at 75% alpha.
    */
   public static void swordCanopy(VertexConsumer v, Matrix4f m, List<Blade> swords, float alpha, boolean glow)
   {
      for (Blade small : swords)
      {
         Vec3 tip = small.tip(); Vec3 axis = small.axis();
         if (glow)
         {
            line(v, m, tip, tip.m_82549_(axis.m_82490_(small.length * 0.77D)), 0.13D, WHITE, alpha * 0.85f);
            line(v, m, tip, tip.m_82549_(axis.m_82490_(small.length * 1.6D)), 0.30D, CYAN, alpha * 0.18f);
         }
         else blade(v, m, small, alpha * 0.75f, false);
      }
   }

   /** A canopy sword together with its own opacity factor. */
   public record CanopySword(Blade blade, float opacity) {}

   /**
    * Scales alpha by each sword's opacity and skips products of 0.005 or less; alpha 0.5 with
    * opacity 0.01 gives exactly 0.005 and is skipped.
    */
   public static void stoppedCanopy(VertexConsumer v, Matrix4f m, List<CanopySword> swords, float alpha, boolean glow)
   {
      for (CanopySword sword : swords)
      {
         float a = alpha * sword.opacity;
         if (a <= 0.005F) continue;
         canopySword(v, m, sword.blade, a, glow);
      }
   }

   /**
    * Draws one sword with the same two-streak glow or simple blade that swordCanopy uses.
    */
   private static void canopySword(VertexConsumer v, Matrix4f m, Blade small, float alpha, boolean glow)
   {
      Vec3 tip = small.tip(); Vec3 axis = small.axis();
      if (glow)
      {
         line(v, m, tip, tip.m_82549_(axis.m_82490_(small.length * 0.77D)), 0.13D, WHITE, alpha * 0.85f);
         line(v, m, tip, tip.m_82549_(axis.m_82490_(small.length * 1.6D)), 0.30D, CYAN, alpha * 0.18f);
      }
      else blade(v, m, small, alpha * 0.75f, false);
   }

   /**
    * Draws up to three arc waves around front in the plane of normal, gapped behind the advancing
    * direction. age drives arrival, wave timing and pulse size; travel limits how far back the
    * later waves trail.
    */
   public static void pathShock(VertexConsumer v, Matrix4f m, Vec3 front, Vec3 normal, Vec3 direction, double age, double travel, float alpha, boolean glow)
   {
      // Nothing is drawn before age 0, for alpha at or below 0.005, or when m_82556_ of normal is
      // under 0.5.
      if (age < 0.0D || alpha <= 0.005F || normal.m_82556_() < 0.5D) return;
      // Project the advancing direction onto the plane perpendicular to the normal.
      Vec3 tangent = direction.m_82546_(normal.m_82490_(direction.m_82526_(normal)));
      // If the projected direction vanishes, the tangent is rebuilt from normal and the X axis,
      // then from normal and UP, so some in-plane direction is found.
      if (tangent.m_82556_() < 1.0E-4D) tangent = normal.m_82537_(new Vec3(1.0D,0.0D,0.0D));
      if (tangent.m_82556_() < 1.0E-4D) tangent = normal.m_82537_(UP);
      tangent = tangent.m_82541_();
      Vec3 across = normal.m_82537_(tangent).m_82541_();
      // The whole effect fades in over the first 3 units of age; age 1.5 gives half.
      float arrival = (float)Math.min(1.0D, age / 3.0D);
      for (int wave = 0; wave < 3; ++wave)
      {
         // Waves start 3 units apart and repeat every 18. For wave 1 at age 12 the phase is 0.5;
         // for wave 2 at age 4 it is negative and the wave is skipped.
         double phase = (age - wave * 3) / 18.0D;
         if (phase < 0.0D) continue;
         // pulse is the fractional part of phase, so each wave restarts at radius 2.2 and grows
         // towards 10.2; pulse 0.5 gives 6.2.
         double pulse = phase - Math.floor(phase);
         double radius = 2.2D + pulse * 8.0D;
         // Wave 0 sits at front. Waves 1 and 2 trail back along the tangent by 3.3 and 6.6, but
         // never further than travel.
         double trail = Math.min(travel, 3.3D * wave);
         Vec3 center = front.m_82546_(tangent.m_82490_(trail)).m_82549_(normal.m_82490_(0.16D));
         // sin(pulse * pi) fades each wave in and out within its cycle. Each later wave is 22%
         // weaker, so wave 2 gets 0.56.
         float a = alpha * arrival * (float)(Math.sin(pulse * Math.PI) * (1.0D - wave * 0.22D));
         // Open arc of 80 segments spanning about +-0.84 pi around the advancing direction, gapped behind.
         final int major = 80;
         for (int i = 0; i < major; ++i)
         {
            // The start angle is -0.84 pi and each step 0.021 pi, so 80 steps reach +0.84 pi,
            // leaving a 0.32 pi gap behind the advance.
            double a0 = -2.638937829015426D + i * 0.06597344572538565D;
            double a1 = -2.638937829015426D + (i + 1) * 0.06597344572538565D;
            Vec3 radial0 = tangent.m_82490_(Math.cos(a0)).m_82549_(across.m_82490_(Math.sin(a0)));
            Vec3 radial1 = tangent.m_82490_(Math.cos(a1)).m_82549_(across.m_82490_(Math.sin(a1)));
            // end drops towards zero at both ends of the arc and stays near 1 in the middle,
            // softening the gap's edges.
            float end = (float)Math.pow(Math.sin((i + 0.5D) * Math.PI / major), 0.45D);
            // The crest height falls as the pulse grows. It wobbles along the arc between 0.10 and
            // 0.50 times (1 - pulse), with an offset per wave.
            double height = (1.0D - pulse) * (0.30D + 0.20D * Math.sin(i * 0.31D + wave));
            if (glow)
            {
               Vec3 p = center.m_82549_(radial0.m_82490_(radius)).m_82549_(normal.m_82490_(height));
               Vec3 q = center.m_82549_(radial1.m_82490_(radius)).m_82549_(normal.m_82490_(height));
               line(v, m, p, q, 0.035D + 0.065D * (1.0D - pulse), CYAN, a * end * 0.46f);
               continue;
            }
            for (int side = -1; side <= 1; side += 2)
            {
               // Without glow, each segment gets two quads sharing the raised crest: one reaching
               // outward and one inward to radius plus or minus (0.65 + 1.2 pulse) on the plane.
               // Both run from the crest colour to a fully transparent edge.
               double outer = radius + side * (0.65D + pulse * 1.20D);
               Vec3 p = center.m_82549_(radial0.m_82490_(radius)).m_82549_(normal.m_82490_(height));
               Vec3 q = center.m_82549_(radial1.m_82490_(radius)).m_82549_(normal.m_82490_(height));
               Vec3 r = center.m_82549_(radial1.m_82490_(outer));
               Vec3 s = center.m_82549_(radial0.m_82490_(outer));
               float[] crest  = rgba(0.16f,0.57f,0.73f, a * end * 0.24f);
               float[] edge   = rgba(0.04f,0.18f,0.27f,0.0f);
               NatalSwordGlow.quad(v,m,p,crest,q,crest,r,edge,s,edge);
            }
         }
      }
   }

   /** Formation seal: three outer rings, a ring of ticks, four outward chevrons and an inner ring. */
   public static void seal(VertexConsumer v, Matrix4f m, Blade b, Vec3 origin, double time, float alpha)
   {
      // Outer rings at radii 31, 33.4 and 35.8, the middle one fainter.
      for (int ring = 0; ring < 3; ++ring)
         NatalSwordGlow.ring(v,m,origin,b.direction,31.0f+ring*2.4f,31.0f+ring*2.4f+0.13f,CYAN,alpha*(ring==1?0.20f:0.65f),160,time*0.006D);
      // 64 ticks at pi/32 steps circle the seal at radius 33.9 in the plane of right() and
      // normal(), turning slowly with time. Every fourth tick is longer, and each gets a slanted
      // cross stroke. The 42 whose index is not a multiple of 3 get a second stroke further out.
      for (int i = 0; i < 64; ++i)
      {
         double a = i * Math.PI / 32.0D + time * 0.003D;
         Vec3 radial = b.right().m_82490_(Math.cos(a)).m_82549_(b.normal().m_82490_(Math.sin(a)));
         Vec3 tangent = b.right().m_82490_(-Math.sin(a)).m_82549_(b.normal().m_82490_(Math.cos(a)));
         Vec3 start = origin.m_82549_(radial.m_82490_(33.9D));
         line(v,m,start,start.m_82549_(radial.m_82490_(i % 4 == 0 ? 1.25D : 0.85D)),0.10D,WHITE,alpha*0.70f);
         line(v,m,start.m_82549_(tangent.m_82490_(-0.45D)),start.m_82549_(tangent.m_82490_(0.45D)).m_82549_(radial.m_82490_(0.5D)),0.08D,CYAN,alpha*0.70f);
         if (i % 3 != 0)
            line(v,m,start.m_82549_(radial.m_82490_(0.90D)).m_82549_(tangent.m_82490_(-0.30D)),start.m_82549_(radial.m_82490_(1.15D)).m_82549_(tangent.m_82490_(0.50D)),0.09D,WHITE,alpha*0.65f);
      }
      // Each chevron's two strokes run from points 1.9 to either side along the tangent at radius
      // 36 to a tip at radius 39, turning with the ticks.
      for (int i = 0; i < 4; ++i) // four outward-pointing chevrons in the seal plane
      {
         double a = i * Math.PI / 2.0D + time*0.003D;
         Vec3 radial = b.right().m_82490_(Math.cos(a)).m_82549_(b.normal().m_82490_(Math.sin(a)));
         Vec3 tangent = b.right().m_82490_(-Math.sin(a)).m_82549_(b.normal().m_82490_(Math.cos(a)));
         Vec3 p = origin.m_82549_(radial.m_82490_(36.0D));
         Vec3 q = origin.m_82549_(radial.m_82490_(39.0D));
         line(v,m,p.m_82549_(tangent.m_82490_(1.9D)),q,0.14D,CYAN,alpha*0.80f);
         line(v,m,q,p.m_82546_(tangent.m_82490_(1.9D)),0.14D,CYAN,alpha*0.80f);
      }
      // The inner ring at radius 10 receives -time, the opposite sign to the outer rings' time
      // term.
      NatalSwordGlow.ring(v,m,origin,b.direction,10.0f,10.1f,CYAN,alpha*0.35f,96,-time*0.005D);
   }

   /** Cloud slab around center: a floor disc, a ceiling disc and the rim wall joining them. */
   public static void cloud(VertexConsumer v, Matrix4f m, Vec3 center, float alpha, int layer)
   {
      // Only layer 0 draws anything; the whole slab is emitted in one pass.
      if (layer != 0) return;
      // The slab has radius 170, cut into four radial bands and 96 sectors. Floor and ceiling get
      // 384 quads each, and the rim wall 96 more.
      final int sectors = 96;
      final int bands = 4;
      final double radius = 170.0D;
      for (int j = 0; j < bands; ++j)
      {
         for (int i = 0; i < sectors; ++i)
         {
            // Floor disc.
            cloudVertex(v,m,center,radius,j/(double)bands,i/(double)sectors,alpha,0);
            cloudVertex(v,m,center,radius,(j+1)/(double)bands,i/(double)sectors,alpha,0);
            cloudVertex(v,m,center,radius,(j+1)/(double)bands,(i+1)/(double)sectors,alpha,0);
            cloudVertex(v,m,center,radius,j/(double)bands,(i+1)/(double)sectors,alpha,0);
            // Ceiling disc with reversed winding.
            cloudVertex(v,m,center,radius,j/(double)bands,(i+1)/(double)sectors,alpha,1);
            cloudVertex(v,m,center,radius,(j+1)/(double)bands,(i+1)/(double)sectors,alpha,1);
            cloudVertex(v,m,center,radius,(j+1)/(double)bands,i/(double)sectors,alpha,1);
            cloudVertex(v,m,center,radius,j/(double)bands,i/(double)sectors,alpha,1);
         }
      }
      // The wall pairs floor and ceiling vertices at the full radius for every sector, joining the
      // two discs.
      for (int i = 0; i < sectors; ++i)
      {
         cloudVertex(v,m,center,radius,1.0D,i/(double)sectors,alpha,0);
         cloudVertex(v,m,center,radius,1.0D,i/(double)sectors,alpha,1);
         cloudVertex(v,m,center,radius,1.0D,(i+1)/(double)sectors,alpha,1);
         cloudVertex(v,m,center,radius,1.0D,(i+1)/(double)sectors,alpha,0);
      }
   }

   /**
    * Places a vertex at fraction r of radius and at an angle given in turns from 0 to 1. Layer 0
    * sits 16 below the centre and layer 1 sits 40 above it, so the slab is 56 tall.
    */
   private static void cloudVertex(VertexConsumer v, Matrix4f m, Vec3 c, double radius, double r, double angle, float a, int layer)
   {
      double theta = angle * Math.PI * 2.0D;
      double x = Math.cos(theta) * r;
      double z = Math.sin(theta) * r;
      // The coordinate pair is the unit-disc position. The blue channel is 0 on the floor and 1 on
      // the ceiling, the only colour difference between the layers.
      v.m_252986_(m, (float)(c.f_82479_ + x*radius), (float)(c.f_82480_ + (layer == 0 ? -16 : 40)), (float)(c.f_82481_ + z*radius)).m_7421_((float)x, (float)z).m_85950_(1.0F, 1.0F, layer == 0 ? 0.0F : 1.0F, a).m_5752_();
   }

   /** Very dark sky sphere of radius 100, slightly brighter towards the top. */
   public static void atmosphere(VertexConsumer v, Matrix4f m, float alpha)
   {
      // 24 latitude rows by 64 longitude columns give 1536 quads, centred on the matrix origin.
      for (int j = 0; j < 24; ++j) for (int i = 0; i < 64; ++i)
      {
         skyVertex(v,m,i,j,alpha); skyVertex(v,m,i+1,j,alpha); skyVertex(v,m,i+1,j+1,alpha); skyVertex(v,m,i,j+1,alpha);
      }
   }

   private static void skyVertex(VertexConsumer v, Matrix4f m, int i, int j, float alpha)
   {
      // Row 0 is the lower pole at -pi/2 and row 24 the upper pole at +pi/2; column steps of pi/32
      // wrap once around at 64.
      double latitude = -Math.PI/2.0D + j/24.0D*Math.PI; double theta = i*Math.PI/32.0D;
      // h is zero across the lower half and reaches 1 at the top pole, raising the colour from
      // (0.035, 0.07, 0.12) to (0.06, 0.11, 0.17).
      float h = (float)Math.max(0.0D, Math.sin(latitude));
      v.m_252986_(m, (float)(Math.cos(theta)*Math.cos(latitude)*100.0D), (float)(Math.sin(latitude)*100.0D),(float)(Math.sin(theta)*Math.cos(latitude)*100.0D)).m_85950_(0.035F+0.025F*h,0.07F+0.04F*h,0.12F+0.05F*h,alpha*0.96F).m_5752_();
   }

   /**
    * The shards finish by t = 24 and the last of the three rings by t = 30.
    */
   public static void impact(VertexConsumer v, Matrix4f m, Vec3 hit, double t, float alpha)
   {
      // progress moves the shards from 0 at t = 0 to 1 at t = 24.
      double progress = Mth.m_14008_(t / 24.0D, 0.0D, 1.0D);
      for (int j = 0; j < 3; ++j) // three staggered expanding rings
      {
         // Rings start 3 units apart. The radius grows as 4 + 24 sqrt(p), so p = 0.25 gives 16,
         // and alpha reaches zero at p = 1.
         double p = Mth.m_14008_((t - j * 3) / 24.0D, 0.0D, 1.0D);
         double radius = 4.0D + 24.0D*Math.sqrt(p);
         // A ring whose p is still at or below zero is skipped; each later ring sits 0.045 higher.
         if (p <= 0.0D) continue;
         NatalSwordGlow.ring(v,m,hit.m_82520_(0.0D,0.2D+j*0.045D,0.0D),UP,(float)radius,(float)(radius+0.28D+1.2D*p),CYAN,alpha*(float)(0.5D*(1.0D-p)),96,j*0.07D);
      }
      // A set of shards shoots radially outward and sinks as the impact progresses.
      for (int i = 0; i < 72; ++i)
      {
         // 72 shards at 5-degree steps move outward from radius 3 to 18. Each leans outward by 1.5
         // and rises by a height that shrinks to zero with progress.
         double angle = i * Math.PI / 36.0D;
         double r = 3.0D + 15.0D*progress;
         Vec3 radial = new Vec3(Math.cos(angle),0.0D,Math.sin(angle));
         Vec3 foot = hit.m_82549_(radial.m_82490_(r)).m_82520_(0.0D, 0.25D, 0.0D);
         // The square of sin(i * 2.31) varies the height from shard to shard between 2 and 4.8
         // without a random source.
         double height = (1.0D-progress) * (2.0D + 2.8D*Math.sin(i*2.31D)*Math.sin(i*2.31D));
         line(v, m, foot, foot.m_82549_(radial.m_82490_(1.5D)).m_82520_(0.0D,height,0.0D), 0.06F, WHITE, alpha*(float)(0.6D*(1.0D-progress)));
      }
   }

   /** Dark water disc expanding around the hit point. */
   public static void water(VertexConsumer v, Matrix4f m, Vec3 hit, double t, float alpha)
   {
      // The disc radius grows as 4 + 29 sqrt(p), from 4 at t = 0 to 33 at t = 24.
      double p = Mth.m_14008_(t / 24.0D, 0.0D, 1.0D);
      double radius = 4.0D + 29.0D * Math.sqrt(p);
      // Fan of triangles fading from a dark center to a transparent rim.
      for (int i = 0; i < 96; ++i)
      {
         // 96 fan steps of pi/48 cover the full circle. Each triangle is sent as a quad with b0
         // repeated, running from a dark centre at 60% alpha to a transparent rim set slightly
         // higher.
         double a = i * Math.PI / 48.0D, b = (i+1) * Math.PI / 48.0D;
         float[] center = rgba(0.010f,0.060f,0.110f,alpha*0.60f), edge=rgba(0.030f,0.170f,0.240f,0.0f);
         Vec3 a0 = hit.m_82520_(Math.cos(a)*radius,0.15D,Math.sin(a)*radius);
         Vec3 b0 = hit.m_82520_(Math.cos(b)*radius,0.15D,Math.sin(b)*radius);
         NatalSwordGlow.quad(v,m,hit.m_82520_(0,0.12D,0),center,a0,edge,b0,edge,b0,edge);
      }
   }

   /** Two expanding ripple rings that rise and fall as t advances. */
   public static void waterSheet(VertexConsumer v, Matrix4f m, Vec3 hit, double t, float alpha)
   {
      // Two rings of 192 angular by 10 cross-band steps, 3840 quads in all, share one progress p
      // over t = 0 to 24.
      double p = Mth.m_14008_(t / 24.0D,0.0D,1.0D);
      for (int wave = 0; wave < 2; ++wave) for (int i = 0; i < 192; ++i) for (int j = 0; j < 10; ++j)
      {
         waterVertex(v,m,hit,i/192.0D,j/10.0D,p,wave,alpha);
         waterVertex(v,m,hit,(i+1)/192.0D,j/10.0D,p,wave,alpha);
         waterVertex(v,m,hit,(i+1)/192.0D,(j+1)/10.0D,p,wave,alpha);
         waterVertex(v,m,hit,i/192.0D,(j+1)/10.0D,p,wave,alpha);
      }
   }

   private static void waterVertex(VertexConsumer v, Matrix4f m, Vec3 hit, double angle, double cross, double p, int wave, float alpha)
   {
      double a = angle * Math.PI*2.0D;
      // Each ring is a band 9 wide around its radius. Wave 0 expands by up to 29 and wave 1 by up
      // to 22; at p = 0.25, mid-band, wave 0 sits at radius 18.5.
      double r = 4.0D + (29-wave*7)*Math.sqrt(p) + (cross-0.5D)*9.0D;
      // Height is zero at the start and end of progress and at both band edges. It peaks at p =
      // 0.5 mid-band: 1.1 for wave 0 and 0.6 for wave 1.
      double height = Math.sin(p*Math.PI)*(wave == 0 ? 1.1D : 0.6D) * Math.pow(Math.sin(cross*Math.PI),2.0D);
      // Low harmonic ripple along the ring.
      height *= 0.9D + 0.07D*Math.sin(a*3.0D+p*6.0D) + 0.03D*Math.cos(a*7.0D-p*4.0D);
      Vec3 point = hit.m_82520_(Math.cos(a)*r,0.18D+height,Math.sin(a)*r);
      // The ripple factor stays between 0.80 and 1.00. The coordinate pair carries the angle in
      // turns and the cross-band fraction, and wave 1 is drawn at 65% alpha.
      jadeVertex(v,m,point,angle,cross,1.0f,alpha*(wave==0?1.0f:0.65f));
   }

   /**
    * Gives both ends of the line the same colour, built from an rgb triple and this call's alpha.
    */
   private static void line(VertexConsumer v, Matrix4f m, Vec3 a, Vec3 b, double width, float[] rgb, float alpha)
   {
      float[] c = rgba(rgb[0],rgb[1],rgb[2],alpha);
      NatalSwordGlow.line(v,m,a,b,(float)width,c,c);
   }
   /**
    * Returns a fresh array on every call, so a held result never changes under another call.
    */
   private static float[] rgba(float r,float g,float b,float a) { return new float[]{r,g,b,a}; }
   /**
    * Writes the four corners in argument order with one colour; that order sets the quad's
    * winding.
    */
   private static void quad(VertexConsumer v, Matrix4f m, Vec3 a, Vec3 b, Vec3 c, Vec3 d, float[] color)
   {
      NatalSwordGlow.vertex(v,m,a,color[0],color[1],color[2],color[3]);
      NatalSwordGlow.vertex(v,m,b,color[0],color[1],color[2],color[3]);
      NatalSwordGlow.vertex(v,m,c,color[0],color[1],color[2],color[3]);
      NatalSwordGlow.vertex(v,m,d,color[0],color[1],color[2],color[3]);
   }
}
