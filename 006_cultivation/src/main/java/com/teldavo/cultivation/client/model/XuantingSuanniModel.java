/*
 * Builds a bone tree of cubes for the Xuanting Suanni model and poses it each frame from the
 * entity's animation tracks. createBodyLayer assembles the chain root → body → chest → neck →
 * head, hangs legs, manes, ears, horns, jaw and a four-segment tail off those bones, and sizes it
 * for a 256×256 texture. The constructor keeps the baked root and head parts. m_6973_ hands off to
 * setupAnimFrom, which runs a per-part pass, then plays DEATH alone or else the first started
 * track in a fixed priority list, adding a small clamped head turn only after running, walking or
 * idle. m_7695_ draws everything through the root.
 */
package com.teldavo.cultivation.client.model;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.teldavo.cultivation.client.BeastRidingAnimations;
import com.teldavo.cultivation.entity.BeastAnimationSource;
import com.teldavo.cultivation.entity.XuantingSuanniEntity;

import net.minecraft.client.animation.AnimationDefinition;
import net.minecraft.client.model.HierarchicalModel;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.AnimationState;

import org.jetbrains.annotations.NotNull;

/**
 * The two ModelPart fields are the only per-instance state; all posing happens in setupAnimFrom
 * and its helpers, and m_142109_ hands the stored root to the HierarchicalModel base.
 */
public final class XuantingSuanniModel extends HierarchicalModel<XuantingSuanniEntity> {
   /**
    * Identifies this model's layer: namespace teldavo_cultivation, path xuanting_suanni, layer
    * name main. The ModelPart given to the constructor has to be baked from the tree
    * createBodyLayer returns, since the constructor looks parts up by the names created there.
    */
   public static final ModelLayerLocation LAYER_LOCATION = new ModelLayerLocation(ResourceLocation.fromNamespaceAndPath("teldavo_cultivation", "xuanting_suanni"), "main");
   public static final ResourceLocation TEXTURE = ResourceLocation.fromNamespaceAndPath("teldavo_cultivation", "textures/entity/xuanting_suanni.png");
   public static final ResourceLocation EMISSIVE_TEXTURE = ResourceLocation.fromNamespaceAndPath("teldavo_cultivation", "textures/entity/xuanting_suanni_emissive.png");
   /**
    * Sheet size handed to LayerDefinition at the end of createBodyLayer. Every m_171514_ offset in
    * the bone builders is a pixel position on this 256×256 grid, so the texture image and these
    * two values have to change together.
    */
   public static final int TEXTURE_WIDTH = 256;
   public static final int TEXTURE_HEIGHT = 256;
   /**
    * Fractions of the clamped look angle that reach the head. At the 30 degree yaw limit the head
    * turns only 30 × 0.35 = 10.5 degrees; at the 20 degree pitch limit it tilts 20 × 0.25 = 5
    * degrees.
    */
   private static final float HEAD_YAW_WEIGHT = 0.35F;
   private static final float HEAD_PITCH_WEIGHT = 0.25F;
   /**
    * Bounds in degrees applied to netHeadYaw and headPitch before weighting; input beyond them is
    * cut to ±30 and ±20.
    */
   private static final float MAX_HEAD_YAW = 30.0F;
   private static final float MAX_HEAD_PITCH = 20.0F;
   /**
    * Serves twice: as the root pivot height in boneRoot and as the ceiling on the root's f_104201_
    * while DEATH plays. The body sits at -24 under the root, so at rest the body pivot lands at 0
    * relative to the top-level part.
    */
   private static final float ROOT_REST_Y = 24.0F;
   /**
    * The part named root, the only child of the baked top-level part; rendering and the per-part
    * pass both start here.
    */
   private final ModelPart root;
   /**
    * Cached once so applySubtleHeadLook can adjust the head each frame without walking the tree
    * again.
    */
   private final ModelPart head;

   public XuantingSuanniModel(ModelPart bakedRoot) {
      // The names walked here (root, then body, chest, neck, head) must match those given in
      // boneRoot through boneHead; renaming a bone there means changing this chain too.
      this.root = bakedRoot.m_171324_("root");
      this.head = this.root.m_171324_("body").m_171324_("chest").m_171324_("neck").m_171324_("head");
   }

   /**
    * Each bone helper creates its part under the parent passed in and returns it, so a parent has
    * to be built before its children; the call order below follows the parent chains rather than
    * grouping by body region.
    */
   public static LayerDefinition createBodyLayer() {
      MeshDefinition mesh = new MeshDefinition();
      PartDefinition parts = mesh.m_171576_();
      // Spine chain: each result is the parent for the next call, so the head ends up four levels
      // below the root.
      PartDefinition partRoot = boneRoot(parts);
      PartDefinition partBody = boneBody(partRoot);
      PartDefinition partChest = boneChest(partBody);
      PartDefinition partNeck = boneNeck(partChest);
      PartDefinition partHead = boneHead(partNeck);
      // Jaw, ears and horns hang from the head, so they follow whatever yaw and pitch
      // applySubtleHeadLook adds to it.
      boneJaw(partHead);
      boneEarL(partHead);
      boneHornL(partHead);
      // Manes hang from the neck, not the head, so head look leaves them where they are.
      boneManeL(partNeck);
      // Front legs attach to the chest; each paw gets three separate toe bones.
      PartDefinition partFrontLegL = boneFrontLegL(partChest);
      PartDefinition partFrontShinL = boneFrontShinL(partFrontLegL);
      PartDefinition partFrontPawL = boneFrontPawL(partFrontShinL);
      boneFrontToeLM1(partFrontPawL);
      boneFrontToeL0(partFrontPawL);
      boneFrontToeLP1(partFrontPawL);
      // Hind legs attach to the body, not the chest; their toes are built inside boneHindPawL
      // rather than as separate bones.
      PartDefinition partHindLegL = boneHindLegL(partBody);
      PartDefinition partHindShinL = boneHindShinL(partHindLegL);
      boneHindPawL(partHindShinL);
      boneEarR(partHead);
      boneHornR(partHead);
      boneManeR(partNeck);
      PartDefinition partFrontLegR = boneFrontLegR(partChest);
      PartDefinition partFrontShinR = boneFrontShinR(partFrontLegR);
      PartDefinition partFrontPawR = boneFrontPawR(partFrontShinR);
      boneFrontToeRM1(partFrontPawR);
      boneFrontToeR0(partFrontPawR);
      boneFrontToeRP1(partFrontPawR);
      PartDefinition partHindLegR = boneHindLegR(partBody);
      PartDefinition partHindShinR = boneHindShinR(partHindLegR);
      boneHindPawR(partHindShinR);
      // Tail chain from the back of the body; rotating tail_1 carries tail_2, tail_3 and tail_tip
      // with it.
      PartDefinition partTail1 = boneTail1(partBody);
      PartDefinition partTail2 = boneTail2(partTail1);
      PartDefinition partTail3 = boneTail3(partTail2);
      boneTailTip(partTail3);
      // Packs the mesh with the 256×256 texture size.
      return LayerDefinition.m_171565_(mesh, TEXTURE_WIDTH, TEXTURE_HEIGHT);
   }

   private static PartDefinition boneRoot(PartDefinition parent) {
      // Holds no cubes of its own, only the pivot at ROOT_REST_Y, so any offset an animation gives
      // the root moves the whole creature at once.
      return parent.m_171599_("root", CubeListBuilder.m_171558_(), PartPose.m_171419_(0.0F, ROOT_REST_Y, 0.0F));
   }

   private static PartDefinition boneBody(PartDefinition parent) {
      // Body bone at (0,-24,3) under the root with three trunk boxes directly on it; the body_rot
      // children carry fixed rotated pieces.
      PartDefinition part = parent.m_171599_("body", CubeListBuilder.m_171558_().m_171514_(0, 0).m_171481_(-8.5F, -8.5F, -12.5F, 17.0F, 15.0F, 29.0F).m_171514_(162, 0).m_171481_(-6.5F, 0.0F, -5.5F, 13.0F, 8.0F, 21.0F).m_171514_(92, 33).m_171481_(-8.0F, -8.0F, 9.0F, 16.0F, 14.0F, 12.0F), PartPose.m_171419_(0.0F, -24.0F, 3.0F));
      // Tilted pieces sit on children rather than on the bone itself, so the tilt set here stays
      // fixed while the bone's own pose is changed by animation. Side plates come in pairs
      // mirrored at x ±8.8 and ±8 with opposite z tilts.
      part.m_171599_("body_rot3", CubeListBuilder.m_171558_().m_171514_(118, 59).m_171481_(-1.0F, -4.0F, -6.0F, 2.0F, 8.0F, 12.0F), PartPose.m_171423_(8.8F, -4.0F, 7.0F, 0.0F, 0.0F, -0.139626F));
      part.m_171599_("body_rot4", CubeListBuilder.m_171558_().m_171514_(0, 90).m_171481_(-1.5F, -4.0F, -4.0F, 3.0F, 8.0F, 8.0F), PartPose.m_171423_(8.0F, -4.0F, 15.0F, 0.0F, 0.0F, -0.20944F));
      part.m_171599_("body_rot5", CubeListBuilder.m_171558_().m_171514_(54, 68).m_171481_(-1.0F, -4.0F, -6.0F, 2.0F, 8.0F, 12.0F), PartPose.m_171423_(-8.8F, -4.0F, 7.0F, 0.0F, 0.0F, 0.139626F));
      part.m_171599_("body_rot6", CubeListBuilder.m_171558_().m_171514_(194, 94).m_171481_(-1.5F, -4.0F, -4.0F, 3.0F, 8.0F, 8.0F), PartPose.m_171423_(-8.0F, -4.0F, 15.0F, 0.0F, 0.0F, 0.20944F));
      // Top row: flat pieces at y -9 and z 1, 8, 15, 20 whose widths shrink backward (7, 6.5, 6,
      // 5.5), each paired with a thin strip at y -10.6 two units further forward (widths 5, 4.5,
      // 4, 3.5), plus small upright pieces at y -12 above the first two.
      part.m_171599_("body_rot7", CubeListBuilder.m_171558_().m_171514_(94, 151).m_171481_(-3.5F, -1.5F, -4.0F, 7.0F, 3.0F, 8.0F), PartPose.m_171423_(0.0F, -9.0F, 1.0F, 0.20944F, 0.0F, 0.0F));
      part.m_171599_("body_rot8", CubeListBuilder.m_171558_().m_171514_(170, 191).m_171481_(-2.5F, -0.25F, -0.5F, 5.0F, 0.5F, 1.0F), PartPose.m_171423_(0.0F, -10.6F, -1.0F, 0.20944F, 0.0F, 0.0F));
      part.m_171599_("body_rot9", CubeListBuilder.m_171558_().m_171514_(84, 180).m_171481_(-1.0F, -2.5F, -1.5F, 2.0F, 5.0F, 3.0F), PartPose.m_171423_(0.0F, -12.0F, 1.0F, 0.436332F, 0.0F, 0.0F));
      part.m_171599_("body_rot10", CubeListBuilder.m_171558_().m_171514_(124, 151).m_171481_(-3.25F, -1.5F, -4.0F, 6.5F, 3.0F, 8.0F), PartPose.m_171423_(0.0F, -9.0F, 8.0F, 0.20944F, 0.0F, 0.0F));
      part.m_171599_("body_rot11", CubeListBuilder.m_171558_().m_171514_(182, 191).m_171481_(-2.25F, -0.25F, -0.5F, 4.5F, 0.5F, 1.0F), PartPose.m_171423_(0.0F, -10.6F, 6.0F, 0.20944F, 0.0F, 0.0F));
      part.m_171599_("body_rot12", CubeListBuilder.m_171558_().m_171514_(74, 180).m_171481_(-1.0F, -2.5F, -1.5F, 2.0F, 5.0F, 3.0F), PartPose.m_171423_(0.0F, -12.0F, 8.0F, 0.436332F, 0.0F, 0.0F));
      part.m_171599_("body_rot13", CubeListBuilder.m_171558_().m_171514_(42, 152).m_171481_(-3.0F, -1.5F, -4.0F, 6.0F, 3.0F, 8.0F), PartPose.m_171423_(0.0F, -9.0F, 15.0F, 0.20944F, 0.0F, 0.0F));
      part.m_171599_("body_rot14", CubeListBuilder.m_171558_().m_171514_(193, 191).m_171481_(-2.0F, -0.25F, -0.5F, 4.0F, 0.5F, 1.0F), PartPose.m_171423_(0.0F, -10.6F, 13.0F, 0.20944F, 0.0F, 0.0F));
      part.m_171599_("body_rot15", CubeListBuilder.m_171558_().m_171514_(229, 150).m_171481_(-2.75F, -1.5F, -4.0F, 5.5F, 3.0F, 8.0F), PartPose.m_171423_(0.0F, -9.0F, 20.0F, 0.20944F, 0.0F, 0.0F));
      part.m_171599_("body_rot16", CubeListBuilder.m_171558_().m_171514_(31, 192).m_171481_(-1.75F, -0.25F, -0.5F, 3.5F, 0.5F, 1.0F), PartPose.m_171423_(0.0F, -10.6F, 18.0F, 0.20944F, 0.0F, 0.0F));
      return part;
   }

   private static PartDefinition boneChest(PartDefinition parent) {
      // Chest pivot sits 4 up and 13 forward of the body pivot and holds no cubes itself;
      // chest_rot0 is the main block with a slight forward tilt.
      PartDefinition part = parent.m_171599_("chest", CubeListBuilder.m_171558_(), PartPose.m_171419_(0.0F, -4.0F, -13.0F));
      part.m_171599_("chest_rot0", CubeListBuilder.m_171558_().m_171514_(92, 0).m_171481_(-10.0F, -9.0F, -7.5F, 20.0F, 18.0F, 15.0F), PartPose.m_171423_(0.0F, -1.0F, 2.0F, 0.122173F, 0.0F, 0.0F));
      part.m_171599_("chest_rot1", CubeListBuilder.m_171558_().m_171514_(0, 69).m_171481_(-6.0F, -6.5F, -4.0F, 12.0F, 13.0F, 8.0F), PartPose.m_171423_(0.0F, 6.0F, -5.0F, 0.174533F, 0.0F, 0.0F));
      // Side pieces chest_rot2 to rot4 at +x lean with negative z angles and are mirrored by
      // chest_rot5 to rot7 at -x with positive ones; each mirrored pair shares size and height.
      part.m_171599_("chest_rot2", CubeListBuilder.m_171558_().m_171514_(180, 56).m_171481_(-1.5F, -5.5F, -5.5F, 3.0F, 11.0F, 11.0F), PartPose.m_171423_(11.0F, -1.0F, 3.0F, 0.0F, 0.0F, -0.20944F));
      part.m_171599_("chest_rot3", CubeListBuilder.m_171558_().m_171514_(20, 120).m_171481_(-2.0F, -1.0F, -6.0F, 4.0F, 2.0F, 12.0F), PartPose.m_171423_(11.0F, -7.0F, 3.0F, 0.0F, 0.0F, -0.20944F));
      part.m_171599_("chest_rot4", CubeListBuilder.m_171558_().m_171514_(28, 134).m_171481_(-1.5F, -2.5F, -3.5F, 3.0F, 5.0F, 7.0F), PartPose.m_171423_(12.0F, 4.0F, 6.0F, 0.0F, 0.0F, -0.279253F));
      part.m_171599_("chest_rot5", CubeListBuilder.m_171558_().m_171514_(90, 59).m_171481_(-1.5F, -5.5F, -5.5F, 3.0F, 11.0F, 11.0F), PartPose.m_171423_(-11.0F, -1.0F, 3.0F, 0.0F, 0.0F, 0.20944F));
      part.m_171599_("chest_rot6", CubeListBuilder.m_171558_().m_171514_(208, 124).m_171481_(-2.0F, -1.0F, -6.0F, 4.0F, 2.0F, 12.0F), PartPose.m_171423_(-11.0F, -7.0F, 3.0F, 0.0F, 0.0F, 0.20944F));
      part.m_171599_("chest_rot7", CubeListBuilder.m_171558_().m_171514_(221, 138).m_171481_(-1.5F, -2.5F, -3.5F, 3.0F, 5.0F, 7.0F), PartPose.m_171423_(-12.0F, 4.0F, 6.0F, 0.0F, 0.0F, 0.279253F));
      // A shorter version of the body's top row continues here at z 0 and 7, each flat piece again
      // paired with a thin strip and an upright piece.
      part.m_171599_("chest_rot8", CubeListBuilder.m_171558_().m_171514_(166, 150).m_171481_(-4.0F, -1.5F, -4.0F, 8.0F, 3.0F, 8.0F), PartPose.m_171423_(0.0F, -11.0F, 0.0F, 0.20944F, 0.0F, 0.0F));
      part.m_171599_("chest_rot9", CubeListBuilder.m_171558_().m_171514_(143, 191).m_171481_(-3.0F, -0.25F, -0.5F, 6.0F, 0.5F, 1.0F), PartPose.m_171423_(0.0F, -12.6F, -2.0F, 0.20944F, 0.0F, 0.0F));
      part.m_171599_("chest_rot10", CubeListBuilder.m_171558_().m_171514_(94, 180).m_171481_(-1.0F, -2.5F, -1.5F, 2.0F, 5.0F, 3.0F), PartPose.m_171423_(0.0F, -14.0F, 0.0F, 0.436332F, 0.0F, 0.0F));
      part.m_171599_("chest_rot11", CubeListBuilder.m_171558_().m_171514_(198, 150).m_171481_(-3.75F, -1.5F, -4.0F, 7.5F, 3.0F, 8.0F), PartPose.m_171423_(0.0F, -7.0F, 7.0F, 0.20944F, 0.0F, 0.0F));
      part.m_171599_("chest_rot12", CubeListBuilder.m_171558_().m_171514_(157, 191).m_171481_(-2.75F, -0.25F, -0.5F, 5.5F, 0.5F, 1.0F), PartPose.m_171423_(0.0F, -8.6F, 5.0F, 0.20944F, 0.0F, 0.0F));
      part.m_171599_("chest_rot13", CubeListBuilder.m_171558_().m_171514_(104, 180).m_171481_(-1.0F, -2.5F, -1.5F, 2.0F, 5.0F, 3.0F), PartPose.m_171423_(0.0F, -10.0F, 7.0F, 0.436332F, 0.0F, 0.0F));
      // Two square plates at the front, both turned by the same z angle; the smaller one sits 1.2
      // further forward, in front of the larger.
      part.m_171599_("chest_rot14", CubeListBuilder.m_171558_().m_171514_(110, 171).m_171481_(-3.5F, -3.5F, -1.0F, 7.0F, 7.0F, 2.0F), PartPose.m_171423_(0.0F, 2.0F, -10.0F, 0.0F, 0.0F, 0.785398F));
      part.m_171599_("chest_rot15", CubeListBuilder.m_171558_().m_171514_(142, 180).m_171481_(-2.5F, -2.5F, -0.5F, 5.0F, 5.0F, 1.0F), PartPose.m_171423_(0.0F, 2.0F, -11.2F, 0.0F, 0.0F, 0.785398F));
      return part;
   }

   private static PartDefinition boneNeck(PartDefinition parent) {
      // Neck pivot sits 2 up and 4 forward of the chest pivot; its only block is a child, so the
      // block's tilt stays put while the neck bone is posed.
      PartDefinition part = parent.m_171599_("neck", CubeListBuilder.m_171558_(), PartPose.m_171419_(0.0F, -2.0F, -4.0F));
      part.m_171599_("neck_rot0", CubeListBuilder.m_171558_().m_171514_(162, 29).m_171481_(-7.2F, -7.5F, -6.0F, 14.4F, 15.0F, 12.0F), PartPose.m_171423_(0.0F, -1.0F, -2.0F, 0.20944F, 0.0F, 0.0F));
      return part;
   }

   private static PartDefinition boneHead(PartDefinition parent) {
      // Head pivot sits at (0,-2,-6) from the neck. The seven boxes sit on the head bone itself,
      // so they move directly with the head look; two of them are mirrored halves spanning x 0 to
      // 6.5 and -6.5 to 0.
      PartDefinition part = parent.m_171599_("head", CubeListBuilder.m_171558_().m_171514_(0, 44).m_171481_(-7.0F, -8.0F, -10.5F, 14.0F, 12.0F, 13.0F).m_171514_(138, 126).m_171481_(-4.25F, -9.0F, -11.0F, 8.5F, 7.0F, 6.0F).m_171514_(176, 125).m_171481_(-3.5F, -2.5F, -15.0F, 7.0F, 5.0F, 8.0F).m_171514_(167, 138).m_171481_(0.0F, 0.0F, -15.5F, 6.5F, 5.0F, 7.0F).m_171514_(194, 138).m_171481_(-6.5F, 0.0F, -15.5F, 6.5F, 5.0F, 7.0F).m_171514_(158, 186).m_171481_(-3.0F, -1.5F, -17.0F, 6.0F, 3.0F, 2.0F).m_171514_(54, 172).m_171481_(-4.85F, 3.8F, -14.35F, 9.7F, 1.0F, 6.7F), PartPose.m_171419_(0.0F, -2.0F, -6.0F));
      // head_rot7 to rot15 on the +x side are mirrored by head_rot16 to rot24 on the -x side: x
      // positions negated, y and z angles negated, x angles kept.
      part.m_171599_("head_rot7", CubeListBuilder.m_171558_().m_171514_(73, 127).m_171481_(-1.75F, -3.0F, -3.5F, 3.5F, 6.0F, 7.0F), PartPose.m_171423_(7.7F, 2.0F, -5.5F, 0.0F, 0.0F, -0.244346F));
      part.m_171599_("head_rot8", CubeListBuilder.m_171558_().m_171514_(93, 188).m_171481_(-2.25F, -1.5F, -0.375F, 4.5F, 3.0F, 0.75F), PartPose.m_171423_(6.02F, -2.77F, -10.7F, 0.0F, -0.436332F, -0.139626F));
      part.m_171599_("head_rot9", CubeListBuilder.m_171558_().m_171514_(130, 191).m_171481_(-2.0F, -1.25F, -0.0625F, 4.0F, 2.5F, 0.125F), PartPose.m_171423_(6.205F, -2.794F, -11.103F, 0.0F, -0.436332F, -0.139626F));
      part.m_171599_("head_rot10", CubeListBuilder.m_171558_().m_171514_(18, 186).m_171481_(-2.5F, -0.75F, -1.5F, 5.0F, 1.5F, 3.0F), PartPose.m_171423_(6.25F, -5.2F, -10.6F, 0.0F, -0.436332F, -0.20944F));
      part.m_171599_("head_rot11", CubeListBuilder.m_171558_().m_171514_(203, 191).m_171481_(-2.0F, -0.25F, -0.5F, 4.0F, 0.5F, 1.0F), PartPose.m_171423_(6.6F, -6.1F, -10.0F, 0.0F, -0.436332F, -0.20944F));
      part.m_171599_("head_rot12", CubeListBuilder.m_171558_().m_171514_(249, 161).m_171481_(-0.75F, -2.5F, -0.75F, 1.5F, 5.0F, 1.5F), PartPose.m_171423_(4.5F, 5.5F, -13.0F, -0.15708F, 0.0F, -0.10472F));
      part.m_171599_("head_rot13", CubeListBuilder.m_171558_().m_171514_(94, 139).m_171481_(-2.0F, -3.0F, -3.0F, 4.0F, 6.0F, 6.0F), PartPose.m_171423_(9.5F, -1.0F, -0.5F, 0.0F, -0.349066F, 0.558505F));
      part.m_171599_("head_rot14", CubeListBuilder.m_171558_().m_171514_(213, 191).m_171481_(-2.0F, -0.5F, -0.5F, 4.0F, 1.0F, 1.0F), PartPose.m_171423_(6.0F, 3.0F, -14.0F, 0.0F, -0.261799F, -0.139626F));
      part.m_171599_("head_rot15", CubeListBuilder.m_171558_().m_171514_(223, 191).m_171481_(-2.0F, -0.5F, -0.5F, 4.0F, 1.0F, 1.0F), PartPose.m_171423_(9.0F, 2.0F, -13.0F, 0.0F, -0.383972F, -0.314159F));
      part.m_171599_("head_rot16", CubeListBuilder.m_171558_().m_171514_(52, 127).m_171481_(-1.75F, -3.0F, -3.5F, 3.5F, 6.0F, 7.0F), PartPose.m_171423_(-7.7F, 2.0F, -5.5F, 0.0F, 0.0F, 0.244346F));
      part.m_171599_("head_rot17", CubeListBuilder.m_171558_().m_171514_(82, 188).m_171481_(-2.25F, -1.5F, -0.375F, 4.5F, 3.0F, 0.75F), PartPose.m_171423_(-6.02F, -2.77F, -10.7F, 0.0F, 0.436332F, 0.139626F));
      part.m_171599_("head_rot18", CubeListBuilder.m_171558_().m_171514_(18, 191).m_171481_(-2.0F, -1.25F, -0.0625F, 4.0F, 2.5F, 0.125F), PartPose.m_171423_(-6.205F, -2.794F, -11.103F, 0.0F, 0.436332F, 0.139626F));
      part.m_171599_("head_rot19", CubeListBuilder.m_171558_().m_171514_(142, 186).m_171481_(-2.5F, -0.75F, -1.5F, 5.0F, 1.5F, 3.0F), PartPose.m_171423_(-6.25F, -5.2F, -10.6F, 0.0F, 0.436332F, 0.20944F));
      part.m_171599_("head_rot20", CubeListBuilder.m_171558_().m_171514_(233, 191).m_171481_(-2.0F, -0.25F, -0.5F, 4.0F, 0.5F, 1.0F), PartPose.m_171423_(-6.6F, -6.1F, -10.0F, 0.0F, 0.436332F, 0.20944F));
      part.m_171599_("head_rot21", CubeListBuilder.m_171558_().m_171514_(249, 168).m_171481_(-0.75F, -2.5F, -0.75F, 1.5F, 5.0F, 1.5F), PartPose.m_171423_(-4.5F, 5.5F, -13.0F, -0.15708F, 0.0F, 0.10472F));
      part.m_171599_("head_rot22", CubeListBuilder.m_171558_().m_171514_(114, 139).m_171481_(-2.0F, -3.0F, -3.0F, 4.0F, 6.0F, 6.0F), PartPose.m_171423_(-9.5F, -1.0F, -0.5F, 0.0F, 0.349066F, -0.558505F));
      part.m_171599_("head_rot23", CubeListBuilder.m_171558_().m_171514_(243, 191).m_171481_(-2.0F, -0.5F, -0.5F, 4.0F, 1.0F, 1.0F), PartPose.m_171423_(-6.0F, 3.0F, -14.0F, 0.0F, 0.261799F, 0.139626F));
      part.m_171599_("head_rot24", CubeListBuilder.m_171558_().m_171514_(0, 192).m_171481_(-2.0F, -0.5F, -0.5F, 4.0F, 1.0F, 1.0F), PartPose.m_171423_(-9.0F, 2.0F, -13.0F, 0.0F, 0.383972F, 0.314159F));
      // Two centred plates stacked at z -11.1 and -11.5, sharing one z rotation, the smaller in
      // front.
      part.m_171599_("head_rot25", CubeListBuilder.m_171558_().m_171514_(154, 180).m_171481_(-2.5F, -2.5F, -0.25F, 5.0F, 5.0F, 0.5F), PartPose.m_171423_(0.0F, -7.0F, -11.1F, 0.0F, 0.0F, 0.785398F));
      part.m_171599_("head_rot26", CubeListBuilder.m_171558_().m_171514_(104, 188).m_171481_(-1.5F, -1.5F, -0.25F, 3.0F, 3.0F, 0.5F), PartPose.m_171423_(0.0F, -7.0F, -11.5F, 0.0F, 0.0F, 0.785398F));
      return part;
   }

   private static PartDefinition boneJaw(PartDefinition parent) {
      // Jaw is its own bone at (0,3,-3) below the head pivot, so it can be posed apart from the
      // head. Its two 1×2×1 pieces span x 3 to 4 and -4 to -3, mirror images of each other.
      PartDefinition part = parent.m_171599_("jaw", CubeListBuilder.m_171558_().m_171514_(98, 126).m_171481_(-5.0F, 1.7F, -11.5F, 10.0F, 3.0F, 10.0F).m_171514_(27, 191).m_171481_(3.0F, 0.0F, -9.5F, 1.0F, 2.0F, 1.0F).m_171514_(139, 191).m_171481_(-4.0F, 0.0F, -9.5F, 1.0F, 2.0F, 1.0F), PartPose.m_171419_(0.0F, 3.0F, -3.0F));
      // Hanging pieces below the jaw at y 6.5 and 9.5 tilt forward more the lower they sit.
      part.m_171599_("jaw_rot1", CubeListBuilder.m_171558_().m_171514_(201, 161).m_171481_(-2.5F, -3.0F, -2.5F, 5.0F, 6.0F, 5.0F), PartPose.m_171423_(0.0F, 6.5F, -4.0F, 0.314159F, 0.0F, 0.0F));
      part.m_171599_("jaw_rot2", CubeListBuilder.m_171558_().m_171514_(114, 180).m_171481_(-1.5F, -2.0F, -1.5F, 3.0F, 4.0F, 3.0F), PartPose.m_171423_(0.0F, 9.5F, -2.0F, 0.436332F, 0.0F, 0.0F));
      return part;
   }

   private static PartDefinition boneEarL(PartDefinition parent) {
      // Empty pivot at (7,-6,-1) on the head; both children share the same angles, the second
      // being a thin 0.5-deep plate set 1.6 further forward.
      PartDefinition part = parent.m_171599_("ear_l", CubeListBuilder.m_171558_(), PartPose.m_171419_(7.0F, -6.0F, -1.0F));
      part.m_171599_("ear_l_rot0", CubeListBuilder.m_171558_().m_171514_(233, 161).m_171481_(-2.5F, -3.5F, -1.5F, 5.0F, 7.0F, 3.0F), PartPose.m_171423_(2.0F, -2.0F, 1.0F, 0.0F, 0.261799F, 0.418879F));
      part.m_171599_("ear_l_rot1", CubeListBuilder.m_171558_().m_171514_(0, 187).m_171481_(-1.5F, -2.0F, -0.25F, 3.0F, 4.0F, 0.5F), PartPose.m_171423_(2.0F, -2.0F, -0.6F, 0.0F, 0.261799F, 0.418879F));
      return part;
   }

   private static PartDefinition boneHornL(PartDefinition parent) {
      // Empty pivot at (5,-7,-3) on the head. horn_l_rot1 to rot3 climb up and back (y -4, -9,
      // -12; z 2, 6, 10.5) with the backward tilt growing and the cross-section shrinking from 4
      // to 3 to 1.9; horn_l_rot4 branches off to the side.
      PartDefinition part = parent.m_171599_("horn_l", CubeListBuilder.m_171558_(), PartPose.m_171419_(5.0F, -7.0F, -3.0F));
      part.m_171599_("horn_l_rot0", CubeListBuilder.m_171558_().m_171514_(87, 172).m_171481_(-2.5F, -1.5F, -2.5F, 5.0F, 3.0F, 5.0F), PartPose.m_171423_(0.0F, -1.0F, 0.0F, 0.0F, 0.0F, 0.20944F));
      part.m_171599_("horn_l_rot1", CubeListBuilder.m_171558_().m_171514_(0, 121).m_171481_(-2.0F, -4.5F, -2.0F, 4.0F, 9.0F, 4.0F), PartPose.m_171423_(1.0F, -4.0F, 2.0F, -0.453786F, 0.0F, 0.244346F));
      part.m_171599_("horn_l_rot2", CubeListBuilder.m_171558_().m_171514_(0, 159).m_171481_(-1.5F, -4.0F, -1.5F, 3.0F, 8.0F, 3.0F), PartPose.m_171423_(3.0F, -9.0F, 6.0F, -0.802851F, 0.0F, 0.314159F));
      part.m_171599_("horn_l_rot3", CubeListBuilder.m_171558_().m_171514_(0, 170).m_171481_(-0.95F, -3.5F, -1.0F, 1.9F, 7.0F, 2.0F), PartPose.m_171423_(4.5F, -12.0F, 10.5F, -1.047198F, 0.0F, 0.314159F));
      part.m_171599_("horn_l_rot4", CubeListBuilder.m_171558_().m_171514_(126, 180).m_171481_(-1.0F, -2.5F, -1.0F, 2.0F, 5.0F, 2.0F), PartPose.m_171423_(4.0F, -7.0F, 2.0F, -0.349066F, 0.0F, 0.872665F));
      return part;
   }

   private static PartDefinition boneManeL(PartDefinition parent) {
      // Empty pivot at (8,-2,-2) on the neck. All eight pieces share the same x tilt; going down
      // the side (y -4 to 14) the z tilt rises from 0.279253 to 0.610865 and falls back to
      // 0.279253 at the bottom.
      PartDefinition part = parent.m_171599_("mane_l", CubeListBuilder.m_171558_(), PartPose.m_171419_(8.0F, -2.0F, -2.0F));
      part.m_171599_("mane_l_rot0", CubeListBuilder.m_171558_().m_171514_(216, 94).m_171481_(-2.5F, -5.0F, -3.0F, 5.0F, 10.0F, 6.0F), PartPose.m_171423_(1.0F, -4.0F, -1.0F, 0.314159F, 0.0F, 0.279253F));
      part.m_171599_("mane_l_rot1", CubeListBuilder.m_171558_().m_171514_(241, 137).m_171481_(-2.0F, -4.5F, -1.5F, 4.0F, 9.0F, 3.0F), PartPose.m_171423_(0.5F, -3.0F, 2.0F, 0.314159F, 0.0F, 0.279253F));
      part.m_171599_("mane_l_rot2", CubeListBuilder.m_171558_().m_171514_(146, 78).m_171481_(-2.5F, -5.5F, -3.5F, 5.0F, 11.0F, 7.0F), PartPose.m_171423_(4.0F, 0.0F, 0.0F, 0.314159F, 0.0F, 0.488692F));
      part.m_171599_("mane_l_rot3", CubeListBuilder.m_171558_().m_171514_(0, 134).m_171481_(-2.0F, -5.0F, -1.5F, 4.0F, 10.0F, 3.0F), PartPose.m_171423_(3.5F, 1.0F, 3.0F, 0.314159F, 0.0F, 0.488692F));
      part.m_171599_("mane_l_rot4", CubeListBuilder.m_171558_().m_171514_(118, 79).m_171481_(-2.5F, -5.0F, -3.5F, 5.0F, 10.0F, 7.0F), PartPose.m_171423_(5.0F, 5.0F, 3.0F, 0.314159F, 0.0F, 0.610865F));
      part.m_171599_("mane_l_rot5", CubeListBuilder.m_171558_().m_171514_(152, 139).m_171481_(-2.0F, -4.5F, -1.5F, 4.0F, 9.0F, 3.0F), PartPose.m_171423_(4.5F, 6.0F, 6.0F, 0.314159F, 0.0F, 0.610865F));
      part.m_171599_("mane_l_rot6", CubeListBuilder.m_171558_().m_171514_(0, 106).m_171481_(-2.0F, -4.5F, -3.0F, 4.0F, 9.0F, 6.0F), PartPose.m_171423_(3.0F, 10.0F, 4.0F, 0.314159F, 0.0F, 0.418879F));
      part.m_171599_("mane_l_rot7", CubeListBuilder.m_171558_().m_171514_(134, 139).m_171481_(-2.0F, -3.5F, -2.5F, 4.0F, 7.0F, 5.0F), PartPose.m_171423_(0.0F, 14.0F, 3.0F, 0.314159F, 0.0F, 0.279253F));
      return part;
   }

   private static PartDefinition boneFrontLegL(PartDefinition parent) {
      // Front leg pivot at (9,6,0) on the chest; the box on the bone spans y 7.5 to 12.5 and the
      // upper-leg block is a forward-tilted child.
      PartDefinition part = parent.m_171599_("front_leg_l", CubeListBuilder.m_171558_().m_171514_(70, 152).m_171481_(-2.9F, 7.5F, -4.9F, 5.8F, 5.0F, 5.8F), PartPose.m_171419_(9.0F, 6.0F, 0.0F));
      part.m_171599_("front_leg_l_rot0", CubeListBuilder.m_171558_().m_171514_(215, 53).m_171481_(-3.5F, -6.5F, -4.5F, 7.0F, 13.0F, 9.0F), PartPose.m_171423_(0.0F, 5.0F, 0.0F, 0.15708F, 0.0F, 0.0F));
      return part;
   }

   private static PartDefinition boneFrontShinL(PartDefinition parent) {
      // Shin pivot 11 below and 2 forward of the leg pivot; its three boxes sit on the bone with
      // no rotated children, so any rotation the shin gets applies to them directly.
      return parent.m_171599_("front_shin_l", CubeListBuilder.m_171558_().m_171514_(64, 98).m_171481_(-2.45F, -1.0F, -2.5F, 4.9F, 10.0F, 5.0F).m_171514_(136, 162).m_171481_(-3.0F, 0.5F, -3.2F, 6.0F, 7.0F, 2.0F).m_171514_(110, 162).m_171481_(-3.15F, 0.0F, -3.15F, 6.3F, 2.0F, 6.3F), PartPose.m_171419_(0.0F, 11.0F, -2.0F));
   }

   private static PartDefinition boneFrontPawL(PartDefinition parent) {
      // Paw pivot 7 below and 2 forward of the shin; the three toe bones attach here.
      return parent.m_171599_("front_paw_l", CubeListBuilder.m_171558_().m_171514_(208, 110).m_171481_(-4.0F, 0.0F, -5.0F, 8.0F, 4.0F, 10.0F).m_171514_(152, 172).m_171481_(-3.5F, -1.0F, -4.0F, 7.0F, 2.0F, 6.0F), PartPose.m_171419_(0.0F, 7.0F, -2.0F));
   }

   private static PartDefinition boneFrontToeLM1(PartDefinition parent) {
      // Toe bones sit at x 2.5, 0 and -2.5, 2 below and 2.5 ahead of the paw pivot; each has a
      // block plus a smaller tip child 3.5 further forward with a slight downward tilt.
      PartDefinition part = parent.m_171599_("front_toe_l_m1", CubeListBuilder.m_171558_().m_171514_(175, 180).m_171481_(-1.0F, -1.3F, -3.0F, 2.0F, 3.0F, 3.0F), PartPose.m_171419_(2.5F, 2.0F, -2.5F));
      part.m_171599_("front_toe_l_m1_rot1", CubeListBuilder.m_171558_().m_171514_(183, 186).m_171481_(-0.75F, -1.0F, -1.5F, 1.5F, 2.0F, 3.0F), PartPose.m_171423_(0.0F, 0.8F, -3.5F, 0.139626F, 0.0F, 0.0F));
      return part;
   }

   private static PartDefinition boneFrontToeL0(PartDefinition parent) {
      PartDefinition part = parent.m_171599_("front_toe_l_0", CubeListBuilder.m_171558_().m_171514_(165, 180).m_171481_(-1.0F, -1.3F, -3.0F, 2.0F, 3.0F, 3.0F), PartPose.m_171419_(0.0F, 2.0F, -2.5F));
      part.m_171599_("front_toe_l_0_rot1", CubeListBuilder.m_171558_().m_171514_(174, 186).m_171481_(-0.75F, -1.0F, -1.5F, 1.5F, 2.0F, 3.0F), PartPose.m_171423_(0.0F, 0.8F, -3.5F, 0.139626F, 0.0F, 0.0F));
      return part;
   }

   private static PartDefinition boneFrontToeLP1(PartDefinition parent) {
      PartDefinition part = parent.m_171599_("front_toe_l_p1", CubeListBuilder.m_171558_().m_171514_(185, 180).m_171481_(-1.0F, -1.3F, -3.0F, 2.0F, 3.0F, 3.0F), PartPose.m_171419_(-2.5F, 2.0F, -2.5F));
      part.m_171599_("front_toe_l_p1_rot1", CubeListBuilder.m_171558_().m_171514_(192, 186).m_171481_(-0.75F, -1.0F, -1.5F, 1.5F, 2.0F, 3.0F), PartPose.m_171423_(0.0F, 0.8F, -3.5F, 0.139626F, 0.0F, 0.0F));
      return part;
   }

   private static PartDefinition boneHindLegL(PartDefinition parent) {
      // Hind leg pivot at (8,2,14) on the body. Its bone box runs z 0.1 to 5.9, behind the pivot,
      // while the front leg's runs -4.9 to 0.9; the thigh block tilts backward.
      PartDefinition part = parent.m_171599_("hind_leg_l", CubeListBuilder.m_171558_().m_171514_(153, 161).m_171481_(-2.9F, 7.5F, 0.1F, 5.8F, 5.0F, 5.8F), PartPose.m_171419_(8.0F, 2.0F, 14.0F));
      part.m_171599_("hind_leg_l_rot0", CubeListBuilder.m_171558_().m_171514_(215, 29).m_171481_(-3.5F, -6.5F, -5.5F, 7.0F, 13.0F, 11.0F), PartPose.m_171423_(0.0F, 5.0F, 0.0F, -0.331613F, 0.0F, 0.0F));
      return part;
   }

   private static PartDefinition boneHindShinL(PartDefinition parent) {
      // Shin pivot 11 below and 3 behind the leg pivot; a collar box sits on the bone and two
      // children tilt forward by the same angle.
      PartDefinition part = parent.m_171599_("hind_shin_l", CubeListBuilder.m_171558_().m_171514_(64, 163).m_171481_(-3.15F, 0.0F, -3.15F, 6.3F, 2.0F, 6.3F), PartPose.m_171419_(0.0F, 11.0F, 3.0F));
      part.m_171599_("hind_shin_l_rot0", CubeListBuilder.m_171558_().m_171514_(22, 105).m_171481_(-2.45F, -5.0F, -2.5F, 4.9F, 10.0F, 5.0F), PartPose.m_171423_(0.0F, 4.0F, 0.0F, 0.279253F, 0.0F, 0.0F));
      part.m_171599_("hind_shin_l_rot1", CubeListBuilder.m_171558_().m_171514_(233, 171).m_171481_(-3.0F, -3.5F, -1.0F, 6.0F, 7.0F, 2.0F), PartPose.m_171423_(0.0F, 4.0F, -2.2F, 0.279253F, 0.0F, 0.0F));
      return part;
   }

   private static PartDefinition boneHindPawL(PartDefinition parent) {
      // Paw pivot 7 below and 4 forward of the shin. The toes are boxes on the paw itself, 2 wide
      // starting at x 1.5, -1 and -3.5, so centred at 2.5, 0 and -2.5, with tip children at those
      // same x values 6 forward.
      PartDefinition part = parent.m_171599_("hind_paw_l", CubeListBuilder.m_171558_().m_171514_(140, 112).m_171481_(-4.0F, 0.0F, -5.0F, 8.0F, 4.0F, 10.0F).m_171514_(204, 172).m_171481_(-3.5F, -1.0F, -4.0F, 7.0F, 2.0F, 6.0F).m_171514_(225, 180).m_171481_(1.5F, 0.7F, -5.5F, 2.0F, 3.0F, 3.0F).m_171514_(235, 180).m_171481_(-1.0F, 0.7F, -5.5F, 2.0F, 3.0F, 3.0F).m_171514_(245, 180).m_171481_(-3.5F, 0.7F, -5.5F, 2.0F, 3.0F, 3.0F), PartPose.m_171419_(0.0F, 7.0F, -4.0F));
      part.m_171599_("hind_paw_l_rot3", CubeListBuilder.m_171558_().m_171514_(228, 186).m_171481_(-0.75F, -1.0F, -1.5F, 1.5F, 2.0F, 3.0F), PartPose.m_171423_(2.5F, 2.8F, -6.0F, 0.139626F, 0.0F, 0.0F));
      part.m_171599_("hind_paw_l_rot5", CubeListBuilder.m_171558_().m_171514_(237, 186).m_171481_(-0.75F, -1.0F, -1.5F, 1.5F, 2.0F, 3.0F), PartPose.m_171423_(0.0F, 2.8F, -6.0F, 0.139626F, 0.0F, 0.0F));
      part.m_171599_("hind_paw_l_rot7", CubeListBuilder.m_171558_().m_171514_(246, 186).m_171481_(-0.75F, -1.0F, -1.5F, 1.5F, 2.0F, 3.0F), PartPose.m_171423_(-2.5F, 2.8F, -6.0F, 0.139626F, 0.0F, 0.0F));
      return part;
   }

   private static PartDefinition boneEarR(PartDefinition parent) {
      // Mirror of boneEarL: x offsets negated, y and z angles negated; only the texture offsets
      // differ otherwise.
      PartDefinition part = parent.m_171599_("ear_r", CubeListBuilder.m_171558_(), PartPose.m_171419_(-7.0F, -6.0F, -1.0F));
      part.m_171599_("ear_r_rot0", CubeListBuilder.m_171558_().m_171514_(94, 162).m_171481_(-2.5F, -3.5F, -1.5F, 5.0F, 7.0F, 3.0F), PartPose.m_171423_(-2.0F, -2.0F, 1.0F, 0.0F, -0.261799F, -0.418879F));
      part.m_171599_("ear_r_rot1", CubeListBuilder.m_171558_().m_171514_(123, 187).m_171481_(-1.5F, -2.0F, -0.25F, 3.0F, 4.0F, 0.5F), PartPose.m_171423_(-2.0F, -2.0F, -0.6F, 0.0F, -0.261799F, -0.418879F));
      return part;
   }

   private static PartDefinition boneHornR(PartDefinition parent) {
      // Mirror of boneHornL, with x offsets and z angles negated and x angles kept.
      PartDefinition part = parent.m_171599_("horn_r", CubeListBuilder.m_171558_(), PartPose.m_171419_(-5.0F, -7.0F, -3.0F));
      part.m_171599_("horn_r_rot0", CubeListBuilder.m_171558_().m_171514_(54, 180).m_171481_(-2.5F, -1.5F, -2.5F, 5.0F, 3.0F, 5.0F), PartPose.m_171423_(0.0F, -1.0F, 0.0F, 0.0F, 0.0F, -0.20944F));
      part.m_171599_("horn_r_rot1", CubeListBuilder.m_171558_().m_171514_(240, 124).m_171481_(-2.0F, -4.5F, -2.0F, 4.0F, 9.0F, 4.0F), PartPose.m_171423_(-1.0F, -4.0F, 2.0F, -0.453786F, 0.0F, -0.244346F));
      part.m_171599_("horn_r_rot2", CubeListBuilder.m_171558_().m_171514_(221, 161).m_171481_(-1.5F, -4.0F, -1.5F, 3.0F, 8.0F, 3.0F), PartPose.m_171423_(-3.0F, -9.0F, 6.0F, -0.802851F, 0.0F, -0.314159F));
      part.m_171599_("horn_r_rot3", CubeListBuilder.m_171558_().m_171514_(144, 171).m_171481_(-0.95F, -3.5F, -1.0F, 1.9F, 7.0F, 2.0F), PartPose.m_171423_(-4.5F, -12.0F, 10.5F, -1.047198F, 0.0F, -0.314159F));
      part.m_171599_("horn_r_rot4", CubeListBuilder.m_171558_().m_171514_(134, 180).m_171481_(-1.0F, -2.5F, -1.0F, 2.0F, 5.0F, 2.0F), PartPose.m_171423_(-4.0F, -7.0F, 2.0F, -0.349066F, 0.0F, -0.872665F));
      return part;
   }

   private static PartDefinition boneManeR(PartDefinition parent) {
      // Mirror of boneManeL, with x offsets and z angles negated, the shared x tilt kept.
      PartDefinition part = parent.m_171599_("mane_r", CubeListBuilder.m_171558_(), PartPose.m_171419_(-8.0F, -2.0F, -2.0F));
      part.m_171599_("mane_r_rot0", CubeListBuilder.m_171558_().m_171514_(116, 96).m_171481_(-2.5F, -5.0F, -3.0F, 5.0F, 10.0F, 6.0F), PartPose.m_171423_(-1.0F, -4.0F, -1.0F, 0.314159F, 0.0F, -0.279253F));
      part.m_171599_("mane_r_rot1", CubeListBuilder.m_171558_().m_171514_(66, 140).m_171481_(-2.0F, -4.5F, -1.5F, 4.0F, 9.0F, 3.0F), PartPose.m_171423_(-0.5F, -3.0F, 2.0F, 0.314159F, 0.0F, -0.279253F));
      part.m_171599_("mane_r_rot2", CubeListBuilder.m_171558_().m_171514_(170, 78).m_171481_(-2.5F, -5.5F, -3.5F, 5.0F, 11.0F, 7.0F), PartPose.m_171423_(-4.0F, 0.0F, 0.0F, 0.314159F, 0.0F, -0.488692F));
      part.m_171599_("mane_r_rot3", CubeListBuilder.m_171558_().m_171514_(14, 134).m_171481_(-2.0F, -5.0F, -1.5F, 4.0F, 10.0F, 3.0F), PartPose.m_171423_(-3.5F, 1.0F, 3.0F, 0.314159F, 0.0F, -0.488692F));
      part.m_171599_("mane_r_rot4", CubeListBuilder.m_171558_().m_171514_(40, 88).m_171481_(-2.5F, -5.0F, -3.5F, 5.0F, 10.0F, 7.0F), PartPose.m_171423_(-5.0F, 5.0F, 3.0F, 0.314159F, 0.0F, -0.610865F));
      part.m_171599_("mane_r_rot5", CubeListBuilder.m_171558_().m_171514_(80, 140).m_171481_(-2.0F, -4.5F, -1.5F, 4.0F, 9.0F, 3.0F), PartPose.m_171423_(-4.5F, 6.0F, 6.0F, 0.314159F, 0.0F, -0.610865F));
      part.m_171599_("mane_r_rot6", CubeListBuilder.m_171558_().m_171514_(188, 110).m_171481_(-2.0F, -4.5F, -3.0F, 4.0F, 9.0F, 6.0F), PartPose.m_171423_(-3.0F, 10.0F, 4.0F, 0.314159F, 0.0F, -0.418879F));
      part.m_171599_("mane_r_rot7", CubeListBuilder.m_171558_().m_171514_(48, 140).m_171481_(-2.0F, -3.5F, -2.5F, 4.0F, 7.0F, 5.0F), PartPose.m_171423_(0.0F, 14.0F, 3.0F, 0.314159F, 0.0F, -0.279253F));
      return part;
   }

   private static PartDefinition boneFrontLegR(PartDefinition parent) {
      // Mirror of boneFrontLegL at x -9; the child's forward tilt is identical, since a pure x
      // rotation needs no sign change.
      PartDefinition part = parent.m_171599_("front_leg_r", CubeListBuilder.m_171558_().m_171514_(14, 158).m_171481_(-2.9F, 7.5F, -4.9F, 5.8F, 5.0F, 5.8F), PartPose.m_171419_(-9.0F, 6.0F, 0.0F));
      part.m_171599_("front_leg_r_rot0", CubeListBuilder.m_171558_().m_171514_(148, 56).m_171481_(-3.5F, -6.5F, -4.5F, 7.0F, 13.0F, 9.0F), PartPose.m_171423_(0.0F, 5.0F, 0.0F, 0.15708F, 0.0F, 0.0F));
      return part;
   }

   private static PartDefinition boneFrontShinR(PartDefinition parent) {
      // Same geometry as boneFrontShinL, with only texture offsets changed.
      return parent.m_171599_("front_shin_r", CubeListBuilder.m_171558_().m_171514_(84, 98).m_171481_(-2.45F, -1.0F, -2.5F, 4.9F, 10.0F, 5.0F).m_171514_(128, 171).m_171481_(-3.0F, 0.5F, -3.2F, 6.0F, 7.0F, 2.0F).m_171514_(38, 163).m_171481_(-3.15F, 0.0F, -3.15F, 6.3F, 2.0F, 6.3F), PartPose.m_171419_(0.0F, 11.0F, -2.0F));
   }

   private static PartDefinition boneFrontPawR(PartDefinition parent) {
      return parent.m_171599_("front_paw_r", CubeListBuilder.m_171558_().m_171514_(104, 112).m_171481_(-4.0F, 0.0F, -5.0F, 8.0F, 4.0F, 10.0F).m_171514_(178, 172).m_171481_(-3.5F, -1.0F, -4.0F, 7.0F, 2.0F, 6.0F), PartPose.m_171419_(0.0F, 7.0F, -2.0F));
   }

   private static PartDefinition boneFrontToeRM1(PartDefinition parent) {
      // The right paw's toe bones use the same x positions as the left's (m1 at 2.5, p1 at -2.5),
      // not negated ones.
      PartDefinition part = parent.m_171599_("front_toe_r_m1", CubeListBuilder.m_171558_().m_171514_(205, 180).m_171481_(-1.0F, -1.3F, -3.0F, 2.0F, 3.0F, 3.0F), PartPose.m_171419_(2.5F, 2.0F, -2.5F));
      part.m_171599_("front_toe_r_m1_rot1", CubeListBuilder.m_171558_().m_171514_(210, 186).m_171481_(-0.75F, -1.0F, -1.5F, 1.5F, 2.0F, 3.0F), PartPose.m_171423_(0.0F, 0.8F, -3.5F, 0.139626F, 0.0F, 0.0F));
      return part;
   }

   private static PartDefinition boneFrontToeR0(PartDefinition parent) {
      PartDefinition part = parent.m_171599_("front_toe_r_0", CubeListBuilder.m_171558_().m_171514_(195, 180).m_171481_(-1.0F, -1.3F, -3.0F, 2.0F, 3.0F, 3.0F), PartPose.m_171419_(0.0F, 2.0F, -2.5F));
      part.m_171599_("front_toe_r_0_rot1", CubeListBuilder.m_171558_().m_171514_(201, 186).m_171481_(-0.75F, -1.0F, -1.5F, 1.5F, 2.0F, 3.0F), PartPose.m_171423_(0.0F, 0.8F, -3.5F, 0.139626F, 0.0F, 0.0F));
      return part;
   }

   private static PartDefinition boneFrontToeRP1(PartDefinition parent) {
      PartDefinition part = parent.m_171599_("front_toe_r_p1", CubeListBuilder.m_171558_().m_171514_(215, 180).m_171481_(-1.0F, -1.3F, -3.0F, 2.0F, 3.0F, 3.0F), PartPose.m_171419_(-2.5F, 2.0F, -2.5F));
      part.m_171599_("front_toe_r_p1_rot1", CubeListBuilder.m_171558_().m_171514_(219, 186).m_171481_(-0.75F, -1.0F, -1.5F, 1.5F, 2.0F, 3.0F), PartPose.m_171423_(0.0F, 0.8F, -3.5F, 0.139626F, 0.0F, 0.0F));
      return part;
   }

   private static PartDefinition boneHindLegR(PartDefinition parent) {
      // Mirror of boneHindLegL at x -8, same backward tilt.
      PartDefinition part = parent.m_171599_("hind_leg_r", CubeListBuilder.m_171558_().m_171514_(177, 161).m_171481_(-2.9F, 7.5F, 0.1F, 5.8F, 5.0F, 5.8F), PartPose.m_171419_(-8.0F, 2.0F, 14.0F));
      part.m_171599_("hind_leg_r_rot0", CubeListBuilder.m_171558_().m_171514_(54, 44).m_171481_(-3.5F, -6.5F, -5.5F, 7.0F, 13.0F, 11.0F), PartPose.m_171423_(0.0F, 5.0F, 0.0F, -0.331613F, 0.0F, 0.0F));
      return part;
   }

   private static PartDefinition boneHindShinR(PartDefinition parent) {
      // Same geometry as boneHindShinL with its own texture offsets.
      PartDefinition part = parent.m_171599_("hind_shin_r", CubeListBuilder.m_171558_().m_171514_(12, 169).m_171481_(-3.15F, 0.0F, -3.15F, 6.3F, 2.0F, 6.3F), PartPose.m_171419_(0.0F, 11.0F, 3.0F));
      part.m_171599_("hind_shin_r_rot0", CubeListBuilder.m_171558_().m_171514_(42, 105).m_171481_(-2.45F, -5.0F, -2.5F, 4.9F, 10.0F, 5.0F), PartPose.m_171423_(0.0F, 4.0F, 0.0F, 0.279253F, 0.0F, 0.0F));
      part.m_171599_("hind_shin_r_rot1", CubeListBuilder.m_171558_().m_171514_(38, 172).m_171481_(-3.0F, -3.5F, -1.0F, 6.0F, 7.0F, 2.0F), PartPose.m_171423_(0.0F, 4.0F, -2.2F, 0.279253F, 0.0F, 0.0F));
      return part;
   }

   private static PartDefinition boneHindPawR(PartDefinition parent) {
      // Same toe layout as boneHindPawL, boxes and tip children alike; only texture offsets
      // differ.
      PartDefinition part = parent.m_171599_("hind_paw_r", CubeListBuilder.m_171558_().m_171514_(62, 113).m_171481_(-4.0F, 0.0F, -5.0F, 8.0F, 4.0F, 10.0F).m_171514_(8, 178).m_171481_(-3.5F, -1.0F, -4.0F, 7.0F, 2.0F, 6.0F).m_171514_(34, 181).m_171481_(1.5F, 0.7F, -5.5F, 2.0F, 3.0F, 3.0F).m_171514_(44, 181).m_171481_(-1.0F, 0.7F, -5.5F, 2.0F, 3.0F, 3.0F).m_171514_(8, 186).m_171481_(-3.5F, 0.7F, -5.5F, 2.0F, 3.0F, 3.0F), PartPose.m_171419_(0.0F, 7.0F, -4.0F));
      part.m_171599_("hind_paw_r_rot3", CubeListBuilder.m_171558_().m_171514_(34, 187).m_171481_(-0.75F, -1.0F, -1.5F, 1.5F, 2.0F, 3.0F), PartPose.m_171423_(2.5F, 2.8F, -6.0F, 0.139626F, 0.0F, 0.0F));
      part.m_171599_("hind_paw_r_rot5", CubeListBuilder.m_171558_().m_171514_(43, 187).m_171481_(-0.75F, -1.0F, -1.5F, 1.5F, 2.0F, 3.0F), PartPose.m_171423_(0.0F, 2.8F, -6.0F, 0.139626F, 0.0F, 0.0F));
      part.m_171599_("hind_paw_r_rot7", CubeListBuilder.m_171558_().m_171514_(114, 187).m_171481_(-0.75F, -1.0F, -1.5F, 1.5F, 2.0F, 3.0F), PartPose.m_171423_(-2.5F, 2.8F, -6.0F, 0.139626F, 0.0F, 0.0F));
      return part;
   }

   private static PartDefinition boneTail1(PartDefinition parent) {
      // Empty pivot at (0,-1,20) on the body; both children tilt by the same small x angle.
      PartDefinition part = parent.m_171599_("tail_1", CubeListBuilder.m_171558_(), PartPose.m_171419_(0.0F, -1.0F, 20.0F));
      part.m_171599_("tail_1_rot0", CubeListBuilder.m_171558_().m_171514_(208, 75).m_171481_(-2.5F, -2.5F, -7.0F, 5.0F, 5.0F, 14.0F), PartPose.m_171423_(0.0F, -1.0F, 6.0F, 0.139626F, 0.0F, 0.0F));
      part.m_171599_("tail_1_rot1", CubeListBuilder.m_171558_().m_171514_(52, 188).m_171481_(-3.0F, -1.0F, -1.0F, 6.0F, 2.0F, 2.0F), PartPose.m_171423_(0.0F, -2.0F, 6.0F, 0.139626F, 0.0F, 0.0F));
      return part;
   }

   private static PartDefinition boneTail2(PartDefinition parent) {
      // Pivots add up along the chain: relative to the body, tail_2 sits at (0,-3,31), tail_3 at
      // (0,-10,39) and tail_tip at (0,-19,43), each higher and further back. The children's x tilt
      // grows per segment, 0.139626, 0.645772, 1.082104, so the tail curls upward.
      PartDefinition part = parent.m_171599_("tail_2", CubeListBuilder.m_171558_(), PartPose.m_171419_(0.0F, -2.0F, 11.0F));
      part.m_171599_("tail_2_rot0", CubeListBuilder.m_171558_().m_171514_(82, 81).m_171481_(-2.0F, -2.0F, -6.5F, 4.0F, 4.0F, 13.0F), PartPose.m_171423_(0.0F, -4.0F, 4.0F, 0.645772F, 0.0F, 0.0F));
      part.m_171599_("tail_2_rot1", CubeListBuilder.m_171558_().m_171514_(68, 188).m_171481_(-2.5F, -1.0F, -1.0F, 5.0F, 2.0F, 2.0F), PartPose.m_171423_(0.0F, -5.0F, 4.0F, 0.645772F, 0.0F, 0.0F));
      return part;
   }

   private static PartDefinition boneTail3(PartDefinition parent) {
      PartDefinition part = parent.m_171599_("tail_3", CubeListBuilder.m_171558_(), PartPose.m_171419_(0.0F, -7.0F, 8.0F));
      part.m_171599_("tail_3_rot0", CubeListBuilder.m_171558_().m_171514_(158, 96).m_171481_(-1.5F, -1.5F, -6.0F, 3.0F, 3.0F, 12.0F), PartPose.m_171423_(0.0F, -5.0F, 2.0F, 1.082104F, 0.0F, 0.0F));
      part.m_171599_("tail_3_rot1", CubeListBuilder.m_171558_().m_171514_(130, 187).m_171481_(-2.0F, -1.0F, -1.0F, 4.0F, 2.0F, 2.0F), PartPose.m_171423_(0.0F, -6.0F, 2.0F, 1.082104F, 0.0F, 0.0F));
      return part;
   }

   private static PartDefinition boneTailTip(PartDefinition parent) {
      // Unlike the three segments above, tail_tip carries a box of its own, running 12 to 6 above
      // its pivot; tail_tip_rot1 and rot2 sit at x ±2.5 with opposite z tilts.
      PartDefinition part = parent.m_171599_("tail_tip", CubeListBuilder.m_171558_().m_171514_(0, 179).m_171481_(-1.0F, -12.0F, -1.0F, 2.0F, 6.0F, 2.0F), PartPose.m_171419_(0.0F, -9.0F, 4.0F));
      part.m_171599_("tail_tip_rot0", CubeListBuilder.m_171558_().m_171514_(138, 96).m_171481_(-2.5F, -5.5F, -2.5F, 5.0F, 11.0F, 5.0F), PartPose.m_171423_(0.0F, -4.0F, 0.0F, 0.087266F, 0.0F, 0.0F));
      part.m_171599_("tail_tip_rot1", CubeListBuilder.m_171558_().m_171514_(28, 146).m_171481_(-1.5F, -4.0F, -2.0F, 3.0F, 8.0F, 4.0F), PartPose.m_171423_(2.5F, -4.0F, 0.0F, 0.0F, 0.0F, 0.349066F));
      part.m_171599_("tail_tip_rot2", CubeListBuilder.m_171558_().m_171514_(0, 147).m_171481_(-1.5F, -4.0F, -2.0F, 3.0F, 8.0F, 4.0F), PartPose.m_171423_(-2.5F, -4.0F, 0.0F, 0.0F, 0.0F, -0.349066F));
      return part;
   }

   @Override
   @NotNull
   public ModelPart m_142109_() {
      // Returns the stored root, not the baked top-level part; setupAnimFrom reaches every
      // animated part through it.
      return this.root;
   }

   @Override
   public void m_6973_(@NotNull XuantingSuanniEntity entity, float limbSwing, float limbSwingAmount, float ageInTicks, float netHeadYaw, float headPitch) {
      // XuantingSuanniEntity is passed where a BeastAnimationSource is expected, so every track
      // lookup in setupAnimFrom goes through that interface.
      this.setupAnimFrom(entity, limbSwing, limbSwingAmount, ageInTicks, netHeadYaw, headPitch);
   }

   public void setupAnimFrom(@NotNull BeastAnimationSource ridingOriginal, float limbSwing, float limbSwingAmount, float ageInTicks, float netHeadYaw, float headPitch) {
      // Every lookup below reads from the source returned by BeastRidingAnimations.wrap, not from
      // ridingOriginal directly.
      BeastAnimationSource entity = BeastRidingAnimations.wrap(ridingOriginal);
      // Calls m_233569_ on each part listed by m_171331_ before any track is played. This has to
      // come first each frame: applySubtleHeadLook adds to the head's rotation with +=, so the
      // pass sets the base those additions build on.
      this.m_142109_().m_171331_().forEach(ModelPart::m_233569_);
      // DEATH outranks every other track: once it has started, nothing else is played and head
      // look is skipped.
      if (this.isStarted(entity, XuantingSuanniEntity.AnimationTrack.DEATH)) {
         this.animateTrack(entity, XuantingSuanniEntity.AnimationTrack.DEATH, XuantingSuanniCombatAnimations.DEATH, ageInTicks);
         // Keep the death animation from pushing the root below its rest height.
         if (this.root.f_104201_ > ROOT_REST_Y) {
            // Only values above 24 are pulled back; a keyframe that leaves the root at 27 ends at
            // 24, while 20 is kept.
            this.root.f_104201_ = ROOT_REST_Y;
         }

      } else {
         // False both when a combat track played and when no track had started, so head look needs
         // a locomotion or idle track.
         boolean allowHeadLook = this.applyExclusivePrimaryAnimation(entity, ageInTicks);
         if (allowHeadLook) {
            this.applySubtleHeadLook(netHeadYaw, headPitch);
         }

      }
   }

   // Plays the first started track in priority order; returns whether head look may be layered on top.
   private boolean applyExclusivePrimaryAnimation(BeastAnimationSource entity, float ageInTicks) {
      // Tracks are tried top to bottom and the first started one wins, so POUNCE hides all others;
      // with both ROAR and WALK started, only ROAR plays and the head stays unturned.
      if (this.applyIfStarted(entity, XuantingSuanniEntity.AnimationTrack.POUNCE, XuantingSuanniPounceAnimations.POUNCE, ageInTicks)) {
         return false;
      } else if (this.applyIfStarted(entity, XuantingSuanniEntity.AnimationTrack.RIVING_PEAK, XuantingSuanniCombatAnimations.RIVING_PEAK, ageInTicks)) {
         return false;
      } else if (this.applyIfStarted(entity, XuantingSuanniEntity.AnimationTrack.THUNDER_CALL, XuantingSuanniCombatAnimations.THUNDER_CALL, ageInTicks)) {
         return false;
      } else if (this.applyIfStarted(entity, XuantingSuanniEntity.AnimationTrack.ROAR, XuantingSuanniCombatAnimations.ROAR, ageInTicks)) {
         return false;
      } else if (this.applyIfStarted(entity, XuantingSuanniEntity.AnimationTrack.RUN, XuantingSuanniIdleAnimations.RUN, ageInTicks)) {
         return true;
      } else if (this.applyIfStarted(entity, XuantingSuanniEntity.AnimationTrack.WALK, XuantingSuanniIdleAnimations.WALK, ageInTicks)) {
         return true;
      } else {
         // Lowest priority: the result is whether IDLE had started, so with no track started
         // nothing plays and head look is also skipped.
         return this.applyIfStarted(entity, XuantingSuanniEntity.AnimationTrack.IDLE, XuantingSuanniIdleAnimations.IDLE, ageInTicks);
      }
   }

   private boolean applyIfStarted(BeastAnimationSource entity, XuantingSuanniEntity.AnimationTrack track, AnimationDefinition animation, float ageInTicks) {
      // Reuses isStarted, so a null state or one not started reports false and nothing is played.
      if (!this.isStarted(entity, track)) {
         return false;
      } else {
         this.animateTrack(entity, track, animation, ageInTicks);
         return true;
      }
   }

   private void animateTrack(BeastAnimationSource entity, XuantingSuanniEntity.AnimationTrack track, AnimationDefinition animation, float ageInTicks) {
      // Looks the state up by the track's network id; a null result leaves the model untouched.
      AnimationState state = entity.animationStateForNetworkId(track.networkId());
      if (state != null) {
         // Passes the state, the definition, ageInTicks and the source's animationSpeed to the
         // inherited m_233385_.
         this.m_233385_(state, animation, ageInTicks, entity.animationSpeed());
      }

   }

   private static boolean isStarted(BeastAnimationSource entity, XuantingSuanniEntity.AnimationTrack track) {
      // A missing state counts as not started, so an id the source doesn't know yields false.
      AnimationState state = entity.animationStateForNetworkId(track.networkId());
      return state != null && state.m_216984_();
   }

   private void applySubtleHeadLook(float netHeadYaw, float headPitch) {
      // Worked example: netHeadYaw 50 is cut to 30, and 30 × 0.017453292 (π/180) × 0.35 adds about
      // 0.183 radians to the head's f_104204_.
      float yaw = Mth.m_14036_(netHeadYaw, -MAX_HEAD_YAW, MAX_HEAD_YAW);
      // Worked example: headPitch -40 is cut to -20, and -20 × 0.017453292 × 0.25 adds about
      // -0.087 radians to the head's f_104203_.
      float pitch = Mth.m_14036_(headPitch, -MAX_HEAD_PITCH, MAX_HEAD_PITCH);
      this.head.f_104204_ += yaw * 0.017453292F * HEAD_YAW_WEIGHT;
      this.head.f_104203_ += pitch * 0.017453292F * HEAD_PITCH_WEIGHT;
   }

   @Override
   public void m_7695_(@NotNull PoseStack poseStack, @NotNull VertexConsumer vertexConsumer, int packedLight, int packedOverlay, float red, float green, float blue, float alpha) {
      // The baked top-level part holds only the root child built in createBodyLayer, so drawing
      // the root with the given light, overlay and colour draws the whole mesh.
      this.root.m_104306_(poseStack, vertexConsumer, packedLight, packedOverlay, red, green, blue, alpha);
   }
}
