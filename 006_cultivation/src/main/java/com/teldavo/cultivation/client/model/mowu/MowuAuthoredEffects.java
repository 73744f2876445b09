/*
 * Loads gzipped JSON effect animations for one Mowu id and draws one frame of a named clip as
 * flat-coloured polygons. The constructor reads named meshes first, then named clips whose frames
 * list pieces, each with position, size, rotation, colour, alpha and a mesh. render maps ticks to
 * a frame through the clip's fps and emits every piece with a solid white texture. A missing
 * resource leaves the clip map empty, so every render call returns without drawing.
 */
package com.teldavo.cultivation.client.model.mowu;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.zip.GZIPInputStream;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Vector3f;

public final class MowuAuthoredEffects {
	private static final ResourceLocation WHITE = ResourceLocation.fromNamespaceAndPath("teldavo_cultivation", "textures/entity/spell_solid_white.png");
	/**
	 * Vertices are xyz triples and each face lists vertex indices; render reads at most the first
	 * four indices of a face.
	 */
	private record Shape(float[][] vertices, int[][] faces) {}
	private record Piece(float[] position, float[] size, float[] rotation, float[] color, float alpha, Shape shape) {}
	/**
	 * fps is frames per second; frames[i] holds the pieces shown in frame i.
	 */
	private record Clip(float fps, Piece[][] frames) {}
	private final Map<String, Clip> clips = new HashMap<>();
	/**
	 * Unit cube centred on the origin with six quads over eight corners, used when a piece's mesh
	 * id has no match in the file.
	 */
	private static final Shape BOX = new Shape(new float[][]{{-.5f,-.5f,-.5f},{.5f,-.5f,-.5f},{.5f,.5f,-.5f},{-.5f,.5f,-.5f},{-.5f,-.5f,.5f},{.5f,-.5f,.5f},{.5f,.5f,.5f},{-.5f,.5f,.5f}},
			new int[][]{{0,3,2,1},{4,5,6,7},{0,1,5,4},{3,7,6,2},{0,4,7,3},{1,2,6,5}});

	public MowuAuthoredEffects(String id) {
		Optional<Resource> resource = Minecraft.m_91087_().m_91098_().m_213713_(ResourceLocation.fromNamespaceAndPath(
				"teldavo_cultivation", "mowu_fx/" + id + ".json.gz"));
		// With no resource no clips are loaded, and the object still renders nothing without
		// error.
		if (resource.isEmpty()) return;
		try (var reader = new InputStreamReader(new GZIPInputStream(resource.get().m_215507_()), StandardCharsets.UTF_8)) {
			JsonObject document = JsonParser.parseReader(reader).getAsJsonObject();
			Map<String, Shape> shapes = new HashMap<>();
			for (var entry : document.getAsJsonObject("meshes").entrySet()) {
				JsonObject mesh = entry.getValue().getAsJsonObject();
				JsonArray rawVertices = mesh.getAsJsonArray("vertices");
				JsonArray rawFaces = mesh.getAsJsonArray("faces");
				float[][] vertices = new float[rawVertices.size()][];
				int[][] faces = new int[rawFaces.size()][];
				for (int i = 0; i < vertices.length; ++i) vertices[i] = vec(rawVertices.get(i));
				for (int i = 0; i < faces.length; ++i) {
					JsonArray raw = rawFaces.get(i).getAsJsonArray();
					faces[i] = new int[raw.size()];
					for (int j = 0; j < raw.size(); ++j) faces[i][j] = raw.get(j).getAsInt();
				}
				shapes.put(entry.getKey(), new Shape(vertices, faces));
			}
			// Meshes are parsed before clips because pieces look them up by name.
			for (var entry : document.getAsJsonObject("clips").entrySet()) {
				JsonObject clip = entry.getValue().getAsJsonObject();
				JsonArray rawFrames = clip.getAsJsonArray("frames");
				Piece[][] frames = new Piece[rawFrames.size()][];
				for (int i = 0; i < rawFrames.size(); ++i) {
					JsonArray rawFrame = rawFrames.get(i).getAsJsonArray();
					ArrayList<Piece> pieces = new ArrayList<>();
					for (JsonElement item : rawFrame) {
						JsonObject piece = item.getAsJsonObject();
						// The mesh id comes from "mesh", then "shape", else "cube"; an id with no
						// matching mesh falls back to BOX.
						String shapeId = piece.has("mesh") ? piece.get("mesh").getAsString() : piece.has("shape") ? piece.get("shape").getAsString() : "cube";
						// rotation defaults to zero and alpha to 1; position, size and colour must
						// be present or construction fails.
						pieces.add(new Piece(vec(piece.get("position")), vec(piece.get("size")),
								piece.has("rotation") ? vec(piece.get("rotation")) : new float[3], vec(piece.get("color")),
								piece.has("alpha") ? piece.get("alpha").getAsFloat() : 1f, shapes.getOrDefault(shapeId, BOX)));
					}
					frames[i] = pieces.toArray(Piece[]::new);
				}
				clips.put(entry.getKey(), new Clip(clip.get("fps").getAsFloat(), frames));
			}
		} catch (IOException | RuntimeException ex) {
			throw new IllegalStateException("Invalid original Mowu effects " + id, ex);
		}
	}

	/**
	 * Reads the first three numbers of a JSON array; extra entries are ignored and fewer throw.
	 */
	private static float[] vec(JsonElement value) {
		JsonArray array = value.getAsJsonArray();
		return new float[]{array.get(0).getAsFloat(), array.get(1).getAsFloat(), array.get(2).getAsFloat()};
	}

	public void render(String clip, float ticks, PoseStack pose, int light) {
		Clip animation = clips.get(clip);
		if (animation == null) return;
		// Ticks become seconds at 20 per second, then a frame, e.g. 30 ticks at 12 fps gives frame
		// 18; negative times or times past the last frame draw nothing.
		int frame = (int) (ticks / 20f * animation.fps);
		if (frame < 0 || frame >= animation.frames.length) return;
		VertexConsumer buffer = Minecraft.m_91087_().m_91269_().m_110104_().m_6299_(RenderType.m_110473_(WHITE));
		pose.m_85836_();
		// Raises the origin by 1.5, then scales by 1/16 with Y and Z inverted, so piece
		// coordinates are in sixteenths of the current units.
		pose.m_85837_(0.0, 1.5, 0.0);
		pose.m_85841_(.0625f, -.0625f, -.0625f);
		// Budget of 12000 vertices per frame, each face costing four; the cost is charged before
		// drawing, so the piece that pushes it below zero is dropped whole along with all later
		// pieces.
		int primitives = 12000;
		for (Piece piece : animation.frames[frame]) {
			primitives -= piece.shape.faces.length * 4;
			if (primitives < 0) break;
			pose.m_85836_();
			pose.m_252880_(piece.position[0], piece.position[1], piece.position[2]);
			// Each piece is translated, then rotated about Z, Y and X in that order, then scaled
			// by its size.
			pose.m_252781_(Axis.f_252403_.m_252977_(piece.rotation[2]));
			pose.m_252781_(Axis.f_252436_.m_252977_(piece.rotation[1]));
			pose.m_252781_(Axis.f_252529_.m_252977_(piece.rotation[0]));
			pose.m_85841_(piece.size[0], piece.size[1], piece.size[2]);
			Matrix4f matrix = pose.m_85850_().m_252922_();
			Matrix3f normal = pose.m_85850_().m_252943_();
			for (int[] face : piece.shape.faces) {
				// Faces with fewer than three indices cannot give a normal and are skipped.
				if (face.length < 3) continue;
				float[] a = piece.shape.vertices[face[0]], b = piece.shape.vertices[face[1]], c = piece.shape.vertices[face[2]];
				// The normal is the cross product of the first two edges in local space; a
				// near-zero result is replaced by (0, 1, 0) so normalizing never divides by zero.
				Vector3f faceNormal = new Vector3f(b[0]-a[0], b[1]-a[1], b[2]-a[2]).cross(c[0]-a[0], c[1]-a[1], c[2]-a[2]);
				if (faceNormal.lengthSquared() < 1.0e-5f) faceNormal.set(0, 1, 0);
				else faceNormal.normalize();
				// Exactly four vertices go out per face: a triangle repeats its last vertex, and
				// indices past the fourth are not used.
				for (int i = 0; i < 4; ++i) {
					float[] vertex = piece.shape.vertices[face[Math.min(i, face.length - 1)]];
					// Every vertex samples the texture centre, so the visible colour comes from
					// the piece colour and alpha.
					buffer.m_252986_(matrix, vertex[0], vertex[1], vertex[2]).m_85950_(piece.color[0], piece.color[1], piece.color[2], piece.alpha)
							.m_7421_(.5f, .5f).m_86008_(OverlayTexture.f_118083_).m_85969_(light).m_252939_(normal, faceNormal.x, faceNormal.y, faceNormal.z).m_5752_();
				}
			}
			// Each push has a matching pop, per piece and for the whole clip, so the caller's pose
			// stack is left as it was.
			pose.m_85849_();
		}
		pose.m_85849_();
	}
}
