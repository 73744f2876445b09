/*
 * Holds per-bone quad meshes read from a JSON resource and draws them with the bone matrices of
 * whichever ShiyuanPose was last set. Loading resolves each mesh's chain of model parts from the
 * root, along with its bone index. Drawing combines the pose stack with each bone matrix, then
 * checks the parts on that chain before emitting vertices. pose must be called before render,
 * because nothing is drawn while no pose is set.
 */
package com.teldavo.cultivation.client.model.shiyuan;

import com.google.gson.JsonParser;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.teldavo.cultivation.cultivation.beast.ShiyuanPose;

import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.resources.ResourceLocation;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.joml.Vector4f;

final class ShiyuanMesh {
    /**
     * Held by reference, so changes made to the pose after pose() show up at the next render.
     */
    private ShiyuanPose current;
    static final String MESH_DIRECTORY = "authored_meshes/";

    void pose(ShiyuanPose pose) { current = pose; }
    /**
     * path runs from root to the mesh's own part; bone indexes the pose's matrices.
     */
    private record BoneMesh(List<ModelPart> path, float[][] vertices, int bone) {}
    private final List<BoneMesh> meshes = new ArrayList<>();
    /**
     * Scratch vectors reused for every vertex of every mesh.
     */
    private final Vector4f position = new Vector4f();
    private final Vector3f normal = new Vector3f();

    ShiyuanMesh(ModelPart root, String id) {
        var resource = ResourceLocation.fromNamespaceAndPath("teldavo_cultivation", MESH_DIRECTORY + id + ".json");
        try (var reader = new InputStreamReader(Minecraft.m_91087_().m_91098_().m_215593_(resource).m_215507_(),
                StandardCharsets.UTF_8)) {
            for (var element : JsonParser.parseReader(reader).getAsJsonArray()) {
                var mesh = element.getAsJsonObject();
                var path = new ArrayList<ModelPart>();
                var at = root;
                var names = mesh.getAsJsonArray("path");
                // Every path must start at root; each later name is resolved under the part before
                // it.
                if (!names.get(0).getAsString().equals("root")) throw new IllegalArgumentException("Missing root");
                path.add(at);
                for (var i = 1; i < names.size(); ++i) {
                    at = at.m_171324_(names.get(i).getAsString());
                    path.add(at);
                }
                var values = mesh.getAsJsonArray("vertices");
                // Vertices come in groups of four, one group per quad face.
                if (values.size() % 4 != 0) throw new IllegalArgumentException("Incomplete face");
                var vertices = new float[values.size()][8];
                for (var i = 0; i < values.size(); ++i) {
                    var vertex = values.get(i).getAsJsonArray();
                    // Each vertex is x, y, z, then u, v, then a normal x, y, z, in the order
                    // render reads them.
                    if (vertex.size() != 8) throw new IllegalArgumentException("Invalid vertex");
                    for (var j = 0; j < 8; ++j) {
                        vertices[i][j] = vertex.get(j).getAsFloat();
                        if (!Float.isFinite(vertices[i][j])) throw new IllegalArgumentException("Nonfinite vertex");
                    }
                }
                // The bone index comes from the last path name, so the final part must be a
                // ShiyuanPose bone.
                meshes.add(new BoneMesh(List.copyOf(path), vertices, ShiyuanPose.index(names.get(names.size() - 1).getAsString())));
            }
        } catch (IOException | RuntimeException error) {
            // Any parse or lookup failure aborts the whole mesh, with the resource named in the
            // message.
            throw new IllegalStateException("Cannot load authored Maoyao mesh " + resource, error);
        }
    }

    void render(PoseStack pose, VertexConsumer vertices, int light, int overlay, float r, float g, float b, float a) {
        // A minimum of 0 drops only meshes whose own part has a negative Y scale; a scale of
        // exactly 0 is still drawn.
        render(pose, vertices, light, overlay, r, g, b, a, 0F);
    }

    void render(PoseStack pose, VertexConsumer vertices, int light, int overlay, float r, float g, float b, float a,
            float minimumTerminalYScale) {
        renderGroup(pose, vertices, light, overlay, r, g, b, a, null, minimumTerminalYScale);
    }

    /**
     * Renders the meshes whose bone path contains {@code group}, or every mesh when it is null.
     * Meshes under a hidden part, or whose own bone is skipped or has a Y scale below the given
     * minimum, are left out.
     */
    void renderGroup(PoseStack pose, VertexConsumer vertices, int light, int overlay, float r, float g, float b, float a,
            ModelPart group, float minimumTerminalYScale) {
        if (current == null) return;
        // Matrices are built for every pose bone on each call, including bones that no mesh uses.
        var matrices = new Matrix4f[current.matrices.length];
        var normals = new Matrix3f[current.matrices.length];
        for (var i = 0; i < matrices.length; ++i) {
            // Wraps the pose matrix in an X/Y flip and lifts it by 1.5 blocks into model space.
            var bone = new Matrix4f().translation(0F, 1.5F, 0F).scale(-1F, -1F, 1F)
                    .mul(current.matrices[i]).scale(-1F, -1F, 1F);
            matrices[i] = new Matrix4f(pose.m_85850_().m_252922_()).mul(bone);
            // Normals use the inverse transpose of the bone matrix, so non-uniform bone scales
            // keep them perpendicular to the surface.
            normals[i] = new Matrix3f(pose.m_85850_().m_252943_())
                    .mul(new Matrix3f(bone).invert().transpose());
        }
        meshes: for (var mesh : meshes) {
            // A group matches any mesh whose path includes it, so passing a parent part draws
            // every mesh below it.
            if (group != null && !mesh.path().contains(group)) continue;
            for (var part : mesh.path()) if (!part.f_104207_) continue meshes;
            // Only the mesh's own part is checked for skip and scale: with a minimum of 0.5, a
            // part at Y scale 0.4 is dropped, and its parent's scale is not checked.
            if (mesh.path().get(mesh.path().size() - 1).f_233556_
                    || mesh.path().get(mesh.path().size() - 1).f_233554_ < minimumTerminalYScale) continue;
            for (var vertex : mesh.vertices()) {
                matrices[mesh.bone()].transform(position.set(vertex[0], vertex[1], vertex[2], 1F));
                normals[mesh.bone()].transform(normal.set(vertex[5], vertex[6], vertex[7]));
                // Colour and alpha are the same for every vertex; u and v pass through
                // untransformed.
                vertices.m_5954_(position.x(), position.y(), position.z(), r, g, b, a,
                        vertex[3], vertex[4], overlay, light, normal.x(), normal.y(), normal.z());
            }
        }
    }
}
