package com.teldavo.cultivation.client.model;

import net.minecraft.client.animation.AnimationChannel;
import net.minecraft.client.animation.AnimationDefinition;
import net.minecraft.client.animation.Keyframe;
import net.minecraft.client.animation.KeyframeAnimations;

/**
 * Holds the keyframes of one animation channel for the "neck" bone. The track lasts 3.4 seconds
 * and starts and ends at (0, 0, 0). Its shape: a rise, a hold at (0, -0.4, 2.8), a swing past zero
 * with a short overshoot, a slower dip on the third axis, and a return to zero that holds until
 * the end.
 */
public final class XuanyuanLongguiCastTidalBurstAnimations {
    /**
     * Adds the channel to the builder it is given and returns nothing. Every call appends one more
     * "neck" channel, so call it once per builder unless two stacked channels are intended. The
     * bone name has to match a part of the model the finished definition is applied to. With no
     * such part, these keyframes have nothing to move.
     */
    private static void addCastTidalBurstNeckPosition(AnimationDefinition.Builder builder) {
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
}
