/*
 * Defines a decorative overlay model made of two separate bone groups, one attached at a head
 * anchor and one at a body anchor. The static createBodyLayer builds the bone tree on a 64×64
 * texture. Two horns hang from the head anchor. A shell, a three-segment tail and a chest ornament
 * hang from the body anchor. An instance is built from the baked form of that tree and keeps only
 * the two anchors, which it exposes with the texture through BloodlineFeatureModel; its render
 * override draws the head group and then the body group. The bone name strings written in
 * createBodyLayer and read in the constructor are the link between the two halves.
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
 * 骨骼层级（64×64 贴图）：
 *
 * <pre>
 * head_anchor → horn_r, horn_l
 * body_anchor → shell, tail_base → tail_mid → tail_tip, chest_jade
 * </pre>
 */
public final class XuanYuanFeatureModel extends Model implements BloodlineFeatureModel {
    /**
     * Both ids use the same "teldavo_cultivation" namespace. Any code that looks this layer up
     * by id must use this exact location and the layer name "main".
     */
    public static final ModelLayerLocation LAYER_LOCATION =
            new ModelLayerLocation(ResourceLocation.fromNamespaceAndPath(
                    "teldavo_cultivation", "bloodline_feature_xuan_yuan"), "main");

    /**
     * Texture shared by every instance; its image has to agree with the 64×64 size given in
     * createBodyLayer.
     */
    public static final ResourceLocation TEXTURE =
            ResourceLocation.fromNamespaceAndPath("teldavo_cultivation", "textures/entity/feature/xuan_yuan.png");

    /**
     * Root of the head group: horn_r, horn_l and all their sub-pieces inherit its transform, so
     * changing this one part moves both horns together.
     */
    private final ModelPart headAnchor;
    /**
     * Root of the body group: shell, the tail chain and chest_jade all inherit its transform.
     */
    private final ModelPart bodyAnchor;

    /**
     * Expects the baked root of the tree defined by createBodyLayer; the two strings looked up
     * below must stay identical to the names given in boneHeadAnchor and boneBodyAnchor.
     */
    public XuanYuanFeatureModel(ModelPart bakedRoot) {
        // The render-type factory reaches Model's constructor as a method reference rather than a
        // fixed RenderType.
        super(RenderType::m_110458_);
        this.headAnchor = bakedRoot.m_171324_("head_anchor");
        this.bodyAnchor = bakedRoot.m_171324_("body_anchor");
        // Both anchors receive the same value through uniformScale, so the head and body groups
        // start out with matching values in those three fields.
        uniformScale(headAnchor, 1f);
        uniformScale(bodyAnchor, 1f);
    }

    /**
     * Builds parents before children: each helper returns the PartDefinition that later parts
     * attach to. That is why tailBase and tailMid are kept in locals while the results for the
     * horns, the shell and the jade are not needed.
     */
    public static LayerDefinition createBodyLayer() {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.m_171576_();

        // horn_r and horn_l are both added under headA, so they are siblings whose shapes differ
        // only by the mirrored values inside their helpers.
        PartDefinition headA = boneHeadAnchor(root);
        boneHornR(headA);
        boneHornL(headA);

        PartDefinition bodyA = boneBodyAnchor(root);
        boneShell(bodyA);
        // The tail is a chain: tail_mid is added under tail_base and tail_tip under tail_mid, so a
        // change to an earlier segment's pose carries through to every later one.
        PartDefinition tailBase = boneTailBase(bodyA);
        PartDefinition tailMid = boneTailMid(tailBase);
        boneTailTip(tailMid);
        boneChestJade(bodyA);

        // The two 64s must match the pixel size of the TEXTURE image.
        return LayerDefinition.m_171565_(mesh, 64, 64);
    }

    /**
     * Adds no cubes and has an all-zero pose; the part exists only as a common parent, so both
     * horns can be transformed as one unit.
     */
    private static PartDefinition boneHeadAnchor(PartDefinition root) {
        PartDefinition anchor = root.m_171599_(
                "head_anchor",
                CubeListBuilder.m_171558_(),
                PartPose.m_171423_(0f, 0f, 0f, 0f, 0f, 0f));

        return anchor;
    }

    /**
     * Right horn: a two-cube base placed at (3.1, -6.4, 0.8) from the head anchor, plus four
     * angled children whose positions are measured from that base, not from the anchor.
     */
    private static PartDefinition boneHornR(PartDefinition parent) {
        PartDefinition horn = parent.m_171599_(
                "horn_r",
                CubeListBuilder.m_171558_()
                        .m_171514_(26, 20)
                        .m_171481_(-1.0f, -1.2f, -1.0f, 2.0f, 1.3f, 2.0f)
                        .m_171514_(34, 22)
                        .m_171481_(-0.86f, -1.45f, -0.8f, 1.72f, 0.65f, 1.6f),
                PartPose.m_171419_(3.1f, -6.4f, 0.8f));

        // Each child uses a six-value pose. The first three values place it relative to the horn
        // base. Of the last three, the middle one is zero in every horn piece.
        horn.m_171599_(
                "horn_r_rot2",
                CubeListBuilder.m_171558_()
                        .m_171514_(30, 14)
                        .m_171481_(-0.7f, -2.85f, -0.7f, 1.4f, 2.85f, 1.4f),
                PartPose.m_171423_(0f, -1.25f, 0.02f, -0.244346f, 0f, 0.279253f));

        horn.m_171599_(
                "horn_r_rot3",
                CubeListBuilder.m_171558_()
                        .m_171514_(54, 22)
                        .m_171481_(-0.5f, -1.8f, -0.5f, 1.0f, 1.8f, 1.05f),
                PartPose.m_171423_(0.7f, -3.75f, 0.45f, -0.471239f, 0f, 0.174533f));

        horn.m_171599_(
                "horn_r_rot4",
                CubeListBuilder.m_171558_()
                        .m_171514_(16, 28)
                        .m_171481_(-0.32f, -1.1f, -0.35f, 0.64f, 1.1f, 0.7f),
                PartPose.m_171423_(1.0f, -5.22f, 1.05f, -0.645772f, 0f, 0.174533f));

        horn.m_171599_(
                "horn_r_rot5",
                CubeListBuilder.m_171558_()
                        .m_171514_(60, 22)
                        .m_171481_(-0.4f, -1.65f, -0.4f, 0.8f, 1.65f, 0.8f),
                PartPose.m_171423_(0.15f, -2.05f, 0.85f, -0.907571f, 0f, 0.593412f));

        return horn;
    }

    /**
     * Mirrors boneHornR: each x position and each sixth pose value flips sign (3.1 becomes -3.1,
     * 0.279253 becomes -0.279253), while y, z, the fourth value and the cube sizes stay equal.
     * Only the texture offsets differ, so each horn reads its own area of the sheet.
     */
    private static PartDefinition boneHornL(PartDefinition parent) {
        PartDefinition horn = parent.m_171599_(
                "horn_l",
                CubeListBuilder.m_171558_()
                        .m_171514_(10, 20)
                        .m_171481_(-1.0f, -1.2f, -1.0f, 2.0f, 1.3f, 2.0f)
                        .m_171514_(18, 20)
                        .m_171481_(-0.86f, -1.45f, -0.8f, 1.72f, 0.65f, 1.6f),
                PartPose.m_171419_(-3.1f, -6.4f, 0.8f));

        horn.m_171599_(
                "horn_l_rot2",
                CubeListBuilder.m_171558_()
                        .m_171514_(24, 14)
                        .m_171481_(-0.7f, -2.85f, -0.7f, 1.4f, 2.85f, 1.4f),
                PartPose.m_171423_(0f, -1.25f, 0.02f, -0.244346f, 0f, -0.279253f));

        horn.m_171599_(
                "horn_l_rot3",
                CubeListBuilder.m_171558_()
                        .m_171514_(48, 22)
                        .m_171481_(-0.5f, -1.8f, -0.5f, 1.0f, 1.8f, 1.05f),
                PartPose.m_171423_(-0.7f, -3.75f, 0.45f, -0.471239f, 0f, -0.174533f));

        horn.m_171599_(
                "horn_l_rot4",
                CubeListBuilder.m_171558_()
                        .m_171514_(12, 28)
                        .m_171481_(-0.32f, -1.1f, -0.35f, 0.64f, 1.1f, 0.7f),
                PartPose.m_171423_(-1.0f, -5.22f, 1.05f, -0.645772f, 0f, -0.174533f));

        horn.m_171599_(
                "horn_l_rot5",
                CubeListBuilder.m_171558_()
                        .m_171514_(60, 18)
                        .m_171481_(-0.4f, -1.65f, -0.4f, 0.8f, 1.65f, 0.8f),
                PartPose.m_171423_(-0.15f, -2.05f, 0.85f, -0.907571f, 0f, -0.593412f));

        return horn;
    }

    /**
     * Like the head anchor, it has no cubes and a zero pose; shell, tail_base and chest_jade all
     * attach here.
     */
    private static PartDefinition boneBodyAnchor(PartDefinition root) {
        PartDefinition anchor = root.m_171599_(
                "body_anchor",
                CubeListBuilder.m_171558_(),
                PartPose.m_171423_(0f, 0f, 0f, 0f, 0f, 0f));

        return anchor;
    }

    /**
     * Shell: thirteen cubes share one part placed at (0, 4, 2.1) from the body anchor, and ten
     * angled children hang from it.
     */
    private static PartDefinition boneShell(PartDefinition parent) {
        // Most cube lists are symmetric about x = 0. The first cube runs from -3.45 to -3.45 + 6.9
        // = 3.45. The (54, 0) and (48, 0) strips cover 2.82 to 3.78 and -3.78 to -2.82, one on
        // each side.
        PartDefinition shell = parent.m_171599_(
                "shell",
                CubeListBuilder.m_171558_()
                        .m_171514_(0, 0)
                        .m_171481_(-3.45f, -1.1f, 0.02f, 6.9f, 6.0f, 1.15f)
                        .m_171514_(36, 14)
                        .m_171481_(-2.45f, -2.25f, 0.02f, 4.9f, 1.25f, 1.15f)
                        .m_171514_(50, 14)
                        .m_171481_(-2.45f, 4.85f, 0.02f, 4.9f, 1.35f, 1.15f)
                        .m_171514_(36, 18)
                        .m_171481_(-2.05f, -2.95f, 0.45f, 4.1f, 0.85f, 1.25f)
                        .m_171514_(48, 18)
                        .m_171481_(-2.05f, 6.05f, 0.45f, 4.1f, 0.85f, 1.25f)
                        .m_171514_(54, 0)
                        .m_171481_(2.82f, -0.9f, 0.5f, 0.96f, 5.7f, 1.35f)
                        .m_171514_(48, 0)
                        .m_171481_(-3.78f, -0.9f, 0.5f, 0.96f, 5.7f, 1.35f)
                        .m_171514_(54, 8)
                        .m_171481_(-0.85f, 3.15f, 1.5f, 1.7f, 2.7f, 1.6f)
                        .m_171514_(12, 8)
                        .m_171481_(-1.125f, 0.15f, 1.5f, 2.25f, 2.7f, 2.1f)
                        .m_171514_(0, 14)
                        .m_171481_(-0.85f, -2.85f, 1.5f, 1.7f, 2.7f, 1.6f)
                        .m_171514_(20, 28)
                        .m_171481_(-0.32f, 3.85f, 3.05f, 0.64f, 1.35f, 0.45f)
                        .m_171514_(24, 28)
                        .m_171481_(-0.32f, 0.85f, 3.55f, 0.64f, 1.35f, 0.45f)
                        .m_171514_(36, 28)
                        .m_171481_(-0.32f, -2.15f, 3.05f, 0.64f, 1.35f, 0.45f),
                PartPose.m_171419_(0f, 4f, 2.1f));

        // The children form mirrored pairs: rot6 to rot10 sit at positive x and rot12 to rot16 at
        // the matching negative x. For example, rot6 at (2.55, -1.15) pairs with rot12 at (-2.55,
        // -1.15), and its last pose value flips from -0.680678 to 0.680678.
        shell.m_171599_(
                "shell_rot6",
                CubeListBuilder.m_171558_()
                        .m_171514_(12, 24)
                        .m_171481_(-0.46f, -1.13f, -0.6f, 0.92f, 2.26f, 1.25f),
                PartPose.m_171423_(2.55f, -1.15f, 1.05f, 0f, 0f, -0.680678f));

        shell.m_171599_(
                "shell_rot7",
                CubeListBuilder.m_171558_()
                        .m_171514_(18, 24)
                        .m_171481_(-0.46f, -1.13f, -0.6f, 0.92f, 2.26f, 1.25f),
                PartPose.m_171423_(2.55f, 5.2f, 1.05f, 0f, 0f, 0.680678f));

        // rot8, rot9 and rot10 run along y at 4.5, 1.55 and -1.4 with only the fifth pose value
        // nonzero. rot14 to rot16 repeat them with x and that fifth value negated.
        shell.m_171599_(
                "shell_rot8",
                CubeListBuilder.m_171558_()
                        .m_171514_(8, 14)
                        .m_171481_(-0.75f, -1.25f, 0f, 1.5f, 2.5f, 1.6f),
                PartPose.m_171423_(1.73f, 4.5f, 1f, 0f, 0.349066f, 0f));

        shell.m_171599_(
                "shell_rot9",
                CubeListBuilder.m_171558_()
                        .m_171514_(16, 14)
                        .m_171481_(-1.09f, -1.4f, 0f, 2.18f, 2.8f, 1.6f),
                PartPose.m_171423_(2.25f, 1.55f, 1f, 0f, 0.349066f, 0f));

        shell.m_171599_(
                "shell_rot10",
                CubeListBuilder.m_171558_()
                        .m_171514_(22, 8)
                        .m_171481_(-0.75f, -1.25f, 0f, 1.5f, 2.5f, 1.6f),
                PartPose.m_171423_(1.73f, -1.4f, 1f, 0f, 0.349066f, 0f));

        // rot12 and rot13 reuse rot6's cube size exactly, so any resize of these four spikes has
        // to be made in all four places to keep the sides matched.
        shell.m_171599_(
                "shell_rot12",
                CubeListBuilder.m_171558_()
                        .m_171514_(0, 24)
                        .m_171481_(-0.46f, -1.13f, -0.6f, 0.92f, 2.26f, 1.25f),
                PartPose.m_171423_(-2.55f, -1.15f, 1.05f, 0f, 0f, 0.680678f));

        shell.m_171599_(
                "shell_rot13",
                CubeListBuilder.m_171558_()
                        .m_171514_(6, 24)
                        .m_171481_(-0.46f, -1.13f, -0.6f, 0.92f, 2.26f, 1.25f),
                PartPose.m_171423_(-2.55f, 5.2f, 1.05f, 0f, 0f, -0.680678f));

        shell.m_171599_(
                "shell_rot14",
                CubeListBuilder.m_171558_()
                        .m_171514_(30, 8)
                        .m_171481_(-0.75f, -1.25f, 0f, 1.5f, 2.5f, 1.6f),
                PartPose.m_171423_(-1.73f, 4.5f, 1f, 0f, -0.349066f, 0f));

        shell.m_171599_(
                "shell_rot15",
                CubeListBuilder.m_171558_()
                        .m_171514_(38, 8)
                        .m_171481_(-1.09f, -1.4f, 0f, 2.18f, 2.8f, 1.6f),
                PartPose.m_171423_(-2.25f, 1.55f, 1f, 0f, -0.349066f, 0f));

        shell.m_171599_(
                "shell_rot16",
                CubeListBuilder.m_171558_()
                        .m_171514_(46, 8)
                        .m_171481_(-0.75f, -1.25f, 0f, 1.5f, 2.5f, 1.6f),
                PartPose.m_171423_(-1.73f, -1.4f, 1f, 0f, -0.349066f, 0f));

        return shell;
    }

    /**
     * tail_base itself holds no cubes. Its pose only puts the chain's pivot at (0, 9.8, 2.35) from
     * the body anchor, and its three children carry the geometry.
     */
    private static PartDefinition boneTailBase(PartDefinition bodyAnchor) {
        PartDefinition tailBase = bodyAnchor.m_171599_(
                "tail_base",
                CubeListBuilder.m_171558_(),
                PartPose.m_171419_(0f, 9.8f, 2.35f));

        // In the tail children only the fourth of the six pose values is nonzero (here -0.20944,
        // then -0.174533 twice), so each piece tilts about a single axis and the tail stays
        // centred on x = 0.
        tailBase.m_171599_(
                "tail_base_rot0",
                CubeListBuilder.m_171558_()
                        .m_171514_(18, 0)
                        .m_171481_(-1.45f, -1.3f, 0f, 2.9f, 2.6f, 4.8f),
                PartPose.m_171423_(0f, 0.35f, -0.05f, -0.20944f, 0f, 0f));

        tailBase.m_171599_(
                "tail_base_rot1",
                CubeListBuilder.m_171558_()
                        .m_171514_(36, 26)
                        .m_171481_(-1.2f, -0.55f, 0f, 2.4f, 0.55f, 1.45f),
                PartPose.m_171423_(0f, -0.45f, 0.85f, -0.174533f, 0f, 0f));

        tailBase.m_171599_(
                "tail_base_rot2",
                CubeListBuilder.m_171558_()
                        .m_171514_(44, 26)
                        .m_171481_(-1.05f, -0.55f, 0f, 2.1f, 0.55f, 1.45f),
                PartPose.m_171423_(0f, 0f, 2.85f, -0.174533f, 0f, 0f));

        return tailBase;
    }

    /**
     * Placed at (0, 1.3, 4.4) from tail_base's pivot. Chaining that with tail_base's own offset
     * puts tail_mid at y 9.8 + 1.3 = 11.1 and z 2.35 + 4.4 = 6.75 from the body anchor.
     */
    private static PartDefinition boneTailMid(PartDefinition tailBase) {
        PartDefinition tailMid = tailBase.m_171599_(
                "tail_mid",
                CubeListBuilder.m_171558_(),
                PartPose.m_171419_(0f, 1.3f, 4.4f));

        tailMid.m_171599_(
                "tail_mid_rot0",
                CubeListBuilder.m_171558_()
                        .m_171514_(34, 0)
                        .m_171481_(-1.05f, -0.95f, 0f, 2.1f, 2.0f, 4.35f),
                PartPose.m_171423_(0f, 0.3f, -0.15f, -0.15708f, 0f, 0f));

        tailMid.m_171599_(
                "tail_mid_rot1",
                CubeListBuilder.m_171558_()
                        .m_171514_(52, 26)
                        .m_171481_(-0.9f, -0.55f, 0f, 1.8f, 0.55f, 1.45f),
                PartPose.m_171423_(0f, -0.3f, 0.55f, -0.174533f, 0f, 0f));

        tailMid.m_171599_(
                "tail_mid_rot2",
                CubeListBuilder.m_171558_()
                        .m_171514_(0, 28)
                        .m_171481_(-0.775f, -0.55f, 0f, 1.55f, 0.55f, 1.45f),
                PartPose.m_171423_(0f, 0f, 2.45f, -0.174533f, 0f, 0f));

        return tailMid;
    }

    /**
     * tail_tip sits at (0, 1.05, 3.9) from tail_mid, which gives y 12.15 and z 10.65 from the body
     * anchor. Unlike the other two segments, it also carries two cubes of its own besides its
     * children.
     */
    private static PartDefinition boneTailTip(PartDefinition tailMid) {
        PartDefinition tailTip = tailMid.m_171599_(
                "tail_tip",
                CubeListBuilder.m_171558_()
                        .m_171514_(0, 20)
                        .m_171481_(-1.05f, -0.6f, 2.75f, 2.1f, 1.7f, 2.15f)
                        .m_171514_(40, 28)
                        .m_171481_(-0.45f, -0.21f, 4.5f, 0.9f, 0.95f, 0.95f),
                PartPose.m_171419_(0f, 1.05f, 3.9f));

        tailTip.m_171599_(
                "tail_tip_rot0",
                CubeListBuilder.m_171558_()
                        .m_171514_(0, 8)
                        .m_171481_(-0.68f, -0.7f, 0f, 1.36f, 1.4f, 3.9f),
                PartPose.m_171423_(0f, 0.32f, -0.15f, -0.069813f, 0f, 0f));

        tailTip.m_171599_(
                "tail_tip_rot1",
                CubeListBuilder.m_171558_()
                        .m_171514_(6, 28)
                        .m_171481_(-0.6f, -0.55f, 0f, 1.2f, 0.55f, 1.45f),
                PartPose.m_171423_(0f, -0.3f, 0.65f, -0.174533f, 0f, 0f));

        // rot3 and rot4 are a mirrored pair at x = 1 and x = -1, with the fifth pose value
        // 0.383972 and -0.383972.
        tailTip.m_171599_(
                "tail_tip_rot3",
                CubeListBuilder.m_171558_()
                        .m_171514_(24, 24)
                        .m_171481_(-0.38f, -0.58f, -0.6f, 0.76f, 1.15f, 1.3f),
                PartPose.m_171423_(1f, 0.25f, 3.75f, 0f, 0.383972f, 0f));

        tailTip.m_171599_(
                "tail_tip_rot4",
                CubeListBuilder.m_171558_()
                        .m_171514_(30, 26)
                        .m_171481_(-0.38f, -0.58f, -0.6f, 0.76f, 1.15f, 1.3f),
                PartPose.m_171423_(-1f, 0.25f, 3.75f, 0f, -0.383972f, 0f));

        return tailTip;
    }

    /**
     * chest_jade shares the shell's y of 4 but uses z = -2 against the shell's 2.1, putting the
     * two on opposite sides of the body anchor along z.
     */
    private static PartDefinition boneChestJade(PartDefinition bodyAnchor) {
        PartDefinition jade = bodyAnchor.m_171599_(
                "chest_jade",
                CubeListBuilder.m_171558_()
                        .m_171514_(42, 22)
                        .m_171481_(-0.95f, -0.8f, -0.5f, 1.9f, 2.3f, 0.42f)
                        .m_171514_(60, 26)
                        .m_171481_(-0.62f, -0.45f, -0.71f, 1.24f, 1.6f, 0.25f),
                PartPose.m_171419_(0f, 4f, -2f));

        return jade;
    }

    /**
     * Returns the stored anchor itself, so any change a caller makes to it also changes what
     * m_7695_ draws for both horns.
     */
    @Override
    public @NotNull ModelPart headParts() {
        return headAnchor;
    }

    /**
     * The same object as bodyAnchor, so changes made through it apply to the shell, the tail chain
     * and chest_jade together.
     */
    @Override
    public @NotNull ModelPart bodyParts() {
        return bodyAnchor;
    }

    /**
     * Gives the same static TEXTURE for every instance.
     */
    @Override
    public @NotNull ResourceLocation texture() {
        return TEXTURE;
    }

    /**
     * Draws the head group first and then the body group. Both get the same pose, vertex consumer,
     * light, overlay and r, g, b, a values, so the tint and lighting are identical for the two
     * groups.
     */
    @Override
    public void m_7695_(@NotNull PoseStack pose, @NotNull VertexConsumer vc, int packedLight,
                        int packedOverlay, float r, float g, float b, float a) {
        headAnchor.m_104306_(pose, vc, packedLight, packedOverlay, r, g, b, a);
        bodyAnchor.m_104306_(pose, vc, packedLight, packedOverlay, r, g, b, a);
    }

    /**
     * Writes s into the same three fields of the given part. It touches nothing else, so the
     * part's pose and children are left as they were.
     */
    private static void uniformScale(ModelPart part, float s) {
        part.f_233553_ = s;
        part.f_233554_ = s;
        part.f_233555_ = s;
    }
}
