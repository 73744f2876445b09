/*
 * Builds the part tree for a model with four legs, a head and five tails, going by its part names,
 * and returns it as a layer on a 256 by 256 sheet. The static create method starts from a fresh
 * mesh and calls one private helper per bone. Each helper adds a named pivot part under the parent
 * it is given, hangs tilted "_rotN" children carrying boxes off that pivot, and returns the pivot.
 * create then passes that pivot on as the parent of the next bone. Nothing is shared between
 * calls, so building the tree depends only on the order in which parents are created before their
 * children.
 */
package com.teldavo.cultivation.client.model.qingqiu;

import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;

/**
 * Holds only static builders, and the private constructor keeps it from being instantiated, so
 * create is the single way in.
 */
public final class QingqiuBeast5Layer {
    private QingqiuBeast5Layer() {
    }

    /**
     * Grows the whole tree top-down. The order of calls matters only where one helper's return
     * value is another's parent. Helpers whose result is dropped (jaw, ears, ruffs, paws, last
     * tail segments) end a branch. The left and right limbs are interleaved but do not depend on
     * each other, so they can be reordered freely.
     */
    public static LayerDefinition create() {
        // A new mesh on every call, so each layer built here is independent of earlier ones.
        MeshDefinition mesh = new MeshDefinition();
        // The whole model hangs from the part returned here; only the root bone is attached to it
        // directly.
        PartDefinition root = mesh.m_171576_();

        // The root bone has no boxes and sits at Y 24; the paw chains below are sized so their
        // pads reach back down to exactly that height.
        PartDefinition bb_main = boneRoot(root);
        // Body pivot sits 14.69664 along -Y from the root, at 24 - 14.69664 = 9.30336; chest, both
        // hind legs and all five tails hang from it.
        PartDefinition body = boneBody(bb_main);
        // The chest carries the neck and both front legs, so a pose on the chest moves the whole
        // front half together.
        PartDefinition chest = boneChest(body);
        PartDefinition neck = boneNeck(chest);
        // The head pivot, traced from the body pivot: Y is -1.63296 three times over, giving
        // -4.89888, and Z is -8.98128 - 4.89888 - 4.0824 = -17.96256.
        PartDefinition head = boneHead(neck);
        // The jaw and ears hang from the head, but the ruffs below take the neck as parent, so
        // turning the head leaves the ruffs where they are.
        boneJaw(head);
        boneEarL(head);
        boneRuffL(neck);
        // Each leg is a three-link chain, leg to shin to paw, and every offset is relative to the
        // link above. Moving the leg pivot therefore drags the shin and paw along.
        PartDefinition front_leg_l = boneFrontLegL(chest);
        PartDefinition front_shin_l = boneFrontShinL(front_leg_l);
        boneFrontPawL(front_shin_l);
        // The hind legs take the body, not the chest, as parent, so a pose on the chest leaves
        // them alone.
        PartDefinition hind_leg_l = boneHindLegL(body);
        PartDefinition hind_shin_l = boneHindShinL(hind_leg_l);
        boneHindPawL(hind_shin_l);
        // The right-side calls reuse the same parents as the left. Their helpers negate the left X
        // offsets, so the two sides come out mirrored about X 0.
        boneEarR(head);
        boneRuffR(neck);
        PartDefinition front_leg_r = boneFrontLegR(chest);
        PartDefinition front_shin_r = boneFrontShinR(front_leg_r);
        boneFrontPawR(front_shin_r);
        PartDefinition hind_leg_r = boneHindLegR(body);
        PartDefinition hind_shin_r = boneHindShinR(hind_leg_r);
        boneHindPawR(hind_shin_r);
        // Five tail chains of five segments each, all rooted on the body. Each segment's pivot is
        // the parent of the next, so turning an upper segment carries everything beyond it.
        PartDefinition tail_01_1 = boneTail011(body);
        PartDefinition tail_01_2 = boneTail012(tail_01_1);
        PartDefinition tail_01_3 = boneTail013(tail_01_2);
        PartDefinition tail_01_4 = boneTail014(tail_01_3);
        boneTail015(tail_01_4);
        // The second chain starts nearer the centre line than the first (X 1.19779 against
        // 1.98603).
        PartDefinition tail_02_1 = boneTail021(body);
        PartDefinition tail_02_2 = boneTail022(tail_02_1);
        PartDefinition tail_02_3 = boneTail023(tail_02_2);
        PartDefinition tail_02_4 = boneTail024(tail_02_3);
        boneTail025(tail_02_4);
        // The centre chain's base sits at X 0, between the two positive-X chains above and the two
        // negative-X chains that follow.
        PartDefinition tail_03_1 = boneTail031(body);
        PartDefinition tail_03_2 = boneTail032(tail_03_1);
        PartDefinition tail_03_3 = boneTail033(tail_03_2);
        PartDefinition tail_03_4 = boneTail034(tail_03_3);
        boneTail035(tail_03_4);
        // The fourth chain starts at X -1.19779, mirroring the second chain's base offset only.
        PartDefinition tail_04_1 = boneTail041(body);
        PartDefinition tail_04_2 = boneTail042(tail_04_1);
        PartDefinition tail_04_3 = boneTail043(tail_04_2);
        PartDefinition tail_04_4 = boneTail044(tail_04_3);
        boneTail045(tail_04_4);
        // The fifth chain mirrors the first chain's base at X -1.98603, but its segments are built
        // with their own offsets and angles.
        PartDefinition tail_05_1 = boneTail051(body);
        PartDefinition tail_05_2 = boneTail052(tail_05_1);
        PartDefinition tail_05_3 = boneTail053(tail_05_2);
        PartDefinition tail_05_4 = boneTail054(tail_05_3);
        boneTail055(tail_05_4);

        // The two 256 values give the sheet size that every m_171514_ pair in this class indexes
        // into. Across the class those pairs stay below 256 on the first value and at most 100 on
        // the second.
        return LayerDefinition.m_171565_(mesh, 256, 256);
    }

    /**
     * A boxless part with only a Y offset of 24 and no rotation, acting purely as the common pivot
     * above the body.
     */
    private static PartDefinition boneRoot(PartDefinition parent) {
        return parent.m_171599_("root", CubeListBuilder.m_171558_(), PartPose.m_171423_(0F, 24F, 0F, 0F, 0F, 0F));
    }

    /**
     * Unlike most bones here, the body pivot holds a box itself as well as two tilted children.
     * The direct box is centred on X, since -3.81276 + 7.62552 = 3.81276. Along Z it is not
     * centred: it runs from -3.42922 to 8.32809, reaching further back than forward.
     */
    private static PartDefinition boneBody(PartDefinition parent) {
        PartDefinition body = parent.m_171599_("body", CubeListBuilder.m_171558_().m_171514_(99, 0).m_171481_(-3.81276F, -2.28615F, -3.42922F, 7.62552F, 5.38877F, 11.75731F), PartPose.m_171423_(0F, -14.69664F, 3.26592F, 0F, 0F, 0F));

        // The large trunk box is centred on its own pivot, with -9.79776 + 19.59552 = 9.79776 on
        // Z, and pitched 0.034907 about X. body_rot2 below is pitched the opposite way, by
        // -0.087266.
        PartDefinition rot_0 = body.m_171599_("body_rot0", CubeListBuilder.m_171558_().m_171514_(0, 0).m_171481_(-5.05512F, -4.0824F, -9.79776F, 10.11024F, 8.1648F, 19.59552F), PartPose.m_171423_(0F, -1.22472F, -1.22472F, 0.034907F, 0F, 0F));
        // The rear box pivot is 7.75656 back on Z. With a half-depth of 4.32734 it reaches about Z
        // 12.08 before tilting, just behind the tail bases at Z 11.10413 to 11.43725.
        PartDefinition rot_2 = body.m_171599_("body_rot2", CubeListBuilder.m_171558_().m_171514_(177, 0).m_171481_(-4.79808F, -4.32735F, -4.32734F, 9.59616F, 8.65469F, 8.65469F), PartPose.m_171423_(0F, -0.81648F, 7.75656F, -0.087266F, 0F, 0F));
        return body;
    }

    /**
     * A boxless pivot 8.98128 forward of the body pivot. Its three children get smaller (widths
     * 10.62432, 7.53984, 4.02696), move further along +Y and forward, and tilt more about X
     * (0.139626, 0.20944, 0.296706).
     */
    private static PartDefinition boneChest(PartDefinition parent) {
        PartDefinition chest = parent.m_171599_("chest", CubeListBuilder.m_171558_(), PartPose.m_171423_(0F, -1.63296F, -8.98128F, 0F, 0F, 0F));

        // Holding the chest boxes on children keeps the chest pivot's own rotation at zero. Any
        // pose given to the chest then turns these boxes together with the neck and front legs.
        PartDefinition rot_0 = chest.m_171599_("chest_rot0", CubeListBuilder.m_171558_().m_171514_(60, 0).m_171481_(-5.31216F, -5.14383F, -4.40899F, 10.62432F, 10.28765F, 8.81798F), PartPose.m_171423_(0F, 0F, -0.81648F, 0.139626F, 0F, 0F));
        PartDefinition rot_1 = chest.m_171599_("chest_rot1", CubeListBuilder.m_171558_().m_171514_(216, 31).m_171481_(-3.76992F, -4.20487F, -2.12285F, 7.53984F, 8.40974F, 4.2457F), PartPose.m_171423_(0F, 2.93933F, -4.73558F, 0.20944F, 0F, 0F));
        PartDefinition rot_2 = chest.m_171599_("chest_rot2", CubeListBuilder.m_171558_().m_171514_(30, 86).m_171481_(-2.01348F, -2.73521F, -1.42884F, 4.02696F, 5.47042F, 2.85768F), PartPose.m_171423_(0F, 6.45019F, -5.79701F, 0.296706F, 0F, 0F));
        return chest;
    }

    /**
     * The neck pivot is 4.89888 forward of the chest pivot and holds no boxes itself. The neck
     * pose therefore moves the neck box, the small plate, the head and both ruffs as one unit.
     */
    private static PartDefinition boneNeck(PartDefinition parent) {
        PartDefinition neck = parent.m_171599_("neck", CubeListBuilder.m_171558_(), PartPose.m_171423_(0F, -1.63296F, -4.89888F, 0F, 0F, 0F));

        PartDefinition rot_0 = neck.m_171599_("neck_rot0", CubeListBuilder.m_171558_().m_171514_(214, 0).m_171481_(-3.94128F, -4.12323F, -3.83745F, 7.88256F, 8.24645F, 7.67491F), PartPose.m_171423_(0F, -0.81648F, -0.97978F, 0.20944F, 0F, 0F));
        // A thin plate only 0.32659 deep, turned 0.785398 about Z; head_rot20 and head_rot21 use
        // the same Z angle.
        PartDefinition rot_1 = neck.m_171599_("neck_rot1", CubeListBuilder.m_171558_().m_171514_(188, 99).m_171481_(-0.81396F, -0.97978F, -0.1633F, 1.62792F, 1.95955F, 0.32659F), PartPose.m_171423_(0F, 1.91873F, -4.86622F, 0.20944F, 0F, 0.785398F));
        return neck;
    }

    /**
     * Two boxes sit on the head pivot itself. The first spans Z -11.6176 to -10.56041, the
     * furthest forward of any head geometry. The second is a sheet only 0.48223 high at Y 2.65225.
     * The twenty children that follow are four centre-line boxes, two mirrored sets of seven, and
     * two small centre plates.
     */
    private static PartDefinition boneHead(PartDefinition parent) {
        PartDefinition head = parent.m_171599_("head", CubeListBuilder.m_171558_().m_171514_(29, 99).m_171481_(-1.48377F, -0.34776F, -11.6176F, 2.96755F, 1.71562F, 1.05719F).m_171514_(82, 86).m_171481_(-1.94745F, 2.65225F, -9.86266F, 3.89491F, 0.48223F, 6.68144F), PartPose.m_171423_(0F, -1.63296F, -4.0824F, 0F, 0F, 0F));

        // The main skull box, centred on its pivot. rot_1 to rot_3 step forward along Z (-3.84854,
        // -6.35279, -8.97462) while their widths shrink (6.67699, 5.56416, 4.35859).
        PartDefinition rot_0 = head.m_171599_("head_rot0", CubeListBuilder.m_171558_().m_171514_(138, 0).m_171481_(-4.96137F, -3.98765F, -4.6368F, 9.92275F, 7.9753F, 9.2736F), PartPose.m_171423_(0F, -1.11283F, -1.11283F, 0.069813F, 0F, 0F));
        PartDefinition rot_1 = head.m_171599_("head_rot1", CubeListBuilder.m_171558_().m_171514_(72, 67).m_171481_(-3.33849F, -2.22567F, -2.41114F, 6.67699F, 4.45133F, 4.82227F), PartPose.m_171423_(0F, -2.96755F, -3.84854F, 0.15708F, 0F, 0F));
        PartDefinition rot_2 = head.m_171599_("head_rot2", CubeListBuilder.m_171558_().m_171514_(95, 67).m_171481_(-2.78208F, -2.04018F, -2.62183F, 5.56416F, 4.08038F, 5.24366F), PartPose.m_171423_(0F, 0.60278F, -6.35279F, -0.034907F, 0F, 0F));
        PartDefinition rot_3 = head.m_171599_("head_rot3", CubeListBuilder.m_171558_().m_171514_(54, 87).m_171481_(-2.17929F, -1.43741F, -2.0298F, 4.35859F, 2.87482F, 4.05961F), PartPose.m_171423_(0F, 1.11283F, -8.97462F, -0.05236F, 0F, 0F));
        // From here through rot_12 are the positive-X pieces. rot_13 to rot_19 repeat them in
        // order with the X offset and the Y and Z rotations negated. For example, rot_6 at X
        // 5.10048 with Y -0.296706 and Z 0.314159 pairs with rot_13 at X -5.10048 with Y 0.296706
        // and Z -0.314159. Editing one side needs the matching edit on the other to keep the head
        // symmetric.
        PartDefinition rot_6 = head.m_171599_("head_rot6", CubeListBuilder.m_171558_().m_171514_(196, 44).m_171481_(-1.94745F, -2.59662F, -2.96755F, 3.89491F, 5.19322F, 5.9351F), PartPose.m_171423_(5.10048F, 1.48378F, -2.41114F, 0F, -0.296706F, 0.314159F));
        PartDefinition rot_7 = head.m_171599_("head_rot7", CubeListBuilder.m_171558_().m_171514_(215, 85).m_171481_(-1.2983F, -2.08656F, -2.41114F, 2.59661F, 4.17312F, 4.82227F), PartPose.m_171423_(6.86246F, 2.22566F, -0.18547F, 0.244346F, -0.418879F, 0.610865F));
        PartDefinition rot_8 = head.m_171599_("head_rot8", CubeListBuilder.m_171558_().m_171514_(56, 67).m_171481_(-1.57651F, -2.68934F, -2.3184F, 3.15302F, 5.37869F, 4.6368F), PartPose.m_171423_(4.6368F, -1.94746F, 0F, 0F, -0.20944F, 0.279253F));
        // rot_9, rot_10 and rot_11 share one rotation of (0, -0.471239, -0.147306), so they stay
        // aligned as a group; rot_10 is a plate only 0.04637 deep.
        PartDefinition rot_9 = head.m_171599_("head_rot9", CubeListBuilder.m_171558_().m_171514_(97, 94).m_171481_(-1.80835F, -1.22875F, -1.71562F, 3.6167F, 2.4575F, 3.43123F), PartPose.m_171423_(3.34684F, -1.46708F, -5.18765F, 0F, -0.471239F, -0.147306F));
        PartDefinition rot_10 = head.m_171599_("head_rot10", CubeListBuilder.m_171558_().m_171514_(38, 99).m_171481_(-1.57651F, -1.13899F, -0.02319F, 3.15302F, 2.27797F, 0.04637F), PartPose.m_171423_(4.13167F, -1.61555F, -6.71492F, 0F, -0.471239F, -0.147306F));
        PartDefinition rot_11 = head.m_171599_("head_rot11", CubeListBuilder.m_171558_().m_171514_(192, 99).m_171481_(-1.64607F, -0.27822F, -0.29676F, 3.29213F, 0.55642F, 0.59351F), PartPose.m_171423_(4.06184F, -3.05472F, -6.4266F, 0F, -0.471239F, -0.147306F));
        // rot_12 has its own sharper turn (Y -0.628319, Z 0.383972) and is the smallest of the
        // positive-X set.
        PartDefinition rot_12 = head.m_171599_("head_rot12", CubeListBuilder.m_171558_().m_171514_(219, 99).m_171481_(-1.02009F, -0.30139F, -0.24112F, 2.04019F, 0.60278F, 0.48223F), PartPose.m_171423_(5.70326F, 0.88099F, -4.12675F, 0F, -0.628319F, 0.383972F));
        // Same box as rot_6 but with its own texture offset (176, 44 against 196, 44), so each
        // side draws from a separate patch of the sheet.
        PartDefinition rot_13 = head.m_171599_("head_rot13", CubeListBuilder.m_171558_().m_171514_(176, 44).m_171481_(-1.94745F, -2.59662F, -2.96755F, 3.89491F, 5.19322F, 5.9351F), PartPose.m_171423_(-5.10048F, 1.48378F, -2.41114F, 0F, 0.296706F, -0.314159F));
        PartDefinition rot_14 = head.m_171599_("head_rot14", CubeListBuilder.m_171558_().m_171514_(0, 84).m_171481_(-1.29831F, -2.08656F, -2.41114F, 2.59661F, 4.17312F, 4.82227F), PartPose.m_171423_(-6.86246F, 2.22566F, -0.18547F, 0.244346F, 0.418879F, -0.610865F));
        PartDefinition rot_15 = head.m_171599_("head_rot15", CubeListBuilder.m_171558_().m_171514_(239, 56).m_171481_(-1.57651F, -2.68934F, -2.3184F, 3.15302F, 5.37869F, 4.6368F), PartPose.m_171423_(-4.6368F, -1.94746F, 0F, 0F, 0.20944F, -0.279253F));
        PartDefinition rot_16 = head.m_171599_("head_rot16", CubeListBuilder.m_171558_().m_171514_(82, 94).m_171481_(-1.80835F, -1.22875F, -1.71562F, 3.6167F, 2.4575F, 3.43123F), PartPose.m_171423_(-3.34684F, -1.46708F, -5.18765F, 0F, 0.471239F, 0.147306F));
        PartDefinition rot_17 = head.m_171599_("head_rot17", CubeListBuilder.m_171558_().m_171514_(45, 99).m_171481_(-1.57651F, -1.13899F, -0.02319F, 3.15302F, 2.27797F, 0.04637F), PartPose.m_171423_(-4.13167F, -1.61555F, -6.71492F, 0F, 0.471239F, 0.147306F));
        PartDefinition rot_18 = head.m_171599_("head_rot18", CubeListBuilder.m_171558_().m_171514_(211, 99).m_171481_(-1.64606F, -0.27822F, -0.29676F, 3.29213F, 0.55642F, 0.59351F), PartPose.m_171423_(-4.06184F, -3.05472F, -6.4266F, 0F, 0.471239F, 0.147306F));
        PartDefinition rot_19 = head.m_171599_("head_rot19", CubeListBuilder.m_171558_().m_171514_(225, 99).m_171481_(-1.0201F, -0.30139F, -0.24112F, 2.04019F, 0.60278F, 0.48223F), PartPose.m_171423_(-5.70326F, 0.88099F, -4.12675F, 0F, 0.628319F, -0.383972F));
        // Two small plates on the centre line, both turned 0.785398 about Z. rot_21 sits slightly
        // ahead of rot_20 (Z -7.17777 against -6.91811) and is about half its size.
        PartDefinition rot_20 = head.m_171599_("head_rot20", CubeListBuilder.m_171558_().m_171514_(184, 99).m_171481_(-0.78825F, -1.1592F, -0.16228F, 1.57651F, 2.3184F, 0.32458F), PartPose.m_171423_(0F, -4.12675F, -6.91811F, 0F, 0F, 0.785398F));
        PartDefinition rot_21 = head.m_171599_("head_rot21", CubeListBuilder.m_171558_().m_171514_(52, 95).m_171481_(-0.33385F, -0.51005F, -0.09273F, 0.6677F, 1.0201F, 0.18547F), PartPose.m_171423_(0F, -4.15457F, -7.17777F, 0F, 0F, 0.785398F));
        return head;
    }

    /**
     * A boxless jaw pivot 2.04019 along Y and 2.78208 forward of the head pivot. Because both jaw
     * boxes sit on children, a rotation given to this pivot swings them together about that point.
     */
    private static PartDefinition boneJaw(PartDefinition parent) {
        PartDefinition jaw = parent.m_171599_("jaw", CubeListBuilder.m_171558_(), PartPose.m_171423_(0F, 2.04019F, -2.78208F, 0F, 0F, 0F));

        // The long lower plate, centred on its pivot and 6.68144 deep, matching the depth of the
        // second direct head box.
        PartDefinition rot_0 = jaw.m_171599_("jaw_rot0", CubeListBuilder.m_171558_().m_171514_(227, 67).m_171481_(-1.97064F, -0.67234F, -3.34072F, 3.94128F, 1.34467F, 6.68144F), PartPose.m_171423_(0F, 1.48378F, -3.65528F, 0.017453F, 0F, 0F));
        PartDefinition rot_1 = jaw.m_171599_("jaw_rot1", CubeListBuilder.m_171558_().m_171514_(168, 94).m_171481_(-1.50696F, -1.02009F, -1.48006F, 3.01392F, 2.04019F, 2.96013F), PartPose.m_171423_(0F, 2.27203F, -1.28718F, 0.261799F, 0F, 0F));
        return jaw;
    }

    /**
     * The ear stack climbs along -Y (rot_0 at -2.59661, rot_1 at -6.21331, rot_2 at -8.57808) and
     * narrows from 4.6368 to 1.48378 wide. Y and Z rotations stay fixed at 0.139626 and 0.261799.
     * The X rotation grows -0.087266, -0.139626, -0.174533, so each higher piece tilts a little
     * further.
     */
    private static PartDefinition boneEarL(PartDefinition parent) {
        PartDefinition ear_l = parent.m_171599_("ear_l", CubeListBuilder.m_171558_(), PartPose.m_171423_(3.70944F, -3.70944F, 0.92736F, 0F, 0F, 0F));

        PartDefinition rot_0 = ear_l.m_171599_("ear_l_rot0", CubeListBuilder.m_171558_().m_171514_(195, 67).m_171481_(-2.3184F, -3.33849F, -1.57651F, 4.6368F, 6.67699F, 3.15302F), PartPose.m_171423_(0.74189F, -2.59661F, -0.09274F, -0.087266F, 0.139626F, 0.261799F));
        PartDefinition rot_1 = ear_l.m_171599_("ear_l_rot1", CubeListBuilder.m_171558_().m_171514_(200, 93).m_171481_(-1.48378F, -2.22567F, -1.20557F, 2.96755F, 4.45133F, 2.41114F), PartPose.m_171423_(1.94746F, -6.21331F, 0.27821F, -0.139626F, 0.139626F, 0.261799F));
        PartDefinition rot_2 = ear_l.m_171599_("ear_l_rot2", CubeListBuilder.m_171558_().m_171514_(248, 94).m_171481_(-0.74189F, -1.13601F, -0.83462F, 1.48378F, 2.27203F, 1.66925F), PartPose.m_171423_(2.73571F, -8.57808F, 0.64915F, -0.174533F, 0.139626F, 0.261799F));
        // rot_3 and rot_4 are plates 0.16692 deep, set just in front of rot_0 and rot_1 with the
        // same X rotations as those two.
        PartDefinition rot_3 = ear_l.m_171599_("ear_l_rot3", CubeListBuilder.m_171558_().m_171514_(65, 94).m_171481_(-1.43742F, -2.22567F, -0.08346F, 2.87482F, 4.45133F, 0.16692F), PartPose.m_171423_(0.76044F, -2.55024F, -1.72489F, -0.087266F, 0.139626F, 0.261799F));
        PartDefinition rot_4 = ear_l.m_171599_("ear_l_rot4", CubeListBuilder.m_171558_().m_171514_(76, 99).m_171481_(-0.74189F, -1.29831F, -0.08346F, 1.48378F, 2.59661F, 0.16692F), PartPose.m_171423_(1.91036F, -5.74963F, -1.0201F, -0.139626F, 0.139626F, 0.261799F));
        return ear_l;
    }

    /**
     * The ruff hangs from the neck, beside it at X 4.284. Its three boxes step down along Y
     * (-1.63296, 1.79626, 4.81723) and shrink, with the middle one turned furthest about Z
     * (0.523599 against 0.366519).
     */
    private static PartDefinition boneRuffL(PartDefinition parent) {
        PartDefinition ruff_l = parent.m_171599_("ruff_l", CubeListBuilder.m_171558_(), PartPose.m_171423_(4.284F, 0.81648F, 1.63296F, 0F, 0F, 0F));

        PartDefinition rot_0 = ruff_l.m_171599_("ruff_l_rot0", CubeListBuilder.m_171558_().m_171514_(216, 44).m_171481_(-2.05632F, -3.18427F, -2.77603F, 4.11264F, 6.36854F, 5.55206F), PartPose.m_171423_(1.02816F, -1.63296F, -0.89813F, 0.226893F, 0.122173F, 0.366519F));
        PartDefinition rot_1 = ruff_l.m_171599_("ruff_l_rot1", CubeListBuilder.m_171558_().m_171514_(38, 57).m_171481_(-1.79928F, -2.89851F, -2.57192F, 3.59856F, 5.79701F, 5.14382F), PartPose.m_171423_(1.79928F, 1.79626F, 0.1633F, 0.226893F, 0.122173F, 0.523599F));
        PartDefinition rot_2 = ruff_l.m_171599_("ruff_l_rot2", CubeListBuilder.m_171558_().m_171514_(230, 85).m_171481_(-1.54224F, -2.28614F, -2.12285F, 3.08448F, 4.57229F, 4.2457F), PartPose.m_171423_(0.59976F, 4.81723F, 0.89813F, 0.226893F, 0.122173F, 0.366519F));
        return ruff_l;
    }

    /**
     * The leg pivot sits 4.284 out on X from the chest pivot. The box is centred 3.2251 along +Y
     * with a half-height of 3.91911, so its top edge sits at -0.69401, just above the pivot, and
     * it swings from near that end.
     */
    private static PartDefinition boneFrontLegL(PartDefinition parent) {
        PartDefinition front_leg_l = parent.m_171599_("front_leg_l", CubeListBuilder.m_171558_(), PartPose.m_171423_(4.284F, 2.44944F, -0.81648F, 0F, 0F, 0F));

        PartDefinition rot_0 = front_leg_l.m_171599_("front_leg_l_rot0", CubeListBuilder.m_171558_().m_171514_(50, 45).m_171481_(-1.62792F, -3.91911F, -1.91873F, 3.25584F, 7.83821F, 3.83746F), PartPose.m_171423_(0F, 3.2251F, 0F, 0.10472F, 0F, 0F));
        return front_leg_l;
    }

    /**
     * The shin pivot sits 6.94008 along Y and 0.81648 forward of the leg pivot. The front and hind
     * shins all use the same box size, 2.39904 by 6.2869 by 2.44944.
     */
    private static PartDefinition boneFrontShinL(PartDefinition parent) {
        PartDefinition front_shin_l = parent.m_171599_("front_shin_l", CubeListBuilder.m_171558_(), PartPose.m_171423_(0F, 6.94008F, -0.81648F, 0F, 0F, 0F));

        PartDefinition rot_0 = front_shin_l.m_171599_("front_shin_l_rot0", CubeListBuilder.m_171558_().m_171514_(246, 76).m_171481_(-1.19952F, -3.14345F, -1.22472F, 2.39904F, 6.2869F, 2.44944F), PartPose.m_171423_(0F, 2.24532F, 0F, 0.05236F, 0F, 0F));
        return front_shin_l;
    }

    /**
     * The paw pivot ends the front chain. Its Y offsets from the body pivot add to -1.63296 +
     * 2.44944 + 6.94008 + 5.14382 = 12.90038, so at rest it sits at 9.30336 + 12.90038 = 22.20374.
     * The pad's far face at -1.30636 + 3.10262 = 1.79626 then lands exactly on 24, the root's Y.
     * Changing any offset in this chain lifts or sinks the foot.
     */
    private static PartDefinition boneFrontPawL(PartDefinition parent) {
        // A pad plus three equal toes. The toes' X origins (0.61689, -0.36843, -1.35375) step by
        // 0.98532; with each toe 0.73685 wide, that leaves a 0.24847 gap. The toes start further
        // forward, at Z -3.04139, than the pad at -2.57191.
        PartDefinition front_paw_l = parent.m_171599_("front_paw_l", CubeListBuilder.m_171558_().m_171514_(19, 77).m_171481_(-1.77786F, -1.30636F, -2.57191F, 3.55572F, 3.10262F, 5.14382F).m_171514_(21, 95).m_171481_(0.61689F, -0.46948F, -3.04139F, 0.73685F, 2.00038F, 1.26554F).m_171514_(26, 95).m_171481_(-0.36843F, -0.46948F, -3.04139F, 0.73685F, 2.00038F, 1.26554F).m_171514_(31, 95).m_171481_(-1.35375F, -0.46948F, -3.04139F, 0.73685F, 2.00038F, 1.26554F), PartPose.m_171423_(0F, 5.14382F, -1.63296F, 0F, 0F, 0F));

        // Set 0.73483 back and 0.93895 along -Y from the paw pivot and tilted 0.10472 about X;
        // every paw in the model uses this same pose for its rot_1.
        PartDefinition rot_1 = front_paw_l.m_171599_("front_paw_l_rot1", CubeListBuilder.m_171558_().m_171514_(112, 94).m_171481_(-1.58508F, -0.93895F, -1.67378F, 3.17016F, 1.8779F, 3.34757F), PartPose.m_171423_(0F, -0.93895F, 0.73483F, 0.10472F, 0F, 0F));
        return front_paw_l;
    }

    /**
     * The hind leg hangs from the body pivot 5.71536 back on Z. Its box is pitched -0.331613 about
     * X, the opposite sense to the front leg's 0.10472.
     */
    private static PartDefinition boneHindLegL(PartDefinition parent) {
        PartDefinition hind_leg_l = parent.m_171599_("hind_leg_l", CubeListBuilder.m_171558_(), PartPose.m_171423_(4.284F, 0F, 5.71536F, 0F, 0F, 0F));

        PartDefinition rot_0 = hind_leg_l.m_171599_("hind_leg_l_rot0", CubeListBuilder.m_171558_().m_171514_(214, 16).m_171481_(-2.18484F, -4.16405F, -2.93933F, 4.36968F, 8.3281F, 5.87866F), PartPose.m_171423_(0F, 3.18427F, 0.81648F, -0.331613F, 0F, 0F));
        return hind_leg_l;
    }

    /**
     * The +3.26592 Z offset here is cancelled by the hind paw's -3.26592, so at rest the paw pivot
     * returns to the leg's Z of 5.71536. The shin box is pitched 0.401426 about X.
     */
    private static PartDefinition boneHindShinL(PartDefinition parent) {
        PartDefinition hind_shin_l = parent.m_171599_("hind_shin_l", CubeListBuilder.m_171558_(), PartPose.m_171423_(0F, 7.34832F, 3.26592F, 0F, 0F, 0F));

        PartDefinition rot_0 = hind_shin_l.m_171599_("hind_shin_l_rot0", CubeListBuilder.m_171558_().m_171514_(44, 86).m_171481_(-1.19952F, -3.14345F, -1.22472F, 2.39904F, 6.2869F, 2.44944F), PartPose.m_171423_(0F, 2.65356F, -0.97978F, 0.401426F, 0F, 0F));
        return hind_shin_l;
    }

    /**
     * The hind chain's Y offsets from the body pivot total 0 + 7.34832 + 5.55206 = 12.90038, the
     * same as the front chain. This pad therefore also reaches Y 24 at rest. Its boxes repeat the
     * front paw's sizes with their own texture offsets.
     */
    private static PartDefinition boneHindPawL(PartDefinition parent) {
        PartDefinition hind_paw_l = parent.m_171599_("hind_paw_l", CubeListBuilder.m_171558_().m_171514_(72, 77).m_171481_(-1.77786F, -1.30636F, -2.57191F, 3.55572F, 3.10262F, 5.14382F).m_171514_(72, 95).m_171481_(0.61689F, -0.46948F, -3.04139F, 0.73685F, 2.00038F, 1.26554F).m_171514_(77, 95).m_171481_(-0.36843F, -0.46948F, -3.04139F, 0.73685F, 2.00038F, 1.26554F).m_171514_(248, 98).m_171481_(-1.35375F, -0.46948F, -3.04139F, 0.73685F, 2.00038F, 1.26554F), PartPose.m_171423_(0F, 5.55206F, -3.26592F, 0F, 0F, 0F));

        PartDefinition rot_1 = hind_paw_l.m_171599_("hind_paw_l_rot1", CubeListBuilder.m_171558_().m_171514_(140, 94).m_171481_(-1.58508F, -0.93895F, -1.67378F, 3.17016F, 1.8779F, 3.34757F), PartPose.m_171423_(0F, -0.93895F, 0.73483F, 0.10472F, 0F, 0F));
        return hind_paw_l;
    }

    /**
     * Mirrors boneEarL: X offsets and Y and Z rotations are negated, while X rotations are kept.
     * Box sizes match apart from differences in the last decimal.
     */
    private static PartDefinition boneEarR(PartDefinition parent) {
        PartDefinition ear_r = parent.m_171599_("ear_r", CubeListBuilder.m_171558_(), PartPose.m_171423_(-3.70944F, -3.70944F, 0.92736F, 0F, 0F, 0F));

        PartDefinition rot_0 = ear_r.m_171599_("ear_r_rot0", CubeListBuilder.m_171558_().m_171514_(211, 67).m_171481_(-2.3184F, -3.33849F, -1.57651F, 4.6368F, 6.67699F, 3.15302F), PartPose.m_171423_(-0.74189F, -2.59661F, -0.09274F, -0.087266F, -0.139626F, -0.261799F));
        PartDefinition rot_1 = ear_r.m_171599_("ear_r_rot1", CubeListBuilder.m_171558_().m_171514_(54, 94).m_171481_(-1.48377F, -2.22567F, -1.20557F, 2.96755F, 4.45133F, 2.41114F), PartPose.m_171423_(-1.94746F, -6.21331F, 0.27821F, -0.139626F, -0.139626F, -0.261799F));
        PartDefinition rot_2 = ear_r.m_171599_("ear_r_rot2", CubeListBuilder.m_171558_().m_171514_(14, 95).m_171481_(-0.74189F, -1.13601F, -0.83462F, 1.48378F, 2.27203F, 1.66925F), PartPose.m_171423_(-2.73571F, -8.57808F, 0.64915F, -0.174533F, -0.139626F, -0.261799F));
        PartDefinition rot_3 = ear_r.m_171599_("ear_r_rot3", CubeListBuilder.m_171558_().m_171514_(241, 94).m_171481_(-1.43741F, -2.22567F, -0.08346F, 2.87482F, 4.45133F, 0.16692F), PartPose.m_171423_(-0.76044F, -2.55024F, -1.72489F, -0.087266F, -0.139626F, -0.261799F));
        PartDefinition rot_4 = ear_r.m_171599_("ear_r_rot4", CubeListBuilder.m_171558_().m_171514_(180, 99).m_171481_(-0.74189F, -1.29831F, -0.08346F, 1.48378F, 2.59661F, 0.16692F), PartPose.m_171423_(-1.91036F, -5.74963F, -1.0201F, -0.139626F, -0.139626F, -0.261799F));
        return ear_r;
    }

    /**
     * Mirrors boneRuffL on X, with negated Y and Z rotations, and also hangs from the neck.
     */
    private static PartDefinition boneRuffR(PartDefinition parent) {
        PartDefinition ruff_r = parent.m_171599_("ruff_r", CubeListBuilder.m_171558_(), PartPose.m_171423_(-4.284F, 0.81648F, 1.63296F, 0F, 0F, 0F));

        PartDefinition rot_0 = ruff_r.m_171599_("ruff_r_rot0", CubeListBuilder.m_171558_().m_171514_(236, 44).m_171481_(-2.05632F, -3.18427F, -2.77603F, 4.11264F, 6.36854F, 5.55206F), PartPose.m_171423_(-1.02816F, -1.63296F, -0.89813F, 0.226893F, -0.122173F, -0.366519F));
        PartDefinition rot_1 = ruff_r.m_171599_("ruff_r_rot1", CubeListBuilder.m_171558_().m_171514_(15, 64).m_171481_(-1.79928F, -2.89851F, -2.57192F, 3.59856F, 5.79701F, 5.14382F), PartPose.m_171423_(-1.79928F, 1.79626F, 0.1633F, 0.226893F, -0.122173F, -0.523599F));
        PartDefinition rot_2 = ruff_r.m_171599_("ruff_r_rot2", CubeListBuilder.m_171558_().m_171514_(15, 86).m_171481_(-1.54224F, -2.28614F, -2.12285F, 3.08448F, 4.57229F, 4.2457F), PartPose.m_171423_(-0.59976F, 4.81723F, 0.89813F, 0.226893F, -0.122173F, -0.366519F));
        return ruff_r;
    }

    /**
     * Identical to the left front leg except for the X offset of -4.284 and the texture offset (0,
     * 53 against 50, 45).
     */
    private static PartDefinition boneFrontLegR(PartDefinition parent) {
        PartDefinition front_leg_r = parent.m_171599_("front_leg_r", CubeListBuilder.m_171558_(), PartPose.m_171423_(-4.284F, 2.44944F, -0.81648F, 0F, 0F, 0F));

        PartDefinition rot_0 = front_leg_r.m_171599_("front_leg_r_rot0", CubeListBuilder.m_171558_().m_171514_(0, 53).m_171481_(-1.62792F, -3.91911F, -1.91873F, 3.25584F, 7.83821F, 3.83746F), PartPose.m_171423_(0F, 3.2251F, 0F, 0.10472F, 0F, 0F));
        return front_leg_r;
    }

    /**
     * The same offset and box as the left shin. Only the texture offset differs, so both shins
     * bend from the same point.
     */
    private static PartDefinition boneFrontShinR(PartDefinition parent) {
        PartDefinition front_shin_r = parent.m_171599_("front_shin_r", CubeListBuilder.m_171558_(), PartPose.m_171423_(0F, 6.94008F, -0.81648F, 0F, 0F, 0F));

        PartDefinition rot_0 = front_shin_r.m_171599_("front_shin_r_rot0", CubeListBuilder.m_171558_().m_171514_(245, 85).m_171481_(-1.19952F, -3.14345F, -1.22472F, 2.39904F, 6.2869F, 2.44944F), PartPose.m_171423_(0F, 2.24532F, 0F, 0.05236F, 0F, 0F));
        return front_shin_r;
    }

    /**
     * The toe and pad boxes keep the left paw's exact X origins. The pad spans -1.77786 to 1.77786
     * and the outer toes span 0.61689 to 1.35374 and -1.35375 to -0.6169, so the layout is already
     * symmetric and needs no negation.
     */
    private static PartDefinition boneFrontPawR(PartDefinition parent) {
        PartDefinition front_paw_r = parent.m_171599_("front_paw_r", CubeListBuilder.m_171558_().m_171514_(37, 77).m_171481_(-1.77786F, -1.30636F, -2.57191F, 3.55572F, 3.10262F, 5.14382F).m_171514_(36, 95).m_171481_(0.61689F, -0.46948F, -3.04139F, 0.73685F, 2.00038F, 1.26554F).m_171514_(41, 95).m_171481_(-0.36843F, -0.46948F, -3.04139F, 0.73685F, 2.00038F, 1.26554F).m_171514_(46, 95).m_171481_(-1.35375F, -0.46948F, -3.04139F, 0.73685F, 2.00038F, 1.26554F), PartPose.m_171423_(0F, 5.14382F, -1.63296F, 0F, 0F, 0F));

        PartDefinition rot_1 = front_paw_r.m_171599_("front_paw_r_rot1", CubeListBuilder.m_171558_().m_171514_(126, 94).m_171481_(-1.58508F, -0.93895F, -1.67378F, 3.17016F, 1.8779F, 3.34757F), PartPose.m_171423_(0F, -0.93895F, 0.73483F, 0.10472F, 0F, 0F));
        return front_paw_r;
    }

    /**
     * The right hind leg, at X -4.284; its offset, box and pitch match the left one.
     */
    private static PartDefinition boneHindLegR(PartDefinition parent) {
        PartDefinition hind_leg_r = parent.m_171599_("hind_leg_r", CubeListBuilder.m_171558_(), PartPose.m_171423_(-4.284F, 0F, 5.71536F, 0F, 0F, 0F));

        PartDefinition rot_0 = hind_leg_r.m_171599_("hind_leg_r_rot0", CubeListBuilder.m_171558_().m_171514_(235, 16).m_171481_(-2.18484F, -4.16405F, -2.93933F, 4.36968F, 8.3281F, 5.87866F), PartPose.m_171423_(0F, 3.18427F, 0.81648F, -0.331613F, 0F, 0F));
        return hind_leg_r;
    }

    /**
     * The Z offsets cancel against the paw's, as on the left side, so the paw returns under the
     * leg pivot.
     */
    private static PartDefinition boneHindShinR(PartDefinition parent) {
        PartDefinition hind_shin_r = parent.m_171599_("hind_shin_r", CubeListBuilder.m_171558_(), PartPose.m_171423_(0F, 7.34832F, 3.26592F, 0F, 0F, 0F));

        PartDefinition rot_0 = hind_shin_r.m_171599_("hind_shin_r_rot0", CubeListBuilder.m_171558_().m_171514_(72, 86).m_171481_(-1.19952F, -3.14345F, -1.22472F, 2.39904F, 6.2869F, 2.44944F), PartPose.m_171423_(0F, 2.65356F, -0.97978F, 0.401426F, 0F, 0F));
        return hind_shin_r;
    }

    /**
     * This paw's pad also bottoms out at Y 24 at rest. It differs from the left paw only in
     * texture offsets.
     */
    private static PartDefinition boneHindPawR(PartDefinition parent) {
        PartDefinition hind_paw_r = parent.m_171599_("hind_paw_r", CubeListBuilder.m_171558_().m_171514_(90, 77).m_171481_(-1.77786F, -1.30636F, -2.57191F, 3.55572F, 3.10262F, 5.14382F).m_171514_(14, 99).m_171481_(0.61689F, -0.46948F, -3.04139F, 0.73685F, 2.00038F, 1.26554F).m_171514_(19, 99).m_171481_(-0.36843F, -0.46948F, -3.04139F, 0.73685F, 2.00038F, 1.26554F).m_171514_(24, 99).m_171481_(-1.35375F, -0.46948F, -3.04139F, 0.73685F, 2.00038F, 1.26554F), PartPose.m_171423_(0F, 5.55206F, -3.26592F, 0F, 0F, 0F));

        PartDefinition rot_1 = hind_paw_r.m_171599_("hind_paw_r_rot1", CubeListBuilder.m_171558_().m_171514_(154, 94).m_171481_(-1.58508F, -0.93895F, -1.67378F, 3.17016F, 1.8779F, 3.34757F), PartPose.m_171423_(0F, -0.93895F, 0.73483F, 0.10472F, 0F, 0F));
        return hind_paw_r;
    }

    /**
     * The first segment of the outer positive-X tail, based 11.43725 back on Z and 2.16367 along
     * -Y from the body pivot. Its single box is centred roughly halfway to where tail_01_2
     * attaches: (1.47764, -1.46896, 1.87747) against (2.93795, -2.92068, 3.7329).
     */
    private static PartDefinition boneTail011(PartDefinition parent) {
        PartDefinition tail_01_1 = parent.m_171599_("tail_01_1", CubeListBuilder.m_171558_(), PartPose.m_171423_(1.98603F, -2.16367F, 11.43725F, 0F, 0F, 0F));

        PartDefinition rot_0 = tail_01_1.m_171599_("tail_01_1_rot0", CubeListBuilder.m_171558_().m_171514_(138, 67).m_171481_(-1.44648F, -1.40197F, -3.16167F, 2.89296F, 2.80394F, 6.32333F), PartPose.m_171423_(1.47764F, -1.46896F, 1.87747F, 0.551253F, 0.666791F, 0F));
        return tail_01_1;
    }

    /**
     * Two boxes whose Y rotation rises from 0.906756 to 1.053448 as their width grows from 3.81921
     * to 4.44217, so the tail keeps turning the same way as it thickens.
     */
    private static PartDefinition boneTail012(PartDefinition parent) {
        PartDefinition tail_01_2 = parent.m_171599_("tail_01_2", CubeListBuilder.m_171558_(), PartPose.m_171423_(2.93795F, -2.92068F, 3.7329F, 0F, 0F, 0F));

        PartDefinition rot_0 = tail_01_2.m_171599_("tail_01_2_rot0", CubeListBuilder.m_171558_().m_171514_(104, 86).m_171481_(-1.9096F, -1.8372F, -2.14962F, 3.81921F, 3.67439F, 4.29924F), PartPose.m_171423_(1.20752F, -0.8634F, 0.945F, 0.512834F, 0.906756F, 0F));
        PartDefinition rot_1 = tail_01_2.m_171599_("tail_01_2_rot1", CubeListBuilder.m_171558_().m_171514_(108, 77).m_171481_(-2.22109F, -2.12588F, -2.10801F, 4.44217F, 4.25175F, 4.21603F), PartPose.m_171423_(3.79163F, -2.54235F, 2.67817F, 0.474099F, 1.053448F, 0F));
        return tail_01_2;
    }

    /**
     * The thickest section of this tail. The Y rotation levels off near 1.35 while the X rotation
     * falls from 0.417923 to 0.184637. rot_2 measures 7.43904 by 6.77779, the same as rot_2 in the
     * third segment of every tail, so all five fans are equally thick there.
     */
    private static PartDefinition boneTail013(PartDefinition parent) {
        PartDefinition tail_01_3 = parent.m_171599_("tail_01_3", CubeListBuilder.m_171558_(), PartPose.m_171423_(5.07919F, -3.30253F, 3.41085F, 0F, 0F, 0F));

        PartDefinition rot_0 = tail_01_3.m_171599_("tail_01_3_rot0", CubeListBuilder.m_171558_().m_171514_(65, 56).m_171481_(-2.88406F, -2.69886F, -2.4117F, 5.76812F, 5.39773F, 4.82341F), PartPose.m_171423_(1.67293F, -0.79905F, 0.66248F, 0.417923F, 1.193743F, 0F));
        PartDefinition rot_1 = tail_01_3.m_171599_("tail_01_3_rot1", CubeListBuilder.m_171558_().m_171514_(15, 53).m_171481_(-3.36676F, -3.10198F, -2.38246F, 6.73353F, 6.20395F, 4.76493F), PartPose.m_171423_(5.02053F, -2.21634F, 1.787F, 0.34387F, 1.298945F, 0F));
        PartDefinition rot_2 = tail_01_3.m_171599_("tail_01_3_rot2", CubeListBuilder.m_171558_().m_171514_(53, 33).m_171481_(-3.71952F, -3.38890F, -2.33029F, 7.43904F, 6.77779F, 4.66059F), PartPose.m_171423_(8.53296F, -3.35328F, 2.67384F, 0.263062F, 1.348065F, 0F));
        PartDefinition rot_3 = tail_01_3.m_171599_("tail_01_3_rot3", CubeListBuilder.m_171558_().m_171514_(128, 44).m_171481_(-3.65323F, -3.34000F, -2.34235F, 7.30645F, 6.68001F, 4.68470F), PartPose.m_171423_(12.21122F, -4.21256F, 3.52906F, 0.184637F, 1.33677F, 0F));
        return tail_01_3;
    }

    /**
     * The pivot sits 14.03818 out on X, just past the previous segment's rot_3 at 12.21122, so
     * this segment continues from that box. The boxes then shrink from 6.76164 to 2.18836 wide
     * while their X rotation drops toward zero.
     */
    private static PartDefinition boneTail014(PartDefinition parent) {
        PartDefinition tail_01_4 = parent.m_171599_("tail_01_4", CubeListBuilder.m_171558_(), PartPose.m_171423_(14.03818F, -4.56333F, 3.96459F, 0F, 0F, 0F));

        PartDefinition rot_0 = tail_01_4.m_171599_("tail_01_4_rot0", CubeListBuilder.m_171558_().m_171514_(87, 56).m_171481_(-3.38082F, -3.13311F, -2.00762F, 6.76164F, 6.26622F, 4.01525F), PartPose.m_171423_(1.50061F, -0.19174F, 0.44151F, 0.121969F, 1.284651F, 0F));
        PartDefinition rot_1 = tail_01_4.m_171599_("tail_01_4_rot1", CubeListBuilder.m_171558_().m_171514_(33, 68).m_171481_(-2.66034F, -2.43621F, -2.0117F, 5.32069F, 4.87241F, 4.02341F), PartPose.m_171423_(4.56785F, -0.51151F, 1.45548F, 0.075311F, 1.218634F, 0F));
        PartDefinition rot_2 = tail_01_4.m_171599_("tail_01_4_rot2", CubeListBuilder.m_171558_().m_171514_(126, 77).m_171481_(-1.9179F, -1.73446F, -2.36827F, 3.8358F, 3.46892F, 4.73652F), PartPose.m_171423_(7.92229F, -0.71545F, 2.90687F, 0.039507F, 1.116316F, 0F));
        PartDefinition rot_3 = tail_01_4.m_171599_("tail_01_4_rot3", CubeListBuilder.m_171558_().m_171514_(211, 94).m_171481_(-1.09418F, -0.94182F, -1.21175F, 2.18836F, 1.88363F, 2.42351F), PartPose.m_171423_(10.55602F, -0.81311F, 4.29578F, 0.01877F, 1.02168F, 0F));
        return tail_01_4;
    }

    /**
     * The tip segment, with five boxes shrinking down to 0.13225 by 0.10580 by 0.15725. Its pivot
     * (11.56975, -0.83542, 4.91608) sits just beyond tail_01_4's rot_3 at (10.55602, -0.81311,
     * 4.29578). rot_0 is a thin plate only 0.14212 deep.
     */
    private static PartDefinition boneTail015(PartDefinition parent) {
        PartDefinition tail_01_5 = parent.m_171599_("tail_01_5", CubeListBuilder.m_171558_(), PartPose.m_171423_(11.56975F, -0.83542F, 4.91608F, 0F, 0F, 0F));

        PartDefinition rot_0 = tail_01_5.m_171599_("tail_01_5_rot0", CubeListBuilder.m_171558_().m_171514_(5, 100).m_171481_(-0.8776F, -0.75013F, -0.07106F, 1.75519F, 1.50026F, 0.14212F), PartPose.m_171423_(0.05249F, -0.00092F, 0.03563F, 0.014419F, 0.974371F, 0F));
        PartDefinition rot_1 = tail_01_5.m_171599_("tail_01_5_rot1", CubeListBuilder.m_171558_().m_171514_(65, 99).m_171481_(-0.53242F, -0.44749F, -0.71985F, 1.06484F, 0.89498F, 1.4397F), PartPose.m_171423_(0.64179F, -0.00845F, 0.51539F, 0.0095F, 0.879608F, 0F));
        PartDefinition rot_2 = tail_01_5.m_171599_("tail_01_5_rot2", CubeListBuilder.m_171558_().m_171514_(253, 98).m_171481_(-0.26176F, -0.21278F, -0.42300F, 0.52353F, 0.42556F, 0.84599F), PartPose.m_171423_(1.47084F, -0.01742F, 1.23247F, 0.005864F, 0.819504F, 0F));
        PartDefinition rot_3 = tail_01_5.m_171599_("tail_01_5_rot3", CubeListBuilder.m_171558_().m_171514_(52, 97).m_171481_(-0.12031F, -0.09650F, -0.25786F, 0.24062F, 0.19299F, 0.51572F), PartPose.m_171423_(1.93673F, -0.02116F, 1.66341F, 0.005978F, 0.832595F, 0F));
        PartDefinition rot_4 = tail_01_5.m_171599_("tail_01_5_rot4", CubeListBuilder.m_171558_().m_171514_(13, 100).m_171481_(-0.06613F, -0.05290F, -0.07863F, 0.13225F, 0.10580F, 0.15725F), PartPose.m_171423_(2.16316F, -0.02303F, 1.86767F, 0.006588F, 0.850975F, 0F));
        return tail_01_5;
    }

    /**
     * The base is at Z 11.27069, which is 0.16656 in front of the outer tails' 11.43725 and
     * 0.16656 behind the centre tail's 11.10413. The five bases therefore step evenly across the
     * fan.
     */
    private static PartDefinition boneTail021(PartDefinition parent) {
        PartDefinition tail_02_1 = parent.m_171599_("tail_02_1", CubeListBuilder.m_171558_(), PartPose.m_171423_(1.19779F, -2.16367F, 11.27069F, 0F, 0F, 0F));

        PartDefinition rot_0 = tail_02_1.m_171599_("tail_02_1_rot0", CubeListBuilder.m_171558_().m_171514_(200, 86).m_171481_(-1.44648F, -1.40399F, -2.03102F, 2.89296F, 2.80799F, 4.06204F), PartPose.m_171423_(0.97972F, -0.47294F, 1.27233F, 0.286413F, 0.656191F, 0F));
        PartDefinition rot_1 = tail_02_1.m_171599_("tail_02_1_rot1", CubeListBuilder.m_171558_().m_171514_(170, 86).m_171481_(-1.49864F, -1.44777F, -2.05828F, 2.99729F, 2.89554F, 4.11657F), PartPose.m_171423_(2.89688F, -1.51669F, 3.84456F, 0.342164F, 0.624789F, 0F));
        return tail_02_1;
    }

    /**
     * The X rotation climbs from 0.477881 to 0.656336 across these two boxes while Y falls, so
     * this tail bends more along Y than the outer one.
     */
    private static PartDefinition boneTail022(PartDefinition parent) {
        PartDefinition tail_02_2 = parent.m_171599_("tail_02_2", CubeListBuilder.m_171558_(), PartPose.m_171423_(3.83432F, -2.08752F, 5.14446F, 0F, 0F, 0F));

        PartDefinition rot_0 = tail_02_2.m_171599_("tail_02_2_rot0", CubeListBuilder.m_171558_().m_171514_(157, 67).m_171481_(-2.04609F, -1.96663F, -2.63149F, 4.09218F, 3.93325F, 5.26298F), PartPose.m_171423_(1.14134F, -1.04603F, 1.66627F, 0.477881F, 0.600564F, 0F));
        PartDefinition rot_1 = tail_02_2.m_171599_("tail_02_2_rot1", CubeListBuilder.m_171558_().m_171514_(197, 56).m_171481_(-2.42486F, -2.30500F, -2.76470F, 4.84971F, 4.61000F, 5.52940F), PartPose.m_171423_(3.04090F, -3.40406F, 4.81103F, 0.656336F, 0.483070F, 0F));
        return tail_02_2;
    }

    /**
     * The box pivots run far along -Y (-1.81543 to -13.96628) with X rotations near 1. This is
     * where the second tail rises steeply, and it holds the shared 7.43904 by 6.77779 section.
     */
    private static PartDefinition boneTail023(PartDefinition parent) {
        PartDefinition tail_02_3 = parent.m_171599_("tail_02_3", CubeListBuilder.m_171558_(), PartPose.m_171423_(3.83560F, -4.72187F, 6.32613F, 0F, 0F, 0F));

        PartDefinition rot_0 = tail_02_3.m_171599_("tail_02_3_rot0", CubeListBuilder.m_171558_().m_171514_(0, 41).m_171481_(-3.01345F, -2.80739F, -3.05145F, 6.02691F, 5.61478F, 6.10291F), PartPose.m_171423_(0.55099F, -1.81543F, 1.54436F, 0.836213F, 0.342700F, 0F));
        PartDefinition rot_1 = tail_02_3.m_171599_("tail_02_3_rot1", CubeListBuilder.m_171558_().m_171514_(99, 18).m_171481_(-3.65287F, -3.33523F, -2.99728F, 7.30573F, 6.67046F, 5.99456F), PartPose.m_171423_(1.45735F, -5.69085F, 4.45965F, 0.971383F, 0.251292F, 0F));
        PartDefinition rot_2 = tail_02_3.m_171599_("tail_02_3_rot2", CubeListBuilder.m_171558_().m_171514_(126, 18).m_171481_(-3.71952F, -3.38889F, -2.92718F, 7.43904F, 6.77779F, 5.85437F), PartPose.m_171423_(2.22667F, -9.94180F, 7.04521F, 1.039486F, 0.332611F, 0F));
        PartDefinition rot_3 = tail_02_3.m_171599_("tail_02_3_rot3", CubeListBuilder.m_171558_().m_171514_(27, 28).m_171481_(-3.49336F, -3.22039F, -3.00053F, 6.98672F, 6.44080F, 6.00105F), PartPose.m_171423_(3.38120F, -13.96628F, 9.21141F, 0.997395F, 0.631786F, 0F));
        return tail_02_3;
    }

    /**
     * The pivot (4.03659, -15.68471, 10.10693) sits just past the previous segment's rot_3. Across
     * the four boxes the Y rotation swings from 0.966209 to over 1.1 as they shrink toward the
     * tip.
     */
    private static PartDefinition boneTail024(PartDefinition parent) {
        PartDefinition tail_02_4 = parent.m_171599_("tail_02_4", CubeListBuilder.m_171558_(), PartPose.m_171423_(4.03659F, -15.68471F, 10.10693F, 0F, 0F, 0F));

        PartDefinition rot_0 = tail_02_4.m_171599_("tail_02_4_rot0", CubeListBuilder.m_171558_().m_171514_(191, 31).m_171481_(-2.85970F, -2.62924F, -3.38486F, 5.71940F, 5.25847F, 6.76972F), PartPose.m_171423_(1.43987F, -1.68576F, 0.99480F, 0.766674F, 0.966209F, 0F));
        PartDefinition rot_1 = tail_02_4.m_171599_("tail_02_4_rot1", CubeListBuilder.m_171558_().m_171514_(0, 75).m_171481_(-1.91790F, -1.73446F, -2.69569F, 3.83580F, 3.46892F, 5.39138F), PartPose.m_171423_(4.58155F, -4.45027F, 2.85274F, 0.484956F, 1.114240F, 0F));
        PartDefinition rot_2 = tail_02_4.m_171599_("tail_02_4_rot2", CubeListBuilder.m_171558_().m_171514_(180, 94).m_171481_(-1.07324F, -0.92320F, -1.44726F, 2.14647F, 1.84639F, 2.89453F), PartPose.m_171423_(7.43737F, -5.93168F, 4.21647F, 0.342814F, 1.146140F, 0F));
        PartDefinition rot_3 = tail_02_4.m_171599_("tail_02_4_rot3", CubeListBuilder.m_171558_().m_171514_(231, 99).m_171481_(-0.72917F, -0.61927F, -0.35724F, 1.45832F, 1.23856F, 0.71448F), PartPose.m_171423_(8.94945F, -6.50922F, 4.90264F, 0.300220F, 1.139138F, 0F));
        return tail_02_4;
    }

    /**
     * The pivot (9.23936, -6.60803, 5.03618) sits just beyond tail_02_4's last box at (8.94945,
     * -6.50922, 4.90264). The four boxes taper to the 0.13225 by 0.10580 tip section shared by all
     * tails.
     */
    private static PartDefinition boneTail025(PartDefinition parent) {
        PartDefinition tail_02_5 = parent.m_171599_("tail_02_5", CubeListBuilder.m_171558_(), PartPose.m_171423_(9.23936F, -6.60803F, 5.03618F, 0F, 0F, 0F));

        PartDefinition rot_0 = tail_02_5.m_171599_("tail_02_5_rot0", CubeListBuilder.m_171558_().m_171514_(9, 100).m_171481_(-0.41349F, -0.34449F, -0.49646F, 0.82698F, 0.68897F, 0.99292F), PartPose.m_171423_(0.41396F, -0.12453F, 0.19287F, 0.266215F, 1.134789F, 0F));
        PartDefinition rot_1 = tail_02_5.m_171599_("tail_02_5_rot1", CubeListBuilder.m_171558_().m_171514_(80, 100).m_171481_(-0.26176F, -0.21278F, -0.49322F, 0.52353F, 0.42556F, 0.98644F), PartPose.m_171423_(1.24131F, -0.35869F, 0.58094F, 0.235355F, 1.129648F, 0F));
        PartDefinition rot_2 = tail_02_5.m_171599_("tail_02_5_rot2", CubeListBuilder.m_171558_().m_171514_(52, 98).m_171481_(-0.12031F, -0.09649F, -0.30106F, 0.24062F, 0.19299F, 0.60212F), PartPose.m_171423_(1.89848F, -0.53239F, 0.89331F, 0.232597F, 1.122754F, 0F));
        PartDefinition rot_3 = tail_02_5.m_171599_("tail_02_5_rot3", CubeListBuilder.m_171558_().m_171514_(100, 100).m_171481_(-0.06613F, -0.05290F, -0.09332F, 0.13225F, 0.10580F, 0.18664F), PartPose.m_171423_(2.21509F, -0.61611F, 1.04587F, 0.238050F, 1.118451F, 0F));
        return tail_02_5;
    }

    /**
     * The centre tail at X 0. Its Y rotations stay near zero (-0.005476, 0.044814), so it runs
     * along the middle instead of fanning out sideways.
     */
    private static PartDefinition boneTail031(PartDefinition parent) {
        PartDefinition tail_03_1 = parent.m_171599_("tail_03_1", CubeListBuilder.m_171558_(), PartPose.m_171423_(0F, -2.16367F, 11.10413F, 0F, 0F, 0F));

        PartDefinition rot_0 = tail_03_1.m_171599_("tail_03_1_rot0", CubeListBuilder.m_171558_().m_171514_(138, 86).m_171481_(-1.44648F, -1.40384F, -2.51407F, 2.89296F, 2.80766F, 5.02814F), PartPose.m_171423_(-0.01001F, -1.14475F, 1.82822F, 0.559424F, -0.005476F, 0F));
        PartDefinition rot_1 = tail_03_1.m_171599_("tail_03_1_rot1", CubeListBuilder.m_171558_().m_171514_(121, 86).m_171481_(-1.53931F, -1.48612F, -2.48129F, 3.07862F, 2.97224F, 4.96257F), PartPose.m_171423_(0.05912F, -3.46907F, 5.42136F, 0.588697F, 0.044814F, 0F));
        return tail_03_1;
    }

    /**
     * The X rotation grows from 0.662329 to 0.728865 and the boxes thicken to 5.10844 wide, with
     * the second pivot 4.80439 along -Y.
     */
    private static PartDefinition boneTail032(PartDefinition parent) {
        PartDefinition tail_03_2 = parent.m_171599_("tail_03_2", CubeListBuilder.m_171558_(), PartPose.m_171423_(0.13827F, -4.64864F, 7.18628F, 0F, 0F, 0F));

        PartDefinition rot_0 = tail_03_2.m_171599_("tail_03_2_rot0", CubeListBuilder.m_171558_().m_171514_(117, 67).m_171481_(-2.09279F, -2.01090F, -2.92522F, 4.18557F, 4.02180F, 5.85043F), PartPose.m_171423_(0.21688F, -1.57934F, 2.01355F, 0.662329F, 0.107296F, 0F));
        PartDefinition rot_1 = tail_03_2.m_171599_("tail_03_2_rot1", CubeListBuilder.m_171558_().m_171514_(109, 56).m_171481_(-2.55422F, -2.41733F, -2.82795F, 5.10844F, 4.83466F, 5.65590F), PartPose.m_171423_(0.69635F, -4.80439F, 5.85145F, 0.728865F, 0.142955F, 0F));
        return tail_03_2;
    }

    /**
     * Four boxes whose X rotation climbs past 1 (0.809926 to 1.09855) while the Y rotation crosses
     * zero to -0.042088; rot_2 is the shared 7.43904 by 6.77779 section.
     */
    private static PartDefinition boneTail033(PartDefinition parent) {
        PartDefinition tail_03_3 = parent.m_171599_("tail_03_3", CubeListBuilder.m_171558_(), PartPose.m_171423_(0.95894F, -6.45010F, 7.67581F, 0F, 0F, 0F));

        PartDefinition rot_0 = tail_03_3.m_171599_("tail_03_3_rot0", CubeListBuilder.m_171558_().m_171514_(152, 44).m_171481_(-3.03727F, -2.82744F, -2.86405F, 6.07454F, 5.65489F, 5.72809F), PartPose.m_171423_(0.25146F, -1.81569F, 1.71035F, 0.809926F, 0.145980F, 0F));
        PartDefinition rot_1 = tail_03_3.m_171599_("tail_03_3_rot1", CubeListBuilder.m_171558_().m_171514_(153, 18).m_171481_(-3.71635F, -3.38635F, -2.80569F, 7.43271F, 6.77271F, 5.61138F), PartPose.m_171423_(0.65547F, -5.45407F, 4.84289F, 0.902789F, 0.108055F, 0F));
        PartDefinition rot_2 = tail_03_3.m_171599_("tail_03_3_rot2", CubeListBuilder.m_171558_().m_171514_(87, 31).m_171481_(-3.71952F, -3.38890F, -2.71654F, 7.43904F, 6.77779F, 5.43308F), PartPose.m_171423_(0.85408F, -9.13913F, 7.46156F, 1.001820F, 0.037003F, 0F));
        PartDefinition rot_3 = tail_03_3.m_171599_("tail_03_3_rot3", CubeListBuilder.m_171558_().m_171514_(25, 41).m_171481_(-3.43343F, -3.17494F, -2.57351F, 6.86686F, 6.34987F, 5.14702F), PartPose.m_171423_(0.85860F, -12.90809F, 9.62888F, 1.098550F, -0.042088F, 0F));
        return tail_03_3;
    }

    /**
     * The segment pivot lies mostly along -Y (-14.86846), and the box X rotations reach 1.286298,
     * the steepest pitch among the five tails.
     */
    private static PartDefinition boneTail034(PartDefinition parent) {
        PartDefinition tail_03_4 = parent.m_171599_("tail_03_4", CubeListBuilder.m_171558_(), PartPose.m_171423_(0.81647F, -14.86846F, 10.62934F, 0F, 0F, 0F));

        PartDefinition rot_0 = tail_03_4.m_171599_("tail_03_4_rot0", CubeListBuilder.m_171558_().m_171514_(131, 56).m_171481_(-2.77142F, -2.54389F, -2.54041F, 5.54283F, 5.08778F, 5.08081F), PartPose.m_171423_(-0.06665F, -2.01022F, 0.80972F, 1.186706F, -0.082123F, 0F));
        PartDefinition rot_1 = tail_03_4.m_171599_("tail_03_4_rot1", CubeListBuilder.m_171558_().m_171514_(198, 77).m_171481_(-1.91791F, -1.73447F, -2.31885F, 3.8358F, 3.46892F, 4.6377F), PartPose.m_171423_(-0.14693F, -5.89800F, 2.23845F, 1.252761F, -0.021470F, 0F));
        PartDefinition rot_2 = tail_03_4.m_171599_("tail_03_4_rot2", CubeListBuilder.m_171558_().m_171514_(221, 94).m_171481_(-1.07323F, -0.92319F, -1.19448F, 2.14647F, 1.84639F, 2.38896F), PartPose.m_171423_(-0.12694F, -8.71564F, 3.12883F, 1.286298F, 0.119133F, 0F));
        PartDefinition rot_3 = tail_03_4.m_171599_("tail_03_4_rot3", CubeListBuilder.m_171558_().m_171514_(236, 99).m_171481_(-0.68639F, -0.58176F, -0.37617F, 1.37277F, 1.16353F, 0.75235F), PartPose.m_171423_(-0.06866F, -10.17881F, 3.55252F, 1.286223F, 0.194974F, 0F));
        return tail_03_4;
    }

    /**
     * The pivot (-0.04946, -10.51768, 3.64977) sits just past tail_03_4's rot_3. Four boxes taper
     * to the common tip while the X rotation holds near 1.27.
     */
    private static PartDefinition boneTail035(PartDefinition parent) {
        PartDefinition tail_03_5 = parent.m_171599_("tail_03_5", CubeListBuilder.m_171558_(), PartPose.m_171423_(-0.04946F, -10.51768F, 3.64977F, 0F, 0F, 0F));

        PartDefinition rot_0 = tail_03_5.m_171599_("tail_03_5_rot0", CubeListBuilder.m_171558_().m_171514_(88, 100).m_171481_(-0.38619F, -0.32085F, -0.31694F, 0.77238F, 0.64169F, 0.63389F), PartPose.m_171423_(0.01899F, -0.28150F, 0.08210F, 1.279921F, 0.227277F, 0F));
        PartDefinition rot_1 = tail_03_5.m_171599_("tail_03_5_rot1", CubeListBuilder.m_171558_().m_171514_(91, 100).m_171481_(-0.26176F, -0.21278F, -0.38867F, 0.52353F, 0.42556F, 0.77734F), PartPose.m_171423_(0.06577F, -0.91255F, 0.26760F, 1.273586F, 0.262561F, 0F));
        PartDefinition rot_2 = tail_03_5.m_171599_("tail_03_5_rot2", CubeListBuilder.m_171558_().m_171514_(52, 99).m_171481_(-0.12031F, -0.09649F, -0.23815F, 0.24062F, 0.19299F, 0.47630F), PartPose.m_171423_(0.11197F, -1.46757F, 0.43171F, 1.271278F, 0.294454F, 0F));
        PartDefinition rot_3 = tail_03_5.m_171599_("tail_03_5_rot3", CubeListBuilder.m_171558_().m_171514_(101, 100).m_171481_(-0.06612F, -0.05290F, -0.07230F, 0.13225F, 0.10580F, 0.14459F), PartPose.m_171423_(0.13620F, -1.73472F, 0.51057F, 1.271334F, 0.310318F, 0F));
        return tail_03_5;
    }

    /**
     * Like tail_01_1, this first segment has a single box; the first segments of tails 2, 3 and 5
     * have two each.
     */
    private static PartDefinition boneTail041(PartDefinition parent) {
        PartDefinition tail_04_1 = parent.m_171599_("tail_04_1", CubeListBuilder.m_171558_(), PartPose.m_171423_(-1.19779F, -2.16367F, 11.27069F, 0F, 0F, 0F));

        PartDefinition rot_0 = tail_04_1.m_171599_("tail_04_1_rot0", CubeListBuilder.m_171558_().m_171514_(55, 78).m_171481_(-1.44648F, -1.40141F, -2.67260F, 2.89296F, 2.80282F, 5.34519F), PartPose.m_171423_(-0.62583F, -1.936840F, 1.104070F, 0.990742F, -0.515681F, 0F));
        return tail_04_1;
    }

    /**
     * The Y rotations here (-0.674923, -0.65427) lean the opposite way from the positive-X tails,
     * turning this chain toward -X.
     */
    private static PartDefinition boneTail042(PartDefinition parent) {
        PartDefinition tail_04_2 = parent.m_171599_("tail_04_2", CubeListBuilder.m_171558_(), PartPose.m_171423_(-1.25166F, -3.87368F, 2.20814F, 0F, 0F, 0F));

        PartDefinition rot_0 = tail_04_2.m_171599_("tail_04_2_rot0", CubeListBuilder.m_171558_().m_171514_(154, 86).m_171481_(-2.00274F, -1.92553F, -1.98019F, 4.00549F, 3.85105F, 3.96037F), PartPose.m_171423_(-0.59726F, -1.311900F, 0.746290F, 0.941128F, -0.674923F, 0F));
        PartDefinition rot_1 = tail_04_2.m_171599_("tail_04_2_rot1", CubeListBuilder.m_171558_().m_171514_(144, 77).m_171481_(-2.33667F, -2.22781F, -2.10965F, 4.67334F, 4.45562F, 4.21930F), PartPose.m_171423_(-1.89212F, -3.94962F, 2.40215F, 0.857896F, -0.654270F, 0F));
        return tail_04_2;
    }

    /**
     * rot_3 reaches out to (-7.80822, -10.66546, 9.16744); the next segment's pivot at (-9.23271,
     * -12.23685, 10.37098) continues just past it. rot_2 is the shared thick section.
     */
    private static PartDefinition boneTail043(PartDefinition parent) {
        PartDefinition tail_04_3 = parent.m_171599_("tail_04_3", CubeListBuilder.m_171558_(), PartPose.m_171423_(-2.58973F, -5.27545F, 3.31172F, 0F, 0F, 0F));

        PartDefinition rot_0 = tail_04_3.m_171599_("tail_04_3_rot0", CubeListBuilder.m_171558_().m_171514_(153, 56).m_171481_(-2.97872F, -2.77836F, -2.47414F, 5.95743F, 5.55672F, 4.94828F), PartPose.m_171423_(-0.88192F, -1.48258F, 1.22737F, 0.775785F, -0.623064F, 0F));
        PartDefinition rot_1 = tail_04_3.m_171599_("tail_04_3_rot1", CubeListBuilder.m_171558_().m_171514_(78, 44).m_171481_(-3.53543F, -3.24007F, -2.67834F, 7.07085F, 6.48012F, 5.35668F), PartPose.m_171423_(-2.81777F, -4.49003F, 3.85210F, 0.716689F, -0.646202F, 0F));
        PartDefinition rot_2 = tail_04_3.m_171599_("tail_04_3_rot2", CubeListBuilder.m_171558_().m_171514_(180, 18).m_171481_(-3.71952F, -3.38890F, -2.86135F, 7.43904F, 6.77779F, 5.72269F), PartPose.m_171423_(-5.11519F, -7.53621F, 6.59009F, 0.694591F, -0.745256F, 0F));
        PartDefinition rot_3 = tail_04_3.m_171599_("tail_04_3_rot3", CubeListBuilder.m_171558_().m_171514_(113, 31).m_171481_(-3.58175F, -3.28684F, -2.87880F, 7.16351F, 6.57367F, 5.75761F), PartPose.m_171423_(-7.80822F, -10.66546F, 9.16744F, 0.7002F, -0.869277F, 0F));
        return tail_04_3;
    }

    /**
     * Five boxes, the last a thin plate only 0.09785 deep. The Y rotation deepens from -1.00053 to
     * about -1.28 along the segment.
     */
    private static PartDefinition boneTail044(PartDefinition parent) {
        PartDefinition tail_04_4 = parent.m_171599_("tail_04_4", CubeListBuilder.m_171558_(), PartPose.m_171423_(-9.23271F, -12.23685F, 10.37098F, 0F, 0F, 0F));

        PartDefinition rot_0 = tail_04_4.m_171599_("tail_04_4_rot0", CubeListBuilder.m_171558_().m_171514_(175, 56).m_171481_(-3.32031F, -3.07453F, -2.12577F, 6.64062F, 6.14905F, 4.25153F), PartPose.m_171423_(-1.07053F, -1.10627F, 0.68658F, 0.715915F, -1.000530F, 0F));
        PartDefinition rot_1 = tail_04_4.m_171599_("tail_04_4_rot1", CubeListBuilder.m_171558_().m_171514_(227, 76).m_171481_(-2.62430F, -2.40106F, -2.01290F, 5.24861F, 4.80213F, 4.02580F), PartPose.m_171423_(-3.27777F, -3.34010F, 1.92256F, 0.729328F, -1.125037F, 0F));
        PartDefinition rot_2 = tail_04_4.m_171599_("tail_04_4_rot2", CubeListBuilder.m_171558_().m_171514_(162, 77).m_171481_(-1.91790F, -1.73447F, -2.41695F, 3.83580F, 3.46892F, 4.83390F), PartPose.m_171423_(-5.84126F, -5.81717F, 2.96044F, 0.729946F, -1.235200F, 0F));
        PartDefinition rot_3 = tail_04_4.m_171599_("tail_04_4_rot3", CubeListBuilder.m_171558_().m_171514_(191, 94).m_171481_(-1.07323F, -0.92320F, -1.16170F, 2.14647F, 1.84639F, 2.32341F), PartPose.m_171423_(-8.00325F, -7.83345F, 3.67843F, 0.712747F, -1.281047F, 0F));
        PartDefinition rot_4 = tail_04_4.m_171599_("tail_04_4_rot4", CubeListBuilder.m_171558_().m_171514_(84, 100).m_171481_(-0.83594F, -0.71331F, -0.04893F, 1.67188F, 1.42663F, 0.09785F), PartPose.m_171423_(-8.86057F, -8.60631F, 3.93434F, 0.705034F, -1.272381F, 0F));
        return tail_04_4;
    }

    /**
     * The pivot (-8.89237, -8.63462, 3.94412) sits just past tail_04_4's rot_4 at (-8.86057,
     * -8.60631, 3.93434). Four boxes taper to the common tip cross-section.
     */
    private static PartDefinition boneTail045(PartDefinition parent) {
        PartDefinition tail_04_5 = parent.m_171599_("tail_04_5", CubeListBuilder.m_171558_(), PartPose.m_171423_(-8.89237F, -8.63462F, 3.94412F, 0F, 0F, 0F));

        PartDefinition rot_0 = tail_04_5.m_171599_("tail_04_5_rot0", CubeListBuilder.m_171558_().m_171514_(71, 99).m_171481_(-0.50978F, -0.42784F, -0.57220F, 1.01955F, 0.85567F, 1.14441F), PartPose.m_171423_(-0.40654F, -0.33406F, 0.15695F, 0.654021F, -1.202350F, 0F));
        PartDefinition rot_1 = tail_04_5.m_171599_("tail_04_5_rot1", CubeListBuilder.m_171558_().m_171514_(94, 100).m_171481_(-0.26176F, -0.21278F, -0.34540F, 0.52353F, 0.42556F, 0.69080F), PartPose.m_171423_(-1.05334F, -0.85328F, 0.42289F, 0.611959F, -1.144940F, 0F));
        PartDefinition rot_2 = tail_04_5.m_171599_("tail_04_5_rot2", CubeListBuilder.m_171558_().m_171514_(246, 99).m_171481_(-0.12031F, -0.09650F, -0.20869F, 0.24062F, 0.19299F, 0.41737F), PartPose.m_171423_(-1.43170F, -1.14705F, 0.59388F, 0.622342F, -1.148821F, 0F));
        PartDefinition rot_3 = tail_04_5.m_171599_("tail_04_5_rot3", CubeListBuilder.m_171558_().m_171514_(102, 100).m_171481_(-0.06613F, -0.05290F, -0.06219F, 0.13225F, 0.10580F, 0.12438F), PartPose.m_171423_(-1.61075F, -1.28871F, 0.67365F, 0.637362F, -1.161382F, 0F));
        return tail_04_5;
    }

    /**
     * Mirrors tail_01_1 only at the base offset. Its Y rotation of -0.579873 is not the negation
     * of 0.666791, and it has two boxes instead of one, so the two outer tails are not exact
     * mirror images.
     */
    private static PartDefinition boneTail051(PartDefinition parent) {
        PartDefinition tail_05_1 = parent.m_171599_("tail_05_1", CubeListBuilder.m_171558_(), PartPose.m_171423_(-1.98603F, -2.16367F, 11.43725F, 0F, 0F, 0F));

        PartDefinition rot_0 = tail_05_1.m_171599_("tail_05_1_rot0", CubeListBuilder.m_171558_().m_171514_(0, 93).m_171481_(-1.44648F, -1.40410F, -2.03780F, 2.89296F, 2.80820F, 4.07560F), PartPose.m_171423_(-0.917F, -0.15522F, 1.400040F, 0.092477F, -0.579873F, 0F));
        PartDefinition rot_1 = tail_05_1.m_171599_("tail_05_1_rot1", CubeListBuilder.m_171558_().m_171514_(185, 86).m_171481_(-1.47763F, -1.42805F, -2.11109F, 2.95526F, 2.85610F, 4.22217F), PartPose.m_171423_(-2.818450F, -0.459720F, 4.244160F, 0.085214F, -0.598343F, 0F));
        return tail_05_1;
    }

    /**
     * The X rotations stay low (0.075151, 0.087979), so this tail keeps closer to its base height
     * than the others while fanning out toward -X.
     */
    private static PartDefinition boneTail052(PartDefinition parent) {
        PartDefinition tail_05_2 = parent.m_171599_("tail_05_2", CubeListBuilder.m_171558_(), PartPose.m_171423_(-3.80289F, -0.60902F, 5.68824F, 0F, 0F, 0F));

        PartDefinition rot_0 = tail_05_2.m_171599_("tail_05_2_rot0", CubeListBuilder.m_171558_().m_171514_(176, 67).m_171481_(-2.00162F, -1.92446F, -2.74648F, 4.00324F, 3.84892F, 5.49296F), PartPose.m_171423_(-1.502590F, -0.179400F, 1.849240F, 0.075151F, -0.682344F, 0F));
        PartDefinition rot_1 = tail_05_2.m_171599_("tail_05_2_rot1", CubeListBuilder.m_171558_().m_171514_(218, 56).m_171481_(-2.34356F, -2.23387F, -2.77134F, 4.68713F, 4.46773F, 5.54269F), PartPose.m_171423_(-4.609460F, -0.570940F, 5.490210F, 0.087979F, -0.730254F, 0F));
        return tail_05_2;
    }

    /**
     * The widest-reaching section, with rot_3 out at X -13.43528; the Y rotation deepens from
     * -0.794211 to -1.08352 across the four boxes.
     */
    private static PartDefinition boneTail053(PartDefinition parent) {
        PartDefinition tail_05_3 = parent.m_171599_("tail_05_3", CubeListBuilder.m_171558_(), PartPose.m_171423_(-6.21374F, -0.78308F, 7.28196F, 0F, 0F, 0F));

        PartDefinition rot_0 = tail_05_3.m_171599_("tail_05_3_rot0", CubeListBuilder.m_171558_().m_171514_(103, 44).m_171481_(-2.98700F, -2.78528F, -3.06169F, 5.97398F, 5.57056F, 6.12338F), PartPose.m_171423_(-1.916160F, -0.314900F, 1.882680F, 0.116693F, -0.794211F, 0F));
        PartDefinition rot_1 = tail_05_3.m_171599_("tail_05_3_rot1", CubeListBuilder.m_171558_().m_171514_(60, 20).m_171481_(-3.56996F, -3.26814F, -3.02355F, 7.13994F, 6.53628F, 6.04710F), PartPose.m_171423_(-5.731250F, -1.042210F, 5.328040F, 0.164510F, -0.879256F, 0F));
        PartDefinition rot_2 = tail_05_3.m_171599_("tail_05_3_rot2", CubeListBuilder.m_171558_().m_171514_(0, 28).m_171481_(-3.71952F, -3.38889F, -2.92986F, 7.43904F, 6.77779F, 5.85972F), PartPose.m_171423_(-9.571350F, -1.984990F, 8.195520F, 0.224614F, -0.982121F, 0F));
        PartDefinition rot_3 = tail_05_3.m_171599_("tail_05_3_rot3", CubeListBuilder.m_171558_().m_171514_(139, 31).m_171481_(-3.54678F, -3.26065F, -2.79434F, 7.09357F, 6.52129F, 5.58868F), PartPose.m_171423_(-13.435280F, -3.161880F, 10.510990F, 0.287698F, -1.083520F, 0F));
        return tail_05_3;
    }

    /**
     * The pivot at X -15.431 puts this segment furthest out of any tail. The boxes shrink from
     * 5.86271 to 1.5418 wide, and the last is a 0.4891 deep plate.
     */
    private static PartDefinition boneTail054(PartDefinition parent) {
        PartDefinition tail_05_4 = parent.m_171599_("tail_05_4", CubeListBuilder.m_171558_(), PartPose.m_171423_(-15.431F, -3.83021F, 11.56851F, 0F, 0F, 0F));

        PartDefinition rot_0 = tail_05_4.m_171599_("tail_05_4_rot0", CubeListBuilder.m_171558_().m_171514_(165, 31).m_171481_(-2.93136F, -2.69845F, -3.43680F, 5.86271F, 5.39691F, 6.87360F), PartPose.m_171423_(-2.580820F, -1.025050F, 1.129520F, 0.348964F, -1.158253F, 0F));
        PartDefinition rot_1 = tail_05_4.m_171599_("tail_05_4_rot1", CubeListBuilder.m_171558_().m_171514_(180, 77).m_171481_(-1.91790F, -1.73446F, -2.56747F, 3.83580F, 3.46892F, 5.13495F), PartPose.m_171423_(-7.111590F, -2.916200F, 3.097150F, 0.388875F, -1.165104F, 0F));
        PartDefinition rot_2 = tail_05_4.m_171599_("tail_05_4_rot2", CubeListBuilder.m_171558_().m_171514_(231, 94).m_171481_(-1.07323F, -0.92320F, -1.34899F, 2.14647F, 1.84639F, 2.69798F), PartPose.m_171423_(-9.990380F, -4.219780F, 4.354930F, 0.401547F, -1.147267F, 0F));
        PartDefinition rot_3 = tail_05_4.m_171599_("tail_05_4_rot3", CubeListBuilder.m_171558_().m_171514_(241, 99).m_171481_(-0.77090F, -0.65598F, -0.24454F, 1.54180F, 1.31196F, 0.48910F), PartPose.m_171423_(-11.286710F, -4.825560F, 4.943760F, 0.406490F, -1.127380F, 0F));
        return tail_05_4;
    }

    /**
     * The pivot (-11.47044, -4.91311, 5.03103) continues just past tail_05_4's rot_3 at
     * (-11.28671, -4.82556, 4.94376). Four boxes end at the same 0.13225 by 0.10580 tip as the
     * other tails.
     */
    private static PartDefinition boneTail055(PartDefinition parent) {
        PartDefinition tail_05_5 = parent.m_171599_("tail_05_5", CubeListBuilder.m_171558_(), PartPose.m_171423_(-11.47044F, -4.91311F, 5.03103F, 0F, 0F, 0F));

        PartDefinition rot_0 = tail_05_5.m_171599_("tail_05_5_rot0", CubeListBuilder.m_171558_().m_171514_(0, 100).m_171481_(-0.44591F, -0.37253F, -0.57016F, 0.89182F, 0.74506F, 1.14033F), PartPose.m_171423_(-0.454350F, -0.221220F, 0.209560F, 0.416287F, -1.138637F, 0F));
        PartDefinition rot_1 = tail_05_5.m_171599_("tail_05_5_rot1", CubeListBuilder.m_171558_().m_171514_(97, 100).m_171481_(-0.26176F, -0.21278F, -0.46399F, 0.52353F, 0.42556F, 0.92799F), PartPose.m_171423_(-1.274560F, -0.623630F, 0.585550F, 0.423509F, -1.143875F, 0F));
        PartDefinition rot_2 = tail_05_5.m_171599_("tail_05_5_rot2", CubeListBuilder.m_171558_().m_171514_(52, 100).m_171481_(-0.12031F, -0.09649F, -0.28372F, 0.24062F, 0.19299F, 0.56745F), PartPose.m_171423_(-1.855430F, -0.911290F, 0.853760F, 0.420851F, -1.128689F, 0F));
        PartDefinition rot_3 = tail_05_5.m_171599_("tail_05_5_rot3", CubeListBuilder.m_171558_().m_171514_(103, 100).m_171481_(-0.06613F, -0.05290F, -0.08774F, 0.13225F, 0.10580F, 0.17547F), PartPose.m_171423_(-2.134770F, -1.049510F, 0.987010F, 0.417223F, -1.115874F, 0F));
        return tail_05_5;
    }
}
