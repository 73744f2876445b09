/*
 * Drives a QingqiuRig-based creature from a BeastAnimationSource and hands drawing to a
 * LingyuMaoyaoAuthoredMesh built over the same root part. setupAnimFrom picks a track id, works
 * out a time in ticks, and poses the rig with the clip that MaoyaoAnimations names for that track.
 * A per-entity clock map stores the last time used, so an entity that TimeStasisClientEffects
 * reports as visually frozen is posed at that stored time and does not advance.
 */
package com.teldavo.cultivation.client.model.maoyao;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.teldavo.cultivation.client.BeastRidingAnimations;
import com.teldavo.cultivation.client.TimeStasisClientEffects;
import com.teldavo.cultivation.client.model.qingqiu.QingqiuRig;
import com.teldavo.cultivation.cultivation.beast.MaoyaoAnimations;
import com.teldavo.cultivation.entity.BeastAnimationSource;

import java.util.WeakHashMap;

import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

public final class LingyuMaoyaoModel extends QingqiuRig {
	public static final ModelLayerLocation LAYER_LOCATION = new ModelLayerLocation(ResourceLocation.fromNamespaceAndPath(
			"teldavo_cultivation", "lingyu_maoyao"), "main");
	public static final ModelLayerLocation BABY_LAYER = new ModelLayerLocation(ResourceLocation.fromNamespaceAndPath(
			"teldavo_cultivation", "lingyu_maoyao_baby"), "main");
	private final LingyuMaoyaoAuthoredMesh mesh;
	/**
	 * Weak keys let an entry drop once its entity is no longer referenced elsewhere; each value is
	 * the last time used while that owner was not frozen.
	 */
	private final WeakHashMap<Entity, Float> clocks = new WeakHashMap<>();

	public LingyuMaoyaoModel(ModelPart baked) {
		this(baked, "lingyu_maoyao");
	}

	public LingyuMaoyaoModel(ModelPart baked, String assetId) {
		super(baked, assetId, assetId);
		mesh = new LingyuMaoyaoAuthoredMesh(m_142109_(), assetId);
	}

	public void setupAnimFrom(BeastAnimationSource ridingOriginal, float limb, float amount, float age, float yaw,
			float pitch) {
		BeastAnimationSource source = BeastRidingAnimations.wrap(ridingOriginal);
		Entity owner = source.animationOwner();
		int track = source.animationTrackNetworkId();
		// Track ids 0 to 3 are recomputed from the live flags: swimming gives 3, moving and
		// sprinting 2, moving 1, otherwise 0; any other id is kept as sent.
		if (track >= 0 && track <= 3) {
			if (source.animationSwimming()) track = 3;
			else track = source.animationMoving() ? (source.animationSprinting() ? 2 : 1) : 0;
		}
		// Locomotion tracks use the render age directly; other tracks count ticks since the
		// animation's start game time plus the age beyond f_19797_, clamped at zero, e.g. game
		// time 1000, start 990, age 50.4 and f_19797_ 50 give 10.4.
		float time = track <= 3 ? age
				: Math.max(0, owner.m_9236_().m_46467_() - source.animationStartGameTime() + (age - owner.f_19797_));
		// While frozen the stored time is reused, or the current time if none is stored yet, and
		// the map is not updated, so the pose holds still.
		if (TimeStasisClientEffects.isEntityVisuallyFrozen(owner)) time = clocks.getOrDefault(owner, time);
		else clocks.put(owner, time);
		pose(MaoyaoAnimations.name(track), time * source.animationSpeed(), 511);
	}

	@Override
	public void m_6973_(LivingEntity owner, float limb, float amount, float age, float yaw, float pitch) {
		// Only BeastAnimationSource entities get the track logic; any other entity falls back to
		// the rig's own setup.
		if (owner instanceof BeastAnimationSource source) {
			setupAnimFrom(source, limb, amount, age, yaw, pitch);
		} else super.m_6973_(owner, limb, amount, age, yaw, pitch);
	}

	@Override
	public void m_7695_(PoseStack stack, VertexConsumer buffer, int light, int overlay, float red, float green,
			float blue, float alpha) {
		mesh.render(stack, buffer, light, overlay, red, green, blue, alpha);
	}
}
