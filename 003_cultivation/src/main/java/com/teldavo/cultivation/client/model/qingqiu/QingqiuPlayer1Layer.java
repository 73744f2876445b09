/*
 * Builds the model layer for a rig of two ears and a six-segment tail on a 128 by 128 texture.
 * create() adds an empty root part, hangs body and head pivots under it, then attaches the ears to
 * the head and a tail anchor to the body. Each tail segment is created from the one returned
 * before it, so the calls must run in this order. Pivot bones carry no cubes and no rotation; the
 * textured, pre-rotated boxes sit in their rot-numbered children.
 */
package com.teldavo.cultivation.client.model.qingqiu;

import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;

/**
 * Static-only holder: the private constructor blocks instances.
 */
public final class QingqiuPlayer1Layer {
    private QingqiuPlayer1Layer() {}

    /**
     * Builds a fresh definition on each call. Returned parts are kept only where a later bone
     * needs them as a parent; the results of both ear calls are discarded.
     */
    public static LayerDefinition create() {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition parts = mesh.m_171576_();
        // root is offset 24 on y, and body and head are each offset -24 relative to it, so both
        // pivots end up at y = 0 (24 + -24).
        PartDefinition root = boneRoot(parts);
        PartDefinition body = bonePlayerBody(root);
        PartDefinition head = bonePlayerHead(root);
        // The tail anchor hangs off body, not root, so a pose applied to the body carries the
        // whole tail, while the ears follow the head instead.
        PartDefinition tail = boneTailAnchor(body);
        boneEarL(head);
        boneEarR(head);
        // Each segment is the parent of the next, so rotating tail_01_1 swings all five later
        // segments with it; reordering or reparenting these calls changes the chain.
        PartDefinition t1 = boneTail011(tail);
        PartDefinition t2 = boneTail012(t1);
        PartDefinition t3 = boneTail013(t2);
        PartDefinition t4 = boneTail014(t3);
        PartDefinition t5 = boneTail015(t4);
        boneTail016(t5);

        // The two 128 values set the texture dimensions; every cube's integer coordinate pair in
        // this file stays below 128 on both axes.
        return LayerDefinition.m_171565_(mesh, 128, 128);
    }

    private static PartDefinition boneRoot(PartDefinition parts) {
        return parts.m_171599_("root", CubeListBuilder.m_171558_(), PartPose.m_171423_(0.0F, 24.0F, 0.0F, 0.0F, 0.0F, 0.0F));
    }

    private static PartDefinition bonePlayerBody(PartDefinition root) {
        return root.m_171599_("player_body", CubeListBuilder.m_171558_(), PartPose.m_171423_(0.0F, -24.0F, 0.0F, 0.0F, 0.0F, 0.0F));
    }

    private static PartDefinition bonePlayerHead(PartDefinition root) {
        return root.m_171599_("player_head", CubeListBuilder.m_171558_(), PartPose.m_171423_(0.0F, -24.0F, 0.0F, 0.0F, 0.0F, 0.0F));
    }

    private static PartDefinition boneTailAnchor(PartDefinition body) {
        // tail_anchor sits 11.5 along y and 2.15 along z from the body pivot, and every tail
        // offset below is measured from here.
        return body.m_171599_("tail_anchor", CubeListBuilder.m_171558_(), PartPose.m_171423_(0.0F, 11.5F, 2.15F, 0.0F, 0.0F, 0.0F));
    }

    private static PartDefinition boneEarL(PartDefinition head) {
        // The ear pivot is placed at x = 2.75609 from the head; boneEarR uses the same y and z
        // with x negated.
        PartDefinition ear_l = head.m_171599_("ear_l", CubeListBuilder.m_171558_(), PartPose.m_171423_(2.75609F, -7.86497F, 0.0F, 0.0F, 0.0F, 0.0F));

        // Of the five ear pieces, the first three shrink step by step (widths 1.9532, 1.25005,
        // 0.62503) while moving further out in y, and the last two are thin plates, about 0.07
        // deep.
        ear_l.m_171599_("ear_l_rot0", CubeListBuilder.m_171558_().m_171514_(111, 0).m_171481_(-0.9766F, -1.40632F, -0.66409F, 1.9532F, 2.81262F, 1.32818F), PartPose.m_171423_(0.31251F, -1.09379F, -0.03906F, -0.087266F, 0.139626F, 0.261799F));

        ear_l.m_171599_("ear_l_rot1", CubeListBuilder.m_171558_().m_171514_(89, 5).m_171481_(-0.62502F, -0.93755F, -0.50783F, 1.25005F, 1.87508F, 1.01567F), PartPose.m_171423_(0.82034F, -2.61729F, 0.11719F, -0.139626F, 0.139626F, 0.261799F));

        ear_l.m_171599_("ear_l_rot2", CubeListBuilder.m_171558_().m_171514_(125, 0).m_171481_(-0.31252F, -0.47853F, -0.35158F, 0.62503F, 0.95707F, 0.70315F), PartPose.m_171423_(1.15239F, -3.61343F, 0.27345F, -0.174533F, 0.139626F, 0.261799F));

        ear_l.m_171599_("ear_l_rot3", CubeListBuilder.m_171558_().m_171514_(125, 2).m_171481_(-0.6055F, -0.93754F, -0.03516F, 1.21099F, 1.87508F, 0.07032F), PartPose.m_171423_(0.32032F, -1.07426F, -0.72659F, -0.087266F, 0.139626F, 0.261799F));

        ear_l.m_171599_("ear_l_rot4", CubeListBuilder.m_171558_().m_171514_(117, 5).m_171481_(-0.31251F, -0.5469F, -0.03515F, 0.62503F, 1.09379F, 0.07032F), PartPose.m_171423_(0.80471F, -2.42197F, -0.42971F, -0.139626F, 0.139626F, 0.261799F));

        return ear_l;
    }

    private static PartDefinition boneEarR(PartDefinition head) {
        // Mirror of boneEarL: the x offsets and the y and z rotations are negated, while the y and
        // z offsets, the x rotations and the box sizes match. Only the texture coordinates differ.
        PartDefinition ear_r = head.m_171599_("ear_r", CubeListBuilder.m_171558_(), PartPose.m_171423_(-2.75609F, -7.86497F, 0.0F, 0.0F, 0.0F, 0.0F));

        ear_r.m_171599_("ear_r_rot0", CubeListBuilder.m_171558_().m_171514_(118, 0).m_171481_(-0.9766F, -1.40632F, -0.66409F, 1.9532F, 2.81262F, 1.32818F), PartPose.m_171423_(-0.31251F, -1.09379F, -0.03906F, -0.087266F, -0.139626F, -0.261799F));

        ear_r.m_171599_("ear_r_rot1", CubeListBuilder.m_171558_().m_171514_(94, 5).m_171481_(-0.62503F, -0.93755F, -0.50783F, 1.25005F, 1.87508F, 1.01567F), PartPose.m_171423_(-0.82034F, -2.61729F, 0.11719F, -0.139626F, -0.139626F, -0.261799F));

        ear_r.m_171599_("ear_r_rot2", CubeListBuilder.m_171558_().m_171514_(125, 4).m_171481_(-0.31251F, -0.47853F, -0.35158F, 0.62503F, 0.95707F, 0.70315F), PartPose.m_171423_(-1.15239F, -3.61343F, 0.27345F, -0.174533F, -0.139626F, -0.261799F));

        ear_r.m_171599_("ear_r_rot3", CubeListBuilder.m_171558_().m_171514_(108, 5).m_171481_(-0.60549F, -0.93754F, -0.03516F, 1.21099F, 1.87508F, 0.07032F), PartPose.m_171423_(-0.32032F, -1.07426F, -0.72659F, -0.087266F, -0.139626F, -0.261799F));

        ear_r.m_171599_("ear_r_rot4", CubeListBuilder.m_171558_().m_171514_(119, 5).m_171481_(-0.31252F, -0.5469F, -0.03515F, 0.62503F, 1.09379F, 0.07032F), PartPose.m_171423_(-0.80471F, -2.42197F, -0.42971F, -0.139626F, -0.139626F, -0.261799F));

        return ear_r;
    }

    private static PartDefinition boneTail011(PartDefinition tail) {
        // tail_01_1 sits 0.52508 along z from the anchor. Its three boxes grow in width (2.33841,
        // 2.93713, 3.49255), step outward along y and z, and are each tilted between about 0.91
        // and 0.99 about x.
        PartDefinition tail_01_1 = tail.m_171599_("tail_01_1", CubeListBuilder.m_171558_(), PartPose.m_171423_(0.0F, 0.0F, 0.52508F, 0.0F, 0.0F, 0.0F));

        tail_01_1.m_171599_("tail_01_1_rot0", CubeListBuilder.m_171558_().m_171514_(65, 5).m_171481_(-1.16921F, -0.92367F, -0.84297F, 2.33841F, 1.84734F, 1.68593F), PartPose.m_171423_(0.0F, -0.53543F, 0.41796F, 0.907996F, 0.0F, 0.0F));

        tail_01_1.m_171599_("tail_01_1_rot1", CubeListBuilder.m_171558_().m_171514_(101, 0).m_171481_(-1.46857F, -1.16016F, -0.84293F, 2.93713F, 2.32033F, 1.68587F), PartPose.m_171423_(0.0F, -1.61377F, 1.24407F, 0.926148F, 0.0F, 0.0F));

        tail_01_1.m_171599_("tail_01_1_rot2", CubeListBuilder.m_171558_().m_171514_(79, 0).m_171481_(-1.74628F, -1.37956F, -0.84277F, 3.49255F, 2.75911F, 1.68554F), PartPose.m_171423_(-9.0E-5F, -2.72324F, 2.02653F, 0.98697F, -0.000254F, 0.0F));

        return tail_01_1;
    }

    private static PartDefinition boneTail012(PartDefinition tail_01_1) {
        // This pivot (-3.28981 in y, 2.40083 in z) lies just beyond the last box of tail_01_1
        // (-2.72324, 2.02653), so the chain continues from that segment's far end.
        PartDefinition tail_01_2 = tail_01_1.m_171599_("tail_01_2", CubeListBuilder.m_171558_(), PartPose.m_171423_(-0.00019F, -3.28981F, 2.40083F, 0.0F, 0.0F, 0.0F));

        tail_01_2.m_171599_("tail_01_2_rot0", CubeListBuilder.m_171558_().m_171514_(55, 0).m_171481_(-1.97465F, -1.55998F, -0.92594F, 3.94931F, 3.11995F, 1.8519F), PartPose.m_171423_(-0.0028F, -0.50825F, 0.36331F, 0.950162F, -0.009095F, 0.000992F));

        tail_01_2.m_171599_("tail_01_2_rot1", CubeListBuilder.m_171558_().m_171514_(0, 0).m_171481_(-2.31544F, -1.8292F, -0.9784F, 4.63087F, 3.65839F, 1.95679F), PartPose.m_171423_(-0.00792F, -1.53583F, 1.13417F, 0.905417F, -0.007683F, 0.001558F));

        // rot2 is the widest box of the tail at 5.1588, with the next segment's boxes narrowing
        // again from there.
        tail_01_2.m_171599_("tail_01_2_rot2", CubeListBuilder.m_171558_().m_171514_(14, 0).m_171481_(-2.5794F, -2.03773F, -0.91975F, 5.1588F, 4.07545F, 1.8395F), PartPose.m_171423_(-0.00712F, -2.5816F, 1.87032F, 1.01272F, 0.011622F, -0.001317F));

        return tail_01_2;
    }

    private static PartDefinition boneTail013(PartDefinition tail_01_2) {
        PartDefinition tail_01_3 = tail_01_2.m_171599_("tail_01_3", CubeListBuilder.m_171558_(), PartPose.m_171423_(-0.00399F, -3.10803F, 2.19893F, 0.0F, 0.0F, 0.0F));

        tail_01_3.m_171599_("tail_01_3_rot0", CubeListBuilder.m_171558_().m_171514_(28, 0).m_171481_(-2.49806F, -1.97347F, -0.86575F, 4.99613F, 3.94694F, 1.7315F), PartPose.m_171423_(0.00377F, -0.52933F, 0.24705F, 1.134073F, 0.01529F, 0.0F));

        tail_01_3.m_171599_("tail_01_3_rot1", CubeListBuilder.m_171558_().m_171514_(42, 0).m_171481_(-2.31958F, -1.83246F, -0.86576F, 4.63916F, 3.66493F, 1.73151F), PartPose.m_171423_(0.00528F, -1.58951F, 0.73788F, 1.140289F, -0.009319F, 0.0F));

        // rot2 is a small side piece, 0.75913 wide, placed off-centre at x = -1.68256 and turned
        // negatively about x and y, unlike the three main boxes around it.
        tail_01_3.m_171599_("tail_01_3_rot2", CubeListBuilder.m_171558_().m_171514_(104, 5).m_171481_(-0.37957F, -0.26359F, -0.45509F, 0.75913F, 0.52718F, 0.91018F), PartPose.m_171423_(-1.68256F, -1.61189F, 1.29078F, -0.330423F, -0.54042F, 0.0F));

        tail_01_3.m_171599_("tail_01_3_rot3", CubeListBuilder.m_171558_().m_171514_(67, 0).m_171481_(-2.14128F, -1.69161F, -0.74892F, 4.28256F, 3.38322F, 1.49784F), PartPose.m_171423_(0.0102F, -2.58508F, 1.17991F, 1.167139F, 0.046763F, -0.004483F));

        return tail_01_3;
    }

    private static PartDefinition boneTail014(PartDefinition tail_01_3) {
        // From tail_01_4 on, the main boxes narrow (3.81714 down to 2.5152) and take large y and z
        // rotations, leaving the mostly x-only tilt of the earlier segments.
        PartDefinition tail_01_4 = tail_01_3.m_171599_("tail_01_4", CubeListBuilder.m_171558_(), PartPose.m_171423_(0.0174F, -3.04981F, 1.37817F, 0.0F, 0.0F, 0.0F));

        tail_01_4.m_171599_("tail_01_4_rot0", CubeListBuilder.m_171558_().m_171514_(90, 0).m_171481_(-1.90857F, -1.50777F, -0.73723F, 3.81714F, 3.01554F, 1.47445F), PartPose.m_171423_(0.03078F, -0.46928F, 0.1614F, 1.225559F, 0.286643F, -0.035835F));

        tail_01_4.m_171599_("tail_01_4_rot1", CubeListBuilder.m_171558_().m_171514_(55, 5).m_171481_(-1.60958F, -1.27157F, -0.72071F, 3.21917F, 2.54314F, 1.44143F), PartPose.m_171423_(0.12395F, -1.40779F, 0.43202F, 1.087843F, 1.06541F, -0.297969F));

        tail_01_4.m_171599_("tail_01_4_rot2", CubeListBuilder.m_171558_().m_171514_(111, 5).m_171481_(-0.28128F, -0.19534F, -0.37964F, 0.56257F, 0.39068F, 0.75929F), PartPose.m_171423_(-1.00888F, -1.322F, 0.75495F, -0.434125F, -0.58836F, -0.083422F));

        tail_01_4.m_171599_("tail_01_4_rot3", CubeListBuilder.m_171558_().m_171514_(74, 5).m_171481_(-1.2576F, -0.99351F, -0.70236F, 2.5152F, 1.98701F, 1.40471F), PartPose.m_171423_(0.28209F, -2.33778F, 0.59163F, -1.018813F, 1.366394F, -2.394083F));

        return tail_01_4;
    }

    private static PartDefinition boneTail015(PartDefinition tail_01_4) {
        // tail_01_5 is the first segment with a clear x shift (0.37783), moving the tip off the
        // centre line.
        PartDefinition tail_01_5 = tail_01_4.m_171599_("tail_01_5", CubeListBuilder.m_171558_(), PartPose.m_171423_(0.37783F, -2.79854F, 0.642F, 0.0F, 0.0F, 0.0F));

        tail_01_5.m_171599_("tail_01_5_rot0", CubeListBuilder.m_171558_().m_171514_(82, 5).m_171481_(-0.88961F, -0.7028F, -0.66417F, 1.77922F, 1.40559F, 1.32835F), PartPose.m_171423_(0.12002F, -0.42426F, -0.00619F, -1.595565F, 0.968249F, -2.886303F));

        tail_01_5.m_171599_("tail_01_5_rot1", CubeListBuilder.m_171558_().m_171514_(99, 5).m_171481_(-0.56379F, -0.4454F, -0.52798F, 1.12759F, 0.8908F, 1.05595F), PartPose.m_171423_(0.37961F, -1.24609F, -0.06287F, -1.746981F, 0.824551F, -2.933967F));

        return tail_01_5;
    }

    private static PartDefinition boneTail016(PartDefinition tail_01_5) {
        // tail_01_6 is the last link: nothing is attached to it, and create discards its return
        // value. Its rot1 is the tail's smallest box, 0.21087 wide.
        PartDefinition tail_01_6 = tail_01_5.m_171599_("tail_01_6", CubeListBuilder.m_171558_(), PartPose.m_171423_(0.51918F, -1.64366F, -0.11337F, 0.0F, 0.0F, 0.0F));

        tail_01_6.m_171599_("tail_01_6_rot0", CubeListBuilder.m_171558_().m_171514_(114, 5).m_171481_(-0.29955F, -0.23664F, -0.42657F, 0.5991F, 0.47329F, 0.85314F), PartPose.m_171423_(0.12474F, -0.31028F, -0.06551F, -1.875116F, 0.874222F, -2.995737F));

        tail_01_6.m_171599_("tail_01_6_rot1", CubeListBuilder.m_171558_().m_171514_(121, 5).m_171481_(-0.10543F, -0.08329F, -0.27428F, 0.21087F, 0.16659F, 0.54856F), PartPose.m_171423_(0.33334F, -0.81917F, -0.17957F, -2.137108F, 1.148918F, 3.0155F));

        return tail_01_6;
    }
}
