/*
 * Draws the special-model Qingqiu NPCs in place of the dharma body skin model. render picks the
 * mistress or daughter rig by role and runs its idle pose. applyPose then overwrites the named
 * limb parts with rotations from DharmaBodyPoseRig and shifts the root by a drop computed from the
 * hip and knee pitch. The rig is drawn under the shared body transform, and each render type used
 * is kept in usedTypes so endBatch can flush it once and then forget it.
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

final class DharmaBodyQingqiuRenderer {
    private final QingqiuRig mistress;
    private final QingqiuRig daughter;
    /**
     * Insertion-ordered and duplicate-free, so many wearers sharing one texture add a single
     * entry, and endBatch flushes each type once.
     */
    private final Set<RenderType> usedTypes = new LinkedHashSet<>();

    DharmaBodyQingqiuRenderer(EntityModelSet models) {
        mistress = QingqiuLayers.bake(models, "mistress");
        daughter = QingqiuLayers.bake(models, "daughter");
    }

    /**
     * True only for WanderingCultivatorEntity NPCs outside a heart demon trial whose role reports
     * specialModel; render checks it again, so a direct call with any other wearer draws nothing.
     */
    static boolean supports(LivingEntity wearer) {
        return wearer instanceof WanderingCultivatorEntity npc && !npc.isHeartDemonTrial()
                && npc.getQingqiuRole().specialModel();
    }

    void render(PoseStack pose, MultiBufferSource buffer, WanderingCultivatorEntity wearer, Vec3 anchor, Vec3 camera,
                float bodyYaw, DharmaBodyAnimationTimeline.PoseFrame frame, float presentationScale,
                float partialTick, float transitionAlpha) {
        // Both factors multiply, so a frame alpha of 0.5 with a transitionAlpha of 0.5 draws at
        // 0.25; at or below 0.002 nothing is drawn and no render type is recorded.
        float alpha = frame.alpha() * transitionAlpha;
        if (!supports(wearer) || alpha <= 0.002F) {
            return;
        }
        // The MISTRESS role gets the mistress rig; any other supported role falls to the daughter
        // rig.
        var rig = wearer.getQingqiuRole() == QingqiuRole.MISTRESS ? mistress : daughter;
        rig.pose("idle", wearer.f_19797_ + partialTick, QingqiuTailClient.get(wearer).mask());
        // Runs after rig.pose so its absolute writes decide the final rotation of every part it
        // names.
        applyPose(rig, frame);
        RenderType type = RenderType.m_110473_(rig.texture());
        usedTypes.add(type);
        DharmaBodyVisualRenderer.beginBodyTransform(pose, anchor, camera, bodyYaw, presentationScale, 1f);
        try {
            // 240 << 16 | 240 packs 240 into both 16-bit halves (15728880); the tint 0.82, 0.97,
            // 0.94 matches the skin path in DharmaBodyVisualRenderer.
            rig.m_7695_(pose, buffer.m_6299_(type), 240 << 16 | 240, OverlayTexture.f_118083_,
                    0.82f, 0.97f, 0.94f, alpha);
        } finally {
            // Sits in finally so this call, which balances the m_85836_ inside beginBodyTransform,
            // still runs when drawing throws.
            pose.m_85849_();
        }
    }

    private static void applyPose(QingqiuRig rig, DharmaBodyAnimationTimeline.PoseFrame frame) {
        DharmaBodyPoseRig.RigPose pose = DharmaBodyPoseRig.evaluate(frame);
        float calfLength = rig.part("shin_l").m_233566_().f_171406_;
        // Trace: a shin_l value of 6 and a thigh_l value of -12 give calfLength 6 and thighLength
        // 12 - 6 = 6.
        float thighLength = -rig.part("thigh_l").m_233566_().f_171406_ - calfLength;
        float hip = frame.hipPitch();
        float knee = frame.kneePitch() - frame.hipPitch();
        // With those lengths, hip = π/2 and knee = 0 give 6 × (1 − 0) + 6 × (1 − 1) = 6, while hip
        // and knee both 0 give a drop of 0.
        float seatedDrop = calfLength * (1f - (float) Math.cos(hip))
                + thighLength * (1f - (float) Math.cos(knee));
        // Assigned from the part's m_233566_ base value rather than added to the current value, so
        // the drop never accumulates across frames.
        rig.m_142109_().f_104201_ = rig.m_142109_().m_233566_().f_171406_ + seatedDrop;
        copy(pose.body(), rig.part("body"));
        var chest = rig.part("chest");
        // Zeroed after the body is copied, so the chest carries no rotation of its own whatever
        // these fields held before.
        chest.f_104205_ = chest.f_104204_ = chest.f_104203_ = 0;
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
    }

    private static void copy(DharmaBodyPoseRig.Rotation rotation, ModelPart part) {
        // Base value plus rotation, written outright, so repeated frames do not stack rotations.
        part.f_104203_ = part.m_233566_().f_171408_ + rotation.x();
        part.f_104204_ = part.m_233566_().f_171409_ + rotation.y();
        part.f_104205_ = part.m_233566_().f_171410_ + rotation.z();
    }

    void endBatch(MultiBufferSource.BufferSource buffer) {
        // Must run after the batch's render calls; clearing lets the next batch start empty.
        for (RenderType type : usedTypes) buffer.m_109912_(type);
        usedTypes.clear();
    }
}
