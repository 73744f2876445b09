/*
 * Draws the Qingqiu rig in place of the usual dharma body for qualifying wandering cultivators.
 * supports decides eligibility. render picks the mistress or daughter rig by role and runs its
 * idle animation. It then overwrites part rotations with the dharma body pose and lifts the root
 * for bent legs before drawing. Each render type used is remembered, so endBatch can flush and
 * clear them after the frame's draws.
 */
package com.teldavo.cultivation.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.teldavo.cultivation.client.DharmaBodyAnimationTimeline;
import com.teldavo.cultivation.client.QingqiuTailClient;
import com.teldavo.cultivation.client.model.qingqiu.QingqiuLayers;
import com.teldavo.cultivation.client.model.qingqiu.QingqiuRig;
import com.teldavo.cultivation.entity.npc.QingqiuRole;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;

import java.util.LinkedHashSet;
import java.util.Set;

import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/**
 * Renders the Qingqiu rig as the dharma body of wandering cultivators whose
 * Qingqiu role has a special model.
 */
final class DharmaBodyQingqiuRenderer {
    private final QingqiuRig mistress;
    private final QingqiuRig daughter;
    private final Set<RenderType> usedTypes = new LinkedHashSet<>();

    DharmaBodyQingqiuRenderer(EntityModelSet models) {
        this.mistress = QingqiuLayers.bake(models, "mistress");
        this.daughter = QingqiuLayers.bake(models, "daughter");
    }

    /**
     * Eligible only for a wandering cultivator outside a heart demon trial whose role reports a
     * special model; render repeats this check itself.
     */
    static boolean supports(LivingEntity wearer) {
        return wearer instanceof WanderingCultivatorEntity npc
                && !npc.isHeartDemonTrial()
                && npc.getQingqiuRole().specialModel();
    }

    void render(PoseStack pose, MultiBufferSource buffers, WanderingCultivatorEntity wearer,
                Vec3 bodyPos, Vec3 cameraPos, float yaw, DharmaBodyAnimationTimeline.PoseFrame frame,
                float imageScale, float partialTick, float presentationAlphaMultiplier) {
        float alpha = frame.alpha() * presentationAlphaMultiplier;
        if (!supports(wearer) || alpha <= 0.002F) return;
        // Any role other than MISTRESS uses the daughter rig.
        QingqiuRig rig = wearer.getQingqiuRole() == QingqiuRole.MISTRESS ? mistress : daughter;
        // The idle animation runs first; applyPose then overwrites the root height and the listed
        // parts' rotations.
        rig.pose("idle", wearer.f_19797_ + partialTick, QingqiuTailClient.get(wearer).mask());
        applyPose(rig, frame);
        RenderType type = RenderType.m_110473_(rig.texture());
        usedTypes.add(type);
        DharmaBodyVisualRenderer.beginBodyTransform(pose, bodyPos, cameraPos, yaw, imageScale, 1.0F);
        // The finally pop undoes beginBodyTransform even if drawing throws, which keeps the shared
        // pose stack balanced.
        try {
            rig.m_7695_(pose, buffers.m_6299_(type), 0xF000F0, OverlayTexture.f_118083_, 0.82F, 0.97F, 0.94F, alpha);
        } finally {
            pose.m_85849_();
        }
    }

    private static void applyPose(QingqiuRig rig, DharmaBodyAnimationTimeline.PoseFrame frame) {
        DharmaBodyPoseRig.RigPose pose = DharmaBodyPoseRig.evaluate(frame);
        // calf is the left shin's rest Y offset, and thigh is the negated left thigh rest Y minus
        // calf. With hip 0 and knee pi/2 the first term is 0 and the second is thigh times 1, so
        // the root moves by thigh. With both angles at 0 it stays at rest.
        float calf = rig.part("shin_l").m_233566_().f_171406_;
        float thigh = -rig.part("thigh_l").m_233566_().f_171406_ - calf;
        float vertical = calf * (1.0F - (float) Math.cos(frame.hipPitch())) + thigh * (1.0F - (float) Math.cos(frame.kneePitch() - frame.hipPitch()));
        // Root Y is set from its rest Y rather than added to, so repeated frames do not drift.
        rig.m_142109_().f_104201_ = rig.m_142109_().m_233566_().f_171406_ + vertical;
        copy(pose.body(), rig.part("body"));
        // Chest rotation is zeroed outright instead of set to rest plus offset, discarding
        // whatever the idle animation gave it.
        ModelPart chest = rig.part("chest");
        chest.f_104205_ = 0.0F;
        chest.f_104204_ = 0.0F;
        chest.f_104203_ = 0.0F;
        copy(pose.head(), rig.part("head"));
        copy(pose.leftUpperArm(), rig.part("upper_arm_l"));
        copy(pose.leftForearm(), rig.part("forearm_l"));
        copy(pose.leftHand(), rig.part("hand_l"));
        copy(pose.rightUpperArm(), rig.part("upper_arm_r"));
        copy(pose.rightForearm(), rig.part("forearm_r"));
        copy(pose.rightHand(), rig.part("hand_r"));
        copy(pose.leftThigh(), rig.part("thigh_l"));
        copy(pose.leftShin(), rig.part("shin_l"));
        copy(pose.rightThigh(), rig.part("thigh_r"));
        copy(pose.rightShin(), rig.part("shin_r"));
        dress(rig, "l", pose.leftThigh());
        dress(rig, "r", pose.rightThigh());
    }

    /**
     * Skirt panels follow the thigh. The front takes 0.8 of the thigh's X rotation and 0.7 of its
     * Z. The back takes the X rotation reversed at 0.45 and the Z at 0.5. A thigh X of 0.5 moves
     * the front by +0.4 and the back by -0.225 from rest.
     */
    private static void dress(QingqiuRig rig, String side, DharmaBodyPoseRig.Rotation thigh) {
        ModelPart front = rig.part("skirt_front_" + side);
        ModelPart back = rig.part("skirt_back_" + side);
        front.f_104203_ = front.m_233566_().f_171408_ + thigh.x() * 0.8F;
        front.f_104205_ = front.m_233566_().f_171410_ + thigh.z() * 0.7F;
        back.f_104203_ = back.m_233566_().f_171408_ - thigh.x() * 0.45F;
        back.f_104205_ = back.m_233566_().f_171410_ + thigh.z() * 0.5F;
    }

    /**
     * Sets each rotation to the part's rest rotation plus the pose offset, replacing the animated
     * value.
     */
    private static void copy(DharmaBodyPoseRig.Rotation rotation, ModelPart part) {
        part.f_104203_ = part.m_233566_().f_171408_ + rotation.x();
        part.f_104204_ = part.m_233566_().f_171409_ + rotation.y();
        part.f_104205_ = part.m_233566_().f_171410_ + rotation.z();
    }

    void endBatch(MultiBufferSource.BufferSource buffers) {
        for (RenderType type : usedTypes) buffers.m_109912_(type);
        usedTypes.clear();
    }
}
