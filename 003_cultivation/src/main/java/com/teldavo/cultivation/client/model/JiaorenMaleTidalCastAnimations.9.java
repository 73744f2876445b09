/*
 * Adds keyframe channels for two model parts, "mantle_l" and "sash_l", to an
 * AnimationDefinition.Builder that the caller supplies. Each helper hands the builder one part
 * name and one AnimationChannel through m_232279_. The builder is the only state they share, and
 * it collects whatever is added to it. The two helpers write under different part names, so they
 * can be called in either order. Both channels use target f_232251_ and interpolation f_232229_ on
 * every key, and both run from timestamp 0 to 4 with all-zero arguments at each end, so each part
 * finishes with the same values it started with.
 */
package com.teldavo.cultivation.client.model;

import net.minecraft.client.animation.AnimationChannel;
import net.minecraft.client.animation.AnimationDefinition;
import net.minecraft.client.animation.Keyframe;
import net.minecraft.client.animation.KeyframeAnimations;

/**
 * The class has only private static helpers and no fields, so it keeps no state between calls.
 * Every result goes into the builder argument. Calling one helper twice on the same builder passes
 * that builder the same part name twice, because nothing here checks what the builder already
 * holds.
 */
public final class JiaorenMaleTidalCastAnimations {

    /**
     * Builds the "mantle_l" channel from keys spaced 0.1 apart, with extra keys a third of that
     * spacing apart near sharp turns. Around 2.2 the first argument rises from 0.470861 at
     * 2.166667 to 0.519476 at 2.2 and falls back to 0.483081 at 2.233333, so the 2.166667 and
     * 2.233333 keys pin that brief peak in place. A second turn shows up the same way at 2.566667
     * and 2.6, where the first argument reaches -1.467992 and then -1.509068 before it climbs to
     * -1.286226 at 2.7. If a key is removed or moved in these short stretches, the turn is sampled
     * at different times and its peak value can change.
     */
    private static void addTidalCastMantleLRotation(AnimationDefinition.Builder builder) {
        // The keys must stay in ascending time order, and the zero keys at 0 and 4 must stay
        // matched, or the part will not end where it began. The second and third arguments at 1.0
        // and 3.0 are exact negatives of each other: (-0.650116, -1.013167) against (0.650116,
        // 1.013167). The first argument does not mirror this way: it is -0.716374 at 1.0 and
        // 0.047787 at 3.0. Any edit meant to keep that pairing has to change both keys. The
        // largest values of the second and third arguments come near 1.5 and 1.6, where the third
        // reaches -1.740077.
        builder.m_232279_("mantle_l",
            new AnimationChannel(AnimationChannel.Targets.f_232251_,
                new Keyframe((0f), KeyframeAnimations.m_253186_(0.000000f, 0.000000f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe((0.100000f), KeyframeAnimations.m_253186_(0.013596f, 0.005407f, 0.003258f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe((0.200000f), KeyframeAnimations.m_253186_(0.042931f, 0.015656f, 0.004616f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe((0.300000f), KeyframeAnimations.m_253186_(0.070098f, 0.021009f, -0.008534f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe((0.400000f), KeyframeAnimations.m_253186_(0.077931f, 0.011626f, -0.047550f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe((0.500000f), KeyframeAnimations.m_253186_(0.052044f, -0.021235f, -0.121117f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe((0.600000f), KeyframeAnimations.m_253186_(-0.017424f, -0.084130f, -0.234091f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe((0.700000f), KeyframeAnimations.m_253186_(-0.134545f, -0.180543f, -0.386721f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe((0.800000f), KeyframeAnimations.m_253186_(-0.296929f, -0.310309f, -0.574351f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe((0.900000f), KeyframeAnimations.m_253186_(-0.495737f, -0.469403f, -0.787623f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe((1.000000f), KeyframeAnimations.m_253186_(-0.716374f, -0.650116f, -1.013167f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe((1.100000f), KeyframeAnimations.m_253186_(-0.939794f, -0.841622f, -1.234729f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe((1.200000f), KeyframeAnimations.m_253186_(-1.144306f, -1.030864f, -1.434617f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe((1.300000f), KeyframeAnimations.m_253186_(-1.307689f, -1.203695f, -1.595333f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe((1.400000f), KeyframeAnimations.m_253186_(-1.409426f, -1.346152f, -1.701238f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe((1.500000f), KeyframeAnimations.m_253186_(-1.432816f, -1.445753f, -1.740077f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe((1.600000f), KeyframeAnimations.m_253186_(-1.366785f, -1.492682f, -1.704230f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe((1.700000f), KeyframeAnimations.m_253186_(-1.207177f, -1.480749f, -1.591547f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe((1.800000f), KeyframeAnimations.m_253186_(-0.957428f, -1.408041f, -1.405698f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe((1.900000f), KeyframeAnimations.m_253186_(-0.628528f, -1.277177f, -1.156001f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe((2.000000f), KeyframeAnimations.m_253186_(-0.238277f, -1.095170f, -0.856720f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe((2.100000f), KeyframeAnimations.m_253186_(0.190106f, -0.872879f, -0.525927f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe((2.166667f), KeyframeAnimations.m_253186_(0.470861f, -0.709039f, -0.297911f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe((2.200000f), KeyframeAnimations.m_253186_(0.519476f, -0.624119f, -0.184002f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe((2.233333f), KeyframeAnimations.m_253186_(0.483081f, -0.537988f, -0.071198f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe((2.300000f), KeyframeAnimations.m_253186_(0.211096f, -0.364502f, 0.148059f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe((2.400000f), KeyframeAnimations.m_253186_(-0.484675f, -0.110128f, 0.450398f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe((2.500000f), KeyframeAnimations.m_253186_(-1.186842f, 0.123766f, 0.705924f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe((2.566667f), KeyframeAnimations.m_253186_(-1.467992f, 0.261715f, 0.843667f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe((2.600000f), KeyframeAnimations.m_253186_(-1.509068f, 0.324055f, 0.901680f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe((2.700000f), KeyframeAnimations.m_253186_(-1.286226f, 0.480775f, 1.029814f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe((2.800000f), KeyframeAnimations.m_253186_(-0.871042f, 0.587858f, 1.088066f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe((2.900000f), KeyframeAnimations.m_253186_(-0.390154f, 0.643499f, 1.079743f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe((3.000000f), KeyframeAnimations.m_253186_(0.047787f, 0.650116f, 1.013167f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe((3.100000f), KeyframeAnimations.m_253186_(0.340132f, 0.613924f, 0.900678f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe((3.200000f), KeyframeAnimations.m_253186_(0.388476f, 0.544156f, 0.757283f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe((3.300000f), KeyframeAnimations.m_253186_(0.159022f, 0.452017f, 0.599087f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe((3.400000f), KeyframeAnimations.m_253186_(-0.035433f, 0.349483f, 0.441669f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe((3.500000f), KeyframeAnimations.m_253186_(-0.143436f, 0.248052f, 0.298550f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe((3.600000f), KeyframeAnimations.m_253186_(-0.176451f, 0.157587f, 0.179920f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe((3.700000f), KeyframeAnimations.m_253186_(-0.151629f, 0.085347f, 0.091733f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe((3.800000f), KeyframeAnimations.m_253186_(-0.092658f, 0.035322f, 0.035263f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe((3.900000f), KeyframeAnimations.m_253186_(-0.029926f, 0.007911f, 0.007160f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe((4.000000f), KeyframeAnimations.m_253186_(0.000000f, 0.000000f, 0.000000f), AnimationChannel.Interpolations.f_232229_)
            )
        );
    }

    /**
     * Builds the "sash_l" channel in the same shape as the mantle channel but with larger swings.
     * The first argument falls from -0.112223 at 2.2 to -4.926586 at 2.6 and climbs back to
     * -1.373796 by 3.0. That is a drop of about 4.8 in 0.4, far steeper than anywhere else in
     * either channel. This is why keys from 2.166667 to 2.633333 come every third of a tenth
     * instead of every tenth. A shorter dense run at 3.166667 marks the turn where the first
     * argument goes from -0.556998 at 3.1 up to -0.214825 at 3.2 and back down to -0.433246 at
     * 3.3.
     */
    private static void addTidalCastSashLRotation(AnimationDefinition.Builder builder) {
        // The third argument is mirrored around timestamp 2.0. It is exactly 0 at 2.0, and each
        // key before 2.0 is matched by the negated value at the same distance after it. For
        // example, -0.248754 at 1.9 pairs with 0.248754 at 2.1, -0.965685 at 1.5 pairs with
        // 0.965685 at 2.5, and -0.001541 at 0.1 pairs with 0.001541 at 3.9. The second argument
        // also flips sign between 1.0 and 3.0 (-1.194171 against 1.194171), but not at every pair.
        // An edit to the third argument on one side of 2.0 has to be copied, negated, to the other
        // side to keep this pattern. As with the mantle, the keys must stay in ascending time and
        // the all-zero keys at 0 and 4 must remain.
        builder.m_232279_("sash_l",
            new AnimationChannel(AnimationChannel.Targets.f_232251_,
                new Keyframe((0f), KeyframeAnimations.m_253186_(0.000000f, 0.000000f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe((0.100000f), KeyframeAnimations.m_253186_(0.024840f, 0.002192f, -0.001541f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe((0.200000f), KeyframeAnimations.m_253186_(0.085374f, -0.000866f, -0.012099f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe((0.300000f), KeyframeAnimations.m_253186_(0.158076f, -0.023216f, -0.039586f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe((0.400000f), KeyframeAnimations.m_253186_(0.218248f, -0.076979f, -0.089806f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe((0.500000f), KeyframeAnimations.m_253186_(0.242872f, -0.170816f, -0.165685f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe((0.600000f), KeyframeAnimations.m_253186_(0.213287f, -0.308739f, -0.266791f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe((0.700000f), KeyframeAnimations.m_253186_(0.117412f, -0.489394f, -0.389198f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe((0.800000f), KeyframeAnimations.m_253186_(-0.048700f, -0.705889f, -0.525731f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe((0.900000f), KeyframeAnimations.m_253186_(-0.280146f, -0.946212f, -0.666544f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe((1.000000f), KeyframeAnimations.m_253186_(-0.563378f, -1.194171f, -0.800000f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe((1.100000f), KeyframeAnimations.m_253186_(-0.877300f, -1.430805f, -0.913757f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe((1.200000f), KeyframeAnimations.m_253186_(-1.195173f, -1.636107f, -0.995959f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe((1.300000f), KeyframeAnimations.m_253186_(-1.487133f, -1.790906f, -1.036412f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe((1.400000f), KeyframeAnimations.m_253186_(-1.723083f, -1.878719f, -1.027636f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe((1.500000f), KeyframeAnimations.m_253186_(-1.875679f, -1.887397f, -0.965685f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe((1.600000f), KeyframeAnimations.m_253186_(-1.923105f, -1.810404f, -0.850651f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe((1.700000f), KeyframeAnimations.m_253186_(-1.851388f, -1.647596f, -0.686799f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe((1.800000f), KeyframeAnimations.m_253186_(-1.655984f, -1.405423f, -0.482328f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe((1.900000f), KeyframeAnimations.m_253186_(-1.342517f, -1.096532f, -0.248754f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe((2.000000f), KeyframeAnimations.m_253186_(-0.926555f, -0.738801f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe((2.100000f), KeyframeAnimations.m_253186_(-0.432463f, -0.353894f, 0.248754f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe((2.166667f), KeyframeAnimations.m_253186_(-0.100635f, -0.093852f, 0.407055f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe((2.200000f), KeyframeAnimations.m_253186_(-0.112223f, 0.034531f, 0.482328f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe((2.233333f), KeyframeAnimations.m_253186_(-0.288822f, 0.160657f, 0.554347f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe((2.266667f), KeyframeAnimations.m_253186_(-0.601829f, 0.283681f, 0.622647f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe((2.300000f), KeyframeAnimations.m_253186_(-1.022646f, 0.402792f, 0.686799f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe((2.400000f), KeyframeAnimations.m_253186_(-2.645698f, 0.729151f, 0.850651f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe((2.466667f), KeyframeAnimations.m_253186_(-3.741322f, 0.914346f, 0.933113f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe((2.500000f), KeyframeAnimations.m_253186_(-4.206839f, 0.995586f, 0.965685f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe((2.533333f), KeyframeAnimations.m_253186_(-4.578930f, 1.068685f, 0.992325f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe((2.566667f), KeyframeAnimations.m_253186_(-4.828558f, 1.133312f, 1.012976f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe((2.600000f), KeyframeAnimations.m_253186_(-4.926586f, 1.189214f, 1.027636f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe((2.633333f), KeyframeAnimations.m_253186_(-4.854363f, 1.236215f, 1.036355f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe((2.700000f), KeyframeAnimations.m_253186_(-4.474079f, 1.303226f, 1.036412f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe((2.800000f), KeyframeAnimations.m_253186_(-3.560258f, 1.337256f, 0.995959f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe((2.900000f), KeyframeAnimations.m_253186_(-2.449321f, 1.297151f, 0.913757f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe((3.000000f), KeyframeAnimations.m_253186_(-1.373796f, 1.194171f, 0.800000f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe((3.100000f), KeyframeAnimations.m_253186_(-0.556998f, 1.043706f, 0.666544f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe((3.166667f), KeyframeAnimations.m_253186_(-0.263054f, 0.925800f, 0.572741f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe((3.200000f), KeyframeAnimations.m_253186_(-0.214825f, 0.863642f, 0.525731f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe((3.300000f), KeyframeAnimations.m_253186_(-0.433246f, 0.672530f, 0.389198f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe((3.400000f), KeyframeAnimations.m_253186_(-0.602673f, 0.487746f, 0.266791f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe((3.500000f), KeyframeAnimations.m_253186_(-0.632458f, 0.323826f, 0.165685f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe((3.600000f), KeyframeAnimations.m_253186_(-0.553055f, 0.191129f, 0.089806f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe((3.700000f), KeyframeAnimations.m_253186_(-0.401102f, 0.094964f, 0.039586f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe((3.800000f), KeyframeAnimations.m_253186_(-0.221175f, 0.035256f, 0.012099f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe((3.900000f), KeyframeAnimations.m_253186_(-0.066709f, 0.006792f, 0.001541f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe((4.000000f), KeyframeAnimations.m_253186_(0.000000f, 0.000000f, 0.000000f), AnimationChannel.Interpolations.f_232229_)
            )
        );
    }
}
