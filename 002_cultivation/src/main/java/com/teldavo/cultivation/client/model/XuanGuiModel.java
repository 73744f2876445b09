/*
 * Builds and animates the client-side part tree for the XuanGui entity. createBodyLayer lays out a
 * named hierarchy on a 128 by 64 texture: root, body, shell, neck, head with two whiskers, four
 * legs each with a foot, and a two-segment tail. The constructor later pulls the 'root' and 'head'
 * parts out of the baked result by those same names. Each frame m_6973_ reads the entity's
 * AnimationTrack states: death overrides everything; otherwise one primary track plays by fixed
 * priority, then an optional clamped head turn, then the spirit-shell track on top. m_7695_ draws
 * everything from root.
 */
package com.teldavo.cultivation.client.model;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.teldavo.cultivation.entity.XuanGuiEntity;

import net.minecraft.client.animation.AnimationDefinition;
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

import org.jetbrains.annotations.NotNull;

public final class XuanGuiModel extends HierarchicalModel<XuanGuiEntity> {

    /**
     * Pairs the namespace "teldavo_cultivation" and path "xuan_gui" with the layer name "main".
     */
    public static final ModelLayerLocation LAYER_LOCATION = new ModelLayerLocation(
            ResourceLocation.fromNamespaceAndPath("teldavo_cultivation", "xuan_gui"), "main");

    public static final net.minecraft.resources.ResourceLocation TEXTURE = net.minecraft.resources.ResourceLocation
            .fromNamespaceAndPath("teldavo_cultivation", "textures/entity/xuan_gui.png");

    /**
     * Passed with TEXTURE_HEIGHT to m_171565_ at the end of createBodyLayer; every m_171514_ pair
     * in that method, the largest being (105, 42) and (95, 50), stays within 128 by 64.
     */
    public static final int TEXTURE_WIDTH = 128;

    public static final int TEXTURE_HEIGHT = 64;

    /**
     * The look input is first clamped to MAX_HEAD_YAW and MAX_HEAD_PITCH degrees and then scaled
     * by these weights. The head therefore turns at most 30 * 0.35 = 10.5 degrees sideways and 20
     * * 0.25 = 5 degrees up or down from whatever pose the playing track left.
     */
    private static final float HEAD_YAW_WEIGHT = 0.35F;
    private static final float HEAD_PITCH_WEIGHT = 0.25F;
    private static final float MAX_HEAD_YAW = 30.0F;
    private static final float MAX_HEAD_PITCH = 20.0F;

    /**
     * Kept as a field so m_142109_ and m_7695_ work from the same part; head is kept separately
     * because applySubtleHeadLook adds to its rotation every frame.
     */
    private final ModelPart root;
    private final ModelPart head;

    /**
     * Walks the baked tree with the same strings used in createBodyLayer: 'root' under bakedRoot,
     * then body, neck and head below it. These names have to stay in step with that method.
     */
    public XuanGuiModel(ModelPart bakedRoot) {
        this.root = bakedRoot.m_171324_("root");
        this.head = root.m_171324_("body").m_171324_("neck").m_171324_("head");
    }

    /**
     * Each part is created from the part it belongs under, giving root > body > {shell, neck >
     * head > two whiskers, four legs > feet, tail_1 > tail_2}. A pose on body therefore carries
     * every other part with it.
     */
    public static LayerDefinition createBodyLayer() {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition parts = mesh.m_171576_();

        // root's builder chain is nothing but m_171558_, so this part contributes only its pose,
        // the 24.0F y offset that everything else sits under.
        PartDefinition partRoot = parts.m_171599_("root", CubeListBuilder.m_171558_(),
                PartPose.m_171419_(0.0F, 24.0F, 0.0F));

        // body sits at y -8 and z -2 under root; the positions of all its children below are
        // measured from there.
        PartDefinition partBody = partRoot.m_171599_("body",
                CubeListBuilder.m_171558_()
                        .m_171514_(0, 16)
                        .m_171481_(-5.5F, 1.0F, -6.0F, 11.0F, 2.0F, 12.0F)
                        .m_171514_(76, 50)
                        .m_171481_(-3.5F, 1.0F, -8.0F, 7.0F, 1.0F, 2.0F),
                PartPose.m_171419_(0.0F, -8.0F, -2.0F));

        partBody.m_171599_("shell",
                CubeListBuilder.m_171558_()
                        .m_171514_(0, 0).m_171481_(-7.5F, -1.0F, -6.0F, 15.0F, 2.0F, 13.0F)
                        .m_171514_(105, 42).m_171481_(-7.5F, -1.0F, -8.0F, 4.0F, 2.0F, 2.0F)
                        .m_171514_(0, 50).m_171481_(3.5F, -1.0F, -8.0F, 4.0F, 2.0F, 2.0F)
                        .m_171514_(57, 0).m_171481_(-6.5F, -4.0F, -6.0F, 13.0F, 3.0F, 12.0F)
                        .m_171514_(83, 42).m_171481_(-6.5F, -4.0F, -8.0F, 3.0F, 3.0F, 2.0F)
                        .m_171514_(94, 42).m_171481_(3.5F, -4.0F, -8.0F, 3.0F, 3.0F, 2.0F)
                        .m_171514_(95, 50).m_171481_(-3.5F, -5.0F, -8.0F, 7.0F, 1.0F, 2.0F)
                        .m_171514_(47, 16).m_171481_(-4.5F, -6.0F, -4.5F, 9.0F, 2.0F, 9.0F)
                        .m_171514_(38, 42).m_171481_(-2.5F, -7.0F, -2.0F, 5.0F, 1.0F, 5.0F)
                        .m_171514_(13, 50).m_171481_(-6.5F, -5.0F, -3.0F, 2.0F, 1.0F, 3.0F)
                        .m_171514_(24, 50).m_171481_(-6.5F, -5.0F, 1.0F, 2.0F, 1.0F, 3.0F)
                        .m_171514_(35, 50).m_171481_(4.5F, -5.0F, -3.0F, 2.0F, 1.0F, 3.0F)
                        .m_171514_(46, 50).m_171481_(4.5F, -5.0F, 1.0F, 2.0F, 1.0F, 3.0F),
                PartPose.m_171419_(0.0F, 0.0F, 0.0F));

        // The neck's x rotation of 0.174533F and the head's -0.174533F are equal and opposite on
        // the same axis. With no animation, the head's x tilt relative to body is zero while the
        // neck keeps its slope.
        PartDefinition neck = partBody.m_171599_("neck",
                CubeListBuilder.m_171558_()
                        .m_171514_(21, 42).m_171481_(-2.5F, -2.0F, -2.5F, 5.0F, 4.0F, 3.0F),
                PartPose.m_171423_(0.0F, -1.5F, -7.0F, 0.174533F, 0.0F, 0.0F));

        PartDefinition headPart = neck.m_171599_("head",
                CubeListBuilder.m_171558_()
                        .m_171514_(34, 31).m_171481_(-3.0F, -2.5F, -3.0F, 6.0F, 5.0F, 4.0F)
                        .m_171514_(72, 42).m_171481_(-1.5F, -1.0F, -5.0F, 3.0F, 3.0F, 2.0F),
                PartPose.m_171423_(0.0F, 0.0F, -2.0F, -0.174533F, 0.0F, 0.0F));

        // The whiskers mirror each other: x offsets -2 and +2, z rotations -0.279253F and
        // +0.279253F, and the same x rotation and box.
        headPart.m_171599_("whisker_L",
                CubeListBuilder.m_171558_().m_171514_(66, 50).m_171481_(-0.5F, 0.0F, -0.5F, 1.0F, 3.0F, 1.0F),
                PartPose.m_171423_(-2.0F, 2.0F, -3.5F, -0.436332F, 0.0F, -0.279253F));
        headPart.m_171599_("whisker_R",
                CubeListBuilder.m_171558_().m_171514_(71, 50).m_171481_(-0.5F, 0.0F, -0.5F, 1.0F, 3.0F, 1.0F),
                PartPose.m_171423_(2.0F, 2.0F, -3.5F, -0.436332F, 0.0F, 0.279253F));

        // Legs sit at x ±4.5 and at z -3.5 (front) or 4.5 (back). Each foot is offset 6.0F down
        // its leg, the same 6.0F that is the fifth figure of that leg's m_171481_ call.
        PartDefinition legFL = partBody.m_171599_("leg_FL",
                CubeListBuilder.m_171558_().m_171514_(0, 31).m_171481_(-2.0F, 0.0F, -2.0F, 4.0F, 6.0F, 4.0F),
                PartPose.m_171419_(-4.5F, 0.0F, -3.5F));
        legFL.m_171599_("foot_FL",
                CubeListBuilder.m_171558_().m_171514_(97, 31).m_171481_(-2.5F, 0.0F, -2.5F, 5.0F, 2.0F, 5.0F),
                PartPose.m_171419_(0.0F, 6.0F, 0.0F));

        PartDefinition legFR = partBody.m_171599_("leg_FR",
                CubeListBuilder.m_171558_().m_171514_(17, 31).m_171481_(-2.0F, 0.0F, -2.0F, 4.0F, 6.0F, 4.0F),
                PartPose.m_171419_(4.5F, 0.0F, -3.5F));
        legFR.m_171599_("foot_FR",
                CubeListBuilder.m_171558_().m_171514_(0, 42).m_171481_(-2.5F, 0.0F, -2.5F, 5.0F, 2.0F, 5.0F),
                PartPose.m_171419_(0.0F, 6.0F, 0.0F));

        PartDefinition legBL = partBody.m_171599_("leg_BL",
                CubeListBuilder.m_171558_().m_171514_(84, 16).m_171481_(-2.0F, 0.0F, -2.0F, 4.0F, 6.0F, 4.0F),
                PartPose.m_171419_(-4.5F, 0.0F, 4.5F));
        legBL.m_171599_("foot_BL",
                CubeListBuilder.m_171558_().m_171514_(55, 31).m_171481_(-2.5F, 0.0F, -2.5F, 5.0F, 2.0F, 5.0F),
                PartPose.m_171419_(0.0F, 6.0F, 0.0F));

        PartDefinition legBR = partBody.m_171599_("leg_BR",
                CubeListBuilder.m_171558_().m_171514_(101, 16).m_171481_(-2.0F, 0.0F, -2.0F, 4.0F, 6.0F, 4.0F),
                PartPose.m_171419_(4.5F, 0.0F, 4.5F));
        legBR.m_171599_("foot_BR",
                CubeListBuilder.m_171558_().m_171514_(76, 31).m_171481_(-2.5F, 0.0F, -2.5F, 5.0F, 2.0F, 5.0F),
                PartPose.m_171419_(0.0F, 6.0F, 0.0F));

        // tail_2 hangs off tail_1 at z 2.0F, matching the depth figure in tail_1's m_171481_ call.
        // Its own -0.174533F x rotation adds to tail_1's -0.139626F, so the tip bends further than
        // the base.
        PartDefinition tail1 = partBody.m_171599_("tail_1",
                CubeListBuilder.m_171558_().m_171514_(59, 42).m_171481_(-2.0F, -1.5F, 0.0F, 4.0F, 3.0F, 2.0F),
                PartPose.m_171423_(0.0F, -0.5F, 6.0F, -0.139626F, 0.0F, 0.0F));
        tail1.m_171599_("tail_2",
                CubeListBuilder.m_171558_().m_171514_(57, 50).m_171481_(-1.0F, -1.0F, 0.0F, 2.0F, 2.0F, 2.0F),
                PartPose.m_171423_(0.0F, 0.0F, 2.0F, -0.174533F, 0.0F, 0.0F));

        return LayerDefinition.m_171565_(mesh, TEXTURE_WIDTH, TEXTURE_HEIGHT);
    }

    /**
     * Returns the 'root' child rather than bakedRoot itself; m_6973_ reaches every part through
     * this method.
     */
    @Override
    public @NotNull ModelPart m_142109_() {
        return root;
    }

    @Override
    public void m_6973_(@NotNull XuanGuiEntity entity, float limbSwing, float limbSwingAmount,
            float ageInTicks, float netHeadYaw, float headPitch) {
        // Runs m_233569_ on each part before any track is applied. The head-look code below uses
        // += on head rotations, so the state left here is the base those additions start from.
        m_142109_().m_171331_().forEach(ModelPart::m_233569_);

        // DEATH is checked first and returns at once. While it runs, no primary track, head look
        // or spirit shell is applied, even if their states are also started.
        if (isStarted(entity, XuanGuiEntity.AnimationTrack.DEATH)) {
            animateTrack(entity, XuanGuiEntity.AnimationTrack.DEATH, XuanGuiAnimations.DEATH, ageInTicks);
            return;
        }

        // The head follows the look direction only when the chosen primary track allows it.
        boolean allowHeadLook = applyExclusivePrimaryAnimation(entity, ageInTicks);
        if (allowHeadLook) {
            applySubtleHeadLook(netHeadYaw, headPitch);
        }

        // Applied last, on top of whichever primary track and head turn were applied, so the
        // spirit shell plays alongside walking, biting and the rest.
        if (isStarted(entity, XuanGuiEntity.AnimationTrack.SPIRIT_SHELL)) {
            animateTrack(entity, XuanGuiEntity.AnimationTrack.SPIRIT_SHELL, XuanGuiAnimations.SPIRIT_SHELL,
                    ageInTicks);
        }
    }

    /**
     * Tries the tracks in a fixed priority order and applies only the first one whose state is
     * started. Only SWIM, WALK and a started IDLE return true; every other track, and the case
     * where none is started, returns false. For example, with BITE and WALK both started, BITE
     * plays, WALK is skipped and head look is blocked.
     */
    private boolean applyExclusivePrimaryAnimation(XuanGuiEntity entity, float ageInTicks) {
        if (applyIfStarted(entity, XuanGuiEntity.AnimationTrack.RETRACT, XuanGuiAnimations.RETRACT, ageInTicks))
            return false;
        if (applyIfStarted(entity, XuanGuiEntity.AnimationTrack.EMERGE, XuanGuiAnimations.EMERGE, ageInTicks))
            return false;
        if (applyIfStarted(entity, XuanGuiEntity.AnimationTrack.SLAM, XuanGuiAnimations.SLAM, ageInTicks))
            return false;
        if (applyIfStarted(entity, XuanGuiEntity.AnimationTrack.CHARGE_IMPACT, XuanGuiAnimations.CHARGE_IMPACT,
                ageInTicks))
            return false;
        if (applyIfStarted(entity, XuanGuiEntity.AnimationTrack.BITE, XuanGuiAnimations.BITE, ageInTicks))
            return false;
        if (applyIfStarted(entity, XuanGuiEntity.AnimationTrack.HURT, XuanGuiAnimations.HURT, ageInTicks))
            return false;
        if (applyIfStarted(entity, XuanGuiEntity.AnimationTrack.SWIM, XuanGuiAnimations.SWIM, ageInTicks))
            return true;
        // SPRINT ranks between SWIM and WALK but, unlike both, blocks head look.
        if (applyIfStarted(entity, XuanGuiEntity.AnimationTrack.SPRINT, XuanGuiAnimations.SPRINT, ageInTicks))
            return false;
        if (applyIfStarted(entity, XuanGuiEntity.AnimationTrack.WALK, XuanGuiAnimations.WALK, ageInTicks))
            return true;
        if (applyIfStarted(entity, XuanGuiEntity.AnimationTrack.REST, XuanGuiAnimations.REST, ageInTicks))
            return false;
        return applyIfStarted(entity, XuanGuiEntity.AnimationTrack.IDLE, XuanGuiAnimations.IDLE, ageInTicks);
    }

    /**
     * Returns true exactly when the track was applied, which lets the chain above stop at the
     * first hit.
     */
    private boolean applyIfStarted(XuanGuiEntity entity, XuanGuiEntity.AnimationTrack track,
            AnimationDefinition animation, float ageInTicks) {
        if (!isStarted(entity, track)) {
            return false;
        }
        animateTrack(entity, track, animation, ageInTicks);
        return true;
    }

    /**
     * Every track goes through this one call with the same 1.0F last argument; ageInTicks is
     * passed through unchanged from m_6973_.
     */
    private void animateTrack(XuanGuiEntity entity, XuanGuiEntity.AnimationTrack track,
            AnimationDefinition animation, float ageInTicks) {
        m_233385_(entity.animationState(track), animation, ageInTicks, 1.0F);
    }

    private static boolean isStarted(XuanGuiEntity entity, XuanGuiEntity.AnimationTrack track) {
        return entity.animationState(track).m_216984_();
    }

    /**
     * Adds to head's rotation rather than setting it, so the turn is layered on the pose the
     * primary track left. Example: netHeadYaw 50 clamps to 30, and 30 * 0.017453292 * 0.35 ≈
     * 0.1833 is added to f_104204_; headPitch -45 clamps to -20, and -20 * 0.017453292 * 0.25 ≈
     * -0.0873 is added to f_104203_.
     */
    private void applySubtleHeadLook(float netHeadYaw, float headPitch) {
        float yaw = Mth.m_14036_(netHeadYaw, -MAX_HEAD_YAW, MAX_HEAD_YAW);
        float pitch = Mth.m_14036_(headPitch, -MAX_HEAD_PITCH, MAX_HEAD_PITCH);
        // degrees to radians
        head.f_104204_ += yaw * 0.017453292F * HEAD_YAW_WEIGHT;
        head.f_104203_ += pitch * 0.017453292F * HEAD_PITCH_WEIGHT;
    }

    /**
     * Draws from the 'root' child, under which createBodyLayer places every part; light, overlay
     * and colour values are passed through unchanged.
     */
    @Override
    public void m_7695_(@NotNull PoseStack poseStack, @NotNull VertexConsumer vertexConsumer,
            int packedLight, int packedOverlay, float red, float green, float blue, float alpha) {
        root.m_104306_(poseStack, vertexConsumer, packedLight, packedOverlay, red, green, blue, alpha);
    }
}
