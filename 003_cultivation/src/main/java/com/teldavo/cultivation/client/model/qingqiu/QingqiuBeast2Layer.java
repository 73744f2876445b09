/*
 * Builds the mesh of a four-legged beast with two tails as a tree of named parts, and returns it
 * as a layer with a 128x128 texture. create() calls one private helper per bone, and each helper
 * hangs its part under the parent it is given and returns that part. The call order in create()
 * therefore follows the tree from the root outward. Most bones are empty pivots whose visible
 * boxes sit in tilted child parts, and every offset is measured from the parent's pivot. The _l
 * and _r limbs, ears and ruffs are copies of each other reflected across x = 0. Nothing is stored
 * between calls, since each create() starts from a new MeshDefinition.
 */
package com.teldavo.cultivation.client.model.qingqiu;

import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;

/**
 * 青丘兽模型（第二版）的骨骼与方块定义，贴图尺寸 128x128。
 */
public final class QingqiuBeast2Layer {

    /**
     * Only static members exist, so the private constructor keeps the class from being
     * instantiated.
     */
    private QingqiuBeast2Layer() {}

    /**
     * Wires the whole bone tree and wraps it in a layer. Each helper needs the PartDefinition that
     * its parent's helper returned, so a bone can only be added after its parent. Two calls can
     * swap places only when neither bone is the other's ancestor.
     */
    public static LayerDefinition create() {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.m_171576_();

        // Spine chain of root, body, chest, neck and head, each offset from the one before. A
        // change to the body pose therefore carries the chest, neck, head, legs and tails with it.
        PartDefinition bRoot = boneRoot(root);
        PartDefinition bBody = boneBody(bRoot);
        PartDefinition bChest = boneChest(bBody);
        PartDefinition bNeck = boneNeck(bChest);
        PartDefinition bHead = boneHead(bNeck);
        // The jaw and both ears hang from the head, and the ruffs hang from the neck, so they
        // follow head and neck motion rather than the chest.
        boneJaw(bHead);
        boneEarL(bHead);
        boneRuffL(bNeck);
        // Each leg is a three-part chain of leg, shin and paw. Front legs start at the chest and
        // hind legs at the body, so turning a shin moves its paw but not the leg above it.
        PartDefinition bFrontLegL = boneFrontLegL(bChest);
        PartDefinition bFrontShinL = boneFrontShinL(bFrontLegL);
        boneFrontPawL(bFrontShinL);
        PartDefinition bHindLegL = boneHindLegL(bBody);
        PartDefinition bHindShinL = boneHindShinL(bHindLegL);
        boneHindPawL(bHindShinL);
        // The _r parts repeat the _l layout with x offsets and the second and third angles
        // negated. They also use separate texture corners, so both sides can be painted apart.
        boneEarR(bHead);
        boneRuffR(bNeck);
        PartDefinition bFrontLegR = boneFrontLegR(bChest);
        PartDefinition bFrontShinR = boneFrontShinR(bFrontLegR);
        boneFrontPawR(bFrontShinR);
        PartDefinition bHindLegR = boneHindLegR(bBody);
        PartDefinition bHindShinR = boneHindShinR(bHindLegR);
        boneHindPawR(bHindShinR);
        // First tail: five segments, each a child of the previous one, so a pose on an early
        // segment swings the whole rest of that tail.
        PartDefinition bTail011 = boneTail011(bBody);
        PartDefinition bTail012 = boneTail012(bTail011);
        PartDefinition bTail013 = boneTail013(bTail012);
        PartDefinition bTail014 = boneTail014(bTail013);
        boneTail015(bTail014);
        // Second tail, built the same way from the body but leaning toward negative x. Its offsets
        // are not an exact mirror of the first tail, so editing one does not imply editing the
        // other.
        PartDefinition bTail021 = boneTail021(bBody);
        PartDefinition bTail022 = boneTail022(bTail021);
        PartDefinition bTail023 = boneTail023(bTail022);
        PartDefinition bTail024 = boneTail024(bTail023);
        boneTail025(bTail024);

        // The two 128 values must match the texture the model is drawn with, and every texture
        // corner chosen below assumes a sheet of that size.
        return LayerDefinition.m_171565_(mesh, 128, 128);
    }

    /**
     * Empty anchor bone offset by 24 on y with no angles, and all other offsets are measured from
     * it. For example, the body pivot ends up at y = 24 - 6.71328 = 17.28672 from the mesh top.
     */
    private static PartDefinition boneRoot(PartDefinition parent) {
        return parent.m_171599_("root",
                CubeListBuilder.m_171558_(),
                PartPose.m_171423_(0.0F, 24.0F, 0.0F, 0.0F, 0.0F, 0.0F));
    }

    /**
     * Body bone: it has one box of its own plus two tilted child boxes. It returns the body so the
     * chest, hind legs and both tails can hang from it.
     */
    private static PartDefinition boneBody(PartDefinition parent) {
        // Each box is given as a texture corner, then its minimum corner, then its size. Here x
        // runs from -2.01852 to -2.01852 + 4.03704 = 2.01852, so the box is centred on x = 0 like
        // every part on the centreline.
        PartDefinition body = parent.m_171599_("body",
                CubeListBuilder.m_171558_()
                        .m_171514_(74, 0).m_171481_(-2.01852F, -1.04429F, -1.56643F, 4.03704F, 2.46154F, 5.37062F),
                PartPose.m_171423_(0.0F, -6.71328F, 1.49184F, 0.0F, 0.0F, 0.0F));
        // Main torso block, tipped by 0.034907 rad (about 2 degrees). Its minimum corner is minus
        // half its size on every axis (for example -2.67624 * 2 = -5.35248), so it is centred on
        // this child's pivot and the tilt turns it about its middle.
        body.m_171599_("body_rot0",
                CubeListBuilder.m_171558_()
                        .m_171514_(0, 0).m_171481_(-2.67624F, -1.8648F, -4.47552F, 5.35248F, 3.7296F, 8.95104F),
                PartPose.m_171423_(0.0F, -0.55944F, -0.55944F, 0.034907F, 0.0F, 0.0F));
        // Rear block placed 3.54312 along z from the body pivot and tipped the other way by
        // -0.087266 rad (about 5 degrees). It is again centred on its own pivot.
        body.m_171599_("body_rot2",
                CubeListBuilder.m_171558_()
                        .m_171514_(93, 0).m_171481_(-2.54016F, -1.97669F, -1.97669F, 5.08032F, 3.95338F, 3.95338F),
                PartPose.m_171423_(0.0F, -0.37296F, 3.54312F, -0.087266F, 0.0F, 0.0F));
        return body;
    }

    /**
     * Chest bone: it has no boxes of its own and serves as the pivot for the neck and front legs.
     * It sits -0.74592 on y and -4.10256 on z from the body pivot.
     */
    private static PartDefinition boneChest(PartDefinition parent) {
        PartDefinition chest = parent.m_171599_("chest",
                CubeListBuilder.m_171558_(),
                PartPose.m_171423_(0.0F, -0.74592F, -4.10256F, 0.0F, 0.0F, 0.0F));
        // The three chest boxes shrink as their y offset grows from 0 to 1.34266 to 2.94638. Their
        // tilt grows from 0.139626 to 0.20944 to 0.296706 rad (about 8, 12 and 17 degrees), so
        // together they form a stepped curve rather than one block.
        chest.m_171599_("chest_rot0",
                CubeListBuilder.m_171558_()
                        .m_171514_(54, 0).m_171481_(-2.81232F, -2.34965F, -2.01398F, 5.62464F, 4.6993F, 4.02797F),
                PartPose.m_171423_(0.0F, 0.0F, -0.37296F, 0.139626F, 0.0F, 0.0F));
        chest.m_171599_("chest_rot1",
                CubeListBuilder.m_171558_()
                        .m_171514_(88, 16).m_171481_(-1.99584F, -1.92075F, -0.96969F, 3.99168F, 3.84149F, 1.93939F),
                PartPose.m_171423_(0.0F, 1.34266F, -2.16317F, 0.20944F, 0.0F, 0.0F));
        chest.m_171599_("chest_rot2",
                CubeListBuilder.m_171558_()
                        .m_171514_(70, 32).m_171481_(-1.06596F, -1.24941F, -0.65268F, 2.13192F, 2.49883F, 1.30536F),
                PartPose.m_171423_(0.0F, 2.94638F, -2.64802F, 0.296706F, 0.0F, 0.0F));
        return chest;
    }

    /**
     * Neck pivot, another -0.74592 step on y from the chest. The head and both ruffs hang from it.
     */
    private static PartDefinition boneNeck(PartDefinition parent) {
        PartDefinition neck = parent.m_171599_("neck",
                CubeListBuilder.m_171558_(),
                PartPose.m_171423_(0.0F, -0.74592F, -2.23776F, 0.0F, 0.0F, 0.0F));
        neck.m_171599_("neck_rot0",
                CubeListBuilder.m_171558_()
                        .m_171514_(112, 0).m_171481_(-2.08656F, -1.88345F, -1.75291F, 4.17312F, 3.7669F, 3.50582F),
                PartPose.m_171423_(0.0F, -0.37296F, -0.44755F, 0.20944F, 0.0F, 0.0F));
        // Small, nearly flat box turned 0.785398 rad (45 degrees) about the third axis, so its
        // near-square face stands as a diamond.
        neck.m_171599_("neck_rot1",
                CubeListBuilder.m_171558_()
                        .m_171514_(58, 36).m_171481_(-0.43092F, -0.44755F, -0.07459F, 0.86184F, 0.8951F, 0.14918F),
                PartPose.m_171423_(0.0F, 0.87646F, -2.22284F, 0.20944F, 0.0F, 0.785398F));
        return neck;
    }

    /**
     * Head bone: unlike the other pivots, it has two boxes of its own as well as twenty tilted
     * children. Children on the centreline have x = 0, and the rest come in pairs whose x offsets
     * and last two angles are negated. Any edit to one box of a pair needs the same edit, with
     * signs flipped, on its partner.
     */
    private static PartDefinition boneHead(PartDefinition parent) {
        // Both head boxes are centred on x = 0: -0.95155 + 1.9031 / 2 = 0 and -1.24891 + 2.49782 /
        // 2 = 0.
        PartDefinition head = parent.m_171599_("head",
                CubeListBuilder.m_171558_()
                        .m_171514_(47, 36).m_171481_(-0.95155F, -0.22302F, -6.20614F, 1.9031F, 1.10023F, 0.48172F)
                        .m_171514_(113, 27).m_171481_(-1.24891F, 1.7009F, -5.40648F, 2.49782F, 0.30925F, 3.04449F),
                PartPose.m_171423_(0.0F, -0.74592F, -1.8648F, 0.0F, 0.0F, 0.0F));
        // Main skull block, the largest head box at 6.3635 by 5.11459 by 5.9472. It is centred on
        // its pivot and tipped by 0.069813 rad (about 4 degrees).
        head.m_171599_("head_rot0",
                CubeListBuilder.m_171558_()
                        .m_171514_(29, 0).m_171481_(-3.18175F, -2.5573F, -2.9736F, 6.3635F, 5.11459F, 5.9472F),
                PartPose.m_171423_(0.0F, -0.71366F, -0.71366F, 0.069813F, 0.0F, 0.0F));
        // head_rot1 to head_rot3 step further along negative z (-2.46809, -3.80716, -5.00183)
        // while shrinking, building the front of the head from a run of boxes.
        head.m_171599_("head_rot1",
                CubeListBuilder.m_171558_()
                        .m_171514_(100, 15).m_171481_(-2.14099F, -1.42734F, -1.54627F, 4.28198F, 2.85466F, 3.09254F),
                PartPose.m_171423_(0.0F, -1.9031F, -2.46809F, 0.15708F, 0.0F, 0.0F));
        head.m_171599_("head_rot2",
                CubeListBuilder.m_171558_()
                        .m_171514_(20, 19).m_171481_(-1.78416F, -1.30839F, -1.19467F, 3.56832F, 2.61677F, 2.38935F),
                PartPose.m_171423_(0.0F, 0.38657F, -3.80716F, -0.034907F, 0.0F, 0.0F));
        head.m_171599_("head_rot3",
                CubeListBuilder.m_171558_()
                        .m_171514_(60, 28).m_171481_(-1.39759F, -0.92181F, -0.92491F, 2.79518F, 1.84363F, 1.84982F),
                PartPose.m_171423_(0.0F, 0.71366F, -5.00183F, -0.05236F, 0.0F, 0.0F));
        // First of seven boxes on the positive-x side, head_rot6 to head_rot12. head_rot13 to
        // head_rot19 repeat them in the same order, with x and the last two angles negated and
        // with their own texture corners.
        head.m_171599_("head_rot6",
                CubeListBuilder.m_171558_()
                        .m_171514_(87, 8).m_171481_(-1.24891F, -1.66521F, -1.90311F, 2.49782F, 3.33043F, 3.80621F),
                PartPose.m_171423_(3.27096F, 0.95155F, -1.54627F, 0.0F, -0.296706F, 0.314159F));
        head.m_171599_("head_rot7",
                CubeListBuilder.m_171558_()
                        .m_171514_(44, 22).m_171481_(-0.83261F, -1.33812F, -1.54628F, 1.66522F, 2.67624F, 3.09254F),
                PartPose.m_171423_(4.40093F, 1.42733F, -0.11894F, 0.244346F, -0.418879F, 0.610865F));
        head.m_171599_("head_rot8",
                CubeListBuilder.m_171558_()
                        .m_171514_(39, 12).m_171481_(-1.01103F, -1.72469F, -1.4868F, 2.02205F, 3.44938F, 2.9736F),
                PartPose.m_171423_(2.9736F, -1.24891F, 0.0F, 0.0F, -0.20944F, 0.279253F));
        // head_rot9, head_rot10 and head_rot11 share one set of angles (0, -0.471239 and
        // -0.065624), so they stay parallel. Changing one of them alone breaks that alignment, and
        // the same holds for head_rot16 to head_rot18.
        head.m_171599_("head_rot9",
                CubeListBuilder.m_171558_()
                        .m_171514_(18, 30).m_171481_(-1.1597F, -0.788F, -1.10024F, 2.31941F, 1.57601F, 2.20046F),
                PartPose.m_171423_(2.14634F, -0.94085F, -3.32686F, 0.0F, -0.471239F, -0.065624F));
        // A depth of only 0.02974 makes this box nearly a flat plate, and its partner head_rot17
        // keeps the same thickness.
        head.m_171599_("head_rot10",
                CubeListBuilder.m_171558_()
                        .m_171514_(37, 36).m_171481_(-1.01103F, -0.86996F, -0.01487F, 2.02205F, 1.73991F, 0.02974F),
                PartPose.m_171423_(2.64966F, -1.03606F, -4.30631F, 0.0F, -0.471239F, -0.065624F));
        head.m_171599_("head_rot11",
                CubeListBuilder.m_171558_()
                        .m_171514_(88, 36).m_171481_(-1.05563F, -0.17841F, -0.19031F, 2.11126F, 0.35683F, 0.38062F),
                PartPose.m_171423_(2.60487F, -2.03751F, -4.12141F, 0.0F, -0.471239F, -0.065624F));
        head.m_171599_("head_rot12",
                CubeListBuilder.m_171558_()
                        .m_171514_(98, 36).m_171481_(-0.65419F, -0.19328F, -0.15463F, 1.30838F, 0.38657F, 0.30925F),
                PartPose.m_171423_(3.65753F, 0.56498F, -2.6465F, 0.0F, -0.628319F, 0.383972F));
        // Partner of head_rot6: it keeps the same box and the same y and z offsets. Its x of
        // 3.27096 flips to -3.27096, and its angles 0.296706 and 0.314159 are negated.
        head.m_171599_("head_rot13",
                CubeListBuilder.m_171558_()
                        .m_171514_(74, 8).m_171481_(-1.24891F, -1.66521F, -1.90311F, 2.49782F, 3.33043F, 3.80621F),
                PartPose.m_171423_(-3.27096F, 0.95155F, -1.54627F, 0.0F, 0.296706F, -0.314159F));
        head.m_171599_("head_rot14",
                CubeListBuilder.m_171558_()
                        .m_171514_(111, 21).m_171481_(-0.83261F, -1.33812F, -1.54628F, 1.66522F, 2.67624F, 3.09254F),
                PartPose.m_171423_(-4.40093F, 1.42733F, -0.11894F, 0.244346F, 0.418879F, -0.610865F));
        head.m_171599_("head_rot15",
                CubeListBuilder.m_171558_()
                        .m_171514_(29, 12).m_171481_(-1.01103F, -1.72469F, -1.4868F, 2.02205F, 3.44938F, 2.9736F),
                PartPose.m_171423_(-2.9736F, -1.24891F, 0.0F, 0.0F, 0.20944F, -0.279253F));
        head.m_171599_("head_rot16",
                CubeListBuilder.m_171558_()
                        .m_171514_(50, 28).m_171481_(-1.15971F, -0.788F, -1.10024F, 2.31941F, 1.57601F, 2.20046F),
                PartPose.m_171423_(-2.14634F, -0.94085F, -3.32686F, 0.0F, 0.471239F, 0.065624F));
        head.m_171599_("head_rot17",
                CubeListBuilder.m_171558_()
                        .m_171514_(42, 36).m_171481_(-1.01102F, -0.86996F, -0.01487F, 2.02205F, 1.73991F, 0.02974F),
                PartPose.m_171423_(-2.64966F, -1.03606F, -4.30631F, 0.0F, 0.471239F, 0.065624F));
        head.m_171599_("head_rot18",
                CubeListBuilder.m_171558_()
                        .m_171514_(93, 36).m_171481_(-1.05564F, -0.17841F, -0.19031F, 2.11126F, 0.35683F, 0.38062F),
                PartPose.m_171423_(-2.60487F, -2.03751F, -4.12141F, 0.0F, 0.471239F, 0.065624F));
        head.m_171599_("head_rot19",
                CubeListBuilder.m_171558_()
                        .m_171514_(102, 36).m_171481_(-0.65419F, -0.19328F, -0.15463F, 1.30838F, 0.38657F, 0.30925F),
                PartPose.m_171423_(-3.65753F, 0.56498F, -2.6465F, 0.0F, 0.628319F, -0.383972F));
        // head_rot20 and head_rot21 sit on the centreline and are both turned 0.785398 rad (45
        // degrees) about the third axis. head_rot21 is the smaller box, placed 0.16652 further
        // along negative z than head_rot20.
        head.m_171599_("head_rot20",
                CubeListBuilder.m_171558_()
                        .m_171514_(55, 36).m_171481_(-0.50551F, -0.7434F, -0.10408F, 1.01102F, 1.4868F, 0.20815F),
                PartPose.m_171423_(0.0F, -2.6465F, -4.43661F, 0.0F, 0.0F, 0.785398F));
        head.m_171599_("head_rot21",
                CubeListBuilder.m_171558_()
                        .m_171514_(21, 37).m_171481_(-0.2141F, -0.32709F, -0.05947F, 0.4282F, 0.65419F, 0.11894F),
                PartPose.m_171423_(0.0F, -2.66435F, -4.60313F, 0.0F, 0.0F, 0.785398F));
        return head;
    }

    /**
     * Jaw pivot, 1.30838 on y and -1.78416 on z from the head pivot. Its two boxes are tilted
     * 0.017453 rad (1 degree) and 0.261799 rad (15 degrees).
     */
    private static PartDefinition boneJaw(PartDefinition parent) {
        PartDefinition jaw = parent.m_171599_("jaw",
                CubeListBuilder.m_171558_(),
                PartPose.m_171423_(0.0F, 1.30838F, -1.78416F, 0.0F, 0.0F, 0.0F));
        jaw.m_171599_("jaw_rot0",
                CubeListBuilder.m_171558_()
                        .m_171514_(38, 28).m_171481_(-1.26378F, -0.43117F, -1.52224F, 2.52756F, 0.86234F, 3.04449F),
                PartPose.m_171423_(0.0F, 0.95156F, -2.06154F, 0.017453F, 0.0F, 0.0F));
        jaw.m_171599_("jaw_rot1",
                CubeListBuilder.m_171558_()
                        .m_171514_(7, 35).m_171481_(-0.96642F, -0.65419F, -0.67441F, 1.93284F, 1.30838F, 1.34882F),
                PartPose.m_171423_(0.0F, 1.45707F, -0.98248F, 0.261799F, 0.0F, 0.0F));
        return jaw;
    }

    /**
     * Pivot for ear_l at x = 2.37888 on the head. Its five boxes reach from y = -1.63548 out to
     * -5.50116 while shrinking.
     */
    private static PartDefinition boneEarL(PartDefinition parent) {
        PartDefinition earL = parent.m_171599_("ear_l",
                CubeListBuilder.m_171558_(),
                PartPose.m_171423_(2.37888F, -2.37888F, 0.59472F, 0.0F, 0.0F, 0.0F));
        // All five ear_l boxes share the second and third angles 0.139626 and 0.261799 rad (about
        // 8 and 15 degrees). The first angle grows more negative for the boxes further out on y.
        // ear_l_rot3 and ear_l_rot4 are plates only 0.10705 deep, offset further along negative z
        // than the first two boxes.
        earL.m_171599_("ear_l_rot0",
                CubeListBuilder.m_171558_()
                        .m_171514_(54, 9).m_171481_(-1.4868F, -2.14098F, -1.01103F, 2.9736F, 4.28198F, 2.02205F),
                PartPose.m_171423_(0.47578F, -1.66522F, -0.05947F, -0.087266F, 0.139626F, 0.261799F));
        earL.m_171599_("ear_l_rot1",
                CubeListBuilder.m_171558_()
                        .m_171514_(99, 27).m_171481_(-0.95155F, -1.42734F, -0.77314F, 1.9031F, 2.85466F, 1.54627F),
                PartPose.m_171423_(1.24891F, -3.98462F, 0.17842F, -0.139626F, 0.139626F, 0.261799F));
        earL.m_171599_("ear_l_rot2",
                CubeListBuilder.m_171558_()
                        .m_171514_(32, 34).m_171481_(-0.47577F, -0.72853F, -0.53524F, 0.95155F, 1.45706F, 1.0705F),
                PartPose.m_171423_(1.75442F, -5.50116F, 0.4163F, -0.174533F, 0.139626F, 0.261799F));
        earL.m_171599_("ear_l_rot3",
                CubeListBuilder.m_171558_()
                        .m_171514_(14, 35).m_171481_(-0.92181F, -1.42733F, -0.05352F, 1.84363F, 2.85466F, 0.10705F),
                PartPose.m_171423_(0.48767F, -1.63548F, -1.10618F, -0.087266F, 0.139626F, 0.261799F));
        earL.m_171599_("ear_l_rot4",
                CubeListBuilder.m_171558_()
                        .m_171514_(125, 35).m_171481_(-0.47577F, -0.83262F, -0.05353F, 0.95155F, 1.66522F, 0.10705F),
                PartPose.m_171423_(1.22512F, -3.68726F, -0.65419F, -0.139626F, 0.139626F, 0.261799F));
        return earL;
    }

    /**
     * Pivot for ruff_l on the neck at x = 2.268, the same x used by the leg pivots on the chest
     * and body. Its three boxes share first and second angles of 0.226893 and 0.122173 rad. The
     * middle box is turned further on the third axis, 0.523599 rad (30 degrees) against 0.366519
     * (about 21 degrees).
     */
    private static PartDefinition boneRuffL(PartDefinition parent) {
        PartDefinition ruffL = parent.m_171599_("ruff_l",
                CubeListBuilder.m_171558_(),
                PartPose.m_171423_(2.268F, 0.37296F, 0.74592F, 0.0F, 0.0F, 0.0F));
        ruffL.m_171599_("ruff_l_rot0",
                CubeListBuilder.m_171558_()
                        .m_171514_(54, 22).m_171481_(-1.08864F, -1.45455F, -1.26806F, 2.17728F, 2.90909F, 2.53613F),
                PartPose.m_171423_(0.54432F, -0.74592F, -0.41026F, 0.226893F, 0.122173F, 0.366519F));
        ruffL.m_171599_("ruff_l_rot1",
                CubeListBuilder.m_171558_()
                        .m_171514_(29, 25).m_171481_(-0.95256F, -1.32401F, -1.17482F, 1.90512F, 2.64802F, 2.34965F),
                PartPose.m_171423_(0.95256F, 0.82051F, 0.07459F, 0.226893F, 0.122173F, 0.523599F));
        ruffL.m_171599_("ruff_l_rot2",
                CubeListBuilder.m_171558_()
                        .m_171514_(83, 27).m_171481_(-0.81648F, -1.04429F, -0.9697F, 1.63296F, 2.08858F, 1.93939F),
                PartPose.m_171423_(0.31752F, 2.20046F, 0.41026F, 0.226893F, 0.122173F, 0.366519F));
        return ruffL;
    }

    /**
     * Upper front leg: an empty pivot at x = 2.268 on the chest, with one box offset 1.47319 on y
     * and tilted 0.10472 rad (6 degrees). Before the tilt, the box spans y from 1.47319 - 1.79021
     * = -0.31702 to 1.47319 + 1.79021 = 3.2634.
     */
    private static PartDefinition boneFrontLegL(PartDefinition parent) {
        PartDefinition leg = parent.m_171599_("front_leg_l",
                CubeListBuilder.m_171558_(),
                PartPose.m_171423_(2.268F, 1.11888F, -0.37296F, 0.0F, 0.0F, 0.0F));
        leg.m_171599_("front_leg_l_rot0",
                CubeListBuilder.m_171558_()
                        .m_171514_(12, 20).m_171481_(-0.86184F, -1.79021F, -0.87646F, 1.72368F, 3.58042F, 1.75291F),
                PartPose.m_171423_(0.0F, 1.47319F, 0.0F, 0.10472F, 0.0F, 0.0F));
        return leg;
    }

    /**
     * Front shin pivot, 3.17016 on y from the leg pivot. This is close to where the leg box ends
     * (3.2634), so the shin turns about a point near the end of the leg.
     */
    private static PartDefinition boneFrontShinL(PartDefinition parent) {
        PartDefinition shin = parent.m_171599_("front_shin_l",
                CubeListBuilder.m_171558_(),
                PartPose.m_171423_(0.0F, 3.17016F, -0.37296F, 0.0F, 0.0F, 0.0F));
        shin.m_171599_("front_shin_l_rot0",
                CubeListBuilder.m_171558_()
                        .m_171514_(122, 31).m_171481_(-0.63504F, -1.43589F, -0.55944F, 1.27008F, 2.87179F, 1.11888F),
                PartPose.m_171423_(0.0F, 1.02564F, 0.0F, 0.05236F, 0.0F, 0.0F));
        return shin;
    }

    /**
     * Front paw with boxes of its own: a main block plus three identical small boxes 0.3901 wide,
     * whose x starts are 0.52164 apart. Their centres fall at 0.52164, 0 and -0.52164 (for example
     * 0.32659 + 0.3901 / 2 = 0.52164), so the row is symmetric about the paw's centre.
     */
    private static PartDefinition boneFrontPawL(PartDefinition parent) {
        PartDefinition paw = parent.m_171599_("front_paw_l",
                CubeListBuilder.m_171558_()
                        .m_171514_(28, 30).m_171481_(-0.94122F, -0.59674F, -1.17482F, 1.88244F, 1.41725F, 2.34965F)
                        .m_171514_(64, 36).m_171481_(0.32659F, -0.21445F, -1.38928F, 0.3901F, 0.91375F, 0.57809F)
                        .m_171514_(66, 36).m_171481_(-0.19505F, -0.21445F, -1.38928F, 0.3901F, 0.91375F, 0.57809F)
                        .m_171514_(68, 36).m_171481_(-0.71669F, -0.21445F, -1.38928F, 0.3901F, 0.91375F, 0.57809F),
                PartPose.m_171423_(0.0F, 2.34965F, -0.74592F, 0.0F, 0.0F, 0.0F));
        // Extra box tilted 0.10472 rad, set 0.33566 on z from the paw pivot. All four paws reuse
        // this same box and pose, with different texture corners.
        paw.m_171599_("front_paw_l_rot1",
                CubeListBuilder.m_171558_()
                        .m_171514_(106, 32).m_171481_(-0.83916F, -0.4289F, -0.76456F, 1.67832F, 0.85781F, 1.52914F),
                PartPose.m_171423_(0.0F, -0.42891F, 0.33566F, 0.10472F, 0.0F, 0.0F));
        return paw;
    }

    /**
     * Upper hind leg on the body, 2.61072 along z from the body pivot at x = 2.268. Its box is
     * tilted -0.331613 rad (about -19 degrees), while the shin box below is tilted +0.401426 rad
     * (about 23 degrees), which gives the leg its bent rest shape.
     */
    private static PartDefinition boneHindLegL(PartDefinition parent) {
        PartDefinition leg = parent.m_171599_("hind_leg_l",
                CubeListBuilder.m_171558_(),
                PartPose.m_171423_(2.268F, 0.0F, 2.61072F, 0.0F, 0.0F, 0.0F));
        leg.m_171599_("hind_leg_l_rot0",
                CubeListBuilder.m_171558_()
                        .m_171514_(0, 13).m_171481_(-1.15668F, -1.90209F, -1.34266F, 2.31336F, 3.80419F, 2.68531F),
                PartPose.m_171423_(0.0F, 1.45454F, 0.37296F, -0.331613F, 0.0F, 0.0F));
        return leg;
    }

    /**
     * Hind shin pivot, 3.35664 on y and 1.49184 on z from the hind leg pivot. Its box has the same
     * size as the front shin's, but a different offset and tilt.
     */
    private static PartDefinition boneHindShinL(PartDefinition parent) {
        PartDefinition shin = parent.m_171599_("hind_shin_l",
                CubeListBuilder.m_171558_(),
                PartPose.m_171423_(0.0F, 3.35664F, 1.49184F, 0.0F, 0.0F, 0.0F));
        shin.m_171599_("hind_shin_l_rot0",
                CubeListBuilder.m_171558_()
                        .m_171514_(96, 32).m_171481_(-0.63504F, -1.43589F, -0.55944F, 1.27008F, 2.87179F, 1.11888F),
                PartPose.m_171423_(0.0F, 1.21212F, -0.44755F, 0.401426F, 0.0F, 0.0F));
        return shin;
    }

    /**
     * Hind paw: the same main block, three small boxes and extra box as the front paw. Its pivot
     * is 2.53613 on y and -1.49184 on z from the shin, against 2.34965 and -0.74592 for the front
     * paw.
     */
    private static PartDefinition boneHindPawL(PartDefinition parent) {
        PartDefinition paw = parent.m_171599_("hind_paw_l",
                CubeListBuilder.m_171558_()
                        .m_171514_(9, 31).m_171481_(-0.94122F, -0.59674F, -1.17482F, 1.88244F, 1.41725F, 2.34965F)
                        .m_171514_(76, 36).m_171481_(0.32659F, -0.21445F, -1.38928F, 0.3901F, 0.91375F, 0.57809F)
                        .m_171514_(78, 36).m_171481_(-0.19505F, -0.21445F, -1.38928F, 0.3901F, 0.91375F, 0.57809F)
                        .m_171514_(80, 36).m_171481_(-0.71669F, -0.21445F, -1.38928F, 0.3901F, 0.91375F, 0.57809F),
                PartPose.m_171423_(0.0F, 2.53613F, -1.49184F, 0.0F, 0.0F, 0.0F));
        paw.m_171599_("hind_paw_l_rot1",
                CubeListBuilder.m_171558_()
                        .m_171514_(25, 34).m_171481_(-0.83916F, -0.4289F, -0.76456F, 1.67832F, 0.85781F, 1.52914F),
                PartPose.m_171423_(0.0F, -0.42891F, 0.33566F, 0.10472F, 0.0F, 0.0F));
        return paw;
    }

    /**
     * ear_r is ear_l reflected across x = 0. The pivot x of 2.37888 becomes -2.37888, and each
     * box's x offset and second and third angles change sign. The first angle and the box sizes
     * stay as they are, and only the texture corners differ.
     */
    private static PartDefinition boneEarR(PartDefinition parent) {
        PartDefinition earR = parent.m_171599_("ear_r",
                CubeListBuilder.m_171558_(),
                PartPose.m_171423_(-2.37888F, -2.37888F, 0.59472F, 0.0F, 0.0F, 0.0F));
        earR.m_171599_("ear_r_rot0",
                CubeListBuilder.m_171558_()
                        .m_171514_(64, 9).m_171481_(-1.4868F, -2.14098F, -1.01103F, 2.9736F, 4.28198F, 2.02205F),
                PartPose.m_171423_(-0.47578F, -1.66522F, -0.05947F, -0.087266F, -0.139626F, -0.261799F));
        earR.m_171599_("ear_r_rot1",
                CubeListBuilder.m_171558_()
                        .m_171514_(106, 27).m_171481_(-0.95155F, -1.42734F, -0.77314F, 1.9031F, 2.85466F, 1.54627F),
                PartPose.m_171423_(-1.24891F, -3.98462F, 0.17842F, -0.139626F, -0.139626F, -0.261799F));
        earR.m_171599_("ear_r_rot2",
                CubeListBuilder.m_171558_()
                        .m_171514_(106, 35).m_171481_(-0.47578F, -0.72853F, -0.53524F, 0.95155F, 1.45706F, 1.0705F),
                PartPose.m_171423_(-1.75442F, -5.50116F, 0.4163F, -0.174533F, -0.139626F, -0.261799F));
        earR.m_171599_("ear_r_rot3",
                CubeListBuilder.m_171558_()
                        .m_171514_(121, 35).m_171481_(-0.92181F, -1.42733F, -0.05352F, 1.84363F, 2.85466F, 0.10705F),
                PartPose.m_171423_(-0.48767F, -1.63548F, -1.10618F, -0.087266F, -0.139626F, -0.261799F));
        earR.m_171599_("ear_r_rot4",
                CubeListBuilder.m_171558_()
                        .m_171514_(52, 36).m_171481_(-0.47578F, -0.83262F, -0.05353F, 0.95155F, 1.66522F, 0.10705F),
                PartPose.m_171423_(-1.22512F, -3.68726F, -0.65419F, -0.139626F, -0.139626F, -0.261799F));
        return earR;
    }

    /**
     * ruff_r is ruff_l reflected across x = 0, with x offsets and the second and third angles
     * negated. Keep the two in step when editing either.
     */
    private static PartDefinition boneRuffR(PartDefinition parent) {
        PartDefinition ruffR = parent.m_171599_("ruff_r",
                CubeListBuilder.m_171558_(),
                PartPose.m_171423_(-2.268F, 0.37296F, 0.74592F, 0.0F, 0.0F, 0.0F));
        ruffR.m_171599_("ruff_r_rot0",
                CubeListBuilder.m_171558_()
                        .m_171514_(64, 22).m_171481_(-1.08864F, -1.45455F, -1.26806F, 2.17728F, 2.90909F, 2.53613F),
                PartPose.m_171423_(-0.54432F, -0.74592F, -0.41026F, 0.226893F, -0.122173F, -0.366519F));
        ruffR.m_171599_("ruff_r_rot1",
                CubeListBuilder.m_171558_()
                        .m_171514_(0, 26).m_171481_(-0.95256F, -1.32401F, -1.17482F, 1.90512F, 2.64802F, 2.34965F),
                PartPose.m_171423_(-0.95256F, 0.82051F, 0.07459F, 0.226893F, -0.122173F, -0.523599F));
        ruffR.m_171599_("ruff_r_rot2",
                CubeListBuilder.m_171558_()
                        .m_171514_(91, 27).m_171481_(-0.81648F, -1.04429F, -0.9697F, 1.63296F, 2.08858F, 1.93939F),
                PartPose.m_171423_(-0.31752F, 2.20046F, 0.41026F, 0.226893F, -0.122173F, -0.366519F));
        return ruffR;
    }

    /**
     * front_leg_r matches front_leg_l apart from x = -2.268 and its texture corner. This leg has
     * no second or third angle, so nothing else changes sign.
     */
    private static PartDefinition boneFrontLegR(PartDefinition parent) {
        PartDefinition leg = parent.m_171599_("front_leg_r",
                CubeListBuilder.m_171558_(),
                PartPose.m_171423_(-2.268F, 1.11888F, -0.37296F, 0.0F, 0.0F, 0.0F));
        leg.m_171599_("front_leg_r_rot0",
                CubeListBuilder.m_171558_()
                        .m_171514_(121, 21).m_171481_(-0.86184F, -1.79021F, -0.87646F, 1.72368F, 3.58042F, 1.75291F),
                PartPose.m_171423_(0.0F, 1.47319F, 0.0F, 0.10472F, 0.0F, 0.0F));
        return leg;
    }

    /**
     * Copy of front_shin_l with a different texture corner. Its pivot keeps x = 0 because the side
     * offset is already inherited from front_leg_r.
     */
    private static PartDefinition boneFrontShinR(PartDefinition parent) {
        PartDefinition shin = parent.m_171599_("front_shin_r",
                CubeListBuilder.m_171558_(),
                PartPose.m_171423_(0.0F, 3.17016F, -0.37296F, 0.0F, 0.0F, 0.0F));
        shin.m_171599_("front_shin_r_rot0",
                CubeListBuilder.m_171558_()
                        .m_171514_(91, 32).m_171481_(-0.63504F, -1.43589F, -0.55944F, 1.27008F, 2.87179F, 1.11888F),
                PartPose.m_171423_(0.0F, 1.02564F, 0.0F, 0.05236F, 0.0F, 0.0F));
        return shin;
    }

    /**
     * Boxes identical to front_paw_l. The three small boxes, with x starts 0.32659, -0.19505 and
     * -0.71669, are already symmetric about x = 0, so they need no flipping.
     */
    private static PartDefinition boneFrontPawR(PartDefinition parent) {
        PartDefinition paw = parent.m_171599_("front_paw_r",
                CubeListBuilder.m_171558_()
                        .m_171514_(0, 31).m_171481_(-0.94122F, -0.59674F, -1.17482F, 1.88244F, 1.41725F, 2.34965F)
                        .m_171514_(70, 36).m_171481_(0.32659F, -0.21445F, -1.38928F, 0.3901F, 0.91375F, 0.57809F)
                        .m_171514_(72, 36).m_171481_(-0.19505F, -0.21445F, -1.38928F, 0.3901F, 0.91375F, 0.57809F)
                        .m_171514_(74, 36).m_171481_(-0.71669F, -0.21445F, -1.38928F, 0.3901F, 0.91375F, 0.57809F),
                PartPose.m_171423_(0.0F, 2.34965F, -0.74592F, 0.0F, 0.0F, 0.0F));
        paw.m_171599_("front_paw_r_rot1",
                CubeListBuilder.m_171558_()
                        .m_171514_(18, 34).m_171481_(-0.83916F, -0.4289F, -0.76456F, 1.67832F, 0.85781F, 1.52914F),
                PartPose.m_171423_(0.0F, -0.42891F, 0.33566F, 0.10472F, 0.0F, 0.0F));
        return paw;
    }

    /**
     * hind_leg_l with x = -2.268 and its own texture corner.
     */
    private static PartDefinition boneHindLegR(PartDefinition parent) {
        PartDefinition leg = parent.m_171599_("hind_leg_r",
                CubeListBuilder.m_171558_(),
                PartPose.m_171423_(-2.268F, 0.0F, 2.61072F, 0.0F, 0.0F, 0.0F));
        leg.m_171599_("hind_leg_r_rot0",
                CubeListBuilder.m_171558_()
                        .m_171514_(10, 13).m_171481_(-1.15668F, -1.90209F, -1.34266F, 2.31336F, 3.80419F, 2.68531F),
                PartPose.m_171423_(0.0F, 1.45454F, 0.37296F, -0.331613F, 0.0F, 0.0F));
        return leg;
    }

    /**
     * Copy of hind_shin_l with its own texture corner; the side offset comes from the parent leg.
     */
    private static PartDefinition boneHindShinR(PartDefinition parent) {
        PartDefinition shin = parent.m_171599_("hind_shin_r",
                CubeListBuilder.m_171558_(),
                PartPose.m_171423_(0.0F, 3.35664F, 1.49184F, 0.0F, 0.0F, 0.0F));
        shin.m_171599_("hind_shin_r_rot0",
                CubeListBuilder.m_171558_()
                        .m_171514_(101, 32).m_171481_(-0.63504F, -1.43589F, -0.55944F, 1.27008F, 2.87179F, 1.11888F),
                PartPose.m_171423_(0.0F, 1.21212F, -0.44755F, 0.401426F, 0.0F, 0.0F));
        return shin;
    }

    /**
     * Copy of hind_paw_l with its own texture corners.
     */
    private static PartDefinition boneHindPawR(PartDefinition parent) {
        PartDefinition paw = parent.m_171599_("hind_paw_r",
                CubeListBuilder.m_171558_()
                        .m_171514_(113, 31).m_171481_(-0.94122F, -0.59674F, -1.17482F, 1.88244F, 1.41725F, 2.34965F)
                        .m_171514_(82, 36).m_171481_(0.32659F, -0.21445F, -1.38928F, 0.3901F, 0.91375F, 0.57809F)
                        .m_171514_(84, 36).m_171481_(-0.19505F, -0.21445F, -1.38928F, 0.3901F, 0.91375F, 0.57809F)
                        .m_171514_(86, 36).m_171481_(-0.71669F, -0.21445F, -1.38928F, 0.3901F, 0.91375F, 0.57809F),
                PartPose.m_171423_(0.0F, 2.53613F, -1.49184F, 0.0F, 0.0F, 0.0F));
        paw.m_171599_("hind_paw_r_rot1",
                CubeListBuilder.m_171558_()
                        .m_171514_(0, 35).m_171481_(-0.83916F, -0.4289F, -0.76456F, 1.67832F, 0.85781F, 1.52914F),
                PartPose.m_171423_(0.0F, -0.42891F, 0.33566F, 0.10472F, 0.0F, 0.0F));
        return paw;
    }

    /**
     * First tail root on the body at x = 0.47925 and z = 5.1282. Both of its boxes lean toward
     * positive x, with second angles of 0.272443 and 0.330763. The next segment starts at
     * (1.06234, -1.94011, 3.41786) from this pivot, beyond the second box at (0.7741, -1.45733,
     * 2.57845).
     */
    private static PartDefinition boneTail011(PartDefinition parent) {
        PartDefinition tail = parent.m_171599_("tail_01_1",
                CubeListBuilder.m_171558_(),
                PartPose.m_171423_(0.47925F, -0.98834F, 5.1282F, 0.0F, 0.0F, 0.0F));
        tail.m_171599_("tail_01_1_rot0",
                CubeListBuilder.m_171558_()
                        .m_171514_(46, 32).m_171481_(-0.68796F, -0.66767F, -1.20442F, 1.37592F, 1.33535F, 2.40885F),
                PartPose.m_171423_(0.24293F, -0.48728F, 0.86952F, 0.494922F, 0.272443F, 0.0F));
        tail.m_171599_("tail_01_1_rot1",
                CubeListBuilder.m_171558_()
                        .m_171514_(54, 32).m_171481_(-0.73211F, -0.70682F, -1.18883F, 1.46422F, 1.41363F, 2.37766F),
                PartPose.m_171423_(0.7741F, -1.45733F, 2.57845F, 0.498196F, 0.330763F, 0.0F));
        return tail;
    }

    /**
     * Second segment of the first tail. Its boxes grow from 2.00303 to 2.54453 wide, and both tilt
     * angles keep rising from those of the segment before.
     */
    private static PartDefinition boneTail012(PartDefinition parent) {
        PartDefinition tail = parent.m_171599_("tail_01_2",
                CubeListBuilder.m_171558_(),
                PartPose.m_171423_(1.06234F, -1.94011F, 3.41786F, 0.0F, 0.0F, 0.0F));
        tail.m_171599_("tail_01_2_rot0",
                CubeListBuilder.m_171558_()
                        .m_171514_(19, 25).m_171481_(-1.00151F, -0.96085F, -1.39997F, 2.00303F, 1.9217F, 2.79994F),
                PartPose.m_171423_(0.43292F, -0.62245F, 0.95767F, 0.534709F, 0.424565F, 0.0F));
        tail.m_171599_("tail_01_2_rot1",
                CubeListBuilder.m_171558_()
                        .m_171514_(100, 21).m_171481_(-1.27227F, -1.19049F, -1.3537F, 2.54453F, 2.38097F, 2.70741F),
                PartPose.m_171423_(1.33247F, -1.8856F, 2.78301F, 0.57661F, 0.493416F, 0.0F));
        return tail;
    }

    /**
     * Widest stretch of the first tail, with four boxes up to 3.82113 wide. The last box sits at
     * (3.15444, -5.29182, 4.58363), and the next segment's pivot at (3.55643, -6.12453, 5.05542)
     * starts close to that point. Each segment thus begins near the end of the one before it.
     */
    private static PartDefinition boneTail013(PartDefinition parent) {
        PartDefinition tail = parent.m_171599_("tail_01_3",
                CubeListBuilder.m_171558_(),
                PartPose.m_171423_(1.79909F, -2.52631F, 3.65069F, 0.0F, 0.0F, 0.0F));
        tail.m_171599_("tail_01_3_rot0",
                CubeListBuilder.m_171558_()
                        .m_171514_(32, 19).m_171481_(-1.55962F, -1.4251F, -1.37036F, 3.11925F, 2.8502F, 2.74071F),
                PartPose.m_171423_(0.49839F, -0.71483F, 0.81311F, 0.643204F, 0.54989F, 0.0F));
        tail.m_171599_("tail_01_3_rot1",
                CubeListBuilder.m_171558_()
                        .m_171514_(100, 8).m_171481_(-1.90894F, -1.70722F, -1.33629F, 3.81788F, 3.41444F, 2.67259F),
                PartPose.m_171423_(1.45302F, -2.16588F, 2.29977F, 0.733084F, 0.594037F, 0.0F));
        tail.m_171599_("tail_01_3_rot2",
                CubeListBuilder.m_171558_()
                        .m_171514_(113, 8).m_171481_(-1.91056F, -1.7085F, -1.29215F, 3.82113F, 3.417F, 2.58429F),
                PartPose.m_171423_(2.33689F, -3.69148F, 3.55097F, 0.835426F, 0.639237F, 0.0F));
        tail.m_171599_("tail_01_3_rot3",
                CubeListBuilder.m_171558_()
                        .m_171514_(115, 15).m_171481_(-1.76361F, -1.60062F, -1.23704F, 3.52722F, 3.20126F, 2.47408F),
                PartPose.m_171423_(3.15444F, -5.29182F, 4.58363F, 0.930927F, 0.705687F, 0.0F));
        return tail;
    }

    /**
     * Fourth segment, which tapers quickly from 2.69573 wide down to 0.6529, while the second
     * angle climbs from 0.811562 to 1.053606 rad.
     */
    private static PartDefinition boneTail014(PartDefinition parent) {
        PartDefinition tail = parent.m_171599_("tail_01_4",
                CubeListBuilder.m_171558_(),
                PartPose.m_171423_(3.55643F, -6.12453F, 5.05542F, 0.0F, 0.0F, 0.0F));
        tail.m_171599_("tail_01_4_rot0",
                CubeListBuilder.m_171558_()
                        .m_171514_(74, 22).m_171481_(-1.34786F, -1.23039F, -1.22356F, 2.69573F, 2.46077F, 2.44713F),
                PartPose.m_171423_(0.4032F, -0.86071F, 0.38264F, 0.997361F, 0.811562F, 0.0F));
        tail.m_171599_("tail_01_4_rot1",
                CubeListBuilder.m_171558_()
                        .m_171514_(37, 32).m_171481_(-0.91217F, -0.82492F, -1.11157F, 1.82434F, 1.64985F, 2.22315F),
                PartPose.m_171423_(1.21124F, -2.53114F, 1.06463F, 1.014794F, 0.936849F, 0.0F));
        tail.m_171599_("tail_01_4_rot2",
                CubeListBuilder.m_171558_()
                        .m_171514_(111, 35).m_171481_(-0.51044F, -0.43908F, -0.56782F, 1.02088F, 0.87816F, 1.13565F),
                PartPose.m_171423_(1.8285F, -3.72156F, 1.48834F, 0.997367F, 1.031312F, 0.0F));
        tail.m_171599_("tail_01_4_rot3",
                CubeListBuilder.m_171558_()
                        .m_171514_(18, 37).m_171481_(-0.32644F, -0.27669F, -0.17948F, 0.6529F, 0.55339F, 0.35895F),
                PartPose.m_171423_(2.16873F, -4.32832F, 1.68962F, 0.979965F, 1.053606F, 0.0F));
        return tail;
    }

    /**
     * Tail tip: four tiny boxes, the smallest 0.0629 wide, all within about 0.71 of the pivot. Its
     * pivot at (2.25004, -4.46778, 1.73587) lies just past tail_01_4_rot3 at (2.16873, -4.32832,
     * 1.68962).
     */
    private static PartDefinition boneTail015(PartDefinition parent) {
        PartDefinition tail = parent.m_171599_("tail_01_5",
                CubeListBuilder.m_171558_(),
                PartPose.m_171423_(2.25004F, -4.46778F, 1.73587F, 0.0F, 0.0F, 0.0F));
        tail.m_171599_("tail_01_5_rot0",
                CubeListBuilder.m_171558_()
                        .m_171514_(23, 37).m_171481_(-0.18367F, -0.1526F, -0.15131F, 0.36735F, 0.3052F, 0.30261F),
                PartPose.m_171423_(0.06883F, -0.11519F, 0.03905F, 0.96886F, 1.054734F, 0.0F));
        tail.m_171599_("tail_01_5_rot1",
                CubeListBuilder.m_171558_()
                        .m_171514_(25, 37).m_171481_(-0.1245F, -0.1012F, -0.18542F, 0.249F, 0.2024F, 0.37084F),
                PartPose.m_171423_(0.22491F, -0.37251F, 0.12727F, 0.956942F, 1.057579F, 0.0F));
        tail.m_171599_("tail_01_5_rot2",
                CubeListBuilder.m_171558_()
                        .m_171514_(31, 37).m_171481_(-0.05722F, -0.0459F, -0.11383F, 0.11444F, 0.09179F, 0.22766F),
                PartPose.m_171423_(0.36433F, -0.59773F, 0.20533F, 0.948362F, 1.065219F, 0.0F));
        tail.m_171599_("tail_01_5_rot3",
                CubeListBuilder.m_171558_()
                        .m_171514_(32, 37).m_171481_(-0.03145F, -0.02516F, -0.03438F, 0.0629F, 0.05032F, 0.06877F),
                PartPose.m_171423_(0.43229F, -0.70571F, 0.24283F, 0.944929F, 1.070663F, 0.0F));
        return tail;
    }

    /**
     * Second tail root at x = -0.47925, the reflection of the first tail's root. Its boxes lean
     * toward negative x, with second angles of -0.6852 and -0.74881.
     */
    private static PartDefinition boneTail021(PartDefinition parent) {
        PartDefinition tail = parent.m_171599_("tail_02_1",
                CubeListBuilder.m_171558_(),
                PartPose.m_171423_(-0.47925F, -0.98834F, 5.1282F, 0.0F, 0.0F, 0.0F));
        tail.m_171599_("tail_02_1_rot0",
                CubeListBuilder.m_171558_()
                        .m_171514_(77, 32).m_171481_(-0.68796F, -0.66774F, -0.836F, 1.37592F, 1.33548F, 1.67201F),
                PartPose.m_171423_(-0.2938F, -0.46559F, 0.35947F, 0.786824F, -0.6852F, 0.0F));
        tail.m_171599_("tail_02_1_rot1",
                CubeListBuilder.m_171558_()
                        .m_171514_(84, 32).m_171481_(-0.7161F, -0.69173F, -0.83288F, 1.43222F, 1.38344F, 1.66577F),
                PartPose.m_171423_(-0.89139F, -1.4098F, 1.04582F, 0.820393F, -0.74881F, 0.0F));
        return tail;
    }

    /**
     * Second segment of the second tail. Its pivot is only 1.3727 along z from the previous one,
     * against 3.41786 in the first tail, so this tail stays closer to the body along z.
     */
    private static PartDefinition boneTail022(PartDefinition parent) {
        PartDefinition tail = parent.m_171599_("tail_02_2",
                CubeListBuilder.m_171558_(),
                PartPose.m_171423_(-1.19518F, -1.88843F, 1.3727F, 0.0F, 0.0F, 0.0F));
        tail.m_171599_("tail_02_2_rot0",
                CubeListBuilder.m_171558_()
                        .m_171514_(62, 32).m_171481_(-0.97998F, -0.94107F, -1.00298F, 1.95997F, 1.88214F, 2.00596F),
                PartPose.m_171423_(-0.41142F, -0.64046F, 0.31672F, 0.889571F, -0.914727F, 0.0F));
        tail.m_171599_("tail_02_2_rot1",
                CubeListBuilder.m_171558_()
                        .m_171514_(9, 26).m_171481_(-1.20125F, -1.13081F, -1.00444F, 2.40248F, 2.26163F, 2.00888F),
                PartPose.m_171423_(-1.24358F, -1.9457F, 0.88487F, 0.935473F, -1.032165F, 0.0F));
        return tail;
    }

    /**
     * Widest stretch of the second tail, with boxes up to 3.82113 wide like the first tail's, but
     * with second angles between -0.878807 and -1.121603 rad.
     */
    private static PartDefinition boneTail023(PartDefinition parent) {
        PartDefinition tail = parent.m_171599_("tail_02_3",
                CubeListBuilder.m_171558_(),
                PartPose.m_171423_(-1.66433F, -2.61048F, 1.1363F, 0.0F, 0.0F, 0.0F));
        tail.m_171599_("tail_02_3_rot0",
                CubeListBuilder.m_171558_()
                        .m_171514_(85, 22).m_171481_(-1.54282F, -1.41171F, -1.07654F, 3.08564F, 2.82342F, 2.15307F),
                PartPose.m_171423_(-0.45606F, -0.74112F, 0.22182F, 0.970688F, -1.118106F, 0.0F));
        tail.m_171599_("tail_02_3_rot1",
                CubeListBuilder.m_171558_()
                        .m_171514_(0, 20).m_171481_(-1.865F, -1.67247F, -1.08729F, 3.73F, 3.34494F, 2.17458F),
                PartPose.m_171423_(-1.36104F, -2.24221F, 0.66004F, 0.990388F, -1.121603F, 0.0F));
        tail.m_171599_("tail_02_3_rot2",
                CubeListBuilder.m_171558_()
                        .m_171514_(49, 16).m_171481_(-1.91057F, -1.7085F, -1.12314F, 3.82113F, 3.417F, 2.24628F),
                PartPose.m_171423_(-2.25563F, -3.79157F, 1.14209F, 0.98933F, -1.033277F, 0.0F));
        tail.m_171599_("tail_02_3_rot3",
                CubeListBuilder.m_171558_()
                        .m_171514_(62, 16).m_171481_(-1.81312F, -1.6374F, -1.19324F, 3.62623F, 3.27481F, 2.38648F),
                PartPose.m_171423_(-3.11702F, -5.35073F, 1.75626F, 0.958314F, -0.878807F, 0.0F));
        return tail;
    }

    /**
     * Fourth segment, which narrows from 2.86465 to 0.78216 wide. Its last box at (-2.30112,
     * -4.41821, 3.52328) is where tail_02_5 picks up, at (-2.31579, -4.44585, 3.55585).
     */
    private static PartDefinition boneTail024(PartDefinition parent) {
        PartDefinition tail = parent.m_171599_("tail_02_4",
                CubeListBuilder.m_171558_(),
                PartPose.m_171423_(-3.53254F, -6.11878F, 2.10059F, 0.0F, 0.0F, 0.0F));
        tail.m_171599_("tail_02_4_rot0",
                CubeListBuilder.m_171558_()
                        .m_171514_(75, 16).m_171481_(-1.43232F, -1.30768F, -1.59598F, 2.86465F, 2.61536F, 3.19195F),
                PartPose.m_171423_(-0.54087F, -1.03706F, 0.65678F, 0.883731F, -0.688914F, 0.0F));
        tail.m_171599_("tail_02_4_rot1",
                CubeListBuilder.m_171558_()
                        .m_171514_(74, 27).m_171481_(-0.91217F, -0.82493F, -1.2653F, 1.82434F, 1.64985F, 2.53062F),
                PartPose.m_171423_(-1.4742F, -2.83401F, 1.96924F, 0.77918F, -0.535081F, 0.0F));
        tail.m_171599_("tail_02_4_rot2",
                CubeListBuilder.m_171558_()
                        .m_171514_(116, 35).m_171481_(-0.51043F, -0.43908F, -0.68924F, 1.02088F, 0.87816F, 1.37848F),
                PartPose.m_171423_(-2.05795F, -3.9571F, 3.02256F, 0.693999F, -0.454089F, 0.0F));
        tail.m_171599_("tail_02_4_rot3",
                CubeListBuilder.m_171558_()
                        .m_171514_(27, 37).m_171481_(-0.39108F, -0.33352F, -0.05059F, 0.78216F, 0.66705F, 0.10118F),
                PartPose.m_171423_(-2.30112F, -4.41821F, 3.52328F, 0.658635F, -0.423213F, 0.0F));
        return tail;
    }

    /**
     * Tip of the second tail: four tiny boxes down to 0.0629 wide. No bone hangs from it, so it
     * ends the chain.
     */
    private static PartDefinition boneTail025(PartDefinition parent) {
        PartDefinition tail = parent.m_171599_("tail_02_5",
                CubeListBuilder.m_171558_(),
                PartPose.m_171423_(-2.31579F, -4.44585F, 3.55585F, 0.0F, 0.0F, 0.0F));
        tail.m_171599_("tail_02_5_rot0",
                CubeListBuilder.m_171558_()
                        .m_171514_(61, 36).m_171481_(-0.23533F, -0.19729F, -0.35087F, 0.47064F, 0.39459F, 0.70173F),
                PartPose.m_171423_(-0.10296F, -0.18605F, 0.26442F, 0.580342F, -0.371328F, 0.0F));
        tail.m_171599_("tail_02_5_rot1",
                CubeListBuilder.m_171558_()
                        .m_171514_(29, 37).m_171481_(-0.1245F, -0.1012F, -0.23546F, 0.249F, 0.2024F, 0.47092F),
                PartPose.m_171423_(-0.26986F, -0.48335F, 0.71234F, 0.519949F, -0.335248F, 0.0F));
        tail.m_171599_("tail_02_5_rot2",
                CubeListBuilder.m_171558_()
                        .m_171514_(33, 37).m_171481_(-0.05722F, -0.0459F, -0.14294F, 0.11444F, 0.09179F, 0.28587F),
                PartPose.m_171423_(-0.37158F, -0.6608F, 1.00285F, 0.528158F, -0.339486F, 0.0F));
        tail.m_171599_("tail_02_5_rot3",
                CubeListBuilder.m_171558_()
                        .m_171514_(34, 37).m_171481_(-0.03145F, -0.02516F, -0.04388F, 0.0629F, 0.05032F, 0.08776F),
                PartPose.m_171423_(-0.42082F, -0.74731F, 1.14135F, 0.54443F, -0.348632F, 0.0F));
        return tail;
    }
}
