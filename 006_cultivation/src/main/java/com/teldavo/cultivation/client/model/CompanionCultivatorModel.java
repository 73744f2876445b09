/*
 * Player-shaped model for the wandering cultivator NPC with a second, part-by-part draw path for
 * meditation. Posing runs CityGuardPose.prepare, then the inherited player pose, then
 * CompanionMeditationClient.finishPose, so the last step sees and can override what the first two
 * set. Drawing takes the inherited path unless f_102610_ is false and the NPC counts as posed.
 */
package com.teldavo.cultivation.client.model;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.teldavo.cultivation.client.CompanionMeditationClient;
import com.teldavo.cultivation.client.MeditationLimbMesh;
import com.teldavo.cultivation.client.city.CityGuardPose;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;

import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelPart;

/** 同伴修士的模型包装器，接管修士 NPC 的禅坐形状。 */
public class CompanionCultivatorModel extends PlayerModel<WanderingCultivatorEntity> {
    /** 以与标准玩家模型相同的结构构造，以便继续复用模板。*/
    public CompanionCultivatorModel(ModelPart root, boolean slim) {
        super(root, slim);
    }

    @Override
    public void m_7695_(PoseStack pose, VertexConsumer out, int light,
                          int overlay, float r, float g, float b, float a) {
        // Unless f_102610_ is false and posed(this) is true, the inherited draw is used unchanged.
        if (f_102610_ || !CompanionMeditationClient.posed(this)) {
            super.m_7695_(pose, out, light, overlay, r, g, b, a);
            return;
        }
        // 禅坐姿态下逐个部件交由 MeditationLimbMesh 绘制。
        for (ModelPart part : m_5607_()) {
            MeditationLimbMesh.renderPart(part, pose, out, light, overlay, r, g, b, a);
        }
        for (ModelPart part : m_5608_()) {
            MeditationLimbMesh.renderPart(part, pose, out, light, overlay, r, g, b, a);
        }
    }

    @Override
    public void m_6973_(WanderingCultivatorEntity npc, float swing, float amount, float age,
                         float yaw, float pitch) {
        // prepare must run before the inherited pose and finishPose after it; reordering lets the
        // inherited pose overwrite the meditation adjustments.
        CityGuardPose.prepare(this, npc);
        super.m_6973_(npc, swing, amount, age, yaw, pitch);
        CompanionMeditationClient.finishPose(this, npc);
    }
}
