/*
 * Reads the ward's quads once from a JSON resource in the mod's namespace, keyed by bone name, and
 * redraws them each frame under the ward rig's current bone transforms. Each bone is placed via
 * its transform path from the ward anchor, and bones shrunk to near zero scale are skipped. The
 * render type is built once per texture by a nested RenderType subclass.
 */
package com.teldavo.cultivation.client.renderer;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.teldavo.cultivation.client.model.qingqiu.QingqiuRig;

import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;

/** Loads per-bone ward quads from JSON and renders them as a translucent, full-bright shell. */
final class BingyongWardMesh {
  /**
   * Insertion order follows the JSON object, so bones are drawn in file order.
   */
  private final Map<String, float[][]> meshes = new LinkedHashMap<>();
  private final RenderType type;

  BingyongWardMesh(ResourceLocation texture) {
    type = Material.create(texture);
    ResourceLocation resource = ResourceLocation.fromNamespaceAndPath(
        "teldavo_cultivation", "models/entity/xianjin_ward_mesh.json");
    try (InputStreamReader reader = new InputStreamReader(
        Minecraft.m_91087_().m_91098_().m_215593_(resource).m_215507_(),
        StandardCharsets.UTF_8)) {
      JsonParser.parseReader(reader).getAsJsonObject().entrySet().forEach(entry -> {
        JsonArray array = entry.getValue().getAsJsonArray();
        // Each vertex is five floats: x, y, z, then u and v.
        float[][] vertices = new float[array.size()][5];
        for (int i = 0; i < array.size(); i++) {
          // Extra columns are ignored; a row with fewer than five entries throws while parsing.
          for (int j = 0; j < 5; j++) vertices[i][j] = array.get(i).getAsJsonArray().get(j).getAsFloat();
        }
        meshes.put(entry.getKey(), vertices);
      });
    } catch (IOException exception) {
      // Read failures become unchecked, so building the renderer fails outright.
      throw new IllegalStateException("Ward mesh unavailable", exception);
    }
  }

  void render(QingqiuRig rig, PoseStack pose, MultiBufferSource buffers) {
    VertexConsumer vertex = buffers.m_6299_(type);
    for (Map.Entry<String, float[][]> entry : meshes.entrySet()) {
      String bone = entry.getKey();
      ModelPart part = rig.part(bone);
      // A bone whose two checked scale fields are both below 0.002 is collapsed, so it emits no
      // quads.
      if (part.f_233553_ < 0.002F && part.f_233554_ < 0.002F) continue;
      pose.m_85836_();
      // Applies every bone transform from the ward anchor down to this bone onto the pushed pose.
      rig.transformPath(pose, "ward_anchor", bone);
      // Cracks are nearly opaque at 0.96, the rim 0.78, the surface and any other bone 0.58.
      float alpha = bone.equals("ward_surface")
          ? 0.58F : bone.equals("ward_rim") ? 0.78F : bone.equals("ward_cracks") ? 0.96F : 0.58F;
      for (float[] p : entry.getValue()) {
        // Vertices are white with the bone's alpha, lit at full brightness and given one fixed
        // normal.
        vertex.m_252986_(pose.m_85850_().m_252922_(), p[0], p[1], p[2])
            .m_85950_(1F, 1F, 1F, alpha)
            .m_7421_(p[3], p[4])
            .m_86008_(OverlayTexture.f_118083_)
            .m_85969_(15728880)
            .m_252939_(pose.m_85850_().m_252943_(), 0F, 0F, -1F)
            .m_5752_();
      }
      pose.m_85849_();
    }
  }

  /**
   * Subclasses RenderType only to reach its protected state shards and factory.
   */
  private static final class Material extends RenderType {
    private Material() {
      super("bingyong_ward_access", DefaultVertexFormat.f_85812_,
          VertexFormat.Mode.QUADS, 256, false, true, () -> {}, () -> {});
    }

    static RenderType create(ResourceLocation texture) {
      // Quads with a 4096-byte buffer, the given texture and translucent blending, built without
      // an outline.
      return RenderType.m_173215_("bingyong_translucent_ward",
          DefaultVertexFormat.f_85812_, VertexFormat.Mode.QUADS, 4096, false, true,
          RenderType.CompositeState.m_110628_()
              .m_173292_(f_234323_)
              .m_173290_(new RenderStateShard.TextureStateShard(texture, false, false))
              .m_110685_(f_110139_)
              .m_110661_(f_110110_)
              .m_110687_(f_110115_)
              .m_110663_(f_110113_)
              .m_110677_(f_110154_)
              .m_110691_(false));
    }
  }
}
