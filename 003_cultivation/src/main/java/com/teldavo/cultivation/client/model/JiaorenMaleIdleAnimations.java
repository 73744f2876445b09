/*
 * Holds one prebuilt idle animation for the male Jiaoren model, made once when the class is first
 * initialized and then shared through a single constant. createIdle starts a builder and passes it
 * through a chain of helpers. Each helper adds one keyframed channel for one named part, and the
 * finished definition is stored in IDLE. The root and body channels both follow one sine wave,
 * sampled every tenth of a second over four seconds, so the bob and the sway stay in step. The
 * only state is the builder handed down the helper calls, and nothing changes it after IDLE is
 * assigned.
 */
package com.teldavo.cultivation.client.model;

import net.minecraft.client.animation.AnimationChannel;
import net.minecraft.client.animation.AnimationDefinition;
import net.minecraft.client.animation.Keyframe;
import net.minecraft.client.animation.KeyframeAnimations;

/**
 * Builds the looping four-second idle animation for the male Jiaoren model.
 */
public final class JiaorenMaleIdleAnimations {

    /**
     * Built by a static initializer, so createIdle runs exactly once, on first use of the class.
     * Every caller then gets the same AnimationDefinition instance rather than a fresh build.
     */
    public static final AnimationDefinition IDLE = createIdle();

    /**
     * Private and empty, so the class cannot be instantiated; it exists only to hold IDLE and its
     * static helpers.
     */
    private JiaorenMaleIdleAnimations() {
    }

    /**
     * Gets its result by creating one builder and letting each helper append its channels to that
     * same builder. It then makes a single finishing call that turns the collected channels into
     * the definition. A helper that is never called here contributes nothing, so a new part
     * channel must be added to this chain as well as written as a method.
     */
    private static AnimationDefinition createIdle() {
        // The 4.0f given here matches the last keyframe time in both channels shown below.
        // Keyframes at 0.0 and 4.0 carry identical values, so when the animation restarts the pose
        // joins back to its start without a jump. Changing this length without retiming every
        // channel would break that match.
        AnimationDefinition.Builder builder = AnimationDefinition.Builder.m_232275_(4.0f);
        builder.m_232274_();
        // One call per part, so each channel is keyed by its own part name and no two helpers
        // write the same part and target.
        addIdleRootPosition(builder);
        addIdleBodyRotation(builder);
        addIdleChestRotation(builder);
        addIdleNeckRotation(builder);
        addIdleHeadRotation(builder);
        addIdleHair1Rotation(builder);
        addIdleHair2Rotation(builder);
        addIdleEarLRotation(builder);
        addIdleArmLRotation(builder);
        addIdleForearmLRotation(builder);
        addIdleHandLRotation(builder);
        addIdleEarRRotation(builder);
        addIdleArmRRotation(builder);
        addIdleForearmRRotation(builder);
        addIdleHandRRotation(builder);
        addIdleMantleLRotation(builder);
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
        // Unlike the other helpers, the last call is named for scale, not rotation or position, so
        // it works on a different kind of channel from those before it.
        addIdleWeaponRootScale(builder);
        // Must come after every helper call, because channels added to the builder after this
        // point would not be part of the returned definition.
        return builder.m_232282_();
    }

    /**
     * Adds a vertical bob to the part named "root": its first and third values stay 0.0 and the
     * second follows 0.28·sin(πt/2), with t in seconds. For example, t = 0.5 gives 0.28·0.7071 ≈
     * 0.19799, t = 1.0 reaches the peak 0.28, t = 2.0 crosses 0.0, and t = 3.0 reaches the trough
     * -0.28. The wave is symmetric about each peak, so 0.9 and 1.1 share 0.276553.
     */
    private static void addIdleRootPosition(AnimationDefinition.Builder builder) {
        // There are 41 samples at 0.1 s steps from 0.0 to 4.0, all using the same interpolation
        // constant. Because the samples are this dense, the shape of the curve comes mostly from
        // the listed values themselves. Rescaling the bob therefore means multiplying every sample
        // by the same factor while keeping both endpoints at 0.0.
        builder.m_232279_("root", new AnimationChannel(
                AnimationChannel.Targets.f_232250_,
                new Keyframe(0.0f, KeyframeAnimations.m_253126_(0.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.1f, KeyframeAnimations.m_253126_(0.0f, 0.043802f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.2f, KeyframeAnimations.m_253126_(0.0f, 0.086525f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.3f, KeyframeAnimations.m_253126_(0.0f, 0.127117f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.4f, KeyframeAnimations.m_253126_(0.0f, 0.16458f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.5f, KeyframeAnimations.m_253126_(0.0f, 0.19799f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.6f, KeyframeAnimations.m_253126_(0.0f, 0.226525f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.7f, KeyframeAnimations.m_253126_(0.0f, 0.249482f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.8f, KeyframeAnimations.m_253126_(0.0f, 0.266296f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.9f, KeyframeAnimations.m_253126_(0.0f, 0.276553f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.0f, KeyframeAnimations.m_253126_(0.0f, 0.28f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.1f, KeyframeAnimations.m_253126_(0.0f, 0.276553f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.2f, KeyframeAnimations.m_253126_(0.0f, 0.266296f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.3f, KeyframeAnimations.m_253126_(0.0f, 0.249482f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.4f, KeyframeAnimations.m_253126_(0.0f, 0.226525f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.5f, KeyframeAnimations.m_253126_(0.0f, 0.19799f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.6f, KeyframeAnimations.m_253126_(0.0f, 0.16458f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.7f, KeyframeAnimations.m_253126_(0.0f, 0.127117f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.8f, KeyframeAnimations.m_253126_(0.0f, 0.086525f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.9f, KeyframeAnimations.m_253126_(0.0f, 0.043802f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.0f, KeyframeAnimations.m_253126_(0.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.1f, KeyframeAnimations.m_253126_(0.0f, -0.043802f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.2f, KeyframeAnimations.m_253126_(0.0f, -0.086525f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.3f, KeyframeAnimations.m_253126_(0.0f, -0.127117f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.4f, KeyframeAnimations.m_253126_(0.0f, -0.16458f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.5f, KeyframeAnimations.m_253126_(0.0f, -0.19799f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.6f, KeyframeAnimations.m_253126_(0.0f, -0.226525f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.7f, KeyframeAnimations.m_253126_(0.0f, -0.249482f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.8f, KeyframeAnimations.m_253126_(0.0f, -0.266296f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.9f, KeyframeAnimations.m_253126_(0.0f, -0.276553f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.0f, KeyframeAnimations.m_253126_(0.0f, -0.28f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.1f, KeyframeAnimations.m_253126_(0.0f, -0.276553f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.2f, KeyframeAnimations.m_253126_(0.0f, -0.266296f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.3f, KeyframeAnimations.m_253126_(0.0f, -0.249482f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.4f, KeyframeAnimations.m_253126_(0.0f, -0.226525f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.5f, KeyframeAnimations.m_253126_(0.0f, -0.19799f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.6f, KeyframeAnimations.m_253126_(0.0f, -0.16458f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.7f, KeyframeAnimations.m_253126_(0.0f, -0.127117f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.8f, KeyframeAnimations.m_253126_(0.0f, -0.086525f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.9f, KeyframeAnimations.m_253126_(0.0f, -0.043802f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(4.0f, KeyframeAnimations.m_253126_(0.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_)
        ));
    }

    /**
     * Adds a rotation channel for the part named "body" that sways in step with the root bob. The
     * first value is -0.7·sin(πt/2), the second is held at 0.0, and the third is 0.45·sin(πt/2).
     * At t = 0.5 this gives -0.7·0.7071 ≈ -0.494975 and 0.45·0.7071 ≈ 0.318198, matching the
     * listed keyframe.
     */
    private static void addIdleBodyRotation(AnimationDefinition.Builder builder) {
        // Root and body share the same phase. At t = 1.0, when root sits at +0.28, body reaches
        // (-0.7, 0, 0.45). At t = 3.0, when root sits at -0.28, body reaches (0.7, 0, -0.45). The
        // two outer values therefore always have opposite signs and a fixed ratio of 0.7 to 0.45.
        // Editing one axis on its own, or shifting these keyframe times, would break that lockstep
        // with the root channel.
        builder.m_232279_("body", new AnimationChannel(
                AnimationChannel.Targets.f_232251_,
                new Keyframe(0.0f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.1f, KeyframeAnimations.m_253186_(-0.109504f, 0.0f, 0.070396f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.2f, KeyframeAnimations.m_253186_(-0.216312f, 0.0f, 0.139058f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.3f, KeyframeAnimations.m_253186_(-0.317793f, 0.0f, 0.204296f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.4f, KeyframeAnimations.m_253186_(-0.41145f, 0.0f, 0.264503f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.5f, KeyframeAnimations.m_253186_(-0.494975f, 0.0f, 0.318198f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.6f, KeyframeAnimations.m_253186_(-0.566312f, 0.0f, 0.364058f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.7f, KeyframeAnimations.m_253186_(-0.623705f, 0.0f, 0.400953f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.8f, KeyframeAnimations.m_253186_(-0.66574f, 0.0f, 0.427975f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.9f, KeyframeAnimations.m_253186_(-0.691382f, 0.0f, 0.44446f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.0f, KeyframeAnimations.m_253186_(-0.7f, 0.0f, 0.45f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.1f, KeyframeAnimations.m_253186_(-0.691382f, 0.0f, 0.44446f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.2f, KeyframeAnimations.m_253186_(-0.66574f, 0.0f, 0.427975f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.3f, KeyframeAnimations.m_253186_(-0.623705f, 0.0f, 0.400953f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.4f, KeyframeAnimations.m_253186_(-0.566312f, 0.0f, 0.364058f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.5f, KeyframeAnimations.m_253186_(-0.494975f, 0.0f, 0.318198f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.6f, KeyframeAnimations.m_253186_(-0.41145f, 0.0f, 0.264503f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.7f, KeyframeAnimations.m_253186_(-0.317793f, 0.0f, 0.204296f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.8f, KeyframeAnimations.m_253186_(-0.216312f, 0.0f, 0.139058f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.9f, KeyframeAnimations.m_253186_(-0.109504f, 0.0f, 0.070396f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.0f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.1f, KeyframeAnimations.m_253186_(0.109504f, 0.0f, -0.070396f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.2f, KeyframeAnimations.m_253186_(0.216312f, 0.0f, -0.139058f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.3f, KeyframeAnimations.m_253186_(0.317793f, 0.0f, -0.204296f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.4f, KeyframeAnimations.m_253186_(0.41145f, 0.0f, -0.264503f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.5f, KeyframeAnimations.m_253186_(0.494975f, 0.0f, -0.318198f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.6f, KeyframeAnimations.m_253186_(0.566312f, 0.0f, -0.364058f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.7f, KeyframeAnimations.m_253186_(0.623705f, 0.0f, -0.400953f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.8f, KeyframeAnimations.m_253186_(0.66574f, 0.0f, -0.427975f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.9f, KeyframeAnimations.m_253186_(0.691382f, 0.0f, -0.44446f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.0f, KeyframeAnimations.m_253186_(0.7f, 0.0f, -0.45f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.1f, KeyframeAnimations.m_253186_(0.691382f, 0.0f, -0.44446f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.2f, KeyframeAnimations.m_253186_(0.66574f, 0.0f, -0.427975f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.3f, KeyframeAnimations.m_253186_(0.623705f, 0.0f, -0.400953f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.4f, KeyframeAnimations.m_253186_(0.566312f, 0.0f, -0.364058f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.5f, KeyframeAnimations.m_253186_(0.494975f, 0.0f, -0.318198f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.6f, KeyframeAnimations.m_253186_(0.41145f, 0.0f, -0.264503f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.7f, KeyframeAnimations.m_253186_(0.317793f, 0.0f, -0.204296f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.8f, KeyframeAnimations.m_253186_(0.216312f, 0.0f, -0.139058f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.9f, KeyframeAnimations.m_253186_(0.109504f, 0.0f, -0.070396f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(4.0f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_)
        ));
    }

}
