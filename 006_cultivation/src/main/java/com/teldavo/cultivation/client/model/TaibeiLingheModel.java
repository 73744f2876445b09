/*
 * Builds and drives the client-side model for the Taibei Linghe entity. The static builder
 * assembles a named bone tree under a single "root" bone, and the constructor keeps handles to
 * that root, the head and the chain of bones leading to the sprout. Each frame the pose is reset,
 * one animation is chosen from the started tracks by a fixed priority and applied, and baby
 * sources then get a larger head. Rendering draws from the "root" child, and sproutInRenderSpace
 * replays the same parent-to-child transforms to report where a point on the sprout lies in the
 * caller's render space.
 */
package com.teldavo.cultivation.client.model;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.teldavo.cultivation.client.BeastRidingAnimations;
import com.teldavo.cultivation.client.TimeStasisClientEffects;
import com.teldavo.cultivation.entity.BeastAnimationSource;
import com.teldavo.cultivation.entity.TaibeiLingheEntity;

import net.minecraft.client.animation.AnimationDefinition;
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
import net.minecraft.world.entity.AnimationState;

import org.jetbrains.annotations.NotNull;
import org.joml.Vector3f;

/** 太倍灵狐模型。 */
public final class TaibeiLingheModel extends HierarchicalModel<TaibeiLingheEntity> {

    /**
     * Layer key under which the mesh from createBodyLayer is registered and later baked into the
     * ModelPart the constructor receives.
     */
    public static final ModelLayerLocation LAYER_LOCATION = new ModelLayerLocation(
            ResourceLocation.fromNamespaceAndPath("teldavo_cultivation", "taibei_linghe"), "main");

    /**
     * Base, emissive and eye-emissive texture locations in the teldavo_cultivation namespace;
     * their UV layout must match the texture offsets used by the bone builders below.
     */
    public static final ResourceLocation TEXTURE = ResourceLocation.fromNamespaceAndPath(
            "teldavo_cultivation", "textures/entity/taibei_linghe.png");

    public static final ResourceLocation EMISSIVE_TEXTURE = ResourceLocation.fromNamespaceAndPath(
            "teldavo_cultivation", "textures/entity/taibei_linghe_emissive.png");

    public static final ResourceLocation EYES_EMISSIVE_TEXTURE = ResourceLocation.fromNamespaceAndPath(
            "teldavo_cultivation", "textures/entity/taibei_linghe_eyes_emissive.png");

    /** 幼崽状态下脑袋的额外缩放系数。 */
    public static final float JUVENILE_HEAD_SCALE = 1.25f;
    /**
     * Offset in model pixels from the sprout bone's pivot to the point reported by
     * sproutInRenderSpace. Divided by 16 it becomes (0, -0.09375, -0.10625) blocks.
     */
    private static final org.joml.Vector3f SPROUT_SOCKET = new org.joml.Vector3f(0f, -1.5f, -1.7f);
    /**
     * Priority order used by visibleTrack: the first started track in this list wins. DEATH comes
     * first so it overrides everything, and movement tracks come last so any action can show over
     * walking. IDLE is last and is also the fallback.
     */
    private static final TaibeiLingheEntity.AnimationTrack[] VISUAL_PRIORITY = {
            TaibeiLingheEntity.AnimationTrack.DEATH, TaibeiLingheEntity.AnimationTrack.HURT,
            TaibeiLingheEntity.AnimationTrack.BITE, TaibeiLingheEntity.AnimationTrack.CAST_SEED,
            TaibeiLingheEntity.AnimationTrack.GUARD, TaibeiLingheEntity.AnimationTrack.SPIRIT_SENSE,
            TaibeiLingheEntity.AnimationTrack.FORAGE, TaibeiLingheEntity.AnimationTrack.SNIFF,
            TaibeiLingheEntity.AnimationTrack.RUN, TaibeiLingheEntity.AnimationTrack.WALK,
            TaibeiLingheEntity.AnimationTrack.IDLE};

    /**
     * The "root" child of the baked part, not the part passed to the constructor; rendering and
     * the per-frame reset both start here.
     */
    private final ModelPart root;
    /**
     * Kept so the juvenile scaling can be applied after the animation has written its pose.
     */
    private final ModelPart head;
    /**
     * Bones from root down to sprout in parent-to-child order. sproutInRenderSpace applies their
     * transforms in this order, so it must follow the hierarchy built in createBodyLayer.
     */
    private final ModelPart[] sproutChain;

    /**
     * Expects the tree built by createBodyLayer. Every lookup is by bone name, so renaming or
     * re-parenting a bone there must be matched here.
     */
    public TaibeiLingheModel(ModelPart root) {
        this.root = root.m_171324_("root");
        ModelPart body = this.root.m_171324_("body");
        ModelPart chest = body.m_171324_("chest");
        this.head = chest.m_171324_("head");
        // The sprout bone is read from the head, matching boneSprout, which attaches it to the
        // head.
        this.sproutChain = new ModelPart[]{this.root, body, chest, this.head, this.head.m_171324_("sprout")};
    }

    /**
     * Creates the mesh. Each bone helper attaches its bone to the parent it is given and returns
     * the new bone, so the order of the calls only matters where a child needs its parent's return
     * value.
     */
    public static LayerDefinition createBodyLayer() {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition partDefinition = mesh.m_171576_();

        // Everything hangs under this bone, so the outer mesh root carries no geometry of its own.
        PartDefinition root = boneRoot(partDefinition);

        // Chest hangs from body and head from chest, so a body animation carries the chest, head,
        // jaw, ears and sprout with it.
        PartDefinition body = boneBody(root);
        PartDefinition chest = boneChest(body);

        PartDefinition head = boneHead(chest);
        boneJaw(head);
        boneSprout(head);
        boneEarL(head);

        // Legs attach to root, not to body, so tilting or bobbing the body does not move the legs.
        // Each paw is a child of its leg and follows the leg's swing.
        PartDefinition leg_fl = boneLegFl(root);
        bonePawFl(leg_fl);
        PartDefinition leg_bl = boneLegBl(root);
        bonePawBl(leg_bl);

        // The right ear is added after the left legs, but it is still parented to head; the place
        // of this call does not change the hierarchy.
        boneEarR(head);
        PartDefinition leg_fr = boneLegFr(root);
        bonePawFr(leg_fr);
        PartDefinition leg_br = boneLegBr(root);
        bonePawBr(leg_br);

        // The tail is a three-link chain from body: base, then mid, then tip. Rotating an earlier
        // link carries every later one.
        PartDefinition tail_base = boneTailBase(body);
        PartDefinition tail_mid = boneTailMid(tail_base);
        boneTailTip(tail_mid);

        // The two 128 values have to cover every texture offset plus box size used in the helpers,
        // e.g. the offset 124 on paw_bl.
        return LayerDefinition.m_171565_(mesh, 128, 128);
    }

    /**
     * The root pivot sits at y 24, the usual ground-level origin for entity models. Children use
     * offsets relative to it, so body at -6.8 ends up at 17.2.
     */
    private static PartDefinition boneRoot(PartDefinition p) {
        return p.m_171599_("root", CubeListBuilder.m_171558_(),
                PartPose.m_171419_(0.0f, 24.0f, 0.0f));
    }

    /**
     * The three boxes with no extra rotation form the trunk, an underside slab and a narrow dorsal
     * ridge. The bone pivot is shifted 1 pixel backwards so the trunk spans z -4.4 to 8.2 in root
     * space.
     */
    private static PartDefinition boneBody(PartDefinition root) {
        PartDefinition body = root.m_171599_("body", CubeListBuilder.m_171558_()
                        .m_171514_(0, 0).m_171481_(-4.4f, -4.5f, -5.4f, 8.8f, 7.2f, 12.6f)
                        .m_171514_(44, 0).m_171481_(-3.25f, 0.6f, -5.2f, 6.5f, 2.8f, 10.8f)
                        .m_171514_(44, 14).m_171481_(-1.8f, -5.43f, -4.7f, 3.6f, 1.7f, 10.8f),
                PartPose.m_171419_(0.0f, -6.8f, 1.0f));
        // The body_rot children exist only to hold tilted boxes, since a box can only be rotated
        // through the bone that carries it. Here the rear block tips by about -4 degrees
        // (-0.069813 rad).
        PartDefinition body_rot1 = body.m_171599_("body_rot1", CubeListBuilder.m_171558_()
                        .m_171514_(74, 14).m_171481_(-4.05f, -3.2f, -2.8f, 8.1f, 6.4f, 5.6f),
                PartPose.m_171423_(0f, -0.4f, 5.5f, -0.069813f, 0f, 0f));
        // Paired plates mirror each other in x, with a z roll of plus or minus 15 degrees
        // (0.261799 rad) and a 5 degree pitch. Left and right partners use opposite roll signs.
        PartDefinition body_rot4 = body.m_171599_("body_rot4", CubeListBuilder.m_171558_()
                        .m_171514_(92, 36).m_171481_(-1.95f, -0.775f, -1.75f, 3.9f, 1.55f, 3.5f),
                PartPose.m_171423_(1.62f, -5.25f, -2.35f, 0.087266f, 0f, 0.261799f));
        PartDefinition body_rot5 = body.m_171599_("body_rot5", CubeListBuilder.m_171558_()
                        .m_171514_(0, 40).m_171481_(-1.95f, -0.775f, -1.75f, 3.9f, 1.55f, 3.5f),
                PartPose.m_171423_(-1.62f, -5.25f, -2.01f, 0.087266f, 0f, -0.261799f));
        PartDefinition body_rot6 = body.m_171599_("body_rot6", CubeListBuilder.m_171558_()
                        .m_171514_(56, 36).m_171481_(-2.2f, -0.775f, -1.95f, 4.4f, 1.55f, 3.9f),
                PartPose.m_171423_(1.83f, -5.55f, 0.6f, 0.087266f, 0f, 0.261799f));
        PartDefinition body_rot7 = body.m_171599_("body_rot7", CubeListBuilder.m_171558_()
                        .m_171514_(74, 36).m_171481_(-2.2f, -0.775f, -1.95f, 4.4f, 1.55f, 3.9f),
                PartPose.m_171423_(-1.83f, -5.55f, 0.94f, 0.087266f, 0f, -0.261799f));
        PartDefinition body_rot8 = body.m_171599_("body_rot8", CubeListBuilder.m_171558_()
                        .m_171514_(56, 42).m_171481_(-1.85f, -0.775f, -1.75f, 3.7f, 1.55f, 3.5f),
                PartPose.m_171423_(1.62f, -5.15f, 4.2f, -0.139626f, 0f, 0.261799f));
        PartDefinition body_rot9 = body.m_171599_("body_rot9", CubeListBuilder.m_171558_()
                        .m_171514_(72, 42).m_171481_(-1.85f, -0.775f, -1.75f, 3.7f, 1.55f, 3.5f),
                PartPose.m_171423_(-1.62f, -5.15f, 4.54f, -0.139626f, 0f, -0.261799f));
        // Three very thin plates, only 0.36 pixels tall, placed just above the larger plates and
        // sharing their rotations.
        PartDefinition body_rot10 = body.m_171599_("body_rot10", CubeListBuilder.m_171558_()
                        .m_171514_(10, 56).m_171481_(-0.8f, -0.18f, -0.85f, 1.6f, 0.36f, 1.7f),
                PartPose.m_171423_(2.41904f, -5.91383f, -2.9261f, 0.087266f, 0f, 0.261799f));
        PartDefinition body_rot11 = body.m_171599_("body_rot11", CubeListBuilder.m_171558_()
                        .m_171514_(18, 56).m_171481_(-0.8f, -0.18f, -0.85f, 1.6f, 0.36f, 1.7f),
                PartPose.m_171423_(-2.43134f, -6.24876f, 0.16466f, 0.087266f, 0f, -0.261799f));
        PartDefinition body_rot12 = body.m_171599_("body_rot12", CubeListBuilder.m_171558_()
                        .m_171514_(26, 56).m_171481_(-0.8f, -0.18f, -0.85f, 1.6f, 0.36f, 1.7f),
                PartPose.m_171423_(1.98527f, -5.93366f, 4.57213f, -0.139626f, 0f, 0.261799f));
        return body;
    }

    /**
     * The chest pivot is 4 pixels forward of the body pivot. The head pivot is set relative to it,
     * so moving the chest moves the head.
     */
    private static PartDefinition boneChest(PartDefinition body) {
        PartDefinition chest = body.m_171599_("chest", CubeListBuilder.m_171558_()
                        .m_171514_(0, 20).m_171481_(-4.2f, -4.1f, -3.2f, 8.4f, 6.5f, 5.0f),
                PartPose.m_171419_(0.0f, -0.2f, -4.0f));
        // Front plates pitched by 8 and 11 degrees (0.139626 and 0.191986 rad) to slope the front
        // of the chest.
        PartDefinition chest_rot1 = chest.m_171599_("chest_rot1", CubeListBuilder.m_171558_()
                        .m_171514_(112, 26).m_171481_(-3.2f, -2.7f, -0.65f, 6.4f, 5.4f, 1.3f),
                PartPose.m_171423_(0f, -0.1f, -3.1f, 0.139626f, 0f, 0f));
        PartDefinition chest_rot2 = chest.m_171599_("chest_rot2", CubeListBuilder.m_171558_()
                        .m_171514_(98, 54).m_171481_(-1.85f, -1.3f, -0.55f, 3.7f, 2.6f, 1.1f),
                PartPose.m_171423_(0f, 2.2f, -2.9f, 0.191986f, 0f, 0f));
        return chest;
    }

    /**
     * The main head block plus muzzle pieces reaching forward to z -7.235. Its pivot is 3 pixels
     * up and back from the chest pivot, which is where head rotations turn.
     */
    private static PartDefinition boneHead(PartDefinition chest) {
        PartDefinition head = chest.m_171599_("head", CubeListBuilder.m_171558_()
                        .m_171514_(80, 0).m_171481_(-4.3f, -3.7f, -4.9f, 8.6f, 6.1f, 6.8f)
                        .m_171514_(92, 58).m_171481_(-1.05f, -3.6f, -5.16f, 2.1f, 2.6f, 0.36f)
                        .m_171514_(88, 42).m_171481_(-2.4f, -0.45f, -6.7f, 4.8f, 2.7f, 3.0f)
                        .m_171514_(98, 58).m_171481_(-1.0f, -0.3f, -7.235f, 2.0f, 1.3f, 0.65f)
                        .m_171514_(84, 54).m_171481_(-1.75f, 1.96f, -7.0f, 3.5f, 0.42f, 2.9f),
                PartPose.m_171419_(0.0f, -3.0f, -3.0f));
        // Head details on their own bones for rotation. Bones 6 to 11 sit on the +x side and 12 to
        // 17 mirror them in x with the yaw and roll signs flipped; an edit to one side needs the
        // matching edit on the other.
        PartDefinition head_rot1 = head.m_171599_("head_rot1", CubeListBuilder.m_171558_()
                        .m_171514_(28, 28).m_171481_(-3.55f, -0.7f, -2.7f, 7.1f, 1.4f, 5.4f),
                PartPose.m_171423_(0f, -3.1f, -0.8f, 0.05236f, 0f, 0f));
        // Panels only 0.06 pixels deep placed on the face surface, built with the overload that
        // takes a deformation and two extra 0.5 factors.
        PartDefinition head_rot6 = head.m_171599_("head_rot6", CubeListBuilder.m_171558_()
                        .m_171514_(8, 22).m_171496_(-1.51f, -1.325f, -0.03f, 3.02f, 2.65f, 0.06f, CubeDeformation.f_171458_, 0.5f, 0.5f),
                PartPose.m_171423_(2.77f, -1.03f, -5.04f, 0f, -0.069813f, 0f));
        PartDefinition head_rot7 = head.m_171599_("head_rot7", CubeListBuilder.m_171558_()
                        .m_171514_(59, 27).m_171496_(-1.07f, -0.915f, -0.03f, 2.14f, 1.83f, 0.06f, CubeDeformation.f_171458_, 0.5f, 0.5f),
                PartPose.m_171423_(2.78f, -1.11f, -5.095f, 0f, -0.069813f, 0f));
        // Cheek pieces angled outward by 5 to 27 degrees of roll (0.087266 to 0.471239 rad) to
        // widen the face.
        PartDefinition head_rot8 = head.m_171599_("head_rot8", CubeListBuilder.m_171558_()
                        .m_171514_(58, 54).m_171481_(-0.225f, -1.14f, -1.8f, 0.45f, 2.28f, 3.6f),
                PartPose.m_171423_(4.32f, -0.42f, -2.6f, 0f, 0f, 0.087266f));
        PartDefinition head_rot9 = head.m_171599_("head_rot9", CubeListBuilder.m_171558_()
                        .m_171514_(0, 32).m_171481_(-1.15f, -1.45f, -2.05f, 2.3f, 2.9f, 4.1f),
                PartPose.m_171423_(4.07f, 1.17f, -1.65f, 0f, 0.15708f, 0.314159f));
        PartDefinition head_rot10 = head.m_171599_("head_rot10", CubeListBuilder.m_171558_()
                        .m_171514_(68, 54).m_171481_(-0.675f, -0.9f, -1.25f, 1.35f, 1.8f, 2.5f),
                PartPose.m_171423_(5.03f, 1.45f, -0.35f, 0f, 0.20944f, 0.471239f));
        PartDefinition head_rot11 = head.m_171599_("head_rot11", CubeListBuilder.m_171558_()
                        .m_171514_(52, 60).m_171481_(-0.24f, -0.49f, -0.26f, 0.48f, 0.98f, 0.52f),
                PartPose.m_171423_(1.43f, 2.22f, -6.12f, 0f, 0f, 0.10472f));
        PartDefinition head_rot12 = head.m_171599_("head_rot12", CubeListBuilder.m_171558_()
                        .m_171514_(52, 21).m_171496_(-1.51f, -1.325f, -0.03f, 3.02f, 2.65f, 0.06f, CubeDeformation.f_171458_, 0.5f, 0.5f),
                PartPose.m_171423_(-2.77f, -1.03f, -5.04f, 0f, 0.069813f, 0f));
        PartDefinition head_rot13 = head.m_171599_("head_rot13", CubeListBuilder.m_171558_()
                        .m_171514_(54, 27).m_171496_(-1.07f, -0.915f, -0.03f, 2.14f, 1.83f, 0.06f, CubeDeformation.f_171458_, 0.5f, 0.5f),
                PartPose.m_171423_(-2.78f, -1.11f, -5.095f, 0f, 0.069813f, 0f));
        PartDefinition head_rot14 = head.m_171599_("head_rot14", CubeListBuilder.m_171558_()
                        .m_171514_(48, 54).m_171481_(-0.225f, -1.14f, -1.8f, 0.45f, 2.28f, 3.6f),
                PartPose.m_171423_(-4.32f, -0.42f, -2.6f, 0f, 0f, -0.087266f));
        PartDefinition head_rot15 = head.m_171599_("head_rot15", CubeListBuilder.m_171558_()
                        .m_171514_(54, 28).m_171481_(-1.15f, -1.45f, -2.05f, 2.3f, 2.9f, 4.1f),
                PartPose.m_171423_(-4.07f, 1.17f, -1.65f, 0f, -0.15708f, -0.314159f));
        PartDefinition head_rot16 = head.m_171599_("head_rot16", CubeListBuilder.m_171558_()
                        .m_171514_(76, 54).m_171481_(-0.675f, -0.9f, -1.25f, 1.35f, 1.8f, 2.5f),
                PartPose.m_171423_(-5.03f, 1.45f, -0.35f, 0f, -0.20944f, -0.471239f));
        PartDefinition head_rot17 = head.m_171599_("head_rot17", CubeListBuilder.m_171558_()
                        .m_171514_(54, 60).m_171481_(-0.24f, -0.49f, -0.26f, 0.48f, 0.98f, 0.52f),
                PartPose.m_171423_(-1.43f, 2.22f, -6.12f, 0f, 0f, -0.10472f));
        return head;
    }

    /**
     * The jaw is a separate child of the head with its pivot 2 down and 3 forward, so animations
     * can open it without moving the rest of the head.
     */
    private static PartDefinition boneJaw(PartDefinition head) {
        return head.m_171599_("jaw", CubeListBuilder.m_171558_()
                        .m_171514_(30, 44).m_171481_(-1.8f, 0.1f, -3.5f, 3.6f, 0.8f, 3.3f),
                PartPose.m_171419_(0.0f, 2.0f, -3.0f));
    }

    /**
     * The sprout pivot at y -3.6 matches the top of the head block (-3.7). sproutInRenderSpace
     * measures SPROUT_SOCKET from this pivot.
     */
    private static PartDefinition boneSprout(PartDefinition head) {
        // 生长枢纽：整套植物挂在这根骨骼下，任意方向旋转 sprout 即可一起摆动。
        PartDefinition sprout = head.m_171599_("sprout", CubeListBuilder.m_171558_(),
                PartPose.m_171419_(0.0f, -3.6f, -1.0f));
        // A stem tilted about -13 degrees and two leaves rolled about -27 and +29 degrees in
        // opposite directions, all moving with the sprout bone.
        PartDefinition sprout_rot0 = sprout.m_171599_("sprout_rot0", CubeListBuilder.m_171558_()
                        .m_171514_(34, 56).m_171481_(-0.21f, -0.825f, -0.22f, 0.42f, 1.65f, 0.44f),
                PartPose.m_171423_(-0.05f, -0.7f, -0.1f, 0f, 0f, -0.226893f));
        PartDefinition sprout_rot1 = sprout.m_171599_("sprout_rot1", CubeListBuilder.m_171558_()
                        .m_171514_(104, 58).m_171481_(-0.9f, -0.175f, -0.475f, 1.8f, 0.35f, 0.95f),
                PartPose.m_171423_(0.83f, -1.45f, -0.1f, -0.139626f, -0.261799f, -0.471239f));
        PartDefinition sprout_rot2 = sprout.m_171599_("sprout_rot2", CubeListBuilder.m_171558_()
                        .m_171514_(110, 58).m_171481_(-0.825f, -0.17f, -0.425f, 1.65f, 0.34f, 0.85f),
                PartPose.m_171423_(-0.8f, -1.9f, -0.05f, 0.10472f, 0.296706f, 0.506145f));
        return sprout;
    }

    /**
     * An empty pivot bone at x 3.6 on top of the head, with three child pieces sharing the same 8
     * degree yaw and 18 degree roll. The whole ear turns when ear_l is rotated.
     */
    private static PartDefinition boneEarL(PartDefinition head) {
        PartDefinition ear_l = head.m_171599_("ear_l", CubeListBuilder.m_171558_(),
                PartPose.m_171419_(3.6f, -3.3f, 0.0f));
        PartDefinition ear_l_rot0 = ear_l.m_171599_("ear_l_rot0", CubeListBuilder.m_171558_()
                        .m_171514_(0, 52).m_171481_(-1.3f, -1.2f, -0.9f, 2.6f, 2.4f, 1.8f),
                PartPose.m_171423_(0.33f, -0.58f, 0f, 0f, -0.139626f, 0.314159f));
        PartDefinition ear_l_rot1 = ear_l.m_171599_("ear_l_rot1", CubeListBuilder.m_171558_()
                        .m_171514_(0, 58).m_171481_(-0.9f, -0.55f, -0.75f, 1.8f, 1.1f, 1.5f),
                PartPose.m_171423_(0.5f, -1.35f, 0.06f, 0f, -0.139626f, 0.314159f));
        PartDefinition ear_l_rot2 = ear_l.m_171599_("ear_l_rot2", CubeListBuilder.m_171558_()
                        .m_171514_(116, 58).m_171481_(-0.775f, -0.75f, -0.115f, 1.55f, 1.5f, 0.23f),
                PartPose.m_171423_(0.39f, -0.78f, -0.91f, 0f, -0.139626f, 0.314159f));
        return ear_l;
    }

    /**
     * Front-left leg: an upper box and a narrower lower box, pivoting 6 pixels above the root, at
     * y 18 in root space.
     */
    private static PartDefinition boneLegFl(PartDefinition root) {
        return root.m_171599_("leg_fl", CubeListBuilder.m_171558_()
                        .m_171514_(28, 36).m_171481_(-1.55f, -0.95f, -1.75f, 3.1f, 4.5f, 3.5f)
                        .m_171514_(110, 48).m_171481_(-1.175f, 2.29f, -1.53f, 2.35f, 2.9f, 2.7f),
                PartPose.m_171419_(3.9f, -6.0f, -3.8f));
    }

    /**
     * The paw pivot is 4.8 below the leg pivot, at y 22.8 in root space. The three small boxes in
     * front are spaced 0.85 apart in x across the paw front.
     */
    private static PartDefinition bonePawFl(PartDefinition leg_fl) {
        return leg_fl.m_171599_("paw_fl", CubeListBuilder.m_171558_()
                        .m_171514_(58, 48).m_171481_(-1.425f, -0.44f, -1.895f, 2.85f, 1.52f, 3.55f)
                        .m_171514_(28, 60).m_171481_(0.605f, 0.495f, -2.395f, 0.49f, 0.45f, 0.81f)
                        .m_171514_(32, 60).m_171481_(-0.245f, 0.495f, -2.395f, 0.49f, 0.45f, 0.81f)
                        .m_171514_(36, 60).m_171481_(-1.095f, 0.495f, -2.395f, 0.49f, 0.45f, 0.81f),
                PartPose.m_171419_(0.0f, 4.8f, -0.4f));
    }

    /**
     * The back-left leg uses the same boxes as the front one, placed 9.1 pixels further back at z
     * 5.3, with its own texture offsets.
     */
    private static PartDefinition boneLegBl(PartDefinition root) {
        return root.m_171599_("leg_bl", CubeListBuilder.m_171558_()
                        .m_171514_(14, 32).m_171481_(-1.55f, -0.95f, -1.75f, 3.1f, 4.5f, 3.5f)
                        .m_171514_(86, 48).m_171481_(-1.175f, 2.29f, -1.53f, 2.35f, 2.9f, 2.7f),
                PartPose.m_171419_(4.1f, -6.0f, 5.3f));
    }

    /**
     * Same layout as the other paws; only the texture offsets differ.
     */
    private static PartDefinition bonePawBl(PartDefinition leg_bl) {
        return leg_bl.m_171599_("paw_bl", CubeListBuilder.m_171558_()
                        .m_171514_(0, 46).m_171481_(-1.425f, -0.44f, -1.895f, 2.85f, 1.52f, 3.55f)
                        .m_171514_(124, 58).m_171481_(0.605f, 0.495f, -2.395f, 0.49f, 0.45f, 0.81f)
                        .m_171514_(8, 60).m_171481_(-0.245f, 0.495f, -2.395f, 0.49f, 0.45f, 0.81f)
                        .m_171514_(12, 60).m_171481_(-1.095f, 0.495f, -2.395f, 0.49f, 0.45f, 0.81f),
                PartPose.m_171419_(0.0f, 4.8f, -0.4f));
    }

    /**
     * Mirror of the left ear: x offsets and the yaw and roll signs are negated.
     */
    private static PartDefinition boneEarR(PartDefinition head) {
        PartDefinition ear_r = head.m_171599_("ear_r", CubeListBuilder.m_171558_(),
                PartPose.m_171419_(-3.6f, -3.3f, 0.0f));
        PartDefinition ear_r_rot0 = ear_r.m_171599_("ear_r_rot0", CubeListBuilder.m_171558_()
                        .m_171514_(38, 54).m_171481_(-1.3f, -1.2f, -0.9f, 2.6f, 2.4f, 1.8f),
                PartPose.m_171423_(-0.33f, -0.58f, 0f, 0f, 0.139626f, -0.314159f));
        PartDefinition ear_r_rot1 = ear_r.m_171599_("ear_r_rot1", CubeListBuilder.m_171558_()
                        .m_171514_(84, 58).m_171481_(-0.9f, -0.55f, -0.75f, 1.8f, 1.1f, 1.5f),
                PartPose.m_171423_(-0.5f, -1.35f, 0.06f, 0f, 0.139626f, -0.314159f));
        PartDefinition ear_r_rot2 = ear_r.m_171599_("ear_r_rot2", CubeListBuilder.m_171558_()
                        .m_171514_(120, 58).m_171481_(-0.775f, -0.75f, -0.115f, 1.55f, 1.5f, 0.23f),
                PartPose.m_171423_(-0.39f, -0.78f, -0.91f, 0f, 0.139626f, -0.314159f));
        return ear_r;
    }

    /**
     * Right-side legs mirror the left ones in x (-3.9 and -4.1) and keep their own texture
     * offsets.
     */
    private static PartDefinition boneLegFr(PartDefinition root) {
        return root.m_171599_("leg_fr", CubeListBuilder.m_171558_()
                        .m_171514_(42, 36).m_171481_(-1.55f, -0.95f, -1.75f, 3.1f, 4.5f, 3.5f)
                        .m_171514_(14, 50).m_171481_(-1.175f, 2.29f, -1.53f, 2.35f, 2.9f, 2.7f),
                PartPose.m_171419_(-3.9f, -6.0f, -3.8f));
    }

    private static PartDefinition bonePawFr(PartDefinition leg_fr) {
        return leg_fr.m_171599_("paw_fr", CubeListBuilder.m_171558_()
                        .m_171514_(72, 48).m_171481_(-1.425f, -0.44f, -1.895f, 2.85f, 1.52f, 3.55f)
                        .m_171514_(40, 60).m_171481_(0.605f, 0.495f, -2.395f, 0.49f, 0.45f, 0.81f)
                        .m_171514_(44, 60).m_171481_(-0.245f, 0.495f, -2.395f, 0.49f, 0.45f, 0.81f)
                        .m_171514_(48, 60).m_171481_(-1.095f, 0.495f, -2.395f, 0.49f, 0.45f, 0.81f),
                PartPose.m_171419_(0.0f, 4.8f, -0.4f));
    }

    /**
     * Back-right leg, mirroring leg_bl in x.
     */
    private static PartDefinition boneLegBr(PartDefinition root) {
        return root.m_171599_("leg_br", CubeListBuilder.m_171558_()
                        .m_171514_(112, 34).m_171481_(-1.55f, -0.95f, -1.75f, 3.1f, 4.5f, 3.5f)
                        .m_171514_(98, 48).m_171481_(-1.175f, 2.29f, -1.53f, 2.35f, 2.9f, 2.7f),
                PartPose.m_171419_(-4.1f, -6.0f, 5.3f));
    }

    private static PartDefinition bonePawBr(PartDefinition leg_br) {
        return leg_br.m_171599_("paw_br", CubeListBuilder.m_171558_()
                        .m_171514_(44, 48).m_171481_(-1.425f, -0.44f, -1.895f, 2.85f, 1.52f, 3.55f)
                        .m_171514_(16, 60).m_171481_(0.605f, 0.495f, -2.395f, 0.49f, 0.45f, 0.81f)
                        .m_171514_(20, 60).m_171481_(-0.245f, 0.495f, -2.395f, 0.49f, 0.45f, 0.81f)
                        .m_171514_(24, 60).m_171481_(-1.095f, 0.495f, -2.395f, 0.49f, 0.45f, 0.81f),
                PartPose.m_171419_(0.0f, 4.8f, -0.4f));
    }

    /**
     * Tail links are empty pivot bones whose geometry sits on a rotated child. Swinging a link
     * turns around the joint instead of around the box centre.
     */
    private static PartDefinition boneTailBase(PartDefinition body) {
        PartDefinition tail_base = body.m_171599_("tail_base", CubeListBuilder.m_171558_(),
                PartPose.m_171419_(0.0f, -0.6f, 6.0f));
        PartDefinition tail_base_rot0 = tail_base.m_171599_("tail_base_rot0", CubeListBuilder.m_171558_()
                        .m_171514_(74, 26).m_171481_(-1.9f, -1.8f, -2.9f, 3.8f, 3.6f, 5.8f),
                PartPose.m_171423_(0f, 0.15f, 2.5f, -0.05236f, 0f, 0f));
        return tail_base;
    }

    /**
     * The mid link pivots 5 pixels behind the base link, which places it at the base segment's far
     * end.
     */
    private static PartDefinition boneTailMid(PartDefinition tail_base) {
        PartDefinition tail_mid = tail_base.m_171599_("tail_mid", CubeListBuilder.m_171558_(),
                PartPose.m_171419_(0.0f, 0.2f, 5.0f));
        PartDefinition tail_mid_rot0 = tail_mid.m_171599_("tail_mid_rot0", CubeListBuilder.m_171558_()
                        .m_171514_(102, 14).m_171481_(-2.4f, -2.2f, -2.95f, 4.8f, 4.4f, 5.9f),
                PartPose.m_171423_(0f, -0.7f, 2.25f, 0.226893f, 0f, 0f));
        return tail_mid;
    }

    /**
     * The tip has two pieces sharing a 20 degree pitch (0.349066 rad); the second sits further
     * back to close off the tail.
     */
    private static PartDefinition boneTailTip(PartDefinition tail_mid) {
        PartDefinition tail_tip = tail_mid.m_171599_("tail_tip", CubeListBuilder.m_171558_(),
                PartPose.m_171419_(0.0f, -1.4f, 5.0f));
        PartDefinition tail_tip_rot0 = tail_tip.m_171599_("tail_tip_rot0", CubeListBuilder.m_171558_()
                        .m_171514_(94, 26).m_171481_(-1.825f, -1.75f, -2.35f, 3.65f, 3.5f, 4.7f),
                PartPose.m_171423_(0f, -0.8f, 1.8f, 0.349066f, 0f, 0f));
        PartDefinition tail_tip_rot1 = tail_tip.m_171599_("tail_tip_rot1", CubeListBuilder.m_171558_()
                        .m_171514_(26, 50).m_171481_(-1.275f, -1.35f, -1.3f, 2.55f, 2.7f, 2.6f),
                PartPose.m_171423_(0f, -1.49f, 3.4f, 0.349066f, 0f, 0f));
        return tail_tip;
    }

    /**
     * Returns the "root" child kept by the constructor, the same part that rendering draws and the
     * reset walks.
     */
    @Override
    @NotNull
    public ModelPart m_142109_() {
        return root;
    }

    /**
     * Per-frame pose entry for the entity. The entity is passed on as a BeastAnimationSource, so
     * entity and riding poses share one code path.
     */
    @Override
    public void m_6973_(@NotNull TaibeiLingheEntity entity, float limbSwing, float limbSwingAmount,
                        float ageInTicks, float netHeadYaw, float headPitch) {
        setupAnimFrom(entity, limbSwing, limbSwingAmount, ageInTicks, netHeadYaw, headPitch);
    }

    /** 按动画源（含骑乘包装）设置姿态，幼崽时额外放大脑袋。 */
    public void setupAnimFrom(@NotNull BeastAnimationSource ridingOriginal, float limbSwing,
                              float limbSwingAmount, float ageInTicks, float netHeadYaw,
                              float headPitch) {
        // Every later read goes through the wrapped source, so the riding wrapper can supply the
        // tracks, speed and baby flag used here.
        BeastAnimationSource source = BeastRidingAnimations.wrap(ridingOriginal);
        // Returns every part to its rest pose first. Without this, leftovers from a track that
        // stopped would stay, and the juvenile head multiply would compound from frame to frame.
        this.root.m_171331_().forEach(ModelPart::m_233569_);
        // The switch below has no default, so Java requires it to cover every AnimationTrack
        // constant. Adding a constant breaks compilation until a case is added here.
        TaibeiLingheEntity.AnimationTrack track = visibleTrack(source);
        AnimationDefinition anim = switch (track) {
            case RUN -> TaibeiLingheRunAnimations.RUN;
            case WALK -> TaibeiLingheWalkAnimations.WALK;
            case IDLE -> TaibeiLingheIdleAnimations.IDLE;
            case SNIFF -> TaibeiLingheSniffAnimations.SNIFF;
            case DEATH -> TaibeiLingheDeathAnimations.DEATH;
            case HURT -> TaibeiLingheHurtAnimations.HURT;
            case FORAGE -> TaibeiLingheForageAnimations.FORAGE;
            case BITE -> TaibeiLingheBiteAnimations.BITE;
            case CAST_SEED -> TaibeiLingheCastSeedAnimations.CAST_SEED;
            case GUARD -> TaibeiLingheGuardAnimations.GUARD;
            case SPIRIT_SENSE -> TaibeiLingheSpiritSenseAnimations.SPIRIT_SENSE;
        };
        // While the owner is visually frozen, a value read from the owner replaces ageInTicks as
        // the animation time, so the pose stops following the per-frame age.
        float animationAge = TimeStasisClientEffects.isEntityVisuallyFrozen(source.animationOwner())
                ? source.animationOwner().f_19797_ : ageInTicks;
        // Looked up again for the chosen track. When visibleTrack fell back to IDLE because
        // nothing was started, that state may not be running, and the model can stay in its rest
        // pose.
        AnimationState state = source.animationStateForNetworkId(track.networkId());
        // A source with no state for this network id gets no animation and keeps the reset pose,
        // which avoids passing null into the animation call.
        if (state != null)
            this.m_233385_(state, anim, animationAge, source.animationSpeed());
        // Applied after the animation, so it scales whatever the animation left. A keyframed head
        // scale of 1.1 becomes 1.375. Children such as the jaw, ears and sprout are drawn inside
        // the head and grow with it.
        if (source.animationBaby()) {
            // 幼崽时把脑袋整块再放大一点
            head.f_233553_ *= JUVENILE_HEAD_SCALE;
            head.f_233554_ *= JUVENILE_HEAD_SCALE;
            head.f_233555_ *= JUVENILE_HEAD_SCALE;
        }
    }

    /**
     * Checks tracks in VISUAL_PRIORITY order and returns the first one whose state exists and is
     * started. If HURT and WALK are both started, HURT wins because it comes earlier in the list.
     */
    private static TaibeiLingheEntity.AnimationTrack visibleTrack(BeastAnimationSource source) {
        for (TaibeiLingheEntity.AnimationTrack track : VISUAL_PRIORITY) {
            AnimationState state = source.animationStateForNetworkId(track.networkId());
            if (state != null && state.m_216984_()) return track;
        }
        // Reached only when no listed track is started or has a state.
        return TaibeiLingheEntity.AnimationTrack.IDLE;
    }

    /** 返回 sprout 挂点在当前渲染空间中的位置。 */
    public org.joml.Vector3f sproutInRenderSpace(PoseStack pose) {
        // Pushes so that the temporary transforms below can be discarded and the caller's stack
        // ends up unchanged.
        pose.m_85836_();
        // Applies each bone's transform from root down to sprout. Because the transforms compose,
        // skipping a bone or changing the order would give a different point.
        for (ModelPart part : sproutChain) part.m_104299_(pose);
        // Model offsets are in pixels, and dividing by 16 turns them into the block units of the
        // pose stack.
        pose.m_252880_(SPROUT_SOCKET.x() / 16f, SPROUT_SOCKET.y() / 16f, SPROUT_SOCKET.z() / 16f);
        // Transforming the origin by the accumulated matrix gives the socket's position in the
        // caller's render space. A fresh vector is used so the returned value belongs to the
        // caller.
        org.joml.Vector3f position = pose.m_85850_().m_252922_().transformPosition(new org.joml.Vector3f());
        // Pops the entry pushed above. It must run before returning, or the caller's later draws
        // would inherit the sprout transform.
        pose.m_85849_();
        return position;
    }

    /**
     * Draws from the "root" child with the caller's light, overlay and colour. The texture is
     * chosen by whoever supplies the vertex consumer.
     */
    @Override
    public void m_7695_(@NotNull PoseStack poseStack, @NotNull VertexConsumer vertexConsumer,
                        int packedLight, int packedOverlay, float red, float green, float blue, float alpha) {
        // Rendering root draws the whole tree, because each child is drawn inside its parent's
        // transform.
        root.m_104306_(poseStack, vertexConsumer, packedLight, packedOverlay, red, green, blue, alpha);
    }
}
