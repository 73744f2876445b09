/*
 * Builds and draws a second add-on mesh on the same plan as ShuangYaFeatureModel. A sprout and two
 * ears hang under head_anchor and a three-segment tail hangs under body_anchor, all on a 64 by 64
 * texture. The constructor keeps the two anchors from the baked root, shrinks both to 0.7, then
 * enlarges the ears so they stay large against the smaller head. headParts, bodyParts and texture
 * expose the anchors and the texture, and m_7695_ draws the head anchor and then the body anchor
 * with the caller's settings.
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
 * 血脉化身独立模型。与 {@link ShuangYaFeatureModel} 对称的独立 {@link Model} 骨架，
 * 同样用 {@code head_anchor} / {@code body_anchor} 两个锚点承载配件层。
 */
public final class TaiBeiFeatureModel extends Model implements BloodlineFeatureModel {
    /**
     * Layer key for this mesh. The constructor's four name lookups depend on a root baked from
     * createBodyLayer.
     */
    public static final ModelLayerLocation LAYER_LOCATION = new ModelLayerLocation(
            ResourceLocation.fromNamespaceAndPath("teldavo_cultivation", "bloodline_feature_tai_bei"),
            "main"
    );
    public static final ResourceLocation TEXTURE = ResourceLocation.fromNamespaceAndPath(
            "teldavo_cultivation",
            "textures/entity/feature/tai_bei.png"
    );

    private final ModelPart headAnchor;
    private final ModelPart bodyAnchor;

    /**
     * ear_l and ear_r sit inside head_anchor, so their 1.35 combines with the anchor's 0.7. The
     * ears come out at 0.7 × 1.35 = 0.945 of their built size, while the sprout stays at 0.7. The
     * ear names must match those in boneEarL and boneEarR.
     */
    public TaiBeiFeatureModel(ModelPart bakedRoot) {
        super(RenderType::m_110458_);
        this.headAnchor = bakedRoot.m_171324_("head_anchor");
        this.bodyAnchor = bakedRoot.m_171324_("body_anchor");
        uniformScale(this.headAnchor, 0.7F);
        uniformScale(this.headAnchor.m_171324_("ear_l"), 1.35F);
        uniformScale(this.headAnchor.m_171324_("ear_r"), 1.35F);
        uniformScale(this.bodyAnchor, 0.7F);
    }

    /**
     * There are no crests here; body_anchor carries only the tail chain. The chain is built base,
     * then mid, then tip, so that each segment can be attached to the one before it.
     */
    public static LayerDefinition createBodyLayer() {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.m_171576_();

        PartDefinition headAnchor = boneHeadAnchor(root);
        boneSprout(headAnchor);
        boneEarL(headAnchor);
        boneEarR(headAnchor);

        PartDefinition bodyAnchor = boneBodyAnchor(root);
        PartDefinition tailBase = boneTailBase(bodyAnchor);
        PartDefinition tailMid = boneTailMid(tailBase);
        boneTailTip(tailMid);

        return LayerDefinition.m_171565_(mesh, 64, 64);
    }

    // ===== 头部锚点 =====

    private static PartDefinition boneHeadAnchor(PartDefinition root) {
        // An empty bone with no cubes. It is the point the sprout, the ears and the 0.7 head scale
        // work around.
        return root.m_171599_("head_anchor", CubeListBuilder.m_171558_(), PartPose.m_171423_(0.0F, -5.4329F, -0.4728F, 0.0F, 0.0F, 0.0F));
    }

    private static PartDefinition boneSprout(PartDefinition anchor) {
        // Three small cubes: a thin upright stem (rot0) and two flat blades on either side (rot1
        // at x +0.83, rot2 at x −0.8). The blades' Y and Z rotations have opposite signs, so they
        // lean in opposite directions.
        PartDefinition root = anchor.m_171599_("sprout", CubeListBuilder.m_171558_(), PartPose.m_171419_(0.0F, -3.6F, -1.0F));

        root.m_171599_("sprout_rot0", CubeListBuilder.m_171558_().m_171514_(62, 0).m_171481_(-0.21F, -0.825F, -0.22F, 0.42F, 1.65F, 0.44F), PartPose.m_171423_(-0.05F, -0.7F, -0.1F, 0.0F, 0.0F, -0.226893F));
        root.m_171599_("sprout_rot1", CubeListBuilder.m_171558_().m_171514_(8, 12).m_171481_(-0.9F, -0.175F, -0.475F, 1.8F, 0.35F, 0.95F), PartPose.m_171423_(0.83F, -1.45F, -0.1F, -0.139626F, -0.261799F, -0.471239F));
        root.m_171599_("sprout_rot2", CubeListBuilder.m_171558_().m_171514_(14, 12).m_171481_(-0.825F, -0.17F, -0.425F, 1.65F, 0.34F, 0.85F), PartPose.m_171423_(-0.8F, -1.9F, -0.05F, 0.10472F, 0.296706F, 0.506145F));

        return root;
    }

    private static PartDefinition boneEarL(PartDefinition anchor) {
        // Set 3.6 toward +X, further out than ShuangYa's 2.45. All three cubes share the rotation
        // (0, −0.139626, 0.314159 rad, about −8° and 18°), so the ear tilts as one piece.
        PartDefinition root = anchor.m_171599_("ear_l", CubeListBuilder.m_171558_(), PartPose.m_171419_(3.6F, -3.3F, 0.0F));

        root.m_171599_("ear_l_rot0", CubeListBuilder.m_171558_().m_171514_(34, 10).m_171481_(-1.3F, -1.2F, -0.9F, 2.6F, 2.4F, 1.8F), PartPose.m_171423_(0.33F, -0.58F, 0.0F, 0.0F, -0.139626F, 0.314159F));
        root.m_171599_("ear_l_rot1", CubeListBuilder.m_171558_().m_171514_(54, 10).m_171481_(-0.9F, -0.55F, -0.75F, 1.8F, 1.1F, 1.5F), PartPose.m_171423_(0.5F, -1.35F, 0.06F, 0.0F, -0.139626F, 0.314159F));
        root.m_171599_("ear_l_rot2", CubeListBuilder.m_171558_().m_171514_(8, 14).m_171481_(-0.775F, -0.75F, -0.115F, 1.55F, 1.5F, 0.23F), PartPose.m_171423_(0.39F, -0.78F, -0.91F, 0.0F, -0.139626F, 0.314159F));

        return root;
    }

    private static PartDefinition boneEarR(PartDefinition anchor) {
        // Mirror of boneEarL across X: the x offsets and the Y and Z rotations are negated, and
        // the texture offsets use separate areas.
        PartDefinition root = anchor.m_171599_("ear_r", CubeListBuilder.m_171558_(), PartPose.m_171419_(-3.6F, -3.3F, 0.0F));

        root.m_171599_("ear_r_rot0", CubeListBuilder.m_171558_().m_171514_(44, 10).m_171481_(-1.3F, -1.2F, -0.9F, 2.6F, 2.4F, 1.8F), PartPose.m_171423_(-0.33F, -0.58F, 0.0F, 0.0F, 0.139626F, -0.314159F));
        root.m_171599_("ear_r_rot1", CubeListBuilder.m_171558_().m_171514_(0, 12).m_171481_(-0.9F, -0.55F, -0.75F, 1.8F, 1.1F, 1.5F), PartPose.m_171423_(-0.5F, -1.35F, 0.06F, 0.0F, 0.139626F, -0.314159F));
        root.m_171599_("ear_r_rot2", CubeListBuilder.m_171558_().m_171514_(12, 14).m_171481_(-0.775F, -0.75F, -0.115F, 1.55F, 1.5F, 0.23F), PartPose.m_171423_(-0.39F, -0.78F, -0.91F, 0.0F, 0.139626F, -0.314159F));

        return root;
    }

    // ===== 体部锚点 =====

    private static PartDefinition boneBodyAnchor(PartDefinition root) {
        // Unlike ShuangYa's body anchor, this one pitches −0.244346 rad (about −14°), and every
        // tail segment below takes on that tilt.
        return root.m_171599_("body_anchor", CubeListBuilder.m_171558_(), PartPose.m_171423_(0.0F, 8.7915F, -1.7768F, -0.244346F, 0.0F, 0.0F));
    }

    private static PartDefinition boneTailBase(PartDefinition anchor) {
        // The bone adds no rotation of its own. Its cube tilts only −0.05236 rad (about −3°), so
        // the base of the tail follows the anchor's pitch almost unchanged.
        PartDefinition root = anchor.m_171599_("tail_base", CubeListBuilder.m_171558_(), PartPose.m_171419_(0.0F, -0.6F, 6.0F));

        root.m_171599_("tail_base_rot0", CubeListBuilder.m_171558_().m_171514_(22, 0).m_171481_(-1.9F, -1.8F, -2.9F, 3.8F, 3.6F, 5.8F), PartPose.m_171423_(0.0F, 0.15F, 2.5F, -0.05236F, 0.0F, 0.0F));

        return root;
    }

    private static PartDefinition boneTailMid(PartDefinition parent) {
        // The offset of 5.0 along z is measured in tail_base's frame. The bone itself has no
        // rotation; only its cube tilts by 0.226893 rad (about 13°).
        PartDefinition root = parent.m_171599_("tail_mid", CubeListBuilder.m_171558_(), PartPose.m_171419_(0.0F, 0.2F, 5.0F));

        root.m_171599_("tail_mid_rot0", CubeListBuilder.m_171558_().m_171514_(0, 0).m_171481_(-2.4F, -2.2F, -2.95F, 4.8F, 4.4F, 5.9F), PartPose.m_171423_(0.0F, -0.7F, 2.25F, 0.226893F, 0.0F, 0.0F));

        return root;
    }

    private static PartDefinition boneTailTip(PartDefinition parent) {
        // Both cubes share a tilt of 0.349066 rad (about 20°). rot1 is smaller and sits 1.6
        // further out along z (3.4 against 1.8), which closes off the end of the tail.
        PartDefinition root = parent.m_171599_("tail_tip", CubeListBuilder.m_171558_(), PartPose.m_171419_(0.0F, -1.4F, 5.0F));

        root.m_171599_("tail_tip_rot0", CubeListBuilder.m_171558_().m_171514_(42, 0).m_171481_(-1.825F, -1.75F, -2.35F, 3.65F, 3.5F, 4.7F), PartPose.m_171423_(0.0F, -0.8F, 1.8F, 0.349066F, 0.0F, 0.0F));
        root.m_171599_("tail_tip_rot1", CubeListBuilder.m_171558_().m_171514_(22, 10).m_171481_(-1.275F, -1.35F, -1.3F, 2.55F, 2.7F, 2.6F), PartPose.m_171423_(0.0F, -1.49F, 3.4F, 0.349066F, 0.0F, 0.0F));

        return root;
    }

    @Override
    @NotNull
    public ModelPart headParts() {
        // Returns the live anchor, so changes a caller makes to it reach m_7695_. Those changes
        // sit on top of the 0.7 scale set in the constructor.
        return headAnchor;
    }

    @Override
    @NotNull
    public ModelPart bodyParts() {
        return bodyAnchor;
    }

    @Override
    @NotNull
    public ResourceLocation texture() {
        return TEXTURE;
    }

    @Override
    public void m_7695_(@NotNull PoseStack poseStack, @NotNull VertexConsumer vertexConsumer, int packedLight, int packedOverlay, float red, float green, float blue, float alpha) {
        // Draws only the two anchor subtrees, head first, and passes light, overlay and colour
        // through unchanged. Placement relies entirely on the pose stack the caller supplies.
        headAnchor.m_104306_(poseStack, vertexConsumer, packedLight, packedOverlay, red, green, blue, alpha);
        bodyAnchor.m_104306_(poseStack, vertexConsumer, packedLight, packedOverlay, red, green, blue, alpha);
    }

    /**
     * Writes one factor into all three per-axis scale fields, so the part and everything beneath
     * it keep their proportions.
     */
    private static void uniformScale(ModelPart part, float scale) {
        part.f_233553_ = scale;
        part.f_233554_ = scale;
        part.f_233555_ = scale;
    }
}
