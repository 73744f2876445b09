package com.teldavo.cultivation.client.model;

import net.minecraft.client.animation.AnimationChannel;
import net.minecraft.client.animation.AnimationDefinition;
import net.minecraft.client.animation.Keyframe;
import net.minecraft.client.animation.KeyframeAnimations;

/**
 * Static helpers that each append one keyframed channel to an AnimationDefinition.Builder supplied
 * by the caller. Every channel here uses target f_232251_, and every key uses interpolation
 * f_232229_. The builder is neither created nor finished in this class, so the overall length and
 * looping are set wherever it is built.
 */
public final class JiaorenFemaleGlideAnimations {

    /**
     * Appends the "hair_front_r" channel to the builder passed in. Channels are keyed by this
     * string, so it has to match a part name in the model that plays the finished definition.
     */
    private static void addGlideHairFrontRRotation(AnimationDefinition.Builder builder) {
        // All 33 keyframes sit 0.1 apart from 0.0 to 3.2, and the first and last keys carry the
        // same values, so a looping playback meets itself without a jump. The middle component
        // follows -0.25 * sin(2π t / 3.2). At t = 0.1 that is -0.25 * 0.19509 ≈ -0.048773. It
        // reaches -0.25 at 0.8 and +0.25 at 2.4. The first component swings around -1.5, from
        // -1.8736 near 1.2 to -1.1264 near 2.8. Because of that, the value at t and the value at t
        // + 1.6 always sum to -3.0, for example -1.2584180 + -1.7415820.
        builder.m_232279_("hair_front_r", new AnimationChannel(
            AnimationChannel.Targets.f_232251_,
            new Keyframe(0.000000f, KeyframeAnimations.m_253186_(-1.2584180f, 0.0000000f, -0.1127380f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.100000f, KeyframeAnimations.m_253186_(-1.3190150f, -0.0487730f, -0.0844600f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.200000f, KeyframeAnimations.m_253186_(-1.3865670f, -0.0956710f, -0.0529350f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.300000f, KeyframeAnimations.m_253186_(-1.4584790f, -0.1388930f, -0.0193770f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.400000f, KeyframeAnimations.m_253186_(-1.5319850f, -0.1767770f, 0.0149270f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.500000f, KeyframeAnimations.m_253186_(-1.6042630f, -0.2078670f, 0.0486560f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.600000f, KeyframeAnimations.m_253186_(-1.6725340f, -0.2309700f, 0.0805160f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.700000f, KeyframeAnimations.m_253186_(-1.7341740f, -0.2451960f, 0.1092810f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.800000f, KeyframeAnimations.m_253186_(-1.7868160f, -0.2500000f, 0.1338470f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.900000f, KeyframeAnimations.m_253186_(-1.8284350f, -0.2451960f, 0.1532700f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.000000f, KeyframeAnimations.m_253186_(-1.8574330f, -0.2309700f, 0.1668020f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.100000f, KeyframeAnimations.m_253186_(-1.8726940f, -0.2078670f, 0.1739240f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.200000f, KeyframeAnimations.m_253186_(-1.8736330f, -0.1767770f, 0.1743620f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.300000f, KeyframeAnimations.m_253186_(-1.8602140f, -0.1388930f, 0.1680100f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.400000f, KeyframeAnimations.m_253186_(-1.8329520f, -0.0956710f, 0.1553780f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.500000f, KeyframeAnimations.m_253186_(-1.7928950f, -0.0487730f, 0.1366840f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.600000f, KeyframeAnimations.m_253186_(-1.7415820f, 0.0000000f, 0.1127380f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.700000f, KeyframeAnimations.m_253186_(-1.6809850f, 0.0487730f, 0.0844600f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.800000f, KeyframeAnimations.m_253186_(-1.6134330f, 0.0956710f, 0.0529350f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.900000f, KeyframeAnimations.m_253186_(-1.5415210f, 0.1388930f, 0.0193770f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.000000f, KeyframeAnimations.m_253186_(-1.4680150f, 0.1767770f, -0.0149270f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.100000f, KeyframeAnimations.m_253186_(-1.3957370f, 0.2078670f, -0.0486560f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.200000f, KeyframeAnimations.m_253186_(-1.3274660f, 0.2309700f, -0.0805160f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.300000f, KeyframeAnimations.m_253186_(-1.2658260f, 0.2451960f, -0.1092810f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.400000f, KeyframeAnimations.m_253186_(-1.2131840f, 0.2500000f, -0.1338470f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.500000f, KeyframeAnimations.m_253186_(-1.1715650f, 0.2451960f, -0.1532700f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.600000f, KeyframeAnimations.m_253186_(-1.1425670f, 0.2309700f, -0.1668020f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.700000f, KeyframeAnimations.m_253186_(-1.1273060f, 0.2078670f, -0.1739240f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.800000f, KeyframeAnimations.m_253186_(-1.1263670f, 0.1767770f, -0.1743620f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.900000f, KeyframeAnimations.m_253186_(-1.1397860f, 0.1388930f, -0.1680100f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(3.000000f, KeyframeAnimations.m_253186_(-1.1670480f, 0.0956710f, -0.1553780f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(3.100000f, KeyframeAnimations.m_253186_(-1.2071050f, 0.0487730f, -0.1366840f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(3.200000f, KeyframeAnimations.m_253186_(-1.2584180f, 0.0000000f, -0.1127380f), AnimationChannel.Interpolations.f_232229_)
        ));
    }

    /**
     * Appends the "ear_l" channel. Its keys fall at the same times as the other glide channels
     * here, so all three reach their matching end keys together at 3.2.
     */
    private static void addGlideEarLRotation(AnimationDefinition.Builder builder) {
        // This channel uses the same 0.1 grid and 3.2 period as the hair channel, and its first
        // component stays at zero throughout. The third component is -0.45 * sin(2π t / 3.2). At t
        // = 0.1 that gives 0.45 * 0.19509 ≈ 0.087791 with the sign flipped, which matches
        // -0.0877910. Its extremes of ±0.45 fall at 0.8 and 2.4. Every key from 1.6 on is the
        // negation of the key 1.6 earlier, so a change to one half has to be mirrored into the
        // other to keep the loop continuous.
        builder.m_232279_("ear_l", new AnimationChannel(
            AnimationChannel.Targets.f_232251_,
            new Keyframe(0.000000f, KeyframeAnimations.m_253186_(0.0000000f, -0.1677990f, 0.0000000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.100000f, KeyframeAnimations.m_253186_(0.0000000f, -0.1046520f, -0.0877910f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.200000f, KeyframeAnimations.m_253186_(0.0000000f, -0.0374830f, -0.1722080f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.300000f, KeyframeAnimations.m_253186_(0.0000000f, 0.0311260f, -0.2500070f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.400000f, KeyframeAnimations.m_253186_(0.0000000f, 0.0985390f, -0.3181980f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.500000f, KeyframeAnimations.m_253186_(0.0000000f, 0.1621650f, -0.3741610f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.600000f, KeyframeAnimations.m_253186_(0.0000000f, 0.2195590f, -0.4157460f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.700000f, KeyframeAnimations.m_253186_(0.0000000f, 0.2685160f, -0.4413530f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.800000f, KeyframeAnimations.m_253186_(0.0000000f, 0.3071540f, -0.4500000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.900000f, KeyframeAnimations.m_253186_(0.0000000f, 0.3339880f, -0.4413530f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.000000f, KeyframeAnimations.m_253186_(0.0000000f, 0.3479870f, -0.4157460f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.100000f, KeyframeAnimations.m_253186_(0.0000000f, 0.3486130f, -0.3741610f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.200000f, KeyframeAnimations.m_253186_(0.0000000f, 0.3358420f, -0.3181980f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.300000f, KeyframeAnimations.m_253186_(0.0000000f, 0.3101650f, -0.2500070f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.400000f, KeyframeAnimations.m_253186_(0.0000000f, 0.2725690f, -0.1722080f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.500000f, KeyframeAnimations.m_253186_(0.0000000f, 0.2244970f, -0.0877910f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.600000f, KeyframeAnimations.m_253186_(0.0000000f, 0.1677990f, 0.0000000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.700000f, KeyframeAnimations.m_253186_(0.0000000f, 0.1046520f, 0.0877910f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.800000f, KeyframeAnimations.m_253186_(0.0000000f, 0.0374830f, 0.1722080f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.900000f, KeyframeAnimations.m_253186_(0.0000000f, -0.0311260f, 0.2500070f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.000000f, KeyframeAnimations.m_253186_(0.0000000f, -0.0985390f, 0.3181980f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.100000f, KeyframeAnimations.m_253186_(0.0000000f, -0.1621650f, 0.3741610f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.200000f, KeyframeAnimations.m_253186_(0.0000000f, -0.2195590f, 0.4157460f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.300000f, KeyframeAnimations.m_253186_(0.0000000f, -0.2685160f, 0.4413530f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.400000f, KeyframeAnimations.m_253186_(0.0000000f, -0.3071540f, 0.4500000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.500000f, KeyframeAnimations.m_253186_(0.0000000f, -0.3339880f, 0.4413530f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.600000f, KeyframeAnimations.m_253186_(0.0000000f, -0.3479870f, 0.4157460f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.700000f, KeyframeAnimations.m_253186_(0.0000000f, -0.3486130f, 0.3741610f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.800000f, KeyframeAnimations.m_253186_(0.0000000f, -0.3358420f, 0.3181980f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.900000f, KeyframeAnimations.m_253186_(0.0000000f, -0.3101650f, 0.2500070f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(3.000000f, KeyframeAnimations.m_253186_(0.0000000f, -0.2725690f, 0.1722080f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(3.100000f, KeyframeAnimations.m_253186_(0.0000000f, -0.2244970f, 0.0877910f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(3.200000f, KeyframeAnimations.m_253186_(0.0000000f, -0.1677990f, 0.0000000f), AnimationChannel.Interpolations.f_232229_)
        ));
    }

    /**
     * Appends the "arm_l" channel on the same 3.2 cycle. It goes through the same m_253186_ call
     * and the same f_232251_ target as the hair and ear channels, yet its numbers are on a much
     * larger scale.
     */
    private static void addGlideArmLRotation(AnimationDefinition.Builder builder) {
        // This channel is not sign-flipped across half a period like the two channels above.
        // Instead it is mirror-symmetric about 0.8 and 2.4, so the key at 0.8 - d equals the key
        // at 0.8 + d, and likewise around 2.4. The values stay in a narrow band: the first
        // component runs from 153.635 at 0.8 to 156.019 at 2.4, and the third from 84.84 to
        // 89.996. The first and last keys match, so the loop closes.
        builder.m_232279_("arm_l", new AnimationChannel(
            AnimationChannel.Targets.f_232251_,
            new Keyframe(0.000000f, KeyframeAnimations.m_253186_(154.8696700f, 24.9629920f, 87.4378500f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.100000f, KeyframeAnimations.m_253186_(154.6357900f, 25.0388850f, 86.9347400f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.200000f, KeyframeAnimations.m_253186_(154.4077800f, 25.1132010f, 86.4496400f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.300000f, KeyframeAnimations.m_253186_(154.1948900f, 25.1828650f, 86.0014000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.400000f, KeyframeAnimations.m_253186_(154.0060700f, 25.2448560f, 85.6076000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.500000f, KeyframeAnimations.m_253186_(153.8495500f, 25.2963850f, 85.2837450f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.600000f, KeyframeAnimations.m_253186_(153.7323200f, 25.3350580f, 85.0427200f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.700000f, KeyframeAnimations.m_253186_(153.6597300f, 25.3590370f, 84.8941300f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.800000f, KeyframeAnimations.m_253186_(153.6351500f, 25.3671630f, 84.8439250f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.900000f, KeyframeAnimations.m_253186_(153.6597300f, 25.3590370f, 84.8941300f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.000000f, KeyframeAnimations.m_253186_(153.7323200f, 25.3350580f, 85.0427200f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.100000f, KeyframeAnimations.m_253186_(153.8495500f, 25.2963850f, 85.2837450f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.200000f, KeyframeAnimations.m_253186_(154.0060700f, 25.2448560f, 85.6076000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.300000f, KeyframeAnimations.m_253186_(154.1948900f, 25.1828650f, 86.0014000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.400000f, KeyframeAnimations.m_253186_(154.4077800f, 25.1132010f, 86.4496400f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.500000f, KeyframeAnimations.m_253186_(154.6357900f, 25.0388850f, 86.9347400f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.600000f, KeyframeAnimations.m_253186_(154.8696700f, 24.9629920f, 87.4378500f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.700000f, KeyframeAnimations.m_253186_(155.1003300f, 24.8885080f, 87.9395800f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.800000f, KeyframeAnimations.m_253186_(155.3191200f, 24.8182010f, 88.4207500f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.900000f, KeyframeAnimations.m_253186_(155.5182300f, 24.7545430f, 88.8631060f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.000000f, KeyframeAnimations.m_253186_(155.6907700f, 24.6996350f, 89.2499800f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.100000f, KeyframeAnimations.m_253186_(155.8310200f, 24.6551880f, 89.5668900f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.200000f, KeyframeAnimations.m_253186_(155.9344500f, 24.6225170f, 89.8020300f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.300000f, KeyframeAnimations.m_253186_(155.9978200f, 24.6025500f, 89.9466860f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.400000f, KeyframeAnimations.m_253186_(156.0191500f, 24.5958350f, 89.9955100f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.500000f, KeyframeAnimations.m_253186_(155.9978200f, 24.6025500f, 89.9466860f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.600000f, KeyframeAnimations.m_253186_(155.9344500f, 24.6225170f, 89.8020300f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.700000f, KeyframeAnimations.m_253186_(155.8310200f, 24.6551880f, 89.5668900f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.800000f, KeyframeAnimations.m_253186_(155.6907700f, 24.6996350f, 89.2499800f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.900000f, KeyframeAnimations.m_253186_(155.5182300f, 24.7545430f, 88.8631060f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(3.000000f, KeyframeAnimations.m_253186_(155.3191200f, 24.8182010f, 88.4207500f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(3.100000f, KeyframeAnimations.m_253186_(155.1003300f, 24.8885080f, 87.9395800f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(3.200000f, KeyframeAnimations.m_253186_(154.8696700f, 24.9629920f, 87.4378500f), AnimationChannel.Interpolations.f_232229_)
        ));
    }

}
