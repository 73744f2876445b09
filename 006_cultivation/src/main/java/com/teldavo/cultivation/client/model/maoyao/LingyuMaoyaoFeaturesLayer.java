/*
 * Builds empty, posed parts for ears and a tail, hung from player_head and player_body, two nodes
 * that sit on root with all-zero PartPose values. The ears reuse the adult ears' last three values
 * but use their own first three, and ear_r mirrors ear_l by negating the first, fifth and sixth
 * values.
 */
package com.teldavo.cultivation.client.model.maoyao;

import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;

public final class LingyuMaoyaoFeaturesLayer {
    public static LayerDefinition create() {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition parts = mesh.m_171576_();
        PartDefinition root = parts.m_171599_("root", CubeListBuilder.m_171558_(),
            PartPose.m_171423_(0f, 24f, 0f, 0f, 0f, 0f));
        PartDefinition player_head = root.m_171599_("player_head", CubeListBuilder.m_171558_(),
            PartPose.m_171423_(0f, 0f, 0f, 0f, 0f, 0f));
        PartDefinition player_body = root.m_171599_("player_body", CubeListBuilder.m_171558_(),
            PartPose.m_171423_(0f, 0f, 0f, 0f, 0f, 0f));
        player_head.m_171599_("ear_l", CubeListBuilder.m_171558_(),
            PartPose.m_171423_(-2.7f, -8.4f, 0f, 0.08726646f, 0.38397244f, -0.13962634f));
        player_head.m_171599_("ear_r", CubeListBuilder.m_171558_(),
            PartPose.m_171423_(2.7f, -8.4f, 0f, 0.08726646f, -0.38397244f, 0.13962634f));
        // tail_1 sits at (0, 9, 1.9) on player_body. From tail_2 onward the tail is the adult tail
        // times 0.65, so 3.5 becomes 2.275 and -0.25 becomes -0.1625.
        PartDefinition tail_1 = player_body.m_171599_("tail_1", CubeListBuilder.m_171558_(),
            PartPose.m_171423_(0f, 9f, 1.9f, 0f, 0f, 0f));
        PartDefinition tail_2 = tail_1.m_171599_("tail_2", CubeListBuilder.m_171558_(),
            PartPose.m_171423_(0f, 0.39f, 2.275f, 0f, 0f, 0f));
        PartDefinition tail_3 = tail_2.m_171599_("tail_3", CubeListBuilder.m_171558_(),
            PartPose.m_171423_(0f, 0.845f, 2.275f, 0f, 0f, 0f));
        PartDefinition tail_4 = tail_3.m_171599_("tail_4", CubeListBuilder.m_171558_(),
            PartPose.m_171423_(-0.26f, 0.65f, 2.275f, 0f, 0f, 0f));
        tail_4.m_171599_("tail_tip", CubeListBuilder.m_171558_(),
            PartPose.m_171423_(-0.39f, -0.1625f, 2.08f, 0f, 0f, 0f));
        // 128 by 128, half the 256 passed by the other two layers.
        return LayerDefinition.m_171565_(mesh, 128, 128);
    }
}
