/*
 * Draws the Meng Po staff item from a mesh that is loaded once, when the renderer is built,
 * instead of from a baked item model. The constructor reads a JSON array of cubes and keeps only
 * cubes whose bone chain reaches the bone named "staff". It shifts each kept vertex by the summed
 * positions of the bones it passes on the way up, and stores it as a flat record of eight floats.
 * Each render call places and scales the pose, tilts it for GUI display, and streams every stored
 * vertex into one buffer that uses the model texture.
 */
package com.teldavo.cultivation.client.renderer;

import com.google.gson.JsonParser;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import com.teldavo.cultivation.client.model.MengPoModel;
import com.teldavo.cultivation.cultivation.mengpo.MengPoPoseData;

import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

public final class MengPoStaffRenderer extends BlockEntityWithoutLevelRenderer {
  /**
   * Each entry holds x, y, z shifted into staff space, then u, v, then the normal x, y, z. The
   * list is filled only in the constructor.
   */
  private final List<float[]> vertices = new ArrayList<>();

  public MengPoStaffRenderer() {
    super(Minecraft.m_91087_().m_167982_(), Minecraft.m_91087_().m_167973_());
    var resource = ResourceLocation.fromNamespaceAndPath("teldavo_cultivation", "mengpo/mesh.json");
    try (
        var reader = new InputStreamReader(
            Minecraft.m_91087_().m_91098_().m_215593_(resource).m_215507_(), StandardCharsets.UTF_8)) {
      for (var element : JsonParser.parseReader(reader).getAsJsonArray()) {
        var cube = element.getAsJsonObject();
        var bone = cube.get("bone").getAsInt();
        var offset = Vec3.f_82478_;
        // Walk up the bone chain to the staff bone, summing offsets; cubes outside the staff are skipped.
        while (bone >= 0 && !MengPoPoseData.bones().get(bone).name().equals("staff")) {
          var entry = MengPoPoseData.bones().get(bone);
          // Bone positions are scaled by 0.0625 (1/16), so a bone at (0, 16, 0) adds (0, 1, 0) to
          // the offset.
          offset = offset.m_82549_(entry.position().m_82490_(0.0625));
          bone = entry.parent();
        }
        // A negative index means the parent chain ran out without reaching "staff", so every
        // vertex of this cube is dropped.
        if (bone < 0) {
          continue;
        }
        for (var raw : cube.getAsJsonArray("vertices")) {
          var array = raw.getAsJsonArray();
          var v = new float[8];
          for (var i = 0; i < 8; i++) {
            // Each vertex must hold at least eight numbers; a shorter array throws, and the catch
            // below turns that into a failed construction.
            v[i] = array.get(i).getAsFloat();
          }
          v[0] = (float) (v[0] + offset.f_82479_);
          v[1] = (float) (v[1] + offset.f_82480_);
          v[2] = (float) (v[2] + offset.f_82481_);
          vertices.add(v);
        }
      }
    } catch (Exception error) {
      // A missing resource or malformed JSON aborts construction, so the renderer never exists
      // with a partial mesh.
      throw new IllegalStateException("Cannot load Meng Po staff", error);
    }
  }

  @Override
  public void m_108829_(ItemStack stack, ItemDisplayContext context, PoseStack pose, MultiBufferSource buffers,
      int light, int overlay) {
    pose.m_85836_();
    // The pose is first moved near the centre of the item's unit cube, and then moved by a second
    // fixed nudge after scaling.
    pose.m_85837_(0.5, 0.48, 0.5);
    var gui = context == ItemDisplayContext.GUI;
    // GUI icons are drawn smaller (0.46) than in-world or held views (0.65), and only GUI icons
    // get the two tilts.
    var scale = gui ? 0.46f : 0.65f;
    pose.m_85841_(scale, scale, scale);
    if (gui) {
      pose.m_252781_(Axis.f_252403_.m_252977_(-28f));
      pose.m_252781_(Axis.f_252436_.m_252977_(18f));
    }
    pose.m_85837_(0.08, -0.24, 0.0);
    var consumer = buffers.m_6299_(RenderType.m_110458_(MengPoModel.TEXTURE));
    for (var v : vertices) {
      consumer
          .m_252986_(pose.m_85850_().m_252922_(), v[0], v[1], v[2])
          .m_6122_(255, 255, 255, 255)
          .m_7421_(v[3], v[4])
          .m_86008_(overlay)
          .m_85969_(light)
          .m_252939_(pose.m_85850_().m_252943_(), v[5], v[6], v[7])
          .m_5752_();
    }
    // Pops the push at the top of this method so later item rendering sees the caller's pose.
    pose.m_85849_();
  }
}
