/*
 * Builds a dragon-feature overlay whose bones carry no cubes and whose geometry comes from an
 * authored JSON mesh, each mesh bound to a chain of bones. createLayer and the constructor walk
 * the same NAMES/PARENTS hierarchy, so the part order matches at both ends. Each frame, setup
 * picks a movement clip from attachment_clips.json, blends each owner's bone angles toward it with
 * a per-entity Blend, and then may override the angles with a timed action clip. renderGroup then
 * applies the posed bone chain for each mesh and emits its vertices directly.
 */
package com.teldavo.cultivation.client.model.feature;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.teldavo.cultivation.qinglong.QinglongActions;

import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;

import org.joml.Vector3f;
import org.joml.Vector4f;

public final class DongfangLongFeatureModel implements BloodlineFeatureModel {
	private static final String ID = "dongfang_long_human";
	private static final String[] NAMES = {"root", "player_head", "player_body", "tail_00", "tail_01", "tail_02", "tail_03", "tail_04", "tail_05", "tail_06", "tail_07", "tail_08", "tail_09", "tail_10", "tail_11", "tail_12", "tail_13", "tail_14", "tail_15", "tail_16", "tail_17", "tail_18", "tail_19", "tailfur_00", "tailfur_01", "tailfur_02", "tailfur_03"};
	/**
	 * Parent index for each entry of NAMES, with -1 for the root. Every other parent index is
	 * lower than its own, so a single forward pass always finds the parent already built.
	 */
	private static final int[] PARENTS = {-1, 0, 0, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 19, 20, 21, 22};
	/**
	 * Pivot offset of each part relative to its parent, indexed like NAMES.
	 */
	private static final float[][] OFFSETS = {{0.0F, 0.0F, 0.0F}, {0.0F, 0.0F, 0.0F}, {0.0F, 0.0F, 0.0F}, {0.0F, 12.2F, 1.8F}, {0.2536423F, 0.9960533F, 1.8541692F}, {0.7147153F, 0.9322078F, 1.7648146F}, {1.055254F, 0.8680069F, 1.6209266F}, {1.2656906F, 0.8036009F, 1.4988838F}, {1.368093F, 0.7391432F, 1.4409682F}, {1.3783743F, 0.6747905F, 1.4625806F}, {1.2913702F, 0.6107034F, 1.5664624F}, {1.0796643F, 0.5470473F, 1.7405356F}, {0.709074F, 0.483994F, 1.938392F}, {0.184952F, 0.4217228F, 2.0693822F}, {-0.4007012F, 0.360424F, 2.0503495F}, {-0.9107912F, 0.3003014F, 1.890682F}, {-1.2676269F, 0.2415789F, 1.6820112F}, {-1.4771396F, 0.1845078F, 1.5094421F}, {-1.576316F, 0.12938F, 1.4116971F}, {-1.5922136F, 0.07655F, 1.3976394F}, {-1.5303799F, 0.0264743F, 1.4668458F}, {-1.3752779F, -0.0202065F, 1.6132582F}, {-1.0983579F, -0.0624633F, 1.8122109F}, {-0.76519F, 0.0132372F, 0.7334229F}, {-0.6876389F, -0.0101032F, 0.8066292F}, {-0.5491789F, -0.0312317F, 0.9061054F}, {-0.7637246F, -0.074875F, 2.2348232F}};
	private final ModelPart[] parts = new ModelPart[NAMES.length];
	private final List<FaceMesh> meshes = new ArrayList<>();
	private final JsonObject clips = read("dragon_human/attachment_clips.json");
	/**
	 * Per-entity blend state, keyed weakly so an entry does not keep its entity alive.
	 */
	private final WeakHashMap<LivingEntity, Blend> blends = new WeakHashMap<>();
	/**
	 * Scratch vectors overwritten for every emitted vertex in renderGroup.
	 */
	private final Vector4f position = new Vector4f();
	private final Vector3f normal = new Vector3f();

	/**
	 * path lists part indices from the root to the bone that carries the mesh. Each vertex row
	 * holds eight floats: position, two texture coordinates, and normal.
	 */
	private record FaceMesh(int[] path, float[][] vertices) {
	}

	/**
	 * Angles are in degrees per part. from is the pose captured when the clip last changed, and
	 * current is the last blended pose.
	 */
	private static final class Blend {
		String clip = "";
		float changed;
		float[][] from = new float[NAMES.length][3];
		float[][] current = new float[NAMES.length][3];
	}

	/**
	 * Creates the root plus one empty part per remaining name under PARENTS[i] at OFFSETS[i]. The
	 * 512 by 128 texture size must match the authored mesh texture coordinates.
	 */
	public static LayerDefinition createLayer() {
		MeshDefinition mesh = new MeshDefinition();
		PartDefinition[] p = new PartDefinition[NAMES.length];
		p[0] = mesh.m_171576_();
		for (int i = 1; i < p.length; i++) {
			float[] v = OFFSETS[i];
			p[i] = p[PARENTS[i]].m_171599_(NAMES[i], CubeListBuilder.m_171558_(), PartPose.m_171419_(v[0], v[1], v[2]));
		}
		return LayerDefinition.m_171565_(mesh, 512, 128);
	}

	/**
	 * Resolves parts by the same parent chain used in createLayer, so the supplied root must come
	 * from that layer.
	 */
	public DongfangLongFeatureModel(ModelPart root) {
		parts[0] = root;
		Map<String, Integer> indices = new HashMap<>();
		for (int i = 0; i < parts.length; i++) {
			if (i > 0) {
				parts[i] = parts[PARENTS[i]].m_171324_(NAMES[i]);
			}
			indices.put(NAMES[i], i);
		}
		// Every name in a mesh path must appear in NAMES, because the index lookup is unboxed into
		// an int.
		for (JsonElement e : readElement("authored_meshes/dongfang_long_human.json").getAsJsonArray()) {
			JsonObject o = e.getAsJsonObject();
			JsonArray path = o.getAsJsonArray("path");
			JsonArray raw = o.getAsJsonArray("vertices");
			int[] chain = new int[path.size()];
			for (int i = 0; i < chain.length; i++) {
				chain[i] = indices.get(path.get(i).getAsString());
			}
			// Each vertex row needs at least eight numbers; extra numbers are ignored.
			float[][] vertices = new float[raw.size()][8];
			for (int i = 0; i < vertices.length; i++) {
				for (int j = 0; j < 8; j++) {
					vertices[i][j] = raw.get(i).getAsJsonArray().get(j).getAsFloat();
				}
			}
			meshes.add(new FaceMesh(chain, vertices));
		}
	}

	private static ResourceLocation location(String path) {
		return ResourceLocation.fromNamespaceAndPath("teldavo_cultivation", path);
	}

	private static JsonElement readElement(String path) {
		try (InputStreamReader r = new InputStreamReader(Minecraft.m_91087_().m_91098_().m_215593_(location(path)).m_215507_(), StandardCharsets.UTF_8)) {
			return JsonParser.parseReader(r);
		} catch (IOException e) {
			throw new IllegalStateException("Cannot read dragon human feature " + path, e);
		}
	}

	private static JsonObject read(String path) {
		return readElement(path).getAsJsonObject();
	}

	@Override
	public ModelPart headParts() {
		return parts[1];
	}

	@Override
	public ModelPart bodyParts() {
		return parts[2];
	}

	@Override
	public ResourceLocation texture() {
		return location("textures/entity/feature/dongfang_long_human.png");
	}

	/**
	 * Linearly interpolates a three-value keyframe track at time t. Keys are expected in ascending
	 * time, and the array must be non-empty. Example: keys (0, [0,0,0]) and (1, [10,0,0]) at
	 * t=0.25 give [2.5,0,0]. Before the first key, a and b are equal, so f is 0 and the first
	 * value is returned. Past the last key, the loop falls through and the last value is returned.
	 */
	private static float[] sample(JsonArray keys, float t) {
		JsonObject first = keys.get(0).getAsJsonObject();
		JsonObject last = first;
		for (JsonElement item : keys) {
			JsonObject next = item.getAsJsonObject();
			if (t <= next.get("time").getAsFloat()) {
				float a = last.get("time").getAsFloat();
				float b = next.get("time").getAsFloat();
				// The guard against b not exceeding a avoids dividing by zero on the first key or
				// on duplicate times.
				float f = b > a ? Math.max(0.0F, Math.min(1.0F, (t - a) / (b - a))) : 0.0F;
				float[] out = new float[3];
				for (int i = 0; i < 3; i++) {
					float v = last.getAsJsonArray("value").get(i).getAsFloat();
					out[i] = v + (next.getAsJsonArray("value").get(i).getAsFloat() - v) * f;
				}
				return out;
			}
			last = next;
		}
		float[] out = new float[3];
		for (int i = 0; i < 3; i++) {
			out[i] = last.getAsJsonArray("value").get(i).getAsFloat();
		}
		return out;
	}

	@Override
	public void setup(LivingEntity owner, float age) {
		float swing = owner.m_21324_(0.0F);
		double speed = owner.m_20184_().m_165924_();
		// The clip is picked in fixed priority: attack whenever the swing value is above zero,
		// then crouch, then swim, then run or walk when speed exceeds 0.015, else idle.
		String chosen = swing > 0.0F ? "attack" : owner.m_6047_() ? "crouch" : owner.m_6069_() ? "swim" : speed > 0.015 ? owner.m_20142_() ? "run" : "walk" : "idle";
		JsonObject clip = clips.getAsJsonObject(chosen);
		JsonObject tracks = clip.getAsJsonObject("bones");
		float length = clip.get("length").getAsFloat();
		// Attack maps swing progress onto the clip, so swing 0.5 on a 0.8 clip gives 0.4. Other
		// clips loop on age in ticks divided by 20, so age 50 on a 2-second clip gives 0.5.
		float time = chosen.equals("attack") ? swing * length : (age / 20.0F) % length;
		Blend state = blends.computeIfAbsent(owner, k -> new Blend());
		// An empty clip marks a fresh state, which snaps straight to the target instead of
		// blending from zeros.
		boolean first = state.clip.isEmpty();
		// On a clip change, the last blended pose becomes the start of the new blend, so switching
		// mid-blend continues smoothly.
		if (!state.clip.equals(chosen)) {
			state.clip = chosen;
			state.changed = age;
			for (int i = 0; i < parts.length; i++) {
				state.from[i] = state.current[i].clone();
			}
		}
		// The blend weight ramps from 0 to 1 over 2 ticks for attack and 4 ticks otherwise.
		float f = first ? 1.0F : Math.max(0.0F, Math.min(1.0F, (age - state.changed) / (chosen.equals("attack") ? 2.0F : 4.0F)));
		// Smoothstep easing: 1 tick into a 4-tick blend gives raw 0.25, which eases to 0.15625; 2
		// ticks gives 0.5.
		f = f * f * (3.0F - 2.0F * f);
		for (int i = 0; i < parts.length; i++) {
			// Bones without a track in the clip target zero rotation.
			float[] target = tracks.has(NAMES[i]) ? sample(tracks.getAsJsonObject(NAMES[i]).getAsJsonArray("rotation"), time) : new float[3];
			if (first) {
				state.from[i] = target.clone();
			}
			for (int j = 0; j < 3; j++) {
				state.current[i][j] = state.from[i][j] + (target[j] - state.from[i][j]) * f;
			}
			parts[i].f_104203_ = state.current[i][0] * 3.1415927F / 180.0F;
			parts[i].f_104204_ = state.current[i][1] * 3.1415927F / 180.0F;
			parts[i].f_104205_ = state.current[i][2] * 3.1415927F / 180.0F;
		}
		// Adds the fractional tick of age to the action's elapsed ticks, then converts to seconds.
		// The action clip then overwrites the movement pose at full weight.
		float seconds = (QinglongActions.elapsed(owner) + age - (float)Math.floor(age)) / 20.0F;
		switch (QinglongActions.clip(owner)) {
			case "tidal_breath" -> setupWaterBreath(seconds);
			case "ocean_vortex" -> setupOceanVortex(seconds);
			default -> {
			}
		}
	}

	public void setupWaterBreath(float seconds) {
		setupWaterBreath(seconds, 1.0F);
	}

	/**
	 * Moves each part's angles toward the water_breath clip by weight, clamped to 0 through 1.
	 * Weight 0 leaves the pose unchanged, and 0.5 lands halfway. Sample time is held within 0 to
	 * 4.8 seconds, so the clip freezes on its end pose.
	 */
	public void setupWaterBreath(float seconds, float weight) {
		weight = Math.max(0.0F, Math.min(1.0F, weight));
		JsonObject tracks = clips.getAsJsonObject("water_breath").getAsJsonObject("bones");
		for (int i = 0; i < parts.length; i++)
		{
			float[] r = tracks.has(NAMES[i]) ? sample(tracks.getAsJsonObject(NAMES[i]).getAsJsonArray("rotation"), Math.max(0.0F, Math.min(4.8F, seconds))) : new float[3];
			parts[i].f_104203_ += (r[0] * 3.1415927F / 180.0F - parts[i].f_104203_) * weight;
			parts[i].f_104204_ += (r[1] * 3.1415927F / 180.0F - parts[i].f_104204_) * weight;
			parts[i].f_104205_ += (r[2] * 3.1415927F / 180.0F - parts[i].f_104205_) * weight;
		}
	}

	public void setupOceanVortex(float seconds) {
		setupOceanVortex(seconds, 1.0F);
	}

	/**
	 * Same blend as setupWaterBreath, using the ocean_vortex clip with time held within 0 to 7
	 * seconds.
	 */
	public void setupOceanVortex(float seconds, float weight) {
		weight = Math.max(0.0F, Math.min(1.0F, weight));
		JsonObject tracks = clips.getAsJsonObject("ocean_vortex").getAsJsonObject("bones");
		for (int i = 0; i < parts.length; i++) {
			float[] r = tracks.has(NAMES[i]) ? sample(tracks.getAsJsonObject(NAMES[i]).getAsJsonArray("rotation"), Math.max(0.0F, Math.min(7.0F, seconds))) : new float[3];
			parts[i].f_104203_ += (r[0] * 3.1415927F / 180.0F - parts[i].f_104203_) * weight;
			parts[i].f_104204_ += (r[1] * 3.1415927F / 180.0F - parts[i].f_104204_) * weight;
			parts[i].f_104205_ += (r[2] * 3.1415927F / 180.0F - parts[i].f_104205_) * weight;
		}
	}

	@Override
	public void renderGroup(PoseStack pose, VertexConsumer out, int light, int overlay, boolean head) {
		renderGroup(pose, out, light, overlay, head, 1.0F, 1.0F, 1.0F, 1.0F);
	}

	@Override
	public void renderGroup(PoseStack pose, VertexConsumer out, int light, int overlay, boolean head, float r, float g, float b, float alpha) {
		// Only meshes whose second path entry is the head part (1) or the body part (2) belong to
		// the requested group.
		int anchor = head ? 1 : 2;
		for (FaceMesh mesh : meshes) {
			if (mesh.path.length < 2 || mesh.path[1] != anchor) {
				continue;
			}
			// A mesh is skipped unless every part on its chain passes the flag check, or when its
			// last part's other flag is set.
			if (!java.util.stream.IntStream.of(mesh.path).allMatch(i -> parts[i].f_104207_)) {
				continue;
			}
			ModelPart terminal = parts[mesh.path[mesh.path.length - 1]];
			if (terminal.f_233556_) {
				continue;
			}
			pose.m_85836_();
			// The root at path[0] is not applied, so the caller's pose stands in for it.
			for (int i = 1; i < mesh.path.length; i++) {
				parts[mesh.path[i]].m_104299_(pose);
			}
			PoseStack.Pose transform = pose.m_85850_();
			for (float[] v : mesh.vertices) {
				// Positions use the pose matrix with w of 1, and normals use the normal matrix.
				// The emitted vertex carries the tint, the texture coordinates from v[3] and v[4],
				// then overlay and light.
				transform.m_252922_().transform(position.set(v[0], v[1], v[2], 1.0F));
				transform.m_252943_().transform(normal.set(v[5], v[6], v[7]));
				out.m_5954_(
						position.x(), position.y(), position.z(),
						r, g, b, alpha, v[3], v[4], overlay, light,
						normal.x(), normal.y(), normal.z()
				);
			}
			// Pops the level pushed for this mesh, keeping the caller's stack balanced.
			pose.m_85849_();
		}
	}

}
