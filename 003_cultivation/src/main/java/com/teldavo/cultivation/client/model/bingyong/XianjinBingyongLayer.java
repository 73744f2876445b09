/*
 * Builds the part tree for a figure model and returns it as one layer definition with a 256 by 256
 * texture sheet; create is the only public entry point, and the private helpers each add one
 * piece. Each helper adds a named part under the parent it is given, hangs any tilted sub-pieces
 * beneath that part, and returns the part so a later helper can attach to it. Pose offsets are
 * relative to the parent, so positions add up along each chain. The left and right halves mostly
 * repeat each other with x offsets and z tilts negated and different texture offsets. The class
 * holds no state, and each create call starts from a new mesh.
 */
package com.teldavo.cultivation.client.model.bingyong;

import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;

/**
 * 仙金兵俑 3D 模型层定义。
 *
 * 骨骼按层级逐个挂接:root > body > chest > head/手臂,腿与裙甲挂在 body 下,
 * 矛挂在右手,盾挂在左手。
 */
public final class XianjinBingyongLayer {
    /**
     * Private and empty so no instance is ever made; all use goes through the static create.
     */
    private XianjinBingyongLayer() {}

    /**
     * Builds the tree from the top down. Each helper needs the part returned by its parent's
     * helper, so a part must be created before anything that hangs from it. That is why the spear
     * and shield are added last, once both hands exist. Reordering the calls is harmless only if
     * this parent-before-child rule still holds.
     */
    public static LayerDefinition create() {
        MeshDefinition mesh = new MeshDefinition();
        // Every part in the model descends from this mesh root, through the single root part added
        // next.
        PartDefinition root = mesh.m_171576_();

        // Summed y offsets give each joint's place: root part at 24, body at 24-17=7, chest at
        // 7-8=-1, head at -1-7=-8. The head pivot therefore sits 32 units from the root part's
        // origin along negative y.
        PartDefinition rootPart = boneRoot(root);
        PartDefinition body = boneBody(rootPart);
        PartDefinition chest = boneChest(body);
        PartDefinition head = boneHead(chest);
        // The crest is a child of the head, so it follows any head rotation. Its own y of -7 puts
        // its pivot at -8-7=-15 in mesh-root space.
        boneCrest(head);

        //右臂链:arm_r > forearm_r > hand_r + pauldron_r
        PartDefinition armR = boneArmRChain(chest);
        // The forearm pivot is the arm pivot plus (-0.5,6,0), and the hand adds (0,5,0). Rotating
        // the upper arm carries the forearm, the hand and the spear attached later.
        PartDefinition forearmR = boneForearmRChain(armR);
        PartDefinition handR = boneHandRCubes(forearmR);
        // The pauldron hangs off the upper arm rather than the chest, so it swings with the arm
        // but not with the forearm.
        bonePauldronR(armR);

        //右腿链,裙甲挂在 body 下
        PartDefinition thighR = boneThighRChain(body);
        // Leg chain: the thigh pivot is at the body pivot plus (-3.1,0,0), the shin is 8 further
        // along y, and the foot 7 beyond that.
        PartDefinition shinR = boneShinRChain(thighR);
        boneFootRCubes(shinR);
        // The skirt plates attach to body, not to a thigh, so posing a leg leaves them where they
        // are. Re-parenting them to a thigh would make them follow that leg.
        boneSkirtFrontRChain(body);
        boneSkirtBackRChain(body);
        boneSkirtSideRChain(body);

        //左臂链
        PartDefinition armL = boneArmLChain(chest);
        // Mirrors the right arm. arm_l sits at x +8 where arm_r sits at -8, and the forearm's x
        // shift flips from -0.5 to +0.5.
        PartDefinition forearmL = boneForearmLChain(armL);
        PartDefinition handL = boneHandLCubes(forearmL);
        bonePauldronL(armL);

        //左腿链
        PartDefinition thighL = boneThighLChain(body);
        // Same depths as the right leg, with the thigh at x +3.1 instead of -3.1.
        PartDefinition shinL = boneShinLChain(thighL);
        boneFootLCubes(shinL);
        // As on the right, these skirt pieces hang from body so that leg motion doesn't move them.
        boneSkirtFrontLChain(body);
        boneSkirtBackLChain(body);
        boneSkirtSideLChain(body);

        // The weapons attach to the hand parts returned above, so each inherits the whole rotation
        // chain of its arm.
        boneSpear(handR);
        boneShield(handL);

        // The two 256 values are the texture sheet's width and height. Every texture offset set on
        // a cube list must leave room on this sheet for that box's unwrapped faces.
        return LayerDefinition.m_171565_(mesh, 256, 256);
    }

    /**
     * Adds an empty part at (0,24,0) with no rotation. It has no geometry and only sets the base
     * offset for everything below it.
     */
    private static PartDefinition boneRoot(PartDefinition parent) {
        return parent.m_171599_("root",
                CubeListBuilder.m_171558_(),
                PartPose.m_171423_(0, 24, 0, 0, 0, 0));
    }

    /**
     * Body pivot is 17 units along negative y from root. Its three overlapping boxes reach out to
     * z -3.45 at their widest.
     */
    private static PartDefinition boneBody(PartDefinition parent) {
        PartDefinition pd = parent.m_171599_("body",
                CubeListBuilder.m_171558_()
                        .m_171514_(192, 12).m_171481_(-4.15f, -4.5f, -2.9f, 8.3f, 5.0f, 5.8f)
                        .m_171514_(89, 14).m_171481_(-4.5f, -2.45f, -3.1f, 9.0f, 3.3f, 6.4f)
                        .m_171514_(136, 24).m_171481_(-4.85f, -3.95f, -3.45f, 9.7f, 1.7f, 6.9f),
                PartPose.m_171423_(0, -17, 0, 0, 0, 0));
        // A cube list has no rotation of its own, so this tilted plate needs its own child part.
        // It is rotated 0.785398 (π/4) about z, which turns the 2.6 by 2.0 box into a diamond. At
        // z -3.75 it spans -4.1 to -3.4, just past the body's outermost face.
        pd.m_171599_("body_rot3",
                CubeListBuilder.m_171558_()
                        .m_171514_(27, 57).m_171481_(-1.3f, -1.0f, -0.35f, 2.6f, 2.0f, 0.7f),
                PartPose.m_171423_(0, -3.2f, -3.75f, 0, 0, 0.785398f));
        return pd;
    }

    /**
     * Chest pivot is 8 further along negative y from body. Its child plates come in mirrored pairs
     * (rot2/rot7, rot3/rot8, rot4/rot9, rot5/rot10, rot6/rot11), each pair with opposite x offsets
     * and opposite z tilts.
     */
    private static PartDefinition boneChest(PartDefinition parent) {
        PartDefinition pd = parent.m_171599_("chest",
                CubeListBuilder.m_171558_()
                        .m_171514_(56, 0).m_171481_(-4.9f, -6.1f, -3.1f, 9.8f, 10.0f, 6.3f)
                        .m_171514_(89, 0).m_171481_(-5.25f, -6.05f, -3.55f, 10.5f, 6.5f, 6.8f)
                        .m_171514_(234, 32).m_171481_(-0.7f, -5.8f, 3.45f, 1.4f, 8.2f, 0.5f),
                PartPose.m_171423_(0, -8, 0, 0, 0, 0));

        pd.m_171599_("chest_rot2", CubeListBuilder.m_171558_()
                .m_171514_(90, 59).m_171481_(-2.25f, -0.3f, -0.25f, 4.5f, 0.6f, 0.5f),
                PartPose.m_171423_(-2.7f, -4.7f, -3.72f, 0, 0, 0.139626f));
        // rot3 to rot5 form a stepped stack. Their y goes 0.4, 1.85, 3.3 (step 1.45), depth
        // shrinks 6.45, 6.27, 6.09 (step 0.18), and tilt grows -0.05236, -0.069813, -0.087266.
        // Each box starts at minus half its depth, for example -3.225 for 6.45, so it stays
        // centered on its pivot as it shrinks.
        pd.m_171599_("chest_rot3", CubeListBuilder.m_171558_()
                .m_171514_(211, 32).m_171481_(-2.5f, -0.8f, -3.225f, 5.0f, 1.6f, 6.45f),
                PartPose.m_171423_(-2.7f, 0.4f, -0.05f, 0, 0, -0.05236f));
        pd.m_171599_("chest_rot4", CubeListBuilder.m_171558_()
                .m_171514_(85, 34).m_171481_(-2.5f, -0.8f, -3.135f, 5.0f, 1.6f, 6.27f),
                PartPose.m_171423_(-2.7f, 1.85f, -0.05f, 0, 0, -0.069813f));
        pd.m_171599_("chest_rot5", CubeListBuilder.m_171558_()
                .m_171514_(108, 34).m_171481_(-2.5f, -0.8f, -3.045f, 5.0f, 1.6f, 6.09f),
                PartPose.m_171423_(-2.7f, 3.3f, -0.05f, 0, 0, -0.087266f));
        // rot6 and rot11 sit at the chest's top edge (y -6.35), at x -3.2 and +3.2, tilted
        // 0.174533 about z in opposite senses.
        pd.m_171599_("chest_rot6", CubeListBuilder.m_171558_()
                .m_171514_(34, 29).m_171481_(-1.75f, -0.65f, -3.5f, 3.5f, 1.3f, 7f),
                PartPose.m_171423_(-3.2f, -6.35f, 0, 0, 0, 0.174533f));
        pd.m_171599_("chest_rot7", CubeListBuilder.m_171558_()
                .m_171514_(100, 59).m_171481_(-2.25f, -0.3f, -0.25f, 4.5f, 0.6f, 0.5f),
                PartPose.m_171423_(2.7f, -4.7f, -3.72f, 0, 0, -0.139626f));
        pd.m_171599_("chest_rot8", CubeListBuilder.m_171558_()
                .m_171514_(136, 33).m_171481_(-2.5f, -0.8f, -3.225f, 5.0f, 1.6f, 6.45f),
                PartPose.m_171423_(2.7f, 0.4f, -0.05f, 0, 0, 0.05236f));
        pd.m_171599_("chest_rot9", CubeListBuilder.m_171558_()
                .m_171514_(55, 36).m_171481_(-2.5f, -0.8f, -3.135f, 5.0f, 1.6f, 6.27f),
                PartPose.m_171423_(2.7f, 1.85f, -0.05f, 0, 0, 0.069813f));
        pd.m_171599_("chest_rot10", CubeListBuilder.m_171558_()
                .m_171514_(185, 33).m_171481_(-2.5f, -0.8f, -3.045f, 5.0f, 1.6f, 6.09f),
                PartPose.m_171423_(2.7f, 3.3f, -0.05f, 0, 0, 0.087266f));
        pd.m_171599_("chest_rot11", CubeListBuilder.m_171558_()
                .m_171514_(170, 24).m_171481_(-1.75f, -0.65f, -3.5f, 3.5f, 1.3f, 7f),
                PartPose.m_171423_(3.2f, -6.35f, 0, 0, 0, -0.174533f));
        return pd;
    }

    /**
     * Head pivot is 7 further along negative y from chest. The eight boxes in its own list are all
     * unrotated. Every piece that needs a tilt is a separate child, because the cubes in one list
     * share their part's single pose.
     */
    private static PartDefinition boneHead(PartDefinition parent) {
        PartDefinition pd = parent.m_171599_("head",
                CubeListBuilder.m_171558_()
                        .m_171514_(34, 38).m_171481_(-2.3f, -1.4f, -2.4f, 4.6f, 2.5f, 4.8f)
                        .m_171514_(124, 0).m_171481_(-3.9f, -7.65f, -3.35f, 7.8f, 6.9f, 7f)
                        .m_171514_(159, 33).m_171481_(-3.3f, -8.05f, -2.95f, 6.6f, 1.1f, 6.3f)
                        .m_171514_(134, 58).m_171481_(-3.45f, -4.6f, -3.69f, 6.9f, 1.4f, 0.3f)
                        .m_171514_(213, 49).m_171481_(-4.375f, -6.1f, -1.6f, 0.55f, 2.2f, 3.8f)
                        .m_171514_(246, 48).m_171481_(3.825f, -6.1f, -1.6f, 0.55f, 2.2f, 3.8f)
                        .m_171514_(251, 54).m_171481_(-0.375f, -4.6f, -4.34f, 0.75f, 3f, 0.8f)
                        .m_171514_(56, 55).m_171481_(-2.35f, -1.325f, -3.82f, 4.7f, 0.85f, 1.4f),
                PartPose.m_171423_(0, -7, 0, 0, 0, 0));

        // The children pair up left and right: rot4/rot9, rot5/rot10, rot6/rot11, rot7/rot12. In
        // each pair the x offset and z tilt are negated. Any change to one side needs the matching
        // change on the other.
        pd.m_171599_("head_rot4", CubeListBuilder.m_171558_()
                .m_171514_(84, 60).m_171481_(-1.175f, -0.275f, -0.07f, 2.35f, 0.55f, 0.14f),
                PartPose.m_171423_(-1.62f, -3.92f, -3.74f, 0, 0, 0.10472f));
        pd.m_171599_("head_rot5", CubeListBuilder.m_171558_()
                .m_171514_(119, 59).m_171481_(-1.925f, -0.34f, -0.31f, 3.85f, 0.68f, 0.62f),
                PartPose.m_171423_(-1.95f, -4.84f, -3.87f, 0, 0, -0.10472f));
        pd.m_171599_("head_rot6", CubeListBuilder.m_171558_()
                .m_171514_(9, 54).m_171481_(-1.7f, -1.175f, -0.45f, 3.4f, 2.35f, 0.9f),
                PartPose.m_171423_(-2.2f, -1.94f, -3.46f, 0, 0, 0.10472f));
        pd.m_171599_("head_rot7", CubeListBuilder.m_171558_()
                .m_171514_(121, 24).m_171481_(-0.5f, -1.85f, -3.05f, 1f, 3.7f, 6.1f),
                PartPose.m_171423_(-4f, -2.7f, 0.3f, 0, 0, 0.174533f));
        pd.m_171599_("head_rot9", CubeListBuilder.m_171558_()
                .m_171514_(134, 60).m_171481_(-1.175f, -0.275f, -0.07f, 2.35f, 0.55f, 0.14f),
                PartPose.m_171423_(1.62f, -3.92f, -3.74f, 0, 0, -0.10472f));
        pd.m_171599_("head_rot10", CubeListBuilder.m_171558_()
                .m_171514_(110, 59).m_171481_(-1.925f, -0.34f, -0.31f, 3.85f, 0.68f, 0.62f),
                PartPose.m_171423_(1.95f, -4.84f, -3.87f, 0, 0, 0.10472f));
        pd.m_171599_("head_rot11", CubeListBuilder.m_171558_()
                .m_171514_(0, 54).m_171481_(-1.7f, -1.175f, -0.45f, 3.4f, 2.35f, 0.9f),
                PartPose.m_171423_(2.2f, -1.94f, -3.46f, 0, 0, -0.10472f));
        pd.m_171599_("head_rot12", CubeListBuilder.m_171558_()
                .m_171514_(240, 22).m_171481_(-0.5f, -1.85f, -3.05f, 1f, 3.7f, 6.1f),
                PartPose.m_171423_(4f, -2.7f, 0.3f, 0, 0, -0.174533f));
        return pd;
    }

    /**
     * The crest pivot is another 7 along negative y from the head pivot. Its two base boxes are
     * centered near x 0.
     */
    private static PartDefinition boneCrest(PartDefinition parent) {
        PartDefinition pd = parent.m_171599_("crest",
                CubeListBuilder.m_171558_()
                        .m_171514_(222, 49).m_171481_(-0.625f, -3.4f, -0.525f, 1.25f, 3f, 1.35f)
                        .m_171514_(214, 55).m_171481_(-0.9f, -1.15f, -0.6f, 1.8f, 0.32f, 2.2f),
                PartPose.m_171423_(0, -7, 0, 0, 0, 0));

        // The box starts at minus half its size on each axis, for example -1.411503 against a
        // height of 2.823013, so the two-axis rotation turns it about its own center. rot1 repeats
        // it at x +1.925 with the z tilt negated.
        pd.m_171599_("crest_rot0", CubeListBuilder.m_171558_()
                .m_171514_(50, 55).m_171481_(-0.325f, -1.411503f, -0.35f, 0.65f, 2.823013f, 0.7f),
                PartPose.m_171423_(-1.925f, -1.95f, 0.385f, -0.131444f, 0, -0.722191f));
        pd.m_171599_("crest_rot1", CubeListBuilder.m_171558_()
                .m_171514_(53, 55).m_171481_(-0.325f, -1.411503f, -0.35f, 0.65f, 2.823013f, 0.7f),
                PartPose.m_171423_(1.925f, -1.95f, 0.385f, -0.131444f, 0, 0.722191f));
        // Tilts about x only, by -0.20944, sitting at z 1.25.
        pd.m_171599_("crest_rot3", CubeListBuilder.m_171558_()
                .m_171514_(150, 42).m_171481_(-0.3f, -1.65f, -1.65f, 0.6f, 3.3f, 3.3f),
                PartPose.m_171423_(0, -1.8f, 1.25f, -0.20944f, 0, 0));
        return pd;
    }

    /**
     * Two overlapping boxes, with x ranges -1.75..2.75 and -2.725..1.725. arm_l uses the mirrored
     * ranges -2.75..1.75 and -1.725..2.725.
     */
    private static PartDefinition boneArmRChain(PartDefinition parent) {
        return parent.m_171599_("arm_r",
                CubeListBuilder.m_171558_()
                        .m_171514_(173, 13).m_171481_(-1.75f, -1.35f, -2.45f, 4.5f, 5.9f, 4.9f)
                        .m_171514_(192, 23).m_171481_(-2.725f, 0.65f, -2.5f, 4.45f, 4.7f, 5f),
                PartPose.m_171423_(-8, -4, 0, 0, 0, 0));
    }

    /**
     * Boxes are layered along the forearm. Two thin 0.65 bands at y 0.275 and 4.375 frame the
     * 4.7-high middle box, which runs from 0.25 to 4.95.
     */
    private static PartDefinition boneForearmRChain(PartDefinition parent) {
        return parent.m_171599_("forearm_r",
                CubeListBuilder.m_171558_()
                        .m_171514_(53, 44).m_171481_(-1.95f, -1.25f, -2.15f, 3.9f, 2.5f, 4.3f)
                        .m_171514_(103, 24).m_171481_(-2.125f, 0.25f, -2.35f, 4.25f, 4.7f, 4.7f)
                        .m_171514_(228, 49).m_171481_(-0.6f, 0.4f, -2.975f, 1.2f, 4f, 0.65f)
                        .m_171514_(175, 49).m_171481_(-2.225f, 4.375f, -2.45f, 4.45f, 0.65f, 4.9f)
                        .m_171514_(194, 49).m_171481_(-2.225f, 0.275f, -2.45f, 4.45f, 0.65f, 4.9f),
                PartPose.m_171423_(-0.5f, 6, 0, 0, 0, 0));
    }

    /**
     * The three identical small boxes are spaced 0.7 apart in y (0.14, 0.84, 1.54). Each is 0.52
     * thick, so 0.18 separates them. hand_l starts them at x -0.6 instead of -1.8, mirroring the
     * range -1.8..0.6 to -0.6..1.8.
     */
    private static PartDefinition boneHandRCubes(PartDefinition parent) {
        PartDefinition pd = parent.m_171599_("hand_r",
                CubeListBuilder.m_171558_()
                        .m_171514_(232, 48).m_171481_(-1.6f, -0.3f, -2.05f, 3.2f, 2.6f, 3.7f)
                        .m_171514_(27, 60).m_171481_(-1.8f, 1.54f, -2.35f, 2.4f, 0.52f, 1f)
                        .m_171514_(34, 60).m_171481_(-1.8f, 0.84f, -2.35f, 2.4f, 0.52f, 1f)
                        .m_171514_(41, 60).m_171481_(-1.8f, 0.14f, -2.35f, 2.4f, 0.52f, 1f),
                PartPose.m_171423_(0, 5, 0, 0, 0, 0));
        // Tilted -0.261799 about z. The left hand's copy sits at x -1.65 with the tilt positive.
        pd.m_171599_("hand_r_rot4", CubeListBuilder.m_171558_()
                .m_171514_(227, 54).m_171481_(-0.35f, -0.9f, -0.7f, 0.7f, 1.8f, 1.4f),
                PartPose.m_171423_(1.65f, 0.8f, -1.2f, 0, 0, -0.261799f));
        return pd;
    }

    /**
     * An empty group at zero pose, so each child's pose reads directly in arm_r space and all
     * pieces share one parent that can be posed as a unit.
     */
    private static PartDefinition bonePauldronR(PartDefinition parent) {
        PartDefinition pd = parent.m_171599_("pauldron_r", CubeListBuilder.m_171558_(),
                PartPose.m_171423_(0, 0, 0, 0, 0, 0));
        pd.m_171599_("pauldron_r_rot0", CubeListBuilder.m_171558_()
                .m_171514_(56, 17).m_171481_(-3.3f, -1.15f, -3.8f, 6.6f, 2.3f, 7.6f),
                PartPose.m_171423_(0, -1.2f, 0, 0, 0, -0.174533f));
        pd.m_171599_("pauldron_r_rot1", CubeListBuilder.m_171558_()
                .m_171514_(4, 30).m_171481_(-3.45f, -0.3f, -3.95f, 6.9f, 0.6f, 7.9f),
                PartPose.m_171423_(0, -2.4f, -0.1f, 0, 0, -0.174533f));
        // rot2 to rot4 step along y 0.3, 1.45, 2.6 (step 1.15) and outward in x -2.1, -2.3, -2.5.
        // Their depth shrinks 6.3, 5.65, 5.0, and all share the 0.226893 z tilt.
        pd.m_171599_("pauldron_r_rot2", CubeListBuilder.m_171558_()
                .m_171514_(0, 39).m_171481_(-1.175f, -0.75f, -3.15f, 2.35f, 1.5f, 6.3f),
                PartPose.m_171423_(-2.1f, 0.3f, 0.2f, 0, 0, 0.226893f));
        pd.m_171599_("pauldron_r_rot3", CubeListBuilder.m_171558_()
                .m_171514_(177, 41).m_171481_(-1.175f, -0.75f, -2.825f, 2.35f, 1.5f, 5.65f),
                PartPose.m_171423_(-2.3f, 1.45f, 0.2f, 0, 0, 0.226893f));
        pd.m_171599_("pauldron_r_rot4", CubeListBuilder.m_171558_()
                .m_171514_(0, 47).m_171481_(-1.175f, -0.75f, -2.5f, 2.35f, 1.5f, 5f),
                PartPose.m_171423_(-2.5f, 2.6f, 0.2f, 0, 0, 0.226893f));
        // Sits at y -3.2 above the two top plates, tilted -0.314159 about z.
        pd.m_171599_("pauldron_r_rot5", CubeListBuilder.m_171558_()
                .m_171514_(126, 49).m_171481_(-0.65f, -1.25f, -1.9f, 1.3f, 2.5f, 3.8f),
                PartPose.m_171423_(-1f, -3.2f, 0.8f, 0, 0, -0.314159f));
        return pd;
    }

    /**
     * The thigh's first box runs y 0 to 7.2. The shin pivot is at 8 and its first box starts at
     * -1.3, so it begins at 6.7 in thigh space and overlaps the thigh box by 0.5.
     */
    private static PartDefinition boneThighRChain(PartDefinition parent) {
        return parent.m_171599_("thigh_r",
                CubeListBuilder.m_171558_()
                        .m_171514_(173, 0).m_171481_(-2.2f, 0, -2.45f, 4.4f, 7.2f, 4.9f)
                        .m_171514_(212, 0).m_171481_(-2.35f, 0.1f, -2.775f, 4.7f, 6.6f, 5.05f),
                PartPose.m_171423_(-3.1f, 0, 0, 0, 0, 0));
    }

    /**
     * The shin's three boxes are unrotated. The plate in rot1 is rotated 0.785398 (π/4) about z at
     * z -2.7, the front side of the shin boxes.
     */
    private static PartDefinition boneShinRChain(PartDefinition parent) {
        PartDefinition pd = parent.m_171599_("shin_r",
                CubeListBuilder.m_171558_()
                        .m_171514_(159, 41).m_171481_(-2.1f, -1.3f, -2.3f, 4.2f, 2.6f, 4.6f)
                        .m_171514_(232, 11).m_171481_(-2.375f, 0.7f, -2.55f, 4.75f, 5.8f, 5.1f)
                        .m_171514_(49, 46).m_171481_(-0.4f, 1.1f, -3.165f, 0.8f, 4.6f, 0.65f),
                PartPose.m_171423_(0, 8, 0, 0, 0, 0));
        pd.m_171599_("shin_r_rot1", CubeListBuilder.m_171558_()
                .m_171514_(74, 54).m_171481_(-1.825f, -1.5f, -0.4f, 3.65f, 3f, 0.8f),
                PartPose.m_171423_(0, 0, -2.7f, 0, 0, 0.785398f));
        return pd;
    }

    /**
     * The sole boxes reach y 2.0 in foot space. Body at 7 plus 0, 8 and 7 puts the foot pivot at
     * 22 in mesh-root space, so the sole lands at 24, the root part's own offset.
     */
    private static PartDefinition boneFootRCubes(PartDefinition parent) {
        PartDefinition pd = parent.m_171599_("foot_r",
                CubeListBuilder.m_171558_()
                        .m_171514_(112, 42).m_171481_(-2.4f, -0.6f, -2.675f, 4.8f, 1.2f, 5.25f)
                        .m_171514_(4, 20).m_171481_(-2.5f, -0.2f, -4.65f, 5f, 2.2f, 7.3f),
                PartPose.m_171423_(0, 7, 0, 0, 0, 0));
        // Three identical strips at z -2, -2.9, -3.8 (step 0.9), each tilted -0.069813 about x.
        // The left foot uses the same poses.
        pd.m_171599_("foot_r_rot2", CubeListBuilder.m_171558_()
                .m_171514_(173, 58).m_171481_(-2.425f, -0.225f, -0.575f, 4.85f, 0.45f, 1.15f),
                PartPose.m_171423_(0, 0.2f, -2f, -0.069813f, 0, 0));
        pd.m_171599_("foot_r_rot3", CubeListBuilder.m_171558_()
                .m_171514_(185, 58).m_171481_(-2.425f, -0.225f, -0.575f, 4.85f, 0.45f, 1.15f),
                PartPose.m_171423_(0, 0.2f, -2.9f, -0.069813f, 0, 0));
        pd.m_171599_("foot_r_rot4", CubeListBuilder.m_171558_()
                .m_171514_(197, 58).m_171481_(-2.425f, -0.225f, -0.575f, 4.85f, 0.45f, 1.15f),
                PartPose.m_171423_(0, 0.2f, -3.8f, -0.069813f, 0, 0));
        return pd;
    }

    /**
     * The base part at (-2.8,-1,-3.5) from body holds a thin strip at y 4.85. Three plates stack
     * along y 1.2, 2.75, 4.3 (step 1.55) and narrow 4.65, 4.53, 4.41 (step 0.12). They slide x 0,
     * -0.15, -0.3 and z 0, -0.2, -0.4, and all share the tilts 0.139626 about x and -0.05236 about
     * z.
     */
    private static PartDefinition boneSkirtFrontRChain(PartDefinition parent) {
        PartDefinition pd = parent.m_171599_("skirt_front_r",
                CubeListBuilder.m_171558_()
                        .m_171514_(242, 58).m_171481_(-2.45f, 4.85f, -1.075f, 4.3f, 0.5f, 0.95f),
                PartPose.m_171423_(-2.8f, -1, -3.5f, 0, 0, 0));
        pd.m_171599_("skirt_front_r_rot0", CubeListBuilder.m_171558_()
                .m_171514_(101, 56).m_171481_(-2.325f, -0.925f, -0.4f, 4.65f, 1.85f, 0.8f),
                PartPose.m_171423_(0, 1.2f, 0, 0.139626f, 0, -0.05236f));
        pd.m_171599_("skirt_front_r_rot1", CubeListBuilder.m_171558_()
                .m_171514_(112, 56).m_171481_(-2.265f, -0.925f, -0.4f, 4.53f, 1.85f, 0.8f),
                PartPose.m_171423_(-0.15f, 2.75f, -0.2f, 0.139626f, 0, -0.05236f));
        pd.m_171599_("skirt_front_r_rot2", CubeListBuilder.m_171558_()
                .m_171514_(123, 56).m_171481_(-2.205f, -0.925f, -0.4f, 4.41f, 1.85f, 0.8f),
                PartPose.m_171423_(-0.3f, 4.3f, -0.4f, 0.139626f, 0, -0.05236f));
        return pd;
    }

    /**
     * Same layout as the front, but based at z +3.5. The x tilt is negated to -0.139626 and z
     * slides +0.2 per step instead of -0.2, so the lean about x is reversed.
     */
    private static PartDefinition boneSkirtBackRChain(PartDefinition parent) {
        PartDefinition pd = parent.m_171599_("skirt_back_r",
                CubeListBuilder.m_171558_()
                        .m_171514_(220, 58).m_171481_(-2.45f, 4.85f, 0.125f, 4.3f, 0.5f, 0.95f),
                PartPose.m_171423_(-2.8f, -1, 3.5f, 0, 0, 0));
        pd.m_171599_("skirt_back_r_rot0", CubeListBuilder.m_171558_()
                .m_171514_(170, 55).m_171481_(-2.325f, -0.925f, -0.4f, 4.65f, 1.85f, 0.8f),
                PartPose.m_171423_(0, 1.2f, 0, -0.139626f, 0, -0.05236f));
        pd.m_171599_("skirt_back_r_rot1", CubeListBuilder.m_171558_()
                .m_171514_(181, 55).m_171481_(-2.265f, -0.925f, -0.4f, 4.53f, 1.85f, 0.8f),
                PartPose.m_171423_(-0.15f, 2.75f, 0.2f, -0.139626f, 0, -0.05236f));
        pd.m_171599_("skirt_back_r_rot2", CubeListBuilder.m_171558_()
                .m_171514_(192, 55).m_171481_(-2.205f, -0.925f, -0.4f, 4.41f, 1.85f, 0.8f),
                PartPose.m_171423_(-0.3f, 4.3f, 0.4f, -0.139626f, 0, -0.05236f));
        return pd;
    }

    /**
     * An empty group at (-5,-1,0) from body. Its plates step x -0.15, -0.45, -0.75 (step -0.3) as
     * y goes 1.2, 2.75, 4.3. Depth shrinks 5.7, 5.4, 5.1, and all share the 0.174533 z tilt.
     */
    private static PartDefinition boneSkirtSideRChain(PartDefinition parent) {
        PartDefinition pd = parent.m_171599_("skirt_side_r", CubeListBuilder.m_171558_(),
                PartPose.m_171423_(-5, -1, 0, 0, 0, 0));
        pd.m_171599_("skirt_side_r_rot0", CubeListBuilder.m_171558_()
                .m_171514_(219, 41).m_171481_(-0.4f, -0.925f, -2.85f, 0.8f, 1.85f, 5.7f),
                PartPose.m_171423_(-0.15f, 1.2f, 0, 0, 0, 0.174533f));
        pd.m_171599_("skirt_side_r_rot1", CubeListBuilder.m_171558_()
                .m_171514_(78, 42).m_171481_(-0.4f, -0.925f, -2.7f, 0.8f, 1.85f, 5.4f),
                PartPose.m_171423_(-0.45f, 2.75f, 0, 0, 0, 0.174533f));
        pd.m_171599_("skirt_side_r_rot2", CubeListBuilder.m_171558_()
                .m_171514_(103, 49).m_171481_(-0.4f, -0.925f, -2.55f, 0.8f, 1.85f, 5.1f),
                PartPose.m_171423_(-0.75f, 4.3f, 0, 0, 0, 0.174533f));
        return pd;
    }

    /**
     * Mirror of arm_r, with the pivot at x +8 and the box x ranges flipped.
     */
    private static PartDefinition boneArmLChain(PartDefinition parent) {
        return parent.m_171599_("arm_l",
                CubeListBuilder.m_171558_()
                        .m_171514_(154, 13).m_171481_(-2.75f, -1.35f, -2.45f, 4.5f, 5.9f, 4.9f)
                        .m_171514_(221, 22).m_171481_(-1.725f, 0.65f, -2.5f, 4.45f, 4.7f, 5f),
                PartPose.m_171423_(8, -4, 0, 0, 0, 0));
    }

    /**
     * Same boxes as forearm_r with only the texture offsets changed. The +0.5 x shift mirrors the
     * right side's -0.5.
     */
    private static PartDefinition boneForearmLChain(PartDefinition parent) {
        return parent.m_171599_("forearm_l",
                CubeListBuilder.m_171558_()
                        .m_171514_(133, 42).m_171481_(-1.95f, -1.25f, -2.15f, 3.9f, 2.5f, 4.3f)
                        .m_171514_(85, 24).m_171481_(-2.125f, 0.25f, -2.35f, 4.25f, 4.7f, 4.7f)
                        .m_171514_(29, 47).m_171481_(-0.6f, 0.4f, -2.975f, 1.2f, 4f, 0.65f)
                        .m_171514_(137, 49).m_171481_(-2.225f, 4.375f, -2.45f, 4.45f, 0.65f, 4.9f)
                        .m_171514_(156, 49).m_171481_(-2.225f, 0.275f, -2.45f, 4.45f, 0.65f, 4.9f),
                PartPose.m_171423_(0.5f, 6, 0, 0, 0, 0));
    }

    /**
     * Same body box as hand_r. The three small boxes start at x -0.6, and the tilted child is
     * mirrored.
     */
    private static PartDefinition boneHandLCubes(PartDefinition parent) {
        PartDefinition pd = parent.m_171599_("hand_l",
                CubeListBuilder.m_171558_()
                        .m_171514_(15, 47).m_171481_(-1.6f, -0.3f, -2.05f, 3.2f, 2.6f, 3.7f)
                        .m_171514_(49, 59).m_171481_(-0.6f, 1.54f, -2.35f, 2.4f, 0.52f, 1f)
                        .m_171514_(13, 60).m_171481_(-0.6f, 0.84f, -2.35f, 2.4f, 0.52f, 1f)
                        .m_171514_(20, 60).m_171481_(-0.6f, 0.14f, -2.35f, 2.4f, 0.52f, 1f),
                PartPose.m_171423_(0, 5, 0, 0, 0, 0));
        pd.m_171599_("hand_l_rot4", CubeListBuilder.m_171558_()
                .m_171514_(222, 54).m_171481_(-0.35f, -0.9f, -0.7f, 0.7f, 1.8f, 1.4f),
                PartPose.m_171423_(-1.65f, 0.8f, -1.2f, 0, 0, 0.261799f));
        return pd;
    }

    /**
     * Mirror of pauldron_r: every child x offset and z tilt is negated, and y, z and box sizes are
     * kept.
     */
    private static PartDefinition bonePauldronL(PartDefinition parent) {
        PartDefinition pd = parent.m_171599_("pauldron_l", CubeListBuilder.m_171558_(),
                PartPose.m_171423_(0, 0, 0, 0, 0, 0));
        pd.m_171599_("pauldron_l_rot0", CubeListBuilder.m_171558_()
                .m_171514_(120, 14).m_171481_(-3.3f, -1.15f, -3.8f, 6.6f, 2.3f, 7.6f),
                PartPose.m_171423_(0, -1.2f, 0, 0, 0, 0.174533f));
        pd.m_171599_("pauldron_l_rot1", CubeListBuilder.m_171558_()
                .m_171514_(55, 27).m_171481_(-3.45f, -0.3f, -3.95f, 6.9f, 0.6f, 7.9f),
                PartPose.m_171423_(0, -2.4f, -0.1f, 0, 0, 0.174533f));
        pd.m_171599_("pauldron_l_rot2", CubeListBuilder.m_171558_()
                .m_171514_(238, 32).m_171481_(-1.175f, -0.75f, -3.15f, 2.35f, 1.5f, 6.3f),
                PartPose.m_171423_(2.1f, 0.3f, 0.2f, 0, 0, -0.226893f));
        pd.m_171599_("pauldron_l_rot3", CubeListBuilder.m_171558_()
                .m_171514_(18, 39).m_171481_(-1.175f, -0.75f, -2.825f, 2.35f, 1.5f, 5.65f),
                PartPose.m_171423_(2.3f, 1.45f, 0.2f, 0, 0, -0.226893f));
        pd.m_171599_("pauldron_l_rot4", CubeListBuilder.m_171558_()
                .m_171514_(34, 46).m_171481_(-1.175f, -0.75f, -2.5f, 2.35f, 1.5f, 5f),
                PartPose.m_171423_(2.5f, 2.6f, 0.2f, 0, 0, -0.226893f));
        pd.m_171599_("pauldron_l_rot5", CubeListBuilder.m_171558_()
                .m_171514_(115, 49).m_171481_(-0.65f, -1.25f, -1.9f, 1.3f, 2.5f, 3.8f),
                PartPose.m_171423_(1f, -3.2f, 0.8f, 0, 0, 0.314159f));
        return pd;
    }

    /**
     * Mirror of thigh_r at x +3.1, with identical boxes.
     */
    private static PartDefinition boneThighLChain(PartDefinition parent) {
        return parent.m_171599_("thigh_l",
                CubeListBuilder.m_171558_()
                        .m_171514_(154, 0).m_171481_(-2.2f, 0, -2.45f, 4.4f, 7.2f, 4.9f)
                        .m_171514_(192, 0).m_171481_(-2.35f, 0.1f, -2.775f, 4.7f, 6.6f, 5.05f),
                PartPose.m_171423_(3.1f, 0, 0, 0, 0, 0));
    }

    /**
     * Identical to shin_r apart from the texture offsets, including the π/4 plate.
     */
    private static PartDefinition boneShinLChain(PartDefinition parent) {
        PartDefinition pd = parent.m_171599_("shin_l",
                CubeListBuilder.m_171558_()
                        .m_171514_(238, 40).m_171481_(-2.1f, -1.3f, -2.3f, 4.2f, 2.6f, 4.6f)
                        .m_171514_(232, 0).m_171481_(-2.375f, 0.7f, -2.55f, 4.75f, 5.8f, 5.1f)
                        .m_171514_(75, 44).m_171481_(-0.4f, 1.1f, -3.165f, 0.8f, 4.6f, 0.65f),
                PartPose.m_171423_(0, 8, 0, 0, 0, 0));
        pd.m_171599_("shin_l_rot1", CubeListBuilder.m_171558_()
                .m_171514_(18, 54).m_171481_(-1.825f, -1.5f, -0.4f, 3.65f, 3f, 0.8f),
                PartPose.m_171423_(0, 0, -2.7f, 0, 0, 0.785398f));
        return pd;
    }

    /**
     * Same geometry and poses as foot_r, only the texture offsets differ.
     */
    private static PartDefinition boneFootLCubes(PartDefinition parent) {
        PartDefinition pd = parent.m_171599_("foot_l",
                CubeListBuilder.m_171558_()
                        .m_171514_(91, 42).m_171481_(-2.4f, -0.6f, -2.675f, 4.8f, 1.2f, 5.25f)
                        .m_171514_(30, 19).m_171481_(-2.5f, -0.2f, -4.65f, 5f, 2.2f, 7.3f),
                PartPose.m_171423_(0, 7, 0, 0, 0, 0));
        pd.m_171599_("foot_l_rot2", CubeListBuilder.m_171558_()
                .m_171514_(78, 58).m_171481_(-2.425f, -0.225f, -0.575f, 4.85f, 0.45f, 1.15f),
                PartPose.m_171423_(0, 0.2f, -2f, -0.069813f, 0, 0));
        pd.m_171599_("foot_l_rot3", CubeListBuilder.m_171558_()
                .m_171514_(149, 58).m_171481_(-2.425f, -0.225f, -0.575f, 4.85f, 0.45f, 1.15f),
                PartPose.m_171423_(0, 0.2f, -2.9f, -0.069813f, 0, 0));
        pd.m_171599_("foot_l_rot4", CubeListBuilder.m_171558_()
                .m_171514_(161, 58).m_171481_(-2.425f, -0.225f, -0.575f, 4.85f, 0.45f, 1.15f),
                PartPose.m_171423_(0, 0.2f, -3.8f, -0.069813f, 0, 0));
        return pd;
    }

    /**
     * Mirror of skirt_front_r: the base is at x +2.8, the strip runs x -1.85..2.45 instead of
     * -2.45..1.85, and the plates slide toward +x with a positive z tilt.
     */
    private static PartDefinition boneSkirtFrontLChain(PartDefinition parent) {
        PartDefinition pd = parent.m_171599_("skirt_front_l",
                CubeListBuilder.m_171558_()
                        .m_171514_(231, 58).m_171481_(-1.85f, 4.85f, -1.075f, 4.3f, 0.5f, 0.95f),
                PartPose.m_171423_(2.8f, -1, -3.5f, 0, 0, 0));
        pd.m_171599_("skirt_front_l_rot0", CubeListBuilder.m_171558_()
                .m_171514_(203, 55).m_171481_(-2.325f, -0.925f, -0.4f, 4.65f, 1.85f, 0.8f),
                PartPose.m_171423_(0, 1.2f, 0, 0.139626f, 0, 0.05236f));
        pd.m_171599_("skirt_front_l_rot1", CubeListBuilder.m_171558_()
                .m_171514_(232, 55).m_171481_(-2.265f, -0.925f, -0.4f, 4.53f, 1.85f, 0.8f),
                PartPose.m_171423_(0.15f, 2.75f, -0.2f, 0.139626f, 0, 0.05236f));
        pd.m_171599_("skirt_front_l_rot2", CubeListBuilder.m_171558_()
                .m_171514_(90, 56).m_171481_(-2.205f, -0.925f, -0.4f, 4.41f, 1.85f, 0.8f),
                PartPose.m_171423_(0.3f, 4.3f, -0.4f, 0.139626f, 0, 0.05236f));
        return pd;
    }

    /**
     * Mirror of skirt_back_r, with x offsets and the z tilt flipped and the same reversed x tilt
     * as the right back.
     */
    private static PartDefinition boneSkirtBackLChain(PartDefinition parent) {
        PartDefinition pd = parent.m_171599_("skirt_back_l",
                CubeListBuilder.m_171558_()
                        .m_171514_(209, 58).m_171481_(-1.85f, 4.85f, 0.125f, 4.3f, 0.5f, 0.95f),
                PartPose.m_171423_(2.8f, -1, 3.5f, 0, 0, 0));
        pd.m_171599_("skirt_back_l_rot0", CubeListBuilder.m_171558_()
                .m_171514_(137, 55).m_171481_(-2.325f, -0.925f, -0.4f, 4.65f, 1.85f, 0.8f),
                PartPose.m_171423_(0, 1.2f, 0, -0.139626f, 0, 0.05236f));
        pd.m_171599_("skirt_back_l_rot1", CubeListBuilder.m_171558_()
                .m_171514_(148, 55).m_171481_(-2.265f, -0.925f, -0.4f, 4.53f, 1.85f, 0.8f),
                PartPose.m_171423_(0.15f, 2.75f, 0.2f, -0.139626f, 0, 0.05236f));
        pd.m_171599_("skirt_back_l_rot2", CubeListBuilder.m_171558_()
                .m_171514_(159, 55).m_171481_(-2.205f, -0.925f, -0.4f, 4.41f, 1.85f, 0.8f),
                PartPose.m_171423_(0.3f, 4.3f, 0.4f, -0.139626f, 0, 0.05236f));
        return pd;
    }

    /**
     * Mirror of skirt_side_r at x +5, with the plates stepping toward +x and tilted -0.174533
     * about z.
     */
    private static PartDefinition boneSkirtSideLChain(PartDefinition parent) {
        PartDefinition pd = parent.m_171599_("skirt_side_l", CubeListBuilder.m_171558_(),
                PartPose.m_171423_(5, -1, 0, 0, 0, 0));
        pd.m_171599_("skirt_side_l_rot0", CubeListBuilder.m_171558_()
                .m_171514_(193, 41).m_171481_(-0.4f, -0.925f, -2.85f, 0.8f, 1.85f, 5.7f),
                PartPose.m_171423_(0.15f, 1.2f, 0, 0, 0, -0.174533f));
        pd.m_171599_("skirt_side_l_rot1", CubeListBuilder.m_171558_()
                .m_171514_(206, 41).m_171481_(-0.4f, -0.925f, -2.7f, 0.8f, 1.85f, 5.4f),
                PartPose.m_171423_(0.45f, 2.75f, 0, 0, 0, -0.174533f));
        pd.m_171599_("skirt_side_l_rot2", CubeListBuilder.m_171558_()
                .m_171514_(91, 49).m_171481_(-0.4f, -0.925f, -2.55f, 0.8f, 1.85f, 5.1f),
                PartPose.m_171423_(0.75f, 4.3f, 0, 0, 0, -0.174533f));
        return pd;
    }

    /**
     * The pivot sits at (-1.5,0,-1) from hand_r. All cubes share one unrotated list, so the spear
     * moves as one rigid piece. The shaft runs y -23.5 to 13.5 (37 long). Five collars 0.85 thick
     * sit at 12.575, 3.775, -3.425, -14.725 and -22.225, and the grip box spans -2.2 to 2.8.
     * Beyond -24.05 the blade boxes stack about 0.9 apart, widening to 2.85 at -25.9 and then
     * narrowing to 0.14 at -31.55. A 0.22-wide rib spans -29.75 to -23.05.
     */
    private static PartDefinition boneSpear(PartDefinition parent) {
        return parent.m_171599_("spear",
                CubeListBuilder.m_171558_()
                        .m_171514_(0, 0).m_171481_(-0.425f, -23.5f, -0.425f, 0.85f, 37f, 0.85f)
                        .m_171514_(69, 55).m_171481_(-0.59f, 12.575f, -0.59f, 1.18f, 0.85f, 1.18f)
                        .m_171514_(34, 57).m_171481_(-0.59f, 3.775f, -0.59f, 1.18f, 0.85f, 1.18f)
                        .m_171514_(39, 57).m_171481_(-0.59f, -3.425f, -0.59f, 1.18f, 0.85f, 1.18f)
                        .m_171514_(44, 57).m_171481_(-0.59f, -14.725f, -0.59f, 1.18f, 0.85f, 1.18f)
                        .m_171514_(0, 58).m_171481_(-0.59f, -22.225f, -0.59f, 1.18f, 0.85f, 1.18f)
                        .m_171514_(70, 44).m_171481_(-0.54f, -2.2f, -0.54f, 1.08f, 5f, 1.08f)
                        .m_171514_(246, 54).m_171481_(-0.65f, -23.1f, -0.575f, 1.3f, 2.2f, 1.15f)
                        .m_171514_(75, 60).m_171481_(-0.9f, -24.05f, -0.35f, 1.8f, 1f, 0.7f)
                        .m_171514_(63, 60).m_171481_(-1.35f, -25.0f, -0.375f, 2.7f, 0.95f, 0.75f)
                        .m_171514_(5, 60).m_171481_(-1.425f, -25.9f, -0.375f, 2.85f, 0.9f, 0.75f)
                        .m_171514_(56, 60).m_171481_(-1.275f, -26.85f, -0.345f, 2.55f, 0.95f, 0.69f)
                        .m_171514_(128, 59).m_171481_(-1.075f, -27.75f, -0.31f, 2.15f, 0.9f, 0.62f)
                        .m_171514_(70, 60).m_171481_(-0.89f, -28.65f, -0.27f, 1.78f, 0.9f, 0.54f)
                        .m_171514_(80, 60).m_171481_(-0.69f, -29.45f, -0.235f, 1.38f, 0.8f, 0.47f)
                        .m_171514_(253, 58).m_171481_(-0.5f, -30.15f, -0.2f, 1f, 0.7f, 0.4f)
                        .m_171514_(155, 60).m_171481_(-0.335f, -30.75f, -0.16f, 0.67f, 0.6f, 0.32f)
                        .m_171514_(157, 60).m_171481_(-0.185f, -31.2f, -0.125f, 0.37f, 0.45f, 0.25f)
                        .m_171514_(48, 60).m_171481_(-0.07f, -31.55f, -0.08f, 0.14f, 0.35f, 0.16f)
                        .m_171514_(158, 42).m_171481_(-0.11f, -29.75f, -0.475f, 0.22f, 6.7f, 0.13f),
                PartPose.m_171423_(-1.5f, 0, -1, 0, 0, 0));
    }

    /**
     * Hangs from hand_l at (0,-1,-3.6). The main board is 10.944 by 18.15, centered on the pivot
     * (x -5.472..5.472, y -9.075..9.075), with 0.627-wide rails along both side edges. Eight
     * 0.456-wide studs sit in two columns, x 3.933..4.389 and -4.389..-3.933, which mirror each
     * other. Each column has studs at y 6.82, 3.08, -4.07 and -7.37.
     */
    private static PartDefinition boneShield(PartDefinition parent) {
        PartDefinition pd = parent.m_171599_("shield",
                CubeListBuilder.m_171558_()
                        .m_171514_(75, 50).m_171481_(-1.2f, 0.35f, 0.25f, 2.4f, 0.9f, 2.4f)
                        .m_171514_(4, 0).m_171481_(-5.472f, -9.075f, -1.2f, 10.944f, 18.15f, 1.6f)
                        .m_171514_(52, 51).m_171481_(-4.503f, -10.065f, -1.225f, 9.006f, 1.54f, 1.65f)
                        .m_171514_(29, 53).m_171481_(-4.332f, 8.525f, -1.23f, 8.664f, 1.54f, 1.66f)
                        .m_171514_(36, 0).m_171481_(-4.788f, -8.525f, -1.485f, 9.576f, 17.05f, 0.35f)
                        .m_171514_(30, 0).m_171481_(4.8735f, -9.075f, -1.725f, 0.627f, 18.15f, 0.55f)
                        .m_171514_(33, 0).m_171481_(-5.5005f, -9.075f, -1.725f, 0.627f, 18.15f, 0.55f)
                        .m_171514_(5, 58).m_171481_(-5.13f, 8.47f, -1.765f, 10.26f, 0.66f, 0.55f)
                        .m_171514_(56, 58).m_171481_(-5.13f, -9.13f, -1.765f, 10.26f, 0.66f, 0.55f)
                        .m_171514_(139, 60).m_171481_(3.933f, 6.82f, -1.85f, 0.456f, 0.44f, 0.3f)
                        .m_171514_(141, 60).m_171481_(3.933f, 3.08f, -1.85f, 0.456f, 0.44f, 0.3f)
                        .m_171514_(143, 60).m_171481_(3.933f, -4.07f, -1.85f, 0.456f, 0.44f, 0.3f)
                        .m_171514_(145, 60).m_171481_(3.933f, -7.37f, -1.85f, 0.456f, 0.44f, 0.3f)
                        .m_171514_(147, 60).m_171481_(-4.389f, 6.82f, -1.85f, 0.456f, 0.44f, 0.3f)
                        .m_171514_(149, 60).m_171481_(-4.389f, 3.08f, -1.85f, 0.456f, 0.44f, 0.3f)
                        .m_171514_(151, 60).m_171481_(-4.389f, -4.07f, -1.85f, 0.456f, 0.44f, 0.3f)
                        .m_171514_(153, 60).m_171481_(-4.389f, -7.37f, -1.85f, 0.456f, 0.44f, 0.3f),
                PartPose.m_171423_(0, -1, -3.6f, 0, 0, 0));
        // The 2.42 square is rotated 0.785398 (π/4) about z, so it shows as a diamond. At z -1.9
        // its box spans -2.325 to -1.475, reaching beyond every other shield box, none of which
        // goes below z -1.85.
        pd.m_171599_("shield_rot9", CubeListBuilder.m_171558_()
                .m_171514_(83, 54).m_171481_(-1.21f, -1.21f, -0.425f, 2.42f, 2.42f, 0.85f),
                PartPose.m_171423_(0, -0.55f, -1.9f, 0, 0, 0.785398f));
        return pd;
    }
}
