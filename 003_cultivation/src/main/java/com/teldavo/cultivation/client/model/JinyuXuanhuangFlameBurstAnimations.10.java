package com.teldavo.cultivation.client.model;

import net.minecraft.client.animation.AnimationChannel;
import net.minecraft.client.animation.AnimationDefinition;
import net.minecraft.client.animation.Keyframe;
import net.minecraft.client.animation.KeyframeAnimations;

// Adds the rotation keyframe channels for the flame burst tail bones to an animation builder.
public final class JinyuXuanhuangFlameBurstAnimations {

    /**
     * Builds the tail_5 channel on the given builder. The Y values swing between about 1.09957 at
     * 0.1 and -1.09957 at 2.1. The X values are largest in size at 1.8 (-0.59904).
     */
    private static void addFlameBurstTail5Rotation(AnimationDefinition.Builder builder) {
        // The rows are spaced 0.1 apart from 0.0 to 2.8, in ascending order, and every row uses
        // the same target and interpolation. Each row at time t + 2.0 is the row at t with all
        // three values negated: 0.0 holds (0.55922, 1.09083, -0.55922) and 2.0 holds (-0.55922,
        // -1.09083, 0.55922). The last row at 2.8 is the negation of the one at 0.8. In every row
        // Z is the negation of X, so an edited row must flip the sign of Z along with X, and also
        // change its partner two seconds away.
        builder.m_232279_("tail_5", new AnimationChannel(AnimationChannel.Targets.f_232251_,
            new Keyframe(0.0F, KeyframeAnimations.m_253186_(0.55922F, 1.09083F, -0.55922F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.1F, KeyframeAnimations.m_253186_(0.51833F, 1.09957F, -0.51833F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.2F, KeyframeAnimations.m_253186_(0.46467F, 1.08124F, -0.46467F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.3F, KeyframeAnimations.m_253186_(0.39957F, 1.03628F, -0.39957F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.4F, KeyframeAnimations.m_253186_(0.32463F, 0.96581F, -0.32463F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.5F, KeyframeAnimations.m_253186_(0.2417F, 0.87155F, -0.2417F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.6F, KeyframeAnimations.m_253186_(0.15281F, 0.75584F, -0.15281F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.7F, KeyframeAnimations.m_253186_(0.06016F, 0.62151F, -0.06016F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.8F, KeyframeAnimations.m_253186_(-0.03396F, 0.47188F, 0.03396F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.9F, KeyframeAnimations.m_253186_(-0.12726F, 0.31063F, 0.12726F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.0F, KeyframeAnimations.m_253186_(-0.21741F, 0.14173F, 0.21741F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.1F, KeyframeAnimations.m_253186_(-0.30222F, -0.03066F, 0.30222F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.2F, KeyframeAnimations.m_253186_(-0.37958F, -0.20229F, 0.37958F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.3F, KeyframeAnimations.m_253186_(-0.4476F, -0.36895F, 0.4476F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.4F, KeyframeAnimations.m_253186_(-0.5046F, -0.52651F, 0.5046F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.5F, KeyframeAnimations.m_253186_(-0.54917F, -0.67112F, 0.54917F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.6F, KeyframeAnimations.m_253186_(-0.58021F, -0.79919F, 0.58021F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.7F, KeyframeAnimations.m_253186_(-0.59698F, -0.90759F, 0.59698F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.8F, KeyframeAnimations.m_253186_(-0.59904F, -0.99365F, 0.59904F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.9F, KeyframeAnimations.m_253186_(-0.58635F, -1.05523F, 0.58635F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.0F, KeyframeAnimations.m_253186_(-0.55922F, -1.09083F, 0.55922F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.1F, KeyframeAnimations.m_253186_(-0.51833F, -1.09957F, 0.51833F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.2F, KeyframeAnimations.m_253186_(-0.46467F, -1.08124F, 0.46467F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.3F, KeyframeAnimations.m_253186_(-0.39957F, -1.03628F, 0.39957F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.4F, KeyframeAnimations.m_253186_(-0.32463F, -0.96581F, 0.32463F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.5F, KeyframeAnimations.m_253186_(-0.2417F, -0.87155F, 0.2417F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.6F, KeyframeAnimations.m_253186_(-0.15281F, -0.75584F, 0.15281F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.7F, KeyframeAnimations.m_253186_(-0.06016F, -0.62151F, 0.06016F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.8F, KeyframeAnimations.m_253186_(0.03396F, -0.47188F, -0.03396F), AnimationChannel.Interpolations.f_232229_)));
    }

    /**
     * Builds the tail_tip_5 channel on the given builder. Its timing and its Y and Z values follow
     * tail_5 row for row, so both channels stay the same length and end at 2.8.
     */
    private static void addFlameBurstTailTip5Rotation(AnimationDefinition.Builder builder) {
        // Each tip keyframe uses the same time, Y and Z as the matching tail_5 keyframe, with X
        // doubled and rounded: 0.55922 becomes 1.11845 at 0.0, and -0.21741 becomes -0.43483 at
        // 1.0. If a tail_5 row is edited, edit the row at the same time here too, or the tip
        // drifts out of step with its bone.
        builder.m_232279_("tail_tip_5", new AnimationChannel(AnimationChannel.Targets.f_232251_,
            new Keyframe(0.0F, KeyframeAnimations.m_253186_(1.11845F, 1.09083F, -0.55922F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.1F, KeyframeAnimations.m_253186_(1.03665F, 1.09957F, -0.51833F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.2F, KeyframeAnimations.m_253186_(0.92934F, 1.08124F, -0.46467F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.3F, KeyframeAnimations.m_253186_(0.79914F, 1.03628F, -0.39957F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.4F, KeyframeAnimations.m_253186_(0.64926F, 0.96581F, -0.32463F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.5F, KeyframeAnimations.m_253186_(0.48339F, 0.87155F, -0.2417F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.6F, KeyframeAnimations.m_253186_(0.30562F, 0.75584F, -0.15281F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.7F, KeyframeAnimations.m_253186_(0.12033F, 0.62151F, -0.06016F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.8F, KeyframeAnimations.m_253186_(-0.06793F, 0.47188F, 0.03396F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.9F, KeyframeAnimations.m_253186_(-0.25451F, 0.31063F, 0.12726F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.0F, KeyframeAnimations.m_253186_(-0.43483F, 0.14173F, 0.21741F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.1F, KeyframeAnimations.m_253186_(-0.60444F, -0.03066F, 0.30222F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.2F, KeyframeAnimations.m_253186_(-0.75917F, -0.20229F, 0.37958F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.3F, KeyframeAnimations.m_253186_(-0.8952F, -0.36895F, 0.4476F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.4F, KeyframeAnimations.m_253186_(-1.00919F, -0.52651F, 0.5046F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.5F, KeyframeAnimations.m_253186_(-1.09833F, -0.67112F, 0.54917F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.6F, KeyframeAnimations.m_253186_(-1.16043F, -0.79919F, 0.58021F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.7F, KeyframeAnimations.m_253186_(-1.19395F, -0.90759F, 0.59698F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.8F, KeyframeAnimations.m_253186_(-1.19808F, -0.99365F, 0.59904F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.9F, KeyframeAnimations.m_253186_(-1.1727F, -1.05523F, 0.58635F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.0F, KeyframeAnimations.m_253186_(-1.11845F, -1.09083F, 0.55922F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.1F, KeyframeAnimations.m_253186_(-1.03665F, -1.09957F, 0.51833F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.2F, KeyframeAnimations.m_253186_(-0.92934F, -1.08124F, 0.46467F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.3F, KeyframeAnimations.m_253186_(-0.79914F, -1.03628F, 0.39957F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.4F, KeyframeAnimations.m_253186_(-0.64926F, -0.96581F, 0.32463F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.5F, KeyframeAnimations.m_253186_(-0.48339F, -0.87155F, 0.2417F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.6F, KeyframeAnimations.m_253186_(-0.30562F, -0.75584F, 0.15281F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.7F, KeyframeAnimations.m_253186_(-0.12033F, -0.62151F, 0.06016F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.8F, KeyframeAnimations.m_253186_(0.06793F, -0.47188F, -0.03396F), AnimationChannel.Interpolations.f_232229_)));
    }

}
