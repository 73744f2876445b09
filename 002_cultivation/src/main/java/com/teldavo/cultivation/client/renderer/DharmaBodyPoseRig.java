/*
 * Turns a timeline pose frame into joint angles for the Dharma Body model. evaluate derives the
 * root height from the leg angles and blends the arm and hip angles between a closed pose and the
 * open constants by rise progress, returning a RigPose record. apply evaluates the frame and
 * writes each rotation, plus the root height, onto the matching model part. Left and right limbs
 * mirror each other, with their y and z terms sign-flipped.
 */
package com.teldavo.cultivation.client.renderer;

import com.teldavo.cultivation.client.DharmaBodyAnimationTimeline;
import com.teldavo.cultivation.client.model.DharmaBodyModel;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.util.Mth;

/**
 * Computes the Dharma Body's humanoid articulation from a pose frame and
 * applies it to the model.
 */
final class DharmaBodyPoseRig {

    /** Arm angles of the fully risen pose. */
    static final float OPEN_UPPER_ARM_PITCH = -0.22F;
    static final float OPEN_UPPER_ARM_ROLL = 0.43F;
    static final float OPEN_FOREARM_PITCH = -0.20F;
    static final float OPEN_FOREARM_COUNTER_ROLL = 0.175F;
    static final float OPEN_HAND_PITCH = -0.07F;
    static final float OPEN_HAND_COUNTER_ROLL = 0.08F;

    private DharmaBodyPoseRig() {}

    static RigPose evaluate(DharmaBodyAnimationTimeline.PoseFrame pose) {
        // closed runs opposite to rise progress: at riseProgress 1 the arms sit exactly at the
        // OPEN constants, and at 0 the upper arm pitch is -0.29 and its roll 0.48.
        float closed = 1.0F - pose.riseProgress();
        float absoluteHipPitch = -pose.hipPitch();
        float absoluteKneeBend = absoluteHipPitch + pose.kneePitch();
        // The shin end's height is 12 plus two 6-unit segments projected by the cosine of the
        // thigh angle and of the summed thigh-and-knee angle. With straight legs it is 24 and
        // rootY is 0; an absolute hip of π/3 with the knee cancelling it gives 12+3+6=21 and rootY
        // 3.
        float shinEndX = 12.0F + 6.0F * Mth.m_14089_(absoluteHipPitch)
                + 6.0F * Mth.m_14089_(absoluteKneeBend);
        // Lowers the root by how much the bent legs shorten.
        float rootY = 24.0F - shinEndX;
        // Thigh spread grows as the body closes, reaching 0.12 at riseProgress 0 and none when
        // fully risen, with opposite signs on the two legs.
        float closedAbdueation = 0.12F * closed;

        float upperArmPitch = OPEN_UPPER_ARM_PITCH - closed * 0.07F;
        float upperArmRoll = OPEN_UPPER_ARM_ROLL + closed * 0.05F;
        float forearmPitch = OPEN_FOREARM_PITCH - closed * 0.065F;
        float forearmRoll = OPEN_FOREARM_COUNTER_ROLL + closed * 0.045F;
        float handRoll = OPEN_HAND_COUNTER_ROLL + closed * 0.005F;

        // The RigPose arguments are positional, so their order must match the record components.
        // The left arm uses negative upper-arm roll and positive forearm and hand roll, and the
        // right arm the reverse.
        return new RigPose(
                rootY,
                new Rotation(pose.torsoPitch(), 0.0F, 0.0F),
                new Rotation(pose.headRelativePitch(), 0.0F, 0.0F),
                new Rotation(upperArmPitch, 0.06F, -upperArmRoll),
                new Rotation(forearmPitch, 0.0F, forearmRoll),
                new Rotation(OPEN_HAND_PITCH, 0.0F, handRoll),
                new Rotation(upperArmPitch, -0.06F, upperArmRoll),
                new Rotation(forearmPitch, 0.0F, -forearmRoll),
                new Rotation(OPEN_HAND_PITCH, 0.0F, -handRoll),
                new Rotation(-pose.hipPitch(), 0.0F, closedAbdueation),
                new Rotation(pose.kneePitch(), 0.0F, 0.0F),
                new Rotation(-pose.hipPitch(), 0.0F, -closedAbdueation),
                new Rotation(pose.kneePitch(), 0.0F, 0.0F));
    }

    static void apply(DharmaBodyModel model, DharmaBodyAnimationTimeline.PoseFrame pose) {
        RigPose rig = evaluate(pose);
        // The root gets only its height here; its rotation is left as it was.
        model.root.f_104201_ = rig.rootY();
        copy(rig.body(), model.body);
        copy(rig.head(), model.head);
        copy(rig.leftUpperArm(), model.leftUpperArm);
        copy(rig.leftForearm(), model.leftForearm);
        copy(rig.leftHand(), model.leftHand);
        copy(rig.rightUpperArm(), model.rightUpperArm);
        copy(rig.rightForearm(), model.rightForearm);
        copy(rig.rightHand(), model.rightHand);
        copy(rig.leftThigh(), model.leftThigh);
        copy(rig.leftShin(), model.leftShin);
        copy(rig.rightThigh(), model.rightThigh);
        copy(rig.rightShin(), model.rightShin);
    }

    /**
     * All three rotation fields of the part are overwritten, so angles set on these parts
     * elsewhere do not survive a call to apply.
     */
    private static void copy(Rotation rotation, ModelPart part) {
        part.f_104203_ = rotation.x();
        part.f_104204_ = rotation.y();
        part.f_104205_ = rotation.z();
    }

    record Rotation(float x, float y, float z) {}

    record RigPose(float rootY,
                   Rotation body,
                   Rotation head,
                   Rotation leftUpperArm,
                   Rotation leftForearm,
                   Rotation leftHand,
                   Rotation rightUpperArm,
                   Rotation rightForearm,
                   Rotation rightHand,
                   Rotation leftThigh,
                   Rotation leftShin,
                   Rotation rightThigh,
                   Rotation rightShin) {}
}
