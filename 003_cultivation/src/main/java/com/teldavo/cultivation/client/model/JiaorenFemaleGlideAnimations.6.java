package com.teldavo.cultivation.client.model;

import net.minecraft.client.animation.AnimationChannel;
import net.minecraft.client.animation.AnimationDefinition;
import net.minecraft.client.animation.Keyframe;
import net.minecraft.client.animation.KeyframeAnimations;

/**
 * Keyframe data for the female Jiaoren glide pose. Each method adds one rotation channel for a
 * single bone to the builder it is given and keeps no state. The class is final and holds only
 * static helpers, so it is never instantiated. All three channels share a 3.2 s cycle sampled
 * every 0.1 s (33 keyframes), so their peaks stay in step. Changing the cycle length or spacing in
 * one channel means changing it in the others.
 */
public final class JiaorenFemaleGlideAnimations {

    // ========== 滑翔动画 ==========

    private static void addGlideEarRRotation(AnimationDefinition.Builder builder) {
        // The ear keyframes follow two sine waves with period 3.2 s, where w = 2*pi/3.2. The Z
        // value is 0.45*sin(w*t) and the Y value is 0.35*sin(0.5 - w*t); X stays 0. For example,
        // at t = 0.8, Z = 0.45*sin(pi/2) = 0.45 and Y = 0.35*sin(0.5 - 1.5708) = -0.30716, which
        // matches the stored -0.307154. Because Y is offset by 0.5 rad from Z, its largest swing
        // (-0.348613) falls near 1.1 s instead of at Z's peak of 0.8 s. Every keyframe 1.6 s later
        // has both values negated, for example 0.4 s and 2.0 s. The last keyframe at 3.2 s repeats
        // the first, so a looped cycle has no jump. When retuning, recompute the values from the
        // two formulas rather than editing single rows, or the mirroring and the seam will break.
        builder.m_232279_("ear_r", new AnimationChannel(
            AnimationChannel.Targets.f_232251_,
            new Keyframe[]{
                new Keyframe(0.0f, KeyframeAnimations.m_253186_(0.0f, 0.167799f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.1f, KeyframeAnimations.m_253186_(0.0f, 0.104652f, 0.087791f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.2f, KeyframeAnimations.m_253186_(0.0f, 0.037483f, 0.172208f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.3f, KeyframeAnimations.m_253186_(0.0f, -0.031126f, 0.250007f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.4f, KeyframeAnimations.m_253186_(0.0f, -0.098539f, 0.318198f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.5f, KeyframeAnimations.m_253186_(0.0f, -0.162165f, 0.374161f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.6f, KeyframeAnimations.m_253186_(0.0f, -0.219559f, 0.415746f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.7f, KeyframeAnimations.m_253186_(0.0f, -0.268516f, 0.441353f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.8f, KeyframeAnimations.m_253186_(0.0f, -0.307154f, 0.45f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.9f, KeyframeAnimations.m_253186_(0.0f, -0.333988f, 0.441353f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.0f, KeyframeAnimations.m_253186_(0.0f, -0.347987f, 0.415746f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.1f, KeyframeAnimations.m_253186_(0.0f, -0.348613f, 0.374161f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.2f, KeyframeAnimations.m_253186_(0.0f, -0.335842f, 0.318198f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.3f, KeyframeAnimations.m_253186_(0.0f, -0.310165f, 0.250007f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.4f, KeyframeAnimations.m_253186_(0.0f, -0.272569f, 0.172208f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.5f, KeyframeAnimations.m_253186_(0.0f, -0.224497f, 0.087791f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.6f, KeyframeAnimations.m_253186_(0.0f, -0.167799f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.7f, KeyframeAnimations.m_253186_(0.0f, -0.104652f, -0.087791f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.8f, KeyframeAnimations.m_253186_(0.0f, -0.037483f, -0.172208f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.9f, KeyframeAnimations.m_253186_(0.0f, 0.031126f, -0.250007f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.0f, KeyframeAnimations.m_253186_(0.0f, 0.098539f, -0.318198f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.1f, KeyframeAnimations.m_253186_(0.0f, 0.162165f, -0.374161f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.2f, KeyframeAnimations.m_253186_(0.0f, 0.219559f, -0.415746f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.3f, KeyframeAnimations.m_253186_(0.0f, 0.268516f, -0.441353f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.4f, KeyframeAnimations.m_253186_(0.0f, 0.307154f, -0.45f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.5f, KeyframeAnimations.m_253186_(0.0f, 0.333988f, -0.441353f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.6f, KeyframeAnimations.m_253186_(0.0f, 0.347987f, -0.415746f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.7f, KeyframeAnimations.m_253186_(0.0f, 0.348613f, -0.374161f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.8f, KeyframeAnimations.m_253186_(0.0f, 0.335842f, -0.318198f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.9f, KeyframeAnimations.m_253186_(0.0f, 0.310165f, -0.250007f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.0f, KeyframeAnimations.m_253186_(0.0f, 0.272569f, -0.172208f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.1f, KeyframeAnimations.m_253186_(0.0f, 0.224497f, -0.087791f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.2f, KeyframeAnimations.m_253186_(0.0f, 0.167799f, 0.0f), AnimationChannel.Interpolations.f_232229_)
            }
        ));
    }

    /**
     * The right upper arm stays raised at about X 154 to 156 degrees while gliding and rocks
     * slightly around that pose over the shared 3.2 s cycle.
     */
    private static void addGlideArmRRotation(AnimationDefinition.Builder builder) {
        // The rows mirror around 0.8 s and 2.4 s, so the rows at 0.8 - d and 0.8 + d are equal,
        // and likewise around 2.4 s. The rows at 0.0 s, 1.6 s and 3.2 s are identical and sit
        // midway in the swing. X reaches its low point of 153.63515 at 0.8 s and its high point of
        // 156.01915 at 2.4 s, a total swing of about 2.38 degrees. Y and Z move together with X: Z
        // runs from -84.843925 to -89.99551 at those same two times. An edit to one row needs the
        // same edit on its mirror row and must keep 0.0 s equal to 3.2 s, or the loop will
        // stutter.
        builder.m_232279_("arm_r", new AnimationChannel(
            AnimationChannel.Targets.f_232251_,
            new Keyframe[]{
                new Keyframe(0.0f, KeyframeAnimations.m_253186_(154.86967f, -24.962992f, -87.43785f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.1f, KeyframeAnimations.m_253186_(154.63579f, -25.038885f, -86.93474f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.2f, KeyframeAnimations.m_253186_(154.40778f, -25.113201f, -86.44964f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.3f, KeyframeAnimations.m_253186_(154.19489f, -25.182865f, -86.0014f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.4f, KeyframeAnimations.m_253186_(154.00607f, -25.244856f, -85.6076f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.5f, KeyframeAnimations.m_253186_(153.84955f, -25.296385f, -85.283745f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.6f, KeyframeAnimations.m_253186_(153.73232f, -25.335058f, -85.04272f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.7f, KeyframeAnimations.m_253186_(153.65973f, -25.359037f, -84.89413f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.8f, KeyframeAnimations.m_253186_(153.63515f, -25.367163f, -84.843925f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.9f, KeyframeAnimations.m_253186_(153.65973f, -25.359037f, -84.89413f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.0f, KeyframeAnimations.m_253186_(153.73232f, -25.335058f, -85.04272f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.1f, KeyframeAnimations.m_253186_(153.84955f, -25.296385f, -85.283745f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.2f, KeyframeAnimations.m_253186_(154.00607f, -25.244856f, -85.6076f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.3f, KeyframeAnimations.m_253186_(154.19489f, -25.182865f, -86.0014f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.4f, KeyframeAnimations.m_253186_(154.40778f, -25.113201f, -86.44964f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.5f, KeyframeAnimations.m_253186_(154.63579f, -25.038885f, -86.93474f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.6f, KeyframeAnimations.m_253186_(154.86967f, -24.962992f, -87.43785f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.7f, KeyframeAnimations.m_253186_(155.10033f, -24.888508f, -87.93958f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.8f, KeyframeAnimations.m_253186_(155.31912f, -24.818201f, -88.42075f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.9f, KeyframeAnimations.m_253186_(155.51823f, -24.754543f, -88.863106f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.0f, KeyframeAnimations.m_253186_(155.69077f, -24.699635f, -89.24998f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.1f, KeyframeAnimations.m_253186_(155.83102f, -24.655188f, -89.56689f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.2f, KeyframeAnimations.m_253186_(155.93445f, -24.622517f, -89.80203f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.3f, KeyframeAnimations.m_253186_(155.99782f, -24.60255f, -89.946686f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.4f, KeyframeAnimations.m_253186_(156.01915f, -24.595835f, -89.99551f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.5f, KeyframeAnimations.m_253186_(155.99782f, -24.60255f, -89.946686f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.6f, KeyframeAnimations.m_253186_(155.93445f, -24.622517f, -89.80203f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.7f, KeyframeAnimations.m_253186_(155.83102f, -24.655188f, -89.56689f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.8f, KeyframeAnimations.m_253186_(155.69077f, -24.699635f, -89.24998f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.9f, KeyframeAnimations.m_253186_(155.51823f, -24.754543f, -88.863106f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.0f, KeyframeAnimations.m_253186_(155.31912f, -24.818201f, -88.42075f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.1f, KeyframeAnimations.m_253186_(155.10033f, -24.888508f, -87.93958f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.2f, KeyframeAnimations.m_253186_(154.86967f, -24.962992f, -87.43785f), AnimationChannel.Interpolations.f_232229_)
            }
        ));
    }

    /**
     * The right forearm stays bent at roughly 110 to 113 degrees on Z and follows the same 3.2 s
     * cycle and mirrored layout as the upper arm.
     */
    private static void addGlideForearmRRotation(AnimationDefinition.Builder builder) {
        // The forearm's Z peaks at 112.7138 at 0.8 s, the same moment the upper arm's X is lowest.
        // It bottoms out at 110.38764 at 2.4 s, when the arm's X is highest. So the elbow opens as
        // the shoulder lowers and closes as it rises, with a swing of about 2.33 degrees. X and Y
        // shift by less than 0.08 degrees, so the motion is almost entirely on Z. If the arm's
        // timing is moved, move these keyframes by the same amount to keep the two bones in step.
        builder.m_232279_("forearm_r", new AnimationChannel(
            AnimationChannel.Targets.f_232251_,
            new Keyframe[]{
                new Keyframe(0.0f, KeyframeAnimations.m_253186_(1.89101f, 1.881765f, 111.60079f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.1f, KeyframeAnimations.m_253186_(1.898008f, 1.880436f, 111.82583f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.2f, KeyframeAnimations.m_253186_(1.90462f, 1.879154f, 112.038605f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.3f, KeyframeAnimations.m_253186_(1.910613f, 1.87797f, 112.231575f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.4f, KeyframeAnimations.m_253186_(1.915785f, 1.876931f, 112.39824f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.5f, KeyframeAnimations.m_253186_(1.919974f, 1.876079f, 112.53329f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.6f, KeyframeAnimations.m_253186_(1.923054f, 1.875445f, 112.63262f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.7f, KeyframeAnimations.m_253186_(1.924937f, 1.875055f, 112.69336f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.8f, KeyframeAnimations.m_253186_(1.92557f, 1.874924f, 112.7138f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.9f, KeyframeAnimations.m_253186_(1.924937f, 1.875055f, 112.69336f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.0f, KeyframeAnimations.m_253186_(1.923054f, 1.875445f, 112.63262f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.1f, KeyframeAnimations.m_253186_(1.919974f, 1.876079f, 112.53329f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.2f, KeyframeAnimations.m_253186_(1.915785f, 1.876931f, 112.39824f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.3f, KeyframeAnimations.m_253186_(1.910613f, 1.87797f, 112.231575f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.4f, KeyframeAnimations.m_253186_(1.90462f, 1.879154f, 112.038605f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.5f, KeyframeAnimations.m_253186_(1.898008f, 1.880436f, 111.82583f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.6f, KeyframeAnimations.m_253186_(1.89101f, 1.881765f, 111.60079f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.7f, KeyframeAnimations.m_253186_(1.883888f, 1.883088f, 111.37195f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.8f, KeyframeAnimations.m_253186_(1.876923f, 1.884354f, 111.14831f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.9f, KeyframeAnimations.m_253186_(1.870403f, 1.885514f, 110.939095f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.0f, KeyframeAnimations.m_253186_(1.864608f, 1.886524f, 110.75327f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.1f, KeyframeAnimations.m_253186_(1.859796f, 1.887348f, 110.59907f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.2f, KeyframeAnimations.m_253186_(1.856189f, 1.887957f, 110.48348f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.3f, KeyframeAnimations.m_253186_(1.853953f, 1.88833f, 110.41189f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.4f, KeyframeAnimations.m_253186_(1.853196f, 1.888456f, 110.38764f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.5f, KeyframeAnimations.m_253186_(1.853953f, 1.88833f, 110.41189f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.6f, KeyframeAnimations.m_253186_(1.856189f, 1.887957f, 110.48348f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.7f, KeyframeAnimations.m_253186_(1.859796f, 1.887348f, 110.59907f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.8f, KeyframeAnimations.m_253186_(1.864608f, 1.886524f, 110.75327f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.9f, KeyframeAnimations.m_253186_(1.870403f, 1.885514f, 110.939095f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.0f, KeyframeAnimations.m_253186_(1.876923f, 1.884354f, 111.14831f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.1f, KeyframeAnimations.m_253186_(1.883888f, 1.883088f, 111.37195f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.2f, KeyframeAnimations.m_253186_(1.89101f, 1.881765f, 111.60079f), AnimationChannel.Interpolations.f_232229_)
            }
        ));
    }

}
