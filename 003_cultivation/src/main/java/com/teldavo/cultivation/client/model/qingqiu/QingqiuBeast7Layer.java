/*
 * Builds the static mesh for a four-legged model with a fan of seven tails and returns it as a
 * layer definition on a 256 by 256 texture. create is the only entry point. It calls one private
 * helper per bone, parents before children, and passes each helper the part that its parent's
 * helper returned, so the tree runs from root to body to chest, neck and head, and out to the
 * legs, ears, ruffs, jaw and tail chains. Every bone pose is an offset with zero rotation, so the
 * position of a bone pivot is the plain sum of the offsets up its chain. All tilted geometry sits
 * in leaf child parts with a _rot suffix, each holding one box and its own rotation.
 */
package com.teldavo.cultivation.client.model.qingqiu;

import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;

/**
 * Holds no state. Every member is static and the private constructor rules out instances, so each
 * call to create builds a new mesh of its own.
 */
public final class QingqiuBeast7Layer {
    /**
     * Blocks instantiation; within this class the static create method is the only way in.
     */
    private QingqiuBeast7Layer() {}

    /**
     * Assembles the whole part tree and wraps it with its texture size. Each helper adds a named
     * part under the part it is given and returns the new part. The caller keeps that return value
     * only when more bones hang from it. The call order matters only in one way: a parent's helper
     * must run before any child's helper, because the child needs the part the parent returned.
     */
    public static LayerDefinition create() {
        // A new mesh is created on every call, so layers built by separate calls never share
        // parts.
        MeshDefinition mesh = new MeshDefinition();
        // The mesh's own top-level part. The single child that boneRoot adds to it is the ancestor
        // of every other part.
        PartDefinition parts = mesh.m_171576_();

        // root carries no boxes and sits at y 24. body hangs from it, and chest, both hind legs
        // and all seven tail chains hang from body, so moving root shifts the whole model.
        PartDefinition partRoot = boneRoot(parts);
        PartDefinition partBody = boneBody(partRoot);
        PartDefinition partChest = boneChest(partBody);
        PartDefinition partNeck = boneNeck(partChest);
        PartDefinition partHead = boneHead(partNeck);
        // Jaw, ears, ruffs, paws and each tail's fifth segment get no further bones, so their
        // helpers' return values are dropped here.
        boneJaw(partHead);
        boneEarL(partHead);
        boneRuffL(partNeck);
        // Front leg chain. Since every bone pose is unrotated, the absolute y values just add up:
        // body 24 - 19.08 = 4.92, chest 4.92 - 2.12 = 2.8, front leg 2.8 + 3.18 = 5.98, shin 5.98
        // + 9.01 = 14.99, paw 14.99 + 6.678 = 21.668. The pad box reaches 2.332 below the paw
        // pivot, so its bottom face lands at 24.0, the root's own offset. Changing any offset in
        // this chain moves the pad off that level.
        PartDefinition partFrontLegL = boneFrontLegL(partChest);
        PartDefinition partFrontShinL = boneFrontShinL(partFrontLegL);
        boneFrontPawL(partFrontShinL);
        // Hind leg chain, traced the same way: body 4.92, hind leg 4.92 + 0 = 4.92, shin 4.92 +
        // 9.54 = 14.46, paw 14.46 + 7.208 = 21.668. That is the same paw height as the front
        // chain, so all four pads end at y 24.
        PartDefinition partHindLegL = boneHindLegL(partBody);
        PartDefinition partHindShinL = boneHindShinL(partHindLegL);
        boneHindPawL(partHindShinL);
        // The right side repeats the left with x offsets negated. Boxes that are tilted sideways
        // also have their yaw and roll negated, as the helpers below show.
        boneEarR(partHead);
        boneRuffR(partNeck);
        PartDefinition partFrontLegR = boneFrontLegR(partChest);
        PartDefinition partFrontShinR = boneFrontShinR(partFrontLegR);
        boneFrontPawR(partFrontShinR);
        PartDefinition partHindLegR = boneHindLegR(partBody);
        PartDefinition partHindShinR = boneHindShinR(partHindLegR);
        boneHindPawR(partHindShinR);
        // Seven tail chains follow, each five segments long. A chain's first segment attaches to
        // body and each later segment attaches to the one before, so a segment's offset is
        // measured from the previous segment's pivot, not from the body.
        PartDefinition partTail011 = boneTail011(partBody);
        PartDefinition partTail012 = boneTail012(partTail011);
        PartDefinition partTail013 = boneTail013(partTail012);
        PartDefinition partTail014 = boneTail014(partTail013);
        boneTail015(partTail014);
        // Chain two's root is 0.50386 closer to the midline than chain one's, and one z step of
        // 0.16536 nearer the body.
        PartDefinition partTail021 = boneTail021(partBody);
        PartDefinition partTail022 = boneTail022(partTail021);
        PartDefinition partTail023 = boneTail023(partTail022);
        PartDefinition partTail024 = boneTail024(partTail023);
        boneTail025(partTail024);
        // Chain three's root is at x 1.16168 and z 14.58136, another 0.16536 nearer on z.
        PartDefinition partTail031 = boneTail031(partBody);
        PartDefinition partTail032 = boneTail032(partTail031);
        PartDefinition partTail033 = boneTail033(partTail032);
        PartDefinition partTail034 = boneTail034(partTail033);
        boneTail035(partTail034);
        // Chain four is the midline chain. Its root sits at x 0 and at z 14.416, the smallest root
        // z of the seven, so the root z values step 14.416, 14.58136, 14.74672, 14.91208 outward
        // on each side.
        PartDefinition partTail041 = boneTail041(partBody);
        PartDefinition partTail042 = boneTail042(partTail041);
        PartDefinition partTail043 = boneTail043(partTail042);
        PartDefinition partTail044 = boneTail044(partTail043);
        boneTail045(partTail044);
        // Chains five to seven mirror the root positions of chains three, two and one. Only the
        // roots are mirrored; every later segment has its own offsets.
        PartDefinition partTail051 = boneTail051(partBody);
        PartDefinition partTail052 = boneTail052(partTail051);
        PartDefinition partTail053 = boneTail053(partTail052);
        PartDefinition partTail054 = boneTail054(partTail053);
        boneTail055(partTail054);
        PartDefinition partTail061 = boneTail061(partBody);
        PartDefinition partTail062 = boneTail062(partTail061);
        PartDefinition partTail063 = boneTail063(partTail062);
        PartDefinition partTail064 = boneTail064(partTail063);
        boneTail065(partTail064);
        PartDefinition partTail071 = boneTail071(partBody);
        PartDefinition partTail072 = boneTail072(partTail071);
        PartDefinition partTail073 = boneTail073(partTail072);
        PartDefinition partTail074 = boneTail074(partTail073);
        boneTail075(partTail074);

        // Wraps the mesh with a 256 by 256 texture size. The texture offsets given to the boxes go
        // up to 254 on u and 197 on v, so a smaller size would leave some of those offsets outside
        // the texture.
        return LayerDefinition.m_171565_(mesh, 256, 256);
    }

    /**
     * Adds the box-free root at offset (0, 24, 0) with no rotation. Every bone below also has an
     * unrotated pose, so absolute pivot positions come from adding offsets down from this 24.
     */
    private static PartDefinition boneRoot(PartDefinition parent) {
        return parent.m_171599_("root",
                CubeListBuilder.m_171558_(),
                PartPose.m_171423_(0.0f, 24.0f, 0.0f, 0.0f, 0.0f, 0.0f));
    }

    /**
     * Adds the body bone under root and returns it so that chest, hind legs and tails can attach.
     * Unlike most bones it carries a box of its own as well as two tilted child boxes. Its pivot
     * sits at absolute (0, 4.92, 4.24), with y found as 24 - 19.08.
     */
    private static PartDefinition boneBody(PartDefinition parent) {
        // The body's own box is unrotated and spans x -4.717 to 4.717, y -2.968 to 4.028 and z
        // -4.452 to 10.812 around the pivot. Those ends come from origin plus size, for example
        // -2.968 + 6.996 = 4.028 on y.
        PartDefinition part = parent.m_171599_("body",
                CubeListBuilder.m_171558_()
                .m_171514_(126, 0)
                .m_171481_(-4.717f, -2.968f, -4.452f, 9.434f, 6.996f, 15.264f),
                PartPose.m_171423_(0.0f, -19.08f, 4.24f, 0.0f, 0.0f, 0.0f));
        // Main torso box, 25.44 long on z and centred on its part. The part is moved 1.59 toward
        // negative y and negative z and pitched 0.034907 radians, about two degrees. Before that
        // tilt, the box covers body-relative z from -1.59 - 12.72 = -14.31 to -1.59 + 12.72 =
        // 11.13.
        part.m_171599_("body_rot0",
                CubeListBuilder.m_171558_()
                .m_171514_(0, 0)
                .m_171481_(-6.254f, -5.3f, -12.72f, 12.508f, 10.6f, 25.44f),
                PartPose.m_171423_(0.0f, -1.59f, -1.59f, 0.034907f, 0.0f, 0.0f));
        // Rear box, 11.872 by 11.236 by 11.236, pitched the other way at -0.087266 radians. Its
        // part sits at z 10.07, so before the tilt the box covers body-relative z 4.452 to 15.688.
        // That range takes in the tail roots, which sit between z 14.416 and 14.91208.
        part.m_171599_("body_rot2",
                CubeListBuilder.m_171558_()
                .m_171514_(176, 0)
                .m_171481_(-5.936f, -5.618f, -5.618f, 11.872f, 11.236f, 11.236f),
                PartPose.m_171423_(0.0f, -1.06f, 10.07f, -0.087266f, 0.0f, 0.0f));
        return part;
    }

    /**
     * Adds the box-free chest pivot at body-relative (0, -2.12, -11.66), which gives absolute (0,
     * 2.8, -7.42). The neck and both front legs take their offsets from here.
     */
    private static PartDefinition boneChest(PartDefinition parent) {
        PartDefinition part = parent.m_171599_("chest",
                CubeListBuilder.m_171558_(),
                PartPose.m_171423_(0.0f, -2.12f, -11.66f, 0.0f, 0.0f, 0.0f));
        // The three chest boxes step toward larger y and negative z. rot0 sits near the pivot,
        // rot1 is about 3.5 lower and rot2 about 8.4 lower and smallest, and their pitch grows
        // from 0.139626 to 0.213663 to 0.296706 radians.
        part.m_171599_("chest_rot0",
                CubeListBuilder.m_171558_()
                .m_171514_(76, 0)
                .m_171481_(-6.572f, -6.678f, -5.724f, 13.144f, 13.356f, 11.448f),
                PartPose.m_171423_(0.0f, 0.0f, -1.06f, 0.139626f, 0.0f, 0.0f));
        part.m_171599_("chest_rot1",
                CubeListBuilder.m_171558_()
                .m_171514_(166, 43)
                .m_171481_(-4.66513f, -5.5053f, -2.75515f, 9.33026f, 11.0106f, 5.51031f),
                PartPose.m_171423_(0.0f, 3.52058f, -6.01946f, 0.213663f, 0.0f, 0.0f));
        part.m_171599_("chest_rot2",
                CubeListBuilder.m_171558_()
                .m_171514_(81, 169)
                .m_171481_(-2.491f, -3.551f, -1.855f, 4.982f, 7.102f, 3.71f),
                PartPose.m_171423_(0.0f, 8.374f, -7.526f, 0.296706f, 0.0f, 0.0f));
        return part;
    }

    /**
     * Adds the neck pivot 2.12 up and 6.36 toward negative z from the chest, at absolute (0, 0.68,
     * -13.78). The head and both ruffs attach here.
     */
    private static PartDefinition boneNeck(PartDefinition parent) {
        PartDefinition part = parent.m_171599_("neck",
                CubeListBuilder.m_171558_(),
                PartPose.m_171423_(0.0f, -2.12f, -6.36f, 0.0f, 0.0f, 0.0f));
        // The main neck box is nearly 10 on each side, sits just above the pivot and has the same
        // 0.213663 pitch as chest rot1.
        part.m_171599_("neck_rot0",
                CubeListBuilder.m_171558_()
                .m_171514_(126, 23)
                .m_171481_(-4.85979f, -5.72397f, -4.9488f, 9.71958f, 11.44793f, 9.89761f),
                PartPose.m_171423_(0.0f, -1.51384f, -1.20125f, 0.213663f, 0.0f, 0.0f));
        // A flat plate only 0.424 deep, rolled 0.785398 radians (a quarter of pi) about z, so its
        // 2.014 by 2.544 face stands corner-up. It sits 6.3176 toward negative z, ahead of the
        // main neck box.
        part.m_171599_("neck_rot1",
                CubeListBuilder.m_171558_()
                .m_171514_(130, 194)
                .m_171481_(-1.007f, -1.272f, -0.212f, 2.014f, 2.544f, 0.424f),
                PartPose.m_171423_(0.0f, 2.491f, -6.3176f, 0.20944f, 0.0f, 0.785398f));
        // A small box 4.77 toward positive z, behind the pivot, with the steepest neck pitch at
        // 0.418879 radians.
        part.m_171599_("neck_rot2",
                CubeListBuilder.m_171558_()
                .m_171514_(88, 180)
                .m_171481_(-1.92087f, -2.36416f, -1.77311f, 3.84174f, 4.7283f, 3.54622f),
                PartPose.m_171423_(0.0f, -1.78627f, 4.77437f, 0.418879f, 0.0f, 0.0f));
        return part;
    }

    /**
     * Adds the head pivot at neck-relative (0, -2.12, -5.3), which is absolute (0, -1.44, -19.08),
     * and returns it for the jaw and ears. Besides two unrotated boxes of its own it adds many
     * tilted child boxes: a midline run toward negative z, a group on the positive-x side, an
     * exact mirror of that group on the negative-x side, a small rolled midline pair, and four
     * small side boxes toward positive z.
     */
    private static PartDefinition boneHead(PartDefinition parent) {
        // Both of the head's own boxes share the head frame without tilt. The first spans z
        // -13.89378 to -12.58057, the farthest geometry toward negative z on the head. The second
        // is a plate only 0.51498 thick and 8.2995 long, lying at y 2.89289 to 3.40787, below the
        // midline boxes.
        PartDefinition part = parent.m_171599_("head",
                CubeListBuilder.m_171558_()
                .m_171514_(227, 193)
                .m_171481_(-1.5713f, -0.34785f, -13.89378f, 3.14259f, 1.81307f, 1.31321f)
                .m_171514_(180, 177)
                .m_171481_(-2.08781f, 2.89289f, -11.71385f, 4.17562f, 0.51498f, 8.2995f),
                PartPose.m_171423_(0.0f, -2.12f, -5.3f, 0.0f, 0.0f, 0.0f));
        // rot0 to rot3 lie on x = 0 and move toward negative z, from part z -1.26 to -10.61, while
        // shrinking from 10.85 to 4.62 wide, so the head tapers. rot1 sits highest, 3.25 above the
        // pivot.
        part.m_171599_("head_rot0",
                CubeListBuilder.m_171558_()
                .m_171514_(166, 23)
                .m_171481_(-5.42641f, -4.36792f, -5.25285f, 10.85282f, 8.73583f, 10.50569f),
                PartPose.m_171423_(0.0f, -1.21895f, -1.26068f, 0.069813f, 0.0f, 0.0f));
        part.m_171599_("head_rot1",
                CubeListBuilder.m_171558_()
                .m_171514_(140, 155)
                .m_171481_(-3.65141f, -2.43791f, -2.73148f, 7.30283f, 4.87581f, 5.46296f),
                PartPose.m_171423_(0.0f, -3.25054f, -4.35986f, 0.15708f, 0.0f, 0.0f));
        part.m_171599_("head_rot2",
                CubeListBuilder.m_171558_()
                .m_171514_(166, 155)
                .m_171481_(-2.99129f, -2.19695f, -3.25676f, 5.98258f, 4.3939f, 6.51353f),
                PartPose.m_171423_(0.0f, 0.66027f, -7.35399f, -0.034907f, 0.0f, 0.0f));
        part.m_171599_("head_rot3",
                CubeListBuilder.m_171558_()
                .m_171514_(205, 177)
                .m_171481_(-2.30857f, -1.53668f, -2.52137f, 4.61714f, 3.07337f, 5.04273f),
                PartPose.m_171423_(0.0f, 1.21895f, -10.61075f, -0.05236f, 0.0f, 0.0f));
        // rot6 to rot12 all sit on the positive-x side. Each has a twin among rot13 to rot19 with
        // the same size, the x offset negated, the y and z rotations negated and the box's x range
        // reflected about zero. Editing one side without its twin breaks that symmetry.
        part.m_171599_("head_rot6",
                CubeListBuilder.m_171558_()
                .m_171514_(22, 130)
                .m_171481_(-2.12999f, -2.84422f, -3.36182f, 4.25999f, 5.68845f, 6.72364f),
                PartPose.m_171423_(5.57855f, 1.62527f, -2.73148f, 0.0f, -0.296706f, 0.314159f));
        // rot7 sits farthest out of this group at x 7.50569. It is the only one here with pitch as
        // well as yaw and roll.
        part.m_171599_("head_rot7",
                CubeListBuilder.m_171558_()
                .m_171514_(99, 169)
                .m_171481_(-1.41999f, -2.28555f, -2.73148f, 2.83999f, 4.57108f, 5.46296f),
                PartPose.m_171423_(7.50569f, 2.43791f, -0.21011f, 0.244346f, -0.418879f, 0.610865f));
        part.m_171599_("head_rot8",
                CubeListBuilder.m_171558_()
                .m_171514_(42, 147)
                .m_171481_(-1.72428f, -2.9458f, -2.62642f, 3.44856f, 5.89161f, 5.25285f),
                PartPose.m_171423_(5.07141f, -2.13317f, 0.0f, 0.0f, -0.20944f, 0.279253f));
        // rot9, rot10 and rot11 share the rotation (0, -0.471239, -0.174533), so they stay
        // parallel. rot10 is a plate only 0.05041 deep and rot11 a thin bar, both placed near
        // rot9's face toward negative z. rot6 and rot12 share (0, -0.296706, 0.314159) in the same
        // way.
        part.m_171599_("head_rot9",
                CubeListBuilder.m_171558_()
                .m_171514_(16, 187)
                .m_171481_(-1.97785f, -1.34593f, -1.94355f, 3.9557f, 2.69186f, 3.88711f),
                PartPose.m_171423_(3.66055f, -1.60699f, -5.87689f, 0.0f, -0.471239f, -0.174533f));
        part.m_171599_("head_rot10",
                CubeListBuilder.m_171558_()
                .m_171514_(11, 194)
                .m_171481_(-1.72428f, -1.16817f, -0.02521f, 3.44856f, 2.33633f, 0.05041f),
                PartPose.m_171423_(4.55617f, -1.7739f, -7.62895f, 0.0f, -0.471239f, -0.174533f));
        part.m_171599_("head_rot11",
                CubeListBuilder.m_171558_()
                .m_171514_(46, 195)
                .m_171481_(-1.80035f, -0.30474f, -0.33618f, 3.6007f, 0.60948f, 0.67236f),
                PartPose.m_171423_(4.44256f, -3.30133f, -7.28045f, 0.0f, -0.471239f, -0.174533f));
        // A tiny plate, 0.5088 by 1.325 and 0.0848 deep, sharing rot6's rotation and placed about
        // 3.4 toward negative z of it.
        part.m_171599_("head_rot12",
                CubeListBuilder.m_171558_()
                .m_171514_(93, 195)
                .m_171481_(-0.2544f, -0.6625f, -0.0424f, 0.5088f, 1.325f, 0.0848f),
                PartPose.m_171423_(6.66598f, 1.61973f, -6.1086f, 0.0f, -0.296706f, 0.314159f));
        // Mirror of rot6. rot6's box x range, -2.12999 to -2.12999 + 4.25999 = 2.13, reflects to
        // -2.13 to 2.12999, which is why this box starts at -2.13 while its size stays 4.25999.
        // The pose x 5.57855 becomes -5.57855, and the rotations (0, -0.296706, 0.314159) become
        // (0, 0.296706, -0.314159).
        part.m_171599_("head_rot13",
                CubeListBuilder.m_171558_()
                .m_171514_(0, 130)
                .m_171481_(-2.13f, -2.84422f, -3.36182f, 4.25999f, 5.68845f, 6.72364f),
                PartPose.m_171423_(-5.57855f, 1.62527f, -2.73148f, 0.0f, 0.296706f, -0.314159f));
        part.m_171599_("head_rot14",
                CubeListBuilder.m_171558_()
                .m_171514_(22, 167)
                .m_171481_(-1.42f, -2.28555f, -2.73148f, 2.83999f, 4.57108f, 5.46296f),
                PartPose.m_171423_(-7.50569f, 2.43791f, -0.21011f, 0.244346f, 0.418879f, -0.610865f));
        part.m_171599_("head_rot15",
                CubeListBuilder.m_171558_()
                .m_171514_(109, 146)
                .m_171481_(-1.72428f, -2.9458f, -2.62642f, 3.44856f, 5.89161f, 5.25285f),
                PartPose.m_171423_(-5.07141f, -2.13317f, 0.0f, 0.0f, 0.20944f, -0.279253f));
        part.m_171599_("head_rot16",
                CubeListBuilder.m_171558_()
                .m_171514_(0, 187)
                .m_171481_(-1.97784f, -1.34593f, -1.94355f, 3.9557f, 2.69186f, 3.88711f),
                PartPose.m_171423_(-3.66055f, -1.60699f, -5.87689f, 0.0f, 0.471239f, 0.174533f));
        part.m_171599_("head_rot17",
                CubeListBuilder.m_171558_()
                .m_171514_(18, 194)
                .m_171481_(-1.72428f, -1.16817f, -0.02521f, 3.44856f, 2.33633f, 0.05041f),
                PartPose.m_171423_(-4.55617f, -1.7739f, -7.62895f, 0.0f, 0.471239f, 0.174533f));
        part.m_171599_("head_rot18",
                CubeListBuilder.m_171558_()
                .m_171514_(55, 195)
                .m_171481_(-1.80035f, -0.30474f, -0.33618f, 3.6007f, 0.60948f, 0.67236f),
                PartPose.m_171423_(-4.44256f, -3.30133f, -7.28045f, 0.0f, 0.471239f, 0.174533f));
        part.m_171599_("head_rot19",
                CubeListBuilder.m_171558_()
                .m_171514_(254, 196)
                .m_171481_(-0.2544f, -0.6625f, -0.0424f, 0.5088f, 1.325f, 0.0848f),
                PartPose.m_171423_(-6.66598f, 1.61973f, -6.1086f, 0.0f, 0.296706f, -0.314159f));
        // rot20 and rot21 sit on the midline about 4.4 above the pivot and share the rotation
        // (0.034558, 0, 0.612611). rot21 is smaller and 0.25 farther toward negative z, so it lies
        // just in front of rot20's 0.3677-deep box, whose near face is at about -7.85.
        part.m_171599_("head_rot20",
                CubeListBuilder.m_171558_()
                .m_171514_(125, 194)
                .m_171481_(-0.86214f, -1.26975f, -0.18385f, 1.72428f, 2.53949f, 0.3677f),
                PartPose.m_171423_(0.0f, -4.39794f, -7.67014f, 0.034558f, 0.0f, 0.612611f));
        part.m_171599_("head_rot21",
                CubeListBuilder.m_171558_()
                .m_171514_(22, 197)
                .m_171481_(-0.36514f, -0.55869f, -0.10506f, 0.73028f, 1.11737f, 0.21011f),
                PartPose.m_171423_(0.0f, -4.40646f, -7.91988f, 0.034558f, 0.0f, 0.612611f));
        // rot22 and rot23 are small positive-x boxes toward positive z, at z 1.71079 and 4.06777,
        // and rot24 and rot25 mirror them. rot22's box x range -0.66492 to 0.66491 reflects to
        // rot24's origin -0.66491 with the same size, 1.32983.
        part.m_171599_("head_rot22",
                CubeListBuilder.m_171558_()
                .m_171514_(95, 189)
                .m_171481_(-0.66492f, -0.46544f, -1.71332f, 1.32983f, 0.93088f, 3.42665f),
                PartPose.m_171423_(9.10721f, 2.12846f, 1.71079f, -0.275063f, 0.71883f, 0.0f));
        part.m_171599_("head_rot23",
                CubeListBuilder.m_171558_()
                .m_171514_(143, 193)
                .m_171481_(-0.54671f, -0.3827f, -1.63211f, 1.09342f, 0.76539f, 3.26421f),
                PartPose.m_171423_(6.77166f, -2.92767f, 4.06777f, 0.0f, 0.54042f, 0.0f));
        part.m_171599_("head_rot24",
                CubeListBuilder.m_171558_()
                .m_171514_(105, 189)
                .m_171481_(-0.66491f, -0.46544f, -1.71332f, 1.32983f, 0.93088f, 3.42665f),
                PartPose.m_171423_(-9.10721f, 2.12846f, 1.71079f, -0.275063f, -0.71883f, 0.0f));
        part.m_171599_("head_rot25",
                CubeListBuilder.m_171558_()
                .m_171514_(152, 193)
                .m_171481_(-0.54671f, -0.3827f, -1.63211f, 1.09342f, 0.76539f, 3.26421f),
                PartPose.m_171423_(-6.77166f, -2.92767f, 4.06777f, 0.0f, -0.54042f, 0.0f));
        return part;
    }

    /**
     * Adds the jaw pivot at head-relative (0, 2.332, -3.18), which is absolute (0, 0.892, -22.26),
     * with two tilted boxes. Nothing hangs from it, so create ignores the returned part.
     */
    private static PartDefinition boneJaw(PartDefinition parent) {
        PartDefinition part = parent.m_171599_("jaw",
                CubeListBuilder.m_171558_(),
                PartPose.m_171423_(0.0f, 2.332f, -3.18f, 0.0f, 0.0f, 0.0f));
        // A long flat box 8.2995 on z, the same length as the head's own plate, pitched only
        // 0.017453 radians.
        part.m_171599_("jaw_rot0",
                CubeListBuilder.m_171558_()
                .m_171514_(116, 177)
                .m_171481_(-2.11786f, -0.73172f, -4.14975f, 4.23571f, 1.46345f, 8.2995f),
                PartPose.m_171423_(0.0f, 1.57235f, -4.31338f, 0.017453f, 0.0f, 0.0f));
        // A shorter block lower and nearer positive z than rot0, pitched 0.261799 radians.
        part.m_171599_("jaw_rot1",
                CubeListBuilder.m_171558_()
                .m_171514_(143, 187)
                .m_171481_(-1.6154f, -1.11738f, -1.83849f, 3.2308f, 2.23475f, 3.67699f),
                PartPose.m_171423_(0.0f, 2.43578f, -1.37179f, 0.261799f, 0.0f, 0.0f));
        return part;
    }

    /**
     * Adds the left ear pivot at head-relative (4.24, -4.24, 1.06). rot0 to rot2 stack upward
     * (part y -3.34, -8.02, -11.42) and outward (x 0.90, 2.41, 3.63) with shrinking boxes. All
     * five parts share the yaw 0.139626, while the size of pitch and roll grows from box to box,
     * so the ear bends as it rises.
     */
    private static PartDefinition boneEarL(PartDefinition parent) {
        PartDefinition part = parent.m_171599_("ear_l",
                CubeListBuilder.m_171558_(),
                PartPose.m_171423_(4.24f, -4.24f, 1.06f, 0.0f, 0.0f, 0.0f));
        part.m_171599_("ear_l_rot0",
                CubeListBuilder.m_171558_()
                .m_171514_(24, 143)
                .m_171481_(-2.53538f, -3.99073f, -1.71499f, 5.07076f, 7.98145f, 3.42997f),
                PartPose.m_171423_(0.90286f, -3.33527f, 0.04951f, -0.10821f, 0.139626f, 0.251327f));
        part.m_171599_("ear_l_rot1",
                CubeListBuilder.m_171558_()
                .m_171514_(244, 177)
                .m_171481_(-1.68202f, -2.73952f, -1.31509f, 3.36404f, 5.47904f, 2.6302f),
                PartPose.m_171423_(2.41383f, -8.0228f, 0.6968f, -0.176278f, 0.139626f, 0.282743f));
        part.m_171599_("ear_l_rot2",
                CubeListBuilder.m_171558_()
                .m_171514_(248, 186)
                .m_171481_(-0.89771f, -1.73365f, -0.92552f, 1.79542f, 3.46731f, 1.85104f),
                PartPose.m_171423_(3.63213f, -11.41999f, 1.61213f, -0.247837f, 0.139626f, 0.319395f));
        // rot3 and rot4 are thin plates about 0.17 deep that reuse the exact rotations of rot0 and
        // rot1. Placed at z -1.74711 and -0.71724, they lie roughly along the negative-z faces of
        // those boxes, which before rotation are at -1.665 and -0.618.
        part.m_171599_("ear_l_rot3",
                CubeListBuilder.m_171558_()
                .m_171514_(81, 189)
                .m_171481_(-1.59852f, -2.77045f, -0.08328f, 3.19706f, 5.54089f, 0.16655f),
                PartPose.m_171423_(0.9177f, -3.29817f, -1.74711f, -0.10821f, 0.139626f, 0.251327f));
        part.m_171599_("ear_l_rot4",
                CubeListBuilder.m_171558_()
                .m_171514_(243, 193)
                .m_171481_(-0.89256f, -1.6831f, -0.08121f, 1.78511f, 3.3662f, 0.16242f),
                PartPose.m_171423_(2.38415f, -7.58995f, -0.71724f, -0.176278f, 0.139626f, 0.282743f));
        return part;
    }

    /**
     * Adds the left ruff pivot at neck-relative (5.3, 1.06, 2.12) with three boxes running
     * downward, at part y -2.93, 1.83 and 6.19. Each box is yawed and rolled toward positive x. No
     * parts hang from this one.
     */
    private static PartDefinition boneRuffL(PartDefinition parent) {
        PartDefinition part = parent.m_171599_("ruff_l",
                CubeListBuilder.m_171558_(),
                PartPose.m_171423_(5.3f, 1.06f, 2.12f, 0.0f, 0.0f, 0.0f));
        part.m_171599_("ruff_l_rot0",
                CubeListBuilder.m_171558_()
                .m_171514_(66, 75)
                .m_171481_(-2.60038f, -3.82142f, -3.76397f, 5.20075f, 7.64284f, 7.52794f),
                PartPose.m_171423_(1.46726f, -2.93379f, -0.37469f, 0.118052f, 0.216567f, 0.311688f));
        part.m_171599_("ruff_l_rot1",
                CubeListBuilder.m_171558_()
                .m_171514_(216, 102)
                .m_171481_(-2.43276f, -3.57789f, -3.68617f, 4.86552f, 7.15579f, 7.37235f),
                PartPose.m_171423_(2.43276f, 1.82891f, 0.23169f, 0.073633f, 0.266409f, 0.445268f));
        part.m_171599_("ruff_l_rot2",
                CubeListBuilder.m_171558_()
                .m_171514_(199, 130)
                .m_171481_(-2.13663f, -2.88384f, -3.23081f, 4.27326f, 5.76767f, 6.46162f),
                PartPose.m_171423_(0.82634f, 6.19231f, 0.63172f, 0.014911f, 0.417169f, 0.311688f));
        return part;
    }

    /**
     * Adds the left front leg pivot under the chest at (5.3, 3.18, -1.06), which is absolute (5.3,
     * 5.98, -8.48), with one upper-leg box hung 4.187 below and pitched 0.10472 radians. The shin
     * attaches to this pivot, not to the box part, so that box's tilt does not carry into the
     * shin.
     */
    private static PartDefinition boneFrontLegL(PartDefinition parent) {
        PartDefinition part = parent.m_171599_("front_leg_l",
                CubeListBuilder.m_171558_(),
                PartPose.m_171423_(5.3f, 3.18f, -1.06f, 0.0f, 0.0f, 0.0f));
        part.m_171599_("front_leg_l_rot0",
                CubeListBuilder.m_171558_()
                .m_171514_(233, 55)
                .m_171481_(-2.014f, -5.088f, -2.491f, 4.028f, 10.176f, 4.982f),
                PartPose.m_171423_(0.0f, 4.187f, 0.0f, 0.10472f, 0.0f, 0.0f));
        return part;
    }

    /**
     * Adds the shin pivot 9.01 below and 1.06 toward negative z from the leg pivot. Its single box
     * is 8.162 tall and pitched 0.05236 radians. Both hind shins use the same box size with a
     * different placement and pitch.
     */
    private static PartDefinition boneFrontShinL(PartDefinition parent) {
        PartDefinition part = parent.m_171599_("front_shin_l",
                CubeListBuilder.m_171558_(),
                PartPose.m_171423_(0.0f, 9.01f, -1.06f, 0.0f, 0.0f, 0.0f));
        part.m_171599_("front_shin_l_rot0",
                CubeListBuilder.m_171558_()
                .m_171514_(0, 155)
                .m_171481_(-1.484f, -4.081f, -1.59f, 2.968f, 8.162f, 3.18f),
                PartPose.m_171423_(0.0f, 2.915f, 0.0f, 0.05236f, 0.0f, 0.0f));
        return part;
    }

    /**
     * Adds the paw pivot 6.678 below the shin, at absolute y 21.668, with a pad and three equal
     * toes placed directly on it, so they are unrotated. The toes are 0.9116 wide and start at x
     * 0.7632, -0.4558 and -1.6748, which are 1.219 apart and centre them at 1.219, 0 and -1.219.
     * The toes reach z -3.9485, which is 0.6095 past the pad's -3.339.
     */
    private static PartDefinition boneFrontPawL(PartDefinition parent) {
        PartDefinition part = parent.m_171599_("front_paw_l",
                CubeListBuilder.m_171558_()
                .m_171514_(191, 155)
                .m_171481_(-2.1995f, -1.696f, -3.339f, 4.399f, 4.028f, 6.678f)
                .m_171514_(248, 192)
                .m_171481_(0.7632f, -0.6095f, -3.9485f, 0.9116f, 2.597f, 1.643f)
                .m_171514_(161, 193)
                .m_171481_(-0.4558f, -0.6095f, -3.9485f, 0.9116f, 2.597f, 1.643f)
                .m_171514_(167, 193)
                .m_171481_(-1.6748f, -0.6095f, -3.9485f, 0.9116f, 2.597f, 1.643f),
                PartPose.m_171423_(0.0f, 6.678f, -2.12f, 0.0f, 0.0f, 0.0f));
        // A raised box 1.219 above the paw pivot and 0.954 toward positive z, pitched 0.10472
        // radians like the upper leg box. It is 2.438 tall, so before the tilt it spans y -2.438
        // to 0 and rises above the pad's top at -1.696.
        part.m_171599_("front_paw_l_rot1",
                CubeListBuilder.m_171558_()
                .m_171514_(180, 186)
                .m_171481_(-1.961f, -1.219f, -2.173f, 3.922f, 2.438f, 4.346f),
                PartPose.m_171423_(0.0f, -1.219f, 0.954f, 0.10472f, 0.0f, 0.0f));
        // A tiny box about 0.27 by 0.49 by 0.64, placed 4.12 toward negative z near the toe ends
        // and pitched -0.15708 radians. Both front paws add it; the hind paw helpers do not.
        part.m_171599_("front_paw_l_rot5",
                CubeListBuilder.m_171558_()
                .m_171514_(254, 192)
                .m_171481_(-0.13567f, -0.24535f, -0.31751f, 0.27133f, 0.4907f, 0.63502f),
                PartPose.m_171423_(0.0f, 1.23705f, -4.12352f, -0.15708f, 0.0f, 0.0f));
        return part;
    }

    /**
     * Adds the left hind leg pivot under the body at (5.3, 0, 7.42), which is absolute (5.3, 4.92,
     * 11.66). Its one box, 5.406 by 10.812 by 7.632, is larger than the front leg's and pitched
     * -0.331613 radians, the opposite direction to the front leg's box.
     */
    private static PartDefinition boneHindLegL(PartDefinition parent) {
        PartDefinition part = parent.m_171599_("hind_leg_l",
                CubeListBuilder.m_171558_(),
                PartPose.m_171423_(5.3f, 0.0f, 7.42f, 0.0f, 0.0f, 0.0f));
        part.m_171599_("hind_leg_l_rot0",
                CubeListBuilder.m_171558_()
                .m_171514_(223, 0)
                .m_171481_(-2.703f, -5.406f, -3.816f, 5.406f, 10.812f, 7.632f),
                PartPose.m_171423_(0.0f, 4.134f, 1.06f, -0.331613f, 0.0f, 0.0f));
        return part;
    }

    /**
     * Hind shin pivot, 9.54 below and 4.24 toward positive z from the hind leg pivot. Its box
     * matches the front shin's size but sits 3.445 down and 1.272 toward negative z with a steeper
     * pitch of 0.401426 radians.
     */
    private static PartDefinition boneHindShinL(PartDefinition parent) {
        PartDefinition part = parent.m_171599_("hind_shin_l",
                CubeListBuilder.m_171558_(),
                PartPose.m_171423_(0.0f, 9.54f, 4.24f, 0.0f, 0.0f, 0.0f));
        part.m_171599_("hind_shin_l_rot0",
                CubeListBuilder.m_171558_()
                .m_171514_(26, 155)
                .m_171481_(-1.484f, -4.081f, -1.59f, 2.968f, 8.162f, 3.18f),
                PartPose.m_171423_(0.0f, 3.445f, -1.272f, 0.401426f, 0.0f, 0.0f));
        return part;
    }

    /**
     * Hind paw pivot, 7.208 below and 4.24 toward negative z from the hind shin, at absolute y
     * 21.668 like the front paws. The pad, toes and raised box repeat the front paw's sizes and
     * positions with their own texture offsets.
     */
    private static PartDefinition boneHindPawL(PartDefinition parent) {
        PartDefinition part = parent.m_171599_("hind_paw_l",
                CubeListBuilder.m_171558_()
                .m_171514_(60, 158)
                .m_171481_(-2.1995f, -1.696f, -3.339f, 4.399f, 4.028f, 6.678f)
                .m_171514_(191, 193)
                .m_171481_(0.7632f, -0.6095f, -3.9485f, 0.9116f, 2.597f, 1.643f)
                .m_171514_(197, 193)
                .m_171481_(-0.4558f, -0.6095f, -3.9485f, 0.9116f, 2.597f, 1.643f)
                .m_171514_(203, 193)
                .m_171481_(-1.6748f, -0.6095f, -3.9485f, 0.9116f, 2.597f, 1.643f),
                PartPose.m_171423_(0.0f, 7.208f, -4.24f, 0.0f, 0.0f, 0.0f));
        part.m_171599_("hind_paw_l_rot1",
                CubeListBuilder.m_171558_()
                .m_171514_(214, 186)
                .m_171481_(-1.961f, -1.219f, -2.173f, 3.922f, 2.438f, 4.346f),
                PartPose.m_171423_(0.0f, -1.219f, 0.954f, 0.10472f, 0.0f, 0.0f));
        return part;
    }

    /**
     * Mirror of the left ear, with the same box sizes. The pivot and every part's x offset are
     * negated, yaw and roll are negated, and pitch is kept. Box x origins that differ from the
     * left ones in the last digit come from reflecting each range about zero.
     */
    private static PartDefinition boneEarR(PartDefinition parent) {
        PartDefinition part = parent.m_171599_("ear_r",
                CubeListBuilder.m_171558_(),
                PartPose.m_171423_(-4.24f, -4.24f, 1.06f, 0.0f, 0.0f, 0.0f));
        part.m_171599_("ear_r_rot0",
                CubeListBuilder.m_171558_()
                .m_171514_(91, 146)
                .m_171481_(-2.53538f, -3.99073f, -1.71499f, 5.07076f, 7.98145f, 3.42997f),
                PartPose.m_171423_(-0.90286f, -3.33527f, 0.04951f, -0.10821f, -0.139626f, -0.251327f));
        part.m_171599_("ear_r_rot1",
                CubeListBuilder.m_171558_()
                .m_171514_(103, 180)
                .m_171481_(-1.68202f, -2.73952f, -1.31509f, 3.36404f, 5.47904f, 2.6302f),
                PartPose.m_171423_(-2.41383f, -8.0228f, 0.6968f, -0.176278f, -0.139626f, -0.282743f));
        part.m_171599_("ear_r_rot2",
                CubeListBuilder.m_171558_()
                .m_171514_(170, 187)
                .m_171481_(-0.89771f, -1.73365f, -0.92552f, 1.79542f, 3.46731f, 1.85104f),
                PartPose.m_171423_(-3.63213f, -11.41999f, 1.61213f, -0.247837f, -0.139626f, -0.319395f));
        part.m_171599_("ear_r_rot3",
                CubeListBuilder.m_171558_()
                .m_171514_(88, 189)
                .m_171481_(-1.59853f, -2.77045f, -0.08328f, 3.19706f, 5.54089f, 0.16655f),
                PartPose.m_171423_(-0.9177f, -3.29817f, -1.74711f, -0.10821f, -0.139626f, -0.251327f));
        part.m_171599_("ear_r_rot4",
                CubeListBuilder.m_171558_()
                .m_171514_(7, 194)
                .m_171481_(-0.89255f, -1.6831f, -0.08121f, 1.78511f, 3.3662f, 0.16242f),
                PartPose.m_171423_(-2.38415f, -7.58995f, -0.71724f, -0.176278f, -0.139626f, -0.282743f));
        return part;
    }

    /**
     * Mirror of the left ruff under the neck, with x offsets, yaws and rolls negated and pitch
     * kept. The texture offsets differ from the left, so each side samples its own texture area.
     */
    private static PartDefinition boneRuffR(PartDefinition parent) {
        PartDefinition part = parent.m_171599_("ruff_r",
                CubeListBuilder.m_171558_(),
                PartPose.m_171423_(-5.3f, 1.06f, 2.12f, 0.0f, 0.0f, 0.0f));
        part.m_171599_("ruff_r_rot0",
                CubeListBuilder.m_171558_()
                .m_171514_(134, 76)
                .m_171481_(-2.60037f, -3.82142f, -3.76397f, 5.20075f, 7.64284f, 7.52794f),
                PartPose.m_171423_(-1.46726f, -2.93379f, -0.37469f, 0.118052f, -0.216567f, -0.311688f));
        part.m_171599_("ruff_r_rot1",
                CubeListBuilder.m_171558_()
                .m_171514_(62, 107)
                .m_171481_(-2.43276f, -3.57789f, -3.68617f, 4.86552f, 7.15579f, 7.37235f),
                PartPose.m_171423_(-2.43276f, 1.82891f, 0.23169f, 0.073633f, -0.266409f, -0.445268f));
        part.m_171599_("ruff_r_rot2",
                CubeListBuilder.m_171558_()
                .m_171514_(221, 130)
                .m_171481_(-2.13663f, -2.88384f, -3.23081f, 4.27326f, 5.76767f, 6.46162f),
                PartPose.m_171423_(-0.82634f, 6.19231f, 0.63172f, 0.014911f, -0.417169f, -0.311688f));
        return part;
    }

    /**
     * Right front leg pivot, the left one with x negated. Its box is centred on x and only
     * pitched, so the box is unchanged apart from its texture offset, (233, 71) against the left's
     * (233, 55).
     */
    private static PartDefinition boneFrontLegR(PartDefinition parent) {
        PartDefinition part = parent.m_171599_("front_leg_r",
                CubeListBuilder.m_171558_(),
                PartPose.m_171423_(-5.3f, 3.18f, -1.06f, 0.0f, 0.0f, 0.0f));
        part.m_171599_("front_leg_r_rot0",
                CubeListBuilder.m_171558_()
                .m_171514_(233, 71)
                .m_171481_(-2.014f, -5.088f, -2.491f, 4.028f, 10.176f, 4.982f),
                PartPose.m_171423_(0.0f, 4.187f, 0.0f, 0.10472f, 0.0f, 0.0f));
        return part;
    }

    /**
     * Right front shin, identical to the left apart from its texture offset. It takes its x
     * position from the right leg pivot above it.
     */
    private static PartDefinition boneFrontShinR(PartDefinition parent) {
        PartDefinition part = parent.m_171599_("front_shin_r",
                CubeListBuilder.m_171558_(),
                PartPose.m_171423_(0.0f, 9.01f, -1.06f, 0.0f, 0.0f, 0.0f));
        part.m_171599_("front_shin_r_rot0",
                CubeListBuilder.m_171558_()
                .m_171514_(13, 155)
                .m_171481_(-1.484f, -4.081f, -1.59f, 2.968f, 8.162f, 3.18f),
                PartPose.m_171423_(0.0f, 2.915f, 0.0f, 0.05236f, 0.0f, 0.0f));
        return part;
    }

    /**
     * Right front paw, the same geometry as the left, including the small rot5 box, with its own
     * texture offsets. Its pad bottom also lands at absolute y 24.
     */
    private static PartDefinition boneFrontPawR(PartDefinition parent) {
        PartDefinition part = parent.m_171599_("front_paw_r",
                CubeListBuilder.m_171558_()
                .m_171514_(214, 155)
                .m_171481_(-2.1995f, -1.696f, -3.339f, 4.399f, 4.028f, 6.678f)
                .m_171514_(173, 193)
                .m_171481_(0.7632f, -0.6095f, -3.9485f, 0.9116f, 2.597f, 1.643f)
                .m_171514_(179, 193)
                .m_171481_(-0.4558f, -0.6095f, -3.9485f, 0.9116f, 2.597f, 1.643f)
                .m_171514_(185, 193)
                .m_171481_(-1.6748f, -0.6095f, -3.9485f, 0.9116f, 2.597f, 1.643f),
                PartPose.m_171423_(0.0f, 6.678f, -2.12f, 0.0f, 0.0f, 0.0f));
        part.m_171599_("front_paw_r_rot1",
                CubeListBuilder.m_171558_()
                .m_171514_(197, 186)
                .m_171481_(-1.961f, -1.219f, -2.173f, 3.922f, 2.438f, 4.346f),
                PartPose.m_171423_(0.0f, -1.219f, 0.954f, 0.10472f, 0.0f, 0.0f));
        part.m_171599_("front_paw_r_rot5",
                CubeListBuilder.m_171558_()
                .m_171514_(254, 194)
                .m_171481_(-0.13567f, -0.24535f, -0.31751f, 0.27133f, 0.4907f, 0.63502f),
                PartPose.m_171423_(0.0f, 1.23705f, -4.12352f, -0.15708f, 0.0f, 0.0f));
        return part;
    }

    /**
     * Right hind leg pivot at (-5.3, 0, 7.42) under the body. Its box and pitch match the left;
     * only the texture offset differs.
     */
    private static PartDefinition boneHindLegR(PartDefinition parent) {
        PartDefinition part = parent.m_171599_("hind_leg_r",
                CubeListBuilder.m_171558_(),
                PartPose.m_171423_(-5.3f, 0.0f, 7.42f, 0.0f, 0.0f, 0.0f));
        part.m_171599_("hind_leg_r_rot0",
                CubeListBuilder.m_171558_()
                .m_171514_(223, 19)
                .m_171481_(-2.703f, -5.406f, -3.816f, 5.406f, 10.812f, 7.632f),
                PartPose.m_171423_(0.0f, 4.134f, 1.06f, -0.331613f, 0.0f, 0.0f));
        return part;
    }

    /**
     * Right hind shin, identical to the left apart from its texture offset.
     */
    private static PartDefinition boneHindShinR(PartDefinition parent) {
        PartDefinition part = parent.m_171599_("hind_shin_r",
                CubeListBuilder.m_171558_(),
                PartPose.m_171423_(0.0f, 9.54f, 4.24f, 0.0f, 0.0f, 0.0f));
        part.m_171599_("hind_shin_r_rot0",
                CubeListBuilder.m_171558_()
                .m_171514_(127, 155)
                .m_171481_(-1.484f, -4.081f, -1.59f, 2.968f, 8.162f, 3.18f),
                PartPose.m_171423_(0.0f, 3.445f, -1.272f, 0.401426f, 0.0f, 0.0f));
        return part;
    }

    /**
     * Right hind paw, the same geometry as the left hind paw, with no rot5 box, ending at absolute
     * y 24.
     */
    private static PartDefinition boneHindPawR(PartDefinition parent) {
        PartDefinition part = parent.m_171599_("hind_paw_r",
                CubeListBuilder.m_171558_()
                .m_171514_(83, 158)
                .m_171481_(-2.1995f, -1.696f, -3.339f, 4.399f, 4.028f, 6.678f)
                .m_171514_(209, 193)
                .m_171481_(0.7632f, -0.6095f, -3.9485f, 0.9116f, 2.597f, 1.643f)
                .m_171514_(215, 193)
                .m_171481_(-0.4558f, -0.6095f, -3.9485f, 0.9116f, 2.597f, 1.643f)
                .m_171514_(221, 193)
                .m_171481_(-1.6748f, -0.6095f, -3.9485f, 0.9116f, 2.597f, 1.643f),
                PartPose.m_171423_(0.0f, 7.208f, -4.24f, 0.0f, 0.0f, 0.0f));
        part.m_171599_("hind_paw_r_rot1",
                CubeListBuilder.m_171558_()
                .m_171514_(231, 186)
                .m_171481_(-1.961f, -1.219f, -2.173f, 3.922f, 2.438f, 4.346f),
                PartPose.m_171423_(0.0f, -1.219f, 0.954f, 0.10472f, 0.0f, 0.0f));
        return part;
    }

    /**
     * Adds the root segment of chain one at body-relative (2.59209, -2.809, 14.91208), which is
     * absolute (2.59209, 2.111, 19.15208). Its one box is 3.71 wide, like the first box of every
     * chain, and is pitched 0.452962 and yawed 0.731033 radians. The next segment's offset of
     * (4.26348, -3.1081, 4.75421) carries the chain toward positive x.
     */
    private static PartDefinition boneTail011(PartDefinition parent) {
        PartDefinition part = parent.m_171599_("tail_01_1",
                CubeListBuilder.m_171558_(),
                PartPose.m_171423_(2.59209f, -2.809f, 14.91208f, 0.0f, 0.0f, 0.0f));
        part.m_171599_("tail_01_1_rot0",
                CubeListBuilder.m_171558_()
                .m_171514_(165, 131)
                .m_171481_(-1.855f, -1.79792f, -4.03371f, 3.71f, 3.59584f, 8.06742f),
                PartPose.m_171423_(2.15104f, -1.56812f, 2.39863f, 0.452962f, 0.731033f, 0.0f));
        return part;
    }

    /**
     * Second segment of chain one. Its two boxes grow from 4.90 to 5.70 wide and yaw from 0.951144
     * to 1.085135 radians, so along the chain each box turns a little farther than the one before.
     */
    private static PartDefinition boneTail012(PartDefinition parent) {
        PartDefinition part = parent.m_171599_("tail_01_2",
                CubeListBuilder.m_171558_(),
                PartPose.m_171423_(4.26348f, -3.1081f, 4.75421f, 0.0f, 0.0f, 0.0f));
        part.m_171599_("tail_01_2_rot0",
                CubeListBuilder.m_171558_()
                .m_171514_(106, 158)
                .m_171481_(-2.44892f, -2.35606f, -2.75106f, 4.89785f, 4.71212f, 5.50212f),
                PartPose.m_171423_(1.6834f, -0.85134f, 1.20091f, 0.390552f, 0.951144f, 0.0f));
        part.m_171599_("tail_01_2_rot1",
                CubeListBuilder.m_171558_()
                .m_171514_(140, 166)
                .m_171481_(-2.84837f, -2.72627f, -2.69284f, 5.69674f, 5.45254f, 5.38567f),
                PartPose.m_171423_(5.2646f, -2.46656f, 3.41076f, 0.340284f, 1.085135f, 0.0f));
        return part;
    }

    /**
     * Third and thickest segment of chain one. Its four boxes are 7.40, 8.64, 9.54 and 9.37 wide
     * and laid out along x from 2.26 to 16.18. The 9.54 by 8.692 box at rot2 appears in the third
     * segment of all seven chains.
     */
    private static PartDefinition boneTail013(PartDefinition parent) {
        PartDefinition part = parent.m_171599_("tail_01_3",
                CubeListBuilder.m_171558_(),
                PartPose.m_171423_(7.03276f, -3.17444f, 4.34404f, 0.0f, 0.0f, 0.0f));
        part.m_171599_("tail_01_3_rot0",
                CubeListBuilder.m_171558_()
                .m_171514_(87, 107)
                .m_171481_(-3.69859f, -3.46108f, -3.07714f, 7.39718f, 6.92217f, 6.15427f),
                PartPose.m_171423_(2.25858f, -0.68157f, 0.84301f, 0.275525f, 1.213563f, 0.0f));
        part.m_171599_("tail_01_3_rot1",
                CubeListBuilder.m_171558_()
                .m_171514_(156, 102)
                .m_171481_(-4.31762f, -3.97805f, -3.03552f, 8.63524f, 7.95609f, 6.07104f),
                PartPose.m_171423_(6.74665f, -1.81807f, 2.27536f, 0.196703f, 1.310087f, 0.0f));
        part.m_171599_("tail_01_3_rot2",
                CubeListBuilder.m_171558_()
                .m_171514_(32, 86)
                .m_171481_(-4.77f, -4.346f, -2.97095f, 9.54f, 8.692f, 5.94189f),
                PartPose.m_171423_(11.39421f, -2.57052f, 3.40627f, 0.114189f, 1.354419f, 0.0f));
        part.m_171599_("tail_01_3_rot3",
                CubeListBuilder.m_171558_()
                .m_171514_(160, 87)
                .m_171481_(-4.68498f, -4.2833f, -2.98612f, 9.36996f, 8.56661f, 5.97224f),
                PartPose.m_171423_(16.18259f, -2.93984f, 4.49362f, 0.03619f, 1.340667f, 0.0f));
        return part;
    }

    /**
     * Fourth segment, offset 18.55442 on x from the third, which puts it past the last
     * third-segment box at x 16.18259. Its four boxes shrink from 8.67 to 2.81 wide as the chain
     * tapers.
     */
    private static PartDefinition boneTail014(PartDefinition parent) {
        PartDefinition part = parent.m_171599_("tail_01_4",
                CubeListBuilder.m_171558_(),
                PartPose.m_171423_(18.55442f, -3.02804f, 5.04929f, 0.0f, 0.0f, 0.0f));
        part.m_171599_("tail_01_4_rot0",
                CubeListBuilder.m_171558_()
                .m_171514_(115, 107)
                .m_171481_(-4.33564f, -4.01798f, -2.54824f, 8.67128f, 8.03595f, 5.09649f),
                PartPose.m_171423_(1.91949f, 0.046f, 0.55905f, -0.023003f, 1.287385f, 0.0f));
        part.m_171599_("tail_01_4_rot1",
                CubeListBuilder.m_171558_()
                .m_171514_(82, 134)
                .m_171481_(-3.41169f, -3.12424f, -2.57426f, 6.82338f, 6.24849f, 5.14851f),
                PartPose.m_171423_(5.89747f, 0.21744f, 1.85726f, -0.058632f, 1.223655f, 0.0f));
        part.m_171599_("tail_01_4_rot2",
                CubeListBuilder.m_171558_()
                .m_171514_(163, 166)
                .m_171481_(-2.45956f, -2.22431f, -3.07156f, 4.91911f, 4.44862f, 6.14312f),
                PartPose.m_171423_(10.25004f, 0.54897f, 3.70217f, -0.079087f, 1.126264f, 0.0f));
        part.m_171599_("tail_01_4_rot3",
                CubeListBuilder.m_171558_()
                .m_171514_(45, 189)
                .m_171481_(-1.4032f, -1.2078f, -1.57351f, 2.80641f, 2.41561f, 3.14701f),
                PartPose.m_171423_(13.71507f, 0.86635f, 5.47883f, -0.085669f, 1.037477f, 0.0f));
        return part;
    }

    /**
     * Tip segment of chain one. Adding the x offsets from the body pivot, 2.59209 + 4.26348 +
     * 7.03276 + 18.55442 + 15.04008, puts its pivot 47.48283 out on x. Its five boxes shrink in
     * steps to 0.1696 by 0.13568. Every chain's tip ends on a box of that width and height, with
     * boxes of 0.67139 by 0.54575 and 0.30858 by 0.2475 just before it.
     */
    private static PartDefinition boneTail015(PartDefinition parent) {
        PartDefinition part = parent.m_171599_("tail_01_5",
                CubeListBuilder.m_171558_(),
                PartPose.m_171423_(15.04008f, 0.9985f, 6.26109f, 0.0f, 0.0f, 0.0f));
        part.m_171599_("tail_01_5_rot0",
                CubeListBuilder.m_171558_()
                .m_171514_(135, 194)
                .m_171481_(-1.12545f, -0.96198f, -0.09342f, 2.2509f, 1.92397f, 0.18685f),
                PartPose.m_171423_(0.06964f, 0.00696f, 0.04538f, -0.083631f, 0.99326f, 0.0f));
        part.m_171599_("tail_01_5_rot1",
                CubeListBuilder.m_171558_()
                .m_171514_(236, 193)
                .m_171481_(-0.68279f, -0.57388f, -0.94462f, 1.36558f, 1.14775f, 1.88925f),
                PartPose.m_171423_(0.8555f, 0.08596f, 0.6564f, -0.078759f, 0.902332f, 0.0f));
        part.m_171599_("tail_01_5_rot2",
                CubeListBuilder.m_171558_()
                .m_171514_(69, 195)
                .m_171481_(-0.3357f, -0.27288f, -0.55487f, 0.67139f, 0.54575f, 1.10975f),
                PartPose.m_171423_(1.96415f, 0.19712f, 1.56967f, -0.074507f, 0.845854f, 0.0f));
        part.m_171599_("tail_01_5_rot3",
                CubeListBuilder.m_171558_()
                .m_171514_(27, 197)
                .m_171481_(-0.15429f, -0.12375f, -0.33836f, 0.30858f, 0.2475f, 0.67673f),
                PartPose.m_171423_(2.59026f, 0.2592f, 2.11851f, -0.07426f, 0.85993f, 0.0f));
        part.m_171599_("tail_01_5_rot4",
                CubeListBuilder.m_171558_()
                .m_171514_(247, 193)
                .m_171481_(-0.0848f, -0.06784f, -0.1037f, 0.1696f, 0.13568f, 0.2074f),
                PartPose.m_171423_(2.89501f, 0.28905f, 2.37866f, -0.074681f, 0.87845f, 0.0f));
        return part;
    }

    /**
     * Root of chain two at (2.08823, -2.809, 14.74672). Its two boxes stay nearly level, pitched
     * 0.007034 and 0.069625, and are yawed about 0.70 radians.
     */
    private static PartDefinition boneTail021(PartDefinition parent) {
        PartDefinition part = parent.m_171599_("tail_02_1",
                CubeListBuilder.m_171558_(),
                PartPose.m_171423_(2.08823f, -2.809f, 14.74672f, 0.0f, 0.0f, 0.0f));
        part.m_171599_("tail_02_1_rot0",
                CubeListBuilder.m_171558_()
                .m_171514_(0, 178)
                .m_171481_(-1.855f, -1.80052f, -2.5782f, 3.71f, 3.60104f, 5.15641f),
                PartPose.m_171423_(1.38265f, -0.01497f, 1.61715f, 0.007034f, 0.707385f, 0.0f));
        part.m_171599_("tail_02_1_rot1",
                CubeListBuilder.m_171558_()
                .m_171514_(225, 177)
                .m_171481_(-1.9219f, -1.85665f, -2.61286f, 3.8438f, 3.71331f, 5.22572f),
                PartPose.m_171423_(4.15218f, -0.18037f, 4.8865f, 0.069625f, 0.698319f, 0.0f));
        return part;
    }

    /**
     * Second segment of chain two. Its second box is pitched 0.407159, which starts the climb that
     * the third and fourth segments continue with large negative y offsets.
     */
    private static PartDefinition boneTail022(PartDefinition parent) {
        PartDefinition part = parent.m_171599_("tail_02_2",
                CubeListBuilder.m_171558_(),
                PartPose.m_171423_(5.53906f, -0.3308f, 6.53869f, 0.0f, 0.0f, 0.0f));
        part.m_171599_("tail_02_2_rot0",
                CubeListBuilder.m_171558_()
                .m_171514_(106, 134)
                .m_171481_(-2.62395f, -2.52205f, -3.30238f, 5.24791f, 5.04409f, 6.60476f),
                PartPose.m_171423_(1.85278f, -0.57912f, 2.08926f, 0.20449f, 0.725481f, 0.0f));
        part.m_171599_("tail_02_2_rot1",
                CubeListBuilder.m_171558_()
                .m_171514_(199, 117)
                .m_171481_(-3.10969f, -2.95599f, -3.40847f, 6.21938f, 5.91197f, 6.81693f),
                PartPose.m_171423_(5.32295f, -2.2645f, 6.09791f, 0.407159f, 0.701243f, 0.0f));
        return part;
    }

    /**
     * Third segment of chain two. Its boxes rise steeply, from part y -1.81 to -14.20, while
     * moving outward on x and toward positive z. The fourth segment attaches at (13.11604,
     * -15.86583, 12.8462), just beyond the last box at (11.38902, -14.19949, 11.67766).
     */
    private static PartDefinition boneTail023(PartDefinition parent) {
        PartDefinition part = parent.m_171599_("tail_02_3",
                CubeListBuilder.m_171558_(),
                PartPose.m_171423_(6.96339f, -3.36104f, 8.0406f, 0.0f, 0.0f, 0.0f));
        part.m_171599_("tail_02_3_rot0",
                CubeListBuilder.m_171558_()
                .m_171514_(191, 87)
                .m_171481_(-3.86453f, -3.60027f, -3.78512f, 7.72905f, 7.20053f, 7.57023f),
                PartPose.m_171423_(1.63338f, -1.81209f, 1.98588f, 0.613897f, 0.68831f, 0.0f));
        part.m_171599_("tail_02_3_rot1",
                CubeListBuilder.m_171558_()
                .m_171514_(0, 37)
                .m_171481_(-4.68452f, -4.27718f, -3.77794f, 9.36903f, 8.55436f, 7.55588f),
                PartPose.m_171423_(4.76257f, -5.77785f, 5.68211f, 0.758447f, 0.718537f, 0.0f));
        part.m_171599_("tail_02_3_rot2",
                CubeListBuilder.m_171558_()
                .m_171514_(76, 25)
                .m_171481_(-4.77f, -4.346f, -3.7501f, 9.54f, 8.692f, 7.50019f),
                PartPose.m_171423_(7.95017f, -10.26134f, 8.97179f, 0.789679f, 0.822792f, 0.0f));
        part.m_171599_("tail_02_3_rot3",
                CubeListBuilder.m_171558_()
                .m_171514_(102, 45)
                .m_171481_(-4.47997f, -4.12991f, -3.81026f, 8.95994f, 8.25983f, 7.62052f),
                PartPose.m_171423_(11.38902f, -14.19949f, 11.67766f, 0.674209f, 0.975929f, 0.0f));
        return part;
    }

    /**
     * Fourth segment of chain two, with four boxes tapering from 7.33 to 1.87 wide. Yaw stays
     * between 1.11 and 1.16 radians while pitch falls from 0.386521 to slightly negative, so the
     * chain levels toward its tip.
     */
    private static PartDefinition boneTail024(PartDefinition parent) {
        PartDefinition part = parent.m_171599_("tail_02_4",
                CubeListBuilder.m_171558_(),
                PartPose.m_171423_(13.11604f, -15.86583f, 12.8462f, 0.0f, 0.0f, 0.0f));
        part.m_171599_("tail_02_4_rot0",
                CubeListBuilder.m_171558_()
                .m_171514_(169, 71)
                .m_171481_(-3.66734f, -3.37179f, -4.25043f, 7.33469f, 6.74358f, 8.50087f),
                PartPose.m_171423_(2.57986f, -1.17215f, 1.28016f, 0.386521f, 1.110184f, 0.0f));
        part.m_171599_("tail_02_4_rot1",
                CubeListBuilder.m_171558_()
                .m_171514_(44, 135)
                .m_171481_(-2.45956f, -2.22431f, -3.45057f, 4.91911f, 4.44862f, 6.90114f),
                PartPose.m_171423_(7.86214f, -2.72807f, 3.75356f, 0.096402f, 1.160359f, 0.0f));
        part.m_171599_("tail_02_4_rot2",
                CubeListBuilder.m_171558_()
                .m_171514_(115, 187)
                .m_171481_(-1.37634f, -1.18393f, -1.88243f, 2.75269f, 2.36785f, 3.76486f),
                PartPose.m_171423_(12.03362f, -2.95516f, 5.56828f, -0.039434f, 1.160659f, 0.0f));
        part.m_171599_("tail_02_4_rot3",
                CubeListBuilder.m_171558_()
                .m_171514_(25, 194)
                .m_171481_(-0.93509f, -0.79417f, -0.47174f, 1.87018f, 1.58836f, 0.94349f),
                PartPose.m_171423_(14.13397f, -2.8483f, 6.48853f, -0.076453f, 1.146041f, 0.0f));
        return part;
    }

    /**
     * Tip of chain two. Its four boxes go from 1.06 wide down to the shared 0.1696 by 0.13568 end
     * box, all within about 3.1 of the pivot.
     */
    private static PartDefinition boneTail025(PartDefinition parent) {
        PartDefinition part = parent.m_171599_("tail_02_5",
                CubeListBuilder.m_171558_(),
                PartPose.m_171423_(14.53606f, -2.81449f, 6.67039f, 0.0f, 0.0f, 0.0f));
        part.m_171599_("tail_02_5_rot0",
                CubeListBuilder.m_171558_()
                .m_171514_(31, 195)
                .m_171481_(-0.53027f, -0.44177f, -0.65664f, 1.06054f, 0.88355f, 1.31328f),
                PartPose.m_171423_(0.56579f, 0.06695f, 0.26294f, -0.106905f, 1.13576f, 0.0f));
        part.m_171599_("tail_02_5_rot1",
                CubeListBuilder.m_171558_()
                .m_171514_(73, 195)
                .m_171481_(-0.33569f, -0.27287f, -0.65298f, 0.67139f, 0.54575f, 1.30596f),
                PartPose.m_171423_(1.68943f, 0.21725f, 0.79239f, -0.134002f, 1.125114f, 0.0f));
        part.m_171599_("tail_02_5_rot2",
                CubeListBuilder.m_171558_()
                .m_171514_(140, 194)
                .m_171481_(-0.15429f, -0.12375f, -0.39863f, 0.30858f, 0.2475f, 0.79726f),
                PartPose.m_171423_(2.57651f, 0.35006f, 1.21914f, -0.134276f, 1.117829f, 0.0f));
        part.m_171599_("tail_02_5_rot3",
                CubeListBuilder.m_171558_()
                .m_171514_(247, 194)
                .m_171481_(-0.0848f, -0.06784f, -0.12419f, 0.1696f, 0.13568f, 0.24838f),
                PartPose.m_171423_(3.00447f, 0.41365f, 1.42783f, -0.127778f, 1.11463f, 0.0f));
        return part;
    }

    /**
     * Root of chain three at (1.16168, -2.809, 14.58136). Its boxes pitch about 0.53 radians but
     * yaw only about 0.19 to 0.25, so this chain leaves the body more upward than sideways.
     */
    private static PartDefinition boneTail031(PartDefinition parent) {
        PartDefinition part = parent.m_171599_("tail_03_1",
                CubeListBuilder.m_171558_(),
                PartPose.m_171423_(1.16168f, -2.809f, 14.58136f, 0.0f, 0.0f, 0.0f));
        part.m_171599_("tail_03_1_rot0",
                CubeListBuilder.m_171558_()
                .m_171514_(39, 159)
                .m_171481_(-1.855f, -1.80031f, -3.20282f, 3.71f, 3.60061f, 6.40564f),
                PartPose.m_171423_(0.45449f, -1.3882f, 2.33272f, 0.528658f, 0.192421f, 0.0f));
        part.m_171599_("tail_03_1_rot1",
                CubeListBuilder.m_171558_()
                .m_171514_(60, 169)
                .m_171481_(-1.97404f, -1.90584f, -3.16099f, 3.94809f, 3.81168f, 6.32198f),
                PartPose.m_171423_(1.48546f, -4.17036f, 6.9174f, 0.540171f, 0.25061f, 0.0f));
        return part;
    }

    /**
     * Second segment of chain three, attached 5.56 up and 9.17 along z from the root. Pitch keeps
     * rising, reaching 0.639981 on the second box.
     */
    private static PartDefinition boneTail032(PartDefinition parent) {
        PartDefinition part = parent.m_171599_("tail_03_2",
                CubeListBuilder.m_171558_(),
                PartPose.m_171423_(2.06195f, -5.56432f, 9.16936f, 0.0f, 0.0f, 0.0f));
        part.m_171599_("tail_03_2_rot0",
                CubeListBuilder.m_171558_()
                .m_171514_(114, 121)
                .m_171481_(-2.68383f, -2.57882f, -3.72742f, 5.36767f, 5.15765f, 7.45485f),
                PartPose.m_171423_(0.90595f, -1.82118f, 2.56919f, 0.589276f, 0.339009f, 0.0f));
        part.m_171599_("tail_03_2_rot1",
                CubeListBuilder.m_171558_()
                .m_171514_(0, 116)
                .m_171481_(-3.27559f, -3.10004f, -3.60407f, 6.55118f, 6.20008f, 7.20813f),
                PartPose.m_171423_(2.80043f, -5.5256f, 7.46674f, 0.639981f, 0.401496f, 0.0f));
        return part;
    }

    /**
     * Third segment of chain three, holding the common 9.54 by 8.692 box at rot2. Pitch passes 1
     * radian at rot3, which is 1.016191, as the chain climbs to part y -15.30.
     */
    private static PartDefinition boneTail033(PartDefinition parent) {
        PartDefinition part = parent.m_171599_("tail_03_3",
                CubeListBuilder.m_171558_(),
                PartPose.m_171423_(3.78847f, -7.40795f, 9.79397f, 0.0f, 0.0f, 0.0f));
        part.m_171599_("tail_03_3_rot0",
                CubeListBuilder.m_171558_()
                .m_171514_(222, 87)
                .m_171481_(-3.89507f, -3.62599f, -3.64668f, 7.79013f, 7.25197f, 7.29336f),
                PartPose.m_171423_(1.04275f, -2.09011f, 2.17947f, 0.713189f, 0.446252f, 0.0f));
        part.m_171599_("tail_03_3_rot1",
                CubeListBuilder.m_171558_()
                .m_171514_(0, 54)
                .m_171481_(-4.76593f, -4.34274f, -3.54766f, 9.53188f, 8.68548f, 7.09533f),
                PartPose.m_171423_(3.00918f, -6.31263f, 6.16677f, 0.807536f, 0.471641f, 0.0f));
        part.m_171599_("tail_03_3_rot2",
                CubeListBuilder.m_171558_()
                .m_171514_(196, 55)
                .m_171481_(-4.77f, -4.346f, -3.42765f, 9.54f, 8.692f, 6.8553f),
                PartPose.m_171423_(4.7618f, -10.71319f, 9.52821f, 0.913989f, 0.491194f, 0.0f));
        part.m_171599_("tail_03_3_rot3",
                CubeListBuilder.m_171558_()
                .m_171514_(63, 92)
                .m_171481_(-4.40311f, -4.07161f, -3.31369f, 8.80622f, 8.14322f, 6.62738f),
                PartPose.m_171423_(6.31493f, -15.30377f, 12.3096f, 1.016191f, 0.531104f, 0.0f));
        return part;
    }

    /**
     * Fourth segment of chain three, attached at y -17.64607 relative to the third. Its boxes keep
     * pitch near 1.1 radians while yaw grows from 0.654631 to 1.040375.
     */
    private static PartDefinition boneTail034(PartDefinition parent) {
        PartDefinition part = parent.m_171599_("tail_03_4",
                CubeListBuilder.m_171558_(),
                PartPose.m_171423_(7.04982f, -17.64607f, 13.56069f, 0.0f, 0.0f, 0.0f));
        part.m_171599_("tail_03_4_rot0",
                CubeListBuilder.m_171558_()
                .m_171514_(28, 116)
                .m_171481_(-3.55413f, -3.26234f, -3.29792f, 7.10825f, 6.52469f, 6.59585f),
                PartPose.m_171423_(0.76011f, -2.43855f, 0.99031f, 1.097641f, 0.654631f, 0.0f));
        part.m_171599_("tail_03_4_rot1",
                CubeListBuilder.m_171558_()
                .m_171514_(209, 166)
                .m_171481_(-2.45955f, -2.22431f, -2.99773f, 4.91911f, 4.44862f, 5.99545f),
                PartPose.m_171423_(2.36569f, -7.27478f, 2.74468f, 1.128074f, 0.844075f, 0.0f));
        part.m_171599_("tail_03_4_rot2",
                CubeListBuilder.m_171558_()
                .m_171514_(57, 189)
                .m_171481_(-1.37634f, -1.18392f, -1.56379f, 2.75269f, 2.36785f, 3.12758f),
                PartPose.m_171423_(3.66331f, -10.74994f, 3.78195f, 1.115633f, 0.996058f, 0.0f));
        part.m_171599_("tail_03_4_rot3",
                CubeListBuilder.m_171558_()
                .m_171514_(95, 194)
                .m_171481_(-0.88023f, -0.74607f, -0.49471f, 1.76047f, 1.49214f, 0.98942f),
                PartPose.m_171423_(4.41215f, -12.54299f, 4.25578f, 1.098795f, 1.040375f, 0.0f));
        return part;
    }

    /**
     * Tip of chain three. Its boxes keep the fourth segment's orientation, with pitch about 1.06
     * to 1.09 and yaw about 1.05 to 1.08, and shrink to the shared end box.
     */
    private static PartDefinition boneTail035(PartDefinition parent) {
        PartDefinition part = parent.m_171599_("tail_03_5",
                CubeListBuilder.m_171558_(),
                PartPose.m_171423_(4.59474f, -12.95765f, 4.36287f, 0.0f, 0.0f, 0.0f));
        part.m_171599_("tail_03_5_rot0",
                CubeListBuilder.m_171558_()
                .m_171514_(77, 195)
                .m_171481_(-0.49526f, -0.41145f, -0.41743f, 0.99052f, 0.82292f, 0.83486f),
                PartPose.m_171423_(0.15641f, -0.34385f, 0.08979f, 1.087737f, 1.049654f, 0.0f));
        part.m_171599_("tail_03_5_rot1",
                CubeListBuilder.m_171558_()
                .m_171514_(81, 195)
                .m_171481_(-0.33569f, -0.27288f, -0.51328f, 0.67139f, 0.54575f, 1.02657f),
                PartPose.m_171423_(0.51347f, -1.11375f, 0.29184f, 1.075941f, 1.060706f, 0.0f));
        part.m_171599_("tail_03_5_rot2",
                CubeListBuilder.m_171558_()
                .m_171514_(29, 197)
                .m_171481_(-0.15429f, -0.12375f, -0.31455f, 0.30858f, 0.2475f, 0.62909f),
                PartPose.m_171423_(0.83525f, -1.78981f, 0.46949f, 1.067494f, 1.075792f, 0.0f));
        part.m_171599_("tail_03_5_rot3",
                CubeListBuilder.m_171558_()
                .m_171514_(247, 195)
                .m_171481_(-0.0848f, -0.06784f, -0.09604f, 0.1696f, 0.13568f, 0.19209f),
                PartPose.m_171423_(0.99318f, -2.11479f, 0.55431f, 1.064115f, 1.084889f, 0.0f));
        return part;
    }

    /**
     * Root of the midline chain at (0, -2.809, 14.416). Its first box yaws slightly negative at
     * -0.275353, but the later segments drift toward positive x, as the third segment's offset x
     * of 0.0691 and the fourth's 4.52797 show.
     */
    private static PartDefinition boneTail041(PartDefinition parent) {
        PartDefinition part = parent.m_171599_("tail_04_1",
                CubeListBuilder.m_171558_(),
                PartPose.m_171423_(0.0f, -2.809f, 14.416f, 0.0f, 0.0f, 0.0f));
        part.m_171599_("tail_04_1_rot0",
                CubeListBuilder.m_171558_()
                .m_171514_(18, 178)
                .m_171481_(-1.855f, -1.80039f, -2.61257f, 3.71f, 3.60078f, 5.22514f),
                PartPose.m_171423_(-0.50191f, -1.12548f, 1.7765f, 0.5475f, -0.275353f, 0.0f));
        part.m_171599_("tail_04_1_rot1",
                CubeListBuilder.m_171558_()
                .m_171514_(142, 177)
                .m_171481_(-1.95238f, -1.88537f, -2.6197f, 3.90476f, 3.77075f, 5.2394f),
                PartPose.m_171423_(-1.36917f, -3.41442f, 5.34696f, 0.566114f, -0.200904f, 0.0f));
        return part;
    }

    /**
     * Second segment of chain four. Its yaw crosses zero, from -0.075989 on rot0 to 0.101426 on
     * rot1.
     */
    private static PartDefinition boneTail042(PartDefinition parent) {
        PartDefinition part = parent.m_171599_("tail_04_2",
                CubeListBuilder.m_171558_(),
                PartPose.m_171423_(-1.73451f, -4.57788f, 7.14092f, 0.0f, 0.0f, 0.0f));
        part.m_171599_("tail_04_2_rot0",
                CubeListBuilder.m_171558_()
                .m_171514_(0, 143)
                .m_171481_(-2.66308f, -2.55915f, -3.14632f, 5.32617f, 5.1183f, 6.29265f),
                PartPose.m_171423_(-0.16268f, -1.63578f, 2.13664f, 0.652008f, -0.075989f, 0.0f));
        part.m_171599_("tail_04_2_rot1",
                CubeListBuilder.m_171558_()
                .m_171514_(56, 122)
                .m_171481_(-3.19804f, -3.03287f, -3.21299f, 6.39608f, 6.06575f, 6.42599f),
                PartPose.m_171423_(-0.11979f, -4.98082f, 6.13475f, 0.736372f, 0.101426f, 0.0f));
        return part;
    }

    /**
     * Third segment of chain four, with the shared 9.54 by 8.692 box. Its last box, at part y
     * -15.77009, sits higher than the last box of any other third segment.
     */
    private static PartDefinition boneTail043(PartDefinition parent) {
        PartDefinition part = parent.m_171599_("tail_04_3",
                CubeListBuilder.m_171558_(),
                PartPose.m_171423_(0.0691f, -6.67187f, 7.99073f, 0.0f, 0.0f, 0.0f));
        part.m_171599_("tail_04_3_rot0",
                CubeListBuilder.m_171558_()
                .m_171514_(186, 102)
                .m_171481_(-3.87039f, -3.60517f, -3.44206f, 7.74077f, 7.21034f, 6.88412f),
                PartPose.m_171423_(0.53392f, -2.04618f, 1.75331f, 0.840352f, 0.295597f, 0.0f));
        part.m_171599_("tail_04_3_rot1",
                CubeListBuilder.m_171558_()
                .m_171514_(68, 59)
                .m_171481_(-4.73003f, -4.31386f, -3.4269f, 9.46006f, 8.62772f, 6.8538f),
                PartPose.m_171423_(1.73326f, -6.2057f, 4.83067f, 0.9561f, 0.46011f, 0.0f));
        part.m_171599_("tail_04_3_rot2",
                CubeListBuilder.m_171558_()
                .m_171514_(136, 60)
                .m_171481_(-4.77f, -4.346f, -3.37253f, 9.54f, 8.692f, 6.74507f),
                PartPose.m_171423_(3.07098f, -10.8197f, 7.33234f, 1.083716f, 0.529932f, 0.0f));
        part.m_171599_("tail_04_3_rot3",
                CubeListBuilder.m_171558_()
                .m_171514_(92, 77)
                .m_171481_(-4.45747f, -4.11289f, -3.38506f, 8.91494f, 8.22579f, 6.77012f),
                PartPose.m_171423_(4.12025f, -15.77009f, 9.33057f, 1.201031f, 0.423691f, 0.0f));
        return part;
    }

    /**
     * Fourth segment of chain four, attached at (4.52797, -18.32873, 10.23459). Across its four
     * boxes, pitch runs from 1.257969 down to 1.08798 and yaw swings from 0.091105 to -0.193799.
     */
    private static PartDefinition boneTail044(PartDefinition parent) {
        PartDefinition part = parent.m_171599_("tail_04_4",
                CubeListBuilder.m_171558_(),
                PartPose.m_171423_(4.52797f, -18.32873f, 10.23459f, 0.0f, 0.0f, 0.0f));
        part.m_171599_("tail_04_4_rot0",
                CubeListBuilder.m_171558_()
                .m_171514_(94, 92)
                .m_171481_(-3.64097f, -3.3463f, -3.89459f, 7.28193f, 6.6926f, 7.78918f),
                PartPose.m_171423_(0.0911f, -3.09574f, 0.99716f, 1.257969f, 0.091105f, 0.0f));
        part.m_171599_("tail_04_4_rot1",
                CubeListBuilder.m_171558_()
                .m_171514_(130, 143)
                .m_171481_(-2.45956f, -2.22431f, -3.31835f, 4.91911f, 4.44862f, 6.63669f),
                PartPose.m_171423_(0.01108f, -9.05302f, 3.05726f, 1.207186f, -0.173878f, 0.0f));
        part.m_171599_("tail_04_4_rot2",
                CubeListBuilder.m_171558_()
                .m_171514_(157, 187)
                .m_171481_(-1.37635f, -1.18392f, -1.78764f, 2.75269f, 2.36785f, 3.57528f),
                PartPose.m_171423_(-0.30103f, -13.11094f, 4.69001f, 1.134295f, -0.212679f, 0.0f));
        part.m_171599_("tail_04_4_rot3",
                CubeListBuilder.m_171558_()
                .m_171514_(101, 194)
                .m_171481_(-0.96759f, -0.82274f, -0.36715f, 1.93519f, 1.64549f, 0.73431f),
                PartPose.m_171423_(-0.48818f, -15.00391f, 5.57068f, 1.08798f, -0.193799f, 0.0f));
        return part;
    }

    /**
     * Tip of chain four. Its boxes keep a pitch near 1 radian and a small negative yaw and end on
     * the shared 0.1696 by 0.13568 box.
     */
    private static PartDefinition boneTail045(PartDefinition parent) {
        PartDefinition part = parent.m_171599_("tail_04_5",
                CubeListBuilder.m_171558_(),
                PartPose.m_171423_(-0.5184f, -15.30328f, 5.72467f, 0.0f, 0.0f, 0.0f));
        part.m_171599_("tail_04_5_rot0",
                CubeListBuilder.m_171558_()
                .m_171514_(36, 195)
                .m_171481_(-0.5546f, -0.46283f, -0.68245f, 1.10921f, 0.92565f, 1.36491f),
                PartPose.m_171423_(-0.05618f, -0.56068f, 0.33058f, 1.031811f, -0.168319f, 0.0f));
        part.m_171599_("tail_04_5_rot1",
                CubeListBuilder.m_171558_()
                .m_171514_(85, 195)
                .m_171481_(-0.33569f, -0.27288f, -0.59415f, 0.67139f, 0.54575f, 1.18829f),
                PartPose.m_171423_(-0.15765f, -1.59462f, 0.96645f, 0.992917f, -0.147304f, 0.0f));
        part.m_171599_("tail_04_5_rot2",
                CubeListBuilder.m_171558_()
                .m_171514_(24, 197)
                .m_171481_(-0.1543f, -0.12375f, -0.36333f, 0.30858f, 0.2475f, 0.72665f),
                PartPose.m_171423_(-0.22807f, -2.34733f, 1.45325f, 0.99042f, -0.137569f, 0.0f));
        part.m_171599_("tail_04_5_rot3",
                CubeListBuilder.m_171558_()
                .m_171514_(247, 196)
                .m_171481_(-0.0848f, -0.06784f, -0.1126f, 0.1696f, 0.13568f, 0.22521f),
                PartPose.m_171423_(-0.2605f, -2.71124f, 1.68882f, 0.997238f, -0.134224f, 0.0f));
        return part;
    }

    /**
     * Root of chain five at (-1.16168, -2.809, 14.58136), the mirror position of chain three's
     * root. After the root the two chains are shaped independently: chain five's second segment
     * offset is (-2.27167, -5.51749, 3.66496), against chain three's (2.06195, -5.56432, 9.16936).
     */
    private static PartDefinition boneTail051(PartDefinition parent) {
        PartDefinition part = parent.m_171599_("tail_05_1",
                CubeListBuilder.m_171558_(),
                PartPose.m_171423_(-1.16168f, -2.809f, 14.58136f, 0.0f, 0.0f, 0.0f));
        part.m_171599_("tail_05_1_rot0",
                CubeListBuilder.m_171558_()
                .m_171514_(54, 180)
                .m_171481_(-1.855f, -1.80048f, -2.20596f, 3.71f, 3.60096f, 4.41192f),
                PartPose.m_171423_(-0.55779f, -1.35992f, 0.95976f, 0.886209f, -0.526462f, 0.0f));
        part.m_171599_("tail_05_1_rot1",
                CubeListBuilder.m_171558_()
                .m_171514_(71, 180)
                .m_171481_(-1.93092f, -1.86513f, -2.19764f, 3.86182f, 3.73027f, 4.39528f),
                PartPose.m_171423_(-1.69362f, -4.11867f, 2.79224f, 0.928357f, -0.585008f, 0.0f));
        return part;
    }

    /**
     * Second segment of chain five. Its yaw grows more negative from box to box, from -0.749143 to
     * -0.87249, so the chain turns toward negative x.
     */
    private static PartDefinition boneTail052(PartDefinition parent) {
        PartDefinition part = parent.m_171599_("tail_05_2",
                CubeListBuilder.m_171558_(),
                PartPose.m_171423_(-2.27167f, -5.51749f, 3.66496f, 0.0f, 0.0f, 0.0f));
        part.m_171599_("tail_05_2_rot0",
                CubeListBuilder.m_171558_()
                .m_171514_(231, 166)
                .m_171481_(-2.6333f, -2.53091f, -2.65177f, 5.26659f, 5.06181f, 5.30354f),
                PartPose.m_171423_(-0.78642f, -1.87405f, 0.84562f, 1.018553f, -0.749143f, 0.0f));
        part.m_171599_("tail_05_2_rot1",
                CubeListBuilder.m_171558_()
                .m_171514_(154, 143)
                .m_171481_(-3.11565f, -2.96119f, -2.65566f, 6.2313f, 5.92237f, 5.31133f),
                PartPose.m_171423_(-2.37256f, -5.69042f, 2.36251f, 1.077558f, -0.87249f, 0.0f));
        return part;
    }

    /**
     * Third segment of chain five, with the shared 9.54 by 8.692 box at rot2. Pitch stays near 1.1
     * radians while the boxes climb to part y -15.51.
     */
    private static PartDefinition boneTail053(PartDefinition parent) {
        PartDefinition part = parent.m_171599_("tail_05_3",
                CubeListBuilder.m_171558_(),
                PartPose.m_171423_(-3.17227f, -7.63274f, 3.03379f, 0.0f, 0.0f, 0.0f));
        part.m_171599_("tail_05_3_rot0",
                CubeListBuilder.m_171558_()
                .m_171514_(226, 117)
                .m_171481_(-3.8627f, -3.59874f, -2.84815f, 7.7254f, 7.19748f, 5.69631f),
                PartPose.m_171423_(-0.85737f, -2.15938f, 0.59223f, 1.121197f, -0.966302f, 0.0f));
        part.m_171599_("tail_05_3_rot1",
                CubeListBuilder.m_171558_()
                .m_171514_(125, 92)
                .m_171481_(-4.65625f, -4.25435f, -2.87687f, 9.31249f, 8.50869f, 5.75374f),
                PartPose.m_171423_(-2.54461f, -6.52438f, 1.76224f, 1.140931f, -0.962611f, 0.0f));
        part.m_171599_("tail_05_3_rot2",
                CubeListBuilder.m_171558_()
                .m_171514_(0, 86)
                .m_171481_(-4.77f, -4.346f, -2.99512f, 9.54f, 8.692f, 5.99024f),
                PartPose.m_171423_(-4.18948f, -11.03192f, 3.0556f, 1.130484f, -0.85025f, 0.0f));
        part.m_171599_("tail_05_3_rot3",
                CubeListBuilder.m_171558_()
                .m_171514_(0, 101)
                .m_171481_(-4.5267f, -4.16515f, -3.20407f, 9.0534f, 8.33031f, 6.40815f),
                PartPose.m_171423_(-5.72788f, -15.50845f, 4.68875f, 1.080963f, -0.676629f, 0.0f));
        return part;
    }

    /**
     * Fourth segment of chain five. Pitch drops from 0.975372 to 0.710884 across its four boxes as
     * they taper from 7.48 to 2.11 wide.
     */
    private static PartDefinition boneTail054(PartDefinition parent) {
        PartDefinition part = parent.m_171599_("tail_05_4",
                CubeListBuilder.m_171558_(),
                PartPose.m_171423_(-6.46642f, -17.72059f, 5.60836f, 0.0f, 0.0f, 0.0f));
        part.m_171599_("tail_05_4_rot0",
                CubeListBuilder.m_171558_()
                .m_171514_(101, 61)
                .m_171481_(-3.73909f, -3.44109f, -4.29891f, 7.47817f, 6.88219f, 8.59782f),
                PartPose.m_171423_(-0.97167f, -2.98194f, 1.77104f, 0.975372f, -0.501803f, 0.0f));
        part.m_171599_("tail_05_4_rot1",
                CubeListBuilder.m_171558_()
                .m_171514_(178, 143)
                .m_171481_(-2.45956f, -2.22431f, -3.43668f, 4.91911f, 4.44862f, 6.87335f),
                PartPose.m_171423_(-2.70085f, -8.21045f, 5.36205f, 0.845011f, -0.39045f, 0.0f));
        part.m_171599_("tail_05_4_rot2",
                CubeListBuilder.m_171558_()
                .m_171514_(129, 187)
                .m_171481_(-1.37635f, -1.18392f, -1.89214f, 2.75269f, 2.36785f, 3.78429f),
                PartPose.m_171423_(-3.84036f, -11.5171f, 8.2816f, 0.749512f, -0.340604f, 0.0f));
        part.m_171599_("tail_05_4_rot3",
                CubeListBuilder.m_171558_()
                .m_171514_(41, 195)
                .m_171481_(-1.05451f, -0.89931f, -0.14083f, 2.10901f, 1.79861f, 0.28167f),
                PartPose.m_171423_(-4.32606f, -12.86837f, 9.65741f, 0.710884f, -0.32171f, 0.0f));
        return part;
    }

    /**
     * Tip of chain five, ending on the shared 0.1696 by 0.13568 box at part offset (-0.90793,
     * -2.24703, 3.16417).
     */
    private static PartDefinition boneTail055(PartDefinition parent) {
        PartDefinition part = parent.m_171599_("tail_05_5",
                CubeListBuilder.m_171558_(),
                PartPose.m_171423_(-4.35619f, -12.95042f, 9.74781f, 0.0f, 0.0f, 0.0f));
        part.m_171599_("tail_05_5_rot0",
                CubeListBuilder.m_171558_()
                .m_171514_(0, 194)
                .m_171481_(-0.63451f, -0.53199f, -0.97496f, 1.26901f, 1.06398f, 1.94993f),
                PartPose.m_171423_(-0.21833f, -0.55681f, 0.7327f, 0.629465f, -0.289599f, 0.0f));
        part.m_171599_("tail_05_5_rot1",
                CubeListBuilder.m_171558_()
                .m_171514_(89, 195)
                .m_171481_(-0.33569f, -0.27288f, -0.65447f, 0.67139f, 0.54575f, 1.30893f),
                PartPose.m_171423_(-0.57665f, -1.44958f, 1.97389f, 0.567192f, -0.268652f, 0.0f));
        part.m_171599_("tail_05_5_rot2",
                CubeListBuilder.m_171558_()
                .m_171514_(140, 196)
                .m_171481_(-0.15429f, -0.12375f, -0.39688f, 0.30858f, 0.2475f, 0.79374f),
                PartPose.m_171423_(-0.79973f, -1.98565f, 2.77948f, 0.575423f, -0.272698f, 0.0f));
        part.m_171599_("tail_05_5_rot3",
                CubeListBuilder.m_171558_()
                .m_171514_(48, 197)
                .m_171481_(-0.0848f, -0.06784f, -0.12298f, 0.1696f, 0.13568f, 0.24595f),
                PartPose.m_171423_(-0.90793f, -2.24703f, 3.16417f, 0.591932f, -0.279213f, 0.0f));
        return part;
    }

    /**
     * Root of chain six at (-2.08823, -2.809, 14.74672), the mirror of chain two's root. Like
     * chain one's root, it holds a single box, here pitched 0.662898 and yawed -0.921144.
     */
    private static PartDefinition boneTail061(PartDefinition parent) {
        PartDefinition part = parent.m_171599_("tail_06_1",
                CubeListBuilder.m_171558_(),
                PartPose.m_171423_(-2.08823f, -2.809f, 14.74672f, 0.0f, 0.0f, 0.0f));
        part.m_171599_("tail_06_1_rot0",
                CubeListBuilder.m_171558_()
                .m_171514_(0, 167)
                .m_171481_(-1.855f, -1.79721f, -3.39905f, 3.71f, 3.59441f, 6.79811f),
                PartPose.m_171423_(-1.85066f, -1.81455f, 1.40586f, 0.662898f, -0.921144f, 0.0f));
        return part;
    }

    /**
     * Second segment of chain six. Its two boxes keep the yaw near -0.94 to -0.99 while the pitch
     * eases from 0.576477 to 0.506673.
     */
    private static PartDefinition boneTail062(PartDefinition parent) {
        PartDefinition part = parent.m_171599_("tail_06_2",
                CubeListBuilder.m_171558_(),
                PartPose.m_171423_(-3.70131f, -3.62911f, 2.81173f, 0.0f, 0.0f, 0.0f));
        part.m_171599_("tail_06_2_rot0",
                CubeListBuilder.m_171558_()
                .m_171514_(39, 170)
                .m_171481_(-2.56837f, -2.46934f, -2.51738f, 5.13674f, 4.93868f, 5.03476f),
                PartPose.m_171423_(-1.44904f, -1.1266f, 0.95028f, 0.576477f, -0.990352f, 0.0f));
        part.m_171599_("tail_06_2_rot1",
                CubeListBuilder.m_171558_()
                .m_171514_(68, 146)
                .m_171481_(-2.9966f, -2.85699f, -2.68558f, 5.9932f, 5.71399f, 5.37115f),
                PartPose.m_171423_(-4.47089f, -3.33782f, 3.0605f, 0.506673f, -0.935349f, 0.0f));
        return part;
    }

    /**
     * Third segment of chain six, with the shared 9.54 by 8.692 box at rot2. It stays low compared
     * with the other climbing chains, with its last box at part y -7.41 and far out at x -15.0957.
     */
    private static PartDefinition boneTail063(PartDefinition parent) {
        PartDefinition part = parent.m_171599_("tail_06_3",
                CubeListBuilder.m_171558_(),
                PartPose.m_171423_(-6.03899f, -4.41919f, 4.21696f, 0.0f, 0.0f, 0.0f));
        part.m_171599_("tail_06_3_rot0",
                CubeListBuilder.m_171558_()
                .m_171514_(143, 117)
                .m_171481_(-3.81996f, -3.56303f, -3.14969f, 7.63994f, 7.12606f, 6.29938f),
                PartPose.m_171423_(-1.86868f, -1.14943f, 1.56094f, 0.441059f, -0.874888f, 0.0f));
        part.m_171599_("tail_06_3_rot1",
                CubeListBuilder.m_171558_()
                .m_171514_(201, 71)
                .m_171481_(-4.53391f, -4.15513f, -3.42039f, 9.06782f, 8.31025f, 6.8408f),
                PartPose.m_171423_(-5.84188f, -3.40378f, 4.91351f, 0.380175f, -0.865514f, 0.0f));
        part.m_171599_("tail_06_3_rot2",
                CubeListBuilder.m_171558_()
                .m_171514_(34, 37)
                .m_171481_(-4.77f, -4.346f, -3.67046f, 9.54f, 8.692f, 7.3409f),
                PartPose.m_171423_(-10.22589f, -5.47725f, 8.39317f, 0.33109f, -0.930948f, 0.0f));
        part.m_171599_("tail_06_3_rot3",
                CubeListBuilder.m_171558_()
                .m_171514_(34, 54)
                .m_171481_(-4.59333f, -4.21511f, -3.67747f, 9.18666f, 8.43023f, 7.35494f),
                PartPose.m_171423_(-15.0957f, -7.40837f, 11.66436f, 0.304267f, -1.027114f, 0.0f));
        return part;
    }

    /**
     * Fourth segment of chain six, the only fourth segment with five boxes. The extra rot4 is a
     * thin plate 0.12994 deep, placed just past rot3 with almost the same rotation.
     */
    private static PartDefinition boneTail064(PartDefinition parent) {
        PartDefinition part = parent.m_171599_("tail_06_4",
                CubeListBuilder.m_171558_(),
                PartPose.m_171423_(-17.64598f, -8.34413f, 13.20586f, 0.0f, 0.0f, 0.0f));
        part.m_171599_("tail_06_4_rot0",
                CubeListBuilder.m_171558_()
                .m_171514_(171, 117)
                .m_171481_(-4.25803f, -3.94284f, -2.70787f, 8.51608f, 7.88568f, 5.41574f),
                PartPose.m_171423_(-1.87014f, -0.61956f, 0.87049f, 0.291776f, -1.135153f, 0.0f));
        part.m_171599_("tail_06_4_rot1",
                CubeListBuilder.m_171558_()
                .m_171514_(202, 143)
                .m_171481_(-3.36548f, -3.07919f, -2.58269f, 6.73094f, 6.15837f, 5.16537f),
                PartPose.m_171423_(-5.70868f, -1.85272f, 2.41633f, 0.286507f, -1.243817f, 0.0f));
        part.m_171599_("tail_06_4_rot2",
                CubeListBuilder.m_171558_()
                .m_171514_(186, 166)
                .m_171481_(-2.45955f, -2.22431f, -3.13533f, 4.91911f, 4.44862f, 6.27066f),
                PartPose.m_171423_(-10.16019f, -3.18855f, 3.66266f, 0.276628f, -1.340553f, 0.0f));
        part.m_171599_("tail_06_4_rot3",
                CubeListBuilder.m_171558_()
                .m_171514_(69, 189)
                .m_171481_(-1.37635f, -1.18392f, -1.53516f, 2.75269f, 2.36785f, 3.07031f),
                PartPose.m_171423_(-13.90622f, -4.25483f, 4.48242f, 0.259815f, -1.385888f, 0.0f));
        part.m_171599_("tail_06_4_rot4",
                CubeListBuilder.m_171558_()
                .m_171514_(64, 195)
                .m_171481_(-1.07202f, -0.91477f, -0.06497f, 2.14406f, 1.82954f, 0.12994f),
                PartPose.m_171423_(-15.39203f, -4.65639f, 4.76043f, 0.255593f, -1.384203f, 0.0f));
        return part;
    }

    /**
     * Tip of chain six, with four boxes yawed about -1.28 to -1.33 radians, ending on the shared
     * end box.
     */
    private static PartDefinition boneTail065(PartDefinition parent) {
        PartDefinition part = parent.m_171599_("tail_06_5",
                CubeListBuilder.m_171558_(),
                PartPose.m_171423_(-15.44718f, -4.67106f, 4.77084f, 0.0f, 0.0f, 0.0f));
        part.m_171599_("tail_06_5_rot0",
                CubeListBuilder.m_171558_()
                .m_171514_(107, 194)
                .m_171481_(-0.65374f, -0.54867f, -0.75854f, 1.30749f, 1.09734f, 1.51708f),
                PartPose.m_171423_(-0.69115f, -0.15758f, 0.17172f, 0.217762f, -1.327267f, 0.0f));
        part.m_171599_("tail_06_5_rot1",
                CubeListBuilder.m_171558_()
                .m_171514_(11, 197)
                .m_171481_(-0.33569f, -0.27288f, -0.45795f, 0.67139f, 0.54575f, 0.9159f),
                PartPose.m_171423_(-1.78591f, -0.3959f, 0.46365f, 0.189432f, -1.281333f, 0.0f));
        part.m_171599_("tail_06_5_rot2",
                CubeListBuilder.m_171558_()
                .m_171514_(46, 197)
                .m_171481_(-0.15429f, -0.12375f, -0.2779f, 0.30858f, 0.2475f, 0.55579f),
                PartPose.m_171423_(-2.42376f, -0.52608f, 0.6514f, 0.200048f, -1.290072f, 0.0f));
        part.m_171599_("tail_06_5_rot3",
                CubeListBuilder.m_171558_()
                .m_171514_(49, 197)
                .m_171481_(-0.0848f, -0.06784f, -0.08322f, 0.1696f, 0.13568f, 0.16645f),
                PartPose.m_171423_(-2.72807f, -0.5912f, 0.73806f, 0.212775f, -1.30436f, 0.0f));
        return part;
    }

    /**
     * Root of chain seven, the mirror of chain one's root at (-2.59209, -2.809, 14.91208). Its
     * boxes stay almost level, pitched 0.022355 and 0.013191, and yaw about -0.59, so this chain
     * starts out sideways toward negative x.
     */
    private static PartDefinition boneTail071(PartDefinition parent) {
        PartDefinition part = parent.m_171599_("tail_07_1",
                CubeListBuilder.m_171558_(),
                PartPose.m_171423_(-2.59209f, -2.809f, 14.91208f, 0.0f, 0.0f, 0.0f));
        part.m_171599_("tail_07_1_rot0",
                CubeListBuilder.m_171558_()
                .m_171514_(36, 180)
                .m_171481_(-1.855f, -1.80065f, -2.58183f, 3.71f, 3.6013f, 5.16366f),
                PartPose.m_171423_(-1.17838f, -0.04764f, 1.77531f, 0.022355f, -0.585988f, 0.0f));
        part.m_171599_("tail_07_1_rot1",
                CubeListBuilder.m_171558_()
                .m_171514_(161, 177)
                .m_171481_(-1.89495f, -1.83137f, -2.67476f, 3.7899f, 3.66273f, 5.34952f),
                PartPose.m_171423_(-3.61902f, -0.12462f, 5.38179f, 0.013191f, -0.603519f, 0.0f));
        return part;
    }

    /**
     * Second segment of chain seven. Both boxes are almost level, and the yaw deepens from
     * -0.685793 to -0.734559.
     */
    private static PartDefinition boneTail072(PartDefinition parent) {
        PartDefinition part = parent.m_171599_("tail_07_2",
                CubeListBuilder.m_171558_(),
                PartPose.m_171423_(-4.88127f, -0.15396f, 7.21296f, 0.0f, 0.0f, 0.0f));
        part.m_171599_("tail_07_2_rot0",
                CubeListBuilder.m_171558_()
                .m_171514_(140, 131)
                .m_171481_(-2.56692f, -2.46797f, -3.48047f, 5.13385f, 4.93594f, 6.96095f),
                PartPose.m_171423_(-1.91882f, 0.01618f, 2.34492f, -0.00534f, -0.685793f, 0.0f));
        part.m_171599_("tail_07_2_rot1",
                CubeListBuilder.m_171558_()
                .m_171514_(87, 121)
                .m_171481_(-3.00544f, -2.86477f, -3.512f, 6.01088f, 5.72952f, 7.02401f),
                PartPose.m_171423_(-5.88963f, 0.02374f, 6.96185f, 0.002818f, -0.734559f, 0.0f));
        return part;
    }

    /**
     * Third segment of chain seven, with the shared 9.54 by 8.692 box at rot2. Its boxes spread
     * far along negative x, to part x -17.41829, while rising only to y -1.82.
     */
    private static PartDefinition boneTail073(PartDefinition parent) {
        PartDefinition part = parent.m_171599_("tail_07_3",
                CubeListBuilder.m_171558_(),
                PartPose.m_171423_(-7.94163f, 0.01511f, 9.23387f, 0.0f, 0.0f, 0.0f));
        part.m_171599_("tail_07_3_rot0",
                CubeListBuilder.m_171558_()
                .m_171514_(31, 101)
                .m_171481_(-3.83059f, -3.57191f, -3.88033f, 7.66117f, 7.14382f, 7.76065f),
                PartPose.m_171423_(-2.46092f, -0.08769f, 2.38744f, 0.025569f, -0.800554f, 0.0f));
        part.m_171599_("tail_07_3_rot1",
                CubeListBuilder.m_171558_()
                .m_171514_(209, 38)
                .m_171481_(-4.57822f, -4.19114f, -3.83271f, 9.15643f, 8.38228f, 7.66541f),
                PartPose.m_171423_(-7.37691f, -0.38851f, 6.75659f, 0.066048f, -0.888613f, 0.0f));
        part.m_171599_("tail_07_3_rot2",
                CubeListBuilder.m_171558_()
                .m_171514_(68, 42)
                .m_171481_(-4.77f, -4.346f, -3.71527f, 9.54f, 8.692f, 7.43054f),
                PartPose.m_171423_(-12.35888f, -0.95635f, 10.39273f, 0.118297f, -0.994262f, 0.0f));
        part.m_171599_("tail_07_3_rot3",
                CubeListBuilder.m_171558_()
                .m_171514_(0, 70)
                .m_171481_(-4.54849f, -4.18153f, -3.5563f, 9.09697f, 8.36305f, 7.1126f),
                PartPose.m_171423_(-17.41829f, -1.81677f, 13.33388f, 0.174799f, -1.097386f, 0.0f));
        return part;
    }

    /**
     * Fourth segment of chain seven, attached at x -20.02545 from the third. Its four boxes taper
     * from 7.52 to 1.98 wide at a steady yaw of about -1.17 to -1.20.
     */
    private static PartDefinition boneTail074(PartDefinition parent) {
        PartDefinition part = parent.m_171599_("tail_07_4",
                CubeListBuilder.m_171558_(),
                PartPose.m_171423_(-20.02545f, -2.33409f, 14.66943f, 0.0f, 0.0f, 0.0f));
        part.m_171599_("tail_07_4_rot0",
                CubeListBuilder.m_171558_()
                .m_171514_(33, 70)
                .m_171481_(-3.75924f, -3.46056f, -4.42149f, 7.51848f, 6.92112f, 8.84298f),
                PartPose.m_171423_(-3.449f, -0.90059f, 1.42748f, 0.236743f, -1.178381f, 0.0f));
        part.m_171599_("tail_07_4_rot1",
                CubeListBuilder.m_171558_()
                .m_171514_(226, 143)
                .m_171481_(-2.45955f, -2.22431f, -3.36285f, 4.91911f, 4.44862f, 6.7257f),
                PartPose.m_171423_(-9.61807f, -2.6457f, 3.92733f, 0.283187f, -1.19603f, 0.0f));
        part.m_171599_("tail_07_4_rot2",
                CubeListBuilder.m_171558_()
                .m_171514_(32, 189)
                .m_171481_(-1.37634f, -1.18393f, -1.79581f, 2.75269f, 2.36785f, 3.59162f),
                PartPose.m_171423_(-13.63491f, -3.93231f, 5.52434f, 0.300414f, -1.185692f, 0.0f));
        part.m_171599_("tail_07_4_rot3",
                CubeListBuilder.m_171558_()
                .m_171514_(113, 194)
                .m_171481_(-0.98862f, -0.84124f, -0.32682f, 1.97724f, 1.68248f, 0.65364f),
                PartPose.m_171423_(-15.46006f, -4.54527f, 6.26893f, 0.30776f, -1.170083f, 0.0f));
        return part;
    }

    /**
     * Tip of chain seven and the last part built. Like every tip it narrows to the 0.1696 by
     * 0.13568 end box, and nothing is attached after it.
     */
    private static PartDefinition boneTail075(PartDefinition parent) {
        PartDefinition part = parent.m_171599_("tail_07_5",
                CubeListBuilder.m_171558_(),
                PartPose.m_171423_(-15.72127f, -4.63544f, 6.37959f, 0.0f, 0.0f, 0.0f));
        part.m_171599_("tail_07_5_rot0",
                CubeListBuilder.m_171558_()
                .m_171514_(119, 194)
                .m_171481_(-0.57184f, -0.47774f, -0.7668f, 1.14369f, 0.95548f, 1.53359f),
                PartPose.m_171423_(-0.64854f, -0.23f, 0.26573f, 0.31709f, -1.181924f, 0.0f));
        part.m_171599_("tail_07_5_rot1",
                CubeListBuilder.m_171558_()
                .m_171514_(15, 197)
                .m_171481_(-0.3357f, -0.27288f, -0.62585f, 0.67139f, 0.54575f, 1.25169f),
                PartPose.m_171423_(-1.82179f, -0.65023f, 0.74251f, 0.324475f, -1.188382f, 0.0f));
        part.m_171599_("tail_07_5_rot2",
                CubeListBuilder.m_171558_()
                .m_171514_(19, 197)
                .m_171481_(-0.15429f, -0.12375f, -0.38264f, 0.30858f, 0.2475f, 0.76528f),
                PartPose.m_171423_(-2.65581f, -0.95283f, 1.08261f, 0.323476f, -1.17552f, 0.0f));
        part.m_171599_("tail_07_5_rot3",
                CubeListBuilder.m_171558_()
                .m_171514_(50, 197)
                .m_171481_(-0.0848f, -0.06784f, -0.11911f, 0.1696f, 0.13568f, 0.23821f),
                PartPose.m_171423_(-3.05781f, -1.09876f, 1.25157f, 0.321141f, -1.164259f, 0.0f));
        return part;
    }
}
