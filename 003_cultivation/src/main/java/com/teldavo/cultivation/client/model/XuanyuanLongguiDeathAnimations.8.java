package com.teldavo.cultivation.client.model;

import net.minecraft.client.animation.AnimationChannel;
import net.minecraft.client.animation.AnimationDefinition;
import net.minecraft.client.animation.Keyframe;
import net.minecraft.client.animation.KeyframeAnimations;

/**
 * Holds death keyframes for two bones, front_paw_r and hind_leg_r. Each one is written by its own
 * private static method into a builder the caller passes in. The bone names are literal strings,
 * so a misspelling is not caught at compile time. In every keyframe only the x value changes; y
 * and z stay at 0 throughout. Both channels end at time 2.8, so keep their last keyframes aligned
 * when changing the length of the animation.
 */
public final class XuanyuanLongguiDeathAnimations {

    /**
     * Keyframes are spaced 0.016667 apart up to 0.066667, so the slow start is sampled finely.
     * After that the spacing is mostly 0.05, with 0.016667 steps again around 0.4 and 0.5. The
     * curve nearly stalls around 0.4: from 0.383333 to 0.416667 x only moves from 9.93941 to
     * 10.01898, about 0.08. It then climbs again to 12.0 at 0.533333. Every later keyframe repeats
     * 12.0, so the paw stays fixed from 0.533333 to 2.8. Changing the final angle means editing
     * the 12.0 in every one of those entries, not only the first. Keyframe times must keep
     * increasing from one entry to the next.
     */
    private static void addDeathFrontPawRRotation(AnimationDefinition.Builder builder) {
        // x: eases up to 12 degrees, then holds
        builder.m_232279_("front_paw_r", new AnimationChannel(AnimationChannel.Targets.f_232251_,
                new Keyframe(0.0F,      KeyframeAnimations.m_253186_(0.0F,0,0),      AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.016667F, KeyframeAnimations.m_253186_(0.07075F,0,0),  AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.033333F, KeyframeAnimations.m_253186_(0.27251F,0,0),  AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.05F,     KeyframeAnimations.m_253186_(0.58714F,0,0),  AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.066667F, KeyframeAnimations.m_253186_(0.99499F,0,0),  AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.1F,      KeyframeAnimations.m_253186_(2.01435F,0,0),  AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.15F,     KeyframeAnimations.m_253186_(3.81421F,0,0),  AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.2F,      KeyframeAnimations.m_253186_(5.6614F,0,0),   AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.25F,     KeyframeAnimations.m_253186_(7.34558F,0,0),  AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.3F,      KeyframeAnimations.m_253186_(8.71482F,0,0),  AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.333333F, KeyframeAnimations.m_253186_(9.38781F,0,0),  AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.35F,     KeyframeAnimations.m_253186_(9.6379F,0,0),   AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.383333F, KeyframeAnimations.m_253186_(9.93941F,0,0),  AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.4F,      KeyframeAnimations.m_253186_(9.97942F,0,0),  AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.416667F, KeyframeAnimations.m_253186_(10.01898F,0,0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.45F,     KeyframeAnimations.m_253186_(10.32542F,0,0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.466667F, KeyframeAnimations.m_253186_(10.58453F,0,0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.5F,      KeyframeAnimations.m_253186_(11.29212F,0,0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.516667F, KeyframeAnimations.m_253186_(11.73104F,0,0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.533333F, KeyframeAnimations.m_253186_(12.0F,0,0),     AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.55F,     KeyframeAnimations.m_253186_(12.0F,0,0),     AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.6F,  KeyframeAnimations.m_253186_(12.0F,0,0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.65F, KeyframeAnimations.m_253186_(12.0F,0,0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.7F,  KeyframeAnimations.m_253186_(12.0F,0,0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.75F, KeyframeAnimations.m_253186_(12.0F,0,0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.8F,  KeyframeAnimations.m_253186_(12.0F,0,0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.85F, KeyframeAnimations.m_253186_(12.0F,0,0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.9F,  KeyframeAnimations.m_253186_(12.0F,0,0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.95F, KeyframeAnimations.m_253186_(12.0F,0,0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.0F,  KeyframeAnimations.m_253186_(12.0F,0,0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.05F, KeyframeAnimations.m_253186_(12.0F,0,0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.1F,  KeyframeAnimations.m_253186_(12.0F,0,0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.15F, KeyframeAnimations.m_253186_(12.0F,0,0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.2F,  KeyframeAnimations.m_253186_(12.0F,0,0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.25F, KeyframeAnimations.m_253186_(12.0F,0,0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.3F,  KeyframeAnimations.m_253186_(12.0F,0,0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.35F, KeyframeAnimations.m_253186_(12.0F,0,0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.4F,  KeyframeAnimations.m_253186_(12.0F,0,0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.45F, KeyframeAnimations.m_253186_(12.0F,0,0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.5F,  KeyframeAnimations.m_253186_(12.0F,0,0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.55F, KeyframeAnimations.m_253186_(12.0F,0,0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.6F,  KeyframeAnimations.m_253186_(12.0F,0,0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.65F, KeyframeAnimations.m_253186_(12.0F,0,0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.7F,  KeyframeAnimations.m_253186_(12.0F,0,0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.75F, KeyframeAnimations.m_253186_(12.0F,0,0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.8F,  KeyframeAnimations.m_253186_(12.0F,0,0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.85F, KeyframeAnimations.m_253186_(12.0F,0,0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.9F,  KeyframeAnimations.m_253186_(12.0F,0,0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.95F, KeyframeAnimations.m_253186_(12.0F,0,0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.0F,  KeyframeAnimations.m_253186_(12.0F,0,0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.05F, KeyframeAnimations.m_253186_(12.0F,0,0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.1F,  KeyframeAnimations.m_253186_(12.0F,0,0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.15F, KeyframeAnimations.m_253186_(12.0F,0,0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.2F,  KeyframeAnimations.m_253186_(12.0F,0,0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.25F, KeyframeAnimations.m_253186_(12.0F,0,0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.3F,  KeyframeAnimations.m_253186_(12.0F,0,0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.35F, KeyframeAnimations.m_253186_(12.0F,0,0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.4F,  KeyframeAnimations.m_253186_(12.0F,0,0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.45F, KeyframeAnimations.m_253186_(12.0F,0,0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.5F,  KeyframeAnimations.m_253186_(12.0F,0,0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.55F, KeyframeAnimations.m_253186_(12.0F,0,0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.6F,  KeyframeAnimations.m_253186_(12.0F,0,0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.65F, KeyframeAnimations.m_253186_(12.0F,0,0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.7F,  KeyframeAnimations.m_253186_(12.0F,0,0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.75F, KeyframeAnimations.m_253186_(12.0F,0,0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.8F,  KeyframeAnimations.m_253186_(12.0F,0,0), AnimationChannel.Interpolations.f_232229_)));
    }

    /**
     * The hind leg moves slower and for longer than the front paw. It reaches 14.0 at 1.083333,
     * roughly twice the paw's 0.533333, so the leg is still rising for about 0.55 after the paw
     * has stopped. Spacing is 0.05 for most of the rise, with two 0.016667 steps at the end so the
     * last approach to 14.0 is sampled finely. There is a flat stretch between 0.35 and 0.45
     * (3.22912, 3.3652, 3.50411), followed by the steepest part of the curve: from 0.75 to 0.8
     * alone adds 1.05255. From 1.083333 to 2.8 every entry holds 14.0, so the final angle has to
     * be edited in all of them together. Keyframe times must keep increasing from one entry to the
     * next.
     */
    private static void addDeathHindLegRRotation(AnimationDefinition.Builder builder) {
        // x: eases up to 14 degrees, then holds
        builder.m_232279_("hind_leg_r", new AnimationChannel(AnimationChannel.Targets.f_232251_,
                new Keyframe(0.0F,      KeyframeAnimations.m_253186_(0.0F,0,0),      AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.05F,     KeyframeAnimations.m_253186_(0.15361F,0,0),  AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.1F,      KeyframeAnimations.m_253186_(0.55449F,0,0),  AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.15F,     KeyframeAnimations.m_253186_(1.11133F,0,0),  AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.2F,      KeyframeAnimations.m_253186_(1.73581F,0,0),  AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.25F,     KeyframeAnimations.m_253186_(2.34596F,0,0),  AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.3F,      KeyframeAnimations.m_253186_(2.86689F,0,0),  AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.35F,     KeyframeAnimations.m_253186_(3.22912F,0,0),  AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.4F,      KeyframeAnimations.m_253186_(3.3652F,0,0),   AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.45F,     KeyframeAnimations.m_253186_(3.50411F,0,0),  AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.5F,      KeyframeAnimations.m_253186_(3.89752F,0,0),  AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.55F,     KeyframeAnimations.m_253186_(4.50607F,0,0),  AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.6F,      KeyframeAnimations.m_253186_(5.28699F,0,0),  AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.65F,     KeyframeAnimations.m_253186_(6.19675F,0,0),  AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.7F,      KeyframeAnimations.m_253186_(7.19298F,0,0),  AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.75F,     KeyframeAnimations.m_253186_(8.23573F,0,0),  AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.8F,      KeyframeAnimations.m_253186_(9.28828F,0,0),  AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.85F,     KeyframeAnimations.m_253186_(10.31759F,0,0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.9F,      KeyframeAnimations.m_253186_(11.29468F,0,0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.95F,     KeyframeAnimations.m_253186_(12.19495F,0,0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.0F,      KeyframeAnimations.m_253186_(12.99866F,0,0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.05F,     KeyframeAnimations.m_253186_(13.69159F,0,0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.066667F, KeyframeAnimations.m_253186_(13.89636F,0,0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.083333F, KeyframeAnimations.m_253186_(14.0F,0,0),     AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.1F,  KeyframeAnimations.m_253186_(14.0F,0,0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.15F, KeyframeAnimations.m_253186_(14.0F,0,0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.2F,  KeyframeAnimations.m_253186_(14.0F,0,0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.25F, KeyframeAnimations.m_253186_(14.0F,0,0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.3F,  KeyframeAnimations.m_253186_(14.0F,0,0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.35F, KeyframeAnimations.m_253186_(14.0F,0,0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.4F,  KeyframeAnimations.m_253186_(14.0F,0,0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.45F, KeyframeAnimations.m_253186_(14.0F,0,0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.5F,  KeyframeAnimations.m_253186_(14.0F,0,0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.55F, KeyframeAnimations.m_253186_(14.0F,0,0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.6F,  KeyframeAnimations.m_253186_(14.0F,0,0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.65F, KeyframeAnimations.m_253186_(14.0F,0,0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.7F,  KeyframeAnimations.m_253186_(14.0F,0,0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.75F, KeyframeAnimations.m_253186_(14.0F,0,0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.8F,  KeyframeAnimations.m_253186_(14.0F,0,0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.85F, KeyframeAnimations.m_253186_(14.0F,0,0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.9F,  KeyframeAnimations.m_253186_(14.0F,0,0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.95F, KeyframeAnimations.m_253186_(14.0F,0,0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.0F,  KeyframeAnimations.m_253186_(14.0F,0,0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.05F, KeyframeAnimations.m_253186_(14.0F,0,0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.1F,  KeyframeAnimations.m_253186_(14.0F,0,0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.15F, KeyframeAnimations.m_253186_(14.0F,0,0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.2F,  KeyframeAnimations.m_253186_(14.0F,0,0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.25F, KeyframeAnimations.m_253186_(14.0F,0,0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.3F,  KeyframeAnimations.m_253186_(14.0F,0,0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.35F, KeyframeAnimations.m_253186_(14.0F,0,0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.4F,  KeyframeAnimations.m_253186_(14.0F,0,0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.45F, KeyframeAnimations.m_253186_(14.0F,0,0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.5F,  KeyframeAnimations.m_253186_(14.0F,0,0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.55F, KeyframeAnimations.m_253186_(14.0F,0,0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.6F,  KeyframeAnimations.m_253186_(14.0F,0,0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.65F, KeyframeAnimations.m_253186_(14.0F,0,0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.7F,  KeyframeAnimations.m_253186_(14.0F,0,0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.75F, KeyframeAnimations.m_253186_(14.0F,0,0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.8F,  KeyframeAnimations.m_253186_(14.0F,0,0), AnimationChannel.Interpolations.f_232229_)));
    }
}
