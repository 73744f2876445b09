/*
 * Defines a feature model with four empty group parts: head, body, and one arm each side. The
 * static builder fills them with small rotated boxes mirrored across the centre. The constructor
 * looks up those four children by name, so it needs a root built from createBodyLayer, and the
 * getters hand each group to the caller.
 */
package com.teldavo.cultivation.client.model.feature;

import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.resources.ResourceLocation;

public final class MowuFeatureModel implements BloodlineFeatureModel {
	public static final ModelLayerLocation LAYER_LOCATION = new ModelLayerLocation(ResourceLocation.fromNamespaceAndPath("teldavo_cultivation", "mowu_human_organs"), "main");
	private static final ResourceLocation TEXTURE = ResourceLocation.fromNamespaceAndPath("teldavo_cultivation", "textures/entity/mowu/yuanhai_jumo.png");

	private final ModelPart head;
	private final ModelPart body;
	private final ModelPart left;
	private final ModelPart right;

	public MowuFeatureModel(ModelPart root) {
		head = root.m_171324_("head");
		body = root.m_171324_("body");
		left = root.m_171324_("left");
		right = root.m_171324_("right");
	}

	@Override
	public ModelPart headParts() {
		return head;
	}

	@Override
	public ModelPart bodyParts() {
		return body;
	}

	@Override
	public ModelPart armParts(boolean leftArm) {
		return leftArm ? left : right;
	}

	@Override
	public ResourceLocation texture() {
		return TEXTURE;
	}

	/**
	 * Adds a box centred on its pivot at x, y, z, w by h by d in size, textured from u and v and
	 * rotated by rx, ry and rz. Returns the new part so children can hang off it.
	 */
	private static PartDefinition box(PartDefinition p, String n, int u, int v, float x, float y, float z, float w, float h, float d, float rx, float ry, float rz) {
		return p.m_171599_(n, CubeListBuilder.m_171558_().m_171514_(u, v).m_171481_(-w / 2, -h / 2, -d / 2, w, h, d), PartPose.m_171423_(x, y, z, rx, ry, rz));
	}

	public static LayerDefinition createBodyLayer() {
		MeshDefinition m = new MeshDefinition();
		PartDefinition root = m.m_171576_();
		PartDefinition head = root.m_171599_("head", CubeListBuilder.m_171558_(), PartPose.f_171404_);
		PartDefinition body = root.m_171599_("body", CubeListBuilder.m_171558_(), PartPose.f_171404_);
		// Each pass mirrors one side: s of 1 builds the left arm and s of -1 the right. Positions
		// and roll angles flip sign with s, and names get the sign appended, such as temple1 and
		// temple-1.
		for (int s : new int[]{-1, 1}) {
			box(head, "temple" + s, 0, 0, s * 4.1F, -5.8F, 0.0F, 2.0F, 3.5F, 4.0F, 0.0F, 0.0F, s * 0.18F);
			PartDefinition horn = box(head, "horn" + s, 20, 0, s * 4.4F, -8.5F, 0.3F, 2.2F, 4.5F, 2.3F, -0.25F, 0, s * 0.3F);
			// The tip is a child of the horn, so it follows the horn's rotation. Its z offset of 1
			// is relative to the horn pivot.
			box(horn, "tip", 40, 0, 0, -3.1F, 1, 1.2F, 3.4F, 1.3F, -0.4F, 0, -s * 0.18F);
			box(head, "jaw" + s, 60, 0, s * 4.15F, -1.7F, -2.0F, 1.4F, 2.7F, 2.1F, 0, s * 0.18F, -s * 0.28F);
			box(body, "scapula" + s, 0, 0, s * 3.8F, 2.4F, 3.1F, 3.4F, 4.2F, 2.5F, 0.12F, 0, s * 0.25F);
			box(body, "back_spike" + s, 30, 0, s * 4.5F, 1.4F, 5.0F, 1.6F, 4.5F, 1.8F, -0.85F, 0, s * 0.3F);
			box(body, "sac" + s, 180, 0, s * 2.9F, 5.2F, 3.4F, 2.3F, 2.8F, 2.2F, 0.12F, 0, s * 0.18F);
			for (int i = 0; i < 3; i++) box(body, "rib" + s + "_" + i, 60, 0, s * 3.8F, 5.5F + i * 1.8F, 1.2F, 1.5F, 1.1F, 4.8F, 0.12F, 0, s * 0.18F);
			// Arm parts sit at zero pose under the root, not under the body, so armParts can be
			// posed separately.
			PartDefinition arm = root.m_171599_(s == 1 ? "left" : "right", CubeListBuilder.m_171558_(), PartPose.f_171404_);
			box(arm, "pauldron", 0, 0, s * 0.6F, 0, 0, 5.3F, 3.2F, 5.2F, 0, 0, s * 0.12F);
			box(arm, "thorn", 30, 0, s * 2.5F, -1.7F, 1.2F, 1.6F, 3.8F, 1.7F, -0.3F, 0, s * 0.6F);
			box(arm, "forearm", 80, 0, s * 2.5F, 6.2F, 0.1F, 1.7F, 5.4F, 4.6F, 0, 0, 0);
			box(arm, "vein", 180, 0, s * 3.4F, 6.5F, -0.2F, 0.7F, 3.6F, 1.8F, 0, 0, 0);
			for (int i = 0; i < 2; i++) box(arm, "claw" + i, 40, 0, s * 2.6F, 9.8F, -1.3F + i * 2.3F, 1.0F, 3.4F, 1.1F, -0.15F, 0, -s * 0.12F);
		}
		// The spine row is built once along the centre line, stepping 2 units down per box from y
		// 1.8.
		for (int i = 0; i < 5; i++) {
			box(body, "spine" + i, 40, 0, 0.0F, 1.8F + i * 2, 3.8F, 1.8F, 1.6F, 3.2F, -0.25F, 0, 0);
		}
		// The texture size must match the 512 by 416 image referenced by TEXTURE.
		return LayerDefinition.m_171565_(m, 512, 416);
	}

}
