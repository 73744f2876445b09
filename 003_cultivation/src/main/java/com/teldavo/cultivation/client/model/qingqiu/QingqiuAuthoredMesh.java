/*
 * Loads bone-attached quad meshes from the JSON resource models/entity/<id>.json in the
 * teldavo_cultivation namespace and draws them each frame under their bones' transforms. The
 * constructor turns every array entry into a chain of parts, starting at the given root, plus a
 * table of 8-float vertex rows. It rejects any entry whose path does not start at "root", whose
 * row count is not a multiple of four, or whose vertex is not eight finite numbers. Any read or
 * parse failure becomes an IllegalStateException naming the resource. Rendering skips meshes whose
 * parts are flagged hidden and replays the rest through the vertex consumer.
 */
package com.teldavo.cultivation.client.model.qingqiu;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.resources.ResourceLocation;

final class QingqiuAuthoredMesh {
    /**
     * The path runs root first, down to the bone the mesh hangs from; every four vertex rows make
     * one face.
     */
    private record BoneMesh(List<ModelPart> path, float[][] vertices) {}

    /**
     * Filled only by the constructor, in file order, which is also the draw order.
     */
    private final List<BoneMesh> meshes = new ArrayList<>();

    QingqiuAuthoredMesh(ModelPart root, String id) {
        ResourceLocation location = ResourceLocation.fromNamespaceAndPath("teldavo_cultivation", "models/entity/" + id + ".json");
        try (InputStreamReader json = new InputStreamReader(Minecraft.m_91087_().m_91098_().m_215593_(location).m_215507_(), StandardCharsets.UTF_8)) {
            for (JsonElement element : JsonParser.parseReader(json).getAsJsonArray()) {
                JsonObject object = element.getAsJsonObject();
                List<ModelPart> path = new ArrayList<>();
                ModelPart part = root;
                JsonArray names = object.getAsJsonArray("path");
                // The "root" entry is the root argument itself and is never looked up; an empty
                // names array fails on get(0) and is wrapped below.
                if (!names.get(0).getAsString().equals("root")) throw new IllegalArgumentException("Missing root");
                path.add(part);
                // Each later name is resolved on the part before it, so ["root","body","tail_1"]
                // yields three parts.
                for (int i = 1; i < names.size(); i++) {
                    part = part.m_171324_(names.get(i).getAsString());
                    path.add(part);
                }
                JsonArray array = object.getAsJsonArray("vertices");
                // For example, 12 rows give three faces and 10 rows are rejected; an empty array
                // passes and yields a mesh that draws nothing.
                if (array.size() % 4 != 0) throw new IllegalArgumentException("Incomplete face");
                float[][] vertices = new float[array.size()][8];
                for (int i = 0; i < array.size(); i++) {
                    JsonArray vertex = array.get(i).getAsJsonArray();
                    if (vertex.size() != 8) throw new IllegalArgumentException("Invalid vertex");
                    for (int j = 0; j < 8; j++) {
                        vertices[i][j] = vertex.get(j).getAsFloat();
                        // Rejects NaN and infinities, such as a JSON number like 1e40 that
                        // overflows float.
                        if (!Float.isFinite(vertices[i][j])) throw new IllegalArgumentException("Nonfinite vertex");
                    }
                }
                meshes.add(new BoneMesh(List.copyOf(path), vertices));
            }
        } catch (IOException | RuntimeException ex) {
            // Wraps Gson type errors from a wrongly shaped entry as well as the validation errors
            // above.
            throw new IllegalStateException("Cannot load authored Qingqiu mesh " + location, ex);
        }
    }

    void render(PoseStack ps, VertexConsumer consumer, int packedLight, int packedOverlay, float r, float g, float b, float a) {
        // A minimum of 0 means only a terminal part with a negative f_233554_ is skipped on this
        // path.
        render(ps, consumer, packedLight, packedOverlay, r, g, b, a, 0.0F);
    }

    void render(PoseStack ps, VertexConsumer consumer, int packedLight, int packedOverlay, float r, float g, float b,
                float a, float minimumTerminalYScale) {
        for (BoneMesh mesh : meshes) {
            // Any part in the chain with f_104207_ false hides the mesh, while f_233556_ and the
            // scale threshold are checked on the terminal part only.
            boolean hidden = mesh.path().stream().anyMatch(part -> !part.f_104207_)
                    || mesh.path().get(mesh.path().size() - 1).f_233556_
                    || mesh.path().get(mesh.path().size() - 1).f_233554_ < minimumTerminalYScale;
            if (hidden) continue;
            ps.m_85836_();
            // Parts are applied root first, so each vertex is placed under the whole chain of
            // transforms.
            for (ModelPart part : mesh.path()) part.m_104299_(ps);
            for (float[] v : mesh.vertices()) {
                // Columns 0–2 go with the first matrix, columns 3–4 go to m_7421_, and columns 5–7
                // go with the second matrix.
                consumer.m_252986_(ps.m_85850_().m_252922_(), v[0], v[1], v[2]).m_85950_(r, g, b, a)
                        .m_7421_(v[3], v[4]).m_86008_(packedOverlay).m_85969_(packedLight)
                        .m_252939_(ps.m_85850_().m_252943_(), v[5], v[6], v[7]).m_5752_();
            }
            ps.m_85849_();
        }
    }
}
