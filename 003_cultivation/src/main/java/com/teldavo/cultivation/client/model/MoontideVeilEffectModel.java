/*
 * Builds and animates a static ring effect. createBodyLayer defines a root holding two rings of
 * staves and eight droplet parts, and the constructor reaches those parts again through the same
 * names. setupAnim poses them from a time in seconds, and m_6973_ feeds it the entity's tick age.
 * m_7695_ draws everything through root, so the scale values set on root reach every stave and
 * droplet.
 */
package com.teldavo.cultivation.client.model;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.teldavo.cultivation.entity.JiaorenDivineArts;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.model.HierarchicalModel;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;

import org.jetbrains.annotations.NotNull;

/**
 * 潮汐牢笼 — 悬浮的静水合围。
 *
 * <p>静止、没有假人模型。构图：
 * <ul>
 *   <li>{@code outer} 圈 — 16 根立柱排成一环。</li>
 *   <li>{@code inner} 圈 — 同样 16 根立柱，半径按 {@link #INNER_RATIO} 缩小。</li>
 *   <li>{@code droplet0..droplet7} — 两圈之间上下浮动的水滴。</li>
 * </ul>
 *
 * <p>动画完全由 {@link #setupAnim(float)} 程序性驱动。
 */
public final class MoontideVeilEffectModel extends HierarchicalModel<Entity> {

	public static final ModelLayerLocation LAYER_LOCATION = new ModelLayerLocation(
			ResourceLocation.fromNamespaceAndPath("teldavo_cultivation", "moontide_veil_effect"), "main");
	public static final ResourceLocation TEXTURE = ResourceLocation.fromNamespaceAndPath("teldavo_cultivation",
			"textures/entity/moontide_veil_effect.png");

	/**
	 * STAVES sets the count per ring in ring(). DROPLETS sets both the parts built in
	 * createBodyLayer and the names the constructor asks for, so the two agree only while both
	 * read this constant.
	 */
	public static final int STAVES = 16;
	public static final int DROPLETS = 8;

	/** 内圈半径相对外圈的倍率。 */
	public static final float INNER_RATIO = 0.62F;
	/** 外圈半径（模型单位）。 */
	public static final float OUTER_RADIUS_UNITS = 80.0F;
	/** 外圈立柱高度（模型单位）。 */
	public static final float VEIL_HEIGHT_UNITS = 24.0F;

	public static final int TEXTURE_WIDTH = 32;
	public static final int TEXTURE_HEIGHT = 32;

	/** 展开开始前的时长（秒），取自 {@link JiaorenDivineArts#torrentReleaseTick(boolean)}。 */
	public static final float OPEN_SECONDS = JiaorenDivineArts.torrentReleaseTick(true) / 20.0F;

	/** 整个效果的时长：{@link #OPEN_SECONDS} 加 8 秒停留。 */
	public static final float CLIP_SECONDS = OPEN_SECONDS + 8.0F;

	private final ModelPart root;
	private final ModelPart outer;
	private final ModelPart inner;
	/**
	 * Filled in index order, so entry i here is the part named "droplet" + i and gets phase i in
	 * setupAnim.
	 */
	private final List<ModelPart> droplets = new ArrayList<>();

	public MoontideVeilEffectModel(ModelPart bakedRoot) {
		this.root = bakedRoot.m_171324_("root");
		this.outer = root.m_171324_("outer");
		this.inner = root.m_171324_("inner");
		for (int i = 0; i < DROPLETS; i++) {
			droplets.add(root.m_171324_("droplet" + i));
		}
	}

	public static LayerDefinition createBodyLayer() {
		MeshDefinition meshdefinition = new MeshDefinition();
		PartDefinition partdefinition = meshdefinition.m_171576_();

		PartDefinition root = partdefinition.m_171599_("root", CubeListBuilder.m_171558_(), PartPose.m_171419_(0.0F, 0.0F, 0.0F));

		PartDefinition outer = root.m_171599_("outer", CubeListBuilder.m_171558_(), PartPose.f_171404_);
		PartDefinition inner = root.m_171599_("inner", CubeListBuilder.m_171558_(), PartPose.f_171404_);

		ring(outer, "outer_stave", OUTER_RADIUS_UNITS, VEIL_HEIGHT_UNITS);
		// The inner ring's radius is 80 × 0.62 = 49.6 units, and its staves are 24 × 0.7 = 16.8
		// units tall.
		ring(inner, "inner_stave", OUTER_RADIUS_UNITS * INNER_RATIO, VEIL_HEIGHT_UNITS * 0.7F);

		// 浮动水滴，沿圆周均匀分布在两圈之间。
		for (int i = 0; i < DROPLETS; i++) {
			double angle = i * (Math.PI * 2.0 / DROPLETS);
			// Droplets sit 45° apart (2π / 8), and 65.6 lies between 49.6 and 80 but not at their
			// midpoint of 64.8.
			float dropletRing = 65.6F; // 介于两圈之间
			root.m_171599_("droplet" + i,
					CubeListBuilder.m_171558_().m_171514_(8, 0).m_171481_(-1.0F, -1.0F, -1.0F, 2.0F, 2.0F, 2.0F),
					PartPose.m_171419_(
							(float) (Math.cos(angle) * dropletRing),
							-VEIL_HEIGHT_UNITS * 0.75F,
							(float) (Math.sin(angle) * dropletRing)));
		}

		return LayerDefinition.m_171565_(meshdefinition, TEXTURE_WIDTH, TEXTURE_HEIGHT);
	}

	/**
	 * 能量环：沿圆周均匀排列的立柱，截面 2×2，每根朝向圆心旋转。
	 */
	private static void ring(PartDefinition parent, String prefix, float radius, float height) {
		final int staves = MoontideVeilEffectModel.STAVES;
		// With 16 staves the step is 22.5°. Each box spans y from -height to 0, and its Y rotation
		// is -angle, so each stave's turn follows its place on the circle.
		double angleStep = Math.PI * 2.0 / staves;
		for (int i = 0; i < staves; i++) {
			double angle = i * angleStep;
			parent.m_171599_(prefix + i,
					CubeListBuilder.m_171558_().m_171514_(0, 0).m_171481_(-1.0F, -height, -1.0F, 2.0F, height, 2.0F),
					PartPose.m_171423_(
							(float) (Math.cos(angle) * radius), 0.0F, (float) (Math.sin(angle) * radius),
							0.0F, (float) -angle, 0.0F));
		}
	}

	@Override
	@NotNull
	public ModelPart m_142109_() {
		return this.root;
	}

	/** 将实体年龄（tick）换算为秒后驱动动画。 */
	@Override
	public void m_6973_(@NotNull Entity entity, float limbSwing, float limbSwingAmount,
			float ageInTicks, float netHeadYaw, float headPitch) {
		// Divides by 20 ticks per second, so ageInTicks 40 gives 2 s; the other pose arguments are
		// not used.
		setupAnim(ageInTicks / 20.0F);
	}

	/**
	 * 将整个效果驱动到 {@code ageSeconds}。
	 */
	public void setupAnim(float ageSeconds) {
		// Clamping holds any age past CLIP_SECONDS at the final pose, and holds negative ages at
		// 0.
		float age = Mth.m_14036_(ageSeconds, 0.0F, CLIP_SECONDS);
		float elapsed = age - OPEN_SECONDS;
		// 展开开始前隐藏整个模型。
		root.f_104207_ = elapsed >= 0.0F;
		// Returning here leaves the scales, rotations and droplet heights as they were last set;
		// they are rewritten only once elapsed reaches zero.
		if (!root.f_104207_) {
			return;
		}
		// 0.6 秒内展开，最后 1 秒内收拢。
		float open = Mth.m_14036_(elapsed / 0.6F, 0.0F, 1.0F);
		// Example: elapsed 0.3 gives open 0.5. At age CLIP_SECONDS - 0.25, fade is 0.25, and at
		// CLIP_SECONDS itself reveal is 0.
		float fade = age > CLIP_SECONDS - 1.0F ? Mth.m_14036_(CLIP_SECONDS - age, 0.0F, 1.0F) : 1.0F;
		float reveal = open * fade;
		root.f_233553_ = root.f_233555_ = reveal;
		// Y 方向缩放保留下限，避免被压扁为零。
		root.f_233554_ = Mth.m_14036_(reveal, 0.05F, 1.0F);

		// 内外圈反向差速旋转。
		outer.f_104204_ = elapsed * 0.35F;
		// At elapsed 2 s, outer is at 0.7 and inner at -1.1, so the gap between them grows by 0.9
		// each second.
		inner.f_104204_ = -elapsed * 0.55F;
		for (int i = 0; i < droplets.size(); i++) {
			ModelPart d = droplets.get(i);
			// The base height is -18 (-24 × 0.75). To it is added m_14031_ of elapsed × 2.2 + i ×
			// 0.8, scaled by 6, so each droplet's input is offset 0.8 from its neighbour's.
			d.f_104201_ = -VEIL_HEIGHT_UNITS * 0.75F
					+ Mth.m_14031_(elapsed * 2.2F + i * 0.8F) * VEIL_HEIGHT_UNITS * 0.25F;
		}
	}

	@Override
	public void m_7695_(@NotNull PoseStack poseStack, @NotNull VertexConsumer consumer, int packedLight,
			int packedOverlay, float red, float green, float blue, float alpha) {
		root.m_104306_(poseStack, consumer, packedLight, packedOverlay, red, green, blue, alpha);
	}
}
