/*
 * Builds the layered mesh of a four-legged beast and poses it each frame from a
 * BeastAnimationSource. createBodyLayer builds a named part tree on a 128 by 128 texture. The
 * constructor walks the baked copy of that tree by the same string names, so the names in both
 * places must stay in step. setupAnimFrom wraps the source, runs m_233569_ over every part, picks
 * one clip by a fixed priority, applies it, and scales the head for juveniles. mouthInRenderSpace
 * reads the breath socket's position from the current part state, so it matches a frame only after
 * setupAnimFrom has run for it.
 */
package com.teldavo.cultivation.client.model;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.teldavo.cultivation.client.BeastRidingAnimations;
import com.teldavo.cultivation.client.TimeStasisClientEffects;
import com.teldavo.cultivation.entity.BeastAnimationSource;
import com.teldavo.cultivation.entity.ShuangyaXuelangEntity;
import com.teldavo.cultivation.entity.ShuangyaXuelangEntity.AnimationTrack;

import net.minecraft.client.animation.AnimationDefinition;
import net.minecraft.client.model.HierarchicalModel;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeDeformation;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.AnimationState;

import org.jetbrains.annotations.NotNull;
import org.joml.Vector3f;

/**
 * The model is typed to the entity, and m_6973_ passes that entity straight to setupAnimFrom, so
 * the entity type must also be usable as a BeastAnimationSource.
 */
public final class ShuangyaXuelangModel extends HierarchicalModel<ShuangyaXuelangEntity> {
   public static final ModelLayerLocation LAYER_LOCATION = new ModelLayerLocation(
      ResourceLocation.fromNamespaceAndPath("teldavo_cultivation", "shuangya_xuelang"), "main"
   );
   /**
    * The UV offsets given in createBodyLayer address a 128 by 128 grid, so the image at this path
    * must follow that layout.
    */
   public static final ResourceLocation TEXTURE = ResourceLocation.fromNamespaceAndPath(
      "teldavo_cultivation", "textures/entity/shuangya_xuelang.png"
   );
   public static final ResourceLocation EMISSIVE_TEXTURE = ResourceLocation.fromNamespaceAndPath(
      "teldavo_cultivation", "textures/entity/shuangya_xuelang_emissive.png"
   );
   /**
    * This factor multiplies all three of the head's f_233553_, f_233554_ and f_233555_ fields for
    * baby sources. A value of 1.0 becomes 1.3, which is 30 percent larger.
    */
   public static final float JUVENILE_HEAD_SCALE = 1.3F;
   /**
    * This holds the child named root inside the baked tree, not the baked part itself. m_142109_
    * returns it and m_7695_ draws from it.
    */
   private final ModelPart root;
   /**
    * The head is kept in its own field because setupAnimFrom rescales it for juveniles. It also
    * sits in mouthChain.
    */
   private final ModelPart head;
   // Parts from the root down to the breath socket, used to locate the mouth.
   private final ModelPart[] mouthChain;

   /**
    * Parts are found by the string names given in createBodyLayer, so a part renamed there needs
    * the same change here. mouthChain lists the parts parent first, from root down to
    * breath_socket, which is the order mouthInRenderSpace applies them in.
    */
   public ShuangyaXuelangModel(ModelPart bakedRoot) {
      this.root = bakedRoot.m_171324_("root");
      ModelPart body = this.root.m_171324_("body");
      ModelPart chest = body.m_171324_("chest");
      ModelPart neck = chest.m_171324_("neck");
      this.head = neck.m_171324_("head");
      // No field holds breath_socket on its own; it is reached only through the last slot of
      // mouthChain.
      this.mouthChain = new ModelPart[]{this.root, body, chest, neck, this.head, this.head.m_171324_("breath_socket")};
   }

   /**
    * Each bone helper adds one named part under the parent definition it is given and returns the
    * new part, so a bone can only be built after its parent exists. Body carries chest, both hind
    * legs, spine pieces two and three, and the tail. Chest carries neck, both front legs and spine
    * piece one. Head carries the jaw, the breath socket and both ears.
    */
   public static LayerDefinition createBodyLayer() {
      MeshDefinition mesh = new MeshDefinition();
      PartDefinition parts = mesh.m_171576_();
      // Root holds no cubes and uses the three-value pose (0, 24, 0), so every part below it
      // starts 24 down the y axis of the layer.
      PartDefinition partRoot = boneRoot(parts);
      PartDefinition partBody = boneBody(partRoot);
      PartDefinition partChest = boneChest(partBody);
      PartDefinition partNeck = boneNeck(partChest);
      PartDefinition partHead = boneHead(partNeck);
      boneJaw(partHead);
      // breath_socket is an empty part under head. It only marks a point that mouthInRenderSpace
      // reads.
      boneBreathSocket(partHead);
      boneEarL(partHead);
      // Each leg is a three-step chain of leg, shin and paw. Front legs hang from the chest and
      // hind legs from the body.
      PartDefinition partFrontLegL = boneFrontLegL(partChest);
      PartDefinition partFrontShinL = boneFrontShinL(partFrontLegL);
      boneFrontPawL(partFrontShinL);
      PartDefinition partHindLegL = boneHindLegL(partBody);
      PartDefinition partHindShinL = boneHindShinL(partHindLegL);
      boneHindPawL(partHindShinL);
      boneEarR(partHead);
      PartDefinition partFrontLegR = boneFrontLegR(partChest);
      PartDefinition partFrontShinR = boneFrontShinR(partFrontLegR);
      boneFrontPawR(partFrontShinR);
      PartDefinition partHindLegR = boneHindLegR(partBody);
      PartDefinition partHindShinR = boneHindShinR(partHindLegR);
      boneHindPawR(partHindShinR);
      boneSpineFrost1(partChest);
      boneSpineFrost2(partBody);
      boneSpineFrost3(partBody);
      // Tail segments chain one into the next, so posing tail_1 carries tail_2 and tail_3 along
      // with it.
      PartDefinition partTail1 = boneTail1(partBody);
      PartDefinition partTail2 = boneTail2(partTail1);
      boneTail3(partTail2);
      // The 128, 128 pair fixes the texture size the UV offsets must fall inside. The largest
      // offsets used here are 123 on u and 99 on v.
      return LayerDefinition.m_171565_(mesh, 128, 128);
   }

   private static PartDefinition boneRoot(PartDefinition parent) {
      return parent.m_171599_("root", CubeListBuilder.m_171558_(), PartPose.m_171419_(0.0F, 24.0F, 0.0F));
   }

   /**
    * Body has one main cube plus two _rot children placed with the six-value pose form. Body's own
    * pose is (0, -15, 3). With root at (0, 24, 0) and no pose changes, its pivot lands at (0, 9,
    * 3).
    */
   private static PartDefinition boneBody(PartDefinition parent) {
      PartDefinition part = parent.m_171599_(
         "body",
         CubeListBuilder.m_171558_().m_171514_(0, 0).m_171481_(-4.4F, -4.65F, -8.15F, 8.8F, 7.3F, 12.5F),
         PartPose.m_171419_(0.0F, -15.0F, 3.0F)
      );
      part.m_171599_(
         "body_rot1",
         CubeListBuilder.m_171558_().m_171514_(84, 0).m_171481_(-3.55F, -2.9F, -4.85F, 7.1F, 5.8F, 9.7F),
         PartPose.m_171423_(0.0F, 0.2F, 3.4F, -0.069813F, 0.0F, 0.0F)
      );
      part.m_171599_(
         "body_rot2",
         CubeListBuilder.m_171558_().m_171514_(84, 18).m_171481_(-4.1F, -3.8F, -3.15F, 8.2F, 7.6F, 6.3F),
         PartPose.m_171423_(0.0F, -0.5F, 6.0F, -0.087266F, 0.0F, 0.0F)
      );
      return part;
   }

   /**
    * Chest sits at (0, -1, -6.6) from body. Its _rot2 to _rot5 children form two mirrored pairs:
    * the x offset and the last two pose values flip sign, while each side reads its own UV offset.
    * For example, 4.8 with 0.139626 and 0.366519 is matched by -4.8 with -0.139626 and -0.366519.
    */
   private static PartDefinition boneChest(PartDefinition parent) {
      PartDefinition part = parent.m_171599_(
         "chest",
         CubeListBuilder.m_171558_().m_171514_(45, 0).m_171481_(-5.0F, -4.8F, -4.3F, 10.0F, 9.8F, 8.8F),
         PartPose.m_171419_(0.0F, -1.0F, -6.6F)
      );
      part.m_171599_(
         "chest_rot1",
         CubeListBuilder.m_171558_().m_171514_(87, 48).m_171481_(-3.02F, -3.6F, -1.85F, 6.04F, 7.2F, 3.7F),
         PartPose.m_171423_(0.0F, 2.1F, -2.9F, 0.20944F, 0.0F, 0.0F)
      );
      part.m_171599_(
         "chest_rot2",
         CubeListBuilder.m_171558_().m_171514_(111, 33).m_171481_(-1.15F, -2.7F, -2.4F, 2.3F, 5.4F, 4.8F),
         PartPose.m_171423_(4.8F, -1.0F, -1.1F, 0.20944F, 0.139626F, 0.366519F)
      );
      part.m_171599_(
         "chest_rot3",
         CubeListBuilder.m_171558_().m_171514_(30, 72).m_171481_(-0.95F, -1.8F, -2.0F, 1.9F, 3.6F, 4.0F),
         PartPose.m_171423_(4.35F, 2.3F, -0.3F, 0.20944F, 0.139626F, 0.244346F)
      );
      part.m_171599_(
         "chest_rot4",
         CubeListBuilder.m_171558_().m_171514_(111, 45).m_171481_(-1.15F, -2.7F, -2.4F, 2.3F, 5.4F, 4.8F),
         PartPose.m_171423_(-4.8F, -1.0F, -1.1F, 0.20944F, -0.139626F, -0.366519F)
      );
      part.m_171599_(
         "chest_rot5",
         CubeListBuilder.m_171558_().m_171514_(42, 72).m_171481_(-0.95F, -1.8F, -2.0F, 1.9F, 3.6F, 4.0F),
         PartPose.m_171423_(-4.35F, 2.3F, -0.3F, 0.20944F, -0.139626F, -0.244346F)
      );
      return part;
   }

   /**
    * Neck holds no cubes of its own. Its shape comes from neck_rot0 plus a mirrored pair placed at
    * x = 4.0 and x = -4.0.
    */
   private static PartDefinition boneNeck(PartDefinition parent) {
      PartDefinition part = parent.m_171599_("neck", CubeListBuilder.m_171558_(), PartPose.m_171419_(0.0F, -2.0F, -2.7F));
      part.m_171599_(
         "neck_rot0",
         CubeListBuilder.m_171558_().m_171514_(0, 21).m_171481_(-3.9F, -3.9F, -3.35F, 7.8F, 7.8F, 6.7F),
         PartPose.m_171423_(0.0F, -0.1F, -1.2F, 0.331613F, 0.0F, 0.0F)
      );
      part.m_171599_(
         "neck_rot1",
         CubeListBuilder.m_171558_().m_171514_(30, 51).m_171481_(-1.25F, -2.45F, -2.2F, 2.5F, 4.9F, 4.4F),
         PartPose.m_171423_(4.0F, -1.3F, -0.1F, 0.20944F, 0.139626F, 0.349066F)
      );
      part.m_171599_(
         "neck_rot2",
         CubeListBuilder.m_171558_().m_171514_(45, 51).m_171481_(-1.25F, -2.45F, -2.2F, 2.5F, 4.9F, 4.4F),
         PartPose.m_171423_(-4.0F, -1.3F, -0.1F, 0.20944F, -0.139626F, -0.349066F)
      );
      return part;
   }

   /**
    * Head stacks four cubes in one builder, each preceded by its own UV offset. It then adds a
    * left set of children, head_rot6 to head_rot12, and a right set, head_rot13 to head_rot19.
    * Each right child negates the x offset and the last two pose values of its left partner;
    * head_rot8 at 2.72 with -0.593412 and -0.15708 pairs with head_rot15 at -2.72 with 0.593412
    * and 0.15708.
    */
   private static PartDefinition boneHead(PartDefinition parent) {
      PartDefinition part = parent.m_171599_(
         "head",
         CubeListBuilder.m_171558_()
            .m_171514_(84, 33)
            .m_171481_(-3.35F, -3.2F, -4.7F, 6.7F, 6.0F, 6.6F)
            .m_171514_(78, 60)
            .m_171481_(-2.3F, 0.65F, -8.25F, 4.6F, 2.3F, 5.7F)
            .m_171514_(111, 96)
            .m_171481_(-1.085F, 0.7025F, -8.86F, 2.17F, 1.155F, 0.7F)
            .m_171514_(96, 78)
            .m_171481_(-1.825F, 2.685F, -7.45F, 3.65F, 0.55F, 5.1F),
         PartPose.m_171419_(0.0F, -1.3F, -2.9F)
      );
      part.m_171599_(
         "head_rot1",
         CubeListBuilder.m_171558_().m_171514_(21, 63).m_171481_(-2.4F, -1.0F, -2.075F, 4.8F, 2.0F, 4.15F),
         PartPose.m_171423_(0.0F, -1.6F, -2.8F, 0.139626F, 0.0F, 0.0F)
      );
      part.m_171599_(
         "head_rot2",
         CubeListBuilder.m_171558_().m_171514_(39, 63).m_171481_(-1.875F, -1.325F, -2.6F, 3.75F, 2.65F, 5.2F),
         PartPose.m_171423_(0.0F, 0.6F, -5.0F, -0.05236F, 0.0F, 0.0F)
      );
      part.m_171599_(
         "head_rot6",
         CubeListBuilder.m_171558_().m_171514_(15, 72).m_171481_(-1.15F, -1.9F, -2.05F, 2.3F, 3.8F, 4.1F),
         PartPose.m_171423_(3.25F, 1.25F, -1.1F, 0.0F, 0.226893F, 0.314159F)
      );
      part.m_171599_(
         "head_rot7",
         CubeListBuilder.m_171558_().m_171514_(66, 72).m_171481_(-0.85F, -1.55F, -1.5F, 1.7F, 3.1F, 3.0F),
         PartPose.m_171423_(4.05F, 2.1F, 0.5F, 0.139626F, 0.349066F, 0.471239F)
      );
      part.m_171599_(
         "head_rot8",
         CubeListBuilder.m_171558_().m_171514_(102, 96).m_171481_(-1.25F, -0.785F, -0.42F, 2.5F, 1.57F, 0.66F),
         PartPose.m_171423_(2.72F, -0.46F, -4.57F, 0.0F, -0.593412F, -0.15708F)
      );
      // Like the ear pieces, this cube uses the longer form that takes CubeDeformation.f_171458_
      // and two extra 0.333333 values. The other head cubes use the short form.
      part.m_171599_(
         "head_rot9",
         CubeListBuilder.m_171558_()
            .m_171514_(15, 27)
            .m_171496_(-1.09F, -0.57F, -0.06F, 2.18F, 1.14F, 0.12F, CubeDeformation.f_171458_, 0.333333F, 0.333333F),
         PartPose.m_171423_(2.96942F, -0.51575F, -4.94922F, 0.0F, -0.593412F, -0.15708F)
      );
      part.m_171599_(
         "head_rot10",
         CubeListBuilder.m_171558_().m_171514_(84, 93).m_171481_(-1.45F, -0.36F, -0.75F, 2.9F, 0.72F, 1.5F),
         PartPose.m_171423_(2.74F, -1.34F, -4.43F, 0.0F, -0.488692F, -0.191986F)
      );
      part.m_171599_(
         "head_rot11",
         CubeListBuilder.m_171558_().m_171514_(48, 93).m_171481_(-0.39F, -1.375F, -0.455F, 0.78F, 2.75F, 0.91F),
         PartPose.m_171423_(1.76F, 3.8F, -6.8F, 0.069813F, 0.0F, -0.087266F)
      );
      part.m_171599_(
         "head_rot12",
         CubeListBuilder.m_171558_().m_171514_(9, 99).m_171481_(-0.155F, -0.485F, -0.205F, 0.31F, 0.97F, 0.41F),
         PartPose.m_171423_(1.83F, 5.02F, -6.88F, 0.244346F, 0.0F, -0.139626F)
      );
      part.m_171599_(
         "head_rot13",
         CubeListBuilder.m_171558_().m_171514_(0, 72).m_171481_(-1.15F, -1.9F, -2.05F, 2.3F, 3.8F, 4.1F),
         PartPose.m_171423_(-3.25F, 1.25F, -1.1F, 0.0F, -0.226893F, -0.314159F)
      );
      part.m_171599_(
         "head_rot14",
         CubeListBuilder.m_171558_().m_171514_(54, 72).m_171481_(-0.85F, -1.55F, -1.5F, 1.7F, 3.1F, 3.0F),
         PartPose.m_171423_(-4.05F, 2.1F, 0.5F, 0.139626F, -0.349066F, -0.471239F)
      );
      part.m_171599_(
         "head_rot15",
         CubeListBuilder.m_171558_().m_171514_(84, 96).m_171481_(-1.25F, -0.785F, -0.42F, 2.5F, 1.57F, 0.66F),
         PartPose.m_171423_(-2.72F, -0.46F, -4.57F, 0.0F, 0.593412F, 0.15708F)
      );
      part.m_171599_(
         "head_rot16",
         CubeListBuilder.m_171558_()
            .m_171514_(10, 27)
            .m_171496_(-1.09F, -0.57F, -0.06F, 2.18F, 1.14F, 0.12F, CubeDeformation.f_171458_, 0.333333F, 0.333333F),
         PartPose.m_171423_(-2.96942F, -0.51575F, -4.94922F, 0.0F, 0.593412F, 0.15708F)
      );
      part.m_171599_(
         "head_rot17",
         CubeListBuilder.m_171558_().m_171514_(93, 96).m_171481_(-1.45F, -0.36F, -0.75F, 2.9F, 0.72F, 1.5F),
         PartPose.m_171423_(-2.74F, -1.34F, -4.43F, 0.0F, 0.488692F, 0.191986F)
      );
      part.m_171599_(
         "head_rot18",
         CubeListBuilder.m_171558_().m_171514_(54, 93).m_171481_(-0.39F, -1.375F, -0.455F, 0.78F, 2.75F, 0.91F),
         PartPose.m_171423_(-1.76F, 3.8F, -6.8F, 0.069813F, 0.0F, 0.087266F)
      );
      part.m_171599_(
         "head_rot19",
         CubeListBuilder.m_171558_().m_171514_(12, 99).m_171481_(-0.155F, -0.485F, -0.205F, 0.31F, 0.97F, 0.41F),
         PartPose.m_171423_(-1.83F, 5.02F, -6.88F, 0.244346F, 0.0F, 0.139626F)
      );
      return part;
   }

   /**
    * The jaw is its own part at (0, 2.65, -2.2) under head, so it can be posed apart from the
    * head. Its last two cubes are each 0.47 wide, starting at x = 0.915 and x = -1.385. That puts
    * them at -1.385 to -0.915 and 0.915 to 1.385, the same distance either side of the centre
    * line.
    */
   private static PartDefinition boneJaw(PartDefinition parent) {
      return parent.m_171599_(
         "jaw",
         CubeListBuilder.m_171558_()
            .m_171514_(0, 63)
            .m_171481_(-1.8F, 0.175F, -5.4F, 3.6F, 1.05F, 5.8F)
            .m_171514_(15, 87)
            .m_171481_(-1.425F, -0.105F, -5.2F, 2.85F, 0.35F, 4.5F)
            .m_171514_(33, 99)
            .m_171481_(0.915F, -0.875F, -4.51F, 0.47F, 1.15F, 0.52F)
            .m_171514_(36, 99)
            .m_171481_(-1.385F, -0.875F, -4.51F, 0.47F, 1.15F, 0.52F),
         PartPose.m_171419_(0.0F, 2.65F, -2.2F)
      );
   }

   /**
    * The socket sits at (0, 1.5, -9) from the head's pivot. With every part in mouthChain at its
    * built pose, the offsets add to 0 on x, 24 - 15 - 1 - 2 - 1.3 + 1.5 = 6.2 on y, and 3 - 6.6 -
    * 2.7 - 2.9 - 9 = -18.2 on z, in model units.
    */
   private static PartDefinition boneBreathSocket(PartDefinition parent) {
      return parent.m_171599_(
         "breath_socket", CubeListBuilder.m_171558_(), PartPose.m_171419_(0.0F, 1.5F, -9.0F)
      );
   }

   /**
    * The left ear is an empty pivot at (2.45, -2.5, 0.15) on the head. Its three pieces share the
    * same last three pose values, so they keep one common orientation relative to this pivot.
    */
   private static PartDefinition boneEarL(PartDefinition parent) {
      PartDefinition part = parent.m_171599_("ear_l", CubeListBuilder.m_171558_(), PartPose.m_171419_(2.45F, -2.5F, 0.15F));
      part.m_171599_(
         "ear_l_rot0",
         CubeListBuilder.m_171558_()
            .m_171514_(10, 7)
            .m_171496_(-1.375F, -1.35F, -0.85F, 2.75F, 2.7F, 1.7F, CubeDeformation.f_171458_, 0.333333F, 0.333333F),
         PartPose.m_171423_(0.39F, -0.95F, 0.35F, 0.139626F, -0.174533F, 0.296706F)
      );
      part.m_171599_(
         "ear_l_rot1",
         CubeListBuilder.m_171558_()
            .m_171514_(32, 23)
            .m_171496_(-0.56F, -0.65F, -0.575F, 1.12F, 1.3F, 1.15F, CubeDeformation.f_171458_, 0.333333F, 0.333333F),
         PartPose.m_171423_(0.7F, -2.35F, 0.66F, 0.139626F, -0.174533F, 0.296706F)
      );
      part.m_171599_(
         "ear_l_rot2",
         CubeListBuilder.m_171558_()
            .m_171514_(15, 29)
            .m_171496_(-0.73F, -0.9F, -0.09F, 1.46F, 1.8F, 0.18F, CubeDeformation.f_171458_, 0.333333F, 0.333333F),
         PartPose.m_171423_(0.46F, -1.08F, -0.54F, 0.139626F, -0.174533F, 0.296706F)
      );
      return part;
   }

   /**
    * The front leg has a cube near its lower end plus a _rot0 child for the upper limb. The right
    * leg reuses every number except the x offset, which is -3.75 instead of 3.75, and the UV
    * offsets.
    */
   private static PartDefinition boneFrontLegL(PartDefinition parent) {
      PartDefinition part = parent.m_171599_(
         "front_leg_l",
         CubeListBuilder.m_171558_().m_171514_(69, 87).m_171481_(-1.44F, 6.125F, -0.98F, 2.88F, 2.35F, 2.96F),
         PartPose.m_171419_(3.75F, 0.6F, -0.3F)
      );
      part.m_171599_(
         "front_leg_l_rot0",
         CubeListBuilder.m_171558_().m_171514_(0, 51).m_171481_(-1.575F, -3.88355F, -1.7F, 3.15F, 7.7671F, 3.4F),
         PartPose.m_171423_(0.0F, 3.65F, 0.25F, 0.068386F, 0.0F, 0.0F)
      );
      return part;
   }

   /**
    * The shin starts 7.3 below the leg's pivot and 0.5 back. Its own cube sits from y = 5.195
    * down, at the shin's lower end.
    */
   private static PartDefinition boneFrontShinL(PartDefinition parent) {
      PartDefinition part = parent.m_171599_(
         "front_shin_l",
         CubeListBuilder.m_171558_().m_171514_(117, 90).m_171481_(-1.085F, 5.195F, -1.99F, 2.17F, 1.65F, 2.28F),
         PartPose.m_171419_(0.0F, 7.3F, 0.5F)
      );
      part.m_171599_(
         "front_shin_l_rot0",
         CubeListBuilder.m_171558_().m_171514_(108, 57).m_171481_(-1.01F, -3.57209F, -1.025F, 2.02F, 7.14418F, 2.05F),
         PartPose.m_171423_(0.0F, 3.32F, -0.425F, -0.12732F, 0.0F, 0.0F)
      );
      return part;
   }

   /**
    * The paw is one base cube plus three small cubes spaced 0.85 apart on x, starting at 0.65,
    * -0.2 and -1.05. Each is 0.4 wide, so together they span -1.05 to 1.05, centred on the paw.
    */
   private static PartDefinition boneFrontPawL(PartDefinition parent) {
      return parent.m_171599_(
         "front_paw_l",
         CubeListBuilder.m_171558_()
            .m_171514_(0, 81)
            .m_171481_(-1.55F, -0.58F, -2.66F, 3.1F, 2.0F, 4.0F)
            .m_171514_(117, 96)
            .m_171481_(0.65F, 0.61F, -3.135F, 0.4F, 0.48F, 0.97F)
            .m_171514_(120, 96)
            .m_171481_(-0.2F, 0.61F, -3.135F, 0.4F, 0.48F, 0.97F)
            .m_171514_(123, 96)
            .m_171481_(-1.05F, 0.61F, -3.135F, 0.4F, 0.48F, 0.97F),
         PartPose.m_171419_(0.0F, 6.64F, -0.85F)
      );
   }

   /**
    * Hind legs hang from body at (3.5, -0.2, 5.5) and (-3.5, -0.2, 5.5). Like the front legs, the
    * two sides differ only in that x sign and their UV offsets.
    */
   private static PartDefinition boneHindLegL(PartDefinition parent) {
      PartDefinition part = parent.m_171599_(
         "hind_leg_l",
         CubeListBuilder.m_171558_().m_171514_(60, 81).m_171481_(-1.65F, 5.525F, -3.98F, 3.3F, 2.35F, 2.96F),
         PartPose.m_171419_(3.5F, -0.2F, 5.5F)
      );
      part.m_171599_(
         "hind_leg_l_rot0",
         CubeListBuilder.m_171558_().m_171514_(27, 36).m_171481_(-2.1F, -3.80061F, -2.4F, 4.2F, 7.60122F, 4.8F),
         PartPose.m_171423_(0.0F, 3.35F, -1.25F, -0.357134F, 0.0F, 0.0F)
      );
      return part;
   }

   /**
    * The hind shin is offset (0, 6.7, -2.5) from its leg. Its end cube is placed at z = 2.21,
    * behind the pivot, whereas the front shin's sits at z = -1.99.
    */
   private static PartDefinition boneHindShinL(PartDefinition parent) {
      PartDefinition part = parent.m_171599_(
         "hind_shin_l",
         CubeListBuilder.m_171558_().m_171514_(21, 93).m_171481_(-1.085F, 5.595F, 2.21F, 2.17F, 1.65F, 2.28F),
         PartPose.m_171419_(0.0F, 6.7F, -2.5F)
      );
      part.m_171599_(
         "hind_shin_l_rot0",
         CubeListBuilder.m_171558_().m_171514_(60, 60).m_171481_(-0.955F, -4.12321F, -1.025F, 1.91F, 8.24642F, 2.05F),
         PartPose.m_171423_(0.0F, 3.52F, 1.675F, 0.444144F, 0.0F, 0.0F)
      );
      return part;
   }

   /**
    * The hind paw repeats the front paw's four cubes exactly. Only its offset (0, 7.04, 3.35) and
    * its UV offsets differ.
    */
   private static PartDefinition boneHindPawL(PartDefinition parent) {
      return parent.m_171599_(
         "hind_paw_l",
         CubeListBuilder.m_171558_()
            .m_171514_(111, 84)
            .m_171481_(-1.55F, -0.58F, -2.66F, 3.1F, 2.0F, 4.0F)
            .m_171514_(15, 99)
            .m_171481_(0.65F, 0.61F, -3.135F, 0.4F, 0.48F, 0.97F)
            .m_171514_(18, 99)
            .m_171481_(-0.2F, 0.61F, -3.135F, 0.4F, 0.48F, 0.97F)
            .m_171514_(21, 99)
            .m_171481_(-1.05F, 0.61F, -3.135F, 0.4F, 0.48F, 0.97F),
         PartPose.m_171419_(0.0F, 7.04F, 3.35F)
      );
   }

   /**
    * The right ear mirrors the left: its pivot is at x = -2.45, and each piece negates the x
    * offset and the last two pose values of its left partner.
    */
   private static PartDefinition boneEarR(PartDefinition parent) {
      PartDefinition part = parent.m_171599_("ear_r", CubeListBuilder.m_171558_(), PartPose.m_171419_(-2.45F, -2.5F, 0.15F));
      part.m_171599_(
         "ear_r_rot0",
         CubeListBuilder.m_171558_()
            .m_171514_(19, 7)
            .m_171496_(-1.375F, -1.35F, -0.85F, 2.75F, 2.7F, 1.7F, CubeDeformation.f_171458_, 0.333333F, 0.333333F),
         PartPose.m_171423_(-0.39F, -0.95F, 0.35F, 0.139626F, 0.174533F, -0.296706F)
      );
      part.m_171599_(
         "ear_r_rot1",
         CubeListBuilder.m_171558_()
            .m_171514_(37, 23)
            .m_171496_(-0.56F, -0.65F, -0.575F, 1.12F, 1.3F, 1.15F, CubeDeformation.f_171458_, 0.333333F, 0.333333F),
         PartPose.m_171423_(-0.7F, -2.35F, 0.66F, 0.139626F, 0.174533F, -0.296706F)
      );
      part.m_171599_(
         "ear_r_rot2",
         CubeListBuilder.m_171558_()
            .m_171514_(19, 29)
            .m_171496_(-0.73F, -0.9F, -0.09F, 1.46F, 1.8F, 0.18F, CubeDeformation.f_171458_, 0.333333F, 0.333333F),
         PartPose.m_171423_(-0.46F, -1.08F, -0.54F, 0.139626F, 0.174533F, -0.296706F)
      );
      return part;
   }

   /**
    * This is the front_leg_l layout with x = -3.75 and separate UV offsets, so edits to one front
    * leg should be repeated here.
    */
   private static PartDefinition boneFrontLegR(PartDefinition parent) {
      PartDefinition part = parent.m_171599_(
         "front_leg_r",
         CubeListBuilder.m_171558_().m_171514_(81, 87).m_171481_(-1.44F, 6.125F, -0.98F, 2.88F, 2.35F, 2.96F),
         PartPose.m_171419_(-3.75F, 0.6F, -0.3F)
      );
      part.m_171599_(
         "front_leg_r_rot0",
         CubeListBuilder.m_171558_().m_171514_(15, 51).m_171481_(-1.575F, -3.88355F, -1.7F, 3.15F, 7.7671F, 3.4F),
         PartPose.m_171423_(0.0F, 3.65F, 0.25F, 0.068386F, 0.0F, 0.0F)
      );
      return part;
   }

   /**
    * This is identical in shape and offset to front_shin_l; only the UV offsets (12, 93) and (117,
    * 57) differ.
    */
   private static PartDefinition boneFrontShinR(PartDefinition parent) {
      PartDefinition part = parent.m_171599_(
         "front_shin_r",
         CubeListBuilder.m_171558_().m_171514_(12, 93).m_171481_(-1.085F, 5.195F, -1.99F, 2.17F, 1.65F, 2.28F),
         PartPose.m_171419_(0.0F, 7.3F, 0.5F)
      );
      part.m_171599_(
         "front_shin_r_rot0",
         CubeListBuilder.m_171558_().m_171514_(117, 57).m_171481_(-1.01F, -3.57209F, -1.025F, 2.02F, 7.14418F, 2.05F),
         PartPose.m_171423_(0.0F, 3.32F, -0.425F, -0.12732F, 0.0F, 0.0F)
      );
      return part;
   }

   /**
    * This matches front_paw_l cube for cube, with UV offsets along row 99 for the three small
    * cubes.
    */
   private static PartDefinition boneFrontPawR(PartDefinition parent) {
      return parent.m_171599_(
         "front_paw_r",
         CubeListBuilder.m_171558_()
            .m_171514_(15, 81)
            .m_171481_(-1.55F, -0.58F, -2.66F, 3.1F, 2.0F, 4.0F)
            .m_171514_(0, 99)
            .m_171481_(0.65F, 0.61F, -3.135F, 0.4F, 0.48F, 0.97F)
            .m_171514_(3, 99)
            .m_171481_(-0.2F, 0.61F, -3.135F, 0.4F, 0.48F, 0.97F)
            .m_171514_(6, 99)
            .m_171481_(-1.05F, 0.61F, -3.135F, 0.4F, 0.48F, 0.97F),
         PartPose.m_171419_(0.0F, 6.64F, -0.85F)
      );
   }

   /**
    * This is the mirror of hind_leg_l across x, with the same cube sizes and the same _rot0 pose
    * values.
    */
   private static PartDefinition boneHindLegR(PartDefinition parent) {
      PartDefinition part = parent.m_171599_(
         "hind_leg_r",
         CubeListBuilder.m_171558_().m_171514_(96, 84).m_171481_(-1.65F, 5.525F, -3.98F, 3.3F, 2.35F, 2.96F),
         PartPose.m_171419_(-3.5F, -0.2F, 5.5F)
      );
      part.m_171599_(
         "hind_leg_r_rot0",
         CubeListBuilder.m_171558_().m_171514_(45, 36).m_171481_(-2.1F, -3.80061F, -2.4F, 4.2F, 7.60122F, 4.8F),
         PartPose.m_171423_(0.0F, 3.35F, -1.25F, -0.357134F, 0.0F, 0.0F)
      );
      return part;
   }

   /**
    * This matches hind_shin_l except for its UV offsets.
    */
   private static PartDefinition boneHindShinR(PartDefinition parent) {
      PartDefinition part = parent.m_171599_(
         "hind_shin_r",
         CubeListBuilder.m_171558_().m_171514_(30, 93).m_171481_(-1.085F, 5.595F, 2.21F, 2.17F, 1.65F, 2.28F),
         PartPose.m_171419_(0.0F, 6.7F, -2.5F)
      );
      part.m_171599_(
         "hind_shin_r_rot0",
         CubeListBuilder.m_171558_().m_171514_(69, 60).m_171481_(-0.955F, -4.12321F, -1.025F, 1.91F, 8.24642F, 2.05F),
         PartPose.m_171423_(0.0F, 3.52F, 1.675F, 0.444144F, 0.0F, 0.0F)
      );
      return part;
   }

   /**
    * This is the hind_paw_l layout with its own UV offsets.
    */
   private static PartDefinition boneHindPawR(PartDefinition parent) {
      return parent.m_171599_(
         "hind_paw_r",
         CubeListBuilder.m_171558_()
            .m_171514_(0, 87)
            .m_171481_(-1.55F, -0.58F, -2.66F, 3.1F, 2.0F, 4.0F)
            .m_171514_(24, 99)
            .m_171481_(0.65F, 0.61F, -3.135F, 0.4F, 0.48F, 0.97F)
            .m_171514_(27, 99)
            .m_171481_(-0.2F, 0.61F, -3.135F, 0.4F, 0.48F, 0.97F)
            .m_171514_(30, 99)
            .m_171481_(-1.05F, 0.61F, -3.135F, 0.4F, 0.48F, 0.97F),
         PartPose.m_171419_(0.0F, 7.04F, 3.35F)
      );
   }

   /**
    * Each spine piece follows one pattern: an empty pivot, a flat rot0 cube, and two narrower
    * cubes in rot1 and rot2. The first piece hangs from chest at (0, -3.9, 0.4).
    */
   private static PartDefinition boneSpineFrost1(PartDefinition parent) {
      PartDefinition part = parent.m_171599_(
         "spine_frost_1", CubeListBuilder.m_171558_(), PartPose.m_171419_(0.0F, -3.9F, 0.4F)
      );
      part.m_171599_(
         "spine_frost_1_rot0",
         CubeListBuilder.m_171558_().m_171514_(93, 90).m_171481_(-1.225F, -0.9F, -1.55F, 2.45F, 1.8F, 3.1F),
         PartPose.m_171423_(0.0F, -0.6F, 0.0F, 0.174533F, 0.0F, 0.0F)
      );
      part.m_171599_(
         "spine_frost_1_rot1",
         CubeListBuilder.m_171558_().m_171514_(78, 78).m_171481_(-0.925F, -2.9F, -0.8F, 1.85F, 5.8F, 1.6F),
         PartPose.m_171423_(-0.18F, -2.45F, 0.6F, -0.558505F, -0.20944F, -0.122173F)
      );
      part.m_171599_(
         "spine_frost_1_rot2",
         CubeListBuilder.m_171558_().m_171514_(60, 93).m_171481_(-0.44F, -1.7F, -0.6F, 0.88F, 3.4F, 1.2F),
         PartPose.m_171423_(-1.03F, -1.85F, 0.9F, -0.436332F, 0.226893F, -0.488692F)
      );
      return part;
   }

   /**
    * The second spine piece hangs from body at (0, -4.05, -0.4). Its rot1 and rot2 lean to
    * positive x, while pieces one and three place theirs at negative x.
    */
   private static PartDefinition boneSpineFrost2(PartDefinition parent) {
      PartDefinition part = parent.m_171599_(
         "spine_frost_2", CubeListBuilder.m_171558_(), PartPose.m_171419_(0.0F, -4.05F, -0.4F)
      );
      part.m_171599_(
         "spine_frost_2_rot0",
         CubeListBuilder.m_171558_().m_171514_(105, 90).m_171481_(-1.225F, -0.9F, -1.3F, 2.45F, 1.8F, 2.6F),
         PartPose.m_171423_(0.0F, -0.6F, 0.0F, 0.174533F, 0.0F, 0.0F)
      );
      part.m_171599_(
         "spine_frost_2_rot1",
         CubeListBuilder.m_171558_().m_171514_(87, 78).m_171481_(-0.875F, -2.4F, -0.8F, 1.75F, 4.8F, 1.6F),
         PartPose.m_171423_(0.35F, -2.55F, 0.6F, -0.680678F, -0.20944F, 0.20944F)
      );
      part.m_171599_(
         "spine_frost_2_rot2",
         CubeListBuilder.m_171558_().m_171514_(66, 93).m_171481_(-0.44F, -1.4F, -0.6F, 0.88F, 2.8F, 1.2F),
         PartPose.m_171423_(1.03F, -1.65F, 0.9F, -0.541052F, 0.226893F, 0.488692F)
      );
      return part;
   }

   /**
    * The third spine piece hangs from body at (0, -3.6, 4.5). It has the smallest cubes of the
    * three, for example a rot1 height of 3.7 against 5.8 and 4.8.
    */
   private static PartDefinition boneSpineFrost3(PartDefinition parent) {
      PartDefinition part = parent.m_171599_(
         "spine_frost_3", CubeListBuilder.m_171558_(), PartPose.m_171419_(0.0F, -3.6F, 4.5F)
      );
      part.m_171599_(
         "spine_frost_3_rot0",
         CubeListBuilder.m_171558_().m_171514_(0, 93).m_171481_(-1.225F, -0.9F, -1.05F, 2.45F, 1.8F, 2.1F),
         PartPose.m_171423_(0.0F, -0.6F, 0.0F, 0.174533F, 0.0F, 0.0F)
      );
      part.m_171599_(
         "spine_frost_3_rot1",
         CubeListBuilder.m_171558_().m_171514_(72, 93).m_171481_(-0.75F, -1.85F, -0.725F, 1.5F, 3.7F, 1.45F),
         PartPose.m_171423_(-0.18F, -2.05F, 0.6F, -0.575959F, -0.20944F, 0.087266F)
      );
      part.m_171599_(
         "spine_frost_3_rot2",
         CubeListBuilder.m_171558_().m_171514_(78, 93).m_171481_(-0.44F, -1.15F, -0.6F, 0.88F, 2.3F, 1.2F),
         PartPose.m_171423_(-1.03F, -1.48F, 0.9F, -0.488692F, 0.226893F, -0.488692F)
      );
      return part;
   }

   /**
    * The first tail segment is an empty pivot at (0, -0.5, 7.3) from body, near the body cube's
    * rear face at z = 4.35.
    */
   private static PartDefinition boneTail1(PartDefinition parent) {
      PartDefinition part = parent.m_171599_("tail_1", CubeListBuilder.m_171558_(), PartPose.m_171419_(0.0F, -0.5F, 7.3F));
      part.m_171599_(
         "tail_1_rot0",
         CubeListBuilder.m_171558_().m_171514_(63, 48).m_171481_(-2.25F, -2.35F, -3.5F, 4.5F, 4.7F, 7.0F),
         PartPose.m_171423_(0.4F, 1.9F, 3.15F, -0.471239F, 0.0F, -0.20944F)
      );
      return part;
   }

   /**
    * The second segment is offset (0, 2.8, 5.1) from tail_1, so it follows tail_1's pivot rather
    * than body's.
    */
   private static PartDefinition boneTail2(PartDefinition parent) {
      PartDefinition part = parent.m_171599_("tail_2", CubeListBuilder.m_171558_(), PartPose.m_171419_(0.0F, 2.8F, 5.1F));
      part.m_171599_(
         "tail_2_rot0",
         CubeListBuilder.m_171558_().m_171514_(0, 36).m_171481_(-2.7F, -2.65F, -3.45F, 5.4F, 5.3F, 6.9F),
         PartPose.m_171423_(2.2F, 2.15F, 1.8F, -0.628319F, 0.0F, -0.418879F)
      );
      return part;
   }

   /**
    * The last segment places all three of its cubes at x = 4.6 from its pivot. They step down and
    * back in y and z, with shrinking sizes of 4.5, 3.05 and 2.3 on x.
    */
   private static PartDefinition boneTail3(PartDefinition parent) {
      PartDefinition part = parent.m_171599_("tail_3", CubeListBuilder.m_171558_(), PartPose.m_171419_(0.0F, 4.0F, 3.6F));
      part.m_171599_(
         "tail_3_rot0",
         CubeListBuilder.m_171558_().m_171514_(78, 69).m_171481_(-1.95F, -2.25F, -2.25F, 3.9F, 4.5F, 4.5F),
         PartPose.m_171423_(4.6F, 1.8F, 1.15F, -0.558505F, 0.0F, -0.453786F)
      );
      part.m_171599_(
         "tail_3_rot1",
         CubeListBuilder.m_171558_().m_171514_(30, 87).m_171481_(-1.525F, -1.35F, -1.575F, 3.05F, 2.7F, 3.15F),
         PartPose.m_171423_(4.6F, 3.47F, 2.24F, -0.628319F, 0.0F, -0.453786F)
      );
      part.m_171599_(
         "tail_3_rot2",
         CubeListBuilder.m_171558_().m_171514_(39, 93).m_171481_(-0.825F, -1.15F, -1.05F, 1.65F, 2.3F, 2.1F),
         PartPose.m_171423_(4.6F, 4.63F, 2.9F, -0.663225F, 0.0F, -0.453786F)
      );
      return part;
   }

   /**
    * This returns the stored root child. setupAnimFrom's m_233569_ pass also starts from this same
    * part through m_171331_, so both work on one tree.
    */
   @Override
   @NotNull
   public ModelPart m_142109_() {
      return this.root;
   }

   /**
    * This delegates with all arguments unchanged, so the entity path and any other
    * BeastAnimationSource caller produce the same pose.
    */
   @Override
   public void m_6973_(@NotNull ShuangyaXuelangEntity entity, float limbSwing, float limbSwingAmount, float ageInTicks, float netHeadYaw, float headPitch) {
      this.setupAnimFrom(entity, limbSwing, limbSwingAmount, ageInTicks, netHeadYaw, headPitch);
   }

   /**
    * Steps run in a fixed order: wrap the source, run m_233569_ across the tree, choose a track,
    * apply its clip, then scale the head. Juvenile scaling comes last, so no earlier step in this
    * method touches the scaled values.
    */
   public void setupAnimFrom(
      @NotNull BeastAnimationSource source, float limbSwing, float limbSwingAmount, float ageInTicks, float netHeadYaw, float headPitch
   ) {
      // Reassigning the parameter makes every later lookup in this method go through the wrapped
      // source. If this line moved down, the track choice would read the unwrapped one.
      source = BeastRidingAnimations.wrap(source);
      // The m_233569_ pass runs over every part returned by m_171331_ of root, before any clip is
      // applied in this call.
      this.root.m_171331_().forEach(ModelPart::m_233569_);
      // Only one track drives the pose per call. visibleTrack decides which one when several are
      // running.
      AnimationTrack track = visibleTrack(source);
      // The switch expression has no default, so Java requires it to cover every AnimationTrack
      // constant. Adding a constant stops compilation until a clip is mapped here.
      AnimationDefinition clip = switch (track) {
         case IDLE -> ShuangyaXuelangIdleAnimations.IDLE;
         case WALK -> ShuangyaXuelangWalkAnimations.WALK;
         case RUN -> ShuangyaXuelangRunAnimations.RUN;
         case REST -> ShuangyaXuelangRestAnimations.REST;
         case SNIFF -> ShuangyaXuelangSniffAnimations.SNIFF;
         case BITE -> ShuangyaXuelangBiteAnimations.BITE;
         case LUNGE_BITE -> ShuangyaXuelangLungeBiteAnimations.LUNGE_BITE;
         case HOWL -> ShuangyaXuelangHowlAnimations.HOWL;
         case HURT -> ShuangyaXuelangHurtAnimations.HURT;
         case DEATH -> ShuangyaXuelangDeathAnimations.DEATH;
      };
      // A visually frozen entity animates from its tick count instead of the partial-tick age.
      float visualAge = TimeStasisClientEffects.isEntityVisuallyFrozen(source.animationOwner()) ? source.animationOwner().f_19797_ : ageInTicks;
      // The state is looked up again by the chosen track's network id. For the IDLE fallback it
      // may be null, and then no clip is applied, leaving the parts as the m_233569_ pass left
      // them.
      AnimationState state = source.animationStateForNetworkId(track.networkId());
      if (state != null) {
         // The time value is visualAge, not ageInTicks, and the speed comes from the source. This
         // model applies no speed factor of its own.
         this.m_233385_(state, clip, visualAge, source.animationSpeed());
      }

      // Juveniles get an enlarged head.
      if (source.animationBaby()) {
         // The three fields are multiplied after m_233385_ has run, so a value of 1.0 left there
         // becomes 1.3. Because head is in mouthChain, mouthInRenderSpace also sees the larger
         // head.
         this.head.f_233553_ *= JUVENILE_HEAD_SCALE;
         this.head.f_233554_ *= JUVENILE_HEAD_SCALE;
         this.head.f_233555_ *= JUVENILE_HEAD_SCALE;
      }
   }

   /**
    * The loop walks VISUAL_PRIORITY from the front and returns the first track whose state exists
    * and reports m_216984_. With RUN and BITE both started, it returns BITE, fourth in the array,
    * before RUN, eighth. If none qualifies it still returns IDLE, even when IDLE's own state is
    * missing, which is why setupAnimFrom null-checks the state. VISUAL_PRIORITY is declared below,
    * but it is set during class initialization, before any instance exists to call this.
    */
   private static AnimationTrack visibleTrack(BeastAnimationSource source) {
      for (AnimationTrack track : VISUAL_PRIORITY) {
         AnimationState state = source.animationStateForNetworkId(track.networkId());
         if (state != null && state.m_216984_()) {
            return track;
         }
      }

      return AnimationTrack.IDLE;
   }

   /**
    * This returns the breath socket's origin as seen through the given pose stack. It pushes once,
    * applies m_104299_ for each part from root to breath_socket, transforms the origin by the top
    * matrix, then pops. The caller's stack therefore ends at the depth it started at.
    */
   public Vector3f mouthInRenderSpace(PoseStack poseStack) {
      poseStack.m_85836_();

      // Order matters: each part is applied on top of its parent's, following the tree. Reversing
      // the array would compose the parts in the wrong order and give a different point.
      for (ModelPart part : this.mouthChain) {
         part.m_104299_(poseStack);
      }

      // JOML's transformPosition includes the matrix translation. Transforming a zero vector
      // therefore yields the translation column, which is the socket's origin under the pushed
      // entry.
      Vector3f position = poseStack.m_85850_().m_252922_().transformPosition(new Vector3f());
      // The pop must follow the read. The matrix it removes is the one that holds the socket's
      // transform.
      poseStack.m_85849_();
      return position;
   }

   @Override
   public void m_7695_(
      @NotNull PoseStack poseStack, @NotNull VertexConsumer consumer, int packedLight, int packedOverlay, float red, float green, float blue, float alpha
   ) {
      // The whole tree is drawn from root with the light, overlay and colour values passed in.
      // Parts built with an empty cube list add nothing visible.
      this.root.m_104306_(poseStack, consumer, packedLight, packedOverlay, red, green, blue, alpha);
   }

   // Tracks in the order they win when several are running; the first active one is shown.
   private static final AnimationTrack[] VISUAL_PRIORITY = new AnimationTrack[]{
      AnimationTrack.DEATH,
      AnimationTrack.LUNGE_BITE,
      AnimationTrack.HOWL,
      AnimationTrack.BITE,
      AnimationTrack.HURT,
      AnimationTrack.SNIFF,
      AnimationTrack.REST,
      AnimationTrack.RUN,
      AnimationTrack.WALK,
      AnimationTrack.IDLE
   };
}
