/*
 * Builds the full-size part tree whose shape the baby layer repeats at a smaller scale. root sits
 * at (0, 24, 0) with body under it, and under body are the head, neck_settle, bell, socket_chest,
 * four legs and a tail. No part gets a cube, so every node is an empty, named pivot. Chains are
 * built by keeping the PartDefinition that each m_171599_ call returns and adding children to it.
 * Renaming or reparenting a part changes every name-based path that reaches it.
 */
package com.teldavo.cultivation.client.model.maoyao;

import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;

public final class LingyuMaoyaoLayer {
    public static LayerDefinition create() {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition parts = mesh.m_171576_();
        PartDefinition root = parts.m_171599_("root", CubeListBuilder.m_171558_(), PartPose.m_171423_(0f, 24f, 0f, 0f, 0f, 0f));
        // These first three values are what the baby layer multiplies by 0.6, or by 0.708 for head
        // children.
        PartDefinition body = root.m_171599_("body", CubeListBuilder.m_171558_(), PartPose.m_171423_(0.0f, -11.0f, 1.0f, 0f, 0f, 0f));
        body.m_171599_("neck_settle", CubeListBuilder.m_171558_(), PartPose.m_171423_(0.0f, -1.0f, -7.0f, 0f, 0f, 0f));
        PartDefinition head = body.m_171599_("head", CubeListBuilder.m_171558_(), PartPose.m_171423_(0.0f, -3.0f, -8.5f, 0f, 0f, 0f));
        // The ears are the only parts with non-zero last three values, and ear_l and ear_r differ
        // only in the sign of the first, fifth and sixth.
        head.m_171599_("ear_l", CubeListBuilder.m_171558_(), PartPose.m_171423_(-2.0f, -3.65f, -1.6f, 0.08726646f, 0.38397244f, -0.13962634f));
        head.m_171599_("ear_r", CubeListBuilder.m_171558_(), PartPose.m_171423_(2.0f, -3.65f, -1.6f, 0.08726646f, -0.38397244f, 0.13962634f));
        // Front legs run leg, lower, paw_joint, and the left and right chains differ only in the
        // sign of the leg's first value.
        PartDefinition leg_fl = body.m_171599_("leg_fl", CubeListBuilder.m_171558_(), PartPose.m_171423_(-2.45f, -0.7f, -5.7f, 0f, 0f, 0f));
        PartDefinition lower_fl = leg_fl.m_171599_("lower_fl", CubeListBuilder.m_171558_(), PartPose.m_171423_(0.0f, 5.2f, 0.4f, 0f, 0f, 0f));
        PartDefinition paw_joint_fl = lower_fl.m_171599_("paw_joint_fl", CubeListBuilder.m_171558_(), PartPose.m_171423_(0.0f, 5.1f, 0.0f, 0f, 0f, 0f));
        PartDefinition leg_fr = body.m_171599_("leg_fr", CubeListBuilder.m_171558_(), PartPose.m_171423_(2.45f, -0.7f, -5.7f, 0f, 0f, 0f));
        PartDefinition lower_fr = leg_fr.m_171599_("lower_fr", CubeListBuilder.m_171558_(), PartPose.m_171423_(0.0f, 5.2f, 0.4f, 0f, 0f, 0f));
        PartDefinition paw_joint_fr = lower_fr.m_171599_("paw_joint_fr", CubeListBuilder.m_171558_(), PartPose.m_171423_(0.0f, 5.1f, 0.0f, 0f, 0f, 0f));
        // Back legs add an ankle link. The third values go -1.8, then 2.0, then -0.4 down the
        // chain, so the chain steps back, forward, then back.
        PartDefinition leg_bl = body.m_171599_("leg_bl", CubeListBuilder.m_171558_(), PartPose.m_171423_(-2.7f, -0.5f, 6.0f, 0f, 0f, 0f));
        PartDefinition lower_bl = leg_bl.m_171599_("lower_bl", CubeListBuilder.m_171558_(), PartPose.m_171423_(0.0f, 4.7f, -1.8f, 0f, 0f, 0f));
        PartDefinition ankle_bl = lower_bl.m_171599_("ankle_bl", CubeListBuilder.m_171558_(), PartPose.m_171423_(0.0f, 3.6f, 2.0f, 0f, 0f, 0f));
        ankle_bl.m_171599_("paw_joint_bl", CubeListBuilder.m_171558_(), PartPose.m_171423_(0.0f, 1.8f, -0.4f, 0f, 0f, 0f));
        PartDefinition leg_br = body.m_171599_("leg_br", CubeListBuilder.m_171558_(), PartPose.m_171423_(2.7f, -0.5f, 6.0f, 0f, 0f, 0f));
        PartDefinition lower_br = leg_br.m_171599_("lower_br", CubeListBuilder.m_171558_(), PartPose.m_171423_(0.0f, 4.7f, -1.8f, 0f, 0f, 0f));
        PartDefinition ankle_br = lower_br.m_171599_("ankle_br", CubeListBuilder.m_171558_(), PartPose.m_171423_(0.0f, 3.6f, 2.0f, 0f, 0f, 0f));
        ankle_br.m_171599_("paw_joint_br", CubeListBuilder.m_171558_(), PartPose.m_171423_(0.0f, 1.8f, -0.4f, 0f, 0f, 0f));
        // The tail runs from tail_1 to tail_tip. tail_2 through tail_4 share 3.5 as their third
        // value, and tail_tip uses 3.2.
        PartDefinition tail_1 = body.m_171599_("tail_1", CubeListBuilder.m_171558_(), PartPose.m_171423_(0f, -1.0f, 8.0f, 0f, 0f, 0f));
        PartDefinition tail_2 = tail_1.m_171599_("tail_2", CubeListBuilder.m_171558_(), PartPose.m_171423_(0f, 0.6f, 3.5f, 0f, 0f, 0f));
        PartDefinition tail_3 = tail_2.m_171599_("tail_3", CubeListBuilder.m_171558_(), PartPose.m_171423_(0f, 1.3f, 3.5f, 0f, 0f, 0f));
        PartDefinition tail_4 = tail_3.m_171599_("tail_4", CubeListBuilder.m_171558_(), PartPose.m_171423_(-0.4f, 1.0f, 3.5f, 0f, 0f, 0f));
        tail_4.m_171599_("tail_tip", CubeListBuilder.m_171558_(), PartPose.m_171423_(-0.6f, -0.25f, 3.2f, 0f, 0f, 0f));
        body.m_171599_("bell", CubeListBuilder.m_171558_(), PartPose.m_171423_(0f, 0f, -9.4f, 0f, 0f, 0f));
        // socket_mouth is reached through head, socket_chest through body, and the paw sockets
        // through the front paw joints.
        head.m_171599_("socket_mouth", CubeListBuilder.m_171558_(), PartPose.m_171423_(0f, 1.1f, -6.65f, 0f, 0f, 0f));
        body.m_171599_("socket_chest", CubeListBuilder.m_171558_(), PartPose.m_171423_(0f, 1.0f, -9.5f, 0f, 0f, 0f));
        paw_joint_fl.m_171599_("socket_paw_l", CubeListBuilder.m_171558_(), PartPose.m_171423_(0f, 0.6f, -2.2f, 0f, 0f, 0f));
        paw_joint_fr.m_171599_("socket_paw_r", CubeListBuilder.m_171558_(), PartPose.m_171423_(0f, 0.6f, -2.2f, 0f, 0f, 0f));
        // Passes 256 by 256, the same pair as the baby layer.
        return LayerDefinition.m_171565_(mesh, 256, 256);
    }
}
