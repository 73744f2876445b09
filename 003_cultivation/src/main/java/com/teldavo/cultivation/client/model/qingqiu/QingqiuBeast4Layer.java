/*
 * Builds the rest geometry of a four-legged beast with four five-segment tails and returns it as a
 * layer definition for a 256 by 256 texture. create() takes the mesh's top-level part, adds an
 * empty "root" bone, and then calls one helper per bone in parent-before-child order. Each helper
 * takes the parent part, adds its bone plus any child cubes, and returns the new bone so that
 * later calls can hang descendants from it. Every bone has zero rotation of its own, and its
 * visible cubes sit in "_rot" children that hold fixed tilts. The helpers share no state except
 * the mesh being filled, so the call order in create() is the only coupling between them.
 */
package com.teldavo.cultivation.client.model.qingqiu;

import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;

/**
 * 青丘兽4阶段模型层
 */
public final class QingqiuBeast4Layer {

    /**
     * Empty private constructor, because the class only holds the static create() and its helpers
     * and is never instantiated.
     */
    private QingqiuBeast4Layer() {}

    /**
     * Builds a new MeshDefinition on every call and caches nothing. Calling it twice gives two
     * independent trees with the same shape and texture layout.
     */
    public static LayerDefinition create() {
        MeshDefinition mesh = new MeshDefinition();
        // Everything below hangs from one "root" bone added to this top-level part. Any offset or
        // rotation applied to "root" therefore carries the whole body, head, legs and tails with
        // it.
        PartDefinition parts = mesh.m_171576_();

        // Each helper needs the part its parent returned, so body must exist before chest, chest
        // before neck, and neck before head. Swapping two of these lines would not compile,
        // because the variable would not yet be assigned.
        PartDefinition root = boneRoot(parts);
        PartDefinition body = boneBody(root);
        PartDefinition chest = boneChest(body);
        PartDefinition neck = boneNeck(chest);
        PartDefinition head = boneHead(neck);
        // The jaw and both ears are children of head. Turning the head bone carries them along,
        // while turning jaw or an ear moves only that bone's own cubes.
        boneJaw(head);
        boneEarL(head);
        // The ruffs are attached to neck, not head. A rotation on head leaves them in place, while
        // a rotation on neck moves head, ears, jaw and ruffs together.
        boneRuffL(neck);
        // Each leg is a three-level chain of leg, shin and paw. Front legs hang from chest and
        // hind legs from body, so tilting chest swings only the front pair.
        PartDefinition frontLegL = boneFrontLegL(chest);
        PartDefinition frontShinL = boneFrontShinL(frontLegL);
        boneFrontPawL(frontShinL);
        // Because every bone has zero rest rotation, a pivot's rest position is just the sum of
        // its ancestors' offsets. For the front paw, y = 24 − 11.72448 − 1.30272 + 1.95408 +
        // 5.53656 + 4.10357 = 22.56701. For the hind paw, y = 24 − 11.72448 + 0 + 5.86224 +
        // 4.42925 = 22.56701, so all four paw pivots share one height.
        PartDefinition hindLegL = boneHindLegL(body);
        PartDefinition hindShinL = boneHindShinL(hindLegL);
        boneHindPawL(hindShinL);
        // The right-side bones repeat the left-side chains with x offsets negated. Children are
        // keyed by name under each parent, so interleaving left and right calls does not change
        // the result, but each name must stay unique within its parent.
        boneEarR(head);
        boneRuffR(neck);
        PartDefinition frontLegR = boneFrontLegR(chest);
        PartDefinition frontShinR = boneFrontShinR(frontLegR);
        boneFrontPawR(frontShinR);
        PartDefinition hindLegR = boneHindLegR(body);
        PartDefinition hindShinR = boneHindShinR(hindLegR);
        boneHindPawR(hindShinR);
        // All four tails start on body, and each is a chain of five bones in which every segment
        // is the child of the previous one. Rotating an early segment carries every later segment
        // and its cubes.
        PartDefinition tail011 = boneTail011(body);
        PartDefinition tail012 = boneTail012(tail011);
        PartDefinition tail013 = boneTail013(tail012);
        PartDefinition tail014 = boneTail014(tail013);
        boneTail015(tail014);
        // Tail 02 starts at x 0.61358, closer to the centre line than tail 01 at x 1.5214. Both
        // sit near z 9, behind the body pivot.
        PartDefinition tail021 = boneTail021(body);
        PartDefinition tail022 = boneTail022(tail021);
        PartDefinition tail023 = boneTail023(tail022);
        PartDefinition tail024 = boneTail024(tail023);
        boneTail025(tail024);
        // Tail 03's first bone mirrors tail 02's attachment point in x (−0.61358, same y and z).
        // The segments further along its chain are not mirror images of tail 02's.
        PartDefinition tail031 = boneTail031(body);
        PartDefinition tail032 = boneTail032(tail031);
        PartDefinition tail033 = boneTail033(tail032);
        PartDefinition tail034 = boneTail034(tail033);
        boneTail035(tail034);
        // Tail 04 mirrors tail 01's attachment point (−1.5214, −1.7261, 9.08517), but its later
        // offsets differ, so the four tails fan out unevenly.
        PartDefinition tail041 = boneTail041(body);
        PartDefinition tail042 = boneTail042(tail041);
        PartDefinition tail043 = boneTail043(tail042);
        PartDefinition tail044 = boneTail044(tail043);
        boneTail045(tail044);

        // The texture is 256 wide by 256 high. Every texture offset used below must fit inside it,
        // and those offsets currently reach u 247 and v 61.
        return LayerDefinition.m_171565_(mesh, 256, 256);
    }

    /** root — 模型根骨骼 */
    private static PartDefinition boneRoot(PartDefinition parent) {
        // The root bone has no cubes and sits 24 units down. Y grows downward in this model space,
        // so children with negative y offsets are placed above this point.
        PartDefinition part = parent.m_171599_("root",
                CubeListBuilder.m_171558_(),
                PartPose.m_171423_(0.0F, 24.0F, 0.0F, 0.0F, 0.0F, 0.0F));
        // Returned so that body, and through it every other bone, can be attached beneath root.
        return part;
    }

    /** body */
    private static PartDefinition boneBody(PartDefinition parent) {
        // Each box gives a minimum corner and then a size, and almost every box uses min = −size/2
        // on x so that it is centred on its pivot. Here x runs from −3.19332 to −3.19332 + 6.38664
        // = 3.19332. The body pivot rests at y 24 − 11.72448 = 12.27552 and z 2.60544.
        PartDefinition part = parent.m_171599_("body",
                CubeListBuilder.m_171558_()
                    .m_171514_(116, 0)
                    .m_171481_(-3.19332F, -1.82381F, -2.73571F, 6.38664F, 4.29898F, 9.37958F),
                PartPose.m_171423_(0.0F, -11.72448F, 2.60544F, 0.0F, 0.0F, 0.0F));
        // The largest cube (8.46768 × 6.5136 × 15.63264) lives in a child rather than on body.
        // This lets its 0.034907 rad (about 2°) pitch stay fixed while body's own pose keeps zero
        // rotation.
        part.m_171599_("body_rot0",
                CubeListBuilder.m_171558_()
                    .m_171514_(0, 0)
                    .m_171481_(-4.23384F, -3.2568F, -7.81632F, 8.46768F, 6.5136F, 15.63264F),
                PartPose.m_171423_(0.0F, -0.97704F, -0.97704F, 0.034907F, 0.0F, 0.0F));
        // This cube is set 6.18792 units behind the body pivot and pitched −0.087266 rad (about
        // −5°), which is the opposite tilt to body_rot0.
        part.m_171599_("body_rot2",
                CubeListBuilder.m_171558_()
                    .m_171514_(148, 0)
                    .m_171481_(-4.01856F, -3.45221F, -3.45221F, 8.03712F, 6.90442F, 6.90442F),
                PartPose.m_171423_(0.0F, -0.65136F, 6.18792F, -0.087266F, 0.0F, 0.0F));
        // Returned because chest, both hind legs and all four tails are attached to body.
        return part;
    }

    /** chest */
    private static PartDefinition boneChest(PartDefinition parent) {
        // Chest is an empty bone that only moves the pivot 7.16496 forward and 1.30272 up from
        // body. Both values are whole multiples of 0.65136 (11× and 2×), a step that recurs in
        // many neck and leg offsets.
        PartDefinition part = parent.m_171599_("chest",
                CubeListBuilder.m_171558_(),
                PartPose.m_171423_(0.0F, -1.30272F, -7.16496F, 0.0F, 0.0F, 0.0F));
        // The three chest cubes step down and forward, with pitch rising 0.139626 → 0.20944 →
        // 0.296706 rad (8°, 12°, 17°) and width shrinking 8.89824 → 6.31488 → 3.37272.
        part.m_171599_("chest_rot0",
                CubeListBuilder.m_171558_()
                    .m_171514_(84, 0)
                    .m_171481_(-4.44912F, -4.10357F, -3.51734F, 8.89824F, 8.20714F, 7.03469F),
                PartPose.m_171423_(0.0F, 0.0F, -0.65136F, 0.139626F, 0.0F, 0.0F));
        // This cube sits 2.3449 below and 3.77789 in front of the chest pivot, between the larger
        // chest_rot0 above it and the smaller chest_rot2 below it.
        part.m_171599_("chest_rot1",
                CubeListBuilder.m_171558_()
                    .m_171514_(178, 13)
                    .m_171481_(-3.15744F, -3.35451F, -1.69353F, 6.31488F, 6.70901F, 3.38707F),
                PartPose.m_171423_(0.0F, 2.3449F, -3.77789F, 0.20944F, 0.0F, 0.0F));
        part.m_171599_("chest_rot2",
                CubeListBuilder.m_171558_()
                    .m_171514_(166, 51)
                    .m_171481_(-1.68636F, -2.18205F, -1.13988F, 3.37272F, 4.36411F, 2.27976F),
                PartPose.m_171423_(0.0F, 5.14574F, -4.62466F, 0.296706F, 0.0F, 0.0F));
        // Returned because neck and both front legs attach to chest, so chest acts as their shared
        // pivot.
        return part;
    }

    /** neck */
    private static PartDefinition boneNeck(PartDefinition parent) {
        // Neck pivot is 6 × 0.65136 = 3.90816 forward and 2 × 0.65136 up from chest. Its cubes are
        // children, so the bone itself stays unrotated.
        PartDefinition part = parent.m_171599_("neck",
                CubeListBuilder.m_171558_(),
                PartPose.m_171423_(0.0F, -1.30272F, -3.90816F, 0.0F, 0.0F, 0.0F));
        // This main neck cube is pitched 0.20944 rad (12°), the same angle as chest_rot1.
        part.m_171599_("neck_rot0",
                CubeListBuilder.m_171558_()
                    .m_171514_(178, 0)
                    .m_171481_(-3.30096F, -3.28937F, -3.06139F, 6.60192F, 6.57874F, 6.12278F),
                PartPose.m_171423_(0.0F, -0.65136F, -0.78163F, 0.20944F, 0.0F, 0.0F));
        // This thin cube is only 0.26054 deep and rolled 0.785398 rad (45°) about z. Its square
        // face therefore shows as a diamond under the neck, pitched 12° to match neck_rot0.
        part.m_171599_("neck_rot1",
                CubeListBuilder.m_171558_()
                    .m_171514_(192, 58)
                    .m_171481_(-0.68172F, -0.78163F, -0.13027F, 1.36344F, 1.56326F, 0.26054F),
                PartPose.m_171423_(0.0F, 1.5307F, -3.88211F, 0.20944F, 0.0F, 0.785398F));
        return part;
    }

    /** head */
    private static PartDefinition boneHead(PartDefinition parent) {
        // Each texture offset applies to the box added right after it. The (93,58) and (46,52)
        // offsets must therefore stay paired with their boxes and in this order, or the two boxes
        // would swap texture regions.
        PartDefinition part = parent.m_171599_("head",
                CubeListBuilder.m_171558_()
                    .m_171514_(93, 58)
                    .m_171481_(-1.33363F, -0.31257F, -9.86071F, 2.66726F, 1.54201F, 0.85853F)
                    .m_171514_(46, 52)
                    .m_171481_(-1.75039F, 2.38387F, -8.43556F, 3.50078F, 0.43343F, 5.42588F),
                PartPose.m_171423_(0.0F, -1.30272F, -3.2568F, 0.0F, 0.0F, 0.0F));
        // This is the head's largest cube (8.91866 × 7.16827 × 8.3352), pitched 0.069813 rad (4°).
        // The head_rot1..3 cubes then step forward from it.
        part.m_171599_("head_rot0",
                CubeListBuilder.m_171558_()
                    .m_171514_(49, 0)
                    .m_171481_(-4.45933F, -3.58414F, -4.1676F, 8.91866F, 7.16827F, 8.3352F),
                PartPose.m_171423_(0.0F, -1.00022F, -1.00022F, 0.069813F, 0.0F, 0.0F));
        // Head_rot1, rot2 and rot3 move forward in z (−3.45911, −5.58525, −7.71439) while
        // shrinking in width (6.00134, 5.00112, 3.91754). The first tilts up 9° and the next two
        // tilt down 2° and 3°.
        part.m_171599_("head_rot1",
                CubeListBuilder.m_171558_()
                    .m_171514_(192, 33)
                    .m_171481_(-3.00067F, -2.00046F, -2.16715F, 6.00134F, 4.0009F, 4.3343F),
                PartPose.m_171423_(0.0F, -2.66726F, -3.45911F, 0.15708F, 0.0F, 0.0F));
        part.m_171599_("head_rot2",
                CubeListBuilder.m_171558_()
                    .m_171514_(202, 42)
                    .m_171481_(-2.50056F, -1.83375F, -2.12914F, 5.00112F, 3.66749F, 4.25829F),
                PartPose.m_171423_(0.0F, 0.54179F, -5.58525F, -0.034907F, 0.0F, 0.0F));
        part.m_171599_("head_rot3",
                CubeListBuilder.m_171558_()
                    .m_171514_(64, 52)
                    .m_171481_(-1.95877F, -1.29195F, -1.64837F, 3.91754F, 2.58391F, 3.29674F),
                PartPose.m_171423_(0.0F, 1.00022F, -7.71439F, -0.05236F, 0.0F, 0.0F));
        // Head_rot6 to rot12 sit on the +x side and head_rot13 to rot19 mirror them. The box is
        // the same, x is negated, yaw and roll change sign and pitch is kept: rot6 (4.58436, yaw
        // −0.296706, roll 0.314159) pairs with rot13 (−4.58436, yaw 0.296706, roll −0.314159).
        // Only the texture offsets differ, so any edit on one side needs the sign-flipped edit on
        // the other.
        part.m_171599_("head_rot6",
                CubeListBuilder.m_171558_()
                    .m_171514_(134, 14)
                    .m_171481_(-1.75039F, -2.33385F, -2.66727F, 3.50078F, 4.66771F, 5.33453F),
                PartPose.m_171423_(4.58436F, 1.33363F, -2.16715F, 0.0F, -0.296706F, 0.314159F));
        // Head_rot7 is the only +x head cube with all three angles set: pitch 14°, yaw −24° and
        // roll 35°. Its mirror head_rot14 keeps the 14° pitch and flips the other two.
        part.m_171599_("head_rot7",
                CubeListBuilder.m_171558_()
                    .m_171514_(188, 42)
                    .m_171481_(-1.16693F, -1.87542F, -2.16716F, 2.33386F, 3.75084F, 4.3343F),
                PartPose.m_171423_(6.16805F, 2.00045F, -0.1667F, 0.244346F, -0.418879F, 0.610865F));
        part.m_171599_("head_rot8",
                CubeListBuilder.m_171558_()
                    .m_171514_(92, 26)
                    .m_171481_(-1.41699F, -2.41721F, -2.0838F, 2.83397F, 4.83442F, 4.1676F),
                PartPose.m_171423_(4.1676F, -1.75039F, 0.0F, 0.0F, -0.20944F, 0.279253F));
        // Head_rot9, rot10 and rot11 share yaw −0.471239 (−27°) and roll −0.120079, so they lean
        // as one group even though their pivots differ.
        part.m_171599_("head_rot9",
                CubeListBuilder.m_171558_()
                    .m_171514_(92, 52)
                    .m_171481_(-1.62536F, -1.10441F, -1.54201F, 3.25073F, 2.20883F, 3.08402F),
                PartPose.m_171423_(3.00817F, -1.31863F, -4.66271F, 0.0F, -0.471239F, -0.120079F));
        // Head_rot10 is only 0.04168 deep, which makes it a flat panel. Its box starts at z
        // −0.02084 so that the panel is centred on its pivot plane.
        part.m_171599_("head_rot10",
                CubeListBuilder.m_171558_()
                    .m_171514_(101, 58)
                    .m_171481_(-1.41698F, -1.0889F, -0.02084F, 2.83397F, 2.17782F, 0.04168F),
                PartPose.m_171423_(3.71358F, -1.45208F, -6.03543F, 0.0F, -0.471239F, -0.120079F));
        part.m_171599_("head_rot11",
                CubeListBuilder.m_171558_()
                    .m_171514_(173, 58)
                    .m_171481_(-1.4795F, -0.25005F, -0.26673F, 2.959F, 0.50011F, 0.53345F),
                PartPose.m_171423_(3.65082F, -2.78229F, -5.77629F, 0.0F, -0.471239F, -0.120079F));
        // Head_rot12 is a small 1.83374 × 0.54179 × 0.43343 block turned −36° in yaw and 22° in
        // roll. It is the most strongly angled of the +x side cubes.
        part.m_171599_("head_rot12",
                CubeListBuilder.m_171558_()
                    .m_171514_(197, 60)
                    .m_171481_(-0.91687F, -0.27089F, -0.21672F, 1.83374F, 0.54179F, 0.43343F),
                PartPose.m_171423_(5.12615F, 0.79184F, -3.70916F, 0.0F, -0.628319F, 0.383972F));
        // Head_rot13 is the mirror of head_rot6: its texture comes from (116,14) instead of
        // (134,14), its geometry is identical, and its yaw and roll signs are flipped.
        part.m_171599_("head_rot13",
                CubeListBuilder.m_171558_()
                    .m_171514_(116, 14)
                    .m_171481_(-1.75039F, -2.33385F, -2.66727F, 3.50078F, 4.66771F, 5.33453F),
                PartPose.m_171423_(-4.58436F, 1.33363F, -2.16715F, 0.0F, 0.296706F, -0.314159F));
        part.m_171599_("head_rot14",
                CubeListBuilder.m_171558_()
                    .m_171514_(24, 42)
                    .m_171481_(-1.16693F, -1.87542F, -2.16716F, 2.33386F, 3.75084F, 4.3343F),
                PartPose.m_171423_(-6.16805F, 2.00045F, -0.1667F, 0.244346F, 0.418879F, -0.610865F));
        part.m_171599_("head_rot15",
                CubeListBuilder.m_171558_()
                    .m_171514_(77, 26)
                    .m_171481_(-1.41699F, -2.41721F, -2.0838F, 2.83397F, 4.83442F, 4.1676F),
                PartPose.m_171423_(-4.1676F, -1.75039F, 0.0F, 0.0F, 0.20944F, -0.279253F));
        // Head_rot16 mirrors head_rot9 with x, yaw and roll negated. Its box minimum x is −1.62537
        // instead of −1.62536.
        part.m_171599_("head_rot16",
                CubeListBuilder.m_171558_()
                    .m_171514_(79, 52)
                    .m_171481_(-1.62537F, -1.10441F, -1.54201F, 3.25073F, 2.20883F, 3.08402F),
                PartPose.m_171423_(-3.00817F, -1.31863F, -4.66271F, 0.0F, 0.471239F, 0.120079F));
        part.m_171599_("head_rot17",
                CubeListBuilder.m_171558_()
                    .m_171514_(107, 58)
                    .m_171481_(-1.41699F, -1.0889F, -0.02084F, 2.83397F, 2.17782F, 0.04168F),
                PartPose.m_171423_(-3.71358F, -1.45208F, -6.03543F, 0.0F, 0.471239F, 0.120079F));
        part.m_171599_("head_rot18",
                CubeListBuilder.m_171558_()
                    .m_171514_(180, 58)
                    .m_171481_(-1.4795F, -0.25005F, -0.26673F, 2.959F, 0.50011F, 0.53345F),
                PartPose.m_171423_(-3.65082F, -2.78229F, -5.77629F, 0.0F, 0.471239F, 0.120079F));
        part.m_171599_("head_rot19",
                CubeListBuilder.m_171558_()
                    .m_171514_(33, 61)
                    .m_171481_(-0.91687F, -0.27089F, -0.21672F, 1.83374F, 0.54179F, 0.43343F),
                PartPose.m_171423_(-5.12615F, 0.79184F, -3.70916F, 0.0F, 0.628319F, -0.383972F));
        // Head_rot20 and rot21 sit on the centre line (x 0) high on the head and are both rolled
        // 45°. Rot21 is smaller and lies 0.23338 further forward (z −6.45144 against −6.21806).
        part.m_171599_("head_rot20",
                CubeListBuilder.m_171558_()
                    .m_171514_(139, 58)
                    .m_171481_(-0.70849F, -1.0419F, -0.14587F, 1.41698F, 2.0838F, 0.29173F),
                PartPose.m_171423_(0.0F, -3.70916F, -6.21806F, 0.0F, 0.0F, 0.785398F));
        part.m_171599_("head_rot21",
                CubeListBuilder.m_171558_()
                    .m_171514_(200, 58)
                    .m_171481_(-0.30006F, -0.45843F, -0.08336F, 0.60013F, 0.91687F, 0.1667F),
                PartPose.m_171423_(0.0F, -3.73417F, -6.45144F, 0.0F, 0.0F, 0.785398F));
        // Returned because jaw and both ears attach to head and must move with it.
        return part;
    }

    /** jaw */
    private static PartDefinition boneJaw(PartDefinition parent) {
        // The jaw bone is empty and unrotated, with its pivot 1.83374 below and 2.50056 in front
        // of the head pivot. A rotation set on jaw swings both jaw cubes about that point without
        // moving the rest of the head.
        PartDefinition part = parent.m_171599_("jaw",
                CubeListBuilder.m_171558_(),
                PartPose.m_171423_(0.0F, 1.83374F, -2.50056F, 0.0F, 0.0F, 0.0F));
        // This jaw cube is pitched only 0.017453 rad (1°), so it lies nearly level under the
        // head's own boxes.
        part.m_171599_("jaw_rot0",
                CubeListBuilder.m_171558_()
                    .m_171514_(125, 44)
                    .m_171481_(-1.77123F, -0.6043F, -2.71294F, 3.54246F, 1.2086F, 5.42588F),
                PartPose.m_171423_(0.0F, 1.33364F, -3.15337F, 0.017453F, 0.0F, 0.0F));
        // This smaller jaw cube sits 2.04213 below the jaw pivot and is pitched 0.261799 rad
        // (15°).
        part.m_171599_("jaw_rot1",
                CubeListBuilder.m_171558_()
                    .m_171514_(46, 58)
                    .m_171481_(-1.35447F, -0.91687F, -1.20193F, 2.70894F, 1.83374F, 2.40387F),
                PartPose.m_171423_(0.0F, 2.04213F, -1.23028F, 0.261799F, 0.0F, 0.0F));
        return part;
    }

    /** ear_l */
    private static PartDefinition boneEarL(PartDefinition parent) {
        // All five ear_l cubes share yaw 0.139626 (8°) and roll 0.261799 (15°). Only pitch
        // changes, −0.087266 → −0.139626 → −0.174533, as the cubes climb to y −2.33386, −5.58458
        // and −7.71006.
        PartDefinition part = parent.m_171599_("ear_l",
                CubeListBuilder.m_171558_(),
                PartPose.m_171423_(3.33408F, -3.33408F, 0.83352F, 0.0F, 0.0F, 0.0F));
        part.m_171599_("ear_l_rot0",
                CubeListBuilder.m_171558_()
                    .m_171514_(41, 36)
                    .m_171481_(-2.0838F, -3.00066F, -1.41699F, 4.1676F, 6.00134F, 2.83397F),
                PartPose.m_171423_(0.66682F, -2.33386F, -0.08335F, -0.087266F, 0.139626F, 0.261799F));
        // Each higher cube is smaller than the one below (widths 4.1676, 2.66726, 1.33363) and
        // shifted further out in x (0.66682, 1.75039, 2.45888).
        part.m_171599_("ear_l_rot1",
                CubeListBuilder.m_171558_()
                    .m_171514_(245, 50)
                    .m_171481_(-1.33363F, -2.00046F, -1.08358F, 2.66726F, 4.0009F, 2.16715F),
                PartPose.m_171423_(1.75039F, -5.58458F, 0.25006F, -0.139626F, 0.139626F, 0.261799F));
        part.m_171599_("ear_l_rot2",
                CubeListBuilder.m_171558_()
                    .m_171514_(81, 58)
                    .m_171481_(-0.66681F, -1.02106F, -0.75016F, 1.33363F, 2.04212F, 1.50034F),
                PartPose.m_171423_(2.45888F, -7.71006F, 0.58346F, -0.174533F, 0.139626F, 0.261799F));
        // Ear_l_rot3 and rot4 are only 0.15003 deep and sit in front of rot0 and rot1 (z −1.55035
        // and −0.91687). They share their pitch, yaw and roll with the matching back cube.
        part.m_171599_("ear_l_rot3",
                CubeListBuilder.m_171558_()
                    .m_171514_(117, 52)
                    .m_171481_(-1.29196F, -2.00045F, -0.07501F, 2.58391F, 4.0009F, 0.15003F),
                PartPose.m_171423_(0.68349F, -2.29218F, -1.55035F, -0.087266F, 0.139626F, 0.261799F));
        part.m_171599_("ear_l_rot4",
                CubeListBuilder.m_171558_()
                    .m_171514_(167, 58)
                    .m_171481_(-0.66681F, -1.16694F, -0.07502F, 1.33363F, 2.33386F, 0.15003F),
                PartPose.m_171423_(1.71705F, -5.16782F, -0.91687F, -0.139626F, 0.139626F, 0.261799F));
        return part;
    }

    /** ruff_l */
    private static PartDefinition boneRuffL(PartDefinition parent) {
        // The ruff pivot is 3.588 out in x, the same x used by both leg pivots. Its three cubes
        // run downward (y −1.30272, 1.43299, 3.84302) with a shared pitch of 13° and yaw of 7°.
        PartDefinition part = parent.m_171599_("ruff_l",
                CubeListBuilder.m_171558_(),
                PartPose.m_171423_(3.588F, 0.65136F, 1.30272F, 0.0F, 0.0F, 0.0F));
        part.m_171599_("ruff_l_rot0",
                CubeListBuilder.m_171558_()
                    .m_171514_(238, 23)
                    .m_171481_(-1.72224F, -2.54031F, -2.21462F, 3.44448F, 5.08061F, 4.42925F),
                PartPose.m_171423_(0.86112F, -1.30272F, -0.7165F, 0.226893F, 0.122173F, 0.366519F));
        // The middle ruff cube is rolled 0.523599 rad (30°), more than the 0.366519 rad (21°) of
        // the cubes above and below it.
        part.m_171599_("ruff_l_rot1",
                CubeListBuilder.m_171558_()
                    .m_171514_(71, 36)
                    .m_171481_(-1.50696F, -2.31233F, -2.05178F, 3.01392F, 4.62466F, 4.10357F),
                PartPose.m_171423_(1.50696F, 1.43299F, 0.13027F, 0.226893F, 0.122173F, 0.523599F));
        part.m_171599_("ruff_l_rot2",
                CubeListBuilder.m_171558_()
                    .m_171514_(101, 44)
                    .m_171481_(-1.29168F, -1.82381F, -1.69354F, 2.58336F, 3.64762F, 3.38707F),
                PartPose.m_171423_(0.50232F, 3.84302F, 0.7165F, 0.226893F, 0.122173F, 0.366519F));
        // Returned for symmetry with the other helpers. Ruff_l has no bones below it.
        return part;
    }

    /** front_leg_l */
    private static PartDefinition boneFrontLegL(PartDefinition parent) {
        // The front leg pivot is 3 × 0.65136 = 1.95408 below the chest pivot. Its cube is centred
        // 2.57287 further down and pitched 0.10472 rad (6°).
        PartDefinition part = parent.m_171599_("front_leg_l",
                CubeListBuilder.m_171558_(),
                PartPose.m_171423_(3.588F, 1.95408F, -0.65136F, 0.0F, 0.0F, 0.0F));
        part.m_171599_("front_leg_l_rot0",
                CubeListBuilder.m_171558_()
                    .m_171514_(0, 33)
                    .m_171481_(-1.36344F, -3.12653F, -1.5307F, 2.72688F, 6.25306F, 3.06139F),
                PartPose.m_171423_(0.0F, 2.57287F, 0.0F, 0.10472F, 0.0F, 0.0F));
        return part;
    }

    /** front_shin_l */
    private static PartDefinition boneFrontShinL(PartDefinition parent) {
        // The shin pivot is 5.53656 below the leg pivot and 0.65136 forward, so bending the leg
        // moves the shin's pivot along an arc of that length.
        PartDefinition part = parent.m_171599_("front_shin_l",
                CubeListBuilder.m_171558_(),
                PartPose.m_171423_(0.0F, 5.53656F, -0.65136F, 0.0F, 0.0F, 0.0F));
        // Shin box spans y from −2.50773 to 2.50774 around a centre 1.79124 below the shin pivot,
        // and it is pitched 0.05236 rad (3°).
        part.m_171599_("front_shin_l_rot0",
                CubeListBuilder.m_171558_()
                    .m_171514_(178, 51)
                    .m_171481_(-1.00464F, -2.50773F, -0.97704F, 2.00928F, 5.01547F, 1.95408F),
                PartPose.m_171423_(0.0F, 1.79124F, 0.0F, 0.05236F, 0.0F, 0.0F));
        return part;
    }

    /** front_paw_l */
    private static PartDefinition boneFrontPawL(PartDefinition parent) {
        // Besides the main box, the paw has three equal small boxes. Their x minima (0.51667,
        // −0.30857, −1.13381) step by 0.82524, so each 0.61714-wide box leaves a 0.2081 gap. They
        // start at z −2.42632, which is 0.37454 in front of the main box's −2.05178 face.
        PartDefinition part = parent.m_171599_("front_paw_l",
                CubeListBuilder.m_171558_()
                    .m_171514_(38, 45)
                    .m_171481_(-1.48902F, -1.04218F, -2.05178F, 2.97804F, 2.47517F, 4.10357F)
                    .m_171514_(33, 58)
                    .m_171481_(0.51667F, -0.37453F, -2.42632F, 0.61714F, 1.59583F, 1.00961F)
                    .m_171514_(113, 58)
                    .m_171481_(-0.30857F, -0.37453F, -2.42632F, 0.61714F, 1.59583F, 1.00961F)
                    .m_171514_(123, 58)
                    .m_171481_(-1.13381F, -0.37453F, -2.42632F, 0.61714F, 1.59583F, 1.00961F),
                PartPose.m_171423_(0.0F, 4.10357F, -1.30272F, 0.0F, 0.0F, 0.0F));
        // This child's offsets and 6° pitch are identical in all four paws; only its texture
        // offset changes between them.
        part.m_171599_("front_paw_l_rot1",
                CubeListBuilder.m_171558_()
                    .m_171514_(236, 57)
                    .m_171481_(-1.32756F, -0.74906F, -1.33528F, 2.65512F, 1.49813F, 2.67058F),
                PartPose.m_171423_(0.0F, -0.74907F, 0.58622F, 0.10472F, 0.0F, 0.0F));
        return part;
    }

    /** hind_leg_l */
    private static PartDefinition boneHindLegL(PartDefinition parent) {
        // The hind leg pivot is 4.55952 (7 × 0.65136) behind the body pivot. Its cube is pitched
        // −0.331613 rad (−19°), leaning the opposite way to the front leg.
        PartDefinition part = parent.m_171599_("hind_leg_l",
                CubeListBuilder.m_171558_(),
                PartPose.m_171423_(3.588F, 0.0F, 4.55952F, 0.0F, 0.0F, 0.0F));
        part.m_171599_("hind_leg_l_rot0",
                CubeListBuilder.m_171558_()
                    .m_171514_(204, 0)
                    .m_171481_(-1.82988F, -3.32193F, -2.3449F, 3.65976F, 6.64387F, 4.68979F),
                PartPose.m_171423_(0.0F, 2.5403F, 0.65136F, -0.331613F, 0.0F, 0.0F));
        return part;
    }

    /** hind_shin_l */
    private static PartDefinition boneHindShinL(PartDefinition parent) {
        // The shin pivot is 9 × 0.65136 below and 4 × 0.65136 behind the leg pivot. Its cube is
        // pitched 0.401426 rad (23°), partly cancelling the leg's −19° lean.
        PartDefinition part = parent.m_171599_("hind_shin_l",
                CubeListBuilder.m_171558_(),
                PartPose.m_171423_(0.0F, 5.86224F, 2.60544F, 0.0F, 0.0F, 0.0F));
        part.m_171599_("hind_shin_l_rot0",
                CubeListBuilder.m_171558_()
                    .m_171514_(194, 51)
                    .m_171481_(-1.00464F, -2.50773F, -0.97704F, 2.00928F, 5.01547F, 1.95408F),
                PartPose.m_171423_(0.0F, 2.11692F, -0.78163F, 0.401426F, 0.0F, 0.0F));
        return part;
    }

    /** hind_paw_l */
    private static PartDefinition boneHindPawL(PartDefinition parent) {
        // The geometry is the same as front_paw_l, only the texture offsets differ. The offset
        // −2.60544 cancels the shin's +2.60544, so the rest pivot lands at z 2.60544 + 4.55952 =
        // 7.16496. That is the mirror of the front paw's −7.16496.
        PartDefinition part = parent.m_171599_("hind_paw_l",
                CubeListBuilder.m_171558_()
                    .m_171514_(68, 45)
                    .m_171481_(-1.48902F, -1.04218F, -2.05178F, 2.97804F, 2.47517F, 4.10357F)
                    .m_171514_(143, 58)
                    .m_171481_(0.51667F, -0.37453F, -2.42632F, 0.61714F, 1.59583F, 1.00961F)
                    .m_171514_(147, 58)
                    .m_171481_(-0.30857F, -0.37453F, -2.42632F, 0.61714F, 1.59583F, 1.00961F)
                    .m_171514_(151, 58)
                    .m_171481_(-1.13381F, -0.37453F, -2.42632F, 0.61714F, 1.59583F, 1.00961F),
                PartPose.m_171423_(0.0F, 4.42925F, -2.60544F, 0.0F, 0.0F, 0.0F));
        // Texture offset (11,58) sits next to the (0,58) and (22,58) offsets used by the right
        // paws' matching child.
        part.m_171599_("hind_paw_l_rot1",
                CubeListBuilder.m_171558_()
                    .m_171514_(11, 58)
                    .m_171481_(-1.32756F, -0.74906F, -1.33528F, 2.65512F, 1.49813F, 2.67058F),
                PartPose.m_171423_(0.0F, -0.74907F, 0.58622F, 0.10472F, 0.0F, 0.0F));
        return part;
    }

    /** ear_r */
    private static PartDefinition boneEarR(PartDefinition parent) {
        // Ear_r mirrors ear_l: every x offset, yaw and roll changes sign while pitch stays the
        // same. For example, rot0 sits at −0.66682 with yaw −0.139626 and roll −0.261799.
        PartDefinition part = parent.m_171599_("ear_r",
                CubeListBuilder.m_171558_(),
                PartPose.m_171423_(-3.33408F, -3.33408F, 0.83352F, 0.0F, 0.0F, 0.0F));
        part.m_171599_("ear_r_rot0",
                CubeListBuilder.m_171558_()
                    .m_171514_(56, 36)
                    .m_171481_(-2.0838F, -3.00066F, -1.41699F, 4.1676F, 6.00134F, 2.83397F),
                PartPose.m_171423_(-0.66682F, -2.33386F, -0.08335F, -0.087266F, -0.139626F, -0.261799F));
        part.m_171599_("ear_r_rot1",
                CubeListBuilder.m_171558_()
                    .m_171514_(28, 51)
                    .m_171481_(-1.33363F, -2.00046F, -1.08358F, 2.66726F, 4.0009F, 2.16715F),
                PartPose.m_171423_(-1.75039F, -5.58458F, 0.25006F, -0.139626F, -0.139626F, -0.261799F));
        part.m_171599_("ear_r_rot2",
                CubeListBuilder.m_171558_()
                    .m_171514_(87, 58)
                    .m_171481_(-0.66682F, -1.02106F, -0.75016F, 1.33363F, 2.04212F, 1.50034F),
                PartPose.m_171423_(-2.45888F, -7.71006F, 0.58346F, -0.174533F, -0.139626F, -0.261799F));
        // The box minimum x −1.29195 differs from ear_l_rot3's −1.29196 in the last digit, and the
        // texture offset (117,57) sits just below ear_l_rot3's (117,52).
        part.m_171599_("ear_r_rot3",
                CubeListBuilder.m_171558_()
                    .m_171514_(117, 57)
                    .m_171481_(-1.29195F, -2.00045F, -0.07501F, 2.58391F, 4.0009F, 0.15003F),
                PartPose.m_171423_(-0.68349F, -2.29218F, -1.55035F, -0.087266F, -0.139626F, -0.261799F));
        part.m_171599_("ear_r_rot4",
                CubeListBuilder.m_171558_()
                    .m_171514_(170, 58)
                    .m_171481_(-0.66682F, -1.16694F, -0.07502F, 1.33363F, 2.33386F, 0.15003F),
                PartPose.m_171423_(-1.71705F, -5.16782F, -0.91687F, -0.139626F, -0.139626F, -0.261799F));
        return part;
    }

    /** ruff_r */
    private static PartDefinition boneRuffR(PartDefinition parent) {
        // Ruff_r mirrors ruff_l in x, yaw and roll. The shared 0.226893 pitch keeps both ruffs
        // tilting forward together.
        PartDefinition part = parent.m_171599_("ruff_r",
                CubeListBuilder.m_171558_(),
                PartPose.m_171423_(-3.588F, 0.65136F, 1.30272F, 0.0F, 0.0F, 0.0F));
        part.m_171599_("ruff_r_rot0",
                CubeListBuilder.m_171558_()
                    .m_171514_(61, 26)
                    .m_171481_(-1.72224F, -2.54031F, -2.21462F, 3.44448F, 5.08061F, 4.42925F),
                PartPose.m_171423_(-0.86112F, -1.30272F, -0.7165F, 0.226893F, -0.122173F, -0.366519F));
        part.m_171599_("ruff_r_rot1",
                CubeListBuilder.m_171558_()
                    .m_171514_(86, 36)
                    .m_171481_(-1.50696F, -2.31233F, -2.05178F, 3.01392F, 4.62466F, 4.10357F),
                PartPose.m_171423_(-1.50696F, 1.43299F, 0.13027F, 0.226893F, -0.122173F, -0.523599F));
        part.m_171599_("ruff_r_rot2",
                CubeListBuilder.m_171558_()
                    .m_171514_(113, 44)
                    .m_171481_(-1.29168F, -1.82381F, -1.69354F, 2.58336F, 3.64762F, 3.38707F),
                PartPose.m_171423_(-0.50232F, 3.84302F, 0.7165F, 0.226893F, -0.122173F, -0.366519F));
        return part;
    }

    /** front_leg_r */
    private static PartDefinition boneFrontLegR(PartDefinition parent) {
        // Only the pivot's x sign changes from front_leg_l. The cube is already centred on x, so
        // no mirroring of the box is needed.
        PartDefinition part = parent.m_171599_("front_leg_r",
                CubeListBuilder.m_171558_(),
                PartPose.m_171423_(-3.588F, 1.95408F, -0.65136F, 0.0F, 0.0F, 0.0F));
        part.m_171599_("front_leg_r_rot0",
                CubeListBuilder.m_171558_()
                    .m_171514_(12, 33)
                    .m_171481_(-1.36344F, -3.12653F, -1.5307F, 2.72688F, 6.25306F, 3.06139F),
                PartPose.m_171423_(0.0F, 2.57287F, 0.0F, 0.10472F, 0.0F, 0.0F));
        return part;
    }

    /** front_shin_r */
    private static PartDefinition boneFrontShinR(PartDefinition parent) {
        // The offsets are identical to front_shin_l, so both front shins rest at the same height
        // and depth.
        PartDefinition part = parent.m_171599_("front_shin_r",
                CubeListBuilder.m_171558_(),
                PartPose.m_171423_(0.0F, 5.53656F, -0.65136F, 0.0F, 0.0F, 0.0F));
        part.m_171599_("front_shin_r_rot0",
                CubeListBuilder.m_171558_()
                    .m_171514_(186, 51)
                    .m_171481_(-1.00464F, -2.50773F, -0.97704F, 2.00928F, 5.01547F, 1.95408F),
                PartPose.m_171423_(0.0F, 1.79124F, 0.0F, 0.05236F, 0.0F, 0.0F));
        return part;
    }

    /** front_paw_r */
    private static PartDefinition boneFrontPawR(PartDefinition parent) {
        // The four boxes match front_paw_l exactly. The texture offsets 53,45 and 127–135,58 give
        // this paw its own texture region.
        PartDefinition part = parent.m_171599_("front_paw_r",
                CubeListBuilder.m_171558_()
                    .m_171514_(53, 45)
                    .m_171481_(-1.48902F, -1.04218F, -2.05178F, 2.97804F, 2.47517F, 4.10357F)
                    .m_171514_(127, 58)
                    .m_171481_(0.51667F, -0.37453F, -2.42632F, 0.61714F, 1.59583F, 1.00961F)
                    .m_171514_(131, 58)
                    .m_171481_(-0.30857F, -0.37453F, -2.42632F, 0.61714F, 1.59583F, 1.00961F)
                    .m_171514_(135, 58)
                    .m_171481_(-1.13381F, -0.37453F, -2.42632F, 0.61714F, 1.59583F, 1.00961F),
                PartPose.m_171423_(0.0F, 4.10357F, -1.30272F, 0.0F, 0.0F, 0.0F));
        part.m_171599_("front_paw_r_rot1",
                CubeListBuilder.m_171558_()
                    .m_171514_(0, 58)
                    .m_171481_(-1.32756F, -0.74906F, -1.33528F, 2.65512F, 1.49813F, 2.67058F),
                PartPose.m_171423_(0.0F, -0.74907F, 0.58622F, 0.10472F, 0.0F, 0.0F));
        return part;
    }

    /** hind_leg_r */
    private static PartDefinition boneHindLegR(PartDefinition parent) {
        // This hind leg is the mirror of hind_leg_l in pivot x alone. Its pitch is the same, so
        // both hind legs lean back by 19°.
        PartDefinition part = parent.m_171599_("hind_leg_r",
                CubeListBuilder.m_171558_(),
                PartPose.m_171423_(-3.588F, 0.0F, 4.55952F, 0.0F, 0.0F, 0.0F));
        part.m_171599_("hind_leg_r_rot0",
                CubeListBuilder.m_171558_()
                    .m_171514_(221, 0)
                    .m_171481_(-1.82988F, -3.32193F, -2.3449F, 3.65976F, 6.64387F, 4.68979F),
                PartPose.m_171423_(0.0F, 2.5403F, 0.65136F, -0.331613F, 0.0F, 0.0F));
        return part;
    }

    /** hind_shin_r */
    private static PartDefinition boneHindShinR(PartDefinition parent) {
        // Same offsets and 23° pitch as hind_shin_l; only the texture offset (38,52) differs.
        PartDefinition part = parent.m_171599_("hind_shin_r",
                CubeListBuilder.m_171558_(),
                PartPose.m_171423_(0.0F, 5.86224F, 2.60544F, 0.0F, 0.0F, 0.0F));
        part.m_171599_("hind_shin_r_rot0",
                CubeListBuilder.m_171558_()
                    .m_171514_(38, 52)
                    .m_171481_(-1.00464F, -2.50773F, -0.97704F, 2.00928F, 5.01547F, 1.95408F),
                PartPose.m_171423_(0.0F, 2.11692F, -0.78163F, 0.401426F, 0.0F, 0.0F));
        return part;
    }

    /** hind_paw_r */
    private static PartDefinition boneHindPawR(PartDefinition parent) {
        // The rest pivot trace matches hind_paw_l: y 22.56701 and z 7.16496, with x −3.588 instead
        // of 3.588.
        PartDefinition part = parent.m_171599_("hind_paw_r",
                CubeListBuilder.m_171558_()
                    .m_171514_(83, 45)
                    .m_171481_(-1.48902F, -1.04218F, -2.05178F, 2.97804F, 2.47517F, 4.10357F)
                    .m_171514_(155, 58)
                    .m_171481_(0.51667F, -0.37453F, -2.42632F, 0.61714F, 1.59583F, 1.00961F)
                    .m_171514_(159, 58)
                    .m_171481_(-0.30857F, -0.37453F, -2.42632F, 0.61714F, 1.59583F, 1.00961F)
                    .m_171514_(163, 58)
                    .m_171481_(-1.13381F, -0.37453F, -2.42632F, 0.61714F, 1.59583F, 1.00961F),
                PartPose.m_171423_(0.0F, 4.42925F, -2.60544F, 0.0F, 0.0F, 0.0F));
        part.m_171599_("hind_paw_r_rot1",
                CubeListBuilder.m_171558_()
                    .m_171514_(22, 58)
                    .m_171481_(-1.32756F, -0.74906F, -1.33528F, 2.65512F, 1.49813F, 2.67058F),
                PartPose.m_171423_(0.0F, -0.74907F, 0.58622F, 0.10472F, 0.0F, 0.0F));
        return part;
    }

    /** tail_01_1 */
    private static PartDefinition boneTail011(PartDefinition parent) {
        // Unlike the body and leg cubes, this tail cube is tilted on two axes at once: pitch
        // 0.603685 and yaw 0.621289, both about 35°. That turns it up and out to the +x side.
        PartDefinition part = parent.m_171599_("tail_01_1",
                CubeListBuilder.m_171558_(),
                PartPose.m_171423_(1.5214F, -1.7261F, 9.08517F, 0.0F, 0.0F, 0.0F));
        part.m_171599_("tail_01_1_rot0",
                CubeListBuilder.m_171558_()
                    .m_171514_(143, 43)
                    .m_171481_(-1.16886F, -1.13289F, -2.55398F, 2.33772F, 2.26579F, 5.10796F),
                PartPose.m_171423_(1.08334F, -1.28338F, 1.51335F, 0.603685F, 0.621289F, 0.0F));
        return part;
    }

    /** tail_01_2 */
    private static PartDefinition boneTail012(PartDefinition parent) {
        // Within one tail segment, several rot children are spaced along the curve. Here yaw rises
        // from 0.873304 to 1.028664 between the two cubes, while pitch eases from 0.580675 to
        // 0.549423.
        PartDefinition part = parent.m_171599_("tail_01_2",
                CubeListBuilder.m_171558_(),
                PartPose.m_171423_(2.15935F, -2.55806F, 3.01645F, 0.0F, 0.0F, 0.0F));
        part.m_171599_("tail_01_2_rot0",
                CubeListBuilder.m_171558_()
                    .m_171514_(217, 50)
                    .m_171481_(-1.5431F, -1.48459F, -1.73617F, 3.0862F, 2.96917F, 3.47234F),
                PartPose.m_171423_(0.91485F, -0.78317F, 0.76666F, 0.580675F, 0.873304F, 0.0F));
        part.m_171599_("tail_01_2_rot1",
                CubeListBuilder.m_171558_()
                    .m_171514_(231, 50)
                    .m_171481_(-1.79479F, -1.71786F, -1.70509F, 3.58959F, 3.43572F, 3.41018F),
                PartPose.m_171423_(2.87092F, -2.312F, 2.16279F, 0.549423F, 1.028664F, 0.0F));
        return part;
    }

    /** tail_01_3 */
    private static PartDefinition boneTail013(PartDefinition parent) {
        // The four cubes here carry most of tail 01's sideways sweep. Their x offsets reach
        // 9.53408, yaw climbs to 1.341898 (about 77°), and pitch falls from 0.498807 to 0.26948.
        PartDefinition part = parent.m_171599_("tail_01_3",
                CubeListBuilder.m_171558_(),
                PartPose.m_171423_(3.85613F, -3.01624F, 2.75621F, 0.0F, 0.0F, 0.0F));
        part.m_171599_("tail_01_3_rot0",
                CubeListBuilder.m_171558_()
                    .m_171514_(232, 33)
                    .m_171481_(-2.33053F, -2.18087F, -1.94841F, 4.66106F, 4.36175F, 3.89682F),
                PartPose.m_171423_(1.29126F, -0.76154F, 0.53568F, 0.498807F, 1.177555F, 0.0F));
        part.m_171599_("tail_01_3_rot1",
                CubeListBuilder.m_171558_()
                    .m_171514_(213, 33)
                    .m_171481_(-2.72059F, -2.50663F, -1.92664F, 5.44118F, 5.01324F, 3.85329F),
                PartPose.m_171423_(3.88616F, -2.13808F, 1.44424F, 0.427822F, 1.289256F, 0.0F));
        part.m_171599_("tail_01_3_rot2",
                CubeListBuilder.m_171558_()
                    .m_171514_(21, 23)
                    .m_171481_(-3.00564F, -2.73847F, -1.88369F, 6.01128F, 5.47694F, 3.76737F),
                PartPose.m_171423_(6.63134F, -3.29978F, 2.16031F, 0.348116F, 1.341898F, 0.0F));
        part.m_171599_("tail_01_3_rot3",
                CubeListBuilder.m_171558_()
                    .m_171514_(198, 23)
                    .m_171481_(-2.95207F, -2.69896F, -1.89259F, 5.90414F, 5.39793F, 3.78518F),
                PartPose.m_171423_(9.53408F, -4.25133F, 2.85192F, 0.26948F, 1.332046F, 0.0F));
        return part;
    }

    /** tail_01_4 */
    private static PartDefinition boneTail014(PartDefinition parent) {
        // The next segment's pivot is at x 10.97932, beyond the last tail_01_3 cube at x 9.53408.
        // Its cubes then shrink from 5.46389 to 1.76836 wide.
        PartDefinition part = parent.m_171599_("tail_01_4",
                CubeListBuilder.m_171558_(),
                PartPose.m_171423_(10.97932F, -4.66215F, 3.20368F, 0.0F, 0.0F, 0.0F));
        part.m_171599_("tail_01_4_rot0",
                CubeListBuilder.m_171558_()
                    .m_171514_(152, 34)
                    .m_171481_(-2.73194F, -2.53178F, -1.6234F, 5.46389F, 5.06356F, 3.2468F),
                PartPose.m_171423_(1.19492F, -0.26013F, 0.3569F, 0.205641F, 1.280549F, 0.0F));
        part.m_171599_("tail_01_4_rot1",
                CubeListBuilder.m_171558_()
                    .m_171514_(238, 42)
                    .m_171481_(-2.14975F, -1.96862F, -1.62878F, 4.2995F, 3.93725F, 3.25755F),
                PartPose.m_171423_(3.64255F, -0.73372F, 1.17668F, 0.157175F, 1.2151F, 0.0F));
        part.m_171599_("tail_01_4_rot2",
                CubeListBuilder.m_171558_()
                    .m_171514_(0, 51)
                    .m_171481_(-1.5498F, -1.40156F, -1.91849F, 3.0996F, 2.80313F, 3.83699F),
                PartPose.m_171423_(6.32703F, -1.13389F, 2.34895F, 0.117867F, 1.113284F, 0.0F));
        part.m_171599_("tail_01_4_rot3",
                CubeListBuilder.m_171558_()
                    .m_171514_(57, 58)
                    .m_171481_(-0.88418F, -0.76106F, -0.98084F, 1.76836F, 1.52211F, 1.96168F),
                PartPose.m_171423_(8.43915F, -1.39787F, 3.4706F, 0.093162F, 1.019121F, 0.0F));
        return part;
    }

    /** tail_01_5 */
    private static PartDefinition boneTail015(PartDefinition parent) {
        // With no rest rotation on any bone, the x offsets from body to this tip simply add:
        // 1.5214 + 2.15935 + 3.85613 + 10.97932 + 9.25477 = 27.77097.
        PartDefinition part = parent.m_171599_("tail_01_5",
                CubeListBuilder.m_171558_(),
                PartPose.m_171423_(9.25477F, -1.48735F, 3.97254F, 0.0F, 0.0F, 0.0F));
        part.m_171599_("tail_01_5_rot0",
                CubeListBuilder.m_171558_()
                    .m_171514_(196, 58)
                    .m_171481_(-0.70916F, -0.60616F, -0.05742F, 1.41832F, 1.21232F, 0.11484F),
                PartPose.m_171423_(0.04219F, -0.00443F, 0.02879F, 0.086573F, 0.971888F, 0.0F));
        part.m_171599_("tail_01_5_rot1",
                CubeListBuilder.m_171558_()
                    .m_171514_(187, 58)
                    .m_171481_(-0.43023F, -0.36161F, -0.58199F, 0.86047F, 0.72321F, 1.16399F),
                PartPose.m_171423_(0.51604F, -0.052F, 0.41647F, 0.076688F, 0.877204F, 0.0F));
        part.m_171599_("tail_01_5_rot2",
                CubeListBuilder.m_171558_()
                    .m_171514_(185, 60)
                    .m_171481_(-0.21153F, -0.17193F, -0.34212F, 0.42305F, 0.34388F, 0.68424F),
                PartPose.m_171423_(1.1828F, -0.11761F, 0.99593F, 0.069591F, 0.817251F, 0.0F));
        part.m_171599_("tail_01_5_rot3",
                CubeListBuilder.m_171558_()
                    .m_171514_(41, 61)
                    .m_171481_(-0.09722F, -0.07798F, -0.20868F, 0.19444F, 0.15595F, 0.41736F),
                PartPose.m_171423_(1.55757F, -0.15343F, 1.34416F, 0.07048F, 0.830344F, 0.0F));
        // This is the smallest cube in tail 01 at 0.10687 wide, spanning x from −0.05343 to
        // 0.05344 around its pivot.
        part.m_171599_("tail_01_5_rot4",
                CubeListBuilder.m_171558_()
                    .m_171514_(45, 59)
                    .m_171481_(-0.05343F, -0.04275F, -0.06353F, 0.10687F, 0.08549F, 0.12707F),
                PartPose.m_171423_(1.73971F, -0.17088F, 1.50921F, 0.072158F, 0.848704F, 0.0F));
        return part;
    }

    /** tail_02_1 */
    private static PartDefinition boneTail021(PartDefinition parent) {
        // Tail 02 climbs rather than sweeps: its segment pivots rise by −3.51541, −4.67589 and
        // −11.14541 in y, and its cubes' pitch grows from 0.527409 toward 1.12.
        PartDefinition part = parent.m_171599_("tail_02_1",
                CubeListBuilder.m_171558_(),
                PartPose.m_171423_(0.61358F, -1.7261F, 8.93666F, 0.0F, 0.0F, 0.0F));
        part.m_171599_("tail_02_1_rot0",
                CubeListBuilder.m_171558_()
                    .m_171514_(153, 51)
                    .m_171481_(-1.16886F, -1.1344F, -2.03631F, 2.33772F, 2.26879F, 4.07263F),
                PartPose.m_171423_(0.29352F, -0.87728F, 1.47733F, 0.527409F, 0.196125F, 0.0F));
        part.m_171599_("tail_02_1_rot1",
                CubeListBuilder.m_171558_()
                    .m_171514_(14, 51)
                    .m_171481_(-1.24388F, -1.2009F, -2.00983F, 2.48775F, 2.40179F, 4.01965F),
                PartPose.m_171423_(0.95783F, -2.63498F, 4.38085F, 0.538554F, 0.254361F, 0.0F));
        return part;
    }

    /** tail_02_2 */
    private static PartDefinition boneTail022(PartDefinition parent) {
        PartDefinition part = parent.m_171599_("tail_02_2",
                CubeListBuilder.m_171558_(),
                PartPose.m_171423_(1.32862F, -3.51541F, 5.80703F, 0.0F, 0.0F, 0.0F));
        // Both cubes keep yaw under 0.41 rad, much less than tail 01's, so this tail stays close
        // to the centre line.
        part.m_171599_("tail_02_2_rot0",
                CubeListBuilder.m_171558_()
                    .m_171514_(221, 42)
                    .m_171481_(-1.69112F, -1.62495F, -2.36855F, 3.38224F, 3.2499F, 4.73711F),
                PartPose.m_171423_(0.58121F, -1.14963F, 1.62709F, 0.587111F, 0.343076F, 0.0F));
        part.m_171599_("tail_02_2_rot1",
                CubeListBuilder.m_171558_()
                    .m_171514_(170, 34)
                    .m_171481_(-2.064F, -1.95338F, -2.28996F, 4.12799F, 3.90676F, 4.57991F),
                PartPose.m_171423_(1.796F, -3.48758F, 4.7284F, 0.637439F, 0.405915F, 0.0F));
        return part;
    }

    /** tail_02_3 */
    private static PartDefinition boneTail023(PartDefinition parent) {
        PartDefinition part = parent.m_171599_("tail_02_3",
                CubeListBuilder.m_171558_(),
                PartPose.m_171423_(2.42959F, -4.67589F, 6.20261F, 0.0F, 0.0F, 0.0F));
        // Pitch climbs from 0.710382 to 1.012694 across the four cubes, while their y offsets drop
        // to −9.65439. This makes tail_02_3 the steepest rise in the chain.
        part.m_171599_("tail_02_3_rot0",
                CubeListBuilder.m_171558_()
                    .m_171514_(218, 23)
                    .m_171481_(-2.45433F, -2.28478F, -2.31371F, 4.90867F, 4.56956F, 4.62741F),
                PartPose.m_171423_(0.66801F, -1.31759F, 1.37839F, 0.710382F, 0.451281F, 0.0F));
        part.m_171599_("tail_02_3_rot1",
                CubeListBuilder.m_171558_()
                    .m_171514_(152, 14)
                    .m_171481_(-3.00309F, -2.73642F, -2.24833F, 6.00617F, 5.47284F, 4.49667F),
                PartPose.m_171423_(1.9316F, -3.9855F, 3.90552F, 0.804578F, 0.477639F, 0.0F));
        part.m_171599_("tail_02_3_rot2",
                CubeListBuilder.m_171558_()
                    .m_171514_(49, 16)
                    .m_171481_(-3.00564F, -2.73847F, -2.17181F, 6.01128F, 5.47694F, 4.34363F),
                PartPose.m_171423_(3.05934F, -6.76462F, 6.03396F, 0.910916F, 0.498557F, 0.0F));
        part.m_171599_("tail_02_3_rot3",
                CubeListBuilder.m_171558_()
                    .m_171514_(152, 24)
                    .m_171481_(-2.77446F, -2.56557F, -2.08564F, 5.54892F, 5.13115F, 4.17127F),
                PartPose.m_171423_(4.05763F, -9.65439F, 7.79041F, 1.012694F, 0.539038F, 0.0F));
        return part;
    }

    /** tail_02_4 */
    private static PartDefinition boneTail024(PartDefinition parent) {
        // The pivot at y −11.14541 lies above the last tail_02_3 cube at −9.65439, following the
        // upward run of the chain.
        PartDefinition part = parent.m_171599_("tail_02_4",
                CubeListBuilder.m_171558_(),
                PartPose.m_171423_(4.53545F, -11.14541F, 8.58927F, 0.0F, 0.0F, 0.0F));
        part.m_171599_("tail_02_4_rot0",
                CubeListBuilder.m_171558_()
                    .m_171514_(107, 35)
                    .m_171481_(-2.2395F, -2.05565F, -2.06878F, 4.479F, 4.11129F, 4.13756F),
                PartPose.m_171423_(0.47488F, -1.54352F, 0.65014F, 1.090018F, 0.630862F, 0.0F));
        part.m_171599_("tail_02_4_rot1",
                CubeListBuilder.m_171558_()
                    .m_171514_(125, 51)
                    .m_171481_(-1.5498F, -1.40156F, -1.87857F, 3.0996F, 2.80313F, 3.75713F),
                PartPose.m_171423_(1.4394F, -4.54501F, 1.80883F, 1.120431F, 0.769585F, 0.0F));
        part.m_171599_("tail_02_4_rot2",
                CubeListBuilder.m_171558_()
                    .m_171514_(65, 58)
                    .m_171481_(-0.86725F, -0.74601F, -0.96052F, 1.7345F, 1.49201F, 1.92103F),
                PartPose.m_171423_(2.19767F, -6.69705F, 2.52972F, 1.112145F, 0.889937F, 0.0F));
        part.m_171599_("tail_02_4_rot3",
                CubeListBuilder.m_171558_()
                    .m_171514_(37, 59)
                    .m_171481_(-0.55464F, -0.47011F, -0.30429F, 1.10929F, 0.94022F, 0.60857F),
                PartPose.m_171423_(2.62541F, -7.79515F, 2.8707F, 1.096869F, 0.922911F, 0.0F));
        return part;
    }

    /** tail_02_5 */
    private static PartDefinition boneTail025(PartDefinition parent) {
        // The cubes taper from 0.62414 to 0.10687 wide. Their pitch stays near 1.07 rad and their
        // yaw near 0.93 rad, so the tip keeps a single direction.
        PartDefinition part = parent.m_171599_("tail_02_5",
                CubeListBuilder.m_171558_(),
                PartPose.m_171423_(2.72923F, -8.04902F, 2.94928F, 0.0F, 0.0F, 0.0F));
        part.m_171599_("tail_02_5_rot0",
                CubeListBuilder.m_171558_()
                    .m_171514_(188, 60)
                    .m_171481_(-0.31207F, -0.25926F, -0.25642F, 0.62414F, 0.51853F, 0.51284F),
                PartPose.m_171423_(0.08857F, -0.21008F, 0.06634F, 1.085982F, 0.927859F, 0.0F));
        part.m_171599_("tail_02_5_rot1",
                CubeListBuilder.m_171558_()
                    .m_171514_(38, 61)
                    .m_171481_(-0.21153F, -0.17194F, -0.31439F, 0.42305F, 0.34388F, 0.62877F),
                PartPose.m_171423_(0.29033F, -0.67992F, 0.21624F, 1.074427F, 0.934949F, 0.0F));
        part.m_171599_("tail_02_5_rot2",
                CubeListBuilder.m_171558_()
                    .m_171514_(43, 61)
                    .m_171481_(-0.09722F, -0.07797F, -0.19275F, 0.19444F, 0.15595F, 0.38551F),
                PartPose.m_171423_(0.47164F, -1.09183F, 0.34885F, 1.066561F, 0.946618F, 0.0F));
        part.m_171599_("tail_02_5_rot3",
                CubeListBuilder.m_171558_()
                    .m_171514_(45, 60)
                    .m_171481_(-0.05344F, -0.04275F, -0.05842F, 0.10687F, 0.08549F, 0.11684F),
                PartPose.m_171423_(0.56044F, -1.28957F, 0.41257F, 1.0636F, 0.954103F, 0.0F));
        return part;
    }

    /** tail_03_1 */
    private static PartDefinition boneTail031(PartDefinition parent) {
        // Tail 03 starts at the mirror of tail 02's attachment point, but its later offsets
        // differ. Tail_03_2 sits at (−1.74327, −3.37326, 2.33225), while tail_02_2 sits at
        // (1.32862, −3.51541, 5.80703), so an edit to one tail never implies a matching edit to
        // the other.
        PartDefinition part = parent.m_171599_("tail_03_1",
                CubeListBuilder.m_171558_(),
                PartPose.m_171423_(-0.61358F, -1.7261F, 8.93666F, 0.0F, 0.0F, 0.0F));
        part.m_171599_("tail_03_1_rot0",
                CubeListBuilder.m_171558_()
                    .m_171514_(214, 57)
                    .m_171481_(-1.16886F, -1.13451F, -1.41036F, 2.33772F, 2.26901F, 2.82073F),
                PartPose.m_171423_(-0.42833F, -0.83154F, 0.61075F, 0.839582F, -0.611602F, 0.0F));
        part.m_171599_("tail_03_1_rot1",
                CubeListBuilder.m_171558_()
                    .m_171514_(225, 57)
                    .m_171481_(-1.21669F, -1.17524F, -1.40507F, 2.43338F, 2.35049F, 2.81013F),
                PartPose.m_171423_(-1.29996F, -2.51817F, 1.77688F, 0.877419F, -0.673656F, 0.0F));
        return part;
    }

    /** tail_03_2 */
    private static PartDefinition boneTail032(PartDefinition parent) {
        PartDefinition part = parent.m_171599_("tail_03_2",
                CubeListBuilder.m_171558_(),
                PartPose.m_171423_(-1.74327F, -3.37326F, 2.33225F, 0.0F, 0.0F, 0.0F));
        part.m_171599_("tail_03_2_rot0",
                CubeListBuilder.m_171558_()
                    .m_171514_(139, 51)
                    .m_171481_(-1.65927F, -1.59475F, -1.69406F, 3.31855F, 3.18951F, 3.38812F),
                PartPose.m_171423_(-0.60152F, -1.14493F, 0.53812F, 0.956774F, -0.84097F, 0.0F));
        part.m_171599_("tail_03_2_rot1",
                CubeListBuilder.m_171558_()
                    .m_171514_(158, 43)
                    .m_171481_(-1.96321F, -1.86588F, -1.69653F, 3.92642F, 3.73176F, 3.39308F),
                PartPose.m_171423_(-1.81673F, -3.47735F, 1.50341F, 1.008842F, -0.96271F, 0.0F));
        return part;
    }

    /** tail_03_3 */
    private static PartDefinition boneTail033(PartDefinition parent) {
        // Pitch stays between about 1.02 and 1.07 rad while yaw swings from −1.053368 back to
        // −0.789249 across the four cubes. The tail turns back toward the centre as it rises.
        PartDefinition part = parent.m_171599_("tail_03_3",
                CubeListBuilder.m_171558_(),
                PartPose.m_171423_(-2.43042F, -4.66483F, 1.93059F, 0.0F, 0.0F, 0.0F));
        part.m_171599_("tail_03_3_rot0",
                CubeListBuilder.m_171558_()
                    .m_171514_(125, 35)
                    .m_171481_(-2.43394F, -2.26762F, -1.81903F, 4.86787F, 4.53523F, 3.63806F),
                PartPose.m_171423_(-0.66217F, -1.32193F, 0.37688F, 1.047939F, -1.053368F, 0.0F));
        part.m_171599_("tail_03_3_rot1",
                CubeListBuilder.m_171558_()
                    .m_171514_(172, 24)
                    .m_171481_(-2.93396F, -2.68073F, -1.83731F, 5.86792F, 5.36144F, 3.67461F),
                PartPose.m_171423_(-1.97162F, -3.99662F, 1.12143F, 1.067731F, -1.054214F, 0.0F));
        part.m_171599_("tail_03_3_rot2",
                CubeListBuilder.m_171558_()
                    .m_171514_(112, 25)
                    .m_171481_(-3.00564F, -2.73846F, -1.90517F, 6.01128F, 5.47694F, 3.81034F),
                PartPose.m_171423_(-3.2591F, -6.75756F, 1.9424F, 1.062548F, -0.95468F, 0.0F));
        part.m_171599_("tail_03_3_rot3",
                CubeListBuilder.m_171558_()
                    .m_171514_(132, 25)
                    .m_171481_(-2.85234F, -2.62452F, -2.03082F, 5.70467F, 5.24904F, 4.06163F),
                PartPose.m_171423_(-4.48326F, -9.51763F, 2.98378F, 1.023031F, -0.789249F, 0.0F));
        return part;
    }

    /** tail_03_4 */
    private static PartDefinition boneTail034(PartDefinition parent) {
        // Pitch drops from 0.936199 to 0.691919 along these cubes, unlike tail 02 where it keeps
        // rising. This is another place where the two central tails differ.
        PartDefinition part = parent.m_171599_("tail_03_4",
                CubeListBuilder.m_171558_(),
                PartPose.m_171423_(-5.07297F, -10.87949F, 3.56896F, 0.0F, 0.0F, 0.0F));
        part.m_171599_("tail_03_4_rot0",
                CubeListBuilder.m_171558_()
                    .m_171514_(70, 16)
                    .m_171481_(-2.35605F, -2.16828F, -2.71135F, 4.71209F, 4.33656F, 5.4227F),
                PartPose.m_171423_(-0.76077F, -1.83272F, 1.11427F, 0.936199F, -0.599061F, 0.0F));
        part.m_171599_("tail_03_4_rot1",
                CubeListBuilder.m_171558_()
                    .m_171514_(173, 43)
                    .m_171481_(-1.5498F, -1.40156F, -2.143F, 3.0996F, 2.80313F, 4.286F),
                PartPose.m_171423_(-2.07453F, -5.01267F, 3.34381F, 0.820727F, -0.455973F, 0.0F));
        part.m_171599_("tail_03_4_rot2",
                CubeListBuilder.m_171558_()
                    .m_171514_(247, 57)
                    .m_171481_(-0.86725F, -0.746F, -1.16805F, 1.7345F, 1.49201F, 2.3361F),
                PartPose.m_171423_(-2.89788F, -7.00392F, 5.13702F, 0.729598F, -0.385284F, 0.0F));
        part.m_171599_("tail_03_4_rot3",
                CubeListBuilder.m_171558_()
                    .m_171514_(41, 59)
                    .m_171481_(-0.66446F, -0.56667F, -0.08595F, 1.32892F, 1.13333F, 0.1719F),
                PartPose.m_171423_(-3.24053F, -7.81882F, 5.98613F, 0.691919F, -0.358542F, 0.0F));
        return part;
    }

    /** tail_03_5 */
    private static PartDefinition boneTail035(PartDefinition parent) {
        // Tail 03's tip cubes taper from 0.79962 to 0.10687 wide, with pitch around 0.55–0.61 and
        // yaw near −0.3.
        PartDefinition part = parent.m_171599_("tail_03_5",
                CubeListBuilder.m_171558_(),
                PartPose.m_171423_(-3.26127F, -7.86778F, 6.04146F, 0.0F, 0.0F, 0.0F));
        part.m_171599_("tail_03_5_rot0",
                CubeListBuilder.m_171558_()
                    .m_171514_(173, 60)
                    .m_171481_(-0.39981F, -0.33521F, -0.59548F, 0.79962F, 0.67042F, 1.19096F),
                PartPose.m_171423_(-0.14672F, -0.33015F, 0.44926F, 0.609759F, -0.315666F, 0.0F));
        part.m_171599_("tail_03_5_rot1",
                CubeListBuilder.m_171558_()
                    .m_171514_(191, 60)
                    .m_171481_(-0.21152F, -0.17194F, -0.39941F, 0.42305F, 0.34388F, 0.7988F),
                PartPose.m_171423_(-0.38518F, -0.85806F, 1.2103F, 0.546653F, -0.286161F, 0.0F));
        part.m_171599_("tail_03_5_rot2",
                CubeListBuilder.m_171558_()
                    .m_171514_(93, 61)
                    .m_171481_(-0.09722F, -0.07797F, -0.2422F, 0.19444F, 0.15595F, 0.48441F),
                PartPose.m_171423_(-0.53107F, -1.17348F, 1.70387F, 0.555177F, -0.289516F, 0.0F));
        part.m_171599_("tail_03_5_rot3",
                CubeListBuilder.m_171558_()
                    .m_171514_(45, 61)
                    .m_171481_(-0.05343F, -0.04274F, -0.07455F, 0.10687F, 0.08549F, 0.1491F),
                PartPose.m_171423_(-0.6016F, -1.32718F, 1.93919F, 0.572136F, -0.296904F, 0.0F));
        return part;
    }

    /** tail_04_1 */
    private static PartDefinition boneTail041(PartDefinition parent) {
        // Tail 04 starts at the mirror of tail 01's attachment point but stays low. Its next
        // pivots drop only −0.81065 and −1.15417 in y, compared with tail 01's −2.55806 and
        // −3.01624.
        PartDefinition part = parent.m_171599_("tail_04_1",
                CubeListBuilder.m_171558_(),
                PartPose.m_171423_(-1.5214F, -1.7261F, 9.08517F, 0.0F, 0.0F, 0.0F));
        part.m_171599_("tail_04_1_rot0",
                CubeListBuilder.m_171558_()
                    .m_171514_(105, 52)
                    .m_171481_(-1.16886F, -1.13461F, -1.65146F, 2.33772F, 2.26923F, 3.30291F),
                PartPose.m_171423_(-0.72383F, -0.2022F, 1.13133F, 0.149423F, -0.569179F, 0.0F));
        part.m_171599_("tail_04_1_rot1",
                CubeListBuilder.m_171558_()
                    .m_171514_(202, 57)
                    .m_171481_(-1.19403F, -1.15396F, -1.71067F, 2.38806F, 2.30793F, 3.42135F),
                PartPose.m_171423_(-2.2262F, -0.60752F, 3.42958F, 0.143805F, -0.588348F, 0.0F));
        return part;
    }

    /** tail_04_2 */
    private static PartDefinition boneTail042(PartDefinition parent) {
        PartDefinition part = parent.m_171599_("tail_04_2",
                CubeListBuilder.m_171558_(),
                PartPose.m_171423_(-3.00474F, -0.81065F, 4.59651F, 0.0F, 0.0F, 0.0F));
        part.m_171599_("tail_04_2_rot0",
                CubeListBuilder.m_171558_()
                    .m_171514_(0, 43)
                    .m_171481_(-1.61745F, -1.5551F, -2.22412F, 3.23491F, 3.1102F, 4.44824F),
                PartPose.m_171423_(-1.19239F, -0.2711F, 1.49431F, 0.140865F, -0.673492F, 0.0F));
        part.m_171599_("tail_04_2_rot1",
                CubeListBuilder.m_171558_()
                    .m_171514_(24, 33)
                    .m_171481_(-1.89377F, -1.80512F, -2.24421F, 3.78754F, 3.61024F, 4.48843F),
                PartPose.m_171423_(-3.65614F, -0.84818F, 4.43648F, 0.157492F, -0.72058F, 0.0F));
        return part;
    }

    /** tail_04_3 */
    private static PartDefinition boneTail043(PartDefinition parent) {
        // The four cubes sweep out to x −10.52937, while yaw deepens from −0.782753 to −1.066226
        // and pitch rises slightly.
        PartDefinition part = parent.m_171599_("tail_04_3",
                CubeListBuilder.m_171558_(),
                PartPose.m_171423_(-4.92749F, -1.15417F, 5.88434F, 0.0F, 0.0F, 0.0F));
        part.m_171599_("tail_04_3_rot0",
                CubeListBuilder.m_171558_()
                    .m_171514_(41, 26)
                    .m_171481_(-2.4137F, -2.25071F, -2.47828F, 4.8274F, 4.50142F, 4.95657F),
                PartPose.m_171423_(-1.51294F, -0.41482F, 1.52096F, 0.191004F, -0.782753F, 0.0F));
        part.m_171599_("tail_04_3_rot1",
                CubeListBuilder.m_171558_()
                    .m_171514_(204, 12)
                    .m_171481_(-2.8848F, -2.64089F, -2.44696F, 5.76959F, 5.28178F, 4.89392F),
                PartPose.m_171423_(-4.51789F, -1.32168F, 4.30547F, 0.244735F, -0.865267F, 0.0F));
        part.m_171599_("tail_04_3_rot2",
                CubeListBuilder.m_171558_()
                    .m_171514_(226, 12)
                    .m_171481_(-3.00564F, -2.73847F, -2.37088F, 6.01128F, 5.47694F, 4.74176F),
                PartPose.m_171423_(-7.52398F, -2.40356F, 6.62235F, 0.311261F, -0.965949F, 0.0F));
        part.m_171599_("tail_04_3_rot3",
                CubeListBuilder.m_171558_()
                    .m_171514_(91, 16)
                    .m_171481_(-2.86606F, -2.63484F, -2.26002F, 5.73212F, 5.26967F, 4.52004F),
                PartPose.m_171423_(-10.52937F, -3.67552F, 8.49322F, 0.379824F, -1.066226F, 0.0F));
        return part;
    }

    /** tail_04_4 */
    private static PartDefinition boneTail044(PartDefinition parent) {
        // The pivot at x −12.07753 is the largest single bone offset in the model. It places this
        // segment past the last tail_04_3 cube.
        PartDefinition part = parent.m_171599_("tail_04_4",
                CubeListBuilder.m_171558_(),
                PartPose.m_171423_(-12.07753F, -4.38154F, 9.34819F, 0.0F, 0.0F, 0.0F));
        part.m_171599_("tail_04_4_rot0",
                CubeListBuilder.m_171558_()
                    .m_171514_(0, 23)
                    .m_171481_(-2.36875F, -2.18055F, -2.78009F, 4.73749F, 4.36109F, 5.56019F),
                PartPose.m_171423_(-1.989F, -1.04256F, 0.91343F, 0.444536F, -1.140285F, 0.0F));
        part.m_171599_("tail_04_4_rot1",
                CubeListBuilder.m_171558_()
                    .m_171514_(202, 50)
                    .m_171481_(-1.5498F, -1.40157F, -2.07947F, 3.0996F, 2.80313F, 4.15894F),
                PartPose.m_171423_(-5.46887F, -2.94428F, 2.50272F, 0.4847F, -1.145348F, 0.0F));
        part.m_171599_("tail_04_4_rot2",
                CubeListBuilder.m_171558_()
                    .m_171514_(73, 58)
                    .m_171481_(-0.86724F, -0.74601F, -1.09074F, 1.7345F, 1.49201F, 2.18149F),
                PartPose.m_171423_(-7.67201F, -4.23489F, 3.51896F, 0.496572F, -1.126019F, 0.0F));
        part.m_171599_("tail_04_4_rot3",
                CubeListBuilder.m_171558_()
                    .m_171514_(177, 60)
                    .m_171481_(-0.62295F, -0.53008F, -0.19792F, 1.24589F, 1.06015F, 0.39584F),
                PartPose.m_171423_(-8.66291F, -4.83138F, 3.99492F, 0.500595F, -1.104945F, 0.0F));
        return part;
    }

    /** tail_04_5 */
    private static PartDefinition boneTail045(PartDefinition parent) {
        // Summing x offsets from body to this tip gives −1.5214 − 3.00474 − 4.92749 − 12.07753 −
        // 8.80317 = −30.33433. That is further out than tail 01's 27.77097, so tails 01 and 04 are
        // not mirror images despite their mirrored roots.
        PartDefinition part = parent.m_171599_("tail_04_5",
                CubeListBuilder.m_171558_(),
                PartPose.m_171423_(-8.80317F, -4.91727F, 4.06544F, 0.0F, 0.0F, 0.0F));
        part.m_171599_("tail_04_5_rot0",
                CubeListBuilder.m_171558_()
                    .m_171514_(181, 60)
                    .m_171481_(-0.36033F, -0.30103F, -0.46105F, 0.72066F, 0.60206F, 0.92209F),
                PartPose.m_171423_(-0.34645F, -0.21616F, 0.16934F, 0.510902F, -1.116156F, 0.0F));
        part.m_171599_("tail_04_5_rot1",
                CubeListBuilder.m_171558_()
                    .m_171514_(194, 60)
                    .m_171481_(-0.21152F, -0.17194F, -0.37525F, 0.42305F, 0.34388F, 0.7505F),
                PartPose.m_171423_(-0.97162F, -0.60883F, 0.47317F, 0.518354F, -1.121229F, 0.0F));
        part.m_171599_("tail_04_5_rot2",
                CubeListBuilder.m_171558_()
                    .m_171514_(95, 61)
                    .m_171481_(-0.09722F, -0.07798F, -0.22958F, 0.19444F, 0.15595F, 0.45915F),
                PartPose.m_171423_(-1.41414F, -0.88907F, 0.6899F, 0.514998F, -1.105472F, 0.0F));
        // This is the last and smallest cube of tail 04 (0.10687 × 0.08549 × 0.14179). Its yaw of
        // −1.092271 continues the sideways direction of the earlier tip cubes.
        part.m_171599_("tail_04_5_rot3",
                CubeListBuilder.m_171558_()
                    .m_171514_(97, 61)
                    .m_171481_(-0.05344F, -0.04274F, -0.0709F, 0.10687F, 0.08549F, 0.14179F),
                PartPose.m_171423_(-1.62695F, -1.02375F, 0.79757F, 0.510766F, -1.092271F, 0.0F));
        return part;
    }

}
