/*
 * Loads quads from a JSON resource and draws them into a VertexConsumer, each quad list posed by
 * the chain of ModelParts it names. The constructor resolves each mesh's "path" from the given
 * root once and keeps the parts themselves, so pose changes made to those parts later show up at
 * draw time. Every render entry ends in the private renderGroup, which filters meshes by part
 * flags, stacks the path's transforms on the pose and writes each vertex. The position and normal
 * fields are scratch vectors overwritten for every vertex of every call.
 */
package com.teldavo.cultivation.client.model.maoyao;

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

import org.joml.Vector3f;
import org.joml.Vector4f;

final class LingyuMaoyaoAuthoredMesh {
    /**
     * Prefix under the teldavo_cultivation namespace: for id "tail" the resource is
     * teldavo_cultivation:authored_meshes/tail.json.
     */
    static final String MESH_DIRECTORY = "authored_meshes/";

    /**
     * path runs from the root at index 0 down to the part the vertices hang on; vertices holds
     * rows of eight floats, four rows per face.
     */
    private record BoneMesh(List<ModelPart> path, float[][] vertices) {}

    private final List<BoneMesh> meshes = new ArrayList<>();
    private final Vector4f position = new Vector4f();
    private final Vector3f normal = new Vector3f();

    /**
     * Any IOException or RuntimeException while reading, including a bad lookup in m_171324_, is
     * rethrown as an IllegalStateException that names the resource.
     */
    LingyuMaoyaoAuthoredMesh(ModelPart root, String id) {
        ResourceLocation resource = ResourceLocation.fromNamespaceAndPath(
            "teldavo_cultivation",
            MESH_DIRECTORY + id + ".json"
        );
        try (var reader = new InputStreamReader(
            Minecraft.m_91087_().m_91098_().m_215593_(resource).m_215507_(),
            StandardCharsets.UTF_8
        )) {
            for (JsonElement mesh : JsonParser.parseReader(reader).getAsJsonArray()) {
                JsonObject object = mesh.getAsJsonObject();
                List<ModelPart> path = new ArrayList<>();
                ModelPart level = root;
                JsonArray pathJson = object.getAsJsonArray("path");
                // The first name stands for the root passed in rather than a child lookup; an
                // empty path array fails on get(0) and is wrapped below.
                if (!"root".equals(pathJson.get(0).getAsString()))
                    throw new IllegalArgumentException("Missing root");
                path.add(level);
                // Each later name is looked up among the previous part's children, so
                // ["root","body","head"] yields root, body, head in that order.
                for (int i = 1; i < pathJson.size(); ++i) {
                    level = level.m_171324_(pathJson.get(i).getAsString());
                    path.add(level);
                }
                JsonArray verticesJson = object.getAsJsonArray("vertices");
                // Vertices are read in fours per face: 12 vertices make 3 faces, while 10 are
                // rejected.
                if (verticesJson.size() % 4 != 0)
                    throw new IllegalArgumentException("Incomplete face");
                // Each vertex: x, y, z, u, v, normal x, normal y, normal z
                float[][] vertices = new float[verticesJson.size()][8];
                for (int i = 0; i < verticesJson.size(); ++i) {
                    JsonArray values = verticesJson.get(i).getAsJsonArray();
                    if (values.size() != 8) throw new IllegalArgumentException("Invalid vertex");
                    for (int j = 0; j < 8; ++j) {
                        vertices[i][j] = values.get(j).getAsFloat();
                        // NaN and infinite values are rejected at load, so none can reach the
                        // buffer.
                        if (!Float.isFinite(vertices[i][j]))
                            throw new IllegalArgumentException("Nonfinite vertex");
                    }
                }
                meshes.add(new BoneMesh(List.copyOf(path), vertices));
            }
        } catch (IOException | RuntimeException error) {
            throw new IllegalStateException("Cannot load authored Maoyao mesh " + resource, error);
        }
    }

    /**
     * Passes 0.0F as the minimum, so a mesh whose last part has a negative f_233554_ is skipped.
     */
    void render(
        PoseStack pose,
        VertexConsumer buffer,
        int light,
        int overlay,
        float r,
        float g,
        float b,
        float alpha
    ) {
        render(pose, buffer, light, overlay, r, g, b, alpha, 0.0F);
    }

    void render(
        PoseStack pose,
        VertexConsumer buffer,
        int light,
        int overlay,
        float r,
        float g,
        float b,
        float alpha,
        float minimumTerminalYScale
    ) {
        renderGroup(pose, buffer, light, overlay, r, g, b, alpha, null, minimumTerminalYScale);
    }

    /**
     * Draws only meshes whose path contains group. The negative-infinity minimum means f_233554_
     * never excludes a mesh here.
     */
    void renderGroup(
        PoseStack pose,
        VertexConsumer buffer,
        int light,
        int overlay,
        float r,
        float g,
        float b,
        float alpha,
        ModelPart group
    ) {
        renderGroup(pose, buffer, light, overlay, r, g, b, alpha, group, Float.NEGATIVE_INFINITY);
    }

    private void renderGroup(
        PoseStack pose,
        VertexConsumer buffer,
        int light,
        int overlay,
        float r,
        float g,
        float b,
        float alpha,
        ModelPart group,
        float minimumTerminalYScale
    ) {
        nextMesh:
        for (BoneMesh mesh : meshes) {
            // A mesh is drawn only if its path passes through the group, every part on it has
            // f_104207_ set, and its last part has f_233556_ clear and a Y scale at or above the
            // given minimum.
            if (group != null && !mesh.path().contains(group)) continue;
            for (ModelPart part : mesh.path())
                if (!part.f_104207_) continue nextMesh;
            if (mesh.path().get(mesh.path().size() - 1).f_233556_
                || mesh.path().get(mesh.path().size() - 1).f_233554_ < minimumTerminalYScale) continue;
            // m_85836_ here and m_85849_ at the end of the loop body bracket each drawn mesh, so
            // one mesh's part transforms never carry into the next.
            pose.m_85836_();
            // Index 0 is always the root, which the constructor enforces; when a group is given,
            // the root's m_104299_ is left out and the transforms start at its child.
            for (int i = group == null ? 0 : 1; i < mesh.path().size(); ++i)
                mesh.path().get(i).m_104299_(pose);
            PoseStack.Pose transform = pose.m_85850_();
            for (float[] vertex : mesh.vertices()) {
                // Position gets w = 1 before the transform. u and v at indices 3 and 4 pass
                // through unchanged, and every vertex gets the same colour, overlay and light.
                transform.m_252922_().transform(position.set(vertex[0], vertex[1], vertex[2], 1.0F));
                transform.m_252943_().transform(normal.set(vertex[5], vertex[6], vertex[7]));
                buffer.m_5954_(
                    position.x(),
                    position.y(),
                    position.z(),
                    r,
                    g,
                    b,
                    alpha,
                    vertex[3],
                    vertex[4],
                    overlay,
                    light,
                    normal.x(),
                    normal.y(),
                    normal.z()
                );
            }
            pose.m_85849_();
        }
    }
}
