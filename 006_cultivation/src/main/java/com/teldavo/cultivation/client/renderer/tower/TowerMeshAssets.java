/*
 * Loads tower meshes from JSON resources under meshes/tower, caches them by name and draws them as
 * quads. read parses each entry of the quads array into four positions, four UV pairs, a texture
 * and an optional tint, and computes a face normal. draw fetches the cached list, loading it on
 * first use, and emits four vertices per quad. clear forces a reread on the next draw.
 */
package com.teldavo.cultivation.client.renderer.tower;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.teldavo.cultivation.TeldavoCultivationMod;

import java.io.BufferedReader;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;

import org.joml.Vector3f;

final class TowerMeshAssets {
    /**
     * One face: p and uv each hold four rows, and color is an RGB tint used only when the face is
     * not drawn as stone.
     */
    private record Quad(float[][] p, float[][] uv, ResourceLocation texture,
                        float[] color, Vector3f normal) {
    }

    private static final Map<String, List<Quad>> CACHE = new HashMap<>();

    static void clear() { CACHE.clear(); }

    /**
     * With stone true every quad uses the stone texture and white colour; otherwise each quad uses
     * its own texture and tint. A buffer is requested per quad, and because read sorts by texture,
     * quads that share a texture come one after another.
     */
    static void draw(String name, boolean stone, PoseStack pose, MultiBufferSource buffers, int light) {
        for (Quad q : CACHE.computeIfAbsent(name, TowerMeshAssets::read)) {
            VertexConsumer out = buffers.m_6299_(RenderType.m_110458_(
                    stone ? PetrifiedMesh.STONE : q.texture));
            PoseStack.Pose m = pose.m_85850_();
            for (int i = 0; i < 4; i++) {
                out.m_252986_(m.m_252922_(), q.p[i][0], q.p[i][1], q.p[i][2])
                        .m_85950_(stone ? 1.0F : q.color[0], stone ? 1.0F : q.color[1],
                                stone ? 1.0F : q.color[2], 1.0F)
                        .m_7421_(q.uv[i][0], q.uv[i][1])
                        .m_86008_(OverlayTexture.f_118083_).m_85969_(light)
                        .m_252939_(m.m_252943_(), q.normal.x, q.normal.y, q.normal.z).m_5752_();
            }
        }
    }

    /**
     * A parse or lookup failure is logged and yields the quads read so far, and that partial or
     * empty list is still cached, so it is not reread until clear.
     */
    private static List<Quad> read(String name) {
        ArrayList<Quad> result = new ArrayList<>();
        ResourceLocation id = new ResourceLocation("teldavo_cultivation",
                "meshes/tower/" + name + ".mesh.json");
        try (BufferedReader reader = Minecraft.m_91087_().m_91098_().m_215593_(id).m_215508_()) {
            JsonArray quads = JsonParser.parseReader(reader).getAsJsonObject().getAsJsonArray("quads");
            for (JsonElement element : quads) {
                JsonObject q = element.getAsJsonObject();
                float[][] p = new float[4][3];
                float[][] uv = new float[4][2];
                for (int i = 0; i < 4; i++) {
                    var row = q.getAsJsonArray("p").get(i).getAsJsonArray();
                    for (int j = 0; j < 3; j++) p[i][j] = row.get(j).getAsFloat();
                    var tex = q.getAsJsonArray("uv").get(i).getAsJsonArray();
                    uv[i][0] = tex.get(0).getAsFloat();
                    uv[i][1] = tex.get(1).getAsFloat();
                }
                Vector3f a = new Vector3f(p[1]).sub(new Vector3f(p[0]));
                Vector3f b = new Vector3f(p[2]).sub(new Vector3f(p[0]));
                // The normal is (p1 - p0) × (p2 - p0), so the order of the first three corners
                // decides which way the face points.
                Vector3f normal = a.cross(b).normalize();
                ResourceLocation texture = new ResourceLocation(q.get("texture").getAsString());
                // A texture such as "block/stone" becomes minecraft:textures/block/stone.png.
                texture = new ResourceLocation(texture.m_135827_(),
                        "textures/" + texture.m_135815_() + ".png");
                float[] color = {1.0F, 1.0F, 1.0F};
                if (q.has("color")) {
                    for (int i = 0; i < 3; i++) color[i] = q.getAsJsonArray("color")
                            .get(i).getAsFloat();
                }
                result.add(new Quad(p, uv, texture, color, normal));
            }
        } catch (Exception exception) {
            TeldavoCultivationMod.LOGGER.warn("Tower fallback mesh {} unavailable: {}",
                    id, exception.toString());
        }
        // Sorting groups quads by texture for draw, and List.copyOf makes the cached list
        // unmodifiable.
        result.sort(Comparator.comparing(q -> q.texture.toString()));
        return List.copyOf(result);
    }
}
