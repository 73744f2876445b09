/*
 * Builds a static model mesh made of two five-box ear clusters on a head bone and eight
 * six-segment tails on a body bone. The mesh is returned with a 256 by 256 texture size. create()
 * first lays down empty grouping bones (root, player_body, player_head, tail_anchor). It then
 * calls one helper per bone. Each helper takes its parent, adds one named child bone with an
 * offset, hangs centred boxes under that child, and returns the child so the next helper can nest
 * beneath it. Because each tail is a chain, every segment's offset is measured from the previous
 * segment rather than from the anchor, and the order of calls must follow that nesting.
 */
package com.teldavo.cultivation.client.model.qingqiu;

import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;

/**
 * Has only static members; the private constructor keeps the class from being instantiated, so
 * create() is the single public entry point.
 */
public final class QingqiuPlayer8Layer {
    private QingqiuPlayer8Layer() {
    }

    /**
     * Every call starts from a new MeshDefinition and returns a new LayerDefinition, so repeated
     * calls share no state. Within a parent each child name is unique. The helpers can only run in
     * parent-before-child order, because each one needs the PartDefinition returned by its
     * parent's helper.
     */
    public static LayerDefinition create() {
        MeshDefinition mesh = new MeshDefinition();
        // Top-level part of the mesh; root is its only child here, so an offset or rotation on
        // root carries the entire model.
        PartDefinition allParts = mesh.m_171576_();

        // 1) 先建立层级骨骼 (root -> player_head/player_body -> tail_anchor)
        PartDefinition root = boneRoot(allParts);
        // Body and head are siblings under root rather than parent and child. A pose change on
        // player_head therefore moves only the ears, and the tails follow player_body through
        // tail_anchor.
        PartDefinition playerBody = bonePlayerBody(root);
        PartDefinition playerHead = bonePlayerHead(root);
        // At rest the anchor's position from the mesh origin is the sum of its parents' offsets: y
        // = 24 + (-24) + 11.5 = 11.5 and z = 0 + 0 + 2.15 = 2.15. No bone on that path is rotated,
        // so plain addition gives the answer.
        PartDefinition tailAnchor = boneTailAnchor(playerBody);

        // 2) 附加几何体骨骼
        boneEarL(playerHead);
        // Both ear groups hang directly on player_head. Their returned parts are not stored
        // because no further bones are nested under them.
        boneEarR(playerHead);

        // Each tail is a strict chain: segment 1 hangs on tail_anchor and each later segment on
        // the one before it. A rotation set on segment 1 therefore swings segments 2 to 6 with it.
        // The sixth segment's return value is dropped because nothing hangs under it.
        PartDefinition tail011 = boneTail011(tailAnchor);
        PartDefinition tail012 = boneTail012(tail011);
        PartDefinition tail013 = boneTail013(tail012);
        PartDefinition tail014 = boneTail014(tail013);
        PartDefinition tail015 = boneTail015(tail014);
        boneTail016(tail015);

        // Tail 02 roots at x 1.38895, and tail 07 roots at -1.38895 with the same z. The eight
        // roots are mirrored in pairs across x = 0 (01/08, 02/07, 03/06, 04/05).
        PartDefinition tail021 = boneTail021(tailAnchor);
        PartDefinition tail022 = boneTail022(tail021);
        PartDefinition tail023 = boneTail023(tail022);
        PartDefinition tail024 = boneTail024(tail023);
        PartDefinition tail025 = boneTail025(tail024);
        boneTail026(tail025);

        // Tail 03 is mirrored at its root by tail 06 (x ±0.9261, z 1.41152). Past the root, the
        // two chains use their own offsets and do not mirror.
        PartDefinition tail031 = boneTail031(tailAnchor);
        PartDefinition tail032 = boneTail032(tail031);
        PartDefinition tail033 = boneTail033(tail032);
        PartDefinition tail034 = boneTail034(tail033);
        PartDefinition tail035 = boneTail035(tail034);
        boneTail036(tail035);

        // Tail 04 is the inner right-hand tail, rooted only 0.31601 from the centre line, and tail
        // 05 takes the matching left position.
        PartDefinition tail041 = boneTail041(tailAnchor);
        PartDefinition tail042 = boneTail042(tail041);
        PartDefinition tail043 = boneTail043(tail042);
        PartDefinition tail044 = boneTail044(tail043);
        PartDefinition tail045 = boneTail045(tail044);
        boneTail046(tail045);

        // Summing its six zero-rotation segment offsets puts tail 05's last joint at about
        // (-10.10, -26.06, 14.89) from the anchor. For tail 04 the same sum gives (10.12, -24.15,
        // 24.42), so paired tails reach different places.
        PartDefinition tail051 = boneTail051(tailAnchor);
        PartDefinition tail052 = boneTail052(tail051);
        PartDefinition tail053 = boneTail053(tail052);
        PartDefinition tail054 = boneTail054(tail053);
        PartDefinition tail055 = boneTail055(tail054);
        boneTail056(tail055);

        // Tail 06 keeps the same six-helper chain; only the numbers inside each helper differ from
        // tail 03, its mirror partner at the root.
        PartDefinition tail061 = boneTail061(tailAnchor);
        PartDefinition tail062 = boneTail062(tail061);
        PartDefinition tail063 = boneTail063(tail062);
        PartDefinition tail064 = boneTail064(tail063);
        PartDefinition tail065 = boneTail065(tail064);
        boneTail066(tail065);

        // Tail 07 is the left partner of tail 02. Its segment offsets stay mostly in negative x,
        // with smaller y values than the inner tails.
        PartDefinition tail071 = boneTail071(tailAnchor);
        PartDefinition tail072 = boneTail072(tail071);
        PartDefinition tail073 = boneTail073(tail072);
        PartDefinition tail074 = boneTail074(tail073);
        PartDefinition tail075 = boneTail075(tail074);
        boneTail076(tail075);

        // Tail 08 is the outermost left tail. Its last joint sums to about (-29.31, -3.64, 25.00)
        // from the anchor, against tail 01's (28.03, -5.39, 14.34).
        PartDefinition tail081 = boneTail081(tailAnchor);
        PartDefinition tail082 = boneTail082(tail081);
        PartDefinition tail083 = boneTail083(tail082);
        PartDefinition tail084 = boneTail084(tail083);
        PartDefinition tail085 = boneTail085(tail084);
        boneTail086(tail085);

        // The two 256s are the texture width and height that every box's texture offset is laid
        // out against. The largest v offset used is 74 and the largest u is 249. ear_r_rot1 at u
        // 249 spans 2 × (1.89328 + 1.42128) ≈ 6.63 columns and ends at about 255.6, still inside
        // the 256 width.
        return LayerDefinition.m_171565_(mesh, 256, 256);
    }

    /**
     * y grows downward in this model space. root is pushed 24 units down, and the body and head
     * bones each take 24 back, so their pivots land on the mesh origin.
     */
    private static PartDefinition boneRoot(PartDefinition parent) {
        return parent.m_171599_("root", CubeListBuilder.m_171558_(),
                PartPose.m_171423_(0.0F, 24.0F, 0.0F, 0.0F, 0.0F, 0.0F));
    }

    /**
     * Empty bone with no boxes. Its -24 cancels root's +24, giving it a net offset of zero, and it
     * exists only so tail_anchor has a parent that can be posed separately from the head.
     */
    private static PartDefinition bonePlayerBody(PartDefinition parent) {
        return parent.m_171599_("player_body", CubeListBuilder.m_171558_(),
                PartPose.m_171423_(0.0F, -24.0F, 0.0F, 0.0F, 0.0F, 0.0F));
    }

    /**
     * Same cancelling -24 as player_body; this bone is the shared pivot for both ear groups and
     * holds no geometry itself.
     */
    private static PartDefinition bonePlayerHead(PartDefinition parent) {
        return parent.m_171599_("player_head", CubeListBuilder.m_171558_(),
                PartPose.m_171423_(0.0F, -24.0F, 0.0F, 0.0F, 0.0F, 0.0F));
    }

    /**
     * Places the shared pivot of all eight tails 11.5 units below and 2.15 units along z from the
     * body pivot. Changing these two numbers moves every tail at once without touching any segment
     * values.
     */
    private static PartDefinition boneTailAnchor(PartDefinition parent) {
        return parent.m_171599_("tail_anchor", CubeListBuilder.m_171558_(),
                PartPose.m_171423_(0.0F, 11.5F, 2.15F, 0.0F, 0.0F, 0.0F));
    }

    /**
     * Left ear: a parent bone at (2.27506, -7.63475, 0) from the head pivot, carrying five boxes.
     * rot0 to rot2 form a stack that shrinks (widths 2.74763, 1.89328, 1.07535) and climbs (y
     * -2.10125, -5.07563, -7.39753). rot3 and rot4 are thin plates laid beside the first two.
     */
    private static PartDefinition boneEarL(PartDefinition parent) {
        PartDefinition part = parent.m_171599_("ear_l", CubeListBuilder.m_171558_(),
                PartPose.m_171423_(2.27506F, -7.63475F, 0.0F, 0.0F, 0.0F, 0.0F));
        // Every box in this file starts at minus half its size on each axis: -1.37381 is half of
        // 2.74763, and -0.9239 is half of 1.8478. The box is therefore centred on its pivot and
        // rotates about its middle. The y rotation 0.139626 rad is about 8 degrees and is shared
        // by all five ear boxes.
        part.m_171599_("ear_l_rot0", CubeListBuilder.m_171558_().m_171514_(246, 55)
                .m_171481_(-1.37381F, -2.36395F, -0.9239F, 2.74763F, 4.7279F, 1.8478F), PartPose.m_171423_(0.54352F, -2.10125F, 0.11635F, -0.129154F, 0.139626F, 0.240855F));
        // The tilt grows up the ear. The x rotation goes -0.129154, -0.21293, -0.321141 and the z
        // rotation 0.240855, 0.303687, 0.376991 across rot0 to rot2.
        part.m_171599_("ear_l_rot1", CubeListBuilder.m_171558_().m_171514_(242, 69)
                .m_171481_(-0.94665F, -1.66567F, -0.71063F, 1.89328F, 3.33135F, 1.42128F), PartPose.m_171423_(1.47648F, -5.07563F, 0.61042F, -0.21293F, 0.139626F, 0.303687F));
        // Top box of the stack, at texture offset (21, 74). It is 1.01816 + 2.46166 ≈ 3.48 tall on
        // the texture, so it ends near v 77.5.
        part.m_171599_("ear_l_rot2", CubeListBuilder.m_171558_().m_171514_(21, 74)
                .m_171481_(-0.53768F, -1.23083F, -0.50908F, 1.07535F, 2.46166F, 1.01816F), PartPose.m_171423_(2.34796F, -7.39753F, 1.40872F, -0.321141F, 0.139626F, 0.376991F));
        // rot3 copies rot0's rotation and nearly its x and y offset, but it is only 0.08075 deep
        // and sits 0.98046 lower in z (0.11635 to -0.86411). The result is a flat plate beside the
        // thicker box.
        part.m_171599_("ear_l_rot3", CubeListBuilder.m_171558_().m_171514_(31, 74)
                .m_171481_(-0.88196F, -1.70077F, -0.04038F, 1.76391F, 3.40155F, 0.08075F), PartPose.m_171423_(0.54834F, -2.08922F, -0.86411F, -0.129154F, 0.139626F, 0.240855F));
        // rot4 pairs with rot1 the same way, taking its exact rotation and sitting 0.76278 lower
        // in z (0.61042 to -0.15236) as a 0.07608-deep plate.
        part.m_171599_("ear_l_rot4", CubeListBuilder.m_171558_().m_171514_(46, 74)
                .m_171481_(-0.53182F, -1.06817F, -0.03804F, 1.06365F, 2.13635F, 0.07608F), PartPose.m_171423_(1.46685F, -4.88511F, -0.15236F, -0.21293F, 0.139626F, 0.303687F));
        return part;
    }

    /**
     * Right ear, built as the left ear reflected across x = 0. Every x offset is negated, and the
     * y and z rotations are negated while the x rotation is kept. For example, rot0 becomes
     * (-0.54352, -2.10125, 0.11635) with rotation (-0.129154, -0.139626, -0.240855). Box sizes
     * match the left ear to within 0.00001.
     */
    private static PartDefinition boneEarR(PartDefinition parent) {
        PartDefinition part = parent.m_171599_("ear_r", CubeListBuilder.m_171558_(),
                PartPose.m_171423_(-2.27506F, -7.63475F, 0.0F, 0.0F, 0.0F, 0.0F));
        // Texture offsets differ from the left ear's (245, 62 against 246, 55), so each ear reads
        // its own region of the texture rather than sharing pixels.
        part.m_171599_("ear_r_rot0", CubeListBuilder.m_171558_().m_171514_(245, 62)
                .m_171481_(-1.37381F, -2.36395F, -0.9239F, 2.74763F, 4.7279F, 1.8478F), PartPose.m_171423_(-0.54352F, -2.10125F, 0.11635F, -0.129154F, -0.139626F, -0.240855F));
        // At u 249 this box's texture strip is 2 × (1.89328 + 1.42128) ≈ 6.63 wide and ends at
        // about 255.63. A larger box or a later offset here would run past the 256-wide texture.
        part.m_171599_("ear_r_rot1", CubeListBuilder.m_171558_().m_171514_(249, 69)
                .m_171481_(-0.94664F, -1.66567F, -0.71063F, 1.89328F, 3.33135F, 1.42128F), PartPose.m_171423_(-1.47648F, -5.07563F, 0.61042F, -0.21293F, -0.139626F, -0.303687F));
        part.m_171599_("ear_r_rot2", CubeListBuilder.m_171558_().m_171514_(26, 74)
                .m_171481_(-0.53767F, -1.23083F, -0.50908F, 1.07535F, 2.46166F, 1.01816F), PartPose.m_171423_(-2.34796F, -7.39753F, 1.40872F, -0.321141F, -0.139626F, -0.376991F));
        part.m_171599_("ear_r_rot3", CubeListBuilder.m_171558_().m_171514_(35, 74)
                .m_171481_(-0.88195F, -1.70077F, -0.04038F, 1.76391F, 3.40155F, 0.08075F), PartPose.m_171423_(-0.54834F, -2.08922F, -0.86411F, -0.129154F, -0.139626F, -0.240855F));
        part.m_171599_("ear_r_rot4", CubeListBuilder.m_171558_().m_171514_(49, 74)
                .m_171481_(-0.53183F, -1.06817F, -0.03804F, 1.06365F, 2.13635F, 0.07608F), PartPose.m_171423_(-1.46685F, -4.88511F, -0.15236F, -0.21293F, -0.139626F, -0.303687F));
        return part;
    }

    /**
     * First segment of tail 01, rooted at (1.63098, 0, 1.59435) on the anchor, the widest x of the
     * eight roots. Like every tail segment bone it carries only an offset and zero rotation; the
     * bend of the tail at rest comes entirely from its child boxes' own rotations.
     */
    private static PartDefinition boneTail011(PartDefinition parent) {
        PartDefinition part = parent.m_171599_("tail_01_1", CubeListBuilder.m_171558_(),
                PartPose.m_171423_(1.63098F, 0.0F, 1.59435F, 0.0F, 0.0F, 0.0F));
        // Height is 0.79 times width on every tail box (2.78712 / 3.528 ≈ 0.79), while depth
        // varies per tail. Widths follow one shared list from 3.528 at the root up to 8.82 and
        // down to 0.6174 at the tip.
        part.m_171599_("tail_01_1_rot0", CubeListBuilder.m_171558_().m_171514_(158, 63)
                .m_171481_(-1.764F, -1.39356F, -1.34179F, 3.528F, 2.78712F, 2.68357F), PartPose.m_171423_(0.65413F, -0.47687F, 0.85443F, 0.417147F, 0.653399F, 0.0F));
        // rot0 and rot1 share one rotation, and rot1's offset is three times rot0's (0.65413 × 3 ≈
        // 1.9624, 0.85443 × 3 ≈ 2.56328). The two boxes therefore lie on one straight line out of
        // the segment pivot.
        part.m_171599_("tail_01_1_rot1", CubeListBuilder.m_171558_().m_171514_(112, 56)
                .m_171481_(-2.2491F, -1.7768F, -1.34179F, 4.4982F, 3.55358F, 2.68357F), PartPose.m_171423_(1.9624F, -1.4306F, 2.56328F, 0.417147F, 0.653399F, 0.0F));
        // rot2 breaks that line. It turns further about y (0.852255 against 0.653399) and eases
        // its x tilt, starting the outward curve the next segments continue.
        part.m_171599_("tail_01_1_rot2", CubeListBuilder.m_171558_().m_171514_(162, 55)
                .m_171481_(-2.8224F, -2.22969F, -1.32403F, 5.6448F, 4.45939F, 2.64805F), PartPose.m_171423_(3.43271F, -2.32384F, 4.13144F, 0.366654F, 0.852255F, 0.0F));
        return part;
    }

    /**
     * The segment offset (4.24888, -2.7402, 4.84517) lands just past tail_01_1's last box at
     * (3.43271, -2.32384, 4.13144). The joint therefore sits at the end of the previous segment,
     * and any rotation set on this bone bends the tail there.
     */
    private static PartDefinition boneTail012(PartDefinition parent) {
        PartDefinition part = parent.m_171599_("tail_01_2", CubeListBuilder.m_171558_(),
                PartPose.m_171423_(4.24888F, -2.7402F, 4.84517F, 0.0F, 0.0F, 0.0F));
        part.m_171599_("tail_01_2_rot0", CubeListBuilder.m_171558_().m_171514_(149, 30)
                .m_171481_(-3.4398F, -2.71743F, -1.31299F, 6.8796F, 5.43488F, 2.62598F), PartPose.m_171423_(0.88068F, -0.37977F, 0.63772F, 0.336019F, 0.944068F, 0.0F));
        part.m_171599_("tail_01_2_rot1", CubeListBuilder.m_171558_().m_171514_(199, 20)
                .m_171481_(-4.0572F, -3.20519F, -1.23927F, 8.1144F, 6.41038F, 2.47855F), PartPose.m_171423_(2.7027F, -1.09328F, 1.70469F, 0.312052F, 1.142955F, 0.0F));
        // This third box holds the largest cross-section every tail reaches, 8.82 by 6.9678. At
        // texture offset (192, 0) it uses columns up to 192 + 2 × (8.82 + 2.48383) ≈ 214.6.
        part.m_171599_("tail_01_2_rot2", CubeListBuilder.m_171558_().m_171514_(192, 0)
                .m_171481_(-4.41F, -3.4839F, -1.24192F, 8.82F, 6.9678F, 2.48383F), PartPose.m_171423_(4.62804F, -1.72072F, 2.49761F, 0.27297F, 1.216799F, 0.0F));
        return part;
    }

    /**
     * The widths start shrinking again (8.7318, 8.379, 7.7616) while the y rotation climbs
     * 1.310086, 1.338887, 1.350765, about 77 degrees at the end.
     */
    private static PartDefinition boneTail013(PartDefinition parent) {
        PartDefinition part = parent.m_171599_("tail_01_3", CubeListBuilder.m_171558_(),
                PartPose.m_171423_(5.61205F, -2.01442F, 2.86127F, 0.0F, 0.0F, 0.0F));
        // Depth stays near 2.48 for every box from tail_01_2 onward; only the first segment's
        // boxes are deeper (about 2.68).
        part.m_171599_("tail_01_3_rot0", CubeListBuilder.m_171558_().m_171514_(215, 0)
                .m_171481_(-4.3659F, -3.44906F, -1.24221F, 8.7318F, 6.89812F, 2.48442F), PartPose.m_171423_(1.03254F, -0.21295F, 0.27546F, 0.196701F, 1.310086F, 0.0F));
        part.m_171599_("tail_01_3_rot1", CubeListBuilder.m_171558_().m_171514_(23, 20)
                .m_171481_(-4.1895F, -3.30971F, -1.24098F, 8.379F, 6.61941F, 2.48195F), PartPose.m_171423_(3.11363F, -0.58144F, 0.79855F, 0.143369F, 1.338887F, 0.0F));
        part.m_171599_("tail_01_3_rot2", CubeListBuilder.m_171558_().m_171514_(44, 30)
                .m_171481_(-3.8808F, -3.06583F, -1.24146F, 7.7616F, 6.13166F, 2.48291F), PartPose.m_171423_(5.22029F, -0.83871F, 1.28282F, 0.093557F, 1.350765F, 0.0F));
        return part;
    }

    /**
     * Segment 4 is the first place where the z rotation is non-zero. rot0 still uses (0.036191,
     * 1.340665, 0), but rot1 and rot2 switch to triples with large z terms and changing signs.
     */
    private static PartDefinition boneTail014(PartDefinition parent) {
        PartDefinition part = parent.m_171599_("tail_01_4", CubeListBuilder.m_171558_(),
                PartPose.m_171423_(6.27838F, -0.94045F, 1.51946F, 0.0F, 0.0F, 0.0F));
        part.m_171599_("tail_01_4_rot0", CubeListBuilder.m_171558_().m_171514_(178, 47)
                .m_171481_(-3.4839F, -2.75228F, -1.24222F, 6.9678F, 5.50456F, 2.48442F), PartPose.m_171423_(1.06024F, -0.03942F, 0.2484F, 0.036191F, 1.340665F, 0.0F));
        // Nearby orientations can be written with very different Euler triples. rot1's (1.232018,
        // -0.61072, 1.78473) therefore cannot be blended number by number with rot0's when
        // reshaping the curve, and each triple has to be changed as a whole.
        part.m_171599_("tail_01_4_rot1", CubeListBuilder.m_171558_().m_171514_(179, 55)
                .m_171481_(-2.9988F, -2.36905F, -1.24176F, 5.9976F, 4.7381F, 2.48353F), PartPose.m_171423_(3.16848F, -0.0636F, 0.79335F, 1.232018F, -0.61072F, 1.78473F));
        // On all four right-hand tails (01 to 04) the z rotation of this last box in segment 4 is
        // negative; here it is -1.958723. The left-hand tails use positive values in the same
        // slot.
        part.m_171599_("tail_01_4_rot2", CubeListBuilder.m_171558_().m_171514_(127, 56)
                .m_171481_(-2.4255F, -1.91614F, -1.24162F, 4.851F, 3.83229F, 2.48325F), PartPose.m_171423_(5.24768F, -0.00228F, 1.43744F, -1.036121F, -0.894148F, -1.958723F));
        return part;
    }

    /**
     * Segments 5 and 6 carry two boxes each instead of three, so each tail has 3 + 3 + 3 + 3 + 2 +
     * 2 = 16 boxes. Widths here are 3.7044 and 2.5578.
     */
    private static PartDefinition boneTail015(PartDefinition parent) {
        PartDefinition part = parent.m_171599_("tail_01_5", CubeListBuilder.m_171558_(),
                PartPose.m_171423_(6.27886F, 0.04379F, 1.78497F, 0.0F, 0.0F, 0.0F));
        part.m_171599_("tail_01_5_rot0", CubeListBuilder.m_171558_().m_171514_(171, 63)
                .m_171481_(-1.8522F, -1.46325F, -1.24088F, 3.7044F, 2.92648F, 2.48176F), PartPose.m_171423_(1.00621F, 0.06258F, 0.4104F, -1.184171F, 0.010939F, -1.504233F));
        // rot1's offset (2.99854, 0.19523, 1.27911) is about three times rot0's in x and z, but
        // its rotation differs, so the two boxes are not collinear the way tail_01_1's first two
        // are.
        part.m_171599_("tail_01_5_rot1", CubeListBuilder.m_171558_().m_171514_(138, 69)
                .m_171481_(-1.2789F, -1.01033F, -1.24222F, 2.5578F, 2.02066F, 2.48442F), PartPose.m_171423_(2.99854F, 0.19523F, 1.27911F, -1.126102F, 0.211637F, -1.400084F));
        return part;
    }

    /**
     * Tip segment, with widths 1.4994 and 0.6174, the two smallest of the shared list. Adding all
     * six segment offsets of tail 01 puts this bone about (28.03, -5.39, 14.34) from tail_anchor
     * at rest.
     */
    private static PartDefinition boneTail016(PartDefinition parent) {
        PartDefinition part = parent.m_171599_("tail_01_6", CubeListBuilder.m_171558_(),
                PartPose.m_171423_(3.98465F, 0.26531F, 1.7374F, 0.0F, 0.0F, 0.0F));
        part.m_171599_("tail_01_6_rot0", CubeListBuilder.m_171558_().m_171514_(36, 70)
                .m_171481_(-0.7497F, -0.59227F, -1.2412F, 1.4994F, 1.18453F, 2.4824F), PartPose.m_171423_(0.93925F, 0.07018F, 0.54617F, -1.045298F, -0.005507F, -1.499406F));
        // Texture offset (39, 74) with a 0.6174 × 0.48775 × 2.48371 box gives a strip about 6.2
        // wide and 2.97 tall, one of the small boxes packed on the v 74 row.
        part.m_171599_("tail_01_6_rot1", CubeListBuilder.m_171558_().m_171514_(39, 74)
                .m_171481_(-0.3087F, -0.24388F, -1.24185F, 0.6174F, 0.48775F, 2.48371F), PartPose.m_171423_(2.73022F, 0.19745F, 1.76909F, -0.860947F, -0.306979F, -1.757911F));
        return part;
    }

    /**
     * Tail 02's root (1.38895, 0, 1.50293) sits 0.24203 closer to the centre than tail 01 and
     * 0.09142 lower in z. The four right-hand root z values fall by that same 0.09142 step
     * (1.59435, 1.50293, 1.41152, 1.3201).
     */
    private static PartDefinition boneTail021(PartDefinition parent) {
        PartDefinition part = parent.m_171599_("tail_02_1", CubeListBuilder.m_171558_(),
                PartPose.m_171423_(1.38895F, 0.0F, 1.50293F, 0.0F, 0.0F, 0.0F));
        part.m_171599_("tail_02_1_rot0", CubeListBuilder.m_171558_().m_171514_(184, 63)
                .m_171481_(-1.764F, -1.39356F, -1.4508F, 3.528F, 2.78712F, 2.90161F), PartPose.m_171423_(0.75655F, -0.1008F, 1.01836F, 0.079292F, 0.638949F, 0.0F));
        // Same straight-line pattern as tail_01_1. The rotation (0.079292, 0.638949, 0) is shared
        // with rot0, and the offset is three times rot0's (0.75655 × 3 ≈ 2.26966).
        part.m_171599_("tail_02_1_rot1", CubeListBuilder.m_171558_().m_171514_(142, 56)
                .m_171481_(-2.2491F, -1.77679F, -1.4508F, 4.4982F, 3.55358F, 2.90161F), PartPose.m_171423_(2.26966F, -0.30241F, 3.05509F, 0.079292F, 0.638949F, 0.0F));
        // Depth here is 2.88323 against 2.64805 in the same slot of tail 01. Per-tail depth is the
        // only size that changes between tails.
        part.m_171599_("tail_02_1_rot2", CubeListBuilder.m_171558_().m_171514_(197, 47)
                .m_171481_(-2.8224F, -2.22969F, -1.44162F, 5.6448F, 4.45939F, 2.88323F), PartPose.m_171423_(3.84339F, -0.62337F, 5.01309F, 0.174985F, 0.715807F, 0.0F));
        return part;
    }

    /**
     * This joint lies beyond rot2 of tail_02_1 at (3.84339, -0.62337, 5.01309), keeping the
     * end-to-end chaining used in every tail.
     */
    private static PartDefinition boneTail022(PartDefinition parent) {
        PartDefinition part = parent.m_171599_("tail_02_2", CubeListBuilder.m_171558_(),
                PartPose.m_171423_(4.66056F, -0.84352F, 5.95272F, 0.0F, 0.0F, 0.0F));
        part.m_171599_("tail_02_2_rot0", CubeListBuilder.m_171558_().m_171514_(169, 30)
                .m_171481_(-3.4398F, -2.71744F, -1.43345F, 6.8796F, 5.43488F, 2.86691F), PartPose.m_171423_(0.81571F, -0.33188F, 0.89754F, 0.267099F, 0.737664F, 0.0F));
        part.m_171599_("tail_02_2_rot1", CubeListBuilder.m_171558_().m_171514_(45, 20)
                .m_171481_(-4.0572F, -3.20519F, -1.33531F, 8.1144F, 6.41038F, 2.67063F), PartPose.m_171423_(2.43887F, -1.11151F, 2.51587F, 0.392241F, 0.842048F, 0.0F));
        // rot2 of segment 2 again carries the 8.82 × 6.9678 peak. Its texture offset (0, 10)
        // starts right below tail_03_2_rot2 at (0, 0), whose strip is 2.85792 + 6.9678 ≈ 9.83
        // tall.
        part.m_171599_("tail_02_2_rot2", CubeListBuilder.m_171558_().m_171514_(0, 10)
                .m_171481_(-4.41F, -3.4839F, -1.33951F, 8.82F, 6.9678F, 2.67901F), PartPose.m_171423_(4.0367F, -2.14186F, 3.88205F, 0.518789F, 0.886044F, 0.0F));
        return part;
    }

    /**
     * Unlike tail 01, where the x rotation falls through segment 3 (0.196701 to 0.093557), tail
     * 02's rises here (0.61085, 0.648049, 0.659719). Tail 02 bends in a different direction even
     * though its box sizes match.
     */
    private static PartDefinition boneTail023(PartDefinition parent) {
        PartDefinition part = parent.m_171599_("tail_02_3", CubeListBuilder.m_171558_(),
                PartPose.m_171423_(4.82708F, -2.72446F, 4.52743F, 0.0F, 0.0F, 0.0F));
        part.m_171599_("tail_02_3_rot0", CubeListBuilder.m_171558_().m_171514_(23, 10)
                .m_171481_(-4.3659F, -3.44906F, -1.33669F, 8.7318F, 6.89812F, 2.67337F), PartPose.m_171423_(0.78117F, -0.67252F, 0.55885F, 0.61085F, 0.949813F, 0.0F));
        part.m_171599_("tail_02_3_rot1", CubeListBuilder.m_171558_().m_171514_(46, 10)
                .m_171481_(-4.1895F, -3.3097F, -1.33854F, 8.379F, 6.61941F, 2.67709F), PartPose.m_171423_(2.34954F, -2.05381F, 1.62429F, 0.648049F, 0.998973F, 0.0F));
        part.m_171599_("tail_02_3_rot2", CubeListBuilder.m_171558_().m_171514_(65, 30)
                .m_171481_(-3.8808F, -3.06583F, -1.33951F, 7.7616F, 6.13166F, 2.67901F), PartPose.m_171423_(3.96097F, -3.48272F, 2.55827F, 0.659719F, 1.092445F, 0.0F));
        return part;
    }

    /**
     * The z rotation appears on rot1 at 1.566575, close to a quarter turn, and rot2 flips to
     * (-1.131418, -0.71267, -2.124462).
     */
    private static PartDefinition boneTail024(PartDefinition parent) {
        PartDefinition part = parent.m_171599_("tail_02_4", CubeListBuilder.m_171558_(),
                PartPose.m_171423_(4.7852F, -4.20288F, 2.98564F, 0.0F, 0.0F, 0.0F));
        part.m_171599_("tail_02_4_rot0", CubeListBuilder.m_171558_().m_171514_(189, 38)
                .m_171481_(-3.4839F, -2.75227F, -1.33656F, 6.9678F, 5.50456F, 2.67312F), PartPose.m_171423_(0.90942F, -0.63056F, 0.38719F, 0.567857F, 1.168294F, 0.0F));
        part.m_171599_("tail_02_4_rot1", CubeListBuilder.m_171558_().m_171514_(215, 47)
                .m_171481_(-2.9988F, -2.36905F, -1.33255F, 5.9976F, 4.7381F, 2.66511F), PartPose.m_171423_(2.7992F, -1.77875F, 1.14492F, 0.998301F, -0.945702F, 1.566575F));
        // Like tail 01's rot2 here, this box's z rotation is negative (-2.124462), the sign shared
        // by the right-hand tails.
        part.m_171599_("tail_02_4_rot2", CubeListBuilder.m_171558_().m_171514_(230, 55)
                .m_171481_(-2.4255F, -1.91615F, -1.3332F, 4.851F, 3.83229F, 2.66641F), PartPose.m_171423_(4.85086F, -2.57622F, 1.89187F, -1.131418F, -0.71267F, -2.124462F));
        return part;
    }

    /**
     * Segment 5 offset (5.92216, -2.85606, 2.26826); its two boxes use widths 3.7044 and 2.5578
     * and the tail 02 depth of about 2.67.
     */
    private static PartDefinition boneTail025(PartDefinition parent) {
        PartDefinition part = parent.m_171599_("tail_02_5", CubeListBuilder.m_171558_(),
                PartPose.m_171423_(5.92216F, -2.85606F, 2.26826F, 0.0F, 0.0F, 0.0F));
        part.m_171599_("tail_02_5_rot0", CubeListBuilder.m_171558_().m_171514_(197, 63)
                .m_171481_(-1.8522F, -1.46324F, -1.3332F, 3.7044F, 2.92648F, 2.66641F), PartPose.m_171423_(1.09168F, -0.05134F, 0.41627F, -1.20506F, 0.09729F, -1.580604F));
        part.m_171599_("tail_02_5_rot1", CubeListBuilder.m_171558_().m_171514_(149, 69)
                .m_171481_(-1.2789F, -1.01033F, -1.33945F, 2.5578F, 2.02066F, 2.6789F), PartPose.m_171423_(3.26715F, -0.03396F, 1.28111F, -1.162611F, 0.277408F, -1.389589F));
        return part;
    }

    /**
     * Tip of tail 02. It is a leaf bone, and create() ignores its return value.
     */
    private static PartDefinition boneTail026(PartDefinition parent) {
        PartDefinition part = parent.m_171599_("tail_02_6", CubeListBuilder.m_171558_(),
                PartPose.m_171423_(4.35093F, 0.03476F, 1.72967F, 0.0F, 0.0F, 0.0F));
        part.m_171599_("tail_02_6_rot0", CubeListBuilder.m_171558_().m_171514_(0, 70)
                .m_171481_(-0.7497F, -0.59227F, -1.33921F, 1.4994F, 1.18453F, 2.67842F), PartPose.m_171423_(1.03636F, 0.19678F, 0.51698F, -1.114404F, 0.053633F, -1.356839F));
        part.m_171599_("tail_02_6_rot1", CubeListBuilder.m_171558_().m_171514_(52, 70)
                .m_171481_(-0.3087F, -0.24388F, -1.3393F, 0.6174F, 0.48775F, 2.67859F), PartPose.m_171423_(3.0442F, 0.63855F, 1.64748F, -1.001136F, -0.252673F, -1.482534F));
        return part;
    }

    /**
     * Tail 03 roots at (0.9261, 0, 1.41152). Its first two boxes are not on one line: the
     * rotations differ (x 0.006526 against 0.06103), and rot1's offset is not a plain multiple of
     * rot0's (0.81455 × 3 = 2.44365 against 2.43369).
     */
    private static PartDefinition boneTail031(PartDefinition parent) {
        PartDefinition part = parent.m_171599_("tail_03_1", CubeListBuilder.m_171558_(),
                PartPose.m_171423_(0.9261F, 0.0F, 1.41152F, 0.0F, 0.0F, 0.0F));
        part.m_171599_("tail_03_1_rot0", CubeListBuilder.m_171558_().m_171514_(74, 63)
                .m_171481_(-1.764F, -1.39356F, -1.54006F, 3.528F, 2.78712F, 3.08011F), PartPose.m_171423_(0.81455F, -0.00882F, 1.0777F, 0.006526F, 0.647217F, 0.0F));
        part.m_171599_("tail_03_1_rot1", CubeListBuilder.m_171558_().m_171514_(0, 56)
                .m_171481_(-2.2491F, -1.77679F, -1.5404F, 4.4982F, 3.55358F, 3.0808F), PartPose.m_171423_(2.43369F, -0.10005F, 3.23783F, 0.06103F, 0.639212F, 0.0F));
        // Texture offset (233, 47): the strip is 2 × (5.6448 + 3.07099) ≈ 17.43 wide, ending near
        // u 250.4, inside the 256 texture.
        part.m_171599_("tail_03_1_rot2", CubeListBuilder.m_171558_().m_171514_(233, 47)
                .m_171481_(-2.8224F, -2.22969F, -1.5355F, 5.6448F, 4.45939F, 3.07099F), PartPose.m_171423_(4.05118F, -0.41366F, 5.36905F, 0.172503F, 0.659361F, 0.0F));
        return part;
    }

    /**
     * The offset (4.86408, -0.64486, 6.41784) puts this joint past tail_03_1's rot2 at (4.05118,
     * -0.41366, 5.36905), with a larger z step than tails 01 and 02 took.
     */
    private static PartDefinition boneTail032(PartDefinition parent) {
        PartDefinition part = parent.m_171599_("tail_03_2", CubeListBuilder.m_171558_(),
                PartPose.m_171423_(4.86408F, -0.64486F, 6.41784F, 0.0F, 0.0F, 0.0F));
        part.m_171599_("tail_03_2_rot0", CubeListBuilder.m_171558_().m_171514_(209, 38)
                .m_171481_(-3.4398F, -2.71744F, -1.52762F, 6.8796F, 5.43488F, 3.05526F), PartPose.m_171423_(0.78095F, -0.36708F, 1.02519F, 0.277483F, 0.650985F, 0.0F));
        part.m_171599_("tail_03_2_rot1", CubeListBuilder.m_171558_().m_171514_(67, 20)
                .m_171481_(-4.0572F, -3.20519F, -1.42712F, 8.1144F, 6.41038F, 2.85424F), PartPose.m_171423_(2.29859F, -1.24508F, 2.92413F, 0.420399F, 0.700495F, 0.0F));
        // Texture offset (0, 0) is the corner of the texture. The strip spans 2 × (8.82 + 2.85792)
        // ≈ 23.36 columns, which is why tail_03_3_rot0 can start at u 24.
        part.m_171599_("tail_03_2_rot2", CubeListBuilder.m_171558_().m_171514_(0, 0)
                .m_171481_(-4.41F, -3.4839F, -1.42896F, 8.82F, 6.9678F, 2.85792F), PartPose.m_171423_(3.68613F, -2.47806F, 4.58919F, 0.613897F, 0.688311F, 0.0F));
        return part;
    }

    /**
     * The x rotation keeps rising through this segment (0.685739 to 0.787145) while y stays
     * between 0.70 and 0.81, so tail 03 turns less sideways than tail 01 (about 1.35 radians).
     */
    private static PartDefinition boneTail033(PartDefinition parent) {
        PartDefinition part = parent.m_171599_("tail_03_3", CubeListBuilder.m_171558_(),
                PartPose.m_171423_(4.33699F, -3.20014F, 5.38051F, 0.0F, 0.0F, 0.0F));
        part.m_171599_("tail_03_3_rot0", CubeListBuilder.m_171558_().m_171514_(24, 0)
                .m_171481_(-4.3659F, -3.44906F, -1.42514F, 8.7318F, 6.89812F, 2.85027F), PartPose.m_171423_(0.62509F, -0.79163F, 0.7385F, 0.685739F, 0.702426F, 0.0F));
        part.m_171599_("tail_03_3_rot1", CubeListBuilder.m_171558_().m_171514_(69, 10)
                .m_171481_(-4.1895F, -3.30971F, -1.42896F, 8.379F, 6.61941F, 2.85792F), PartPose.m_171423_(1.84916F, -2.44539F, 2.16194F, 0.758448F, 0.718535F, 0.0F));
        part.m_171599_("tail_03_3_rot2", CubeListBuilder.m_171558_().m_171514_(221, 20)
                .m_171481_(-3.8808F, -3.06583F, -1.42858F, 7.7616F, 6.13166F, 2.85717F), PartPose.m_171423_(3.09084F, -4.19518F, 3.45464F, 0.787145F, 0.813345F, 0.0F));
        return part;
    }

    /**
     * Segment 4 of tail 03. rot1's z rotation is 1.459136, and rot2 flips to (-1.040852,
     * -0.688958, -2.362533), the same kind of switch seen on tails 01 and 02.
     */
    private static PartDefinition boneTail034(PartDefinition parent) {
        PartDefinition part = parent.m_171599_("tail_03_4", CubeListBuilder.m_171558_(),
                PartPose.m_171423_(3.73356F, -5.08284F, 4.0624F, 0.0F, 0.0F, 0.0F));
        part.m_171599_("tail_03_4_rot0", CubeListBuilder.m_171558_().m_171514_(229, 38)
                .m_171481_(-3.4839F, -2.75228F, -1.42452F, 6.9678F, 5.50456F, 2.84903F), PartPose.m_171423_(0.71037F, -0.84854F, 0.58033F, 0.746487F, 0.885814F, 0.0F));
        part.m_171599_("tail_03_4_rot1", CubeListBuilder.m_171558_().m_171514_(0, 48)
                .m_171481_(-2.9988F, -2.36905F, -1.42896F, 5.9976F, 4.7381F, 2.85792F), PartPose.m_171423_(2.23179F, -2.47962F, 1.70932F, 0.793159F, -0.897098F, 1.459136F));
        part.m_171599_("tail_03_4_rot2", CubeListBuilder.m_171558_().m_171514_(16, 56)
                .m_171481_(-2.4255F, -1.91615F, -1.4274F, 4.851F, 3.83229F, 2.8548F), PartPose.m_171423_(4.08822F, -3.74821F, 2.74654F, -1.040852F, -0.688958F, -2.362533F));
        return part;
    }

    /**
     * Two-box segment. Both boxes keep z rotations near -1.5 to -1.8 and x near -1.18 to -1.19,
     * continuing rot2's form from segment 4 rather than segment 3's.
     */
    private static PartDefinition boneTail035(PartDefinition parent) {
        PartDefinition part = parent.m_171599_("tail_03_5", CubeListBuilder.m_171558_(),
                PartPose.m_171423_(5.13361F, -4.23426F, 3.2351F, 0.0F, 0.0F, 0.0F));
        part.m_171599_("tail_03_5_rot0", CubeListBuilder.m_171558_().m_171514_(88, 63)
                .m_171481_(-1.8522F, -1.46324F, -1.4151F, 3.7044F, 2.92648F, 2.83021F), PartPose.m_171423_(1.09151F, -0.36232F, 0.46712F, -1.179184F, 0.167889F, -1.8224F));
        part.m_171599_("tail_03_5_rot1", CubeListBuilder.m_171558_().m_171514_(160, 69)
                .m_171481_(-1.2789F, -1.01033F, -1.42896F, 2.5578F, 2.02066F, 2.85792F), PartPose.m_171423_(3.35306F, -0.86122F, 1.36267F, -1.194134F, 0.378482F, -1.541878F));
        return part;
    }

    /**
     * Tip of tail 03. Box depths stay near 2.857 here, the tail 03 depth, while widths drop to
     * 1.4994 and 0.6174.
     */
    private static PartDefinition boneTail036(PartDefinition parent) {
        PartDefinition part = parent.m_171599_("tail_03_6", CubeListBuilder.m_171558_(),
                PartPose.m_171423_(4.52311F, -0.99781F, 1.79109F, 0.0F, 0.0F, 0.0F));
        part.m_171599_("tail_03_6_rot0", CubeListBuilder.m_171558_().m_171514_(215, 69)
                .m_171481_(-0.7497F, -0.59227F, -1.42805F, 1.4994F, 1.18453F, 2.85609F), PartPose.m_171423_(1.18309F, 0.02063F, 0.41116F, -1.225338F, 0.248524F, -1.465067F));
        part.m_171599_("tail_03_6_rot1", CubeListBuilder.m_171558_().m_171514_(59, 70)
                .m_171481_(-0.3087F, -0.24387F, -1.42866F, 0.6174F, 0.48775F, 2.85731F), PartPose.m_171423_(3.53772F, 0.16385F, 1.25011F, -1.222252F, 0.031654F, -1.45503F));
        return part;
    }

    /**
     * Innermost right tail, rooted at (0.31601, 0, 1.3201). rot0's y rotation of 0.172598 is far
     * below the 0.64 to 0.65 used by the other right-hand roots, so tail 04 heads mostly along z
     * and up rather than out to the side.
     */
    private static PartDefinition boneTail041(PartDefinition parent) {
        PartDefinition part = parent.m_171599_("tail_04_1", CubeListBuilder.m_171558_(),
                PartPose.m_171423_(0.31601F, 0.0F, 1.3201F, 0.0F, 0.0F, 0.0F));
        part.m_171599_("tail_04_1_rot0", CubeListBuilder.m_171558_().m_171514_(102, 63)
                .m_171481_(-1.764F, -1.39356F, -1.55256F, 3.528F, 2.78712F, 3.10513F), PartPose.m_171423_(0.20713F, -0.63266F, 1.18811F, 0.483116F, 0.172598F, 0.0F));
        part.m_171599_("tail_04_1_rot1", CubeListBuilder.m_171558_().m_171514_(32, 56)
                .m_171481_(-2.2491F, -1.77679F, -1.55075F, 4.4982F, 3.55358F, 3.10151F), PartPose.m_171423_(0.65975F, -1.90597F, 3.55085F, 0.490378F, 0.206033F, 0.0F));
        // The offsets climb steeply in y (-0.63266, -1.90597, -3.20768) as z grows. Summed over
        // the chain, tail 04 rises about 24.15 units and extends 24.42 along z.
        part.m_171599_("tail_04_1_rot2", CubeListBuilder.m_171558_().m_171514_(18, 48)
                .m_171481_(-2.8224F, -2.22969F, -1.54736F, 5.6448F, 4.45939F, 3.09472F), PartPose.m_171423_(1.19659F, -3.20768F, 5.87459F, 0.508682F, 0.248303F, 0.0F));
        return part;
    }

    /**
     * Segment offset (1.48793, -3.86873, 7.02371): the largest z step of any tail's second
     * segment, matching the long reach of rot2 above.
     */
    private static PartDefinition boneTail042(PartDefinition parent) {
        PartDefinition part = parent.m_171599_("tail_04_2", CubeListBuilder.m_171558_(),
                PartPose.m_171423_(1.48793F, -3.86873F, 7.02371F, 0.0F, 0.0F, 0.0F));
        part.m_171599_("tail_04_2_rot0", CubeListBuilder.m_171558_().m_171514_(0, 39)
                .m_171481_(-3.4398F, -2.71744F, -1.54421F, 6.8796F, 5.43488F, 3.08841F), PartPose.m_171423_(0.34678F, -0.69711F, 1.10844F, 0.540583F, 0.303209F, 0.0F));
        part.m_171599_("tail_04_2_rot1", CubeListBuilder.m_171558_().m_171514_(89, 20)
                .m_171481_(-4.0572F, -3.2052F, -1.42916F, 8.1144F, 6.41038F, 2.85831F), PartPose.m_171423_(1.07243F, -2.12726F, 3.16066F, 0.624545F, 0.381749F, 0.0F));
        part.m_171599_("tail_04_2_rot2", CubeListBuilder.m_171558_().m_171514_(48, 0)
                .m_171481_(-4.41F, -3.4839F, -1.42939F, 8.82F, 6.9678F, 2.85878F), PartPose.m_171423_(1.84673F, -3.61921F, 5.02089F, 0.650087F, 0.407339F, 0.0F));
        return part;
    }

    private static PartDefinition boneTail043(PartDefinition parent) {
        PartDefinition part = parent.m_171599_("tail_04_3", CubeListBuilder.m_171558_(),
                PartPose.m_171423_(2.24214F, -4.37811F, 5.93732F, 0.0F, 0.0F, 0.0F));
        part.m_171599_("tail_04_3_rot0", CubeListBuilder.m_171558_().m_171514_(72, 0)
                .m_171481_(-4.3659F, -3.44906F, -1.42994F, 8.7318F, 6.89812F, 2.85989F), PartPose.m_171423_(0.40942F, -0.82065F, 0.85573F, 0.713191F, 0.446252F, 0.0F));
        part.m_171599_("tail_04_3_rot1", CubeListBuilder.m_171558_().m_171514_(92, 10)
                .m_171481_(-4.1895F, -3.3097F, -1.42833F, 8.379F, 6.61941F, 2.85668F), PartPose.m_171423_(1.21927F, -2.51177F, 2.51878F, 0.768069F, 0.460449F, 0.0F));
        part.m_171599_("tail_04_3_rot2", CubeListBuilder.m_171558_().m_171514_(199, 29)
                .m_171481_(-3.8808F, -3.06583F, -1.42917F, 7.7616F, 6.13166F, 2.85835F), PartPose.m_171423_(2.01023F, -4.29776F, 4.08832F, 0.818732F, 0.473481F, 0.0F));
        return part;
    }

    /**
     * In segment 4, rot2's z rotation is -3.048863, close to -π. Values near ±π can jump sign on
     * the next box without a real change of direction.
     */
    private static PartDefinition boneTail044(PartDefinition parent) {
        PartDefinition part = parent.m_171599_("tail_04_4", CubeListBuilder.m_171558_(),
                PartPose.m_171423_(2.40076F, -5.21329F, 4.85054F, 0.0F, 0.0F, 0.0F));
        part.m_171599_("tail_04_4_rot0", CubeListBuilder.m_171558_().m_171514_(20, 39)
                .m_171481_(-3.4839F, -2.75228F, -1.42994F, 6.9678F, 5.50456F, 2.85989F), PartPose.m_171423_(0.36125F, -0.99336F, 0.67533F, 0.91399F, 0.491194F, 0.0F));
        part.m_171599_("tail_04_4_rot1", CubeListBuilder.m_171558_().m_171514_(36, 48)
                .m_171481_(-2.9988F, -2.36904F, -1.42831F, 5.9976F, 4.7381F, 2.85662F), PartPose.m_171423_(1.06543F, -3.031F, 1.95207F, 0.505287F, -0.990159F, 1.30359F));
        // Texture offset (48, 56) with width 4.851 and depth 2.85679 gives a strip about 15.4
        // wide, ending near u 63.4, just before tail_06_4_rot2's region at (30, 63) on the next
        // row down.
        part.m_171599_("tail_04_4_rot2", CubeListBuilder.m_171558_().m_171514_(48, 56)
                .m_171481_(-2.4255F, -1.91615F, -1.4284F, 4.851F, 3.83229F, 2.85679F), PartPose.m_171423_(1.75258F, -5.15656F, 3.08474F, -1.085889F, -0.428416F, -3.048863F));
        return part;
    }

    /**
     * Segment 5 keeps the z rotation near -2.6 (-2.669908, -2.59297), continuing segment 4's end
     * value instead of flipping.
     */
    private static PartDefinition boneTail045(PartDefinition parent) {
        PartDefinition part = parent.m_171599_("tail_04_5", CubeListBuilder.m_171558_(),
                PartPose.m_171423_(2.09682F, -6.23787F, 3.616F, 0.0F, 0.0F, 0.0F));
        part.m_171599_("tail_04_5_rot0", CubeListBuilder.m_171558_().m_171514_(116, 63)
                .m_171481_(-1.8522F, -1.46324F, -1.42995F, 3.7044F, 2.92648F, 2.85989F), PartPose.m_171423_(0.36174F, -1.11025F, 0.4581F, -1.166847F, 0.37863F, -2.669908F));
        part.m_171599_("tail_04_5_rot1", CubeListBuilder.m_171558_().m_171514_(171, 69)
                .m_171481_(-1.2789F, -1.01033F, -1.42965F, 2.5578F, 2.02066F, 2.8593F), PartPose.m_171423_(1.15055F, -3.33808F, 1.29214F, -1.216742F, 0.526354F, -2.59297F));
        return part;
    }

    /**
     * Tip of tail 04, with widths 1.4994 and 0.6174. Its y offset of -4.45566 is the largest
     * upward step of any tail's last joint.
     */
    private static PartDefinition boneTail046(PartDefinition parent) {
        PartDefinition part = parent.m_171599_("tail_04_6", CubeListBuilder.m_171558_(),
                PartPose.m_171423_(1.57763F, -4.45566F, 1.66809F, 0.0F, 0.0F, 0.0F));
        part.m_171599_("tail_04_6_rot0", CubeListBuilder.m_171558_().m_171514_(224, 69)
                .m_171481_(-0.7497F, -0.59226F, -1.42917F, 1.4994F, 1.18453F, 2.85835F), PartPose.m_171423_(0.47524F, -1.10925F, 0.33969F, -1.28008F, 0.332237F, -2.639543F));
        part.m_171599_("tail_04_6_rot1", CubeListBuilder.m_171558_().m_171514_(66, 70)
                .m_171481_(-0.3087F, -0.24388F, -1.42967F, 0.6174F, 0.48775F, 2.85933F), PartPose.m_171423_(1.49848F, -3.30106F, 0.99638F, -1.313546F, 0.114197F, -2.643023F));
        return part;
    }

    /**
     * Tail 05's root exactly mirrors tail 04's (-0.31601, 0, 1.3201), but its boxes do not. rot0
     * turns (0.81395, -0.449283) where tail 04 used (0.483116, 0.172598), so the left inner tail
     * leans farther out and up.
     */
    private static PartDefinition boneTail051(PartDefinition parent) {
        PartDefinition part = parent.m_171599_("tail_05_1", CubeListBuilder.m_171558_(),
                PartPose.m_171423_(-0.31601F, 0.0F, 1.3201F, 0.0F, 0.0F, 0.0F));
        part.m_171599_("tail_05_1_rot0", CubeListBuilder.m_171558_().m_171514_(210, 63)
                .m_171481_(-1.764F, -1.39356F, -1.34096F, 3.528F, 2.78712F, 2.68193F), PartPose.m_171423_(-0.35079F, -0.85517F, 0.72752F, 0.81395F, -0.449283F, 0.0F));
        part.m_171599_("tail_05_1_rot1", CubeListBuilder.m_171558_().m_171514_(230, 62)
                .m_171481_(-2.2491F, -1.77679F, -1.33394F, 4.4982F, 3.55358F, 2.66789F), PartPose.m_171423_(-1.06758F, -2.59555F, 2.12707F, 0.857969F, -0.498702F, 0.0F));
        part.m_171599_("tail_05_1_rot2", CubeListBuilder.m_171558_().m_171514_(196, 55)
                .m_171481_(-2.8224F, -2.2297F, -1.31917F, 5.6448F, 4.45939F, 2.63834F), PartPose.m_171423_(-1.82777F, -4.42013F, 3.34797F, 0.947188F, -0.622835F, 0.0F));
        return part;
    }

    /**
     * Each segment offset here has y between -5.3 and -6.0 (-5.35949, -5.88989, -5.97758 over
     * segments 2 to 4), which is why this tail climbs the highest of the eight, about 26.06 units.
     */
    private static PartDefinition boneTail052(PartDefinition parent) {
        PartDefinition part = parent.m_171599_("tail_05_2", CubeListBuilder.m_171558_(),
                PartPose.m_171423_(-2.22196F, -5.35949F, 3.89683F, 0.0F, 0.0F, 0.0F));
        part.m_171599_("tail_05_2_rot0", CubeListBuilder.m_171558_().m_171514_(140, 39)
                .m_171481_(-3.4398F, -2.71744F, -1.30981F, 6.8796F, 5.43488F, 2.61962F), PartPose.m_171423_(-0.39893F, -0.96523F, 0.47884F, 0.997452F, -0.694611F, 0.0F));
        part.m_171599_("tail_05_2_rot1", CubeListBuilder.m_171558_().m_171514_(221, 29)
                .m_171481_(-4.0572F, -3.20519F, -1.25727F, 8.1144F, 6.41038F, 2.51455F), PartPose.m_171423_(-1.19489F, -2.9145F, 1.25827F, 1.102311F, -0.922767F, 0.0F));
        // Same 8.82 × 6.9678 peak box as every tail. Tail 05 gives it a depth of 2.51562, the
        // thinnest of the eight at this slot.
        part.m_171599_("tail_05_2_rot2", CubeListBuilder.m_171558_().m_171514_(115, 10)
                .m_171481_(-4.41F, -3.4839F, -1.25781F, 8.82F, 6.9678F, 2.51562F), PartPose.m_171423_(-1.98287F, -4.89422F, 1.82934F, 1.125345F, -0.965553F, 0.0F));
        return part;
    }

    private static PartDefinition boneTail053(PartDefinition parent) {
        PartDefinition part = parent.m_171599_("tail_05_3", CubeListBuilder.m_171558_(),
                PartPose.m_171423_(-2.37382F, -5.88989F, 2.09982F, 0.0F, 0.0F, 0.0F));
        part.m_171599_("tail_05_3_rot0", CubeListBuilder.m_171558_().m_171514_(138, 10)
                .m_171481_(-4.3659F, -3.44906F, -1.25785F, 8.7318F, 6.89812F, 2.5157F), PartPose.m_171423_(-0.37738F, -1.00299F, 0.26274F, 1.14093F, -0.962611F, 0.0F));
        part.m_171599_("tail_05_3_rot1", CubeListBuilder.m_171558_().m_171514_(111, 20)
                .m_171481_(-4.1895F, -3.3097F, -1.25766F, 8.379F, 6.61941F, 2.51532F), PartPose.m_171423_(-1.11181F, -3.00487F, 0.82851F, 1.132389F, -0.867068F, 0.0F));
        part.m_171599_("tail_05_3_rot2", CubeListBuilder.m_171558_().m_171514_(86, 30)
                .m_171481_(-3.8808F, -3.06582F, -1.25653F, 7.7616F, 6.13166F, 2.51305F), PartPose.m_171423_(-1.80928F, -4.99067F, 1.48508F, 1.109313F, -0.766485F, 0.0F));
        return part;
    }

    /**
     * On the left-hand tails rot2 of segment 4 gets a positive z rotation, here 2.656391. This is
     * the mirror of the negative values on tails 01 to 04.
     */
    private static PartDefinition boneTail054(PartDefinition parent) {
        PartDefinition part = parent.m_171599_("tail_05_4", CubeListBuilder.m_171558_(),
                PartPose.m_171423_(-2.1497F, -5.97758F, 1.83862F, 0.0F, 0.0F, 0.0F));
        part.m_171599_("tail_05_4_rot0", CubeListBuilder.m_171558_().m_171514_(159, 39)
                .m_171481_(-3.4839F, -2.75227F, -1.2576F, 6.9678F, 5.50456F, 2.51521F), PartPose.m_171423_(-0.32461F, -0.97235F, 0.40761F, 1.078849F, -0.672529F, 0.0F));
        part.m_171599_("tail_05_4_rot1", CubeListBuilder.m_171558_().m_171514_(54, 48)
                .m_171481_(-2.9988F, -2.36905F, -1.25785F, 5.9976F, 4.7381F, 2.5157F), PartPose.m_171423_(-0.95251F, -2.85522F, 1.35963F, 0.110882F, -1.051283F, 1.121703F));
        part.m_171599_("tail_05_4_rot2", CubeListBuilder.m_171558_().m_171514_(0, 63)
                .m_171481_(-2.4255F, -1.91615F, -1.25785F, 4.851F, 3.83229F, 2.5157F), PartPose.m_171423_(-1.55908F, -4.67629F, 2.44847F, -1.0317F, -0.279712F, 2.656391F));
        return part;
    }

    /**
     * Its two z rotations, 3.113291 and -3.076489, look opposite but differ by 6.18978. That is
     * only about 0.093 radians short of a full turn (2π ≈ 6.28319), so the boxes are nearly
     * aligned.
     */
    private static PartDefinition boneTail055(PartDefinition parent) {
        PartDefinition part = parent.m_171599_("tail_05_5", CubeListBuilder.m_171558_(),
                PartPose.m_171423_(-1.86237F, -5.58682F, 2.99289F, 0.0F, 0.0F, 0.0F));
        part.m_171599_("tail_05_5_rot0", CubeListBuilder.m_171558_().m_171514_(74, 69)
                .m_171481_(-1.8522F, -1.46324F, -1.25713F, 3.7044F, 2.92648F, 2.51426F), PartPose.m_171423_(-0.29383F, -0.82425F, 0.67106F, -0.855177F, 0.383025F, 3.113291F));
        part.m_171599_("tail_05_5_rot1", CubeListBuilder.m_171558_().m_171514_(182, 69)
                .m_171481_(-1.2789F, -1.01032F, -1.25664F, 2.5578F, 2.02066F, 2.51328F), PartPose.m_171423_(-0.87992F, -2.44827F, 2.04217F, -0.7849F, 0.456369F, -3.076489F));
        return part;
    }

    /**
     * Tip of tail 05. z rotations of 3.061371 and 2.893394 stay on the positive side of π and
     * continue the turn from segment 5.
     */
    private static PartDefinition boneTail056(PartDefinition parent) {
        PartDefinition part = parent.m_171599_("tail_05_6", CubeListBuilder.m_171558_(),
                PartPose.m_171423_(-1.17218F, -3.24804F, 2.7422F, 0.0F, 0.0F, 0.0F));
        part.m_171599_("tail_05_6_rot0", CubeListBuilder.m_171558_().m_171514_(9, 70)
                .m_171481_(-0.7497F, -0.59227F, -1.25641F, 1.4994F, 1.18453F, 2.51281F), PartPose.m_171423_(-0.28681F, -0.72391F, 0.77996F, -0.741755F, 0.284255F, 3.061371F));
        part.m_171599_("tail_05_6_rot1", CubeListBuilder.m_171558_().m_171514_(0, 74)
                .m_171481_(-0.3087F, -0.24388F, -1.25737F, 0.6174F, 0.48775F, 2.51472F), PartPose.m_171423_(-0.84801F, -2.06156F, 2.4343F, -0.644145F, 0.131009F, 2.893394F));
        return part;
    }

    /**
     * Tail 06 mirrors tail 03's root at (-0.9261, 0, 1.41152). rot0 turns -0.818719 about y, the
     * strongest sideways start of the left-hand tails.
     */
    private static PartDefinition boneTail061(PartDefinition parent) {
        PartDefinition part = parent.m_171599_("tail_06_1", CubeListBuilder.m_171558_(),
                PartPose.m_171423_(-0.9261F, 0.0F, 1.41152F, 0.0F, 0.0F, 0.0F));
        part.m_171599_("tail_06_1_rot0", CubeListBuilder.m_171558_().m_171514_(87, 69)
                .m_171481_(-1.764F, -1.39356F, -1.36492F, 3.528F, 2.78712F, 2.72984F), PartPose.m_171423_(-0.7109F, -0.69704F, 0.66504F, 0.6214F, -0.818719F, 0.0F));
        part.m_171599_("tail_06_1_rot1", CubeListBuilder.m_171558_().m_171514_(15, 63)
                .m_171481_(-2.2491F, -1.77679F, -1.3625F, 4.4982F, 3.55358F, 2.72501F), PartPose.m_171423_(-2.16457F, -2.06059F, 1.98773F, 0.591582F, -0.846096F, 0.0F));
        part.m_171599_("tail_06_1_rot2", CubeListBuilder.m_171558_().m_171514_(213, 55)
                .m_171481_(-2.8224F, -2.2297F, -1.3638F, 5.6448F, 4.45939F, 2.72761F), PartPose.m_171423_(-3.70214F, -3.32758F, 3.30788F, 0.525828F, -0.875946F, 0.0F));
        return part;
    }

    /**
     * Segment 2 offset (-4.49695, -3.92805, 3.97037). The x rotation falls across its boxes
     * (0.473178 to 0.407737), the opposite trend to tail 05.
     */
    private static PartDefinition boneTail062(PartDefinition parent) {
        PartDefinition part = parent.m_171599_("tail_06_2", CubeListBuilder.m_171558_(),
                PartPose.m_171423_(-4.49695F, -3.92805F, 3.97037F, 0.0F, 0.0F, 0.0F));
        part.m_171599_("tail_06_2_rot0", CubeListBuilder.m_171558_().m_171514_(40, 39)
                .m_171481_(-3.4398F, -2.71744F, -1.37069F, 6.8796F, 5.43488F, 2.74139F), PartPose.m_171423_(-0.79676F, -0.54794F, 0.71458F, 0.473178F, -0.83972F, 0.0F));
        part.m_171599_("tail_06_2_rot1", CubeListBuilder.m_171558_().m_171514_(0, 30)
                .m_171481_(-4.0572F, -3.20519F, -1.29122F, 8.1144F, 6.41038F, 2.58243F), PartPose.m_171423_(-2.3796F, -1.5794F, 2.08579F, 0.441059F, -0.87489F, 0.0F));
        part.m_171599_("tail_06_2_rot2", CubeListBuilder.m_171558_().m_171514_(161, 10)
                .m_171481_(-4.41F, -3.4839F, -1.29061F, 8.82F, 6.9678F, 2.58122F), PartPose.m_171423_(-3.95985F, -2.51185F, 3.41283F, 0.407737F, -0.869695F, 0.0F));
        return part;
    }

    /**
     * Segment 3 continues outward in x (-4.75402 offset) while the y rotation deepens from
     * -0.865513 to -0.954984.
     */
    private static PartDefinition boneTail063(PartDefinition parent) {
        PartDefinition part = parent.m_171599_("tail_06_3", CubeListBuilder.m_171558_(),
                PartPose.m_171423_(-4.75402F, -2.96077F, 4.08324F, 0.0F, 0.0F, 0.0F));
        part.m_171599_("tail_06_3_rot0", CubeListBuilder.m_171558_().m_171514_(184, 10)
                .m_171481_(-4.3659F, -3.44906F, -1.29122F, 8.7318F, 6.89812F, 2.58243F), PartPose.m_171423_(-0.80085F, -0.4203F, 0.68182F, 0.380176F, -0.865513F, 0.0F));
        part.m_171599_("tail_06_3_rot1", CubeListBuilder.m_171558_().m_171514_(133, 20)
                .m_171481_(-4.1895F, -3.3097F, -1.29102F, 8.379F, 6.61941F, 2.58204F), PartPose.m_171423_(-2.45793F, -1.2115F, 2.00535F, 0.333655F, -0.927631F, 0.0F));
        part.m_171599_("tail_06_3_rot2", CubeListBuilder.m_171558_().m_171514_(107, 30)
                .m_171481_(-3.8808F, -3.06583F, -1.29012F, 7.7616F, 6.13166F, 2.58025F), PartPose.m_171423_(-4.18969F, -1.9434F, 3.26661F, 0.324689F, -0.954984F, 0.0F));
        return part;
    }

    /**
     * Segment 4 switches form as the other tails do. rot1 gets z 0.832471 with a negative x, and
     * rot2 (-1.193801, -0.094926, 1.848272) has a positive z, as on the left-hand side.
     */
    private static PartDefinition boneTail064(PartDefinition parent) {
        PartDefinition part = parent.m_171599_("tail_06_4", CubeListBuilder.m_171558_(),
                PartPose.m_171423_(-5.06523F, -2.30443F, 3.88615F, 0.0F, 0.0F, 0.0F));
        part.m_171599_("tail_06_4_rot0", CubeListBuilder.m_171558_().m_171514_(60, 39)
                .m_171481_(-3.4839F, -2.75228F, -1.29122F, 6.9678F, 5.50456F, 2.58243F), PartPose.m_171423_(-0.9248F, -0.33933F, 0.55899F, 0.304267F, -1.027115F, 0.0F));
        part.m_171599_("tail_06_4_rot1", CubeListBuilder.m_171558_().m_171514_(72, 48)
                .m_171481_(-2.9988F, -2.36905F, -1.28939F, 5.9976F, 4.7381F, 2.57879F), PartPose.m_171423_(-2.80684F, -1.01123F, 1.62036F, -0.442317F, -1.057021F, 0.832471F));
        part.m_171599_("tail_06_4_rot2", CubeListBuilder.m_171558_().m_171514_(30, 63)
                .m_171481_(-2.4255F, -1.91615F, -1.28938F, 4.851F, 3.83229F, 2.57876F), PartPose.m_171423_(-4.76464F, -1.66982F, 2.53723F, -1.193801F, -0.094926F, 1.848272F));
        return part;
    }

    /**
     * Both boxes keep the z rotation near 2 (2.066697, 1.99439), carrying segment 4's end form
     * into the two-box segments.
     */
    private static PartDefinition boneTail065(PartDefinition parent) {
        PartDefinition part = parent.m_171599_("tail_06_5", CubeListBuilder.m_171558_(),
                PartPose.m_171423_(-5.76521F, -1.99584F, 2.95173F, 0.0F, 0.0F, 0.0F));
        part.m_171599_("tail_06_5_rot0", CubeListBuilder.m_171558_().m_171514_(100, 69)
                .m_171481_(-1.8522F, -1.46324F, -1.29026F, 3.7044F, 2.92648F, 2.58052F), PartPose.m_171423_(-1.03717F, -0.32318F, 0.31754F, -1.228122F, 0.582679F, 2.066697F));
        part.m_171599_("tail_06_5_rot1", CubeListBuilder.m_171558_().m_171514_(193, 69)
                .m_171481_(-1.2789F, -1.01033F, -1.29122F, 2.5578F, 2.02066F, 2.58243F), PartPose.m_171423_(-3.13803F, -0.96375F, 0.8602F, -1.330696F, 0.581207F, 1.99439F));
        return part;
    }

    /**
     * Tip of tail 06. It is reached through six zero-rotation offsets, so its rest position is the
     * plain sum of them, the same as every other tail.
     */
    private static PartDefinition boneTail066(PartDefinition parent) {
        PartDefinition part = parent.m_171599_("tail_06_6", CubeListBuilder.m_171558_(),
                PartPose.m_171423_(-4.20174F, -1.28115F, 1.08532F, 0.0F, 0.0F, 0.0F));
        part.m_171599_("tail_06_6_rot0", CubeListBuilder.m_171558_().m_171514_(18, 70)
                .m_171481_(-0.7497F, -0.59227F, -1.2908F, 1.4994F, 1.18453F, 2.58159F), PartPose.m_171423_(-1.07356F, -0.30791F, 0.18629F, -1.398855F, 0.277959F, 1.897725F));
        part.m_171599_("tail_06_6_rot1", CubeListBuilder.m_171558_().m_171514_(7, 74)
                .m_171481_(-0.3087F, -0.24388F, -1.29045F, 0.6174F, 0.48775F, 2.58089F), PartPose.m_171423_(-3.22476F, -0.87557F, 0.60189F, -1.366637F, 0.040784F, 1.815761F));
        return part;
    }

    /**
     * Tail 07 mirrors tail 02's root at (-1.38895, 0, 1.50293). Its first segment turns about
     * -0.63 to -0.70 about y, close to the negatives of tail 02's 0.64 to 0.72.
     */
    private static PartDefinition boneTail071(PartDefinition parent) {
        PartDefinition part = parent.m_171599_("tail_07_1", CubeListBuilder.m_171558_(),
                PartPose.m_171423_(-1.38895F, 0.0F, 1.50293F, 0.0F, 0.0F, 0.0F));
        part.m_171599_("tail_07_1_rot0", CubeListBuilder.m_171558_().m_171514_(130, 63)
                .m_171481_(-1.764F, -1.39356F, -1.48924F, 3.528F, 2.78712F, 2.97846F), PartPose.m_171423_(-0.7082F, -0.52437F, 0.96438F, 0.413046F, -0.633417F, 0.0F));
        part.m_171599_("tail_07_1_rot1", CubeListBuilder.m_171558_().m_171514_(45, 63)
                .m_171481_(-2.2491F, -1.77679F, -1.48768F, 4.4982F, 3.55358F, 2.97536F), PartPose.m_171423_(-2.13726F, -1.55386F, 2.89218F, 0.397457F, -0.642367F, 0.0F));
        part.m_171599_("tail_07_1_rot2", CubeListBuilder.m_171558_().m_171514_(90, 48)
                .m_171481_(-2.8224F, -2.22969F, -1.48847F, 5.6448F, 4.45939F, 2.97696F), PartPose.m_171423_(-3.65807F, -2.4439F, 4.81306F, 0.299242F, -0.696005F, 0.0F));
        return part;
    }

    /**
     * This joint lies beyond tail_07_1's rot2 at (-3.65807, -2.4439, 4.81306), preserving the
     * end-to-end chaining.
     */
    private static PartDefinition boneTail072(PartDefinition parent) {
        PartDefinition part = parent.m_171599_("tail_07_2", CubeListBuilder.m_171558_(),
                PartPose.m_171423_(-4.45801F, -2.82881F, 5.77053F, 0.0F, 0.0F, 0.0F));
        part.m_171599_("tail_07_2_rot0", CubeListBuilder.m_171558_().m_171514_(80, 39)
                .m_171481_(-3.4398F, -2.71744F, -1.4892F, 6.8796F, 5.43488F, 2.97838F), PartPose.m_171423_(-0.8242F, -0.28974F, 0.97118F, 0.223663F, -0.703716F, 0.0F));
        part.m_171599_("tail_07_2_rot1", CubeListBuilder.m_171558_().m_171514_(155, 20)
                .m_171481_(-4.0572F, -3.20519F, -1.3861F, 8.1144F, 6.41038F, 2.77219F), PartPose.m_171423_(-2.49277F, -0.80192F, 2.78847F, 0.183983F, -0.784362F, 0.0F));
        part.m_171599_("tail_07_2_rot2", CubeListBuilder.m_171558_().m_171514_(96, 0)
                .m_171481_(-4.41F, -3.4839F, -1.38737F, 8.82F, 6.9678F, 2.77474F), PartPose.m_171423_(-4.19704F, -1.1975F, 4.47818F, 0.142751F, -0.794973F, 0.0F));
        return part;
    }

    /**
     * The x rotation stays near 0.092 to 0.094 across this segment while y rotation deepens to
     * -0.969158, so tail 07 flattens out sideways here.
     */
    private static PartDefinition boneTail073(PartDefinition parent) {
        PartDefinition part = parent.m_171599_("tail_07_3", CubeListBuilder.m_171558_(),
                PartPose.m_171423_(-5.05695F, -1.37064F, 5.32178F, 0.0F, 0.0F, 0.0F));
        part.m_171599_("tail_07_3_rot0", CubeListBuilder.m_171558_().m_171514_(120, 0)
                .m_171481_(-4.3659F, -3.44906F, -1.38725F, 8.7318F, 6.89812F, 2.77448F), PartPose.m_171423_(-0.91431F, -0.11447F, 0.79481F, 0.094214F, -0.855206F, 0.0F));
        part.m_171599_("tail_07_3_rot1", CubeListBuilder.m_171558_().m_171514_(207, 10)
                .m_171481_(-4.1895F, -3.3097F, -1.38524F, 8.379F, 6.61941F, 2.77049F), PartPose.m_171423_(-2.78085F, -0.34135F, 2.33605F, 0.092629F, -0.905959F, 0.0F));
        part.m_171599_("tail_07_3_rot2", CubeListBuilder.m_171558_().m_171514_(22, 30)
                .m_171481_(-3.8808F, -3.06583F, -1.38737F, 7.7616F, 6.13166F, 2.77474F), PartPose.m_171423_(-4.73211F, -0.56579F, 3.76837F, 0.092201F, -0.969158F, 0.0F));
        return part;
    }

    /**
     * Segment 4 of tail 07: rot1 z 0.794826, and rot2 (-1.248726, -0.104451, 1.803125), close to
     * tail 06's matching box.
     */
    private static PartDefinition boneTail074(PartDefinition parent) {
        PartDefinition part = parent.m_171599_("tail_07_4", CubeListBuilder.m_171558_(),
                PartPose.m_171423_(-5.73115F, -0.67784F, 4.45425F, 0.0F, 0.0F, 0.0F));
        part.m_171599_("tail_07_4_rot0", CubeListBuilder.m_171558_().m_171514_(100, 39)
                .m_171481_(-3.4839F, -2.75227F, -1.38638F, 6.9678F, 5.50456F, 2.77275F), PartPose.m_171423_(-1.06678F, -0.16981F, 0.55865F, 0.140087F, -1.088389F, 0.0F));
        part.m_171599_("tail_07_4_rot1", CubeListBuilder.m_171558_().m_171514_(108, 48)
                .m_171481_(-2.9988F, -2.36904F, -1.38436F, 5.9976F, 4.7381F, 2.76872F), PartPose.m_171423_(-3.22258F, -0.55546F, 1.60933F, -0.541687F, -1.078237F, 0.794826F));
        part.m_171599_("tail_07_4_rot2", CubeListBuilder.m_171558_().m_171514_(64, 56)
                .m_171481_(-2.4255F, -1.91615F, -1.38551F, 4.851F, 3.83229F, 2.77101F), PartPose.m_171423_(-5.42425F, -1.07577F, 2.48397F, -1.248726F, -0.104451F, 1.803125F));
        return part;
    }

    /**
     * Two boxes at widths 3.7044 and 2.5578 with depth about 2.77, the tail 07 depth.
     */
    private static PartDefinition boneTail075(PartDefinition parent) {
        PartDefinition part = parent.m_171599_("tail_07_5", CubeListBuilder.m_171558_(),
                PartPose.m_171423_(-6.53691F, -1.38025F, 2.86657F, 0.0F, 0.0F, 0.0F));
        part.m_171599_("tail_07_5_rot0", CubeListBuilder.m_171558_().m_171514_(113, 69)
                .m_171481_(-1.8522F, -1.46324F, -1.38625F, 3.7044F, 2.92648F, 2.77251F), PartPose.m_171423_(-1.11031F, -0.38723F, 0.30973F, -1.262757F, 0.573323F, 2.077264F));
        part.m_171599_("tail_07_5_rot1", CubeListBuilder.m_171558_().m_171514_(204, 69)
                .m_171481_(-1.2789F, -1.01033F, -1.38737F, 2.5578F, 2.02066F, 2.77474F), PartPose.m_171423_(-3.31987F, -1.21668F, 0.89728F, -1.292319F, 0.590907F, 2.111241F));
        return part;
    }

    /**
     * Tip of tail 07; a leaf bone whose return value create() discards.
     */
    private static PartDefinition boneTail076(PartDefinition parent) {
        PartDefinition part = parent.m_171599_("tail_07_6", CubeListBuilder.m_171558_(),
                PartPose.m_171423_(-4.4191F, -1.65891F, 1.17509F, 0.0F, 0.0F, 0.0F));
        part.m_171599_("tail_07_6_rot0", CubeListBuilder.m_171558_().m_171514_(27, 70)
                .m_171481_(-0.7497F, -0.59227F, -1.3872F, 1.4994F, 1.18453F, 2.77441F), PartPose.m_171423_(-1.08028F, -0.48491F, 0.28032F, -1.325741F, 0.319036F, 2.070991F));
        part.m_171599_("tail_07_6_rot1", CubeListBuilder.m_171558_().m_171514_(14, 74)
                .m_171481_(-0.3087F, -0.24388F, -1.38719F, 0.6174F, 0.48775F, 2.77437F), PartPose.m_171423_(-3.21535F, -1.46713F, 0.90817F, -1.279703F, 0.098924F, 2.040953F));
        return part;
    }

    /**
     * Outermost left tail, mirroring tail 01's root at (-1.63098, 0, 1.59435). The first segment
     * is the deepest in the file at 3.23374, against about 2.99 for its later boxes.
     */
    private static PartDefinition boneTail081(PartDefinition parent) {
        PartDefinition part = parent.m_171599_("tail_08_1", CubeListBuilder.m_171558_(),
                PartPose.m_171423_(-1.63098F, 0.0F, 1.59435F, 0.0F, 0.0F, 0.0F));
        // The x rotation stays almost zero through this tail's first segments (0.020687, 0.012249,
        // -0.004088). Tail 08 therefore keeps near the anchor's height while it spreads out, and
        // its tip sits only about 3.64 units up.
        part.m_171599_("tail_08_1_rot0", CubeListBuilder.m_171558_().m_171514_(60, 63)
                .m_171481_(-1.764F, -1.39356F, -1.61687F, 3.528F, 2.78712F, 3.23374F), PartPose.m_171423_(-0.72566F, -0.02934F, 1.21826F, 0.020687F, -0.537216F, 0.0F));
        part.m_171599_("tail_08_1_rot1", CubeListBuilder.m_171558_().m_171514_(80, 56)
                .m_171481_(-2.2491F, -1.7768F, -1.6156F, 4.4982F, 3.55358F, 3.23119F), PartPose.m_171423_(-2.19609F, -0.07603F, 3.64211F, 0.012249F, -0.553379F, 0.0F));
        part.m_171599_("tail_08_1_rot2", CubeListBuilder.m_171558_().m_171514_(126, 48)
                .m_171481_(-2.8224F, -2.2297F, -1.60916F, 5.6448F, 4.45939F, 3.21832F), PartPose.m_171423_(-3.76762F, -0.08762F, 5.99176F, -0.004088F, -0.625775F, 0.0F));
        return part;
    }

    /**
     * The y offset of -0.08185 here and -0.07648 in segment 3 keeps the chain nearly level. Tail
     * 01's matching steps are -2.7402 and -2.01442.
     */
    private static PartDefinition boneTail082(PartDefinition parent) {
        PartDefinition part = parent.m_171599_("tail_08_2", CubeListBuilder.m_171558_(),
                PartPose.m_171423_(-4.59439F, -0.08185F, 7.13581F, 0.0F, 0.0F, 0.0F));
        part.m_171599_("tail_08_2_rot0", CubeListBuilder.m_171558_().m_171514_(128, 30)
                .m_171481_(-3.4398F, -2.71744F, -1.60644F, 6.8796F, 5.43488F, 3.21288F), PartPose.m_171423_(-0.85652F, 0.00142F, 1.11898F, -0.001007F, -0.653318F, 0.0F));
        part.m_171599_("tail_08_2_rot1", CubeListBuilder.m_171558_().m_171514_(230, 10)
                .m_171481_(-4.0572F, -3.20519F, -1.49598F, 8.1144F, 6.41038F, 2.99196F), PartPose.m_171423_(-2.59775F, -0.00327F, 3.20712F, 0.004651F, -0.739866F, 0.0F));
        part.m_171599_("tail_08_2_rot2", CubeListBuilder.m_171558_().m_171514_(144, 0)
                .m_171481_(-4.41F, -3.4839F, -1.49625F, 8.82F, 6.9678F, 2.9925F), PartPose.m_171423_(-4.42418F, -0.04293F, 5.0899F, 0.025569F, -0.800554F, 0.0F));
        return part;
    }

    /**
     * Widths 8.7318, 8.379, 7.7616 follow the shared taper; the y rotation deepens from -0.84378
     * to -0.991796.
     */
    private static PartDefinition boneTail083(PartDefinition parent) {
        PartDefinition part = parent.m_171599_("tail_08_3", CubeListBuilder.m_171558_(),
                PartPose.m_171423_(-5.36591F, -0.07648F, 6.00351F, 0.0F, 0.0F, 0.0F));
        part.m_171599_("tail_08_3_rot0", CubeListBuilder.m_171558_().m_171514_(168, 0)
                .m_171481_(-4.3659F, -3.44906F, -1.4945F, 8.7318F, 6.89812F, 2.98899F), PartPose.m_171423_(-0.97848F, -0.05963F, 0.87042F, 0.045502F, -0.84378F, 0.0F));
        part.m_171599_("tail_08_3_rot1", CubeListBuilder.m_171558_().m_171514_(0, 20)
                .m_171481_(-4.1895F, -3.30971F, -1.49625F, 8.379F, 6.61941F, 2.9925F), PartPose.m_171423_(-2.97351F, -0.20589F, 2.56655F, 0.066048F, -0.888612F, 0.0F));
        part.m_171599_("tail_08_3_rot2", CubeListBuilder.m_171558_().m_171514_(177, 20)
                .m_171481_(-3.8808F, -3.06583F, -1.49602F, 7.7616F, 6.13166F, 2.99203F), PartPose.m_171423_(-5.08093F, -0.44583F, 4.10542F, 0.117096F, -0.991796F, 0.0F));
        return part;
    }

    /**
     * Segment 4 switches form as on the other tails. rot1 is (-0.510168, -1.044584, 0.780729) and
     * rot2 (-1.176966, -0.076729, 1.796864), with a positive z like the other left-hand tails.
     */
    private static PartDefinition boneTail084(PartDefinition parent) {
        PartDefinition part = parent.m_171599_("tail_08_4", CubeListBuilder.m_171558_(),
                PartPose.m_171423_(-6.17181F, -0.59914F, 4.81857F, 0.0F, 0.0F, 0.0F));
        part.m_171599_("tail_08_4_rot0", CubeListBuilder.m_171558_().m_171514_(120, 39)
                .m_171481_(-3.4839F, -2.75228F, -1.49372F, 6.9678F, 5.50456F, 2.98745F), PartPose.m_171423_(-1.12403F, -0.1948F, 0.64456F, 0.149221F, -1.050137F, 0.0F));
        part.m_171599_("tail_08_4_rot1", CubeListBuilder.m_171558_().m_171514_(144, 48)
                .m_171481_(-2.9988F, -2.36905F, -1.49537F, 5.9976F, 4.7381F, 2.99075F), PartPose.m_171423_(-3.40207F, -0.6312F, 1.86406F, -0.510168F, -1.044584F, 0.780729F));
        part.m_171599_("tail_08_4_rot2", CubeListBuilder.m_171558_().m_171514_(96, 56)
                .m_171481_(-2.4255F, -1.91615F, -1.49625F, 4.851F, 3.83229F, 2.9925F), PartPose.m_171423_(-5.7286F, -1.18209F, 2.94116F, -1.176966F, -0.076729F, 1.796864F));
        return part;
    }

    /**
     * Offset (-6.90113, -1.49139, 3.44333) is the largest x step of any segment 5, pushing tail 08
     * farthest from the centre line.
     */
    private static PartDefinition boneTail085(PartDefinition parent) {
        PartDefinition part = parent.m_171599_("tail_08_5", CubeListBuilder.m_171558_(),
                PartPose.m_171423_(-6.90113F, -1.49139F, 3.44333F, 0.0F, 0.0F, 0.0F));
        part.m_171599_("tail_08_5_rot0", CubeListBuilder.m_171558_().m_171514_(144, 63)
                .m_171481_(-1.8522F, -1.46324F, -1.4959F, 3.7044F, 2.92648F, 2.99181F), PartPose.m_171423_(-1.16751F, -0.32714F, 0.50174F, -1.087161F, 0.605347F, 2.134433F));
        part.m_171599_("tail_08_5_rot1", CubeListBuilder.m_171558_().m_171514_(126, 69)
                .m_171481_(-1.2789F, -1.01033F, -1.49625F, 2.5578F, 2.02066F, 2.9925F), PartPose.m_171423_(-3.49087F, -1.0229F, 1.50427F, -1.076219F, 0.637077F, 2.189929F));
        return part;
    }

    /**
     * Tip of tail 08. The summed chain ends about (-29.31, -3.64, 25.00) from tail_anchor,
     * reaching farther in x and z than tail 01's (28.03, -5.39, 14.34) despite the mirrored roots.
     */
    private static PartDefinition boneTail086(PartDefinition parent) {
        PartDefinition part = parent.m_171599_("tail_08_6", CubeListBuilder.m_171558_(),
                PartPose.m_171423_(-4.64673F, -1.39151F, 2.00506F, 0.0F, 0.0F, 0.0F));
        // Texture offset (233, 69) for a 1.4994-wide, 2.99235-deep box uses about 2 × (1.4994 +
        // 2.99235) ≈ 8.98 columns, ending near u 242.
        part.m_171599_("tail_08_6_rot0", CubeListBuilder.m_171558_().m_171514_(233, 69)
                .m_171481_(-0.7497F, -0.59227F, -1.49618F, 1.4994F, 1.18453F, 2.99235F), PartPose.m_171423_(-1.14025F, -0.38746F, 0.5217F, -1.12499F, 0.397863F, 2.081444F));
        part.m_171599_("tail_08_6_rot1", CubeListBuilder.m_171558_().m_171514_(44, 70)
                .m_171481_(-0.3087F, -0.24388F, -1.4962F, 0.6174F, 0.48775F, 2.9924F), PartPose.m_171423_(-3.40547F, -1.18725F, 1.57912F, -1.143679F, 0.1713F, 1.999548F));
        return part;
    }
}
