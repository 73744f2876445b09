/*
 * Builds a fixed tree of named model parts and returns it packed as a LayerDefinition, in one
 * straight pass with no fields, state or branching. Every part gets an empty CubeListBuilder and a
 * six-float pose, so the tree carries placement only and no boxes. Each m_171599_ call on a
 * PartDefinition returns a new PartDefinition under the one it is called on, and that return is
 * kept in a local only when further parts must hang from it. Right-hand parts mostly repeat their
 * left partners with the first pose argument negated.
 */
package com.teldavo.cultivation.client.model.qingqiu;

import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;

/**
 * Holds only the static factory; the locals it builds are dropped on return, so the returned
 * LayerDefinition is the only path to the parts, reached by their name strings.
 */
public final class QingqiuMistressLayer {
    /**
     * The private constructor keeps the class from being instantiated; create() needs no instance.
     */
    private QingqiuMistressLayer() {}

    /**
     * Each call builds a new MeshDefinition, so callers share no part objects between two results.
     */
    public static LayerDefinition create() {
        MeshDefinition meshdefinition = new MeshDefinition();
        // Every part below descends from this PartDefinition; a part added to any other mesh would
        // not appear in the returned layer.
        PartDefinition partdefinition = meshdefinition.m_171576_();

        // The second pose argument is 24 here and every rotation argument is zero, so "root" only
        // shifts the whole tree; the thighs hang from it directly rather than from body.
        PartDefinition root = partdefinition.m_171599_("root", CubeListBuilder.m_171558_(), PartPose.m_171423_(0.0F, 24.0F, 0.0F, -0.0F, 0.0F, -0.0F));

        // body sits at -12 under root; the skirts, ribbons and tail root hang from body, while the
        // legs do not.
        PartDefinition body = root.m_171599_("body", CubeListBuilder.m_171558_(), PartPose.m_171423_(0.0F, -12.0F, 0.0F, -0.0F, 0.0F, -0.0F));

        // Along root, body, chest and head the second arguments are 24, -12, -6 and -6, which sum
        // to 0.
        PartDefinition chest = body.m_171599_("chest", CubeListBuilder.m_171558_(), PartPose.m_171423_(0.0F, -6.0F, 0.0F, -0.0F, 0.0F, -0.0F));

        // head is kept in a local because the eyes, hair and ears are added to it further down,
        // after the limbs.
        PartDefinition head = chest.m_171599_("head", CubeListBuilder.m_171558_(), PartPose.m_171423_(0.0F, -6.0F, 0.0F, -0.0F, 0.0F, -0.0F));

        // The upper arms are the only parts with a nonzero rotation argument: -0.17453292 here and
        // +0.17453292 on upper_arm_r, with the first argument flipped from 2.4605677 to
        // -2.4605677. Changing one side without the other breaks the symmetry.
        PartDefinition upperArmL = chest.m_171599_("upper_arm_l", CubeListBuilder.m_171558_(), PartPose.m_171423_(2.4605677F, -4.0315456F, 0.0F, 0.0F, 0.0F, -0.17453292F));

        // forearm_l hangs from upper_arm_l, so its pose is read inside that part's rotated pose,
        // not the chest's.
        PartDefinition forearmL = upperArmL.m_171599_("forearm_l", CubeListBuilder.m_171558_(), PartPose.m_171423_(0.65826035F, 4.1220884F, -0.03785489F, -0.0F, 0.0F, -0.0F));

        // hand_l and sleeve_l are both leaves on forearm_l; neither is kept in a local, so nothing
        // else can be attached to them in this method.
        forearmL.m_171599_("hand_l", CubeListBuilder.m_171558_(), PartPose.m_171423_(0.8992554F, 5.4642196F, 0.07570978F, -0.0F, 0.0F, -0.0F));

        forearmL.m_171599_("sleeve_l", CubeListBuilder.m_171558_(), PartPose.m_171423_(1.9411719F, 0.40945715F, 0.03785489F, -0.0F, 0.0F, -0.0F));

        // Each thigh hangs from root at -14.347003, so changes made to body's pose do not reach
        // the legs.
        PartDefinition thighL = root.m_171599_("thigh_l", CubeListBuilder.m_171558_(), PartPose.m_171423_(1.8170347F, -14.347003F, 0.0F, -0.0F, 0.0F, -0.0F));

        // Thigh, shin and foot carry second arguments of -14.347003, 5.829653 and 6.586751, which
        // sum to -1.930599; with root's 24 that gives 22.069401 for the foot chain.
        PartDefinition shinL = thighL.m_171599_("shin_l", CubeListBuilder.m_171558_(), PartPose.m_171423_(-0.15141957F, 5.829653F, 0.15141957F, -0.0F, 0.0F, -0.0F));

        // foot_l is the last link on the left leg; its third argument -0.8044164 is the only
        // clearly nonzero depth value in the leg.
        shinL.m_171599_("foot_l", CubeListBuilder.m_171558_(), PartPose.m_171423_(-0.0851735F, 6.586751F, -0.8044164F, -0.0F, 0.0F, -0.0F));

        // All four skirt parts share the identical pose (0, -4.12, 0) on body, so they differ only
        // by name; moving one does not move the others.
        body.m_171599_("skirt_front_l", CubeListBuilder.m_171558_(), PartPose.m_171423_(0.0F, -4.12F, 0.0F, -0.0F, 0.0F, -0.0F));

        body.m_171599_("skirt_back_l", CubeListBuilder.m_171558_(), PartPose.m_171423_(0.0F, -4.12F, 0.0F, -0.0F, 0.0F, -0.0F));

        // ribbon_l and ribbon_r sit at x of 3.46251 and -3.46251 and -1.25 on body.
        body.m_171599_("ribbon_l", CubeListBuilder.m_171558_(), PartPose.m_171423_(3.46251F, -1.25F, 0.0F, -0.0F, 0.0F, -0.0F));

        // The right arm chain below mirrors the left one value for value, with the first argument
        // negated at every link and the sign of the rotation argument reversed.
        PartDefinition upperArmR = chest.m_171599_("upper_arm_r", CubeListBuilder.m_171558_(), PartPose.m_171423_(-2.4605677F, -4.0315456F, 0.0F, 0.0F, 0.0F, 0.17453292F));

        PartDefinition forearmR = upperArmR.m_171599_("forearm_r", CubeListBuilder.m_171558_(), PartPose.m_171423_(-0.65826035F, 4.1220884F, -0.03785489F, -0.0F, 0.0F, -0.0F));

        forearmR.m_171599_("hand_r", CubeListBuilder.m_171558_(), PartPose.m_171423_(-0.8992554F, 5.4642196F, 0.07570978F, -0.0F, 0.0F, -0.0F));

        forearmR.m_171599_("sleeve_r", CubeListBuilder.m_171558_(), PartPose.m_171423_(-1.9411719F, 0.40945715F, 0.03785489F, -0.0F, 0.0F, -0.0F));

        // The right leg negates the first argument of every left-leg value: thigh -1.8170347, shin
        // 0.15141957, foot 0.0851735.
        PartDefinition thighR = root.m_171599_("thigh_r", CubeListBuilder.m_171558_(), PartPose.m_171423_(-1.8170347F, -14.347003F, 0.0F, -0.0F, 0.0F, -0.0F));

        PartDefinition shinR = thighR.m_171599_("shin_r", CubeListBuilder.m_171558_(), PartPose.m_171423_(0.15141957F, 5.829653F, 0.15141957F, -0.0F, 0.0F, -0.0F));

        shinR.m_171599_("foot_r", CubeListBuilder.m_171558_(), PartPose.m_171423_(0.0851735F, 6.586751F, -0.8044164F, -0.0F, 0.0F, -0.0F));

        body.m_171599_("skirt_front_r", CubeListBuilder.m_171558_(), PartPose.m_171423_(0.0F, -4.12F, 0.0F, -0.0F, 0.0F, -0.0F));

        body.m_171599_("skirt_back_r", CubeListBuilder.m_171558_(), PartPose.m_171423_(0.0F, -4.12F, 0.0F, -0.0F, 0.0F, -0.0F));

        body.m_171599_("ribbon_r", CubeListBuilder.m_171558_(), PartPose.m_171423_(-3.46251F, -1.25F, 0.0F, -0.0F, 0.0F, -0.0F));

        // The eyes sit at third argument -2.75, while hair_back sits at +2.72, on opposite sides
        // of head in that axis.
        head.m_171599_("eye_l", CubeListBuilder.m_171558_(), PartPose.m_171423_(1.42F, -2.79F, -2.75F, -0.0F, 0.0F, -0.0F));

        head.m_171599_("eye_r", CubeListBuilder.m_171558_(), PartPose.m_171423_(-1.42F, -2.79F, -2.75F, -0.0F, 0.0F, -0.0F));

        // hair_back is kept in a local because hair_back_tip hangs from it; the tip's 9.45 is
        // relative to hair_back's -5.55, giving a sum of 3.9 under head.
        PartDefinition hairBack = head.m_171599_("hair_back", CubeListBuilder.m_171558_(), PartPose.m_171423_(0.0F, -5.55F, 2.72F, -0.0F, 0.0F, -0.0F));

        hairBack.m_171599_("hair_back_tip", CubeListBuilder.m_171558_(), PartPose.m_171423_(0.0F, 9.45F, 0.58F, -0.0F, 0.0F, -0.0F));

        // The side hair parts share every value except the sign of the first argument, 3.04 versus
        // -3.04.
        head.m_171599_("hair_side_l", CubeListBuilder.m_171558_(), PartPose.m_171423_(3.04F, -5.29F, -1.72F, -0.0F, 0.0F, -0.0F));

        head.m_171599_("hair_side_r", CubeListBuilder.m_171558_(), PartPose.m_171423_(-3.04F, -5.29F, -1.72F, -0.0F, 0.0F, -0.0F));

        // Each ear is a two-link chain, base then tip, with the right side repeating the left with
        // the first argument negated at both links: -2.35 and -0.77 against 2.35 and 0.77.
        PartDefinition earLBase = head.m_171599_("ear_l_base", CubeListBuilder.m_171558_(), PartPose.m_171423_(-2.35F, -6.15F, 0.3F, -0.0F, 0.0F, -0.0F));

        earLBase.m_171599_("ear_l_tip", CubeListBuilder.m_171558_(), PartPose.m_171423_(-0.77F, -1.45F, 0.09F, -0.0F, 0.0F, -0.0F));

        PartDefinition earRBase = head.m_171599_("ear_r_base", CubeListBuilder.m_171558_(), PartPose.m_171423_(2.35F, -6.15F, 0.3F, -0.0F, 0.0F, -0.0F));

        earRBase.m_171599_("ear_r_tip", CubeListBuilder.m_171558_(), PartPose.m_171423_(0.77F, -1.45F, 0.09F, -0.0F, 0.0F, -0.0F));

        // tail_root on body at (0, -2, 1.5) is the shared parent of all nine tail chains, so
        // moving it moves every tail together.
        PartDefinition tailRoot = body.m_171599_("tail_root", CubeListBuilder.m_171558_(), PartPose.m_171423_(0.0F, -2.0F, 1.5F, -0.0F, 0.0F, -0.0F));

        // Each tail chain has six links, each hung from the previous one, so every link's values
        // are relative to the link before it. Chain 01 runs close to the middle, with first
        // arguments near zero until links 5 and 6.
        PartDefinition tail01_1 = tailRoot.m_171599_("tail_01_1", CubeListBuilder.m_171558_(), PartPose.m_171423_(0.0F, -0.4F, 0.4F, -0.0F, 0.0F, -0.0F));

        PartDefinition tail01_2 = tail01_1.m_171599_("tail_01_2", CubeListBuilder.m_171558_(), PartPose.m_171423_(-2.3E-4F, -4.01884F, 2.93286F, -0.0F, 0.0F, -0.0F));

        PartDefinition tail01_3 = tail01_2.m_171599_("tail_01_3", CubeListBuilder.m_171558_(), PartPose.m_171423_(-0.00567F, -4.41486F, 2.29663F, -0.0F, 0.0F, -0.0F));

        PartDefinition tail01_4 = tail01_3.m_171599_("tail_01_4", CubeListBuilder.m_171558_(), PartPose.m_171423_(0.03568F, -4.54046F, 2.03917F, -0.0F, 0.0F, -0.0F));

        PartDefinition tail01_5 = tail01_4.m_171599_("tail_01_5", CubeListBuilder.m_171558_(), PartPose.m_171423_(1.32578F, -4.62586F, 0.58787F, -0.0F, 0.0F, -0.0F));

        tail01_5.m_171599_("tail_01_6", CubeListBuilder.m_171558_(), PartPose.m_171423_(1.91046F, -0.59879F, -2.15707F, -0.0F, 0.0F, -0.0F));

        // Chains 02 and 03 form a pair: from link 2 to link 6 their values match with the first
        // argument negated, for example -1.26122 against 1.26122. Their first links differ in more
        // than sign, (-0.4, -0.6, 1.4) against (0.4, -0.2, 0.4).
        PartDefinition tail02_1 = tailRoot.m_171599_("tail_02_1", CubeListBuilder.m_171558_(), PartPose.m_171423_(-0.4F, -0.6F, 1.4F, -0.0F, 0.0F, -0.0F));

        PartDefinition tail02_2 = tail02_1.m_171599_("tail_02_2", CubeListBuilder.m_171558_(), PartPose.m_171423_(-1.26122F, -2.74956F, 4.90085F, -0.0F, 0.0F, -0.0F));

        PartDefinition tail02_3 = tail02_2.m_171599_("tail_02_3", CubeListBuilder.m_171558_(), PartPose.m_171423_(-0.89823F, -2.37321F, 5.16578F, -0.0F, 0.0F, -0.0F));

        PartDefinition tail02_4 = tail02_3.m_171599_("tail_02_4", CubeListBuilder.m_171558_(), PartPose.m_171423_(-2.02054F, -3.08859F, 4.39503F, -0.0F, 0.0F, -0.0F));

        PartDefinition tail02_5 = tail02_4.m_171599_("tail_02_5", CubeListBuilder.m_171558_(), PartPose.m_171423_(-2.22175F, -4.80676F, 1.93759F, -0.0F, 0.0F, -0.0F));

        tail02_5.m_171599_("tail_02_6", CubeListBuilder.m_171558_(), PartPose.m_171423_(1.1639F, -2.96933F, -1.75879F, -0.0F, 0.0F, -0.0F));

        // As with 02, links 2 to 6 of this chain carry the negated first arguments of chain 02, so
        // an edit to one should be repeated on the other to keep them paired.
        PartDefinition tail03_1 = tailRoot.m_171599_("tail_03_1", CubeListBuilder.m_171558_(), PartPose.m_171423_(0.4F, -0.2F, 0.4F, -0.0F, 0.0F, -0.0F));

        PartDefinition tail03_2 = tail03_1.m_171599_("tail_03_2", CubeListBuilder.m_171558_(), PartPose.m_171423_(1.26122F, -2.74956F, 4.90085F, -0.0F, 0.0F, -0.0F));

        PartDefinition tail03_3 = tail03_2.m_171599_("tail_03_3", CubeListBuilder.m_171558_(), PartPose.m_171423_(0.89823F, -2.37321F, 5.16578F, -0.0F, 0.0F, -0.0F));

        PartDefinition tail03_4 = tail03_3.m_171599_("tail_03_4", CubeListBuilder.m_171558_(), PartPose.m_171423_(2.02054F, -3.08859F, 4.39503F, -0.0F, 0.0F, -0.0F));

        PartDefinition tail03_5 = tail03_4.m_171599_("tail_03_5", CubeListBuilder.m_171558_(), PartPose.m_171423_(2.22175F, -4.80676F, 1.93759F, -0.0F, 0.0F, -0.0F));

        tail03_5.m_171599_("tail_03_6", CubeListBuilder.m_171558_(), PartPose.m_171423_(-1.1639F, -2.96933F, -1.75879F, -0.0F, 0.0F, -0.0F));

        // Chains 04 and 05 follow the same pairing. Their first links are (-0.72, -0.0, -0.6) and
        // (0.72, -0.2, 0), and from link 2 on only the first argument's sign differs.
        PartDefinition tail04_1 = tailRoot.m_171599_("tail_04_1", CubeListBuilder.m_171558_(), PartPose.m_171423_(-0.72F, -0.0F, -0.6F, -0.0F, 0.0F, -0.0F));

        PartDefinition tail04_2 = tail04_1.m_171599_("tail_04_2", CubeListBuilder.m_171558_(), PartPose.m_171423_(-2.87507F, -2.84689F, 4.07861F, -0.0F, 0.0F, -0.0F));

        PartDefinition tail04_3 = tail04_2.m_171599_("tail_04_3", CubeListBuilder.m_171558_(), PartPose.m_171423_(-2.57276F, -3.75648F, 3.50304F, -0.0F, 0.0F, -0.0F));

        PartDefinition tail04_4 = tail04_3.m_171599_("tail_04_4", CubeListBuilder.m_171558_(), PartPose.m_171423_(-3.24514F, -3.54404F, 3.15522F, -0.0F, 0.0F, -0.0F));

        PartDefinition tail04_5 = tail04_4.m_171599_("tail_04_5", CubeListBuilder.m_171558_(), PartPose.m_171423_(-3.60444F, -3.94287F, 8.9E-4F, -0.0F, 0.0F, -0.0F));

        tail04_5.m_171599_("tail_04_6", CubeListBuilder.m_171558_(), PartPose.m_171423_(1.55002F, -1.87657F, -2.67377F, -0.0F, 0.0F, -0.0F));

        // -0.0F in these poses compares equal to 0.0F under ==, though Float.equals tells them
        // apart.
        PartDefinition tail05_1 = tailRoot.m_171599_("tail_05_1", CubeListBuilder.m_171558_(), PartPose.m_171423_(0.72F, -0.2F, 0.0F, -0.0F, 0.0F, -0.0F));

        PartDefinition tail05_2 = tail05_1.m_171599_("tail_05_2", CubeListBuilder.m_171558_(), PartPose.m_171423_(2.87507F, -2.84689F, 4.07861F, -0.0F, 0.0F, -0.0F));

        PartDefinition tail05_3 = tail05_2.m_171599_("tail_05_3", CubeListBuilder.m_171558_(), PartPose.m_171423_(2.57276F, -3.75648F, 3.50304F, -0.0F, 0.0F, -0.0F));

        PartDefinition tail05_4 = tail05_3.m_171599_("tail_05_4", CubeListBuilder.m_171558_(), PartPose.m_171423_(3.24514F, -3.54404F, 3.15522F, -0.0F, 0.0F, -0.0F));

        PartDefinition tail05_5 = tail05_4.m_171599_("tail_05_5", CubeListBuilder.m_171558_(), PartPose.m_171423_(3.60444F, -3.94287F, 8.9E-4F, -0.0F, 0.0F, -0.0F));

        tail05_5.m_171599_("tail_05_6", CubeListBuilder.m_171558_(), PartPose.m_171423_(-1.55002F, -1.87657F, -2.67377F, -0.0F, 0.0F, -0.0F));

        // Chains 06 and 07 pair the same way: first links (-0.96, -0.2, 0.8) and (0.96, 0.2,
        // -0.2), then negated first arguments from -3.98413 and 3.98413 onward.
        PartDefinition tail06_1 = tailRoot.m_171599_("tail_06_1", CubeListBuilder.m_171558_(), PartPose.m_171423_(-0.96F, -0.2F, 0.8F, -0.0F, 0.0F, -0.0F));

        PartDefinition tail06_2 = tail06_1.m_171599_("tail_06_2", CubeListBuilder.m_171558_(), PartPose.m_171423_(-3.98413F, -0.5441F, 3.98304F, -0.0F, 0.0F, -0.0F));

        PartDefinition tail06_3 = tail06_2.m_171599_("tail_06_3", CubeListBuilder.m_171558_(), PartPose.m_171423_(-4.42321F, -1.20591F, 3.31313F, -0.0F, 0.0F, -0.0F));

        PartDefinition tail06_4 = tail06_3.m_171599_("tail_06_4", CubeListBuilder.m_171558_(), PartPose.m_171423_(-4.88426F, -1.97943F, 1.99374F, -0.0F, 0.0F, -0.0F));

        PartDefinition tail06_5 = tail06_4.m_171599_("tail_06_5", CubeListBuilder.m_171558_(), PartPose.m_171423_(-2.44235F, -4.50449F, -0.30338F, -0.0F, 0.0F, -0.0F));

        tail06_5.m_171599_("tail_06_6", CubeListBuilder.m_171558_(), PartPose.m_171423_(2.37768F, -1.60607F, -2.13534F, -0.0F, 0.0F, -0.0F));

        PartDefinition tail07_1 = tailRoot.m_171599_("tail_07_1", CubeListBuilder.m_171558_(), PartPose.m_171423_(0.96F, 0.2F, -0.2F, -0.0F, 0.0F, -0.0F));

        PartDefinition tail07_2 = tail07_1.m_171599_("tail_07_2", CubeListBuilder.m_171558_(), PartPose.m_171423_(3.98413F, -0.5441F, 3.98304F, -0.0F, 0.0F, -0.0F));

        PartDefinition tail07_3 = tail07_2.m_171599_("tail_07_3", CubeListBuilder.m_171558_(), PartPose.m_171423_(4.42321F, -1.20591F, 3.31313F, -0.0F, 0.0F, -0.0F));

        PartDefinition tail07_4 = tail07_3.m_171599_("tail_07_4", CubeListBuilder.m_171558_(), PartPose.m_171423_(4.88426F, -1.97943F, 1.99374F, -0.0F, 0.0F, -0.0F));

        PartDefinition tail07_5 = tail07_4.m_171599_("tail_07_5", CubeListBuilder.m_171558_(), PartPose.m_171423_(2.44235F, -4.50449F, -0.30338F, -0.0F, 0.0F, -0.0F));

        tail07_5.m_171599_("tail_07_6", CubeListBuilder.m_171558_(), PartPose.m_171423_(-2.37768F, -1.60607F, -2.13534F, -0.0F, 0.0F, -0.0F));

        // Chains 08 and 09 are the widest pair, with first links at -1.2 and 1.2. Their later
        // links again differ only by the sign of the first argument.
        PartDefinition tail08_1 = tailRoot.m_171599_("tail_08_1", CubeListBuilder.m_171558_(), PartPose.m_171423_(-1.2F, 0.8F, -1.2F, -0.0F, 0.0F, -0.0F));

        PartDefinition tail08_2 = tail08_1.m_171599_("tail_08_2", CubeListBuilder.m_171558_(), PartPose.m_171423_(-3.72676F, 1.51688F, 2.87057F, -0.0F, 0.0F, -0.0F));

        PartDefinition tail08_3 = tail08_2.m_171599_("tail_08_3", CubeListBuilder.m_171558_(), PartPose.m_171423_(-4.63557F, 1.16012F, 1.21956F, -0.0F, 0.0F, -0.0F));

        PartDefinition tail08_4 = tail08_3.m_171599_("tail_08_4", CubeListBuilder.m_171558_(), PartPose.m_171423_(-4.90524F, -0.18029F, -0.14314F, -0.0F, 0.0F, -0.0F));

        PartDefinition tail08_5 = tail08_4.m_171599_("tail_08_5", CubeListBuilder.m_171558_(), PartPose.m_171423_(-3.54735F, -2.71782F, -1.57018F, -0.0F, 0.0F, -0.0F));

        tail08_5.m_171599_("tail_08_6", CubeListBuilder.m_171558_(), PartPose.m_171423_(0.55905F, -2.4616F, -1.90005F, -0.0F, 0.0F, -0.0F));

        PartDefinition tail09_1 = tailRoot.m_171599_("tail_09_1", CubeListBuilder.m_171558_(), PartPose.m_171423_(1.2F, 0.6F, -0.6F, -0.0F, 0.0F, -0.0F));

        PartDefinition tail09_2 = tail09_1.m_171599_("tail_09_2", CubeListBuilder.m_171558_(), PartPose.m_171423_(3.72676F, 1.51688F, 2.87057F, -0.0F, 0.0F, -0.0F));

        PartDefinition tail09_3 = tail09_2.m_171599_("tail_09_3", CubeListBuilder.m_171558_(), PartPose.m_171423_(4.63557F, 1.16012F, 1.21956F, -0.0F, 0.0F, -0.0F));

        PartDefinition tail09_4 = tail09_3.m_171599_("tail_09_4", CubeListBuilder.m_171558_(), PartPose.m_171423_(4.90524F, -0.18029F, -0.14314F, -0.0F, 0.0F, -0.0F));

        PartDefinition tail09_5 = tail09_4.m_171599_("tail_09_5", CubeListBuilder.m_171558_(), PartPose.m_171423_(3.54735F, -2.71782F, -1.57018F, -0.0F, 0.0F, -0.0F));

        // tail_09_6 is the last part added; order of addition matters only among siblings, since
        // every parent is created before its children.
        tail09_5.m_171599_("tail_09_6", CubeListBuilder.m_171558_(), PartPose.m_171423_(-0.55905F, -2.4616F, -1.90005F, -0.0F, 0.0F, -0.0F));

        // Both int arguments are 2048 and are passed unchanged with the finished mesh; the result
        // is a new LayerDefinition on every call.
        return LayerDefinition.m_171565_(meshdefinition, 2048, 2048);
    }
}
