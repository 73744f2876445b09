/*
 * Builds a smaller copy of the part tree in LingyuMaoyaoLayer, with the same names, parents and
 * last three PartPose values but the first three values scaled down. Each part gets only a bare
 * CubeListBuilder.m_171558_() with nothing added, so the tree is made of named, posed empty nodes.
 * Each m_171599_ call adds a named child to its receiver and returns it, which is how the chain
 * variables become parents. Anything that finds parts by name, such as the path lookup in
 * LingyuMaoyaoAuthoredMesh, depends on these strings matching exactly.
 */
package com.teldavo.cultivation.client.model.maoyao;

import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;

public final class LingyuMaoyaoBabyLayer {
    public static LayerDefinition create() {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition parts = mesh.m_171576_();
        // root keeps the adult values (0, 24, 0) unscaled.
        PartDefinition root = parts.m_171599_("root", CubeListBuilder.m_171558_(), PartPose.m_171423_(0f, 24f, 0f, 0f, 0f, 0f));
        // Below root, the first three values are the adult ones times 0.6: -11 becomes -6.6 and 1
        // becomes 0.6.
        PartDefinition body = root.m_171599_("body", CubeListBuilder.m_171558_(), PartPose.m_171423_(0f, -6.6f, 0.6f, 0f, 0f, 0f));
        body.m_171599_("neck_settle", CubeListBuilder.m_171558_(), PartPose.m_171423_(0f, -0.6f, -4.2f, 0f, 0f, 0f));
        PartDefinition head = body.m_171599_("head", CubeListBuilder.m_171558_(), PartPose.m_171423_(0f, -1.8f, -5.1f, 0f, 0f, 0f));
        // Head children use a factor of 0.708 instead: -2.0 becomes -1.416, -3.65 becomes -2.5842
        // and -1.6 becomes -1.1328. ear_r is ear_l with the first, fifth and sixth values negated.
        head.m_171599_("ear_l", CubeListBuilder.m_171558_(), PartPose.m_171423_(-1.416f, -2.5842f, -1.1328f, 0.08726646f, 0.38397244f, -0.13962634f));
        head.m_171599_("ear_r", CubeListBuilder.m_171558_(), PartPose.m_171423_(1.416f, -2.5842f, -1.1328f, 0.08726646f, -0.38397244f, 0.13962634f));
        // Front legs are three links deep, leg then lower then paw_joint, and left differs from
        // right only in the sign of the first value; for example lower_fl's 3.12 is 5.2 × 0.6.
        PartDefinition leg_fl = body.m_171599_("leg_fl", CubeListBuilder.m_171558_(), PartPose.m_171423_(-1.47f, -0.42f, -3.42f, 0f, 0f, 0f));
        PartDefinition lower_fl = leg_fl.m_171599_("lower_fl", CubeListBuilder.m_171558_(), PartPose.m_171423_(0f, 3.12f, 0.24f, 0f, 0f, 0f));
        PartDefinition paw_joint_fl = lower_fl.m_171599_("paw_joint_fl", CubeListBuilder.m_171558_(), PartPose.m_171423_(0f, 3.06f, 0f, 0f, 0f, 0f));
        PartDefinition leg_fr = body.m_171599_("leg_fr", CubeListBuilder.m_171558_(), PartPose.m_171423_(1.47f, -0.42f, -3.42f, 0f, 0f, 0f));
        PartDefinition lower_fr = leg_fr.m_171599_("lower_fr", CubeListBuilder.m_171558_(), PartPose.m_171423_(0f, 3.12f, 0.24f, 0f, 0f, 0f));
        PartDefinition paw_joint_fr = lower_fr.m_171599_("paw_joint_fr", CubeListBuilder.m_171558_(), PartPose.m_171423_(0f, 3.06f, 0f, 0f, 0f, 0f));
        // Back legs add an ankle link between lower and paw_joint, making four links.
        PartDefinition leg_bl = body.m_171599_("leg_bl", CubeListBuilder.m_171558_(), PartPose.m_171423_(-1.62f, -0.3f, 3.6f, 0f, 0f, 0f));
        PartDefinition lower_bl = leg_bl.m_171599_("lower_bl", CubeListBuilder.m_171558_(), PartPose.m_171423_(0f, 2.82f, -1.08f, 0f, 0f, 0f));
        PartDefinition ankle_bl = lower_bl.m_171599_("ankle_bl", CubeListBuilder.m_171558_(), PartPose.m_171423_(0f, 2.16f, 1.2f, 0f, 0f, 0f));
        ankle_bl.m_171599_("paw_joint_bl", CubeListBuilder.m_171558_(), PartPose.m_171423_(0f, 1.08f, -0.24f, 0f, 0f, 0f));
        PartDefinition leg_br = body.m_171599_("leg_br", CubeListBuilder.m_171558_(), PartPose.m_171423_(1.62f, -0.3f, 3.6f, 0f, 0f, 0f));
        PartDefinition lower_br = leg_br.m_171599_("lower_br", CubeListBuilder.m_171558_(), PartPose.m_171423_(0f, 2.82f, -1.08f, 0f, 0f, 0f));
        PartDefinition ankle_br = lower_br.m_171599_("ankle_br", CubeListBuilder.m_171558_(), PartPose.m_171423_(0f, 2.16f, 1.2f, 0f, 0f, 0f));
        ankle_br.m_171599_("paw_joint_br", CubeListBuilder.m_171558_(), PartPose.m_171423_(0f, 1.08f, -0.24f, 0f, 0f, 0f));
        // Of the five tail links, only tail_4 and tail_tip have non-zero first values (-0.24, then
        // -0.36).
        PartDefinition tail_1 = body.m_171599_("tail_1", CubeListBuilder.m_171558_(), PartPose.m_171423_(0f, -0.6f, 4.8f, 0f, 0f, 0f));
        PartDefinition tail_2 = tail_1.m_171599_("tail_2", CubeListBuilder.m_171558_(), PartPose.m_171423_(0f, 0.36f, 2.1f, 0f, 0f, 0f));
        PartDefinition tail_3 = tail_2.m_171599_("tail_3", CubeListBuilder.m_171558_(), PartPose.m_171423_(0f, 0.78f, 2.1f, 0f, 0f, 0f));
        PartDefinition tail_4 = tail_3.m_171599_("tail_4", CubeListBuilder.m_171558_(), PartPose.m_171423_(-0.24f, 0.6f, 2.1f, 0f, 0f, 0f));
        tail_4.m_171599_("tail_tip", CubeListBuilder.m_171558_(), PartPose.m_171423_(-0.36f, -0.15f, 1.92f, 0f, 0f, 0f));
        body.m_171599_("bell", CubeListBuilder.m_171558_(), PartPose.m_171423_(0f, 0f, -5.64f, 0f, 0f, 0f));
        // socket_mouth follows the head factor, 1.1 × 0.708 = 0.7788, while the other sockets use
        // 0.6.
        head.m_171599_("socket_mouth", CubeListBuilder.m_171558_(), PartPose.m_171423_(0f, 0.7788f, -4.7082f, 0f, 0f, 0f));
        body.m_171599_("socket_chest", CubeListBuilder.m_171558_(), PartPose.m_171423_(0f, 0.6f, -5.7f, 0f, 0f, 0f));
        paw_joint_fl.m_171599_("socket_paw_l", CubeListBuilder.m_171558_(), PartPose.m_171423_(0f, 0.36f, -1.32f, 0f, 0f, 0f));
        paw_joint_fr.m_171599_("socket_paw_r", CubeListBuilder.m_171558_(), PartPose.m_171423_(0f, 0.36f, -1.32f, 0f, 0f, 0f));
        // Passes the same 256, 256 as the adult layer.
        return LayerDefinition.m_171565_(mesh, 256, 256);
    }
}
