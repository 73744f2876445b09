package com.teldavo.cultivation.client.model;

import net.minecraft.client.animation.AnimationChannel;
import net.minecraft.client.animation.AnimationDefinition;
import net.minecraft.client.animation.Keyframe;
import net.minecraft.client.animation.KeyframeAnimations;

// Flame burst animation builders that add rotation channels for the tail and tail tip bones.
public final class JinyuXuanhuangFlameBurstAnimations {

    /**
     * Tail_1's rotation track has 29 keyframes, one every 0.1 s from 0.0 to 2.8, kept in ascending
     * time order. Every keyframe at time t+2.0 is the exact negation of the one at t. For example,
     * 0.3 holds (-0.13751, -0.14395, 0.13751) and 2.3 holds (0.13751, 0.14395, -0.13751). Editing
     * a key in the first half without mirroring it breaks that symmetry.
     */
    private static void addFlameBurstTail1Rotation(AnimationDefinition.Builder builder) {
        // On every row of this track, the third component is the negation of the first. For
        // example, 0.0 is (0.14262, 0.36684, -0.14262). The first component reaches its extreme of
        // about -0.598 at 1.2 s, and the second reaches about -1.100 at the same time. The bone
        // name is a plain string key, so a misspelling is not caught at compile time.
        builder.m_232279_("tail_1", new AnimationChannel(AnimationChannel.Targets.f_232251_, 
            new Keyframe[] {
                new Keyframe(0.0f, KeyframeAnimations.m_253186_(0.14262f, 0.36684f, -0.14262f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.1f, KeyframeAnimations.m_253186_(0.04970f, 0.20009f, -0.04970f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.2f, KeyframeAnimations.m_253186_(-0.04445f, 0.02842f, 0.04445f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.3f, KeyframeAnimations.m_253186_(-0.13751f, -0.14395f, 0.13751f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.4f, KeyframeAnimations.m_253186_(-0.22718f, -0.31277f, 0.22718f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.5f, KeyframeAnimations.m_253186_(-0.31126f, -0.47390f, 0.31126f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.6f, KeyframeAnimations.m_253186_(-0.38767f, -0.62335f, 0.38767f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.7f, KeyframeAnimations.m_253186_(-0.45453f, -0.75746f, 0.45453f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.8f, KeyframeAnimations.m_253186_(-0.51021f, -0.87292f, 0.51021f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.9f, KeyframeAnimations.m_253186_(-0.55332f, -0.96688f, 0.55332f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.0f, KeyframeAnimations.m_253186_(-0.58280f, -1.03703f, 0.58280f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.1f, KeyframeAnimations.m_253186_(-0.59794f, -1.08165f, 0.59794f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.2f, KeyframeAnimations.m_253186_(-0.59835f, -1.09963f, 0.59835f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.3f, KeyframeAnimations.m_253186_(-0.58403f, -1.09054f, 0.58403f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.4f, KeyframeAnimations.m_253186_(-0.55533f, -1.05460f, 0.55533f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.5f, KeyframeAnimations.m_253186_(-0.51295f, -0.99268f, 0.51295f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.6f, KeyframeAnimations.m_253186_(-0.45795f, -0.90633f, 0.45795f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.7f, KeyframeAnimations.m_253186_(-0.39166f, -0.79765f, 0.39166f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.8f, KeyframeAnimations.m_253186_(-0.31574f, -0.66934f, 0.31574f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.9f, KeyframeAnimations.m_253186_(-0.23204f, -0.52455f, 0.23204f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.0f, KeyframeAnimations.m_253186_(-0.14262f, -0.36684f, 0.14262f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.1f, KeyframeAnimations.m_253186_(-0.04970f, -0.20009f, 0.04970f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.2f, KeyframeAnimations.m_253186_(0.04445f, -0.02842f, -0.04445f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.3f, KeyframeAnimations.m_253186_(0.13751f, 0.14395f, -0.13751f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.4f, KeyframeAnimations.m_253186_(0.22718f, 0.31277f, -0.22718f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.5f, KeyframeAnimations.m_253186_(0.31126f, 0.47390f, -0.31126f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.6f, KeyframeAnimations.m_253186_(0.38767f, 0.62335f, -0.38767f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.7f, KeyframeAnimations.m_253186_(0.45453f, 0.75746f, -0.45453f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.8f, KeyframeAnimations.m_253186_(0.51021f, 0.87292f, -0.51021f), AnimationChannel.Interpolations.f_232229_)
            }
        ));
    }

    /**
     * Tail_tip_1's track shares the times, target and interpolation of the tail_1 track. Its
     * second and third components equal tail_1's row for row. Its first component is tail_1's
     * first component doubled, within rounding. For example, 0.0 gives 0.14262 * 2 = 0.28524, and
     * 0.1 gives 0.04970 * 2 = 0.0994, stored as 0.09939. Changing tail_1 without redoing these
     * rows makes the tip drift out of step with its parent bone.
     */
    private static void addFlameBurstTailTip1Rotation(AnimationDefinition.Builder builder) {
        // Because of the doubling, the first component peaks near -1.197 at 1.2 s, twice tail_1's
        // -0.598. The third component here is not the negated first component as it is on tail_1.
        // It still mirrors tail_1's third component.
        builder.m_232279_("tail_tip_1", new AnimationChannel(AnimationChannel.Targets.f_232251_, 
            new Keyframe[] {
                new Keyframe(0.0f, KeyframeAnimations.m_253186_(0.28524f, 0.36684f, -0.14262f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.1f, KeyframeAnimations.m_253186_(0.09939f, 0.20009f, -0.04970f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.2f, KeyframeAnimations.m_253186_(-0.08891f, 0.02842f, 0.04445f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.3f, KeyframeAnimations.m_253186_(-0.27502f, -0.14395f, 0.13751f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.4f, KeyframeAnimations.m_253186_(-0.45436f, -0.31277f, 0.22718f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.5f, KeyframeAnimations.m_253186_(-0.62251f, -0.47390f, 0.31126f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.6f, KeyframeAnimations.m_253186_(-0.77533f, -0.62335f, 0.38767f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.7f, KeyframeAnimations.m_253186_(-0.90906f, -0.75746f, 0.45453f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.8f, KeyframeAnimations.m_253186_(-1.02041f, -0.87292f, 0.51021f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.9f, KeyframeAnimations.m_253186_(-1.10663f, -0.96688f, 0.55332f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.0f, KeyframeAnimations.m_253186_(-1.16561f, -1.03703f, 0.58280f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.1f, KeyframeAnimations.m_253186_(-1.19588f, -1.08165f, 0.59794f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.2f, KeyframeAnimations.m_253186_(-1.19670f, -1.09963f, 0.59835f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.3f, KeyframeAnimations.m_253186_(-1.16806f, -1.09054f, 0.58403f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.4f, KeyframeAnimations.m_253186_(-1.11066f, -1.05460f, 0.55533f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.5f, KeyframeAnimations.m_253186_(-1.02590f, -0.99268f, 0.51295f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.6f, KeyframeAnimations.m_253186_(-0.91589f, -0.90633f, 0.45795f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.7f, KeyframeAnimations.m_253186_(-0.78333f, -0.79765f, 0.39166f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.8f, KeyframeAnimations.m_253186_(-0.63147f, -0.66934f, 0.31574f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.9f, KeyframeAnimations.m_253186_(-0.46407f, -0.52455f, 0.23204f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.0f, KeyframeAnimations.m_253186_(-0.28524f, -0.36684f, 0.14262f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.1f, KeyframeAnimations.m_253186_(-0.09939f, -0.20009f, 0.04970f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.2f, KeyframeAnimations.m_253186_(0.08891f, -0.02842f, -0.04445f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.3f, KeyframeAnimations.m_253186_(0.27502f, 0.14395f, -0.13751f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.4f, KeyframeAnimations.m_253186_(0.45436f, 0.31277f, -0.22718f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.5f, KeyframeAnimations.m_253186_(0.62251f, 0.47390f, -0.31126f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.6f, KeyframeAnimations.m_253186_(0.77533f, 0.62335f, -0.38767f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.7f, KeyframeAnimations.m_253186_(0.90906f, 0.75746f, -0.45453f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.8f, KeyframeAnimations.m_253186_(1.02041f, 0.87292f, -0.51021f), AnimationChannel.Interpolations.f_232229_)
            }
        ));
    }

    /**
     * Tail_2's track uses the same 0.1 s grid from 0.0 to 2.8 and the same t versus t+2.0 negation
     * as tail_1. For example, 0.4 holds (-0.08867, 0.05682, 0.08867) and 2.4 holds (0.08867,
     * -0.05682, -0.08867). Its curve runs later than tail_1's. Tail_2's first component crosses
     * zero between 0.3 and 0.4, while tail_1's crosses between 0.1 and 0.2.
     */
    private static void addFlameBurstTail2Rotation(AnimationDefinition.Builder builder) {
        // As on tail_1, the third component is always the negated first component. The first
        // component reaches about -0.600 at 1.3 s and the second about -1.099 at 1.4 s, so the
        // peaks match tail_1's size but arrive one or two keyframes later. The start value of
        // 0.27707 is roughly double tail_1's 0.14262, because tail_2 is further along its swing at
        // time zero.
        builder.m_232279_("tail_2", new AnimationChannel(AnimationChannel.Targets.f_232251_, 
            new Keyframe[] {
                new Keyframe(0.0f, KeyframeAnimations.m_253186_(0.27707f, 0.69167f, -0.27707f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.1f, KeyframeAnimations.m_253186_(0.19040f, 0.54935f, -0.19040f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.2f, KeyframeAnimations.m_253186_(0.09905f, 0.39351f, -0.09905f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.3f, KeyframeAnimations.m_253186_(0.00526f, 0.22797f, -0.00526f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.4f, KeyframeAnimations.m_253186_(-0.08867f, 0.05682f, 0.08867f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.5f, KeyframeAnimations.m_253186_(-0.18040f, -0.11572f, 0.18040f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.6f, KeyframeAnimations.m_253186_(-0.26770f, -0.28542f, 0.26770f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.7f, KeyframeAnimations.m_253186_(-0.34840f, -0.44809f, 0.34840f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.8f, KeyframeAnimations.m_253186_(-0.42053f, -0.59973f, 0.42053f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.9f, KeyframeAnimations.m_253186_(-0.48230f, -0.73660f, 0.48230f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.0f, KeyframeAnimations.m_253186_(-0.53220f, -0.85533f, 0.53220f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.1f, KeyframeAnimations.m_253186_(-0.56899f, -0.95300f, 0.56899f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.2f, KeyframeAnimations.m_253186_(-0.59177f, -1.02721f, 0.59177f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.3f, KeyframeAnimations.m_253186_(-0.59998f, -1.07612f, 0.59998f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.4f, KeyframeAnimations.m_253186_(-0.59341f, -1.09853f, 0.59341f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.5f, KeyframeAnimations.m_253186_(-0.57224f, -1.09390f, 0.57224f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.6f, KeyframeAnimations.m_253186_(-0.53697f, -1.06233f, 0.53697f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.7f, KeyframeAnimations.m_253186_(-0.48848f, -1.00460f, 0.48848f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.8f, KeyframeAnimations.m_253186_(-0.42796f, -0.92213f, 0.42796f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.9f, KeyframeAnimations.m_253186_(-0.35691f, -0.81696f, 0.35691f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.0f, KeyframeAnimations.m_253186_(-0.27707f, -0.69167f, 0.27707f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.1f, KeyframeAnimations.m_253186_(-0.19040f, -0.54935f, 0.19040f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.2f, KeyframeAnimations.m_253186_(-0.09905f, -0.39351f, 0.09905f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.3f, KeyframeAnimations.m_253186_(-0.00526f, -0.22797f, 0.00526f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.4f, KeyframeAnimations.m_253186_(0.08867f, -0.05682f, -0.08867f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.5f, KeyframeAnimations.m_253186_(0.18040f, 0.11572f, -0.18040f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.6f, KeyframeAnimations.m_253186_(0.26770f, 0.28542f, -0.26770f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.7f, KeyframeAnimations.m_253186_(0.34840f, 0.44809f, -0.34840f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.8f, KeyframeAnimations.m_253186_(0.42053f, 0.59973f, -0.42053f), AnimationChannel.Interpolations.f_232229_)
            }
        ));
    }

    /**
     * Tail_tip_2's track relates to tail_2 the same way tail_tip_1 relates to tail_1. Its second
     * and third components equal tail_2's, and its first component is tail_2's first component
     * doubled, within rounding. For example, 0.0 gives 0.27707 * 2 = 0.55414, and 0.3 gives
     * 0.00526 * 2 = 0.01052, stored as 0.01051. It keeps the t versus t+2.0 negation, so 0.5 holds
     * -0.36081 and 2.5 holds 0.36081.
     */
    private static void addFlameBurstTailTip2Rotation(AnimationDefinition.Builder builder) {
        // The first component peaks near -1.19995 at 1.3 s, twice tail_2's -0.59998. All four
        // tracks use the same target constant and the same interpolation constant on every
        // keyframe. If one keyframe differs from its neighbours in either choice, it no longer
        // pairs with the matching row on the sibling bone.
        builder.m_232279_("tail_tip_2", new AnimationChannel(AnimationChannel.Targets.f_232251_, 
            new Keyframe[] {
                new Keyframe(0.0f, KeyframeAnimations.m_253186_(0.55414f, 0.69167f, -0.27707f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.1f, KeyframeAnimations.m_253186_(0.38080f, 0.54935f, -0.19040f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.2f, KeyframeAnimations.m_253186_(0.19810f, 0.39351f, -0.09905f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.3f, KeyframeAnimations.m_253186_(0.01051f, 0.22797f, -0.00526f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.4f, KeyframeAnimations.m_253186_(-0.17733f, 0.05682f, 0.08867f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.5f, KeyframeAnimations.m_253186_(-0.36081f, -0.11572f, 0.18040f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.6f, KeyframeAnimations.m_253186_(-0.53540f, -0.28542f, 0.26770f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.7f, KeyframeAnimations.m_253186_(-0.69681f, -0.44809f, 0.34840f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.8f, KeyframeAnimations.m_253186_(-0.84106f, -0.59973f, 0.42053f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.9f, KeyframeAnimations.m_253186_(-0.96460f, -0.73660f, 0.48230f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.0f, KeyframeAnimations.m_253186_(-1.06439f, -0.85533f, 0.53220f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.1f, KeyframeAnimations.m_253186_(-1.13798f, -0.95300f, 0.56899f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.2f, KeyframeAnimations.m_253186_(-1.18354f, -1.02721f, 0.59177f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.3f, KeyframeAnimations.m_253186_(-1.19995f, -1.07612f, 0.59998f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.4f, KeyframeAnimations.m_253186_(-1.18683f, -1.09853f, 0.59341f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.5f, KeyframeAnimations.m_253186_(-1.14447f, -1.09390f, 0.57224f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.6f, KeyframeAnimations.m_253186_(-1.07394f, -1.06233f, 0.53697f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.7f, KeyframeAnimations.m_253186_(-0.97696f, -1.00460f, 0.48848f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.8f, KeyframeAnimations.m_253186_(-0.85593f, -0.92213f, 0.42796f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.9f, KeyframeAnimations.m_253186_(-0.71382f, -0.81696f, 0.35691f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.0f, KeyframeAnimations.m_253186_(-0.55414f, -0.69167f, 0.27707f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.1f, KeyframeAnimations.m_253186_(-0.38080f, -0.54935f, 0.19040f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.2f, KeyframeAnimations.m_253186_(-0.19810f, -0.39351f, 0.09905f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.3f, KeyframeAnimations.m_253186_(-0.01051f, -0.22797f, 0.00526f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.4f, KeyframeAnimations.m_253186_(0.17733f, -0.05682f, -0.08867f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.5f, KeyframeAnimations.m_253186_(0.36081f, 0.11572f, -0.18040f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.6f, KeyframeAnimations.m_253186_(0.53540f, 0.28542f, -0.26770f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.7f, KeyframeAnimations.m_253186_(0.69681f, 0.44809f, -0.34840f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.8f, KeyframeAnimations.m_253186_(0.84106f, 0.59973f, -0.42053f), AnimationChannel.Interpolations.f_232229_)
            }
        ));
    }
}
