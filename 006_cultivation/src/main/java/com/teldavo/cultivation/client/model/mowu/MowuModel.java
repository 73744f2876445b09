/*
 * Builds the rig for one Mowu stage from a pose.json bone list, poses it by track, and renders an
 * authored mesh plus effect clips; the stage indexes MowuSpecies.IDS to choose the rig, mesh and
 * effects resources. setupAnimFrom picks a track and a time, caps clips whose f_232256_ is false,
 * and records the clip name and ticks that render uses. A pose call from anywhere else marks a
 * corpse pose, which hides the effects.
 */
package com.teldavo.cultivation.client.model.mowu;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;
import com.teldavo.cultivation.client.BeastRidingAnimations;
import com.teldavo.cultivation.client.model.qingqiu.QingqiuRig;
import com.teldavo.cultivation.cultivation.beast.MowuSpecies;
import com.teldavo.cultivation.entity.BeastAnimationSource;

import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;

public final class MowuModel extends QingqiuRig {
	private final MowuMesh mesh;
	private final int stage;
	private final MowuAuthoredEffects effects;
	private String effectClip = "idle";
	private float effectTicks;
	/**
	 * Every pose call sets this and only the end of setupAnimFrom clears it, so it is true exactly
	 * when the last pose came from elsewhere.
	 */
	private boolean corpsePose;

	public MowuModel(int stage) {
		super(bake(stage), "mowu/" + MowuSpecies.IDS[stage], "mowu/" + MowuSpecies.IDS[stage]);
		this.stage = stage;
		mesh = new MowuMesh(m_142109_(), "mowu/" + MowuSpecies.IDS[stage]);
		effects = new MowuAuthoredEffects(MowuSpecies.IDS[stage]);
	}

	/**
	 * Each bone's parent is an index into earlier bones, so parents must come first; a negative
	 * parent attaches the bone to the mesh root with 24 added to its Y.
	 */
	private static ModelPart bake(int stage) {
		ResourceLocation id = ResourceLocation.fromNamespaceAndPath(
				"teldavo_cultivation", "mowu/" + MowuSpecies.IDS[stage] + "/pose.json");
		try (var reader = new InputStreamReader(Minecraft.m_91087_().m_91098_()
				.m_215593_(id).m_215507_(), StandardCharsets.UTF_8)) {
			JsonArray bones = JsonParser.parseReader(reader).getAsJsonObject().getAsJsonArray("bones");
			MeshDefinition mesh = new MeshDefinition();
			ArrayList<PartDefinition> parts = new ArrayList<>();
			for (JsonElement raw : bones) {
				JsonObject object = raw.getAsJsonObject();
				JsonArray position = object.getAsJsonArray("position");
				JsonArray rotation = object.getAsJsonArray("rotation");
				int parent = object.get("parent").getAsInt();
				PartDefinition root = parent < 0 ? mesh.m_171576_() : parts.get(parent);
				// E.g. a root bone at (1, 3, 2) is placed at (1, 21, -2); Y and Z are negated, and
				// the rotations are converted from degrees with Y and Z negated too.
				float offset = parent < 0 ? 24f : 0f;
				parts.add(root.m_171599_(object.get("name").getAsString(),
						CubeListBuilder.m_171558_(),
						PartPose.m_171423_(position.get(0).getAsFloat(),
								-position.get(1).getAsFloat() + offset, -position.get(2).getAsFloat(),
								(float) Math.toRadians(rotation.get(0).getAsDouble()),
								(float) -Math.toRadians(rotation.get(1).getAsDouble()),
								(float) -Math.toRadians(rotation.get(2).getAsDouble()))));
			}
			// Bones hold empty cube lists; all visible geometry comes from MowuMesh.
			return LayerDefinition.m_171565_(mesh, 16, 16).m_171564_();
		} catch (IOException ex) {
			throw new IllegalStateException("Missing Mowu rig " + id, ex);
		}
	}

	public void setupAnimFrom(BeastAnimationSource ridingOriginal, float limb, float amount, float age, float yaw,
			float pitch) {
		BeastAnimationSource source = BeastRidingAnimations.wrap(ridingOriginal);
		int track = source.animationTrackNetworkId();
		// Tracks below 3 are recomputed from movement; stages 2 and 7, when m_20096_ is false, use
		// 2 while moving and 1 otherwise. Tracks 3 and above are kept.
		if (track < 3) {
			track = source.animationMoving() ? (source.animationSprinting() ? 2 : 1) : 0;
			if ((stage == 2 || stage == 7) && !source.animationOwner().m_20096_()) track = source.animationMoving() ? 2 : 1;
		}
		// Higher tracks count ticks since the animation's start game time plus the age beyond
		// f_19797_, clamped at zero.
		float time = track < 3 ? age
				: Math.max(0, source.animationOwner().m_9236_().m_46467_() - source.animationStartGameTime()
				+ (age - source.animationOwner().f_19797_));
		String name = MowuSpecies.clip(stage, track);
		float effectTime = time;
		// When f_232256_ is false the time is capped at f_232255_ times 20, e.g. 2.0 gives 40
		// ticks, so the pose stops at that point.
		if (!clip(name).f_232256_()) time = Math.min(time, clip(name).f_232255_() * 20f);
		pose(name, time, 511);
		effectClip = name;
		// A capped clip gives the effects the uncapped time; otherwise the time wraps, e.g. with
		// f_232255_ 1.5, 70 ticks become 70 % 30 = 10.
		effectTicks = clip(name).f_232256_() ? time % (clip(name).f_232255_() * 20f) : effectTime;
		// Cleared after pose, which always sets it, so effects draw for poses made here.
		corpsePose = false;
	}

	@Override
	public void m_6973_(LivingEntity entity, float limb, float amount, float age, float yaw, float pitch) {
		if (entity instanceof BeastAnimationSource source) {
			setupAnimFrom(source, limb, amount, age, yaw, pitch);
		} else pose("idle", age, 511);
	}

	@Override
	public void pose(String name, float ticks, int mask) {
		super.pose(name, ticks, mask);
		// Records the clip and ticks that render's mesh check reads, and hides effects until
		// setupAnimFrom next runs.
		corpsePose = true;
		effectClip = name;
		effectTicks = ticks;
	}

	@Override
	public void m_7695_(PoseStack pose, VertexConsumer buffer, int light, int overlay,
			float red, float green, float blue, float alpha) {
		pose.m_85836_();
		// A fixed 180 turn applies to both the mesh and the effects, and the pop after them undoes
		// it.
		pose.m_252781_(Axis.f_252436_.m_252977_(180f));
		// The mesh is hidden only for stage 0 on "death" at 40 ticks or more under setupAnimFrom;
		// a NaN tick count keeps it drawn because the comparison is negated.
		if (corpsePose || stage != 0 || !effectClip.equals("death") || !(effectTicks >= 40f)) {
			mesh.render(pose, buffer, light, overlay, red, green, blue, alpha);
		}
		// Effects draw only when setupAnimFrom made the last pose, and share the mesh's rotated
		// frame.
		if (!corpsePose) effects.render(effectClip, effectTicks, pose, light);
		pose.m_85849_();
	}
}
