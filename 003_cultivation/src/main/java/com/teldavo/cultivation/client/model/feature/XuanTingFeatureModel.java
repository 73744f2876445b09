/*
 * Builds and draws a decorative mesh of ears, horns and a four-segment tail, split under two
 * anchors and coloured from one texture. createBodyLayer writes the part tree into a 128x128 layer
 * definition. The constructor takes the baked root, keeps both anchors and rescales them and the
 * ear and horn groups. m_7695_ draws both anchors, while headParts(), bodyParts() and texture()
 * hand them out separately. The constructor looks parts up by the names createBodyLayer writes, so
 * the two must change together.
 */
package com.teldavo.cultivation.client.model.feature;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.model.Model;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.NotNull;

/**
 * 玄霆·吼 功能区尾型模型。anchor 分头/体两组:
 *   head_anchor 下挂双耳与双角;
 *   body_anchor 绕 x 转 -100°, 下挂 tail_1 → tail_2 → tail_3 → tail_tip 尾链。
 */
public final class XuanTingFeatureModel extends Model implements BloodlineFeatureModel {

    public static final ModelLayerLocation LAYER_LOCATION = new ModelLayerLocation(
            ResourceLocation.fromNamespaceAndPath("teldavo_cultivation", "bloodline_feature_xuan_ting"),
            "main"
    );
    public static final ResourceLocation TEXTURE = ResourceLocation.fromNamespaceAndPath(
            "teldavo_cultivation", "textures/entity/feature/xuan_ting.png"
    );

    /**
     * The two baked anchors; every other part hangs beneath one of them, so drawing or posing an
     * anchor carries its whole subtree.
     */
    private final ModelPart headAnchor;
    private final ModelPart bodyAnchor;

    public XuanTingFeatureModel(ModelPart bakedRoot) {
        super(RenderType::m_110458_);
        // These strings must match the names registered in createBodyLayer exactly, since the
        // baked tree is looked up by them.
        this.headAnchor = bakedRoot.m_171324_("head_anchor");
        this.bodyAnchor = bakedRoot.m_171324_("body_anchor");
        // 按部位等比缩放: 头/体 anchor 整体系数, 耳角再单独缩放。
        uniformScale(this.headAnchor, 0.500f);
        // Child scales compound with the anchor's. The ears end up at 0.5 × 0.740 = 0.37 of their
        // built size and the horns at 0.5 × 0.546 = 0.273. Their pivot offsets inside the head
        // shrink by 0.5 as well.
        uniformScale(headAnchor.m_171324_("ear_l"), 0.740f);
        uniformScale(headAnchor.m_171324_("ear_r"), 0.740f);
        uniformScale(headAnchor.m_171324_("horn_l"), 0.546f);
        uniformScale(headAnchor.m_171324_("horn_r"), 0.546f);
        uniformScale(this.bodyAnchor, 0.320f);
    }

    // ── 工厂: LayerDefinition 全由本类写入 ────────────────────────

    public static LayerDefinition createBodyLayer() {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.m_171576_();

        // Each parent must exist before children are added to it. The head anchor comes before the
        // ears and horns, and the tail runs body → tail_1 → tail_2 → tail_3 → tail_tip, each
        // segment attached to the one before it.
        PartDefinition head = boneHeadAnchor(root);
        boneEarL(head); boneHornL(head); boneEarR(head); boneHornR(head);
        PartDefinition body = boneBodyAnchor(root);
        PartDefinition tail1 = boneTail1(body);
        PartDefinition tail2 = boneTail2(tail1);
        PartDefinition tail3 = boneTail3(tail2);
        boneTailTip(tail3);
        // 贴图尺寸 128x128
        return LayerDefinition.m_171565_(mesh, 128, 128);
    }

    /**
     * An empty part that only places the head group; all ear and horn offsets are relative to its
     * pivot.
     */
    private static PartDefinition boneHeadAnchor(PartDefinition p) {
        return p.m_171599_("head_anchor", CubeListBuilder.m_171558_(),
                PartPose.m_171423_(0f, -4.8649f, -0.474f, 0.0f, 0.0f, 0.0f));
    }

    /**
     * An empty group at (7, -6, -1) holding two cubes with the same yaw (0.261799 rad, 15°) and
     * roll (0.418879 rad, 24°). One is a 5x7x3 block; the other is a 0.5-thick plate pivoted 1.6
     * units further toward -z.
     */
    private static PartDefinition boneEarL(PartDefinition p) { // 左耳
        PartDefinition g = p.m_171599_("ear_l", CubeListBuilder.m_171558_(), PartPose.m_171419_(7f, -6f, -1f));
        g.m_171599_("ear_l_rot0", CubeListBuilder.m_171558_().m_171514_(12, 20)
                .m_171481_(-2.5f, -3.5f, -1.5f, 5f, 7f, 3f), PartPose.m_171423_(2f, -2f, 1f, 0f, 0.261799f, 0.418879f));
        g.m_171599_("ear_l_rot1", CubeListBuilder.m_171558_().m_171514_(72, 30)
                .m_171481_(-1.5f, -2.0f, -0.25f, 3f, 4f, 0.5f), PartPose.m_171423_(2f, -2f, -0.6f, 0f, 0.261799f, 0.418879f));
        return g;
    }

    /**
     * A base block at the group pivot leads into three tapering cubes. Their pivots climb from y
     * -1 to -12 while z grows from 0 to 10.5 and pitch steepens to -1.047198 rad (-60°), giving
     * the arc toward +Z. horn_l_rot4 is a separate spur rolled 0.872665 rad (50°).
     */
    private static PartDefinition boneHornL(PartDefinition p) { // 左角: 弧向 +Z
        PartDefinition g = p.m_171599_("horn_l", CubeListBuilder.m_171558_(), PartPose.m_171419_(5f, -7f, -3f));
        g.m_171599_("horn_l_rot0", CubeListBuilder.m_171558_().m_171514_(12, 30)
                .m_171481_(-2.5f, -1.5f, -2.5f, 5f, 3f, 5f), PartPose.m_171423_(0f, -1f, 0f, 0f, 0f, 0.20944f));
        g.m_171599_("horn_l_rot1", CubeListBuilder.m_171558_().m_171514_(72, 16)
                .m_171481_(-2.0f, -4.5f, -2.0f, 4f, 9f, 4f), PartPose.m_171423_(1f, -4f, 2f, -0.453786f, 0f, 0.244346f));
        g.m_171599_("horn_l_rot2", CubeListBuilder.m_171558_().m_171514_(52, 18)
                .m_171481_(-1.5f, -4.0f, -1.5f, 3f, 8f, 3f), PartPose.m_171423_(3f, -9f, 6f, -0.802851f, 0f, 0.314159f));
        g.m_171599_("horn_l_rot3", CubeListBuilder.m_171558_().m_171514_(120, 16)
                .m_171481_(-0.95f, -3.5f, -1.0f, 1.9f, 7f, 2f), PartPose.m_171423_(4.5f, -12f, 10.5f, -1.047198f, 0f, 0.314159f));
        g.m_171599_("horn_l_rot4", CubeListBuilder.m_171558_().m_171514_(120, 26)
                .m_171481_(-1.0f, -2.5f, -1.0f, 2f, 5f, 2f), PartPose.m_171423_(4f, -7f, 2f, -0.349066f, 0f, 0.872665f));
        return g;
    }

    /**
     * Mirror of boneEarL: x positions and the y and z rotations are negated, everything else is
     * kept. Each cube reads its own texture region rather than reusing the left ear's.
     */
    private static PartDefinition boneEarR(PartDefinition p) { // 右耳: 与左耳对称
        PartDefinition g = p.m_171599_("ear_r", CubeListBuilder.m_171558_(), PartPose.m_171419_(-7f, -6f, -1f));
        g.m_171599_("ear_r_rot0", CubeListBuilder.m_171558_().m_171514_(104, 28)
                .m_171481_(-2.5f, -3.5f, -1.5f, 5f, 7f, 3f), PartPose.m_171423_(-2f, -2f, 1f, 0f, -0.261799f, -0.418879f));
        g.m_171599_("ear_r_rot1", CubeListBuilder.m_171558_().m_171514_(80, 30)
                .m_171481_(-1.5f, -2.0f, -0.25f, 3f, 4f, 0.5f), PartPose.m_171423_(-2f, -2f, -0.6f, 0f, -0.261799f, -0.418879f));
        return g;
    }

    /**
     * Mirrored the same way (x and roll negated, pitch kept); edit both horn methods together.
     */
    private static PartDefinition boneHornR(PartDefinition p) { // 右角: 左角镜像, 弧向 +Z
        PartDefinition g = p.m_171599_("horn_r", CubeListBuilder.m_171558_(), PartPose.m_171419_(-5f, -7f, -3f));
        g.m_171599_("horn_r_rot0", CubeListBuilder.m_171558_().m_171514_(32, 30)
                .m_171481_(-2.5f, -1.5f, -2.5f, 5f, 3f, 5f), PartPose.m_171423_(0f, -1f, 0f, 0f, 0f, -0.20944f));
        g.m_171599_("horn_r_rot1", CubeListBuilder.m_171558_().m_171514_(88, 16)
                .m_171481_(-2.0f, -4.5f, -2.0f, 4f, 9f, 4f), PartPose.m_171423_(-1f, -4f, 2f, -0.453786f, 0f, -0.244346f));
        g.m_171599_("horn_r_rot2", CubeListBuilder.m_171558_().m_171514_(0, 20)
                .m_171481_(-1.5f, -4.0f, -1.5f, 3f, 8f, 3f), PartPose.m_171423_(-3f, -9f, 6f, -0.802851f, 0f, -0.314159f));
        g.m_171599_("horn_r_rot3", CubeListBuilder.m_171558_().m_171514_(64, 18)
                .m_171481_(-0.95f, -3.5f, -1.0f, 1.9f, 7f, 2f), PartPose.m_171423_(-4.5f, -12f, 10.5f, -1.047198f, 0f, -0.314159f));
        g.m_171599_("horn_r_rot4", CubeListBuilder.m_171558_().m_171514_(64, 28)
                .m_171481_(-1.0f, -2.5f, -1.0f, 2f, 5f, 2f), PartPose.m_171423_(-4f, -7f, 2f, -0.349066f, 0f, -0.872665f));
        return g;
    }

    /**
     * Carries no cube; its rotation turns the whole tail chain, so all tail coordinates below are
     * in this rotated frame.
     */
    private static PartDefinition boneBodyAnchor(PartDefinition p) {
        return p.m_171599_("body_anchor", CubeListBuilder.m_171558_(),
                PartPose.m_171423_(0f, 2.6417f, 3.1962f, -1.745329f, 0.0f, 0.0f));
    }

    /**
     * Tail segment groups have no rotation of their own; pitch sits only on their leaf cubes. The
     * next segment therefore inherits just this group's translation. The tail's curve comes from
     * each segment's cube pitch rising from 8° here to 37° and 62° further on.
     */
    private static PartDefinition boneTail1(PartDefinition p) {
        PartDefinition g = p.m_171599_("tail_1", CubeListBuilder.m_171558_(), PartPose.m_171419_(0f, -1f, 20f));
        g.m_171599_("tail_1_rot0", CubeListBuilder.m_171558_().m_171514_(0, 0)
                .m_171481_(-2.5f, -2.5f, -7f, 5f, 5f, 14f), PartPose.m_171423_(0f, -1f, 6f, 0.139626f, 0.0f, 0.0f));
        g.m_171599_("tail_1_rot1", CubeListBuilder.m_171558_().m_171514_(88, 30)
                .m_171481_(-3.0f, -1.0f, -1.0f, 6f, 2f, 2f), PartPose.m_171423_(0f, -2f, 6f, 0.139626f, 0.0f, 0.0f));
        return g;
    }

    private static PartDefinition boneTail2(PartDefinition p) {
        PartDefinition g = p.m_171599_("tail_2", CubeListBuilder.m_171558_(), PartPose.m_171419_(0f, -2f, 11f));
        g.m_171599_("tail_2_rot0", CubeListBuilder.m_171558_().m_171514_(38, 0)
                .m_171481_(-2.0f, -2.0f, -6.5f, 4f, 4f, 13f), PartPose.m_171423_(0f, -4f, 4f, 0.645772f, 0.0f, 0.0f));
        g.m_171599_("tail_2_rot1", CubeListBuilder.m_171558_().m_171514_(88, 34)
                .m_171481_(-2.5f, -1.0f, -1.0f, 5f, 2f, 2f), PartPose.m_171423_(0f, -5f, 4f, 0.645772f, 0.0f, 0.0f));
        return g;
    }

    private static PartDefinition boneTail3(PartDefinition p) {
        PartDefinition g = p.m_171599_("tail_3", CubeListBuilder.m_171558_(), PartPose.m_171419_(0f, -7f, 8f));
        g.m_171599_("tail_3_rot0", CubeListBuilder.m_171558_().m_171514_(72, 0)
                .m_171481_(-1.5f, -1.5f, -6.0f, 3f, 3f, 12f), PartPose.m_171423_(0f, -5f, 2f, 1.082104f, 0.0f, 0.0f));
        g.m_171599_("tail_3_rot1", CubeListBuilder.m_171558_().m_171514_(0, 32)
                .m_171481_(-2.0f, -1.0f, -1.0f, 4f, 2f, 2f), PartPose.m_171423_(0f, -6f, 2f, 1.082104f, 0.0f, 0.0f));
        return g;
    }

    /**
     * Unlike the other tail groups, tail_tip carries a 2x6x2 cube itself, placed 6 to 12 units
     * along -y from its pivot. Beside it are a central 5x11x5 block and two 3x8x4 fins mirrored at
     * x ±2.5 with roll ±0.349066 rad (±20°).
     */
    private static PartDefinition boneTailTip(PartDefinition p) {
        PartDefinition g = p.m_171599_("tail_tip", CubeListBuilder.m_171558_().m_171514_(52, 30)
                .m_171481_(-1.0f, -12f, -1.0f, 2f, 6f, 2f), PartPose.m_171419_(0f, -9f, 4f));
        g.m_171599_("tail_tip_rot0", CubeListBuilder.m_171558_().m_171514_(102, 0)
                .m_171481_(-2.5f, -5.5f, -2.5f, 5f, 11f, 5f), PartPose.m_171423_(0f, -4f, 0f, 0.087266f, 0.0f, 0.0f));
        g.m_171599_("tail_tip_rot1", CubeListBuilder.m_171558_().m_171514_(104, 16)
                .m_171481_(-1.5f, -4.0f, -2.0f, 3f, 8f, 4f), PartPose.m_171423_(2.5f, -4f, 0f, 0.0f, 0.0f, 0.349066f));
        g.m_171599_("tail_tip_rot2", CubeListBuilder.m_171558_().m_171514_(38, 18)
                .m_171481_(-1.5f, -4.0f, -2.0f, 3f, 8f, 4f), PartPose.m_171423_(-2.5f, -4f, 0f, 0.0f, 0.0f, -0.349066f));
        return g;
    }

    // ── BloodlineFeatureModel ────────────────────────────────────

    @Override public @NotNull ModelPart headParts() { return headAnchor; }
    /**
     * Like headParts, this returns the scaled anchor instance kept by the constructor, so any pose
     * a caller sets on it also shows in m_7695_.
     */
    @Override public @NotNull ModelPart bodyParts() { return bodyAnchor; }
    @Override public @NotNull ResourceLocation texture() { return TEXTURE; }

    /**
     * Draws the head anchor, then the body anchor, with the same pose stack, light, overlay and
     * colour, so each group is placed from one shared origin by its own anchor offset.
     */
    @Override
    public void m_7695_(@NotNull PoseStack poseStack, @NotNull VertexConsumer buffer,
                        int packedLight, int packedOverlay, float red, float green, float blue, float alpha) {
        headAnchor.m_104306_(poseStack, buffer, packedLight, packedOverlay, red, green, blue, alpha);
        bodyAnchor.m_104306_(poseStack, buffer, packedLight, packedOverlay, red, green, blue, alpha);
    }

    /**
     * Writes one factor to all three per-axis scale fields; it only assigns, so a second call
     * replaces the first factor rather than multiplying it.
     */
    private static void uniformScale(ModelPart part, float s) {
        part.f_233553_ = s;
        part.f_233554_ = s;
        part.f_233555_ = s;
    }
}
