/*
 * Builds the fixed part tree for a four-legged model with ears, neck ruffs and a five-bone tail,
 * and returns it as one LayerDefinition of size 128 by 128. create() is the only entry point: it
 * makes a new mesh, then calls one private helper per bone, passing each the part returned by its
 * parent's helper, so data flows strictly downward and a parent must be built before its children.
 * Each helper adds one named bone whose pose always has zero rotation, hangs the bone's boxes
 * under it as separately posed children, and returns the bone. The class holds no state and cannot
 * be instantiated.
 */
package com.teldavo.cultivation.client.model.qingqiu;

import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;

/**
 * 自上而下树形：{@code root} → 各骨 → {@code *_rot*} 长方体。
 */
public final class QingqiuBeast1Layer {

	/**
	 * Private and empty, so the class is used only through the static create(); every helper is
	 * static and changes nothing except the PartDefinition it is given.
	 */
	private QingqiuBeast1Layer() {
	}

	/**
	 * A new MeshDefinition is made on every call, so no two calls share parts. Each bone helper
	 * returns the bone it adds, and that return value is the only parent handle the next helper
	 * gets, which fixes the order: body before chest, chest before neck and legs, and so on.
	 * Helpers whose result is dropped (jaw, ears, ruffs, paws, the last tail bone) are leaves with
	 * nothing attached below them.
	 */
	public static LayerDefinition create() {
		MeshDefinition mesh = new MeshDefinition();
		// This top part of the mesh gets a single child, "root", and every other bone reaches the
		// mesh through it.
		PartDefinition root = mesh.m_171576_();

		// Only body is attached directly to r. The legs, neck and tail all reach root through
		// body.
		PartDefinition r = boneRoot(root);

		// Every bone pose here has zero rotation and only the leaf boxes are rotated, so a bone's
		// position is the plain sum of the offsets up its chain. Example for head: y = 24 − 4.7988
		// − 0.5332 − 0.5332 − 0.5332 = 17.6016 and z = 1.0664 − 2.9326 − 1.5996 − 1.333 = −4.7988,
		// while x stays 0.
		PartDefinition body = boneBody(r);
		PartDefinition chest = boneChest(body);
		PartDefinition neck = boneNeck(chest);
		PartDefinition head = boneHead(neck);
		// jaw, ear_l and ruff_l have no bones under them, so their returned parts are not kept.
		boneJaw(head);
		boneEarL(head);
		boneRuffL(neck);
		// Each front leg is a chain: the upper leg hangs from chest, the shin from the leg, and
		// the paw from the shin. The shin and paw offsets are therefore relative to the part
		// directly above them, not to chest.
		PartDefinition frontLegL = boneFrontLegL(chest);
		PartDefinition frontShinL = boneFrontShinL(frontLegL);
		boneFrontPawL(frontShinL);
		// Hind legs hang from body rather than chest, and follow the same leg, shin and paw order.
		PartDefinition hindLegL = boneHindLegL(body);
		PartDefinition hindShinL = boneHindShinL(hindLegL);
		boneHindPawL(hindShinL);

		// Right-side bones are added in the same order as the left ones. Each right helper is its
		// left twin with the bone's x offset negated and, on the rotated boxes, the y and z
		// rotations negated while the x rotation is kept. Box extents stay unchanged because each
		// mirrored box is centred on its own x origin (min x = −size/2, e.g. −1.178 with width
		// 2.356).
		boneEarR(head);
		boneRuffR(neck);
		PartDefinition frontLegR = boneFrontLegR(chest);
		PartDefinition frontShinR = boneFrontShinR(frontLegR);
		boneFrontPawR(frontShinR);
		PartDefinition hindLegR = boneHindLegR(body);
		PartDefinition hindShinR = boneHindShinR(hindLegR);
		boneHindPawR(hindShinR);

		// The tail is a five-bone chain off body. Each segment is placed relative to the one
		// before it, so changing tail_01_1's offset moves the whole tail.
		PartDefinition tail011 = boneTail011(body);
		PartDefinition tail012 = boneTail012(tail011);
		PartDefinition tail013 = boneTail013(tail012);
		PartDefinition tail014 = boneTail014(tail013);
		boneTail015(tail014);

		// Every integer pair passed before a box in this file fits inside the 128 by 128 size
		// given here. The largest values used are 123 (jaw_rot1) and 18.
		return LayerDefinition.m_171565_(mesh, 128, 128);
	}

	/** {@code root}：{@code origin: [0,24,0]}，{@code rotation: [0,0,0]} */
	private static PartDefinition boneRoot(PartDefinition r) {
		// root carries no boxes. Its only effect is the y offset of 24, which every other part
		// inherits through the tree.
		return r.m_171599_("root", CubeListBuilder.m_171558_(),
				PartPose.m_171423_(0.0F, 24.0F, 0.0F, 0.0F, 0.0F, 0.0F));
	}

	/** {@code body} */
	private static PartDefinition boneBody(PartDefinition parent) {
		// Unlike most bones, body holds a box of its own as well as its two rotated children. That
		// box is centred in x (−1.51745 with width 3.0349) but not in z, where it runs from
		// −1.11972 to 2.71932.
		PartDefinition body = parent.m_171599_("body",
				CubeListBuilder.m_171558_()
						.m_171514_(56, 0)
						.m_171481_(-1.51745F, -0.74648F, -1.11972F, 3.0349F, 1.75956F, 3.83904F),
				PartPose.m_171423_(0.0F, -4.7988F, 1.0664F, 0.0F, 0.0F, 0.0F));
		// The 0.034907 x tilt turns this box about its own offset (0, −0.3999, −0.3999) in body
		// space, not about body's pivot, because the rotation belongs to this child's pose.
		body.m_171599_("body_rot0",
				CubeListBuilder.m_171558_()
						.m_171514_(0, 0)
						.m_171481_(-2.0119F, -1.333F, -3.1992F, 4.0238F, 2.666F, 6.3984F),
				PartPose.m_171423_(0.0F, -0.3999F, -0.3999F, 0.034907F, 0.0F, 0.0F));
		// Tilted with the opposite sign to body_rot0 and set at the rear, 2.5327 behind body's
		// pivot.
		body.m_171599_("body_rot2",
				CubeListBuilder.m_171558_()
						.m_171514_(70, 0)
						.m_171481_(-1.9096F, -1.41298F, -1.41298F, 3.8192F, 2.82596F, 2.82596F),
				PartPose.m_171423_(0.0F, -0.2666F, 2.5327F, -0.087266F, 0.0F, 0.0F));
		return body;
	}

	/** {@code chest}：{@code origin: [0,-0.5332,-2.9326]}，{@code rotation: [0,0,0]} */
	private static PartDefinition boneChest(PartDefinition parent) {
		// chest is an empty pivot. Its three boxes step forward and downward (z −0.2666, −1.54628,
		// −1.89286; y 0, 0.95976, 2.10614), and their x tilt grows at each step (0.139626,
		// 0.20944, 0.296706).
		PartDefinition chest = parent.m_171599_("chest", CubeListBuilder.m_171558_(),
				PartPose.m_171423_(0.0F, -0.5332F, -2.9326F, 0.0F, 0.0F, 0.0F));
		chest.m_171599_("chest_rot0",
				CubeListBuilder.m_171558_()
						.m_171514_(41, 0)
						.m_171481_(-2.1142F, -1.67958F, -1.43964F, 4.2284F, 3.35916F, 2.87928F),
				PartPose.m_171423_(0.0F, 0.0F, -0.2666F, 0.139626F, 0.0F, 0.0F));
		chest.m_171599_("chest_rot1",
				CubeListBuilder.m_171558_()
						.m_171514_(76, 6)
						.m_171481_(-1.5004F, -1.37299F, -0.69316F, 3.0008F, 2.74598F, 1.38632F),
				PartPose.m_171423_(0.0F, 0.95976F, -1.54628F, 0.20944F, 0.0F, 0.0F));
		chest.m_171599_("chest_rot2",
				CubeListBuilder.m_171558_()
						.m_171514_(72, 15)
						.m_171481_(-0.80135F, -0.89311F, -0.46655F, 1.6027F, 1.78622F, 0.9331F),
				PartPose.m_171423_(0.0F, 2.10614F, -1.89286F, 0.296706F, 0.0F, 0.0F));
		return chest;
	}

	/** {@code neck}：{@code origin: [0,-0.5332,-1.5996]}，{@code rotation: [0,0,0]} */
	private static PartDefinition boneNeck(PartDefinition parent) {
		// The offsets are relative to chest, so neck sits at z −2.9326 − 1.5996 = −4.5322 from
		// body's pivot and 1.0664 above it.
		PartDefinition neck = parent.m_171599_("neck", CubeListBuilder.m_171558_(),
				PartPose.m_171423_(0.0F, -0.5332F, -1.5996F, 0.0F, 0.0F, 0.0F));
		neck.m_171599_("neck_rot0",
				CubeListBuilder.m_171558_()
						.m_171514_(84, 0)
						.m_171481_(-1.5686F, -1.34633F, -1.25302F, 3.1372F, 2.69266F, 2.50604F),
				PartPose.m_171423_(0.0F, -0.2666F, -0.31992F, 0.20944F, 0.0F, 0.0F));
		// Besides the x tilt, this box turns 0.785398 about z, a quarter of pi. Its depth of only
		// 0.10664 makes it a thin plate.
		neck.m_171599_("neck_rot1",
				CubeListBuilder.m_171558_()
						.m_171514_(96, 18)
						.m_171481_(-0.32395F, -0.31992F, -0.05332F, 0.6479F, 0.63984F, 0.10664F),
				PartPose.m_171423_(0.0F, 0.62651F, -1.58894F, 0.20944F, 0.0F, 0.785398F));
		return neck;
	}

	/** {@code head}：{@code origin: [0,-0.5332,-1.333]}，{@code rotation: [0,0,0]} */
	private static PartDefinition boneHead(PartDefinition parent) {
		// head holds two boxes directly, both well ahead of its pivot (min z −4.58855 and
		// −4.04101). All its other pieces are rotated children.
		PartDefinition head = parent.m_171599_("head",
				CubeListBuilder.m_171558_()
						.m_171514_(8, 18)
						.m_171481_(-0.75392F, -0.1767F, -4.58855F, 1.50784F, 0.87172F, 0.32984F)
						.m_171514_(16, 14)
						.m_171481_(-0.98952F, 1.34764F, -4.04101F, 1.97904F, 0.24502F, 2.08459F),
				PartPose.m_171423_(0.0F, -0.5332F, -1.333F, 0.0F, 0.0F, 0.0F));
		// This is the largest head box (5.04184 wide). It is centred in x and sits slightly above
		// and ahead of the pivot.
		head.m_171599_("head_rot0",
				CubeListBuilder.m_171558_()
						.m_171514_(21, 0)
						.m_171481_(-2.52092F, -2.02616F, -2.356F, 5.04184F, 4.05232F, 4.712F),
				PartPose.m_171423_(0.0F, -0.56544F, -0.56544F, 0.069813F, 0.0F, 0.0F));
		head.m_171599_("head_rot1",
				CubeListBuilder.m_171558_()
						.m_171514_(64, 6)
						.m_171481_(-1.69632F, -1.13088F, -1.22512F, 3.39264F, 2.26176F, 2.45024F),
				PartPose.m_171423_(0.0F, -1.50784F, -1.95548F, 0.15708F, 0.0F, 0.0F));
		head.m_171599_("head_rot2",
				CubeListBuilder.m_171558_()
						.m_171514_(72, 11)
						.m_171481_(-1.4136F, -1.03664F, -0.81801F, 2.8272F, 2.07328F, 1.63601F),
				PartPose.m_171423_(0.0F, 0.30628F, -2.94594F, -0.034907F, 0.0F, 0.0F));
		head.m_171599_("head_rot3",
				CubeListBuilder.m_171558_()
						.m_171514_(43, 15)
						.m_171481_(-1.10732F, -0.73036F, -0.63329F, 2.21464F, 1.46072F, 1.26659F),
				PartPose.m_171423_(0.0F, 0.56544F, -3.76395F, -0.05236F, 0.0F, 0.0F));
		// head_rot6 to head_rot12 sit at positive x, and head_rot13 to head_rot19 repeat them at
		// negative x with the same box and with x offset, y rotation and z rotation negated.
		// Changing one side means changing its partner as well: head_rot6 at x 2.5916 with
		// rotations (0, −0.296706, 0.314159) pairs with head_rot13 at −2.5916 with (0, 0.296706,
		// −0.314159).
		head.m_171599_("head_rot6",
				CubeListBuilder.m_171558_()
						.m_171514_(106, 0)
						.m_171481_(-0.98952F, -1.31936F, -1.50784F, 1.97904F, 2.63872F, 3.01568F),
				PartPose.m_171423_(2.5916F, 0.75392F, -1.22512F, 0.0F, -0.296706F, 0.314159F));
		head.m_171599_("head_rot7",
				CubeListBuilder.m_171558_()
						.m_171514_(0, 10)
						.m_171481_(-0.65968F, -1.0602F, -1.22512F, 1.31936F, 2.1204F, 2.45024F),
				PartPose.m_171423_(3.48688F, 1.13088F, -0.09424F, 0.244346F, -0.418879F, 0.610865F));
		head.m_171599_("head_rot8",
				CubeListBuilder.m_171558_()
						.m_171514_(56, 6)
						.m_171481_(-0.80104F, -1.36648F, -1.178F, 1.60208F, 2.73296F, 2.356F),
				PartPose.m_171423_(2.356F, -0.98952F, 0.0F, 0.0F, -0.20944F, 0.279253F));
		head.m_171599_("head_rot9",
				CubeListBuilder.m_171558_()
						.m_171514_(0, 15)
						.m_171481_(-0.91884F, -0.62434F, -0.87172F, 1.83768F, 1.24868F, 1.74344F),
				PartPose.m_171423_(1.70056F, -0.74544F, -2.63589F, 0.0F, -0.471239F, -0.038397F));
		// The 0.02356 depth makes this box a flat plate. It shares its rotation with head_rot9 and
		// head_rot11 and sits further forward (z −3.41191).
		head.m_171599_("head_rot10",
				CubeListBuilder.m_171558_()
						.m_171514_(0, 18)
						.m_171481_(-0.80104F, -0.72612F, -0.01178F, 1.60208F, 1.45224F, 0.02356F),
				PartPose.m_171423_(2.09934F, -0.82088F, -3.41191F, 0.0F, -0.471239F, -0.038397F));
		head.m_171599_("head_rot11",
				CubeListBuilder.m_171558_()
						.m_171514_(82, 18)
						.m_171481_(-0.83638F, -0.14136F, -0.15078F, 1.67276F, 0.28272F, 0.30157F),
				PartPose.m_171423_(2.06386F, -1.63506F, -3.26542F, 0.0F, -0.471239F, -0.038397F));
		head.m_171599_("head_rot12",
				CubeListBuilder.m_171558_()
						.m_171514_(90, 18)
						.m_171481_(-0.51832F, -0.15314F, -0.12251F, 1.03664F, 0.30628F, 0.24502F),
				PartPose.m_171423_(2.89788F, 0.44764F, -2.09684F, 0.0F, -0.628319F, 0.383972F));
		head.m_171599_("head_rot13",
				CubeListBuilder.m_171558_()
						.m_171514_(96, 0)
						.m_171481_(-0.98952F, -1.31936F, -1.50784F, 1.97904F, 2.63872F, 3.01568F),
				PartPose.m_171423_(-2.5916F, 0.75392F, -1.22512F, 0.0F, 0.296706F, -0.314159F));
		head.m_171599_("head_rot14",
				CubeListBuilder.m_171558_()
						.m_171514_(29, 9)
						.m_171481_(-0.65968F, -1.0602F, -1.22512F, 1.31936F, 2.1204F, 2.45024F),
				PartPose.m_171423_(-3.48688F, 1.13088F, -0.09424F, 0.244346F, 0.418879F, -0.610865F));
		head.m_171599_("head_rot15",
				CubeListBuilder.m_171558_()
						.m_171514_(116, 0)
						.m_171481_(-0.80104F, -1.36648F, -1.178F, 1.60208F, 2.73296F, 2.356F),
				PartPose.m_171423_(-2.356F, -0.98952F, 0.0F, 0.0F, 0.20944F, -0.279253F));
		head.m_171599_("head_rot16",
				CubeListBuilder.m_171558_()
						.m_171514_(56, 12)
						.m_171481_(-0.91884F, -0.62434F, -0.87172F, 1.83768F, 1.24868F, 1.74344F),
				PartPose.m_171423_(-1.70056F, -0.74544F, -2.63589F, 0.0F, 0.471239F, 0.038397F));
		head.m_171599_("head_rot17",
				CubeListBuilder.m_171558_()
						.m_171514_(4, 18)
						.m_171481_(-0.80104F, -0.72612F, -0.01178F, 1.60208F, 1.45224F, 0.02356F),
				PartPose.m_171423_(-2.09934F, -0.82088F, -3.41191F, 0.0F, 0.471239F, 0.038397F));
		head.m_171599_("head_rot18",
				CubeListBuilder.m_171558_()
						.m_171514_(86, 18)
						.m_171481_(-0.83638F, -0.14136F, -0.15078F, 1.67276F, 0.28272F, 0.30157F),
				PartPose.m_171423_(-2.06386F, -1.63506F, -3.26542F, 0.0F, 0.471239F, 0.038397F));
		head.m_171599_("head_rot19",
				CubeListBuilder.m_171558_()
						.m_171514_(93, 18)
						.m_171481_(-0.51832F, -0.15314F, -0.12251F, 1.03664F, 0.30628F, 0.24502F),
				PartPose.m_171423_(-2.89788F, 0.44764F, -2.09684F, 0.0F, 0.628319F, -0.383972F));
		// head_rot20 and head_rot21 lie on the centre line (x 0), so neither has a mirrored
		// partner. Both turn 0.785398 about z, and the smaller one sits just ahead of the larger
		// (z −3.64709 against −3.51515).
		head.m_171599_("head_rot20",
				CubeListBuilder.m_171558_()
						.m_171514_(60, 18)
						.m_171481_(-0.40052F, -0.589F, -0.08246F, 0.80104F, 1.178F, 0.16492F),
				PartPose.m_171423_(0.0F, -2.09684F, -3.51515F, 0.0F, 0.0F, 0.785398F));
		head.m_171599_("head_rot21",
				CubeListBuilder.m_171558_()
						.m_171514_(14, 18)
						.m_171481_(-0.16963F, -0.25916F, -0.04712F, 0.33926F, 0.51832F, 0.09424F),
				PartPose.m_171423_(0.0F, -2.11098F, -3.64709F, 0.0F, 0.0F, 0.785398F));
		return head;
	}

	/** {@code jaw}：{@code origin: [0,1.03664,-1.4136]}，{@code rotation: [0,0,0]} */
	private static PartDefinition boneJaw(PartDefinition head) {
		// jaw is a separate bone under head, with its pivot 1.03664 below and 1.4136 in front of
		// head's pivot. Its two boxes are placed relative to that pivot, not to head's.
		PartDefinition jaw = head.m_171599_("jaw", CubeListBuilder.m_171558_(),
				PartPose.m_171423_(0.0F, 1.03664F, -1.4136F, 0.0F, 0.0F, 0.0F));
		jaw.m_171599_("jaw_rot0",
				CubeListBuilder.m_171558_()
						.m_171514_(25, 14)
						.m_171481_(-1.0013F, -0.34162F, -1.04229F, 2.0026F, 0.68324F, 2.08459F),
				PartPose.m_171423_(0.0F, 0.75392F, -1.55873F, 0.017453F, 0.0F, 0.0F));
		// This box is tilted further than jaw_rot0 (0.261799 against 0.017453) and sits lower and
		// further back. Its integer pair 123, 17 is the highest first value in the file.
		jaw.m_171599_("jaw_rot1",
				CubeListBuilder.m_171558_()
						.m_171514_(123, 17)
						.m_171481_(-0.7657F, -0.51832F, -0.46177F, 1.5314F, 1.03664F, 0.92355F),
				PartPose.m_171423_(0.0F, 1.15444F, -0.81989F, 0.261799F, 0.0F, 0.0F));
		return jaw;
	}

	/** {@code ear_l}：{@code origin: [1.8848,-1.8848,0.4712]}，{@code rotation: [0,0,0]} */
	private static PartDefinition boneEarL(PartDefinition head) {
		// All ear_l boxes share the same y and z rotations (0.139626, 0.261799). Their backward x
		// tilt grows up the ear (−0.087266, −0.139626, −0.174533) as their y offset rises
		// (−1.31936, −3.15704, −4.3586).
		PartDefinition earL = head.m_171599_("ear_l", CubeListBuilder.m_171558_(),
				PartPose.m_171423_(1.8848F, -1.8848F, 0.4712F, 0.0F, 0.0F, 0.0F));
		earL.m_171599_("ear_l_rot0",
				CubeListBuilder.m_171558_()
						.m_171514_(41, 7)
						.m_171481_(-1.178F, -1.69632F, -0.80104F, 2.356F, 3.39264F, 1.60208F),
				PartPose.m_171423_(0.37696F, -1.31936F, -0.04712F, -0.087266F, 0.139626F, 0.261799F));
		earL.m_171599_("ear_l_rot1",
				CubeListBuilder.m_171558_()
						.m_171514_(103, 11)
						.m_171481_(-0.75392F, -1.13088F, -0.61256F, 1.50784F, 2.26176F, 1.22512F),
				PartPose.m_171423_(0.98952F, -3.15704F, 0.14136F, -0.139626F, 0.139626F, 0.261799F));
		earL.m_171599_("ear_l_rot2",
				CubeListBuilder.m_171558_()
						.m_171514_(106, 15)
						.m_171481_(-0.37696F, -0.57722F, -0.42408F, 0.75392F, 1.15444F, 0.84816F),
				PartPose.m_171423_(1.39004F, -4.3586F, 0.32984F, -0.174533F, 0.139626F, 0.261799F));
		// ear_l_rot3 and ear_l_rot4 are plates only 0.08482 deep. They sit in front of rot0 and
		// rot1 (z −0.87643 and −0.51832 against −0.04712 and 0.14136) and take the same tilts as
		// those boxes.
		earL.m_171599_("ear_l_rot3",
				CubeListBuilder.m_171558_()
						.m_171514_(110, 15)
						.m_171481_(-0.73036F, -1.13088F, -0.04241F, 1.46072F, 2.26176F, 0.08482F),
				PartPose.m_171423_(0.38638F, -1.2958F, -0.87643F, -0.087266F, 0.139626F, 0.261799F));
		earL.m_171599_("ear_l_rot4",
				CubeListBuilder.m_171558_()
						.m_171514_(12, 18)
						.m_171481_(-0.37696F, -0.65968F, -0.04241F, 0.75392F, 1.31936F, 0.08482F),
				PartPose.m_171423_(0.97067F, -2.92144F, -0.51832F, -0.139626F, 0.139626F, 0.261799F));
		return earL;
	}

	/** {@code ruff_l}：{@code origin: [1.705,0.2666,0.5332]}，{@code rotation: [0,0,0]} */
	private static PartDefinition boneRuffL(PartDefinition neck) {
		// ruff_l hangs from neck, not head. Its three boxes share their x and y rotations and
		// differ in z rotation only for the middle one (0.523599 against 0.366519).
		PartDefinition ruffL = neck.m_171599_("ruff_l", CubeListBuilder.m_171558_(),
				PartPose.m_171423_(1.705F, 0.2666F, 0.5332F, 0.0F, 0.0F, 0.0F));
		ruffL.m_171599_("ruff_l_rot0",
				CubeListBuilder.m_171558_()
						.m_171514_(121, 6)
						.m_171481_(-0.8184F, -1.03974F, -0.90644F, 1.6368F, 2.07948F, 1.81288F),
				PartPose.m_171423_(0.4092F, -0.5332F, -0.29326F, 0.226893F, 0.122173F, 0.366519F));
		ruffL.m_171599_("ruff_l_rot1",
				CubeListBuilder.m_171558_()
						.m_171514_(49, 7)
						.m_171481_(-0.7161F, -0.94643F, -0.83979F, 1.4322F, 1.89286F, 1.67958F),
				PartPose.m_171423_(0.7161F, 0.58652F, 0.05332F, 0.226893F, 0.122173F, 0.523599F));
		ruffL.m_171599_("ruff_l_rot2",
				CubeListBuilder.m_171558_()
						.m_171514_(78, 15)
						.m_171481_(-0.6138F, -0.74648F, -0.69316F, 1.2276F, 1.49296F, 1.38632F),
				PartPose.m_171423_(0.2387F, 1.57294F, 0.29326F, 0.226893F, 0.122173F, 0.366519F));
		return ruffL;
	}

	/** {@code front_leg_l}：{@code origin: [1.705,0.7998,-0.2666]}，{@code rotation: [0,0,0]} */
	private static PartDefinition boneFrontLegL(PartDefinition chest) {
		// The bone is an empty pivot. Its single box is moved down 1.05307, so the box's top lies
		// at 1.05307 − 1.27968 = −0.22661, just above the pivot, before its small x tilt is
		// applied.
		PartDefinition frontLegL = chest.m_171599_("front_leg_l", CubeListBuilder.m_171558_(),
				PartPose.m_171423_(1.705F, 0.7998F, -0.2666F, 0.0F, 0.0F, 0.0F));
		frontLegL.m_171599_("front_leg_l_rot0",
				CubeListBuilder.m_171558_()
						.m_171514_(115, 11)
						.m_171481_(-0.6479F, -1.27968F, -0.62651F, 1.2958F, 2.55936F, 1.25302F),
				PartPose.m_171423_(0.0F, 1.05307F, 0.0F, 0.10472F, 0.0F, 0.0F));
		return frontLegL;
	}

	/** {@code front_shin_l}：{@code origin: [0,2.2661,-0.2666]}，{@code rotation: [0,0,0]} */
	private static PartDefinition boneFrontShinL(PartDefinition frontLegL) {
		// The shin pivot is 2.2661 below the leg pivot, close to the bottom of the leg box
		// (1.05307 + 1.27968 = 2.33275). The two boxes therefore meet with a slight overlap.
		PartDefinition frontShinL = frontLegL.m_171599_("front_shin_l", CubeListBuilder.m_171558_(),
				PartPose.m_171423_(0.0F, 2.2661F, -0.2666F, 0.0F, 0.0F, 0.0F));
		frontShinL.m_171599_("front_shin_l_rot0",
				CubeListBuilder.m_171558_()
						.m_171514_(38, 16)
						.m_171481_(-0.4774F, -1.02641F, -0.3999F, 0.9548F, 2.05282F, 0.7998F),
				PartPose.m_171423_(0.0F, 0.73315F, 0.0F, 0.05236F, 0.0F, 0.0F));
		return frontShinL;
	}

	/** {@code front_paw_l}：{@code origin: [0,1.67958,-0.5332]}，{@code rotation: [0,0,0]} */
	private static PartDefinition boneFrontPawL(PartDefinition frontShinL) {
		// front_paw_l holds the pad and three toes directly. The toes have the same size and
		// differ only in x, 0.39215 apart (0.24552 − (−0.14663)); since each toe is 0.29326 wide,
		// neighbours are 0.09889 apart. Together the toes span −0.53878 to 0.53878, which lets the
		// right paw reuse them unchanged.
		PartDefinition frontPawL = frontShinL.m_171599_("front_paw_l",
				CubeListBuilder.m_171558_()
						.m_171514_(121, 14)
						.m_171481_(-0.70757F, -0.42656F, -0.83979F, 1.41515F, 1.01308F, 1.67958F)
						.m_171514_(48, 18)
						.m_171481_(0.24552F, -0.15329F, -0.99309F, 0.29326F, 0.65317F, 0.41323F)
						.m_171514_(50, 18)
						.m_171481_(-0.14663F, -0.15329F, -0.99309F, 0.29326F, 0.65317F, 0.41323F)
						.m_171514_(52, 18)
						.m_171481_(-0.53878F, -0.15329F, -0.99309F, 0.29326F, 0.65317F, 0.41323F),
				PartPose.m_171423_(0.0F, 1.67958F, -0.5332F, 0.0F, 0.0F, 0.0F));
		// This box is raised 0.30659 and set back 0.23994 from the paw pivot with a small x tilt,
		// so it sits above and behind the pad box.
		frontPawL.m_171599_("front_paw_l_rot1",
				CubeListBuilder.m_171558_()
						.m_171514_(19, 17)
						.m_171481_(-0.63085F, -0.30659F, -0.54653F, 1.2617F, 0.61318F, 1.09306F),
				PartPose.m_171423_(0.0F, -0.30659F, 0.23994F, 0.10472F, 0.0F, 0.0F));
		return frontPawL;
	}

	/** {@code hind_leg_l}：{@code origin: [1.705,0,1.8662]}，{@code rotation: [0,0,0]} */
	private static PartDefinition boneHindLegL(PartDefinition body) {
		// The offset is measured from body's pivot, 1.8662 to the rear. The thigh box tilts
		// backward (−0.331613 about x), the opposite sign to the front leg's box.
		PartDefinition hindLegL = body.m_171599_("hind_leg_l", CubeListBuilder.m_171558_(),
				PartPose.m_171423_(1.705F, 0.0F, 1.8662F, 0.0F, 0.0F, 0.0F));
		hindLegL.m_171599_("hind_leg_l_rot0",
				CubeListBuilder.m_171558_()
						.m_171514_(8, 10)
						.m_171481_(-0.86955F, -1.35966F, -0.95976F, 1.7391F, 2.71932F, 1.91952F),
				PartPose.m_171423_(0.0F, 1.03974F, 0.2666F, -0.331613F, 0.0F, 0.0F));
		return hindLegL;
	}

	/** {@code hind_shin_l}：{@code origin: [0,2.3994,1.0664]}，{@code rotation: [0,0,0]} */
	private static PartDefinition boneHindShinL(PartDefinition hindLegL) {
		// The shin sits 1.0664 behind the thigh pivot, and the hind paw then moves 1.0664 forward.
		// The paw pivot therefore ends at the same z as hind_leg_l's pivot, 2.3994 + 1.81288 =
		// 4.21228 below it.
		PartDefinition hindShinL = hindLegL.m_171599_("hind_shin_l", CubeListBuilder.m_171558_(),
				PartPose.m_171423_(0.0F, 2.3994F, 1.0664F, 0.0F, 0.0F, 0.0F));
		hindShinL.m_171599_("hind_shin_l_rot0",
				CubeListBuilder.m_171558_()
						.m_171514_(68, 16)
						.m_171481_(-0.4774F, -1.02641F, -0.3999F, 0.9548F, 2.05282F, 0.7998F),
				PartPose.m_171423_(0.0F, 0.86645F, -0.31992F, 0.401426F, 0.0F, 0.0F));
		return hindShinL;
	}

	/** {@code hind_paw_l}：{@code origin: [0,1.81288,-1.0664]}，{@code rotation: [0,0,0]} */
	private static PartDefinition boneHindPawL(PartDefinition hindShinL) {
		// The pad and toe boxes match front_paw_l apart from their integer pairs.
		PartDefinition hindPawL = hindShinL.m_171599_("hind_paw_l",
				CubeListBuilder.m_171558_()
						.m_171514_(50, 15)
						.m_171481_(-0.70757F, -0.42656F, -0.83979F, 1.41515F, 1.01308F, 1.67958F)
						.m_171514_(62, 18)
						.m_171481_(0.24552F, -0.15329F, -0.99308F, 0.29326F, 0.65317F, 0.41323F)
						.m_171514_(72, 18)
						.m_171481_(-0.14663F, -0.15329F, -0.99308F, 0.29326F, 0.65317F, 0.41323F)
						.m_171514_(74, 18)
						.m_171481_(-0.53878F, -0.15329F, -0.99308F, 0.29326F, 0.65317F, 0.41323F),
				PartPose.m_171423_(0.0F, 1.81288F, -1.0664F, 0.0F, 0.0F, 0.0F));
		hindPawL.m_171599_("hind_paw_l_rot1",
				CubeListBuilder.m_171558_()
						.m_171514_(29, 17)
						.m_171481_(-0.63085F, -0.30659F, -0.54653F, 1.2617F, 0.61318F, 1.09306F),
				PartPose.m_171423_(0.0F, -0.30659F, 0.23994F, 0.10472F, 0.0F, 0.0F));
		return hindPawL;
	}

	/** {@code ear_r}：{@code origin: [-1.8848,-1.8848,0.4712]}，{@code rotation: [0,0,0]} */
	private static PartDefinition boneEarR(PartDefinition head) {
		// Every pose here is the matching ear_l pose with the x offset and the y and z rotations
		// negated. The boxes are the same and only the integer pairs differ.
		PartDefinition earR = head.m_171599_("ear_r", CubeListBuilder.m_171558_(),
				PartPose.m_171423_(-1.8848F, -1.8848F, 0.4712F, 0.0F, 0.0F, 0.0F));
		earR.m_171599_("ear_r_rot0",
				CubeListBuilder.m_171558_()
						.m_171514_(21, 9)
						.m_171481_(-1.178F, -1.69632F, -0.80104F, 2.356F, 3.39264F, 1.60208F),
				PartPose.m_171423_(-0.37696F, -1.31936F, -0.04712F, -0.087266F, -0.139626F, -0.261799F));
		earR.m_171599_("ear_r_rot1",
				CubeListBuilder.m_171558_()
						.m_171514_(109, 11)
						.m_171481_(-0.75392F, -1.13088F, -0.61256F, 1.50784F, 2.26176F, 1.22512F),
				PartPose.m_171423_(-0.98952F, -3.15704F, 0.14136F, -0.139626F, -0.139626F, -0.261799F));
		earR.m_171599_("ear_r_rot2",
				CubeListBuilder.m_171558_()
						.m_171514_(114, 15)
						.m_171481_(-0.37696F, -0.57722F, -0.42408F, 0.75392F, 1.15444F, 0.84816F),
				PartPose.m_171423_(-1.39004F, -4.3586F, 0.32984F, -0.174533F, -0.139626F, -0.261799F));
		earR.m_171599_("ear_r_rot3",
				CubeListBuilder.m_171558_()
						.m_171514_(34, 16)
						.m_171481_(-0.73036F, -1.13088F, -0.04241F, 1.46072F, 2.26176F, 0.08482F),
				PartPose.m_171423_(-0.38638F, -1.2958F, -0.87643F, -0.087266F, -0.139626F, -0.261799F));
		earR.m_171599_("ear_r_rot4",
				CubeListBuilder.m_171558_()
						.m_171514_(46, 18)
						.m_171481_(-0.37696F, -0.65968F, -0.04241F, 0.75392F, 1.31936F, 0.08482F),
				PartPose.m_171423_(-0.97067F, -2.92144F, -0.51832F, -0.139626F, -0.139626F, -0.261799F));
		return earR;
	}

	/** {@code ruff_r}：{@code origin: [-1.705,0.2666,0.5332]}，{@code rotation: [0,0,0]} */
	private static PartDefinition boneRuffR(PartDefinition neck) {
		// This is a mirror of ruff_l in the same way. The middle box's z rotation −0.523599 still
		// differs from the other two.
		PartDefinition ruffR = neck.m_171599_("ruff_r", CubeListBuilder.m_171558_(),
				PartPose.m_171423_(-1.705F, 0.2666F, 0.5332F, 0.0F, 0.0F, 0.0F));
		ruffR.m_171599_("ruff_r_rot0",
				CubeListBuilder.m_171558_()
						.m_171514_(121, 10)
						.m_171481_(-0.8184F, -1.03974F, -0.90644F, 1.6368F, 2.07948F, 1.81288F),
				PartPose.m_171423_(-0.4092F, -0.5332F, -0.29326F, 0.226893F, -0.122173F, -0.366519F));
		ruffR.m_171599_("ruff_r_rot1",
				CubeListBuilder.m_171558_()
						.m_171514_(49, 11)
						.m_171481_(-0.7161F, -0.94643F, -0.83979F, 1.4322F, 1.89286F, 1.67958F),
				PartPose.m_171423_(-0.7161F, 0.58652F, 0.05332F, 0.226893F, -0.122173F, -0.523599F));
		ruffR.m_171599_("ruff_r_rot2",
				CubeListBuilder.m_171558_()
						.m_171514_(84, 15)
						.m_171481_(-0.6138F, -0.74648F, -0.69316F, 1.2276F, 1.49296F, 1.38632F),
				PartPose.m_171423_(-0.2387F, 1.57294F, 0.29326F, 0.226893F, -0.122173F, -0.366519F));
		return ruffR;
	}

	/** {@code front_leg_r}：{@code origin: [-1.705,0.7998,-0.2666]}，{@code rotation: [0,0,0]} */
	private static PartDefinition boneFrontLegR(PartDefinition chest) {
		// Only the bone's x offset differs from front_leg_l. The box pose is identical because it
		// rotates only about x, which mirroring leaves unchanged.
		PartDefinition frontLegR = chest.m_171599_("front_leg_r", CubeListBuilder.m_171558_(),
				PartPose.m_171423_(-1.705F, 0.7998F, -0.2666F, 0.0F, 0.0F, 0.0F));
		frontLegR.m_171599_("front_leg_r_rot0",
				CubeListBuilder.m_171558_()
						.m_171514_(37, 12)
						.m_171481_(-0.6479F, -1.27968F, -0.62651F, 1.2958F, 2.55936F, 1.25302F),
				PartPose.m_171423_(0.0F, 1.05307F, 0.0F, 0.10472F, 0.0F, 0.0F));
		return frontLegR;
	}

	/** {@code front_shin_r}：{@code origin: [0,2.2661,-0.2666]}，{@code rotation: [0,0,0]} */
	private static PartDefinition boneFrontShinR(PartDefinition frontLegR) {
		PartDefinition frontShinR = frontLegR.m_171599_("front_shin_r", CubeListBuilder.m_171558_(),
				PartPose.m_171423_(0.0F, 2.2661F, -0.2666F, 0.0F, 0.0F, 0.0F));
		frontShinR.m_171599_("front_shin_r_rot0",
				CubeListBuilder.m_171558_()
						.m_171514_(64, 16)
						.m_171481_(-0.4774F, -1.02641F, -0.3999F, 0.9548F, 2.05282F, 0.7998F),
				PartPose.m_171423_(0.0F, 0.73315F, 0.0F, 0.05236F, 0.0F, 0.0F));
		return frontShinR;
	}

	/** {@code front_paw_r}：{@code origin: [0,1.67958,-0.5332]}，{@code rotation: [0,0,0]} */
	private static PartDefinition boneFrontPawR(PartDefinition frontShinR) {
		// Pad and toes are as in front_paw_l. The toe set is symmetric about x, so no toe offset
		// needs negating.
		PartDefinition frontPawR = frontShinR.m_171599_("front_paw_r",
				CubeListBuilder.m_171558_()
						.m_171514_(8, 15)
						.m_171481_(-0.70758F, -0.42656F, -0.83979F, 1.41515F, 1.01308F, 1.67958F)
						.m_171514_(54, 18)
						.m_171481_(0.24552F, -0.15329F, -0.99309F, 0.29326F, 0.65317F, 0.41323F)
						.m_171514_(56, 18)
						.m_171481_(-0.14663F, -0.15329F, -0.99309F, 0.29326F, 0.65317F, 0.41323F)
						.m_171514_(58, 18)
						.m_171481_(-0.53878F, -0.15329F, -0.99309F, 0.29326F, 0.65317F, 0.41323F),
				PartPose.m_171423_(0.0F, 1.67958F, -0.5332F, 0.0F, 0.0F, 0.0F));
		frontPawR.m_171599_("front_paw_r_rot1",
				CubeListBuilder.m_171558_()
						.m_171514_(24, 17)
						.m_171481_(-0.63085F, -0.30659F, -0.54653F, 1.2617F, 0.61318F, 1.09306F),
				PartPose.m_171423_(0.0F, -0.30659F, 0.23994F, 0.10472F, 0.0F, 0.0F));
		return frontPawR;
	}

	/** {@code hind_leg_r}：{@code origin: [-1.705,0,1.8662]}，{@code rotation: [0,0,0]} */
	private static PartDefinition boneHindLegR(PartDefinition body) {
		// As with the front legs, only the bone's x offset is negated. The thigh box pose rotates
		// only about x and is copied unchanged.
		PartDefinition hindLegR = body.m_171599_("hind_leg_r", CubeListBuilder.m_171558_(),
				PartPose.m_171423_(-1.705F, 0.0F, 1.8662F, 0.0F, 0.0F, 0.0F));
		hindLegR.m_171599_("hind_leg_r_rot0",
				CubeListBuilder.m_171558_()
						.m_171514_(64, 11)
						.m_171481_(-0.86955F, -1.35966F, -0.95976F, 1.7391F, 2.71932F, 1.91952F),
				PartPose.m_171423_(0.0F, 1.03974F, 0.2666F, -0.331613F, 0.0F, 0.0F));
		return hindLegR;
	}

	/** {@code hind_shin_r}：{@code origin: [0,2.3994,1.0664]}，{@code rotation: [0,0,0]} */
	private static PartDefinition boneHindShinR(PartDefinition hindLegR) {
		// This matches hind_shin_l exactly, because its box rotates only about x.
		PartDefinition hindShinR = hindLegR.m_171599_("hind_shin_r", CubeListBuilder.m_171558_(),
				PartPose.m_171423_(0.0F, 2.3994F, 1.0664F, 0.0F, 0.0F, 0.0F));
		hindShinR.m_171599_("hind_shin_r_rot0",
				CubeListBuilder.m_171558_()
						.m_171514_(15, 17)
						.m_171481_(-0.4774F, -1.02641F, -0.3999F, 0.9548F, 2.05282F, 0.7998F),
				PartPose.m_171423_(0.0F, 0.86645F, -0.31992F, 0.401426F, 0.0F, 0.0F));
		return hindShinR;
	}

	/** {@code hind_paw_r}：{@code origin: [0,1.81288,-1.0664]}，{@code rotation: [0,0,0]} */
	private static PartDefinition boneHindPawR(PartDefinition hindShinR) {
		PartDefinition hindPawR = hindShinR.m_171599_("hind_paw_r",
				CubeListBuilder.m_171558_()
						.m_171514_(57, 15)
						.m_171481_(-0.70758F, -0.42656F, -0.83979F, 1.41515F, 1.01308F, 1.67958F)
						.m_171514_(76, 18)
						.m_171481_(0.24552F, -0.15329F, -0.99308F, 0.29326F, 0.65317F, 0.41323F)
						.m_171514_(78, 18)
						.m_171481_(-0.14663F, -0.15329F, -0.99308F, 0.29326F, 0.65317F, 0.41323F)
						.m_171514_(80, 18)
						.m_171481_(-0.53878F, -0.15329F, -0.99308F, 0.29326F, 0.65317F, 0.41323F),
				PartPose.m_171423_(0.0F, 1.81288F, -1.0664F, 0.0F, 0.0F, 0.0F));
		hindPawR.m_171599_("hind_paw_r_rot1",
				CubeListBuilder.m_171558_()
						.m_171514_(118, 17)
						.m_171481_(-0.63085F, -0.30659F, -0.54653F, 1.2617F, 0.61318F, 1.09306F),
				PartPose.m_171423_(0.0F, -0.30659F, 0.23994F, 0.10472F, 0.0F, 0.0F));
		return hindPawR;
	}

	/** {@code tail_01_1}：{@code origin: [0,-0.70649,3.62576]}，{@code rotation: [0,0,0]} */
	private static PartDefinition boneTail011(PartDefinition body) {
		// The first tail bone sits above and well behind body's pivot. Its boxes turn about 0.94
		// to 0.99 about x and negatively about y, so the tail rises and leans toward negative x.
		// No tail pose uses z rotation.
		PartDefinition tail011 = body.m_171599_("tail_01_1", CubeListBuilder.m_171558_(),
				PartPose.m_171423_(0.0F, -0.70649F, 3.62576F, 0.0F, 0.0F, 0.0F));
		tail011.m_171599_("tail_01_1_rot0",
				CubeListBuilder.m_171558_()
						.m_171514_(96, 15)
						.m_171481_(-0.4991F, -0.48443F, -0.60875F, 0.9982F, 0.96886F, 1.21751F),
				PartPose.m_171423_(-0.10508F, -0.38533F, 0.26079F, 0.940437F, -0.383012F, 0.0F));
		tail011.m_171599_("tail_01_1_rot1",
				CubeListBuilder.m_171558_()
						.m_171514_(101, 15)
						.m_171481_(-0.51953F, -0.50182F, -0.60649F, 1.03905F, 1.00365F, 1.21298F),
				PartPose.m_171423_(-0.31939F, -1.16716F, 0.75872F, 0.988468F, -0.431686F, 0.0F));
		return tail011;
	}

	/** {@code tail_01_2}：{@code origin: [-0.42863,-1.56366,0.99586]}，{@code rotation: [0,0,0]} */
	private static PartDefinition boneTail012(PartDefinition tail011) {
		// The offset is relative to tail_01_1, so in body space this bone sits at (−0.42863,
		// −0.70649 − 1.56366, 3.62576 + 0.99586) = (−0.42863, −2.27015, 4.62162).
		PartDefinition tail012 = tail011.m_171599_("tail_01_2", CubeListBuilder.m_171558_(),
				PartPose.m_171423_(-0.42863F, -1.56366F, 0.99586F, 0.0F, 0.0F, 0.0F));
		tail012.m_171599_("tail_01_2_rot0",
				CubeListBuilder.m_171558_()
						.m_171514_(90, 15)
						.m_171481_(-0.71096F, -0.68272F, -0.72989F, 1.42192F, 1.36545F, 1.45978F),
				PartPose.m_171423_(-0.14959F, -0.5316F, 0.22978F, 1.094621F, -0.577092F, 0.0F));
		tail012.m_171599_("tail_01_2_rot1",
				CubeListBuilder.m_171558_()
						.m_171514_(89, 11)
						.m_171481_(-0.87147F, -0.82038F, -0.73095F, 1.74294F, 1.64076F, 1.4619F),
				PartPose.m_171423_(-0.45008F, -1.61365F, 0.64196F, 1.164647F, -0.691151F, 0.0F));
		return tail012;
	}

	/** {@code tail_01_3}：{@code origin: [-0.60098,-2.16411,0.82436]}，{@code rotation: [0,0,0]} */
	private static PartDefinition boneTail013(PartDefinition tail012) {
		// This is the longest segment, with four boxes. Their y offsets step by about 1.25 each
		// (−0.61091, −1.84429, −3.11191, −4.36993), and the box sizes first grow and then ease
		// off.
		PartDefinition tail013 = tail012.m_171599_("tail_01_3", CubeListBuilder.m_171558_(),
				PartPose.m_171423_(-0.60098F, -2.16411F, 0.82436F, 0.0F, 0.0F, 0.0F));
		tail013.m_171599_("tail_01_3_rot0",
				CubeListBuilder.m_171558_()
						.m_171514_(81, 11)
						.m_171481_(-1.11928F, -1.02417F, -0.78326F, 2.23857F, 2.04833F, 1.56651F),
				PartPose.m_171423_(-0.15921F, -0.61091F, 0.16093F, 1.215934F, -0.780037F, 0.0F));
		tail013.m_171599_("tail_01_3_rot1",
				CubeListBuilder.m_171558_()
						.m_171514_(85, 6)
						.m_171481_(-1.35302F, -1.21334F, -0.79106F, 2.70603F, 2.42668F, 1.58211F),
				PartPose.m_171423_(-0.46866F, -1.84429F, 0.47885F, 1.234918F, -0.763445F, 0.0F));
		tail013.m_171599_("tail_01_3_rot2",
				CubeListBuilder.m_171558_()
						.m_171514_(94, 6)
						.m_171481_(-1.38607F, -1.23948F, -0.82022F, 2.77214F, 2.47896F, 1.64044F),
				PartPose.m_171423_(-0.76133F, -3.11191F, 0.82945F, 1.214181F, -0.634203F, 0.0F));
		tail013.m_171599_("tail_01_3_rot3",
				CubeListBuilder.m_171558_()
						.m_171514_(103, 6)
						.m_171481_(-1.31537F, -1.1879F, -0.87046F, 2.63075F, 2.3758F, 1.74093F),
				PartPose.m_171423_(-1.02689F, -4.36993F, 1.27275F, 1.147872F, -0.465128F, 0.0F));
		return tail013;
	}

	/** {@code tail_01_4}：{@code origin: [-1.15295,-4.99436,1.52394]}，{@code rotation: [0,0,0]} */
	private static PartDefinition boneTail014(PartDefinition tail013) {
		// Box widths shrink along this segment from 2.07824 to 0.56744, and the x tilt falls from
		// 1.029837 to 0.748108, so the tail tapers and flattens toward its end. The last box is
		// only 0.0734 deep.
		PartDefinition tail014 = tail013.m_171599_("tail_01_4", CubeListBuilder.m_171558_(),
				PartPose.m_171423_(-1.15295F, -4.99436F, 1.52394F, 0.0F, 0.0F, 0.0F));
		tail014.m_171599_("tail_01_4_rot0",
				CubeListBuilder.m_171558_()
						.m_171514_(112, 6)
						.m_171481_(-1.03912F, -0.94869F, -1.15381F, 2.07824F, 1.89738F, 2.30761F),
				PartPose.m_171423_(-0.15446F, -0.82987F, 0.474F, 1.029837F, -0.31502F, 0.0F));
		tail014.m_171599_("tail_01_4_rot1",
				CubeListBuilder.m_171558_()
						.m_171514_(96, 11)
						.m_171481_(-0.66175F, -0.59847F, -0.91453F, 1.32352F, 1.19693F, 1.82905F),
				PartPose.m_171423_(-0.42245F, -2.28329F, 1.43212F, 0.891576F, -0.227194F, 0.0F));
		tail014.m_171599_("tail_01_4_rot2",
				CubeListBuilder.m_171558_()
						.m_171514_(42, 18)
						.m_171481_(-0.37032F, -0.31854F, -0.49666F, 0.74063F, 0.63709F, 0.99332F),
				PartPose.m_171423_(-0.58889F, -3.18436F, 2.19523F, 0.789855F, -0.193613F, 0.0F));
		tail014.m_171599_("tail_01_4_rot3",
				CubeListBuilder.m_171558_()
						.m_171514_(98, 18)
						.m_171481_(-0.28372F, -0.24196F, -0.0367F, 0.56744F, 0.48393F, 0.0734F),
				PartPose.m_171423_(-0.65932F, -3.55335F, 2.55606F, 0.748108F, -0.180594F, 0.0F));
		return tail014;
	}

	/** {@code tail_01_5}：{@code origin: [-0.66364,-3.57564,2.57969]}，{@code rotation: [0,0,0]} */
	private static PartDefinition boneTail015(PartDefinition tail014) {
		// The final segment's offset lands close to tail_01_4_rot3's offset (−0.65932, −3.55335,
		// 2.55606), so its boxes continue from that box. Their widths roughly halve at each step
		// (0.34144, 0.18064, 0.08302, 0.04563).
		PartDefinition tail015 = tail014.m_171599_("tail_01_5", CubeListBuilder.m_171558_(),
				PartPose.m_171423_(-0.66364F, -3.57564F, 2.57969F, 0.0F, 0.0F, 0.0F));
		tail015.m_171599_("tail_01_5_rot0",
				CubeListBuilder.m_171558_()
						.m_171514_(100, 18)
						.m_171481_(-0.17072F, -0.14313F, -0.25469F, 0.34144F, 0.28627F, 0.50938F),
				PartPose.m_171423_(-0.03197F, -0.15092F, 0.19183F, 0.659941F, -0.165143F, 0.0F));
		tail015.m_171599_("tail_01_5_rot1",
				CubeListBuilder.m_171558_()
						.m_171514_(102, 18)
						.m_171481_(-0.09031F, -0.07343F, -0.17097F, 0.18064F, 0.14684F, 0.34193F),
				PartPose.m_171423_(-0.0847F, -0.39257F, 0.51679F, 0.592704F, -0.154682F, 0.0F));
		tail015.m_171599_("tail_01_5_rot2",
				CubeListBuilder.m_171558_()
						.m_171514_(104, 18)
						.m_171481_(-0.0415F, -0.03329F, -0.10384F, 0.08302F, 0.06659F, 0.20769F),
				PartPose.m_171423_(-0.11763F, -0.53727F, 0.72754F, 0.601667F, -0.155552F, 0.0F));
		tail015.m_171599_("tail_01_5_rot3",
				CubeListBuilder.m_171558_()
						.m_171514_(105, 18)
						.m_171481_(-0.02281F, -0.01826F, -0.03183F, 0.04563F, 0.03651F, 0.06367F),
				PartPose.m_171423_(-0.13344F, -0.60772F, 0.82802F, 0.619634F, -0.157918F, 0.0F));
		return tail015;
	}
}
