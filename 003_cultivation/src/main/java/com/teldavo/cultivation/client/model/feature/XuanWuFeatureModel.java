/*
 * Builds and draws a decorative mesh of two whiskers under a head anchor and a multi-cube shell
 * under a body anchor, using a 64x64 texture. createBodyLayer writes the part tree. The
 * constructor takes the baked root, keeps both anchors and scales the head to 1.3 and the body to
 * 0.66. m_7695_ draws both anchors, while headParts(), bodyParts() and texture() hand the same
 * anchors and texture to callers.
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
 * 玄武 功能区尾型模型。anchor 分头/体两组:
 *   head_anchor 下挂左右触须;
 *   body_anchor 绕 x 转 -90°, 下挂龟壳。
 */
public final class XuanWuFeatureModel extends Model implements BloodlineFeatureModel {

    public static final ModelLayerLocation LAYER_LOCATION = new ModelLayerLocation(
            ResourceLocation.fromNamespaceAndPath("teldavo_cultivation", "bloodline_feature_xuan_wu"),
            "main"
    );
    public static final ResourceLocation TEXTURE = ResourceLocation.fromNamespaceAndPath(
            "teldavo_cultivation", "textures/entity/feature/xuan_wu.png"
    );

    private final ModelPart headAnchor;
    private final ModelPart bodyAnchor;

    public XuanWuFeatureModel(ModelPart bakedRoot) {
        super(RenderType::m_110458_);
        this.headAnchor = bakedRoot.m_171324_("head_anchor");
        this.bodyAnchor = bakedRoot.m_171324_("body_anchor");
        // 按部位等比缩放: 头/体 anchor 整体系数。
        uniformScale(this.headAnchor, 1.300f);
        uniformScale(this.bodyAnchor, 0.660f);
    }

    // ── 工厂: LayerDefinition 全由本类写入 ────────────────────────

    public static LayerDefinition createBodyLayer() {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.m_171576_();

        PartDefinition head = boneHeadAnchor(root);
        boneWhiskerL(head); boneWhiskerR(head);
        PartDefinition body = boneBodyAnchor(root);
        boneShell(body);
        // Every texture offset must fit this 64x64 sheet. The right whisker starts at u=60, and
        // its 1x3x1 cube spans 2 × (1 + 1) = 4 texels across, ending exactly at the edge, 64.
        return LayerDefinition.m_171565_(mesh, 64, 64);
    }

    private static PartDefinition boneHeadAnchor(PartDefinition p) {
        return p.m_171599_("head_anchor", CubeListBuilder.m_171558_(),
                PartPose.m_171423_(0f, -6.7568f, 2.1873f, 0.0f, 0.0f, 0.0f));
    }

    /**
     * Both whiskers use a 1x3x1 cube running from the pivot to y=3, so rotation swings it about
     * its root end. They mirror on x (±2) and roll (±0.279253 rad, 16°) and share a pitch of
     * -0.436332 rad (-25°).
     */
    private static PartDefinition boneWhiskerL(PartDefinition p) { // 左触须
        PartDefinition g = p.m_171599_("whisker_L", CubeListBuilder.m_171558_(), PartPose.m_171419_(-2f, 2f, -3.5f));
        g.m_171599_("whisker_L_rot0", CubeListBuilder.m_171558_().m_171514_(56, 42)
                .m_171481_(-0.5f, 0.0f, -0.5f, 1f, 3f, 1f), PartPose.m_171423_(0f, 0f, 0f, -0.436332f, 0.0f, -0.279253f));
        return g;
    }

    private static PartDefinition boneWhiskerR(PartDefinition p) { // 右触须
        PartDefinition g = p.m_171599_("whisker_R", CubeListBuilder.m_171558_(), PartPose.m_171419_(2f, 2f, -3.5f));
        g.m_171599_("whisker_R_rot0", CubeListBuilder.m_171558_().m_171514_(60, 42)
                .m_171481_(-0.5f, 0.0f, -0.5f, 1f, 3f, 1f), PartPose.m_171423_(0f, 0f, 0f, -0.436332f, 0.0f, 0.279253f));
        return g;
    }

    private static PartDefinition boneBodyAnchor(PartDefinition p) {
        return p.m_171599_("body_anchor", CubeListBuilder.m_171558_(),
                PartPose.m_171423_(0f, 5.73f, 2.66f, -1.570796f, 0.0f, 0.0f));
    }

    /**
     * All nine cubes belong to one part pivoted at the body anchor's origin, so they move as one.
     * The layers stack without gaps along -y: skirt -1..1, plate -4..-1, dome middle -6..-4, top
     * -7..-6. The side pieces sit just outside the dome middle's x range of ±4.5, and the front
     * piece spans z -8..-6, ahead of the skirt.
     */
    private static PartDefinition boneShell(PartDefinition p) { // 龟壳
        return p.m_171599_("shell", CubeListBuilder.m_171558_()
                .m_171514_(0, 0).m_171481_(-7.5f, -1.0f, -6.0f, 15f, 2f, 13f) // 裙边板(宽 x15 厚 y2 深 z13)
                .m_171514_(0, 16).m_171481_(-6.5f, -4.0f, -6.0f, 13f, 3f, 12f) // 腹/背板
                .m_171514_(36, 38).m_171481_(-3.5f, -5.0f, -8.0f, 7f, 1f, 2f)  // 前釉片
                .m_171514_(0, 32).m_171481_(-4.5f, -6.0f, -4.5f, 9f, 2f, 9f)   // 穹顶中层
                .m_171514_(36, 32).m_171481_(-2.5f, -7.0f, -2.0f, 5f, 1f, 5f)  // 穹顶顶层
                .m_171514_(54, 38).m_171481_(-6.5f, -5.0f, -3.0f, 2f, 1f, 3f)  // 左侧板举
                .m_171514_(36, 42).m_171481_(-6.5f, -5.0f, 1.0f, 2f, 1f, 3f)
                .m_171514_(46, 42).m_171481_(4.5f, -5.0f, -3.0f, 2f, 1f, 3f)   // 右侧板举
                .m_171514_(0, 44).m_171481_(4.5f, -5.0f, 1.0f, 2f, 1f, 3f),
                PartPose.m_171419_(0f, 0f, 0f));
    }

    // ── BloodlineFeatureModel ────────────────────────────────────

    @Override public @NotNull ModelPart headParts() { return headAnchor; }
    @Override public @NotNull ModelPart bodyParts() { return bodyAnchor; }
    @Override public @NotNull ResourceLocation texture() { return TEXTURE; }

    /**
     * Head first, then body, both under the caller's pose stack; order does not change placement
     * because each anchor carries its own offset.
     */
    @Override
    public void m_7695_(@NotNull PoseStack poseStack, @NotNull VertexConsumer buffer,
                        int packedLight, int packedOverlay, float red, float green, float blue, float alpha) {
        headAnchor.m_104306_(poseStack, buffer, packedLight, packedOverlay, red, green, blue, alpha);
        bodyAnchor.m_104306_(poseStack, buffer, packedLight, packedOverlay, red, green, blue, alpha);
    }

    /**
     * Same per-axis assignment as in the other feature model: it overwrites any earlier factor
     * rather than multiplying it.
     */
    private static void uniformScale(ModelPart part, float s) {
        part.f_233553_ = s;
        part.f_233554_ = s;
        part.f_233555_ = s;
    }
}
