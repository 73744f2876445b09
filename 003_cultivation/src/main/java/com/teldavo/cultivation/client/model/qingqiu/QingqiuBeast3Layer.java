/*
 * Builds a fixed Minecraft part tree and returns it as one LayerDefinition: a body with a chest,
 * neck, head and jaw, two ears, two ruffs, four three-part limbs and three five-segment tails.
 * create() makes one MeshDefinition and calls the private bone methods in order. Each bone method
 * takes its parent's PartDefinition, adds one named part with a cube list and a pose, usually
 * hangs named children carrying boxes off it, and returns the new part so the caller can pass it
 * on as the next parent. No fields are shared. Everything lives in the local mesh, so each call to
 * create() builds a new, independent definition.
 */
package com.teldavo.cultivation.client.model.qingqiu;

import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;

/**
 * The class is final, holds no fields and has only a private constructor, so it serves purely as a
 * holder for the static create() method.
 */
public final class QingqiuBeast3Layer {
    private QingqiuBeast3Layer() {}

    /**
     * Rebuilds the whole tree from constants on every call. Nothing is cached or read from shared
     * state, so calling it more than once only produces equal, separate definitions.
     */
    public static LayerDefinition create() {
        MeshDefinition mesh = new MeshDefinition();
        // The PartDefinition taken from the mesh here is the top of the tree. Every part below is
        // attached under it through "root", never directly to the mesh.
        PartDefinition parts = mesh.m_171576_();

        // Order matters throughout: each bone method needs its parent's PartDefinition, so a
        // parent must be built before any child. For example, the head comes before the jaw and
        // ears, and each shin comes before its paw.
        PartDefinition partRoot = boneRoot(parts);
        PartDefinition partBody = boneBody(partRoot);
        PartDefinition partChest = boneChest(partBody);
        PartDefinition partNeck = boneNeck(partChest);
        PartDefinition partHead = boneHead(partNeck);
        // The jaw, ears, ruffs, paws and last tail segments have their returned parts discarded,
        // because nothing is attached beneath them.
        boneJaw(partHead);
        boneEarL(partHead);
        // The ruffs hang from the neck, not the head, so they follow the neck's pose but not the
        // head's.
        boneRuffL(partNeck);
        // Front legs attach to the chest, while hind legs attach to the body directly. The front
        // limbs therefore also carry the chest's -5.5418 third offset, and the hind limbs do not.
        PartDefinition partFrontLegL = boneFrontLegL(partChest);
        PartDefinition partFrontShinL = boneFrontShinL(partFrontLegL);
        boneFrontPawL(partFrontShinL);
        PartDefinition partHindLegL = boneHindLegL(partBody);
        PartDefinition partHindShinL = boneHindShinL(partHindLegL);
        boneHindPawL(partHindShinL);
        // The right side is built after the whole left side. It mirrors the left with the first
        // offset negated and, in the rotated children, the second and third rotation values
        // negated, so an edit on one side needs the matching sign-flipped edit on the other.
        boneEarR(partHead);
        boneRuffR(partNeck);
        PartDefinition partFrontLegR = boneFrontLegR(partChest);
        PartDefinition partFrontShinR = boneFrontShinR(partFrontLegR);
        boneFrontPawR(partFrontShinR);
        PartDefinition partHindLegR = boneHindLegR(partBody);
        PartDefinition partHindShinR = boneHindShinR(partHindLegR);
        boneHindPawR(partHindShinR);
        // Three tail chains of five segments each start from the body. Each segment is the parent
        // of the next, so changing an early segment's pose moves every later segment with it.
        PartDefinition partTail011 = boneTail011(partBody);
        PartDefinition partTail012 = boneTail012(partTail011);
        PartDefinition partTail013 = boneTail013(partTail012);
        PartDefinition partTail014 = boneTail014(partTail013);
        boneTail015(partTail014);
        PartDefinition partTail021 = boneTail021(partBody);
        PartDefinition partTail022 = boneTail022(partTail021);
        PartDefinition partTail023 = boneTail023(partTail022);
        PartDefinition partTail024 = boneTail024(partTail023);
        boneTail025(partTail024);
        PartDefinition partTail031 = boneTail031(partBody);
        PartDefinition partTail032 = boneTail032(partTail031);
        PartDefinition partTail033 = boneTail033(partTail032);
        PartDefinition partTail034 = boneTail034(partTail033);
        boneTail035(partTail034);

        // Both dimensions are 128. The integer pairs used in the cube lists above reach 126 in
        // their first value and 75 in their second, so both must stay within these dimensions.
        return LayerDefinition.m_171565_(mesh, 128, 128);
    }

    /**
     * A box-free top part whose pose shifts the whole tree by 24.0 on the second axis. Its three
     * rotation values are zero, so child offsets simply add onto it: the body ends up at 24 -
     * 9.0684 = 14.9316.
     */
    private static PartDefinition boneRoot(PartDefinition parent) {
        return parent.m_171599_("root", CubeListBuilder.m_171558_(),
            PartPose.m_171423_(0.0F, 24.0F, 0.0F, 0.0F, 0.0F, 0.0F));
    }

    /**
     * The body owns one box itself plus two rotated children. Its own box is centred on the first
     * and third axes (-2.59435 is half of 5.18870) but not on the second, where -1.41064 is not
     * half of the 3.32508 extent.
     */
    private static PartDefinition boneBody(PartDefinition parent) {
        PartDefinition part = parent.m_171599_("body", CubeListBuilder.m_171558_().m_171514_(94, 0)
            .m_171481_(-2.59435F, -1.41064F, -2.11596F, 5.18870F, 3.32508F, 7.25472F),
            PartPose.m_171423_(0.0F, -9.0684F, 2.0152F, 0.0F, 0.0F, 0.0F));
        // The main trunk box, 6.87940 x 5.03800 x 12.09120, is centred on its own pose (each
        // minimum is minus half its extent). It carries a first rotation of 0.034907, which stays
        // on this child so the body's own rotation values remain zero.
        part.m_171599_("body_rot0", CubeListBuilder.m_171558_().m_171514_(0, 0)
            .m_171481_(-3.43970F, -2.51900F, -6.04560F, 6.87940F, 5.03800F, 12.09120F),
            PartPose.m_171423_(0.0F, -0.7557F, -0.7557F, 0.034907F, 0.0F, 0.0F));
        // A rear box at +4.7861 on the third axis with a small negative first rotation
        // (-0.087266), opposite in sign to the trunk's.
        part.m_171599_("body_rot2", CubeListBuilder.m_171558_().m_171514_(94, 11)
            .m_171481_(-3.26480F, -2.67014F, -2.67014F, 6.52960F, 5.34028F, 5.34028F),
            PartPose.m_171423_(0.0F, -0.5038F, 4.7861F, -0.087266F, 0.0F, 0.0F));
        // Returning the bone part rather than a rotated child means every later bone attaches to
        // the unrotated pivot instead of inheriting a box's tilt.
        return part;
    }

    /**
     * The chest is an empty pivot at -5.5418 on the third axis from the body. Several offsets in
     * the body, chest, neck and legs are multiples of 0.5038: 1.0076 is 2x, 3.0228 is 6x and
     * 5.5418 is 11x.
     */
    private static PartDefinition boneChest(PartDefinition parent) {
        PartDefinition part = parent.m_171599_("chest", CubeListBuilder.m_171558_(),
            PartPose.m_171423_(0.0F, -1.0076F, -5.5418F, 0.0F, 0.0F, 0.0F));
        // The three chest boxes shrink in width (7.22920, 5.13040, 2.74010) as they move out on
        // the second axis (0, 1.81368, 3.98002), while their first rotation grows (0.139626,
        // 0.20944, 0.296706).
        part.m_171599_("chest_rot0", CubeListBuilder.m_171558_().m_171514_(68, 0)
            .m_171481_(-3.61460F, -3.17394F, -2.72052F, 7.22920F, 6.34788F, 5.44104F),
            PartPose.m_171423_(0.0F, 0.0F, -0.5038F, 0.139626F, 0.0F, 0.0F));
        part.m_171599_("chest_rot1", CubeListBuilder.m_171558_().m_171514_(34, 31)
            .m_171481_(-2.56520F, -2.59457F, -1.30988F, 5.13040F, 5.18914F, 2.61976F),
            PartPose.m_171423_(0.0F, 1.81368F, -2.92204F, 0.20944F, 0.0F, 0.0F));
        part.m_171599_("chest_rot2", CubeListBuilder.m_171558_().m_171514_(93, 60)
            .m_171481_(-1.37005F, -1.68773F, -0.88165F, 2.74010F, 3.37546F, 1.76330F),
            PartPose.m_171423_(0.0F, 3.98002F, -3.57698F, 0.296706F, 0.0F, 0.0F));
        return part;
    }

    /**
     * The neck pivot sits at -3.0228 on the third axis from the chest. The head and both ruffs are
     * attached beneath it.
     */
    private static PartDefinition boneNeck(PartDefinition parent) {
        PartDefinition part = parent.m_171599_("neck", CubeListBuilder.m_171558_(),
            PartPose.m_171423_(0.0F, -1.0076F, -3.0228F, 0.0F, 0.0F, 0.0F));
        part.m_171599_("neck_rot0", CubeListBuilder.m_171558_().m_171514_(68, 12)
            .m_171481_(-2.68180F, -2.54419F, -2.36786F, 5.36360F, 5.08838F, 4.73572F),
            PartPose.m_171423_(0.0F, -0.5038F, -0.60456F, 0.20944F, 0.0F, 0.0F));
        // A small 1.10770 x 1.20912 x 0.20152 box. Its third rotation of 0.785398 is pi/4, the
        // same turn used by head_rot20 and head_rot21.
        part.m_171599_("neck_rot1", CubeListBuilder.m_171558_().m_171514_(123, 74)
            .m_171481_(-0.55385F, -0.60456F, -0.10076F, 1.10770F, 1.20912F, 0.20152F),
            PartPose.m_171423_(0.0F, 1.18393F, -3.00265F, 0.20944F, 0.0F, 0.785398F));
        return part;
    }

    /**
     * The head carries two boxes directly and twenty rotated children. head_rot6 through
     * head_rot12 have mirrored partners head_rot13 through head_rot19, while head_rot20 and
     * head_rot21 sit on the centre line at zero first offset.
     */
    private static PartDefinition boneHead(PartDefinition parent) {
        PartDefinition part = parent.m_171599_("head", CubeListBuilder.m_171558_().m_171514_(0, 75)
            .m_171481_(-1.15456F, -0.27060F, -8.03343F, 2.30912F, 1.33496F, 0.66387F).m_171514_(46, 66)
            .m_171481_(-1.51536F, 2.06378F, -6.93140F, 3.03072F, 0.37523F, 4.19567F),
            PartPose.m_171423_(0.0F, -1.0076F, -2.5190F, 0.0F, 0.0F, 0.0F));
        // The largest head box is 7.72112 x 6.20576 x 7.21600, centred on its pose, with a slight
        // first rotation of 0.069813.
        part.m_171599_("head_rot0", CubeListBuilder.m_171558_().m_171514_(38, 0)
            .m_171481_(-3.86056F, -3.10288F, -3.60800F, 7.72112F, 6.20576F, 7.21600F),
            PartPose.m_171423_(0.0F, -0.86592F, -0.86592F, 0.069813F, 0.0F, 0.0F));
        // head_rot1 through head_rot3 step out along the third axis (-2.99464, -4.72735, -6.37375)
        // while getting smaller. The first rotation turns negative from head_rot2 onward.
        part.m_171599_("head_rot1", CubeListBuilder.m_171558_().m_171514_(83, 22)
            .m_171481_(-2.59776F, -1.73184F, -1.87616F, 5.19552F, 3.46368F, 3.75232F),
            PartPose.m_171423_(0.0F, -2.30912F, -2.99464F, 0.15708F, 0.0F, 0.0F));
        part.m_171599_("head_rot2", CubeListBuilder.m_171558_().m_171514_(91, 46)
            .m_171481_(-2.16480F, -1.58752F, -1.64640F, 4.32960F, 3.17504F, 3.29281F),
            PartPose.m_171423_(0.0F, 0.46904F, -4.72735F, -0.034907F, 0.0F, 0.0F));
        part.m_171599_("head_rot3", CubeListBuilder.m_171558_().m_171514_(61, 66)
            .m_171481_(-1.69576F, -1.11848F, -1.27463F, 3.39152F, 2.23696F, 2.54927F),
            PartPose.m_171423_(0.0F, 0.86592F, -6.37375F, -0.052360F, 0.0F, 0.0F));
        // Left side piece paired with head_rot13. The boxes are identical; the offsets differ only
        // in the sign of the first value (3.9688 vs -3.9688), and the rotations read (0,
        // -0.296706, 0.314159) here against (0, 0.296706, -0.314159) there.
        part.m_171599_("head_rot6", CubeListBuilder.m_171558_().m_171514_(16, 18)
            .m_171481_(-1.51536F, -2.02048F, -2.30912F, 3.03072F, 4.04096F, 4.61824F),
            PartPose.m_171423_(3.9688F, 1.15456F, -1.87616F, 0.0F, -0.296706F, 0.314159F));
        part.m_171599_("head_rot7", CubeListBuilder.m_171558_().m_171514_(103, 53)
            .m_171481_(-1.01024F, -1.62360F, -1.87616F, 2.02048F, 3.24720F, 3.75232F),
            PartPose.m_171423_(5.33984F, 1.73184F, -0.14432F, 0.244346F, -0.418879F, 0.610865F));
        part.m_171599_("head_rot8", CubeListBuilder.m_171558_().m_171514_(42, 39)
            .m_171481_(-1.22672F, -2.09264F, -1.80400F, 2.45344F, 4.18528F, 3.60800F),
            PartPose.m_171423_(3.6080F, -1.51536F, 0.0F, 0.0F, -0.20944F, 0.279253F));
        // head_rot9, head_rot10 and head_rot11 share the exact rotation (0, -0.471239, -0.092852),
        // so they lie in one common frame. Changing one of these angles without the others would
        // separate them.
        part.m_171599_("head_rot9", CubeListBuilder.m_171558_().m_171514_(84, 66)
            .m_171481_(-1.40712F, -0.95612F, -1.33496F, 2.81424F, 1.91224F, 2.66992F),
            PartPose.m_171423_(2.60425F, -1.14157F, -4.03663F, 0.0F, -0.471239F, -0.092852F));
        // A nearly flat box, only 0.03608 deep on the third axis, placed further out than
        // head_rot9 at third offset -5.22503.
        part.m_171599_("head_rot10", CubeListBuilder.m_171558_().m_171514_(6, 72)
            .m_171481_(-1.22672F, -0.99912F, -0.01804F, 2.45344F, 1.99825F, 0.03608F),
            PartPose.m_171423_(3.21494F, -1.2571F, -5.22503F, 0.0F, -0.471239F, -0.092852F));
        part.m_171599_("head_rot11", CubeListBuilder.m_171558_().m_171514_(18, 75)
            .m_171481_(-1.28084F, -0.21648F, -0.23091F, 2.56168F, 0.43296F, 0.46182F),
            PartPose.m_171423_(3.16061F, -2.44045F, -5.00069F, 0.0F, -0.471239F, -0.092852F));
        part.m_171599_("head_rot12", CubeListBuilder.m_171558_().m_171514_(32, 75)
            .m_171481_(-0.79376F, -0.23452F, -0.18762F, 1.58752F, 0.46904F, 0.37523F),
            PartPose.m_171423_(4.43784F, 0.68552F, -3.21112F, 0.0F, -0.628319F, 0.383972F));
        // Mirror of head_rot6. This starts the right-hand set that runs to head_rot19, each with a
        // sign-flipped first offset and sign-flipped second and third rotations.
        part.m_171599_("head_rot13", CubeListBuilder.m_171558_().m_171514_(0, 18)
            .m_171481_(-1.51536F, -2.02048F, -2.30912F, 3.03072F, 4.04096F, 4.61824F),
            PartPose.m_171423_(-3.9688F, 1.15456F, -1.87616F, 0.0F, 0.296706F, -0.314159F));
        part.m_171599_("head_rot14", CubeListBuilder.m_171558_().m_171514_(91, 53)
            .m_171481_(-1.01024F, -1.62360F, -1.87616F, 2.02048F, 3.24720F, 3.75232F),
            PartPose.m_171423_(-5.33984F, 1.73184F, -0.14432F, 0.244346F, 0.418879F, -0.610865F));
        part.m_171599_("head_rot15", CubeListBuilder.m_171558_().m_171514_(29, 39)
            .m_171481_(-1.22672F, -2.09264F, -1.80400F, 2.45344F, 4.18528F, 3.60800F),
            PartPose.m_171423_(-3.6080F, -1.51536F, 0.0F, 0.0F, 0.20944F, -0.279253F));
        part.m_171599_("head_rot16", CubeListBuilder.m_171558_().m_171514_(73, 66)
            .m_171481_(-1.40712F, -0.95612F, -1.33496F, 2.81424F, 1.91224F, 2.66992F),
            PartPose.m_171423_(-2.60425F, -1.14157F, -4.03663F, 0.0F, 0.471239F, 0.092852F));
        part.m_171599_("head_rot17", CubeListBuilder.m_171558_().m_171514_(11, 72)
            .m_171481_(-1.22672F, -0.99912F, -0.01804F, 2.45344F, 1.99825F, 0.03608F),
            PartPose.m_171423_(-3.21494F, -1.2571F, -5.22503F, 0.0F, 0.471239F, 0.092852F));
        part.m_171599_("head_rot18", CubeListBuilder.m_171558_().m_171514_(25, 75)
            .m_171481_(-1.28084F, -0.21648F, -0.23091F, 2.56168F, 0.43296F, 0.46182F),
            PartPose.m_171423_(-3.16061F, -2.44045F, -5.00069F, 0.0F, 0.471239F, 0.092852F));
        part.m_171599_("head_rot19", CubeListBuilder.m_171558_().m_171514_(36, 75)
            .m_171481_(-0.79376F, -0.23452F, -0.18762F, 1.58752F, 0.46904F, 0.37523F),
            PartPose.m_171423_(-4.43784F, 0.68552F, -3.21112F, 0.0F, 0.628319F, -0.383972F));
        // Two small centre-line boxes, both turned 0.785398 by the third rotation. head_rot21 is
        // offset from head_rot20 by -0.02165 on the second axis and -0.20204 on the third, so it
        // sits just past head_rot20 along those axes.
        part.m_171599_("head_rot20", CubeListBuilder.m_171558_().m_171514_(37, 72)
            .m_171481_(-0.61336F, -0.90200F, -0.12628F, 1.22672F, 1.80400F, 0.25256F),
            PartPose.m_171423_(0.0F, -3.21112F, -5.38314F, 0.0F, 0.0F, 0.785398F));
        part.m_171599_("head_rot21", CubeListBuilder.m_171558_().m_171514_(126, 74)
            .m_171481_(-0.25977F, -0.39688F, -0.07216F, 0.51955F, 0.79376F, 0.14432F),
            PartPose.m_171423_(0.0F, -3.23277F, -5.58518F, 0.0F, 0.0F, 0.785398F));
        return part;
    }

    /**
     * The jaw pivot hangs from the head at (0, 1.58752, -2.1648). Both jaw boxes lie further out
     * on the second axis, so any rotation applied to the jaw part swings them about that pivot.
     */
    private static PartDefinition boneJaw(PartDefinition parent) {
        PartDefinition part = parent.m_171599_("jaw", CubeListBuilder.m_171558_(),
            PartPose.m_171423_(0.0F, 1.58752F, -2.1648F, 0.0F, 0.0F, 0.0F));
        part.m_171599_("jaw_rot0", CubeListBuilder.m_171558_().m_171514_(12, 54)
            .m_171481_(-1.53340F, -0.52316F, -2.09783F, 3.06680F, 1.04632F, 4.19567F),
            PartPose.m_171423_(0.0F, 1.15456F, -2.61566F, 0.017453F, 0.0F, 0.0F));
        part.m_171599_("jaw_rot1", CubeListBuilder.m_171558_().m_171514_(82, 71)
            .m_171481_(-1.17260F, -0.79376F, -0.92942F, 2.34520F, 1.58752F, 1.85884F),
            PartPose.m_171423_(0.0F, 1.76792F, -1.12858F, 0.261799F, 0.0F, 0.0F));
        return part;
    }

    /**
     * The left ear pivot is at (2.8864, -2.8864, 0.7216), where 2.8864 is 4 x 0.7216. All five
     * children share the second and third rotations 0.139626 and 0.261799.
     */
    private static PartDefinition boneEarL(PartDefinition parent) {
        PartDefinition part = parent.m_171599_("ear_l", CubeListBuilder.m_171558_(),
            PartPose.m_171423_(2.8864F, -2.8864F, 0.7216F, 0.0F, 0.0F, 0.0F));
        // The first rotation grows more negative up the main stack (-0.087266, -0.139626,
        // -0.174533) as the boxes move out along the second axis (-2.02048, -4.83472, -6.6748) and
        // narrow from 3.60800 to 1.15456.
        part.m_171599_("ear_l_rot0", CubeListBuilder.m_171558_().m_171514_(113, 38)
            .m_171481_(-1.80400F, -2.59776F, -1.22672F, 3.60800F, 5.19552F, 2.45344F),
            PartPose.m_171423_(0.57728F, -2.02048F, -0.07216F, -0.087266F, 0.139626F, 0.261799F));
        part.m_171599_("ear_l_rot1", CubeListBuilder.m_171558_().m_171514_(0, 61)
            .m_171481_(-1.15456F, -1.73184F, -0.93808F, 2.30912F, 3.46368F, 1.87616F),
            PartPose.m_171423_(1.51536F, -4.83472F, 0.21648F, -0.139626F, 0.139626F, 0.261799F));
        part.m_171599_("ear_l_rot2", CubeListBuilder.m_171558_().m_171514_(91, 71)
            .m_171481_(-0.57728F, -0.88396F, -0.64944F, 1.15456F, 1.76792F, 1.29888F),
            PartPose.m_171423_(2.12872F, -6.6748F, 0.50512F, -0.174533F, 0.139626F, 0.261799F));
        // ear_l_rot3 and ear_l_rot4 are nearly flat (0.12989 deep). They reuse the rotations of
        // ear_l_rot0 and ear_l_rot1 and sit beside them at third offsets -1.34218 and -0.79376.
        part.m_171599_("ear_l_rot3", CubeListBuilder.m_171558_().m_171514_(96, 71)
            .m_171481_(-1.11848F, -1.73184F, -0.06494F, 2.23696F, 3.46368F, 0.12989F),
            PartPose.m_171423_(0.59171F, -1.98440F, -1.34218F, -0.087266F, 0.139626F, 0.261799F));
        part.m_171599_("ear_l_rot4", CubeListBuilder.m_171558_().m_171514_(124, 71)
            .m_171481_(-0.57728F, -1.01024F, -0.06494F, 1.15456F, 2.02048F, 0.12989F),
            PartPose.m_171423_(1.4865F, -4.47392F, -0.79376F, -0.139626F, 0.139626F, 0.261799F));
        return part;
    }

    /**
     * Three ruff boxes stack along the second axis (-1.0076, 1.10836, 2.97242) with a shared first
     * and second rotation. Only the middle box uses a larger third rotation, 0.523599 (pi/6),
     * instead of 0.366519.
     */
    private static PartDefinition boneRuffL(PartDefinition parent) {
        PartDefinition part = parent.m_171599_("ruff_l", CubeListBuilder.m_171558_(),
            PartPose.m_171423_(2.9150F, 0.5038F, 1.0076F, 0.0F, 0.0F, 0.0F));
        part.m_171599_("ruff_l_rot0", CubeListBuilder.m_171558_().m_171514_(55, 39)
            .m_171481_(-1.39920F, -1.96482F, -1.71292F, 2.79840F, 3.92964F, 3.42584F),
            PartPose.m_171423_(0.6996F, -1.0076F, -0.55418F, 0.226893F, 0.122173F, 0.366519F));
        part.m_171599_("ruff_l_rot1", CubeListBuilder.m_171558_().m_171514_(115, 53)
            .m_171481_(-1.22430F, -1.78849F, -1.58697F, 2.44860F, 3.57698F, 3.17394F),
            PartPose.m_171423_(1.2243F, 1.10836F, 0.10076F, 0.226893F, 0.122173F, 0.523599F));
        part.m_171599_("ruff_l_rot2", CubeListBuilder.m_171558_().m_171514_(103, 60)
            .m_171481_(-1.04940F, -1.41064F, -1.30988F, 2.09880F, 2.82128F, 2.61976F),
            PartPose.m_171423_(0.4081F, 2.97242F, 0.55418F, 0.226893F, 0.122173F, 0.366519F));
        return part;
    }

    /**
     * The leg pivot is offset (2.9150, 1.5114, -0.5038) from the chest. Its box is centred 1.99001
     * out on the second axis, so its near edge ends at 1.99001 - 2.41824 = -0.42823, just past the
     * pivot.
     */
    private static PartDefinition boneFrontLegL(PartDefinition parent) {
        PartDefinition part = parent.m_171599_("front_leg_l", CubeListBuilder.m_171558_(),
            PartPose.m_171423_(2.9150F, 1.5114F, -0.5038F, 0.0F, 0.0F, 0.0F));
        part.m_171599_("front_leg_l_rot0", CubeListBuilder.m_171558_().m_171514_(0, 43)
            .m_171481_(-1.10770F, -2.41824F, -1.18393F, 2.21540F, 4.83648F, 2.36786F),
            PartPose.m_171423_(0.0F, 1.99001F, 0.0F, 0.10472F, 0.0F, 0.0F));
        return part;
    }

    /**
     * The shin pivot is 4.2823 out from the leg pivot. The leg box reaches 1.99001 + 2.41824 =
     * 4.40825, so the shin pivot falls inside the lower end of the leg box.
     */
    private static PartDefinition boneFrontShinL(PartDefinition parent) {
        PartDefinition part = parent.m_171599_("front_shin_l", CubeListBuilder.m_171558_(),
            PartPose.m_171423_(0.0F, 4.2823F, -0.5038F, 0.0F, 0.0F, 0.0F));
        // The shin box spans 1.38545 - 1.93963 = -0.55418 to 1.38545 + 1.93963 = 3.32508 on the
        // second axis. The paw pivot at 3.17394 therefore lies inside it.
        part.m_171599_("front_shin_l_rot0", CubeListBuilder.m_171558_().m_171514_(18, 66)
            .m_171481_(-0.81620F, -1.93963F, -0.75570F, 1.63240F, 3.87926F, 1.51140F),
            PartPose.m_171423_(0.0F, 1.38545F, 0.0F, 0.05236F, 0.0F, 0.0F));
        return part;
    }

    /**
     * The paw carries four boxes directly: a 2.41945-wide pad and three toes of identical size.
     * The toes' first-axis minima step by 0.67045 (0.41976, -0.25069, -0.92114), each with its own
     * integer pair.
     */
    private static PartDefinition boneFrontPawL(PartDefinition parent) {
        PartDefinition part = parent.m_171599_("front_paw_l", CubeListBuilder.m_171558_().m_171514_(27, 54)
            .m_171481_(-1.20972F, -0.80608F, -1.58697F, 2.41945F, 1.91444F, 3.17394F).m_171514_(19, 72)
            .m_171481_(0.41976F, -0.28969F, -1.87665F, 0.50138F, 1.23431F, 0.78089F).m_171514_(22, 72)
            .m_171481_(-0.25069F, -0.28969F, -1.87665F, 0.50138F, 1.23431F, 0.78089F).m_171514_(25, 72)
            .m_171481_(-0.92114F, -0.28969F, -1.87665F, 0.50138F, 1.23431F, 0.78089F),
            PartPose.m_171423_(0.0F, 3.17394F, -1.0076F, 0.0F, 0.0F, 0.0F));
        // A smaller upper pad at -0.57937 on the second axis and 0.45342 on the third from the paw
        // pivot, tilted 0.10472. The hind paws repeat it exactly.
        part.m_171599_("front_paw_l_rot1", CubeListBuilder.m_171558_().m_171514_(46, 71)
            .m_171481_(-1.07855F, -0.57937F, -1.03279F, 2.15710F, 1.15874F, 2.06558F),
            PartPose.m_171423_(0.0F, -0.57937F, 0.45342F, 0.10472F, 0.0F, 0.0F));
        return part;
    }

    /**
     * The hind leg pivots from the body at (2.9150, 0, 3.5266), where 3.5266 is 7 x 0.5038, so it
     * does not move with the chest. Its box is tilted -0.331613, while the hind shin's box below
     * is tilted +0.401426.
     */
    private static PartDefinition boneHindLegL(PartDefinition parent) {
        PartDefinition part = parent.m_171599_("hind_leg_l", CubeListBuilder.m_171558_(),
            PartPose.m_171423_(2.9150F, 0.0F, 3.5266F, 0.0F, 0.0F, 0.0F));
        part.m_171599_("hind_leg_l_rot0", CubeListBuilder.m_171558_().m_171514_(55, 22)
            .m_171481_(-1.48665F, -2.56938F, -1.81368F, 2.97330F, 5.13876F, 3.62736F),
            PartPose.m_171423_(0.0F, 1.96482F, 0.5038F, -0.331613F, 0.0F, 0.0F));
        return part;
    }

    /**
     * The hind shin pivot is at (0, 4.5342, 2.0152), which is 9 x 0.5038 and 4 x 0.5038. Unlike
     * the front shin, its box also has a -0.60456 third offset.
     */
    private static PartDefinition boneHindShinL(PartDefinition parent) {
        PartDefinition part = parent.m_171599_("hind_shin_l", CubeListBuilder.m_171558_(),
            PartPose.m_171423_(0.0F, 4.5342F, 2.0152F, 0.0F, 0.0F, 0.0F));
        part.m_171599_("hind_shin_l_rot0", CubeListBuilder.m_171558_().m_171514_(32, 66)
            .m_171481_(-0.81620F, -1.93963F, -0.75570F, 1.63240F, 3.87926F, 1.51140F),
            PartPose.m_171423_(0.0F, 1.63735F, -0.60456F, 0.401426F, 0.0F, 0.0F));
        return part;
    }

    /**
     * Same box sizes as the front paw. Only the integer pairs and the pose differ: 3.42584 and
     * -2.0152 here, against 3.17394 and -1.0076 on the front.
     */
    private static PartDefinition boneHindPawL(PartDefinition parent) {
        PartDefinition part = parent.m_171599_("hind_paw_l", CubeListBuilder.m_171558_().m_171514_(51, 54)
            .m_171481_(-1.20972F, -0.80608F, -1.58697F, 2.41945F, 1.91444F, 3.17394F).m_171514_(40, 72)
            .m_171481_(0.41976F, -0.28969F, -1.87665F, 0.50138F, 1.23431F, 0.78089F).m_171514_(43, 72)
            .m_171481_(-0.25069F, -0.28969F, -1.87665F, 0.50138F, 1.23431F, 0.78089F).m_171514_(111, 74)
            .m_171481_(-0.92114F, -0.28969F, -1.87665F, 0.50138F, 1.23431F, 0.78089F),
            PartPose.m_171423_(0.0F, 3.42584F, -2.0152F, 0.0F, 0.0F, 0.0F));
        part.m_171599_("hind_paw_l_rot1", CubeListBuilder.m_171558_().m_171514_(64, 71)
            .m_171481_(-1.07855F, -0.57937F, -1.03279F, 2.15710F, 1.15874F, 2.06558F),
            PartPose.m_171423_(0.0F, -0.57937F, 0.45342F, 0.10472F, 0.0F, 0.0F));
        return part;
    }

    /**
     * Right ear, the mirror of ear_l. The first offset of the pivot and of every child is negated,
     * the second and third rotations are negated, and the first rotations and box sizes are kept.
     */
    private static PartDefinition boneEarR(PartDefinition parent) {
        PartDefinition part = parent.m_171599_("ear_r", CubeListBuilder.m_171558_(),
            PartPose.m_171423_(-2.8864F, -2.8864F, 0.7216F, 0.0F, 0.0F, 0.0F));
        part.m_171599_("ear_r_rot0", CubeListBuilder.m_171558_().m_171514_(16, 39)
            .m_171481_(-1.80400F, -2.59776F, -1.22672F, 3.60800F, 5.19552F, 2.45344F),
            PartPose.m_171423_(-0.57728F, -2.02048F, -0.07216F, -0.087266F, -0.139626F, -0.261799F));
        part.m_171599_("ear_r_rot1", CubeListBuilder.m_171558_().m_171514_(9, 66)
            .m_171481_(-1.15456F, -1.73184F, -0.93808F, 2.30912F, 3.46368F, 1.87616F),
            PartPose.m_171423_(-1.51536F, -4.83472F, 0.21648F, -0.139626F, -0.139626F, -0.261799F));
        part.m_171599_("ear_r_rot2", CubeListBuilder.m_171558_().m_171514_(101, 71)
            .m_171481_(-0.57728F, -0.88396F, -0.64944F, 1.15456F, 1.76792F, 1.29888F),
            PartPose.m_171423_(-2.12872F, -6.6748F, 0.50512F, -0.174533F, -0.139626F, -0.261799F));
        part.m_171599_("ear_r_rot3", CubeListBuilder.m_171558_().m_171514_(106, 71)
            .m_171481_(-1.11848F, -1.73184F, -0.06494F, 2.23696F, 3.46368F, 0.12989F),
            PartPose.m_171423_(-0.59171F, -1.98440F, -1.34218F, -0.087266F, -0.139626F, -0.261799F));
        part.m_171599_("ear_r_rot4", CubeListBuilder.m_171558_().m_171514_(16, 72)
            .m_171481_(-0.57728F, -1.01024F, -0.06494F, 1.15456F, 2.02048F, 0.12989F),
            PartPose.m_171423_(-1.4865F, -4.47392F, -0.79376F, -0.139626F, -0.139626F, -0.261799F));
        return part;
    }

    /**
     * Right ruff, the mirror of ruff_l with sign-flipped first offset and second and third
     * rotations. It uses its own integer pairs, so the two ruffs do not share one region.
     */
    private static PartDefinition boneRuffR(PartDefinition parent) {
        PartDefinition part = parent.m_171599_("ruff_r", CubeListBuilder.m_171558_(),
            PartPose.m_171423_(-2.9150F, 0.5038F, 1.0076F, 0.0F, 0.0F, 0.0F));
        part.m_171599_("ruff_r_rot0", CubeListBuilder.m_171558_().m_171514_(68, 39)
            .m_171481_(-1.39920F, -1.96482F, -1.71292F, 2.79840F, 3.92964F, 3.42584F),
            PartPose.m_171423_(-0.6996F, -1.0076F, -0.55418F, 0.226893F, -0.122173F, -0.366519F));
        part.m_171599_("ruff_r_rot1", CubeListBuilder.m_171558_().m_171514_(0, 54)
            .m_171481_(-1.22430F, -1.78849F, -1.58697F, 2.44860F, 3.57698F, 3.17394F),
            PartPose.m_171423_(-1.2243F, 1.10836F, 0.10076F, 0.226893F, -0.122173F, -0.523599F));
        part.m_171599_("ruff_r_rot2", CubeListBuilder.m_171558_().m_171514_(113, 60)
            .m_171481_(-1.04940F, -1.41064F, -1.30988F, 2.09880F, 2.82128F, 2.61976F),
            PartPose.m_171423_(-0.4081F, 2.97242F, 0.55418F, 0.226893F, -0.122173F, -0.366519F));
        return part;
    }

    /**
     * Right front leg: identical to the left except for the negated first offset and the integer
     * pair (81, 46).
     */
    private static PartDefinition boneFrontLegR(PartDefinition parent) {
        PartDefinition part = parent.m_171599_("front_leg_r", CubeListBuilder.m_171558_(),
            PartPose.m_171423_(-2.9150F, 1.5114F, -0.5038F, 0.0F, 0.0F, 0.0F));
        part.m_171599_("front_leg_r_rot0", CubeListBuilder.m_171558_().m_171514_(81, 46)
            .m_171481_(-1.10770F, -2.41824F, -1.18393F, 2.21540F, 4.83648F, 2.36786F),
            PartPose.m_171423_(0.0F, 1.99001F, 0.0F, 0.10472F, 0.0F, 0.0F));
        return part;
    }

    /**
     * Right front shin: the same pose and box as the left shin, with its own integer pair.
     */
    private static PartDefinition boneFrontShinR(PartDefinition parent) {
        PartDefinition part = parent.m_171599_("front_shin_r", CubeListBuilder.m_171558_(),
            PartPose.m_171423_(0.0F, 4.2823F, -0.5038F, 0.0F, 0.0F, 0.0F));
        part.m_171599_("front_shin_r_rot0", CubeListBuilder.m_171558_().m_171514_(25, 66)
            .m_171481_(-0.81620F, -1.93963F, -0.75570F, 1.63240F, 3.87926F, 1.51140F),
            PartPose.m_171423_(0.0F, 1.38545F, 0.0F, 0.05236F, 0.0F, 0.0F));
        return part;
    }

    /**
     * Right front paw: boxes match the left paw to within 0.00001 and use the same pose, with the
     * toe pairs (28,72), (31,72) and (34,72).
     */
    private static PartDefinition boneFrontPawR(PartDefinition parent) {
        PartDefinition part = parent.m_171599_("front_paw_r", CubeListBuilder.m_171558_().m_171514_(39, 54)
            .m_171481_(-1.20973F, -0.80608F, -1.58697F, 2.41945F, 1.91444F, 3.17394F).m_171514_(28, 72)
            .m_171481_(0.41976F, -0.28969F, -1.87665F, 0.50138F, 1.23431F, 0.78089F).m_171514_(31, 72)
            .m_171481_(-0.25069F, -0.28969F, -1.87665F, 0.50138F, 1.23431F, 0.78089F).m_171514_(34, 72)
            .m_171481_(-0.92114F, -0.28969F, -1.87665F, 0.50138F, 1.23431F, 0.78089F),
            PartPose.m_171423_(0.0F, 3.17394F, -1.0076F, 0.0F, 0.0F, 0.0F));
        part.m_171599_("front_paw_r_rot1", CubeListBuilder.m_171558_().m_171514_(55, 71)
            .m_171481_(-1.07855F, -0.57937F, -1.03279F, 2.15710F, 1.15874F, 2.06558F),
            PartPose.m_171423_(0.0F, -0.57937F, 0.45342F, 0.10472F, 0.0F, 0.0F));
        return part;
    }

    /**
     * Right hind leg: identical to the left apart from the negated first offset and the integer
     * pair.
     */
    private static PartDefinition boneHindLegR(PartDefinition parent) {
        PartDefinition part = parent.m_171599_("hind_leg_r", CubeListBuilder.m_171558_(),
            PartPose.m_171423_(-2.9150F, 0.0F, 3.5266F, 0.0F, 0.0F, 0.0F));
        part.m_171599_("hind_leg_r_rot0", CubeListBuilder.m_171558_().m_171514_(69, 22)
            .m_171481_(-1.48665F, -2.56938F, -1.81368F, 2.97330F, 5.13876F, 3.62736F),
            PartPose.m_171423_(0.0F, 1.96482F, 0.5038F, -0.331613F, 0.0F, 0.0F));
        return part;
    }

    /**
     * Right hind shin: the same pose and box as the left one, with the integer pair (39, 66).
     */
    private static PartDefinition boneHindShinR(PartDefinition parent) {
        PartDefinition part = parent.m_171599_("hind_shin_r", CubeListBuilder.m_171558_(),
            PartPose.m_171423_(0.0F, 4.5342F, 2.0152F, 0.0F, 0.0F, 0.0F));
        part.m_171599_("hind_shin_r_rot0", CubeListBuilder.m_171558_().m_171514_(39, 66)
            .m_171481_(-0.81620F, -1.93963F, -0.75570F, 1.63240F, 3.87926F, 1.51140F),
            PartPose.m_171423_(0.0F, 1.63735F, -0.60456F, 0.401426F, 0.0F, 0.0F));
        return part;
    }

    /**
     * Right hind paw: the same layout as the left hind paw, with toe pairs running along the
     * second value 74 (114, 117, 120).
     */
    private static PartDefinition boneHindPawR(PartDefinition parent) {
        PartDefinition part = parent.m_171599_("hind_paw_r", CubeListBuilder.m_171558_().m_171514_(63, 54)
            .m_171481_(-1.20973F, -0.80608F, -1.58697F, 2.41945F, 1.91444F, 3.17394F).m_171514_(114, 74)
            .m_171481_(0.41976F, -0.28969F, -1.87665F, 0.50138F, 1.23431F, 0.78089F).m_171514_(117, 74)
            .m_171481_(-0.25069F, -0.28969F, -1.87665F, 0.50138F, 1.23431F, 0.78089F).m_171514_(120, 74)
            .m_171481_(-0.92114F, -0.28969F, -1.87665F, 0.50138F, 1.23431F, 0.78089F),
            PartPose.m_171423_(0.0F, 3.42584F, -2.0152F, 0.0F, 0.0F, 0.0F));
        part.m_171599_("hind_paw_r_rot1", CubeListBuilder.m_171558_().m_171514_(73, 71)
            .m_171481_(-1.07855F, -0.57937F, -1.03279F, 2.15710F, 1.15874F, 2.06558F),
            PartPose.m_171423_(0.0F, -0.57937F, 0.45342F, 0.10472F, 0.0F, 0.0F));
        return part;
    }

    /**
     * The first tail chain starts from the body at (1.03061, -1.33507, 6.98771), the sign-flipped
     * start of tail_03_1. Its boxes carry second rotations near 0.69 and positive first offsets
     * (0.66935, 1.99474).
     */
    private static PartDefinition boneTail011(PartDefinition parent) {
        PartDefinition part = parent.m_171599_("tail_01_1", CubeListBuilder.m_171558_(),
            PartPose.m_171423_(1.03061F, -1.33507F, 6.98771F, 0.0F, 0.0F, 0.0F));
        part.m_171599_("tail_01_1_rot0", CubeListBuilder.m_171558_().m_171514_(0, 67)
            .m_171481_(-0.91630F, -0.88939F, -1.29419F, 1.83260F, 1.77878F, 2.58838F),
            PartPose.m_171423_(0.66935F, -0.16401F, 0.80598F, 0.155282F, 0.693049F, 0.0F));
        part.m_171599_("tail_01_1_rot1", CubeListBuilder.m_171558_().m_171514_(117, 66)
            .m_171481_(-0.94935F, -0.91711F, -1.31146F, 1.89869F, 1.83423F, 2.62292F),
            PartPose.m_171423_(1.99474F, -0.55825F, 2.43541F, 0.21529F, 0.672729F, 0.0F));
        return part;
    }

    /**
     * Each segment's pivot lies just past its parent's last box. Here tail_01_2 starts at
     * (2.65078, -0.78848, 3.25885), beyond tail_01_1_rot1 at (1.99474, -0.55825, 2.43541).
     */
    private static PartDefinition boneTail012(PartDefinition parent) {
        PartDefinition part = parent.m_171599_("tail_01_2", CubeListBuilder.m_171558_(),
            PartPose.m_171423_(2.65078F, -0.78848F, 3.25885F, 0.0F, 0.0F, 0.0F));
        part.m_171599_("tail_01_2_rot0", CubeListBuilder.m_171558_().m_171514_(75, 54)
            .m_171481_(-1.29613F, -1.24580F, -1.66295F, 2.59227F, 2.49159F, 3.32589F),
            PartPose.m_171423_(0.83815F, -0.49381F, 1.04702F, 0.352791F, 0.675056F, 0.0F));
        part.m_171599_("tail_01_2_rot1", CubeListBuilder.m_171558_().m_171514_(107, 46)
            .m_171481_(-1.53607F, -1.46014F, -1.73068F, 3.07214F, 2.92029F, 3.46135F),
            PartPose.m_171423_(2.33011F, -1.70613F, 3.04411F, 0.547288F, 0.606616F, 0.0F));
        return part;
    }

    /**
     * The thickest segment of this chain. Its boxes widen to 4.71240 in tail_01_3_rot2 and reach
     * -8.19727 on the second axis in tail_01_3_rot3, after which tail_01_4 starts at (4.56695,
     * -9.18702, 6.40242).
     */
    private static PartDefinition boneTail013(PartDefinition parent) {
        PartDefinition part = parent.m_171599_("tail_01_3", CubeListBuilder.m_171558_(),
            PartPose.m_171423_(2.99853F, -2.42062F, 4.00741F, 0.0F, 0.0F, 0.0F));
        part.m_171599_("tail_01_3_rot0", CubeListBuilder.m_171558_().m_171514_(50, 31)
            .m_171481_(-1.90894F, -1.77840F, -1.90116F, 3.81786F, 3.55679F, 3.80231F),
            PartPose.m_171423_(0.57822F, -1.04815F, 0.97443F, 0.746487F, 0.535542F, 0.0F));
        part.m_171599_("tail_01_3_rot1", CubeListBuilder.m_171558_().m_171514_(101, 22)
            .m_171481_(-2.31397F, -2.11277F, -1.88184F, 4.62795F, 4.22553F, 3.76368F),
            PartPose.m_171423_(1.65906F, -3.35072F, 2.8366F, 0.892205F, 0.514485F, 0.0F));
        part.m_171599_("tail_01_3_rot2", CubeListBuilder.m_171558_().m_171514_(38, 14)
            .m_171481_(-2.35620F, -2.14676F, -1.86771F, 4.71240F, 4.29352F, 3.73542F),
            PartPose.m_171423_(2.69221F, -5.87431F, 4.46729F, 0.942294F, 0.618864F, 0.0F));
        part.m_171599_("tail_01_3_rot3", CubeListBuilder.m_171558_().m_171514_(32, 23)
            .m_171481_(-2.21293F, -2.04003F, -1.90835F, 4.42587F, 4.08005F, 3.81670F),
            PartPose.m_171423_(3.92723F, -8.19727F, 5.8286F, 0.855792F, 0.839641F, 0.0F));
        return part;
    }

    /**
     * The chain tapers here: box widths fall from 3.62306 to 0.92380 while the second rotation
     * holds near 1.15, so the boxes continue in a consistent direction.
     */
    private static PartDefinition boneTail014(PartDefinition parent) {
        PartDefinition part = parent.m_171599_("tail_01_4", CubeListBuilder.m_171558_(),
            PartPose.m_171423_(4.56695F, -9.18702F, 6.40242F, 0.0F, 0.0F, 0.0F));
        part.m_171599_("tail_01_4_rot0", CubeListBuilder.m_171558_().m_171514_(66, 31)
            .m_171481_(-1.81153F, -1.66553F, -2.12968F, 3.62306F, 3.33107F, 4.25936F),
            PartPose.m_171423_(1.10899F, -0.8509F, 0.62723F, 0.588826F, 1.05607F, 0.0F));
        part.m_171599_("tail_01_4_rot1", CubeListBuilder.m_171558_().m_171514_(12, 60)
            .m_171481_(-1.21493F, -1.09872F, -1.70057F, 2.42986F, 2.19745F, 3.40114F),
            PartPose.m_171423_(3.43778F, -2.15835F, 1.81284F, 0.295151F, 1.150912F, 0.0F));
        part.m_171599_("tail_01_4_rot2", CubeListBuilder.m_171558_().m_171514_(111, 71)
            .m_171481_(-0.67986F, -0.58481F, -0.91438F, 1.35972F, 1.16963F, 1.82875F),
            PartPose.m_171423_(5.39227F, -2.69632F, 2.67214F, 0.150944F, 1.167451F, 0.0F));
        part.m_171599_("tail_01_4_rot3", CubeListBuilder.m_171558_().m_171514_(6, 75)
            .m_171481_(-0.46190F, -0.39230F, -0.22679F, 0.92380F, 0.78459F, 0.45358F),
            PartPose.m_171423_(6.4026F, -2.85458F, 3.10567F, 0.109090F, 1.157037F, 0.0F));
        return part;
    }

    /**
     * Tip of the first chain: four boxes shrinking from 0.52387 to 0.08378 wide. It starts 6.59526
     * - 6.4026 = 0.19266 beyond tail_01_4_rot3 on the first axis.
     */
    private static PartDefinition boneTail015(PartDefinition parent) {
        PartDefinition part = parent.m_171599_("tail_01_5", CubeListBuilder.m_171558_(),
            PartPose.m_171423_(6.59526F, -2.87763F, 3.19027F, 0.0F, 0.0F, 0.0F));
        part.m_171599_("tail_01_5_rot0", CubeListBuilder.m_171558_().m_171514_(9, 75)
            .m_171481_(-0.26194F, -0.21822F, -0.31498F, 0.52387F, 0.43644F, 0.62997F),
            PartPose.m_171423_(0.2729F, -0.02264F, 0.12217F, 0.075583F, 1.149862F, 0.0F));
        part.m_171599_("tail_01_5_rot1", CubeListBuilder.m_171558_().m_171514_(43, 75)
            .m_171481_(-0.16582F, -0.13479F, -0.31293F, 0.33164F, 0.26958F, 0.62586F),
            PartPose.m_171423_(0.81639F, -0.05877F, 0.36800F, 0.045284F, 1.142157F, 0.0F));
        part.m_171599_("tail_01_5_rot2", CubeListBuilder.m_171558_().m_171514_(45, 75)
            .m_171481_(-0.07621F, -0.06113F, -0.19121F, 0.15243F, 0.12226F, 0.38241F),
            PartPose.m_171423_(1.24646F, -0.07984F, 0.56588F, 0.043138F, 1.135224F, 0.0F));
        part.m_171599_("tail_01_5_rot3", CubeListBuilder.m_171558_().m_171514_(53, 75)
            .m_171481_(-0.04190F, -0.03350F, -0.05911F, 0.08378F, 0.06702F, 0.11823F),
            PartPose.m_171423_(1.45367F, -0.09002F, 0.66252F, 0.048947F, 1.131548F, 0.0F));
        return part;
    }

    /**
     * The middle chain sits on the centre line (first offset 0) at 6.85168 on the third axis. Its
     * second rotations stay near zero while the first rotation climbs from 0.55828 here to about
     * 1.29 at the tip.
     */
    private static PartDefinition boneTail021(PartDefinition parent) {
        PartDefinition part = parent.m_171599_("tail_02_1", CubeListBuilder.m_171558_(),
            PartPose.m_171423_(0.0F, -1.33507F, 6.85168F, 0.0F, 0.0F, 0.0F));
        part.m_171599_("tail_02_1_rot0", CubeListBuilder.m_171558_().m_171514_(95, 66)
            .m_171481_(-0.91630F, -0.88928F, -1.60019F, 1.83260F, 1.77856F, 3.20037F),
            PartPose.m_171423_(-0.04429F, -0.72384F, 1.15812F, 0.55828F, -0.038221F, 0.0F));
        part.m_171599_("tail_02_1_rot1", CubeListBuilder.m_171558_().m_171514_(60, 60)
            .m_171481_(-0.97511F, -0.94141F, -1.57942F, 1.95021F, 1.88282F, 3.15884F),
            PartPose.m_171423_(-0.07761F, -2.1965F, 3.43426F, 0.590127F, 0.009804F, 0.0F));
        return part;
    }

    /**
     * The boxes grow from 2.65143 to 3.23604 wide. The next pivot at (0.39279, -4.11212, 4.86239)
     * again lies just past tail_02_2_rot1.
     */
    private static PartDefinition boneTail022(PartDefinition parent) {
        PartDefinition part = parent.m_171599_("tail_02_2", CubeListBuilder.m_171558_(),
            PartPose.m_171423_(-0.06665F, -2.94532F, 4.55228F, 0.0F, 0.0F, 0.0F));
        part.m_171599_("tail_02_2_rot0", CubeListBuilder.m_171558_().m_171514_(66, 47)
            .m_171481_(-1.32572F, -1.27385F, -1.86064F, 2.65143F, 2.54769F, 3.72127F),
            PartPose.m_171423_(0.08484F, -1.00628F, 1.27553F, 0.666873F, 0.066414F, 0.0F));
        part.m_171599_("tail_02_2_rot1", CubeListBuilder.m_171558_().m_171514_(10, 47)
            .m_171481_(-1.61802F, -1.53131F, -1.79902F, 3.23604F, 3.06261F, 3.59804F),
            PartPose.m_171423_(0.28123F, -3.06234F, 3.70672F, 0.735115F, 0.096230F, 0.0F));
        return part;
    }

    /**
     * Peak segment of the middle chain. All three chains reach the same 4.71240 x 4.29352 box in
     * their third segment's rot2, differing only in depth (3.73542, 3.45787, 3.63628).
     */
    private static PartDefinition boneTail023(PartDefinition parent) {
        PartDefinition part = parent.m_171599_("tail_02_3", CubeListBuilder.m_171558_(),
            PartPose.m_171423_(0.39279F, -4.11212F, 4.86239F, 0.0F, 0.0F, 0.0F));
        part.m_171599_("tail_02_3_rot0", CubeListBuilder.m_171558_().m_171514_(98, 38)
            .m_171481_(-1.92401F, -1.79110F, -1.82216F, 3.84803F, 3.58220F, 3.64431F),
            PartPose.m_171423_(0.09889F, -1.15715F, 1.08364F, 0.81612F, 0.091013F, 0.0F));
        part.m_171599_("tail_02_3_rot1", CubeListBuilder.m_171558_().m_171514_(0, 27)
            .m_171481_(-2.35419F, -2.14515F, -1.78521F, 4.70839F, 4.29030F, 3.57042F),
            PartPose.m_171423_(0.23382F, -3.47178F, 3.06767F, 0.906706F, 0.041585F, 0.0F));
        part.m_171599_("tail_02_3_rot2", CubeListBuilder.m_171558_().m_171514_(83, 30)
            .m_171481_(-2.35620F, -2.14676F, -1.72893F, 4.71240F, 4.29352F, 3.45787F),
            PartPose.m_171423_(0.23729F, -5.81012F, 4.72691F, 1.001613F, -0.044892F, 0.0F));
        part.m_171599_("tail_02_3_rot3", CubeListBuilder.m_171558_().m_171514_(0, 35)
            .m_171481_(-2.17496F, -2.01121F, -1.63969F, 4.34994F, 4.02244F, 3.27936F),
            PartPose.m_171423_(0.11514F, -8.19494F, 6.10001F, 1.093688F, -0.143610F, 0.0F));
        return part;
    }

    /**
     * This segment narrows from 3.51121 to 0.86961 wide. Its second rotation dips to -0.209027
     * before swinging back to 0.014837 at tail_02_4_rot3.
     */
    private static PartDefinition boneTail024(PartDefinition parent) {
        PartDefinition part = parent.m_171599_("tail_02_4", CubeListBuilder.m_171558_(),
            PartPose.m_171423_(0.02356F, -9.43287F, 6.73336F, 0.0F, 0.0F, 0.0F));
        part.m_171599_("tail_02_4_rot0", CubeListBuilder.m_171558_().m_171514_(24, 47)
            .m_171481_(-1.75561F, -1.61148F, -1.61824F, 3.51121F, 3.22295F, 3.23648F),
            PartPose.m_171423_(-0.1087F, -1.26819F, 0.51242F, 1.179094F, -0.209027F, 0.0F));
        part.m_171599_("tail_02_4_rot1", CubeListBuilder.m_171558_().m_171514_(71, 60)
            .m_171481_(-1.21493F, -1.09873F, -1.47652F, 2.42986F, 2.19745F, 2.95304F),
            PartPose.m_171423_(-0.28849F, -3.72621F, 1.41798F, 1.247517F, -0.178533F, 0.0F));
        part.m_171599_("tail_02_4_rot2", CubeListBuilder.m_171558_().m_171514_(118, 71)
            .m_171481_(-0.67986F, -0.58482F, -0.75747F, 1.35972F, 1.16963F, 1.51495F),
            PartPose.m_171423_(-0.36925F, -5.50900F, 1.98192F, 1.287835F, -0.060636F, 0.0F));
        part.m_171599_("tail_02_4_rot3", CubeListBuilder.m_171558_().m_171514_(12, 75)
            .m_171481_(-0.43480F, -0.36852F, -0.23879F, 0.86961F, 0.73706F, 0.47758F),
            PartPose.m_171423_(-0.38090F, -6.43685F, 2.25041F, 1.291730F, 0.014837F, 0.0F));
        return part;
    }

    /**
     * Tip of the middle chain: four boxes down to 0.08378 wide, spaced mainly along the second and
     * third axes, with first rotations kept near 1.28.
     */
    private static PartDefinition boneTail025(PartDefinition parent) {
        PartDefinition part = parent.m_171599_("tail_02_5", CubeListBuilder.m_171558_(),
            PartPose.m_171423_(-0.37998F, -6.65186F, 2.31201F, 0.0F, 0.0F, 0.0F));
        part.m_171599_("tail_02_5_rot0", CubeListBuilder.m_171558_().m_171514_(47, 75)
            .m_171481_(-0.24464F, -0.20325F, -0.20126F, 0.48928F, 0.40649F, 0.40253F),
            PartPose.m_171423_(0.00268F, -0.17870F, 0.05201F, 1.287225F, 0.051474F, 0.0F));
        part.m_171599_("tail_02_5_rot1", CubeListBuilder.m_171558_().m_171514_(49, 75)
            .m_171481_(-0.16582F, -0.13479F, -0.24671F, 0.33164F, 0.26958F, 0.49341F),
            PartPose.m_171423_(0.01135F, -0.57945F, 0.16952F, 1.282836F, 0.091204F, 0.0F));
        part.m_171599_("tail_02_5_rot2", CubeListBuilder.m_171558_().m_171514_(54, 75)
            .m_171481_(-0.07622F, -0.06113F, -0.15136F, 0.15243F, 0.12226F, 0.30271F),
            PartPose.m_171423_(0.02218F, -0.93209F, 0.27348F, 1.282223F, 0.125098F, 0.0F));
        part.m_171599_("tail_02_5_rot3", CubeListBuilder.m_171558_().m_171514_(55, 75)
            .m_171481_(-0.04190F, -0.03351F, -0.04580F, 0.08378F, 0.06702F, 0.09159F),
            PartPose.m_171423_(0.02865F, -1.10190F, 0.32343F, 1.283101F, 0.141279F, 0.0F));
        return part;
    }

    /**
     * The third chain starts at the sign-flipped position of the first (first offset -1.03061,
     * other values equal). From here on its offsets and rotations are its own, not negated copies
     * of chain one, and this first segment holds only one box.
     */
    private static PartDefinition boneTail031(PartDefinition parent) {
        PartDefinition part = parent.m_171599_("tail_03_1", CubeListBuilder.m_171558_(),
            PartPose.m_171423_(-1.03061F, -1.33507F, 6.98771F, 0.0F, 0.0F, 0.0F));
        part.m_171599_("tail_03_1_rot0", CubeListBuilder.m_171558_().m_171514_(82, 60)
            .m_171481_(-0.91630F, -0.88775F, -1.70061F, 1.83260F, 1.77550F, 3.40122F),
            PartPose.m_171423_(-0.66228F, -1.10630F, 0.69939F, 0.854432F, -0.758151F, 0.0F));
        return part;
    }

    /**
     * The pivot at (-1.32456, -2.2126, 1.39878) lies near tail_03_1_rot0, since the first segment
     * of this chain is short.
     */
    private static PartDefinition boneTail032(PartDefinition parent) {
        PartDefinition part = parent.m_171599_("tail_03_2", CubeListBuilder.m_171558_(),
            PartPose.m_171423_(-1.32456F, -2.2126F, 1.39878F, 0.0F, 0.0F, 0.0F));
        part.m_171599_("tail_03_2_rot0", CubeListBuilder.m_171558_().m_171514_(106, 66)
            .m_171481_(-1.26868F, -1.21976F, -1.26198F, 2.53735F, 2.43952F, 2.52398F),
            PartPose.m_171423_(-0.55559F, -0.72464F, 0.47275F, 0.782053F, -0.865780F, 0.0F));
        part.m_171599_("tail_03_2_rot1", CubeListBuilder.m_171558_().m_171514_(24, 60)
            .m_171481_(-1.48021F, -1.41125F, -1.34400F, 2.96042F, 2.82250F, 2.68800F),
            PartPose.m_171423_(-1.7307F, -2.16821F, 1.52169F, 0.704355F, -0.821622F, 0.0F));
        return part;
    }

    /**
     * The longest segment of chain three. Its four boxes run out to (-6.33389, -5.46664, 5.80355)
     * in tail_03_3_rot3, with second rotations between -0.77 and -0.97.
     */
    private static PartDefinition boneTail033(PartDefinition parent) {
        PartDefinition part = parent.m_171599_("tail_03_3", CubeListBuilder.m_171558_(),
            PartPose.m_171423_(-2.35022F, -2.88715F, 2.09787F, 0.0F, 0.0F, 0.0F));
        part.m_171599_("tail_03_3_rot0", CubeListBuilder.m_171558_().m_171514_(38, 47)
            .m_171481_(-1.88692F, -1.76001F, -1.57490F, 3.77384F, 3.52001F, 3.14978F),
            PartPose.m_171423_(-0.75561F, -0.78942F, 0.77751F, 0.629354F, -0.771125F, 0.0F));
        part.m_171599_("tail_03_3_rot1", CubeListBuilder.m_171558_().m_171514_(82, 38)
            .m_171481_(-2.23958F, -2.05247F, -1.70520F, 4.47916F, 4.10495F, 3.41039F),
            PartPose.m_171423_(-2.37961F, -2.37038F, 2.44077F, 0.567972F, -0.775489F, 0.0F));
        part.m_171599_("tail_03_3_rot2", CubeListBuilder.m_171558_().m_171514_(100, 30)
            .m_171481_(-2.35620F, -2.14676F, -1.81814F, 4.71240F, 4.29352F, 3.63628F),
            PartPose.m_171423_(-4.2286F, -3.92069F, 4.1724F, 0.531072F, -0.856825F, 0.0F));
        part.m_171599_("tail_03_3_rot3", CubeListBuilder.m_171558_().m_171514_(17, 31)
            .m_171481_(-2.26893F, -2.08212F, -1.81768F, 4.53786F, 4.16422F, 3.63536F),
            PartPose.m_171423_(-6.33389F, -5.46664F, 5.80355F, 0.519508F, -0.966064F, 0.0F));
        return part;
    }

    /**
     * Five boxes taper from 4.20662 to 1.05909 wide. tail_03_4_rot4 is nearly flat at 0.06198
     * deep, and the tip segment starts only 0.02366 beyond it on the first axis (-6.71909 vs
     * -6.69543).
     */
    private static PartDefinition boneTail034(PartDefinition parent) {
        PartDefinition part = parent.m_171599_("tail_03_4", CubeListBuilder.m_171558_(),
            PartPose.m_171423_(-7.44248F, -6.23733F, 6.5697F, 0.0F, 0.0F, 0.0F));
        part.m_171599_("tail_03_4_rot0", CubeListBuilder.m_171558_().m_171514_(52, 47)
            .m_171481_(-2.10331F, -1.94762F, -1.33634F, 4.20662F, 3.89523F, 2.67268F),
            PartPose.m_171423_(-0.82091F, -0.53190F, 0.43626F, 0.519701F, -1.082324F, 0.0F));
        part.m_171599_("tail_03_4_rot1", CubeListBuilder.m_171558_().m_171514_(36, 60)
            .m_171481_(-1.66242F, -1.52100F, -1.27542F, 3.32483F, 3.04200F, 2.55083F),
            PartPose.m_171423_(-2.50498F, -1.59817F, 1.22023F, 0.521235F, -1.191038F, 0.0F));
        part.m_171599_("tail_03_4_rot2", CubeListBuilder.m_171558_().m_171514_(48, 60)
            .m_171481_(-1.21493F, -1.09872F, -1.53867F, 2.42986F, 2.19745F, 3.07733F),
            PartPose.m_171423_(-4.43436F, -2.75818F, 1.87535F, 0.513759F, -1.285125F, 0.0F));
        part.m_171599_("tail_03_4_rot3", CubeListBuilder.m_171558_().m_171514_(0, 72)
            .m_171481_(-0.67985F, -0.58482F, -0.73737F, 1.35972F, 1.16963F, 1.47474F),
            PartPose.m_171423_(-6.0553F, -3.69414F, 2.32996F, 0.493894F, -1.322761F, 0.0F));
        part.m_171599_("tail_03_4_rot4", CubeListBuilder.m_171558_().m_171514_(40, 75)
            .m_171481_(-0.52954F, -0.45187F, -0.03100F, 1.05909F, 0.90373F, 0.06198F),
            PartPose.m_171423_(-6.69543F, -4.04947F, 2.49228F, 0.486689F, -1.314679F, 0.0F));
        return part;
    }

    /**
     * Tip of the third chain. As in the other two tips, its smallest box is 0.08378 wide, and the
     * second rotations stay between -1.19 and -1.25.
     */
    private static PartDefinition boneTail035(PartDefinition parent) {
        PartDefinition part = parent.m_171599_("tail_03_5", CubeListBuilder.m_171558_(),
            PartPose.m_171423_(-6.71909F, -4.06241F, 2.49847F, 0.0F, 0.0F, 0.0F));
        part.m_171599_("tail_03_5_rot0", CubeListBuilder.m_171558_().m_171514_(15, 75)
            .m_171481_(-0.32293F, -0.27102F, -0.36296F, 0.64585F, 0.54204F, 0.72593F),
            PartPose.m_171423_(-0.29853F, -0.14827F, 0.09943F, 0.440333F, -1.249301F, 0.0F));
        part.m_171599_("tail_03_5_rot1", CubeListBuilder.m_171558_().m_171514_(51, 75)
            .m_171481_(-0.16581F, -0.13479F, -0.21929F, 0.33164F, 0.26958F, 0.43859F),
            PartPose.m_171423_(-0.77175F, -0.37658F, 0.26789F, 0.402876F, -1.194412F, 0.0F));
        part.m_171599_("tail_03_5_rot2", CubeListBuilder.m_171558_().m_171514_(56, 75)
            .m_171481_(-0.07621F, -0.06113F, -0.13220F, 0.15243F, 0.12226F, 0.26439F),
            PartPose.m_171423_(-1.04715F, -0.50399F, 0.37621F, 0.412887F, -1.198982F, 0.0F));
        part.m_171599_("tail_03_5_rot3", CubeListBuilder.m_171558_().m_171514_(57, 75)
            .m_171481_(-0.04189F, -0.03351F, -0.03939F, 0.08378F, 0.06702F, 0.07879F),
            PartPose.m_171423_(-1.17785F, -0.56591F, 0.42674F, 0.426823F, -1.211679F, 0.0F));
        return part;
    }
}
