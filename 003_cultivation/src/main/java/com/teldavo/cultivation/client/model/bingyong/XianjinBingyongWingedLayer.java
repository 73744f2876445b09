/*
 * Builds the rest-pose geometry for a winged, armoured humanoid that holds a spear in one hand and
 * a shield in the other. The result is a tree of named parts: each part holds textured boxes and a
 * pivot pose, and the whole tree is packed into a layer definition on a 256 by 256 texture. create
 * walks the tree from the top down and calls one private helper per bone. Each helper adds its
 * part under the parent it is given and returns that part, so later helpers can attach children to
 * it. Nothing is shared between calls, so the only ordering rule is that a parent's helper must
 * run before its children's. The left side mirrors the right: X offsets and Z rotations change
 * sign, and the texture offsets are separate for each side.
 */
package com.teldavo.cultivation.client.model.bingyong;

import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;

/**
 * Stateless holder for the layer factory, with no fields and only static methods. Child poses are
 * always relative to their parent's pivot, so every number in a helper is read in the frame of the
 * part passed to it.
 */
public final class XianjinBingyongWingedLayer {
    /**
     * Private so no instance can be made. All the work happens in the static methods.
     */
    private XianjinBingyongWingedLayer() {
    }

    /**
     * Each call builds a new mesh from scratch and returns it, so two calls never share part
     * objects. Positions add up along the tree in model space, where Y grows downward. Worked
     * example: root sits at y 24, body at -17 gives 7, chest at -8 gives -1, head at -7 gives -8.
     * The helpers run in dependency order: each one receives the part returned by its parent's
     * helper.
     */
    public static LayerDefinition create() {
        MeshDefinition mesh = new MeshDefinition();
        // Every part below hangs from this mesh root, through the single "root" child that
        // boneRoot adds.
        PartDefinition root = mesh.m_171576_();

        // bone hierarchy
        PartDefinition boneRoot = boneRoot(root);
        // Chest hangs from body and head from chest, so any turn applied to the body part is
        // carried by the chest and everything on it, including both arms and the wings.
        PartDefinition boneBody = boneBody(boneRoot);
        PartDefinition boneChest = boneChest(boneBody);
        PartDefinition boneHead = boneHead(boneChest);
        // The returned crest part is not kept, because nothing hangs below it.
        boneCrest(boneHead);

        // The arms attach to the chest, not the body, so they follow the torso's upper half.
        // Forearm and hand are chained so that rotating the upper arm swings the whole limb.
        PartDefinition boneArmR = boneArmR(boneChest);
        PartDefinition boneForearmR = boneForearmR(boneArmR);
        PartDefinition boneHandR = boneHandR(boneForearmR);
        // The pauldron is a sibling of the forearm under the upper arm. It follows the upper arm's
        // rotation but ignores any bend at the forearm.
        bonePauldronR(boneArmR);

        // The legs attach to the body rather than the chest. The thigh, shin and foot are chained
        // in that order, so the knee and ankle pivots sit where the parent ends.
        PartDefinition boneThighR = boneThighR(boneBody);
        PartDefinition boneShinR = boneShinR(boneThighR);
        boneFootR(boneShinR);

        // The skirt plates hang straight from the body, not from the thighs, so leg swings applied
        // to the thigh parts leave them in place.
        boneSkirtFrontR(boneBody);
        boneSkirtBackR(boneBody);
        boneSkirtSideR(boneBody);

        // The left limbs come after the right. Their names differ from the right-hand ones, so the
        // order in which the two sides are added does not change the geometry.
        PartDefinition boneArmL = boneArmL(boneChest);
        PartDefinition boneForearmL = boneForearmL(boneArmL);
        PartDefinition boneHandL = boneHandL(boneForearmL);
        bonePauldronL(boneArmL);

        // These left leg helpers take the left parents returned just above. Passing a right-side
        // part here would attach the limb to the wrong hip.
        PartDefinition boneThighL = boneThighL(boneBody);
        PartDefinition boneShinL = boneShinL(boneThighL);
        boneFootL(boneShinL);

        // The three left skirt groups mirror the right ones and also hang from the body.
        boneSkirtFrontL(boneBody);
        boneSkirtBackL(boneBody);
        boneSkirtSideL(boneBody);

        // Weapons
        boneSpear(boneHandR);
        // The shield goes on the left hand returned by boneHandL, and the spear, added just above,
        // on the right hand. Both depend on the hand helpers having run first.
        boneShield(boneHandL);

        // Wings
        PartDefinition boneWingMount = boneWingMount(boneChest);
        // Both wing roots attach to the single mount, so the mount's pose moves both wings
        // together.
        PartDefinition boneWingRootR = boneWingRootR(boneWingMount);
        PartDefinition boneWingOuterR = boneWingOuterR(boneWingRootR);
        // All eight right primaries are siblings under the outer pivot. Each has a unique name,
        // which matters because a second child added under the same name would replace the first.
        boneWingPrimaryR0(boneWingOuterR);
        boneWingPrimaryR1(boneWingOuterR);
        boneWingPrimaryR2(boneWingOuterR);
        boneWingPrimaryR3(boneWingOuterR);
        boneWingPrimaryR4(boneWingOuterR);
        boneWingPrimaryR5(boneWingOuterR);
        boneWingPrimaryR6(boneWingOuterR);
        boneWingPrimaryR7(boneWingOuterR);

        PartDefinition boneWingRootL = boneWingRootL(boneWingMount);
        PartDefinition boneWingOuterL = boneWingOuterL(boneWingRootL);
        // The left primaries are called from L0 to L7 even though their helpers are written from
        // L7 down to L0. Only the call order decides in what order the children are added.
        boneWingPrimaryL0(boneWingOuterL);
        boneWingPrimaryL1(boneWingOuterL);
        boneWingPrimaryL2(boneWingOuterL);
        boneWingPrimaryL3(boneWingOuterL);
        boneWingPrimaryL4(boneWingOuterL);
        boneWingPrimaryL5(boneWingOuterL);
        boneWingPrimaryL6(boneWingOuterL);
        boneWingPrimaryL7(boneWingOuterL);

        // Texture size is 256 by 256. Every texture offset below has to leave its box's unfolded
        // faces inside that area. For example, the chest strip at u 252 with width 1.4 and depth
        // 0.5 unfolds to about 2 × (1.4 + 0.5) = 3.8 pixels, ending at 255.8.
        return LayerDefinition.m_171565_(mesh, 256, 256);
    }

    private static PartDefinition boneRoot(PartDefinition p) {
        // An empty grouping part whose pivot sits 24 units down the Y axis. All the absolute
        // heights in the other helpers are measured from this offset.
        return p.m_171599_("root", CubeListBuilder.m_171558_(), PartPose.m_171423_(0.0F, 24.0F, 0.0F, 0.0F, 0.0F, 0.0F));
    }

    private static PartDefinition boneBody(PartDefinition p) {
        // Three overlapping waist boxes around a pivot at absolute y 7 (24 − 17). The widths grow
        // from 8.3 through 9.0 to 9.7, so each one shows as a band sticking out from the one
        // inside it.
        PartDefinition bone = p.m_171599_("body", CubeListBuilder.m_171558_()
                .m_171514_(208, 12).m_171481_(-4.15F, -4.5F, -2.9F, 8.3F, 5.0F, 5.8F)
                .m_171514_(56, 17).m_171481_(-4.5F, -2.45F, -3.1F, 9.0F, 3.3F, 6.4F)
                .m_171514_(63, 27).m_171481_(-4.85F, -3.95F, -3.45F, 9.7F, 1.7F, 6.9F), PartPose.m_171423_(0.0F, -17.0F, 0.0F, 0.0F, 0.0F, 0.0F));
        // A 2.6 by 2.0 plate turned 45° (0.785398 rad) about Z, so it shows as a diamond. It sits
        // at z −3.75, just in front of the widest waist box's front face at −3.45.
        bone.m_171599_("body_rot3", CubeListBuilder.m_171558_()
                .m_171514_(80, 74).m_171481_(-1.3F, -1.0F, -0.35F, 2.6F, 2.0F, 0.7F), PartPose.m_171423_(0.0F, -3.2F, -3.75F, 0.0F, 0.0F, 0.785398F));
        return bone;
    }

    private static PartDefinition boneChest(PartDefinition p) {
        // The chest pivot is 8 above the body pivot, at absolute y −1. The third box is a thin
        // back strip at z 3.45, behind the core box's rear face at −3.1 + 6.3 = 3.2, so it stands
        // off the back.
        PartDefinition bone = p.m_171599_("chest", CubeListBuilder.m_171558_()
                .m_171514_(56, 0).m_171481_(-4.9F, -6.1F, -3.1F, 9.8F, 10.0F, 6.3F)
                .m_171514_(105, 0).m_171481_(-5.25F, -6.05F, -3.55F, 10.5F, 6.5F, 6.8F)
                .m_171514_(252, 23).m_171481_(-0.7F, -5.8F, 3.45F, 1.4F, 8.2F, 0.5F), PartPose.m_171423_(0.0F, -8.0F, 0.0F, 0.0F, 0.0F, 0.0F));
        // chest_rot2 and chest_rot7 are a mirrored pair: x is ±2.7 and the Z tilt is ±0.139626 rad
        // (8°). Their sizes match, so they read as symmetric trim on the chest front.
        bone.m_171599_("chest_rot2", CubeListBuilder.m_171558_()
                .m_171514_(104, 79).m_171481_(-2.25F, -0.3F, -0.25F, 4.5F, 0.6F, 0.5F), PartPose.m_171423_(-2.7F, -4.7F, -3.72F, 0.0F, 0.0F, 0.139626F));
        // chest_rot3 to rot5 form a stepped stack of bands at y 0.4, 1.85 and 3.3, a step of 1.45.
        // Depth shrinks 6.45, 6.27, 6.09 (0.18 per band) while the tilt grows 3°, 4°, 5°, which
        // gives a layered, tapering look.
        bone.m_171599_("chest_rot3", CubeListBuilder.m_171558_()
                .m_171514_(219, 33).m_171481_(-2.5F, -0.8F, -3.225F, 5.0F, 1.6F, 6.45F), PartPose.m_171423_(-2.7F, 0.4F, -0.05F, 0.0F, 0.0F, -0.05236F));
        bone.m_171599_("chest_rot4", CubeListBuilder.m_171558_()
                .m_171514_(210, 42).m_171481_(-2.5F, -0.8F, -3.135F, 5.0F, 1.6F, 6.27F), PartPose.m_171423_(-2.7F, 1.85F, -0.05F, 0.0F, 0.0F, -0.069813F));
        bone.m_171599_("chest_rot5", CubeListBuilder.m_171558_()
                .m_171514_(233, 42).m_171481_(-2.5F, -0.8F, -3.045F, 5.0F, 1.6F, 6.09F), PartPose.m_171423_(-2.7F, 3.3F, -0.05F, 0.0F, 0.0F, -0.087266F));
        // A collar plate high on the chest corner at y −6.35, tilted 10° (0.174533 rad).
        // chest_rot11 is the same plate at x +3.2 with the tilt negated.
        bone.m_171599_("chest_rot6", CubeListBuilder.m_171558_()
                .m_171514_(166, 34).m_171481_(-1.75F, -0.65F, -3.5F, 3.5F, 1.3F, 7.0F), PartPose.m_171423_(-3.2F, -6.35F, 0.0F, 0.0F, 0.0F, 0.174533F));
        bone.m_171599_("chest_rot7", CubeListBuilder.m_171558_()
                .m_171514_(114, 79).m_171481_(-2.25F, -0.3F, -0.25F, 4.5F, 0.6F, 0.5F), PartPose.m_171423_(2.7F, -4.7F, -3.72F, 0.0F, 0.0F, -0.139626F));
        // chest_rot8 to rot10 repeat the left band stack at x +2.7 with Z tilts of opposite sign.
        // Only the texture offsets differ.
        bone.m_171599_("chest_rot8", CubeListBuilder.m_171558_()
                .m_171514_(143, 34).m_171481_(-2.5F, -0.8F, -3.225F, 5.0F, 1.6F, 6.45F), PartPose.m_171423_(2.7F, 0.4F, -0.05F, 0.0F, 0.0F, 0.05236F));
        bone.m_171599_("chest_rot9", CubeListBuilder.m_171558_()
                .m_171514_(137, 43).m_171481_(-2.5F, -0.8F, -3.135F, 5.0F, 1.6F, 6.27F), PartPose.m_171423_(2.7F, 1.85F, -0.05F, 0.0F, 0.0F, 0.069813F));
        bone.m_171599_("chest_rot10", CubeListBuilder.m_171558_()
                .m_171514_(187, 42).m_171481_(-2.5F, -0.8F, -3.045F, 5.0F, 1.6F, 6.09F), PartPose.m_171423_(2.7F, 3.3F, -0.05F, 0.0F, 0.0F, 0.087266F));
        bone.m_171599_("chest_rot11", CubeListBuilder.m_171558_()
                .m_171514_(34, 28).m_171481_(-1.75F, -0.65F, -3.5F, 3.5F, 1.3F, 7.0F), PartPose.m_171423_(3.2F, -6.35F, 0.0F, 0.0F, 0.0F, -0.174533F));
        return bone;
    }

    private static PartDefinition boneHead(PartDefinition p) {
        // The head pivot is 7 above the chest pivot, at absolute y −8. Besides the neck and helmet
        // shell, the boxes include side pads at x −4.375 and 3.825; each is 0.55 wide, so they
        // mirror exactly (3.825 + 0.55 = 4.375). The thin 0.75-wide piece at z −4.34 stands in
        // front of the shell's front face at −3.35.
        PartDefinition bone = p.m_171599_("head", CubeListBuilder.m_171558_()
                .m_171514_(42, 37).m_171481_(-2.3F, -1.4F, -2.4F, 4.6F, 2.5F, 4.8F)
                .m_171514_(140, 0).m_171481_(-3.9F, -7.65F, -3.35F, 7.8F, 6.9F, 7.0F)
                .m_171514_(0, 39).m_171481_(-3.3F, -8.05F, -2.95F, 6.6F, 1.1F, 6.3F)
                .m_171514_(80, 77).m_171481_(-3.45F, -4.6F, -3.69F, 6.9F, 1.4F, 0.3F)
                .m_171514_(122, 59).m_171481_(-4.375F, -6.1F, -1.6F, 0.55F, 2.2F, 3.8F)
                .m_171514_(210, 58).m_171481_(3.825F, -6.1F, -1.6F, 0.55F, 2.2F, 3.8F)
                .m_171514_(134, 70).m_171481_(-0.375F, -4.6F, -4.34F, 0.75F, 3.0F, 0.8F)
                .m_171514_(144, 70).m_171481_(-2.35F, -1.325F, -3.82F, 4.7F, 0.85F, 1.4F), PartPose.m_171423_(0.0F, -7.0F, 0.0F, 0.0F, 0.0F, 0.0F));
        // head_rot4 to rot7 are face-guard plates on one side, and head_rot9 to rot12 copy them
        // with x and Z rotation negated. The rot numbers skip 8; the names only act as keys and
        // carry no order.
        bone.m_171599_("head_rot4", CubeListBuilder.m_171558_()
                .m_171514_(3, 80).m_171481_(-1.175F, -0.275F, -0.07F, 2.35F, 0.55F, 0.14F), PartPose.m_171423_(-1.62F, -3.92F, -3.74F, 0.0F, 0.0F, 0.10472F));
        bone.m_171599_("head_rot5", CubeListBuilder.m_171558_()
                .m_171514_(133, 79).m_171481_(-1.925F, -0.34F, -0.31F, 3.85F, 0.68F, 0.62F), PartPose.m_171423_(-1.95F, -4.84F, -3.87F, 0.0F, 0.0F, -0.10472F));
        bone.m_171599_("head_rot6", CubeListBuilder.m_171558_()
                .m_171514_(0, 67).m_171481_(-1.7F, -1.175F, -0.45F, 3.4F, 2.35F, 0.9F), PartPose.m_171423_(-2.2F, -1.94F, -3.46F, 0.0F, 0.0F, 0.10472F));
        // A 1.0 by 3.7 by 6.1 side plate at x −4, tilted 10° outward. head_rot12 is its mirror at
        // x +4.
        bone.m_171599_("head_rot7", CubeListBuilder.m_171558_()
                .m_171514_(120, 25).m_171481_(-0.5F, -1.85F, -3.05F, 1.0F, 3.7F, 6.1F), PartPose.m_171423_(-4.0F, -2.7F, 0.3F, 0.0F, 0.0F, 0.174533F));
        bone.m_171599_("head_rot9", CubeListBuilder.m_171558_()
                .m_171514_(8, 80).m_171481_(-1.175F, -0.275F, -0.07F, 2.35F, 0.55F, 0.14F), PartPose.m_171423_(1.62F, -3.92F, -3.74F, 0.0F, 0.0F, -0.10472F));
        bone.m_171599_("head_rot10", CubeListBuilder.m_171558_()
                .m_171514_(124, 79).m_171481_(-1.925F, -0.34F, -0.31F, 3.85F, 0.68F, 0.62F), PartPose.m_171423_(1.95F, -4.84F, -3.87F, 0.0F, 0.0F, 0.10472F));
        bone.m_171599_("head_rot11", CubeListBuilder.m_171558_()
                .m_171514_(75, 66).m_171481_(-1.7F, -1.175F, -0.45F, 3.4F, 2.35F, 0.9F), PartPose.m_171423_(2.2F, -1.94F, -3.46F, 0.0F, 0.0F, -0.10472F));
        bone.m_171599_("head_rot12", CubeListBuilder.m_171558_()
                .m_171514_(105, 25).m_171481_(-0.5F, -1.85F, -3.05F, 1.0F, 3.7F, 6.1F), PartPose.m_171423_(4.0F, -2.7F, 0.3F, 0.0F, 0.0F, -0.174533F));
        return bone;
    }

    private static PartDefinition boneCrest(PartDefinition p) {
        // The crest hangs from the head with its pivot 7 up, at absolute y −15, level with the
        // helmet's top cap (−8.05 to −6.95 in head space). The upright box spans y −3.4 to −0.4
        // above that pivot.
        PartDefinition bone = p.m_171599_("crest", CubeListBuilder.m_171558_()
                .m_171514_(16, 62).m_171481_(-0.625F, -3.4F, -0.525F, 1.25F, 3.0F, 1.35F)
                .m_171514_(72, 74).m_171481_(-0.9F, -1.15F, -0.6F, 1.8F, 0.32F, 2.2F), PartPose.m_171423_(0.0F, -7.0F, 0.0F, 0.0F, 0.0F, 0.0F));
        // This plume tilts on two axes at once: about −7.5° on X (0.131444 rad) to lean back, and
        // about 41.4° on Z (0.722191 rad) to splay out. crest_rot1 is the same plate with x and
        // the Z angle negated.
        bone.m_171599_("crest_rot0", CubeListBuilder.m_171558_()
                .m_171514_(138, 70).m_171481_(-0.325F, -1.411503F, -0.35F, 0.65F, 2.823013F, 0.7F), PartPose.m_171423_(-1.925F, -1.95F, 0.385F, -0.131444F, 0.0F, -0.722191F));
        bone.m_171599_("crest_rot1", CubeListBuilder.m_171558_()
                .m_171514_(141, 70).m_171481_(-0.325F, -1.411503F, -0.35F, 0.65F, 2.823013F, 0.7F), PartPose.m_171423_(1.925F, -1.95F, 0.385F, -0.131444F, 0.0F, 0.722191F));
        // A square 3.3 by 3.3 fin, thin along X, set 1.25 behind the crest pivot and tipped back
        // 12° (0.20944 rad).
        bone.m_171599_("crest_rot3", CubeListBuilder.m_171558_()
                .m_171514_(248, 50).m_171481_(-0.3F, -1.65F, -1.65F, 0.6F, 3.3F, 3.3F), PartPose.m_171423_(0.0F, -1.8F, 1.25F, -0.20944F, 0.0F, 0.0F));
        return bone;
    }

    private static PartDefinition boneArmR(PartDefinition p) {
        // The shoulder pivot sits 8 to the negative-X side of the chest pivot and 4 up, at
        // absolute (−8, −5). The two boxes are offset sideways (−1.75 to 2.75, then −2.725 to
        // 1.725), so the armour is not centred on the pivot. arm_l uses exactly the negated
        // ranges.
        return p.m_171599_("arm_r", CubeListBuilder.m_171558_()
                .m_171514_(125, 14).m_171481_(-1.75F, -1.35F, -2.45F, 4.5F, 5.9F, 4.9F)
                .m_171514_(144, 24).m_171481_(-2.725F, 0.65F, -2.5F, 4.45F, 4.7F, 5.0F), PartPose.m_171423_(-8.0F, -4.0F, 0.0F, 0.0F, 0.0F, 0.0F));
    }

    private static PartDefinition boneForearmR(PartDefinition p) {
        // The elbow pivot is 6 below the shoulder and 0.5 further out. Two 0.65-thick cuff bands
        // sit at y 0.275 and 4.375, framing the 4.7-tall bracer. A thin strip at z −2.975 lies on
        // the bracer's front face at −2.35.
        return p.m_171599_("forearm_r", CubeListBuilder.m_171558_()
                .m_171514_(103, 52).m_171481_(-1.95F, -1.25F, -2.15F, 3.9F, 2.5F, 4.3F)
                .m_171514_(163, 24).m_171481_(-2.125F, 0.25F, -2.35F, 4.25F, 4.7F, 4.7F)
                .m_171514_(187, 65).m_171481_(-0.6F, 0.4F, -2.975F, 1.2F, 4.0F, 0.65F)
                .m_171514_(42, 60).m_171481_(-2.225F, 4.375F, -2.45F, 4.45F, 0.65F, 4.9F)
                .m_171514_(61, 60).m_171481_(-2.225F, 0.275F, -2.45F, 4.45F, 0.65F, 4.9F), PartPose.m_171423_(-0.5F, 6.0F, 0.0F, 0.0F, 0.0F, 0.0F));
    }

    private static PartDefinition boneHandR(PartDefinition p) {
        // The wrist pivot is 5 below the elbow, at absolute y −5 + 6 + 5 = 6. Three finger bars
        // sit at y 0.14, 0.84 and 1.54, a step of 0.7. Each is 0.52 tall, leaving 0.18 gaps. On
        // this hand they run x −1.8 to 0.6, and hand_l flips that to −0.6 to 1.8.
        PartDefinition bone = p.m_171599_("hand_r", CubeListBuilder.m_171558_()
                .m_171514_(71, 53).m_171481_(-1.6F, -0.3F, -2.05F, 3.2F, 2.6F, 3.7F)
                .m_171514_(171, 79).m_171481_(-1.8F, 1.54F, -2.35F, 2.4F, 0.52F, 1.0F)
                .m_171514_(178, 79).m_171481_(-1.8F, 0.84F, -2.35F, 2.4F, 0.52F, 1.0F)
                .m_171514_(185, 79).m_171481_(-1.8F, 0.14F, -2.35F, 2.4F, 0.52F, 1.0F), PartPose.m_171423_(0.0F, 5.0F, 0.0F, 0.0F, 0.0F, 0.0F));
        // The thumb sits at x 1.65 on the inner side of the palm and is tilted −15° (0.261799
        // rad). hand_l_rot4 uses x −1.65 and +15°.
        bone.m_171599_("hand_r_rot4", CubeListBuilder.m_171558_()
                .m_171514_(44, 70).m_171481_(-0.35F, -0.9F, -0.7F, 0.7F, 1.8F, 1.4F), PartPose.m_171423_(1.65F, 0.8F, -1.2F, 0.0F, 0.0F, -0.261799F));
        return bone;
    }

    private static PartDefinition bonePauldronR(PartDefinition p) {
        // An empty group with a zero pose, so its pivot is the shoulder pivot. Every plate below
        // is placed in upper-arm space.
        PartDefinition bone = p.m_171599_("pauldron_r", CubeListBuilder.m_171558_(), PartPose.m_171423_(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F));
        // Two stacked shoulder plates at y −1.2 and −2.4, both tilted −10°. The upper one is
        // thinner (0.6) but wider and deeper (6.9 by 7.9 against 6.6 by 7.6), so it overhangs the
        // lower plate's edge as a rim.
        bone.m_171599_("pauldron_r_rot0", CubeListBuilder.m_171558_()
                .m_171514_(190, 23).m_171481_(-3.3F, -1.15F, -3.8F, 6.6F, 2.3F, 7.6F), PartPose.m_171423_(0.0F, -1.2F, 0.0F, 0.0F, 0.0F, -0.174533F));
        bone.m_171599_("pauldron_r_rot1", CubeListBuilder.m_171558_()
                .m_171514_(189, 33).m_171481_(-3.45F, -0.3F, -3.95F, 6.9F, 0.6F, 7.9F), PartPose.m_171423_(0.0F, -2.4F, -0.1F, 0.0F, 0.0F, -0.174533F));
        // pauldron_r_rot2 to rot4 are scales that step down and out: x −2.1, −2.3, −2.5 and y 0.3,
        // 1.45, 2.6 (steps of 0.2 and 1.15). Depth shrinks 6.3, 5.65, 5.0, and all three are
        // tilted 13° (0.226893 rad).
        bone.m_171599_("pauldron_r_rot2", CubeListBuilder.m_171558_()
                .m_171514_(103, 44).m_171481_(-1.175F, -0.75F, -3.15F, 2.35F, 1.5F, 6.3F), PartPose.m_171423_(-2.1F, 0.3F, 0.2F, 0.0F, 0.0F, 0.226893F));
        bone.m_171599_("pauldron_r_rot3", CubeListBuilder.m_171558_()
                .m_171514_(78, 45).m_171481_(-1.175F, -0.75F, -2.825F, 2.35F, 1.5F, 5.65F), PartPose.m_171423_(-2.3F, 1.45F, 0.2F, 0.0F, 0.0F, 0.226893F));
        bone.m_171599_("pauldron_r_rot4", CubeListBuilder.m_171558_()
                .m_171514_(42, 53).m_171481_(-1.175F, -0.75F, -2.5F, 2.35F, 1.5F, 5.0F), PartPose.m_171423_(-2.5F, 2.6F, 0.2F, 0.0F, 0.0F, 0.226893F));
        // A small upright plate above the shoulder at y −3.2, tilted −18° (0.314159 rad). The left
        // pauldron mirrors it at x +1.0 with +18°.
        bone.m_171599_("pauldron_r_rot5", CubeListBuilder.m_171558_()
                .m_171514_(11, 55).m_171481_(-0.65F, -1.25F, -1.9F, 1.3F, 2.5F, 3.8F), PartPose.m_171423_(-1.0F, -3.2F, 0.8F, 0.0F, 0.0F, -0.314159F));
        return bone;
    }

    private static PartDefinition boneThighR(PartDefinition p) {
        // The hip pivot is 3.1 to the side of the body pivot at the same height, absolute y 7.
        // Both boxes start at or just below y 0, so the leg hangs entirely below its pivot and
        // swings from the top.
        return p.m_171599_("thigh_r", CubeListBuilder.m_171558_()
                .m_171514_(189, 0).m_171481_(-2.2F, 0.0F, -2.45F, 4.4F, 7.2F, 4.9F)
                .m_171514_(228, 0).m_171481_(-2.35F, 0.1F, -2.775F, 4.7F, 6.6F, 5.05F), PartPose.m_171423_(-3.1F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F));
    }

    private static PartDefinition boneShinR(PartDefinition p) {
        // The knee pivot is 8 below the hip, at absolute y 15. The knee box starts at −1.3 and so
        // overlaps the thigh's lower end at 7.2 (−0.8 in shin space) by 0.5, which hides the joint
        // gap when the leg bends.
        PartDefinition bone = p.m_171599_("shin_r", CubeListBuilder.m_171558_()
                .m_171514_(60, 45).m_171481_(-2.1F, -1.3F, -2.3F, 4.2F, 2.6F, 4.6F)
                .m_171514_(105, 14).m_171481_(-2.375F, 0.7F, -2.55F, 4.75F, 5.8F, 5.1F)
                .m_171514_(131, 59).m_171481_(-0.4F, 1.1F, -3.165F, 0.8F, 4.6F, 0.65F), PartPose.m_171423_(0.0F, 8.0F, 0.0F, 0.0F, 0.0F, 0.0F));
        // A 3.65 by 3.0 knee plate at z −2.7, in front of the shin, turned 45° so it shows as a
        // diamond.
        bone.m_171599_("shin_r_rot1", CubeListBuilder.m_171558_()
                .m_171514_(191, 69).m_171481_(-1.825F, -1.5F, -0.4F, 3.65F, 3.0F, 0.8F), PartPose.m_171423_(0.0F, 0.0F, -2.7F, 0.0F, 0.0F, 0.785398F));
        return bone;
    }

    private static PartDefinition boneFootR(PartDefinition p) {
        // The ankle pivot is 7 below the knee, at absolute y 22. The sole box spans y −0.2 to 2.0,
        // so the bottom of the foot lands at 22 + 2 = 24, the root pivot height. Its depth runs
        // forward to z −4.65, past the shin's front.
        PartDefinition bone = p.m_171599_("foot_r", CubeListBuilder.m_171558_()
                .m_171514_(137, 51).m_171481_(-2.4F, -0.6F, -2.675F, 4.8F, 1.2F, 5.25F)
                .m_171514_(219, 23).m_171481_(-2.5F, -0.2F, -4.65F, 5.0F, 2.2F, 7.3F), PartPose.m_171423_(0.0F, 7.0F, 0.0F, 0.0F, 0.0F, 0.0F));
        // foot_r_rot2 to rot4 are three identical toe ridges at z −2.0, −2.9 and −3.8, a step of
        // 0.9. Each is tipped −4° (0.069813 rad) about X.
        bone.m_171599_("foot_r_rot2", CubeListBuilder.m_171558_()
                .m_171514_(131, 77).m_171481_(-2.425F, -0.225F, -0.575F, 4.85F, 0.45F, 1.15F), PartPose.m_171423_(0.0F, 0.2F, -2.0F, -0.069813F, 0.0F, 0.0F));
        bone.m_171599_("foot_r_rot3", CubeListBuilder.m_171558_()
                .m_171514_(36, 79).m_171481_(-2.425F, -0.225F, -0.575F, 4.85F, 0.45F, 1.15F), PartPose.m_171423_(0.0F, 0.2F, -2.9F, -0.069813F, 0.0F, 0.0F));
        bone.m_171599_("foot_r_rot4", CubeListBuilder.m_171558_()
                .m_171514_(48, 79).m_171481_(-2.425F, -0.225F, -0.575F, 4.85F, 0.45F, 1.15F), PartPose.m_171423_(0.0F, 0.2F, -3.8F, -0.069813F, 0.0F, 0.0F));
        return bone;
    }

    private static PartDefinition boneSkirtFrontR(PartDefinition p) {
        // The front skirt pivot is at (−2.8, −1, −3.5) on the body. The group's own box is a hem
        // strip at y 4.85, about absolute y 10.85. Below it, the plates at y 1.2, 2.75 and 4.3
        // step by 1.55 and move out by 0.15 in x and 0.2 forward each row. They narrow 4.65, 4.53,
        // 4.41 and are tilted 8° about X and −3° about Z.
        PartDefinition bone = p.m_171599_("skirt_front_r", CubeListBuilder.m_171558_()
                .m_171514_(93, 79).m_171481_(-2.45F, 4.85F, -1.075F, 4.3F, 0.5F, 0.95F), PartPose.m_171423_(-2.8F, -1.0F, -3.5F, 0.0F, 0.0F, 0.0F));
        bone.m_171599_("skirt_front_r_rot0", CubeListBuilder.m_171558_()
                .m_171514_(199, 73).m_171481_(-2.325F, -0.925F, -0.4F, 4.65F, 1.85F, 0.8F), PartPose.m_171423_(0.0F, 1.2F, 0.0F, 0.139626F, 0.0F, -0.05236F));
        bone.m_171599_("skirt_front_r_rot1", CubeListBuilder.m_171558_()
                .m_171514_(210, 73).m_171481_(-2.265F, -0.925F, -0.4F, 4.53F, 1.85F, 0.8F), PartPose.m_171423_(-0.15F, 2.75F, -0.2F, 0.139626F, 0.0F, -0.05236F));
        bone.m_171599_("skirt_front_r_rot2", CubeListBuilder.m_171558_()
                .m_171514_(221, 73).m_171481_(-2.205F, -0.925F, -0.4F, 4.41F, 1.85F, 0.8F), PartPose.m_171423_(-0.3F, 4.3F, -0.4F, 0.139626F, 0.0F, -0.05236F));
        return bone;
    }

    private static PartDefinition boneSkirtBackR(PartDefinition p) {
        // The back panel mirrors the front through the body's centre plane. The pivot z is +3.5,
        // the plates step backward (+0.2 in z), and the X tilt is −8° so they flare behind the
        // legs. The hem sits at z 0.125 rather than −1.075.
        PartDefinition bone = p.m_171599_("skirt_back_r", CubeListBuilder.m_171558_()
                .m_171514_(71, 79).m_171481_(-2.45F, 4.85F, 0.125F, 4.3F, 0.5F, 0.95F), PartPose.m_171423_(-2.8F, -1.0F, 3.5F, 0.0F, 0.0F, 0.0F));
        bone.m_171599_("skirt_back_r_rot0", CubeListBuilder.m_171558_()
                .m_171514_(0, 71).m_171481_(-2.325F, -0.925F, -0.4F, 4.65F, 1.85F, 0.8F), PartPose.m_171423_(0.0F, 1.2F, 0.0F, -0.139626F, 0.0F, -0.05236F));
        bone.m_171599_("skirt_back_r_rot1", CubeListBuilder.m_171558_()
                .m_171514_(144, 73).m_171481_(-2.265F, -0.925F, -0.4F, 4.53F, 1.85F, 0.8F), PartPose.m_171423_(-0.15F, 2.75F, 0.2F, -0.139626F, 0.0F, -0.05236F));
        bone.m_171599_("skirt_back_r_rot2", CubeListBuilder.m_171558_()
                .m_171514_(155, 73).m_171481_(-2.205F, -0.925F, -0.4F, 4.41F, 1.85F, 0.8F), PartPose.m_171423_(-0.3F, 4.3F, 0.4F, -0.139626F, 0.0F, -0.05236F));
        return bone;
    }

    private static PartDefinition boneSkirtSideR(PartDefinition p) {
        // An empty pivot 5 to the side of the body. Three plates step outward 0.3 in x per row at
        // the same 1.55 vertical spacing as the front and back panels. Each is tilted 10° and
        // their depth shrinks 5.7, 5.4, 5.1.
        PartDefinition bone = p.m_171599_("skirt_side_r", CubeListBuilder.m_171558_(), PartPose.m_171423_(-5.0F, -1.0F, 0.0F, 0.0F, 0.0F, 0.0F));
        bone.m_171599_("skirt_side_r_rot0", CubeListBuilder.m_171558_()
                .m_171514_(178, 50).m_171481_(-0.4F, -0.925F, -2.85F, 0.8F, 1.85F, 5.7F), PartPose.m_171423_(-0.15F, 1.2F, 0.0F, 0.0F, 0.0F, 0.174533F));
        bone.m_171599_("skirt_side_r_rot1", CubeListBuilder.m_171558_()
                .m_171514_(191, 50).m_171481_(-0.4F, -0.925F, -2.7F, 0.8F, 1.85F, 5.4F), PartPose.m_171423_(-0.45F, 2.75F, 0.0F, 0.0F, 0.0F, 0.174533F));
        bone.m_171599_("skirt_side_r_rot2", CubeListBuilder.m_171558_()
                .m_171514_(26, 54).m_171481_(-0.4F, -0.925F, -2.55F, 0.8F, 1.85F, 5.1F), PartPose.m_171423_(-0.75F, 4.3F, 0.0F, 0.0F, 0.0F, 0.174533F));
        return bone;
    }

    private static PartDefinition boneArmL(PartDefinition p) {
        // The mirror of arm_r: the pivot is at x +8, and both box ranges are the negated
        // right-hand ranges. Only the texture offsets are new.
        return p.m_171599_("arm_l", CubeListBuilder.m_171558_()
                .m_171514_(237, 12).m_171481_(-2.75F, -1.35F, -2.45F, 4.5F, 5.9F, 4.9F)
                .m_171514_(36, 18).m_171481_(-1.725F, 0.65F, -2.5F, 4.45F, 4.7F, 5.0F), PartPose.m_171423_(8.0F, -4.0F, 0.0F, 0.0F, 0.0F, 0.0F));
    }

    private static PartDefinition boneForearmL(PartDefinition p) {
        // The same boxes as forearm_r, with the pivot shifted +0.5 instead of −0.5 so it sits on
        // the outer side of the left arm.
        return p.m_171599_("forearm_l", CubeListBuilder.m_171558_()
                .m_171514_(158, 51).m_171481_(-1.95F, -1.25F, -2.15F, 3.9F, 2.5F, 4.3F)
                .m_171514_(87, 17).m_171481_(-2.125F, 0.25F, -2.35F, 4.25F, 4.7F, 4.7F)
                .m_171514_(183, 65).m_171481_(-0.6F, 0.4F, -2.975F, 1.2F, 4.0F, 0.65F)
                .m_171514_(191, 58).m_171481_(-2.225F, 4.375F, -2.45F, 4.45F, 0.65F, 4.9F)
                .m_171514_(103, 59).m_171481_(-2.225F, 0.275F, -2.45F, 4.45F, 0.65F, 4.9F), PartPose.m_171423_(0.5F, 6.0F, 0.0F, 0.0F, 0.0F, 0.0F));
    }

    private static PartDefinition boneHandL(PartDefinition p) {
        // The palm matches the right hand. The finger bars start at x −0.6 instead of −1.8, so
        // their 2.4 width ends at 1.8, mirroring the right hand's −1.8 to 0.6.
        PartDefinition bone = p.m_171599_("hand_l", CubeListBuilder.m_171558_()
                .m_171514_(57, 53).m_171481_(-1.6F, -0.3F, -2.05F, 3.2F, 2.6F, 3.7F)
                .m_171514_(150, 79).m_171481_(-0.6F, 1.54F, -2.35F, 2.4F, 0.52F, 1.0F)
                .m_171514_(157, 79).m_171481_(-0.6F, 0.84F, -2.35F, 2.4F, 0.52F, 1.0F)
                .m_171514_(164, 79).m_171481_(-0.6F, 0.14F, -2.35F, 2.4F, 0.52F, 1.0F), PartPose.m_171423_(0.0F, 5.0F, 0.0F, 0.0F, 0.0F, 0.0F));
        bone.m_171599_("hand_l_rot4", CubeListBuilder.m_171558_()
                .m_171514_(39, 70).m_171481_(-0.35F, -0.9F, -0.7F, 0.7F, 1.8F, 1.4F), PartPose.m_171423_(-1.65F, 0.8F, -1.2F, 0.0F, 0.0F, 0.261799F));
        return bone;
    }

    private static PartDefinition bonePauldronL(PartDefinition p) {
        // The same empty group and plate layout as pauldron_r. Every plate's x and Z tilt is
        // negated, while y, z and sizes stay the same.
        PartDefinition bone = p.m_171599_("pauldron_l", CubeListBuilder.m_171558_(), PartPose.m_171423_(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F));
        bone.m_171599_("pauldron_l_rot0", CubeListBuilder.m_171558_()
                .m_171514_(4, 20).m_171481_(-3.3F, -1.15F, -3.8F, 6.6F, 2.3F, 7.6F), PartPose.m_171423_(0.0F, -1.2F, 0.0F, 0.0F, 0.0F, 0.174533F));
        bone.m_171599_("pauldron_l_rot1", CubeListBuilder.m_171558_()
                .m_171514_(4, 30).m_171481_(-3.45F, -0.3F, -3.95F, 6.9F, 0.6F, 7.9F), PartPose.m_171423_(0.0F, -2.4F, -0.1F, 0.0F, 0.0F, 0.174533F));
        bone.m_171599_("pauldron_l_rot2", CubeListBuilder.m_171558_()
                .m_171514_(160, 43).m_171481_(-1.175F, -0.75F, -3.15F, 2.35F, 1.5F, 6.3F), PartPose.m_171423_(2.1F, 0.3F, 0.2F, 0.0F, 0.0F, -0.226893F));
        bone.m_171599_("pauldron_l_rot3", CubeListBuilder.m_171558_()
                .m_171514_(121, 44).m_171481_(-1.175F, -0.75F, -2.825F, 2.35F, 1.5F, 5.65F), PartPose.m_171423_(2.3F, 1.45F, 0.2F, 0.0F, 0.0F, -0.226893F));
        bone.m_171599_("pauldron_l_rot4", CubeListBuilder.m_171558_()
                .m_171514_(120, 52).m_171481_(-1.175F, -0.75F, -2.5F, 2.35F, 1.5F, 5.0F), PartPose.m_171423_(2.5F, 2.6F, 0.2F, 0.0F, 0.0F, -0.226893F));
        bone.m_171599_("pauldron_l_rot5", CubeListBuilder.m_171558_()
                .m_171514_(0, 55).m_171481_(-0.65F, -1.25F, -1.9F, 1.3F, 2.5F, 3.8F), PartPose.m_171423_(1.0F, -3.2F, 0.8F, 0.0F, 0.0F, 0.314159F));
        return bone;
    }

    private static PartDefinition boneThighL(PartDefinition p) {
        // The mirror of thigh_r at x +3.1. The box sizes and positions are the same, because the
        // boxes are symmetric about the pivot in x.
        return p.m_171599_("thigh_l", CubeListBuilder.m_171558_()
                .m_171514_(170, 0).m_171481_(-2.2F, 0.0F, -2.45F, 4.4F, 7.2F, 4.9F)
                .m_171514_(208, 0).m_171481_(-2.35F, 0.1F, -2.775F, 4.7F, 6.6F, 5.05F), PartPose.m_171423_(3.1F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F));
    }

    private static PartDefinition boneShinL(PartDefinition p) {
        // The same knee and shin boxes as shin_r, 8 below the hip. Only the texture offsets
        // differ.
        PartDefinition bone = p.m_171599_("shin_l", CubeListBuilder.m_171558_()
                .m_171514_(42, 45).m_171481_(-2.1F, -1.3F, -2.3F, 4.2F, 2.6F, 4.6F)
                .m_171514_(170, 13).m_171481_(-2.375F, 0.7F, -2.55F, 4.75F, 5.8F, 5.1F)
                .m_171514_(22, 55).m_171481_(-0.4F, 1.1F, -3.165F, 0.8F, 4.6F, 0.65F), PartPose.m_171423_(0.0F, 8.0F, 0.0F, 0.0F, 0.0F, 0.0F));
        bone.m_171599_("shin_l_rot1", CubeListBuilder.m_171558_()
                .m_171514_(9, 67).m_171481_(-1.825F, -1.5F, -0.4F, 3.65F, 3.0F, 0.8F), PartPose.m_171423_(0.0F, 0.0F, -2.7F, 0.0F, 0.0F, 0.785398F));
        return bone;
    }

    private static PartDefinition boneFootL(PartDefinition p) {
        // Matches foot_r box for box, so the left sole also bottoms out at absolute y 24.
        PartDefinition bone = p.m_171599_("foot_l", CubeListBuilder.m_171558_()
                .m_171514_(227, 50).m_171481_(-2.4F, -0.6F, -2.675F, 4.8F, 1.2F, 5.25F)
                .m_171514_(144, 14).m_171481_(-2.5F, -0.2F, -4.65F, 5.0F, 2.2F, 7.3F), PartPose.m_171423_(0.0F, 7.0F, 0.0F, 0.0F, 0.0F, 0.0F));
        bone.m_171599_("foot_l_rot2", CubeListBuilder.m_171558_()
                .m_171514_(95, 77).m_171481_(-2.425F, -0.225F, -0.575F, 4.85F, 0.45F, 1.15F), PartPose.m_171423_(0.0F, 0.2F, -2.0F, -0.069813F, 0.0F, 0.0F));
        bone.m_171599_("foot_l_rot3", CubeListBuilder.m_171558_()
                .m_171514_(107, 77).m_171481_(-2.425F, -0.225F, -0.575F, 4.85F, 0.45F, 1.15F), PartPose.m_171423_(0.0F, 0.2F, -2.9F, -0.069813F, 0.0F, 0.0F));
        bone.m_171599_("foot_l_rot4", CubeListBuilder.m_171558_()
                .m_171514_(119, 77).m_171481_(-2.425F, -0.225F, -0.575F, 4.85F, 0.45F, 1.15F), PartPose.m_171423_(0.0F, 0.2F, -3.8F, -0.069813F, 0.0F, 0.0F));
        return bone;
    }

    private static PartDefinition boneSkirtFrontL(PartDefinition p) {
        // The hem strip spans x −1.85 to 2.45, the mirror of the right front hem's −2.45 to 1.85
        // about the body centre. The plates keep the 8° forward tilt, with their Z tilt and x step
        // negated.
        PartDefinition bone = p.m_171599_("skirt_front_l", CubeListBuilder.m_171558_()
                .m_171514_(82, 79).m_171481_(-1.85F, 4.85F, -1.075F, 4.3F, 0.5F, 0.95F), PartPose.m_171423_(2.8F, -1.0F, -3.5F, 0.0F, 0.0F, 0.0F));
        bone.m_171599_("skirt_front_l_rot0", CubeListBuilder.m_171558_()
                .m_171514_(166, 73).m_171481_(-2.325F, -0.925F, -0.4F, 4.65F, 1.85F, 0.8F), PartPose.m_171423_(0.0F, 1.2F, 0.0F, 0.139626F, 0.0F, 0.05236F));
        bone.m_171599_("skirt_front_l_rot1", CubeListBuilder.m_171558_()
                .m_171514_(177, 73).m_171481_(-2.265F, -0.925F, -0.4F, 4.53F, 1.85F, 0.8F), PartPose.m_171423_(0.15F, 2.75F, -0.2F, 0.139626F, 0.0F, 0.05236F));
        bone.m_171599_("skirt_front_l_rot2", CubeListBuilder.m_171558_()
                .m_171514_(188, 73).m_171481_(-2.205F, -0.925F, -0.4F, 4.41F, 1.85F, 0.8F), PartPose.m_171423_(0.3F, 4.3F, -0.4F, 0.139626F, 0.0F, 0.05236F));
        return bone;
    }

    private static PartDefinition boneSkirtBackL(PartDefinition p) {
        // The back-left panel combines the back panel's z direction and negative X tilt with the
        // left side's mirrored x and Z tilt.
        PartDefinition bone = p.m_171599_("skirt_back_l", CubeListBuilder.m_171558_()
                .m_171514_(60, 79).m_171481_(-1.85F, 4.85F, 0.125F, 4.3F, 0.5F, 0.95F), PartPose.m_171423_(2.8F, -1.0F, 3.5F, 0.0F, 0.0F, 0.0F));
        bone.m_171599_("skirt_back_l_rot0", CubeListBuilder.m_171558_()
                .m_171514_(157, 70).m_171481_(-2.325F, -0.925F, -0.4F, 4.65F, 1.85F, 0.8F), PartPose.m_171423_(0.0F, 1.2F, 0.0F, -0.139626F, 0.0F, 0.05236F));
        bone.m_171599_("skirt_back_l_rot1", CubeListBuilder.m_171558_()
                .m_171514_(168, 70).m_171481_(-2.265F, -0.925F, -0.4F, 4.53F, 1.85F, 0.8F), PartPose.m_171423_(0.15F, 2.75F, 0.2F, -0.139626F, 0.0F, 0.05236F));
        bone.m_171599_("skirt_back_l_rot2", CubeListBuilder.m_171558_()
                .m_171514_(179, 70).m_171481_(-2.205F, -0.925F, -0.4F, 4.41F, 1.85F, 0.8F), PartPose.m_171423_(0.3F, 4.3F, 0.4F, -0.139626F, 0.0F, 0.05236F));
        return bone;
    }

    private static PartDefinition boneSkirtSideL(PartDefinition p) {
        // An empty pivot at x +5. The plates step +0.3 outward per row with −10° Z tilt, mirroring
        // skirt_side_r.
        PartDefinition bone = p.m_171599_("skirt_side_l", CubeListBuilder.m_171558_(), PartPose.m_171423_(5.0F, -1.0F, 0.0F, 0.0F, 0.0F, 0.0F));
        bone.m_171599_("skirt_side_l_rot0", CubeListBuilder.m_171558_()
                .m_171514_(0, 47).m_171481_(-0.4F, -0.925F, -2.85F, 0.8F, 1.85F, 5.7F), PartPose.m_171423_(0.15F, 1.2F, 0.0F, 0.0F, 0.0F, -0.174533F));
        bone.m_171599_("skirt_side_l_rot1", CubeListBuilder.m_171558_()
                .m_171514_(13, 47).m_171481_(-0.4F, -0.925F, -2.7F, 0.8F, 1.85F, 5.4F), PartPose.m_171423_(0.45F, 2.75F, 0.0F, 0.0F, 0.0F, -0.174533F));
        bone.m_171599_("skirt_side_l_rot2", CubeListBuilder.m_171558_()
                .m_171514_(85, 53).m_171481_(-0.4F, -0.925F, -2.55F, 0.8F, 1.85F, 5.1F), PartPose.m_171423_(0.75F, 4.3F, 0.0F, 0.0F, 0.0F, -0.174533F));
        return bone;
    }

    // Weapon bones
    private static PartDefinition boneSpear(PartDefinition hand) {
        // The spear pivot sits 1.5 inward and 1 forward of the right wrist. The 37-long shaft runs
        // from y −23.5 to 13.5, and the grip box from −2.2 to 2.8 wraps it near the hand. Five
        // collar rings sit at 12.575, 3.775, −3.425, −14.725 and −22.225. The blade boxes stack
        // upward, widest at 2.85 at y −25.9, tapering to a tip top at −31.55. The final thin
        // 6.7-tall spine lies at z −0.475, on the blade's front face.
        return hand.m_171599_("spear", CubeListBuilder.m_171558_()
                .m_171514_(0, 0).m_171481_(-0.425F, -23.5F, -0.425F, 0.85F, 37.0F, 0.85F)
                .m_171514_(250, 73).m_171481_(-0.59F, 12.575F, -0.59F, 1.18F, 0.85F, 1.18F)
                .m_171514_(157, 76).m_171481_(-0.59F, 3.775F, -0.59F, 1.18F, 0.85F, 1.18F)
                .m_171514_(162, 76).m_171481_(-0.59F, -3.425F, -0.59F, 1.18F, 0.85F, 1.18F)
                .m_171514_(167, 76).m_171481_(-0.59F, -14.725F, -0.59F, 1.18F, 0.85F, 1.18F)
                .m_171514_(172, 76).m_171481_(-0.59F, -22.225F, -0.59F, 1.18F, 0.85F, 1.18F)
                .m_171514_(97, 53).m_171481_(-0.54F, -2.2F, -0.54F, 1.08F, 5.0F, 1.08F)
                // head
                .m_171514_(49, 70).m_171481_(-0.65F, -23.1F, -0.575F, 1.3F, 2.2F, 1.15F)
                .m_171514_(217, 79).m_171481_(-0.9F, -24.05F, -0.35F, 1.8F, 1.0F, 0.7F)
                .m_171514_(199, 79).m_171481_(-1.35F, -25.0F, -0.375F, 2.7F, 0.95F, 0.75F)
                .m_171514_(142, 79).m_171481_(-1.425F, -25.9F, -0.375F, 2.85F, 0.9F, 0.75F)
                .m_171514_(192, 79).m_171481_(-1.275F, -26.85F, -0.345F, 2.55F, 0.95F, 0.69F)
                .m_171514_(206, 79).m_171481_(-1.075F, -27.75F, -0.31F, 2.15F, 0.9F, 0.62F)
                .m_171514_(212, 79).m_171481_(-0.89F, -28.65F, -0.27F, 1.78F, 0.9F, 0.54F)
                .m_171514_(222, 79).m_171481_(-0.69F, -29.45F, -0.235F, 1.38F, 0.8F, 0.47F)
                .m_171514_(226, 79).m_171481_(-0.5F, -30.15F, -0.2F, 1.0F, 0.7F, 0.4F)
                .m_171514_(29, 80).m_171481_(-0.335F, -30.75F, -0.16F, 0.67F, 0.6F, 0.32F)
                .m_171514_(31, 80).m_171481_(-0.185F, -31.2F, -0.125F, 0.37F, 0.45F, 0.25F)
                .m_171514_(33, 80).m_171481_(-0.07F, -31.55F, -0.08F, 0.14F, 0.35F, 0.16F)
                .m_171514_(102, 53).m_171481_(-0.11F, -29.75F, -0.475F, 0.22F, 6.7F, 0.13F), PartPose.m_171423_(-1.5F, 0.0F, -1.0F, 0.0F, 0.0F, 0.0F));
    }

    private static PartDefinition boneShield(PartDefinition hand) {
        // The shield pivot sits 3.6 in front of and 1 above the left wrist. The first box is a
        // handle at z 0.25 to 2.65, behind the plate and toward the hand. The main plate spans
        // ±5.472 by ±9.075. The side rims sit at ±5.5005 edges with 0.627 width, so they mirror
        // exactly. The top and bottom bars run −9.13 to −8.47 and 8.47 to 9.13. The eight studs in
        // two columns at x 3.933 and −4.389 (−4.389 + 0.456 = −3.933) sit at z −1.85, just proud
        // of the face panel.
        PartDefinition shield = hand.m_171599_("shield", CubeListBuilder.m_171558_()
                .m_171514_(65, 66).m_171481_(-1.2F, 0.35F, 0.25F, 2.4F, 0.9F, 2.4F)
                .m_171514_(4, 0).m_171481_(-5.472F, -9.075F, -1.2F, 10.944F, 18.15F, 1.6F)
                .m_171514_(22, 66).m_171481_(-4.503F, -10.065F, -1.225F, 9.006F, 1.54F, 1.65F)
                .m_171514_(44, 66).m_171481_(-4.332F, 8.525F, -1.23F, 8.664F, 1.54F, 1.66F)
                .m_171514_(36, 0).m_171481_(-4.788F, -8.525F, -1.485F, 9.576F, 17.05F, 0.35F)
                .m_171514_(30, 0).m_171481_(4.8735F, -9.075F, -1.725F, 0.627F, 18.15F, 0.55F)
                .m_171514_(33, 0).m_171481_(-5.5005F, -9.075F, -1.725F, 0.627F, 18.15F, 0.55F)
                .m_171514_(36, 77).m_171481_(-5.13F, 8.47F, -1.765F, 10.26F, 0.66F, 0.55F)
                .m_171514_(58, 77).m_171481_(-5.13F, -9.13F, -1.765F, 10.26F, 0.66F, 0.55F)
                // decorations
                .m_171514_(13, 80).m_171481_(3.933F, 6.82F, -1.85F, 0.456F, 0.44F, 0.3F)
                .m_171514_(15, 80).m_171481_(3.933F, 3.08F, -1.85F, 0.456F, 0.44F, 0.3F)
                .m_171514_(17, 80).m_171481_(3.933F, -4.07F, -1.85F, 0.456F, 0.44F, 0.3F)
                .m_171514_(19, 80).m_171481_(3.933F, -7.37F, -1.85F, 0.456F, 0.44F, 0.3F)
                .m_171514_(21, 80).m_171481_(-4.389F, 6.82F, -1.85F, 0.456F, 0.44F, 0.3F)
                .m_171514_(23, 80).m_171481_(-4.389F, 3.08F, -1.85F, 0.456F, 0.44F, 0.3F)
                .m_171514_(25, 80).m_171481_(-4.389F, -4.07F, -1.85F, 0.456F, 0.44F, 0.3F)
                .m_171514_(27, 80).m_171481_(-4.389F, -7.37F, -1.85F, 0.456F, 0.44F, 0.3F), PartPose.m_171423_(0.0F, -1.0F, -3.6F, 0.0F, 0.0F, 0.0F));
        // A 2.42 square boss turned 45°, so its half-diagonal reaches about 1.71 from the centre.
        // It sits at z −1.9, in front of the studs.
        shield.m_171599_("shield_rot9", CubeListBuilder.m_171558_()
                .m_171514_(200, 69).m_171481_(-1.21F, -1.21F, -0.425F, 2.42F, 2.42F, 0.85F), PartPose.m_171423_(0.0F, -0.55F, -1.9F, 0.0F, 0.0F, 0.785398F));
        return shield;
    }

    private static PartDefinition boneWingMount(PartDefinition chest) {
        // The mount hangs 3 above and 4.5 behind the chest pivot, at absolute y −4. The back plate
        // spans z 4.225 to 5.575 in chest space, just behind the chest core's rear face at 3.2 and
        // the back strip at 3.45 to 3.95.
        return chest.m_171599_("wing_mount", CubeListBuilder.m_171558_()
                // body piece then harness
                .m_171514_(26, 46).m_171481_(-2.8F, -3.1F, -0.275F, 5.6F, 6.2F, 1.35F)
                .m_171514_(38, 54).m_171481_(-0.55F, -3.25F, 0.95F, 1.1F, 6.5F, 0.5F), PartPose.m_171423_(0.0F, -3.0F, 4.5F, 0.0F, 0.0F, 0.0F));
    }

    // Right wing (wing_root_r -> wing_outer_r -> wing pieces)
    private static PartDefinition boneWingRootR(PartDefinition mount) {
        // The wing root pivot is 3 to the negative-X side of the mount centre, 1 up and 1.5 back.
        // After a joint block, its children form five feather groups of six boxes (rot1–6, 7–12,
        // 13–18, 19–24, 25–30). Five top-edge plates (rot31–35) close out the root.
        PartDefinition root = mount.m_171599_("wing_root_r", CubeListBuilder.m_171558_(), PartPose.m_171423_(-3.0F, -1.0F, 1.5F, 0.0F, 0.0F, 0.0F));
        // The joint block where the wing meets the mount, tilted 25° (0.436332 rad). The left root
        // uses x +0.3 and −25°.
        root.m_171599_("wing_root_r_rot0", CubeListBuilder.m_171558_().m_171514_(22, 61).m_171481_(-1.25F, -1.5F, -1.0F, 2.5F, 3.0F, 2.0F), PartPose.m_171423_(-0.3F, 0.0F, 0.0F, 0.0F, 0.0F, 0.436332F));
        // The first feather group, all turned −2.782822 rad (about −159.4°). Four vanes shrink in
        // width (2.9, 2.465, 1.74, 0.87), then come a 0.24-thick shaft and a 2.987-wide covert.
        // The vane centres run (−1.645, 0.72), (−2.77, 3.72), (−3.49, 5.64), (−3.865, 6.64). Each
        // step has dx/dy = −0.375, which is tan(π − 2.782822), so the vanes line up along the
        // rotated long axis.
        root.m_171599_("wing_root_r_rot1", CubeListBuilder.m_171558_().m_171514_(169, 65).m_171481_(-1.45F, -1.871961F, -0.29F, 2.9F, 3.743922F, 0.58F), PartPose.m_171423_(-1.645F, 0.72F, 0.5F, 0.0F, 0.0F, -2.782822F));
        root.m_171599_("wing_root_r_rot2", CubeListBuilder.m_171558_().m_171514_(25, 70).m_171481_(-1.2325F, -1.40204F, -0.29F, 2.465F, 2.804081F, 0.58F), PartPose.m_171423_(-2.77F, 3.72F, 0.5F, 0.0F, 0.0F, -2.782822F));
        root.m_171599_("wing_root_r_rot3", CubeListBuilder.m_171558_().m_171514_(217, 76).m_171481_(-0.87F, -0.718521F, -0.29F, 1.74F, 1.437041F, 0.58F), PartPose.m_171423_(-3.49F, 5.64F, 0.5F, 0.0F, 0.0F, -2.782822F));
        root.m_171599_("wing_root_r_rot4", CubeListBuilder.m_171558_().m_171514_(0, 80).m_171481_(-0.435F, -0.41948F, -0.29F, 0.87F, 0.83896F, 0.58F), PartPose.m_171423_(-3.865F, 6.64F, 0.5F, 0.0F, 0.0F, -2.782822F));
        // The shaft is only 0.19 deep and sits at z 0.14, in front of the vanes at z 0.5. Its
        // 6.835 length spans the vane chain, which is why moving a vane means moving the shaft
        // too.
        root.m_171599_("wing_root_r_rot5", CubeListBuilder.m_171558_().m_171514_(226, 50).m_171481_(-0.12F, -3.417602F, -0.095F, 0.24F, 6.835203F, 0.19F), PartPose.m_171423_(-2.2F, 2.2F, 0.14F, 0.0F, 0.0F, -2.782822F));
        // The covert sits at z 0.3, between the shaft and the vanes, near the feather's base at
        // (−1.3, −0.2).
        root.m_171599_("wing_root_r_rot6", CubeListBuilder.m_171558_().m_171514_(150, 76).m_171481_(-1.4935F, -0.897121F, -0.225F, 2.987F, 1.794241F, 0.45F), PartPose.m_171423_(-1.3F, -0.2F, 0.3F, 0.0F, 0.0F, -2.782822F));
        // The second group's first vane sits at (−3.99175, −0.1312), one step of (−2.34675,
        // −0.8512) from the first group. Its angle eases to −2.74851 rad, and the vanes lengthen
        // (3.942983 against 3.743922). Along the chain, dx/dy ≈ −0.4147 = tan(π − 2.74851), so the
        // vanes again track the axis.
        root.m_171599_("wing_root_r_rot7", CubeListBuilder.m_171558_().m_171514_(176, 65).m_171481_(-1.45F, -1.971492F, -0.29F, 2.9F, 3.942983F, 0.58F), PartPose.m_171423_(-3.99175F, -0.1312F, 0.45F, 0.0F, 0.0F, -2.74851F));
        root.m_171599_("wing_root_r_rot8", CubeListBuilder.m_171558_().m_171514_(32, 70).m_171481_(-1.2325F, -1.47611F, -0.29F, 2.465F, 2.95222F, 0.58F), PartPose.m_171423_(-5.2855F, 2.9888F, 0.45F, 0.0F, 0.0F, -2.74851F));
        root.m_171599_("wing_root_r_rot9", CubeListBuilder.m_171558_().m_171514_(222, 76).m_171481_(-0.87F, -0.755555F, -0.29F, 1.74F, 1.51111F, 0.58F), PartPose.m_171423_(-6.1135F, 4.9856F, 0.45F, 0.0F, 0.0F, -2.74851F));
        root.m_171599_("wing_root_r_rot10", CubeListBuilder.m_171558_().m_171514_(244, 79).m_171481_(-0.435F, -0.440312F, -0.29F, 0.87F, 0.880624F, 0.58F), PartPose.m_171423_(-6.54475F, 6.0256F, 0.45F, 0.0F, 0.0F, -2.74851F));
        root.m_171599_("wing_root_r_rot11", CubeListBuilder.m_171558_().m_171514_(41, 46).m_171481_(-0.12F, -3.602775F, -0.095F, 0.24F, 7.205549F, 0.19F), PartPose.m_171423_(-4.63F, 1.408F, 0.09F, 0.0F, 0.0F, -2.74851F));
        root.m_171599_("wing_root_r_rot12", CubeListBuilder.m_171558_().m_171514_(122, 74).m_171481_(-1.4935F, -0.945729F, -0.225F, 2.987F, 1.891457F, 0.45F), PartPose.m_171423_(-3.595F, -1.088F, 0.25F, 0.0F, 0.0F, -2.74851F));
        // The third group steps by the same (−2.34675, −0.8512) and eases to −2.717584 rad, about
        // −155.7°. Vane length grows to 4.146155, and z drops by 0.05 to 0.4.
        root.m_171599_("wing_root_r_rot13", CubeListBuilder.m_171558_().m_171514_(155, 65).m_171481_(-1.45F, -2.073077F, -0.29F, 2.9F, 4.146155F, 0.58F), PartPose.m_171423_(-6.3385F, -0.9824F, 0.4F, 0.0F, 0.0F, -2.717584F));
        root.m_171599_("wing_root_r_rot14", CubeListBuilder.m_171558_().m_171514_(242, 69).m_171481_(-1.2325F, -1.551709F, -0.29F, 2.465F, 3.103418F, 0.58F), PartPose.m_171423_(-7.801F, 2.2576F, 0.4F, 0.0F, 0.0F, -2.717584F));
        root.m_171599_("wing_root_r_rot15", CubeListBuilder.m_171558_().m_171514_(202, 76).m_171481_(-0.87F, -0.793355F, -0.29F, 1.74F, 1.586709F, 0.58F), PartPose.m_171423_(-8.737F, 4.3312F, 0.4F, 0.0F, 0.0F, -2.717584F));
        root.m_171599_("wing_root_r_rot16", CubeListBuilder.m_171558_().m_171514_(247, 79).m_171481_(-0.435F, -0.461575F, -0.29F, 0.87F, 0.923149F, 0.58F), PartPose.m_171423_(-9.2245F, 5.4112F, 0.4F, 0.0F, 0.0F, -2.717584F));
        root.m_171599_("wing_root_r_rot17", CubeListBuilder.m_171558_().m_171514_(225, 50).m_171481_(-0.12F, -3.791772F, -0.095F, 0.24F, 7.583544F, 0.19F), PartPose.m_171423_(-7.06F, 0.616F, 0.04F, 0.0F, 0.0F, -2.717584F));
        root.m_171599_("wing_root_r_rot18", CubeListBuilder.m_171558_().m_171514_(129, 74).m_171481_(-1.4935F, -0.99534F, -0.225F, 2.987F, 1.99068F, 0.45F), PartPose.m_171423_(-5.89F, -1.976F, 0.2F, 0.0F, 0.0F, -2.717584F));
        // The fourth group at −2.689619 rad keeps the same spacing. Its shaft sits at z −0.01,
        // showing how each group edges forward 0.05 in z so the groups overlap like shingles.
        root.m_171599_("wing_root_r_rot19", CubeListBuilder.m_171558_().m_171514_(162, 65).m_171481_(-1.45F, -2.176427F, -0.29F, 2.9F, 4.352854F, 0.58F), PartPose.m_171423_(-8.68525F, -1.8336F, 0.35F, 0.0F, 0.0F, -2.689619F));
        root.m_171599_("wing_root_r_rot20", CubeListBuilder.m_171558_().m_171514_(249, 69).m_171481_(-1.2325F, -1.62862F, -0.29F, 2.465F, 3.25724F, 0.58F), PartPose.m_171423_(-10.3165F, 1.5264F, 0.35F, 0.0F, 0.0F, -2.689619F));
        root.m_171599_("wing_root_r_rot21", CubeListBuilder.m_171558_().m_171514_(207, 76).m_171481_(-0.87F, -0.83181F, -0.29F, 1.74F, 1.66362F, 0.58F), PartPose.m_171423_(-11.3605F, 3.6768F, 0.35F, 0.0F, 0.0F, -2.689619F));
        root.m_171599_("wing_root_r_rot22", CubeListBuilder.m_171558_().m_171514_(250, 79).m_171481_(-0.435F, -0.483205F, -0.29F, 0.87F, 0.966411F, 0.58F), PartPose.m_171423_(-11.90425F, 4.7968F, 0.35F, 0.0F, 0.0F, -2.689619F));
        root.m_171599_("wing_root_r_rot23", CubeListBuilder.m_171558_().m_171514_(254, 32).m_171481_(-0.12F, -3.98405F, -0.095F, 0.24F, 7.9681F, 0.19F), PartPose.m_171423_(-9.49F, -0.176F, -0.01F, 0.0F, 0.0F, -2.689619F));
        root.m_171599_("wing_root_r_rot24", CubeListBuilder.m_171558_().m_171514_(136, 74).m_171481_(-1.4935F, -1.045813F, -0.225F, 2.987F, 2.091626F, 0.45F), PartPose.m_171423_(-8.185F, -2.864F, 0.15F, 0.0F, 0.0F, -2.689619F));
        // The fifth and outermost group at −2.664247 rad is pushed to z 0.8, behind the others,
        // rather than continuing the 0.05 forward step.
        root.m_171599_("wing_root_r_rot25", CubeListBuilder.m_171558_().m_171514_(80, 60).m_171481_(-1.45F, -2.281297F, -0.29F, 2.9F, 4.562593F, 0.58F), PartPose.m_171423_(-11.032F, -2.6848F, 0.8F, 0.0F, 0.0F, -2.664247F));
        root.m_171599_("wing_root_r_rot26", CubeListBuilder.m_171558_().m_171514_(18, 70).m_171481_(-1.2325F, -1.706663F, -0.29F, 2.465F, 3.413325F, 0.58F), PartPose.m_171423_(-12.832F, 0.7952F, 0.8F, 0.0F, 0.0F, -2.664247F));
        root.m_171599_("wing_root_r_rot27", CubeListBuilder.m_171558_().m_171514_(212, 76).m_171481_(-0.87F, -0.870831F, -0.29F, 1.74F, 1.741662F, 0.58F), PartPose.m_171423_(-13.984F, 3.0224F, 0.8F, 0.0F, 0.0F, -2.664247F));
        root.m_171599_("wing_root_r_rot28", CubeListBuilder.m_171558_().m_171514_(253, 79).m_171481_(-0.435F, -0.505155F, -0.29F, 0.87F, 1.01031F, 0.58F), PartPose.m_171423_(-14.584F, 4.1824F, 0.8F, 0.0F, 0.0F, -2.664247F));
        root.m_171599_("wing_root_r_rot29", CubeListBuilder.m_171558_().m_171514_(255, 32).m_171481_(-0.12F, -4.179156F, -0.095F, 0.24F, 8.358312F, 0.19F), PartPose.m_171423_(-11.92F, -0.968F, 0.44F, 0.0F, 0.0F, -2.664247F));
        root.m_171599_("wing_root_r_rot30", CubeListBuilder.m_171558_().m_171514_(143, 76).m_171481_(-1.4935F, -1.097029F, -0.225F, 2.987F, 2.194057F, 0.45F), PartPose.m_171423_(-10.48F, -3.752F, 0.6F, 0.0F, 0.0F, -2.664247F));
        // Five identical top-edge plates tilted 22° (0.383972 rad). They step by exactly (−2.2,
        // −0.94), from (−2, −1) to (−10.8, −4.76), forming the leading edge over the feather
        // groups.
        root.m_171599_("wing_root_r_rot31", CubeListBuilder.m_171558_().m_171514_(27, 74).m_171481_(-1.55F, -0.9F, -0.525F, 3.1F, 1.8F, 1.05F), PartPose.m_171423_(-2.0F, -1.0F, 0.1F, 0.0F, 0.0F, 0.383972F));
        root.m_171599_("wing_root_r_rot32", CubeListBuilder.m_171558_().m_171514_(36, 74).m_171481_(-1.55F, -0.9F, -0.525F, 3.1F, 1.8F, 1.05F), PartPose.m_171423_(-4.2F, -1.94F, 0.1F, 0.0F, 0.0F, 0.383972F));
        root.m_171599_("wing_root_r_rot33", CubeListBuilder.m_171558_().m_171514_(45, 74).m_171481_(-1.55F, -0.9F, -0.525F, 3.1F, 1.8F, 1.05F), PartPose.m_171423_(-6.4F, -2.88F, 0.1F, 0.0F, 0.0F, 0.383972F));
        root.m_171599_("wing_root_r_rot34", CubeListBuilder.m_171558_().m_171514_(54, 74).m_171481_(-1.55F, -0.9F, -0.525F, 3.1F, 1.8F, 1.05F), PartPose.m_171423_(-8.6F, -3.82F, 0.1F, 0.0F, 0.0F, 0.383972F));
        root.m_171599_("wing_root_r_rot35", CubeListBuilder.m_171558_().m_171514_(63, 74).m_171481_(-1.55F, -0.9F, -0.525F, 3.1F, 1.8F, 1.05F), PartPose.m_171423_(-10.8F, -4.76F, 0.1F, 0.0F, 0.0F, 0.383972F));
        return root;
    }

    private static PartDefinition boneWingOuterR(PartDefinition root) {
        // An empty pivot 12 out, 6 up and 1 back from the root. It sits just past the last
        // top-edge plate at x −10.8, so the primaries fan from the end of the root.
        return root.m_171599_("wing_outer_r", CubeListBuilder.m_171558_(), PartPose.m_171423_(-12.0F, -6.0F, 1.0F, 0.0F, 0.0F, 0.0F));
    }

    private static PartDefinition boneWingPrimaryR0(PartDefinition outer) {
        // The first primary's pivot is at (1, 1, 0.1) on the outer pivot, and every child is
        // turned −2.835714 rad (about −162.5°). The vanes at (−1.29, 4.085) and (−3.54, 11.21)
        // have dx/dy ≈ −0.316 = tan(π − 2.835714), so they lie along the feather. The 15.94-long
        // shaft sits at z −0.36, in front of the vanes, and the covert at −0.2.
        PartDefinition w = outer.m_171599_("wing_primary_r0", CubeListBuilder.m_171558_(), PartPose.m_171423_(1.0F, 1.0F, 0.1F, 0.0F, 0.0F, 0.0F));
        w.m_171599_("wing_primary_r0_rot0", CubeListBuilder.m_171558_().m_171514_(135, 25).m_171481_(-1.6F, -4.318844F, -0.29F, 3.2F, 8.637689F, 0.58F), PartPose.m_171423_(-1.29F, 4.085F, 0.0F, 0.0F, 0.0F, -2.835714F));
        w.m_171599_("wing_primary_r0_rot1", CubeListBuilder.m_171558_().m_171514_(211, 50).m_171481_(-1.36F, -3.222978F, -0.29F, 2.72F, 6.445955F, 0.58F), PartPose.m_171423_(-3.54F, 11.21F, 0.0F, 0.0F, 0.0F, -2.835714F));
        w.m_171599_("wing_primary_r0_rot2", CubeListBuilder.m_171558_().m_171514_(94, 70).m_171481_(-0.96F, -1.628988F, -0.29F, 1.92F, 3.257977F, 0.58F), PartPose.m_171423_(-4.98F, 15.77F, 0.0F, 0.0F, 0.0F, -2.835714F));
        w.m_171599_("wing_primary_r0_rot3", CubeListBuilder.m_171558_().m_171514_(4, 77).m_171481_(-0.48F, -0.931618F, -0.29F, 0.96F, 1.863237F, 0.58F), PartPose.m_171423_(-5.73F, 18.145F, 0.0F, 0.0F, 0.0F, -2.835714F));
        w.m_171599_("wing_primary_r0_rot4", CubeListBuilder.m_171558_().m_171514_(91, 0).m_171481_(-0.12F, -7.969943F, -0.095F, 0.24F, 15.939887F, 0.19F), PartPose.m_171423_(-2.4F, 7.6F, -0.36F, 0.0F, 0.0F, -2.835714F));
        w.m_171599_("wing_primary_r0_rot5", CubeListBuilder.m_171558_().m_171514_(231, 64).m_171481_(-1.648F, -2.09211F, -0.225F, 3.296F, 4.18422F, 0.45F), PartPose.m_171423_(-0.6F, 1.9F, -0.2F, 0.0F, 0.0F, -2.835714F));
        return w;
    }

    private static PartDefinition boneWingPrimaryR1(PartDefinition outer) {
        // Each primary's pivot steps by (−0.92, −0.3, −0.14) from the one before: r0 is at (1, 1,
        // 0.1) and r1 at (0.08, 0.7, −0.04). The angle eases by about 0.12 to 0.14 rad per
        // feather, from −2.835714 here to −1.925672 at r7, which opens the fan.
        PartDefinition w = outer.m_171599_("wing_primary_r1", CubeListBuilder.m_171558_(), PartPose.m_171423_(0.08F, 0.7F, -0.04F, 0.0F, 0.0F, 0.0F));
        // The first vane's centre moves by (−0.4042, −0.3655) per feather: −1.29 becomes −1.6942,
        // and 4.085 becomes 3.7195. This keeps the vane on its feather's rotated axis as the angle
        // changes.
        w.m_171599_("wing_primary_r1_rot0", CubeListBuilder.m_171558_().m_171514_(63, 36).m_171481_(-1.6F, -4.122175F, -0.29F, 3.2F, 8.244349F, 0.58F), PartPose.m_171423_(-1.6942F, 3.7195F, 0.0F, 0.0F, 0.0F, -2.714182F));
        w.m_171599_("wing_primary_r1_rot1", CubeListBuilder.m_171558_().m_171514_(149, 58).m_171481_(-1.36F, -3.076618F, -0.29F, 2.72F, 6.153236F, 0.58F), PartPose.m_171423_(-4.6492F, 10.207F, 0.0F, 0.0F, 0.0F, -2.714182F));
        w.m_171599_("wing_primary_r1_rot2", CubeListBuilder.m_171558_().m_171514_(99, 70).m_171481_(-0.96F, -1.555809F, -0.29F, 1.92F, 3.111618F, 0.58F), PartPose.m_171423_(-6.5404F, 14.359F, 0.0F, 0.0F, 0.0F, -2.714182F));
        w.m_171599_("wing_primary_r1_rot3", CubeListBuilder.m_171558_().m_171514_(8, 77).m_171481_(-0.48F, -0.890455F, -0.29F, 0.96F, 1.78091F, 0.58F), PartPose.m_171423_(-7.5254F, 16.5215F, 0.0F, 0.0F, 0.0F, -2.714182F));
        // The shaft centres step by (−0.752, −0.68) per feather, from (−2.4, 7.6) on r0 to
        // (−3.152, 6.92) here. The covert centres step by (−0.188, −0.17).
        w.m_171599_("wing_primary_r1_rot4", CubeListBuilder.m_171558_().m_171514_(96, 0).m_171481_(-0.12F, -7.604045F, -0.095F, 0.24F, 15.20809F, 0.19F), PartPose.m_171423_(-3.152F, 6.92F, -0.36F, 0.0F, 0.0F, -2.714182F));
        w.m_171599_("wing_primary_r1_rot5", CubeListBuilder.m_171558_().m_171514_(239, 64).m_171481_(-1.648F, -1.996062F, -0.225F, 3.296F, 3.992124F, 0.45F), PartPose.m_171423_(-0.788F, 1.73F, -0.2F, 0.0F, 0.0F, -2.714182F));
        return w;
    }

    private static PartDefinition boneWingPrimaryR2(PartDefinition outer) {
        // r2 is at −2.582533 rad, about −148°. Its vanes are the shortest of the set so far (7.98
        // for the first vane), and the length grows again from r3 outward.
        PartDefinition w = outer.m_171599_("wing_primary_r2", CubeListBuilder.m_171558_(), PartPose.m_171423_(-0.84F, 0.4F, -0.18F, 0.0F, 0.0F, 0.0F));
        w.m_171599_("wing_primary_r2_rot0", CubeListBuilder.m_171558_().m_171514_(71, 36).m_171481_(-1.6F, -3.991336F, -0.29F, 3.2F, 7.982673F, 0.58F), PartPose.m_171423_(-2.0984F, 3.354F, 0.0F, 0.0F, 0.0F, -2.582533F));
        w.m_171599_("wing_primary_r2_rot1", CubeListBuilder.m_171558_().m_171514_(156, 58).m_171481_(-1.36F, -2.979251F, -0.29F, 2.72F, 5.958501F, 0.58F), PartPose.m_171423_(-5.7584F, 9.204F, 0.0F, 0.0F, 0.0F, -2.582533F));
        w.m_171599_("wing_primary_r2_rot2", CubeListBuilder.m_171558_().m_171514_(104, 70).m_171481_(-0.96F, -1.507125F, -0.29F, 1.92F, 3.01425F, 0.58F), PartPose.m_171423_(-8.1008F, 12.948F, 0.0F, 0.0F, 0.0F, -2.582533F));
        w.m_171599_("wing_primary_r2_rot3", CubeListBuilder.m_171558_().m_171514_(12, 77).m_171481_(-0.48F, -0.863071F, -0.29F, 0.96F, 1.726141F, 0.58F), PartPose.m_171423_(-9.3208F, 14.898F, 0.0F, 0.0F, 0.0F, -2.582533F));
        w.m_171599_("wing_primary_r2_rot4", CubeListBuilder.m_171558_().m_171514_(102, 0).m_171481_(-0.12F, -7.360626F, -0.095F, 0.24F, 14.721252F, 0.19F), PartPose.m_171423_(-3.904F, 6.24F, -0.36F, 0.0F, 0.0F, -2.582533F));
        w.m_171599_("wing_primary_r2_rot5", CubeListBuilder.m_171558_().m_171514_(247, 64).m_171481_(-1.648F, -1.932165F, -0.225F, 3.296F, 3.864329F, 0.45F), PartPose.m_171423_(-0.976F, 1.56F, -0.2F, 0.0F, 0.0F, -2.582533F));
        return w;
    }

    private static PartDefinition boneWingPrimaryR3(PartDefinition outer) {
        // r3 is at −2.444453 rad, about −140°, with the shortest first vane of all eight
        // (7.865932). The pivot continues the (−0.92, −0.3, −0.14) step, to (−1.76, 0.1, −0.32).
        PartDefinition w = outer.m_171599_("wing_primary_r3", CubeListBuilder.m_171558_(), PartPose.m_171423_(-1.76F, 0.1F, -0.32F, 0.0F, 0.0F, 0.0F));
        w.m_171599_("wing_primary_r3_rot0", CubeListBuilder.m_171558_().m_171514_(79, 36).m_171481_(-1.6F, -3.932966F, -0.29F, 3.2F, 7.865932F, 0.58F), PartPose.m_171423_(-2.5026F, 2.9885F, 0.0F, 0.0F, 0.0F, -2.444453F));
        w.m_171599_("wing_primary_r3_rot1", CubeListBuilder.m_171558_().m_171514_(163, 58).m_171481_(-1.36F, -2.935812F, -0.29F, 2.72F, 5.871624F, 0.58F), PartPose.m_171423_(-6.8676F, 8.201F, 0.0F, 0.0F, 0.0F, -2.444453F));
        w.m_171599_("wing_primary_r3_rot2", CubeListBuilder.m_171558_().m_171514_(109, 70).m_171481_(-0.96F, -1.485406F, -0.29F, 1.92F, 2.970812F, 0.58F), PartPose.m_171423_(-9.6612F, 11.537F, 0.0F, 0.0F, 0.0F, -2.444453F));
        w.m_171599_("wing_primary_r3_rot3", CubeListBuilder.m_171558_().m_171514_(16, 77).m_171481_(-0.48F, -0.850854F, -0.29F, 0.96F, 1.701707F, 0.58F), PartPose.m_171423_(-11.1162F, 13.2745F, 0.0F, 0.0F, 0.0F, -2.444453F));
        w.m_171599_("wing_primary_r3_rot4", CubeListBuilder.m_171558_().m_171514_(103, 0).m_171481_(-0.12F, -7.25203F, -0.095F, 0.24F, 14.50406F, 0.19F), PartPose.m_171423_(-4.656F, 5.56F, -0.36F, 0.0F, 0.0F, -2.444453F));
        w.m_171599_("wing_primary_r3_rot5", CubeListBuilder.m_171558_().m_171514_(87, 65).m_171481_(-1.648F, -1.903658F, -0.225F, 3.296F, 3.807316F, 0.45F), PartPose.m_171423_(-1.164F, 1.39F, -0.2F, 0.0F, 0.0F, -2.444453F));
        return w;
    }

    private static PartDefinition boneWingPrimaryR4(PartDefinition outer) {
        // r4 is at −2.304918 rad, about −132°. Beyond this feather, the vane chain runs more
        // sideways than downward: its end vane at (−12.9116, 11.651) is nearly as far out as it is
        // down.
        PartDefinition w = outer.m_171599_("wing_primary_r4", CubeListBuilder.m_171558_(), PartPose.m_171423_(-2.68F, -0.2F, -0.46F, 0.0F, 0.0F, 0.0F));
        w.m_171599_("wing_primary_r4_rot0", CubeListBuilder.m_171558_().m_171514_(87, 36).m_171481_(-1.6F, -3.950306F, -0.29F, 3.2F, 7.900611F, 0.58F), PartPose.m_171423_(-2.9068F, 2.623F, 0.0F, 0.0F, 0.0F, -2.304918F));
        w.m_171599_("wing_primary_r4_rot1", CubeListBuilder.m_171558_().m_171514_(170, 58).m_171481_(-1.36F, -2.948715F, -0.29F, 2.72F, 5.897431F, 0.58F), PartPose.m_171423_(-7.9768F, 7.198F, 0.0F, 0.0F, 0.0F, -2.304918F));
        w.m_171599_("wing_primary_r4_rot2", CubeListBuilder.m_171558_().m_171514_(114, 70).m_171481_(-0.96F, -1.491858F, -0.29F, 1.92F, 2.983716F, 0.58F), PartPose.m_171423_(-11.2216F, 10.126F, 0.0F, 0.0F, 0.0F, -2.304918F));
        w.m_171599_("wing_primary_r4_rot3", CubeListBuilder.m_171558_().m_171514_(20, 77).m_171481_(-0.48F, -0.854483F, -0.29F, 0.96F, 1.708965F, 0.58F), PartPose.m_171423_(-12.9116F, 11.651F, 0.0F, 0.0F, 0.0F, -2.304918F));
        w.m_171599_("wing_primary_r4_rot4", CubeListBuilder.m_171558_().m_171514_(104, 0).m_171481_(-0.12F, -7.284289F, -0.095F, 0.24F, 14.568578F, 0.19F), PartPose.m_171423_(-5.408F, 4.88F, -0.36F, 0.0F, 0.0F, -2.304918F));
        w.m_171599_("wing_primary_r4_rot5", CubeListBuilder.m_171558_().m_171514_(95, 65).m_171481_(-1.648F, -1.912126F, -0.225F, 3.296F, 3.824252F, 0.45F), PartPose.m_171423_(-1.352F, 1.22F, -0.2F, 0.0F, 0.0F, -2.304918F));
        return w;
    }

    private static PartDefinition boneWingPrimaryR5(PartDefinition outer) {
        // r5 is at −2.169215 rad, about −124.3°. Its end vane reaches x −14.707, further out than
        // it goes down (10.0275).
        PartDefinition w = outer.m_171599_("wing_primary_r5", CubeListBuilder.m_171558_(), PartPose.m_171423_(-3.6F, -0.5F, -0.6F, 0.0F, 0.0F, 0.0F));
        w.m_171599_("wing_primary_r5_rot0", CubeListBuilder.m_171558_().m_171514_(95, 36).m_171481_(-1.6F, -4.042371F, -0.29F, 3.2F, 8.084743F, 0.58F), PartPose.m_171423_(-3.311F, 2.2575F, 0.0F, 0.0F, 0.0F, -2.169215F));
        w.m_171599_("wing_primary_r5_rot1", CubeListBuilder.m_171558_().m_171514_(177, 58).m_171481_(-1.36F, -3.01723F, -0.29F, 2.72F, 6.03446F, 0.58F), PartPose.m_171423_(-9.086F, 6.195F, 0.0F, 0.0F, 0.0F, -2.169215F));
        w.m_171599_("wing_primary_r5_rot2", CubeListBuilder.m_171558_().m_171514_(119, 70).m_171481_(-0.96F, -1.526115F, -0.29F, 1.92F, 3.05223F, 0.58F), PartPose.m_171423_(-12.782F, 8.715F, 0.0F, 0.0F, 0.0F, -2.169215F));
        w.m_171599_("wing_primary_r5_rot3", CubeListBuilder.m_171558_().m_171514_(24, 77).m_171481_(-0.48F, -0.873752F, -0.29F, 0.96F, 1.747504F, 0.58F), PartPose.m_171423_(-14.707F, 10.0275F, 0.0F, 0.0F, 0.0F, -2.169215F));
        w.m_171599_("wing_primary_r5_rot4", CubeListBuilder.m_171558_().m_171514_(97, 0).m_171481_(-0.12F, -7.455575F, -0.095F, 0.24F, 14.91115F, 0.19F), PartPose.m_171423_(-6.16F, 4.2F, -0.36F, 0.0F, 0.0F, -2.169215F));
        w.m_171599_("wing_primary_r5_rot5", CubeListBuilder.m_171558_().m_171514_(103, 65).m_171481_(-1.648F, -1.957089F, -0.225F, 3.296F, 3.914177F, 0.45F), PartPose.m_171423_(-1.54F, 1.05F, -0.2F, 0.0F, 0.0F, -2.169215F));
        return w;
    }

    private static PartDefinition boneWingPrimaryR6(PartDefinition outer) {
        // r6 is at −2.041824 rad, about −117°. The first vane lengthens again to 8.408435,
        // continuing the rise after r3.
        PartDefinition w = outer.m_171599_("wing_primary_r6", CubeListBuilder.m_171558_(), PartPose.m_171423_(-4.52F, -0.8F, -0.74F, 0.0F, 0.0F, 0.0F));
        w.m_171599_("wing_primary_r6_rot0", CubeListBuilder.m_171558_().m_171514_(34, 37).m_171481_(-1.6F, -4.204217F, -0.29F, 3.2F, 8.408435F, 0.58F), PartPose.m_171423_(-3.7152F, 1.892F, 0.0F, 0.0F, 0.0F, -2.041824F));
        w.m_171599_("wing_primary_r6_rot1", CubeListBuilder.m_171558_().m_171514_(184, 58).m_171481_(-1.36F, -3.137673F, -0.29F, 2.72F, 6.275347F, 0.58F), PartPose.m_171423_(-10.1952F, 5.192F, 0.0F, 0.0F, 0.0F, -2.041824F));
        w.m_171599_("wing_primary_r6_rot2", CubeListBuilder.m_171558_().m_171514_(124, 70).m_171481_(-0.96F, -1.586337F, -0.29F, 1.92F, 3.172674F, 0.58F), PartPose.m_171423_(-14.3424F, 7.304F, 0.0F, 0.0F, 0.0F, -2.041824F));
        w.m_171599_("wing_primary_r6_rot3", CubeListBuilder.m_171558_().m_171514_(28, 77).m_171481_(-0.48F, -0.907627F, -0.29F, 0.96F, 1.815254F, 0.58F), PartPose.m_171423_(-16.5024F, 8.404F, 0.0F, 0.0F, 0.0F, -2.041824F));
        w.m_171599_("wing_primary_r6_rot4", CubeListBuilder.m_171558_().m_171514_(98, 0).m_171481_(-0.12F, -7.756684F, -0.095F, 0.24F, 15.513368F, 0.19F), PartPose.m_171423_(-6.912F, 3.52F, -0.36F, 0.0F, 0.0F, -2.041824F));
        w.m_171599_("wing_primary_r6_rot5", CubeListBuilder.m_171558_().m_171514_(111, 65).m_171481_(-1.648F, -2.036129F, -0.225F, 3.296F, 4.072259F, 0.45F), PartPose.m_171423_(-1.728F, 0.88F, -0.2F, 0.0F, 0.0F, -2.041824F));
        return w;
    }

    private static PartDefinition boneWingPrimaryR7(PartDefinition outer) {
        // The last right primary is at −1.925672 rad, about −110.3°, the closest to horizontal.
        // The vane chain from (−4.1194, 1.5265) to (−11.3044, 4.189) has dx/dy ≈ −2.70, matching
        // the steeper angle. Its end vane reaches x −18.2978, the outermost point of the right
        // wing.
        PartDefinition w = outer.m_171599_("wing_primary_r7", CubeListBuilder.m_171558_(), PartPose.m_171423_(-5.44F, -1.1F, -0.88F, 0.0F, 0.0F, 0.0F));
        w.m_171599_("wing_primary_r7_rot0", CubeListBuilder.m_171558_().m_171514_(55, 27).m_171481_(-1.6F, -4.428137F, -0.29F, 3.2F, 8.856275F, 0.58F), PartPose.m_171423_(-4.1194F, 1.5265F, 0.0F, 0.0F, 0.0F, -1.925672F));
        w.m_171599_("wing_primary_r7_rot1", CubeListBuilder.m_171558_().m_171514_(218, 50).m_171481_(-1.36F, -3.304312F, -0.29F, 2.72F, 6.608624F, 0.58F), PartPose.m_171423_(-11.3044F, 4.189F, 0.0F, 0.0F, 0.0F, -1.925672F));
        w.m_171599_("wing_primary_r7_rot2", CubeListBuilder.m_171558_().m_171514_(129, 70).m_171481_(-0.96F, -1.669656F, -0.29F, 1.92F, 3.339312F, 0.58F), PartPose.m_171423_(-15.9028F, 5.893F, 0.0F, 0.0F, 0.0F, -1.925672F));
        w.m_171599_("wing_primary_r7_rot3", CubeListBuilder.m_171558_().m_171514_(32, 77).m_171481_(-0.48F, -0.954494F, -0.29F, 0.96F, 1.908988F, 0.58F), PartPose.m_171423_(-18.2978F, 6.7805F, 0.0F, 0.0F, 0.0F, -1.925672F));
        w.m_171599_("wing_primary_r7_rot4", CubeListBuilder.m_171558_().m_171514_(92, 0).m_171481_(-0.12F, -8.17328F, -0.095F, 0.24F, 16.34656F, 0.19F), PartPose.m_171423_(-7.664F, 2.84F, -0.36F, 0.0F, 0.0F, -1.925672F));
        w.m_171599_("wing_primary_r7_rot5", CubeListBuilder.m_171558_().m_171514_(119, 65).m_171481_(-1.648F, -2.145486F, -0.225F, 3.296F, 4.290972F, 0.45F), PartPose.m_171423_(-1.916F, 0.71F, -0.2F, 0.0F, 0.0F, -1.925672F));
        return w;
    }

    // Left wing mirrors (wing_root_l -> wing_outer_l -> wing pieces)
    private static PartDefinition boneWingRootL(PartDefinition mount) {
        // The mirror of wing_root_r at x +3. Every child keeps its y, z and size, while x and the
        // Z angle change sign. For example, rot1 is at (1.645, 0.72, 0.5) with +2.782822 rad. Only
        // the texture offsets are new.
        PartDefinition root = mount.m_171599_("wing_root_l", CubeListBuilder.m_171558_(), PartPose.m_171423_(3.0F, -1.0F, 1.5F, 0.0F, 0.0F, 0.0F));
        root.m_171599_("wing_root_l_rot0", CubeListBuilder.m_171558_().m_171514_(87, 60).m_171481_(-1.25F, -1.5F, -1.0F, 2.5F, 3.0F, 2.0F), PartPose.m_171423_(0.3F, 0.0F, 0.0F, 0.0F, 0.0F, -0.436332F));
        root.m_171599_("wing_root_l_rot1", CubeListBuilder.m_171558_().m_171514_(141, 65).m_171481_(-1.45F, -1.871961F, -0.29F, 2.9F, 3.743922F, 0.58F), PartPose.m_171423_(1.645F, 0.72F, 0.5F, 0.0F, 0.0F, 2.782822F));
        root.m_171599_("wing_root_l_rot2", CubeListBuilder.m_171558_().m_171514_(228, 69).m_171481_(-1.2325F, -1.40204F, -0.29F, 2.465F, 2.804081F, 0.58F), PartPose.m_171423_(2.77F, 3.72F, 0.5F, 0.0F, 0.0F, 2.782822F));
        root.m_171599_("wing_root_l_rot3", CubeListBuilder.m_171558_().m_171514_(192, 76).m_171481_(-0.87F, -0.718521F, -0.29F, 1.74F, 1.437041F, 0.58F), PartPose.m_171423_(3.49F, 5.64F, 0.5F, 0.0F, 0.0F, 2.782822F));
        root.m_171599_("wing_root_l_rot4", CubeListBuilder.m_171558_().m_171514_(241, 79).m_171481_(-0.435F, -0.41948F, -0.29F, 0.87F, 0.83896F, 0.58F), PartPose.m_171423_(3.865F, 6.64F, 0.5F, 0.0F, 0.0F, 2.782822F));
        // The left shafts use the same lengths as the right ones, so the two wings stay the same
        // span.
        root.m_171599_("wing_root_l_rot5", CubeListBuilder.m_171558_().m_171514_(40, 46).m_171481_(-0.12F, -3.417602F, -0.095F, 0.24F, 6.835203F, 0.19F), PartPose.m_171423_(2.2F, 2.2F, 0.14F, 0.0F, 0.0F, 2.782822F));
        root.m_171599_("wing_root_l_rot6", CubeListBuilder.m_171558_().m_171514_(115, 74).m_171481_(-1.4935F, -0.897121F, -0.225F, 2.987F, 1.794241F, 0.45F), PartPose.m_171423_(1.3F, -0.2F, 0.3F, 0.0F, 0.0F, 2.782822F));
        root.m_171599_("wing_root_l_rot7", CubeListBuilder.m_171558_().m_171514_(148, 65).m_171481_(-1.45F, -1.971492F, -0.29F, 2.9F, 3.942983F, 0.58F), PartPose.m_171423_(3.99175F, -0.1312F, 0.45F, 0.0F, 0.0F, 2.74851F));
        root.m_171599_("wing_root_l_rot8", CubeListBuilder.m_171558_().m_171514_(235, 69).m_171481_(-1.2325F, -1.47611F, -0.29F, 2.465F, 2.95222F, 0.58F), PartPose.m_171423_(5.2855F, 2.9888F, 0.45F, 0.0F, 0.0F, 2.74851F));
        root.m_171599_("wing_root_l_rot9", CubeListBuilder.m_171558_().m_171514_(197, 76).m_171481_(-0.87F, -0.755555F, -0.29F, 1.74F, 1.51111F, 0.58F), PartPose.m_171423_(6.1135F, 4.9856F, 0.45F, 0.0F, 0.0F, 2.74851F));
        root.m_171599_("wing_root_l_rot10", CubeListBuilder.m_171558_().m_171514_(229, 79).m_171481_(-0.435F, -0.440312F, -0.29F, 0.87F, 0.880624F, 0.58F), PartPose.m_171423_(6.54475F, 6.0256F, 0.45F, 0.0F, 0.0F, 2.74851F));
        root.m_171599_("wing_root_l_rot11", CubeListBuilder.m_171558_().m_171514_(101, 45).m_171481_(-0.12F, -3.602775F, -0.095F, 0.24F, 7.205549F, 0.19F), PartPose.m_171423_(4.63F, 1.408F, 0.09F, 0.0F, 0.0F, 2.74851F));
        root.m_171599_("wing_root_l_rot12", CubeListBuilder.m_171558_().m_171514_(87, 74).m_171481_(-1.4935F, -0.945729F, -0.225F, 2.987F, 1.891457F, 0.45F), PartPose.m_171423_(3.595F, -1.088F, 0.25F, 0.0F, 0.0F, 2.74851F));
        root.m_171599_("wing_root_l_rot13", CubeListBuilder.m_171558_().m_171514_(127, 65).m_171481_(-1.45F, -2.073077F, -0.29F, 2.9F, 4.146155F, 0.58F), PartPose.m_171423_(6.3385F, -0.9824F, 0.4F, 0.0F, 0.0F, 2.717584F));
        root.m_171599_("wing_root_l_rot14", CubeListBuilder.m_171558_().m_171514_(207, 69).m_171481_(-1.2325F, -1.551709F, -0.29F, 2.465F, 3.103418F, 0.58F), PartPose.m_171423_(7.801F, 2.2576F, 0.4F, 0.0F, 0.0F, 2.717584F));
        root.m_171599_("wing_root_l_rot15", CubeListBuilder.m_171558_().m_171514_(177, 76).m_171481_(-0.87F, -0.793355F, -0.29F, 1.74F, 1.586709F, 0.58F), PartPose.m_171423_(8.737F, 4.3312F, 0.4F, 0.0F, 0.0F, 2.717584F));
        root.m_171599_("wing_root_l_rot16", CubeListBuilder.m_171558_().m_171514_(232, 79).m_171481_(-0.435F, -0.461575F, -0.29F, 0.87F, 0.923149F, 0.58F), PartPose.m_171423_(9.2245F, 5.4112F, 0.4F, 0.0F, 0.0F, 2.717584F));
        root.m_171599_("wing_root_l_rot17", CubeListBuilder.m_171558_().m_171514_(102, 45).m_171481_(-0.12F, -3.791772F, -0.095F, 0.24F, 7.583544F, 0.19F), PartPose.m_171423_(7.06F, 0.616F, 0.04F, 0.0F, 0.0F, 2.717584F));
        root.m_171599_("wing_root_l_rot18", CubeListBuilder.m_171558_().m_171514_(94, 74).m_171481_(-1.4935F, -0.99534F, -0.225F, 2.987F, 1.99068F, 0.45F), PartPose.m_171423_(5.89F, -1.976F, 0.2F, 0.0F, 0.0F, 2.717584F));
        root.m_171599_("wing_root_l_rot19", CubeListBuilder.m_171558_().m_171514_(134, 65).m_171481_(-1.45F, -2.176427F, -0.29F, 2.9F, 4.352854F, 0.58F), PartPose.m_171423_(8.68525F, -1.8336F, 0.35F, 0.0F, 0.0F, 2.689619F));
        root.m_171599_("wing_root_l_rot20", CubeListBuilder.m_171558_().m_171514_(214, 69).m_171481_(-1.2325F, -1.62862F, -0.29F, 2.465F, 3.25724F, 0.58F), PartPose.m_171423_(10.3165F, 1.5264F, 0.35F, 0.0F, 0.0F, 2.689619F));
        root.m_171599_("wing_root_l_rot21", CubeListBuilder.m_171558_().m_171514_(182, 76).m_171481_(-0.87F, -0.83181F, -0.29F, 1.74F, 1.66362F, 0.58F), PartPose.m_171423_(11.3605F, 3.6768F, 0.35F, 0.0F, 0.0F, 2.689619F));
        root.m_171599_("wing_root_l_rot22", CubeListBuilder.m_171558_().m_171514_(235, 79).m_171481_(-0.435F, -0.483205F, -0.29F, 0.87F, 0.966411F, 0.58F), PartPose.m_171423_(11.90425F, 4.7968F, 0.35F, 0.0F, 0.0F, 2.689619F));
        root.m_171599_("wing_root_l_rot23", CubeListBuilder.m_171558_().m_171514_(252, 32).m_171481_(-0.12F, -3.98405F, -0.095F, 0.24F, 7.9681F, 0.19F), PartPose.m_171423_(9.49F, -0.176F, -0.01F, 0.0F, 0.0F, 2.689619F));
        root.m_171599_("wing_root_l_rot24", CubeListBuilder.m_171558_().m_171514_(101, 74).m_171481_(-1.4935F, -1.045813F, -0.225F, 2.987F, 2.091626F, 0.45F), PartPose.m_171423_(8.185F, -2.864F, 0.15F, 0.0F, 0.0F, 2.689619F));
        root.m_171599_("wing_root_l_rot25", CubeListBuilder.m_171558_().m_171514_(219, 58).m_171481_(-1.45F, -2.281297F, -0.29F, 2.9F, 4.562593F, 0.58F), PartPose.m_171423_(11.032F, -2.6848F, 0.8F, 0.0F, 0.0F, 2.664247F));
        root.m_171599_("wing_root_l_rot26", CubeListBuilder.m_171558_().m_171514_(221, 69).m_171481_(-1.2325F, -1.706663F, -0.29F, 2.465F, 3.413325F, 0.58F), PartPose.m_171423_(12.832F, 0.7952F, 0.8F, 0.0F, 0.0F, 2.664247F));
        root.m_171599_("wing_root_l_rot27", CubeListBuilder.m_171558_().m_171514_(187, 76).m_171481_(-0.87F, -0.870831F, -0.29F, 1.74F, 1.741662F, 0.58F), PartPose.m_171423_(13.984F, 3.0224F, 0.8F, 0.0F, 0.0F, 2.664247F));
        root.m_171599_("wing_root_l_rot28", CubeListBuilder.m_171558_().m_171514_(238, 79).m_171481_(-0.435F, -0.505155F, -0.29F, 0.87F, 1.01031F, 0.58F), PartPose.m_171423_(14.584F, 4.1824F, 0.8F, 0.0F, 0.0F, 2.664247F));
        root.m_171599_("wing_root_l_rot29", CubeListBuilder.m_171558_().m_171514_(253, 32).m_171481_(-0.12F, -4.179156F, -0.095F, 0.24F, 8.358312F, 0.19F), PartPose.m_171423_(11.92F, -0.968F, 0.44F, 0.0F, 0.0F, 2.664247F));
        root.m_171599_("wing_root_l_rot30", CubeListBuilder.m_171558_().m_171514_(108, 74).m_171481_(-1.4935F, -1.097029F, -0.225F, 2.987F, 2.194057F, 0.45F), PartPose.m_171423_(10.48F, -3.752F, 0.6F, 0.0F, 0.0F, 2.664247F));
        // The five top-edge plates step by (+2.2, −0.94), from x 2 to 10.8, tilted −22°, the
        // mirror of the right leading edge.
        root.m_171599_("wing_root_l_rot31", CubeListBuilder.m_171558_().m_171514_(232, 73).m_171481_(-1.55F, -0.9F, -0.525F, 3.1F, 1.8F, 1.05F), PartPose.m_171423_(2.0F, -1.0F, 0.1F, 0.0F, 0.0F, -0.383972F));
        root.m_171599_("wing_root_l_rot32", CubeListBuilder.m_171558_().m_171514_(241, 73).m_171481_(-1.55F, -0.9F, -0.525F, 3.1F, 1.8F, 1.05F), PartPose.m_171423_(4.2F, -1.94F, 0.1F, 0.0F, 0.0F, -0.383972F));
        root.m_171599_("wing_root_l_rot33", CubeListBuilder.m_171558_().m_171514_(0, 74).m_171481_(-1.55F, -0.9F, -0.525F, 3.1F, 1.8F, 1.05F), PartPose.m_171423_(6.4F, -2.88F, 0.1F, 0.0F, 0.0F, -0.383972F));
        root.m_171599_("wing_root_l_rot34", CubeListBuilder.m_171558_().m_171514_(9, 74).m_171481_(-1.55F, -0.9F, -0.525F, 3.1F, 1.8F, 1.05F), PartPose.m_171423_(8.6F, -3.82F, 0.1F, 0.0F, 0.0F, -0.383972F));
        root.m_171599_("wing_root_l_rot35", CubeListBuilder.m_171558_().m_171514_(18, 74).m_171481_(-1.55F, -0.9F, -0.525F, 3.1F, 1.8F, 1.05F), PartPose.m_171423_(10.8F, -4.76F, 0.1F, 0.0F, 0.0F, -0.383972F));
        return root;
    }

    private static PartDefinition boneWingOuterL(PartDefinition root) {
        // An empty pivot at (+12, −6, 1), mirroring wing_outer_r. It is returned directly because
        // nothing else is added here.
        return root.m_171599_("wing_outer_l", CubeListBuilder.m_171558_(), PartPose.m_171423_(12.0F, -6.0F, 1.0F, 0.0F, 0.0F, 0.0F));
    }

    private static PartDefinition boneWingPrimaryL7(PartDefinition outer) {
        // The mirror of r7: the pivot is at (5.44, −1.1, −0.88), and all children are at +1.925672
        // rad with x negated. Its end vane at x 18.2978 is the outermost point of the left wing.
        PartDefinition w = outer.m_171599_("wing_primary_l7", CubeListBuilder.m_171558_(), PartPose.m_171423_(5.44F, -1.1F, -0.88F, 0.0F, 0.0F, 0.0F));
        w.m_171599_("wing_primary_l7_rot0", CubeListBuilder.m_171558_().m_171514_(181, 24).m_171481_(-1.6F, -4.428137F, -0.29F, 3.2F, 8.856275F, 0.58F), PartPose.m_171423_(4.1194F, 1.5265F, 0.0F, 0.0F, 0.0F, 1.925672F));
        w.m_171599_("wing_primary_l7_rot1", CubeListBuilder.m_171558_().m_171514_(204, 50).m_171481_(-1.36F, -3.304312F, -0.29F, 2.72F, 6.608624F, 0.58F), PartPose.m_171423_(11.3044F, 4.189F, 0.0F, 0.0F, 0.0F, 1.925672F));
        w.m_171599_("wing_primary_l7_rot2", CubeListBuilder.m_171558_().m_171514_(89, 70).m_171481_(-0.96F, -1.669656F, -0.29F, 1.92F, 3.339312F, 0.58F), PartPose.m_171423_(15.9028F, 5.893F, 0.0F, 0.0F, 0.0F, 1.925672F));
        w.m_171599_("wing_primary_l7_rot3", CubeListBuilder.m_171558_().m_171514_(0, 77).m_171481_(-0.48F, -0.954494F, -0.29F, 0.96F, 1.908988F, 0.58F), PartPose.m_171423_(18.2978F, 6.7805F, 0.0F, 0.0F, 0.0F, 1.925672F));
        w.m_171599_("wing_primary_l7_rot4", CubeListBuilder.m_171558_().m_171514_(90, 0).m_171481_(-0.12F, -8.17328F, -0.095F, 0.24F, 16.34656F, 0.19F), PartPose.m_171423_(7.664F, 2.84F, -0.36F, 0.0F, 0.0F, 1.925672F));
        w.m_171599_("wing_primary_l7_rot5", CubeListBuilder.m_171558_().m_171514_(223, 64).m_171481_(-1.648F, -2.145486F, -0.225F, 3.296F, 4.290972F, 0.45F), PartPose.m_171423_(1.916F, 0.71F, -0.2F, 0.0F, 0.0F, 1.925672F));
        return w;
    }

    private static PartDefinition boneWingPrimaryL6(PartDefinition outer) {
        // The mirror of r6 at +2.041824 rad. The pivot x 4.52 is the negation of r6's −4.52, and y
        // and z are unchanged.
        PartDefinition w = outer.m_171599_("wing_primary_l6", CubeListBuilder.m_171558_(), PartPose.m_171423_(4.52F, -0.8F, -0.74F, 0.0F, 0.0F, 0.0F));
        w.m_171599_("wing_primary_l6_rot0", CubeListBuilder.m_171558_().m_171514_(129, 35).m_171481_(-1.6F, -4.204217F, -0.29F, 3.2F, 8.408435F, 0.58F), PartPose.m_171423_(3.7152F, 1.892F, 0.0F, 0.0F, 0.0F, 2.041824F));
        w.m_171599_("wing_primary_l6_rot1", CubeListBuilder.m_171558_().m_171514_(142, 58).m_171481_(-1.36F, -3.137673F, -0.29F, 2.72F, 6.275347F, 0.58F), PartPose.m_171423_(10.1952F, 5.192F, 0.0F, 0.0F, 0.0F, 2.041824F));
        w.m_171599_("wing_primary_l6_rot2", CubeListBuilder.m_171558_().m_171514_(84, 70).m_171481_(-0.96F, -1.586337F, -0.29F, 1.92F, 3.172674F, 0.58F), PartPose.m_171423_(14.3424F, 7.304F, 0.0F, 0.0F, 0.0F, 2.041824F));
        w.m_171599_("wing_primary_l6_rot3", CubeListBuilder.m_171558_().m_171514_(251, 76).m_171481_(-0.48F, -0.907627F, -0.29F, 0.96F, 1.815254F, 0.58F), PartPose.m_171423_(16.5024F, 8.404F, 0.0F, 0.0F, 0.0F, 2.041824F));
        w.m_171599_("wing_primary_l6_rot4", CubeListBuilder.m_171558_().m_171514_(95, 0).m_171481_(-0.12F, -7.756684F, -0.095F, 0.24F, 15.513368F, 0.19F), PartPose.m_171423_(6.912F, 3.52F, -0.36F, 0.0F, 0.0F, 2.041824F));
        w.m_171599_("wing_primary_l6_rot5", CubeListBuilder.m_171558_().m_171514_(215, 64).m_171481_(-1.648F, -2.036129F, -0.225F, 3.296F, 4.072259F, 0.45F), PartPose.m_171423_(1.728F, 0.88F, -0.2F, 0.0F, 0.0F, 2.041824F));
        return w;
    }

    private static PartDefinition boneWingPrimaryL5(PartDefinition outer) {
        // The mirror of r5 at +2.169215 rad. The vane and shaft centres are r5's with x negated,
        // for example the shaft at (6.16, 4.2, −0.36).
        PartDefinition w = outer.m_171599_("wing_primary_l5", CubeListBuilder.m_171558_(), PartPose.m_171423_(3.6F, -0.5F, -0.6F, 0.0F, 0.0F, 0.0F));
        w.m_171599_("wing_primary_l5_rot0", CubeListBuilder.m_171558_().m_171514_(121, 35).m_171481_(-1.6F, -4.042371F, -0.29F, 3.2F, 8.084743F, 0.58F), PartPose.m_171423_(3.311F, 2.2575F, 0.0F, 0.0F, 0.0F, 2.169215F));
        w.m_171599_("wing_primary_l5_rot1", CubeListBuilder.m_171558_().m_171514_(135, 58).m_171481_(-1.36F, -3.01723F, -0.29F, 2.72F, 6.03446F, 0.58F), PartPose.m_171423_(9.086F, 6.195F, 0.0F, 0.0F, 0.0F, 2.169215F));
        w.m_171599_("wing_primary_l5_rot2", CubeListBuilder.m_171558_().m_171514_(79, 70).m_171481_(-0.96F, -1.526115F, -0.29F, 1.92F, 3.05223F, 0.58F), PartPose.m_171423_(12.782F, 8.715F, 0.0F, 0.0F, 0.0F, 2.169215F));
        w.m_171599_("wing_primary_l5_rot3", CubeListBuilder.m_171558_().m_171514_(247, 76).m_171481_(-0.48F, -0.873752F, -0.29F, 0.96F, 1.747504F, 0.58F), PartPose.m_171423_(14.707F, 10.0275F, 0.0F, 0.0F, 0.0F, 2.169215F));
        w.m_171599_("wing_primary_l5_rot4", CubeListBuilder.m_171558_().m_171514_(94, 0).m_171481_(-0.12F, -7.455575F, -0.095F, 0.24F, 14.91115F, 0.19F), PartPose.m_171423_(6.16F, 4.2F, -0.36F, 0.0F, 0.0F, 2.169215F));
        w.m_171599_("wing_primary_l5_rot5", CubeListBuilder.m_171558_().m_171514_(207, 64).m_171481_(-1.648F, -1.957089F, -0.225F, 3.296F, 3.914177F, 0.45F), PartPose.m_171423_(1.54F, 1.05F, -0.2F, 0.0F, 0.0F, 2.169215F));
        return w;
    }

    private static PartDefinition boneWingPrimaryL4(PartDefinition outer) {
        // The mirror of r4 at +2.304918 rad, with the pivot at (2.68, −0.2, −0.46).
        PartDefinition w = outer.m_171599_("wing_primary_l4", CubeListBuilder.m_171558_(), PartPose.m_171423_(2.68F, -0.2F, -0.46F, 0.0F, 0.0F, 0.0F));
        w.m_171599_("wing_primary_l4_rot0", CubeListBuilder.m_171558_().m_171514_(113, 35).m_171481_(-1.6F, -3.950306F, -0.29F, 3.2F, 7.900611F, 0.58F), PartPose.m_171423_(2.9068F, 2.623F, 0.0F, 0.0F, 0.0F, 2.304918F));
        w.m_171599_("wing_primary_l4_rot1", CubeListBuilder.m_171558_().m_171514_(248, 57).m_171481_(-1.36F, -2.948715F, -0.29F, 2.72F, 5.897431F, 0.58F), PartPose.m_171423_(7.9768F, 7.198F, 0.0F, 0.0F, 0.0F, 2.304918F));
        w.m_171599_("wing_primary_l4_rot2", CubeListBuilder.m_171558_().m_171514_(74, 70).m_171481_(-0.96F, -1.491858F, -0.29F, 1.92F, 2.983716F, 0.58F), PartPose.m_171423_(11.2216F, 10.126F, 0.0F, 0.0F, 0.0F, 2.304918F));
        w.m_171599_("wing_primary_l4_rot3", CubeListBuilder.m_171558_().m_171514_(243, 76).m_171481_(-0.48F, -0.854483F, -0.29F, 0.96F, 1.708965F, 0.58F), PartPose.m_171423_(12.9116F, 11.651F, 0.0F, 0.0F, 0.0F, 2.304918F));
        w.m_171599_("wing_primary_l4_rot4", CubeListBuilder.m_171558_().m_171514_(101, 0).m_171481_(-0.12F, -7.284289F, -0.095F, 0.24F, 14.568578F, 0.19F), PartPose.m_171423_(5.408F, 4.88F, -0.36F, 0.0F, 0.0F, 2.304918F));
        w.m_171599_("wing_primary_l4_rot5", CubeListBuilder.m_171558_().m_171514_(199, 64).m_171481_(-1.648F, -1.912126F, -0.225F, 3.296F, 3.824252F, 0.45F), PartPose.m_171423_(1.352F, 1.22F, -0.2F, 0.0F, 0.0F, 2.304918F));
        return w;
    }

    private static PartDefinition boneWingPrimaryL3(PartDefinition outer) {
        // The mirror of r3 at +2.444453 rad. Its first vane is the shortest among the left
        // primaries, as with r3.
        PartDefinition w = outer.m_171599_("wing_primary_l3", CubeListBuilder.m_171558_(), PartPose.m_171423_(1.76F, 0.1F, -0.32F, 0.0F, 0.0F, 0.0F));
        w.m_171599_("wing_primary_l3_rot0", CubeListBuilder.m_171558_().m_171514_(105, 35).m_171481_(-1.6F, -3.932966F, -0.29F, 3.2F, 7.865932F, 0.58F), PartPose.m_171423_(2.5026F, 2.9885F, 0.0F, 0.0F, 0.0F, 2.444453F));
        w.m_171599_("wing_primary_l3_rot1", CubeListBuilder.m_171558_().m_171514_(241, 57).m_171481_(-1.36F, -2.935812F, -0.29F, 2.72F, 5.871624F, 0.58F), PartPose.m_171423_(6.8676F, 8.201F, 0.0F, 0.0F, 0.0F, 2.444453F));
        w.m_171599_("wing_primary_l3_rot2", CubeListBuilder.m_171558_().m_171514_(69, 70).m_171481_(-0.96F, -1.485406F, -0.29F, 1.92F, 2.970812F, 0.58F), PartPose.m_171423_(9.6612F, 11.537F, 0.0F, 0.0F, 0.0F, 2.444453F));
        w.m_171599_("wing_primary_l3_rot3", CubeListBuilder.m_171558_().m_171514_(239, 76).m_171481_(-0.48F, -0.850854F, -0.29F, 0.96F, 1.701707F, 0.58F), PartPose.m_171423_(11.1162F, 13.2745F, 0.0F, 0.0F, 0.0F, 2.444453F));
        w.m_171599_("wing_primary_l3_rot4", CubeListBuilder.m_171558_().m_171514_(100, 0).m_171481_(-0.12F, -7.25203F, -0.095F, 0.24F, 14.50406F, 0.19F), PartPose.m_171423_(4.656F, 5.56F, -0.36F, 0.0F, 0.0F, 2.444453F));
        w.m_171599_("wing_primary_l3_rot5", CubeListBuilder.m_171558_().m_171514_(191, 64).m_171481_(-1.648F, -1.903658F, -0.225F, 3.296F, 3.807316F, 0.45F), PartPose.m_171423_(1.164F, 1.39F, -0.2F, 0.0F, 0.0F, 2.444453F));
        return w;
    }

    private static PartDefinition boneWingPrimaryL2(PartDefinition outer) {
        // The mirror of r2 at +2.582533 rad. The left pivots step by (+0.92, −0.3, −0.14) per
        // feather from L0, the mirror of the right-hand step.
        PartDefinition w = outer.m_171599_("wing_primary_l2", CubeListBuilder.m_171558_(), PartPose.m_171423_(0.84F, 0.4F, -0.18F, 0.0F, 0.0F, 0.0F));
        w.m_171599_("wing_primary_l2_rot0", CubeListBuilder.m_171558_().m_171514_(242, 33).m_171481_(-1.6F, -3.991336F, -0.29F, 3.2F, 7.982673F, 0.58F), PartPose.m_171423_(2.0984F, 3.354F, 0.0F, 0.0F, 0.0F, 2.582533F));
        w.m_171599_("wing_primary_l2_rot1", CubeListBuilder.m_171558_().m_171514_(234, 57).m_171481_(-1.36F, -2.979251F, -0.29F, 2.72F, 5.958501F, 0.58F), PartPose.m_171423_(5.7584F, 9.204F, 0.0F, 0.0F, 0.0F, 2.582533F));
        w.m_171599_("wing_primary_l2_rot2", CubeListBuilder.m_171558_().m_171514_(64, 70).m_171481_(-0.96F, -1.507125F, -0.29F, 1.92F, 3.01425F, 0.58F), PartPose.m_171423_(8.1008F, 12.948F, 0.0F, 0.0F, 0.0F, 2.582533F));
        w.m_171599_("wing_primary_l2_rot3", CubeListBuilder.m_171558_().m_171514_(235, 76).m_171481_(-0.48F, -0.863071F, -0.29F, 0.96F, 1.726141F, 0.58F), PartPose.m_171423_(9.3208F, 14.898F, 0.0F, 0.0F, 0.0F, 2.582533F));
        w.m_171599_("wing_primary_l2_rot4", CubeListBuilder.m_171558_().m_171514_(99, 0).m_171481_(-0.12F, -7.360626F, -0.095F, 0.24F, 14.721252F, 0.19F), PartPose.m_171423_(3.904F, 6.24F, -0.36F, 0.0F, 0.0F, 2.582533F));
        w.m_171599_("wing_primary_l2_rot5", CubeListBuilder.m_171558_().m_171514_(8, 62).m_171481_(-1.648F, -1.932165F, -0.225F, 3.296F, 3.864329F, 0.45F), PartPose.m_171423_(0.976F, 1.56F, -0.2F, 0.0F, 0.0F, 2.582533F));
        return w;
    }

    private static PartDefinition boneWingPrimaryL1(PartDefinition outer) {
        // The mirror of r1. The pivot x −0.08 is the negation of r1's 0.08, so this feather sits
        // slightly past the outer pivot on the inner side.
        PartDefinition w = outer.m_171599_("wing_primary_l1", CubeListBuilder.m_171558_(), PartPose.m_171423_(-0.08F, 0.7F, -0.04F, 0.0F, 0.0F, 0.0F));
        w.m_171599_("wing_primary_l1_rot0", CubeListBuilder.m_171558_().m_171514_(97, 27).m_171481_(-1.6F, -4.122175F, -0.29F, 3.2F, 8.244349F, 0.58F), PartPose.m_171423_(1.6942F, 3.7195F, 0.0F, 0.0F, 0.0F, 2.714182F));
        w.m_171599_("wing_primary_l1_rot1", CubeListBuilder.m_171558_().m_171514_(227, 57).m_171481_(-1.36F, -3.076618F, -0.29F, 2.72F, 6.153236F, 0.58F), PartPose.m_171423_(4.6492F, 10.207F, 0.0F, 0.0F, 0.0F, 2.714182F));
        w.m_171599_("wing_primary_l1_rot2", CubeListBuilder.m_171558_().m_171514_(59, 70).m_171481_(-0.96F, -1.555809F, -0.29F, 1.92F, 3.111618F, 0.58F), PartPose.m_171423_(6.5404F, 14.359F, 0.0F, 0.0F, 0.0F, 2.714182F));
        w.m_171599_("wing_primary_l1_rot3", CubeListBuilder.m_171558_().m_171514_(231, 76).m_171481_(-0.48F, -0.890455F, -0.29F, 0.96F, 1.78091F, 0.58F), PartPose.m_171423_(7.5254F, 16.5215F, 0.0F, 0.0F, 0.0F, 2.714182F));
        w.m_171599_("wing_primary_l1_rot4", CubeListBuilder.m_171558_().m_171514_(93, 0).m_171481_(-0.12F, -7.604045F, -0.095F, 0.24F, 15.20809F, 0.19F), PartPose.m_171423_(3.152F, 6.92F, -0.36F, 0.0F, 0.0F, 2.714182F));
        w.m_171599_("wing_primary_l1_rot5", CubeListBuilder.m_171558_().m_171514_(0, 62).m_171481_(-1.648F, -1.996062F, -0.225F, 3.296F, 3.992124F, 0.45F), PartPose.m_171423_(0.788F, 1.73F, -0.2F, 0.0F, 0.0F, 2.714182F));
        return w;
    }

    private static PartDefinition boneWingPrimaryL0(PartDefinition outer) {
        // The mirror of r0 and the innermost left primary, at (−1, 1, 0.1) with +2.835714 rad. Its
        // shaft at (2.4, 7.6, −0.36) is the first in the left shaft chain, which steps by (+0.752,
        // −0.68) per feather.
        PartDefinition w = outer.m_171599_("wing_primary_l0", CubeListBuilder.m_171558_(), PartPose.m_171423_(-1.0F, 1.0F, 0.1F, 0.0F, 0.0F, 0.0F));
        w.m_171599_("wing_primary_l0_rot0", CubeListBuilder.m_171558_().m_171514_(244, 23).m_171481_(-1.6F, -4.318844F, -0.29F, 3.2F, 8.637689F, 0.58F), PartPose.m_171423_(1.29F, 4.085F, 0.0F, 0.0F, 0.0F, 2.835714F));
        w.m_171599_("wing_primary_l0_rot1", CubeListBuilder.m_171558_().m_171514_(94, 45).m_171481_(-1.36F, -3.222978F, -0.29F, 2.72F, 6.445955F, 0.58F), PartPose.m_171423_(3.54F, 11.21F, 0.0F, 0.0F, 0.0F, 2.835714F));
        w.m_171599_("wing_primary_l0_rot2", CubeListBuilder.m_171558_().m_171514_(54, 70).m_171481_(-0.96F, -1.628988F, -0.29F, 1.92F, 3.257977F, 0.58F), PartPose.m_171423_(4.98F, 15.77F, 0.0F, 0.0F, 0.0F, 2.835714F));
        w.m_171599_("wing_primary_l0_rot3", CubeListBuilder.m_171558_().m_171514_(227, 76).m_171481_(-0.48F, -0.931618F, -0.29F, 0.96F, 1.863237F, 0.58F), PartPose.m_171423_(5.73F, 18.145F, 0.0F, 0.0F, 0.0F, 2.835714F));
        w.m_171599_("wing_primary_l0_rot4", CubeListBuilder.m_171558_().m_171514_(89, 0).m_171481_(-0.12F, -7.969943F, -0.095F, 0.24F, 15.939887F, 0.19F), PartPose.m_171423_(2.4F, 7.6F, -0.36F, 0.0F, 0.0F, 2.835714F));
        w.m_171599_("wing_primary_l0_rot5", CubeListBuilder.m_171558_().m_171514_(31, 61).m_171481_(-1.648F, -2.09211F, -0.225F, 3.296F, 4.18422F, 0.45F), PartPose.m_171423_(0.6F, 1.9F, -0.2F, 0.0F, 0.0F, 2.835714F));
        return w;
    }
}
