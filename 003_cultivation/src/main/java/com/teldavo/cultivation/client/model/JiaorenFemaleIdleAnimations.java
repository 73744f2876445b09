package com.teldavo.cultivation.client.model;

import net.minecraft.client.animation.AnimationChannel;
import net.minecraft.client.animation.AnimationDefinition;
import net.minecraft.client.animation.Keyframe;
import net.minecraft.client.animation.KeyframeAnimations;

/**
 * Builds the looping idle animation for the female Jiaoren model: a root position channel plus
 * one rotation channel per model part.
 */
public final class JiaorenFemaleIdleAnimations {
    /**
     * Built once when the class initialises, so every channel method below runs a single time and
     * the same definition is shared by all users.
     */
    public static final AnimationDefinition IDLE = createIdle();

    /**
     * Holds only static data and is never instantiated.
     */
    private JiaorenFemaleIdleAnimations() {
    }

    /**
     * Assembles one channel per model part on a single builder. Each part is added once, and the
     * built result is returned only after every channel is in place.
     */
    private static AnimationDefinition createIdle() {
        // Keep the clip length equal to the final keyframe time of every channel. The root channel
        // ends exactly at 4.8, so its closing zero falls on the clip boundary. A shorter length
        // would drop the tail of the wave, and a longer one would hold the last pose.
        AnimationDefinition.Builder builder = AnimationDefinition.Builder.m_232275_(4.8F);
        builder.m_232274_();
        addIdleRootPosition(builder);
        addIdleBodyRotation(builder);
        addIdleChestRotation(builder);
        addIdleNeckRotation(builder);
        addIdleHeadRotation(builder);
        addIdleHair1Rotation(builder);
        addIdleHair2Rotation(builder);
        addIdleHairFrontLRotation(builder);
        addIdleHairFrontRRotation(builder);
        addIdleEarLRotation(builder);
        addIdleArmLRotation(builder);
        addIdleForearmLRotation(builder);
        addIdleHandLRotation(builder);
        addIdleMantleLRotation(builder);
        addIdleEarRRotation(builder);
        addIdleArmRRotation(builder);
        addIdleForearmRRotation(builder);
        addIdleHandRRotation(builder);
        addIdleMantleRRotation(builder);
        addIdleSashLRotation(builder);
        addIdleSashRRotation(builder);
        addIdleTail1Rotation(builder);
        addIdleTail2Rotation(builder);
        addIdleTail3Rotation(builder);
        addIdleTail4Rotation(builder);
        addIdleFinLRotation(builder);
        addIdleFlukeLRotation(builder);
        addIdleFinRRotation(builder);
        addIdleFlukeRRotation(builder);
        return builder.m_232282_();
    }

    /**
     * Vertical bob of the whole model, sampled every 0.1 s as one sine period of amplitude 0.22
     * over 4.8 s. Each offset is y(t) = 0.22 · sin(2π · t / 4.8). For example, t = 0.1 gives 0.22
     * · sin(0.1309) ≈ 0.028716. At t = 1.2, a quarter period, it peaks at 0.22. It crosses zero
     * again at 2.4 and bottoms out at -0.22 at 3.6. The first and last keyframes are both 0, so
     * the end of one cycle meets the start of the next without a jump. The second half mirrors the
     * first with the sign flipped. If you change the amplitude or period, regenerate all 49 values
     * from the formula rather than editing single rows; otherwise the curve loses its symmetry and
     * the seam at 0 and 4.8 may no longer match.
     */
    private static void addIdleRootPosition(AnimationDefinition.Builder builder) {
        // Only the Y component moves. X and Z stay 0 in every keyframe, so the body rises and
        // sinks in place without drifting sideways.
        builder.m_232279_("root", new AnimationChannel(AnimationChannel.Targets.f_232250_,
            new Keyframe(0.0F, KeyframeAnimations.m_253126_(0.0F, 0.0F, 0.0F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.1F, KeyframeAnimations.m_253126_(0.0F, 0.028716F, 0.0F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.2F, KeyframeAnimations.m_253126_(0.0F, 0.056940F, 0.0F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.3F, KeyframeAnimations.m_253126_(0.0F, 0.084190F, 0.0F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.4F, KeyframeAnimations.m_253126_(0.0F, 0.110000F, 0.0F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.5F, KeyframeAnimations.m_253126_(0.0F, 0.133928F, 0.0F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.6F, KeyframeAnimations.m_253126_(0.0F, 0.155563F, 0.0F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.7F, KeyframeAnimations.m_253126_(0.0F, 0.174538F, 0.0F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.8F, KeyframeAnimations.m_253126_(0.0F, 0.190526F, 0.0F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.9F, KeyframeAnimations.m_253126_(0.0F, 0.203253F, 0.0F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.0F, KeyframeAnimations.m_253126_(0.0F, 0.212504F, 0.0F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.1F, KeyframeAnimations.m_253126_(0.0F, 0.218118F, 0.0F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.2F, KeyframeAnimations.m_253126_(0.0F, 0.220000F, 0.0F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.3F, KeyframeAnimations.m_253126_(0.0F, 0.218118F, 0.0F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.4F, KeyframeAnimations.m_253126_(0.0F, 0.212504F, 0.0F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.5F, KeyframeAnimations.m_253126_(0.0F, 0.203253F, 0.0F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.6F, KeyframeAnimations.m_253126_(0.0F, 0.190526F, 0.0F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.7F, KeyframeAnimations.m_253126_(0.0F, 0.174538F, 0.0F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.8F, KeyframeAnimations.m_253126_(0.0F, 0.155563F, 0.0F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.9F, KeyframeAnimations.m_253126_(0.0F, 0.133928F, 0.0F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.0F, KeyframeAnimations.m_253126_(0.0F, 0.110000F, 0.0F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.1F, KeyframeAnimations.m_253126_(0.0F, 0.084190F, 0.0F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.2F, KeyframeAnimations.m_253126_(0.0F, 0.056940F, 0.0F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.3F, KeyframeAnimations.m_253126_(0.0F, 0.028716F, 0.0F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.4F, KeyframeAnimations.m_253126_(0.0F, 0.0F, 0.0F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.5F, KeyframeAnimations.m_253126_(0.0F, -0.028716F, 0.0F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.6F, KeyframeAnimations.m_253126_(0.0F, -0.056940F, 0.0F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.7F, KeyframeAnimations.m_253126_(0.0F, -0.084190F, 0.0F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.8F, KeyframeAnimations.m_253126_(0.0F, -0.110000F, 0.0F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.9F, KeyframeAnimations.m_253126_(0.0F, -0.133928F, 0.0F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(3.0F, KeyframeAnimations.m_253126_(0.0F, -0.155563F, 0.0F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(3.1F, KeyframeAnimations.m_253126_(0.0F, -0.174538F, 0.0F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(3.2F, KeyframeAnimations.m_253126_(0.0F, -0.190526F, 0.0F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(3.3F, KeyframeAnimations.m_253126_(0.0F, -0.203253F, 0.0F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(3.4F, KeyframeAnimations.m_253126_(0.0F, -0.212504F, 0.0F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(3.5F, KeyframeAnimations.m_253126_(0.0F, -0.218118F, 0.0F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(3.6F, KeyframeAnimations.m_253126_(0.0F, -0.220000F, 0.0F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(3.7F, KeyframeAnimations.m_253126_(0.0F, -0.218118F, 0.0F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(3.8F, KeyframeAnimations.m_253126_(0.0F, -0.212504F, 0.0F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(3.9F, KeyframeAnimations.m_253126_(0.0F, -0.203253F, 0.0F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(4.0F, KeyframeAnimations.m_253126_(0.0F, -0.190526F, 0.0F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(4.1F, KeyframeAnimations.m_253126_(0.0F, -0.174538F, 0.0F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(4.2F, KeyframeAnimations.m_253126_(0.0F, -0.155563F, 0.0F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(4.3F, KeyframeAnimations.m_253126_(0.0F, -0.133928F, 0.0F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(4.4F, KeyframeAnimations.m_253126_(0.0F, -0.110000F, 0.0F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(4.5F, KeyframeAnimations.m_253126_(0.0F, -0.084190F, 0.0F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(4.6F, KeyframeAnimations.m_253126_(0.0F, -0.056940F, 0.0F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(4.7F, KeyframeAnimations.m_253126_(0.0F, -0.028716F, 0.0F),
                AnimationChannel.Interpolations.f_232229_),
            new Keyframe(4.8F, KeyframeAnimations.m_253126_(0.0F, 0.0F, 0.0F),
                AnimationChannel.Interpolations.f_232229_)));
    }

}
