/*
 * Builds the layer definition for a model with two ears under a head group and four tails under a
 * body group, textured from a 128×128 sheet. create is the only public method. It makes a mesh,
 * adds a "root" part, then calls the private helpers in parent-before-child order. Each helper
 * receives the part it attaches to and returns the part it adds, and that return value becomes the
 * parent of the next tail segment. Group and segment parts carry no box of their own. Every box
 * sits on a "rot" child that has its own offset and rotation.
 */
package com.teldavo.cultivation.client.model.qingqiu;

import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;

/**
 * QingqiuPlayer4 — 4尾玩家层模型，128×128。
 *
 * root 下含：
 *   player_body{tail_anchor{tail_01~04 各 6 节，每节含 rot 子件}}
 *   player_head{ear_l{rot0-4}, ear_r{rot0-4}}
 */
public final class QingqiuPlayer4Layer {

    /**
     * The class holds no state. Because the constructor is private, no instance can be made
     * outside the class, so create is reached statically.
     */
    private QingqiuPlayer4Layer() {}

    /**
     * Each call builds a new tree from scratch and caches nothing. It adds 104 named parts: 4
     * group or anchor parts, 12 ear parts and 88 tail parts (24 segments plus 64 rot parts, since
     * segments 1–4 of each tail have three rot parts and segments 5–6 have two). Of these, 74
     * carry a box: 10 on the ears and 64 on the tails.
     */
    public static LayerDefinition create() {
        MeshDefinition mesh = new MeshDefinition();
        // Everything below is added beneath this top-level part of the mesh, so it is the single
        // ancestor of every bone.
        PartDefinition root = mesh.m_171576_();

        // The "root" child carries the only y offset of +24. Both the body group and the head
        // group subtract it again, as traced in bonePlayerBody.
        PartDefinition root1 = boneRoot(root);

        // Body and head are siblings under "root", not parent and child. A transform set on the
        // head at render time therefore moves the ears but not the tails, and one set on the body
        // moves the tails but not the ears.
        PartDefinition playerBody = bonePlayerBody(root1);
        PartDefinition playerHead = bonePlayerHead(root1);

        // All four tail chains start from this single anchor under the body, so moving the anchor
        // moves every tail together.
        PartDefinition tailAnchor = boneTailAnchor(playerBody);

        // Ears and tails hang from different parents, so the order of these calls relative to the
        // tail chains does not change which part is whose parent.
        boneEarL(playerHead);
        boneEarR(playerHead);

        // tail_01
        PartDefinition tail011 = boneTail011(tailAnchor);
        // Each segment's return value is the parent of the next, making a chain six levels deep
        // below the anchor. No segment bone has a rotation, so unrotated positions simply add. For
        // tail_01 the six offsets sum to about (-14.66, -13.29, 11.79) relative to the anchor, and
        // that is where tail_01_6's pivot lands.
        PartDefinition tail012 = boneTail012(tail011);
        PartDefinition tail013 = boneTail013(tail012);
        PartDefinition tail014 = boneTail014(tail013);
        PartDefinition tail015 = boneTail015(tail014);
        // The last segment has only two rot parts and nothing hangs below it.
        boneTail016(tail015);

        // tail_02
        PartDefinition tail021 = boneTail021(tailAnchor);
        // From segment 2 on, every tail_02 segment offset is tail_01's with x negated, for example
        // -4.18203 against 4.18203. The two chains therefore fan out to opposite sides of the
        // anchor.
        PartDefinition tail022 = boneTail022(tail021);
        PartDefinition tail023 = boneTail023(tail022);
        PartDefinition tail024 = boneTail024(tail023);
        PartDefinition tail025 = boneTail025(tail024);
        boneTail026(tail025);

        // tail_03
        PartDefinition tail031 = boneTail031(tailAnchor);
        // tail_03's segment offsets climb far more steeply than tail_01's. tail_03_2 sits at y
        // -4.88031 while tail_01_2 sits at y -1.50369, both about 5 units back in z. This tail
        // therefore rises more sharply than the first pair.
        PartDefinition tail032 = boneTail032(tail031);
        PartDefinition tail033 = boneTail033(tail032);
        PartDefinition tail034 = boneTail034(tail033);
        PartDefinition tail035 = boneTail035(tail034);
        boneTail036(tail035);

        // tail_04
        PartDefinition tail041 = boneTail041(tailAnchor);
        // tail_04 starts as a near x-mirror of tail_03 but drifts away from it toward the tip. See
        // boneTail044 onward.
        PartDefinition tail042 = boneTail042(tail041);
        PartDefinition tail043 = boneTail043(tail042);
        PartDefinition tail044 = boneTail044(tail043);
        PartDefinition tail045 = boneTail045(tail044);
        boneTail046(tail045);

        // The integer texture coordinates passed in the helpers below are laid out against this
        // 128×128 size. Changing it rescales where every box samples from the sheet.
        return LayerDefinition.m_171565_(mesh, 128, 128);
    }

    // ── 骨定义方法 ──────────────────────────────────────────────

    private static PartDefinition boneRoot(PartDefinition parent) {
        // The only place the model is shifted by +24 on y. The children of this part cancel the
        // shift, so they sit at the mesh origin.
        return parent.m_171599_("root", CubeListBuilder.m_171558_(),
            PartPose.m_171423_(0.0F, 24.0F, 0.0F, 0.0F, 0.0F, 0.0F));
    }

    private static PartDefinition bonePlayerBody(PartDefinition root) {
        // With the parent's +24, this -24 puts the body group's pivot at net y 0. A child offset
        // given here, such as the tail anchor's 11.5, is therefore measured from that origin.
        return root.m_171599_("player_body", CubeListBuilder.m_171558_(),
            PartPose.m_171423_(0.0F, -24.0F, 0.0F, 0.0F, 0.0F, 0.0F));
    }

    private static PartDefinition bonePlayerHead(PartDefinition root) {
        // The head group gets the same -24 and so shares the body's pivot at net y 0. Ear
        // positions are relative to that same point.
        return root.m_171599_("player_head", CubeListBuilder.m_171558_(),
            PartPose.m_171423_(0.0F, -24.0F, 0.0F, 0.0F, 0.0F, 0.0F));
    }

    private static PartDefinition boneTailAnchor(PartDefinition parent) {
        // The anchor sits 11.5 down and 2.15 along z from the body pivot. All first tail segments
        // are offset from here, so they stay less than 1 unit from it.
        return parent.m_171599_("tail_anchor", CubeListBuilder.m_171558_(),
            PartPose.m_171423_(0.0F, 11.5F, 2.15F, 0.0F, 0.0F, 0.0F));
    }

    private static PartDefinition boneEarL(PartDefinition parent) {
        // The ear pivot sits at x 2.4542, y -7.84487 from the head pivot with no rotation.
        // boneEarR uses the same point with x negated.
        PartDefinition bone = parent.m_171599_("ear_l", CubeListBuilder.m_171558_(),
            PartPose.m_171423_(2.4542F, -7.84487F, 0.0F, 0.0F, 0.0F, 0.0F));
        // Every box here is centred on its part's pivot: the start corner is minus half the size
        // on each axis. For example, 2.47639 / 2 ≈ 1.23820 and 3.56599 / 2 ≈ 1.78299. Rotating the
        // part therefore turns the box about its own centre.
        bone.m_171599_("ear_l_rot0",
            CubeListBuilder.m_171558_().m_171514_(104, 43).m_171481_(-1.23820F, -1.78299F, -0.84197F, 2.47639F, 3.56599F, 1.68394F),
            PartPose.m_171423_(0.39622F, -1.38678F, -0.04953F, -0.087266F, 0.139626F, 0.261799F));
        // rot0, rot1 and rot2 stack outward along negative y (-1.39, -3.32, -4.58) and shrink in
        // width (2.48, 1.58, 0.79). Only their x rotation changes, from -0.087266 to -0.139626 to
        // -0.174533 radians, about 5°, 8° and 10°. The y and z rotations stay the same.
        bone.m_171599_("ear_l_rot1",
            CubeListBuilder.m_171558_().m_171514_(122, 37).m_171481_(-0.79244F, -1.18867F, -0.64387F, 1.58488F, 2.37733F, 1.28772F),
            PartPose.m_171423_(1.04008F, -3.31836F, 0.14859F, -0.139626F, 0.139626F, 0.261799F));
        bone.m_171599_("ear_l_rot2",
            CubeListBuilder.m_171558_().m_171514_(72, 48).m_171481_(-0.39622F, -0.60671F, -0.44574F, 0.79244F, 1.21343F, 0.8915F),
            PartPose.m_171423_(1.46106F, -4.58132F, 0.34669F, -0.174533F, 0.139626F, 0.261799F));
        // rot3 repeats rot0's rotation exactly and roughly its x and y position, but it is a slab
        // only 0.08915 deep placed at z -0.92122. rot4 does the same for rot1. Editing rot0 or
        // rot1's angles without matching rot3 or rot4 would separate the pair.
        bone.m_171599_("ear_l_rot3",
            CubeListBuilder.m_171558_().m_171514_(76, 48).m_171481_(-0.76768F, -1.18866F, -0.04457F, 1.53536F, 2.37733F, 0.08915F),
            PartPose.m_171423_(0.40612F, -1.36202F, -0.92122F, -0.087266F, 0.139626F, 0.261799F));
        // Same thin-slab pairing as rot3, here matched to rot1's rotation (-0.139626, 0.139626,
        // 0.261799).
        bone.m_171599_("ear_l_rot4",
            CubeListBuilder.m_171558_().m_171514_(8, 49).m_171481_(-0.39622F, -0.69340F, -0.04458F, 0.79244F, 1.38678F, 0.08915F),
            PartPose.m_171423_(1.02027F, -3.07072F, -0.54480F, -0.139626F, 0.139626F, 0.261799F));
        return bone;
    }

    private static PartDefinition boneEarR(PartDefinition parent) {
        // The right ear mirrors the left: x offsets are negated and the y and z rotations are
        // negated, while x rotations and box sizes are kept. The texture offsets differ from the
        // left ear's, for example 113,43 against 104,43, so each side reads its own area of the
        // sheet.
        PartDefinition bone = parent.m_171599_("ear_r", CubeListBuilder.m_171558_(),
            PartPose.m_171423_(-2.4542F, -7.84487F, 0.0F, 0.0F, 0.0F, 0.0F));
        bone.m_171599_("ear_r_rot0",
            CubeListBuilder.m_171558_().m_171514_(113, 43).m_171481_(-1.23820F, -1.78299F, -0.84197F, 2.47639F, 3.56599F, 1.68394F),
            PartPose.m_171423_(-0.39622F, -1.38678F, -0.04953F, -0.087266F, -0.139626F, -0.261799F));
        bone.m_171599_("ear_r_rot1",
            CubeListBuilder.m_171558_().m_171514_(122, 41).m_171481_(-0.79243F, -1.18867F, -0.64387F, 1.58488F, 2.37733F, 1.28772F),
            PartPose.m_171423_(-1.04008F, -3.31836F, 0.14859F, -0.139626F, -0.139626F, -0.261799F));
        bone.m_171599_("ear_r_rot2",
            CubeListBuilder.m_171558_().m_171514_(80, 48).m_171481_(-0.39622F, -0.60671F, -0.44574F, 0.79244F, 1.21343F, 0.8915F),
            PartPose.m_171423_(-1.46106F, -4.58132F, 0.34669F, -0.174533F, -0.139626F, -0.261799F));
        bone.m_171599_("ear_r_rot3",
            CubeListBuilder.m_171558_().m_171514_(84, 48).m_171481_(-0.76768F, -1.18866F, -0.04457F, 1.53536F, 2.37733F, 0.08915F),
            PartPose.m_171423_(-0.40612F, -1.36202F, -0.92122F, -0.087266F, -0.139626F, -0.261799F));
        bone.m_171599_("ear_r_rot4",
            CubeListBuilder.m_171558_().m_171514_(10, 49).m_171481_(-0.39622F, -0.69340F, -0.04458F, 0.79244F, 1.38678F, 0.08915F),
            PartPose.m_171423_(-1.02027F, -3.07072F, -0.54480F, -0.139626F, -0.139626F, -0.261799F));
        return bone;
    }

    private static PartDefinition boneTail011(PartDefinition parent) {
        // Segment bones carry no box and zero rotation, only an offset from the previous segment.
        // All visible geometry and tilt of a segment lives in its rot children.
        PartDefinition bone = parent.m_171599_("tail_01_1", CubeListBuilder.m_171558_(),
            PartPose.m_171423_(0.97723F, 0.0F, 0.90358F, 0.0F, 0.0F, 0.0F));
        // The three rot parts step away from the segment pivot: (-0.69, -0.23, 0.88), then (-2.06,
        // -0.69, 2.62), then (-3.47, -1.22, 4.32). The next segment is placed at (-4.18, -1.50,
        // 5.15), just past the last box, so the chain continues without a gap.
        bone.m_171599_("tail_01_1_rot0",
            CubeListBuilder.m_171558_().m_171514_(80, 38).m_171481_(-1.69528F, -1.33928F, -1.29572F, 3.39057F, 2.67855F, 2.59143F),
            PartPose.m_171423_(-0.68632F, -0.22780F, 0.87688F, 0.201793F, -0.664093F, 0.0F));
        bone.m_171599_("tail_01_1_rot1",
            CubeListBuilder.m_171558_().m_171514_(92, 37).m_171481_(-2.12935F, -1.68218F, -1.29459F, 4.25869F, 3.36436F, 2.58918F),
            PartPose.m_171423_(-2.06456F, -0.69489F, 2.62184F, 0.212300F, -0.672950F, 0.0F));
        // Box widths grow along the segment (3.39, 4.26, 5.06) while keeping a width-to-height
        // ratio near 1.266, for example 5.06401 / 4.00057. Depth stays near 2.6.
        bone.m_171599_("tail_01_1_rot2",
            CubeListBuilder.m_171558_().m_171514_(34, 24).m_171481_(-2.53200F, -2.00028F, -1.28967F, 5.06401F, 4.00057F, 2.57934F),
            PartPose.m_171423_(-3.46926F, -1.21893F, 4.32101F, 0.254450F, -0.708920F, 0.0F));
        return bone;
    }

    private static PartDefinition boneTail012(PartDefinition parent) {
        // This offset continues the line set by tail_01_1's rot parts. If those offsets change,
        // this one needs the same adjustment or a gap or overlap appears.
        PartDefinition bone = parent.m_171599_("tail_01_2", CubeListBuilder.m_171558_(),
            PartPose.m_171423_(-4.18203F, -1.50369F, 5.15208F, 0.0F, 0.0F, 0.0F));
        bone.m_171599_("tail_01_2_rot0",
            CubeListBuilder.m_171558_().m_171514_(50, 24).m_171481_(-2.86314F, -2.26188F, -1.11697F, 5.72629F, 4.52377F, 2.23393F),
            PartPose.m_171423_(-0.63493F, -0.29974F, 0.68339F, 0.310905F, -0.748658F, 0.0F));
        bone.m_171599_("tail_01_2_rot1",
            CubeListBuilder.m_171558_().m_171514_(0, 9).m_171481_(-3.35726F, -2.65224F, -1.02267F, 6.71453F, 5.30448F, 2.04533F),
            PartPose.m_171423_(-1.91477F, -0.92879F, 1.89630F, 0.375880F, -0.883328F, 0.0F));
        // This is the widest box in the tail at 7.48 × 5.9092. Widths rise to here and fall after
        // it, down to 0.30575 at tail_01_6_rot1.
        bone.m_171599_("tail_01_2_rot2",
            CubeListBuilder.m_171558_().m_171514_(40, 0).m_171481_(-3.74000F, -2.95460F, -1.02250F, 7.48000F, 5.90920F, 2.04501F),
            PartPose.m_171423_(-3.21683F, -1.62667F, 2.91243F, 0.423469F, -0.933416F, 0.0F));
        return bone;
    }

    private static PartDefinition boneTail013(PartDefinition parent) {
        PartDefinition bone = parent.m_171599_("tail_01_3", CubeListBuilder.m_171558_(),
            PartPose.m_171423_(-3.87398F, -1.99524F, 3.39904F, 0.0F, 0.0F, 0.0F));
        // Widths now decrease (7.24, 6.73, 6.21) while the y rotation keeps growing in magnitude,
        // from -1.02 to -1.17. This bends the tail further sideways.
        bone.m_171599_("tail_01_3_rot0",
            CubeListBuilder.m_171558_().m_171514_(80, 0).m_171481_(-3.62206F, -2.86144F, -1.02200F, 7.24413F, 5.72287F, 2.04401F),
            PartPose.m_171423_(-0.67239F, -0.42590F, 0.41256F, 0.495051F, -1.020453F, 0.0F));
        bone.m_171599_("tail_01_3_rot1",
            CubeListBuilder.m_171558_().m_171514_(18, 9).m_171481_(-3.36327F, -2.65699F, -1.02226F, 6.72654F, 5.31397F, 2.04452F),
            PartPose.m_171423_(-2.04804F, -1.31559F, 1.13241F, 0.543582F, -1.158858F, 0.0F));
        bone.m_171599_("tail_01_3_rot2",
            CubeListBuilder.m_171558_().m_171514_(108, 16).m_171481_(-3.10474F, -2.45275F, -1.01646F, 6.20949F, 4.90550F, 2.03292F),
            PartPose.m_171423_(-3.43260F, -2.27906F, 1.72461F, 0.594872F, -1.174688F, 0.0F));
        return bone;
    }

    private static PartDefinition boneTail014(PartDefinition parent) {
        PartDefinition bone = parent.m_171599_("tail_01_4", CubeListBuilder.m_171558_(),
            PartPose.m_171423_(-4.11389F, -2.77873F, 2.00954F, 0.0F, 0.0F, 0.0F));
        bone.m_171599_("tail_01_4_rot0",
            CubeListBuilder.m_171558_().m_171514_(66, 24).m_171481_(-2.76732F, -2.18619F, -0.99728F, 5.53465F, 4.37238F, 1.99457F),
            PartPose.m_171423_(-0.61305F, -0.58301F, 0.22261F, 0.729425F, -1.222477F, 0.0F));
        // Here the rot parts stop having zero z rotation. rot1 has x -0.492892 and z 1.432374, and
        // rot2 has x -1.537498 and z 2.687333. From this point every tip part carries a large x
        // and z rotation.
        bone.m_171599_("tail_01_4_rot1",
            CubeListBuilder.m_171558_().m_171514_(106, 37).m_171481_(-2.33381F, -1.84372F, -0.96638F, 4.66763F, 3.68743F, 1.93276F),
            PartPose.m_171423_(-1.72483F, -1.83889F, 0.57605F, -0.492892F, -1.394718F, 1.432374F));
        bone.m_171599_("tail_01_4_rot2",
            CubeListBuilder.m_171558_().m_171514_(0, 44).m_171481_(-1.82346F, -1.44053F, -0.94860F, 3.64691F, 2.88106F, 1.89720F),
            PartPose.m_171423_(-2.58266F, -3.26190F, 0.73380F, -1.537498F, -0.235605F, 2.687333F));
        return bone;
    }

    private static PartDefinition boneTail015(PartDefinition parent) {
        PartDefinition bone = parent.m_171599_("tail_01_5", CubeListBuilder.m_171558_(),
            PartPose.m_171423_(-2.94177F, -4.01204F, 0.76074F, 0.0F, 0.0F, 0.0F));
        // Segments 5 and 6 have only rot0 and rot1. Their z rotations stay near ±π, 2.83 to 3.06
        // in magnitude.
        bone.m_171599_("tail_01_5_rot0",
            CubeListBuilder.m_171558_().m_171514_(46, 44).m_171481_(-1.28989F, -1.01902F, -0.90293F, 2.57978F, 2.03803F, 1.80585F),
            PartPose.m_171423_(-0.20022F, -0.76290F, -0.07226F, -1.677614F, 0.543954F, 2.829508F));
        bone.m_171599_("tail_01_5_rot1",
            CubeListBuilder.m_171558_().m_171514_(82, 44).m_171481_(-0.81747F, -0.64580F, -0.85949F, 1.63495F, 1.29161F, 1.71897F),
            PartPose.m_171423_(-0.46523F, -2.26236F, -0.29188F, -1.813286F, 0.619779F, 2.911143F));
        return bone;
    }

    private static PartDefinition boneTail016(PartDefinition parent) {
        PartDefinition bone = parent.m_171599_("tail_01_6", CubeListBuilder.m_171558_(),
            PartPose.m_171423_(-0.53003F, -2.99891F, -0.43924F, 0.0F, 0.0F, 0.0F));
        bone.m_171599_("tail_01_6_rot0",
            CubeListBuilder.m_171558_().m_171514_(122, 45).m_171481_(-0.43433F, -0.34312F, -0.68869F, 0.86866F, 0.68624F, 1.37738F),
            PartPose.m_171423_(0.02083F, -0.58217F, -0.15999F, -1.860954F, 0.388114F, 3.064829F));
        // The z rotations 3.064829 and -3.106536 sit on either side of ±π. They differ by 6.17,
        // close to 2π (6.28), so the two parts are turned only about 0.11 apart about z, not
        // almost a full turn.
        bone.m_171599_("tail_01_6_rot1",
            CubeListBuilder.m_171558_().m_171514_(89, 44).m_171481_(-0.15288F, -0.12077F, -0.44468F, 0.30575F, 0.24154F, 0.88937F),
            PartPose.m_171423_(0.07290F, -1.53636F, -0.43304F, -1.868767F, 0.159480F, -3.106536F));
        return bone;
    }

    private static PartDefinition boneTail021(PartDefinition parent) {
        // This pivot (0.39412, 0, 0.80818) is not the x-mirror of tail_01_1's (0.97723, 0,
        // 0.90358). Its rot children, however, are tail_01_1's with x offsets and y rotations
        // negated.
        PartDefinition bone = parent.m_171599_("tail_02_1", CubeListBuilder.m_171558_(),
            PartPose.m_171423_(0.39412F, 0.0F, 0.80818F, 0.0F, 0.0F, 0.0F));
        bone.m_171599_("tail_02_1_rot0",
            CubeListBuilder.m_171558_().m_171514_(92, 43).m_171481_(-1.69529F, -1.33928F, -1.29572F, 3.39057F, 2.67855F, 2.59143F),
            PartPose.m_171423_(0.68632F, -0.22780F, 0.87688F, 0.201793F, 0.664093F, 0.0F));
        bone.m_171599_("tail_02_1_rot1",
            CubeListBuilder.m_171558_().m_171514_(0, 38).m_171481_(-2.12934F, -1.68218F, -1.29459F, 4.25869F, 3.36436F, 2.58918F),
            PartPose.m_171423_(2.06456F, -0.69489F, 2.62184F, 0.212300F, 0.672950F, 0.0F));
        bone.m_171599_("tail_02_1_rot2",
            CubeListBuilder.m_171558_().m_171514_(82, 24).m_171481_(-2.53200F, -2.00028F, -1.28967F, 5.06401F, 4.00057F, 2.57934F),
            PartPose.m_171423_(3.46926F, -1.21893F, 4.32101F, 0.254450F, 0.708920F, 0.0F));
        return bone;
    }

    private static PartDefinition boneTail022(PartDefinition parent) {
        PartDefinition bone = parent.m_171599_("tail_02_2", CubeListBuilder.m_171558_(),
            PartPose.m_171423_(4.18203F, -1.50369F, 5.15208F, 0.0F, 0.0F, 0.0F));
        // Offsets and box sizes through this segment are exact x-mirrors of tail_01_2. Only
        // texture offsets differ.
        bone.m_171599_("tail_02_2_rot0",
            CubeListBuilder.m_171558_().m_171514_(98, 30).m_171481_(-2.86314F, -2.26188F, -1.11697F, 5.72629F, 4.52377F, 2.23393F),
            PartPose.m_171423_(0.63493F, -0.29974F, 0.68339F, 0.310905F, 0.748658F, 0.0F));
        bone.m_171599_("tail_02_2_rot1",
            CubeListBuilder.m_171558_().m_171514_(36, 16).m_171481_(-3.35727F, -2.65224F, -1.02267F, 6.71453F, 5.30448F, 2.04533F),
            PartPose.m_171423_(1.91477F, -0.92879F, 1.89630F, 0.375880F, 0.883328F, 0.0F));
        bone.m_171599_("tail_02_2_rot2",
            CubeListBuilder.m_171558_().m_171514_(60, 0).m_171481_(-3.74000F, -2.95460F, -1.02250F, 7.48000F, 5.90920F, 2.04501F),
            PartPose.m_171423_(3.21683F, -1.62667F, 2.91243F, 0.423469F, 0.933416F, 0.0F));
        return bone;
    }

    private static PartDefinition boneTail023(PartDefinition parent) {
        PartDefinition bone = parent.m_171599_("tail_02_3", CubeListBuilder.m_171558_(),
            PartPose.m_171423_(3.87398F, -1.99524F, 3.39904F, 0.0F, 0.0F, 0.0F));
        bone.m_171599_("tail_02_3_rot0",
            CubeListBuilder.m_171558_().m_171514_(99, 0).m_171481_(-3.62206F, -2.86144F, -1.02200F, 7.24413F, 5.72287F, 2.04401F),
            PartPose.m_171423_(0.67239F, -0.42590F, 0.41256F, 0.495051F, 1.020453F, 0.0F));
        bone.m_171599_("tail_02_3_rot1",
            CubeListBuilder.m_171558_().m_171514_(54, 16).m_171481_(-3.36327F, -2.65699F, -1.02226F, 6.72654F, 5.31397F, 2.04452F),
            PartPose.m_171423_(2.04804F, -1.31559F, 1.13241F, 0.543582F, 1.158858F, 0.0F));
        bone.m_171599_("tail_02_3_rot2",
            CubeListBuilder.m_171558_().m_171514_(0, 17).m_171481_(-3.10475F, -2.45275F, -1.01646F, 6.20949F, 4.90550F, 2.03292F),
            PartPose.m_171423_(3.43260F, -2.27906F, 1.72461F, 0.594872F, 1.174688F, 0.0F));
        return bone;
    }

    private static PartDefinition boneTail024(PartDefinition parent) {
        PartDefinition bone = parent.m_171599_("tail_02_4", CubeListBuilder.m_171558_(),
            PartPose.m_171423_(4.11389F, -2.77873F, 2.00954F, 0.0F, 0.0F, 0.0F));
        bone.m_171599_("tail_02_4_rot0",
            CubeListBuilder.m_171558_().m_171514_(0, 31).m_171481_(-2.76732F, -2.18619F, -0.99728F, 5.53465F, 4.37238F, 1.99457F),
            PartPose.m_171423_(0.61305F, -0.58301F, 0.22261F, 0.729425F, 1.222477F, 0.0F));
        // The mirroring of rotations against tail_01 ends here. This part has x 0.810456 against
        // tail_01_4_rot1's -0.492892, although their offsets are still mirrored. Editing one
        // tail's tip angles says nothing about the other's.
        bone.m_171599_("tail_02_4_rot1",
            CubeListBuilder.m_171558_().m_171514_(14, 38).m_171481_(-2.33382F, -1.84372F, -0.96638F, 4.66763F, 3.68743F, 1.93276F),
            PartPose.m_171423_(1.72483F, -1.83889F, 0.57605F, 0.810456F, -1.344961F, 1.385344F));
        bone.m_171599_("tail_02_4_rot2",
            CubeListBuilder.m_171558_().m_171514_(12, 44).m_171481_(-1.82345F, -1.44053F, -0.94860F, 3.64691F, 2.88106F, 1.89720F),
            PartPose.m_171423_(2.58266F, -3.26190F, 0.73380F, -1.537214F, -0.268579F, -2.704023F));
        return bone;
    }

    private static PartDefinition boneTail025(PartDefinition parent) {
        PartDefinition bone = parent.m_171599_("tail_02_5", CubeListBuilder.m_171558_(),
            PartPose.m_171423_(2.94177F, -4.01204F, 0.76074F, 0.0F, 0.0F, 0.0F));
        // Offsets still mirror tail_01_5, but the z rotations (-2.946774, 3.076033) do not follow
        // tail_01_5's (2.829508, 2.911143). Both sets stay near ±π.
        bone.m_171599_("tail_02_5_rot0",
            CubeListBuilder.m_171558_().m_171514_(55, 44).m_171481_(-1.28989F, -1.01902F, -0.90293F, 2.57978F, 2.03803F, 1.80585F),
            PartPose.m_171423_(0.20022F, -0.76290F, -0.07226F, -1.681060F, 0.593419F, -2.946774F));
        bone.m_171599_("tail_02_5_rot1",
            CubeListBuilder.m_171558_().m_171514_(46, 48).m_171481_(-0.81747F, -0.64580F, -0.85949F, 1.63495F, 1.29161F, 1.71897F),
            PartPose.m_171423_(0.46523F, -2.26236F, -0.29188F, -1.819593F, 0.653790F, 3.076033F));
        return bone;
    }

    private static PartDefinition boneTail026(PartDefinition parent) {
        PartDefinition bone = parent.m_171599_("tail_02_6", CubeListBuilder.m_171558_(),
            PartPose.m_171423_(0.53003F, -2.99891F, -0.43924F, 0.0F, 0.0F, 0.0F));
        bone.m_171599_("tail_02_6_rot0",
            CubeListBuilder.m_171558_().m_171514_(67, 48).m_171481_(-0.43433F, -0.34312F, -0.68869F, 0.86866F, 0.68624F, 1.37738F),
            PartPose.m_171423_(-0.02083F, -0.58217F, -0.15999F, -1.858789F, 0.369832F, 2.999169F));
        // The smallest boxes of this tail are 0.30575 × 0.24154 × 0.88937, matching tail_01_6_rot1
        // up to the last digit.
        bone.m_171599_("tail_02_6_rot1",
            CubeListBuilder.m_171558_().m_171514_(89, 46).m_171481_(-0.15287F, -0.12077F, -0.44468F, 0.30575F, 0.24154F, 0.88937F),
            PartPose.m_171423_(-0.07290F, -1.53636F, -0.43304F, -1.866811F, 0.112839F, 3.023477F));
        return bone;
    }

    private static PartDefinition boneTail031(PartDefinition parent) {
        // This pivot mirrors tail_02_1's in x. The rot parts here rise much more steeply than
        // tail_01's: rot2 sits at y -4.04 against -1.22, with an x rotation near 0.75–0.81 instead
        // of 0.20–0.25.
        PartDefinition bone = parent.m_171599_("tail_03_1", CubeListBuilder.m_171558_(),
            PartPose.m_171423_(-0.39412F, 0.0F, 0.80818F, 0.0F, 0.0F, 0.0F));
        bone.m_171599_("tail_03_1_rot0",
            CubeListBuilder.m_171558_().m_171514_(28, 38).m_171481_(-1.69529F, -1.33927F, -1.33137F, 3.39057F, 2.67855F, 2.66275F),
            PartPose.m_171423_(-0.32092F, -0.79431F, 0.79373F, 0.747943F, -0.384224F, 0.0F));
        bone.m_171599_("tail_03_1_rot1",
            CubeListBuilder.m_171558_().m_171514_(114, 30).m_171481_(-2.12935F, -1.68218F, -1.32941F, 4.25869F, 3.36436F, 2.65882F),
            PartPose.m_171423_(-0.96724F, -2.39401F, 2.36551F, 0.762383F, -0.396122F, 0.0F));
        bone.m_171599_("tail_03_1_rot2",
            CubeListBuilder.m_171558_().m_171514_(16, 31).m_171481_(-2.53200F, -2.00028F, -1.32249F, 5.06401F, 4.00057F, 2.64498F),
            PartPose.m_171423_(-1.63237F, -4.03986F, 3.86744F, 0.810272F, -0.438793F, 0.0F));
        return bone;
    }

    private static PartDefinition boneTail032(PartDefinition parent) {
        // The segment offset is dominated by y and z, (-1.97, -4.88, 4.59), which continues the
        // steep climb of the rot parts above.
        PartDefinition bone = parent.m_171599_("tail_03_2", CubeListBuilder.m_171558_(),
            PartPose.m_171423_(-1.97210F, -4.88031F, 4.59133F, 0.0F, 0.0F, 0.0F));
        bone.m_171599_("tail_03_2_rot0",
            CubeListBuilder.m_171558_().m_171514_(17, 17).m_171481_(-2.86314F, -2.26188F, -1.22790F, 5.72629F, 4.52377F, 2.45581F),
            PartPose.m_171423_(-0.30878F, -0.75230F, 0.70630F, 0.773224F, -0.412147F, 0.0F));
        bone.m_171599_("tail_03_2_rot1",
            CubeListBuilder.m_171558_().m_171514_(40, 8).m_171481_(-3.35727F, -2.65224F, -1.20412F, 6.71453F, 5.30448F, 2.40824F),
            PartPose.m_171423_(-0.93228F, -2.27364F, 2.06466F, 0.815529F, -0.449673F, 0.0F));
        // These boxes are deeper than tail_01's at the same width. This one is 2.26391 deep
        // against 2.04501 for tail_01_2_rot2, both 7.48 wide.
        bone.m_171599_("tail_03_2_rot2",
            CubeListBuilder.m_171558_().m_171514_(0, 0).m_171481_(-3.74000F, -2.95460F, -1.13196F, 7.48000F, 5.90920F, 2.26391F),
            PartPose.m_171423_(-1.55789F, -3.82551F, 3.24251F, 0.908205F, -0.533994F, 0.0F));
        return bone;
    }

    private static PartDefinition boneTail033(PartDefinition parent) {
        PartDefinition bone = parent.m_171599_("tail_03_3", CubeListBuilder.m_171558_(),
            PartPose.m_171423_(-1.86879F, -4.60835F, 3.76829F, 0.0F, 0.0F, 0.0F));
        bone.m_171599_("tail_03_3_rot0",
            CubeListBuilder.m_171558_().m_171514_(59, 8).m_171481_(-3.62206F, -2.86144F, -1.06549F, 7.24413F, 5.72287F, 2.13098F),
            PartPose.m_171423_(-0.31165F, -0.78751F, 0.39528F, 1.002063F, -0.667654F, 0.0F));
        bone.m_171599_("tail_03_3_rot1",
            CubeListBuilder.m_171558_().m_171514_(72, 16).m_171481_(-3.36327F, -2.65699F, -1.06550F, 6.72654F, 5.31397F, 2.13100F),
            PartPose.m_171423_(-0.94486F, -2.36118F, 1.18060F, 0.999360F, -0.689441F, 0.0F));
        // Depth drops to 1.84333 here while width is 6.20949. Depth is not proportional to width
        // along this tail.
        bone.m_171599_("tail_03_3_rot2",
            CubeListBuilder.m_171558_().m_171514_(108, 23).m_171481_(-3.10474F, -2.45275F, -0.92166F, 6.20949F, 4.90550F, 1.84333F),
            PartPose.m_171423_(-1.53428F, -3.84107F, 1.88785F, 1.031496F, -0.701265F, 0.0F));
        return bone;
    }

    private static PartDefinition boneTail034(PartDefinition parent) {
        PartDefinition bone = parent.m_171599_("tail_03_4", CubeListBuilder.m_171558_(),
            PartPose.m_171423_(-1.80214F, -4.53480F, 2.20506F, 0.0F, 0.0F, 0.0F));
        bone.m_171599_("tail_03_4_rot0",
            CubeListBuilder.m_171558_().m_171514_(48, 31).m_171481_(-2.76732F, -2.18619F, -0.90691F, 5.53465F, 4.37238F, 1.81383F),
            PartPose.m_171423_(-0.23561F, -0.71462F, 0.25824F, 1.115851F, -0.739598F, 0.0F));
        // The x rotation is almost zero (-0.000239) while the y and z rotations are large. This
        // marks the same turn toward the tip that tail_01 makes in its segment 4.
        bone.m_171599_("tail_03_4_rot1",
            CubeListBuilder.m_171558_().m_171514_(41, 38).m_171481_(-2.33382F, -1.84372F, -0.88611F, 4.66763F, 3.68743F, 1.77221F),
            PartPose.m_171423_(-0.65990F, -2.16274F, 0.69125F, -0.000239F, -1.344021F, 1.319263F));
        bone.m_171599_("tail_03_4_rot2",
            CubeListBuilder.m_171558_().m_171514_(24, 44).m_171481_(-1.82346F, -1.44053F, -0.86328F, 3.64691F, 2.88106F, 1.72655F),
            PartPose.m_171423_(-0.98272F, -3.63716F, 0.94661F, -1.460396F, -0.261178F, 2.933879F));
        return bone;
    }

    private static PartDefinition boneTail035(PartDefinition parent) {
        PartDefinition bone = parent.m_171599_("tail_03_5", CubeListBuilder.m_171558_(),
            PartPose.m_171423_(-1.11686F, -4.37808F, 1.02721F, 0.0F, 0.0F, 0.0F));
        // The z rotations stay near π (3.02, 3.01) with x near -1.6 to -1.7, as in the tip
        // segments of the other tails.
        bone.m_171599_("tail_03_5_rot0",
            CubeListBuilder.m_171558_().m_171514_(64, 44).m_171481_(-1.28989F, -1.01902F, -0.80430F, 2.57978F, 2.03803F, 1.60861F),
            PartPose.m_171423_(-0.07623F, -0.70132F, -0.00990F, -1.587225F, 0.546316F, 3.024782F));
        bone.m_171599_("tail_03_5_rot1",
            CubeListBuilder.m_171558_().m_171514_(53, 48).m_171481_(-0.81748F, -0.64581F, -0.77405F, 1.63495F, 1.29161F, 1.54810F),
            PartPose.m_171423_(-0.18371F, -2.07609F, -0.10060F, -1.718304F, 0.627303F, 3.008230F));
        return bone;
    }

    private static PartDefinition boneTail036(PartDefinition parent) {
        PartDefinition bone = parent.m_171599_("tail_03_6", CubeListBuilder.m_171558_(),
            PartPose.m_171423_(-0.21496F, -2.74954F, -0.18139F, 0.0F, 0.0F, 0.0F));
        bone.m_171599_("tail_03_6_rot0",
            CubeListBuilder.m_171558_().m_171514_(122, 48).m_171481_(-0.43432F, -0.34312F, -0.62156F, 0.86866F, 0.68624F, 1.24312F),
            PartPose.m_171423_(-0.00092F, -0.53505F, -0.10482F, -1.779280F, 0.379502F, 3.061669F));
        bone.m_171599_("tail_03_6_rot1",
            CubeListBuilder.m_171558_().m_171514_(88, 48).m_171481_(-0.15287F, -0.12077F, -0.40309F, 0.30575F, 0.24154F, 0.80619F),
            PartPose.m_171423_(0.00353F, -1.41502F, -0.28732F, -1.794470F, 0.138376F, 3.125769F));
        return bone;
    }

    private static PartDefinition boneTail041(PartDefinition parent) {
        // This pivot mirrors tail_01_1's in x, but its rot children mirror tail_03_1's: x offsets
        // and y rotations are negated, for example 0.32092 and 0.384224.
        PartDefinition bone = parent.m_171599_("tail_04_1", CubeListBuilder.m_171558_(),
            PartPose.m_171423_(-0.97723F, 0.0F, 0.90358F, 0.0F, 0.0F, 0.0F));
        bone.m_171599_("tail_04_1_rot0",
            CubeListBuilder.m_171558_().m_171514_(54, 38).m_171481_(-1.69528F, -1.33927F, -1.33137F, 3.39057F, 2.67855F, 2.66275F),
            PartPose.m_171423_(0.32092F, -0.79431F, 0.79373F, 0.747943F, 0.384224F, 0.0F));
        bone.m_171599_("tail_04_1_rot1",
            CubeListBuilder.m_171558_().m_171514_(78, 31).m_171481_(-2.12934F, -1.68218F, -1.32941F, 4.25869F, 3.36436F, 2.65882F),
            PartPose.m_171423_(0.96724F, -2.39401F, 2.36551F, 0.762383F, 0.396122F, 0.0F));
        // The mirroring is only approximate from here. This offset is 1.63209 against
        // tail_03_1_rot2's -1.63237, and the rotations differ slightly, 0.810414 against 0.810272.
        bone.m_171599_("tail_04_1_rot2",
            CubeListBuilder.m_171558_().m_171514_(32, 31).m_171481_(-2.53200F, -2.00028F, -1.32249F, 5.06401F, 4.00057F, 2.64498F),
            PartPose.m_171423_(1.63209F, -4.03997F, 3.86744F, 0.810414F, 0.438475F, 0.0F));
        return bone;
    }

    private static PartDefinition boneTail042(PartDefinition parent) {
        // This is close to tail_03_2's offset with x negated (1.97154 against -1.97210), not an
        // exact mirror.
        PartDefinition bone = parent.m_171599_("tail_04_2", CubeListBuilder.m_171558_(),
            PartPose.m_171423_(1.97154F, -4.88053F, 4.59133F, 0.0F, 0.0F, 0.0F));
        bone.m_171599_("tail_04_2_rot0",
            CubeListBuilder.m_171558_().m_171514_(0, 24).m_171481_(-2.86314F, -2.26189F, -1.22790F, 5.72629F, 4.52377F, 2.45581F),
            PartPose.m_171423_(0.30047F, -0.75566F, 0.70630F, 0.777589F, 0.402226F, 0.0F));
        bone.m_171599_("tail_04_2_rot1",
            CubeListBuilder.m_171558_().m_171514_(78, 8).m_171481_(-3.35726F, -2.65225F, -1.20412F, 6.71453F, 5.30448F, 2.40824F),
            PartPose.m_171423_(0.90877F, -2.28314F, 2.06466F, 0.819380F, 0.441069F, 0.0F));
        bone.m_171599_("tail_04_2_rot2",
            CubeListBuilder.m_171558_().m_171514_(20, 0).m_171481_(-3.74000F, -2.95460F, -1.13196F, 7.48000F, 5.90920F, 2.26391F),
            PartPose.m_171423_(1.53677F, -3.83405F, 3.24251F, 0.902094F, 0.546962F, 0.0F));
        return bone;
    }

    private static PartDefinition boneTail043(PartDefinition parent) {
        PartDefinition bone = parent.m_171599_("tail_04_3", CubeListBuilder.m_171558_(),
            PartPose.m_171423_(1.85693F, -4.61314F, 3.76829F, 0.0F, 0.0F, 0.0F));
        bone.m_171599_("tail_04_3_rot0",
            CubeListBuilder.m_171558_().m_171514_(97, 8).m_171481_(-3.62206F, -2.86143F, -1.06549F, 7.24413F, 5.72287F, 2.13098F),
            PartPose.m_171423_(0.32287F, -0.78299F, 0.39528F, 0.993128F, 0.684902F, 0.0F));
        bone.m_171599_("tail_04_3_rot1",
            CubeListBuilder.m_171558_().m_171514_(90, 16).m_171481_(-3.36327F, -2.65699F, -1.06550F, 6.72654F, 5.31397F, 2.13100F),
            PartPose.m_171423_(0.96054F, -2.35485F, 1.18060F, 1.004772F, 0.679062F, 0.0F));
        bone.m_171599_("tail_04_3_rot2",
            CubeListBuilder.m_171558_().m_171514_(17, 24).m_171481_(-3.10475F, -2.45275F, -0.92166F, 6.20949F, 4.90550F, 1.84333F),
            PartPose.m_171423_(1.56457F, -3.82884F, 1.88785F, 1.011070F, 0.739268F, 0.0F));
        return bone;
    }

    private static PartDefinition boneTail044(PartDefinition parent) {
        // The offset x of 1.85378 is no longer the mirror of tail_03_4's -1.80214. From this
        // segment on, tail_04 bends further outward in x than tail_03 does.
        PartDefinition bone = parent.m_171599_("tail_04_4", CubeListBuilder.m_171558_(),
            PartPose.m_171423_(1.85378F, -4.51394F, 2.20506F, 0.0F, 0.0F, 0.0F));
        bone.m_171599_("tail_04_4_rot0",
            CubeListBuilder.m_171558_().m_171514_(63, 31).m_171481_(-2.76733F, -2.18619F, -0.90691F, 5.53465F, 4.37238F, 1.81383F),
            PartPose.m_171423_(0.32694F, -0.67772F, 0.25824F, 1.019608F, 0.902254F, 0.0F));
        bone.m_171599_("tail_04_4_rot1",
            CubeListBuilder.m_171558_().m_171514_(67, 38).m_171481_(-2.33382F, -1.84372F, -0.88611F, 4.66763F, 3.68743F, 1.77221F),
            PartPose.m_171423_(1.02768F, -2.01415F, 0.69125F, 0.684013F, -1.276470F, 1.381334F));
        bone.m_171599_("tail_04_4_rot2",
            CubeListBuilder.m_171558_().m_171514_(35, 44).m_171481_(-1.82345F, -1.44053F, -0.86328F, 3.64691F, 2.88106F, 1.72655F),
            PartPose.m_171423_(1.81968F, -3.29901F, 0.94661F, -1.458177F, -0.326644F, -2.589019F));
        return bone;
    }

    private static PartDefinition boneTail045(PartDefinition parent) {
        // The divergence is now large: (2.24, -3.93) against tail_03_5's (-1.12, -4.38). The tip
        // of this tail swings wider in x and rises less.
        PartDefinition bone = parent.m_171599_("tail_04_5", CubeListBuilder.m_171558_(),
            PartPose.m_171423_(2.23788F, -3.92516F, 1.02721F, 0.0F, 0.0F, 0.0F));
        bone.m_171599_("tail_04_5_rot0",
            CubeListBuilder.m_171558_().m_171514_(73, 44).m_171481_(-1.28989F, -1.01902F, -0.80430F, 2.57978F, 2.03803F, 1.60861F),
            PartPose.m_171423_(0.43234F, -0.55745F, -0.00990F, -1.587732F, 0.593739F, -2.491398F));
        bone.m_171599_("tail_04_5_rot1",
            CubeListBuilder.m_171558_().m_171514_(60, 48).m_171481_(-0.81747F, -0.64580F, -0.77405F, 1.63495F, 1.29161F, 1.54810F),
            PartPose.m_171423_(1.31002F, -1.62104F, -0.10060F, -1.735929F, 0.761409F, -2.534492F));
        return bone;
    }

    private static PartDefinition boneTail046(PartDefinition parent) {
        // Against tail_03_6's (-0.21, -2.75), this final segment moves 1.76 in x. By contrast,
        // tail_03 ends nearly straight along y.
        PartDefinition bone = parent.m_171599_("tail_04_6", CubeListBuilder.m_171558_(),
            PartPose.m_171423_(1.75535F, -2.12718F, -0.18139F, 0.0F, 0.0F, 0.0F));
        bone.m_171599_("tail_04_6_rot0",
            CubeListBuilder.m_171558_().m_171514_(0, 49).m_171481_(-0.43433F, -0.34312F, -0.62156F, 0.86866F, 0.68624F, 1.24312F),
            PartPose.m_171423_(0.37103F, -0.38552F, -0.10482F, -1.800723F, 0.566936F, -2.500407F));
        // The smallest box of this tail (0.30575 × 0.24154 × 0.80619) is the same size as
        // tail_03_6_rot1's, although its pose differs.
        bone.m_171599_("tail_04_6_rot1",
            CubeListBuilder.m_171558_().m_171514_(5, 49).m_171481_(-0.15287F, -0.12077F, -0.40309F, 0.30575F, 0.24154F, 0.80619F),
            PartPose.m_171423_(0.98550F, -1.01543F, -0.28732F, -1.806405F, 0.344844F, -2.439082F));
        return bone;
    }
}
