/*
 * Builds the fixed part tree and box geometry of an entity model whose texture is 128 by 128
 * pixels, and returns it as a LayerDefinition. create calls one private builder per bone and hands
 * each the part it should hang under, so the order of calls lays out the hierarchy: an empty root,
 * body and thighs under it, chest under body, head and arms under chest, then face pieces, hair,
 * ears, skirt, ribbons and three six-segment tail chains further down. Each builder attaches its
 * part with an offset and rotation relative to its parent and adds boxes that share that pose.
 * Boxes that need an angle of their own are hung as extra child parts. No state is kept between
 * calls, so each create call builds a separate mesh.
 */
package com.teldavo.cultivation.client.model.qingqiu;

import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;

/**
 * All members are static and the constructor is private, so callers reach create directly and
 * never hold an instance.
 */
public final class QingqiuDaughterLayer {
   private QingqiuDaughterLayer() {
   }

   /**
    * Each call starts a new MeshDefinition, so the returned layer shares no part objects with an
    * earlier call. A builder can only run after its parent's builder, because it takes the
    * PartDefinition that builder returned; for example, the head line cannot move above the chest
    * line, since partChest would not yet exist. Builders whose result is dropped, such as hands,
    * feet, eyes and the last tail segments, are leaves that nothing else hangs from.
    */
   public static LayerDefinition create() {
      MeshDefinition mesh = new MeshDefinition();
      // The mesh's own top part receives only the root part, so every other part lies below root
      // and moves with it.
      PartDefinition parts = mesh.m_171576_();
      PartDefinition partRoot = boneRoot(parts);
      // Body and chest form a spine: a rotation later set on body carries chest, head, arms,
      // skirt, ribbons and all three tails, because all of them sit below it.
      PartDefinition partBody = boneBody(partRoot);
      PartDefinition partChest = boneChest(partBody);
      // Head hangs from chest, so it picks up any chest turn on top of its own.
      PartDefinition partHead = boneHead(partChest);
      // Arms hang from chest rather than body, so turning the chest alone swings both arms and the
      // head together while the skirt and ribbons stay with the body.
      PartDefinition partUpperArmL = boneUpperArmL(partChest);
      // The forearm is built from the upper arm's part, and hand and sleeve from the forearm's,
      // giving a three-level chain per arm.
      PartDefinition partForearmL = boneForearmL(partUpperArmL);
      boneHandL(partForearmL);
      boneSleeveL(partForearmL);
      // Thighs are children of root, not body, so bending the body does not move the legs; both
      // thighs sit at the same height offset as the body pivot (5.9 above root), so hip and waist
      // pivots share one level.
      PartDefinition partThighL = boneThighL(partRoot);
      PartDefinition partShinL = boneShinL(partThighL);
      boneFootL(partShinL);
      // Skirt panels and ribbons hang from body, so they follow the torso but not the thighs.
      boneSkirtFrontL(partBody);
      boneSkirtBackL(partBody);
      boneRibbonL(partBody);
      // The right arm chain repeats the left one in the same order; only the upper arm's x offset
      // and roll differ in sign.
      PartDefinition partUpperArmR = boneUpperArmR(partChest);
      PartDefinition partForearmR = boneForearmR(partUpperArmR);
      boneHandR(partForearmR);
      boneSleeveR(partForearmR);
      // The right leg repeats the left with the thigh's x offset negated; shin and foot use the
      // same offsets on both sides.
      PartDefinition partThighR = boneThighR(partRoot);
      PartDefinition partShinR = boneShinR(partThighR);
      boneFootR(partShinR);
      boneSkirtFrontR(partBody);
      boneSkirtBackR(partBody);
      boneRibbonR(partBody);
      // Eyes, side hair, ears and back hair all hang from head, so each follows any head rotation.
      boneEyeL(partHead);
      boneEyeR(partHead);
      boneHairSideL(partHead);
      boneHairSideR(partHead);
      // Each ear is two levels, a base and a tip built on the base's part, so a rotation on the
      // base carries the tip while the tip can still turn on its own.
      PartDefinition partEarLBase = boneEarLBase(partHead);
      boneEarLTip(partEarLBase);
      PartDefinition partEarRBase = boneEarRBase(partHead);
      boneEarRTip(partEarRBase);
      // Back hair is also two levels: the tip panels hang from hair_back's part.
      PartDefinition partHairBack = boneHairBack(partHead);
      boneHairBackTip(partHairBack);
      // All three tail chains start from the same tail_root; within a chain each segment is the
      // parent of the next, so a rotation on segment 1 carries segments 2 to 6, while the three
      // chains do not move each other.
      PartDefinition partTailRoot = boneTailRoot(partBody);
      PartDefinition partTail011 = boneTail011(partTailRoot);
      PartDefinition partTail012 = boneTail012(partTail011);
      PartDefinition partTail013 = boneTail013(partTail012);
      PartDefinition partTail014 = boneTail014(partTail013);
      PartDefinition partTail015 = boneTail015(partTail014);
      boneTail016(partTail015);
      // The second chain is built in the same pattern as the first, six segments each built on the
      // one before.
      PartDefinition partTail021 = boneTail021(partTailRoot);
      PartDefinition partTail022 = boneTail022(partTail021);
      PartDefinition partTail023 = boneTail023(partTail022);
      PartDefinition partTail024 = boneTail024(partTail023);
      PartDefinition partTail025 = boneTail025(partTail024);
      boneTail026(partTail025);
      // The third chain repeats the second with x offsets and the y and z rotations negated, so
      // the two side chains lie on opposite sides of the first.
      PartDefinition partTail031 = boneTail031(partTailRoot);
      PartDefinition partTail032 = boneTail032(partTail031);
      PartDefinition partTail033 = boneTail033(partTail032);
      PartDefinition partTail034 = boneTail034(partTail033);
      PartDefinition partTail035 = boneTail035(partTail034);
      boneTail036(partTail035);
      // The two 128 values are the texture width and height that every texture offset below is
      // measured against.
      return LayerDefinition.m_171565_(mesh, 128, 128);
   }

   /**
    * Root carries no boxes; its only effect is a pivot at y 24. Model y grows downward, so parts
    * with negative y offsets below it stand above this point. Traced through the left leg: 24 -
    * 5.9 (thigh) + 2.75 (shin) + 2.25 (foot) + 0.90 (bottom of the sole box) = 24.0, so the soles
    * end exactly at root's height.
    */
   private static PartDefinition boneRoot(PartDefinition parent) {
      // Each pose in this class gives the offset from the parent's pivot as x, y, z and then
      // rotations in radians about x, y and z; here only y is non-zero.
      PartDefinition part = parent.m_171599_(
         "root", CubeListBuilder.m_171558_(), PartPose.m_171423_(0.0F, 24.0F, 0.0F, 0.0F, 0.0F, 0.0F)
      );
      return part;
   }

   /**
    * Body pivot sits 5.9 above root, 18.1 in mesh terms. All boxes added through one
    * CubeListBuilder share the part's pose, so boxes that need their own angle are added as child
    * parts instead, as body_rot1 and body_rot2 are here.
    */
   private static PartDefinition boneBody(PartDefinition parent) {
      // The main slab is 4.36 wide, 0.75 tall and 2.64 deep, centred on the pivot in x and z and
      // spanning y -1.31 to -0.56; the two tiny boxes sit stacked on its front face, the second at
      // z -1.85 just ahead of the first at z -1.73. Each texture offset placed before a box picks
      // where in the texture that box's faces are read from.
      PartDefinition part = parent.m_171599_(
         "body",
         CubeListBuilder.m_171558_()
            .m_171514_(16, 9)
            .m_171481_(-2.18F, -1.31F, -1.32F, 4.36F, 0.75F, 2.64F)
            .m_171514_(48, 25)
            .m_171481_(-0.23F, -1.19F, -1.73F, 0.46F, 0.57F, 0.19F)
            .m_171514_(54, 25)
            .m_171481_(-0.14F, -1.08F, -1.85F, 0.28F, 0.36F, 0.13F),
         PartPose.m_171423_(0.0F, -5.9F, 0.0F, 0.0F, 0.0F, 0.0F)
      );
      // body_rot1 and body_rot2 form a left/right pair: the same box, x offsets +0.53 and -0.53,
      // and opposite rolls of 0.226893 rad (about 13 degrees). The box runs -0.41 to 0.41 around
      // its pivot, so the roll turns it in place instead of swinging it around.
      part.m_171599_(
         "body_rot1",
         CubeListBuilder.m_171558_().m_171514_(30, 25).m_171481_(-0.41F, -0.245F, -0.11F, 0.82F, 0.49F, 0.22F),
         PartPose.m_171423_(0.53F, -0.895F, -1.52F, 0.0F, 0.0F, -0.226893F)
      );
      part.m_171599_(
         "body_rot2",
         CubeListBuilder.m_171558_().m_171514_(33, 25).m_171481_(-0.41F, -0.245F, -0.11F, 0.82F, 0.49F, 0.22F),
         PartPose.m_171423_(-0.53F, -0.895F, -1.52F, 0.0F, 0.0F, 0.226893F)
      );
      // The body part is returned because chest, skirt, ribbons and tail_root are all built on it.
      return part;
   }

   /**
    * Chest pivot is 2.4 above body, 15.7 in mesh terms. The body slab's top (-1.31 from body) is
    * 1.09 below the chest pivot, and the main chest box reaches down to 1.8, so the two boxes
    * overlap by 1.8 - 1.09 = 0.71 and no gap opens between them.
    */
   private static PartDefinition boneChest(PartDefinition parent) {
      // The four small boxes starting at y -2.65 sit on top of the chest: two span x at the back
      // (z 0.6) and front (z -0.79), and two span z at x 0.66 and -0.9, outlining a rectangle. The
      // head's pivot is placed at that same height, 2.65 above the chest pivot.
      PartDefinition part = parent.m_171599_(
         "chest",
         CubeListBuilder.m_171558_()
            .m_171514_(58, 0)
            .m_171481_(-2.12F, -2.2F, -1.15F, 4.24F, 4.0F, 2.3F)
            .m_171514_(98, 14)
            .m_171481_(-1.99F, -2.47F, -1.08F, 3.98F, 0.35F, 2.16F)
            .m_171514_(21, 25)
            .m_171481_(-0.87F, -2.65F, 0.6F, 1.74F, 0.44F, 0.28F)
            .m_171514_(26, 25)
            .m_171481_(-0.73F, -2.65F, -0.79F, 1.46F, 0.27F, 0.18F)
            .m_171514_(82, 22)
            .m_171481_(0.66F, -2.65F, -0.66F, 0.24F, 0.4F, 1.27F)
            .m_171514_(43, 23)
            .m_171481_(-0.9F, -2.65F, -0.66F, 0.24F, 0.4F, 1.27F),
         PartPose.m_171423_(0.0F, -2.4F, 0.0F, 0.0F, 0.0F, 0.0F)
      );
      // chest_rot2 to chest_rot5 are 0.08-thick strips standing just ahead of the chest's front
      // face at z -1.15. rot2 and rot4 share position in x and y and a roll of -2.450933 rad
      // (about -140 degrees), and rot3 and rot5 share 2.552367 rad (about 146 degrees). In each
      // pair the second strip is narrower (0.59 against 0.84) and 0.06 to 0.065 further forward,
      // so it overlays the first without sharing its plane.
      part.m_171599_(
         "chest_rot2",
         CubeListBuilder.m_171558_().m_171514_(9, 24).m_171481_(-0.42F, -0.784872F, -0.04F, 0.84F, 1.569745F, 0.08F),
         PartPose.m_171423_(0.41F, -1.965F, -1.185F, 0.0F, 0.0F, -2.450933F)
      );
      part.m_171599_(
         "chest_rot3",
         CubeListBuilder.m_171558_().m_171514_(82, 7).m_171481_(-0.42F, -2.267338F, -0.04F, 0.84F, 4.534677F, 0.08F),
         PartPose.m_171423_(0.31F, -0.685F, -1.195F, 0.0F, 0.0F, 2.552367F)
      );
      part.m_171599_(
         "chest_rot4",
         CubeListBuilder.m_171558_().m_171514_(85, 24).m_171481_(-0.295F, -0.784872F, -0.04F, 0.59F, 1.569745F, 0.08F),
         PartPose.m_171423_(0.41F, -1.965F, -1.245F, 0.0F, 0.0F, -2.450933F)
      );
      part.m_171599_(
         "chest_rot5",
         CubeListBuilder.m_171558_().m_171514_(84, 7).m_171481_(-0.295F, -2.267338F, -0.04F, 0.59F, 4.534677F, 0.08F),
         PartPose.m_171423_(0.31F, -0.685F, -1.26F, 0.0F, 0.0F, 2.552367F)
      );
      // chest_rot10 and chest_rot11 are squares rolled by 0.785398 rad (45 degrees), which stands
      // each on a corner; they share x and y, and the smaller rot11 (0.24 against 0.43) sits 0.085
      // further forward so it shows on top of rot10.
      part.m_171599_(
         "chest_rot10",
         CubeListBuilder.m_171558_().m_171514_(50, 25).m_171481_(-0.215F, -0.215F, -0.05F, 0.43F, 0.43F, 0.1F),
         PartPose.m_171423_(-0.12F, -1.36F, -1.355F, 0.0F, 0.0F, 0.785398F)
      );
      part.m_171599_(
         "chest_rot11",
         CubeListBuilder.m_171558_().m_171514_(10, 26).m_171481_(-0.12F, -0.12F, -0.04F, 0.24F, 0.24F, 0.08F),
         PartPose.m_171423_(-0.12F, -1.36F, -1.44F, 0.0F, 0.0F, 0.785398F)
      );
      return part;
   }

   /**
    * Head pivot is 2.65 above the chest pivot, 13.05 in mesh terms. The first small box (y -0.59
    * to 0.35) straddles the pivot between chest and head, and the 5.312-wide box from y -4.399 to
    * -0.4565 is the main head block. Several boxes come in pairs whose x ranges are negatives of
    * each other, such as 1.0292 to 2.1414 and -2.1414 to -1.0292, so a change to one side usually
    * needs the matching change on the other.
    */
   private static PartDefinition boneHead(PartDefinition parent) {
      // The two 0.1162-thick slabs spanning 2.6228 to 2.739 and -2.739 to -2.6228 straddle the
      // main block's sides at x ±2.656, and the last box, 0.2822 deep from z 2.1331, straddles its
      // back face at z 2.241.
      PartDefinition part = parent.m_171599_(
         "head",
         CubeListBuilder.m_171558_()
            .m_171514_(112, 17)
            .m_171481_(-0.69F, -0.59F, -0.64F, 1.38F, 0.94F, 1.28F)
            .m_171514_(0, 0)
            .m_171481_(-2.656F, -4.399F, -2.241F, 5.312F, 3.9425F, 4.482F)
            .m_171514_(65, 16)
            .m_171481_(-1.3197F, -5.1958F, -2.48585F, 2.6394F, 1.7098F, 0.5229F)
            .m_171514_(98, 20)
            .m_171481_(1.0292F, -5.0713F, -2.4817F, 1.1122F, 2.0916F, 0.5644F)
            .m_171514_(58, 7)
            .m_171481_(1.992F, -5.0049F, -2.4983F, 0.7138F, 2.5398F, 1.8758F)
            .m_171514_(102, 20)
            .m_171481_(-2.1414F, -5.0713F, -2.4817F, 1.1122F, 2.0916F, 0.5644F)
            .m_171514_(64, 7)
            .m_171481_(-2.7058F, -5.0049F, -2.4983F, 0.7138F, 2.5398F, 1.8758F)
            .m_171514_(20, 0)
            .m_171481_(-2.42775F, -4.6314F, -1.9422F, 4.8555F, 4.067F, 4.1334F)
            .m_171514_(86, 0)
            .m_171481_(-2.5647F, -4.6729F, -2.0335F, 5.1294F, 0.3818F, 4.2662F)
            .m_171514_(30, 9)
            .m_171481_(-1.494F, -5.29955F, -1.2699F, 2.988F, 0.7055F, 2.739F)
            .m_171514_(38, 0)
            .m_171481_(2.6228F, -4.6231F, -2.2576F, 0.1162F, 4.1998F, 4.565F)
            .m_171514_(2, 26)
            .m_171481_(2.32815F, -1.0209F, -2.5149F, 0.3569F, 0.581F, 0.3984F)
            .m_171514_(48, 0)
            .m_171481_(-2.739F, -4.6231F, -2.2576F, 0.1162F, 4.1998F, 4.565F)
            .m_171514_(4, 26)
            .m_171481_(-2.68505F, -1.0209F, -2.5149F, 0.3569F, 0.581F, 0.3984F)
            .m_171514_(105, 0)
            .m_171481_(-2.656F, -4.7476F, 2.1331F, 5.312F, 4.316F, 0.2822F),
         PartPose.m_171423_(0.0F, -2.65F, 0.0F, 0.0F, 0.0F, 0.0F)
      );
      // head_rot7 to head_rot14 sit on the head's front face (main block front at z -2.241), each
      // 0.4814 thick and tipped about 0.085 rad (roughly 5 degrees) about x. head_rot11 and
      // head_rot14 are an exact pair: x ±1.743, same height, opposite y and z rotations.
      // rot9/rot12 and rot10/rot13 flip x and rotations the same way, but in each of those pairs
      // the heights differ by 0.0747.
      part.m_171599_(
         "head_rot7",
         CubeListBuilder.m_171558_().m_171514_(106, 20).m_171481_(-0.6889F, -0.8798F, -0.240696F, 1.3778F, 1.7596F, 0.4814F),
         PartPose.m_171423_(-0.0498F, -4.2081F, -2.415528F, -0.087266F, 0.0F, 0.0F)
      );
      // head_rot8 is a square 0.9711 on a side and carries all three rotations, the largest a
      // 0.696255 rad (about 40 degrees) roll, so it sits tilted near the centre line at x -0.0581.
      part.m_171599_(
         "head_rot8",
         CubeListBuilder.m_171558_().m_171514_(70, 24).m_171481_(-0.48555F, -0.48555F, -0.240703F, 0.9711F, 0.9711F, 0.4814F),
         PartPose.m_171423_(-0.0581F, -3.3283F, -2.4975F, -0.06692F, 0.056052F, 0.696255F)
      );
      part.m_171599_(
         "head_rot9",
         CubeListBuilder.m_171558_().m_171514_(73, 24).m_171481_(-0.31955F, -0.664F, -0.240698F, 0.6391F, 1.328F, 0.4814F),
         PartPose.m_171423_(1.0126F, -4.4156F, -2.364174F, -0.086619F, -0.010622F, -0.121713F)
      );
      part.m_171599_(
         "head_rot10",
         CubeListBuilder.m_171558_().m_171514_(61, 24).m_171481_(-0.3237F, -0.5229F, -0.240702F, 0.6474F, 1.0458F, 0.4814F),
         PartPose.m_171423_(0.996F, -3.4279F, -2.455586F, -0.085369F, 0.018122F, 0.208666F)
      );
      part.m_171599_(
         "head_rot11",
         CubeListBuilder.m_171558_().m_171514_(113, 20).m_171481_(-0.3735F, -0.93375F, -0.2407F, 0.747F, 1.8675F, 0.4814F),
         PartPose.m_171423_(1.743F, -3.8761F, -2.328374F, -0.085369F, -0.018122F, -0.208666F)
      );
      part.m_171599_(
         "head_rot12",
         CubeListBuilder.m_171558_().m_171514_(64, 24).m_171481_(-0.31955F, -0.664F, -0.240701F, 0.6391F, 1.328F, 0.4814F),
         PartPose.m_171423_(-1.0126F, -4.4903F, -2.357639F, -0.086619F, 0.010622F, 0.121713F)
      );
      part.m_171599_(
         "head_rot13",
         CubeListBuilder.m_171558_().m_171514_(67, 24).m_171481_(-0.3237F, -0.5229F, -0.240698F, 0.6474F, 1.0458F, 0.4814F),
         PartPose.m_171423_(-0.996F, -3.5026F, -2.44905F, -0.085369F, -0.018122F, -0.208666F)
      );
      part.m_171599_(
         "head_rot14",
         CubeListBuilder.m_171558_().m_171514_(116, 20).m_171481_(-0.3735F, -0.93375F, -0.2407F, 0.747F, 1.8675F, 0.4814F),
         PartPose.m_171423_(-1.743F, -3.8761F, -2.328374F, -0.085369F, 0.018122F, 0.208666F)
      );
      // head_rot18 and head_rot19 share a height of -4.6065 and sit at the front (z -1.494) and
      // back (z 1.6932) with opposite 0.488692 rad (28 degree) tilts about x; head_rot20 and
      // head_rot26 do the same at x ±1.9173 with rolls about z, so the four slant around the top
      // of the head.
      part.m_171599_(
         "head_rot18",
         CubeListBuilder.m_171558_().m_171514_(57, 22).m_171481_(-1.5023F, -0.332F, -0.64325F, 3.0046F, 0.664F, 1.2865F),
         PartPose.m_171423_(0.0F, -4.6065F, -1.494F, 0.488692F, 0.0F, 0.0F)
      );
      part.m_171599_(
         "head_rot19",
         CubeListBuilder.m_171558_().m_171514_(66, 22).m_171481_(-1.5023F, -0.332F, -0.64325F, 3.0046F, 0.664F, 1.2865F),
         PartPose.m_171423_(0.0F, -4.6065F, 1.6932F, -0.488692F, 0.0F, 0.0F)
      );
      part.m_171599_(
         "head_rot20",
         CubeListBuilder.m_171558_().m_171514_(117, 0).m_171481_(-0.64325F, -0.332F, -1.826F, 1.2865F, 0.664F, 3.652F),
         PartPose.m_171423_(1.9173F, -4.6065F, 0.0996F, 0.0F, 0.0F, 0.488692F)
      );
      // head_rot22, rot23 and rot24 step down the +x front corner (y -4.096, -2.693, -1.154) at x
      // near 2.4, growing from 1.68 to 1.94 tall; head_rot28 to rot30 repeat them with x negated
      // and the y and z rotations negated.
      part.m_171599_(
         "head_rot22",
         CubeListBuilder.m_171558_().m_171514_(119, 20).m_171481_(-0.3486F, -0.839621F, -0.39425F, 0.6972F, 1.679241F, 0.7885F),
         PartPose.m_171423_(2.4319F, -4.09605F, -2.158F, -0.129235F, -0.207743F, -0.111354F)
      );
      part.m_171599_(
         "head_rot23",
         CubeListBuilder.m_171558_().m_171514_(122, 20).m_171481_(-0.31955F, -0.736003F, -0.3403F, 0.6391F, 1.472014F, 0.6806F),
         PartPose.m_171423_(2.5232F, -2.69335F, -2.2991F, -0.060968F, -0.121948F, 0.031663F)
      );
      part.m_171599_(
         "head_rot24",
         CubeListBuilder.m_171558_().m_171514_(125, 20).m_171481_(-0.3237F, -0.9711F, -0.3237F, 0.6474F, 1.9422F, 0.6474F),
         PartPose.m_171423_(2.3572F, -1.1537F, -2.3157F, -0.05236F, -0.05236F, 0.314159F)
      );
      part.m_171599_(
         "head_rot26",
         CubeListBuilder.m_171558_().m_171514_(86, 5).m_171481_(-0.64325F, -0.332F, -1.826F, 1.2865F, 0.664F, 3.652F),
         PartPose.m_171423_(-1.9173F, -4.6065F, 0.0996F, 0.0F, 0.0F, -0.488692F)
      );
      part.m_171599_(
         "head_rot28",
         CubeListBuilder.m_171558_().m_171514_(0, 21).m_171481_(-0.3486F, -0.839621F, -0.39425F, 0.6972F, 1.679241F, 0.7885F),
         PartPose.m_171423_(-2.4319F, -4.09605F, -2.158F, -0.129235F, 0.207743F, 0.111354F)
      );
      part.m_171599_(
         "head_rot29",
         CubeListBuilder.m_171558_().m_171514_(3, 21).m_171481_(-0.31955F, -0.736003F, -0.3403F, 0.6391F, 1.472014F, 0.6806F),
         PartPose.m_171423_(-2.5232F, -2.69335F, -2.2991F, -0.060968F, 0.121948F, -0.031663F)
      );
      part.m_171599_(
         "head_rot30",
         CubeListBuilder.m_171558_().m_171514_(6, 21).m_171481_(-0.3237F, -0.9711F, -0.3237F, 0.6474F, 1.9422F, 0.6474F),
         PartPose.m_171423_(-2.3572F, -1.1537F, -2.3157F, -0.05236F, 0.05236F, -0.314159F)
      );
      // head_rot33 to head_rot38 cover the back of the head (z 2.26 to 2.45) in three columns at x
      // +1.59, 0 and -1.59, each an upper box at y -3.17 over a lower one at y -0.99. The side
      // columns are yawed 0.275 to 0.332 rad with opposite signs on each side, turning them toward
      // the sides, while the middle column only tilts about x.
      part.m_171599_(
         "head_rot33",
         CubeListBuilder.m_171558_().m_171514_(110, 5).m_171481_(-0.87565F, -1.599415F, -0.44405F, 1.7513F, 3.198825F, 0.8881F),
         PartPose.m_171423_(1.590114F, -3.17475F, 2.2576F, 0.179387F, 0.274996F, -0.034683F)
      );
      part.m_171599_(
         "head_rot34",
         CubeListBuilder.m_171558_().m_171514_(35, 20).m_171481_(-0.8217F, -1.010614F, -0.3901F, 1.6434F, 2.02123F, 0.7802F),
         PartPose.m_171423_(1.649957F, -0.99185F, 2.45265F, -0.02366F, 0.331526F, 0.056872F)
      );
      part.m_171599_(
         "head_rot35",
         CubeListBuilder.m_171558_().m_171514_(116, 5).m_171481_(-0.87565F, -1.594466F, -0.44405F, 1.7513F, 3.188929F, 0.8881F),
         PartPose.m_171423_(0.0F, -3.17475F, 2.2576F, 0.173175F, 0.0F, 0.0F)
      );
      part.m_171599_(
         "head_rot36",
         CubeListBuilder.m_171558_().m_171514_(40, 20).m_171481_(-0.8217F, -1.008683F, -0.3901F, 1.6434F, 2.017365F, 0.7802F),
         PartPose.m_171423_(0.0F, -0.99185F, 2.45265F, -0.022418F, 0.0F, 0.0F)
      );
      part.m_171599_(
         "head_rot37",
         CubeListBuilder.m_171558_().m_171514_(122, 5).m_171481_(-0.87565F, -1.599415F, -0.44405F, 1.7513F, 3.198825F, 0.8881F),
         PartPose.m_171423_(-1.590114F, -3.17475F, 2.2576F, 0.179387F, -0.274996F, 0.034683F)
      );
      part.m_171599_(
         "head_rot38",
         CubeListBuilder.m_171558_().m_171514_(45, 20).m_171481_(-0.8217F, -1.010614F, -0.3901F, 1.6434F, 2.02123F, 0.7802F),
         PartPose.m_171423_(-1.649957F, -0.99185F, 2.45265F, -0.02366F, -0.331526F, -0.056872F)
      );
      // The head part is returned so eyes, side hair, ears and back hair can be built on it.
      return part;
   }

   /**
    * The left upper arm pivots 2.88 to +x of the chest and 2.1 above it, rolled by -0.122173 rad
    * (about -7 degrees). The box is centred in x and z and hangs from y -0.05 to 2.4, so the roll
    * swings its lower end: at y 2.4 the end moves about 2.4 × sin(0.122) ≈ 0.29 toward +x, away
    * from the body.
    */
   private static PartDefinition boneUpperArmL(PartDefinition parent) {
      PartDefinition part = parent.m_171599_(
         "upper_arm_l",
         CubeListBuilder.m_171558_().m_171514_(16, 13).m_171481_(-0.73F, -0.05F, -0.73F, 1.46F, 2.45F, 1.46F),
         PartPose.m_171423_(2.88F, -2.1F, 0.0F, 0.0F, 0.0F, -0.122173F)
      );
      return part;
   }

   /**
    * The forearm has no boxes and sits 2.3 down the upper arm in the upper arm's already rolled
    * frame, so it follows the 7 degree lean. It acts only as a joint: hand and sleeve hang from
    * it, so a rotation on it bends both relative to the upper arm.
    */
   private static PartDefinition boneForearmL(PartDefinition parent) {
      PartDefinition part = parent.m_171599_("forearm_l", CubeListBuilder.m_171558_(), PartPose.m_171423_(0.0F, 2.3F, 0.0F, 0.0F, 0.0F, 0.0F));
      return part;
   }

   /**
    * The hand hangs 1.8 below the forearm joint, so its box spans 1.76 to 2.61 in forearm terms.
    */
   private static PartDefinition boneHandL(PartDefinition parent) {
      PartDefinition part = parent.m_171599_(
         "hand_l", CubeListBuilder.m_171558_().m_171514_(81, 19).m_171481_(-0.56F, -0.04F, -0.6F, 1.12F, 0.85F, 1.2F), PartPose.m_171423_(0.0F, 1.8F, 0.0F, 0.0F, 0.0F, 0.0F)
      );
      return part;
   }

   /**
    * The sleeve sits at the forearm joint itself and spans y -0.2 to 1.89. It starts 0.2 above the
    * joint, overlapping the upper arm's box end (2.4 in upper-arm terms, 0.1 below the joint), and
    * its bottom passes the hand's top (1.76) by 0.13, so no gap shows on either side. At 1.8 wide
    * against the hand's 1.12 it encloses the hand's top.
    */
   private static PartDefinition boneSleeveL(PartDefinition parent) {
      PartDefinition part = parent.m_171599_(
         "sleeve_l", CubeListBuilder.m_171558_().m_171514_(42, 9).m_171481_(-0.9F, -0.2F, -0.92F, 1.8F, 2.09F, 1.84F), PartPose.m_171423_(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F)
      );
      return part;
   }

   /**
    * The left thigh sits 1.1 to +x of root at the same height as the body pivot; its box runs y
    * -0.08 to 2.82.
    */
   private static PartDefinition boneThighL(PartDefinition parent) {
      PartDefinition part = parent.m_171599_(
         "thigh_l",
         CubeListBuilder.m_171558_().m_171514_(96, 5).m_171481_(-0.75F, -0.08F, -0.76F, 1.5F, 2.9F, 1.52F),
         PartPose.m_171423_(1.1F, -5.9F, 0.0F, 0.0F, 0.0F, 0.0F)
      );
      return part;
   }

   /**
    * The shin joint is 2.75 down the thigh, so its box (from -0.07) starts at 2.68 in thigh terms
    * and overlaps the thigh box, which ends at 2.82, by 0.14.
    */
   private static PartDefinition boneShinL(PartDefinition parent) {
      PartDefinition part = parent.m_171599_(
         "shin_l", CubeListBuilder.m_171558_().m_171514_(74, 12).m_171481_(-0.65F, -0.07F, -0.65F, 1.3F, 2.42F, 1.3F), PartPose.m_171423_(0.0F, 2.75F, 0.0F, 0.0F, 0.0F, 0.0F)
      );
      return part;
   }

   /**
    * The foot joint is 2.25 below the shin joint. The upper box spans y 0.03 to 0.74 and the sole
    * box 0.73 to 0.90, overlapping by 0.01, with the sole 0.01 wider on each side; with the leg
    * offsets this puts the sole's bottom at root height (see boneRoot). Both boxes run from z
    * -1.03 or -1.04 to about 0.79, so the foot reaches further forward than back, and the tiny
    * third box sits on the toe face at z -1.14.
    */
   private static PartDefinition boneFootL(PartDefinition parent) {
      PartDefinition part = parent.m_171599_(
         "foot_l",
         CubeListBuilder.m_171558_()
            .m_171514_(119, 14)
            .m_171481_(-0.73F, 0.03F, -1.03F, 1.46F, 0.71F, 1.81F)
            .m_171514_(75, 22)
            .m_171481_(-0.74F, 0.73F, -1.04F, 1.48F, 0.17F, 1.83F)
            .m_171514_(49, 26)
            .m_171481_(-0.1F, 0.37F, -1.14F, 0.2F, 0.2F, 0.08F),
         PartPose.m_171423_(0.0F, 2.25F, 0.0F, 0.0F, 0.0F, 0.0F)
      );
      // foot_l_rot2 and foot_l_rot3 are equal strips at x +0.25 and -0.25 with opposite 2.111216
      // rad (about 121 degree) rolls, placed on either side of the tiny toe box; rot3 sits 0.004
      // further forward, keeping the pair off a single plane.
      part.m_171599_(
         "foot_l_rot2",
         CubeListBuilder.m_171558_().m_171514_(47, 26).m_171481_(-0.075F, -0.291547F, -0.04F, 0.15F, 0.583095F, 0.08F),
         PartPose.m_171423_(0.25F, 0.35F, -1.078F, 0.0F, 0.0F, -2.111216F)
      );
      part.m_171599_(
         "foot_l_rot3",
         CubeListBuilder.m_171558_().m_171514_(48, 26).m_171481_(-0.075F, -0.291547F, -0.04F, 0.15F, 0.583095F, 0.08F),
         PartPose.m_171423_(-0.25F, 0.35F, -1.082F, 0.0F, 0.0F, 2.111216F)
      );
      return part;
   }

   /**
    * skirt_front_l is an empty pivot at the body's front-left (x 1.17, z -1.22), 0.82 above the
    * body pivot; its children carry the boxes. rot0 is a front panel centred on the pivot,
    * spanning body x -0.035 to 2.375 and hanging 4.12 down. Its -0.1309 rad (7.5 degree) tilt
    * about x moves the lower edge forward: 4 below the pivot it shifts about 4 × sin(0.1309) ≈
    * 0.52 further toward -z, away from the body. Its -0.076794 rad (4.4 degree) roll shifts the
    * lower edge toward +x.
    */
   private static PartDefinition boneSkirtFrontL(PartDefinition parent) {
      PartDefinition part = parent.m_171599_("skirt_front_l", CubeListBuilder.m_171558_(), PartPose.m_171423_(1.17F, -0.82F, -1.22F, 0.0F, 0.0F, 0.0F));
      part.m_171599_(
         "skirt_front_l_rot0",
         CubeListBuilder.m_171558_().m_171514_(0, 9).m_171481_(-1.205F, -0.07F, -0.2F, 2.41F, 4.12F, 0.4F),
         PartPose.m_171423_(0.0F, 0.0F, -0.02F, -0.1309F, 0.0F, -0.076794F)
      );
      // rot1 is the left side panel: offset 1.06 in x and +1.22 in z from the pivot, it lands at
      // body x 2.23 and z 0, and its 2.76 depth (z -1.38 to 1.38) covers front to back. It is
      // rolled -0.095993 rad (5.5 degrees). skirt_back_l adds no side panel, so this one serves
      // both halves.
      part.m_171599_(
         "skirt_front_l_rot1",
         CubeListBuilder.m_171558_().m_171514_(72, 0).m_171481_(-0.16F, 0.0F, -1.38F, 0.32F, 4.01F, 2.76F),
         PartPose.m_171423_(1.06F, 0.01F, 1.22F, 0.0F, 0.0F, -0.095993F)
      );
      // rot2 is a narrow strip at x -1.17 from the pivot, which is body x 0 on the centre line,
      // with the same 7.5 degree flare as the panel; skirt_front_r has no counterpart, so the
      // centre strip exists only once.
      part.m_171599_(
         "skirt_front_l_rot2",
         CubeListBuilder.m_171558_().m_171514_(14, 9).m_171481_(-0.325F, 0.0F, -0.12F, 0.65F, 3.97F, 0.24F),
         PartPose.m_171423_(-1.17F, 0.03F, -0.015F, -0.1309F, 0.0F, 0.0F)
      );
      return part;
   }

   /**
    * The back half mirrors the front through z: the pivot is at z +1.22 and the panel tilts
    * +0.1309 about x, so its lower edge moves toward +z, away from the back. The roll keeps the
    * front panel's -0.076794.
    */
   private static PartDefinition boneSkirtBackL(PartDefinition parent) {
      PartDefinition part = parent.m_171599_("skirt_back_l", CubeListBuilder.m_171558_(), PartPose.m_171423_(1.17F, -0.82F, 1.22F, 0.0F, 0.0F, 0.0F));
      part.m_171599_(
         "skirt_back_l_rot0",
         CubeListBuilder.m_171558_().m_171514_(70, 7).m_171481_(-1.205F, -0.07F, -0.2F, 2.41F, 4.12F, 0.4F),
         PartPose.m_171423_(0.0F, 0.0F, 0.02F, 0.1309F, 0.0F, -0.076794F)
      );
      // This is the centre-back strip at body x 0, the only one, since skirt_back_r has none; no
      // side panel is needed because skirt_front_l's rot1 already spans z -1.38 to 1.38.
      part.m_171599_(
         "skirt_back_l_rot1",
         CubeListBuilder.m_171558_().m_171514_(12, 9).m_171481_(-0.325F, 0.0F, -0.12F, 0.65F, 3.97F, 0.24F),
         PartPose.m_171423_(-1.17F, 0.03F, 0.015F, 0.1309F, 0.0F, 0.0F)
      );
      return part;
   }

   /**
    * ribbon_l's pivot is on the body front at z -1.66, 0.42 to +x. rot0 hangs a 1.55-long strip
    * from it, rolled -0.15708 rad (9 degrees), so the strip's lower end shifts about 1.55 ×
    * sin(0.157) ≈ 0.24 toward +x. The part's own small box, at y 1.48 to 1.64 and x 0.03 to 0.43,
    * sits at that lower end on the +x side.
    */
   private static PartDefinition boneRibbonL(PartDefinition parent) {
      PartDefinition part = parent.m_171599_(
         "ribbon_l",
         CubeListBuilder.m_171558_().m_171514_(6, 26).m_171481_(0.03F, 1.48F, -0.04F, 0.4F, 0.16F, 0.17F),
         PartPose.m_171423_(0.42F, -0.75F, -1.66F, 0.0F, 0.0F, 0.0F)
      );
      part.m_171599_(
         "ribbon_l_rot0",
         CubeListBuilder.m_171558_().m_171514_(15, 25).m_171481_(-0.18F, 0.0F, -0.07F, 0.38F, 1.55F, 0.16F),
         PartPose.m_171423_(0.0F, 0.04F, 0.05F, 0.0F, 0.0F, -0.15708F)
      );
      return part;
   }

   /**
    * The right upper arm uses the left one's box with the x offset negated and the roll's sign
    * flipped to +0.122173, so its lower end leans toward -x, also away from the body; only the
    * texture offset differs.
    */
   private static PartDefinition boneUpperArmR(PartDefinition parent) {
      PartDefinition part = parent.m_171599_(
         "upper_arm_r",
         CubeListBuilder.m_171558_().m_171514_(22, 13).m_171481_(-0.73F, -0.05F, -0.73F, 1.46F, 2.45F, 1.46F),
         PartPose.m_171423_(-2.88F, -2.1F, 0.0F, 0.0F, 0.0F, 0.122173F)
      );
      return part;
   }

   /**
    * This is the same joint offset as the left forearm; the lean comes from the parent's roll, not
    * from this pose.
    */
   private static PartDefinition boneForearmR(PartDefinition parent) {
      PartDefinition part = parent.m_171599_("forearm_r", CubeListBuilder.m_171558_(), PartPose.m_171423_(0.0F, 2.3F, 0.0F, 0.0F, 0.0F, 0.0F));
      return part;
   }

   /**
    * The right hand has the same box and offset as the left hand, reading its faces from a
    * different texture area.
    */
   private static PartDefinition boneHandR(PartDefinition parent) {
      PartDefinition part = parent.m_171599_(
         "hand_r",
         CubeListBuilder.m_171558_().m_171514_(30, 20).m_171481_(-0.56F, -0.04F, -0.6F, 1.12F, 0.85F, 1.2F),
         PartPose.m_171423_(0.0F, 1.8F, 0.0F, 0.0F, 0.0F, 0.0F)
      );
      return part;
   }

   /**
    * The right sleeve copies the left sleeve's box and zero pose; only its texture offset changes.
    */
   private static PartDefinition boneSleeveR(PartDefinition parent) {
      PartDefinition part = parent.m_171599_(
         "sleeve_r", CubeListBuilder.m_171558_().m_171514_(50, 9).m_171481_(-0.9F, -0.2F, -0.92F, 1.8F, 2.09F, 1.84F), PartPose.m_171423_(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F)
      );
      return part;
   }

   /**
    * The right thigh sits 1.1 to -x of root at the same height as the left, with the same box.
    */
   private static PartDefinition boneThighR(PartDefinition parent) {
      PartDefinition part = parent.m_171599_(
         "thigh_r",
         CubeListBuilder.m_171558_().m_171514_(103, 5).m_171481_(-0.75F, -0.08F, -0.76F, 1.5F, 2.9F, 1.52F),
         PartPose.m_171423_(-1.1F, -5.9F, 0.0F, 0.0F, 0.0F, 0.0F)
      );
      return part;
   }

   /**
    * The right shin uses the same offset and box as the left shin.
    */
   private static PartDefinition boneShinR(PartDefinition parent) {
      PartDefinition part = parent.m_171599_(
         "shin_r", CubeListBuilder.m_171558_().m_171514_(80, 12).m_171481_(-0.65F, -0.07F, -0.65F, 1.3F, 2.42F, 1.3F), PartPose.m_171423_(0.0F, 2.75F, 0.0F, 0.0F, 0.0F, 0.0F)
      );
      return part;
   }

   /**
    * The right foot's boxes and both strip poses equal the left foot's: the strips already form a
    * pair symmetric about x 0, so no sign needs flipping; only the texture offsets differ.
    */
   private static PartDefinition boneFootR(PartDefinition parent) {
      PartDefinition part = parent.m_171599_(
         "foot_r",
         CubeListBuilder.m_171558_()
            .m_171514_(58, 16)
            .m_171481_(-0.73F, 0.03F, -1.03F, 1.46F, 0.71F, 1.81F)
            .m_171514_(11, 23)
            .m_171481_(-0.74F, 0.73F, -1.04F, 1.48F, 0.17F, 1.83F)
            .m_171514_(52, 26)
            .m_171481_(-0.1F, 0.37F, -1.14F, 0.2F, 0.2F, 0.08F),
         PartPose.m_171423_(0.0F, 2.25F, 0.0F, 0.0F, 0.0F, 0.0F)
      );
      part.m_171599_(
         "foot_r_rot2",
         CubeListBuilder.m_171558_().m_171514_(50, 26).m_171481_(-0.075F, -0.291547F, -0.04F, 0.15F, 0.583095F, 0.08F),
         PartPose.m_171423_(0.25F, 0.35F, -1.078F, 0.0F, 0.0F, -2.111216F)
      );
      part.m_171599_(
         "foot_r_rot3",
         CubeListBuilder.m_171558_().m_171514_(51, 26).m_171481_(-0.075F, -0.291547F, -0.04F, 0.15F, 0.583095F, 0.08F),
         PartPose.m_171423_(-0.25F, 0.35F, -1.082F, 0.0F, 0.0F, 2.111216F)
      );
      return part;
   }

   /**
    * The right front skirt pivot is at x -1.17. The panel and side-panel rolls flip sign
    * (+0.076794, +0.095993), while the forward flare keeps -0.1309 because the front faces -z on
    * both sides. There is no rot2 here, since the left side's centre strip already covers the
    * middle.
    */
   private static PartDefinition boneSkirtFrontR(PartDefinition parent) {
      PartDefinition part = parent.m_171599_("skirt_front_r", CubeListBuilder.m_171558_(), PartPose.m_171423_(-1.17F, -0.82F, -1.22F, 0.0F, 0.0F, 0.0F));
      part.m_171599_(
         "skirt_front_r_rot0",
         CubeListBuilder.m_171558_().m_171514_(6, 9).m_171481_(-1.205F, -0.07F, -0.2F, 2.41F, 4.12F, 0.4F),
         PartPose.m_171423_(0.0F, 0.0F, -0.02F, -0.1309F, 0.0F, 0.076794F)
      );
      part.m_171599_(
         "skirt_front_r_rot1",
         CubeListBuilder.m_171558_().m_171514_(79, 0).m_171481_(-0.16F, 0.0F, -1.38F, 0.32F, 4.01F, 2.76F),
         PartPose.m_171423_(-1.06F, 0.01F, 1.22F, 0.0F, 0.0F, 0.095993F)
      );
      return part;
   }

   /**
    * The right back skirt has only the back panel: the flare is +0.1309 like the left and the roll
    * is flipped to +0.076794.
    */
   private static PartDefinition boneSkirtBackR(PartDefinition parent) {
      PartDefinition part = parent.m_171599_("skirt_back_r", CubeListBuilder.m_171558_(), PartPose.m_171423_(-1.17F, -0.82F, 1.22F, 0.0F, 0.0F, 0.0F));
      part.m_171599_(
         "skirt_back_r_rot0",
         CubeListBuilder.m_171558_().m_171514_(76, 7).m_171481_(-1.205F, -0.07F, -0.2F, 2.41F, 4.12F, 0.4F),
         PartPose.m_171423_(0.0F, 0.0F, 0.02F, 0.1309F, 0.0F, 0.076794F)
      );
      return part;
   }

   /**
    * ribbon_r's pivot is at x -0.42. Its fixed box (-0.43 to -0.03) and hanging strip (-0.2 to
    * 0.18) are the left ribbon's x ranges negated, and the roll is +0.15708, so its lower end
    * shifts toward -x.
    */
   private static PartDefinition boneRibbonR(PartDefinition parent) {
      PartDefinition part = parent.m_171599_(
         "ribbon_r",
         CubeListBuilder.m_171558_().m_171514_(8, 26).m_171481_(-0.43F, 1.48F, -0.04F, 0.4F, 0.16F, 0.17F),
         PartPose.m_171423_(-0.42F, -0.75F, -1.66F, 0.0F, 0.0F, 0.0F)
      );
      part.m_171599_(
         "ribbon_r_rot0",
         CubeListBuilder.m_171558_().m_171514_(17, 25).m_171481_(-0.2F, 0.0F, -0.07F, 0.38F, 1.55F, 0.16F),
         PartPose.m_171423_(0.0F, 0.04F, 0.05F, 0.0F, 0.0F, 0.15708F)
      );
      return part;
   }

   /**
    * eye_l's pivot is on the head front at x 1.1786, 0.0415 ahead of the front face at z -2.241.
    * Its seven boxes are flat (0.009 to 0.04 deep) and each starts at its own z, from 0.00664 at
    * the back to -0.0498 at the front, so the layers lie in separate planes rather than one over
    * another in the same plane. Most layers are off centre in x, and eye_r flips exactly those x
    * ranges.
    */
   private static PartDefinition boneEyeL(PartDefinition parent) {
      PartDefinition part = parent.m_171599_(
         "eye_l",
         CubeListBuilder.m_171558_()
            .m_171514_(3, 24)
            .m_171481_(-0.63495F, -0.251075F, 0.00664F, 1.2699F, 0.99517F, 0.02324F)
            .m_171514_(110, 25)
            .m_171481_(-0.34445F, -0.207708F, -0.008715F, 0.6225F, 0.944955F, 0.01577F)
            .m_171514_(39, 26)
            .m_171481_(-0.143175F, -0.134668F, -0.021165F, 0.21995F, 0.561495F, 0.01245F)
            .m_171514_(40, 26)
            .m_171481_(0.083F, -0.168905F, -0.031125F, 0.1494F, 0.13695F, 0.00913F)
            .m_171514_(41, 26)
            .m_171481_(-0.7055F, -0.48389F, -0.0498F, 0.4067F, 0.269335F, 0.03984F)
            .m_171514_(112, 25)
            .m_171481_(-0.31955F, -0.58432F, -0.0498F, 0.81755F, 0.40172F, 0.03984F)
            .m_171514_(42, 26)
            .m_171481_(0.47725F, -0.35607F, -0.0498F, 0.41085F, 0.35607F, 0.03984F),
         PartPose.m_171423_(1.1786F, -2.3157F, -2.2825F, 0.0F, 0.0F, 0.0F)
      );
      return part;
   }

   /**
    * eye_r's pivot is eye_l's with x negated. The base plate is centred and copied as is, while
    * each off-centre layer's x range is the left one negated; for example -0.34445 to 0.27805
    * becomes -0.27805 to 0.34445.
    */
   private static PartDefinition boneEyeR(PartDefinition parent) {
      PartDefinition part = parent.m_171599_(
         "eye_r",
         CubeListBuilder.m_171558_()
            .m_171514_(6, 24)
            .m_171481_(-0.63495F, -0.251075F, 0.00664F, 1.2699F, 0.99517F, 0.02324F)
            .m_171514_(114, 25)
            .m_171481_(-0.27805F, -0.207708F, -0.008715F, 0.6225F, 0.944955F, 0.01577F)
            .m_171514_(43, 26)
            .m_171481_(-0.076775F, -0.134668F, -0.021165F, 0.21995F, 0.561495F, 0.01245F)
            .m_171514_(44, 26)
            .m_171481_(0.083F, -0.168905F, -0.031125F, 0.1494F, 0.13695F, 0.00913F)
            .m_171514_(45, 26)
            .m_171481_(0.2988F, -0.48389F, -0.0498F, 0.4067F, 0.269335F, 0.03984F)
            .m_171514_(116, 25)
            .m_171481_(-0.498F, -0.58432F, -0.0498F, 0.81755F, 0.40172F, 0.03984F)
            .m_171514_(46, 26)
            .m_171481_(-0.8881F, -0.35607F, -0.0498F, 0.41085F, 0.35607F, 0.03984F),
         PartPose.m_171423_(-1.1786F, -2.3157F, -2.2825F, 0.0F, 0.0F, 0.0F)
      );
      return part;
   }

   /**
    * hair_side_l's pivot is at head x 2.5232, y -4.3907, z -1.4276, near the upper front corner on
    * +x, and its own tiny box is 1.94 below. rot0, rot1 and rot2 form one strand running down and
    * back (y 0.93, 2.69, 3.52; z 0.56, 1.13, 1.42) while shrinking (heights 2.38, 1.94, 0.73).
    * rot3, rot4 and rot5 form a second strand further back (z 2.61 to 3.04) that reaches lower, to
    * y 4.15.
    */
   private static PartDefinition boneHairSideL(PartDefinition parent) {
      PartDefinition part = parent.m_171599_(
         "hair_side_l",
         CubeListBuilder.m_171558_().m_171514_(53, 26).m_171481_(0.0718F, 1.9407F, -1.4324F, 0.21F, 0.3F, 0.16F),
         PartPose.m_171423_(2.5232F, -4.3907F, -1.4276F, 0.0F, 0.0F, 0.0F)
      );
      // Each strand box has its own three-axis rotation, so each is hung as its own child part
      // instead of being added to the pivot's box list.
      part.m_171599_(
         "hair_side_l_rot0",
         CubeListBuilder.m_171558_().m_171514_(43, 13).m_171481_(-0.5893F, -1.188916F, -0.4648F, 1.1786F, 2.377833F, 0.9296F),
         PartPose.m_171423_(0.2407F, 0.93375F, 0.5644F, 0.339165F, 0.791006F, 0.01929F)
      );
      part.m_171599_(
         "hair_side_l_rot1",
         CubeListBuilder.m_171558_().m_171514_(124, 17).m_171481_(-0.514604F, -0.968788F, -0.390103F, 1.0292F, 1.937579F, 0.7802F),
         PartPose.m_171423_(0.320392F, 2.688894F, 1.130944F, 0.498651F, 0.808179F, 0.498488F)
      );
      part.m_171599_(
         "hair_side_l_rot2",
         CubeListBuilder.m_171558_().m_171514_(96, 23).m_171481_(-0.363881F, -0.363878F, -0.390103F, 0.727754F, 0.727754F, 0.7802F),
         PartPose.m_171423_(0.212263F, 3.519362F, 1.41956F, 0.887279F, 0.281345F, 1.201367F)
      );
      part.m_171599_(
         "hair_side_l_rot3",
         CubeListBuilder.m_171558_().m_171514_(48, 13).m_171481_(-0.7055F, -1.281744F, -0.4399F, 1.411F, 2.563488F, 0.8798F),
         PartPose.m_171423_(0.1743F, 1.1039F, 2.6145F, 0.201074F, 0.636018F, -0.095774F)
      );
      part.m_171599_(
         "hair_side_l_rot4",
         CubeListBuilder.m_171558_().m_171514_(53, 13).m_171481_(-0.630803F, -1.139991F, -0.377648F, 1.2616F, 2.279991F, 0.7553F),
         PartPose.m_171423_(0.257095F, 3.110588F, 2.911547F, 0.141895F, 0.501874F, 0.227752F)
      );
      part.m_171599_(
         "hair_side_l_rot5",
         CubeListBuilder.m_171558_().m_171514_(100, 23).m_171481_(-0.446043F, -0.44604F, -0.377652F, 0.892086F, 0.892086F, 0.7553F),
         PartPose.m_171423_(0.087597F, 4.146377F, 3.036831F, 0.458008F, 0.255263F, 1.036527F)
      );
      // rot6 and rot7 are smaller pieces beside the first strand (z 1.09 to 1.20) at y 1.38 and
      // 1.66.
      part.m_171599_(
         "hair_side_l_rot6",
         CubeListBuilder.m_171558_().m_171514_(55, 24).m_171481_(-0.311246F, -0.444028F, -0.203352F, 0.6225F, 0.888058F, 0.4067F),
         PartPose.m_171423_(0.385996F, 1.381895F, 1.092498F, 0.42996F, 0.72041F, -0.37173F)
      );
      part.m_171599_(
         "hair_side_l_rot7",
         CubeListBuilder.m_171558_().m_171514_(118, 25).m_171481_(-0.220085F, -0.22009F, -0.20335F, 0.440174F, 0.440174F, 0.4067F),
         PartPose.m_171423_(0.594988F, 1.655616F, 1.20106F, 0.788938F, 0.24748F, 0.353017F)
      );
      // rot8 and rot9 flank the tiny box: its centre is x 0.0718 + 0.21 / 2 = 0.1768, and the two
      // sit 0.23 either side, at 0.4068 and -0.0532, with opposite 0.314159 rad (18 degree) rolls.
      part.m_171599_(
         "hair_side_l_rot8",
         CubeListBuilder.m_171558_().m_171514_(120, 25).m_171481_(-0.18F, -0.18F, -0.12F, 0.36F, 0.36F, 0.15F),
         PartPose.m_171423_(0.4068F, 2.0907F, -1.2324F, 0.0F, 0.0F, -0.314159F)
      );
      part.m_171599_(
         "hair_side_l_rot9",
         CubeListBuilder.m_171558_().m_171514_(122, 25).m_171481_(-0.18F, -0.18F, -0.12F, 0.36F, 0.36F, 0.15F),
         PartPose.m_171423_(-0.0532F, 2.0907F, -1.2324F, 0.0F, 0.0F, 0.314159F)
      );
      return part;
   }

   /**
    * hair_side_r mostly mirrors the left: the pivot and box x ranges are negated, and the y and z
    * rotations are flipped for rot0, rot1, rot3, rot4 and rot6. rot2, rot5 and rot7 instead use
    * rotation triples that are not sign flips of their left counterparts, so for those three,
    * negating the left values does not give the right values.
    */
   private static PartDefinition boneHairSideR(PartDefinition parent) {
      PartDefinition part = parent.m_171599_(
         "hair_side_r",
         CubeListBuilder.m_171558_().m_171514_(54, 26).m_171481_(-0.2818F, 1.9407F, -1.4324F, 0.21F, 0.3F, 0.16F),
         PartPose.m_171423_(-2.5232F, -4.3907F, -1.4276F, 0.0F, 0.0F, 0.0F)
      );
      part.m_171599_(
         "hair_side_r_rot0",
         CubeListBuilder.m_171558_().m_171514_(0, 14).m_171481_(-0.5893F, -1.188916F, -0.4648F, 1.1786F, 2.377833F, 0.9296F),
         PartPose.m_171423_(-0.2407F, 0.93375F, 0.5644F, 0.339165F, -0.791006F, -0.01929F)
      );
      part.m_171599_(
         "hair_side_r_rot1",
         CubeListBuilder.m_171558_().m_171514_(50, 20).m_171481_(-0.514596F, -0.968788F, -0.390103F, 1.0292F, 1.937579F, 0.7802F),
         PartPose.m_171423_(-0.320392F, 2.688894F, 1.130944F, 0.498651F, -0.808179F, -0.498488F)
      );
      part.m_171599_(
         "hair_side_r_rot2",
         CubeListBuilder.m_171558_().m_171514_(104, 23).m_171481_(-0.363875F, -0.363878F, -0.390103F, 0.727754F, 0.727754F, 0.7802F),
         PartPose.m_171423_(-0.212263F, 3.519362F, 1.41956F, -0.42919F, -0.840342F, 0.69796F)
      );
      part.m_171599_(
         "hair_side_r_rot3",
         CubeListBuilder.m_171558_().m_171514_(5, 14).m_171481_(-0.7055F, -1.281744F, -0.4399F, 1.411F, 2.563488F, 0.8798F),
         PartPose.m_171423_(-0.1743F, 1.1039F, 2.6145F, 0.201074F, -0.636018F, 0.095774F)
      );
      part.m_171599_(
         "hair_side_r_rot4",
         CubeListBuilder.m_171558_().m_171514_(10, 14).m_171481_(-0.630798F, -1.139991F, -0.377648F, 1.2616F, 2.279991F, 0.7553F),
         PartPose.m_171423_(-0.257095F, 3.110588F, 2.911547F, 0.141895F, -0.501874F, -0.227752F)
      );
      part.m_171599_(
         "hair_side_r_rot5",
         CubeListBuilder.m_171558_().m_171514_(108, 23).m_171481_(-0.446045F, -0.44604F, -0.377652F, 0.892086F, 0.892086F, 0.7553F),
         PartPose.m_171423_(-0.087597F, 4.146377F, 3.036831F, -0.283126F, -0.442096F, 0.658107F)
      );
      part.m_171599_(
         "hair_side_r_rot6",
         CubeListBuilder.m_171558_().m_171514_(58, 24).m_171481_(-0.311254F, -0.444028F, -0.203352F, 0.6225F, 0.888058F, 0.4067F),
         PartPose.m_171423_(-0.385996F, 1.381895F, 1.092498F, 0.42996F, -0.72041F, 0.37173F)
      );
      part.m_171599_(
         "hair_side_r_rot7",
         CubeListBuilder.m_171558_().m_171514_(124, 25).m_171481_(-0.220089F, -0.22009F, -0.20335F, 0.440174F, 0.440174F, 0.4067F),
         PartPose.m_171423_(-0.594988F, 1.655616F, 1.20106F, -0.344303F, -0.75871F, 1.459651F)
      );
      // These flank the tiny box's centre at x -0.1768. Here rot8 is the inner one (0.0532) and
      // rot9 the outer (-0.4068), each keeping the roll sign of the left part with the same name,
      // so the pair as a whole is the left pair mirrored.
      part.m_171599_(
         "hair_side_r_rot8",
         CubeListBuilder.m_171558_().m_171514_(126, 25).m_171481_(-0.18F, -0.18F, -0.12F, 0.36F, 0.36F, 0.15F),
         PartPose.m_171423_(0.0532F, 2.0907F, -1.2324F, 0.0F, 0.0F, -0.314159F)
      );
      part.m_171599_(
         "hair_side_r_rot9",
         CubeListBuilder.m_171558_().m_171514_(0, 26).m_171481_(-0.18F, -0.18F, -0.12F, 0.36F, 0.36F, 0.15F),
         PartPose.m_171423_(-0.4068F, 2.0907F, -1.2324F, 0.0F, 0.0F, 0.314159F)
      );
      return part;
   }

   /**
    * ear_l_base is an empty pivot near the top of the head on its -x side (x -1.9505, y -5.1045).
    * Its four boxes each carry their own rotation, so each is a separate child part.
    */
   private static PartDefinition boneEarLBase(PartDefinition parent) {
      PartDefinition part = parent.m_171599_(
         "ear_l_base", CubeListBuilder.m_171558_(), PartPose.m_171423_(-1.9505F, -5.1045F, 0.249F, 0.0F, 0.0F, 0.0F)
      );
      part.m_171599_(
         "ear_l_base_rot0",
         CubeListBuilder.m_171558_().m_171514_(36, 25).m_171481_(-0.5063F, -0.1328F, -0.1328F, 1.0126F, 0.2656F, 0.2656F),
         PartPose.m_171423_(-0.4565F, 0.2075F, -0.7885F, -0.034686F, 0.24192F, -0.143843F)
      );
      part.m_171599_(
         "ear_l_base_rot1",
         CubeListBuilder.m_171558_().m_171514_(52, 25).m_171481_(-0.17845F, -0.17845F, -0.0913F, 0.3569F, 0.3569F, 0.1826F),
         PartPose.m_171423_(-0.134319F, 0.0913F, -0.937262F, -0.165311F, 0.180766F, -0.748054F)
      );
      part.m_171599_(
         "ear_l_base_rot2",
         CubeListBuilder.m_171558_().m_171514_(92, 25).m_171481_(-0.23655F, -0.26145F, -0.1079F, 0.4731F, 0.5229F, 0.2158F),
         PartPose.m_171423_(-0.484633F, -0.0249F, -0.867027F, -0.158914F, 0.1864F, -0.713017F)
      );
      part.m_171599_(
         "ear_l_base_rot3",
         CubeListBuilder.m_171558_().m_171514_(94, 25).m_171481_(-0.166F, -0.166F, -0.08715F, 0.332F, 0.332F, 0.1743F),
         PartPose.m_171423_(-0.81083F, 0.11205F, -0.734372F, -0.183209F, 0.162593F, -0.852727F)
      );
      return part;
   }

   /**
    * ear_l_tip sits (-0.6391, -1.2035, 0.0747) from the base, which places it at head (-2.5896,
    * -6.308, 0.3237). Eleven of its thirteen boxes use the same rotation (-0.15854, 0.186717,
    * -0.711005, the roll being about -41 degrees), so they stay aligned as one rigid shape. rot8
    * and rot9 share a second, much smaller rotation (-0.020421, 0.243508, -0.084506).
    */
   private static PartDefinition boneEarLTip(PartDefinition parent) {
      PartDefinition part = parent.m_171599_(
         "ear_l_tip", CubeListBuilder.m_171558_(), PartPose.m_171423_(-0.6391F, -1.2035F, 0.0747F, 0.0F, 0.0F, 0.0F)
      );
      part.m_171599_(
         "ear_l_tip_rot0",
         CubeListBuilder.m_171558_().m_171514_(9, 21).m_171481_(-0.190902F, -1.047805F, -0.298798F, 0.3818F, 2.095612F, 0.5976F),
         PartPose.m_171423_(0.714167F, 0.747931F, -0.729721F, -0.15854F, 0.186717F, -0.711005F)
      );
      part.m_171599_(
         "ear_l_tip_rot1",
         CubeListBuilder.m_171558_().m_171514_(87, 24).m_171481_(-0.190897F, -0.575997F, -0.174301F, 0.3818F, 1.152002F, 0.3486F),
         PartPose.m_171423_(-0.258008F, -0.408901F, -0.63275F, -0.15854F, 0.186717F, -0.711005F)
      );
      part.m_171599_(
         "ear_l_tip_rot2",
         CubeListBuilder.m_171558_().m_171514_(54, 20).m_171481_(-0.224099F, -0.889775F, -0.298801F, 0.4482F, 1.779552F, 0.5976F),
         PartPose.m_171423_(0.306858F, 0.892789F, -0.628168F, -0.15854F, 0.186717F, -0.711005F)
      );
      part.m_171599_(
         "ear_l_tip_rot3",
         CubeListBuilder.m_171558_().m_171514_(98, 25).m_171481_(-0.224104F, -0.258163F, -0.1743F, 0.4482F, 0.516323F, 0.3486F),
         PartPose.m_171423_(-0.36923F, 0.101106F, -0.60502F, -0.15854F, 0.186717F, -0.711005F)
      );
      part.m_171599_(
         "ear_l_tip_rot4",
         CubeListBuilder.m_171558_().m_171514_(124, 23).m_171481_(-0.248997F, -0.55653F, -0.298801F, 0.498F, 1.113057F, 0.5976F),
         PartPose.m_171423_(-0.06222F, 1.175401F, -0.536146F, -0.15854F, 0.186717F, -0.711005F)
      );
      part.m_171599_(
         "ear_l_tip_rot5",
         CubeListBuilder.m_171558_().m_171514_(39, 25).m_171481_(-0.224102F, -0.085671F, -0.298798F, 0.4482F, 0.171349F, 0.5976F),
         PartPose.m_171423_(-0.31534F, 1.562187F, -0.473036F, -0.15854F, 0.186717F, -0.711005F)
      );
      part.m_171599_(
         "ear_l_tip_rot6",
         CubeListBuilder.m_171558_().m_171514_(86, 14).m_171481_(-0.1494F, -1.244997F, -0.456499F, 0.2988F, 2.49F, 0.913F),
         PartPose.m_171423_(0.800303F, 0.630913F, -0.896617F, -0.15854F, 0.186717F, -0.711005F)
      );
      part.m_171599_(
         "ear_l_tip_rot7",
         CubeListBuilder.m_171558_().m_171514_(86, 21).m_171481_(-0.1494F, -0.684907F, -0.323696F, 0.2988F, 1.369807F, 0.6474F),
         PartPose.m_171423_(-0.36032F, -0.760795F, -0.744107F, -0.15854F, 0.186717F, -0.711005F)
      );
      part.m_171599_(
         "ear_l_tip_rot8",
         CubeListBuilder.m_171558_().m_171514_(89, 14).m_171481_(-0.199198F, -1.162692F, -0.448201F, 0.3984F, 2.325382F, 0.8964F),
         PartPose.m_171423_(-0.516328F, 0.478942F, -0.508465F, -0.020421F, 0.243508F, -0.084506F)
      );
      part.m_171599_(
         "ear_l_tip_rot9",
         CubeListBuilder.m_171558_().m_171514_(89, 24).m_171481_(-0.116198F, -0.501553F, -0.332001F, 0.2324F, 1.003106F, 0.664F),
         PartPose.m_171423_(-0.731232F, -0.931095F, -0.574641F, -0.020421F, 0.243508F, -0.084506F)
      );
      part.m_171599_(
         "ear_l_tip_rot10",
         CubeListBuilder.m_171558_().m_171514_(96, 25).m_171481_(-0.0996F, -0.209578F, -0.265603F, 0.1992F, 0.41915F, 0.5312F),
         PartPose.m_171423_(-0.774299F, -1.245445F, -0.64089F, -0.15854F, 0.186717F, -0.711005F)
      );
      part.m_171599_(
         "ear_l_tip_rot11",
         CubeListBuilder.m_171558_().m_171514_(127, 23).m_171481_(-0.149398F, -0.908849F, -0.058103F, 0.2988F, 1.8177F, 0.1162F),
         PartPose.m_171423_(-0.064385F, 0.331866F, -0.894878F, -0.15854F, 0.186717F, -0.711005F)
      );
      part.m_171599_(
         "ear_l_tip_rot12",
         CubeListBuilder.m_171558_().m_171514_(91, 24).m_171481_(-0.145251F, -0.672297F, -0.0498F, 0.2905F, 1.3446F, 0.0996F),
         PartPose.m_171423_(-0.1387F, 0.740058F, -0.859241F, -0.15854F, 0.186717F, -0.711005F)
      );
      return part;
   }

   /**
    * ear_r_base is an exact mirror of ear_l_base: the pivot and box offsets have x negated and the
    * y and z rotations negated, so it stands on the +x side.
    */
   private static PartDefinition boneEarRBase(PartDefinition parent) {
      PartDefinition part = parent.m_171599_(
         "ear_r_base", CubeListBuilder.m_171558_(), PartPose.m_171423_(1.9505F, -5.1045F, 0.249F, 0.0F, 0.0F, 0.0F)
      );
      part.m_171599_(
         "ear_r_base_rot0",
         CubeListBuilder.m_171558_().m_171514_(42, 25).m_171481_(-0.5063F, -0.1328F, -0.1328F, 1.0126F, 0.2656F, 0.2656F),
         PartPose.m_171423_(0.4565F, 0.2075F, -0.7885F, -0.034686F, -0.24192F, 0.143843F)
      );
      part.m_171599_(
         "ear_r_base_rot1",
         CubeListBuilder.m_171558_().m_171514_(100, 25).m_171481_(-0.17845F, -0.17845F, -0.0913F, 0.3569F, 0.3569F, 0.1826F),
         PartPose.m_171423_(0.134319F, 0.0913F, -0.937262F, -0.165311F, -0.180766F, 0.748054F)
      );
      part.m_171599_(
         "ear_r_base_rot2",
         CubeListBuilder.m_171558_().m_171514_(102, 25).m_171481_(-0.23655F, -0.26145F, -0.1079F, 0.4731F, 0.5229F, 0.2158F),
         PartPose.m_171423_(0.484633F, -0.0249F, -0.867027F, -0.158914F, -0.1864F, 0.713017F)
      );
      part.m_171599_(
         "ear_r_base_rot3",
         CubeListBuilder.m_171558_().m_171514_(104, 25).m_171481_(-0.166F, -0.166F, -0.08715F, 0.332F, 0.332F, 0.1743F),
         PartPose.m_171423_(0.81083F, 0.11205F, -0.734372F, -0.183209F, -0.162593F, 0.852727F)
      );
      return part;
   }

   /**
    * ear_r_tip mirrors ear_l_tip the same way, box x ranges included; for example -0.190902 to
    * 0.190898 becomes -0.190898 to 0.190902.
    */
   private static PartDefinition boneEarRTip(PartDefinition parent) {
      PartDefinition part = parent.m_171599_(
         "ear_r_tip", CubeListBuilder.m_171558_(), PartPose.m_171423_(0.6391F, -1.2035F, 0.0747F, 0.0F, 0.0F, 0.0F)
      );
      part.m_171599_(
         "ear_r_tip_rot0",
         CubeListBuilder.m_171558_().m_171514_(88, 21).m_171481_(-0.190898F, -1.047805F, -0.298798F, 0.3818F, 2.095612F, 0.5976F),
         PartPose.m_171423_(-0.714167F, 0.747931F, -0.729721F, -0.15854F, -0.186717F, 0.711005F)
      );
      part.m_171599_(
         "ear_r_tip_rot1",
         CubeListBuilder.m_171558_().m_171514_(11, 25).m_171481_(-0.190903F, -0.575997F, -0.174301F, 0.3818F, 1.152002F, 0.3486F),
         PartPose.m_171423_(0.258008F, -0.408901F, -0.63275F, -0.15854F, -0.186717F, 0.711005F)
      );
      part.m_171599_(
         "ear_r_tip_rot2",
         CubeListBuilder.m_171558_().m_171514_(110, 20).m_171481_(-0.224101F, -0.889775F, -0.298801F, 0.4482F, 1.779552F, 0.5976F),
         PartPose.m_171423_(-0.306858F, 0.892789F, -0.628168F, -0.15854F, -0.186717F, 0.711005F)
      );
      part.m_171599_(
         "ear_r_tip_rot3",
         CubeListBuilder.m_171558_().m_171514_(108, 25).m_171481_(-0.224096F, -0.258163F, -0.1743F, 0.4482F, 0.516323F, 0.3486F),
         PartPose.m_171423_(0.36923F, 0.101106F, -0.60502F, -0.15854F, -0.186717F, 0.711005F)
      );
      part.m_171599_(
         "ear_r_tip_rot4",
         CubeListBuilder.m_171558_().m_171514_(0, 24).m_171481_(-0.249003F, -0.55653F, -0.298801F, 0.498F, 1.113057F, 0.5976F),
         PartPose.m_171423_(0.06222F, 1.175401F, -0.536146F, -0.15854F, -0.186717F, 0.711005F)
      );
      part.m_171599_(
         "ear_r_tip_rot5",
         CubeListBuilder.m_171558_().m_171514_(45, 25).m_171481_(-0.224098F, -0.085671F, -0.298798F, 0.4482F, 0.171349F, 0.5976F),
         PartPose.m_171423_(0.31534F, 1.562187F, -0.473036F, -0.15854F, -0.186717F, 0.711005F)
      );
      part.m_171599_(
         "ear_r_tip_rot6",
         CubeListBuilder.m_171558_().m_171514_(92, 14).m_171481_(-0.1494F, -1.244997F, -0.456499F, 0.2988F, 2.49F, 0.913F),
         PartPose.m_171423_(-0.800303F, 0.630913F, -0.896617F, -0.15854F, -0.186717F, 0.711005F)
      );
      part.m_171599_(
         "ear_r_tip_rot7",
         CubeListBuilder.m_171558_().m_171514_(90, 21).m_171481_(-0.1494F, -0.684907F, -0.323696F, 0.2988F, 1.369807F, 0.6474F),
         PartPose.m_171423_(0.36032F, -0.760795F, -0.744107F, -0.15854F, -0.186717F, 0.711005F)
      );
      part.m_171599_(
         "ear_r_tip_rot8",
         CubeListBuilder.m_171558_().m_171514_(95, 14).m_171481_(-0.199202F, -1.162692F, -0.448201F, 0.3984F, 2.325382F, 0.8964F),
         PartPose.m_171423_(0.516328F, 0.478942F, -0.508465F, -0.020421F, -0.243508F, 0.084506F)
      );
      part.m_171599_(
         "ear_r_tip_rot9",
         CubeListBuilder.m_171558_().m_171514_(13, 25).m_171481_(-0.116202F, -0.501553F, -0.332001F, 0.2324F, 1.003106F, 0.664F),
         PartPose.m_171423_(0.731232F, -0.931095F, -0.574641F, -0.020421F, -0.243508F, 0.084506F)
      );
      part.m_171599_(
         "ear_r_tip_rot10",
         CubeListBuilder.m_171558_().m_171514_(106, 25).m_171481_(-0.0996F, -0.209578F, -0.265603F, 0.1992F, 0.41915F, 0.5312F),
         PartPose.m_171423_(0.774299F, -1.245445F, -0.64089F, -0.15854F, -0.186717F, 0.711005F)
      );
      part.m_171599_(
         "ear_r_tip_rot11",
         CubeListBuilder.m_171558_().m_171514_(19, 25).m_171481_(-0.149402F, -0.908849F, -0.058103F, 0.2988F, 1.8177F, 0.1162F),
         PartPose.m_171423_(0.064385F, 0.331866F, -0.894878F, -0.15854F, -0.186717F, 0.711005F)
      );
      part.m_171599_(
         "ear_r_tip_rot12",
         CubeListBuilder.m_171558_().m_171514_(20, 25).m_171481_(-0.145249F, -0.672297F, -0.0498F, 0.2905F, 1.3446F, 0.0996F),
         PartPose.m_171423_(0.1387F, 0.740058F, -0.859241F, -0.15854F, -0.186717F, 0.711005F)
      );
      return part;
   }

   /**
    * hair_back's pivot is at head (0, -3.3, 2.19), just inside the head's back face at z 2.241.
    * Three identical 1.72-wide panels sit at x 1.82, 0 and -1.82, leaving 0.1 gaps (1.82 - 0.86 =
    * 0.96 against 0.86). They hang 3.44 down and each tilts 0.05236 rad (3 degrees) about x; the
    * side panels also roll ±0.05236 in opposite directions.
    */
   private static PartDefinition boneHairBack(PartDefinition parent) {
      PartDefinition part = parent.m_171599_("hair_back", CubeListBuilder.m_171558_(), PartPose.m_171423_(0.0F, -3.3F, 2.19F, 0.0F, 0.0F, 0.0F));
      part.m_171599_(
         "hair_back_rot0",
         CubeListBuilder.m_171558_().m_171514_(28, 13).m_171481_(-0.86F, 0.0F, -0.28F, 1.72F, 3.44F, 0.56F),
         PartPose.m_171423_(1.82F, 0.01F, 0.25F, 0.05236F, 0.0F, 0.05236F)
      );
      part.m_171599_(
         "hair_back_rot1",
         CubeListBuilder.m_171558_().m_171514_(33, 13).m_171481_(-0.86F, 0.0F, -0.28F, 1.72F, 3.44F, 0.56F),
         PartPose.m_171423_(0.0F, 0.01F, 0.25F, 0.05236F, 0.0F, 0.0F)
      );
      part.m_171599_(
         "hair_back_rot2",
         CubeListBuilder.m_171558_().m_171514_(38, 13).m_171481_(-0.86F, 0.0F, -0.28F, 1.72F, 3.44F, 0.56F),
         PartPose.m_171423_(-1.82F, 0.01F, 0.25F, 0.05236F, 0.0F, -0.05236F)
      );
      return part;
   }

   /**
    * hair_back_tip sits 2.7 below and 0.33 behind hair_back's pivot. Its panels start 0.43 lower,
    * at 3.13 in hair_back terms, overlapping the bottom 0.32 of the main panels, which end at
    * 3.45. They use the same three x positions with larger tilts: 0.139626 rad (8 degrees) about x
    * and ±0.10472 rad (6 degree) rolls.
    */
   private static PartDefinition boneHairBackTip(PartDefinition parent) {
      PartDefinition part = parent.m_171599_("hair_back_tip", CubeListBuilder.m_171558_(), PartPose.m_171423_(0.0F, 2.7F, 0.33F, 0.0F, 0.0F, 0.0F));
      part.m_171599_(
         "hair_back_tip_rot0",
         CubeListBuilder.m_171558_().m_171514_(47, 23).m_171481_(-0.68F, 0.0F, -0.22F, 1.36F, 0.71F, 0.47F),
         PartPose.m_171423_(1.82F, 0.43F, 0.02F, 0.139626F, 0.0F, 0.10472F)
      );
      part.m_171599_(
         "hair_back_tip_rot1",
         CubeListBuilder.m_171558_().m_171514_(51, 23).m_171481_(-0.68F, 0.0F, -0.22F, 1.36F, 0.71F, 0.47F),
         PartPose.m_171423_(0.0F, 0.43F, 0.02F, 0.139626F, 0.0F, 0.0F)
      );
      part.m_171599_(
         "hair_back_tip_rot2",
         CubeListBuilder.m_171558_().m_171514_(92, 23).m_171481_(-0.68F, 0.0F, -0.22F, 1.36F, 0.71F, 0.47F),
         PartPose.m_171423_(-1.82F, 0.43F, 0.02F, 0.139626F, 0.0F, -0.10472F)
      );
      return part;
   }

   /**
    * tail_root has no boxes; it sits 1.35 behind and 0.4 above the body pivot, 0.03 behind the
    * body slab's back face at z 1.32.
    */
   private static PartDefinition boneTailRoot(PartDefinition parent) {
      PartDefinition part = parent.m_171599_(
         "tail_root", CubeListBuilder.m_171558_(), PartPose.m_171423_(0.0F, -0.4F, 1.35F, 0.0F, 0.0F, 0.0F)
      );
      return part;
   }

   /**
    * Chain 01 runs along x ≈ 0. Each segment is an empty pivot whose child boxes are centred on
    * their own points along the segment, tilted 0.91 to 0.99 rad (52 to 57 degrees) about x, with
    * widths growing 1.29, 1.61 and 1.92. The next segment's pivot (y -1.81, z 1.32) lies just past
    * rot2's centre (y -1.50, z 1.11), so each segment starts where the previous one's boxes end.
    */
   private static PartDefinition boneTail011(PartDefinition parent) {
      PartDefinition part = parent.m_171599_(
         "tail_01_1", CubeListBuilder.m_171558_(), PartPose.m_171423_(0.0F, 0.05F, 0.27F, 0.0F, 0.0F, 0.0F)
      );
      part.m_171599_(
         "tail_01_1_rot0",
         CubeListBuilder.m_171558_().m_171514_(92, 21).m_171481_(-0.642735F, -0.507761F, -0.463395F, 1.28547F, 1.015521F, 0.92679F),
         PartPose.m_171423_(0.0F, -0.294336F, 0.229761F, 0.907996F, 0.0F, 0.0F)
      );
      part.m_171599_(
         "tail_01_1_rot1",
         CubeListBuilder.m_171558_().m_171514_(118, 17).m_171481_(-0.8073F, -0.637767F, -0.463379F, 1.6146F, 1.275534F, 0.926758F),
         PartPose.m_171423_(0.0F, -0.88712F, 0.683891F, 0.926148F, 0.0F, 0.0F)
      );
      part.m_171599_(
         "tail_01_1_rot2",
         CubeListBuilder.m_171558_().m_171514_(0, 18).m_171481_(-0.959963F, -0.758371F, -0.463288F, 1.919925F, 1.516741F, 0.926575F),
         PartPose.m_171423_(-5.2E-5F, -1.497022F, 1.114023F, 0.98697F, -2.54E-4F, 0.0F)
      );
      return part;
   }

   /**
    * Widths keep growing (2.17, 2.55, 2.84); this is the widest point of chain 01, after which the
    * boxes taper down to 0.12 in tail_01_6.
    */
   private static PartDefinition boneTail012(PartDefinition parent) {
      PartDefinition part = parent.m_171599_(
         "tail_01_2", CubeListBuilder.m_171558_(), PartPose.m_171423_(-1.04E-4F, -1.808478F, 1.319788F, 0.0F, 0.0F, 0.0F)
      );
      part.m_171599_(
         "tail_01_2_rot0",
         CubeListBuilder.m_171558_().m_171514_(72, 16).m_171481_(-1.085508F, -0.857552F, -0.509012F, 2.171016F, 1.715103F, 1.018025F),
         PartPose.m_171423_(-0.001539F, -0.279395F, 0.199719F, 0.950162F, -0.009096F, 9.92E-4F)
      );
      part.m_171599_(
         "tail_01_2_rot1",
         CubeListBuilder.m_171558_().m_171514_(86, 10).m_171481_(-1.272843F, -1.005546F, -0.537844F, 2.545686F, 2.011092F, 1.075688F),
         PartPose.m_171423_(-0.004356F, -0.844276F, 0.623472F, 0.905417F, -0.007683F, 0.001558F)
      );
      part.m_171599_(
         "tail_01_2_rot2",
         CubeListBuilder.m_171558_().m_171514_(94, 10).m_171481_(-1.41795F, -1.120181F, -0.505607F, 2.8359F, 2.240361F, 1.011213F),
         PartPose.m_171423_(-0.003914F, -1.419158F, 1.02815F, 1.01272F, 0.011622F, -0.001317F)
      );
      return part;
   }

   /**
    * Across the chain the z step between segment pivots shrinks from 1.32 to 1.21, 0.76, 0.35 and
    * then -0.06, while each step still climbs, so the chain rises more steeply and at the end
    * turns back toward -z. rot2 is a small box off the centre line at x -0.92 with its own tilt;
    * tail_02_3_rot2 carries the same rotation (-0.330423, -0.54042).
    */
   private static PartDefinition boneTail013(PartDefinition parent) {
      PartDefinition part = parent.m_171599_(
         "tail_01_3", CubeListBuilder.m_171558_(), PartPose.m_171423_(-0.002196F, -1.708549F, 1.208795F, 0.0F, 0.0F, 0.0F)
      );
      part.m_171599_(
         "tail_01_3_rot0",
         CubeListBuilder.m_171558_().m_171514_(102, 10).m_171481_(-1.373238F, -1.084858F, -0.475919F, 2.746476F, 2.169716F, 0.951839F),
         PartPose.m_171423_(0.002077F, -0.29098F, 0.135808F, 1.134073F, 0.01529F, 0.0F)
      );
      part.m_171599_(
         "tail_01_3_rot1",
         CubeListBuilder.m_171558_().m_171514_(111, 14).m_171481_(-1.27512F, -1.007345F, -0.475922F, 2.55024F, 2.01469F, 0.951845F),
         PartPose.m_171423_(0.002906F, -0.873782F, 0.405626F, 1.140289F, -0.009319F, 0.0F)
      );
      part.m_171599_(
         "tail_01_3_rot2",
         CubeListBuilder.m_171558_().m_171514_(21, 26).m_171481_(-0.208656F, -0.1449F, -0.250173F, 0.417312F, 0.2898F, 0.500345F),
         PartPose.m_171423_(-0.924938F, -0.886088F, 0.709567F, -0.330423F, -0.54042F, 0.0F)
      );
      part.m_171599_(
         "tail_01_3_rot3",
         CubeListBuilder.m_171558_().m_171514_(79, 16).m_171481_(-1.177106F, -0.929914F, -0.411697F, 2.354211F, 1.859827F, 0.823393F),
         PartPose.m_171423_(0.005612F, -1.421071F, 0.648621F, 1.167139F, 0.046763F, -0.004483F)
      );
      return part;
   }

   /**
    * Rotations spread apart here: rot1's turn about y reaches 1.065 rad, and rot3's triple (-1.02,
    * 1.37, -2.39) differs widely from its neighbours. rot2 is again a small side box, at x -0.55.
    */
   private static PartDefinition boneTail014(PartDefinition parent) {
      PartDefinition part = parent.m_171599_(
         "tail_01_4", CubeListBuilder.m_171558_(), PartPose.m_171423_(0.009566F, -1.676541F, 0.757606F, 0.0F, 0.0F, 0.0F)
      );
      part.m_171599_(
         "tail_01_4_rot0",
         CubeListBuilder.m_171558_().m_171514_(6, 18).m_171481_(-1.049179F, -0.828853F, -0.405267F, 2.098359F, 1.657704F, 0.810535F),
         PartPose.m_171423_(0.016921F, -0.25797F, 0.088725F, 1.225559F, 0.286643F, -0.035835F)
      );
      part.m_171599_(
         "tail_01_4_rot1",
         CubeListBuilder.m_171558_().m_171514_(86, 18).m_171481_(-0.884821F, -0.699009F, -0.396193F, 1.769643F, 1.398018F, 0.792386F),
         PartPose.m_171423_(0.068141F, -0.773891F, 0.237494F, 1.087843F, 1.065409F, -0.297969F)
      );
      part.m_171599_(
         "tail_01_4_rot2",
         CubeListBuilder.m_171558_().m_171514_(23, 26).m_171481_(-0.154629F, -0.107381F, -0.208697F, 0.309258F, 0.214762F, 0.417395F),
         PartPose.m_171423_(-0.554601F, -0.72673F, 0.415013F, -0.434125F, -0.58836F, -0.083422F)
      );
      part.m_171599_(
         "tail_01_4_rot3",
         CubeListBuilder.m_171558_().m_171514_(18, 23).m_171481_(-0.691328F, -0.546149F, -0.386098F, 1.382656F, 1.092298F, 0.772196F),
         PartPose.m_171423_(0.155072F, -1.285128F, 0.325232F, -1.018813F, 1.366394F, -2.394083F)
      );
      return part;
   }

   /**
    * Both boxes roll near -2.9 rad, and the pivot offsets of this and the next segment drift +0.21
    * and +0.29 in x, so the tip of chain 01 bends slightly toward +x.
    */
   private static PartDefinition boneTail015(PartDefinition parent) {
      PartDefinition part = parent.m_171599_(
         "tail_01_5", CubeListBuilder.m_171558_(), PartPose.m_171423_(0.207702F, -1.538415F, 0.352925F, 0.0F, 0.0F, 0.0F)
      );
      part.m_171599_(
         "tail_01_5_rot0",
         CubeListBuilder.m_171558_().m_171514_(112, 23).m_171481_(-0.489038F, -0.38634F, -0.36511F, 0.978075F, 0.772679F, 0.73022F),
         PartPose.m_171423_(0.06598F, -0.233226F, -0.003403F, -1.595565F, 0.968249F, -2.886303F)
      );
      part.m_171599_(
         "tail_01_5_rot1",
         CubeListBuilder.m_171558_().m_171514_(76, 24).m_171481_(-0.309931F, -0.244845F, -0.290238F, 0.619861F, 0.48969F, 0.580477F),
         PartPose.m_171423_(0.208681F, -0.685002F, -0.034564F, -1.746981F, 0.824551F, -2.933967F)
      );
      return part;
   }

   /**
    * This is the last segment of chain 01; nothing hangs below it, and its two boxes are the
    * chain's smallest (0.33 and 0.12 wide).
    */
   private static PartDefinition boneTail016(PartDefinition parent) {
      PartDefinition part = parent.m_171599_(
         "tail_01_6", CubeListBuilder.m_171558_(), PartPose.m_171423_(0.285403F, -0.903554F, -0.062323F, 0.0F, 0.0F, 0.0F)
      );
      part.m_171599_(
         "tail_01_6_rot0",
         CubeListBuilder.m_171558_().m_171514_(25, 26).m_171481_(-0.164669F, -0.130088F, -0.234496F, 0.329337F, 0.260176F, 0.46899F),
         PartPose.m_171423_(0.068573F, -0.170565F, -0.036013F, -1.875117F, 0.874222F, -2.995737F)
      );
      part.m_171599_(
         "tail_01_6_rot1",
         CubeListBuilder.m_171558_().m_171514_(55, 26).m_171481_(-0.05796F, -0.045789F, -0.150777F, 0.11592F, 0.091577F, 0.301554F),
         PartPose.m_171423_(0.183246F, -0.450312F, -0.098716F, -2.137108F, 1.148918F, 3.0155F)
      );
      return part;
   }

   /**
    * Chain 02 starts 0.52 to -x of tail_root. Its later segment pivots step x by -1.71, -1.64,
    * -1.79, -1.44 and -0.44 while climbing, and their z steps fall from 1.71 to -0.17, so the
    * chain sweeps out to -x before curling back. Its boxes' turns about y run from -0.76 to about
    * -1.29, facing them toward -x.
    */
   private static PartDefinition boneTail021(PartDefinition parent) {
      PartDefinition part = parent.m_171599_(
         "tail_02_1", CubeListBuilder.m_171558_(), PartPose.m_171423_(-0.52F, 0.14F, 0.33F, 0.0F, 0.0F, 0.0F)
      );
      part.m_171599_(
         "tail_02_1_rot0",
         CubeListBuilder.m_171558_().m_171514_(23, 23).m_171481_(-0.614169F, -0.485193F, -0.491872F, 1.228338F, 0.970386F, 0.983744F),
         PartPose.m_171423_(-0.279616F, -0.031174F, 0.292533F, 0.076889F, -0.76283F, 0.0F)
      );
      part.m_171599_(
         "tail_02_1_rot1",
         CubeListBuilder.m_171558_().m_171514_(92, 18).m_171481_(-0.77142F, -0.609422F, -0.491863F, 1.54284F, 1.218844F, 0.983727F),
         PartPose.m_171423_(-0.841911F, -0.097443F, 0.874176F, 0.08657F, -0.774148F, 0.0F)
      );
      part.m_171599_(
         "tail_02_1_rot2",
         CubeListBuilder.m_171558_().m_171514_(57, 19).m_171481_(-0.917297F, -0.724666F, -0.491765F, 1.834595F, 1.449331F, 0.98353F),
         PartPose.m_171423_(-1.418884F, -0.18325F, 1.437998F, 0.125308F, -0.819797F, 0.0F)
      );
      return part;
   }

   /**
    * Widths grow 2.07, 2.43, 2.71, close to chain 01's second segment.
    */
   private static PartDefinition boneTail022(PartDefinition parent) {
      PartDefinition part = parent.m_171599_(
         "tail_02_2", CubeListBuilder.m_171558_(), PartPose.m_171423_(-1.713176F, -0.233961F, 1.712709F, 0.0F, 0.0F, 0.0F)
      );
      part.m_171599_(
         "tail_02_2_rot0",
         CubeListBuilder.m_171558_().m_171514_(15, 17).m_171481_(-1.037263F, -0.819438F, -0.49695F, 2.074526F, 1.638876F, 0.993899F),
         PartPose.m_171423_(-0.265879F, -0.062711F, 0.21725F, 0.18065F, -0.885714F, 0.0F)
      );
      part.m_171599_(
         "tail_02_2_rot1",
         CubeListBuilder.m_171558_().m_171514_(22, 17).m_171481_(-1.216272F, -0.960855F, -0.496943F, 2.432544F, 1.92171F, 0.993887F),
         PartPose.m_171423_(-0.803825F, -0.198575F, 0.640522F, 0.211167F, -0.922675F, 0.0F)
      );
      part.m_171599_(
         "tail_02_2_rot2",
         CubeListBuilder.m_171558_().m_171514_(110, 10).m_171481_(-1.35493F, -1.070395F, -0.496888F, 2.70986F, 2.140789F, 0.993776F),
         PartPose.m_171423_(-1.355799F, -0.358839F, 1.035867F, 0.252283F, -0.976095F, 0.0F)
      );
      return part;
   }

   /**
    * rot2 is this chain's small side box, at x -1.73, with the same rotation as tail_01_3_rot2.
    */
   private static PartDefinition boneTail023(PartDefinition parent) {
      PartDefinition part = parent.m_171599_(
         "tail_02_3", CubeListBuilder.m_171558_(), PartPose.m_171423_(-1.635705F, -0.445947F, 1.225192F, 0.0F, 0.0F, 0.0F)
      );
      part.m_171599_(
         "tail_02_3_rot0",
         CubeListBuilder.m_171558_().m_171514_(118, 10).m_171481_(-1.312205F, -1.036642F, -0.496718F, 2.62441F, 2.073284F, 0.993436F),
         PartPose.m_171423_(-0.290339F, -0.107694F, 0.160515F, 0.313886F, -1.065768F, 0.0F)
      );
      part.m_171599_(
         "tail_02_3_rot1",
         CubeListBuilder.m_171558_().m_171514_(29, 17).m_171481_(-1.218448F, -0.962574F, -0.496804F, 2.436896F, 1.925148F, 0.99361F),
         PartPose.m_171423_(-0.885835F, -0.335001F, 0.440583F, 0.349943F, -1.197396F, 0.0F)
      );
      part.m_171599_(
         "tail_02_3_rot2",
         CubeListBuilder.m_171558_().m_171514_(27, 26).m_171481_(-0.199383F, -0.13846F, -0.239054F, 0.398765F, 0.27692F, 0.478108F),
         PartPose.m_171423_(-1.726615F, -0.220901F, 0.66361F, -0.330423F, -0.54042F, 0.0F)
      );
      part.m_171599_(
         "tail_02_3_rot3",
         CubeListBuilder.m_171558_().m_171514_(36, 17).m_171481_(-1.124789F, -0.888583F, -0.494F, 2.249579F, 1.777167F, 0.988F),
         PartPose.m_171423_(-1.490686F, -0.589662F, 0.670993F, 0.325116F, -1.226835F, 0.079542F)
      );
      return part;
   }

   /**
    * rot1 and rot3 take large mixed rotations, as tail_01_4's do, while rot2 is the small side box
    * at x -1.43.
    */
   private static PartDefinition boneTail024(PartDefinition parent) {
      PartDefinition part = parent.m_171599_(
         "tail_02_4", CubeListBuilder.m_171558_(), PartPose.m_171423_(-1.79038F, -0.724711F, 0.781847F, 0.0F, 0.0F, 0.0F)
      );
      part.m_171599_(
         "tail_02_4_rot0",
         CubeListBuilder.m_171558_().m_171514_(63, 19).m_171481_(-1.002549F, -0.792014F, -0.485276F, 2.005099F, 1.584028F, 0.970552F),
         PartPose.m_171423_(-0.280468F, -0.172283F, 0.086612F, 0.366502F, -1.294728F, 0.171243F)
      );
      part.m_171599_(
         "tail_02_4_rot1",
         CubeListBuilder.m_171558_().m_171514_(69, 19).m_171481_(-0.845496F, -0.667942F, -0.471649F, 1.690992F, 1.335884F, 0.943298F),
         PartPose.m_171423_(-0.805162F, -0.560296F, 0.224121F, -0.639476F, -1.37727F, 1.372042F)
      );
      part.m_171599_(
         "tail_02_4_rot2",
         CubeListBuilder.m_171558_().m_171514_(29, 26).m_171481_(-0.147757F, -0.102609F, -0.229221F, 0.295513F, 0.205217F, 0.458442F),
         PartPose.m_171423_(-1.42661F, -0.321142F, 0.451076F, -0.543257F, -0.456534F, -0.275358F)
      );
      part.m_171599_(
         "tail_02_4_rot3",
         CubeListBuilder.m_171558_().m_171514_(28, 23).m_171481_(-0.660603F, -0.521876F, -0.46205F, 1.321205F, 1.043752F, 0.9241F),
         PartPose.m_171423_(-1.246736F, -1.032452F, 0.285499F, -1.537552F, -0.228804F, 2.478126F)
      );
      return part;
   }

   /**
    * Both boxes have rolls near 2.6 to 2.7 rad; widths drop to 0.93 and 0.59.
    */
   private static PartDefinition boneTail025(PartDefinition parent) {
      PartDefinition part = parent.m_171599_(
         "tail_02_5", CubeListBuilder.m_171558_(), PartPose.m_171423_(-1.444082F, -1.288881F, 0.295979F, 0.0F, 0.0F, 0.0F)
      );
      part.m_171599_(
         "tail_02_5_rot0",
         CubeListBuilder.m_171558_().m_171514_(116, 23).m_171481_(-0.467302F, -0.369169F, -0.442933F, 0.934605F, 0.738338F, 0.885866F),
         PartPose.m_171423_(-0.137909F, -0.27414F, -0.028113F, -1.676411F, 0.524886F, 2.62243F)
      );
      part.m_171599_(
         "tail_02_5_rot1",
         CubeListBuilder.m_171558_().m_171514_(79, 24).m_171481_(-0.296156F, -0.233963F, -0.355887F, 0.592312F, 0.467926F, 0.711775F),
         PartPose.m_171423_(-0.360056F, -0.823344F, -0.11356F, -1.80663F, 0.579866F, 2.713493F)
      );
      return part;
   }

   /**
    * This is the last segment of chain 02, with boxes 0.31 and 0.11 wide; nothing hangs below it.
    */
   private static PartDefinition boneTail026(PartDefinition parent) {
      PartDefinition part = parent.m_171599_(
         "tail_02_6", CubeListBuilder.m_171558_(), PartPose.m_171423_(-0.444296F, -1.098408F, -0.170894F, 0.0F, 0.0F, 0.0F)
      );
      part.m_171599_(
         "tail_02_6_rot0",
         CubeListBuilder.m_171558_().m_171514_(31, 26).m_171481_(-0.15735F, -0.124307F, -0.286848F, 0.3147F, 0.248613F, 0.573695F),
         PartPose.m_171423_(-0.039167F, -0.223238F, -0.062245F, -1.854994F, 0.334738F, 2.87224F)
      );
      part.m_171599_(
         "tail_02_6_rot1",
         CubeListBuilder.m_171558_().m_171514_(56, 26).m_171481_(-0.055384F, -0.043754F, -0.183939F, 0.110768F, 0.087507F, 0.367878F),
         PartPose.m_171423_(-0.096538F, -0.590584F, -0.16848F, -1.86643F, 0.101231F, 2.985174F)
      );
      return part;
   }

   /**
    * Chain 03 is the mirror of chain 02: segment pivots and box offsets have x negated and the y
    * and z rotations negated, as in tail_02_4_rot1's (-0.639476, -1.37727, 1.372042) becoming
    * tail_03_4_rot1's (-0.639476, 1.37727, -1.372042). The two side chains therefore lie
    * symmetrically on either side of chain 01.
    */
   private static PartDefinition boneTail031(PartDefinition parent) {
      PartDefinition part = parent.m_171599_(
         "tail_03_1", CubeListBuilder.m_171558_(), PartPose.m_171423_(0.52F, 0.14F, 0.33F, 0.0F, 0.0F, 0.0F)
      );
      part.m_171599_(
         "tail_03_1_rot0",
         CubeListBuilder.m_171558_().m_171514_(33, 23).m_171481_(-0.614169F, -0.485193F, -0.491872F, 1.228338F, 0.970386F, 0.983744F),
         PartPose.m_171423_(0.279618F, -0.031174F, 0.292532F, 0.076889F, 0.76283F, 0.0F)
      );
      part.m_171599_(
         "tail_03_1_rot1",
         CubeListBuilder.m_171558_().m_171514_(75, 19).m_171481_(-0.77142F, -0.609422F, -0.491863F, 1.54284F, 1.218844F, 0.983727F),
         PartPose.m_171423_(0.841911F, -0.097443F, 0.874176F, 0.08657F, 0.774148F, 0.0F)
      );
      part.m_171599_(
         "tail_03_1_rot2",
         CubeListBuilder.m_171558_().m_171514_(12, 20).m_171481_(-0.917297F, -0.724666F, -0.491765F, 1.834595F, 1.449331F, 0.98353F),
         PartPose.m_171423_(1.418885F, -0.18325F, 1.437997F, 0.125308F, 0.819797F, 0.0F)
      );
      return part;
   }

   /**
    * The offset (1.713176, -0.233961, 1.712709) is tail_02_2's with x negated, as every segment
    * offset in this chain is.
    */
   private static PartDefinition boneTail032(PartDefinition parent) {
      PartDefinition part = parent.m_171599_(
         "tail_03_2", CubeListBuilder.m_171558_(), PartPose.m_171423_(1.713176F, -0.233961F, 1.712709F, 0.0F, 0.0F, 0.0F)
      );
      part.m_171599_(
         "tail_03_2_rot0",
         CubeListBuilder.m_171558_().m_171514_(43, 17).m_171481_(-1.037263F, -0.819438F, -0.49695F, 2.074526F, 1.638876F, 0.993899F),
         PartPose.m_171423_(0.265879F, -0.062711F, 0.21725F, 0.18065F, 0.885714F, 0.0F)
      );
      part.m_171599_(
         "tail_03_2_rot1",
         CubeListBuilder.m_171558_().m_171514_(50, 17).m_171481_(-1.216273F, -0.960855F, -0.496943F, 2.432544F, 1.92171F, 0.993887F),
         PartPose.m_171423_(0.803826F, -0.198575F, 0.640521F, 0.211167F, 0.922675F, 0.0F)
      );
      part.m_171599_(
         "tail_03_2_rot2",
         CubeListBuilder.m_171558_().m_171514_(58, 12).m_171481_(-1.35493F, -1.070395F, -0.496888F, 2.70986F, 2.140789F, 0.993776F),
         PartPose.m_171423_(1.355799F, -0.358839F, 1.035867F, 0.252283F, 0.976095F, 0.0F)
      );
      return part;
   }

   /**
    * rot2 is the small side box at x +1.73, the mirror of tail_02_3_rot2.
    */
   private static PartDefinition boneTail033(PartDefinition parent) {
      PartDefinition part = parent.m_171599_(
         "tail_03_3", CubeListBuilder.m_171558_(), PartPose.m_171423_(1.635705F, -0.445947F, 1.225192F, 0.0F, 0.0F, 0.0F)
      );
      part.m_171599_(
         "tail_03_3_rot0",
         CubeListBuilder.m_171558_().m_171514_(66, 12).m_171481_(-1.312205F, -1.036642F, -0.496718F, 2.62441F, 2.073284F, 0.993436F),
         PartPose.m_171423_(0.290339F, -0.107694F, 0.160515F, 0.313886F, 1.065768F, 0.0F)
      );
      part.m_171599_(
         "tail_03_3_rot1",
         CubeListBuilder.m_171558_().m_171514_(98, 17).m_171481_(-1.218448F, -0.962574F, -0.496804F, 2.436896F, 1.925148F, 0.99361F),
         PartPose.m_171423_(0.885835F, -0.335001F, 0.440583F, 0.349943F, 1.197396F, 0.0F)
      );
      part.m_171599_(
         "tail_03_3_rot2",
         CubeListBuilder.m_171558_().m_171514_(33, 26).m_171481_(-0.199382F, -0.13846F, -0.239054F, 0.398765F, 0.27692F, 0.478108F),
         PartPose.m_171423_(1.726615F, -0.220901F, 0.66361F, -0.330423F, 0.54042F, 0.0F)
      );
      part.m_171599_(
         "tail_03_3_rot3",
         CubeListBuilder.m_171558_().m_171514_(105, 17).m_171481_(-1.12479F, -0.888583F, -0.494F, 2.249579F, 1.777167F, 0.988F),
         PartPose.m_171423_(1.490686F, -0.589662F, 0.670993F, 0.325116F, 1.226835F, -0.079542F)
      );
      return part;
   }

   /**
    * rot1 and rot3 mirror tail_02_4's large mixed rotations, with the y and z angles negated.
    */
   private static PartDefinition boneTail034(PartDefinition parent) {
      PartDefinition part = parent.m_171599_(
         "tail_03_4", CubeListBuilder.m_171558_(), PartPose.m_171423_(1.79038F, -0.724711F, 0.781847F, 0.0F, 0.0F, 0.0F)
      );
      part.m_171599_(
         "tail_03_4_rot0",
         CubeListBuilder.m_171558_().m_171514_(18, 20).m_171481_(-1.00255F, -0.792014F, -0.485276F, 2.005099F, 1.584028F, 0.970552F),
         PartPose.m_171423_(0.280468F, -0.172283F, 0.086612F, 0.366502F, 1.294728F, -0.171243F)
      );
      part.m_171599_(
         "tail_03_4_rot1",
         CubeListBuilder.m_171558_().m_171514_(24, 20).m_171481_(-0.845496F, -0.667942F, -0.471649F, 1.690992F, 1.335884F, 0.943298F),
         PartPose.m_171423_(0.805162F, -0.560296F, 0.224121F, -0.639476F, 1.37727F, -1.372042F)
      );
      part.m_171599_(
         "tail_03_4_rot2",
         CubeListBuilder.m_171558_().m_171514_(35, 26).m_171481_(-0.147756F, -0.102609F, -0.229221F, 0.295513F, 0.205217F, 0.458442F),
         PartPose.m_171423_(1.42661F, -0.321142F, 0.451076F, -0.543257F, 0.456534F, 0.275358F)
      );
      part.m_171599_(
         "tail_03_4_rot3",
         CubeListBuilder.m_171558_().m_171514_(38, 23).m_171481_(-0.660602F, -0.521876F, -0.46205F, 1.321205F, 1.043752F, 0.9241F),
         PartPose.m_171423_(1.246736F, -1.032452F, 0.285499F, -1.537552F, 0.228804F, -2.478126F)
      );
      return part;
   }

   /**
    * This segment's two boxes mirror tail_02_5's: the rolls become negative, near -2.6 to -2.7
    * rad.
    */
   private static PartDefinition boneTail035(PartDefinition parent) {
      PartDefinition part = parent.m_171599_(
         "tail_03_5", CubeListBuilder.m_171558_(), PartPose.m_171423_(1.444082F, -1.288881F, 0.295979F, 0.0F, 0.0F, 0.0F)
      );
      part.m_171599_(
         "tail_03_5_rot0",
         CubeListBuilder.m_171558_().m_171514_(120, 23).m_171481_(-0.467303F, -0.369169F, -0.442933F, 0.934605F, 0.738338F, 0.885866F),
         PartPose.m_171423_(0.137909F, -0.27414F, -0.028113F, -1.676411F, -0.524886F, -2.62243F)
      );
      part.m_171599_(
         "tail_03_5_rot1",
         CubeListBuilder.m_171558_().m_171514_(82, 24).m_171481_(-0.296156F, -0.233963F, -0.355887F, 0.592312F, 0.467926F, 0.711775F),
         PartPose.m_171423_(0.360056F, -0.823344F, -0.11356F, -1.80663F, -0.579866F, -2.713493F)
      );
      return part;
   }

   /**
    * This is the last segment of chain 03, mirroring tail_02_6; nothing hangs below it.
    */
   private static PartDefinition boneTail036(PartDefinition parent) {
      PartDefinition part = parent.m_171599_(
         "tail_03_6", CubeListBuilder.m_171558_(), PartPose.m_171423_(0.444296F, -1.098408F, -0.170894F, 0.0F, 0.0F, 0.0F)
      );
      part.m_171599_(
         "tail_03_6_rot0",
         CubeListBuilder.m_171558_().m_171514_(37, 26).m_171481_(-0.15735F, -0.124307F, -0.286848F, 0.3147F, 0.248613F, 0.573695F),
         PartPose.m_171423_(0.039167F, -0.223238F, -0.062245F, -1.854994F, -0.334738F, -2.87224F)
      );
      part.m_171599_(
         "tail_03_6_rot1",
         CubeListBuilder.m_171558_().m_171514_(57, 26).m_171481_(-0.055384F, -0.043754F, -0.183939F, 0.110768F, 0.087507F, 0.367878F),
         PartPose.m_171423_(0.096538F, -0.590584F, -0.16848F, -1.86643F, -0.101231F, -2.985174F)
      );
      return part;
   }
}
