/*
 * Loads a fixed set of cube meshes from a JSON resource and draws them through posed bone parts.
 * For each cube the constructor finds the chain of bones from the root down to the cube's own bone
 * and stores the cube's 24 vertices as raw numbers. render applies that chain's transforms to the
 * pose stack and then writes the vertices, so the cubes follow whatever pose the parts were given.
 * The bones list must be indexed the same way as MengPoPoseData.bones().
 */
package com.teldavo.cultivation.client.model;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.teldavo.cultivation.cultivation.mengpo.MengPoPoseData;

import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.resources.ResourceLocation;

/** Renders every original cube through a top-down list of animated bone parts, keeping the authored mesh definition static. */
final class MengPoAuthoredMesh {
    /**
     * path runs from the root to the owning bone; each vertex row is x, y, z, then u, v, then
     * normal x, y, z.
     */
    private record Mesh(List<ModelPart> path, float[][] vertices) {
    }

    private final List<Mesh> meshes = new ArrayList<>();

    MengPoAuthoredMesh(List<ModelPart> bones) {
        ResourceLocation resource = ResourceLocation.fromNamespaceAndPath("teldavo_cultivation", "mengpo/mesh.json");
        // Any read or parse failure, including a missing resource or a field of the wrong type, is
        // rethrown below as IllegalStateException.
        try (InputStreamReader reader = new InputStreamReader(Minecraft.m_91087_().m_91098_().m_215593_(resource).m_215507_(), StandardCharsets.UTF_8)) {
            for (JsonElement element : JsonParser.parseReader(reader).getAsJsonArray()) {
                JsonObject json = element.getAsJsonObject();
                int bone = json.get("bone").getAsInt();
                List<ModelPart> path = new ArrayList<>();
                // Follows parent links until a negative index: a bone 5 whose parent is 2, whose
                // parent is root 0 with parent -1, collects 5, 2, 0.
                for (int at = bone; at >= 0; at = MengPoPoseData.bones().get(at).parent()) {
                    path.add(bones.get(at));
                }
                // Reversing gives 0, 2, 5, so transforms apply from the root first.
                Collections.reverse(path);
                JsonArray vertices = json.getAsJsonArray("vertices");
                // The 24 vertices are six faces of four each, and any other count fails the load.
                if (vertices.size() != 24) {
                    throw new IllegalArgumentException("Meng Po cube face count");
                }
                float[][] values = new float[24][8];
                for (int i = 0; i < values.length; i++) {
                    JsonArray vertex = vertices.get(i).getAsJsonArray();
                    if (vertex.size() != 8) {
                        throw new IllegalArgumentException("Meng Po vertex shape");
                    }
                    for (int j = 0; j < 8; j++) {
                        values[i][j] = vertex.get(j).getAsFloat();
                        if (!Float.isFinite(values[i][j])) {
                            throw new IllegalArgumentException("Meng Po nonfinite vertex");
                        }
                    }
                }
                meshes.add(new Mesh(List.copyOf(path), values));
            }
            // The file must hold exactly 193 cubes; any other count fails the load.
            if (meshes.size() != 193) {
                throw new IllegalArgumentException("Meng Po cube count");
            }
        } catch (IOException | RuntimeException error) {
            throw new IllegalStateException("Cannot load original Meng Po mesh", error);
        }
    }

    void render(PoseStack pose, VertexConsumer buffer, int light, int overlay, float r, float g, float b, float alpha) {
        for (Mesh mesh : meshes) {
            // A cube is hidden if any bone on its chain is hidden, which matches how hiding a part
            // hides its children.
            if (mesh.path().stream().anyMatch(part -> !part.f_104207_)) {
                continue;
            }
            pose.m_85836_();
            // Each cube gets its own push and pop, so one chain's transforms never leak into the
            // next cube.
            for (ModelPart bone : mesh.path()) {
                bone.m_104299_(pose);
            }
            for (float[] vertex : mesh.vertices()) {
                // Positions and normals pass only through the pose matrices, while the tint, light
                // and overlay come from the caller.
                buffer.m_252986_(pose.m_85850_().m_252922_(), vertex[0], vertex[1], vertex[2])
                        .m_85950_(r, g, b, alpha)
                        .m_7421_(vertex[3], vertex[4])
                        .m_86008_(overlay)
                        .m_85969_(light)
                        .m_252939_(pose.m_85850_().m_252943_(), vertex[5], vertex[6], vertex[7])
                        .m_5752_();
            }
            pose.m_85849_();
        }
    }
}
