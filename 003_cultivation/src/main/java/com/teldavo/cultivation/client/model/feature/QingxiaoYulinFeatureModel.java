/*
 * Builds and draws the Qingxiao Yulin feature mesh. createBodyLayer defines a tree with two empty
 * anchors: antlers and mane locks hang under head_anchor, and the dorsal crest and tail brush hang
 * under body_anchor. The constructor takes the baked root, keeps both anchors and resets their
 * scale to 1. headParts and bodyParts return the anchors themselves, so whatever a caller sets on
 * them is what the render override draws.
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
 * 青霄羽麟形象模型：根下分 {@code head_anchor} 与 {@code body_anchor} 两个锚点。
 * 鹿角与鬃束挂 {@code head_anchor}；背嵴与尾刷挂 {@code body_anchor}。
 */
public final class QingxiaoYulinFeatureModel extends Model implements BloodlineFeatureModel {

    public static final ModelLayerLocation LAYER_LOCATION = new ModelLayerLocation(
            ResourceLocation.fromNamespaceAndPath("teldavo_cultivation", "bloodline_feature_qingxiao_yulin"),
            "main");
    public static final ResourceLocation TEXTURE = ResourceLocation
            .fromNamespaceAndPath("teldavo_cultivation", "textures/entity/feature/qingxiao_yulin.png");

    /**
     * Only these two parts are kept and drawn; the root is never rendered, so a new part must hang
     * under one of the anchors to appear.
     */
    private final ModelPart headAnchor;
    private final ModelPart bodyAnchor;

    public QingxiaoYulinFeatureModel(ModelPart root) {
        super(RenderType::m_110458_);
        // Children are looked up by name, so the root must come from a mesh with head_anchor and
        // body_anchor children, as createBodyLayer builds.
        this.headAnchor = root.m_171324_("head_anchor");
        this.bodyAnchor = root.m_171324_("body_anchor");
        // 两个锚点的缩放统一设为 1。
        uniformScale(headAnchor, 1f);
        uniformScale(bodyAnchor, 1f);
    }

    /**
     * Each anchor is created before its children, since the child builders attach to the
     * PartDefinition the anchor call returns. Every UV offset used, up to (28, 12), falls within
     * the 32 by 32 size the layer is created with.
     */
    public static LayerDefinition createBodyLayer() {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.m_171576_();
        PartDefinition headAnchor = boneHeadAnchor(root);
        boneAntlerR(headAnchor);
        boneAntlerL(headAnchor);
        boneManeLockR(headAnchor);
        boneManeLockL(headAnchor);
        PartDefinition bodyAnchor = boneBodyAnchor(root);
        boneDorsalCrest(bodyAnchor);
        boneTailBrush(bodyAnchor);
        return LayerDefinition.m_171565_(mesh, 32, 32);
    }

    /**
     * Both anchors carry no boxes and a zero pose. They serve only as shared pivots, so one
     * transform on an anchor moves its whole group.
     */
    private static PartDefinition boneHeadAnchor(PartDefinition root) {
        return root.m_171599_("head_anchor", CubeListBuilder.m_171558_(),
                PartPose.m_171423_(0f, 0f, 0f, 0f, 0f, 0f));
    }

    /**
     * Three thin boxes share the pivot (2.4, -6, -1) and differ in their rotations about X and Z,
     * in radians: 14° and -16°, then -34° and -26°, then 34° and -40°. Each segment is shorter and
     * thinner than the one before (4.6, 3, then 2.4 high).
     */
    private static PartDefinition boneAntlerR(PartDefinition headAnchor) {
        PartDefinition antlerR = headAnchor.m_171599_("antler_r", CubeListBuilder.m_171558_(),
                PartPose.m_171419_(2.4f, -6f, -1f));
        antlerR.m_171599_("antler_r_rot0", CubeListBuilder.m_171558_()
                        .m_171514_(28, 6)
                        .m_171481_(-0.35F, -4.6F, -0.55F, 1f, 4.6f, 1f),
                PartPose.m_171423_(0f, 0f, 0f, 0.244346f, 0f, -0.279253f));
        antlerR.m_171599_("antler_r_rot1", CubeListBuilder.m_171558_()
                        .m_171514_(4, 14)
                        .m_171481_(-0.35F, -3.0F, -0.55F, 0.8f, 3f, 0.8f),
                PartPose.m_171423_(0f, 0f, 0f, -0.593412f, 0f, -0.453786f));
        antlerR.m_171599_("antler_r_rot2", CubeListBuilder.m_171558_()
                        .m_171514_(8, 14)
                        .m_171481_(-0.35F, -2.4F, -0.55F, 0.7f, 2.4f, 0.7f),
                PartPose.m_171423_(0f, 0f, 0f, 0.593412f, 0f, -0.698132f));
        return antlerR;
    }

    /**
     * Mirrors antler_r: the pivot x is -2.4, and each Z rotation changes sign while the X
     * rotations stay the same.
     */
    private static PartDefinition boneAntlerL(PartDefinition headAnchor) {
        PartDefinition antlerL = headAnchor.m_171599_("antler_l", CubeListBuilder.m_171558_(),
                PartPose.m_171419_(-2.4f, -6f, -1f));
        antlerL.m_171599_("antler_l_rot0", CubeListBuilder.m_171558_()
                        .m_171514_(28, 0)
                        .m_171481_(-0.65F, -4.6F, -0.55F, 1f, 4.6f, 1f),
                PartPose.m_171423_(0f, 0f, 0f, 0.244346f, 0f, 0.279253f));
        antlerL.m_171599_("antler_l_rot1", CubeListBuilder.m_171558_()
                        .m_171514_(28, 12)
                        .m_171481_(-0.45F, -3.0F, -0.55F, 0.8f, 3f, 0.8f),
                PartPose.m_171423_(0f, 0f, 0f, -0.593412f, 0f, 0.453786f));
        antlerL.m_171599_("antler_l_rot2", CubeListBuilder.m_171558_()
                        .m_171514_(0, 14)
                        .m_171481_(-0.35F, -2.4F, -0.55F, 0.7f, 2.4f, 0.7f),
                PartPose.m_171423_(0f, 0f, 0f, 0.593412f, 0f, 0.698132f));
        return antlerL;
    }

    private static PartDefinition boneManeLockR(PartDefinition headAnchor) {
        // 与鹿角对称挂在 head_anchor 上，位于头侧后方
        PartDefinition maneLockR = headAnchor.m_171599_("mane_lock_r", CubeListBuilder.m_171558_(),
                PartPose.m_171419_(4.0F, -4.6F, 1.0F));
        // The box runs from x 0.02 to 1.12 and from y 0 to 5 relative to the pivot, tilted 8°
        // about X and -9° about Z.
        maneLockR.m_171599_("mane_lock_r_rot0", CubeListBuilder.m_171558_()
                .m_171514_(20, 0)
                .m_171481_(0.02F, 0.0f, -0.6f, 1.1F, 5f, 2.6F), PartPose.m_171423_(0f, 0f, 0f, 0.139626f, 0f, -0.15708f));
        return maneLockR;
    }

    private static PartDefinition boneManeLockL(PartDefinition headAnchor) {
        PartDefinition maneLockL = headAnchor.m_171599_("mane_lock_l", CubeListBuilder.m_171558_(),
                PartPose.m_171419_(-4.0F, -4.6F, 1.0F));
        // Mirror of the right lock: the box starts at x -1.12 and, with width 1.1, ends at -0.02,
        // matching the right box's 0.02 to 1.12; the Z tilt is +9°.
        maneLockL.m_171599_("mane_lock_l_rot0", CubeListBuilder.m_171558_()
                .m_171514_(12, 0)
                .m_171481_(-1.12F, 0.0f, -0.6f, 1.1F, 5f, 2.6F), PartPose.m_171423_(0f, 0f, 0f, 0.139626f, 0f, 0.15708f));
        return maneLockL;
    }

    private static PartDefinition boneBodyAnchor(PartDefinition root) {
        return root.m_171599_("body_anchor", CubeListBuilder.m_171558_(),
                PartPose.m_171423_(0f, 0f, 0f, 0f, 0f, 0f));
    }

    /**
     * The three boxes stack end to end in y: -0.8 to 2.6, 2.6 to 5.8, then 5.8 to 8.8. All of them
     * start at z 0.02, measured from the pivot (0, 1, 2).
     */
    private static PartDefinition boneDorsalCrest(PartDefinition bodyAnchor) {
        // 背嵴：三段方块自上而下逐级变窄
        return bodyAnchor.m_171599_("dorsal_crest", CubeListBuilder.m_171558_()
                .m_171514_(0, 8)
                .m_171481_(-0.8F, -0.8F, 0.02F, 1.6F, 3.4F, 1.8F)
                .m_171514_(16, 8)
                .m_171481_(-0.7F, 2.6F, 0.02F, 1.4F, 3.2F, 1.5F)
                .m_171514_(22, 8)
                .m_171481_(-0.6F, 5.8F, 0.02F, 1.2F, 3f, 1.2F), PartPose.m_171419_(0f, 1f, 2.0f));
    }

    /**
     * The pivot at y 10.8 sits one unit below the crest's lowest point, which ends at 1 + 8.8 =
     * 9.8 in anchor space. The first box turns 26° about X at the pivot; the second is moved (0,
     * 3.4, 1.4) from it and turned 32°.
     */
    private static PartDefinition boneTailBrush(PartDefinition bodyAnchor) {
        // 尾刷：两段
        PartDefinition tailBrush = bodyAnchor.m_171599_("tail_brush", CubeListBuilder.m_171558_(),
                PartPose.m_171419_(0f, 10.8f, 2.4f));
        tailBrush.m_171599_("tail_brush_rot0", CubeListBuilder.m_171558_()
                .m_171514_(0, 0)
                .m_171481_(-1.8F, -0.6F, -0.2F, 3.6F, 4f, 2.4F), PartPose.m_171423_(0f, 0f, 0f, 0.453786f, 0f, 0f));
        tailBrush.m_171599_("tail_brush_rot1", CubeListBuilder.m_171558_()
                .m_171514_(8, 8)
                .m_171481_(-1.1F, -0.2F, 0.0F, 2.2F, 2.8F, 1.6F), PartPose.m_171423_(0f, 3.4f, 1.4f, 0.558505f, 0f, 0f));
        return tailBrush;
    }

    @Override
    public @NotNull ModelPart headParts() {
        return headAnchor;
    }

    @Override
    public @NotNull ModelPart bodyParts() {
        return bodyAnchor;
    }

    @Override
    public @NotNull ResourceLocation texture() {
        return TEXTURE;
    }

    /**
     * Draws the head group, then the body group, with identical light, overlay and colour values.
     */
    @Override
    public void m_7695_(@NotNull PoseStack poseStack, @NotNull VertexConsumer buffer, int packedLight, int packedOverlay,
                        float red, float green, float blue, float alpha) {
        headAnchor.m_104306_(poseStack, buffer, packedLight, packedOverlay, red, green, blue, alpha);
        bodyAnchor.m_104306_(poseStack, buffer, packedLight, packedOverlay, red, green, blue, alpha);
    }

    /** 把零件 XYZ 三轴缩放统一设为同一值。 */
    private static void uniformScale(ModelPart part, float s) {
        part.f_233553_ = s;
        part.f_233554_ = s;
        part.f_233555_ = s;
    }
}
