/*
 * Builds a posable rig from a baked part tree, loading keyframe clips from a JSON resource and,
 * for two texture ids, a separately authored mesh. Each frame, pose makes every part visible,
 * samples one clip, overlays tail motion from QingqiuTailMotion, and lastly hides tails by a bit
 * mask. Rendering then draws either the authored mesh, which reads the posed parts, or the part
 * tree itself. Bone lookups go through a cache of Optionals, which the constructor fills for every
 * bone a clip names and for the nine tail roots.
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
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.client.animation.AnimationChannel;
import net.minecraft.client.animation.AnimationDefinition;
import net.minecraft.client.animation.Keyframe;
import net.minecraft.client.animation.KeyframeAnimations;
import net.minecraft.client.model.HierarchicalModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;

import org.joml.Vector3f;

/**
 * Qingqiu rig driven by keyframe clips loaded from JSON animation resources.
 *
 * <p>Bone lookups by name are cached, so the bones referenced by the clips and the tail roots
 * resolve once.
 */
public class QingqiuRig extends HierarchicalModel<LivingEntity> {
	private final ModelPart root;
	/**
	 * Misses are stored as empty Optionals too, so a name absent from the tree is searched only
	 * once.
	 */
	private final Map<String, Optional<ModelPart>> bones = new HashMap<>();
	private final List<ModelPart> parts;
	/**
	 * Slot i holds the part named tail_0(i+1)_1, so slot 0 is tail_01_1 and slot 8 is tail_09_1; a
	 * slot is null where the tree lacks that part.
	 */
	private final ModelPart[] tailRoots = new ModelPart[9];
	private final Map<String, AnimationDefinition> clips = new HashMap<>();
	private final Vector3f scratch = new Vector3f();
	private final ResourceLocation texture;
	private final QingqiuTailMotion tailMotion;
	private final QingqiuAuthoredMesh authoredMesh;

	/**
	 * With id daughter this loads textures/entity/qingqiu/daughter.png and
	 * native_animations/qingqiu/daughter.json.
	 */
	public QingqiuRig(ModelPart baked, String id) {
		this(baked, "qingqiu/" + id, "qingqiu/" + id);
	}

	public QingqiuRig(ModelPart baked, String textureId, String animationId) {
		this.root = baked.m_171324_("root");
		this.parts = root.m_171331_().toList();
		this.texture = ResourceLocation.fromNamespaceAndPath("teldavo_cultivation",
				"textures/entity/" + textureId + ".png");
		ResourceLocation animation = ResourceLocation.fromNamespaceAndPath("teldavo_cultivation",
				"native_animations/" + animationId + ".json");
		try (InputStreamReader reader = new InputStreamReader(Minecraft.m_91087_()
				.m_91098_().m_215593_(animation).m_215507_(), StandardCharsets.UTF_8)) {
			JsonParser.parseReader(reader).getAsJsonObject()
					.entrySet().forEach(entry -> clips.put(entry.getKey(),
							parse(entry.getValue().getAsJsonObject())));
		} catch (IOException | RuntimeException error) {
			throw new IllegalStateException("Cannot load native rig " + animationId, error);
		}
		for (AnimationDefinition clip : clips.values()) {
			for (String bone : clip.f_232257_().keySet()) {
				m_233393_(bone);
			}
		}
		for (int i = 0; i < tailRoots.length; i++) {
			tailRoots[i] = m_233393_(String.format(Locale.ROOT, "tail_%02d_1", i + 1)).orElse(null);
		}
		this.tailMotion = new QingqiuTailMotion(this, animationId);
		// Only the mistress and daughter textures get an authored mesh; every other rig keeps null
		// here and renders the part tree.
		this.authoredMesh = textureId.equals("qingqiu/mistress") || textureId.equals("qingqiu/daughter")
				? new QingqiuAuthoredMesh(root, textureId) : null;
	}

	private static AnimationDefinition parse(JsonObject clip) {
		AnimationDefinition.Builder builder = AnimationDefinition.Builder
				.m_232275_(clip.get("animation_length").getAsFloat());
		if (clip.has("loop") && clip.get("loop").getAsBoolean()) {
			builder.m_232274_();
		}
		for (Map.Entry<String, JsonElement> bone : clip.getAsJsonObject("bones").entrySet()) {
			for (Map.Entry<String, JsonElement> channel : bone.getValue().getAsJsonObject()
					.entrySet()) {
				AnimationChannel.Target target = switch (channel.getKey()) {
					case "rotation" -> AnimationChannel.Targets.f_232251_;
					case "position" -> AnimationChannel.Targets.f_232250_;
					case "scale" -> AnimationChannel.Targets.f_232252_;
					// Any channel other than rotation, position or scale aborts the whole load
					// through the constructor's catch.
					default -> throw new IllegalArgumentException(channel.getKey());
				};
				ArrayList<Keyframe> keys = new ArrayList<>();
				ArrayList<Map.Entry<String, JsonElement>> entries = new ArrayList<>(channel.getValue()
						.getAsJsonObject().entrySet());
				// Keyframe times are JSON keys, so they are ordered numerically: keys 1, 0.5 and
				// 0.25 become 0.25, 0.5, 1.
				entries.sort(Comparator.comparingDouble(e -> Double.parseDouble(e.getKey())));
				for (Map.Entry<String, JsonElement> key : entries) {
					JsonArray v = key.getValue().getAsJsonArray();
					float x = v.get(0).getAsFloat();
					float y = v.get(1).getAsFloat();
					float z = v.get(2).getAsFloat();
					Vector3f value = switch (channel.getKey()) {
						case "rotation" -> KeyframeAnimations.m_253186_(x, y, z);
						case "position" ->
								KeyframeAnimations.m_253126_(x, y, z);
						default -> KeyframeAnimations.m_253004_(x, y, z);
					};
					// All keyframes share one interpolation mode; the file cannot choose another.
					keys.add(new Keyframe(Float.parseFloat(key.getKey()), value,
							AnimationChannel.Interpolations.f_232229_));
				}
				// A channel object with no keyframes adds no channel.
				if (!keys.isEmpty()) {
					builder.m_232279_(bone.getKey(),
							new AnimationChannel(target, keys.toArray(Keyframe[]::new)));
				}
			}
		}
		return builder.m_232282_();
	}

	public ResourceLocation texture() {
		return texture;
	}

	@Override
	public Optional<ModelPart> m_233393_(String name) {
		return bones.computeIfAbsent(name, boneName -> super.m_233393_(boneName));
	}

	public AnimationDefinition clip(String name) {
		// An unknown name falls back to idle; if the file has no idle clip, the result is null.
		return clips.getOrDefault(name, clips.get("idle"));
	}

	public ModelPart part(String name) {
		return m_233393_(name).orElseThrow();
	}

	/** Applies the transforms of the root and then of each named child in turn. */
	public void transformPath(PoseStack pose, String... names) {
		ModelPart at = root;
		at.m_104299_(pose);
		for (String name : names) {
			at = at.m_171324_(name);
			at.m_104299_(pose);
		}
	}

	/** Applies one clip and its tail motion overlay at one timeline instant. */
	public void pose(String name, float ticks, int mask) {
		pose(name, ticks, mask, ticks);
	}

	/**
	 * Applies one clip at {@code ticks} and the tail motion at a separate {@code motionAge}; bits of
	 * {@code mask} choose which tails are visible.
	 */
	public void pose(String name, float ticks, int mask, float motionAge) {
		for (ModelPart part : parts) {
			// Every part goes through m_233569_ and is made visible before sampling, so a tail
			// hidden by an earlier mask does not stay hidden.
			part.m_233569_();
			part.f_104207_ = true;
		}
		// Ticks are clamped at zero and scaled by 50 to milliseconds at 20 ticks per second,
		// truncating: 2.5 ticks gives 125, and -1 gives 0.
		KeyframeAnimations.m_232319_(this, clip(name), (long)(Math.max(0.0F, ticks) * 50.0F), 1.0F,
				scratch);
		tailMotion.apply(name, motionAge);
		// The mask is applied last, so it overrides whatever visibility the earlier steps left.
		// Bit i controls tailRoots[i], so mask 5 shows only tails 1 and 3.
		for (int i = 0; i < tailRoots.length; i++) {
			if (tailRoots[i] != null) {
				tailRoots[i].f_104207_ = (mask & 1 << i) != 0;
			}
		}
	}

	@Override
	public ModelPart m_142109_() {
		return root;
	}

	@Override
	public void m_6973_(LivingEntity owner, float limb, float amount, float age, float yaw,
			float pitch) {
		// A movement amount above 0.1 selects walk, otherwise idle. Age drives both the clip and
		// the tail motion, and mask 511 shows all nine tails.
		pose(amount > 0.1F ? "walk" : "idle", age, 0b1_1111_1111);
	}

	@Override
	public void m_7695_(PoseStack pose, VertexConsumer buffer, int light, int overlay, float r,
			float g, float b, float alpha) {
		// The authored mesh uses the zero scale threshold, so only terminals with a negative y
		// scale are dropped.
		if (authoredMesh != null) {
			authoredMesh.render(pose, buffer, light, overlay, r, g, b, alpha);
		} else {
			root.m_104306_(pose, buffer, light, overlay, r, g, b, alpha);
		}
	}
}
