package com.teldavo.cultivation.client.model;

import net.minecraft.client.animation.AnimationChannel;
import net.minecraft.client.animation.AnimationDefinition;
import net.minecraft.client.animation.Keyframe;
import net.minecraft.client.animation.KeyframeAnimations;

/*
 * Private helpers that each add one rotation track for a tail bone of the
 * flame burst animation. The tracks are built from fixed keyframe tables and
 * registered on the animation builder.
 */
public final class JinyuXuanhuangFlameBurstAnimations {

    /**
     * Adds the tail_3 rotation track: 29 keyframes at a fixed 0.1 step from 0 to 2.8. The second
     * component swings furthest, to about -1.097 near 1.6 and 1.7. The first and third components
     * reach about ±0.599 near 1.5.
     */
    private static void addFlameBurstTail3Rotation(AnimationDefinition.Builder builder) {
        // Every row keeps the third component equal to the negated first, e.g. 0.39563 and
        // -0.39563 at time 0. Rows two seconds apart are exact negations of each other: (0.39563,
        // 0.93732, -0.39563) at 0 returns at 2.0 as (-0.39563, -0.93732, 0.39563), and the 2.8 row
        // is the negated 0.8 row. Because the table stops at 2.8, the last pose does not match the
        // pose at time 0.
        builder.m_232279_("tail_3", new AnimationChannel(AnimationChannel.Targets.f_232251_,
                new Keyframe(0f, KeyframeAnimations.m_253186_(0.39563f, 0.93732f, -0.39563f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.1f, KeyframeAnimations.m_253186_(0.32019f, 0.83572f, -0.32019f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.2f, KeyframeAnimations.m_253186_(0.23687f, 0.71354f, -0.23687f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.3f, KeyframeAnimations.m_253186_(0.14772f, 0.57379f, -0.14772f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.4f, KeyframeAnimations.m_253186_(0.05493f, 0.41992f, -0.05493f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.5f, KeyframeAnimations.m_253186_(-0.03921f, 0.2557f, 0.03921f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.6f, KeyframeAnimations.m_253186_(-0.13239f, 0.08519f, 0.13239f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.7f, KeyframeAnimations.m_253186_(-0.22231f, -0.08742f, 0.22231f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.8f, KeyframeAnimations.m_253186_(-0.30675f, -0.25788f, 0.30675f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.9f, KeyframeAnimations.m_253186_(-0.38364f, -0.42199f, 0.38364f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1f, KeyframeAnimations.m_253186_(-0.45108f, -0.5757f, 0.45108f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.1f, KeyframeAnimations.m_253186_(-0.50742f, -0.71524f, 0.50742f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.2f, KeyframeAnimations.m_253186_(-0.55126f, -0.83717f, 0.55126f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.3f, KeyframeAnimations.m_253186_(-0.58153f, -0.93849f, 0.58153f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.4f, KeyframeAnimations.m_253186_(-0.59748f, -1.0167f, 0.59748f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.5f, KeyframeAnimations.m_253186_(-0.59872f, -1.06987f, 0.59872f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.6f, KeyframeAnimations.m_253186_(-0.58521f, -1.0967f, 0.58521f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.7f, KeyframeAnimations.m_253186_(-0.5573f, -1.09652f, 0.5573f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.8f, KeyframeAnimations.m_253186_(-0.51566f, -1.06935f, 0.51566f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.9f, KeyframeAnimations.m_253186_(-0.46132f, -1.01584f, 0.46132f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2f, KeyframeAnimations.m_253186_(-0.39563f, -0.93732f, 0.39563f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.1f, KeyframeAnimations.m_253186_(-0.32019f, -0.83572f, 0.32019f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.2f, KeyframeAnimations.m_253186_(-0.23687f, -0.71354f, 0.23687f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.3f, KeyframeAnimations.m_253186_(-0.14772f, -0.57379f, 0.14772f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.4f, KeyframeAnimations.m_253186_(-0.05493f, -0.41992f, 0.05493f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.5f, KeyframeAnimations.m_253186_(0.03921f, -0.2557f, -0.03921f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.6f, KeyframeAnimations.m_253186_(0.13239f, -0.08519f, -0.13239f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.7f, KeyframeAnimations.m_253186_(0.22231f, 0.08742f, -0.22231f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.8f, KeyframeAnimations.m_253186_(0.30675f, 0.25788f, -0.30675f), AnimationChannel.Interpolations.f_232229_)
        ));
    }

    /**
     * This tip track is tied to the tail_3 track. Its first component is twice tail_3's value at
     * the same time, and its second and third components are copied unchanged. For example, at 1.0
     * tail_3 has -0.45108, so the tip has -0.90217, within rounding of -0.90216. Editing one of
     * these two tables without the other breaks that ratio.
     */
    private static void addFlameBurstTailTip3Rotation(AnimationDefinition.Builder builder) {
        // Here the third component is the negated tail_3 first component, not the negated doubled
        // one. So "third equals minus first" does not hold within this table: at time 0 the row
        // has 0.79126 against -0.39563.
        builder.m_232279_("tail_tip_3", new AnimationChannel(AnimationChannel.Targets.f_232251_,
                new Keyframe(0f, KeyframeAnimations.m_253186_(0.79126f, 0.93732f, -0.39563f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.1f, KeyframeAnimations.m_253186_(0.64039f, 0.83572f, -0.32019f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.2f, KeyframeAnimations.m_253186_(0.47375f, 0.71354f, -0.23687f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.3f, KeyframeAnimations.m_253186_(0.29544f, 0.57379f, -0.14772f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.4f, KeyframeAnimations.m_253186_(0.10986f, 0.41992f, -0.05493f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.5f, KeyframeAnimations.m_253186_(-0.07842f, 0.2557f, 0.03921f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.6f, KeyframeAnimations.m_253186_(-0.26478f, 0.08519f, 0.13239f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.7f, KeyframeAnimations.m_253186_(-0.44461f, -0.08742f, 0.22231f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.8f, KeyframeAnimations.m_253186_(-0.6135f, -0.25788f, 0.30675f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.9f, KeyframeAnimations.m_253186_(-0.76728f, -0.42199f, 0.38364f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1f, KeyframeAnimations.m_253186_(-0.90217f, -0.5757f, 0.45108f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.1f, KeyframeAnimations.m_253186_(-1.01484f, -0.71524f, 0.50742f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.2f, KeyframeAnimations.m_253186_(-1.10252f, -0.83717f, 0.55126f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.3f, KeyframeAnimations.m_253186_(-1.16306f, -0.93849f, 0.58153f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.4f, KeyframeAnimations.m_253186_(-1.19496f, -1.0167f, 0.59748f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.5f, KeyframeAnimations.m_253186_(-1.19743f, -1.06987f, 0.59872f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.6f, KeyframeAnimations.m_253186_(-1.17042f, -1.0967f, 0.58521f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.7f, KeyframeAnimations.m_253186_(-1.11459f, -1.09652f, 0.5573f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.8f, KeyframeAnimations.m_253186_(-1.03132f, -1.06935f, 0.51566f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.9f, KeyframeAnimations.m_253186_(-0.92265f, -1.01584f, 0.46132f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2f, KeyframeAnimations.m_253186_(-0.79126f, -0.93732f, 0.39563f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.1f, KeyframeAnimations.m_253186_(-0.64039f, -0.83572f, 0.32019f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.2f, KeyframeAnimations.m_253186_(-0.47375f, -0.71354f, 0.23687f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.3f, KeyframeAnimations.m_253186_(-0.29544f, -0.57379f, 0.14772f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.4f, KeyframeAnimations.m_253186_(-0.10986f, -0.41992f, 0.05493f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.5f, KeyframeAnimations.m_253186_(0.07842f, -0.2557f, -0.03921f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.6f, KeyframeAnimations.m_253186_(0.26478f, -0.08519f, -0.13239f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.7f, KeyframeAnimations.m_253186_(0.44461f, 0.08742f, -0.22231f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.8f, KeyframeAnimations.m_253186_(0.6135f, 0.25788f, -0.30675f), AnimationChannel.Interpolations.f_232229_)
        ));
    }

    /**
     * Uses the same 0.1 step, time span and row negation as tail_3, but the curve comes later. The
     * second component reaches its most negative value, -1.09841, at 1.9 instead of at 1.6. The
     * first component crosses zero between 0.6 and 0.7 rather than between 0.4 and 0.5. Keeping
     * the step and span equal across the tail tracks keeps their keyframes aligned in time.
     */
    private static void addFlameBurstTail4Rotation(AnimationDefinition.Builder builder) {
        // As with tail_3, the third component is always the negated first, and each row at t + 2.0
        // negates the row at t: (0.49151, 1.07565, -0.49151) at 0 becomes (-0.49151, -1.07565,
        // 0.49151) at 2.0.
        builder.m_232279_("tail_4", new AnimationChannel(AnimationChannel.Targets.f_232251_,
                new Keyframe(0f, KeyframeAnimations.m_253186_(0.49151f, 1.07565f, -0.49151f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.1f, KeyframeAnimations.m_253186_(0.43163f, 1.0264f, -0.43163f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.2f, KeyframeAnimations.m_253186_(0.36112f, 0.95188f, -0.36112f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.3f, KeyframeAnimations.m_253186_(0.28172f, 0.85392f, -0.28172f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.4f, KeyframeAnimations.m_253186_(0.19538f, 0.73493f, -0.19538f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.5f, KeyframeAnimations.m_253186_(0.10423f, 0.59785f, -0.10423f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.6f, KeyframeAnimations.m_253186_(0.01051f, 0.44605f, -0.01051f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.7f, KeyframeAnimations.m_253186_(-0.08346f, 0.28326f, 0.08346f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.8f, KeyframeAnimations.m_253186_(-0.17538f, 0.1135f, 0.17538f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.9f, KeyframeAnimations.m_253186_(-0.26299f, -0.05906f, 0.26299f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1f, KeyframeAnimations.m_253186_(-0.34411f, -0.23016f, 0.34411f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.1f, KeyframeAnimations.m_253186_(-0.41677f, -0.3956f, 0.41677f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.2f, KeyframeAnimations.m_253186_(-0.47916f, -0.55129f, 0.47916f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.3f, KeyframeAnimations.m_253186_(-0.52975f, -0.69341f, 0.52975f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.4f, KeyframeAnimations.m_253186_(-0.5673f, -0.81846f, 0.5673f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.5f, KeyframeAnimations.m_253186_(-0.59088f, -0.92335f, 0.59088f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.6f, KeyframeAnimations.m_253186_(-0.59991f, -1.00551f, 0.59991f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.7f, KeyframeAnimations.m_253186_(-0.59417f, -1.0629f, 0.59417f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.8f, KeyframeAnimations.m_253186_(-0.57379f, -1.09413f, 0.57379f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.9f, KeyframeAnimations.m_253186_(-0.53929f, -1.09841f, 0.53929f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2f, KeyframeAnimations.m_253186_(-0.49151f, -1.07565f, 0.49151f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.1f, KeyframeAnimations.m_253186_(-0.43163f, -1.0264f, 0.43163f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.2f, KeyframeAnimations.m_253186_(-0.36112f, -0.95188f, 0.36112f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.3f, KeyframeAnimations.m_253186_(-0.28172f, -0.85392f, 0.28172f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.4f, KeyframeAnimations.m_253186_(-0.19538f, -0.73493f, 0.19538f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.5f, KeyframeAnimations.m_253186_(-0.10423f, -0.59785f, 0.10423f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.6f, KeyframeAnimations.m_253186_(-0.01051f, -0.44605f, 0.01051f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.7f, KeyframeAnimations.m_253186_(0.08346f, -0.28326f, -0.08346f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.8f, KeyframeAnimations.m_253186_(0.17538f, -0.1135f, -0.17538f), AnimationChannel.Interpolations.f_232229_)
        ));
    }

    /**
     * This tip track is tied to tail_4 the same way the tail_tip_3 track is tied to tail_3. The
     * first component is doubled, e.g. 0.49151 becomes 0.98303 at time 0, and the other two
     * components are copied. Its first component therefore reaches about ±1.2, while the third
     * stays within ±0.6.
     */
    private static void addFlameBurstTailTip4Rotation(AnimationDefinition.Builder builder) {
        // Each track names its bone only by this string. Renaming the part in the model needs the
        // same change here, and the compiler cannot catch a mismatch.
        builder.m_232279_("tail_tip_4", new AnimationChannel(AnimationChannel.Targets.f_232251_,
                new Keyframe(0f, KeyframeAnimations.m_253186_(0.98303f, 1.07565f, -0.49151f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.1f, KeyframeAnimations.m_253186_(0.86327f, 1.0264f, -0.43163f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.2f, KeyframeAnimations.m_253186_(0.72224f, 0.95188f, -0.36112f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.3f, KeyframeAnimations.m_253186_(0.56344f, 0.85392f, -0.28172f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.4f, KeyframeAnimations.m_253186_(0.39076f, 0.73493f, -0.19538f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.5f, KeyframeAnimations.m_253186_(0.20846f, 0.59785f, -0.10423f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.6f, KeyframeAnimations.m_253186_(0.02103f, 0.44605f, -0.01051f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.7f, KeyframeAnimations.m_253186_(-0.16693f, 0.28326f, 0.08346f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.8f, KeyframeAnimations.m_253186_(-0.35077f, 0.1135f, 0.17538f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.9f, KeyframeAnimations.m_253186_(-0.52597f, -0.05906f, 0.26299f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1f, KeyframeAnimations.m_253186_(-0.68822f, -0.23016f, 0.34411f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.1f, KeyframeAnimations.m_253186_(-0.83353f, -0.3956f, 0.41677f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.2f, KeyframeAnimations.m_253186_(-0.95831f, -0.55129f, 0.47916f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.3f, KeyframeAnimations.m_253186_(-1.0595f, -0.69341f, 0.52975f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.4f, KeyframeAnimations.m_253186_(-1.1346f, -0.81846f, 0.5673f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.5f, KeyframeAnimations.m_253186_(-1.18175f, -0.92335f, 0.59088f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.6f, KeyframeAnimations.m_253186_(-1.19982f, -1.00551f, 0.59991f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.7f, KeyframeAnimations.m_253186_(-1.18833f, -1.0629f, 0.59417f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.8f, KeyframeAnimations.m_253186_(-1.14759f, -1.09413f, 0.57379f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.9f, KeyframeAnimations.m_253186_(-1.07859f, -1.09841f, 0.53929f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2f, KeyframeAnimations.m_253186_(-0.98303f, -1.07565f, 0.49151f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.1f, KeyframeAnimations.m_253186_(-0.86327f, -1.0264f, 0.43163f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.2f, KeyframeAnimations.m_253186_(-0.72224f, -0.95188f, 0.36112f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.3f, KeyframeAnimations.m_253186_(-0.56344f, -0.85392f, 0.28172f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.4f, KeyframeAnimations.m_253186_(-0.39076f, -0.73493f, 0.19538f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.5f, KeyframeAnimations.m_253186_(-0.20846f, -0.59785f, 0.10423f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.6f, KeyframeAnimations.m_253186_(-0.02103f, -0.44605f, 0.01051f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.7f, KeyframeAnimations.m_253186_(0.16693f, -0.28326f, -0.08346f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.8f, KeyframeAnimations.m_253186_(0.35077f, -0.1135f, -0.17538f), AnimationChannel.Interpolations.f_232229_)
        ));
    }

}
