/*
 * Defines a four-legged beast as a tree of named bones, poses it each frame from a single
 * animation clip, draws it, and reports where three fixed points on it end up. createBodyLayer
 * builds the tree parent-first from the bone helpers. The constructor then finds root, body,
 * chest, neck and head in the baked tree and keeps them as two transform chains. setupAnimFrom
 * wraps its source, picks the highest-priority track whose state passes visibleTrack's check, maps
 * that track to a clip, and applies the clip with an age that switches to the tick count for
 * visually frozen entities. The socket methods replay a chain's transforms on a pose stack to turn
 * a fixed offset into a render-space point, so they see whatever pose the last setupAnimFrom call
 * left on those parts.
 */
package com.teldavo.cultivation.client.model;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.teldavo.cultivation.client.BeastRidingAnimations;
import com.teldavo.cultivation.client.TimeStasisClientEffects;
import com.teldavo.cultivation.entity.BeastAnimationSource;
import com.teldavo.cultivation.entity.QingxiaoYulinEntity;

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
import net.minecraft.world.entity.AnimationState;

import org.jetbrains.annotations.NotNull;
import org.joml.Vector3f;

/**
 * The only mutable state is the poses held by the baked parts. Each setupAnimFrom call overwrites
 * what the previous call left, so the parts always reflect whichever source was posed last.
 */
public final class QingxiaoYulinModel extends HierarchicalModel<QingxiaoYulinEntity> {
    /**
     * Layer identifier built from the mod namespace, the model path qingxiao_yulin and the layer
     * name main. Nothing inside this class reads it.
     */
    public static final ModelLayerLocation LAYER_LOCATION = new ModelLayerLocation(
            ResourceLocation.fromNamespaceAndPath("teldavo_cultivation", "qingxiao_yulin"),
            "main");
    /**
     * Base texture path. The UV offsets passed to m_171514_ in the bone helpers all fall inside
     * the 256 by 147 bounds given with the mesh in createBodyLayer.
     */
    public static final ResourceLocation TEXTURE = ResourceLocation.fromNamespaceAndPath(
            "teldavo_cultivation", "textures/entity/qingxiao_yulin.png");
    /**
     * A second texture path declared next to TEXTURE. Nothing in this class draws with it or
     * selects it.
     */
    public static final ResourceLocation EMISSIVE_TEXTURE = ResourceLocation.fromNamespaceAndPath(
            "teldavo_cultivation", "textures/entity/qingxiao_yulin_emissive.png");

    /**
     * Mouth point in model units from the head's origin. It equals the offset given to
     * socket_mouth in boneSocketMouth, and the two must be kept equal by hand, because
     * socketInRenderSpace reads this constant and never that part.
     */
    private static final Vector3f MOUTH_SOCKET = new Vector3f(0.0F, 1.5F, -15.0F);
    /**
     * Crown point from the head's origin, duplicating the offset of socket_crown in
     * boneSocketCrown. Change both together or the returned point drifts away from the bone.
     */
    private static final Vector3f CROWN_SOCKET = new Vector3f(0.0F, -13.0F, 2.0F);
    /**
     * Heart point from the chest's origin rather than the head's, matching socket_heart, which
     * boneSocketHeart attaches to chest. For that reason heartInRenderSpace pairs it with
     * chestChain.
     */
    private static final Vector3f HEART_SOCKET = new Vector3f(0.0F, 2.0F, -8.0F);

    // The first active track in this order is the one that gets rendered.
    private static final QingxiaoYulinEntity.AnimationTrack[] VISUAL_PRIORITY = {
            QingxiaoYulinEntity.AnimationTrack.DEATH,
            QingxiaoYulinEntity.AnimationTrack.HURT,
            QingxiaoYulinEntity.AnimationTrack.QI_CAST,
            QingxiaoYulinEntity.AnimationTrack.LONG_LEAP,
            QingxiaoYulinEntity.AnimationTrack.REAR_STOMP,
            QingxiaoYulinEntity.AnimationTrack.TAIL_SWEEP,
            QingxiaoYulinEntity.AnimationTrack.ANTLER_STRIKE,
            QingxiaoYulinEntity.AnimationTrack.ROAR,
            QingxiaoYulinEntity.AnimationTrack.ALERT,
            QingxiaoYulinEntity.AnimationTrack.REST_EXIT,
            QingxiaoYulinEntity.AnimationTrack.REST_ENTER,
            QingxiaoYulinEntity.AnimationTrack.REST,
            QingxiaoYulinEntity.AnimationTrack.GRAZE,
            QingxiaoYulinEntity.AnimationTrack.RUN,
            QingxiaoYulinEntity.AnimationTrack.WALK,
            QingxiaoYulinEntity.AnimationTrack.IDLE
    };

    /**
     * The part named root found under the baked tree, one level below the tree itself. It is what
     * m_142109_ returns and what m_7695_ draws from.
     */
    private final ModelPart root;
    /**
     * Parts from root down to head in parent-to-child order, the same nesting createBodyLayer
     * builds. socketInRenderSpace applies them in this order, so reordering would compose the
     * transforms wrongly.
     */
    private final ModelPart[] headChain;
    /**
     * Leading part of headChain that stops at chest, the parent of socket_heart. Neck and head
     * motion therefore never reach the heart point.
     */
    private final ModelPart[] chestChain;

    /**
     * Expects a baked tree with the names and nesting from createBodyLayer. Each lookup walks one
     * level down by name from the previous part, so renaming or re-parenting root, body, chest,
     * neck or head in the layer breaks these lookups.
     */
    public QingxiaoYulinModel(ModelPart bakedRoot) {
        this.root = bakedRoot.m_171324_("root");
        ModelPart body = root.m_171324_("body");
        ModelPart chest = body.m_171324_("chest");
        ModelPart neck = chest.m_171324_("neck");
        ModelPart head = neck.m_171324_("head");
        // Every part in both arrays is a live part of this model, not a copy of it, so the arrays
        // always see the current poses.
        this.headChain = new ModelPart[]{root, body, chest, neck, head};
        this.chestChain = new ModelPart[]{root, body, chest};
    }

    /**
     * Builds bones parent-first: each helper takes the PartDefinition it attaches to and returns
     * the new one, so a child's call can only come after its parent's. The front legs hang from
     * chest and the hind legs from body, so chest animation moves the front legs but never the
     * hind ones.
     */
    public static LayerDefinition createBodyLayer() {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition parts = mesh.m_171576_();
        // Every other bone is created below this one, so a pose on root carries the whole model.
        PartDefinition root = boneRoot(parts);
        PartDefinition body = boneBody(root);
        PartDefinition chest = boneChest(body);
        PartDefinition neck = boneNeck(chest);
        PartDefinition head = boneHead(neck);
        // The return values of the jaw, mane and ear helpers are dropped because nothing else is
        // attached below them. The jaw and ears hang from head, the mane from neck.
        boneJaw(head);
        boneMane(neck);
        boneEarL(head);
        boneEarR(head);
        // Each leg is a three-level chain of leg, shin and hoof, so rotating the upper leg carries
        // the shin and hoof with it, and rotating the shin carries only the hoof.
        PartDefinition flLeg = boneFrontLegL(chest);
        PartDefinition flShin = boneFrontShinL(flLeg);
        boneFrontHoofL(flShin);
        // The hind chain hangs from body rather than chest, which keeps the hind legs still when
        // the chest is animated.
        PartDefinition hlLeg = boneHindLegL(body);
        PartDefinition hlShin = boneHindShinL(hlLeg);
        boneHindHoofL(hlShin);
        PartDefinition frLeg = boneFrontLegR(chest);
        PartDefinition frShin = boneFrontShinR(frLeg);
        boneFrontHoofR(frShin);
        PartDefinition hrLeg = boneHindLegR(body);
        PartDefinition hrShin = boneHindShinR(hrLeg);
        boneHindHoofR(hrShin);
        // The four tail segments nest one inside the next, so a rotation on tail_1 swings all four
        // while one on tail_4 moves only the tip.
        PartDefinition tail1 = boneTail1(body);
        PartDefinition tail2 = boneTail2(tail1);
        PartDefinition tail3 = boneTail3(tail2);
        boneTail4(tail3);
        // Sockets hold no cubes and only mark points. Their offsets are duplicated in the
        // MOUTH_SOCKET, CROWN_SOCKET and HEART_SOCKET constants that socketInRenderSpace actually
        // reads.
        boneSocketMouth(head);
        boneSocketCrown(head);
        boneSocketHeart(chest);
        // The 256 and 147 passed with the mesh bound every m_171514_ pair in the helpers; the
        // largest used, such as (252, 142), stay under them.
        return LayerDefinition.m_171565_(mesh, 256, 147);
    }

    /**
     * Empty pivot offset 24 units on y with no rotation. Body's -29 on y is measured from here, so
     * body's origin lands at y -5 in the layer's space (24 + -29).
     */
    private static PartDefinition boneRoot(PartDefinition parent) {
        return parent.m_171599_("root", CubeListBuilder.m_171558_(),
                PartPose.m_171419_(0.0F, 24.0F, 0.0F));
    }

    /**
     * Body sits at (0, -29, 3) from root and carries the chest, the hind legs and the tail, so
     * each of those inherits this offset before adding its own.
     */
    private static PartDefinition boneBody(PartDefinition parent) {
        // The first box spans x -7.5 to 7.5 and z -13.5 to 11.5. The three boxes after it overlap
        // its rear and underside to fill out the shape.
        PartDefinition body = parent.m_171599_("body", CubeListBuilder.m_171558_()
                .m_171514_(0, 0).m_171481_(-7.5F, -8.5F, -13.5F, 15.0F, 15.0F, 25.0F)
                .m_171514_(202, 25).m_171481_(-6.25F, -7.2F, 6.4F, 12.5F, 12.8F, 9.4F)
                .m_171514_(136, 26).m_171481_(-7.1F, -8.2F, 10.5F, 14.2F, 13.0F, 9.0F)
                .m_171514_(136, 0).m_171481_(-5.2F, 3.55F, -12.75F, 10.4F, 3.3F, 22.5F),
                PartPose.m_171419_(0.0F, -29.0F, 3.0F));
        // The four side plates come in mirrored pairs: body_rot6 and body_rot7 repeat body_rot4
        // and body_rot5 with the x offset and z rotation negated. Only the texture offsets differ.
        body.m_171599_("body_rot4", CubeListBuilder.m_171558_()
                .m_171514_(241, 108).m_171481_(-0.625F, -2.25F, -3.0F, 1.25F, 4.5F, 6.0F),
                PartPose.m_171423_(7.3F, -4.3F, 14.1F, 0.279253F, 0.0F, 0.15708F));
        body.m_171599_("body_rot5", CubeListBuilder.m_171558_()
                .m_171514_(149, 109).m_171481_(-0.625F, -2.25F, -3.0F, 1.25F, 4.5F, 6.0F),
                PartPose.m_171423_(7.3F, -1.5F, 14.8F, 0.279253F, 0.0F, 0.15708F));
        body.m_171599_("body_rot6", CubeListBuilder.m_171558_()
                .m_171514_(164, 109).m_171481_(-0.625F, -2.25F, -3.0F, 1.25F, 4.5F, 6.0F),
                PartPose.m_171423_(-7.3F, -4.3F, 14.1F, 0.279253F, 0.0F, -0.15708F));
        body.m_171599_("body_rot7", CubeListBuilder.m_171558_()
                .m_171514_(179, 109).m_171481_(-0.625F, -2.25F, -3.0F, 1.25F, 4.5F, 6.0F),
                PartPose.m_171423_(-7.3F, -1.5F, 14.8F, 0.279253F, 0.0F, -0.15708F));
        // body_rot8 to body_rot11 run along the centre line at x 0, stepping back in z from -9.5
        // to 11 while their boxes shrink, all with the same 0.314159 x tilt.
        body.m_171599_("body_rot8", CubeListBuilder.m_171558_()
                .m_171514_(220, 82).m_171481_(-1.9F, -2.5F, -4.05F, 3.8F, 5.0F, 8.1F),
                PartPose.m_171423_(0.0F, -12.0F, -9.5F, 0.314159F, 0.0F, 0.0F));
        body.m_171599_("body_rot9", CubeListBuilder.m_171558_()
                .m_171514_(60, 98).m_171481_(-1.7F, -1.8F, -4.05F, 3.4F, 3.6F, 8.1F),
                PartPose.m_171423_(0.0F, -10.2F, -3.0F, 0.314159F, 0.0F, 0.0F));
        body.m_171599_("body_rot10", CubeListBuilder.m_171558_()
                .m_171514_(113, 98).m_171481_(-1.5F, -1.25F, -4.05F, 3.0F, 2.5F, 8.1F),
                PartPose.m_171423_(0.0F, -9.4F, 4.0F, 0.314159F, 0.0F, 0.0F));
        body.m_171599_("body_rot11", CubeListBuilder.m_171558_()
                .m_171514_(31, 107).m_171481_(-1.3F, -1.0F, -4.05F, 2.6F, 2.0F, 8.1F),
                PartPose.m_171423_(0.0F, -9.0F, 11.0F, 0.314159F, 0.0F, 0.0F));
        return body;
    }

    /**
     * Chest sits at (0, -3, -13) from body. Its children (neck, both front legs and socket_heart)
     * all move with it, which is why chestChain stops here.
     */
    private static PartDefinition boneChest(PartDefinition parent) {
        PartDefinition chest = parent.m_171599_("chest", CubeListBuilder.m_171558_()
                .m_171514_(80, 0).m_171481_(-8.1F, -9.5F, -5.2F, 16.2F, 18.2F, 11.8F),
                PartPose.m_171419_(0.0F, -3.0F, -13.0F));
        // chest_rot1 and chest_rot2 sit on the centre line at x 0 with only small x tilts, so they
        // have no mirrored partner.
        chest.m_171599_("chest_rot1", CubeListBuilder.m_171558_()
                .m_171514_(171, 66).m_171481_(-5.9F, -2.7F, -5.0F, 11.8F, 5.4F, 10.0F),
                PartPose.m_171423_(0.0F, -7.0F, 2.4F, 0.122173F, 0.0F, 0.0F));
        chest.m_171599_("chest_rot2", CubeListBuilder.m_171558_()
                .m_171514_(215, 66).m_171481_(-5.3F, -5.4F, -2.2F, 10.6F, 10.8F, 4.4F),
                PartPose.m_171423_(0.0F, 4.3F, -3.9F, 0.174533F, 0.0F, 0.0F));
        // chest_rot6 to chest_rot8 mirror chest_rot3 to chest_rot5 with the x offset and z
        // rotation negated. Going down each side, the pieces step back and the z tilt eases from
        // 0.244346 through 0.20944 to 0.174533.
        chest.m_171599_("chest_rot3", CubeListBuilder.m_171558_()
                .m_171514_(25, 79).m_171481_(-0.825F, -2.65F, -4.0F, 1.65F, 5.3F, 8.0F),
                PartPose.m_171423_(8.25F, -3.5F, 1.6F, 0.261799F, 0.0F, 0.244346F));
        chest.m_171599_("chest_rot4", CubeListBuilder.m_171558_()
                .m_171514_(62, 84).m_171481_(-0.825F, -2.65F, -4.0F, 1.65F, 5.3F, 8.0F),
                PartPose.m_171423_(8.31F, -0.95F, 3.0F, 0.261799F, 0.0F, 0.20944F));
        chest.m_171599_("chest_rot5", CubeListBuilder.m_171558_()
                .m_171514_(82, 84).m_171481_(-0.825F, -2.65F, -4.0F, 1.65F, 5.3F, 8.0F),
                PartPose.m_171423_(8.37F, 1.6F, 4.4F, 0.261799F, 0.0F, 0.174533F));
        chest.m_171599_("chest_rot6", CubeListBuilder.m_171558_()
                .m_171514_(102, 84).m_171481_(-0.825F, -2.65F, -4.0F, 1.65F, 5.3F, 8.0F),
                PartPose.m_171423_(-8.25F, -3.5F, 1.6F, 0.261799F, 0.0F, -0.244346F));
        chest.m_171599_("chest_rot7", CubeListBuilder.m_171558_()
                .m_171514_(122, 84).m_171481_(-0.825F, -2.65F, -4.0F, 1.65F, 5.3F, 8.0F),
                PartPose.m_171423_(-8.31F, -0.95F, 3.0F, 0.261799F, 0.0F, -0.20944F));
        chest.m_171599_("chest_rot8", CubeListBuilder.m_171558_()
                .m_171514_(25, 93).m_171481_(-0.825F, -2.65F, -4.0F, 1.65F, 5.3F, 8.0F),
                PartPose.m_171423_(-8.37F, 1.6F, 4.4F, 0.261799F, 0.0F, -0.174533F));
        return chest;
    }

    /**
     * Neck has no cubes of its own; its shape comes from the two tilted children. Its pose acts
     * only as the pivot that carries the head, jaw, ears and mane.
     */
    private static PartDefinition boneNeck(PartDefinition parent) {
        PartDefinition neck = parent.m_171599_("neck", CubeListBuilder.m_171558_(),
                PartPose.m_171419_(0.0F, -3.0F, -5.0F));
        // Both neck pieces tilt about 0.64 to 0.68 on x around offsets ahead of the neck pivot, so
        // they slope toward the head rather than standing upright.
        neck.m_171599_("neck_rot0", CubeListBuilder.m_171558_()
                .m_171514_(202, 0).m_171481_(-5.2F, -7.15F, -5.25F, 10.4F, 14.3F, 10.5F),
                PartPose.m_171423_(0.0F, -4.2F, -2.4F, 0.643501F, 0.0F, 0.0F));
        neck.m_171599_("neck_rot1", CubeListBuilder.m_171558_()
                .m_171514_(52, 40).m_171481_(-3.7F, -7.724467F, -2.15F, 7.4F, 15.448927F, 4.3F),
                PartPose.m_171423_(0.0F, -1.7F, -6.25F, 0.677834F, 0.0F, 0.0F));
        return neck;
    }

    /**
     * Head's origin is at (0, -10, -9) from neck. head_rot25 to head_rot40 mirror head_rot8 to
     * head_rot23 in order, with the x offset and the y and z rotations negated. An edit on one
     * side must be repeated on its partner to keep the head symmetric.
     */
    private static PartDefinition boneHead(PartDefinition parent) {
        // The last two boxes are a mirrored pair 0.38 wide: one spans x 5.6 to 5.98 and the other
        // x -5.98 to -5.6, both at the same y and z.
        PartDefinition head = parent.m_171599_("head", CubeListBuilder.m_171558_()
                .m_171514_(128, 120).m_171481_(-4.15F, 0.45F, -14.25F, 8.3F, 2.5F, 6.5F)
                .m_171514_(237, 137).m_171481_(-3.2F, -1.35F, -14.45F, 6.4F, 2.7F, 1.7F)
                .m_171514_(0, 107).m_171481_(-3.25F, 1.95F, -12.6F, 6.5F, 1.3F, 9.0F)
                .m_171514_(99, 130).m_171481_(5.6F, -3.65F, -6.425F, 0.38F, 2.8F, 4.15F)
                .m_171514_(89, 130).m_171481_(-5.98F, -3.65F, -6.425F, 0.38F, 2.8F, 4.15F),
                PartPose.m_171419_(0.0F, -10.0F, -9.0F));
        head.m_171599_("head_rot0", CubeListBuilder.m_171558_()
                .m_171514_(80, 30).m_171481_(-5.75F, -4.75F, -5.8F, 11.5F, 9.5F, 11.6F),
                PartPose.m_171423_(0.0F, -2.15F, -2.0F, 0.139626F, 0.0F, 0.0F));
        head.m_171599_("head_rot1", CubeListBuilder.m_171558_()
                .m_171514_(219, 96).m_171481_(-3.7F, -2.6F, -3.0F, 7.4F, 5.2F, 6.0F),
                PartPose.m_171423_(0.0F, -4.0F, -6.0F, 0.296706F, 0.0F, 0.0F));
        head.m_171599_("head_rot2", CubeListBuilder.m_171558_()
                .m_171514_(160, 82).m_171481_(-3.8F, -2.5F, -4.5F, 7.6F, 5.0F, 9.0F),
                PartPose.m_171423_(0.0F, 0.1F, -9.3F, 0.087266F, 0.0F, 0.0F));
        // head_rot6 shares head_rot1's 0.296706 tilt but sits higher, at y -6.1, and is only 0.65
        // deep.
        head.m_171599_("head_rot6", CubeListBuilder.m_171558_()
                .m_171514_(0, 143).m_171481_(-1.3F, -1.5F, -0.325F, 2.6F, 3.0F, 0.65F),
                PartPose.m_171423_(0.0F, -6.1F, -8.0F, 0.296706F, 0.0F, 0.0F));
        // head_rot8 and its partner head_rot25 sit at x 5.6 and -5.6 with z rotations of 0.20944
        // and -0.20944, an example of the mirroring rule above.
        head.m_171599_("head_rot8", CubeListBuilder.m_171558_()
                .m_171514_(62, 130).m_171481_(-0.95F, -0.8F, -2.55F, 1.9F, 1.6F, 5.1F),
                PartPose.m_171423_(5.6F, -4.1F, -4.5F, 0.174533F, 0.0F, 0.20944F));
        head.m_171599_("head_rot9", CubeListBuilder.m_171558_()
                .m_171514_(131, 109).m_171481_(-1.75F, -2.55F, -2.7F, 3.5F, 5.1F, 5.4F),
                PartPose.m_171423_(4.9F, 1.1F, -2.2F, 0.0F, 0.174533F, -0.139626F));
        head.m_171599_("head_rot10", CubeListBuilder.m_171558_()
                .m_171514_(252, 142).m_171481_(-0.375F, -1.2F, -0.425F, 0.75F, 2.4F, 0.85F),
                PartPose.m_171423_(2.9F, 2.65F, -10.4F, 0.15708F, 0.0F, -0.087266F));
        head.m_171599_("head_rot11", CubeListBuilder.m_171558_()
                .m_171514_(171, 138).m_171481_(-0.325F, -1.90286F, -0.35F, 0.65F, 3.80571F, 0.7F),
                PartPose.m_171423_(5.1F, 1.8F, -11.65F, -0.085679F, 0.0F, 1.801887F));
        head.m_171599_("head_rot12", CubeListBuilder.m_171558_()
                .m_171514_(252, 119).m_171481_(-0.26F, -2.605093F, -0.275F, 0.52F, 5.210193F, 0.55F),
                PartPose.m_171423_(8.05F, 1.75F, -9.55F, -0.917799F, 0.0F, 1.333948F));
        head.m_171599_("head_rot13", CubeListBuilder.m_171558_()
                .m_171514_(45, 143).m_171481_(-0.16F, -1.8F, -0.17F, 0.32F, 3.6F, 0.34F),
                PartPose.m_171423_(9.75F, 0.6F, -6.2F, -1.013116F, 0.0F, 0.41241F));
        // From head_rot14 on, the pieces reach as far as y -24.4 and x 16.2 from the head origin.
        // They extend well beyond the head block and swing with every head and neck rotation.
        head.m_171599_("head_rot14", CubeListBuilder.m_171558_()
                .m_171514_(207, 109).m_171481_(-1.3F, -3.899663F, -1.4F, 2.6F, 7.799333F, 2.8F),
                PartPose.m_171423_(4.5F, -9.5F, 1.0F, -0.269957F, 0.0F, 0.25169F));
        head.m_171599_("head_rot15", CubeListBuilder.m_171558_()
                .m_171514_(64, 110).m_171481_(-1.025F, -4.45F, -1.05F, 2.05F, 8.9F, 2.1F),
                PartPose.m_171423_(7.2F, -16.0F, 4.5F, -0.620443F, 0.0F, 0.54042F));
        head.m_171599_("head_rot16", CubeListBuilder.m_171558_()
                .m_171514_(116, 120).m_171481_(-0.625F, -3.951976F, -0.675F, 1.25F, 7.903946F, 1.35F),
                PartPose.m_171423_(10.65F, -20.9F, 9.85F, -0.847474F, 0.0F, 0.715092F));
        head.m_171599_("head_rot17", CubeListBuilder.m_171558_()
                .m_171514_(174, 138).m_171481_(-0.34F, -1.818085F, -0.36F, 0.68F, 3.636165F, 0.72F),
                PartPose.m_171423_(12.55F, -24.4F, 13.1F, -0.242156F, 0.0F, 0.154997F));
        head.m_171599_("head_rot18", CubeListBuilder.m_171558_()
                .m_171514_(70, 121).m_171481_(-0.675F, -3.691182F, -0.75F, 1.35F, 7.382372F, 1.5F),
                PartPose.m_171423_(6.5F, -12.7F, -1.4F, 0.824513F, 0.0F, 0.785398F));
        head.m_171599_("head_rot19", CubeListBuilder.m_171558_()
                .m_171514_(177, 138).m_171481_(-0.35F, -2.018158F, -0.4F, 0.7F, 4.036308F, 0.8F),
                PartPose.m_171423_(8.6F, -16.2F, -4.3F, 0.161285F, 0.0F, 0.218669F));
        head.m_171599_("head_rot20", CubeListBuilder.m_171558_()
                .m_171514_(76, 121).m_171481_(-0.675F, -3.383035F, -0.75F, 1.35F, 6.766065F, 1.5F),
                PartPose.m_171423_(10.15F, -17.5F, 3.8F, 0.250043F, 0.0F, 1.142848F));
        head.m_171599_("head_rot21", CubeListBuilder.m_171558_()
                .m_171514_(252, 125).m_171481_(-0.35F, -2.295348F, -0.4F, 0.7F, 4.590688F, 0.8F),
                PartPose.m_171423_(14.5F, -20.25F, 3.5F, -0.235226F, 0.0F, 0.802346F));
        head.m_171599_("head_rot22", CubeListBuilder.m_171558_()
                .m_171514_(109, 130).m_171481_(-0.675F, -2.749037F, -0.75F, 1.35F, 5.498077F, 1.5F),
                PartPose.m_171423_(12.85F, -21.9F, 9.85F, -0.057746F, 0.0F, 1.133005F));
        head.m_171599_("head_rot23", CubeListBuilder.m_171558_()
                .m_171514_(237, 142).m_171481_(-0.35F, -1.894996F, -0.4F, 0.7F, 3.789986F, 0.8F),
                PartPose.m_171423_(16.2F, -24.15F, 10.85F, -0.508775F, 0.0F, 0.715744F));
        // First of the mirrored pieces: compare head_rot8 at (5.6, -4.1, -4.5) with z rotation
        // 0.20944 against this piece at (-5.6, -4.1, -4.5) with -0.20944.
        head.m_171599_("head_rot25", CubeListBuilder.m_171558_()
                .m_171514_(48, 130).m_171481_(-0.95F, -0.8F, -2.55F, 1.9F, 1.6F, 5.1F),
                PartPose.m_171423_(-5.6F, -4.1F, -4.5F, 0.174533F, 0.0F, -0.20944F));
        head.m_171599_("head_rot26", CubeListBuilder.m_171558_()
                .m_171514_(113, 109).m_171481_(-1.75F, -2.55F, -2.7F, 3.5F, 5.1F, 5.4F),
                PartPose.m_171423_(-4.9F, 1.1F, -2.2F, 0.0F, -0.174533F, 0.139626F));
        head.m_171599_("head_rot27", CubeListBuilder.m_171558_()
                .m_171514_(41, 143).m_171481_(-0.375F, -1.2F, -0.425F, 0.75F, 2.4F, 0.85F),
                PartPose.m_171423_(-2.9F, 2.65F, -10.4F, 0.15708F, 0.0F, 0.087266F));
        head.m_171599_("head_rot28", CubeListBuilder.m_171558_()
                .m_171514_(240, 142).m_171481_(-0.325F, -1.90286F, -0.35F, 0.65F, 3.80571F, 0.7F),
                PartPose.m_171423_(-5.1F, 1.8F, -11.65F, -0.085679F, 0.0F, -1.801887F));
        head.m_171599_("head_rot29", CubeListBuilder.m_171558_()
                .m_171514_(125, 130).m_171481_(-0.26F, -2.605093F, -0.275F, 0.52F, 5.210193F, 0.55F),
                PartPose.m_171423_(-8.05F, 1.75F, -9.55F, -0.917799F, 0.0F, -1.333948F));
        head.m_171599_("head_rot30", CubeListBuilder.m_171558_()
                .m_171514_(47, 143).m_171481_(-0.16F, -1.8F, -0.17F, 0.32F, 3.6F, 0.34F),
                PartPose.m_171423_(-9.75F, 0.6F, -6.2F, -1.013116F, 0.0F, -0.41241F));
        head.m_171599_("head_rot31", CubeListBuilder.m_171558_()
                .m_171514_(53, 110).m_171481_(-1.3F, -3.899663F, -1.4F, 2.6F, 7.799333F, 2.8F),
                PartPose.m_171423_(-4.5F, -9.5F, 1.0F, -0.269957F, 0.0F, -0.25169F));
        head.m_171599_("head_rot32", CubeListBuilder.m_171558_()
                .m_171514_(73, 110).m_171481_(-1.025F, -4.45F, -1.05F, 2.05F, 8.9F, 2.1F),
                PartPose.m_171423_(-7.2F, -16.0F, 4.5F, -0.620443F, 0.0F, -0.54042F));
        head.m_171599_("head_rot33", CubeListBuilder.m_171558_()
                .m_171514_(122, 120).m_171481_(-0.625F, -3.951976F, -0.675F, 1.25F, 7.903946F, 1.35F),
                PartPose.m_171423_(-10.65F, -20.9F, 9.85F, -0.847474F, 0.0F, -0.715092F));
        head.m_171599_("head_rot34", CubeListBuilder.m_171558_()
                .m_171514_(243, 142).m_171481_(-0.34F, -1.818085F, -0.36F, 0.68F, 3.636165F, 0.72F),
                PartPose.m_171423_(-12.55F, -24.4F, 13.1F, -0.242156F, 0.0F, -0.154997F));
        head.m_171599_("head_rot35", CubeListBuilder.m_171558_()
                .m_171514_(36, 128).m_171481_(-0.675F, -3.691182F, -0.75F, 1.35F, 7.382372F, 1.5F),
                PartPose.m_171423_(-6.5F, -12.7F, -1.4F, 0.824513F, 0.0F, -0.785398F));
        head.m_171599_("head_rot36", CubeListBuilder.m_171558_()
                .m_171514_(246, 142).m_171481_(-0.35F, -2.018158F, -0.4F, 0.7F, 4.036308F, 0.8F),
                PartPose.m_171423_(-8.6F, -16.2F, -4.3F, 0.161285F, 0.0F, -0.218669F));
        head.m_171599_("head_rot37", CubeListBuilder.m_171558_()
                .m_171514_(42, 128).m_171481_(-0.675F, -3.383035F, -0.75F, 1.35F, 6.766065F, 1.5F),
                PartPose.m_171423_(-10.15F, -17.5F, 3.8F, 0.250043F, 0.0F, -1.142848F));
        head.m_171599_("head_rot38", CubeListBuilder.m_171558_()
                .m_171514_(252, 131).m_171481_(-0.35F, -2.295348F, -0.4F, 0.7F, 4.590688F, 0.8F),
                PartPose.m_171423_(-14.5F, -20.25F, 3.5F, -0.235226F, 0.0F, -0.802346F));
        head.m_171599_("head_rot39", CubeListBuilder.m_171558_()
                .m_171514_(115, 130).m_171481_(-0.675F, -2.749037F, -0.75F, 1.35F, 5.498077F, 1.5F),
                PartPose.m_171423_(-12.85F, -21.9F, 9.85F, -0.057746F, 0.0F, -1.133005F));
        head.m_171599_("head_rot40", CubeListBuilder.m_171558_()
                .m_171514_(249, 142).m_171481_(-0.35F, -1.894996F, -0.4F, 0.7F, 3.789986F, 0.8F),
                PartPose.m_171423_(-16.2F, -24.15F, 10.85F, -0.508775F, 0.0F, -0.715744F));
        return head;
    }

    /**
     * The jaw is a child of head, offset (0, 1.2, -2), so it moves with the head. It is not in
     * headChain, so jaw motion never shifts the point mouthInRenderSpace returns.
     */
    private static PartDefinition boneJaw(PartDefinition parent) {
        PartDefinition jaw = parent.m_171599_("jaw", CubeListBuilder.m_171558_()
                .m_171514_(142, 96).m_171481_(-3.75F, 1.0F, -10.8F, 7.5F, 2.2F, 10.6F)
                .m_171514_(181, 129).m_171481_(-2.5F, 1.8F, -5.8F, 5.0F, 2.4F, 5.6F),
                PartPose.m_171419_(0.0F, 1.2F, -2.0F));
        // A z rotation of 3.141593, one half-turn, flips these two pieces end for end about their
        // own centres, placed under the jaw at y 5.3 and 8.6.
        jaw.m_171599_("jaw_rot2", CubeListBuilder.m_171558_()
                .m_171514_(219, 129).m_171481_(-1.8F, -2.165569F, -1.4F, 3.6F, 4.331129F, 2.8F),
                PartPose.m_171423_(0.0F, 5.3F, -3.25F, -0.124355F, 0.0F, 3.141593F));
        jaw.m_171599_("jaw_rot3", CubeListBuilder.m_171558_()
                .m_171514_(109, 137).m_171481_(-0.95F, -1.89643F, -0.85F, 1.9F, 3.79285F, 1.7F),
                PartPose.m_171423_(0.0F, 8.6F, -2.3F, -0.41241F, 0.0F, 3.141593F));
        return jaw;
    }

    /**
     * The mane attaches to neck rather than head, so it follows neck motion but is not carried by
     * head rotations.
     */
    private static PartDefinition boneMane(PartDefinition parent) {
        PartDefinition mane = parent.m_171599_("mane", CubeListBuilder.m_171558_(),
                PartPose.m_171419_(0.0F, -7.0F, 1.0F));
        // The pieces work in pairs: each odd-numbered piece sits further out along its
        // even-numbered partner's line with the same rotation. For example, mane_rot0 at (5.8, -3,
        // -4.75) and mane_rot1 at (7.536, 0.72, -0.72) share (-0.776163, 0, 2.704966).
        mane.m_171599_("mane_rot0", CubeListBuilder.m_171558_()
                .m_171514_(45, 92).m_171481_(-1.85F, -4.78924F, -1.7F, 3.7F, 9.57847F, 3.4F),
                PartPose.m_171423_(5.8F, -3.0F, -4.75F, -0.776163F, 0.0F, 2.704966F));
        mane.m_171599_("mane_rot1", CubeListBuilder.m_171558_()
                .m_171514_(134, 138).m_171481_(-1.0545F, -1.263413F, -0.986F, 2.109F, 2.526833F, 1.972F),
                PartPose.m_171423_(7.536F, 0.72F, -0.72F, -0.776163F, 0.0F, 2.704966F));
        mane.m_171599_("mane_rot2", CubeListBuilder.m_171558_()
                .m_171514_(143, 68).m_171481_(-2.1F, -5.519591F, -2.0F, 4.2F, 11.039181F, 4.0F),
                PartPose.m_171423_(7.0F, 0.85F, -2.3F, -0.760199F, 0.0F, 2.660705F));
        mane.m_171599_("mane_rot3", CubeListBuilder.m_171558_()
                .m_171514_(51, 137).m_171481_(-1.197F, -1.438703F, -1.16F, 2.394F, 2.877403F, 2.32F),
                PartPose.m_171423_(9.232F, 5.128F, 2.288F, -0.760199F, 0.0F, 2.660705F));
        mane.m_171599_("mane_rot4", CubeListBuilder.m_171558_()
                .m_171514_(94, 52).m_171481_(-2.2F, -6.2F, -2.1F, 4.4F, 12.4F, 4.2F),
                PartPose.m_171423_(8.0F, 4.6F, 1.05F, -0.73343F, 0.0F, 2.578276F));
        mane.m_171599_("mane_rot5", CubeListBuilder.m_171558_()
                .m_171514_(61, 137).m_171481_(-1.254F, -1.602F, -1.218F, 2.508F, 3.204F, 2.436F),
                PartPose.m_171423_(10.976F, 9.312F, 6.072F, -0.73343F, 0.0F, 2.578276F));
        mane.m_171599_("mane_rot6", CubeListBuilder.m_171558_()
                .m_171514_(209, 48).m_171481_(-2.0F, -6.616837F, -2.0F, 4.0F, 13.233677F, 4.0F),
                PartPose.m_171423_(7.7F, 8.4F, 3.5F, -0.571891F, 0.0F, 2.579095F));
        mane.m_171599_("mane_rot7", CubeListBuilder.m_171558_()
                .m_171514_(71, 137).m_171481_(-1.14F, -1.702042F, -1.16F, 2.28F, 3.404082F, 2.32F),
                PartPose.m_171423_(11.296F, 14.104F, 7.84F, -0.571891F, 0.0F, 2.579095F));
        mane.m_171599_("mane_rot8", CubeListBuilder.m_171558_()
                .m_171514_(0, 62).m_171481_(-2.0F, -5.8662F, -2.2F, 4.0F, 11.73241F, 4.4F),
                PartPose.m_171423_(4.9F, -1.05F, -1.25F, -0.980851F, 0.0F, 2.854654F));
        mane.m_171599_("mane_rot9", CubeListBuilder.m_171558_()
                .m_171514_(81, 137).m_171481_(-1.14F, -1.521888F, -1.276F, 2.28F, 3.043778F, 2.552F),
                PartPose.m_171423_(6.016F, 2.732F, 4.64F, -0.980851F, 0.0F, 2.854654F));
        // mane_rot10 to mane_rot19 mirror mane_rot0 to mane_rot9 in order, with the x offset and z
        // rotation negated.
        mane.m_171599_("mane_rot10", CubeListBuilder.m_171558_()
                .m_171514_(204, 96).m_171481_(-1.85F, -4.78924F, -1.7F, 3.7F, 9.57847F, 3.4F),
                PartPose.m_171423_(-5.8F, -3.0F, -4.75F, -0.776163F, 0.0F, -2.704966F));
        mane.m_171599_("mane_rot11", CubeListBuilder.m_171558_()
                .m_171514_(125, 138).m_171481_(-1.0545F, -1.263413F, -0.986F, 2.109F, 2.526833F, 1.972F),
                PartPose.m_171423_(-7.536F, 0.72F, -0.72F, -0.776163F, 0.0F, -2.704966F));
        mane.m_171599_("mane_rot12", CubeListBuilder.m_171558_()
                .m_171514_(126, 68).m_171481_(-2.1F, -5.519591F, -2.0F, 4.2F, 11.039181F, 4.0F),
                PartPose.m_171423_(-7.0F, 0.85F, -2.3F, -0.760199F, 0.0F, -2.660705F));
        mane.m_171599_("mane_rot13", CubeListBuilder.m_171558_()
                .m_171514_(11, 137).m_171481_(-1.197F, -1.438703F, -1.16F, 2.394F, 2.877403F, 2.32F),
                PartPose.m_171423_(-9.232F, 5.128F, 2.288F, -0.760199F, 0.0F, -2.660705F));
        mane.m_171599_("mane_rot14", CubeListBuilder.m_171558_()
                .m_171514_(76, 52).m_171481_(-2.2F, -6.2F, -2.1F, 4.4F, 12.4F, 4.2F),
                PartPose.m_171423_(-8.0F, 4.6F, 1.05F, -0.73343F, 0.0F, -2.578276F));
        mane.m_171599_("mane_rot15", CubeListBuilder.m_171558_()
                .m_171514_(21, 137).m_171481_(-1.254F, -1.602F, -1.218F, 2.508F, 3.204F, 2.436F),
                PartPose.m_171423_(-10.976F, 9.312F, 6.072F, -0.73343F, 0.0F, -2.578276F));
        mane.m_171599_("mane_rot16", CubeListBuilder.m_171558_()
                .m_171514_(193, 48).m_171481_(-2.0F, -6.616837F, -2.0F, 4.0F, 13.233677F, 4.0F),
                PartPose.m_171423_(-7.7F, 8.4F, 3.5F, -0.571891F, 0.0F, -2.579095F));
        mane.m_171599_("mane_rot17", CubeListBuilder.m_171558_()
                .m_171514_(31, 137).m_171481_(-1.14F, -1.702042F, -1.16F, 2.28F, 3.404082F, 2.32F),
                PartPose.m_171423_(-11.296F, 14.104F, 7.84F, -0.571891F, 0.0F, -2.579095F));
        mane.m_171599_("mane_rot18", CubeListBuilder.m_171558_()
                .m_171514_(52, 60).m_171481_(-2.0F, -5.8662F, -2.2F, 4.0F, 11.73241F, 4.4F),
                PartPose.m_171423_(-4.9F, -1.05F, -1.25F, -0.980851F, 0.0F, -2.854654F));
        mane.m_171599_("mane_rot19", CubeListBuilder.m_171558_()
                .m_171514_(41, 137).m_171481_(-1.14F, -1.521888F, -1.276F, 2.28F, 3.043778F, 2.552F),
                PartPose.m_171423_(-6.016F, 2.732F, 4.64F, -0.980851F, 0.0F, -2.854654F));
        // mane_rot20 is the only centred mane piece, at x 0, and shares the 0.314159 x tilt of the
        // body's ridge pieces.
        mane.m_171599_("mane_rot20", CubeListBuilder.m_171558_()
                .m_171514_(0, 79).m_171481_(-2.1F, -3.0F, -4.05F, 4.2F, 6.0F, 8.1F),
                PartPose.m_171423_(0.0F, -1.0F, 1.5F, 0.314159F, 0.0F, 0.0F));
        return mane;
    }

    /**
     * Empty pivot at (5, -4, 1) on the head. The three pieces are offsets from it, so rotating
     * ear_l swings all three about that point.
     */
    private static PartDefinition boneEarL(PartDefinition parent) {
        PartDefinition earL = parent.m_171599_("ear_l", CubeListBuilder.m_171558_(),
                PartPose.m_171419_(5.0F, -4.0F, 1.0F));
        earL.m_171599_("ear_l_rot0", CubeListBuilder.m_171558_()
                .m_171514_(232, 129).m_171481_(-1.5F, -3.054304F, -0.85F, 3.0F, 6.108614F, 1.7F),
                PartPose.m_171423_(2.15F, -1.25F, 1.5F, -0.542728F, 0.0F, 1.044169F));
        earL.m_171599_("ear_l_rot1", CubeListBuilder.m_171558_()
                .m_171514_(151, 138).m_171481_(-0.85F, -1.713649F, -0.55F, 1.7F, 3.427299F, 1.1F),
                PartPose.m_171423_(4.75F, -2.95F, 2.8F, -0.258687F, 0.0F, 0.97362F));
        earL.m_171599_("ear_l_rot2", CubeListBuilder.m_171558_()
                .m_171514_(163, 138).m_171481_(-0.775F, -2.186542F, -0.16F, 1.55F, 4.373082F, 0.32F),
                PartPose.m_171423_(2.65F, -1.55F, 0.15F, -0.600049F, 0.0F, 1.040581F));
        return earL;
    }

    /**
     * Mirror of boneEarL: the pivot and each piece have the x offset and z rotation negated. The
     * texture offsets differ, so each ear reads its own UV area.
     */
    private static PartDefinition boneEarR(PartDefinition parent) {
        PartDefinition earR = parent.m_171599_("ear_r", CubeListBuilder.m_171558_(),
                PartPose.m_171419_(-5.0F, -4.0F, 1.0F));
        earR.m_171599_("ear_r_rot0", CubeListBuilder.m_171558_()
                .m_171514_(242, 129).m_171481_(-1.5F, -3.054304F, -0.85F, 3.0F, 6.108614F, 1.7F),
                PartPose.m_171423_(-2.15F, -1.25F, 1.5F, -0.542728F, 0.0F, -1.044169F));
        earR.m_171599_("ear_r_rot1", CubeListBuilder.m_171558_()
                .m_171514_(157, 138).m_171481_(-0.85F, -1.713649F, -0.55F, 1.7F, 3.427299F, 1.1F),
                PartPose.m_171423_(-4.75F, -2.95F, 2.8F, -0.258687F, 0.0F, -0.97362F));
        earR.m_171599_("ear_r_rot2", CubeListBuilder.m_171558_()
                .m_171514_(167, 138).m_171481_(-0.775F, -2.186542F, -0.16F, 1.55F, 4.373082F, 0.32F),
                PartPose.m_171423_(-2.65F, -1.55F, 0.15F, -0.600049F, 0.0F, -1.040581F));
        return earR;
    }

    /**
     * The upper front leg hangs from chest at (6.8, 2, -1). Counting chest's -13, its attachment
     * sits at z -14 in body space.
     */
    private static PartDefinition boneFrontLegL(PartDefinition parent) {
        PartDefinition leg = parent.m_171599_("front_leg_l", CubeListBuilder.m_171558_()
                .m_171514_(0, 94).m_171481_(-2.9F, -3.15F, -3.15F, 5.8F, 6.3F, 6.3F),
                PartPose.m_171419_(6.8F, 2.0F, -1.0F));
        // The z rotation of 3.11852, just under a half-turn, flips the long piece end for end
        // around its offset at y 6.5, with a slight x tilt of -0.114846.
        leg.m_171599_("front_leg_l_rot0", CubeListBuilder.m_171558_()
                .m_171514_(127, 48).m_171481_(-2.5F, -6.694841F, -2.9F, 5.0F, 13.389691F, 5.8F),
                PartPose.m_171423_(0.15F, 6.5F, 0.75F, -0.114846F, 0.0F, 3.11852F));
        return leg;
    }

    /**
     * The shin pivot is at (0.3, 13, 1.5) from the upper leg, 13 units along y, so bending
     * front_leg_l carries it and everything below.
     */
    private static PartDefinition boneFrontShinL(PartDefinition parent) {
        PartDefinition shin = parent.m_171599_("front_shin_l", CubeListBuilder.m_171558_(),
                PartPose.m_171419_(0.3F, 13.0F, 1.5F));
        shin.m_171599_("front_shin_l_rot0", CubeListBuilder.m_171558_()
                .m_171514_(225, 48).m_171481_(-1.65F, -6.881643F, -1.85F, 3.3F, 13.763283F, 3.7F),
                PartPose.m_171423_(0.05F, 6.5F, -1.75F, 0.262987F, 0.0F, 3.1339F));
        // front_shin_l_rot1 sits exactly on the shin pivot at (0, 0, 0), so it stays centred on
        // the joint whatever rotation the shin gets.
        shin.m_171599_("front_shin_l_rot1", CubeListBuilder.m_171558_()
                .m_171514_(0, 128).m_171481_(-2.05F, -2.05F, -2.25F, 4.1F, 4.1F, 4.5F),
                PartPose.m_171423_(0.0F, 0.0F, 0.0F, 0.20944F, 0.0F, 0.0F));
        return shin;
    }

    /**
     * The hoof sits at (0.1, 13, -3.5) on the shin. Its two base boxes span x 0.145 to 2.395 and
     * -2.395 to -0.145, leaving a 0.29 gap at the centre.
     */
    private static PartDefinition boneFrontHoofL(PartDefinition parent) {
        PartDefinition hoof = parent.m_171599_("front_hoof_l", CubeListBuilder.m_171558_()
                .m_171514_(82, 110).m_171481_(0.145F, 0.6F, -3.6F, 2.25F, 3.3F, 5.8F)
                .m_171514_(0, 118).m_171481_(-2.395F, 0.6F, -3.6F, 2.25F, 3.3F, 5.8F),
                PartPose.m_171419_(0.1F, 13.0F, -3.5F));
        // These four pieces reuse the same sizes and poses in every hoof helper. Only the texture
        // offsets change, plus, on the right side, the signs of the x offset and z rotation of the
        // two pieces placed off the centre line.
        hoof.m_171599_("front_hoof_l_rot0", CubeListBuilder.m_171558_()
                .m_171514_(158, 120).m_171481_(-2.35F, -2.05F, -2.35F, 4.7F, 4.1F, 4.7F),
                PartPose.m_171423_(0.0F, -1.2F, 0.35F, 0.122173F, 0.0F, 0.0F));
        hoof.m_171599_("front_hoof_l_rot1", CubeListBuilder.m_171558_()
                .m_171514_(181, 137).m_171481_(-0.8F, -1.956238F, -0.75F, 1.6F, 3.912478F, 1.5F),
                PartPose.m_171423_(0.7F, -0.9F, 2.85F, -0.764319F, 0.0F, 3.064821F));
        hoof.m_171599_("front_hoof_l_rot2", CubeListBuilder.m_171558_()
                .m_171514_(188, 137).m_171481_(-0.8F, -2.126261F, -0.75F, 1.6F, 4.252531F, 1.5F),
                PartPose.m_171423_(1.8F, -0.9F, 3.075F, -0.842572F, 0.0F, 2.988943F));
        hoof.m_171599_("front_hoof_l_rot5", CubeListBuilder.m_171558_()
                .m_171514_(7, 143).m_171481_(-0.75F, -0.8F, -0.75F, 1.5F, 1.6F, 1.5F),
                PartPose.m_171423_(0.0F, 0.5F, 2.3F, 0.314159F, 0.0F, 0.0F));
        return hoof;
    }

    /**
     * The hind leg attaches to body, not chest, at (6.5, 0, 12). That is 26 units behind the front
     * leg's z of -14 in body space.
     */
    private static PartDefinition boneHindLegL(PartDefinition parent) {
        PartDefinition leg = parent.m_171599_("hind_leg_l", CubeListBuilder.m_171558_()
                .m_171514_(69, 69).m_171481_(-3.25F, -3.8F, -3.7F, 6.5F, 7.6F, 7.4F),
                PartPose.m_171419_(6.5F, 0.0F, 12.0F));
        // The long piece tilts -0.432127 on x, more than the front leg's -0.114846, and is flipped
        // by a z rotation of 3.10315.
        leg.m_171599_("hind_leg_l_rot0", CubeListBuilder.m_171558_()
                .m_171514_(0, 40).m_171481_(-3.0F, -7.313279F, -3.5F, 6.0F, 14.626549F, 7.0F),
                PartPose.m_171423_(0.25F, 6.5F, 3.0F, -0.432127F, 0.0F, 3.10315F));
        return leg;
    }

    /**
     * The hind shin pivot is at (0.5, 13, 6) from the hind leg. Its long piece uses a full
     * 3.141593 z half-turn, where the front shin uses 3.1339.
     */
    private static PartDefinition boneHindShinL(PartDefinition parent) {
        PartDefinition shin = parent.m_171599_("hind_shin_l", CubeListBuilder.m_171558_(),
                PartPose.m_171419_(0.5F, 13.0F, 6.0F));
        shin.m_171599_("hind_shin_l_rot0", CubeListBuilder.m_171558_()
                .m_171514_(112, 52).m_171481_(-1.65F, -6.474551F, -1.85F, 3.3F, 12.949111F, 3.7F),
                PartPose.m_171423_(0.0F, 6.0F, -2.0F, 0.321751F, 0.0F, 3.141593F));
        // Tilted -0.244346 on x, the opposite sign to the front shin's joint piece at 0.20944.
        shin.m_171599_("hind_shin_l_rot1", CubeListBuilder.m_171558_()
                .m_171514_(128, 129).m_171481_(-2.05F, -2.05F, -2.25F, 4.1F, 4.1F, 4.5F),
                PartPose.m_171423_(0.0F, 0.0F, 0.0F, -0.244346F, 0.0F, 0.0F));
        return shin;
    }

    /**
     * The hind hoof sits at (0, 12, -4) on its shin, one unit less on y than the front hoof's 13.
     * Its boxes and child poses match the front hoof apart from texture offsets.
     */
    private static PartDefinition boneHindHoofL(PartDefinition parent) {
        PartDefinition hoof = parent.m_171599_("hind_hoof_l", CubeListBuilder.m_171558_()
                .m_171514_(218, 119).m_171481_(0.145F, 0.6F, -3.6F, 2.25F, 3.3F, 5.8F)
                .m_171514_(235, 119).m_171481_(-2.395F, 0.6F, -3.6F, 2.25F, 3.3F, 5.8F),
                PartPose.m_171419_(0.0F, 12.0F, -4.0F));
        hoof.m_171599_("hind_hoof_l_rot0", CubeListBuilder.m_171558_()
                .m_171514_(196, 120).m_171481_(-2.35F, -2.05F, -2.35F, 4.7F, 4.1F, 4.7F),
                PartPose.m_171423_(0.0F, -1.2F, 0.35F, 0.122173F, 0.0F, 0.0F));
        hoof.m_171599_("hind_hoof_l_rot1", CubeListBuilder.m_171558_()
                .m_171514_(209, 137).m_171481_(-0.8F, -1.956238F, -0.75F, 1.6F, 3.912478F, 1.5F),
                PartPose.m_171423_(0.7F, -0.9F, 2.85F, -0.764319F, 0.0F, 3.064821F));
        hoof.m_171599_("hind_hoof_l_rot2", CubeListBuilder.m_171558_()
                .m_171514_(216, 137).m_171481_(-0.8F, -2.126261F, -0.75F, 1.6F, 4.252531F, 1.5F),
                PartPose.m_171423_(1.8F, -0.9F, 3.075F, -0.842572F, 0.0F, 2.988943F));
        hoof.m_171599_("hind_hoof_l_rot5", CubeListBuilder.m_171558_()
                .m_171514_(19, 143).m_171481_(-0.75F, -0.8F, -0.75F, 1.5F, 1.6F, 1.5F),
                PartPose.m_171423_(0.0F, 0.5F, 2.3F, 0.314159F, 0.0F, 0.0F));
        return hoof;
    }

    /**
     * Mirror of boneFrontLegL: attached to chest at x -6.8, with the child's x offset and z
     * rotation negated.
     */
    private static PartDefinition boneFrontLegR(PartDefinition parent) {
        PartDefinition leg = parent.m_171599_("front_leg_r", CubeListBuilder.m_171558_()
                .m_171514_(179, 96).m_171481_(-2.9F, -3.15F, -3.15F, 5.8F, 6.3F, 6.3F),
                PartPose.m_171419_(-6.8F, 2.0F, -1.0F));
        leg.m_171599_("front_leg_r_rot0", CubeListBuilder.m_171558_()
                .m_171514_(149, 48).m_171481_(-2.5F, -6.694841F, -2.9F, 5.0F, 13.389691F, 5.8F),
                PartPose.m_171423_(-0.15F, 6.5F, 0.75F, -0.114846F, 0.0F, -3.11852F));
        return leg;
    }

    /**
     * Mirror of boneFrontShinL with the x offsets and the long piece's z rotation negated. The
     * joint piece at the pivot keeps its pose because it sits at x 0 with no z rotation.
     */
    private static PartDefinition boneFrontShinR(PartDefinition parent) {
        PartDefinition shin = parent.m_171599_("front_shin_r", CubeListBuilder.m_171558_(),
                PartPose.m_171419_(-0.3F, 13.0F, 1.5F));
        shin.m_171599_("front_shin_r_rot0", CubeListBuilder.m_171558_()
                .m_171514_(239, 48).m_171481_(-1.65F, -6.881643F, -1.85F, 3.3F, 13.763283F, 3.7F),
                PartPose.m_171423_(-0.05F, 6.5F, -1.75F, 0.262987F, 0.0F, -3.1339F));
        shin.m_171599_("front_shin_r_rot1", CubeListBuilder.m_171558_()
                .m_171514_(18, 128).m_171481_(-2.05F, -2.05F, -2.25F, 4.1F, 4.1F, 4.5F),
                PartPose.m_171423_(0.0F, 0.0F, 0.0F, 0.20944F, 0.0F, 0.0F));
        return shin;
    }

    /**
     * Mirror of boneFrontHoofL at x -0.1. The two base boxes keep the left side's coordinates
     * because together they are already symmetric about x 0.
     */
    private static PartDefinition boneFrontHoofR(PartDefinition parent) {
        PartDefinition hoof = parent.m_171599_("front_hoof_r", CubeListBuilder.m_171558_()
                .m_171514_(17, 118).m_171481_(0.145F, 0.6F, -3.6F, 2.25F, 3.3F, 5.8F)
                .m_171514_(34, 118).m_171481_(-2.395F, 0.6F, -3.6F, 2.25F, 3.3F, 5.8F),
                PartPose.m_171419_(-0.1F, 13.0F, -3.5F));
        hoof.m_171599_("front_hoof_r_rot0", CubeListBuilder.m_171558_()
                .m_171514_(177, 120).m_171481_(-2.35F, -2.05F, -2.35F, 4.7F, 4.1F, 4.7F),
                PartPose.m_171423_(0.0F, -1.2F, 0.35F, 0.122173F, 0.0F, 0.0F));
        hoof.m_171599_("front_hoof_r_rot1", CubeListBuilder.m_171558_()
                .m_171514_(195, 137).m_171481_(-0.8F, -1.956238F, -0.75F, 1.6F, 3.912478F, 1.5F),
                PartPose.m_171423_(-0.7F, -0.9F, 2.85F, -0.764319F, 0.0F, -3.064821F));
        hoof.m_171599_("front_hoof_r_rot2", CubeListBuilder.m_171558_()
                .m_171514_(202, 137).m_171481_(-0.8F, -2.126261F, -0.75F, 1.6F, 4.252531F, 1.5F),
                PartPose.m_171423_(-1.8F, -0.9F, 3.075F, -0.842572F, 0.0F, -2.988943F));
        hoof.m_171599_("front_hoof_r_rot5", CubeListBuilder.m_171558_()
                .m_171514_(13, 143).m_171481_(-0.75F, -0.8F, -0.75F, 1.5F, 1.6F, 1.5F),
                PartPose.m_171423_(0.0F, 0.5F, 2.3F, 0.314159F, 0.0F, 0.0F));
        return hoof;
    }

    /**
     * Mirror of boneHindLegL: attached to body at x -6.5, with the child's x offset and z rotation
     * negated.
     */
    private static PartDefinition boneHindLegR(PartDefinition parent) {
        PartDefinition leg = parent.m_171599_("hind_leg_r", CubeListBuilder.m_171558_()
                .m_171514_(97, 69).m_171481_(-3.25F, -3.8F, -3.7F, 6.5F, 7.6F, 7.4F),
                PartPose.m_171419_(-6.5F, 0.0F, 12.0F));
        leg.m_171599_("hind_leg_r_rot0", CubeListBuilder.m_171558_()
                .m_171514_(26, 40).m_171481_(-3.0F, -7.313279F, -3.5F, 6.0F, 14.626549F, 7.0F),
                PartPose.m_171423_(-0.25F, 6.5F, 3.0F, -0.432127F, 0.0F, -3.10315F));
        return leg;
    }

    /**
     * Matches boneHindShinL exactly apart from the pivot's x of -0.5 and the texture offsets. Its
     * 3.141593 z rotation is unchanged because negating a half-turn gives the same rotation.
     */
    private static PartDefinition boneHindShinR(PartDefinition parent) {
        PartDefinition shin = parent.m_171599_("hind_shin_r", CubeListBuilder.m_171558_(),
                PartPose.m_171419_(-0.5F, 13.0F, 6.0F));
        shin.m_171599_("hind_shin_r_rot0", CubeListBuilder.m_171558_()
                .m_171514_(34, 62).m_171481_(-1.65F, -6.474551F, -1.85F, 3.3F, 12.949111F, 3.7F),
                PartPose.m_171423_(0.0F, 6.0F, -2.0F, 0.321751F, 0.0F, 3.141593F));
        shin.m_171599_("hind_shin_r_rot1", CubeListBuilder.m_171558_()
                .m_171514_(146, 129).m_171481_(-2.05F, -2.05F, -2.25F, 4.1F, 4.1F, 4.5F),
                PartPose.m_171423_(0.0F, 0.0F, 0.0F, -0.244346F, 0.0F, 0.0F));
        return shin;
    }

    /**
     * The hoof offset (0, 12, -4) is identical to the left one because its x is 0. Only the
     * off-centre pieces rot1 and rot2 have their x offset and z rotation negated.
     */
    private static PartDefinition boneHindHoofR(PartDefinition parent) {
        PartDefinition hoof = parent.m_171599_("hind_hoof_r", CubeListBuilder.m_171558_()
                .m_171514_(82, 120).m_171481_(0.145F, 0.6F, -3.6F, 2.25F, 3.3F, 5.8F)
                .m_171514_(99, 120).m_171481_(-2.395F, 0.6F, -3.6F, 2.25F, 3.3F, 5.8F),
                PartPose.m_171419_(0.0F, 12.0F, -4.0F));
        hoof.m_171599_("hind_hoof_r_rot0", CubeListBuilder.m_171558_()
                .m_171514_(51, 121).m_171481_(-2.35F, -2.05F, -2.35F, 4.7F, 4.1F, 4.7F),
                PartPose.m_171423_(0.0F, -1.2F, 0.35F, 0.122173F, 0.0F, 0.0F));
        hoof.m_171599_("hind_hoof_r_rot1", CubeListBuilder.m_171558_()
                .m_171514_(223, 137).m_171481_(-0.8F, -1.956238F, -0.75F, 1.6F, 3.912478F, 1.5F),
                PartPose.m_171423_(-0.7F, -0.9F, 2.85F, -0.764319F, 0.0F, -3.064821F));
        hoof.m_171599_("hind_hoof_r_rot2", CubeListBuilder.m_171558_()
                .m_171514_(230, 137).m_171481_(-0.8F, -2.126261F, -0.75F, 1.6F, 4.252531F, 1.5F),
                PartPose.m_171423_(-1.8F, -0.9F, 3.075F, -0.842572F, 0.0F, -2.988943F));
        hoof.m_171599_("hind_hoof_r_rot5", CubeListBuilder.m_171558_()
                .m_171514_(25, 143).m_171481_(-0.75F, -0.8F, -0.75F, 1.5F, 1.6F, 1.5F),
                PartPose.m_171423_(0.0F, 0.5F, 2.3F, 0.314159F, 0.0F, 0.0F));
        return hoof;
    }

    /**
     * The first tail segment sits at (0, -2, 19) from body, behind the body box that ends at z
     * 11.5. A -1.487655 x rotation, about 85 degrees, turns the long piece nearly onto the z axis.
     */
    private static PartDefinition boneTail1(PartDefinition parent) {
        PartDefinition tail1 = parent.m_171599_("tail_1", CubeListBuilder.m_171558_()
                .m_171514_(219, 108).m_171481_(-2.75F, -2.75F, -2.75F, 5.5F, 5.5F, 5.5F),
                PartPose.m_171419_(0.0F, -2.0F, 19.0F));
        tail1.m_171599_("tail_1_rot0", CubeListBuilder.m_171558_()
                .m_171514_(171, 48).m_171481_(-2.85F, -6.170795F, -2.55F, 5.7F, 12.341595F, 5.1F),
                PartPose.m_171423_(0.0F, -0.5F, 6.0F, -1.487655F, 0.0F, 0.0F));
        return tail1;
    }

    /**
     * Offset (0, -1, 12) from tail_1. The segment boxes shrink down the chain, 5.5, 4.25, 3.2 and
     * 2.6 per side from tail_1 to tail_4.
     */
    private static PartDefinition boneTail2(PartDefinition parent) {
        PartDefinition tail2 = parent.m_171599_("tail_2", CubeListBuilder.m_171558_()
                .m_171514_(164, 129).m_171481_(-2.125F, -2.125F, -2.125F, 4.25F, 4.25F, 4.25F),
                PartPose.m_171419_(0.0F, -1.0F, 12.0F));
        tail2.m_171599_("tail_2_rot0", CubeListBuilder.m_171558_()
                .m_171514_(17, 62).m_171481_(-2.2F, -6.00235F, -2.0F, 4.4F, 12.0047F, 4.0F),
                PartPose.m_171423_(0.0F, 2.0F, 5.5F, -1.222025F, 0.0F, 3.141593F));
        return tail2;
    }

    /**
     * Offset (0, 4, 11) from tail_2. It is the only segment placed with a positive y step, so the
     * chain dips here before tail_4's -5 lifts it again.
     */
    private static PartDefinition boneTail3(PartDefinition parent) {
        PartDefinition tail3 = parent.m_171599_("tail_3", CubeListBuilder.m_171558_()
                .m_171514_(76, 130).m_171481_(-1.6F, -1.6F, -1.6F, 3.2F, 3.2F, 3.2F),
                PartPose.m_171419_(0.0F, 4.0F, 11.0F));
        tail3.m_171599_("tail_3_rot0", CubeListBuilder.m_171558_()
                .m_171514_(48, 77).m_171481_(-1.7F, -5.74017F, -1.6F, 3.4F, 11.48034F, 3.2F),
                PartPose.m_171423_(0.0F, -2.5F, 5.0F, -1.107149F, 0.0F, 0.0F));
        return tail3;
    }

    /**
     * The tip segment at (0, -5, 10) carries four runs of three pieces, each run sharing one
     * rotation: rot2 to rot4 and rot11 to rot13 at x 0, rot5 to rot7 to the +x side, and rot8 to
     * rot10 to the -x side.
     */
    private static PartDefinition boneTail4(PartDefinition parent) {
        PartDefinition tail4 = parent.m_171599_("tail_4", CubeListBuilder.m_171558_()
                .m_171514_(0, 137).m_171481_(-1.3F, -1.3F, -1.3F, 2.6F, 2.6F, 2.6F),
                PartPose.m_171419_(0.0F, -5.0F, 10.0F));
        tail4.m_171599_("tail_4_rot0", CubeListBuilder.m_171558_()
                .m_171514_(245, 66).m_171481_(-1.4F, -4.759774F, -1.3F, 2.8F, 9.519544F, 2.6F),
                PartPose.m_171423_(0.0F, -3.0F, 3.5F, -0.86217F, 0.0F, 0.0F));
        // The centre pieces shrink and step back together: rot2, rot3 and rot4 go from 6.8 to 4.08
        // to 2.04 wide as z grows from 4.8635 to 11.047.
        tail4.m_171599_("tail_4_rot2", CubeListBuilder.m_171558_()
                .m_171514_(194, 82).m_171481_(-3.4F, -3.895914F, -2.95F, 6.8F, 7.791824F, 5.9F),
                PartPose.m_171423_(0.0F, -4.415F, 4.8635F, -0.870162F, 0.0F, 0.0F));
        tail4.m_171599_("tail_4_rot3", CubeListBuilder.m_171558_()
                .m_171514_(203, 129).m_171481_(-2.04F, -1.832942F, -1.711F, 4.08F, 3.665892F, 3.422F),
                PartPose.m_171423_(0.0F, -7.915F, 9.0135F, -0.870162F, 0.0F, 0.0F));
        tail4.m_171599_("tail_4_rot4", CubeListBuilder.m_171558_()
                .m_171514_(143, 138).m_171481_(-1.02F, -1.127199F, -0.885F, 2.04F, 2.254389F, 1.77F),
                PartPose.m_171423_(0.0F, -9.63F, 11.047F, -0.870162F, 0.0F, 0.0F));
        tail4.m_171599_("tail_4_rot5", CubeListBuilder.m_171558_()
                .m_171514_(83, 98).m_171481_(-1.9F, -4.291297F, -1.7F, 3.8F, 8.582587F, 3.4F),
                PartPose.m_171423_(2.0175F, -6.105F, 6.691F, -0.707317F, 0.0F, 0.165149F));
        tail4.m_171599_("tail_4_rot6", CubeListBuilder.m_171558_()
                .m_171514_(91, 137).m_171481_(-1.14F, -2.010582F, -0.986F, 2.28F, 4.021162F, 1.972F),
                PartPose.m_171423_(2.7675F, -10.605F, 10.591F, -0.707317F, 0.0F, 0.165149F));
        tail4.m_171599_("tail_4_rot7", CubeListBuilder.m_171558_()
                .m_171514_(36, 143).m_171481_(-0.57F, -1.230335F, -0.51F, 1.14F, 2.460675F, 1.02F),
                PartPose.m_171423_(3.135F, -12.81F, 12.502F, -0.707317F, 0.0F, 0.165149F));
        tail4.m_171599_("tail_4_rot8", CubeListBuilder.m_171558_()
                .m_171514_(98, 98).m_171481_(-1.9F, -3.882705F, -1.75F, 3.8F, 7.765405F, 3.5F),
                PartPose.m_171423_(-2.052F, -5.7425F, 6.9325F, -0.903704F, 0.0F, -0.241355F));
        tail4.m_171599_("tail_4_rot9", CubeListBuilder.m_171558_()
                .m_171514_(100, 137).m_171481_(-1.14F, -1.827012F, -1.015F, 2.28F, 3.654022F, 2.03F),
                PartPose.m_171423_(-2.852F, -8.9925F, 11.1825F, -0.903704F, 0.0F, -0.241355F));
        tail4.m_171599_("tail_4_rot10", CubeListBuilder.m_171558_()
                .m_171514_(31, 143).m_171481_(-0.57F, -1.123747F, -0.525F, 1.14F, 2.247497F, 1.05F),
                PartPose.m_171423_(-3.244F, -10.585F, 13.265F, -0.903704F, 0.0F, -0.241355F));
        tail4.m_171599_("tail_4_rot11", CubeListBuilder.m_171558_()
                .m_171514_(194, 109).m_171481_(-1.6F, -3.6F, -1.45F, 3.2F, 7.2F, 2.9F),
                PartPose.m_171423_(0.0F, -9.76F, 10.07F, -0.643501F, 0.0F, 0.0F));
        tail4.m_171599_("tail_4_rot12", CubeListBuilder.m_171558_()
                .m_171514_(117, 137).m_171481_(-0.96F, -1.7F, -0.841F, 1.92F, 3.4F, 1.682F),
                PartPose.m_171423_(0.0F, -13.76F, 13.07F, -0.643501F, 0.0F, 0.0F));
        tail4.m_171599_("tail_4_rot13", CubeListBuilder.m_171558_()
                .m_171514_(49, 143).m_171481_(-0.48F, -1.05F, -0.435F, 0.96F, 2.1F, 0.87F),
                PartPose.m_171423_(0.0F, -15.72F, 14.54F, -0.643501F, 0.0F, 0.0F));
        return tail4;
    }

    /**
     * Empty marker at (0, 1.5, -15) on head, equal to MOUTH_SOCKET.
     */
    private static PartDefinition boneSocketMouth(PartDefinition parent) {
        return parent.m_171599_("socket_mouth", CubeListBuilder.m_171558_(),
                PartPose.m_171419_(0.0F, 1.5F, -15.0F));
    }

    /**
     * Empty marker at (0, -13, 2) on head, equal to CROWN_SOCKET.
     */
    private static PartDefinition boneSocketCrown(PartDefinition parent) {
        return parent.m_171599_("socket_crown", CubeListBuilder.m_171558_(),
                PartPose.m_171419_(0.0F, -13.0F, 2.0F));
    }

    /**
     * Empty marker at (0, 2, -8) on chest, equal to HEART_SOCKET.
     */
    private static PartDefinition boneSocketHeart(PartDefinition parent) {
        return parent.m_171599_("socket_heart", CubeListBuilder.m_171558_(),
                PartPose.m_171419_(0.0F, 2.0F, -8.0F));
    }

    /**
     * Returns the stored root field, the part found under the baked tree, not the tree the
     * constructor received.
     */
    @Override public @NotNull ModelPart m_142109_() { return root; }

    /**
     * Entity-typed entry point that forwards every argument unchanged to setupAnimFrom, where all
     * the posing work happens.
     */
    @Override
    public void m_6973_(@NotNull QingxiaoYulinEntity entity, float limbSwing, float limbSwingAmount,
            float ageInTicks, float netHeadYaw, float headPitch) {
        setupAnimFrom(entity, limbSwing, limbSwingAmount, ageInTicks, netHeadYaw, headPitch);
    }

    /**
     * Poses the whole model for one frame from any BeastAnimationSource. Both the track choice and
     * the AnimationState come from the wrapped source, looked up by each track's network id.
     */
    public void setupAnimFrom(@NotNull BeastAnimationSource ridingOriginal, float limbSwing, float limbSwingAmount,
            float ageInTicks, float netHeadYaw, float headPitch) {
        // Every lookup below goes through this wrapped source; ridingOriginal is not read again
        // after this line.
        BeastAnimationSource ridingEntity = BeastRidingAnimations.wrap(ridingOriginal);
        // Runs m_233569_ on every part from m_171331_ before anything else, so this frame's clip
        // is applied to parts starting from that state and not from what the previous call left.
        root.m_171331_().forEach(ModelPart::m_233569_);
        // visibleTrack never returns null: when nothing qualifies it falls back to IDLE.
        QingxiaoYulinEntity.AnimationTrack track = visibleTrack(ridingEntity);
        // A switch expression over the enum must cover every constant, so adding a track forces a
        // case here. It also has to be added to VISUAL_PRIORITY, or visibleTrack can never choose
        // it.
        AnimationDefinition clip = switch (track) {
            case IDLE -> QingxiaoYulinIdleAnimations.IDLE;
            case WALK -> QingxiaoYulinWalkAnimations.WALK;
            case RUN -> QingxiaoYulinRunAnimations.RUN;
            case GRAZE -> QingxiaoYulinGrazeAnimations.GRAZE;
            case REST -> QingxiaoYulinRestAnimations.REST;
            case REST_ENTER -> QingxiaoYulinRestEnterAnimations.REST_ENTER;
            case REST_EXIT -> QingxiaoYulinRestExitAnimations.REST_EXIT;
            case ALERT -> QingxiaoYulinAlertAnimations.ALERT;
            case ROAR -> QingxiaoYulinRoarAnimations.ROAR;
            case ANTLER_STRIKE -> QingxiaoYulinAntlerStrikeAnimations.ANTLER_STRIKE;
            case REAR_STOMP -> QingxiaoYulinRearStompAnimations.REAR_STOMP;
            case TAIL_SWEEP -> QingxiaoYulinTailSweepAnimations.TAIL_SWEEP;
            case QI_CAST -> QingxiaoYulinQiCastAnimations.QI_CAST;
            case LONG_LEAP -> QingxiaoYulinLongLeapAnimations.LONG_LEAP;
            case HURT -> QingxiaoYulinHurtAnimations.HURT;
            case DEATH -> QingxiaoYulinDeathAnimations.DEATH;
        };
        // Visually frozen entities animate on their tick count instead of the render age.
        float visualAge = TimeStasisClientEffects.isEntityVisuallyFrozen(ridingEntity.animationOwner())
                ? ridingEntity.animationOwner().f_19797_ : ageInTicks;
        // The state is looked up again for the chosen track. When visibleTrack fell back to IDLE
        // because no state qualified, this can be null.
        AnimationState state = ridingEntity.animationStateForNetworkId(track.networkId());
        if (state != null) {
            this.m_233385_(state, clip, visualAge, ridingEntity.animationSpeed());
        }
    }

    /**
     * Walks VISUAL_PRIORITY from the top and returns the first track whose state exists and passes
     * m_216984_. For example, if HURT and WALK both pass, HURT wins because it comes earlier.
     */
    private static QingxiaoYulinEntity.AnimationTrack visibleTrack(BeastAnimationSource entity) {
        for (QingxiaoYulinEntity.AnimationTrack track : VISUAL_PRIORITY) {
            AnimationState state = entity.animationStateForNetworkId(track.networkId());
            // Checks the null case first, because a source may have no state for a given network
            // id.
            if (state != null && state.m_216984_()) {
                return track;
            }
        }
        // Reached when no state passes, including when every lookup returns null. IDLE is returned
        // even if its own state is missing or fails the check.
        return QingxiaoYulinEntity.AnimationTrack.IDLE;
    }

    /**
     * The result depends on the poses the last setupAnimFrom call left on the head chain. Jaw
     * motion is not included.
     */
    public Vector3f mouthInRenderSpace(PoseStack poseStack) {
        return socketInRenderSpace(poseStack, headChain, MOUTH_SOCKET);
    }

    /**
     * Uses the same chain as the mouth, so both points move together with body, chest, neck and
     * head.
     */
    public Vector3f crownInRenderSpace(PoseStack poseStack) {
        return socketInRenderSpace(poseStack, headChain, CROWN_SOCKET);
    }

    /**
     * Walks only root, body and chest, so neck and head motion never move this point.
     */
    public Vector3f heartInRenderSpace(PoseStack poseStack) {
        return socketInRenderSpace(poseStack, chestChain, HEART_SOCKET);
    }

    /**
     * Starts from the caller's current pose-stack transform and returns a new vector. m_85836_ at
     * the start and m_85849_ at the end bracket every change made here, and they must stay paired.
     */
    private static Vector3f socketInRenderSpace(PoseStack poseStack, ModelPart[] chain, Vector3f socket) {
        poseStack.m_85836_();
        // Parts are applied outermost first, in the order of the chain, so each child's transform
        // is composed inside its parent's.
        for (ModelPart part : chain) {
            part.m_104299_(poseStack);
        }
        // Socket offsets are in model units and are divided by 16 here. For example,
        // MOUTH_SOCKET's z of -15 becomes a step of -0.9375.
        poseStack.m_252880_(socket.x() / 16.0F, socket.y() / 16.0F, socket.z() / 16.0F);
        // Transforming the origin yields just the translation of the current matrix, which is the
        // socket's position relative to the space the caller's stack started in.
        Vector3f position = poseStack.m_85850_().m_252922_().transformPosition(new Vector3f());
        // The position must already be read at this point, because after this call the stack no
        // longer carries the chain and socket transforms.
        poseStack.m_85849_();
        return position;
    }

    /**
     * Draws the tree from root with the given light, overlay and colour values. The texture used
     * is whatever the caller's consumer was set up with; this method selects neither TEXTURE nor
     * EMISSIVE_TEXTURE.
     */
    @Override
    public void m_7695_(@NotNull PoseStack poseStack, @NotNull VertexConsumer consumer, int packedLight, int packedOverlay,
            float red, float green, float blue, float alpha) {
        root.m_104306_(poseStack, consumer, packedLight, packedOverlay, red, green, blue, alpha);
    }
}
