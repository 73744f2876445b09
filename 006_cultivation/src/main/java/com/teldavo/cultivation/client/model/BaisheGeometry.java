/*
 * Builds the model layer for a long segmented body. Under a single "root" part it hangs 48 spine
 * segments and a head. The head carries a jaw, sixteen lid pieces, a tongue with two tips and a
 * mouth socket, and an empty tail socket sits on the last segment. createBodyLayer is the single
 * entry point: it calls one private builder per part, and each builder attaches a named child to
 * the PartDefinition it receives and returns that child. Parents must exist before their children,
 * so the results for head, tongue and spine_48 are kept and passed on, while the other builders'
 * results are dropped. No state is kept between calls; each call starts from a new MeshDefinition
 * and ends by passing it to LayerDefinition.m_171565_ with 512 and 512.
 */
package com.teldavo.cultivation.client.model;

import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeDeformation;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;

/**
 * Holds no fields, only static builders, so repeated createBodyLayer calls share nothing and each
 * assembles its tree from scratch.
 */
public final class BaisheGeometry {

    /**
     * Assembles the whole part tree in one pass. Call order matters wherever a part serves as a
     * parent. boneHead must run before the jaw, lid, tongue and socket_mouth builders, boneTongue
     * before boneTongueL and boneTongueR, and boneSpine48 before boneSocketTail, because each of
     * those receives the returned PartDefinition.
     */
    public static LayerDefinition createBodyLayer() {
        // A fresh mesh on every call, so nothing from a previously built layer is reused.
        var mesh = new MeshDefinition();
        // The mesh's top-level part. The body is not built on it directly but under one child
        // named "root", which carries the (0, 24, 0) offset for everything below.
        var parts = mesh.m_171576_();
        // Every spine segment and the head attach to this part, so their offsets are measured from
        // root.
        var root = boneRoot(parts);
        // The spine segments are siblings under root, not a chain. Their z offsets step by 4.4
        // from 2.2 at spine_01, so segment n sits at 2.2 + 4.4 × (n − 1); spine_13, for example,
        // is at 2.2 + 12 × 4.4 = 55.0.
        boneSpine01(root);
        boneSpine02(root);
        boneSpine03(root);
        boneSpine04(root);
        boneSpine05(root);
        boneSpine06(root);
        boneSpine07(root);
        boneSpine08(root);
        boneSpine09(root);
        boneSpine10(root);
        boneSpine11(root);
        boneSpine12(root);
        boneSpine13(root);
        boneSpine14(root);
        boneSpine15(root);
        boneSpine16(root);
        boneSpine17(root);
        boneSpine18(root);
        boneSpine19(root);
        boneSpine20(root);
        boneSpine21(root);
        boneSpine22(root);
        boneSpine23(root);
        boneSpine24(root);
        boneSpine25(root);
        boneSpine26(root);
        boneSpine27(root);
        boneSpine28(root);
        boneSpine29(root);
        boneSpine30(root);
        boneSpine31(root);
        boneSpine32(root);
        boneSpine33(root);
        boneSpine34(root);
        boneSpine35(root);
        boneSpine36(root);
        boneSpine37(root);
        boneSpine38(root);
        boneSpine39(root);
        boneSpine40(root);
        boneSpine41(root);
        boneSpine42(root);
        boneSpine43(root);
        boneSpine44(root);
        boneSpine45(root);
        boneSpine46(root);
        boneSpine47(root);
        // spine_48 is kept because socket_tail is attached to it. Its offset is 2.2 + 47 × 4.4 =
        // 209.0, the far end of the run.
        var tail = boneSpine48(root);
        // The head also hangs from root rather than from spine_01. The part returned here becomes
        // the parent of the jaw, all lids, the tongue and socket_mouth.
        var head = boneHead(root);
        // The jaw's offset is measured from the head, so it follows any pose the head is given.
        boneJaw(head);
        // Lids come in upper/lower pairs with indices 0 to 3. The left set uses x offset 3.9 and
        // the right set −4.1, with matching y and z for each index.
        boneLidLUpper0(head);
        boneLidLLower0(head);
        boneLidLUpper1(head);
        boneLidLLower1(head);
        boneLidLUpper2(head);
        boneLidLLower2(head);
        boneLidLUpper3(head);
        boneLidLLower3(head);
        // Right-hand lids mirror the left-hand calls above in index order and pairing.
        boneLidRUpper0(head);
        boneLidRLower0(head);
        boneLidRUpper1(head);
        boneLidRLower1(head);
        boneLidRUpper2(head);
        boneLidRLower2(head);
        boneLidRUpper3(head);
        boneLidRLower3(head);
        // tongue is kept so that its two tips can be attached beneath it; its own offset is
        // measured from the head.
        var tongue = boneTongue(head);
        // tongue_l and tongue_r hang from tongue rather than head, so their offsets are relative
        // to the tongue's position.
        boneTongueL(tongue);
        boneTongueR(tongue);
        // socket_mouth and socket_tail carry no boxes; they exist only as named, positioned points
        // in the tree.
        boneSocketMouth(head);
        // Attached to the last spine segment, so its position follows spine_48 rather than root
        // directly.
        boneSocketTail(tail);
        // Passes the finished mesh to m_171565_ together with 512 and 512. Every integer pair
        // given to m_171514_ in this class stays below 512: the largest first value is 230 and the
        // largest second value is 190.
        return LayerDefinition.m_171565_(mesh, 512, 512);
    }

    /**
     * Creates the anchor for every body part. It has an empty cube list and only a y offset of 24.
     * Because spines use y −4.0 and the head y −5.0 relative to it, they land at 20.0 and 19.0 in
     * the top-level space when no rotation applies.
     */
    private static PartDefinition boneRoot(PartDefinition parent) {
        return parent.m_171599_("root",
                CubeListBuilder.m_171558_(),
                PartPose.m_171419_(0.0F, 24.0F, 0.0F));
    }

    /**
     * First segment, at z 2.2 from root. Like every segment up to spine_40 it has three boxes. The
     * main box's z range starts at −3.5 and runs 7.0, the upper one starts at −3.43 and runs 7.0,
     * and the lower one starts at −3.36 and runs 6.5. Since 7.0 exceeds the 4.4 spacing,
     * neighbouring main boxes overlap by 7.0 − 4.4 = 2.6 along z.
     */
    private static PartDefinition boneSpine01(PartDefinition parent) {
        return parent.m_171599_("spine_01",
                CubeListBuilder.m_171558_()
                .m_171514_(26, 58).m_171496_(-3.25977F, -1.99105F, -3.5F, 6.5F, 4.0F, 7.0F, CubeDeformation.f_171458_, 0.5F, 0.5F)
                .m_171514_(92, 108).m_171496_(-2.16703F, -3.29609F, -3.43F, 4.5F, 2.0F, 7.0F, CubeDeformation.f_171458_, 0.5F, 0.5F)
                .m_171514_(114, 160).m_171496_(-2.56982F, 1.54582F, -3.36F, 5.0F, 1.5F, 6.5F, CubeDeformation.f_171458_, 0.5F, 0.5F),
                PartPose.m_171419_(0.0F, -4.0F, 2.2F));
    }

    /**
     * Each box's first x value lies near minus half its width, shifted slightly per segment. Here
     * the main box starts at −3.16099 and is 6.5 wide, so it runs to 3.33901, a little to +x of
     * the segment's centre line.
     */
    private static PartDefinition boneSpine02(PartDefinition parent) {
        return parent.m_171599_("spine_02",
                CubeListBuilder.m_171558_()
                .m_171514_(54, 58).m_171496_(-3.16099F, -1.92982F, -3.5F, 6.5F, 4.0F, 7.0F, CubeDeformation.f_171458_, 0.5F, 0.5F)
                .m_171514_(116, 108).m_171496_(-2.59591F, -3.3356F, -3.43F, 5.0F, 2.0F, 7.0F, CubeDeformation.f_171458_, 0.5F, 0.5F)
                .m_171514_(138, 160).m_171496_(-2.49574F, 1.63867F, -3.36F, 5.0F, 1.5F, 6.5F, CubeDeformation.f_171458_, 0.5F, 0.5F),
                PartPose.m_171419_(0.0F, -4.0F, 6.6F));
    }

    /**
     * The main box grows to 7.0 × 4.5 from this segment. Main widths then climb through 7.5 and
     * 8.0 to a peak of 8.5 in spines 14 to 19, and narrow again down to 3.5 at spine_40.
     */
    private static PartDefinition boneSpine03(PartDefinition parent) {
        return parent.m_171599_("spine_03",
                CubeListBuilder.m_171558_()
                .m_171514_(168, 30).m_171496_(-3.56509F, -2.37036F, -3.5F, 7.0F, 4.5F, 7.0F, CubeDeformation.f_171458_, 0.5F, 0.5F)
                .m_171514_(142, 108).m_171496_(-2.52686F, -3.37396F, -3.43F, 5.0F, 2.0F, 7.0F, CubeDeformation.f_171458_, 0.5F, 0.5F)
                .m_171514_(162, 160).m_171496_(-2.42382F, 1.72882F, -3.36F, 5.0F, 1.5F, 6.5F, CubeDeformation.f_171458_, 0.5F, 0.5F),
                PartPose.m_171419_(0.0F, -4.0F, 11.0F));
    }

    /**
     * From here the lower box is 5.5 wide and 2.0 tall, up from the 5.0 × 1.5 used by spines 01 to
     * 03.
     */
    private static PartDefinition boneSpine04(PartDefinition parent) {
        return parent.m_171599_("spine_04",
                CubeListBuilder.m_171558_()
                .m_171514_(198, 30).m_171496_(-3.4727F, -2.31307F, -3.5F, 7.0F, 4.5F, 7.0F, CubeDeformation.f_171458_, 0.5F, 0.5F)
                .m_171514_(168, 108).m_171496_(-2.46034F, -3.41092F, -3.43F, 5.0F, 2.0F, 7.0F, CubeDeformation.f_171458_, 0.5F, 0.5F)
                .m_171514_(0, 130).m_171496_(-2.85452F, 1.31566F, -3.36F, 5.5F, 2.0F, 6.5F, CubeDeformation.f_171458_, 0.5F, 0.5F),
                PartPose.m_171419_(0.0F, -4.0F, 15.4F));
    }

    private static PartDefinition boneSpine05(PartDefinition parent) {
        return parent.m_171599_("spine_05",
                CubeListBuilder.m_171558_()
                .m_171514_(228, 30).m_171496_(-3.38441F, -2.25834F, -3.5F, 7.0F, 4.5F, 7.0F, CubeDeformation.f_171458_, 0.5F, 0.5F)
                .m_171514_(194, 108).m_171496_(-2.39678F, -3.44623F, -3.43F, 5.0F, 2.0F, 7.0F, CubeDeformation.f_171458_, 0.5F, 0.5F)
                .m_171514_(26, 130).m_171496_(-2.78831F, 1.39865F, -3.36F, 5.5F, 2.0F, 6.5F, CubeDeformation.f_171458_, 0.5F, 0.5F),
                PartPose.m_171419_(0.0F, -4.0F, 19.8F));
    }

    private static PartDefinition boneSpine06(PartDefinition parent) {
        return parent.m_171599_("spine_06",
                CubeListBuilder.m_171558_()
                .m_171514_(0, 44).m_171496_(-3.80082F, -2.20651F, -3.5F, 7.5F, 4.5F, 7.0F, CubeDeformation.f_171458_, 0.5F, 0.5F)
                .m_171514_(220, 108).m_171496_(-2.83659F, -3.47967F, -3.43F, 5.5F, 2.0F, 7.0F, CubeDeformation.f_171458_, 0.5F, 0.5F)
                .m_171514_(52, 130).m_171496_(-2.72562F, 1.47723F, -3.36F, 5.5F, 2.0F, 6.5F, CubeDeformation.f_171458_, 0.5F, 0.5F),
                PartPose.m_171419_(0.0F, -4.0F, 24.2F));
    }

    /**
     * The upper box grows to 2.5 tall and starts at −4.01101, so it spans to −1.51101. This
     * overlaps the main box, which starts at −2.15794.
     */
    private static PartDefinition boneSpine07(PartDefinition parent) {
        return parent.m_171599_("spine_07",
                CubeListBuilder.m_171558_()
                .m_171514_(30, 44).m_171496_(-3.72248F, -2.15794F, -3.5F, 7.5F, 4.5F, 7.0F, CubeDeformation.f_171458_, 0.5F, 0.5F)
                .m_171514_(224, 72).m_171496_(-2.78018F, -4.01101F, -3.43F, 5.5F, 2.5F, 7.0F, CubeDeformation.f_171458_, 0.5F, 0.5F)
                .m_171514_(78, 130).m_171496_(-2.66686F, 1.55087F, -3.36F, 5.5F, 2.0F, 6.5F, CubeDeformation.f_171458_, 0.5F, 0.5F),
                PartPose.m_171419_(0.0F, -4.0F, 28.6F));
    }

    /**
     * The main box reaches 5.0 tall here and the lower box widens to 6.0. That height holds
     * through spine_24.
     */
    private static PartDefinition boneSpine08(PartDefinition parent) {
        return parent.m_171599_("spine_08",
                CubeListBuilder.m_171558_()
                .m_171514_(72, 0).m_171496_(-3.64992F, -2.61295F, -3.5F, 7.5F, 5.0F, 7.0F, CubeDeformation.f_171458_, 0.5F, 0.5F)
                .m_171514_(0, 84).m_171496_(-2.72794F, -4.04003F, -3.43F, 5.5F, 2.5F, 7.0F, CubeDeformation.f_171458_, 0.5F, 0.5F)
                .m_171514_(104, 130).m_171496_(-3.11244F, 1.61908F, -3.36F, 6.0F, 2.0F, 6.5F, CubeDeformation.f_171458_, 0.5F, 0.5F),
                PartPose.m_171419_(0.0F, -4.0F, 33.0F));
    }

    private static PartDefinition boneSpine09(PartDefinition parent) {
        return parent.m_171599_("spine_09",
                CubeListBuilder.m_171558_()
                .m_171514_(102, 0).m_171496_(-4.08367F, -2.57187F, -3.5F, 8.0F, 5.0F, 7.0F, CubeDeformation.f_171458_, 0.5F, 0.5F)
                .m_171514_(26, 84).m_171496_(-2.68024F, -4.06653F, -3.43F, 5.5F, 2.5F, 7.0F, CubeDeformation.f_171458_, 0.5F, 0.5F)
                .m_171514_(130, 130).m_171496_(-3.06275F, 1.68135F, -3.36F, 6.0F, 2.0F, 6.5F, CubeDeformation.f_171458_, 0.5F, 0.5F),
                PartPose.m_171419_(0.0F, -4.0F, 37.4F));
    }

    private static PartDefinition boneSpine10(PartDefinition parent) {
        return parent.m_171599_("spine_10",
                CubeListBuilder.m_171558_()
                .m_171514_(134, 0).m_171496_(-4.02421F, -2.53501F, -3.5F, 8.0F, 5.0F, 7.0F, CubeDeformation.f_171458_, 0.5F, 0.5F)
                .m_171514_(52, 84).m_171496_(-2.63743F, -4.09031F, -3.43F, 5.5F, 2.5F, 7.0F, CubeDeformation.f_171458_, 0.5F, 0.5F)
                .m_171514_(156, 130).m_171496_(-3.01816F, 1.73724F, -3.36F, 6.0F, 2.0F, 6.5F, CubeDeformation.f_171458_, 0.5F, 0.5F),
                PartPose.m_171419_(0.0F, -4.0F, 41.8F));
    }

    private static PartDefinition boneSpine11(PartDefinition parent) {
        return parent.m_171599_("spine_11",
                CubeListBuilder.m_171558_()
                .m_171514_(166, 0).m_171496_(-3.97202F, -2.50265F, -3.5F, 8.0F, 5.0F, 7.0F, CubeDeformation.f_171458_, 0.5F, 0.5F)
                .m_171514_(78, 84).m_171496_(-3.09986F, -4.11119F, -3.43F, 6.0F, 2.5F, 7.0F, CubeDeformation.f_171458_, 0.5F, 0.5F)
                .m_171514_(182, 130).m_171496_(-2.97902F, 1.7863F, -3.36F, 6.0F, 2.0F, 6.5F, CubeDeformation.f_171458_, 0.5F, 0.5F),
                PartPose.m_171419_(0.0F, -4.0F, 46.2F));
    }

    private static PartDefinition boneSpine12(PartDefinition parent) {
        return parent.m_171599_("spine_12",
                CubeListBuilder.m_171558_()
                .m_171514_(198, 0).m_171496_(-3.92753F, -2.47507F, -3.5F, 8.0F, 5.0F, 7.0F, CubeDeformation.f_171458_, 0.5F, 0.5F)
                .m_171514_(106, 84).m_171496_(-3.06782F, -4.12899F, -3.43F, 6.0F, 2.5F, 7.0F, CubeDeformation.f_171458_, 0.5F, 0.5F)
                .m_171514_(208, 130).m_171496_(-2.94565F, 1.82812F, -3.36F, 6.0F, 2.0F, 6.5F, CubeDeformation.f_171458_, 0.5F, 0.5F),
                PartPose.m_171419_(0.0F, -4.0F, 50.6F));
    }

    private static PartDefinition boneSpine13(PartDefinition parent) {
        return parent.m_171599_("spine_13",
                CubeListBuilder.m_171558_()
                .m_171514_(0, 16).m_171496_(-3.89114F, -2.4525F, -3.5F, 8.0F, 5.0F, 7.0F, CubeDeformation.f_171458_, 0.5F, 0.5F)
                .m_171514_(134, 84).m_171496_(-3.04162F, -4.14355F, -3.43F, 6.0F, 2.5F, 7.0F, CubeDeformation.f_171458_, 0.5F, 0.5F)
                .m_171514_(0, 140).m_171496_(-2.91835F, 1.86233F, -3.36F, 6.0F, 2.0F, 6.5F, CubeDeformation.f_171458_, 0.5F, 0.5F),
                PartPose.m_171419_(0.0F, -4.0F, 55.0F));
    }

    /**
     * First of six segments, 14 to 19, whose main box is 8.5 wide, the widest anywhere in the
     * body. Their first x values range from −4.36322 to −4.3334, all within 0.12 of −4.25, half of
     * that width.
     */
    private static PartDefinition boneSpine14(PartDefinition parent) {
        return parent.m_171599_("spine_14",
                CubeListBuilder.m_171558_()
                .m_171514_(32, 16).m_171496_(-4.36322F, -2.43519F, -3.5F, 8.5F, 5.0F, 7.0F, CubeDeformation.f_171458_, 0.5F, 0.5F)
                .m_171514_(162, 84).m_171496_(-3.02152F, -4.15471F, -3.43F, 6.0F, 2.5F, 7.0F, CubeDeformation.f_171458_, 0.5F, 0.5F)
                .m_171514_(26, 140).m_171496_(-2.89741F, 1.88858F, -3.36F, 6.0F, 2.0F, 6.5F, CubeDeformation.f_171458_, 0.5F, 0.5F),
                PartPose.m_171419_(0.0F, -4.0F, 59.4F));
    }

    private static PartDefinition boneSpine15(PartDefinition parent) {
        return parent.m_171599_("spine_15",
                CubeListBuilder.m_171558_()
                .m_171514_(64, 16).m_171496_(-4.3441F, -2.42334F, -3.5F, 8.5F, 5.0F, 7.0F, CubeDeformation.f_171458_, 0.5F, 0.5F)
                .m_171514_(190, 84).m_171496_(-3.00775F, -4.16236F, -3.43F, 6.0F, 2.5F, 7.0F, CubeDeformation.f_171458_, 0.5F, 0.5F)
                .m_171514_(52, 140).m_171496_(-2.88307F, 1.90655F, -3.36F, 6.0F, 2.0F, 6.5F, CubeDeformation.f_171458_, 0.5F, 0.5F),
                PartPose.m_171419_(0.0F, -4.0F, 63.8F));
    }

    private static PartDefinition boneSpine16(PartDefinition parent) {
        return parent.m_171599_("spine_16",
                CubeListBuilder.m_171558_()
                .m_171514_(96, 16).m_171496_(-4.33407F, -2.41713F, -3.5F, 8.5F, 5.0F, 7.0F, CubeDeformation.f_171458_, 0.5F, 0.5F)
                .m_171514_(218, 84).m_171496_(-3.00053F, -4.16637F, -3.43F, 6.0F, 2.5F, 7.0F, CubeDeformation.f_171458_, 0.5F, 0.5F)
                .m_171514_(78, 140).m_171496_(-2.87556F, 1.91597F, -3.36F, 6.0F, 2.0F, 6.5F, CubeDeformation.f_171458_, 0.5F, 0.5F),
                PartPose.m_171419_(0.0F, -4.0F, 68.2F));
    }

    /**
     * Main and upper boxes here start at −4.3334 and −3.00004, within 0.001 of minus half their
     * widths, 8.5 and 6.0.
     */
    private static PartDefinition boneSpine17(PartDefinition parent) {
        return parent.m_171599_("spine_17",
                CubeListBuilder.m_171558_()
                .m_171514_(128, 16).m_171496_(-4.3334F, -2.41671F, -3.5F, 8.5F, 5.0F, 7.0F, CubeDeformation.f_171458_, 0.5F, 0.5F)
                .m_171514_(0, 96).m_171496_(-3.00004F, -4.16664F, -3.43F, 6.0F, 2.5F, 7.0F, CubeDeformation.f_171458_, 0.5F, 0.5F)
                .m_171514_(104, 140).m_171496_(-2.87505F, 1.91661F, -3.36F, 6.0F, 2.0F, 6.5F, CubeDeformation.f_171458_, 0.5F, 0.5F),
                PartPose.m_171419_(0.0F, -4.0F, 72.6F));
    }

    private static PartDefinition boneSpine18(PartDefinition parent) {
        return parent.m_171599_("spine_18",
                CubeListBuilder.m_171558_()
                .m_171514_(160, 16).m_171496_(-4.34227F, -2.42221F, -3.5F, 8.5F, 5.0F, 7.0F, CubeDeformation.f_171458_, 0.5F, 0.5F)
                .m_171514_(28, 96).m_171496_(-3.00644F, -4.16309F, -3.43F, 6.0F, 2.5F, 7.0F, CubeDeformation.f_171458_, 0.5F, 0.5F)
                .m_171514_(130, 140).m_171496_(-2.8817F, 1.90826F, -3.36F, 6.0F, 2.0F, 6.5F, CubeDeformation.f_171458_, 0.5F, 0.5F),
                PartPose.m_171419_(0.0F, -4.0F, 77.0F));
    }

    private static PartDefinition boneSpine19(PartDefinition parent) {
        return parent.m_171599_("spine_19",
                CubeListBuilder.m_171558_()
                .m_171514_(192, 16).m_171496_(-4.36086F, -2.43374F, -3.5F, 8.5F, 5.0F, 7.0F, CubeDeformation.f_171458_, 0.5F, 0.5F)
                .m_171514_(56, 96).m_171496_(-3.01982F, -4.15565F, -3.43F, 6.0F, 2.5F, 7.0F, CubeDeformation.f_171458_, 0.5F, 0.5F)
                .m_171514_(156, 140).m_171496_(-2.89565F, 1.89079F, -3.36F, 6.0F, 2.0F, 6.5F, CubeDeformation.f_171458_, 0.5F, 0.5F),
                PartPose.m_171419_(0.0F, -4.0F, 81.4F));
    }

    /**
     * The main box drops back to 8.0 wide here, while the upper and lower boxes stay 6.0 wide.
     */
    private static PartDefinition boneSpine20(PartDefinition parent) {
        return parent.m_171599_("spine_20",
                CubeListBuilder.m_171558_()
                .m_171514_(224, 16).m_171496_(-3.88929F, -2.45136F, -3.5F, 8.0F, 5.0F, 7.0F, CubeDeformation.f_171458_, 0.5F, 0.5F)
                .m_171514_(84, 96).m_171496_(-3.04029F, -4.14428F, -3.43F, 6.0F, 2.5F, 7.0F, CubeDeformation.f_171458_, 0.5F, 0.5F)
                .m_171514_(182, 140).m_171496_(-2.91697F, 1.86407F, -3.36F, 6.0F, 2.0F, 6.5F, CubeDeformation.f_171458_, 0.5F, 0.5F),
                PartPose.m_171419_(0.0F, -4.0F, 85.8F));
    }

    private static PartDefinition boneSpine21(PartDefinition parent) {
        return parent.m_171599_("spine_21",
                CubeListBuilder.m_171558_()
                .m_171514_(0, 30).m_171496_(-3.92762F, -2.47512F, -3.5F, 8.0F, 5.0F, 7.0F, CubeDeformation.f_171458_, 0.5F, 0.5F)
                .m_171514_(112, 96).m_171496_(-3.06789F, -4.12895F, -3.43F, 6.0F, 2.5F, 7.0F, CubeDeformation.f_171458_, 0.5F, 0.5F)
                .m_171514_(208, 140).m_171496_(-2.94572F, 1.82804F, -3.36F, 6.0F, 2.0F, 6.5F, CubeDeformation.f_171458_, 0.5F, 0.5F),
                PartPose.m_171419_(0.0F, -4.0F, 90.2F));
    }

    private static PartDefinition boneSpine22(PartDefinition parent) {
        return parent.m_171599_("spine_22",
                CubeListBuilder.m_171558_()
                .m_171514_(32, 30).m_171496_(-3.97587F, -2.50504F, -3.5F, 8.0F, 5.0F, 7.0F, CubeDeformation.f_171458_, 0.5F, 0.5F)
                .m_171514_(140, 96).m_171496_(-3.10263F, -4.10965F, -3.43F, 6.0F, 2.5F, 7.0F, CubeDeformation.f_171458_, 0.5F, 0.5F)
                .m_171514_(0, 150).m_171496_(-2.98191F, 1.78268F, -3.36F, 6.0F, 2.0F, 6.5F, CubeDeformation.f_171458_, 0.5F, 0.5F),
                PartPose.m_171419_(0.0F, -4.0F, 94.6F));
    }

    /**
     * The upper box narrows from 6.0 to 5.5 wide from this segment on.
     */
    private static PartDefinition boneSpine23(PartDefinition parent) {
        return parent.m_171599_("spine_23",
                CubeListBuilder.m_171558_()
                .m_171514_(64, 30).m_171496_(-4.03403F, -2.5411F, -3.5F, 8.0F, 5.0F, 7.0F, CubeDeformation.f_171458_, 0.5F, 0.5F)
                .m_171514_(168, 96).m_171496_(-2.6445F, -4.08639F, -3.43F, 5.5F, 2.5F, 7.0F, CubeDeformation.f_171458_, 0.5F, 0.5F)
                .m_171514_(26, 150).m_171496_(-3.02552F, 1.72801F, -3.36F, 6.0F, 2.0F, 6.5F, CubeDeformation.f_171458_, 0.5F, 0.5F),
                PartPose.m_171419_(0.0F, -4.0F, 99.0F));
    }

    private static PartDefinition boneSpine24(PartDefinition parent) {
        return parent.m_171599_("spine_24",
                CubeListBuilder.m_171558_()
                .m_171514_(96, 30).m_171496_(-4.102F, -2.58324F, -3.5F, 8.0F, 5.0F, 7.0F, CubeDeformation.f_171458_, 0.5F, 0.5F)
                .m_171514_(194, 96).m_171496_(-2.69344F, -4.0592F, -3.43F, 5.5F, 2.5F, 7.0F, CubeDeformation.f_171458_, 0.5F, 0.5F)
                .m_171514_(52, 150).m_171496_(-3.0765F, 1.66412F, -3.36F, 6.0F, 2.0F, 6.5F, CubeDeformation.f_171458_, 0.5F, 0.5F),
                PartPose.m_171419_(0.0F, -4.0F, 103.4F));
    }

    /**
     * The main box narrows to 7.5 × 4.5, the same height spines 03 to 07 use, as the body starts
     * tapering toward the tail.
     */
    private static PartDefinition boneSpine25(PartDefinition parent) {
        return parent.m_171599_("spine_25",
                CubeListBuilder.m_171558_()
                .m_171514_(60, 44).m_171496_(-3.67967F, -2.1314F, -3.5F, 7.5F, 4.5F, 7.0F, CubeDeformation.f_171458_, 0.5F, 0.5F)
                .m_171514_(220, 96).m_171496_(-2.74937F, -4.02813F, -3.43F, 5.5F, 2.5F, 7.0F, CubeDeformation.f_171458_, 0.5F, 0.5F)
                .m_171514_(78, 150).m_171496_(-2.63476F, 1.59111F, -3.36F, 5.5F, 2.0F, 6.5F, CubeDeformation.f_171458_, 0.5F, 0.5F),
                PartPose.m_171419_(0.0F, -4.0F, 107.8F));
    }

    private static PartDefinition boneSpine26(PartDefinition parent) {
        return parent.m_171599_("spine_26",
                CubeListBuilder.m_171558_()
                .m_171514_(90, 44).m_171496_(-3.76687F, -2.18546F, -3.5F, 7.5F, 4.5F, 7.0F, CubeDeformation.f_171458_, 0.5F, 0.5F)
                .m_171514_(0, 120).m_171496_(-2.81215F, -3.49325F, -3.43F, 5.5F, 2.0F, 7.0F, CubeDeformation.f_171458_, 0.5F, 0.5F)
                .m_171514_(104, 150).m_171496_(-2.70015F, 1.50914F, -3.36F, 5.5F, 2.0F, 6.5F, CubeDeformation.f_171458_, 0.5F, 0.5F),
                PartPose.m_171419_(0.0F, -4.0F, 112.2F));
    }

    private static PartDefinition boneSpine27(PartDefinition parent) {
        return parent.m_171599_("spine_27",
                CubeListBuilder.m_171558_()
                .m_171514_(120, 44).m_171496_(-3.86336F, -2.24529F, -3.5F, 7.5F, 4.5F, 7.0F, CubeDeformation.f_171458_, 0.5F, 0.5F)
                .m_171514_(26, 120).m_171496_(-2.38162F, -3.45465F, -3.43F, 5.0F, 2.0F, 7.0F, CubeDeformation.f_171458_, 0.5F, 0.5F)
                .m_171514_(130, 150).m_171496_(-2.77252F, 1.41844F, -3.36F, 5.5F, 2.0F, 6.5F, CubeDeformation.f_171458_, 0.5F, 0.5F),
                PartPose.m_171419_(0.0F, -4.0F, 116.6F));
    }

    private static PartDefinition boneSpine28(PartDefinition parent) {
        return parent.m_171599_("spine_28",
                CubeListBuilder.m_171558_()
                .m_171514_(150, 44).m_171496_(-3.46889F, -2.31071F, -3.5F, 7.0F, 4.5F, 7.0F, CubeDeformation.f_171458_, 0.5F, 0.5F)
                .m_171514_(52, 120).m_171496_(-2.4576F, -3.41244F, -3.43F, 5.0F, 2.0F, 7.0F, CubeDeformation.f_171458_, 0.5F, 0.5F)
                .m_171514_(156, 150).m_171496_(-2.85167F, 1.31924F, -3.36F, 5.5F, 2.0F, 6.5F, CubeDeformation.f_171458_, 0.5F, 0.5F),
                PartPose.m_171419_(0.0F, -4.0F, 121.0F));
    }

    /**
     * The main box returns to 4.0 tall and the lower box to 5.0 × 1.5, the heights spine_01 and
     * spine_02 use, although the main box is 7.0 wide rather than 6.5.
     */
    private static PartDefinition boneSpine29(PartDefinition parent) {
        return parent.m_171599_("spine_29",
                CubeListBuilder.m_171558_()
                .m_171514_(82, 58).m_171496_(-3.58313F, -1.88154F, -3.5F, 7.0F, 4.0F, 7.0F, CubeDeformation.f_171458_, 0.5F, 0.5F)
                .m_171514_(78, 120).m_171496_(-2.53985F, -3.36675F, -3.43F, 5.0F, 2.0F, 7.0F, CubeDeformation.f_171458_, 0.5F, 0.5F)
                .m_171514_(186, 160).m_171496_(-2.43735F, 1.71186F, -3.36F, 5.0F, 1.5F, 6.5F, CubeDeformation.f_171458_, 0.5F, 0.5F),
                PartPose.m_171419_(0.0F, -4.0F, 125.4F));
    }

    private static PartDefinition boneSpine30(PartDefinition parent) {
        return parent.m_171599_("spine_30",
                CubeListBuilder.m_171558_()
                .m_171514_(112, 58).m_171496_(-3.20486F, -1.95702F, -3.5F, 6.5F, 4.0F, 7.0F, CubeDeformation.f_171458_, 0.5F, 0.5F)
                .m_171514_(104, 120).m_171496_(-2.1275F, -3.31805F, -3.43F, 4.5F, 2.0F, 7.0F, CubeDeformation.f_171458_, 0.5F, 0.5F)
                .m_171514_(210, 160).m_171496_(-2.52865F, 1.59743F, -3.36F, 5.0F, 1.5F, 6.5F, CubeDeformation.f_171458_, 0.5F, 0.5F),
                PartPose.m_171419_(0.0F, -4.0F, 129.8F));
    }

    private static PartDefinition boneSpine31(PartDefinition parent) {
        return parent.m_171599_("spine_31",
                CubeListBuilder.m_171558_()
                .m_171514_(140, 58).m_171496_(-3.33139F, -2.03546F, -3.5F, 6.5F, 4.0F, 7.0F, CubeDeformation.f_171458_, 0.5F, 0.5F)
                .m_171514_(128, 120).m_171496_(-2.2186F, -3.26744F, -3.43F, 4.5F, 2.0F, 7.0F, CubeDeformation.f_171458_, 0.5F, 0.5F)
                .m_171514_(0, 170).m_171496_(-2.62354F, 1.47849F, -3.36F, 5.0F, 1.5F, 6.5F, CubeDeformation.f_171458_, 0.5F, 0.5F),
                PartPose.m_171419_(0.0F, -4.0F, 134.2F));
    }

    private static PartDefinition boneSpine32(PartDefinition parent) {
        return parent.m_171599_("spine_32",
                CubeListBuilder.m_171558_()
                .m_171514_(168, 58).m_171496_(-2.96257F, -2.11679F, -3.5F, 6.0F, 4.0F, 7.0F, CubeDeformation.f_171458_, 0.5F, 0.5F)
                .m_171514_(152, 120).m_171496_(-2.31305F, -3.21497F, -3.43F, 4.5F, 2.0F, 7.0F, CubeDeformation.f_171458_, 0.5F, 0.5F)
                .m_171514_(24, 170).m_171496_(-2.22193F, 1.35519F, -3.36F, 4.5F, 1.5F, 6.5F, CubeDeformation.f_171458_, 0.5F, 0.5F),
                PartPose.m_171419_(0.0F, -4.0F, 138.6F));
    }

    /**
     * The main box drops to 3.5 tall and the upper box to 1.5, continuing the taper.
     */
    private static PartDefinition boneSpine33(PartDefinition parent) {
        return parent.m_171599_("spine_33",
                CubeListBuilder.m_171558_()
                .m_171514_(222, 58).m_171496_(-3.09841F, -1.70101F, -3.5F, 6.0F, 3.5F, 7.0F, CubeDeformation.f_171458_, 0.5F, 0.5F)
                .m_171514_(182, 150).m_171496_(-1.91085F, -2.66064F, -3.43F, 4.0F, 1.5F, 7.0F, CubeDeformation.f_171458_, 0.5F, 0.5F)
                .m_171514_(48, 170).m_171496_(-2.3238F, 1.2275F, -3.36F, 4.5F, 1.5F, 6.5F, CubeDeformation.f_171458_, 0.5F, 0.5F),
                PartPose.m_171419_(0.0F, -4.0F, 143.0F));
    }

    private static PartDefinition boneSpine34(PartDefinition parent) {
        return parent.m_171599_("spine_34",
                CubeListBuilder.m_171558_()
                .m_171514_(0, 72).m_171496_(-2.73892F, -1.78813F, -3.5F, 5.5F, 3.5F, 7.0F, CubeDeformation.f_171458_, 0.5F, 0.5F)
                .m_171514_(206, 150).m_171496_(-2.01202F, -2.60443F, -3.43F, 4.0F, 1.5F, 7.0F, CubeDeformation.f_171458_, 0.5F, 0.5F)
                .m_171514_(72, 170).m_171496_(-1.92919F, 1.09541F, -3.36F, 4.0F, 1.5F, 6.5F, CubeDeformation.f_171458_, 0.5F, 0.5F),
                PartPose.m_171419_(0.0F, -4.0F, 147.4F));
    }

    private static PartDefinition boneSpine35(PartDefinition parent) {
        return parent.m_171599_("spine_35",
                CubeListBuilder.m_171558_()
                .m_171514_(50, 72).m_171496_(-2.38413F, -1.37816F, -3.5F, 5.0F, 3.0F, 7.0F, CubeDeformation.f_171458_, 0.5F, 0.5F)
                .m_171514_(230, 150).m_171496_(-2.11657F, -2.54635F, -3.43F, 4.0F, 1.5F, 7.0F, CubeDeformation.f_171458_, 0.5F, 0.5F)
                .m_171514_(94, 170).m_171496_(-2.03809F, 0.95892F, -3.36F, 4.0F, 1.5F, 6.5F, CubeDeformation.f_171458_, 0.5F, 0.5F),
                PartPose.m_171419_(0.0F, -4.0F, 151.8F));
    }

    /**
     * The lower box thins to 1.0 tall from this segment on.
     */
    private static PartDefinition boneSpine36(PartDefinition parent) {
        return parent.m_171599_("spine_36",
                CubeListBuilder.m_171558_()
                .m_171514_(76, 72).m_171496_(-2.53404F, -1.4711F, -3.5F, 5.0F, 3.0F, 7.0F, CubeDeformation.f_171458_, 0.5F, 0.5F)
                .m_171514_(0, 160).m_171496_(-1.72451F, -2.48639F, -3.43F, 3.5F, 1.5F, 7.0F, CubeDeformation.f_171458_, 0.5F, 0.5F)
                .m_171514_(176, 170).m_171496_(-1.65053F, 1.31801F, -3.36F, 3.5F, 1.0F, 6.5F, CubeDeformation.f_171458_, 0.5F, 0.5F),
                PartPose.m_171419_(0.0F, -4.0F, 156.2F));
    }

    private static PartDefinition boneSpine37(PartDefinition parent) {
        return parent.m_171599_("spine_37",
                CubeListBuilder.m_171558_()
                .m_171514_(102, 72).m_171496_(-2.18866F, -1.56697F, -3.5F, 4.5F, 3.0F, 7.0F, CubeDeformation.f_171458_, 0.5F, 0.5F)
                .m_171514_(22, 160).m_171496_(-1.83584F, -2.42453F, -3.43F, 3.5F, 1.5F, 7.0F, CubeDeformation.f_171458_, 0.5F, 0.5F)
                .m_171514_(198, 170).m_171496_(-1.7665F, 1.17266F, -3.36F, 3.5F, 1.0F, 6.5F, CubeDeformation.f_171458_, 0.5F, 0.5F),
                PartPose.m_171419_(0.0F, -4.0F, 160.6F));
    }

    private static PartDefinition boneSpine38(PartDefinition parent) {
        return parent.m_171599_("spine_38",
                CubeListBuilder.m_171558_()
                .m_171514_(0, 108).m_171496_(-2.34802F, -1.16577F, -3.5F, 4.5F, 2.5F, 7.0F, CubeDeformation.f_171458_, 0.5F, 0.5F)
                .m_171514_(44, 160).m_171496_(-1.45058F, -2.36079F, -3.43F, 3.0F, 1.5F, 7.0F, CubeDeformation.f_171458_, 0.5F, 0.5F)
                .m_171514_(220, 170).m_171496_(-1.38602F, 1.02286F, -3.36F, 3.0F, 1.0F, 6.5F, CubeDeformation.f_171458_, 0.5F, 0.5F),
                PartPose.m_171419_(0.0F, -4.0F, 165.0F));
    }

    /**
     * The upper box also thins to 1.0 tall here, so both side boxes are now 1.0 high.
     */
    private static PartDefinition boneSpine39(PartDefinition parent) {
        return parent.m_171599_("spine_39",
                CubeListBuilder.m_171558_()
                .m_171514_(24, 108).m_171496_(-2.01213F, -1.26752F, -3.5F, 4.0F, 2.5F, 7.0F, CubeDeformation.f_171458_, 0.5F, 0.5F)
                .m_171514_(116, 170).m_171496_(-1.56873F, -1.79515F, -3.43F, 3.0F, 1.0F, 7.0F, CubeDeformation.f_171458_, 0.5F, 0.5F)
                .m_171514_(0, 180).m_171496_(-1.5091F, 0.8686F, -3.36F, 3.0F, 1.0F, 6.5F, CubeDeformation.f_171458_, 0.5F, 0.5F),
                PartPose.m_171419_(0.0F, -4.0F, 169.4F));
    }

    /**
     * Last three-box segment. Its main box is 3.5 × 2.5, and its lower box's first y of 0.70987 is
     * the smallest of any lower box.
     */
    private static PartDefinition boneSpine40(PartDefinition parent) {
        return parent.m_171599_("spine_40",
                CubeListBuilder.m_171558_()
                .m_171514_(48, 108).m_171496_(-1.68099F, -1.37221F, -3.5F, 3.5F, 2.5F, 7.0F, CubeDeformation.f_171458_, 0.5F, 0.5F)
                .m_171514_(138, 170).m_171496_(-1.19031F, -1.7276F, -3.43F, 2.5F, 1.0F, 7.0F, CubeDeformation.f_171458_, 0.5F, 0.5F)
                .m_171514_(20, 180).m_171496_(-1.13574F, 0.70987F, -3.36F, 2.5F, 1.0F, 6.5F, CubeDeformation.f_171458_, 0.5F, 0.5F),
                PartPose.m_171419_(0.0F, -4.0F, 173.8F));
    }

    /**
     * Segments 41 to 47 switch to two boxes each, and their trailing float pair is 0.25 rather
     * than 0.5. The z ranges start at −2.475 and −0.275 and each runs 2.75, so the first ends at
     * 0.275 and overlaps the second by 0.55. Together they cover −2.475 to 2.475 against the same
     * 4.4 spacing. Unlike earlier segments, every box from here to the tail is centred: x and y
     * start at minus half of width and height, such as −1.75 with 3.5 and −1.5 with 3.0.
     */
    private static PartDefinition boneSpine41(PartDefinition parent) {
        return parent.m_171599_("spine_41",
                CubeListBuilder.m_171558_()
                .m_171514_(90, 22).m_171496_(-1.75F, -1.5F, -2.475F, 3.5F, 3.0F, 2.75F, CubeDeformation.f_171458_, 0.25F, 0.25F)
                .m_171514_(98, 29).m_171496_(-1.625F, -1.375F, -0.275F, 3.25F, 2.75F, 2.75F, CubeDeformation.f_171458_, 0.25F, 0.25F),
                PartPose.m_171419_(0.0F, -4.0F, 178.2F));
    }

    /**
     * Centred like the segment before it: −1.5 with 3.0 and −1.25 with 2.5 for the first box,
     * −1.375 with 2.75 and −1.125 with 2.25 for the second.
     */
    private static PartDefinition boneSpine42(PartDefinition parent) {
        return parent.m_171599_("spine_42",
                CubeListBuilder.m_171558_()
                .m_171514_(13, 36).m_171496_(-1.5F, -1.25F, -2.475F, 3.0F, 2.5F, 2.75F, CubeDeformation.f_171458_, 0.25F, 0.25F)
                .m_171514_(63, 36).m_171496_(-1.375F, -1.125F, -0.275F, 2.75F, 2.25F, 2.75F, CubeDeformation.f_171458_, 0.25F, 0.25F),
                PartPose.m_171419_(0.0F, -4.0F, 182.6F));
    }

    private static PartDefinition boneSpine43(PartDefinition parent) {
        return parent.m_171599_("spine_43",
                CubeListBuilder.m_171558_()
                .m_171514_(75, 36).m_171496_(-1.375F, -1.125F, -2.475F, 2.75F, 2.25F, 2.75F, CubeDeformation.f_171458_, 0.25F, 0.25F)
                .m_171514_(87, 36).m_171496_(-1.25F, -1.125F, -0.275F, 2.5F, 2.25F, 2.75F, CubeDeformation.f_171458_, 0.25F, 0.25F),
                PartPose.m_171419_(0.0F, -4.0F, 187.0F));
    }

    private static PartDefinition boneSpine44(PartDefinition parent) {
        return parent.m_171599_("spine_44",
                CubeListBuilder.m_171558_()
                .m_171514_(35, 54).m_171496_(-1.125F, -1.0F, -2.475F, 2.25F, 2.0F, 2.75F, CubeDeformation.f_171458_, 0.25F, 0.25F)
                .m_171514_(88, 60).m_171496_(-1.0F, -0.875F, -0.275F, 2.0F, 1.75F, 2.75F, CubeDeformation.f_171458_, 0.25F, 0.25F),
                PartPose.m_171419_(0.0F, -4.0F, 191.4F));
    }

    private static PartDefinition boneSpine45(PartDefinition parent) {
        return parent.m_171599_("spine_45",
                CubeListBuilder.m_171558_()
                .m_171514_(98, 60).m_171496_(-1.0F, -0.875F, -2.475F, 2.0F, 1.75F, 2.75F, CubeDeformation.f_171458_, 0.25F, 0.25F)
                .m_171514_(33, 80).m_171496_(-0.875F, -0.75F, -0.275F, 1.75F, 1.5F, 2.75F, CubeDeformation.f_171458_, 0.25F, 0.25F),
                PartPose.m_171419_(0.0F, -4.0F, 195.8F));
    }

    private static PartDefinition boneSpine46(PartDefinition parent) {
        return parent.m_171599_("spine_46",
                CubeListBuilder.m_171558_()
                .m_171514_(79, 85).m_171496_(-0.75F, -0.625F, -2.475F, 1.5F, 1.25F, 2.75F, CubeDeformation.f_171458_, 0.25F, 0.25F)
                .m_171514_(20, 90).m_171496_(-0.625F, -0.5F, -0.275F, 1.25F, 1.0F, 2.75F, CubeDeformation.f_171458_, 0.25F, 0.25F),
                PartPose.m_171419_(0.0F, -4.0F, 200.2F));
    }

    /**
     * Both boxes share the same 1.0 × 0.75 cross-section, so this segment no longer narrows from
     * front to back.
     */
    private static PartDefinition boneSpine47(PartDefinition parent) {
        return parent.m_171599_("spine_47",
                CubeListBuilder.m_171558_()
                .m_171514_(43, 90).m_171496_(-0.5F, -0.375F, -2.475F, 1.0F, 0.75F, 2.75F, CubeDeformation.f_171458_, 0.25F, 0.25F)
                .m_171514_(51, 90).m_171496_(-0.5F, -0.375F, -0.275F, 1.0F, 0.75F, 2.75F, CubeDeformation.f_171458_, 0.25F, 0.25F),
                PartPose.m_171419_(0.0F, -4.0F, 204.6F));
    }

    /**
     * Tail tip with four centred boxes whose widths step down 1.0, 0.75, 0.5, 0.25. The first
     * three start at z −2.4, −1.3 and −0.2 and each runs 1.5, so each overlaps the next by 0.4.
     * The last runs from 1.275 to 2.025, just short of socket_tail's 2.2 offset.
     */
    private static PartDefinition boneSpine48(PartDefinition parent) {
        return parent.m_171599_("spine_48",
                CubeListBuilder.m_171558_()
                .m_171514_(81, 90).m_171496_(-0.5F, -0.375F, -2.4F, 1.0F, 0.75F, 1.5F, CubeDeformation.f_171458_, 0.25F, 0.25F)
                .m_171514_(87, 90).m_171496_(-0.375F, -0.375F, -1.3F, 0.75F, 0.75F, 1.5F, CubeDeformation.f_171458_, 0.25F, 0.25F)
                .m_171514_(112, 90).m_171496_(-0.25F, -0.25F, -0.2F, 0.5F, 0.5F, 1.5F, CubeDeformation.f_171458_, 0.25F, 0.25F)
                .m_171514_(47, 95).m_171496_(-0.125F, -0.125F, 1.275F, 0.25F, 0.25F, 0.75F, CubeDeformation.f_171458_, 0.25F, 0.25F),
                PartPose.m_171419_(0.0F, -4.0F, 209.0F));
    }

    /**
     * Builds the head from twelve boxes, then adds four rotated side pieces as its own children
     * before returning it. Its offset from root, (0, −5.0, −3.0), places it on the −z side of
     * spine_01, whose offset is z 2.2. Its boxes extend as far as z −15.0 in head space.
     */
    private static PartDefinition boneHead(PartDefinition parent) {
        var part = parent.m_171599_("head",
                CubeListBuilder.m_171558_()
                .m_171514_(36, 0).m_171496_(-4.1F, -2.9F, -7.0F, 8.0F, 4.0F, 9.0F, CubeDeformation.f_171458_, 0.5F, 0.5F)
                .m_171514_(86, 160).m_171496_(-2.9F, -3.75F, -6.2F, 6.0F, 1.5F, 7.0F, CubeDeformation.f_171458_, 0.5F, 0.5F)
                .m_171514_(196, 72).m_171496_(-3.1F, -2.15F, -12.5F, 6.0F, 3.0F, 7.0F, CubeDeformation.f_171458_, 0.5F, 0.5F)
                .m_171514_(146, 180).m_171496_(-2.15F, -1.85F, -15.0F, 4.5F, 2.95F, 3.0F, CubeDeformation.f_171458_, 0.5F, 0.5F)
                .m_171514_(216, 120).m_171496_(-2.8F, 0.15F, -13.4F, 5.5F, 1.0F, 8.0F, CubeDeformation.f_171458_, 0.5F, 0.5F)
                .m_171514_(206, 44).m_171496_(-2.85F, 1.0F, -13.5F, 5.5F, 0.5F, 11.0F, CubeDeformation.f_171458_, 0.5F, 0.5F)
                .m_171514_(100, 190).m_171496_(1.73F, -1.0F, -13.8F, 0.5F, 0.5F, 1.0F, CubeDeformation.f_171458_, 0.5F, 0.5F)
                .m_171514_(62, 190).m_171496_(1.75F, 1.0F, -11.1F, 0.5F, 1.5F, 1.0F, CubeDeformation.f_171458_, 0.5F, 0.5F)
                .m_171514_(104, 190).m_171496_(-2.47F, -1.0F, -13.8F, 0.5F, 0.5F, 1.0F, CubeDeformation.f_171458_, 0.5F, 0.5F)
                .m_171514_(66, 190).m_171496_(-2.15F, 1.0F, -11.1F, 0.5F, 1.5F, 1.0F, CubeDeformation.f_171458_, 0.5F, 0.5F)
                .m_171514_(64, 15).m_171496_(3.675F, -2.15F, -6.8F, 0.25F, 1.5F, 4.5F, CubeDeformation.f_171458_, 0.25F, 0.25F)
                .m_171514_(74, 15).m_171496_(-4.125F, -2.15F, -6.8F, 0.25F, 1.5F, 4.5F, CubeDeformation.f_171458_, 0.25F, 0.25F),
                PartPose.m_171419_(0.0F, -5.0F, -3.0F));
        // The four head_rot pieces use the six-value pose, an offset plus three more values, and
        // are not returned, so nothing else attaches to them. head_rot6 and head_rot10 are a
        // mirror pair: x offsets 3.3 and −3.3, fifth pose value 0.15708 and −0.15708.
        part.m_171599_("head_rot6",
                CubeListBuilder.m_171558_()
                .m_171514_(58, 180).m_171496_(-0.9F, -2.0F, -2.4F, 1.5F, 2.5F, 5.0F, CubeDeformation.f_171458_, 0.5F, 0.5F),
                PartPose.m_171423_(3.3F, 0.0F, -2.0F, 0.0F, 0.15708F, 0.0F));
        // Paired with head_rot11: x offsets 3.5 and −3.5, and both nonzero trailing values
        // negated, 0.069813 and −0.10472 against −0.069813 and 0.10472.
        part.m_171599_("head_rot7",
                CubeListBuilder.m_171558_()
                .m_171514_(184, 180).m_171496_(-0.53F, -0.5F, -1.9F, 1.0F, 0.5F, 4.0F, CubeDeformation.f_171458_, 0.5F, 0.5F),
                PartPose.m_171423_(3.5F, -2.4F, -5.0F, 0.0F, 0.069813F, -0.10472F));
        // Mirror of head_rot6 in pose, but its box starts at x −0.7 where head_rot6's starts at
        // −0.9, with the same 1.5 width.
        part.m_171599_("head_rot10",
                CubeListBuilder.m_171558_()
                .m_171514_(72, 180).m_171496_(-0.7F, -2.0F, -2.4F, 1.5F, 2.5F, 5.0F, CubeDeformation.f_171458_, 0.5F, 0.5F),
                PartPose.m_171423_(-3.3F, 0.0F, -2.0F, 0.0F, -0.15708F, 0.0F));
        // Mirror of head_rot7 in pose; its box starts at x −0.63 where head_rot7's starts at
        // −0.53.
        part.m_171599_("head_rot11",
                CubeListBuilder.m_171558_()
                .m_171514_(196, 180).m_171496_(-0.63F, -0.5F, -1.9F, 1.0F, 0.5F, 4.0F, CubeDeformation.f_171458_, 0.5F, 0.5F),
                PartPose.m_171423_(-3.5F, -2.4F, -5.0F, 0.0F, -0.069813F, 0.10472F));
        // Returned so createBodyLayer can hang the jaw, lids, tongue and socket_mouth from the
        // head.
        return part;
    }

    /**
     * Offset (0, 1.6, −2.0) from the head. The main box runs 12.5 along z, from −11.6 to 0.9. The
     * second box starts at −13.15 and runs 2.5 to −10.65, so it overlaps the first between −11.6
     * and −10.65.
     */
    private static PartDefinition boneJaw(PartDefinition parent) {
        return parent.m_171599_("jaw",
                CubeListBuilder.m_171558_()
                .m_171514_(0, 0).m_171496_(-2.4F, -0.25F, -11.6F, 5.0F, 1.0F, 12.5F, CubeDeformation.f_171458_, 0.5F, 0.5F)
                .m_171514_(8, 190).m_171496_(-1.95F, -0.3F, -13.15F, 4.0F, 1.0F, 2.5F, CubeDeformation.f_171458_, 0.5F, 0.5F),
                PartPose.m_171419_(0.0F, 1.6F, -2.0F));
    }

    /**
     * Upper lid boxes start at y 0 and extend by their height, while lower lid boxes start at
     * minus their height and end at 0, so each upper/lower pair meets at one y. For index 0, upper
     * −1.65 + 0.5 = −1.15 and lower −0.9 − 0.25 = −1.15.
     */
    private static PartDefinition boneLidLUpper0(PartDefinition parent) {
        return parent.m_171599_("lid_l_upper_0",
                CubeListBuilder.m_171558_()
                .m_171514_(19, 95).m_171496_(-0.21F, 0.0F, -0.5F, 0.25F, 0.5F, 1.0F, CubeDeformation.f_171458_, 0.25F, 0.25F),
                PartPose.m_171419_(3.9F, -1.65F, -6.3F));
    }

    /**
     * Its x start is −0.21, and indices 1 to 3 use −0.209, −0.208 and −0.207, so the four left lid
     * boxes also differ slightly in x.
     */
    private static PartDefinition boneLidLLower0(PartDefinition parent) {
        return parent.m_171599_("lid_l_lower_0",
                CubeListBuilder.m_171558_()
                .m_171514_(35, 95).m_171496_(-0.21F, -0.25F, -0.5F, 0.25F, 0.25F, 1.0F, CubeDeformation.f_171458_, 0.25F, 0.25F),
                PartPose.m_171419_(3.9F, -0.9F, -6.3F));
    }

    /**
     * Index 1 meets at the same y as index 0 but with a taller upper lid: −2.15 + 1.0 = −1.15 and
     * −0.65 − 0.5 = −1.15.
     */
    private static PartDefinition boneLidLUpper1(PartDefinition parent) {
        return parent.m_171599_("lid_l_upper_1",
                CubeListBuilder.m_171558_()
                .m_171514_(104, 90).m_171496_(-0.209F, 0.0F, -0.625F, 0.25F, 1.0F, 1.25F, CubeDeformation.f_171458_, 0.25F, 0.25F),
                PartPose.m_171419_(3.9F, -2.15F, -5.175F));
    }

    /**
     * Along z the four lid slots tile without gaps, each being the z offset plus the box's z
     * range. Index 0 spans −6.8 to −5.8, index 1 −5.8 to −4.55, index 2 −4.55 to −3.3 and index 3
     * −3.3 to −2.3.
     */
    private static PartDefinition boneLidLLower1(PartDefinition parent) {
        return parent.m_171599_("lid_l_lower_1",
                CubeListBuilder.m_171558_()
                .m_171514_(11, 95).m_171496_(-0.209F, -0.5F, -0.625F, 0.25F, 0.5F, 1.25F, CubeDeformation.f_171458_, 0.25F, 0.25F),
                PartPose.m_171419_(3.9F, -0.65F, -5.175F));
    }

    /**
     * Index 2 meets lower than indices 0 and 1: −2.15 + 0.75 = −1.4 and −0.65 − 0.75 = −1.4.
     */
    private static PartDefinition boneLidLUpper2(PartDefinition parent) {
        return parent.m_171599_("lid_l_upper_2",
                CubeListBuilder.m_171558_()
                .m_171514_(117, 90).m_171496_(-0.208F, 0.0F, -0.625F, 0.25F, 0.75F, 1.25F, CubeDeformation.f_171458_, 0.25F, 0.25F),
                PartPose.m_171419_(3.9F, -2.15F, -3.925F));
    }

    private static PartDefinition boneLidLLower2(PartDefinition parent) {
        return parent.m_171599_("lid_l_lower_2",
                CubeListBuilder.m_171558_()
                .m_171514_(121, 90).m_171496_(-0.208F, -0.75F, -0.625F, 0.25F, 0.75F, 1.25F, CubeDeformation.f_171458_, 0.25F, 0.25F),
                PartPose.m_171419_(3.9F, -0.65F, -3.925F));
    }

    /**
     * Index 3 meets at −1.9 + 0.25 = −1.65, matching the lower lid's −1.15 − 0.5 = −1.65.
     */
    private static PartDefinition boneLidLUpper3(PartDefinition parent) {
        return parent.m_171599_("lid_l_upper_3",
                CubeListBuilder.m_171558_()
                .m_171514_(38, 95).m_171496_(-0.207F, 0.0F, -0.5F, 0.25F, 0.25F, 1.0F, CubeDeformation.f_171458_, 0.25F, 0.25F),
                PartPose.m_171419_(3.9F, -1.9F, -2.8F));
    }

    private static PartDefinition boneLidLLower3(PartDefinition parent) {
        return parent.m_171599_("lid_l_lower_3",
                CubeListBuilder.m_171558_()
                .m_171514_(22, 95).m_171496_(-0.207F, -0.5F, -0.5F, 0.25F, 0.5F, 1.0F, CubeDeformation.f_171458_, 0.25F, 0.25F),
                PartPose.m_171419_(3.9F, -1.15F, -2.8F));
    }

    /**
     * Right lids reuse the left lids' y, z and box sizes at x offset −4.1. Their box x starts step
     * from −0.04 to −0.043, the opposite direction to the left set's −0.21 to −0.207.
     */
    private static PartDefinition boneLidRUpper0(PartDefinition parent) {
        return parent.m_171599_("lid_r_upper_0",
                CubeListBuilder.m_171558_()
                .m_171514_(25, 95).m_171496_(-0.04F, 0.0F, -0.5F, 0.25F, 0.5F, 1.0F, CubeDeformation.f_171458_, 0.25F, 0.25F),
                PartPose.m_171419_(-4.1F, -1.65F, -6.3F));
    }

    private static PartDefinition boneLidRLower0(PartDefinition parent) {
        return parent.m_171599_("lid_r_lower_0",
                CubeListBuilder.m_171558_()
                .m_171514_(41, 95).m_171496_(-0.04F, -0.25F, -0.5F, 0.25F, 0.25F, 1.0F, CubeDeformation.f_171458_, 0.25F, 0.25F),
                PartPose.m_171419_(-4.1F, -0.9F, -6.3F));
    }

    /**
     * Same y seam as lid_l_upper_1 and lid_l_lower_1: −2.15 + 1.0 = −1.15 and −0.65 − 0.5 = −1.15.
     */
    private static PartDefinition boneLidRUpper1(PartDefinition parent) {
        return parent.m_171599_("lid_r_upper_1",
                CubeListBuilder.m_171558_()
                .m_171514_(108, 90).m_171496_(-0.041F, 0.0F, -0.625F, 0.25F, 1.0F, 1.25F, CubeDeformation.f_171458_, 0.25F, 0.25F),
                PartPose.m_171419_(-4.1F, -2.15F, -5.175F));
    }

    private static PartDefinition boneLidRLower1(PartDefinition parent) {
        return parent.m_171599_("lid_r_lower_1",
                CubeListBuilder.m_171558_()
                .m_171514_(15, 95).m_171496_(-0.041F, -0.5F, -0.625F, 0.25F, 0.5F, 1.25F, CubeDeformation.f_171458_, 0.25F, 0.25F),
                PartPose.m_171419_(-4.1F, -0.65F, -5.175F));
    }

    private static PartDefinition boneLidRUpper2(PartDefinition parent) {
        return parent.m_171599_("lid_r_upper_2",
                CubeListBuilder.m_171558_()
                .m_171514_(125, 90).m_171496_(-0.042F, 0.0F, -0.625F, 0.25F, 0.75F, 1.25F, CubeDeformation.f_171458_, 0.25F, 0.25F),
                PartPose.m_171419_(-4.1F, -2.15F, -3.925F));
    }

    /**
     * Pairs with lid_r_upper_2; the two meet at −1.4 like the left index 2 pair.
     */
    private static PartDefinition boneLidRLower2(PartDefinition parent) {
        return parent.m_171599_("lid_r_lower_2",
                CubeListBuilder.m_171558_()
                .m_171514_(0, 95).m_171496_(-0.042F, -0.75F, -0.625F, 0.25F, 0.75F, 1.25F, CubeDeformation.f_171458_, 0.25F, 0.25F),
                PartPose.m_171419_(-4.1F, -0.65F, -3.925F));
    }

    private static PartDefinition boneLidRUpper3(PartDefinition parent) {
        return parent.m_171599_("lid_r_upper_3",
                CubeListBuilder.m_171558_()
                .m_171514_(44, 95).m_171496_(-0.043F, 0.0F, -0.5F, 0.25F, 0.25F, 1.0F, CubeDeformation.f_171458_, 0.25F, 0.25F),
                PartPose.m_171419_(-4.1F, -1.9F, -2.8F));
    }

    /**
     * Last right lid, meeting lid_r_upper_3 at −1.65 and covering z −3.3 to −2.3 like its left
     * counterpart.
     */
    private static PartDefinition boneLidRLower3(PartDefinition parent) {
        return parent.m_171599_("lid_r_lower_3",
                CubeListBuilder.m_171558_()
                .m_171514_(28, 95).m_171496_(-0.043F, -0.5F, -0.5F, 0.25F, 0.5F, 1.0F, CubeDeformation.f_171458_, 0.25F, 0.25F),
                PartPose.m_171419_(-4.1F, -1.15F, -2.8F));
    }

    /**
     * Offset z −14.5 from the head, with a box running from −5.0 to 0.5 along z. It therefore
     * spans head z −19.5 to −14.0, which encloses socket_mouth's z of −15.5.
     */
    private static PartDefinition boneTongue(PartDefinition parent) {
        return parent.m_171599_("tongue",
                CubeListBuilder.m_171558_()
                .m_171514_(0, 29).m_171496_(-0.375F, -0.15F, -5.0F, 0.75F, 0.25F, 5.5F, CubeDeformation.f_171458_, 0.25F, 0.25F),
                PartPose.m_171419_(0.0F, 1.28F, -14.5F));
    }

    /**
     * Sits at x 0.2 and z −4.65 from the tongue, just inside the tongue box's far end at −5.0. Its
     * box runs 3.0 further, reaching −7.65 in tongue space.
     */
    private static PartDefinition boneTongueL(PartDefinition parent) {
        return parent.m_171599_("tongue_l",
                CubeListBuilder.m_171558_()
                .m_171514_(59, 90).m_171496_(-0.125F, -0.15F, -3.0F, 0.25F, 0.25F, 3.0F, CubeDeformation.f_171458_, 0.25F, 0.25F),
                PartPose.m_171419_(0.2F, 0.0F, -4.65F));
    }

    /**
     * Mirror of tongue_l at x −0.2, with the same box and z offset.
     */
    private static PartDefinition boneTongueR(PartDefinition parent) {
        return parent.m_171599_("tongue_r",
                CubeListBuilder.m_171558_()
                .m_171514_(66, 90).m_171496_(-0.125F, -0.15F, -3.0F, 0.25F, 0.25F, 3.0F, CubeDeformation.f_171458_, 0.25F, 0.25F),
                PartPose.m_171419_(-0.2F, 0.0F, -4.65F));
    }

    /**
     * No boxes, only a position. It is (0, 1.2, −15.5) from the head, which with the head's own
     * offset gives (0, −3.8, −18.5) from root when neither part is rotated.
     */
    private static PartDefinition boneSocketMouth(PartDefinition parent) {
        return parent.m_171599_("socket_mouth",
                CubeListBuilder.m_171558_(),
                PartPose.m_171419_(0.0F, 1.2F, -15.5F));
    }

    /**
     * No boxes. Its offset of 2.2 from spine_48 is half the 4.4 spine spacing, which gives z 211.2
     * from root while nothing is rotated.
     */
    private static PartDefinition boneSocketTail(PartDefinition parent) {
        return parent.m_171599_("socket_tail",
                CubeListBuilder.m_171558_(),
                PartPose.m_171419_(0.0F, 0.0F, 2.2F));
    }
}
