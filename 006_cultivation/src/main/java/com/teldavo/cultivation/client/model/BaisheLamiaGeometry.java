/*
 * Builds the geometry for a long segmented body with a humanoid upper half, and packs it into a
 * layer definition for a 512 by 288 texture. createBodyLayer is the only entry point. It calls one
 * private helper per part, and each helper attaches one named part to the parent it is given and
 * returns it, so deeper parts can hang from it. Forty-eight spine segments sit side by side under
 * a root part, spaced along z, with a tail socket on the last one. A separate branch carries a
 * torso, a head, two jointed arms and boxless socket parts. No state is kept between calls, so
 * each call rebuilds the whole tree from its literals.
 */
package com.teldavo.cultivation.client.model;

import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeDeformation;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;

/**
 * Holds only static builders and no fields, with all geometry fixed in float literals. Changing
 * the model means editing these numbers and keeping every texture offset within the 512 by 288
 * size passed at the end of createBodyLayer.
 */
public final class BaisheLamiaGeometry {

    /**
     * Assembles the tree top down, and a helper can only run once its parent part exists. Root
     * comes first, spine_48 is built before socket_tail, upper_root before torso, and torso before
     * the head, both arms and the chest socket. Return values are kept only where a child still
     * needs them. The other spine helpers' results are dropped because nothing is attached beneath
     * them.
     */
    public static LayerDefinition createBodyLayer() {
        MeshDefinition mesh = new MeshDefinition();
        // The mesh's top-level part. Nothing is attached here except the single root part created
        // next, and every other part descends from that root.
        PartDefinition parts = mesh.m_171576_();
        // Root is offset to y 24, so a child placed at y -4 ends up at y 20 relative to the mesh's
        // top-level part.
        PartDefinition partRoot = boneRoot(parts);
        // Each spine segment is a direct child of root, not of the previous segment. The segments
        // are therefore siblings whose positions along z come only from their own offsets, and
        // posing one segment does not carry the ones after it.
        boneSpine01(partRoot);
        boneSpine02(partRoot);
        boneSpine03(partRoot);
        boneSpine04(partRoot);
        boneSpine05(partRoot);
        boneSpine06(partRoot);
        boneSpine07(partRoot);
        boneSpine08(partRoot);
        boneSpine09(partRoot);
        boneSpine10(partRoot);
        boneSpine11(partRoot);
        boneSpine12(partRoot);
        boneSpine13(partRoot);
        boneSpine14(partRoot);
        boneSpine15(partRoot);
        boneSpine16(partRoot);
        boneSpine17(partRoot);
        boneSpine18(partRoot);
        boneSpine19(partRoot);
        boneSpine20(partRoot);
        boneSpine21(partRoot);
        boneSpine22(partRoot);
        boneSpine23(partRoot);
        boneSpine24(partRoot);
        boneSpine25(partRoot);
        boneSpine26(partRoot);
        boneSpine27(partRoot);
        boneSpine28(partRoot);
        boneSpine29(partRoot);
        boneSpine30(partRoot);
        boneSpine31(partRoot);
        boneSpine32(partRoot);
        boneSpine33(partRoot);
        boneSpine34(partRoot);
        boneSpine35(partRoot);
        boneSpine36(partRoot);
        boneSpine37(partRoot);
        boneSpine38(partRoot);
        boneSpine39(partRoot);
        boneSpine40(partRoot);
        boneSpine41(partRoot);
        boneSpine42(partRoot);
        boneSpine43(partRoot);
        boneSpine44(partRoot);
        boneSpine45(partRoot);
        boneSpine46(partRoot);
        boneSpine47(partRoot);
        // spine_48 is the only segment kept in a variable, because the tail socket is placed
        // relative to it.
        PartDefinition partSpine48 = boneSpine48(partRoot);
        boneSocketTail(partSpine48);
        // upper_root sits at root's origin with no boxes, giving the upper body a branch separate
        // from the spine siblings. An offset or pose given to upper_root moves the torso, head and
        // arms together.
        PartDefinition partUpperRoot = boneUpperRoot(partRoot);
        // The torso's return value parents the head, both arm chains and the chest socket, so all
        // of them follow any torso pose.
        PartDefinition partTorso = boneTorso(partUpperRoot);
        PartDefinition partHumanHead = boneHumanHead(partTorso);
        // The right arm chain is built as arm, then forearm, then hand socket, with each returned
        // part serving as the parent of the next. The left chain below repeats the same order.
        PartDefinition partArmR = boneArmR(partTorso);
        PartDefinition partForearmR = boneForearmR(partArmR);
        boneSocketHandR(partForearmR);
        PartDefinition partArmL = boneArmL(partTorso);
        PartDefinition partForearmL = boneForearmL(partArmL);
        boneSocketHandL(partForearmL);
        // socket_gaze and socket_chest are leaf parts with no boxes, hung from the head and the
        // torso respectively.
        boneSocketGaze(partHumanHead);
        boneSocketChest(partTorso);
        // The texture size is 512 wide by 288 high. The helpers' texture offsets reach up to 474
        // across and 270 down, so any box added or resized must still fit its faces inside these
        // bounds.
        return LayerDefinition.m_171565_(mesh, 512, 288);
    }

    /**
     * The root carries no boxes. It only supplies the shared origin offset for every spine segment
     * and for upper_root.
     */
    private static PartDefinition boneRoot(PartDefinition parent) {
        PartDefinition part = parent.m_171599_("root", CubeListBuilder.m_171558_(), PartPose.m_171419_(0.0F, 24.0F, 0.0F));

        return part;
    }

    /**
     * Each of spine_01 to spine_40 has three boxes: a main block 7 deep centred on the part, a
     * narrower block reaching to more negative y, and a flatter block at positive y. All use zero
     * deformation and the same trailing pair of 2.0 values. Segments are 4.4 apart along z while
     * each main block spans z -3.5 to 3.5, so neighbouring segments overlap by 7 - 4.4 = 2.6
     * units.
     */
    private static PartDefinition boneSpine01(PartDefinition parent) {
        // Bounds for this first segment: the main block covers x -3.25977 to 3.24023 and y
        // -1.99105 to 2.00895. The upper block runs from y -3.29609 to -1.29609, so it overlaps
        // the main block by about 0.695. The lower block starts at y 1.54582, inside the main
        // block, and ends at 3.04582.
        PartDefinition part = parent.m_171599_("spine_01", CubeListBuilder.m_171558_().m_171514_(226, 71).m_171496_(-3.25977F, -1.99105F, -3.5F, 6.5F, 4.0F, 7.0F, new CubeDeformation(0.0F), 2.0F, 2.0F).m_171514_(144, 170)
                .m_171496_(-2.16703F, -3.29609F, -3.43F, 4.5F, 2.0F, 7.0F, new CubeDeformation(0.0F), 2.0F, 2.0F).m_171514_(388, 238).m_171496_(-2.56982F, 1.54582F, -3.36F, 5.0F, 1.5F, 6.5F, new CubeDeformation(0.0F), 2.0F, 2.0F),
                PartPose.m_171419_(0.0F, -4.0F, 2.2F));

        return part;
    }

    /**
     * Segment n has z offset 2.2 + 4.4 × (n - 1): 6.6 here and, at the far end, 2.2 + 4.4 × 47 =
     * 209.0 for spine_48. Inserting or removing a segment means shifting every later offset to
     * keep that spacing.
     */
    private static PartDefinition boneSpine02(PartDefinition parent) {
        PartDefinition part = parent.m_171599_("spine_02", CubeListBuilder.m_171558_().m_171514_(280, 71).m_171496_(-3.16099F, -1.92982F, -3.5F, 6.5F, 4.0F, 7.0F, new CubeDeformation(0.0F), 2.0F, 2.0F).m_171514_(100, 152)
                .m_171496_(-2.59591F, -3.3356F, -3.43F, 5.0F, 2.0F, 7.0F, new CubeDeformation(0.0F), 2.0F, 2.0F).m_171514_(434, 238).m_171496_(-2.49574F, 1.63867F, -3.36F, 5.0F, 1.5F, 6.5F, new CubeDeformation(0.0F), 2.0F, 2.0F),
                PartPose.m_171419_(0.0F, -4.0F, 6.6F));

        return part;
    }

    /**
     * spine_03 is the first segment with a 7.0 wide, 4.5 tall main block. Sizes in spine_01 to
     * spine_40 change in 0.5 steps from one segment to another.
     */
    private static PartDefinition boneSpine03(PartDefinition parent) {
        PartDefinition part = parent.m_171599_("spine_03", CubeListBuilder.m_171558_().m_171514_(348, 48).m_171496_(-3.56509F, -2.37036F, -3.5F, 7.0F, 4.5F, 7.0F, new CubeDeformation(0.0F), 2.0F, 2.0F)
                .m_171514_(148, 152).m_171496_(-2.52686F, -3.37396F, -3.43F, 5.0F, 2.0F, 7.0F, new CubeDeformation(0.0F), 2.0F, 2.0F).m_171514_(0, 239).m_171496_(-2.42382F, 1.72882F, -3.36F, 5.0F, 1.5F, 6.5F, new CubeDeformation(0.0F), 2.0F, 2.0F),
                PartPose.m_171419_(0.0F, -4.0F, 11.0F));

        return part;
    }

    /**
     * From spine_04 the lower block is 5.5 wide and 2.0 tall instead of 5.0 by 1.5. Its y origin
     * moves up to 1.31566 so that it still overlaps the main block's bottom edge.
     */
    private static PartDefinition boneSpine04(PartDefinition parent) {
        PartDefinition part = parent.m_171599_("spine_04", CubeListBuilder.m_171558_().m_171514_(404, 48).m_171496_(-3.4727F, -2.31307F, -3.5F, 7.0F, 4.5F, 7.0F, new CubeDeformation(0.0F), 2.0F, 2.0F)
                .m_171514_(196, 152).m_171496_(-2.46034F, -3.41092F, -3.43F, 5.0F, 2.0F, 7.0F, new CubeDeformation(0.0F), 2.0F, 2.0F).m_171514_(200, 205).m_171496_(-2.85452F, 1.31566F, -3.36F, 5.5F, 2.0F, 6.5F, new CubeDeformation(0.0F), 2.0F, 2.0F),
                PartPose.m_171419_(0.0F, -4.0F, 15.4F));

        return part;
    }

    private static PartDefinition boneSpine05(PartDefinition parent) {
        PartDefinition part = parent.m_171599_("spine_05", CubeListBuilder.m_171558_().m_171514_(58, 71).m_171496_(-3.38441F, -2.25834F, -3.5F, 7.0F, 4.5F, 7.0F, new CubeDeformation(0.0F), 2.0F, 2.0F)
                .m_171514_(426, 169).m_171496_(-2.39678F, -3.44623F, -3.43F, 5.0F, 2.0F, 7.0F, new CubeDeformation(0.0F), 2.0F, 2.0F).m_171514_(248, 205).m_171496_(-2.78831F, 1.39865F, -3.36F, 5.5F, 2.0F, 6.5F, new CubeDeformation(0.0F), 2.0F, 2.0F),
                PartPose.m_171419_(0.0F, -4.0F, 19.8F));

        return part;
    }

    private static PartDefinition boneSpine06(PartDefinition parent) {
        PartDefinition part = parent.m_171599_("spine_06", CubeListBuilder.m_171558_().m_171514_(58, 48).m_171496_(-3.80082F, -2.20651F, -3.5F, 7.5F, 4.5F, 7.0F, new CubeDeformation(0.0F), 2.0F, 2.0F)
                .m_171514_(426, 151).m_171496_(-2.83659F, -3.47967F, -3.43F, 5.5F, 2.0F, 7.0F, new CubeDeformation(0.0F), 2.0F, 2.0F).m_171514_(296, 205).m_171496_(-2.72562F, 1.47723F, -3.36F, 5.5F, 2.0F, 6.5F, new CubeDeformation(0.0F), 2.0F, 2.0F),
                PartPose.m_171419_(0.0F, -4.0F, 24.2F));

        return part;
    }

    /**
     * spine_07 is the first segment with a 2.5 tall upper block. Its origin drops to y -4.01101,
     * so the block ends at -1.51101, still inside the main block, which starts at -2.15794.
     */
    private static PartDefinition boneSpine07(PartDefinition parent) {
        PartDefinition part = parent.m_171599_("spine_07", CubeListBuilder.m_171558_().m_171514_(116, 48).m_171496_(-3.72248F, -2.15794F, -3.5F, 7.5F, 4.5F, 7.0F, new CubeDeformation(0.0F), 2.0F, 2.0F)
                .m_171514_(398, 132).m_171496_(-2.78018F, -4.01101F, -3.43F, 5.5F, 2.5F, 7.0F, new CubeDeformation(0.0F), 2.0F, 2.0F).m_171514_(344, 221).m_171496_(-2.66686F, 1.55087F, -3.36F, 5.5F, 2.0F, 6.5F, new CubeDeformation(0.0F), 2.0F, 2.0F),
                PartPose.m_171419_(0.0F, -4.0F, 28.6F));

        return part;
    }

    /**
     * spine_08 raises the main block to 5.0 tall, spanning y -2.61295 to 2.38705. That height
     * holds through spine_24.
     */
    private static PartDefinition boneSpine08(PartDefinition parent) {
        PartDefinition part = parent.m_171599_("spine_08", CubeListBuilder.m_171558_().m_171514_(0, 48).m_171496_(-3.64992F, -2.61295F, -3.5F, 7.5F, 5.0F, 7.0F, new CubeDeformation(0.0F), 2.0F, 2.0F)
                .m_171514_(448, 132).m_171496_(-2.72794F, -4.04003F, -3.43F, 5.5F, 2.5F, 7.0F, new CubeDeformation(0.0F), 2.0F, 2.0F).m_171514_(366, 170).m_171496_(-3.11244F, 1.61908F, -3.36F, 6.0F, 2.0F, 6.5F, new CubeDeformation(0.0F), 2.0F, 2.0F),
                PartPose.m_171419_(0.0F, -4.0F, 33.0F));

        return part;
    }

    private static PartDefinition boneSpine09(PartDefinition parent) {
        PartDefinition part = parent.m_171599_("spine_09", CubeListBuilder.m_171558_().m_171514_(372, 0).m_171496_(-4.08367F, -2.57187F, -3.5F, 8.0F, 5.0F, 7.0F, new CubeDeformation(0.0F), 2.0F, 2.0F)
                .m_171514_(0, 133).m_171496_(-2.68024F, -4.06653F, -3.43F, 5.5F, 2.5F, 7.0F, new CubeDeformation(0.0F), 2.0F, 2.0F).m_171514_(366, 187).m_171496_(-3.06275F, 1.68135F, -3.36F, 6.0F, 2.0F, 6.5F, new CubeDeformation(0.0F), 2.0F, 2.0F),
                PartPose.m_171419_(0.0F, -4.0F, 37.4F));

        return part;
    }

    private static PartDefinition boneSpine10(PartDefinition parent) {
        PartDefinition part = parent.m_171599_("spine_10", CubeListBuilder.m_171558_().m_171514_(432, 0).m_171496_(-4.02421F, -2.53501F, -3.5F, 8.0F, 5.0F, 7.0F, new CubeDeformation(0.0F), 2.0F, 2.0F)
                .m_171514_(104, 133).m_171496_(-2.63743F, -4.09031F, -3.43F, 5.5F, 2.5F, 7.0F, new CubeDeformation(0.0F), 2.0F, 2.0F).m_171514_(416, 187).m_171496_(-3.01816F, 1.73724F, -3.36F, 6.0F, 2.0F, 6.5F, new CubeDeformation(0.0F), 2.0F, 2.0F),
                PartPose.m_171419_(0.0F, -4.0F, 41.8F));

        return part;
    }

    /**
     * spine_11 widens the upper block to 6.0, a width kept through spine_22.
     */
    private static PartDefinition boneSpine11(PartDefinition parent) {
        PartDefinition part = parent.m_171599_("spine_11", CubeListBuilder.m_171558_().m_171514_(0, 24).m_171496_(-3.97202F, -2.50265F, -3.5F, 8.0F, 5.0F, 7.0F, new CubeDeformation(0.0F), 2.0F, 2.0F)
                .m_171514_(86, 94).m_171496_(-3.09986F, -4.11119F, -3.43F, 6.0F, 2.5F, 7.0F, new CubeDeformation(0.0F), 2.0F, 2.0F).m_171514_(0, 188).m_171496_(-2.97902F, 1.7863F, -3.36F, 6.0F, 2.0F, 6.5F, new CubeDeformation(0.0F), 2.0F, 2.0F),
                PartPose.m_171419_(0.0F, -4.0F, 46.2F));

        return part;
    }

    private static PartDefinition boneSpine12(PartDefinition parent) {
        PartDefinition part = parent.m_171599_("spine_12", CubeListBuilder.m_171558_().m_171514_(60, 24).m_171496_(-3.92753F, -2.47507F, -3.5F, 8.0F, 5.0F, 7.0F, new CubeDeformation(0.0F), 2.0F, 2.0F)
                .m_171514_(86, 113).m_171496_(-3.06782F, -4.12899F, -3.43F, 6.0F, 2.5F, 7.0F, new CubeDeformation(0.0F), 2.0F, 2.0F).m_171514_(50, 188).m_171496_(-2.94565F, 1.82812F, -3.36F, 6.0F, 2.0F, 6.5F, new CubeDeformation(0.0F), 2.0F, 2.0F),
                PartPose.m_171419_(0.0F, -4.0F, 50.6F));

        return part;
    }

    private static PartDefinition boneSpine13(PartDefinition parent) {
        PartDefinition part = parent.m_171599_("spine_13", CubeListBuilder.m_171558_().m_171514_(120, 24).m_171496_(-3.89114F, -2.4525F, -3.5F, 8.0F, 5.0F, 7.0F, new CubeDeformation(0.0F), 2.0F, 2.0F)
                .m_171514_(318, 113).m_171496_(-3.04162F, -4.14355F, -3.43F, 6.0F, 2.5F, 7.0F, new CubeDeformation(0.0F), 2.0F, 2.0F).m_171514_(100, 188).m_171496_(-2.91835F, 1.86233F, -3.36F, 6.0F, 2.0F, 6.5F, new CubeDeformation(0.0F), 2.0F, 2.0F),
                PartPose.m_171419_(0.0F, -4.0F, 55.0F));

        return part;
    }

    /**
     * spine_14 to spine_19 form the widest stretch, with main blocks 8.5 wide. The x origins are
     * not exactly minus half the width: for spine_17, -4.3334 + 4.25 puts the centre at about
     * -0.083. Changing a width without a matching origin change therefore shifts the block
     * sideways.
     */
    private static PartDefinition boneSpine14(PartDefinition parent) {
        PartDefinition part = parent.m_171599_("spine_14", CubeListBuilder.m_171558_().m_171514_(0, 0).m_171496_(-4.36322F, -2.43519F, -3.5F, 8.5F, 5.0F, 7.0F, new CubeDeformation(0.0F), 2.0F, 2.0F)
                .m_171514_(370, 113).m_171496_(-3.02152F, -4.15471F, -3.43F, 6.0F, 2.5F, 7.0F, new CubeDeformation(0.0F), 2.0F, 2.0F).m_171514_(150, 188).m_171496_(-2.89741F, 1.88858F, -3.36F, 6.0F, 2.0F, 6.5F, new CubeDeformation(0.0F), 2.0F, 2.0F),
                PartPose.m_171419_(0.0F, -4.0F, 59.4F));

        return part;
    }

    private static PartDefinition boneSpine15(PartDefinition parent) {
        PartDefinition part = parent.m_171599_("spine_15", CubeListBuilder.m_171558_().m_171514_(62, 0).m_171496_(-4.3441F, -2.42334F, -3.5F, 8.5F, 5.0F, 7.0F, new CubeDeformation(0.0F), 2.0F, 2.0F)
                .m_171514_(422, 113).m_171496_(-3.00775F, -4.16236F, -3.43F, 6.0F, 2.5F, 7.0F, new CubeDeformation(0.0F), 2.0F, 2.0F).m_171514_(200, 188).m_171496_(-2.88307F, 1.90655F, -3.36F, 6.0F, 2.0F, 6.5F, new CubeDeformation(0.0F), 2.0F, 2.0F),
                PartPose.m_171419_(0.0F, -4.0F, 63.8F));

        return part;
    }

    private static PartDefinition boneSpine16(PartDefinition parent) {
        PartDefinition part = parent.m_171599_("spine_16", CubeListBuilder.m_171558_().m_171514_(124, 0).m_171496_(-4.33407F, -2.41713F, -3.5F, 8.5F, 5.0F, 7.0F, new CubeDeformation(0.0F), 2.0F, 2.0F)
                .m_171514_(0, 114).m_171496_(-3.00053F, -4.16637F, -3.43F, 6.0F, 2.5F, 7.0F, new CubeDeformation(0.0F), 2.0F, 2.0F).m_171514_(250, 188).m_171496_(-2.87556F, 1.91597F, -3.36F, 6.0F, 2.0F, 6.5F, new CubeDeformation(0.0F), 2.0F, 2.0F),
                PartPose.m_171419_(0.0F, -4.0F, 68.2F));

        return part;
    }

    private static PartDefinition boneSpine17(PartDefinition parent) {
        PartDefinition part = parent.m_171599_("spine_17", CubeListBuilder.m_171558_().m_171514_(186, 0).m_171496_(-4.3334F, -2.41671F, -3.5F, 8.5F, 5.0F, 7.0F, new CubeDeformation(0.0F), 2.0F, 2.0F)
                .m_171514_(138, 114).m_171496_(-3.00004F, -4.16664F, -3.43F, 6.0F, 2.5F, 7.0F, new CubeDeformation(0.0F), 2.0F, 2.0F).m_171514_(300, 188).m_171496_(-2.87505F, 1.91661F, -3.36F, 6.0F, 2.0F, 6.5F, new CubeDeformation(0.0F), 2.0F, 2.0F),
                PartPose.m_171419_(0.0F, -4.0F, 72.6F));

        return part;
    }

    private static PartDefinition boneSpine18(PartDefinition parent) {
        PartDefinition part = parent.m_171599_("spine_18", CubeListBuilder.m_171558_().m_171514_(248, 0).m_171496_(-4.34227F, -2.42221F, -3.5F, 8.5F, 5.0F, 7.0F, new CubeDeformation(0.0F), 2.0F, 2.0F)
                .m_171514_(190, 114).m_171496_(-3.00644F, -4.16309F, -3.43F, 6.0F, 2.5F, 7.0F, new CubeDeformation(0.0F), 2.0F, 2.0F).m_171514_(350, 204).m_171496_(-2.8817F, 1.90826F, -3.36F, 6.0F, 2.0F, 6.5F, new CubeDeformation(0.0F), 2.0F, 2.0F),
                PartPose.m_171419_(0.0F, -4.0F, 77.0F));

        return part;
    }

    private static PartDefinition boneSpine19(PartDefinition parent) {
        PartDefinition part = parent.m_171599_("spine_19", CubeListBuilder.m_171558_().m_171514_(310, 0).m_171496_(-4.36086F, -2.43374F, -3.5F, 8.5F, 5.0F, 7.0F, new CubeDeformation(0.0F), 2.0F, 2.0F)
                .m_171514_(242, 114).m_171496_(-3.01982F, -4.15565F, -3.43F, 6.0F, 2.5F, 7.0F, new CubeDeformation(0.0F), 2.0F, 2.0F).m_171514_(400, 204).m_171496_(-2.89565F, 1.89079F, -3.36F, 6.0F, 2.0F, 6.5F, new CubeDeformation(0.0F), 2.0F, 2.0F),
                PartPose.m_171419_(0.0F, -4.0F, 81.4F));

        return part;
    }

    /**
     * spine_20 drops back to an 8.0 wide main block, matching spine_09 to spine_13. From here the
     * segments shrink step by step toward the tail.
     */
    private static PartDefinition boneSpine20(PartDefinition parent) {
        PartDefinition part = parent.m_171599_("spine_20", CubeListBuilder.m_171558_().m_171514_(180, 24).m_171496_(-3.88929F, -2.45136F, -3.5F, 8.0F, 5.0F, 7.0F, new CubeDeformation(0.0F), 2.0F, 2.0F)
                .m_171514_(52, 132).m_171496_(-3.04029F, -4.14428F, -3.43F, 6.0F, 2.5F, 7.0F, new CubeDeformation(0.0F), 2.0F, 2.0F).m_171514_(450, 204).m_171496_(-2.91697F, 1.86407F, -3.36F, 6.0F, 2.0F, 6.5F, new CubeDeformation(0.0F), 2.0F, 2.0F),
                PartPose.m_171419_(0.0F, -4.0F, 85.8F));

        return part;
    }

    private static PartDefinition boneSpine21(PartDefinition parent) {
        PartDefinition part = parent.m_171599_("spine_21", CubeListBuilder.m_171558_().m_171514_(240, 24).m_171496_(-3.92762F, -2.47512F, -3.5F, 8.0F, 5.0F, 7.0F, new CubeDeformation(0.0F), 2.0F, 2.0F)
                .m_171514_(294, 132).m_171496_(-3.06789F, -4.12895F, -3.43F, 6.0F, 2.5F, 7.0F, new CubeDeformation(0.0F), 2.0F, 2.0F).m_171514_(0, 205).m_171496_(-2.94572F, 1.82804F, -3.36F, 6.0F, 2.0F, 6.5F, new CubeDeformation(0.0F), 2.0F, 2.0F),
                PartPose.m_171419_(0.0F, -4.0F, 90.2F));

        return part;
    }

    private static PartDefinition boneSpine22(PartDefinition parent) {
        PartDefinition part = parent.m_171599_("spine_22", CubeListBuilder.m_171558_().m_171514_(300, 24).m_171496_(-3.97587F, -2.50504F, -3.5F, 8.0F, 5.0F, 7.0F, new CubeDeformation(0.0F), 2.0F, 2.0F)
                .m_171514_(346, 132).m_171496_(-3.10263F, -4.10965F, -3.43F, 6.0F, 2.5F, 7.0F, new CubeDeformation(0.0F), 2.0F, 2.0F).m_171514_(50, 205).m_171496_(-2.98191F, 1.78268F, -3.36F, 6.0F, 2.0F, 6.5F, new CubeDeformation(0.0F), 2.0F, 2.0F),
                PartPose.m_171419_(0.0F, -4.0F, 94.6F));

        return part;
    }

    private static PartDefinition boneSpine23(PartDefinition parent) {
        PartDefinition part = parent.m_171599_("spine_23", CubeListBuilder.m_171558_().m_171514_(360, 24).m_171496_(-4.03403F, -2.5411F, -3.5F, 8.0F, 5.0F, 7.0F, new CubeDeformation(0.0F), 2.0F, 2.0F)
                .m_171514_(154, 133).m_171496_(-2.6445F, -4.08639F, -3.43F, 5.5F, 2.5F, 7.0F, new CubeDeformation(0.0F), 2.0F, 2.0F).m_171514_(100, 205).m_171496_(-3.02552F, 1.72801F, -3.36F, 6.0F, 2.0F, 6.5F, new CubeDeformation(0.0F), 2.0F, 2.0F),
                PartPose.m_171419_(0.0F, -4.0F, 99.0F));

        return part;
    }

    private static PartDefinition boneSpine24(PartDefinition parent) {
        PartDefinition part = parent.m_171599_("spine_24", CubeListBuilder.m_171558_().m_171514_(420, 24).m_171496_(-4.102F, -2.58324F, -3.5F, 8.0F, 5.0F, 7.0F, new CubeDeformation(0.0F), 2.0F, 2.0F)
                .m_171514_(204, 133).m_171496_(-2.69344F, -4.0592F, -3.43F, 5.5F, 2.5F, 7.0F, new CubeDeformation(0.0F), 2.0F, 2.0F).m_171514_(150, 205).m_171496_(-3.0765F, 1.66412F, -3.36F, 6.0F, 2.0F, 6.5F, new CubeDeformation(0.0F), 2.0F, 2.0F),
                PartPose.m_171419_(0.0F, -4.0F, 103.4F));

        return part;
    }

    /**
     * spine_25 returns to a 4.5 tall, 7.5 wide main block, and spine_26 then shortens the upper
     * block back to 2.0.
     */
    private static PartDefinition boneSpine25(PartDefinition parent) {
        PartDefinition part = parent.m_171599_("spine_25", CubeListBuilder.m_171558_().m_171514_(174, 48).m_171496_(-3.67967F, -2.1314F, -3.5F, 7.5F, 4.5F, 7.0F, new CubeDeformation(0.0F), 2.0F, 2.0F)
                .m_171514_(50, 151).m_171496_(-2.74937F, -4.02813F, -3.43F, 5.5F, 2.5F, 7.0F, new CubeDeformation(0.0F), 2.0F, 2.0F).m_171514_(392, 221).m_171496_(-2.63476F, 1.59111F, -3.36F, 5.5F, 2.0F, 6.5F, new CubeDeformation(0.0F), 2.0F, 2.0F),
                PartPose.m_171419_(0.0F, -4.0F, 107.8F));

        return part;
    }

    private static PartDefinition boneSpine26(PartDefinition parent) {
        PartDefinition part = parent.m_171599_("spine_26", CubeListBuilder.m_171558_().m_171514_(232, 48).m_171496_(-3.76687F, -2.18546F, -3.5F, 7.5F, 4.5F, 7.0F, new CubeDeformation(0.0F), 2.0F, 2.0F)
                .m_171514_(0, 152).m_171496_(-2.81215F, -3.49325F, -3.43F, 5.5F, 2.0F, 7.0F, new CubeDeformation(0.0F), 2.0F, 2.0F).m_171514_(440, 221).m_171496_(-2.70015F, 1.50914F, -3.36F, 5.5F, 2.0F, 6.5F, new CubeDeformation(0.0F), 2.0F, 2.0F),
                PartPose.m_171419_(0.0F, -4.0F, 112.2F));

        return part;
    }

    private static PartDefinition boneSpine27(PartDefinition parent) {
        PartDefinition part = parent.m_171599_("spine_27", CubeListBuilder.m_171558_().m_171514_(290, 48).m_171496_(-3.86336F, -2.24529F, -3.5F, 7.5F, 4.5F, 7.0F, new CubeDeformation(0.0F), 2.0F, 2.0F)
                .m_171514_(0, 170).m_171496_(-2.38162F, -3.45465F, -3.43F, 5.0F, 2.0F, 7.0F, new CubeDeformation(0.0F), 2.0F, 2.0F).m_171514_(0, 222).m_171496_(-2.77252F, 1.41844F, -3.36F, 5.5F, 2.0F, 6.5F, new CubeDeformation(0.0F), 2.0F, 2.0F),
                PartPose.m_171419_(0.0F, -4.0F, 116.6F));

        return part;
    }

    private static PartDefinition boneSpine28(PartDefinition parent) {
        PartDefinition part = parent.m_171599_("spine_28", CubeListBuilder.m_171558_().m_171514_(114, 71).m_171496_(-3.46889F, -2.31071F, -3.5F, 7.0F, 4.5F, 7.0F, new CubeDeformation(0.0F), 2.0F, 2.0F)
                .m_171514_(48, 170).m_171496_(-2.4576F, -3.41244F, -3.43F, 5.0F, 2.0F, 7.0F, new CubeDeformation(0.0F), 2.0F, 2.0F).m_171514_(48, 222).m_171496_(-2.85167F, 1.31924F, -3.36F, 5.5F, 2.0F, 6.5F, new CubeDeformation(0.0F), 2.0F, 2.0F),
                PartPose.m_171419_(0.0F, -4.0F, 121.0F));

        return part;
    }

    /**
     * spine_29 brings the main block down to 4.0 tall and the lower block to 1.5 tall, the same
     * heights as spine_01 and spine_02 at the other end.
     */
    private static PartDefinition boneSpine29(PartDefinition parent) {
        PartDefinition part = parent.m_171599_("spine_29", CubeListBuilder.m_171558_().m_171514_(170, 71).m_171496_(-3.58313F, -1.88154F, -3.5F, 7.0F, 4.0F, 7.0F, new CubeDeformation(0.0F), 2.0F, 2.0F)
                .m_171514_(96, 170).m_171496_(-2.53985F, -3.36675F, -3.43F, 5.0F, 2.0F, 7.0F, new CubeDeformation(0.0F), 2.0F, 2.0F).m_171514_(46, 239).m_171496_(-2.43735F, 1.71186F, -3.36F, 5.0F, 1.5F, 6.5F, new CubeDeformation(0.0F), 2.0F, 2.0F),
                PartPose.m_171419_(0.0F, -4.0F, 125.4F));

        return part;
    }

    private static PartDefinition boneSpine30(PartDefinition parent) {
        PartDefinition part = parent.m_171599_("spine_30", CubeListBuilder.m_171558_().m_171514_(334, 71).m_171496_(-3.20486F, -1.95702F, -3.5F, 6.5F, 4.0F, 7.0F, new CubeDeformation(0.0F), 2.0F, 2.0F)
                .m_171514_(190, 170).m_171496_(-2.1275F, -3.31805F, -3.43F, 4.5F, 2.0F, 7.0F, new CubeDeformation(0.0F), 2.0F, 2.0F).m_171514_(92, 239).m_171496_(-2.52865F, 1.59743F, -3.36F, 5.0F, 1.5F, 6.5F, new CubeDeformation(0.0F), 2.0F, 2.0F),
                PartPose.m_171419_(0.0F, -4.0F, 129.8F));

        return part;
    }

    private static PartDefinition boneSpine31(PartDefinition parent) {
        PartDefinition part = parent.m_171599_("spine_31", CubeListBuilder.m_171558_().m_171514_(388, 71).m_171496_(-3.33139F, -2.03546F, -3.5F, 6.5F, 4.0F, 7.0F, new CubeDeformation(0.0F), 2.0F, 2.0F)
                .m_171514_(236, 170).m_171496_(-2.2186F, -3.26744F, -3.43F, 4.5F, 2.0F, 7.0F, new CubeDeformation(0.0F), 2.0F, 2.0F).m_171514_(138, 239).m_171496_(-2.62354F, 1.47849F, -3.36F, 5.0F, 1.5F, 6.5F, new CubeDeformation(0.0F), 2.0F, 2.0F),
                PartPose.m_171419_(0.0F, -4.0F, 134.2F));

        return part;
    }

    /**
     * spine_32 narrows the main block to 6.0 while keeping it 4.0 tall. Its upper and lower blocks
     * are both 4.5 wide.
     */
    private static PartDefinition boneSpine32(PartDefinition parent) {
        PartDefinition part = parent.m_171599_("spine_32", CubeListBuilder.m_171558_().m_171514_(442, 71).m_171496_(-2.96257F, -2.11679F, -3.5F, 6.0F, 4.0F, 7.0F, new CubeDeformation(0.0F), 2.0F, 2.0F)
                .m_171514_(282, 170).m_171496_(-2.31305F, -3.21497F, -3.43F, 4.5F, 2.0F, 7.0F, new CubeDeformation(0.0F), 2.0F, 2.0F).m_171514_(184, 239).m_171496_(-2.22193F, 1.35519F, -3.36F, 4.5F, 1.5F, 6.5F, new CubeDeformation(0.0F), 2.0F, 2.0F),
                PartPose.m_171419_(0.0F, -4.0F, 138.6F));

        return part;
    }

    /**
     * spine_33 introduces 3.5 tall main blocks and 1.5 tall upper blocks. From here each segment
     * is smaller than the one before, so the body tapers.
     */
    private static PartDefinition boneSpine33(PartDefinition parent) {
        PartDefinition part = parent.m_171599_("spine_33", CubeListBuilder.m_171558_().m_171514_(170, 93).m_171496_(-3.09841F, -1.70101F, -3.5F, 6.0F, 3.5F, 7.0F, new CubeDeformation(0.0F), 2.0F, 2.0F)
                .m_171514_(96, 222).m_171496_(-1.91085F, -2.66064F, -3.43F, 4.0F, 1.5F, 7.0F, new CubeDeformation(0.0F), 2.0F, 2.0F).m_171514_(228, 239).m_171496_(-2.3238F, 1.2275F, -3.36F, 4.5F, 1.5F, 6.5F, new CubeDeformation(0.0F), 2.0F, 2.0F),
                PartPose.m_171419_(0.0F, -4.0F, 143.0F));

        return part;
    }

    private static PartDefinition boneSpine34(PartDefinition parent) {
        PartDefinition part = parent.m_171599_("spine_34", CubeListBuilder.m_171558_().m_171514_(222, 93).m_171496_(-2.73892F, -1.78813F, -3.5F, 5.5F, 3.5F, 7.0F, new CubeDeformation(0.0F), 2.0F, 2.0F)
                .m_171514_(140, 222).m_171496_(-2.01202F, -2.60443F, -3.43F, 4.0F, 1.5F, 7.0F, new CubeDeformation(0.0F), 2.0F, 2.0F).m_171514_(388, 254).m_171496_(-1.92919F, 1.09541F, -3.36F, 4.0F, 1.5F, 6.5F, new CubeDeformation(0.0F), 2.0F, 2.0F),
                PartPose.m_171419_(0.0F, -4.0F, 147.4F));

        return part;
    }

    private static PartDefinition boneSpine35(PartDefinition parent) {
        PartDefinition part = parent.m_171599_("spine_35", CubeListBuilder.m_171558_().m_171514_(318, 93).m_171496_(-2.38413F, -1.37816F, -3.5F, 5.0F, 3.0F, 7.0F, new CubeDeformation(0.0F), 2.0F, 2.0F)
                .m_171514_(184, 222).m_171496_(-2.11657F, -2.54635F, -3.43F, 4.0F, 1.5F, 7.0F, new CubeDeformation(0.0F), 2.0F, 2.0F).m_171514_(430, 254).m_171496_(-2.03809F, 0.95892F, -3.36F, 4.0F, 1.5F, 6.5F, new CubeDeformation(0.0F), 2.0F, 2.0F),
                PartPose.m_171419_(0.0F, -4.0F, 151.8F));

        return part;
    }

    /**
     * spine_36 thins the lower block to 1.0 tall, the thickness kept through spine_40.
     */
    private static PartDefinition boneSpine36(PartDefinition parent) {
        PartDefinition part = parent.m_171599_("spine_36", CubeListBuilder.m_171558_().m_171514_(366, 93).m_171496_(-2.53404F, -1.4711F, -3.5F, 5.0F, 3.0F, 7.0F, new CubeDeformation(0.0F), 2.0F, 2.0F)
                .m_171514_(228, 222).m_171496_(-1.72451F, -2.48639F, -3.43F, 3.5F, 1.5F, 7.0F, new CubeDeformation(0.0F), 2.0F, 2.0F).m_171514_(146, 255).m_171496_(-1.65053F, 1.31801F, -3.36F, 3.5F, 1.0F, 6.5F, new CubeDeformation(0.0F), 2.0F, 2.0F),
                PartPose.m_171419_(0.0F, -4.0F, 156.2F));

        return part;
    }

    private static PartDefinition boneSpine37(PartDefinition parent) {
        PartDefinition part = parent.m_171599_("spine_37", CubeListBuilder.m_171558_().m_171514_(414, 93).m_171496_(-2.18866F, -1.56697F, -3.5F, 4.5F, 3.0F, 7.0F, new CubeDeformation(0.0F), 2.0F, 2.0F)
                .m_171514_(270, 222).m_171496_(-1.83584F, -2.42453F, -3.43F, 3.5F, 1.5F, 7.0F, new CubeDeformation(0.0F), 2.0F, 2.0F).m_171514_(186, 255).m_171496_(-1.7665F, 1.17266F, -3.36F, 3.5F, 1.0F, 6.5F, new CubeDeformation(0.0F), 2.0F, 2.0F),
                PartPose.m_171419_(0.0F, -4.0F, 160.6F));

        return part;
    }

    private static PartDefinition boneSpine38(PartDefinition parent) {
        PartDefinition part = parent.m_171599_("spine_38", CubeListBuilder.m_171558_().m_171514_(254, 151).m_171496_(-2.34802F, -1.16577F, -3.5F, 4.5F, 2.5F, 7.0F, new CubeDeformation(0.0F), 2.0F, 2.0F)
                .m_171514_(312, 238).m_171496_(-1.45058F, -2.36079F, -3.43F, 3.0F, 1.5F, 7.0F, new CubeDeformation(0.0F), 2.0F, 2.0F).m_171514_(226, 255).m_171496_(-1.38602F, 1.02286F, -3.36F, 3.0F, 1.0F, 6.5F, new CubeDeformation(0.0F), 2.0F, 2.0F),
                PartPose.m_171419_(0.0F, -4.0F, 165.0F));

        return part;
    }

    private static PartDefinition boneSpine39(PartDefinition parent) {
        PartDefinition part = parent.m_171599_("spine_39", CubeListBuilder.m_171558_().m_171514_(300, 151).m_171496_(-2.01213F, -1.26752F, -3.5F, 4.0F, 2.5F, 7.0F, new CubeDeformation(0.0F), 2.0F, 2.0F)
                .m_171514_(272, 239).m_171496_(-1.56873F, -1.79515F, -3.43F, 3.0F, 1.0F, 7.0F, new CubeDeformation(0.0F), 2.0F, 2.0F).m_171514_(264, 255).m_171496_(-1.5091F, 0.8686F, -3.36F, 3.0F, 1.0F, 6.5F, new CubeDeformation(0.0F), 2.0F, 2.0F),
                PartPose.m_171419_(0.0F, -4.0F, 169.4F));

        return part;
    }

    /**
     * spine_40 is the last three-box segment, with a 3.5 by 2.5 main block. Every later segment
     * uses a different layout.
     */
    private static PartDefinition boneSpine40(PartDefinition parent) {
        PartDefinition part = parent.m_171599_("spine_40", CubeListBuilder.m_171558_().m_171514_(344, 151).m_171496_(-1.68099F, -1.37221F, -3.5F, 3.5F, 2.5F, 7.0F, new CubeDeformation(0.0F), 2.0F, 2.0F)
                .m_171514_(472, 254).m_171496_(-1.19031F, -1.7276F, -3.43F, 2.5F, 1.0F, 7.0F, new CubeDeformation(0.0F), 2.0F, 2.0F).m_171514_(302, 255).m_171496_(-1.13574F, 0.70987F, -3.36F, 2.5F, 1.0F, 6.5F, new CubeDeformation(0.0F), 2.0F, 2.0F),
                PartPose.m_171419_(0.0F, -4.0F, 173.8F));

        return part;
    }

    /**
     * spine_41 to spine_47 use two boxes each, both 2.75 deep: one from z -2.475 to 0.275 and one
     * from -0.275 to 2.475, overlapping by 0.55 at the centre. Together they span 4.95, so with
     * 4.4 spacing adjacent segments also overlap by 0.55. The trailing pair is 4.0 instead of 2.0.
     * The origins are exactly minus half the size (x -1.75 for the 3.5 wide box), so these boxes
     * are centred on the part.
     */
    private static PartDefinition boneSpine41(PartDefinition parent) {
        PartDefinition part = parent.m_171599_("spine_41", CubeListBuilder.m_171558_().m_171514_(460, 48).m_171496_(-1.7500F, -1.5000F, -2.4750F, 3.5F, 3.0F, 2.75F, new CubeDeformation(0.0F), 4.0F, 4.0F)
                .m_171514_(0, 72).m_171496_(-1.6250F, -1.3750F, -0.2750F, 3.25F, 2.75F, 2.75F, new CubeDeformation(0.0F), 4.0F, 4.0F),
                PartPose.m_171419_(0.0F, -4.0F, 178.2F));

        return part;
    }

    private static PartDefinition boneSpine42(PartDefinition parent) {
        PartDefinition part = parent.m_171599_("spine_42", CubeListBuilder.m_171558_().m_171514_(272, 93).m_171496_(-1.5000F, -1.2500F, -2.4750F, 3.0F, 2.5F, 2.75F, new CubeDeformation(0.0F), 4.0F, 4.0F)
                .m_171514_(460, 93).m_171496_(-1.3750F, -1.1250F, -0.2750F, 2.75F, 2.25F, 2.75F, new CubeDeformation(0.0F), 4.0F, 4.0F),
                PartPose.m_171419_(0.0F, -4.0F, 182.6F));

        return part;
    }

    private static PartDefinition boneSpine43(PartDefinition parent) {
        PartDefinition part = parent.m_171599_("spine_43", CubeListBuilder.m_171558_().m_171514_(0, 94).m_171496_(-1.3750F, -1.1250F, -2.4750F, 2.75F, 2.25F, 2.75F, new CubeDeformation(0.0F), 4.0F, 4.0F)
                .m_171514_(44, 94).m_171496_(-1.2500F, -1.1250F, -0.2750F, 2.5F, 2.25F, 2.75F, new CubeDeformation(0.0F), 4.0F, 4.0F),
                PartPose.m_171419_(0.0F, -4.0F, 187.0F));

        return part;
    }

    /**
     * Both boxes keep shrinking from segment to segment, by 0.125 to 0.5 in width and height. The
     * origins stay at minus half the size, so resizing one here means halving the new size for its
     * origin.
     */
    private static PartDefinition boneSpine44(PartDefinition parent) {
        PartDefinition part = parent.m_171599_("spine_44", CubeListBuilder.m_171558_().m_171514_(386, 151).m_171496_(-1.1250F, -1.0000F, -2.4750F, 2.25F, 2.0F, 2.75F, new CubeDeformation(0.0F), 4.0F, 4.0F)
                .m_171514_(474, 169).m_171496_(-1.0000F, -0.8750F, -0.2750F, 2.0F, 1.75F, 2.75F, new CubeDeformation(0.0F), 4.0F, 4.0F),
                PartPose.m_171419_(0.0F, -4.0F, 191.4F));

        return part;
    }

    private static PartDefinition boneSpine45(PartDefinition parent) {
        PartDefinition part = parent.m_171599_("spine_45", CubeListBuilder.m_171558_().m_171514_(328, 170).m_171496_(-1.0000F, -0.8750F, -2.4750F, 2.0F, 1.75F, 2.75F, new CubeDeformation(0.0F), 4.0F, 4.0F)
                .m_171514_(352, 238).m_171496_(-0.8750F, -0.7500F, -0.2750F, 1.75F, 1.5F, 2.75F, new CubeDeformation(0.0F), 4.0F, 4.0F),
                PartPose.m_171419_(0.0F, -4.0F, 195.8F));

        return part;
    }

    private static PartDefinition boneSpine46(PartDefinition parent) {
        PartDefinition part = parent.m_171599_("spine_46", CubeListBuilder.m_171558_().m_171514_(0, 255).m_171496_(-0.7500F, -0.6250F, -2.4750F, 1.5F, 1.25F, 2.75F, new CubeDeformation(0.0F), 4.0F, 4.0F)
                .m_171514_(338, 255).m_171496_(-0.6250F, -0.5000F, -0.2750F, 1.25F, 1.0F, 2.75F, new CubeDeformation(0.0F), 4.0F, 4.0F),
                PartPose.m_171419_(0.0F, -4.0F, 200.2F));

        return part;
    }

    /**
     * spine_47 is the first segment whose two boxes have the same 1.0 by 0.75 cross-section,
     * leaving the final taper to spine_48.
     */
    private static PartDefinition boneSpine47(PartDefinition parent) {
        PartDefinition part = parent.m_171599_("spine_47", CubeListBuilder.m_171558_().m_171514_(146, 270).m_171496_(-0.5000F, -0.3750F, -2.4750F, 1.0F, 0.75F, 2.75F, new CubeDeformation(0.0F), 4.0F, 4.0F)
                .m_171514_(176, 270).m_171496_(-0.5000F, -0.3750F, -0.2750F, 1.0F, 0.75F, 2.75F, new CubeDeformation(0.0F), 4.0F, 4.0F),
                PartPose.m_171419_(0.0F, -4.0F, 204.6F));

        return part;
    }

    /**
     * spine_48 caps the tail with four boxes in a row along z, 1.0, 0.75, 0.5 and 0.25 wide. They
     * cover z -2.4 to -0.9, -1.3 to 0.2, -0.2 to 1.3 and 1.275 to 2.025, so each overlaps the
     * next, the last by only 0.025. The tip ends at 209.0 + 2.025 = 211.025 from root.
     */
    private static PartDefinition boneSpine48(PartDefinition parent) {
        PartDefinition part = parent.m_171599_("spine_48", CubeListBuilder.m_171558_().m_171514_(302, 270).m_171496_(-0.5000F, -0.3750F, -2.4000F, 1.0F, 0.75F, 1.5F, new CubeDeformation(0.0F), 4.0F, 4.0F)
                .m_171514_(322, 270).m_171496_(-0.3750F, -0.3750F, -1.3000F, 0.75F, 0.75F, 1.5F, new CubeDeformation(0.0F), 4.0F, 4.0F).m_171514_(340, 270).m_171496_(-0.2500F, -0.2500F, -0.2000F, 0.5F, 0.5F, 1.5F, new CubeDeformation(0.0F), 4.0F, 4.0F).m_171514_(356, 270)
                .m_171496_(-0.1250F, -0.1250F, 1.2750F, 0.25F, 0.25F, 0.75F, new CubeDeformation(0.0F), 4.0F, 4.0F),
                PartPose.m_171419_(0.0F, -4.0F, 209.0F));

        return part;
    }

    /**
     * The tail socket has no boxes. Its z of 2.2 is relative to spine_48, which puts it at 209.0 +
     * 2.2 = 211.2 from root, just beyond the last box's end at 2.025. As a child of spine_48, it
     * moves with any pose applied to that segment.
     */
    private static PartDefinition boneSocketTail(PartDefinition parent) {
        PartDefinition part = parent.m_171599_("socket_tail", CubeListBuilder.m_171558_(), PartPose.m_171419_(0.0F, 0.0F, 2.2F));

        return part;
    }

    /**
     * upper_root has no boxes and a zero offset. It serves only as a joint between root and the
     * torso.
     */
    private static PartDefinition boneUpperRoot(PartDefinition parent) {
        PartDefinition part = parent.m_171599_("upper_root", CubeListBuilder.m_171558_(), PartPose.m_171419_(0.0F, 0.0F, 0.0F));

        return part;
    }

    /**
     * The torso holds two boxes with identical bounds (x -4 to 4, y -12 to 0, z -2 to 2). One is
     * plain, at texture offset 98,255. The other is inflated by 0.25 on every side, at 122,255.
     * The head and limb parts use the same pairing of a plain box with a 0.25-inflated copy.
     */
    private static PartDefinition boneTorso(PartDefinition parent) {
        PartDefinition part = parent.m_171599_("torso", CubeListBuilder.m_171558_().m_171514_(98, 255).m_171481_(-4.0F, -12.0F, -2.0F, 8.0F, 12.0F, 4.0F).m_171514_(122, 255)
                .m_171496_(-4.0F, -12.0F, -2.0F, 8.0F, 12.0F, 4.0F, new CubeDeformation(0.25F), 1.0F, 1.0F), PartPose.m_171419_(0.0F, 0.0F, 0.0F));

        return part;
    }

    /**
     * The head is offset to y -12, the top of the torso box. Its 8 unit cube spans y -8 to 0 from
     * there, so it sits on the torso rather than inside it.
     */
    private static PartDefinition boneHumanHead(PartDefinition parent) {
        PartDefinition part = parent.m_171599_("human_head", CubeListBuilder.m_171558_().m_171514_(34, 255).m_171481_(-4.0F, -8.0F, -4.0F, 8.0F, 8.0F, 8.0F).m_171514_(66, 255)
                .m_171496_(-4.0F, -8.0F, -4.0F, 8.0F, 8.0F, 8.0F, new CubeDeformation(0.25F), 1.0F, 1.0F), PartPose.m_171419_(0.0F, -12.0F, 0.0F));

        return part;
    }

    /**
     * The right arm sits at x 6, so its box from x -2 to 2 covers 4 to 8 and touches the torso's
     * edge at x 4. Its y of -10 is 2 below the torso top, and the box runs from 2 above that joint
     * to 4 below it.
     */
    private static PartDefinition boneArmR(PartDefinition parent) {
        PartDefinition part = parent.m_171599_("arm_r", CubeListBuilder.m_171558_().m_171514_(206, 270).m_171481_(-2.0F, -2.0F, -2.0F, 4.0F, 6.0F, 4.0F).m_171514_(222, 270)
                .m_171496_(-2.0F, -2.0F, -2.0F, 4.0F, 6.0F, 4.0F, new CubeDeformation(0.25F), 1.0F, 1.0F), PartPose.m_171419_(6.0F, -10.0F, 0.0F));

        return part;
    }

    /**
     * The forearm is offset 4 down from the arm's joint, exactly where the arm box ends. Its own
     * box runs from y 0 to 6 below that point.
     */
    private static PartDefinition boneForearmR(PartDefinition parent) {
        PartDefinition part = parent.m_171599_("forearm_r", CubeListBuilder.m_171558_().m_171514_(270, 270).m_171481_(-2.0F, 0.0F, -2.0F, 4.0F, 6.0F, 4.0F).m_171514_(286, 270).m_171496_(-2.0F,
                0.0F, -2.0F, 4.0F, 6.0F, 4.0F, new CubeDeformation(0.25F), 1.0F, 1.0F), PartPose.m_171419_(0.0F, 4.0F, 0.0F));

        return part;
    }

    /**
     * The hand socket is 6 down the forearm, at the bottom end of the forearm box.
     */
    private static PartDefinition boneSocketHandR(PartDefinition parent) {
        PartDefinition part = parent.m_171599_("socket_hand_r", CubeListBuilder.m_171558_(), PartPose.m_171419_(0.0F, 6.0F, 0.0F));

        return part;
    }

    /**
     * Mirrors arm_r at x -6, so its box covers x -8 to -4 on the torso's other side. Its base and
     * inflated boxes use their own texture offsets.
     */
    private static PartDefinition boneArmL(PartDefinition parent) {
        PartDefinition part = parent.m_171599_("arm_l", CubeListBuilder.m_171558_().m_171514_(370, 255).m_171481_(-2.0F, -2.0F, -2.0F, 4.0F, 6.0F, 4.0F).m_171514_(370, 265).m_171496_(-2.0F,
                -2.0F, -2.0F, 4.0F, 6.0F, 4.0F, new CubeDeformation(0.25F), 1.0F, 1.0F), PartPose.m_171419_(-6.0F, -10.0F, 0.0F));

        return part;
    }

    /**
     * Same boxes and offset as forearm_r; only the texture offsets differ.
     */
    private static PartDefinition boneForearmL(PartDefinition parent) {
        PartDefinition part = parent.m_171599_("forearm_l", CubeListBuilder.m_171558_().m_171514_(238, 270).m_171481_(-2.0F, 0.0F, -2.0F, 4.0F, 6.0F, 4.0F).m_171514_(254, 270).m_171496_(-2.0F,
                0.0F, -2.0F, 4.0F, 6.0F, 4.0F, new CubeDeformation(0.25F), 1.0F, 1.0F), PartPose.m_171419_(0.0F, 4.0F, 0.0F));

        return part;
    }

    /**
     * Same position as socket_hand_r: 6 down its forearm, at the end of the forearm box.
     */
    private static PartDefinition boneSocketHandL(PartDefinition parent) {
        PartDefinition part = parent.m_171599_("socket_hand_l", CubeListBuilder.m_171558_(), PartPose.m_171419_(0.0F, 6.0F, 0.0F));

        return part;
    }

    /**
     * The gaze socket is at y -4, halfway up the head box (y -8 to 0), on the head box's face at z
     * = -4.
     */
    private static PartDefinition boneSocketGaze(PartDefinition parent) {
        PartDefinition part = parent.m_171599_("socket_gaze", CubeListBuilder.m_171558_(), PartPose.m_171419_(0.0F, -4.0F, -4.0F));

        return part;
    }

    /**
     * The chest socket is on the torso box's face at z = -2 and at y -8. That is 8 units above the
     * torso's lower edge at y 0, two thirds of the way up its 12 unit height.
     */
    private static PartDefinition boneSocketChest(PartDefinition parent) {
        PartDefinition part = parent.m_171599_("socket_chest", CubeListBuilder.m_171558_(), PartPose.m_171419_(0.0F, -8.0F, -2.0F));

        return part;
    }
}
