/*
 * Builds the mesh for one model layer holding ear and tail geometry: a root with body and head
 * parts, two five-box ears under the head, and three six-segment tails under a shared anchor on
 * the body. create() hands each builder the part returned for its parent, so every segment
 * inherits all transforms above it and must be built after its parent. Bone parts carry no boxes
 * and zero rotation; all visible geometry lives in rot children, whose boxes are centred on their
 * own pivot and turned by their pose. The result is a LayerDefinition on a 128 by 128 texture, and
 * no state survives between calls.
 */
package com.teldavo.cultivation.client.model.qingqiu;

import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;

/**
 * 青丘 · 玩家模型第三层：一对耳朵（挂在 head 下）与三条尾巴（经 tail_anchor 挂在 body 下）。
 *
 * <p>每条尾巴由 6 节骨骼逐级串联；每节骨骼本身没有方块，
 * 其下的 {@code rot{N}} 子 part 才携带带偏移与旋转的方块。</p>
 */
public final class QingqiuPlayer3Layer {
    /**
     * The class holds only static builders, so the private constructor stops it from being
     * instantiated and create() is the single entry point.
     */
    private QingqiuPlayer3Layer() {}

    /**
     * Each call builds a fresh mesh purely from constants, so repeated calls give equal
     * definitions and nothing is cached here.
     */
    public static LayerDefinition create() {
        MeshDefinition mesh = new MeshDefinition();
        // Every part below hangs, directly or through other parts, from this top-level part of the
        // mesh.
        PartDefinition parts = mesh.m_171576_();

        // The only ordering rule is that a parent must exist first: root before body and head,
        // body before the anchor, head before the ears.
        PartDefinition root = boneRoot(parts);
        PartDefinition body = bonePlayerBody(root);
        PartDefinition head = bonePlayerHead(root);
        // Because the anchor is a child of body, any pose later put on body moves all three tails
        // with it, while the ears follow head instead.
        PartDefinition anchor = boneTailAnchor(body);   // 尾巴锚点挂在 body 下
        // The ears are leaves with nothing attached below them, so their return values are
        // dropped.
        boneEarL(head);
        boneEarR(head);

        // Each segment is created under the one just built, giving the chain anchor, tail_01_1,
        // and so on to tail_01_6, so a rotation set on tail_01_2 also swings segments 3 to 6; the
        // tip's return value is unused.
        PartDefinition t011 = boneTail011(anchor);  PartDefinition t012 = boneTail012(t011);
        PartDefinition t013 = boneTail013(t012);    PartDefinition t014 = boneTail014(t013);
        PartDefinition t015 = boneTail015(t014);    boneTail016(t015);

        // Tail 02 starts from the same anchor, so the three tails are siblings that share only the
        // anchor's and body's transforms.
        PartDefinition t021 = boneTail021(anchor);  PartDefinition t022 = boneTail022(t021);
        PartDefinition t023 = boneTail023(t022);    PartDefinition t024 = boneTail024(t023);
        PartDefinition t025 = boneTail025(t024);    boneTail026(t025);

        // Part names must stay distinct under any one parent, since a repeated name under the same
        // parent would replace the earlier part instead of adding a second one.
        PartDefinition t031 = boneTail031(anchor);  PartDefinition t032 = boneTail032(t031);
        PartDefinition t033 = boneTail033(t032);    PartDefinition t034 = boneTail034(t033);
        PartDefinition t035 = boneTail035(t034);    boneTail036(t035);

        // The two numbers are the texture width and height; every texture origin used in this file
        // lies within them, with u at most 126 and v at most 31.
        return LayerDefinition.m_171565_(mesh, 128, 128);
    }

    // ── root ──────────────────────────────────────────────────────────
    private static PartDefinition boneRoot(PartDefinition parent) {
        // Root is offset 24 units on Y with no rotation, and body and head undo that offset below.
        return parent.m_171599_("root", CubeListBuilder.m_171558_(),
                PartPose.m_171423_(0.0F, 24.0F, 0.0F, 0.0F, 0.0F, 0.0F));
    }

    // ── player_body ──────────────────────────────────────────────────
    private static PartDefinition bonePlayerBody(PartDefinition parent) {
        // The -24 cancels root's +24, so body's pivot ends at vertical 0 in the top-level space:
        // 24 + (-24) = 0.
        return parent.m_171599_("player_body", CubeListBuilder.m_171558_(),
                PartPose.m_171423_(0.0F, -24.0F, 0.0F, 0.0F, 0.0F, 0.0F));
    }

    // ── player_head ──────────────────────────────────────────────────
    private static PartDefinition bonePlayerHead(PartDefinition parent) {
        // Head gets the same pose as body and therefore the same pivot; it is still a separate
        // part so it can be posed apart from body, carrying only the ears.
        return parent.m_171599_("player_head", CubeListBuilder.m_171558_(),
                PartPose.m_171423_(0.0F, -24.0F, 0.0F, 0.0F, 0.0F, 0.0F));
    }

    // ── tail_anchor：三条尾巴的共同父节点 ─────────────────────────────
    private static PartDefinition boneTailAnchor(PartDefinition parent) {
        // In body space the tails root at (0, 11.5, 2.15); with body's pivot at net 0, that is
        // 11.5 units along +Y and 2.15 along +Z from the top-level origin.
        return parent.m_171599_("tail_anchor", CubeListBuilder.m_171558_(),
                PartPose.m_171423_(0.0F, 11.5F, 2.15F, 0.0F, 0.0F, 0.0F));
    }

    // ── ears：父为 head ──────────────────────────────────────────────
    private static PartDefinition boneEarL(PartDefinition parent) {
        // The ear pivot sits at (2.55483, -7.85157, 0) in head space. Each box below spans from
        // minus half its size to plus half, for example rot0 from -1.151 to 1.15099 on X, so the
        // child's offset places the box centre and the rotation, in radians, turns it about that
        // centre. Here 0.261799 is 15 degrees, 0.139626 is 8 degrees and -0.087266 is -5 degrees.
        PartDefinition earL = parent.m_171599_("ear_l", CubeListBuilder.m_171558_(),
                PartPose.m_171423_(2.55483F, -7.85157F, 0.0F, 0.0F, 0.0F, 0.0F));

        // rot0
        earL.m_171599_("ear_l_rot0", CubeListBuilder.m_171558_().m_171514_(54, 27)
                        .m_171481_(-1.151F, -1.65743F, -0.78268F, 2.30199F, 3.31487F, 1.56535F),
                PartPose.m_171423_(0.36832F, -1.28912F, -0.04604F, -0.087266F, 0.139626F, 0.261799F));

        // rot1
        earL.m_171599_("ear_l_rot1", CubeListBuilder.m_171558_().m_171514_(97, 27)
                        .m_171481_(-0.73663F, -1.10495F, -0.59852F, 1.47327F, 2.20991F, 1.19704F),
                PartPose.m_171423_(0.96683F, -3.08467F, 0.13812F, -0.139626F, 0.139626F, 0.261799F));

        // rot2
        earL.m_171599_("ear_l_rot2", CubeListBuilder.m_171558_().m_171514_(118, 30)
                        .m_171481_(-0.36832F, -0.56399F, -0.41436F, 0.73664F, 1.12798F, 0.82872F),
                PartPose.m_171423_(1.35817F, -4.25869F, 0.32228F, -0.174533F, 0.139626F, 0.261799F));

        // rot3
        earL.m_171599_("ear_l_rot3", CubeListBuilder.m_171558_().m_171514_(5, 28)
                        .m_171481_(-0.71361F, -1.10495F, -0.04144F, 1.42723F, 2.20991F, 0.08287F),
                PartPose.m_171423_(0.37752F, -1.2661F, -0.85634F, -0.087266F, 0.139626F, 0.261799F));

        // rot4
        earL.m_171599_("ear_l_rot4", CubeListBuilder.m_171558_().m_171514_(126, 30)
                        .m_171481_(-0.36832F, -0.64456F, -0.04143F, 0.73664F, 1.28912F, 0.08287F),
                PartPose.m_171423_(0.94842F, -2.85447F, -0.50644F, -0.139626F, 0.139626F, 0.261799F));
        // create() ignores this return value; it is returned only to match the other builders.
        return earL;
    }

    /**
     * Because each box is centred on its pivot, the mirror needs no change to box corners or
     * sizes; only the pose changes, and each right-ear box reads its own texture region, for
     * example rot0 at (62, 27) where the left ear uses (54, 27).
     */
    private static PartDefinition boneEarR(PartDefinition parent) {
        // right ear：X 镜像，旋转 Y、Z 取反
        PartDefinition earR = parent.m_171599_("ear_r", CubeListBuilder.m_171558_(),
                PartPose.m_171423_(-2.55483F, -7.85157F, 0.0F, 0.0F, 0.0F, 0.0F));

        // The corner -1.15099 with size 2.30199 spans -1.15099 to 1.151, exactly the mirror of the
        // left ear's -1.151 to 1.15099.
        earR.m_171599_("ear_r_rot0", CubeListBuilder.m_171558_().m_171514_(62, 27)
                        .m_171481_(-1.15099F, -1.65743F, -0.78268F, 2.30199F, 3.31487F, 1.56535F),
                PartPose.m_171423_(-0.36832F, -1.28912F, -0.04604F, -0.087266F, -0.139626F, -0.261799F));
        // Box centres climb along the ear: rot0 at 1.28912, rot1 at 3.08467 and rot2 at 4.25869
        // above the pivot, while the X tilt grows from -5 to -8 to -10 degrees and the boxes
        // shrink.
        earR.m_171599_("ear_r_rot1", CubeListBuilder.m_171558_().m_171514_(103, 27)
                        .m_171481_(-0.73664F, -1.10495F, -0.59852F, 1.47327F, 2.20991F, 1.19704F),
                PartPose.m_171423_(-0.96683F, -3.08467F, 0.13812F, -0.139626F, -0.139626F, -0.261799F));
        earR.m_171599_("ear_r_rot2", CubeListBuilder.m_171558_().m_171514_(122, 30)
                        .m_171481_(-0.36832F, -0.56399F, -0.41436F, 0.73664F, 1.12798F, 0.82872F),
                PartPose.m_171423_(-1.35817F, -4.25869F, 0.32228F, -0.174533F, -0.139626F, -0.261799F));
        // rot3 and rot4 are only 0.08287 deep on Z and sit toward -Z of the main boxes (z -0.85634
        // and -0.50644), forming thin panels over the ear.
        earR.m_171599_("ear_r_rot3", CubeListBuilder.m_171558_().m_171514_(109, 30)
                        .m_171481_(-0.71361F, -1.10495F, -0.04144F, 1.42723F, 2.20991F, 0.08287F),
                PartPose.m_171423_(-0.37752F, -1.2661F, -0.85634F, -0.087266F, -0.139626F, -0.261799F));
        // rot4 uses the same pose pattern as the left rot4, with X negated and only the X rotation
        // kept.
        earR.m_171599_("ear_r_rot4", CubeListBuilder.m_171558_().m_171514_(92, 31)
                        .m_171481_(-0.36832F, -0.64456F, -0.04143F, 0.73664F, 1.28912F, 0.08287F),
                PartPose.m_171423_(-0.94842F, -2.85447F, -0.50644F, -0.139626F, -0.139626F, -0.261799F));
        // As on the left, the returned part is not used by create().
        return earR;
    }

    // ═══ 尾巴 01：tail_01_1 → tail_01_6 ═══
    private static PartDefinition boneTail011(PartDefinition parent) {
        // The first segment starts at (0.77151, 0, 0.749) from the anchor. Its box centres step
        // about -1.5 on Y and +1.1 on Z each time, from (0, -0.74803, 0.58391) to (0, -2.25453,
        // 1.73804) to (-0.00013, -3.80453, 2.83118), while an X rotation near 0.91 to 0.99 radians
        // tilts the boxes along that slope and widths grow from 3.26689 to 4.10334 to 4.87929.
        PartDefinition t = parent.m_171599_("tail_01_1", CubeListBuilder.m_171558_(),
                PartPose.m_171423_(0.77151F, 0.0F, 0.749F, 0.0F, 0.0F, 0.0F));

        // rot0（近尾根）
        t.m_171599_("tail_01_1_rot0", CubeListBuilder.m_171558_().m_171514_(12, 22)
                        .m_171481_(-1.63344F, -1.29041F, -1.17767F, 3.26689F, 2.58084F, 2.35534F),
                PartPose.m_171423_(0.0F, -0.74803F, 0.58391F, 0.907996F, 0.0F, 0.0F));

        // rot1 rot_x=0.926
        t.m_171599_("tail_01_1_rot1", CubeListBuilder.m_171558_().m_171514_(89, 15)
                        .m_171481_(-2.05167F, -1.62082F, -1.17763F, 4.10334F, 3.24164F, 2.35526F),
                PartPose.m_171423_(0.0F, -2.25453F, 1.73804F, 0.926148F, 0.0F, 0.0F));

        // rot2（最宽段）
        t.m_171599_("tail_01_1_rot2", CubeListBuilder.m_171558_().m_171514_(102, 14)
                        .m_171481_(-2.43965F, -1.92732F, -1.1774F, 4.87929F, 3.85464F, 2.3548F),
                PartPose.m_171423_(-0.00013F, -3.80453F, 2.83118F, 0.98697F, -0.000254F, 0.0F));
        // The segment is returned so that the next segment can be created under it.
        return t;
    }

    // 每节骨骼的 origin 都是相对父骨骼的偏移
    private static PartDefinition boneTail012(PartDefinition parent) {
        // Traced into anchor space, this pivot is (0.77151 - 0.00026, -4.59606, 0.749 + 3.35411) =
        // (0.77125, -4.59606, 4.10311), which lies beyond the centre of tail_01_1_rot2, so the
        // chain continues past the previous box.
        PartDefinition t = parent.m_171599_("tail_01_2", CubeListBuilder.m_171558_(),
                PartPose.m_171423_(-0.00026F, -4.59606F, 3.35411F, 0.0F, 0.0F, 0.0F));
        // The tail keeps widening through this segment, from 5.51742 to 6.4696 to 7.20715, making
        // rot2 the widest box of tail 01; the small Y and Z rotations only slightly skew the
        // boxes.
        t.m_171599_("tail_01_2_rot0", CubeListBuilder.m_171558_().m_171514_(110, 0)
                        .m_171481_(-2.75871F, -2.17938F, -1.2936F, 5.51742F, 4.35876F, 2.58721F),
                PartPose.m_171423_(-0.00392F, -0.71006F, 0.50756F, 0.950162F, -0.009095F, 0.000992F));
        t.m_171599_("tail_01_2_rot1", CubeListBuilder.m_171558_().m_171514_(20, 0)
                        .m_171481_(-3.2348F, -2.5555F, -1.36688F, 6.4696F, 5.11099F, 2.73375F),
                PartPose.m_171423_(-0.01107F, -2.14564F, 1.58449F, 0.905417F, -0.007683F, 0.001558F));
        t.m_171599_("tail_01_2_rot2", CubeListBuilder.m_171558_().m_171514_(0, 0)
                        .m_171481_(-3.60358F, -2.84682F, -1.28495F, 7.20715F, 5.69365F, 2.5699F),
                PartPose.m_171423_(-0.00995F, -3.60665F, 2.61294F, 1.01272F, 0.011622F, -0.001317F));
        return t;
    }

    private static PartDefinition boneTail013(PartDefinition parent) {
        // Three main boxes narrow again (6.97989, 6.48117, 5.98299) as the X rotation rises to
        // about 1.13 to 1.17 radians, while rot2 is a small separate box.
        PartDefinition t = parent.m_171599_("tail_01_3", CubeListBuilder.m_171558_(),
                PartPose.m_171423_(-0.00558F, -4.34211F, 3.07203F, 0.0F, 0.0F, 0.0F));
        t.m_171599_("tail_01_3_rot0", CubeListBuilder.m_171558_().m_171514_(39, 0)
                        .m_171481_(-3.48994F, -2.75706F, -1.2095F, 6.97989F, 5.51411F, 2.419F),
                PartPose.m_171423_(0.00527F, -0.73949F, 0.34514F, 1.134073F, 0.01529F, 0.0F));
        t.m_171599_("tail_01_3_rot1", CubeListBuilder.m_171558_().m_171514_(58, 0)
                        .m_171481_(-3.24058F, -2.56007F, -1.2095F, 6.48117F, 5.12013F, 2.41902F),
                PartPose.m_171423_(0.00738F, -2.22062F, 1.03085F, 1.140289F, -0.009319F, 0.0F));
        // This small 1.06056 by 0.7365 by 1.27158 box sits 2.35064 toward -X with a negative X
        // rotation, apart from the main boxes of the segment.
        t.m_171599_("tail_01_3_rot2", CubeListBuilder.m_171558_().m_171514_(0, 28)
                        .m_171481_(-0.53028F, -0.36825F, -0.63579F, 1.06056F, 0.7365F, 1.27158F),
                PartPose.m_171423_(-2.35064F, -2.2519F, 1.80329F, -0.330423F, -0.54042F, 0.0F));
        t.m_171599_("tail_01_3_rot3", CubeListBuilder.m_171558_().m_171514_(110, 7)
                        .m_171481_(-2.9915F, -2.36328F, -1.04629F, 5.98299F, 4.72656F, 2.09257F),
                PartPose.m_171423_(0.01426F, -3.6115F, 1.6484F, 1.167139F, 0.046763F, -0.004483F));
        return t;
    }

    private static PartDefinition boneTail014(PartDefinition parent) {
        // From this segment on, Y and Z rotations become large, for example rot1 with Y 1.06541
        // and rot3 at (-1.018813, 1.366394, -2.394083), so the boxes near the tip turn sideways
        // instead of following only the X slope.
        PartDefinition t = parent.m_171599_("tail_01_4", CubeListBuilder.m_171558_(),
                PartPose.m_171423_(0.02431F, -4.26075F, 1.92538F, 0.0F, 0.0F, 0.0F));
        t.m_171599_("tail_01_4_rot0", CubeListBuilder.m_171558_().m_171514_(16, 15)
                        .m_171481_(-2.66639F, -2.10644F, -1.02994F, 5.33277F, 4.21288F, 2.05989F),
                PartPose.m_171423_(0.043F, -0.65561F, 0.22548F, 1.225559F, 0.286643F, -0.035835F));
        t.m_171599_("tail_01_4_rot1", CubeListBuilder.m_171558_().m_171514_(61, 15)
                        .m_171481_(-2.24869F, -1.77646F, -1.00688F, 4.49737F, 3.55292F, 2.01377F),
                PartPose.m_171423_(0.17317F, -1.96677F, 0.60356F, 1.087843F, 1.06541F, -0.297969F));
        // Like tail_01_3_rot2, this is a small side box, here 0.78595 wide and placed 1.40947
        // toward -X.
        t.m_171599_("tail_01_4_rot2", CubeListBuilder.m_171558_().m_171514_(0, 31)
                        .m_171481_(-0.39297F, -0.27291F, -0.53039F, 0.78595F, 0.5458F, 1.06077F),
                PartPose.m_171423_(-1.40947F, -1.84691F, 1.05471F, -0.434125F, -0.58836F, -0.083422F));
        t.m_171599_("tail_01_4_rot3", CubeListBuilder.m_171558_().m_171514_(48, 22)
                        .m_171481_(-1.75694F, -1.38798F, -0.98123F, 3.51388F, 2.77596F, 1.96246F),
                PartPose.m_171423_(0.3941F, -3.26602F, 0.82654F, -1.018813F, 1.366394F, -2.394083F));
        return t;
    }

    private static PartDefinition boneTail015(PartDefinition parent) {
        // Only two boxes remain (2.48568 and 1.57531 wide), each with an X rotation near -1.6 to
        // -1.75 radians and a Z rotation near -2.9, a very different orientation from the earlier
        // segments.
        PartDefinition t = parent.m_171599_("tail_01_5", CubeListBuilder.m_171558_(),
                PartPose.m_171423_(0.52785F, -3.90973F, 0.89692F, 0.0F, 0.0F, 0.0F));
        t.m_171599_("tail_01_5_rot0", CubeListBuilder.m_171558_().m_171514_(70, 27)
                        .m_171481_(-1.24284F, -0.98185F, -0.92789F, 2.48568F, 1.96369F, 1.85578F),
                PartPose.m_171423_(0.16768F, -0.59272F, -0.00865F, -1.595565F, 0.968249F, -2.886303F));
        t.m_171599_("tail_01_5_rot1", CubeListBuilder.m_171558_().m_171514_(109, 27)
                        .m_171481_(-0.78765F, -0.62225F, -0.73762F, 1.57531F, 1.2445F, 1.47522F),
                PartPose.m_171423_(0.53034F, -1.74086F, -0.08784F, -1.746981F, 0.824551F, -2.933967F));
        return t;
    }

    private static PartDefinition boneTail016(PartDefinition parent) {
        // The tip holds the smallest boxes, down to 0.2946 wide. Summing all six segment offsets
        // gives the tip pivot in anchor space when no bone is posed: (2.04315, -19.40494,
        // 9.83905).
        PartDefinition t = parent.m_171599_("tail_01_6", CubeListBuilder.m_171558_(),
                PartPose.m_171423_(0.72532F, -2.29629F, -0.15839F, 0.0F, 0.0F, 0.0F));
        t.m_171599_("tail_01_6_rot0", CubeListBuilder.m_171558_().m_171514_(113, 30)
                        .m_171481_(-0.41849F, -0.33061F, -0.59595F, 0.83698F, 0.66121F, 1.19189F),
                PartPose.m_171423_(0.17427F, -0.43347F, -0.09152F, -1.875116F, 0.874222F, -2.995737F));
        t.m_171599_("tail_01_6_rot1", CubeListBuilder.m_171558_().m_171514_(94, 31)
                        .m_171481_(-0.1473F, -0.11636F, -0.38318F, 0.2946F, 0.23273F, 0.76637F),
                PartPose.m_171423_(0.4657F, -1.14442F, -0.25088F, -2.137108F, 1.148918F, 3.0155F));
        return t;
    }

    // ═══ 尾巴 02：tail_02_1 → tail_02_6 ═══
    private static PartDefinition boneTail021(PartDefinition parent) {
        // Tail 02 starts at (0, 0, 0.64718) from the anchor, and its box centres move toward -X (x
        // -0.62753, -1.88945, -3.18431) with a Y rotation near -0.76 to -0.82 radians turning the
        // boxes to follow, so this tail fans out to one side instead of rising like tail 01.
        PartDefinition t = parent.m_171599_("tail_02_1", CubeListBuilder.m_171558_(),
                PartPose.m_171423_(0.0F, 0.0F, 0.64718F, 0.0F, 0.0F, 0.0F));
        t.m_171599_("tail_02_1_rot0", CubeListBuilder.m_171558_().m_171514_(34, 27)
                        .m_171481_(-1.37833F, -1.08889F, -1.10387F, 2.75668F, 2.17778F, 2.20776F),
                PartPose.m_171423_(-0.62753F, -0.06996F, 0.65651F, 0.076889F, -0.76283F, 0.0F));
        t.m_171599_("tail_02_1_rot1", CubeListBuilder.m_171558_().m_171514_(24, 22)
                        .m_171481_(-1.73125F, -1.36769F, -1.10386F, 3.4625F, 2.73538F, 2.20772F),
                PartPose.m_171423_(-1.88945F, -0.21869F, 1.96186F, 0.08657F, -0.774148F, 0.0F));
        t.m_171599_("tail_02_1_rot2", CubeListBuilder.m_171558_().m_171514_(89, 21)
                        .m_171481_(-2.05864F, -1.62632F, -1.10364F, 4.11727F, 3.25264F, 2.20728F),
                PartPose.m_171423_(-3.18431F, -0.41126F, 3.22721F, 0.125308F, -0.819797F, 0.0F));
        return t;
    }

    private static PartDefinition boneTail022(PartDefinition parent) {
        // Traced into anchor space, this pivot is (0 - 3.84478, -0.52506, 0.64718 + 3.84373) =
        // (-3.84478, -0.52506, 4.49091); across these boxes the Y rotation grows from -0.885714 to
        // -0.976095.
        PartDefinition t = parent.m_171599_("tail_02_2", CubeListBuilder.m_171558_(),
                PartPose.m_171423_(-3.84478F, -0.52506F, 3.84373F, 0.0F, 0.0F, 0.0F));
        t.m_171599_("tail_02_2_rot0", CubeListBuilder.m_171558_().m_171514_(75, 15)
                        .m_171481_(-2.32786F, -1.83902F, -1.11528F, 4.65573F, 3.67803F, 2.23055F),
                PartPose.m_171423_(-0.59669F, -0.14074F, 0.48756F, 0.18065F, -0.885714F, 0.0F));
        t.m_171599_("tail_02_2_rot1", CubeListBuilder.m_171558_().m_171514_(54, 8)
                        .m_171481_(-2.7296F, -2.1564F, -1.11526F, 5.45921F, 4.31278F, 2.23052F),
                PartPose.m_171423_(-1.80397F, -0.44565F, 1.43748F, 0.211167F, -0.922675F, 0.0F));
        t.m_171599_("tail_02_2_rot2", CubeListBuilder.m_171558_().m_171514_(76, 0)
                        .m_171481_(-3.04078F, -2.40221F, -1.11513F, 6.08157F, 4.80444F, 2.23027F),
                PartPose.m_171423_(-3.04273F, -0.80533F, 2.32473F, 0.252283F, -0.976095F, 0.0F));
        return t;
    }

    private static PartDefinition boneTail023(PartDefinition parent) {
        // The Y rotation keeps growing to -1.197396, and rot2 is a small side box with the same
        // rotation (-0.330423, -0.54042, 0) as tail_01_3_rot2 but smaller, 0.89492 wide against
        // 1.06056.
        PartDefinition t = parent.m_171599_("tail_02_3", CubeListBuilder.m_171558_(),
                PartPose.m_171423_(-3.67091F, -1.00082F, 2.74962F, 0.0F, 0.0F, 0.0F));
        t.m_171599_("tail_02_3_rot0", CubeListBuilder.m_171558_().m_171514_(20, 8)
                        .m_171481_(-2.9449F, -2.32646F, -1.11475F, 5.8898f, 4.65294F, 2.22951F),
                PartPose.m_171423_(-0.65159F, -0.24169F, 0.36023F, 0.313886F, -1.065768F, 0.0F));
        t.m_171599_("tail_02_3_rot1", CubeListBuilder.m_171558_().m_171514_(70, 8)
                        .m_171481_(-2.73449F, -2.16024F, -1.11494F, 5.46898F, 4.32049F, 2.2299F),
                PartPose.m_171423_(-1.98802F, -0.75182F, 0.98877F, 0.349943F, -1.197396F, 0.0F));
        t.m_171599_("tail_02_3_rot2", CubeListBuilder.m_171558_().m_171514_(4, 31)
                        .m_171481_(-0.44746F, -0.31073F, -0.53649F, 0.89492F, 0.62147F, 1.07299F),
                PartPose.m_171423_(-3.87493F, -0.49575F, 1.4893F, -0.330423F, -0.54042F, 0.0F));
        t.m_171599_("tail_02_3_rot3", CubeListBuilder.m_171558_().m_171514_(31, 15)
                        .m_171481_(-2.5243F, -1.99419F, -1.10866F, 5.04859F, 3.98839F, 2.21731F),
                PartPose.m_171423_(-3.34545F, -1.32334F, 1.50587F, 0.325116F, -1.226835F, 0.079542F));
        return t;
    }

    private static PartDefinition boneTail024(PartDefinition parent) {
        // Here rot1 and rot3 gain large Z rotations (1.372042 and 2.478125), twisting the boxes
        // near the end of the tail.
        PartDefinition t = parent.m_171599_("tail_02_4", CubeListBuilder.m_171558_(),
                PartPose.m_171423_(-4.01804F, -1.62642F, 1.75465F, 0.0F, 0.0F, 0.0F));
        t.m_171599_("tail_02_4_rot0", CubeListBuilder.m_171558_().m_171514_(0, 16)
                        .m_171481_(-2.24996F, -1.77748F, -1.08907F, 4.49992f, 3.55494F, 2.17815F),
                PartPose.m_171423_(-0.62943F, -0.38664F, 0.19438F, 0.366502F, -1.294728F, 0.171243F));
        t.m_171599_("tail_02_4_rot1", CubeListBuilder.m_171558_().m_171514_(115, 21)
                        .m_171481_(-1.8975F, -1.49902F, -1.05849F, 3.79499F, 2.99804F, 2.11699F),
                PartPose.m_171423_(-1.80697F, -1.25744F, 0.50298F, -0.639476F, -1.37727F, 1.372042F));
        t.m_171599_("tail_02_4_rot2", CubeListBuilder.m_171558_().m_171514_(8, 31)
                        .m_171481_(-0.3316F, -0.23028F, -0.51442F, 0.6632F, 0.46056F, 1.02885F),
                PartPose.m_171423_(-3.20165F, -0.72072F, 1.01232F, -0.543257F, -0.456534F, -0.275358F));
        t.m_171599_("tail_02_4_rot3", CubeListBuilder.m_171558_().m_171514_(12, 27)
                        .m_171481_(-1.48255F, -1.17121F, -1.03695F, 2.9651F, 2.34243F, 2.0739F),
                PartPose.m_171423_(-2.79797F, -2.31707F, 0.64073F, -1.537552F, -0.228804F, 2.478125F));
        return t;
    }

    private static PartDefinition boneTail025(PartDefinition parent) {
        // Along tail 02 the segment Y offsets grow from -0.52506 to -2.89256 while the X steps
        // stay between about -3.2 and -4, so the chain bends toward -Y near its end.
        PartDefinition t = parent.m_171599_("tail_02_5", CubeListBuilder.m_171558_(),
                PartPose.m_171423_(-3.24086F, -2.89256F, 0.66425F, 0.0F, 0.0F, 0.0F));
        t.m_171599_("tail_02_5_rot0", CubeListBuilder.m_171558_().m_171514_(79, 27)
                        .m_171481_(-1.04874F, -0.82851F, -0.99405F, 2.09748F, 1.65701F, 1.98809F),
                PartPose.m_171423_(-0.3095F, -0.61523F, -0.06309F, -1.676411F, 0.524886F, 2.62243F));
        t.m_171599_("tail_02_5_rot1", CubeListBuilder.m_171558_().m_171514_(116, 27)
                        .m_171481_(-0.66465F, -0.52507F, -0.79869F, 1.32929F, 1.05014F, 1.59739F),
                PartPose.m_171423_(-0.80805F, -1.84778F, -0.25486F, -1.80663F, 0.579866F, 2.713493F));
        return t;
    }

    private static PartDefinition boneTail026(PartDefinition parent) {
        // Summing all six offsets gives the tail 02 tip pivot in anchor space when nothing is
        // posed: (-15.7717, -8.50995, 9.2759).
        PartDefinition t = parent.m_171599_("tail_02_6", CubeListBuilder.m_171558_(),
                PartPose.m_171423_(-0.99711F, -2.46509F, -0.38353F, 0.0F, 0.0F, 0.0F));
        t.m_171599_("tail_02_6_rot0", CubeListBuilder.m_171558_().m_171514_(70, 31)
                        .m_171481_(-0.35313F, -0.27897F, -0.64375F, 0.70626F, 0.55795F, 1.28751F),
                PartPose.m_171423_(-0.0879F, -0.501F, -0.13969F, -1.854994F, 0.334738F, 2.87224F));
        t.m_171599_("tail_02_6_rot1", CubeListBuilder.m_171558_().m_171514_(86, 31)
                        .m_171481_(-0.1243F, -0.0982F, -0.4128F, 0.24859F, 0.19639F, 0.82561F),
                PartPose.m_171423_(-0.21665F, -1.32541F, -0.37811F, -1.86643F, 0.101231F, 2.985174F));
        return t;
    }

    // ═══ 尾巴 03：tail_03_1 → tail_03_6（尾巴 02 的 X 镜像）═══
    private static PartDefinition boneTail031(PartDefinition parent) {
        // This first offset is tail_01_1's with X negated, while the rot children copy tail 02's
        // with X offsets and Y rotations negated, for example rot0 at x 0.62753 with Y rotation
        // 0.76283.
        PartDefinition t = parent.m_171599_("tail_03_1", CubeListBuilder.m_171558_(),
                PartPose.m_171423_(-0.77151F, 0.0F, 0.749F, 0.0F, 0.0F, 0.0F));
        t.m_171599_("tail_03_1_rot0", CubeListBuilder.m_171558_().m_171514_(44, 27)
                        .m_171481_(-1.37834F, -1.08889F, -1.10388F, 2.75668F, 2.17778F, 2.20776F),
                PartPose.m_171423_(0.62753F, -0.06996F, 0.65651F, 0.076889F, 0.76283F, 0.0F));
        t.m_171599_("tail_03_1_rot1", CubeListBuilder.m_171558_().m_171514_(36, 22)
                        .m_171481_(-1.73125F, -1.36769F, -1.10386F, 3.4625F, 2.73538F, 2.20772F),
                PartPose.m_171423_(1.88945F, -0.21869F, 1.96186F, 0.08657F, 0.774148F, 0.0F));
        t.m_171599_("tail_03_1_rot2", CubeListBuilder.m_171558_().m_171514_(102, 21)
                        .m_171481_(-2.05864F, -1.62632F, -1.10364F, 4.11727F, 3.25264F, 2.20728F),
                PartPose.m_171423_(3.18432F, -0.41126F, 3.22721F, 0.125308F, 0.819797F, 0.0F));
        return t;
    }

    private static PartDefinition boneTail032(PartDefinition parent) {
        // Traced into anchor space, this pivot is (-0.77151 + 3.84478, -0.52506, 0.749 + 3.84373)
        // = (3.07327, -0.52506, 4.59273).
        PartDefinition t = parent.m_171599_("tail_03_2", CubeListBuilder.m_171558_(),
                PartPose.m_171423_(3.84478F, -0.52506F, 3.84373F, 0.0F, 0.0F, 0.0F));
        t.m_171599_("tail_03_2_rot0", CubeListBuilder.m_171558_().m_171514_(61, 21)
                        .m_171481_(-2.32786F, -1.83902F, -1.11528F, 4.65573F, 3.67803F, 2.23055F),
                PartPose.m_171423_(0.59669F, -0.14074F, 0.48756F, 0.18065F, 0.885714F, 0.0F));
        t.m_171599_("tail_03_2_rot1", CubeListBuilder.m_171558_().m_171514_(86, 8)
                        .m_171481_(-2.7296F, -2.1564F, -1.11526F, 5.45921F, 4.31278F, 2.23052F),
                PartPose.m_171423_(1.80397F, -0.44565F, 1.43748F, 0.211167F, 0.922675F, 0.0F));
        t.m_171599_("tail_03_2_rot2", CubeListBuilder.m_171558_().m_171514_(93, 0)
                        .m_171481_(-3.04078F, -2.40221F, -1.11513F, 6.08157F, 4.80444F, 2.23027F),
                PartPose.m_171423_(3.04273F, -0.80533F, 2.32473F, 0.252283F, 0.976095F, 0.0F));
        return t;
    }

    private static PartDefinition boneTail033(PartDefinition parent) {
        // The mirroring also negates any non-zero Z rotation, as in rot3 with -0.079542 where tail
        // 02 has 0.079542, while X rotations keep their sign.
        PartDefinition t = parent.m_171599_("tail_03_3", CubeListBuilder.m_171558_(),
                PartPose.m_171423_(3.67091F, -1.00082F, 2.74962F, 0.0F, 0.0F, 0.0F));
        t.m_171599_("tail_03_3_rot0", CubeListBuilder.m_171558_().m_171514_(37, 8)
                        .m_171481_(-2.9449F, -2.32646F, -1.11475F, 5.8898f, 4.65294F, 2.22951F),
                PartPose.m_171423_(0.65159F, -0.24169F, 0.36023F, 0.313886F, 1.065768F, 0.0F));
        t.m_171599_("tail_03_3_rot1", CubeListBuilder.m_171558_().m_171514_(0, 9)
                        .m_171481_(-2.73449F, -2.16024F, -1.11494F, 5.46898F, 4.32049F, 2.2299F),
                PartPose.m_171423_(1.98802F, -0.75182F, 0.98877F, 0.349943F, 1.197396F, 0.0F));
        t.m_171599_("tail_03_3_rot2", CubeListBuilder.m_171558_().m_171514_(74, 31)
                        .m_171481_(-0.44745F, -0.31073F, -0.53649F, 0.89492F, 0.62147F, 1.07299F),
                PartPose.m_171423_(3.87493F, -0.49575F, 1.4893F, -0.330423F, 0.54042F, 0.0F));
        t.m_171599_("tail_03_3_rot3", CubeListBuilder.m_171558_().m_171514_(46, 15)
                        .m_171481_(-2.52429F, -1.99419F, -1.10866F, 5.04859F, 3.98839F, 2.21731F),
                PartPose.m_171423_(3.34545F, -1.32334F, 1.50587F, 0.325116F, 1.226835F, -0.079542F));
        return t;
    }

    private static PartDefinition boneTail034(PartDefinition parent) {
        // The same rule applies here, for example rot1 with Y 1.37727 and Z -1.372042 against tail
        // 02's -1.37727 and 1.372042.
        PartDefinition t = parent.m_171599_("tail_03_4", CubeListBuilder.m_171558_(),
                PartPose.m_171423_(4.01804F, -1.62642F, 1.75465F, 0.0F, 0.0F, 0.0F));
        t.m_171599_("tail_03_4_rot0", CubeListBuilder.m_171558_().m_171514_(75, 21)
                        .m_171481_(-2.24996F, -1.77748F, -1.08907F, 4.49992f, 3.55494F, 2.17815F),
                PartPose.m_171423_(0.62943F, -0.38664F, 0.19438F, 0.366502F, 1.294728F, -0.171243F));
        t.m_171599_("tail_03_4_rot1", CubeListBuilder.m_171558_().m_171514_(0, 22)
                        .m_171481_(-1.89749F, -1.49902F, -1.05849F, 3.79499F, 2.99804F, 2.11699F),
                PartPose.m_171423_(1.80697F, -1.25744F, 0.50298F, -0.639476F, 1.37727F, -1.372042F));
        t.m_171599_("tail_03_4_rot2", CubeListBuilder.m_171558_().m_171514_(78, 31)
                        .m_171481_(-0.3316F, -0.23028F, -0.51442F, 0.6632F, 0.46056F, 1.02885F),
                PartPose.m_171423_(3.20165F, -0.72072F, 1.01232F, -0.543257F, 0.456534F, 0.275358F));
        t.m_171599_("tail_03_4_rot3", CubeListBuilder.m_171558_().m_171514_(23, 27)
                        .m_171481_(-1.48255F, -1.17121F, -1.03695F, 2.9651F, 2.34243F, 2.0739F),
                PartPose.m_171423_(2.79797F, -2.31707F, 0.64073F, -1.537552F, 0.228804F, -2.478125F));
        return t;
    }

    private static PartDefinition boneTail035(PartDefinition parent) {
        // Both rot children flip Y and Z together, for example rot0 at (-1.676411, -0.524886,
        // -2.62243) against tail 02's (-1.676411, 0.524886, 2.62243).
        PartDefinition t = parent.m_171599_("tail_03_5", CubeListBuilder.m_171558_(),
                PartPose.m_171423_(3.24086F, -2.89256F, 0.66425F, 0.0F, 0.0F, 0.0F));
        t.m_171599_("tail_03_5_rot0", CubeListBuilder.m_171558_().m_171514_(88, 27)
                        .m_171481_(-1.04874F, -0.82851F, -0.99405F, 2.09748F, 1.65701F, 1.98809F),
                PartPose.m_171423_(0.3095F, -0.61523F, -0.06309F, -1.676411F, -0.524886F, -2.62243F));
        t.m_171599_("tail_03_5_rot1", CubeListBuilder.m_171558_().m_171514_(122, 27)
                        .m_171481_(-0.66464F, -0.52507F, -0.79869F, 1.32929F, 1.05014F, 1.59739F),
                PartPose.m_171423_(0.80805F, -1.84778F, -0.25486F, -1.80663F, -0.579866F, -2.713493F));
        return t;
    }

    private static PartDefinition boneTail036(PartDefinition parent) {
        // Summing this tail's six offsets gives its tip pivot in anchor space when nothing is
        // posed: (15.00019, -8.50995, 9.37772).
        PartDefinition t = parent.m_171599_("tail_03_6", CubeListBuilder.m_171558_(),
                PartPose.m_171423_(0.99711F, -2.46509F, -0.38353F, 0.0F, 0.0F, 0.0F));
        t.m_171599_("tail_03_6_rot0", CubeListBuilder.m_171558_().m_171514_(82, 31)
                        .m_171481_(-0.35313F, -0.27897F, -0.64375F, 0.70626F, 0.55795F, 1.28751F),
                PartPose.m_171423_(0.0879F, -0.501F, -0.13969F, -1.854994F, -0.334738F, -2.87224F));
        t.m_171599_("tail_03_6_rot1", CubeListBuilder.m_171558_().m_171514_(89, 31)
                        .m_171481_(-0.12429F, -0.0982F, -0.4128F, 0.24859F, 0.19639F, 0.82561F),
                PartPose.m_171423_(0.21665F, -1.32541F, -0.37811F, -1.86643F, -0.101231F, -2.985174F));
        return t;
    }
}
