/*
 * Builds and drives an armor overlay whose part tree repeats the base parts of DharmaBodyModel
 * under the same names. The body holds the head, the hat and three-segment arms, and two-segment
 * legs hang from the root. create checks the atlas size and inflation, bakes a mesh sized to that
 * atlas and wraps the baked root. Each frame a caller runs copyPoseFrom to take the body's pose,
 * then prepareForParts to pick the pieces, then renders through the root. That order matters,
 * because copyPoseFrom resets the flags that prepareForParts sets.
 */
package com.teldavo.cultivation.client.model;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.model.Model;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeDeformation;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.client.renderer.RenderType;

import org.jetbrains.annotations.NotNull;

/**
 * Armor overlay model that mirrors the part hierarchy of {@link DharmaBodyModel}.
 */
public final class DharmaBodyArmorModel extends Model {
    private final ModelPart root;
    private final ModelPart body;
    private final ModelPart head;
    private final ModelPart hat;
    private final ModelPart leftUpperArm;
    private final ModelPart leftForearm;
    private final ModelPart leftHand;
    private final ModelPart rightUpperArm;
    private final ModelPart rightForearm;
    private final ModelPart rightHand;
    private final ModelPart leftThigh;
    private final ModelPart leftShin;
    private final ModelPart rightThigh;
    private final ModelPart rightShin;

    /**
     * Resolves each named child from the baked tree. The lookups chain, so each forearm is found
     * under its upper arm and each hand under its forearm, and the names and nesting must match
     * those written in create.
     */
    private DharmaBodyArmorModel(ModelPart bakedRoot) {
        super(RenderType::m_110473_);
        root = bakedRoot;
        body = root.m_171324_("body");
        head = body.m_171324_("head");
        hat = head.m_171324_("hat");
        leftUpperArm = body.m_171324_("left_upper_arm");
        rightUpperArm = body.m_171324_("right_upper_arm");
        leftForearm = leftUpperArm.m_171324_("left_forearm");
        rightForearm = rightUpperArm.m_171324_("right_forearm");
        leftHand = leftForearm.m_171324_("left_hand");
        rightHand = rightForearm.m_171324_("right_hand");
        leftThigh = root.m_171324_("left_thigh");
        rightThigh = root.m_171324_("right_thigh");
        leftShin = leftThigh.m_171324_("left_shin");
        rightShin = rightThigh.m_171324_("right_shin");
    }

    /**
     * Rejects a non-positive atlas size, or a NaN or infinite inflation, with
     * IllegalArgumentException before anything is built. Body, head and arms use the given
     * inflation. Legs use armor.m_171469_(-0.1F), and the hat uses armor.m_171469_(0.5F), so the
     * hat differs from the head even though both are the same 8x8x8 box at the same offset.
     */
    public static DharmaBodyArmorModel create(int textureWidth, int textureHeight, float deformation) {
        if (textureWidth <= 0 || textureHeight <= 0 || !Float.isFinite(deformation)) {
            throw new IllegalArgumentException("invalid Dharma armor atlas profile");
        }
        var armor = new CubeDeformation(deformation);
        var legArmor = armor.m_171469_(-0.1F);
        var mesh = new MeshDefinition();
        var root = mesh.m_171576_();
        // The pivot sits at y 12 and the box spans y -12..0 from it, so the body rises above its
        // pivot; the head's pivot at -12 then lands on the body's top face.
        var body = root.m_171599_("body", CubeListBuilder.m_171558_()
                .m_171514_(16, 16).m_171488_(-4.0F, -12.0F, -2.0F, 8.0F, 12.0F, 4.0F, armor),
                PartPose.m_171419_(0.0F, 12.0F, 0.0F));
        var head = body.m_171599_("head", CubeListBuilder.m_171558_()
                .m_171514_(0, 0).m_171488_(-4.0F, -8.0F, -4.0F, 8.0F, 8.0F, 8.0F, armor),
                PartPose.m_171419_(0.0F, -12.0F, 0.0F));
        head.m_171599_("hat", CubeListBuilder.m_171558_()
                .m_171514_(32, 0).m_171488_(-4.0F, -8.0F, -4.0F, 8.0F, 8.0F, 8.0F, armor.m_171469_(0.5F)),
                PartPose.f_171404_);
        // Arms are children of the body, so they follow its pose; legs are children of the root,
        // so body rotation does not carry them.
        addArm(body, true, armor);
        addArm(body, false, armor);
        addLeg(root, true, legArmor);
        addLeg(root, false, legArmor);
        return new DharmaBodyArmorModel(LayerDefinition.m_171565_(mesh, textureWidth, textureHeight).m_171564_());
    }

    /**
     * Upper arm, forearm and hand have heights 5, 4 and 3. The upper box spans y -2..3, the
     * forearm pivot is 3 lower and the hand pivot 4 lower, so the boxes meet end to end and cover
     * y -2..10 from the shoulder, 12 units like the body. Texture rows 16, 21 and 25 step by the
     * same 5 and 4. For example, the left pivot at x 5 with a box from -1 puts the arm at x 4..8,
     * flush with the body's edge at 4; the right side gives -8..-4.
     */
    private static void addArm(PartDefinition body, boolean left, CubeDeformation deformation) {
        var side = left ? "left" : "right";
        float boxX = left ? -1.0F : -3.0F;
        float pivotX = left ? 5.0F : -5.0F;
        var upper = body.m_171599_(side + "_upper_arm",
                armCube(40, 16, left, boxX, -2.0F, 5, deformation),
                PartPose.m_171419_(pivotX, -10.0F, 0.0F));
        var forearm = upper.m_171599_(side + "_forearm",
                armCube(40, 21, left, boxX, 0.0F, 4, deformation),
                PartPose.m_171419_(0.0F, 3.0F, 0.0F));
        forearm.m_171599_(side + "_hand", armCube(40, 25, left, boxX, 0.0F, 3, deformation),
                PartPose.m_171419_(0.0F, 4.0F, 0.0F));
    }

    /**
     * Both sides read the same u,v region, and the left side is drawn mirrored from it.
     */
    private static CubeListBuilder armCube(
            int u, int v, boolean mirror, float x, float y, int height,
            CubeDeformation deformation) {
        return CubeListBuilder.m_171558_().m_171514_(u, v).m_171555_(mirror)
                .m_171488_(x, y, -2.0F, 4.0F, height, 4.0F, deformation);
    }

    /**
     * The thigh pivot at y 12 matches the body pivot, so the legs start where the body ends. Thigh
     * and shin are 6 tall each, the shin pivot sits 6 below the thigh pivot, and the shin reads
     * texture row 22, which is 16 + 6.
     */
    private static void addLeg(PartDefinition root, boolean left, CubeDeformation deformation) {
        var side = left ? "left" : "right";
        float pivotX = left ? 1.9F : -1.9F;
        var thigh = root.m_171599_(side + "_thigh", legCube(0, 16, left, deformation),
                PartPose.m_171419_(pivotX, 12.0F, 0.0F));
        thigh.m_171599_(side + "_shin", legCube(0, 22, left, deformation),
                PartPose.m_171419_(0.0F, 6.0F, 0.0F));
    }

    private static CubeListBuilder legCube(
            int u, int v, boolean mirror, CubeDeformation deformation) {
        return CubeListBuilder.m_171558_().m_171514_(u, v).m_171555_(mirror)
                .m_171488_(-2.0F, 0.0F, -2.0F, 4.0F, 6.0F, 4.0F, deformation);
    }

    /**
     * First resets every part in this tree and sets f_104207_ true and f_233556_ false on each, so
     * flags from an earlier prepareForParts do not carry over. Then it copies each listed part
     * from the matching part of source. The hat is not copied; it keeps its reset pose and moves
     * with the head through the hierarchy.
     */
    public void copyPoseFrom(DharmaBodyModel source) {
        root.m_171331_().forEach(part -> {
            part.m_233569_();
            part.f_104207_ = true;
            part.f_233556_ = false;
        });
        root.m_104315_(source.root);
        body.m_104315_(source.body);
        head.m_104315_(source.head);
        leftUpperArm.m_104315_(source.leftUpperArm);
        leftForearm.m_104315_(source.leftForearm);
        leftHand.m_104315_(source.leftHand);
        rightUpperArm.m_104315_(source.rightUpperArm);
        rightForearm.m_104315_(source.rightForearm);
        rightHand.m_104315_(source.rightHand);
        leftThigh.m_104315_(source.leftThigh);
        leftShin.m_104315_(source.leftShin);
        rightThigh.m_104315_(source.rightThigh);
        rightShin.m_104315_(source.rightShin);
    }

    /**
     * A parent must stay enabled whenever a child below it is drawn, while its own box is switched
     * off separately. For example, drawHat alone gives headBranch and bodyBranch true, so body and
     * head keep f_104207_ true, get f_233556_ true, and only the hat is drawn. Legs hang from the
     * root and need no parent branch.
     */
    public void prepareForParts(boolean drawHead, boolean drawHat, boolean drawBody,
            boolean drawLeftArm, boolean drawRightArm, boolean drawLeftLeg, boolean drawRightLeg) {
        boolean headBranch = drawHead || drawHat;
        boolean bodyBranch = drawBody || headBranch || drawLeftArm || drawRightArm;
        // Body is enabled for the head or either arm even when drawBody is false, since they hang
        // beneath it.
        body.f_104207_ = bodyBranch;
        body.f_233556_ = !drawBody;
        head.f_104207_ = headBranch;
        head.f_233556_ = !drawHead;
        hat.f_104207_ = drawHat;
        // Each arm or leg flag is set only on its top segment; the lower segments are its
        // descendants.
        leftUpperArm.f_104207_ = drawLeftArm;
        rightUpperArm.f_104207_ = drawRightArm;
        leftThigh.f_104207_ = drawLeftLeg;
        rightThigh.f_104207_ = drawRightLeg;
    }

    /**
     * Renders the whole tree from the root with the given light, overlay and colour; what draws
     * depends on the flags left by copyPoseFrom and prepareForParts.
     */
    @Override
    public void m_7695_(@NotNull PoseStack poseStack, @NotNull VertexConsumer consumer, int packedLight,
            int packedOverlay, float red, float green, float blue, float alpha) {
        root.m_104306_(poseStack, consumer, packedLight, packedOverlay, red, green, blue, alpha);
    }
}
