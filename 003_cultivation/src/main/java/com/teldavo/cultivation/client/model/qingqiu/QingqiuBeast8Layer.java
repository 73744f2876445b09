/*
 * Builds a static, jointed mesh for a four-legged beast with a head, jaw, ears, neck ruffs and
 * eight five-segment tails, and wraps it in a layer definition sized for a 256 by 256 texture. The
 * public create method is the only entry point: it calls the private bone_ helpers in
 * parent-before-child order and passes each one the PartDefinition returned by its parent's
 * helper, so the part tree is built by threading return values rather than through shared state.
 * Most helpers add one named holder part with a pose, then attach rotated children that carry the
 * actual boxes. The class has no fields and builds a fresh mesh on every call.
 */
package com.teldavo.cultivation.client.model.qingqiu;

import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;

/**
 * Layer definition for the eight-tailed Qingqiu beast: body, head, legs, ears, ruffs
 * and eight tails of five segments each, on a 256x256 texture.
 */
public final class QingqiuBeast8Layer {
    /**
     * The only constructor is private, so the class is used only through the static create method
     * and no instance is ever needed.
     */
    private QingqiuBeast8Layer() {}

    /**
     * Returns a newly built definition on every call and caches nothing, so a caller that wants a
     * single shared definition must keep the result itself. Every call below depends on a part
     * returned by an earlier call, which fixes the order: moving a paw call above its shin call
     * would not compile, because the paw helper takes the shin's return value.
     */
    public static LayerDefinition create() {
        MeshDefinition mesh = new MeshDefinition();
        // The mesh's top-level part. Everything in this model hangs below the single child that
        // bone_root adds to it, so moving or rotating that one child moves the whole beast.
        PartDefinition root = mesh.m_171576_();

        // Trunk chain: body hangs from the root holder, chest from body, neck from chest and head
        // from neck, so each offset in those helpers is measured from the previous pivot. At rest
        // the offsets simply add: body sits at y 24 − 20.16 = 3.84, chest at 1.6, neck at −0.64
        // and head at −2.88, while z runs 4.48, −7.84, −14.56, −20.16 as the head reaches forward.
        PartDefinition root_bone = bone_root(root);
        PartDefinition body = bone_body(root_bone);
        PartDefinition chest = bone_chest(body);
        PartDefinition neck = bone_neck(chest);
        PartDefinition head = bone_head(neck);
        // The jaw and both ears hang from the head holder, while the ruffs hang from the neck, so
        // turning the head carries the jaw and ears but not the ruffs. Their return values are
        // dropped because nothing further attaches to them.
        bone_jaw(head);
        bone_ear_l(head);
        bone_ruff_l(neck);
        // Front legs hang from the chest and hind legs from the body, each as a leg, shin and paw
        // chain in which every link is the parent of the next. For the left foreleg, 1.6 (the
        // chest's y) + 3.36 + 9.52 + 7.056 puts the paw pivot at y 21.536, and the paw box reaches
        // 2.464 below that, to 24.0.
        PartDefinition front_leg_l = bone_front_leg_l(chest);
        PartDefinition front_shin_l = bone_front_shin_l(front_leg_l);
        bone_front_paw_l(front_shin_l);
        // The hind chain starts from the body at y 3.84 and adds 0 + 10.08 + 7.616, which also
        // lands the paw pivot at 21.536. As a result, all four paws bottom out at the same height
        // when every part is at rest.
        PartDefinition hind_leg_l = bone_hind_leg_l(body);
        PartDefinition hind_shin_l = bone_hind_shin_l(hind_leg_l);
        bone_hind_paw_l(hind_shin_l);
        // Right-side parts are built after all left-side ones. Their helpers negate the left x
        // offsets, so the two sides meet only through their shared parents: head, neck, chest and
        // body.
        bone_ear_r(head);
        bone_ruff_r(neck);
        PartDefinition front_leg_r = bone_front_leg_r(chest);
        PartDefinition front_shin_r = bone_front_shin_r(front_leg_r);
        bone_front_paw_r(front_shin_r);
        PartDefinition hind_leg_r = bone_hind_leg_r(body);
        PartDefinition hind_shin_r = bone_hind_shin_r(hind_leg_r);
        bone_hind_paw_r(hind_shin_r);
        // Each tail is a chain of five segment holders, where segment k + 1 hangs from segment k
        // and segment 1 hangs from the body. Every segment holder has zero rotation, so at rest a
        // segment's position is the running sum of the offsets before it. For example, tail 01's
        // fifth holder ends at x 2.75746 + 4.47836 + 7.38723 + 19.48959 + 16.07326 ≈ 50.19 from
        // the body pivot.
        PartDefinition tail_01_1 = bone_tail_01_1(body);
        PartDefinition tail_01_2 = bone_tail_01_2(tail_01_1);
        PartDefinition tail_01_3 = bone_tail_01_3(tail_01_2);
        PartDefinition tail_01_4 = bone_tail_01_4(tail_01_3);
        bone_tail_01_5(tail_01_4);
        // Tail 02 starts slightly inward of tail 01, at x 2.34828 and z 15.61504, and every later
        // offset in its chain is its own. No segment or piece is shared between two tails, so each
        // tail's curve can be edited alone.
        PartDefinition tail_02_1 = bone_tail_02_1(body);
        PartDefinition tail_02_2 = bone_tail_02_2(tail_02_1);
        PartDefinition tail_02_3 = bone_tail_02_3(tail_02_2);
        PartDefinition tail_02_4 = bone_tail_02_4(tail_02_3);
        bone_tail_02_5(tail_02_4);
        // The base z values step down by a constant 0.15456 from tail 01 to tail 04 (15.7696,
        // 15.61504, 15.46048, 15.30592), while x narrows from 2.75746 to 0.53427. This fans the
        // four positive-x bases in toward the centre line.
        PartDefinition tail_03_1 = bone_tail_03_1(body);
        PartDefinition tail_03_2 = bone_tail_03_2(tail_03_1);
        PartDefinition tail_03_3 = bone_tail_03_3(tail_03_2);
        PartDefinition tail_03_4 = bone_tail_03_4(tail_03_3);
        bone_tail_03_5(tail_03_4);
        // Tail 04's segment y offsets sum to −2.968 − 5.81709 − 7.74448 − 18.44958 − 13.84469 ≈
        // −48.82. That is the opposite direction from the one the legs take to reach the ground,
        // so this tail rises above the back.
        PartDefinition tail_04_1 = bone_tail_04_1(body);
        PartDefinition tail_04_2 = bone_tail_04_2(tail_04_1);
        PartDefinition tail_04_3 = bone_tail_04_3(tail_04_2);
        PartDefinition tail_04_4 = bone_tail_04_4(tail_04_3);
        bone_tail_04_5(tail_04_4);
        // Tails 05 to 08 start at the mirror of tails 04 to 01: tail 05's base (−0.53427, −2.968,
        // 15.30592) is tail 04's with only x negated. Only the bases mirror exactly. Segment
        // offsets and piece poses further along each pair differ, so no tail is a mirror copy of
        // another.
        PartDefinition tail_05_1 = bone_tail_05_1(body);
        PartDefinition tail_05_2 = bone_tail_05_2(tail_05_1);
        PartDefinition tail_05_3 = bone_tail_05_3(tail_05_2);
        PartDefinition tail_05_4 = bone_tail_05_4(tail_05_3);
        bone_tail_05_5(tail_05_4);
        // Tail 06's base mirrors tail 03's, at x −1.56574 and z 15.46048.
        PartDefinition tail_06_1 = bone_tail_06_1(body);
        PartDefinition tail_06_2 = bone_tail_06_2(tail_06_1);
        PartDefinition tail_06_3 = bone_tail_06_3(tail_06_2);
        PartDefinition tail_06_4 = bone_tail_06_4(tail_06_3);
        bone_tail_06_5(tail_06_4);
        // Tail 07's base mirrors tail 02's, at x −2.34828 and z 15.61504.
        PartDefinition tail_07_1 = bone_tail_07_1(body);
        PartDefinition tail_07_2 = bone_tail_07_2(tail_07_1);
        PartDefinition tail_07_3 = bone_tail_07_3(tail_07_2);
        PartDefinition tail_07_4 = bone_tail_07_4(tail_07_3);
        bone_tail_07_5(tail_07_4);
        // Tail 08's base mirrors tail 01's, at x −2.75746, the outermost base on the negative-x
        // side.
        PartDefinition tail_08_1 = bone_tail_08_1(body);
        PartDefinition tail_08_2 = bone_tail_08_2(tail_08_1);
        PartDefinition tail_08_3 = bone_tail_08_3(tail_08_2);
        PartDefinition tail_08_4 = bone_tail_08_4(tail_08_3);
        bone_tail_08_5(tail_08_4);

        // The two 256 arguments give the texture size that every texture offset in this file is
        // laid out in. Those offsets reach 251 across and 246 down, so lowering either value would
        // place some parts' offsets outside the texture.
        return LayerDefinition.m_171565_(mesh, 256, 256);
    }

    /**
     * A holder with no cubes whose only job is its offset of 24 on y. Every other offset in the
     * model is measured from this point, through the body.
     */
    private static PartDefinition bone_root(PartDefinition part) {
        // The empty builder gives the part no geometry, and the three zero angles leave its axes
        // aligned with the mesh root's.
        return part.m_171599_("root", CubeListBuilder.m_171558_(), PartPose.m_171423_(0.0F, 24.0F, 0.0F, 0.0F, 0.0F, 0.0F));
    }
    /**
     * The body is the only trunk part that carries an unrotated cube of its own, next to two
     * rotated children. Its pose puts the pivot 20.16 toward negative y from the root holder and
     * 4.48 back; positive y points toward the ground, since the legs reach down to y 24 along +y.
     */
    private static PartDefinition bone_body(PartDefinition part) {
        // The cube is centred in x (−4.984 + 9.968 = 4.984) but not in y or z. It runs from −3.136
        // to 4.256 in y and from −4.704 to 11.424 in z, so most of it lies below and behind the
        // pivot.
        PartDefinition bone = part.m_171599_("body", CubeListBuilder.m_171558_()
                .m_171514_(133, 0).m_171481_(-4.984F, -3.136F, -4.704F, 9.968F, 7.392F, 16.128F)
                , PartPose.m_171423_(0.0F, -20.16F, 4.48F, 0.0F, 0.0F, 0.0F));
        // Rotated pieces in this file centre their box on their own pivot; here that is −6.608 to
        // 6.608, −5.6 to 5.6 and −13.44 to 13.44. A rotation therefore only tilts the piece about
        // its middle instead of swinging it away. This piece is pitched 0.034907 rad, about 2
        // degrees. A new rotated piece should keep its box centred, or its offset must be
        // recomputed.
        bone.m_171599_("body_rot0", CubeListBuilder.m_171558_()
                .m_171514_(0, 0).m_171481_(-6.608F, -5.6F, -13.44F, 13.216F, 11.2F, 26.88F)
                , PartPose.m_171423_(0.0F, -1.68F, -1.68F, 0.034907F, 0.0F, 0.0F));
        // The rump piece sits 10.64 back and is pitched the other way, by −0.087266 rad, about −5
        // degrees. Before the tilt its back face is at 10.64 + 5.936 = 16.576, just past the z
        // range of about 15.3 to 15.8 where the tail bases attach.
        bone.m_171599_("body_rot2", CubeListBuilder.m_171558_()
                .m_171514_(186, 0).m_171481_(-6.272F, -5.936F, -5.936F, 12.544F, 11.872F, 11.872F)
                , PartPose.m_171423_(0.0F, -1.12F, 10.64F, -0.087266F, 0.0F, 0.0F));
        return bone;
    }
    /**
     * The chest holder carries no cubes, so it only defines the pivot that the front legs and neck
     * hang from. Its three pieces are separate children so that each can have its own pitch.
     */
    private static PartDefinition bone_chest(PartDefinition part) {
        PartDefinition slot = part.m_171599_("chest", CubeListBuilder.m_171558_()
                , PartPose.m_171423_(0.0F, -2.24F, -12.32F, 0.0F, 0.0F, 0.0F));
        // Main chest block, centred on its pivot and pitched 0.139626 rad (8 degrees), set 1.12
        // ahead of the chest pivot.
        slot.m_171599_("chest_rot0", CubeListBuilder.m_171558_()
                .m_171514_(81, 0).m_171481_(-6.944F, -7.056F, -6.048F, 13.888F, 14.112F, 12.096F)
                , PartPose.m_171423_(0.0F, 0.0F, -1.12F, 0.139626F, 0.0F, 0.0F));
        // A smaller block placed lower and further forward, at y 3.39353 and z −6.21819, and
        // pitched more steeply at 0.218079 rad (about 12.5 degrees). Its five-decimal sizes are
        // exactly twice its negated origin, which keeps it centred like the other pieces.
        slot.m_171599_("chest_rot1", CubeListBuilder.m_171558_()
                .m_171514_(175, 44).m_171481_(-4.93043F, -5.86807F, -2.91017F, 9.86087F, 11.73613F, 5.82034F)
                , PartPose.m_171423_(0.0F, 3.39353F, -6.21819F, 0.218079F, 0.0F, 0.0F));
        // The smallest chest piece, 8.848 below the chest pivot and pitched 0.296706 rad (17
        // degrees). It is the lowest point of the chest.
        slot.m_171599_("chest_rot2", CubeListBuilder.m_171558_()
                .m_171514_(24, 209).m_171481_(-2.632F, -3.752F, -1.96F, 5.264F, 7.504F, 3.92F)
                , PartPose.m_171423_(0.0F, 8.848F, -7.952F, 0.296706F, 0.0F, 0.0F));
        return slot;
    }
    /**
     * The neck holder is also cube-free and sits 2.24 up and 6.72 forward of the chest pivot. The
     * head and both ruffs hang from it, so the ruffs follow the neck's pose but ignore the head's.
     */
    private static PartDefinition bone_neck(PartDefinition part) {
        PartDefinition port = part.m_171599_("neck", CubeListBuilder.m_171558_()
                , PartPose.m_171423_(0.0F, -2.24F, -6.72F, 0.0F, 0.0F, 0.0F));
        // Main neck block, offset slightly up and forward of the holder and pitched 0.218079 rad,
        // the same pitch as chest_rot1.
        port.m_171599_("neck_rot0", CubeListBuilder.m_171558_()
                .m_171514_(133, 24).m_171481_(-5.11697F, -6.45775F, -5.19227F, 10.23394F, 12.9155F, 10.38453F)
                , PartPose.m_171423_(0.0F, -2.10086F, -1.19108F, 0.218079F, 0.0F, 0.0F));
        // A thin plate only 0.448 deep, rolled 0.785398 rad (a quarter of pi, 45 degrees) about z
        // and pitched 0.20944 rad. It is the only neck piece with a roll.
        port.m_171599_("neck_rot1", CubeListBuilder.m_171558_()
                .m_171514_(40, 245).m_171481_(-1.064F, -1.344F, -0.224F, 2.128F, 2.688F, 0.448F)
                , PartPose.m_171423_(0.0F, 2.632F, -6.6752F, 0.20944F, 0.0F, 0.785398F));
        // Placed 5.80308 behind the neck pivot, this piece reaches back toward the chest rather
        // than forward. Its pitch of 0.418879 rad (24 degrees) is the steepest on the neck.
        port.m_171599_("neck_rot2", CubeListBuilder.m_171558_()
                .m_171514_(182, 143).m_171481_(-3.3984F, -4.18265F, -3.13699F, 6.7968F, 8.36529F, 6.27397F)
                , PartPose.m_171423_(0.0F, -2.40492F, 5.80308F, 0.418879F, 0.0F, 0.0F));
        return port;
    }
    /**
     * The head holder carries two unrotated cubes directly, followed by twenty-four rotated
     * children. Side pieces come in pairs built by one rule: the negative-x piece negates the
     * positive-x piece's x offset and its y and z rotations, and keeps the y and z offsets and the
     * x rotation. A new paired piece must follow the same rule to stay symmetric.
     */
    private static PartDefinition bone_head(PartDefinition part) {
        PartDefinition skull = part.m_171599_("head", CubeListBuilder.m_171558_()
                .m_171514_(111, 240).m_171481_(-1.52248F, -0.31269F, -14.54245F, 3.04496F, 1.75229F, 1.37452F)
                .m_171514_(40, 221).m_171481_(-2.05334F, 2.90341F, -12.26075F, 4.10668F, 0.50413F, 8.68699F)
                , PartPose.m_171423_(0.0F, -2.24F, -5.6F, 0.0F, 0.0F, 0.0F));
        // Main cranium piece, centred on its pivot and pitched 0.069813 rad (4 degrees). Pieces
        // rot1 to rot3 step forward from z −4.56342 to −11.10615 while shrinking, and the last two
        // are pitched slightly the opposite way.
        skull.m_171599_("head_rot0", CubeListBuilder.m_171558_()
                .m_171514_(175, 24).m_171481_(-5.46338F, -4.40519F, -5.49809F, 10.92677F, 8.81037F, 10.99618F)
                , PartPose.m_171423_(0.0F, -1.22935F, -1.31954F, 0.069813F, 0.0F, 0.0F));
        // Upper front piece, raised 3.27828 above the holder and pitched 0.15708 rad (9 degrees).
        skull.m_171599_("head_rot1", CubeListBuilder.m_171558_()
                .m_171514_(147, 209).m_171481_(-3.6763F, -2.45871F, -2.859F, 7.3526F, 4.91742F, 5.71802F)
                , PartPose.m_171423_(0.0F, -3.27828F, -4.56342F, 0.15708F, 0.0F, 0.0F));
        // This piece and rot3 are the only cranium-line pieces with negative pitch, −0.034907 and
        // −0.05236 rad, so they angle opposite to rot0 and rot1.
        skull.m_171599_("head_rot2", CubeListBuilder.m_171558_()
                .m_171514_(220, 184).m_171481_(-2.95216F, -2.17213F, -3.40882F, 5.90431F, 4.34425F, 6.81763F)
                , PartPose.m_171423_(0.0F, 0.6659F, -7.69733F, -0.034907F, 0.0F, 0.0F));
        skull.m_171599_("head_rot3", CubeListBuilder.m_171558_()
                .m_171514_(40, 231).m_171481_(-2.23773F, -1.50622F, -2.63908F, 4.47546F, 3.01245F, 5.27817F)
                , PartPose.m_171423_(0.0F, 1.22935F, -11.10615F, -0.05236F, 0.0F, 0.0F));
        // Pieces rot6 to rot12 sit at positive x, and rot13 to rot19 repeat them at negative x by
        // the pairing rule. For example, rot6 at (5.61657, 1.63914, −2.85901) with rotations (0,
        // −0.296706, 0.314159) becomes rot13 at (−5.61657, 1.63914, −2.85901) with (0, 0.296706,
        // −0.314159).
        skull.m_171599_("head_rot6", CubeListBuilder.m_171558_()
                .m_171514_(0, 182).m_171481_(-2.14451F, -2.86849F, -3.51878F, 4.28901F, 5.73698F, 7.03756F)
                , PartPose.m_171423_(5.61657F, 1.63914F, -2.85901F, 0.0F, -0.296706F, 0.314159F));
        // This piece carries all three rotations (0.244346, −0.418879, 0.610865). The pairing rule
        // flips only the last two, so rot14 keeps the 0.244346 pitch.
        skull.m_171599_("head_rot7", CubeListBuilder.m_171558_()
                .m_171514_(22, 221).m_171481_(-1.42966F, -2.30504F, -2.85901F, 2.85934F, 4.61008F, 5.71802F)
                , PartPose.m_171423_(7.55683F, 2.45871F, -0.21992F, 0.244346F, -0.418879F, 0.610865F));
        skull.m_171599_("head_rot8", CubeListBuilder.m_171558_()
                .m_171514_(90, 209).m_171481_(-1.73603F, -2.97094F, -2.74905F, 3.47206F, 5.94188F, 5.49809F)
                , PartPose.m_171423_(5.10597F, -2.15137F, 0.0F, 0.0F, -0.20944F, 0.279253F));
        // rot9, rot10 and rot11 share the rotation (0, −0.471239, −0.174533), so the three keep
        // one orientation and step forward together from z −6.15127 to about −8.
        skull.m_171599_("head_rot9", CubeListBuilder.m_171558_()
                .m_171514_(16, 239).m_171481_(-1.99133F, -1.35741F, -2.03429F, 3.98266F, 2.71482F, 4.06859F)
                , PartPose.m_171423_(3.68549F, -1.6207F, -6.15127F, 0.0F, -0.471239F, -0.174533F));
        // Only 0.05041 deep, this piece renders as a flat plate. Its rotation matches rot9 and
        // rot11, so it stays aligned with them.
        skull.m_171599_("head_rot10", CubeListBuilder.m_171558_()
                .m_171514_(46, 245).m_171481_(-1.73603F, -1.17813F, -0.0252F, 3.47206F, 2.35626F, 0.05041F)
                , PartPose.m_171423_(4.6302F, -1.79397F, -8.00952F, 0.0F, -0.471239F, -0.174533F));
        skull.m_171599_("head_rot11", CubeListBuilder.m_171558_()
                .m_171514_(0, 246).m_171481_(-1.81262F, -0.30734F, -0.35187F, 3.62524F, 0.61468F, 0.70376F)
                , PartPose.m_171423_(4.47283F, -3.3295F, -7.62036F, 0.0F, -0.471239F, -0.174533F));
        // Another near-flat piece, 0.112 deep, sharing rot6's exact rotation so that it lies
        // aligned with that side piece.
        skull.m_171599_("head_rot12", CubeListBuilder.m_171558_()
                .m_171514_(13, 240).m_171481_(-0.4032F, -1.12F, -0.056F, 0.8064F, 2.24F, 0.112F)
                , PartPose.m_171423_(6.7512F, 1.64587F, -6.3954F, 0.0F, -0.296706F, 0.314159F));
        // Mirror of rot6 under the pairing rule. rot14 to rot19 likewise mirror rot7 to rot12, in
        // the same order.
        skull.m_171599_("head_rot13", CubeListBuilder.m_171558_()
                .m_171514_(52, 173).m_171481_(-2.1445F, -2.86849F, -3.51878F, 4.28901F, 5.73698F, 7.03756F)
                , PartPose.m_171423_(-5.61657F, 1.63914F, -2.85901F, 0.0F, 0.296706F, -0.314159F));
        skull.m_171599_("head_rot14", CubeListBuilder.m_171558_()
                .m_171514_(236, 220).m_171481_(-1.42967F, -2.30504F, -2.85901F, 2.85934F, 4.61008F, 5.71802F)
                , PartPose.m_171423_(-7.55683F, 2.45871F, -0.21992F, 0.244346F, 0.418879F, -0.610865F));
        skull.m_171599_("head_rot15", CubeListBuilder.m_171558_()
                .m_171514_(72, 209).m_171481_(-1.73603F, -2.97094F, -2.74905F, 3.47206F, 5.94188F, 5.49809F)
                , PartPose.m_171423_(-5.10597F, -2.15137F, 0.0F, 0.0F, 0.20944F, -0.279253F));
        skull.m_171599_("head_rot16", CubeListBuilder.m_171558_()
                .m_171514_(16, 232).m_171481_(-1.99133F, -1.35741F, -2.03429F, 3.98266F, 2.71482F, 4.06859F)
                , PartPose.m_171423_(-3.68549F, -1.6207F, -6.15127F, 0.0F, 0.471239F, 0.174533F));
        skull.m_171599_("head_rot17", CubeListBuilder.m_171558_()
                .m_171514_(54, 245).m_171481_(-1.73603F, -1.17813F, -0.0252F, 3.47206F, 2.35626F, 0.05041F)
                , PartPose.m_171423_(-4.6302F, -1.79397F, -8.00952F, 0.0F, 0.471239F, 0.174533F));
        skull.m_171599_("head_rot18", CubeListBuilder.m_171558_()
                .m_171514_(9, 246).m_171481_(-1.81262F, -0.30734F, -0.35187F, 3.62524F, 0.61468F, 0.70376F)
                , PartPose.m_171423_(-4.47283F, -3.3295F, -7.62036F, 0.0F, 0.471239F, 0.174533F));
        skull.m_171599_("head_rot19", CubeListBuilder.m_171558_()
                .m_171514_(120, 240).m_171481_(-0.4032F, -1.12F, -0.056F, 0.8064F, 2.24F, 0.112F)
                , PartPose.m_171423_(-6.7512F, 1.64587F, -6.3954F, 0.0F, 0.296706F, -0.314159F));
        // rot20 and rot21 sit on the centre line at x 0 but each carries a z roll of 0.431969 rad,
        // so unlike the paired pieces they have no mirrored partner. rot21 sits just ahead of
        // rot20 and is smaller in every dimension.
        skull.m_171599_("head_rot20", CubeListBuilder.m_171558_()
                .m_171514_(246, 245).m_171481_(-0.86802F, -1.28058F, -0.19244F, 1.73603F, 2.56115F, 0.38487F)
                , PartPose.m_171423_(0.0F, -4.29444F, -7.84199F, 0.070686F, 0.0F, 0.431969F));
        // Same rotation as rot20 and an almost identical offset, only 0.2119 further forward, so
        // this smaller box lies almost entirely within rot20's.
        skull.m_171599_("head_rot21", CubeListBuilder.m_171558_()
                .m_171514_(231, 245).m_171481_(-0.36763F, -0.56346F, -0.10997F, 0.73526F, 1.12691F, 0.21992F)
                , PartPose.m_171423_(0.0F, -4.27773F, -8.05389F, 0.070686F, 0.0F, 0.431969F));
        // rot22 and rot23 sit far out at x 10.56714 and 8.00571, beyond the cranium's half-width
        // of 5.46338, and each has a strong yaw. rot24 and rot25 mirror them by the same rule.
        skull.m_171599_("head_rot22", CubeListBuilder.m_171558_()
                .m_171514_(194, 231).m_171481_(-1.17637F, -0.82346F, -3.0312F, 2.35274F, 1.64692F, 6.06241F)
                , PartPose.m_171423_(10.56714F, 2.02836F, 2.19975F, -0.275063F, 0.71883F, 0.0F));
        skull.m_171599_("head_rot23", CubeListBuilder.m_171558_()
                .m_171514_(228, 231).m_171481_(-0.96723F, -0.67707F, -2.88752F, 1.93447F, 1.35413F, 5.77504F)
                , PartPose.m_171423_(8.00571F, -3.36679F, 5.08561F, 0.0F, 0.54042F, 0.0F));
        // Mirror of rot22: the x offset and the yaw are negated, while the pitch of −0.275063 and
        // the zero roll carry over unchanged.
        skull.m_171599_("head_rot24", CubeListBuilder.m_171558_()
                .m_171514_(211, 231).m_171481_(-1.17637F, -0.82346F, -3.0312F, 2.35274F, 1.64692F, 6.06241F)
                , PartPose.m_171423_(-10.56714F, 2.02836F, 2.19975F, -0.275063F, -0.71883F, 0.0F));
        skull.m_171599_("head_rot25", CubeListBuilder.m_171558_()
                .m_171514_(0, 232).m_171481_(-0.96723F, -0.67707F, -2.88752F, 1.93447F, 1.35413F, 5.77504F)
                , PartPose.m_171423_(-8.00571F, -3.36679F, 5.08561F, 0.0F, -0.54042F, 0.0F));
        return skull;
    }
    /**
     * The jaw holder has no cubes of its own and sits 2.464 below and 3.36 ahead of the head
     * pivot. Any rotation given to it swings both jaw pieces together, while the head's own cubes
     * stay put. Nothing hangs from it, so create discards the returned part.
     */
    private static PartDefinition bone_jaw(PartDefinition part) {
        PartDefinition hinge = part.m_171599_("jaw", CubeListBuilder.m_171558_()
                , PartPose.m_171423_(0.0F, 2.464F, -3.36F, 0.0F, 0.0F, 0.0F));
        // Main jaw piece, pitched only 0.017453 rad (1 degree). Its depth of 8.68699 matches the
        // head's second direct cube, which it lies under.
        hinge.m_171599_("jaw_rot0", CubeListBuilder.m_171558_()
                .m_171514_(174, 209).m_171481_(-2.089F, -0.73253F, -4.34349F, 4.178F, 1.46505F, 8.68699F)
                , PartPose.m_171423_(0.0F, 1.52477F, -4.52151F, 0.017453F, 0.0F, 0.0F));
        // Rear jaw piece, behind and below rot0 and pitched 0.261799 rad (15 degrees).
        hinge.m_171599_("jaw_rot1", CubeListBuilder.m_171558_()
                .m_171514_(122, 239).m_171481_(-1.58853F, -1.12691F, -1.92434F, 3.17706F, 2.25382F, 3.84866F)
                , PartPose.m_171423_(0.0F, 2.39556F, -1.44257F, 0.261799F, 0.0F, 0.0F));
        return hinge;
    }
    /**
     * The left ear holder sits at x 4.48 on the head and holds three stacked pieces rising to y
     * −13.7728, plus two thin plates. Going up the stack, the x rotation grows from −0.129154 to
     * −0.321141 and the z rotation from 0.240855 to 0.376991, while each piece shrinks, so the ear
     * bends and narrows toward its tip.
     */
    private static PartDefinition bone_ear_l(PartDefinition part) {
        PartDefinition hull = part.m_171599_("ear_l", CubeListBuilder.m_171558_()
                , PartPose.m_171423_(4.48F, -4.48F, 1.12F, 0.0F, 0.0F, 0.0F));
        // Base of the ear, the widest piece at 5.11557 by 8.80246. The yaw of 0.139626 is shared
        // by all five ear pieces, so only pitch and roll change along the ear.
        hull.m_171599_("ear_l_rot0", CubeListBuilder.m_171558_()
                .m_171514_(184, 184).m_171481_(-2.55779F, -4.40123F, -1.72013F, 5.11557F, 8.80246F, 3.44025F)
                , PartPose.m_171423_(1.01194F, -3.91212F, 0.21662F, -0.129154F, 0.139626F, 0.240855F));
        hull.m_171599_("ear_l_rot1", CubeListBuilder.m_171558_()
                .m_171514_(96, 231).m_171481_(-1.76246F, -3.10117F, -1.32307F, 3.52492F, 6.20234F, 2.64615F)
                , PartPose.m_171423_(2.74892F, -9.44985F, 1.13649F, -0.21293F, 0.139626F, 0.303687F));
        // The top piece, 4.58314 high, is placed 13.7728 above the ear holder and has the ear's
        // steepest pitch and roll.
        hull.m_171599_("ear_l_rot2", CubeListBuilder.m_171558_()
                .m_171514_(244, 231).m_171481_(-1.00105F, -2.29157F, -0.94782F, 2.00209F, 4.58314F, 1.89563F)
                , PartPose.m_171423_(4.37145F, -13.7728F, 2.62277F, -0.321141F, 0.139626F, 0.376991F));
        // rot3 and rot4 are plates only 0.15035 and 0.14164 deep that copy the rotations of rot0
        // and rot1 exactly. Each sits just in front of its piece: this one centres at z −1.60881,
        // against rot0's front face at 0.21662 − 1.72013 ≈ −1.504.
        hull.m_171599_("ear_l_rot3", CubeListBuilder.m_171558_()
                .m_171514_(33, 232).m_171481_(-1.64203F, -3.16653F, -0.07518F, 3.28406F, 6.33305F, 0.15035F)
                , PartPose.m_171423_(1.0209F, -3.88972F, -1.60881F, -0.129154F, 0.139626F, 0.240855F));
        hull.m_171599_("ear_l_rot4", CubeListBuilder.m_171558_()
                .m_171514_(239, 239).m_171481_(-0.99015F, -1.98874F, -0.07082F, 1.98031F, 3.97748F, 0.14164F)
                , PartPose.m_171423_(2.731F, -9.09514F, -0.28367F, -0.21293F, 0.139626F, 0.303687F));
        return hull;
    }
    /**
     * Mirror of ear_l by the head's pairing rule: the holder is at x −4.48, and each child's x
     * offset and y and z rotations are negated. Each piece has its own texture offset, so the two
     * ears can be painted differently.
     */
    private static PartDefinition bone_ear_r(PartDefinition part) {
        PartDefinition hull = part.m_171599_("ear_r", CubeListBuilder.m_171558_()
                , PartPose.m_171423_(-4.48F, -4.48F, 1.12F, 0.0F, 0.0F, 0.0F));
        hull.m_171599_("ear_r_rot0", CubeListBuilder.m_171558_()
                .m_171514_(202, 184).m_171481_(-2.55778F, -4.40123F, -1.72013F, 5.11557F, 8.80246F, 3.44025F)
                , PartPose.m_171423_(-1.01194F, -3.91212F, 0.21662F, -0.129154F, -0.139626F, -0.240855F));
        hull.m_171599_("ear_r_rot1", CubeListBuilder.m_171558_()
                .m_171514_(109, 231).m_171481_(-1.76246F, -3.10117F, -1.32307F, 3.52492F, 6.20234F, 2.64615F)
                , PartPose.m_171423_(-2.74892F, -9.44985F, 1.13649F, -0.21293F, -0.139626F, -0.303687F));
        hull.m_171599_("ear_r_rot2", CubeListBuilder.m_171558_()
                .m_171514_(244, 238).m_171481_(-1.00104F, -2.29157F, -0.94782F, 2.00209F, 4.58314F, 1.89563F)
                , PartPose.m_171423_(-4.37145F, -13.7728F, 2.62277F, -0.321141F, -0.139626F, -0.376991F));
        hull.m_171599_("ear_r_rot3", CubeListBuilder.m_171558_()
                .m_171514_(33, 239).m_171481_(-1.64203F, -3.16653F, -0.07518F, 3.28406F, 6.33305F, 0.15035F)
                , PartPose.m_171423_(-1.0209F, -3.88972F, -1.60881F, -0.129154F, -0.139626F, -0.240855F));
        hull.m_171599_("ear_r_rot4", CubeListBuilder.m_171558_()
                .m_171514_(106, 240).m_171481_(-0.99016F, -1.98874F, -0.07082F, 1.98031F, 3.97748F, 0.14164F)
                , PartPose.m_171423_(-2.731F, -9.09514F, -0.28367F, -0.21293F, -0.139626F, -0.303687F));
        return hull;
    }
    /**
     * The left ruff holder sits on the neck at (5.6, 1.12, 2.24), with three pieces stacked
     * downward at y −3.99879, 1.37671 and 6.47468. Going down, the yaw widens from 0.315252 to
     * 0.725575 rad, so the lower pieces turn further.
     */
    private static PartDefinition bone_ruff_l(PartDefinition part) {
        PartDefinition ruff = part.m_171599_("ruff_l", CubeListBuilder.m_171558_()
                , PartPose.m_171423_(5.6F, 1.12F, 2.24F, 0.0F, 0.0F, 0.0F));
        // Top ruff piece. It is the only ruff piece with a small positive pitch (0.004263 rad);
        // the two below it have negative pitch.
        ruff.m_171599_("ruff_l_rot0", CubeListBuilder.m_171558_()
                .m_171514_(97, 128).m_171481_(-2.80984F, -3.69245F, -4.15373F, 5.61967F, 7.38489F, 8.30747F)
                , PartPose.m_171423_(1.766F, -3.99879F, 0.47821F, 0.004263F, 0.315252F, 0.254364F));
        ruff.m_171599_("ruff_l_rot1", CubeListBuilder.m_171558_()
                .m_171514_(186, 127).m_171481_(-2.79885F, -3.57594F, -4.27832F, 5.59771F, 7.15188F, 8.55664F)
                , PartPose.m_171423_(2.79885F, 1.37671F, 0.26656F, -0.086592F, 0.417202F, 0.363378F));
        // Lowest and smallest ruff piece, placed closest to the centre line at x 0.96628 and yawed
        // the most.
        ruff.m_171599_("ruff_l_rot2", CubeListBuilder.m_171558_()
                .m_171514_(143, 158).m_171481_(-2.51012F, -2.9541F, -3.93818F, 5.02024F, 5.90819F, 7.87635F)
                , PartPose.m_171423_(0.96628F, 6.47468F, 0.0773F, -0.206706F, 0.725575F, 0.254364F));
        return ruff;
    }
    /**
     * Right ruff, built from ruff_l by the same negation rule: x offsets and y and z rotations are
     * flipped, and each piece has its own texture offset.
     */
    private static PartDefinition bone_ruff_r(PartDefinition part) {
        PartDefinition ruff = part.m_171599_("ruff_r", CubeListBuilder.m_171558_()
                , PartPose.m_171423_(-5.6F, 1.12F, 2.24F, 0.0F, 0.0F, 0.0F));
        ruff.m_171599_("ruff_r_rot0", CubeListBuilder.m_171558_()
                .m_171514_(125, 128).m_171481_(-2.80983F, -3.69245F, -4.15373F, 5.61967F, 7.38489F, 8.30747F)
                , PartPose.m_171423_(-1.766F, -3.99879F, 0.47821F, 0.004263F, -0.315252F, -0.254364F));
        ruff.m_171599_("ruff_r_rot1", CubeListBuilder.m_171558_()
                .m_171514_(215, 127).m_171481_(-2.79886F, -3.57594F, -4.27832F, 5.59771F, 7.15188F, 8.55664F)
                , PartPose.m_171423_(-2.79885F, 1.37671F, 0.26656F, -0.086592F, -0.417202F, -0.363378F));
        ruff.m_171599_("ruff_r_rot2", CubeListBuilder.m_171558_()
                .m_171514_(169, 158).m_171481_(-2.51012F, -2.9541F, -3.93818F, 5.02024F, 5.90819F, 7.87635F)
                , PartPose.m_171423_(-0.96628F, 6.47468F, 0.0773F, -0.206706F, -0.725575F, -0.254364F));
        return ruff;
    }
    /**
     * Upper foreleg holder on the chest, 5.6 out to the side and 3.36 down. Its box is centred on
     * y 4.424 with a half-height of 5.376, so before the 0.10472 rad (6 degree) pitch it spans y
     * −0.952 to 9.8, and the shin pivot at 9.52 falls just above the bottom end.
     */
    private static PartDefinition bone_front_leg_l(PartDefinition part) {
        PartDefinition shoulder = part.m_171599_("front_leg_l", CubeListBuilder.m_171558_()
                , PartPose.m_171423_(5.6F, 3.36F, -1.12F, 0.0F, 0.0F, 0.0F));
        shoulder.m_171599_("front_leg_l_rot0", CubeListBuilder.m_171558_()
                .m_171514_(34, 91).m_171481_(-2.128F, -5.376F, -2.632F, 4.256F, 10.752F, 5.264F)
                , PartPose.m_171423_(0.0F, 4.424F, 0.0F, 0.10472F, 0.0F, 0.0F));
        return shoulder;
    }
    /**
     * Shin holder, 9.52 below and 1.12 ahead of the upper leg pivot. Its piece is centred at y
     * 3.08 with a half-height of 4.312, so it spans −1.232 to 7.392, and the paw pivot at 7.056
     * sits inside that lower end.
     */
    private static PartDefinition bone_front_shin_l(PartDefinition part) {
        PartDefinition forearm = part.m_171599_("front_shin_l", CubeListBuilder.m_171558_()
                , PartPose.m_171423_(0.0F, 9.52F, -1.12F, 0.0F, 0.0F, 0.0F));
        // Shin box, pitched only 0.05236 rad (3 degrees), about half the upper leg's pitch, so the
        // foreleg stays nearly straight at rest.
        forearm.m_171599_("front_shin_l_rot0", CubeListBuilder.m_171558_()
                .m_171514_(242, 208).m_171481_(-1.568F, -4.312F, -1.68F, 3.136F, 8.624F, 3.36F)
                , PartPose.m_171423_(0.0F, 3.08F, 0.0F, 0.05236F, 0.0F, 0.0F));
        return forearm;
    }
    /**
     * The paw holder carries the foot block and three claws as unrotated cubes, so they move only
     * with the paw itself. The claws are 0.9632 wide with origins 1.288 apart (0.8064, −0.4816,
     * −1.7696), which spans x −1.7696 to 1.7696 symmetrically. They start at z −4.172, 0.644 ahead
     * of the foot block's front face at −3.528.
     */
    private static PartDefinition bone_front_paw_l(PartDefinition part) {
        PartDefinition paw = part.m_171599_("front_paw_l", CubeListBuilder.m_171558_()
                .m_171514_(0, 197).m_171481_(-2.324F, -1.792F, -3.528F, 4.648F, 4.256F, 7.056F)
                .m_171514_(233, 239).m_171481_(0.8064F, -0.644F, -4.172F, 0.9632F, 2.744F, 1.736F)
                .m_171514_(40, 240).m_171481_(-0.4816F, -0.644F, -4.172F, 0.9632F, 2.744F, 1.736F)
                .m_171514_(46, 240).m_171481_(-1.7696F, -0.644F, -4.172F, 0.9632F, 2.744F, 1.736F)
                , PartPose.m_171423_(0.0F, 7.056F, -2.24F, 0.0F, 0.0F, 0.0F));
        // Heel piece placed above and behind the foot block's centre, at y −1.288 and z 1.008, and
        // pitched 0.10472 rad. All four paws use this exact pose for their heel piece.
        paw.m_171599_("front_paw_l_rot1", CubeListBuilder.m_171558_()
                .m_171514_(122, 231).m_171481_(-2.072F, -1.288F, -2.296F, 4.144F, 2.576F, 4.592F)
                , PartPose.m_171423_(0.0F, -1.288F, 1.008F, 0.10472F, 0.0F, 0.0F));
        // Three small pads sit at x 1.3216, 0 and −1.3216 in front of the foot block, each pitched
        // −0.15708 rad (−9 degrees). Only the front paws carry them; the hind paws have just the
        // foot block, the claws and the heel piece.
        paw.m_171599_("front_paw_l_rot5", CubeListBuilder.m_171558_()
                .m_171514_(118, 244).m_171481_(-0.22526F, -0.40737F, -0.52719F, 0.45051F, 0.81474F, 1.05438F)
                , PartPose.m_171423_(1.3216F, 1.30708F, -4.35692F, -0.15708F, 0.0F, 0.0F));
        paw.m_171599_("front_paw_l_rot6", CubeListBuilder.m_171558_()
                .m_171514_(107, 245).m_171481_(-0.22526F, -0.40737F, -0.52719F, 0.45051F, 0.81474F, 1.05438F)
                , PartPose.m_171423_(0.0F, 1.30708F, -4.35692F, -0.15708F, 0.0F, 0.0F));
        paw.m_171599_("front_paw_l_rot7", CubeListBuilder.m_171558_()
                .m_171514_(118, 246).m_171481_(-0.22526F, -0.40737F, -0.52719F, 0.45051F, 0.81474F, 1.05438F)
                , PartPose.m_171423_(-1.3216F, 1.30708F, -4.35692F, -0.15708F, 0.0F, 0.0F));
        return paw;
    }
    /**
     * Right upper foreleg: the same pose as the left with x negated. The child box and its pitch
     * involve no x offset, so they are identical, and only the texture offset differs, (176, 95)
     * against the left's (34, 91).
     */
    private static PartDefinition bone_front_leg_r(PartDefinition part) {
        PartDefinition shoulder = part.m_171599_("front_leg_r", CubeListBuilder.m_171558_()
                , PartPose.m_171423_(-5.6F, 3.36F, -1.12F, 0.0F, 0.0F, 0.0F));
        shoulder.m_171599_("front_leg_r_rot0", CubeListBuilder.m_171558_()
                .m_171514_(176, 95).m_171481_(-2.128F, -5.376F, -2.632F, 4.256F, 10.752F, 5.264F)
                , PartPose.m_171423_(0.0F, 4.424F, 0.0F, 0.10472F, 0.0F, 0.0F));
        return shoulder;
    }
    /**
     * Right shin, identical to the left shin apart from its texture offset. Shins have no x
     * offset, so nothing here needs mirroring.
     */
    private static PartDefinition bone_front_shin_r(PartDefinition part) {
        PartDefinition forearm = part.m_171599_("front_shin_r", CubeListBuilder.m_171558_()
                , PartPose.m_171423_(0.0F, 9.52F, -1.12F, 0.0F, 0.0F, 0.0F));
        forearm.m_171599_("front_shin_r_rot0", CubeListBuilder.m_171558_()
                .m_171514_(108, 209).m_171481_(-1.568F, -4.312F, -1.68F, 3.136F, 8.624F, 3.36F)
                , PartPose.m_171423_(0.0F, 3.08F, 0.0F, 0.05236F, 0.0F, 0.0F));
        return forearm;
    }
    /**
     * Right front paw, geometrically identical to the left. The claw row and pad row are already
     * symmetric about x 0, so the same origins serve both sides, and only the texture offsets
     * change.
     */
    private static PartDefinition bone_front_paw_r(PartDefinition part) {
        PartDefinition paw = part.m_171599_("front_paw_r", CubeListBuilder.m_171558_()
                .m_171514_(24, 197).m_171481_(-2.324F, -1.792F, -3.528F, 4.648F, 4.256F, 7.056F)
                .m_171514_(52, 240).m_171481_(0.8064F, -0.644F, -4.172F, 0.9632F, 2.744F, 1.736F)
                .m_171514_(58, 240).m_171481_(-0.4816F, -0.644F, -4.172F, 0.9632F, 2.744F, 1.736F)
                .m_171514_(64, 240).m_171481_(-1.7696F, -0.644F, -4.172F, 0.9632F, 2.744F, 1.736F)
                , PartPose.m_171423_(0.0F, 7.056F, -2.24F, 0.0F, 0.0F, 0.0F));
        paw.m_171599_("front_paw_r_rot1", CubeListBuilder.m_171558_()
                .m_171514_(140, 231).m_171481_(-2.072F, -1.288F, -2.296F, 4.144F, 2.576F, 4.592F)
                , PartPose.m_171423_(0.0F, -1.288F, 1.008F, 0.10472F, 0.0F, 0.0F));
        paw.m_171599_("front_paw_r_rot5", CubeListBuilder.m_171558_()
                .m_171514_(122, 246).m_171481_(-0.22526F, -0.40737F, -0.52719F, 0.45051F, 0.81474F, 1.05438F)
                , PartPose.m_171423_(1.3216F, 1.30708F, -4.35692F, -0.15708F, 0.0F, 0.0F));
        paw.m_171599_("front_paw_r_rot6", CubeListBuilder.m_171558_()
                .m_171514_(126, 246).m_171481_(-0.22526F, -0.40737F, -0.52719F, 0.45051F, 0.81474F, 1.05438F)
                , PartPose.m_171423_(0.0F, 1.30708F, -4.35692F, -0.15708F, 0.0F, 0.0F));
        paw.m_171599_("front_paw_r_rot7", CubeListBuilder.m_171558_()
                .m_171514_(130, 246).m_171481_(-0.22526F, -0.40737F, -0.52719F, 0.45051F, 0.81474F, 1.05438F)
                , PartPose.m_171423_(-1.3216F, 1.30708F, -4.35692F, -0.15708F, 0.0F, 0.0F));
        return paw;
    }
    /**
     * Hip holder on the body at x 5.6, 7.84 back. The thigh box is centred at y 4.368 with a
     * half-height of 5.712, so before its −0.331613 rad (−19 degree) pitch it spans −1.344 to
     * 10.08. The shin pivot is placed at exactly 10.08, the thigh's lower end.
     */
    private static PartDefinition bone_hind_leg_l(PartDefinition part) {
        PartDefinition hip = part.m_171599_("hind_leg_l", CubeListBuilder.m_171558_()
                , PartPose.m_171423_(5.6F, 0.0F, 7.84F, 0.0F, 0.0F, 0.0F));
        hip.m_171599_("hind_leg_l_rot0", CubeListBuilder.m_171558_()
                .m_171514_(219, 24).m_171481_(-2.856F, -5.712F, -4.032F, 5.712F, 11.424F, 8.064F)
                , PartPose.m_171423_(0.0F, 4.368F, 1.12F, -0.331613F, 0.0F, 0.0F));
        return hip;
    }
    /**
     * Hind shin holder, 10.08 down and 4.48 back from the hip. Its piece is pitched the opposite
     * way to the thigh, by 0.401426 rad (23 degrees), which gives the hind leg its bent shape at
     * rest.
     */
    private static PartDefinition bone_hind_shin_l(PartDefinition part) {
        PartDefinition shin = part.m_171599_("hind_shin_l", CubeListBuilder.m_171558_()
                , PartPose.m_171423_(0.0F, 10.08F, 4.48F, 0.0F, 0.0F, 0.0F));
        shin.m_171599_("hind_shin_l_rot0", CubeListBuilder.m_171558_()
                .m_171514_(121, 209).m_171481_(-1.568F, -4.312F, -1.68F, 3.136F, 8.624F, 3.36F)
                , PartPose.m_171423_(0.0F, 3.64F, -1.344F, 0.401426F, 0.0F, 0.0F));
        return shin;
    }
    /**
     * The hind paw sits 7.616 below and 4.48 ahead of the shin pivot, undoing the shin holder's
     * backward step. The paw ends at z 7.84 + 4.48 − 4.48 = 7.84 relative to the body, directly
     * under the hip.
     */
    private static PartDefinition bone_hind_paw_l(PartDefinition part) {
        PartDefinition paw = part.m_171599_("hind_paw_l", CubeListBuilder.m_171558_()
                .m_171514_(74, 197).m_171481_(-2.324F, -1.792F, -3.528F, 4.648F, 4.256F, 7.056F)
                .m_171514_(70, 240).m_171481_(0.8064F, -0.644F, -4.172F, 0.9632F, 2.744F, 1.736F)
                .m_171514_(76, 240).m_171481_(-0.4816F, -0.644F, -4.172F, 0.9632F, 2.744F, 1.736F)
                .m_171514_(82, 240).m_171481_(-1.7696F, -0.644F, -4.172F, 0.9632F, 2.744F, 1.736F)
                , PartPose.m_171423_(0.0F, 7.616F, -4.48F, 0.0F, 0.0F, 0.0F));
        paw.m_171599_("hind_paw_l_rot1", CubeListBuilder.m_171558_()
                .m_171514_(158, 231).m_171481_(-2.072F, -1.288F, -2.296F, 4.144F, 2.576F, 4.592F)
                , PartPose.m_171423_(0.0F, -1.288F, 1.008F, 0.10472F, 0.0F, 0.0F));
        return paw;
    }
    /**
     * Right hip: the left hip with x negated and a different texture offset for its thigh.
     */
    private static PartDefinition bone_hind_leg_r(PartDefinition part) {
        PartDefinition hip = part.m_171599_("hind_leg_r", CubeListBuilder.m_171558_()
                , PartPose.m_171423_(-5.6F, 0.0F, 7.84F, 0.0F, 0.0F, 0.0F));
        hip.m_171599_("hind_leg_r_rot0", CubeListBuilder.m_171558_()
                .m_171514_(81, 27).m_171481_(-2.856F, -5.712F, -4.032F, 5.712F, 11.424F, 8.064F)
                , PartPose.m_171423_(0.0F, 4.368F, 1.12F, -0.331613F, 0.0F, 0.0F));
        return hip;
    }
    /**
     * Right hind shin, the same as the left apart from its texture offset.
     */
    private static PartDefinition bone_hind_shin_r(PartDefinition part) {
        PartDefinition shin = part.m_171599_("hind_shin_r", CubeListBuilder.m_171558_()
                , PartPose.m_171423_(0.0F, 10.08F, 4.48F, 0.0F, 0.0F, 0.0F));
        shin.m_171599_("hind_shin_r_rot0", CubeListBuilder.m_171558_()
                .m_171514_(134, 209).m_171481_(-1.568F, -4.312F, -1.68F, 3.136F, 8.624F, 3.36F)
                , PartPose.m_171423_(0.0F, 3.64F, -1.344F, 0.401426F, 0.0F, 0.0F));
        return shin;
    }
    /**
     * Right hind paw. Like the left hind paw, it has the foot block, three claws and a heel piece
     * but no toe pads.
     */
    private static PartDefinition bone_hind_paw_r(PartDefinition part) {
        PartDefinition paw = part.m_171599_("hind_paw_r", CubeListBuilder.m_171558_()
                .m_171514_(98, 197).m_171481_(-2.324F, -1.792F, -3.528F, 4.648F, 4.256F, 7.056F)
                .m_171514_(88, 240).m_171481_(0.8064F, -0.644F, -4.172F, 0.9632F, 2.744F, 1.736F)
                .m_171514_(94, 240).m_171481_(-0.4816F, -0.644F, -4.172F, 0.9632F, 2.744F, 1.736F)
                .m_171514_(100, 240).m_171481_(-1.7696F, -0.644F, -4.172F, 0.9632F, 2.744F, 1.736F)
                , PartPose.m_171423_(0.0F, 7.616F, -4.48F, 0.0F, 0.0F, 0.0F));
        paw.m_171599_("hind_paw_r_rot1", CubeListBuilder.m_171558_()
                .m_171514_(176, 231).m_171481_(-2.072F, -1.288F, -2.296F, 4.144F, 2.576F, 4.592F)
                , PartPose.m_171423_(0.0F, -1.288F, 1.008F, 0.10472F, 0.0F, 0.0F));
        return paw;
    }
    /**
     * First segment holder of tail 01, attached 15.7696 behind the body pivot and 2.968 up. Like
     * every tail holder, it has zero rotation and no cubes, so all of a tail's bending comes from
     * the pitch and yaw of its pieces. No tail piece in this file has a z roll.
     */
    private static PartDefinition bone_tail_01_1(PartDefinition part) {
        PartDefinition tail_place = part.m_171599_("tail_01_1", CubeListBuilder.m_171558_()
                , PartPose.m_171423_(2.75746F, -2.968F, 15.7696F, 0.0F, 0.0F, 0.0F));
        // Tail pieces are centred boxes like the rest of the model (−1.96 + 3.92 = 1.96 on x, and
        // likewise on y and z). Every tail begins with a first piece 3.92 wide.
        tail_place.m_171599_("tail_01_1_rot0", CubeListBuilder.m_171558_()
                .m_171514_(159, 172).m_171481_(-1.96F, -1.89969F, -4.24001F, 3.92F, 3.79938F, 8.48002F)
                , PartPose.m_171423_(2.25958F, -1.64725F, 2.51966F, 0.452962F, 0.731033F, 0.0F));
        return tail_place;
    }
    /**
     * The segment 2 holder sits at (4.47836, −3.26475, 4.99383) in segment 1's frame. Every tail's
     * segment 2 has exactly two pieces.
     */
    private static PartDefinition bone_tail_01_2(PartDefinition part) {
        PartDefinition tail_place = part.m_171599_("tail_01_2", CubeListBuilder.m_171558_()
                , PartPose.m_171423_(4.47836F, -3.26475F, 4.99383F, 0.0F, 0.0F, 0.0F));
        tail_place.m_171599_("tail_01_2_rot0", CubeListBuilder.m_171558_()
                .m_171514_(170, 220).m_171481_(-2.58755F, -2.48942F, -2.89275F, 5.17509F, 4.97884F, 5.78551F)
                , PartPose.m_171423_(1.76814F, -0.89419F, 1.26135F, 0.390552F, 0.951144F, 0.0F));
        // Second piece of segment 2, wider than the first (6.0192 against 5.17509), with its yaw
        // turned further, from 0.951144 to 1.085135 rad, so the tail thickens as it keeps turning.
        tail_place.m_171599_("tail_01_2_rot1", CubeListBuilder.m_171558_()
                .m_171514_(122, 197).m_171481_(-3.0096F, -2.88059F, -2.83177F, 6.0192F, 5.76118F, 5.66354F)
                , PartPose.m_171423_(5.53024F, -2.591F, 3.58282F, 0.340284F, 1.085135F, 0.0F));
        return tail_place;
    }
    /**
     * Segment 3 is the thickest part of each tail: in every tail, its third piece is 10.08 by
     * 9.184, the largest tail cross-section in the file, and every tail's segment 3 has four
     * pieces.
     */
    private static PartDefinition bone_tail_01_3(PartDefinition part) {
        PartDefinition tail_place = part.m_171599_("tail_01_3", CubeListBuilder.m_171558_()
                , PartPose.m_171423_(7.38723F, -3.33445F, 4.56299F, 0.0F, 0.0F, 0.0F));
        tail_place.m_171599_("tail_01_3_rot0", CubeListBuilder.m_171558_()
                .m_171514_(123, 144).m_171481_(-3.90794F, -3.657F, -3.23595F, 7.81589F, 7.314F, 6.4719F)
                , PartPose.m_171423_(2.37257F, -0.71596F, 0.88556F, 0.275525F, 1.213563F, 0.0F));
        tail_place.m_171599_("tail_01_3_rot1", CubeListBuilder.m_171558_()
                .m_171514_(153, 128).m_171481_(-4.56201F, -4.20321F, -3.19227F, 9.12402F, 8.40643F, 6.38453F)
                , PartPose.m_171423_(7.08655F, -1.90967F, 2.39F, 0.196703F, 1.310087F, 0.0F));
        // This is the 10.08 by 9.184 piece. Its pitch of 0.114189 rad is lower than the two pieces
        // before it, so the tail levels off here.
        tail_place.m_171599_("tail_01_3_rot2", CubeListBuilder.m_171558_()
                .m_171514_(138, 96).m_171481_(-5.04F, -4.592F, -3.12408F, 10.08F, 9.184F, 6.24816F)
                , PartPose.m_171423_(11.96831F, -2.70005F, 3.5779F, 0.114189F, 1.354419F, 0.0F));
        // The piece offsets here run up to x 16.99639, and the next holder is placed at 19.48959,
        // so segment 4 begins beyond the last piece's centre.
        tail_place.m_171599_("tail_01_3_rot3", CubeListBuilder.m_171558_()
                .m_171514_(54, 98).m_171481_(-4.95017F, -4.52576F, -3.13794F, 9.90034F, 9.05151F, 6.27588F)
                , PartPose.m_171423_(16.99639F, -3.08793F, 4.71967F, 0.03619F, 1.340667F, 0.0F));
        return tail_place;
    }
    /**
     * Segment 4 tapers again across four pieces, from 9.16211 down to 2.96526 wide, and its pitch
     * turns slightly negative.
     */
    private static PartDefinition bone_tail_01_4(PartDefinition part) {
        PartDefinition tail_place = part.m_171599_("tail_01_4", CubeListBuilder.m_171558_()
                , PartPose.m_171423_(19.48959F, -3.18064F, 5.30378F, 0.0F, 0.0F, 0.0F));
        tail_place.m_171599_("tail_01_4_rot0", CubeListBuilder.m_171558_()
                .m_171514_(209, 143).m_171481_(-4.58106F, -4.24541F, -2.67356F, 9.16211F, 8.49081F, 5.34712F)
                , PartPose.m_171423_(2.01415F, 0.04579F, 0.58547F, -0.021828F, 1.287913F, 0.0F));
        tail_place.m_171599_("tail_01_4_rot1", CubeListBuilder.m_171558_()
                .m_171514_(29, 159).m_171481_(-3.60481F, -3.30108F, -2.72219F, 7.20961F, 6.60217F, 5.44438F)
                , PartPose.m_171423_(6.23629F, 0.20847F, 1.95361F, -0.051095F, 1.22758F, 0.0F));
        tail_place.m_171599_("tail_01_4_rot2", CubeListBuilder.m_171558_()
                .m_171514_(146, 197).m_171481_(-2.59878F, -2.35022F, -3.28224F, 5.19755F, 4.70043F, 6.56447F)
                , PartPose.m_171423_(10.88828F, 0.50366F, 3.88877F, -0.064353F, 1.135745F, 0.0F));
        tail_place.m_171599_("tail_01_4_rot3", CubeListBuilder.m_171558_()
                .m_171514_(207, 239).m_171481_(-1.48263F, -1.27617F, -1.68431F, 2.96526F, 2.55234F, 3.36861F)
                , PartPose.m_171423_(14.63975F, 0.77557F, 5.7597F, -0.065464F, 1.0528F, 0.0F));
        return tail_place;
    }
    /**
     * Tip segment: five pieces shrinking to 0.1792 by 0.14336. Every tail ends on a piece of that
     * size.
     */
    private static PartDefinition bone_tail_01_5(PartDefinition part) {
        PartDefinition tail_place = part.m_171599_("tail_01_5", CubeListBuilder.m_171558_()
                , PartPose.m_171423_(16.07326F, 0.88374F, 6.57666F, 0.0F, 0.0F, 0.0F));
        // Only 0.20158 deep, this first tip piece is a thin plate at the joint. Its offset from
        // the tip holder is under 0.1 on each axis.
        tail_place.m_171599_("tail_01_5_rot0", CubeListBuilder.m_171558_()
                .m_171514_(83, 245).m_171481_(-1.18915F, -1.01643F, -0.10079F, 2.3783F, 2.03287F, 0.20158F)
                , PartPose.m_171423_(0.07612F, 0.00553F, 0.04767F, -0.061565F, 1.01132F, 0.0F));
        tail_place.m_171599_("tail_01_5_rot1", CubeListBuilder.m_171558_()
                .m_171514_(111, 244).m_171481_(-0.72144F, -0.60636F, -1.01812F, 1.44287F, 1.21271F, 2.03624F)
                , PartPose.m_171423_(0.93886F, 0.06615F, 0.68949F, -0.055813F, 0.923899F, 0.0F));
        tail_place.m_171599_("tail_01_5_rot2", CubeListBuilder.m_171558_()
                .m_171514_(134, 246).m_171481_(-0.35469F, -0.28832F, -0.59817F, 0.70939F, 0.57664F, 1.19634F)
                , PartPose.m_171423_(2.15878F, 0.14967F, 1.64879F, -0.05016F, 0.870546F, 0.0F));
        tail_place.m_171599_("tail_01_5_rot3", CubeListBuilder.m_171558_()
                .m_171514_(169, 246).m_171481_(-0.16302F, -0.13075F, -0.36504F, 0.32604F, 0.26151F, 0.73009F)
                , PartPose.m_171423_(2.85052F, 0.19443F, 2.22529F, -0.04883F, 0.885286F, 0.0F));
        // The smallest tail 01 piece, at 0.1792 by 0.14336 by 0.22444, sitting 3.18758 out in x
        // from the tip holder.
        tail_place.m_171599_("tail_01_5_rot4", CubeListBuilder.m_171558_()
                .m_171514_(175, 246).m_171481_(-0.0896F, -0.07168F, -0.11222F, 0.1792F, 0.14336F, 0.22444F)
                , PartPose.m_171423_(3.18758F, 0.21562F, 2.49855F, -0.048653F, 0.903793F, 0.0F));
        return tail_place;
    }
    /**
     * Tail 02's first segment has a single piece, longer than tail 01's (9.02167 deep against
     * 8.48002) and pitched much less, at 0.085896 rad.
     */
    private static PartDefinition bone_tail_02_1(PartDefinition part) {
        PartDefinition tail_place = part.m_171599_("tail_02_1", CubeListBuilder.m_171558_()
                , PartPose.m_171423_(2.34828F, -2.968F, 15.61504F, 0.0F, 0.0F, 0.0F));
        tail_place.m_171599_("tail_02_1_rot0", CubeListBuilder.m_171558_()
                .m_171514_(55, 160).m_171481_(-1.96F, -1.89909F, -4.51083F, 3.92F, 3.79819F, 9.02167F)
                , PartPose.m_171423_(2.59792F, -0.34615F, 3.06771F, 0.085896F, 0.702667F, 0.0F));
        return tail_place;
    }
    /**
     * Segment 2 holder of tail 02, placed 5.19584 out in x and 6.13543 back in segment 1's frame.
     */
    private static PartDefinition bone_tail_02_2(PartDefinition part) {
        PartDefinition tail_place = part.m_171599_("tail_02_2", CubeListBuilder.m_171558_()
                , PartPose.m_171423_(5.19584F, -0.6923F, 6.13543F, 0.0F, 0.0F, 0.0F));
        tail_place.m_171599_("tail_02_2_rot0", CubeListBuilder.m_171558_()
                .m_171514_(170, 197).m_171481_(-2.69291F, -2.58935F, -3.19031F, 5.38583F, 5.17871F, 6.38062F)
                , PartPose.m_171423_(1.8922F, -0.51741F, 1.87599F, 0.191797F, 0.7897F, 0.0F));
        tail_place.m_171599_("tail_02_2_rot1", CubeListBuilder.m_171558_()
                .m_171514_(0, 169).m_171481_(-3.14222F, -2.99762F, -3.28739F, 6.28443F, 5.99524F, 6.57478F)
                , PartPose.m_171423_(5.66689F, -1.96657F, 5.47975F, 0.347049F, 0.827556F, 0.0F));
        return tail_place;
    }
    /**
     * Tail 02 climbs through segment 3: the piece y offsets fall from −1.52613 to −11.6364 as x
     * grows to 14.40014, and the pitch rises to 0.659718 rad before easing back to 0.534356.
     */
    private static PartDefinition bone_tail_02_3(PartDefinition part) {
        PartDefinition tail_place = part.m_171599_("tail_02_3", CubeListBuilder.m_171558_()
                , PartPose.m_171423_(7.46944F, -2.85205F, 7.13639F, 0.0F, 0.0F, 0.0F));
        tail_place.m_171599_("tail_02_3_rot0", CubeListBuilder.m_171558_()
                .m_171514_(33, 114).m_171481_(-4.02716F, -3.75715F, -3.76193F, 8.05432F, 7.5143F, 7.52385F)
                , PartPose.m_171423_(2.07041F, -1.52613F, 1.69059F, 0.518787F, 0.886045F, 0.0F));
        tail_place.m_171599_("tail_02_3_rot1", CubeListBuilder.m_171558_()
                .m_171514_(142, 79).m_171481_(-4.78515F, -4.38593F, -3.69918F, 9.5703F, 8.77186F, 7.39835F)
                , PartPose.m_171423_(6.05199F, -4.79403F, 4.66965F, 0.644414F, 0.975478F, 0.0F));
        tail_place.m_171599_("tail_02_3_rot2", CubeListBuilder.m_171558_()
                .m_171514_(145, 62).m_171481_(-5.04F, -4.592F, -3.62063F, 10.08F, 9.184F, 7.24127F)
                , PartPose.m_171423_(10.24181F, -8.52449F, 7.16934F, 0.659718F, 1.092446F, 0.0F));
        tail_place.m_171599_("tail_02_3_rot3", CubeListBuilder.m_171558_()
                .m_171514_(70, 81).m_171481_(-4.84069F, -4.44425F, -3.57541F, 9.68138F, 8.88851F, 7.15082F)
                , PartPose.m_171423_(14.40014F, -11.6364F, 9.05735F, 0.534356F, 1.193261F, 0.0F));
        return tail_place;
    }
    /**
     * Tail 02's segment 4 has five pieces. The segment 5 holder sits at x 15.6791, just past the
     * fifth piece's 15.51761.
     */
    private static PartDefinition bone_tail_02_4(PartDefinition part) {
        PartDefinition tail_place = part.m_171599_("tail_02_4", CubeListBuilder.m_171558_()
                , PartPose.m_171423_(16.56409F, -13.01401F, 9.91548F, 0.0F, 0.0F, 0.0F));
        tail_place.m_171599_("tail_02_4_rot0", CubeListBuilder.m_171558_()
                .m_171514_(30, 145).m_171481_(-4.47957F, -4.14714F, -2.633F, 8.95914F, 8.29429F, 5.266F)
                , PartPose.m_171423_(1.57664F, -0.5642F, 0.55004F, 0.325835F, 1.235132F, 0.0F));
        tail_place.m_171599_("tail_02_4_rot1", CubeListBuilder.m_171558_()
                .m_171514_(75, 185).m_171481_(-3.54867F, -3.24634F, -2.58652F, 7.09733F, 6.49268F, 5.17303F)
                , PartPose.m_171423_(5.09269F, -1.43314F, 1.78664F, 0.129879F, 1.230136F, 0.0F));
        tail_place.m_171599_("tail_02_4_rot2", CubeListBuilder.m_171558_()
                .m_171514_(100, 185).m_171481_(-2.59877F, -2.35021F, -3.4356F, 5.19755F, 4.70043F, 6.87121F)
                , PartPose.m_171423_(9.52081F, -1.52449F, 3.50939F, -0.057945F, 1.178712F, 0.0F));
        tail_place.m_171599_("tail_02_4_rot3", CubeListBuilder.m_171558_()
                .m_171514_(137, 239).m_171481_(-1.45425F, -1.25094F, -1.9604F, 2.9085F, 2.50188F, 3.92081F)
                , PartPose.m_171423_(13.64713F, -1.09403F, 5.32282F, -0.165116F, 1.114935F, 0.0F));
        // Fifth piece, only 0.42003 deep: a thin plate at the joint with the tip segment.
        tail_place.m_171599_("tail_02_4_rot4", CubeListBuilder.m_171558_()
                .m_171514_(89, 245).m_171481_(-1.0931F, -0.93159F, -0.21002F, 2.18619F, 1.86319F, 0.42003F)
                , PartPose.m_171423_(15.51761F, -0.74187F, 6.2494F, -0.187759F, 1.068761F, 0.0F));
        return tail_place;
    }
    /**
     * Tip of tail 02: four pieces that shrink to the shared 0.1792 by 0.14336 size.
     */
    private static PartDefinition bone_tail_02_5(PartDefinition part) {
        PartDefinition tail_place = part.m_171599_("tail_02_5", CubeListBuilder.m_171558_()
                , PartPose.m_171423_(15.6791F, -0.70687F, 6.33804F, 0.0F, 0.0F, 0.0F));
        tail_place.m_171599_("tail_02_5_rot0", CubeListBuilder.m_171558_()
                .m_171514_(62, 245).m_171481_(-0.64876F, -0.54333F, -0.94058F, 1.29752F, 1.08667F, 1.88115F)
                , PartPose.m_171423_(0.76249F, 0.18151F, 0.4619F, -0.200862F, 1.026148F, 0.0F));
        tail_place.m_171599_("tail_02_5_rot1", CubeListBuilder.m_171558_()
                .m_171514_(18, 246).m_171481_(-0.35469F, -0.28832F, -0.6704F, 0.70939F, 0.57664F, 1.34079F)
                , PartPose.m_171423_(2.04846F, 0.50129F, 1.26428F, -0.217893F, 0.994117F, 0.0F));
        tail_place.m_171599_("tail_02_5_rot2", CubeListBuilder.m_171558_()
                .m_171514_(154, 246).m_171481_(-0.16301F, -0.13075F, -0.41056F, 0.32604F, 0.26151F, 0.82112F)
                , PartPose.m_171423_(2.88235F, 0.72121F, 1.80773F, -0.216718F, 0.991718F, 0.0F));
        tail_place.m_171599_("tail_02_5_rot3", CubeListBuilder.m_171558_()
                .m_171514_(176, 246).m_171481_(-0.0896F, -0.07168F, -0.1279F, 0.1792F, 0.14336F, 0.2558F)
                , PartPose.m_171423_(3.28642F, 0.82696F, 2.07142F, -0.212606F, 0.995492F, 0.0F));
        return tail_place;
    }
    /**
     * Tail 03 has two pieces in segment 1 rather than one. The second is slightly larger (4.06137
     * against 3.92 wide) and sits 4.38833 out in x.
     */
    private static PartDefinition bone_tail_03_1(PartDefinition part) {
        PartDefinition tail_place = part.m_171599_("tail_03_1", CubeListBuilder.m_171558_()
                , PartPose.m_171423_(1.56574F, -2.968F, 15.46048F, 0.0F, 0.0F, 0.0F));
        tail_place.m_171599_("tail_03_1_rot0", CubeListBuilder.m_171558_()
                .m_171514_(106, 221).m_171481_(-1.96F, -1.90243F, -2.72472F, 3.92F, 3.80487F, 5.44943F)
                , PartPose.m_171423_(1.46129F, -0.01582F, 1.70913F, 0.007034F, 0.707385F, 0.0F));
        tail_place.m_171599_("tail_03_1_rot1", CubeListBuilder.m_171558_()
                .m_171514_(66, 221).m_171481_(-2.03068F, -1.96176F, -2.76134F, 4.06137F, 3.9235F, 5.52268F)
                , PartPose.m_171423_(4.38833F, -0.19062F, 5.16441F, 0.069625F, 0.698319F, 0.0F));
        return tail_place;
    }
    /**
     * Segment 2 holder of tail 03; its second piece's pitch doubles from 0.20449 to 0.407159 rad,
     * so the tail starts to lift.
     */
    private static PartDefinition bone_tail_03_2(PartDefinition part) {
        PartDefinition tail_place = part.m_171599_("tail_03_2", CubeListBuilder.m_171558_()
                , PartPose.m_171423_(5.85409F, -0.34961F, 6.91057F, 0.0F, 0.0F, 0.0F));
        tail_place.m_171599_("tail_03_2_rot0", CubeListBuilder.m_171558_()
                .m_171514_(195, 171).m_171481_(-2.77248F, -2.6648F, -3.49007F, 5.54496F, 5.3296F, 6.98012F)
                , PartPose.m_171423_(1.95815F, -0.61206F, 2.20808F, 0.20449F, 0.725481F, 0.0F));
        tail_place.m_171599_("tail_03_2_rot1", CubeListBuilder.m_171558_()
                .m_171514_(209, 157).m_171481_(-3.28571F, -3.12331F, -3.60215F, 6.57142F, 6.24661F, 7.20431F)
                , PartPose.m_171423_(5.62568F, -2.39329F, 6.44471F, 0.407159F, 0.701243F, 0.0F));
        return tail_place;
    }
    /**
     * Segment 3 of tail 03 rises steeply: its fourth piece sits 15.01999 up, and the next holder
     * is placed at (13.86217, −16.76829, 13.57638).
     */
    private static PartDefinition bone_tail_03_3(PartDefinition part) {
        PartDefinition tail_place = part.m_171599_("tail_03_3", CubeListBuilder.m_171558_()
                , PartPose.m_171423_(7.35942F, -3.5522F, 8.49791F, 0.0F, 0.0F, 0.0F));
        tail_place.m_171599_("tail_03_3_rot0", CubeListBuilder.m_171558_()
                .m_171514_(87, 99).m_171481_(-4.08327F, -3.80405F, -4.00021F, 8.16654F, 7.6081F, 8.00043F)
                , PartPose.m_171423_(1.72628F, -1.91515F, 2.09881F, 0.613897F, 0.68831F, 0.0F));
        tail_place.m_171599_("tail_03_3_rot1", CubeListBuilder.m_171558_()
                .m_171514_(37, 39).m_171481_(-4.94968F, -4.51928F, -3.99265F, 9.89936F, 9.03857F, 7.98529F)
                , PartPose.m_171423_(5.03344F, -6.10647F, 6.00528F, 0.758447F, 0.718537F, 0.0F));
        tail_place.m_171599_("tail_03_3_rot2", CubeListBuilder.m_171558_()
                .m_171514_(0, 39).m_171481_(-5.04F, -4.592F, -3.96324F, 10.08F, 9.184F, 7.92649F)
                , PartPose.m_171423_(8.40235F, -10.84496F, 9.48205F, 0.789679F, 0.822792F, 0.0F));
        tail_place.m_171599_("tail_03_3_rot3", CubeListBuilder.m_171558_()
                .m_171514_(207, 44).m_171481_(-4.73355F, -4.36369F, -4.04745F, 9.4671F, 8.72737F, 8.09491F)
                , PartPose.m_171423_(12.0502F, -15.01999F, 12.3506F, 0.674233F, 0.976025F, 0.0F));
        return tail_place;
    }
    /**
     * Segment 4 of tail 03 starts with a piece 9.07732 deep, then tapers through three pieces to a
     * plate under 1 deep.
     */
    private static PartDefinition bone_tail_03_4(PartDefinition part) {
        PartDefinition tail_place = part.m_171599_("tail_03_4", CubeListBuilder.m_171558_()
                , PartPose.m_171423_(13.86217F, -16.76829F, 13.57638F, 0.0F, 0.0F, 0.0F));
        tail_place.m_171599_("tail_03_4_rot0", CubeListBuilder.m_171558_()
                .m_171514_(104, 82).m_171481_(-3.87493F, -3.56265F, -4.53866F, 7.74986F, 7.12529F, 9.07732F)
                , PartPose.m_171423_(2.75963F, -1.25807F, 1.27925F, 0.392182F, 1.136726F, 0.0F));
        tail_place.m_171599_("tail_03_4_rot1", CubeListBuilder.m_171558_()
                .m_171514_(221, 171).m_171481_(-2.59878F, -2.35022F, -3.67366F, 5.19755F, 4.70043F, 7.34733F)
                , PartPose.m_171423_(8.40705F, -2.95319F, 3.64457F, 0.109185F, 1.219801F, 0.0F));
        tail_place.m_171599_("tail_03_4_rot2", CubeListBuilder.m_171558_()
                .m_171514_(151, 239).m_171481_(-1.45425F, -1.25094F, -1.99753F, 2.9085F, 2.50188F, 3.99505F)
                , PartPose.m_171423_(12.94383F, -3.26432F, 5.27372F, -0.022722F, 1.238121F, 0.0F));
        tail_place.m_171599_("tail_03_4_rot3", CubeListBuilder.m_171558_()
                .m_171514_(95, 245).m_171481_(-0.98802F, -0.83913F, -0.49745F, 1.97604F, 1.67827F, 0.99489F)
                , PartPose.m_171423_(15.24152F, -3.1925F, 6.07096F, -0.05819F, 1.231323F, 0.0F));
        return tail_place;
    }
    /**
     * Tip of tail 03: four pieces with nearly constant yaw, about 1.21 to 1.22 rad, ending at the
     * shared smallest size.
     */
    private static PartDefinition bone_tail_03_5(PartDefinition part) {
        PartDefinition tail_place = part.m_171599_("tail_03_5", CubeListBuilder.m_171558_()
                , PartPose.m_171423_(15.68079F, -3.16536F, 6.22608F, 0.0F, 0.0F, 0.0F));
        tail_place.m_171599_("tail_03_5_rot0", CubeListBuilder.m_171558_()
                .m_171514_(101, 245).m_171481_(-0.56028F, -0.46678F, -0.69146F, 1.12057F, 0.93356F, 1.38291F)
                , PartPose.m_171423_(0.61899F, 0.05815F, 0.22345F, -0.088132F, 1.224369F, 0.0F));
        tail_place.m_171599_("tail_03_5_rot1", CubeListBuilder.m_171558_()
                .m_171514_(23, 246).m_171481_(-0.3547F, -0.28833F, -0.68663F, 0.70939F, 0.57664F, 1.37327F)
                , PartPose.m_171423_(1.8493F, 0.19135F, 0.67226F, -0.114676F, 1.217593F, 0.0F));
        tail_place.m_171599_("tail_03_5_rot2", CubeListBuilder.m_171558_()
                .m_171514_(157, 246).m_171481_(-0.16302F, -0.13076F, -0.41895F, 0.32604F, 0.26151F, 0.83791F)
                , PartPose.m_171423_(2.82192F, 0.31065F, 1.03237F, -0.114272F, 1.21385F, 0.0F));
        tail_place.m_171599_("tail_03_5_rot3", CubeListBuilder.m_171558_()
                .m_171514_(177, 246).m_171481_(-0.0896F, -0.07168F, -0.13044F, 0.1792F, 0.14336F, 0.26088F)
                , PartPose.m_171423_(3.29168F, 0.36739F, 1.20772F, -0.107347F, 1.21254F, 0.0F));
        return tail_place;
    }
    /**
     * Tail 04's first pieces have a small yaw (0.192421 and 0.25061 rad) against about 0.7 rad for
     * tails 01 to 03, while their pitch is above 0.5 rad.
     */
    private static PartDefinition bone_tail_04_1(PartDefinition part) {
        PartDefinition tail_place = part.m_171599_("tail_04_1", CubeListBuilder.m_171558_()
                , PartPose.m_171423_(0.53427F, -2.968F, 15.30592F, 0.0F, 0.0F, 0.0F));
        tail_place.m_171599_("tail_04_1_rot0", CubeListBuilder.m_171558_()
                .m_171514_(192, 220).m_171481_(-1.96F, -1.90221F, -3.35335F, 3.92F, 3.80441F, 6.7067F)
                , PartPose.m_171423_(0.47513F, -1.45126F, 2.43869F, 0.528658F, 0.192421F, 0.0F));
        tail_place.m_171599_("tail_04_1_rot1", CubeListBuilder.m_171558_()
                .m_171514_(214, 220).m_171481_(-2.08579F, -2.01371F, -3.30962F, 4.17157F, 4.02743F, 6.61924F)
                , PartPose.m_171423_(1.55294F, -4.35981F, 7.23164F, 0.540171F, 0.25061F, 0.0F));
        return tail_place;
    }
    /**
     * Segment 2 holder of tail 04, already 5.81709 up and 9.5859 back from segment 1.
     */
    private static PartDefinition bone_tail_04_2(PartDefinition part) {
        PartDefinition tail_place = part.m_171599_("tail_04_2", CubeListBuilder.m_171558_()
                , PartPose.m_171423_(2.15561F, -5.81709F, 9.5859F, 0.0F, 0.0F, 0.0F));
        tail_place.m_171599_("tail_04_2_rot0", CubeListBuilder.m_171558_()
                .m_171514_(116, 158).m_171481_(-2.83575F, -2.7248F, -3.90179F, 5.6715F, 5.44959F, 7.80357F)
                , PartPose.m_171423_(0.94711F, -1.90391F, 2.68591F, 0.589276F, 0.339009F, 0.0F));
        tail_place.m_171599_("tail_04_2_rot1", CubeListBuilder.m_171558_()
                .m_171514_(153, 143).m_171481_(-3.461F, -3.27551F, -3.77284F, 6.922F, 6.55103F, 7.54567F)
                , PartPose.m_171423_(2.92765F, -5.77663F, 7.80595F, 0.639981F, 0.401496F, 0.0F));
        return tail_place;
    }
    /**
     * Segment 3 of tail 04 keeps climbing: the fourth piece is 15.99805 up, and the pitch grows to
     * 1.01588 rad.
     */
    private static PartDefinition bone_tail_04_3(PartDefinition part) {
        PartDefinition tail_place = part.m_171599_("tail_04_3", CubeListBuilder.m_171558_()
                , PartPose.m_171423_(3.96058F, -7.74448F, 10.2389F, 0.0F, 0.0F, 0.0F));
        tail_place.m_171599_("tail_04_3_rot0", CubeListBuilder.m_171558_()
                .m_171514_(65, 115).m_171481_(-4.11554F, -3.83122F, -3.81782F, 8.23108F, 7.66245F, 7.63563F)
                , PartPose.m_171423_(1.09025F, -2.18535F, 2.27876F, 0.713189F, 0.446252F, 0.0F));
        tail_place.m_171599_("tail_04_3_rot1", CubeListBuilder.m_171558_()
                .m_171514_(73, 47).m_171481_(-5.03571F, -4.58856F, -3.71502F, 10.07142F, 9.17711F, 7.43003F)
                , PartPose.m_171423_(3.14597F, -6.59961F, 6.44709F, 0.807536F, 0.471641F, 0.0F));
        tail_place.m_171599_("tail_04_3_rot2", CubeListBuilder.m_171558_()
                .m_171514_(72, 64).m_171481_(-5.04F, -4.592F, -3.58985F, 10.08F, 9.184F, 7.1797F)
                , PartPose.m_171423_(4.97811F, -11.19988F, 9.96106F, 0.913989F, 0.491194F, 0.0F));
        tail_place.m_171599_("tail_04_3_rot3", CubeListBuilder.m_171558_()
                .m_171514_(0, 108).m_171481_(-4.65235F, -4.30208F, -3.47016F, 9.30469F, 8.60416F, 6.94031F)
                , PartPose.m_171423_(6.60278F, -15.99805F, 12.86876F, 1.01588F, 0.531675F, 0.0F));
        return tail_place;
    }
    /**
     * Segment 4 of tail 04 holds the largest pitches in this tail, about 1.06 to 1.10 rad. Its
     * holder offset of −18.44958 on y is the biggest single rise in this chain.
     */
    private static PartDefinition bone_tail_04_4(PartDefinition part) {
        PartDefinition tail_place = part.m_171599_("tail_04_4", CubeListBuilder.m_171558_()
                , PartPose.m_171423_(7.37322F, -18.44958F, 14.17866F, 0.0F, 0.0F, 0.0F));
        tail_place.m_171599_("tail_04_4_rot0", CubeListBuilder.m_171558_()
                .m_171514_(93, 144).m_171481_(-3.75531F, -3.44701F, -3.49873F, 7.51061F, 6.89401F, 6.99744F)
                , PartPose.m_171423_(0.84006F, -2.5783F, 1.06384F, 1.086766F, 0.668399F, 0.0F));
        tail_place.m_171599_("tail_04_4_rot1", CubeListBuilder.m_171558_()
                .m_171514_(194, 197).m_171481_(-2.59877F, -2.35022F, -3.24112F, 5.19755F, 4.70043F, 6.48223F)
                , PartPose.m_171423_(2.66169F, -7.71838F, 2.98591F, 1.100239F, 0.85979F, 0.0F));
        tail_place.m_171599_("tail_04_4_rot2", CubeListBuilder.m_171558_()
                .m_171514_(220, 239).m_171481_(-1.45425F, -1.25094F, -1.72511F, 2.9085F, 2.50188F, 3.45023F)
                , PartPose.m_171423_(4.18605F, -11.45153F, 4.17401F, 1.076722F, 0.998625F, 0.0F));
        tail_place.m_171599_("tail_04_4_rot3", CubeListBuilder.m_171558_()
                .m_171514_(207, 245).m_171481_(-0.93006F, -0.78831F, -0.54871F, 1.86012F, 1.57661F, 1.09742F)
                , PartPose.m_171423_(5.08118F, -13.39395F, 4.73877F, 1.05582F, 1.037298F, 0.0F));
        return tail_place;
    }
    /**
     * Tip of tail 04, placed 13.84469 up from segment 4 and shrinking to the shared smallest size.
     */
    private static PartDefinition bone_tail_04_5(PartDefinition part) {
        PartDefinition tail_place = part.m_171599_("tail_04_5", CubeListBuilder.m_171558_()
                , PartPose.m_171423_(5.30081F, -13.84469F, 4.86849F, 0.0F, 0.0F, 0.0F));
        tail_place.m_171599_("tail_04_5_rot0", CubeListBuilder.m_171558_()
                .m_171514_(138, 246).m_171481_(-0.52329F, -0.43475F, -0.46442F, 1.04659F, 0.8695F, 0.92883F)
                , PartPose.m_171423_(0.18883F, -0.37466F, 0.10953F, 1.043235F, 1.045222F, 0.0F));
        tail_place.m_171599_("tail_04_5_rot1", CubeListBuilder.m_171558_()
                .m_171514_(142, 246).m_171481_(-0.35469F, -0.28832F, -0.57361F, 0.70939F, 0.57664F, 1.14722F)
                , PartPose.m_171423_(0.62068F, -1.21469F, 0.35696F, 1.030051F, 1.054613F, 0.0F));
        tail_place.m_171599_("tail_04_5_rot2", CubeListBuilder.m_171558_()
                .m_171514_(172, 246).m_171481_(-0.16302F, -0.13076F, -0.35184F, 0.32604F, 0.26151F, 0.70368F)
                , PartPose.m_171423_(1.01078F, -1.95368F, 0.57587F, 1.020416F, 1.067401F, 0.0F));
        tail_place.m_171599_("tail_04_5_rot3", CubeListBuilder.m_171558_()
                .m_171514_(178, 246).m_171481_(-0.0896F, -0.07168F, -0.1082F, 0.1792F, 0.14336F, 0.2164F)
                , PartPose.m_171423_(1.20259F, -2.30945F, 0.68106F, 1.016476F, 1.075089F, 0.0F));
        return tail_place;
    }
    /**
     * Every tail 05 piece uses negative yaw, from −0.295 to −0.966 rad, the opposite sign from
     * tail 04, and every tail 05 piece has positive pitch.
     */
    private static PartDefinition bone_tail_05_1(PartDefinition part) {
        PartDefinition tail_place = part.m_171599_("tail_05_1", CubeListBuilder.m_171558_()
                , PartPose.m_171423_(-0.53427F, -2.968F, 15.30592F, 0.0F, 0.0F, 0.0F));
        tail_place.m_171599_("tail_05_1_rot0", CubeListBuilder.m_171558_()
                .m_171514_(60, 231).m_171481_(-1.96F, -1.90239F, -2.31558F, 3.92F, 3.80478F, 4.63117F)
                , PartPose.m_171423_(-0.58451F, -1.42509F, 1.00575F, 0.886209F, -0.526462F, 0.0F));
        tail_place.m_171599_("tail_05_1_rot1", CubeListBuilder.m_171558_()
                .m_171514_(78, 231).m_171481_(-2.04021F, -1.97071F, -2.30686F, 4.08041F, 3.94142F, 4.61372F)
                , PartPose.m_171423_(-1.77477F, -4.31603F, 2.92604F, 0.928357F, -0.585008F, 0.0F));
        return tail_place;
    }
    /**
     * Segment 2 holder of tail 05, 5.78188 up and only 3.84059 back, so this tail rises more than
     * it reaches back.
     */
    private static PartDefinition bone_tail_05_2(PartDefinition part) {
        PartDefinition tail_place = part.m_171599_("tail_05_2", CubeListBuilder.m_171558_()
                , PartPose.m_171423_(-2.38052F, -5.78188F, 3.84059F, 0.0F, 0.0F, 0.0F));
        tail_place.m_171599_("tail_05_2_rot0", CubeListBuilder.m_171558_()
                .m_171514_(43, 210).m_171481_(-2.78235F, -2.67417F, -2.78275F, 5.5647F, 5.34833F, 5.56551F)
                , PartPose.m_171423_(-0.82411F, -1.96386F, 0.88613F, 1.018553F, -0.749143F, 0.0F));
        tail_place.m_171599_("tail_05_2_rot1", CubeListBuilder.m_171558_()
                .m_171514_(125, 185).m_171481_(-3.292F, -3.1288F, -2.78683F, 6.58401F, 6.2576F, 5.57367F)
                , PartPose.m_171423_(-2.48625F, -5.96311F, 2.47571F, 1.077558F, -0.87249F, 0.0F));
        return tail_place;
    }
    /**
     * Segment 3 of tail 05 holds its four pieces near 1.1 rad of pitch and climbs to y −16.25407.
     */
    private static PartDefinition bone_tail_05_3(PartDefinition part) {
        PartDefinition tail_place = part.m_171599_("tail_05_3", CubeListBuilder.m_171558_()
                , PartPose.m_171423_(-3.32428F, -7.9985F, 3.17916F, 0.0F, 0.0F, 0.0F));
        tail_place.m_171599_("tail_05_3_rot0", CubeListBuilder.m_171558_()
                .m_171514_(59, 146).m_171481_(-4.08134F, -3.80245F, -2.98855F, 8.16268F, 7.60489F, 5.9771F)
                , PartPose.m_171423_(-0.89846F, -2.26286F, 0.62061F, 1.121197F, -0.966302F, 0.0F));
        tail_place.m_171599_("tail_05_3_rot1", CubeListBuilder.m_171558_()
                .m_171514_(0, 124).m_171481_(-4.91981F, -4.49516F, -3.01864F, 9.83961F, 8.99031F, 6.03728F)
                , PartPose.m_171423_(-2.66655F, -6.83703F, 1.84668F, 1.140931F, -0.962611F, 0.0F));
        tail_place.m_171599_("tail_05_3_rot2", CubeListBuilder.m_171558_()
                .m_171514_(196, 111).m_171481_(-5.04F, -4.592F, -3.14317F, 10.08F, 9.184F, 6.28636F)
                , PartPose.m_171423_(-4.39044F, -11.56113F, 3.2022F, 1.130484F, -0.85025F, 0.0F));
        tail_place.m_171599_("tail_05_3_rot3", CubeListBuilder.m_171558_()
                .m_171514_(120, 112).m_171481_(-4.78293F, -4.40092F, -3.36555F, 9.56586F, 8.80184F, 6.73109F)
                , PartPose.m_171423_(-6.00318F, -16.25407F, 4.91446F, 1.080963F, -0.676629F, 0.0F));
        return tail_place;
    }
    /**
     * Segment 4 of tail 05 begins with its longest piece, 9.08679 deep, and tapers to a plate
     * 0.30539 deep.
     */
    private static PartDefinition bone_tail_05_4(PartDefinition part) {
        PartDefinition tail_place = part.m_171599_("tail_05_4", CubeListBuilder.m_171558_()
                , PartPose.m_171423_(-6.77629F, -18.56976F, 5.87711F, 0.0F, 0.0F, 0.0F));
        tail_place.m_171599_("tail_05_4_rot0", CubeListBuilder.m_171558_()
                .m_171514_(0, 91).m_171481_(-3.95073F, -3.63587F, -4.54339F, 7.90146F, 7.27174F, 9.08679F)
                , PartPose.m_171423_(-1.04509F, -3.1376F, 1.87601F, 0.970596F, -0.508266F, 0.0F));
        tail_place.m_171599_("tail_05_4_rot1", CubeListBuilder.m_171558_()
                .m_171514_(26, 172).m_171481_(-2.59878F, -2.35021F, -3.67404F, 5.19755F, 4.70043F, 7.34808F)
                , PartPose.m_171423_(-2.94679F, -8.67596F, 5.7137F, 0.836623F, -0.407946F, 0.0F));
        tail_place.m_171599_("tail_05_4_rot2", CubeListBuilder.m_171558_()
                .m_171514_(165, 239).m_171481_(-1.45425F, -1.25094F, -2.03836F, 2.9085F, 2.50188F, 4.07671F)
                , PartPose.m_171423_(-4.24506F, -12.20467F, 8.85803F, 0.741753F, -0.363725F, 0.0F));
        tail_place.m_171599_("tail_05_4_rot3", CubeListBuilder.m_171558_()
                .m_171514_(213, 245).m_171481_(-1.11419F, -0.9502F, -0.15269F, 2.22839F, 1.90041F, 0.30539F)
                , PartPose.m_171423_(-4.80697F, -13.64918F, 10.33907F, 0.703917F, -0.346887F, 0.0F));
        return tail_place;
    }
    /**
     * Tip of tail 05: four pieces whose pitch and yaw stay within about 0.06 rad of each other.
     */
    private static PartDefinition bone_tail_05_5(PartDefinition part) {
        PartDefinition tail_place = part.m_171599_("tail_05_5", CubeListBuilder.m_171558_()
                , PartPose.m_171423_(-4.8423F, -13.73741F, 10.43681F, 0.0F, 0.0F, 0.0F));
        tail_place.m_171599_("tail_05_5_rot0", CubeListBuilder.m_171558_()
                .m_171514_(233, 244).m_171481_(-0.67042F, -0.5621F, -1.05729F, 1.34084F, 1.1242F, 2.11456F)
                , PartPose.m_171423_(-0.25796F, -0.601F, 0.79116F, 0.625487F, -0.315188F, 0.0F));
        tail_place.m_171599_("tail_05_5_rot1", CubeListBuilder.m_171558_()
                .m_171514_(28, 246).m_171481_(-0.35469F, -0.28832F, -0.71049F, 0.70939F, 0.57664F, 1.42099F)
                , PartPose.m_171423_(-0.68288F, -1.56621F, 2.13136F, 0.565514F, -0.295191F, 0.0F));
        tail_place.m_171599_("tail_05_5_rot2", CubeListBuilder.m_171558_()
                .m_171514_(160, 246).m_171481_(-0.16301F, -0.13075F, -0.43118F, 0.32604F, 0.26151F, 0.86236F)
                , PartPose.m_171423_(-0.94936F, -2.1476F, 3.00172F, 0.573306F, -0.300381F, 0.0F));
        tail_place.m_171599_("tail_05_5_rot3", CubeListBuilder.m_171558_()
                .m_171514_(179, 246).m_171481_(-0.0896F, -0.07168F, -0.13404F, 0.1792F, 0.14336F, 0.26808F)
                , PartPose.m_171423_(-1.07901F, -2.43126F, 3.41786F, 0.589038F, -0.307611F, 0.0F));
        return tail_place;
    }
    /**
     * Tail 06 has one piece in segment 1, 7.14475 deep. Every tail 06 piece has negative yaw.
     */
    private static PartDefinition bone_tail_06_1(PartDefinition part) {
        PartDefinition tail_place = part.m_171599_("tail_06_1", CubeListBuilder.m_171558_()
                , PartPose.m_171423_(-1.56574F, -2.968F, 15.46048F, 0.0F, 0.0F, 0.0F));
        tail_place.m_171599_("tail_06_1_rot0", CubeListBuilder.m_171558_()
                .m_171514_(147, 220).m_171481_(-1.96F, -1.89893F, -3.57237F, 3.92F, 3.79786F, 7.14475F)
                , PartPose.m_171423_(-1.94344F, -1.90552F, 1.47634F, 0.662898F, -0.921144F, 0.0F));
        return tail_place;
    }
    /**
     * Segment 2 holder of tail 06, at x −3.88687 and 2.95269 back; its two pieces grow from 5.4275
     * to 6.33244 wide.
     */
    private static PartDefinition bone_tail_06_2(PartDefinition part) {
        PartDefinition tail_place = part.m_171599_("tail_06_2", CubeListBuilder.m_171558_()
                , PartPose.m_171423_(-3.88687F, -3.81105F, 2.95269F, 0.0F, 0.0F, 0.0F));
        tail_place.m_171599_("tail_06_2_rot0", CubeListBuilder.m_171558_()
                .m_171514_(0, 221).m_171481_(-2.71375F, -2.60911F, -2.6465F, 5.4275F, 5.21822F, 5.293F)
                , PartPose.m_171423_(-1.52169F, -1.18308F, 0.99792F, 0.576477F, -0.990352F, 0.0F));
        tail_place.m_171599_("tail_06_2_rot1", CubeListBuilder.m_171558_()
                .m_171514_(48, 198).m_171481_(-3.16622F, -3.01872F, -2.82314F, 6.33244F, 6.03743F, 5.64629F)
                , PartPose.m_171423_(-4.69504F, -3.50516F, 3.21394F, 0.506673F, -0.935349F, 0.0F));
        return tail_place;
    }
    /**
     * Tail 06 spreads mostly along −x: segment 3's pieces reach x −15.85414 and the next holder
     * sits at −18.53062, while y only falls to about −7.8.
     */
    private static PartDefinition bone_tail_06_3(PartDefinition part) {
        PartDefinition tail_place = part.m_171599_("tail_06_3", CubeListBuilder.m_171558_()
                , PartPose.m_171423_(-6.34175F, -4.64074F, 4.42837F, 0.0F, 0.0F, 0.0F));
        tail_place.m_171599_("tail_06_3_rot0", CubeListBuilder.m_171558_()
                .m_171514_(63, 131).m_171481_(-4.03619F, -3.76472F, -3.31053F, 8.07239F, 7.52943F, 6.62106F)
                , PartPose.m_171423_(-1.96234F, -1.20704F, 1.63918F, 0.441059F, -0.874888F, 0.0F));
        tail_place.m_171599_("tail_06_3_rot1", CubeListBuilder.m_171558_()
                .m_171514_(196, 95).m_171481_(-4.79054F, -4.39033F, -3.59513F, 9.58109F, 8.78065F, 7.19028F)
                , PartPose.m_171423_(-6.135F, -3.57455F, 5.16005F, 0.380175F, -0.865514F, 0.0F));
        tail_place.m_171599_("tail_06_3_rot2", CubeListBuilder.m_171558_()
                .m_171514_(109, 48).m_171481_(-5.04F, -4.592F, -3.85815F, 10.08F, 9.184F, 7.71631F)
                , PartPose.m_171423_(-10.73859F, -5.75186F, 8.81398F, 0.33109F, -0.930948F, 0.0F));
        tail_place.m_171599_("tail_06_3_rot3", CubeListBuilder.m_171558_()
                .m_171514_(107, 65).m_171481_(-4.85333F, -4.4537F, -3.86763F, 9.70665F, 8.90741F, 7.73526F)
                , PartPose.m_171423_(-15.85414F, -7.78038F, 12.25013F, 0.304267F, -1.027114F, 0.0F));
        return tail_place;
    }
    /**
     * Segment 4 of tail 06 has five pieces, and their yaw deepens steadily from −1.138039 to
     * −1.4199 rad toward the end.
     */
    private static PartDefinition bone_tail_06_4(PartDefinition part) {
        PartDefinition tail_place = part.m_171599_("tail_06_4", CubeListBuilder.m_171558_()
                , PartPose.m_171423_(-18.53062F, -8.76244F, 13.86792F, 0.0F, 0.0F, 0.0F));
        tail_place.m_171599_("tail_06_4_rot0", CubeListBuilder.m_171558_()
                .m_171514_(0, 140).m_171481_(-4.49906F, -4.16602F, -2.85909F, 8.99813F, 8.33204F, 5.71819F)
                , PartPose.m_171423_(-1.97259F, -0.65497F, 0.91125F, 0.292765F, -1.138039F, 0.0F));
        tail_place.m_171599_("tail_06_4_rot1", CubeListBuilder.m_171558_()
                .m_171514_(23, 185).m_171481_(-3.55596F, -3.25348F, -2.74069F, 7.11193F, 6.50696F, 5.48139F)
                , PartPose.m_171423_(-6.02363F, -1.96441F, 2.50834F, 0.290438F, -1.255505F, 0.0F));
        tail_place.m_171599_("tail_06_4_rot2", CubeListBuilder.m_171558_()
                .m_171514_(218, 208).m_171481_(-2.59878F, -2.35022F, -3.35109F, 5.19755F, 4.70043F, 6.70218F)
                , PartPose.m_171423_(-10.7866F, -3.41863F, 3.75263F, 0.284031F, -1.362239F, 0.0F));
        tail_place.m_171599_("tail_06_4_rot3", CubeListBuilder.m_171558_()
                .m_171514_(0, 240).m_171481_(-1.45425F, -1.25093F, -1.66257F, 2.9085F, 2.50188F, 3.32514F)
                , PartPose.m_171423_(-14.8226F, -4.59992F, 4.53102F, 0.271009F, -1.417097F, 0.0F));
        // Fifth piece, only 0.14135 deep, placed at x −16.43643 just inside the tip holder's
        // −16.49658.
        tail_place.m_171599_("tail_06_4_rot4", CubeListBuilder.m_171558_()
                .m_171514_(251, 245).m_171481_(-1.13271F, -0.96655F, -0.07068F, 2.26542F, 1.9331F, 0.14135F)
                , PartPose.m_171423_(-16.43643F, -5.05349F, 4.78087F, 0.268528F, -1.4199F, 0.0F));
        return tail_place;
    }
    /**
     * Tip of tail 06: four pieces shrinking to the shared smallest size.
     */
    private static PartDefinition bone_tail_06_5(PartDefinition part) {
        PartDefinition tail_place = part.m_171599_("tail_06_5", CubeListBuilder.m_171558_()
                , PartPose.m_171423_(-16.49658F, -5.07023F, 4.79001F, 0.0F, 0.0F, 0.0F));
        tail_place.m_171599_("tail_06_5_rot0", CubeListBuilder.m_171558_()
                .m_171514_(69, 245).m_171481_(-0.69075F, -0.57972F, -0.82484F, 1.3815F, 1.15945F, 1.64968F)
                , PartPose.m_171423_(-0.75658F, -0.18395F, 0.15571F, 0.233786F, -1.367825F, 0.0F));
        tail_place.m_171599_("tail_06_5_rot1", CubeListBuilder.m_171558_()
                .m_171514_(146, 246).m_171481_(-0.3547F, -0.28832F, -0.49853F, 0.70939F, 0.57664F, 0.99706F)
                , PartPose.m_171423_(-1.95731F, -0.46487F, 0.42141F, 0.208847F, -1.328045F, 0.0F));
        tail_place.m_171599_("tail_06_5_rot2", CubeListBuilder.m_171558_()
                .m_171514_(38, 246).m_171481_(-0.16302F, -0.13075F, -0.30291F, 0.32604F, 0.26151F, 0.60584F)
                , PartPose.m_171423_(-2.65993F, -0.62125F, 0.59233F, 0.220056F, -1.339259F, 0.0F));
        tail_place.m_171599_("tail_06_5_rot3", CubeListBuilder.m_171558_()
                .m_171514_(180, 246).m_171481_(-0.0896F, -0.07168F, -0.09122F, 0.1792F, 0.14336F, 0.18244F)
                , PartPose.m_171423_(-2.99581F, -0.69942F, 0.67029F, 0.232577F, -1.354318F, 0.0F));
        return tail_place;
    }
    /**
     * Tail 07's single first piece is 8.61433 deep, with a yaw of −0.700838 rad.
     */
    private static PartDefinition bone_tail_07_1(PartDefinition part) {
        PartDefinition tail_place = part.m_171599_("tail_07_1", CubeListBuilder.m_171558_()
                , PartPose.m_171423_(-2.34828F, -2.968F, 15.61504F, 0.0F, 0.0F, 0.0F));
        tail_place.m_171599_("tail_07_1_rot0", CubeListBuilder.m_171558_()
                .m_171514_(81, 172).m_171481_(-1.96F, -1.89895F, -4.30716F, 3.92F, 3.79791F, 8.61433F)
                , PartPose.m_171423_(-2.22946F, -1.65075F, 2.64241F, 0.445461F, -0.700838F, 0.0F));
        return tail_place;
    }
    /**
     * Segment 2 holder of tail 07; its pieces lower their pitch from 0.321807 to 0.225744 rad, the
     * reverse of tail 03's rise.
     */
    private static PartDefinition bone_tail_07_2(PartDefinition part) {
        PartDefinition tail_place = part.m_171599_("tail_07_2", CubeListBuilder.m_171558_()
                , PartPose.m_171423_(-4.45893F, -3.3015F, 5.28483F, 0.0F, 0.0F, 0.0F));
        tail_place.m_171599_("tail_07_2_rot0", CubeListBuilder.m_171558_()
                .m_171514_(0, 209).m_171481_(-2.71304F, -2.60844F, -3.13461F, 5.42607F, 5.21687F, 6.26923F)
                , PartPose.m_171423_(-1.74754F, -0.84087F, 1.81858F, 0.321807F, -0.765479F, 0.0F));
        tail_place.m_171599_("tail_07_2_rot1", CubeListBuilder.m_171558_()
                .m_171514_(107, 172).m_171481_(-3.1706F, -3.02256F, -3.23834F, 6.3412F, 6.04512F, 6.47668F)
                , PartPose.m_171423_(-5.3759F, -2.30004F, 5.5635F, 0.225744F, -0.773444F, 0.0F));
        return tail_place;
    }
    /**
     * Segment 3 of tail 07 stays nearly level, with pitch around 0.09 to 0.14 rad, as it reaches x
     * −17.00652.
     */
    private static PartDefinition bone_tail_07_3(PartDefinition part) {
        PartDefinition tail_place = part.m_171599_("tail_07_3", CubeListBuilder.m_171558_()
                , PartPose.m_171423_(-7.25672F, -2.91833F, 7.48983F, 0.0F, 0.0F, 0.0F));
        tail_place.m_171599_("tail_07_3_rot0", CubeListBuilder.m_171558_()
                .m_171514_(32, 130).m_171481_(-4.04162F, -3.76924F, -3.66716F, 8.08324F, 7.5385F, 7.33432F)
                , PartPose.m_171423_(-2.25482F, -0.454F, 2.21206F, 0.14275F, -0.794973F, 0.0F));
        tail_place.m_171599_("tail_07_3_rot1", CubeListBuilder.m_171558_()
                .m_171514_(0, 74).m_171481_(-4.81293F, -4.40852F, -3.73395F, 9.62585F, 8.81704F, 7.4679F)
                , PartPose.m_171423_(-6.85576F, -1.19252F, 6.45007F, 0.092707F, -0.857055F, 0.0F));
        tail_place.m_171599_("tail_07_3_rot2", CubeListBuilder.m_171558_()
                .m_171514_(0, 57).m_171481_(-5.04F, -4.592F, -3.81076F, 10.08F, 9.184F, 7.62152F)
                , PartPose.m_171423_(-11.83802F, -1.77682F, 10.29299F, 0.092203F, -0.969158F, 0.0F));
        tail_place.m_171599_("tail_07_3_rot3", CubeListBuilder.m_171558_()
                .m_171514_(35, 74).m_171481_(-4.83113F, -4.4371F, -3.80263F, 9.66226F, 8.8742F, 7.60528F)
                , PartPose.m_171423_(-17.00652F, -2.49248F, 13.37042F, 0.144204F, -1.098917F, 0.0F));
        return tail_place;
    }
    /**
     * Tail 07's segment 4 has five pieces, and here the pitch rises from 0.222261 to 0.427172 rad
     * as they move out to x −16.62094.
     */
    private static PartDefinition bone_tail_07_4(PartDefinition part) {
        PartDefinition tail_place = part.m_171599_("tail_07_4", CubeListBuilder.m_171558_()
                , PartPose.m_171423_(-19.70415F, -2.93227F, 14.74711F, 0.0F, 0.0F, 0.0F));
        tail_place.m_171599_("tail_07_4_rot0", CubeListBuilder.m_171558_()
                .m_171514_(0, 155).m_171481_(-4.46929F, -4.13719F, -2.77501F, 8.93858F, 8.27439F, 5.55002F)
                , PartPose.m_171423_(-1.85379F, -0.44809F, 0.70338F, 0.222261F, -1.208149F, 0.0F));
        tail_place.m_171599_("tail_07_4_rot1", CubeListBuilder.m_171558_()
                .m_171514_(150, 185).m_171481_(-3.54508F, -3.24284F, -2.69286F, 7.09017F, 6.48568F, 5.38572F)
                , PartPose.m_171423_(-5.77866F, -1.54543F, 2.02702F, 0.296753F, -1.285147F, 0.0F));
        tail_place.m_171599_("tail_07_4_rot2", CubeListBuilder.m_171558_()
                .m_171514_(49, 186).m_171481_(-2.59878F, -2.35022F, -3.55005F, 5.19755F, 4.70043F, 7.10009F)
                , PartPose.m_171423_(-10.58932F, -3.3107F, 3.32613F, 0.371888F, -1.323247F, 0.0F));
        tail_place.m_171599_("tail_07_4_rot3", CubeListBuilder.m_171558_()
                .m_171514_(179, 239).m_171481_(-1.45425F, -1.25094F, -1.88031F, 2.9085F, 2.50188F, 3.76062F)
                , PartPose.m_171423_(-14.82282F, -5.09153F, 4.40664F, 0.415317F, -1.316444F, 0.0F));
        tail_place.m_171599_("tail_07_4_rot4", CubeListBuilder.m_171558_()
                .m_171514_(219, 245).m_171481_(-1.09282F, -0.93135F, -0.20506F, 2.18563F, 1.8627F, 0.41011F)
                , PartPose.m_171423_(-16.62094F, -5.91362F, 4.878F, 0.427172F, -1.293906F, 0.0F));
        return tail_place;
    }
    /**
     * Tip of tail 07: four pieces with pitch near 0.42 rad, shrinking to the shared smallest size.
     */
    private static PartDefinition bone_tail_07_5(PartDefinition part) {
        PartDefinition tail_place = part.m_171599_("tail_07_5", CubeListBuilder.m_171558_()
                , PartPose.m_171423_(-16.78123F, -5.98947F, 4.92355F, 0.0F, 0.0F, 0.0F));
        tail_place.m_171599_("tail_07_5_rot0", CubeListBuilder.m_171558_()
                .m_171514_(76, 245).m_171481_(-0.64847F, -0.54309F, -0.89609F, 1.29696F, 1.08619F, 1.79218F)
                , PartPose.m_171423_(-0.75343F, -0.3524F, 0.23852F, 0.419446F, -1.264197F, 0.0F));
        tail_place.m_171599_("tail_07_5_rot1", CubeListBuilder.m_171558_()
                .m_171514_(150, 246).m_171481_(-0.35469F, -0.28832F, -0.62492F, 0.70939F, 0.57664F, 1.24984F)
                , PartPose.m_171423_(-2.02048F, -0.94626F, 0.65272F, 0.418539F, -1.241236F, 0.0F));
        tail_place.m_171599_("tail_07_5_rot2", CubeListBuilder.m_171558_()
                .m_171514_(163, 246).m_171481_(-0.16302F, -0.13075F, -0.38142F, 0.32604F, 0.26151F, 0.76283F)
                , PartPose.m_171423_(-2.83557F, -1.332F, 0.93438F, 0.42409F, -1.232743F, 0.0F));
        tail_place.m_171599_("tail_07_5_rot3", CubeListBuilder.m_171558_()
                .m_171514_(181, 246).m_171481_(-0.0896F, -0.07168F, -0.11807F, 0.1792F, 0.14336F, 0.23615F)
                , PartPose.m_171423_(-3.22743F, -1.52007F, 1.07237F, 0.428458F, -1.230385F, 0.0F));
        return tail_place;
    }
    /**
     * Tail 08's base mirrors tail 01's, but its segment 1 has two pieces with almost no pitch
     * (0.022355 and 0.013191 rad), so it starts out nearly level.
     */
    private static PartDefinition bone_tail_08_1(PartDefinition part) {
        PartDefinition tail_place = part.m_171599_("tail_08_1", CubeListBuilder.m_171558_()
                , PartPose.m_171423_(-2.75746F, -2.968F, 15.7696F, 0.0F, 0.0F, 0.0F));
        tail_place.m_171599_("tail_08_1_rot0", CubeListBuilder.m_171558_()
                .m_171514_(125, 221).m_171481_(-1.96F, -1.90258F, -2.7031F, 3.92F, 3.80515F, 5.40619F)
                , PartPose.m_171423_(-1.23133F, -0.04978F, 1.85508F, 0.022355F, -0.585988F, 0.0F));
        tail_place.m_171599_("tail_08_1_rot1", CubeListBuilder.m_171558_()
                .m_171514_(86, 221).m_171481_(-2.00221F, -1.93502F, -2.8002F, 4.00442F, 3.87005F, 5.6004F)
                , PartPose.m_171423_(-3.78163F, -0.13022F, 5.6236F, 0.013191F, -0.603519F, 0.0F));
        return tail_place;
    }
    /**
     * Segment 2 holder of tail 08, 7.53705 back; its first piece has a slightly negative pitch,
     * −0.00534 rad.
     */
    private static PartDefinition bone_tail_08_2(PartDefinition part) {
        PartDefinition tail_place = part.m_171599_("tail_08_2", CubeListBuilder.m_171558_()
                , PartPose.m_171423_(-5.1006F, -0.16088F, 7.53705F, 0.0F, 0.0F, 0.0F));
        tail_place.m_171599_("tail_08_2_rot0", CubeListBuilder.m_171558_()
                .m_171514_(133, 172).m_171481_(-2.71222F, -2.60766F, -3.64212F, 5.42445F, 5.21533F, 7.28423F)
                , PartPose.m_171423_(-2.00503F, 0.01691F, 2.45028F, -0.00534F, -0.685793F, 0.0F));
        tail_place.m_171599_("tail_08_2_rot1", CubeListBuilder.m_171558_()
                .m_171514_(88, 158).m_171481_(-3.17556F, -3.02692F, -3.67507F, 6.35112F, 6.05383F, 7.35013F)
                , PartPose.m_171423_(-6.15425F, 0.02481F, 7.27466F, 0.002818F, -0.734559F, 0.0F));
        return tail_place;
    }
    /**
     * Tail 08's segment 4 holder has the largest sideways step of any tail's segment 4 holder, x
     * −20.92522, and this segment's fourth piece is at −18.18883.
     */
    private static PartDefinition bone_tail_08_3(PartDefinition part) {
        PartDefinition tail_place = part.m_171599_("tail_08_3", CubeListBuilder.m_171558_()
                , PartPose.m_171423_(-8.29845F, 0.01579F, 9.64876F, 0.0F, 0.0F, 0.0F));
        tail_place.m_171599_("tail_08_3_rot0", CubeListBuilder.m_171558_()
                .m_171514_(153, 112).m_171481_(-4.04741F, -3.7741F, -4.06057F, 8.09482F, 7.54819F, 8.12115F)
                , PartPose.m_171423_(-2.57196F, -0.09164F, 2.49515F, 0.025569F, -0.800554F, 0.0F));
        tail_place.m_171599_("tail_08_3_rot1", CubeListBuilder.m_171558_()
                .m_171514_(36, 57).m_171481_(-4.83736F, -4.42837F, -4.0121F, 9.67472F, 8.85674F, 8.02421F)
                , PartPose.m_171423_(-7.70887F, -0.40601F, 7.06057F, 0.066048F, -0.888613F, 0.0F));
        tail_place.m_171599_("tail_08_3_rot2", CubeListBuilder.m_171558_()
                .m_171514_(207, 61).m_171481_(-5.04F, -4.592F, -3.89005F, 10.08F, 9.184F, 7.7801F)
                , PartPose.m_171423_(-12.91419F, -0.99931F, 10.85969F, 0.118297F, -0.994262F, 0.0F));
        tail_place.m_171599_("tail_08_3_rot3", CubeListBuilder.m_171558_()
                .m_171514_(180, 78).m_171481_(-4.80595F, -4.41822F, -3.71015F, 9.61189F, 8.83643F, 7.42031F)
                , PartPose.m_171423_(-18.18883F, -1.896F, 13.92679F, 0.174799F, -1.097386F, 0.0F));
        return tail_place;
    }
    /**
     * Segment 4 of tail 08 starts with a piece 9.33532 deep, the deepest first piece of any
     * segment 4 in the file.
     */
    private static PartDefinition bone_tail_08_4(PartDefinition part) {
        PartDefinition tail_place = part.m_171599_("tail_08_4", CubeListBuilder.m_171558_()
                , PartPose.m_171423_(-20.92522F, -2.43897F, 15.32854F, 0.0F, 0.0F, 0.0F));
        tail_place.m_171599_("tail_08_4_rot0", CubeListBuilder.m_171558_()
                .m_171514_(215, 78).m_171481_(-3.97202F, -3.65644F, -4.66766F, 7.94405F, 7.31288F, 9.33532F)
                , PartPose.m_171423_(-3.64454F, -0.96136F, 1.56086F, 0.237889F, -1.166157F, 0.0F));
        tail_place.m_171599_("tail_08_4_rot1", CubeListBuilder.m_171558_()
                .m_171514_(220, 196).m_171481_(-2.59877F, -2.35022F, -3.6318F, 5.19755F, 4.70043F, 7.2636F)
                , PartPose.m_171423_(-10.16834F, -2.83544F, 4.36868F, 0.284679F, -1.161953F, 0.0F));
        tail_place.m_171599_("tail_08_4_rot2", CubeListBuilder.m_171558_()
                .m_171514_(193, 239).m_171481_(-1.45425F, -1.25094F, -1.9752F, 2.9085F, 2.50188F, 3.95039F)
                , PartPose.m_171423_(-14.46771F, -4.24186F, 6.27161F, 0.301391F, -1.139903F, 0.0F));
        tail_place.m_171599_("tail_08_4_rot3", CubeListBuilder.m_171558_()
                .m_171514_(225, 245).m_171481_(-1.04459F, -0.88887F, -0.35979F, 2.08916F, 1.77772F, 0.71957F)
                , PartPose.m_171423_(-16.43696F, -4.91884F, 7.18359F, 0.308192F, -1.120466F, 0.0F));
        return tail_place;
    }
    /**
     * Final tip of tail 08 and the last part that create adds: four pieces shrinking to the shared
     * 0.1792 by 0.14336 tip size.
     */
    private static PartDefinition bone_tail_08_5(PartDefinition part) {
        PartDefinition tail_place = part.m_171599_("tail_08_5", CubeListBuilder.m_171558_()
                , PartPose.m_171423_(-16.71919F, -5.01864F, 7.32003F, 0.0F, 0.0F, 0.0F));
        tail_place.m_171599_("tail_08_5_rot0", CubeListBuilder.m_171558_()
                .m_171514_(240, 245).m_171481_(-0.60422F, -0.50478F, -0.84765F, 1.20843F, 1.00956F, 1.69529F)
                , PartPose.m_171423_(-0.70172F, -0.25475F, 0.33157F, 0.317165F, -1.129386F, 0.0F));
        tail_place.m_171599_("tail_08_5_rot1", CubeListBuilder.m_171558_()
                .m_171514_(33, 246).m_171481_(-0.35469F, -0.28832F, -0.69342F, 0.70939F, 0.57664F, 1.38685F)
                , PartPose.m_171423_(-1.97221F, -0.72058F, 0.92961F, 0.324195F, -1.132651F, 0.0F));
        tail_place.m_171599_("tail_08_5_rot2", CubeListBuilder.m_171558_()
                .m_171514_(166, 246).m_171481_(-0.16301F, -0.13075F, -0.42449F, 0.32604F, 0.26151F, 0.84898F)
                , PartPose.m_171423_(-2.8768F, -1.05663F, 1.3592F, 0.323022F, -1.11864F, 0.0F));
        tail_place.m_171599_("tail_08_5_rot3", CubeListBuilder.m_171558_()
                .m_171514_(182, 246).m_171481_(-0.0896F, -0.07168F, -0.13287F, 0.1792F, 0.14336F, 0.26575F)
                , PartPose.m_171423_(-3.31331F, -1.21899F, 1.57266F, 0.320637F, -1.107192F, 0.0F));
        return tail_place;
    }
}
