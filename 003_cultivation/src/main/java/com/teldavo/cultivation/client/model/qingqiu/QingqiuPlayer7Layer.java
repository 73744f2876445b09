/*
 * Builds the layer definition for a player-attached model made of two ears and seven jointed
 * tails, all textured from one 128 by 128 sheet. create() starts an empty mesh, adds a root bone,
 * hangs body and head bones from it, then calls one private helper per bone. It feeds each helper
 * the part its predecessor returned, so that returned PartDefinition is the only state passed
 * between them. The head carries the ears, and the body carries a tail anchor from which all seven
 * tails fan out, each as a chain of six segments. Every bone is an empty, unrotated pivot whose
 * visible boxes sit on rotated child parts.
 */
package com.teldavo.cultivation.client.model.qingqiu;

import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;

/**
 * Holds no state. Every helper is static and works only on the PartDefinition passed in, and
 * create() makes a new MeshDefinition each time, so repeated calls build independent meshes.
 */
public final class QingqiuPlayer7Layer {

   /**
    * Private so the class is used only through its static create().
    */
   private QingqiuPlayer7Layer() {
   }

   /**
    * Order matters only through data flow: a helper can run only once its parent part exists, so
    * each chain is built from root to tip. Ears and the sixth tail segments are leaves, so their
    * return values are dropped. The texture size passed at the end must cover every texture offset
    * the helpers use; the largest u is 121 and the largest v is 108.
    */
   public static LayerDefinition create() {
      MeshDefinition mesh = new MeshDefinition();
      // Everything hangs beneath this top-level part of the mesh, and the only child added to it
      // is root.
      PartDefinition parts = mesh.m_171576_();
      // Body and head are siblings under root, so the head has no link to the body. Changing one
      // pose leaves the other's subtree where it was.
      PartDefinition partRoot = boneRoot(parts);
      PartDefinition partPlayerBody = bonePlayerBody(partRoot);
      PartDefinition partPlayerHead = bonePlayerHead(partRoot);
      // The anchor is parented to the body, not the head, so all seven tails inherit the body's
      // transforms and none of the head's.
      PartDefinition partTailAnchor = boneTailAnchor(partPlayerBody);
      // The ears attach to the head and have no children, so their returned parts are not kept.
      boneEarL(partPlayerHead);
      boneEarR(partPlayerHead);
      // Each segment is created on the one before it, so a segment's pivot offset is measured from
      // its predecessor's pivot. Because every bone pose in this file has zero rotation, pivots
      // simply add: tail_01_2 sits at 1.47263 + 3.8588 = 5.33143 on x from the anchor.
      PartDefinition partTail011 = boneTail011(partTailAnchor);
      PartDefinition partTail012 = boneTail012(partTail011);
      PartDefinition partTail013 = boneTail013(partTail012);
      PartDefinition partTail014 = boneTail014(partTail013);
      PartDefinition partTail015 = boneTail015(partTail014);
      // The sixth segment is the tip. Nothing attaches to it, so its return value is ignored.
      boneTail016(partTail015);
      // All seven tails start on the same anchor and differ only in the data inside their helpers.
      // Tails 1 and 7, 2 and 6, and 3 and 5 have base offsets that are x-mirrored copies, and tail
      // 4 starts on x = 0.
      PartDefinition partTail021 = boneTail021(partTailAnchor);
      PartDefinition partTail022 = boneTail022(partTail021);
      PartDefinition partTail023 = boneTail023(partTail022);
      PartDefinition partTail024 = boneTail024(partTail023);
      PartDefinition partTail025 = boneTail025(partTail024);
      boneTail026(partTail025);
      PartDefinition partTail031 = boneTail031(partTailAnchor);
      PartDefinition partTail032 = boneTail032(partTail031);
      PartDefinition partTail033 = boneTail033(partTail032);
      PartDefinition partTail034 = boneTail034(partTail033);
      PartDefinition partTail035 = boneTail035(partTail034);
      boneTail036(partTail035);
      PartDefinition partTail041 = boneTail041(partTailAnchor);
      PartDefinition partTail042 = boneTail042(partTail041);
      PartDefinition partTail043 = boneTail043(partTail042);
      PartDefinition partTail044 = boneTail044(partTail043);
      PartDefinition partTail045 = boneTail045(partTail044);
      boneTail046(partTail045);
      PartDefinition partTail051 = boneTail051(partTailAnchor);
      PartDefinition partTail052 = boneTail052(partTail051);
      PartDefinition partTail053 = boneTail053(partTail052);
      PartDefinition partTail054 = boneTail054(partTail053);
      PartDefinition partTail055 = boneTail055(partTail054);
      boneTail056(partTail055);
      PartDefinition partTail061 = boneTail061(partTailAnchor);
      PartDefinition partTail062 = boneTail062(partTail061);
      PartDefinition partTail063 = boneTail063(partTail062);
      PartDefinition partTail064 = boneTail064(partTail063);
      PartDefinition partTail065 = boneTail065(partTail064);
      boneTail066(partTail065);
      PartDefinition partTail071 = boneTail071(partTailAnchor);
      PartDefinition partTail072 = boneTail072(partTail071);
      PartDefinition partTail073 = boneTail073(partTail072);
      PartDefinition partTail074 = boneTail074(partTail073);
      PartDefinition partTail075 = boneTail075(partTail074);
      boneTail076(partTail075);
      // Texture width and height are both 128. The texture offsets in the helpers are laid out
      // within this size, so the sheet size and those offsets have to change together.
      return LayerDefinition.m_171565_(mesh, 128, 128);
   }

   /**
    * Root sits 24 units along +y from the mesh origin with no rotation. Body and head undo that
    * offset, so root acts as a single pivot for the whole model.
    */
   private static PartDefinition boneRoot(PartDefinition parent) {
      // Part names must be distinct under one parent. Adding a second child with the same name
      // under that parent replaces the first.
      return parent.m_171599_("root",
         CubeListBuilder.m_171558_(),
         PartPose.m_171423_(0.0000F, 24.0000F, 0.0000F, 0.0000F, 0.0000F, 0.0000F)
      );
   }

   /**
    * The -24 y offset cancels root's +24, which puts the body pivot back at the mesh origin: 24 +
    * (-24) = 0. The tail anchor below is therefore measured from there.
    */
   private static PartDefinition bonePlayerBody(PartDefinition parent) {
      return parent.m_171599_("player_body",
         CubeListBuilder.m_171558_(),
         PartPose.m_171423_(0.0000F, -24.0000F, 0.0000F, 0.0000F, 0.0000F, 0.0000F)
      );
   }

   /**
    * Uses the same cancelling offset as the body, so the head pivot also lands on the origin and
    * the ear offsets are measured from it.
    */
   private static PartDefinition bonePlayerHead(PartDefinition parent) {
      return parent.m_171599_("player_head",
         CubeListBuilder.m_171558_(),
         PartPose.m_171423_(0.0000F, -24.0000F, 0.0000F, 0.0000F, 0.0000F, 0.0000F)
      );
   }

   /**
    * Places the tail base 11.5 units along +y and 2.15 along +z from the body pivot. Root, body
    * and anchor all have zero rotation, so the anchor's place relative to the mesh origin is just
    * (0, 24 - 24 + 11.5, 2.15) = (0, 11.5, 2.15).
    */
   private static PartDefinition boneTailAnchor(PartDefinition parent) {
      return parent.m_171599_("tail_anchor",
         CubeListBuilder.m_171558_(),
         PartPose.m_171423_(0.0000F, 11.5000F, 2.1500F, 0.0000F, 0.0000F, 0.0000F)
      );
   }

   /**
    * Left ear: an empty pivot 2.25493 units toward +x and 7.73522 toward -y from the head pivot,
    * holding five boxes. rot0 to rot2 shrink as they move further toward -y, and rot3 and rot4 are
    * thin plates that share the angles of rot0 and rot1.
    */
   private static PartDefinition boneEarL(PartDefinition parent) {
      PartDefinition part = parent.m_171599_("ear_l",
         CubeListBuilder.m_171558_(),
         PartPose.m_171423_(2.25493F, -7.73522F, 0.0000F, 0.0000F, 0.0000F, 0.0000F)
      );
      // The box origin is minus half its size on each axis (2.80462 / 2 = 1.40231 on x), so the
      // box is centred on this child's pivot and the pose turns it about its middle. The tail
      // boxes below use the same half-size origins, to within rounding. Texture offset (88, 84)
      // picks where on the sheet its faces are read.
      part.m_171599_("ear_l_rot0",
         CubeListBuilder.m_171558_().m_171514_(88, 84).m_171481_(-1.40231F, -2.20726F, -0.94855F, 2.80462F, 4.41451F, 1.89711F),
         PartPose.m_171423_(0.49937F, -1.84472F, 0.02738F, -0.10821F, 0.139626F, 0.251327F)
      );
      // About two thirds the width of rot0 (1.86064 against 2.80462). Its x rotation is steeper,
      // -0.176278 against -0.10821, so the ear's profile bends as it narrows.
      part.m_171599_("ear_l_rot1",
         CubeListBuilder.m_171558_().m_171514_(121, 102).m_171481_(-0.93032F, -1.51522F, -0.72737F, 1.86064F, 3.03044F, 1.45476F),
         PartPose.m_171423_(1.33508F, -4.43738F, 0.3854F, -0.176278F, 0.139626F, 0.282743F)
      );
      // The smallest and outermost ear box, at about -6.3 on y. Its rotation follows the same
      // trend, with x at -0.247837 and z at 0.319395.
      part.m_171599_("ear_l_rot2",
         CubeListBuilder.m_171558_().m_171514_(62, 108).m_171481_(-0.49652F, -0.95888F, -0.5119F, 0.99304F, 1.91776F, 1.0238F),
         PartPose.m_171423_(2.00892F, -6.31636F, 0.89166F, -0.247837F, 0.139626F, 0.319395F)
      );
      // Only 0.09212 deep, so this box is a thin sheet. It has exactly rot0's rotation and sits
      // about one unit further toward -z (-0.96632 against 0.02738), which lays a flat layer on
      // that side of rot0.
      part.m_171599_("ear_l_rot3",
         CubeListBuilder.m_171558_().m_171514_(29, 108).m_171481_(-0.88414F, -1.53233F, -0.04606F, 1.76828F, 3.06465F, 0.09212F),
         PartPose.m_171423_(0.50758F, -1.8242F, -0.96632F, -0.10821F, 0.139626F, 0.251327F)
      );
      // Paired with rot1 the way rot3 is paired with rot0: the same rotation, 0.08983 deep, and
      // offset toward -z.
      part.m_171599_("ear_l_rot4",
         CubeListBuilder.m_171558_().m_171514_(72, 108).m_171481_(-0.49367F, -0.93092F, -0.04492F, 0.98734F, 1.86183F, 0.08983F),
         PartPose.m_171423_(1.31866F, -4.19797F, -0.3967F, -0.176278F, 0.139626F, 0.282743F)
      );
      return part;
   }

   /**
    * Right ear, mirrored in x from the left ear: every x offset is negated, the y and z rotations
    * are negated, and the box sizes are the same. Keeping the ears symmetric therefore means
    * copying any edit across with those sign flips.
    */
   private static PartDefinition boneEarR(PartDefinition parent) {
      PartDefinition part = parent.m_171599_("ear_r",
         CubeListBuilder.m_171558_(),
         PartPose.m_171423_(-2.25493F, -7.73522F, 0.0000F, 0.0000F, 0.0000F, 0.0000F)
      );
      // Texture offset (98, 84) differs from the left ear's (88, 84), so each ear reads its own
      // region of the sheet even though the boxes are the same size.
      part.m_171599_("ear_r_rot0",
         CubeListBuilder.m_171558_().m_171514_(98, 84).m_171481_(-1.40231F, -2.20726F, -0.94855F, 2.80462F, 4.41451F, 1.89711F),
         PartPose.m_171423_(-0.49937F, -1.84472F, 0.02738F, -0.10821F, -0.139626F, -0.251327F)
      );
      part.m_171599_("ear_r_rot1",
         CubeListBuilder.m_171558_().m_171514_(71, 103).m_171481_(-0.93032F, -1.51522F, -0.72737F, 1.86064F, 3.03044F, 1.45476F),
         PartPose.m_171423_(-1.33508F, -4.43738F, 0.3854F, -0.176278F, -0.139626F, -0.282743F)
      );
      part.m_171599_("ear_r_rot2",
         CubeListBuilder.m_171558_().m_171514_(67, 108).m_171481_(-0.49652F, -0.95888F, -0.5119F, 0.99304F, 1.91776F, 1.0238F),
         PartPose.m_171423_(-2.00892F, -6.31636F, 0.89166F, -0.247837F, -0.139626F, -0.319395F)
      );
      part.m_171599_("ear_r_rot3",
         CubeListBuilder.m_171558_().m_171514_(33, 108).m_171481_(-0.88413F, -1.53233F, -0.04606F, 1.76828F, 3.06465F, 0.09212F),
         PartPose.m_171423_(-0.50758F, -1.8242F, -0.96632F, -0.10821F, -0.139626F, -0.251327F)
      );
      part.m_171599_("ear_r_rot4",
         CubeListBuilder.m_171558_().m_171514_(75, 108).m_171481_(-0.49367F, -0.93092F, -0.04492F, 0.98734F, 1.86183F, 0.08983F),
         PartPose.m_171423_(-1.31866F, -4.19797F, -0.3967F, -0.176278F, -0.139626F, -0.282743F)
      );
      return part;
   }

   /**
    * First segment of tail 1: an unrotated pivot 1.47263 toward +x and 1.37248 toward +z from the
    * anchor, with y 0 so it starts level with the anchor. Its three boxes widen from 3.20712 to
    * 5.13139 as they move outward.
    */
   private static PartDefinition boneTail011(PartDefinition parent) {
      PartDefinition part = parent.m_171599_("tail_01_1",
         CubeListBuilder.m_171558_(),
         PartPose.m_171423_(1.47263F, 0.0000F, 1.37248F, 0.0000F, 0.0000F, 0.0000F)
      );
      // rot0 and rot1 share the rotation (0.413745, 0.646399, 0), and rot1's position is about
      // three times rot0's (0.59464 x 3 ≈ 1.78391), so both boxes lie on one line out of the
      // pivot.
      part.m_171599_("tail_01_1_rot0",
         CubeListBuilder.m_171558_().m_171514_(85, 97).m_171481_(-1.60356F, -1.26681F, -1.22918F, 3.20712F, 2.53362F, 2.45837F),
         PartPose.m_171423_(0.59464F, -0.43349F, 0.78808F, 0.413745F, 0.646399F, 0.0000F)
      );
      part.m_171599_("tail_01_1_rot1",
         CubeListBuilder.m_171558_().m_171514_(108, 84).m_171481_(-2.04454F, -1.61518F, -1.22919F, 4.08908F, 3.23037F, 2.45837F),
         PartPose.m_171423_(1.78391F, -1.30048F, 2.36425F, 0.413745F, 0.646399F, 0.0000F)
      );
      // rot2 changes the y rotation from 0.646399 to 0.841245 and lowers x slightly, starting the
      // bend that the next segment continues.
      part.m_171599_("tail_01_1_rot2",
         CubeListBuilder.m_171558_().m_171514_(34, 70).m_171481_(-2.56569F, -2.0269F, -1.21155F, 5.13139F, 4.0538F, 2.42311F),
         PartPose.m_171423_(3.11867F, -2.11314F, 3.81408F, 0.364815F, 0.841245F, 0.0000F)
      );
      return part;
   }

   /**
    * The segment 2 pivot lies a little past segment 1's rot2 (4.47584 against 3.81408 on z), so
    * its boxes pick up where the previous ones stop. This segment holds the tail's widest box,
    * rot2 at 8.0178.
    */
   private static PartDefinition boneTail012(PartDefinition parent) {
      PartDefinition part = parent.m_171599_("tail_01_2",
         CubeListBuilder.m_171558_(),
         PartPose.m_171423_(3.8588F, -2.49231F, 4.47584F, 0.0000F, 0.0000F, 0.0000F)
      );
      part.m_171599_("tail_01_2_rot0",
         CubeListBuilder.m_171558_().m_171514_(38, 54).m_171481_(-3.12694F, -2.47029F, -1.20097F, 6.25388F, 4.94057F, 2.40196F),
         PartPose.m_171423_(0.79901F, -0.34614F, 0.59296F, 0.334782F, 0.932351F, 0.0000F)
      );
      // The y rotation keeps rising across the segment, 0.932351 to 1.139477 to 1.213563, so the
      // tail curls further about y with each box.
      part.m_171599_("tail_01_2_rot1",
         CubeListBuilder.m_171558_().m_171514_(63, 27).m_171481_(-3.68819F, -2.91367F, -1.12659F, 7.37638F, 5.82734F, 2.25319F),
         PartPose.m_171423_(2.45192F, -0.99732F, 1.57891F, 0.313794F, 1.139477F, 0.0000F)
      );
      part.m_171599_("tail_01_2_rot2",
         CubeListBuilder.m_171558_().m_171514_(44, 9).m_171481_(-4.0089F, -3.16703F, -1.12923F, 8.0178F, 6.33406F, 2.25845F),
         PartPose.m_171423_(4.19882F, -1.57184F, 2.30521F, 0.275526F, 1.213563F, 0.0000F)
      );
      return part;
   }

   /**
    * Segment 3 begins the taper: widths fall through 7.93762, 7.61691 and 7.05566. Meanwhile y
    * rotation climbs from 1.309863 to 1.351478 and x rotation drops toward zero.
    */
   private static PartDefinition boneTail013(PartDefinition parent) {
      PartDefinition part = parent.m_171599_("tail_01_3",
         CubeListBuilder.m_171558_(),
         PartPose.m_171423_(5.09184F, -1.84132F, 2.63852F, 0.0000F, 0.0000F, 0.0000F)
      );
      part.m_171599_("tail_01_3_rot0",
         CubeListBuilder.m_171558_().m_171514_(65, 9).m_171481_(-3.96881F, -3.13536F, -1.1292F, 7.93762F, 6.27072F, 2.25841F),
         PartPose.m_171423_(0.93851F, -0.19377F, 0.2506F, 0.196889F, 1.309863F, 0.0000F)
      );
      part.m_171599_("tail_01_3_rot1",
         CubeListBuilder.m_171558_().m_171514_(83, 27).m_171481_(-3.80846F, -3.00868F, -1.12804F, 7.61691F, 6.01736F, 2.25609F),
         PartPose.m_171423_(2.82923F, -0.53244F, 0.72801F, 0.146966F, 1.336962F, 0.0000F)
      );
      part.m_171599_("tail_01_3_rot2",
         CubeListBuilder.m_171558_().m_171514_(80, 45).m_171481_(-3.52783F, -2.78698F, -1.12863F, 7.05566F, 5.57397F, 2.25727F),
         PartPose.m_171423_(4.74315F, -0.77381F, 1.16919F, 0.097592F, 1.351478F, 0.0000F)
      );
      return part;
   }

   /**
    * Segment 4 keeps tapering (6.33406, 5.4521, 4.40979 wide). rot0 is the last box of the tail
    * with a zero z rotation. rot1 and rot2 use three nonzero angles, so their orientation cannot
    * be read off one axis, and changing a single value turns the box in a way that is hard to
    * predict.
    */
   private static PartDefinition boneTail014(PartDefinition parent) {
      PartDefinition part = parent.m_171599_("tail_01_4",
         CubeListBuilder.m_171558_(),
         PartPose.m_171423_(5.70487F, -0.87027F, 1.38356F, 0.0000F, 0.0000F, 0.0000F)
      );
      part.m_171599_("tail_01_4_rot0",
         CubeListBuilder.m_171558_().m_171514_(56, 54).m_171481_(-3.16703F, -2.50196F, -1.12922F, 6.33406F, 5.00391F, 2.25845F),
         PartPose.m_171423_(0.9638F, -0.03584F, 0.2258F, 0.036192F, 1.340666F, 0.0000F)
      );
      part.m_171599_("tail_01_4_rot1",
         CubeListBuilder.m_171558_().m_171514_(50, 70).m_171481_(-2.72604F, -2.15358F, -1.12866F, 5.4521F, 4.30716F, 2.25733F),
         PartPose.m_171423_(2.88092F, -0.06033F, 0.71855F, 1.233188F, -0.619736F, 1.783849F)
      );
      part.m_171599_("tail_01_4_rot2",
         CubeListBuilder.m_171558_().m_171514_(108, 90).m_171481_(-2.20489F, -1.74186F, -1.12853F, 4.40979F, 3.48373F, 2.25706F),
         PartPose.m_171423_(4.77175F, -0.00382F, 1.30017F, -1.037595F, -0.895211F, -1.954284F)
      );
      return part;
   }

   /**
    * Segment 5 has only two boxes, 3.36748 and 2.32516 wide, and both have three nonzero rotation
    * angles.
    */
   private static PartDefinition boneTail015(PartDefinition parent) {
      PartDefinition part = parent.m_171599_("tail_01_5",
         CubeListBuilder.m_171558_(),
         PartPose.m_171423_(5.70926F, 0.04134F, 1.61483F, 0.0000F, 0.0000F, 0.0000F)
      );
      part.m_171599_("tail_01_5_rot0",
         CubeListBuilder.m_171558_().m_171514_(85, 102).m_171481_(-1.68375F, -1.33016F, -1.12787F, 3.36748F, 2.66031F, 2.25574F),
         PartPose.m_171423_(0.91372F, 0.06655F, 0.37354F, -1.183637F, 0.004398F, -1.496298F)
      );
      part.m_171599_("tail_01_5_rot1",
         CubeListBuilder.m_171558_().m_171514_(11, 103).m_171481_(-1.16258F, -0.91845F, -1.12922F, 2.32516F, 1.83688F, 2.25845F),
         PartPose.m_171423_(2.71891F, 0.21136F, 1.17172F, -1.118802F, 0.192501F, -1.390616F)
      );
      return part;
   }

   /**
    * Tail tip: two boxes narrowing to 0.56125 wide. The segment is a leaf, so create() discards
    * the part returned.
    */
   private static PartDefinition boneTail016(PartDefinition parent) {
      PartDefinition part = parent.m_171599_("tail_01_6",
         CubeListBuilder.m_171558_(),
         PartPose.m_171423_(3.6104F, 0.28961F, 1.59637F, 0.0000F, 0.0000F, 0.0000F)
      );
      part.m_171599_("tail_01_6_rot0",
         CubeListBuilder.m_171558_().m_171514_(87, 107).m_171481_(-0.68152F, -0.5384F, -1.12822F, 1.36303F, 1.07679F, 2.25645F),
         PartPose.m_171423_(0.84792F, 0.08374F, 0.50344F, -1.036962F, -0.02312F, -1.486028F)
      );
      part.m_171599_("tail_01_6_rot1",
         CubeListBuilder.m_171558_().m_171514_(44, 108).m_171481_(-0.28062F, -0.22169F, -1.12887F, 0.56125F, 0.44338F, 2.25772F),
         PartPose.m_171423_(2.45462F, 0.24314F, 1.63863F, -0.828707F, -0.336313F, -1.76524F)
      );
      return part;
   }

   /**
    * Tail 2 base: 1.18637 toward +x and 1.27854 toward +z. That is 0.09394 less z than tail 1, the
    * same step that separates each neighbouring base down to tail 4 (1.27854 - 1.18459 = 0.09395,
    * 1.18459 - 1.09065 = 0.09394). Box widths match tail 1's box for box, but the depths differ
    * (2.82075 here against 2.45837).
    */
   private static PartDefinition boneTail021(PartDefinition parent) {
      PartDefinition part = parent.m_171599_("tail_02_1",
         CubeListBuilder.m_171558_(),
         PartPose.m_171423_(1.18637F, 0.0000F, 1.27854F, 0.0000F, 0.0000F, 0.0000F)
      );
      // The x rotation is almost zero (0.00648), so this tail leaves the anchor with almost no
      // pitch, unlike the 0.413745 of tail 1's first boxes.
      part.m_171599_("tail_02_1_rot0",
         CubeListBuilder.m_171558_().m_171514_(84, 91).m_171481_(-1.60356F, -1.2668F, -1.41038F, 3.20712F, 2.53362F, 2.82075F),
         PartPose.m_171423_(0.74048F, -0.00802F, 0.99107F, 0.00648F, 0.641677F, 0.0000F)
      );
      part.m_171599_("tail_02_1_rot1",
         CubeListBuilder.m_171558_().m_171514_(60, 84).m_171481_(-2.04454F, -1.61518F, -1.41074F, 4.08908F, 3.23037F, 2.82146F),
         PartPose.m_171423_(2.21239F, -0.09097F, 2.97751F, 0.060592F, 0.63372F, 0.0000F)
      );
      part.m_171599_("tail_02_1_rot2",
         CubeListBuilder.m_171558_().m_171514_(0, 77).m_171481_(-2.5657F, -2.0269F, -1.40598F, 5.13139F, 4.0538F, 2.81197F),
         PartPose.m_171423_(3.6828F, -0.37617F, 4.93764F, 0.171323F, 0.653646F, 0.0000F)
      );
      return part;
   }

   /**
    * In segment 2 the x rotation rises through 0.275637, 0.420669 and 0.613896 while y stays
    * between about 0.65 and 0.70. The box positions also move toward -y.
    */
   private static PartDefinition boneTail022(PartDefinition parent) {
      PartDefinition part = parent.m_171599_("tail_02_2",
         CubeListBuilder.m_171558_(),
         PartPose.m_171423_(4.42178F, -0.58643F, 5.90241F, 0.0000F, 0.0000F, 0.0000F)
      );
      part.m_171599_("tail_02_2_rot0",
         CubeListBuilder.m_171558_().m_171514_(99, 45).m_171481_(-3.12694F, -2.47029F, -1.39865F, 6.25388F, 4.94057F, 2.7973F),
         PartPose.m_171423_(0.70988F, -0.33391F, 0.9433F, 0.275637F, 0.645127F, 0.0000F)
      );
      part.m_171599_("tail_02_2_rot1",
         CubeListBuilder.m_171558_().m_171514_(103, 27).m_171481_(-3.68819F, -2.91367F, -1.29732F, 7.37638F, 5.82734F, 2.59464F),
         PartPose.m_171423_(2.08934F, -1.13255F, 2.6808F, 0.420669F, 0.700479F, 0.0000F)
      );
      part.m_171599_("tail_02_2_rot2",
         CubeListBuilder.m_171558_().m_171514_(22, 0).m_171481_(-4.0089F, -3.16703F, -1.29903F, 8.0178F, 6.33406F, 2.59805F),
         PartPose.m_171423_(3.3506F, -2.25369F, 4.19435F, 0.613896F, 0.68831F, 0.0000F)
      );
      return part;
   }

   /**
    * Offset (3.94228, -2.9101, 4.91371) from segment 2's pivot. With zero bone rotations, the
    * tail's running x from the anchor is 1.18637 + 4.42178 + 3.94228 = 9.55043.
    */
   private static PartDefinition boneTail023(PartDefinition parent) {
      PartDefinition part = parent.m_171599_("tail_02_3",
         CubeListBuilder.m_171558_(),
         PartPose.m_171423_(3.94228F, -2.9101F, 4.91371F, 0.0000F, 0.0000F, 0.0000F)
      );
      part.m_171599_("tail_02_3_rot0",
         CubeListBuilder.m_171558_().m_171514_(44, 0).m_171481_(-3.96881F, -3.13536F, -1.29555F, 7.93762F, 6.27072F, 2.59109F),
         PartPose.m_171423_(0.56817F, -0.71987F, 0.67118F, 0.685988F, 0.702477F, 0.0000F)
      );
      part.m_171599_("tail_02_3_rot1",
         CubeListBuilder.m_171558_().m_171514_(86, 9).m_171481_(-3.80845F, -3.00868F, -1.29902F, 7.61691F, 6.01736F, 2.59805F),
         PartPose.m_171423_(1.68085F, -2.22347F, 1.96501F, 0.758447F, 0.718536F, 0.0000F)
      );
      part.m_171599_("tail_02_3_rot2",
         CubeListBuilder.m_171558_().m_171514_(0, 28).m_171481_(-3.52783F, -2.78698F, -1.29869F, 7.05566F, 5.57397F, 2.59738F),
         PartPose.m_171423_(2.80972F, -3.8142F, 3.14F, 0.787209F, 0.813574F, 0.0000F)
      );
      return part;
   }

   /**
    * rot1 and rot2 switch to three-axis angles, as in tail 1's fourth segment, with rot2's z at
    * -2.400361. The box widths follow the same 6.33406, 5.4521, 4.40979 taper.
    */
   private static PartDefinition boneTail024(PartDefinition parent) {
      PartDefinition part = parent.m_171599_("tail_02_4",
         CubeListBuilder.m_171558_(),
         PartPose.m_171423_(3.39408F, -4.6212F, 3.69233F, 0.0000F, 0.0000F, 0.0000F)
      );
      part.m_171599_("tail_02_4_rot0",
         CubeListBuilder.m_171558_().m_171514_(74, 61).m_171481_(-3.16703F, -2.50196F, -1.29497F, 6.33406F, 5.00391F, 2.58995F),
         PartPose.m_171423_(0.64615F, -0.77112F, 0.52747F, 0.746184F, 0.886175F, 0.0000F)
      );
      part.m_171599_("tail_02_4_rot1",
         CubeListBuilder.m_171558_().m_171514_(0, 70).m_171481_(-2.72605F, -2.15358F, -1.29902F, 5.4521F, 4.30716F, 2.59805F),
         PartPose.m_171423_(2.02955F, -2.25361F, 1.55379F, 0.793123F, -0.896996F, 1.459124F)
      );
      part.m_171599_("tail_02_4_rot2",
         CubeListBuilder.m_171558_().m_171514_(0, 84).m_171481_(-2.20489F, -1.74186F, -1.29781F, 4.40979F, 3.48373F, 2.59562F),
         PartPose.m_171423_(3.70808F, -3.40016F, 2.52237F, -0.997726F, -0.705984F, -2.400361F)
      );
      return part;
   }

   /**
    * The fifth segment's sizes repeat tail 1's (3.36748 and 2.32516 wide), with depths of about
    * 2.57 to 2.60.
    */
   private static PartDefinition boneTail025(PartDefinition parent) {
      PartDefinition part = parent.m_171599_("tail_02_5",
         CubeListBuilder.m_171558_(),
         PartPose.m_171423_(4.64935F, -3.83535F, 2.9921F, 0.0000F, 0.0000F, 0.0000F)
      );
      part.m_171599_("tail_02_5_rot0",
         CubeListBuilder.m_171558_().m_171514_(13, 97).m_171481_(-1.68374F, -1.33016F, -1.28636F, 3.36748F, 2.66031F, 2.57272F),
         PartPose.m_171423_(0.97803F, -0.31931F, 0.46342F, -1.144142F, 0.123136F, -1.83059F)
      );
      part.m_171599_("tail_02_5_rot1",
         CubeListBuilder.m_171558_().m_171514_(21, 103).m_171481_(-1.16258F, -0.91844F, -1.29902F, 2.32516F, 1.83688F, 2.59805F),
         PartPose.m_171423_(2.99606F, -0.7483F, 1.3794F, -1.142312F, 0.298179F, -1.542472F)
      );
      return part;
   }

   /**
    * Tip of tail 2, a leaf whose returned part create() drops. The last box is 0.56125 by 0.44338
    * by 2.5974.
    */
   private static PartDefinition boneTail026(PartDefinition parent) {
      PartDefinition part = parent.m_171599_("tail_02_6",
         CubeListBuilder.m_171558_(),
         PartPose.m_171423_(4.03606F, -0.85798F, 1.83196F, 0.0000F, 0.0000F, 0.0000F)
      );
      part.m_171599_("tail_02_6_rot0",
         CubeListBuilder.m_171558_().m_171514_(95, 107).m_171481_(-0.68152F, -0.5384F, -1.29819F, 1.36303F, 1.07679F, 2.59638F),
         PartPose.m_171423_(1.04316F, 0.03857F, 0.45511F, -1.154891F, 0.147199F, -1.469158F)
      );
      part.m_171599_("tail_02_6_rot1",
         CubeListBuilder.m_171558_().m_171514_(8, 108).m_171481_(-0.28062F, -0.22169F, -1.2987F, 0.56125F, 0.44338F, 2.5974F),
         PartPose.m_171423_(3.10925F, 0.21054F, 1.39354F, -1.130979F, -0.084307F, -1.480712F)
      );
      return part;
   }

   /**
    * Tail 3 base: 0.65998 toward +x. Tail 5 starts at -0.65998 with the same z of 1.18459. Only
    * the base offsets mirror; the deeper segments carry their own values, so matching tails 3 and
    * 5 means editing both sets of helpers.
    */
   private static PartDefinition boneTail031(PartDefinition parent) {
      PartDefinition part = parent.m_171599_("tail_03_1",
         CubeListBuilder.m_171558_(),
         PartPose.m_171423_(0.65998F, 0.0000F, 1.18459F, 0.0000F, 0.0000F, 0.0000F)
      );
      // A low y rotation (0.170836) and an x rotation near 0.48 keep this tail's first boxes close
      // to the y-z plane. Their positions move toward +z and -y.
      part.m_171599_("tail_03_1_rot0",
         CubeListBuilder.m_171558_().m_171514_(97, 96).m_171481_(-1.60356F, -1.26681F, -1.42269F, 3.20712F, 2.53362F, 2.84538F),
         PartPose.m_171423_(0.18829F, -0.57512F, 1.09143F, 0.478946F, 0.170836F, 0.0000F)
      );
      part.m_171599_("tail_03_1_rot1",
         CubeListBuilder.m_171558_().m_171514_(74, 84).m_171481_(-2.04455F, -1.61518F, -1.42095F, 4.08908F, 3.23037F, 2.84191F),
         PartPose.m_171423_(0.59897F, -1.73247F, 3.2623F, 0.486014F, 0.203174F, 0.0000F)
      );
      part.m_171599_("tail_03_1_rot2",
         CubeListBuilder.m_171558_().m_171514_(16, 77).m_171481_(-2.56569F, -2.0269F, -1.41786F, 5.13139F, 4.0538F, 2.83572F),
         PartPose.m_171423_(1.0841F, -2.91427F, 5.39927F, 0.503024F, 0.24353F, 0.0000F)
      );
      return part;
   }

   /**
    * Offset (1.34685, -3.51384, 6.45679) from segment 1. The large z step matches the 5.39927 z
    * position of segment 1's outer box.
    */
   private static PartDefinition boneTail032(PartDefinition parent) {
      PartDefinition part = parent.m_171599_("tail_03_2",
         CubeListBuilder.m_171558_(),
         PartPose.m_171423_(1.34685F, -3.51384F, 6.45679F, 0.0000F, 0.0000F, 0.0000F)
      );
      part.m_171599_("tail_03_2_rot0",
         CubeListBuilder.m_171558_().m_171514_(0, 46).m_171481_(-3.12694F, -2.47028F, -1.4144F, 6.25388F, 4.94057F, 2.82879F),
         PartPose.m_171423_(0.31525F, -0.63372F, 1.019F, 0.536082F, 0.300028F, 0.0000F)
      );
      part.m_171599_("tail_03_2_rot1",
         CubeListBuilder.m_171558_().m_171514_(20, 36).m_171481_(-3.68819F, -2.91367F, -1.29913F, 7.37638F, 5.82734F, 2.59827F),
         PartPose.m_171423_(0.97297F, -1.93163F, 2.89835F, 0.622223F, 0.378835F, 0.0000F)
      );
      part.m_171599_("tail_03_2_rot2",
         CubeListBuilder.m_171558_().m_171514_(66, 0).m_171481_(-4.0089F, -3.16703F, -1.29961F, 8.0178F, 6.33406F, 2.59921F),
         PartPose.m_171423_(1.67397F, -3.28164F, 4.59581F, 0.645476F, 0.40466F, 0.0000F)
      );
      return part;
   }

   /**
    * In segment 3 the x rotation grows through 0.713189, 0.76058 and 0.808613, while the widths
    * fall from 7.93762.
    */
   private static PartDefinition boneTail033(PartDefinition parent) {
      PartDefinition part = parent.m_171599_("tail_03_3",
         CubeListBuilder.m_171558_(),
         PartPose.m_171423_(2.0325F, -3.96744F, 5.43292F, 0.0000F, 0.0000F, 0.0000F)
      );
      part.m_171599_("tail_03_3_rot0",
         CubeListBuilder.m_171558_().m_171514_(88, 0).m_171481_(-3.9688F, -3.13536F, -1.29991F, 7.93762F, 6.27072F, 2.59981F),
         PartPose.m_171423_(0.37218F, -0.74602F, 0.77791F, 0.713189F, 0.44625F, 0.0000F)
      );
      part.m_171599_("tail_03_3_rot1",
         CubeListBuilder.m_171558_().m_171514_(107, 9).m_171481_(-3.80845F, -3.00868F, -1.2984F, 7.61691F, 6.01736F, 2.5968F),
         PartPose.m_171423_(1.1095F, -2.27716F, 2.29572F, 0.76058F, 0.458423F, 0.0000F)
      );
      part.m_171599_("tail_03_3_rot2",
         CubeListBuilder.m_171558_().m_171514_(40, 36).m_171481_(-3.52783F, -2.78698F, -1.29983F, 7.05566F, 5.57397F, 2.59966F),
         PartPose.m_171423_(1.83247F, -3.88703F, 3.73692F, 0.808613F, 0.471816F, 0.0000F)
      );
      return part;
   }

   /**
    * rot2's z rotation of -3.06082 lies close to -π (about -3.14159), which is nearly a half turn
    * about z on top of its x and y angles.
    */
   private static PartDefinition boneTail034(PartDefinition parent) {
      PartDefinition part = parent.m_171599_("tail_03_4",
         CubeListBuilder.m_171558_(),
         PartPose.m_171423_(2.19031F, -4.71177F, 4.43821F, 0.0000F, 0.0000F, 0.0000F)
      );
      part.m_171599_("tail_03_4_rot0",
         CubeListBuilder.m_171558_().m_171514_(92, 61).m_171481_(-3.16702F, -2.50195F, -1.2999F, 6.33406F, 5.00391F, 2.59981F),
         PartPose.m_171423_(0.32839F, -0.90303F, 0.61392F, 0.91399F, 0.491194F, 0.0000F)
      );
      part.m_171599_("tail_03_4_rot1",
         CubeListBuilder.m_171558_().m_171514_(17, 70).m_171481_(-2.72605F, -2.15358F, -1.29818F, 5.4521F, 4.30716F, 2.59636F),
         PartPose.m_171423_(0.97089F, -2.74818F, 1.78508F, 0.506306F, -0.976966F, 1.302944F)
      );
      part.m_171599_("tail_03_4_rot2",
         CubeListBuilder.m_171558_().m_171514_(15, 84).m_171481_(-2.2049F, -1.74186F, -1.29875F, 4.40979F, 3.48373F, 2.59751F),
         PartPose.m_171423_(1.59182F, -4.6697F, 2.83682F, -1.072947F, -0.43003F, -3.06082F)
      );
      return part;
   }

   /**
    * Both boxes of the fifth segment carry z rotations near -2.6 and x near -1.2, keeping the
    * orientation that segment 4's rot2 switched to.
    */
   private static PartDefinition boneTail035(PartDefinition parent) {
      PartDefinition part = parent.m_171599_("tail_03_5",
         CubeListBuilder.m_171558_(),
         PartPose.m_171423_(1.89865F, -5.6491F, 3.33133F, 0.0000F, 0.0000F, 0.0000F)
      );
      part.m_171599_("tail_03_5_rot0",
         CubeListBuilder.m_171558_().m_171514_(25, 97).m_171481_(-1.68374F, -1.33016F, -1.29991F, 3.36748F, 2.66031F, 2.59981F),
         PartPose.m_171423_(0.31637F, -1.01499F, 0.4122F, -1.170493F, 0.382792F, -2.68268F)
      );
      part.m_171599_("tail_03_5_rot1",
         CubeListBuilder.m_171558_().m_171514_(31, 103).m_171481_(-1.16258F, -0.91844F, -1.29917F, 2.32516F, 1.83688F, 2.59834F),
         PartPose.m_171423_(0.98947F, -3.05768F, 1.16399F, -1.218357F, 0.529087F, -2.623945F)
      );
      return part;
   }

   /**
    * Tip of tail 3. Its pivot offset (1.34619, -4.08538, 1.50359) keeps moving toward -y. The
    * return value is unused.
    */
   private static PartDefinition boneTail036(PartDefinition parent) {
      PartDefinition part = parent.m_171599_("tail_03_6",
         CubeListBuilder.m_171558_(),
         PartPose.m_171423_(1.34619F, -4.08538F, 1.50359F, 0.0000F, 0.0000F, 0.0000F)
      );
      part.m_171599_("tail_03_6_rot0",
         CubeListBuilder.m_171558_().m_171514_(103, 107).m_171481_(-0.68151F, -0.53839F, -1.29918F, 1.36303F, 1.07679F, 2.59836F),
         PartPose.m_171423_(0.39621F, -1.02689F, 0.29544F, -1.292534F, 0.336885F, -2.679206F)
      );
      part.m_171599_("tail_03_6_rot1",
         CubeListBuilder.m_171558_().m_171514_(15, 108).m_171481_(-0.28063F, -0.22169F, -1.29965F, 0.56125F, 0.44338F, 2.5993F),
         PartPose.m_171423_(1.25119F, -3.06342F, 0.85515F, -1.335135F, 0.120056F, -2.686347F)
      );
      return part;
   }

   /**
    * Centre tail: base at x 0 with the smallest z step from the anchor, 1.09065, because base z
    * shrinks by about 0.094 per tail going inward from the outer pair.
    */
   private static PartDefinition boneTail041(PartDefinition parent) {
      PartDefinition part = parent.m_171599_("tail_04_1",
         CubeListBuilder.m_171558_(),
         PartPose.m_171423_(0.0000F, 0.0000F, 1.09065F, 0.0000F, 0.0000F, 0.0000F)
      );
      // The y rotation is negative (-0.242604). The base boxes of tails 5, 6 and 7 also turn
      // negative in y, while those of tails 1 to 3 are positive.
      part.m_171599_("tail_04_1_rot0",
         CubeListBuilder.m_171558_().m_171514_(37, 97).m_171481_(-1.60356F, -1.26681F, -1.34399F, 3.20712F, 2.53362F, 2.68797F),
         PartPose.m_171423_(-0.24934F, -0.55911F, 1.00753F, 0.494115F, -0.242604F, 0.0000F)
      );
      part.m_171599_("tail_04_1_rot1",
         CubeListBuilder.m_171558_().m_171514_(0, 91).m_171481_(-2.04454F, -1.61518F, -1.34428F, 4.08908F, 3.23037F, 2.68857F),
         PartPose.m_171423_(-0.68941F, -1.69188F, 3.0275F, 0.50805F, -0.186201F, 0.0000F)
      );
      part.m_171599_("tail_04_1_rot2",
         CubeListBuilder.m_171558_().m_171514_(32, 77).m_171481_(-2.5657F, -2.0269F, -1.33945F, 5.13139F, 4.0538F, 2.6789F),
         PartPose.m_171423_(-0.97873F, -2.89524F, 5.027F, 0.565633F, -0.099557F, 0.0000F)
      );
      return part;
   }

   /**
    * In segment 2 the y rotation crosses zero, -0.020115 to 0.101425 to 0.284292, while the boxes
    * widen to 8.0178.
    */
   private static PartDefinition boneTail042(PartDefinition parent) {
      PartDefinition part = parent.m_171599_("tail_04_2",
         CubeListBuilder.m_171558_(),
         PartPose.m_171423_(-1.07732F, -3.52496F, 6.01405F, 0.0000F, 0.0000F, 0.0000F)
      );
      part.m_171599_("tail_04_2_rot0",
         CubeListBuilder.m_171558_().m_171514_(110, 61).m_171481_(-3.12694F, -2.47028F, -1.33485F, 6.25388F, 4.94057F, 2.6697F),
         PartPose.m_171423_(-0.01927F, -0.67355F, 0.95761F, 0.612878F, -0.020115F, 0.0000F)
      );
      part.m_171599_("tail_04_2_rot1",
         CubeListBuilder.m_171558_().m_171514_(60, 36).m_171481_(-3.68819F, -2.91367F, -1.22444F, 7.37638F, 5.82734F, 2.44889F),
         PartPose.m_171423_(0.04204F, -2.06844F, 2.70693F, 0.736372F, 0.101425F, 0.0000F)
      );
      part.m_171599_("tail_04_2_rot2",
         CubeListBuilder.m_171558_().m_171514_(0, 10).m_171481_(-4.0089F, -3.16703F, -1.22354F, 8.0178F, 6.33406F, 2.44708F),
         PartPose.m_171423_(0.32458F, -3.58567F, 4.1898F, 0.835363F, 0.284292F, 0.0000F)
      );
      return part;
   }

   /**
    * Offset (0.52655, -4.38155, 4.88097). The x rotation passes 1.0 by rot2 (1.083716).
    */
   private static PartDefinition boneTail043(PartDefinition parent) {
      PartDefinition part = parent.m_171599_("tail_04_3",
         CubeListBuilder.m_171558_(),
         PartPose.m_171423_(0.52655F, -4.38155F, 4.88097F, 0.0000F, 0.0000F, 0.0000F)
      );
      part.m_171599_("tail_04_3_rot0",
         CubeListBuilder.m_171558_().m_171514_(21, 18).m_171481_(-3.96881F, -3.13536F, -1.2208F, 7.93762F, 6.27072F, 2.44161F),
         PartPose.m_171423_(0.24283F, -0.83985F, 0.61845F, 0.901496F, 0.374162F, 0.0000F)
      );
      part.m_171599_("tail_04_3_rot1",
         CubeListBuilder.m_171558_().m_171514_(42, 18).m_171481_(-3.80845F, -3.00868F, -1.22359F, 7.61691F, 6.01736F, 2.44718F),
         PartPose.m_171423_(0.75891F, -2.56336F, 1.78141F, 0.967202F, 0.465092F, 0.0000F)
      );
      part.m_171599_("tail_04_3_rot2",
         CubeListBuilder.m_171558_().m_171514_(80, 36).m_171481_(-3.52783F, -2.78698F, -1.22445F, 7.05566F, 5.57397F, 2.44889F),
         PartPose.m_171423_(1.28627F, -4.3962F, 2.75969F, 1.083716F, 0.529936F, 0.0000F)
      );
      return part;
   }

   /**
    * rot2's z rotation is 3.058903, near +π, while tail 3's matching box has -3.06082. As
    * directions they are only 2π - (3.058903 + 3.06082) ≈ 0.163 radians apart.
    */
   private static PartDefinition boneTail044(PartDefinition parent) {
      PartDefinition part = parent.m_171599_("tail_04_4",
         CubeListBuilder.m_171558_(),
         PartPose.m_171423_(1.54038F, -5.34536F, 3.19345F, 0.0000F, 0.0000F, 0.0000F)
      );
      part.m_171599_("tail_04_4_rot0",
         CubeListBuilder.m_171558_().m_171514_(0, 62).m_171481_(-3.16703F, -2.50195F, -1.22228F, 6.33406F, 5.00391F, 2.44456F),
         PartPose.m_171423_(0.19203F, -0.98352F, 0.38128F, 1.16128F, 0.466566F, 0.0000F)
      );
      part.m_171599_("tail_04_4_rot1",
         CubeListBuilder.m_171558_().m_171514_(48, 77).m_171481_(-2.72605F, -2.15358F, -1.22289F, 5.4521F, 4.30716F, 2.44577F),
         PartPose.m_171423_(0.51664F, -2.97279F, 1.11126F, 0.384025F, -1.212581F, 1.294521F)
      );
      part.m_171599_("tail_04_4_rot2",
         CubeListBuilder.m_171558_().m_171514_(14, 91).m_171481_(-2.20489F, -1.74186F, -1.22444F, 4.40979F, 3.48373F, 2.44889F),
         PartPose.m_171423_(0.67929F, -5.00048F, 1.78913F, -1.240368F, -0.334417F, 3.058903F)
      );
      return part;
   }

   /**
    * Both boxes of the fifth segment have z rotations near -2.99 and y near 0.44 to 0.53.
    */
   private static PartDefinition boneTail045(PartDefinition parent) {
      PartDefinition part = parent.m_171599_("tail_04_5",
         CubeListBuilder.m_171558_(),
         PartPose.m_171423_(0.70937F, -6.02243F, 2.11831F, 0.0000F, 0.0000F, 0.0000F)
      );
      part.m_171599_("tail_04_5_rot0",
         CubeListBuilder.m_171558_().m_171514_(49, 97).m_171481_(-1.68374F, -1.33016F, -1.22291F, 3.36748F, 2.66031F, 2.44581F),
         PartPose.m_171423_(-0.01197F, -1.01403F, 0.34975F, -1.201603F, 0.442943F, -2.989046F)
      );
      part.m_171599_("tail_04_5_rot1",
         CubeListBuilder.m_171558_().m_171514_(41, 103).m_171481_(-1.16258F, -0.91845F, -1.22444F, 2.32516F, 1.83688F, 2.44889F),
         PartPose.m_171423_(-0.09002F, -3.03191F, 1.07573F, -1.151967F, 0.532954F, -2.984893F)
      );
      return part;
   }

   /**
    * Tip of the centre tail. rot0's z is -3.092438 and rot1's is 3.098313: the numbers are
    * 6.190751 apart, but angles wrap at ±π, so the directions differ by only 2π - 6.190751 ≈
    * 0.0924 radians.
    */
   private static PartDefinition boneTail046(PartDefinition parent) {
      PartDefinition part = parent.m_171599_("tail_04_6",
         CubeListBuilder.m_171558_(),
         PartPose.m_171423_(-0.15611F, -4.03576F, 1.45196F, 0.0000F, 0.0000F, 0.0000F)
      );
      part.m_171599_("tail_04_6_rot0",
         CubeListBuilder.m_171558_().m_171514_(111, 107).m_171481_(-0.68152F, -0.53839F, -1.22411F, 1.36303F, 1.07679F, 2.44822F),
         PartPose.m_171423_(-0.09348F, -0.97463F, 0.44088F, -1.125035F, 0.310071F, -3.092438F)
      );
      part.m_171599_("tail_04_6_rot1",
         CubeListBuilder.m_171558_().m_171514_(37, 108).m_171481_(-0.28063F, -0.22169F, -1.22376F, 0.56125F, 0.44338F, 2.44752F),
         PartPose.m_171423_(-0.2751F, -2.86293F, 1.43833F, -1.023428F, 0.086963F, 3.098313F)
      );
      return part;
   }

   /**
    * Tail 5's base mirrors tail 3's (-0.65998 against 0.65998, both with z 1.18459), but its boxes
    * rotate differently. For example, x is 0.806681 here against 0.478946 for tail 3, so the pair
    * is not symmetric beyond the base.
    */
   private static PartDefinition boneTail051(PartDefinition parent) {
      PartDefinition part = parent.m_171599_("tail_05_1",
         CubeListBuilder.m_171558_(),
         PartPose.m_171423_(-0.65998F, 0.0000F, 1.18459F, 0.0000F, 0.0000F, 0.0000F)
      );
      part.m_171599_("tail_05_1_rot0",
         CubeListBuilder.m_171558_().m_171514_(97, 102).m_171481_(-1.60356F, -1.26681F, -1.22714F, 3.20712F, 2.53362F, 2.45428F),
         PartPose.m_171423_(-0.31878F, -0.77718F, 0.67312F, 0.806681F, -0.442298F, 0.0000F)
      );
      part.m_171599_("tail_05_1_rot1",
         CubeListBuilder.m_171558_().m_171514_(28, 91).m_171481_(-2.04454F, -1.61518F, -1.22051F, 4.08908F, 3.23037F, 2.44103F),
         PartPose.m_171423_(-0.96985F, -2.35826F, 1.9704F, 0.84936F, -0.489207F, 0.0000F)
      );
      part.m_171599_("tail_05_1_rot2",
         CubeListBuilder.m_171558_().m_171514_(64, 77).m_171481_(-2.5657F, -2.0269F, -1.20541F, 5.13139F, 4.0538F, 2.41081F),
         PartPose.m_171423_(-1.66048F, -4.01608F, 3.10489F, 0.940075F, -0.612195F, 0.0000F)
      );
      return part;
   }

   /**
    * The y rotation deepens from -0.67945 to -0.965724 across this segment, whose pivot offset is
    * (-2.01882, -4.87002, 3.61521).
    */
   private static PartDefinition boneTail052(PartDefinition parent) {
      PartDefinition part = parent.m_171599_("tail_05_2",
         CubeListBuilder.m_171558_(),
         PartPose.m_171423_(-2.01882F, -4.87002F, 3.61521F, 0.0000F, 0.0000F, 0.0000F)
      );
      part.m_171599_("tail_05_2_rot0",
         CubeListBuilder.m_171558_().m_171514_(18, 62).m_171481_(-3.12694F, -2.47029F, -1.19638F, 6.25388F, 4.94057F, 2.39277F),
         PartPose.m_171423_(-0.36251F, -0.87666F, 0.44878F, 0.988767F, -0.67945F, 0.0000F)
      );
      part.m_171599_("tail_05_2_rot1",
         CubeListBuilder.m_171558_().m_171514_(100, 36).m_171481_(-3.6882F, -2.91367F, -1.14294F, 7.37638F, 5.82734F, 2.28587F),
         PartPose.m_171423_(-1.08613F, -2.64715F, 1.17295F, 1.100708F, -0.919293F, 0.0000F)
      );
      part.m_171599_("tail_05_2_rot2",
         CubeListBuilder.m_171558_().m_171514_(63, 18).m_171481_(-4.0089F, -3.16703F, -1.14343F, 8.0178F, 6.33406F, 2.28687F),
         PartPose.m_171423_(-1.80339F, -4.4457F, 1.69463F, 1.124402F, -0.965724F, 0.0000F)
      );
      return part;
   }

   /**
    * Box widths 7.93762, 7.61691 and 7.05566, the same third-segment taper that each of the seven
    * tails uses.
    */
   private static PartDefinition boneTail053(PartDefinition parent) {
      PartDefinition part = parent.m_171599_("tail_05_3",
         CubeListBuilder.m_171558_(),
         PartPose.m_171423_(-2.15953F, -5.35042F, 1.94094F, 0.0000F, 0.0000F, 0.0000F)
      );
      part.m_171599_("tail_05_3_rot0",
         CubeListBuilder.m_171558_().m_171514_(84, 18).m_171481_(-3.96881F, -3.13536F, -1.14347F, 7.93762F, 6.27072F, 2.28693F),
         PartPose.m_171423_(-0.34306F, -0.91179F, 0.23885F, 1.140929F, -0.962614F, 0.0000F)
      );
      part.m_171599_("tail_05_3_rot1",
         CubeListBuilder.m_171558_().m_171514_(0, 37).m_171481_(-3.80845F, -3.00869F, -1.14324F, 7.61691F, 6.01736F, 2.28648F),
         PartPose.m_171423_(-1.012F, -2.73187F, 0.7506F, 1.133101F, -0.873631F, 0.0000F)
      );
      part.m_171599_("tail_05_3_rot2",
         CubeListBuilder.m_171558_().m_171514_(80, 53).m_171481_(-3.52783F, -2.78699F, -1.14231F, 7.05566F, 5.57397F, 2.28463F),
         PartPose.m_171423_(-1.64915F, -4.53892F, 1.33882F, 1.112765F, -0.778962F, 0.0000F)
      );
      return part;
   }

   /**
    * rot0 keeps z at zero. rot1 has x 0.112298 and z 1.126884, and rot2 has z 2.662662, so
    * orientation here depends on all three angles.
    */
   private static PartDefinition boneTail054(PartDefinition parent) {
      PartDefinition part = parent.m_171599_("tail_05_4",
         CubeListBuilder.m_171558_(),
         PartPose.m_171423_(-1.96044F, -5.43767F, 1.65414F, 0.0000F, 0.0000F, 0.0000F)
      );
      part.m_171599_("tail_05_4_rot0",
         CubeListBuilder.m_171558_().m_171514_(36, 62).m_171481_(-3.16703F, -2.50196F, -1.14346F, 6.33406F, 5.00391F, 2.28693F),
         PartPose.m_171423_(-0.29549F, -0.88509F, 0.36794F, 1.08096F, -0.67663F, 0.0000F)
      );
      part.m_171599_("tail_05_4_rot1",
         CubeListBuilder.m_171558_().m_171514_(80, 77).m_171481_(-2.72604F, -2.15358F, -1.14283F, 5.4521F, 4.30716F, 2.28565F),
         PartPose.m_171423_(-0.86314F, -2.60401F, 1.2213F, 0.112298F, -1.06182F, 1.126884F)
      );
      part.m_171599_("tail_05_4_rot2",
         CubeListBuilder.m_171558_().m_171514_(42, 91).m_171481_(-2.2049F, -1.74187F, -1.14346F, 4.40979F, 3.48373F, 2.28693F),
         PartPose.m_171423_(-1.40588F, -4.26826F, 2.19992F, -1.033476F, -0.281329F, 2.662662F)
      );
      return part;
   }

   /**
    * The two z rotations, 3.123346 and -3.062968, look far apart but wrap to nearly the same
    * direction: 2π - (3.123346 + 3.062968) ≈ 0.0969 radians.
    */
   private static PartDefinition boneTail055(PartDefinition parent) {
      PartDefinition part = parent.m_171599_("tail_05_5",
         CubeListBuilder.m_171558_(),
         PartPose.m_171423_(-1.67648F, -5.09869F, 2.69313F, 0.0000F, 0.0000F, 0.0000F)
      );
      part.m_171599_("tail_05_5_rot0",
         CubeListBuilder.m_171558_().m_171514_(109, 102).m_171481_(-1.68374F, -1.33015F, -1.142F, 3.36748F, 2.66031F, 2.28399F),
         PartPose.m_171423_(-0.25575F, -0.7613F, 0.59877F, -0.870259F, 0.38383F, 3.123346F)
      );
      part.m_171599_("tail_05_5_rot1",
         CubeListBuilder.m_171558_().m_171514_(51, 103).m_171481_(-1.16258F, -0.91845F, -1.1425F, 2.32516F, 1.83688F, 2.285F),
         PartPose.m_171423_(-0.76322F, -2.25911F, 1.82886F, -0.79364F, 0.454903F, -3.062968F)
      );
      return part;
   }

   /**
    * Tip of tail 5 at offset (-1.01494, -2.99564, 2.46018). It is a leaf, so create() drops its
    * return value.
    */
   private static PartDefinition boneTail056(PartDefinition parent) {
      PartDefinition part = parent.m_171599_("tail_05_6",
         CubeListBuilder.m_171558_(),
         PartPose.m_171423_(-1.01494F, -2.99564F, 2.46018F, 0.0000F, 0.0000F, 0.0000F)
      );
      part.m_171599_("tail_05_6_rot0",
         CubeListBuilder.m_171558_().m_171514_(119, 107).m_171481_(-0.68151F, -0.5384F, -1.14224F, 1.36303F, 1.07679F, 2.28448F),
         PartPose.m_171423_(-0.24273F, -0.6664F, 0.70776F, -0.745448F, 0.279003F, 3.082219F)
      );
      part.m_171599_("tail_05_6_rot1",
         CubeListBuilder.m_171558_().m_171514_(50, 108).m_171481_(-0.28063F, -0.22169F, -1.14298F, 0.56125F, 0.44338F, 2.28595F),
         PartPose.m_171423_(-0.71336F, -1.89381F, 2.21462F, -0.638377F, 0.122808F, 2.919324F)
      );
      return part;
   }

   /**
    * Tail 6 base at x -1.18637, the x-mirror of tail 2's base, with the same z of 1.27854.
    */
   private static PartDefinition boneTail061(PartDefinition parent) {
      PartDefinition part = parent.m_171599_("tail_06_1",
         CubeListBuilder.m_171558_(),
         PartPose.m_171423_(-1.18637F, 0.0000F, 1.27854F, 0.0000F, 0.0000F, 0.0000F)
      );
      // The y rotation stays between about -0.81 and -0.87 over the three boxes, and their x
      // positions run negative to -3.36397, in line with the -4.08646 x of segment 2's pivot.
      part.m_171599_("tail_06_1_rot0",
         CubeListBuilder.m_171558_().m_171514_(61, 97).m_171481_(-1.60356F, -1.2668F, -1.24806F, 3.20712F, 2.53362F, 2.49611F),
         PartPose.m_171423_(-0.64626F, -0.63366F, 0.61594F, 0.617251F, -0.809421F, 0.0000F)
      );
      part.m_171599_("tail_06_1_rot1",
         CubeListBuilder.m_171558_().m_171514_(56, 91).m_171481_(-2.04454F, -1.61518F, -1.24583F, 4.08908F, 3.23037F, 2.49166F),
         PartPose.m_171423_(-1.967F, -1.87395F, 1.84127F, 0.588489F, -0.836043F, 0.0000F)
      );
      part.m_171599_("tail_06_1_rot2",
         CubeListBuilder.m_171558_().m_171514_(96, 77).m_171481_(-2.56569F, -2.0269F, -1.24692F, 5.13139F, 4.0538F, 2.49384F),
         PartPose.m_171423_(-3.36397F, -3.0275F, 3.06325F, 0.523616F, -0.867536F, 0.0000F)
      );
      return part;
   }

   /**
    * With zero bone rotations, this pivot's running position from the anchor is (-1.18637 -
    * 4.08646, -3.57441, 1.27854 + 3.67584) = (-5.27283, -3.57441, 4.95438).
    */
   private static PartDefinition boneTail062(PartDefinition parent) {
      PartDefinition part = parent.m_171599_("tail_06_2",
         CubeListBuilder.m_171558_(),
         PartPose.m_171423_(-4.08646F, -3.57441F, 3.67584F, 0.0000F, 0.0000F, 0.0000F)
      );
      part.m_171599_("tail_06_2_rot0",
         CubeListBuilder.m_171558_().m_171514_(54, 62).m_171481_(-3.12694F, -2.47029F, -1.2537F, 6.25388F, 4.94057F, 2.5074F),
         PartPose.m_171423_(-0.72455F, -0.49958F, 0.65944F, 0.471559F, -0.832409F, 0.0000F)
      );
      part.m_171599_("tail_06_2_rot1",
         CubeListBuilder.m_171558_().m_171514_(20, 45).m_171481_(-3.68819F, -2.91367F, -1.17381F, 7.37638F, 5.82734F, 2.34762F),
         PartPose.m_171423_(-2.16371F, -1.43872F, 1.9158F, 0.441058F, -0.874886F, 0.0000F)
      );
      part.m_171599_("tail_06_2_rot2",
         CubeListBuilder.m_171558_().m_171514_(105, 18).m_171481_(-4.0089F, -3.16703F, -1.17326F, 8.0178F, 6.33406F, 2.34651F),
         PartPose.m_171423_(-3.59982F, -2.28831F, 3.12142F, 0.409778F, -0.870008F, 0.0000F)
      );
      return part;
   }

   /**
    * The x rotation eases from 0.380175 to 0.326091 while y reaches -0.949784.
    */
   private static PartDefinition boneTail063(PartDefinition parent) {
      PartDefinition part = parent.m_171599_("tail_06_3",
         CubeListBuilder.m_171558_(),
         PartPose.m_171423_(-4.32133F, -2.69834F, 3.7301F, 0.0000F, 0.0000F, 0.0000F)
      );
      part.m_171599_("tail_06_3_rot0",
         CubeListBuilder.m_171558_().m_171514_(0, 19).m_171481_(-3.96881F, -3.13536F, -1.17381F, 7.93762F, 6.27072F, 2.34762F),
         PartPose.m_171423_(-0.72803F, -0.38208F, 0.61982F, 0.380175F, -0.865514F, 0.0000F)
      );
      part.m_171599_("tail_06_3_rot1",
         CubeListBuilder.m_171558_().m_171514_(40, 45).m_171481_(-3.80845F, -3.00868F, -1.1735F, 7.61691F, 6.01736F, 2.347F),
         PartPose.m_171423_(-2.23214F, -1.10339F, 1.82468F, 0.335807F, -0.924839F, 0.0000F)
      );
      part.m_171599_("tail_06_3_rot2",
         CubeListBuilder.m_171558_().m_171514_(99, 53).m_171481_(-3.52783F, -2.78698F, -1.17298F, 7.05566F, 5.57397F, 2.34595F),
         PartPose.m_171423_(-3.80093F, -1.77221F, 2.97686F, 0.326091F, -0.949784F, 0.0000F)
      );
      return part;
   }

   /**
    * rot1 (-0.436297, -1.049535, 0.829385) and rot2 (-1.180921, -0.090583, 1.848448) use
    * three-axis angles. Their z values are positive, whereas rot2 of tails 1 to 3 is negative.
    */
   private static PartDefinition boneTail064(PartDefinition parent) {
      PartDefinition part = parent.m_171599_("tail_06_4",
         CubeListBuilder.m_171558_(),
         PartPose.m_171423_(-4.59365F, -2.10182F, 3.544F, 0.0000F, 0.0000F, 0.0000F)
      );
      part.m_171599_("tail_06_4_rot0",
         CubeListBuilder.m_171558_().m_171514_(72, 69).m_171481_(-3.16703F, -2.50195F, -1.17381F, 6.33406F, 5.00391F, 2.34762F),
         PartPose.m_171423_(-0.84071F, -0.30848F, 0.50817F, 0.304266F, -1.027114F, 0.0000F)
      );
      part.m_171599_("tail_06_4_rot1",
         CubeListBuilder.m_171558_().m_171514_(112, 77).m_171481_(-2.72605F, -2.15358F, -1.17222F, 5.4521F, 4.30716F, 2.34445F),
         PartPose.m_171423_(-2.54768F, -0.91954F, 1.48041F, -0.436297F, -1.049535F, 0.829385F)
      );
      part.m_171599_("tail_06_4_rot2",
         CubeListBuilder.m_171558_().m_171514_(70, 91).m_171481_(-2.20489F, -1.74186F, -1.17255F, 4.40979F, 3.48373F, 2.3451F),
         PartPose.m_171423_(-4.31918F, -1.51691F, 2.33382F, -1.180921F, -0.090583F, 1.848448F)
      );
      return part;
   }

   /**
    * The fifth segment's z rotations, 2.080502 and 2.005629, have the same sign as segment 4's
    * rot2.
    */
   private static PartDefinition boneTail065(PartDefinition parent) {
      PartDefinition part = parent.m_171599_("tail_06_5",
         CubeListBuilder.m_171558_(),
         PartPose.m_171423_(-5.22441F, -1.81168F, 2.72314F, 0.0000F, 0.0000F, 0.0000F)
      );
      part.m_171599_("tail_06_5_rot0",
         CubeListBuilder.m_171558_().m_171514_(73, 97).m_171481_(-1.68374F, -1.33015F, -1.17334F, 3.36748F, 2.66031F, 2.34667F),
         PartPose.m_171423_(-0.93837F, -0.28998F, 0.30777F, -1.20345F, 0.587009F, 2.080502F)
      );
      part.m_171599_("tail_06_5_rot1",
         CubeListBuilder.m_171558_().m_171514_(61, 103).m_171481_(-1.16258F, -0.91844F, -1.17381F, 2.32516F, 1.83688F, 2.34762F),
         PartPose.m_171423_(-2.84111F, -0.86116F, 0.84158F, -1.303498F, 0.589562F, 2.005629F)
      );
      return part;
   }

   /**
    * Tip of tail 6 at offset (-3.80548, -1.14237, 1.06763). The last box is 0.56125 by 0.44338 by
    * 2.34554.
    */
   private static PartDefinition boneTail066(PartDefinition parent) {
      PartDefinition part = parent.m_171599_("tail_06_6",
         CubeListBuilder.m_171558_(),
         PartPose.m_171423_(-3.80548F, -1.14237F, 1.06763F, 0.0000F, 0.0000F, 0.0000F)
      );
      part.m_171599_("tail_06_6_rot0",
         CubeListBuilder.m_171558_().m_171514_(0, 108).m_171481_(-0.68152F, -0.5384F, -1.17351F, 1.36303F, 1.07679F, 2.34701F),
         PartPose.m_171423_(-0.97294F, -0.27082F, 0.19923F, -1.367153F, 0.294339F, 1.902116F)
      );
      part.m_171599_("tail_06_6_rot1",
         CubeListBuilder.m_171558_().m_171514_(56, 108).m_171481_(-0.28062F, -0.22168F, -1.17277F, 0.56125F, 0.44338F, 2.34554F),
         PartPose.m_171423_(-2.91947F, -0.76224F, 0.64703F, -1.326184F, 0.067374F, 1.810416F)
      );
      return part;
   }

   /**
    * Outermost tail on the -x side; its base mirrors tail 1's (-1.47263 against 1.47263, z
    * 1.37248). x rotations near zero keep its first boxes almost unpitched, like tail 2 rather
    * than tail 1.
    */
   private static PartDefinition boneTail071(PartDefinition parent) {
      PartDefinition part = parent.m_171599_("tail_07_1",
         CubeListBuilder.m_171558_(),
         PartPose.m_171423_(-1.47263F, 0.0000F, 1.37248F, 0.0000F, 0.0000F, 0.0000F)
      );
      part.m_171599_("tail_07_1_rot0",
         CubeListBuilder.m_171558_().m_171514_(110, 96).m_171481_(-1.60356F, -1.26681F, -1.48096F, 3.20712F, 2.53362F, 2.96192F),
         PartPose.m_171423_(-0.65966F, -0.02667F, 1.11882F, 0.02053F, -0.532739F, 0.0000F)
      );
      part.m_171599_("tail_07_1_rot1",
         CubeListBuilder.m_171558_().m_171514_(30, 84).m_171481_(-2.04454F, -1.61518F, -1.4797F, 4.08908F, 3.23037F, 2.95941F),
         PartPose.m_171423_(-1.99615F, -0.06924F, 3.34508F, 0.012252F, -0.548592F, 0.0000F)
      );
      part.m_171599_("tail_07_1_rot2",
         CubeListBuilder.m_171558_().m_171514_(90, 69).m_171481_(-2.56569F, -2.0269F, -1.47339F, 5.13139F, 4.0538F, 2.94677F),
         PartPose.m_171423_(-3.42276F, -0.0804F, 5.50525F, -0.003665F, -0.618881F, 0.0000F)
      );
      return part;
   }

   /**
    * The widest box of this segment reads its faces from texture offset (0, 0). The pivot
    * (-4.17253, -0.07567, 6.55797) keeps the tail's y close to the anchor's.
    */
   private static PartDefinition boneTail072(PartDefinition parent) {
      PartDefinition part = parent.m_171599_("tail_07_2",
         CubeListBuilder.m_171558_(),
         PartPose.m_171423_(-4.17253F, -0.07567F, 6.55797F, 0.0000F, 0.0000F, 0.0000F)
      );
      part.m_171599_("tail_07_2_rot0",
         CubeListBuilder.m_171558_().m_171514_(0, 54).m_171481_(-3.12694F, -2.47028F, -1.4708F, 6.25388F, 4.94057F, 2.94161F),
         PartPose.m_171423_(-0.7769F, 0.00167F, 1.03004F, -0.001294F, -0.64621F, 0.0000F)
      );
      part.m_171599_("tail_07_2_rot1",
         CubeListBuilder.m_171558_().m_171514_(21, 27).m_171481_(-3.68819F, -2.91367F, -1.36008F, 7.37638F, 5.82734F, 2.72016F),
         PartPose.m_171423_(-2.35494F, -0.00071F, 2.94413F, 0.003397F, -0.736238F, 0.0000F)
      );
      part.m_171599_("tail_07_2_rot2",
         CubeListBuilder.m_171558_().m_171514_(0, 0).m_171481_(-4.0089F, -3.16703F, -1.36016F, 8.0178F, 6.33406F, 2.72032F),
         PartPose.m_171423_(-4.01215F, -0.03527F, 4.65869F, 0.025571F, -0.800556F, 0.0000F)
      );
      return part;
   }

   /**
    * The y rotation runs from -0.837369 to -0.982286, and the boxes follow the shared
    * third-segment taper.
    */
   private static PartDefinition boneTail073(PartDefinition parent) {
      PartDefinition part = parent.m_171599_("tail_07_3",
         CubeListBuilder.m_171558_(),
         PartPose.m_171423_(-4.86823F, -0.06578F, 5.4892F, 0.0000F, 0.0000F, 0.0000F)
      );
      part.m_171599_("tail_07_3_rot0",
         CubeListBuilder.m_171558_().m_171514_(22, 9).m_171481_(-3.96881F, -3.13536F, -1.35861F, 7.93762F, 6.27072F, 2.71722F),
         PartPose.m_171423_(-0.88454F, -0.05069F, 0.79707F, 0.042552F, -0.837369F, 0.0000F)
      );
      part.m_171599_("tail_07_3_rot1",
         CubeListBuilder.m_171558_().m_171514_(42, 27).m_171481_(-3.80846F, -3.00868F, -1.36016F, 7.61691F, 6.01736F, 2.72032F),
         PartPose.m_171423_(-2.69316F, -0.18014F, 2.34475F, 0.066048F, -0.888612F, 0.0000F)
      );
      part.m_171599_("tail_07_3_rot2",
         CubeListBuilder.m_171558_().m_171514_(60, 45).m_171481_(-3.52783F, -2.78699F, -1.35922F, 7.05566F, 5.57397F, 2.71845F),
         PartPose.m_171423_(-4.6027F, -0.39268F, 3.75305F, 0.112458F, -0.982286F, 0.0000F)
      );
      return part;
   }

   /**
    * rot0 has z 0, then rot1 and rot2 take three angles. rot2's z of 1.793952 is close to the
    * 1.848448 of tail 6's matching box.
    */
   private static PartDefinition boneTail074(PartDefinition parent) {
      PartDefinition part = parent.m_171599_("tail_07_4",
         CubeListBuilder.m_171558_(),
         PartPose.m_171423_(-5.58815F, -0.52648F, 4.41075F, 0.0000F, 0.0000F, 0.0000F)
      );
      part.m_171599_("tail_07_4_rot0",
         CubeListBuilder.m_171558_().m_171514_(19, 54).m_171481_(-3.16703F, -2.50196F, -1.35788F, 6.33406F, 5.00391F, 2.71577F),
         PartPose.m_171423_(-1.01625F, -0.17003F, 0.59758F, 0.143236F, -1.039225F, 0.0000F)
      );
      part.m_171599_("tail_07_4_rot1",
         CubeListBuilder.m_171558_().m_171514_(107, 69).m_171481_(-2.72605F, -2.15357F, -1.35988F, 5.4521F, 4.30716F, 2.71975F),
         PartPose.m_171423_(-3.07936F, -0.55071F, 1.72685F, -0.508364F, -1.035338F, 0.773458F)
      );
      part.m_171599_("tail_07_4_rot2",
         CubeListBuilder.m_171558_().m_171514_(45, 84).m_171481_(-2.2049F, -1.74186F, -1.36016F, 4.40979F, 3.48373F, 2.72032F),
         PartPose.m_171423_(-5.19789F, -1.04118F, 2.70208F, -1.1886F, -0.08036F, 1.793952F)
      );
      return part;
   }

   /**
    * The fifth segment's z rotations are 2.112147 and 2.151719, with x near -1.11.
    */
   private static PartDefinition boneTail075(PartDefinition parent) {
      PartDefinition part = parent.m_171599_("tail_07_5",
         CubeListBuilder.m_171558_(),
         PartPose.m_171423_(-6.26957F, -1.32101F, 3.14563F, 0.0000F, 0.0000F, 0.0000F)
      );
      part.m_171599_("tail_07_5_rot0",
         CubeListBuilder.m_171558_().m_171514_(0, 97).m_171481_(-1.68374F, -1.33016F, -1.35991F, 3.36748F, 2.66031F, 2.71983F),
         PartPose.m_171423_(-1.07066F, -0.28968F, 0.4391F, -1.1069F, 0.604699F, 2.112147F)
      );
      part.m_171599_("tail_07_5_rot1",
         CubeListBuilder.m_171558_().m_171514_(0, 103).m_171481_(-1.16258F, -0.91844F, -1.36016F, 2.32516F, 1.83688F, 2.72032F),
         PartPose.m_171423_(-3.2074F, -0.91274F, 1.29755F, -1.120445F, 0.630959F, 2.151719F)
      );
      return part;
   }

   /**
    * Tip of tail 7, the last helper create() calls, and its return value is dropped. The final box
    * is 0.56125 wide, the same tip width as the other six tails.
    */
   private static PartDefinition boneTail076(PartDefinition parent) {
      PartDefinition part = parent.m_171599_("tail_07_6",
         CubeListBuilder.m_171558_(),
         PartPose.m_171423_(-4.27349F, -1.24612F, 1.71691F, 0.0000F, 0.0000F, 0.0000F)
      );
      part.m_171599_("tail_07_6_rot0",
         CubeListBuilder.m_171558_().m_171514_(78, 107).m_171481_(-0.68152F, -0.5384F, -1.36012F, 1.36303F, 1.07679F, 2.72024F),
         PartPose.m_171423_(-1.05822F, -0.34907F, 0.42635F, -1.17572F, 0.380499F, 2.043069F)
      );
      part.m_171599_("tail_07_6_rot1",
         CubeListBuilder.m_171558_().m_171514_(22, 108).m_171481_(-0.28062F, -0.22169F, -1.36011F, 0.56125F, 0.44338F, 2.72022F),
         PartPose.m_171423_(-3.16394F, -1.07241F, 1.28411F, -1.196729F, 0.14453F, 1.970438F)
      );
      return part;
   }

}
