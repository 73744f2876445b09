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

/*
 * Builds a looping idle sway for three bones by adding one keyframe channel each for "chest",
 * "neck" and "head" to an AnimationDefinition.Builder that the caller supplies. Every channel has
 * 41 keyframes, from time 0.0 to 4.0 in steps of 0.1, and every value follows a sine wave with a
 * period of 4.0. Because of that period, the last frame repeats the first and the loop closes
 * without a jump. Chest and neck swing on the first component in opposite directions, while the
 * head moves on its first two components, with its first component running slightly behind the
 * neck. The helpers share no state, and everything they produce goes into the builder they
 * receive.
 */
/**
 * Holds only private static helpers, so there is no instance state, and each helper changes
 * nothing but its builder argument. Each call builds a fresh AnimationChannel with its own
 * Keyframe array, so calls on different builders never share arrays. All three channels use the
 * same target f_232251_ and the same interpolation f_232229_. Changing either one in a single
 * helper makes that bone follow different rules from the other two, even though the keyframe
 * values were generated on one shared time grid.
 */
    /**
     * Adds the "chest" channel. Its first component is 1.25 * sin(pi * t / 2), and its second and
     * third components stay 0. Worked numbers: at t = 0.1 the angle is 0.15708 and its sine is
     * 0.156434, which gives 0.195543. At t = 0.5, sin(pi / 4) = 0.707107 gives 0.883883. The peak
     * of 1.25 falls at t = 1.0, the value returns to zero at 2.0, and the trough of -1.25 falls at
     * 3.0. To change the swing, scale every entry by the same factor, or the curve will kink
     * between samples.
     */
    private static void addIdleChestRotation(AnimationDefinition.Builder builder) {
        // The key "chest" is a plain string literal, so the compiler will not catch a misspelling
        // or a renamed model part. Keep the keyframes in ascending time order at the fixed 0.1
        // spacing, and keep the values at 0.0 and 4.0 equal, or the loop will jump when it wraps.
        builder.m_232279_("chest", new AnimationChannel(
                AnimationChannel.Targets.f_232251_,
                new Keyframe[] {
                        new Keyframe(0.0F, KeyframeAnimations.m_253186_(0.000f, 0.00f, 0.00f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.1F, KeyframeAnimations.m_253186_(0.195543f, 0.00f, 0.00f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.2F, KeyframeAnimations.m_253186_(0.386271f, 0.00f, 0.00f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.3F, KeyframeAnimations.m_253186_(0.567488f, 0.00f, 0.00f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.4F, KeyframeAnimations.m_253186_(0.734732f, 0.00f, 0.00f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.5F, KeyframeAnimations.m_253186_(0.883883f, 0.00f, 0.00f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.6F, KeyframeAnimations.m_253186_(1.011271f, 0.00f, 0.00f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.7F, KeyframeAnimations.m_253186_(1.113758f, 0.00f, 0.00f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.8F, KeyframeAnimations.m_253186_(1.188821f, 0.00f, 0.00f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.9F, KeyframeAnimations.m_253186_(1.234610f, 0.00f, 0.00f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.0F, KeyframeAnimations.m_253186_(1.250000f, 0.00f, 0.00f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.1F, KeyframeAnimations.m_253186_(1.234610f, 0.00f, 0.00f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.2F, KeyframeAnimations.m_253186_(1.188821f, 0.00f, 0.00f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.3F, KeyframeAnimations.m_253186_(1.113758f, 0.00f, 0.00f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.4F, KeyframeAnimations.m_253186_(1.011271f, 0.00f, 0.00f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.5F, KeyframeAnimations.m_253186_(0.883883f, 0.00f, 0.00f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.6F, KeyframeAnimations.m_253186_(0.734732f, 0.00f, 0.00f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.7F, KeyframeAnimations.m_253186_(0.567488f, 0.00f, 0.00f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.8F, KeyframeAnimations.m_253186_(0.386271f, 0.00f, 0.00f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.9F, KeyframeAnimations.m_253186_(0.195543f, 0.00f, 0.00f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.0F, KeyframeAnimations.m_253186_(0.000f, 0.00f, 0.00f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.1F, KeyframeAnimations.m_253186_(-0.195543f, 0.00f, 0.00f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.2F, KeyframeAnimations.m_253186_(-0.386271f, 0.00f, 0.00f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.3F, KeyframeAnimations.m_253186_(-0.567488f, 0.00f, 0.00f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.4F, KeyframeAnimations.m_253186_(-0.734732f, 0.00f, 0.00f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.5F, KeyframeAnimations.m_253186_(-0.883883f, 0.00f, 0.00f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.6F, KeyframeAnimations.m_253186_(-1.011271f, 0.00f, 0.00f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.7F, KeyframeAnimations.m_253186_(-1.113758f, 0.00f, 0.00f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.8F, KeyframeAnimations.m_253186_(-1.188821f, 0.00f, 0.00f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.9F, KeyframeAnimations.m_253186_(-1.234610f, 0.00f, 0.00f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(3.0F, KeyframeAnimations.m_253186_(-1.250000f, 0.00f, 0.00f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(3.1F, KeyframeAnimations.m_253186_(-1.234610f, 0.00f, 0.00f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(3.2F, KeyframeAnimations.m_253186_(-1.188821f, 0.00f, 0.00f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(3.3F, KeyframeAnimations.m_253186_(-1.113758f, 0.00f, 0.00f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(3.4F, KeyframeAnimations.m_253186_(-1.011271f, 0.00f, 0.00f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(3.5F, KeyframeAnimations.m_253186_(-0.883883f, 0.00f, 0.00f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(3.6F, KeyframeAnimations.m_253186_(-0.734732f, 0.00f, 0.00f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(3.7F, KeyframeAnimations.m_253186_(-0.567488f, 0.00f, 0.00f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(3.8F, KeyframeAnimations.m_253186_(-0.386271f, 0.00f, 0.00f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(3.9F, KeyframeAnimations.m_253186_(-0.195543f, 0.00f, 0.00f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(4.0F, KeyframeAnimations.m_253186_(0.000f, 0.00f, 0.00f), AnimationChannel.Interpolations.f_232229_)
                }
        ));
    }

    /**
     * Adds the "neck" channel as -0.55 * sin(pi * t / 2) on the first component only. Worked
     * numbers: at t = 0.1, 0.55 * 0.156434 = 0.086039, which is stored negated as -0.086039. The
     * minimum of -0.55 falls at t = 1.0, the same moment the chest reaches +1.25. The neck
     * therefore always moves against the chest, with a size ratio of 0.55 / 1.25 = 0.44. Keep this
     * opposite sign and shared phase when editing either channel, or the head will stop
     * counter-balancing the torso.
     */
    private static void addIdleNeckRotation(AnimationDefinition.Builder builder) {
        // The second and third components are 0 in every frame, so the neck only ever bends about
        // one axis. As with the chest, the string "neck" is the only link to the part this channel
        // moves.
        builder.m_232279_("neck", new AnimationChannel(
                AnimationChannel.Targets.f_232251_,
                new Keyframe[] {
                        new Keyframe(0.0F, KeyframeAnimations.m_253186_(0.000f, 0.00f, 0.00f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.1F, KeyframeAnimations.m_253186_(-0.086039f, 0.00f, 0.00f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.2F, KeyframeAnimations.m_253186_(-0.169959f, 0.00f, 0.00f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.3F, KeyframeAnimations.m_253186_(-0.249695f, 0.00f, 0.00f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.4F, KeyframeAnimations.m_253186_(-0.323282f, 0.00f, 0.00f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.5F, KeyframeAnimations.m_253186_(-0.388909f, 0.00f, 0.00f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.6F, KeyframeAnimations.m_253186_(-0.444959f, 0.00f, 0.00f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.7F, KeyframeAnimations.m_253186_(-0.490054f, 0.00f, 0.00f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.8F, KeyframeAnimations.m_253186_(-0.523081f, 0.00f, 0.00f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.9F, KeyframeAnimations.m_253186_(-0.543229f, 0.00f, 0.00f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.0F, KeyframeAnimations.m_253186_(-0.550000f, 0.00f, 0.00f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.1F, KeyframeAnimations.m_253186_(-0.543229f, 0.00f, 0.00f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.2F, KeyframeAnimations.m_253186_(-0.523081f, 0.00f, 0.00f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.3F, KeyframeAnimations.m_253186_(-0.490054f, 0.00f, 0.00f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.4F, KeyframeAnimations.m_253186_(-0.444959f, 0.00f, 0.00f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.5F, KeyframeAnimations.m_253186_(-0.388909f, 0.00f, 0.00f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.6F, KeyframeAnimations.m_253186_(-0.323282f, 0.00f, 0.00f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.7F, KeyframeAnimations.m_253186_(-0.249695f, 0.00f, 0.00f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.8F, KeyframeAnimations.m_253186_(-0.169959f, 0.00f, 0.00f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.9F, KeyframeAnimations.m_253186_(-0.086039f, 0.00f, 0.00f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.0F, KeyframeAnimations.m_253186_(0.000f, 0.00f, 0.00f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.1F, KeyframeAnimations.m_253186_(0.086039f, 0.00f, 0.00f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.2F, KeyframeAnimations.m_253186_(0.169959f, 0.00f, 0.00f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.3F, KeyframeAnimations.m_253186_(0.249695f, 0.00f, 0.00f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.4F, KeyframeAnimations.m_253186_(0.323282f, 0.00f, 0.00f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.5F, KeyframeAnimations.m_253186_(0.388909f, 0.00f, 0.00f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.6F, KeyframeAnimations.m_253186_(0.444959f, 0.00f, 0.00f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.7F, KeyframeAnimations.m_253186_(0.490054f, 0.00f, 0.00f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.8F, KeyframeAnimations.m_253186_(0.523081f, 0.00f, 0.00f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.9F, KeyframeAnimations.m_253186_(0.543229f, 0.00f, 0.00f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(3.0F, KeyframeAnimations.m_253186_(0.550000f, 0.00f, 0.00f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(3.1F, KeyframeAnimations.m_253186_(0.543229f, 0.00f, 0.00f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(3.2F, KeyframeAnimations.m_253186_(0.523081f, 0.00f, 0.00f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(3.3F, KeyframeAnimations.m_253186_(0.490054f, 0.00f, 0.00f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(3.4F, KeyframeAnimations.m_253186_(0.444959f, 0.00f, 0.00f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(3.5F, KeyframeAnimations.m_253186_(0.388909f, 0.00f, 0.00f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(3.6F, KeyframeAnimations.m_253186_(0.323282f, 0.00f, 0.00f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(3.7F, KeyframeAnimations.m_253186_(0.249695f, 0.00f, 0.00f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(3.8F, KeyframeAnimations.m_253186_(0.169959f, 0.00f, 0.00f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(3.9F, KeyframeAnimations.m_253186_(0.086039f, 0.00f, 0.00f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(4.0F, KeyframeAnimations.m_253186_(0.000f, 0.00f, 0.00f), AnimationChannel.Interpolations.f_232229_)
                }
        ));
    }

    /**
     * Adds the "head" channel, which moves on two components. The second component is -1.4 *
     * sin(pi * t / 2), in phase with the neck: it reaches -1.4 at t = 1.0 and +1.4 at t = 3.0. The
     * first component is -0.55 * sin(pi * t / 2 - 0.15), which has the neck's amplitude but trails
     * it by 0.15 rad, about 0.095 in time. Worked numbers: t = 0 gives -0.55 * sin(-0.15) =
     * 0.082191. At t = 0.1 the angle is 0.00708, giving -0.003894. At t = 1.1 the angle is
     * 1.57788, giving -0.549986, so the extreme lands just after 1.0 rather than on it.
     */
    private static void addIdleHeadRotation(AnimationDefinition.Builder builder) {
        // Because of the phase lag, the first component starts at 0.082191 instead of zero, and
        // the frame at 2.0 holds its negative, -0.082191. The frame at 4.0 repeats the starting
        // value, so the loop still wraps smoothly. If the 0.15 lag is changed, recompute all 41
        // first-component values together, since a mismatch between the 0.0 and 4.0 frames makes
        // the head jump on every cycle.
        builder.m_232279_("head", new AnimationChannel(
                AnimationChannel.Targets.f_232251_,
                new Keyframe[] {
                        new Keyframe(0.0F, KeyframeAnimations.m_253186_(0.082191f, 0.00f, 0.00f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.1F, KeyframeAnimations.m_253186_(-0.003894f, -0.219008f, 0.00f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.2F, KeyframeAnimations.m_253186_(-0.089883f, -0.432624f, 0.00f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.3F, KeyframeAnimations.m_253186_(-0.173658f, -0.635587f, 0.00f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.4F, KeyframeAnimations.m_253186_(-0.253158f, -0.822899f, 0.00f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.5F, KeyframeAnimations.m_253186_(-0.326424f, -0.989949f, 0.00f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.6F, KeyframeAnimations.m_253186_(-0.391652f, -1.132624f, 0.00f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.7F, KeyframeAnimations.m_253186_(-0.447237f, -1.247409f, 0.00f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.8F, KeyframeAnimations.m_253186_(-0.491809f, -1.331479f, 0.00f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.9F, KeyframeAnimations.m_253186_(-0.524271f, -1.382764f, 0.00f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.0F, KeyframeAnimations.m_253186_(-0.543824f, -1.400000f, 0.00f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.1F, KeyframeAnimations.m_253186_(-0.549986f, -1.382764f, 0.00f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.2F, KeyframeAnimations.m_253186_(-0.542606f, -1.331479f, 0.00f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.3F, KeyframeAnimations.m_253186_(-0.521865f, -1.247409f, 0.00f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.4F, KeyframeAnimations.m_253186_(-0.488274f, -1.132624f, 0.00f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.5F, KeyframeAnimations.m_253186_(-0.442659f, -0.989949f, 0.00f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.6F, KeyframeAnimations.m_253186_(-0.386146f, -0.822899f, 0.00f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.7F, KeyframeAnimations.m_253186_(-0.320124f, -0.635587f, 0.00f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.8F, KeyframeAnimations.m_253186_(-0.246219f, -0.432624f, 0.00f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.9F, KeyframeAnimations.m_253186_(-0.166252f, -0.219008f, 0.00f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.0F, KeyframeAnimations.m_253186_(-0.082191f, 0.00f, 0.00f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.1F, KeyframeAnimations.m_253186_(0.003894f, 0.219008f, 0.00f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.2F, KeyframeAnimations.m_253186_(0.089883f, 0.432624f, 0.00f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.3F, KeyframeAnimations.m_253186_(0.173658f, 0.635587f, 0.00f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.4F, KeyframeAnimations.m_253186_(0.253158f, 0.822899f, 0.00f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.5F, KeyframeAnimations.m_253186_(0.326424f, 0.989949f, 0.00f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.6F, KeyframeAnimations.m_253186_(0.391652f, 1.132624f, 0.00f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.7F, KeyframeAnimations.m_253186_(0.447237f, 1.247409f, 0.00f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.8F, KeyframeAnimations.m_253186_(0.491809f, 1.331479f, 0.00f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.9F, KeyframeAnimations.m_253186_(0.524271f, 1.382764f, 0.00f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(3.0F, KeyframeAnimations.m_253186_(0.543824f, 1.400000f, 0.00f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(3.1F, KeyframeAnimations.m_253186_(0.549986f, 1.382764f, 0.00f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(3.2F, KeyframeAnimations.m_253186_(0.542606f, 1.331479f, 0.00f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(3.3F, KeyframeAnimations.m_253186_(0.521865f, 1.247409f, 0.00f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(3.4F, KeyframeAnimations.m_253186_(0.488274f, 1.132624f, 0.00f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(3.5F, KeyframeAnimations.m_253186_(0.442659f, 0.989949f, 0.00f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(3.6F, KeyframeAnimations.m_253186_(0.386146f, 0.822899f, 0.00f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(3.7F, KeyframeAnimations.m_253186_(0.320124f, 0.635587f, 0.00f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(3.8F, KeyframeAnimations.m_253186_(0.246219f, 0.432624f, 0.00f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(3.9F, KeyframeAnimations.m_253186_(0.166252f, 0.219008f, 0.00f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(4.0F, KeyframeAnimations.m_253186_(0.082191f, 0.00f, 0.00f), AnimationChannel.Interpolations.f_232229_)
                }
        ));
    }

/*
 * Builds looping keyframe tracks for two named parts, "sash_r" and "tail_1", and adds each one to
 * an AnimationDefinition.Builder that the caller owns. Each helper puts 41 keyframes into one
 * AnimationChannel with target AnimationChannel.Targets.f_232251_, then passes that channel and
 * the part name to m_232279_. The helpers keep no fields and share no state; the only thing they
 * change is the builder they are given. Each track runs from 0.0 to 4.0 in steps of 0.1, and its
 * last keyframe repeats its first, so the motion meets itself when replayed from the start.
 */
/**
 * The class is final and has only static helpers, so it holds no instance data; everything it
 * produces ends up in the builder passed to each helper. Both helpers use one layout: the second
 * half of every track is the first half with each component negated and shifted by 2.0. Both
 * tracks are 4.0 long, so they stay in step when played from the same start.
 */
    /**
     * Adds the "sash_r" track to idleLayer; a null idleLayer throws a NullPointerException at the
     * call and nothing is added. The three numbers passed to KeyframeAnimations.m_253186_ at each
     * step trace smooth waves of different sizes. The first peaks near 2.4 in magnitude (-2.399932
     * at 1.6, 2.399932 at 3.6), the second near 1.5 (1.49938 at 1.3) and the third near 0.96
     * (0.959116 at 1.1). The peaks fall at different times, so the three components never reach
     * their extremes together.
     */
    private static void addIdleSashRRotation(AnimationDefinition.Builder idleLayer) {
        // Every keyframe uses the same interpolation, AnimationChannel.Interpolations.f_232229_,
        // and the timestamps rise strictly, so dropping or retiming an entry changes the curve
        // between its neighbours. A check of the mirror rule: at 0.5 the values are (0.393263,
        // 0.422309, 0.53043), and at 2.5 they are (-0.393263, -0.422309, -0.53043). The entry at
        // 4.0 equals the one at 0.0, (1.952197, -0.719138, -0.190723). Editing one without the
        // other leaves a jump between the end of the track and a replay from the start.
        idleLayer.m_232279_("sash_r", new AnimationChannel(AnimationChannel.Targets.f_232251_, new Keyframe[]{new Keyframe(0.0F, KeyframeAnimations.m_253186_(1.952197F, -0.719138F, -0.190723F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.1F, KeyframeAnimations.m_253186_(1.709774F, -0.504358F, -0.041191F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.2F, KeyframeAnimations.m_253186_(1.42525F, -0.277159F, 0.109355F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.3F, KeyframeAnimations.m_253186_(1.105632F, -0.043136F, 0.257208F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.4F, KeyframeAnimations.m_253186_(0.758789F, 0.19195F, 0.398728F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.5F, KeyframeAnimations.m_253186_(0.393263F, 0.422309F, 0.53043F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.6F, KeyframeAnimations.m_253186_(0.018053F, 0.64227F, 0.649071F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.7F, KeyframeAnimations.m_253186_(-0.357601F, 0.846416F, 0.75173F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.8F, KeyframeAnimations.m_253186_(-0.72445F, 1.02972F, 0.835878F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.9F, KeyframeAnimations.m_253186_(-1.073461F, 1.187669F, 0.899445F), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.0F, KeyframeAnimations.m_253186_(-1.396039F, 1.316374F, 0.940864F), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.1F, KeyframeAnimations.m_253186_(-1.684243F, 1.412665F, 0.959116F), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.2F, KeyframeAnimations.m_253186_(-1.930974F, 1.474172F, 0.953751F), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.3F, KeyframeAnimations.m_253186_(-2.130159F, 1.49938F, 0.924902F), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.4F, KeyframeAnimations.m_253186_(-2.276892F, 1.487668F, 0.873279F), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.5F, KeyframeAnimations.m_253186_(-2.367561F, 1.439324F, 0.800152F), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.6F, KeyframeAnimations.m_253186_(-2.399932F, 1.35554F, 0.707324F), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.7F, KeyframeAnimations.m_253186_(-2.373209F, 1.238378F, 0.597078F), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.8F, KeyframeAnimations.m_253186_(-2.28805F, 1.090723F, 0.472131F), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.9F, KeyframeAnimations.m_253186_(-2.146551F, 0.916211F, 0.335558F), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.0F, KeyframeAnimations.m_253186_(-1.952197F, 0.719138F, 0.190723F), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.1F, KeyframeAnimations.m_253186_(-1.709774F, 0.504358F, 0.041191F), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.2F, KeyframeAnimations.m_253186_(-1.42525F, 0.277159F, -0.109355F), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.3F, KeyframeAnimations.m_253186_(-1.105632F, 0.043136F, -0.257208F), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.4F, KeyframeAnimations.m_253186_(-0.758789F, -0.19195F, -0.398728F), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.5F, KeyframeAnimations.m_253186_(-0.393263F, -0.422309F, -0.53043F), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.6F, KeyframeAnimations.m_253186_(-0.018053F, -0.64227F, -0.649071F), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.7F, KeyframeAnimations.m_253186_(0.357601F, -0.846416F, -0.75173F), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.8F, KeyframeAnimations.m_253186_(0.72445F, -1.02972F, -0.835878F), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.9F, KeyframeAnimations.m_253186_(1.073461F, -1.187669F, -0.899445F), AnimationChannel.Interpolations.f_232229_), new Keyframe(3.0F, KeyframeAnimations.m_253186_(1.396039F, -1.316374F, -0.940864F), AnimationChannel.Interpolations.f_232229_), new Keyframe(3.1F, KeyframeAnimations.m_253186_(1.684243F, -1.412665F, -0.959116F), AnimationChannel.Interpolations.f_232229_), new Keyframe(3.2F, KeyframeAnimations.m_253186_(1.930974F, -1.474172F, -0.953751F), AnimationChannel.Interpolations.f_232229_), new Keyframe(3.3F, KeyframeAnimations.m_253186_(2.130159F, -1.49938F, -0.924902F), AnimationChannel.Interpolations.f_232229_), new Keyframe(3.4F, KeyframeAnimations.m_253186_(2.276892F, -1.487668F, -0.873279F), AnimationChannel.Interpolations.f_232229_), new Keyframe(3.5F, KeyframeAnimations.m_253186_(2.367561F, -1.439324F, -0.800152F), AnimationChannel.Interpolations.f_232229_), new Keyframe(3.6F, KeyframeAnimations.m_253186_(2.399932F, -1.35554F, -0.707324F), AnimationChannel.Interpolations.f_232229_), new Keyframe(3.7F, KeyframeAnimations.m_253186_(2.373209F, -1.238378F, -0.597078F), AnimationChannel.Interpolations.f_232229_), new Keyframe(3.8F, KeyframeAnimations.m_253186_(2.28805F, -1.090723F, -0.472131F), AnimationChannel.Interpolations.f_232229_), new Keyframe(3.9F, KeyframeAnimations.m_253186_(2.146551F, -0.916211F, -0.335558F), AnimationChannel.Interpolations.f_232229_), new Keyframe(4.0F, KeyframeAnimations.m_253186_(1.952197F, -0.719138F, -0.190723F), AnimationChannel.Interpolations.f_232229_)}));
    }

    /**
     * Adds the "tail_1" track in the same way as the sash helper, with the same 0.1 spacing, the
     * same 4.0 length and the same negate-after-2.0 layout, but with smaller amounts. The first
     * component stays within about 1.0 (0.999962 at 1.3), the second within about 0.75 (0.749518
     * at 1.2) and the third within about 0.6 (0.599213 at 1.3). Because the lengths match, the two
     * tracks keep the same phase relation on every cycle if both start together.
     */
    private static void addIdleTail1Rotation(AnimationDefinition.Builder idleLayer) {
        // The first component changes sign between 0.3 and 0.4 (0.008761 to -0.147775), and again
        // between 2.3 and 2.4 with the signs reversed. A check of the mirror rule: at 1.0 the
        // values are (-0.886995, -0.70453, 0.547853), and at 3.0 they are (0.886995, 0.70453,
        // -0.547853). As in the sash track, the 4.0 entry repeats the 0.0 entry (0.461779,
        // 0.257173, -0.244656), so both must change together to keep the cycle closed.
        idleLayer.m_232279_("tail_1", new AnimationChannel(AnimationChannel.Targets.f_232251_, new Keyframe[]{new Keyframe(0.0F, KeyframeAnimations.m_253186_(0.461779F, 0.257173F, -0.244656F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.1F, KeyframeAnimations.m_253186_(0.317337F, 0.143794F, -0.155941F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.2F, KeyframeAnimations.m_253186_(0.165082F, 0.026875F, -0.063386F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.3F, KeyframeAnimations.m_253186_(0.008761F, -0.090707F, 0.03073F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.4F, KeyframeAnimations.m_253186_(-0.147775F, -0.206054F, 0.124089F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.5F, KeyframeAnimations.m_253186_(-0.300673F, -0.316329F, 0.214393F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.6F, KeyframeAnimations.m_253186_(-0.446167F, -0.418814F, 0.299417F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.7F, KeyframeAnimations.m_253186_(-0.580675F, -0.510986F, 0.377069F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.8F, KeyframeAnimations.m_253186_(-0.700885F, -0.590576F, 0.445437F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.9F, KeyframeAnimations.m_253186_(-0.803836F, -0.655625F, 0.502836F), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.0F, KeyframeAnimations.m_253186_(-0.886995F, -0.70453F, 0.547853F), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.1F, KeyframeAnimations.m_253186_(-0.948313F, -0.736086F, 0.579381F), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.2F, KeyframeAnimations.m_253186_(-0.98628F, -0.749518F, 0.596642F), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.3F, KeyframeAnimations.m_253186_(-0.999962F, -0.744495F, 0.599213F), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.4F, KeyframeAnimations.m_253186_(-0.989021F, -0.721139F, 0.587028F), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.5F, KeyframeAnimations.m_253186_(-0.953727F, -0.680027F, 0.560389F), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.6F, KeyframeAnimations.m_253186_(-0.89495F, -0.62217F, 0.519951F), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.7F, KeyframeAnimations.m_253186_(-0.814136F, -0.548993F, 0.466711F), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.8F, KeyframeAnimations.m_253186_(-0.713275F, -0.462298F, 0.401978F), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.9F, KeyframeAnimations.m_253186_(-0.59485F, -0.36422F, 0.327347F), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.0F, KeyframeAnimations.m_253186_(-0.461779F, -0.257173F, 0.244656F), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.1F, KeyframeAnimations.m_253186_(-0.317337F, -0.143794F, 0.155941F), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.2F, KeyframeAnimations.m_253186_(-0.165082F, -0.026875F, 0.063386F), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.3F, KeyframeAnimations.m_253186_(-0.008761F, 0.090707F, -0.03073F), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.4F, KeyframeAnimations.m_253186_(0.147775F, 0.206054F, -0.124089F), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.5F, KeyframeAnimations.m_253186_(0.300673F, 0.316329F, -0.214393F), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.6F, KeyframeAnimations.m_253186_(0.446167F, 0.418814F, -0.299417F), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.7F, KeyframeAnimations.m_253186_(0.580675F, 0.510986F, -0.377069F), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.8F, KeyframeAnimations.m_253186_(0.700885F, 0.590576F, -0.445437F), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.9F, KeyframeAnimations.m_253186_(0.803836F, 0.655625F, -0.502836F), AnimationChannel.Interpolations.f_232229_), new Keyframe(3.0F, KeyframeAnimations.m_253186_(0.886995F, 0.70453F, -0.547853F), AnimationChannel.Interpolations.f_232229_), new Keyframe(3.1F, KeyframeAnimations.m_253186_(0.948313F, 0.736086F, -0.579381F), AnimationChannel.Interpolations.f_232229_), new Keyframe(3.2F, KeyframeAnimations.m_253186_(0.98628F, 0.749518F, -0.596642F), AnimationChannel.Interpolations.f_232229_), new Keyframe(3.3F, KeyframeAnimations.m_253186_(0.999962F, 0.744495F, -0.599213F), AnimationChannel.Interpolations.f_232229_), new Keyframe(3.4F, KeyframeAnimations.m_253186_(0.989021F, 0.721139F, -0.587028F), AnimationChannel.Interpolations.f_232229_), new Keyframe(3.5F, KeyframeAnimations.m_253186_(0.953727F, 0.680027F, -0.560389F), AnimationChannel.Interpolations.f_232229_), new Keyframe(3.6F, KeyframeAnimations.m_253186_(0.89495F, 0.62217F, -0.519951F), AnimationChannel.Interpolations.f_232229_), new Keyframe(3.7F, KeyframeAnimations.m_253186_(0.814136F, 0.548993F, -0.466711F), AnimationChannel.Interpolations.f_232229_), new Keyframe(3.8F, KeyframeAnimations.m_253186_(0.713275F, 0.462298F, -0.401978F), AnimationChannel.Interpolations.f_232229_), new Keyframe(3.9F, KeyframeAnimations.m_253186_(0.59485F, 0.36422F, -0.327347F), AnimationChannel.Interpolations.f_232229_), new Keyframe(4.0F, KeyframeAnimations.m_253186_(0.461779F, 0.257173F, -0.244656F), AnimationChannel.Interpolations.f_232229_)}));
    }

/*
 * Builds two looping keyframed channels, one for the tail_2 part and one for the tail_3 part, and
 * adds each to an AnimationDefinition.Builder that the caller passes in and still owns. Each
 * helper adds one channel of 41 keyframes, one every 0.1 s from 0.0 to 4.0. Every keyframe uses
 * the same target constant and the same interpolation constant. The values follow a smooth wave
 * whose 4.0 frame repeats the 0.0 frame, so the cycle closes without a jump. The helpers share no
 * state and can run in either order, but both must run before the builder is built for their
 * channels to be included.
 */
/**
 * Idle animations for the male Jiaoren model. The tail rotation channels use
 * keyframes sampled every 0.1 seconds over a four-second loop.
 */
    /**
     * Adds the tail_2 channel. The three numbers in each frame form a wave with a 4.0 s period,
     * and every value at time t+2.0 is the exact negation of the value at t. For example,
     * (1.638383, 0.483163, -0.446786) at 0.0 becomes (-1.638383, -0.483163, 0.446786) at 2.0. The
     * first component swings between about -2.0 (-1.999693 at 1.6) and +2.0 (1.999693 at 3.6). The
     * second stays within ±0.75, peaking at 3.4, and the third stays within ±0.6. Editing one
     * frame without its half-period partner breaks that mirror symmetry.
     */
    private static void addIdleTail2Rotation(AnimationDefinition.Builder builder) {
        // Registers the channel on the passed builder under the name tail_2, which is the only
        // link between these frames and a model part, so it must match that part's name exactly.
        // Frame times are written as literals rising by 0.1 rather than computed as sums, so they
        // carry no accumulated float drift. Any added frame must keep the times in ascending
        // order.
        builder.m_232279_("tail_2", new AnimationChannel(
                AnimationChannel.Targets.f_232251_,
                new Keyframe(0.0F, KeyframeAnimations.m_253186_(1.638383F, 0.483163F, -0.446786F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.1F, KeyframeAnimations.m_253186_(1.438775F, 0.387479F, -0.378637F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.2F, KeyframeAnimations.m_253186_(1.20374F, 0.282254F, -0.301164F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.3F, KeyframeAnimations.m_253186_(0.939065F, 0.170078F, -0.216276F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.4F, KeyframeAnimations.m_253186_(0.651267F, 0.053715F, -0.126062F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.5F, KeyframeAnimations.m_253186_(0.347432F, -0.063971F, -0.032745F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.6F, KeyframeAnimations.m_253186_(0.035043F, -0.180082F, 0.061379F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.7F, KeyframeAnimations.m_253186_(-0.27821F, -0.291758F, 0.153992F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.8F, KeyframeAnimations.m_253186_(-0.584612F, -0.39625F, 0.242812F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.9F, KeyframeAnimations.m_253186_(-0.876618F, -0.490986F, 0.325654F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.0F, KeyframeAnimations.m_253186_(-1.14704F, -0.573632F, 0.400478F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.1F, KeyframeAnimations.m_253186_(-1.389218F, -0.642153F, 0.46544F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.2F, KeyframeAnimations.m_253186_(-1.597188F, -0.694862F, 0.518941F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.3F, KeyframeAnimations.m_253186_(-1.76583F, -0.730461F, 0.559665F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.4F, KeyframeAnimations.m_253186_(-1.890992F, -0.748074F, 0.586607F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.5F, KeyframeAnimations.m_253186_(-1.969592F, -0.747267F, 0.599106F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.6F, KeyframeAnimations.m_253186_(-1.999693F, -0.72806F, 0.596852F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.7F, KeyframeAnimations.m_253186_(-1.980555F, -0.690925F, 0.579902F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.8F, KeyframeAnimations.m_253186_(-1.91265F, -0.636777F, 0.548673F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.9F, KeyframeAnimations.m_253186_(-1.797649F, -0.56695F, 0.503934F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.0F, KeyframeAnimations.m_253186_(-1.638383F, -0.483163F, 0.446786F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.1F, KeyframeAnimations.m_253186_(-1.438775F, -0.387479F, 0.378637F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.2F, KeyframeAnimations.m_253186_(-1.20374F, -0.282254F, 0.301164F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.3F, KeyframeAnimations.m_253186_(-0.939065F, -0.170078F, 0.216276F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.4F, KeyframeAnimations.m_253186_(-0.651267F, -0.053715F, 0.126062F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.5F, KeyframeAnimations.m_253186_(-0.347432F, 0.063971F, 0.032745F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.6F, KeyframeAnimations.m_253186_(-0.035043F, 0.180082F, -0.061379F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.7F, KeyframeAnimations.m_253186_(0.27821F, 0.291758F, -0.153992F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.8F, KeyframeAnimations.m_253186_(0.584612F, 0.39625F, -0.242812F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.9F, KeyframeAnimations.m_253186_(0.876618F, 0.490986F, -0.325654F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.0F, KeyframeAnimations.m_253186_(1.14704F, 0.573632F, -0.400478F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.1F, KeyframeAnimations.m_253186_(1.389218F, 0.642153F, -0.46544F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.2F, KeyframeAnimations.m_253186_(1.597188F, 0.694862F, -0.518941F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.3F, KeyframeAnimations.m_253186_(1.76583F, 0.730461F, -0.559665F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.4F, KeyframeAnimations.m_253186_(1.890992F, 0.748074F, -0.586607F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.5F, KeyframeAnimations.m_253186_(1.969592F, 0.747267F, -0.599106F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.6F, KeyframeAnimations.m_253186_(1.999693F, 0.72806F, -0.596852F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.7F, KeyframeAnimations.m_253186_(1.980555F, 0.690925F, -0.579902F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.8F, KeyframeAnimations.m_253186_(1.91265F, 0.636777F, -0.548673F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.9F, KeyframeAnimations.m_253186_(1.797649F, 0.56695F, -0.503934F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(4.0F, KeyframeAnimations.m_253186_(1.638383F, 0.483163F, -0.446786F), AnimationChannel.Interpolations.f_232229_)
        ));
    }

    /**
     * Adds the tail_3 channel, which has the same 4.0 s wave shape and the same half-period
     * negation as tail_2, for example 2.577792 at 0.0 and -2.577792 at 2.0. Its first component
     * swings wider, up to about 2.6 (2.599102 at 3.9), while the second and third stay within
     * ±0.75 and ±0.6. Every component trails tail_2 by 0.3 s, or three frames. The first
     * components peak at 3.6 for tail_2 and 3.9 for tail_3, the second components at 3.4 and 3.7,
     * and the third components reach their minimum at 3.5 and 3.8.
     */
    private static void addIdleTail3Rotation(AnimationDefinition.Builder builder) {
        // Uses the same target and interpolation constants as tail_2, with its 41 frames at the
        // same 0.1 s times. Both channels therefore sample at matching instants, and the 0.3 s lag
        // stays a whole number of frames. As in tail_2, the 4.0 frame repeats the 0.0 frame, so
        // wrapping from the end back to the start causes no jump. To change the amplitude or the
        // lag, regenerate every frame together, because editing single frames leaves kinks in an
        // otherwise smooth curve and can break the negation between each frame and its partner 2.0
        // s away.
        builder.m_232279_("tail_3", new AnimationChannel(
                AnimationChannel.Targets.f_232251_,
                new Keyframe(0.0F, KeyframeAnimations.m_253186_(2.577792F, 0.650567F, -0.571254F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.1F, KeyframeAnimations.m_253186_(2.493008F, 0.58418F, -0.535517F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.2F, KeyframeAnimations.m_253186_(2.346837F, 0.503408F, -0.486593F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.3F, KeyframeAnimations.m_253186_(2.14288F, 0.41024F, -0.425688F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.4F, KeyframeAnimations.m_253186_(1.886158F, 0.306971F, -0.354302F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.5F, KeyframeAnimations.m_253186_(1.582993F, 0.196144F, -0.274191F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.6F, KeyframeAnimations.m_253186_(1.240849F, 0.080486F, -0.187328F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.7F, KeyframeAnimations.m_253186_(0.868151F, -0.037153F, -0.095853F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.8F, KeyframeAnimations.m_253186_(0.474077F, -0.153877F, -0.002018F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.9F, KeyframeAnimations.m_253186_(0.068329F, -0.266813F, 0.091867F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.0F, KeyframeAnimations.m_253186_(-0.339102F, -0.373178F, 0.18349F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.1F, KeyframeAnimations.m_253186_(-0.738182F, -0.470355F, 0.270595F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.2F, KeyframeAnimations.m_253186_(-1.119086F, -0.55595F, 0.351037F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.3F, KeyframeAnimations.m_253186_(-1.472435F, -0.627856F, 0.422835F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.4F, KeyframeAnimations.m_253186_(-1.789527F, -0.684302F, 0.484221F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.5F, KeyframeAnimations.m_253186_(-2.062555F, -0.723898F, 0.533685F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.6F, KeyframeAnimations.m_253186_(-2.284796F, -0.745669F, 0.570007F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.7F, KeyframeAnimations.m_253186_(-2.450778F, -0.749079F, 0.592294F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.8F, KeyframeAnimations.m_253186_(-2.556414F, -0.734045F, 0.599997F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.9F, KeyframeAnimations.m_253186_(-2.599102F, -0.700936F, 0.592925F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.0F, KeyframeAnimations.m_253186_(-2.577792F, -0.650567F, 0.571254F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.1F, KeyframeAnimations.m_253186_(-2.493008F, -0.58418F, 0.535517F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.2F, KeyframeAnimations.m_253186_(-2.346837F, -0.503408F, 0.486593F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.3F, KeyframeAnimations.m_253186_(-2.14288F, -0.41024F, 0.425688F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.4F, KeyframeAnimations.m_253186_(-1.886158F, -0.306971F, 0.354302F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.5F, KeyframeAnimations.m_253186_(-1.582993F, -0.196144F, 0.274191F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.6F, KeyframeAnimations.m_253186_(-1.240849F, -0.080486F, 0.187328F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.7F, KeyframeAnimations.m_253186_(-0.868151F, 0.037153F, 0.095853F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.8F, KeyframeAnimations.m_253186_(-0.474077F, 0.153877F, 0.002018F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.9F, KeyframeAnimations.m_253186_(-0.068329F, 0.266813F, -0.091867F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.0F, KeyframeAnimations.m_253186_(0.339102F, 0.373178F, -0.18349F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.1F, KeyframeAnimations.m_253186_(0.738182F, 0.470355F, -0.270595F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.2F, KeyframeAnimations.m_253186_(1.119086F, 0.55595F, -0.351037F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.3F, KeyframeAnimations.m_253186_(1.472435F, 0.627856F, -0.422835F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.4F, KeyframeAnimations.m_253186_(1.789527F, 0.684302F, -0.484221F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.5F, KeyframeAnimations.m_253186_(2.062555F, 0.723898F, -0.533685F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.6F, KeyframeAnimations.m_253186_(2.284796F, 0.745669F, -0.570007F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.7F, KeyframeAnimations.m_253186_(2.450778F, 0.749079F, -0.592294F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.8F, KeyframeAnimations.m_253186_(2.556414F, 0.734045F, -0.599997F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.9F, KeyframeAnimations.m_253186_(2.599102F, 0.700936F, -0.592925F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(4.0F, KeyframeAnimations.m_253186_(2.577792F, 0.650567F, -0.571254F), AnimationChannel.Interpolations.f_232229_)
        ));
    }

/*
 * Adds three keyframed channels, for the parts named tail_4, fin_l and fluke_l, to an
 * AnimationDefinition.Builder that the caller supplies. Each helper reads only its argument, keeps
 * no state, and writes one channel through m_232279_ under its own part name, so the three share
 * nothing but the builder. All three use one layout: 41 keyframes spaced 0.1 apart from 0.0 to
 * 4.0, each built with m_253186_ and f_232229_ and placed under the f_232251_ target. In every
 * channel the values at t + 2.0 are the values at t with all three components negated, and the 4.0
 * frame repeats the 0.0 frame.
 */
// Private helpers that add idle rotation channels for the tail, left fin and left fluke to an
// animation builder.
  /**
   * Gives tail_4 a motion in which all three components change in every frame. The first component
   * reaches its largest size, 3.297974, at 0.2 (positive) and 2.2 (negative). The second peaks at
   * 0.749929, negative at 1.9 and positive at 3.9. The third peaks at 0.599312, negative at 0.1
   * and positive at 2.1. Because the peaks fall at different times, the three values pass through
   * zero at different moments. For example, the first component falls from 0.630116 at 1.1 to
   * 0.115623 at 1.2 and -0.401717 at 1.3, so it crosses zero just after 1.2, while the third has
   * already changed sign between 1.0 and 1.1.
   */
  private static void addIdleTail4Rotation(AnimationDefinition.Builder builder) {
    // The builder is passed in and changed in place, and nothing is returned, so a null builder
    // fails here with a NullPointerException. When you edit a keyframe, also edit its partner 2.0
    // later with every sign flipped so the half-period negation still holds. For example, 0.5
    // holds (2.991008, 0.432475, -0.467976) and 2.5 holds (-2.991008, -0.432475, 0.467976). If you
    // change the 0.0 frame, give the 4.0 frame the same values. Otherwise the channel ends away
    // from where it started.
    builder.m_232279_("tail_4", new AnimationChannel(AnimationChannel.Targets.f_232251_,
        new Keyframe(0.0F, KeyframeAnimations.m_253186_(3.10083f, 0.739087f, -0.596426f),
            AnimationChannel.Interpolations.f_232229_),
        new Keyframe(0.1F, KeyframeAnimations.m_253186_(3.239283f, 0.710046f, -0.599312f),
            AnimationChannel.Interpolations.f_232229_),
        new Keyframe(0.2F, KeyframeAnimations.m_253186_(3.297974f, 0.663522f, -0.587442f),
            AnimationChannel.Interpolations.f_232229_),
        new Keyframe(0.3F, KeyframeAnimations.m_253186_(3.275458f, 0.600659f, -0.561107f),
            AnimationChannel.Interpolations.f_232229_),
        new Keyframe(0.4F, KeyframeAnimations.m_253186_(3.172289f, 0.523006f, -0.520955f),
            AnimationChannel.Interpolations.f_232229_),
        new Keyframe(0.5F, KeyframeAnimations.m_253186_(2.991008f, 0.432475f, -0.467976f),
            AnimationChannel.Interpolations.f_232229_),
        new Keyframe(0.6F, KeyframeAnimations.m_253186_(2.736078f, 0.331295f, -0.403474f),
            AnimationChannel.Interpolations.f_232229_),
        new Keyframe(0.7F, KeyframeAnimations.m_253186_(2.413777f, 0.221957f, -0.329036f),
            AnimationChannel.Interpolations.f_232229_),
        new Keyframe(0.8F, KeyframeAnimations.m_253186_(2.032041f, 0.107154f, -0.246497f),
            AnimationChannel.Interpolations.f_232229_),
        new Keyframe(0.9F, KeyframeAnimations.m_253186_(1.60027f, -0.010287f, -0.157889f),
            AnimationChannel.Interpolations.f_232229_),
        new Keyframe(1.0F, KeyframeAnimations.m_253186_(1.129094f, -0.127475f, -0.065392f),
            AnimationChannel.Interpolations.f_232229_),
        new Keyframe(1.1F, KeyframeAnimations.m_253186_(0.630116f, -0.241525f, 0.028715f),
            AnimationChannel.Interpolations.f_232229_),
        new Keyframe(1.2F, KeyframeAnimations.m_253186_(0.115623f, -0.349627f, 0.122114f),
            AnimationChannel.Interpolations.f_232229_),
        new Keyframe(1.3F, KeyframeAnimations.m_253186_(-0.401717f, -0.44912f, 0.212507f),
            AnimationChannel.Interpolations.f_232229_),
        new Keyframe(1.4F, KeyframeAnimations.m_253186_(-0.909166f, -0.537554f, 0.297667f),
            AnimationChannel.Interpolations.f_232229_),
        new Keyframe(1.5F, KeyframeAnimations.m_253186_(-1.394228f, -0.612752f, 0.375498f),
            AnimationChannel.Interpolations.f_232229_),
        new Keyframe(1.6F, KeyframeAnimations.m_253186_(-1.84496f, -0.672862f, 0.444082f),
            AnimationChannel.Interpolations.f_232229_),
        new Keyframe(1.7F, KeyframeAnimations.m_253186_(-2.250262f, -0.716404f, 0.501732f),
            AnimationChannel.Interpolations.f_232229_),
        new Keyframe(1.8F, KeyframeAnimations.m_253186_(-2.600155f, -0.742306f, 0.547028f),
            AnimationChannel.Interpolations.f_232229_),
        new Keyframe(1.9F, KeyframeAnimations.m_253186_(-2.886025f, -0.749929f, 0.578853f),
            AnimationChannel.Interpolations.f_232229_),
        new Keyframe(2.0F, KeyframeAnimations.m_253186_(-3.10083f, -0.739087f, 0.596426f),
            AnimationChannel.Interpolations.f_232229_),
        new Keyframe(2.1F, KeyframeAnimations.m_253186_(-3.239283f, -0.710046f, 0.599312f),
            AnimationChannel.Interpolations.f_232229_),
        new Keyframe(2.2F, KeyframeAnimations.m_253186_(-3.297974f, -0.663522f, 0.587442f),
            AnimationChannel.Interpolations.f_232229_),
        new Keyframe(2.3F, KeyframeAnimations.m_253186_(-3.275458f, -0.600659f, 0.561107f),
            AnimationChannel.Interpolations.f_232229_),
        new Keyframe(2.4F, KeyframeAnimations.m_253186_(-3.172289f, -0.523006f, 0.520955f),
            AnimationChannel.Interpolations.f_232229_),
        new Keyframe(2.5F, KeyframeAnimations.m_253186_(-2.991008f, -0.432475f, 0.467976f),
            AnimationChannel.Interpolations.f_232229_),
        new Keyframe(2.6F, KeyframeAnimations.m_253186_(-2.736078f, -0.331295f, 0.403474f),
            AnimationChannel.Interpolations.f_232229_),
        new Keyframe(2.7F, KeyframeAnimations.m_253186_(-2.413777f, -0.221957f, 0.329036f),
            AnimationChannel.Interpolations.f_232229_),
        new Keyframe(2.8F, KeyframeAnimations.m_253186_(-2.032041f, -0.107154f, 0.246497f),
            AnimationChannel.Interpolations.f_232229_),
        new Keyframe(2.9F, KeyframeAnimations.m_253186_(-1.60027f, 0.010287f, 0.157889f),
            AnimationChannel.Interpolations.f_232229_),
        new Keyframe(3.0F, KeyframeAnimations.m_253186_(-1.129094f, 0.127475f, 0.065392f),
            AnimationChannel.Interpolations.f_232229_),
        new Keyframe(3.1F, KeyframeAnimations.m_253186_(-0.630116f, 0.241525f, -0.028715f),
            AnimationChannel.Interpolations.f_232229_),
        new Keyframe(3.2F, KeyframeAnimations.m_253186_(-0.115623f, 0.349627f, -0.122114f),
            AnimationChannel.Interpolations.f_232229_),
        new Keyframe(3.3F, KeyframeAnimations.m_253186_(0.401717f, 0.44912f, -0.212507f),
            AnimationChannel.Interpolations.f_232229_),
        new Keyframe(3.4F, KeyframeAnimations.m_253186_(0.909166f, 0.537554f, -0.297667f),
            AnimationChannel.Interpolations.f_232229_),
        new Keyframe(3.5F, KeyframeAnimations.m_253186_(1.394228f, 0.612752f, -0.375498f),
            AnimationChannel.Interpolations.f_232229_),
        new Keyframe(3.6F, KeyframeAnimations.m_253186_(1.84496f, 0.672862f, -0.444082f),
            AnimationChannel.Interpolations.f_232229_),
        new Keyframe(3.7F, KeyframeAnimations.m_253186_(2.250262f, 0.716404f, -0.501732f),
            AnimationChannel.Interpolations.f_232229_),
        new Keyframe(3.8F, KeyframeAnimations.m_253186_(2.600155f, 0.742306f, -0.547028f),
            AnimationChannel.Interpolations.f_232229_),
        new Keyframe(3.9F, KeyframeAnimations.m_253186_(2.886025f, 0.749929f, -0.578853f),
            AnimationChannel.Interpolations.f_232229_),
        new Keyframe(4.0F, KeyframeAnimations.m_253186_(3.10083f, 0.739087f, -0.596426f),
            AnimationChannel.Interpolations.f_232229_)));
  }

  /**
   * Gives fin_l a motion whose second component follows 1.2 times the sine of one full turn over
   * 4.0. For example, t = 0.1 gives 1.2 × sin(0.1571) ≈ 0.187721 and t = 1.0 gives the peak 1.2,
   * which matches the listed values. It is zero at 0.0, 2.0 and 4.0 and reaches -1.2 at 3.0. The
   * first and third components do not share that phase. The first starts at 0.846964, falls to
   * -1.499399 at 1.4 and rises to 1.499399 at 3.4. The third starts at 0.620592 and has the
   * largest range of the three, reaching -2.099789 at 1.2 and 2.099789 at 3.2.
   */
  private static void addIdleFinLRotation(AnimationDefinition.Builder builder) {
    // The keyframes are listed in ascending time with an even 0.1 step, and all of them use the
    // same f_232229_ interpolation. Keep that order when inserting a frame, and add the mirrored
    // frame 2.0 away so the negation rule holds. For example, the 1.0 frame (-1.238003, 1.2,
    // -2.006207) pairs with the 3.0 frame (1.238003, -1.2, 2.006207). The 0.0 and 4.0 frames are
    // identical, which closes the cycle. A change to one of them must be copied to the other.
    builder.m_232279_("fin_l", new AnimationChannel(AnimationChannel.Targets.f_232251_,
        new Keyframe(0.0F, KeyframeAnimations.m_253186_(0.846964f, 0.0f, 0.620592f),
            AnimationChannel.Interpolations.f_232229_),
        new Keyframe(0.1F, KeyframeAnimations.m_253186_(0.64287f, 0.187721f, 0.299112f),
            AnimationChannel.Interpolations.f_232229_),
        new Keyframe(0.2F, KeyframeAnimations.m_253186_(0.422946f, 0.37082f, -0.029733f),
            AnimationChannel.Interpolations.f_232229_),
        new Keyframe(0.3F, KeyframeAnimations.m_253186_(0.192608f, 0.544789f, -0.357847f),
            AnimationChannel.Interpolations.f_232229_),
        new Keyframe(0.4F, KeyframeAnimations.m_253186_(-0.042472f, 0.705342f, -0.677149f),
            AnimationChannel.Interpolations.f_232229_),
        new Keyframe(0.5F, KeyframeAnimations.m_253186_(-0.276507f, 0.848528f, -0.979777f),
            AnimationChannel.Interpolations.f_232229_),
        new Keyframe(0.6F, KeyframeAnimations.m_253186_(-0.503733f, 0.97082f, -1.25828f),
            AnimationChannel.Interpolations.f_232229_),
        new Keyframe(0.7F, KeyframeAnimations.m_253186_(-0.718556f, 1.069208f, -1.5058f),
            AnimationChannel.Interpolations.f_232229_),
        new Keyframe(0.8F, KeyframeAnimations.m_253186_(-0.915685f, 1.141268f, -1.716242f),
            AnimationChannel.Interpolations.f_232229_),
        new Keyframe(0.9F, KeyframeAnimations.m_253186_(-1.090267f, 1.185226f, -1.884425f),
            AnimationChannel.Interpolations.f_232229_),
        new Keyframe(1.0F, KeyframeAnimations.m_253186_(-1.238003f, 1.2f, -2.006207f),
            AnimationChannel.Interpolations.f_232229_),
        new Keyframe(1.1F, KeyframeAnimations.m_253186_(-1.355256f, 1.185226f, -2.078589f),
            AnimationChannel.Interpolations.f_232229_),
        new Keyframe(1.2F, KeyframeAnimations.m_253186_(-1.439137f, 1.141268f, -2.099789f),
            AnimationChannel.Interpolations.f_232229_),
        new Keyframe(1.3F, KeyframeAnimations.m_253186_(-1.487583f, 1.069208f, -2.069286f),
            AnimationChannel.Interpolations.f_232229_),
        new Keyframe(1.4F, KeyframeAnimations.m_253186_(-1.499399f, 0.97082f, -1.98783f),
            AnimationChannel.Interpolations.f_232229_),
        new Keyframe(1.5F, KeyframeAnimations.m_253186_(-1.474294f, 0.848528f, -1.857427f),
            AnimationChannel.Interpolations.f_232229_),
        new Keyframe(1.6F, KeyframeAnimations.m_253186_(-1.412888f, 0.705342f, -1.681288f),
            AnimationChannel.Interpolations.f_232229_),
        new Keyframe(1.7F, KeyframeAnimations.m_253186_(-1.316692f, 0.544789f, -1.463751f),
            AnimationChannel.Interpolations.f_232229_),
        new Keyframe(1.8F, KeyframeAnimations.m_253186_(-1.188074f, 0.37082f, -1.21017f),
            AnimationChannel.Interpolations.f_232229_),
        new Keyframe(1.9F, KeyframeAnimations.m_253186_(-1.030203f, 0.187721f, -0.926792f),
            AnimationChannel.Interpolations.f_232229_),
        new Keyframe(2.0F, KeyframeAnimations.m_253186_(-0.846964f, 0.0f, -0.620592f),
            AnimationChannel.Interpolations.f_232229_),
        new Keyframe(2.1F, KeyframeAnimations.m_253186_(-0.64287f, -0.187721f, -0.299112f),
            AnimationChannel.Interpolations.f_232229_),
        new Keyframe(2.2F, KeyframeAnimations.m_253186_(-0.422946f, -0.37082f, 0.029733f),
            AnimationChannel.Interpolations.f_232229_),
        new Keyframe(2.3F, KeyframeAnimations.m_253186_(-0.192608f, -0.544789f, 0.357847f),
            AnimationChannel.Interpolations.f_232229_),
        new Keyframe(2.4F, KeyframeAnimations.m_253186_(0.042472f, -0.705342f, 0.677149f),
            AnimationChannel.Interpolations.f_232229_),
        new Keyframe(2.5F, KeyframeAnimations.m_253186_(0.276507f, -0.848528f, 0.979777f),
            AnimationChannel.Interpolations.f_232229_),
        new Keyframe(2.6F, KeyframeAnimations.m_253186_(0.503733f, -0.97082f, 1.25828f),
            AnimationChannel.Interpolations.f_232229_),
        new Keyframe(2.7F, KeyframeAnimations.m_253186_(0.718556f, -1.069208f, 1.5058f),
            AnimationChannel.Interpolations.f_232229_),
        new Keyframe(2.8F, KeyframeAnimations.m_253186_(0.915685f, -1.141268f, 1.716242f),
            AnimationChannel.Interpolations.f_232229_),
        new Keyframe(2.9F, KeyframeAnimations.m_253186_(1.090267f, -1.185226f, 1.884425f),
            AnimationChannel.Interpolations.f_232229_),
        new Keyframe(3.0F, KeyframeAnimations.m_253186_(1.238003f, -1.2f, 2.006207f),
            AnimationChannel.Interpolations.f_232229_),
        new Keyframe(3.1F, KeyframeAnimations.m_253186_(1.355256f, -1.185226f, 2.078589f),
            AnimationChannel.Interpolations.f_232229_),
        new Keyframe(3.2F, KeyframeAnimations.m_253186_(1.439137f, -1.141268f, 2.099789f),
            AnimationChannel.Interpolations.f_232229_),
        new Keyframe(3.3F, KeyframeAnimations.m_253186_(1.487583f, -1.069208f, 2.069286f),
            AnimationChannel.Interpolations.f_232229_),
        new Keyframe(3.4F, KeyframeAnimations.m_253186_(1.499399f, -0.97082f, 1.98783f),
            AnimationChannel.Interpolations.f_232229_),
        new Keyframe(3.5F, KeyframeAnimations.m_253186_(1.474294f, -0.848528f, 1.857427f),
            AnimationChannel.Interpolations.f_232229_),
        new Keyframe(3.6F, KeyframeAnimations.m_253186_(1.412888f, -0.705342f, 1.681288f),
            AnimationChannel.Interpolations.f_232229_),
        new Keyframe(3.7F, KeyframeAnimations.m_253186_(1.316692f, -0.544789f, 1.463751f),
            AnimationChannel.Interpolations.f_232229_),
        new Keyframe(3.8F, KeyframeAnimations.m_253186_(1.188074f, -0.37082f, 1.21017f),
            AnimationChannel.Interpolations.f_232229_),
        new Keyframe(3.9F, KeyframeAnimations.m_253186_(1.030203f, -0.187721f, 0.926792f),
            AnimationChannel.Interpolations.f_232229_),
        new Keyframe(4.0F, KeyframeAnimations.m_253186_(0.846964f, 0.0f, 0.620592f),
            AnimationChannel.Interpolations.f_232229_)));
  }

  /**
   * Gives fluke_l a motion in which the second component is 0.0 in every frame, so only the first
   * and third components move. The first reaches 2.899999 at 0.4 and -2.899999 at 2.4. It is
   * nearly zero at 1.4 (0.002567) and 3.4 (-0.002567). The third reaches 1.399842 at 0.2 and
   * -1.399842 at 2.2, so its peaks come 0.2 earlier than those of the first component. It changes
   * sign between 1.2 (0.021061) and 1.3 (-0.198181), while the first changes sign between 1.4 and
   * 1.5.
   */
  private static void addIdleFlukeLRotation(AnimationDefinition.Builder builder) {
    // This channel follows the same layout and negation rule as the other two. Each frame at t +
    // 2.0 negates the frame at t. For example, the 0.3 frame (2.863894, 0.0, 1.385902) pairs with
    // the 2.3 frame (-2.863894, 0.0, -1.385902). The 4.0 frame repeats the 0.0 frame. If you give
    // the second component a nonzero value, keep the same pairing for it: a value v at time t
    // needs -v at t + 2.0.
    builder.m_232279_("fluke_l", new AnimationChannel(AnimationChannel.Targets.f_232251_,
        new Keyframe(0.0F, KeyframeAnimations.m_253186_(2.34464f, 0.0f, 1.32482f),
            AnimationChannel.Interpolations.f_232229_),
        new Keyframe(0.1F, KeyframeAnimations.m_253186_(2.582753f, 0.0f, 1.379312f),
            AnimationChannel.Interpolations.f_232229_),
        new Keyframe(0.2F, KeyframeAnimations.m_253186_(2.75727f, 0.0f, 1.399842f),
            AnimationChannel.Interpolations.f_232229_),
        new Keyframe(0.3F, KeyframeAnimations.m_253186_(2.863894f, 0.0f, 1.385902f),
            AnimationChannel.Interpolations.f_232229_),
        new Keyframe(0.4F, KeyframeAnimations.m_253186_(2.899999f, 0.0f, 1.337837f),
            AnimationChannel.Interpolations.f_232229_),
        new Keyframe(0.5F, KeyframeAnimations.m_253186_(2.864697f, 0.0f, 1.25683f),
            AnimationChannel.Interpolations.f_232229_),
        new Keyframe(0.6F, KeyframeAnimations.m_253186_(2.758856f, 0.0f, 1.144875f),
            AnimationChannel.Interpolations.f_232229_),
        new Keyframe(0.7F, KeyframeAnimations.m_253186_(2.585083f, 0.0f, 1.00473f),
            AnimationChannel.Interpolations.f_232229_),
        new Keyframe(0.8F, KeyframeAnimations.m_253186_(2.347657f, 0.0f, 0.839845f),
            AnimationChannel.Interpolations.f_232229_),
        new Keyframe(0.9F, KeyframeAnimations.m_253186_(2.052424f, 0.0f, 0.654281f),
            AnimationChannel.Interpolations.f_232229_),
        new Keyframe(1.0F, KeyframeAnimations.m_253186_(1.706653f, 0.0f, 0.452605f),
            AnimationChannel.Interpolations.f_232229_),
        new Keyframe(1.1F, KeyframeAnimations.m_253186_(1.318859f, 0.0f, 0.239786f),
            AnimationChannel.Interpolations.f_232229_),
        new Keyframe(1.2F, KeyframeAnimations.m_253186_(0.89859f, 0.0f, 0.021061f),
            AnimationChannel.Interpolations.f_232229_),
        new Keyframe(1.3F, KeyframeAnimations.m_253186_(0.456195f, 0.0f, -0.198181f),
            AnimationChannel.Interpolations.f_232229_),
        new Keyframe(1.4F, KeyframeAnimations.m_253186_(0.002567f, 0.0f, -0.412544f),
            AnimationChannel.Interpolations.f_232229_),
        new Keyframe(1.5F, KeyframeAnimations.m_253186_(-0.451124f, 0.0f, -0.616749f),
            AnimationChannel.Interpolations.f_232229_),
        new Keyframe(1.6F, KeyframeAnimations.m_253186_(-0.893708f, 0.0f, -0.805767f),
            AnimationChannel.Interpolations.f_232229_),
        new Keyframe(1.7F, KeyframeAnimations.m_253186_(-1.314285f, 0.0f, -0.974945f),
            AnimationChannel.Interpolations.f_232229_),
        new Keyframe(1.8F, KeyframeAnimations.m_253186_(-1.7025f, 0.0f, -1.120116f),
            AnimationChannel.Interpolations.f_232229_),
        new Keyframe(1.9F, KeyframeAnimations.m_253186_(-2.048794f, 0.0f, -1.237706f),
            AnimationChannel.Interpolations.f_232229_),
        new Keyframe(2.0F, KeyframeAnimations.m_253186_(-2.34464f, 0.0f, -1.32482f),
            AnimationChannel.Interpolations.f_232229_),
        new Keyframe(2.1F, KeyframeAnimations.m_253186_(-2.582753f, 0.0f, -1.379312f),
            AnimationChannel.Interpolations.f_232229_),
        new Keyframe(2.2F, KeyframeAnimations.m_253186_(-2.75727f, 0.0f, -1.399842f),
            AnimationChannel.Interpolations.f_232229_),
        new Keyframe(2.3F, KeyframeAnimations.m_253186_(-2.863894f, 0.0f, -1.385902f),
            AnimationChannel.Interpolations.f_232229_),
        new Keyframe(2.4F, KeyframeAnimations.m_253186_(-2.899999f, 0.0f, -1.337837f),
            AnimationChannel.Interpolations.f_232229_),
        new Keyframe(2.5F, KeyframeAnimations.m_253186_(-2.864697f, 0.0f, -1.25683f),
            AnimationChannel.Interpolations.f_232229_),
        new Keyframe(2.6F, KeyframeAnimations.m_253186_(-2.758856f, 0.0f, -1.144875f),
            AnimationChannel.Interpolations.f_232229_),
        new Keyframe(2.7F, KeyframeAnimations.m_253186_(-2.585083f, 0.0f, -1.00473f),
            AnimationChannel.Interpolations.f_232229_),
        new Keyframe(2.8F, KeyframeAnimations.m_253186_(-2.347657f, 0.0f, -0.839845f),
            AnimationChannel.Interpolations.f_232229_),
        new Keyframe(2.9F, KeyframeAnimations.m_253186_(-2.052424f, 0.0f, -0.654281f),
            AnimationChannel.Interpolations.f_232229_),
        new Keyframe(3.0F, KeyframeAnimations.m_253186_(-1.706653f, 0.0f, -0.452605f),
            AnimationChannel.Interpolations.f_232229_),
        new Keyframe(3.1F, KeyframeAnimations.m_253186_(-1.318859f, 0.0f, -0.239786f),
            AnimationChannel.Interpolations.f_232229_),
        new Keyframe(3.2F, KeyframeAnimations.m_253186_(-0.89859f, 0.0f, -0.021061f),
            AnimationChannel.Interpolations.f_232229_),
        new Keyframe(3.3F, KeyframeAnimations.m_253186_(-0.456195f, 0.0f, 0.198181f),
            AnimationChannel.Interpolations.f_232229_),
        new Keyframe(3.4F, KeyframeAnimations.m_253186_(-0.002567f, 0.0f, 0.412544f),
            AnimationChannel.Interpolations.f_232229_),
        new Keyframe(3.5F, KeyframeAnimations.m_253186_(0.451124f, 0.0f, 0.616749f),
            AnimationChannel.Interpolations.f_232229_),
        new Keyframe(3.6F, KeyframeAnimations.m_253186_(0.893708f, 0.0f, 0.805767f),
            AnimationChannel.Interpolations.f_232229_),
        new Keyframe(3.7F, KeyframeAnimations.m_253186_(1.314285f, 0.0f, 0.974945f),
            AnimationChannel.Interpolations.f_232229_),
        new Keyframe(3.8F, KeyframeAnimations.m_253186_(1.7025f, 0.0f, 1.120116f),
            AnimationChannel.Interpolations.f_232229_),
        new Keyframe(3.9F, KeyframeAnimations.m_253186_(2.048794f, 0.0f, 1.237706f),
            AnimationChannel.Interpolations.f_232229_),
        new Keyframe(4.0F, KeyframeAnimations.m_253186_(2.34464f, 0.0f, 1.32482f),
            AnimationChannel.Interpolations.f_232229_)));
  }

/*
 * Builds keyframe data for three named model parts, each written by its own private static helper
 * into an AnimationDefinition.Builder that the caller supplies. Every helper creates one
 * AnimationChannel of 41 keyframes spaced 0.1 apart from 0.0 to 4.0. It then passes that channel,
 * together with the part name as a string, to the builder's m_232279_. The helpers share no state,
 * read nothing but their argument and return nothing, so they can run in any order on one builder.
 * Each call builds fresh Keyframe and AnimationChannel objects, so the builder never receives an
 * instance that another call also handed over.
 */
/**
 * Declared final with no fields, so the class keeps no state between calls and every effect lands
 * on the builder passed to a helper. All three helpers share one layout: the same 41 times (0.0,
 * 0.1, … 4.0), ascending, and the same interpolation constant on every keyframe. Keeping the times
 * identical across the channels lines their samples up with each other. Calling one helper twice
 * on the same builder creates and passes a second channel under the same part name; the code here
 * does nothing to prevent or merge that, so any such handling is up to the builder.
 */
    /**
     * Builds the fin_r channel. Each triple at time t+2.0 is the exact negation of the triple at
     * t, so the second half mirrors the first: at 0.0 it is (0.846964, 0.0, -0.620592) and at 2.0
     * it is (-0.846964, 0.0, 0.620592). The middle component runs 0.0 → -1.2 at 1.0 → 0.0 at 2.0 →
     * 1.2 at 3.0 → 0.0 at 4.0. The 4.0 row equals the 0.0 row, so repeating the channel shows no
     * jump where one cycle ends and the next begins.
     */
    private static void addIdleFinRRotation(AnimationDefinition.Builder builder) {
        // Every keyframe passes three floats to m_253186_ and uses the same target constant,
        // f_232251_, and the same interpolation constant, f_232229_. When editing a sample, also
        // change its partner two seconds away to the negated triple, and keep the 4.0 row equal to
        // the 0.0 row. Breaking either rule makes the halves stop mirroring or makes a repeated
        // cycle snap at the wrap. The first component ranges from -1.499399 at 1.4 to 1.499399 at
        // 3.4. The third ranges from 2.099789 at 1.2 to -2.099789 at 3.2, so its extremes come 0.2
        // earlier than the first component's.
        builder.m_232279_("fin_r", new AnimationChannel(AnimationChannel.Targets.f_232251_,
                new Keyframe(0.0F, KeyframeAnimations.m_253186_(0.846964F, 0.0F, -0.620592F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.1F, KeyframeAnimations.m_253186_(0.64287F, -0.187721F, -0.299112F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.2F, KeyframeAnimations.m_253186_(0.422946F, -0.37082F, 0.029733F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.3F, KeyframeAnimations.m_253186_(0.192608F, -0.544789F, 0.357847F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.4F, KeyframeAnimations.m_253186_(-0.042472F, -0.705342F, 0.677149F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.5F, KeyframeAnimations.m_253186_(-0.276507F, -0.848528F, 0.979777F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.6F, KeyframeAnimations.m_253186_(-0.503733F, -0.97082F, 1.25828F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.7F, KeyframeAnimations.m_253186_(-0.718556F, -1.069208F, 1.5058F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.8F, KeyframeAnimations.m_253186_(-0.915685F, -1.141268F, 1.716242F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.9F, KeyframeAnimations.m_253186_(-1.090267F, -1.185226F, 1.884425F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.0F, KeyframeAnimations.m_253186_(-1.238003F, -1.2F, 2.006207F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.1F, KeyframeAnimations.m_253186_(-1.355256F, -1.185226F, 2.078589F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.2F, KeyframeAnimations.m_253186_(-1.439137F, -1.141268F, 2.099789F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.3F, KeyframeAnimations.m_253186_(-1.487583F, -1.069208F, 2.069286F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.4F, KeyframeAnimations.m_253186_(-1.499399F, -0.97082F, 1.98783F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.5F, KeyframeAnimations.m_253186_(-1.474294F, -0.848528F, 1.857427F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.6F, KeyframeAnimations.m_253186_(-1.412888F, -0.705342F, 1.681288F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.7F, KeyframeAnimations.m_253186_(-1.316692F, -0.544789F, 1.463751F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.8F, KeyframeAnimations.m_253186_(-1.188074F, -0.37082F, 1.21017F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.9F, KeyframeAnimations.m_253186_(-1.030203F, -0.187721F, 0.926792F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.0F, KeyframeAnimations.m_253186_(-0.846964F, 0.0F, 0.620592F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.1F, KeyframeAnimations.m_253186_(-0.64287F, 0.187721F, 0.299112F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.2F, KeyframeAnimations.m_253186_(-0.422946F, 0.37082F, -0.029733F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.3F, KeyframeAnimations.m_253186_(-0.192608F, 0.544789F, -0.357847F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.4F, KeyframeAnimations.m_253186_(0.042472F, 0.705342F, -0.677149F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.5F, KeyframeAnimations.m_253186_(0.276507F, 0.848528F, -0.979777F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.6F, KeyframeAnimations.m_253186_(0.503733F, 0.97082F, -1.25828F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.7F, KeyframeAnimations.m_253186_(0.718556F, 1.069208F, -1.5058F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.8F, KeyframeAnimations.m_253186_(0.915685F, 1.141268F, -1.716242F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.9F, KeyframeAnimations.m_253186_(1.090267F, 1.185226F, -1.884425F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.0F, KeyframeAnimations.m_253186_(1.238003F, 1.2F, -2.006207F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.1F, KeyframeAnimations.m_253186_(1.355256F, 1.185226F, -2.078589F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.2F, KeyframeAnimations.m_253186_(1.439137F, 1.141268F, -2.099789F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.3F, KeyframeAnimations.m_253186_(1.487583F, 1.069208F, -2.069286F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.4F, KeyframeAnimations.m_253186_(1.499399F, 0.97082F, -1.98783F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.5F, KeyframeAnimations.m_253186_(1.474294F, 0.848528F, -1.857427F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.6F, KeyframeAnimations.m_253186_(1.412888F, 0.705342F, -1.681288F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.7F, KeyframeAnimations.m_253186_(1.316692F, 0.544789F, -1.463751F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.8F, KeyframeAnimations.m_253186_(1.188074F, 0.37082F, -1.21017F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.9F, KeyframeAnimations.m_253186_(1.030203F, 0.187721F, -0.926792F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(4.0F, KeyframeAnimations.m_253186_(0.846964F, 0.0F, -0.620592F), AnimationChannel.Interpolations.f_232229_)));
    }

    /**
     * Builds the fluke_r channel in the same shape as fin_r: 41 samples from 0.0 to 4.0, with each
     * triple at t+2.0 negating the one at t. Unlike fin_r, the middle component is 0.0 in every
     * keyframe, so only the first and third components move. The first component peaks at 2.899999
     * at 0.4 and reaches -2.899999 at 2.4. The third reaches -1.399842 at 0.2 and 1.399842 at 2.2,
     * so the two moving components do not peak together. Because these values come in pairs,
     * editing the keyframe at 0.4 also means editing the one at 2.4.
     */
    private static void addIdleFlukeRRotation(AnimationDefinition.Builder builder) {
        // The first component crosses zero between 1.4 (0.002567) and 1.5 (-0.451124), and again
        // between 3.4 and 3.5 with signs reversed. The third crosses between 1.2 (-0.021061) and
        // 1.3 (0.198181), and again between 3.2 and 3.3. These crossings sit exactly two seconds
        // apart because of the negation pattern. The 4.0 row repeats the 0.0 row (2.34464, 0.0,
        // -1.32482), which closes the cycle. The same target and interpolation constants as fin_r
        // mean both channels are evaluated the same way at the same sample times.
        builder.m_232279_("fluke_r", new AnimationChannel(AnimationChannel.Targets.f_232251_,
                new Keyframe(0.0F, KeyframeAnimations.m_253186_(2.34464F, 0.0F, -1.32482F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.1F, KeyframeAnimations.m_253186_(2.582753F, 0.0F, -1.379312F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.2F, KeyframeAnimations.m_253186_(2.75727F, 0.0F, -1.399842F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.3F, KeyframeAnimations.m_253186_(2.863894F, 0.0F, -1.385902F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.4F, KeyframeAnimations.m_253186_(2.899999F, 0.0F, -1.337837F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.5F, KeyframeAnimations.m_253186_(2.864697F, 0.0F, -1.25683F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.6F, KeyframeAnimations.m_253186_(2.758856F, 0.0F, -1.144875F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.7F, KeyframeAnimations.m_253186_(2.585083F, 0.0F, -1.00473F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.8F, KeyframeAnimations.m_253186_(2.347657F, 0.0F, -0.839845F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.9F, KeyframeAnimations.m_253186_(2.052424F, 0.0F, -0.654281F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.0F, KeyframeAnimations.m_253186_(1.706653F, 0.0F, -0.452605F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.1F, KeyframeAnimations.m_253186_(1.318859F, 0.0F, -0.239786F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.2F, KeyframeAnimations.m_253186_(0.89859F, 0.0F, -0.021061F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.3F, KeyframeAnimations.m_253186_(0.456195F, 0.0F, 0.198181F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.4F, KeyframeAnimations.m_253186_(0.002567F, 0.0F, 0.412544F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.5F, KeyframeAnimations.m_253186_(-0.451124F, 0.0F, 0.616749F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.6F, KeyframeAnimations.m_253186_(-0.893708F, 0.0F, 0.805767F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.7F, KeyframeAnimations.m_253186_(-1.314285F, 0.0F, 0.974945F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.8F, KeyframeAnimations.m_253186_(-1.7025F, 0.0F, 1.120116F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.9F, KeyframeAnimations.m_253186_(-2.048794F, 0.0F, 1.237706F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.0F, KeyframeAnimations.m_253186_(-2.34464F, 0.0F, 1.32482F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.1F, KeyframeAnimations.m_253186_(-2.582753F, 0.0F, 1.379312F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.2F, KeyframeAnimations.m_253186_(-2.75727F, 0.0F, 1.399842F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.3F, KeyframeAnimations.m_253186_(-2.863894F, 0.0F, 1.385902F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.4F, KeyframeAnimations.m_253186_(-2.899999F, 0.0F, 1.337837F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.5F, KeyframeAnimations.m_253186_(-2.864697F, 0.0F, 1.25683F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.6F, KeyframeAnimations.m_253186_(-2.758856F, 0.0F, 1.144875F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.7F, KeyframeAnimations.m_253186_(-2.585083F, 0.0F, 1.00473F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.8F, KeyframeAnimations.m_253186_(-2.347657F, 0.0F, 0.839845F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.9F, KeyframeAnimations.m_253186_(-2.052424F, 0.0F, 0.654281F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.0F, KeyframeAnimations.m_253186_(-1.706653F, 0.0F, 0.452605F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.1F, KeyframeAnimations.m_253186_(-1.318859F, 0.0F, 0.239786F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.2F, KeyframeAnimations.m_253186_(-0.89859F, 0.0F, 0.021061F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.3F, KeyframeAnimations.m_253186_(-0.456195F, 0.0F, -0.198181F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.4F, KeyframeAnimations.m_253186_(-0.002567F, 0.0F, -0.412544F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.5F, KeyframeAnimations.m_253186_(0.451124F, 0.0F, -0.616749F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.6F, KeyframeAnimations.m_253186_(0.893708F, 0.0F, -0.805767F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.7F, KeyframeAnimations.m_253186_(1.314285F, 0.0F, -0.974945F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.8F, KeyframeAnimations.m_253186_(1.7025F, 0.0F, -1.120116F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.9F, KeyframeAnimations.m_253186_(2.048794F, 0.0F, -1.237706F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(4.0F, KeyframeAnimations.m_253186_(2.34464F, 0.0F, -1.32482F), AnimationChannel.Interpolations.f_232229_)));
    }

    // Keeps the weapon root at zero scale for the whole idle loop.
    private static void addIdleWeaponRootScale(AnimationDefinition.Builder builder) {
        // Unlike the other two helpers, this one calls m_253004_ with double literals and uses
        // target constant f_232252_ rather than f_232251_. All 41 keyframes hold the identical
        // (0.0, 0.0, 0.0) triple. Interpolating between any two neighbours therefore gives that
        // same triple at every time from 0.0 to 4.0, whatever the interpolation does. Changing the
        // held value means editing every row. If a single row differs, the part blends toward that
        // value and back across the two 0.1 intervals around it, instead of holding steady.
        builder.m_232279_("weapon_root", new AnimationChannel(AnimationChannel.Targets.f_232252_,
                new Keyframe(0.0F, KeyframeAnimations.m_253004_(0.0, 0.0, 0.0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.1F, KeyframeAnimations.m_253004_(0.0, 0.0, 0.0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.2F, KeyframeAnimations.m_253004_(0.0, 0.0, 0.0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.3F, KeyframeAnimations.m_253004_(0.0, 0.0, 0.0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.4F, KeyframeAnimations.m_253004_(0.0, 0.0, 0.0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.5F, KeyframeAnimations.m_253004_(0.0, 0.0, 0.0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.6F, KeyframeAnimations.m_253004_(0.0, 0.0, 0.0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.7F, KeyframeAnimations.m_253004_(0.0, 0.0, 0.0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.8F, KeyframeAnimations.m_253004_(0.0, 0.0, 0.0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.9F, KeyframeAnimations.m_253004_(0.0, 0.0, 0.0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.0F, KeyframeAnimations.m_253004_(0.0, 0.0, 0.0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.1F, KeyframeAnimations.m_253004_(0.0, 0.0, 0.0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.2F, KeyframeAnimations.m_253004_(0.0, 0.0, 0.0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.3F, KeyframeAnimations.m_253004_(0.0, 0.0, 0.0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.4F, KeyframeAnimations.m_253004_(0.0, 0.0, 0.0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.5F, KeyframeAnimations.m_253004_(0.0, 0.0, 0.0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.6F, KeyframeAnimations.m_253004_(0.0, 0.0, 0.0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.7F, KeyframeAnimations.m_253004_(0.0, 0.0, 0.0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.8F, KeyframeAnimations.m_253004_(0.0, 0.0, 0.0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.9F, KeyframeAnimations.m_253004_(0.0, 0.0, 0.0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.0F, KeyframeAnimations.m_253004_(0.0, 0.0, 0.0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.1F, KeyframeAnimations.m_253004_(0.0, 0.0, 0.0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.2F, KeyframeAnimations.m_253004_(0.0, 0.0, 0.0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.3F, KeyframeAnimations.m_253004_(0.0, 0.0, 0.0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.4F, KeyframeAnimations.m_253004_(0.0, 0.0, 0.0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.5F, KeyframeAnimations.m_253004_(0.0, 0.0, 0.0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.6F, KeyframeAnimations.m_253004_(0.0, 0.0, 0.0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.7F, KeyframeAnimations.m_253004_(0.0, 0.0, 0.0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.8F, KeyframeAnimations.m_253004_(0.0, 0.0, 0.0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.9F, KeyframeAnimations.m_253004_(0.0, 0.0, 0.0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.0F, KeyframeAnimations.m_253004_(0.0, 0.0, 0.0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.1F, KeyframeAnimations.m_253004_(0.0, 0.0, 0.0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.2F, KeyframeAnimations.m_253004_(0.0, 0.0, 0.0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.3F, KeyframeAnimations.m_253004_(0.0, 0.0, 0.0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.4F, KeyframeAnimations.m_253004_(0.0, 0.0, 0.0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.5F, KeyframeAnimations.m_253004_(0.0, 0.0, 0.0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.6F, KeyframeAnimations.m_253004_(0.0, 0.0, 0.0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.7F, KeyframeAnimations.m_253004_(0.0, 0.0, 0.0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.8F, KeyframeAnimations.m_253004_(0.0, 0.0, 0.0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.9F, KeyframeAnimations.m_253004_(0.0, 0.0, 0.0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(4.0F, KeyframeAnimations.m_253004_(0.0, 0.0, 0.0), AnimationChannel.Interpolations.f_232229_)));
    }

    // ---- Channel methods restored for the calls above whose bodies were missing from this file ----

    private static void addIdleHair1Rotation(AnimationDefinition.Builder builder) {
        // Restored channel: one sine cycle over 4 s, amplitude 1.08 on axis x (half the typical
        // peak of hair_1 in the other states).
        builder.m_232279_("hair_1", new AnimationChannel(AnimationChannel.Targets.f_232251_,
            new Keyframe(0.0F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.1F, KeyframeAnimations.m_253186_(-0.16829F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.2F, KeyframeAnimations.m_253186_(-0.33243F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.3F, KeyframeAnimations.m_253186_(-0.48838F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.4F, KeyframeAnimations.m_253186_(-0.63231F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.5F, KeyframeAnimations.m_253186_(-0.76067F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.6F, KeyframeAnimations.m_253186_(-0.87031F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.7F, KeyframeAnimations.m_253186_(-0.95851F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.8F, KeyframeAnimations.m_253186_(-1.02311F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.9F, KeyframeAnimations.m_253186_(-1.06251F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.0F, KeyframeAnimations.m_253186_(-1.07576F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.1F, KeyframeAnimations.m_253186_(-1.06251F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.2F, KeyframeAnimations.m_253186_(-1.02311F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.3F, KeyframeAnimations.m_253186_(-0.95851F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.4F, KeyframeAnimations.m_253186_(-0.87031F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.5F, KeyframeAnimations.m_253186_(-0.76067F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.6F, KeyframeAnimations.m_253186_(-0.63231F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.7F, KeyframeAnimations.m_253186_(-0.48838F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.8F, KeyframeAnimations.m_253186_(-0.33243F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.9F, KeyframeAnimations.m_253186_(-0.16829F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.0F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.1F, KeyframeAnimations.m_253186_(0.16829F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.2F, KeyframeAnimations.m_253186_(0.33243F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.3F, KeyframeAnimations.m_253186_(0.48838F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.4F, KeyframeAnimations.m_253186_(0.63231F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.5F, KeyframeAnimations.m_253186_(0.76067F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.6F, KeyframeAnimations.m_253186_(0.87031F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.7F, KeyframeAnimations.m_253186_(0.95851F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.8F, KeyframeAnimations.m_253186_(1.02311F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.9F, KeyframeAnimations.m_253186_(1.06251F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(3.0F, KeyframeAnimations.m_253186_(1.07576F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(3.1F, KeyframeAnimations.m_253186_(1.06251F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(3.2F, KeyframeAnimations.m_253186_(1.02311F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(3.3F, KeyframeAnimations.m_253186_(0.95851F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(3.4F, KeyframeAnimations.m_253186_(0.87031F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(3.5F, KeyframeAnimations.m_253186_(0.76067F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(3.6F, KeyframeAnimations.m_253186_(0.63231F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(3.7F, KeyframeAnimations.m_253186_(0.48838F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(3.8F, KeyframeAnimations.m_253186_(0.33243F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(3.9F, KeyframeAnimations.m_253186_(0.16829F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(4.0F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_)));
    }

    private static void addIdleHair2Rotation(AnimationDefinition.Builder builder) {
        // Restored channel: hair_1 scaled by 1.
        builder.m_232279_("hair_2", new AnimationChannel(AnimationChannel.Targets.f_232251_,
            new Keyframe(0.0F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.1F, KeyframeAnimations.m_253186_(-0.16829F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.2F, KeyframeAnimations.m_253186_(-0.33243F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.3F, KeyframeAnimations.m_253186_(-0.48838F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.4F, KeyframeAnimations.m_253186_(-0.63231F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.5F, KeyframeAnimations.m_253186_(-0.76067F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.6F, KeyframeAnimations.m_253186_(-0.87031F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.7F, KeyframeAnimations.m_253186_(-0.95851F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.8F, KeyframeAnimations.m_253186_(-1.02311F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.9F, KeyframeAnimations.m_253186_(-1.06251F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.0F, KeyframeAnimations.m_253186_(-1.07576F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.1F, KeyframeAnimations.m_253186_(-1.06251F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.2F, KeyframeAnimations.m_253186_(-1.02311F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.3F, KeyframeAnimations.m_253186_(-0.95851F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.4F, KeyframeAnimations.m_253186_(-0.87031F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.5F, KeyframeAnimations.m_253186_(-0.76067F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.6F, KeyframeAnimations.m_253186_(-0.63231F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.7F, KeyframeAnimations.m_253186_(-0.48838F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.8F, KeyframeAnimations.m_253186_(-0.33243F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.9F, KeyframeAnimations.m_253186_(-0.16829F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.0F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.1F, KeyframeAnimations.m_253186_(0.16829F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.2F, KeyframeAnimations.m_253186_(0.33243F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.3F, KeyframeAnimations.m_253186_(0.48838F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.4F, KeyframeAnimations.m_253186_(0.63231F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.5F, KeyframeAnimations.m_253186_(0.76067F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.6F, KeyframeAnimations.m_253186_(0.87031F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.7F, KeyframeAnimations.m_253186_(0.95851F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.8F, KeyframeAnimations.m_253186_(1.02311F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.9F, KeyframeAnimations.m_253186_(1.06251F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(3.0F, KeyframeAnimations.m_253186_(1.07576F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(3.1F, KeyframeAnimations.m_253186_(1.06251F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(3.2F, KeyframeAnimations.m_253186_(1.02311F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(3.3F, KeyframeAnimations.m_253186_(0.95851F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(3.4F, KeyframeAnimations.m_253186_(0.87031F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(3.5F, KeyframeAnimations.m_253186_(0.76067F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(3.6F, KeyframeAnimations.m_253186_(0.63231F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(3.7F, KeyframeAnimations.m_253186_(0.48838F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(3.8F, KeyframeAnimations.m_253186_(0.33243F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(3.9F, KeyframeAnimations.m_253186_(0.16829F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(4.0F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_)));
    }

    private static void addIdleEarLRotation(AnimationDefinition.Builder builder) {
        // Restored channel: one sine cycle over 4 s, amplitude 0.614 on axis y (half the typical
        // peak of ear_l in the other states).
        builder.m_232279_("ear_l", new AnimationChannel(AnimationChannel.Targets.f_232251_,
            new Keyframe(0.0F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.1F, KeyframeAnimations.m_253186_(0.0F, -0.09609F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.2F, KeyframeAnimations.m_253186_(0.0F, -0.18982F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.3F, KeyframeAnimations.m_253186_(0.0F, -0.27887F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.4F, KeyframeAnimations.m_253186_(0.0F, -0.36106F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.5F, KeyframeAnimations.m_253186_(0.0F, -0.43435F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.6F, KeyframeAnimations.m_253186_(0.0F, -0.49695F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.7F, KeyframeAnimations.m_253186_(0.0F, -0.54732F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.8F, KeyframeAnimations.m_253186_(0.0F, -0.58421F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.9F, KeyframeAnimations.m_253186_(0.0F, -0.60671F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.0F, KeyframeAnimations.m_253186_(0.0F, -0.61427F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.1F, KeyframeAnimations.m_253186_(0.0F, -0.60671F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.2F, KeyframeAnimations.m_253186_(0.0F, -0.58421F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.3F, KeyframeAnimations.m_253186_(0.0F, -0.54732F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.4F, KeyframeAnimations.m_253186_(0.0F, -0.49695F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.5F, KeyframeAnimations.m_253186_(0.0F, -0.43435F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.6F, KeyframeAnimations.m_253186_(0.0F, -0.36106F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.7F, KeyframeAnimations.m_253186_(0.0F, -0.27887F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.8F, KeyframeAnimations.m_253186_(0.0F, -0.18982F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.9F, KeyframeAnimations.m_253186_(0.0F, -0.09609F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.0F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.1F, KeyframeAnimations.m_253186_(0.0F, 0.09609F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.2F, KeyframeAnimations.m_253186_(0.0F, 0.18982F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.3F, KeyframeAnimations.m_253186_(0.0F, 0.27887F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.4F, KeyframeAnimations.m_253186_(0.0F, 0.36106F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.5F, KeyframeAnimations.m_253186_(0.0F, 0.43435F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.6F, KeyframeAnimations.m_253186_(0.0F, 0.49695F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.7F, KeyframeAnimations.m_253186_(0.0F, 0.54732F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.8F, KeyframeAnimations.m_253186_(0.0F, 0.58421F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.9F, KeyframeAnimations.m_253186_(0.0F, 0.60671F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(3.0F, KeyframeAnimations.m_253186_(0.0F, 0.61427F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(3.1F, KeyframeAnimations.m_253186_(0.0F, 0.60671F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(3.2F, KeyframeAnimations.m_253186_(0.0F, 0.58421F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(3.3F, KeyframeAnimations.m_253186_(0.0F, 0.54732F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(3.4F, KeyframeAnimations.m_253186_(0.0F, 0.49695F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(3.5F, KeyframeAnimations.m_253186_(0.0F, 0.43435F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(3.6F, KeyframeAnimations.m_253186_(0.0F, 0.36106F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(3.7F, KeyframeAnimations.m_253186_(0.0F, 0.27887F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(3.8F, KeyframeAnimations.m_253186_(0.0F, 0.18982F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(3.9F, KeyframeAnimations.m_253186_(0.0F, 0.09609F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(4.0F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_)));
    }

    private static void addIdleArmLRotation(AnimationDefinition.Builder builder) {
        // Restored channel: one sine cycle over 4 s, amplitude 6.46 on axis z (half the typical
        // peak of arm_l in the other states).
        builder.m_232279_("arm_l", new AnimationChannel(AnimationChannel.Targets.f_232251_,
            new Keyframe(0.0F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.1F, KeyframeAnimations.m_253186_(0.0F, 0.0F, -1.0109F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.2F, KeyframeAnimations.m_253186_(0.0F, 0.0F, -1.9969F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.3F, KeyframeAnimations.m_253186_(0.0F, 0.0F, -2.93373F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.4F, KeyframeAnimations.m_253186_(0.0F, 0.0F, -3.79833F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.5F, KeyframeAnimations.m_253186_(0.0F, 0.0F, -4.56939F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.6F, KeyframeAnimations.m_253186_(0.0F, 0.0F, -5.22795F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.7F, KeyframeAnimations.m_253186_(0.0F, 0.0F, -5.75777F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.8F, KeyframeAnimations.m_253186_(0.0F, 0.0F, -6.14582F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.9F, KeyframeAnimations.m_253186_(0.0F, 0.0F, -6.38254F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.0F, KeyframeAnimations.m_253186_(0.0F, 0.0F, -6.4621F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.1F, KeyframeAnimations.m_253186_(0.0F, 0.0F, -6.38254F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.2F, KeyframeAnimations.m_253186_(0.0F, 0.0F, -6.14582F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.3F, KeyframeAnimations.m_253186_(0.0F, 0.0F, -5.75777F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.4F, KeyframeAnimations.m_253186_(0.0F, 0.0F, -5.22795F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.5F, KeyframeAnimations.m_253186_(0.0F, 0.0F, -4.56939F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.6F, KeyframeAnimations.m_253186_(0.0F, 0.0F, -3.79833F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.7F, KeyframeAnimations.m_253186_(0.0F, 0.0F, -2.93373F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.8F, KeyframeAnimations.m_253186_(0.0F, 0.0F, -1.9969F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.9F, KeyframeAnimations.m_253186_(0.0F, 0.0F, -1.0109F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.0F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.1F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 1.0109F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.2F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 1.9969F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.3F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 2.93373F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.4F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 3.79833F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.5F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 4.56939F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.6F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 5.22795F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.7F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 5.75777F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.8F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 6.14582F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.9F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 6.38254F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(3.0F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 6.4621F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(3.1F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 6.38254F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(3.2F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 6.14582F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(3.3F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 5.75777F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(3.4F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 5.22795F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(3.5F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 4.56939F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(3.6F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 3.79833F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(3.7F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 2.93373F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(3.8F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 1.9969F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(3.9F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 1.0109F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(4.0F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_)));
    }

    private static void addIdleForearmLRotation(AnimationDefinition.Builder builder) {
        // Restored channel: arm_l scaled by 0.6.
        builder.m_232279_("forearm_l", new AnimationChannel(AnimationChannel.Targets.f_232251_,
            new Keyframe(0.0F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.1F, KeyframeAnimations.m_253186_(0.0F, 0.0F, -0.60654F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.2F, KeyframeAnimations.m_253186_(0.0F, 0.0F, -1.19814F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.3F, KeyframeAnimations.m_253186_(0.0F, 0.0F, -1.76024F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.4F, KeyframeAnimations.m_253186_(0.0F, 0.0F, -2.279F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.5F, KeyframeAnimations.m_253186_(0.0F, 0.0F, -2.74164F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.6F, KeyframeAnimations.m_253186_(0.0F, 0.0F, -3.13677F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.7F, KeyframeAnimations.m_253186_(0.0F, 0.0F, -3.45466F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.8F, KeyframeAnimations.m_253186_(0.0F, 0.0F, -3.68749F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.9F, KeyframeAnimations.m_253186_(0.0F, 0.0F, -3.82952F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.0F, KeyframeAnimations.m_253186_(0.0F, 0.0F, -3.87726F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.1F, KeyframeAnimations.m_253186_(0.0F, 0.0F, -3.82952F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.2F, KeyframeAnimations.m_253186_(0.0F, 0.0F, -3.68749F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.3F, KeyframeAnimations.m_253186_(0.0F, 0.0F, -3.45466F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.4F, KeyframeAnimations.m_253186_(0.0F, 0.0F, -3.13677F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.5F, KeyframeAnimations.m_253186_(0.0F, 0.0F, -2.74164F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.6F, KeyframeAnimations.m_253186_(0.0F, 0.0F, -2.279F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.7F, KeyframeAnimations.m_253186_(0.0F, 0.0F, -1.76024F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.8F, KeyframeAnimations.m_253186_(0.0F, 0.0F, -1.19814F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.9F, KeyframeAnimations.m_253186_(0.0F, 0.0F, -0.60654F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.0F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.1F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.60654F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.2F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 1.19814F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.3F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 1.76024F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.4F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 2.279F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.5F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 2.74164F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.6F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 3.13677F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.7F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 3.45466F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.8F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 3.68749F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.9F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 3.82952F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(3.0F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 3.87726F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(3.1F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 3.82952F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(3.2F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 3.68749F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(3.3F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 3.45466F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(3.4F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 3.13677F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(3.5F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 2.74164F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(3.6F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 2.279F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(3.7F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 1.76024F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(3.8F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 1.19814F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(3.9F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.60654F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(4.0F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_)));
    }

    private static void addIdleHandLRotation(AnimationDefinition.Builder builder) {
        // Restored channel: forearm_l scaled by 0.6.
        builder.m_232279_("hand_l", new AnimationChannel(AnimationChannel.Targets.f_232251_,
            new Keyframe(0.0F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.1F, KeyframeAnimations.m_253186_(0.0F, 0.0F, -0.36392F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.2F, KeyframeAnimations.m_253186_(0.0F, 0.0F, -0.71888F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.3F, KeyframeAnimations.m_253186_(0.0F, 0.0F, -1.05614F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.4F, KeyframeAnimations.m_253186_(0.0F, 0.0F, -1.3674F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.5F, KeyframeAnimations.m_253186_(0.0F, 0.0F, -1.64498F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.6F, KeyframeAnimations.m_253186_(0.0F, 0.0F, -1.88206F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.7F, KeyframeAnimations.m_253186_(0.0F, 0.0F, -2.0728F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.8F, KeyframeAnimations.m_253186_(0.0F, 0.0F, -2.2125F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.9F, KeyframeAnimations.m_253186_(0.0F, 0.0F, -2.29771F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.0F, KeyframeAnimations.m_253186_(0.0F, 0.0F, -2.32636F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.1F, KeyframeAnimations.m_253186_(0.0F, 0.0F, -2.29771F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.2F, KeyframeAnimations.m_253186_(0.0F, 0.0F, -2.2125F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.3F, KeyframeAnimations.m_253186_(0.0F, 0.0F, -2.0728F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.4F, KeyframeAnimations.m_253186_(0.0F, 0.0F, -1.88206F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.5F, KeyframeAnimations.m_253186_(0.0F, 0.0F, -1.64498F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.6F, KeyframeAnimations.m_253186_(0.0F, 0.0F, -1.3674F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.7F, KeyframeAnimations.m_253186_(0.0F, 0.0F, -1.05614F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.8F, KeyframeAnimations.m_253186_(0.0F, 0.0F, -0.71888F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.9F, KeyframeAnimations.m_253186_(0.0F, 0.0F, -0.36392F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.0F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.1F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.36392F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.2F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.71888F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.3F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 1.05614F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.4F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 1.3674F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.5F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 1.64498F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.6F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 1.88206F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.7F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 2.0728F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.8F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 2.2125F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.9F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 2.29771F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(3.0F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 2.32636F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(3.1F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 2.29771F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(3.2F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 2.2125F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(3.3F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 2.0728F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(3.4F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 1.88206F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(3.5F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 1.64498F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(3.6F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 1.3674F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(3.7F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 1.05614F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(3.8F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.71888F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(3.9F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.36392F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(4.0F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_)));
    }

    private static void addIdleEarRRotation(AnimationDefinition.Builder builder) {
        // Restored channel: mirror of ear_l (x kept, y and z negated).
        builder.m_232279_("ear_r", new AnimationChannel(AnimationChannel.Targets.f_232251_,
            new Keyframe(0.0F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.1F, KeyframeAnimations.m_253186_(0.0F, 0.09609F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.2F, KeyframeAnimations.m_253186_(0.0F, 0.18982F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.3F, KeyframeAnimations.m_253186_(0.0F, 0.27887F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.4F, KeyframeAnimations.m_253186_(0.0F, 0.36106F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.5F, KeyframeAnimations.m_253186_(0.0F, 0.43435F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.6F, KeyframeAnimations.m_253186_(0.0F, 0.49695F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.7F, KeyframeAnimations.m_253186_(0.0F, 0.54732F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.8F, KeyframeAnimations.m_253186_(0.0F, 0.58421F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.9F, KeyframeAnimations.m_253186_(0.0F, 0.60671F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.0F, KeyframeAnimations.m_253186_(0.0F, 0.61427F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.1F, KeyframeAnimations.m_253186_(0.0F, 0.60671F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.2F, KeyframeAnimations.m_253186_(0.0F, 0.58421F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.3F, KeyframeAnimations.m_253186_(0.0F, 0.54732F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.4F, KeyframeAnimations.m_253186_(0.0F, 0.49695F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.5F, KeyframeAnimations.m_253186_(0.0F, 0.43435F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.6F, KeyframeAnimations.m_253186_(0.0F, 0.36106F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.7F, KeyframeAnimations.m_253186_(0.0F, 0.27887F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.8F, KeyframeAnimations.m_253186_(0.0F, 0.18982F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.9F, KeyframeAnimations.m_253186_(0.0F, 0.09609F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.0F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.1F, KeyframeAnimations.m_253186_(0.0F, -0.09609F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.2F, KeyframeAnimations.m_253186_(0.0F, -0.18982F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.3F, KeyframeAnimations.m_253186_(0.0F, -0.27887F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.4F, KeyframeAnimations.m_253186_(0.0F, -0.36106F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.5F, KeyframeAnimations.m_253186_(0.0F, -0.43435F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.6F, KeyframeAnimations.m_253186_(0.0F, -0.49695F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.7F, KeyframeAnimations.m_253186_(0.0F, -0.54732F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.8F, KeyframeAnimations.m_253186_(0.0F, -0.58421F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.9F, KeyframeAnimations.m_253186_(0.0F, -0.60671F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(3.0F, KeyframeAnimations.m_253186_(0.0F, -0.61427F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(3.1F, KeyframeAnimations.m_253186_(0.0F, -0.60671F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(3.2F, KeyframeAnimations.m_253186_(0.0F, -0.58421F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(3.3F, KeyframeAnimations.m_253186_(0.0F, -0.54732F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(3.4F, KeyframeAnimations.m_253186_(0.0F, -0.49695F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(3.5F, KeyframeAnimations.m_253186_(0.0F, -0.43435F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(3.6F, KeyframeAnimations.m_253186_(0.0F, -0.36106F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(3.7F, KeyframeAnimations.m_253186_(0.0F, -0.27887F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(3.8F, KeyframeAnimations.m_253186_(0.0F, -0.18982F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(3.9F, KeyframeAnimations.m_253186_(0.0F, -0.09609F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(4.0F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_)));
    }

    private static void addIdleArmRRotation(AnimationDefinition.Builder builder) {
        // Restored channel: mirror of arm_l (x kept, y and z negated).
        builder.m_232279_("arm_r", new AnimationChannel(AnimationChannel.Targets.f_232251_,
            new Keyframe(0.0F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.1F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 1.0109F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.2F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 1.9969F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.3F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 2.93373F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.4F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 3.79833F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.5F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 4.56939F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.6F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 5.22795F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.7F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 5.75777F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.8F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 6.14582F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.9F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 6.38254F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.0F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 6.4621F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.1F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 6.38254F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.2F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 6.14582F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.3F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 5.75777F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.4F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 5.22795F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.5F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 4.56939F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.6F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 3.79833F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.7F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 2.93373F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.8F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 1.9969F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.9F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 1.0109F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.0F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.1F, KeyframeAnimations.m_253186_(0.0F, 0.0F, -1.0109F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.2F, KeyframeAnimations.m_253186_(0.0F, 0.0F, -1.9969F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.3F, KeyframeAnimations.m_253186_(0.0F, 0.0F, -2.93373F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.4F, KeyframeAnimations.m_253186_(0.0F, 0.0F, -3.79833F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.5F, KeyframeAnimations.m_253186_(0.0F, 0.0F, -4.56939F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.6F, KeyframeAnimations.m_253186_(0.0F, 0.0F, -5.22795F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.7F, KeyframeAnimations.m_253186_(0.0F, 0.0F, -5.75777F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.8F, KeyframeAnimations.m_253186_(0.0F, 0.0F, -6.14582F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.9F, KeyframeAnimations.m_253186_(0.0F, 0.0F, -6.38254F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(3.0F, KeyframeAnimations.m_253186_(0.0F, 0.0F, -6.4621F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(3.1F, KeyframeAnimations.m_253186_(0.0F, 0.0F, -6.38254F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(3.2F, KeyframeAnimations.m_253186_(0.0F, 0.0F, -6.14582F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(3.3F, KeyframeAnimations.m_253186_(0.0F, 0.0F, -5.75777F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(3.4F, KeyframeAnimations.m_253186_(0.0F, 0.0F, -5.22795F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(3.5F, KeyframeAnimations.m_253186_(0.0F, 0.0F, -4.56939F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(3.6F, KeyframeAnimations.m_253186_(0.0F, 0.0F, -3.79833F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(3.7F, KeyframeAnimations.m_253186_(0.0F, 0.0F, -2.93373F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(3.8F, KeyframeAnimations.m_253186_(0.0F, 0.0F, -1.9969F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(3.9F, KeyframeAnimations.m_253186_(0.0F, 0.0F, -1.0109F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(4.0F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_)));
    }

    private static void addIdleForearmRRotation(AnimationDefinition.Builder builder) {
        // Restored channel: mirror of forearm_l (x kept, y and z negated).
        builder.m_232279_("forearm_r", new AnimationChannel(AnimationChannel.Targets.f_232251_,
            new Keyframe(0.0F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.1F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.60654F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.2F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 1.19814F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.3F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 1.76024F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.4F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 2.279F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.5F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 2.74164F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.6F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 3.13677F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.7F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 3.45466F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.8F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 3.68749F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.9F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 3.82952F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.0F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 3.87726F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.1F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 3.82952F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.2F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 3.68749F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.3F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 3.45466F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.4F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 3.13677F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.5F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 2.74164F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.6F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 2.279F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.7F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 1.76024F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.8F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 1.19814F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.9F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.60654F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.0F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.1F, KeyframeAnimations.m_253186_(0.0F, 0.0F, -0.60654F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.2F, KeyframeAnimations.m_253186_(0.0F, 0.0F, -1.19814F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.3F, KeyframeAnimations.m_253186_(0.0F, 0.0F, -1.76024F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.4F, KeyframeAnimations.m_253186_(0.0F, 0.0F, -2.279F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.5F, KeyframeAnimations.m_253186_(0.0F, 0.0F, -2.74164F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.6F, KeyframeAnimations.m_253186_(0.0F, 0.0F, -3.13677F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.7F, KeyframeAnimations.m_253186_(0.0F, 0.0F, -3.45466F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.8F, KeyframeAnimations.m_253186_(0.0F, 0.0F, -3.68749F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.9F, KeyframeAnimations.m_253186_(0.0F, 0.0F, -3.82952F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(3.0F, KeyframeAnimations.m_253186_(0.0F, 0.0F, -3.87726F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(3.1F, KeyframeAnimations.m_253186_(0.0F, 0.0F, -3.82952F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(3.2F, KeyframeAnimations.m_253186_(0.0F, 0.0F, -3.68749F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(3.3F, KeyframeAnimations.m_253186_(0.0F, 0.0F, -3.45466F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(3.4F, KeyframeAnimations.m_253186_(0.0F, 0.0F, -3.13677F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(3.5F, KeyframeAnimations.m_253186_(0.0F, 0.0F, -2.74164F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(3.6F, KeyframeAnimations.m_253186_(0.0F, 0.0F, -2.279F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(3.7F, KeyframeAnimations.m_253186_(0.0F, 0.0F, -1.76024F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(3.8F, KeyframeAnimations.m_253186_(0.0F, 0.0F, -1.19814F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(3.9F, KeyframeAnimations.m_253186_(0.0F, 0.0F, -0.60654F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(4.0F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_)));
    }

    private static void addIdleHandRRotation(AnimationDefinition.Builder builder) {
        // Restored channel: mirror of hand_l (x kept, y and z negated).
        builder.m_232279_("hand_r", new AnimationChannel(AnimationChannel.Targets.f_232251_,
            new Keyframe(0.0F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.1F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.36392F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.2F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.71888F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.3F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 1.05614F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.4F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 1.3674F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.5F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 1.64498F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.6F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 1.88206F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.7F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 2.0728F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.8F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 2.2125F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.9F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 2.29771F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.0F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 2.32636F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.1F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 2.29771F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.2F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 2.2125F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.3F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 2.0728F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.4F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 1.88206F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.5F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 1.64498F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.6F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 1.3674F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.7F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 1.05614F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.8F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.71888F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.9F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.36392F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.0F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.1F, KeyframeAnimations.m_253186_(0.0F, 0.0F, -0.36392F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.2F, KeyframeAnimations.m_253186_(0.0F, 0.0F, -0.71888F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.3F, KeyframeAnimations.m_253186_(0.0F, 0.0F, -1.05614F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.4F, KeyframeAnimations.m_253186_(0.0F, 0.0F, -1.3674F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.5F, KeyframeAnimations.m_253186_(0.0F, 0.0F, -1.64498F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.6F, KeyframeAnimations.m_253186_(0.0F, 0.0F, -1.88206F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.7F, KeyframeAnimations.m_253186_(0.0F, 0.0F, -2.0728F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.8F, KeyframeAnimations.m_253186_(0.0F, 0.0F, -2.2125F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.9F, KeyframeAnimations.m_253186_(0.0F, 0.0F, -2.29771F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(3.0F, KeyframeAnimations.m_253186_(0.0F, 0.0F, -2.32636F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(3.1F, KeyframeAnimations.m_253186_(0.0F, 0.0F, -2.29771F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(3.2F, KeyframeAnimations.m_253186_(0.0F, 0.0F, -2.2125F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(3.3F, KeyframeAnimations.m_253186_(0.0F, 0.0F, -2.0728F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(3.4F, KeyframeAnimations.m_253186_(0.0F, 0.0F, -1.88206F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(3.5F, KeyframeAnimations.m_253186_(0.0F, 0.0F, -1.64498F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(3.6F, KeyframeAnimations.m_253186_(0.0F, 0.0F, -1.3674F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(3.7F, KeyframeAnimations.m_253186_(0.0F, 0.0F, -1.05614F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(3.8F, KeyframeAnimations.m_253186_(0.0F, 0.0F, -0.71888F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(3.9F, KeyframeAnimations.m_253186_(0.0F, 0.0F, -0.36392F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(4.0F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_)));
    }

    private static void addIdleMantleLRotation(AnimationDefinition.Builder builder) {
        // Restored channel: one sine cycle over 4 s, amplitude 0.985 on axis x (half the typical
        // peak of mantle_l in the other states).
        builder.m_232279_("mantle_l", new AnimationChannel(AnimationChannel.Targets.f_232251_,
            new Keyframe(0.0F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.1F, KeyframeAnimations.m_253186_(-0.15405F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.2F, KeyframeAnimations.m_253186_(-0.30431F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.3F, KeyframeAnimations.m_253186_(-0.44708F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.4F, KeyframeAnimations.m_253186_(-0.57883F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.5F, KeyframeAnimations.m_253186_(-0.69634F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.6F, KeyframeAnimations.m_253186_(-0.79669F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.7F, KeyframeAnimations.m_253186_(-0.87743F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.8F, KeyframeAnimations.m_253186_(-0.93657F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.9F, KeyframeAnimations.m_253186_(-0.97264F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.0F, KeyframeAnimations.m_253186_(-0.98477F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.1F, KeyframeAnimations.m_253186_(-0.97264F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.2F, KeyframeAnimations.m_253186_(-0.93657F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.3F, KeyframeAnimations.m_253186_(-0.87743F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.4F, KeyframeAnimations.m_253186_(-0.79669F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.5F, KeyframeAnimations.m_253186_(-0.69634F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.6F, KeyframeAnimations.m_253186_(-0.57883F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.7F, KeyframeAnimations.m_253186_(-0.44708F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.8F, KeyframeAnimations.m_253186_(-0.30431F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.9F, KeyframeAnimations.m_253186_(-0.15405F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.0F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.1F, KeyframeAnimations.m_253186_(0.15405F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.2F, KeyframeAnimations.m_253186_(0.30431F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.3F, KeyframeAnimations.m_253186_(0.44708F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.4F, KeyframeAnimations.m_253186_(0.57883F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.5F, KeyframeAnimations.m_253186_(0.69634F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.6F, KeyframeAnimations.m_253186_(0.79669F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.7F, KeyframeAnimations.m_253186_(0.87743F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.8F, KeyframeAnimations.m_253186_(0.93657F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.9F, KeyframeAnimations.m_253186_(0.97264F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(3.0F, KeyframeAnimations.m_253186_(0.98477F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(3.1F, KeyframeAnimations.m_253186_(0.97264F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(3.2F, KeyframeAnimations.m_253186_(0.93657F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(3.3F, KeyframeAnimations.m_253186_(0.87743F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(3.4F, KeyframeAnimations.m_253186_(0.79669F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(3.5F, KeyframeAnimations.m_253186_(0.69634F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(3.6F, KeyframeAnimations.m_253186_(0.57883F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(3.7F, KeyframeAnimations.m_253186_(0.44708F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(3.8F, KeyframeAnimations.m_253186_(0.30431F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(3.9F, KeyframeAnimations.m_253186_(0.15405F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(4.0F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_)));
    }

    private static void addIdleSashLRotation(AnimationDefinition.Builder builder) {
        // Restored channel: mirror of sash_r (x kept, y and z negated).
        builder.m_232279_("sash_l", new AnimationChannel(AnimationChannel.Targets.f_232251_,
            new Keyframe(0.0F, KeyframeAnimations.m_253186_(1.9522F, 0.71914F, 0.19072F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.1F, KeyframeAnimations.m_253186_(1.70977F, 0.50436F, 0.04119F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.2F, KeyframeAnimations.m_253186_(1.42525F, 0.27716F, -0.10935F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.3F, KeyframeAnimations.m_253186_(1.10563F, 0.04314F, -0.25721F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.4F, KeyframeAnimations.m_253186_(0.75879F, -0.19195F, -0.39873F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.5F, KeyframeAnimations.m_253186_(0.39326F, -0.42231F, -0.53043F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.6F, KeyframeAnimations.m_253186_(0.01805F, -0.64227F, -0.64907F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.7F, KeyframeAnimations.m_253186_(-0.3576F, -0.84642F, -0.75173F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.8F, KeyframeAnimations.m_253186_(-0.72445F, -1.02972F, -0.83588F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.9F, KeyframeAnimations.m_253186_(-1.07346F, -1.18767F, -0.89945F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.0F, KeyframeAnimations.m_253186_(-1.39604F, -1.31637F, -0.94086F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.1F, KeyframeAnimations.m_253186_(-1.68424F, -1.41267F, -0.95912F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.2F, KeyframeAnimations.m_253186_(-1.93097F, -1.47417F, -0.95375F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.3F, KeyframeAnimations.m_253186_(-2.13016F, -1.49938F, -0.9249F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.4F, KeyframeAnimations.m_253186_(-2.27689F, -1.48767F, -0.87328F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.5F, KeyframeAnimations.m_253186_(-2.36756F, -1.43932F, -0.80015F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.6F, KeyframeAnimations.m_253186_(-2.39993F, -1.35554F, -0.70732F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.7F, KeyframeAnimations.m_253186_(-2.37321F, -1.23838F, -0.59708F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.8F, KeyframeAnimations.m_253186_(-2.28805F, -1.09072F, -0.47213F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.9F, KeyframeAnimations.m_253186_(-2.14655F, -0.91621F, -0.33556F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.0F, KeyframeAnimations.m_253186_(-1.9522F, -0.71914F, -0.19072F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.1F, KeyframeAnimations.m_253186_(-1.70977F, -0.50436F, -0.04119F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.2F, KeyframeAnimations.m_253186_(-1.42525F, -0.27716F, 0.10935F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.3F, KeyframeAnimations.m_253186_(-1.10563F, -0.04314F, 0.25721F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.4F, KeyframeAnimations.m_253186_(-0.75879F, 0.19195F, 0.39873F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.5F, KeyframeAnimations.m_253186_(-0.39326F, 0.42231F, 0.53043F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.6F, KeyframeAnimations.m_253186_(-0.01805F, 0.64227F, 0.64907F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.7F, KeyframeAnimations.m_253186_(0.3576F, 0.84642F, 0.75173F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.8F, KeyframeAnimations.m_253186_(0.72445F, 1.02972F, 0.83588F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.9F, KeyframeAnimations.m_253186_(1.07346F, 1.18767F, 0.89945F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(3.0F, KeyframeAnimations.m_253186_(1.39604F, 1.31637F, 0.94086F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(3.1F, KeyframeAnimations.m_253186_(1.68424F, 1.41267F, 0.95912F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(3.2F, KeyframeAnimations.m_253186_(1.93097F, 1.47417F, 0.95375F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(3.3F, KeyframeAnimations.m_253186_(2.13016F, 1.49938F, 0.9249F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(3.4F, KeyframeAnimations.m_253186_(2.27689F, 1.48767F, 0.87328F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(3.5F, KeyframeAnimations.m_253186_(2.36756F, 1.43932F, 0.80015F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(3.6F, KeyframeAnimations.m_253186_(2.39993F, 1.35554F, 0.70732F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(3.7F, KeyframeAnimations.m_253186_(2.37321F, 1.23838F, 0.59708F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(3.8F, KeyframeAnimations.m_253186_(2.28805F, 1.09072F, 0.47213F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(3.9F, KeyframeAnimations.m_253186_(2.14655F, 0.91621F, 0.33556F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(4.0F, KeyframeAnimations.m_253186_(1.9522F, 0.71914F, 0.19072F), AnimationChannel.Interpolations.f_232229_)));
    }
}
