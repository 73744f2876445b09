/*
 * Defines the 鲛人 bloodline feature as a small model with two empty anchor parts, one holding the
 * head pieces and one holding the body pieces. createBodyLayer builds the part tree and the
 * constructor picks the two anchors out of the baked root by name. BloodlineFeatureModels
 * registers LAYER_LOCATION with createBodyLayer and wraps the baked root with this constructor;
 * BloodlineFeatureLayer then renders headParts under the humanoid head and bodyParts under its
 * body, binding TEXTURE for both.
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
 * 现实兽形态: the 鲛人 feature — ear fins and cheek scales on the head, waist fins and a spine fin
 * on the body.
 */
public final class JiaoRenFeatureModel extends Model implements BloodlineFeatureModel {
    /**
     * BloodlineFeatureModels uses this location both to register createBodyLayer and to fetch the
     * baked root handed to the constructor.
     */
    public static final ModelLayerLocation LAYER_LOCATION = new ModelLayerLocation(
            ResourceLocation.fromNamespaceAndPath("teldavo_cultivation", "bloodline_feature_jiao_ren"), "main");
    public static final ResourceLocation TEXTURE = ResourceLocation.fromNamespaceAndPath(
            "teldavo_cultivation", "textures/entity/feature/jiao_ren.png");

    /**
     * Rendered by BloodlineFeatureLayer after the humanoid head's transform, so head child offsets
     * are in head space.
     */
    private final ModelPart headAnchor;
    private final ModelPart bodyAnchor;

    /**
     * The names looked up here must match the anchor names created in createBodyLayer.
     */
    public JiaoRenFeatureModel(ModelPart root) {
        super(RenderType::m_110458_);
        this.headAnchor = root.m_171324_("head_anchor");
        this.bodyAnchor = root.m_171324_("body_anchor");
        // A scale of 1.0 on all three axes keeps the anchors at their built size.
        uniformScale(headAnchor, 1.0f);
        uniformScale(bodyAnchor, 1.0f);
    }

    /**
     * Both anchors sit at the root with a zero pose, so each child's pivot is measured from the
     * humanoid part it is rendered under.
     */
    public static LayerDefinition createBodyLayer() {
        MeshDefinition meshDefinition = new MeshDefinition();
        PartDefinition partdefinition = meshDefinition.m_171576_();
        PartDefinition head_anchor = boneHeadAnchor(partdefinition);
        boneEarFinR(head_anchor);
        boneEarFinL(head_anchor);
        boneCheekScaleR(head_anchor);
        boneCheekScaleL(head_anchor);
        PartDefinition body_anchor = boneBodyAnchor(partdefinition);
        boneWaistFinR(body_anchor);
        boneWaistFinL(body_anchor);
        boneSpineFin(body_anchor);
        // Every texture offset used below must fit inside this 32 by 32 sheet.
        return LayerDefinition.m_171565_(meshDefinition, 32, 32);
    }

    private static PartDefinition boneHeadAnchor(PartDefinition parent) {
        return parent.m_171599_("head_anchor", CubeListBuilder.m_171558_(), PartPose.m_171423_(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F));
    }

    /**
     * Right ear fin: two tilted blades on one pivot.
     */
    private static PartDefinition boneEarFinR(PartDefinition head_anchor) {
        // The pivot sits 4 units out to the side and 3.2 up; the left fin mirrors it at x = -4.
        PartDefinition ear_fin_r = head_anchor.m_171599_("ear_fin_r", CubeListBuilder.m_171558_(), PartPose.m_171419_(4.0F, -3.2F, 0.0F));
        // Both blades share the pivot; the second sits 1 unit higher and tilts further, 0.593412
        // rad (about 34°) against 0.383972 rad (about 22°).
        ear_fin_r.m_171599_("ear_fin_r_rot0", CubeListBuilder.m_171558_().m_171514_(22, 6).m_171481_(0.0F, -1.2F, -0.7F, 4.2F, 2.0F, 0.7F), PartPose.m_171423_(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, -0.383972F));
        ear_fin_r.m_171599_("ear_fin_r_rot1", CubeListBuilder.m_171558_().m_171514_(24, 10).m_171481_(0.0F, -1.4F, -0.5F, 2.8F, 1.4F, 0.55F), PartPose.m_171423_(0.0F, -1.0F, 0.0F, 0.0F, 0.0F, -0.593412F));
        return ear_fin_r;
    }

    private static PartDefinition boneEarFinL(PartDefinition head_anchor) {
        PartDefinition ear_fin_l = head_anchor.m_171599_("ear_fin_l", CubeListBuilder.m_171558_(), PartPose.m_171419_(-4.0F, -3.2F, 0.0F));
        // Mirrored from the right fin: boxes extend toward negative x and both tilts change sign.
        ear_fin_l.m_171599_("ear_fin_l_rot0", CubeListBuilder.m_171558_().m_171514_(12, 6).m_171481_(-4.2F, -1.2F, -0.7F, 4.2F, 2.0F, 0.7F), PartPose.m_171423_(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.383972F));
        ear_fin_l.m_171599_("ear_fin_l_rot1", CubeListBuilder.m_171558_().m_171514_(16, 10).m_171481_(-2.8F, -1.4F, -0.5F, 2.8F, 1.4F, 0.55F), PartPose.m_171423_(0.0F, -1.0F, 0.0F, 0.0F, 0.0F, 0.593412F));
        return ear_fin_l;
    }

    /**
     * Thin scale plate on the right cheek.
     */
    private static PartDefinition boneCheekScaleR(PartDefinition head_anchor) {
        // The plate is 0.35 thick and starts 0.02 out from its pivot at x = 4.
        return head_anchor.m_171599_("cheek_scale_r",
                CubeListBuilder.m_171558_().m_171514_(22, 0).m_171481_(0.02F, -1.0F, -1.2F, 0.35F, 1.8F, 2.4F),
                PartPose.m_171419_(4.0F, -2.0F, -1.6F));
    }

    private static PartDefinition boneCheekScaleL(PartDefinition head_anchor) {
        // The box starts at -0.37 so its inner face ends at -0.37 + 0.35 = -0.02, mirroring the
        // right plate's 0.02 gap.
        return head_anchor.m_171599_("cheek_scale_l",
                CubeListBuilder.m_171558_().m_171514_(16, 0).m_171481_(-0.37F, -1.0F, -1.2F, 0.35F, 1.8F, 2.4F),
                PartPose.m_171419_(-4.0F, -2.0F, -1.6F));
    }

    private static PartDefinition boneBodyAnchor(PartDefinition parent) {
        return parent.m_171599_("body_anchor", CubeListBuilder.m_171558_(), PartPose.m_171423_(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F));
    }

    /**
     * Waist fins, one per side at the back of the waist; the tilted box sits on a child of the
     * pivot bone.
     */
    private static PartDefinition boneWaistFinR(PartDefinition body_anchor) {
        // Pivot 8.8 down the body and 2.02 back, just behind the body's back face.
        PartDefinition waist_fin_r = body_anchor.m_171599_("waist_fin_r", CubeListBuilder.m_171558_(), PartPose.m_171419_(2.2F, 8.8F, 2.02F));
        // Tilts 0.244346 rad (about 14°) about x and -0.279253 rad (about 16°) about z; the left
        // fin flips only the z tilt.
        waist_fin_r.m_171599_("waist_fin_r_rot0", CubeListBuilder.m_171558_().m_171514_(8, 0).m_171481_(-0.8F, -2.2F, 0.0F, 1.6F, 4.4F, 1.5F), PartPose.m_171423_(0.0F, 0.0F, 0.0F, 0.244346F, 0.0F, -0.279253F));
        return waist_fin_r;
    }

    private static PartDefinition boneWaistFinL(PartDefinition body_anchor) {
        PartDefinition waist_fin_l = body_anchor.m_171599_("waist_fin_l", CubeListBuilder.m_171558_(), PartPose.m_171419_(-2.2F, 8.8F, 2.02F));
        waist_fin_l.m_171599_("waist_fin_l_rot0", CubeListBuilder.m_171558_().m_171514_(0, 0).m_171481_(-0.8F, -2.2F, 0.0F, 1.6F, 4.4F, 1.5F), PartPose.m_171423_(0.0F, 0.0F, 0.0F, 0.244346F, 0.0F, 0.279253F));
        return waist_fin_l;
    }

    /**
     * The spine ridge: three stacked segments narrowing downwards along the back.
     */
    private static PartDefinition boneSpineFin(PartDefinition body_anchor) {
        // Relative to the pivot at y = 4, the segments span y -3.2 to 0, 0 to 3.2 and 3.2 to 6.2,
        // narrowing in width (1.2, 1.0, 0.8) and depth (1.6, 1.2, 0.9), so the ridge runs from y
        // 0.8 to 10.2 of the body.
        return body_anchor.m_171599_("spine_fin", CubeListBuilder.m_171558_().m_171514_(0, 6).m_171481_(-0.6F, -3.2F, 0.02F, 1.2F, 3.2F, 1.6F).m_171514_(6, 6).m_171481_(-0.5F, 0.0F, 0.02F, 1.0F, 3.2F, 1.2F).m_171514_(12, 10).m_171481_(-0.4F, 3.2F, 0.02F, 0.8F, 3.0F, 0.9F), PartPose.m_171419_(0.0F, 4.0F, 2.0F));
    }

    @Override
    @NotNull
    public ModelPart headParts() {
        return this.headAnchor;
    }

    @Override
    @NotNull
    public ModelPart bodyParts() {
        return this.bodyAnchor;
    }

    @Override
    @NotNull
    public ResourceLocation texture() {
        return TEXTURE;
    }

    /**
     * Renders both anchors in the current pose space; BloodlineFeatureLayer does not call this and
     * instead renders each anchor under its own humanoid part.
     */
    @Override
    public void m_7695_(@NotNull PoseStack poseStack, @NotNull VertexConsumer buffer, int packedLight, int packedOverlay, float red, float green, float blue, float alpha) {
        headAnchor.m_104306_(poseStack, buffer, packedLight, packedOverlay, red, green, blue, alpha);
        bodyAnchor.m_104306_(poseStack, buffer, packedLight, packedOverlay, red, green, blue, alpha);
    }

    /**
     * Sets the x, y and z scale to the same value.
     */
    private static void uniformScale(ModelPart part, float scale) {
        part.f_233553_ = scale;
        part.f_233554_ = scale;
        part.f_233555_ = scale;
    }
}
