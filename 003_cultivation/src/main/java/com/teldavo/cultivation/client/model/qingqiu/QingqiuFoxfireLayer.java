/*
 * Builds the fixed part tree and box geometry for a two-phase effect model and returns it as one
 * LayerDefinition. The first subtree is a projectile: a core with two ears, twelve jet trails and
 * sixteen smoke puffs. The second is an impact: a flash, an empty burst node, three rings of
 * twenty-four segments, and groups of shards, clouds and embers. create() makes the mesh and adds
 * a single root under its top part. It then calls each private bone method with the parent that
 * method should attach to, so a parent must exist before its children are added. Each bone method
 * adds one named node, often with a zero-offset rotated child holding its box, and returns that
 * node. Nothing here changes a pose after it is built, and the mesh local to create() is the only
 * state the methods share.
 */
package com.teldavo.cultivation.client.model.qingqiu;

import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;

/**
 * Holds only static builder methods; no field is shared between calls.
 */
public final class QingqiuFoxfireLayer {

    /**
     * Private and empty, so no instance is ever made; create() is the single public entry point.
     */
    private QingqiuFoxfireLayer() {
    }

    /**
     * Builds a new mesh on every call because the mesh is a local, so two calls give two
     * independent trees. Nodes nest as root, then projectile or impact_root, then the effect
     * pieces. Each node's pose is measured from its parent, so a change to root's pose moves every
     * box in both effects.
     */
    public static LayerDefinition create() {
        MeshDefinition mesh = new MeshDefinition();
        // parts is the top-level part of the mesh. Only root is added to it directly; every other
        // node descends from root.
        PartDefinition parts = mesh.m_171576_();

        // root is kept so both effect subtrees can be hung from it. Its 24-unit y offset is the
        // only non-zero translation above the effect pieces.
        PartDefinition root = boneRoot(parts);

        // In-flight projectile: core with ears, jet trails and smoke puffs
        PartDefinition projectile = boneProjectile(root);
        // The core is kept in a variable because the ears attach to it, so their offsets of ±11,
        // -10, -7 are measured from the core's pivot. The jets and smoke ignore the returned value
        // and attach straight to projectile.
        PartDefinition core = boneCore(projectile);
        boneEarL(core);
        boneEarR(core);

        // Jets 00 to 11 sit on a circle of radius 13 around the z axis at z = 5, one every 30
        // degrees. For example, jet_01 at (-6.5, -11.25833) lies 13·sin30 and 13·cos30 from the
        // axis. Call order among siblings changes no geometry, since each jet depends only on its
        // parent.
        boneJet00(projectile);
        boneJet01(projectile);
        boneJet02(projectile);
        boneJet03(projectile);
        boneJet04(projectile);
        boneJet05(projectile);
        boneJet06(projectile);
        boneJet07(projectile);
        boneJet08(projectile);
        boneJet09(projectile);
        boneJet10(projectile);
        boneJet11(projectile);

        // The sixteen puffs step 22.5 degrees around the z axis. Their radius cycles 20, 23, 26
        // and their z cycles 11, 23, 35, 47, so consecutive puffs spiral outward and back from the
        // core.
        boneSmoke00(projectile);
        boneSmoke01(projectile);
        boneSmoke02(projectile);
        boneSmoke03(projectile);
        boneSmoke04(projectile);
        boneSmoke05(projectile);
        boneSmoke06(projectile);
        boneSmoke07(projectile);
        boneSmoke08(projectile);
        boneSmoke09(projectile);
        boneSmoke10(projectile);
        boneSmoke11(projectile);
        boneSmoke12(projectile);
        boneSmoke13(projectile);
        boneSmoke14(projectile);
        boneSmoke15(projectile);

        // Impact effect: flash, shock rings, shards, clouds and embers
        PartDefinition impact = boneImpactRoot(root);
        // Siblings are independent, so calling flash before burst or the rings affects only the
        // order of the children, not where any box ends up.
        boneFlash(impact);
        boneBurst(impact);
        // Rings 0 and 2 lie in the x-z plane and ring 1 in the x-y plane. Each ring has 24
        // segments on radius 22.
        boneShockRing0(impact);
        boneShockRing1(impact);
        boneShockRing2(impact);

        // All 24 shards, 18 clouds and 20 embers sit at the impact pivot with zero offset. They
        // differ only in box size and in a rotation that grows by a fixed step per index, which
        // fans them around the centre.
        boneShard00(impact);
        boneShard01(impact);
        boneShard02(impact);
        boneShard03(impact);
        boneShard04(impact);
        boneShard05(impact);
        boneShard06(impact);
        boneShard07(impact);
        boneShard08(impact);
        boneShard09(impact);
        boneShard10(impact);
        boneShard11(impact);
        boneShard12(impact);
        boneShard13(impact);
        boneShard14(impact);
        boneShard15(impact);
        boneShard16(impact);
        boneShard17(impact);
        boneShard18(impact);
        boneShard19(impact);
        boneShard20(impact);
        boneShard21(impact);
        boneShard22(impact);
        boneShard23(impact);

        // Clouds use a per-index step of (-0.401426, -0.296706, 0.191986) in pitch, yaw and roll.
        // Their box sizes repeat every twelve clouds.
        boneCloud00(impact);
        boneCloud01(impact);
        boneCloud02(impact);
        boneCloud03(impact);
        boneCloud04(impact);
        boneCloud05(impact);
        boneCloud06(impact);
        boneCloud07(impact);
        boneCloud08(impact);
        boneCloud09(impact);
        boneCloud10(impact);
        boneCloud11(impact);
        boneCloud12(impact);
        boneCloud13(impact);
        boneCloud14(impact);
        boneCloud15(impact);
        boneCloud16(impact);
        boneCloud17(impact);

        // Embers step by -0.471239 in pitch and 0.226893 in roll per index, with no yaw. Their box
        // sizes repeat every six embers.
        boneEmber00(impact);
        boneEmber01(impact);
        boneEmber02(impact);
        boneEmber03(impact);
        boneEmber04(impact);
        boneEmber05(impact);
        boneEmber06(impact);
        boneEmber07(impact);
        boneEmber08(impact);
        boneEmber09(impact);
        boneEmber10(impact);
        boneEmber11(impact);
        boneEmber12(impact);
        boneEmber13(impact);
        boneEmber14(impact);
        boneEmber15(impact);
        boneEmber16(impact);
        boneEmber17(impact);
        boneEmber18(impact);
        boneEmber19(impact);

        // The finished mesh is passed to m_171565_ together with 512 and 512. Every m_171514_ pair
        // of values in this class lies below 512 on both axes.
        return LayerDefinition.m_171565_(mesh, 512, 512);
    }

    /**
     * Adds an empty node whose only job is its pose: a 24-unit y offset with no rotation, which
     * applies to everything below it.
     */
    private static PartDefinition boneRoot(PartDefinition p) {
        return p.m_171599_("root", CubeListBuilder.m_171558_(), PartPose.m_171423_(0.0F, 24.0F, 0.0F, 0.0F, 0.0F, 0.0F));
    }

    /**
     * An empty, zero-posed group. It gives the core, the jets and the smoke one shared parent, so
     * a single pose change on it moves all of them together.
     */
    private static PartDefinition boneProjectile(PartDefinition p) {
        return p.m_171599_("projectile", CubeListBuilder.m_171558_(), PartPose.m_171423_(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F));
    }

    /**
     * Builds the projectile body from five boxes on the core group itself plus rotated children,
     * each child with its own pivot and tilt. Children on the +x side (rot9 to rot15) are mirrored
     * on the -x side (rot16 to rot22) by negating the x offset, yaw and roll while keeping pitch.
     * For example, rot13 at (17, 1, 2) with yaw 0.436332 and roll -0.366519 pairs with rot20 at
     * (-17, 1, 2) with yaw -0.436332 and roll 0.366519. The method returns the group so create()
     * can attach the ears to it.
     */
    private static PartDefinition boneCore(PartDefinition p) {
        // Boxes that need no rotation of their own go straight into the group's cube list, each
        // m_171481_ call preceded by its own m_171514_ call. The widest box runs from x -15 with
        // width 30, so it is centred on x = 0. The front of the first two boxes is at z -17.5.
        PartDefinition group = p.m_171599_("core", CubeListBuilder.m_171558_()
            .m_171514_(336, 81).m_171481_(-10.5F, -5.0F, -17.5F, 21.0F, 18.0F, 17.0F)
            .m_171514_(204, 362).m_171481_(-15.0F, -12.5F, -17.5F, 30.0F, 19.0F, 5.0F)
            .m_171514_(488, 438).m_171481_(-4.0F, -0.25F, -29.5F, 8.0F, 4.5F, 3.0F)
            .m_171514_(165, 428).m_171481_(-8.5F, 5.0F, -23.5F, 17.0F, 10.0F, 7.0F)
            .m_171514_(306, 458).m_171481_(-4.5F, 9.0F, -24.15F, 9.0F, 4.0F, 0.7F),
            PartPose.m_171423_(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F));
        // The largest body box is 30×25×25, centred on the core pivot (-15 to 15, -12.5 to 12.5,
        // -12.5 to 12.5). It is turned by a small roll of 0.069813 rad, about 4 degrees, so it
        // sits slightly askew from the unrotated boxes.
        group.m_171599_("core_rot0", CubeListBuilder.m_171558_()
            .m_171514_(112, 0).m_171481_(-15.0F, -12.5F, -12.5F, 30.0F, 25.0F, 25.0F),
            PartPose.m_171423_(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.069813F));
        // A thin 6×12×1.2 plate with its pivot at z -17.9, 0.4 in front of the -17.5 face above
        // it. It is rolled by π/4 (0.785398), so its long edge runs diagonally.
        group.m_171599_("core_rot3", CubeListBuilder.m_171558_()
            .m_171514_(72, 428).m_171481_(-3.0F, -6.0F, -0.6F, 6.0F, 12.0F, 1.2F),
            PartPose.m_171423_(0.0F, -11.0F, -17.9F, 0.0F, 0.0F, 0.785398F));
        // rot4 at y 1 and rot8 at y 15 use pitches of equal size and opposite sign (±0.139626), so
        // the upper and lower front pieces at z -21 and -20 lean in opposite directions.
        group.m_171599_("core_rot4", CubeListBuilder.m_171558_()
            .m_171514_(117, 427).m_171481_(-6.0F, -3.5F, -6.0F, 12.0F, 7.0F, 12.0F),
            PartPose.m_171423_(0.0F, 1.0F, -21.0F, 0.139626F, 0.0F, 0.0F));
        // A 16×3.5×10 slab centred on its pivot at (0, 15, -20). It overlaps the unrotated 17×10×7
        // box that spans y 5 to 15 on the group.
        group.m_171599_("core_rot8", CubeListBuilder.m_171558_()
            .m_171514_(213, 428).m_171481_(-8.0F, -1.75F, -5.0F, 16.0F, 3.5F, 10.0F),
            PartPose.m_171423_(0.0F, 15.0F, -20.0F, -0.139626F, 0.0F, 0.0F));
        // rot9 and rot10 are thin bars on the +x front, both rolled -0.383972; rot16 and rot17
        // repeat them on -x with the sign of x and roll flipped.
        group.m_171599_("core_rot9", CubeListBuilder.m_171558_()
            .m_171514_(122, 462).m_171481_(-5.0F, -1.25F, -0.4F, 10.0F, 2.5F, 0.8F),
            PartPose.m_171423_(9.0F, -5.0F, -18.1F, 0.0F, 0.0F, -0.383972F));
        // Sits 3 units higher and 0.7 further forward than rot9 and is 3 units longer (13 vs 10).
        // With the same roll, the two bars run parallel.
        group.m_171599_("core_rot10", CubeListBuilder.m_171558_()
            .m_171514_(144, 461).m_171481_(-6.5F, -1.3F, -0.5F, 13.0F, 2.6F, 1.0F),
            PartPose.m_171423_(9.0F, -8.0F, -18.8F, 0.0F, 0.0F, -0.383972F));
        // rot11 and rot12 hang below the front at y 9 and 13.1, with small rolls of 0.15708 and
        // 0.244346. rot18 and rot19 are their mirror images.
        group.m_171599_("core_rot11", CubeListBuilder.m_171558_()
            .m_171514_(26, 430).m_171481_(-1.25F, -4.0F, -1.0F, 2.5F, 8.0F, 2.0F),
            PartPose.m_171423_(5.5F, 9.0F, -24.0F, 0.0F, 0.0F, 0.15708F));
        // A tiny 1.2×2.8×1.4 piece whose pivot is 0.4 closer to x = 0 than rot11's (5.1 vs 5.5).
        // Its larger roll bends it further in.
        group.m_171599_("core_rot12", CubeListBuilder.m_171558_()
            .m_171514_(354, 458).m_171481_(-0.6F, -1.4F, -0.7F, 1.2F, 2.8F, 1.4F),
            PartPose.m_171423_(5.1F, 13.1F, -24.0F, 0.0F, 0.0F, 0.244346F));
        // rot13, rot14 and rot15 form a chain whose offsets step by (+2, -4, +6) while each box
        // shrinks: 7×8×19, then 6×6.7×16, then 5×5.4×13. All three share one rotation, so the
        // pieces taper back and up along a single tilted line on the +x side.
        group.m_171599_("core_rot13", CubeListBuilder.m_171558_()
            .m_171514_(112, 310).m_171481_(-3.5F, -4.0F, -9.5F, 7.0F, 8.0F, 19.0F),
            PartPose.m_171423_(17.0F, 1.0F, 2.0F, -0.139626F, 0.436332F, -0.366519F));
        // Second link: (17, 1, 2) plus (2, -4, 6) gives (19, -3, 8).
        group.m_171599_("core_rot14", CubeListBuilder.m_171558_()
            .m_171514_(51, 363).m_171481_(-3.0F, -3.35F, -8.0F, 6.0F, 6.7F, 16.0F),
            PartPose.m_171423_(19.0F, -3.0F, 8.0F, -0.139626F, 0.436332F, -0.366519F));
        // Third link: (19, -3, 8) plus (2, -4, 6) gives (21, -7, 14). It is the smallest of the
        // three boxes at 5×5.4×13.
        group.m_171599_("core_rot15", CubeListBuilder.m_171558_()
            .m_171514_(0, 411).m_171481_(-2.5F, -2.7F, -6.5F, 5.0F, 5.4F, 13.0F),
            PartPose.m_171423_(21.0F, -7.0F, 14.0F, -0.139626F, 0.436332F, -0.366519F));
        // Start of the -x mirror set, matching rot9 with x -9 and roll +0.383972.
        group.m_171599_("core_rot16", CubeListBuilder.m_171558_()
            .m_171514_(172, 461).m_171481_(-5.0F, -1.25F, -0.4F, 10.0F, 2.5F, 0.8F),
            PartPose.m_171423_(-9.0F, -5.0F, -18.1F, 0.0F, 0.0F, 0.383972F));
        group.m_171599_("core_rot17", CubeListBuilder.m_171558_()
            .m_171514_(94, 462).m_171481_(-6.5F, -1.3F, -0.5F, 13.0F, 2.6F, 1.0F),
            PartPose.m_171423_(-9.0F, -8.0F, -18.8F, 0.0F, 0.0F, 0.383972F));
        // Mirror of rot11: x -5.5 and roll -0.15708, same box and same y and z.
        group.m_171599_("core_rot18", CubeListBuilder.m_171558_()
            .m_171514_(479, 438).m_171481_(-1.25F, -4.0F, -1.0F, 2.5F, 8.0F, 2.0F),
            PartPose.m_171423_(-5.5F, 9.0F, -24.0F, 0.0F, 0.0F, -0.15708F));
        group.m_171599_("core_rot19", CubeListBuilder.m_171558_()
            .m_171514_(360, 458).m_171481_(-0.6F, -1.4F, -0.7F, 1.2F, 2.8F, 1.4F),
            PartPose.m_171423_(-5.1F, 13.1F, -24.0F, 0.0F, 0.0F, -0.244346F));
        // rot20 to rot22 repeat the tapering chain on -x at (-17, 1, 2), (-19, -3, 8) and (-21,
        // -7, 14), with pitch kept and yaw and roll negated.
        group.m_171599_("core_rot20", CubeListBuilder.m_171558_()
            .m_171514_(164, 310).m_171481_(-3.5F, -4.0F, -9.5F, 7.0F, 8.0F, 19.0F),
            PartPose.m_171423_(-17.0F, 1.0F, 2.0F, -0.139626F, -0.436332F, 0.366519F));
        group.m_171599_("core_rot21", CubeListBuilder.m_171558_()
            .m_171514_(95, 363).m_171481_(-3.0F, -3.35F, -8.0F, 6.0F, 6.7F, 16.0F),
            PartPose.m_171423_(-19.0F, -3.0F, 8.0F, -0.139626F, -0.436332F, 0.366519F));
        group.m_171599_("core_rot22", CubeListBuilder.m_171558_()
            .m_171514_(36, 428).m_171481_(-2.5F, -2.7F, -6.5F, 5.0F, 5.4F, 13.0F),
            PartPose.m_171423_(-21.0F, -7.0F, 14.0F, -0.139626F, -0.436332F, 0.366519F));
        // Returning the group rather than its parent lets create() attach ear_l and ear_r under
        // the core.
        return group;
    }

    /**
     * Builds one ear as an empty group at (11, -10, -7) from the core, holding three stacked boxes
     * that shrink upward: 8×14×5, 5×9×4 and 2.1×5×3. Their pivots climb through y -7, -16 and -22
     * while drifting outward in x (1, 2.5, 4) and back in z (0, 1, 2). All three share roll
     * 0.244346 (about 14 degrees), so the stack leans as one piece.
     */
    private static PartDefinition boneEarL(PartDefinition p) {
        PartDefinition group = p.m_171599_("ear_l", CubeListBuilder.m_171558_(), PartPose.m_171423_(11.0F, -10.0F, -7.0F, 0.0F, 0.0F, 0.0F));
        // The base box spans y -14 to 0 relative to the ear group (pivot -7, half-height 7), so it
        // starts at the ear group's own height.
        group.m_171599_("ear_l_rot0", CubeListBuilder.m_171558_()
            .m_171514_(477, 335).m_171481_(-4.0F, -7.0F, -2.5F, 8.0F, 14.0F, 5.0F),
            PartPose.m_171423_(1.0F, -7.0F, 0.0F, 0.0F, 0.0F, 0.244346F));
        group.m_171599_("ear_l_rot1", CubeListBuilder.m_171558_()
            .m_171514_(289, 428).m_171481_(-2.5F, -4.5F, -2.0F, 5.0F, 9.0F, 4.0F),
            PartPose.m_171423_(2.5F, -16.0F, 1.0F, 0.0F, 0.0F, 0.244346F));
        // The tip, only 2.1 wide, sits 6 units above the middle piece's pivot; its 5-unit height
        // reaches from y -24.5 to -19.5.
        group.m_171599_("ear_l_rot2", CubeListBuilder.m_171558_()
            .m_171514_(186, 453).m_171481_(-1.05F, -2.5F, -1.5F, 2.1F, 5.0F, 3.0F),
            PartPose.m_171423_(4.0F, -22.0F, 2.0F, 0.0F, 0.0F, 0.244346F));
        return group;
    }

    /**
     * Mirror of boneEarL across x = 0. The group x, each child's x and every roll are negated,
     * while the sizes and the y and z values are unchanged; only the m_171514_ values differ. A
     * shape change made to one ear and not the other breaks this symmetry.
     */
    private static PartDefinition boneEarR(PartDefinition p) {
        PartDefinition group = p.m_171599_("ear_r", CubeListBuilder.m_171558_(), PartPose.m_171423_(-11.0F, -10.0F, -7.0F, 0.0F, 0.0F, 0.0F));
        group.m_171599_("ear_r_rot0", CubeListBuilder.m_171558_()
            .m_171514_(477, 354).m_171481_(-4.0F, -7.0F, -2.5F, 8.0F, 14.0F, 5.0F),
            PartPose.m_171423_(-1.0F, -7.0F, 0.0F, 0.0F, 0.0F, -0.244346F));
        group.m_171599_("ear_r_rot1", CubeListBuilder.m_171558_()
            .m_171514_(307, 429).m_171481_(-2.5F, -4.5F, -2.0F, 5.0F, 9.0F, 4.0F),
            PartPose.m_171423_(-2.5F, -16.0F, 1.0F, 0.0F, 0.0F, -0.244346F));
        group.m_171599_("ear_r_rot2", CubeListBuilder.m_171558_()
            .m_171514_(133, 454).m_171481_(-1.05F, -2.5F, -1.5F, 2.1F, 5.0F, 3.0F),
            PartPose.m_171423_(-4.0F, -22.0F, 2.0F, 0.0F, 0.0F, -0.244346F));
        return group;
    }

    /**
     * The top jet, at (0, -13, 5). Its direction needs no roll, so its two thin streaks go
     * straight into the group's cube list. The three thicker segments at z 11, 28 and 45 are
     * children pitched 0.174533 rad (10 degrees). The other jets hold the streaks in rolled
     * children rot1 and rot3 instead.
     */
    private static PartDefinition boneJet00(PartDefinition p) {
        // The streak boxes carry their offsets inside them. The first spans z -1.3 to 21.7, the
        // same span jet_03's rot1 gets from pivot z 10.2 and box z -11.5 to 11.5. Its y span of
        // -2.2 to 0.2 is centred on -1, matching the one-unit outward step the other jets use for
        // rot1.
        PartDefinition group = p.m_171599_("jet_00", CubeListBuilder.m_171558_()
            .m_171514_(362, 310).m_171481_(-1.05F, -2.2F, -1.3F, 2.1F, 2.4F, 23.0F)
            .m_171514_(0, 391).m_171481_(-0.65F, -2.85F, 18.2F, 1.3F, 1.7F, 18.0F),
            PartPose.m_171423_(0.0F, -13.0F, 5.0F, 0.0F, 0.0F, 0.0F));
        // Segments taper from 7×8×26 to 5×5.6×22 to 3×3.2×18. Spans overlap, with z -2 to 24, then
        // 17 to 39, then 36 to 54, so there is no gap between segments before any tilt.
        group.m_171599_("jet_00_rot0", CubeListBuilder.m_171558_()
            .m_171514_(0, 128).m_171481_(-3.5F, -4.0F, -13.0F, 7.0F, 8.0F, 26.0F),
            PartPose.m_171423_(0.0F, -1.0F, 11.0F, 0.174533F, 0.0F, 0.0F));
        group.m_171599_("jet_00_rot2", CubeListBuilder.m_171558_()
            .m_171514_(284, 252).m_171481_(-2.5F, -2.8F, -11.0F, 5.0F, 5.6F, 22.0F),
            PartPose.m_171423_(0.0F, -2.0F, 28.0F, 0.174533F, 0.0F, 0.0F));
        group.m_171599_("jet_00_rot4", CubeListBuilder.m_171558_()
            .m_171514_(139, 363).m_171481_(-1.5F, -1.6F, -9.0F, 3.0F, 3.2F, 18.0F),
            PartPose.m_171423_(0.0F, -1.0F, 45.0F, 0.174533F, 0.0F, 0.0F));
        return group;
    }

    /**
     * jet_01 sits 30 degrees from jet_00, at (-6.5, -11.25833), which is 13·(-sin30, -cos30). Its
     * children's x and y offsets are multiples of the unit direction (-0.5, -0.86603): once for
     * the first and last segments and twice for the middle one. Roll 0.523599 (π/6) turns each box
     * to match the jet's angle. The 10-degree outward tilt is split into pitch 0.15115 =
     * 0.174533·cos30 and yaw -0.087266 = -0.174533·sin30.
     */
    private static PartDefinition boneJet01(PartDefinition p) {
        PartDefinition group = p.m_171599_("jet_01", CubeListBuilder.m_171558_(), PartPose.m_171423_(-6.5F, -11.25833F, 5.0F, 0.0F, 0.0F, 0.0F));
        group.m_171599_("jet_01_rot0", CubeListBuilder.m_171558_()
            .m_171514_(326, 150).m_171481_(-3.5F, -4.0F, -13.0F, 7.0F, 8.0F, 26.0F),
            PartPose.m_171423_(-0.5F, -0.86603F, 14.0F, 0.15115F, -0.087266F, 0.523599F));
        // The streaks rot1 and rot3 carry only roll, no pitch or yaw, and sit 0.8 nearer the front
        // than rot0 and rot2 (13.2 vs 14, 30.2 vs 31).
        group.m_171599_("jet_01_rot1", CubeListBuilder.m_171558_()
            .m_171514_(0, 317).m_171481_(-1.05F, -1.2F, -11.5F, 2.1F, 2.4F, 23.0F),
            PartPose.m_171423_(-0.5F, -0.86603F, 13.2F, 0.0F, 0.0F, 0.523599F));
        // The middle segment is offset by twice the unit direction, (-1, -1.73205), just as
        // jet_00's middle segment sits at y -2.
        group.m_171599_("jet_01_rot2", CubeListBuilder.m_171558_()
            .m_171514_(58, 254).m_171481_(-2.5F, -2.8F, -11.0F, 5.0F, 5.6F, 22.0F),
            PartPose.m_171423_(-1.0F, -1.73205F, 31.0F, 0.15115F, -0.087266F, 0.523599F));
        group.m_171599_("jet_01_rot3", CubeListBuilder.m_171558_()
            .m_171514_(126, 407).m_171481_(-0.65F, -0.85F, -9.0F, 1.3F, 1.7F, 18.0F),
            PartPose.m_171423_(-1.0F, -1.73205F, 30.2F, 0.0F, 0.0F, 0.523599F));
        group.m_171599_("jet_01_rot4", CubeListBuilder.m_171558_()
            .m_171514_(0, 369).m_171481_(-1.5F, -1.6F, -9.0F, 3.0F, 3.2F, 18.0F),
            PartPose.m_171423_(-0.5F, -0.86603F, 48.0F, 0.15115F, -0.087266F, 0.523599F));
        return group;
    }

    /**
     * 60 degrees round: offset (-11.25833, -6.5) and roll 1.047198 (π/3). The tilt split swaps to
     * pitch 0.087266 and yaw -0.15115. Its segments run at z 17, 34 and 51: three further back
     * than jet_01 and six further than jet_00. This gives the ring a stagger of 11, 14, 17 that
     * repeats every three jets.
     */
    private static PartDefinition boneJet02(PartDefinition p) {
        PartDefinition group = p.m_171599_("jet_02", CubeListBuilder.m_171558_(), PartPose.m_171423_(-11.25833F, -6.5F, 5.0F, 0.0F, 0.0F, 0.0F));
        group.m_171599_("jet_02_rot0", CubeListBuilder.m_171558_()
            .m_171514_(392, 150).m_171481_(-3.5F, -4.0F, -13.0F, 7.0F, 8.0F, 26.0F),
            PartPose.m_171423_(-0.86603F, -0.5F, 17.0F, 0.087266F, -0.15115F, 1.047198F));
        group.m_171599_("jet_02_rot1", CubeListBuilder.m_171558_()
            .m_171514_(413, 335).m_171481_(-1.05F, -1.2F, -11.5F, 2.1F, 2.4F, 23.0F),
            PartPose.m_171423_(-0.86603F, -0.5F, 16.2F, 0.0F, 0.0F, 1.047198F));
        group.m_171599_("jet_02_rot2", CubeListBuilder.m_171558_()
            .m_171514_(0, 261).m_171481_(-2.5F, -2.8F, -11.0F, 5.0F, 5.6F, 22.0F),
            PartPose.m_171423_(-1.73205F, -1.0F, 34.0F, 0.087266F, -0.15115F, 1.047198F));
        group.m_171599_("jet_02_rot3", CubeListBuilder.m_171558_()
            .m_171514_(39, 408).m_171481_(-0.65F, -0.85F, -9.0F, 1.3F, 1.7F, 18.0F),
            PartPose.m_171423_(-1.73205F, -1.0F, 33.2F, 0.0F, 0.0F, 1.047198F));
        group.m_171599_("jet_02_rot4", CubeListBuilder.m_171558_()
            .m_171514_(139, 385).m_171481_(-1.5F, -1.6F, -9.0F, 3.0F, 3.2F, 18.0F),
            PartPose.m_171423_(-0.86603F, -0.5F, 51.0F, 0.087266F, -0.15115F, 1.047198F));
        return group;
    }

    /**
     * 90 degrees, at (-13, 0), with roll π/2 (1.570796). The whole tilt goes into yaw -0.174533
     * and pitch drops to 0. Offsets (-1, 0) and (-2, 0) are the unit direction and its double, and
     * z returns to 11, 28, 45, as for jet_00.
     */
    private static PartDefinition boneJet03(PartDefinition p) {
        PartDefinition group = p.m_171599_("jet_03", CubeListBuilder.m_171558_(), PartPose.m_171423_(-13.0F, 0.0F, 5.0F, 0.0F, 0.0F, 0.0F));
        group.m_171599_("jet_03_rot0", CubeListBuilder.m_171558_()
            .m_171514_(200, 152).m_171481_(-3.5F, -4.0F, -13.0F, 7.0F, 8.0F, 26.0F),
            PartPose.m_171423_(-1.0F, 0.0F, 11.0F, 0.0F, -0.174533F, 1.570796F));
        group.m_171599_("jet_03_rot1", CubeListBuilder.m_171558_()
            .m_171514_(216, 336).m_171481_(-1.05F, -1.2F, -11.5F, 2.1F, 2.4F, 23.0F),
            PartPose.m_171423_(-1.0F, 0.0F, 10.2F, 0.0F, 0.0F, 1.570796F));
        group.m_171599_("jet_03_rot2", CubeListBuilder.m_171558_()
            .m_171514_(448, 279).m_171481_(-2.5F, -2.8F, -11.0F, 5.0F, 5.6F, 22.0F),
            PartPose.m_171423_(-2.0F, 0.0F, 28.0F, 0.0F, -0.174533F, 1.570796F));
        group.m_171599_("jet_03_rot3", CubeListBuilder.m_171558_()
            .m_171514_(78, 408).m_171481_(-0.65F, -0.85F, -9.0F, 1.3F, 1.7F, 18.0F),
            PartPose.m_171423_(-2.0F, 0.0F, 27.2F, 0.0F, 0.0F, 1.570796F));
        group.m_171599_("jet_03_rot4", CubeListBuilder.m_171558_()
            .m_171514_(42, 386).m_171481_(-1.5F, -1.6F, -9.0F, 3.0F, 3.2F, 18.0F),
            PartPose.m_171423_(-1.0F, 0.0F, 45.0F, 0.0F, -0.174533F, 1.570796F));
        return group;
    }

    /**
     * 120 degrees, at (-11.25833, 6.5), with roll 2.094395 (2π/3). y is now positive, so pitch
     * turns negative (-0.087266) while yaw stays -0.15115, keeping the tilt pointed away from the
     * axis. z is 14, 31, 48.
     */
    private static PartDefinition boneJet04(PartDefinition p) {
        PartDefinition group = p.m_171599_("jet_04", CubeListBuilder.m_171558_(), PartPose.m_171423_(-11.25833F, 6.5F, 5.0F, 0.0F, 0.0F, 0.0F));
        group.m_171599_("jet_04_rot0", CubeListBuilder.m_171558_()
            .m_171514_(66, 153).m_171481_(-3.5F, -4.0F, -13.0F, 7.0F, 8.0F, 26.0F),
            PartPose.m_171423_(-0.86603F, 0.5F, 14.0F, -0.087266F, -0.15115F, 2.094395F));
        group.m_171599_("jet_04_rot1", CubeListBuilder.m_171558_()
            .m_171514_(267, 336).m_171481_(-1.05F, -1.2F, -11.5F, 2.1F, 2.4F, 23.0F),
            PartPose.m_171423_(-0.86603F, 0.5F, 13.2F, 0.0F, 0.0F, 2.094395F));
        group.m_171599_("jet_04_rot2", CubeListBuilder.m_171558_()
            .m_171514_(218, 280).m_171481_(-2.5F, -2.8F, -11.0F, 5.0F, 5.6F, 22.0F),
            PartPose.m_171423_(-1.73205F, 1.0F, 31.0F, -0.087266F, -0.15115F, 2.094395F));
        group.m_171599_("jet_04_rot3", CubeListBuilder.m_171558_()
            .m_171514_(165, 408).m_171481_(-0.65F, -0.85F, -9.0F, 1.3F, 1.7F, 18.0F),
            PartPose.m_171423_(-1.73205F, 1.0F, 30.2F, 0.0F, 0.0F, 2.094395F));
        group.m_171599_("jet_04_rot4", CubeListBuilder.m_171558_()
            .m_171514_(84, 386).m_171481_(-1.5F, -1.6F, -9.0F, 3.0F, 3.2F, 18.0F),
            PartPose.m_171423_(-0.86603F, 0.5F, 48.0F, -0.087266F, -0.15115F, 2.094395F));
        return group;
    }

    /**
     * 150 degrees, at (-6.5, 11.25833), with roll 2.617994. Pitch -0.15115 and yaw -0.087266
     * mirror jet_01 across y = 0, and z is 17, 34, 51.
     */
    private static PartDefinition boneJet05(PartDefinition p) {
        PartDefinition group = p.m_171599_("jet_05", CubeListBuilder.m_171558_(), PartPose.m_171423_(-6.5F, 11.25833F, 5.0F, 0.0F, 0.0F, 0.0F));
        group.m_171599_("jet_05_rot0", CubeListBuilder.m_171558_()
            .m_171514_(132, 153).m_171481_(-3.5F, -4.0F, -13.0F, 7.0F, 8.0F, 26.0F),
            PartPose.m_171423_(-0.5F, 0.86603F, 17.0F, -0.15115F, -0.087266F, 2.617994F));
        group.m_171599_("jet_05_rot1", CubeListBuilder.m_171558_()
            .m_171514_(318, 336).m_171481_(-1.05F, -1.2F, -11.5F, 2.1F, 2.4F, 23.0F),
            PartPose.m_171423_(-0.5F, 0.86603F, 16.2F, 0.0F, 0.0F, 2.617994F));
        group.m_171599_("jet_05_rot2", CubeListBuilder.m_171558_()
            .m_171514_(272, 280).m_171481_(-2.5F, -2.8F, -11.0F, 5.0F, 5.6F, 22.0F),
            PartPose.m_171423_(-1.0F, 1.73205F, 34.0F, -0.15115F, -0.087266F, 2.617994F));
        group.m_171599_("jet_05_rot3", CubeListBuilder.m_171558_()
            .m_171514_(204, 408).m_171481_(-0.65F, -0.85F, -9.0F, 1.3F, 1.7F, 18.0F),
            PartPose.m_171423_(-1.0F, 1.73205F, 33.2F, 0.0F, 0.0F, 2.617994F));
        group.m_171599_("jet_05_rot4", CubeListBuilder.m_171558_()
            .m_171514_(181, 386).m_171481_(-1.5F, -1.6F, -9.0F, 3.0F, 3.2F, 18.0F),
            PartPose.m_171423_(-0.5F, 0.86603F, 51.0F, -0.15115F, -0.087266F, 2.617994F));
        return group;
    }

    /**
     * The bottom jet, at (0, 13), with roll π (3.141593), pitch -0.174533 and no yaw. Unlike
     * jet_00 it still places its streaks in rolled rot1 and rot3 children.
     */
    private static PartDefinition boneJet06(PartDefinition p) {
        PartDefinition group = p.m_171599_("jet_06", CubeListBuilder.m_171558_(), PartPose.m_171423_(0.0F, 13.0F, 5.0F, 0.0F, 0.0F, 0.0F));
        group.m_171599_("jet_06_rot0", CubeListBuilder.m_171558_()
            .m_171514_(0, 162).m_171481_(-3.5F, -4.0F, -13.0F, 7.0F, 8.0F, 26.0F),
            PartPose.m_171423_(0.0F, 1.0F, 11.0F, -0.174533F, 0.0F, 3.141593F));
        group.m_171599_("jet_06_rot1", CubeListBuilder.m_171558_()
            .m_171514_(51, 337).m_171481_(-1.05F, -1.2F, -11.5F, 2.1F, 2.4F, 23.0F),
            PartPose.m_171423_(0.0F, 1.0F, 10.2F, 0.0F, 0.0F, 3.141593F));
        group.m_171599_("jet_06_rot2", CubeListBuilder.m_171558_()
            .m_171514_(326, 280).m_171481_(-2.5F, -2.8F, -11.0F, 5.0F, 5.6F, 22.0F),
            PartPose.m_171423_(0.0F, 2.0F, 28.0F, -0.174533F, 0.0F, 3.141593F));
        group.m_171599_("jet_06_rot3", CubeListBuilder.m_171558_()
            .m_171514_(243, 408).m_171481_(-0.65F, -0.85F, -9.0F, 1.3F, 1.7F, 18.0F),
            PartPose.m_171423_(0.0F, 2.0F, 27.2F, 0.0F, 0.0F, 3.141593F));
        group.m_171599_("jet_06_rot4", CubeListBuilder.m_171558_()
            .m_171514_(223, 386).m_171481_(-1.5F, -1.6F, -9.0F, 3.0F, 3.2F, 18.0F),
            PartPose.m_171423_(0.0F, 1.0F, 45.0F, -0.174533F, 0.0F, 3.141593F));
        return group;
    }

    /**
     * 210 degrees, at (6.5, 11.25833), with roll 3.665191 (7π/6). x is positive from here on, so
     * yaw becomes positive (0.087266).
     */
    private static PartDefinition boneJet07(PartDefinition p) {
        PartDefinition group = p.m_171599_("jet_07", CubeListBuilder.m_171558_(), PartPose.m_171423_(6.5F, 11.25833F, 5.0F, 0.0F, 0.0F, 0.0F));
        group.m_171599_("jet_07_rot0", CubeListBuilder.m_171558_()
            .m_171514_(266, 184).m_171481_(-3.5F, -4.0F, -13.0F, 7.0F, 8.0F, 26.0F),
            PartPose.m_171423_(0.5F, 0.86603F, 14.0F, -0.15115F, 0.087266F, 3.665191F));
        group.m_171599_("jet_07_rot1", CubeListBuilder.m_171558_()
            .m_171514_(102, 337).m_171481_(-1.05F, -1.2F, -11.5F, 2.1F, 2.4F, 23.0F),
            PartPose.m_171423_(0.5F, 0.86603F, 13.2F, 0.0F, 0.0F, 3.665191F));
        group.m_171599_("jet_07_rot2", CubeListBuilder.m_171558_()
            .m_171514_(54, 282).m_171481_(-2.5F, -2.8F, -11.0F, 5.0F, 5.6F, 22.0F),
            PartPose.m_171423_(1.0F, 1.73205F, 31.0F, -0.15115F, 0.087266F, 3.665191F));
        group.m_171599_("jet_07_rot3", CubeListBuilder.m_171558_()
            .m_171514_(282, 408).m_171481_(-0.65F, -0.85F, -9.0F, 1.3F, 1.7F, 18.0F),
            PartPose.m_171423_(1.0F, 1.73205F, 30.2F, 0.0F, 0.0F, 3.665191F));
        group.m_171599_("jet_07_rot4", CubeListBuilder.m_171558_()
            .m_171514_(265, 386).m_171481_(-1.5F, -1.6F, -9.0F, 3.0F, 3.2F, 18.0F),
            PartPose.m_171423_(0.5F, 0.86603F, 48.0F, -0.15115F, 0.087266F, 3.665191F));
        return group;
    }

    /**
     * 240 degrees, at (11.25833, 6.5), with roll 4.18879. Pitch -0.087266 and yaw 0.15115 mirror
     * jet_04 across x = 0.
     */
    private static PartDefinition boneJet08(PartDefinition p) {
        PartDefinition group = p.m_171599_("jet_08", CubeListBuilder.m_171558_(), PartPose.m_171423_(11.25833F, 6.5F, 5.0F, 0.0F, 0.0F, 0.0F));
        group.m_171599_("jet_08_rot0", CubeListBuilder.m_171558_()
            .m_171514_(332, 184).m_171481_(-3.5F, -4.0F, -13.0F, 7.0F, 8.0F, 26.0F),
            PartPose.m_171423_(0.86603F, 0.5F, 17.0F, -0.087266F, 0.15115F, 4.18879F));
        group.m_171599_("jet_08_rot1", CubeListBuilder.m_171558_()
            .m_171514_(153, 337).m_171481_(-1.05F, -1.2F, -11.5F, 2.1F, 2.4F, 23.0F),
            PartPose.m_171423_(0.86603F, 0.5F, 16.2F, 0.0F, 0.0F, 4.18879F));
        group.m_171599_("jet_08_rot2", CubeListBuilder.m_171558_()
            .m_171514_(108, 282).m_171481_(-2.5F, -2.8F, -11.0F, 5.0F, 5.6F, 22.0F),
            PartPose.m_171423_(1.73205F, 1.0F, 34.0F, -0.087266F, 0.15115F, 4.18879F));
        group.m_171599_("jet_08_rot3", CubeListBuilder.m_171558_()
            .m_171514_(321, 409).m_171481_(-0.65F, -0.85F, -9.0F, 1.3F, 1.7F, 18.0F),
            PartPose.m_171423_(1.73205F, 1.0F, 33.2F, 0.0F, 0.0F, 4.18879F));
        group.m_171599_("jet_08_rot4", CubeListBuilder.m_171558_()
            .m_171514_(307, 386).m_171481_(-1.5F, -1.6F, -9.0F, 3.0F, 3.2F, 18.0F),
            PartPose.m_171423_(0.86603F, 0.5F, 51.0F, -0.087266F, 0.15115F, 4.18879F));
        return group;
    }

    /**
     * 270 degrees, at (13, 0), with roll 4.712389 (3π/2). The tilt is all yaw, +0.174533, the
     * mirror of jet_03.
     */
    private static PartDefinition boneJet09(PartDefinition p) {
        PartDefinition group = p.m_171599_("jet_09", CubeListBuilder.m_171558_(), PartPose.m_171423_(13.0F, 0.0F, 5.0F, 0.0F, 0.0F, 0.0F));
        group.m_171599_("jet_09_rot0", CubeListBuilder.m_171558_()
            .m_171514_(398, 184).m_171481_(-3.5F, -4.0F, -13.0F, 7.0F, 8.0F, 26.0F),
            PartPose.m_171423_(1.0F, 0.0F, 11.0F, 0.0F, 0.174533F, 4.712389F));
        group.m_171599_("jet_09_rot1", CubeListBuilder.m_171558_()
            .m_171514_(0, 343).m_171481_(-1.05F, -1.2F, -11.5F, 2.1F, 2.4F, 23.0F),
            PartPose.m_171423_(1.0F, 0.0F, 10.2F, 0.0F, 0.0F, 4.712389F));
        group.m_171599_("jet_09_rot2", CubeListBuilder.m_171558_()
            .m_171514_(162, 282).m_171481_(-2.5F, -2.8F, -11.0F, 5.0F, 5.6F, 22.0F),
            PartPose.m_171423_(2.0F, 0.0F, 28.0F, 0.0F, 0.174533F, 4.712389F));
        group.m_171599_("jet_09_rot3", CubeListBuilder.m_171558_()
            .m_171514_(360, 409).m_171481_(-0.65F, -0.85F, -9.0F, 1.3F, 1.7F, 18.0F),
            PartPose.m_171423_(2.0F, 0.0F, 27.2F, 0.0F, 0.0F, 4.712389F));
        group.m_171599_("jet_09_rot4", CubeListBuilder.m_171558_()
            .m_171514_(349, 387).m_171481_(-1.5F, -1.6F, -9.0F, 3.0F, 3.2F, 18.0F),
            PartPose.m_171423_(1.0F, 0.0F, 45.0F, 0.0F, 0.174533F, 4.712389F));
        return group;
    }

    /**
     * 300 degrees, at (11.25833, -6.5), with roll 5.235988. y is negative again, so pitch is
     * positive (0.087266) as for jet_02 and jet_01.
     */
    private static PartDefinition boneJet10(PartDefinition p) {
        PartDefinition group = p.m_171599_("jet_10", CubeListBuilder.m_171558_(), PartPose.m_171423_(11.25833F, -6.5F, 5.0F, 0.0F, 0.0F, 0.0F));
        group.m_171599_("jet_10_rot0", CubeListBuilder.m_171558_()
            .m_171514_(198, 186).m_171481_(-3.5F, -4.0F, -13.0F, 7.0F, 8.0F, 26.0F),
            PartPose.m_171423_(0.86603F, -0.5F, 14.0F, 0.087266F, 0.15115F, 5.235988F));
        group.m_171599_("jet_10_rot1", CubeListBuilder.m_171558_()
            .m_171514_(369, 361).m_171481_(-1.05F, -1.2F, -11.5F, 2.1F, 2.4F, 23.0F),
            PartPose.m_171423_(0.86603F, -0.5F, 13.2F, 0.0F, 0.0F, 5.235988F));
        group.m_171599_("jet_10_rot2", CubeListBuilder.m_171558_()
            .m_171514_(380, 282).m_171481_(-2.5F, -2.8F, -11.0F, 5.0F, 5.6F, 22.0F),
            PartPose.m_171423_(1.73205F, -1.0F, 31.0F, 0.087266F, 0.15115F, 5.235988F));
        group.m_171599_("jet_10_rot3", CubeListBuilder.m_171558_()
            .m_171514_(399, 409).m_171481_(-0.65F, -0.85F, -9.0F, 1.3F, 1.7F, 18.0F),
            PartPose.m_171423_(1.73205F, -1.0F, 30.2F, 0.0F, 0.0F, 5.235988F));
        group.m_171599_("jet_10_rot4", CubeListBuilder.m_171558_()
            .m_171514_(391, 387).m_171481_(-1.5F, -1.6F, -9.0F, 3.0F, 3.2F, 18.0F),
            PartPose.m_171423_(0.86603F, -0.5F, 48.0F, 0.087266F, 0.15115F, 5.235988F));
        return group;
    }

    /**
     * 330 degrees, at (6.5, -11.25833), with roll 5.759587 (11π/6). It is the last step before the
     * pattern would return to jet_00, and its z of 17, 34, 51 closes the third stagger group.
     */
    private static PartDefinition boneJet11(PartDefinition p) {
        PartDefinition group = p.m_171599_("jet_11", CubeListBuilder.m_171558_(), PartPose.m_171423_(6.5F, -11.25833F, 5.0F, 0.0F, 0.0F, 0.0F));
        group.m_171599_("jet_11_rot0", CubeListBuilder.m_171558_()
            .m_171514_(66, 187).m_171481_(-3.5F, -4.0F, -13.0F, 7.0F, 8.0F, 26.0F),
            PartPose.m_171423_(0.5F, -0.86603F, 17.0F, 0.15115F, 0.087266F, 5.759587F));
        group.m_171599_("jet_11_rot1", CubeListBuilder.m_171558_()
            .m_171514_(420, 361).m_171481_(-1.05F, -1.2F, -11.5F, 2.1F, 2.4F, 23.0F),
            PartPose.m_171423_(0.5F, -0.86603F, 16.2F, 0.0F, 0.0F, 5.759587F));
        group.m_171599_("jet_11_rot2", CubeListBuilder.m_171558_()
            .m_171514_(0, 289).m_171481_(-2.5F, -2.8F, -11.0F, 5.0F, 5.6F, 22.0F),
            PartPose.m_171423_(1.0F, -1.73205F, 34.0F, 0.15115F, 0.087266F, 5.759587F));
        group.m_171599_("jet_11_rot3", CubeListBuilder.m_171558_()
            .m_171514_(438, 409).m_171481_(-0.65F, -0.85F, -9.0F, 1.3F, 1.7F, 18.0F),
            PartPose.m_171423_(1.0F, -1.73205F, 33.2F, 0.0F, 0.0F, 5.759587F));
        group.m_171599_("jet_11_rot4", CubeListBuilder.m_171558_()
            .m_171514_(433, 387).m_171481_(-1.5F, -1.6F, -9.0F, 3.0F, 3.2F, 18.0F),
            PartPose.m_171423_(0.5F, -0.86603F, 51.0F, 0.15115F, 0.087266F, 5.759587F));
        return group;
    }

    /**
     * The only puff with its box placed directly on the node and no rotation: a 10×11×17 box
     * centred at (0, -20, 11), on radius 20 at angle 0.
     */
    private static PartDefinition boneSmoke00(PartDefinition p) {
        return p.m_171599_("smoke_00", CubeListBuilder.m_171558_()
            .m_171514_(434, 307).m_171481_(-5.0F, -5.5F, -8.5F, 10.0F, 11.0F, 17.0F),
            PartPose.m_171423_(0.0F, -20.0F, 11.0F, 0.0F, 0.0F, 0.0F));
    }

    /**
     * 22.5 degrees on radius 23: (-8.80172, -21.24923) is 23·(-sin22.5, -cos22.5), at z 23. The
     * box hangs from a zero-offset child, so the child's rotation turns the box about the puff's
     * own centre instead of moving it away.
     */
    private static PartDefinition boneSmoke01(PartDefinition p) {
        PartDefinition group = p.m_171599_("smoke_01", CubeListBuilder.m_171558_(), PartPose.m_171423_(-8.80172F, -21.24923F, 23.0F, 0.0F, 0.0F, 0.0F));
        group.m_171599_("smoke_01_rot0", CubeListBuilder.m_171558_()
            .m_171514_(132, 187).m_171481_(-6.5F, -7.0F, -10.0F, 13.0F, 14.0F, 20.0F),
            PartPose.m_171423_(0.0F, 0.0F, 0.0F, -0.401426F, -0.645772F, 0.296706F));
        return group;
    }

    /**
     * 45 degrees on radius 26, where 26·sin45 = 18.38478 on both axes, at z 35. Its rotation
     * (-0.802851, -1.291544, 0.593412) is exactly twice smoke_01's.
     */
    private static PartDefinition boneSmoke02(PartDefinition p) {
        PartDefinition group = p.m_171599_("smoke_02", CubeListBuilder.m_171558_(), PartPose.m_171423_(-18.38478F, -18.38478F, 35.0F, 0.0F, 0.0F, 0.0F));
        group.m_171599_("smoke_02_rot0", CubeListBuilder.m_171558_()
            .m_171514_(336, 116).m_171481_(-8.0F, -5.5F, -11.5F, 16.0F, 11.0F, 23.0F),
            PartPose.m_171423_(0.0F, 0.0F, 0.0F, -0.802851F, -1.291544F, 0.593412F));
        return group;
    }

    /**
     * 67.5 degrees on radius 20, where 20·sin67.5 = 18.47759 and 20·cos67.5 = 7.65367. At z 47 it
     * is the farthest back of the four z steps before the cycle restarts at 11.
     */
    private static PartDefinition boneSmoke03(PartDefinition p) {
        PartDefinition group = p.m_171599_("smoke_03", CubeListBuilder.m_171558_(), PartPose.m_171423_(-18.47759F, -7.65367F, 47.0F, 0.0F, 0.0F, 0.0F));
        group.m_171599_("smoke_03_rot0", CubeListBuilder.m_171558_()
            .m_171514_(404, 41).m_171481_(-5.0F, -7.0F, -13.0F, 10.0F, 14.0F, 26.0F),
            PartPose.m_171423_(0.0F, 0.0F, 0.0F, -0.15708F, -0.366519F, 0.017453F));
        return group;
    }

    /**
     * 90 degrees on radius 23, at (-23, 0). z is back to 11, with a 13×11×17 box.
     */
    private static PartDefinition boneSmoke04(PartDefinition p) {
        PartDefinition group = p.m_171599_("smoke_04", CubeListBuilder.m_171558_(), PartPose.m_171423_(-23.0F, 0.0F, 11.0F, 0.0F, 0.0F, 0.0F));
        group.m_171599_("smoke_04_rot0", CubeListBuilder.m_171558_()
            .m_171514_(448, 251).m_171481_(-6.5F, -5.5F, -8.5F, 13.0F, 11.0F, 17.0F),
            PartPose.m_171423_(0.0F, 0.0F, 0.0F, -0.558505F, -1.012291F, 0.314159F));
        return group;
    }

    /**
     * 112.5 degrees on radius 26. y is now positive, 9.94977 = 26·cos67.5, and x is -24.02087 =
     * -26·sin67.5, at z 23.
     */
    private static PartDefinition boneSmoke05(PartDefinition p) {
        PartDefinition group = p.m_171599_("smoke_05", CubeListBuilder.m_171558_(), PartPose.m_171423_(-24.02087F, 9.94977F, 23.0F, 0.0F, 0.0F, 0.0F));
        group.m_171599_("smoke_05_rot0", CubeListBuilder.m_171558_()
            .m_171514_(254, 118).m_171481_(-8.0F, -7.0F, -10.0F, 16.0F, 14.0F, 20.0F),
            PartPose.m_171423_(0.0F, 0.0F, 0.0F, -0.959931F, -0.087266F, 0.610865F));
        return group;
    }

    /**
     * 135 degrees on radius 20, with 20·sin45 = 14.14214 on both axes, at z 35.
     */
    private static PartDefinition boneSmoke06(PartDefinition p) {
        PartDefinition group = p.m_171599_("smoke_06", CubeListBuilder.m_171558_(), PartPose.m_171423_(-14.14214F, 14.14214F, 35.0F, 0.0F, 0.0F, 0.0F));
        group.m_171599_("smoke_06_rot0", CubeListBuilder.m_171558_()
            .m_171514_(0, 196).m_171481_(-5.0F, -5.5F, -11.5F, 10.0F, 11.0F, 23.0F),
            PartPose.m_171423_(0.0F, 0.0F, 0.0F, -0.314159F, -0.733038F, 0.034907F));
        return group;
    }

    /**
     * 157.5 degrees on radius 23. Its offset is smoke_01's with y negated, at z 47.
     */
    private static PartDefinition boneSmoke07(PartDefinition p) {
        PartDefinition group = p.m_171599_("smoke_07", CubeListBuilder.m_171558_(), PartPose.m_171423_(-8.80172F, 21.24923F, 47.0F, 0.0F, 0.0F, 0.0F));
        group.m_171599_("smoke_07_rot0", CubeListBuilder.m_171558_()
            .m_171514_(326, 41).m_171481_(-6.5F, -7.0F, -13.0F, 13.0F, 14.0F, 26.0F),
            PartPose.m_171423_(0.0F, 0.0F, 0.0F, -0.715585F, -1.37881F, 0.331613F));
        return group;
    }

    /**
     * 180 degrees, straight along +y at radius 26 and z 11. It lies opposite smoke_00 but on a
     * larger radius, because the radius cycle has three steps and the angle cycle sixteen.
     */
    private static PartDefinition boneSmoke08(PartDefinition p) {
        PartDefinition group = p.m_171599_("smoke_08", CubeListBuilder.m_171558_(), PartPose.m_171423_(0.0F, 26.0F, 11.0F, 0.0F, 0.0F, 0.0F));
        group.m_171599_("smoke_08_rot0", CubeListBuilder.m_171558_()
            .m_171514_(218, 252).m_171481_(-8.0F, -5.5F, -8.5F, 16.0F, 11.0F, 17.0F),
            PartPose.m_171423_(0.0F, 0.0F, 0.0F, -0.069813F, -0.453786F, 0.628319F));
        return group;
    }

    /**
     * 202.5 degrees on radius 20, at (7.65367, 18.47759) and z 23; x turns positive from this puff
     * on.
     */
    private static PartDefinition boneSmoke09(PartDefinition p) {
        PartDefinition group = p.m_171599_("smoke_09", CubeListBuilder.m_171558_(), PartPose.m_171423_(7.65367F, 18.47759F, 23.0F, 0.0F, 0.0F, 0.0F));
        group.m_171599_("smoke_09_rot0", CubeListBuilder.m_171558_()
            .m_171514_(330, 218).m_171481_(-5.0F, -7.0F, -10.0F, 10.0F, 14.0F, 20.0F),
            PartPose.m_171423_(0.0F, 0.0F, 0.0F, -0.471239F, -1.099557F, 0.05236F));
        return group;
    }

    /**
     * 225 degrees on radius 23, with 23·sin45 = 16.26346 on both axes, at z 35.
     */
    private static PartDefinition boneSmoke10(PartDefinition p) {
        PartDefinition group = p.m_171599_("smoke_10", CubeListBuilder.m_171558_(), PartPose.m_171423_(16.26346F, 16.26346F, 35.0F, 0.0F, 0.0F, 0.0F));
        group.m_171599_("smoke_10_rot0", CubeListBuilder.m_171558_()
            .m_171514_(128, 119).m_171481_(-6.5F, -5.5F, -11.5F, 13.0F, 11.0F, 23.0F),
            PartPose.m_171423_(0.0F, 0.0F, 0.0F, -0.872665F, -0.174533F, 0.349066F));
        return group;
    }

    /**
     * 247.5 degrees on radius 26, at z 47, holding the 16×14×26 box.
     */
    private static PartDefinition boneSmoke11(PartDefinition p) {
        PartDefinition group = p.m_171599_("smoke_11", CubeListBuilder.m_171558_(), PartPose.m_171423_(24.02087F, 9.94977F, 47.0F, 0.0F, 0.0F, 0.0F));
        group.m_171599_("smoke_11_rot0", CubeListBuilder.m_171558_()
            .m_171514_(242, 41).m_171481_(-8.0F, -7.0F, -13.0F, 16.0F, 14.0F, 26.0F),
            PartPose.m_171423_(0.0F, 0.0F, 0.0F, -0.226893F, -0.820305F, 0.645772F));
        return group;
    }

    /**
     * 270 degrees on radius 20, at (20, 0) and z 11.
     */
    private static PartDefinition boneSmoke12(PartDefinition p) {
        PartDefinition group = p.m_171599_("smoke_12", CubeListBuilder.m_171558_(), PartPose.m_171423_(20.0F, 0.0F, 11.0F, 0.0F, 0.0F, 0.0F));
        group.m_171599_("smoke_12_rot0", CubeListBuilder.m_171558_()
            .m_171514_(216, 308).m_171481_(-5.0F, -5.5F, -8.5F, 10.0F, 11.0F, 17.0F),
            PartPose.m_171423_(0.0F, 0.0F, 0.0F, -0.628319F, -1.466077F, 0.069813F));
        return group;
    }

    /**
     * 292.5 degrees on radius 23, at (21.24923, -8.80172) and z 23.
     */
    private static PartDefinition boneSmoke13(PartDefinition p) {
        PartDefinition group = p.m_171599_("smoke_13", CubeListBuilder.m_171558_(), PartPose.m_171423_(21.24923F, -8.80172F, 23.0F, 0.0F, 0.0F, 0.0F));
        group.m_171599_("smoke_13_rot0", CubeListBuilder.m_171558_()
            .m_171514_(264, 218).m_171481_(-6.5F, -7.0F, -10.0F, 13.0F, 14.0F, 20.0F),
            PartPose.m_171423_(0.0F, 0.0F, 0.0F, -1.029744F, -0.541052F, 0.366519F));
        return group;
    }

    /**
     * 315 degrees on radius 26, at z 35. Its offset mirrors smoke_02 in x.
     */
    private static PartDefinition boneSmoke14(PartDefinition p) {
        PartDefinition group = p.m_171599_("smoke_14", CubeListBuilder.m_171558_(), PartPose.m_171423_(18.38478F, -18.38478F, 35.0F, 0.0F, 0.0F, 0.0F));
        group.m_171599_("smoke_14_rot0", CubeListBuilder.m_171558_()
            .m_171514_(414, 116).m_171481_(-8.0F, -5.5F, -11.5F, 16.0F, 11.0F, 23.0F),
            PartPose.m_171423_(0.0F, 0.0F, 0.0F, -0.383972F, -1.186824F, 0.663225F));
        return group;
    }

    /**
     * 337.5 degrees on radius 20, at (7.65367, -18.47759) and z 47, one step short of closing the
     * circle at smoke_00.
     */
    private static PartDefinition boneSmoke15(PartDefinition p) {
        PartDefinition group = p.m_171599_("smoke_15", CubeListBuilder.m_171558_(), PartPose.m_171423_(7.65367F, -18.47759F, 47.0F, 0.0F, 0.0F, 0.0F));
        group.m_171599_("smoke_15_rot0", CubeListBuilder.m_171558_()
            .m_171514_(112, 50).m_171481_(-5.0F, -7.0F, -13.0F, 10.0F, 14.0F, 26.0F),
            PartPose.m_171423_(0.0F, 0.0F, 0.0F, -0.785398F, -0.261799F, 0.087266F));
        return group;
    }

    /**
     * A zero-posed group from which every impact piece hangs, kept apart from the projectile
     * subtree.
     */
    private static PartDefinition boneImpactRoot(PartDefinition p) {
        return p.m_171599_("impact_root", CubeListBuilder.m_171558_(), PartPose.m_171423_(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F));
    }

    /**
     * Builds a 28-unit cube centred on the pivot (-14 to 14 on each axis) and a 5×44×5 vertical
     * bar through it that reaches y -22 to 22. A flat 36×5×36 slab is yawed -0.471239 (27
     * degrees), so its corners do not line up with the cube's.
     */
    private static PartDefinition boneFlash(PartDefinition p) {
        PartDefinition group = p.m_171599_("flash", CubeListBuilder.m_171558_()
            .m_171514_(0, 0).m_171481_(-14.0F, -14.0F, -14.0F, 28.0F, 28.0F, 28.0F)
            .m_171514_(222, 0).m_171481_(-2.5F, -22.0F, -2.5F, 5.0F, 44.0F, 5.0F),
            PartPose.m_171423_(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F));
        // The slab is the only rotated part of the flash, which is why it needs a child node. Its
        // 36-unit width reaches past the cube's 28 on every side.
        group.m_171599_("flash_rot1", CubeListBuilder.m_171558_()
            .m_171514_(242, 0).m_171481_(-18.0F, -2.5F, -18.0F, 36.0F, 5.0F, 36.0F),
            PartPose.m_171423_(0.0F, 0.0F, 0.0F, 0.0F, -0.471239F, 0.0F));
        return group;
    }

    /**
     * Adds a zero-posed node with an empty cube list and no children. It contributes no geometry,
     * only a named node under impact_root.
     */
    private static PartDefinition boneBurst(PartDefinition p) {
        return p.m_171599_("burst", CubeListBuilder.m_171558_(), PartPose.m_171423_(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F));
    }

    /**
     * A horizontal ring of 24 segments, each a 2.8×0.8×6.4 box centred on its pivot, placed every
     * 15 degrees on radius 22 in the x-z plane. rot0 sits at (0, 0, 22) with yaw -π/2, so its long
     * z side turns to run along x, tangent to the circle. Each later segment moves 15 degrees
     * (0.261799 rad) round and lowers yaw by the same step. Yaw is not wrapped, so rot23 reaches
     * -7.592182 = -π/2 - 23·π/12, which faces the same way as its wrapped value.
     */
    private static PartDefinition boneShockRing0(PartDefinition p) {
        PartDefinition group = p.m_171599_("shock_ring_0", CubeListBuilder.m_171558_(), PartPose.m_171423_(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F));
        group.m_171599_("shock_ring_0_rot0", CubeListBuilder.m_171558_()
            .m_171514_(421, 439).m_171481_(-1.4F, -0.4F, -3.2F, 2.8F, 0.8F, 6.4F),
            PartPose.m_171423_(0.0F, 0.0F, 22.0F, 0.0F, -1.570796F, 0.0F));
        // One step round: 22·sin15 = 5.69402 and 22·cos15 = 21.25037, with yaw -1.832596 = -π/2 -
        // π/12.
        group.m_171599_("shock_ring_0_rot1", CubeListBuilder.m_171558_()
            .m_171514_(327, 442).m_171481_(-1.4F, -0.4F, -3.2F, 2.8F, 0.8F, 6.4F),
            PartPose.m_171423_(-5.69402F, 0.0F, 21.25037F, 0.0F, -1.832596F, 0.0F));
        group.m_171599_("shock_ring_0_rot2", CubeListBuilder.m_171558_()
            .m_171514_(184, 445).m_171481_(-1.4F, -0.4F, -3.2F, 2.8F, 0.8F, 6.4F),
            PartPose.m_171423_(-11.0F, 0.0F, 19.05256F, 0.0F, -2.094395F, 0.0F));
        group.m_171599_("shock_ring_0_rot3", CubeListBuilder.m_171558_()
            .m_171514_(110, 446).m_171481_(-1.4F, -0.4F, -3.2F, 2.8F, 0.8F, 6.4F),
            PartPose.m_171423_(-15.55635F, 0.0F, 15.55635F, 0.0F, -2.356194F, 0.0F));
        group.m_171599_("shock_ring_0_rot4", CubeListBuilder.m_171558_()
            .m_171514_(129, 446).m_171481_(-1.4F, -0.4F, -3.2F, 2.8F, 0.8F, 6.4F),
            PartPose.m_171423_(-19.05256F, 0.0F, 11.0F, 0.0F, -2.617994F, 0.0F));
        group.m_171599_("shock_ring_0_rot5", CubeListBuilder.m_171558_()
            .m_171514_(488, 446).m_171481_(-1.4F, -0.4F, -3.2F, 2.8F, 0.8F, 6.4F),
            PartPose.m_171423_(-21.25037F, 0.0F, 5.69402F, 0.0F, -2.879793F, 0.0F));
        // A quarter of the way round, at (-22, 0, 0). Yaw -π leaves the long side along z, which
        // is tangent at this point.
        group.m_171599_("shock_ring_0_rot6", CubeListBuilder.m_171558_()
            .m_171514_(19, 447).m_171481_(-1.4F, -0.4F, -3.2F, 2.8F, 0.8F, 6.4F),
            PartPose.m_171423_(-22.0F, 0.0F, 0.0F, 0.0F, -3.141593F, 0.0F));
        group.m_171599_("shock_ring_0_rot7", CubeListBuilder.m_171558_()
            .m_171514_(38, 447).m_171481_(-1.4F, -0.4F, -3.2F, 2.8F, 0.8F, 6.4F),
            PartPose.m_171423_(-21.25037F, 0.0F, -5.69402F, 0.0F, -3.403392F, 0.0F));
        group.m_171599_("shock_ring_0_rot8", CubeListBuilder.m_171558_()
            .m_171514_(403, 447).m_171481_(-1.4F, -0.4F, -3.2F, 2.8F, 0.8F, 6.4F),
            PartPose.m_171423_(-19.05256F, 0.0F, -11.0F, 0.0F, -3.665191F, 0.0F));
        group.m_171599_("shock_ring_0_rot9", CubeListBuilder.m_171558_()
            .m_171514_(422, 447).m_171481_(-1.4F, -0.4F, -3.2F, 2.8F, 0.8F, 6.4F),
            PartPose.m_171423_(-15.55635F, 0.0F, -15.55635F, 0.0F, -3.926991F, 0.0F));
        group.m_171599_("shock_ring_0_rot10", CubeListBuilder.m_171558_()
            .m_171514_(440, 439).m_171481_(-1.4F, -0.4F, -3.2F, 2.8F, 0.8F, 6.4F),
            PartPose.m_171423_(-11.0F, 0.0F, -19.05256F, 0.0F, -4.18879F, 0.0F));
        group.m_171599_("shock_ring_0_rot11", CubeListBuilder.m_171558_()
            .m_171514_(0, 440).m_171481_(-1.4F, -0.4F, -3.2F, 2.8F, 0.8F, 6.4F),
            PartPose.m_171423_(-5.69402F, 0.0F, -21.25037F, 0.0F, -4.45059F, 0.0F));
        // Halfway round, at (0, 0, -22), opposite rot0. Yaw -3π/2 turns the long side back along
        // x.
        group.m_171599_("shock_ring_0_rot12", CubeListBuilder.m_171558_()
            .m_171514_(72, 442).m_171481_(-1.4F, -0.4F, -3.2F, 2.8F, 0.8F, 6.4F),
            PartPose.m_171423_(0.0F, 0.0F, -22.0F, 0.0F, -4.712389F, 0.0F));
        group.m_171599_("shock_ring_0_rot13", CubeListBuilder.m_171558_()
            .m_171514_(91, 442).m_171481_(-1.4F, -0.4F, -3.2F, 2.8F, 0.8F, 6.4F),
            PartPose.m_171423_(5.69402F, 0.0F, -21.25037F, 0.0F, -4.974188F, 0.0F));
        group.m_171599_("shock_ring_0_rot14", CubeListBuilder.m_171558_()
            .m_171514_(213, 442).m_171481_(-1.4F, -0.4F, -3.2F, 2.8F, 0.8F, 6.4F),
            PartPose.m_171423_(11.0F, 0.0F, -19.05256F, 0.0F, -5.235988F, 0.0F));
        group.m_171599_("shock_ring_0_rot15", CubeListBuilder.m_171558_()
            .m_171514_(232, 442).m_171481_(-1.4F, -0.4F, -3.2F, 2.8F, 0.8F, 6.4F),
            PartPose.m_171423_(15.55635F, 0.0F, -15.55635F, 0.0F, -5.497787F, 0.0F));
        group.m_171599_("shock_ring_0_rot16", CubeListBuilder.m_171558_()
            .m_171514_(251, 442).m_171481_(-1.4F, -0.4F, -3.2F, 2.8F, 0.8F, 6.4F),
            PartPose.m_171423_(19.05256F, 0.0F, -11.0F, 0.0F, -5.759587F, 0.0F));
        group.m_171599_("shock_ring_0_rot17", CubeListBuilder.m_171558_()
            .m_171514_(270, 442).m_171481_(-1.4F, -0.4F, -3.2F, 2.8F, 0.8F, 6.4F),
            PartPose.m_171423_(21.25037F, 0.0F, -5.69402F, 0.0F, -6.021386F, 0.0F));
        // Three quarters round, at (22, 0, 0). Yaw -2π gives the same facing as no yaw at all.
        group.m_171599_("shock_ring_0_rot18", CubeListBuilder.m_171558_()
            .m_171514_(289, 442).m_171481_(-1.4F, -0.4F, -3.2F, 2.8F, 0.8F, 6.4F),
            PartPose.m_171423_(22.0F, 0.0F, 0.0F, 0.0F, -6.283185F, 0.0F));
        group.m_171599_("shock_ring_0_rot19", CubeListBuilder.m_171558_()
            .m_171514_(308, 442).m_171481_(-1.4F, -0.4F, -3.2F, 2.8F, 0.8F, 6.4F),
            PartPose.m_171423_(21.25037F, 0.0F, 5.69402F, 0.0F, -6.544985F, 0.0F));
        group.m_171599_("shock_ring_0_rot20", CubeListBuilder.m_171558_()
            .m_171514_(346, 442).m_171481_(-1.4F, -0.4F, -3.2F, 2.8F, 0.8F, 6.4F),
            PartPose.m_171423_(19.05256F, 0.0F, 11.0F, 0.0F, -6.806784F, 0.0F));
        group.m_171599_("shock_ring_0_rot21", CubeListBuilder.m_171558_()
            .m_171514_(365, 442).m_171481_(-1.4F, -0.4F, -3.2F, 2.8F, 0.8F, 6.4F),
            PartPose.m_171423_(15.55635F, 0.0F, 15.55635F, 0.0F, -7.068583F, 0.0F));
        group.m_171599_("shock_ring_0_rot22", CubeListBuilder.m_171558_()
            .m_171514_(384, 442).m_171481_(-1.4F, -0.4F, -3.2F, 2.8F, 0.8F, 6.4F),
            PartPose.m_171423_(11.0F, 0.0F, 19.05256F, 0.0F, -7.330383F, 0.0F));
        // The last segment at (5.69402, 0, 21.25037) is one step short of rot0, which closes the
        // 24-step circle.
        group.m_171599_("shock_ring_0_rot23", CubeListBuilder.m_171558_()
            .m_171514_(165, 445).m_171481_(-1.4F, -0.4F, -3.2F, 2.8F, 0.8F, 6.4F),
            PartPose.m_171423_(5.69402F, 0.0F, 21.25037F, 0.0F, -7.592182F, 0.0F));
        return group;
    }

    /**
     * The vertical ring in the x-y plane, with the same radius 22 and 15-degree step, using roll
     * instead of yaw. Its first segment has no rotation, so the box goes straight on the group and
     * carries its offset inside it. The box's y starts at -25.2 with height 6.4, so it covers
     * -25.2 to -18.8, centred on -22. The remaining 23 segments are rolled children whose boxes
     * are centred on their own pivots.
     */
    private static PartDefinition boneShockRing1(PartDefinition p) {
        PartDefinition group = p.m_171599_("shock_ring_1", CubeListBuilder.m_171558_()
            .m_171514_(498, 454).m_171481_(-1.4F, -25.2F, -0.4F, 2.8F, 6.4F, 0.8F),
            PartPose.m_171423_(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F));
        // At (-5.69402, -21.25037), 15 degrees from the top, rolled -0.261799. The box is 6.4
        // along y and 0.8 along z, unlike the horizontal rings, whose long side is along z.
        group.m_171599_("shock_ring_1_rot1", CubeListBuilder.m_171558_()
            .m_171514_(73, 458).m_171481_(-1.4F, -3.2F, -0.4F, 2.8F, 6.4F, 0.8F),
            PartPose.m_171423_(-5.69402F, -21.25037F, 0.0F, 0.0F, 0.0F, -0.261799F));
        group.m_171599_("shock_ring_1_rot2", CubeListBuilder.m_171558_()
            .m_171514_(221, 458).m_171481_(-1.4F, -3.2F, -0.4F, 2.8F, 6.4F, 0.8F),
            PartPose.m_171423_(-11.0F, -19.05256F, 0.0F, 0.0F, 0.0F, -0.523599F));
        group.m_171599_("shock_ring_1_rot3", CubeListBuilder.m_171558_()
            .m_171514_(229, 458).m_171481_(-1.4F, -3.2F, -0.4F, 2.8F, 6.4F, 0.8F),
            PartPose.m_171423_(-15.55635F, -15.55635F, 0.0F, 0.0F, 0.0F, -0.785398F));
        group.m_171599_("shock_ring_1_rot4", CubeListBuilder.m_171558_()
            .m_171514_(237, 458).m_171481_(-1.4F, -3.2F, -0.4F, 2.8F, 6.4F, 0.8F),
            PartPose.m_171423_(-19.05256F, -11.0F, 0.0F, 0.0F, 0.0F, -1.047198F));
        group.m_171599_("shock_ring_1_rot5", CubeListBuilder.m_171558_()
            .m_171514_(245, 458).m_171481_(-1.4F, -3.2F, -0.4F, 2.8F, 6.4F, 0.8F),
            PartPose.m_171423_(-21.25037F, -5.69402F, 0.0F, 0.0F, 0.0F, -1.308997F));
        // At (-22, 0), a quarter turn round, with roll -π/2.
        group.m_171599_("shock_ring_1_rot6", CubeListBuilder.m_171558_()
            .m_171514_(253, 458).m_171481_(-1.4F, -3.2F, -0.4F, 2.8F, 6.4F, 0.8F),
            PartPose.m_171423_(-22.0F, 0.0F, 0.0F, 0.0F, 0.0F, -1.570796F));
        group.m_171599_("shock_ring_1_rot7", CubeListBuilder.m_171558_()
            .m_171514_(261, 458).m_171481_(-1.4F, -3.2F, -0.4F, 2.8F, 6.4F, 0.8F),
            PartPose.m_171423_(-21.25037F, 5.69402F, 0.0F, 0.0F, 0.0F, -1.832596F));
        group.m_171599_("shock_ring_1_rot8", CubeListBuilder.m_171558_()
            .m_171514_(269, 458).m_171481_(-1.4F, -3.2F, -0.4F, 2.8F, 6.4F, 0.8F),
            PartPose.m_171423_(-19.05256F, 11.0F, 0.0F, 0.0F, 0.0F, -2.094395F));
        group.m_171599_("shock_ring_1_rot9", CubeListBuilder.m_171558_()
            .m_171514_(277, 458).m_171481_(-1.4F, -3.2F, -0.4F, 2.8F, 6.4F, 0.8F),
            PartPose.m_171423_(-15.55635F, 15.55635F, 0.0F, 0.0F, 0.0F, -2.356194F));
        group.m_171599_("shock_ring_1_rot10", CubeListBuilder.m_171558_()
            .m_171514_(431, 455).m_171481_(-1.4F, -3.2F, -0.4F, 2.8F, 6.4F, 0.8F),
            PartPose.m_171423_(-11.0F, 19.05256F, 0.0F, 0.0F, 0.0F, -2.617994F));
        group.m_171599_("shock_ring_1_rot11", CubeListBuilder.m_171558_()
            .m_171514_(439, 455).m_171481_(-1.4F, -3.2F, -0.4F, 2.8F, 6.4F, 0.8F),
            PartPose.m_171423_(-5.69402F, 21.25037F, 0.0F, 0.0F, 0.0F, -2.879793F));
        // At the bottom, (0, 22), with roll -π; it sits opposite the unrotated group box at y -22.
        group.m_171599_("shock_ring_1_rot12", CubeListBuilder.m_171558_()
            .m_171514_(447, 455).m_171481_(-1.4F, -3.2F, -0.4F, 2.8F, 6.4F, 0.8F),
            PartPose.m_171423_(0.0F, 22.0F, 0.0F, 0.0F, 0.0F, -3.141593F));
        group.m_171599_("shock_ring_1_rot13", CubeListBuilder.m_171558_()
            .m_171514_(0, 456).m_171481_(-1.4F, -3.2F, -0.4F, 2.8F, 6.4F, 0.8F),
            PartPose.m_171423_(5.69402F, 21.25037F, 0.0F, 0.0F, 0.0F, -3.403392F));
        group.m_171599_("shock_ring_1_rot14", CubeListBuilder.m_171558_()
            .m_171514_(8, 456).m_171481_(-1.4F, -3.2F, -0.4F, 2.8F, 6.4F, 0.8F),
            PartPose.m_171423_(11.0F, 19.05256F, 0.0F, 0.0F, 0.0F, -3.665191F));
        group.m_171599_("shock_ring_1_rot15", CubeListBuilder.m_171558_()
            .m_171514_(455, 456).m_171481_(-1.4F, -3.2F, -0.4F, 2.8F, 6.4F, 0.8F),
            PartPose.m_171423_(15.55635F, 15.55635F, 0.0F, 0.0F, 0.0F, -3.926991F));
        group.m_171599_("shock_ring_1_rot16", CubeListBuilder.m_171558_()
            .m_171514_(463, 456).m_171481_(-1.4F, -3.2F, -0.4F, 2.8F, 6.4F, 0.8F),
            PartPose.m_171423_(19.05256F, 11.0F, 0.0F, 0.0F, 0.0F, -4.18879F));
        group.m_171599_("shock_ring_1_rot17", CubeListBuilder.m_171558_()
            .m_171514_(471, 456).m_171481_(-1.4F, -3.2F, -0.4F, 2.8F, 6.4F, 0.8F),
            PartPose.m_171423_(21.25037F, 5.69402F, 0.0F, 0.0F, 0.0F, -4.45059F));
        group.m_171599_("shock_ring_1_rot18", CubeListBuilder.m_171558_()
            .m_171514_(57, 458).m_171481_(-1.4F, -3.2F, -0.4F, 2.8F, 6.4F, 0.8F),
            PartPose.m_171423_(22.0F, 0.0F, 0.0F, 0.0F, 0.0F, -4.712389F));
        group.m_171599_("shock_ring_1_rot19", CubeListBuilder.m_171558_()
            .m_171514_(65, 458).m_171481_(-1.4F, -3.2F, -0.4F, 2.8F, 6.4F, 0.8F),
            PartPose.m_171423_(21.25037F, -5.69402F, 0.0F, 0.0F, 0.0F, -4.974188F));
        group.m_171599_("shock_ring_1_rot20", CubeListBuilder.m_171558_()
            .m_171514_(81, 458).m_171481_(-1.4F, -3.2F, -0.4F, 2.8F, 6.4F, 0.8F),
            PartPose.m_171423_(19.05256F, -11.0F, 0.0F, 0.0F, 0.0F, -5.235988F));
        group.m_171599_("shock_ring_1_rot21", CubeListBuilder.m_171558_()
            .m_171514_(197, 458).m_171481_(-1.4F, -3.2F, -0.4F, 2.8F, 6.4F, 0.8F),
            PartPose.m_171423_(15.55635F, -15.55635F, 0.0F, 0.0F, 0.0F, -5.497787F));
        group.m_171599_("shock_ring_1_rot22", CubeListBuilder.m_171558_()
            .m_171514_(205, 458).m_171481_(-1.4F, -3.2F, -0.4F, 2.8F, 6.4F, 0.8F),
            PartPose.m_171423_(11.0F, -19.05256F, 0.0F, 0.0F, 0.0F, -5.759587F));
        // The last child at (5.69402, -21.25037), with roll -6.021386 = -23·π/12. There are 23
        // children plus the group box, giving 24 segments.
        group.m_171599_("shock_ring_1_rot23", CubeListBuilder.m_171558_()
            .m_171514_(213, 458).m_171481_(-1.4F, -3.2F, -0.4F, 2.8F, 6.4F, 0.8F),
            PartPose.m_171423_(5.69402F, -21.25037F, 0.0F, 0.0F, 0.0F, -6.021386F));
        return group;
    }

    /**
     * Lays out the same segments as shock_ring_0, one for one: identical offsets, yaws and box
     * sizes, with only the m_171514_ values changed. As built, the two horizontal rings fill the
     * same space.
     */
    private static PartDefinition boneShockRing2(PartDefinition p) {
        PartDefinition group = p.m_171599_("shock_ring_2", CubeListBuilder.m_171558_(), PartPose.m_171423_(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F));
        // Like ring 0's first segment, rot0 starts at (0, 0, 22) with yaw -π/2, and each later
        // child steps 15 degrees round.
        group.m_171599_("shock_ring_2_rot0", CubeListBuilder.m_171558_()
            .m_171514_(441, 447).m_171481_(-1.4F, -0.4F, -3.2F, 2.8F, 0.8F, 6.4F),
            PartPose.m_171423_(0.0F, 0.0F, 22.0F, 0.0F, -1.570796F, 0.0F));
        group.m_171599_("shock_ring_2_rot1", CubeListBuilder.m_171558_()
            .m_171514_(317, 450).m_171481_(-1.4F, -0.4F, -3.2F, 2.8F, 0.8F, 6.4F),
            PartPose.m_171423_(-5.69402F, 0.0F, 21.25037F, 0.0F, -1.832596F, 0.0F));
        group.m_171599_("shock_ring_2_rot2", CubeListBuilder.m_171558_()
            .m_171514_(167, 453).m_171481_(-1.4F, -0.4F, -3.2F, 2.8F, 0.8F, 6.4F),
            PartPose.m_171423_(-11.0F, 0.0F, 19.05256F, 0.0F, -2.094395F, 0.0F));
        group.m_171599_("shock_ring_2_rot3", CubeListBuilder.m_171558_()
            .m_171514_(95, 454).m_171481_(-1.4F, -0.4F, -3.2F, 2.8F, 0.8F, 6.4F),
            PartPose.m_171423_(-15.55635F, 0.0F, 15.55635F, 0.0F, -2.356194F, 0.0F));
        group.m_171599_("shock_ring_2_rot4", CubeListBuilder.m_171558_()
            .m_171514_(114, 454).m_171481_(-1.4F, -0.4F, -3.2F, 2.8F, 0.8F, 6.4F),
            PartPose.m_171423_(-19.05256F, 0.0F, 11.0F, 0.0F, -2.617994F, 0.0F));
        group.m_171599_("shock_ring_2_rot5", CubeListBuilder.m_171558_()
            .m_171514_(479, 454).m_171481_(-1.4F, -0.4F, -3.2F, 2.8F, 0.8F, 6.4F),
            PartPose.m_171423_(-21.25037F, 0.0F, 5.69402F, 0.0F, -2.879793F, 0.0F));
        group.m_171599_("shock_ring_2_rot6", CubeListBuilder.m_171558_()
            .m_171514_(19, 455).m_171481_(-1.4F, -0.4F, -3.2F, 2.8F, 0.8F, 6.4F),
            PartPose.m_171423_(-22.0F, 0.0F, 0.0F, 0.0F, -3.141593F, 0.0F));
        group.m_171599_("shock_ring_2_rot7", CubeListBuilder.m_171558_()
            .m_171514_(38, 455).m_171481_(-1.4F, -0.4F, -3.2F, 2.8F, 0.8F, 6.4F),
            PartPose.m_171423_(-21.25037F, 0.0F, -5.69402F, 0.0F, -3.403392F, 0.0F));
        group.m_171599_("shock_ring_2_rot8", CubeListBuilder.m_171558_()
            .m_171514_(393, 455).m_171481_(-1.4F, -0.4F, -3.2F, 2.8F, 0.8F, 6.4F),
            PartPose.m_171423_(-19.05256F, 0.0F, -11.0F, 0.0F, -3.665191F, 0.0F));
        group.m_171599_("shock_ring_2_rot9", CubeListBuilder.m_171558_()
            .m_171514_(412, 455).m_171481_(-1.4F, -0.4F, -3.2F, 2.8F, 0.8F, 6.4F),
            PartPose.m_171423_(-15.55635F, 0.0F, -15.55635F, 0.0F, -3.926991F, 0.0F));
        group.m_171599_("shock_ring_2_rot10", CubeListBuilder.m_171558_()
            .m_171514_(0, 448).m_171481_(-1.4F, -0.4F, -3.2F, 2.8F, 0.8F, 6.4F),
            PartPose.m_171423_(-11.0F, 0.0F, -19.05256F, 0.0F, -4.18879F, 0.0F));
        group.m_171599_("shock_ring_2_rot11", CubeListBuilder.m_171558_()
            .m_171514_(460, 448).m_171481_(-1.4F, -0.4F, -3.2F, 2.8F, 0.8F, 6.4F),
            PartPose.m_171423_(-5.69402F, 0.0F, -21.25037F, 0.0F, -4.45059F, 0.0F));
        // Halfway round, at (0, 0, -22), matching shock_ring_0_rot12.
        group.m_171599_("shock_ring_2_rot12", CubeListBuilder.m_171558_()
            .m_171514_(57, 450).m_171481_(-1.4F, -0.4F, -3.2F, 2.8F, 0.8F, 6.4F),
            PartPose.m_171423_(0.0F, 0.0F, -22.0F, 0.0F, -4.712389F, 0.0F));
        group.m_171599_("shock_ring_2_rot13", CubeListBuilder.m_171558_()
            .m_171514_(76, 450).m_171481_(-1.4F, -0.4F, -3.2F, 2.8F, 0.8F, 6.4F),
            PartPose.m_171423_(5.69402F, 0.0F, -21.25037F, 0.0F, -4.974188F, 0.0F));
        group.m_171599_("shock_ring_2_rot14", CubeListBuilder.m_171558_()
            .m_171514_(203, 450).m_171481_(-1.4F, -0.4F, -3.2F, 2.8F, 0.8F, 6.4F),
            PartPose.m_171423_(11.0F, 0.0F, -19.05256F, 0.0F, -5.235988F, 0.0F));
        group.m_171599_("shock_ring_2_rot15", CubeListBuilder.m_171558_()
            .m_171514_(222, 450).m_171481_(-1.4F, -0.4F, -3.2F, 2.8F, 0.8F, 6.4F),
            PartPose.m_171423_(15.55635F, 0.0F, -15.55635F, 0.0F, -5.497787F, 0.0F));
        group.m_171599_("shock_ring_2_rot16", CubeListBuilder.m_171558_()
            .m_171514_(241, 450).m_171481_(-1.4F, -0.4F, -3.2F, 2.8F, 0.8F, 6.4F),
            PartPose.m_171423_(19.05256F, 0.0F, -11.0F, 0.0F, -5.759587F, 0.0F));
        group.m_171599_("shock_ring_2_rot17", CubeListBuilder.m_171558_()
            .m_171514_(260, 450).m_171481_(-1.4F, -0.4F, -3.2F, 2.8F, 0.8F, 6.4F),
            PartPose.m_171423_(21.25037F, 0.0F, -5.69402F, 0.0F, -6.021386F, 0.0F));
        group.m_171599_("shock_ring_2_rot18", CubeListBuilder.m_171558_()
            .m_171514_(279, 450).m_171481_(-1.4F, -0.4F, -3.2F, 2.8F, 0.8F, 6.4F),
            PartPose.m_171423_(22.0F, 0.0F, 0.0F, 0.0F, -6.283185F, 0.0F));
        group.m_171599_("shock_ring_2_rot19", CubeListBuilder.m_171558_()
            .m_171514_(298, 450).m_171481_(-1.4F, -0.4F, -3.2F, 2.8F, 0.8F, 6.4F),
            PartPose.m_171423_(21.25037F, 0.0F, 5.69402F, 0.0F, -6.544985F, 0.0F));
        group.m_171599_("shock_ring_2_rot20", CubeListBuilder.m_171558_()
            .m_171514_(336, 450).m_171481_(-1.4F, -0.4F, -3.2F, 2.8F, 0.8F, 6.4F),
            PartPose.m_171423_(19.05256F, 0.0F, 11.0F, 0.0F, -6.806784F, 0.0F));
        group.m_171599_("shock_ring_2_rot21", CubeListBuilder.m_171558_()
            .m_171514_(355, 450).m_171481_(-1.4F, -0.4F, -3.2F, 2.8F, 0.8F, 6.4F),
            PartPose.m_171423_(15.55635F, 0.0F, 15.55635F, 0.0F, -7.068583F, 0.0F));
        group.m_171599_("shock_ring_2_rot22", CubeListBuilder.m_171558_()
            .m_171514_(374, 450).m_171481_(-1.4F, -0.4F, -3.2F, 2.8F, 0.8F, 6.4F),
            PartPose.m_171423_(11.0F, 0.0F, 19.05256F, 0.0F, -7.330383F, 0.0F));
        // Ends at (5.69402, 0, 21.25037) with yaw -7.592182, one step short of rot0, as ring 0
        // does.
        group.m_171599_("shock_ring_2_rot23", CubeListBuilder.m_171558_()
            .m_171514_(148, 453).m_171481_(-1.4F, -0.4F, -3.2F, 2.8F, 0.8F, 6.4F),
            PartPose.m_171423_(5.69402F, 0.0F, 21.25037F, 0.0F, -7.592182F, 0.0F));
        return group;
    }

    /**
     * The reference shard: a 3×7×3 box placed directly on the node, centred on the impact pivot
     * and unrotated.
     */
    private static PartDefinition boneShard00(PartDefinition p) {
        return p.m_171599_("shard_00", CubeListBuilder.m_171558_()
            .m_171514_(14, 430).m_171481_(-1.5F, -3.5F, -1.5F, 3.0F, 7.0F, 3.0F),
            PartPose.m_171423_(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F));
    }

    /**
     * Every later shard hangs its box from a zero-offset child rolled by n·0.645772 rad; here n =
     * 1. Box sizes follow a 12-step cycle: width 3, 4, 5; height 7, 9, 11, 13; depth 3, 4. So
     * shard_12 repeats shard_00's 3×7×3.
     */
    private static PartDefinition boneShard01(PartDefinition p) {
        PartDefinition group = p.m_171599_("shard_01", CubeListBuilder.m_171558_(), PartPose.m_171423_(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F));
        group.m_171599_("shard_01_rot0", CubeListBuilder.m_171558_()
            .m_171514_(361, 429).m_171481_(-2.0F, -4.5F, -2.0F, 4.0F, 9.0F, 4.0F),
            PartPose.m_171423_(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.645772F));
        return group;
    }

    /**
     * n = 2: 2 × 0.645772 = 1.291544, with a 5×11×3 box.
     */
    private static PartDefinition boneShard02(PartDefinition p) {
        PartDefinition group = p.m_171599_("shard_02", CubeListBuilder.m_171558_(), PartPose.m_171423_(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F));
        group.m_171599_("shard_02_rot0", CubeListBuilder.m_171558_()
            .m_171514_(477, 424).m_171481_(-2.5F, -5.5F, -1.5F, 5.0F, 11.0F, 3.0F),
            PartPose.m_171423_(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 1.291544F));
        return group;
    }

    /**
     * n = 3: roll 1.937315 (3 × 0.645772), with the tallest height in the cycle, 13, in a 3×13×4
     * box.
     */
    private static PartDefinition boneShard03(PartDefinition p) {
        PartDefinition group = p.m_171599_("shard_03", CubeListBuilder.m_171558_(), PartPose.m_171423_(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F));
        group.m_171599_("shard_03_rot0", CubeListBuilder.m_171558_()
            .m_171514_(477, 407).m_171481_(-1.5F, -6.5F, -2.0F, 3.0F, 13.0F, 4.0F),
            PartPose.m_171423_(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 1.937315F));
        return group;
    }

    /**
     * n = 4: roll 2.583087, with a 4×7×3 box; height is back to 7 after four steps.
     */
    private static PartDefinition boneShard04(PartDefinition p) {
        PartDefinition group = p.m_171599_("shard_04", CubeListBuilder.m_171558_(), PartPose.m_171423_(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F));
        group.m_171599_("shard_04_rot0", CubeListBuilder.m_171558_()
            .m_171514_(453, 429).m_171481_(-2.0F, -3.5F, -1.5F, 4.0F, 7.0F, 3.0F),
            PartPose.m_171423_(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 2.583087F));
        return group;
    }

    /**
     * n = 5: roll 3.228859, just past π, with a 5×9×4 box.
     */
    private static PartDefinition boneShard05(PartDefinition p) {
        PartDefinition group = p.m_171599_("shard_05", CubeListBuilder.m_171558_(), PartPose.m_171423_(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F));
        group.m_171599_("shard_05_rot0", CubeListBuilder.m_171558_()
            .m_171514_(325, 429).m_171481_(-2.5F, -4.5F, -2.0F, 5.0F, 9.0F, 4.0F),
            PartPose.m_171423_(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 3.228859F));
        return group;
    }

    /**
     * n = 6: roll 3.874631, with a 3×11×3 box; width is back to 3 after three steps.
     */
    private static PartDefinition boneShard06(PartDefinition p) {
        PartDefinition group = p.m_171599_("shard_06", CubeListBuilder.m_171558_(), PartPose.m_171423_(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F));
        group.m_171599_("shard_06_rot0", CubeListBuilder.m_171558_()
            .m_171514_(265, 428).m_171481_(-1.5F, -5.5F, -1.5F, 3.0F, 11.0F, 3.0F),
            PartPose.m_171423_(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 3.874631F));
        return group;
    }

    /**
     * n = 7: roll 4.520403, with a 4×13×4 box.
     */
    private static PartDefinition boneShard07(PartDefinition p) {
        PartDefinition group = p.m_171599_("shard_07", CubeListBuilder.m_171558_(), PartPose.m_171423_(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F));
        group.m_171599_("shard_07_rot0", CubeListBuilder.m_171558_()
            .m_171514_(495, 373).m_171481_(-2.0F, -6.5F, -2.0F, 4.0F, 13.0F, 4.0F),
            PartPose.m_171423_(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 4.520403F));
        return group;
    }

    /**
     * n = 8: roll 5.166175, with a 5×7×3 box.
     */
    private static PartDefinition boneShard08(PartDefinition p) {
        PartDefinition group = p.m_171599_("shard_08", CubeListBuilder.m_171558_(), PartPose.m_171423_(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F));
        group.m_171599_("shard_08_rot0", CubeListBuilder.m_171558_()
            .m_171514_(421, 429).m_171481_(-2.5F, -3.5F, -1.5F, 5.0F, 7.0F, 3.0F),
            PartPose.m_171423_(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 5.166175F));
        return group;
    }

    /**
     * n = 9: roll 5.811946, the last value below 2π, with a 3×9×4 box.
     */
    private static PartDefinition boneShard09(PartDefinition p) {
        PartDefinition group = p.m_171599_("shard_09", CubeListBuilder.m_171558_(), PartPose.m_171423_(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F));
        group.m_171599_("shard_09_rot0", CubeListBuilder.m_171558_()
            .m_171514_(393, 429).m_171481_(-1.5F, -4.5F, -2.0F, 3.0F, 9.0F, 4.0F),
            PartPose.m_171423_(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 5.811946F));
        return group;
    }

    /**
     * n = 10: roll 6.457718 exceeds 2π (6.283185), so it faces as 0.174533 would, with a 4×11×3
     * box. Angles are never wrapped in this set.
     */
    private static PartDefinition boneShard10(PartDefinition p) {
        PartDefinition group = p.m_171599_("shard_10", CubeListBuilder.m_171558_(), PartPose.m_171423_(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F));
        group.m_171599_("shard_10_rot0", CubeListBuilder.m_171558_()
            .m_171514_(87, 428).m_171481_(-2.0F, -5.5F, -1.5F, 4.0F, 11.0F, 3.0F),
            PartPose.m_171423_(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 6.457718F));
        return group;
    }

    /**
     * n = 11: roll 7.10349, the same facing as 0.820305, with a 5×13×4 box.
     */
    private static PartDefinition boneShard11(PartDefinition p) {
        PartDefinition group = p.m_171599_("shard_11", CubeListBuilder.m_171558_(), PartPose.m_171423_(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F));
        group.m_171599_("shard_11_rot0", CubeListBuilder.m_171558_()
            .m_171514_(477, 373).m_171481_(-2.5F, -6.5F, -2.0F, 5.0F, 13.0F, 4.0F),
            PartPose.m_171423_(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 7.10349F));
        return group;
    }

    /**
     * n = 12: roll 7.749262 and a 3×7×3 box, the same size as shard_00, which starts the second
     * lap of the size cycle.
     */
    private static PartDefinition boneShard12(PartDefinition p) {
        PartDefinition group = p.m_171599_("shard_12", CubeListBuilder.m_171558_(), PartPose.m_171423_(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F));
        group.m_171599_("shard_12_rot0", CubeListBuilder.m_171558_()
            .m_171514_(467, 438).m_171481_(-1.5F, -3.5F, -1.5F, 3.0F, 7.0F, 3.0F),
            PartPose.m_171423_(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 7.749262F));
        return group;
    }

    /**
     * n = 13: roll 8.395034, with a 4×9×4 box matching shard_01.
     */
    private static PartDefinition boneShard13(PartDefinition p) {
        PartDefinition group = p.m_171599_("shard_13", CubeListBuilder.m_171558_(), PartPose.m_171423_(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F));
        group.m_171599_("shard_13_rot0", CubeListBuilder.m_171558_()
            .m_171514_(377, 429).m_171481_(-2.0F, -4.5F, -2.0F, 4.0F, 9.0F, 4.0F),
            PartPose.m_171423_(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 8.395034F));
        return group;
    }

    /**
     * n = 14: roll 9.040806, with a 5×11×3 box matching shard_02.
     */
    private static PartDefinition boneShard14(PartDefinition p) {
        PartDefinition group = p.m_171599_("shard_14", CubeListBuilder.m_171558_(), PartPose.m_171423_(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F));
        group.m_171599_("shard_14_rot0", CubeListBuilder.m_171558_()
            .m_171514_(493, 424).m_171481_(-2.5F, -5.5F, -1.5F, 5.0F, 11.0F, 3.0F),
            PartPose.m_171423_(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 9.040806F));
        return group;
    }

    /**
     * n = 15: roll 9.686577, with a 3×13×4 box matching shard_03.
     */
    private static PartDefinition boneShard15(PartDefinition p) {
        PartDefinition group = p.m_171599_("shard_15", CubeListBuilder.m_171558_(), PartPose.m_171423_(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F));
        group.m_171599_("shard_15_rot0", CubeListBuilder.m_171558_()
            .m_171514_(491, 407).m_171481_(-1.5F, -6.5F, -2.0F, 3.0F, 13.0F, 4.0F),
            PartPose.m_171423_(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 9.686577F));
        return group;
    }

    /**
     * n = 16: roll 10.332349, with a 4×7×3 box matching shard_04.
     */
    private static PartDefinition boneShard16(PartDefinition p) {
        PartDefinition group = p.m_171599_("shard_16", CubeListBuilder.m_171558_(), PartPose.m_171423_(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F));
        group.m_171599_("shard_16_rot0", CubeListBuilder.m_171558_()
            .m_171514_(0, 430).m_171481_(-2.0F, -3.5F, -1.5F, 4.0F, 7.0F, 3.0F),
            PartPose.m_171423_(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 10.332349F));
        return group;
    }

    /**
     * n = 17: roll 10.978121, with a 5×9×4 box matching shard_05.
     */
    private static PartDefinition boneShard17(PartDefinition p) {
        PartDefinition group = p.m_171599_("shard_17", CubeListBuilder.m_171558_(), PartPose.m_171423_(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F));
        group.m_171599_("shard_17_rot0", CubeListBuilder.m_171558_()
            .m_171514_(343, 429).m_171481_(-2.5F, -4.5F, -2.0F, 5.0F, 9.0F, 4.0F),
            PartPose.m_171423_(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 10.978121F));
        return group;
    }

    /**
     * n = 18: roll 11.623893, with a 3×11×3 box matching shard_06.
     */
    private static PartDefinition boneShard18(PartDefinition p) {
        PartDefinition group = p.m_171599_("shard_18", CubeListBuilder.m_171558_(), PartPose.m_171423_(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F));
        group.m_171599_("shard_18_rot0", CubeListBuilder.m_171558_()
            .m_171514_(277, 428).m_171481_(-1.5F, -5.5F, -1.5F, 3.0F, 11.0F, 3.0F),
            PartPose.m_171423_(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 11.623893F));
        return group;
    }

    /**
     * n = 19: roll 12.269665, still below 4π (12.566371), with a 4×13×4 box.
     */
    private static PartDefinition boneShard19(PartDefinition p) {
        PartDefinition group = p.m_171599_("shard_19", CubeListBuilder.m_171558_(), PartPose.m_171423_(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F));
        group.m_171599_("shard_19_rot0", CubeListBuilder.m_171558_()
            .m_171514_(495, 390).m_171481_(-2.0F, -6.5F, -2.0F, 4.0F, 13.0F, 4.0F),
            PartPose.m_171423_(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 12.269665F));
        return group;
    }

    /**
     * n = 20: roll 12.915436, past 4π, so it faces as 0.349065 would, with a 5×7×3 box.
     */
    private static PartDefinition boneShard20(PartDefinition p) {
        PartDefinition group = p.m_171599_("shard_20", CubeListBuilder.m_171558_(), PartPose.m_171423_(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F));
        group.m_171599_("shard_20_rot0", CubeListBuilder.m_171558_()
            .m_171514_(437, 429).m_171481_(-2.5F, -3.5F, -1.5F, 5.0F, 7.0F, 3.0F),
            PartPose.m_171423_(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 12.915436F));
        return group;
    }

    /**
     * n = 21: roll 13.561208, with a 3×9×4 box matching shard_09.
     */
    private static PartDefinition boneShard21(PartDefinition p) {
        PartDefinition group = p.m_171599_("shard_21", CubeListBuilder.m_171558_(), PartPose.m_171423_(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F));
        group.m_171599_("shard_21_rot0", CubeListBuilder.m_171558_()
            .m_171514_(407, 429).m_171481_(-1.5F, -4.5F, -2.0F, 3.0F, 9.0F, 4.0F),
            PartPose.m_171423_(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 13.561208F));
        return group;
    }

    /**
     * n = 22: roll 14.20698, with a 4×11×3 box matching shard_10.
     */
    private static PartDefinition boneShard22(PartDefinition p) {
        PartDefinition group = p.m_171599_("shard_22", CubeListBuilder.m_171558_(), PartPose.m_171423_(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F));
        group.m_171599_("shard_22_rot0", CubeListBuilder.m_171558_()
            .m_171514_(101, 428).m_171481_(-2.0F, -5.5F, -1.5F, 4.0F, 11.0F, 3.0F),
            PartPose.m_171423_(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 14.20698F));
        return group;
    }

    /**
     * n = 23: roll 14.852752 = 23 × 0.645772, the last shard, with a 5×13×4 box matching shard_11.
     */
    private static PartDefinition boneShard23(PartDefinition p) {
        PartDefinition group = p.m_171599_("shard_23", CubeListBuilder.m_171558_(), PartPose.m_171423_(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F));
        group.m_171599_("shard_23_rot0", CubeListBuilder.m_171558_()
            .m_171514_(477, 390).m_171481_(-2.5F, -6.5F, -2.0F, 5.0F, 13.0F, 4.0F),
            PartPose.m_171423_(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 14.852752F));
        return group;
    }

    /**
     * The reference cloud: a 12×13×11 box placed directly on the node, centred and unrotated.
     * Widths in the cycle are 12, 15, 18, 21, each paired with a depth one less (11, 14, 17, 20),
     * and heights cycle 13, 17, 21, so the full size pattern repeats every 12 clouds.
     */
    private static PartDefinition boneCloud00(PartDefinition p) {
        return p.m_171599_("cloud_00", CubeListBuilder.m_171558_()
            .m_171514_(274, 362).m_171481_(-6.0F, -6.5F, -5.5F, 12.0F, 13.0F, 11.0F),
            PartPose.m_171423_(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F));
    }

    /**
     * n = 1 of the rotation step, (-0.401426, -0.296706, 0.191986), applied through a zero-offset
     * child so the box turns in place, with a 15×17×14 box.
     */
    private static PartDefinition boneCloud01(PartDefinition p) {
        PartDefinition group = p.m_171599_("cloud_01", CubeListBuilder.m_171558_(), PartPose.m_171423_(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F));
        group.m_171599_("cloud_01_rot0", CubeListBuilder.m_171558_()
            .m_171514_(0, 230).m_171481_(-7.5F, -8.5F, -7.0F, 15.0F, 17.0F, 14.0F),
            PartPose.m_171423_(0.0F, 0.0F, 0.0F, -0.401426F, -0.296706F, 0.191986F));
        return group;
    }

    /**
     * n = 2: twice the step gives (-0.802851, -0.593412, 0.383972), with an 18×21×17 box.
     */
    private static PartDefinition boneCloud02(PartDefinition p) {
        PartDefinition group = p.m_171599_("cloud_02", CubeListBuilder.m_171558_(), PartPose.m_171423_(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F));
        group.m_171599_("cloud_02_rot0", CubeListBuilder.m_171558_()
            .m_171514_(0, 56).m_171481_(-9.0F, -10.5F, -8.5F, 18.0F, 21.0F, 17.0F),
            PartPose.m_171423_(0.0F, 0.0F, 0.0F, -0.802851F, -0.593412F, 0.383972F));
        return group;
    }

    /**
     * n = 3: (-1.204277, -0.890118, 0.575959), with the widest shape in the cycle, 21×13×20.
     */
    private static PartDefinition boneCloud03(PartDefinition p) {
        PartDefinition group = p.m_171599_("cloud_03", CubeListBuilder.m_171558_(), PartPose.m_171423_(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F));
        group.m_171599_("cloud_03_rot0", CubeListBuilder.m_171558_()
            .m_171514_(390, 218).m_171481_(-10.5F, -6.5F, -10.0F, 21.0F, 13.0F, 20.0F),
            PartPose.m_171423_(0.0F, 0.0F, 0.0F, -1.204277F, -0.890118F, 0.575959F));
        return group;
    }

    /**
     * n = 4: pitch -1.605703 is just past -π/2, with a 12×17×11 box; the width cycle restarts.
     */
    private static PartDefinition boneCloud04(PartDefinition p) {
        PartDefinition group = p.m_171599_("cloud_04", CubeListBuilder.m_171558_(), PartPose.m_171423_(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F));
        group.m_171599_("cloud_04_rot0", CubeListBuilder.m_171558_()
            .m_171514_(270, 308).m_171481_(-6.0F, -8.5F, -5.5F, 12.0F, 17.0F, 11.0F),
            PartPose.m_171423_(0.0F, 0.0F, 0.0F, -1.605703F, -1.186824F, 0.767945F));
        return group;
    }

    /**
     * n = 5: (-2.007129, -1.48353, 0.959931), with a 15×21×14 box.
     */
    private static PartDefinition boneCloud05(PartDefinition p) {
        PartDefinition group = p.m_171599_("cloud_05", CubeListBuilder.m_171558_(), PartPose.m_171423_(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F));
        group.m_171599_("cloud_05_rot0", CubeListBuilder.m_171558_()
            .m_171514_(412, 81).m_171481_(-7.5F, -10.5F, -7.0F, 15.0F, 21.0F, 14.0F),
            PartPose.m_171423_(0.0F, 0.0F, 0.0F, -2.007129F, -1.48353F, 0.959931F));
        return group;
    }

    /**
     * n = 6: (-2.408554, -1.780236, 1.151917), with an 18×13×17 box; the height cycle restarts at
     * 13.
     */
    private static PartDefinition boneCloud06(PartDefinition p) {
        PartDefinition group = p.m_171599_("cloud_06", CubeListBuilder.m_171558_(), PartPose.m_171423_(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F));
        group.m_171599_("cloud_06_rot0", CubeListBuilder.m_171558_()
            .m_171514_(148, 252).m_171481_(-9.0F, -6.5F, -8.5F, 18.0F, 13.0F, 17.0F),
            PartPose.m_171423_(0.0F, 0.0F, 0.0F, -2.408554F, -1.780236F, 1.151917F));
        return group;
    }

    /**
     * n = 7: (-2.80998, -2.076942, 1.343904), with a 21×17×20 box.
     */
    private static PartDefinition boneCloud07(PartDefinition p) {
        PartDefinition group = p.m_171599_("cloud_07", CubeListBuilder.m_171558_(), PartPose.m_171423_(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F));
        group.m_171599_("cloud_07_rot0", CubeListBuilder.m_171558_()
            .m_171514_(254, 81).m_171481_(-10.5F, -8.5F, -10.0F, 21.0F, 17.0F, 20.0F),
            PartPose.m_171423_(0.0F, 0.0F, 0.0F, -2.80998F, -2.076942F, 1.343904F));
        return group;
    }

    /**
     * n = 8: pitch -3.211406 has passed -π, with a 12×21×11 box.
     */
    private static PartDefinition boneCloud08(PartDefinition p) {
        PartDefinition group = p.m_171599_("cloud_08", CubeListBuilder.m_171558_(), PartPose.m_171423_(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F));
        group.m_171599_("cloud_08_rot0", CubeListBuilder.m_171558_()
            .m_171514_(198, 220).m_171481_(-6.0F, -10.5F, -5.5F, 12.0F, 21.0F, 11.0F),
            PartPose.m_171423_(0.0F, 0.0F, 0.0F, -3.211406F, -2.373648F, 1.53589F));
        return group;
    }

    /**
     * n = 9: (-3.612832, -2.670354, 1.727876), with a 15×13×14 box.
     */
    private static PartDefinition boneCloud09(PartDefinition p) {
        PartDefinition group = p.m_171599_("cloud_09", CubeListBuilder.m_171558_(), PartPose.m_171423_(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F));
        group.m_171599_("cloud_09_rot0", CubeListBuilder.m_171558_()
            .m_171514_(54, 310).m_171481_(-7.5F, -6.5F, -7.0F, 15.0F, 13.0F, 14.0F),
            PartPose.m_171423_(0.0F, 0.0F, 0.0F, -3.612832F, -2.670354F, 1.727876F));
        return group;
    }

    /**
     * n = 10: (-4.014257, -2.96706, 1.919862), with an 18×17×17 box.
     */
    private static PartDefinition boneCloud10(PartDefinition p) {
        PartDefinition group = p.m_171599_("cloud_10", CubeListBuilder.m_171558_(), PartPose.m_171423_(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F));
        group.m_171599_("cloud_10_rot0", CubeListBuilder.m_171558_()
            .m_171514_(0, 94).m_171481_(-9.0F, -8.5F, -8.5F, 18.0F, 17.0F, 17.0F),
            PartPose.m_171423_(0.0F, 0.0F, 0.0F, -4.014257F, -2.96706F, 1.919862F));
        return group;
    }

    /**
     * n = 11: yaw -3.263766 has passed -π, with the largest cloud, 21×21×20.
     */
    private static PartDefinition boneCloud11(PartDefinition p) {
        PartDefinition group = p.m_171599_("cloud_11", CubeListBuilder.m_171558_(), PartPose.m_171423_(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F));
        group.m_171599_("cloud_11_rot0", CubeListBuilder.m_171558_()
            .m_171514_(386, 0).m_171481_(-10.5F, -10.5F, -10.0F, 21.0F, 21.0F, 20.0F),
            PartPose.m_171423_(0.0F, 0.0F, 0.0F, -4.415683F, -3.263766F, 2.111848F));
        return group;
    }

    /**
     * n = 12: (-4.817109, -3.560472, 2.303835), with a 12×13×11 box, the same size as cloud_00.
     */
    private static PartDefinition boneCloud12(PartDefinition p) {
        PartDefinition group = p.m_171599_("cloud_12", CubeListBuilder.m_171558_(), PartPose.m_171423_(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F));
        group.m_171599_("cloud_12_rot0", CubeListBuilder.m_171558_()
            .m_171514_(320, 362).m_171481_(-6.0F, -6.5F, -5.5F, 12.0F, 13.0F, 11.0F),
            PartPose.m_171423_(0.0F, 0.0F, 0.0F, -4.817109F, -3.560472F, 2.303835F));
        return group;
    }

    /**
     * n = 13: (-5.218534, -3.857178, 2.495821), with a 15×17×14 box, the same as cloud_01.
     */
    private static PartDefinition boneCloud13(PartDefinition p) {
        PartDefinition group = p.m_171599_("cloud_13", CubeListBuilder.m_171558_(), PartPose.m_171423_(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F));
        group.m_171599_("cloud_13_rot0", CubeListBuilder.m_171558_()
            .m_171514_(390, 251).m_171481_(-7.5F, -8.5F, -7.0F, 15.0F, 17.0F, 14.0F),
            PartPose.m_171423_(0.0F, 0.0F, 0.0F, -5.218534F, -3.857178F, 2.495821F));
        return group;
    }

    /**
     * n = 14: (-5.61996, -4.153884, 2.687807), with an 18×21×17 box, the same as cloud_02.
     */
    private static PartDefinition boneCloud14(PartDefinition p) {
        PartDefinition group = p.m_171599_("cloud_14", CubeListBuilder.m_171558_(), PartPose.m_171423_(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F));
        group.m_171599_("cloud_14_rot0", CubeListBuilder.m_171558_()
            .m_171514_(184, 81).m_171481_(-9.0F, -10.5F, -8.5F, 18.0F, 21.0F, 17.0F),
            PartPose.m_171423_(0.0F, 0.0F, 0.0F, -5.61996F, -4.153884F, 2.687807F));
        return group;
    }

    /**
     * n = 15: (-6.021386, -4.45059, 2.879793), with a 21×13×20 box, the same as cloud_03.
     */
    private static PartDefinition boneCloud15(PartDefinition p) {
        PartDefinition group = p.m_171599_("cloud_15", CubeListBuilder.m_171558_(), PartPose.m_171423_(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F));
        group.m_171599_("cloud_15_rot0", CubeListBuilder.m_171558_()
            .m_171514_(66, 221).m_171481_(-10.5F, -6.5F, -10.0F, 21.0F, 13.0F, 20.0F),
            PartPose.m_171423_(0.0F, 0.0F, 0.0F, -6.021386F, -4.45059F, 2.879793F));
        return group;
    }

    /**
     * n = 16: pitch -6.422812 has passed -2π, so on that axis it faces as -0.139627 would, with a
     * 12×17×11 box.
     */
    private static PartDefinition boneCloud16(PartDefinition p) {
        PartDefinition group = p.m_171599_("cloud_16", CubeListBuilder.m_171558_(), PartPose.m_171423_(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F));
        group.m_171599_("cloud_16_rot0", CubeListBuilder.m_171558_()
            .m_171514_(316, 308).m_171481_(-6.0F, -8.5F, -5.5F, 12.0F, 17.0F, 11.0F),
            PartPose.m_171423_(0.0F, 0.0F, 0.0F, -6.422812F, -4.747296F, 3.071779F));
        return group;
    }

    /**
     * n = 17, the last cloud: (-6.824237, -5.044002, 3.263766), roll just past π, with a 15×21×14
     * box.
     */
    private static PartDefinition boneCloud17(PartDefinition p) {
        PartDefinition group = p.m_171599_("cloud_17", CubeListBuilder.m_171558_(), PartPose.m_171423_(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F));
        group.m_171599_("cloud_17_rot0", CubeListBuilder.m_171558_()
            .m_171514_(70, 90).m_171481_(-7.5F, -10.5F, -7.0F, 15.0F, 21.0F, 14.0F),
            PartPose.m_171423_(0.0F, 0.0F, 0.0F, -6.824237F, -5.044002F, 3.263766F));
        return group;
    }

    /**
     * The reference ember: a 1.3×2.5×1.2 box placed directly on the node, centred and unrotated.
     * Width alternates 1.3 and 2.3 and height cycles 2.5, 3.5, 4.5, with depth always 1.2, so
     * sizes repeat every six embers.
     */
    private static PartDefinition boneEmber00(PartDefinition p) {
        return p.m_171599_("ember_00", CubeListBuilder.m_171558_()
            .m_171514_(388, 458).m_171481_(-0.65F, -1.25F, -0.6F, 1.3F, 2.5F, 1.2F),
            PartPose.m_171423_(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F));
    }

    /**
     * n = 1: pitch -0.471239 and roll 0.226893 on a zero-offset child, with yaw always 0, and a
     * 2.3×3.5×1.2 box.
     */
    private static PartDefinition boneEmber01(PartDefinition p) {
        PartDefinition group = p.m_171599_("ember_01", CubeListBuilder.m_171558_(), PartPose.m_171423_(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F));
        group.m_171599_("ember_01_rot0", CubeListBuilder.m_171558_()
            .m_171514_(326, 458).m_171481_(-1.15F, -1.75F, -0.6F, 2.3F, 3.5F, 1.2F),
            PartPose.m_171423_(0.0F, 0.0F, 0.0F, -0.471239F, 0.0F, 0.226893F));
        return group;
    }

    /**
     * n = 2: twice the step, (-0.942478, 0, 0.453786), with a 1.3×4.5×1.2 box, the tallest in the
     * cycle.
     */
    private static PartDefinition boneEmber02(PartDefinition p) {
        PartDefinition group = p.m_171599_("ember_02", CubeListBuilder.m_171558_(), PartPose.m_171423_(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F));
        group.m_171599_("ember_02_rot0", CubeListBuilder.m_171558_()
            .m_171514_(507, 446).m_171481_(-0.65F, -2.25F, -0.6F, 1.3F, 4.5F, 1.2F),
            PartPose.m_171423_(0.0F, 0.0F, 0.0F, -0.942478F, 0.0F, 0.453786F));
        return group;
    }

    /**
     * n = 3: (-1.413717, 0, 0.680678), with a 2.3×2.5×1.2 box.
     */
    private static PartDefinition boneEmber03(PartDefinition p) {
        PartDefinition group = p.m_171599_("ember_03", CubeListBuilder.m_171558_(), PartPose.m_171423_(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F));
        group.m_171599_("ember_03_rot0", CubeListBuilder.m_171558_()
            .m_171514_(381, 458).m_171481_(-1.15F, -1.25F, -0.6F, 2.3F, 2.5F, 1.2F),
            PartPose.m_171423_(0.0F, 0.0F, 0.0F, -1.413717F, 0.0F, 0.680678F));
        return group;
    }

    /**
     * n = 4: (-1.884956, 0, 0.907571), with a 1.3×3.5×1.2 box.
     */
    private static PartDefinition boneEmber04(PartDefinition p) {
        PartDefinition group = p.m_171599_("ember_04", CubeListBuilder.m_171558_(), PartPose.m_171423_(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F));
        group.m_171599_("ember_04_rot0", CubeListBuilder.m_171558_()
            .m_171514_(366, 458).m_171481_(-0.65F, -1.75F, -0.6F, 1.3F, 3.5F, 1.2F),
            PartPose.m_171423_(0.0F, 0.0F, 0.0F, -1.884956F, 0.0F, 0.907571F));
        return group;
    }

    /**
     * n = 5: pitch -2.356194 = -3π/4, with a 2.3×4.5×1.2 box.
     */
    private static PartDefinition boneEmber05(PartDefinition p) {
        PartDefinition group = p.m_171599_("ember_05", CubeListBuilder.m_171558_(), PartPose.m_171423_(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F));
        group.m_171599_("ember_05_rot0", CubeListBuilder.m_171558_()
            .m_171514_(285, 458).m_171481_(-1.15F, -2.25F, -0.6F, 2.3F, 4.5F, 1.2F),
            PartPose.m_171423_(0.0F, 0.0F, 0.0F, -2.356194F, 0.0F, 1.134464F));
        return group;
    }

    /**
     * n = 6: (-2.827433, 0, 1.361357), with a 1.3×2.5×1.2 box, the same as ember_00, which starts
     * the second size lap.
     */
    private static PartDefinition boneEmber06(PartDefinition p) {
        PartDefinition group = p.m_171599_("ember_06", CubeListBuilder.m_171558_(), PartPose.m_171423_(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F));
        group.m_171599_("ember_06_rot0", CubeListBuilder.m_171558_()
            .m_171514_(506, 458).m_171481_(-0.65F, -1.25F, -0.6F, 1.3F, 2.5F, 1.2F),
            PartPose.m_171423_(0.0F, 0.0F, 0.0F, -2.827433F, 0.0F, 1.361357F));
        return group;
    }

    /**
     * n = 7: pitch -3.298672 has passed -π, with roll 1.58825 and a 2.3×3.5×1.2 box.
     */
    private static PartDefinition boneEmber07(PartDefinition p) {
        PartDefinition group = p.m_171599_("ember_07", CubeListBuilder.m_171558_(), PartPose.m_171423_(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F));
        group.m_171599_("ember_07_rot0", CubeListBuilder.m_171558_()
            .m_171514_(333, 458).m_171481_(-1.15F, -1.75F, -0.6F, 2.3F, 3.5F, 1.2F),
            PartPose.m_171423_(0.0F, 0.0F, 0.0F, -3.298672F, 0.0F, 1.58825F));
        return group;
    }

    /**
     * n = 8: (-3.769911, 0, 1.815142), with a 1.3×4.5×1.2 box.
     */
    private static PartDefinition boneEmber08(PartDefinition p) {
        PartDefinition group = p.m_171599_("ember_08", CubeListBuilder.m_171558_(), PartPose.m_171423_(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F));
        group.m_171599_("ember_08_rot0", CubeListBuilder.m_171558_()
            .m_171514_(507, 452).m_171481_(-0.65F, -2.25F, -0.6F, 1.3F, 4.5F, 1.2F),
            PartPose.m_171423_(0.0F, 0.0F, 0.0F, -3.769911F, 0.0F, 1.815142F));
        return group;
    }

    /**
     * n = 9: (-4.24115, 0, 2.042035), with a 2.3×2.5×1.2 box.
     */
    private static PartDefinition boneEmber09(PartDefinition p) {
        PartDefinition group = p.m_171599_("ember_09", CubeListBuilder.m_171558_(), PartPose.m_171423_(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F));
        group.m_171599_("ember_09_rot0", CubeListBuilder.m_171558_()
            .m_171514_(381, 462).m_171481_(-1.15F, -1.25F, -0.6F, 2.3F, 2.5F, 1.2F),
            PartPose.m_171423_(0.0F, 0.0F, 0.0F, -4.24115F, 0.0F, 2.042035F));
        return group;
    }

    /**
     * n = 10: pitch -4.712389 = -3π/2, with a 1.3×3.5×1.2 box.
     */
    private static PartDefinition boneEmber10(PartDefinition p) {
        PartDefinition group = p.m_171599_("ember_10", CubeListBuilder.m_171558_(), PartPose.m_171423_(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F));
        group.m_171599_("ember_10_rot0", CubeListBuilder.m_171558_()
            .m_171514_(371, 458).m_171481_(-0.65F, -1.75F, -0.6F, 1.3F, 3.5F, 1.2F),
            PartPose.m_171423_(0.0F, 0.0F, 0.0F, -4.712389F, 0.0F, 2.268928F));
        return group;
    }

    /**
     * n = 11: (-5.183628, 0, 2.495821), with a 2.3×4.5×1.2 box.
     */
    private static PartDefinition boneEmber11(PartDefinition p) {
        PartDefinition group = p.m_171599_("ember_11", CubeListBuilder.m_171558_(), PartPose.m_171423_(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F));
        group.m_171599_("ember_11_rot0", CubeListBuilder.m_171558_()
            .m_171514_(292, 458).m_171481_(-1.15F, -2.25F, -0.6F, 2.3F, 4.5F, 1.2F),
            PartPose.m_171423_(0.0F, 0.0F, 0.0F, -5.183628F, 0.0F, 2.495821F));
        return group;
    }

    /**
     * n = 12: (-5.654867, 0, 2.722714), with a 1.3×2.5×1.2 box, starting the third size lap.
     */
    private static PartDefinition boneEmber12(PartDefinition p) {
        PartDefinition group = p.m_171599_("ember_12", CubeListBuilder.m_171558_(), PartPose.m_171423_(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F));
        group.m_171599_("ember_12_rot0", CubeListBuilder.m_171558_()
            .m_171514_(388, 462).m_171481_(-0.65F, -1.25F, -0.6F, 1.3F, 2.5F, 1.2F),
            PartPose.m_171423_(0.0F, 0.0F, 0.0F, -5.654867F, 0.0F, 2.722714F));
        return group;
    }

    /**
     * n = 13: (-6.126106, 0, 2.949606), with a 2.3×3.5×1.2 box.
     */
    private static PartDefinition boneEmber13(PartDefinition p) {
        PartDefinition group = p.m_171599_("ember_13", CubeListBuilder.m_171558_(), PartPose.m_171423_(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F));
        group.m_171599_("ember_13_rot0", CubeListBuilder.m_171558_()
            .m_171514_(340, 458).m_171481_(-1.15F, -1.75F, -0.6F, 2.3F, 3.5F, 1.2F),
            PartPose.m_171423_(0.0F, 0.0F, 0.0F, -6.126106F, 0.0F, 2.949606F));
        return group;
    }

    /**
     * n = 14: pitch -6.597345 has passed -2π, so it faces as -0.31416 would; roll 3.176499 is just
     * past π. The box is 1.3×4.5×1.2.
     */
    private static PartDefinition boneEmber14(PartDefinition p) {
        PartDefinition group = p.m_171599_("ember_14", CubeListBuilder.m_171558_(), PartPose.m_171423_(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F));
        group.m_171599_("ember_14_rot0", CubeListBuilder.m_171558_()
            .m_171514_(89, 458).m_171481_(-0.65F, -2.25F, -0.6F, 1.3F, 4.5F, 1.2F),
            PartPose.m_171423_(0.0F, 0.0F, 0.0F, -6.597345F, 0.0F, 3.176499F));
        return group;
    }

    /**
     * n = 15: (-7.068583, 0, 3.403392), with a 2.3×2.5×1.2 box.
     */
    private static PartDefinition boneEmber15(PartDefinition p) {
        PartDefinition group = p.m_171599_("ember_15", CubeListBuilder.m_171558_(), PartPose.m_171423_(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F));
        group.m_171599_("ember_15_rot0", CubeListBuilder.m_171558_()
            .m_171514_(479, 462).m_171481_(-1.15F, -1.25F, -0.6F, 2.3F, 2.5F, 1.2F),
            PartPose.m_171423_(0.0F, 0.0F, 0.0F, -7.068583F, 0.0F, 3.403392F));
        return group;
    }

    /**
     * n = 16: (-7.539822, 0, 3.630285), with a 1.3×3.5×1.2 box.
     */
    private static PartDefinition boneEmber16(PartDefinition p) {
        PartDefinition group = p.m_171599_("ember_16", CubeListBuilder.m_171558_(), PartPose.m_171423_(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F));
        group.m_171599_("ember_16_rot0", CubeListBuilder.m_171558_()
            .m_171514_(376, 458).m_171481_(-0.65F, -1.75F, -0.6F, 1.3F, 3.5F, 1.2F),
            PartPose.m_171423_(0.0F, 0.0F, 0.0F, -7.539822F, 0.0F, 3.630285F));
        return group;
    }

    /**
     * n = 17: (-8.011061, 0, 3.857178), with a 2.3×4.5×1.2 box.
     */
    private static PartDefinition boneEmber17(PartDefinition p) {
        PartDefinition group = p.m_171599_("ember_17", CubeListBuilder.m_171558_(), PartPose.m_171423_(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F));
        group.m_171599_("ember_17_rot0", CubeListBuilder.m_171558_()
            .m_171514_(299, 458).m_171481_(-1.15F, -2.25F, -0.6F, 2.3F, 4.5F, 1.2F),
            PartPose.m_171423_(0.0F, 0.0F, 0.0F, -8.011061F, 0.0F, 3.857178F));
        return group;
    }

    /**
     * n = 18: (-8.4823, 0, 4.08407), with a 1.3×2.5×1.2 box, starting the fourth size lap.
     */
    private static PartDefinition boneEmber18(PartDefinition p) {
        PartDefinition group = p.m_171599_("ember_18", CubeListBuilder.m_171558_(), PartPose.m_171423_(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F));
        group.m_171599_("ember_18_rot0", CubeListBuilder.m_171558_()
            .m_171514_(486, 462).m_171481_(-0.65F, -1.25F, -0.6F, 1.3F, 2.5F, 1.2F),
            PartPose.m_171423_(0.0F, 0.0F, 0.0F, -8.4823F, 0.0F, 4.08407F));
        return group;
    }

    /**
     * n = 19, the last ember: 19 × -0.471239 = -8.953539 and 19 × 0.226893 = 4.310967, stored as
     * 4.310963, with a 2.3×3.5×1.2 box.
     */
    private static PartDefinition boneEmber19(PartDefinition p) {
        PartDefinition group = p.m_171599_("ember_19", CubeListBuilder.m_171558_(), PartPose.m_171423_(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F));
        group.m_171599_("ember_19_rot0", CubeListBuilder.m_171558_()
            .m_171514_(347, 458).m_171481_(-1.15F, -1.75F, -0.6F, 2.3F, 3.5F, 1.2F),
            PartPose.m_171423_(0.0F, 0.0F, 0.0F, -8.953539F, 0.0F, 4.310963F));
        return group;
    }
}
