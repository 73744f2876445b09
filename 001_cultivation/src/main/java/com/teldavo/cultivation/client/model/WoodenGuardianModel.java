/*
 * Builds and animates a wooden guardian entity model made of three sibling part trees under one
 * root: the jointed body, a separate set of glowing parts (core, eyes, damage cracks) and a
 * sapling that is usually hidden. Each frame, m_6973_ restores every part to its default state and
 * works out a fraction of a tick that freezes at zero while TimeStasisClientEffects reports the
 * entity as visually frozen. It then runs one of two paths. Inactive guardians get a release pose,
 * while active ones run assembly, idle, movement, guard-mode and attack steps in order. Both paths
 * end with syncGlowWithBody, which copies the final torso and head poses onto the glow parts.
 * Drawing is split so that m_7695_ draws the body and sapling while renderGlow draws only the glow
 * tree.
 */
package com.teldavo.cultivation.client.model;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.teldavo.cultivation.client.TimeStasisClientEffects;
import com.teldavo.cultivation.entity.WoodenGuardianEntity;

import net.minecraft.client.model.HierarchicalModel;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeDeformation;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

import org.jetbrains.annotations.NotNull;

/**
 * The glow parts are siblings of the body rather than children of it. Because of that, no torso or
 * head transform reaches them unless syncGlowWithBody copies it across.
 */
public final class WoodenGuardianModel extends HierarchicalModel<WoodenGuardianEntity> {
    /**
     * Names the layer that this model's parts are baked from. It uses the same namespace as
     * TEXTURE.
     */
    public static final ModelLayerLocation LAYER_LOCATION = new ModelLayerLocation(
            ResourceLocation.fromNamespaceAndPath("teldavo_cultivation", "wooden_guardian"),
            "main");
    public static final ResourceLocation TEXTURE = ResourceLocation.fromNamespaceAndPath(
            "teldavo_cultivation",
            "textures/entity/wooden_guardian.png");

    /**
     * These dimensions are passed to LayerDefinition in createBodyLayer, so every UV offset used
     * there (up to 120,88) must fit inside 128 by 128.
     */
    public static final int TEXTURE_WIDTH = 128;
    public static final int TEXTURE_HEIGHT = 128;

    /**
     * An attack pose plays only while age minus attackAnimationStartAge stays between 0 and 14
     * ticks inclusive.
     */
    private static final float ATTACK_ANIMATION_TICKS = 14.0F;
    /**
     * The release fade reaches its end once releaseAge plus partial reaches 40 ticks.
     */
    private static final float TERMINAL_ANIMATION_TICKS = 40.0F;

    /**
     * bodyRoot, glowRoot and saplingRoot hang directly off root. The release poses move and scale
     * bodyRoot and glowRoot together so that they stay aligned.
     */
    private final ModelPart root;
    private final ModelPart bodyRoot;
    private final ModelPart glowRoot;
    private final ModelPart saplingRoot;

    private final ModelPart torso;
    private final ModelPart head;
    private final ModelPart leftUpperArm;
    private final ModelPart leftForearm;
    private final ModelPart rightUpperArm;
    private final ModelPart rightForearm;
    private final ModelPart leftLeg;
    private final ModelPart leftLowerLeg;
    private final ModelPart rightLeg;
    private final ModelPart rightLowerLeg;
    private final ModelPart backCrown;
    private final ModelPart leftCrownBranch;
    private final ModelPart rightCrownBranch;
    private final ModelPart whipRoot;
    private final ModelPart whipSegmentOne;
    private final ModelPart whipSegmentTwo;

    /**
     * The glow parts start at the positions set in createBodyLayer, but syncGlowWithBody
     * overwrites their positions and rotations every frame.
     */
    private final ModelPart core;
    private final ModelPart leftEye;
    private final ModelPart rightEye;
    private final ModelPart damageCrackLeft;
    private final ModelPart damageCrackRight;
    private final ModelPart damageCrackLower;

    /**
     * Binds each field to the part given the same name in createBodyLayer. Nested parts such as
     * the forearms and whip segments are taken from their parent field, so a name or parent
     * changed in one place must be changed in the other.
     */
    public WoodenGuardianModel(ModelPart root) {
        this.root = root;
        this.bodyRoot = root.m_171324_("body_root");
        this.glowRoot = root.m_171324_("glow_root");
        this.saplingRoot = root.m_171324_("sapling_root");

        this.torso = bodyRoot.m_171324_("torso");
        this.head = bodyRoot.m_171324_("head");
        this.leftUpperArm = bodyRoot.m_171324_("left_upper_arm");
        this.leftForearm = leftUpperArm.m_171324_("left_forearm");
        this.rightUpperArm = bodyRoot.m_171324_("right_upper_arm");
        this.rightForearm = rightUpperArm.m_171324_("right_forearm");
        this.leftLeg = bodyRoot.m_171324_("left_leg");
        this.leftLowerLeg = leftLeg.m_171324_("left_lower_leg");
        this.rightLeg = bodyRoot.m_171324_("right_leg");
        this.rightLowerLeg = rightLeg.m_171324_("right_lower_leg");
        this.backCrown = bodyRoot.m_171324_("back_crown");
        this.leftCrownBranch = backCrown.m_171324_("left_crown_branch");
        this.rightCrownBranch = backCrown.m_171324_("right_crown_branch");
        this.whipRoot = rightForearm.m_171324_("whip_root");
        this.whipSegmentOne = whipRoot.m_171324_("whip_segment_one");
        this.whipSegmentTwo = whipSegmentOne.m_171324_("whip_segment_two");

        this.core = glowRoot.m_171324_("core");
        this.leftEye = glowRoot.m_171324_("left_eye");
        this.rightEye = glowRoot.m_171324_("right_eye");
        this.damageCrackLeft = glowRoot.m_171324_("damage_crack_left");
        this.damageCrackRight = glowRoot.m_171324_("damage_crack_right");
        this.damageCrackLower = glowRoot.m_171324_("damage_crack_lower");
    }

    /**
     * Defines the mesh with three top-level groups. Body parts nest so that upper arms carry
     * forearms, the right forearm carries the whip chain, and legs carry lower legs. Values follow
     * the usual entity-model convention of sixteenth-of-a-block units, with y growing downward and
     * y=24 at the feet.
     */
    public static LayerDefinition createBodyLayer() {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.m_171576_();
        // An empty grouping node with the default pose. Assembly and the release poses shift and
        // scale it, which moves every body part at once.
        PartDefinition bodyRoot = root.m_171599_(
                "body_root",
                CubeListBuilder.m_171558_(),
                PartPose.f_171404_);

        // The torso pivot sits at y=2. The glow offsets used in syncGlowWithBody are measured from
        // this pivot.
        PartDefinition torso = bodyRoot.m_171599_("torso", CubeListBuilder.m_171558_()
                        .m_171514_(0, 0).m_171488_(-10.0F, -22.0F, -6.0F, 20.0F, 22.0F, 12.0F,
                                new CubeDeformation(0.15F))
                        .m_171514_(0, 0).m_171488_(-8.0F, -3.0F, -5.0F, 16.0F, 7.0F, 10.0F,
                                new CubeDeformation(0.35F))
                        .m_171514_(64, 96).m_171488_(-10.55F, -17.0F, -6.45F, 2.0F, 14.0F, 2.0F,
                                new CubeDeformation(0.05F))
                        .m_171514_(64, 96).m_171488_(8.55F, -19.0F, -6.45F, 2.0F, 12.0F, 2.0F,
                                new CubeDeformation(0.05F)),
                PartPose.m_171419_(0.0F, 2.0F, 0.0F));

        // The shoulder burls and moss patches are children of the torso, so any torso rotation,
        // such as the forward tip in applyDestroyed, carries them along.
        torso.m_171599_("left_shoulder_burl", CubeListBuilder.m_171558_()
                        .m_171514_(32, 68).m_171488_(-5.0F, -5.0F, -5.0F, 10.0F, 10.0F, 10.0F,
                                new CubeDeformation(0.35F)),
                PartPose.m_171423_(10.0F, -17.0F, 0.0F, 0.0F, 0.0F, 0.20F));
        torso.m_171599_("right_shoulder_burl", CubeListBuilder.m_171558_()
                        .m_171514_(32, 68).m_171488_(-5.0F, -5.0F, -5.0F, 10.0F, 10.0F, 10.0F,
                                new CubeDeformation(0.35F)),
                PartPose.m_171423_(-10.0F, -17.0F, 0.0F, 0.0F, 0.0F, -0.20F));
        torso.m_171599_("moss_left", CubeListBuilder.m_171558_()
                        .m_171514_(32, 68).m_171488_(-5.0F, -2.0F, -1.0F, 10.0F, 4.0F, 2.0F,
                                new CubeDeformation(0.10F)),
                PartPose.m_171423_(-6.0F, -18.0F, -6.15F, 0.0F, 0.0F, -0.18F));
        torso.m_171599_("moss_right", CubeListBuilder.m_171558_()
                        .m_171514_(32, 68).m_171488_(-4.0F, -1.5F, -1.0F, 8.0F, 3.0F, 2.0F,
                                new CubeDeformation(0.10F)),
                PartPose.m_171423_(6.0F, -8.5F, -6.15F, 0.0F, 0.0F, 0.23F));

        // The head is a child of bodyRoot, not of the torso, so the torso pitch in the release
        // poses does not tilt it. The head gets its own pitch and roll there instead.
        bodyRoot.m_171599_("head", CubeListBuilder.m_171558_()
                        .m_171514_(0, 36).m_171488_(-7.0F, -12.0F, -6.0F, 14.0F, 12.0F, 12.0F,
                                new CubeDeformation(0.20F))
                        .m_171514_(32, 68).m_171488_(-7.5F, -12.8F, -6.5F, 15.0F, 4.0F, 13.0F,
                                new CubeDeformation(0.10F))
                        .m_171514_(64, 96).m_171488_(-6.0F, -8.0F, -6.5F, 12.0F, 2.0F, 2.0F,
                                new CubeDeformation(0.05F)),
                PartPose.m_171419_(0.0F, -20.0F, -1.0F));

        // Each forearm pivots 9 units below its upper-arm pivot, so a rotation of the upper arm
        // swings the forearm with it.
        PartDefinition leftUpperArm = bodyRoot.m_171599_("left_upper_arm", CubeListBuilder.m_171558_()
                        .m_171514_(70, 0).m_171488_(-5.0F, -4.0F, -5.0F, 10.0F, 14.0F, 10.0F,
                                new CubeDeformation(0.20F))
                        .m_171514_(64, 96).m_171488_(-5.5F, 2.0F, -5.5F, 2.0F, 8.0F, 2.0F,
                                new CubeDeformation(0.05F)),
                PartPose.m_171423_(12.0F, -14.0F, 0.0F, 0.0F, 0.0F, 0.08F));
        leftUpperArm.m_171599_("left_forearm", CubeListBuilder.m_171558_()
                        .m_171514_(70, 0).m_171488_(-4.0F, -1.0F, -4.0F, 8.0F, 15.0F, 8.0F,
                                new CubeDeformation(0.25F))
                        .m_171514_(32, 68).m_171488_(-4.5F, 10.0F, -4.5F, 9.0F, 5.0F, 9.0F,
                                new CubeDeformation(0.20F)),
                PartPose.m_171419_(0.0F, 9.0F, 0.0F));

        PartDefinition rightUpperArm = bodyRoot.m_171599_("right_upper_arm", CubeListBuilder.m_171558_()
                        .m_171514_(70, 0).m_171488_(-5.0F, -4.0F, -5.0F, 10.0F, 14.0F, 10.0F,
                                new CubeDeformation(0.20F))
                        .m_171514_(64, 96).m_171488_(3.5F, 1.0F, -5.5F, 2.0F, 9.0F, 2.0F,
                                new CubeDeformation(0.05F)),
                PartPose.m_171423_(-12.0F, -14.0F, 0.0F, 0.0F, 0.0F, -0.08F));
        PartDefinition rightForearm = rightUpperArm.m_171599_("right_forearm", CubeListBuilder.m_171558_()
                        .m_171514_(70, 0).m_171488_(-4.0F, -1.0F, -4.0F, 8.0F, 15.0F, 8.0F,
                                new CubeDeformation(0.25F))
                        .m_171514_(32, 68).m_171488_(-4.5F, 10.0F, -4.5F, 9.0F, 5.0F, 9.0F,
                                new CubeDeformation(0.20F)),
                PartPose.m_171419_(0.0F, 9.0F, 0.0F));

        // An empty pivot at the right forearm tip, 14 down and 1 forward. m_6973_ hides it every
        // frame, and applyAttack shows it only inside the attack window.
        PartDefinition whipRoot = rightForearm.m_171599_("whip_root", CubeListBuilder.m_171558_(),
                PartPose.m_171419_(0.0F, 14.0F, -1.0F));
        // Segment one starts at a rest tilt. applyAttack adds its wave to f_104205_ instead of
        // replacing it, so the rest tilt stays in the motion.
        PartDefinition whipSegmentOne = whipRoot.m_171599_("whip_segment_one", CubeListBuilder.m_171558_()
                        .m_171514_(64, 96).m_171488_(-1.25F, -1.0F, -1.25F, 2.5F, 13.0F, 2.5F,
                                new CubeDeformation(0.10F)),
                PartPose.m_171430_(-0.36F, 0.0F, 0.18F));
        // Segment two hangs 11 units below segment one's pivot, so the whip bends as a chain of
        // three joints.
        whipSegmentOne.m_171599_("whip_segment_two", CubeListBuilder.m_171558_()
                        .m_171514_(64, 96).m_171488_(-1.0F, -0.5F, -1.0F, 2.0F, 14.0F, 2.0F,
                                new CubeDeformation(0.08F)),
                PartPose.m_171423_(0.0F, 11.0F, 0.0F, -0.48F, 0.0F, -0.25F));

        // The legs pivot at y=4. The lower legs pivot 10 further down, and their foot boxes reach
        // y=24, which is the level that applyAssembly keeps fixed.
        PartDefinition leftLeg = bodyRoot.m_171599_("left_leg", CubeListBuilder.m_171558_()
                        .m_171514_(70, 38).m_171488_(-3.5F, 0.0F, -4.0F, 7.0F, 11.0F, 8.0F,
                                new CubeDeformation(0.25F)),
                PartPose.m_171419_(5.0F, 4.0F, 0.0F));
        leftLeg.m_171599_("left_lower_leg", CubeListBuilder.m_171558_()
                        .m_171514_(70, 38).m_171488_(-4.0F, -1.0F, -4.5F, 8.0F, 11.0F, 9.0F,
                                new CubeDeformation(0.30F))
                        .m_171514_(0, 68).m_171488_(-5.0F, 7.0F, -7.0F, 10.0F, 3.0F, 12.0F,
                                new CubeDeformation(0.20F)),
                PartPose.m_171419_(0.0F, 10.0F, 0.0F));

        PartDefinition rightLeg = bodyRoot.m_171599_("right_leg", CubeListBuilder.m_171558_()
                        .m_171514_(70, 38).m_171488_(-3.5F, 0.0F, -4.0F, 7.0F, 11.0F, 8.0F,
                                new CubeDeformation(0.25F)),
                PartPose.m_171419_(-5.0F, 4.0F, 0.0F));
        rightLeg.m_171599_("right_lower_leg", CubeListBuilder.m_171558_()
                        .m_171514_(70, 38).m_171488_(-4.0F, -1.0F, -4.5F, 8.0F, 11.0F, 9.0F,
                                new CubeDeformation(0.30F))
                        .m_171514_(0, 68).m_171488_(-5.0F, 7.0F, -7.0F, 10.0F, 3.0F, 12.0F,
                                new CubeDeformation(0.20F)),
                PartPose.m_171419_(0.0F, 10.0F, 0.0F));

        // The crown sits behind the torso at z=5.5. Its two branches lean outward by opposite roll
        // angles, and idle and release steps then add mirrored roll to them.
        PartDefinition backCrown = bodyRoot.m_171599_("back_crown", CubeListBuilder.m_171558_()
                        .m_171514_(0, 68).m_171488_(-3.0F, -15.0F, -2.5F, 6.0F, 19.0F, 5.0F,
                                new CubeDeformation(0.15F))
                        .m_171514_(32, 68).m_171488_(-6.0F, -10.0F, -3.5F, 12.0F, 7.0F, 7.0F,
                                new CubeDeformation(0.25F)),
                PartPose.m_171423_(0.0F, -14.0F, 5.5F, -0.10F, 0.0F, 0.0F));
        PartDefinition leftCrownBranch = backCrown.m_171599_("left_crown_branch", CubeListBuilder.m_171558_()
                        .m_171514_(0, 68).m_171488_(-2.0F, -12.0F, -2.0F, 4.0F, 13.0F, 4.0F,
                                new CubeDeformation(0.12F))
                        .m_171514_(32, 68).m_171488_(-4.5F, -14.0F, -3.5F, 9.0F, 7.0F, 7.0F,
                                new CubeDeformation(0.25F)),
                PartPose.m_171423_(3.0F, -5.0F, 0.0F, 0.03F, 0.0F, -0.48F));
        leftCrownBranch.m_171599_("left_twig", CubeListBuilder.m_171558_()
                        .m_171514_(0, 68).m_171488_(-1.5F, -5.0F, -1.5F, 3.0F, 6.0F, 3.0F,
                                new CubeDeformation(0.10F)),
                PartPose.m_171423_(0.0F, -10.0F, 0.0F, 0.22F, 0.12F, -0.70F));
        PartDefinition rightCrownBranch = backCrown.m_171599_("right_crown_branch", CubeListBuilder.m_171558_()
                        .m_171514_(0, 68).m_171488_(-2.0F, -12.0F, -2.0F, 4.0F, 13.0F, 4.0F,
                                new CubeDeformation(0.12F))
                        .m_171514_(32, 68).m_171488_(-4.5F, -14.0F, -3.5F, 9.0F, 7.0F, 7.0F,
                                new CubeDeformation(0.25F)),
                PartPose.m_171423_(-3.0F, -5.0F, 0.0F, 0.03F, 0.0F, 0.48F));
        rightCrownBranch.m_171599_("right_twig", CubeListBuilder.m_171558_()
                        .m_171514_(0, 68).m_171488_(-1.5F, -5.0F, -1.5F, 3.0F, 6.0F, 3.0F,
                                new CubeDeformation(0.10F)),
                PartPose.m_171423_(0.0F, -10.0F, 0.0F, -0.18F, -0.12F, 0.70F));

        // The initial glow positions equal what syncGlowWithBody computes for the rest pose. For
        // example, the core is at torso y 2 plus -10.5, giving -8.5, and the eyes are at head y
        // -20 plus -5, giving -25, with z -1 plus -6.2 giving -7.2.
        PartDefinition glowRoot = root.m_171599_("glow_root", CubeListBuilder.m_171558_(), PartPose.f_171404_);
        glowRoot.m_171599_("core", CubeListBuilder.m_171558_()
                        .m_171514_(96, 70).m_171488_(-4.0F, -4.0F, -1.0F, 8.0F, 8.0F, 2.0F,
                                new CubeDeformation(0.20F)),
                PartPose.m_171419_(0.0F, -8.5F, -6.25F));
        glowRoot.m_171599_("left_eye", CubeListBuilder.m_171558_()
                        .m_171514_(120, 88).m_171488_(-1.0F, -1.0F, -0.5F, 2.0F, 2.0F, 1.0F,
                                new CubeDeformation(0.08F)),
                PartPose.m_171419_(3.1F, -25.0F, -7.2F));
        glowRoot.m_171599_("right_eye", CubeListBuilder.m_171558_()
                        .m_171514_(120, 88).m_171488_(-1.0F, -1.0F, -0.5F, 2.0F, 2.0F, 1.0F,
                                new CubeDeformation(0.08F)),
                PartPose.m_171419_(-3.1F, -25.0F, -7.2F));
        glowRoot.m_171599_("damage_crack_left", CubeListBuilder.m_171558_()
                        .m_171514_(120, 88).m_171488_(-0.6F, -3.0F, -0.45F, 1.2F, 6.0F, 0.9F,
                                new CubeDeformation(0.03F)),
                PartPose.m_171423_(-5.0F, -5.0F, -6.35F, 0.0F, 0.0F, -0.52F));
        glowRoot.m_171599_("damage_crack_right", CubeListBuilder.m_171558_()
                        .m_171514_(120, 88).m_171488_(-0.55F, -2.5F, -0.45F, 1.1F, 5.0F, 0.9F,
                                new CubeDeformation(0.03F)),
                PartPose.m_171423_(5.0F, -11.5F, -6.35F, 0.0F, 0.0F, 0.68F));
        glowRoot.m_171599_("damage_crack_lower", CubeListBuilder.m_171558_()
                        .m_171514_(120, 88).m_171488_(-0.55F, -2.25F, -0.45F, 1.1F, 4.5F, 0.9F,
                                new CubeDeformation(0.03F)),
                PartPose.m_171423_(4.0F, -2.0F, -6.35F, 0.0F, 0.0F, -0.74F));

        // The sapling sits at ground level (y=24) under root, outside the body, so body sinking
        // and scaling do not affect it. Only applyExpired makes it visible.
        root.m_171599_("sapling_root", CubeListBuilder.m_171558_()
                        .m_171514_(0, 68).m_171488_(-1.25F, -9.0F, -1.25F, 2.5F, 9.0F, 2.5F,
                                new CubeDeformation(0.08F))
                        .m_171514_(32, 68).m_171488_(-4.5F, -14.0F, -4.5F, 9.0F, 6.0F, 9.0F,
                                new CubeDeformation(0.18F)),
                PartPose.m_171419_(0.0F, 24.0F, 0.0F));
        return LayerDefinition.m_171565_(mesh, TEXTURE_WIDTH, TEXTURE_HEIGHT);
    }

    /**
     * Returns the top of the tree, which holds the body, glow and sapling groups together.
     */
    @Override
    public @NotNull ModelPart m_142109_() {
        return root;
    }

    /**
     * Per-frame pose entry point. Every step below builds on a freshly reset state, so the order
     * of the calls decides which step wins when two of them write the same field.
     */
    @Override
    public void m_6973_(@NotNull WoodenGuardianEntity entity, float walkPosition, float walkSpeed,
                          float ageInTicks, float netHeadYaw, float headPitch) {
        // Restores each part reached from root and sets its three scale fields to 1 and its
        // f_104207_ flag to true. Without this, the += adjustments made later would pile up from
        // frame to frame.
        root.m_171331_().forEach(part -> {
            part.m_233569_();
            part.f_233553_ = 1.0F;
            part.f_233554_ = 1.0F;
            part.f_233555_ = 1.0F;
            part.f_104207_ = true;
        });
        // These two are switched back off right after the loop turned them on, so only applyAttack
        // and applyExpired can show them.
        whipRoot.f_104207_ = false;
        saplingRoot.f_104207_ = false;

        // A max-health value of zero or below gives a ratio of 0 instead of a division, which
        // means the cracks show.
        float healthRatio = entity.m_21233_() <= 0.0F
                ? 0.0F
                : entity.m_21223_() / entity.m_21233_();
        // The cracks appear at half health or below, for example 10 of 20 gives 0.5 and shows
        // them. This check also runs on the release path.
        boolean showCracks = healthRatio <= 0.5F;
        damageCrackLeft.f_104207_ = showCracks;
        damageCrackRight.f_104207_ = showCracks;
        damageCrackLower.f_104207_ = showCracks;

        // The fraction between the whole-tick counter and ageInTicks is limited to 0..1. Forcing
        // it to 0 while the entity is frozen holds every animation at its last whole tick.
        float partial = TimeStasisClientEffects.isEntityVisuallyFrozen(entity)
                ? 0.0F
                : Mth.m_14036_(ageInTicks - entity.f_19797_, 0.0F, 1.0F);
        // A guardian that is no longer active skips the active steps completely, and its pose
        // comes only from the release timer.
        if (!entity.isActivePhase()) {
            applyTerminalPose(entity, partial);
            syncGlowWithBody();
            return;
        }

        // Assembly runs first because it sets the group scale and offset that later steps add to.
        // applyGuardMode and applyAttack assign the arm rotations outright, so the attack replaces
        // the intercept arms, which in turn replace the walking swing. The sync step must come
        // last so it reads the final torso and head.
        float age = entity.activeAge() + partial;
        applyAssembly(age);
        applyIdle(age, netHeadYaw, headPitch);
        applyMovement(entity, age);
        applyGuardMode(entity, age);
        applyAttack(entity, age);
        syncGlowWithBody();
    }

    /**
     * The body grows upward over 8 ticks. At age 4, smooth(0.5) gives 0.5 and yScale is 0.61, so
     * the offset is 24 × 0.39 = 9.36. Adding 24 × (1 − yScale) keeps the feet at y=24 while the
     * height scales.
     */
    private void applyAssembly(float age) {
        float assemble = smooth(Mth.m_14036_(age / 8.0F, 0.0F, 1.0F));
        float yScale = Mth.m_14179_(assemble, 0.22F, 1.0F);
        bodyRoot.f_233554_ = yScale;
        glowRoot.f_233554_ = yScale;
        bodyRoot.f_104201_ = 24.0F * (1.0F - yScale);
        glowRoot.f_104201_ = bodyRoot.f_104201_;

        // The core and eyes start growing at age 5 and reach full size at age 8. At age 6.5 the
        // input is 0.5, so they sit at half scale.
        float coreReveal = smooth(Mth.m_14036_((age - 5.0F) / 3.0F, 0.0F, 1.0F));
        core.f_233553_ = core.f_233554_ = core.f_233555_ = coreReveal;
        leftEye.f_233553_ = leftEye.f_233554_ = leftEye.f_233555_ = coreReveal;
        rightEye.f_233553_ = rightEye.f_233554_ = rightEye.f_233555_ = coreReveal;
    }

    /**
     * The breathing offset shrinks toward the extremities in this order: torso 1, head 0.72, arms
     * 0.62, crown 0.46.
     */
    private void applyIdle(float age, float netHeadYaw, float headPitch) {
        float breath = Mth.m_14031_(age * 0.085F) * 0.42F;
        torso.f_104201_ += breath;
        head.f_104201_ += breath * 0.72F;
        leftUpperArm.f_104201_ += breath * 0.62F;
        rightUpperArm.f_104201_ += breath * 0.62F;
        backCrown.f_104201_ += breath * 0.46F;

        // Multiplies onto coreReveal rather than replacing it, so the pulse stays hidden until
        // assembly reveals the core.
        core.f_233553_ *= 0.94F + Mth.m_14031_(age * 0.18F) * 0.08F;
        core.f_233554_ *= 0.94F + Mth.m_14031_(age * 0.18F) * 0.08F;
        core.f_233555_ *= 0.94F + Mth.m_14031_(age * 0.18F) * 0.08F;

        // 0.017453292 converts degrees to radians. After the limit and scaling, the head turns by
        // at most 0.42 × 0.38 ≈ 0.16 in yaw and 0.28 × 0.30 = 0.084 in pitch.
        head.f_104204_ += Mth.m_14036_(netHeadYaw * 0.017453292F, -0.42F, 0.42F) * 0.38F;
        head.f_104203_ += Mth.m_14036_(headPitch * 0.017453292F, -0.28F, 0.28F) * 0.30F;

        // The two branches receive opposite roll, so they sway in mirror image.
        float branchSway = Mth.m_14031_(age * 0.045F) * 0.045F;
        leftCrownBranch.f_104205_ += branchSway;
        rightCrownBranch.f_104205_ -= branchSway;
    }

    /**
     * Walking is animated only in FOLLOW or INTERCEPT mode. The horizontal speed is scaled by 6
     * and kept within 0..1, so a speed of 0.1 gives a walkAmount of 0.6.
     */
    private void applyMovement(WoodenGuardianEntity entity, float age) {
        boolean movingMode = entity.guardMode() == WoodenGuardianEntity.GuardMode.FOLLOW
                || entity.guardMode() == WoodenGuardianEntity.GuardMode.INTERCEPT;
        double horizontalSpeedSqr = entity.m_20184_().m_165925_();
        float walkAmount = movingMode ? Mth.m_14036_((float) Math.sqrt(horizontalSpeedSqr) * 6.0F, 0.0F, 1.0F) : 0.0F;
        // A walkAmount below 0.04 (a speed under about 0.0067) leaves the idle pose untouched, so
        // tiny drift does not make the legs twitch.
        if (walkAmount < 0.04F) {
            return;
        }

        // Each lower leg bends only while its own leg swings back, through the max(0, …) term. The
        // left knee uses −legSwing and the right uses +legSwing, matching the opposite signs on
        // the thighs.
        float legSwing = Mth.m_14031_(age * 0.31F) * 0.62F * walkAmount;
        leftLeg.f_104203_ += legSwing;
        rightLeg.f_104203_ -= legSwing;
        leftLowerLeg.f_104203_ += Math.max(0.0F, -legSwing) * 0.58F;
        rightLowerLeg.f_104203_ += Math.max(0.0F, legSwing) * 0.58F;
        leftUpperArm.f_104203_ -= legSwing * 0.45F;
        // Subtracting −legSwing adds it, so the arms swing opposite to each other and against
        // their legs at 0.45 of the leg amplitude.
        rightUpperArm.f_104203_ -= -legSwing * 0.45F;
        torso.f_104204_ += Mth.m_14031_(age * 0.155F) * 0.04F * walkAmount;
    }

    /**
     * Assigns the arm and forearm angles outright, which discards the idle and walking arm motion
     * while INTERCEPT is active. The widen factor pulses around 0.90, so the arm pitch stays near
     * −1.06.
     */
    private void applyGuardMode(WoodenGuardianEntity entity, float age) {
        if (entity.guardMode() == WoodenGuardianEntity.GuardMode.INTERCEPT) {
            float widen = 0.90F + Mth.m_14031_(age * 0.16F) * 0.04F;
            leftUpperArm.f_104203_ = -1.18F * widen;
            rightUpperArm.f_104203_ = -1.18F * widen;
            leftUpperArm.f_104204_ = -0.44F;
            rightUpperArm.f_104204_ = 0.44F;
            leftUpperArm.f_104205_ = -0.70F;
            rightUpperArm.f_104205_ = 0.70F;
            leftForearm.f_104203_ = -0.42F;
            rightForearm.f_104203_ = -0.42F;
        }
    }

    /**
     * An unset or future attackAnimationStartAge gives a negative attackAge and leaves the pose
     * unchanged.
     */
    private void applyAttack(WoodenGuardianEntity entity, float age) {
        float attackAge = age - entity.attackAnimationStartAge();
        if (attackAge < 0.0F || attackAge > ATTACK_ANIMATION_TICKS) {
            return;
        }

        // pulse peaks at the middle of the window, while secondWave only begins after 45% of it.
        // At attackAge 7 the progress is 0.5, and the right arm pitch is about −0.35 − 2.05 + 0.02
        // = −2.38. At the end, pulse falls back to 0 and secondWave reaches 1, giving −0.35 + 0.72
        // = 0.37.
        float progress = Mth.m_14036_(attackAge / ATTACK_ANIMATION_TICKS, 0.0F, 1.0F);
        float pulse = Mth.m_14031_(progress * 3.1415927F);
        float secondWave = smooth(Mth.m_14036_((progress - 0.45F) / 0.55F, 0.0F, 1.0F));
        // Overrides the hidden flag set in m_6973_ for as long as the window lasts.
        whipRoot.f_104207_ = true;

        // The torso and head turns are added to the idle values, while the arm angles below are
        // assigned and so override any intercept pose.
        torso.f_104204_ -= pulse * 0.34F;
        head.f_104204_ += pulse * 0.16F;
        rightUpperArm.f_104203_ = -0.35F - pulse * 2.05F + secondWave * 0.72F;
        rightUpperArm.f_104204_ = pulse * 0.42F;
        rightUpperArm.f_104205_ = -0.12F - pulse * 0.36F;
        rightForearm.f_104203_ = -pulse * 0.88F;
        leftUpperArm.f_104203_ = -0.32F - pulse * 0.42F;
        leftUpperArm.f_104205_ = 0.08F + pulse * 0.25F;

        // The whip yaw runs one full cycle over the window. Each segment has an extra phase offset
        // of 0.8, so the wave travels down the whip toward its tip.
        whipRoot.f_104203_ = -0.48F - pulse * 0.74F;
        whipRoot.f_104204_ = Mth.m_14031_(progress * 6.2831855F) * 0.56F;
        whipSegmentOne.f_104205_ += Mth.m_14031_(progress * 6.2831855F + 0.8F) * 0.46F;
        whipSegmentTwo.f_104205_ += Mth.m_14031_(progress * 6.2831855F + 1.6F) * 0.60F;
    }

    /**
     * fade goes from 0 to 1 over TERMINAL_ANIMATION_TICKS. At a release time of 20, smooth(0.5)
     * gives 0.5, so the core and eyes are at half scale. Their scale never drops below 0.02.
     */
    private void applyTerminalPose(WoodenGuardianEntity entity, float partial) {
        float release = entity.releaseAge() + partial;
        float fade = smooth(Mth.m_14036_(release / TERMINAL_ANIMATION_TICKS, 0.0F, 1.0F));
        core.f_233553_ = core.f_233554_ = core.f_233555_ = Math.max(0.02F, 1.0F - fade);
        leftEye.f_233553_ = leftEye.f_233554_ = leftEye.f_233555_ = Math.max(0.02F, 1.0F - fade);
        rightEye.f_233553_ = rightEye.f_233554_ = rightEye.f_233555_ = Math.max(0.02F, 1.0F - fade);

        // Only DESTROYED and EXPIRED have their own poses, and every other reason falls to
        // applyEarthReturn.
        switch (entity.releaseReason()) {
            case DESTROYED -> applyDestroyed(fade);
            case EXPIRED -> applyExpired(fade);
            default -> applyEarthReturn(fade);
        }
    }

    /**
     * When fully faded, the body drops 17 units and the torso tips forward by 1.18. The body
     * squashes to 1.08 width and 0.76 height. The glow group copies the same offset and scale so
     * the cracks and core stay on the body.
     */
    private void applyDestroyed(float fade) {
        bodyRoot.f_104201_ = 17.0F * fade;
        glowRoot.f_104201_ = bodyRoot.f_104201_;
        torso.f_104203_ = 1.18F * fade;
        head.f_104203_ = -0.62F * fade;
        head.f_104205_ = 0.32F * fade;
        leftUpperArm.f_104205_ = -1.05F * fade;
        rightUpperArm.f_104205_ = 1.18F * fade;
        leftLeg.f_104205_ = -0.34F * fade;
        rightLeg.f_104205_ = 0.38F * fade;
        backCrown.f_104203_ = -0.52F * fade;
        bodyRoot.f_233553_ = bodyRoot.f_233555_ = 1.0F + fade * 0.08F;
        bodyRoot.f_233554_ = 1.0F - fade * 0.24F;
        glowRoot.f_233553_ = glowRoot.f_233555_ = bodyRoot.f_233553_;
        glowRoot.f_233554_ = bodyRoot.f_233554_;
    }

    /**
     * sit finishes by a fade of about 0.61 (1 / 1.65), while bury only starts at 0.36. At a fade
     * of 0.5, sit is about 0.92 and bury about 0.12, so the body sinks about 7.35 + 5.27 ≈ 12.6
     * units. The total drop at the end is 51 units.
     */
    private void applyExpired(float fade) {
        float sit = smooth(Mth.m_14036_(fade * 1.65F, 0.0F, 1.0F));
        float bury = smooth(Mth.m_14036_((fade - 0.36F) / 0.64F, 0.0F, 1.0F));
        bodyRoot.f_104201_ = sit * 8.0F + bury * 43.0F;
        glowRoot.f_104201_ = bodyRoot.f_104201_;
        torso.f_104203_ = 0.22F * sit;
        head.f_104203_ = 0.28F * sit;
        leftLeg.f_104203_ = -1.12F * sit;
        rightLeg.f_104203_ = -1.12F * sit;
        leftLowerLeg.f_104203_ = 1.42F * sit;
        rightLowerLeg.f_104203_ = 1.42F * sit;
        leftUpperArm.f_104203_ = -0.76F * sit;
        rightUpperArm.f_104203_ = -0.76F * sit;
        leftUpperArm.f_104205_ = -0.32F * sit;
        rightUpperArm.f_104205_ = 0.32F * sit;
        // The crown branches add to their reset roll instead of replacing it, so they spread
        // outward from their rest angles.
        leftCrownBranch.f_104205_ += 0.22F * sit;
        rightCrownBranch.f_104205_ -= 0.22F * sit;
        // Only the width and depth shrink (to 0.7 at the end), and the height scale stays at its
        // reset value of 1.
        bodyRoot.f_233553_ = bodyRoot.f_233555_ = 1.0F - bury * 0.30F;
        glowRoot.f_233553_ = glowRoot.f_233555_ = bodyRoot.f_233553_;

        // The sapling grows for fade values between 0.44 and 0.74. Its width goes from 0 to 1 and
        // its height from 0.35 to 1. The visibility flag it sets also decides whether m_7695_
        // draws it.
        float sapling = smooth(Mth.m_14036_((fade - 0.44F) / 0.30F, 0.0F, 1.0F));
        saplingRoot.f_104207_ = sapling > 0.01F;
        saplingRoot.f_233553_ = saplingRoot.f_233555_ = sapling;
        saplingRoot.f_233554_ = Mth.m_14179_(sapling, 0.35F, 1.0F);
    }

    /**
     * When fully faded, the body sinks 58 units while twisting 0.86 in yaw. It narrows to 0.58
     * width and flattens to 0.38 height, and the glow group mirrors each value.
     */
    private void applyEarthReturn(float fade) {
        bodyRoot.f_104201_ = 58.0F * fade;
        glowRoot.f_104201_ = bodyRoot.f_104201_;
        bodyRoot.f_104204_ = 0.86F * fade;
        glowRoot.f_104204_ = bodyRoot.f_104204_;
        bodyRoot.f_233553_ = bodyRoot.f_233555_ = 1.0F - fade * 0.42F;
        bodyRoot.f_233554_ = 1.0F - fade * 0.62F;
        glowRoot.f_233553_ = glowRoot.f_233555_ = bodyRoot.f_233553_;
        glowRoot.f_233554_ = bodyRoot.f_233554_;
        leftUpperArm.f_104205_ = -0.92F * fade;
        rightUpperArm.f_104205_ = 0.92F * fade;
        leftCrownBranch.f_104205_ += 0.44F * fade;
        rightCrownBranch.f_104205_ -= 0.44F * fade;
    }

    /**
     * Each offset is a glow part's createBodyLayer position minus its parent's rest pivot, for
     * example crack left at −5 minus torso y 2 gives −7. attachToParent copies the parent's roll,
     * so each crack then gets its own tilt added back on top.
     */
    private void syncGlowWithBody() {
        attachToParent(core, torso, 0.0F, -10.5F, -6.25F);
        attachToParent(leftEye, head, 3.1F, -5.0F, -6.2F);
        attachToParent(rightEye, head, -3.1F, -5.0F, -6.2F);
        attachToParent(damageCrackLeft, torso, -5.0F, -7.0F, -6.35F);
        damageCrackLeft.f_104205_ += -0.52F;
        attachToParent(damageCrackRight, torso, 5.0F, -13.5F, -6.35F);
        damageCrackRight.f_104205_ += 0.68F;
        attachToParent(damageCrackLower, torso, 4.0F, -4.0F, -6.35F);
        damageCrackLower.f_104205_ += -0.74F;
    }

    // Places a glow part at a local offset rotated by the parent's pose, since the glow parts live outside the body tree.
    private static void attachToParent(ModelPart child, ModelPart parent,
                                       float localX, float localY, float localZ) {
        // The offset is first turned by the parent's pitch, which changes y and z.
        float cosPitch = Mth.m_14089_(parent.f_104203_);
        float sinPitch = Mth.m_14031_(parent.f_104203_);
        float pitchedY = localY * cosPitch - localZ * sinPitch;
        float pitchedZ = localY * sinPitch + localZ * cosPitch;

        // It is then turned by yaw, which mixes x with the already pitched z.
        float cosYaw = Mth.m_14089_(parent.f_104204_);
        float sinYaw = Mth.m_14031_(parent.f_104204_);
        float yawedX = localX * cosYaw + pitchedZ * sinYaw;
        float yawedZ = -localX * sinYaw + pitchedZ * cosYaw;

        // Roll comes last and mixes the yawed x with pitchedY, since yaw leaves y unchanged. For
        // example, with a torso pitch of 1.18 (cosPitch ≈ 0.381, sinPitch ≈ 0.925), the core
        // offset (−10.5, −6.25) in y and z becomes about (1.78, −12.09).
        float cosRoll = Mth.m_14089_(parent.f_104205_);
        float sinRoll = Mth.m_14031_(parent.f_104205_);
        float rolledX = yawedX * cosRoll - pitchedY * sinRoll;
        float rolledY = yawedX * sinRoll + pitchedY * cosRoll;

        // The result is the parent pivot plus the turned offset, and the child takes the parent's
        // rotation so that its faces line up with the parent.
        child.f_104200_ = parent.f_104200_ + rolledX;
        child.f_104201_ = parent.f_104201_ + rolledY;
        child.f_104202_ = parent.f_104202_ + yawedZ;
        child.f_104203_ = parent.f_104203_;
        child.f_104204_ = parent.f_104204_;
        child.f_104205_ = parent.f_104205_;
    }

    /**
     * Draws only the body group and, when its flag is set, the sapling. The glow group is drawn
     * only through renderGlow.
     */
    @Override
    public void m_7695_(@NotNull PoseStack poseStack, @NotNull VertexConsumer buffer, int light, int overlay,
                               float red, float green, float blue, float alpha) {
        bodyRoot.m_104306_(poseStack, buffer, light, overlay, red, green, blue, alpha);
        if (saplingRoot.f_104207_) {
            saplingRoot.m_104306_(poseStack, buffer, light, overlay, red, green, blue, alpha);
        }
    }

    /**
     * Draws only the glow group, separately from the body pass in m_7695_.
     */
    public void renderGlow(@NotNull PoseStack poseStack, @NotNull VertexConsumer buffer, int light, int overlay,
                           float red, float green, float blue, float alpha) {
        glowRoot.m_104306_(poseStack, buffer, light, overlay, red, green, blue, alpha);
    }

    /**
     * Eases an input between 0 and 1 using 3x² − 2x³. It fixes 0 at 0, 0.5 at 0.5 and 1 at 1,
     * while 0.25 gives 0.15625, so the motion starts and ends slowly.
     */
    private static float smooth(float value) {
        float clamped = Mth.m_14036_(value, 0.0F, 1.0F);
        return clamped * clamped * (3.0F - 2.0F * clamped);
    }
}
