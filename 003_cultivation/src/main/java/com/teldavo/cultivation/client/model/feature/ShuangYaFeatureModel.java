/*
 * Builds and draws an add-on mesh that is kept apart from any base model: two ears, three crests
 * in a row and a three-segment tail. createBodyLayer builds a mesh on a 64 by 64 texture whose
 * root holds two bones with no cubes, head_anchor and body_anchor, and every visible cube hangs
 * beneath one of them. The constructor takes the root baked from that mesh, keeps the two anchors
 * and shrinks both to 0.816. headParts and bodyParts return those same anchor objects, and m_7695_
 * draws the head anchor first and then the body anchor, using whatever pose the caller has set up.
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
 * 霜牙·血脉化身独立模型。使用独立的 {@link Model} 骨架，
 * {@code head_anchor} / {@code body_anchor} 两个锚点分别承载头部与体部的装饰骨。
 */
public final class ShuangYaFeatureModel extends Model implements BloodlineFeatureModel {
    /**
     * Layer key that pairs the mod path with the layer name "main". The constructor's lookups only
     * find their parts in a root baked from createBodyLayer's mesh.
     */
    public static final ModelLayerLocation LAYER_LOCATION = new ModelLayerLocation(
            ResourceLocation.fromNamespaceAndPath("teldavo_cultivation", "bloodline_feature_shuang_ya"),
            "main"
    );
    /**
     * One texture covers every cube, and the texture coordinates below are laid out on the 64 by
     * 64 size passed to m_171565_.
     */
    public static final ResourceLocation TEXTURE = ResourceLocation.fromNamespaceAndPath(
            "teldavo_cultivation",
            "textures/entity/feature/shuang_ya.png"
    );

    /**
     * Drawing this anchor draws every cube beneath it, so this one part stands for the whole head
     * set (ear_l and ear_r).
     */
    private final ModelPart headAnchor;
    /**
     * Holds the three crests and the whole tail chain, because tail_1 is attached here and tail_2
     * and tail_3 hang below it.
     */
    private final ModelPart bodyAnchor;

    /**
     * The strings must match the names used in boneHeadAnchor and boneBodyAnchor. Because only the
     * anchors are scaled, each subtree shrinks evenly; for example, tail_1's 7.0-deep box ends up
     * about 5.7 deep (7.0 × 0.816).
     */
    public ShuangYaFeatureModel(ModelPart bakedRoot) {
        // Gives Model the factory it uses to turn a texture location into a render type.
        super(RenderType::m_110458_);
        this.headAnchor = bakedRoot.m_171324_("head_anchor");
        this.bodyAnchor = bakedRoot.m_171324_("body_anchor");
        uniformScale(this.headAnchor, 0.816F);
        uniformScale(this.bodyAnchor, 0.816F);
    }

    /**
     * Order matters only for parentage: each tail segment needs its parent's PartDefinition, so
     * tail_1, tail_2 and tail_3 are built in turn, and every later offset is measured from the
     * segment before it.
     */
    public static LayerDefinition createBodyLayer() {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.m_171576_();

        PartDefinition headAnchor = boneHeadAnchor(root);
        boneEarL(headAnchor);
        boneEarR(headAnchor);

        PartDefinition bodyAnchor = boneBodyAnchor(root);
        boneSpineFrost1(bodyAnchor);
        boneSpineFrost2(bodyAnchor);
        boneSpineFrost3(bodyAnchor);

        PartDefinition tail1 = boneTail1(bodyAnchor);
        PartDefinition tail2 = boneTail2(tail1);
        boneTail3(tail2);

        return LayerDefinition.m_171565_(mesh, 64, 64);
    }

    // ===== 头部锚点 =====

    private static PartDefinition boneHeadAnchor(PartDefinition root) {
        // An empty bone with no cubes. Its offset is the point that the head pieces, and the 0.816
        // scale, work around.
        return root.m_171599_("head_anchor", CubeListBuilder.m_171558_(), PartPose.m_171423_(0.0F, -5.4705F, -0.808F, 0.0F, 0.0F, 0.0F));
    }

    private static PartDefinition boneEarL(PartDefinition anchor) {
        // ear_l sits 2.45 toward +X. Its three cubes share one rotation (0.139626, −0.174533,
        // 0.296706 rad, about 8°, −10° and 17°), so they lean together as one ear.
        PartDefinition root = anchor.m_171599_("ear_l", CubeListBuilder.m_171558_(), PartPose.m_171419_(2.45F, -2.5F, 0.15F));

        root.m_171599_("ear_l_rot0", CubeListBuilder.m_171558_().m_171514_(0, 20).m_171481_(-1.375F, -1.35F, -0.85F, 2.75F, 2.7F, 1.7F), PartPose.m_171423_(0.39F, -0.95F, 0.35F, 0.139626F, -0.174533F, 0.296706F));
        root.m_171599_("ear_l_rot1", CubeListBuilder.m_171558_().m_171514_(42, 22).m_171481_(-0.56F, -0.65F, -0.575F, 1.12F, 1.3F, 1.15F), PartPose.m_171423_(0.7F, -2.35F, 0.66F, 0.139626F, -0.174533F, 0.296706F));
        root.m_171599_("ear_l_rot2", CubeListBuilder.m_171558_().m_171514_(60, 22).m_171481_(-0.73F, -0.9F, -0.09F, 1.46F, 1.8F, 0.18F), PartPose.m_171423_(0.46F, -1.08F, -0.54F, 0.139626F, -0.174533F, 0.296706F));

        return root;
    }

    private static PartDefinition boneEarR(PartDefinition anchor) {
        // Mirror of boneEarL across X: the x offsets and the Y and Z rotations are negated and the
        // X rotation is kept. The texture offsets point to different areas, so each ear has its
        // own texels.
        PartDefinition root = anchor.m_171599_("ear_r", CubeListBuilder.m_171558_(), PartPose.m_171419_(-2.45F, -2.5F, 0.15F));

        root.m_171599_("ear_r_rot0", CubeListBuilder.m_171558_().m_171514_(10, 20).m_171481_(-1.375F, -1.35F, -0.85F, 2.75F, 2.7F, 1.7F), PartPose.m_171423_(-0.39F, -0.95F, 0.35F, 0.139626F, 0.174533F, -0.296706F));
        root.m_171599_("ear_r_rot1", CubeListBuilder.m_171558_().m_171514_(48, 22).m_171481_(-0.56F, -0.65F, -0.575F, 1.12F, 1.3F, 1.15F), PartPose.m_171423_(-0.7F, -2.35F, 0.66F, 0.139626F, 0.174533F, -0.296706F));
        root.m_171599_("ear_r_rot2", CubeListBuilder.m_171558_().m_171514_(60, 24).m_171481_(-0.73F, -0.9F, -0.09F, 1.46F, 1.8F, 0.18F), PartPose.m_171423_(-0.46F, -1.08F, -0.54F, 0.139626F, 0.174533F, -0.296706F));

        return root;
    }

    // ===== 体部锚点 =====

    private static PartDefinition boneBodyAnchor(PartDefinition root) {
        return root.m_171599_("body_anchor", CubeListBuilder.m_171558_(), PartPose.m_171423_(0.0F, 9.408F, -4.0568F, 0.0F, 0.0F, 0.0F));
    }

    private static PartDefinition boneSpineFrost1(PartDefinition anchor) {
        // All three spine_frost bones share z 7.5451 and an X tilt of −1.32645 rad (about −76°).
        // Their y values step by 3.4313 (−9.5686, −6.1373, −2.7059), which spaces the crests
        // evenly in a row.
        PartDefinition root = anchor.m_171599_("spine_frost_1", CubeListBuilder.m_171558_(), PartPose.m_171423_(0.0F, -9.5686F, 7.5451F, -1.32645F, 0.0F, 0.0F));

        // rot0 is the low base block, and rot1 and rot2 are taller shards that lean away from it.
        // rot2's x offset of −1.03 puts it on the −X side for this crest.
        root.m_171599_("spine_frost_1_rot0", CubeListBuilder.m_171558_().m_171514_(14, 14).m_171481_(-1.225F, -0.9F, -1.55F, 2.45F, 1.8F, 3.1F), PartPose.m_171423_(0.0F, -0.6F, 0.0F, 0.174533F, 0.0F, 0.0F));
        root.m_171599_("spine_frost_1_rot1", CubeListBuilder.m_171558_().m_171514_(50, 0).m_171481_(-0.925F, -2.9F, -0.8F, 1.85F, 5.8F, 1.6F), PartPose.m_171423_(-0.18F, -2.45F, 0.6F, -0.558505F, -0.20944F, -0.122173F));
        root.m_171599_("spine_frost_1_rot2", CubeListBuilder.m_171558_().m_171514_(20, 20).m_171481_(-0.44F, -1.7F, -0.6F, 0.88F, 3.4F, 1.2F), PartPose.m_171423_(-1.03F, -1.85F, 0.9F, -0.436332F, 0.226893F, -0.488692F));

        return root;
    }

    private static PartDefinition boneSpineFrost2(PartDefinition anchor) {
        // Same layout as spine_frost_1 but shorter: rot1 is 4.8 tall instead of 5.8. rot2 moves to
        // +1.03 with its Z rotation flipped, so the side shard swaps sides from one crest to the
        // next.
        PartDefinition root = anchor.m_171599_("spine_frost_2", CubeListBuilder.m_171558_(), PartPose.m_171423_(0.0F, -6.1373F, 7.5451F, -1.32645F, 0.0F, 0.0F));

        root.m_171599_("spine_frost_2_rot0", CubeListBuilder.m_171558_().m_171514_(44, 16).m_171481_(-1.225F, -0.9F, -1.3F, 2.45F, 1.8F, 2.6F), PartPose.m_171423_(0.0F, -0.6F, 0.0F, 0.174533F, 0.0F, 0.0F));
        root.m_171599_("spine_frost_2_rot1", CubeListBuilder.m_171558_().m_171514_(50, 8).m_171481_(-0.875F, -2.4F, -0.8F, 1.75F, 4.8F, 1.6F), PartPose.m_171423_(0.35F, -2.55F, 0.6F, -0.680678F, -0.20944F, 0.20944F));
        root.m_171599_("spine_frost_2_rot2", CubeListBuilder.m_171558_().m_171514_(54, 22).m_171481_(-0.44F, -1.4F, -0.6F, 0.88F, 2.8F, 1.2F), PartPose.m_171423_(1.03F, -1.65F, 0.9F, -0.541052F, 0.226893F, 0.488692F));

        return root;
    }

    private static PartDefinition boneSpineFrost3(PartDefinition anchor) {
        // The smallest crest: the base is 2.1 deep and the shards are 3.7 and 2.3 tall. The side
        // shard returns to −1.03, so sizes shrink step by step from crest 1 to crest 3.
        PartDefinition root = anchor.m_171599_("spine_frost_3", CubeListBuilder.m_171558_(), PartPose.m_171423_(0.0F, -2.7059F, 7.5451F, -1.32645F, 0.0F, 0.0F));

        root.m_171599_("spine_frost_3_rot0", CubeListBuilder.m_171558_().m_171514_(32, 22).m_171481_(-1.225F, -0.9F, -1.05F, 2.45F, 1.8F, 2.1F), PartPose.m_171423_(0.0F, -0.6F, 0.0F, 0.174533F, 0.0F, 0.0F));
        root.m_171599_("spine_frost_3_rot1", CubeListBuilder.m_171558_().m_171514_(26, 22).m_171481_(-0.75F, -1.85F, -0.725F, 1.5F, 3.7F, 1.45F), PartPose.m_171423_(-0.18F, -2.05F, 0.6F, -0.575959F, -0.20944F, 0.087266F));
        root.m_171599_("spine_frost_3_rot2", CubeListBuilder.m_171558_().m_171514_(0, 26).m_171481_(-0.44F, -1.15F, -0.6F, 0.88F, 2.3F, 1.2F), PartPose.m_171423_(-1.03F, -1.48F, 0.9F, -0.488692F, 0.226893F, -0.488692F));

        return root;
    }

    // ===== 尾部装饰骨链（挂在体部锚点下）=====

    private static PartDefinition boneTail1(PartDefinition anchor) {
        // Head of the tail chain. This bone's own rotation (0.244346 and −0.174533 rad, about 14°
        // pitch and −10° yaw) carries through to tail_2 and tail_3, which hang beneath it.
        PartDefinition root = anchor.m_171599_("tail_1", CubeListBuilder.m_171558_(), PartPose.m_171423_(0.0F, -0.5F, 7.3F, 0.244346F, -0.174533F, 0.0F));

        root.m_171599_("tail_1_rot0", CubeListBuilder.m_171558_().m_171514_(26, 0).m_171481_(-2.25F, -2.35F, -3.5F, 4.5F, 4.7F, 7.0F), PartPose.m_171423_(0.4F, 1.9F, 3.15F, -0.471239F, 0.0F, -0.20944F));

        return root;
    }

    private static PartDefinition boneTail2(PartDefinition parent) {
        // The offset (0, 2.8, 5.1) is measured in tail_1's rotated frame, so this segment follows
        // tail_1's angle. It adds no rotation of its own.
        PartDefinition root = parent.m_171599_("tail_2", CubeListBuilder.m_171558_(), PartPose.m_171419_(0.0F, 2.8F, 5.1F));

        root.m_171599_("tail_2_rot0", CubeListBuilder.m_171558_().m_171514_(0, 0).m_171481_(-2.7F, -2.65F, -3.45F, 5.4F, 5.3F, 6.9F), PartPose.m_171423_(2.2F, 2.15F, 1.8F, -0.628319F, 0.0F, -0.418879F));

        return root;
    }

    private static PartDefinition boneTail3(PartDefinition parent) {
        // The three cubes share x 4.6 and the same Z roll. They shrink from 3.9×4.5×4.5 to
        // 3.05×2.7×3.15 to 1.65×2.3×2.1 while y goes 1.8, 3.47, 4.63, which narrows the tail
        // toward its end.
        PartDefinition root = parent.m_171599_("tail_3", CubeListBuilder.m_171558_(), PartPose.m_171419_(0.0F, 4.0F, 3.6F));

        root.m_171599_("tail_3_rot0", CubeListBuilder.m_171558_().m_171514_(26, 12).m_171481_(-1.95F, -2.25F, -2.25F, 3.9F, 4.5F, 4.5F), PartPose.m_171423_(4.6F, 1.8F, 1.15F, -0.558505F, 0.0F, -0.453786F));
        root.m_171599_("tail_3_rot1", CubeListBuilder.m_171558_().m_171514_(0, 14).m_171481_(-1.525F, -1.35F, -1.575F, 3.05F, 2.7F, 3.15F), PartPose.m_171423_(4.6F, 3.47F, 2.24F, -0.628319F, 0.0F, -0.453786F));
        root.m_171599_("tail_3_rot2", CubeListBuilder.m_171558_().m_171514_(56, 16).m_171481_(-0.825F, -1.15F, -1.05F, 1.65F, 2.3F, 2.1F), PartPose.m_171423_(4.6F, 4.63F, 2.9F, -0.663225F, 0.0F, -0.453786F));

        return root;
    }

    /**
     * Returns the live anchor the renderer uses, not a copy, so pose or visibility changes a
     * caller makes here show up in m_7695_.
     */
    @Override
    @NotNull
    public ModelPart headParts() {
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

    /**
     * Draws only the two anchor subtrees, head first, and passes the caller's light, overlay and
     * colour through unchanged. The pose stack is used as given, so any placement onto a base
     * model must already be on it.
     */
    @Override
    public void m_7695_(@NotNull PoseStack poseStack, @NotNull VertexConsumer vertexConsumer, int packedLight, int packedOverlay, float red, float green, float blue, float alpha) {
        headAnchor.m_104306_(poseStack, vertexConsumer, packedLight, packedOverlay, red, green, blue, alpha);
        bodyAnchor.m_104306_(poseStack, vertexConsumer, packedLight, packedOverlay, red, green, blue, alpha);
    }

    /**
     * Writes one factor into all three per-axis scale fields, so the part keeps its proportions.
     * The constructor calls it only after the anchors have been looked up.
     */
    private static void uniformScale(ModelPart part, float scale) {
        part.f_233553_ = scale;
        part.f_233554_ = scale;
        part.f_233555_ = scale;
    }
}
