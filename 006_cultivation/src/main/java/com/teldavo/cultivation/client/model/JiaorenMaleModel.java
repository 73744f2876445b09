/*
 * Builds and animates a hierarchical part model for JiaorenEntity. createBodyLayer describes a
 * tree of named parts: a root, a charge_axis pivot, a torso with arms, head, sashes and a
 * four-segment tail, and a weapon hung off charge_axis. The constructor takes that baked tree and
 * keeps three handles: the root, the chest chain and the weapon. Each frame, setupAnimFrom picks
 * one animation track by a fixed priority and shows the weapon only for DASH. It then plays that
 * track's clip at an age that time stasis can replace. chestInRenderSpace replays the chest chain
 * on a pose stack to report where the chest socket lands, so it reflects whatever pose the last
 * setup left on the parts.
 */
package com.teldavo.cultivation.client.model;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.teldavo.cultivation.client.BeastRidingAnimations;
import com.teldavo.cultivation.client.TimeStasisClientEffects;
import com.teldavo.cultivation.entity.BeastAnimationSource;
import com.teldavo.cultivation.entity.JiaorenEntity;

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
 * One model instance holds the baked parts and has no per-entity fields, so each call to
 * setupAnimFrom rewrites the pose from the source it is given.
 */
public final class JiaorenMaleModel extends HierarchicalModel<JiaorenEntity> {
    /**
     * The constructor finds children by the names createBodyLayer defines, so the part tree baked
     * under this layer must come from that builder.
     */
    public static final ModelLayerLocation LAYER_LOCATION = new ModelLayerLocation(
            ResourceLocation.fromNamespaceAndPath("teldavo_cultivation", "jiaoren_male"), "main");
    /**
     * The texture that the texture offsets in every bone builder below address.
     */
    public static final ResourceLocation TEXTURE =
            ResourceLocation.fromNamespaceAndPath("teldavo_cultivation", "textures/entity/jiaoren_male.png");
    /**
     * Equals the offset given to socket_chest in boneSocketChest, (0, -2, -4.1).
     * chestInRenderSpace applies this constant by hand after the chest chain instead of reading
     * that part, so the two must be changed together.
     */
    private static final Vector3f CHEST_SOCKET = new Vector3f(0.0F, -2.0F, -4.1F);
    /**
     * visibleTrack scans this array from front to back, and the first started track wins. DEATH
     * therefore overrides everything, and IDLE shows only when nothing above it has started. For
     * example, if STRIKE and SWIM are both started, STRIKE plays because it comes first. The array
     * holds the same eleven tracks as the switch in setupAnimFrom, each once.
     */
    private static final JiaorenEntity.AnimationTrack[] VISUAL_PRIORITY = new JiaorenEntity.AnimationTrack[] {
            JiaorenEntity.AnimationTrack.DEATH,
            JiaorenEntity.AnimationTrack.HURT,
            JiaorenEntity.AnimationTrack.TIDAL_CAST,
            JiaorenEntity.AnimationTrack.DASH,
            JiaorenEntity.AnimationTrack.TAIL_SWEEP,
            JiaorenEntity.AnimationTrack.STRIKE,
            JiaorenEntity.AnimationTrack.GREET,
            JiaorenEntity.AnimationTrack.SWIM_FAST,
            JiaorenEntity.AnimationTrack.SWIM,
            JiaorenEntity.AnimationTrack.GLIDE,
            JiaorenEntity.AnimationTrack.IDLE
    };

    /**
     * This holds the child named "root", not the part the constructor receives. Rendering and the
     * per-part pass at the start of setupAnimFrom both begin here.
     */
    private final ModelPart root;
    /**
     * Parent-first path from root down to chest. chestInRenderSpace applies the transforms in this
     * order, so swapping entries would compose the matrices wrongly.
     */
    private final ModelPart[] chestChain;
    /**
     * The weapon_root part, whose boolean flag setupAnimFrom sets every frame. Its grip and tip
     * children hang beneath it and so go with it.
     */
    private final ModelPart weapon;

    /**
     * Every lookup names a child created in createBodyLayer. Renaming a part in a bone builder
     * without updating the matching string here breaks construction.
     */
    public JiaorenMaleModel(ModelPart root) {
        this.root = root.m_171324_("root");
        ModelPart chargeAxis = this.root.m_171324_("charge_axis");
        ModelPart body = chargeAxis.m_171324_("body");
        ModelPart chest = body.m_171324_("chest");
        // The chest chain is captured once here. Its parts are the same objects later posed by the
        // clips, so chestInRenderSpace always sees their current values.
        this.chestChain = new ModelPart[] {this.root, chargeAxis, body, chest};
        // The code looks up charge_axis again rather than reusing the local chargeAxis, but both
        // paths reach the same child.
        this.weapon = this.root.m_171324_("charge_axis").m_171324_("weapon_root");
    }

    /**
     * Each bone helper adds one named part under the parent it is given and returns it, so a part
     * is built only after its parent exists. The calls follow that order. Helpers whose return
     * value is ignored create parts that get no children here.
     */
    public static LayerDefinition createBodyLayer() {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition parts = mesh.m_171576_();
        // root and charge_axis carry no boxes; they only place what lies beneath them. A clip that
        // moves charge_axis therefore moves the body and the weapon together.
        PartDefinition partRoot = boneRoot(parts);
        PartDefinition partChargeAxis = boneChargeAxis(partRoot);
        PartDefinition partBody = boneBody(partChargeAxis);
        PartDefinition partChest = boneChest(partBody);
        PartDefinition partNeck = boneNeck(partChest);
        PartDefinition partHead = boneHead(partNeck);
        boneJaw(partHead);
        // hair_2 hangs from hair_1, which hangs from head, so head motion carries the whole
        // strand.
        PartDefinition partHair1 = boneHair1(partHead);
        boneHair2(partHair1);
        boneEarL(partHead);
        // Both arms hang from chest, not body, so a clip that turns chest also carries the arms,
        // neck and head.
        PartDefinition partArmL = boneArmL(partChest);
        PartDefinition partForearmL = boneForearmL(partArmL);
        PartDefinition partHandL = boneHandL(partForearmL);
        boneEarR(partHead);
        PartDefinition partArmR = boneArmR(partChest);
        PartDefinition partForearmR = boneForearmR(partArmR);
        PartDefinition partHandR = boneHandR(partForearmR);
        // Each hand gets a thin membrane part and two empty marker parts, built after the hands so
        // they have parents.
        boneThumbWebFoldL(partHandL);
        boneSocketHandL(partHandL);
        boneGripSocketL(partHandL);
        boneThumbWebFoldR(partHandR);
        boneSocketHandR(partHandR);
        boneGripSocketR(partHandR);
        // mantle_l is the only shoulder piece; no right-side mantle is built.
        boneMantleL(partChest);
        boneSocketChest(partChest);
        // The sashes and the tail hang from body, below chest, so chest motion does not move them.
        boneSashL(partBody);
        boneSashR(partBody);
        PartDefinition partTail1 = boneTail1(partBody);
        PartDefinition partTail2 = boneTail2(partTail1);
        PartDefinition partTail3 = boneTail3(partTail2);
        PartDefinition partTail4 = boneTail4(partTail3);
        // Fins attach to tail_2 and flukes to tail_4, so each inherits the bend of every tail
        // segment above it.
        boneFinL(partTail2);
        boneFlukeL(partTail4);
        boneFinR(partTail2);
        boneFlukeR(partTail4);
        // weapon_root hangs off charge_axis rather than a hand. It follows the hands only as far
        // as a clip moves it to match.
        PartDefinition partWeaponRoot = boneWeaponRoot(partChargeAxis);
        boneWeaponGripR(partWeaponRoot);
        boneWeaponGripL(partWeaponRoot);
        boneWeaponTip(partWeaponRoot);
        // No texture offset above exceeds x 255 or y 39, which fits inside the 256 by 52 given
        // here.
        return LayerDefinition.m_171565_(mesh, 256, 52);
    }

    /**
     * In model space Y points down, so this part sits 24 units down and the parts above it use
     * negative Y offsets to rise.
     */
    private static PartDefinition boneRoot(PartDefinition parent) {
        return parent.m_171599_("root", CubeListBuilder.m_171558_(), PartPose.m_171419_(0.0F, 24.0F, 0.0F));
    }

    /**
     * Sits 29 up from root, so its pivot ends 24 - 29 = -5 from the layer origin. It has no boxes
     * and is the common parent of body and weapon_root.
     */
    private static PartDefinition boneChargeAxis(PartDefinition parent) {
        return parent.m_171599_("charge_axis", CubeListBuilder.m_171558_(), PartPose.m_171419_(0.0F, -29.0F, 0.0F));
    }

    private static PartDefinition boneBody(PartDefinition parent) {
        // Every torso box sits at body's zero offset and so shares its pivot. The small 0.22-wide
        // boxes at z -3.25 come in mirrored pairs, for example x 1.34 to 1.56 and -1.56 to -1.34.
        PartDefinition part = parent.m_171599_("body", CubeListBuilder.m_171558_()
                .m_171514_(156, 0).m_171481_(-3.75F, -7.5F, -2.2F, 7.5F, 7.8F, 4.8F)
                .m_171514_(240, 23).m_171481_(-3.35F, -9.0F, -2.475F, 6.7F, 7.0F, 0.43F)
                .m_171514_(213, 12).m_171481_(-4.3F, -1.9F, -2.65F, 8.6F, 4.8F, 5.7F)
                .m_171514_(3, 17).m_171481_(-4.45F, -2.5F, -2.95F, 8.9F, 2.0F, 6.0F)
                .m_171514_(107, 24).m_171481_(-4.51F, -0.74F, -3.015F, 9.02F, 0.2F, 6.13F)
                .m_171514_(138, 24).m_171481_(-4.51F, -2.46F, -3.015F, 9.02F, 0.2F, 6.13F)
                .m_171514_(202, 36).m_171481_(-1.375F, -2.45F, -3.255F, 2.75F, 2.2F, 0.25F)
                .m_171514_(115, 37).m_171481_(-1.15F, -2.2F, -3.4F, 2.3F, 1.7F, 0.16F)
                .m_171514_(97, 38).m_171481_(2.875F, -2.1F, -3.16F, 1.05F, 1.4F, 0.18F)
                .m_171514_(184, 39).m_171481_(1.34F, -0.89F, -3.25F, 0.22F, 0.24F, 0.2F)
                .m_171514_(185, 39).m_171481_(1.89F, -0.52F, -3.25F, 0.22F, 0.24F, 0.2F)
                .m_171514_(186, 39).m_171481_(2.44F, -0.52F, -3.25F, 0.22F, 0.24F, 0.2F)
                .m_171514_(187, 39).m_171481_(3.01F, -0.8F, -3.25F, 0.22F, 0.24F, 0.2F)
                .m_171514_(162, 37).m_171481_(-3.925F, -2.1F, -3.16F, 1.05F, 1.4F, 0.18F)
                .m_171514_(191, 39).m_171481_(-1.56F, -0.89F, -3.25F, 0.22F, 0.24F, 0.2F)
                .m_171514_(192, 39).m_171481_(-2.11F, -0.52F, -3.25F, 0.22F, 0.24F, 0.2F)
                .m_171514_(193, 39).m_171481_(-2.66F, -0.52F, -3.25F, 0.22F, 0.24F, 0.2F)
                .m_171514_(194, 39).m_171481_(-3.23F, -0.8F, -3.25F, 0.22F, 0.24F, 0.2F)
                , PartPose.m_171419_(0.0F, 0.0F, 0.0F));
        // Boxes in a cube list stay aligned to their part's axes. Any tilted piece is therefore
        // its own child part, whose pose carries both the offset and the rotation; 0.785398 rad is
        // a 45 degree turn about Z.
        part.m_171599_("body_rot8", CubeListBuilder.m_171558_()
                .m_171514_(165, 37).m_171481_(-0.425F, -0.55F, -0.16F, 0.85F, 1.1F, 0.32F)
                , PartPose.m_171423_(0.0F, -1.4F, -3.53F, 0.0F, 0.0F, 0.785398F));
        part.m_171599_("body_rot10", CubeListBuilder.m_171558_()
                .m_171514_(181, 39).m_171481_(-0.0425F, -0.441433F, -0.0425F, 0.085F, 0.882873F, 0.085F)
                , PartPose.m_171423_(1.725F, -0.585F, -3.13F, 0.0F, 0.0F, 2.162983F));
        part.m_171599_("body_rot11", CubeListBuilder.m_171558_()
                .m_171514_(182, 39).m_171481_(-0.0425F, -0.385F, -0.0425F, 0.085F, 0.77F, 0.085F)
                , PartPose.m_171423_(2.275F, -0.4F, -3.13F, 0.0F, 0.0F, 1.570796F));
        part.m_171599_("body_rot12", CubeListBuilder.m_171558_()
                .m_171514_(183, 39).m_171481_(-0.0425F, -0.427529F, -0.0425F, 0.085F, 0.855059F, 0.085F)
                , PartPose.m_171423_(2.835F, -0.54F, -3.13F, 0.0F, 0.0F, 1.114191F));
        // body_rot18 to body_rot20 repeat body_rot10 to body_rot12 with the X offset and Z
        // rotation negated, mirroring them across x = 0.
        part.m_171599_("body_rot18", CubeListBuilder.m_171558_()
                .m_171514_(188, 39).m_171481_(-0.0425F, -0.441433F, -0.0425F, 0.085F, 0.882873F, 0.085F)
                , PartPose.m_171423_(-1.725F, -0.585F, -3.13F, 0.0F, 0.0F, -2.162983F));
        part.m_171599_("body_rot19", CubeListBuilder.m_171558_()
                .m_171514_(189, 39).m_171481_(-0.0425F, -0.385F, -0.0425F, 0.085F, 0.77F, 0.085F)
                , PartPose.m_171423_(-2.275F, -0.4F, -3.13F, 0.0F, 0.0F, -1.570796F));
        part.m_171599_("body_rot20", CubeListBuilder.m_171558_()
                .m_171514_(190, 39).m_171481_(-0.0425F, -0.427529F, -0.0425F, 0.085F, 0.855059F, 0.085F)
                , PartPose.m_171423_(-2.835F, -0.54F, -3.13F, 0.0F, 0.0F, -1.114191F));
        return part;
    }

    /**
     * chest pivots 8 units above body's pivot. Its rotated children come in mirrored pairs: rot2
     * with rot4, rot3 with rot5 and rot6 with rot8. rot10 sits on the centre line turned 45
     * degrees.
     */
    private static PartDefinition boneChest(PartDefinition parent) {
        PartDefinition part = parent.m_171599_("chest", CubeListBuilder.m_171558_()
                .m_171514_(122, 0).m_171481_(-5.7F, -6.45F, -2.6F, 11.4F, 8.2F, 5.6F)
                .m_171514_(37, 16).m_171481_(-4.65F, -1.1F, -2.375F, 9.3F, 3.8F, 5.15F)
                .m_171514_(103, 38).m_171481_(1.075F, -5.5F, -3.34F, 0.55F, 0.6F, 0.5F)
                .m_171514_(106, 38).m_171481_(-1.625F, -5.5F, -3.34F, 0.55F, 0.6F, 0.5F)
                , PartPose.m_171419_(0.0F, -8.0F, 0.0F));
        part.m_171599_("chest_rot2", CubeListBuilder.m_171558_()
                .m_171514_(170, 31).m_171481_(-2.55F, -1.875F, -0.14F, 5.1F, 3.75F, 0.28F)
                , PartPose.m_171423_(2.8F, -3.2F, -2.68F, 0.0F, 0.0F, -0.034907F));
        part.m_171599_("chest_rot3", CubeListBuilder.m_171558_()
                .m_171514_(3, 25).m_171481_(-2.45F, -1.0F, -2.45F, 4.9F, 2.0F, 4.9F)
                , PartPose.m_171423_(3.0F, -6.0F, 0.1F, 0.0F, 0.0F, 0.174533F));
        part.m_171599_("chest_rot4", CubeListBuilder.m_171558_()
                .m_171514_(181, 31).m_171481_(-2.55F, -1.875F, -0.14F, 5.1F, 3.75F, 0.28F)
                , PartPose.m_171423_(-2.8F, -3.2F, -2.68F, 0.0F, 0.0F, 0.034907F));
        part.m_171599_("chest_rot5", CubeListBuilder.m_171558_()
                .m_171514_(23, 25).m_171481_(-2.45F, -1.0F, -2.45F, 4.9F, 2.0F, 4.9F)
                , PartPose.m_171423_(-3.0F, -6.0F, 0.1F, 0.0F, 0.0F, -0.174533F));
        part.m_171599_("chest_rot6", CubeListBuilder.m_171558_()
                .m_171514_(252, 35).m_171481_(-0.18F, -1.836387F, -0.16F, 0.36F, 3.672767F, 0.32F)
                , PartPose.m_171423_(2.5F, -5.9F, -2.7F, -0.011585F, 0.0F, 1.396124F));
        part.m_171599_("chest_rot8", CubeListBuilder.m_171558_()
                .m_171514_(254, 35).m_171481_(-0.18F, -1.836387F, -0.16F, 0.36F, 3.672767F, 0.32F)
                , PartPose.m_171423_(-2.5F, -5.9F, -2.7F, -0.011585F, 0.0F, -1.396124F));
        part.m_171599_("chest_rot10", CubeListBuilder.m_171558_()
                .m_171514_(100, 38).m_171481_(-0.5F, -0.7F, -0.2F, 1.0F, 1.4F, 0.4F)
                , PartPose.m_171423_(0.0F, -4.7F, -3.65F, 0.0F, 0.0F, 0.785398F));
        return part;
    }

    /**
     * neck sits 7 above the chest pivot, and boneHead places head 2 further up. Turning neck
     * therefore swings the head around a point below it.
     */
    private static PartDefinition boneNeck(PartDefinition parent) {
        return parent.m_171599_("neck", CubeListBuilder.m_171558_()
                .m_171514_(58, 25).m_171481_(-1.7F, -2.7F, -1.5F, 3.4F, 3.5F, 3.4F)
                , PartPose.m_171419_(0.0F, -7.0F, 0.0F));
    }

    /**
     * The first two boxes are an 8-unit cube and an 8.4-unit cube grown 0.2 outward on every side,
     * which gives a slightly larger shell around the same block.
     */
    private static PartDefinition boneHead(PartDefinition parent) {
        PartDefinition part = parent.m_171599_("head", CubeListBuilder.m_171558_()
                .m_171514_(37, 0).m_171481_(-4.0F, -8.0F, -4.0F, 8.0F, 8.0F, 8.0F)
                .m_171514_(3, 0).m_171481_(-4.2F, -8.2F, -4.2F, 8.4F, 8.4F, 8.4F)
                .m_171514_(170, 36).m_171481_(-2.05F, -9.695F, -0.36F, 4.1F, 2.55F, 0.22F)
                , PartPose.m_171419_(0.0F, -2.0F, 0.0F));
        part.m_171599_("head_rot2", CubeListBuilder.m_171558_()
                .m_171514_(71, 32).m_171481_(-1.35F, -0.65F, -1.35F, 2.7F, 1.3F, 2.7F)
                , PartPose.m_171423_(0.0F, -8.35F, 1.65F, 0.10472F, 0.0F, 0.0F));
        part.m_171599_("head_rot3", CubeListBuilder.m_171558_()
                .m_171514_(195, 36).m_171481_(-0.825F, -0.275F, -0.875F, 1.65F, 0.55F, 1.75F)
                , PartPose.m_171423_(-0.2F, -8.95F, 1.8F, 0.0F, 0.0F, -0.139626F));
        part.m_171599_("head_rot4", CubeListBuilder.m_171558_()
                .m_171514_(59, 32).m_171481_(-1.415F, -0.1F, -1.415F, 2.83F, 0.2F, 2.83F)
                , PartPose.m_171423_(0.0F, -8.38F, 1.66F, 0.10472F, 0.0F, 0.0F));
        part.m_171599_("head_rot6", CubeListBuilder.m_171558_()
                .m_171514_(250, 38).m_171481_(-0.285F, -0.425F, -0.15F, 0.57F, 0.85F, 0.3F)
                , PartPose.m_171423_(0.0F, -8.48F, -0.45F, 0.0F, 0.0F, 0.785398F));
        part.m_171599_("head_rot7", CubeListBuilder.m_171558_()
                .m_171514_(255, 18).m_171481_(-0.09F, -2.365683F, -0.09F, 0.18F, 4.731363F, 0.18F)
                , PartPose.m_171423_(-0.05F, -8.65F, 1.8F, 0.0F, 0.0F, -1.499805F));
        part.m_171599_("head_rot8", CubeListBuilder.m_171558_()
                .m_171514_(161, 39).m_171481_(-0.275F, -0.365F, -0.125F, 0.55F, 0.73F, 0.25F)
                , PartPose.m_171423_(2.3F, -8.48F, 1.8F, 0.0F, 0.0F, -0.349066F));
        // head_rot9 and head_rot10 mirror each other at x ±3.95 with opposite Z tilts.
        part.m_171599_("head_rot9", CubeListBuilder.m_171558_()
                .m_171514_(57, 36).m_171481_(-0.3F, -1.05F, -0.725F, 0.6F, 2.1F, 1.45F)
                , PartPose.m_171423_(3.95F, -1.0F, 2.1F, -0.139626F, 0.0F, 0.087266F));
        part.m_171599_("head_rot10", CubeListBuilder.m_171558_()
                .m_171514_(52, 36).m_171481_(-0.3F, -1.05F, -0.725F, 0.6F, 2.1F, 1.45F)
                , PartPose.m_171423_(-3.95F, -1.0F, 2.1F, -0.139626F, 0.0F, -0.087266F));
        return part;
    }

    /**
     * jaw is placed 1 unit forward of the head pivot and gets neither boxes nor children, so in
     * this model it has no geometry of its own.
     */
    private static PartDefinition boneJaw(PartDefinition parent) {
        return parent.m_171599_("jaw", CubeListBuilder.m_171558_()
                , PartPose.m_171419_(0.0F, 0.0F, -1.0F));
    }

    /**
     * hair_1 pivots at the back of the head, 3.5 behind centre. Its box is turned about -3.12 rad,
     * close to a half turn, so it hangs downward from that pivot.
     */
    private static PartDefinition boneHair1(PartDefinition parent) {
        PartDefinition part = parent.m_171599_("hair_1", CubeListBuilder.m_171558_()
                , PartPose.m_171419_(0.0F, -4.0F, 3.5F));
        part.m_171599_("hair_1_rot0", CubeListBuilder.m_171558_()
                .m_171514_(242, 12).m_171481_(-1.375F, -4.254347F, -1.05F, 2.75F, 8.508697F, 2.1F)
                , PartPose.m_171423_(-0.075F, 2.9F, 0.9F, -0.145286F, 0.0F, -3.123302F));
        return part;
    }

    /**
     * hair_2 sits 7 below hair_1's pivot, continuing the strand. Its boxes are likewise turned
     * near a half turn so they extend downward.
     */
    private static PartDefinition boneHair2(PartDefinition parent) {
        PartDefinition part = parent.m_171599_("hair_2", CubeListBuilder.m_171558_()
                , PartPose.m_171419_(0.0F, 7.0F, 1.3F));
        part.m_171599_("hair_2_rot0", CubeListBuilder.m_171558_()
                .m_171514_(113, 15).m_171481_(-0.95F, -3.168693F, -0.825F, 1.9F, 6.337393F, 1.65F)
                , PartPose.m_171423_(-0.475F, 2.6F, 0.6F, -0.164205F, 0.0F, -3.03368F));
        part.m_171599_("hair_2_rot1", CubeListBuilder.m_171558_()
                .m_171514_(252, 31).m_171481_(-0.425F, -1.441824F, -0.55F, 0.85F, 2.883644F, 1.1F)
                , PartPose.m_171423_(-0.875F, 5.85F, 1.225F, -0.246516F, 0.0F, -2.887225F));
        part.m_171599_("hair_2_rot2", CubeListBuilder.m_171558_()
                .m_171514_(85, 36).m_171481_(-1.05F, -0.21F, -0.96F, 2.1F, 0.42F, 1.92F)
                , PartPose.m_171423_(-0.6F, 3.1F, 0.7F, 0.174533F, 0.0F, -0.087266F));
        return part;
    }

    /**
     * The ear base sits at x 3.7 on the head. Its rotated rods and tip sit in child parts; ear_r
     * builds the same shape with X offsets and Z rotations negated.
     */
    private static PartDefinition boneEarL(PartDefinition parent) {
        PartDefinition part = parent.m_171599_("ear_l", CubeListBuilder.m_171558_()
                .m_171514_(94, 36).m_171481_(0.075F, -0.7F, -0.025F, 0.55F, 1.9F, 0.75F)
                .m_171514_(219, 31).m_171481_(-0.025F, -2.65F, 0.47F, 3.15F, 4.7F, 0.14F)
                .m_171514_(153, 39).m_171481_(0.1F, 0.975F, -0.26F, 0.4F, 0.45F, 0.28F)
                , PartPose.m_171419_(3.7F, -3.35F, 0.1F));
        part.m_171599_("ear_l_rot2", CubeListBuilder.m_171558_()
                .m_171514_(97, 32).m_171481_(-0.08F, -1.910177F, -0.08F, 0.16F, 3.820347F, 0.16F)
                , PartPose.m_171423_(1.3F, -1.155F, 0.32F, 0.0F, 0.0F, 0.657389F));
        part.m_171599_("ear_l_rot4", CubeListBuilder.m_171558_()
                .m_171514_(96, 39).m_171481_(-0.055F, -0.485934F, -0.055F, 0.11F, 0.971864F, 0.11F)
                , PartPose.m_171423_(0.39F, 1.735F, -0.06F, 0.0F, 0.0F, 2.89984F));
        part.m_171599_("ear_l_rot5", CubeListBuilder.m_171558_()
                .m_171514_(155, 39).m_171481_(-0.19F, -0.265F, -0.145F, 0.38F, 0.53F, 0.29F)
                , PartPose.m_171423_(0.5F, 2.32F, -0.06F, 0.0F, 0.0F, -0.314159F));
        return part;
    }

    /**
     * arm_l is an empty pivot at the shoulder, (7.2, -4.5) on chest, and its visible boxes live in
     * rotated children. Rotating arm_l therefore swings them about the shoulder. Children rot2 to
     * rot4 have no counterpart on arm_r.
     */
    private static PartDefinition boneArmL(PartDefinition parent) {
        PartDefinition part = parent.m_171599_("arm_l", CubeListBuilder.m_171558_()
                , PartPose.m_171419_(7.2F, -4.5F, 0.0F));
        // A Z turn of 3.009 rad, close to a half turn, flips the long upper-arm box so it extends
        // downward from the shoulder.
        part.m_171599_("arm_l_rot0", CubeListBuilder.m_171558_()
                .m_171514_(181, 12).m_171481_(-1.8F, -3.894506F, -2.0F, 3.6F, 7.789016F, 4.0F)
                , PartPose.m_171423_(0.5F, 3.25F, -0.1F, 0.026427F, 0.0F, 3.009041F));
        part.m_171599_("arm_l_rot1", CubeListBuilder.m_171558_()
                .m_171514_(122, 14).m_171481_(-2.05F, -2.25F, -2.3F, 4.1F, 4.5F, 4.6F)
                , PartPose.m_171423_(-0.4F, 0.1F, 0.1F, 0.0F, 0.0F, -0.122173F));
        part.m_171599_("arm_l_rot2", CubeListBuilder.m_171558_()
                .m_171514_(43, 25).m_171481_(-1.15F, -0.675F, -2.5F, 2.3F, 1.35F, 5.0F)
                , PartPose.m_171423_(1.05F, -1.0F, 0.5F, 0.0F, 0.0F, -0.314159F));
        part.m_171599_("arm_l_rot3", CubeListBuilder.m_171558_()
                .m_171514_(125, 31).m_171481_(-1.15F, -0.675F, -2.275F, 2.3F, 1.35F, 4.55F)
                , PartPose.m_171423_(1.33F, 0.05F, 0.5F, 0.0F, 0.0F, -0.366519F));
        part.m_171599_("arm_l_rot4", CubeListBuilder.m_171558_()
                .m_171514_(139, 31).m_171481_(-1.15F, -0.675F, -2.05F, 2.3F, 1.35F, 4.1F)
                , PartPose.m_171423_(1.61F, 1.1F, 0.5F, 0.0F, 0.0F, -0.418879F));
        return part;
    }

    /**
     * The forearm pivot sits 6.8 below the shoulder pivot, so bending arm_l carries the forearm,
     * hand and the hand's marker parts.
     */
    private static PartDefinition boneForearmL(PartDefinition parent) {
        PartDefinition part = parent.m_171599_("forearm_l", CubeListBuilder.m_171558_()
                .m_171514_(72, 25).m_171481_(-1.225F, 2.225F, -1.875F, 3.05F, 3.15F, 3.35F)
                .m_171514_(3, 32).m_171481_(-1.315F, 5.275F, -1.965F, 3.23F, 0.25F, 3.53F)
                .m_171514_(17, 32).m_171481_(-1.315F, 2.075F, -1.965F, 3.23F, 0.25F, 3.53F)
                .m_171514_(244, 38).m_171481_(-0.25F, 2.85F, -2.085F, 1.1F, 1.7F, 0.17F)
                , PartPose.m_171419_(1.0F, 6.8F, -0.2F));
        part.m_171599_("forearm_l_rot0", CubeListBuilder.m_171558_()
                .m_171514_(169, 13).m_171481_(-1.375F, -3.26714F, -1.55F, 2.75F, 6.53427F, 3.1F)
                , PartPose.m_171423_(0.15F, 2.85F, -0.15F, 0.047529F, 0.0F, 3.09401F));
        part.m_171599_("forearm_l_rot4", CubeListBuilder.m_171558_()
                .m_171514_(250, 36).m_171481_(-0.375F, -0.575F, -0.12F, 0.75F, 1.15F, 0.24F)
                , PartPose.m_171423_(0.3F, 3.7F, -2.03F, 0.0F, 0.0F, 0.785398F));
        part.m_171599_("forearm_l_rot5", CubeListBuilder.m_171558_()
                .m_171514_(203, 31).m_171481_(-1.8F, -2.2F, -0.065F, 3.6F, 4.4F, 0.13F)
                , PartPose.m_171423_(2.5F, 1.15F, 0.8F, 0.0F, 0.279253F, 0.0F));
        return part;
    }

    /**
     * The hand pivot sits 5.8 below the forearm pivot. Children rot2 to rot9 form pairs of upper
     * and lower finger boxes at x offsets of about -0.73, -0.15, 0.43 and 0.92. Their rotations
     * lie near a half turn, so they point down.
     */
    private static PartDefinition boneHandL(PartDefinition parent) {
        PartDefinition part = parent.m_171599_("hand_l", CubeListBuilder.m_171558_()
                .m_171514_(12, 36).m_171481_(-1.015F, -0.1F, -0.98F, 2.03F, 1.18F, 1.96F)
                .m_171514_(82, 32).m_171481_(-1.125F, 0.51F, -0.94F, 2.25F, 1.98F, 1.88F)
                , PartPose.m_171419_(0.3F, 5.8F, -0.3F));
        part.m_171599_("hand_l_rot2", CubeListBuilder.m_171558_()
                .m_171514_(226, 36).m_171481_(-0.2F, -0.485985F, -0.54F, 0.4F, 0.971975F, 1.08F)
                , PartPose.m_171423_(-0.7308F, 2.615F, 0.015F, 0.066541F, 0.0F, -3.112801F));
        part.m_171599_("hand_l_rot3", CubeListBuilder.m_171558_()
                .m_171514_(75, 39).m_171481_(-0.19F, -0.447409F, -0.48F, 0.38F, 0.894809F, 0.96F)
                , PartPose.m_171423_(-0.7524F, 3.315F, -0.1F, 0.270011F, 0.0F, -3.108374F));
        part.m_171599_("hand_l_rot4", CubeListBuilder.m_171558_()
                .m_171514_(229, 36).m_171481_(-0.21F, -0.520763F, -0.54F, 0.42F, 1.041523F, 1.08F)
                , PartPose.m_171423_(-0.15F, 2.65F, 0.015F, 0.0609F, 0.0F, -3.141593F));
        part.m_171599_("hand_l_rot5", CubeListBuilder.m_171558_()
                .m_171514_(78, 39).m_171481_(-0.2F, -0.490787F, -0.48F, 0.4F, 0.981577F, 0.96F)
                , PartPose.m_171423_(-0.15F, 3.43F, -0.1F, 0.238609F, 0.0F, -3.141593F));
        part.m_171599_("hand_l_rot6", CubeListBuilder.m_171558_()
                .m_171514_(232, 36).m_171481_(-0.2F, -0.485923F, -0.54F, 0.4F, 0.971853F, 1.08F)
                , PartPose.m_171423_(0.4284F, 2.615F, 0.015F, 0.066552F, 0.0F, 3.119196F));
        part.m_171599_("hand_l_rot7", CubeListBuilder.m_171558_()
                .m_171514_(81, 39).m_171481_(-0.19F, -0.466571F, -0.48F, 0.38F, 0.933141F, 0.96F)
                , PartPose.m_171423_(0.441F, 3.335F, -0.1F, 0.255164F, 0.0F, 3.129419F));
        part.m_171599_("hand_l_rot8", CubeListBuilder.m_171558_()
                .m_171514_(84, 39).m_171481_(-0.18F, -0.431108F, -0.54F, 0.36F, 0.862208F, 1.08F)
                , PartPose.m_171423_(0.9191F, 2.56F, 0.015F, 0.077935F, 0.0F, 3.113163F));
        part.m_171599_("hand_l_rot9", CubeListBuilder.m_171558_()
                .m_171514_(87, 39).m_171481_(-0.169995F, -0.375713F, -0.48F, 0.34F, 0.751433F, 0.96F)
                , PartPose.m_171423_(0.930475F, 3.13F, -0.1F, 0.345542F, 0.0F, 3.132493F));
        // rot10 and rot11 sit further out at x -1 and -1.28 with a smaller turn of about -2.7 rad,
        // splaying them apart from the other fingers.
        part.m_171599_("hand_l_rot10", CubeListBuilder.m_171558_()
                .m_171514_(69, 39).m_171481_(-0.32F, -0.493769F, -0.37F, 0.64F, 0.987529F, 0.74F)
                , PartPose.m_171423_(-0.995F, 1.495F, -0.465F, 0.170195F, 0.0F, -2.719341F));
        part.m_171599_("hand_l_rot11", CubeListBuilder.m_171558_()
                .m_171514_(72, 39).m_171481_(-0.29F, -0.457925F, -0.35F, 0.58F, 0.915845F, 0.7F)
                , PartPose.m_171423_(-1.275F, 2.16F, -0.585F, 0.158747F, 0.0F, -2.769194F));
        return part;
    }

    /**
     * This mirrors boneEarL: the base sits at x -3.7, and each child's X offset and Z rotation are
     * negated.
     */
    private static PartDefinition boneEarR(PartDefinition parent) {
        PartDefinition part = parent.m_171599_("ear_r", CubeListBuilder.m_171558_()
                .m_171514_(223, 36).m_171481_(-0.625F, -0.7F, -0.025F, 0.55F, 1.9F, 0.75F)
                .m_171514_(226, 31).m_171481_(-3.125F, -2.65F, 0.47F, 3.15F, 4.7F, 0.14F)
                .m_171514_(157, 39).m_171481_(-0.5F, 0.975F, -0.26F, 0.4F, 0.45F, 0.28F)
                , PartPose.m_171419_(-3.7F, -3.35F, 0.1F));
        part.m_171599_("ear_r_rot2", CubeListBuilder.m_171558_()
                .m_171514_(66, 36).m_171481_(-0.08F, -1.910177F, -0.08F, 0.16F, 3.820347F, 0.16F)
                , PartPose.m_171423_(-1.3F, -1.155F, 0.32F, 0.0F, 0.0F, -0.657389F));
        part.m_171599_("ear_r_rot4", CubeListBuilder.m_171558_()
                .m_171514_(143, 39).m_171481_(-0.055F, -0.485934F, -0.055F, 0.11F, 0.971864F, 0.11F)
                , PartPose.m_171423_(-0.39F, 1.735F, -0.06F, 0.0F, 0.0F, -2.89984F));
        part.m_171599_("ear_r_rot5", CubeListBuilder.m_171558_()
                .m_171514_(159, 39).m_171481_(-0.19F, -0.265F, -0.145F, 0.38F, 0.53F, 0.29F)
                , PartPose.m_171423_(-0.5F, 2.32F, -0.06F, 0.0F, 0.0F, 0.314159F));
        return part;
    }

    /**
     * This mirrors the first two children of arm_l only, at x -7.2 on chest. The extra plates of
     * the left arm are not repeated here.
     */
    private static PartDefinition boneArmR(PartDefinition parent) {
        PartDefinition part = parent.m_171599_("arm_r", CubeListBuilder.m_171558_()
                , PartPose.m_171419_(-7.2F, -4.5F, 0.0F));
        part.m_171599_("arm_r_rot0", CubeListBuilder.m_171558_()
                .m_171514_(197, 12).m_171481_(-1.8F, -3.894506F, -2.0F, 3.6F, 7.789016F, 4.0F)
                , PartPose.m_171423_(-0.5F, 3.25F, -0.1F, 0.026427F, 0.0F, -3.009041F));
        part.m_171599_("arm_r_rot1", CubeListBuilder.m_171558_()
                .m_171514_(69, 15).m_171481_(-2.05F, -2.25F, -2.3F, 4.1F, 4.5F, 4.6F)
                , PartPose.m_171423_(0.4F, 0.1F, 0.1F, 0.0F, 0.0F, 0.122173F));
        return part;
    }

    /**
     * This mirrors forearm_l with the X offsets and the Y or Z turns negated. Its pivot sits 6.8
     * below arm_r's pivot.
     */
    private static PartDefinition boneForearmR(PartDefinition parent) {
        PartDefinition part = parent.m_171599_("forearm_r", CubeListBuilder.m_171558_()
                .m_171514_(85, 25).m_171481_(-1.825F, 2.225F, -1.875F, 3.05F, 3.15F, 3.35F)
                .m_171514_(31, 32).m_171481_(-1.915F, 5.275F, -1.965F, 3.23F, 0.25F, 3.53F)
                .m_171514_(45, 32).m_171481_(-1.915F, 2.075F, -1.965F, 3.23F, 0.25F, 3.53F)
                .m_171514_(247, 38).m_171481_(-0.85F, 2.85F, -2.085F, 1.1F, 1.7F, 0.17F)
                , PartPose.m_171419_(-1.0F, 6.8F, -0.2F));
        part.m_171599_("forearm_r_rot0", CubeListBuilder.m_171558_()
                .m_171514_(140, 14).m_171481_(-1.375F, -3.26714F, -1.55F, 2.75F, 6.53427F, 3.1F)
                , PartPose.m_171423_(-0.15F, 2.85F, -0.15F, 0.047529F, 0.0F, -3.09401F));
        part.m_171599_("forearm_r_rot4", CubeListBuilder.m_171558_()
                .m_171514_(168, 37).m_171481_(-0.375F, -0.575F, -0.12F, 0.75F, 1.15F, 0.24F)
                , PartPose.m_171423_(-0.3F, 3.7F, -2.03F, 0.0F, 0.0F, 0.785398F));
        part.m_171599_("forearm_r_rot5", CubeListBuilder.m_171558_()
                .m_171514_(211, 31).m_171481_(-1.8F, -2.2F, -0.065F, 3.6F, 4.4F, 0.13F)
                , PartPose.m_171423_(-2.5F, 1.15F, 0.8F, 0.0F, -0.279253F, 0.0F));
        return part;
    }

    /**
     * This mirrors hand_l across x = 0. rot4 and rot5 keep -3.141593 on both sides, which is the
     * same half turn as +3.141593.
     */
    private static PartDefinition boneHandR(PartDefinition parent) {
        PartDefinition part = parent.m_171599_("hand_r", CubeListBuilder.m_171558_()
                .m_171514_(20, 36).m_171481_(-1.015F, -0.1F, -0.98F, 2.03F, 1.18F, 1.96F)
                .m_171514_(3, 36).m_171481_(-1.125F, 0.51F, -0.94F, 2.25F, 1.98F, 1.88F)
                , PartPose.m_171419_(-0.3F, 5.8F, -0.3F));
        part.m_171599_("hand_r_rot2", CubeListBuilder.m_171558_()
                .m_171514_(235, 36).m_171481_(-0.2F, -0.485985F, -0.54F, 0.4F, 0.971975F, 1.08F)
                , PartPose.m_171423_(0.7308F, 2.615F, 0.015F, 0.066541F, 0.0F, 3.112801F));
        part.m_171599_("hand_r_rot3", CubeListBuilder.m_171558_()
                .m_171514_(109, 39).m_171481_(-0.19F, -0.447409F, -0.48F, 0.38F, 0.894809F, 0.96F)
                , PartPose.m_171423_(0.7524F, 3.315F, -0.1F, 0.270011F, 0.0F, 3.108374F));
        part.m_171599_("hand_r_rot4", CubeListBuilder.m_171558_()
                .m_171514_(238, 36).m_171481_(-0.21F, -0.520763F, -0.54F, 0.42F, 1.041523F, 1.08F)
                , PartPose.m_171423_(0.15F, 2.65F, 0.015F, 0.0609F, 0.0F, -3.141593F));
        part.m_171599_("hand_r_rot5", CubeListBuilder.m_171558_()
                .m_171514_(112, 39).m_171481_(-0.2F, -0.490787F, -0.48F, 0.4F, 0.981577F, 0.96F)
                , PartPose.m_171423_(0.15F, 3.43F, -0.1F, 0.238609F, 0.0F, -3.141593F));
        part.m_171599_("hand_r_rot6", CubeListBuilder.m_171558_()
                .m_171514_(241, 36).m_171481_(-0.2F, -0.485923F, -0.54F, 0.4F, 0.971853F, 1.08F)
                , PartPose.m_171423_(-0.4284F, 2.615F, 0.015F, 0.066552F, 0.0F, -3.119196F));
        part.m_171599_("hand_r_rot7", CubeListBuilder.m_171558_()
                .m_171514_(115, 39).m_171481_(-0.19F, -0.466571F, -0.48F, 0.38F, 0.933141F, 0.96F)
                , PartPose.m_171423_(-0.441F, 3.335F, -0.1F, 0.255164F, 0.0F, -3.129419F));
        part.m_171599_("hand_r_rot8", CubeListBuilder.m_171558_()
                .m_171514_(118, 39).m_171481_(-0.18F, -0.431108F, -0.54F, 0.36F, 0.862208F, 1.08F)
                , PartPose.m_171423_(-0.9191F, 2.56F, 0.015F, 0.077935F, 0.0F, -3.113163F));
        part.m_171599_("hand_r_rot9", CubeListBuilder.m_171558_()
                .m_171514_(121, 39).m_171481_(-0.170005F, -0.375713F, -0.48F, 0.34F, 0.751433F, 0.96F)
                , PartPose.m_171423_(-0.930475F, 3.13F, -0.1F, 0.345542F, 0.0F, -3.132493F));
        part.m_171599_("hand_r_rot10", CubeListBuilder.m_171558_()
                .m_171514_(90, 39).m_171481_(-0.32F, -0.493769F, -0.37F, 0.64F, 0.987529F, 0.74F)
                , PartPose.m_171423_(0.995F, 1.495F, -0.465F, 0.170195F, 0.0F, 2.719341F));
        part.m_171599_("hand_r_rot11", CubeListBuilder.m_171558_()
                .m_171514_(93, 39).m_171481_(-0.29F, -0.457925F, -0.35F, 0.58F, 0.915845F, 0.7F)
                , PartPose.m_171423_(1.275F, 2.16F, -0.585F, 0.158747F, 0.0F, 2.769194F));
        return part;
    }

    /**
     * Four boxes, each 0.07 deep, sit side by side across the hand, 2.34 below and 0.46 in front
     * of its pivot.
     */
    private static PartDefinition boneThumbWebFoldL(PartDefinition parent) {
        return parent.m_171599_("thumb_web_fold_l", CubeListBuilder.m_171558_()
                .m_171514_(163, 39).m_171481_(-0.7774F, 0.0F, -0.035F, 0.65F, 0.93F, 0.07F)
                .m_171514_(165, 39).m_171481_(-0.1846F, 0.0F, -0.035F, 0.65F, 0.93F, 0.07F)
                .m_171514_(167, 39).m_171481_(0.4066F, 0.0F, -0.035F, 0.57F, 0.72F, 0.07F)
                .m_171514_(169, 39).m_171481_(-1.365F, -0.09F, -0.015F, 0.62F, 0.68F, 0.07F)
                , PartPose.m_171419_(0.0F, 2.34F, -0.46F));
    }

    /**
     * An empty part that marks a point 1.8 below and 1 in front of the hand pivot. Having no
     * boxes, it adds nothing when drawn.
     */
    private static PartDefinition boneSocketHandL(PartDefinition parent) {
        return parent.m_171599_("socket_hand_l", CubeListBuilder.m_171558_()
                , PartPose.m_171419_(0.0F, 1.8F, -1.0F));
    }

    /**
     * This marker sits 0.05 lower and 0.3 further forward than socket_hand_l on the same hand.
     */
    private static PartDefinition boneGripSocketL(PartDefinition parent) {
        return parent.m_171599_("grip_socket_l", CubeListBuilder.m_171558_()
                , PartPose.m_171419_(0.0F, 1.85F, -1.3F));
    }

    /**
     * The X positions of the four boxes are reversed relative to the left fold, which mirrors it
     * across the hand's centre.
     */
    private static PartDefinition boneThumbWebFoldR(PartDefinition parent) {
        return parent.m_171599_("thumb_web_fold_r", CubeListBuilder.m_171558_()
                .m_171514_(171, 39).m_171481_(0.1274F, 0.0F, -0.035F, 0.65F, 0.93F, 0.07F)
                .m_171514_(173, 39).m_171481_(-0.4654F, 0.0F, -0.035F, 0.65F, 0.93F, 0.07F)
                .m_171514_(175, 39).m_171481_(-0.9766F, 0.0F, -0.035F, 0.57F, 0.72F, 0.07F)
                .m_171514_(177, 39).m_171481_(0.745F, -0.09F, -0.015F, 0.62F, 0.68F, 0.07F)
                , PartPose.m_171419_(0.0F, 2.34F, -0.46F));
    }

    /**
     * This uses the same offset as the left socket. hand_r is itself mirrored, so the point lands
     * in the matching place on the right hand.
     */
    private static PartDefinition boneSocketHandR(PartDefinition parent) {
        return parent.m_171599_("socket_hand_r", CubeListBuilder.m_171558_()
                , PartPose.m_171419_(0.0F, 1.8F, -1.0F));
    }

    /**
     * This uses the same offset as grip_socket_l, under the mirrored right hand.
     */
    private static PartDefinition boneGripSocketR(PartDefinition parent) {
        return parent.m_171599_("grip_socket_r", CubeListBuilder.m_171558_()
                , PartPose.m_171419_(0.0F, 1.85F, -1.3F));
    }

    /**
     * The mantle is anchored at (5.7, -6.4) on chest, at the left shoulder. Its plate children
     * share a -0.209 rad Z tilt so they lie at one slope.
     */
    private static PartDefinition boneMantleL(PartDefinition parent) {
        PartDefinition part = parent.m_171599_("mantle_l", CubeListBuilder.m_171558_()
                .m_171514_(130, 37).m_171481_(0.475F, -1.725F, -0.525F, 0.85F, 0.45F, 0.85F)
                .m_171514_(195, 39).m_171481_(2.135F, -0.715F, -2.86F, 0.23F, 0.23F, 0.18F)
                .m_171514_(196, 39).m_171481_(-0.765F, -0.715F, -2.86F, 0.23F, 0.23F, 0.18F)
                , PartPose.m_171419_(5.7F, -6.4F, 0.0F));
        part.m_171599_("mantle_l_rot0", CubeListBuilder.m_171558_()
                .m_171514_(191, 24).m_171481_(-2.4F, -0.525F, -2.85F, 4.8F, 1.05F, 5.7F)
                , PartPose.m_171423_(0.75F, -0.6F, 0.2F, 0.0F, 0.0F, -0.20944F));
        part.m_171599_("mantle_l_rot2", CubeListBuilder.m_171558_()
                .m_171514_(179, 36).m_171481_(-1.9F, -1.325F, -0.09F, 3.8F, 2.65F, 0.18F)
                , PartPose.m_171423_(0.8F, 0.05F, -2.62F, 0.0F, 0.0F, -0.20944F));
        return part;
    }

    /**
     * This offset must stay equal to CHEST_SOCKET, because chestInRenderSpace uses that constant
     * instead of this part.
     */
    private static PartDefinition boneSocketChest(PartDefinition parent) {
        return parent.m_171599_("socket_chest", CubeListBuilder.m_171558_()
                , PartPose.m_171419_(0.0F, -2.0F, -4.1F));
    }

    /**
     * The sash is anchored at (3, -0.5, -2) on body. rot0 turns its 8.97-long strip about 2.92 rad
     * so it hangs down, and rot5 to rot7 form three thin strands 4.7 below.
     */
    private static PartDefinition boneSashL(PartDefinition parent) {
        PartDefinition part = parent.m_171599_("sash_l", CubeListBuilder.m_171558_()
                .m_171514_(133, 39).m_171481_(0.75F, 3.32F, -1.02F, 0.5F, 0.92F, 0.24F)
                , PartPose.m_171419_(3.0F, -0.5F, -2.0F));
        part.m_171599_("sash_l_rot0", CubeListBuilder.m_171558_()
                .m_171514_(97, 15).m_171481_(-1.05F, -4.485281F, -0.2F, 2.1F, 8.970571F, 0.4F)
                , PartPose.m_171423_(1.05F, 4.3F, -0.075F, -0.178071F, 0.0F, 2.919145F));
        part.m_171599_("sash_l_rot1", CubeListBuilder.m_171558_()
                .m_171514_(244, 36).m_171481_(-1.05F, -0.325F, -0.3F, 2.1F, 0.65F, 0.6F)
                , PartPose.m_171423_(2.0F, 8.5F, 0.65F, 0.0F, 0.0F, 0.20944F));
        part.m_171599_("sash_l_rot2", CubeListBuilder.m_171558_()
                .m_171514_(124, 39).m_171481_(-0.375F, -0.325F, -0.2F, 0.75F, 0.65F, 0.4F)
                , PartPose.m_171423_(0.1F, 0.4F, -1.09F, 0.0F, 0.0F, -0.523599F));
        part.m_171599_("sash_l_rot3", CubeListBuilder.m_171558_()
                .m_171514_(67, 36).m_171481_(-0.1F, -1.544028F, -0.1F, 0.2F, 3.088048F, 0.2F)
                , PartPose.m_171423_(0.56F, 1.94F, -0.975F, -0.08028F, 0.0F, 2.828691F));
        part.m_171599_("sash_l_rot5", CubeListBuilder.m_171558_()
                .m_171514_(144, 39).m_171481_(-0.05F, -0.625198F, -0.05F, 0.1F, 1.250388F, 0.1F)
                , PartPose.m_171423_(0.84F, 4.745F, -0.8F, -0.195342F, 0.0F, -3.102009F));
        part.m_171599_("sash_l_rot6", CubeListBuilder.m_171558_()
                .m_171514_(145, 39).m_171481_(-0.05F, -0.551586F, -0.05F, 0.1F, 1.103176F, 0.1F)
                , PartPose.m_171423_(0.98F, 4.67F, -0.8F, -0.228437F, 0.0F, -3.118341F));
        part.m_171599_("sash_l_rot7", CubeListBuilder.m_171558_()
                .m_171514_(146, 39).m_171481_(-0.05F, -0.624802F, -0.05F, 0.1F, 1.249612F, 0.1F)
                , PartPose.m_171423_(1.12F, 4.745F, -0.8F, -0.195491F, 0.0F, -3.141593F));
        return part;
    }

    /**
     * This mirrors sash_l across x = 0. rot7 keeps -3.141593 on both sides, which is the same half
     * turn either way.
     */
    private static PartDefinition boneSashR(PartDefinition parent) {
        PartDefinition part = parent.m_171599_("sash_r", CubeListBuilder.m_171558_()
                .m_171514_(135, 39).m_171481_(-1.25F, 3.32F, -1.02F, 0.5F, 0.92F, 0.24F)
                , PartPose.m_171419_(-3.0F, -0.5F, -2.0F));
        part.m_171599_("sash_r_rot0", CubeListBuilder.m_171558_()
                .m_171514_(102, 15).m_171481_(-1.05F, -4.485281F, -0.2F, 2.1F, 8.970571F, 0.4F)
                , PartPose.m_171423_(-1.05F, 4.3F, -0.075F, -0.178071F, 0.0F, -2.919145F));
        part.m_171599_("sash_r_rot1", CubeListBuilder.m_171558_()
                .m_171514_(109, 37).m_171481_(-1.05F, -0.325F, -0.3F, 2.1F, 0.65F, 0.6F)
                , PartPose.m_171423_(-2.0F, 8.5F, 0.65F, 0.0F, 0.0F, -0.20944F));
        part.m_171599_("sash_r_rot2", CubeListBuilder.m_171558_()
                .m_171514_(127, 39).m_171481_(-0.375F, -0.325F, -0.2F, 0.75F, 0.65F, 0.4F)
                , PartPose.m_171423_(-0.1F, 0.4F, -1.09F, 0.0F, 0.0F, 0.523599F));
        part.m_171599_("sash_r_rot3", CubeListBuilder.m_171558_()
                .m_171514_(68, 36).m_171481_(-0.1F, -1.544028F, -0.1F, 0.2F, 3.088048F, 0.2F)
                , PartPose.m_171423_(-0.56F, 1.94F, -0.975F, -0.08028F, 0.0F, -2.828691F));
        part.m_171599_("sash_r_rot5", CubeListBuilder.m_171558_()
                .m_171514_(147, 39).m_171481_(-0.05F, -0.625198F, -0.05F, 0.1F, 1.250388F, 0.1F)
                , PartPose.m_171423_(-0.84F, 4.745F, -0.8F, -0.195342F, 0.0F, 3.102009F));
        part.m_171599_("sash_r_rot6", CubeListBuilder.m_171558_()
                .m_171514_(148, 39).m_171481_(-0.05F, -0.551586F, -0.05F, 0.1F, 1.103176F, 0.1F)
                , PartPose.m_171423_(-0.98F, 4.67F, -0.8F, -0.228437F, 0.0F, 3.118341F));
        part.m_171599_("sash_r_rot7", CubeListBuilder.m_171558_()
                .m_171514_(149, 39).m_171481_(-0.05F, -0.624802F, -0.05F, 0.1F, 1.249612F, 0.1F)
                , PartPose.m_171423_(-1.12F, 4.745F, -0.8F, -0.195491F, 0.0F, -3.141593F));
        return part;
    }

    /**
     * tail_1 shares body's pivot exactly, so body motion and tail_1 motion both bend the tail from
     * the same point.
     */
    private static PartDefinition boneTail1(PartDefinition parent) {
        PartDefinition part = parent.m_171599_("tail_1", CubeListBuilder.m_171558_()
                .m_171514_(213, 23).m_171481_(-3.854F, -1.1F, -2.773F, 7.708F, 2.2F, 5.546F)
                , PartPose.m_171419_(0.0F, 0.0F, 0.0F));
        // The segment box is turned a half turn about Z and tilted back 0.203 rad, so it hangs
        // below the pivot and leans rearward.
        part.m_171599_("tail_1_rot0", CubeListBuilder.m_171558_()
                .m_171514_(69, 0).m_171481_(-4.1F, -4.449137F, -2.95F, 8.2F, 8.898277F, 5.9F)
                , PartPose.m_171423_(0.0F, 4.25F, 0.875F, -0.203045F, 0.0F, 3.141593F));
        part.m_171599_("tail_1_rot1", CubeListBuilder.m_171558_()
                .m_171514_(87, 15).m_171481_(-2.009F, -4.449136F, -0.3835F, 4.018F, 8.898277F, 0.767F)
                , PartPose.m_171423_(0.0F, 4.832979F, -1.95661F, -0.203045F, 0.0F, -3.141593F));
        // The thin 0.13 panel is turned -π/2 about Y, so it stands edge-on along the tail's length
        // at z 4.85.
        part.m_171599_("tail_1_rot3", CubeListBuilder.m_171558_()
                .m_171514_(28, 36).m_171481_(-1.75F, -1.6F, -0.065F, 3.5F, 3.2F, 0.13F)
                , PartPose.m_171423_(0.0F, 3.2F, 4.85F, 0.0F, -1.570796F, 0.0F));
        return part;
    }

    /**
     * tail_2 sits 8 below and 1.6 behind tail_1's pivot. Segment widths taper down the chain: 8.2,
     * 6.6, 4.8 and 2.9 for tail_1 to tail_4.
     */
    private static PartDefinition boneTail2(PartDefinition parent) {
        PartDefinition part = parent.m_171599_("tail_2", CubeListBuilder.m_171558_()
                .m_171514_(169, 24).m_171481_(-3.102F, -1.6F, -2.35F, 6.204F, 2.2F, 4.7F)
                , PartPose.m_171419_(0.0F, 8.0F, 1.6F));
        part.m_171599_("tail_2_rot0", CubeListBuilder.m_171558_()
                .m_171514_(98, 0).m_171481_(-3.3F, -4.744924F, -2.5F, 6.6F, 9.489844F, 5.0F)
                , PartPose.m_171423_(0.0F, 3.85F, 1.6F, -0.352458F, 0.0F, 3.141593F));
        part.m_171599_("tail_2_rot1", CubeListBuilder.m_171558_()
                .m_171514_(156, 13).m_171481_(-1.617F, -4.744917F, -0.324998F, 3.234F, 9.489844F, 0.65F)
                , PartPose.m_171423_(0.0F, 4.695753F, -0.699392F, -0.352458F, 0.0F, -3.141593F));
        part.m_171599_("tail_2_rot3", CubeListBuilder.m_171558_()
                .m_171514_(36, 36).m_171481_(-1.75F, -1.85F, -0.065F, 3.5F, 3.7F, 0.13F)
                , PartPose.m_171423_(0.0F, -0.4F, 4.65F, 0.0F, -1.570796F, 0.0F));
        part.m_171599_("tail_2_rot4", CubeListBuilder.m_171558_()
                .m_171514_(44, 36).m_171481_(-1.75F, -1.7F, -0.065F, 3.5F, 3.4F, 0.13F)
                , PartPose.m_171423_(0.0F, 4.2F, 6.35F, 0.0F, -1.570796F, 0.0F));
        return part;
    }

    /**
     * tail_3 sits 8 below and 3.1 behind tail_2's pivot. The backward tilt grows with each
     * segment, through -0.203, -0.352, -0.677 and -0.847 rad, so the tail curls further back
     * toward its end.
     */
    private static PartDefinition boneTail3(PartDefinition parent) {
        PartDefinition part = parent.m_171599_("tail_3", CubeListBuilder.m_171558_()
                .m_171514_(109, 31).m_171481_(-2.256F, -1.6F, -1.942F, 4.512F, 2.2F, 3.384F)
                , PartPose.m_171419_(0.0F, 8.0F, 3.1F));
        part.m_171599_("tail_3_rot0", CubeListBuilder.m_171558_()
                .m_171514_(235, 0).m_171481_(-2.4F, -4.182237F, -1.8F, 4.8F, 8.364477F, 3.6F)
                , PartPose.m_171423_(0.0F, 2.675F, 2.3F, -0.676658F, 0.0F, 3.141593F));
        part.m_171599_("tail_3_rot1", CubeListBuilder.m_171558_()
                .m_171514_(107, 15).m_171481_(-1.176F, -4.182238F, -0.234003F, 2.352F, 8.364477F, 0.468F)
                , PartPose.m_171423_(0.0F, 3.779601F, 0.924663F, -0.676658F, 0.0F, -3.141593F));
        part.m_171599_("tail_3_rot3", CubeListBuilder.m_171558_()
                .m_171514_(187, 36).m_171481_(-1.75F, -1.35F, -0.065F, 3.5F, 2.7F, 0.13F)
                , PartPose.m_171423_(0.0F, 1.3F, 5.25F, 0.0F, -1.570796F, 0.0F));
        return part;
    }

    /**
     * tail_4 sits 5.5 below and 4.5 behind tail_3's pivot, and it carries both flukes.
     */
    private static PartDefinition boneTail4(PartDefinition parent) {
        PartDefinition part = parent.m_171599_("tail_4", CubeListBuilder.m_171558_()
                .m_171514_(192, 31).m_171481_(-1.363F, -1.6F, -1.3985F, 2.726F, 2.2F, 2.397F)
                , PartPose.m_171419_(0.0F, 5.5F, 4.5F));
        part.m_171599_("tail_4_rot0", CubeListBuilder.m_171558_()
                .m_171514_(98, 31).m_171481_(-1.45F, -2.111402F, -1.275F, 2.9F, 4.222812F, 2.55F)
                , PartPose.m_171423_(0.0F, 0.825F, 1.3F, -0.847266F, 0.0F, 3.141593F));
        part.m_171599_("tail_4_rot1", CubeListBuilder.m_171558_()
                .m_171514_(240, 31).m_171481_(-0.7105F, -2.111409F, -0.165748F, 1.421F, 4.222812F, 0.3315F)
                , PartPose.m_171423_(0.0F, 1.761467F, 0.472788F, -0.847266F, 0.0F, -3.141593F));
        return part;
    }

    /**
     * fin_l is anchored at x 2.7 on tail_2. Its panel tilts back 0.297 rad and leans -0.105 rad
     * about Z, away from the tail.
     */
    private static PartDefinition boneFinL(PartDefinition parent) {
        PartDefinition part = parent.m_171599_("fin_l", CubeListBuilder.m_171558_()
                , PartPose.m_171419_(2.7F, 1.0F, 0.4F));
        part.m_171599_("fin_l_rot0", CubeListBuilder.m_171558_()
                .m_171514_(152, 31).m_171481_(-2.0F, -2.85F, -0.065F, 4.0F, 5.7F, 0.13F)
                , PartPose.m_171423_(1.65F, 3.1F, 3.25F, 0.296706F, 0.0F, -0.10472F));
        return part;
    }

    /**
     * The fluke box runs from x 0 to 13.1, while fluke_r's runs from -13.1 to 0. Each therefore
     * spreads outward from the tail's centre line, tilted π/10 about X.
     */
    private static PartDefinition boneFlukeL(PartDefinition parent) {
        PartDefinition part = parent.m_171599_("fluke_l", CubeListBuilder.m_171558_()
                , PartPose.m_171419_(0.8F, 1.7F, 2.0F));
        part.m_171599_("fluke_l_rot0", CubeListBuilder.m_171558_()
                .m_171514_(181, 0).m_171481_(0.0F, -4.5F, -0.08F, 13.1F, 11.4F, 0.16F)
                , PartPose.m_171423_(-0.8F, 0.0F, 1.0F, 0.314159F, 0.0F, 0.0F));
        part.m_171599_("fluke_l_rot1", CubeListBuilder.m_171558_()
                .m_171514_(120, 37).m_171481_(-0.825F, -0.4F, -0.3F, 1.65F, 0.8F, 0.6F)
                , PartPose.m_171423_(0.0F, 0.0F, 0.95F, 0.314159F, 0.0F, 0.0F));
        return part;
    }

    /**
     * This mirrors fin_l at x -2.7, with the Z lean negated.
     */
    private static PartDefinition boneFinR(PartDefinition parent) {
        PartDefinition part = parent.m_171599_("fin_r", CubeListBuilder.m_171558_()
                , PartPose.m_171419_(-2.7F, 1.0F, 0.4F));
        part.m_171599_("fin_r_rot0", CubeListBuilder.m_171558_()
                .m_171514_(161, 31).m_171481_(-2.0F, -2.85F, -0.065F, 4.0F, 5.7F, 0.13F)
                , PartPose.m_171423_(-1.65F, 3.1F, 3.25F, 0.296706F, 0.0F, 0.10472F));
        return part;
    }

    /**
     * This mirrors fluke_l at x -0.8; only the main box's X range and the child offset change
     * sign.
     */
    private static PartDefinition boneFlukeR(PartDefinition parent) {
        PartDefinition part = parent.m_171599_("fluke_r", CubeListBuilder.m_171558_()
                , PartPose.m_171419_(-0.8F, 1.7F, 2.0F));
        part.m_171599_("fluke_r_rot0", CubeListBuilder.m_171558_()
                .m_171514_(208, 0).m_171481_(-13.1F, -4.5F, -0.08F, 13.1F, 11.4F, 0.16F)
                , PartPose.m_171423_(0.8F, 0.0F, 1.0F, 0.314159F, 0.0F, 0.0F));
        part.m_171599_("fluke_r_rot1", CubeListBuilder.m_171558_()
                .m_171514_(125, 37).m_171481_(-0.825F, -0.4F, -0.3F, 1.65F, 0.8F, 0.6F)
                , PartPose.m_171423_(0.0F, 0.0F, 0.95F, 0.314159F, 0.0F, 0.0F));
        return part;
    }

    /**
     * weapon_root sits 7 above and 10 in front of charge_axis. The shaft box runs from y -21 to
     * 27, a length of 48, and the topmost box spans y -34 to -33.05. The side prongs at x 3.55 to
     * 4.75 and -4.75 to -3.55 mirror each other.
     */
    private static PartDefinition boneWeaponRoot(PartDefinition parent) {
        PartDefinition part = parent.m_171599_("weapon_root", CubeListBuilder.m_171558_()
                .m_171514_(0, 0).m_171481_(-0.36F, -21.0F, -0.36F, 0.72F, 48.0F, 0.72F)
                .m_171514_(208, 36).m_171481_(-0.54F, 26.775F, -0.54F, 1.08F, 1.15F, 1.08F)
                .m_171514_(150, 39).m_171481_(-0.36F, 27.76F, -0.36F, 0.72F, 0.24F, 0.72F)
                .m_171514_(146, 37).m_171481_(-0.46F, 25.675F, -0.46F, 0.92F, 0.65F, 0.92F)
                .m_171514_(150, 37).m_171481_(-0.455F, 24.35F, -0.455F, 0.91F, 0.5F, 0.91F)
                .m_171514_(154, 37).m_171481_(-0.48F, 10.875F, -0.48F, 0.96F, 0.65F, 0.96F)
                .m_171514_(158, 37).m_171481_(-0.48F, -10.525F, -0.48F, 0.96F, 0.65F, 0.96F)
                .m_171514_(218, 36).m_171481_(-0.575F, -16.35F, -0.575F, 1.15F, 1.1F, 1.15F)
                .m_171514_(91, 32).m_171481_(-0.725F, -19.7F, -0.6F, 1.45F, 2.2F, 1.2F)
                .m_171514_(233, 31).m_171481_(-1.1F, -22.7F, -0.5F, 2.2F, 3.4F, 1.0F)
                .m_171514_(69, 36).m_171481_(-3.5F, -21.425F, -0.46F, 7.0F, 1.25F, 0.92F)
                .m_171514_(164, 13).m_171481_(-0.725F, -32.0F, -0.375F, 1.45F, 10.0F, 0.75F)
                .m_171514_(252, 0).m_171481_(-0.2F, -31.5F, -0.44F, 0.4F, 9.0F, 0.1F)
                .m_171514_(134, 37).m_171481_(-0.5F, -33.05F, -0.34F, 1.0F, 1.3F, 0.68F)
                .m_171514_(137, 39).m_171481_(-0.25F, -34.0F, -0.25F, 0.5F, 0.95F, 0.5F)
                .m_171514_(152, 14).m_171481_(3.55F, -30.0F, -0.4F, 1.2F, 7.2F, 0.8F)
                .m_171514_(253, 0).m_171481_(4.485F, -30.15F, -0.46F, 0.27F, 7.1F, 0.92F)
                .m_171514_(138, 37).m_171481_(3.725F, -31.1F, -0.34F, 0.85F, 1.1F, 0.68F)
                .m_171514_(139, 39).m_171481_(3.94F, -31.9F, -0.21F, 0.42F, 0.8F, 0.42F)
                .m_171514_(33, 17).m_171481_(-4.75F, -30.0F, -0.4F, 1.2F, 7.2F, 0.8F)
                .m_171514_(253, 9).m_171481_(-4.755F, -30.15F, -0.46F, 0.27F, 7.1F, 0.92F)
                .m_171514_(142, 37).m_171481_(-4.575F, -31.1F, -0.34F, 0.85F, 1.1F, 0.68F)
                .m_171514_(141, 39).m_171481_(-4.36F, -31.9F, -0.21F, 0.42F, 0.8F, 0.42F)
                .m_171514_(213, 36).m_171481_(-0.9F, -22.475F, -0.85F, 1.8F, 1.95F, 0.4F)
                , PartPose.m_171419_(0.0F, -7.0F, -10.0F));
        // rot15 and rot16 mirror rot21 and rot22 with negated X offsets and Z turns. rot28 and
        // rot29 sit on the centre line turned 45 degrees.
        part.m_171599_("weapon_root_rot15", CubeListBuilder.m_171558_()
                .m_171514_(244, 31).m_171481_(-0.475F, -2.071232F, -0.425F, 0.95F, 4.142462F, 0.85F)
                , PartPose.m_171423_(2.45F, -21.75F, 0.0F, 0.0F, 0.0F, 0.892134F));
        part.m_171599_("weapon_root_rot16", CubeListBuilder.m_171558_()
                .m_171514_(62, 36).m_171481_(-0.225F, -1.64205F, -0.07F, 0.45F, 3.2841F, 0.14F)
                , PartPose.m_171423_(2.7F, -22.0F, -0.43F, 0.0F, 0.0F, 0.876058F));
        part.m_171599_("weapon_root_rot21", CubeListBuilder.m_171558_()
                .m_171514_(248, 31).m_171481_(-0.475F, -2.071232F, -0.425F, 0.95F, 4.142462F, 0.85F)
                , PartPose.m_171423_(-2.45F, -21.75F, 0.0F, 0.0F, 0.0F, -0.892134F));
        part.m_171599_("weapon_root_rot22", CubeListBuilder.m_171558_()
                .m_171514_(64, 36).m_171481_(-0.225F, -1.64205F, -0.07F, 0.45F, 3.2841F, 0.14F)
                , PartPose.m_171423_(-2.7F, -22.0F, -0.43F, 0.0F, 0.0F, -0.876058F));
        part.m_171599_("weapon_root_rot28", CubeListBuilder.m_171558_()
                .m_171514_(130, 39).m_171481_(-0.55F, -0.7F, -0.175F, 1.1F, 1.4F, 0.35F)
                , PartPose.m_171423_(0.0F, -21.4F, -0.95F, 0.0F, 0.0F, 0.785398F));
        part.m_171599_("weapon_root_rot29", CubeListBuilder.m_171558_()
                .m_171514_(179, 39).m_171481_(-0.175F, -0.25F, -0.08F, 0.35F, 0.5F, 0.16F)
                , PartPose.m_171423_(0.2F, -21.6F, -1.15F, 0.0F, 0.0F, 0.785398F));
        return part;
    }

    /**
     * The right grip point sits 4 below the weapon pivot and the left one 3 above, so the two hand
     * points lie 7 apart along the shaft.
     */
    private static PartDefinition boneWeaponGripR(PartDefinition parent) {
        return parent.m_171599_("weapon_grip_r", CubeListBuilder.m_171558_()
                , PartPose.m_171419_(0.0F, 4.0F, 0.0F));
    }

    private static PartDefinition boneWeaponGripL(PartDefinition parent) {
        return parent.m_171599_("weapon_grip_l", CubeListBuilder.m_171558_()
                , PartPose.m_171419_(0.0F, -3.0F, 0.0F));
    }

    /**
     * This sits at y -34, the top edge of the highest box on weapon_root, which marks the far end
     * of the weapon.
     */
    private static PartDefinition boneWeaponTip(PartDefinition parent) {
        return parent.m_171599_("weapon_tip", CubeListBuilder.m_171558_()
                , PartPose.m_171419_(0.0F, -34.0F, 0.0F));
    }

    /**
     * Returns the child found in the constructor rather than the part it received, so every
     * traversal the base class makes through this accessor starts at "root".
     */
    @Override
    public @NotNull ModelPart m_142109_() {
        return this.root;
    }

    /**
     * The entity itself is passed as a BeastAnimationSource. Both the entity path and any other
     * caller of setupAnimFrom share one code path, and the wrapping happens inside it.
     */
    @Override
    public void m_6973_(@NotNull JiaorenEntity entity, float limbSwing, float limbSwingAmount, float ageInTicks, float netHeadYaw, float headPitch) {
        setupAnimFrom(entity, limbSwing, limbSwingAmount, ageInTicks, netHeadYaw, headPitch);
    }

    public void setupAnimFrom(@NotNull BeastAnimationSource ridingOriginal, float limbSwing, float limbSwingAmount, float ageInTicks, float netHeadYaw, float headPitch) {
        // The wrap happens first so that the track choice, the state lookup, the frozen check and
        // the speed all read the same wrapped source.
        BeastAnimationSource source = BeastRidingAnimations.wrap(ridingOriginal);
        // This runs over every part reached from root before any clip is applied. The clip below
        // then starts from the parts' defined poses each frame, rather than stacking on what the
        // previous frame left.
        this.root.m_171331_().forEach(ModelPart::m_233569_);
        JiaorenEntity.AnimationTrack track = visibleTrack(source);
        // The flag is true only while DASH is the chosen track and false for every other track.
        // Because the grips and tip hang under weapon_root, they follow the same flag.
        this.weapon.f_104207_ = track == JiaorenEntity.AnimationTrack.DASH;
        // The switch expression lists every track with no default. A new AnimationTrack constant
        // will not compile until it gets a case here, and it also needs a place in VISUAL_PRIORITY
        // or it will never be chosen.
        AnimationDefinition clip = switch (track) {
            case IDLE -> JiaorenMaleIdleAnimations.IDLE;
            case SWIM -> JiaorenMaleSwimAnimations.SWIM;
            case SWIM_FAST -> JiaorenMaleSwimFastAnimations.SWIM_FAST;
            case GLIDE -> JiaorenMaleGlideAnimations.GLIDE;
            case STRIKE -> JiaorenMaleStrikeAnimations.STRIKE;
            case TAIL_SWEEP -> JiaorenMaleTailSweepAnimations.TAIL_SWEEP;
            case TIDAL_CAST -> JiaorenMaleTidalCastAnimations.TIDAL_CAST;
            case HURT -> JiaorenMaleHurtAnimations.HURT;
            case DEATH -> JiaorenMaleDeathAnimations.DEATH;
            case GREET -> JiaorenMaleGreetAnimations.GREET;
            case DASH -> JiaorenMaleDashAnimations.DASH;
        };
        // When the owner is visually frozen, its field replaces the age the renderer passed in.
        // The clip's time then comes from the entity rather than from render time.
        float visualAge = TimeStasisClientEffects.isEntityVisuallyFrozen(source.animationOwner())
                ? source.animationOwner().f_19797_
                : ageInTicks;
        // The same network id that visibleTrack used finds the state here. When IDLE was chosen
        // only as a fallback, this lookup can return null.
        AnimationState state = source.animationStateForNetworkId(track.networkId());
        // With no state, no clip is applied, and the parts keep the poses set by the pass over the
        // tree above.
        if (state != null) {
            // The source's speed scales how fast the clip advances against visualAge.
            m_233385_(state, clip, visualAge, source.animationSpeed());
        }
    }

    /**
     * Returns the first track in VISUAL_PRIORITY whose state exists and passes the started check.
     * If none does, it returns IDLE even when IDLE's own state is missing or not started. For
     * example, with no started states the result is IDLE, and setupAnimFrom then applies IDLE only
     * if its state is non-null.
     */
    private static JiaorenEntity.AnimationTrack visibleTrack(BeastAnimationSource source) {
        for (JiaorenEntity.AnimationTrack track : VISUAL_PRIORITY) {
            AnimationState state = source.animationStateForNetworkId(track.networkId());
            if (state != null && state.m_216984_()) {
                return track;
            }
        }
        return JiaorenEntity.AnimationTrack.IDLE;
    }

    /**
     * The result depends on the parts' current values, so it should be called after setupAnimFrom
     * has posed this frame. The point is expressed in whatever space the incoming stack already
     * holds.
     */
    public Vector3f chestInRenderSpace(PoseStack poseStack) {
        // The push and the pop at the end leave the caller's stack exactly as it was; only the
        // returned vector carries the result.
        poseStack.m_85836_();
        // Each part's transform is applied from root down to chest, parent first, so the chest's
        // local frame is composed on top of its ancestors.
        for (ModelPart part : this.chestChain) {
            part.m_104299_(poseStack);
        }
        // Dividing by 16 turns model units into the units the part transforms produce on the
        // stack. For example, (0, -2, -4.1) becomes (0, -0.125, -0.25625).
        poseStack.m_252880_(CHEST_SOCKET.x() / 16.0F, CHEST_SOCKET.y() / 16.0F, CHEST_SOCKET.z() / 16.0F);
        // Transforming the origin by the top matrix yields that matrix's translation, which is
        // where the chest socket lands. A new vector is used so no shared value is changed.
        Vector3f position = poseStack.m_85850_().m_252922_().transformPosition(new Vector3f());
        // Without this pop, the chest chain and socket translation would stay on the caller's
        // stack and shift everything drawn after it.
        poseStack.m_85849_();
        return position;
    }

    @Override
    public void m_7695_(@NotNull PoseStack poseStack, @NotNull VertexConsumer consumer, int packedLight, int packedOverlay, float red, float green, float blue, float alpha) {
        // Draws the whole subtree under "root" with the given light, overlay and colour. The
        // weapon subtree's state follows the flag set in setupAnimFrom.
        this.root.m_104306_(poseStack, consumer, packedLight, packedOverlay, red, green, blue, alpha);
    }
}
