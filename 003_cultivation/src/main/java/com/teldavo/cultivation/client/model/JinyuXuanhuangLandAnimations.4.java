package com.teldavo.cultivation.client.model;

import net.minecraft.client.animation.AnimationChannel;
import net.minecraft.client.animation.AnimationDefinition;
import net.minecraft.client.animation.Keyframe;
import net.minecraft.client.animation.KeyframeAnimations;

/**
 * Keyframe channels of the landing animation: right foot, tail base and first tail segment.
 */
public final class JinyuXuanhuangLandAnimations {
    /**
     * Adds the "foot_r" channel to builder. The part name must match a part of the model the
     * finished animation is applied to. A null builder throws NullPointerException on the first
     * call. The last key is at 2.40, the same end time as the other two channels, so moving it
     * makes this channel end before or after them.
     */
    private static void addLandFootRRotation(AnimationDefinition.Builder builder) {
        // Keys are in strictly ascending time, so keep that order when adding or retiming keys.
        // Every key uses f_232229_, and only the first component ever moves. It holds 25 through
        // 1.50, drops to 9.13882 at 1.90, rises again to 10.61047 at 2.06667, then reaches 0 at
        // 2.40. After 1.50 the keys are about 0.03333 apart (1.53333 - 1.50), with some steps left
        // out, e.g. 1.70 to 1.76667.
        builder.m_232279_("foot_r", new AnimationChannel(AnimationChannel.Targets.f_232251_,
            new Keyframe(0.00F, KeyframeAnimations.m_253186_(25.0000F, 0.0000F, 0.0000F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.10F, KeyframeAnimations.m_253186_(25.0000F, 0.0000F, 0.0000F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.20F, KeyframeAnimations.m_253186_(25.0000F, 0.0000F, 0.0000F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.30F, KeyframeAnimations.m_253186_(25.0000F, 0.0000F, 0.0000F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.40F, KeyframeAnimations.m_253186_(25.0000F, 0.0000F, 0.0000F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.50F, KeyframeAnimations.m_253186_(25.0000F, 0.0000F, 0.0000F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.60F, KeyframeAnimations.m_253186_(25.0000F, 0.0000F, 0.0000F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.70F, KeyframeAnimations.m_253186_(25.0000F, 0.0000F, 0.0000F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.80F, KeyframeAnimations.m_253186_(25.0000F, 0.0000F, 0.0000F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.90F, KeyframeAnimations.m_253186_(25.0000F, 0.0000F, 0.0000F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.00F, KeyframeAnimations.m_253186_(25.0000F, 0.0000F, 0.0000F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.10F, KeyframeAnimations.m_253186_(25.0000F, 0.0000F, 0.0000F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.20F, KeyframeAnimations.m_253186_(25.0000F, 0.0000F, 0.0000F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.30F, KeyframeAnimations.m_253186_(25.0000F, 0.0000F, 0.0000F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.40F, KeyframeAnimations.m_253186_(25.0000F, 0.0000F, 0.0000F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.50F, KeyframeAnimations.m_253186_(25.0000F, 0.0000F, 0.0000F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.53333F, KeyframeAnimations.m_253186_(24.7357F, 0.0000F, 0.0000F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.56667F, KeyframeAnimations.m_253186_(23.98702F, 0.0000F, 0.0000F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.60F, KeyframeAnimations.m_253186_(22.82119F, 0.0000F, 0.0000F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.63333F, KeyframeAnimations.m_253186_(21.30481F, 0.0000F, 0.0000F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.66667F, KeyframeAnimations.m_253186_(19.50408F, 0.0000F, 0.0000F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.70F, KeyframeAnimations.m_253186_(17.48685F, 0.0000F, 0.0000F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.76667F, KeyframeAnimations.m_253186_(13.12124F, 0.0000F, 0.0000F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.80F, KeyframeAnimations.m_253186_(11.31928F, 0.0000F, 0.0000F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.83333F, KeyframeAnimations.m_253186_(10.06594F, 0.0000F, 0.0000F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.86667F, KeyframeAnimations.m_253186_(9.36228F, 0.0000F, 0.0000F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.90F, KeyframeAnimations.m_253186_(9.13882F, 0.0000F, 0.0000F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.93333F, KeyframeAnimations.m_253186_(9.28169F, 0.0000F, 0.0000F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.00F, KeyframeAnimations.m_253186_(10.09878F, 0.0000F, 0.0000F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.03333F, KeyframeAnimations.m_253186_(10.4743F, 0.0000F, 0.0000F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.06667F, KeyframeAnimations.m_253186_(10.61047F, 0.0000F, 0.0000F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.10F, KeyframeAnimations.m_253186_(10.28047F, 0.0000F, 0.0000F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.13333F, KeyframeAnimations.m_253186_(9.54661F, 0.0000F, 0.0000F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.16667F, KeyframeAnimations.m_253186_(8.4863F, 0.0000F, 0.0000F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.20F, KeyframeAnimations.m_253186_(7.17582F, 0.0000F, 0.0000F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.30F, KeyframeAnimations.m_253186_(2.62548F, 0.0000F, 0.0000F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.33333F, KeyframeAnimations.m_253186_(1.30305F, 0.0000F, 0.0000F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.36667F, KeyframeAnimations.m_253186_(0.35858F, 0.0000F, 0.0000F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.40F, KeyframeAnimations.m_253186_(0.0000F, 0.0000F, 0.0000F), AnimationChannel.Interpolations.f_232229_)
        ));
    }

    /**
     * Adds the "tail_base" channel. The sixteen identical keys up to 1.50 pin the same value at
     * every 0.10 step. Its descent starts at 1.50, the same time as foot_r, so both parts begin
     * moving together.
     */
    private static void addLandTailBaseRotation(AnimationDefinition.Builder builder) {
        // Follows the same pattern as foot_r with a smaller value. It holds 6 from 0.00 to 1.50,
        // falls to 0.0162 by 2.03333, and reaches 0 at 2.10, which is 0.30 earlier than foot_r.
        // The zero keys at 2.20, 2.30 and 2.40 keep the channel at rest and its end time at 2.40.
        builder.m_232279_("tail_base", new AnimationChannel(AnimationChannel.Targets.f_232251_,
            new Keyframe(0.00F, KeyframeAnimations.m_253186_(6.0000F, 0.0000F, 0.0000F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.10F, KeyframeAnimations.m_253186_(6.0000F, 0.0000F, 0.0000F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.20F, KeyframeAnimations.m_253186_(6.0000F, 0.0000F, 0.0000F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.30F, KeyframeAnimations.m_253186_(6.0000F, 0.0000F, 0.0000F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.40F, KeyframeAnimations.m_253186_(6.0000F, 0.0000F, 0.0000F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.50F, KeyframeAnimations.m_253186_(6.0000F, 0.0000F, 0.0000F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.60F, KeyframeAnimations.m_253186_(6.0000F, 0.0000F, 0.0000F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.70F, KeyframeAnimations.m_253186_(6.0000F, 0.0000F, 0.0000F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.80F, KeyframeAnimations.m_253186_(6.0000F, 0.0000F, 0.0000F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.90F, KeyframeAnimations.m_253186_(6.0000F, 0.0000F, 0.0000F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.00F, KeyframeAnimations.m_253186_(6.0000F, 0.0000F, 0.0000F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.10F, KeyframeAnimations.m_253186_(6.0000F, 0.0000F, 0.0000F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.20F, KeyframeAnimations.m_253186_(6.0000F, 0.0000F, 0.0000F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.30F, KeyframeAnimations.m_253186_(6.0000F, 0.0000F, 0.0000F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.40F, KeyframeAnimations.m_253186_(6.0000F, 0.0000F, 0.0000F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.50F, KeyframeAnimations.m_253186_(6.0000F, 0.0000F, 0.0000F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.53333F, KeyframeAnimations.m_253186_(5.93657F, 0.0000F, 0.0000F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.56667F, KeyframeAnimations.m_253186_(5.75688F, 0.0000F, 0.0000F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.60F, KeyframeAnimations.m_253186_(5.47708F, 0.0000F, 0.0000F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.63333F, KeyframeAnimations.m_253186_(5.11315F, 0.0000F, 0.0000F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.70F, KeyframeAnimations.m_253186_(4.19684F, 0.0000F, 0.0000F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.80F, KeyframeAnimations.m_253186_(2.59204F, 0.0000F, 0.0000F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.90F, KeyframeAnimations.m_253186_(1.09542F, 0.0000F, 0.0000F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.96667F, KeyframeAnimations.m_253186_(0.37146F, 0.0000F, 0.0000F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.00F, KeyframeAnimations.m_253186_(0.13974F, 0.0000F, 0.0000F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.03333F, KeyframeAnimations.m_253186_(0.0162F, 0.0000F, 0.0000F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.10F, KeyframeAnimations.m_253186_(0.0000F, 0.0000F, 0.0000F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.20F, KeyframeAnimations.m_253186_(0.0000F, 0.0000F, 0.0000F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.30F, KeyframeAnimations.m_253186_(0.0000F, 0.0000F, 0.0000F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.40F, KeyframeAnimations.m_253186_(0.0000F, 0.0000F, 0.0000F), AnimationChannel.Interpolations.f_232229_)
        ));
    }

    /**
     * Adds the "tail_1" channel. Unlike the other two methods, its values change from the first
     * key on instead of holding still until 1.50. The first two components swing between about
     * -1.8 and 1.8 and between -2.0 and 2.0.
     */
    private static void addLandTail1Rotation(AnimationDefinition.Builder builder) {
        // Keys from 0.00 to 1.20 make one cycle, and the keys at 1.30, 1.40 and 1.50 repeat the
        // values at 0.00, 0.10 and 0.20. So the cycle is 1.30 long: (-0.99642, -1.2367) appears at
        // both 0.00 and 1.30. If a key in the first cycle changes, change its copy as well, or the
        // repeat no longer lines up. The third component stays 0 through 1.50, peaks at 0.18967 at
        // 1.90, and from 2.10 on is the negation of the first, e.g. 0.0497 against -0.0497. This
        // channel ends at (0.22718, 0.31277, -0.22718), not at zero like the other two channels.
        builder.m_232279_("tail_1", new AnimationChannel(AnimationChannel.Targets.f_232251_,
            new Keyframe(0.00F, KeyframeAnimations.m_253186_(-0.99642F, -1.2367F, 0.0000F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.10F, KeyframeAnimations.m_253186_(-0.18565F, -0.36459F, 0.0000F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.20F, KeyframeAnimations.m_253186_(0.66766F, 0.59104F, 0.0000F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.30F, KeyframeAnimations.m_253186_(1.36801F, 1.41127F, 0.0000F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.40F, KeyframeAnimations.m_253186_(1.75497F, 1.9082F, 0.0000F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.46667F, KeyframeAnimations.m_253186_(1.79135F, 1.99967F, 0.0000F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.50F, KeyframeAnimations.m_253186_(1.73989F, 1.96798F, 0.0000F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.60F, KeyframeAnimations.m_253186_(1.32622F, 1.57692F, 0.0000F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.70F, KeyframeAnimations.m_253186_(0.60873F, 0.82461F, 0.0000F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.80F, KeyframeAnimations.m_253186_(-0.24822F, -0.11661F, 0.0000F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.90F, KeyframeAnimations.m_253186_(-1.0483F, -1.03112F, 0.0000F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.00F, KeyframeAnimations.m_253186_(-1.60822F, -1.70941F, 0.0000F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.10F, KeyframeAnimations.m_253186_(-1.79972F, -1.9961F, 0.0000F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.13333F, KeyframeAnimations.m_253186_(-1.77137F, -1.99029F, 0.0000F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.20F, KeyframeAnimations.m_253186_(-1.57893F, -1.8255F, 0.0000F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.30F, KeyframeAnimations.m_253186_(-0.99642F, -1.2367F, 0.0000F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.40F, KeyframeAnimations.m_253186_(-0.18565F, -0.36459F, 0.0000F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.50F, KeyframeAnimations.m_253186_(0.66766F, 0.59104F, 0.0000F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.56667F, KeyframeAnimations.m_253186_(1.0962F, 1.08047F, 0.01935F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.60F, KeyframeAnimations.m_253186_(1.20887F, 1.20929F, 0.03991F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.63333F, KeyframeAnimations.m_253186_(1.24602F, 1.25186F, 0.0646F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.70F, KeyframeAnimations.m_253186_(1.10985F, 1.09502F, 0.11771F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.80F, KeyframeAnimations.m_253186_(0.5723F, 0.4700F, 0.17934F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.90F, KeyframeAnimations.m_253186_(0.05245F, -0.14088F, 0.18967F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.93333F, KeyframeAnimations.m_253186_(-0.05016F, -0.26085F, 0.17926F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.00F, KeyframeAnimations.m_253186_(-0.12512F, -0.33909F, 0.1393F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.10F, KeyframeAnimations.m_253186_(-0.0497F, -0.20009F, 0.0497F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.20F, KeyframeAnimations.m_253186_(0.04445F, -0.02842F, -0.04445F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.30F, KeyframeAnimations.m_253186_(0.13751F, 0.14395F, -0.13751F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.40F, KeyframeAnimations.m_253186_(0.22718F, 0.31277F, -0.22718F), AnimationChannel.Interpolations.f_232229_)
        ));
    }
}
