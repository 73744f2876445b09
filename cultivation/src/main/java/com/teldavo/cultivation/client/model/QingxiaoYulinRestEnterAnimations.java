/*
 * Builds a 1.2-second, one-way transition once, when the class is initialized, and keeps it in
 * REST_ENTER. It lowers the body and bends the neck, head, mane, ears, all four legs with their
 * shins and hooves, and four tail parts from zero to a fixed end pose. createRestEnter creates the
 * builder, passes it to twenty-two add methods that each register one channel, and returns the
 * finished definition. Every channel has thirteen keyframes at 0.1-second steps and follows the
 * same smoothstep weight, w = 3s² − 2s³ with s = t / 1.2. Each keyframe is the channel's end value
 * times w, so motion is slow at both ends and fastest around 0.6, where every part is exactly
 * halfway. Right-side channels mirror the left ones: they keep the x value and negate y and z.
 */
package com.teldavo.cultivation.client.model;

import net.minecraft.client.animation.AnimationChannel;
import net.minecraft.client.animation.AnimationDefinition;
import net.minecraft.client.animation.Keyframe;
import net.minecraft.client.animation.KeyframeAnimations;

/**
 * Transition into the lying rest pose of the Qingxiao Yulin model.
 */
public final class QingxiaoYulinRestEnterAnimations {
    /** Eases from standing into the first pose of QingxiaoYulinRestAnimations.REST over 1.2 s, so the rest loop starts without a jump. */
    public static final AnimationDefinition REST_ENTER = createRestEnter();

    /**
     * Private and empty, so the class cannot be instantiated from outside; REST_ENTER is reached
     * statically.
     */
    private QingxiaoYulinRestEnterAnimations() {
    }

    /**
     * Runs once, from the REST_ENTER initializer. Unlike a channel that returns to rest, none of
     * these channels comes back to zero: the keyframe at 1.2 is each part's end pose. The values
     * are constants local to each add method, so the order of the calls does not affect them.
     */
    private static AnimationDefinition createRestEnter() {
        // The length 1.2F equals the time of the final keyframe in all twenty-two channels, so the
        // animation ends exactly on the end values. There is no held tail of repeated keyframes.
        AnimationDefinition.Builder builder = AnimationDefinition.Builder.m_232275_(1.2F);
        // The body position is the only channel built with the f_232250_ target and the m_253126_
        // helper; the other twenty-one use f_232251_ with m_253186_.
        addRestEnterBodyPosition(builder);
        // The head group (neck, head, mane and both ears) is added before the legs. Within it,
        // only the ears come as a mirrored left and right pair.
        addRestEnterNeckRotation(builder);
        addRestEnterHeadRotation(builder);
        addRestEnterManeRotation(builder);
        addRestEnterEarLRotation(builder);
        addRestEnterEarRRotation(builder);
        // The legs are added as left front, left hind, right front, right hind, each as leg, shin,
        // hoof. Every right channel equals its left counterpart with y and z negated.
        addRestEnterFrontLegLRotation(builder);
        addRestEnterFrontShinLRotation(builder);
        addRestEnterFrontHoofLRotation(builder);
        addRestEnterHindLegLRotation(builder);
        addRestEnterHindShinLRotation(builder);
        addRestEnterHindHoofLRotation(builder);
        addRestEnterFrontLegRRotation(builder);
        addRestEnterFrontShinRRotation(builder);
        addRestEnterFrontHoofRRotation(builder);
        addRestEnterHindLegRRotation(builder);
        addRestEnterHindShinRRotation(builder);
        addRestEnterHindHoofRRotation(builder);
        // The four tail channels have no mirrored partner and end at four different values, unlike
        // the identical tail channels used in the rear stomp.
        addRestEnterTail1Rotation(builder);
        addRestEnterTail2Rotation(builder);
        addRestEnterTail3Rotation(builder);
        addRestEnterTail4Rotation(builder);
        // The definition returned here is built once and kept by REST_ENTER.
        return builder.m_232282_();
    }

    /**
     * Only the second component moves, from 0 to -21.25. At 0.1, s = 1/12 and w = 3/144 − 2/1728 ≈
     * 0.0197, giving -0.4181. At 0.3, s = 0.25 and w = 0.15625, giving -3.3203. At 0.6, w = 0.5,
     * giving exactly -10.625.
     */
    private static void addRestEnterBodyPosition(AnimationDefinition.Builder builder) {
        // The slow start and finish come from the weights. The first 0.1 s moves only 0.4181,
        // while each step on either side of 0.6 moves 2.6317, because w changes by about 0.1238
        // there against 0.0197 at the start. Its end value of -21.25 is the lowest of all the
        // channels' end values.
        builder.m_232279_("body", new AnimationChannel(AnimationChannel.Targets.f_232250_,
            new Keyframe(0.0F, KeyframeAnimations.m_253126_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.1F, KeyframeAnimations.m_253126_(0.0F, -0.4181F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.2F, KeyframeAnimations.m_253126_(0.0F, -1.5741F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.3F, KeyframeAnimations.m_253126_(0.0F, -3.3203F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.4F, KeyframeAnimations.m_253126_(0.0F, -5.5093F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.5F, KeyframeAnimations.m_253126_(0.0F, -7.9933F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.6F, KeyframeAnimations.m_253126_(0.0F, -10.625F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.7F, KeyframeAnimations.m_253126_(0.0F, -13.2567F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.8F, KeyframeAnimations.m_253126_(0.0F, -15.7407F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.9F, KeyframeAnimations.m_253126_(0.0F, -17.9297F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.0F, KeyframeAnimations.m_253126_(0.0F, -19.6759F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.1F, KeyframeAnimations.m_253126_(0.0F, -20.8319F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.2F, KeyframeAnimations.m_253126_(0.0F, -21.25F, 0.0F), AnimationChannel.Interpolations.f_232229_)));
    }

    /**
     * The neck ends at 19 on x, with y and z at zero. Traced: 19 × 0.0197 = 0.3738 at 0.1, 19 ×
     * 0.5 = 9.5 at 0.6, and 19 × 0.9259 = 17.5926 at 1.0.
     */
    private static void addRestEnterNeckRotation(AnimationDefinition.Builder builder) {
        // Because the weights are symmetric about 0.6, the value at 0.7 (11.853) is 19 minus the
        // value at 0.5 (7.147). The same holds for any pair of times equally far from the middle,
        // in every channel of this class.
        builder.m_232279_("neck", new AnimationChannel(AnimationChannel.Targets.f_232251_,
            new Keyframe(0.0F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.1F, KeyframeAnimations.m_253186_(0.3738F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.2F, KeyframeAnimations.m_253186_(1.4074F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.3F, KeyframeAnimations.m_253186_(2.9688F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.4F, KeyframeAnimations.m_253186_(4.9259F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.5F, KeyframeAnimations.m_253186_(7.147F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.6F, KeyframeAnimations.m_253186_(9.5F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.7F, KeyframeAnimations.m_253186_(11.853F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.8F, KeyframeAnimations.m_253186_(14.0741F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.9F, KeyframeAnimations.m_253186_(16.0312F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.0F, KeyframeAnimations.m_253186_(17.5926F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.1F, KeyframeAnimations.m_253186_(18.6262F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.2F, KeyframeAnimations.m_253186_(19.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_)));
    }

    /**
     * The head moves on two components toward (-5, -3). Both are scaled by the same weight, so
     * their ratio stays 5:3 at every frame: (-2.5, -1.5) at 0.6 and (-3.7037, -2.2222) at 0.8,
     * where w ≈ 0.7407.
     */
    private static void addRestEnterHeadRotation(AnimationDefinition.Builder builder) {
        // Changing only one component of the end pose without rescaling every earlier frame by the
        // same weights would make the head's path bend instead of following the current
        // straight-ratio path.
        builder.m_232279_("head", new AnimationChannel(AnimationChannel.Targets.f_232251_,
            new Keyframe(0.0F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.1F, KeyframeAnimations.m_253186_(-0.0984F, -0.059F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.2F, KeyframeAnimations.m_253186_(-0.3704F, -0.2222F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.3F, KeyframeAnimations.m_253186_(-0.7812F, -0.4688F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.4F, KeyframeAnimations.m_253186_(-1.2963F, -0.7778F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.5F, KeyframeAnimations.m_253186_(-1.8808F, -1.1285F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.6F, KeyframeAnimations.m_253186_(-2.5F, -1.5F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.7F, KeyframeAnimations.m_253186_(-3.1192F, -1.8715F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.8F, KeyframeAnimations.m_253186_(-3.7037F, -2.2222F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.9F, KeyframeAnimations.m_253186_(-4.2188F, -2.5312F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.0F, KeyframeAnimations.m_253186_(-4.6296F, -2.7778F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.1F, KeyframeAnimations.m_253186_(-4.9016F, -2.941F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.2F, KeyframeAnimations.m_253186_(-5.0F, -3.0F, 0.0F), AnimationChannel.Interpolations.f_232229_)));
    }

    /**
     * The mane ends at -4 on x alone. Traced: -4 × 0.0741 = -0.2963 at 0.2, -2 at 0.6, and -4 ×
     * 0.9803 = -3.9213 at 1.1. Its end value is the smallest in magnitude of any channel here.
     */
    private static void addRestEnterManeRotation(AnimationDefinition.Builder builder) {
        // Its sign on x matches the head's, which ends at -5, and opposes the neck's, which ends
        // at 19.
        builder.m_232279_("mane", new AnimationChannel(AnimationChannel.Targets.f_232251_,
            new Keyframe(0.0F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.1F, KeyframeAnimations.m_253186_(-0.0787F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.2F, KeyframeAnimations.m_253186_(-0.2963F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.3F, KeyframeAnimations.m_253186_(-0.625F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.4F, KeyframeAnimations.m_253186_(-1.037F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.5F, KeyframeAnimations.m_253186_(-1.5046F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.6F, KeyframeAnimations.m_253186_(-2.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.7F, KeyframeAnimations.m_253186_(-2.4954F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.8F, KeyframeAnimations.m_253186_(-2.963F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.9F, KeyframeAnimations.m_253186_(-3.375F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.0F, KeyframeAnimations.m_253186_(-3.7037F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.1F, KeyframeAnimations.m_253186_(-3.9213F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.2F, KeyframeAnimations.m_253186_(-4.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_)));
    }

    /**
     * The left ear ends at (8, 0, -5). Both nonzero components follow the same weights, so the
     * frame at 0.6 is (4, 0, -2.5) and the one at 0.3 is (1.25, 0, -0.7812), with w = 0.15625.
     */
    private static void addRestEnterEarLRotation(AnimationDefinition.Builder builder) {
        // The z values are negative here and positive in ear_r, while the x values are equal in
        // both; that sign flip is how the pair mirrors.
        builder.m_232279_("ear_l", new AnimationChannel(AnimationChannel.Targets.f_232251_,
            new Keyframe(0.0F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.1F, KeyframeAnimations.m_253186_(0.1574F, 0.0F, -0.0984F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.2F, KeyframeAnimations.m_253186_(0.5926F, 0.0F, -0.3704F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.3F, KeyframeAnimations.m_253186_(1.25F, 0.0F, -0.7812F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.4F, KeyframeAnimations.m_253186_(2.0741F, 0.0F, -1.2963F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.5F, KeyframeAnimations.m_253186_(3.0093F, 0.0F, -1.8808F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.6F, KeyframeAnimations.m_253186_(4.0F, 0.0F, -2.5F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.7F, KeyframeAnimations.m_253186_(4.9907F, 0.0F, -3.1192F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.8F, KeyframeAnimations.m_253186_(5.9259F, 0.0F, -3.7037F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.9F, KeyframeAnimations.m_253186_(6.75F, 0.0F, -4.2188F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.0F, KeyframeAnimations.m_253186_(7.4074F, 0.0F, -4.6296F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.1F, KeyframeAnimations.m_253186_(7.8426F, 0.0F, -4.9016F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.2F, KeyframeAnimations.m_253186_(8.0F, 0.0F, -5.0F), AnimationChannel.Interpolations.f_232229_)));
    }

    /**
     * The mirror of ear_l: the same x values and the same magnitude on z, with z ending at +5
     * instead of -5, for example (4, 0, 2.5) at 0.6.
     */
    private static void addRestEnterEarRRotation(AnimationDefinition.Builder builder) {
        // y stays 0 in both ears, so only z needs negating to mirror this channel; editing one ear
        // without the other breaks that symmetry.
        builder.m_232279_("ear_r", new AnimationChannel(AnimationChannel.Targets.f_232251_,
            new Keyframe(0.0F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.1F, KeyframeAnimations.m_253186_(0.1574F, 0.0F, 0.0984F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.2F, KeyframeAnimations.m_253186_(0.5926F, 0.0F, 0.3704F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.3F, KeyframeAnimations.m_253186_(1.25F, 0.0F, 0.7812F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.4F, KeyframeAnimations.m_253186_(2.0741F, 0.0F, 1.2963F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.5F, KeyframeAnimations.m_253186_(3.0093F, 0.0F, 1.8808F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.6F, KeyframeAnimations.m_253186_(4.0F, 0.0F, 2.5F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.7F, KeyframeAnimations.m_253186_(4.9907F, 0.0F, 3.1192F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.8F, KeyframeAnimations.m_253186_(5.9259F, 0.0F, 3.7037F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.9F, KeyframeAnimations.m_253186_(6.75F, 0.0F, 4.2188F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.0F, KeyframeAnimations.m_253186_(7.4074F, 0.0F, 4.6296F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.1F, KeyframeAnimations.m_253186_(7.8426F, 0.0F, 4.9016F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.2F, KeyframeAnimations.m_253186_(8.0F, 0.0F, 5.0F), AnimationChannel.Interpolations.f_232229_)));
    }

    /**
     * The front leg ends at (80.4827, -1.1638, -1.2347); y and z are small next to x. At 0.1 it is
     * 80.4827 × 0.0197 = 1.5836, and at 0.6 it is half the end, 40.2413.
     */
    private static void addRestEnterFrontLegLRotation(AnimationDefinition.Builder builder) {
        // Mirrored by front_leg_r with y and z negated. The leg, shin and hoof of this side
        // alternate sign on x: +80.48, -134.48, +163.98 at the end.
        builder.m_232279_("front_leg_l", new AnimationChannel(AnimationChannel.Targets.f_232251_,
            new Keyframe(0.0F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.1F, KeyframeAnimations.m_253186_(1.5836F, -0.0229F, -0.0243F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.2F, KeyframeAnimations.m_253186_(5.9617F, -0.0862F, -0.0915F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.3F, KeyframeAnimations.m_253186_(12.5754F, -0.1819F, -0.1929F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.4F, KeyframeAnimations.m_253186_(20.8659F, -0.3017F, -0.3201F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.5F, KeyframeAnimations.m_253186_(30.2742F, -0.4378F, -0.4645F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.6F, KeyframeAnimations.m_253186_(40.2413F, -0.5819F, -0.6174F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.7F, KeyframeAnimations.m_253186_(50.2085F, -0.7261F, -0.7703F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.8F, KeyframeAnimations.m_253186_(59.6168F, -0.8621F, -0.9146F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.9F, KeyframeAnimations.m_253186_(67.9072F, -0.982F, -1.0418F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.0F, KeyframeAnimations.m_253186_(74.521F, -1.0776F, -1.1433F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.1F, KeyframeAnimations.m_253186_(78.8991F, -1.1409F, -1.2104F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.2F, KeyframeAnimations.m_253186_(80.4827F, -1.1638F, -1.2347F), AnimationChannel.Interpolations.f_232229_)));
    }

    /**
     * The shin ends at (-134.4763, -0.5726, -0.8693), turning opposite to the leg on x and by a
     * larger amount. Traced: -134.4763 × 0.5 = -67.2382 at 0.6, and -134.4763 × 0.0741 = -9.9612
     * at 0.2.
     */
    private static void addRestEnterFrontShinLRotation(AnimationDefinition.Builder builder) {
        // The sign of y and z is negative on the left and positive in front_shin_r; x is negative
        // on both sides.
        builder.m_232279_("front_shin_l", new AnimationChannel(AnimationChannel.Targets.f_232251_,
            new Keyframe(0.0F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.1F, KeyframeAnimations.m_253186_(-2.6459F, -0.0113F, -0.0171F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.2F, KeyframeAnimations.m_253186_(-9.9612F, -0.0424F, -0.0644F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.3F, KeyframeAnimations.m_253186_(-21.0119F, -0.0895F, -0.1358F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.4F, KeyframeAnimations.m_253186_(-34.8642F, -0.1484F, -0.2254F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.5F, KeyframeAnimations.m_253186_(-50.5843F, -0.2154F, -0.327F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.6F, KeyframeAnimations.m_253186_(-67.2382F, -0.2863F, -0.4347F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.7F, KeyframeAnimations.m_253186_(-83.892F, -0.3572F, -0.5423F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.8F, KeyframeAnimations.m_253186_(-99.6121F, -0.4241F, -0.644F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.9F, KeyframeAnimations.m_253186_(-113.4644F, -0.4831F, -0.7335F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.0F, KeyframeAnimations.m_253186_(-124.5151F, -0.5302F, -0.805F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.1F, KeyframeAnimations.m_253186_(-131.8304F, -0.5613F, -0.8522F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.2F, KeyframeAnimations.m_253186_(-134.4763F, -0.5726F, -0.8693F), AnimationChannel.Interpolations.f_232229_)));
    }

    /**
     * The hoof has the largest x travel in the class, ending at 163.978. Its biggest step, from
     * 0.6 to 0.7, is 102.2965 − 81.989 = 20.3075, which is 163.978 × 0.1238. Its first step is
     * only 3.2264.
     */
    private static void addRestEnterFrontHoofLRotation(AnimationDefinition.Builder builder) {
        // The left hoof ends at y -1.336 and z +1.4671; the right hoof uses +1.336 and -1.4671
        // with the same x.
        builder.m_232279_("front_hoof_l", new AnimationChannel(AnimationChannel.Targets.f_232251_,
            new Keyframe(0.0F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.1F, KeyframeAnimations.m_253186_(3.2264F, -0.0263F, 0.0289F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.2F, KeyframeAnimations.m_253186_(12.1465F, -0.099F, 0.1087F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.3F, KeyframeAnimations.m_253186_(25.6216F, -0.2087F, 0.2292F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.4F, KeyframeAnimations.m_253186_(42.5128F, -0.3464F, 0.3804F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.5F, KeyframeAnimations.m_253186_(61.6815F, -0.5025F, 0.5519F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.6F, KeyframeAnimations.m_253186_(81.989F, -0.668F, 0.7335F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.7F, KeyframeAnimations.m_253186_(102.2965F, -0.8334F, 0.9152F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.8F, KeyframeAnimations.m_253186_(121.4652F, -0.9896F, 1.0867F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.9F, KeyframeAnimations.m_253186_(138.3564F, -1.1272F, 1.2378F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.0F, KeyframeAnimations.m_253186_(151.8315F, -1.237F, 1.3584F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.1F, KeyframeAnimations.m_253186_(160.7516F, -1.3097F, 1.4382F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.2F, KeyframeAnimations.m_253186_(163.978F, -1.336F, 1.4671F), AnimationChannel.Interpolations.f_232229_)));
    }

    /**
     * Unlike the front leg, the hind leg has three large components, ending at (45.6736, 18.7428,
     * -19.3195). At 0.6 each is halved, giving (22.8368, 9.3714, -9.6597).
     */
    private static void addRestEnterHindLegLRotation(AnimationDefinition.Builder builder) {
        // The x value is positive like the front leg's, but about 57 percent of it at the end:
        // 45.6736 against 80.4827.
        builder.m_232279_("hind_leg_l", new AnimationChannel(AnimationChannel.Targets.f_232251_,
            new Keyframe(0.0F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.1F, KeyframeAnimations.m_253186_(0.8987F, 0.3688F, -0.3801F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.2F, KeyframeAnimations.m_253186_(3.3832F, 1.3884F, -1.4311F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.3F, KeyframeAnimations.m_253186_(7.1365F, 2.9286F, -3.0187F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.4F, KeyframeAnimations.m_253186_(11.8413F, 4.8592F, -5.0087F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.5F, KeyframeAnimations.m_253186_(17.1805F, 7.0502F, -7.2672F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.6F, KeyframeAnimations.m_253186_(22.8368F, 9.3714F, -9.6597F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.7F, KeyframeAnimations.m_253186_(28.4932F, 11.6926F, -12.0523F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.8F, KeyframeAnimations.m_253186_(33.8323F, 13.8836F, -14.3107F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.9F, KeyframeAnimations.m_253186_(38.5371F, 15.8142F, -16.3008F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.0F, KeyframeAnimations.m_253186_(42.2904F, 17.3545F, -17.8884F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.1F, KeyframeAnimations.m_253186_(44.775F, 18.374F, -18.9393F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.2F, KeyframeAnimations.m_253186_(45.6736F, 18.7428F, -19.3195F), AnimationChannel.Interpolations.f_232229_)));
    }

    /**
     * The hind shin ends at (-114.2962, -30.1751, -7.9289), opposite to the hind leg on x. Traced:
     * -114.2962 × 0.1563 = -17.8588 at 0.3, and -114.2962 × 0.5 = -57.1481 at 0.6.
     */
    private static void addRestEnterHindShinLRotation(AnimationDefinition.Builder builder) {
        // Its y turns in the opposite direction to the hind leg's y, -30.1751 against 18.7428, on
        // this side. The right side flips both.
        builder.m_232279_("hind_shin_l", new AnimationChannel(AnimationChannel.Targets.f_232251_,
            new Keyframe(0.0F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.1F, KeyframeAnimations.m_253186_(-2.2489F, -0.5937F, -0.156F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.2F, KeyframeAnimations.m_253186_(-8.4664F, -2.2352F, -0.5873F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.3F, KeyframeAnimations.m_253186_(-17.8588F, -4.7149F, -1.2389F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.4F, KeyframeAnimations.m_253186_(-29.6323F, -7.8232F, -2.0556F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.5F, KeyframeAnimations.m_253186_(-42.9934F, -11.3506F, -2.9825F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.6F, KeyframeAnimations.m_253186_(-57.1481F, -15.0875F, -3.9644F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.7F, KeyframeAnimations.m_253186_(-71.3028F, -18.8245F, -4.9464F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.8F, KeyframeAnimations.m_253186_(-84.6639F, -22.3519F, -5.8733F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.9F, KeyframeAnimations.m_253186_(-96.4374F, -25.4602F, -6.69F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.0F, KeyframeAnimations.m_253186_(-105.8298F, -27.9399F, -7.3416F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.1F, KeyframeAnimations.m_253186_(-112.0473F, -29.5814F, -7.7729F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.2F, KeyframeAnimations.m_253186_(-114.2962F, -30.1751F, -7.9289F), AnimationChannel.Interpolations.f_232229_)));
    }

    /**
     * The hind hoof is the only leg part whose largest end component is y: (-30.4269, -44.1021,
     * 13.1507). At 0.6 it is (-15.2135, -22.0511, 6.5754), half of each.
     */
    private static void addRestEnterHindHoofLRotation(AnimationDefinition.Builder builder) {
        // Unlike the front hoof, its x ends negative, the same sign as its shin, so the hind
        // chain's x signs run +, -, - from leg to hoof.
        builder.m_232279_("hind_hoof_l", new AnimationChannel(AnimationChannel.Targets.f_232251_,
            new Keyframe(0.0F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.1F, KeyframeAnimations.m_253186_(-0.5987F, -0.8678F, 0.2588F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.2F, KeyframeAnimations.m_253186_(-2.2538F, -3.2668F, 0.9741F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.3F, KeyframeAnimations.m_253186_(-4.7542F, -6.891F, 2.0548F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.4F, KeyframeAnimations.m_253186_(-7.8885F, -11.4339F, 3.4095F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.5F, KeyframeAnimations.m_253186_(-11.4453F, -16.5893F, 4.9467F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.6F, KeyframeAnimations.m_253186_(-15.2135F, -22.0511F, 6.5754F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.7F, KeyframeAnimations.m_253186_(-18.9816F, -27.5128F, 8.204F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.8F, KeyframeAnimations.m_253186_(-22.5385F, -32.6682F, 9.7413F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.9F, KeyframeAnimations.m_253186_(-25.6727F, -37.2112F, 11.0959F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.0F, KeyframeAnimations.m_253186_(-28.1731F, -40.8353F, 12.1766F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.1F, KeyframeAnimations.m_253186_(-29.8283F, -43.2344F, 12.892F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.2F, KeyframeAnimations.m_253186_(-30.4269F, -44.1021F, 13.1507F), AnimationChannel.Interpolations.f_232229_)));
    }

    /**
     * The mirror of front_leg_l: equal x values, with y and z negated, ending at (80.4827, 1.1638,
     * 1.2347).
     */
    private static void addRestEnterFrontLegRRotation(AnimationDefinition.Builder builder) {
        // Traced at 0.5, where w ≈ 0.3762: 80.4827 × 0.3762 = 30.2742, matching the left leg's x
        // at the same time.
        builder.m_232279_("front_leg_r", new AnimationChannel(AnimationChannel.Targets.f_232251_,
            new Keyframe(0.0F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.1F, KeyframeAnimations.m_253186_(1.5836F, 0.0229F, 0.0243F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.2F, KeyframeAnimations.m_253186_(5.9617F, 0.0862F, 0.0915F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.3F, KeyframeAnimations.m_253186_(12.5754F, 0.1819F, 0.1929F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.4F, KeyframeAnimations.m_253186_(20.8659F, 0.3017F, 0.3201F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.5F, KeyframeAnimations.m_253186_(30.2742F, 0.4378F, 0.4645F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.6F, KeyframeAnimations.m_253186_(40.2413F, 0.5819F, 0.6174F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.7F, KeyframeAnimations.m_253186_(50.2085F, 0.7261F, 0.7703F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.8F, KeyframeAnimations.m_253186_(59.6168F, 0.8621F, 0.9146F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.9F, KeyframeAnimations.m_253186_(67.9072F, 0.982F, 1.0418F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.0F, KeyframeAnimations.m_253186_(74.521F, 1.0776F, 1.1433F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.1F, KeyframeAnimations.m_253186_(78.8991F, 1.1409F, 1.2104F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.2F, KeyframeAnimations.m_253186_(80.4827F, 1.1638F, 1.2347F), AnimationChannel.Interpolations.f_232229_)));
    }

    /**
     * The mirror of front_shin_l, ending at (-134.4763, 0.5726, 0.8693); x is identical on both
     * sides at every time.
     */
    private static void addRestEnterFrontShinRRotation(AnimationDefinition.Builder builder) {
        // The right shin's y and z are positive at every frame after 0.0, because they are the
        // left shin's negated.
        builder.m_232279_("front_shin_r", new AnimationChannel(AnimationChannel.Targets.f_232251_,
            new Keyframe(0.0F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.1F, KeyframeAnimations.m_253186_(-2.6459F, 0.0113F, 0.0171F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.2F, KeyframeAnimations.m_253186_(-9.9612F, 0.0424F, 0.0644F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.3F, KeyframeAnimations.m_253186_(-21.0119F, 0.0895F, 0.1358F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.4F, KeyframeAnimations.m_253186_(-34.8642F, 0.1484F, 0.2254F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.5F, KeyframeAnimations.m_253186_(-50.5843F, 0.2154F, 0.327F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.6F, KeyframeAnimations.m_253186_(-67.2382F, 0.2863F, 0.4347F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.7F, KeyframeAnimations.m_253186_(-83.892F, 0.3572F, 0.5423F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.8F, KeyframeAnimations.m_253186_(-99.6121F, 0.4241F, 0.644F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.9F, KeyframeAnimations.m_253186_(-113.4644F, 0.4831F, 0.7335F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.0F, KeyframeAnimations.m_253186_(-124.5151F, 0.5302F, 0.805F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.1F, KeyframeAnimations.m_253186_(-131.8304F, 0.5613F, 0.8522F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.2F, KeyframeAnimations.m_253186_(-134.4763F, 0.5726F, 0.8693F), AnimationChannel.Interpolations.f_232229_)));
    }

    /**
     * The mirror of front_hoof_l, ending at (163.978, 1.336, -1.4671). Its x stays equal to the
     * left hoof's at all thirteen times.
     */
    private static void addRestEnterFrontHoofRRotation(AnimationDefinition.Builder builder) {
        // At 0.4, w ≈ 0.2593, so x is 163.978 × 0.2593 = 42.5128, the same as on the left.
        builder.m_232279_("front_hoof_r", new AnimationChannel(AnimationChannel.Targets.f_232251_,
            new Keyframe(0.0F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.1F, KeyframeAnimations.m_253186_(3.2264F, 0.0263F, -0.0289F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.2F, KeyframeAnimations.m_253186_(12.1465F, 0.099F, -0.1087F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.3F, KeyframeAnimations.m_253186_(25.6216F, 0.2087F, -0.2292F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.4F, KeyframeAnimations.m_253186_(42.5128F, 0.3464F, -0.3804F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.5F, KeyframeAnimations.m_253186_(61.6815F, 0.5025F, -0.5519F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.6F, KeyframeAnimations.m_253186_(81.989F, 0.668F, -0.7335F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.7F, KeyframeAnimations.m_253186_(102.2965F, 0.8334F, -0.9152F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.8F, KeyframeAnimations.m_253186_(121.4652F, 0.9896F, -1.0867F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.9F, KeyframeAnimations.m_253186_(138.3564F, 1.1272F, -1.2378F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.0F, KeyframeAnimations.m_253186_(151.8315F, 1.237F, -1.3584F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.1F, KeyframeAnimations.m_253186_(160.7516F, 1.3097F, -1.4382F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.2F, KeyframeAnimations.m_253186_(163.978F, 1.336F, -1.4671F), AnimationChannel.Interpolations.f_232229_)));
    }

    /**
     * The mirror of hind_leg_l, ending at (45.6736, -18.7428, 19.3195). Because y and z are large
     * here, the mirroring moves this leg visibly differently from the left one, not just by a
     * small offset.
     */
    private static void addRestEnterHindLegRRotation(AnimationDefinition.Builder builder) {
        // Traced at 0.9, where w = 0.84375: 45.6736 × 0.84375 = 38.5371 on x, with y at -15.8142
        // and z at 16.3008.
        builder.m_232279_("hind_leg_r", new AnimationChannel(AnimationChannel.Targets.f_232251_,
            new Keyframe(0.0F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.1F, KeyframeAnimations.m_253186_(0.8987F, -0.3688F, 0.3801F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.2F, KeyframeAnimations.m_253186_(3.3832F, -1.3884F, 1.4311F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.3F, KeyframeAnimations.m_253186_(7.1365F, -2.9286F, 3.0187F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.4F, KeyframeAnimations.m_253186_(11.8413F, -4.8592F, 5.0087F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.5F, KeyframeAnimations.m_253186_(17.1805F, -7.0502F, 7.2672F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.6F, KeyframeAnimations.m_253186_(22.8368F, -9.3714F, 9.6597F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.7F, KeyframeAnimations.m_253186_(28.4932F, -11.6926F, 12.0523F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.8F, KeyframeAnimations.m_253186_(33.8323F, -13.8836F, 14.3107F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.9F, KeyframeAnimations.m_253186_(38.5371F, -15.8142F, 16.3008F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.0F, KeyframeAnimations.m_253186_(42.2904F, -17.3545F, 17.8884F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.1F, KeyframeAnimations.m_253186_(44.775F, -18.374F, 18.9393F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.2F, KeyframeAnimations.m_253186_(45.6736F, -18.7428F, 19.3195F), AnimationChannel.Interpolations.f_232229_)));
    }

    /**
     * The mirror of hind_shin_l, ending at (-114.2962, 30.1751, 7.9289): the same x, with positive
     * y and z.
     */
    private static void addRestEnterHindShinRRotation(AnimationDefinition.Builder builder) {
        // Halfway at 0.6, the values are (-57.1481, 15.0875, 3.9644), exactly half of the end
        // values, as for every channel.
        builder.m_232279_("hind_shin_r", new AnimationChannel(AnimationChannel.Targets.f_232251_,
            new Keyframe(0.0F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.1F, KeyframeAnimations.m_253186_(-2.2489F, 0.5937F, 0.156F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.2F, KeyframeAnimations.m_253186_(-8.4664F, 2.2352F, 0.5873F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.3F, KeyframeAnimations.m_253186_(-17.8588F, 4.7149F, 1.2389F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.4F, KeyframeAnimations.m_253186_(-29.6323F, 7.8232F, 2.0556F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.5F, KeyframeAnimations.m_253186_(-42.9934F, 11.3506F, 2.9825F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.6F, KeyframeAnimations.m_253186_(-57.1481F, 15.0875F, 3.9644F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.7F, KeyframeAnimations.m_253186_(-71.3028F, 18.8245F, 4.9464F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.8F, KeyframeAnimations.m_253186_(-84.6639F, 22.3519F, 5.8733F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.9F, KeyframeAnimations.m_253186_(-96.4374F, 25.4602F, 6.69F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.0F, KeyframeAnimations.m_253186_(-105.8298F, 27.9399F, 7.3416F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.1F, KeyframeAnimations.m_253186_(-112.0473F, 29.5814F, 7.7729F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.2F, KeyframeAnimations.m_253186_(-114.2962F, 30.1751F, 7.9289F), AnimationChannel.Interpolations.f_232229_)));
    }

    /**
     * The mirror of hind_hoof_l, ending at (-30.4269, 44.1021, -13.1507). y is again the largest
     * component, now positive.
     */
    private static void addRestEnterHindHoofRRotation(AnimationDefinition.Builder builder) {
        // Traced at 0.3, where w = 0.15625: 44.1021 × 0.15625 = 6.891 on y, and -13.1507 × 0.15625
        // = -2.0548 on z.
        builder.m_232279_("hind_hoof_r", new AnimationChannel(AnimationChannel.Targets.f_232251_,
            new Keyframe(0.0F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.1F, KeyframeAnimations.m_253186_(-0.5987F, 0.8678F, -0.2588F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.2F, KeyframeAnimations.m_253186_(-2.2538F, 3.2668F, -0.9741F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.3F, KeyframeAnimations.m_253186_(-4.7542F, 6.891F, -2.0548F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.4F, KeyframeAnimations.m_253186_(-7.8885F, 11.4339F, -3.4095F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.5F, KeyframeAnimations.m_253186_(-11.4453F, 16.5893F, -4.9467F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.6F, KeyframeAnimations.m_253186_(-15.2135F, 22.0511F, -6.5754F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.7F, KeyframeAnimations.m_253186_(-18.9816F, 27.5128F, -8.204F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.8F, KeyframeAnimations.m_253186_(-22.5385F, 32.6682F, -9.7413F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.9F, KeyframeAnimations.m_253186_(-25.6727F, 37.2112F, -11.0959F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.0F, KeyframeAnimations.m_253186_(-28.1731F, 40.8353F, -12.1766F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.1F, KeyframeAnimations.m_253186_(-29.8283F, 43.2344F, -12.892F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.2F, KeyframeAnimations.m_253186_(-30.4269F, 44.1021F, -13.1507F), AnimationChannel.Interpolations.f_232229_)));
    }

    /**
     * The first tail part ends at (-25, -45, 0) and never moves on z. At 0.6 it is (-12.5, -22.5,
     * 0), and at 0.8 it is (-18.5185, -33.3333, 0), where w ≈ 0.7407.
     */
    private static void addRestEnterTail1Rotation(AnimationDefinition.Builder builder) {
        // The ratio of y to x stays 9:5 at every frame because both follow the same weights.
        builder.m_232279_("tail_1", new AnimationChannel(AnimationChannel.Targets.f_232251_,
            new Keyframe(0.0F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.1F, KeyframeAnimations.m_253186_(-0.4919F, -0.8854F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.2F, KeyframeAnimations.m_253186_(-1.8519F, -3.3333F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.3F, KeyframeAnimations.m_253186_(-3.9062F, -7.0312F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.4F, KeyframeAnimations.m_253186_(-6.4815F, -11.6667F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.5F, KeyframeAnimations.m_253186_(-9.4039F, -16.9271F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.6F, KeyframeAnimations.m_253186_(-12.5F, -22.5F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.7F, KeyframeAnimations.m_253186_(-15.5961F, -28.0729F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.8F, KeyframeAnimations.m_253186_(-18.5185F, -33.3333F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.9F, KeyframeAnimations.m_253186_(-21.0938F, -37.9688F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.0F, KeyframeAnimations.m_253186_(-23.1481F, -41.6667F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.1F, KeyframeAnimations.m_253186_(-24.5081F, -44.1146F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.2F, KeyframeAnimations.m_253186_(-25.0F, -45.0F, 0.0F), AnimationChannel.Interpolations.f_232229_)));
    }

    /**
     * The second tail part ends at (52.5214, -38.1775, -21.5093). Its x is positive, the opposite
     * sign to the tail parts before and after it. At 0.6 it is (26.2607, -19.0888, -10.7546).
     */
    private static void addRestEnterTail2Rotation(AnimationDefinition.Builder builder) {
        // All four tail parts end with negative y (-45, -38.1775, -37.1586, -28.2926), so on that
        // component they all turn the same way, by decreasing amounts along the tail.
        builder.m_232279_("tail_2", new AnimationChannel(AnimationChannel.Targets.f_232251_,
            new Keyframe(0.0F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.1F, KeyframeAnimations.m_253186_(1.0334F, -0.7512F, -0.4232F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.2F, KeyframeAnimations.m_253186_(3.8905F, -2.828F, -1.5933F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.3F, KeyframeAnimations.m_253186_(8.2065F, -5.9652F, -3.3608F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.4F, KeyframeAnimations.m_253186_(13.6167F, -9.8979F, -5.5765F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.5F, KeyframeAnimations.m_253186_(19.7563F, -14.3608F, -8.0909F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.6F, KeyframeAnimations.m_253186_(26.2607F, -19.0888F, -10.7546F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.7F, KeyframeAnimations.m_253186_(32.7651F, -23.8168F, -13.4184F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.8F, KeyframeAnimations.m_253186_(38.9047F, -28.2797F, -15.9328F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.9F, KeyframeAnimations.m_253186_(44.3149F, -32.2123F, -18.1485F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.0F, KeyframeAnimations.m_253186_(48.6309F, -35.3496F, -19.916F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.1F, KeyframeAnimations.m_253186_(51.488F, -37.4264F, -21.0861F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.2F, KeyframeAnimations.m_253186_(52.5214F, -38.1775F, -21.5093F), AnimationChannel.Interpolations.f_232229_)));
    }

    /**
     * The third tail part ends at (-51.9788, -37.1586, 16.0129). Its x has almost the same
     * magnitude as the second part's but the opposite sign, and its z is positive where the second
     * part's is negative.
     */
    private static void addRestEnterTail3Rotation(AnimationDefinition.Builder builder) {
        // Traced at 0.5, where w ≈ 0.3762: -51.9788 × 0.3762 = -19.5522 on x, and 16.0129 × 0.3762
        // = 6.0234 on z.
        builder.m_232279_("tail_3", new AnimationChannel(AnimationChannel.Targets.f_232251_,
            new Keyframe(0.0F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.1F, KeyframeAnimations.m_253186_(-1.0227F, -0.7311F, 0.3151F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.2F, KeyframeAnimations.m_253186_(-3.8503F, -2.7525F, 1.1861F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.3F, KeyframeAnimations.m_253186_(-8.1217F, -5.806F, 2.502F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.4F, KeyframeAnimations.m_253186_(-13.476F, -9.6337F, 4.1515F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.5F, KeyframeAnimations.m_253186_(-19.5522F, -13.9775F, 6.0234F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.6F, KeyframeAnimations.m_253186_(-25.9894F, -18.5793F, 8.0064F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.7F, KeyframeAnimations.m_253186_(-32.4266F, -23.1811F, 9.9895F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.8F, KeyframeAnimations.m_253186_(-38.5028F, -27.5249F, 11.8614F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.9F, KeyframeAnimations.m_253186_(-43.8571F, -31.3525F, 13.5109F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.0F, KeyframeAnimations.m_253186_(-48.1285F, -34.4061F, 14.8268F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.1F, KeyframeAnimations.m_253186_(-50.956F, -36.4274F, 15.6978F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.2F, KeyframeAnimations.m_253186_(-51.9788F, -37.1586F, 16.0129F), AnimationChannel.Interpolations.f_232229_)));
    }

    /**
     * The last tail part has the smallest x of the four, ending at (-10.0769, -28.2926, -15.613).
     * At 0.6 it is half of that, (-5.0385, -14.1463, -7.8065).
     */
    private static void addRestEnterTail4Rotation(AnimationDefinition.Builder builder) {
        // This is the last channel added before the builder is built. Its first step, -0.1983 on x
        // at 0.1, is 1.97 percent of the end value, the same fraction as every channel's first
        // step.
        builder.m_232279_("tail_4", new AnimationChannel(AnimationChannel.Targets.f_232251_,
            new Keyframe(0.0F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.1F, KeyframeAnimations.m_253186_(-0.1983F, -0.5567F, -0.3072F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.2F, KeyframeAnimations.m_253186_(-0.7464F, -2.0957F, -1.1565F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.3F, KeyframeAnimations.m_253186_(-1.5745F, -4.4207F, -2.4395F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.4F, KeyframeAnimations.m_253186_(-2.6125F, -7.3351F, -4.0478F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.5F, KeyframeAnimations.m_253186_(-3.7905F, -10.6425F, -5.8729F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.6F, KeyframeAnimations.m_253186_(-5.0385F, -14.1463F, -7.8065F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.7F, KeyframeAnimations.m_253186_(-6.2864F, -17.6501F, -9.7401F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.8F, KeyframeAnimations.m_253186_(-7.4644F, -20.9575F, -11.5652F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.9F, KeyframeAnimations.m_253186_(-8.5024F, -23.8719F, -13.1735F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.0F, KeyframeAnimations.m_253186_(-9.3305F, -26.1968F, -14.4565F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.1F, KeyframeAnimations.m_253186_(-9.8786F, -27.7359F, -15.3058F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.2F, KeyframeAnimations.m_253186_(-10.0769F, -28.2926F, -15.613F), AnimationChannel.Interpolations.f_232229_)));
    }
}
