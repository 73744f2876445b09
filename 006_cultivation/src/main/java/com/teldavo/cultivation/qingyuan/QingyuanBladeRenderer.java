/*
 * Draws each blade on the client as a textured sword mesh turned along its motion, with glowing
 * edge lines and a fading trail. The mesh comes from a JSON resource parsed once in the Mesh
 * holder, which preload can trigger early. Trail positions are recorded at most once per game tick
 * into a per-blade deque kept in a weak map. They are drawn relative to the interpolated position
 * as a thin line and two layered ribbons. Nothing is drawn until QingyuanClient.ready() is true.
 */
package com.teldavo.cultivation.qingyuan;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.WeakHashMap;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

public final class QingyuanBladeRenderer extends EntityRenderer<QingyuanBlade> {
   /**
    * Weak keys let a trail go once its blade is no longer referenced; entries are created on first
    * render.
    */
   private static final WeakHashMap<QingyuanBlade, Trail> TRAILS = new WeakHashMap<>();

   public QingyuanBladeRenderer(EntityRendererProvider.Context c) {
      super(c);
   }

   /**
    * Reading Mesh.F forces the holder class to load and parse the mesh now, so a missing or bad
    * resource fails here and not mid-frame.
    */
   static void preload() {
      QingyuanBladeRenderer.Mesh.F.size();
   }

   public ResourceLocation m_5478_(QingyuanBlade e) {
      return QingyuanClient.asset("wheel_jade.png");
   }

   public void m_7392_(QingyuanBlade e, float y, float t, PoseStack p, MultiBufferSource b, int l) {
      if (QingyuanClient.ready()) {
         Vec3 f0 = e.m_20184_().m_82541_();
         // A zero velocity normalizes to zero, so a still blade falls back to facing -Z.
         if (f0.m_82556_() < 0.1) {
            f0 = new Vec3(0.0, 0.0, -1.0);
         }

         // The 0.001 z tilt keeps the cross product non-zero when the blade flies straight up or
         // down. r and u then complete an orthonormal basis with f0.
         Vec3 r = new Vec3(0.0, 1.0, 0.001).m_82537_(f0).m_82541_();
         Vec3 u = f0.m_82537_(r);
         // Columns r, u and f0 map the model's x, y and z onto right, up and forward, so the
         // mesh's +Z points along the motion.
         Matrix4f m = new Matrix4f()
            .m00((float)r.f_82479_)
            .m01((float)r.f_82480_)
            .m02((float)r.f_82481_)
            .m10((float)u.f_82479_)
            .m11((float)u.f_82480_)
            .m12((float)u.f_82481_)
            .m20((float)f0.f_82479_)
            .m21((float)f0.f_82480_)
            .m22((float)f0.f_82481_);
         p.m_85836_();
         p.m_252931_(m);
         // This stretch also applies to the edge lines, which are drawn before the pop.
         p.m_85841_(3.034F, 1.7425001F, 2.05F);
         VertexConsumer v = b.m_6299_(QingyuanFxMaterial.of("wheel_jade.png", false));

         // Each face lists indices into V and UV; coordinates are in sixteenths, and the V texture
         // coordinate is flipped.
         for (JsonElement fe : QingyuanBladeRenderer.Mesh.F) {
            for (JsonElement ve : fe.getAsJsonArray()) {
               int i = ve.getAsInt();
               JsonArray a = QingyuanBladeRenderer.Mesh.V.get(i).getAsJsonArray();
               JsonArray uv = QingyuanBladeRenderer.Mesh.UV.get(i).getAsJsonArray();
               v.m_252986_(
                     p.m_85850_().m_252922_(), a.get(0).getAsFloat() / 16.0F, a.get(1).getAsFloat() / 16.0F, a.get(2).getAsFloat() / 16.0F
                  )
                  .m_85950_(1.0F, 1.0F, 1.0F, 1.0F)
                  .m_7421_(uv.get(0).getAsFloat(), 1.0F - uv.get(1).getAsFloat())
                  .m_86008_(OverlayTexture.f_118083_)
                  .m_85969_(15728880)
                  .m_252939_(p.m_85850_().m_252943_(), 0.0F, 1.0F, 0.0F)
                  .m_5752_();
            }
         }

         v = b.m_6299_(QingyuanFxMaterial.of("white.png", true));

         // Mirrored edges for s = -1 and 1 run from x = ±1.1 to about 0 at the tip; the points are
         // in sixteenths because line divides them by 16.
         for (int s : new int[]{-1, 1}) {
            line(
               p,
               v,
               List.of(
                  new Vec3(s * 1.1, 0.47, 0.4),
                  new Vec3(s * 0.83, 0.47, 10.5),
                  new Vec3(s * 0.42, 0.47, 12.9),
                  new Vec3(s * 0.01, 0.47, 14.5)
               ),
               0.14,
               1.0F,
               0.7F,
               0.16F,
               0.9F,
               16.0
            );
         }

         // Centre spine from behind the hilt to the tip, at the same scale.
         line(
            p,
            v,
            List.of(
               new Vec3(0.0, 0.48, -3.0),
               new Vec3(0.0, 0.48, 0.0),
               new Vec3(0.0, 0.48, 5.0),
               new Vec3(0.0, 0.48, 10.0),
               new Vec3(0.0, 0.48, 14.5)
            ),
            0.14,
            0.4F,
            1.0F,
            0.72F,
            0.85F,
            16.0
         );
         // Popped before the trail, so the trail uses plain world offsets without the blade's
         // rotation or scale.
         p.m_85849_();
         Trail tr = TRAILS.computeIfAbsent(e, key -> new Trail());
         // Render can run several times per game tick, but only one point is recorded per tick.
         // The newest point is first, and at most 18 are kept.
         if (tr.tick != e.f_19797_) {
            tr.tick = e.f_19797_;
            tr.points.addFirst(e.m_20182_());

            while (tr.points.size() > 18) {
               tr.points.removeLast();
            }
         }

         List<Vec3> pts = new ArrayList<>(tr.points);
         // Stored points are world positions, so each is made relative to this frame's
         // interpolated position.
         Vec3 o = e.m_20318_(t);
         // Thin core line along the trail, with s = 1 so the width is used unscaled.
         line(p, b.m_6299_(QingyuanFxMaterial.of("white.png", true)), pts.stream().map(x -> x.m_82546_(o)).toList(), 0.006875, 0.48F, 1.0F, 0.66F, 0.52F, 1.0);
         v = b.m_6299_(QingyuanFxMaterial.of("flow_atlas.png", true));

         // Two ribbon layers; the second is narrower and fainter.
         for (int layer = 0; layer < 2; layer++) {
            for (int i = 1; i < pts.size(); i++) {
               // q runs from near 0 at the head to near 1 at the tail. For example, with 18
               // points, i = 9 gives q = 0.5, width 0.175 × 0.625 ≈ 0.109 and alpha 0.275 on layer
               // 0.
               double q = (double)i / pts.size();
               double w = (0.1 + q * 0.15) * (1.0 - q * 0.75) * (layer == 0 ? 1.0 : 0.55);
               Vec3 d = pts.get(i - 1).m_82546_(pts.get(i)).m_82541_();
               Vec3 rr = d.m_82537_(new Vec3(0.0, 1.0, 0.001)).m_82541_();
               Vec3 a = pts.get(i - 1).m_82546_(o);
               Vec3 cc = pts.get(i).m_82546_(o);
               float al = (float)((1.0 - q) * (layer == 0 ? 0.55 : 0.35));

               for (int k = 0; k < 4; k++) {
                  Vec3 at = (k < 2 ? a : cc).m_82549_(rr.m_82490_((k == 0 || k == 3 ? -1 : 1) * w));
                  float uu = k < 2 ? 0.0F : 1.0F;
                  // Texture coordinates stay inside the square from (0.504, 0.004) to (0.994,
                  // 0.494) of the atlas.
                  float vv = k == 0 || k == 3 ? 0.0F : 1.0F;
                  v.m_252986_(p.m_85850_().m_252922_(), (float)at.f_82479_, (float)at.f_82480_, (float)at.f_82481_)
                     .m_85950_(0.035F, 1.0F, 0.4F, al)
                     .m_7421_(0.504F + uu * 0.49F, 0.004F + vv * 0.49F)
                     .m_86008_(OverlayTexture.f_118083_)
                     .m_85969_(15728880)
                     .m_252939_(p.m_85850_().m_252943_(), 0.0F, 1.0F, 0.0F)
                     .m_5752_();
               }
            }
         }
      }
   }

   /**
    * Draws a ribbon through pts. Each consecutive pair gives four vertices: start-left,
    * start-right, end-right, end-left, each offset sideways by w. Coordinates and width are all
    * divided by s.
    */
   private static void line(PoseStack p, VertexConsumer v, List<Vec3> pts, double w, float r, float g, float b, float a, double s) {
      for (int i = 1; i < pts.size(); i++) {
         Vec3 l = pts.get(i - 1).m_82490_(1.0 / s);
         Vec3 cc = pts.get(i).m_82490_(1.0 / s);
         // The side direction is perpendicular to the segment and to near-vertical up, so ribbons
         // lie roughly flat. A vertical segment still gets a non-zero side thanks to the 0.001
         // tilt.
         Vec3 rr = cc.m_82546_(l).m_82537_(new Vec3(0.0, 1.0, 0.001)).m_82541_().m_82490_(w / s);

         for (int k = 0; k < 4; k++) {
            Vec3 x = (k < 2 ? l : cc).m_82549_(rr.m_82490_(k != 0 && k != 3 ? 1.0 : -1.0));
            v.m_252986_(p.m_85850_().m_252922_(), (float)x.f_82479_, (float)x.f_82480_, (float)x.f_82481_)
               .m_85950_(r, g, b, a)
               .m_7421_(0.5F, 0.5F)
               .m_86008_(OverlayTexture.f_118083_)
               .m_85969_(15728880)
               .m_252939_(p.m_85850_().m_252943_(), 0.0F, 1.0F, 0.0F)
               .m_5752_();
         }
      }
   }

   private static final class Mesh {
      /**
       * Parsed when the holder class initializes, on preload or the first render.
       */
      static final JsonObject DATA = load();
      static final JsonArray V = DATA.getAsJsonArray("vertices");
      static final JsonArray UV = DATA.getAsJsonArray("uv");
      static final JsonArray F = DATA.getAsJsonArray("faces");

      private Mesh() {
      }

      private static JsonObject load() {
         // A missing resource becomes a NullPointerException and a read error becomes unchecked;
         // either one fails class initialization.
         try (InputStreamReader r = new InputStreamReader(
               Objects.requireNonNull(
                  QingyuanBladeRenderer.class.getResourceAsStream("/assets/teldavo_cultivation/qingyuan/wheel_sword.mesh.json")
               )
            )) {
            return JsonParser.parseReader(r).getAsJsonObject();
         } catch (IOException ex) {
            throw new UncheckedIOException(ex);
         }
      }
   }

   private static final class Trail {
      /**
       * -1 never equals a tick count, so the first render always records a point.
       */
      int tick = -1;
      final ArrayDeque<Vec3> points = new ArrayDeque<>();

      private Trail() {
      }
   }
}
