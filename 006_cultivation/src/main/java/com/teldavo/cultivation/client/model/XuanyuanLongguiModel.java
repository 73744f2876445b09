/*
 * Defines the cuboid geometry of a large quadruped with a domed shell, a long neck and head,
 * horns, whiskers, a four-segment tail and three-part legs, then poses and draws it each frame.
 * createBodyLayer builds the bone tree once; the constructor takes the baked tree and keeps the
 * root, the head and the chain of bones leading to the jaw. setupAnimFrom picks one animation
 * track by a fixed priority, samples its clip and optionally enlarges the head. mouthInRenderSpace
 * then walks the same chain to find a point on the jaw. Because that walk reads whatever pose the
 * parts currently hold, it reflects the frame only when called after setupAnimFrom.
 */
package com.teldavo.cultivation.client.model;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.teldavo.cultivation.client.BeastRidingAnimations;
import com.teldavo.cultivation.client.TimeStasisClientEffects;
import com.teldavo.cultivation.entity.BeastAnimationSource;
import com.teldavo.cultivation.entity.XuanyuanLongguiEntity;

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
import net.minecraft.world.entity.AnimationState;

import org.jetbrains.annotations.NotNull;
import org.joml.Vector3f;

/**
 * Holds no per-entity state beyond the posed parts, so one instance can serve every entity it
 * renders as long as each is set up right before it is drawn or queried.
 */
public final class XuanyuanLongguiModel extends HierarchicalModel<XuanyuanLongguiEntity> {
	/**
	 * Identifies this model's layer by the mod namespace, the model name and a layer called
	 * "main".
	 */
	public static final ModelLayerLocation LAYER_LOCATION = new ModelLayerLocation(
			ResourceLocation.fromNamespaceAndPath("teldavo_cultivation", "xuanyuan_longgui"), "main");
	public static final ResourceLocation TEXTURE = ResourceLocation
			.fromNamespaceAndPath("teldavo_cultivation", "textures/entity/xuanyuan_longgui.png");
	public static final ResourceLocation EMISSIVE_TEXTURE = ResourceLocation
			.fromNamespaceAndPath("teldavo_cultivation", "textures/entity/xuanyuan_longgui_emissive.png");
	/**
	 * Multiplier applied to the head's three per-axis fields when the source reports a baby. A
	 * field the clip left at 1.0 becomes 1.25, and one the clip set to 1.2 becomes 1.5.
	 */
	public static final float JUVENILE_HEAD_SCALE = 1.25F;

	/**
	 * A point in the jaw bone's own units. It lies on the centre of the jaw cube's front face:
	 * that cube spans x -6.3 to 6.3, y 0.25 to 3.75 (middle 2.0), and starts at z -15.75. If the
	 * jaw cube is resized, this point no longer sits on its face.
	 */
	private static final Vector3f MOUTH_SOCKET = new Vector3f(0.0F, 2.0F, -15.75F);
	/**
	 * Order in which tracks are checked each frame; the first running one wins and is the only
	 * clip applied, with no blending. For example, if HURT and WALK both run, HURT is shown. A
	 * track left out of this array can never be chosen, even though the switch in setupAnimFrom
	 * handles it.
	 */
	private static final XuanyuanLongguiEntity.AnimationTrack[] VISUAL_PRIORITY = {
			XuanyuanLongguiEntity.AnimationTrack.DEATH,
			XuanyuanLongguiEntity.AnimationTrack.HURT,
			XuanyuanLongguiEntity.AnimationTrack.CAST_JADE_LANCES,
			XuanyuanLongguiEntity.AnimationTrack.CAST_MOUNTAIN_SEAL,
			XuanyuanLongguiEntity.AnimationTrack.CAST_TIDAL_BURST,
			XuanyuanLongguiEntity.AnimationTrack.FORWARD_LEAP,
			XuanyuanLongguiEntity.AnimationTrack.HEAVY_STOMP,
			XuanyuanLongguiEntity.AnimationTrack.TAIL_SWEEP,
			XuanyuanLongguiEntity.AnimationTrack.SHELL_GUARD,
			XuanyuanLongguiEntity.AnimationTrack.TIDAL_ROAR,
			XuanyuanLongguiEntity.AnimationTrack.BITE,
			XuanyuanLongguiEntity.AnimationTrack.SWIM,
			XuanyuanLongguiEntity.AnimationTrack.WALK,
			XuanyuanLongguiEntity.AnimationTrack.IDLE
	};

	/**
	 * Top of the animated tree; everything drawn, posed or reset hangs below it.
	 */
	private final ModelPart root;
	/**
	 * Kept so the juvenile scale can be applied after the clip without another lookup.
	 */
	private final ModelPart head;
	/**
	 * Bones from root down to the jaw, parent first. mouthInRenderSpace composes their transforms
	 * in this exact order, so the order must follow the tree.
	 */
	private final ModelPart[] mouthChain;

	/**
	 * Fetches parts by the names createBodyLayer gives them, so renaming a bone there breaks these
	 * lookups. The baked part passed in is the mesh root, which holds "root" as its child.
	 */
	public XuanyuanLongguiModel(ModelPart bakedRoot) {
		root = bakedRoot.m_171324_("root");
		ModelPart body = root.m_171324_("body");
		ModelPart neck = body.m_171324_("neck");
		head = neck.m_171324_("head");
		// The jaw is reached only here, through the head, because the jaw is used just for the
		// mouth position and needs no field of its own.
		mouthChain = new ModelPart[] { root, body, neck, head, head.m_171324_("jaw") };
	}

	/**
	 * Each bone helper adds its part to the parent it is given and returns the new part, so a
	 * parent's helper must run before its children's. The order among siblings does not affect the
	 * tree. The returned values for jaw, horns, whiskers, tail tip, paws and spire are discarded
	 * because nothing is built under them.
	 */
	public static LayerDefinition createBodyLayer() {
		MeshDefinition mesh = new MeshDefinition();
		PartDefinition parts = mesh.m_171576_();
		// Only one part hangs off the mesh root; every other bone sits under it, so posing root
		// moves the whole model.
		PartDefinition partRoot = boneRoot(parts);
		PartDefinition partBody = boneBody(partRoot);
		// Shell and neck are both children of body, so anything done to body carries them, the
		// head and the tail.
		PartDefinition partShell = boneShell(partBody);
		PartDefinition partNeck = boneNeck(partBody);
		PartDefinition partHead = boneHead(partNeck);
		// Jaw, horns and whiskers are children of head, so they follow the head's rotation and its
		// juvenile scaling.
		boneJaw(partHead);
		boneHornL(partHead);
		boneWhiskerL(partHead);
		boneHornR(partHead);
		boneWhiskerR(partHead);
		// Tail segments are chained, each parented to the previous, so rotating tail_1 swings all
		// three later segments with it.
		PartDefinition partTail1 = boneTail1(partBody);
		PartDefinition partTail2 = boneTail2(partTail1);
		PartDefinition partTail3 = boneTail3(partTail2);
		boneTailTip(partTail3);
		// Legs attach to root, not body, so a body pose leaves the legs where they stand. Each leg
		// is a chain of upper leg, shin and paw.
		PartDefinition partFrontLegL = boneFrontLegL(partRoot);
		PartDefinition partFrontShinL = boneFrontShinL(partFrontLegL);
		boneFrontPawL(partFrontShinL);
		PartDefinition partHindLegL = boneHindLegL(partRoot);
		PartDefinition partHindShinL = boneHindShinL(partHindLegL);
		boneHindPawL(partHindShinL);
		PartDefinition partFrontLegR = boneFrontLegR(partRoot);
		PartDefinition partFrontShinR = boneFrontShinR(partFrontLegR);
		boneFrontPawR(partFrontShinR);
		PartDefinition partHindLegR = boneHindLegR(partRoot);
		PartDefinition partHindShinR = boneHindShinR(partHindLegR);
		boneHindPawR(partHindShinR);
		// The spire is built last but still attaches to the shell, so it rides on the shell and
		// body.
		boneShellSpire(partShell);
		// Sheet size the texture offsets refer to; every cube's offset plus its unfolded size has
		// to fit inside 512 by 320 or it samples outside the image.
		return LayerDefinition.m_171565_(mesh, 512, 320);
	}

	/**
	 * Has no cubes of its own; it only shifts the tree by 24 units on Y. Every bone below inherits
	 * this, so the body's -18 places it at 24 - 18 = 6 in mesh space.
	 */
	private static PartDefinition boneRoot(PartDefinition parent) {
		return parent.m_171599_("root", CubeListBuilder.m_171558_(),
				PartPose.m_171419_(0.0F, 24.0F, 0.0F));
	}

	/**
	 * Main torso block plus an underside layer. The last three cubes share y 7.9 and height 5 and
	 * are laid out along z as -16.85 to -7.15, -5.85 to 3.85 and 5.15 to 14.85. That leaves
	 * 1.3-unit gaps between bands that narrow from 29 to 28 to 27 wide.
	 */
	private static PartDefinition boneBody(PartDefinition parent) {
		return parent.m_171599_("body", CubeListBuilder.m_171558_()
				.m_171514_(0, 0).m_171481_(-18.0F, -8.5F, -20.5F, 36.0F, 20.0F, 43.0F)
				.m_171514_(0, 63).m_171481_(-15.5F, 7.25F, -18.5F, 31.0F, 5.5F, 39.0F)
				.m_171514_(177, 223).m_171481_(-14.5F, 7.9F, -16.85F, 29.0F, 5.0F, 9.7F)
				.m_171514_(0, 224).m_171481_(-14.0F, 7.9F, -5.85F, 28.0F, 5.0F, 9.7F)
				.m_171514_(255, 224).m_171481_(-13.5F, 7.9F, 5.15F, 27.0F, 5.0F, 9.7F), PartPose.m_171419_(0.0F, -18.0F, 3.0F));
	}

	/**
	 * The two base cubes and the top cap form the dome. Every child is an extra plate, and most
	 * come in left/right pairs that share all values except that x and the yaw and roll signs are
	 * negated. Changing one side without its partner makes the shell lopsided.
	 */
	private static PartDefinition boneShell(PartDefinition parent) {
		PartDefinition part = parent.m_171599_("shell", CubeListBuilder.m_171558_()
				.m_171514_(158, 0).m_171481_(-19.0F, -5.0F, -22.0F, 38.0F, 14.0F, 44.0F)
				.m_171514_(322, 0).m_171481_(-14.5F, -11.0F, -18.5F, 29.0F, 14.0F, 37.0F)
				.m_171514_(192, 157).m_171481_(-6.9F, -14.5F, -7.8F, 13.8F, 5.4F, 13.6F), PartPose.m_171419_(0.0F, -7.0F, 2.0F));
		// Right flank plate, pushed out 19 units and rolled outward. Its left partner is
		// shell_rot18 with x -19 and the opposite roll.
		part.m_171599_("shell_rot2", CubeListBuilder.m_171558_()
				.m_171514_(158, 58).m_171481_(-6.0F, -5.5F, -19.5F, 12.0F, 11.0F, 39.0F), PartPose.m_171423_(19.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.436332F));
		// Three upper plates sit at z -15, 0 and 15 with the same roll; the front and back ones
		// also get small pitch and yaw of opposite signs, so the row splays at both ends.
		part.m_171599_("shell_rot3", CubeListBuilder.m_171558_()
				.m_171514_(79, 152).m_171481_(-7.6F, -2.6F, -6.7F, 15.2F, 5.2F, 13.4F), PartPose.m_171423_(13.3F, -7.1F, -15.0F, 0.05236F, -0.05236F, 0.418879F));
		part.m_171599_("shell_rot4", CubeListBuilder.m_171558_()
				.m_171514_(376, 153).m_171481_(-7.6F, -2.6F, -6.7F, 15.2F, 5.2F, 13.4F), PartPose.m_171423_(13.3F, -7.1F, 0.0F, 0.0F, 0.0F, 0.418879F));
		part.m_171599_("shell_rot5", CubeListBuilder.m_171558_()
				.m_171514_(434, 153).m_171481_(-7.6F, -2.6F, -6.7F, 15.2F, 5.2F, 13.4F), PartPose.m_171423_(12.2F, -6.1F, 15.0F, -0.05236F, 0.05236F, 0.418879F));
		// Rim pieces come in pairs: a 7 by 5 by 11.3 plate and a smaller 4.5 by 3.4 by 7 cube
		// placed about 2.6 farther out and 1.6 lower with the same yaw but a steeper roll. For
		// example, x 18.5 becomes 21.1, y 2.0 becomes 3.6, and the roll steps from 0.20944 to
		// 0.436332.
		part.m_171599_("shell_rot6", CubeListBuilder.m_171558_()
				.m_171514_(420, 207).m_171481_(-3.5F, -2.5F, -5.65F, 7.0F, 5.0F, 11.3F), PartPose.m_171423_(18.5F, 2.0F, -22.0F, 0.0F, -0.401426F, 0.20944F));
		part.m_171599_("shell_rot7", CubeListBuilder.m_171558_()
				.m_171514_(420, 251).m_171481_(-2.25F, -1.7F, -3.5F, 4.5F, 3.4F, 7.0F), PartPose.m_171423_(21.1F, 3.6F, -21.0F, 0.0F, -0.401426F, 0.436332F));
		// Along the right rim the pairs move back through z -22, -11, 1, 13 and 23 while the yaw
		// runs -0.401426, -0.122173, 0, 0.226893 and 0.523599, fanning the plates around the curve
		// of the shell.
		part.m_171599_("shell_rot8", CubeListBuilder.m_171558_()
				.m_171514_(457, 207).m_171481_(-3.5F, -2.5F, -5.65F, 7.0F, 5.0F, 11.3F), PartPose.m_171423_(24.0F, 4.0F, -11.0F, 0.0F, -0.122173F, 0.20944F));
		part.m_171599_("shell_rot9", CubeListBuilder.m_171558_()
				.m_171514_(0, 252).m_171481_(-2.25F, -1.7F, -3.5F, 4.5F, 3.4F, 7.0F), PartPose.m_171423_(26.6F, 5.6F, -10.0F, 0.0F, -0.122173F, 0.436332F));
		part.m_171599_("shell_rot10", CubeListBuilder.m_171558_()
				.m_171514_(420, 190).m_171481_(-3.5F, -2.5F, -5.65F, 7.0F, 5.0F, 11.3F), PartPose.m_171423_(24.7F, 5.0F, 1.0F, 0.0F, 0.0F, 0.20944F));
		part.m_171599_("shell_rot11", CubeListBuilder.m_171558_()
				.m_171514_(236, 251).m_171481_(-2.25F, -1.7F, -3.5F, 4.5F, 3.4F, 7.0F), PartPose.m_171423_(27.3F, 6.6F, 2.0F, 0.0F, 0.0F, 0.436332F));
		part.m_171599_("shell_rot12", CubeListBuilder.m_171558_()
				.m_171514_(457, 190).m_171481_(-3.5F, -2.5F, -5.65F, 7.0F, 5.0F, 11.3F), PartPose.m_171423_(22.5F, 4.5F, 13.0F, 0.0F, 0.226893F, 0.20944F));
		part.m_171599_("shell_rot13", CubeListBuilder.m_171558_()
				.m_171514_(259, 251).m_171481_(-2.25F, -1.7F, -3.5F, 4.5F, 3.4F, 7.0F), PartPose.m_171423_(25.1F, 6.1F, 14.0F, 0.0F, 0.226893F, 0.436332F));
		part.m_171599_("shell_rot14", CubeListBuilder.m_171558_()
				.m_171514_(0, 191).m_171481_(-3.5F, -2.5F, -5.65F, 7.0F, 5.0F, 11.3F), PartPose.m_171423_(16.8F, 4.0F, 23.0F, 0.0F, 0.523599F, 0.20944F));
		part.m_171599_("shell_rot15", CubeListBuilder.m_171558_()
				.m_171514_(282, 251).m_171481_(-2.25F, -1.7F, -3.5F, 4.5F, 3.4F, 7.0F), PartPose.m_171423_(19.4F, 5.6F, 24.0F, 0.0F, 0.523599F, 0.436332F));
		// Front and back rim pieces have yaw but no roll, unlike the side pairs.
		part.m_171599_("shell_rot16", CubeListBuilder.m_171558_()
				.m_171514_(338, 239).m_171481_(-6.0F, -2.4F, -3.5F, 12.0F, 4.8F, 7.0F), PartPose.m_171423_(12.0F, 1.0F, -25.0F, 0.0F, -0.226893F, 0.0F));
		part.m_171599_("shell_rot17", CubeListBuilder.m_171558_()
				.m_171514_(250, 239).m_171481_(-7.5F, -2.35F, -3.5F, 15.0F, 4.7F, 7.0F), PartPose.m_171423_(9.5F, 3.0F, 25.0F, 0.0F, 0.20944F, 0.0F));
		// Start of the left side; each child from here through shell_rot33 mirrors a right-side
		// child from shell_rot2 onward, with x, yaw and roll negated.
		part.m_171599_("shell_rot18", CubeListBuilder.m_171558_()
				.m_171514_(322, 51).m_171481_(-6.0F, -5.5F, -19.5F, 12.0F, 11.0F, 39.0F), PartPose.m_171423_(-19.0F, 0.0F, 0.0F, 0.0F, 0.0F, -0.436332F));
		part.m_171599_("shell_rot19", CubeListBuilder.m_171558_()
				.m_171514_(190, 138).m_171481_(-7.6F, -2.6F, -6.7F, 15.2F, 5.2F, 13.4F), PartPose.m_171423_(-13.3F, -7.1F, -15.0F, 0.05236F, 0.05236F, -0.418879F));
		part.m_171599_("shell_rot20", CubeListBuilder.m_171558_()
				.m_171514_(318, 149).m_171481_(-7.6F, -2.6F, -6.7F, 15.2F, 5.2F, 13.4F), PartPose.m_171423_(-13.3F, -7.1F, 0.0F, 0.0F, 0.0F, -0.418879F));
		part.m_171599_("shell_rot21", CubeListBuilder.m_171558_()
				.m_171514_(248, 150).m_171481_(-7.6F, -2.6F, -6.7F, 15.2F, 5.2F, 13.4F), PartPose.m_171423_(-12.2F, -6.1F, 15.0F, -0.05236F, -0.05236F, -0.418879F));
		part.m_171599_("shell_rot22", CubeListBuilder.m_171558_()
				.m_171514_(120, 194).m_171481_(-3.5F, -2.5F, -5.65F, 7.0F, 5.0F, 11.3F), PartPose.m_171423_(-18.5F, 2.0F, -22.0F, 0.0F, 0.401426F, -0.20944F));
		part.m_171599_("shell_rot23", CubeListBuilder.m_171558_()
				.m_171514_(305, 251).m_171481_(-2.25F, -1.7F, -3.5F, 4.5F, 3.4F, 7.0F), PartPose.m_171423_(-21.1F, 3.6F, -21.0F, 0.0F, 0.401426F, -0.436332F));
		part.m_171599_("shell_rot24", CubeListBuilder.m_171558_()
				.m_171514_(157, 194).m_171481_(-3.5F, -2.5F, -5.65F, 7.0F, 5.0F, 11.3F), PartPose.m_171423_(-24.0F, 4.0F, -11.0F, 0.0F, 0.122173F, -0.20944F));
		part.m_171599_("shell_rot25", CubeListBuilder.m_171558_()
				.m_171514_(328, 251).m_171481_(-2.25F, -1.7F, -3.5F, 4.5F, 3.4F, 7.0F), PartPose.m_171423_(-26.6F, 5.6F, -10.0F, 0.0F, 0.122173F, -0.436332F));
		part.m_171599_("shell_rot26", CubeListBuilder.m_171558_()
				.m_171514_(194, 194).m_171481_(-3.5F, -2.5F, -5.65F, 7.0F, 5.0F, 11.3F), PartPose.m_171423_(-24.7F, 5.0F, 1.0F, 0.0F, 0.0F, -0.20944F));
		part.m_171599_("shell_rot27", CubeListBuilder.m_171558_()
				.m_171514_(351, 251).m_171481_(-2.25F, -1.7F, -3.5F, 4.5F, 3.4F, 7.0F), PartPose.m_171423_(-27.3F, 6.6F, 2.0F, 0.0F, 0.0F, -0.436332F));
		part.m_171599_("shell_rot28", CubeListBuilder.m_171558_()
				.m_171514_(277, 205).m_171481_(-3.5F, -2.5F, -5.65F, 7.0F, 5.0F, 11.3F), PartPose.m_171423_(-22.5F, 4.5F, 13.0F, 0.0F, -0.226893F, -0.20944F));
		part.m_171599_("shell_rot29", CubeListBuilder.m_171558_()
				.m_171514_(374, 251).m_171481_(-2.25F, -1.7F, -3.5F, 4.5F, 3.4F, 7.0F), PartPose.m_171423_(-25.1F, 6.1F, 14.0F, 0.0F, -0.226893F, -0.436332F));
		part.m_171599_("shell_rot30", CubeListBuilder.m_171558_()
				.m_171514_(231, 206).m_171481_(-3.5F, -2.5F, -5.65F, 7.0F, 5.0F, 11.3F), PartPose.m_171423_(-16.8F, 4.0F, 23.0F, 0.0F, -0.523599F, -0.20944F));
		part.m_171599_("shell_rot31", CubeListBuilder.m_171558_()
				.m_171514_(397, 251).m_171481_(-2.25F, -1.7F, -3.5F, 4.5F, 3.4F, 7.0F), PartPose.m_171423_(-19.4F, 5.6F, 24.0F, 0.0F, -0.523599F, -0.436332F));
		part.m_171599_("shell_rot32", CubeListBuilder.m_171558_()
				.m_171514_(376, 239).m_171481_(-6.0F, -2.4F, -3.5F, 12.0F, 4.8F, 7.0F), PartPose.m_171423_(-12.0F, 1.0F, -25.0F, 0.0F, 0.226893F, 0.0F));
		part.m_171599_("shell_rot33", CubeListBuilder.m_171558_()
				.m_171514_(294, 239).m_171481_(-7.5F, -2.35F, -3.5F, 15.0F, 4.7F, 7.0F), PartPose.m_171423_(-9.5F, 3.0F, 25.0F, 0.0F, -0.20944F, 0.0F));
		// Centreline ridge: children with x 0 carry only pitch, so they need no mirror partner.
		// Pitches are positive toward the front (z -16, -15) and negative toward the back (z 14,
		// 15), tipping the ridge pieces toward each end.
		part.m_171599_("shell_rot34", CubeListBuilder.m_171558_()
				.m_171514_(137, 157).m_171481_(-6.9F, -2.7F, -6.8F, 13.8F, 5.4F, 13.6F), PartPose.m_171423_(0.0F, -11.8F, -16.0F, 0.087266F, 0.0F, 0.0F));
		part.m_171599_("shell_rot35", CubeListBuilder.m_171558_()
				.m_171514_(367, 224).m_171481_(-2.9F, -2.3F, -5.1F, 5.8F, 4.6F, 10.2F), PartPose.m_171423_(0.0F, -15.3F, -15.0F, 0.174533F, 0.0F, 0.0F));
		part.m_171599_("shell_rot37", CubeListBuilder.m_171558_()
				.m_171514_(399, 224).m_171481_(-2.9F, -2.3F, -5.1F, 5.8F, 4.6F, 10.2F), PartPose.m_171423_(0.0F, -15.3F, 0.0F, 0.05236F, 0.0F, 0.0F));
		part.m_171599_("shell_rot38", CubeListBuilder.m_171558_()
				.m_171514_(306, 168).m_171481_(-6.9F, -2.7F, -6.8F, 13.8F, 5.4F, 13.6F), PartPose.m_171423_(0.0F, -10.8F, 14.0F, -0.087266F, 0.0F, 0.0F));
		part.m_171599_("shell_rot39", CubeListBuilder.m_171558_()
				.m_171514_(431, 224).m_171481_(-2.9F, -2.3F, -5.1F, 5.8F, 4.6F, 10.2F), PartPose.m_171423_(0.0F, -14.3F, 15.0F, -0.069813F, 0.0F, 0.0F));
		return part;
	}

	/**
	 * The neck pivot carries no cubes itself, so turning it swings all neck pieces and, through
	 * its child, the whole head together.
	 */
	private static PartDefinition boneNeck(PartDefinition parent) {
		PartDefinition part = parent.m_171599_("neck",
				CubeListBuilder.m_171558_(), PartPose.m_171419_(0.0F, -3.0F, -25.0F));
		part.m_171599_("neck_rot0", CubeListBuilder.m_171558_()
				.m_171514_(424, 51).m_171481_(-9.0F, -8.0F, -7.0F, 18.0F, 16.0F, 14.0F), PartPose.m_171423_(0.0F, 1.0F, 0.0F, 0.139626F, 0.0F, 0.0F));
		part.m_171599_("neck_rot1", CubeListBuilder.m_171558_()
				.m_171514_(260, 58).m_171481_(-7.0F, -6.5F, -8.5F, 14.0F, 13.0F, 17.0F), PartPose.m_171423_(0.0F, -2.0F, -7.0F, 0.174533F, 0.0F, 0.0F));
		part.m_171599_("neck_rot2", CubeListBuilder.m_171558_()
				.m_171514_(318, 127).m_171481_(-5.5F, -2.75F, -8.0F, 11.0F, 5.5F, 16.0F), PartPose.m_171423_(0.0F, 4.0F, -7.0F, 0.174533F, 0.0F, 0.0F));
		// Three thin bands step forward along the underside (z -2, -6.5, -11) while rising (y 4.7,
		// 4.1, 3.5) and narrowing (11.5, 11.1, 10.7 wide).
		part.m_171599_("neck_rot3", CubeListBuilder.m_171558_()
				.m_171514_(46, 261).m_171481_(-5.75F, -1.0F, -1.55F, 11.5F, 2.0F, 3.1F), PartPose.m_171423_(0.0F, 4.7F, -2.0F, 0.174533F, 0.0F, 0.0F));
		part.m_171599_("neck_rot4", CubeListBuilder.m_171558_()
				.m_171514_(76, 261).m_171481_(-5.55F, -1.0F, -1.55F, 11.1F, 2.0F, 3.1F), PartPose.m_171423_(0.0F, 4.1F, -6.5F, 0.174533F, 0.0F, 0.0F));
		part.m_171599_("neck_rot5", CubeListBuilder.m_171558_()
				.m_171514_(105, 261).m_171481_(-5.35F, -1.0F, -1.55F, 10.7F, 2.0F, 3.1F), PartPose.m_171423_(0.0F, 3.5F, -11.0F, 0.174533F, 0.0F, 0.0F));
		return part;
	}

	/**
	 * Skull, snout, nose and a flat plate under the snout form one rigid part. The last two cubes
	 * are 0.18 deep and sit mirrored at x 2.35 to 3.85 and -3.85 to -2.35 on the snout's front.
	 */
	private static PartDefinition boneHead(PartDefinition parent) {
		PartDefinition part = parent.m_171599_("head", CubeListBuilder.m_171558_()
				.m_171514_(424, 81).m_171481_(-8.5F, -8.5F, -13.0F, 17.0F, 13.0F, 16.0F)
				.m_171514_(410, 110).m_171481_(-6.75F, -3.2F, -21.4F, 13.5F, 7.8F, 14.8F)
				.m_171514_(443, 261).m_171481_(-5.25F, -1.75F, -22.75F, 10.5F, 3.5F, 2.5F)
				.m_171514_(0, 208).m_171481_(-6.05F, 4.25F, -19.6F, 12.1F, 1.1F, 14.2F)
				.m_171514_(416, 262).m_171481_(2.35F, -1.05F, -22.91F, 1.5F, 1.3F, 0.18F)
				.m_171514_(420, 262).m_171481_(-3.85F, -1.05F, -22.91F, 1.5F, 1.3F, 0.18F), PartPose.m_171419_(0.0F, -3.0F, -13.0F));
		// Head details come in mirrored pairs: head_rot6 through head_rot12 on the right have
		// partners head_rot13 through head_rot19 on the left, with x, yaw and roll negated. The
		// two centred pieces have only pitch.
		part.m_171599_("head_rot2", CubeListBuilder.m_171558_()
				.m_171514_(329, 224).m_171481_(-4.0F, -2.0F, -5.5F, 8.0F, 4.0F, 11.0F), PartPose.m_171423_(0.0F, -3.5F, -12.0F, 0.122173F, 0.0F, 0.0F));
		part.m_171599_("head_rot5", CubeListBuilder.m_171558_()
				.m_171514_(0, 239).m_171481_(-3.5F, -1.75F, -4.5F, 7.0F, 3.5F, 9.0F), PartPose.m_171423_(0.0F, -8.7F, -5.0F, 0.122173F, 0.0F, 0.0F));
		part.m_171599_("head_rot6", CubeListBuilder.m_171558_()
				.m_171514_(393, 190).m_171481_(-2.1F, -4.2F, -4.5F, 4.2F, 8.4F, 9.0F), PartPose.m_171423_(8.8F, 0.5F, -2.7F, 0.0F, 0.244346F, -0.314159F));
		part.m_171599_("head_rot7", CubeListBuilder.m_171558_()
				.m_171514_(98, 227).m_171481_(-1.85F, -4.0F, -3.5F, 3.7F, 8.0F, 7.0F), PartPose.m_171423_(10.4F, -5.0F, 0.0F, 0.0F, 0.436332F, 0.575959F));
		part.m_171599_("head_rot8", CubeListBuilder.m_171558_()
				.m_171514_(267, 262).m_171481_(-2.7F, -1.9F, -0.6F, 5.4F, 3.8F, 1.2F), PartPose.m_171423_(8.25F, -4.5F, -10.0F, 0.0F, -0.733038F, -0.10472F));
		part.m_171599_("head_rot9", CubeListBuilder.m_171558_()
				.m_171514_(300, 262).m_171481_(-2.25F, -1.45F, -0.12F, 4.5F, 2.9F, 0.24F), PartPose.m_171423_(8.79F, -4.5F, -10.61F, 0.0F, -0.733038F, -0.10472F));
		part.m_171599_("head_rot10", CubeListBuilder.m_171558_()
				.m_171514_(233, 262).m_171481_(-2.85F, -0.8F, -1.4F, 5.7F, 1.6F, 2.8F), PartPose.m_171423_(8.5F, -7.0F, -9.9F, 0.0F, -0.733038F, -0.174533F));
		part.m_171599_("head_rot12", CubeListBuilder.m_171558_()
				.m_171514_(226, 260).m_171481_(-0.8F, -2.35F, -0.85F, 1.6F, 4.7F, 1.7F), PartPose.m_171423_(4.9F, 6.2F, -17.7F, -0.139626F, 0.0F, 0.10472F));
		part.m_171599_("head_rot13", CubeListBuilder.m_171558_()
				.m_171514_(366, 190).m_171481_(-2.1F, -4.2F, -4.5F, 4.2F, 8.4F, 9.0F), PartPose.m_171423_(-8.8F, 0.5F, -2.7F, 0.0F, -0.244346F, 0.314159F));
		part.m_171599_("head_rot14", CubeListBuilder.m_171558_()
				.m_171514_(76, 227).m_171481_(-1.85F, -4.0F, -3.5F, 3.7F, 8.0F, 7.0F), PartPose.m_171423_(-10.4F, -5.0F, 0.0F, 0.0F, -0.436332F, -0.575959F));
		part.m_171599_("head_rot15", CubeListBuilder.m_171558_()
				.m_171514_(23, 262).m_171481_(-2.7F, -1.9F, -0.6F, 5.4F, 3.8F, 1.2F), PartPose.m_171423_(-8.25F, -4.5F, -10.0F, 0.0F, 0.733038F, 0.10472F));
		part.m_171599_("head_rot16", CubeListBuilder.m_171558_()
				.m_171514_(290, 262).m_171481_(-2.25F, -1.45F, -0.12F, 4.5F, 2.9F, 0.24F), PartPose.m_171423_(-8.79F, -4.5F, -10.61F, 0.0F, 0.733038F, 0.10472F));
		part.m_171599_("head_rot17", CubeListBuilder.m_171558_()
				.m_171514_(250, 262).m_171481_(-2.85F, -0.8F, -1.4F, 5.7F, 1.6F, 2.8F), PartPose.m_171423_(-8.5F, -7.0F, -9.9F, 0.0F, 0.733038F, 0.174533F));
		part.m_171599_("head_rot19", CubeListBuilder.m_171558_()
				.m_171514_(39, 261).m_171481_(-0.8F, -2.35F, -0.85F, 1.6F, 4.7F, 1.7F), PartPose.m_171423_(-4.9F, 6.2F, -17.7F, -0.139626F, 0.0F, -0.10472F));
		return part;
	}

	/**
	 * The jaw pivots 5 below and 4 in front of the head's origin. Its main cube is the reference
	 * face for MOUTH_SOCKET, so moving this pivot or cube moves the mouth point reported by
	 * mouthInRenderSpace.
	 */
	private static PartDefinition boneJaw(PartDefinition parent) {
		PartDefinition part = parent.m_171599_("jaw", CubeListBuilder.m_171558_()
				.m_171514_(0, 154).m_171481_(-6.3F, 0.25F, -15.75F, 12.6F, 3.5F, 15.5F), PartPose.m_171419_(0.0F, 5.0F, -4.0F));
		// A chin column of three pieces descends and tilts more with each step (pitch 0.15708,
		// 0.383972, 0.680678). The last two children are a mirrored pair at x ±3.6.
		part.m_171599_("jaw_rot1", CubeListBuilder.m_171558_()
				.m_171514_(414, 239).m_171481_(-3.6F, -1.4F, -4.4F, 7.2F, 2.8F, 8.8F), PartPose.m_171423_(0.0F, 3.9F, -5.7F, 0.15708F, 0.0F, 0.0F));
		part.m_171599_("jaw_rot2", CubeListBuilder.m_171558_()
				.m_171514_(118, 252).m_171481_(-1.75F, -2.55F, -1.85F, 3.5F, 5.1F, 3.7F), PartPose.m_171423_(0.0F, 6.6F, -4.0F, 0.383972F, 0.0F, 0.0F));
		part.m_171599_("jaw_rot3", CubeListBuilder.m_171558_()
				.m_171514_(133, 261).m_171481_(-1.05F, -1.65F, -1.15F, 2.1F, 3.3F, 2.3F), PartPose.m_171423_(0.0F, 9.2F, -1.9F, 0.680678F, 0.0F, 0.0F));
		part.m_171599_("jaw_rot4", CubeListBuilder.m_171558_()
				.m_171514_(328, 262).m_171481_(-0.6F, -1.15F, -0.65F, 1.2F, 2.3F, 1.3F), PartPose.m_171423_(3.6F, -0.5F, -10.8F, 0.20944F, 0.0F, -0.087266F));
		part.m_171599_("jaw_rot5", CubeListBuilder.m_171558_()
				.m_171514_(333, 262).m_171481_(-0.6F, -1.15F, -0.65F, 1.2F, 2.3F, 1.3F), PartPose.m_171423_(-3.6F, -0.5F, -10.8F, 0.20944F, 0.0F, 0.087266F));
		return part;
	}

	/**
	 * Empty pivot for the left horn. The segments climb (y -2.8, -6.6, -12.3, -15.3) and reach
	 * back (z -1 to 11.3) while their pitch grows from -0.20944 to -1.204277, so the horn curls
	 * backward. The last child is a side spur with a steep roll.
	 */
	private static PartDefinition boneHornL(PartDefinition parent) {
		PartDefinition part = parent.m_171599_("horn_l", CubeListBuilder.m_171558_(),
				PartPose.m_171419_(7.0F, -6.0F, 1.0F));
		part.m_171599_("horn_l_rot0", CubeListBuilder.m_171558_()
				.m_171514_(120, 241).m_171481_(-2.9F, -2.0F, -3.2F, 5.8F, 4.0F, 6.4F), PartPose.m_171423_(-0.2F, -2.8F, -1.0F, -0.20944F, 0.0F, 0.261799F));
		part.m_171599_("horn_l_rot1", CubeListBuilder.m_171558_()
				.m_171514_(494, 190).m_171481_(-2.15F, -4.5F, -2.25F, 4.3F, 9.0F, 4.5F), PartPose.m_171423_(0.8F, -6.6F, 1.2F, -0.453786F, 0.0F, 0.296706F));
		part.m_171599_("horn_l_rot2", CubeListBuilder.m_171558_()
				.m_171514_(236, 238).m_171481_(-1.6F, -4.5F, -1.7F, 3.2F, 9.0F, 3.4F), PartPose.m_171423_(3.3F, -12.3F, 5.5F, -0.837758F, 0.0F, 0.401426F));
		part.m_171599_("horn_l_rot3", CubeListBuilder.m_171558_()
				.m_171514_(23, 252).m_171481_(-0.9F, -3.65F, -1.0F, 1.8F, 7.3F, 2.0F), PartPose.m_171423_(5.7F, -15.3F, 11.3F, -1.204277F, 0.0F, 0.261799F));
		part.m_171599_("horn_l_rot4", CubeListBuilder.m_171558_()
				.m_171514_(133, 252).m_171481_(-1.2F, -3.0F, -1.25F, 2.4F, 6.0F, 2.5F), PartPose.m_171423_(5.7F, -8.5F, 2.2F, -0.174533F, 0.0F, 1.047198F));
		return part;
	}

	/**
	 * Three left whisker pieces get thinner (1.3, 1.0, 0.7) as they move outward (x 1.7, 6.0,
	 * 9.1), with yaw and roll increasing so the whisker sweeps back and down.
	 */
	private static PartDefinition boneWhiskerL(PartDefinition parent) {
		PartDefinition part = parent.m_171599_("whisker_l", CubeListBuilder.m_171558_(),
				PartPose.m_171419_(7.0F, 3.0F, -12.0F));
		part.m_171599_("whisker_l_rot0", CubeListBuilder.m_171558_()
				.m_171514_(338, 262).m_171481_(-3.1F, -0.65F, -0.65F, 6.2F, 1.3F, 1.3F), PartPose.m_171423_(1.7F, -0.3F, -4.0F, 0.0F, -0.244346F, -0.15708F));
		part.m_171599_("whisker_l_rot1", CubeListBuilder.m_171558_()
				.m_171514_(368, 262).m_171481_(-2.6F, -0.5F, -0.5F, 5.2F, 1.0F, 1.0F), PartPose.m_171423_(6.0F, -1.8F, -1.8F, 0.0F, -0.593412F, -0.383972F));
		part.m_171599_("whisker_l_rot2", CubeListBuilder.m_171558_()
				.m_171514_(394, 262).m_171481_(-2.25F, -0.35F, -0.35F, 4.5F, 0.7F, 0.7F), PartPose.m_171423_(9.1F, -4.0F, 1.1F, 0.0F, -0.680678F, -0.663225F));
		return part;
	}

	/**
	 * Mirror of the left horn: same sizes and y/z placement, with x and roll negated.
	 */
	private static PartDefinition boneHornR(PartDefinition parent) {
		PartDefinition part = parent.m_171599_("horn_r", CubeListBuilder.m_171558_(),
				PartPose.m_171419_(-7.0F, -6.0F, 1.0F));
		part.m_171599_("horn_r_rot0", CubeListBuilder.m_171558_()
				.m_171514_(482, 245).m_171481_(-2.9F, -2.0F, -3.2F, 5.8F, 4.0F, 6.4F), PartPose.m_171423_(0.2F, -2.8F, -1.0F, -0.20944F, 0.0F, -0.261799F));
		part.m_171599_("horn_r_rot1", CubeListBuilder.m_171558_()
				.m_171514_(494, 204).m_171481_(-2.15F, -4.5F, -2.25F, 4.3F, 9.0F, 4.5F), PartPose.m_171423_(-0.8F, -6.6F, 1.2F, -0.453786F, 0.0F, -0.296706F));
		part.m_171599_("horn_r_rot2", CubeListBuilder.m_171558_()
				.m_171514_(32, 239).m_171481_(-1.6F, -4.5F, -1.7F, 3.2F, 9.0F, 3.4F), PartPose.m_171423_(-3.3F, -12.3F, 5.5F, -0.837758F, 0.0F, -0.401426F));
		part.m_171599_("horn_r_rot3", CubeListBuilder.m_171558_()
				.m_171514_(31, 252).m_171481_(-0.9F, -3.65F, -1.0F, 1.8F, 7.3F, 2.0F), PartPose.m_171423_(-5.7F, -15.3F, 11.3F, -1.204277F, 0.0F, -0.261799F));
		part.m_171599_("horn_r_rot4", CubeListBuilder.m_171558_()
				.m_171514_(143, 252).m_171481_(-1.2F, -3.0F, -1.25F, 2.4F, 6.0F, 2.5F), PartPose.m_171423_(-5.7F, -8.5F, 2.2F, -0.174533F, 0.0F, -1.047198F));
		return part;
	}

	/**
	 * Mirror of the left whisker, with x, yaw and roll negated.
	 */
	private static PartDefinition boneWhiskerR(PartDefinition parent) {
		PartDefinition part = parent.m_171599_("whisker_r", CubeListBuilder.m_171558_(),
				PartPose.m_171419_(-7.0F, 3.0F, -12.0F));
		part.m_171599_("whisker_r_rot0", CubeListBuilder.m_171558_()
				.m_171514_(353, 262).m_171481_(-3.1F, -0.65F, -0.65F, 6.2F, 1.3F, 1.3F), PartPose.m_171423_(-1.7F, -0.3F, -4.0F, 0.0F, 0.244346F, 0.15708F));
		part.m_171599_("whisker_r_rot1", CubeListBuilder.m_171558_()
				.m_171514_(381, 262).m_171481_(-2.6F, -0.5F, -0.5F, 5.2F, 1.0F, 1.0F), PartPose.m_171423_(-6.0F, -1.8F, -1.8F, 0.0F, 0.593412F, 0.383972F));
		part.m_171599_("whisker_r_rot2", CubeListBuilder.m_171558_()
				.m_171514_(405, 262).m_171481_(-2.25F, -0.35F, -0.35F, 4.5F, 0.7F, 0.7F), PartPose.m_171423_(-9.1F, -4.0F, 1.1F, 0.0F, 0.680678F, 0.663225F));
		return part;
	}

	/**
	 * First tail segment, 25 units behind the body's origin. Each segment has a core, two side
	 * slats with opposite yaw, a top and a bottom slab, and two small ridge pieces with a shared
	 * backward pitch. Later segments repeat this layout at smaller sizes.
	 */
	private static PartDefinition boneTail1(PartDefinition parent) {
		PartDefinition part = parent.m_171599_("tail_1", CubeListBuilder.m_171558_(),
				PartPose.m_171419_(0.0F, 3.0F, 25.0F));
		part.m_171599_("tail_1_rot0", CubeListBuilder.m_171558_()
				.m_171514_(260, 88).m_171481_(-3.87F, -3.358F, -10.12536F, 7.74F, 6.716F, 20.25071F), PartPose.m_171423_(0.0F, 1.3F, 7.45F, -0.072412F, 0.0F, 0.0F));
		part.m_171599_("tail_1_rot1", CubeListBuilder.m_171558_()
				.m_171514_(316, 101).m_171481_(-1.575F, -2.92F, -10.03077F, 3.15F, 5.84F, 20.06154F), PartPose.m_171423_(3.975F, 1.3F, 7.45F, -0.071814F, -0.128816F, 0.0F));
		part.m_171599_("tail_1_rot2", CubeListBuilder.m_171558_()
				.m_171514_(363, 101).m_171481_(-1.575F, -2.92F, -10.03077F, 3.15F, 5.84F, 20.06154F), PartPose.m_171423_(-3.975F, 1.3F, 7.45F, -0.071814F, 0.128816F, 0.0F));
		part.m_171599_("tail_1_rot3", CubeListBuilder.m_171558_()
				.m_171514_(208, 115).m_171481_(-3.7926F, -1.1F, -9.99747F, 7.5852F, 2.2F, 19.99494F), PartPose.m_171423_(0.0F, -1.925F, 7.45F, -0.141534F, 0.0F, 0.0F));
		part.m_171599_("tail_1_rot4", CubeListBuilder.m_171558_()
				.m_171514_(264, 127).m_171481_(-3.4056F, -1.1F, -9.90003F, 6.8112F, 2.2F, 19.80006F), PartPose.m_171423_(0.0F, 4.525F, 7.45F, -0.002591F, 0.0F, 0.0F));
		part.m_171599_("tail_1_rot5", CubeListBuilder.m_171558_()
				.m_171514_(175, 252).m_171481_(-1.7F, -1.35F, -2.35F, 3.4F, 2.7F, 4.7F), PartPose.m_171423_(0.0F, -3.9F, 2.6F, -0.418879F, 0.0F, 0.0F));
		part.m_171599_("tail_1_rot6", CubeListBuilder.m_171558_()
				.m_171514_(198, 260).m_171481_(-1.25F, -1.2F, -2.05F, 2.5F, 2.4F, 4.1F), PartPose.m_171423_(0.0F, -3.15F, 10.0F, -0.418879F, 0.0F, 0.0F));
		return part;
	}

	/**
	 * Placed 15 along z from tail_1's pivot. The chain of offsets (25, 15, 13, 11) puts the tip's
	 * pivot 64 units behind the body's origin when the tail is at rest.
	 */
	private static PartDefinition boneTail2(PartDefinition parent) {
		PartDefinition part = parent.m_171599_("tail_2", CubeListBuilder.m_171558_(),
				PartPose.m_171419_(0.0F, 2.0F, 15.0F));
		part.m_171599_("tail_2_rot0", CubeListBuilder.m_171558_()
				.m_171514_(467, 110).m_171481_(-2.745F, -2.622F, -8.43326F, 5.49F, 5.244F, 16.86653F), PartPose.m_171423_(0.0F, -1.15F, 6.5F, 0.144554F, 0.0F, 0.0F));
		part.m_171599_("tail_2_rot1", CubeListBuilder.m_171558_()
				.m_171514_(372, 127).m_171481_(-1.092F, -2.28F, -8.28675F, 2.184F, 4.56F, 16.5735F), PartPose.m_171423_(2.633F, -1.15F, 6.5F, 0.144037F, -0.085236F, 0.0F));
		part.m_171599_("tail_2_rot2", CubeListBuilder.m_171558_()
				.m_171514_(0, 132).m_171481_(-1.092F, -2.28F, -8.28675F, 2.184F, 4.56F, 16.5735F), PartPose.m_171423_(-2.633F, -1.15F, 6.5F, 0.144037F, 0.085236F, 0.0F));
		part.m_171599_("tail_2_rot3", CubeListBuilder.m_171558_()
				.m_171514_(247, 169).m_171481_(-2.6901F, -1.083F, -8.1832F, 5.3802F, 2.166F, 16.3664F), PartPose.m_171423_(0.0F, -3.342F, 6.5F, 0.091516F, 0.0F, 0.0F));
		part.m_171599_("tail_2_rot4", CubeListBuilder.m_171558_()
				.m_171514_(57, 171).m_171481_(-2.4156F, -1.083F, -8.30547F, 4.8312F, 2.166F, 16.61094F), PartPose.m_171423_(0.0F, 1.042F, 6.5F, 0.196787F, 0.0F, 0.0F));
		part.m_171599_("tail_2_rot5", CubeListBuilder.m_171558_()
				.m_171514_(212, 260).m_171481_(-1.3F, -1.25F, -2.0F, 2.6F, 2.5F, 4.0F), PartPose.m_171423_(0.0F, -4.35F, 5.7F, -0.418879F, 0.0F, 0.0F));
		part.m_171599_("tail_2_rot6", CubeListBuilder.m_171558_()
				.m_171514_(310, 262).m_171481_(-0.8F, -0.55F, -1.45F, 1.6F, 1.1F, 2.9F), PartPose.m_171423_(0.0F, -4.38F, 9.7F, -0.418879F, 0.0F, 0.0F));
		return part;
	}

	/**
	 * Third segment, offset 13 along z; its pieces carry larger positive pitches than tail_2's,
	 * bending this part of the tail further.
	 */
	private static PartDefinition boneTail3(PartDefinition parent) {
		PartDefinition part = parent.m_171599_("tail_3", CubeListBuilder.m_171558_(),
				PartPose.m_171419_(0.0F, -2.0F, 13.0F));
		part.m_171599_("tail_3_rot0", CubeListBuilder.m_171558_()
				.m_171514_(38, 132).m_171481_(-1.935F, -2.024F, -8.15746F, 3.87F, 4.048F, 16.31493F), PartPose.m_171423_(0.0F, -1.75F, 6.05F, 0.202485F, 0.0F, 0.0F));
		part.m_171599_("tail_3_rot1", CubeListBuilder.m_171558_()
				.m_171514_(118, 132).m_171481_(-0.945F, -1.76F, -7.99866F, 1.89F, 3.52F, 15.99733F), PartPose.m_171423_(1.705F, -1.75F, 6.05F, 0.202054F, -0.066129F, 0.0F));
		part.m_171599_("tail_3_rot2", CubeListBuilder.m_171558_()
				.m_171514_(154, 132).m_171481_(-0.945F, -1.76F, -7.99866F, 1.89F, 3.52F, 15.99733F), PartPose.m_171423_(-1.705F, -1.75F, 6.05F, 0.202054F, 0.066129F, 0.0F));
		part.m_171599_("tail_3_rot3", CubeListBuilder.m_171558_()
				.m_171514_(123, 176).m_171481_(-1.8963F, -0.836F, -7.89477F, 3.7926F, 1.672F, 15.78954F), PartPose.m_171423_(0.0F, -3.464F, 6.05F, 0.157622F, 0.0F, 0.0F));
		part.m_171599_("tail_3_rot4", CubeListBuilder.m_171558_()
				.m_171514_(163, 176).m_171481_(-1.7028F, -0.836F, -8.0354F, 3.4056F, 1.672F, 16.07081F), PartPose.m_171423_(0.0F, -0.036F, 6.05F, 0.246536F, 0.0F, 0.0F));
		part.m_171599_("tail_3_rot5", CubeListBuilder.m_171558_()
				.m_171514_(142, 261).m_171481_(-0.8F, -1.3F, -1.4F, 1.6F, 2.6F, 2.8F), PartPose.m_171423_(0.0F, -4.4F, 5.2F, -0.418879F, 0.0F, 0.0F));
		part.m_171599_("tail_3_rot6", CubeListBuilder.m_171558_()
				.m_171514_(469, 261).m_171481_(-0.95F, -0.75F, -1.65F, 1.9F, 1.5F, 3.3F), PartPose.m_171423_(0.0F, -4.68F, 10.8F, -0.418879F, 0.0F, 0.0F));
		return part;
	}

	/**
	 * Last segment; its later pieces (z 16.6 to 22.1) form a small club at the very end beyond the
	 * tapered core.
	 */
	private static PartDefinition boneTailTip(PartDefinition parent) {
		PartDefinition part = parent.m_171599_("tail_tip", CubeListBuilder.m_171558_(),
				PartPose.m_171419_(0.0F, -3.0F, 11.0F));
		part.m_171599_("tail_tip_rot0", CubeListBuilder.m_171558_()
				.m_171514_(79, 132).m_171481_(-1.395F, -1.656F, -8.32718F, 2.79F, 3.312F, 16.65436F), PartPose.m_171423_(0.0F, -1.1F, 7.3F, 0.140102F, 0.0F, 0.0F));
		part.m_171599_("tail_tip_rot1", CubeListBuilder.m_171558_()
				.m_171514_(410, 133).m_171481_(-0.819F, -1.44F, -8.15995F, 1.638F, 2.88F, 16.31991F), PartPose.m_171423_(1.081F, -1.1F, 7.3F, 0.139963F, -0.044842F, 0.0F));
		part.m_171599_("tail_tip_rot2", CubeListBuilder.m_171558_()
				.m_171514_(446, 133).m_171481_(-0.819F, -1.44F, -8.15995F, 1.638F, 2.88F, 16.31991F), PartPose.m_171423_(-1.081F, -1.1F, 7.3F, 0.139963F, 0.044842F, 0.0F));
		part.m_171599_("tail_tip_rot3", CubeListBuilder.m_171558_()
				.m_171514_(202, 176).m_171481_(-1.3671F, -0.684F, -8.09893F, 2.7342F, 1.368F, 16.19785F), PartPose.m_171423_(0.0F, -2.441F, 7.3F, 0.111712F, 0.0F, 0.0F));
		part.m_171599_("tail_tip_rot4", CubeListBuilder.m_171558_()
				.m_171514_(291, 187).m_171481_(-1.2276F, -0.684F, -8.16174F, 2.4552F, 1.368F, 16.32348F), PartPose.m_171423_(0.0F, 0.241F, 7.3F, 0.168266F, 0.0F, 0.0F));
		part.m_171599_("tail_tip_rot5", CubeListBuilder.m_171558_()
				.m_171514_(281, 262).m_171481_(-0.7F, -0.7F, -1.55F, 1.4F, 1.4F, 3.1F), PartPose.m_171423_(0.0F, -2.93F, 8.0F, -0.418879F, 0.0F, 0.0F));
		part.m_171599_("tail_tip_rot6", CubeListBuilder.m_171558_()
				.m_171514_(463, 224).m_171481_(-3.1F, -2.7F, -4.4F, 6.2F, 5.4F, 8.8F), PartPose.m_171423_(0.0F, -2.8F, 17.1F, 0.087266F, 0.0F, 0.0F));
		part.m_171599_("tail_tip_rot7", CubeListBuilder.m_171558_()
				.m_171514_(153, 252).m_171481_(-2.25F, -0.75F, -3.05F, 4.5F, 1.5F, 6.1F), PartPose.m_171423_(0.0F, -5.0F, 16.6F, 0.139626F, 0.0F, 0.0F));
		part.m_171599_("tail_tip_rot8", CubeListBuilder.m_171558_()
				.m_171514_(319, 262).m_171481_(-0.825F, -0.325F, -1.35F, 1.65F, 0.65F, 2.7F), PartPose.m_171423_(-0.65F, -5.65F, 17.0F, 0.139626F, 0.0F, 0.0F));
		part.m_171599_("tail_tip_rot9", CubeListBuilder.m_171558_()
				.m_171514_(222, 252).m_171481_(-1.3F, -1.5F, -2.1F, 2.6F, 3.0F, 4.2F), PartPose.m_171423_(0.0F, -2.9F, 22.1F, 0.05236F, 0.0F, 0.0F));
		return part;
	}

	/**
	 * Left front hip pivot at x 21 on root, so its y of -12 lands at 24 - 12 = 12 in mesh space.
	 * The shin hangs from it and the paw from the shin, so rotating this bone moves the whole leg.
	 */
	private static PartDefinition boneFrontLegL(PartDefinition parent) {
		PartDefinition part = parent.m_171599_("front_leg_l", CubeListBuilder.m_171558_(),
				PartPose.m_171419_(21.0F, -12.0F, -16.0F));
		part.m_171599_("front_leg_l_rot0", CubeListBuilder.m_171558_()
				.m_171514_(0, 108).m_171481_(-6.5F, -5.5F, -6.5F, 13.0F, 11.0F, 13.0F), PartPose.m_171423_(0.0F, 0.5F, 0.0F, 0.0F, 0.0F, 0.15708F));
		part.m_171599_("front_leg_l_rot1", CubeListBuilder.m_171558_()
				.m_171514_(53, 208).m_171481_(-5.0F, -2.25F, -5.5F, 10.0F, 4.5F, 11.0F), PartPose.m_171423_(3.0F, -3.0F, -1.0F, 0.0F, 0.122173F, 0.244346F));
		return part;
	}

	/**
	 * The shin carries its own cube, so it shows even when its child plate is hidden, and it
	 * pivots 4 out, 5 down and 3 forward from the hip.
	 */
	private static PartDefinition boneFrontShinL(PartDefinition parent) {
		PartDefinition part = parent.m_171599_("front_shin_l", CubeListBuilder.m_171558_()
				.m_171514_(240, 188).m_171481_(-4.75F, -4.1F, -4.5F, 9.5F, 8.2F, 9.0F), PartPose.m_171419_(4.0F, 5.0F, -3.0F));
		part.m_171599_("front_shin_l_rot1", CubeListBuilder.m_171558_()
				.m_171514_(120, 227).m_171481_(-3.15F, -2.45F, -4.1F, 6.3F, 4.9F, 8.2F), PartPose.m_171423_(2.0F, -2.3F, -1.0F, 0.0F, 0.0F, 0.174533F));
		return part;
	}

	/**
	 * Paw block plus a raised pad; three toes sit at x 3.5, 0 and -3.5 along its front edge.
	 */
	private static PartDefinition boneFrontPawL(PartDefinition parent) {
		PartDefinition part = parent.m_171599_("front_paw_l", CubeListBuilder.m_171558_()
				.m_171514_(361, 172).m_171481_(-5.5F, -2.75F, -6.0F, 11.0F, 5.5F, 12.0F)
				.m_171514_(446, 239).m_171481_(-4.75F, -4.25F, -5.2F, 9.5F, 2.5F, 8.4F), PartPose.m_171419_(1.0F, 4.0F, -5.0F));
		part.m_171599_("front_paw_l_rot2", CubeListBuilder.m_171558_()
				.m_171514_(192, 252).m_171481_(-1.2F, -1.45F, -2.45F, 2.4F, 2.9F, 4.9F), PartPose.m_171423_(3.5F, 1.3F, -7.2F, 0.017453F, 0.0F, 0.0F));
		part.m_171599_("front_paw_l_rot3", CubeListBuilder.m_171558_()
				.m_171514_(207, 252).m_171481_(-1.2F, -1.45F, -2.45F, 2.4F, 2.9F, 4.9F), PartPose.m_171423_(0.0F, 1.3F, -7.2F, 0.017453F, 0.0F, 0.0F));
		part.m_171599_("front_paw_l_rot4", CubeListBuilder.m_171558_()
				.m_171514_(39, 253).m_171481_(-1.2F, -1.45F, -2.45F, 2.4F, 2.9F, 4.9F), PartPose.m_171423_(-3.5F, 1.3F, -7.2F, 0.017453F, 0.0F, 0.0F));
		return part;
	}

	/**
	 * Left hind hip, at x 20, y -11, z 22 on root; built like the front leg with a different shin
	 * offset (5, 4, 4) that puts the foot behind the hip.
	 */
	private static PartDefinition boneHindLegL(PartDefinition parent) {
		PartDefinition part = parent.m_171599_("hind_leg_l", CubeListBuilder.m_171558_(),
				PartPose.m_171419_(20.0F, -11.0F, 22.0F));
		part.m_171599_("hind_leg_l_rot0", CubeListBuilder.m_171558_()
				.m_171514_(104, 108).m_171481_(-6.5F, -5.5F, -6.5F, 13.0F, 11.0F, 13.0F), PartPose.m_171423_(1.0F, -0.5F, 0.0F, 0.0F, 0.0F, 0.15708F));
		part.m_171599_("hind_leg_l_rot1", CubeListBuilder.m_171558_()
				.m_171514_(356, 208).m_171481_(-5.0F, -2.25F, -5.5F, 10.0F, 4.5F, 11.0F), PartPose.m_171423_(4.0F, -4.0F, -1.0F, 0.0F, 0.122173F, 0.244346F));
		return part;
	}

	private static PartDefinition boneHindShinL(PartDefinition parent) {
		PartDefinition part = parent.m_171599_("hind_shin_l", CubeListBuilder.m_171558_()
				.m_171514_(83, 190).m_171481_(-4.75F, -4.1F, -4.5F, 9.5F, 8.2F, 9.0F), PartPose.m_171419_(5.0F, 4.0F, 4.0F));
		part.m_171599_("hind_shin_l_rot1", CubeListBuilder.m_171558_()
				.m_171514_(178, 238).m_171481_(-3.15F, -2.45F, -4.1F, 6.3F, 4.9F, 8.2F), PartPose.m_171423_(2.0F, -2.3F, -1.0F, 0.0F, 0.0F, 0.174533F));
		return part;
	}

	private static PartDefinition boneHindPawL(PartDefinition parent) {
		PartDefinition part = parent.m_171599_("hind_paw_l", CubeListBuilder.m_171558_()
				.m_171514_(453, 172).m_171481_(-5.5F, -2.75F, -6.0F, 11.0F, 5.5F, 12.0F)
				.m_171514_(82, 242).m_171481_(-4.75F, -4.25F, -5.2F, 9.5F, 2.5F, 8.4F), PartPose.m_171419_(1.0F, 4.0F, -3.0F));
		part.m_171599_("hind_paw_l_rot2", CubeListBuilder.m_171558_()
				.m_171514_(99, 253).m_171481_(-1.2F, -1.45F, -2.45F, 2.4F, 2.9F, 4.9F), PartPose.m_171423_(3.5F, 1.3F, -7.2F, 0.017453F, 0.0F, 0.0F));
		part.m_171599_("hind_paw_l_rot3", CubeListBuilder.m_171558_()
				.m_171514_(482, 256).m_171481_(-1.2F, -1.45F, -2.45F, 2.4F, 2.9F, 4.9F), PartPose.m_171423_(0.0F, 1.3F, -7.2F, 0.017453F, 0.0F, 0.0F));
		part.m_171599_("hind_paw_l_rot4", CubeListBuilder.m_171558_()
				.m_171514_(497, 256).m_171481_(-1.2F, -1.45F, -2.45F, 2.4F, 2.9F, 4.9F), PartPose.m_171423_(-3.5F, 1.3F, -7.2F, 0.017453F, 0.0F, 0.0F));
		return part;
	}

	/**
	 * Right front leg mirrors the left, with x, yaw and roll negated down the chain.
	 */
	private static PartDefinition boneFrontLegR(PartDefinition parent) {
		PartDefinition part = parent.m_171599_("front_leg_r", CubeListBuilder.m_171558_(),
				PartPose.m_171419_(-21.0F, -12.0F, -16.0F));
		part.m_171599_("front_leg_r_rot0", CubeListBuilder.m_171558_()
				.m_171514_(52, 108).m_171481_(-6.5F, -5.5F, -6.5F, 13.0F, 11.0F, 13.0F), PartPose.m_171423_(0.0F, 0.5F, 0.0F, 0.0F, 0.0F, -0.15708F));
		part.m_171599_("front_leg_r_rot1", CubeListBuilder.m_171558_()
				.m_171514_(314, 208).m_171481_(-5.0F, -2.25F, -5.5F, 10.0F, 4.5F, 11.0F), PartPose.m_171423_(-3.0F, -3.0F, -1.0F, 0.0F, -0.122173F, -0.244346F));
		return part;
	}

	private static PartDefinition boneFrontShinR(PartDefinition parent) {
		PartDefinition part = parent.m_171599_("front_shin_r", CubeListBuilder.m_171558_()
				.m_171514_(46, 190).m_171481_(-4.75F, -4.1F, -4.5F, 9.5F, 8.2F, 9.0F), PartPose.m_171419_(-4.0F, 5.0F, -3.0F));
		part.m_171599_("front_shin_r_rot1", CubeListBuilder.m_171558_()
				.m_171514_(149, 238).m_171481_(-3.15F, -2.45F, -4.1F, 6.3F, 4.9F, 8.2F), PartPose.m_171423_(-2.0F, -2.3F, -1.0F, 0.0F, 0.0F, -0.174533F));
		return part;
	}

	private static PartDefinition boneFrontPawR(PartDefinition parent) {
		PartDefinition part = parent.m_171599_("front_paw_r", CubeListBuilder.m_171558_()
				.m_171514_(407, 172).m_171481_(-5.5F, -2.75F, -6.0F, 11.0F, 5.5F, 12.0F)
				.m_171514_(46, 242).m_171481_(-4.75F, -4.25F, -5.2F, 9.5F, 2.5F, 8.4F), PartPose.m_171419_(-1.0F, 4.0F, -5.0F));
		// Toe offsets repeat the left paw's 3.5, 0, -3.5; the set is symmetric about zero, so it
		// mirrors without negation.
		part.m_171599_("front_paw_r_rot2", CubeListBuilder.m_171558_()
				.m_171514_(54, 253).m_171481_(-1.2F, -1.45F, -2.45F, 2.4F, 2.9F, 4.9F), PartPose.m_171423_(3.5F, 1.3F, -7.2F, 0.017453F, 0.0F, 0.0F));
		part.m_171599_("front_paw_r_rot3", CubeListBuilder.m_171558_()
				.m_171514_(69, 253).m_171481_(-1.2F, -1.45F, -2.45F, 2.4F, 2.9F, 4.9F), PartPose.m_171423_(0.0F, 1.3F, -7.2F, 0.017453F, 0.0F, 0.0F));
		part.m_171599_("front_paw_r_rot4", CubeListBuilder.m_171558_()
				.m_171514_(84, 253).m_171481_(-1.2F, -1.45F, -2.45F, 2.4F, 2.9F, 4.9F), PartPose.m_171423_(-3.5F, 1.3F, -7.2F, 0.017453F, 0.0F, 0.0F));
		return part;
	}

	/**
	 * Right hind leg mirrors the left hind leg, with x, yaw and roll negated.
	 */
	private static PartDefinition boneHindLegR(PartDefinition parent) {
		PartDefinition part = parent.m_171599_("hind_leg_r", CubeListBuilder.m_171558_(),
				PartPose.m_171419_(-20.0F, -11.0F, 22.0F));
		part.m_171599_("hind_leg_r_rot0", CubeListBuilder.m_171558_()
				.m_171514_(156, 108).m_171481_(-6.5F, -5.5F, -6.5F, 13.0F, 11.0F, 13.0F), PartPose.m_171423_(-1.0F, -0.5F, 0.0F, 0.0F, 0.0F, -0.15708F));
		part.m_171599_("hind_leg_r_rot1", CubeListBuilder.m_171558_()
				.m_171514_(95, 211).m_171481_(-5.0F, -2.25F, -5.5F, 10.0F, 4.5F, 11.0F), PartPose.m_171423_(-4.0F, -4.0F, -1.0F, 0.0F, -0.122173F, -0.244346F));
		return part;
	}

	private static PartDefinition boneHindShinR(PartDefinition parent) {
		PartDefinition part = parent.m_171599_("hind_shin_r", CubeListBuilder.m_171558_()
				.m_171514_(329, 190).m_171481_(-4.75F, -4.1F, -4.5F, 9.5F, 8.2F, 9.0F), PartPose.m_171419_(-5.0F, 4.0F, 4.0F));
		part.m_171599_("hind_shin_r_rot1", CubeListBuilder.m_171558_()
				.m_171514_(207, 238).m_171481_(-3.15F, -2.45F, -4.1F, 6.3F, 4.9F, 8.2F), PartPose.m_171423_(-2.0F, -2.3F, -1.0F, 0.0F, 0.0F, -0.174533F));
		return part;
	}

	private static PartDefinition boneHindPawR(PartDefinition parent) {
		PartDefinition part = parent.m_171599_("hind_paw_r", CubeListBuilder.m_171558_()
				.m_171514_(0, 173).m_171481_(-5.5F, -2.75F, -6.0F, 11.0F, 5.5F, 12.0F)
				.m_171514_(446, 250).m_171481_(-4.75F, -4.25F, -5.2F, 9.5F, 2.5F, 8.4F), PartPose.m_171419_(-1.0F, 4.0F, -3.0F));
		part.m_171599_("hind_paw_r_rot2", CubeListBuilder.m_171558_()
				.m_171514_(153, 260).m_171481_(-1.2F, -1.45F, -2.45F, 2.4F, 2.9F, 4.9F), PartPose.m_171423_(3.5F, 1.3F, -7.2F, 0.017453F, 0.0F, 0.0F));
		part.m_171599_("hind_paw_r_rot3", CubeListBuilder.m_171558_()
				.m_171514_(168, 260).m_171481_(-1.2F, -1.45F, -2.45F, 2.4F, 2.9F, 4.9F), PartPose.m_171423_(0.0F, 1.3F, -7.2F, 0.017453F, 0.0F, 0.0F));
		part.m_171599_("hind_paw_r_rot4", CubeListBuilder.m_171558_()
				.m_171514_(183, 260).m_171481_(-1.2F, -1.45F, -2.45F, 2.4F, 2.9F, 4.9F), PartPose.m_171423_(-3.5F, 1.3F, -7.2F, 0.017453F, 0.0F, 0.0F));
		return part;
	}

	/**
	 * Spire sits on top of the shell; its three children lean in different directions, giving a
	 * crooked peak rather than a mirrored one.
	 */
	private static PartDefinition boneShellSpire(PartDefinition parent) {
		PartDefinition part = parent.m_171599_("shell_spire", CubeListBuilder.m_171558_()
				.m_171514_(137, 211).m_171481_(-4.5F, -8.5F, -5.5F, 9.0F, 5.0F, 11.0F), PartPose.m_171419_(0.0F, -9.0F, -1.0F));
		part.m_171599_("shell_spire_rot1", CubeListBuilder.m_171558_()
				.m_171514_(100, 171).m_171481_(-2.75F, -6.25F, -3.0F, 5.5F, 12.5F, 6.0F), PartPose.m_171423_(1.2F, -11.0F, 1.0F, -0.20944F, 0.0F, -0.15708F));
		part.m_171599_("shell_spire_rot2", CubeListBuilder.m_171558_()
				.m_171514_(493, 232).m_171481_(-1.75F, -4.35F, -2.0F, 3.5F, 8.7F, 4.0F), PartPose.m_171423_(5.0F, -8.3F, 2.5F, -0.20944F, 0.139626F, 0.418879F));
		part.m_171599_("shell_spire_rot3", CubeListBuilder.m_171558_()
				.m_171514_(494, 218).m_171481_(-1.9F, -4.65F, -2.15F, 3.8F, 9.3F, 4.3F), PartPose.m_171423_(-4.0F, -8.6F, 5.0F, -0.383972F, 0.0F, -0.401426F));
		return part;
	}

	/**
	 * Hands the animation machinery the same part that the constructor resolved, so clips address
	 * bones under "root" by name.
	 */
	@Override
	public @NotNull ModelPart m_142109_() {
		return root;
	}

	/**
	 * The entity is passed straight through as a BeastAnimationSource, so entity-driven and
	 * other-source posing share one path.
	 */
	@Override
	public void m_6973_(@NotNull XuanyuanLongguiEntity entity, float limbSwing, float limbSwingAmount, float ageInTicks,
			float netHeadYaw, float headPitch) {
		setupAnimFrom(entity, limbSwing, limbSwingAmount, ageInTicks, netHeadYaw, headPitch);
	}

	/**
	 * Public so a caller can pose this model from a source other than the entity itself. Steps run
	 * in a fixed order: the source is wrapped, every part goes through m_233569_, one track is
	 * chosen and sampled, and then the baby scaling is applied.
	 */
	public void setupAnimFrom(@NotNull BeastAnimationSource ridingOriginal, float limbSwing, float limbSwingAmount, float ageInTicks,
			float netHeadYaw, float headPitch) {
		// Everything below reads from the wrapped source, including the track choice, the state
		// lookup, the speed and the baby flag; only the wrap call sees the argument directly.
		BeastAnimationSource source = BeastRidingAnimations.wrap(ridingOriginal);
		// Must come before the clip and the head scaling. The scaling multiplies the head's
		// current values, so without this pass restoring the baked pose each frame, 1.25 would
		// compound to 1.5625 on the next frame and keep growing.
		root.m_171331_().forEach(ModelPart::m_233569_);
		XuanyuanLongguiEntity.AnimationTrack track = visibleTrack(source);
		// A switch expression over the enum with no default must name every constant, so adding a
		// track to the enum forces a case here at compile time.
		AnimationDefinition clip = switch (track) {
			case IDLE -> XuanyuanLongguiIdleAnimations.IDLE;
			case WALK -> XuanyuanLongguiWalkAnimations.WALK;
			case SWIM -> XuanyuanLongguiSwimAnimations.SWIM;
			case BITE -> XuanyuanLongguiBiteAnimations.BITE;
			case TAIL_SWEEP -> XuanyuanLongguiTailSweepAnimations.TAIL_SWEEP;
			case SHELL_GUARD -> XuanyuanLongguiShellGuardAnimations.SHELL_GUARD;
			case TIDAL_ROAR -> XuanyuanLongguiTidalRoarAnimations.TIDAL_ROAR;
			case HEAVY_STOMP -> XuanyuanLongguiHeavyStompAnimations.HEAVY_STOMP;
			case HURT -> XuanyuanLongguiHurtAnimations.HURT;
			case DEATH -> XuanyuanLongguiDeathAnimations.DEATH;
			case CAST_TIDAL_BURST -> XuanyuanLongguiCastTidalBurstAnimations.CAST_TIDAL_BURST;
			case CAST_MOUNTAIN_SEAL -> XuanyuanLongguiCastMountainSealAnimations.CAST_MOUNTAIN_SEAL;
			case CAST_JADE_LANCES -> XuanyuanLongguiCastJadeLancesAnimations.CAST_JADE_LANCES;
			case FORWARD_LEAP -> XuanyuanLongguiForwardLeapAnimations.FORWARD_LEAP;
		};
		// A visually frozen entity keeps its pose by sampling at its own tick count.
		float visualAge = TimeStasisClientEffects.isEntityVisuallyFrozen(source.animationOwner())
				? source.animationOwner().f_19797_
				: ageInTicks;
		// The state is looked up again by the winning track's network id. If the winner was the
		// IDLE fallback and the source has no state for it, no clip is sampled.
		AnimationState state = source.animationStateForNetworkId(track.networkId());
		// With no state, the parts keep the pose from the pass above, and the head scaling below
		// still applies.
		if (state != null) {
			m_233385_(state, clip, visualAge, source.animationSpeed());
		}
		// Applied after the clip so it scales whatever the clip produced, not the rest pose.
		if (source.animationBaby()) {
			head.f_233553_ *= JUVENILE_HEAD_SCALE;
			head.f_233554_ *= JUVENILE_HEAD_SCALE;
			head.f_233555_ *= JUVENILE_HEAD_SCALE;
		}
	}

	/**
	 * Returns the first entry of VISUAL_PRIORITY whose state exists and passes m_216984_. If none
	 * qualifies, even IDLE, it still answers IDLE, so the caller always gets a track.
	 */
	private static XuanyuanLongguiEntity.AnimationTrack visibleTrack(BeastAnimationSource source) {
		for (XuanyuanLongguiEntity.AnimationTrack track : VISUAL_PRIORITY) {
			AnimationState state = source.animationStateForNetworkId(track.networkId());
			// A missing state counts the same as one that fails the check, so a source that knows
			// only some tracks simply never selects the others.
			if (state != null && state.m_216984_()) {
				return track;
			}
		}
		return XuanyuanLongguiEntity.AnimationTrack.IDLE;
	}

	/**
	 * Returns the jaw socket's position in the space of whatever matrix the stack held on entry.
	 * Example at rest with no rotation: the offsets add to y 24 - 18 - 3 - 3 + 5 + 2 = 7 and z 3 -
	 * 25 - 13 - 4 - 15.75 = -54.75 model units, which is about 0.44 and -3.42 after the divide by
	 * 16.
	 */
	public Vector3f mouthInRenderSpace(PoseStack poseStack) {
		// Paired with the call at the end so the caller's stack holds the same top entry
		// afterward; without the pair the walk's transforms would leak into later drawing.
		poseStack.m_85836_();
		// Composes each bone's current offset, rotation and any scale parent first. Dropping a
		// link such as neck would drop that bone's offset, and a bone's pose only matches the
		// frame if setupAnimFrom ran first.
		for (ModelPart part : mouthChain) {
			part.m_104299_(poseStack);
		}
		// Model units are sixteenths of the stack's units, so the socket is divided by 16 before
		// translating.
		poseStack.m_252880_(MOUTH_SOCKET.x() / 16.0F, MOUTH_SOCKET.y() / 16.0F, MOUTH_SOCKET.z() / 16.0F);
		// Transforming the zero vector by the top matrix yields just that matrix's translation
		// part, which is the socket's position after all the composed bone transforms.
		Vector3f position = poseStack.m_85850_().m_252922_().transformPosition(new Vector3f());
		poseStack.m_85849_();
		return position;
	}

	/**
	 * Draws the whole tree from root with the given light, overlay and tint, passing them
	 * unchanged to every part; the pose drawn is whatever setupAnimFrom last left on the parts.
	 */
	@Override
	public void m_7695_(@NotNull PoseStack poseStack, @NotNull VertexConsumer consumer, int packedLight,
			int packedOverlay, float red, float green, float blue, float alpha) {
		root.m_104306_(poseStack, consumer, packedLight, packedOverlay, red, green, blue, alpha);
	}
}
