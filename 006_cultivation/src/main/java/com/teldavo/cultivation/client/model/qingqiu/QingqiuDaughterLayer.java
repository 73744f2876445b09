/*
 * Builds a fixed part hierarchy for a LayerDefinition. A single root carries body, chest, head,
 * limb, skirt, ribbon, eye, hair and ear parts, plus three six-part tail chains, each part getting
 * six floats through PartPose.m_171423_. Every part gets a CubeListBuilder.m_171558_() with
 * nothing chained onto it. Left and right parts share one structure with their first arguments
 * negated.
 */
package com.teldavo.cultivation.client.model.qingqiu;

import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;

/**
 * The private constructor keeps the class from being instantiated, leaving create as its only
 * entry point.
 */
public final class QingqiuDaughterLayer {
    private QingqiuDaughterLayer() {}

    /**
     * Children are added to a parent by name, so any name-by-name lookup from the root must follow
     * these same parent links, for example root, body, chest, head. Each call builds a new
     * definition.
     */
    public static LayerDefinition create() {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition parts = mesh.m_171576_();
        // The second arguments along root, body, chest and head total 24 - 5.9 - 2.4 - 2.65 =
        // 13.05.
        PartDefinition b_root = parts.m_171599_("root", CubeListBuilder.m_171558_(), PartPose.m_171423_(0.0F, 24.0F, 0.0F, -0.0000F, 0.0000F, -0.0000F));
        PartDefinition b_body = b_root.m_171599_("body", CubeListBuilder.m_171558_(), PartPose.m_171423_(0.0F, -5.9000F, 0.0F, -0.0000F, 0.0000F, -0.0000F));
        PartDefinition b_chest = b_body.m_171599_("chest", CubeListBuilder.m_171558_(), PartPose.m_171423_(0.0F, -2.4000F, 0.0F, -0.0000F, 0.0000F, -0.0000F));
        PartDefinition b_head = b_chest.m_171599_("head", CubeListBuilder.m_171558_(), PartPose.m_171423_(0.0F, -2.6500F, 0.0F, -0.0000F, 0.0000F, -0.0000F));
        // The two upper arms are the only parts with a nonzero last argument, ±0.12217305, its
        // sign opposite to their first argument. Every other part passes zeros in the last three
        // slots.
        PartDefinition b_upper_arm_l = b_chest.m_171599_("upper_arm_l", CubeListBuilder.m_171558_(), PartPose.m_171423_(1.8454258F, -1.5758435F, 0.0F, 0.0000F, 0.0000F, -0.12217305F));
        PartDefinition b_forearm_l = b_upper_arm_l.m_171599_("forearm_l", CubeListBuilder.m_171558_(), PartPose.m_171423_(0.75305206F, 2.2614458F, -0.025741326F, -0.0000F, 0.0000F, -0.0000F));
        b_forearm_l.m_171599_("hand_l", CubeListBuilder.m_171558_(), PartPose.m_171423_(1.0709805F, 2.5669823F, 0.05148265F, -0.0000F, 0.0000F, -0.0000F));
        // sleeve_l is a sibling of hand_l under forearm_l, so it follows the forearm but not the
        // hand.
        b_forearm_l.m_171599_("sleeve_l", CubeListBuilder.m_171558_(), PartPose.m_171423_(0.2815221F, -0.4856022F, 0.025741326F, -0.0000F, 0.0000F, -0.0000F));
        // Thighs hang from root, not body, so the thigh, shin and foot chain does not inherit body
        // or chest poses.
        PartDefinition b_thigh_l = b_root.m_171599_("thigh_l", CubeListBuilder.m_171558_(), PartPose.m_171423_(1.362776F, -5.918584F, 0.0F, -0.0000F, 0.0000F, -0.0000F));
        PartDefinition b_shin_l = b_thigh_l.m_171599_("shin_l", CubeListBuilder.m_171558_(), PartPose.m_171423_(-0.11356467F, 2.4049127F, 0.1029653F, -0.0000F, 0.0000F, -0.0000F));
        b_shin_l.m_171599_("foot_l", CubeListBuilder.m_171558_(), PartPose.m_171423_(-0.06388012F, 2.717239F, -0.54700315F, -0.0000F, 0.0000F, -0.0000F));
        // All four skirt parts share the values (0, -0.75, 0) under body and differ only by name.
        // The two ribbons match except for first arguments of ±0.42.
        b_body.m_171599_("skirt_front_l", CubeListBuilder.m_171558_(), PartPose.m_171423_(0.0F, -0.7500F, 0.0F, -0.0000F, 0.0000F, -0.0000F));
        b_body.m_171599_("skirt_back_l", CubeListBuilder.m_171558_(), PartPose.m_171423_(0.0F, -0.7500F, 0.0F, -0.0000F, 0.0000F, -0.0000F));
        b_body.m_171599_("ribbon_l", CubeListBuilder.m_171558_(), PartPose.m_171423_(0.4200F, -0.7500F, -1.6600F, -0.0000F, 0.0000F, -0.0000F));
        // The right side copies the left with every first argument negated, and the arm's last
        // argument negated too. An edit on one side needs the sign-flipped edit on the other.
        PartDefinition b_upper_arm_r = b_chest.m_171599_("upper_arm_r", CubeListBuilder.m_171558_(), PartPose.m_171423_(-1.8454258F, -1.5758435F, 0.0F, 0.0000F, 0.0000F, 0.12217305F));
        PartDefinition b_forearm_r = b_upper_arm_r.m_171599_("forearm_r", CubeListBuilder.m_171558_(), PartPose.m_171423_(-0.75305206F, 2.2614458F, -0.025741326F, -0.0000F, 0.0000F, -0.0000F));
        b_forearm_r.m_171599_("hand_r", CubeListBuilder.m_171558_(), PartPose.m_171423_(-1.0709805F, 2.5669823F, 0.05148265F, -0.0000F, 0.0000F, -0.0000F));
        b_forearm_r.m_171599_("sleeve_r", CubeListBuilder.m_171558_(), PartPose.m_171423_(-0.2815221F, -0.4856022F, 0.025741326F, -0.0000F, 0.0000F, -0.0000F));
        PartDefinition b_thigh_r = b_root.m_171599_("thigh_r", CubeListBuilder.m_171558_(), PartPose.m_171423_(-1.362776F, -5.918584F, 0.0F, -0.0000F, 0.0000F, -0.0000F));
        PartDefinition b_shin_r = b_thigh_r.m_171599_("shin_r", CubeListBuilder.m_171558_(), PartPose.m_171423_(0.11356467F, 2.4049127F, 0.1029653F, -0.0000F, 0.0000F, -0.0000F));
        b_shin_r.m_171599_("foot_r", CubeListBuilder.m_171558_(), PartPose.m_171423_(0.06388012F, 2.717239F, -0.54700315F, -0.0000F, 0.0000F, -0.0000F));
        b_body.m_171599_("skirt_front_r", CubeListBuilder.m_171558_(), PartPose.m_171423_(0.0F, -0.7500F, 0.0F, -0.0000F, 0.0000F, -0.0000F));
        b_body.m_171599_("skirt_back_r", CubeListBuilder.m_171558_(), PartPose.m_171423_(0.0F, -0.7500F, 0.0F, -0.0000F, 0.0000F, -0.0000F));
        b_body.m_171599_("ribbon_r", CubeListBuilder.m_171558_(), PartPose.m_171423_(-0.4200F, -0.7500F, -1.6600F, -0.0000F, 0.0000F, -0.0000F));
        b_head.m_171599_("eye_l", CubeListBuilder.m_171558_(), PartPose.m_171423_(1.1786F, -2.3157F, -2.2825F, -0.0000F, 0.0000F, -0.0000F));
        b_head.m_171599_("eye_r", CubeListBuilder.m_171558_(), PartPose.m_171423_(-1.1786F, -2.3157F, -2.2825F, -0.0000F, 0.0000F, -0.0000F));
        b_head.m_171599_("hair_side_l", CubeListBuilder.m_171558_(), PartPose.m_171423_(2.5232F, -4.3907F, -1.4276F, -0.0000F, 0.0000F, -0.0000F));
        b_head.m_171599_("hair_side_r", CubeListBuilder.m_171558_(), PartPose.m_171423_(-2.5232F, -4.3907F, -1.4276F, -0.0000F, 0.0000F, -0.0000F));
        // Each ear is a two-part chain under head, base then tip.
        PartDefinition b_ear_l_base = b_head.m_171599_("ear_l_base", CubeListBuilder.m_171558_(), PartPose.m_171423_(-1.9505F, -5.1045F, 0.2490F, -0.0000F, 0.0000F, -0.0000F));
        b_ear_l_base.m_171599_("ear_l_tip", CubeListBuilder.m_171558_(), PartPose.m_171423_(-0.6391F, -1.2035F, 0.0747F, -0.0000F, 0.0000F, -0.0000F));
        PartDefinition b_ear_r_base = b_head.m_171599_("ear_r_base", CubeListBuilder.m_171558_(), PartPose.m_171423_(1.9505F, -5.1045F, 0.2490F, -0.0000F, 0.0000F, -0.0000F));
        b_ear_r_base.m_171599_("ear_r_tip", CubeListBuilder.m_171558_(), PartPose.m_171423_(0.6391F, -1.2035F, 0.0747F, -0.0000F, 0.0000F, -0.0000F));
        // hair_back_tip is a child of hair_back, giving a two-part chain.
        PartDefinition b_hair_back = b_head.m_171599_("hair_back", CubeListBuilder.m_171558_(), PartPose.m_171423_(0.0F, -3.3000F, 2.1900F, -0.0000F, 0.0000F, -0.0000F));
        b_hair_back.m_171599_("hair_back_tip", CubeListBuilder.m_171558_(), PartPose.m_171423_(0.0F, 2.7000F, 0.3300F, -0.0000F, 0.0000F, -0.0000F));
        // tail_root sits under body and carries three parallel chains, tail_01 to tail_03, each
        // six parts long with each part a child of the one before.
        PartDefinition b_tail_root = b_body.m_171599_("tail_root", CubeListBuilder.m_171558_(), PartPose.m_171423_(0.0F, -0.4000F, 1.3500F, -0.0000F, 0.0000F, -0.0000F));
        // In tail_01, the middle chain, the first arguments stay near zero, and the second
        // arguments are negative from tail_01_2 on.
        PartDefinition b_tail_01_1 = b_tail_root.m_171599_("tail_01_1", CubeListBuilder.m_171558_(), PartPose.m_171423_(0.0F, 0.0500F, 0.2700F, -0.0000F, 0.0000F, -0.0000F));
        PartDefinition b_tail_01_2 = b_tail_01_1.m_171599_("tail_01_2", CubeListBuilder.m_171558_(), PartPose.m_171423_(-0.000104F, -1.808478F, 1.319788F, -0.0000F, 0.0000F, -0.0000F));
        PartDefinition b_tail_01_3 = b_tail_01_2.m_171599_("tail_01_3", CubeListBuilder.m_171558_(), PartPose.m_171423_(-0.002196F, -1.708549F, 1.208795F, -0.0000F, 0.0000F, -0.0000F));
        PartDefinition b_tail_01_4 = b_tail_01_3.m_171599_("tail_01_4", CubeListBuilder.m_171558_(), PartPose.m_171423_(0.009566F, -1.676541F, 0.757606F, -0.0000F, 0.0000F, -0.0000F));
        PartDefinition b_tail_01_5 = b_tail_01_4.m_171599_("tail_01_5", CubeListBuilder.m_171558_(), PartPose.m_171423_(0.207702F, -1.538415F, 0.352925F, -0.0000F, 0.0000F, -0.0000F));
        b_tail_01_5.m_171599_("tail_01_6", CubeListBuilder.m_171558_(), PartPose.m_171423_(0.285403F, -0.903554F, -0.062323F, -0.0000F, 0.0000F, -0.0000F));
        // tail_02 and tail_03 match value for value except that their first arguments are negated,
        // tail_02 taking the negative side. Along tail_02 the first arguments total -(0.52 +
        // 1.713176 + 1.635705 + 1.79038 + 1.444082 + 0.444296) = -7.547639.
        PartDefinition b_tail_02_1 = b_tail_root.m_171599_("tail_02_1", CubeListBuilder.m_171558_(), PartPose.m_171423_(-0.5200F, 0.1400F, 0.3300F, -0.0000F, 0.0000F, -0.0000F));
        PartDefinition b_tail_02_2 = b_tail_02_1.m_171599_("tail_02_2", CubeListBuilder.m_171558_(), PartPose.m_171423_(-1.713176F, -0.233961F, 1.712709F, -0.0000F, 0.0000F, -0.0000F));
        PartDefinition b_tail_02_3 = b_tail_02_2.m_171599_("tail_02_3", CubeListBuilder.m_171558_(), PartPose.m_171423_(-1.635705F, -0.445947F, 1.225192F, -0.0000F, 0.0000F, -0.0000F));
        PartDefinition b_tail_02_4 = b_tail_02_3.m_171599_("tail_02_4", CubeListBuilder.m_171558_(), PartPose.m_171423_(-1.79038F, -0.724711F, 0.781847F, -0.0000F, 0.0000F, -0.0000F));
        PartDefinition b_tail_02_5 = b_tail_02_4.m_171599_("tail_02_5", CubeListBuilder.m_171558_(), PartPose.m_171423_(-1.444082F, -1.288881F, 0.295979F, -0.0000F, 0.0000F, -0.0000F));
        b_tail_02_5.m_171599_("tail_02_6", CubeListBuilder.m_171558_(), PartPose.m_171423_(-0.444296F, -1.098408F, -0.170894F, -0.0000F, 0.0000F, -0.0000F));
        PartDefinition b_tail_03_1 = b_tail_root.m_171599_("tail_03_1", CubeListBuilder.m_171558_(), PartPose.m_171423_(0.5200F, 0.1400F, 0.3300F, -0.0000F, 0.0000F, -0.0000F));
        PartDefinition b_tail_03_2 = b_tail_03_1.m_171599_("tail_03_2", CubeListBuilder.m_171558_(), PartPose.m_171423_(1.713176F, -0.233961F, 1.712709F, -0.0000F, 0.0000F, -0.0000F));
        PartDefinition b_tail_03_3 = b_tail_03_2.m_171599_("tail_03_3", CubeListBuilder.m_171558_(), PartPose.m_171423_(1.635705F, -0.445947F, 1.225192F, -0.0000F, 0.0000F, -0.0000F));
        PartDefinition b_tail_03_4 = b_tail_03_3.m_171599_("tail_03_4", CubeListBuilder.m_171558_(), PartPose.m_171423_(1.79038F, -0.724711F, 0.781847F, -0.0000F, 0.0000F, -0.0000F));
        PartDefinition b_tail_03_5 = b_tail_03_4.m_171599_("tail_03_5", CubeListBuilder.m_171558_(), PartPose.m_171423_(1.444082F, -1.288881F, 0.295979F, -0.0000F, 0.0000F, -0.0000F));
        b_tail_03_5.m_171599_("tail_03_6", CubeListBuilder.m_171558_(), PartPose.m_171423_(0.444296F, -1.098408F, -0.170894F, -0.0000F, 0.0000F, -0.0000F));
        // The finished MeshDefinition is handed over whole, and this class keeps no reference to
        // it.
        return LayerDefinition.m_171565_(mesh, 2048, 2048);
    }
}
