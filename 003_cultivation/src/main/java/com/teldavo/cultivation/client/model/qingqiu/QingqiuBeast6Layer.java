/*
 * Builds the fixed bone tree and box geometry of a four-legged model with six five-segment tails,
 * and returns it as a LayerDefinition on a 256 by 256 texture. create() is the only entry point.
 * It calls one private helper per bone and passes each helper the PartDefinition returned for its
 * parent, so the calls must follow the tree: root, body, chest, neck, head, then the limbs and
 * tail chains. Every helper adds a pivot part with an offset and no rotation, then hangs tilted
 * leaf parts named with a _rotN suffix under it. Because of this, pivot offsets simply add up,
 * while each tilt stays local to its own leaf. No state survives between calls, because each call
 * starts from a new MeshDefinition.
 */
package com.teldavo.cultivation.client.model.qingqiu;

import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;

/**
 * Has no fields and cannot be instantiated, and every number below is a literal. Each create()
 * call therefore builds an identical, independent layer, and changing the model means editing
 * these constants.
 */
public final class QingqiuBeast6Layer {

    // 原始模型UV尺寸是 256x256
    public static LayerDefinition create() {
        // A new mesh on every call, so the returned layer owns its whole part tree and shares
        // nothing with layers built earlier.
        MeshDefinition mesh = new MeshDefinition();
        // The PartDefinition taken from the mesh is the top of the tree, and boneRoot hangs the
        // single root part under it.
        PartDefinition parts = mesh.m_171576_();
        // A helper's return value is the only handle its children can attach to, so each helper
        // must run after its parent's helper. Swapping two dependent lines here would not compile,
        // because the variable would not exist yet.
        PartDefinition partRoot = boneRoot(parts);
        // Pivot positions can be summed by hand because no returned bone is rotated. Body (0, -18,
        // 4) under root (0, 24, 0) lands at (0, 6, 4). The chest adds (0, -2, -11) to reach (0, 4,
        // -7), the neck adds (0, -2, -6) for (0, 2, -13), and the head adds (0, -2, -5) for (0, 0,
        // -18).
        PartDefinition partBody = boneBody(partRoot);
        PartDefinition partChest = boneChest(partBody);
        PartDefinition partNeck = boneNeck(partChest);
        PartDefinition partHead = boneHead(partNeck);
        // The jaw, ears and ruffs have no children of their own, so their return values are
        // dropped. The jaw and ears hang from the head and so move with it, while the ruffs hang
        // one level higher, from the neck.
        boneJaw(partHead);
        boneEarL(partHead);
        boneRuffL(partNeck);
        // Front legs hang from the chest, not the body, as a three-bone chain: leg, shin, paw. For
        // the left side, chest (0, 4, -7) plus (5, 3, -1) gives (5, 7, -8). The shin adds (0, 8.5,
        // -1) for (5, 15.5, -9), and the paw adds (0, 6.3, -2) for (5, 21.8, -11).
        PartDefinition partFrontLegL = boneFrontLegL(partChest);
        PartDefinition partFrontShinL = boneFrontShinL(partFrontLegL);
        boneFrontPawL(partFrontShinL);
        // Hind legs hang straight from the body. For the left side, body (0, 6, 4) plus (5, 0, 7)
        // gives (5, 6, 11). The shin adds (0, 9, 4) for (5, 15, 15), and the paw adds (0, 6.8, -4)
        // for (5, 21.8, 11), the same height as the front paw.
        PartDefinition partHindLegL = boneHindLegL(partBody);
        PartDefinition partHindShinL = boneHindShinL(partHindLegL);
        boneHindPawL(partHindShinL);
        // The right-side bones are separate parts with their own texture areas. Each right helper
        // repeats its left counterpart with the x offset negated and the y and z angles negated,
        // so any edit to one side has to be copied to the other.
        boneEarR(partHead);
        boneRuffR(partNeck);
        PartDefinition partFrontLegR = boneFrontLegR(partChest);
        PartDefinition partFrontShinR = boneFrontShinR(partFrontLegR);
        boneFrontPawR(partFrontShinR);
        PartDefinition partHindLegR = boneHindLegR(partBody);
        PartDefinition partHindShinR = boneHindShinR(partHindLegR);
        boneHindPawR(partHindShinR);
        // Six tail chains, each rooted on the body and five segments deep. Chains 01 and 06, 02
        // and 05, and 03 and 04 start at mirrored x (±2.28, ±1.71, ±0.57) with matching y and z.
        // Their later segments use independent offsets and angles, so the chains fan out without
        // being exact mirror images.
        PartDefinition partTail011 = boneTail011(partBody);
        PartDefinition partTail012 = boneTail012(partTail011);
        PartDefinition partTail013 = boneTail013(partTail012);
        PartDefinition partTail014 = boneTail014(partTail013);
        boneTail015(partTail014);
        // Chain 02 climbs away on the +x side. Its third segment's leaves rise from y -1.7 to
        // -13.5 relative to that segment's pivot.
        PartDefinition partTail021 = boneTail021(partBody);
        PartDefinition partTail022 = boneTail022(partTail021);
        PartDefinition partTail023 = boneTail023(partTail022);
        PartDefinition partTail024 = boneTail024(partTail023);
        boneTail025(partTail024);
        // Chain 03 starts closest to the centreline and pitches upward more steeply than any other
        // chain.
        PartDefinition partTail031 = boneTail031(partBody);
        PartDefinition partTail032 = boneTail032(partTail031);
        PartDefinition partTail033 = boneTail033(partTail032);
        PartDefinition partTail034 = boneTail034(partTail033);
        boneTail035(partTail034);
        // Chain 04 starts where chain 03 does, but at negative x, and yaws the opposite way.
        PartDefinition partTail041 = boneTail041(partBody);
        PartDefinition partTail042 = boneTail042(partTail041);
        PartDefinition partTail043 = boneTail043(partTail042);
        PartDefinition partTail044 = boneTail044(partTail043);
        boneTail045(partTail044);
        // Chain 05 swings out to the -x side. Its first segment has only one leaf.
        PartDefinition partTail051 = boneTail051(partBody);
        PartDefinition partTail052 = boneTail052(partTail051);
        PartDefinition partTail053 = boneTail053(partTail052);
        PartDefinition partTail054 = boneTail054(partTail053);
        boneTail055(partTail054);
        // Chain 06 mirrors chain 01's start and stays nearly level while it reaches out to the -x
        // side.
        PartDefinition partTail061 = boneTail061(partBody);
        PartDefinition partTail062 = boneTail062(partTail061);
        PartDefinition partTail063 = boneTail063(partTail062);
        PartDefinition partTail064 = boneTail064(partTail063);
        boneTail065(partTail064);
        // The 256 by 256 passed here is the space every u,v offset above was laid out in. The
        // largest offsets used, such as u 255 and v 156, only fit because the texture is this
        // large.
        return LayerDefinition.m_171565_(mesh,256,256);
    }

    /**
     * Private, so the class is used only through the static create().
     */
    private QingqiuBeast6Layer() {
    }

    /**
     * Adds a part with no cubes at y 24 and no rotation. Its only job is to place the whole tree,
     * so changing this offset moves every bone at once.
     */
    private static PartDefinition boneRoot(PartDefinition parent) {
        return parent.m_171599_("root",
                CubeListBuilder.m_171558_(),
                PartPose.m_171423_(0.0F, 24.0F, 0.0F, 0.0F, 0.0F, 0.0F));
    }
    /**
     * Adds the torso pivot. Unlike most pivots here, it carries a box of its own, and two tilted
     * leaf boxes hang under it. Since the pivot itself is unrotated, its own box stays
     * axis-aligned.
     */
    private static PartDefinition boneBody(PartDefinition parent) {
        // The six box numbers are the minimum corner followed by the size. Here x runs from -4.45
        // to -4.45 + 8.9 = 4.45, centred on the pivot, and z runs from -4.2 to 10.2. Its texture
        // block at (163, 0) spans 2 × (8.9 + 14.4) = 46.6 across, ending at 209.6, just before
        // neck_rot0 at u = 210.
        PartDefinition part = parent.m_171599_("body",
                CubeListBuilder.m_171558_().m_171514_(163, 0).m_171481_(-4.45F, -2.8F, -4.2F, 8.9F, 6.6F, 14.4F),
                PartPose.m_171423_(0.0F, -18.0F, 4.0F, 0.0F, 0.0F, 0.0F));

        // The largest torso box, 24 long, pitched 0.034907 rad (about 2 degrees). Its texture
        // block at (0, 0) spans 2 × (11.8 + 24) = 71.6 across and just fits before chest_rot0 at u
        // = 72, so enlarging this box would overlap that area.
        part.m_171599_("body_rot0",
                CubeListBuilder.m_171558_().m_171514_(0, 0).m_171481_(-5.9F, -5.0F, -12.0F, 11.8F, 10.0F, 24.0F),
                PartPose.m_171423_(0.0F, -1.5F, -1.5F, 0.034907F, 0.0F, 0.0F));

        // The rear box sits 9.5 behind the pivot and pitches the other way, by about -5 degrees.
        // Before the tilt it covers z 4.2 to 14.8, the region where the tail roots at z 13.5 to
        // 14.4 attach.
        part.m_171599_("body_rot2",
                CubeListBuilder.m_171558_().m_171514_(119, 0).m_171481_(-5.6F, -5.3F, -5.3F, 11.2F, 10.6F, 10.6F),
                PartPose.m_171423_(0.0F, -1.0F, 9.5F, -0.087266F, 0.0F, 0.0F));

        // This returned pivot has zero rotation, which is why the chest, hind legs and tails can
        // add their offsets to it directly.
        return part;
    }
    /**
     * Chest pivot, 11 units forward and 2 up from the body pivot, with no cubes of its own. Its
     * three leaves step lower and further forward, pitched about 8, 12 and 17 degrees in turn.
     */
    private static PartDefinition boneChest(PartDefinition parent) {
        PartDefinition part = parent.m_171599_("chest",
                CubeListBuilder.m_171558_(),
                PartPose.m_171423_(0.0F, -2.0F, -11.0F, 0.0F, 0.0F, 0.0F));

        // Texture block at (72, 0) spans 2 × (12.4 + 10.8) = 46.4 across, ending at 118.4, just
        // before body_rot2 at u = 119.
        part.m_171599_("chest_rot0",
                CubeListBuilder.m_171558_().m_171514_(72, 0).m_171481_(-6.2F, -6.3F, -5.4F, 12.4F, 12.6F, 10.8F),
                PartPose.m_171423_(0.0F, 0.0F, -1.0F, 0.139626F, 0.0F, 0.0F));

        // Narrower than chest_rot0 (8.8 against 12.4) and placed 3.6 lower and 5.8 further
        // forward, pitched 0.20944 rad (12 degrees).
        part.m_171599_("chest_rot1",
                CubeListBuilder.m_171558_().m_171514_(66, 40).m_171481_(-4.4F, -5.15F, -2.6F, 8.8F, 10.3F, 5.2F),
                PartPose.m_171423_(0.0F, 3.6F, -5.8F, 0.20944F, 0.0F, 0.0F));

        // The smallest and most forward chest box, at y 7.9 and z -7.1. As a leaf, it can be
        // resized without moving any other part.
        part.m_171599_("chest_rot2",
                CubeListBuilder.m_171558_().m_171514_(78, 122).m_171481_(-2.35F, -3.35F, -1.75F, 4.7F, 6.7F, 3.5F),
                PartPose.m_171423_(0.0F, 7.9F, -7.1F, 0.296706F, 0.0F, 0.0F));

        return part;
    }
    /**
     * Neck pivot on the chest. The head and both ruffs hang from it, so changing this offset moves
     * all three along with their own children.
     */
    private static PartDefinition boneNeck(PartDefinition parent) {
        PartDefinition part = parent.m_171599_("neck",
                CubeListBuilder.m_171558_(),
                PartPose.m_171423_(0.0F, -2.0F, -6.0F, 0.0F, 0.0F, 0.0F));

        // Main neck box, 9.2 by 10.1 by 9.4, pitched 12 degrees. Its texture block at (210, 0)
        // starts right after the body box's block ends at 209.6.
        part.m_171599_("neck_rot0",
                CubeListBuilder.m_171558_().m_171514_(210, 0).m_171481_(-4.6F, -5.05F, -4.7F, 9.2F, 10.1F, 9.4F),
                PartPose.m_171423_(0.0F, -1.0F, -1.2F, 0.20944F, 0.0F, 0.0F));

        // A plate only 0.4 deep, rolled 0.785398 rad (45 degrees) about z so it sits on its
        // corner. It uses the same 12 degree pitch as neck_rot0 and lies on the forward side at z
        // -5.96.
        part.m_171599_("neck_rot1",
                CubeListBuilder.m_171558_().m_171514_(35, 155).m_171481_(-0.95F, -1.2F, -0.2F, 1.9F, 2.4F, 0.4F),
                PartPose.m_171423_(0.0F, 2.35F, -5.96F, 0.20944F, 0.0F, 0.785398F));

        return part;
    }
    /**
     * Head pivot, the busiest bone. It has two boxes of its own and many tilted leaves, most of
     * them in +x/-x pairs.
     */
    private static PartDefinition boneHead(PartDefinition parent) {
        // These two boxes stay untilted. The first covers z -13.225 to -11.975 at the very front.
        // The second is a flat slab 0.52 high, from y 2.86 to 3.38 and z -11.15 to -3.25.
        PartDefinition part = parent.m_171599_("head",
                CubeListBuilder.m_171558_().m_171514_(210, 151).m_171481_(-1.6F, -0.375F, -13.225F, 3.2F, 1.85F, 1.25F).m_171514_(203, 142).m_171481_(-2.1F, 2.86F, -11.15F, 4.2F, 0.52F, 7.9F),
                PartPose.m_171423_(0.0F, -2.0F, -5.0F, 0.0F, 0.0F, 0.0F));

        // Main head box, 10.7 by 8.6 by 10, raised 1.2 and pitched 0.069813 rad (4 degrees).
        part.m_171599_("head_rot0",
                CubeListBuilder.m_171558_().m_171514_(210, 20).m_171481_(-5.35F, -4.3F, -5.0F, 10.7F, 8.6F, 10.0F),
                PartPose.m_171423_(0.0F, -1.2F, -1.2F, 0.069813F, 0.0F, 0.0F));

        // Sits on top toward the front, at y -3.2 and z -4.15, pitched 9 degrees.
        part.m_171599_("head_rot1",
                CubeListBuilder.m_171558_().m_171514_(187, 132).m_171481_(-3.6F, -2.4F, -2.6F, 7.2F, 4.8F, 5.2F),
                PartPose.m_171423_(0.0F, -3.2F, -4.15F, 0.15708F, 0.0F, 0.0F));

        // Forward box, pitched slightly downward (-2 degrees), reaching from z -10.1 to -3.9
        // before the tilt.
        part.m_171599_("head_rot2",
                CubeListBuilder.m_171558_().m_171514_(177, 110).m_171481_(-3.0F, -2.2F, -3.1F, 6.0F, 4.4F, 6.2F),
                PartPose.m_171423_(0.0F, 0.65F, -7.0F, -0.034907F, 0.0F, 0.0F));

        // The most forward tilted head box, centred at z -10.1, pitched -3 degrees.
        part.m_171599_("head_rot3",
                CubeListBuilder.m_171558_().m_171514_(52, 143).m_171481_(-2.35F, -1.55F, -2.4F, 4.7F, 3.1F, 4.8F),
                PartPose.m_171423_(0.0F, 1.2F, -10.1F, -0.05236F, 0.0F, 0.0F));

        // head_rot6 to head_rot12 form the +x side, and head_rot13 to head_rot19 repeat them with
        // x, y angle and z angle negated. For example, rot6 at (5.5, 1.6, -2.6) with angles (0,
        // -0.296706, 0.314159) pairs with rot13 at (-5.5, 1.6, -2.6) with (0, 0.296706,
        // -0.314159).
        part.m_171599_("head_rot6",
                CubeListBuilder.m_171558_().m_171514_(155, 110).m_171481_(-2.1F, -2.8F, -3.2F, 4.2F, 5.6F, 6.4F),
                PartPose.m_171423_(5.5F, 1.6F, -2.6F, 0.0F, -0.296706F, 0.314159F));

        // Further out at x 7.4 and tilted on all three axes, with a roll of 0.610865 rad (35
        // degrees), the strongest in the head.
        part.m_171599_("head_rot7",
                CubeListBuilder.m_171558_().m_171514_(187, 142).m_171481_(-1.4F, -2.25F, -2.6F, 2.8F, 4.5F, 5.2F),
                PartPose.m_171423_(7.4F, 2.4F, -0.2F, 0.244346F, -0.418879F, 0.610865F));

        // Sits higher, at y -2.1, level with the head pivot in z, rolled 16 degrees.
        part.m_171599_("head_rot8",
                CubeListBuilder.m_171558_().m_171514_(146, 122).m_171481_(-1.7F, -2.9F, -2.5F, 3.4F, 5.8F, 5.0F),
                PartPose.m_171423_(5.0F, -2.1F, 0.0F, 0.0F, -0.20944F, 0.279253F));

        // rot9, rot10 and rot11 share the angles (0, -0.471239, -0.174533), so they turn together
        // as one cluster. rot9 is the solid core, 3.9 by 2.65 by 3.7.
        part.m_171599_("head_rot9",
                CubeListBuilder.m_171558_().m_171514_(127, 150).m_171481_(-1.95F, -1.325F, -1.85F, 3.9F, 2.65F, 3.7F),
                PartPose.m_171423_(3.609F, -1.582F, -5.594F, 0.0F, -0.471239F, -0.174533F));

        // A panel only 0.05 deep. Its offset from rot9 is about 1.86 units long, matching rot9's
        // half depth of 1.85, so the panel lies on rot9's face.
        part.m_171599_("head_rot10",
                CubeListBuilder.m_171558_().m_171514_(30, 152).m_171481_(-1.7F, -1.15F, -0.025F, 3.4F, 2.3F, 0.05F),
                PartPose.m_171423_(4.4553F, -1.7421F, -7.2409F, 0.0F, -0.471239F, -0.174533F));

        // A thin strip, 0.6 by 0.64, above the cluster at y -3.25, sharing the cluster's angles.
        part.m_171599_("head_rot11",
                CubeListBuilder.m_171558_().m_171514_(179, 155).m_171481_(-1.775F, -0.3F, -0.32F, 3.55F, 0.6F, 0.64F),
                PartPose.m_171423_(4.38F, -3.25F, -6.93F, 0.0F, -0.471239F, -0.174533F));

        // Another small strip, with its own angles: a yaw of -0.628319 rad (-36 degrees) and a
        // roll of 0.383972 rad (22 degrees).
        part.m_171599_("head_rot12",
                CubeListBuilder.m_171558_().m_171514_(197, 155).m_171481_(-1.1F, -0.325F, -0.26F, 2.2F, 0.65F, 0.52F),
                PartPose.m_171423_(6.15F, 0.95F, -4.45F, 0.0F, -0.628319F, 0.383972F));

        // Start of the -x copies. rot13 mirrors rot6, with its own texture block at (0, 107)
        // instead of reusing rot6's area.
        part.m_171599_("head_rot13",
                CubeListBuilder.m_171558_().m_171514_(0, 107).m_171481_(-2.1F, -2.8F, -3.2F, 4.2F, 5.6F, 6.4F),
                PartPose.m_171423_(-5.5F, 1.6F, -2.6F, 0.0F, 0.296706F, -0.314159F));

        part.m_171599_("head_rot14",
                CubeListBuilder.m_171558_().m_171514_(237, 132).m_171481_(-1.4F, -2.25F, -2.6F, 2.8F, 4.5F, 5.2F),
                PartPose.m_171423_(-7.4F, 2.4F, -0.2F, 0.244346F, 0.418879F, -0.610865F));

        part.m_171599_("head_rot15",
                CubeListBuilder.m_171558_().m_171514_(129, 122).m_171481_(-1.7F, -2.9F, -2.5F, 3.4F, 5.8F, 5.0F),
                PartPose.m_171423_(-5.0F, -2.1F, 0.0F, 0.0F, 0.20944F, -0.279253F));

        // Mirrors the rot9 cluster. rot16, rot17 and rot18 share the angles (0, 0.471239,
        // 0.174533), so they still move as one unit.
        part.m_171599_("head_rot16",
                CubeListBuilder.m_171558_().m_171514_(159, 143).m_171481_(-1.95F, -1.325F, -1.85F, 3.9F, 2.65F, 3.7F),
                PartPose.m_171423_(-3.609F, -1.582F, -5.594F, 0.0F, 0.471239F, 0.174533F));

        // Mirror of the 0.05-deep panel. It keeps the same local box, so only its pose differs
        // from rot10.
        part.m_171599_("head_rot17",
                CubeListBuilder.m_171558_().m_171514_(37, 152).m_171481_(-1.7F, -1.15F, -0.025F, 3.4F, 2.3F, 0.05F),
                PartPose.m_171423_(-4.4553F, -1.7421F, -7.2409F, 0.0F, 0.471239F, 0.174533F));

        part.m_171599_("head_rot18",
                CubeListBuilder.m_171558_().m_171514_(188, 155).m_171481_(-1.775F, -0.3F, -0.32F, 3.55F, 0.6F, 0.64F),
                PartPose.m_171423_(-4.38F, -3.25F, -6.93F, 0.0F, 0.471239F, 0.174533F));

        part.m_171599_("head_rot19",
                CubeListBuilder.m_171558_().m_171514_(210, 155).m_171481_(-1.1F, -0.325F, -0.26F, 2.2F, 0.65F, 0.52F),
                PartPose.m_171423_(-6.15F, 0.95F, -4.45F, 0.0F, 0.628319F, -0.383972F));

        // head_rot20 and head_rot21 sit on the centreline with the same 45 degree roll. rot21 is
        // smaller and placed 0.28 further forward, so its z range -7.84 to -7.64 lies wholly in
        // front of rot20's -7.635 to -7.285.
        part.m_171599_("head_rot20",
                CubeListBuilder.m_171558_().m_171514_(30, 155).m_171481_(-0.85F, -1.25F, -0.175F, 1.7F, 2.5F, 0.35F),
                PartPose.m_171423_(0.0F, -4.45F, -7.46F, 0.0F, 0.0F, 0.785398F));

        // The smaller, forward plate of that pair, 0.72 by 1.1 by 0.2.
        part.m_171599_("head_rot21",
                CubeListBuilder.m_171558_().m_171514_(50, 155).m_171481_(-0.36F, -0.55F, -0.1F, 0.72F, 1.1F, 0.2F),
                PartPose.m_171423_(0.0F, -4.48F, -7.74F, 0.0F, 0.0F, 0.785398F));

        // Returned for the jaw and ear helpers, which must attach here rather than to the neck so
        // that they follow the head.
        return part;
    }
    /**
     * Jaw pivot at (0, 2.2, -3) under the head. Both of its boxes extend forward of it, so the
     * pivot sits at the jaw's rear end.
     */
    private static PartDefinition boneJaw(PartDefinition parent) {
        PartDefinition part = parent.m_171599_("jaw",
                CubeListBuilder.m_171558_(),
                PartPose.m_171423_(0.0F, 2.2F, -3.0F, 0.0F, 0.0F, 0.0F));

        // Spans z -8.05 to -0.15 from the jaw pivot, with a pitch of 0.017453 rad, which is 1
        // degree.
        part.m_171599_("jaw_rot0",
                CubeListBuilder.m_171558_().m_171514_(212, 132).m_171481_(-2.125F, -0.725F, -3.95F, 4.25F, 1.45F, 7.9F),
                PartPose.m_171423_(0.0F, 1.6F, -4.1F, 0.017453F, 0.0F, 0.0F));

        // Smaller box 0.85 lower, near the pivot, pitched 0.261799 rad (15 degrees).
        part.m_171599_("jaw_rot1",
                CubeListBuilder.m_171558_().m_171514_(52, 151).m_171481_(-1.625F, -1.1F, -1.75F, 3.25F, 2.2F, 3.5F),
                PartPose.m_171423_(0.0F, 2.45F, -1.3F, 0.261799F, 0.0F, 0.0F));

        return part;
    }
    /**
     * Ear pivot at (4, -4, 1) on the head. Three stacked boxes shrink going up (5 × 7.2 × 3.4,
     * then 3.2 × 4.8 × 2.6, then 1.6 × 2.45 × 1.8). They all share the same yaw and roll, while
     * the backward pitch grows from 5 to 8 to 10 degrees.
     */
    private static PartDefinition boneEarL(PartDefinition parent) {
        PartDefinition part = parent.m_171599_("ear_l",
                CubeListBuilder.m_171558_(),
                PartPose.m_171423_(4.0F, -4.0F, 1.0F, 0.0F, 0.0F, 0.0F));

        // Base ear box with a 15 degree roll outward along +x; that roll is shared by every leaf
        // of this ear.
        part.m_171599_("ear_l_rot0",
                CubeListBuilder.m_171558_().m_171514_(95, 122).m_171481_(-2.5F, -3.6F, -1.7F, 5.0F, 7.2F, 3.4F),
                PartPose.m_171423_(0.8F, -2.8F, -0.1F, -0.087266F, 0.139626F, 0.261799F));

        part.m_171599_("ear_l_rot1",
                CubeListBuilder.m_171558_().m_171514_(103, 143).m_171481_(-1.6F, -2.4F, -1.3F, 3.2F, 4.8F, 2.6F),
                PartPose.m_171423_(2.1F, -6.7F, 0.3F, -0.139626F, 0.139626F, 0.261799F));

        // Top of the stack at y -9.25, the highest and most pitched of the three.
        part.m_171599_("ear_l_rot2",
                CubeListBuilder.m_171558_().m_171514_(246, 142).m_171481_(-0.8F, -1.225F, -0.9F, 1.6F, 2.45F, 1.8F),
                PartPose.m_171423_(2.95F, -9.25F, 0.7F, -0.174533F, 0.139626F, 0.261799F));

        // A flat layer 0.18 deep using rot0's angles. At z -1.86 it covers -1.95 to -1.77, just in
        // front of rot0's front face at -1.8, so the two faces never lie on one plane.
        part.m_171599_("ear_l_rot3",
                CubeListBuilder.m_171558_().m_171514_(246, 147).m_171481_(-1.55F, -2.4F, -0.09F, 3.1F, 4.8F, 0.18F),
                PartPose.m_171423_(0.82F, -2.75F, -1.86F, -0.087266F, 0.139626F, 0.261799F));

        // The same idea for rot1: at z -1.1 it covers -1.19 to -1.01, just ahead of rot1's front
        // face at -1.0.
        part.m_171599_("ear_l_rot4",
                CubeListBuilder.m_171558_().m_171514_(199, 152).m_171481_(-0.8F, -1.4F, -0.09F, 1.6F, 2.8F, 0.18F),
                PartPose.m_171423_(2.06F, -6.2F, -1.1F, -0.139626F, 0.139626F, 0.261799F));

        return part;
    }
    /**
     * Ruff pivot at (5, 1, 2) on the neck. Three boxes step downward (y -2.0, 2.2, 5.9) with a
     * shared pitch of 13 degrees and yaw of 7 degrees.
     */
    private static PartDefinition boneRuffL(PartDefinition parent) {
        PartDefinition part = parent.m_171599_("ruff_l",
                CubeListBuilder.m_171558_(),
                PartPose.m_171423_(5.0F, 1.0F, 2.0F, 0.0F, 0.0F, 0.0F));

        part.m_171599_("ruff_l_rot0",
                CubeListBuilder.m_171558_().m_171514_(0, 65).m_171481_(-2.4F, -3.9F, -3.4F, 4.8F, 7.8F, 6.8F),
                PartPose.m_171423_(1.2F, -2.0F, -1.1F, 0.226893F, 0.122173F, 0.366519F));

        // The middle box rolls 30 degrees (0.523599 rad), more than the 21 degrees of the other
        // two.
        part.m_171599_("ruff_l_rot1",
                CubeListBuilder.m_171558_().m_171514_(213, 84).m_171481_(-2.1F, -3.55F, -3.15F, 4.2F, 7.1F, 6.3F),
                PartPose.m_171423_(2.1F, 2.2F, 0.2F, 0.226893F, 0.122173F, 0.523599F));

        // The lowest and smallest ruff box, at y 5.9, using the same angles as ruff_l_rot0.
        part.m_171599_("ruff_l_rot2",
                CubeListBuilder.m_171558_().m_171514_(42, 122).m_171481_(-1.8F, -2.8F, -2.6F, 3.6F, 5.6F, 5.2F),
                PartPose.m_171423_(0.7F, 5.9F, 1.1F, 0.226893F, 0.122173F, 0.366519F));

        return part;
    }
    /**
     * Upper front-leg pivot with no cubes. Its box hangs below it, so the top of the leg is the
     * point the whole front chain turns about.
     */
    private static PartDefinition boneFrontLegL(PartDefinition parent) {
        PartDefinition part = parent.m_171599_("front_leg_l",
                CubeListBuilder.m_171558_(),
                PartPose.m_171423_(5.0F, 3.0F, -1.0F, 0.0F, 0.0F, 0.0F));

        // The box centre is 3.95 below the pivot and its half height is 4.8, so it spans y -0.85
        // to 8.75 and reaches the shin pivot at 8.5. Its pitch is 0.10472 rad (6 degrees).
        part.m_171599_("front_leg_l_rot0",
                CubeListBuilder.m_171558_().m_171514_(93, 70).m_171481_(-1.9F, -4.8F, -2.35F, 3.8F, 9.6F, 4.7F),
                PartPose.m_171423_(0.0F, 3.95F, 0.0F, 0.10472F, 0.0F, 0.0F));

        return part;
    }
    /**
     * Shin pivot 8.5 below the leg pivot and 1 unit forward, so the lower leg turns about the
     * bottom of the upper box.
     */
    private static PartDefinition boneFrontShinL(PartDefinition parent) {
        PartDefinition part = parent.m_171599_("front_shin_l",
                CubeListBuilder.m_171558_(),
                PartPose.m_171423_(0.0F, 8.5F, -1.0F, 0.0F, 0.0F, 0.0F));

        // Spans y -1.1 to 6.6 around its centre at 2.75, overlapping the paw pivot at 6.3, with a
        // slight 3 degree pitch.
        part.m_171599_("front_shin_l_rot0",
                CubeListBuilder.m_171558_().m_171514_(240, 121).m_171481_(-1.4F, -3.85F, -1.5F, 2.8F, 7.7F, 3.0F),
                PartPose.m_171423_(0.0F, 2.75F, 0.0F, 0.05236F, 0.0F, 0.0F));

        return part;
    }
    /**
     * The paw is the last bone of the chain and carries four untilted boxes of its own plus one
     * tilted leaf.
     */
    private static PartDefinition boneFrontPawL(PartDefinition parent) {
        // The main box spans y -1.6 to 2.2, so with the paw pivot at y 21.8 its bottom is at 24.0,
        // the same height as root. The three narrow boxes are 0.86 wide at x 0.72, -0.43 and
        // -1.58, spaced 1.15 apart and spanning -1.58 to 1.58 symmetrically. Their front at z
        // -3.725 sticks out 0.575 past the main box's front at -3.15.
        PartDefinition part = parent.m_171599_("front_paw_l",
                CubeListBuilder.m_171558_().m_171514_(134, 111).m_171481_(-2.075F, -1.6F, -3.15F, 4.15F, 3.8F, 6.3F).m_171514_(121, 151).m_171481_(0.72F, -0.575F, -3.725F, 0.86F, 2.45F, 1.55F).m_171514_(219, 151).m_171481_(-0.43F, -0.575F, -3.725F, 0.86F, 2.45F, 1.55F).m_171514_(224, 151).m_171481_(-1.58F, -0.575F, -3.725F, 0.86F, 2.45F, 1.55F),
                PartPose.m_171423_(0.0F, 6.3F, -2.0F, 0.0F, 0.0F, 0.0F));

        // Upper box centred 1.15 above the pivot with a half height of 1.15, so it sits from y
        // -2.3 to 0, on top of the main box, pitched 6 degrees.
        part.m_171599_("front_paw_l_rot1",
                CubeListBuilder.m_171558_().m_171514_(127, 143).m_171481_(-1.85F, -1.15F, -2.05F, 3.7F, 2.3F, 4.1F),
                PartPose.m_171423_(0.0F, -1.15F, 0.9F, 0.10472F, 0.0F, 0.0F));

        return part;
    }
    /**
     * Hind-leg pivot 7 units behind the body pivot, at the same height, with no cubes.
     */
    private static PartDefinition boneHindLegL(PartDefinition parent) {
        PartDefinition part = parent.m_171599_("hind_leg_l",
                CubeListBuilder.m_171558_(),
                PartPose.m_171423_(5.0F, 0.0F, 7.0F, 0.0F, 0.0F, 0.0F));

        // Pitched back 0.331613 rad (about -19 degrees). Before the tilt it spans y -1.2 to 9.0,
        // and the shin pivot sits at 9.
        part.m_171599_("hind_leg_l_rot0",
                CubeListBuilder.m_171558_().m_171514_(163, 21).m_171481_(-2.55F, -5.1F, -3.6F, 5.1F, 10.2F, 7.2F),
                PartPose.m_171423_(0.0F, 3.9F, 1.0F, -0.331613F, 0.0F, 0.0F));

        return part;
    }
    /**
     * Hind-shin pivot 9 down and 4 back, which puts the hind joint behind the leg box's centre at
     * z 1.
     */
    private static PartDefinition boneHindShinL(PartDefinition parent) {
        PartDefinition part = parent.m_171599_("hind_shin_l",
                CubeListBuilder.m_171558_(),
                PartPose.m_171423_(0.0F, 9.0F, 4.0F, 0.0F, 0.0F, 0.0F));

        // Pitched forward 0.401426 rad (23 degrees), the opposite sign to the upper leg. It spans
        // y -0.6 to 7.1, overlapping the paw pivot at 6.8.
        part.m_171599_("hind_shin_l_rot0",
                CubeListBuilder.m_171558_().m_171514_(0, 130).m_171481_(-1.4F, -3.85F, -1.5F, 2.8F, 7.7F, 3.0F),
                PartPose.m_171423_(0.0F, 3.25F, -1.2F, 0.401426F, 0.0F, 0.0F));

        return part;
    }
    /**
     * Same box layout as the front paw, but at offset (0, 6.8, -4) with its own texture blocks.
     * The main box bottom again lands at 24.0 in mesh space.
     */
    private static PartDefinition boneHindPawL(PartDefinition parent) {
        PartDefinition part = parent.m_171599_("hind_paw_l",
                CubeListBuilder.m_171558_().m_171514_(177, 121).m_171481_(-2.075F, -1.6F, -3.15F, 4.15F, 3.8F, 6.3F).m_171514_(0, 152).m_171481_(0.72F, -0.575F, -3.725F, 0.86F, 2.45F, 1.55F).m_171514_(5, 152).m_171481_(-0.43F, -0.575F, -3.725F, 0.86F, 2.45F, 1.55F).m_171514_(10, 152).m_171481_(-1.58F, -0.575F, -3.725F, 0.86F, 2.45F, 1.55F),
                PartPose.m_171423_(0.0F, 6.8F, -4.0F, 0.0F, 0.0F, 0.0F));

        // The same upper box as front_paw_l_rot1, drawn from the texture block at (143, 150).
        part.m_171599_("hind_paw_l_rot1",
                CubeListBuilder.m_171558_().m_171514_(143, 150).m_171481_(-1.85F, -1.15F, -2.05F, 3.7F, 2.3F, 4.1F),
                PartPose.m_171423_(0.0F, -1.15F, 0.9F, 0.10472F, 0.0F, 0.0F));

        return part;
    }
    /**
     * Ear pivot at (-4, -4, 1). It mirrors ear_l exactly in offsets, so both ears stay level
     * across the head.
     */
    private static PartDefinition boneEarR(PartDefinition parent) {
        PartDefinition part = parent.m_171599_("ear_r",
                CubeListBuilder.m_171558_(),
                PartPose.m_171423_(-4.0F, -4.0F, 1.0F, 0.0F, 0.0F, 0.0F));

        // Compared with ear_l_rot0, only the x offset and the y and z angles change sign. The box
        // itself is unchanged because its x range, -2.5 to 2.5, is already symmetric about its own
        // pivot.
        part.m_171599_("ear_r_rot0",
                CubeListBuilder.m_171558_().m_171514_(112, 122).m_171481_(-2.5F, -3.6F, -1.7F, 5.0F, 7.2F, 3.4F),
                PartPose.m_171423_(-0.8F, -2.8F, -0.1F, -0.087266F, -0.139626F, -0.261799F));

        part.m_171599_("ear_r_rot1",
                CubeListBuilder.m_171558_().m_171514_(115, 143).m_171481_(-1.6F, -2.4F, -1.3F, 3.2F, 4.8F, 2.6F),
                PartPose.m_171423_(-2.1F, -6.7F, 0.3F, -0.139626F, -0.139626F, -0.261799F));

        part.m_171599_("ear_r_rot2",
                CubeListBuilder.m_171558_().m_171514_(114, 151).m_171481_(-0.8F, -1.225F, -0.9F, 1.6F, 2.45F, 1.8F),
                PartPose.m_171423_(-2.95F, -9.25F, 0.7F, -0.174533F, -0.139626F, -0.261799F));

        // The flat layer keeps the same 0.18 depth and z placement as ear_l_rot3, so it still
        // clears the front face of ear_r_rot0.
        part.m_171599_("ear_r_rot3",
                CubeListBuilder.m_171558_().m_171514_(203, 151).m_171481_(-1.55F, -2.4F, -0.09F, 3.1F, 4.8F, 0.18F),
                PartPose.m_171423_(-0.82F, -2.75F, -1.86F, -0.087266F, -0.139626F, -0.261799F));

        part.m_171599_("ear_r_rot4",
                CubeListBuilder.m_171558_().m_171514_(175, 155).m_171481_(-0.8F, -1.4F, -0.09F, 1.6F, 2.8F, 0.18F),
                PartPose.m_171423_(-2.06F, -6.2F, -1.1F, -0.139626F, -0.139626F, -0.261799F));

        return part;
    }
    /**
     * Ruff pivot at (-5, 1, 2). Its pitch stays positive while the yaw and roll are negated
     * relative to ruff_l.
     */
    private static PartDefinition boneRuffR(PartDefinition parent) {
        PartDefinition part = parent.m_171599_("ruff_r",
                CubeListBuilder.m_171558_(),
                PartPose.m_171423_(-5.0F, 1.0F, 2.0F, 0.0F, 0.0F, 0.0F));

        // The texture block at (24, 65) sits beside ruff_l_rot0's block at (0, 65), so the two
        // sides use separate texture areas.
        part.m_171599_("ruff_r_rot0",
                CubeListBuilder.m_171558_().m_171514_(24, 65).m_171481_(-2.4F, -3.9F, -3.4F, 4.8F, 7.8F, 6.8F),
                PartPose.m_171423_(-1.2F, -2.0F, -1.1F, 0.226893F, -0.122173F, -0.366519F));

        part.m_171599_("ruff_r_rot1",
                CubeListBuilder.m_171558_().m_171514_(234, 84).m_171481_(-2.1F, -3.55F, -3.15F, 4.2F, 7.1F, 6.3F),
                PartPose.m_171423_(-2.1F, 2.2F, 0.2F, 0.226893F, -0.122173F, -0.523599F));

        part.m_171599_("ruff_r_rot2",
                CubeListBuilder.m_171558_().m_171514_(60, 122).m_171481_(-1.8F, -2.8F, -2.6F, 3.6F, 5.6F, 5.2F),
                PartPose.m_171423_(-0.7F, 5.9F, 1.1F, 0.226893F, -0.122173F, -0.366519F));

        return part;
    }
    /**
     * Right front-leg pivot. Only x changes sign, to -5; the y and z offsets down the chain match
     * the left side.
     */
    private static PartDefinition boneFrontLegR(PartDefinition parent) {
        PartDefinition part = parent.m_171599_("front_leg_r",
                CubeListBuilder.m_171558_(),
                PartPose.m_171423_(-5.0F, 3.0F, -1.0F, 0.0F, 0.0F, 0.0F));

        // The box and pitch are identical to the left leg, since the pitch is about x and is not
        // negated by mirroring.
        part.m_171599_("front_leg_r_rot0",
                CubeListBuilder.m_171558_().m_171514_(110, 70).m_171481_(-1.9F, -4.8F, -2.35F, 3.8F, 9.6F, 4.7F),
                PartPose.m_171423_(0.0F, 3.95F, 0.0F, 0.10472F, 0.0F, 0.0F));

        return part;
    }
    /**
     * Identical to front_shin_l, because its offset has no x component to flip.
     */
    private static PartDefinition boneFrontShinR(PartDefinition parent) {
        PartDefinition part = parent.m_171599_("front_shin_r",
                CubeListBuilder.m_171558_(),
                PartPose.m_171423_(0.0F, 8.5F, -1.0F, 0.0F, 0.0F, 0.0F));

        part.m_171599_("front_shin_r_rot0",
                CubeListBuilder.m_171558_().m_171514_(163, 122).m_171481_(-1.4F, -3.85F, -1.5F, 2.8F, 7.7F, 3.0F),
                PartPose.m_171423_(0.0F, 2.75F, 0.0F, 0.05236F, 0.0F, 0.0F));

        return part;
    }
    /**
     * Same pad and three narrow boxes as the left front paw. The narrow boxes are already
     * symmetric about x = 0, so none of their numbers need to change.
     */
    private static PartDefinition boneFrontPawR(PartDefinition parent) {
        PartDefinition part = parent.m_171599_("front_paw_r",
                CubeListBuilder.m_171558_().m_171514_(0, 119).m_171481_(-2.075F, -1.6F, -3.15F, 4.15F, 3.8F, 6.3F).m_171514_(229, 151).m_171481_(0.72F, -0.575F, -3.725F, 0.86F, 2.45F, 1.55F).m_171514_(234, 151).m_171481_(-0.43F, -0.575F, -3.725F, 0.86F, 2.45F, 1.55F).m_171514_(239, 151).m_171481_(-1.58F, -0.575F, -3.725F, 0.86F, 2.45F, 1.55F),
                PartPose.m_171423_(0.0F, 6.3F, -2.0F, 0.0F, 0.0F, 0.0F));

        part.m_171599_("front_paw_r_rot1",
                CubeListBuilder.m_171558_().m_171514_(143, 143).m_171481_(-1.85F, -1.15F, -2.05F, 3.7F, 2.3F, 4.1F),
                PartPose.m_171423_(0.0F, -1.15F, 0.9F, 0.10472F, 0.0F, 0.0F));

        return part;
    }
    /**
     * Right hind-leg pivot at (-5, 0, 7). It has the same -19 degree pitch as the left side
     * because only x-axis rotation is used.
     */
    private static PartDefinition boneHindLegR(PartDefinition parent) {
        PartDefinition part = parent.m_171599_("hind_leg_r",
                CubeListBuilder.m_171558_(),
                PartPose.m_171423_(-5.0F, 0.0F, 7.0F, 0.0F, 0.0F, 0.0F));

        part.m_171599_("hind_leg_r_rot0",
                CubeListBuilder.m_171558_().m_171514_(119, 22).m_171481_(-2.55F, -5.1F, -3.6F, 5.1F, 10.2F, 7.2F),
                PartPose.m_171423_(0.0F, 3.9F, 1.0F, -0.331613F, 0.0F, 0.0F));

        return part;
    }
    /**
     * Matches hind_shin_l; only its texture block at (175, 132) differs.
     */
    private static PartDefinition boneHindShinR(PartDefinition parent) {
        PartDefinition part = parent.m_171599_("hind_shin_r",
                CubeListBuilder.m_171558_(),
                PartPose.m_171423_(0.0F, 9.0F, 4.0F, 0.0F, 0.0F, 0.0F));

        part.m_171599_("hind_shin_r_rot0",
                CubeListBuilder.m_171558_().m_171514_(175, 132).m_171481_(-1.4F, -3.85F, -1.5F, 2.8F, 7.7F, 3.0F),
                PartPose.m_171423_(0.0F, 3.25F, -1.2F, 0.401426F, 0.0F, 0.0F));

        return part;
    }
    /**
     * The last bone of the right hind chain. Its main box bottom lands at 24.0, like the other
     * three paws.
     */
    private static PartDefinition boneHindPawR(PartDefinition parent) {
        PartDefinition part = parent.m_171599_("hind_paw_r",
                CubeListBuilder.m_171558_().m_171514_(198, 121).m_171481_(-2.075F, -1.6F, -3.15F, 4.15F, 3.8F, 6.3F).m_171514_(15, 152).m_171481_(0.72F, -0.575F, -3.725F, 0.86F, 2.45F, 1.55F).m_171514_(20, 152).m_171481_(-0.43F, -0.575F, -3.725F, 0.86F, 2.45F, 1.55F).m_171514_(25, 152).m_171481_(-1.58F, -0.575F, -3.725F, 0.86F, 2.45F, 1.55F),
                PartPose.m_171423_(0.0F, 6.8F, -4.0F, 0.0F, 0.0F, 0.0F));

        part.m_171599_("hind_paw_r_rot1",
                CubeListBuilder.m_171558_().m_171514_(159, 150).m_171481_(-1.85F, -1.15F, -2.05F, 3.7F, 2.3F, 4.1F),
                PartPose.m_171423_(0.0F, -1.15F, 0.9F, 0.10472F, 0.0F, 0.0F));

        return part;
    }
    /**
     * First segment of chain 01, at (2.28, -2.05628, 14.4) from the body pivot, behind the rear
     * torso box. Like every tail pivot, it has no cubes and no rotation, so the leaves alone
     * decide the direction.
     */
    private static PartDefinition boneTail011(PartDefinition parent) {
        PartDefinition part = parent.m_171599_("tail_01_1",
                CubeListBuilder.m_171558_(),
                PartPose.m_171423_(2.28F, -2.05628F, 14.4F, 0.0F, 0.0F, 0.0F));

        // Tail leaf boxes are centred on their own origin, for example -1.75 with width 3.5. Only
        // the x and y angles are used and z stays 0, so each leaf's pose alone sets its place and
        // heading.
        part.m_171599_("tail_01_1_rot0",
                CubeListBuilder.m_171558_().m_171514_(180, 98).m_171481_(-1.75F, -1.69614F, -3.82861F, 3.5F, 3.3923F, 7.65721F),
                PartPose.m_171423_(2.04322F, -1.48953F, 2.2784F, 0.452962F, 0.731033F, 0.0F));

        return part;
    }
    /**
     * The next pivot is measured from tail_01_1 and lies near the outer end of that segment's
     * leaf. The same pattern links every segment in all six chains.
     */
    private static PartDefinition boneTail012(PartDefinition parent) {
        PartDefinition part = parent.m_171599_("tail_01_2",
                CubeListBuilder.m_171558_(),
                PartPose.m_171423_(4.05003F, -2.9525F, 4.51619F, 0.0F, 0.0F, 0.0F));

        // Leaves within a segment widen step by step (4.62 here, then 5.37) and yaw further
        // (0.951144 then 1.085135 rad), which bends chain 01 out toward +x.
        part.m_171599_("tail_01_2_rot0",
                CubeListBuilder.m_171558_().m_171514_(75, 133).m_171481_(-2.3103F, -2.22269F, -2.61013F, 4.62061F, 4.44539F, 5.22027F),
                PartPose.m_171423_(1.59925F, -0.80878F, 1.14088F, 0.390552F, 0.951144F, 0.0F));

        part.m_171599_("tail_01_2_rot1",
                CubeListBuilder.m_171558_().m_171514_(219, 121).m_171481_(-2.68714F, -2.57196F, -2.55463F, 5.37428F, 5.14391F, 5.10927F),
                PartPose.m_171423_(5.00073F, -2.34295F, 3.23984F, 0.340284F, 1.085135F, 0.0F));

        return part;
    }
    /**
     * The thickest part of chain 01, with four leaves. Their offsets run from x 2.1 to 15.4 while
     * y stays between -0.6 and -2.8, so this stretch is nearly level.
     */
    private static PartDefinition boneTail013(PartDefinition parent) {
        PartDefinition part = parent.m_171599_("tail_01_3",
                CubeListBuilder.m_171558_(),
                PartPose.m_171423_(6.68066F, -3.01551F, 4.12656F, 0.0F, 0.0F, 0.0F));

        part.m_171599_("tail_01_3_rot0",
                CubeListBuilder.m_171558_().m_171514_(27, 98).m_171481_(-3.48924F, -3.26518F, -2.91915F, 6.97847F, 6.53035F, 5.83831F),
                PartPose.m_171423_(2.14534F, -0.64739F, 0.80074F, 0.275525F, 1.213563F, 0.0F));

        part.m_171599_("tail_01_3_rot1",
                CubeListBuilder.m_171558_().m_171514_(185, 84).m_171481_(-4.07323F, -3.75287F, -2.8796F, 8.14645F, 7.50574F, 5.75919F),
                PartPose.m_171423_(6.40904F, -1.72708F, 2.16148F, 0.196703F, 1.310087F, 0.0F));

        // Peak cross-section of 9.0 by 8.2. The third leaf of every chain's third segment reaches
        // exactly this size.
        part.m_171599_("tail_01_3_rot2",
                CubeListBuilder.m_171558_().m_171514_(127, 70).m_171481_(-4.5F, -4.1F, -2.81862F, 9.0F, 8.2F, 5.63726F),
                PartPose.m_171423_(10.82397F, -2.44185F, 3.23577F, 0.114189F, 1.354419F, 0.0F));

        part.m_171599_("tail_01_3_rot3",
                CubeListBuilder.m_171558_().m_171514_(157, 70).m_171481_(-4.4198F, -4.04085F, -2.83528F, 8.83959F, 8.08171F, 5.67056F),
                PartPose.m_171423_(15.37438F, -2.79273F, 4.2691F, 0.03619F, 1.340667F, 0.0F));

        return part;
    }
    /**
     * The taper begins. The cross-sections shrink from 8.18 to 2.65 wide, and the pitch turns
     * slightly negative, so this stretch dips a little.
     */
    private static PartDefinition boneTail014(PartDefinition parent) {
        PartDefinition part = parent.m_171599_("tail_01_4",
                CubeListBuilder.m_171558_(),
                PartPose.m_171423_(17.6255F, -2.87644F, 4.79649F, 0.0F, 0.0F, 0.0F));

        // The largest leaf of this segment, yawed 1.286749 rad, close to the heading of
        // tail_01_3's last leaf.
        part.m_171599_("tail_01_4_rot0",
                CubeListBuilder.m_171558_().m_171514_(29, 85).m_171481_(-4.09023F, -3.79054F, -2.42703F, 8.18046F, 7.58108F, 4.85407F),
                PartPose.m_171423_(1.82844F, 0.04652F, 0.5338F, -0.024417F, 1.286749F, 0.0F));

        part.m_171599_("tail_01_4_rot1",
                CubeListBuilder.m_171558_().m_171514_(202, 110).m_171481_(-3.21858F, -2.9474F, -2.42882F, 6.43715F, 5.8948F, 4.85764F),
                PartPose.m_171423_(5.55442F, 0.22783F, 1.76024F, -0.067887F, 1.21883F, 0.0F));

        part.m_171599_("tail_01_4_rot2",
                CubeListBuilder.m_171558_().m_171514_(12, 133).m_171481_(-2.32034F, -2.0984F, -2.85829F, 4.64067F, 4.19681F, 5.71659F),
                PartPose.m_171423_(9.60489F, 0.60067F, 3.51682F, -0.097516F, 1.114365F, 0.0F));

        part.m_171599_("tail_01_4_rot3",
                CubeListBuilder.m_171558_().m_171514_(175, 143).m_171481_(-1.32378F, -1.13944F, -1.46231F, 2.64756F, 2.27888F, 2.92462F),
                PartPose.m_171423_(12.77498F, 0.96835F, 5.19889F, -0.111249F, 1.017978F, 0.0F));

        return part;
    }
    /**
     * Tip segment with five leaves, shrinking to 0.16 by 0.128 by 0.19. No bone hangs below it, so
     * create() drops its return value.
     */
    private static PartDefinition boneTail015(PartDefinition parent) {
        PartDefinition part = parent.m_171599_("tail_01_5",
                CubeListBuilder.m_171558_(),
                PartPose.m_171423_(13.98853F, 1.12765F, 5.94763F, 0.0F, 0.0F, 0.0F));

        // The first tip leaf is a plate only 0.17 deep, placed almost on the pivot, at about 0.06
        // from it.
        part.m_171599_("tail_01_5_rot0",
                CubeListBuilder.m_171558_().m_171514_(216, 155).m_171481_(-1.06175F, -0.90754F, -0.08597F, 2.12349F, 1.81507F, 0.17194F),
                PartPose.m_171423_(0.06293F, 0.00855F, 0.04311F, -0.111667F, 0.970181F, 0.0F));

        part.m_171599_("tail_01_5_rot1",
                CubeListBuilder.m_171558_().m_171514_(44, 152).m_171481_(-0.64414F, -0.54139F, -0.87045F, 1.28828F, 1.08278F, 1.7409F),
                PartPose.m_171423_(0.76899F, 0.10786F, 0.62354F, -0.107874F, 0.874798F, 0.0F));

        part.m_171599_("tail_01_5_rot2",
                CubeListBuilder.m_171558_().m_171514_(231, 155).m_171481_(-0.31669F, -0.25743F, -0.51131F, 0.63339F, 0.51486F, 1.02261F),
                PartPose.m_171423_(1.76201F, 0.24953F, 1.49109F, -0.105429F, 0.814292F, 0.0F));

        part.m_171599_("tail_01_5_rot3",
                CubeListBuilder.m_171558_().m_171514_(9, 156).m_171481_(-0.14555F, -0.11674F, -0.31152F, 0.29111F, 0.23349F, 0.62305F),
                PartPose.m_171423_(2.3198F, 0.33068F, 2.01245F, -0.106671F, 0.827398F, 0.0F));

        part.m_171599_("tail_01_5_rot4",
                CubeListBuilder.m_171558_().m_171514_(126, 151).m_171481_(-0.08F, -0.064F, -0.09513F, 0.16F, 0.128F, 0.19024F),
                PartPose.m_171423_(2.59091F, 0.37007F, 2.25958F, -0.107936F, 0.845851F, 0.0F));

        return part;
    }
    /**
     * Chain 02 starts 0.57 closer to the centreline than chain 01 and 0.3 higher. Its first two
     * leaves stay nearly flat in pitch, at 0.007 and 0.07 rad.
     */
    private static PartDefinition boneTail021(PartDefinition parent) {
        PartDefinition part = parent.m_171599_("tail_02_1",
                CubeListBuilder.m_171558_(),
                PartPose.m_171423_(1.71F, -2.35F, 14.1F, 0.0F, 0.0F, 0.0F));

        part.m_171599_("tail_02_1_rot0",
                CubeListBuilder.m_171558_().m_171514_(18, 143).m_171481_(-1.75F, -1.69859F, -2.45029F, 3.5F, 3.3972F, 4.90057F),
                PartPose.m_171423_(1.3161F, -0.01425F, 1.53931F, 0.007034F, 0.707385F, 0.0F));

        part.m_171599_("tail_02_1_rot1",
                CubeListBuilder.m_171558_().m_171514_(228, 142).m_171481_(-1.8131F, -1.75156F, -2.48327F, 3.62622F, 3.50312F, 4.96654F),
                PartPose.m_171423_(3.95231F, -0.17168F, 4.65128F, 0.069625F, 0.698319F, 0.0F));

        return part;
    }
    /**
     * The second segment pitches up to 0.407159 rad by its second leaf, which starts the climb of
     * chain 02.
     */
    private static PartDefinition boneTail022(PartDefinition parent) {
        PartDefinition part = parent.m_171599_("tail_02_2",
                CubeListBuilder.m_171558_(),
                PartPose.m_171423_(5.27243F, -0.31487F, 6.22394F, 0.0F, 0.0F, 0.0F));

        part.m_171599_("tail_02_2_rot0",
                CubeListBuilder.m_171558_().m_171514_(203, 98).m_171481_(-2.47543F, -2.37928F, -3.13914F, 4.95086F, 4.75857F, 6.27828F),
                PartPose.m_171423_(1.7633F, -0.55116F, 1.98836F, 0.20449F, 0.725481F, 0.0F));

        part.m_171599_("tail_02_2_rot1",
                CubeListBuilder.m_171558_().m_171514_(105, 98).m_171481_(-2.93367F, -2.78866F, -3.23932F, 5.86734F, 5.57733F, 6.47864F),
                PartPose.m_171423_(5.06652F, -2.15537F, 5.80414F, 0.407159F, 0.701243F, 0.0F));

        return part;
    }
    /**
     * Climbs steeply: the leaf offsets fall from y -1.7 to -13.5 while z grows to 11.1, with pitch
     * rising from 0.61 to 0.79 rad.
     */
    private static PartDefinition boneTail023(PartDefinition parent) {
        PartDefinition part = parent.m_171599_("tail_02_3",
                CubeListBuilder.m_171558_(),
                PartPose.m_171423_(6.6282F, -3.19926F, 7.65357F, 0.0F, 0.0F, 0.0F));

        part.m_171599_("tail_02_3_rot0",
                CubeListBuilder.m_171558_().m_171514_(0, 80).m_171481_(-3.64578F, -3.39648F, -3.59749F, 7.29155F, 6.79295F, 7.19497F),
                PartPose.m_171423_(1.55475F, -1.72485F, 1.89027F, 0.613897F, 0.68831F, 0.0F));

        part.m_171599_("tail_02_3_rot1",
                CubeListBuilder.m_171558_().m_171514_(72, 24).m_171481_(-4.41935F, -4.03507F, -3.591F, 8.83871F, 8.07015F, 7.18201F),
                PartPose.m_171423_(4.53349F, -5.49998F, 5.40879F, 0.758447F, 0.718537F, 0.0F));

        // The 9.0 by 8.2 peak for chain 02, yawed 0.822792 rad.
        part.m_171599_("tail_02_3_rot2",
                CubeListBuilder.m_171558_().m_171514_(0, 34).m_171481_(-4.5F, -4.1F, -3.56371F, 9.0F, 8.2F, 7.12743F),
                PartPose.m_171423_(7.56689F, -9.76658F, 8.53936F, 0.789679F, 0.822792F, 0.0F));

        part.m_171599_("tail_02_3_rot3",
                CubeListBuilder.m_171558_().m_171514_(144, 39).m_171481_(-4.22638F, -3.89615F, -3.62207F, 8.45277F, 7.7923F, 7.24415F),
                PartPose.m_171423_(10.84225F, -13.51741F, 11.1165F, 0.674219F, 0.975933F, 0.0F));

        return part;
    }
    /**
     * The pivot at (12.48, -15.10, 12.23) from tail_02_3 places this segment high above the tail
     * root.
     */
    private static PartDefinition boneTail024(PartDefinition parent) {
        PartDefinition part = parent.m_171599_("tail_02_4",
                CubeListBuilder.m_171558_(),
                PartPose.m_171423_(12.48452F, -15.10202F, 12.2277F, 0.0F, 0.0F, 0.0F));

        // The yaw jumps to 1.11314 rad here, so chain 02 turns sideways at the top of its climb.
        part.m_171599_("tail_02_4_rot0",
                CubeListBuilder.m_171558_().m_171514_(218, 55).m_171481_(-3.45976F, -3.18094F, -4.01199F, 6.91952F, 6.36187F, 8.02399F),
                PartPose.m_171423_(2.4339F, -1.10153F, 1.19877F, 0.385673F, 1.11314F, 0.0F));

        part.m_171599_("tail_02_4_rot1",
                CubeListBuilder.m_171558_().m_171514_(225, 110).m_171481_(-2.32033F, -2.09841F, -3.2105F, 4.64067F, 4.19681F, 6.421F),
                PartPose.m_171423_(7.34578F, -2.52201F, 3.46846F, 0.084641F, 1.168613F, 0.0F));

        part.m_171599_("tail_02_4_rot2",
                CubeListBuilder.m_171558_().m_171514_(66, 151).m_171481_(-1.29843F, -1.11691F, -1.73574F, 2.59687F, 2.23382F, 3.47148F),
                PartPose.m_171423_(11.20828F, -2.67157F, 5.10695F, -0.060433F, 1.171528F, 0.0F));

        part.m_171599_("tail_02_4_rot3",
                CubeListBuilder.m_171558_().m_171514_(187, 152).m_171481_(-0.88216F, -0.74923F, -0.43176F, 1.76432F, 1.49846F, 0.86351F),
                PartPose.m_171423_(13.1476F, -2.52757F, 5.93138F, -0.101179F, 1.157404F, 0.0F));

        return part;
    }
    /**
     * Tip of chain 02, with four leaves ending at 0.16 by 0.128. Its return value is dropped.
     */
    private static PartDefinition boneTail025(PartDefinition parent) {
        PartDefinition part = parent.m_171599_("tail_02_5",
                CubeListBuilder.m_171558_(),
                PartPose.m_171423_(13.51591F, -2.48674F, 6.09294F, 0.0F, 0.0F, 0.0F));

        part.m_171599_("tail_02_5_rot0",
                CubeListBuilder.m_171558_().m_171514_(40, 155).m_171481_(-0.50025F, -0.41678F, -0.60019F, 1.00051F, 0.83354F, 1.20037F),
                PartPose.m_171423_(0.51737F, 0.07645F, 0.23334F, -0.133878F, 1.147108F, 0.0F));

        part.m_171599_("tail_02_5_rot1",
                CubeListBuilder.m_171558_().m_171514_(235, 155).m_171481_(-0.31669F, -0.25743F, -0.59627F, 0.63339F, 0.51486F, 1.19253F),
                PartPose.m_171423_(1.54384F, 0.24536F, 0.70284F, -0.163311F, 1.136462F, 0.0F));

        part.m_171599_("tail_02_5_rot2",
                CubeListBuilder.m_171558_().m_171514_(3, 156).m_171481_(-0.14556F, -0.11675F, -0.36379F, 0.29111F, 0.23349F, 0.72757F),
                PartPose.m_171423_(2.35285F, 0.393F, 1.08075F, -0.164779F, 1.129264F, 0.0F));

        part.m_171599_("tail_02_5_rot3",
                CubeListBuilder.m_171558_().m_171514_(126, 152).m_171481_(-0.08F, -0.064F, -0.1129F, 0.16F, 0.128F, 0.2258F),
                PartPose.m_171423_(2.74262F, 0.46408F, 1.26532F, -0.158639F, 1.126136F, 0.0F));

        return part;
    }
    /**
     * Chain 03 starts nearest the centreline, at x 0.57, and leans only slightly sideways, with a
     * yaw near 0.2 rad.
     */
    private static PartDefinition boneTail031(PartDefinition parent) {
        PartDefinition part = parent.m_171599_("tail_03_1",
                CubeListBuilder.m_171558_(),
                PartPose.m_171423_(0.57F, -2.74572F, 13.5F, 0.0F, 0.0F, 0.0F));

        part.m_171599_("tail_03_1_rot0",
                CubeListBuilder.m_171558_().m_171514_(95, 133).m_171481_(-1.75F, -1.6984F, -3.03469F, 3.5F, 3.3968F, 6.06939F),
                PartPose.m_171423_(0.43094F, -1.31627F, 2.21184F, 0.528658F, 0.192421F, 0.0F));

        part.m_171599_("tail_03_1_rot1",
                CubeListBuilder.m_171558_().m_171514_(115, 133).m_171481_(-1.86231F, -1.79796F, -2.99503F, 3.72462F, 3.59592F, 5.99006F),
                PartPose.m_171423_(1.40848F, -3.95425F, 6.55894F, 0.540171F, 0.25061F, 0.0F));

        return part;
    }
    /**
     * Pitch rises from 0.589 to 0.640 rad, continuing the upward lean of chain 03.
     */
    private static PartDefinition boneTail032(PartDefinition parent) {
        PartDefinition part = parent.m_171599_("tail_03_2",
                CubeListBuilder.m_171558_(),
                PartPose.m_171423_(1.95509F, -5.27598F, 8.6942F, 0.0F, 0.0F, 0.0F));

        part.m_171599_("tail_03_2_rot0",
                CubeListBuilder.m_171558_().m_171514_(155, 98).m_171481_(-2.53192F, -2.43286F, -3.53211F, 5.06384F, 4.86571F, 7.06423F),
                PartPose.m_171423_(0.85901F, -1.7268F, 2.43606F, 0.589276F, 0.339009F, 0.0F));

        part.m_171599_("tail_03_2_rot1",
                CubeListBuilder.m_171558_().m_171514_(56, 85).m_171481_(-3.09018F, -2.92458F, -3.41514F, 6.18036F, 5.84914F, 6.83029F),
                PartPose.m_171423_(2.65531F, -5.23926F, 7.07981F, 0.639981F, 0.401496F, 0.0F));

        return part;
    }
    /**
     * Climbs as steeply as chain 02, from y -2.0 to -14.5, but with only about 6 units of sideways
     * travel.
     */
    private static PartDefinition boneTail033(PartDefinition parent) {
        PartDefinition part = parent.m_171599_("tail_03_3",
                CubeListBuilder.m_171558_(),
                PartPose.m_171423_(3.59216F, -7.02407F, 9.28645F, 0.0F, 0.0F, 0.0F));

        part.m_171599_("tail_03_3_rot0",
                CubeListBuilder.m_171558_().m_171514_(127, 84).m_171481_(-3.67459F, -3.42074F, -3.45536F, 7.34918F, 6.84148F, 6.91073F),
                PartPose.m_171423_(0.98865F, -1.98169F, 2.0664F, 0.713189F, 0.446252F, 0.0F));

        part.m_171599_("tail_03_3_rot1",
                CubeListBuilder.m_171558_().m_171514_(94, 40).m_171481_(-4.49617F, -4.09693F, -3.36117F, 8.99234F, 8.19385F, 6.72235F),
                PartPose.m_171423_(2.85321F, -5.98542F, 5.84713F, 0.807536F, 0.471641F, 0.0F));

        // Peak 9.0 by 8.2 leaf, pitched 0.913989 rad.
        part.m_171599_("tail_03_3_rot2",
                CubeListBuilder.m_171558_().m_171514_(32, 50).m_171481_(-4.5F, -4.1F, -3.24646F, 9.0F, 8.2F, 6.49291F),
                PartPose.m_171423_(4.51481F, -10.15739F, 9.03403F, 0.913989F, 0.491194F, 0.0F));

        part.m_171599_("tail_03_3_rot3",
                CubeListBuilder.m_171558_().m_171514_(187, 70).m_171481_(-4.15388F, -3.84114F, -3.11796F, 8.30776F, 7.68228F, 6.23593F),
                PartPose.m_171423_(5.98148F, -14.49377F, 11.66388F, 1.015991F, 0.530086F, 0.0F));

        return part;
    }
    /**
     * The most upright stretch of any chain, pitched 1.09 to 1.12 rad (about 63 degrees) while
     * tapering from 6.7 to 1.66 wide.
     */
    private static PartDefinition boneTail034(PartDefinition parent) {
        PartDefinition part = parent.m_171599_("tail_03_4",
                CubeListBuilder.m_171558_(),
                PartPose.m_171423_(6.68229F, -16.73033F, 12.85974F, 0.0F, 0.0F, 0.0F));

        part.m_171599_("tail_03_4_rot0",
                CubeListBuilder.m_171558_().m_171514_(53, 98).m_171481_(-3.35296F, -3.07768F, -3.08822F, 6.7059F, 6.15536F, 6.17645F),
                PartPose.m_171423_(0.69471F, -2.31111F, 0.97153F, 1.093808F, 0.620761F, 0.0F));

        part.m_171599_("tail_03_4_rot1",
                CubeListBuilder.m_171558_().m_171514_(33, 133).m_171481_(-2.32033F, -2.09841F, -2.79852F, 4.64067F, 4.19681F, 5.59702F),
                PartPose.m_171423_(2.11097F, -6.81852F, 2.70815F, 1.124911F, 0.759872F, 0.0F));

        part.m_171599_("tail_03_4_rot2",
                CubeListBuilder.m_171558_().m_171514_(92, 151).m_171481_(-1.29843F, -1.11691F, -1.43569F, 2.59687F, 2.23382F, 2.87138F),
                PartPose.m_171423_(3.22587F, -10.04913F, 3.78786F, 1.117156F, 0.881593F, 0.0F));

        part.m_171599_("tail_03_4_rot3",
                CubeListBuilder.m_171558_().m_171514_(193, 152).m_171481_(-0.83042F, -0.70383F, -0.45466F, 1.66082F, 1.40768F, 0.90933F),
                PartPose.m_171423_(3.85513F, -11.69598F, 4.29796F, 1.102014F, 0.91521F, 0.0F));

        return part;
    }
    /**
     * Tip of chain 03. Its pitch stays near 1.07 to 1.09 rad, so it keeps pointing mostly upward.
     */
    private static PartDefinition boneTail035(PartDefinition parent) {
        PartDefinition part = parent.m_171599_("tail_03_5",
                CubeListBuilder.m_171558_(),
                PartPose.m_171423_(4.00811F, -12.07706F, 4.41561F, 0.0F, 0.0F, 0.0F));

        part.m_171599_("tail_03_5_rot0",
                CubeListBuilder.m_171558_().m_171514_(239, 155).m_171481_(-0.46722F, -0.38817F, -0.38301F, 0.93445F, 0.77634F, 0.766F),
                PartPose.m_171423_(0.13056F, -0.31538F, 0.09934F, 1.091147F, 0.920411F, 0.0F));

        part.m_171599_("tail_03_5_rot1",
                CubeListBuilder.m_171558_().m_171514_(243, 155).m_171481_(-0.3167F, -0.25743F, -0.46978F, 0.63339F, 0.51486F, 0.93956F),
                PartPose.m_171423_(0.42807F, -1.02076F, 0.32375F, 1.07962F, 0.927775F, 0.0F));

        part.m_171599_("tail_03_5_rot2",
                CubeListBuilder.m_171558_().m_171514_(11, 156).m_171481_(-0.14556F, -0.11674F, -0.28768F, 0.29111F, 0.23349F, 0.57535F),
                PartPose.m_171423_(0.69554F, -1.63921F, 0.5223F, 1.071798F, 0.939689F, 0.0F));

        part.m_171599_("tail_03_5_rot3",
                CubeListBuilder.m_171558_().m_171514_(126, 153).m_171481_(-0.08F, -0.064F, -0.08746F, 0.16F, 0.128F, 0.17493F),
                PartPose.m_171423_(0.82656F, -1.93612F, 0.6177F, 1.068867F, 0.947294F, 0.0F));

        return part;
    }
    /**
     * Chain 04 starts at mirrored x -0.57 but uses negative yaw. Its first segment already pitches
     * 0.89 to 0.93 rad, more steeply than chain 03's start.
     */
    private static PartDefinition boneTail041(PartDefinition parent) {
        PartDefinition part = parent.m_171599_("tail_04_1",
                CubeListBuilder.m_171558_(),
                PartPose.m_171423_(-0.57F, -2.74572F, 13.5F, 0.0F, 0.0F, 0.0F));

        part.m_171599_("tail_04_1_rot0",
                CubeListBuilder.m_171558_().m_171514_(71, 143).m_171481_(-1.75F, -1.69856F, -2.09752F, 3.5F, 3.39713F, 4.19505F),
                PartPose.m_171423_(-0.53143F, -1.29568F, 0.91441F, 0.886209F, -0.526462F, 0.0F));

        part.m_171599_("tail_04_1_rot1",
                CubeListBuilder.m_171558_().m_171514_(87, 143).m_171481_(-1.8216F, -1.75956F, -2.0896F, 3.64322F, 3.51912F, 4.17919F),
                PartPose.m_171423_(-1.61361F, -3.92408F, 2.66032F, 0.928357F, -0.585008F, 0.0F));

        return part;
    }
    /**
     * The yaw deepens to -0.87249 rad on the second leaf, pulling chain 04 toward -x.
     */
    private static PartDefinition boneTail042(PartDefinition parent) {
        PartDefinition part = parent.m_171599_("tail_04_2",
                CubeListBuilder.m_171558_(),
                PartPose.m_171423_(-2.16434F, -5.25682F, 3.49181F, 0.0F, 0.0F, 0.0F));

        part.m_171599_("tail_04_2_rot0",
                CubeListBuilder.m_171558_().m_171514_(54, 133).m_171481_(-2.48424F, -2.38764F, -2.52227F, 4.96848F, 4.77529F, 5.04454F),
                PartPose.m_171423_(-0.74927F, -1.78551F, 0.80567F, 1.018553F, -0.749143F, 0.0F));

        part.m_171599_("tail_04_2_rot1",
                CubeListBuilder.m_171558_().m_171514_(68, 111).m_171481_(-2.93929F, -2.79357F, -2.52598F, 5.87858F, 5.58714F, 5.05196F),
                PartPose.m_171423_(-2.26046F, -5.42157F, 2.25089F, 1.077558F, -0.87249F, 0.0F));

        return part;
    }
    /**
     * Climbs from y -2.1 to -14.8 with only 4.5 units of z travel, so it rises almost straight up.
     */
    private static PartDefinition boneTail043(PartDefinition parent) {
        PartDefinition part = parent.m_171599_("tail_04_3",
                CubeListBuilder.m_171558_(),
                PartPose.m_171423_(-3.02239F, -7.27213F, 2.89045F, 0.0F, 0.0F, 0.0F));

        part.m_171599_("tail_04_3_rot0",
                CubeListBuilder.m_171558_().m_171514_(79, 98).m_171481_(-3.64406F, -3.39504F, -2.70938F, 7.28811F, 6.79008F, 5.41876F),
                PartPose.m_171423_(-0.81687F, -2.05736F, 0.56426F, 1.121197F, -0.966302F, 0.0F));

        part.m_171599_("tail_04_3_rot1",
                CubeListBuilder.m_171558_().m_171514_(156, 84).m_171481_(-4.39268F, -4.01353F, -2.73674F, 8.78536F, 8.02707F, 5.47347F),
                PartPose.m_171423_(-2.4244F, -6.21614F, 1.67899F, 1.140931F, -0.962611F, 0.0F));

        // Peak 9.0 by 8.2 leaf of chain 04.
        part.m_171599_("tail_04_3_rot2",
                CubeListBuilder.m_171558_().m_171514_(217, 70).m_171481_(-4.5F, -4.1F, -2.84873F, 9.0F, 8.2F, 5.69747F),
                PartPose.m_171423_(-3.99134F, -10.51011F, 2.91106F, 1.130484F, -0.85025F, 0.0F));

        part.m_171599_("tail_04_3_rot3",
                CubeListBuilder.m_171558_().m_171514_(48, 71).m_171481_(-4.27046F, -3.92939F, -3.04411F, 8.54094F, 7.85878F, 6.08822F),
                PartPose.m_171423_(-5.45638F, -14.77307F, 4.46613F, 1.080963F, -0.676629F, 0.0F));

        return part;
    }
    /**
     * The pivot is at (-6.16, -16.88, 5.34), and this segment swings back along +z as its pitch
     * eases from 0.98 to 0.72 rad.
     */
    private static PartDefinition boneTail044(PartDefinition parent) {
        PartDefinition part = parent.m_171599_("tail_04_4",
                CubeListBuilder.m_171558_(),
                PartPose.m_171423_(-6.16092F, -16.88338F, 5.3434F, 0.0F, 0.0F, 0.0F));

        part.m_171599_("tail_04_4_rot0",
                CubeListBuilder.m_171558_().m_171514_(94, 55).m_171481_(-3.52744F, -3.24632F, -4.05424F, 7.05488F, 6.49263F, 8.10848F),
                PartPose.m_171423_(-0.89645F, -2.82731F, 1.66551F, 0.981188F, -0.493774F, 0.0F));

        part.m_171599_("tail_04_4_rot1",
                CubeListBuilder.m_171558_().m_171514_(22, 111).m_171481_(-2.32034F, -2.09841F, -3.19605F, 4.64067F, 4.19681F, 6.3921F),
                PartPose.m_171423_(-2.44621F, -7.74373F, 5.0053F, 0.85538F, -0.367886F, 0.0F));

        part.m_171599_("tail_04_4_rot2",
                CubeListBuilder.m_171558_().m_171514_(79, 151).m_171481_(-1.29843F, -1.11691F, -1.74325F, 2.59687F, 2.23382F, 3.48649F),
                PartPose.m_171423_(-3.41841F, -10.8247F, 7.69427F, 0.759092F, -0.310386F, 0.0F));

        part.m_171599_("tail_04_4_rot3",
                CubeListBuilder.m_171558_().m_171514_(221, 155).m_171481_(-0.99482F, -0.8484F, -0.12868F, 1.98963F, 1.6968F, 0.25737F),
                PartPose.m_171423_(-3.82317F, -12.0813F, 8.96234F, 0.719432F, -0.288673F, 0.0F));

        return part;
    }
    /**
     * Tip of chain 04, with four leaves ending at 0.16 by 0.128. Its return value is dropped.
     */
    private static PartDefinition boneTail045(PartDefinition parent) {
        PartDefinition part = parent.m_171599_("tail_04_5",
                CubeListBuilder.m_171558_(),
                PartPose.m_171423_(-3.84778F, -12.15701F, 9.04519F, 0.0F, 0.0F, 0.0F));

        part.m_171599_("tail_04_5_rot0",
                CubeListBuilder.m_171558_().m_171514_(244, 152).m_171481_(-0.59859F, -0.50187F, -0.89063F, 1.19718F, 1.00375F, 1.78128F),
                PartPose.m_171423_(-0.17618F, -0.51141F, 0.67262F, 0.634158F, -0.256183F, 0.0F));

        part.m_171599_("tail_04_5_rot1",
                CubeListBuilder.m_171558_().m_171514_(247, 155).m_171481_(-0.31669F, -0.25743F, -0.59707F, 0.63339F, 0.51486F, 1.19414F),
                PartPose.m_171423_(-0.46365F, -1.32965F, 1.81203F, 0.568898F, -0.234022F, 0.0F));

        part.m_171599_("tail_04_5_rot2",
                CubeListBuilder.m_171558_().m_171514_(6, 156).m_171481_(-0.14555F, -0.11674F, -0.36171F, 0.29111F, 0.23349F, 0.72343F),
                PartPose.m_171423_(-0.6405F, -1.81898F, 2.551F, 0.577662F, -0.236409F, 0.0F));

        part.m_171599_("tail_04_5_rot3",
                CubeListBuilder.m_171558_().m_171514_(126, 154).m_171481_(-0.08F, -0.064F, -0.11162F, 0.16F, 0.128F, 0.22324F),
                PartPose.m_171423_(-0.72584F, -2.05735F, 2.90332F, 0.595157F, -0.24185F, 0.0F));

        return part;
    }
    /**
     * Chain 05 starts at (-1.71, -2.35, 14.1), mirroring chain 02's root. Unlike the others, its
     * first segment has a single leaf.
     */
    private static PartDefinition boneTail051(PartDefinition parent) {
        PartDefinition part = parent.m_171599_("tail_05_1",
                CubeListBuilder.m_171558_(),
                PartPose.m_171423_(-1.71F, -2.35F, 14.1F, 0.0F, 0.0F, 0.0F));

        // One leaf, 6.45 long, yawed -0.921144 rad. The segment after it is placed near this
        // leaf's outer end.
        part.m_171599_("tail_05_1_rot0",
                CubeListBuilder.m_171558_().m_171514_(135, 133).m_171481_(-1.75F, -1.69547F, -3.22649F, 3.5F, 3.39095F, 6.45297F),
                PartPose.m_171423_(-1.75835F, -1.72405F, 1.33574F, 0.662898F, -0.921144F, 0.0F));

        return part;
    }
    private static PartDefinition boneTail052(PartDefinition parent) {
        PartDefinition part = parent.m_171599_("tail_05_2",
                CubeListBuilder.m_171558_(),
                PartPose.m_171423_(-3.5167F, -3.44809F, 2.67148F, 0.0F, 0.0F, 0.0F));

        part.m_171599_("tail_05_2_rot0",
                CubeListBuilder.m_171558_().m_171514_(155, 133).m_171481_(-2.42299F, -2.32957F, -2.38879F, 4.84598F, 4.65913F, 4.77757F),
                PartPose.m_171423_(-1.37676F, -1.07041F, 0.90289F, 0.576477F, -0.990352F, 0.0F));

        part.m_171599_("tail_05_2_rot1",
                CubeListBuilder.m_171558_().m_171514_(90, 111).m_171481_(-2.82698F, -2.69528F, -2.54857F, 5.65396F, 5.39056F, 5.09713F),
                PartPose.m_171423_(-4.24786F, -3.17132F, 2.90784F, 0.506673F, -0.935349F, 0.0F));

        return part;
    }
    /**
     * Reaches out to the -x side (leaf x from -1.8 to -14.3) while rising only to y -7.0, so it
     * climbs much less than its partner, chain 02.
     */
    private static PartDefinition boneTail053(PartDefinition parent) {
        PartDefinition part = parent.m_171599_("tail_05_3",
                CubeListBuilder.m_171558_(),
                PartPose.m_171423_(-5.73777F, -4.19877F, 4.00663F, 0.0F, 0.0F, 0.0F));

        part.m_171599_("tail_05_3_rot0",
                CubeListBuilder.m_171558_().m_171514_(83, 85).m_171481_(-3.60374F, -3.36135F, -2.98954F, 7.20749F, 6.7227F, 5.97907F),
                PartPose.m_171423_(-1.77548F, -1.0921F, 1.48309F, 0.441059F, -0.874888F, 0.0F));

        part.m_171599_("tail_05_3_rot1",
                CubeListBuilder.m_171558_().m_171514_(125, 55).m_171481_(-4.27727F, -3.91993F, -3.2464F, 8.55455F, 7.83986F, 6.4928F),
                PartPose.m_171423_(-5.55024F, -3.23387F, 4.66821F, 0.380175F, -0.865514F, 0.0F));

        // Peak 9.0 by 8.2 leaf of chain 05, yawed -0.930948 rad.
        part.m_171599_("tail_05_3_rot2",
                CubeListBuilder.m_171558_().m_171514_(176, 39).m_171481_(-4.5F, -4.1F, -3.48354F, 9.0F, 8.2F, 6.96707F),
                PartPose.m_171423_(-9.71577F, -5.20402F, 7.97448F, 0.33109F, -0.930948F, 0.0F));

        part.m_171599_("tail_05_3_rot3",
                CubeListBuilder.m_171558_().m_171514_(0, 50).m_171481_(-4.33333F, -3.97653F, -3.48794F, 8.66666F, 7.95305F, 6.97588F),
                PartPose.m_171423_(-14.34096F, -7.03819F, 11.08147F, 0.304267F, -1.027114F, 0.0F));

        return part;
    }
    /**
     * Five leaves tapering from 8.03 to 2.02 wide, with yaw deepening to about -1.34 rad.
     */
    private static PartDefinition boneTail054(PartDefinition parent) {
        PartDefinition part = parent.m_171599_("tail_05_4",
                CubeListBuilder.m_171558_(),
                PartPose.m_171423_(-16.76582F, -7.92793F, 12.54717F, 0.0F, 0.0F, 0.0F));

        part.m_171599_("tail_05_4_rot0",
                CubeListBuilder.m_171558_().m_171514_(0, 94).m_171481_(-4.01702F, -3.71966F, -2.55616F, 8.03404F, 7.43932F, 5.11231F),
                PartPose.m_171423_(-1.76735F, -0.58392F, 0.83013F, 0.290582F, -1.131678F, 0.0F));

        part.m_171599_("tail_05_4_rot1",
                CubeListBuilder.m_171558_().m_171514_(45, 111).m_171481_(-3.17497F, -2.90489F, -2.42336F, 6.34994F, 5.80978F, 4.84671F),
                PartPose.m_171423_(-5.39273F, -1.73986F, 2.32758F, 0.281648F, -1.229557F, 0.0F));

        part.m_171599_("tail_05_4_rot2",
                CubeListBuilder.m_171558_().m_171514_(21, 122).m_171481_(-2.32033F, -2.0984F, -2.9172F, 4.64067F, 4.19681F, 5.8344F),
                PartPose.m_171423_(-9.52632F, -2.95326F, 3.58163F, 0.267182F, -1.313517F, 0.0F));

        part.m_171599_("tail_05_4_rot3",
                CubeListBuilder.m_171558_().m_171514_(103, 151).m_171481_(-1.29843F, -1.1169F, -1.40542F, 2.59687F, 2.23382F, 2.81084F),
                PartPose.m_171423_(-12.97504F, -3.89964F, 4.4502F, 0.245091F, -1.34609F, 0.0F));

        // A plate only 0.118 deep at the end of this segment, close to the tail_05_5 pivot at
        // (-14.38, -4.26, 4.77).
        part.m_171599_("tail_05_4_rot4",
                CubeListBuilder.m_171558_().m_171514_(226, 155).m_171481_(-1.01135F, -0.863F, -0.05919F, 2.0227F, 1.72599F, 0.11838F),
                PartPose.m_171423_(-14.32815F, -4.24646F, 4.75988F, 0.238365F, -1.33828F, 0.0F));

        return part;
    }
    /**
     * Tip of chain 05. Its return value is dropped.
     */
    private static PartDefinition boneTail055(PartDefinition parent) {
        PartDefinition part = parent.m_171599_("tail_05_5",
                CubeListBuilder.m_171558_(),
                PartPose.m_171423_(-14.37812F, -4.25894F, 4.77172F, 0.0F, 0.0F, 0.0F));

        part.m_171599_("tail_05_5_rot0",
                CubeListBuilder.m_171558_().m_171514_(250, 152).m_171481_(-0.61674F, -0.51761F, -0.69183F, 1.23348F, 1.03522F, 1.38365F),
                PartPose.m_171423_(-0.62326F, -0.12967F, 0.18989F, 0.196452F, -1.275054F, 0.0F));

        part.m_171599_("tail_05_5_rot1",
                CubeListBuilder.m_171558_().m_171514_(0, 156).m_171481_(-0.31669F, -0.25744F, -0.41743F, 0.63339F, 0.51486F, 0.83486F),
                PartPose.m_171423_(-1.60795F, -0.32282F, 0.51163F, 0.163545F, -1.221001F, 0.0F));

        part.m_171599_("tail_05_5_rot2",
                CubeListBuilder.m_171558_().m_171514_(13, 156).m_171481_(-0.14555F, -0.11675F, -0.25247F, 0.29111F, 0.23349F, 0.50495F),
                PartPose.m_171423_(-2.17838F, -0.42514F, 0.71849F, 0.173118F, -1.22619F, 0.0F));

        part.m_171599_("tail_05_5_rot3",
                CubeListBuilder.m_171558_().m_171514_(126, 155).m_171481_(-0.08F, -0.064F, -0.07524F, 0.16F, 0.128F, 0.15047F),
                PartPose.m_171423_(-2.4498F, -0.47639F, 0.815F, 0.185929F, -1.239226F, 0.0F));

        return part;
    }
    /**
     * Chain 06 starts at (-2.28, -2.05628, 14.4), mirroring chain 01's root, with a yaw near -0.59
     * rad and almost no pitch.
     */
    private static PartDefinition boneTail061(PartDefinition parent) {
        PartDefinition part = parent.m_171599_("tail_06_1",
                CubeListBuilder.m_171558_(),
                PartPose.m_171423_(-2.28F, -2.05628F, 14.4F, 0.0F, 0.0F, 0.0F));

        part.m_171599_("tail_06_1_rot0",
                CubeListBuilder.m_171558_().m_171514_(35, 143).m_171481_(-1.75F, -1.69873F, -2.45849F, 3.5F, 3.39746F, 4.91697F),
                PartPose.m_171423_(-1.12428F, -0.04546F, 1.69381F, 0.022355F, -0.585988F, 0.0F));

        part.m_171599_("tail_06_1_rot1",
                CubeListBuilder.m_171558_().m_171514_(0, 143).m_171481_(-1.78769F, -1.72771F, -2.54715F, 3.57537F, 3.45541F, 5.0943F),
                PartPose.m_171423_(-3.45287F, -0.1189F, 5.13472F, 0.013191F, -0.603519F, 0.0F));

        return part;
    }
    /**
     * Pitch stays within ±0.006 rad, so this segment runs level.
     */
    private static PartDefinition boneTail062(PartDefinition parent) {
        PartDefinition part = parent.m_171599_("tail_06_2",
                CubeListBuilder.m_171558_(),
                PartPose.m_171423_(-4.65718F, -0.14689F, 6.88183F, 0.0F, 0.0F, 0.0F));

        part.m_171599_("tail_06_2_rot0",
                CubeListBuilder.m_171558_().m_171514_(226, 98).m_171481_(-2.42163F, -2.32827F, -3.31587F, 4.84326F, 4.65655F, 6.63175F),
                PartPose.m_171423_(-1.83072F, 0.01543F, 2.23726F, -0.00534F, -0.685793F, 0.0F));

        part.m_171599_("tail_06_2_rot1",
                CubeListBuilder.m_171558_().m_171514_(130, 98).m_171481_(-2.83533F, -2.7026F, -3.34596F, 5.67065F, 5.4052F, 6.69191F),
                PartPose.m_171423_(-5.61924F, 0.02264F, 6.64224F, 0.002818F, -0.734559F, 0.0F));

        return part;
    }
    /**
     * Reaches furthest to -x, from -2.3 to -16.6, while y changes by under 2 units.
     */
    private static PartDefinition boneTail063(PartDefinition parent) {
        PartDefinition part = parent.m_171599_("tail_06_3",
                CubeListBuilder.m_171558_(),
                PartPose.m_171423_(-7.57703F, 0.01441F, 8.80995F, 0.0F, 0.0F, 0.0F));

        part.m_171599_("tail_06_3_rot0",
                CubeListBuilder.m_171558_().m_171514_(63, 56).m_171481_(-3.61376F, -3.36972F, -3.69678F, 7.22752F, 6.73945F, 7.39356F),
                PartPose.m_171423_(-2.34753F, -0.08365F, 2.27742F, 0.025569F, -0.800554F, 0.0F));

        part.m_171599_("tail_06_3_rot1",
                CubeListBuilder.m_171558_().m_171514_(208, 39).m_171481_(-4.31907F, -3.95390F, -3.65015F, 8.63814F, 7.90781F, 7.30032F),
                PartPose.m_171423_(-7.03780F, -0.37064F, 6.44602F, 0.066048F, -0.888613F, 0.0F));

        // Peak 9.0 by 8.2 leaf of chain 06.
        part.m_171599_("tail_06_3_rot2",
                CubeListBuilder.m_171558_().m_171514_(33, 34).m_171481_(-4.5F, -4.1F, -3.53752F, 9.0F, 8.2F, 7.07503F),
                PartPose.m_171423_(-11.79150F, -0.91244F, 9.91561F, 0.118297F, -0.994262F, 0.0F));

        part.m_171599_("tail_06_3_rot3",
                CubeListBuilder.m_171558_().m_171514_(156, 55).m_171481_(-4.29102F, -3.94484F, -3.37625F, 8.58204F, 7.88967F, 6.75252F),
                PartPose.m_171423_(-16.61025F, -1.73170F, 12.71743F, 0.174799F, -1.097386F, 0.0F));

        return part;
    }
    /**
     * Its pivot at (-19.11, -2.23, 14.0) is the most distant tail pivot from its parent segment.
     * The leaves taper from 7.09 to 1.87 wide.
     */
    private static PartDefinition boneTail064(PartDefinition parent) {
        PartDefinition part = parent.m_171599_("tail_06_4",
                CubeListBuilder.m_171558_(),
                PartPose.m_171423_(-19.10611F, -2.22694F, 13.99597F, 0.0F, 0.0F, 0.0F));

        part.m_171599_("tail_06_4_rot0",
                CubeListBuilder.m_171558_().m_171514_(187, 55).m_171481_(-3.54644F, -3.26468F, -4.15327F, 7.09290F, 6.52936F, 8.30655F),
                PartPose.m_171423_(-3.25252F, -0.83329F, 1.36569F, 0.231968F, -1.173264F, 0.0F));

        part.m_171599_("tail_06_4_rot1",
                CubeListBuilder.m_171558_().m_171514_(112, 111).m_171481_(-2.32034F, -2.09840F, -3.09931F, 4.64067F, 4.19681F, 6.19861F),
                PartPose.m_171423_(-8.98205F, -2.40756F, 3.74704F, 0.271491F, -1.182002F, 0.0F));

        part.m_171599_("tail_06_4_rot2",
                CubeListBuilder.m_171558_().m_171514_(175, 149).m_171481_(-1.29843F, -1.11691F, -1.63106F, 2.59687F, 2.23382F, 3.26212F),
                PartPose.m_171423_(-12.63740F, -3.53002F, 5.26895F, 0.285020F, -1.165606F, 0.0F));

        part.m_171599_("tail_06_4_rot3",
                CubeListBuilder.m_171558_().m_171514_(45, 155).m_171481_(-0.93265F, -0.79363F, -0.29541F, 1.86532F, 1.58725F, 0.59083F),
                PartPose.m_171423_(-14.28560F, -4.05776F, 5.98113F, 0.290973F, -1.146851F, 0.0F));

        return part;
    }
    /**
     * Tip of chain 06 and the last bone built. Its four leaves end at 0.16 by 0.128, like every
     * other chain's tip.
     */
    private static PartDefinition boneTail065(PartDefinition parent) {
        PartDefinition part = parent.m_171599_("tail_06_5",
                CubeListBuilder.m_171558_(),
                PartPose.m_171423_(-14.51953F, -4.13462F, 6.08671F, 0.0F, 0.0F, 0.0F));

        part.m_171599_("tail_06_5_rot0",
                CubeListBuilder.m_171558_().m_171514_(121, 155).m_171481_(-0.53948F, -0.45069F, -0.68935F, 1.07895F, 0.90139F, 1.37872F),
                PartPose.m_171423_(-0.57920F, -0.19571F, 0.25353F, 0.300174F, -1.158196F, 0.0F));

        part.m_171599_("tail_06_5_rot1",
                CubeListBuilder.m_171558_().m_171514_(251, 155).m_171481_(-0.3167F, -0.25743F, -0.56091F, 0.63339F, 0.51486F, 1.12182F),
                PartPose.m_171423_(-1.62529F, -0.55267F, 0.70842F, 0.307120F, -1.163619F, 0.0F));

        part.m_171599_("tail_06_5_rot2",
                CubeListBuilder.m_171558_().m_171514_(15, 156).m_171481_(-0.14556F, -0.11675F, -0.34281F, 0.29111F, 0.23349F, 0.68562F),
                PartPose.m_171423_(-2.36654F, -0.80868F, 1.03291F, 0.305242F, -1.148958F, 0.0F));

        part.m_171599_("tail_06_5_rot3",
                CubeListBuilder.m_171558_().m_171514_(255, 155).m_171481_(-0.08F, -0.064F, -0.10615F, 0.16F, 0.128F, 0.21229F),
                PartPose.m_171423_(-2.72299F, -0.93166F, 1.19412F, 0.302296F, -1.136491F, 0.0F));

        return part;
    }
}
