package com.teldavo.cultivation.client.model;

import net.minecraft.client.animation.AnimationChannel;
import net.minecraft.client.animation.AnimationDefinition;
import net.minecraft.client.animation.Keyframe;
import net.minecraft.client.animation.KeyframeAnimations;

// Helpers that add the takeoff rotation channels for the tail and tail-tip parts to an animation builder.
public final class JinyuXuanhuangTakeoffAnimations {

    /**
     * 起飞尾巴 4.1。
     */
    private static void addTakeoffTailTip4Rotation(AnimationDefinition.Builder b) {
        // This channel spans 0.0 s to 2.4 s, as do tail_5 and tail_tip_5, so all three end
        // together. The span from 0.9 s to 1.1 s is repeated exactly at 2.2 s to 2.4 s, a period
        // of 1.3 s. For example, 1.0 s and 2.3 s both hold 2.58215, 1.31377, 0. Keep each pair
        // equal when you edit either one. Over the first 0.3 s, the first value is twice the
        // negated third value: 0.28172 × 2 = 0.56344 at 0.3 s. The third value falls to exactly 0
        // by 0.9 s and stays there, so after that only the first two values move. In that part,
        // the first value swings to about ±3 and the second to about ±2. The last pose, at 2.4 s,
        // equals the 1.1 s pose, not the 0.0 s pose. Times ascend with uneven steps of 0.1 s and
        // about 0.033 s, and every keyframe uses f_232229_.
        b.m_232279_("tail_tip_4", new AnimationChannel(AnimationChannel.Targets.f_232251_, new Keyframe[]{
                new Keyframe(0.00F, KeyframeAnimations.m_253186_(0.98303F, 1.07565F, -0.49151F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.10F, KeyframeAnimations.m_253186_(0.86327F, 1.02640F, -0.43163F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.20F, KeyframeAnimations.m_253186_(0.72224F, 0.95188F, -0.36112F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.30F, KeyframeAnimations.m_253186_(0.56344F, 0.85392F, -0.28172F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.40F, KeyframeAnimations.m_253186_(0.33178F, 0.69651F, -0.19083F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.50F, KeyframeAnimations.m_253186_(0.00243F, 0.49173F, -0.08520F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.56667F, KeyframeAnimations.m_253186_(0.06587F, 0.54991F, -0.02751F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.60000F, KeyframeAnimations.m_253186_(0.23328F, 0.66122F, -0.00597F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.63333F, KeyframeAnimations.m_253186_(0.49223F, 0.82242F, 0.00997F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.70000F, KeyframeAnimations.m_253186_(1.22802F, 1.24300F, 0.02508F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.80000F, KeyframeAnimations.m_253186_(2.45578F, 1.82404F, 0.01529F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.83333F, KeyframeAnimations.m_253186_(2.75643F, 1.91897F, 0.00831F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.86667F, KeyframeAnimations.m_253186_(2.94529F, 1.93549F, 0.00248F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.90000F, KeyframeAnimations.m_253186_(2.99613F, 1.86408F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.93333F, KeyframeAnimations.m_253186_(2.93291F, 1.72370F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.00000F, KeyframeAnimations.m_253186_(2.58215F, 1.31377F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.03333F, KeyframeAnimations.m_253186_(2.30376F, 1.05488F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.10000F, KeyframeAnimations.m_253186_(1.57664F, 0.46249F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.20000F, KeyframeAnimations.m_253186_(0.20993F, -0.49474F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.30000F, KeyframeAnimations.m_253186_(-1.20487F, -1.33863F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.40000F, KeyframeAnimations.m_253186_(-2.34364F, -1.87586F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.46667F, KeyframeAnimations.m_253186_(-2.81610F, -1.99898F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.50000F, KeyframeAnimations.m_253186_(-2.94552F, -1.98335F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.53333F, KeyframeAnimations.m_253186_(-2.99867F, -1.91636F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.60000F, KeyframeAnimations.m_253186_(-2.87261F, -1.63648F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.63333F, KeyframeAnimations.m_253186_(-2.69669F, -1.43087F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.70000F, KeyframeAnimations.m_253186_(-2.14163F, -0.91471F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.80000F, KeyframeAnimations.m_253186_(-0.92002F, 0.01661F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.90000F, KeyframeAnimations.m_253186_(0.51236F, 0.94412F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.00000F, KeyframeAnimations.m_253186_(1.82736F, 1.65535F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.06667F, KeyframeAnimations.m_253186_(2.48677F, 1.92560F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.10000F, KeyframeAnimations.m_253186_(2.72373F, 1.98735F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.16667F, KeyframeAnimations.m_253186_(2.98177F, 1.95618F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.20000F, KeyframeAnimations.m_253186_(2.99613F, 1.86408F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.23333F, KeyframeAnimations.m_253186_(2.93291F, 1.72370F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.30000F, KeyframeAnimations.m_253186_(2.58215F, 1.31377F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.33333F, KeyframeAnimations.m_253186_(2.30376F, 1.05488F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.40000F, KeyframeAnimations.m_253186_(1.57664F, 0.46249F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
        }));
    }

    /**
     * 起飞尾巴 5。
     */
    private static void addTakeoffTail5Rotation(AnimationDefinition.Builder b) {
        // The same period of 1.3 s applies here. The 0.9 s, 1.0 s and 1.1 s keyframes return
        // unchanged at 2.2 s, 2.3 s and 2.4 s; for instance, 1.70334, 1.99499, 0 appears at both
        // 0.9 s and 2.2 s. Over the first 0.3 s, the first value is the negated third value, for
        // example 0.39957 and -0.39957 at 0.3 s. The third value then settles to exactly 0 from
        // 0.9 s onward. The first value swings only to about ±1.8, while tail_tip_5 swings to
        // about ±3. tail_tip_5 is derived from this channel: it copies the second and third values
        // and scales the first. Any change here needs a matching change there to keep the two
        // parts in step.
        b.m_232279_("tail_5", new AnimationChannel(AnimationChannel.Targets.f_232251_, new Keyframe[]{
                new Keyframe(0.00F, KeyframeAnimations.m_253186_(0.55922F, 1.09083F, -0.55922F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.10F, KeyframeAnimations.m_253186_(0.51833F, 1.09957F, -0.51833F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.20F, KeyframeAnimations.m_253186_(0.46467F, 1.08124F, -0.46467F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.30F, KeyframeAnimations.m_253186_(0.39957F, 1.03628F, -0.39957F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.40F, KeyframeAnimations.m_253186_(0.27838F, 0.91072F, -0.31707F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.50F, KeyframeAnimations.m_253186_(-0.01204F, 0.60743F, -0.19757F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.56667F, KeyframeAnimations.m_253186_(-0.10300F, 0.54410F, -0.12015F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.60000F, KeyframeAnimations.m_253186_(-0.07407F, 0.59387F, -0.08680F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.63333F, KeyframeAnimations.m_253186_(0.01387F, 0.70144F, -0.05834F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.70000F, KeyframeAnimations.m_253186_(0.35991F, 1.06092F, -0.01808F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.80000F, KeyframeAnimations.m_253186_(1.12696F, 1.71366F, 0.00296F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.86667F, KeyframeAnimations.m_253186_(1.57014F, 1.97466F, 0.00102F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.90000F, KeyframeAnimations.m_253186_(1.70334F, 1.99499F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.00000F, KeyframeAnimations.m_253186_(1.77867F, 1.70073F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.10000F, KeyframeAnimations.m_253186_(1.44652F, 1.01685F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.20000F, KeyframeAnimations.m_253186_(0.78299F, 0.10003F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.30000F, KeyframeAnimations.m_253186_(-0.05991F, -0.83971F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.40000F, KeyframeAnimations.m_253186_(-0.88908F, -1.58709F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.50000F, KeyframeAnimations.m_253186_(-1.51458F, -1.97088F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.53333F, KeyframeAnimations.m_253186_(-1.65098F, -1.99990F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.60000F, KeyframeAnimations.m_253186_(-1.79311F, -1.90316F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.70000F, KeyframeAnimations.m_253186_(-1.66085F, -1.39946F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.80000F, KeyframeAnimations.m_253186_(-1.14812F, -0.57515F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.90000F, KeyframeAnimations.m_253186_(-0.37236F, 0.38091F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.00000F, KeyframeAnimations.m_253186_(0.48870F, 1.24971F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.10000F, KeyframeAnimations.m_253186_(1.23780F, 1.83222F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.16667F, KeyframeAnimations.m_253186_(1.58795F, 1.99185F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.20000F, KeyframeAnimations.m_253186_(1.70334F, 1.99499F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.30000F, KeyframeAnimations.m_253186_(1.77867F, 1.70073F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.40000F, KeyframeAnimations.m_253186_(1.44652F, 1.01685F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
        }));
    }

    /**
     * 起飞尾巴 5.1。
     */
    private static void addTakeoffTailTip5Rotation(AnimationDefinition.Builder b) {
        // Keyframes from 0.9 s to 1.1 s repeat at 2.2 s to 2.4 s with the same values, so the
        // swing has a period of 1.3 s. For example, 0.96667 s and 2.26667 s both hold 2.99993,
        // 1.84751, 0. If you change a keyframe in one span, change its partner 1.3 s later, or the
        // two cycles will differ. At every time this channel shares with tail_5, its second and
        // third values are the same as tail_5's. From 0.9 s on, its first value is 5/3 of
        // tail_5's: 1.70334 × 5/3 ≈ 2.83890 at 0.9 s, and -1.51458 × 5/3 ≈ -2.52430 at 1.5 s. From
        // 0.0 s to 0.3 s it is twice tail_5's: 0.39957 × 2 = 0.79914 at 0.3 s. The extra keyframes
        // at times tail_5 lacks, such as 0.96667 s, 1.13333 s and 1.56667 s, add detail near where
        // the first value turns, around ±3. If you edit tail_5, carry the change through this
        // scaling so the tip keeps following its segment.
        b.m_232279_("tail_tip_5", new AnimationChannel(AnimationChannel.Targets.f_232251_, new Keyframe[]{
                new Keyframe(0.00F, KeyframeAnimations.m_253186_(1.11845F, 1.09083F, -0.55922F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.10F, KeyframeAnimations.m_253186_(1.03665F, 1.09957F, -0.51833F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.20F, KeyframeAnimations.m_253186_(0.92934F, 1.08124F, -0.46467F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.30F, KeyframeAnimations.m_253186_(0.79914F, 1.03628F, -0.39957F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.40F, KeyframeAnimations.m_253186_(0.56966F, 0.91072F, -0.31707F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.50F, KeyframeAnimations.m_253186_(0.04579F, 0.60743F, -0.19757F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.56667F, KeyframeAnimations.m_253186_(-0.13161F, 0.54410F, -0.12015F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.60000F, KeyframeAnimations.m_253186_(-0.09451F, 0.59387F, -0.08680F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.63333F, KeyframeAnimations.m_253186_(0.04257F, 0.70144F, -0.05834F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.70000F, KeyframeAnimations.m_253186_(0.60588F, 1.06092F, -0.01808F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.80000F, KeyframeAnimations.m_253186_(1.87729F, 1.71366F, 0.00296F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.86667F, KeyframeAnimations.m_253186_(2.61656F, 1.97466F, 0.00102F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.90000F, KeyframeAnimations.m_253186_(2.83890F, 1.99499F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.96667F, KeyframeAnimations.m_253186_(2.99993F, 1.84751F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.00000F, KeyframeAnimations.m_253186_(2.96444F, 1.70073F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.03333F, KeyframeAnimations.m_253186_(2.85219F, 1.50991F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.10000F, KeyframeAnimations.m_253186_(2.41087F, 1.01685F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.13333F, KeyframeAnimations.m_253186_(2.09328F, 0.72745F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.20000F, KeyframeAnimations.m_253186_(1.30499F, 0.10003F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.30000F, KeyframeAnimations.m_253186_(-0.09984F, -0.83971F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.40000F, KeyframeAnimations.m_253186_(-1.48181F, -1.58709F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.46667F, KeyframeAnimations.m_253186_(-2.23161F, -1.89081F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.50000F, KeyframeAnimations.m_253186_(-2.52430F, -1.97088F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.56667F, KeyframeAnimations.m_253186_(-2.90775F, -1.97713F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.60000F, KeyframeAnimations.m_253186_(-2.98851F, -1.90316F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.63333F, KeyframeAnimations.m_253186_(-2.99189F, -1.77991F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.70000F, KeyframeAnimations.m_253186_(-2.76809F, -1.39946F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.73333F, KeyframeAnimations.m_253186_(-2.54674F, -1.15216F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.80000F, KeyframeAnimations.m_253186_(-1.91353F, -0.57515F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.90000F, KeyframeAnimations.m_253186_(-0.62061F, 0.38091F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.00000F, KeyframeAnimations.m_253186_(0.81449F, 1.24971F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.10000F, KeyframeAnimations.m_253186_(2.06300F, 1.83222F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.16667F, KeyframeAnimations.m_253186_(2.64658F, 1.99185F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.20000F, KeyframeAnimations.m_253186_(2.83890F, 1.99499F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.26667F, KeyframeAnimations.m_253186_(2.99993F, 1.84751F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.30000F, KeyframeAnimations.m_253186_(2.96444F, 1.70073F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.33333F, KeyframeAnimations.m_253186_(2.85219F, 1.50991F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.40000F, KeyframeAnimations.m_253186_(2.41087F, 1.01685F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
        }));

    }

}
