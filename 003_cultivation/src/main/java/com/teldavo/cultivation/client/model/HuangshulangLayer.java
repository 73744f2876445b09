/*
 * Builds the fixed part tree and box geometry for a four-legged model with a tail, a collar and
 * two empty marker points, and returns it as one layer definition. create() calls one private
 * builder per bone and passes each the part returned by its parent's builder, so a parent must be
 * built before anything hung beneath it. Most bones are empty pivots whose boxes live in a tilted
 * child with a _rot suffix, which leaves the pivot itself at zero rotation. Left and right pieces
 * mirror each other by negating the x offset and, where a child is tilted, its y and z angles. No
 * state is kept between calls, because each call starts from a new mesh.
 */
package com.teldavo.cultivation.client.model;

import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;

/**
 * Holds only static builders and has a private constructor, so create() is reached without an
 * instance.
 */
public final class HuangshulangLayer {

    private HuangshulangLayer() {}

    /**
     * In the rest pose, offsets add up along the chain because no pivot above the head is rotated.
     * For example, root (0,24,0) plus body (0,-6,1), chest (0,0,-6), neck (0,-2,-3) and head
     * (0,-1,-2) puts the head pivot at (0,15,-10) in mesh space.
     */
    public static LayerDefinition create() {
        MeshDefinition mesh = new MeshDefinition();
        // Only root is attached to this top-level part, so every other bone moves with root.
        PartDefinition parts = mesh.m_171576_();

        // —— 根与躯干 ——
        PartDefinition partRoot = boneRoot(parts);
        // Chest hangs from body, so the chest, and through it the neck, head and collar, follow
        // any pose set on the body.
        PartDefinition partBody = boneBody(partRoot);
        PartDefinition partChest = boneChest(partBody);

        // —— 颈与头（挂在胸下） ——
        PartDefinition partNeck = boneNeck(partChest);
        PartDefinition partHead = boneHead(partNeck);
        // Jaw, ears and whiskers are leaves under the head, so their return values are not kept.
        boneJaw(partHead);
        boneEarL(partHead);
        boneWhiskerL(partHead);

        // —— 四肢 ——
        // 前腿与其子节点（shin_fl, paw_fl）
        PartDefinition partLegFl = boneLegFl(partRoot);
        // Legs hang from root rather than body, so posing the body moves the head and tail but not
        // the legs. Each leg is a chain of leg, shin and paw.
        PartDefinition partShinFl = boneShinFl(partLegFl);
        bonePawFl(partShinFl);

        // 后腿与其子节点（shin_bl, paw_bl）
        PartDefinition partLegBl = boneLegBl(partRoot);
        PartDefinition partShinBl = boneShinBl(partLegBl);
        bonePawBl(partShinBl);

        // These take partHead directly, so their place in this sequence after the legs does not
        // change where they attach.
        boneEarR(partHead);
        boneWhiskerR(partHead);

        // 前腿与其子节点（shin_fr, paw_fr）
        PartDefinition partLegFr = boneLegFr(partRoot);
        PartDefinition partShinFr = boneShinFr(partLegFr);
        bonePawFr(partShinFr);

        // 后腿与其子节点（shin_br, paw_br）
        PartDefinition partLegBr = boneLegBr(partRoot);
        PartDefinition partShinBr = boneShinBr(partLegBr);
        bonePawBr(partShinBr);

        // 尾巴链
        PartDefinition partTail1 = boneTail1(partBody);
        // Each tail link hangs from the one before it, so bending an earlier link carries all
        // later links and the tail socket with it. The rest pivots are tail_1 (0,18,9), tail_2
        // (0,17.4,14), tail_3 (0,16.2,19) and tail_4 (0,15,23).
        PartDefinition partTail2 = boneTail2(partTail1);
        PartDefinition partTail3 = boneTail3(partTail2);
        PartDefinition partTail4 = boneTail4(partTail3);

        // 项圈与饰物
        PartDefinition partCollar = boneCollar(partChest);
        // The charm hangs from the collar, and the collar hangs from the chest rather than the
        // neck, so both follow the body and not the head.
        boneCharm(partCollar);

        // Sockets carry no boxes and only mark points. The mouth one rests at (0,16.4,-15.5): head
        // (0,15,-10) plus (0,1.4,-5.5).
        boneSocketMouth(partHead);
        // Attached to tail_4, so the marker follows the whole tail chain; at rest it sits at
        // (0,14.5,26).
        boneSocketTail(partTail4);

        // Every m_171514_ pair in this class keeps both numbers below these two 128 values; the
        // largest first value is 123 and the largest second is 30.
        return LayerDefinition.m_171565_(mesh, 128, 128);
    }

    // --- 根与躯干 ---
    private static PartDefinition boneRoot(PartDefinition parent) {
        // Root has no boxes and only shifts everything by 24 along y; every other part is placed
        // relative to it.
        return parent.m_171599_("root",
                CubeListBuilder.m_171558_(),
                PartPose.m_171423_(0f, 24f, 0f, 0f, 0f, 0f));
    }
    private static PartDefinition boneBody(PartDefinition parent) {
        // Three boxes share one pivot: the main trunk, 4.75 wide and spanning z -5.8 to 5.4; a
        // thin strip on top of it, from y -2.865 to -2.115; and a longer flat slab underneath,
        // from y 0.955 and z -7.15 to 7.35.
        PartDefinition part = parent.m_171599_("body",
                CubeListBuilder.m_171558_()
                        .m_171514_(37, 0).m_171481_(-2.375F, -2.725F, -5.8F, 4.75F, 4.35F, 11.2F)
                        .m_171514_(69, 0).m_171481_(-1.85F, -2.865F, -4.75F, 3.7F, 0.75F, 10.3F)
                        .m_171514_(0, 0).m_171481_(-1.975F, 0.955F, -7.15F, 3.95F, 1.05F, 14.5F),
                PartPose.m_171423_(0f, -6f, 1f, 0f, 0f, 0f));
        // As a child of body, body_rot3 needs no pivot of its own; it sits 6.9 toward the rear
        // with a slight x tilt.
        part.m_171599_("body_rot3",
                CubeListBuilder.m_171558_()
                        .m_171514_(97, 11).m_171481_(-2.75F, -2.325F, -2.4F, 5.5F, 4.65F, 4.8F),
                PartPose.m_171423_(0f, -0.4f, 6.9f, 0.05236f, 0f, 0f));
        return part;
    }
    private static PartDefinition boneChest(PartDefinition parent) {
        // Chest pivot is 6 forward of the body pivot, so at rest it sits at (0,18,-5).
        PartDefinition part = parent.m_171599_("chest",
                CubeListBuilder.m_171558_()
                        .m_171514_(97, 0).m_171481_(-2.9F, -3.35F, -3.45F, 5.8F, 5.0F, 5.4F),
                PartPose.m_171423_(0f, 0f, -6f, 0f, 0f, 0f));
        // A thin plate, 1.15 deep, placed 3.2 in front of the chest pivot and tilted about x.
        part.m_171599_("chest_rot1",
                CubeListBuilder.m_171558_()
                        .m_171514_(36, 23).m_171481_(-1.9F, -1.7F, -0.575F, 3.8F, 3.4F, 1.15F),
                PartPose.m_171423_(0f, 0f, -3.2f, 0.20944f, 0f, 0f));
        return part;
    }

    // --- 颈与头 ---
    private static PartDefinition boneNeck(PartDefinition parent) {
        // Neck carries no boxes; its box sits in neck_rot0, so the large fixed tilt there stays
        // separate from any pose set on neck.
        PartDefinition part = parent.m_171599_("neck",
                CubeListBuilder.m_171558_(),
                PartPose.m_171423_(0f, -2f, -3f, 0f, 0f, 0f));
        part.m_171599_("neck_rot0",
                CubeListBuilder.m_171558_()
                        .m_171514_(36, 16).m_171481_(-1.85F, -1.352696F, -1.9F, 3.7F, 2.705386F, 3.8F),
                PartPose.m_171423_(0f, -0.35f, -0.7f, 1.037088f, 0f, 0f));
        return part;
    }
    private static PartDefinition boneHead(PartDefinition parent) {
        // Four boxes: the skull, 4.75 by 3.65 by 5.1; a flat cap on top; a narrower muzzle
        // reaching to z -5.85; and a small tip whose front at z -6.205 is the farthest forward of
        // the four.
        PartDefinition part = parent.m_171599_("head",
                CubeListBuilder.m_171558_()
                        .m_171514_(69, 12).m_171481_(-2.375F, -1.855F, -3.35F, 4.75F, 3.65F, 5.1F)
                        .m_171514_(87, 21).m_171481_(-1.9F, -2.075F, -2.575F, 3.8F, 0.63F, 4.25F)
                        .m_171514_(73, 21).m_171481_(-1.475F, 0.175F, -5.85F, 2.95F, 1.65F, 3.8F)
                        .m_171514_(123, 28).m_171481_(-0.715F, 0.44F, -6.205F, 1.43F, 0.86F, 0.53F),
                PartPose.m_171423_(0f, -1f, -2f, 0f, 0f, 0f));
        part.m_171599_("head_rot3",
                CubeListBuilder.m_171558_()
                        .m_171514_(108, 26).m_171481_(-1.16F, -0.39F, -1.325F, 2.32F, 0.78F, 2.65F),
                PartPose.m_171423_(0f, 0.18f, -3.82f, 0.139626f, 0f, 0f));
        // head_rot5 and head_rot7 are a mirror pair with the same box, x offsets of +2.15 and
        // -2.15, and y and z angles of opposite sign. head_rot6 and head_rot8 pair the same way at
        // x +1.01 and -1.01.
        part.m_171599_("head_rot5",
                CubeListBuilder.m_171558_()
                        .m_171514_(10, 25).m_171481_(-0.39F, -0.52F, -1.675F, 0.78F, 1.04F, 3.35F),
                PartPose.m_171423_(2.15f, 1.12f, -0.65f, 0f, 0.139626f, 0.174533f));
        part.m_171599_("head_rot6",
                CubeListBuilder.m_171558_()
                        .m_171514_(71, 28).m_171481_(-0.15F, -0.335F, -0.16F, 0.3F, 0.67F, 0.32F),
                PartPose.m_171423_(1.01f, 1.75f, -4.64f, 0f, 0f, 0.10472f));
        part.m_171599_("head_rot7",
                CubeListBuilder.m_171558_()
                        .m_171514_(87, 26).m_171481_(-0.39F, -0.52F, -1.675F, 0.78F, 1.04F, 3.35F),
                PartPose.m_171423_(-2.15f, 1.12f, -0.65f, 0f, -0.139626f, -0.174533f));
        part.m_171599_("head_rot8",
                CubeListBuilder.m_171558_()
                        .m_171514_(71, 29).m_171481_(-0.15F, -0.335F, -0.16F, 0.3F, 0.67F, 0.32F),
                PartPose.m_171423_(-1.01f, 1.75f, -4.64f, 0f, 0f, -0.10472f));
        return part;
    }
    private static PartDefinition boneJaw(PartDefinition parent) {
        // The jaw is its own part, 1.7 below and 2 in front of the head pivot, so it can be posed
        // without moving the skull boxes.
        return parent.m_171599_("jaw",
                CubeListBuilder.m_171558_()
                        .m_171514_(104, 21).m_171481_(-1.4F, -0.45F, -3.3F, 2.8F, 0.78F, 4.1F)
                        .m_171514_(73, 27).m_171481_(-1.25F, -0.625F, -3.475F, 2.5F, 0.25F, 3.35F),
                PartPose.m_171423_(0f, 1.7f, -2f, 0f, 0f, 0f));
    }

    // --- 四肢 ---
    private static PartDefinition boneLegFl(PartDefinition parent) {
        // The leg pivot at y -5.8 lands at 18.2 in mesh space after root's 24. leg_fr uses the
        // same values with x -2.6.
        PartDefinition part = parent.m_171599_("leg_fl",
                CubeListBuilder.m_171558_(),
                PartPose.m_171423_(2.6f, -5.8f, -5.8f, 0f, 0f, 0f));
        // The z angle of 3.141593 gives a half turn about z, and the -0.260602 x angle tilts the
        // box; every leg box uses this same pose.
        part.m_171599_("leg_fl_rot0",
                CubeListBuilder.m_171558_()
                        .m_171514_(118, 11).m_171481_(-1F, -1.627415F, -1.225F, 2F, 3.254835F, 2.45F),
                PartPose.m_171423_(0f, 1.45f, 0.4f, -0.260602f, 0f, -3.141593f));
        return part;
    }
    private static PartDefinition boneShinFl(PartDefinition parent) {
        // The shin pivot sits 2.9 below and 0.8 behind the leg pivot, and all four shins use this
        // offset. For the front-left leg this gives a rest shin pivot of (2.6,21.1,-5.0) and a paw
        // pivot of (2.6,23.05,-6.0).
        PartDefinition part = parent.m_171599_("shin_fl",
                CubeListBuilder.m_171558_(),
                PartPose.m_171423_(0f, 2.9f, 0.8f, 0f, 0f, 0f));
        // The shin box leans opposite to the leg box: its x angle is +0.444419 against the leg's
        // -0.260602, with the same half turn about z.
        part.m_171599_("shin_fl_rot0",
                CubeListBuilder.m_171558_()
                        .m_171514_(96, 26).m_171481_(-0.715F, -1.237971F, -0.775F, 1.43F, 2.475941F, 1.55F),
                PartPose.m_171423_(0f, 0.9f, -0.5f, 0.444419f, 0f, -3.141593f));
        return part;
    }
    private static PartDefinition bonePawFl(PartDefinition parent) {
        // A paw pad 1.9 wide with three toes, each 0.25 wide, at x 0.445, -0.125 and -0.695,
        // spaced 0.57 apart. The toes reach z -2.275, which is 0.32 past the pad's front at
        // -1.955.
        return parent.m_171599_("paw_fl",
                CubeListBuilder.m_171558_()
                        .m_171514_(25, 24).m_171481_(-0.95F, -0.21F, -1.955F, 1.9F, 1.16F, 2.85F)
                        .m_171514_(15, 30).m_171481_(0.445F, 0.44F, -2.275F, 0.25F, 0.32F, 0.53F)
                        .m_171514_(17, 30).m_171481_(-0.125F, 0.44F, -2.275F, 0.25F, 0.32F, 0.53F)
                        .m_171514_(19, 30).m_171481_(-0.695F, 0.44F, -2.275F, 0.25F, 0.32F, 0.53F),
                PartPose.m_171423_(0f, 1.95f, -1f, 0f, 0f, 0f));
    }
    private static PartDefinition bonePawBl(PartDefinition parent) {
        // Same boxes and offset as the other three paws; only the m_171514_ pairs differ, so any
        // change to the paw shape has to be repeated in all four builders.
        return parent.m_171599_("paw_bl",
                CubeListBuilder.m_171558_()
                        .m_171514_(46, 23).m_171481_(-0.95F, -0.21F, -1.955F, 1.9F, 1.16F, 2.85F)
                        .m_171514_(3, 30).m_171481_(0.445F, 0.44F, -2.275F, 0.25F, 0.32F, 0.53F)
                        .m_171514_(5, 30).m_171481_(-0.125F, 0.44F, -2.275F, 0.25F, 0.32F, 0.53F)
                        .m_171514_(7, 30).m_171481_(-0.695F, 0.44F, -2.275F, 0.25F, 0.32F, 0.53F),
                PartPose.m_171423_(0f, 1.95f, -1f, 0f, 0f, 0f));
    }
    private static PartDefinition boneShinBl(PartDefinition parent) {
        // Identical in size and pose to the front shins; front and hind legs differ only in the
        // upper leg box and pivot.
        PartDefinition part = parent.m_171599_("shin_bl",
                CubeListBuilder.m_171558_(),
                PartPose.m_171423_(0f, 2.9f, 0.8f, 0f, 0f, 0f));
        part.m_171599_("shin_bl_rot0",
                CubeListBuilder.m_171558_()
                        .m_171514_(56, 23).m_171481_(-0.715F, -1.237971F, -0.775F, 1.43F, 2.475941F, 1.55F),
                PartPose.m_171423_(0f, 0.9f, -0.5f, 0.444419f, 0f, -3.141593f));
        return part;
    }
    private static PartDefinition boneLegBl(PartDefinition parent) {
        // The hind leg pivot is at z 6.7, 12.5 behind the front legs at -5.8, and at x 2.8, 0.2
        // further out than the front legs.
        PartDefinition part = parent.m_171599_("leg_bl",
                CubeListBuilder.m_171558_(),
                PartPose.m_171423_(2.8f, -5.8f, 6.7f, 0f, 0f, 0f));
        // The hind upper-leg box is 2.5 by 3 in cross-section, against 2 by 2.45 in front, with
        // the same height and pose.
        part.m_171599_("leg_bl_rot0",
                CubeListBuilder.m_171558_()
                        .m_171514_(51, 16).m_171481_(-1.25F, -1.627415F, -1.5F, 2.5F, 3.254835F, 3F),
                PartPose.m_171423_(0f, 1.45f, 0.4f, -0.260602f, 0f, -3.141593f));
        return part;
    }
    private static PartDefinition boneShinFr(PartDefinition parent) {
        PartDefinition part = parent.m_171599_("shin_fr",
                CubeListBuilder.m_171558_(),
                PartPose.m_171423_(0f, 2.9f, 0.8f, 0f, 0f, 0f));
        part.m_171599_("shin_fr_rot0",
                CubeListBuilder.m_171558_()
                        .m_171514_(102, 26).m_171481_(-0.715F, -1.237971F, -0.775F, 1.43F, 2.475941F, 1.55F),
                PartPose.m_171423_(0f, 0.9f, -0.5f, 0.444419f, 0f, -3.141593f));
        return part;
    }
    private static PartDefinition bonePawFr(PartDefinition parent) {
        return parent.m_171599_("paw_fr",
                CubeListBuilder.m_171558_()
                        .m_171514_(0, 25).m_171481_(-0.95F, -0.21F, -1.955F, 1.9F, 1.16F, 2.85F)
                        .m_171514_(21, 30).m_171481_(0.445F, 0.44F, -2.275F, 0.25F, 0.32F, 0.53F)
                        .m_171514_(23, 30).m_171481_(-0.125F, 0.44F, -2.275F, 0.25F, 0.32F, 0.53F)
                        .m_171514_(66, 30).m_171481_(-0.695F, 0.44F, -2.275F, 0.25F, 0.32F, 0.53F),
                PartPose.m_171423_(0f, 1.95f, -1f, 0f, 0f, 0f));
    }
    private static PartDefinition boneLegFr(PartDefinition parent) {
        // Mirrors leg_fl by x alone: leg_fr_rot0 repeats leg_fl_rot0's pose exactly, with no
        // change of sign in its angles.
        PartDefinition part = parent.m_171599_("leg_fr",
                CubeListBuilder.m_171558_(),
                PartPose.m_171423_(-2.6f, -5.8f, -5.8f, 0f, 0f, 0f));
        part.m_171599_("leg_fr_rot0",
                CubeListBuilder.m_171558_()
                        .m_171514_(118, 17).m_171481_(-1F, -1.627415F, -1.225F, 2F, 3.254835F, 2.45F),
                PartPose.m_171423_(0f, 1.45f, 0.4f, -0.260602f, 0f, -3.141593f));
        return part;
    }
    private static PartDefinition boneLegBr(PartDefinition parent) {
        // Mirrors leg_bl at x -2.8, with an identical child pose.
        PartDefinition part = parent.m_171599_("leg_br",
                CubeListBuilder.m_171558_(),
                PartPose.m_171423_(-2.8f, -5.8f, 6.7f, 0f, 0f, 0f));
        part.m_171599_("leg_br_rot0",
                CubeListBuilder.m_171558_()
                        .m_171514_(62, 21).m_171481_(-1.25F, -1.627415F, -1.5F, 2.5F, 3.254835F, 3F),
                PartPose.m_171423_(0f, 1.45f, 0.4f, -0.260602f, 0f, -3.141593f));
        return part;
    }
    private static PartDefinition boneShinBr(PartDefinition parent) {
        PartDefinition part = parent.m_171599_("shin_br",
                CubeListBuilder.m_171558_(),
                PartPose.m_171423_(0f, 2.9f, 0.8f, 0f, 0f, 0f));
        part.m_171599_("shin_br_rot0",
                CubeListBuilder.m_171558_()
                        .m_171514_(19, 25).m_171481_(-0.715F, -1.237971F, -0.775F, 1.43F, 2.475941F, 1.55F),
                PartPose.m_171423_(0f, 0.9f, -0.5f, 0.444419f, 0f, -3.141593f));
        return part;
    }
    private static PartDefinition bonePawBr(PartDefinition parent) {
        return parent.m_171599_("paw_br",
                CubeListBuilder.m_171558_()
                        .m_171514_(118, 23).m_171481_(-0.95F, -0.21F, -1.955F, 1.9F, 1.16F, 2.85F)
                        .m_171514_(9, 30).m_171481_(0.445F, 0.44F, -2.275F, 0.25F, 0.32F, 0.53F)
                        .m_171514_(11, 30).m_171481_(-0.125F, 0.44F, -2.275F, 0.25F, 0.32F, 0.53F)
                        .m_171514_(13, 30).m_171481_(-0.695F, 0.44F, -2.275F, 0.25F, 0.32F, 0.53F),
                PartPose.m_171423_(0f, 1.95f, -1f, 0f, 0f, 0f));
    }
    private static PartDefinition boneEarR(PartDefinition parent) {
        // The ear pivot is 2.1 to the side, 2 up and 0.5 back from the head pivot. All three boxes
        // share the y and z angles 0.15708 and -0.226893, so they tilt as one piece.
        PartDefinition part = parent.m_171599_("ear_r",
                CubeListBuilder.m_171558_(),
                PartPose.m_171423_(-2.1f, -2f, 0.5f, 0f, 0f, 0f));
        part.m_171599_("ear_r_rot0",
                CubeListBuilder.m_171558_()
                        .m_171514_(42, 28).m_171481_(-0.925F, -0.86F, -0.65F, 1.85F, 1.72F, 1.3F),
                PartPose.m_171423_(-0.17f, -0.58f, 0f, 0f, 0.15708f, -0.226893f));
        part.m_171599_("ear_r_rot1",
                CubeListBuilder.m_171558_()
                        .m_171514_(118, 28).m_171481_(-0.6F, -0.3F, -0.52F, 1.2F, 0.6F, 1.04F),
                PartPose.m_171423_(-0.24f, -1.37f, 0.05f, 0f, 0.15708f, -0.226893f));
        // At only 0.14 deep, this is a thin plate set 0.69 in front of the ear pivot.
        part.m_171599_("ear_r_rot2",
                CubeListBuilder.m_171558_()
                        .m_171514_(31, 29).m_171481_(-0.56F, -0.55F, -0.07F, 1.12F, 1.1F, 0.14F),
                PartPose.m_171423_(-0.2f, -0.7f, -0.69f, 0f, 0.15708f, -0.226893f));
        return part;
    }
    private static PartDefinition boneEarL(PartDefinition parent) {
        // Mirror of ear_r: the x offsets and each child's y and z angles change sign, while the
        // box sizes stay the same.
        PartDefinition part = parent.m_171599_("ear_l",
                CubeListBuilder.m_171558_(),
                PartPose.m_171423_(2.1f, -2f, 0.5f, 0f, 0f, 0f));
        part.m_171599_("ear_l_rot0",
                CubeListBuilder.m_171558_()
                        .m_171514_(35, 28).m_171481_(-0.925F, -0.86F, -0.65F, 1.85F, 1.72F, 1.3F),
                PartPose.m_171423_(0.17f, -0.58f, 0f, 0f, -0.15708f, 0.226893f));
        part.m_171599_("ear_l_rot1",
                CubeListBuilder.m_171558_()
                        .m_171514_(66, 28).m_171481_(-0.6F, -0.3F, -0.52F, 1.2F, 0.6F, 1.04F),
                PartPose.m_171423_(0.24f, -1.37f, 0.05f, 0f, -0.15708f, 0.226893f));
        part.m_171599_("ear_l_rot2",
                CubeListBuilder.m_171558_()
                        .m_171514_(28, 29).m_171481_(-0.56F, -0.55F, -0.07F, 1.12F, 1.1F, 0.14F),
                PartPose.m_171423_(0.2f, -0.7f, -0.69f, 0f, -0.15708f, 0.226893f));
        return part;
    }

    // --- 须、尾、饰、插槽 ---
    private static PartDefinition boneWhiskerR(PartDefinition parent) {
        // Two rods, each 0.08 thick, with lengths 2.088556 and 2.477316 along their own y. Z
        // angles close to a quarter turn (-1.539228 and -1.58023) lay them near flat.
        PartDefinition part = parent.m_171599_("whisker_r",
                CubeListBuilder.m_171558_(),
                PartPose.m_171423_(-1.3f, 1.2f, -4f, 0f, 0f, 0f));
        part.m_171599_("whisker_r_rot0",
                CubeListBuilder.m_171558_()
                        .m_171514_(64, 28).m_171481_(-0.04F, -1.044276F, -0.04F, 0.08F, 2.088556F, 0.08F),
                PartPose.m_171423_(-1.03f, -0.21f, -0.19f, -0.1973f, 0f, -1.539228f));
        part.m_171599_("whisker_r_rot1",
                CubeListBuilder.m_171558_()
                        .m_171514_(65, 28).m_171481_(-0.04F, -1.238656F, -0.04F, 0.08F, 2.477316F, 0.08F),
                PartPose.m_171423_(-1.14f, 0.08f, 0.1f, -0.425188f, 0f, -1.58023f));
        return part;
    }
    private static PartDefinition boneWhiskerL(PartDefinition parent) {
        // Mirror of whisker_r, with the x offsets and z angles negated.
        PartDefinition part = parent.m_171599_("whisker_l",
                CubeListBuilder.m_171558_(),
                PartPose.m_171423_(1.3f, 1.2f, -4f, 0f, 0f, 0f));
        part.m_171599_("whisker_l_rot0",
                CubeListBuilder.m_171558_()
                        .m_171514_(62, 28).m_171481_(-0.04F, -1.044276F, -0.04F, 0.08F, 2.088556F, 0.08F),
                PartPose.m_171423_(1.03f, -0.21f, -0.19f, -0.1973f, 0f, 1.539228f));
        part.m_171599_("whisker_l_rot1",
                CubeListBuilder.m_171558_()
                        .m_171514_(63, 28).m_171481_(-0.04F, -1.238656F, -0.04F, 0.08F, 2.477316F, 0.08F),
                PartPose.m_171423_(1.14f, 0.08f, 0.1f, -0.425188f, 0f, 1.58023f));
        return part;
    }
    private static PartDefinition boneTail1(PartDefinition parent) {
        // tail_1 hangs 8 behind the body pivot. Its box sits 2.6 further back with an x angle of
        // -1.484473, close to a quarter turn, so the box's long y side lies roughly along the
        // tail.
        PartDefinition part = parent.m_171599_("tail_1",
                CubeListBuilder.m_171558_(),
                PartPose.m_171423_(0f, 0f, 8f, 0f, 0f, 0f));
        part.m_171599_("tail_1_rot0",
                CubeListBuilder.m_171558_()
                        .m_171514_(14, 16).m_171481_(-1.35F, -2.684715F, -1.4F, 2.7F, 5.369435F, 2.8F),
                PartPose.m_171423_(0f, -0.425f, 2.6f, -1.484473f, 0f, 0f));
        return part;
    }
    private static PartDefinition boneTail2(PartDefinition parent) {
        // The later links step back by 5, 5 and then 4 while their y changes by -0.6, -1.2 and
        // -1.2. Together with root's 24, this puts tail_4 at y 15, which is 3 less than the body
        // pivot.
        PartDefinition part = parent.m_171599_("tail_2",
                CubeListBuilder.m_171558_(),
                PartPose.m_171423_(0f, -0.6f, 5f, 0f, 0f, 0f));
        part.m_171599_("tail_2_rot0",
                CubeListBuilder.m_171558_()
                        .m_171514_(0, 16).m_171481_(-1.725F, -2.792071F, -1.625F, 3.45F, 5.584151F, 3.25F),
                PartPose.m_171423_(0f, -0.6f, 2.55f, -1.348135f, 0f, 0f));
        return part;
    }
    private static PartDefinition boneTail3(PartDefinition parent) {
        PartDefinition part = parent.m_171599_("tail_3",
                CubeListBuilder.m_171558_(),
                PartPose.m_171423_(0f, -1.2f, 5f, 0f, 0f, 0f));
        part.m_171599_("tail_3_rot0",
                CubeListBuilder.m_171558_()
                        .m_171514_(25, 16).m_171481_(-1.4F, -2.307153F, -1.3F, 2.8F, 4.614303F, 2.6F),
                PartPose.m_171423_(0f, -0.6f, 2.05f, -1.298650f, 0f, 0f));
        return part;
    }
    private static PartDefinition boneTail4(PartDefinition parent) {
        PartDefinition part = parent.m_171599_("tail_4",
                CubeListBuilder.m_171558_(),
                PartPose.m_171423_(0f, -1.2f, 4f, 0f, 0f, 0f));
        part.m_171599_("tail_4_rot0",
                CubeListBuilder.m_171558_()
                        .m_171514_(89, 12).m_171481_(-0.9F, -1.669716F, -0.9F, 1.8F, 3.339436F, 1.8F),
                PartPose.m_171423_(0f, -0.375f, 1.45f, -1.333422f, 0f, 0f));
        // This tip box sits 2.68 past tail_4 and has a positive x angle, unlike the negative
        // angles of the link boxes.
        part.m_171599_("tail_4_rot1",
                CubeListBuilder.m_171558_()
                        .m_171514_(49, 28).m_171481_(-0.615F, -0.625F, -0.925F, 1.23F, 1.25F, 1.85F),
                PartPose.m_171423_(0f, -0.68f, 2.68f, 0.226893f, 0f, 0f));
        return part;
    }
    private static PartDefinition boneCollar(PartDefinition parent) {
        // The collar carries no boxes. Its four thin bars form two pairs mirrored in x: the pair
        // at y -0.925 uses z angles of +2.493261 and -2.493261, and the pair at y 0.79 uses
        // -2.162274 and +2.162274.
        PartDefinition part = parent.m_171599_("collar",
                CubeListBuilder.m_171558_(),
                PartPose.m_171423_(0f, -1.5f, -2.5f, 0f, 0f, 0f));
        part.m_171599_("collar_rot0",
                CubeListBuilder.m_171558_()
                        .m_171514_(58, 28).m_171481_(-0.13F, -1.110789F, -0.135F, 0.26F, 2.221569F, 0.27F),
                PartPose.m_171423_(2.025f, -0.925f, -1.26f, 0.038628f, 0f, 2.493261f));
        part.m_171599_("collar_rot1",
                CubeListBuilder.m_171558_()
                        .m_171514_(85, 27).m_171481_(-0.125F, -1.673166F, -0.135F, 0.25F, 3.346326F, 0.27F),
                PartPose.m_171423_(1.325f, 0.79f, -1.38f, 0.050078f, 0f, -2.162274f));
        part.m_171599_("collar_rot2",
                CubeListBuilder.m_171558_()
                        .m_171514_(60, 28).m_171481_(-0.13F, -1.110789F, -0.135F, 0.26F, 2.221569F, 0.27F),
                PartPose.m_171423_(-2.025f, -0.925f, -1.26f, 0.038628f, 0f, -2.493261f));
        part.m_171599_("collar_rot3",
                CubeListBuilder.m_171558_()
                        .m_171514_(56, 28).m_171481_(-0.125F, -1.673166F, -0.135F, 0.25F, 3.346326F, 0.27F),
                PartPose.m_171423_(-1.325f, 0.79f, -1.38f, 0.050078f, 0f, 2.162274f));
        return part;
    }
    private static PartDefinition boneCharm(PartDefinition parent) {
        // A charm plate, 1.2 by 1.28 by 0.3, hangs 1.6 below the collar pivot, and charm_rot0 adds
        // a small box in front of it turned 0.436332 about z.
        PartDefinition part = parent.m_171599_("charm",
                CubeListBuilder.m_171558_()
                        .m_171514_(25, 29).m_171481_(-0.6F, 0.32F, -1.2F, 1.2F, 1.28F, 0.3F),
                PartPose.m_171423_(0f, 1.6f, -0.5f, 0f, 0f, 0f));
        part.m_171599_("charm_rot0",
                CubeListBuilder.m_171558_()
                        .m_171514_(0, 30).m_171481_(-0.31F, -0.24F, -0.225F, 0.62F, 0.48F, 0.45F),
                PartPose.m_171423_(0f, 0.11f, -1.03f, 0f, 0f, 0.436332f));
        return part;
    }
    /** 空锚点 · 口部 */
    private static PartDefinition boneSocketMouth(PartDefinition parent) {
        // The marker lands 1.4 below and 5.5 in front of the head pivot. That is inside the muzzle
        // box, 0.35 behind its front face at z -5.85 and within its y span of 0.175 to 1.825.
        return parent.m_171599_("socket_mouth", CubeListBuilder.m_171558_(),
                PartPose.m_171423_(0f, 1.4f, -5.5f, 0f, 0f, 0f));
    }

    /** 空锚点 · 尾尖端 */
    private static PartDefinition boneSocketTail(PartDefinition parent) {
        // The marker sits 0.5 below and 3 behind the tail_4 pivot and has no boxes, so it adds
        // nothing to the drawn shape.
        return parent.m_171599_("socket_tail", CubeListBuilder.m_171558_(),
                PartPose.m_171423_(0f, -0.5f, 3f, 0f, 0f, 0f));
    }
}
