package com.teldavo.cultivation.client.model;

import net.minecraft.client.animation.AnimationChannel;
import net.minecraft.client.animation.AnimationDefinition;
import net.minecraft.client.animation.Keyframe;
import net.minecraft.client.animation.KeyframeAnimations;

/**
 * Each helper adds one looping channel to the builder it is given. Every channel starts at 0.0 and
 * ends at 0.7 with the same values it starts with, so the loop closes without a jump. Keep that
 * match if you change the first or last keyframe.
 */
public final class XuantingSuanniIdleAnimations {

    /**
     * The body bounces twice per cycle. The values at 0.35 repeat those at 0.0, so the period is
     * 0.35. The highest points, 2.19338, come at 0.02187 and 0.37187. The lowest, about -0.093,
     * come at 0.19687 and 0.54688, just after the front leg's extremes at 0.175 and 0.525.
     */
    private static void addRunBodyPosition(AnimationDefinition.Builder builder) {
        // Keyframes are packed about 0.022 apart around the peaks and dips and about 0.066 apart
        // on the straight runs between them. Edit the curve at those tight spots, or the bounce
        // will flatten. This channel uses f_232250_ and m_253126_, whereas every other channel
        // here uses f_232251_ and m_253186_.
        builder.m_232279_("body", new AnimationChannel(
                AnimationChannel.Targets.f_232250_,
                new Keyframe(0.0f, KeyframeAnimations.m_253126_(0.0f, 2.05922f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.02187f, KeyframeAnimations.m_253126_(0.0f, 2.19338f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.04375f, KeyframeAnimations.m_253126_(0.0f, 2.15348f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.06562f, KeyframeAnimations.m_253126_(0.0f, 1.94565f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.0875f, KeyframeAnimations.m_253126_(0.0f, 1.60134f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.15312f, KeyframeAnimations.m_253126_(0.0f, 0.32867f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.175f, KeyframeAnimations.m_253126_(0.0f, 0.04078f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.19687f, KeyframeAnimations.m_253126_(0.0f, -0.09338f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.21875f, KeyframeAnimations.m_253126_(0.0f, -0.05348f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.24062f, KeyframeAnimations.m_253126_(0.0f, 0.15435f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.2625f, KeyframeAnimations.m_253126_(0.0f, 0.49866f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.32812f, KeyframeAnimations.m_253126_(0.0f, 1.77133f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.35f, KeyframeAnimations.m_253126_(0.0f, 2.05922f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.37187f, KeyframeAnimations.m_253126_(0.0f, 2.19338f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.39375f, KeyframeAnimations.m_253126_(0.0f, 2.15348f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.41562f, KeyframeAnimations.m_253126_(0.0f, 1.94565f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.4375f, KeyframeAnimations.m_253126_(0.0f, 1.60134f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.50312f, KeyframeAnimations.m_253126_(0.0f, 0.32867f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.525f, KeyframeAnimations.m_253126_(0.0f, 0.04078f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.54688f, KeyframeAnimations.m_253126_(0.0f, -0.0934f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.56875f, KeyframeAnimations.m_253126_(0.0f, -0.05348f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.59062f, KeyframeAnimations.m_253126_(0.0f, 0.15435f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.6125f, KeyframeAnimations.m_253126_(0.0f, 0.49866f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.67812f, KeyframeAnimations.m_253126_(0.0f, 1.77133f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.7f, KeyframeAnimations.m_253126_(0.0f, 2.05922f, 0.0f), AnimationChannel.Interpolations.f_232229_)
        ));
    }

    /**
     * The chest pitches forward up to 3.1 at 0.175 and back to about -3.04 at 0.50312. The 2.19203
     * keys at 0.0875 and 0.2625 make the forward half symmetric.
     */
    private static void addRunChestRotation(AnimationDefinition.Builder builder) {
        builder.m_232279_("chest", new AnimationChannel(
                AnimationChannel.Targets.f_232251_,
                new Keyframe(0.0f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.0875f, KeyframeAnimations.m_253186_(2.19203f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.175f, KeyframeAnimations.m_253186_(3.1f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.2625f, KeyframeAnimations.m_253186_(2.19203f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.41562f, KeyframeAnimations.m_253186_(-1.72215f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.50312f, KeyframeAnimations.m_253186_(-3.04041f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.59062f, KeyframeAnimations.m_253186_(-2.57763f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.7f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_)
        ));
    }

    /**
     * The neck changes direction every 0.175 in the first half: 2.1, -2.1, 2.1. In the second
     * half, the keys at 0.48125 and 0.63437 shorten the swing before it settles at 0 by 0.7.
     */
    private static void addRunNeckRotation(AnimationDefinition.Builder builder) {
        builder.m_232279_("neck", new AnimationChannel(
                AnimationChannel.Targets.f_232251_,
                new Keyframe(0.0f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.0875f, KeyframeAnimations.m_253186_(2.1f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.2625f, KeyframeAnimations.m_253186_(-2.1f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.4375f, KeyframeAnimations.m_253186_(2.1f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.48125f, KeyframeAnimations.m_253186_(1.48492f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.59062f, KeyframeAnimations.m_253186_(-1.94007f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.63437f, KeyframeAnimations.m_253186_(-1.94022f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.7f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_)
        ));
    }

    /**
     * The head's y angle is always about 0.1786 times its x angle. For example, -0.35355 / -1.9799
     * and 0.49039 / 2.74617 both give about 0.1786. Scale both axes together when changing the
     * pitch, or the turn will drift out of step with the nod. Its x angle runs opposite in sign to
     * the chest's at the same times, so the head counters the chest's pitch.
     */
    private static void addRunHeadRotation(AnimationDefinition.Builder builder) {
        builder.m_232279_("head", new AnimationChannel(
                AnimationChannel.Targets.f_232251_,
                new Keyframe(0.0f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.0875f, KeyframeAnimations.m_253186_(-1.9799f, -0.35355f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.175f, KeyframeAnimations.m_253186_(-2.8f, -0.5f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.2625f, KeyframeAnimations.m_253186_(-1.9799f, -0.35355f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.41562f, KeyframeAnimations.m_253186_(1.55549f, 0.27777f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.50312f, KeyframeAnimations.m_253186_(2.74617f, 0.49039f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.59062f, KeyframeAnimations.m_253186_(2.32818f, 0.41575f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.7f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_)
        ));
    }

    /**
     * The jaw rests at 3.0 rather than 0, and every other value is measured from that. It opens to
     * 4.0 at 0.175 and eases to 2.01922 at 0.50312.
     */
    private static void addRunJawRotation(AnimationDefinition.Builder builder) {
        // The name passed with each channel has to match a bone name in the model this animation
        // is applied to.
        builder.m_232279_("jaw", new AnimationChannel(
                AnimationChannel.Targets.f_232251_,
                new Keyframe(0.0f, KeyframeAnimations.m_253186_(3.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.175f, KeyframeAnimations.m_253186_(4.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.50312f, KeyframeAnimations.m_253186_(2.01922f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.7f, KeyframeAnimations.m_253186_(3.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_)
        ));
    }

    /**
     * The ear rests at -1.54304 on x. The z swing reaches 1.84776 between 0.13125 and 0.21875 and
     * -2.0 at 0.525, trailing the body's rhythm.
     */
    private static void addRunEarLRotation(AnimationDefinition.Builder builder) {
        builder.m_232279_("ear_l", new AnimationChannel(
                AnimationChannel.Targets.f_232251_,
                new Keyframe(0.0f, KeyframeAnimations.m_253186_(-1.54304f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.13125f, KeyframeAnimations.m_253186_(3.31491f, 0.0f, 1.84776f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.21875f, KeyframeAnimations.m_253186_(4.4959f, 0.0f, 1.84776f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.30625f, KeyframeAnimations.m_253186_(3.04325f, 0.0f, 0.76537f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.45937f, KeyframeAnimations.m_253186_(-2.65734f, 0.0f, -1.66289f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.525f, KeyframeAnimations.m_253186_(-4.22718f, 0.0f, -2.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.6125f, KeyframeAnimations.m_253186_(-4.08016f, 0.0f, -1.41421f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.7f, KeyframeAnimations.m_253186_(-1.54304f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_)
        ));
    }

    /**
     * The horn moves less than half a unit either way, from -0.44935 to 0.43601, and rests at
     * 0.11133.
     */
    private static void addRunHornLRotation(AnimationDefinition.Builder builder) {
        builder.m_232279_("horn_l", new AnimationChannel(
                AnimationChannel.Targets.f_232251_,
                new Keyframe(0.0f, KeyframeAnimations.m_253186_(0.11133f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.19687f, KeyframeAnimations.m_253186_(-0.44935f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.525f, KeyframeAnimations.m_253186_(0.43601f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.7f, KeyframeAnimations.m_253186_(0.11133f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_)
        ));
    }

    /**
     * The x and z angles peak at different times: x at -4.781 near 0.24062 and z at 2.98813 near
     * 0.06562. This makes the mane sway on both axes instead of along one line.
     */
    private static void addRunManeLRotation(AnimationDefinition.Builder builder) {
        builder.m_232279_("mane_l", new AnimationChannel(
                AnimationChannel.Targets.f_232251_,
                new Keyframe(0.0f, KeyframeAnimations.m_253186_(2.30124f, 0.0f, 2.63275f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.06562f, KeyframeAnimations.m_253186_(-0.42665f, 0.0f, 2.98813f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.15312f, KeyframeAnimations.m_253186_(-3.68237f, 0.0f, 1.92437f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.24062f, KeyframeAnimations.m_253186_(-4.781f, 0.0f, -0.26666f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.30625f, KeyframeAnimations.m_253186_(-3.73809f, 0.0f, -1.88194f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.39375f, KeyframeAnimations.m_253186_(-0.51406f, 0.0f, -2.98275f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.48125f, KeyframeAnimations.m_253186_(3.0111f, 0.0f, -2.3363f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.54688f, KeyframeAnimations.m_253186_(4.58047f, 0.0f, -0.89689f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.6125f, KeyframeAnimations.m_253186_(4.60584f, 0.0f, 0.84462f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.7f, KeyframeAnimations.m_253186_(2.30124f, 0.0f, 2.63275f), AnimationChannel.Interpolations.f_232229_)
        ));
    }

    /**
     * The leg swings from -38 at 0.175 to +38 at 0.525, a quarter and three quarters of the 0.7
     * cycle. It passes 0 at the start and the end. Each side mirrors the other around its extreme,
     * so -26.87006 sits at 0.0875 and 0.2625, and +26.87006 sits at 0.4375 and 0.6125.
     */
    private static void addRunFrontLegLRotation(AnimationDefinition.Builder builder) {
        // Keep keyframe times ascending within each channel, since the value between two keyframes
        // is found by time order. Change matching pairs together to keep the swing even.
        builder.m_232279_("front_leg_l", new AnimationChannel(
                AnimationChannel.Targets.f_232251_,
                new Keyframe(0.0f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.04375f, KeyframeAnimations.m_253186_(-14.54197f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.0875f, KeyframeAnimations.m_253186_(-26.87006f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.10938f, KeyframeAnimations.m_253186_(-31.59679f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.13125f, KeyframeAnimations.m_253186_(-35.10742f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.15312f, KeyframeAnimations.m_253186_(-37.26951f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.175f, KeyframeAnimations.m_253186_(-38.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.19687f, KeyframeAnimations.m_253186_(-37.27017f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.21875f, KeyframeAnimations.m_253186_(-35.10742f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.24062f, KeyframeAnimations.m_253186_(-31.59679f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.2625f, KeyframeAnimations.m_253186_(-26.87006f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.30625f, KeyframeAnimations.m_253186_(-14.54197f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.37187f, KeyframeAnimations.m_253186_(7.41176f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.41562f, KeyframeAnimations.m_253186_(21.11025f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.4375f, KeyframeAnimations.m_253186_(26.87006f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.45937f, KeyframeAnimations.m_253186_(31.5949f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.48125f, KeyframeAnimations.m_253186_(35.10742f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.50312f, KeyframeAnimations.m_253186_(37.26951f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.525f, KeyframeAnimations.m_253186_(38.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.54688f, KeyframeAnimations.m_253186_(37.26951f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.56875f, KeyframeAnimations.m_253186_(35.10742f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.59062f, KeyframeAnimations.m_253186_(31.59679f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.6125f, KeyframeAnimations.m_253186_(26.87006f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.63437f, KeyframeAnimations.m_253186_(21.11309f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.7f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_)
        ));
    }
}
