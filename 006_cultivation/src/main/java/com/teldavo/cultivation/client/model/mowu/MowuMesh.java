/*
 * Loads an authored mesh from JSON, binding each block of vertices to a chain of named ModelParts
 * under the rig's root, and draws it with those parts' current transforms. Each entry names a path
 * from "root" down to one part and supplies quads as eight-number vertices. Rendering applies
 * every transform along the stored path and emits the transformed vertices, so the mesh follows
 * whatever pose the rig received before render.
 */
package com.teldavo.cultivation.client.model.mowu;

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

final class MowuMesh {
	static final String MESH_DIRECTORY = "authored_meshes/";
	/**
	 * path runs from the root to the bound part; each vertex row is x, y, z, u, v, then the
	 * normal's three components.
	 */
	private record BoneMesh(List<ModelPart> path, float[][] vertices) {}
	private final List<BoneMesh> meshes = new ArrayList<>();
	/**
	 * Scratch vectors reused for every vertex to avoid allocation; two renders running at once on
	 * one instance would overwrite each other's values.
	 */
	private final Vector4f position = new Vector4f();
	private final Vector3f normal = new Vector3f();

	MowuMesh(ModelPart root, String id) {
		ResourceLocation resource = ResourceLocation.fromNamespaceAndPath(
				"teldavo_cultivation", MESH_DIRECTORY + id + ".json");
		try (var reader = new InputStreamReader(Minecraft.m_91087_().m_91098_()
				.m_215593_(resource).m_215507_(), StandardCharsets.UTF_8)) {
			for (JsonElement raw : JsonParser.parseReader(reader).getAsJsonArray()) {
				JsonObject object = raw.getAsJsonObject();
				List<ModelPart> path = new ArrayList<>();
				ModelPart part = root;
				JsonArray partPath = object.getAsJsonArray("path");
				// A path must start with "root", which stands for the given root part; each later
				// name is looked up as a child of the part before it.
				if (!partPath.get(0).getAsString().equals("root")) throw new IllegalArgumentException("Missing root");
				path.add(part);
				for (int i = 1; i < partPath.size(); ++i) {
					part = part.m_171324_(partPath.get(i).getAsString());
					path.add(part);
				}
				JsonArray vertices = object.getAsJsonArray("vertices");
				// Faces are quads, so the vertex count must be a multiple of four.
				if (vertices.size() % 4 != 0) throw new IllegalArgumentException("Incomplete face");
				float[][] buffer = new float[vertices.size()][8];
				for (int i = 0; i < vertices.size(); ++i) {
					JsonArray vertex = vertices.get(i).getAsJsonArray();
					if (vertex.size() != 8) throw new IllegalArgumentException("Invalid vertex");
					for (int j = 0; j < 8; ++j) {
						buffer[i][j] = vertex.get(j).getAsFloat();
						// A single NaN or infinite value rejects the whole file.
						if (!Float.isFinite(buffer[i][j])) throw new IllegalArgumentException("Nonfinite vertex");
					}
				}
				meshes.add(new BoneMesh(List.copyOf(path), buffer));
			}
		} catch (IOException | RuntimeException error) {
			throw new IllegalStateException("Cannot load authored Maoyao mesh " + resource, error);
		}
	}

	void render(PoseStack pose, VertexConsumer buffer, int light, int overlay,
			float red, float green, float blue, float alpha) {
		// A minimum Y scale of 0 hides meshes whose last part has a negative Y scale, while
		// renderGroup passes negative infinity so no scale hides anything.
		render(pose, buffer, light, overlay, red, green, blue, alpha, 0f);
	}

	void render(PoseStack pose, VertexConsumer buffer, int light, int overlay,
			float red, float green, float blue, float alpha, float minimumTerminalYScale) {
		renderGroup(pose, buffer, light, overlay, red, green, blue, alpha, null, minimumTerminalYScale);
	}

	void renderGroup(PoseStack pose, VertexConsumer buffer, int light, int overlay,
			float red, float green, float blue, float alpha, ModelPart group) {
		renderGroup(pose, buffer, light, overlay, red, green, blue, alpha, group, Float.NEGATIVE_INFINITY);
	}

	private void renderGroup(PoseStack pose, VertexConsumer buffer, int light, int overlay,
			float red, float green, float blue, float alpha, ModelPart group, float minimumTerminalYScale) {
		mesh: for (BoneMesh mesh : meshes) {
			// With a group, only meshes whose path includes that part are drawn.
			if (group != null && !mesh.path().contains(group)) continue;
			// A mesh is skipped if any part on its chain has f_104207_ false, or if its last part
			// has f_233556_ set or a Y scale below the given minimum.
			for (ModelPart ancestor : mesh.path()) if (!ancestor.f_104207_) continue mesh;
			ModelPart terminal = mesh.path().get(mesh.path().size() - 1);
			if (terminal.f_233556_ || terminal.f_233554_ < minimumTerminalYScale) continue;
			pose.m_85836_();
			// With a group, the root's own transform at index 0 is not applied; every deeper part
			// on the path is, from the root downward.
			for (int i = group == null ? 0 : 1; i < mesh.path().size(); ++i) {
				mesh.path().get(i).m_104299_(pose);
			}
			PoseStack.Pose transform = pose.m_85850_();
			for (float[] vertex : mesh.vertices()) {
				// Positions go through the full pose matrix with w of 1; normals go through the
				// normal matrix only and are not renormalized.
				transform.m_252922_().transform(position.set(vertex[0], vertex[1], vertex[2], 1f));
				transform.m_252943_().transform(normal.set(vertex[5], vertex[6], vertex[7]));
				// UVs come from columns 3 and 4 of each row, and the same tint is used for every
				// vertex.
				buffer.m_5954_(position.x(), position.y(), position.z(), red, green, blue, alpha,
						vertex[3], vertex[4], overlay, light, normal.x(), normal.y(), normal.z());
			}
			pose.m_85849_();
		}
	}
}
