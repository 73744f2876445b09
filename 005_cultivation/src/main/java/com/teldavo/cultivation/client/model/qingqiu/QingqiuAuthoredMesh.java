/*
 * Loads quad meshes from a JSON resource, each bound to a chain of model parts, and draws them
 * under the transforms of that chain. The constructor resolves every chain once against the given
 * root and checks the vertex data. Each render call then walks the stored chains, skips hidden
 * ones, and transforms each vertex through the pose built from its chain. The position and normal
 * vectors are shared scratch state, so one instance must not render on two threads at once.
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

import org.joml.Vector3f;
import org.joml.Vector4f;

/** Renders authored per-bone vertex meshes loaded from JSON resources. */
final class QingqiuAuthoredMesh {
	static final String MESH_DIRECTORY = "authored_meshes/";

	/**
	 * path runs from the root to the terminal part. Each vertex holds eight floats: position x, y,
	 * z, then two values passed straight to the buffer, then normal x, y, z.
	 */
	private record BoneMesh(List<ModelPart> path, float[][] vertices) {
	}

	private final List<BoneMesh> meshes = new ArrayList<>();
	private final Vector4f position = new Vector4f();
	private final Vector3f normal = new Vector3f();

	QingqiuAuthoredMesh(ModelPart root, String id) {
		// For the id qingqiu/mistress this reads authored_meshes/qingqiu/mistress.json.
		ResourceLocation resource = ResourceLocation.fromNamespaceAndPath("teldavo_cultivation",
				MESH_DIRECTORY + id + ".json");
		try (InputStreamReader reader = new InputStreamReader(Minecraft.m_91087_().m_91098_()
				.m_215593_(resource).m_215507_(), StandardCharsets.UTF_8)) {
			for (JsonElement element : JsonParser.parseReader(reader).getAsJsonArray()) {
				JsonObject mesh = element.getAsJsonObject();
				ArrayList<ModelPart> path = new ArrayList<>();
				ModelPart at = root;
				JsonArray names = mesh.getAsJsonArray("path");
				// The first name stands for the given root itself, and each later name is looked
				// up as a child of the part before it; an empty path array fails here with an
				// index error, which the catch below wraps.
				if (!names.get(0).getAsString().equals("root")) {
					throw new IllegalArgumentException("Missing root");
				}
				path.add(at);
				for (int i = 1; i < names.size(); i++) {
					at = at.m_171324_(names.get(i).getAsString());
					path.add(at);
				}
				JsonArray values = mesh.getAsJsonArray("vertices");
				// Vertices come in faces of four, so 12 entries make three faces and 10 are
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
						if (!Float.isFinite(vertices[i][j])) {
							throw new IllegalArgumentException("Nonfinite vertex");
						}
					}
				}
				meshes.add(new BoneMesh(List.copyOf(path), vertices));
			}
		} catch (IOException | RuntimeException error) {
			// Any failure while reading, looking up parts or validating, including a missing
			// resource, becomes one IllegalStateException that names the resource.
			throw new IllegalStateException("Cannot load authored Qingqiu mesh " + resource,
					error);
		}
	}

	void render(PoseStack pose, VertexConsumer buffer, int light, int overlay, float r, float g,
			float b, float alpha) {
		// The zero threshold skips a terminal only when its y scale is negative.
		render(pose, buffer, light, overlay, r, g, b, alpha, 0.0F);
	}

	void render(PoseStack pose, VertexConsumer buffer, int light, int overlay, float r, float g,
			float b, float alpha, float minimumTerminalYScale) {
		for (BoneMesh mesh : meshes) {
			boolean visible = true;
			for (ModelPart part : mesh.path()) {
				visible &= part.f_104207_;
			}
			// Skip hidden chains, terminals marked skip-draw, and terminals scaled below the threshold.
			if (!visible || mesh.path().get(mesh.path().size() - 1).f_233556_
					|| mesh.path().get(mesh.path().size() - 1).f_233554_ < minimumTerminalYScale) {
				continue;
			}
			pose.m_85836_();
			for (ModelPart part : mesh.path()) {
				part.m_104299_(pose);
			}
			PoseStack.Pose transform = pose.m_85850_();
			for (float[] vertex : mesh.vertices()) {
				// w is 1 so the pose translation reaches the position, while the normal goes
				// through the pose entry's 3x3 matrix, which carries no translation.
				transform.m_252922_().transform(position.set(vertex[0], vertex[1], vertex[2], 1.0F));
				transform.m_252943_().transform(normal.set(vertex[5], vertex[6], vertex[7]));
				buffer.m_5954_(position.x(), position.y(), position.z(), r, g, b, alpha, vertex[3],
						vertex[4], overlay, light, normal.x(), normal.y(), normal.z());
			}
			pose.m_85849_();
		}
	}
}
