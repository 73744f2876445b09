/*
 * Builds the bone tree for a player-shaped model that carries two ears and nine tails, and packs
 * it into a LayerDefinition. create is the only entry point. It makes a MeshDefinition, then calls
 * one private builder per bone. Each builder takes its parent PartDefinition and returns the new
 * child, so the next call can hang from it. Holder bones carry no box and no rotation, and every
 * visible box sits in its own separately posed child whose fixed pose shapes the curve. All nine
 * tail chains fan out from one shared anchor on the body, and the eight outer chains form
 * left/right pairs whose numbers are exact mirror images.
 */
package com.teldavo.cultivation.client.model.qingqiu;

import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;

/**
 * Mesh of the nine-tailed player model: two ears on the head and nine tail chains
 * of six bones each on the body, on a 256x256 texture.
 */
public final class QingqiuPlayer9Layer {

	/**
	 * Private and empty so the class is never instantiated; all it offers is the static create
	 * method. No state is kept between calls, so every call builds a fresh, independent mesh from
	 * the same constants.
	 */
	private QingqiuPlayer9Layer() {
	}

	/**
	 * Builds the tree top-down and returns it together with the sheet size. The call order is
	 * forced by the data flow: each builder needs the PartDefinition returned by its parent's
	 * builder, so a parent must be built before its children. Sibling chains could be built in any
	 * order. The result holds 60 boneless holders (root, body, head, anchor, two ears and 54 tail
	 * segments) and 154 boxed children: 5 per ear and 16 per tail, since segments one to four
	 * carry three boxes and segments five and six carry two, so 9 x 16 + 2 x 5 = 154.
	 */
	public static LayerDefinition create() {
		MeshDefinition mesh = new MeshDefinition();
		// parts is the top PartDefinition of this mesh. Only the root bone is attached to it
		// directly; every other bone hangs somewhere below root.
		PartDefinition parts = mesh.m_171576_();
		// Root is built first because both body and head take it as their parent.
		PartDefinition partRoot = boneRoot(parts);
		// Body and head are siblings under root, not head under body. The tails on the body and
		// the ears on the head therefore follow their own bone, and turning one does not carry the
		// other.
		PartDefinition partPlayerBody = bonePlayerBody(partRoot);
		PartDefinition partPlayerHead = bonePlayerHead(partRoot);
		// The anchor is the single parent of all nine tail chains, so any rotation later set on it
		// moves every tail at once. It must be built after the body, which it hangs from.
		PartDefinition partTailAnchor = boneTailAnchor(partPlayerBody);
		// The ear builders' results are dropped because nothing further is attached below the ear
		// holders; their boxed children are added inside the builders.
		boneEarL(partPlayerHead);
		boneEarR(partPlayerHead);
		// Chain 01 is the centre tail. Its first segment sits at x 0 on the anchor and, unlike the
		// other eight chains, it has no mirrored twin. Each segment is passed the one before it,
		// so segment k+1 inherits segment k's placement and any rotation later set on it.
		PartDefinition partTail_01_1 = boneTail011(partTailAnchor);
		PartDefinition partTail_01_2 = boneTail012(partTail_01_1);
		PartDefinition partTail_01_3 = boneTail013(partTail_01_2);
		PartDefinition partTail_01_4 = boneTail014(partTail_01_3);
		PartDefinition partTail_01_5 = boneTail015(partTail_01_4);
		// The sixth segment is the tip. Its return value is not kept because nothing hangs from
		// it, and the same holds at the end of every chain below.
		boneTail016(partTail_01_5);
		// Chains 02 and 03 are the innermost mirrored pair, starting 0.28 to either side of the
		// anchor's centre. Chain 02 takes the negative x side.
		PartDefinition partTail_02_1 = boneTail021(partTailAnchor);
		PartDefinition partTail_02_2 = boneTail022(partTail_02_1);
		PartDefinition partTail_02_3 = boneTail023(partTail_02_2);
		PartDefinition partTail_02_4 = boneTail024(partTail_02_3);
		PartDefinition partTail_02_5 = boneTail025(partTail_02_4);
		boneTail026(partTail_02_5);
		// Chain 03 is chain 02 reflected across x = 0; boneTail031 shows how the numbers
		// correspond.
		PartDefinition partTail_03_1 = boneTail031(partTailAnchor);
		PartDefinition partTail_03_2 = boneTail032(partTail_03_1);
		PartDefinition partTail_03_3 = boneTail033(partTail_03_2);
		PartDefinition partTail_03_4 = boneTail034(partTail_03_3);
		PartDefinition partTail_03_5 = boneTail035(partTail_03_4);
		boneTail036(partTail_03_5);
		// Chains 04 and 05 are the next pair out, starting at x -0.504 and +0.504.
		PartDefinition partTail_04_1 = boneTail041(partTailAnchor);
		PartDefinition partTail_04_2 = boneTail042(partTail_04_1);
		PartDefinition partTail_04_3 = boneTail043(partTail_04_2);
		PartDefinition partTail_04_4 = boneTail044(partTail_04_3);
		PartDefinition partTail_04_5 = boneTail045(partTail_04_4);
		boneTail046(partTail_04_5);
		PartDefinition partTail_05_1 = boneTail051(partTailAnchor);
		PartDefinition partTail_05_2 = boneTail052(partTail_05_1);
		PartDefinition partTail_05_3 = boneTail053(partTail_05_2);
		PartDefinition partTail_05_4 = boneTail054(partTail_05_3);
		PartDefinition partTail_05_5 = boneTail055(partTail_05_4);
		boneTail056(partTail_05_5);
		// Chains 06 and 07 start at x -0.672 and +0.672.
		PartDefinition partTail_06_1 = boneTail061(partTailAnchor);
		PartDefinition partTail_06_2 = boneTail062(partTail_06_1);
		PartDefinition partTail_06_3 = boneTail063(partTail_06_2);
		PartDefinition partTail_06_4 = boneTail064(partTail_06_3);
		PartDefinition partTail_06_5 = boneTail065(partTail_06_4);
		boneTail066(partTail_06_5);
		PartDefinition partTail_07_1 = boneTail071(partTailAnchor);
		PartDefinition partTail_07_2 = boneTail072(partTail_07_1);
		PartDefinition partTail_07_3 = boneTail073(partTail_07_2);
		PartDefinition partTail_07_4 = boneTail074(partTail_07_3);
		PartDefinition partTail_07_5 = boneTail075(partTail_07_4);
		boneTail076(partTail_07_5);
		// Chains 08 and 09 are the outermost pair, at x -0.84 and +0.84. The gaps between
		// neighbouring start points shrink going outward: 0.28, then 0.224, then 0.168 twice.
		PartDefinition partTail_08_1 = boneTail081(partTailAnchor);
		PartDefinition partTail_08_2 = boneTail082(partTail_08_1);
		PartDefinition partTail_08_3 = boneTail083(partTail_08_2);
		PartDefinition partTail_08_4 = boneTail084(partTail_08_3);
		PartDefinition partTail_08_5 = boneTail085(partTail_08_4);
		boneTail086(partTail_08_5);
		PartDefinition partTail_09_1 = boneTail091(partTailAnchor);
		PartDefinition partTail_09_2 = boneTail092(partTail_09_1);
		PartDefinition partTail_09_3 = boneTail093(partTail_09_2);
		PartDefinition partTail_09_4 = boneTail094(partTail_09_3);
		PartDefinition partTail_09_5 = boneTail095(partTail_09_4);
		boneTail096(partTail_09_5);
		// The two 256s give the sheet size that the integer pairs on every box are laid out
		// against. Those pairs start at most 245 across and 98 down. Changing the size here
		// without moving the pairs would shift where every box takes its texture from.
		return LayerDefinition.m_171565_(mesh, 256, 256);
	}

	/**
	 * Root is placed 24 down, and body and head are each placed 24 back up from it, so 24 + (-24)
	 * = 0 puts both at the model's origin. Root is the one bone through which the whole model can
	 * be moved.
	 */
	private static PartDefinition boneRoot(PartDefinition parent) {
		return parent.m_171599_("root", CubeListBuilder.m_171558_(),
				PartPose.m_171423_(0.0F, 24.0F, 0.0F, 0.0F, 0.0F, 0.0F));
	}

	/**
	 * Body and head get the same -24 offset and no rotation, so their pivots coincide. They differ
	 * only in which children hang from them: the anchor here, the ears on the head.
	 */
	private static PartDefinition bonePlayerBody(PartDefinition parent) {
		return parent.m_171599_("player_body", CubeListBuilder.m_171558_(),
				PartPose.m_171423_(0.0F, -24.0F, 0.0F, 0.0F, 0.0F, 0.0F));
	}

	/**
	 * The ears' offsets are measured from this pivot, which as shown is the same point as the
	 * body's.
	 */
	private static PartDefinition bonePlayerHead(PartDefinition parent) {
		return parent.m_171599_("player_head", CubeListBuilder.m_171558_(),
				PartPose.m_171423_(0.0F, -24.0F, 0.0F, 0.0F, 0.0F, 0.0F));
	}

	/**
	 * The anchor sits 11.5 along y and 2.15 along z from the body pivot, which is at y 11.5
	 * overall because the root and body offsets cancel. Each tail's first segment adds 0.5 more on
	 * z, so every chain starts at z 2.65 from the body pivot.
	 */
	private static PartDefinition boneTailAnchor(PartDefinition parent) {
		return parent.m_171599_("tail_anchor", CubeListBuilder.m_171558_(),
				PartPose.m_171423_(0.0F, 11.5F, 2.15F, 0.0F, 0.0F, 0.0F));
	}

	/**
	 * Left ear: a holder at x +2.27506 on the head with five boxed children. Children 0 to 2 step
	 * further out on every axis, each smaller than the last (widths 2.74763, 1.89328, 1.07535) and
	 * each turned a little more on x and z, which stacks them into a tapering, bending shape.
	 * Children 3 and 4 are thin plates laid against the first two.
	 */
	private static PartDefinition boneEarL(PartDefinition parent) {
		PartDefinition part = parent.m_171599_("ear_l", CubeListBuilder.m_171558_(),
				PartPose.m_171423_(2.27506F, -7.63475F, 0.0F, 0.0F, 0.0F, 0.0F));
		// Each box's first three values are minus half of its last three (-1.37381 is half of
		// 2.74763), and this holds for every box in the class. Each box is therefore centred on
		// the point its pose sets, and the pose's rotation turns it about its own middle.
		part.m_171599_("ear_l_rot0", CubeListBuilder.m_171558_()
						.m_171514_(245, 78).m_171481_(-1.37381F, -2.36395F, -0.9239F, 2.74763F, 4.7279F, 1.8478F),
				PartPose.m_171423_(0.54352F, -2.10125F, 0.11635F, -0.129154F, 0.139626F, 0.240855F));
		part.m_171599_("ear_l_rot1", CubeListBuilder.m_171558_()
						.m_171514_(90, 94).m_171481_(-0.94665F, -1.66567F, -0.71063F, 1.89328F, 3.33135F, 1.42128F),
				PartPose.m_171423_(1.47648F, -5.07563F, 0.61042F, -0.21293F, 0.139626F, 0.303687F));
		// The top piece of the ear: its offsets (2.34796, -7.39753, 1.40872) are the largest of
		// the five and its x and z turns the steepest, -0.321141 and 0.376991.
		part.m_171599_("ear_l_rot2", CubeListBuilder.m_171558_()
						.m_171514_(152, 94).m_171481_(-0.53768F, -1.23083F, -0.50908F, 1.07535F, 2.46166F, 1.01816F),
				PartPose.m_171423_(2.34796F, -7.39753F, 1.40872F, -0.321141F, 0.139626F, 0.376991F));
		// A depth of 0.08075 against a height of 3.40155 makes this a flat plate. It reuses rot0's
		// three rotation values exactly, so it lies parallel to rot0, set 0.98046 further along
		// negative z (0.11635 - (-0.86411)).
		part.m_171599_("ear_l_rot3", CubeListBuilder.m_171558_()
						.m_171514_(133, 98).m_171481_(-0.88196F, -1.70077F, -0.04038F, 1.76391F, 3.40155F, 0.08075F),
				PartPose.m_171423_(0.54834F, -2.08922F, -0.86411F, -0.129154F, 0.139626F, 0.240855F));
		// This plate likewise copies rot1's rotation. If rot0's or rot1's angles are changed, the
		// matching plate's angles must change too, or the plate will no longer line up with its
		// piece.
		part.m_171599_("ear_l_rot4", CubeListBuilder.m_171558_()
						.m_171514_(141, 98).m_171481_(-0.53182F, -1.06817F, -0.03804F, 1.06365F, 2.13635F, 0.07608F),
				PartPose.m_171423_(1.46685F, -4.88511F, -0.15236F, -0.21293F, 0.139626F, 0.303687F));
		return part;
	}

	/**
	 * The right ear mirrors the left across x = 0. Every x offset is negated; in each rotation the
	 * x part is kept and the y and z parts are negated, which is how a pose is reflected in that
	 * plane. Box sizes equal the left ear's, so an edit to one ear needs the mirrored edit to the
	 * other.
	 */
	private static PartDefinition boneEarR(PartDefinition parent) {
		PartDefinition part = parent.m_171599_("ear_r", CubeListBuilder.m_171558_(),
				PartPose.m_171423_(-2.27506F, -7.63475F, 0.0F, 0.0F, 0.0F, 0.0F));
		// Each right-ear box starts at a different integer pair from its left twin, here (245, 85)
		// against (245, 78), so the two ears do not take their texture from the same pixels.
		part.m_171599_("ear_r_rot0", CubeListBuilder.m_171558_()
						.m_171514_(245, 85).m_171481_(-1.37381F, -2.36395F, -0.9239F, 2.74763F, 4.7279F, 1.8478F),
				PartPose.m_171423_(-0.54352F, -2.10125F, 0.11635F, -0.129154F, -0.139626F, -0.240855F));
		part.m_171599_("ear_r_rot1", CubeListBuilder.m_171558_()
						.m_171514_(97, 94).m_171481_(-0.94664F, -1.66567F, -0.71063F, 1.89328F, 3.33135F, 1.42128F),
				PartPose.m_171423_(-1.47648F, -5.07563F, 0.61042F, -0.21293F, -0.139626F, -0.303687F));
		part.m_171599_("ear_r_rot2", CubeListBuilder.m_171558_()
						.m_171514_(128, 98).m_171481_(-0.53767F, -1.23083F, -0.50908F, 1.07535F, 2.46166F, 1.01816F),
				PartPose.m_171423_(-2.34796F, -7.39753F, 1.40872F, -0.321141F, -0.139626F, -0.376991F));
		part.m_171599_("ear_r_rot3", CubeListBuilder.m_171558_()
						.m_171514_(137, 98).m_171481_(-0.88195F, -1.70077F, -0.04038F, 1.76391F, 3.40155F, 0.08075F),
				PartPose.m_171423_(-0.54834F, -2.08922F, -0.86411F, -0.129154F, -0.139626F, -0.240855F));
		part.m_171599_("ear_r_rot4", CubeListBuilder.m_171558_()
						.m_171514_(144, 98).m_171481_(-0.53183F, -1.06817F, -0.03804F, 1.06365F, 2.13635F, 0.07608F),
				PartPose.m_171423_(-1.46685F, -4.88511F, -0.15236F, -0.21293F, -0.139626F, -0.303687F));
		return part;
	}

	// ---------- Tail bones (below) ----------

	private static PartDefinition boneTail011(PartDefinition parent) {
		// First segment of the centre tail. Like all 54 tail holders, it has no box and no
		// rotation, so a rotation set on it later swings its boxes and the five segments that
		// follow. Its three children sit along a line: -1.09, -3.27, -5.53 on y and 0.97, 2.90,
		// 4.74 on z. The next segment's pivot lies just past the last of them.
		PartDefinition part = parent.m_171599_("tail_01_1", CubeListBuilder.m_171558_(),
				PartPose.m_171423_(0.0F, 0.0F, 0.5F, 0.0F, 0.0F, 0.0F));
		// The boxes in a segment grow in width (3.696, 4.7124, 5.9136) while the depth stays near
		// 3.3. In every tail box the height is 0.79 of the width (2.91984 / 3.696 = 0.79), so the
		// tail's cross-section keeps its proportions as it thickens and thins.
		part.m_171599_("tail_01_1_rot0", CubeListBuilder.m_171558_()
						.m_171514_(170, 79).m_171481_(-1.848F, -1.45992F, -1.66277F, 3.696F, 2.91984F, 3.32553F),
				PartPose.m_171423_(0.0F, -1.08649F, 0.97312F, 0.840389F, 0.0F, 0.0F));
		part.m_171599_("tail_01_1_rot1", CubeListBuilder.m_171558_()
						.m_171514_(19, 71).m_171481_(-2.3562F, -1.8614F, -1.66084F, 4.7124F, 3.7228F, 3.32167F),
				PartPose.m_171423_(0.0F, -3.27457F, 2.89963F, 0.857391F, 0.0F, 0.0F));
		part.m_171599_("tail_01_1_rot2", CubeListBuilder.m_171558_()
						.m_171514_(209, 70).m_171481_(-2.9568F, -2.33587F, -1.65417F, 5.9136F, 4.67174F, 3.30833F),
				PartPose.m_171423_(-0.00019F, -5.5255F, 4.73875F, 0.914213F, -0.000215F, 0.0F));
		return part;
	}

	/**
	 * The second segment is placed at (-0.00038, -6.67483, 5.62447) from the first. That is past
	 * the first segment's last box at y -5.5255, z 4.73875, so the joint sits at the end of the
	 * previous piece. Every later segment of every chain is placed the same way. Moving a
	 * segment's boxes without moving the next segment's pivot would open a gap, or cause an
	 * overlap, at the joint.
	 */
	private static PartDefinition boneTail012(PartDefinition parent) {
		PartDefinition part = parent.m_171599_("tail_01_2", CubeListBuilder.m_171558_(),
				PartPose.m_171423_(-0.00038F, -6.67483F, 5.62447F, 0.0F, 0.0F, 0.0F));
		part.m_171599_("tail_01_2_rot0", CubeListBuilder.m_171558_()
						.m_171514_(155, 52).m_171481_(-3.6036F, -2.84685F, -1.64628F, 7.2072F, 5.69369F, 3.29255F),
				PartPose.m_171423_(-0.00647F, -1.19827F, 0.80593F, 0.978701F, -0.008033F, 0.0F));
		part.m_171599_("tail_01_2_rot1", CubeListBuilder.m_171558_()
						.m_171514_(168, 22).m_171481_(-4.2504F, -3.35782F, -1.57125F, 8.5008F, 6.71563F, 3.14249F),
				PartPose.m_171423_(-0.01846F, -3.62123F, 2.24416F, 1.094182F, -0.008714F, 0.0F));
		// The widest box of the chain, 9.24 by 7.2996. Widths then fall through segment three
		// (9.1476, 8.778, 8.1312) and segment four (7.2996, 6.2832, 5.082) to the tip. All nine
		// chains use the same widths at each position, so the tails are equal in size and differ
		// only in their poses.
		part.m_171599_("tail_01_2_rot2", CubeListBuilder.m_171558_()
						.m_171514_(0, 0).m_171481_(-4.62F, -3.6498F, -1.57125F, 9.24F, 7.2996F, 3.14252F),
				PartPose.m_171423_(-0.01704F, -6.08747F, 3.47495F, 1.121578F, 0.011571F, 0.0F));
		return part;
	}

	/**
	 * In segment three the x tilt rises only slightly from box to box (1.133588, 1.139989,
	 * 1.169504) and the y turns stay below 0.05, so the centre tail is still almost straight here.
	 */
	private static PartDefinition boneTail013(PartDefinition parent) {
		PartDefinition part = parent.m_171599_("tail_01_3", CubeListBuilder.m_171558_(),
				PartPose.m_171423_(-0.01012F, -7.32902F, 4.07346F, 0.0F, 0.0F, 0.0F));
		part.m_171599_("tail_01_3_rot0", CubeListBuilder.m_171558_()
						.m_171514_(25, 0).m_171481_(-4.5738F, -3.6133F, -1.57127F, 9.1476F, 7.2266F, 3.14255F),
				PartPose.m_171423_(0.00885F, -1.24866F, 0.58352F, 1.133588F, 0.015163F, 0.0F));
		part.m_171599_("tail_01_3_rot1", CubeListBuilder.m_171558_()
						.m_171514_(200, 11).m_171481_(-4.389F, -3.46731F, -1.57127F, 8.778F, 6.93462F, 3.14255F),
				PartPose.m_171423_(0.01304F, -3.7497F, 1.74262F, 1.139989F, -0.008094F, 0.0F));
		part.m_171599_("tail_01_3_rot2", CubeListBuilder.m_171558_()
						.m_171514_(72, 33).m_171481_(-4.0656F, -3.21182F, -1.57121F, 8.1312F, 6.42365F, 3.14244F),
				PartPose.m_171423_(0.0327F, -6.27085F, 2.856F, 1.169504F, 0.045182F, 0.0F));
		return part;
	}

	/**
	 * Segment four is where the centre tail starts to bend sideways. The boxes' y turn climbs from
	 * 0.280289 to 1.066568 and then 1.737453, and their x offsets move out to +1.54619, so the
	 * chain leaves the x = 0 plane toward positive x.
	 */
	private static PartDefinition boneTail014(PartDefinition parent) {
		PartDefinition part = parent.m_171599_("tail_01_4", CubeListBuilder.m_171558_(),
				PartPose.m_171423_(0.05701F, -7.53961F, 3.39381F, 0.0F, 0.0F, 0.0F));
		part.m_171599_("tail_01_4_rot0", CubeListBuilder.m_171558_()
						.m_171514_(176, 52).m_171481_(-3.6498F, -2.88334F, -1.57071F, 7.2996F, 5.76668F, 3.14141F),
				PartPose.m_171423_(0.12571F, -1.30072F, 0.4367F, 1.234687F, 0.280289F, 0.0F));
		part.m_171599_("tail_01_4_rot1", CubeListBuilder.m_171558_()
						.m_171514_(168, 61).m_171481_(-3.1416F, -2.48187F, -1.56807F, 6.2832F, 4.96373F, 3.13616F),
				PartPose.m_171423_(0.60692F, -3.91565F, 1.06955F, 1.271147F, 1.066568F, 0.0F));
		part.m_171599_("tail_01_4_rot2", CubeListBuilder.m_171558_()
						.m_171514_(36, 71).m_171481_(-2.541F, -2.00739F, -1.56714F, 5.082F, 4.01478F, 3.13429F),
				PartPose.m_171423_(1.54619F, -6.47056F, 1.16752F, 1.125617F, 1.737453F, 0.0F));
		return part;
	}

	/**
	 * Segment five has only two boxes, of widths 3.8808 and 2.6796. Its pivot at x 2.12995 carries
	 * on the sideways curl, and the second box's y turn passes 2.5 while its x tilt drops below
	 * zero (-0.158665).
	 */
	private static PartDefinition boneTail015(PartDefinition parent) {
		PartDefinition part = parent.m_171599_("tail_01_5", CubeListBuilder.m_171558_(),
				PartPose.m_171423_(2.12995F, -7.71127F, 1.06932F, 0.0F, 0.0F, 0.0F));
		part.m_171599_("tail_01_5_rot0", CubeListBuilder.m_171558_()
						.m_171514_(60, 87).m_171481_(-1.9404F, -1.53291F, -1.55262F, 3.8808F, 3.06583F, 3.10523F),
				PartPose.m_171423_(0.8567F, -0.81733F, -0.673F, 0.643653F, 2.236685F, 0.0F));
		part.m_171599_("tail_01_5_rot1", CubeListBuilder.m_171558_()
						.m_171514_(158, 87).m_171481_(-1.3398F, -1.05844F, -1.55378F, 2.6796F, 2.11688F, 3.10756F),
				PartPose.m_171423_(2.47801F, -1.41931F, -2.45355F, -0.158665F, 2.537354F, 0.0F));
		return part;
	}

	/**
	 * The tip has the two smallest boxes, of widths 1.5708 and 0.6468. Its two children turn
	 * opposite ways on y (3.033583, then -2.580952). Chains 02 to 07 keep one sign through their
	 * tip, so this sign change belongs to the centre tail, and to the chain 08/09 pattern, rather
	 * than being a rule.
	 */
	private static PartDefinition boneTail016(PartDefinition parent) {
		PartDefinition part = parent.m_171599_("tail_01_6", CubeListBuilder.m_171558_(),
				PartPose.m_171423_(3.24264F, -1.20396F, -3.56109F, 0.0F, 0.0F, 0.0F));
		part.m_171599_("tail_01_6_rot0", CubeListBuilder.m_171558_()
						.m_171514_(0, 94).m_171481_(-0.7854F, -0.62047F, -1.55511F, 1.5708F, 1.24093F, 3.11023F),
				PartPose.m_171423_(0.0895F, 1.08235F, -0.82546F, -0.916426F, 3.033583F, 0.0F));
		part.m_171599_("tail_01_6_rot1", CubeListBuilder.m_171558_()
						.m_171514_(104, 94).m_171481_(-0.3234F, -0.25548F, -1.57129F, 0.6468F, 0.51097F, 3.14256F),
				PartPose.m_171423_(-0.11076F, 3.4307F, -2.11244F, -1.164316F, -2.580952F, 0.0F));
		return part;
	}

	/**
	 * First segment of chain 02, 0.28 toward negative x. Its boxes turn -0.24413, -0.235748 and
	 * -0.206288 on y, which steers the chain toward negative x. They tilt about 0.47 on x, against
	 * the centre tail's 0.84.
	 */
	private static PartDefinition boneTail021(PartDefinition parent) {
		PartDefinition part = parent.m_171599_("tail_02_1", CubeListBuilder.m_171558_(),
				PartPose.m_171423_(-0.28F, 0.0F, 0.5F, 0.0F, 0.0F, 0.0F));
		part.m_171599_("tail_02_1_rot0", CubeListBuilder.m_171558_()
						.m_171514_(185, 79).m_171481_(-1.848F, -1.45992F, -1.6918F, 3.696F, 2.91984F, 3.38359F),
				PartPose.m_171423_(-0.31939F, -0.67554F, 1.28218F, 0.472604F, -0.24413F, 0.0F));
		part.m_171599_("tail_02_1_rot1", CubeListBuilder.m_171558_()
						.m_171514_(53, 71).m_171481_(-2.3562F, -1.86141F, -1.69257F, 4.7124F, 3.7228F, 3.38514F),
				PartPose.m_171423_(-0.94872F, -2.01702F, 3.85464F, 0.465124F, -0.235748F, 0.0F));
		part.m_171599_("tail_02_1_rot2", CubeListBuilder.m_171558_()
						.m_171514_(187, 61).m_171481_(-2.9568F, -2.33587F, -1.6952F, 5.9136F, 4.67174F, 3.3904F),
				PartPose.m_171423_(-1.53444F, -3.31425F, 6.46274F, 0.43844F, -0.206288F, 0.0F));
		return part;
	}

	/**
	 * Chain 02's second pivot is at (-1.81021, -3.94553, 7.78056), so it is offset mostly along z.
	 * The centre tail's second pivot is mostly along y (-6.67483 on y, 5.62447 on z).
	 */
	private static PartDefinition boneTail022(PartDefinition parent) {
		PartDefinition part = parent.m_171599_("tail_02_2", CubeListBuilder.m_171558_(),
				PartPose.m_171423_(-1.81021F, -3.94553F, 7.78056F, 0.0F, 0.0F, 0.0F));
		part.m_171599_("tail_02_2_rot0", CubeListBuilder.m_171558_()
						.m_171514_(23, 43).m_171481_(-3.6036F, -2.84684F, -1.70005F, 7.2072F, 5.69369F, 3.4001F),
				PartPose.m_171423_(-0.19558F, -0.55752F, 1.36924F, 0.383161F, -0.141873F, 0.0F));
		part.m_171599_("tail_02_2_rot1", CubeListBuilder.m_171558_()
						.m_171514_(192, 22).m_171481_(-4.2504F, -3.35781F, -1.57031F, 8.5008F, 6.71563F, 3.14063F),
				PartPose.m_171423_(-0.57444F, -1.65677F, 3.99162F, 0.404196F, -0.145233F, 0.0F));
		part.m_171599_("tail_02_2_rot2", CubeListBuilder.m_171558_()
						.m_171514_(50, 0).m_171481_(-4.62F, -3.6498F, -1.57019F, 9.24F, 7.2996F, 3.14038F),
				PartPose.m_171423_(-1.02278F, -2.80198F, 6.45417F, 0.453532F, -0.21575F, 0.0F));
		return part;
	}

	private static PartDefinition boneTail023(PartDefinition parent) {
		PartDefinition part = parent.m_171599_("tail_02_3", CubeListBuilder.m_171558_(),
				PartPose.m_171423_(-1.28784F, -3.40546F, 7.66358F, 0.0F, 0.0F, 0.0F));
		part.m_171599_("tail_02_3_rot0", CubeListBuilder.m_171558_()
						.m_171514_(75, 0).m_171481_(-4.5738F, -3.6133F, -1.56995F, 9.1476F, 7.2266F, 3.13991F),
				PartPose.m_171423_(-0.40695F, -0.67219F, 1.13097F, 0.509914F, -0.345398F, 0.0F));
		part.m_171599_("tail_02_3_rot1", CubeListBuilder.m_171558_()
						.m_171514_(224, 11).m_171481_(-4.389F, -3.46731F, -1.57015F, 8.778F, 6.93462F, 3.14029F),
				PartPose.m_171423_(-1.30935F, -2.05721F, 3.33125F, 0.543987F, -0.433891F, 0.0F));
		part.m_171599_("tail_02_3_rot2", CubeListBuilder.m_171558_()
						.m_171514_(95, 33).m_171481_(-4.0656F, -3.21183F, -1.56992F, 8.1312F, 6.42365F, 3.13984F),
				PartPose.m_171423_(-2.34411F, -3.5943F, 5.36295F, 0.641668F, -0.510783F, 0.0F));
		return part;
	}

	/**
	 * Segment four of chain 02: the y turns grow from -0.656545 to -1.126469 and the x tilts from
	 * 0.82775 to 1.211686, curving the chain harder toward negative x.
	 */
	private static PartDefinition boneTail024(PartDefinition parent) {
		PartDefinition part = parent.m_171599_("tail_02_4", CubeListBuilder.m_171558_(),
				PartPose.m_171423_(-2.88343F, -4.41855F, 6.32535F, 0.0F, 0.0F, 0.0F));
		part.m_171599_("tail_02_4_rot0", CubeListBuilder.m_171558_()
						.m_171514_(197, 52).m_171481_(-3.6498F, -2.88333F, -1.56883F, 7.2996F, 5.76668F, 3.13766F),
				PartPose.m_171423_(-0.56828F, -1.01343F, 0.73747F, 0.82775F, -0.656545F, 0.0F));
		part.m_171599_("tail_02_4_rot1", CubeListBuilder.m_171558_()
						.m_171514_(206, 61).m_171481_(-3.1416F, -2.48187F, -1.5689F, 6.2832F, 4.96373F, 3.13779F),
				PartPose.m_171423_(-1.73669F, -3.16758F, 1.95719F, 0.977109F, -0.893876F, 0.0F));
		part.m_171599_("tail_02_4_rot2", CubeListBuilder.m_171558_()
						.m_171514_(70, 71).m_171481_(-2.541F, -2.00739F, -1.56794F, 5.082F, 4.01478F, 3.13589F),
				PartPose.m_171423_(-2.77326F, -5.59596F, 2.64722F, 1.211686F, -1.126469F, 0.0F));
		return part;
	}

	/**
	 * In segment five the box y turns become positive and above 2.4, and the box x offsets turn
	 * positive (0.17673, 0.98412). The tip pivot then sits at x +1.61476, so here the chain curls
	 * back toward x = 0, reversing its earlier sideways bend.
	 */
	private static PartDefinition boneTail025(PartDefinition parent) {
		PartDefinition part = parent.m_171599_("tail_02_5", CubeListBuilder.m_171558_(),
				PartPose.m_171423_(-3.20969F, -6.88362F, 2.855F, 0.0F, 0.0F, 0.0F));
		part.m_171599_("tail_02_5_rot0", CubeListBuilder.m_171558_()
						.m_171514_(74, 87).m_171481_(-1.9404F, -1.53291F, -1.55624F, 3.8808F, 3.06583F, 3.11246F),
				PartPose.m_171423_(0.17673F, -1.28937F, -0.41209F, 1.236118F, 2.736443F, 0.0F));
		part.m_171599_("tail_02_5_rot1", CubeListBuilder.m_171558_()
						.m_171514_(158, 93).m_171481_(-1.3398F, -1.05844F, -1.56347F, 2.6796F, 2.11688F, 3.12695F),
				PartPose.m_171423_(0.98412F, -3.46954F, -1.65467F, 0.706953F, 2.492118F, 0.0F));
		return part;
	}

	private static PartDefinition boneTail026(PartDefinition parent) {
		PartDefinition part = parent.m_171599_("tail_02_6", CubeListBuilder.m_171558_(),
				PartPose.m_171423_(1.61476F, -4.36034F, -2.48515F, 0.0F, 0.0F, 0.0F));
		part.m_171599_("tail_02_6_rot0", CubeListBuilder.m_171558_()
						.m_171514_(10, 94).m_171481_(-0.7854F, -0.62046F, -1.55262F, 1.5708F, 1.24093F, 3.10525F),
				PartPose.m_171423_(0.93679F, 0.53728F, -0.82986F, -0.405516F, 2.295748F, 0.0F));
		part.m_171599_("tail_02_6_rot1", CubeListBuilder.m_171558_()
						.m_171514_(112, 94).m_171481_(-0.3234F, -0.25549F, -1.57032F, 0.6468F, 0.51097F, 3.14063F),
				PartPose.m_171423_(2.7067F, 1.95261F, -2.31725F, -0.691164F, 2.238929F, 0.0F));
		return part;
	}

	/**
	 * Chain 03 mirrors chain 02 value for value. X offsets are negated (+0.28 here, +0.31939 on
	 * the first box), y turns are negated (0.24413), and x tilts, y and z offsets and box sizes
	 * are unchanged. Each builder of this chain pairs with the chain 02 builder of the same
	 * segment, so an edit to one needs the mirrored edit to the other. Only the integer pairs
	 * differ, which gives each tail its own part of the sheet.
	 */
	private static PartDefinition boneTail031(PartDefinition parent) {
		PartDefinition part = parent.m_171599_("tail_03_1", CubeListBuilder.m_171558_(),
				PartPose.m_171423_(0.28F, 0.0F, 0.5F, 0.0F, 0.0F, 0.0F));
		part.m_171599_("tail_03_1_rot0", CubeListBuilder.m_171558_()
						.m_171514_(170, 86).m_171481_(-1.848F, -1.45992F, -1.6918F, 3.696F, 2.91984F, 3.38359F),
				PartPose.m_171423_(0.31939F, -0.67554F, 1.28218F, 0.472604F, 0.24413F, 0.0F));
		part.m_171599_("tail_03_1_rot1", CubeListBuilder.m_171558_()
						.m_171514_(87, 71).m_171481_(-2.3562F, -1.86141F, -1.69257F, 4.7124F, 3.7228F, 3.38514F),
				PartPose.m_171423_(0.94872F, -2.01702F, 3.85464F, 0.465124F, 0.235748F, 0.0F));
		part.m_171599_("tail_03_1_rot2", CubeListBuilder.m_171558_()
						.m_171514_(225, 61).m_171481_(-2.9568F, -2.33587F, -1.6952F, 5.9136F, 4.67174F, 3.3904F),
				PartPose.m_171423_(1.53444F, -3.31425F, 6.46274F, 0.43844F, 0.206288F, 0.0F));
		return part;
	}

	/**
	 * Mirror of boneTail022: pivot x +1.81021 against -1.81021, with y and z equal.
	 */
	private static PartDefinition boneTail032(PartDefinition parent) {
		PartDefinition part = parent.m_171599_("tail_03_2", CubeListBuilder.m_171558_(),
				PartPose.m_171423_(1.81021F, -3.94553F, 7.78056F, 0.0F, 0.0F, 0.0F));
		part.m_171599_("tail_03_2_rot0", CubeListBuilder.m_171558_()
						.m_171514_(45, 43).m_171481_(-3.6036F, -2.84684F, -1.70005F, 7.2072F, 5.69369F, 3.4001F),
				PartPose.m_171423_(0.19558F, -0.55752F, 1.36924F, 0.383161F, 0.141873F, 0.0F));
		part.m_171599_("tail_03_2_rot1", CubeListBuilder.m_171558_()
						.m_171514_(216, 22).m_171481_(-4.2504F, -3.35781F, -1.57031F, 8.5008F, 6.71563F, 3.14063F),
				PartPose.m_171423_(0.57444F, -1.65677F, 3.99162F, 0.404196F, 0.145233F, 0.0F));
		part.m_171599_("tail_03_2_rot2", CubeListBuilder.m_171558_()
						.m_171514_(100, 0).m_171481_(-4.62F, -3.6498F, -1.57019F, 9.24F, 7.2996F, 3.14038F),
				PartPose.m_171423_(1.02278F, -2.80198F, 6.45417F, 0.453532F, 0.21575F, 0.0F));
		return part;
	}

	private static PartDefinition boneTail033(PartDefinition parent) {
		PartDefinition part = parent.m_171599_("tail_03_3", CubeListBuilder.m_171558_(),
				PartPose.m_171423_(1.28784F, -3.40546F, 7.66358F, 0.0F, 0.0F, 0.0F));
		part.m_171599_("tail_03_3_rot0", CubeListBuilder.m_171558_()
						.m_171514_(125, 0).m_171481_(-4.5738F, -3.6133F, -1.56995F, 9.1476F, 7.2266F, 3.13991F),
				PartPose.m_171423_(0.40695F, -0.67219F, 1.13097F, 0.509914F, 0.345398F, 0.0F));
		part.m_171599_("tail_03_3_rot1", CubeListBuilder.m_171558_()
						.m_171514_(0, 22).m_171481_(-4.389F, -3.46731F, -1.57015F, 8.778F, 6.93462F, 3.14029F),
				PartPose.m_171423_(1.30935F, -2.05721F, 3.33125F, 0.543987F, 0.433891F, 0.0F));
		part.m_171599_("tail_03_3_rot2", CubeListBuilder.m_171558_()
						.m_171514_(118, 33).m_171481_(-4.0656F, -3.21183F, -1.56992F, 8.1312F, 6.42365F, 3.13984F),
				PartPose.m_171423_(2.34411F, -3.5943F, 5.36295F, 0.641668F, 0.510783F, 0.0F));
		return part;
	}

	/**
	 * Mirror of boneTail024: the y turns run 0.656545, 0.893876, 1.126469, against the negatives
	 * of those values there.
	 */
	private static PartDefinition boneTail034(PartDefinition parent) {
		PartDefinition part = parent.m_171599_("tail_03_4", CubeListBuilder.m_171558_(),
				PartPose.m_171423_(2.88343F, -4.41855F, 6.32535F, 0.0F, 0.0F, 0.0F));
		part.m_171599_("tail_03_4_rot0", CubeListBuilder.m_171558_()
						.m_171514_(218, 52).m_171481_(-3.6498F, -2.88333F, -1.56883F, 7.2996F, 5.76668F, 3.13766F),
				PartPose.m_171423_(0.56828F, -1.01343F, 0.73747F, 0.82775F, 0.656545F, 0.0F));
		part.m_171599_("tail_03_4_rot1", CubeListBuilder.m_171558_()
						.m_171514_(0, 62).m_171481_(-3.1416F, -2.48187F, -1.5689F, 6.2832F, 4.96373F, 3.13779F),
				PartPose.m_171423_(1.73669F, -3.16758F, 1.95719F, 0.977109F, 0.893876F, 0.0F));
		part.m_171599_("tail_03_4_rot2", CubeListBuilder.m_171558_()
						.m_171514_(104, 71).m_171481_(-2.541F, -2.00739F, -1.56794F, 5.082F, 4.01478F, 3.13589F),
				PartPose.m_171423_(2.77326F, -5.59596F, 2.64722F, 1.211686F, 1.126469F, 0.0F));
		return part;
	}

	/**
	 * Mirror of boneTail025: here the box y turns are negative (-2.736443, -2.492118) and the tip
	 * pivot lies at x -1.61476.
	 */
	private static PartDefinition boneTail035(PartDefinition parent) {
		PartDefinition part = parent.m_171599_("tail_03_5", CubeListBuilder.m_171558_(),
				PartPose.m_171423_(3.20969F, -6.88362F, 2.855F, 0.0F, 0.0F, 0.0F));
		part.m_171599_("tail_03_5_rot0", CubeListBuilder.m_171558_()
						.m_171514_(88, 87).m_171481_(-1.9404F, -1.53291F, -1.55624F, 3.8808F, 3.06583F, 3.11246F),
				PartPose.m_171423_(-0.17673F, -1.28937F, -0.41209F, 1.236118F, -2.736443F, 0.0F));
		part.m_171599_("tail_03_5_rot1", CubeListBuilder.m_171558_()
						.m_171514_(170, 93).m_171481_(-1.3398F, -1.05844F, -1.56347F, 2.6796F, 2.11688F, 3.12695F),
				PartPose.m_171423_(-0.98412F, -3.46954F, -1.65467F, 0.706953F, -2.492118F, 0.0F));
		return part;
	}

	private static PartDefinition boneTail036(PartDefinition parent) {
		PartDefinition part = parent.m_171599_("tail_03_6", CubeListBuilder.m_171558_(),
				PartPose.m_171423_(-1.61476F, -4.36034F, -2.48515F, 0.0F, 0.0F, 0.0F));
		part.m_171599_("tail_03_6_rot0", CubeListBuilder.m_171558_()
						.m_171514_(20, 94).m_171481_(-0.7854F, -0.62046F, -1.55262F, 1.5708F, 1.24093F, 3.10525F),
				PartPose.m_171423_(-0.93679F, 0.53728F, -0.82986F, -0.405516F, -2.295748F, 0.0F));
		part.m_171599_("tail_03_6_rot1", CubeListBuilder.m_171558_()
						.m_171514_(120, 94).m_171481_(-0.3234F, -0.25549F, -1.57032F, 0.6468F, 0.51097F, 3.14063F),
				PartPose.m_171423_(-2.7067F, 1.95261F, -2.31725F, -0.691164F, -2.238929F, 0.0F));
		return part;
	}

	/**
	 * Chain 04 starts at x -0.504. Its first boxes turn about -0.558 on y, more than twice chain
	 * 02's -0.244, and tilt 0.445 to 0.538 on x, so this pair fans out wider than 02/03.
	 */
	private static PartDefinition boneTail041(PartDefinition parent) {
		PartDefinition part = parent.m_171599_("tail_04_1", CubeListBuilder.m_171558_(),
				PartPose.m_171423_(-0.504F, 0.0F, 0.5F, 0.0F, 0.0F, 0.0F));
		part.m_171599_("tail_04_1_rot0", CubeListBuilder.m_171558_()
						.m_171514_(185, 86).m_171481_(-1.848F, -1.45992F, -1.67616F, 3.696F, 2.91984F, 3.35233F),
				PartPose.m_171423_(-0.70315F, -0.63334F, 1.1253F, 0.445324F, -0.558491F, 0.0F));
		part.m_171599_("tail_04_1_rot1", CubeListBuilder.m_171558_()
						.m_171514_(209, 78).m_171481_(-2.3562F, -1.8614F, -1.675F, 4.7124F, 3.7228F, 3.34999F),
				PartPose.m_171423_(-2.10249F, -1.9261F, 3.36385F, 0.465422F, -0.558876F, 0.0F));
		part.m_171599_("tail_04_1_rot2", CubeListBuilder.m_171558_()
						.m_171514_(19, 62).m_171481_(-2.9568F, -2.33587F, -1.67046F, 5.9136F, 4.67174F, 3.34092F),
				PartPose.m_171423_(-3.46512F, -3.33683F, 5.54412F, 0.538362F, -0.558279F, 0.0F));
		return part;
	}

	private static PartDefinition boneTail042(PartDefinition parent) {
		PartDefinition part = parent.m_171599_("tail_04_2", CubeListBuilder.m_171558_(),
				PartPose.m_171423_(-4.13154F, -4.08815F, 6.61116F, 0.0F, 0.0F, 0.0F));
		part.m_171599_("tail_04_2_rot0", CubeListBuilder.m_171558_()
						.m_171514_(67, 43).m_171481_(-3.6036F, -2.84685F, -1.665F, 7.2072F, 5.69369F, 3.33001F),
				PartPose.m_171423_(-0.58659F, -0.87455F, 1.01203F, 0.641995F, -0.525297F, 0.0F));
		part.m_171599_("tail_04_2_rot1", CubeListBuilder.m_171558_()
						.m_171514_(168, 32).m_171481_(-4.2504F, -3.35781F, -1.56975F, 8.5008F, 6.71563F, 3.1395F),
				PartPose.m_171423_(-1.75925F, -2.67136F, 2.86193F, 0.733892F, -0.610376F, 0.0F));
		part.m_171599_("tail_04_2_rot2", CubeListBuilder.m_171558_()
						.m_171514_(150, 0).m_171481_(-4.62F, -3.6498F, -1.56968F, 9.24F, 7.2996F, 3.13935F),
				PartPose.m_171423_(-3.01984F, -4.49321F, 4.49454F, 0.712007F, -0.703758F, 0.0F));
		return part;
	}

	private static PartDefinition boneTail043(PartDefinition parent) {
		PartDefinition part = parent.m_171599_("tail_04_3", CubeListBuilder.m_171558_(),
				PartPose.m_171423_(-3.69436F, -5.39282F, 5.28927F, 0.0F, 0.0F, 0.0F));
		part.m_171599_("tail_04_3_rot0", CubeListBuilder.m_171558_()
						.m_171514_(175, 0).m_171481_(-4.5738F, -3.61329F, -1.56969F, 9.1476F, 7.2266F, 3.1394F),
				PartPose.m_171423_(-0.74337F, -0.85164F, 0.78616F, 0.666837F, -0.757429F, 0.0F));
		part.m_171599_("tail_04_3_rot1", CubeListBuilder.m_171558_()
						.m_171514_(24, 22).m_171481_(-4.389F, -3.46731F, -1.56977F, 8.778F, 6.93462F, 3.13953F),
				PartPose.m_171423_(-2.26202F, -2.54261F, 2.3408F, 0.655491F, -0.789807F, 0.0F));
		part.m_171599_("tail_04_3_rot2", CubeListBuilder.m_171558_()
						.m_171514_(141, 33).m_171481_(-4.0656F, -3.21183F, -1.56971F, 8.1312F, 6.42365F, 3.13943F),
				PartPose.m_171423_(-3.84496F, -4.23781F, 3.82421F, 0.670739F, -0.84622F, 0.0F));
		return part;
	}

	/**
	 * Segment four of chain 04 turns -1.002766, -1.517008 and -2.203231 on y, a sharper swing than
	 * chain 02's matching segment, which peaks at -1.126469.
	 */
	private static PartDefinition boneTail044(PartDefinition parent) {
		PartDefinition part = parent.m_171599_("tail_04_4", CubeListBuilder.m_171558_(),
				PartPose.m_171423_(-4.65263F, -5.09367F, 4.53916F, 0.0F, 0.0F, 0.0F));
		part.m_171599_("tail_04_4_rot0", CubeListBuilder.m_171558_()
						.m_171514_(0, 53).m_171481_(-3.6498F, -2.88334F, -1.56911F, 7.2996F, 5.76668F, 3.13822F),
				PartPose.m_171423_(-0.86368F, -0.91911F, 0.55119F, 0.731191F, -1.002766F, 0.0F));
		part.m_171599_("tail_04_4_rot1", CubeListBuilder.m_171558_()
						.m_171514_(38, 62).m_171481_(-3.1416F, -2.48186F, -1.56417F, 6.2832F, 4.96373F, 3.12834F),
				PartPose.m_171423_(-2.72754F, -2.77595F, 1.15623F, 0.752458F, -1.517008F, 0.0F));
		part.m_171599_("tail_04_4_rot2", CubeListBuilder.m_171558_()
						.m_171514_(226, 78).m_171481_(-2.541F, -2.00739F, -1.56163F, 5.082F, 4.01478F, 3.12326F),
				PartPose.m_171423_(-4.48245F, -4.71415F, 0.65698F, 0.818841F, -2.203231F, 0.0F));
		return part;
	}

	/**
	 * Segment five of chain 04: the y turns flip to positive (2.823947, 2.484793) and the box x
	 * offsets become positive, bringing the tail back toward x = 0 as in chain 02. The tip pivot
	 * ends at +2.19683.
	 */
	private static PartDefinition boneTail045(PartDefinition parent) {
		PartDefinition part = parent.m_171599_("tail_04_5", CubeListBuilder.m_171558_(),
				PartPose.m_171423_(-5.23718F, -5.71463F, 0.10388F, 0.0F, 0.0F, 0.0F));
		part.m_171599_("tail_04_5_rot0", CubeListBuilder.m_171558_()
						.m_171514_(102, 87).m_171481_(-1.9404F, -1.53291F, -1.55415F, 3.8808F, 3.06583F, 3.1083F),
				PartPose.m_171423_(0.30092F, -0.96451F, -0.91527F, 0.785939F, 2.823947F, 0.0F));
		part.m_171599_("tail_04_5_rot1", CubeListBuilder.m_171558_()
						.m_171514_(182, 93).m_171481_(-1.3398F, -1.05844F, -1.56395F, 2.6796F, 2.11688F, 3.12791F),
				PartPose.m_171423_(1.39934F, -2.34873F, -2.86492F, 0.310921F, 2.484793F, 0.0F));
		return part;
	}

	private static PartDefinition boneTail046(PartDefinition parent) {
		PartDefinition part = parent.m_171599_("tail_04_6", CubeListBuilder.m_171558_(),
				PartPose.m_171423_(2.19683F, -2.76844F, -3.89929F, 0.0F, 0.0F, 0.0F));
		part.m_171599_("tail_04_6_rot0", CubeListBuilder.m_171558_()
						.m_171514_(30, 94).m_171481_(-0.7854F, -0.62046F, -1.56967F, 1.5708F, 1.24093F, 3.13933F),
				PartPose.m_171423_(0.92035F, 0.76788F, -0.67762F, -0.591598F, 2.205448F, 0.0F));
		part.m_171599_("tail_04_6_rot1", CubeListBuilder.m_171558_()
						.m_171514_(128, 94).m_171481_(-0.3234F, -0.25549F, -1.56978F, 0.6468F, 0.51097F, 3.13957F),
				PartPose.m_171423_(2.70052F, 2.47572F, -1.87806F, -0.751325F, 2.117111F, 0.0F));
		return part;
	}

	/**
	 * Chain 05 mirrors chain 04 by the same rule that makes chain 03 mirror chain 02. Compare
	 * +0.504 here with -0.504 there, and the y turn 0.558491 with -0.558491.
	 */
	private static PartDefinition boneTail051(PartDefinition parent) {
		PartDefinition part = parent.m_171599_("tail_05_1", CubeListBuilder.m_171558_(),
				PartPose.m_171423_(0.504F, 0.0F, 0.5F, 0.0F, 0.0F, 0.0F));
		part.m_171599_("tail_05_1_rot0", CubeListBuilder.m_171558_()
						.m_171514_(200, 86).m_171481_(-1.848F, -1.45992F, -1.67616F, 3.696F, 2.91984F, 3.35233F),
				PartPose.m_171423_(0.70315F, -0.63334F, 1.1253F, 0.445324F, 0.558491F, 0.0F));
		part.m_171599_("tail_05_1_rot1", CubeListBuilder.m_171558_()
						.m_171514_(0, 79).m_171481_(-2.3562F, -1.8614F, -1.675F, 4.7124F, 3.7228F, 3.34999F),
				PartPose.m_171423_(2.10249F, -1.9261F, 3.36385F, 0.465422F, 0.558876F, 0.0F));
		part.m_171599_("tail_05_1_rot2", CubeListBuilder.m_171558_()
						.m_171514_(57, 62).m_171481_(-2.9568F, -2.33587F, -1.67046F, 5.9136F, 4.67174F, 3.34092F),
				PartPose.m_171423_(3.46512F, -3.33683F, 5.54412F, 0.538362F, 0.558279F, 0.0F));
		return part;
	}

	private static PartDefinition boneTail052(PartDefinition parent) {
		PartDefinition part = parent.m_171599_("tail_05_2", CubeListBuilder.m_171558_(),
				PartPose.m_171423_(4.13154F, -4.08815F, 6.61116F, 0.0F, 0.0F, 0.0F));
		part.m_171599_("tail_05_2_rot0", CubeListBuilder.m_171558_()
						.m_171514_(89, 43).m_171481_(-3.6036F, -2.84685F, -1.665F, 7.2072F, 5.69369F, 3.33001F),
				PartPose.m_171423_(0.58659F, -0.87455F, 1.01203F, 0.641995F, 0.525297F, 0.0F));
		part.m_171599_("tail_05_2_rot1", CubeListBuilder.m_171558_()
						.m_171514_(192, 32).m_171481_(-4.2504F, -3.35781F, -1.56975F, 8.5008F, 6.71563F, 3.1395F),
				PartPose.m_171423_(1.75925F, -2.67136F, 2.86193F, 0.733892F, 0.610376F, 0.0F));
		part.m_171599_("tail_05_2_rot2", CubeListBuilder.m_171558_()
						.m_171514_(200, 0).m_171481_(-4.62F, -3.6498F, -1.56968F, 9.24F, 7.2996F, 3.13935F),
				PartPose.m_171423_(3.01984F, -4.49321F, 4.49454F, 0.712007F, 0.703758F, 0.0F));
		return part;
	}

	private static PartDefinition boneTail053(PartDefinition parent) {
		PartDefinition part = parent.m_171599_("tail_05_3", CubeListBuilder.m_171558_(),
				PartPose.m_171423_(3.69436F, -5.39282F, 5.28927F, 0.0F, 0.0F, 0.0F));
		part.m_171599_("tail_05_3_rot0", CubeListBuilder.m_171558_()
						.m_171514_(225, 0).m_171481_(-4.5738F, -3.61329F, -1.56969F, 9.1476F, 7.2266F, 3.1394F),
				PartPose.m_171423_(0.74337F, -0.85164F, 0.78616F, 0.666837F, 0.757429F, 0.0F));
		part.m_171599_("tail_05_3_rot1", CubeListBuilder.m_171558_()
						.m_171514_(48, 22).m_171481_(-4.389F, -3.46731F, -1.56977F, 8.778F, 6.93462F, 3.13953F),
				PartPose.m_171423_(2.26202F, -2.54261F, 2.3408F, 0.655491F, 0.789807F, 0.0F));
		part.m_171599_("tail_05_3_rot2", CubeListBuilder.m_171558_()
						.m_171514_(164, 42).m_171481_(-4.0656F, -3.21183F, -1.56971F, 8.1312F, 6.42365F, 3.13943F),
				PartPose.m_171423_(3.84496F, -4.23781F, 3.82421F, 0.670739F, 0.84622F, 0.0F));
		return part;
	}

	private static PartDefinition boneTail054(PartDefinition parent) {
		PartDefinition part = parent.m_171599_("tail_05_4", CubeListBuilder.m_171558_(),
				PartPose.m_171423_(4.65263F, -5.09367F, 4.53916F, 0.0F, 0.0F, 0.0F));
		part.m_171599_("tail_05_4_rot0", CubeListBuilder.m_171558_()
						.m_171514_(21, 53).m_171481_(-3.6498F, -2.88334F, -1.56911F, 7.2996F, 5.76668F, 3.13822F),
				PartPose.m_171423_(0.86368F, -0.91911F, 0.55119F, 0.731191F, 1.002766F, 0.0F));
		part.m_171599_("tail_05_4_rot1", CubeListBuilder.m_171558_()
						.m_171514_(76, 62).m_171481_(-3.1416F, -2.48186F, -1.56417F, 6.2832F, 4.96373F, 3.12834F),
				PartPose.m_171423_(2.72754F, -2.77595F, 1.15623F, 0.752458F, 1.517008F, 0.0F));
		part.m_171599_("tail_05_4_rot2", CubeListBuilder.m_171558_()
						.m_171514_(17, 79).m_171481_(-2.541F, -2.00739F, -1.56163F, 5.082F, 4.01478F, 3.12326F),
				PartPose.m_171423_(4.48245F, -4.71415F, 0.65698F, 0.818841F, 2.203231F, 0.0F));
		return part;
	}

	private static PartDefinition boneTail055(PartDefinition parent) {
		PartDefinition part = parent.m_171599_("tail_05_5", CubeListBuilder.m_171558_(),
				PartPose.m_171423_(5.23718F, -5.71463F, 0.10388F, 0.0F, 0.0F, 0.0F));
		part.m_171599_("tail_05_5_rot0", CubeListBuilder.m_171558_()
						.m_171514_(116, 87).m_171481_(-1.9404F, -1.53291F, -1.55415F, 3.8808F, 3.06583F, 3.1083F),
				PartPose.m_171423_(-0.30092F, -0.96451F, -0.91527F, 0.785939F, -2.823947F, 0.0F));
		part.m_171599_("tail_05_5_rot1", CubeListBuilder.m_171558_()
						.m_171514_(194, 93).m_171481_(-1.3398F, -1.05844F, -1.56395F, 2.6796F, 2.11688F, 3.12791F),
				PartPose.m_171423_(-1.39934F, -2.34873F, -2.86492F, 0.310921F, -2.484793F, 0.0F));
		return part;
	}

	private static PartDefinition boneTail056(PartDefinition parent) {
		PartDefinition part = parent.m_171599_("tail_05_6", CubeListBuilder.m_171558_(),
				PartPose.m_171423_(-2.19683F, -2.76844F, -3.89929F, 0.0F, 0.0F, 0.0F));
		part.m_171599_("tail_05_6_rot0", CubeListBuilder.m_171558_()
						.m_171514_(40, 94).m_171481_(-0.7854F, -0.62046F, -1.56967F, 1.5708F, 1.24093F, 3.13933F),
				PartPose.m_171423_(-0.92035F, 0.76788F, -0.67762F, -0.591598F, -2.205448F, 0.0F));
		part.m_171599_("tail_05_6_rot1", CubeListBuilder.m_171558_()
						.m_171514_(136, 94).m_171481_(-0.3234F, -0.25549F, -1.56978F, 0.6468F, 0.51097F, 3.13957F),
				PartPose.m_171423_(-2.70052F, 2.47572F, -1.87806F, -0.751325F, -2.117111F, 0.0F));
		return part;
	}

	/**
	 * Chain 06 starts at x -0.672. Its first boxes barely tilt on x (0.072037 to 0.117301) but
	 * turn -0.70 to -0.76 on y. Their y offsets stay between -0.1 and -0.63, so this chain leaves
	 * the anchor much closer to the anchor's own y level than the inner chains do.
	 */
	private static PartDefinition boneTail061(PartDefinition parent) {
		PartDefinition part = parent.m_171599_("tail_06_1", CubeListBuilder.m_171558_(),
				PartPose.m_171423_(-0.672F, 0.0F, 0.5F, 0.0F, 0.0F, 0.0F));
		part.m_171599_("tail_06_1_rot0", CubeListBuilder.m_171558_()
						.m_171514_(215, 86).m_171481_(-1.848F, -1.45992F, -1.67682F, 3.696F, 2.91984F, 3.35364F),
				PartPose.m_171423_(-0.94951F, -0.10587F, 1.11837F, 0.072037F, -0.703923F, 0.0F));
		part.m_171599_("tail_06_1_rot1", CubeListBuilder.m_171558_()
						.m_171514_(34, 79).m_171481_(-2.3562F, -1.8614F, -1.6757F, 4.7124F, 3.7228F, 3.35141F),
				PartPose.m_171423_(-2.85889F, -0.33081F, 3.34359F, 0.081098F, -0.714395F, 0.0F));
		part.m_171599_("tail_06_1_rot2", CubeListBuilder.m_171558_()
						.m_171514_(95, 62).m_171481_(-2.9568F, -2.33587F, -1.671F, 5.9136F, 4.67174F, 3.342F),
				PartPose.m_171423_(-4.81783F, -0.62143F, 5.5092F, 0.117301F, -0.75641F, 0.0F));
		return part;
	}

	private static PartDefinition boneTail062(PartDefinition parent) {
		PartDefinition part = parent.m_171599_("tail_06_2", CubeListBuilder.m_171558_(),
				PartPose.m_171423_(-5.81691F, -0.79298F, 6.56795F, 0.0F, 0.0F, 0.0F));
		part.m_171599_("tail_06_2_rot0", CubeListBuilder.m_171558_()
						.m_171514_(111, 43).m_171481_(-3.6036F, -2.84684F, -1.66368F, 7.2072F, 5.69369F, 3.32736F),
				PartPose.m_171423_(-1.04891F, -0.24614F, 0.98436F, 0.169471F, -0.817131F, 0.0F));
		part.m_171599_("tail_06_2_rot1", CubeListBuilder.m_171558_()
						.m_171514_(216, 32).m_171481_(-4.2504F, -3.35781F, -1.57116F, 8.5008F, 6.71563F, 3.14231F),
				PartPose.m_171423_(-3.17153F, -0.78007F, 2.78345F, 0.210365F, -0.921694F, 0.0F));
		part.m_171599_("tail_06_2_rot2", CubeListBuilder.m_171558_()
						.m_171514_(0, 11).m_171481_(-4.62F, -3.6498F, -1.57109F, 9.24F, 7.2996F, 3.14218F),
				PartPose.m_171423_(-5.3497F, -1.41007F, 4.34808F, 0.250937F, -0.974315F, 0.0F));
		return part;
	}

	private static PartDefinition boneTail063(PartDefinition parent) {
		PartDefinition part = parent.m_171599_("tail_06_3", CubeListBuilder.m_171558_(),
				PartPose.m_171423_(-6.45416F, -1.75228F, 5.09799F, 0.0F, 0.0F, 0.0F));
		part.m_171599_("tail_06_3_rot0", CubeListBuilder.m_171558_()
						.m_171514_(25, 11).m_171481_(-4.5738F, -3.6133F, -1.57086F, 9.1476F, 7.2266F, 3.14174F),
				PartPose.m_171423_(-1.1456F, -0.42233F, 0.63873F, 0.311502F, -1.062171F, 0.0F));
		part.m_171599_("tail_06_3_rot1", CubeListBuilder.m_171558_()
						.m_171514_(72, 22).m_171481_(-4.389F, -3.46731F, -1.57063F, 8.778F, 6.93462F, 3.14126F),
				PartPose.m_171423_(-3.49406F, -1.31505F, 1.75712F, 0.348427F, -1.191361F, 0.0F));
		part.m_171599_("tail_06_3_rot2", CubeListBuilder.m_171558_()
						.m_171514_(187, 42).m_171481_(-4.0656F, -3.21183F, -1.57078F, 8.1312F, 6.42365F, 3.14156F),
				PartPose.m_171423_(-5.91168F, -2.32947F, 2.59302F, 0.40589F, -1.285524F, 0.0F));
		return part;
	}

	/**
	 * Segment four of chain 06: the x tilt jumps from 0.582101 to 1.292893 and the y turn reaches
	 * -2.914792. The next pivot lies 3.68 further along negative y than this segment's own pivot
	 * (-6.55139 against -2.87351), a much larger y step than the chain made before.
	 */
	private static PartDefinition boneTail064(PartDefinition parent) {
		PartDefinition part = parent.m_171599_("tail_06_4", CubeListBuilder.m_171558_(),
				PartPose.m_171423_(-7.12644F, -2.87351F, 2.94928F, 0.0F, 0.0F, 0.0F));
		part.m_171599_("tail_06_4_rot0", CubeListBuilder.m_171558_()
						.m_171514_(42, 53).m_171481_(-3.6498F, -2.88334F, -1.56955F, 7.2996F, 5.76668F, 3.13909F),
				PartPose.m_171423_(-1.12628F, -0.75693F, 0.2326F, 0.582101F, -1.367141F, 0.0F));
		part.m_171599_("tail_06_4_rot1", CubeListBuilder.m_171558_()
						.m_171514_(114, 62).m_171481_(-3.1416F, -2.48186F, -1.55849F, 6.2832F, 4.96373F, 3.11699F),
				PartPose.m_171423_(-2.90421F, -2.71464F, 0.41548F, 1.072366F, -1.646936F, 0.0F));
		part.m_171599_("tail_06_4_rot2", CubeListBuilder.m_171558_()
						.m_171514_(51, 79).m_171481_(-2.541F, -2.00739F, -1.56246F, 5.082F, 4.01478F, 3.12492F),
				PartPose.m_171423_(-3.6404F, -5.2334F, -0.0006F, 1.292893F, -2.914792F, 0.0F));
		return part;
	}

	/**
	 * Segment five of chain 06 turns back toward positive x, with box offsets of 0.66427 and
	 * 2.38137. It ends with the tip pivot at +3.43419.
	 */
	private static PartDefinition boneTail065(PartDefinition parent) {
		PartDefinition part = parent.m_171599_("tail_06_5", CubeListBuilder.m_171558_(),
				PartPose.m_171423_(-3.72495F, -6.55139F, -0.36698F, 0.0F, 0.0F, 0.0F));
		part.m_171599_("tail_06_5_rot0", CubeListBuilder.m_171558_()
						.m_171514_(130, 87).m_171481_(-1.9404F, -1.53292F, -1.55358F, 3.8808F, 3.06583F, 3.10716F),
				PartPose.m_171423_(0.66427F, -0.93143F, -0.74052F, 0.752508F, 2.410413F, 0.0F));
		part.m_171599_("tail_06_5_rot1", CubeListBuilder.m_171558_()
						.m_171514_(206, 93).m_171481_(-1.3398F, -1.05844F, -1.56582F, 2.6796F, 2.11688F, 3.13164F),
				PartPose.m_171423_(2.38137F, -2.17087F, -2.30764F, 0.226173F, 2.236408F, 0.0F));
		return part;
	}

	private static PartDefinition boneTail066(PartDefinition parent) {
		PartDefinition part = parent.m_171599_("tail_06_6", CubeListBuilder.m_171558_(),
				PartPose.m_171423_(3.43419F, -2.47888F, -3.13425F, 0.0F, 0.0F, 0.0F));
		part.m_171599_("tail_06_6_rot0", CubeListBuilder.m_171558_()
						.m_171514_(50, 94).m_171481_(-0.7854F, -0.62046F, -1.55972F, 1.5708F, 1.24093F, 3.11944F),
				PartPose.m_171423_(0.93196F, 0.6774F, -0.73789F, -0.517967F, 2.240494F, 0.0F));
		part.m_171599_("tail_06_6_rot1", CubeListBuilder.m_171558_()
						.m_171514_(144, 94).m_171481_(-0.3234F, -0.25548F, -1.5712F, 0.6468F, 0.51097F, 3.1424F),
				PartPose.m_171423_(2.51501F, 2.46313F, -1.97303F, -0.934254F, 2.223022F, 0.0F));
		return part;
	}

	/**
	 * Chain 07 mirrors chain 06: first pivot at +0.672 and a y turn of 0.703923 on the first box.
	 */
	private static PartDefinition boneTail071(PartDefinition parent) {
		PartDefinition part = parent.m_171599_("tail_07_1", CubeListBuilder.m_171558_(),
				PartPose.m_171423_(0.672F, 0.0F, 0.5F, 0.0F, 0.0F, 0.0F));
		part.m_171599_("tail_07_1_rot0", CubeListBuilder.m_171558_()
						.m_171514_(230, 86).m_171481_(-1.848F, -1.45992F, -1.67682F, 3.696F, 2.91984F, 3.35364F),
				PartPose.m_171423_(0.94951F, -0.10587F, 1.11837F, 0.072037F, 0.703923F, 0.0F));
		part.m_171599_("tail_07_1_rot1", CubeListBuilder.m_171558_()
						.m_171514_(68, 79).m_171481_(-2.3562F, -1.8614F, -1.6757F, 4.7124F, 3.7228F, 3.35141F),
				PartPose.m_171423_(2.85889F, -0.33081F, 3.34359F, 0.081098F, 0.714395F, 0.0F));
		part.m_171599_("tail_07_1_rot2", CubeListBuilder.m_171558_()
						.m_171514_(133, 70).m_171481_(-2.9568F, -2.33587F, -1.671F, 5.9136F, 4.67174F, 3.342F),
				PartPose.m_171423_(4.81783F, -0.62143F, 5.5092F, 0.117301F, 0.75641F, 0.0F));
		return part;
	}

	private static PartDefinition boneTail072(PartDefinition parent) {
		PartDefinition part = parent.m_171599_("tail_07_2", CubeListBuilder.m_171558_(),
				PartPose.m_171423_(5.81691F, -0.79298F, 6.56795F, 0.0F, 0.0F, 0.0F));
		part.m_171599_("tail_07_2_rot0", CubeListBuilder.m_171558_()
						.m_171514_(133, 43).m_171481_(-3.6036F, -2.84684F, -1.66368F, 7.2072F, 5.69369F, 3.32736F),
				PartPose.m_171423_(1.04891F, -0.24614F, 0.98436F, 0.169471F, 0.817131F, 0.0F));
		part.m_171599_("tail_07_2_rot1", CubeListBuilder.m_171558_()
						.m_171514_(0, 33).m_171481_(-4.2504F, -3.35781F, -1.57116F, 8.5008F, 6.71563F, 3.14231F),
				PartPose.m_171423_(3.17153F, -0.78007F, 2.78345F, 0.210365F, 0.921694F, 0.0F));
		part.m_171599_("tail_07_2_rot2", CubeListBuilder.m_171558_()
						.m_171514_(50, 11).m_171481_(-4.62F, -3.6498F, -1.57109F, 9.24F, 7.2996F, 3.14218F),
				PartPose.m_171423_(5.3497F, -1.41007F, 4.34808F, 0.250937F, 0.974315F, 0.0F));
		return part;
	}

	private static PartDefinition boneTail073(PartDefinition parent) {
		PartDefinition part = parent.m_171599_("tail_07_3", CubeListBuilder.m_171558_(),
				PartPose.m_171423_(6.45416F, -1.75228F, 5.09799F, 0.0F, 0.0F, 0.0F));
		part.m_171599_("tail_07_3_rot0", CubeListBuilder.m_171558_()
						.m_171514_(75, 11).m_171481_(-4.5738F, -3.6133F, -1.57086F, 9.1476F, 7.2266F, 3.14174F),
				PartPose.m_171423_(1.1456F, -0.42233F, 0.63873F, 0.311502F, 1.062171F, 0.0F));
		part.m_171599_("tail_07_3_rot1", CubeListBuilder.m_171558_()
						.m_171514_(96, 22).m_171481_(-4.389F, -3.46731F, -1.57063F, 8.778F, 6.93462F, 3.14126F),
				PartPose.m_171423_(3.49406F, -1.31505F, 1.75712F, 0.348427F, 1.191361F, 0.0F));
		part.m_171599_("tail_07_3_rot2", CubeListBuilder.m_171558_()
						.m_171514_(210, 42).m_171481_(-4.0656F, -3.21183F, -1.57078F, 8.1312F, 6.42365F, 3.14156F),
				PartPose.m_171423_(5.91168F, -2.32947F, 2.59302F, 0.40589F, 1.285524F, 0.0F));
		return part;
	}

	private static PartDefinition boneTail074(PartDefinition parent) {
		PartDefinition part = parent.m_171599_("tail_07_4", CubeListBuilder.m_171558_(),
				PartPose.m_171423_(7.12644F, -2.87351F, 2.94928F, 0.0F, 0.0F, 0.0F));
		part.m_171599_("tail_07_4_rot0", CubeListBuilder.m_171558_()
						.m_171514_(63, 53).m_171481_(-3.6498F, -2.88334F, -1.56955F, 7.2996F, 5.76668F, 3.13909F),
				PartPose.m_171423_(1.12628F, -0.75693F, 0.2326F, 0.582101F, 1.367141F, 0.0F));
		part.m_171599_("tail_07_4_rot1", CubeListBuilder.m_171558_()
						.m_171514_(152, 70).m_171481_(-3.1416F, -2.48186F, -1.55849F, 6.2832F, 4.96373F, 3.11699F),
				PartPose.m_171423_(2.90421F, -2.71464F, 0.41548F, 1.072366F, 1.646936F, 0.0F));
		part.m_171599_("tail_07_4_rot2", CubeListBuilder.m_171558_()
						.m_171514_(85, 79).m_171481_(-2.541F, -2.00739F, -1.56246F, 5.082F, 4.01478F, 3.12492F),
				PartPose.m_171423_(3.6404F, -5.2334F, -0.0006F, 1.292893F, 2.914792F, 0.0F));
		return part;
	}

	private static PartDefinition boneTail075(PartDefinition parent) {
		PartDefinition part = parent.m_171599_("tail_07_5", CubeListBuilder.m_171558_(),
				PartPose.m_171423_(3.72495F, -6.55139F, -0.36698F, 0.0F, 0.0F, 0.0F));
		part.m_171599_("tail_07_5_rot0", CubeListBuilder.m_171558_()
						.m_171514_(144, 87).m_171481_(-1.9404F, -1.53292F, -1.55358F, 3.8808F, 3.06583F, 3.10716F),
				PartPose.m_171423_(-0.66427F, -0.93143F, -0.74052F, 0.752508F, -2.410413F, 0.0F));
		part.m_171599_("tail_07_5_rot1", CubeListBuilder.m_171558_()
						.m_171514_(218, 93).m_171481_(-1.3398F, -1.05844F, -1.56582F, 2.6796F, 2.11688F, 3.13164F),
				PartPose.m_171423_(-2.38137F, -2.17087F, -2.30764F, 0.226173F, -2.236408F, 0.0F));
		return part;
	}

	private static PartDefinition boneTail076(PartDefinition parent) {
		PartDefinition part = parent.m_171599_("tail_07_6", CubeListBuilder.m_171558_(),
				PartPose.m_171423_(-3.43419F, -2.47888F, -3.13425F, 0.0F, 0.0F, 0.0F));
		part.m_171599_("tail_07_6_rot0", CubeListBuilder.m_171558_()
						.m_171514_(60, 94).m_171481_(-0.7854F, -0.62046F, -1.55972F, 1.5708F, 1.24093F, 3.11944F),
				PartPose.m_171423_(-0.93196F, 0.6774F, -0.73789F, -0.517967F, -2.240494F, 0.0F));
		part.m_171599_("tail_07_6_rot1", CubeListBuilder.m_171558_()
						.m_171514_(104, 98).m_171481_(-0.3234F, -0.25548F, -1.5712F, 0.6468F, 0.51097F, 3.1424F),
				PartPose.m_171423_(-2.51501F, 2.46313F, -1.97303F, -0.934254F, -2.223022F, 0.0F));
		return part;
	}

	/**
	 * Chain 08 starts at x -0.84. Its first boxes tilt negatively on x (-0.302888 to -0.281778),
	 * the only chains to start that way. Their y offsets grow positive (0.4357, 1.30152, 2.13434)
	 * where the other chains' are negative, so this pair leaves the anchor in the opposite y
	 * direction; the second pivot is at y +2.53703.
	 */
	private static PartDefinition boneTail081(PartDefinition parent) {
		PartDefinition part = parent.m_171599_("tail_08_1", CubeListBuilder.m_171558_(),
				PartPose.m_171423_(-0.84F, 0.0F, 0.5F, 0.0F, 0.0F, 0.0F));
		part.m_171599_("tail_08_1_rot0", CubeListBuilder.m_171558_()
						.m_171514_(0, 87).m_171481_(-1.848F, -1.45992F, -1.66523F, 3.696F, 2.91984F, 3.33047F),
				PartPose.m_171423_(-0.98951F, 0.4357F, 0.98223F, -0.302888F, -0.789087F, 0.0F));
		part.m_171599_("tail_08_1_rot1", CubeListBuilder.m_171558_()
						.m_171514_(102, 79).m_171481_(-2.3562F, -1.8614F, -1.6627F, 4.7124F, 3.7228F, 3.3254F),
				PartPose.m_171423_(-2.99278F, 1.30152F, 2.92077F, -0.299352F, -0.814557F, 0.0F));
		part.m_171599_("tail_08_1_rot2", CubeListBuilder.m_171558_()
						.m_171514_(228, 70).m_171481_(-2.9568F, -2.33587F, -1.65096F, 5.9136F, 4.67174F, 3.30193F),
				PartPose.m_171423_(-5.11668F, 2.13434F, 4.71538F, -0.281778F, -0.924013F, 0.0F));
		return part;
	}

	private static PartDefinition boneTail082(PartDefinition parent) {
		PartDefinition part = parent.m_171599_("tail_08_2", CubeListBuilder.m_171558_(),
				PartPose.m_171423_(-6.22682F, 2.53703F, 5.55369F, 0.0F, 0.0F, 0.0F));
		part.m_171599_("tail_08_2_rot0", CubeListBuilder.m_171558_()
						.m_171514_(84, 53).m_171481_(-3.6036F, -2.84685F, -1.62777F, 7.2072F, 5.69369F, 3.25553F),
				PartPose.m_171423_(-1.23874F, 0.36411F, 0.60971F, -0.257847F, -1.113412F, 0.0F));
		part.m_171599_("tail_08_2_rot1", CubeListBuilder.m_171558_()
						.m_171514_(24, 33).m_171481_(-4.2504F, -3.35781F, -1.5726F, 8.5008F, 6.71563F, 3.14519F),
				PartPose.m_171423_(-3.77233F, 1.07001F, 1.55032F, -0.250386F, -1.320594F, 0.0F));
		part.m_171599_("tail_08_2_rot2", CubeListBuilder.m_171558_()
						.m_171514_(100, 11).m_171481_(-4.62F, -3.6498F, -1.57263F, 9.24F, 7.2996F, 3.14526F),
				PartPose.m_171423_(-6.40221F, 1.68076F, 2.10106F, -0.196218F, -1.407595F, 0.0F));
		return part;
	}

	/**
	 * In segment three of chain 08 the box y offsets stay within 0.19 of zero and the x tilts pass
	 * through zero (-0.086026 to 0.141083), while the y turns run from -1.490539 to -1.693093.
	 */
	private static PartDefinition boneTail083(PartDefinition parent) {
		PartDefinition part = parent.m_171599_("tail_08_3", CubeListBuilder.m_171558_(),
				PartPose.m_171423_(-7.73726F, 1.94971F, 2.3209F, 0.0F, 0.0F, 0.0F));
		part.m_171599_("tail_08_3_rot0", CubeListBuilder.m_171558_()
						.m_171514_(125, 11).m_171481_(-4.5738F, -3.6133F, -1.5722F, 9.1476F, 7.2266F, 3.14441F),
				PartPose.m_171423_(-1.36961F, 0.1185F, 0.11015F, -0.086026F, -1.490539F, 0.0F));
		part.m_171599_("tail_08_3_rot1", CubeListBuilder.m_171558_()
						.m_171514_(120, 22).m_171481_(-4.389F, -3.46731F, -1.57177F, 8.778F, 6.93462F, 3.14354F),
				PartPose.m_171423_(-4.11654F, 0.18915F, 0.18005F, 0.034708F, -1.600019F, 0.0F));
		part.m_171599_("tail_08_3_rot2", CubeListBuilder.m_171558_()
						.m_171514_(233, 42).m_171481_(-4.0656F, -3.21182F, -1.57198F, 8.1312F, 6.42365F, 3.14397F),
				PartPose.m_171423_(-6.84891F, -0.0526F, -0.02676F, 0.141083F, -1.693093F, 0.0F));
		return part;
	}

	/**
	 * Segment four of chain 08 heads back toward negative y, with box offsets of -0.39995,
	 * -1.57606 and -3.38861, and the x tilt rises to 0.854721.
	 */
	private static PartDefinition boneTail084(PartDefinition parent) {
		PartDefinition part = parent.m_171599_("tail_08_4", CubeListBuilder.m_171558_(),
				PartPose.m_171423_(-8.20394F, -0.2465F, -0.19331F, 0.0F, 0.0F, 0.0F));
		part.m_171599_("tail_08_4_rot0", CubeListBuilder.m_171558_()
						.m_171514_(105, 53).m_171481_(-3.6498F, -2.88334F, -1.57114F, 7.2996F, 5.76668F, 3.14228F),
				PartPose.m_171423_(-1.28841F, -0.39995F, -0.28186F, 0.294441F, -1.786169F, 0.0F));
		part.m_171599_("tail_08_4_rot1", CubeListBuilder.m_171558_()
						.m_171514_(171, 70).m_171481_(-3.1416F, -2.48187F, -1.56546F, 6.2832F, 4.96373F, 3.13091F),
				PartPose.m_171423_(-3.625F, -1.57606F, -0.99339F, 0.600687F, -1.959832F, 0.0F));
		part.m_171599_("tail_08_4_rot2", CubeListBuilder.m_171558_()
						.m_171514_(119, 79).m_171481_(-2.541F, -2.00739F, -1.56617F, 5.082F, 4.01478F, 3.13234F),
				PartPose.m_171423_(-5.36934F, -3.38861F, -1.99634F, 0.854721F, -2.25968F, 0.0F));
		return part;
	}

	/**
	 * The two boxes of segment five have y turns of opposite sign (-2.94893, then 2.578721). Chain
	 * 09 keeps the same pattern mirrored (2.94893, then -2.578721), so keep the sign pattern when
	 * editing either chain.
	 */
	private static PartDefinition boneTail085(PartDefinition parent) {
		PartDefinition part = parent.m_171599_("tail_08_5", CubeListBuilder.m_171558_(),
				PartPose.m_171423_(-6.06551F, -4.42502F, -2.5696F, 0.0F, 0.0F, 0.0F));
		part.m_171599_("tail_08_5_rot0", CubeListBuilder.m_171558_()
						.m_171514_(15, 87).m_171481_(-1.9404F, -1.53291F, -1.56064F, 3.8808F, 3.06583F, 3.12129F),
				PartPose.m_171423_(-0.15013F, -1.1222F, -0.76958F, 0.960947F, -2.94893F, 0.0F));
		part.m_171599_("tail_08_5_rot1", CubeListBuilder.m_171558_()
						.m_171514_(230, 93).m_171481_(-1.3398F, -1.05844F, -1.55851F, 2.6796F, 2.11688F, 3.117F),
				PartPose.m_171423_(0.21488F, -3.2124F, -2.35559F, 0.786752F, 2.578721F, 0.0F));
		return part;
	}

	private static PartDefinition boneTail086(PartDefinition parent) {
		PartDefinition part = parent.m_171599_("tail_08_6", CubeListBuilder.m_171558_(),
				PartPose.m_171423_(0.73003F, -4.1804F, -3.17204F, 0.0F, 0.0F, 0.0F));
		part.m_171599_("tail_08_6_rot0", CubeListBuilder.m_171558_()
						.m_171514_(70, 94).m_171481_(-0.7854F, -0.62047F, -1.53306F, 1.5708F, 1.24093F, 3.06612F),
				PartPose.m_171423_(1.01614F, -0.08475F, -0.87678F, 0.063063F, 2.282702F, 0.0F));
		part.m_171599_("tail_08_6_rot1", CubeListBuilder.m_171558_()
						.m_171514_(112, 98).m_171481_(-0.3234F, -0.25548F, -1.57295F, 0.6468F, 0.51097F, 3.14591F),
				PartPose.m_171423_(2.96506F, 0.74894F, -2.18966F, -0.728357F, 2.008133F, 0.0F));
		return part;
	}

	/**
	 * Chain 09 mirrors chain 08: first pivot at +0.84, and every box's y turn is the negative of
	 * its chain 08 twin's.
	 */
	private static PartDefinition boneTail091(PartDefinition parent) {
		PartDefinition part = parent.m_171599_("tail_09_1", CubeListBuilder.m_171558_(),
				PartPose.m_171423_(0.84F, 0.0F, 0.5F, 0.0F, 0.0F, 0.0F));
		part.m_171599_("tail_09_1_rot0", CubeListBuilder.m_171558_()
						.m_171514_(30, 87).m_171481_(-1.848F, -1.45992F, -1.66523F, 3.696F, 2.91984F, 3.33047F),
				PartPose.m_171423_(0.98951F, 0.4357F, 0.98223F, -0.302888F, 0.789087F, 0.0F));
		part.m_171599_("tail_09_1_rot1", CubeListBuilder.m_171558_()
						.m_171514_(136, 79).m_171481_(-2.3562F, -1.8614F, -1.6627F, 4.7124F, 3.7228F, 3.3254F),
				PartPose.m_171423_(2.99278F, 1.30152F, 2.92077F, -0.299352F, 0.814557F, 0.0F));
		part.m_171599_("tail_09_1_rot2", CubeListBuilder.m_171558_()
						.m_171514_(0, 71).m_171481_(-2.9568F, -2.33587F, -1.65096F, 5.9136F, 4.67174F, 3.30193F),
				PartPose.m_171423_(5.11668F, 2.13434F, 4.71538F, -0.281778F, 0.924013F, 0.0F));
		return part;
	}

	private static PartDefinition boneTail092(PartDefinition parent) {
		PartDefinition part = parent.m_171599_("tail_09_2", CubeListBuilder.m_171558_(),
				PartPose.m_171423_(6.22682F, 2.53703F, 5.55369F, 0.0F, 0.0F, 0.0F));
		part.m_171599_("tail_09_2_rot0", CubeListBuilder.m_171558_()
						.m_171514_(126, 53).m_171481_(-3.6036F, -2.84685F, -1.62777F, 7.2072F, 5.69369F, 3.25553F),
				PartPose.m_171423_(1.23874F, 0.36411F, 0.60971F, -0.257847F, 1.113412F, 0.0F));
		part.m_171599_("tail_09_2_rot1", CubeListBuilder.m_171558_()
						.m_171514_(48, 33).m_171481_(-4.2504F, -3.35781F, -1.5726F, 8.5008F, 6.71563F, 3.14519F),
				PartPose.m_171423_(3.77233F, 1.07001F, 1.55032F, -0.250386F, 1.320594F, 0.0F));
		part.m_171599_("tail_09_2_rot2", CubeListBuilder.m_171558_()
						.m_171514_(150, 11).m_171481_(-4.62F, -3.6498F, -1.57263F, 9.24F, 7.2996F, 3.14526F),
				PartPose.m_171423_(6.40221F, 1.68076F, 2.10106F, -0.196218F, 1.407595F, 0.0F));
		return part;
	}

	private static PartDefinition boneTail093(PartDefinition parent) {
		PartDefinition part = parent.m_171599_("tail_09_3", CubeListBuilder.m_171558_(),
				PartPose.m_171423_(7.73726F, 1.94971F, 2.3209F, 0.0F, 0.0F, 0.0F));
		part.m_171599_("tail_09_3_rot0", CubeListBuilder.m_171558_()
						.m_171514_(175, 11).m_171481_(-4.5738F, -3.6133F, -1.5722F, 9.1476F, 7.2266F, 3.14441F),
				PartPose.m_171423_(1.36961F, 0.1185F, 0.11015F, -0.086026F, 1.490539F, 0.0F));
		part.m_171599_("tail_09_3_rot1", CubeListBuilder.m_171558_()
						.m_171514_(144, 22).m_171481_(-4.389F, -3.46731F, -1.57177F, 8.778F, 6.93462F, 3.14354F),
				PartPose.m_171423_(4.11654F, 0.18915F, 0.18005F, 0.034708F, 1.600019F, 0.0F));
		part.m_171599_("tail_09_3_rot2", CubeListBuilder.m_171558_()
						.m_171514_(0, 43).m_171481_(-4.0656F, -3.21182F, -1.57198F, 8.1312F, 6.42365F, 3.14397F),
				PartPose.m_171423_(6.84891F, -0.0526F, -0.02676F, 0.141083F, 1.693093F, 0.0F));
		return part;
	}

	/**
	 * Mirror of boneTail084: pivot x +8.20394, the furthest sideways pivot of any chain, matching
	 * chain 08's -8.20394.
	 */
	private static PartDefinition boneTail094(PartDefinition parent) {
		PartDefinition part = parent.m_171599_("tail_09_4", CubeListBuilder.m_171558_(),
				PartPose.m_171423_(8.20394F, -0.2465F, -0.19331F, 0.0F, 0.0F, 0.0F));
		part.m_171599_("tail_09_4_rot0", CubeListBuilder.m_171558_()
						.m_171514_(147, 61).m_171481_(-3.6498F, -2.88334F, -1.57114F, 7.2996F, 5.76668F, 3.14228F),
				PartPose.m_171423_(1.28841F, -0.39995F, -0.28186F, 0.294441F, 1.786169F, 0.0F));
		part.m_171599_("tail_09_4_rot1", CubeListBuilder.m_171558_()
						.m_171514_(190, 70).m_171481_(-3.1416F, -2.48187F, -1.56546F, 6.2832F, 4.96373F, 3.13091F),
				PartPose.m_171423_(3.625F, -1.57606F, -0.99339F, 0.600687F, 1.959832F, 0.0F));
		part.m_171599_("tail_09_4_rot2", CubeListBuilder.m_171558_()
						.m_171514_(153, 79).m_171481_(-2.541F, -2.00739F, -1.56617F, 5.082F, 4.01478F, 3.13234F),
				PartPose.m_171423_(5.36934F, -3.38861F, -1.99634F, 0.854721F, 2.25968F, 0.0F));
		return part;
	}

	private static PartDefinition boneTail095(PartDefinition parent) {
		PartDefinition part = parent.m_171599_("tail_09_5", CubeListBuilder.m_171558_(),
				PartPose.m_171423_(6.06551F, -4.42502F, -2.5696F, 0.0F, 0.0F, 0.0F));
		part.m_171599_("tail_09_5_rot0", CubeListBuilder.m_171558_()
						.m_171514_(45, 87).m_171481_(-1.9404F, -1.53291F, -1.56064F, 3.8808F, 3.06583F, 3.12129F),
				PartPose.m_171423_(0.15013F, -1.1222F, -0.76958F, 0.960947F, 2.94893F, 0.0F));
		part.m_171599_("tail_09_5_rot1", CubeListBuilder.m_171558_()
						.m_171514_(242, 93).m_171481_(-1.3398F, -1.05844F, -1.55851F, 2.6796F, 2.11688F, 3.117F),
				PartPose.m_171423_(-0.21488F, -3.2124F, -2.35559F, 0.786752F, -2.578721F, 0.0F));
		return part;
	}

	/**
	 * The last tip, mirroring boneTail086: pivot x -0.73003 against +0.73003, y turns negated, box
	 * sizes equal.
	 */
	private static PartDefinition boneTail096(PartDefinition parent) {
		PartDefinition part = parent.m_171599_("tail_09_6", CubeListBuilder.m_171558_(),
				PartPose.m_171423_(-0.73003F, -4.1804F, -3.17204F, 0.0F, 0.0F, 0.0F));
		part.m_171599_("tail_09_6_rot0", CubeListBuilder.m_171558_()
						.m_171514_(80, 94).m_171481_(-0.7854F, -0.62047F, -1.53306F, 1.5708F, 1.24093F, 3.06612F),
				PartPose.m_171423_(-1.01614F, -0.08475F, -0.87678F, 0.063063F, -2.282702F, 0.0F));
		part.m_171599_("tail_09_6_rot1", CubeListBuilder.m_171558_()
						.m_171514_(120, 98).m_171481_(-0.3234F, -0.25548F, -1.57295F, 0.6468F, 0.51097F, 3.14591F),
				PartPose.m_171423_(-2.96506F, 0.74894F, -2.18966F, -0.728357F, -2.008133F, 0.0F));
		return part;
	}

}
