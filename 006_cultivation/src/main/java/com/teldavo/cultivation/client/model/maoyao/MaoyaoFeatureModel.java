/*
 * Draws the bloodline feature overlay in the Maoyao shape: a QingqiuRig built from the features
 * layer is posed on its idle clip, and a LingyuMaoyaoAuthoredMesh on that rig's root draws either
 * the head or the body group. renderGroup draws with whatever pose setup last applied, so setup
 * runs first for a current pose.
 */
package com.teldavo.cultivation.client.model.maoyao;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.teldavo.cultivation.client.TimeStasisClientEffects;
import com.teldavo.cultivation.client.model.feature.BloodlineFeatureModel;
import com.teldavo.cultivation.client.model.qingqiu.QingqiuRig;

import java.util.WeakHashMap;

import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;

public final class MaoyaoFeatureModel implements BloodlineFeatureModel {
	public static final ModelLayerLocation LAYER_LOCATION = new ModelLayerLocation(ResourceLocation.fromNamespaceAndPath(
			"teldavo_cultivation", "lingyu_maoyao_features"), "main");
	private final QingqiuRig rig;
	private final WeakHashMap<LivingEntity, Float> clocks = new WeakHashMap<>();
	private final LingyuMaoyaoAuthoredMesh mesh;

	public MaoyaoFeatureModel(ModelPart baked) {
		rig = new QingqiuRig(baked, "lingyu_maoyao_features", "lingyu_maoyao_features");
		mesh = new LingyuMaoyaoAuthoredMesh(rig.m_142109_(), "lingyu_maoyao_features");
	}

	@Override
	public void setup(LivingEntity owner, float age) {
		// A visually frozen owner keeps the age stored before the freeze; an owner frozen before
		// any stored age uses the current one and stores nothing.
		if (TimeStasisClientEffects.isEntityVisuallyFrozen(owner)) age = clocks.getOrDefault(owner, age);
		else clocks.put(owner, age);
		rig.pose("idle", age, 511);
	}

	@Override
	public ModelPart headParts() {
		return rig.part("player_head");
	}

	@Override
	public ModelPart bodyParts() {
		return rig.part("player_body");
	}

	@Override
	public ResourceLocation texture() {
		return rig.texture();
	}

	@Override
	public void renderGroup(PoseStack pose, VertexConsumer consumer, int light, int overlay, boolean head, float red,
			float green, float blue, float alpha) {
		// The head flag picks which named rig part is passed as the group; the mesh then draws
		// only pieces whose part chain contains that part.
		mesh.renderGroup(pose, consumer, light, overlay, red, green, blue, alpha, head ? headParts() : bodyParts());
	}
}
