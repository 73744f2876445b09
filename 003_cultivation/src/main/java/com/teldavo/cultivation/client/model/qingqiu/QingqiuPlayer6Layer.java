/*
 * Builds a layer definition for a model made of an empty root, sibling body and head parts, two
 * five-cube ears on the head, and six tails of six segments each that hang from an anchor on the
 * body. create is the only entry point. It calls each private bone method with the part returned
 * for that bone's parent, so each tail becomes a chain in which segment k is nested inside segment
 * k-1. Bone parts carry only an offset and no cubes. Every cube sits in its own child part with
 * its own offset and rotation. Nothing is kept between calls: each create starts from a new
 * MeshDefinition and ends by passing it, with 128 and 128, to LayerDefinition.m_171565_.
 */
package com.teldavo.cultivation.client.model.qingqiu;

import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;

/**
 * Has no fields, so every create call builds its definition from scratch. Two calls return
 * separate objects, and no mesh is shared between them.
 */
public final class QingqiuPlayer6Layer {

    /**
     * The constructor is private and the class is final, so the class is used only through the
     * static create method.
     */
    private QingqiuPlayer6Layer() {}

    /**
     * The call order here is forced by nesting: a bone method needs the PartDefinition of its
     * parent, so every parent must be built first. Segment 6 of every tail is the last in its
     * chain, so its return value is dropped. The ears are also dropped, because nothing is added
     * under them.
     */
    public static LayerDefinition create() {
        MeshDefinition mesh = new MeshDefinition();
        // Every later part hangs below the part obtained from the mesh here. It is only reached
        // through boneRoot, so the named "root" part is the one common ancestor of the body, the
        // head and everything below them.
        PartDefinition root = mesh.m_171576_();

        PartDefinition partRoot = boneRoot(root);
        // Body and head are both children of partRoot and siblings of each other. A pose change on
        // the body therefore reaches the tails but not the head or ears, and a change on the head
        // reaches only the ears.
        PartDefinition partPlayerBody = bonePlayerBody(partRoot);
        PartDefinition partPlayerHead = bonePlayerHead(partRoot);
        // The anchor is the shared parent of all six tails. Moving its offset shifts all of them
        // together without touching any per-tail numbers.
        PartDefinition partTailAnchor = boneTailAnchor(partPlayerBody);
        // The ears are attached to the head, not to the body. Their cube poses are given relative
        // to the ear part, which is itself offset from player_head.
        boneEarL(partPlayerHead);
        boneEarR(partPlayerHead);
        // Each tail chain passes the part returned by one segment into the next segment's method.
        // Reordering these lines, or passing partTailAnchor instead of the previous segment, would
        // detach the later segments from the chain's transform.
        PartDefinition partTail011 = boneTail011(partTailAnchor);
        PartDefinition partTail012 = boneTail012(partTail011);
        PartDefinition partTail013 = boneTail013(partTail012);
        PartDefinition partTail014 = boneTail014(partTail013);
        PartDefinition partTail015 = boneTail015(partTail014);
        // boneTail016 still adds its part and cubes under partTail015. Only the returned reference
        // goes unused, because no seventh segment exists.
        boneTail016(partTail015);
        // Tails 1 to 6 start from the anchor at x = 1.24213, 0.9316, 0.31053, -0.31053, -0.9316
        // and -1.24213, so in creation order they fan from positive x to negative x. Tail n and
        // tail 7-n share the same y and z.
        PartDefinition partTail021 = boneTail021(partTailAnchor);
        PartDefinition partTail022 = boneTail022(partTail021);
        PartDefinition partTail023 = boneTail023(partTail022);
        PartDefinition partTail024 = boneTail024(partTail023);
        PartDefinition partTail025 = boneTail025(partTail024);
        boneTail026(partTail025);
        // Tail 3 starts nearest the centre line on the positive x side, at 0.31053. Its mirror is
        // tail 4, at -0.31053, with the same y of -0.19706 and z of 1.05543.
        PartDefinition partTail031 = boneTail031(partTailAnchor);
        PartDefinition partTail032 = boneTail032(partTail031);
        PartDefinition partTail033 = boneTail033(partTail032);
        PartDefinition partTail034 = boneTail034(partTail033);
        PartDefinition partTail035 = boneTail035(partTail034);
        boneTail036(partTail035);
        // Tail 4 starts at the negated x of tail 3. From segment 2 on, its offsets and rotations
        // are its own and are not a mirror of tail 3.
        PartDefinition partTail041 = boneTail041(partTailAnchor);
        PartDefinition partTail042 = boneTail042(partTail041);
        PartDefinition partTail043 = boneTail043(partTail042);
        PartDefinition partTail044 = boneTail044(partTail043);
        PartDefinition partTail045 = boneTail045(partTail044);
        boneTail046(partTail045);
        // Tail 5 mirrors only the start offset of tail 2 (x = -0.9316 against 0.9316). Every later
        // segment has its own numbers.
        PartDefinition partTail051 = boneTail051(partTailAnchor);
        PartDefinition partTail052 = boneTail052(partTail051);
        PartDefinition partTail053 = boneTail053(partTail052);
        PartDefinition partTail054 = boneTail054(partTail053);
        PartDefinition partTail055 = boneTail055(partTail054);
        boneTail056(partTail055);
        // Tail 6 is the outermost tail on the negative x side, paired by its start offset with
        // tail 1.
        PartDefinition partTail061 = boneTail061(partTailAnchor);
        PartDefinition partTail062 = boneTail062(partTail061);
        PartDefinition partTail063 = boneTail063(partTail062);
        PartDefinition partTail064 = boneTail064(partTail063);
        PartDefinition partTail065 = boneTail065(partTail064);
        boneTail066(partTail065);
        // The two 128 values passed with the mesh are the same for every part. Every m_171514_
        // pair used below stays within 0 to 123, inside that 128 by 128 range.
        return LayerDefinition.m_171565_(mesh, 128, 128);
    }

    /**
     * The root carries no cubes. Its pose has 24.0 in the second slot and zero in all three
     * rotation slots.
     */
    private static PartDefinition boneRoot(PartDefinition parent) {
        // The name "root" is the one ancestor shared by body, head and tails. Other code that
        // looks parts up by name would depend on this exact string.
        return parent.m_171599_("root", CubeListBuilder.m_171558_(),
                PartPose.m_171423_(0.0f, 24.0f, 0.0f, 0.0f, 0.0f, 0.0f));
    }

    /**
     * The body's second value, -24.0, cancels the root's +24.0. The sum along this chain on that
     * axis is 24 - 24 = 0, and both poses are unrotated.
     */
    private static PartDefinition bonePlayerBody(PartDefinition parent) {
        return parent.m_171599_("player_body", CubeListBuilder.m_171558_(),
                PartPose.m_171423_(0.0f, -24.0f, 0.0f, 0.0f, 0.0f, 0.0f));
    }

    /**
     * The head uses the same -24.0 offset as the body and is a sibling of it rather than a child.
     * The head and its ears are positioned independently of the body's pose.
     */
    private static PartDefinition bonePlayerHead(PartDefinition parent) {
        return parent.m_171599_("player_head", CubeListBuilder.m_171558_(),
                PartPose.m_171423_(0.0f, -24.0f, 0.0f, 0.0f, 0.0f, 0.0f));
    }

    /**
     * The anchor is offset (0, 11.5, 2.15) from player_body and has no rotation. Counting the root
     * and body offsets, the anchor's second coordinate relative to the root's parent is 24 - 24 +
     * 11.5 = 11.5.
     */
    private static PartDefinition boneTailAnchor(PartDefinition parent) {
        return parent.m_171599_("tail_anchor", CubeListBuilder.m_171558_(),
                PartPose.m_171423_(0.0f, 11.5f, 2.15f, 0.0f, 0.0f, 0.0f));
    }

    /**
     * The left ear is offset (2.25294, -7.83147, 0) from the head. Its five cubes are children
     * with their own poses, so the ear part can be posed as a unit.
     */
    private static PartDefinition boneEarL(PartDefinition parent) {
        PartDefinition part = parent.m_171599_("ear_l", CubeListBuilder.m_171558_(),
                PartPose.m_171423_(2.25294f, -7.83147f, 0.0f, 0.0f, 0.0f, 0.0f));
        // The box arguments pair each negative start with a size about twice its magnitude: 2 ×
        // 1.41259 ≈ 2.82517, 2 × 2.03413 ≈ 4.06825 and 2 × 0.96056 ≈ 1.92112. The cube is
        // therefore centred on the point given by its pose. The same pairing holds for every cube
        // in this class.
        part.m_171599_("ear_l_rot0", CubeListBuilder.m_171558_()
                .m_171514_(49, 67)
                .m_171481_(-1.41259f, -2.03413f, -0.96056f, 2.82517f, 4.06825f, 1.92112f)
                , PartPose.m_171423_(0.45203f, -1.5821f, -0.0565f, -0.087266f, 0.139626f, 0.261799f));
        // Along rot0 to rot2 the cubes get smaller (widths 2.82517, 1.80811, 0.90405) and move up
        // (second offsets -1.5821, -3.78573, -5.22657). The first rotation value steps -0.087266,
        // -0.139626, -0.174533, while the other two stay fixed.
        part.m_171599_("ear_l_rot1", CubeListBuilder.m_171558_()
                .m_171514_(18, 73)
                .m_171481_(-0.90406f, -1.35608f, -0.73454f, 1.80811f, 2.71216f, 1.46909f)
                , PartPose.m_171423_(1.18657f, -3.78573f, 0.16951f, -0.139626f, 0.139626f, 0.261799f));
        part.m_171599_("ear_l_rot2", CubeListBuilder.m_171558_()
                .m_171514_(123, 72)
                .m_171481_(-0.45202f, -0.69216f, -0.50853f, 0.90405f, 1.38433f, 1.01706f)
                , PartPose.m_171423_(1.66685f, -5.22657f, 0.39552f, -0.174533f, 0.139626f, 0.261799f));
        // rot3 and rot4 have a third size of only 0.10171, making them thin slabs. Their third
        // offsets, -1.05096 and -0.62154, put them on the negative side of rot0 and rot1, whose
        // third offsets are -0.0565 and 0.16951.
        part.m_171599_("ear_l_rot3", CubeListBuilder.m_171558_()
                .m_171514_(123, 75)
                .m_171481_(-0.87581f, -1.35608f, -0.05086f, 1.75161f, 2.71216f, 0.10171f)
                , PartPose.m_171423_(0.46333f, -1.55385f, -1.05096f, -0.087266f, 0.139626f, 0.261799f));
        part.m_171599_("ear_l_rot4", CubeListBuilder.m_171558_()
                .m_171514_(113, 77)
                .m_171481_(-0.45202f, -0.79105f, -0.05085f, 0.90405f, 1.5821f, 0.10171f)
                , PartPose.m_171423_(1.16397f, -3.50322f, -0.62154f, -0.139626f, 0.139626f, 0.261799f));
        // The ear part is returned for symmetry with the other bone methods, but create discards
        // it.
        return part;
    }

    /**
     * The right ear is the left ear mirrored across x. The part offset and every cube's first
     * offset are negated, and the second and third rotation values are negated, while the first
     * rotation value keeps its sign. Each cube reads its own m_171514_ pair, so mirroring does not
     * reuse the left ear's pairs.
     */
    private static PartDefinition boneEarR(PartDefinition parent) {
        PartDefinition part = parent.m_171599_("ear_r", CubeListBuilder.m_171558_(),
                PartPose.m_171423_(-2.25294f, -7.83147f, 0.0f, 0.0f, 0.0f, 0.0f));
        // Compared with ear_l_rot0, only the signs of the first offset (-0.45203) and of the last
        // two rotation values (-0.139626, -0.261799) change; the sizes stay the same. A change to
        // one ear has to be copied with these sign flips to keep the pair symmetric.
        part.m_171599_("ear_r_rot0", CubeListBuilder.m_171558_()
                .m_171514_(59, 67)
                .m_171481_(-1.41258f, -2.03413f, -0.96056f, 2.82517f, 4.06825f, 1.92112f)
                , PartPose.m_171423_(-0.45203f, -1.5821f, -0.0565f, -0.087266f, -0.139626f, -0.261799f));
        part.m_171599_("ear_r_rot1", CubeListBuilder.m_171558_()
                .m_171514_(25, 73)
                .m_171481_(-0.90405f, -1.35608f, -0.73454f, 1.80811f, 2.71216f, 1.46909f)
                , PartPose.m_171423_(-1.18657f, -3.78573f, 0.16951f, -0.139626f, -0.139626f, -0.261799f));
        part.m_171599_("ear_r_rot2", CubeListBuilder.m_171558_()
                .m_171514_(105, 77)
                .m_171481_(-0.45202f, -0.69216f, -0.50853f, 0.90405f, 1.38433f, 1.01706f)
                , PartPose.m_171423_(-1.66685f, -5.22657f, 0.39552f, -0.174533f, -0.139626f, -0.261799f));
        part.m_171599_("ear_r_rot3", CubeListBuilder.m_171558_()
                .m_171514_(109, 77)
                .m_171481_(-0.8758f, -1.35608f, -0.05086f, 1.75161f, 2.71216f, 0.10171f)
                , PartPose.m_171423_(-0.46333f, -1.55385f, -1.05096f, -0.087266f, -0.139626f, -0.261799f));
        part.m_171599_("ear_r_rot4", CubeListBuilder.m_171558_()
                .m_171514_(116, 77)
                .m_171481_(-0.45202f, -0.79105f, -0.05085f, 0.90405f, 1.5821f, 0.10171f)
                , PartPose.m_171423_(-1.16397f, -3.50322f, -0.62154f, -0.139626f, -0.139626f, -0.261799f));
        return part;
    }

    /**
     * Segment 1 of tail 1 sits at (1.24213, 0.17854, 1.54574) from the anchor with no rotation.
     * All of its tilt comes from the rotations on its three cube children. A rotation later
     * applied to this part reaches those cubes and every later segment nested under it.
     */
    private static PartDefinition boneTail011(PartDefinition parent) {
        PartDefinition part = parent.m_171599_("tail_01_1", CubeListBuilder.m_171558_(),
                PartPose.m_171423_(1.24213f, 0.17854f, 1.54574f, 0.0f, 0.0f, 0.0f));
        // Widths and heights follow one profile shared by all six tails. Here, 2.90136 by 2.29207
        // grows to 4.64218 by 3.66732 by rot2. Across the class the width-to-height ratio stays
        // near 1.266 (2.90136 / 2.29207 ≈ 1.266, 7.2534 / 5.73019 ≈ 1.266).
        part.m_171599_("tail_01_1_rot0", CubeListBuilder.m_171558_()
                .m_171514_(93, 67)
                .m_171481_(-1.45068f, -1.14604f, -1.12194f, 2.90136f, 2.29207f, 2.24387f)
                , PartPose.m_171423_(0.53793f, -0.39215f, 0.72485f, 0.409848f, 0.638444f, 0.0f));
        part.m_171599_("tail_01_1_rot1", CubeListBuilder.m_171558_()
                .m_171514_(13, 62)
                .m_171481_(-1.84962f, -1.4612f, -1.12193f, 3.69923f, 2.92239f, 2.24387f)
                , PartPose.m_171423_(1.61379f, -1.17646f, 2.17454f, 0.409848f, 0.638444f, 0.0f));
        // The cube centres step along the tail: (0.54, -0.39, 0.72), then (1.61, -1.18, 2.17),
        // then (2.82, -1.91, 3.51). The next segment starts at (3.49, -2.26, 4.12), just past this
        // last cube, so segment offsets and cube offsets must be edited together to avoid gaps.
        part.m_171599_("tail_01_1_rot2", CubeListBuilder.m_171558_()
                .m_171514_(45, 55)
                .m_171481_(-2.32109f, -1.83366f, -1.10451f, 4.64218f, 3.66732f, 2.20901f)
                , PartPose.m_171423_(2.81932f, -1.91235f, 3.51164f, 0.362675f, 0.828628f, 0.0f));
        return part;
    }

    /**
     * Segment 2 is offset from segment 1, not from the anchor. Its position in anchor space is the
     * sum of both offsets, since neither part rotates: x = 1.24213 + 3.48693 = 4.72906.
     */
    private static PartDefinition boneTail012(PartDefinition parent) {
        PartDefinition part = parent.m_171599_("tail_01_2", CubeListBuilder.m_171558_(),
                PartPose.m_171423_(3.48693f, -2.25608f, 4.12388f, 0.0f, 0.0f, 0.0f));
        part.m_171599_("tail_01_2_rot0", CubeListBuilder.m_171558_()
                .m_171514_(68, 41)
                .m_171481_(-2.82883f, -2.23478f, -1.09439f, 5.65765f, 4.46955f, 2.18878f)
                , PartPose.m_171423_(0.72114f, -0.3141f, 0.55036f, 0.333332f, 0.918912f, 0.0f));
        part.m_171599_("tail_01_2_rot1", CubeListBuilder.m_171558_()
                .m_171514_(19, 25)
                .m_171481_(-3.33657f, -2.63588f, -1.01921f, 6.67313f, 5.27177f, 2.03844f)
                , PartPose.m_171423_(2.2128f, -0.90592f, 1.45917f, 0.315846f, 1.135365f, 0.0f));
        // rot2 of segment 2 is the thickest point of every tail, with width 7.2534 and height
        // 5.73019. From here the profile shrinks through segments 3 to 6.
        part.m_171599_("tail_01_2_rot2", CubeListBuilder.m_171558_()
                .m_171514_(0, 9)
                .m_171481_(-3.6267f, -2.86509f, -1.02154f, 7.2534f, 5.73019f, 2.04307f)
                , PartPose.m_171423_(3.79117f, -1.42741f, 2.11916f, 0.275523f, 1.213564f, 0.0f));
        return part;
    }

    /**
     * In segment 3 the widths fall from 7.18087 to 6.38299, while the second rotation value rises
     * to 1.35232. The next segment starts at (5.155, -0.809, 1.260), just beyond rot2 at (4.285,
     * -0.718, 1.067).
     */
    private static PartDefinition boneTail013(PartDefinition parent) {
        PartDefinition part = parent.m_171599_("tail_01_3", CubeListBuilder.m_171558_(),
                PartPose.m_171423_(4.59902f, -1.67119f, 2.42068f, 0.0f, 0.0f, 0.0f));
        part.m_171599_("tail_01_3_rot0", CubeListBuilder.m_171558_()
                .m_171514_(19, 9)
                .m_171481_(-3.59043f, -2.83643f, -1.02122f, 7.18087f, 5.67288f, 2.04243f)
                , PartPose.m_171423_(0.84729f, -0.17816f, 0.22984f, 0.200216f, 1.305912f, 0.0f));
        part.m_171599_("tail_01_3_rot1", CubeListBuilder.m_171558_()
                .m_171514_(37, 25)
                .m_171481_(-3.44536f, -2.72185f, -1.02043f, 6.89073f, 5.44368f, 2.04087f)
                , PartPose.m_171423_(2.55493f, -0.49115f, 0.66667f, 0.151215f, 1.334686f, 0.0f));
        part.m_171599_("tail_01_3_rot2", CubeListBuilder.m_171558_()
                .m_171514_(54, 33)
                .m_171481_(-3.19149f, -2.52128f, -1.02113f, 6.38299f, 5.04256f, 2.04225f)
                , PartPose.m_171423_(4.28514f, -0.71751f, 1.0668f, 0.102354f, 1.35232f, 0.0f));
        return part;
    }

    /**
     * Segment 4 is the first where a cube gets a nonzero third rotation value. rot0 still has 0.0,
     * but rot1 has 1.782693 and rot2 has -1.948093. The same switch happens at segment 4 in every
     * tail.
     */
    private static PartDefinition boneTail014(PartDefinition parent) {
        PartDefinition part = parent.m_171599_("tail_01_4", CubeListBuilder.m_171558_(),
                PartPose.m_171423_(5.155f, -0.80904f, 1.25992f, 0.0f, 0.0f, 0.0f));
        part.m_171599_("tail_01_4_rot0", CubeListBuilder.m_171558_()
                .m_171514_(84, 41)
                .m_171481_(-2.8651f, -2.26343f, -1.02154f, 5.73019f, 4.52685f, 2.04307f)
                , PartPose.m_171423_(0.87189f, -0.03242f, 0.20427f, 0.036192f, 1.340669f, 0.0f));
        // Between rot1 and rot2 all three rotation values change sign or size sharply, from
        // (1.234561, -0.630738, 1.782693) to (-1.041039, -0.895218, -1.948093). Neighbouring
        // triples in the tip segments are not small steps from one another.
        part.m_171599_("tail_01_4_rot1", CubeListBuilder.m_171558_()
                .m_171514_(59, 55)
                .m_171481_(-2.46615f, -1.94827f, -1.02088f, 4.93231f, 3.89653f, 2.04176f)
                , PartPose.m_171423_(2.60688f, -0.0574f, 0.64714f, 1.234561f, -0.630738f, 1.782693f));
        part.m_171599_("tail_01_4_rot2", CubeListBuilder.m_171558_()
                .m_171514_(115, 55)
                .m_171481_(-1.99468f, -1.57579f, -1.02072f, 3.98937f, 3.1516f, 2.04144f)
                , PartPose.m_171423_(4.31835f, -0.00637f, 1.16869f, -1.041039f, -0.895218f, -1.948093f));
        return part;
    }

    /**
     * Segments 5 and 6 have two cubes each instead of three. The width shrinks 3.04643 then
     * 2.10349 here, and 1.23308 then 0.50774 in segment 6.
     */
    private static PartDefinition boneTail015(PartDefinition parent) {
        PartDefinition part = parent.m_171599_("tail_01_5", CubeListBuilder.m_171558_(),
                PartPose.m_171423_(5.16672f, 0.03722f, 1.45163f, 0.0f, 0.0f, 0.0f));
        part.m_171599_("tail_01_5_rot0", CubeListBuilder.m_171558_()
                .m_171514_(104, 67)
                .m_171481_(-1.52322f, -1.20334f, -1.02018f, 3.04643f, 2.40668f, 2.04035f)
                , PartPose.m_171423_(0.82563f, 0.07008f, 0.33802f, -1.183468f, -0.002389f, -1.487094f));
        // rot1 sits at (2.45179, 0.2274, 1.0691) and segment 6 starts at (3.25233, 0.31465,
        // 1.46217), keeping the spacing pattern of the earlier segments.
        part.m_171599_("tail_01_5_rot1", CubeListBuilder.m_171558_()
                .m_171514_(32, 73)
                .m_171481_(-1.05174f, -0.83087f, -1.02154f, 2.10349f, 1.66175f, 2.04307f)
                , PartPose.m_171423_(2.45179f, 0.2274f, 1.0691f, -1.109707f, 0.168107f, -1.37931f));
        return part;
    }

    /**
     * Segment 6 ends the chain. Nothing is added under it, and create ignores its return value.
     * Its last cube is 0.50774 by 0.40111, the smallest in each tail.
     */
    private static PartDefinition boneTail016(PartDefinition parent) {
        PartDefinition part = parent.m_171599_("tail_01_6", CubeListBuilder.m_171558_(),
                PartPose.m_171423_(3.25233f, 0.31465f, 1.46217f, 0.0f, 0.0f, 0.0f));
        part.m_171599_("tail_01_6_rot0", CubeListBuilder.m_171558_()
                .m_171514_(48, 77)
                .m_171481_(-0.61655f, -0.48706f, -1.02057f, 1.23308f, 0.97413f, 2.04114f)
                , PartPose.m_171423_(0.75998f, 0.09783f, 0.46293f, -1.026709f, -0.045266f, -1.470135f));
        part.m_171599_("tail_01_6_rot1", CubeListBuilder.m_171558_()
                .m_171514_(69, 77)
                .m_171481_(-0.25387f, -0.20056f, -1.02116f, 0.50774f, 0.40111f, 2.04231f)
                , PartPose.m_171423_(2.18749f, 0.29133f, 1.51546f, -0.785603f, -0.37354f, -1.778236f));
        return part;
    }

    /**
     * Tail 2 starts at (0.9316, 0.01852, 1.3823), inward of tail 1 on x. Its cube depths, 2.57351
     * to 2.56495 here, are larger than tail 1's, about 2.24. Only the third size differs from tail
     * 1's cubes; widths and heights are the same.
     */
    private static PartDefinition boneTail021(PartDefinition parent) {
        PartDefinition part = parent.m_171599_("tail_02_1", CubeListBuilder.m_171558_(),
                PartPose.m_171423_(0.9316f, 0.01852f, 1.3823f, 0.0f, 0.0f, 0.0f));
        // The first rotation value is near zero (0.006423) and the second is 0.635351. Compared
        // with tail 1's 0.409848 and 0.638444, this tail starts out flatter on the first axis.
        part.m_171599_("tail_02_1_rot0", CubeListBuilder.m_171558_()
                .m_171514_(115, 67)
                .m_171481_(-1.45068f, -1.14603f, -1.28676f, 2.90136f, 2.29207f, 2.57351f)
                , PartPose.m_171423_(0.66984f, -0.00725f, 0.90846f, 0.006423f, 0.635351f, 0.0f));
        part.m_171599_("tail_02_1_rot1", CubeListBuilder.m_171558_()
                .m_171514_(0, 56)
                .m_171481_(-1.84961f, -1.4612f, -1.2871f, 3.69923f, 2.92239f, 2.5742f)
                , PartPose.m_171423_(2.00143f, -0.08167f, 2.72922f, 0.059532f, 0.627537f, 0.0f));
        part.m_171599_("tail_02_1_rot2", CubeListBuilder.m_171558_()
                .m_171514_(65, 48)
                .m_171481_(-2.32109f, -1.83366f, -1.28247f, 4.64218f, 3.66732f, 2.56495f)
                , PartPose.m_171423_(3.3315f, -0.3364f, 4.52682f, 0.167497f, 0.646646f, 0.0f));
        return part;
    }

    /**
     * The offset (3.99983, -0.52395, 5.41211) places segment 2 beyond rot2 of segment 1, which
     * sits at (3.3315, -0.3364, 4.52682).
     */
    private static PartDefinition boneTail022(PartDefinition parent) {
        PartDefinition part = parent.m_171599_("tail_02_2", CubeListBuilder.m_171558_(),
                PartPose.m_171423_(3.99983f, -0.52395f, 5.41211f, 0.0f, 0.0f, 0.0f));
        part.m_171599_("tail_02_2_rot0", CubeListBuilder.m_171558_()
                .m_171514_(71, 33)
                .m_171481_(-2.82882f, -2.23477f, -1.27592f, 5.65765f, 4.46955f, 2.55184f)
                , PartPose.m_171423_(0.64404f, -0.29572f, 0.86627f, 0.267391f, 0.63931f, 0.0f));
        // From rot1 of segment 2 onward, tail 2's depth drops to about 2.35 (2.34918 here), down
        // from the 2.55 to 2.57 of the earlier cubes.
        part.m_171599_("tail_02_2_rot1", CubeListBuilder.m_171558_()
                .m_171514_(38, 9)
                .m_171481_(-3.33656f, -2.63588f, -1.17459f, 6.67313f, 5.27177f, 2.34918f)
                , PartPose.m_171423_(1.89716f, -1.00357f, 2.45419f, 0.411512f, 0.700999f, 0.0f));
        part.m_171599_("tail_02_2_rot2", CubeListBuilder.m_171558_()
                .m_171514_(0, 0)
                .m_171481_(-3.6267f, -2.8651f, -1.17511f, 7.2534f, 5.73019f, 2.35022f)
                , PartPose.m_171423_(3.04147f, -2.0095f, 3.82659f, 0.613897f, 0.688306f, 0.0f));
        return part;
    }

    /**
     * Tail 2 climbs on the second axis through segments 3 and 4: rot2 sits at -3.43518 here and
     * the segment 4 offset at -4.16352. This contrasts with tail 1, which levels out near zero
     * there.
     */
    private static PartDefinition boneTail023(PartDefinition parent) {
        PartDefinition part = parent.m_171599_("tail_02_3", CubeListBuilder.m_171558_(),
                PartPose.m_171423_(3.57671f, -2.6033f, 4.47734f, 0.0f, 0.0f, 0.0f));
        part.m_171599_("tail_02_3_rot0", CubeListBuilder.m_171558_()
                .m_171514_(20, 0)
                .m_171481_(-3.59043f, -2.83644f, -1.17201f, 7.18087f, 5.67288f, 2.34402f)
                , PartPose.m_171423_(0.51647f, -0.64444f, 0.61229f, 0.677492f, 0.700722f, 0.0f));
        part.m_171599_("tail_02_3_rot1", CubeListBuilder.m_171558_()
                .m_171514_(57, 9)
                .m_171481_(-3.44536f, -2.72184f, -1.17511f, 6.89073f, 5.44368f, 2.35022f)
                , PartPose.m_171423_(1.52552f, -1.99786f, 1.78784f, 0.758447f, 0.718538f, 0.0f));
        part.m_171599_("tail_02_3_rot2", CubeListBuilder.m_171558_()
                .m_171514_(55, 25)
                .m_171481_(-3.19149f, -2.52128f, -1.1746f, 6.38299f, 5.04256f, 2.3492f)
                , PartPose.m_171423_(2.54383f, -3.43518f, 2.85583f, 0.785081f, 0.805794f, 0.0f));
        return part;
    }

    /**
     * As in every tail, rot0 keeps a zero third rotation and rot1 and rot2 do not: 1.459122 and
     * -2.424031 here.
     */
    private static PartDefinition boneTail024(PartDefinition parent) {
        PartDefinition part = parent.m_171599_("tail_02_4", CubeListBuilder.m_171558_(),
                PartPose.m_171423_(3.06957f, -4.16352f, 3.36055f, 0.0f, 0.0f, 0.0f));
        part.m_171599_("tail_02_4_rot0", CubeListBuilder.m_171558_()
                .m_171514_(17, 41)
                .m_171481_(-2.86509f, -2.26343f, -1.17186f, 5.73019f, 4.52685f, 2.34372f)
                , PartPose.m_171423_(0.57281f, -0.70524f, 0.48083f, 0.756072f, 0.872475f, 0.0f));
        part.m_171599_("tail_02_4_rot1", CubeListBuilder.m_171558_()
                .m_171514_(80, 48)
                .m_171481_(-2.46616f, -1.94826f, -1.17511f, 4.93231f, 3.89653f, 2.35022f)
                , PartPose.m_171423_(1.81256f, -2.054f, 1.41292f, 0.793122f, -0.89701f, 1.459122f));
        part.m_171599_("tail_02_4_rot2", CubeListBuilder.m_171558_()
                .m_171514_(45, 61)
                .m_171481_(-1.99468f, -1.5758f, -1.16915f, 3.98937f, 3.1516f, 2.3383f)
                , PartPose.m_171423_(3.31362f, -3.11581f, 2.28968f, -1.001172f, -0.69309f, -2.424031f));
        return part;
    }

    /**
     * Two tip cubes with third rotation values -1.85068 and -1.528918. Their depth, 2.32952 and
     * 2.35022, stays near the rest of tail 2 even as width and height shrink.
     */
    private static PartDefinition boneTail025(PartDefinition parent) {
        PartDefinition part = parent.m_171599_("tail_02_5", CubeListBuilder.m_171558_(),
                PartPose.m_171423_(4.14775f, -3.53412f, 2.71517f, 0.0f, 0.0f, 0.0f));
        part.m_171599_("tail_02_5_rot0", CubeListBuilder.m_171558_()
                .m_171514_(0, 68)
                .m_171481_(-1.52321f, -1.20335f, -1.16476f, 3.04643f, 2.40668f, 2.32952f)
                , PartPose.m_171423_(0.87917f, -0.31164f, 0.41694f, -1.146333f, 0.135054f, -1.85068f));
        part.m_171599_("tail_02_5_rot1", CubeListBuilder.m_171558_()
                .m_171514_(0, 73)
                .m_171481_(-1.05175f, -0.83087f, -1.17512f, 2.10349f, 1.66175f, 2.35022f)
                , PartPose.m_171423_(2.7035f, -0.71044f, 1.23593f, -1.149527f, 0.305148f, -1.528918f));
        return part;
    }

    /**
     * The final segment of tail 2 starts at (3.64865, -0.79758, 1.63797) from segment 5. Nothing
     * is built under it.
     */
    private static PartDefinition boneTail026(PartDefinition parent) {
        PartDefinition part = parent.m_171599_("tail_02_6", CubeListBuilder.m_171558_(),
                PartPose.m_171423_(3.64865f, -0.79758f, 1.63797f, 0.0f, 0.0f, 0.0f));
        part.m_171599_("tail_02_6_rot0", CubeListBuilder.m_171558_()
                .m_171514_(59, 73)
                .m_171481_(-0.61654f, -0.48707f, -1.17368f, 1.23308f, 0.97413f, 2.34735f)
                , PartPose.m_171423_(0.94721f, 0.04564f, 0.40082f, -1.165441f, 0.159821f, -1.45447f));
        part.m_171599_("tail_02_6_rot1", CubeListBuilder.m_171558_()
                .m_171514_(75, 77)
                .m_171481_(-0.25387f, -0.20056f, -1.17474f, 0.50774f, 0.40111f, 2.34948f)
                , PartPose.m_171423_(2.82162f, 0.23928f, 1.22624f, -1.144905f, -0.072539f, -1.445373f));
        return part;
    }

    /**
     * Tail 3 starts closest to the centre line on the positive side, at (0.31053, -0.19706,
     * 1.05543). Its second rotation values are small (0.168837 to 0.239612), so its cubes turn
     * less on that axis than those of tails 1 and 2.
     */
    private static PartDefinition boneTail031(PartDefinition parent) {
        PartDefinition part = parent.m_171599_("tail_03_1", CubeListBuilder.m_171558_(),
                PartPose.m_171423_(0.31053f, -0.19706f, 1.05543f, 0.0f, 0.0f, 0.0f));
        part.m_171599_("tail_03_1_rot0", CubeListBuilder.m_171558_()
                .m_171514_(11, 68)
                .m_171481_(-1.45068f, -1.14603f, -1.29897f, 2.90136f, 2.29207f, 2.59794f)
                , PartPose.m_171423_(0.17034f, -0.5203f, 0.99931f, 0.474196f, 0.168837f, 0.0f));
        part.m_171599_("tail_03_1_rot1", CubeListBuilder.m_171558_()
                .m_171514_(58, 61)
                .m_171481_(-1.84961f, -1.46119f, -1.2973f, 3.69923f, 2.92239f, 2.59459f)
                , PartPose.m_171423_(0.54153f, -1.56725f, 2.9872f, 0.481148f, 0.200437f, 0.0f));
        // rot2 is at (0.97918, -2.63574, 4.94507), and segment 2's offset of (1.21598, -3.17758,
        // 5.91436) continues the same direction. Changing one without the other opens a gap or
        // overlap between segments.
        part.m_171599_("tail_03_1_rot2", CubeListBuilder.m_171558_()
                .m_171514_(95, 48)
                .m_171481_(-2.32109f, -1.83366f, -1.29438f, 4.64218f, 3.66732f, 2.58876f)
                , PartPose.m_171423_(0.97918f, -2.63574f, 4.94507f, 0.497479f, 0.239612f, 0.0f));
        return part;
    }

    /**
     * Tail 3's segment offsets stay small on x (1.2 to 2.0) and large on the second and third
     * axes, so this tail runs mostly along those two axes.
     */
    private static PartDefinition boneTail032(PartDefinition parent) {
        PartDefinition part = parent.m_171599_("tail_03_2", CubeListBuilder.m_171558_(),
                PartPose.m_171423_(1.21598f, -3.17758f, 5.91436f, 0.0f, 0.0f, 0.0f));
        part.m_171599_("tail_03_2_rot0", CubeListBuilder.m_171558_()
                .m_171514_(88, 33)
                .m_171481_(-2.82882f, -2.23478f, -1.29075f, 5.65765f, 4.46955f, 2.5815f)
                , PartPose.m_171423_(0.28519f, -0.5733f, 0.93378f, 0.530945f, 0.296419f, 0.0f));
        part.m_171599_("tail_03_2_rot1", CubeListBuilder.m_171558_()
                .m_171514_(76, 9)
                .m_171481_(-3.33657f, -2.63588f, -1.17528f, 6.67313f, 5.27177f, 2.35055f)
                , PartPose.m_171423_(0.87938f, -1.74656f, 2.64694f, 0.621114f, 0.377449f, 0.0f));
        part.m_171599_("tail_03_2_rot2", CubeListBuilder.m_171558_()
                .m_171514_(40, 0)
                .m_171481_(-3.6267f, -2.86509f, -1.17582f, 7.2534f, 5.73019f, 2.35165f)
                , PartPose.m_171423_(1.51232f, -2.96518f, 4.18535f, 0.643276f, 0.403392f, 0.0f));
        return part;
    }

    /**
     * Segment 3's first rotation values rise from 0.713186 to 0.807537 across its cubes, while the
     * third stays 0.0 as in every segment before segment 4.
     */
    private static PartDefinition boneTail033(PartDefinition parent) {
        PartDefinition part = parent.m_171599_("tail_03_3", CubeListBuilder.m_171558_(),
                PartPose.m_171423_(1.83628f, -3.58385f, 4.94439f, 0.0f, 0.0f, 0.0f));
        part.m_171599_("tail_03_3_rot0", CubeListBuilder.m_171558_()
                .m_171514_(60, 0)
                .m_171481_(-3.59043f, -2.83644f, -1.17599f, 7.18087f, 5.67288f, 2.35198f)
                , PartPose.m_171423_(0.3367f, -0.6749f, 0.70376f, 0.713186f, 0.446251f, 0.0f));
        part.m_171599_("tail_03_3_rot1", CubeListBuilder.m_171558_()
                .m_171514_(95, 9)
                .m_171481_(-3.44537f, -2.72184f, -1.17464f, 6.89073f, 5.44368f, 2.34928f)
                , PartPose.m_171423_(1.00422f, -2.05742f, 2.07949f, 0.757006f, 0.457469f, 0.0f));
        part.m_171599_("tail_03_3_rot2", CubeListBuilder.m_171558_()
                .m_171514_(73, 25)
                .m_171481_(-3.1915f, -2.52128f, -1.17599f, 6.38299f, 5.04256f, 2.35198f)
                , PartPose.m_171423_(1.65903f, -3.51043f, 3.3867f, 0.807537f, 0.471643f, 0.0f));
        return part;
    }

    /**
     * In segment 4, rot2's rotation (-1.062988, -0.431591, -3.068597) reaches close to ±3.07 in
     * the third slot, the largest of tail 3. rot0 still carries 0.0 there.
     */
    private static PartDefinition boneTail034(PartDefinition parent) {
        PartDefinition part = parent.m_171599_("tail_03_4", CubeListBuilder.m_171558_(),
                PartPose.m_171423_(1.98303f, -4.25583f, 4.02195f, 0.0f, 0.0f, 0.0f));
        part.m_171599_("tail_03_4_rot0", CubeListBuilder.m_171558_()
                .m_171514_(34, 41)
                .m_171481_(-2.8651f, -2.26342f, -1.17577f, 5.73019f, 4.52685f, 2.35152f)
                , PartPose.m_171423_(0.29804f, -0.81443f, 0.55822f, 0.910249f, 0.490418f, 0.0f));
        part.m_171599_("tail_03_4_rot1", CubeListBuilder.m_171558_()
                .m_171514_(110, 48)
                .m_171481_(-2.46615f, -1.94827f, -1.1744f, 4.93231f, 3.89653f, 2.3488f)
                , PartPose.m_171423_(0.88118f, -2.47796f, 1.62535f, 0.506692f, -0.970355f, 1.302575f));
        part.m_171599_("tail_03_4_rot2", CubeListBuilder.m_171558_()
                .m_171514_(71, 61)
                .m_171481_(-1.99469f, -1.5758f, -1.17535f, 3.98937f, 3.1516f, 2.3507f)
                , PartPose.m_171423_(1.44115f, -4.21028f, 2.58964f, -1.062988f, -0.431591f, -3.068597f));
        return part;
    }

    /**
     * The tip cubes of tail 3 keep third rotation values near -2.69 (-2.689339, -2.632342),
     * carried on from segment 4's rot2.
     */
    private static PartDefinition boneTail035(PartDefinition parent) {
        PartDefinition part = parent.m_171599_("tail_03_5", CubeListBuilder.m_171558_(),
                PartPose.m_171423_(1.71601f, -5.09349f, 3.04501f, 0.0f, 0.0f, 0.0f));
        part.m_171599_("tail_03_5_rot0", CubeListBuilder.m_171558_()
                .m_171514_(22, 68)
                .m_171481_(-1.52321f, -1.20334f, -1.17599f, 3.04643f, 2.40668f, 2.35198f)
                , PartPose.m_171423_(0.27547f, -0.91643f, 0.38525f, -1.157403f, 0.377369f, -2.689339f));
        part.m_171599_("tail_03_5_rot1", CubeListBuilder.m_171558_()
                .m_171514_(9, 73)
                .m_171481_(-1.05175f, -0.83087f, -1.17549f, 2.10349f, 1.66175f, 2.35099f)
                , PartPose.m_171423_(0.85029f, -2.7603f, 1.10736f, -1.185905f, 0.515302f, -2.632342f));
        return part;
    }

    /**
     * Last segment of tail 3. Its cubes keep depth around 2.35 while width falls to 1.23308 and
     * 0.50774.
     */
    private static PartDefinition boneTail036(PartDefinition parent) {
        PartDefinition part = parent.m_171599_("tail_03_6", CubeListBuilder.m_171558_(),
                PartPose.m_171423_(1.14964f, -3.68774f, 1.44424f, 0.0f, 0.0f, 0.0f));
        part.m_171599_("tail_03_6_rot0", CubeListBuilder.m_171558_()
                .m_171514_(32, 77)
                .m_171481_(-0.61654f, -0.48706f, -1.17557f, 1.23308f, 0.97413f, 2.35114f)
                , PartPose.m_171423_(0.3284f, -0.92892f, 0.30438f, -1.254231f, 0.323331f, -2.698064f));
        part.m_171599_("tail_03_6_rot1", CubeListBuilder.m_171558_()
                .m_171514_(81, 77)
                .m_171481_(-0.25387f, -0.20056f, -1.1758f, 0.50774f, 0.40111f, 2.3516f)
                , PartPose.m_171423_(1.03447f, -2.77322f, 0.89724f, -1.285728f, 0.104357f, -2.719782f));
        return part;
    }

    /**
     * Tail 4 starts at the negated x of tail 3, (-0.31053, -0.19706, 1.05543). Its cube x offsets
     * are negative and its second rotation values negative (-0.434607 to -0.599777), so it leans
     * to the negative x side.
     */
    private static PartDefinition boneTail041(PartDefinition parent) {
        PartDefinition part = parent.m_171599_("tail_04_1", CubeListBuilder.m_171558_(),
                PartPose.m_171423_(-0.31053f, -0.19706f, 1.05543f, 0.0f, 0.0f, 0.0f));
        part.m_171599_("tail_04_1_rot0", CubeListBuilder.m_171558_()
                .m_171514_(69, 72)
                .m_171481_(-1.45068f, -1.14603f, -1.11873f, 2.90136f, 2.29207f, 2.23746f)
                , PartPose.m_171423_(-0.28832f, -0.70295f, 0.6211f, 0.798506f, -0.434607f, 0.0f));
        part.m_171599_("tail_04_1_rot1", CubeListBuilder.m_171558_()
                .m_171514_(25, 62)
                .m_171481_(-1.84961f, -1.46119f, -1.11251f, 3.69923f, 2.92239f, 2.22502f)
                , PartPose.m_171423_(-0.87681f, -2.1323f, 1.82064f, 0.839562f, -0.478677f, 0.0f));
        part.m_171599_("tail_04_1_rot2", CubeListBuilder.m_171558_()
                .m_171514_(73, 55)
                .m_171481_(-2.3211f, -1.83366f, -1.09712f, 4.64218f, 3.66732f, 2.19425f)
                , PartPose.m_171423_(-1.50107f, -3.63106f, 2.87303f, 0.931534f, -0.599777f, 0.0f));
        return part;
    }

    /**
     * The offset (-1.82517, -4.40341, 3.34698) puts segment 2 past rot2 of segment 1 at (-1.50107,
     * -3.63106, 2.87303). This tail climbs faster on the second axis than tail 3 does at the same
     * point.
     */
    private static PartDefinition boneTail042(PartDefinition parent) {
        PartDefinition part = parent.m_171599_("tail_04_2", CubeListBuilder.m_171558_(),
                PartPose.m_171423_(-1.82517f, -4.40341f, 3.34698f, 0.0f, 0.0f, 0.0f));
        part.m_171599_("tail_04_2_rot0", CubeListBuilder.m_171558_()
                .m_171514_(100, 41)
                .m_171481_(-2.82883f, -2.23478f, -1.08848f, 5.65765f, 4.46955f, 2.17696f)
                , PartPose.m_171423_(-0.32778f, -0.79222f, 0.42024f, 0.978605f, -0.662434f, 0.0f));
        // From here tail 4's depth drops from about 2.2 to about 2.07 (2.06792).
        part.m_171599_("tail_04_2_rot1", CubeListBuilder.m_171558_()
                .m_171514_(91, 25)
                .m_171481_(-3.33656f, -2.63588f, -1.03396f, 6.67313f, 5.27177f, 2.06792f)
                , PartPose.m_171423_(-0.98246f, -2.39225f, 1.09191f, 1.098767f, -0.915129f, 0.0f));
        part.m_171599_("tail_04_2_rot2", CubeListBuilder.m_171558_()
                .m_171514_(0, 17)
                .m_171481_(-3.6267f, -2.8651f, -1.03443f, 7.2534f, 5.73019f, 2.06884f)
                , PartPose.m_171423_(-1.63234f, -4.01807f, 1.56664f, 1.123259f, -0.965931f, 0.0f));
        return part;
    }

    /**
     * Segment 3's second rotation values move back toward zero, -0.962609 to -0.794258, while its
     * first rotation values stay near 1.12 to 1.14.
     */
    private static PartDefinition boneTail043(PartDefinition parent) {
        PartDefinition part = parent.m_171599_("tail_04_3", CubeListBuilder.m_171558_(),
                PartPose.m_171423_(-1.95534f, -4.8361f, 1.78993f, 0.0f, 0.0f, 0.0f));
        part.m_171599_("tail_04_3_rot0", CubeListBuilder.m_171558_()
                .m_171514_(19, 17)
                .m_171481_(-3.59044f, -2.83644f, -1.03444f, 7.18087f, 5.67288f, 2.06888f)
                , PartPose.m_171423_(-0.31035f, -0.82484f, 0.21607f, 1.14093f, -0.962609f, 0.0f));
        part.m_171599_("tail_04_3_rot1", CubeListBuilder.m_171558_()
                .m_171514_(109, 25)
                .m_171481_(-3.44537f, -2.72184f, -1.03419f, 6.89073f, 5.44368f, 2.06839f)
                , PartPose.m_171423_(-0.91692f, -2.47168f, 0.67623f, 1.133934f, -0.881584f, 0.0f));
        part.m_171599_("tail_04_3_rot2", CubeListBuilder.m_171558_()
                .m_171514_(105, 33)
                .m_171481_(-3.19149f, -2.52128f, -1.03351f, 6.38299f, 5.04256f, 2.06703f)
                , PartPose.m_171423_(-1.49674f, -4.10844f, 1.19893f, 1.116847f, -0.794258f, 0.0f));
        return part;
    }

    /**
     * rot1 gets a third rotation value of 1.133899 and rot2 one of 2.670339, while rot0 keeps 0.0,
     * following the segment 4 pattern shared by all tails.
     */
    private static PartDefinition boneTail044(PartDefinition parent) {
        PartDefinition part = parent.m_171599_("tail_04_4", CubeListBuilder.m_171558_(),
                PartPose.m_171423_(-1.78033f, -4.92322f, 1.47755f, 0.0f, 0.0f, 0.0f));
        part.m_171599_("tail_04_4_rot0", CubeListBuilder.m_171558_()
                .m_171514_(17, 48)
                .m_171481_(-2.8651f, -2.26343f, -1.03444f, 5.73019f, 4.52685f, 2.06888f)
                , PartPose.m_171423_(-0.26732f, -0.8007f, 0.33286f, 1.080961f, -0.676625f, 0.0f));
        part.m_171599_("tail_04_4_rot1", CubeListBuilder.m_171558_()
                .m_171514_(87, 55)
                .m_171481_(-2.46616f, -1.94827f, -1.03313f, 4.93231f, 3.89653f, 2.06626f)
                , PartPose.m_171423_(-0.77834f, -2.36313f, 1.09195f, 0.112238f, -1.077767f, 1.133899f));
        part.m_171599_("tail_04_4_rot2", CubeListBuilder.m_171558_()
                .m_171514_(84, 61)
                .m_171481_(-1.99468f, -1.5758f, -1.03444f, 3.98937f, 3.1516f, 2.06888f)
                , PartPose.m_171423_(-1.26118f, -3.87906f, 1.96246f, -1.035677f, -0.283291f, 2.670339f));
        return part;
    }

    /**
     * The two tip cubes have third rotation values of opposite sign, 3.134042 and -3.046775, with
     * magnitudes close to 3.1.
     */
    private static PartDefinition boneTail045(PartDefinition parent) {
        PartDefinition part = parent.m_171599_("tail_04_5", CubeListBuilder.m_171558_(),
                PartPose.m_171423_(-1.50031f, -4.63326f, 2.40674f, 0.0f, 0.0f, 0.0f));
        part.m_171599_("tail_04_5_rot0", CubeListBuilder.m_171558_()
                .m_171514_(80, 72)
                .m_171481_(-1.52322f, -1.20334f, -1.03242f, 3.04643f, 2.40668f, 2.06485f)
                , PartPose.m_171423_(-0.21998f, -0.7013f, 0.52911f, -0.888595f, 0.385446f, 3.134042f));
        part.m_171599_("tail_04_5_rot1", CubeListBuilder.m_171558_()
                .m_171514_(41, 73)
                .m_171481_(-1.05175f, -0.83087f, -1.03378f, 2.10349f, 1.66175f, 2.06756f)
                , PartPose.m_171423_(-0.65225f, -2.0793f, 1.62332f, -0.804834f, 0.453472f, -3.046775f));
        return part;
    }

    /**
     * Final segment of tail 4, offset (-0.86454, -2.756, 2.18843) from segment 5. It is the last
     * part in this chain.
     */
    private static PartDefinition boneTail046(PartDefinition parent) {
        PartDefinition part = parent.m_171599_("tail_04_6", CubeListBuilder.m_171558_(),
                PartPose.m_171423_(-0.86454f, -2.756f, 2.18843f, 0.0f, 0.0f, 0.0f));
        part.m_171599_("tail_04_6_rot0", CubeListBuilder.m_171558_()
                .m_171514_(55, 77)
                .m_171481_(-0.61654f, -0.48706f, -1.03348f, 1.23308f, 0.97413f, 2.06695f)
                , PartPose.m_171423_(-0.19869f, -0.61221f, 0.63841f, -0.750721f, 0.272504f, 3.108643f));
        part.m_171599_("tail_04_6_rot1", CubeListBuilder.m_171558_()
                .m_171514_(87, 77)
                .m_171481_(-0.25387f, -0.20055f, -1.03395f, 0.50774f, 0.40111f, 2.06788f)
                , PartPose.m_171423_(-0.57812f, -1.73518f, 2.00418f, -0.63172f, 0.111919f, 2.952928f));
        return part;
    }

    /**
     * Tail 5 starts at (-0.9316, 0.01852, 1.3823), the x mirror of tail 2's start. Its cube
     * rotations (second values about -0.80 to -0.86) are not tail 2's negated, so the two tails
     * differ past this offset.
     */
    private static PartDefinition boneTail051(PartDefinition parent) {
        PartDefinition part = parent.m_171599_("tail_05_1", CubeListBuilder.m_171558_(),
                PartPose.m_171423_(-0.9316f, 0.01852f, 1.3823f, 0.0f, 0.0f, 0.0f));
        part.m_171599_("tail_05_1_rot0", CubeListBuilder.m_171558_()
                .m_171514_(91, 72)
                .m_171481_(-1.45068f, -1.14603f, -1.13677f, 2.90136f, 2.29207f, 2.27355f)
                , PartPose.m_171423_(-0.58465f, -0.57325f, 0.56914f, 0.61245f, -0.798842f, 0.0f));
        part.m_171599_("tail_05_1_rot1", CubeListBuilder.m_171558_()
                .m_171514_(37, 67)
                .m_171481_(-1.84961f, -1.4612f, -1.13474f, 3.69923f, 2.92239f, 2.26947f)
                , PartPose.m_171423_(-1.77868f, -1.69605f, 1.70168f, 0.584895f, -0.824583f, 0.0f));
        part.m_171599_("tail_05_1_rot2", CubeListBuilder.m_171558_()
                .m_171514_(101, 55)
                .m_171481_(-2.3211f, -1.83367f, -1.1356f, 4.64218f, 3.66732f, 2.27119f)
                , PartPose.m_171423_(-3.04163f, -2.74148f, 2.8301f, 0.521051f, -0.85794f, 0.0f));
        return part;
    }

    /**
     * Segment 2 sits at (-3.69521, -3.23735, 3.39511) from segment 1, just past rot2 at (-3.04163,
     * -2.74148, 2.8301).
     */
    private static PartDefinition boneTail052(PartDefinition parent) {
        PartDefinition part = parent.m_171599_("tail_05_2", CubeListBuilder.m_171558_(),
                PartPose.m_171423_(-3.69521f, -3.23735f, 3.39511f, 0.0f, 0.0f, 0.0f));
        part.m_171599_("tail_05_2_rot0", CubeListBuilder.m_171558_()
                .m_171514_(33, 48)
                .m_171481_(-2.82883f, -2.23478f, -1.14237f, 5.65765f, 4.46955f, 2.28474f)
                , PartPose.m_171423_(-0.65548f, -0.45203f, 0.60842f, 0.467988f, -0.822622f, 0.0f));
        // Depth changes from about 2.28 to about 2.12 (2.12361) from this cube on, the same switch
        // point as in tails 2, 3 and 4.
        part.m_171599_("tail_05_2_rot1", CubeListBuilder.m_171558_()
                .m_171514_(0, 33)
                .m_171481_(-3.33656f, -2.63589f, -1.0618f, 6.67313f, 5.27177f, 2.12361f)
                , PartPose.m_171423_(-1.9577f, -1.30319f, 1.75532f, 0.442855f, -0.876476f, 0.0f));
        part.m_171599_("tail_05_2_rot2", CubeListBuilder.m_171558_()
                .m_171514_(38, 17)
                .m_171481_(-3.6267f, -2.86509f, -1.0614f, 7.2534f, 5.73019f, 2.12281f)
                , PartPose.m_171423_(-3.25667f, -2.07529f, 2.84365f, 0.412154f, -0.870375f, 0.0f));
        return part;
    }

    /**
     * The second rotation values in segment 3 grow more negative, from -0.865513 to -0.943727,
     * turning this tail further toward negative x as it goes.
     */
    private static PartDefinition boneTail053(PartDefinition parent) {
        PartDefinition part = parent.m_171599_("tail_05_3", CubeListBuilder.m_171558_(),
                PartPose.m_171423_(-3.90892f, -2.44825f, 3.39351f, 0.0f, 0.0f, 0.0f));
        part.m_171599_("tail_05_3_rot0", CubeListBuilder.m_171558_()
                .m_171514_(57, 17)
                .m_171481_(-3.59044f, -2.83643f, -1.0619f, 7.18087f, 5.67288f, 2.12381f)
                , PartPose.m_171423_(-0.65863f, -0.34567f, 0.56072f, 0.380176f, -0.865513f, 0.0f));
        part.m_171599_("tail_05_3_rot1", CubeListBuilder.m_171558_()
                .m_171514_(76, 17)
                .m_171481_(-3.44537f, -2.72184f, -1.0615f, 6.89073f, 5.44368f, 2.123f)
                , PartPose.m_171423_(-2.01692f, -1.00037f, 1.65247f, 0.338311f, -0.921584f, 0.0f));
        part.m_171599_("tail_05_3_rot2", CubeListBuilder.m_171558_()
                .m_171514_(18, 33)
                .m_171481_(-3.1915f, -2.52128f, -1.06135f, 6.38299f, 5.04256f, 2.12271f)
                , PartPose.m_171423_(-3.43035f, -1.60908f, 2.70071f, 0.327713f, -0.943727f, 0.0f));
        return part;
    }

    /**
     * The segment 4 pattern holds again: rot0 has a zero third rotation, and rot1 and rot2 carry
     * 0.826191 and 1.84906.
     */
    private static PartDefinition boneTail054(PartDefinition parent) {
        PartDefinition part = parent.m_171599_("tail_05_4", CubeListBuilder.m_171558_(),
                PartPose.m_171423_(-4.14412f, -1.90876f, 3.21794f, 0.0f, 0.0f, 0.0f));
        part.m_171599_("tail_05_4_rot0", CubeListBuilder.m_171558_()
                .m_171514_(49, 48)
                .m_171481_(-2.8651f, -2.26343f, -1.06191f, 5.73019f, 4.52685f, 2.12381f)
                , PartPose.m_171423_(-0.76057f, -0.27907f, 0.45972f, 0.304267f, -1.027113f, 0.0f));
        part.m_171599_("tail_05_4_rot1", CubeListBuilder.m_171558_()
                .m_171514_(0, 49)
                .m_171481_(-2.46615f, -1.94827f, -1.0606f, 4.93231f, 3.89653f, 2.12121f)
                , PartPose.m_171423_(-2.30079f, -0.83228f, 1.3467f, -0.429645f, -1.041232f, 0.826191f));
        part.m_171599_("tail_05_4_rot2", CubeListBuilder.m_171558_()
                .m_171514_(97, 61)
                .m_171481_(-1.99469f, -1.5758f, -1.06118f, 3.98937f, 3.1516f, 2.12236f)
                , PartPose.m_171423_(-3.89495f, -1.37179f, 2.13817f, -1.167222f, -0.086054f, 1.84906f));
        return part;
    }

    /**
     * Tip segment 5 of tail 5 has third rotation values near 2.0 (2.096517, 2.02058) and first
     * values near -1.2.
     */
    private static PartDefinition boneTail055(PartDefinition parent) {
        PartDefinition part = parent.m_171599_("tail_05_5", CubeListBuilder.m_171558_(),
                PartPose.m_171423_(-4.70947f, -1.63715f, 2.50237f, 0.0f, 0.0f, 0.0f));
        part.m_171599_("tail_05_5_rot0", CubeListBuilder.m_171558_()
                .m_171514_(102, 72)
                .m_171481_(-1.52321f, -1.20334f, -1.06181f, 3.04643f, 2.40668f, 2.12363f)
                , PartPose.m_171423_(-0.84389f, -0.25856f, 0.29755f, -1.175769f, 0.591446f, 2.096517f));
        part.m_171599_("tail_05_5_rot1", CubeListBuilder.m_171558_()
                .m_171514_(50, 73)
                .m_171481_(-1.05175f, -0.83087f, -1.06191f, 2.10349f, 1.66175f, 2.12381f)
                , PartPose.m_171423_(-2.55665f, -0.76304f, 0.82372f, -1.268939f, 0.599683f, 2.02058f));
        return part;
    }

    /**
     * Last segment of tail 5. Its cubes, 1.23308 and 0.50774 wide, end the chain and nothing is
     * nested under it.
     */
    private static PartDefinition boneTail056(PartDefinition parent) {
        PartDefinition part = parent.m_171599_("tail_05_6", CubeListBuilder.m_171558_(),
                PartPose.m_171423_(-3.42553f, -1.00897f, 1.05232f, 0.0f, 0.0f, 0.0f));
        part.m_171599_("tail_05_6_rot0", CubeListBuilder.m_171558_()
                .m_171514_(62, 77)
                .m_171481_(-0.61654f, -0.48706f, -1.06171f, 1.23308f, 0.97413f, 2.12343f)
                , PartPose.m_171423_(-0.87574f, -0.2346f, 0.2131f, -1.327815f, 0.314317f, 1.909021f));
        part.m_171599_("tail_05_6_rot1", CubeListBuilder.m_171558_()
                .m_171514_(93, 77)
                .m_171481_(-0.25387f, -0.20055f, -1.06044f, 0.50774f, 0.40111f, 2.12088f)
                , PartPose.m_171423_(-2.62281f, -0.65014f, 0.69702f, -1.273779f, 0.102151f, 1.806752f));
        return part;
    }

    /**
     * Tail 6 starts at (-1.24213, 0.17854, 1.54574), the x mirror of tail 1's start. Its depths
     * are the largest in the model, about 2.70 here and about 2.46 later.
     */
    private static PartDefinition boneTail061(PartDefinition parent) {
        PartDefinition part = parent.m_171599_("tail_06_1", CubeListBuilder.m_171558_(),
                PartPose.m_171423_(-1.24213f, 0.17854f, 1.54574f, 0.0f, 0.0f, 0.0f));
        part.m_171599_("tail_06_1_rot0", CubeListBuilder.m_171558_()
                .m_171514_(69, 67)
                .m_171481_(-1.45068f, -1.14603f, -1.35148f, 2.90136f, 2.29207f, 2.70297f)
                , PartPose.m_171423_(-0.59677f, -0.02413f, 1.02407f, 0.020355f, -0.527631f, 0.0f));
        part.m_171599_("tail_06_1_rot1", CubeListBuilder.m_171558_()
                .m_171514_(110, 61)
                .m_171481_(-1.84961f, -1.46119f, -1.35025f, 3.69923f, 2.92239f, 2.70051f)
                , PartPose.m_171423_(-1.80566f, -0.06276f, 3.06204f, 0.012241f, -0.543159f, 0.0f));
        // rot2's first rotation value is slightly negative (-0.003235), so this tail stays nearly
        // level on that axis through segments 1 and 2.
        part.m_171599_("tail_06_1_rot2", CubeListBuilder.m_171558_()
                .m_171514_(15, 55)
                .m_171481_(-2.3211f, -1.83366f, -1.34408f, 4.64218f, 3.66732f, 2.68816f)
                , PartPose.m_171423_(-3.0944f, -0.07344f, 5.04147f, -0.003235f, -0.611249f, 0.0f));
        return part;
    }

    /**
     * The offset (-3.77103, -0.06963, 6.007) places segment 2 past rot2 of segment 1 at (-3.0944,
     * -0.07344, 5.04147). The second coordinate stays near zero, so the tail runs flat.
     */
    private static PartDefinition boneTail062(PartDefinition parent) {
        PartDefinition part = parent.m_171599_("tail_06_2", CubeListBuilder.m_171558_(),
                PartPose.m_171423_(-3.77103f, -0.06963f, 6.007f, 0.0f, 0.0f, 0.0f));
        part.m_171599_("tail_06_2_rot0", CubeListBuilder.m_171558_()
                .m_171514_(0, 41)
                .m_171481_(-2.82882f, -2.23477f, -1.34162f, 5.65765f, 4.46955f, 2.68324f)
                , PartPose.m_171423_(-0.70124f, 0.00186f, 0.94512f, -0.001581f, -0.638335f, 0.0f));
        part.m_171599_("tail_06_2_rot1", CubeListBuilder.m_171558_()
                .m_171514_(95, 17)
                .m_171481_(-3.33657f, -2.63589f, -1.23048f, 6.67313f, 5.27177f, 2.46097f)
                , PartPose.m_171423_(-2.12594f, 0.00069f, 2.69127f, 0.002815f, -0.73456f, 0.0f));
        part.m_171599_("tail_06_2_rot2", CubeListBuilder.m_171558_()
                .m_171514_(80, 0)
                .m_171481_(-3.6267f, -2.8651f, -1.2304f, 7.2534f, 5.73019f, 2.4608f)
                , PartPose.m_171423_(-3.62229f, -0.02919f, 4.24517f, 0.02487f, -0.798518f, 0.0f));
        return part;
    }

    /**
     * The second rotation values grow more negative (-0.830803 to -0.972549) and the first ones
     * stay small, so segment 3 keeps curving toward negative x.
     */
    private static PartDefinition boneTail063(PartDefinition parent) {
        PartDefinition part = parent.m_171599_("tail_06_3", CubeListBuilder.m_171558_(),
                PartPose.m_171423_(-4.39517f, -0.05603f, 4.99803f, 0.0f, 0.0f, 0.0f));
        part.m_171599_("tail_06_3_rot0", CubeListBuilder.m_171558_()
                .m_171514_(100, 0)
                .m_171481_(-3.59043f, -2.83644f, -1.22918f, 7.18087f, 5.67288f, 2.45837f)
                , PartPose.m_171423_(-0.79563f, -0.04261f, 0.72647f, 0.03953f, -0.830803f, 0.0f));
        part.m_171599_("tail_06_3_rot1", CubeListBuilder.m_171558_()
                .m_171514_(0, 25)
                .m_171481_(-3.44537f, -2.72185f, -1.23049f, 6.89073f, 5.44368f, 2.46097f)
                , PartPose.m_171423_(-2.42723f, -0.15646f, 2.13199f, 0.066049f, -0.888613f, 0.0f));
        part.m_171599_("tail_06_3_rot2", CubeListBuilder.m_171558_()
                .m_171514_(36, 33)
                .m_171481_(-3.1915f, -2.52127f, -1.22911f, 6.38299f, 5.04256f, 2.45821f)
                , PartPose.m_171423_(-4.14896f, -0.34359f, 3.41474f, 0.107689f, -0.972549f, 0.0f));
        return part;
    }

    /**
     * The zero third rotation on rot0, then nonzero values on rot1 (0.770633) and rot2 (1.78653),
     * repeats the segment 4 layout of every other tail.
     */
    private static PartDefinition boneTail064(PartDefinition parent) {
        PartDefinition part = parent.m_171599_("tail_06_4", CubeListBuilder.m_171558_(),
                PartPose.m_171423_(-5.03471f, -0.45947f, 4.01844f, 0.0f, 0.0f, 0.0f));
        part.m_171599_("tail_06_4_rot0", CubeListBuilder.m_171558_()
                .m_171514_(51, 41)
                .m_171481_(-2.8651f, -2.26343f, -1.22864f, 5.73019f, 4.52685f, 2.45728f)
                , PartPose.m_171423_(-0.91423f, -0.14728f, 0.55141f, 0.137086f, -1.028068f, 0.0f));
        part.m_171599_("tail_06_4_rot1", CubeListBuilder.m_171558_()
                .m_171514_(30, 55)
                .m_171481_(-2.46615f, -1.94826f, -1.23048f, 4.93231f, 3.89653f, 2.46097f)
                , PartPose.m_171423_(-2.77448f, -0.48228f, 1.58743f, -0.507227f, -1.031363f, 0.770633f));
        part.m_171599_("tail_06_4_rot2", CubeListBuilder.m_171558_()
                .m_171514_(0, 62)
                .m_171481_(-1.99469f, -1.5758f, -1.23008f, 3.98937f, 3.1516f, 2.46017f)
                , PartPose.m_171423_(-4.68723f, -0.91326f, 2.48501f, -1.176915f, -0.074175f, 1.78653f));
        return part;
    }

    /**
     * The two tip cubes carry third rotation values of 2.110365 and 2.156427, and first values
     * near -1.1.
     */
    private static PartDefinition boneTail065(PartDefinition parent) {
        PartDefinition part = parent.m_171599_("tail_06_5", CubeListBuilder.m_171558_(),
                PartPose.m_171423_(-5.65397f, -1.15653f, 2.89798f, 0.0f, 0.0f, 0.0f));
        part.m_171599_("tail_06_5_rot0", CubeListBuilder.m_171558_()
                .m_171514_(81, 67)
                .m_171481_(-1.52322f, -1.20335f, -1.23043f, 3.04643f, 2.40668f, 2.46085f)
                , PartPose.m_171423_(-0.96814f, -0.25077f, 0.40588f, -1.095005f, 0.607635f, 2.110365f));
        part.m_171599_("tail_06_5_rot1", CubeListBuilder.m_171558_()
                .m_171514_(113, 72)
                .m_171481_(-1.05175f, -0.83088f, -1.23049f, 2.10349f, 1.66175f, 2.46097f)
                , PartPose.m_171423_(-2.89852f, -0.791f, 1.20594f, -1.099859f, 0.635328f, 2.156427f));
        return part;
    }

    /**
     * Final segment of tail 6 and the last part created by create. After it returns, the mesh is
     * complete and is wrapped with the 128 by 128 values.
     */
    private static PartDefinition boneTail066(PartDefinition parent) {
        PartDefinition part = parent.m_171599_("tail_06_6", CubeListBuilder.m_171558_(),
                PartPose.m_171423_(-3.86075f, -1.08046f, 1.60012f, 0.0f, 0.0f, 0.0f));
        part.m_171599_("tail_06_6_rot0", CubeListBuilder.m_171558_()
                .m_171514_(40, 77)
                .m_171481_(-0.61654f, -0.48706f, -1.23044f, 1.23308f, 0.97413f, 2.46087f)
                , PartPose.m_171423_(-0.9549f, -0.29948f, 0.40427f, -1.153934f, 0.389553f, 2.041316f));
        part.m_171599_("tail_06_6_rot1", CubeListBuilder.m_171558_()
                .m_171514_(99, 77)
                .m_171481_(-0.25387f, -0.20056f, -1.23042f, 0.50774f, 0.40111f, 2.46086f)
                , PartPose.m_171423_(-2.85322f, -0.91883f, 1.22395f, -1.170349f, 0.159449f, 1.964804f));
        return part;
    }
}
