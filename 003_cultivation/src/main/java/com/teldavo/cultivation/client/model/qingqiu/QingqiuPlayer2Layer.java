/*
 * Builds a static model layer for a player-shaped rig that adds two ears on the head and two
 * six-segment tails hung from the body, then packages it with a 128 by 128 texture size. create()
 * calls one helper per bone, parents before children, and each helper attaches its named bone
 * under the part it is handed and returns that bone for the next link. Each named bone is an empty
 * pivot with zero rotation, and the visible boxes sit in its "_rotN" children, which carry their
 * own offset and tilt. The right ear and the second tail repeat the left ear and the first tail
 * mirrored across the x axis.
 */
package com.teldavo.cultivation.client.model.qingqiu;

import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;

/**
 * Holds only static builders, and the private constructor below means it is never instantiated.
 */
public final class QingqiuPlayer2Layer {

    private QingqiuPlayer2Layer() {
    }

    /**
     * Returns a fresh mesh on every call, so callers get independent definitions. The order of the
     * calls below is required because each helper needs its parent's PartDefinition, and a link
     * cannot be attached before the link it hangs from exists.
     */
    public static LayerDefinition create() {
        MeshDefinition meshdefinition = new MeshDefinition();
        // The part obtained from the new mesh is the top of the hierarchy, and everything else is
        // attached beneath it through root.
        PartDefinition partdefinition = meshdefinition.m_171576_();

        // The body and head are both siblings under root, so ears follow the head bone while both
        // tails follow the body bone through tail_anchor.
        PartDefinition root = boneRoot(partdefinition);
        PartDefinition player_body = bonePlayerBody(root);
        PartDefinition player_head = bonePlayerHead(root);
        // tail_anchor is the shared attachment point for both tail chains, so moving it moves both
        // tails together.
        PartDefinition tail_anchor = boneTailAnchor(player_body);
        // Ear helpers return their bone, but nothing attaches to the ears, so the return values
        // are dropped here.
        boneEarL(player_head);
        boneEarR(player_head);
        // Each step of this chain passes the returned bone as the next parent. Since every tail
        // bone has zero rotation, pivots simply add: the tip tail_01_6 sits at x 0.40561 - 3.26361
        // - 3.11602 - 3.41068 - 2.75099 - 0.84638 = -12.98, y -7.22, z 7.92 relative to
        // tail_anchor.
        PartDefinition tail_01_1 = boneTail011(tail_anchor);
        PartDefinition tail_01_2 = boneTail012(tail_01_1);
        PartDefinition tail_01_3 = boneTail013(tail_01_2);
        PartDefinition tail_01_4 = boneTail014(tail_01_3);
        PartDefinition tail_01_5 = boneTail015(tail_01_4);
        boneTail016(tail_01_5);
        // The second chain starts from the same anchor as the first, with its first offset's x
        // negated (-0.40561 against 0.40561), so the two tails begin on opposite sides.
        PartDefinition tail_02_1 = boneTail021(tail_anchor);
        PartDefinition tail_02_2 = boneTail022(tail_02_1);
        PartDefinition tail_02_3 = boneTail023(tail_02_2);
        PartDefinition tail_02_4 = boneTail024(tail_02_3);
        PartDefinition tail_02_5 = boneTail025(tail_02_4);
        boneTail026(tail_02_5);

        // The texture offsets passed per cube are pixel positions in a texture of this width and
        // height, so changing these numbers changes where every cube samples.
        return LayerDefinition.m_171565_(meshdefinition, 128, 128);
    }

    /**
     * Adds 24 on y and no geometry. Because y grows downward in this model space, root sits 24
     * units below the origin.
     */
    private static PartDefinition boneRoot(PartDefinition parent) {
        return parent.m_171599_("root", CubeListBuilder.m_171558_(), PartPose.m_171423_(0.0F, 24.0F, 0.0F, 0.0F, 0.0F, 0.0F));
    }

    /**
     * The -24 cancels root's +24, putting the body pivot back at the mesh origin. tail_anchor's
     * 11.5 and 2.15 are measured from here.
     */
    private static PartDefinition bonePlayerBody(PartDefinition parent) {
        return parent.m_171599_("player_body", CubeListBuilder.m_171558_(), PartPose.m_171423_(0.0F, -24.0F, 0.0F, 0.0F, 0.0F, 0.0F));
    }

    /**
     * Like the body, the head pivot ends at the origin (24 - 24 = 0), so the ear offsets are
     * effectively measured from the mesh origin too, as long as the head keeps its zero pose.
     */
    private static PartDefinition bonePlayerHead(PartDefinition parent) {
        return parent.m_171599_("player_head", CubeListBuilder.m_171558_(), PartPose.m_171423_(0.0F, -24.0F, 0.0F, 0.0F, 0.0F, 0.0F));
    }

    /**
     * Carries no cubes, so it contributes only its offset of 11.5 down and 2.15 along z to both
     * tails.
     */
    private static PartDefinition boneTailAnchor(PartDefinition parent) {
        return parent.m_171599_("tail_anchor", CubeListBuilder.m_171558_(), PartPose.m_171423_(0.0F, 11.5F, 2.15F, 0.0F, 0.0F, 0.0F));
    }

    /**
     * Places the ear pivot 2.65545 to the side of the head and 7.85827 upward. The five cubes
     * below are positioned and tilted relative to it, so any rotation set on this bone turns the
     * whole ear about that point.
     */
    private static PartDefinition boneEarL(PartDefinition parent) {
        PartDefinition bone = parent.m_171599_("ear_l", CubeListBuilder.m_171558_(), PartPose.m_171423_(2.65545F, -7.85827F, 0.0F, 0.0F, 0.0F, 0.0F));
        // Every box here starts at minus half its size on each axis (-1.06380 against a width of
        // 2.12760), so each cube is centred on its own pivot and its rotation tilts it in place.
        // rot0 to rot2 shrink (widths 2.13, 1.36, 0.68), climb (y -1.19, -2.85, -3.94) and tilt
        // further back each step.
        bone.m_171599_("ear_l_rot0", CubeListBuilder.m_171558_()
                .m_171514_(37, 11).m_171481_(-1.06380F, -1.53186F, -0.72339F, 2.12760F, 3.06374F, 1.44677F),
                PartPose.m_171423_(0.34042F, -1.19146F, -0.04255F, -0.087266F, 0.139626F, 0.261799F));
        bone.m_171599_("ear_l_rot1", CubeListBuilder.m_171558_()
                .m_171514_(103, 11).m_171481_(-0.68082F, -1.02126F, -0.55318F, 1.36166F, 2.04250F, 1.10635F),
                PartPose.m_171423_(0.89359F, -2.85098F, 0.12766F, -0.139626F, 0.139626F, 0.261799F));
        bone.m_171599_("ear_l_rot2", CubeListBuilder.m_171558_()
                .m_171514_(16, 12).m_171481_(-0.34042F, -0.52126F, -0.38296F, 0.68083F, 1.04252F, 0.76594F),
                PartPose.m_171423_(1.25529F, -3.93606F, 0.29786F, -0.174533F, 0.139626F, 0.261799F));
        // rot3 and rot4 are only 0.07659 deep, which makes them thin plates set slightly forward
        // in z (-0.79 and -0.47) relative to the larger cubes.
        bone.m_171599_("ear_l_rot3", CubeListBuilder.m_171558_()
                .m_171514_(125, 6).m_171481_(-0.65955F, -1.02125F, -0.03829F, 1.31911F, 2.04250F, 0.07659F),
                PartPose.m_171423_(0.34893F, -1.17018F, -0.79147F, -0.087266F, 0.139626F, 0.261799F));
        bone.m_171599_("ear_l_rot4", CubeListBuilder.m_171558_()
                .m_171514_(123, 11).m_171481_(-0.34041F, -0.59574F, -0.03830F, 0.68083F, 1.19146F, 0.07659F),
                PartPose.m_171423_(0.87657F, -2.63822F, -0.46807F, -0.139626F, 0.139626F, 0.261799F));
        return bone;
    }

    /**
     * Mirror of boneEarL: x offsets are negated, and the y and z rotations flip sign while x
     * rotation is kept. That is a reflection across the x axis. The boxes are centred, so their
     * extents need no change, and only the texture offsets differ.
     */
    private static PartDefinition boneEarR(PartDefinition parent) {
        PartDefinition bone = parent.m_171599_("ear_r", CubeListBuilder.m_171558_(), PartPose.m_171423_(-2.65545F, -7.85827F, 0.0F, 0.0F, 0.0F, 0.0F));
        // Any edit to a left-ear cube needs the matching sign-flipped edit here, or the two ears
        // stop matching.
        bone.m_171599_("ear_r_rot0", CubeListBuilder.m_171558_()
                .m_171514_(45, 11).m_171481_(-1.06380F, -1.53186F, -0.72339F, 2.12760F, 3.06374F, 1.44677F),
                PartPose.m_171423_(-0.34042F, -1.19146F, -0.04255F, -0.087266F, -0.139626F, -0.261799F));
        bone.m_171599_("ear_r_rot1", CubeListBuilder.m_171558_()
                .m_171514_(108, 11).m_171481_(-0.68083F, -1.02126F, -0.55318F, 1.36166F, 2.04250F, 1.10635F),
                PartPose.m_171423_(-0.89359F, -2.85098F, 0.12766F, -0.139626F, -0.139626F, -0.261799F));
        bone.m_171599_("ear_r_rot2", CubeListBuilder.m_171558_()
                .m_171514_(19, 12).m_171481_(-0.34041F, -0.52126F, -0.38296F, 0.68083F, 1.04252F, 0.76594F),
                PartPose.m_171423_(-1.25529F, -3.93606F, 0.29786F, -0.174533F, -0.139626F, -0.261799F));
        bone.m_171599_("ear_r_rot3", CubeListBuilder.m_171558_()
                .m_171514_(125, 9).m_171481_(-0.65955F, -1.02125F, -0.03829F, 1.31911F, 2.04250F, 0.07659F),
                PartPose.m_171423_(-0.34893F, -1.17018F, -0.79147F, -0.087266F, -0.139626F, -0.261799F));
        bone.m_171599_("ear_r_rot4", CubeListBuilder.m_171558_()
                .m_171514_(28, 12).m_171481_(-0.34042F, -0.59574F, -0.03830F, 0.68083F, 1.19146F, 0.07659F),
                PartPose.m_171423_(-0.87657F, -2.63822F, -0.46807F, -0.139626F, -0.139626F, -0.261799F));
        return bone;
    }

    /**
     * First link of the first tail. The bone only places a pivot, and its three cubes step outward
     * along negative x and positive z while growing (widths 2.34, 2.94, 3.49) and turning slightly
     * further in yaw each step.
     */
    private static PartDefinition boneTail011(PartDefinition parent) {
        PartDefinition bone = parent.m_171599_("tail_01_1", CubeListBuilder.m_171558_(), PartPose.m_171423_(0.40561F, 0.0F, 0.59092F, 0.0F, 0.0F, 0.0F));
        // Rotations are in radians. A yaw of -0.762830 is roughly -43.7 degrees, and it steepens
        // to -0.819797 by rot2, bending the segment gradually rather than at one joint.
        bone.m_171599_("tail_01_1_rot0", CubeListBuilder.m_171558_()
                .m_171514_(53, 11).m_171481_(-1.17000F, -0.92429F, -0.93702F, 2.33999F, 1.84859F, 1.87404F),
                PartPose.m_171423_(-0.53267F, -0.05939F, 0.55728F, 0.076889F, -0.762830F, 0.0F));
        bone.m_171599_("tail_01_1_rot1", CubeListBuilder.m_171558_()
                .m_171514_(105, 6).m_171481_(-1.46957F, -1.16095F, -0.93700F, 2.93912F, 2.32190F, 1.87400F),
                PartPose.m_171423_(-1.60384F, -0.18563F, 1.66531F, 0.086570F, -0.774148F, 0.0F));
        bone.m_171599_("tail_01_1_rot2", CubeListBuilder.m_171558_()
                .m_171514_(61, 6).m_171481_(-1.74745F, -1.38049F, -0.93681F, 3.49491F, 2.76098F, 1.87363F),
                PartPose.m_171423_(-2.70298F, -0.34909F, 2.73939F, 0.125308F, -0.819797F, 0.0F));
        return bone;
    }

    /**
     * The bone offset (-3.26361, -0.44570, 3.26272) lies just past the last cube of tail_01_1, so
     * this link continues where the previous one ends. Its cubes keep widening up to 5.16.
     */
    private static PartDefinition boneTail012(PartDefinition parent) {
        PartDefinition bone = parent.m_171599_("tail_01_2", CubeListBuilder.m_171558_(), PartPose.m_171423_(-3.26361F, -0.44570F, 3.26272F, 0.0F, 0.0F, 0.0F));
        bone.m_171599_("tail_01_2_rot0", CubeListBuilder.m_171558_()
                .m_171514_(13, 6).m_171481_(-1.97599F, -1.56104F, -0.94669F, 3.95198F, 3.12207F, 1.89338F),
                PartPose.m_171423_(-0.50650F, -0.11946F, 0.41386F, 0.180650F, -0.885714F, 0.0F));
        bone.m_171599_("tail_01_2_rot1", CubeListBuilder.m_171558_()
                .m_171514_(30, 0).m_171481_(-2.31700F, -1.83044F, -0.94668F, 4.63401F, 3.66087F, 1.89336F),
                PartPose.m_171423_(-1.53129F, -0.37828F, 1.22020F, 0.211167F, -0.922675F, 0.0F));
        bone.m_171599_("tail_01_2_rot2", CubeListBuilder.m_171558_()
                .m_171514_(0, 0).m_171481_(-2.58114F, -2.03910F, -0.94657F, 5.16229F, 4.07821F, 1.89315F),
                PartPose.m_171423_(-2.58280F, -0.68359F, 1.97333F, 0.252283F, -0.976095F, 0.0F));
        return bone;
    }

    /**
     * Third link. The main cubes start to narrow (widths 5.00, 4.64, 4.29), and yaw passes -1.2
     * rad, curling the chain further.
     */
    private static PartDefinition boneTail013(PartDefinition parent) {
        PartDefinition bone = parent.m_171599_("tail_01_3", CubeListBuilder.m_171558_(), PartPose.m_171423_(-3.11602F, -0.84953F, 2.33399F, 0.0F, 0.0F, 0.0F));
        bone.m_171599_("tail_01_3_rot0", CubeListBuilder.m_171558_()
                .m_171514_(44, 0).m_171481_(-2.49975F, -1.97481F, -0.94625F, 4.99951F, 3.94961F, 1.89250F),
                PartPose.m_171423_(-0.55310F, -0.20515F, 0.30579F, 0.313886F, -1.065768F, 0.0F));
        bone.m_171599_("tail_01_3_rot1", CubeListBuilder.m_171558_()
                .m_171514_(58, 0).m_171481_(-2.32115F, -1.83370F, -0.94642F, 4.64230F, 3.66741F, 1.89283F),
                PartPose.m_171423_(-1.68752F, -0.63818F, 0.83932F, 0.349943F, -1.197396F, 0.0F));
        // Much smaller than its neighbours (0.76 by 0.53 by 0.91), with a negative pitch unlike
        // the other cubes in this segment, so it sits as a separate detail on the tail rather than
        // part of the main run.
        bone.m_171599_("tail_01_3_rot2", CubeListBuilder.m_171558_()
                .m_171514_(0, 12).m_171481_(-0.37983F, -0.26377F, -0.45540F, 0.75965F, 0.52753F, 0.91080F),
                PartPose.m_171423_(-3.28921F, -0.42081F, 1.26418F, -0.330423F, -0.540420F, 0.0F));
        bone.m_171599_("tail_01_3_rot3", CubeListBuilder.m_171558_()
                .m_171514_(114, 0).m_171481_(-2.14274F, -1.69275F, -0.94107F, 4.28546F, 3.38551F, 1.88214F),
                PartPose.m_171423_(-2.83976F, -1.12331F, 1.27825F, 0.325116F, -1.226835F, 0.079542F));
        return bone;
    }

    /**
     * Fourth link, where roll values become large. Rotations are applied to each cube
     * independently and are not inherited by siblings, so these tilts do not affect the later
     * segments, which hang only from the bone pivot.
     */
    private static PartDefinition boneTail014(PartDefinition parent) {
        PartDefinition bone = parent.m_171599_("tail_01_4", CubeListBuilder.m_171558_(), PartPose.m_171423_(-3.41068F, -1.38058F, 1.48943F, 0.0F, 0.0F, 0.0F));
        bone.m_171599_("tail_01_4_rot0", CubeListBuilder.m_171558_()
                .m_171514_(37, 6).m_171481_(-1.90986F, -1.50879F, -0.92445F, 3.81972F, 3.01758F, 1.84891F),
                PartPose.m_171423_(-0.53430F, -0.32820F, 0.16499F, 0.366502F, -1.294728F, 0.171243F));
        // A roll of 1.372042 rad, about 78.6 degrees, turns this cube nearly onto its side while
        // keeping it centred on its pivot.
        bone.m_171599_("tail_01_4_rot1", CubeListBuilder.m_171558_()
                .m_171514_(72, 6).m_171481_(-1.61068F, -1.27243F, -0.89850F, 3.22135F, 2.54486F, 1.79699F),
                PartPose.m_171423_(-1.53384F, -1.06736F, 0.42695F, -0.639476F, -1.377270F, 1.372042F));
        bone.m_171599_("tail_01_4_rot2", CubeListBuilder.m_171558_()
                .m_171514_(22, 12).m_171481_(-0.28147F, -0.19547F, -0.43667F, 0.56295F, 0.39094F, 0.87333F),
                PartPose.m_171423_(-2.71770F, -0.61177F, 0.85930F, -0.543257F, -0.456534F, -0.275358F));
        bone.m_171599_("tail_01_4_rot3", CubeListBuilder.m_171558_()
                .m_171514_(62, 11).m_171481_(-1.25845F, -0.99417F, -0.88021F, 2.51690F, 1.98835F, 1.76041F),
                PartPose.m_171423_(-2.37504F, -1.96682F, 0.54387F, -1.537552F, -0.228804F, 2.478125F));
        return bone;
    }

    /**
     * Fifth link, which rises most steeply (y offset -2.45532) and carries only two tapering
     * cubes.
     */
    private static PartDefinition boneTail015(PartDefinition parent) {
        PartDefinition bone = parent.m_171599_("tail_01_5", CubeListBuilder.m_171558_(), PartPose.m_171423_(-2.75099F, -2.45532F, 0.56384F, 0.0F, 0.0F, 0.0F));
        bone.m_171599_("tail_01_5_rot0", CubeListBuilder.m_171558_()
                .m_171514_(89, 11).m_171481_(-0.89022F, -0.70327F, -0.84379F, 1.78043F, 1.40654F, 1.68758F),
                PartPose.m_171423_(-0.26271F, -0.52224F, -0.05356F, -1.676411F, 0.524886F, 2.622430F));
        bone.m_171599_("tail_01_5_rot1", CubeListBuilder.m_171558_()
                .m_171514_(113, 11).m_171481_(-0.56419F, -0.44570F, -0.67796F, 1.12836F, 0.89140F, 1.35593F),
                PartPose.m_171423_(-0.68590F, -1.56847F, -0.21634F, -1.806630F, 0.579866F, 2.713493F));
        return bone;
    }

    /**
     * Tip of the first tail. It ends the chain, so create() does not keep its return value. The
     * last cube is only 0.21 by 0.17 by 0.70.
     */
    private static PartDefinition boneTail016(PartDefinition parent) {
        PartDefinition bone = parent.m_171599_("tail_01_6", CubeListBuilder.m_171558_(), PartPose.m_171423_(-0.84638F, -2.09247F, -0.32556F, 0.0F, 0.0F, 0.0F));
        bone.m_171599_("tail_01_6_rot0", CubeListBuilder.m_171558_()
                .m_171514_(4, 12).m_171481_(-0.29974F, -0.23681F, -0.54645F, 0.59950F, 0.47361F, 1.09289F),
                PartPose.m_171423_(-0.07462F, -0.42527F, -0.11857F, -1.854994F, 0.334738F, 2.872240F));
        bone.m_171599_("tail_01_6_rot1", CubeListBuilder.m_171558_()
                .m_171514_(30, 12).m_171481_(-0.10550F, -0.08335F, -0.35041F, 0.21101F, 0.16670F, 0.70081F),
                PartPose.m_171423_(-0.18391F, -1.12507F, -0.32095F, -1.866430F, 0.101231F, 2.985174F));
        return bone;
    }

    /**
     * Mirror of boneTail011 with x offsets, yaw and roll negated. Each tail_02 helper follows the
     * same rule against its tail_01 counterpart, so the chains stay symmetric only if both are
     * edited together.
     */
    private static PartDefinition boneTail021(PartDefinition parent) {
        PartDefinition bone = parent.m_171599_("tail_02_1", CubeListBuilder.m_171558_(), PartPose.m_171423_(-0.40561F, 0.0F, 0.59092F, 0.0F, 0.0F, 0.0F));
        bone.m_171599_("tail_02_1_rot0", CubeListBuilder.m_171558_()
                .m_171514_(71, 11).m_171481_(-1.16999F, -0.92429F, -0.93701F, 2.33999F, 1.84859F, 1.87404F),
                PartPose.m_171423_(0.53267F, -0.05939F, 0.55727F, 0.076889F, 0.762830F, 0.0F));
        bone.m_171599_("tail_02_1_rot1", CubeListBuilder.m_171558_()
                .m_171514_(115, 6).m_171481_(-1.46956F, -1.16095F, -0.93700F, 2.93912F, 2.32190F, 1.87400F),
                PartPose.m_171423_(1.60384F, -0.18563F, 1.66531F, 0.086570F, 0.774148F, 0.0F));
        bone.m_171599_("tail_02_1_rot2", CubeListBuilder.m_171558_()
                .m_171514_(83, 6).m_171481_(-1.74745F, -1.38049F, -0.93681F, 3.49491F, 2.76098F, 1.87363F),
                PartPose.m_171423_(2.70298F, -0.34909F, 2.73939F, 0.125308F, 0.819797F, 0.0F));
        return bone;
    }

    /**
     * Segment offsets along x are sign-flipped from tail_01_2 while y and z match, so the
     * cumulative tip of this chain sits at x +12.98 against -12.98 for the first tail.
     */
    private static PartDefinition boneTail022(PartDefinition parent) {
        PartDefinition bone = parent.m_171599_("tail_02_2", CubeListBuilder.m_171558_(), PartPose.m_171423_(3.26361F, -0.44570F, 3.26272F, 0.0F, 0.0F, 0.0F));
        bone.m_171599_("tail_02_2_rot0", CubeListBuilder.m_171558_()
                .m_171514_(25, 6).m_171481_(-1.97599F, -1.56104F, -0.94669F, 3.95198F, 3.12207F, 1.89338F),
                PartPose.m_171423_(0.50650F, -0.11946F, 0.41386F, 0.180650F, 0.885714F, 0.0F));
        bone.m_171599_("tail_02_2_rot1", CubeListBuilder.m_171558_().m_171514_(72, 0)
                .m_171481_(-2.31701F, -1.83044F, -0.94668F, 4.63401F, 3.66087F, 1.89336F),
                PartPose.m_171423_(1.53129F, -0.37828F, 1.22019F, 0.211167F, 0.922675F, 0.0F));
        bone.m_171599_("tail_02_2_rot2", CubeListBuilder.m_171558_().m_171514_(15, 0)
                .m_171481_(-2.58114F, -2.03910F, -0.94657F, 5.16229F, 4.07821F, 1.89315F),
                PartPose.m_171423_(2.58280F, -0.68359F, 1.97333F, 0.252283F, 0.976095F, 0.0F));
        return bone;
    }

    /**
     * The non-zero roll on rot3 (-0.079542 against 0.079542 on the left) shows that roll flips as
     * well as yaw under the mirror.
     */
    private static PartDefinition boneTail023(PartDefinition parent) {
        PartDefinition bone = parent.m_171599_("tail_02_3", CubeListBuilder.m_171558_(), PartPose.m_171423_(3.11602F, -0.84953F, 2.33399F, 0.0F, 0.0F, 0.0F));
        bone.m_171599_("tail_02_3_rot0", CubeListBuilder.m_171558_()
                .m_171514_(86, 0).m_171481_(-2.49975F, -1.97481F, -0.94625F, 4.99951F, 3.94961F, 1.89250F),
                PartPose.m_171423_(0.55310F, -0.20515F, 0.30579F, 0.313886F, 1.065768F, 0.0F));
        bone.m_171599_("tail_02_3_rot1", CubeListBuilder.m_171558_().m_171514_(100, 0)
                .m_171481_(-2.32115F, -1.83370F, -0.94642F, 4.64230F, 3.66741F, 1.89283F),
                PartPose.m_171423_(1.68752F, -0.63818F, 0.83932F, 0.349943F, 1.197396F, 0.0F));
        bone.m_171599_("tail_02_3_rot2", CubeListBuilder.m_171558_().m_171514_(8, 12)
                .m_171481_(-0.37982F, -0.26377F, -0.45540F, 0.75965F, 0.52753F, 0.91080F),
                PartPose.m_171423_(3.28921F, -0.42081F, 1.26418F, -0.330423F, 0.540420F, 0.0F));
        bone.m_171599_("tail_02_3_rot3", CubeListBuilder.m_171558_().m_171514_(0, 6)
                .m_171481_(-2.14273F, -1.69275F, -0.94107F, 4.28546F, 3.38551F, 1.88214F),
                PartPose.m_171423_(2.83976F, -1.12331F, 1.27825F, 0.325116F, 1.226835F, -0.079542F));
        return bone;
    }

    /**
     * Same mirror rule applied to the large rolls of tail_01_4, for example -1.372042 here against
     * 1.372042 there.
     */
    private static PartDefinition boneTail024(PartDefinition parent) {
        PartDefinition bone = parent.m_171599_("tail_02_4", CubeListBuilder.m_171558_(), PartPose.m_171423_(3.41068F, -1.38058F, 1.48943F, 0.0F, 0.0F, 0.0F));
        bone.m_171599_("tail_02_4_rot0", CubeListBuilder.m_171558_()
                .m_171514_(49, 6).m_171481_(-1.90986F, -1.50879F, -0.92445F, 3.81972F, 3.01758F, 1.84891F),
                PartPose.m_171423_(0.53430F, -0.32820F, 0.16499F, 0.366502F, 1.294728F, -0.171243F));
        bone.m_171599_("tail_02_4_rot1", CubeListBuilder.m_171558_().m_171514_(94, 6)
                .m_171481_(-1.61068F, -1.27243F, -0.89850F, 3.22135F, 2.54486F, 1.79699F),
                PartPose.m_171423_(1.53384F, -1.06736F, 0.42695F, -0.639476F, 1.377270F, -1.372042F));
        bone.m_171599_("tail_02_4_rot2", CubeListBuilder.m_171558_().m_171514_(25, 12)
                .m_171481_(-0.28147F, -0.19547F, -0.43667F, 0.56295F, 0.39094F, 0.87333F),
                PartPose.m_171423_(2.71770F, -0.61177F, 0.85930F, -0.543257F, 0.456534F, 0.275358F));
        bone.m_171599_("tail_02_4_rot3", CubeListBuilder.m_171558_().m_171514_(80, 11)
                .m_171481_(-1.25845F, -0.99417F, -0.88021F, 2.51690F, 1.98835F, 1.76041F),
                PartPose.m_171423_(2.37504F, -1.96682F, 0.54387F, -1.537552F, 0.228804F, -2.478125F));
        return bone;
    }

    /**
     * Mirror of boneTail015. Pitch stays -1.676411 and -1.806630 on both sides, and only yaw and
     * roll change sign.
     */
    private static PartDefinition boneTail025(PartDefinition parent) {
        PartDefinition bone = parent.m_171599_("tail_02_5", CubeListBuilder.m_171558_(), PartPose.m_171423_(2.75099F, -2.45532F, 0.56384F, 0.0F, 0.0F, 0.0F));
        bone.m_171599_("tail_02_5_rot0", CubeListBuilder.m_171558_()
                .m_171514_(96, 11).m_171481_(-0.89021F, -0.70327F, -0.84379F, 1.78043F, 1.40654F, 1.68758F),
                PartPose.m_171423_(0.26271F, -0.52224F, -0.05356F, -1.676411F, -0.524886F, -2.622430F));
        bone.m_171599_("tail_02_5_rot1", CubeListBuilder.m_171558_().m_171514_(118, 11)
                .m_171481_(-0.56418F, -0.44570F, -0.67796F, 1.12836F, 0.89140F, 1.35593F),
                PartPose.m_171423_(0.68590F, -1.56847F, -0.21634F, -1.806630F, -0.579866F, -2.713493F));
        return bone;
    }

    /**
     * Tip of the second tail, a mirror of boneTail016, and the last bone added before create()
     * returns the finished layer.
     */
    private static PartDefinition boneTail026(PartDefinition parent) {
        PartDefinition bone = parent.m_171599_("tail_02_6", CubeListBuilder.m_171558_(), PartPose.m_171423_(0.84638F, -2.09247F, -0.32556F, 0.0F, 0.0F, 0.0F));
        bone.m_171599_("tail_02_6_rot0", CubeListBuilder.m_171558_()
                .m_171514_(12, 12).m_171481_(-0.29975F, -0.23681F, -0.54645F, 0.59950F, 0.47361F, 1.09289F),
                PartPose.m_171423_(0.07462F, -0.42527F, -0.11857F, -1.854994F, -0.334738F, -2.872240F));
        bone.m_171599_("tail_02_6_rot1", CubeListBuilder.m_171558_().m_171514_(32, 12)
                .m_171481_(-0.10551F, -0.08335F, -0.35041F, 0.21101F, 0.16670F, 0.70081F),
                PartPose.m_171423_(0.18391F, -1.12507F, -0.32095F, -1.866430F, -0.101231F, -2.985174F));
        return bone;
    }
}
