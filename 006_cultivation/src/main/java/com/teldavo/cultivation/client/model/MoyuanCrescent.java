/*
 * Loads a layered triangle mesh from a bundled JSON resource once, during class initialization,
 * and draws it with one render type. Each layer holds vertex positions, triangle index triples, an
 * RGB color and an opacity. draw multiplies each layer's opacity by the caller's value and emits
 * every triangle as four vertices.
 */
package com.teldavo.cultivation.client.model;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;

import org.joml.Matrix4f;

/** 从原始月牙网格文件加载并绘制的渲染数据。 */
public final class MoyuanCrescent {
    /**
     * vertices are already scaled by 1/16; indices are read in groups of three, each indexing into
     * vertices.
     */
    private record Layer(float[][] vertices, int[] indices, float[] color, float alpha) {}
    /**
     * Loaded while the class initializes, so the IllegalStateException thrown by load surfaces as
     * a class initialization error and no draw can run.
     */
    private static final List<Layer> LAYERS = load();

    private static List<Layer> load() {
        // A missing resource, a bad shape or an absent key fails inside this try and is rethrown
        // as IllegalStateException with the cause attached.
        try (InputStream in = MoyuanCrescent.class.getResourceAsStream(
                "/assets/teldavo_cultivation/moyuan/crescent.json")) {
            JsonObject root = JsonParser.parseReader(new InputStreamReader(in,
                    StandardCharsets.UTF_8)).getAsJsonObject();
            ArrayList<Layer> out = new ArrayList<>();
            for (JsonElement item : root.getAsJsonArray("layers")) {
                JsonObject l = item.getAsJsonObject();
                JsonArray list = l.getAsJsonArray("vertices");
                // Only the first three numbers of each vertex are read; an entry with fewer than
                // three throws.
                float[][] verts = new float[list.size()][3];
                for (int i = 0; i < verts.length; i++) {
                    for (int k = 0; k < 3; k++) {
                        // Each coordinate is divided by 16, e.g. 8 becomes 0.5.
                        verts[i][k] = list.get(i).getAsJsonArray().get(k)
                                .getAsFloat() / 16.0F;
                    }
                }
                JsonArray ids = l.getAsJsonArray("indices");
                int[] indices = new int[ids.size()];
                // Indices must lie below the vertex count and their number must be a multiple of
                // three, since draw reads i, i+1 and i+2 from each start.
                for (int i = 0; i < indices.length; i++) indices[i] = ids.get(i).getAsInt();
                float[] c = new float[3];
                for (int i = 0; i < 3; i++) c[i] = l.getAsJsonArray("color").get(i).getAsFloat();
                // The JSON "opacity" value becomes the layer alpha, later multiplied by the
                // draw-time opacity.
                out.add(new Layer(verts, indices, c, l.get("opacity").getAsFloat()));
            }
            // List.copyOf makes the stored list unmodifiable.
            return List.copyOf(out);
        } catch (Exception e) {
            throw new IllegalStateException("Invalid original crescent mesh", e);
        }
    }

    public static void draw(PoseStack pose, MultiBufferSource buffers, float opacity) {
        // One consumer serves every layer, so all layers share this render type and differ only by
        // vertex color.
        VertexConsumer v = buffers.m_6299_(RenderType.m_269166_());
        Matrix4f m = pose.m_85850_().m_252922_();
        for (Layer l : LAYERS) {
            // Steps one triangle per pass through the index triples.
            for (int i = 0; i < l.indices.length; i += 3) {
                // 每个三角形以退化四边形提交：第四个顶点重复第三个顶点。
                for (int corner = 0; corner < 4; corner++) {
                    // Corners 0, 1, 2 and 3 map to k values 0, 1, 2 and 2.
                    int k = Math.min(corner, 2);
                    float[] p = l.vertices[l.indices[i + k]];
                    // Each vertex carries only a position transformed by the current pose matrix
                    // and a color whose alpha is layer alpha times opacity, e.g. 0.8 × 0.5 = 0.4.
                    v.m_252986_(m, p[0], p[1], p[2])
                            .m_85950_(l.color[0], l.color[1], l.color[2], l.alpha * opacity)
                            .m_5752_();
                }
            }
        }
    }
}
