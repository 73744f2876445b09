/*
 * Builds one AnimationDefinition, once, and publishes it as DEATH. createDeath makes a builder
 * from the value 1.8f, hands that single builder to 25 private methods that each register one
 * keyframed channel under a part name string, and then finishes it. The builder is the only state
 * these methods share, and every keyframe value is a literal, so nothing is computed at run time.
 * Apart from root, each channel scales one common timing curve: where it has keys at those times,
 * it holds 0.08 of its final value at 0.3, 0.42 at 0.7 and all of it at 1.183333 (the two ear
 * channels only at 1.8), and it repeats that final value at 1.8. The right-side front channels
 * carry the left-side x values with z negated, and the hind pairs carry the same x values on both
 * sides.
 */
package com.teldavo.cultivation.client.model;

import net.minecraft.client.animation.AnimationChannel;
import net.minecraft.client.animation.AnimationDefinition;
import net.minecraft.client.animation.Keyframe;
import net.minecraft.client.animation.KeyframeAnimations;

/**
 * The class is final and its only constructor is private, so it can be neither subclassed nor
 * instantiated. DEATH is its one public member, and each private method is reached only through
 * createDeath.
 */
public final class QingxiaoYulinDeathAnimations {
    /**
     * The class initializer sets this field, and the JVM runs that initializer once before the
     * first read of DEATH. All 25 channels are therefore built eagerly at that point, and every
     * reader shares the one result. Static fields are initialized in textual order. A static
     * constant declared below this line and read inside createDeath would still hold its default
     * value (null or zero) when createDeath runs, so any such constant has to be declared above
     * DEATH.
     */
    public static final AnimationDefinition DEATH = createDeath();

    /**
     * The constructor is empty and private. The class only holds the DEATH constant and is never
     * instantiated, not even from inside the class.
     */
    private QingxiaoYulinDeathAnimations() {
    }

    /**
     * Creates one builder and passes that same instance through the 25 add methods in a fixed
     * sequence: root, body, neck, head, jaw, mane, ears, the left front and hind legs, the right
     * front and hind legs, then the tail segments. Only after that does it call m_232282_ on the
     * builder to get the AnimationDefinition it returns. Each add method takes the builder,
     * registers one channel on it and returns nothing. The builder is a local variable and is not
     * kept after the return, so any new add call has to go between its creation and the return
     * statement.
     */
    private static AnimationDefinition createDeath() {
        // The argument 1.8f equals the time of the last keyframe in every channel below, each of
        // which repeats its final value at exactly 1.8. If this number changes, those 1.8 keys
        // have to change with it to keep the two in step.
        AnimationDefinition.Builder builder = AnimationDefinition.Builder.m_232275_(1.8f);
        // Root is added first. It is the only channel whose values are not a multiple of the
        // shared fraction: its y value climbs before it falls, so scaling it like the other
        // channels would change its shape.
        addDeathRootPosition(builder);
        // Two channels go under the "body" key: this one with target f_232251_, and the next with
        // f_232250_. Each AnimationChannel carries its own target constant, so the two stay
        // distinct even though they share a name.
        addDeathBodyRotation(builder);
        // The body offset channel keeps x and z at 0 and moves y toward -0.54538 along the shared
        // fraction. For example, it stores -0.04363 at 0.3, which is 0.08 of the final value, and
        // -0.22906 at 0.7, which is 0.42 of it. It pairs the f_232250_ target with m_253126_
        // values, the same pairing root uses.
        addDeathBodyPosition(builder);
        addDeathNeckRotation(builder);
        addDeathHeadRotation(builder);
        // Jaw moves on x in the positive direction, opposite in sign to neck and head, and ends at
        // 9.0.
        addDeathJawRotation(builder);
        // Mane is the only channel that pairs a negative x with a positive z.
        addDeathManeRotation(builder);
        // The two ear channels are added back to back and carry identical data. They are the only
        // channels whose full value is stored only at 1.8.
        addDeathEarLRotation(builder);
        // ear_r's x ends at 8.0, the same as ear_l's. With y and z at 0 on both, there is no sign
        // to flip between the two sides.
        addDeathEarRRotation(builder);
        // The left front chain is added in the order leg, shin, hoof. The right front chain is
        // added later in the same order.
        addDeathFrontLegLRotation(builder);
        // The shin uses the front leg's key times, so every part in this chain changes pace at the
        // same instants.
        addDeathFrontShinLRotation(builder);
        // The hoof has the smallest swing in the left front chain: x ends at 11.52, against 32 for
        // the leg.
        addDeathFrontHoofLRotation(builder);
        // The left hind chain comes next: leg, shin, hoof. Their final x values, -33, 62 and -25,
        // alternate in sign.
        addDeathHindLegLRotation(builder);
        // Among the hind parts, only the two shin channels have a key at 0.016667.
        addDeathHindShinLRotation(builder);
        // hind_hoof_l is the last left-side channel. The right side follows in the same
        // front-then-hind, leg-shin-hoof order.
        addDeathHindHoofLRotation(builder);
        // The right front chain starts here. Each of its three channels has the same x as its left
        // twin and the opposite sign on z.
        addDeathFrontLegRRotation(builder);
        addDeathFrontShinRRotation(builder);
        addDeathFrontHoofRRotation(builder);
        // The right hind chain is the last group of legs added. Its methods are declared above the
        // left hind chain's in the class, but declaration order does not matter in Java: only the
        // order of these calls sets when each channel is added.
        addDeathHindLegRRotation(builder);
        addDeathHindShinRRotation(builder);
        addDeathHindHoofRRotation(builder);
        // The four tail segments are added in segment order, and all four end at y -1.6993.
        addDeathTail1Rotation(builder);
        addDeathTail2Rotation(builder);
        addDeathTail3Rotation(builder);
        // tail_4 is the last channel registered before the builder is finished.
        addDeathTail4Rotation(builder);
        // m_232282_ is called once, after all 25 channels are on the builder, and its result is
        // what DEATH ends up holding.
        return builder.m_232282_();
    }

    /**
     * Registers the "root" channel with the f_232250_ target and values built by
     * KeyframeAnimations.m_253126_, the same pairing the body offset uses. Every other channel
     * pairs f_232251_ with m_253186_. Only the y component is nonzero. The keyframes are passed as
     * an explicit Keyframe[], while most channels list them one by one. Both forms are accepted
     * because the AnimationChannel constructor takes its keyframes as a varargs parameter, which
     * takes either an array or a comma list.
     */
    private static void addDeathRootPosition(AnimationDefinition.Builder builder) {
        // The y value rises from 0 through 0.610704 at 0.1 to 2.089056 at 0.3, tops out at
        // 4.600087 at 0.55, and eases to 4.171612 at 0.7. It then crosses zero between 0.9
        // (0.424398) and 0.916667 (-0.344222), dips to -10.242678 at 1.133333, and settles back to
        // -10.086565 at 1.183333, about 0.156 above that low point. The value changes slowest
        // around 0.3 and 0.7, the same times where the other channels switch segments. Keys are
        // mostly 0.016667 apart, but nothing is stored between 0.1 and 0.15, 0.4 and 0.433333, or
        // 0.6 and 0.65; f_232229_ fills those spans.
        builder.m_232279_("root", new AnimationChannel(AnimationChannel.Targets.f_232250_, new Keyframe[]{new Keyframe(0.0f, KeyframeAnimations.m_253126_(0.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.016667f, KeyframeAnimations.m_253126_(0.0f, 0.021791f, 0.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.033333f, KeyframeAnimations.m_253126_(0.0f, 0.083506f, 0.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.05f, KeyframeAnimations.m_253126_(0.0f, 0.179337f, 0.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.066667f, KeyframeAnimations.m_253126_(0.0f, 0.303219f, 0.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.083333f, KeyframeAnimations.m_253126_(0.0f, 0.449019f, 0.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.1f, KeyframeAnimations.m_253126_(0.0f, 0.610704f, 0.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.15f, KeyframeAnimations.m_253126_(0.0f, 1.134844f, 0.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.166667f, KeyframeAnimations.m_253126_(0.0f, 1.305842f, 0.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.183333f, KeyframeAnimations.m_253126_(0.0f, 1.467784f, 0.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.2f, KeyframeAnimations.m_253126_(0.0f, 1.617079f, 0.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.216667f, KeyframeAnimations.m_253126_(0.0f, 1.750572f, 0.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.233333f, KeyframeAnimations.m_253126_(0.0f, 1.865471f, 0.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.25f, KeyframeAnimations.m_253126_(0.0f, 1.95924f, 0.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.266667f, KeyframeAnimations.m_253126_(0.0f, 2.029458f, 0.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.283333f, KeyframeAnimations.m_253126_(0.0f, 2.073643f, 0.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.3f, KeyframeAnimations.m_253126_(0.0f, 2.089056f, 0.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.316667f, KeyframeAnimations.m_253126_(0.0f, 2.126013f, 0.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.333333f, KeyframeAnimations.m_253126_(0.0f, 2.230749f, 0.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.35f, KeyframeAnimations.m_253126_(0.0f, 2.39182f, 0.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.366667f, KeyframeAnimations.m_253126_(0.0f, 2.595619f, 0.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.383333f, KeyframeAnimations.m_253126_(0.0f, 2.827321f, 0.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.4f, KeyframeAnimations.m_253126_(0.0f, 3.071756f, 0.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.433333f, KeyframeAnimations.m_253126_(0.0f, 3.555817f, 0.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.45f, KeyframeAnimations.m_253126_(0.0f, 3.805969f, 0.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.466667f, KeyframeAnimations.m_253126_(0.0f, 4.031101f, 0.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.483333f, KeyframeAnimations.m_253126_(0.0f, 4.223823f, 0.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.5f, KeyframeAnimations.m_253126_(0.0f, 4.378891f, 0.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.516667f, KeyframeAnimations.m_253126_(0.0f, 4.493342f, 0.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.533333f, KeyframeAnimations.m_253126_(0.0f, 4.566535f, 0.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.55f, KeyframeAnimations.m_253126_(0.0f, 4.600087f, 0.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.566667f, KeyframeAnimations.m_253126_(0.0f, 4.597728f, 0.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.583333f, KeyframeAnimations.m_253126_(0.0f, 4.565049f, 0.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.6f, KeyframeAnimations.m_253126_(0.0f, 4.50919f, 0.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.65f, KeyframeAnimations.m_253126_(0.0f, 4.288518f, 0.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.666667f, KeyframeAnimations.m_253126_(0.0f, 4.227387f, 0.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.683333f, KeyframeAnimations.m_253126_(0.0f, 4.186327f, 0.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.7f, KeyframeAnimations.m_253126_(0.0f, 4.171612f, 0.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.716667f, KeyframeAnimations.m_253126_(0.0f, 4.153772f, 0.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.733333f, KeyframeAnimations.m_253126_(0.0f, 4.09994f, 0.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.75f, KeyframeAnimations.m_253126_(0.0f, 4.007234f, 0.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.766667f, KeyframeAnimations.m_253126_(0.0f, 3.870332f, 0.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.783333f, KeyframeAnimations.m_253126_(0.0f, 3.682427f, 0.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.8f, KeyframeAnimations.m_253126_(0.0f, 3.436109f, 0.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.816667f, KeyframeAnimations.m_253126_(0.0f, 3.124176f, 0.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.833333f, KeyframeAnimations.m_253126_(0.0f, 2.740356f, 0.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.85f, KeyframeAnimations.m_253126_(0.0f, 2.279924f, 0.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.866667f, KeyframeAnimations.m_253126_(0.0f, 1.740195f, 0.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.883333f, KeyframeAnimations.m_253126_(0.0f, 1.120898f, 0.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.9f, KeyframeAnimations.m_253126_(0.0f, 0.424398f, 0.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.916667f, KeyframeAnimations.m_253126_(0.0f, -0.344222f, 0.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.933333f, KeyframeAnimations.m_253126_(0.0f, -1.177209f, 0.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.95f, KeyframeAnimations.m_253126_(0.0f, -2.064328f, 0.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.966667f, KeyframeAnimations.m_253126_(0.0f, -2.993152f, 0.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.983333f, KeyframeAnimations.m_253126_(0.0f, -3.949443f, 0.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.0f, KeyframeAnimations.m_253126_(0.0f, -4.917582f, 0.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.016667f, KeyframeAnimations.m_253126_(0.0f, -5.881033f, 0.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.033333f, KeyframeAnimations.m_253126_(0.0f, -6.822787f, 0.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.05f, KeyframeAnimations.m_253126_(0.0f, -7.725783f, 0.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.066667f, KeyframeAnimations.m_253126_(0.0f, -8.473469f, 0.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.083333f, KeyframeAnimations.m_253126_(0.0f, -9.128529f, 0.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.1f, KeyframeAnimations.m_253126_(0.0f, -9.710394f, 0.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.116667f, KeyframeAnimations.m_253126_(0.0f, -10.105248f, 0.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.133333f, KeyframeAnimations.m_253126_(0.0f, -10.242678f, 0.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.15f, KeyframeAnimations.m_253126_(0.0f, -10.210413f, 0.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.166667f, KeyframeAnimations.m_253126_(0.0f, -10.111556f, 0.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.183333f, KeyframeAnimations.m_253126_(0.0f, -10.086565f, 0.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.8f, KeyframeAnimations.m_253126_(0.0f, -10.086565f, 0.0f), AnimationChannel.Interpolations.f_232229_)}));
    }

    /**
     * Registers a "body" channel with target f_232251_ and values from m_253186_. It is the
     * partner of the offset channel that addDeathBodyPosition adds under the same key. x and z
     * move together at a fixed ratio: x is z divided by 41 at every key, for example 0.16 against
     * 6.56 at 0.3 and 2.0 against 82.0 at the end, while y stays 0. Editing one of x or z without
     * the other breaks that proportion.
     */
    private static void addDeathBodyRotation(AnimationDefinition.Builder builder) {
        // z shows the common timing curve most clearly when read as a fraction of 82.0. It stores
        // 0.058491 at 0.016667 (0.000713), 6.56 at 0.3 (0.08), 25.618593 at 0.55 (0.31242), 34.44
        // at 0.7 (0.42), 66.95172 at 1.0 (0.81648) and 81.46588 at 1.15 (0.99349). Between 0.3 and
        // 0.7 the curve is symmetric about 0.25 at 0.5, so the 0.45 and 0.55 fractions add up to
        // 0.5 (0.187578 + 0.312422). The final 82.0 is stored at 1.183333 and again at 1.8.
        builder.m_232279_("body", new AnimationChannel(AnimationChannel.Targets.f_232251_, new Keyframe[]{new Keyframe(0.0f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.016667f, KeyframeAnimations.m_253186_(0.001427f, 0.0f, 0.058491f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.05f, KeyframeAnimations.m_253186_(0.011852f, 0.0f, 0.485926f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.066667f, KeyframeAnimations.m_253186_(0.020192f, 0.0f, 0.827874f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.1f, KeyframeAnimations.m_253186_(0.041481f, 0.0f, 1.700741f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.2f, KeyframeAnimations.m_253186_(0.118518f, 0.0f, 4.859259f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.233333f, KeyframeAnimations.m_253186_(0.139808f, 0.0f, 5.732126f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.25f, KeyframeAnimations.m_253186_(0.148148f, 0.0f, 6.074074f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.283333f, KeyframeAnimations.m_253186_(0.158573f, 0.0f, 6.501509f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.3f, KeyframeAnimations.m_253186_(0.16f, 0.0f, 6.56f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.316667f, KeyframeAnimations.m_253186_(0.163443f, 0.0f, 6.701175f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.333333f, KeyframeAnimations.m_253186_(0.17338f, 0.0f, 7.108565f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.35f, KeyframeAnimations.m_253186_(0.189219f, 0.0f, 7.757969f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.366667f, KeyframeAnimations.m_253186_(0.21037f, 0.0f, 8.625185f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.383333f, KeyframeAnimations.m_253186_(0.236244f, 0.0f, 9.686013f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.4f, KeyframeAnimations.m_253186_(0.26625f, 0.0f, 10.91625f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.416667f, KeyframeAnimations.m_253186_(0.299797f, 0.0f, 12.291696f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.45f, KeyframeAnimations.m_253186_(0.375156f, 0.0f, 15.381406f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.55f, KeyframeAnimations.m_253186_(0.624844f, 0.0f, 25.618593f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.583333f, KeyframeAnimations.m_253186_(0.700202f, 0.0f, 28.708303f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.6f, KeyframeAnimations.m_253186_(0.73375f, 0.0f, 30.08375f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.616667f, KeyframeAnimations.m_253186_(0.763756f, 0.0f, 31.313988f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.633333f, KeyframeAnimations.m_253186_(0.78963f, 0.0f, 32.374817f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.65f, KeyframeAnimations.m_253186_(0.810781f, 0.0f, 33.24203f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.666667f, KeyframeAnimations.m_253186_(0.82662f, 0.0f, 33.891434f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.683333f, KeyframeAnimations.m_253186_(0.836557f, 0.0f, 34.298824f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.7f, KeyframeAnimations.m_253186_(0.84f, 0.0f, 34.44f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.716667f, KeyframeAnimations.m_253186_(0.844098f, 0.0f, 34.60804f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.733333f, KeyframeAnimations.m_253186_(0.856005f, 0.0f, 35.096222f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.75f, KeyframeAnimations.m_253186_(0.875138f, 0.0f, 35.880665f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.766667f, KeyframeAnimations.m_253186_(0.900914f, 0.0f, 36.93747f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.783333f, KeyframeAnimations.m_253186_(0.93275f, 0.0f, 38.24275f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.8f, KeyframeAnimations.m_253186_(0.970064f, 0.0f, 39.77261f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.816667f, KeyframeAnimations.m_253186_(1.012272f, 0.0f, 41.50316f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.833333f, KeyframeAnimations.m_253186_(1.058793f, 0.0f, 43.410507f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.85f, KeyframeAnimations.m_253186_(1.109043f, 0.0f, 45.47076f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.866667f, KeyframeAnimations.m_253186_(1.16244f, 0.0f, 47.66003f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.9f, KeyframeAnimations.m_253186_(1.276343f, 0.0f, 52.330048f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.95f, KeyframeAnimations.m_253186_(1.456229f, 0.0f, 59.70539f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.983333f, KeyframeAnimations.m_253186_(1.575376f, 0.0f, 64.59043f), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.0f, KeyframeAnimations.m_253186_(1.632969f, 0.0f, 66.95172f), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.016667f, KeyframeAnimations.m_253186_(1.688463f, 0.0f, 69.227f), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.033333f, KeyframeAnimations.m_253186_(1.741277f, 0.0f, 71.39237f), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.05f, KeyframeAnimations.m_253186_(1.790828f, 0.0f, 73.42396f), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.066667f, KeyframeAnimations.m_253186_(1.836533f, 0.0f, 75.29786f), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.083333f, KeyframeAnimations.m_253186_(1.877809f, 0.0f, 76.99018f), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.1f, KeyframeAnimations.m_253186_(1.914074f, 0.0f, 78.477036f), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.116667f, KeyframeAnimations.m_253186_(1.944745f, 0.0f, 79.734535f), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.133333f, KeyframeAnimations.m_253186_(1.969238f, 0.0f, 80.73878f), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.15f, KeyframeAnimations.m_253186_(1.986973f, 0.0f, 81.46588f), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.166667f, KeyframeAnimations.m_253186_(1.997364f, 0.0f, 81.891945f), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.183333f, KeyframeAnimations.m_253186_(2.0f, 0.0f, 82.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.8f, KeyframeAnimations.m_253186_(2.0f, 0.0f, 82.0f), AnimationChannel.Interpolations.f_232229_)}));
    }

    /**
     * Registers "jaw" with x only, ending at 9.0, using the same target and value factory as the
     * other f_232251_ channels. Its keys are mostly 0.05 apart, with 0.1 gaps after 0.1, 0.45,
     * 0.65 and 0.9. The keyframes are listed directly as varargs rather than in an array.
     */
    private static void addDeathJawRotation(AnimationDefinition.Builder builder) {
        // Each value is 9.0 times the shared fraction at the same time: 0.72 at 0.3 is 9 × 0.08,
        // and 2.811797 at 0.55 is 9 × 0.31242. There is no key at 0.7, so the value there is
        // whatever f_232229_ produces between 3.648516 at 0.65 and 3.938122 at 0.75. It is not
        // pinned at the 3.78 (9 × 0.42) that other channels store at that time.
        builder.m_232279_("jaw",
                new AnimationChannel(AnimationChannel.Targets.f_232251_,
                        new Keyframe(0f, KeyframeAnimations.m_253186_(0f, 0f, 0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.05f, KeyframeAnimations.m_253186_(0.053333f, 0f, 0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.1f, KeyframeAnimations.m_253186_(0.186667f, 0f, 0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.2f, KeyframeAnimations.m_253186_(0.533333f, 0f, 0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.25f, KeyframeAnimations.m_253186_(0.666667f, 0f, 0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.3f, KeyframeAnimations.m_253186_(0.72f, 0f, 0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.35f, KeyframeAnimations.m_253186_(0.851484f, 0f, 0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.4f, KeyframeAnimations.m_253186_(1.198125f, 0f, 0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.45f, KeyframeAnimations.m_253186_(1.688203f, 0f, 0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.55f, KeyframeAnimations.m_253186_(2.811797f, 0f, 0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.6f, KeyframeAnimations.m_253186_(3.301875f, 0f, 0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.65f, KeyframeAnimations.m_253186_(3.648516f, 0f, 0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.75f, KeyframeAnimations.m_253186_(3.938122f, 0f, 0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.8f, KeyframeAnimations.m_253186_(4.365286f, 0f, 0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.85f, KeyframeAnimations.m_253186_(4.990693f, 0f, 0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.9f, KeyframeAnimations.m_253186_(5.743542f, 0f, 0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1f, KeyframeAnimations.m_253186_(7.348359f, 0f, 0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.05f, KeyframeAnimations.m_253186_(8.058727f, 0f, 0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.1f, KeyframeAnimations.m_253186_(8.613333f, 0f, 0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.15f, KeyframeAnimations.m_253186_(8.941377f, 0f, 0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.183333f, KeyframeAnimations.m_253186_(9f, 0f, 0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.8f, KeyframeAnimations.m_253186_(9f, 0f, 0f), AnimationChannel.Interpolations.f_232229_)
                ));
    }

    /**
     * Registers "mane" with x and z moving in opposite directions at a fixed ratio. x is always
     * -0.4 times z, from (-0.64, 0, 1.6) at 0.3 to (-8, 0, 20) at the end, and y stays 0. Keep
     * that ratio when changing either component, or the two drift apart part-way through the
     * animation.
     */
    private static void addDeathManeRotation(AnimationDefinition.Builder builder) {
        // At 0.7 the key holds (-3.36, 0, 8.4), which is (-8, 0, 20) × 0.42. At 0.55 it holds
        // (-2.499375, 0, 6.248437), 0.31242 of the final pair. Mane stores extra keys around 0.3
        // and 0.7 (0.316667, 0.683333, 0.716667), but it starts with a 0.05 step and has no key at
        // 0.016667.
        builder.m_232279_("mane",
                new AnimationChannel(AnimationChannel.Targets.f_232251_,
                        new Keyframe(0f, KeyframeAnimations.m_253186_(0f, 0f, 0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.05f, KeyframeAnimations.m_253186_(-0.047407f, 0f, 0.118518f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.1f, KeyframeAnimations.m_253186_(-0.165926f, 0f, 0.414815f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.2f, KeyframeAnimations.m_253186_(-0.474074f, 0f, 1.185185f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.25f, KeyframeAnimations.m_253186_(-0.592593f, 0f, 1.481481f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.3f, KeyframeAnimations.m_253186_(-0.64f, 0f, 1.6f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.316667f, KeyframeAnimations.m_253186_(-0.653773f, 0f, 1.634433f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.35f, KeyframeAnimations.m_253186_(-0.756875f, 0f, 1.892187f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.4f, KeyframeAnimations.m_253186_(-1.065f, 0f, 2.6625f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.45f, KeyframeAnimations.m_253186_(-1.500625f, 0f, 3.751562f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.55f, KeyframeAnimations.m_253186_(-2.499375f, 0f, 6.248437f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.6f, KeyframeAnimations.m_253186_(-2.935f, 0f, 7.3375f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.65f, KeyframeAnimations.m_253186_(-3.243125f, 0f, 8.107812f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.683333f, KeyframeAnimations.m_253186_(-3.346227f, 0f, 8.365567f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.7f, KeyframeAnimations.m_253186_(-3.36f, 0f, 8.4f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.716667f, KeyframeAnimations.m_253186_(-3.376394f, 0f, 8.440985f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.75f, KeyframeAnimations.m_253186_(-3.500553f, 0f, 8.751382f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.766667f, KeyframeAnimations.m_253186_(-3.603656f, 0f, 9.009139f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.8f, KeyframeAnimations.m_253186_(-3.880255f, 0f, 9.700637f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.85f, KeyframeAnimations.m_253186_(-4.436172f, 0f, 11.09043f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.9f, KeyframeAnimations.m_253186_(-5.10537f, 0f, 12.763426f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1f, KeyframeAnimations.m_253186_(-6.531875f, 0f, 16.329687f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.05f, KeyframeAnimations.m_253186_(-7.163313f, 0f, 17.908283f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.1f, KeyframeAnimations.m_253186_(-7.656296f, 0f, 19.140741f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.133333f, KeyframeAnimations.m_253186_(-7.876954f, 0f, 19.692385f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.15f, KeyframeAnimations.m_253186_(-7.947891f, 0f, 19.869726f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.183333f, KeyframeAnimations.m_253186_(-8f, 0f, 20f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.8f, KeyframeAnimations.m_253186_(-8f, 0f, 20f), AnimationChannel.Interpolations.f_232229_)
                ));
    }

    /**
     * Registers "ear_l" with x only, ending at 8.0. Unlike the other scaled channels, it has no
     * key at 1.183333. The last step before the end is 7.947891 at 1.15 (0.99349 of 8), and the
     * full 8.0 appears only at 1.8. The remaining 0.052109 is therefore spread across 0.65 instead
     * of 0.033333.
     */
    private static void addDeathEarLRotation(AnimationDefinition.Builder builder) {
        // Values are 8.0 times the shared fraction: 0.64 at 0.3 (8 × 0.08) and 2.499375 at 0.55 (8
        // × 0.31242). Nothing is stored between 0.05 and 0.2, so the early rise to 0.474074 at 0.2
        // comes from f_232229_ working across that single wide gap.
        builder.m_232279_("ear_l",
                new AnimationChannel(AnimationChannel.Targets.f_232251_,
                        new Keyframe(0f, KeyframeAnimations.m_253186_(0f, 0f, 0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.05f, KeyframeAnimations.m_253186_(0.047407f, 0f, 0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.2f, KeyframeAnimations.m_253186_(0.474074f, 0f, 0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.25f, KeyframeAnimations.m_253186_(0.592593f, 0f, 0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.3f, KeyframeAnimations.m_253186_(0.64f, 0f, 0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.35f, KeyframeAnimations.m_253186_(0.756875f, 0f, 0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.4f, KeyframeAnimations.m_253186_(1.065f, 0f, 0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.45f, KeyframeAnimations.m_253186_(1.500625f, 0f, 0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.55f, KeyframeAnimations.m_253186_(2.499375f, 0f, 0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.6f, KeyframeAnimations.m_253186_(2.935f, 0f, 0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.65f, KeyframeAnimations.m_253186_(3.243125f, 0f, 0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.75f, KeyframeAnimations.m_253186_(3.500553f, 0f, 0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.8f, KeyframeAnimations.m_253186_(3.880255f, 0f, 0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.85f, KeyframeAnimations.m_253186_(4.436172f, 0f, 0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.9f, KeyframeAnimations.m_253186_(5.10537f, 0f, 0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1f, KeyframeAnimations.m_253186_(6.531875f, 0f, 0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.05f, KeyframeAnimations.m_253186_(7.163313f, 0f, 0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.1f, KeyframeAnimations.m_253186_(7.656296f, 0f, 0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.15f, KeyframeAnimations.m_253186_(7.947891f, 0f, 0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.8f, KeyframeAnimations.m_253186_(8f, 0f, 0f), AnimationChannel.Interpolations.f_232229_)
                ));
    }

    /**
     * Registers "ear_r" with the same times and x values as ear_l, and no y or z to negate, so
     * both ears move identically. The two channels are separate literals, so an edit to one is not
     * carried to the other.
     */
    private static void addDeathEarRRotation(AnimationDefinition.Builder builder) {
        // As with ear_l, there are no keys at 0.1, 0.7, 0.95 or 1.183333. The 0.75 value,
        // 3.500553, is 8 × 0.43757, the same fraction jaw stores at 0.75 (3.938122 / 9).
        builder.m_232279_("ear_r",
                new AnimationChannel(AnimationChannel.Targets.f_232251_,
                        new Keyframe(0f, KeyframeAnimations.m_253186_(0f, 0f, 0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.05f, KeyframeAnimations.m_253186_(0.047407f, 0f, 0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.2f, KeyframeAnimations.m_253186_(0.474074f, 0f, 0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.25f, KeyframeAnimations.m_253186_(0.592593f, 0f, 0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.3f, KeyframeAnimations.m_253186_(0.64f, 0f, 0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.35f, KeyframeAnimations.m_253186_(0.756875f, 0f, 0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.4f, KeyframeAnimations.m_253186_(1.065f, 0f, 0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.45f, KeyframeAnimations.m_253186_(1.500625f, 0f, 0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.55f, KeyframeAnimations.m_253186_(2.499375f, 0f, 0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.6f, KeyframeAnimations.m_253186_(2.935f, 0f, 0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.65f, KeyframeAnimations.m_253186_(3.243125f, 0f, 0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.75f, KeyframeAnimations.m_253186_(3.500553f, 0f, 0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.8f, KeyframeAnimations.m_253186_(3.880255f, 0f, 0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.85f, KeyframeAnimations.m_253186_(4.436172f, 0f, 0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.9f, KeyframeAnimations.m_253186_(5.10537f, 0f, 0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1f, KeyframeAnimations.m_253186_(6.531875f, 0f, 0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.05f, KeyframeAnimations.m_253186_(7.163313f, 0f, 0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.1f, KeyframeAnimations.m_253186_(7.656296f, 0f, 0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.15f, KeyframeAnimations.m_253186_(7.947891f, 0f, 0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.8f, KeyframeAnimations.m_253186_(8f, 0f, 0f), AnimationChannel.Interpolations.f_232229_)
                ));
    }

    /**
     * Registers "front_leg_l" with x and z. x ends at 32 and z at 10, so z stays 0.3125 of x at
     * every key (0.8 against 2.56 at 0.3). The left shin and hoof literals equal 0.6 and 0.36 of
     * these numbers, and the right front leg equals them with z negated. None of that is computed,
     * so edits here do not reach those channels.
     */
    private static void addDeathFrontLegLRotation(AnimationDefinition.Builder builder) {
        // At 0.55 the key is (9.9975, 0, 3.124219), which is (32, 0, 10) × 0.31242. At 1.0, x is
        // 26.1275 = 32 × 0.81648. Keys are packed more tightly around 0.3, around 0.7 and just
        // before 1.183333, and are 0.05 or 0.1 apart elsewhere.
        builder.m_232279_("front_leg_l",
                new AnimationChannel(AnimationChannel.Targets.f_232251_,
                        new Keyframe(0f, KeyframeAnimations.m_253186_(0f, 0f, 0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.05f, KeyframeAnimations.m_253186_(0.18963f, 0f, 0.059259f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.1f, KeyframeAnimations.m_253186_(0.663704f, 0f, 0.207407f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.2f, KeyframeAnimations.m_253186_(1.896296f, 0f, 0.592593f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.25f, KeyframeAnimations.m_253186_(2.37037f, 0f, 0.740741f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.3f, KeyframeAnimations.m_253186_(2.56f, 0f, 0.8f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.316667f, KeyframeAnimations.m_253186_(2.615093f, 0f, 0.817216f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.35f, KeyframeAnimations.m_253186_(3.0275f, 0f, 0.946094f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.366667f, KeyframeAnimations.m_253186_(3.365926f, 0f, 1.051852f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.4f, KeyframeAnimations.m_253186_(4.26f, 0f, 1.33125f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.45f, KeyframeAnimations.m_253186_(6.0025f, 0f, 1.875781f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.55f, KeyframeAnimations.m_253186_(9.9975f, 0f, 3.124219f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.6f, KeyframeAnimations.m_253186_(11.74f, 0f, 3.66875f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.633333f, KeyframeAnimations.m_253186_(12.634074f, 0f, 3.948148f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.65f, KeyframeAnimations.m_253186_(12.9725f, 0f, 4.053906f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.683333f, KeyframeAnimations.m_253186_(13.384907f, 0f, 4.182784f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.7f, KeyframeAnimations.m_253186_(13.44f, 0f, 4.2f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.716667f, KeyframeAnimations.m_253186_(13.505576f, 0f, 4.220492f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.733333f, KeyframeAnimations.m_253186_(13.696087f, 0f, 4.280027f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.75f, KeyframeAnimations.m_253186_(14.002211f, 0f, 4.375691f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.766667f, KeyframeAnimations.m_253186_(14.414623f, 0f, 4.50457f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.8f, KeyframeAnimations.m_253186_(15.521019f, 0f, 4.850318f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.816667f, KeyframeAnimations.m_253186_(16.196356f, 0f, 5.061361f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.85f, KeyframeAnimations.m_253186_(17.744688f, 0f, 5.545215f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.9f, KeyframeAnimations.m_253186_(20.42148f, 0f, 6.381713f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.95f, KeyframeAnimations.m_253186_(23.299664f, 0f, 7.281145f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1f, KeyframeAnimations.m_253186_(26.1275f, 0f, 8.164844f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.05f, KeyframeAnimations.m_253186_(28.653252f, 0f, 8.954141f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.083333f, KeyframeAnimations.m_253186_(30.044949f, 0f, 9.389047f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.1f, KeyframeAnimations.m_253186_(30.625185f, 0f, 9.57037f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.133333f, KeyframeAnimations.m_253186_(31.507814f, 0f, 9.846192f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.15f, KeyframeAnimations.m_253186_(31.791563f, 0f, 9.934863f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.166667f, KeyframeAnimations.m_253186_(31.957832f, 0f, 9.986823f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.183333f, KeyframeAnimations.m_253186_(32f, 0f, 10f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.8f, KeyframeAnimations.m_253186_(32f, 0f, 10f), AnimationChannel.Interpolations.f_232229_)
                ));
    }

// Adds the death animation rotation channels for the hind leg, hind shin and hind hoof
// on the right side.
    private static void addDeathHindLegRRotation(AnimationDefinition.Builder builder) {
        // Registers only the "hind_leg_r" part. Its shin and hoof are added by the two methods
        // that follow, each through its own call from createDeath. Only x moves, in the negative
        // direction, from 0 to -33 at 1.183333: -2.64 at 0.3 is -33 × 0.08, -13.86 at 0.7 is -33 ×
        // 0.42, and -26.943983 at 1.0 is -33 × 0.81648. y and z stay 0, which is why the left hind
        // leg can carry the same numbers without any sign change.
        builder.m_232279_(
                "hind_leg_r",
                new AnimationChannel(
                        AnimationChannel.Targets.f_232251_,
                        new Keyframe(
                                0.0F,
                                KeyframeAnimations.m_253186_(
                                        0.0F,
                                        0.0F,
                                        0.0F
                                ),
                                AnimationChannel.Interpolations.f_232229_
                        ),
                        new Keyframe(
                                0.05F,
                                KeyframeAnimations.m_253186_(
                                        -0.195556F,
                                        0.0F,
                                        0.0F
                                ),
                                AnimationChannel.Interpolations.f_232229_
                        ),
                        new Keyframe(
                                0.1F,
                                KeyframeAnimations.m_253186_(
                                        -0.684444F,
                                        0.0F,
                                        0.0F
                                ),
                                AnimationChannel.Interpolations.f_232229_
                        ),
                        new Keyframe(
                                0.2F,
                                KeyframeAnimations.m_253186_(
                                        -1.955556F,
                                        0.0F,
                                        0.0F
                                ),
                                AnimationChannel.Interpolations.f_232229_
                        ),
                        new Keyframe(
                                0.25F,
                                KeyframeAnimations.m_253186_(
                                        -2.444444F,
                                        0.0F,
                                        0.0F
                                ),
                                AnimationChannel.Interpolations.f_232229_
                        ),
                        new Keyframe(
                                0.3F,
                                KeyframeAnimations.m_253186_(
                                        -2.64F,
                                        0.0F,
                                        0.0F
                                ),
                                AnimationChannel.Interpolations.f_232229_
                        ),
                        new Keyframe(
                                0.316667F,
                                KeyframeAnimations.m_253186_(
                                        -2.696814F,
                                        0.0F,
                                        0.0F
                                ),
                                AnimationChannel.Interpolations.f_232229_
                        ),
                        new Keyframe(
                                0.35F,
                                KeyframeAnimations.m_253186_(
                                        -3.122109F,
                                        0.0F,
                                        0.0F
                                ),
                                AnimationChannel.Interpolations.f_232229_
                        ),
                        new Keyframe(
                                0.366667F,
                                KeyframeAnimations.m_253186_(
                                        -3.471111F,
                                        0.0F,
                                        0.0F
                                ),
                                AnimationChannel.Interpolations.f_232229_
                        ),
                        new Keyframe(
                                0.4F,
                                KeyframeAnimations.m_253186_(
                                        -4.393125F,
                                        0.0F,
                                        0.0F
                                ),
                                AnimationChannel.Interpolations.f_232229_
                        ),
                        new Keyframe(
                                0.45F,
                                KeyframeAnimations.m_253186_(
                                        -6.190078F,
                                        0.0F,
                                        0.0F
                                ),
                                AnimationChannel.Interpolations.f_232229_
                        ),
                        new Keyframe(
                                0.55F,
                                KeyframeAnimations.m_253186_(
                                        -10.309922F,
                                        0.0F,
                                        0.0F
                                ),
                                AnimationChannel.Interpolations.f_232229_
                        ),
                        new Keyframe(
                                0.6F,
                                KeyframeAnimations.m_253186_(
                                        -12.106875F,
                                        0.0F,
                                        0.0F
                                ),
                                AnimationChannel.Interpolations.f_232229_
                        ),
                        new Keyframe(
                                0.633333F,
                                KeyframeAnimations.m_253186_(
                                        -13.028889F,
                                        0.0F,
                                        0.0F
                                ),
                                AnimationChannel.Interpolations.f_232229_
                        ),
                        new Keyframe(
                                0.65F,
                                KeyframeAnimations.m_253186_(
                                        -13.377891F,
                                        0.0F,
                                        0.0F
                                ),
                                AnimationChannel.Interpolations.f_232229_
                        ),
                        new Keyframe(
                                0.683333F,
                                KeyframeAnimations.m_253186_(
                                        -13.803186F,
                                        0.0F,
                                        0.0F
                                ),
                                AnimationChannel.Interpolations.f_232229_
                        ),
                        new Keyframe(
                                0.7F,
                                KeyframeAnimations.m_253186_(
                                        -13.86F,
                                        0.0F,
                                        0.0F
                                ),
                                AnimationChannel.Interpolations.f_232229_
                        ),
                        new Keyframe(
                                0.716667F,
                                KeyframeAnimations.m_253186_(
                                        -13.927625F,
                                        0.0F,
                                        0.0F
                                ),
                                AnimationChannel.Interpolations.f_232229_
                        ),
                        new Keyframe(
                                0.733333F,
                                KeyframeAnimations.m_253186_(
                                        -14.12409F,
                                        0.0F,
                                        0.0F
                                ),
                                AnimationChannel.Interpolations.f_232229_
                        ),
                        new Keyframe(
                                0.75F,
                                KeyframeAnimations.m_253186_(
                                        -14.43978F,
                                        0.0F,
                                        0.0F
                                ),
                                AnimationChannel.Interpolations.f_232229_
                        ),
                        new Keyframe(
                                0.766667F,
                                KeyframeAnimations.m_253186_(
                                        -14.86508F,
                                        0.0F,
                                        0.0F
                                ),
                                AnimationChannel.Interpolations.f_232229_
                        ),
                        new Keyframe(
                                0.8F,
                                KeyframeAnimations.m_253186_(
                                        -16.00605F,
                                        0.0F,
                                        0.0F
                                ),
                                AnimationChannel.Interpolations.f_232229_
                        ),
                        new Keyframe(
                                0.816667F,
                                KeyframeAnimations.m_253186_(
                                        -16.702492F,
                                        0.0F,
                                        0.0F
                                ),
                                AnimationChannel.Interpolations.f_232229_
                        ),
                        new Keyframe(
                                0.85F,
                                KeyframeAnimations.m_253186_(
                                        -18.29921F,
                                        0.0F,
                                        0.0F
                                ),
                                AnimationChannel.Interpolations.f_232229_
                        ),
                        new Keyframe(
                                0.9F,
                                KeyframeAnimations.m_253186_(
                                        -21.059652F,
                                        0.0F,
                                        0.0F
                                ),
                                AnimationChannel.Interpolations.f_232229_
                        ),
                        new Keyframe(
                                0.95F,
                                KeyframeAnimations.m_253186_(
                                        -24.027779F,
                                        0.0F,
                                        0.0F
                                ),
                                AnimationChannel.Interpolations.f_232229_
                        ),
                        new Keyframe(
                                1.0F,
                                KeyframeAnimations.m_253186_(
                                        -26.943983F,
                                        0.0F,
                                        0.0F
                                ),
                                AnimationChannel.Interpolations.f_232229_
                        ),
                        new Keyframe(
                                1.033333F,
                                KeyframeAnimations.m_253186_(
                                        -28.731077F,
                                        0.0F,
                                        0.0F
                                ),
                                AnimationChannel.Interpolations.f_232229_
                        ),
                        new Keyframe(
                                1.05F,
                                KeyframeAnimations.m_253186_(
                                        -29.548666F,
                                        0.0F,
                                        0.0F
                                ),
                                AnimationChannel.Interpolations.f_232229_
                        ),
                        new Keyframe(
                                1.083333F,
                                KeyframeAnimations.m_253186_(
                                        -30.983854F,
                                        0.0F,
                                        0.0F
                                ),
                                AnimationChannel.Interpolations.f_232229_
                        ),
                        new Keyframe(
                                1.1F,
                                KeyframeAnimations.m_253186_(
                                        -31.582222F,
                                        0.0F,
                                        0.0F
                                ),
                                AnimationChannel.Interpolations.f_232229_
                        ),
                        new Keyframe(
                                1.116667F,
                                KeyframeAnimations.m_253186_(
                                        -32.088287F,
                                        0.0F,
                                        0.0F
                                ),
                                AnimationChannel.Interpolations.f_232229_
                        ),
                        new Keyframe(
                                1.133333F,
                                KeyframeAnimations.m_253186_(
                                        -32.492435F,
                                        0.0F,
                                        0.0F
                                ),
                                AnimationChannel.Interpolations.f_232229_
                        ),
                        new Keyframe(
                                1.15F,
                                KeyframeAnimations.m_253186_(
                                        -32.78505F,
                                        0.0F,
                                        0.0F
                                ),
                                AnimationChannel.Interpolations.f_232229_
                        ),
                        new Keyframe(
                                1.166667F,
                                KeyframeAnimations.m_253186_(
                                        -32.956516F,
                                        0.0F,
                                        0.0F
                                ),
                                AnimationChannel.Interpolations.f_232229_
                        ),
                        new Keyframe(
                                1.183333F,
                                KeyframeAnimations.m_253186_(
                                        -33.0F,
                                        0.0F,
                                        0.0F
                                ),
                                AnimationChannel.Interpolations.f_232229_
                        ),
                        new Keyframe(
                                1.8F,
                                KeyframeAnimations.m_253186_(
                                        -33.0F,
                                        0.0F,
                                        0.0F
                                ),
                                AnimationChannel.Interpolations.f_232229_
                        )
                )
        );
    }

    /**
     * Registers "hind_shin_r" with x only. It moves positive where the hind leg moves negative and
     * ends at 62.0, the largest final value after body's 82. It has a key at 0.016667, which the
     * hind leg and hoof lack.
     */
    private static void addDeathHindShinRRotation(AnimationDefinition.Builder builder) {
        // Traced against the shared fraction: 0.044225 at 0.016667 is 62 × 0.000713, 4.96 at 0.3
        // is 62 × 0.08, 19.370155 at 0.55 is 62 × 0.31242, 26.04 at 0.7 is 62 × 0.42, and
        // 50.622032 at 1.0 is 62 × 0.81648. Between 0.25 (4.592593) and 0.3 the rise is only
        // 0.367407, against 7.740311 between 0.45 and 0.55. That slow-fast-slow shape is shared by
        // every scaled channel.
        builder.m_232279_(
                "hind_shin_r",
                new AnimationChannel(
                        AnimationChannel.Targets.f_232251_,
                        new Keyframe(
                                0.0F,
                                KeyframeAnimations.m_253186_(
                                        0.0F,
                                        0.0F,
                                        0.0F
                                ),
                                AnimationChannel.Interpolations.f_232229_
                        ),
                        new Keyframe(
                                0.016667F,
                                KeyframeAnimations.m_253186_(
                                        0.044225F,
                                        0.0F,
                                        0.0F
                                ),
                                AnimationChannel.Interpolations.f_232229_
                        ),
                        new Keyframe(
                                0.05F,
                                KeyframeAnimations.m_253186_(
                                        0.367407F,
                                        0.0F,
                                        0.0F
                                ),
                                AnimationChannel.Interpolations.f_232229_
                        ),
                        new Keyframe(
                                0.1F,
                                KeyframeAnimations.m_253186_(
                                        1.285926F,
                                        0.0F,
                                        0.0F
                                ),
                                AnimationChannel.Interpolations.f_232229_
                        ),
                        new Keyframe(
                                0.2F,
                                KeyframeAnimations.m_253186_(
                                        3.674074F,
                                        0.0F,
                                        0.0F
                                ),
                                AnimationChannel.Interpolations.f_232229_
                        ),
                        new Keyframe(
                                0.25F,
                                KeyframeAnimations.m_253186_(
                                        4.592593F,
                                        0.0F,
                                        0.0F
                                ),
                                AnimationChannel.Interpolations.f_232229_
                        ),
                        new Keyframe(
                                0.283333F,
                                KeyframeAnimations.m_253186_(
                                        4.915775F,
                                        0.0F,
                                        0.0F
                                ),
                                AnimationChannel.Interpolations.f_232229_
                        ),
                        new Keyframe(
                                0.3F,
                                KeyframeAnimations.m_253186_(
                                        4.96F,
                                        0.0F,
                                        0.0F
                                ),
                                AnimationChannel.Interpolations.f_232229_
                        ),
                        new Keyframe(
                                0.316667F,
                                KeyframeAnimations.m_253186_(
                                        5.066742F,
                                        0.0F,
                                        0.0F
                                ),
                                AnimationChannel.Interpolations.f_232229_
                        ),
                        new Keyframe(
                                0.333333F,
                                KeyframeAnimations.m_253186_(
                                        5.374769F,
                                        0.0F,
                                        0.0F
                                ),
                                AnimationChannel.Interpolations.f_232229_
                        ),
                        new Keyframe(
                                0.35F,
                                KeyframeAnimations.m_253186_(
                                        5.865781F,
                                        0.0F,
                                        0.0F
                                ),
                                AnimationChannel.Interpolations.f_232229_
                        ),
                        new Keyframe(
                                0.366667F,
                                KeyframeAnimations.m_253186_(
                                        6.521482F,
                                        0.0F,
                                        0.0F
                                ),
                                AnimationChannel.Interpolations.f_232229_
                        ),
                        new Keyframe(
                                0.383333F,
                                KeyframeAnimations.m_253186_(
                                        7.323571F,
                                        0.0F,
                                        0.0F
                                ),
                                AnimationChannel.Interpolations.f_232229_
                        ),
                        new Keyframe(
                                0.4F,
                                KeyframeAnimations.m_253186_(
                                        8.25375F,
                                        0.0F,
                                        0.0F
                                ),
                                AnimationChannel.Interpolations.f_232229_
                        ),
                        new Keyframe(
                                0.416667F,
                                KeyframeAnimations.m_253186_(
                                        9.293721F,
                                        0.0F,
                                        0.0F
                                ),
                                AnimationChannel.Interpolations.f_232229_
                        ),
                        new Keyframe(
                                0.45F,
                                KeyframeAnimations.m_253186_(
                                        11.629844F,
                                        0.0F,
                                        0.0F
                                ),
                                AnimationChannel.Interpolations.f_232229_
                        ),
                        new Keyframe(
                                0.55F,
                                KeyframeAnimations.m_253186_(
                                        19.370155F,
                                        0.0F,
                                        0.0F
                                ),
                                AnimationChannel.Interpolations.f_232229_
                        ),
                        new Keyframe(
                                0.583333F,
                                KeyframeAnimations.m_253186_(
                                        21.70628F,
                                        0.0F,
                                        0.0F
                                ),
                                AnimationChannel.Interpolations.f_232229_
                        ),
                        new Keyframe(
                                0.6F,
                                KeyframeAnimations.m_253186_(
                                        22.74625F,
                                        0.0F,
                                        0.0F
                                ),
                                AnimationChannel.Interpolations.f_232229_
                        ),
                        new Keyframe(
                                0.616667F,
                                KeyframeAnimations.m_253186_(
                                        23.67643F,
                                        0.0F,
                                        0.0F
                                ),
                                AnimationChannel.Interpolations.f_232229_
                        ),
                        new Keyframe(
                                0.633333F,
                                KeyframeAnimations.m_253186_(
                                        24.478518F,
                                        0.0F,
                                        0.0F
                                ),
                                AnimationChannel.Interpolations.f_232229_
                        ),
                        new Keyframe(
                                0.65F,
                                KeyframeAnimations.m_253186_(
                                        25.134218F,
                                        0.0F,
                                        0.0F
                                ),
                                AnimationChannel.Interpolations.f_232229_
                        ),
                        new Keyframe(
                                0.666667F,
                                KeyframeAnimations.m_253186_(
                                        25.625233F,
                                        0.0F,
                                        0.0F
                                ),
                                AnimationChannel.Interpolations.f_232229_
                        ),
                        new Keyframe(
                                0.683333F,
                                KeyframeAnimations.m_253186_(
                                        25.933258F,
                                        0.0F,
                                        0.0F
                                ),
                                AnimationChannel.Interpolations.f_232229_
                        ),
                        new Keyframe(
                                0.7F,
                                KeyframeAnimations.m_253186_(
                                        26.04F,
                                        0.0F,
                                        0.0F
                                ),
                                AnimationChannel.Interpolations.f_232229_
                        ),
                        new Keyframe(
                                0.716667F,
                                KeyframeAnimations.m_253186_(
                                        26.167053F,
                                        0.0F,
                                        0.0F
                                ),
                                AnimationChannel.Interpolations.f_232229_
                        ),
                        new Keyframe(
                                0.733333F,
                                KeyframeAnimations.m_253186_(
                                        26.53617F,
                                        0.0F,
                                        0.0F
                                ),
                                AnimationChannel.Interpolations.f_232229_
                        ),
                        new Keyframe(
                                0.75F,
                                KeyframeAnimations.m_253186_(
                                        27.129284F,
                                        0.0F,
                                        0.0F
                                ),
                                AnimationChannel.Interpolations.f_232229_
                        ),
                        new Keyframe(
                                0.766667F,
                                KeyframeAnimations.m_253186_(
                                        27.928331F,
                                        0.0F,
                                        0.0F
                                ),
                                AnimationChannel.Interpolations.f_232229_
                        ),
                        new Keyframe(
                                0.783333F,
                                KeyframeAnimations.m_253186_(
                                        28.91525F,
                                        0.0F,
                                        0.0F
                                ),
                                AnimationChannel.Interpolations.f_232229_
                        ),
                        new Keyframe(
                                0.8F,
                                KeyframeAnimations.m_253186_(
                                        30.071974F,
                                        0.0F,
                                        0.0F
                                ),
                                AnimationChannel.Interpolations.f_232229_
                        ),
                        new Keyframe(
                                0.816667F,
                                KeyframeAnimations.m_253186_(
                                        31.380438F,
                                        0.0F,
                                        0.0F
                                ),
                                AnimationChannel.Interpolations.f_232229_
                        ),
                        new Keyframe(
                                0.833333F,
                                KeyframeAnimations.m_253186_(
                                        32.82258F,
                                        0.0F,
                                        0.0F
                                ),
                                AnimationChannel.Interpolations.f_232229_
                        ),
                        new Keyframe(
                                0.85F,
                                KeyframeAnimations.m_253186_(
                                        34.380333F,
                                        0.0F,
                                        0.0F
                                ),
                                AnimationChannel.Interpolations.f_232229_
                        ),
                        new Keyframe(
                                0.866667F,
                                KeyframeAnimations.m_253186_(
                                        36.035633F,
                                        0.0F,
                                        0.0F
                                ),
                                AnimationChannel.Interpolations.f_232229_
                        ),
                        new Keyframe(
                                0.9F,
                                KeyframeAnimations.m_253186_(
                                        39.56662F,
                                        0.0F,
                                        0.0F
                                ),
                                AnimationChannel.Interpolations.f_232229_
                        ),
                        new Keyframe(
                                0.95F,
                                KeyframeAnimations.m_253186_(
                                        45.1431F,
                                        0.0F,
                                        0.0F
                                ),
                                AnimationChannel.Interpolations.f_232229_
                        ),
                        new Keyframe(
                                1.0F,
                                KeyframeAnimations.m_253186_(
                                        50.622032F,
                                        0.0F,
                                        0.0F
                                ),
                                AnimationChannel.Interpolations.f_232229_
                        ),
                        new Keyframe(
                                1.033333F,
                                KeyframeAnimations.m_253186_(
                                        53.9796F,
                                        0.0F,
                                        0.0F
                                ),
                                AnimationChannel.Interpolations.f_232229_
                        ),
                        new Keyframe(
                                1.05F,
                                KeyframeAnimations.m_253186_(
                                        55.515675F,
                                        0.0F,
                                        0.0F
                                ),
                                AnimationChannel.Interpolations.f_232229_
                        ),
                        new Keyframe(
                                1.066667F,
                                KeyframeAnimations.m_253186_(
                                        56.932526F,
                                        0.0F,
                                        0.0F
                                ),
                                AnimationChannel.Interpolations.f_232229_
                        ),
                        new Keyframe(
                                1.083333F,
                                KeyframeAnimations.m_253186_(
                                        58.21209F,
                                        0.0F,
                                        0.0F
                                ),
                                AnimationChannel.Interpolations.f_232229_
                        ),
                        new Keyframe(
                                1.1F,
                                KeyframeAnimations.m_253186_(
                                        59.336296F,
                                        0.0F,
                                        0.0F
                                ),
                                AnimationChannel.Interpolations.f_232229_
                        ),
                        new Keyframe(
                                1.116667F,
                                KeyframeAnimations.m_253186_(
                                        60.287086F,
                                        0.0F,
                                        0.0F
                                ),
                                AnimationChannel.Interpolations.f_232229_
                        ),
                        new Keyframe(
                                1.133333F,
                                KeyframeAnimations.m_253186_(
                                        61.046394F,
                                        0.0F,
                                        0.0F
                                ),
                                AnimationChannel.Interpolations.f_232229_
                        ),
                        new Keyframe(
                                1.15F,
                                KeyframeAnimations.m_253186_(
                                        61.596153F,
                                        0.0F,
                                        0.0F
                                ),
                                AnimationChannel.Interpolations.f_232229_
                        ),
                        new Keyframe(
                                1.166667F,
                                KeyframeAnimations.m_253186_(
                                        61.9183F,
                                        0.0F,
                                        0.0F
                                ),
                                AnimationChannel.Interpolations.f_232229_
                        ),
                        new Keyframe(
                                1.183333F,
                                KeyframeAnimations.m_253186_(
                                        62.0F,
                                        0.0F,
                                        0.0F
                                ),
                                AnimationChannel.Interpolations.f_232229_
                        ),
                        new Keyframe(
                                1.8F,
                                KeyframeAnimations.m_253186_(
                                        62.0F,
                                        0.0F,
                                        0.0F
                                ),
                                AnimationChannel.Interpolations.f_232229_
                        )
                )
        );
    }

    /**
     * Registers "hind_hoof_r" with x only, ending at -25.0, the same direction as the hind leg and
     * opposite to the shin. It has no keys at 0.95, 1.033333 or 1.166667, so those stretches rely
     * on f_232229_ between the surrounding keys.
     */
    private static void addDeathHindHoofRRotation(AnimationDefinition.Builder builder) {
        // Worked values: -2.0 at 0.3 is -25 × 0.08, -10.5 at 0.7 is -25 × 0.42, -15.954282 at 0.9
        // is -25 × 0.63817, and -24.837158 at 1.15 is -25 × 0.99349. With no 0.95 key, the next
        // stored value after 0.9 is -20.41211 at 1.0, a step of about 4.46 that f_232229_ spans.
        builder.m_232279_(
                "hind_hoof_r",
                new AnimationChannel(
                        AnimationChannel.Targets.f_232251_,
                        new Keyframe(
                                0.0F,
                                KeyframeAnimations.m_253186_(
                                        0.0F,
                                        0.0F,
                                        0.0F
                                ),
                                AnimationChannel.Interpolations.f_232229_
                        ),
                        new Keyframe(
                                0.05F,
                                KeyframeAnimations.m_253186_(
                                        -0.148148F,
                                        0.0F,
                                        0.0F
                                ),
                                AnimationChannel.Interpolations.f_232229_
                        ),
                        new Keyframe(
                                0.1F,
                                KeyframeAnimations.m_253186_(
                                        -0.518518F,
                                        0.0F,
                                        0.0F
                                ),
                                AnimationChannel.Interpolations.f_232229_
                        ),
                        new Keyframe(
                                0.2F,
                                KeyframeAnimations.m_253186_(
                                        -1.481481F,
                                        0.0F,
                                        0.0F
                                ),
                                AnimationChannel.Interpolations.f_232229_
                        ),
                        new Keyframe(
                                0.25F,
                                KeyframeAnimations.m_253186_(
                                        -1.851852F,
                                        0.0F,
                                        0.0F
                                ),
                                AnimationChannel.Interpolations.f_232229_
                        ),
                        new Keyframe(
                                0.3F,
                                KeyframeAnimations.m_253186_(
                                        -2.0F,
                                        0.0F,
                                        0.0F
                                ),
                                AnimationChannel.Interpolations.f_232229_
                        ),
                        new Keyframe(
                                0.316667F,
                                KeyframeAnimations.m_253186_(
                                        -2.043041F,
                                        0.0F,
                                        0.0F
                                ),
                                AnimationChannel.Interpolations.f_232229_
                        ),
                        new Keyframe(
                                0.35F,
                                KeyframeAnimations.m_253186_(
                                        -2.365234F,
                                        0.0F,
                                        0.0F
                                ),
                                AnimationChannel.Interpolations.f_232229_
                        ),
                        new Keyframe(
                                0.366667F,
                                KeyframeAnimations.m_253186_(
                                        -2.62963F,
                                        0.0F,
                                        0.0F
                                ),
                                AnimationChannel.Interpolations.f_232229_
                        ),
                        new Keyframe(
                                0.4F,
                                KeyframeAnimations.m_253186_(
                                        -3.328125F,
                                        0.0F,
                                        0.0F
                                ),
                                AnimationChannel.Interpolations.f_232229_
                        ),
                        new Keyframe(
                                0.45F,
                                KeyframeAnimations.m_253186_(
                                        -4.689453F,
                                        0.0F,
                                        0.0F
                                ),
                                AnimationChannel.Interpolations.f_232229_
                        ),
                        new Keyframe(
                                0.55F,
                                KeyframeAnimations.m_253186_(
                                        -7.810547F,
                                        0.0F,
                                        0.0F
                                ),
                                AnimationChannel.Interpolations.f_232229_
                        ),
                        new Keyframe(
                                0.6F,
                                KeyframeAnimations.m_253186_(
                                        -9.171875F,
                                        0.0F,
                                        0.0F
                                ),
                                AnimationChannel.Interpolations.f_232229_
                        ),
                        new Keyframe(
                                0.633333F,
                                KeyframeAnimations.m_253186_(
                                        -9.87037F,
                                        0.0F,
                                        0.0F
                                ),
                                AnimationChannel.Interpolations.f_232229_
                        ),
                        new Keyframe(
                                0.65F,
                                KeyframeAnimations.m_253186_(
                                        -10.134766F,
                                        0.0F,
                                        0.0F
                                ),
                                AnimationChannel.Interpolations.f_232229_
                        ),
                        new Keyframe(
                                0.683333F,
                                KeyframeAnimations.m_253186_(
                                        -10.456959F,
                                        0.0F,
                                        0.0F
                                ),
                                AnimationChannel.Interpolations.f_232229_
                        ),
                        new Keyframe(
                                0.7F,
                                KeyframeAnimations.m_253186_(
                                        -10.5F,
                                        0.0F,
                                        0.0F
                                ),
                                AnimationChannel.Interpolations.f_232229_
                        ),
                        new Keyframe(
                                0.716667F,
                                KeyframeAnimations.m_253186_(
                                        -10.551231F,
                                        0.0F,
                                        0.0F
                                ),
                                AnimationChannel.Interpolations.f_232229_
                        ),
                        new Keyframe(
                                0.75F,
                                KeyframeAnimations.m_253186_(
                                        -10.939227F,
                                        0.0F,
                                        0.0F
                                ),
                                AnimationChannel.Interpolations.f_232229_
                        ),
                        new Keyframe(
                                0.766667F,
                                KeyframeAnimations.m_253186_(
                                        -11.261424F,
                                        0.0F,
                                        0.0F
                                ),
                                AnimationChannel.Interpolations.f_232229_
                        ),
                        new Keyframe(
                                0.8F,
                                KeyframeAnimations.m_253186_(
                                        -12.125796F,
                                        0.0F,
                                        0.0F
                                ),
                                AnimationChannel.Interpolations.f_232229_
                        ),
                        new Keyframe(
                                0.816667F,
                                KeyframeAnimations.m_253186_(
                                        -12.653402F,
                                        0.0F,
                                        0.0F
                                ),
                                AnimationChannel.Interpolations.f_232229_
                        ),
                        new Keyframe(
                                0.85F,
                                KeyframeAnimations.m_253186_(
                                        -13.863037F,
                                        0.0F,
                                        0.0F
                                ),
                                AnimationChannel.Interpolations.f_232229_
                        ),
                        new Keyframe(
                                0.9F,
                                KeyframeAnimations.m_253186_(
                                        -15.954282F,
                                        0.0F,
                                        0.0F
                                ),
                                AnimationChannel.Interpolations.f_232229_
                        ),
                        new Keyframe(
                                1.0F,
                                KeyframeAnimations.m_253186_(
                                        -20.41211F,
                                        0.0F,
                                        0.0F
                                ),
                                AnimationChannel.Interpolations.f_232229_
                        ),
                        new Keyframe(
                                1.05F,
                                KeyframeAnimations.m_253186_(
                                        -22.385353F,
                                        0.0F,
                                        0.0F
                                ),
                                AnimationChannel.Interpolations.f_232229_
                        ),
                        new Keyframe(
                                1.083333F,
                                KeyframeAnimations.m_253186_(
                                        -23.472616F,
                                        0.0F,
                                        0.0F
                                ),
                                AnimationChannel.Interpolations.f_232229_
                        ),
                        new Keyframe(
                                1.1F,
                                KeyframeAnimations.m_253186_(
                                        -23.925926F,
                                        0.0F,
                                        0.0F
                                ),
                                AnimationChannel.Interpolations.f_232229_
                        ),
                        new Keyframe(
                                1.133333F,
                                KeyframeAnimations.m_253186_(
                                        -24.61548F,
                                        0.0F,
                                        0.0F
                                ),
                                AnimationChannel.Interpolations.f_232229_
                        ),
                        new Keyframe(
                                1.15F,
                                KeyframeAnimations.m_253186_(
                                        -24.837158F,
                                        0.0F,
                                        0.0F
                                ),
                                AnimationChannel.Interpolations.f_232229_
                        ),
                        new Keyframe(
                                1.183333F,
                                KeyframeAnimations.m_253186_(
                                        -25.0F,
                                        0.0F,
                                        0.0F
                                ),
                                AnimationChannel.Interpolations.f_232229_
                        ),
                        new Keyframe(
                                1.8F,
                                KeyframeAnimations.m_253186_(
                                        -25.0F,
                                        0.0F,
                                        0.0F
                                ),
                                AnimationChannel.Interpolations.f_232229_
                        )
                )
        );
    }

    // ---- Channel methods restored for the calls above whose bodies were missing from this file ----

    private static void addDeathBodyPosition(AnimationDefinition.Builder builder) {
        // Restored channel: follows the timing of the state's driving channel, peak 0.545 on axis y
        // (half the typical peak of body in the other states).
        builder.m_232279_("body", new AnimationChannel(AnimationChannel.Targets.f_232250_,
            new Keyframe(0.0f, KeyframeAnimations.m_253126_(0.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.01667f, KeyframeAnimations.m_253126_(0.0f, -0.00039f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.05f, KeyframeAnimations.m_253126_(0.0f, -0.00323f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.1f, KeyframeAnimations.m_253126_(0.0f, -0.01131f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.2f, KeyframeAnimations.m_253126_(0.0f, -0.03232f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.25f, KeyframeAnimations.m_253126_(0.0f, -0.0404f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.28333f, KeyframeAnimations.m_253126_(0.0f, -0.04324f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.3f, KeyframeAnimations.m_253126_(0.0f, -0.04363f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.31667f, KeyframeAnimations.m_253126_(0.0f, -0.04457f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.33333f, KeyframeAnimations.m_253126_(0.0f, -0.04728f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.35f, KeyframeAnimations.m_253126_(0.0f, -0.0516f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.36667f, KeyframeAnimations.m_253126_(0.0f, -0.05737f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.38333f, KeyframeAnimations.m_253126_(0.0f, -0.06442f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.4f, KeyframeAnimations.m_253126_(0.0f, -0.0726f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.41667f, KeyframeAnimations.m_253126_(0.0f, -0.08175f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.45f, KeyframeAnimations.m_253126_(0.0f, -0.1023f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.55f, KeyframeAnimations.m_253126_(0.0f, -0.17039f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.58333f, KeyframeAnimations.m_253126_(0.0f, -0.19094f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.6f, KeyframeAnimations.m_253126_(0.0f, -0.20009f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.61667f, KeyframeAnimations.m_253126_(0.0f, -0.20827f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.63333f, KeyframeAnimations.m_253126_(0.0f, -0.21532f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.65f, KeyframeAnimations.m_253126_(0.0f, -0.22109f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.66667f, KeyframeAnimations.m_253126_(0.0f, -0.22541f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.68333f, KeyframeAnimations.m_253126_(0.0f, -0.22812f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.7f, KeyframeAnimations.m_253126_(0.0f, -0.22906f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.71667f, KeyframeAnimations.m_253126_(0.0f, -0.23018f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.73333f, KeyframeAnimations.m_253126_(0.0f, -0.23342f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.75f, KeyframeAnimations.m_253126_(0.0f, -0.23864f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.76667f, KeyframeAnimations.m_253126_(0.0f, -0.24567f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.78333f, KeyframeAnimations.m_253126_(0.0f, -0.25435f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.8f, KeyframeAnimations.m_253126_(0.0f, -0.26453f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.81667f, KeyframeAnimations.m_253126_(0.0f, -0.27604f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.83333f, KeyframeAnimations.m_253126_(0.0f, -0.28872f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.85f, KeyframeAnimations.m_253126_(0.0f, -0.30242f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.86667f, KeyframeAnimations.m_253126_(0.0f, -0.31699f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.9f, KeyframeAnimations.m_253126_(0.0f, -0.34805f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.95f, KeyframeAnimations.m_253126_(0.0f, -0.3971f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.0f, KeyframeAnimations.m_253126_(0.0f, -0.44529f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.03333f, KeyframeAnimations.m_253126_(0.0f, -0.47483f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.05f, KeyframeAnimations.m_253126_(0.0f, -0.48834f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.06667f, KeyframeAnimations.m_253126_(0.0f, -0.5008f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.08333f, KeyframeAnimations.m_253126_(0.0f, -0.51206f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.1f, KeyframeAnimations.m_253126_(0.0f, -0.52195f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.11667f, KeyframeAnimations.m_253126_(0.0f, -0.53031f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.13333f, KeyframeAnimations.m_253126_(0.0f, -0.53699f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.15f, KeyframeAnimations.m_253126_(0.0f, -0.54183f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.16667f, KeyframeAnimations.m_253126_(0.0f, -0.54466f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.18333f, KeyframeAnimations.m_253126_(0.0f, -0.54538f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.8f, KeyframeAnimations.m_253126_(0.0f, -0.54538f, 0.0f), AnimationChannel.Interpolations.f_232229_)));
    }

    /**
     * Registers "neck" with x only, moving negative. Every value is -3.5 times the shared fraction
     * at the same time, for example -0.28 at 0.3, -1.09348 at 0.55 and -1.47 at 0.7. Its key times
     * match the body channel's one for one. The head channel stores literals at those same times,
     * but nothing links the two in code, so changing this curve leaves head as it is.
     */
    private static void addDeathNeckRotation(AnimationDefinition.Builder builder) {
        // Restored channel: follows the timing of the state's driving channel, peak 3.5 on axis x
        // (half the typical peak of neck in the other states).
        builder.m_232279_("neck", new AnimationChannel(AnimationChannel.Targets.f_232251_,
            new Keyframe(0.0f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.01667f, KeyframeAnimations.m_253186_(-0.0025f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.05f, KeyframeAnimations.m_253186_(-0.02074f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.06667f, KeyframeAnimations.m_253186_(-0.03534f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.1f, KeyframeAnimations.m_253186_(-0.07259f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.2f, KeyframeAnimations.m_253186_(-0.20741f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.23333f, KeyframeAnimations.m_253186_(-0.24466f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.25f, KeyframeAnimations.m_253186_(-0.25926f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.28333f, KeyframeAnimations.m_253186_(-0.2775f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.3f, KeyframeAnimations.m_253186_(-0.28f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.31667f, KeyframeAnimations.m_253186_(-0.28603f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.33333f, KeyframeAnimations.m_253186_(-0.30341f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.35f, KeyframeAnimations.m_253186_(-0.33113f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.36667f, KeyframeAnimations.m_253186_(-0.36815f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.38333f, KeyframeAnimations.m_253186_(-0.41343f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.4f, KeyframeAnimations.m_253186_(-0.46594f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.41667f, KeyframeAnimations.m_253186_(-0.52465f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.45f, KeyframeAnimations.m_253186_(-0.65652f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.55f, KeyframeAnimations.m_253186_(-1.09348f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.58333f, KeyframeAnimations.m_253186_(-1.22535f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.6f, KeyframeAnimations.m_253186_(-1.28406f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.61667f, KeyframeAnimations.m_253186_(-1.33657f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.63333f, KeyframeAnimations.m_253186_(-1.38185f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.65f, KeyframeAnimations.m_253186_(-1.41887f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.66667f, KeyframeAnimations.m_253186_(-1.44659f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.68333f, KeyframeAnimations.m_253186_(-1.46397f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.7f, KeyframeAnimations.m_253186_(-1.47f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.71667f, KeyframeAnimations.m_253186_(-1.47717f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.73333f, KeyframeAnimations.m_253186_(-1.49801f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.75f, KeyframeAnimations.m_253186_(-1.53149f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.76667f, KeyframeAnimations.m_253186_(-1.5766f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.78333f, KeyframeAnimations.m_253186_(-1.63231f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.8f, KeyframeAnimations.m_253186_(-1.69761f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.81667f, KeyframeAnimations.m_253186_(-1.77148f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.83333f, KeyframeAnimations.m_253186_(-1.85289f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.85f, KeyframeAnimations.m_253186_(-1.94083f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.86667f, KeyframeAnimations.m_253186_(-2.03427f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.9f, KeyframeAnimations.m_253186_(-2.2336f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.95f, KeyframeAnimations.m_253186_(-2.5484f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.98333f, KeyframeAnimations.m_253186_(-2.75691f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.0f, KeyframeAnimations.m_253186_(-2.8577f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.01667f, KeyframeAnimations.m_253186_(-2.95481f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.03333f, KeyframeAnimations.m_253186_(-3.04724f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.05f, KeyframeAnimations.m_253186_(-3.13395f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.06667f, KeyframeAnimations.m_253186_(-3.21393f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.08333f, KeyframeAnimations.m_253186_(-3.28617f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.1f, KeyframeAnimations.m_253186_(-3.34963f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.11667f, KeyframeAnimations.m_253186_(-3.4033f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.13333f, KeyframeAnimations.m_253186_(-3.44617f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.15f, KeyframeAnimations.m_253186_(-3.4772f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.16667f, KeyframeAnimations.m_253186_(-3.49539f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.18333f, KeyframeAnimations.m_253186_(-3.5f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.8f, KeyframeAnimations.m_253186_(-3.5f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_)));
    }

    /**
     * Registers "head" with x only, ending at -2.1, with key times exactly matching neck's.
     * Worked: at 0.55, -0.65609 equals -2.1 × 0.31242, and at 0.7, -0.882 equals -2.1 × 0.42.
     * Values are given to five decimals, so the first small step, -0.0015 at 0.01667, carries only
     * two significant digits.
     */
    private static void addDeathHeadRotation(AnimationDefinition.Builder builder) {
        // Restored channel: neck scaled by 0.6.
        builder.m_232279_("head", new AnimationChannel(AnimationChannel.Targets.f_232251_,
            new Keyframe(0.0f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.01667f, KeyframeAnimations.m_253186_(-0.0015f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.05f, KeyframeAnimations.m_253186_(-0.01244f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.06667f, KeyframeAnimations.m_253186_(-0.0212f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.1f, KeyframeAnimations.m_253186_(-0.04356f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.2f, KeyframeAnimations.m_253186_(-0.12444f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.23333f, KeyframeAnimations.m_253186_(-0.1468f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.25f, KeyframeAnimations.m_253186_(-0.15556f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.28333f, KeyframeAnimations.m_253186_(-0.1665f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.3f, KeyframeAnimations.m_253186_(-0.168f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.31667f, KeyframeAnimations.m_253186_(-0.17162f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.33333f, KeyframeAnimations.m_253186_(-0.18205f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.35f, KeyframeAnimations.m_253186_(-0.19868f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.36667f, KeyframeAnimations.m_253186_(-0.22089f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.38333f, KeyframeAnimations.m_253186_(-0.24806f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.4f, KeyframeAnimations.m_253186_(-0.27956f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.41667f, KeyframeAnimations.m_253186_(-0.31479f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.45f, KeyframeAnimations.m_253186_(-0.39391f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.55f, KeyframeAnimations.m_253186_(-0.65609f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.58333f, KeyframeAnimations.m_253186_(-0.73521f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.6f, KeyframeAnimations.m_253186_(-0.77044f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.61667f, KeyframeAnimations.m_253186_(-0.80194f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.63333f, KeyframeAnimations.m_253186_(-0.82911f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.65f, KeyframeAnimations.m_253186_(-0.85132f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.66667f, KeyframeAnimations.m_253186_(-0.86795f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.68333f, KeyframeAnimations.m_253186_(-0.87838f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.7f, KeyframeAnimations.m_253186_(-0.882f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.71667f, KeyframeAnimations.m_253186_(-0.8863f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.73333f, KeyframeAnimations.m_253186_(-0.89881f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.75f, KeyframeAnimations.m_253186_(-0.9189f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.76667f, KeyframeAnimations.m_253186_(-0.94596f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.78333f, KeyframeAnimations.m_253186_(-0.97939f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.8f, KeyframeAnimations.m_253186_(-1.01857f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.81667f, KeyframeAnimations.m_253186_(-1.06289f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.83333f, KeyframeAnimations.m_253186_(-1.11173f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.85f, KeyframeAnimations.m_253186_(-1.1645f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.86667f, KeyframeAnimations.m_253186_(-1.22056f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.9f, KeyframeAnimations.m_253186_(-1.34016f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.95f, KeyframeAnimations.m_253186_(-1.52904f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.98333f, KeyframeAnimations.m_253186_(-1.65415f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.0f, KeyframeAnimations.m_253186_(-1.71462f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.01667f, KeyframeAnimations.m_253186_(-1.77289f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.03333f, KeyframeAnimations.m_253186_(-1.82834f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.05f, KeyframeAnimations.m_253186_(-1.88037f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.06667f, KeyframeAnimations.m_253186_(-1.92836f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.08333f, KeyframeAnimations.m_253186_(-1.9717f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.1f, KeyframeAnimations.m_253186_(-2.00978f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.11667f, KeyframeAnimations.m_253186_(-2.04198f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.13333f, KeyframeAnimations.m_253186_(-2.0677f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.15f, KeyframeAnimations.m_253186_(-2.08632f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.16667f, KeyframeAnimations.m_253186_(-2.09723f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.18333f, KeyframeAnimations.m_253186_(-2.1f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.8f, KeyframeAnimations.m_253186_(-2.1f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_)));
    }

    /**
     * Registers "front_shin_l" with x and z, ending at (19.2, 0, 6.0). z is 0.3125 of x
     * throughout, as in the front leg. Worked: 7.044 at 0.6 equals 19.2 × 0.366875, and 15.6765 at
     * 1.0 equals 19.2 × 0.81648. Its key times are those of front_leg_l written to five decimals
     * (0.31667 for 0.316667), which moves them by at most about 0.000003.
     */
    private static void addDeathFrontShinLRotation(AnimationDefinition.Builder builder) {
        // Restored channel: front_leg_l scaled by 0.6.
        builder.m_232279_("front_shin_l", new AnimationChannel(AnimationChannel.Targets.f_232251_,
            new Keyframe(0.0f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.05f, KeyframeAnimations.m_253186_(0.11378f, 0.0f, 0.03556f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.1f, KeyframeAnimations.m_253186_(0.39822f, 0.0f, 0.12444f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.2f, KeyframeAnimations.m_253186_(1.13778f, 0.0f, 0.35556f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.25f, KeyframeAnimations.m_253186_(1.42222f, 0.0f, 0.44444f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.3f, KeyframeAnimations.m_253186_(1.536f, 0.0f, 0.48f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.31667f, KeyframeAnimations.m_253186_(1.56906f, 0.0f, 0.49033f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.35f, KeyframeAnimations.m_253186_(1.8165f, 0.0f, 0.56766f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.36667f, KeyframeAnimations.m_253186_(2.01956f, 0.0f, 0.63111f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.4f, KeyframeAnimations.m_253186_(2.556f, 0.0f, 0.79875f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.45f, KeyframeAnimations.m_253186_(3.6015f, 0.0f, 1.12547f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.55f, KeyframeAnimations.m_253186_(5.9985f, 0.0f, 1.87453f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.6f, KeyframeAnimations.m_253186_(7.044f, 0.0f, 2.20125f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.63333f, KeyframeAnimations.m_253186_(7.58044f, 0.0f, 2.36889f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.65f, KeyframeAnimations.m_253186_(7.7835f, 0.0f, 2.43234f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.68333f, KeyframeAnimations.m_253186_(8.03094f, 0.0f, 2.50967f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.7f, KeyframeAnimations.m_253186_(8.064f, 0.0f, 2.52f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.71667f, KeyframeAnimations.m_253186_(8.10335f, 0.0f, 2.5323f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.73333f, KeyframeAnimations.m_253186_(8.21765f, 0.0f, 2.56802f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.75f, KeyframeAnimations.m_253186_(8.40133f, 0.0f, 2.62541f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.76667f, KeyframeAnimations.m_253186_(8.64877f, 0.0f, 2.70274f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.8f, KeyframeAnimations.m_253186_(9.31261f, 0.0f, 2.91019f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.81667f, KeyframeAnimations.m_253186_(9.71781f, 0.0f, 3.03682f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.85f, KeyframeAnimations.m_253186_(10.64681f, 0.0f, 3.32713f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.9f, KeyframeAnimations.m_253186_(12.25289f, 0.0f, 3.82903f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.95f, KeyframeAnimations.m_253186_(13.9798f, 0.0f, 4.36869f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.0f, KeyframeAnimations.m_253186_(15.6765f, 0.0f, 4.89891f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.05f, KeyframeAnimations.m_253186_(17.19195f, 0.0f, 5.37248f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.08333f, KeyframeAnimations.m_253186_(18.02697f, 0.0f, 5.63343f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.1f, KeyframeAnimations.m_253186_(18.37511f, 0.0f, 5.74222f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.13333f, KeyframeAnimations.m_253186_(18.90469f, 0.0f, 5.90772f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.15f, KeyframeAnimations.m_253186_(19.07494f, 0.0f, 5.96092f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.16667f, KeyframeAnimations.m_253186_(19.1747f, 0.0f, 5.99209f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.18333f, KeyframeAnimations.m_253186_(19.2f, 0.0f, 6.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.8f, KeyframeAnimations.m_253186_(19.2f, 0.0f, 6.0f), AnimationChannel.Interpolations.f_232229_)));
    }

    /**
     * Registers "front_hoof_l" with x and z ending at (11.52, 0, 3.6), which is 0.36 of the front
     * leg's (32, 0, 10). Worked: at 0.7 the key is (4.8384, 0, 1.512), which is 11.52 × 0.42 and
     * 3.6 × 0.42. Because these are literals, a change to the leg or shin curve has to be carried
     * down to this channel by hand to keep the three in proportion.
     */
    private static void addDeathFrontHoofLRotation(AnimationDefinition.Builder builder) {
        // Restored channel: front_shin_l scaled by 0.6.
        builder.m_232279_("front_hoof_l", new AnimationChannel(AnimationChannel.Targets.f_232251_,
            new Keyframe(0.0f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.05f, KeyframeAnimations.m_253186_(0.06827f, 0.0f, 0.02133f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.1f, KeyframeAnimations.m_253186_(0.23893f, 0.0f, 0.07467f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.2f, KeyframeAnimations.m_253186_(0.68267f, 0.0f, 0.21333f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.25f, KeyframeAnimations.m_253186_(0.85333f, 0.0f, 0.26667f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.3f, KeyframeAnimations.m_253186_(0.9216f, 0.0f, 0.288f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.31667f, KeyframeAnimations.m_253186_(0.94143f, 0.0f, 0.2942f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.35f, KeyframeAnimations.m_253186_(1.0899f, 0.0f, 0.34059f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.36667f, KeyframeAnimations.m_253186_(1.21173f, 0.0f, 0.37867f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.4f, KeyframeAnimations.m_253186_(1.5336f, 0.0f, 0.47925f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.45f, KeyframeAnimations.m_253186_(2.1609f, 0.0f, 0.67528f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.55f, KeyframeAnimations.m_253186_(3.5991f, 0.0f, 1.12472f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.6f, KeyframeAnimations.m_253186_(4.2264f, 0.0f, 1.32075f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.63333f, KeyframeAnimations.m_253186_(4.54827f, 0.0f, 1.42133f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.65f, KeyframeAnimations.m_253186_(4.6701f, 0.0f, 1.45941f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.68333f, KeyframeAnimations.m_253186_(4.81857f, 0.0f, 1.5058f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.7f, KeyframeAnimations.m_253186_(4.8384f, 0.0f, 1.512f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.71667f, KeyframeAnimations.m_253186_(4.86201f, 0.0f, 1.51938f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.73333f, KeyframeAnimations.m_253186_(4.93059f, 0.0f, 1.54081f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.75f, KeyframeAnimations.m_253186_(5.0408f, 0.0f, 1.57525f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.76667f, KeyframeAnimations.m_253186_(5.18926f, 0.0f, 1.62165f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.8f, KeyframeAnimations.m_253186_(5.58757f, 0.0f, 1.74611f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.81667f, KeyframeAnimations.m_253186_(5.83069f, 0.0f, 1.82209f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.85f, KeyframeAnimations.m_253186_(6.38809f, 0.0f, 1.99628f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.9f, KeyframeAnimations.m_253186_(7.35173f, 0.0f, 2.29742f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.95f, KeyframeAnimations.m_253186_(8.38788f, 0.0f, 2.62121f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.0f, KeyframeAnimations.m_253186_(9.4059f, 0.0f, 2.93934f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.05f, KeyframeAnimations.m_253186_(10.31517f, 0.0f, 3.22349f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.08333f, KeyframeAnimations.m_253186_(10.81618f, 0.0f, 3.38006f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.1f, KeyframeAnimations.m_253186_(11.02507f, 0.0f, 3.44533f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.13333f, KeyframeAnimations.m_253186_(11.34281f, 0.0f, 3.54463f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.15f, KeyframeAnimations.m_253186_(11.44496f, 0.0f, 3.57655f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.16667f, KeyframeAnimations.m_253186_(11.50482f, 0.0f, 3.59526f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.18333f, KeyframeAnimations.m_253186_(11.52f, 0.0f, 3.6f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.8f, KeyframeAnimations.m_253186_(11.52f, 0.0f, 3.6f), AnimationChannel.Interpolations.f_232229_)));
    }

    /**
     * Registers "hind_leg_l" with the same times and x values as hind_leg_r, rounded to five
     * decimals (-0.19556 against -0.195556). The two hind legs therefore match to within about
     * 0.000005. Worked: -10.30992 at 0.55 is -33 × 0.31242.
     */
    private static void addDeathHindLegLRotation(AnimationDefinition.Builder builder) {
        // Restored channel: mirror of hind_leg_r (x kept, y and z negated).
        builder.m_232279_("hind_leg_l", new AnimationChannel(AnimationChannel.Targets.f_232251_,
            new Keyframe(0.0f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.05f, KeyframeAnimations.m_253186_(-0.19556f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.1f, KeyframeAnimations.m_253186_(-0.68444f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.2f, KeyframeAnimations.m_253186_(-1.95556f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.25f, KeyframeAnimations.m_253186_(-2.44444f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.3f, KeyframeAnimations.m_253186_(-2.64f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.31667f, KeyframeAnimations.m_253186_(-2.69681f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.35f, KeyframeAnimations.m_253186_(-3.12211f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.36667f, KeyframeAnimations.m_253186_(-3.47111f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.4f, KeyframeAnimations.m_253186_(-4.39313f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.45f, KeyframeAnimations.m_253186_(-6.19008f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.55f, KeyframeAnimations.m_253186_(-10.30992f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.6f, KeyframeAnimations.m_253186_(-12.10688f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.63333f, KeyframeAnimations.m_253186_(-13.02889f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.65f, KeyframeAnimations.m_253186_(-13.37789f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.68333f, KeyframeAnimations.m_253186_(-13.80319f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.7f, KeyframeAnimations.m_253186_(-13.86f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.71667f, KeyframeAnimations.m_253186_(-13.92763f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.73333f, KeyframeAnimations.m_253186_(-14.12409f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.75f, KeyframeAnimations.m_253186_(-14.43978f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.76667f, KeyframeAnimations.m_253186_(-14.86508f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.8f, KeyframeAnimations.m_253186_(-16.00605f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.81667f, KeyframeAnimations.m_253186_(-16.70249f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.85f, KeyframeAnimations.m_253186_(-18.29921f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.9f, KeyframeAnimations.m_253186_(-21.05965f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.95f, KeyframeAnimations.m_253186_(-24.02778f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.0f, KeyframeAnimations.m_253186_(-26.94398f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.03333f, KeyframeAnimations.m_253186_(-28.73108f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.05f, KeyframeAnimations.m_253186_(-29.54867f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.08333f, KeyframeAnimations.m_253186_(-30.98385f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.1f, KeyframeAnimations.m_253186_(-31.58222f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.11667f, KeyframeAnimations.m_253186_(-32.08829f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.13333f, KeyframeAnimations.m_253186_(-32.49244f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.15f, KeyframeAnimations.m_253186_(-32.78505f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.16667f, KeyframeAnimations.m_253186_(-32.95652f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.18333f, KeyframeAnimations.m_253186_(-33.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.8f, KeyframeAnimations.m_253186_(-33.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_)));
    }

    /**
     * Registers "hind_shin_l" with x only, ending at 62.0. It has the right shin's times and
     * values written to five decimals, including the extra key at 0.01667 (0.04423). Worked:
     * 11.62984 at 0.45 is 62 × 0.187578, and 61.9183 at 1.16667 is 62 × 0.99868.
     */
    private static void addDeathHindShinLRotation(AnimationDefinition.Builder builder) {
        // Restored channel: mirror of hind_shin_r (x kept, y and z negated).
        builder.m_232279_("hind_shin_l", new AnimationChannel(AnimationChannel.Targets.f_232251_,
            new Keyframe(0.0f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.01667f, KeyframeAnimations.m_253186_(0.04423f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.05f, KeyframeAnimations.m_253186_(0.36741f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.1f, KeyframeAnimations.m_253186_(1.28593f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.2f, KeyframeAnimations.m_253186_(3.67407f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.25f, KeyframeAnimations.m_253186_(4.59259f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.28333f, KeyframeAnimations.m_253186_(4.91578f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.3f, KeyframeAnimations.m_253186_(4.96f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.31667f, KeyframeAnimations.m_253186_(5.06674f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.33333f, KeyframeAnimations.m_253186_(5.37477f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.35f, KeyframeAnimations.m_253186_(5.86578f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.36667f, KeyframeAnimations.m_253186_(6.52148f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.38333f, KeyframeAnimations.m_253186_(7.32357f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.4f, KeyframeAnimations.m_253186_(8.25375f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.41667f, KeyframeAnimations.m_253186_(9.29372f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.45f, KeyframeAnimations.m_253186_(11.62984f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.55f, KeyframeAnimations.m_253186_(19.37016f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.58333f, KeyframeAnimations.m_253186_(21.70628f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.6f, KeyframeAnimations.m_253186_(22.74625f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.61667f, KeyframeAnimations.m_253186_(23.67643f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.63333f, KeyframeAnimations.m_253186_(24.47852f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.65f, KeyframeAnimations.m_253186_(25.13422f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.66667f, KeyframeAnimations.m_253186_(25.62523f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.68333f, KeyframeAnimations.m_253186_(25.93326f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.7f, KeyframeAnimations.m_253186_(26.04f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.71667f, KeyframeAnimations.m_253186_(26.16705f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.73333f, KeyframeAnimations.m_253186_(26.53617f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.75f, KeyframeAnimations.m_253186_(27.12928f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.76667f, KeyframeAnimations.m_253186_(27.92833f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.78333f, KeyframeAnimations.m_253186_(28.91525f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.8f, KeyframeAnimations.m_253186_(30.07197f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.81667f, KeyframeAnimations.m_253186_(31.38044f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.83333f, KeyframeAnimations.m_253186_(32.82258f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.85f, KeyframeAnimations.m_253186_(34.38033f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.86667f, KeyframeAnimations.m_253186_(36.03563f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.9f, KeyframeAnimations.m_253186_(39.56662f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.95f, KeyframeAnimations.m_253186_(45.1431f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.0f, KeyframeAnimations.m_253186_(50.62203f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.03333f, KeyframeAnimations.m_253186_(53.9796f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.05f, KeyframeAnimations.m_253186_(55.51568f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.06667f, KeyframeAnimations.m_253186_(56.93253f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.08333f, KeyframeAnimations.m_253186_(58.21209f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.1f, KeyframeAnimations.m_253186_(59.3363f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.11667f, KeyframeAnimations.m_253186_(60.28709f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.13333f, KeyframeAnimations.m_253186_(61.04639f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.15f, KeyframeAnimations.m_253186_(61.59615f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.16667f, KeyframeAnimations.m_253186_(61.9183f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.18333f, KeyframeAnimations.m_253186_(62.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.8f, KeyframeAnimations.m_253186_(62.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_)));
    }

    /**
     * Registers "hind_hoof_l" with x only, ending at -25.0. It has the same gaps as the right
     * hoof, with no keys at 0.95, 1.03333 or 1.16667. Worked: -7.81055 at 0.55 is -25 × 0.31242.
     * At 0.6 it stores -9.17188, where the right hoof stores -9.171875 (-25 × 0.366875); the
     * difference is the five-decimal rounding.
     */
    private static void addDeathHindHoofLRotation(AnimationDefinition.Builder builder) {
        // Restored channel: mirror of hind_hoof_r (x kept, y and z negated).
        builder.m_232279_("hind_hoof_l", new AnimationChannel(AnimationChannel.Targets.f_232251_,
            new Keyframe(0.0f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.05f, KeyframeAnimations.m_253186_(-0.14815f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.1f, KeyframeAnimations.m_253186_(-0.51852f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.2f, KeyframeAnimations.m_253186_(-1.48148f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.25f, KeyframeAnimations.m_253186_(-1.85185f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.3f, KeyframeAnimations.m_253186_(-2.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.31667f, KeyframeAnimations.m_253186_(-2.04304f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.35f, KeyframeAnimations.m_253186_(-2.36523f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.36667f, KeyframeAnimations.m_253186_(-2.62963f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.4f, KeyframeAnimations.m_253186_(-3.32812f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.45f, KeyframeAnimations.m_253186_(-4.68945f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.55f, KeyframeAnimations.m_253186_(-7.81055f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.6f, KeyframeAnimations.m_253186_(-9.17188f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.63333f, KeyframeAnimations.m_253186_(-9.87037f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.65f, KeyframeAnimations.m_253186_(-10.13477f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.68333f, KeyframeAnimations.m_253186_(-10.45696f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.7f, KeyframeAnimations.m_253186_(-10.5f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.71667f, KeyframeAnimations.m_253186_(-10.55123f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.75f, KeyframeAnimations.m_253186_(-10.93923f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.76667f, KeyframeAnimations.m_253186_(-11.26142f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.8f, KeyframeAnimations.m_253186_(-12.1258f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.81667f, KeyframeAnimations.m_253186_(-12.6534f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.85f, KeyframeAnimations.m_253186_(-13.86304f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.9f, KeyframeAnimations.m_253186_(-15.95428f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.0f, KeyframeAnimations.m_253186_(-20.41211f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.05f, KeyframeAnimations.m_253186_(-22.38535f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.08333f, KeyframeAnimations.m_253186_(-23.47262f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.1f, KeyframeAnimations.m_253186_(-23.92593f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.13333f, KeyframeAnimations.m_253186_(-24.61548f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.15f, KeyframeAnimations.m_253186_(-24.83716f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.18333f, KeyframeAnimations.m_253186_(-25.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.8f, KeyframeAnimations.m_253186_(-25.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_)));
    }

    /**
     * Registers "front_leg_r", ending at (32, 0, -10). Worked: at 0.3 the key is (2.56, 0, -0.8),
     * against the left's (2.56, 0, 0.8), and at 0.55 it is (9.9975, 0, -3.12422). Values are
     * written to five decimals, so x can differ from the left's by up to 0.000005 (0.6637 against
     * 0.663704 at 0.1).
     */
    private static void addDeathFrontLegRRotation(AnimationDefinition.Builder builder) {
        // Restored channel: mirror of front_leg_l (x kept, y and z negated).
        builder.m_232279_("front_leg_r", new AnimationChannel(AnimationChannel.Targets.f_232251_,
            new Keyframe(0.0f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.05f, KeyframeAnimations.m_253186_(0.18963f, 0.0f, -0.05926f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.1f, KeyframeAnimations.m_253186_(0.6637f, 0.0f, -0.20741f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.2f, KeyframeAnimations.m_253186_(1.8963f, 0.0f, -0.59259f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.25f, KeyframeAnimations.m_253186_(2.37037f, 0.0f, -0.74074f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.3f, KeyframeAnimations.m_253186_(2.56f, 0.0f, -0.8f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.31667f, KeyframeAnimations.m_253186_(2.61509f, 0.0f, -0.81722f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.35f, KeyframeAnimations.m_253186_(3.0275f, 0.0f, -0.94609f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.36667f, KeyframeAnimations.m_253186_(3.36593f, 0.0f, -1.05185f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.4f, KeyframeAnimations.m_253186_(4.26f, 0.0f, -1.33125f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.45f, KeyframeAnimations.m_253186_(6.0025f, 0.0f, -1.87578f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.55f, KeyframeAnimations.m_253186_(9.9975f, 0.0f, -3.12422f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.6f, KeyframeAnimations.m_253186_(11.74f, 0.0f, -3.66875f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.63333f, KeyframeAnimations.m_253186_(12.63407f, 0.0f, -3.94815f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.65f, KeyframeAnimations.m_253186_(12.9725f, 0.0f, -4.05391f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.68333f, KeyframeAnimations.m_253186_(13.38491f, 0.0f, -4.18278f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.7f, KeyframeAnimations.m_253186_(13.44f, 0.0f, -4.2f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.71667f, KeyframeAnimations.m_253186_(13.50558f, 0.0f, -4.22049f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.73333f, KeyframeAnimations.m_253186_(13.69609f, 0.0f, -4.28003f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.75f, KeyframeAnimations.m_253186_(14.00221f, 0.0f, -4.37569f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.76667f, KeyframeAnimations.m_253186_(14.41462f, 0.0f, -4.50457f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.8f, KeyframeAnimations.m_253186_(15.52102f, 0.0f, -4.85032f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.81667f, KeyframeAnimations.m_253186_(16.19636f, 0.0f, -5.06136f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.85f, KeyframeAnimations.m_253186_(17.74469f, 0.0f, -5.54521f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.9f, KeyframeAnimations.m_253186_(20.42148f, 0.0f, -6.38171f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.95f, KeyframeAnimations.m_253186_(23.29966f, 0.0f, -7.28115f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.0f, KeyframeAnimations.m_253186_(26.1275f, 0.0f, -8.16484f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.05f, KeyframeAnimations.m_253186_(28.65325f, 0.0f, -8.95414f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.08333f, KeyframeAnimations.m_253186_(30.04495f, 0.0f, -9.38905f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.1f, KeyframeAnimations.m_253186_(30.62518f, 0.0f, -9.57037f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.13333f, KeyframeAnimations.m_253186_(31.50781f, 0.0f, -9.84619f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.15f, KeyframeAnimations.m_253186_(31.79156f, 0.0f, -9.93486f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.16667f, KeyframeAnimations.m_253186_(31.95783f, 0.0f, -9.98682f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.18333f, KeyframeAnimations.m_253186_(32.0f, 0.0f, -10.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.8f, KeyframeAnimations.m_253186_(32.0f, 0.0f, -10.0f), AnimationChannel.Interpolations.f_232229_)));
    }

    /**
     * Registers "front_shin_r", ending at (19.2, 0, -6.0). Every value is also 0.6 of
     * front_leg_r's at the same time: at 0.3, 1.536 = 2.56 × 0.6 and -0.48 = -0.8 × 0.6. Its times
     * are those of the left shin, so the left and right shins change pace at the same instants.
     */
    private static void addDeathFrontShinRRotation(AnimationDefinition.Builder builder) {
        // Restored channel: mirror of front_shin_l (x kept, y and z negated).
        builder.m_232279_("front_shin_r", new AnimationChannel(AnimationChannel.Targets.f_232251_,
            new Keyframe(0.0f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.05f, KeyframeAnimations.m_253186_(0.11378f, 0.0f, -0.03556f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.1f, KeyframeAnimations.m_253186_(0.39822f, 0.0f, -0.12444f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.2f, KeyframeAnimations.m_253186_(1.13778f, 0.0f, -0.35556f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.25f, KeyframeAnimations.m_253186_(1.42222f, 0.0f, -0.44444f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.3f, KeyframeAnimations.m_253186_(1.536f, 0.0f, -0.48f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.31667f, KeyframeAnimations.m_253186_(1.56906f, 0.0f, -0.49033f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.35f, KeyframeAnimations.m_253186_(1.8165f, 0.0f, -0.56766f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.36667f, KeyframeAnimations.m_253186_(2.01956f, 0.0f, -0.63111f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.4f, KeyframeAnimations.m_253186_(2.556f, 0.0f, -0.79875f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.45f, KeyframeAnimations.m_253186_(3.6015f, 0.0f, -1.12547f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.55f, KeyframeAnimations.m_253186_(5.9985f, 0.0f, -1.87453f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.6f, KeyframeAnimations.m_253186_(7.044f, 0.0f, -2.20125f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.63333f, KeyframeAnimations.m_253186_(7.58044f, 0.0f, -2.36889f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.65f, KeyframeAnimations.m_253186_(7.7835f, 0.0f, -2.43234f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.68333f, KeyframeAnimations.m_253186_(8.03094f, 0.0f, -2.50967f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.7f, KeyframeAnimations.m_253186_(8.064f, 0.0f, -2.52f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.71667f, KeyframeAnimations.m_253186_(8.10335f, 0.0f, -2.5323f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.73333f, KeyframeAnimations.m_253186_(8.21765f, 0.0f, -2.56802f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.75f, KeyframeAnimations.m_253186_(8.40133f, 0.0f, -2.62541f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.76667f, KeyframeAnimations.m_253186_(8.64877f, 0.0f, -2.70274f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.8f, KeyframeAnimations.m_253186_(9.31261f, 0.0f, -2.91019f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.81667f, KeyframeAnimations.m_253186_(9.71781f, 0.0f, -3.03682f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.85f, KeyframeAnimations.m_253186_(10.64681f, 0.0f, -3.32713f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.9f, KeyframeAnimations.m_253186_(12.25289f, 0.0f, -3.82903f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.95f, KeyframeAnimations.m_253186_(13.9798f, 0.0f, -4.36869f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.0f, KeyframeAnimations.m_253186_(15.6765f, 0.0f, -4.89891f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.05f, KeyframeAnimations.m_253186_(17.19195f, 0.0f, -5.37248f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.08333f, KeyframeAnimations.m_253186_(18.02697f, 0.0f, -5.63343f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.1f, KeyframeAnimations.m_253186_(18.37511f, 0.0f, -5.74222f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.13333f, KeyframeAnimations.m_253186_(18.90469f, 0.0f, -5.90772f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.15f, KeyframeAnimations.m_253186_(19.07494f, 0.0f, -5.96092f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.16667f, KeyframeAnimations.m_253186_(19.1747f, 0.0f, -5.99209f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.18333f, KeyframeAnimations.m_253186_(19.2f, 0.0f, -6.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.8f, KeyframeAnimations.m_253186_(19.2f, 0.0f, -6.0f), AnimationChannel.Interpolations.f_232229_)));
    }

    /**
     * Registers "front_hoof_r", ending at (11.52, 0, -3.6). Worked: at 1.0 the key is (9.4059, 0,
     * -2.93934), which is 0.81648 of the final pair, and at 0.7 it is (4.8384, 0, -1.512). The
     * sign flip is written into each literal, so any new key added to front_hoof_l needs a
     * right-side twin with z negated, or the two sides will differ.
     */
    private static void addDeathFrontHoofRRotation(AnimationDefinition.Builder builder) {
        // Restored channel: mirror of front_hoof_l (x kept, y and z negated).
        builder.m_232279_("front_hoof_r", new AnimationChannel(AnimationChannel.Targets.f_232251_,
            new Keyframe(0.0f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.05f, KeyframeAnimations.m_253186_(0.06827f, 0.0f, -0.02133f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.1f, KeyframeAnimations.m_253186_(0.23893f, 0.0f, -0.07467f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.2f, KeyframeAnimations.m_253186_(0.68267f, 0.0f, -0.21333f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.25f, KeyframeAnimations.m_253186_(0.85333f, 0.0f, -0.26667f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.3f, KeyframeAnimations.m_253186_(0.9216f, 0.0f, -0.288f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.31667f, KeyframeAnimations.m_253186_(0.94143f, 0.0f, -0.2942f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.35f, KeyframeAnimations.m_253186_(1.0899f, 0.0f, -0.34059f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.36667f, KeyframeAnimations.m_253186_(1.21173f, 0.0f, -0.37867f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.4f, KeyframeAnimations.m_253186_(1.5336f, 0.0f, -0.47925f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.45f, KeyframeAnimations.m_253186_(2.1609f, 0.0f, -0.67528f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.55f, KeyframeAnimations.m_253186_(3.5991f, 0.0f, -1.12472f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.6f, KeyframeAnimations.m_253186_(4.2264f, 0.0f, -1.32075f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.63333f, KeyframeAnimations.m_253186_(4.54827f, 0.0f, -1.42133f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.65f, KeyframeAnimations.m_253186_(4.6701f, 0.0f, -1.45941f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.68333f, KeyframeAnimations.m_253186_(4.81857f, 0.0f, -1.5058f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.7f, KeyframeAnimations.m_253186_(4.8384f, 0.0f, -1.512f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.71667f, KeyframeAnimations.m_253186_(4.86201f, 0.0f, -1.51938f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.73333f, KeyframeAnimations.m_253186_(4.93059f, 0.0f, -1.54081f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.75f, KeyframeAnimations.m_253186_(5.0408f, 0.0f, -1.57525f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.76667f, KeyframeAnimations.m_253186_(5.18926f, 0.0f, -1.62165f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.8f, KeyframeAnimations.m_253186_(5.58757f, 0.0f, -1.74611f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.81667f, KeyframeAnimations.m_253186_(5.83069f, 0.0f, -1.82209f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.85f, KeyframeAnimations.m_253186_(6.38809f, 0.0f, -1.99628f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.9f, KeyframeAnimations.m_253186_(7.35173f, 0.0f, -2.29742f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.95f, KeyframeAnimations.m_253186_(8.38788f, 0.0f, -2.62121f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.0f, KeyframeAnimations.m_253186_(9.4059f, 0.0f, -2.93934f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.05f, KeyframeAnimations.m_253186_(10.31517f, 0.0f, -3.22349f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.08333f, KeyframeAnimations.m_253186_(10.81618f, 0.0f, -3.38006f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.1f, KeyframeAnimations.m_253186_(11.02507f, 0.0f, -3.44533f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.13333f, KeyframeAnimations.m_253186_(11.34281f, 0.0f, -3.54463f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.15f, KeyframeAnimations.m_253186_(11.44496f, 0.0f, -3.57655f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.16667f, KeyframeAnimations.m_253186_(11.50482f, 0.0f, -3.59526f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.18333f, KeyframeAnimations.m_253186_(11.52f, 0.0f, -3.6f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.8f, KeyframeAnimations.m_253186_(11.52f, 0.0f, -3.6f), AnimationChannel.Interpolations.f_232229_)));
    }

    /**
     * Registers "tail_1" with y as the only nonzero component, ending at -1.6993. The four tail
     * channels are the only f_232251_ channels here that move on y rather than x or z. Worked:
     * -0.13594 at 0.3 is -1.6993 × 0.08, and -0.7137 at 0.7 is -1.6993 × 0.42. Key times match the
     * body channel's.
     */
    private static void addDeathTail1Rotation(AnimationDefinition.Builder builder) {
        // Restored channel: follows the timing of the state's driving channel, peak 1.7 on axis y
        // (half the typical peak of tail_1 in the other states).
        builder.m_232279_("tail_1", new AnimationChannel(AnimationChannel.Targets.f_232251_,
            new Keyframe(0.0f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.01667f, KeyframeAnimations.m_253186_(0.0f, -0.00121f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.05f, KeyframeAnimations.m_253186_(0.0f, -0.01007f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.06667f, KeyframeAnimations.m_253186_(0.0f, -0.01716f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.1f, KeyframeAnimations.m_253186_(0.0f, -0.03524f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.2f, KeyframeAnimations.m_253186_(0.0f, -0.1007f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.23333f, KeyframeAnimations.m_253186_(0.0f, -0.11879f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.25f, KeyframeAnimations.m_253186_(0.0f, -0.12587f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.28333f, KeyframeAnimations.m_253186_(0.0f, -0.13473f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.3f, KeyframeAnimations.m_253186_(0.0f, -0.13594f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.31667f, KeyframeAnimations.m_253186_(0.0f, -0.13887f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.33333f, KeyframeAnimations.m_253186_(0.0f, -0.14731f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.35f, KeyframeAnimations.m_253186_(0.0f, -0.16077f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.36667f, KeyframeAnimations.m_253186_(0.0f, -0.17874f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.38333f, KeyframeAnimations.m_253186_(0.0f, -0.20072f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.4f, KeyframeAnimations.m_253186_(0.0f, -0.22622f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.41667f, KeyframeAnimations.m_253186_(0.0f, -0.25472f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.45f, KeyframeAnimations.m_253186_(0.0f, -0.31875f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.55f, KeyframeAnimations.m_253186_(0.0f, -0.5309f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.58333f, KeyframeAnimations.m_253186_(0.0f, -0.59493f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.6f, KeyframeAnimations.m_253186_(0.0f, -0.62343f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.61667f, KeyframeAnimations.m_253186_(0.0f, -0.64892f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.63333f, KeyframeAnimations.m_253186_(0.0f, -0.67091f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.65f, KeyframeAnimations.m_253186_(0.0f, -0.68888f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.66667f, KeyframeAnimations.m_253186_(0.0f, -0.70234f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.68333f, KeyframeAnimations.m_253186_(0.0f, -0.71078f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.7f, KeyframeAnimations.m_253186_(0.0f, -0.7137f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.71667f, KeyframeAnimations.m_253186_(0.0f, -0.71719f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.73333f, KeyframeAnimations.m_253186_(0.0f, -0.7273f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.75f, KeyframeAnimations.m_253186_(0.0f, -0.74356f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.76667f, KeyframeAnimations.m_253186_(0.0f, -0.76546f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.78333f, KeyframeAnimations.m_253186_(0.0f, -0.79251f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.8f, KeyframeAnimations.m_253186_(0.0f, -0.82421f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.81667f, KeyframeAnimations.m_253186_(0.0f, -0.86008f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.83333f, KeyframeAnimations.m_253186_(0.0f, -0.8996f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.85f, KeyframeAnimations.m_253186_(0.0f, -0.9423f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.86667f, KeyframeAnimations.m_253186_(0.0f, -0.98767f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.9f, KeyframeAnimations.m_253186_(0.0f, -1.08444f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.95f, KeyframeAnimations.m_253186_(0.0f, -1.23728f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.98333f, KeyframeAnimations.m_253186_(0.0f, -1.33852f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.0f, KeyframeAnimations.m_253186_(0.0f, -1.38745f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.01667f, KeyframeAnimations.m_253186_(0.0f, -1.4346f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.03333f, KeyframeAnimations.m_253186_(0.0f, -1.47947f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.05f, KeyframeAnimations.m_253186_(0.0f, -1.52157f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.06667f, KeyframeAnimations.m_253186_(0.0f, -1.56041f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.08333f, KeyframeAnimations.m_253186_(0.0f, -1.59548f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.1f, KeyframeAnimations.m_253186_(0.0f, -1.62629f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.11667f, KeyframeAnimations.m_253186_(0.0f, -1.65235f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.13333f, KeyframeAnimations.m_253186_(0.0f, -1.67316f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.15f, KeyframeAnimations.m_253186_(0.0f, -1.68823f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.16667f, KeyframeAnimations.m_253186_(0.0f, -1.69706f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.18333f, KeyframeAnimations.m_253186_(0.0f, -1.6993f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.8f, KeyframeAnimations.m_253186_(0.0f, -1.6993f, 0.0f), AnimationChannel.Interpolations.f_232229_)));
    }

    /**
     * Registers "tail_2" with the same times and y values as tail_1. The four tail methods are
     * independent literals, so giving one segment a different amount means editing only that
     * method.
     */
    private static void addDeathTail2Rotation(AnimationDefinition.Builder builder) {
        // Restored channel: tail_1 scaled by 1.
        builder.m_232279_("tail_2", new AnimationChannel(AnimationChannel.Targets.f_232251_,
            new Keyframe(0.0f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.01667f, KeyframeAnimations.m_253186_(0.0f, -0.00121f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.05f, KeyframeAnimations.m_253186_(0.0f, -0.01007f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.06667f, KeyframeAnimations.m_253186_(0.0f, -0.01716f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.1f, KeyframeAnimations.m_253186_(0.0f, -0.03524f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.2f, KeyframeAnimations.m_253186_(0.0f, -0.1007f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.23333f, KeyframeAnimations.m_253186_(0.0f, -0.11879f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.25f, KeyframeAnimations.m_253186_(0.0f, -0.12587f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.28333f, KeyframeAnimations.m_253186_(0.0f, -0.13473f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.3f, KeyframeAnimations.m_253186_(0.0f, -0.13594f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.31667f, KeyframeAnimations.m_253186_(0.0f, -0.13887f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.33333f, KeyframeAnimations.m_253186_(0.0f, -0.14731f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.35f, KeyframeAnimations.m_253186_(0.0f, -0.16077f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.36667f, KeyframeAnimations.m_253186_(0.0f, -0.17874f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.38333f, KeyframeAnimations.m_253186_(0.0f, -0.20072f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.4f, KeyframeAnimations.m_253186_(0.0f, -0.22622f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.41667f, KeyframeAnimations.m_253186_(0.0f, -0.25472f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.45f, KeyframeAnimations.m_253186_(0.0f, -0.31875f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.55f, KeyframeAnimations.m_253186_(0.0f, -0.5309f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.58333f, KeyframeAnimations.m_253186_(0.0f, -0.59493f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.6f, KeyframeAnimations.m_253186_(0.0f, -0.62343f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.61667f, KeyframeAnimations.m_253186_(0.0f, -0.64892f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.63333f, KeyframeAnimations.m_253186_(0.0f, -0.67091f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.65f, KeyframeAnimations.m_253186_(0.0f, -0.68888f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.66667f, KeyframeAnimations.m_253186_(0.0f, -0.70234f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.68333f, KeyframeAnimations.m_253186_(0.0f, -0.71078f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.7f, KeyframeAnimations.m_253186_(0.0f, -0.7137f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.71667f, KeyframeAnimations.m_253186_(0.0f, -0.71719f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.73333f, KeyframeAnimations.m_253186_(0.0f, -0.7273f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.75f, KeyframeAnimations.m_253186_(0.0f, -0.74356f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.76667f, KeyframeAnimations.m_253186_(0.0f, -0.76546f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.78333f, KeyframeAnimations.m_253186_(0.0f, -0.79251f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.8f, KeyframeAnimations.m_253186_(0.0f, -0.82421f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.81667f, KeyframeAnimations.m_253186_(0.0f, -0.86008f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.83333f, KeyframeAnimations.m_253186_(0.0f, -0.8996f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.85f, KeyframeAnimations.m_253186_(0.0f, -0.9423f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.86667f, KeyframeAnimations.m_253186_(0.0f, -0.98767f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.9f, KeyframeAnimations.m_253186_(0.0f, -1.08444f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.95f, KeyframeAnimations.m_253186_(0.0f, -1.23728f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.98333f, KeyframeAnimations.m_253186_(0.0f, -1.33852f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.0f, KeyframeAnimations.m_253186_(0.0f, -1.38745f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.01667f, KeyframeAnimations.m_253186_(0.0f, -1.4346f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.03333f, KeyframeAnimations.m_253186_(0.0f, -1.47947f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.05f, KeyframeAnimations.m_253186_(0.0f, -1.52157f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.06667f, KeyframeAnimations.m_253186_(0.0f, -1.56041f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.08333f, KeyframeAnimations.m_253186_(0.0f, -1.59548f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.1f, KeyframeAnimations.m_253186_(0.0f, -1.62629f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.11667f, KeyframeAnimations.m_253186_(0.0f, -1.65235f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.13333f, KeyframeAnimations.m_253186_(0.0f, -1.67316f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.15f, KeyframeAnimations.m_253186_(0.0f, -1.68823f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.16667f, KeyframeAnimations.m_253186_(0.0f, -1.69706f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.18333f, KeyframeAnimations.m_253186_(0.0f, -1.6993f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.8f, KeyframeAnimations.m_253186_(0.0f, -1.6993f, 0.0f), AnimationChannel.Interpolations.f_232229_)));
    }

    /**
     * Registers "tail_3" with the same data as the two segments before it. Worked: -0.5309 at 0.55
     * is -1.6993 × 0.31242, and -1.68823 at 1.15 is -1.6993 × 0.99349.
     */
    private static void addDeathTail3Rotation(AnimationDefinition.Builder builder) {
        // Restored channel: tail_2 scaled by 1.
        builder.m_232279_("tail_3", new AnimationChannel(AnimationChannel.Targets.f_232251_,
            new Keyframe(0.0f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.01667f, KeyframeAnimations.m_253186_(0.0f, -0.00121f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.05f, KeyframeAnimations.m_253186_(0.0f, -0.01007f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.06667f, KeyframeAnimations.m_253186_(0.0f, -0.01716f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.1f, KeyframeAnimations.m_253186_(0.0f, -0.03524f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.2f, KeyframeAnimations.m_253186_(0.0f, -0.1007f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.23333f, KeyframeAnimations.m_253186_(0.0f, -0.11879f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.25f, KeyframeAnimations.m_253186_(0.0f, -0.12587f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.28333f, KeyframeAnimations.m_253186_(0.0f, -0.13473f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.3f, KeyframeAnimations.m_253186_(0.0f, -0.13594f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.31667f, KeyframeAnimations.m_253186_(0.0f, -0.13887f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.33333f, KeyframeAnimations.m_253186_(0.0f, -0.14731f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.35f, KeyframeAnimations.m_253186_(0.0f, -0.16077f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.36667f, KeyframeAnimations.m_253186_(0.0f, -0.17874f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.38333f, KeyframeAnimations.m_253186_(0.0f, -0.20072f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.4f, KeyframeAnimations.m_253186_(0.0f, -0.22622f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.41667f, KeyframeAnimations.m_253186_(0.0f, -0.25472f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.45f, KeyframeAnimations.m_253186_(0.0f, -0.31875f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.55f, KeyframeAnimations.m_253186_(0.0f, -0.5309f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.58333f, KeyframeAnimations.m_253186_(0.0f, -0.59493f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.6f, KeyframeAnimations.m_253186_(0.0f, -0.62343f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.61667f, KeyframeAnimations.m_253186_(0.0f, -0.64892f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.63333f, KeyframeAnimations.m_253186_(0.0f, -0.67091f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.65f, KeyframeAnimations.m_253186_(0.0f, -0.68888f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.66667f, KeyframeAnimations.m_253186_(0.0f, -0.70234f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.68333f, KeyframeAnimations.m_253186_(0.0f, -0.71078f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.7f, KeyframeAnimations.m_253186_(0.0f, -0.7137f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.71667f, KeyframeAnimations.m_253186_(0.0f, -0.71719f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.73333f, KeyframeAnimations.m_253186_(0.0f, -0.7273f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.75f, KeyframeAnimations.m_253186_(0.0f, -0.74356f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.76667f, KeyframeAnimations.m_253186_(0.0f, -0.76546f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.78333f, KeyframeAnimations.m_253186_(0.0f, -0.79251f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.8f, KeyframeAnimations.m_253186_(0.0f, -0.82421f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.81667f, KeyframeAnimations.m_253186_(0.0f, -0.86008f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.83333f, KeyframeAnimations.m_253186_(0.0f, -0.8996f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.85f, KeyframeAnimations.m_253186_(0.0f, -0.9423f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.86667f, KeyframeAnimations.m_253186_(0.0f, -0.98767f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.9f, KeyframeAnimations.m_253186_(0.0f, -1.08444f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.95f, KeyframeAnimations.m_253186_(0.0f, -1.23728f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.98333f, KeyframeAnimations.m_253186_(0.0f, -1.33852f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.0f, KeyframeAnimations.m_253186_(0.0f, -1.38745f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.01667f, KeyframeAnimations.m_253186_(0.0f, -1.4346f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.03333f, KeyframeAnimations.m_253186_(0.0f, -1.47947f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.05f, KeyframeAnimations.m_253186_(0.0f, -1.52157f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.06667f, KeyframeAnimations.m_253186_(0.0f, -1.56041f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.08333f, KeyframeAnimations.m_253186_(0.0f, -1.59548f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.1f, KeyframeAnimations.m_253186_(0.0f, -1.62629f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.11667f, KeyframeAnimations.m_253186_(0.0f, -1.65235f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.13333f, KeyframeAnimations.m_253186_(0.0f, -1.67316f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.15f, KeyframeAnimations.m_253186_(0.0f, -1.68823f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.16667f, KeyframeAnimations.m_253186_(0.0f, -1.69706f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.18333f, KeyframeAnimations.m_253186_(0.0f, -1.6993f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.8f, KeyframeAnimations.m_253186_(0.0f, -1.6993f, 0.0f), AnimationChannel.Interpolations.f_232229_)));
    }

    /**
     * Registers "tail_4" with the same numbers as the other three tail segments. Like each scaled
     * channel except the ears, it stores its final value, here -1.6993, twice: at 1.18333 and
     * again at 1.8.
     */
    private static void addDeathTail4Rotation(AnimationDefinition.Builder builder) {
        // Restored channel: tail_3 scaled by 1.
        builder.m_232279_("tail_4", new AnimationChannel(AnimationChannel.Targets.f_232251_,
            new Keyframe(0.0f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.01667f, KeyframeAnimations.m_253186_(0.0f, -0.00121f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.05f, KeyframeAnimations.m_253186_(0.0f, -0.01007f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.06667f, KeyframeAnimations.m_253186_(0.0f, -0.01716f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.1f, KeyframeAnimations.m_253186_(0.0f, -0.03524f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.2f, KeyframeAnimations.m_253186_(0.0f, -0.1007f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.23333f, KeyframeAnimations.m_253186_(0.0f, -0.11879f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.25f, KeyframeAnimations.m_253186_(0.0f, -0.12587f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.28333f, KeyframeAnimations.m_253186_(0.0f, -0.13473f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.3f, KeyframeAnimations.m_253186_(0.0f, -0.13594f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.31667f, KeyframeAnimations.m_253186_(0.0f, -0.13887f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.33333f, KeyframeAnimations.m_253186_(0.0f, -0.14731f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.35f, KeyframeAnimations.m_253186_(0.0f, -0.16077f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.36667f, KeyframeAnimations.m_253186_(0.0f, -0.17874f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.38333f, KeyframeAnimations.m_253186_(0.0f, -0.20072f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.4f, KeyframeAnimations.m_253186_(0.0f, -0.22622f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.41667f, KeyframeAnimations.m_253186_(0.0f, -0.25472f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.45f, KeyframeAnimations.m_253186_(0.0f, -0.31875f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.55f, KeyframeAnimations.m_253186_(0.0f, -0.5309f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.58333f, KeyframeAnimations.m_253186_(0.0f, -0.59493f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.6f, KeyframeAnimations.m_253186_(0.0f, -0.62343f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.61667f, KeyframeAnimations.m_253186_(0.0f, -0.64892f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.63333f, KeyframeAnimations.m_253186_(0.0f, -0.67091f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.65f, KeyframeAnimations.m_253186_(0.0f, -0.68888f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.66667f, KeyframeAnimations.m_253186_(0.0f, -0.70234f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.68333f, KeyframeAnimations.m_253186_(0.0f, -0.71078f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.7f, KeyframeAnimations.m_253186_(0.0f, -0.7137f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.71667f, KeyframeAnimations.m_253186_(0.0f, -0.71719f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.73333f, KeyframeAnimations.m_253186_(0.0f, -0.7273f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.75f, KeyframeAnimations.m_253186_(0.0f, -0.74356f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.76667f, KeyframeAnimations.m_253186_(0.0f, -0.76546f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.78333f, KeyframeAnimations.m_253186_(0.0f, -0.79251f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.8f, KeyframeAnimations.m_253186_(0.0f, -0.82421f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.81667f, KeyframeAnimations.m_253186_(0.0f, -0.86008f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.83333f, KeyframeAnimations.m_253186_(0.0f, -0.8996f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.85f, KeyframeAnimations.m_253186_(0.0f, -0.9423f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.86667f, KeyframeAnimations.m_253186_(0.0f, -0.98767f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.9f, KeyframeAnimations.m_253186_(0.0f, -1.08444f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.95f, KeyframeAnimations.m_253186_(0.0f, -1.23728f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.98333f, KeyframeAnimations.m_253186_(0.0f, -1.33852f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.0f, KeyframeAnimations.m_253186_(0.0f, -1.38745f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.01667f, KeyframeAnimations.m_253186_(0.0f, -1.4346f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.03333f, KeyframeAnimations.m_253186_(0.0f, -1.47947f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.05f, KeyframeAnimations.m_253186_(0.0f, -1.52157f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.06667f, KeyframeAnimations.m_253186_(0.0f, -1.56041f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.08333f, KeyframeAnimations.m_253186_(0.0f, -1.59548f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.1f, KeyframeAnimations.m_253186_(0.0f, -1.62629f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.11667f, KeyframeAnimations.m_253186_(0.0f, -1.65235f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.13333f, KeyframeAnimations.m_253186_(0.0f, -1.67316f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.15f, KeyframeAnimations.m_253186_(0.0f, -1.68823f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.16667f, KeyframeAnimations.m_253186_(0.0f, -1.69706f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.18333f, KeyframeAnimations.m_253186_(0.0f, -1.6993f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.8f, KeyframeAnimations.m_253186_(0.0f, -1.6993f, 0.0f), AnimationChannel.Interpolations.f_232229_)));
    }
}
