/*
 * Builds one looping four-second animation for a jointed model and exposes it as the shared
 * constant REST. Class initialisation runs createRest once. That method opens a builder and passes
 * it through twenty-two helper methods, each of which registers exactly one keyframe channel for a
 * named model part. It then builds the definition from the collected channels. The helpers share
 * nothing but that builder and read no other state, so reordering the calls leaves every channel's
 * keyframes unchanged. The moving channels follow one slow cycle per loop, with turning points
 * near 1.0 and 3.0, while the ears and the four tail segments hold fixed angles.
 */
package com.teldavo.cultivation.client.model;

import net.minecraft.client.animation.AnimationChannel;
import net.minecraft.client.animation.AnimationDefinition;
import net.minecraft.client.animation.Keyframe;
import net.minecraft.client.animation.KeyframeAnimations;

/**
 * Final, with a private constructor, so the class is only a holder for the static REST definition
 * and the helpers that build it.
 */
public final class QingxiaoYulinRestAnimations {
    /**
     * Built once, when the class is first initialised, and shared by every caller that reads it.
     * Edits to the helpers below only show up after the class is loaded again.
     */
    public static final AnimationDefinition REST = createRest();

    /**
     * Never instantiated; every member of the class is static.
     */
    private QingxiaoYulinRestAnimations() {
    }

    /**
     * Assembles the definition in stages. The builder is created with a length of 4.0 and marked
     * as looping. It is then filled by the part helpers in the order listed and finally built. The
     * last keyframe of every channel below sits at exactly 4.0, so the clip length and the
     * keyframe data agree. If one is changed without the other, channels either end early or leave
     * a stretch of the clip with no keyframe to reach.
     */
    private static AnimationDefinition createRest() {
        // The argument is the clip length in seconds. Because the clip loops, playback time wraps
        // at this value, so each channel must hold the same pose at 0.0 and at 4.0 or the pose
        // would jump at the seam.
        AnimationDefinition.Builder builder = AnimationDefinition.Builder.m_232275_(4.0f);
        // The no-argument call switches the definition to looping playback; without it the clip
        // plays through once instead of repeating.
        builder.m_232274_();
        // Body is the only channel built with a different target constant and vector helper from
        // all the others, which are rotations. That is why it has its own position helper instead
        // of sharing the rotation pattern.
        addRestBodyPosition(builder);
        // Neck, head and mane share one timing. Each reaches an extreme at 1.0 and the opposite
        // extreme near 3.0 to 3.1.
        addRestNeckRotation(builder);
        // Head follows neck in the call list, but each channel carries only its own keyframes, so
        // the head's values are not derived from the neck's.
        addRestHeadRotation(builder);
        addRestManeRotation(builder);
        // Both ear channels hold a fixed pose and differ only in the sign of the third component.
        addRestEarLRotation(builder);
        addRestEarRRotation(builder);
        // Limbs are added left side first, front before hind. Each limb has three segments (leg,
        // shin, hoof), and each segment gets its own channel.
        addRestFrontLegLRotation(builder);
        addRestFrontShinLRotation(builder);
        addRestFrontHoofLRotation(builder);
        // On the hind left limb, the leg and shin reach their first turning point at 1.25 instead
        // of near 1.0 as on the front limb.
        addRestHindLegLRotation(builder);
        addRestHindShinLRotation(builder);
        addRestHindHoofLRotation(builder);
        // Right limbs reuse the left limbs' keyframe times and first components, with the second
        // and third components sign-flipped, so both sides move as mirror images.
        addRestFrontLegRRotation(builder);
        addRestFrontShinRRotation(builder);
        addRestFrontHoofRRotation(builder);
        addRestHindLegRRotation(builder);
        addRestHindShinRRotation(builder);
        addRestHindHoofRRotation(builder);
        // The four tail segments, like the ears, hold constant angles for the whole loop.
        addRestTail1Rotation(builder);
        addRestTail2Rotation(builder);
        addRestTail3Rotation(builder);
        addRestTail4Rotation(builder);
        // Turns the collected channels into the definition that is stored in REST.
        return builder.m_232282_();
    }

    /**
     * Moves the body along the second component only, starting at -21.25. It rises to -21.09 at
     * 1.0, sinks to about -21.409508 at 3.05, and returns to -21.25 at 4.0, a total swing of
     * roughly 0.32. The seventeen keyframes are packed closely around the turning points, for
     * example 0.95, 1.0 and 1.175. They are sparse across the nearly straight stretch from
     * 1.591667 to 2.325, where the value changes steadily, so the samples follow the curve with
     * few points.
     */
    private static void addRestBodyPosition(AnimationDefinition.Builder builder) {
        // Each keyframe gives 0 for the first and third components, so only the second changes.
        // Every keyframe in this class uses the same interpolation constant, which keeps the blend
        // style uniform across the clip.
        builder.m_232279_(
                "body",
                new AnimationChannel(
                        AnimationChannel.Targets.f_232250_,
                        new Keyframe(0.0f, KeyframeAnimations.m_253126_(0.0f, -21.25f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.316667f, KeyframeAnimations.m_253126_(0.0f, -21.173655f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.558333f, KeyframeAnimations.m_253126_(0.0f, -21.126986f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.733333f, KeyframeAnimations.m_253126_(0.0f, -21.103832f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.950000f, KeyframeAnimations.m_253126_(0.0f, -21.090492f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.000000f, KeyframeAnimations.m_253126_(0.0f, -21.090000f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.175000f, KeyframeAnimations.m_253126_(0.0f, -21.096006f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.350000f, KeyframeAnimations.m_253126_(0.0f, -21.113579f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.591667f, KeyframeAnimations.m_253126_(0.0f, -21.154268f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.325000f, KeyframeAnimations.m_253126_(0.0f, -21.328178f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.650000f, KeyframeAnimations.m_253126_(0.0f, -21.386421f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.866667f, KeyframeAnimations.m_253126_(0.0f, -21.406504f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(3.050000f, KeyframeAnimations.m_253126_(0.0f, -21.409508f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(3.300000f, KeyframeAnimations.m_253126_(0.0f, -21.392561f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(3.500000f, KeyframeAnimations.m_253126_(0.0f, -21.363136f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(3.641667f, KeyframeAnimations.m_253126_(0.0f, -21.335379f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(4.000000f, KeyframeAnimations.m_253126_(0.0f, -21.250000f, 0.0f), AnimationChannel.Interpolations.f_232229_)));
    }

    /**
     * Tilts the neck on the first component only. It goes from 19.0 down to 18.55 at 1.0, up to
     * 19.448612 at 3.05, and back to 19.0, about 0.9 of total travel. Its turning points coincide
     * with the body channel's at 1.0 and 3.05, so the two stay in step.
     */
    private static void addRestNeckRotation(AnimationDefinition.Builder builder) {
        // The string is the name under which the channel is added, and it has to match a part of
        // the model for the motion to show. The target constant chosen next is the one used by
        // every channel except body.
        builder.m_232279_(
                "neck",
                new AnimationChannel(
                        AnimationChannel.Targets.f_232251_,
                        new Keyframe(0.0f, KeyframeAnimations.m_253186_(19.000000f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.558333f, KeyframeAnimations.m_253186_(18.654020f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.000000f, KeyframeAnimations.m_253186_(18.550000f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.350000f, KeyframeAnimations.m_253186_(18.616312f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.650000f, KeyframeAnimations.m_253186_(19.383688f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(3.050000f, KeyframeAnimations.m_253186_(19.448612f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(3.500000f, KeyframeAnimations.m_253186_(19.318197f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(4.000000f, KeyframeAnimations.m_253186_(19.000000f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_)));
    }

    /**
     * Head moves on the first two components, opposite in direction to the neck. When the neck
     * dips to 18.55 at 1.0, the head's first component rises to -4.7, 0.3 above its -5.0 start.
     * When the neck peaks at 3.05, the head reaches -5.299075. The second component swings from
     * -3.0 to -3.45 at 1.0 and then to -2.551387 at 3.05, on the same timing.
     */
    private static void addRestHeadRotation(AnimationDefinition.Builder builder) {
        // As with the neck, the third component stays 0 in all eight keyframes.
        builder.m_232279_(
                "head",
                new AnimationChannel(
                        AnimationChannel.Targets.f_232251_,
                        new Keyframe(0.0f, KeyframeAnimations.m_253186_(-5.000000f, -3.000000f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.558333f, KeyframeAnimations.m_253186_(-4.769348f, -3.345979f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.000000f, KeyframeAnimations.m_253186_(-4.700000f, -3.450000f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.350000f, KeyframeAnimations.m_253186_(-4.744208f, -3.383688f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.650000f, KeyframeAnimations.m_253186_(-5.255792f, -2.616312f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(3.050000f, KeyframeAnimations.m_253186_(-5.299075f, -2.551387f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(3.500000f, KeyframeAnimations.m_253186_(-5.212132f, -2.681802f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(4.000000f, KeyframeAnimations.m_253186_(-5.000000f, -3.000000f, 0.0f), AnimationChannel.Interpolations.f_232229_)));
    }

    /**
     * Mane follows the neck's timing with its own small range. It goes from -4.0 at the start to
     * -4.25 at 1.0, and reaches its least negative value, -3.754186, at 3.116667. That is slightly
     * later than the 3.05 turning point shared by neck and head.
     */
    private static void addRestManeRotation(AnimationDefinition.Builder builder) {
        // The intermediate times 0.558333, 1.35, 2.65 and 3.5 are the same ones the neck and head
        // use, apart from the shifted peak.
        builder.m_232279_(
                "mane",
                new AnimationChannel(
                        AnimationChannel.Targets.f_232251_,
                        new Keyframe(0.0f, KeyframeAnimations.m_253186_(-4.000000f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.558333f, KeyframeAnimations.m_253186_(-4.192210f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.000000f, KeyframeAnimations.m_253186_(-4.250000f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.350000f, KeyframeAnimations.m_253186_(-4.213160f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.650000f, KeyframeAnimations.m_253186_(-3.786840f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(3.116667f, KeyframeAnimations.m_253186_(-3.754186f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(3.500000f, KeyframeAnimations.m_253186_(-3.823223f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(4.000000f, KeyframeAnimations.m_253186_(-4.000000f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_)));
    }

    /**
     * Two identical keyframes at 0 and 4.0 pin the left ear at 8 on the first component and -5 on
     * the third. Interpolating between equal values gives the same angle throughout the loop.
     */
    private static void addRestEarLRotation(AnimationDefinition.Builder builder) {
        builder.m_232279_(
                "ear_l",
                new AnimationChannel(
                        AnimationChannel.Targets.f_232251_,
                        new Keyframe(0.0f, KeyframeAnimations.m_253186_(8.000000f, 0.0f, -5.000000f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(4.000000f, KeyframeAnimations.m_253186_(8.000000f, 0.0f, -5.000000f), AnimationChannel.Interpolations.f_232229_)));
    }

    /**
     * Same fixed pose as the left ear, with the third component negated to +5 to keep the ears
     * symmetric. Edit both ears together.
     */
    private static void addRestEarRRotation(AnimationDefinition.Builder builder) {
        builder.m_232279_(
                "ear_r",
                new AnimationChannel(
                        AnimationChannel.Targets.f_232251_,
                        new Keyframe(0.0f, KeyframeAnimations.m_253186_(8.000000f, 0.0f, 5.000000f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(4.000000f, KeyframeAnimations.m_253186_(8.000000f, 0.0f, 5.000000f), AnimationChannel.Interpolations.f_232229_)));
    }

    /**
     * The front left upper leg swings mostly on the first component. It starts at 80.482666, falls
     * to 79.87453 at 0.958333, rises to 81.106544 at 3.0, and returns. The second and third
     * components drift with it by only a few thousandths. The keyframes at 0.2 and 1.8 carry
     * identical values, placed evenly around the low point near 1.0.
     */
    private static void addRestFrontLegLRotation(AnimationDefinition.Builder builder) {
        // Times run in ascending order from 0.0 to 4.0. Keep them sorted when inserting a
        // keyframe, because the value at any moment is taken from the pair of keyframes on either
        // side of it.
        builder.m_232279_(
                "front_leg_l",
                new AnimationChannel(
                        AnimationChannel.Targets.f_232251_,
                        new Keyframe(0.000000f, KeyframeAnimations.m_253186_(80.482666f, -1.163840f, -1.234724f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.200000f, KeyframeAnimations.m_253186_(80.292854f, -1.156450f, -1.237111f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.500000f, KeyframeAnimations.m_253186_(80.050310f, -1.147357f, -1.239879f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.700000f, KeyframeAnimations.m_253186_(79.938995f, -1.143312f, -1.241043f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.958333f, KeyframeAnimations.m_253186_(79.874530f, -1.141005f, -1.241688f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.250000f, KeyframeAnimations.m_253186_(79.919140f, -1.142599f, -1.241244f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.800000f, KeyframeAnimations.m_253186_(80.292854f, -1.156450f, -1.237111f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.600000f, KeyframeAnimations.m_253186_(80.986210f, -1.184655f, -1.227418f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.950000f, KeyframeAnimations.m_253186_(81.104600f, -1.189812f, -1.225491f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(3.000000f, KeyframeAnimations.m_253186_(81.106544f, -1.189898f, -1.225459f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(3.100000f, KeyframeAnimations.m_253186_(81.098770f, -1.189556f, -1.225588f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(3.150000f, KeyframeAnimations.m_253186_(81.089100f, -1.189131f, -1.225748f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(3.550000f, KeyframeAnimations.m_253186_(80.886116f, -1.180374f, -1.228985f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(4.000000f, KeyframeAnimations.m_253186_(80.482666f, -1.163840f, -1.234724f), AnimationChannel.Interpolations.f_232229_)));
    }

    /**
     * The shin moves against the upper leg. As the leg's first component falls toward its low near
     * 1.0, the shin's rises from -134.4763 to -133.77194. As the leg peaks at 3.0, the shin
     * reaches -135.17749 at 3.05. The keyframes at 0.95 and 1.05 share one value, which centres
     * the turning point exactly on 1.0.
     */
    private static void addRestFrontShinLRotation(AnimationDefinition.Builder builder) {
        // The second and third components shift slightly in step with the first: at 1.0 they reach
        // -0.501745 and -0.861537, against -0.57257 and -0.869349 at the start.
        builder.m_232279_(
                "front_shin_l",
                new AnimationChannel(
                        AnimationChannel.Targets.f_232251_,
                        new Keyframe(0.000000f, KeyframeAnimations.m_253186_(-134.476300f, -0.572570f, -0.869349f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.500000f, KeyframeAnimations.m_253186_(-133.978350f, -0.522074f, -0.863859f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.950000f, KeyframeAnimations.m_253186_(-133.774110f, -0.501957f, -0.861562f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.000000f, KeyframeAnimations.m_253186_(-133.771940f, -0.501745f, -0.861537f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.050000f, KeyframeAnimations.m_253186_(-133.774110f, -0.501957f, -0.861562f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.400000f, KeyframeAnimations.m_253186_(-133.906540f, -0.514963f, -0.863054f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.650000f, KeyframeAnimations.m_253186_(-134.108400f, -0.535062f, -0.865308f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.850000f, KeyframeAnimations.m_253186_(-134.311970f, -0.555674f, -0.867555f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.600000f, KeyframeAnimations.m_253186_(-135.045410f, -0.632909f, -0.875421f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.650000f, KeyframeAnimations.m_253186_(-135.076080f, -0.636243f, -0.875742f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(3.050000f, KeyframeAnimations.m_253186_(-135.177490f, -0.647331f, -0.876798f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(3.300000f, KeyframeAnimations.m_253186_(-135.103040f, -0.639182f, -0.876023f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(3.500000f, KeyframeAnimations.m_253186_(-134.973750f, -0.625152f, -0.874669f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(4.000000f, KeyframeAnimations.m_253186_(-134.476300f, -0.572570f, -0.869349f), AnimationChannel.Interpolations.f_232229_)));
    }

    /**
     * The hoof has the fewest moving keyframes of the front segments, six. Its first component
     * goes from 163.978 to 163.88406 at 1.0 and to 164.05348 at 2.816667. The keyframes at 0.8 and
     * 1.2 share one value around the 1.0 low. Between 1.2 and 2.816667 there are no keyframes, so
     * that whole stretch is interpolated from those two points alone.
     */
    private static void addRestFrontHoofLRotation(AnimationDefinition.Builder builder) {
        builder.m_232279_(
                "front_hoof_l",
                new AnimationChannel(
                        AnimationChannel.Targets.f_232251_,
                        new Keyframe(0.000000f, KeyframeAnimations.m_253186_(163.978000f, -1.335959f, 1.467080f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.800000f, KeyframeAnimations.m_253186_(163.889000f, -1.301843f, 1.422266f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.000000f, KeyframeAnimations.m_253186_(163.884060f, -1.300080f, 1.420034f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.200000f, KeyframeAnimations.m_253186_(163.889000f, -1.301843f, 1.422266f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.816667f, KeyframeAnimations.m_253186_(164.053480f, -1.369943f, 1.515234f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(4.000000f, KeyframeAnimations.m_253186_(163.978000f, -1.335959f, 1.467080f), AnimationChannel.Interpolations.f_232229_)));
    }

    /**
     * The upper hind leg moves on all three components at once. The first goes 45.673622, then
     * 45.342007 at 1.25, then 46.05165 at 3.0. The second and third, near 18.74 and -19.32, shift
     * in step: the second moves up and down with the first, and the third moves the opposite way.
     * The low at 1.25, later than the front leg's low near 1.0, gives the hind limb a slight lag.
     */
    private static void addRestHindLegLRotation(AnimationDefinition.Builder builder) {
        builder.m_232279_(
                "hind_leg_l",
                new AnimationChannel(
                        AnimationChannel.Targets.f_232251_,
                        new Keyframe(0.000000f, KeyframeAnimations.m_253186_(45.673622f, 18.742810f, -19.319454f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.500000f, KeyframeAnimations.m_253186_(45.418360f, 18.450344f, -19.117151f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.700000f, KeyframeAnimations.m_253186_(45.353530f, 18.374834f, -19.064306f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.250000f, KeyframeAnimations.m_253186_(45.342007f, 18.361360f, -19.054852f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.150000f, KeyframeAnimations.m_253186_(45.760044f, 18.840063f, -19.385868f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.658333f, KeyframeAnimations.m_253186_(45.997250f, 19.102407f, -19.562782f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(3.000000f, KeyframeAnimations.m_253186_(46.051650f, 19.161627f, -19.602253f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(3.100000f, KeyframeAnimations.m_253186_(46.046867f, 19.156437f, -19.598800f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(3.550000f, KeyframeAnimations.m_253186_(45.916782f, 19.014168f, -19.503649f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(4.000000f, KeyframeAnimations.m_253186_(45.673622f, 18.742810f, -19.319454f), AnimationChannel.Interpolations.f_232229_)));
    }

    /**
     * The first two components move together. They go from -114.2962 and -30.175074 to -113.87772
     * and -29.754723 at 1.25, then to -114.73948 and -30.644476 at 3.0. The third stays near
     * -7.929 for the whole loop, varying by only about 0.003.
     */
    private static void addRestHindShinLRotation(AnimationDefinition.Builder builder) {
        builder.m_232279_(
                "hind_shin_l",
                new AnimationChannel(
                        AnimationChannel.Targets.f_232251_,
                        new Keyframe(0.000000f, KeyframeAnimations.m_253186_(-114.296200f, -30.175074f, -7.928894f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.200000f, KeyframeAnimations.m_253186_(-114.157170f, -30.033098f, -7.929527f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.500000f, KeyframeAnimations.m_253186_(-113.976670f, -29.852250f, -7.930804f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.700000f, KeyframeAnimations.m_253186_(-113.892750f, -29.769468f, -7.931564f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.250000f, KeyframeAnimations.m_253186_(-113.877720f, -29.754723f, -7.931711f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.591667f, KeyframeAnimations.m_253186_(-114.026146f, -29.901443f, -7.930405f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.516667f, KeyframeAnimations.m_253186_(-114.618770f, -30.514011f, -7.928703f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(3.000000f, KeyframeAnimations.m_253186_(-114.739480f, -30.644476f, -7.929127f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(3.100000f, KeyframeAnimations.m_253186_(-114.734085f, -30.638600f, -7.929102f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(3.550000f, KeyframeAnimations.m_253186_(-114.585260f, -30.478153f, -7.928635f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(4.000000f, KeyframeAnimations.m_253186_(-114.296200f, -30.175074f, -7.928894f), AnimationChannel.Interpolations.f_232229_)));
    }

    /**
     * This channel has the densest sampling, sixteen keyframes, with five of them 0.05 apart from
     * 2.95 to 3.15 around the peak at 3.0. The first component runs -30.426937, then -30.635698 at
     * 0.958333, then -30.244596 at 3.0. The second component has the largest swing here:
     * -44.10212, then -43.349926, then -44.868595, about 1.5 in total.
     */
    private static void addRestHindHoofLRotation(AnimationDefinition.Builder builder) {
        // The keyframes at 0.7 and 1.3 repeat the same values, and so do those at 2.95 and 3.05.
        // This places the two turning points near 1.0 and exactly on 3.0.
        builder.m_232279_(
                "hind_hoof_l",
                new AnimationChannel(
                        AnimationChannel.Targets.f_232251_,
                        new Keyframe(0.000000f, KeyframeAnimations.m_253186_(-30.426937f, -44.102120f, 13.150736f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.500000f, KeyframeAnimations.m_253186_(-30.572260f, -43.567772f, 13.242119f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.700000f, KeyframeAnimations.m_253186_(-30.612143f, -43.429855f, 13.266742f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.958333f, KeyframeAnimations.m_253186_(-30.635698f, -43.349926f, 13.281196f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.250000f, KeyframeAnimations.m_253186_(-30.619358f, -43.405250f, 13.271177f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.300000f, KeyframeAnimations.m_253186_(-30.612143f, -43.429855f, 13.266742f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.900000f, KeyframeAnimations.m_253186_(-30.457962f, -43.983353f, 13.170472f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.350000f, KeyframeAnimations.m_253186_(-30.328140f, -44.501045f, 13.087015f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.600000f, KeyframeAnimations.m_253186_(-30.277218f, -44.721252f, 13.053628f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.950000f, KeyframeAnimations.m_253186_(-30.245113f, -44.866215f, 13.032378f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(3.000000f, KeyframeAnimations.m_253186_(-30.244596f, -44.868595f, 13.032034f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(3.050000f, KeyframeAnimations.m_253186_(-30.245113f, -44.866215f, 13.032378f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(3.100000f, KeyframeAnimations.m_253186_(-30.246666f, -44.859080f, 13.033409f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(3.150000f, KeyframeAnimations.m_253186_(-30.249249f, -44.847250f, 13.035124f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(3.550000f, KeyframeAnimations.m_253186_(-30.305286f, -44.598488f, 13.072079f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(4.000000f, KeyframeAnimations.m_253186_(-30.426937f, -44.102120f, 13.150736f), AnimationChannel.Interpolations.f_232229_)));
    }

    /**
     * Mirror of the left front leg: same times and first components, with the second and third
     * components negated, so -1.16384 becomes 1.16384. Keep both sides in sync when editing, or
     * the two legs will move unevenly.
     */
    private static void addRestFrontLegRRotation(AnimationDefinition.Builder builder) {
        builder.m_232279_(
                "front_leg_r",
                new AnimationChannel(
                        AnimationChannel.Targets.f_232251_,
                        new Keyframe(0.000000f, KeyframeAnimations.m_253186_(80.482666f, 1.163840f, 1.234724f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.200000f, KeyframeAnimations.m_253186_(80.292854f, 1.156450f, 1.237111f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.500000f, KeyframeAnimations.m_253186_(80.050310f, 1.147357f, 1.239879f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.700000f, KeyframeAnimations.m_253186_(79.938995f, 1.143312f, 1.241043f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.958333f, KeyframeAnimations.m_253186_(79.874530f, 1.141005f, 1.241688f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.250000f, KeyframeAnimations.m_253186_(79.919140f, 1.142599f, 1.241244f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.800000f, KeyframeAnimations.m_253186_(80.292854f, 1.156450f, 1.237111f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.600000f, KeyframeAnimations.m_253186_(80.986210f, 1.184655f, 1.227418f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.950000f, KeyframeAnimations.m_253186_(81.104600f, 1.189812f, 1.225491f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(3.000000f, KeyframeAnimations.m_253186_(81.106544f, 1.189898f, 1.225459f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(3.100000f, KeyframeAnimations.m_253186_(81.098770f, 1.189556f, 1.225588f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(3.150000f, KeyframeAnimations.m_253186_(81.089100f, 1.189131f, 1.225748f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(3.550000f, KeyframeAnimations.m_253186_(80.886116f, 1.180374f, 1.228985f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(4.000000f, KeyframeAnimations.m_253186_(80.482666f, 1.163840f, 1.234724f), AnimationChannel.Interpolations.f_232229_)));
    }

    /**
     * Mirror of the left front shin, with the second and third components negated. At 1.0 this
     * gives (-133.77194, 0.501745, 0.861537) against the left side's (-133.77194, -0.501745,
     * -0.861537).
     */
    private static void addRestFrontShinRRotation(AnimationDefinition.Builder builder) {
        builder.m_232279_(
                "front_shin_r",
                new AnimationChannel(
                        AnimationChannel.Targets.f_232251_,
                        new Keyframe(0.000000f, KeyframeAnimations.m_253186_(-134.476300f, 0.572570f, 0.869349f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.500000f, KeyframeAnimations.m_253186_(-133.978350f, 0.522074f, 0.863859f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.950000f, KeyframeAnimations.m_253186_(-133.774110f, 0.501957f, 0.861562f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.000000f, KeyframeAnimations.m_253186_(-133.771940f, 0.501745f, 0.861537f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.050000f, KeyframeAnimations.m_253186_(-133.774110f, 0.501957f, 0.861562f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.400000f, KeyframeAnimations.m_253186_(-133.906540f, 0.514963f, 0.863054f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.650000f, KeyframeAnimations.m_253186_(-134.108400f, 0.535062f, 0.865308f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.850000f, KeyframeAnimations.m_253186_(-134.311970f, 0.555674f, 0.867555f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.600000f, KeyframeAnimations.m_253186_(-135.045410f, 0.632909f, 0.875421f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.650000f, KeyframeAnimations.m_253186_(-135.076080f, 0.636243f, 0.875742f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(3.050000f, KeyframeAnimations.m_253186_(-135.177490f, 0.647331f, 0.876798f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(3.300000f, KeyframeAnimations.m_253186_(-135.103040f, 0.639182f, 0.876023f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(3.500000f, KeyframeAnimations.m_253186_(-134.973750f, 0.625152f, 0.874669f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(4.000000f, KeyframeAnimations.m_253186_(-134.476300f, 0.572570f, 0.869349f), AnimationChannel.Interpolations.f_232229_)));
    }

    /**
     * Mirror of the left front hoof. The left side's signs are (+, -, +), so here they read (+, +,
     * -), for example 1.335959 and -1.46708 at the start and end.
     */
    private static void addRestFrontHoofRRotation(AnimationDefinition.Builder builder) {
        builder.m_232279_(
                "front_hoof_r",
                new AnimationChannel(
                        AnimationChannel.Targets.f_232251_,
                        new Keyframe(0.000000f, KeyframeAnimations.m_253186_(163.978000f, 1.335959f, -1.467080f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.800000f, KeyframeAnimations.m_253186_(163.889000f, 1.301843f, -1.422266f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.000000f, KeyframeAnimations.m_253186_(163.884060f, 1.300080f, -1.420034f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.200000f, KeyframeAnimations.m_253186_(163.889000f, 1.301843f, -1.422266f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.816667f, KeyframeAnimations.m_253186_(164.053480f, 1.369943f, -1.515234f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(4.000000f, KeyframeAnimations.m_253186_(163.978000f, 1.335959f, -1.467080f), AnimationChannel.Interpolations.f_232229_)));
    }

    /**
     * Mirror of the left hind leg. Here the second component is negative and the third positive,
     * for example -18.74281 and 19.319454 at 0 and 4.0.
     */
    private static void addRestHindLegRRotation(AnimationDefinition.Builder builder) {
        builder.m_232279_(
                "hind_leg_r",
                new AnimationChannel(
                        AnimationChannel.Targets.f_232251_,
                        new Keyframe(0.000000f, KeyframeAnimations.m_253186_(45.673622f, -18.742810f, 19.319454f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.500000f, KeyframeAnimations.m_253186_(45.418360f, -18.450344f, 19.117151f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.700000f, KeyframeAnimations.m_253186_(45.353530f, -18.374834f, 19.064306f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.250000f, KeyframeAnimations.m_253186_(45.342007f, -18.361360f, 19.054852f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.150000f, KeyframeAnimations.m_253186_(45.760044f, -18.840063f, 19.385868f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.658333f, KeyframeAnimations.m_253186_(45.997250f, -19.102407f, 19.562782f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(3.000000f, KeyframeAnimations.m_253186_(46.051650f, -19.161627f, 19.602253f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(3.100000f, KeyframeAnimations.m_253186_(46.046867f, -19.156437f, 19.598800f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(3.550000f, KeyframeAnimations.m_253186_(45.916782f, -19.014168f, 19.503649f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(4.000000f, KeyframeAnimations.m_253186_(45.673622f, -18.742810f, 19.319454f), AnimationChannel.Interpolations.f_232229_)));
    }

    /**
     * Mirror of the left hind shin. The second and third components flip sign, while the first
     * keeps the same -114.2962 start and the same turning points at 1.25 and 3.0.
     */
    private static void addRestHindShinRRotation(AnimationDefinition.Builder builder) {
        builder.m_232279_(
                "hind_shin_r",
                new AnimationChannel(
                        AnimationChannel.Targets.f_232251_,
                        new Keyframe(0.000000f, KeyframeAnimations.m_253186_(-114.296200f, 30.175074f, 7.928894f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.200000f, KeyframeAnimations.m_253186_(-114.157170f, 30.033098f, 7.929527f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.500000f, KeyframeAnimations.m_253186_(-113.976670f, 29.852250f, 7.930804f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.700000f, KeyframeAnimations.m_253186_(-113.892750f, 29.769468f, 7.931564f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.250000f, KeyframeAnimations.m_253186_(-113.877720f, 29.754723f, 7.931711f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.591667f, KeyframeAnimations.m_253186_(-114.026146f, 29.901443f, 7.930405f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.516667f, KeyframeAnimations.m_253186_(-114.618770f, 30.514011f, 7.928703f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(3.000000f, KeyframeAnimations.m_253186_(-114.739480f, 30.644476f, 7.929127f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(3.100000f, KeyframeAnimations.m_253186_(-114.734085f, 30.638600f, 7.929102f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(3.550000f, KeyframeAnimations.m_253186_(-114.585260f, 30.478153f, 7.928635f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(4.000000f, KeyframeAnimations.m_253186_(-114.296200f, 30.175074f, 7.928894f), AnimationChannel.Interpolations.f_232229_)));
    }

    /**
     * Mirror of the left hind hoof on the same sixteen times. Its second component swings between
     * 43.349926 at 0.958333 and 44.868595 at 3.0, the left side's values with the sign flipped.
     */
    private static void addRestHindHoofRRotation(AnimationDefinition.Builder builder) {
        builder.m_232279_(
                "hind_hoof_r",
                new AnimationChannel(
                        AnimationChannel.Targets.f_232251_,
                        new Keyframe(0.000000f, KeyframeAnimations.m_253186_(-30.426937f, 44.102120f, -13.150736f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.500000f, KeyframeAnimations.m_253186_(-30.572260f, 43.567772f, -13.242119f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.700000f, KeyframeAnimations.m_253186_(-30.612143f, 43.429855f, -13.266742f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.958333f, KeyframeAnimations.m_253186_(-30.635698f, 43.349926f, -13.281196f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.250000f, KeyframeAnimations.m_253186_(-30.619358f, 43.405250f, -13.271177f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.300000f, KeyframeAnimations.m_253186_(-30.612143f, 43.429855f, -13.266742f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.900000f, KeyframeAnimations.m_253186_(-30.457962f, 43.983353f, -13.170472f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.350000f, KeyframeAnimations.m_253186_(-30.328140f, 44.501045f, -13.087015f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.600000f, KeyframeAnimations.m_253186_(-30.277218f, 44.721252f, -13.053628f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.950000f, KeyframeAnimations.m_253186_(-30.245113f, 44.866215f, -13.032378f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(3.000000f, KeyframeAnimations.m_253186_(-30.244596f, 44.868595f, -13.032034f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(3.050000f, KeyframeAnimations.m_253186_(-30.245113f, 44.866215f, -13.032378f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(3.100000f, KeyframeAnimations.m_253186_(-30.246666f, 44.859080f, -13.033409f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(3.150000f, KeyframeAnimations.m_253186_(-30.249249f, 44.847250f, -13.035124f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(3.550000f, KeyframeAnimations.m_253186_(-30.305286f, 44.598488f, -13.072079f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(4.000000f, KeyframeAnimations.m_253186_(-30.426937f, 44.102120f, -13.150736f), AnimationChannel.Interpolations.f_232229_)));
    }

    /**
     * The first tail segment is fixed at (-25, -45, 0). Both keyframes are equal, so it holds
     * still across the loop while still appearing in the definition.
     */
    private static void addRestTail1Rotation(AnimationDefinition.Builder builder) {
        builder.m_232279_(
                "tail_1",
                new AnimationChannel(
                        AnimationChannel.Targets.f_232251_,
                        new Keyframe(0.0f, KeyframeAnimations.m_253186_(-25.0f, -45.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(4.0f, KeyframeAnimations.m_253186_(-25.0f, -45.0f, 0.0f), AnimationChannel.Interpolations.f_232229_)));
    }

    /**
     * The second tail segment holds one compound angle with all three components nonzero. The
     * start and end keyframes match, so looping never changes it.
     */
    private static void addRestTail2Rotation(AnimationDefinition.Builder builder) {
        builder.m_232279_(
                "tail_2",
                new AnimationChannel(
                        AnimationChannel.Targets.f_232251_,
                        new Keyframe(0.0f, KeyframeAnimations.m_253186_(52.521393f, -38.177550f, -21.509296f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(4.0f, KeyframeAnimations.m_253186_(52.521393f, -38.177550f, -21.509296f), AnimationChannel.Interpolations.f_232229_)));
    }

    /**
     * The third tail segment is another constant pose. Its first component of about -52 is close
     * in size but opposite in sign to the second segment's 52.521393.
     */
    private static void addRestTail3Rotation(AnimationDefinition.Builder builder) {
        builder.m_232279_(
                "tail_3",
                new AnimationChannel(
                        AnimationChannel.Targets.f_232251_,
                        new Keyframe(0.0f, KeyframeAnimations.m_253186_(-51.978767f, -37.158554f, 16.012896f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(4.0f, KeyframeAnimations.m_253186_(-51.978767f, -37.158554f, 16.012896f), AnimationChannel.Interpolations.f_232229_)));
    }

    /**
     * The last tail segment holds a fixed pose of (-10.076914, -28.292595, -15.612998). To animate
     * any tail segment, add keyframes between 0.0 and 4.0 and keep the end value equal to the
     * start value.
     */
    private static void addRestTail4Rotation(AnimationDefinition.Builder builder) {
        builder.m_232279_(
                "tail_4",
                new AnimationChannel(
                        AnimationChannel.Targets.f_232251_,
                        new Keyframe(0.0f, KeyframeAnimations.m_253186_(-10.076914f, -28.292595f, -15.612998f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(4.0f, KeyframeAnimations.m_253186_(-10.076914f, -28.292595f, -15.612998f), AnimationChannel.Interpolations.f_232229_)));
    }
}
