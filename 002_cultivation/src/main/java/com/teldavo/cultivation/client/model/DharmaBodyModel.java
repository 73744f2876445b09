/*
 * Defines a humanoid model in a classic layout with 4-wide arms and a slim layout with 3-wide
 * arms, laid out on the 64x64 skin texture. Each base part carries a slightly inflated outer-layer
 * child at the same pivot. The static builders write a mesh keyed by part names, and the
 * constructor resolves those names into public fields, which DharmaBodyArmorModel reads to copy
 * poses. Arms are split into upper arm, forearm and hand, and legs into thigh and shin, each with
 * its own outer piece. resetPose, the visibility setters and rendering all act on that one baked
 * tree.
 */
package com.teldavo.cultivation.client.model;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.model.Model;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeDeformation;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.PlayerModelPart;

import org.jetbrains.annotations.NotNull;

/**
 * Classic/slim humanoid body model with explicit part names, independent from PlayerModel.
 */
public final class DharmaBodyModel extends Model {
    /**
     * Texture size passed to every layer built by createLayer; all u,v offsets below assume this
     * 64x64 layout.
     */
    public static final int TEXTURE_WIDTH = 64;
    public static final int TEXTURE_HEIGHT = 64;
    /**
     * Both locations share the namespace and path and differ only in the layer name.
     */
    public static final ModelLayerLocation CLASSIC_LAYER_LOCATION = layerLocation("classic");
    public static final ModelLayerLocation SLIM_LAYER_LOCATION = layerLocation("slim");

    /**
     * Inflation for base boxes, for the jacket, sleeves and pants, and for the hat, in that order.
     */
    private static final CubeDeformation BASE = new CubeDeformation(0.0F);
    private static final CubeDeformation OUTER = new CubeDeformation(0.25F);
    private static final CubeDeformation HAT = new CubeDeformation(0.5F);

    public final ModelPart root;
    public final ModelPart body;
    public final ModelPart head;
    public final ModelPart leftUpperArm;
    public final ModelPart leftForearm;
    public final ModelPart leftHand;
    public final ModelPart rightUpperArm;
    public final ModelPart rightForearm;
    public final ModelPart rightHand;
    public final ModelPart leftThigh;
    public final ModelPart leftShin;
    public final ModelPart rightThigh;
    public final ModelPart rightShin;
    public final ModelPart hat;
    public final ModelPart jacket;
    public final ModelPart leftSleeve;
    public final ModelPart leftForearmSleeve;
    public final ModelPart leftHandSleeve;
    public final ModelPart rightSleeve;
    public final ModelPart rightForearmSleeve;
    public final ModelPart rightHandSleeve;
    public final ModelPart leftPants;
    public final ModelPart leftShinPants;
    public final ModelPart rightPants;
    public final ModelPart rightShinPants;

    /**
     * The baked root must come from a layer built by createLayer, since every child is looked up
     * by the exact names and nesting used there.
     */
    public DharmaBodyModel(ModelPart bakedRoot) {
        super(RenderType::m_110473_);
        root = bakedRoot;
        body = root.m_171324_("body");
        head = body.m_171324_("head");
        hat = head.m_171324_("hat");
        jacket = body.m_171324_("jacket");
        leftUpperArm = body.m_171324_("left_upper_arm");
        rightUpperArm = body.m_171324_("right_upper_arm");
        leftForearm = leftUpperArm.m_171324_("left_forearm");
        rightForearm = rightUpperArm.m_171324_("right_forearm");
        leftHand = leftForearm.m_171324_("left_hand");
        rightHand = rightForearm.m_171324_("right_hand");
        leftSleeve = leftUpperArm.m_171324_("left_sleeve");
        rightSleeve = rightUpperArm.m_171324_("right_sleeve");
        leftForearmSleeve = leftForearm.m_171324_("left_forearm_sleeve");
        rightForearmSleeve = rightForearm.m_171324_("right_forearm_sleeve");
        leftHandSleeve = leftHand.m_171324_("left_hand_sleeve");
        rightHandSleeve = rightHand.m_171324_("right_hand_sleeve");
        leftThigh = root.m_171324_("left_thigh");
        rightThigh = root.m_171324_("right_thigh");
        leftShin = leftThigh.m_171324_("left_shin");
        rightShin = rightThigh.m_171324_("right_shin");
        leftPants = leftThigh.m_171324_("left_pants");
        rightPants = rightThigh.m_171324_("right_pants");
        leftShinPants = leftShin.m_171324_("left_shin_pants");
        rightShinPants = rightShin.m_171324_("right_shin_pants");
    }

    public static LayerDefinition createClassicLayer() {
        return createLayer(false);
    }

    public static LayerDefinition createSlimLayer() {
        return createLayer(true);
    }

    /**
     * The slim flag affects only arm width and offset; body, head and legs come out the same for
     * both layouts.
     */
    private static LayerDefinition createLayer(boolean slim) {
        var mesh = new MeshDefinition();
        var root = mesh.m_171576_();
        var body = addBody(root);
        addHead(body);
        addArm(body, true, slim);
        addArm(body, false, slim);
        addLeg(root, true);
        addLeg(root, false);
        return LayerDefinition.m_171565_(mesh, TEXTURE_WIDTH, TEXTURE_HEIGHT);
    }

    /**
     * The jacket repeats the body box inflated by OUTER at texture row 32, with a zero pose so it
     * shares the body's pivot and pose.
     */
    private static PartDefinition addBody(PartDefinition root) {
        var body = root.m_171599_("body",
                cube(16, 16, false).m_171488_(-4.0F, -12.0F, -2.0F, 8.0F, 12.0F, 4.0F, BASE),
                PartPose.m_171419_(0.0F, 12.0F, 0.0F));
        body.m_171599_("jacket",
                cube(16, 32, false).m_171488_(-4.0F, -12.0F, -2.0F, 8.0F, 12.0F, 4.0F, OUTER),
                PartPose.f_171404_);
        return body;
    }

    private static void addHead(PartDefinition body) {
        var head = body.m_171599_("head",
                cube(0, 0, false).m_171488_(-4.0F, -8.0F, -4.0F, 8.0F, 8.0F, 8.0F, BASE),
                PartPose.m_171419_(0.0F, -12.0F, 0.0F));
        head.m_171599_("hat",
                cube(32, 0, false).m_171488_(-4.0F, -8.0F, -4.0F, 8.0F, 8.0F, 8.0F, HAT),
                PartPose.f_171404_);
    }

    /**
     * Worked example for the right arm, pivot at x -5: classic uses width 4 with box -3..1, giving
     * x -8..-4; slim uses width 3 with box -2..1, giving -7..-4, so the edge touching the body
     * stays at -4 in both. The left box always starts at -1, giving 4..8 or 4..7. Mirroring is off
     * because each side has its own skin region: left base 32,48 with outer 48,48, and right base
     * 40,16 with outer 40,32.
     */
    private static void addArm(PartDefinition body, boolean left, boolean slim) {
        var side = left ? "left" : "right";
        int width = slim ? 3 : 4;
        float boxX = left ? -1.0F : (slim ? -2.0F : -3.0F);
        float pivotX = left ? 5.0F : -5.0F;
        int baseU = left ? 32 : 40;
        int baseV = left ? 48 : 16;
        int outerU = left ? 48 : 40;
        int outerV = left ? 48 : 32;
        var upper = body.m_171599_(side + "_upper_arm",
                armCube(baseU, baseV, false, boxX, width, -2.0F, 5, BASE), PartPose.m_171419_(pivotX, -10.0F, 0.0F));
        upper.m_171599_(side + "_sleeve",
                armCube(outerU, outerV, false, boxX, width, -2.0F, 5, OUTER), PartPose.f_171404_);
        addForearm(upper, side, false, boxX, width, baseU, baseV, outerU, outerV);
    }

    /**
     * Texture rows move down by 5, the upper arm's height, and the pivot sits 3 below the
     * shoulder, where the upper box ends.
     */
    private static void addForearm(PartDefinition upper, String side, boolean mirror, float boxX, int width,
            int baseU, int baseV, int outerU, int outerV) {
        var forearm = upper.m_171599_(side + "_forearm",
                armCube(baseU, baseV + 5, mirror, boxX, width, 0.0F, 4, BASE), PartPose.m_171419_(0.0F, 3.0F, 0.0F));
        forearm.m_171599_(side + "_forearm_sleeve",
                armCube(outerU, outerV + 5, mirror, boxX, width, 0.0F, 4, OUTER), PartPose.f_171404_);
        addHand(forearm, side, mirror, boxX, width, baseU, baseV, outerU, outerV);
    }

    /**
     * Texture rows move down by 9, the upper arm plus forearm heights of 5 and 4, and the 3-tall
     * hand hangs 4 below the forearm pivot.
     */
    private static void addHand(PartDefinition forearm, String side, boolean mirror, float boxX, int width,
            int baseU, int baseV, int outerU, int outerV) {
        var hand = forearm.m_171599_(side + "_hand",
                armCube(baseU, baseV + 9, mirror, boxX, width, 0.0F, 3, BASE), PartPose.m_171419_(0.0F, 4.0F, 0.0F));
        hand.m_171599_(side + "_hand_sleeve",
                armCube(outerU, outerV + 9, mirror, boxX, width, 0.0F, 3, OUTER), PartPose.f_171404_);
    }

    /**
     * Every arm segment is 4 deep starting at z -2; only x offset, width, y and height vary.
     */
    private static CubeListBuilder armCube(int u, int v, boolean mirror, float boxX, int width, float y,
            int height, CubeDeformation deformation) {
        return cube(u, v, mirror).m_171488_(boxX, y, -2.0F, width, height, 4.0F, deformation);
    }

    /**
     * The left leg reads base 16,48 and the right leg 0,16; the outer rows are 48 and 32 at u 0.
     * Each shin reads 6 rows lower, matching the 6-tall thigh, and pivots 6 below it.
     */
    private static void addLeg(PartDefinition root, boolean left) {
        var side = left ? "left" : "right";
        int baseU = left ? 16 : 0;
        int baseV = left ? 48 : 16;
        int outerU = 0;
        int outerV = left ? 48 : 32;
        float pivotX = left ? 1.9F : -1.9F;
        var thigh = root.m_171599_(side + "_thigh",
                legCube(baseU, baseV, false, 0.0F, BASE), PartPose.m_171419_(pivotX, 12.0F, 0.0F));
        thigh.m_171599_(side + "_pants",
                legCube(outerU, outerV, false, 0.0F, OUTER), PartPose.f_171404_);
        var shin = thigh.m_171599_(side + "_shin",
                legCube(baseU, baseV + 6, false, 0.0F, BASE), PartPose.m_171419_(0.0F, 6.0F, 0.0F));
        shin.m_171599_(side + "_shin_pants",
                legCube(outerU, outerV + 6, false, 0.0F, OUTER), PartPose.f_171404_);
    }

    /**
     * Every caller passes y 0, so each leg box starts at its own pivot.
     */
    private static CubeListBuilder legCube(int u, int v, boolean mirror, float y, CubeDeformation deformation) {
        return cube(u, v, mirror).m_171488_(-2.0F, y, -2.0F, 4.0F, 6.0F, 4.0F, deformation);
    }

    private static CubeListBuilder cube(int u, int v, boolean mirror) {
        return CubeListBuilder.m_171558_().m_171514_(u, v).m_171555_(mirror);
    }

    /**
     * Builds a location in the teldavo_cultivation namespace with path dharma_body and the given
     * layer name.
     */
    private static ModelLayerLocation layerLocation(String layer) {
        return new ModelLayerLocation(ResourceLocation.fromNamespaceAndPath(
                "teldavo_cultivation", "dharma_body"), layer);
    }

    /**
     * Walks every part in the tree, clears its pose with m_233569_, sets f_233553_, f_233554_ and
     * f_233555_ to 1.0, sets f_104207_ true and clears f_233556_. This also re-enables outer
     * layers hidden by the setters below, so visibility must be set after this call.
     */
    public void resetPose() {
        root.m_171331_().forEach(part -> {
            part.m_233569_();
            part.f_233553_ = 1.0F;
            part.f_233554_ = 1.0F;
            part.f_233555_ = 1.0F;
            part.f_104207_ = true;
            part.f_233556_ = false;
        });
    }

    /**
     * Maps a skin-part toggle to the matching outer pieces. Sleeves and pants switch every segment
     * at once, and any other constant, such as CAPE, is ignored.
     */
    public void setOuterLayerVisible(PlayerModelPart part, boolean visible) {
        switch (part) {
            case HAT -> hat.f_104207_ = visible;
            case JACKET -> jacket.f_104207_ = visible;
            case LEFT_SLEEVE -> setLeftSleeveVisible(visible);
            case RIGHT_SLEEVE -> setRightSleeveVisible(visible);
            case LEFT_PANTS_LEG -> setLeftPantsVisible(visible);
            case RIGHT_PANTS_LEG -> setRightPantsVisible(visible);
            default -> {
            }
        }
    }

    /**
     * Same result as calling setOuterLayerVisible for each of the six outer pieces.
     */
    public void setAllOuterLayersVisible(boolean visible) {
        hat.f_104207_ = visible;
        jacket.f_104207_ = visible;
        setLeftSleeveVisible(visible);
        setRightSleeveVisible(visible);
        setLeftPantsVisible(visible);
        setRightPantsVisible(visible);
    }

    /**
     * All three segments are set together; changing only the upper sleeve would leave the forearm
     * and hand sleeves as they were.
     */
    private void setLeftSleeveVisible(boolean visible) {
        leftSleeve.f_104207_ = visible;
        leftForearmSleeve.f_104207_ = visible;
        leftHandSleeve.f_104207_ = visible;
    }

    private void setRightSleeveVisible(boolean visible) {
        rightSleeve.f_104207_ = visible;
        rightForearmSleeve.f_104207_ = visible;
        rightHandSleeve.f_104207_ = visible;
    }

    /**
     * Both leg segments are set together, like the three sleeve segments.
     */
    private void setLeftPantsVisible(boolean visible) {
        leftPants.f_104207_ = visible;
        leftShinPants.f_104207_ = visible;
    }

    private void setRightPantsVisible(boolean visible) {
        rightPants.f_104207_ = visible;
        rightShinPants.f_104207_ = visible;
    }

    /**
     * Returns the same baked root held in the public field.
     */
    public ModelPart root() {
        return root;
    }

    /**
     * Renders the whole tree from the root; parts whose flags were changed by resetPose or the
     * visibility setters follow those flags.
     */
    @Override
    public void m_7695_(@NotNull PoseStack poseStack, @NotNull VertexConsumer consumer, int packedLight,
            int packedOverlay, float red, float green, float blue, float alpha) {
        root.m_104306_(poseStack, consumer, packedLight, packedOverlay, red, green, blue, alpha);
    }
}
