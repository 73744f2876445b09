package com.teldavo.cultivation.client.model;

import net.minecraft.client.animation.AnimationChannel;
import net.minecraft.client.animation.AnimationDefinition;
import net.minecraft.client.animation.Keyframe;
import net.minecraft.client.animation.KeyframeAnimations;

/**
 * Holds the cast-seed keyframe channels for the "tail_mid" and "tail_tip" bones, each added to a
 * caller's AnimationDefinition.Builder. Both channels share one timeline. From rest at 0 they
 * climb to a hold at 0.45–0.5, then swing past zero to an opposite peak at 0.6. A smaller second
 * swing peaks near 0.875, and they settle back to zero by 1.2, resting there until the last key at
 * 1.35. The third value of every key is 0.0 in both channels, so only the first two components
 * ever move.
 */
public final class TaibeiLingheCastSeedAnimations {

    /**
     * Adds the "tail_mid" channel to the given builder. It has no return value, so the only effect
     * is on the builder passed in. Its keys are the reference curve the tip channel is scaled
     * from, so a change to any value here should be carried to the tip at 7/6 of the same number.
     */
    private static void addCastSeedTailMidRotation(AnimationDefinition.Builder builder) {
        // Keyframe times must stay ascending. From 0 to 0.5 the second value is always -11/7 of
        // the first: 8.4 gives -13.2 at the hold, and 5.964 gives -9.372 at 0.3. Past 0.5 that
        // ratio no longer holds; the peak at 0.6 is -3.6 against 6.0. Between 0.5 and 0.6 the keys
        // are 0.00833 apart, about 1/120, giving twelve steps across the fastest part of the
        // swing. Elsewhere they are at least 0.025 apart. The repeated zero keys from 1.2 to 1.35
        // add no motion and only keep the bone at rest until 1.35. Every key uses the same
        // interpolation constant, so changing one key's mode would change how only the span ending
        // at that key blends.
        builder.m_232279_("tail_mid",
                new AnimationChannel(AnimationChannel.Targets.f_232251_,
                        new Keyframe(0.0f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.00833f, KeyframeAnimations.m_253186_(0.02199f, -0.03455f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.025f, KeyframeAnimations.m_253186_(0.18526f, -0.29113f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.05f, KeyframeAnimations.m_253186_(0.66543f, -1.04568f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.06667f, KeyframeAnimations.m_253186_(1.09337f, -1.71815f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.1f, KeyframeAnimations.m_253186_(2.05679f, -3.2321f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.125f, KeyframeAnimations.m_253186_(2.74113f, -4.30748f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.15f, KeyframeAnimations.m_253186_(3.26667f, -5.13333f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.16667f, KeyframeAnimations.m_253186_(3.47279f, -5.45725f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.2f, KeyframeAnimations.m_253186_(3.62386f, -5.69464f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.225f, KeyframeAnimations.m_253186_(3.97761f, -6.25054f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.25f, KeyframeAnimations.m_253186_(4.52961f, -7.11795f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.275f, KeyframeAnimations.m_253186_(5.21376f, -8.19306f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.3f, KeyframeAnimations.m_253186_(5.964f, -9.372f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.325f, KeyframeAnimations.m_253186_(6.71424f, -10.55094f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.35f, KeyframeAnimations.m_253186_(7.39839f, -11.62605f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.375f, KeyframeAnimations.m_253186_(7.95039f, -12.49346f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.4f, KeyframeAnimations.m_253186_(8.30414f, -13.04936f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.41667f, KeyframeAnimations.m_253186_(8.39721f, -13.19561f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.45f, KeyframeAnimations.m_253186_(8.4f, -13.2f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.5f, KeyframeAnimations.m_253186_(8.4f, -13.2f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                        // 回弹
                        new Keyframe(0.50833f, KeyframeAnimations.m_253186_(8.16389f, -12.82222f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.51667f, KeyframeAnimations.m_253186_(7.51111f, -11.77778f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.525f, KeyframeAnimations.m_253186_(6.525f, -10.2f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.53333f, KeyframeAnimations.m_253186_(5.28889f, -8.22222f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.54167f, KeyframeAnimations.m_253186_(3.88611f, -5.97778f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.55f, KeyframeAnimations.m_253186_(2.4f, -3.6f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.55833f, KeyframeAnimations.m_253186_(0.91389f, -1.22222f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.56667f, KeyframeAnimations.m_253186_(-0.48889f, 1.02222f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.575f, KeyframeAnimations.m_253186_(-1.725f, 3.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.58333f, KeyframeAnimations.m_253186_(-2.71111f, 4.57778f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.59167f, KeyframeAnimations.m_253186_(-3.36389f, 5.62222f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.6f, KeyframeAnimations.m_253186_(-3.6f, 6.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.61667f, KeyframeAnimations.m_253186_(-3.48669f, 5.81114f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.65f, KeyframeAnimations.m_253186_(-2.96501f, 4.94169f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.68333f, KeyframeAnimations.m_253186_(-2.66495f, 4.46f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.7f, KeyframeAnimations.m_253186_(-2.34957f, 3.96644f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.725f, KeyframeAnimations.m_253186_(-1.6182f, 2.8158f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.75f, KeyframeAnimations.m_253186_(-0.69595f, 1.35992f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.78333f, KeyframeAnimations.m_253186_(0.59898f, -0.69226f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.8f, KeyframeAnimations.m_253186_(1.18507f, -1.6256f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.825f, KeyframeAnimations.m_253186_(1.87583f, -2.73426f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.83333f, KeyframeAnimations.m_253186_(2.036f, -2.99493f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.85f, KeyframeAnimations.m_253186_(2.23798f, -3.33104f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.875f, KeyframeAnimations.m_253186_(2.32004f, -3.47927f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.9f, KeyframeAnimations.m_253186_(2.19083f, -3.28625f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.95f, KeyframeAnimations.m_253186_(1.77778f, -2.66667f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                        // 最终恢复
                        new Keyframe(1.0f, KeyframeAnimations.m_253186_(1.25453f, -1.88179f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.05f, KeyframeAnimations.m_253186_(0.72126f, -1.08189f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.1f, KeyframeAnimations.m_253186_(0.27815f, -0.41723f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.15f, KeyframeAnimations.m_253186_(0.02538f, -0.03807f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.2f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.25f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.3f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.35f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_)
                )
        );
    }

    /**
     * Adds the "tail_tip" channel to the given builder. At every time it shares with "tail_mid",
     * each value here is 7/6 of the mid value, so the tip travels further along the same path. The
     * hold 8.4 becomes 9.8, the opposite peak -3.6 becomes -4.2, and the value at 1.0 goes from
     * 1.25453 to 1.46362. Keep that factor when editing either method, or the two bones will drift
     * out of step.
     */
    private static void addCastSeedTailTipRotation(AnimationDefinition.Builder builder) {
        // Besides the times the mid channel uses, this channel has extra keys at 0.65833, 0.70833,
        // 0.81667, 0.86667 and 1.125. Between those points the tip follows its own samples rather
        // than the 7/6 line, so it is not an exact scaled copy of the mid curve there. One result
        // is that the tip's second peak falls at 0.86667 (2.71016, -4.05892), a little before the
        // mid's at 0.875. Adding or removing a key in either channel changes the in-between shape
        // for that bone only. Times must stay ascending, as in the mid channel. The wind-up up to
        // 0.5 keeps the same -11/7 ratio: 9.8 gives -15.4, and 6.958 at 0.3 gives -10.934. The
        // trailing zero keys from 1.2 to 1.35 likewise only hold the bone at rest.
        builder.m_232279_("tail_tip",
                new AnimationChannel(AnimationChannel.Targets.f_232251_,
                        new Keyframe(0.0f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.00833f, KeyframeAnimations.m_253186_(0.02565f, -0.04031f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.025f, KeyframeAnimations.m_253186_(0.21614f, -0.33965f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.05f, KeyframeAnimations.m_253186_(0.77634f, -1.21996f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.06667f, KeyframeAnimations.m_253186_(1.2756f, -2.00451f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.1f, KeyframeAnimations.m_253186_(2.39959f, -3.77078f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.125f, KeyframeAnimations.m_253186_(3.19798f, -5.0254f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.15f, KeyframeAnimations.m_253186_(3.81111f, -5.98889f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.16667f, KeyframeAnimations.m_253186_(4.05159f, -6.36679f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.2f, KeyframeAnimations.m_253186_(4.22784f, -6.64375f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.225f, KeyframeAnimations.m_253186_(4.64055f, -7.29229f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.25f, KeyframeAnimations.m_253186_(5.28454f, -8.30428f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.275f, KeyframeAnimations.m_253186_(6.08272f, -9.55857f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.3f, KeyframeAnimations.m_253186_(6.958f, -10.934f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.325f, KeyframeAnimations.m_253186_(7.83328f, -12.30943f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.35f, KeyframeAnimations.m_253186_(8.63146f, -13.56372f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.375f, KeyframeAnimations.m_253186_(9.27545f, -14.57571f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.4f, KeyframeAnimations.m_253186_(9.68816f, -15.22425f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.41667f, KeyframeAnimations.m_253186_(9.79674f, -15.39488f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.45f, KeyframeAnimations.m_253186_(9.8f, -15.4f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.5f, KeyframeAnimations.m_253186_(9.8f, -15.4f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                        // 回弹
                        new Keyframe(0.50833f, KeyframeAnimations.m_253186_(9.52454f, -14.95926f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.51667f, KeyframeAnimations.m_253186_(8.76296f, -13.74074f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.525f, KeyframeAnimations.m_253186_(7.6125f, -11.9f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.53333f, KeyframeAnimations.m_253186_(6.17037f, -9.59259f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.54167f, KeyframeAnimations.m_253186_(4.5338f, -6.97407f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.55f, KeyframeAnimations.m_253186_(2.8f, -4.2f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.55833f, KeyframeAnimations.m_253186_(1.0662f, -1.42593f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.56667f, KeyframeAnimations.m_253186_(-0.57037f, 1.19259f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.575f, KeyframeAnimations.m_253186_(-2.0125f, 3.5f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.58333f, KeyframeAnimations.m_253186_(-3.16296f, 5.34074f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.59167f, KeyframeAnimations.m_253186_(-3.92454f, 6.55926f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.6f, KeyframeAnimations.m_253186_(-4.2f, 7.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.61667f, KeyframeAnimations.m_253186_(-4.0678f, 6.77967f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.65f, KeyframeAnimations.m_253186_(-3.45918f, 5.76531f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.65833f, KeyframeAnimations.m_253186_(-3.34444f, 5.57407f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.68333f, KeyframeAnimations.m_253186_(-3.1091f, 5.20333f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.7f, KeyframeAnimations.m_253186_(-2.74117f, 4.62751f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.70833f, KeyframeAnimations.m_253186_(-2.49114f, 4.23477f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.725f, KeyframeAnimations.m_253186_(-1.88789f, 3.2851f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.75f, KeyframeAnimations.m_253186_(-0.81195f, 1.58658f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.78333f, KeyframeAnimations.m_253186_(0.6988f, -0.80764f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.8f, KeyframeAnimations.m_253186_(1.38258f, -1.89653f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.81667f, KeyframeAnimations.m_253186_(1.95687f, -2.81627f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.825f, KeyframeAnimations.m_253186_(2.18847f, -3.18997f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.83333f, KeyframeAnimations.m_253186_(2.37533f, -3.49409f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.85f, KeyframeAnimations.m_253186_(2.61097f, -3.88621f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.86667f, KeyframeAnimations.m_253186_(2.71016f, -4.05892f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.875f, KeyframeAnimations.m_253186_(2.70671f, -4.05915f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.9f, KeyframeAnimations.m_253186_(2.55597f, -3.83396f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.95f, KeyframeAnimations.m_253186_(2.07407f, -3.11111f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                        // 最终恢复
                        new Keyframe(1.0f, KeyframeAnimations.m_253186_(1.46362f, -2.19543f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.05f, KeyframeAnimations.m_253186_(0.84147f, -1.26221f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.1f, KeyframeAnimations.m_253186_(0.32451f, -0.48677f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.125f, KeyframeAnimations.m_253186_(0.142f, -0.213f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.15f, KeyframeAnimations.m_253186_(0.02961f, -0.04441f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.2f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.25f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.3f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.35f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_)
                )
        );
    }
}
