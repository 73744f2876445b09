/*
 * Loads quad meshes from a JSON resource and draws them attached to chains of ModelParts. The
 * constructor resolves each entry's part-name path from the given root once, checks the vertex
 * data and keeps it as a BoneMesh. render walks each stored chain, applies every part to the
 * PoseStack and writes every vertex to the VertexConsumer. Entries with a secondary path are
 * skinned: each vertex is placed under both chains and linearly blended by its own weight. The
 * scratch vectors and matrices are fields reused for every vertex, so two render calls running at
 * once on one instance would overwrite each other's values.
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

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.joml.Vector4f;

final class QingqiuAuthoredMesh {
    /**
     * An id of "tail" resolves to teldavo_cultivation:authored_meshes/tail.json.
     */
    static final String MESH_DIRECTORY = "authored_meshes/";

    /**
     * In vertices, each eight-float record holds a point at 0-2, a direction at 5-7, and two
     * values at 3-4 that are passed to the consumer untouched. A rigid entry has an empty
     * secondaryPath and a null secondaryVertices, and render tests only the null.
     */
    private record BoneMesh(
            List<ModelPart> path,
            float[][] vertices,
            List<ModelPart> secondaryPath,
            float[][] secondaryVertices
    ) {
    }

    private final List<BoneMesh> meshes = new ArrayList<>();
    /**
     * Overwritten for each vertex. secondaryPose and secondaryNormals instead keep one entry's
     * secondary transform from render until that entry's vertices are written.
     */
    private final Vector4f position = new Vector4f();
    private final Vector3f normal = new Vector3f();
    private final Vector4f secondaryPosition = new Vector4f();
    private final Vector3f secondaryNormal = new Vector3f();
    private final Matrix4f secondaryPose = new Matrix4f();
    private final Matrix3f secondaryNormals = new Matrix3f();

    /**
     * Reads the whole file up front. The stored part references belong to this root, and render
     * reads the current state of those same objects rather than looking names up again.
     */
    QingqiuAuthoredMesh(ModelPart root, String id) {
        ResourceLocation resource = ResourceLocation.fromNamespaceAndPath(
                "teldavo_cultivation", MESH_DIRECTORY + id + ".json");
        try (InputStreamReader reader = new InputStreamReader(
                Minecraft.m_91087_().m_91098_().m_215593_(resource).m_215507_(),
                StandardCharsets.UTF_8)) {
            JsonArray document = JsonParser.parseReader(reader).getAsJsonArray();
            for (JsonElement element : document) {
                JsonObject object = element.getAsJsonObject();
                ArrayList<ModelPart> path = new ArrayList<>();
                ModelPart part = root;
                JsonArray names = object.getAsJsonArray("path");
                // The first name must be the literal "root" and stands for the root argument
                // itself, so it is never looked up. An empty path array fails on get(0) and is
                // reported through the catch below.
                if (!names.get(0).getAsString().equals("root")) {
                    throw new IllegalArgumentException("Missing root");
                }
                path.add(part);
                // Each later name is resolved as a child of the previous part, so a path must list
                // every level from root down to its target in order.
                for (int i = 1; i < names.size(); i++) {
                    part = part.m_171324_(names.get(i).getAsString());
                    path.add(part);
                }
                JsonArray values = object.getAsJsonArray("vertices");
                // Vertices come four to a face: a count of 12 passes, and a count of 10 is
                // rejected.
                if (values.size() % 4 != 0) {
                    throw new IllegalArgumentException("Incomplete face");
                }
                float[][] vertices = new float[values.size()][8];
                for (int i = 0; i < values.size(); i++) {
                    JsonArray vertex = values.get(i).getAsJsonArray();
                    if (vertex.size() != 8) {
                        throw new IllegalArgumentException("Invalid vertex");
                    }
                    for (int j = 0; j < 8; j++) {
                        vertices[i][j] = vertex.get(j).getAsFloat();
                        // NaN and infinite components are rejected at load time rather than
                        // reaching the vertex consumer.
                        if (!Float.isFinite(vertices[i][j])) {
                            throw new IllegalArgumentException("Nonfinite vertex");
                        }
                    }
                }
                meshes.add(readSkin(root, object, List.copyOf(path), vertices));
            }
        } catch (IOException | RuntimeException error) {
            throw new IllegalStateException(
                    "Cannot load authored Qingqiu mesh " + resource, error);
        }
    }

    /**
     * Without "secondaryPath" the entry is rigid. Otherwise the secondary path follows the same
     * root rule as the primary path. "secondaryVertices" must then give exactly one seven-float
     * record per primary vertex: a point at 0-2, a direction at 3-5 and a weight at 6.
     */
    private static BoneMesh readSkin(
            ModelPart root, JsonObject object, List<ModelPart> path, float[][] vertices
    ) {
        if (!object.has("secondaryPath")) {
            return new BoneMesh(path, vertices, List.of(), null);
        }
        ArrayList<ModelPart> secondary = new ArrayList<>();
        JsonArray names = object.getAsJsonArray("secondaryPath");
        if (!names.get(0).getAsString().equals("root")) {
            throw new IllegalArgumentException("Missing secondary root");
        }
        ModelPart part = root;
        secondary.add(part);
        for (int i = 1; i < names.size(); i++) {
            part = part.m_171324_(names.get(i).getAsString());
            secondary.add(part);
        }
        JsonArray values = object.getAsJsonArray("secondaryVertices");
        if (values.size() != vertices.length) {
            throw new IllegalArgumentException("Skin vertex count");
        }
        float[][] skin = new float[vertices.length][7];
        for (int i = 0; i < vertices.length; i++) {
            JsonArray value = values.get(i).getAsJsonArray();
            if (value.size() != 7) {
                throw new IllegalArgumentException("Skin vertex format");
            }
            for (int j = 0; j < 7; j++) {
                skin[i][j] = value.get(j).getAsFloat();
                if (!Float.isFinite(skin[i][j])) {
                    throw new IllegalArgumentException("Nonfinite skin vertex");
                }
            }
            // Weight 0 keeps the primary result, 1 keeps only the secondary result, and values in
            // between blend linearly.
            if (skin[i][6] < 0.0F || skin[i][6] > 1.0F) {
                throw new IllegalArgumentException("Skin weight outside unit interval");
            }
        }
        return new BoneMesh(path, vertices, List.copyOf(secondary), skin);
    }

    /**
     * Uses a threshold of 0.0F, so on that test only a negative f_233554_ on the last part skips
     * an entry.
     */
    void render(
            PoseStack pose,
            VertexConsumer vertices,
            int light,
            int overlay,
            float red,
            float green,
            float blue,
            float alpha
    ) {
        render(pose, vertices, light, overlay, red, green, blue, alpha, 0.0F);
    }

    /**
     * Draws entries in file order, each inside its own push and pop, so every entry starts from
     * the caller's pose and the stack is left unchanged.
     */
    void render(
            PoseStack pose,
            VertexConsumer vertices,
            int light,
            int overlay,
            float red,
            float green,
            float blue,
            float alpha,
            float minimumTerminalYScale
    ) {
        // If any part of the primary chain has f_104207_ false, the whole entry is hidden, and the
        // labelled continue moves on to the next mesh.
        meshPath: for (BoneMesh mesh : meshes) {
            for (ModelPart part : mesh.path()) {
                if (!part.f_104207_) {
                    continue meshPath;
                }
            }
            // Only the last part is checked here: f_233556_ being set, or f_233554_ below
            // minimumTerminalYScale, also skips the entry.
            if (mesh.path().get(mesh.path().size() - 1).f_233556_
                    || mesh.path().get(mesh.path().size() - 1).f_233554_ < minimumTerminalYScale) {
                continue;
            }
            // Computed in its own push and pop from the same starting pose as the primary chain.
            // The result is copied into fields before the pop so it survives the restore.
            if (mesh.secondaryVertices() != null) {
                pose.m_85836_();
                for (ModelPart part : mesh.secondaryPath()) {
                    part.m_104299_(pose);
                }
                secondaryPose.set(pose.m_85850_().m_252922_());
                secondaryNormals.set(pose.m_85850_().m_252943_());
                pose.m_85849_();
            }
            pose.m_85836_();
            for (ModelPart part : mesh.path()) {
                part.m_104299_(pose);
            }
            PoseStack.Pose transform = pose.m_85850_();
            if (mesh.secondaryVertices() == null) {
                renderRigid(
                        transform,
                        mesh.vertices(),
                        vertices,
                        light,
                        overlay,
                        red,
                        green,
                        blue,
                        alpha
                );
            } else {
                renderSkinned(
                        transform,
                        mesh.vertices(),
                        mesh.secondaryVertices(),
                        vertices,
                        light,
                        overlay,
                        red,
                        green,
                        blue,
                        alpha
                );
            }
            pose.m_85849_();
        }
    }

    /**
     * Each point is transformed with w 1 by the pose matrix and each direction by the pose's 3x3
     * matrix. Normals are not renormalized here.
     */
    private void renderRigid(
            PoseStack.Pose transform,
            float[][] sourceVertices,
            VertexConsumer vertices,
            int light,
            int overlay,
            float red,
            float green,
            float blue,
            float alpha
    ) {
        for (float[] source : sourceVertices) {
            transform.m_252922_().transform(position.set(source[0], source[1], source[2], 1.0F));
            transform.m_252943_().transform(normal.set(source[5], source[6], source[7]));
            vertices.m_5954_(
                            position.x(), position.y(), position.z(), red, green, blue, alpha,
                            source[3], source[4], overlay, light, normal.x(), normal.y(), normal.z())
                    ;
        }
    }

    /**
     * Example for one vertex: with weight 0.25, a primary x of 2 and a secondary x of 6 give 2 +
     * 0.25 * (6 - 2) = 3. Normals blend the same way.
     */
    private void renderSkinned(
            PoseStack.Pose transform,
            float[][] sourceVertices,
            float[][] sourceSkin,
            VertexConsumer vertices,
            int light,
            int overlay,
            float red,
            float green,
            float blue,
            float alpha
    ) {
        for (int i = 0; i < sourceVertices.length; i++) {
            float[] source = sourceVertices[i];
            float[] skin = sourceSkin[i];
            transform.m_252922_().transform(position.set(source[0], source[1], source[2], 1.0F));
            transform.m_252943_().transform(normal.set(source[5], source[6], source[7]));
            secondaryPose.transform(
                    secondaryPosition.set(skin[0], skin[1], skin[2], 1.0F));
            secondaryNormals.transform(secondaryNormal.set(skin[3], skin[4], skin[5]));
            position.lerp(secondaryPosition, skin[6]);
            normal.lerp(secondaryNormal, skin[6]);
            // Blending can shrink the normal, down to zero for opposite directions at weight 0.5.
            // A normal whose squared length is 1.0E-10 or less is emitted as is rather than
            // normalized.
            if (normal.lengthSquared() > 1.0E-10F) {
                normal.normalize();
            }
            vertices.m_5954_(
                    position.x(), position.y(), position.z(), red, green, blue, alpha,
                    source[3], source[4], overlay, light, normal.x(), normal.y(),
                    normal.z());
        }
    }
}
