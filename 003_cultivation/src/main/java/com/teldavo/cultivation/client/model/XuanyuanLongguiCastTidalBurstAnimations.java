/*
 * Builds one keyframed clip for the bones "neck", "head", "jaw", "tail_1", "tail_2" and
 * "tail_tip", and exposes it as the single public constant CAST_TIDAL_BURST. Class initialisation
 * runs createCastTidalBurst once. That method makes a local builder, passes it to six private
 * helpers that each add exactly one AnimationChannel of literal Keyframe values, and then calls
 * m_232282_ on it. No state is shared beyond that builder, which never leaves the method. Every
 * channel starts at time 0 and ends at 3.4 with all three values zero, and each channel's opening
 * segment follows the same eased curve, traced in the helper comments.
 */
package com.teldavo.cultivation.client.model;

import net.minecraft.client.animation.AnimationChannel;
import net.minecraft.client.animation.AnimationDefinition;
import net.minecraft.client.animation.Keyframe;
import net.minecraft.client.animation.KeyframeAnimations;

/**
 * Holds only static members: the public constant and seven private static methods, of which
 * createCastTidalBurst is the only one that calls the other six. Because CAST_TIDAL_BURST is
 * assigned in its declaration, the whole definition, with every Keyframe listed below, is built
 * during class initialisation. The first touch of this class pays the construction cost, and later
 * reads return that same object. Every keyframe in every channel passes
 * AnimationChannel.Interpolations.f_232229_, and each channel lists its keyframes in ascending
 * time order; an edited or inserted keyframe should keep that order.
 */
public final class XuanyuanLongguiCastTidalBurstAnimations {
    /**
     * The whole CastTidalBurst clip: every channel helper of this class on one builder. Its length is the
     * last keyframe time among those channels (3.4F), so no channel is cut short.
     */
    public static final AnimationDefinition CAST_TIDAL_BURST = createCastTidalBurst();

    /**
     * Returns the complete definition by threading one local builder through the six channel
     * helpers and then finishing it. The builder is never stored or returned, so nothing outside
     * this method can add to it, and the helpers act only through the builder they are given. The
     * six helpers use six different bone names, one channel each. A new channel belongs in a new
     * helper called between the builder's creation and m_232282_. If its keyframes ran past 3.4,
     * they would run past the value given to m_232275_ below.
     */
    private static AnimationDefinition createCastTidalBurst() {
        // 3.4F is also the time of the final keyframe in each of the six channels, and all of them
        // have reached zero well before that point (2.5 at the latest, for the jaw), so the clip
        // ends with every listed value at zero.
        AnimationDefinition.Builder builder = AnimationDefinition.Builder.m_232275_(3.4F);
        // The neck channel is added first and is the only one built with
        // AnimationChannel.Targets.f_232250_ and KeyframeAnimations.m_253126_. The five calls
        // after it all use Targets.f_232251_ with m_253186_, so moving a bone between these groups
        // changes which kind of channel it gets.
        addCastTidalBurstNeckPosition(builder);
        // The head channel moves only its first value, from 0 to -2 and then across to +2. Its
        // sign change, between 1.2 (-0.6108) and 1.25 (0.34957), lines up with the neck's third
        // value crossing zero between 1.25 (0.2274) and 1.266667 (-0.17087).
        addCastTidalBurstHeadRotation(builder);
        // The jaw is the only channel whose opening ease ends at 0.45 instead of 0.75, and the
        // only one that keeps rising after that ease; its values also stop changing last, at 2.5.
        addCastTidalBurstJawRotation(builder);
        // The three tail channels share identical keyframe times and move only their second value;
        // tail_1 has the smallest range of the three, from 3.0 down to -1.97819.
        addCastTidalBurstTail1Rotation(builder);
        // tail_2 scales tail_1 by 34/30 while rising and by 1.25 after 1.4, so its extremes are
        // 3.4 and -2.47274.
        addCastTidalBurstTail2Rotation(builder);
        // tail_tip scales tail_1 by 1.4 while rising and by 1.75 after 1.4, giving the widest tail
        // range, from 4.2 down to -3.46183.
        addCastTidalBurstTailTipRotation(builder);
        // m_232282_ runs only after every helper has added its channel, and its result is the
        // object CAST_TIDAL_BURST keeps for the life of the class.
        return builder.m_232282_();
    }

    /**
     * Adds the single "neck" channel, passing three values to KeyframeAnimations.m_253126_ at each
     * time. The first value is 0.0F at every keyframe, so only the second and third ever change.
     * Keyframes are mostly 0.05 apart, with extra ones at 1/60 steps (such as 0.016667 and
     * 0.066667) where values change fast, mainly in the opening ease and between 1.05 and
     * 1.466667. Keyframes with constant values continue every 0.05 from 2.25 to 3.4, so this
     * channel ends at the same time as the clip.
     */
    private static void addCastTidalBurstNeckPosition(AnimationDefinition.Builder builder) {
        // The opening ease runs from 0 to 0.75: both changing values follow peak × (3x² − 2x³)
        // with x = t / 0.75, peaking at -0.4 and 2.8. At t = 0.25, x = 1/3 gives 7/27 ≈ 0.2593, so
        // the second value is -0.4 × 0.2593 ≈ -0.1037 and the third is 2.8 × 0.2593 ≈ 0.72593,
        // both as listed. Both values hold from 0.75 to 1.05. The third value then falls to
        // -0.66436 at 1.3, briefly rises to 0.0622 at 1.366667, and falls again to its lowest
        // point, -1.28324 at 1.75. It reaches 0 at 2.25. The second value leaves -0.4 only at
        // 1.183333 and is 0 by 1.4.
        builder.m_232279_(
            "neck",
            new AnimationChannel(
                AnimationChannel.Targets.f_232250_,
                new Keyframe(
                    0.0F,
                    KeyframeAnimations.m_253126_(
                        0.0F,
                        0.0F,
                        0.0F
                    ),
                    AnimationChannel.Interpolations.f_232229_
                ),
                new Keyframe(
                    0.016667F,
                    KeyframeAnimations.m_253126_(
                        0.0F,
                        -0.00058F,
                        0.00409F
                    ),
                    AnimationChannel.Interpolations.f_232229_
                ),
                new Keyframe(
                    0.05F,
                    KeyframeAnimations.m_253126_(
                        0.0F,
                        -0.0051F,
                        0.03567F
                    ),
                    AnimationChannel.Interpolations.f_232229_
                ),
                new Keyframe(
                    0.066667F,
                    KeyframeAnimations.m_253126_(
                        0.0F,
                        -0.00892F,
                        0.06244F
                    ),
                    AnimationChannel.Interpolations.f_232229_
                ),
                new Keyframe(
                    0.1F,
                    KeyframeAnimations.m_253126_(
                        0.0F,
                        -0.01944F,
                        0.13606F
                    ),
                    AnimationChannel.Interpolations.f_232229_
                ),
                new Keyframe(
                    0.116667F,
                    KeyframeAnimations.m_253126_(
                        0.0F,
                        -0.02603F,
                        0.18218F
                    ),
                    AnimationChannel.Interpolations.f_232229_
                ),
                new Keyframe(
                    0.15F,
                    KeyframeAnimations.m_253126_(
                        0.0F,
                        -0.0416F,
                        0.2912F
                    ),
                    AnimationChannel.Interpolations.f_232229_
                ),
                new Keyframe(
                    0.166667F,
                    KeyframeAnimations.m_253126_(
                        0.0F,
                        -0.05048F,
                        0.35336F
                    ),
                    AnimationChannel.Interpolations.f_232229_
                ),
                new Keyframe(
                    0.2F,
                    KeyframeAnimations.m_253126_(
                        0.0F,
                        -0.07016F,
                        0.49114F
                    ),
                    AnimationChannel.Interpolations.f_232229_
                ),
                new Keyframe(
                    0.25F,
                    KeyframeAnimations.m_253126_(
                        0.0F,
                        -0.1037F,
                        0.72593F
                    ),
                    AnimationChannel.Interpolations.f_232229_
                ),
                new Keyframe(
                    0.3F,
                    KeyframeAnimations.m_253126_(
                        0.0F,
                        -0.1408F,
                        0.9856F
                    ),
                    AnimationChannel.Interpolations.f_232229_
                ),
                new Keyframe(
                    0.35F,
                    KeyframeAnimations.m_253126_(
                        0.0F,
                        -0.18003F,
                        1.26021F
                    ),
                    AnimationChannel.Interpolations.f_232229_
                ),
                new Keyframe(
                    0.4F,
                    KeyframeAnimations.m_253126_(
                        0.0F,
                        -0.21997F,
                        1.53979F
                    ),
                    AnimationChannel.Interpolations.f_232229_
                ),
                new Keyframe(
                    0.45F,
                    KeyframeAnimations.m_253126_(
                        0.0F,
                        -0.2592F,
                        1.8144F
                    ),
                    AnimationChannel.Interpolations.f_232229_
                ),
                new Keyframe(
                    0.5F,
                    KeyframeAnimations.m_253126_(
                        0.0F,
                        -0.2963F,
                        2.07407F
                    ),
                    AnimationChannel.Interpolations.f_232229_
                ),
                new Keyframe(
                    0.55F,
                    KeyframeAnimations.m_253126_(
                        0.0F,
                        -0.32984F,
                        2.30886F
                    ),
                    AnimationChannel.Interpolations.f_232229_
                ),
                new Keyframe(
                    0.583333F,
                    KeyframeAnimations.m_253126_(
                        0.0F,
                        -0.34952F,
                        2.44664F
                    ),
                    AnimationChannel.Interpolations.f_232229_
                ),
                new Keyframe(
                    0.6F,
                    KeyframeAnimations.m_253126_(
                        0.0F,
                        -0.3584F,
                        2.5088F
                    ),
                    AnimationChannel.Interpolations.f_232229_
                ),
                new Keyframe(
                    0.633333F,
                    KeyframeAnimations.m_253126_(
                        0.0F,
                        -0.37397F,
                        2.61782F
                    ),
                    AnimationChannel.Interpolations.f_232229_
                ),
                new Keyframe(
                    0.65F,
                    KeyframeAnimations.m_253126_(
                        0.0F,
                        -0.38056F,
                        2.66394F
                    ),
                    AnimationChannel.Interpolations.f_232229_
                ),
                new Keyframe(
                    0.683333F,
                    KeyframeAnimations.m_253126_(
                        0.0F,
                        -0.39108F,
                        2.73756F
                    ),
                    AnimationChannel.Interpolations.f_232229_
                ),
                new Keyframe(
                    0.7F,
                    KeyframeAnimations.m_253126_(
                        0.0F,
                        -0.3949F,
                        2.76433F
                    ),
                    AnimationChannel.Interpolations.f_232229_
                ),
                new Keyframe(
                    0.733333F,
                    KeyframeAnimations.m_253126_(
                        0.0F,
                        -0.39942F,
                        2.79591F
                    ),
                    AnimationChannel.Interpolations.f_232229_
                ),
                new Keyframe(
                    0.75F,
                    KeyframeAnimations.m_253126_(
                        0.0F,
                        -0.4F,
                        2.8F
                    ),
                    AnimationChannel.Interpolations.f_232229_
                ),
                new Keyframe(
                    0.8F,
                    KeyframeAnimations.m_253126_(
                        0.0F,
                        -0.4F,
                        2.8F
                    ),
                    AnimationChannel.Interpolations.f_232229_
                ),
                new Keyframe(
                    0.85F,
                    KeyframeAnimations.m_253126_(
                        0.0F,
                        -0.4F,
                        2.8F
                    ),
                    AnimationChannel.Interpolations.f_232229_
                ),
                new Keyframe(
                    0.9F,
                    KeyframeAnimations.m_253126_(
                        0.0F,
                        -0.4F,
                        2.8F
                    ),
                    AnimationChannel.Interpolations.f_232229_
                ),
                new Keyframe(
                    0.95F,
                    KeyframeAnimations.m_253126_(
                        0.0F,
                        -0.4F,
                        2.8F
                    ),
                    AnimationChannel.Interpolations.f_232229_
                ),
                new Keyframe(
                    1.0F,
                    KeyframeAnimations.m_253126_(
                        0.0F,
                        -0.4F,
                        2.8F
                    ),
                    AnimationChannel.Interpolations.f_232229_
                ),
                new Keyframe(
                    1.05F,
                    KeyframeAnimations.m_253126_(
                        0.0F,
                        -0.4F,
                        2.8F
                    ),
                    AnimationChannel.Interpolations.f_232229_
                ),
                new Keyframe(
                    1.066667F,
                    KeyframeAnimations.m_253126_(
                        0.0F,
                        -0.4F,
                        2.77452F
                    ),
                    AnimationChannel.Interpolations.f_232229_
                ),
                new Keyframe(
                    1.083333F,
                    KeyframeAnimations.m_253126_(
                        0.0F,
                        -0.4F,
                        2.70282F
                    ),
                    AnimationChannel.Interpolations.f_232229_
                ),
                new Keyframe(
                    1.1F,
                    KeyframeAnimations.m_253126_(
                        0.0F,
                        -0.4F,
                        2.592F
                    ),
                    AnimationChannel.Interpolations.f_232229_
                ),
                new Keyframe(
                    1.116667F,
                    KeyframeAnimations.m_253126_(
                        0.0F,
                        -0.4F,
                        2.44918F
                    ),
                    AnimationChannel.Interpolations.f_232229_
                ),
                new Keyframe(
                    1.133333F,
                    KeyframeAnimations.m_253126_(
                        0.0F,
                        -0.4F,
                        2.28148F
                    ),
                    AnimationChannel.Interpolations.f_232229_
                ),
                new Keyframe(
                    1.15F,
                    KeyframeAnimations.m_253126_(
                        0.0F,
                        -0.4F,
                        2.096F
                    ),
                    AnimationChannel.Interpolations.f_232229_
                ),
                new Keyframe(
                    1.166667F,
                    KeyframeAnimations.m_253126_(
                        0.0F,
                        -0.4F,
                        1.89985F
                    ),
                    AnimationChannel.Interpolations.f_232229_
                ),
                new Keyframe(
                    1.183333F,
                    KeyframeAnimations.m_253126_(
                        0.0F,
                        -0.39612F,
                        1.67301F
                    ),
                    AnimationChannel.Interpolations.f_232229_
                ),
                new Keyframe(
                    1.2F,
                    KeyframeAnimations.m_253126_(
                        0.0F,
                        -0.38136F,
                        1.37352F
                    ),
                    AnimationChannel.Interpolations.f_232229_
                ),
                new Keyframe(
                    1.216667F,
                    KeyframeAnimations.m_253126_(
                        0.0F,
                        -0.35728F,
                        1.01948F
                    ),
                    AnimationChannel.Interpolations.f_232229_
                ),
                new Keyframe(
                    1.233333F,
                    KeyframeAnimations.m_253126_(
                        0.0F,
                        -0.32571F,
                        0.63081F
                    ),
                    AnimationChannel.Interpolations.f_232229_
                ),
                new Keyframe(
                    1.25F,
                    KeyframeAnimations.m_253126_(
                        0.0F,
                        -0.28848F,
                        0.2274F
                    ),
                    AnimationChannel.Interpolations.f_232229_
                ),
                new Keyframe(
                    1.266667F,
                    KeyframeAnimations.m_253126_(
                        0.0F,
                        -0.24742F,
                        -0.17087F
                    ),
                    AnimationChannel.Interpolations.f_232229_
                ),
                new Keyframe(
                    1.283333F,
                    KeyframeAnimations.m_253126_(
                        0.0F,
                        -0.20435F,
                        -0.53757F
                    ),
                    AnimationChannel.Interpolations.f_232229_
                ),
                new Keyframe(
                    1.3F,
                    KeyframeAnimations.m_253126_(
                        0.0F,
                        -0.16109F,
                        -0.66436F
                    ),
                    AnimationChannel.Interpolations.f_232229_
                ),
                new Keyframe(
                    1.316667F,
                    KeyframeAnimations.m_253126_(
                        0.0F,
                        -0.11948F,
                        -0.55416F
                    ),
                    AnimationChannel.Interpolations.f_232229_
                ),
                new Keyframe(
                    1.333333F,
                    KeyframeAnimations.m_253126_(
                        0.0F,
                        -0.08134F,
                        -0.33079F
                    ),
                    AnimationChannel.Interpolations.f_232229_
                ),
                new Keyframe(
                    1.35F,
                    KeyframeAnimations.m_253126_(
                        0.0F,
                        -0.04849F,
                        -0.09256F
                    ),
                    AnimationChannel.Interpolations.f_232229_
                ),
                new Keyframe(
                    1.366667F,
                    KeyframeAnimations.m_253126_(
                        0.0F,
                        -0.02277F,
                        0.0622F
                    ),
                    AnimationChannel.Interpolations.f_232229_
                ),
                new Keyframe(
                    1.383333F,
                    KeyframeAnimations.m_253126_(
                        0.0F,
                        -0.006F,
                        0.04134F
                    ),
                    AnimationChannel.Interpolations.f_232229_
                ),
                new Keyframe(
                    1.4F,
                    KeyframeAnimations.m_253126_(
                        0.0F,
                        0.0F,
                        -0.02181F
                    ),
                    AnimationChannel.Interpolations.f_232229_
                ),
                new Keyframe(
                    1.416667F,
                    KeyframeAnimations.m_253126_(
                        0.0F,
                        0.0F,
                        -0.06987F
                    ),
                    AnimationChannel.Interpolations.f_232229_
                ),
                new Keyframe(
                    1.433333F,
                    KeyframeAnimations.m_253126_(
                        0.0F,
                        0.0F,
                        -0.14054F
                    ),
                    AnimationChannel.Interpolations.f_232229_
                ),
                new Keyframe(
                    1.45F,
                    KeyframeAnimations.m_253126_(
                        0.0F,
                        0.0F,
                        -0.22956F
                    ),
                    AnimationChannel.Interpolations.f_232229_
                ),
                new Keyframe(
                    1.466667F,
                    KeyframeAnimations.m_253126_(
                        0.0F,
                        0.0F,
                        -0.33265F
                    ),
                    AnimationChannel.Interpolations.f_232229_
                ),
                new Keyframe(
                    1.5F,
                    KeyframeAnimations.m_253126_(
                        0.0F,
                        0.0F,
                        -0.56402F
                    ),
                    AnimationChannel.Interpolations.f_232229_
                ),
                new Keyframe(
                    1.533333F,
                    KeyframeAnimations.m_253126_(
                        0.0F,
                        0.0F,
                        -0.80051F
                    ),
                    AnimationChannel.Interpolations.f_232229_
                ),
                new Keyframe(
                    1.55F,
                    KeyframeAnimations.m_253126_(
                        0.0F,
                        0.0F,
                        -0.91F
                    ),
                    AnimationChannel.Interpolations.f_232229_
                ),
                new Keyframe(
                    1.566667F,
                    KeyframeAnimations.m_253126_(
                        0.0F,
                        0.0F,
                        -1.00798F
                    ),
                    AnimationChannel.Interpolations.f_232229_
                ),
                new Keyframe(
                    1.583333F,
                    KeyframeAnimations.m_253126_(
                        0.0F,
                        0.0F,
                        -1.09017F
                    ),
                    AnimationChannel.Interpolations.f_232229_
                ),
                new Keyframe(
                    1.6F,
                    KeyframeAnimations.m_253126_(
                        0.0F,
                        0.0F,
                        -1.15231F
                    ),
                    AnimationChannel.Interpolations.f_232229_
                ),
                new Keyframe(
                    1.616667F,
                    KeyframeAnimations.m_253126_(
                        0.0F,
                        0.0F,
                        -1.19012F
                    ),
                    AnimationChannel.Interpolations.f_232229_
                ),
                new Keyframe(
                    1.65F,
                    KeyframeAnimations.m_253126_(
                        0.0F,
                        0.0F,
                        -1.20422F
                    ),
                    AnimationChannel.Interpolations.f_232229_
                ),
                new Keyframe(
                    1.666667F,
                    KeyframeAnimations.m_253126_(
                        0.0F,
                        0.0F,
                        -1.21385F
                    ),
                    AnimationChannel.Interpolations.f_232229_
                ),
                new Keyframe(
                    1.7F,
                    KeyframeAnimations.m_253126_(
                        0.0F,
                        0.0F,
                        -1.24795F
                    ),
                    AnimationChannel.Interpolations.f_232229_
                ),
                new Keyframe(
                    1.716667F,
                    KeyframeAnimations.m_253126_(
                        0.0F,
                        0.0F,
                        -1.26618F
                    ),
                    AnimationChannel.Interpolations.f_232229_
                ),
                new Keyframe(
                    1.75F,
                    KeyframeAnimations.m_253126_(
                        0.0F,
                        0.0F,
                        -1.28324F
                    ),
                    AnimationChannel.Interpolations.f_232229_
                ),
                new Keyframe(
                    1.766667F,
                    KeyframeAnimations.m_253126_(
                        0.0F,
                        0.0F,
                        -1.28256F
                    ),
                    AnimationChannel.Interpolations.f_232229_
                ),
                new Keyframe(
                    1.8F,
                    KeyframeAnimations.m_253126_(
                        0.0F,
                        0.0F,
                        -1.26397F
                    ),
                    AnimationChannel.Interpolations.f_232229_
                ),
                new Keyframe(
                    1.816667F,
                    KeyframeAnimations.m_253126_(
                        0.0F,
                        0.0F,
                        -1.24654F
                    ),
                    AnimationChannel.Interpolations.f_232229_
                ),
                new Keyframe(
                    1.85F,
                    KeyframeAnimations.m_253126_(
                        0.0F,
                        0.0F,
                        -1.19661F
                    ),
                    AnimationChannel.Interpolations.f_232229_
                ),
                new Keyframe(
                    1.866667F,
                    KeyframeAnimations.m_253126_(
                        0.0F,
                        0.0F,
                        -1.1646F
                    ),
                    AnimationChannel.Interpolations.f_232229_
                ),
                new Keyframe(
                    1.9F,
                    KeyframeAnimations.m_253126_(
                        0.0F,
                        0.0F,
                        -1.08765F
                    ),
                    AnimationChannel.Interpolations.f_232229_
                ),
                new Keyframe(
                    1.95F,
                    KeyframeAnimations.m_253126_(
                        0.0F,
                        0.0F,
                        -0.94354F
                    ),
                    AnimationChannel.Interpolations.f_232229_
                ),
                new Keyframe(
                    2.0F,
                    KeyframeAnimations.m_253126_(
                        0.0F,
                        0.0F,
                        -0.77078F
                    ),
                    AnimationChannel.Interpolations.f_232229_
                ),
                new Keyframe(
                    2.05F,
                    KeyframeAnimations.m_253126_(
                        0.0F,
                        0.0F,
                        -0.57582F
                    ),
                    AnimationChannel.Interpolations.f_232229_
                ),
                new Keyframe(
                    2.1F,
                    KeyframeAnimations.m_253126_(
                        0.0F,
                        0.0F,
                        -0.36514F
                    ),
                    AnimationChannel.Interpolations.f_232229_
                ),
                new Keyframe(
                    2.133333F,
                    KeyframeAnimations.m_253126_(
                        0.0F,
                        0.0F,
                        -0.2318F
                    ),
                    AnimationChannel.Interpolations.f_232229_
                ),
                new Keyframe(
                    2.15F,
                    KeyframeAnimations.m_253126_(
                        0.0F,
                        0.0F,
                        -0.1743F
                    ),
                    AnimationChannel.Interpolations.f_232229_
                ),
                new Keyframe(
                    2.183333F,
                    KeyframeAnimations.m_253126_(
                        0.0F,
                        0.0F,
                        -0.08103F
                    ),
                    AnimationChannel.Interpolations.f_232229_
                ),
                new Keyframe(
                    2.2F,
                    KeyframeAnimations.m_253126_(
                        0.0F,
                        0.0F,
                        -0.04658F
                    ),
                    AnimationChannel.Interpolations.f_232229_
                ),
                new Keyframe(
                    2.216667F,
                    KeyframeAnimations.m_253126_(
                        0.0F,
                        0.0F,
                        -0.02115F
                    ),
                    AnimationChannel.Interpolations.f_232229_
                ),
                new Keyframe(
                    2.233333F,
                    KeyframeAnimations.m_253126_(
                        0.0F,
                        0.0F,
                        -0.0054F
                    ),
                    AnimationChannel.Interpolations.f_232229_
                ),
                new Keyframe(
                    2.25F,
                    KeyframeAnimations.m_253126_(
                        0.0F,
                        0.0F,
                        0.0F
                    ),
                    AnimationChannel.Interpolations.f_232229_
                ),
                new Keyframe(
                    2.3F,
                    KeyframeAnimations.m_253126_(
                        0.0F,
                        0.0F,
                        0.0F
                    ),
                    AnimationChannel.Interpolations.f_232229_
                ),
                new Keyframe(
                    2.35F,
                    KeyframeAnimations.m_253126_(
                        0.0F,
                        0.0F,
                        0.0F
                    ),
                    AnimationChannel.Interpolations.f_232229_
                ),
                new Keyframe(
                    2.4F,
                    KeyframeAnimations.m_253126_(
                        0.0F,
                        0.0F,
                        0.0F
                    ),
                    AnimationChannel.Interpolations.f_232229_
                ),
                new Keyframe(
                    2.45F,
                    KeyframeAnimations.m_253126_(
                        0.0F,
                        0.0F,
                        0.0F
                    ),
                    AnimationChannel.Interpolations.f_232229_
                ),
                new Keyframe(
                    2.5F,
                    KeyframeAnimations.m_253126_(
                        0.0F,
                        0.0F,
                        0.0F
                    ),
                    AnimationChannel.Interpolations.f_232229_
                ),
                new Keyframe(
                    2.55F,
                    KeyframeAnimations.m_253126_(
                        0.0F,
                        0.0F,
                        0.0F
                    ),
                    AnimationChannel.Interpolations.f_232229_
                ),
                new Keyframe(
                    2.6F,
                    KeyframeAnimations.m_253126_(
                        0.0F,
                        0.0F,
                        0.0F
                    ),
                    AnimationChannel.Interpolations.f_232229_
                ),
                new Keyframe(
                    2.65F,
                    KeyframeAnimations.m_253126_(
                        0.0F,
                        0.0F,
                        0.0F
                    ),
                    AnimationChannel.Interpolations.f_232229_
                ),
                new Keyframe(
                    2.7F,
                    KeyframeAnimations.m_253126_(
                        0.0F,
                        0.0F,
                        0.0F
                    ),
                    AnimationChannel.Interpolations.f_232229_
                ),
                new Keyframe(
                    2.75F,
                    KeyframeAnimations.m_253126_(
                        0.0F,
                        0.0F,
                        0.0F
                    ),
                    AnimationChannel.Interpolations.f_232229_
                ),
                new Keyframe(
                    2.8F,
                    KeyframeAnimations.m_253126_(
                        0.0F,
                        0.0F,
                        0.0F
                    ),
                    AnimationChannel.Interpolations.f_232229_
                ),
                new Keyframe(
                    2.85F,
                    KeyframeAnimations.m_253126_(
                        0.0F,
                        0.0F,
                        0.0F
                    ),
                    AnimationChannel.Interpolations.f_232229_
                ),
                new Keyframe(
                    2.9F,
                    KeyframeAnimations.m_253126_(
                        0.0F,
                        0.0F,
                        0.0F
                    ),
                    AnimationChannel.Interpolations.f_232229_
                ),
                new Keyframe(
                    2.95F,
                    KeyframeAnimations.m_253126_(
                        0.0F,
                        0.0F,
                        0.0F
                    ),
                    AnimationChannel.Interpolations.f_232229_
                ),
                new Keyframe(
                    3.0F,
                    KeyframeAnimations.m_253126_(
                        0.0F,
                        0.0F,
                        0.0F
                    ),
                    AnimationChannel.Interpolations.f_232229_
                ),
                new Keyframe(
                    3.05F,
                    KeyframeAnimations.m_253126_(
                        0.0F,
                        0.0F,
                        0.0F
                    ),
                    AnimationChannel.Interpolations.f_232229_
                ),
                new Keyframe(
                    3.1F,
                    KeyframeAnimations.m_253126_(
                        0.0F,
                        0.0F,
                        0.0F
                    ),
                    AnimationChannel.Interpolations.f_232229_
                ),
                new Keyframe(
                    3.15F,
                    KeyframeAnimations.m_253126_(
                        0.0F,
                        0.0F,
                        0.0F
                    ),
                    AnimationChannel.Interpolations.f_232229_
                ),
                new Keyframe(
                    3.2F,
                    KeyframeAnimations.m_253126_(
                        0.0F,
                        0.0F,
                        0.0F
                    ),
                    AnimationChannel.Interpolations.f_232229_
                ),
                new Keyframe(
                    3.25F,
                    KeyframeAnimations.m_253126_(
                        0.0F,
                        0.0F,
                        0.0F
                    ),
                    AnimationChannel.Interpolations.f_232229_
                ),
                new Keyframe(
                    3.3F,
                    KeyframeAnimations.m_253126_(
                        0.0F,
                        0.0F,
                        0.0F
                    ),
                    AnimationChannel.Interpolations.f_232229_
                ),
                new Keyframe(
                    3.35F,
                    KeyframeAnimations.m_253126_(
                        0.0F,
                        0.0F,
                        0.0F
                    ),
                    AnimationChannel.Interpolations.f_232229_
                ),
                new Keyframe(
                    3.4F,
                    KeyframeAnimations.m_253126_(
                        0.0F,
                        0.0F,
                        0.0F
                    ),
                    AnimationChannel.Interpolations.f_232229_
                )
            )
        );
    }

/**
 * Keyframe data for the tidal burst cast, held in a final class so the key list has only one
 * definition.
 */
    // Head rotation keyframes for the tidal burst casting animation.
    private static void addCastTidalBurstHeadRotation(AnimationDefinition.Builder builder) {
        // Only the first of the three values changes. It eases from 0 to -2 over 0.75 with the
        // same 3x² − 2x³ curve as the neck: at t = 0.5, x = 2/3 gives 20/27 ≈ 0.7407, and -2 ×
        // 0.7407 ≈ -1.48148, as listed. It holds -2 until 1.05, swings to +2 by 1.4 and holds that
        // until 1.7. The return to 0 runs from 1.7 to 2.25 on the mirrored curve: at t = 2.0, x =
        // 0.3 / 0.55 ≈ 0.545 gives about 0.568, and 2 × (1 − 0.568) ≈ 0.864, matching 0.86401.
        // From 2.25 on, every keyframe is zero.
        builder.m_232279_("head", new AnimationChannel(AnimationChannel.Targets.f_232251_,
                new Keyframe(0F, KeyframeAnimations.m_253186_(0F, 0F, 0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.05F, KeyframeAnimations.m_253186_(-0.02548F, 0F, 0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.1F, KeyframeAnimations.m_253186_(-0.09718F, 0F, 0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.15F, KeyframeAnimations.m_253186_(-0.208F, 0F, 0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.2F, KeyframeAnimations.m_253186_(-0.35081F, 0F, 0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.25F, KeyframeAnimations.m_253186_(-0.51852F, 0F, 0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.3F, KeyframeAnimations.m_253186_(-0.704F, 0F, 0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.35F, KeyframeAnimations.m_253186_(-0.90015F, 0F, 0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.4F, KeyframeAnimations.m_253186_(-1.09985F, 0F, 0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.45F, KeyframeAnimations.m_253186_(-1.296F, 0F, 0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.5F, KeyframeAnimations.m_253186_(-1.48148F, 0F, 0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.55F, KeyframeAnimations.m_253186_(-1.64918F, 0F, 0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.6F, KeyframeAnimations.m_253186_(-1.792F, 0F, 0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.65F, KeyframeAnimations.m_253186_(-1.90281F, 0F, 0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.7F, KeyframeAnimations.m_253186_(-1.97452F, 0F, 0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.75F, KeyframeAnimations.m_253186_(-2F, 0F, 0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.8F, KeyframeAnimations.m_253186_(-2F, 0F, 0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.85F, KeyframeAnimations.m_253186_(-2F, 0F, 0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.9F, KeyframeAnimations.m_253186_(-2F, 0F, 0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.95F, KeyframeAnimations.m_253186_(-2F, 0F, 0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1F, KeyframeAnimations.m_253186_(-2F, 0F, 0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.05F, KeyframeAnimations.m_253186_(-2F, 0F, 0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.1F, KeyframeAnimations.m_253186_(-1.792F, 0F, 0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.15F, KeyframeAnimations.m_253186_(-1.296F, 0F, 0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.2F, KeyframeAnimations.m_253186_(-0.6108F, 0F, 0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.25F, KeyframeAnimations.m_253186_(0.34957F, 0F, 0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.3F, KeyframeAnimations.m_253186_(1.19454F, 0F, 0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.35F, KeyframeAnimations.m_253186_(1.75754F, 0F, 0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.383333F, KeyframeAnimations.m_253186_(1.97002F, 0F, 0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.4F, KeyframeAnimations.m_253186_(2F, 0F, 0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.45F, KeyframeAnimations.m_253186_(2F, 0F, 0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.5F, KeyframeAnimations.m_253186_(2F, 0F, 0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.55F, KeyframeAnimations.m_253186_(2F, 0F, 0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.6F, KeyframeAnimations.m_253186_(2F, 0F, 0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.65F, KeyframeAnimations.m_253186_(2F, 0F, 0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.7F, KeyframeAnimations.m_253186_(2F, 0F, 0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.75F, KeyframeAnimations.m_253186_(1.95342F, 0F, 0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.8F, KeyframeAnimations.m_253186_(1.8257F, 0F, 0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.85F, KeyframeAnimations.m_253186_(1.63486F, 0F, 0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.9F, KeyframeAnimations.m_253186_(1.39895F, 0F, 0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.95F, KeyframeAnimations.m_253186_(1.13599F, 0F, 0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2F, KeyframeAnimations.m_253186_(0.86401F, 0F, 0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.05F, KeyframeAnimations.m_253186_(0.60105F, 0F, 0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.1F, KeyframeAnimations.m_253186_(0.36514F, 0F, 0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.15F, KeyframeAnimations.m_253186_(0.1743F, 0F, 0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.2F, KeyframeAnimations.m_253186_(0.04658F, 0F, 0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.25F, KeyframeAnimations.m_253186_(0F, 0F, 0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.3F, KeyframeAnimations.m_253186_(0F, 0F, 0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.35F, KeyframeAnimations.m_253186_(0F, 0F, 0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.4F, KeyframeAnimations.m_253186_(0F, 0F, 0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.45F, KeyframeAnimations.m_253186_(0F, 0F, 0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.5F, KeyframeAnimations.m_253186_(0F, 0F, 0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.55F, KeyframeAnimations.m_253186_(0F, 0F, 0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.6F, KeyframeAnimations.m_253186_(0F, 0F, 0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.65F, KeyframeAnimations.m_253186_(0F, 0F, 0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.7F, KeyframeAnimations.m_253186_(0F, 0F, 0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.75F, KeyframeAnimations.m_253186_(0F, 0F, 0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.8F, KeyframeAnimations.m_253186_(0F, 0F, 0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.85F, KeyframeAnimations.m_253186_(0F, 0F, 0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.9F, KeyframeAnimations.m_253186_(0F, 0F, 0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.95F, KeyframeAnimations.m_253186_(0F, 0F, 0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3F, KeyframeAnimations.m_253186_(0F, 0F, 0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.05F, KeyframeAnimations.m_253186_(0F, 0F, 0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.1F, KeyframeAnimations.m_253186_(0F, 0F, 0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.15F, KeyframeAnimations.m_253186_(0F, 0F, 0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.2F, KeyframeAnimations.m_253186_(0F, 0F, 0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.25F, KeyframeAnimations.m_253186_(0F, 0F, 0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.3F, KeyframeAnimations.m_253186_(0F, 0F, 0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.35F, KeyframeAnimations.m_253186_(0F, 0F, 0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.4F, KeyframeAnimations.m_253186_(0F, 0F, 0F), AnimationChannel.Interpolations.f_232229_)));
    }

    /**
     * Adds the "jaw" channel, which, like the head, changes only the first of its three values,
     * but over a far larger range. The value stays positive from 0.05 until 2.483333 and tops out
     * near 35, against the head's ±2. Its opening ease is shorter, reaching 6.0 at 0.45, and it
     * does not hold there. The value keeps rising, with extra keyframes 1/60 apart around 0.466667
     * to 0.516667 and 1.083333 to 1.416667, where the slope changes quickly. A short, nearly flat
     * stretch, from 27.95002 at 1.15 to 28.12243 at 1.183333, comes before the final climb.
     */
    private static void addCastTidalBurstJawRotation(AnimationDefinition.Builder builder) {
        // Two eased segments fix the ends of this list. In the opening segment, value = 6 × (3x² −
        // 2x³) with x = t / 0.45; at t = 0.25, x = 5/9 gives 3 × 25/81 − 2 × 125/729 ≈ 0.5830, and
        // 6 × 0.5830 ≈ 3.498, matching 3.49794. In the closing segment, from 23.0 at 1.85 to 0 at
        // 2.5, value = 23 × (1 − (3x² − 2x³)) with x = (t − 1.85) / 0.65; at t = 2.2, x ≈ 0.538
        // gives about 0.558, and 23 × 0.442 ≈ 10.18, matching 10.17569. Between 1.35 and 1.85 the
        // value eases down from its peak to that 23.0 starting point.
        builder.m_232279_("jaw",
                new AnimationChannel(AnimationChannel.Targets.f_232251_,
                        // Jaw opens to a peak of about 35 degrees near 1.35s, closes again by 2.5s and stays shut
                        new Keyframe(0.0f,  KeyframeAnimations.m_253186_(0.0f,       0f, 0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.05f, KeyframeAnimations.m_253186_(0.20576f,    0f, 0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.10f, KeyframeAnimations.m_253186_(0.75720f,    0f, 0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.15f, KeyframeAnimations.m_253186_(1.55556f,    0f, 0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.20f, KeyframeAnimations.m_253186_(2.50206f,    0f, 0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.25f, KeyframeAnimations.m_253186_(3.49794f,    0f, 0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.30f, KeyframeAnimations.m_253186_(4.44444f,    0f, 0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.35f, KeyframeAnimations.m_253186_(5.24280f,    0f, 0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.40f, KeyframeAnimations.m_253186_(5.79424f,    0f, 0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.45f, KeyframeAnimations.m_253186_(6.00000f,    0f, 0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.466667f, KeyframeAnimations.m_253186_(6.03482f, 0f, 0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.50f, KeyframeAnimations.m_253186_(6.30355f,    0f, 0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.516667f, KeyframeAnimations.m_253186_(6.53092f, 0f, 0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.55f, KeyframeAnimations.m_253186_(7.15526f,    0f, 0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.60f, KeyframeAnimations.m_253186_(8.46673f,    0f, 0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.65f, KeyframeAnimations.m_253186_(10.14952f,   0f, 0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.70f, KeyframeAnimations.m_253186_(12.11524f,   0f, 0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.75f, KeyframeAnimations.m_253186_(14.27546f,   0f, 0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.80f, KeyframeAnimations.m_253186_(16.54179f,   0f, 0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.85f, KeyframeAnimations.m_253186_(18.82579f,   0f, 0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.90f, KeyframeAnimations.m_253186_(21.03906f,   0f, 0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.95f, KeyframeAnimations.m_253186_(23.09319f,   0f, 0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.00f, KeyframeAnimations.m_253186_(24.89977f,   0f, 0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.05f, KeyframeAnimations.m_253186_(26.37037f,   0f, 0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.083333f, KeyframeAnimations.m_253186_(27.12046f,0f, 0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.10f, KeyframeAnimations.m_253186_(27.41659f,   0f, 0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.133333f, KeyframeAnimations.m_253186_(27.83464f,0f, 0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.15f, KeyframeAnimations.m_253186_(27.95002f,   0f, 0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.183333f, KeyframeAnimations.m_253186_(28.12243f,0f, 0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.20f, KeyframeAnimations.m_253186_(28.57704f,   0f, 0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.216667f, KeyframeAnimations.m_253186_(29.29287f,0f, 0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.233333f, KeyframeAnimations.m_253186_(30.19075f,0f, 0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.25f, KeyframeAnimations.m_253186_(31.19153f,   0f, 0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.283333f, KeyframeAnimations.m_253186_(33.18518f,0f, 0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.30f, KeyframeAnimations.m_253186_(34.01974f,   0f, 0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.316667f, KeyframeAnimations.m_253186_(34.64058f,0f, 0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.333333f, KeyframeAnimations.m_253186_(34.96855f,0f, 0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.35f, KeyframeAnimations.m_253186_(34.98634f,   0f, 0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.366667f, KeyframeAnimations.m_253186_(34.90501f,0f, 0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.40f, KeyframeAnimations.m_253186_(34.54081f,   0f, 0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.416667f, KeyframeAnimations.m_253186_(34.26800f,0f, 0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.45f, KeyframeAnimations.m_253186_(33.56607f,   0f, 0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.50f, KeyframeAnimations.m_253186_(32.19782f,   0f, 0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.55f, KeyframeAnimations.m_253186_(30.57175f,   0f, 0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.60f, KeyframeAnimations.m_253186_(28.82355f,   0f, 0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.65f, KeyframeAnimations.m_253186_(27.08892f,   0f, 0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.70f, KeyframeAnimations.m_253186_(25.50356f,   0f, 0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.75f, KeyframeAnimations.m_253186_(24.20316f,   0f, 0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.783333f, KeyframeAnimations.m_253186_(23.56154f,0f, 0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.80f, KeyframeAnimations.m_253186_(23.32341f,   0f, 0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.833333f, KeyframeAnimations.m_253186_(23.03761f,0f, 0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.85f, KeyframeAnimations.m_253186_(23.00000f,   0f, 0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.866667f, KeyframeAnimations.m_253186_(22.95541f,0f, 0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.90f, KeyframeAnimations.m_253186_(22.61265f,   0f, 0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.916667f, KeyframeAnimations.m_253186_(22.32379f,0f, 0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.95f, KeyframeAnimations.m_253186_(21.53437f,   0f, 0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.966667f, KeyframeAnimations.m_253186_(21.04311f,0f, 0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.00f, KeyframeAnimations.m_253186_(19.89076f,   0f, 0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.05f, KeyframeAnimations.m_253186_(17.80747f,   0f, 0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.10f, KeyframeAnimations.m_253186_(15.41010f,   0f, 0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.15f, KeyframeAnimations.m_253186_(12.82431f,   0f, 0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.20f, KeyframeAnimations.m_253186_(10.17569f,   0f, 0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.25f, KeyframeAnimations.m_253186_(7.58990f,    0f, 0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.30f, KeyframeAnimations.m_253186_(5.19254f,    0f, 0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.35f, KeyframeAnimations.m_253186_(3.10924f,    0f, 0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.383333f, KeyframeAnimations.m_253186_(1.95689f, 0f, 0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.40f, KeyframeAnimations.m_253186_(1.46564f,    0f, 0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.433333f, KeyframeAnimations.m_253186_(0.67621f, 0f, 0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.45f, KeyframeAnimations.m_253186_(0.38735f,    0f, 0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.483333f, KeyframeAnimations.m_253186_(0.04459f, 0f, 0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.50f, KeyframeAnimations.m_253186_(0f,          0f, 0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.55f, KeyframeAnimations.m_253186_(0f,          0f, 0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.60f, KeyframeAnimations.m_253186_(0f,          0f, 0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.65f, KeyframeAnimations.m_253186_(0f,          0f, 0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.70f, KeyframeAnimations.m_253186_(0f,          0f, 0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.75f, KeyframeAnimations.m_253186_(0f,          0f, 0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.80f, KeyframeAnimations.m_253186_(0f,          0f, 0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.85f, KeyframeAnimations.m_253186_(0f,          0f, 0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.90f, KeyframeAnimations.m_253186_(0f,          0f, 0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.95f, KeyframeAnimations.m_253186_(0f,          0f, 0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(3.00f, KeyframeAnimations.m_253186_(0f,          0f, 0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(3.05f, KeyframeAnimations.m_253186_(0f,          0f, 0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(3.10f, KeyframeAnimations.m_253186_(0f,          0f, 0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(3.15f, KeyframeAnimations.m_253186_(0f,          0f, 0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(3.20f, KeyframeAnimations.m_253186_(0f,          0f, 0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(3.25f, KeyframeAnimations.m_253186_(0f,          0f, 0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(3.30f, KeyframeAnimations.m_253186_(0f,          0f, 0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(3.35f, KeyframeAnimations.m_253186_(0f,          0f, 0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(3.40f, KeyframeAnimations.m_253186_(0f,          0f, 0f), AnimationChannel.Interpolations.f_232229_)
                ));
    }

    /**
     * Adds the rotation keyframes for the first tail segment to the given animation builder.
     */
    private static void addCastTidalBurstTail1Rotation(AnimationDefinition.Builder builder) {
        // Only the second of the three values moves. It rises to 3.0 on the shared 3x² − 2x³ curve
        // over 0.75 (at t = 0.5, 3 × 20/27 ≈ 2.22222) and holds 3.0 from 0.75 to 1.15. It then
        // falls fast: 1.00019 at 1.3 and already -1.20431 at 1.35, so the sign flips inside that
        // 0.05 gap. The lowest point, -1.97819, comes at 1.4, after which the value climbs back
        // slowly, reaching 0 at 2.1 and staying zero through 3.4. The tail_2 and tail_tip channels
        // repeat these keyframe times exactly, so a timing edit here needs the same edit there to
        // keep the three segments in step.
        builder.m_232279_("tail_1", new AnimationChannel(AnimationChannel.Targets.f_232251_,
                new Keyframe(0.00F, KeyframeAnimations.m_253186_(0.00F, 0.0F, 0.00F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.05F, KeyframeAnimations.m_253186_(0.00F, 0.03822F, 0.00F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.10F, KeyframeAnimations.m_253186_(0.00F, 0.14578F, 0.00F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.15F, KeyframeAnimations.m_253186_(0.00F, 0.312F, 0.00F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.20F, KeyframeAnimations.m_253186_(0.00F, 0.52622F, 0.00F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.25F, KeyframeAnimations.m_253186_(0.00F, 0.77778F, 0.00F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.30F, KeyframeAnimations.m_253186_(0.00F, 1.056F, 0.00F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.35F, KeyframeAnimations.m_253186_(0.00F, 1.35022F, 0.00F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.40F, KeyframeAnimations.m_253186_(0.00F, 1.64978F, 0.00F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.45F, KeyframeAnimations.m_253186_(0.00F, 1.944F, 0.00F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.50F, KeyframeAnimations.m_253186_(0.00F, 2.22222F, 0.00F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.55F, KeyframeAnimations.m_253186_(0.00F, 2.47378F, 0.00F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.60F, KeyframeAnimations.m_253186_(0.00F, 2.688F, 0.00F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.65F, KeyframeAnimations.m_253186_(0.00F, 2.85422F, 0.00F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.70F, KeyframeAnimations.m_253186_(0.00F, 2.96178F, 0.00F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.75F, KeyframeAnimations.m_253186_(0.00F, 3.0000F, 0.00F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.80F, KeyframeAnimations.m_253186_(0.00F, 3.0000F, 0.00F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.85F, KeyframeAnimations.m_253186_(0.00F, 3.0000F, 0.00F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.90F, KeyframeAnimations.m_253186_(0.00F, 3.0000F, 0.00F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.95F, KeyframeAnimations.m_253186_(0.00F, 3.0000F, 0.00F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.0000F, KeyframeAnimations.m_253186_(0.00F, 3.0000F, 0.00F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.05F, KeyframeAnimations.m_253186_(0.00F, 3.0000F, 0.00F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.10F, KeyframeAnimations.m_253186_(0.00F, 3.0000F, 0.00F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.15F, KeyframeAnimations.m_253186_(0.00F, 3.0000F, 0.00F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.183333F, KeyframeAnimations.m_253186_(0.00F, 2.97092F, 0.00F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.2000F, KeyframeAnimations.m_253186_(0.00F, 2.8602F, 0.00F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.216667F, KeyframeAnimations.m_253186_(0.00F, 2.67961F, 0.00F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.2500F, KeyframeAnimations.m_253186_(0.00F, 2.16364F, 0.00F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.283333F, KeyframeAnimations.m_253186_(0.00F, 1.52609F, 0.00F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.3000F, KeyframeAnimations.m_253186_(0.00F, 1.00019F, 0.00F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.3500F, KeyframeAnimations.m_253186_(0.00F, -1.20431F, 0.00F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.366667F, KeyframeAnimations.m_253186_(0.00F, -1.73204F, 0.00F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.383333F, KeyframeAnimations.m_253186_(0.00F, -1.95439F, 0.00F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.4000F, KeyframeAnimations.m_253186_(0.00F, -1.97819F, 0.00F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.4500F, KeyframeAnimations.m_253186_(0.00F, -1.77045F, 0.00F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.5000F, KeyframeAnimations.m_253186_(0.00F, -1.43598F, 0.00F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.5500F, KeyframeAnimations.m_253186_(0.00F, -1.0900F, 0.00F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.6000F, KeyframeAnimations.m_253186_(0.00F, -0.84769F, 0.00F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.6500F, KeyframeAnimations.m_253186_(0.00F, -0.79578F, 0.00F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.7000F, KeyframeAnimations.m_253186_(0.00F, -0.75205F, 0.00F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.7500F, KeyframeAnimations.m_253186_(0.00F, -0.67018F, 0.00F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.8000F, KeyframeAnimations.m_253186_(0.00F, -0.56173F, 0.00F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.8500F, KeyframeAnimations.m_253186_(0.00F, -0.43825F, 0.00F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.9000F, KeyframeAnimations.m_253186_(0.00F, -0.3113F, 0.00F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.9500F, KeyframeAnimations.m_253186_(0.00F, -0.19244F, 0.00F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.0000F, KeyframeAnimations.m_253186_(0.00F, -0.09324F, 0.00F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.0500F, KeyframeAnimations.m_253186_(0.00F, -0.02524F, 0.00F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.1000F, KeyframeAnimations.m_253186_(0.00F, 0.0000F, 0.00F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.1500F, KeyframeAnimations.m_253186_(0.00F, 0.0000F, 0.00F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.2000F, KeyframeAnimations.m_253186_(0.00F, 0.0000F, 0.00F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.2500F, KeyframeAnimations.m_253186_(0.00F, 0.0000F, 0.00F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.3000F, KeyframeAnimations.m_253186_(0.00F, 0.0000F, 0.00F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.3500F, KeyframeAnimations.m_253186_(0.00F, 0.0000F, 0.00F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.4000F, KeyframeAnimations.m_253186_(0.00F, 0.0000F, 0.00F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.4500F, KeyframeAnimations.m_253186_(0.00F, 0.0000F, 0.00F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.5000F, KeyframeAnimations.m_253186_(0.00F, 0.0000F, 0.00F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.5500F, KeyframeAnimations.m_253186_(0.00F, 0.0000F, 0.00F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.6000F, KeyframeAnimations.m_253186_(0.00F, 0.0000F, 0.00F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.6500F, KeyframeAnimations.m_253186_(0.00F, 0.0000F, 0.00F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.7000F, KeyframeAnimations.m_253186_(0.00F, 0.0000F, 0.00F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.7500F, KeyframeAnimations.m_253186_(0.00F, 0.0000F, 0.00F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.8000F, KeyframeAnimations.m_253186_(0.00F, 0.0000F, 0.00F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.8500F, KeyframeAnimations.m_253186_(0.00F, 0.0000F, 0.00F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.9000F, KeyframeAnimations.m_253186_(0.00F, 0.0000F, 0.00F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.9500F, KeyframeAnimations.m_253186_(0.00F, 0.0000F, 0.00F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.0000F, KeyframeAnimations.m_253186_(0.00F, 0.0000F, 0.00F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.0500F, KeyframeAnimations.m_253186_(0.00F, 0.0000F, 0.00F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.1000F, KeyframeAnimations.m_253186_(0.00F, 0.0000F, 0.00F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.1500F, KeyframeAnimations.m_253186_(0.00F, 0.0000F, 0.00F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.2000F, KeyframeAnimations.m_253186_(0.00F, 0.0000F, 0.00F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.2500F, KeyframeAnimations.m_253186_(0.00F, 0.0000F, 0.00F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.3000F, KeyframeAnimations.m_253186_(0.00F, 0.0000F, 0.00F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.3500F, KeyframeAnimations.m_253186_(0.00F, 0.0000F, 0.00F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.4000F, KeyframeAnimations.m_253186_(0.00F, 0.0000F, 0.00F), AnimationChannel.Interpolations.f_232229_)
        ));
    }

/**
 * Final holder for static keyframe data; it keeps no state between calls.
 */
	// Builds the rotation track for the tail_2 bone of the tidal burst cast animation.
	private static void addCastTidalBurstTail2Rotation(AnimationDefinition.Builder builder) {
		// Values follow tail_1 at the same times, scaled by two different ratios. From 0 to 1.15
		// they are tail_1 × 34/30: at 0.25, 0.77778 × 3.4 / 3 ≈ 0.88148, and the hold value is
		// 3.4. From 1.4 to 2.1 they are tail_1 × 1.25: at 1.4, -1.97819 × 1.25 ≈ -2.47274, and at
		// 1.6, -0.84769 × 1.25 ≈ -1.05962. Between 1.15 and 1.4 neither ratio holds (at 1.3,
		// tail_1 is 1.00019 but this value is 1.10928), so rescaling tail_1 by one factor would
		// not reproduce this channel.
		builder.m_232279_("tail_2", new AnimationChannel(AnimationChannel.Targets.f_232251_,
				new Keyframe(0f, KeyframeAnimations.m_253186_(0f, 0f, 0f), AnimationChannel.Interpolations.f_232229_),
				new Keyframe(0.05f, KeyframeAnimations.m_253186_(0f, 0.04332f, 0f), AnimationChannel.Interpolations.f_232229_),
				new Keyframe(0.1f, KeyframeAnimations.m_253186_(0f, 0.16522f, 0f), AnimationChannel.Interpolations.f_232229_),
				new Keyframe(0.15f, KeyframeAnimations.m_253186_(0f, 0.35360f, 0f), AnimationChannel.Interpolations.f_232229_),
				new Keyframe(0.2f, KeyframeAnimations.m_253186_(0f, 0.59639f, 0f), AnimationChannel.Interpolations.f_232229_),
				new Keyframe(0.25f, KeyframeAnimations.m_253186_(0f, 0.88148f, 0f), AnimationChannel.Interpolations.f_232229_),
				new Keyframe(0.3f, KeyframeAnimations.m_253186_(0f, 1.19680f, 0f), AnimationChannel.Interpolations.f_232229_),
				new Keyframe(0.35f, KeyframeAnimations.m_253186_(0f, 1.53025f, 0f), AnimationChannel.Interpolations.f_232229_),
				new Keyframe(0.4f, KeyframeAnimations.m_253186_(0f, 1.86975f, 0f), AnimationChannel.Interpolations.f_232229_),
				new Keyframe(0.45f, KeyframeAnimations.m_253186_(0f, 2.20320f, 0f), AnimationChannel.Interpolations.f_232229_),
				new Keyframe(0.5f, KeyframeAnimations.m_253186_(0f, 2.51852f, 0f), AnimationChannel.Interpolations.f_232229_),
				new Keyframe(0.55f, KeyframeAnimations.m_253186_(0f, 2.80362f, 0f), AnimationChannel.Interpolations.f_232229_),
				new Keyframe(0.6f, KeyframeAnimations.m_253186_(0f, 3.04640f, 0f), AnimationChannel.Interpolations.f_232229_),
				new Keyframe(0.65f, KeyframeAnimations.m_253186_(0f, 3.23479f, 0f), AnimationChannel.Interpolations.f_232229_),
				new Keyframe(0.7f, KeyframeAnimations.m_253186_(0f, 3.35668f, 0f), AnimationChannel.Interpolations.f_232229_),
				new Keyframe(0.75f, KeyframeAnimations.m_253186_(0f, 3.40000f, 0f), AnimationChannel.Interpolations.f_232229_),
				new Keyframe(0.8f, KeyframeAnimations.m_253186_(0f, 3.40000f, 0f), AnimationChannel.Interpolations.f_232229_),
				new Keyframe(0.85f, KeyframeAnimations.m_253186_(0f, 3.40000f, 0f), AnimationChannel.Interpolations.f_232229_),
				new Keyframe(0.9f, KeyframeAnimations.m_253186_(0f, 3.40000f, 0f), AnimationChannel.Interpolations.f_232229_),
				new Keyframe(0.95f, KeyframeAnimations.m_253186_(0f, 3.40000f, 0f), AnimationChannel.Interpolations.f_232229_),
				new Keyframe(1.0f, KeyframeAnimations.m_253186_(0f, 3.40000f, 0f), AnimationChannel.Interpolations.f_232229_),
				new Keyframe(1.05f, KeyframeAnimations.m_253186_(0f, 3.40000f, 0f), AnimationChannel.Interpolations.f_232229_),
				new Keyframe(1.1f, KeyframeAnimations.m_253186_(0f, 3.40000f, 0f), AnimationChannel.Interpolations.f_232229_),
				new Keyframe(1.15f, KeyframeAnimations.m_253186_(0f, 3.40000f, 0f), AnimationChannel.Interpolations.f_232229_),
				new Keyframe(1.183333f, KeyframeAnimations.m_253186_(0f, 3.36705f, 0f), AnimationChannel.Interpolations.f_232229_),
				new Keyframe(1.2f, KeyframeAnimations.m_253186_(0f, 3.24155f, 0f), AnimationChannel.Interpolations.f_232229_),
				new Keyframe(1.216667f, KeyframeAnimations.m_253186_(0f, 3.03689f, 0f), AnimationChannel.Interpolations.f_232229_),
				new Keyframe(1.25f, KeyframeAnimations.m_253186_(0f, 2.45213f, 0f), AnimationChannel.Interpolations.f_232229_),
				new Keyframe(1.283333f, KeyframeAnimations.m_253186_(0f, 1.72881f, 0f), AnimationChannel.Interpolations.f_232229_),
				new Keyframe(1.3f, KeyframeAnimations.m_253186_(0f, 1.10928f, 0f), AnimationChannel.Interpolations.f_232229_),
				new Keyframe(1.35f, KeyframeAnimations.m_253186_(0f, -1.54782f, 0f), AnimationChannel.Interpolations.f_232229_),
				new Keyframe(1.366667f, KeyframeAnimations.m_253186_(0f, -2.18498f, 0f), AnimationChannel.Interpolations.f_232229_),
				new Keyframe(1.383333f, KeyframeAnimations.m_253186_(0f, -2.44823f, 0f), AnimationChannel.Interpolations.f_232229_),
				new Keyframe(1.4f, KeyframeAnimations.m_253186_(0f, -2.47274f, 0f), AnimationChannel.Interpolations.f_232229_),
				new Keyframe(1.45f, KeyframeAnimations.m_253186_(0f, -2.21306f, 0f), AnimationChannel.Interpolations.f_232229_),
				new Keyframe(1.5f, KeyframeAnimations.m_253186_(0f, -1.79498f, 0f), AnimationChannel.Interpolations.f_232229_),
				new Keyframe(1.55f, KeyframeAnimations.m_253186_(0f, -1.36250f, 0f), AnimationChannel.Interpolations.f_232229_),
				new Keyframe(1.6f, KeyframeAnimations.m_253186_(0f, -1.05962f, 0f), AnimationChannel.Interpolations.f_232229_),
				new Keyframe(1.65f, KeyframeAnimations.m_253186_(0f, -0.99472f, 0f), AnimationChannel.Interpolations.f_232229_),
				new Keyframe(1.7f, KeyframeAnimations.m_253186_(0f, -0.94006f, 0f), AnimationChannel.Interpolations.f_232229_),
				new Keyframe(1.75f, KeyframeAnimations.m_253186_(0f, -0.83772f, 0f), AnimationChannel.Interpolations.f_232229_),
				new Keyframe(1.8f, KeyframeAnimations.m_253186_(0f, -0.70216f, 0f), AnimationChannel.Interpolations.f_232229_),
				new Keyframe(1.85f, KeyframeAnimations.m_253186_(0f, -0.54781f, 0f), AnimationChannel.Interpolations.f_232229_),
				new Keyframe(1.9f, KeyframeAnimations.m_253186_(0f, -0.38912f, 0f), AnimationChannel.Interpolations.f_232229_),
				new Keyframe(1.95f, KeyframeAnimations.m_253186_(0f, -0.24055f, 0f), AnimationChannel.Interpolations.f_232229_),
				new Keyframe(2.0f, KeyframeAnimations.m_253186_(0f, -0.11654f, 0f), AnimationChannel.Interpolations.f_232229_),
				new Keyframe(2.05f, KeyframeAnimations.m_253186_(0f, -0.03154f, 0f), AnimationChannel.Interpolations.f_232229_),
				new Keyframe(2.1f, KeyframeAnimations.m_253186_(0f, 0f, 0f), AnimationChannel.Interpolations.f_232229_),
				new Keyframe(2.15f, KeyframeAnimations.m_253186_(0f, 0f, 0f), AnimationChannel.Interpolations.f_232229_),
				new Keyframe(2.2f, KeyframeAnimations.m_253186_(0f, 0f, 0f), AnimationChannel.Interpolations.f_232229_),
				new Keyframe(2.25f, KeyframeAnimations.m_253186_(0f, 0f, 0f), AnimationChannel.Interpolations.f_232229_),
				new Keyframe(2.3f, KeyframeAnimations.m_253186_(0f, 0f, 0f), AnimationChannel.Interpolations.f_232229_),
				new Keyframe(2.35f, KeyframeAnimations.m_253186_(0f, 0f, 0f), AnimationChannel.Interpolations.f_232229_),
				new Keyframe(2.4f, KeyframeAnimations.m_253186_(0f, 0f, 0f), AnimationChannel.Interpolations.f_232229_),
				new Keyframe(2.45f, KeyframeAnimations.m_253186_(0f, 0f, 0f), AnimationChannel.Interpolations.f_232229_),
				new Keyframe(2.5f, KeyframeAnimations.m_253186_(0f, 0f, 0f), AnimationChannel.Interpolations.f_232229_),
				new Keyframe(2.55f, KeyframeAnimations.m_253186_(0f, 0f, 0f), AnimationChannel.Interpolations.f_232229_),
				new Keyframe(2.6f, KeyframeAnimations.m_253186_(0f, 0f, 0f), AnimationChannel.Interpolations.f_232229_),
				new Keyframe(2.65f, KeyframeAnimations.m_253186_(0f, 0f, 0f), AnimationChannel.Interpolations.f_232229_),
				new Keyframe(2.7f, KeyframeAnimations.m_253186_(0f, 0f, 0f), AnimationChannel.Interpolations.f_232229_),
				new Keyframe(2.75f, KeyframeAnimations.m_253186_(0f, 0f, 0f), AnimationChannel.Interpolations.f_232229_),
				new Keyframe(2.8f, KeyframeAnimations.m_253186_(0f, 0f, 0f), AnimationChannel.Interpolations.f_232229_),
				new Keyframe(2.85f, KeyframeAnimations.m_253186_(0f, 0f, 0f), AnimationChannel.Interpolations.f_232229_),
				new Keyframe(2.9f, KeyframeAnimations.m_253186_(0f, 0f, 0f), AnimationChannel.Interpolations.f_232229_),
				new Keyframe(2.95f, KeyframeAnimations.m_253186_(0f, 0f, 0f), AnimationChannel.Interpolations.f_232229_),
				new Keyframe(3.0f, KeyframeAnimations.m_253186_(0f, 0f, 0f), AnimationChannel.Interpolations.f_232229_),
				new Keyframe(3.05f, KeyframeAnimations.m_253186_(0f, 0f, 0f), AnimationChannel.Interpolations.f_232229_),
				new Keyframe(3.1f, KeyframeAnimations.m_253186_(0f, 0f, 0f), AnimationChannel.Interpolations.f_232229_),
				new Keyframe(3.15f, KeyframeAnimations.m_253186_(0f, 0f, 0f), AnimationChannel.Interpolations.f_232229_),
				new Keyframe(3.2f, KeyframeAnimations.m_253186_(0f, 0f, 0f), AnimationChannel.Interpolations.f_232229_),
				new Keyframe(3.25f, KeyframeAnimations.m_253186_(0f, 0f, 0f), AnimationChannel.Interpolations.f_232229_),
				new Keyframe(3.3f, KeyframeAnimations.m_253186_(0f, 0f, 0f), AnimationChannel.Interpolations.f_232229_),
				new Keyframe(3.35f, KeyframeAnimations.m_253186_(0f, 0f, 0f), AnimationChannel.Interpolations.f_232229_),
				new Keyframe(3.4f, KeyframeAnimations.m_253186_(0f, 0f, 0f), AnimationChannel.Interpolations.f_232229_)));
	}

/** Adds the tail-tip rotation channel for the tidal burst cast animation. */
    private static void addCastTidalBurstTailTipRotation(AnimationDefinition.Builder builder) {
        // Uses the same times as tail_1 and tail_2, with only the second value moving, and has the
        // largest swing of the three. From 0 to 1.15 the values are tail_1 × 1.4: at 0.05, 0.03822
        // × 1.4 ≈ 0.05351, and the hold value is 3.0 × 1.4 = 4.2. From 1.4 to 2.1 they are tail_1
        // × 1.75: at 1.4, -1.97819 × 1.75 ≈ -3.46183, and at 1.8, -0.56173 × 1.75 ≈ -0.98303,
        // listed as -0.98302. Between those spans the ratio drifts, as in tail_2. The value is
        // zero from 2.1, where its motion ends, through the final keyframe at 3.4.
        builder.m_232279_("tail_tip", new AnimationChannel(AnimationChannel.Targets.f_232251_,
                        new Keyframe(0.0F, KeyframeAnimations.m_253186_(0.00000F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.05F, KeyframeAnimations.m_253186_(0.00000F, 0.05351F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.10F, KeyframeAnimations.m_253186_(0.00000F, 0.20409F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.15F, KeyframeAnimations.m_253186_(0.00000F, 0.43680F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.20F, KeyframeAnimations.m_253186_(0.00000F, 0.73671F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.25F, KeyframeAnimations.m_253186_(0.00000F, 1.08889F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.30F, KeyframeAnimations.m_253186_(0.00000F, 1.47840F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.35F, KeyframeAnimations.m_253186_(0.00000F, 1.89031F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.40F, KeyframeAnimations.m_253186_(0.00000F, 2.30969F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.45F, KeyframeAnimations.m_253186_(0.00000F, 2.72160F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.50F, KeyframeAnimations.m_253186_(0.00000F, 3.11111F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.55F, KeyframeAnimations.m_253186_(0.00000F, 3.46329F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.60F, KeyframeAnimations.m_253186_(0.00000F, 3.76320F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.65F, KeyframeAnimations.m_253186_(0.00000F, 3.99591F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.70F, KeyframeAnimations.m_253186_(0.00000F, 4.14649F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.75F, KeyframeAnimations.m_253186_(0.00000F, 4.20000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.80F, KeyframeAnimations.m_253186_(0.00000F, 4.20000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.85F, KeyframeAnimations.m_253186_(0.00000F, 4.20000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.90F, KeyframeAnimations.m_253186_(0.00000F, 4.20000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.95F, KeyframeAnimations.m_253186_(0.00000F, 4.20000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.00F, KeyframeAnimations.m_253186_(0.00000F, 4.20000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.05F, KeyframeAnimations.m_253186_(0.00000F, 4.20000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.10F, KeyframeAnimations.m_253186_(0.00000F, 4.20000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.15F, KeyframeAnimations.m_253186_(0.00000F, 4.20000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.183333F, KeyframeAnimations.m_253186_(0.00000F, 4.15929F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.20F, KeyframeAnimations.m_253186_(0.00000F, 4.00427F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.216667F, KeyframeAnimations.m_253186_(0.00000F, 3.75145F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.25F, KeyframeAnimations.m_253186_(0.00000F, 3.02909F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.283333F, KeyframeAnimations.m_253186_(0.00000F, 2.13424F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.30F, KeyframeAnimations.m_253186_(0.00000F, 1.32746F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.35F, KeyframeAnimations.m_253186_(0.00000F, -2.23484F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.366667F, KeyframeAnimations.m_253186_(0.00000F, -3.09085F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.383333F, KeyframeAnimations.m_253186_(0.00000F, -3.43592F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.40F, KeyframeAnimations.m_253186_(0.00000F, -3.46183F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.45F, KeyframeAnimations.m_253186_(0.00000F, -3.09828F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.50F, KeyframeAnimations.m_253186_(0.00000F, -2.51297F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.55F, KeyframeAnimations.m_253186_(0.00000F, -1.90749F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.60F, KeyframeAnimations.m_253186_(0.00000F, -1.48346F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.65F, KeyframeAnimations.m_253186_(0.00000F, -1.39261F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.70F, KeyframeAnimations.m_253186_(0.00000F, -1.31609F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.75F, KeyframeAnimations.m_253186_(0.00000F, -1.17281F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.80F, KeyframeAnimations.m_253186_(0.00000F, -0.98302F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.85F, KeyframeAnimations.m_253186_(0.00000F, -0.76693F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.90F, KeyframeAnimations.m_253186_(0.00000F, -0.54477F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.95F, KeyframeAnimations.m_253186_(0.00000F, -0.33677F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.00F, KeyframeAnimations.m_253186_(0.00000F, -0.16316F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.05F, KeyframeAnimations.m_253186_(0.00000F, -0.04416F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.10F, KeyframeAnimations.m_253186_(0.00000F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.15F, KeyframeAnimations.m_253186_(0.00000F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.20F, KeyframeAnimations.m_253186_(0.00000F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.25F, KeyframeAnimations.m_253186_(0.00000F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.30F, KeyframeAnimations.m_253186_(0.00000F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.35F, KeyframeAnimations.m_253186_(0.00000F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.40F, KeyframeAnimations.m_253186_(0.00000F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.45F, KeyframeAnimations.m_253186_(0.00000F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.50F, KeyframeAnimations.m_253186_(0.00000F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.55F, KeyframeAnimations.m_253186_(0.00000F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.60F, KeyframeAnimations.m_253186_(0.00000F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.65F, KeyframeAnimations.m_253186_(0.00000F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.70F, KeyframeAnimations.m_253186_(0.00000F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.75F, KeyframeAnimations.m_253186_(0.00000F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.80F, KeyframeAnimations.m_253186_(0.00000F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.85F, KeyframeAnimations.m_253186_(0.00000F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.90F, KeyframeAnimations.m_253186_(0.00000F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.95F, KeyframeAnimations.m_253186_(0.00000F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(3.00F, KeyframeAnimations.m_253186_(0.00000F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(3.05F, KeyframeAnimations.m_253186_(0.00000F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(3.10F, KeyframeAnimations.m_253186_(0.00000F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(3.15F, KeyframeAnimations.m_253186_(0.00000F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(3.20F, KeyframeAnimations.m_253186_(0.00000F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(3.25F, KeyframeAnimations.m_253186_(0.00000F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(3.30F, KeyframeAnimations.m_253186_(0.00000F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(3.35F, KeyframeAnimations.m_253186_(0.00000F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(3.40F, KeyframeAnimations.m_253186_(0.00000F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_)
                ));
    }
}
