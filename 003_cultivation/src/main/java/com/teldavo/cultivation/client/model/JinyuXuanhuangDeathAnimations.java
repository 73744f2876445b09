/*
 * Builds one keyframe clip, 2.4 seconds long, and stores it in a constant that is created once,
 * when the class is first initialised. createDeath makes a builder and passes it to twenty-nine
 * private helpers in turn; each helper adds one named channel, and then the builder is built. The
 * helpers share nothing but that builder. One channel moves the part "root" along its second
 * component, and the other twenty-eight rotate parts. Over the first 1.2 seconds root falls to -8,
 * the neck and head pitch over and the legs fold, and those values then hold while the mantle and
 * tail channels keep swinging until the end.
 */
package com.teldavo.cultivation.client.model;

import net.minecraft.client.animation.AnimationChannel;
import net.minecraft.client.animation.AnimationDefinition;
import net.minecraft.client.animation.Keyframe;
import net.minecraft.client.animation.KeyframeAnimations;

/**
 * JinyuXuanhuang 死亡动画。
 */
public final class JinyuXuanhuangDeathAnimations {

    /**
     * Holds the finished clip. The static initializer fills it by calling createDeath, so the
     * first use of this class runs all twenty-nine helpers exactly once, and every later read
     * returns that same instance. Because the field is final, the reference cannot be swapped out
     * later. Any exception thrown while the channels are built surfaces, as Java specifies, as a
     * failure to initialise the class on first use, not as an error at a later read.
     */
    public static final AnimationDefinition DEATH = createDeath();

    /**
     * Private and empty, so no instance can be created; callers reach the clip only through the
     * static DEATH field.
     */
    private JinyuXuanhuangDeathAnimations() {
    }

    /**
     * Assembles the clip in three steps: create a builder with the clip length, let each helper
     * add its channel, then build. Of the twenty-nine channels, exactly one (root) uses the
     * position target with m_253126_ values; the other twenty-eight use target f_232251_ with
     * m_253186_ values. Every Keyframe in every channel uses the same interpolation constant
     * f_232229_, so the shape between samples depends on that one mode and on how densely each
     * list is sampled.
     */
    private static AnimationDefinition createDeath() {
        // The argument 2.4F uses the same time unit as each Keyframe's first argument. Every
        // channel's last key sits at exactly 2.40000, so the length and the data agree. If this
        // number changes, each channel's final key has to move with it, or the channels will end
        // before or after the clip.
        AnimationDefinition.Builder builder = AnimationDefinition.Builder.m_232275_(2.4F);

        // Root is added first and is the only position channel. Its second component is the
        // reference curve that neck (times 23/8), crest (times 5/4) and jaw (times -1) scale from,
        // and tail_base mirrors it through crest.
        addDeathRootPosition(builder);
        // Neck, head, jaw and crest all stop changing at 1.2 and hold until 2.4, just as root
        // does, so the front of the body shares one timing.
        addDeathNeckRotation(builder);
        // Head is the only front channel whose second and third components move; its first
        // component copies the neck's value at every key.
        addDeathHeadRotation(builder);
        // Jaw turns the opposite way to neck and crest: its first component rises to 8 while
        // theirs fall to -23 and -10.
        addDeathJawRotation(builder);
        // Crest's values come back with the sign flipped in tail_base below, so these two calls
        // form one paired motion at opposite ends of the channel list.
        addDeathCrestRotation(builder);
        // Mantle is the one front channel not tied to root's curve. It runs on its own 4-second
        // sine and is still changing when the clip ends.
        addDeathMantleRotation(builder);
        // Wing, forewing and handwing on each side are fixed poses, and none of them changes
        // between 0 and 2.4.
        addDeathWingLRotation(builder);
        // Forewing and handwing carry third components near ±170 (172 and 170), far larger than
        // the range of any moving channel.
        addDeathForewingLRotation(builder);
        // This call ends the left wing chain. The three right-side wing calls below are the same
        // poses with the second and third components negated.
        addDeathHandwingLRotation(builder);
        // Within each leg, the thigh, shin and foot data are built so that their first components
        // add up to zero at every key time the three lists share. Keep the three helpers
        // consistent when editing any of them.
        addDeathThighLRotation(builder);
        // Shin carries the largest moving angle in the clip, -69.82832, which it reaches at 1.2.
        addDeathShinLRotation(builder);
        // Foot completes the left leg; its value equals minus the sum of thigh and shin, for
        // example 31.24296 = -(38.58536 - 69.82832).
        addDeathFootLRotation(builder);
        // The right side starts here, in the same order as the left: wing, forewing, handwing,
        // thigh, shin, foot.
        addDeathWingRRotation(builder);
        // Right forewing (0, 5, 172) negates the left's second and third components, (0, -5,
        // -172).
        addDeathForewingRRotation(builder);
        // Right handwing (0, -10, -170) likewise mirrors the left's (0, 10, 170).
        addDeathHandwingRRotation(builder);
        // The right leg calls reuse the left leg's numbers unchanged instead of sign-flipping
        // them, so both legs fold by the same angles at the same times.
        addDeathThighRRotation(builder);
        // Shin_r matches shin_l key for key, including the extra keys at 0.16667 and 0.83333 that
        // the thighs lack.
        addDeathShinRRotation(builder);
        // Foot_r matches foot_l, so the right leg keeps the same zero-sum balance as the left.
        addDeathFootRRotation(builder);
        // Tail base follows the front timing, easing to a stop at 1.2 and then holding. The ten
        // tail channels after it keep swaying until 2.4.
        addDeathTailBaseRotation(builder);
        // Tail channels are added in pairs, segment then tip, from 1 to 5. Each tip doubles its
        // segment's first component and copies the other two.
        addDeathTail1Rotation(builder);
        // Tip 1 starts at 0.28524, which is 2 × 0.14262, the value of tail_1 at time 0.
        addDeathTailTip1Rotation(builder);
        // Tail_2 trails tail_1 by about 0.15 in time on its first component, because its phase
        // offset is larger by 0.24 radians.
        addDeathTail2Rotation(builder);
        // Tip 2 starts at 0.55414, which is 2 × 0.27707.
        addDeathTailTip2Rotation(builder);
        // Tail_3 is two steps behind tail_1, a lag of about 0.31 on the first component.
        addDeathTail3Rotation(builder);
        // Tip 3 starts at 0.79126, which is 2 × 0.39563.
        addDeathTailTip3Rotation(builder);
        // Tail_4 lags tail_1 by about 0.46 on the first component.
        addDeathTail4Rotation(builder);
        // Tip 4 starts at 0.98303, which is 2 × 0.49151 after rounding.
        addDeathTailTip4Rotation(builder);
        // Tail_5 lags tail_1 by about 0.61 on the first component. It is also the only segment
        // whose second component still rises after time 0, reaching 1.09957 at 0.1.
        addDeathTail5Rotation(builder);
        // Tip 5 starts at 1.11845, which is 2 × 0.55922 after rounding; it is the last channel
        // added before the build.
        addDeathTailTip5Rotation(builder);

        // Turns the filled builder into the definition that the DEATH initializer receives. It
        // runs once, after every helper has added its channel, so any channel meant to be part of
        // the clip has to be added above this line.
        return builder.m_232282_();
    }

    /**
     * Adds the single position channel. Its second component moves in two eased segments: from 0
     * to -0.8 between times 0 and 0.3, then from -0.8 to -8 between 0.3 and 1.2, after which it
     * stays at -8. Each segment fits 3u² - 2u³ of its own fraction u. For example, at 0.1 the
     * fraction is u = 1/3, giving 7/27, and 7/27 × -0.8 = -0.20741, which matches the sample.
     */
    private static void addDeathRootPosition(AnimationDefinition.Builder builder) {
        // Unlike every other channel here, this one pairs target f_232250_ with m_253126_, and
        // only its middle component is ever non-zero. Samples are 1/30 apart near the bends at 0,
        // 0.3 and 1.2, and 0.1 apart in the straighter stretches from 0.1 to 0.2 and from 0.7 to
        // 0.8. The second segment checks out the same way: at 0.6, u = 1/3, so -0.8 - 7.2 × 7/27 =
        // -2.66667, as listed. From 1.2 onward, the keys every 0.1 all repeat -8.
        builder.m_232279_("root", new AnimationChannel(AnimationChannel.Targets.f_232250_,
                new Keyframe(0.00000F, KeyframeAnimations.m_253126_(0.00000F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.03333F, KeyframeAnimations.m_253126_(0.00000F, -0.02743F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.06667F, KeyframeAnimations.m_253126_(0.00000F, -0.10097F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.10000F, KeyframeAnimations.m_253126_(0.00000F, -0.20741F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.20000F, KeyframeAnimations.m_253126_(0.00000F, -0.59259F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.23333F, KeyframeAnimations.m_253126_(0.00000F, -0.69903F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.26667F, KeyframeAnimations.m_253126_(0.00000F, -0.77257F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.30000F, KeyframeAnimations.m_253126_(0.00000F, -0.80000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.33333F, KeyframeAnimations.m_253126_(0.00000F, -0.82889F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.36667F, KeyframeAnimations.m_253126_(0.00000F, -0.91268F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.40000F, KeyframeAnimations.m_253126_(0.00000F, -1.04691F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.43333F, KeyframeAnimations.m_253126_(0.00000F, -1.22723F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.46667F, KeyframeAnimations.m_253126_(0.00000F, -1.44932F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.50000F, KeyframeAnimations.m_253126_(0.00000F, -1.70864F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.53333F, KeyframeAnimations.m_253126_(0.00000F, -2.00088F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.56667F, KeyframeAnimations.m_253126_(0.00000F, -2.32175F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.60000F, KeyframeAnimations.m_253126_(0.00000F, -2.66667F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.63333F, KeyframeAnimations.m_253126_(0.00000F, -3.03133F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.66667F, KeyframeAnimations.m_253126_(0.00000F, -3.41147F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.70000F, KeyframeAnimations.m_253126_(0.00000F, -3.80247F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.80000F, KeyframeAnimations.m_253126_(0.00000F, -4.99753F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.83333F, KeyframeAnimations.m_253126_(0.00000F, -5.38853F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.86667F, KeyframeAnimations.m_253126_(0.00000F, -5.76867F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.90000F, KeyframeAnimations.m_253126_(0.00000F, -6.13333F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.93333F, KeyframeAnimations.m_253126_(0.00000F, -6.47825F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.96667F, KeyframeAnimations.m_253126_(0.00000F, -6.79912F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.00000F, KeyframeAnimations.m_253126_(0.00000F, -7.09136F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.03333F, KeyframeAnimations.m_253126_(0.00000F, -7.35068F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.06667F, KeyframeAnimations.m_253126_(0.00000F, -7.57277F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.10000F, KeyframeAnimations.m_253126_(0.00000F, -7.75309F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.13333F, KeyframeAnimations.m_253126_(0.00000F, -7.88732F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.16667F, KeyframeAnimations.m_253126_(0.00000F, -7.97111F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.20000F, KeyframeAnimations.m_253126_(0.00000F, -8.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.30000F, KeyframeAnimations.m_253126_(0.00000F, -8.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.40000F, KeyframeAnimations.m_253126_(0.00000F, -8.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.50000F, KeyframeAnimations.m_253126_(0.00000F, -8.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.60000F, KeyframeAnimations.m_253126_(0.00000F, -8.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.70000F, KeyframeAnimations.m_253126_(0.00000F, -8.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.80000F, KeyframeAnimations.m_253126_(0.00000F, -8.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.90000F, KeyframeAnimations.m_253126_(0.00000F, -8.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.00000F, KeyframeAnimations.m_253126_(0.00000F, -8.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.10000F, KeyframeAnimations.m_253126_(0.00000F, -8.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.20000F, KeyframeAnimations.m_253126_(0.00000F, -8.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.30000F, KeyframeAnimations.m_253126_(0.00000F, -8.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.40000F, KeyframeAnimations.m_253126_(0.00000F, -8.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_)
        ));
    }

    /**
     * Pitches the neck on its first component only, following root's curve scaled by 23/8. At 0.3
     * root is -0.8 and the neck is -2.3; at 1.2 root reaches -8 and the neck reaches -23, and it
     * stays there until 2.4. Because the scale factor is the same at every key, the neck eases to
     * rest at the same moments root does.
     */
    private static void addDeathNeckRotation(AnimationDefinition.Builder builder) {
        // Keys are sparser than root's (there are none at 0.06667 or 0.23333), but every value
        // still lies on the same scaled curve. Check at 0.5: -1.70864 × 2.875 = -4.91234, against
        // -4.91235 in the list. Changing one value by itself would pull the neck off that shared
        // shape between its neighbouring keys.
        builder.m_232279_("neck", new AnimationChannel(AnimationChannel.Targets.f_232251_,
                new Keyframe(0.00000F, KeyframeAnimations.m_253186_(0.00000F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.03333F, KeyframeAnimations.m_253186_(-0.07886F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.10000F, KeyframeAnimations.m_253186_(-0.59630F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.20000F, KeyframeAnimations.m_253186_(-1.70370F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.26667F, KeyframeAnimations.m_253186_(-2.22114F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.30000F, KeyframeAnimations.m_253186_(-2.30000F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.33333F, KeyframeAnimations.m_253186_(-2.38307F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.36667F, KeyframeAnimations.m_253186_(-2.62395F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.40000F, KeyframeAnimations.m_253186_(-3.00988F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.43333F, KeyframeAnimations.m_253186_(-3.52829F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.46667F, KeyframeAnimations.m_253186_(-4.16678F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.50000F, KeyframeAnimations.m_253186_(-4.91235F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.53333F, KeyframeAnimations.m_253186_(-5.75254F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.60000F, KeyframeAnimations.m_253186_(-7.66667F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.70000F, KeyframeAnimations.m_253186_(-10.93210F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.80000F, KeyframeAnimations.m_253186_(-14.36790F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.90000F, KeyframeAnimations.m_253186_(-17.63333F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.96667F, KeyframeAnimations.m_253186_(-19.54746F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.00000F, KeyframeAnimations.m_253186_(-20.38765F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.03333F, KeyframeAnimations.m_253186_(-21.13322F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.06667F, KeyframeAnimations.m_253186_(-21.77171F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.10000F, KeyframeAnimations.m_253186_(-22.29012F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.13333F, KeyframeAnimations.m_253186_(-22.67605F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.16667F, KeyframeAnimations.m_253186_(-22.91693F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.20000F, KeyframeAnimations.m_253186_(-23.00000F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.30000F, KeyframeAnimations.m_253186_(-23.00000F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.40000F, KeyframeAnimations.m_253186_(-23.00000F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.50000F, KeyframeAnimations.m_253186_(-23.00000F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.60000F, KeyframeAnimations.m_253186_(-23.00000F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.70000F, KeyframeAnimations.m_253186_(-23.00000F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.80000F, KeyframeAnimations.m_253186_(-23.00000F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.90000F, KeyframeAnimations.m_253186_(-23.00000F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.00000F, KeyframeAnimations.m_253186_(-23.00000F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.10000F, KeyframeAnimations.m_253186_(-23.00000F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.20000F, KeyframeAnimations.m_253186_(-23.00000F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.30000F, KeyframeAnimations.m_253186_(-23.00000F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.40000F, KeyframeAnimations.m_253186_(-23.00000F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_)
        ));
    }

    /**
     * Copies the neck's first component key for key and adds a sideways turn. The second component
     * is 6/23 of the first and the third is -4/23 of it, so all three reach (-23, -6, 4) together
     * at 1.2. Check at 0.6: -7.66667 × 6/23 = -2.0 and -7.66667 × -4/23 = 1.33333, both as listed.
     */
    private static void addDeathHeadRotation(AnimationDefinition.Builder builder) {
        // Uses exactly the same key times as the neck channel, so the two parts change in step. If
        // the neck's times change and these do not, the two channels interpolate between different
        // samples and stop matching between keys, even if the keys still agree.
        builder.m_232279_("head", new AnimationChannel(AnimationChannel.Targets.f_232251_,
                new Keyframe(0.00000F, KeyframeAnimations.m_253186_(0.00000F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.03333F, KeyframeAnimations.m_253186_(-0.07886F, -0.02057F, 0.01371F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.10000F, KeyframeAnimations.m_253186_(-0.59630F, -0.15556F, 0.10370F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.20000F, KeyframeAnimations.m_253186_(-1.70370F, -0.44444F, 0.29630F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.26667F, KeyframeAnimations.m_253186_(-2.22114F, -0.57943F, 0.38629F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.30000F, KeyframeAnimations.m_253186_(-2.30000F, -0.60000F, 0.40000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.33333F, KeyframeAnimations.m_253186_(-2.38307F, -0.62167F, 0.41445F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.36667F, KeyframeAnimations.m_253186_(-2.62395F, -0.68451F, 0.45634F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.40000F, KeyframeAnimations.m_253186_(-3.00988F, -0.78519F, 0.52346F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.43333F, KeyframeAnimations.m_253186_(-3.52829F, -0.92042F, 0.61362F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.46667F, KeyframeAnimations.m_253186_(-4.16678F, -1.08699F, 0.72466F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.50000F, KeyframeAnimations.m_253186_(-4.91235F, -1.28148F, 0.85432F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.53333F, KeyframeAnimations.m_253186_(-5.75254F, -1.50066F, 1.00044F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.60000F, KeyframeAnimations.m_253186_(-7.66667F, -2.00000F, 1.33333F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.70000F, KeyframeAnimations.m_253186_(-10.93210F, -2.85185F, 1.90123F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.80000F, KeyframeAnimations.m_253186_(-14.36790F, -3.74815F, 2.49877F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.90000F, KeyframeAnimations.m_253186_(-17.63333F, -4.60000F, 3.06667F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.96667F, KeyframeAnimations.m_253186_(-19.54746F, -5.09934F, 3.39956F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.00000F, KeyframeAnimations.m_253186_(-20.38765F, -5.31852F, 3.54568F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.03333F, KeyframeAnimations.m_253186_(-21.13322F, -5.51301F, 3.67534F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.06667F, KeyframeAnimations.m_253186_(-21.77171F, -5.67958F, 3.78638F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.10000F, KeyframeAnimations.m_253186_(-22.29012F, -5.81481F, 3.87654F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.13333F, KeyframeAnimations.m_253186_(-22.67605F, -5.91549F, 3.94366F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.16667F, KeyframeAnimations.m_253186_(-22.91693F, -5.97833F, 3.98555F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.20000F, KeyframeAnimations.m_253186_(-23.00000F, -6.00000F, 4.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.30000F, KeyframeAnimations.m_253186_(-23.00000F, -6.00000F, 4.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.40000F, KeyframeAnimations.m_253186_(-23.00000F, -6.00000F, 4.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.50000F, KeyframeAnimations.m_253186_(-23.00000F, -6.00000F, 4.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.60000F, KeyframeAnimations.m_253186_(-23.00000F, -6.00000F, 4.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.70000F, KeyframeAnimations.m_253186_(-23.00000F, -6.00000F, 4.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.80000F, KeyframeAnimations.m_253186_(-23.00000F, -6.00000F, 4.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.90000F, KeyframeAnimations.m_253186_(-23.00000F, -6.00000F, 4.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.00000F, KeyframeAnimations.m_253186_(-23.00000F, -6.00000F, 4.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.10000F, KeyframeAnimations.m_253186_(-23.00000F, -6.00000F, 4.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.20000F, KeyframeAnimations.m_253186_(-23.00000F, -6.00000F, 4.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.30000F, KeyframeAnimations.m_253186_(-23.00000F, -6.00000F, 4.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.40000F, KeyframeAnimations.m_253186_(-23.00000F, -6.00000F, 4.00000F), AnimationChannel.Interpolations.f_232229_)
        ));
    }

    /**
     * Opens on the first component as the exact negative of root's second component. Root's
     * -0.20741 at 0.1 gives the jaw 0.20741, root's -0.8 at 0.3 gives 0.8, and root's final -8
     * gives 8, which is held from 1.2 to 2.4. The other two components stay at zero throughout.
     */
    private static void addDeathJawRotation(AnimationDefinition.Builder builder) {
        // The jaw has the fewest samples of the eased channels, mostly every 0.1. The extra keys
        // at 0.33333 and 1.16667 sit just after the bend at 0.3 and just before the stop at 1.2,
        // which is where the curve changes slope fastest.
        builder.m_232279_("jaw", new AnimationChannel(AnimationChannel.Targets.f_232251_,
                new Keyframe(0.00000F, KeyframeAnimations.m_253186_(0.00000F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.10000F, KeyframeAnimations.m_253186_(0.20741F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.20000F, KeyframeAnimations.m_253186_(0.59259F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.30000F, KeyframeAnimations.m_253186_(0.80000F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.33333F, KeyframeAnimations.m_253186_(0.82889F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.40000F, KeyframeAnimations.m_253186_(1.04691F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.50000F, KeyframeAnimations.m_253186_(1.70864F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.60000F, KeyframeAnimations.m_253186_(2.66667F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.70000F, KeyframeAnimations.m_253186_(3.80247F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.80000F, KeyframeAnimations.m_253186_(4.99753F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.90000F, KeyframeAnimations.m_253186_(6.13333F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.00000F, KeyframeAnimations.m_253186_(7.09136F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.10000F, KeyframeAnimations.m_253186_(7.75309F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.16667F, KeyframeAnimations.m_253186_(7.97111F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.20000F, KeyframeAnimations.m_253186_(8.00000F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.30000F, KeyframeAnimations.m_253186_(8.00000F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.40000F, KeyframeAnimations.m_253186_(8.00000F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.50000F, KeyframeAnimations.m_253186_(8.00000F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.60000F, KeyframeAnimations.m_253186_(8.00000F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.70000F, KeyframeAnimations.m_253186_(8.00000F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.80000F, KeyframeAnimations.m_253186_(8.00000F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.90000F, KeyframeAnimations.m_253186_(8.00000F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.00000F, KeyframeAnimations.m_253186_(8.00000F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.10000F, KeyframeAnimations.m_253186_(8.00000F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.20000F, KeyframeAnimations.m_253186_(8.00000F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.30000F, KeyframeAnimations.m_253186_(8.00000F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.40000F, KeyframeAnimations.m_253186_(8.00000F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_)
        ));
    }

    /**
     * Tips the crest on its first component by root's curve times 5/4, ending at -10 at 1.2. At
     * 0.6 root is -2.66667 and the crest is -3.33333; at 0.3 root is -0.8 and the crest is -1. The
     * tail_base helper uses these same numbers with the sign flipped.
     */
    private static void addDeathCrestRotation(AnimationDefinition.Builder builder) {
        // Between 0.9 and 1.2 the keys fall at 1.0, 1.06667, 1.1 and 1.16667 rather than at an
        // even step, yet every value still lies on the scaled curve. For example, at 1.1: -7.75309
        // × 1.25 = -9.69136. Keys from 1.2 to 2.4 all repeat -10.
        builder.m_232279_("crest", new AnimationChannel(AnimationChannel.Targets.f_232251_,
                new Keyframe(0.00000F, KeyframeAnimations.m_253186_(0.00000F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.03333F, KeyframeAnimations.m_253186_(-0.03429F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.10000F, KeyframeAnimations.m_253186_(-0.25926F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.20000F, KeyframeAnimations.m_253186_(-0.74074F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.26667F, KeyframeAnimations.m_253186_(-0.96571F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.30000F, KeyframeAnimations.m_253186_(-1.00000F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.33333F, KeyframeAnimations.m_253186_(-1.03612F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.40000F, KeyframeAnimations.m_253186_(-1.30864F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.43333F, KeyframeAnimations.m_253186_(-1.53404F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.50000F, KeyframeAnimations.m_253186_(-2.13580F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.60000F, KeyframeAnimations.m_253186_(-3.33333F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.70000F, KeyframeAnimations.m_253186_(-4.75309F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.80000F, KeyframeAnimations.m_253186_(-6.24691F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.90000F, KeyframeAnimations.m_253186_(-7.66667F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.00000F, KeyframeAnimations.m_253186_(-8.86420F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.06667F, KeyframeAnimations.m_253186_(-9.46596F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.10000F, KeyframeAnimations.m_253186_(-9.69136F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.16667F, KeyframeAnimations.m_253186_(-9.96388F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.20000F, KeyframeAnimations.m_253186_(-10.00000F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.30000F, KeyframeAnimations.m_253186_(-10.00000F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.40000F, KeyframeAnimations.m_253186_(-10.00000F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.50000F, KeyframeAnimations.m_253186_(-10.00000F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.60000F, KeyframeAnimations.m_253186_(-10.00000F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.70000F, KeyframeAnimations.m_253186_(-10.00000F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.80000F, KeyframeAnimations.m_253186_(-10.00000F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.90000F, KeyframeAnimations.m_253186_(-10.00000F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.00000F, KeyframeAnimations.m_253186_(-10.00000F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.10000F, KeyframeAnimations.m_253186_(-10.00000F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.20000F, KeyframeAnimations.m_253186_(-10.00000F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.30000F, KeyframeAnimations.m_253186_(-10.00000F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.40000F, KeyframeAnimations.m_253186_(-10.00000F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_)
        ));
    }

    /**
     * Swings the mantle on its first component as a sine with a 4-second period, independent of
     * root: the value is -0.75·sin(πt/2). At 0.5 that gives -0.75 × 0.70711 = -0.53033. It reaches
     * its lowest value, -0.75, at 1.0, returns to 0 at 2.0 and turns positive afterward. The
     * values before and after 1.0 mirror each other, for example -0.74077 at both 0.9 and 1.1.
     */
    private static void addDeathMantleRotation(AnimationDefinition.Builder builder) {
        // Sampled every 0.1 across the whole clip. Because 2.4 is not a whole number of periods,
        // the last key is 0.44084, which is -0.75·sin(1.2π), not 0. The mantle therefore ends
        // partway through its swing rather than back at its starting value.
        builder.m_232279_("mantle", new AnimationChannel(AnimationChannel.Targets.f_232251_,
                new Keyframe(0.00000F, KeyframeAnimations.m_253186_(0.00000F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.10000F, KeyframeAnimations.m_253186_(-0.11733F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.20000F, KeyframeAnimations.m_253186_(-0.23176F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.30000F, KeyframeAnimations.m_253186_(-0.34049F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.40000F, KeyframeAnimations.m_253186_(-0.44084F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.50000F, KeyframeAnimations.m_253186_(-0.53033F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.60000F, KeyframeAnimations.m_253186_(-0.60676F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.70000F, KeyframeAnimations.m_253186_(-0.66825F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.80000F, KeyframeAnimations.m_253186_(-0.71329F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.90000F, KeyframeAnimations.m_253186_(-0.74077F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.00000F, KeyframeAnimations.m_253186_(-0.75000F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.10000F, KeyframeAnimations.m_253186_(-0.74077F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.20000F, KeyframeAnimations.m_253186_(-0.71329F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.30000F, KeyframeAnimations.m_253186_(-0.66825F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.40000F, KeyframeAnimations.m_253186_(-0.60676F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.50000F, KeyframeAnimations.m_253186_(-0.53033F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.60000F, KeyframeAnimations.m_253186_(-0.44084F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.70000F, KeyframeAnimations.m_253186_(-0.34049F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.80000F, KeyframeAnimations.m_253186_(-0.23176F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.90000F, KeyframeAnimations.m_253186_(-0.11733F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.00000F, KeyframeAnimations.m_253186_(0.00000F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.10000F, KeyframeAnimations.m_253186_(0.11733F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.20000F, KeyframeAnimations.m_253186_(0.23176F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.30000F, KeyframeAnimations.m_253186_(0.34049F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.40000F, KeyframeAnimations.m_253186_(0.44084F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_)
        ));
    }

    /**
     * Holds one fixed pose for the left wing. The two keys, at 0 and 2.4, are identical, so every
     * time in between yields (0, -5, 80).
     */
    private static void addDeathWingLRotation(AnimationDefinition.Builder builder) {
        // The right wing channel mirrors this one with the second and third components negated,
        // (0, 5, -80). Changing one side without the other breaks that symmetry.
        builder.m_232279_("wing_l", new AnimationChannel(AnimationChannel.Targets.f_232251_,
                new Keyframe(0.00000F, KeyframeAnimations.m_253186_(0.00000F, -5.00000F, 80.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.40000F, KeyframeAnimations.m_253186_(0.00000F, -5.00000F, 80.00000F), AnimationChannel.Interpolations.f_232229_)
        ));
    }

    /**
     * Fixes the left forewing at (0, -5, -172) for the whole clip, using a start key and an end
     * key of equal value.
     */
    private static void addDeathForewingLRotation(AnimationDefinition.Builder builder) {
        // The third component, -172, is close to half a turn. The right-side counterpart uses 172,
        // again with the second and third components sign-flipped. With only two equal keys,
        // interpolation can only return this constant.
        builder.m_232279_("forewing_l", new AnimationChannel(AnimationChannel.Targets.f_232251_,
                new Keyframe(0.00000F, KeyframeAnimations.m_253186_(0.00000F, -5.00000F, -172.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.40000F, KeyframeAnimations.m_253186_(0.00000F, -5.00000F, -172.00000F), AnimationChannel.Interpolations.f_232229_)
        ));
    }

    /**
     * Fixes the left handwing at (0, 10, 170). Together with wing_l and forewing_l, this holds the
     * left wing chain still while the body channels move.
     */
    private static void addDeathHandwingLRotation(AnimationDefinition.Builder builder) {
        // Mirrored on the right by (0, -10, -170). Like the other wing channels, its only keys are
        // at 0 and 2.4, the two ends of the clip, so the pose is already in place on the very
        // first sample.
        builder.m_232279_("handwing_l", new AnimationChannel(AnimationChannel.Targets.f_232251_,
                new Keyframe(0.00000F, KeyframeAnimations.m_253186_(0.00000F, 10.00000F, 170.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.40000F, KeyframeAnimations.m_253186_(0.00000F, 10.00000F, 170.00000F), AnimationChannel.Interpolations.f_232229_)
        ));
    }

    /**
     * Rotates the left thigh on its first component to 38.58536 by 1.2 and holds that value. At
     * every time the thigh, shin and foot lists share, the three angles sum to zero. At 1.2:
     * 38.58536 - 69.82832 + 31.24296 = 0. At 0.3: 5.96994 - 10.75898 + 4.78904 = 0.
     */
    private static void addDeathThighLRotation(AnimationDefinition.Builder builder) {
        // Like root, this curve bends at 0.3 (value 5.96994) and stops at 1.2, but the leg curves
        // are not a scaled copy of root. At 0.3 root has covered 0.1 of its final value, while the
        // thigh has covered about 0.155. The values here match thigh_r exactly.
        builder.m_232279_("thigh_l", new AnimationChannel(AnimationChannel.Targets.f_232251_,
                new Keyframe(0.00000F, KeyframeAnimations.m_253186_(0.00000F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.03333F, KeyframeAnimations.m_253186_(0.22962F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.06667F, KeyframeAnimations.m_253186_(0.83446F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.10000F, KeyframeAnimations.m_253186_(1.68395F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.20000F, KeyframeAnimations.m_253186_(4.54382F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.23333F, KeyframeAnimations.m_253186_(5.28437F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.26667F, KeyframeAnimations.m_253186_(5.78526F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.30000F, KeyframeAnimations.m_253186_(5.96994F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.33333F, KeyframeAnimations.m_253186_(6.16326F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.36667F, KeyframeAnimations.m_253186_(6.71700F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.40000F, KeyframeAnimations.m_253186_(7.58414F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.43333F, KeyframeAnimations.m_253186_(8.71331F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.46667F, KeyframeAnimations.m_253186_(10.05373F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.50000F, KeyframeAnimations.m_253186_(11.55703F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.53333F, KeyframeAnimations.m_253186_(13.18144F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.60000F, KeyframeAnimations.m_253186_(16.65446F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.70000F, KeyframeAnimations.m_253186_(22.02882F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.76667F, KeyframeAnimations.m_253186_(25.49849F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.80000F, KeyframeAnimations.m_253186_(27.15546F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.86667F, KeyframeAnimations.m_253186_(30.25482F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.90000F, KeyframeAnimations.m_253186_(31.67467F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.93333F, KeyframeAnimations.m_253186_(32.99388F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.96667F, KeyframeAnimations.m_253186_(34.20215F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.00000F, KeyframeAnimations.m_253186_(35.28796F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.03333F, KeyframeAnimations.m_253186_(36.24059F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.06667F, KeyframeAnimations.m_253186_(37.04881F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.10000F, KeyframeAnimations.m_253186_(37.70016F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.13333F, KeyframeAnimations.m_253186_(38.18234F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.16667F, KeyframeAnimations.m_253186_(38.48216F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.20000F, KeyframeAnimations.m_253186_(38.58536F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.30000F, KeyframeAnimations.m_253186_(38.58536F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.40000F, KeyframeAnimations.m_253186_(38.58536F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.50000F, KeyframeAnimations.m_253186_(38.58536F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.60000F, KeyframeAnimations.m_253186_(38.58536F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.70000F, KeyframeAnimations.m_253186_(38.58536F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.80000F, KeyframeAnimations.m_253186_(38.58536F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.90000F, KeyframeAnimations.m_253186_(38.58536F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.00000F, KeyframeAnimations.m_253186_(38.58536F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.10000F, KeyframeAnimations.m_253186_(38.58536F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.20000F, KeyframeAnimations.m_253186_(38.58536F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.30000F, KeyframeAnimations.m_253186_(38.58536F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.40000F, KeyframeAnimations.m_253186_(38.58536F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_)
        ));
    }

    /**
     * Folds the left shin on its first component in the opposite direction to the thigh, reaching
     * -69.82832 at 1.2 and holding it. At each shared key its size equals thigh plus foot: at
     * 0.86667, 30.25482 + 24.52250 = 54.77732, against -54.77731 in the list.
     */
    private static void addDeathShinLRotation(AnimationDefinition.Builder builder) {
        // This list has keys the thigh list lacks, at 0.16667 and 0.83333, so the zero-sum
        // relation with thigh and foot can only be checked at times all three share. If a key is
        // added to one leg list and not to the others, the relation goes unchecked at that time.
        builder.m_232279_("shin_l", new AnimationChannel(AnimationChannel.Targets.f_232251_,
                new Keyframe(0.00000F, KeyframeAnimations.m_253186_(0.00000F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.03333F, KeyframeAnimations.m_253186_(-0.41296F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.06667F, KeyframeAnimations.m_253186_(-1.50106F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.10000F, KeyframeAnimations.m_253186_(-3.03016F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.16667F, KeyframeAnimations.m_253186_(-6.55466F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.20000F, KeyframeAnimations.m_253186_(-8.18484F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.23333F, KeyframeAnimations.m_253186_(-9.52124F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.26667F, KeyframeAnimations.m_253186_(-10.42550F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.30000F, KeyframeAnimations.m_253186_(-10.75898F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.33333F, KeyframeAnimations.m_253186_(-11.10809F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.36667F, KeyframeAnimations.m_253186_(-12.10831F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.40000F, KeyframeAnimations.m_253186_(-13.67525F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.43333F, KeyframeAnimations.m_253186_(-15.71680F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.46667F, KeyframeAnimations.m_253186_(-18.14181F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.50000F, KeyframeAnimations.m_253186_(-20.86329F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.53333F, KeyframeAnimations.m_253186_(-23.80589F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.60000F, KeyframeAnimations.m_253186_(-30.10259F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.70000F, KeyframeAnimations.m_253186_(-39.85515F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.76667F, KeyframeAnimations.m_253186_(-46.15214F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.80000F, KeyframeAnimations.m_253186_(-49.15827F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.83333F, KeyframeAnimations.m_253186_(-52.03993F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.86667F, KeyframeAnimations.m_253186_(-54.77731F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.90000F, KeyframeAnimations.m_253186_(-57.34901F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.93333F, KeyframeAnimations.m_253186_(-59.73659F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.96667F, KeyframeAnimations.m_253186_(-61.92154F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.00000F, KeyframeAnimations.m_253186_(-63.88329F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.03333F, KeyframeAnimations.m_253186_(-65.60292F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.06667F, KeyframeAnimations.m_253186_(-67.06060F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.10000F, KeyframeAnimations.m_253186_(-68.23444F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.13333F, KeyframeAnimations.m_253186_(-69.10286F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.16667F, KeyframeAnimations.m_253186_(-69.64260F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.20000F, KeyframeAnimations.m_253186_(-69.82832F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.30000F, KeyframeAnimations.m_253186_(-69.82832F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.40000F, KeyframeAnimations.m_253186_(-69.82832F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.50000F, KeyframeAnimations.m_253186_(-69.82832F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.60000F, KeyframeAnimations.m_253186_(-69.82832F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.70000F, KeyframeAnimations.m_253186_(-69.82832F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.80000F, KeyframeAnimations.m_253186_(-69.82832F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.90000F, KeyframeAnimations.m_253186_(-69.82832F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.00000F, KeyframeAnimations.m_253186_(-69.82832F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.10000F, KeyframeAnimations.m_253186_(-69.82832F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.20000F, KeyframeAnimations.m_253186_(-69.82832F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.30000F, KeyframeAnimations.m_253186_(-69.82832F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.40000F, KeyframeAnimations.m_253186_(-69.82832F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_)
        ));
    }

    /**
     * Turns the left foot on its first component to 31.24296 by 1.2, which is the amount that
     * cancels thigh plus shin: 69.82832 - 38.58536 = 31.24296. At 0.1 it is 1.34620, which
     * balances 1.68395 - 3.03016 to within the fifth decimal place.
     */
    private static void addDeathFootLRotation(AnimationDefinition.Builder builder) {
        // This list has no key at 0.76667, 0.83333 or 0.93333, times that the thigh or shin lists
        // use. Between 0.7 and 1.0, the foot's in-between values therefore come from fewer samples
        // than the shin's, and the sum is exact only at the listed times.
        builder.m_232279_("foot_l", new AnimationChannel(AnimationChannel.Targets.f_232251_,
                new Keyframe(0.00000F, KeyframeAnimations.m_253186_(0.00000F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.03333F, KeyframeAnimations.m_253186_(0.18333F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.06667F, KeyframeAnimations.m_253186_(0.66660F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.10000F, KeyframeAnimations.m_253186_(1.34620F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.20000F, KeyframeAnimations.m_253186_(3.64102F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.23333F, KeyframeAnimations.m_253186_(4.23688F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.26667F, KeyframeAnimations.m_253186_(4.64024F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.30000F, KeyframeAnimations.m_253186_(4.78904F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.33333F, KeyframeAnimations.m_253186_(4.94483F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.36667F, KeyframeAnimations.m_253186_(5.39131F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.40000F, KeyframeAnimations.m_253186_(6.09111F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.43333F, KeyframeAnimations.m_253186_(7.00350F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.46667F, KeyframeAnimations.m_253186_(8.08808F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.50000F, KeyframeAnimations.m_253186_(9.30626F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.53333F, KeyframeAnimations.m_253186_(10.62446F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.60000F, KeyframeAnimations.m_253186_(13.44813F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.70000F, KeyframeAnimations.m_253186_(17.82632F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.80000F, KeyframeAnimations.m_253186_(22.00281F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.86667F, KeyframeAnimations.m_253186_(24.52250F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.90000F, KeyframeAnimations.m_253186_(25.67434F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.96667F, KeyframeAnimations.m_253186_(27.71939F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.00000F, KeyframeAnimations.m_253186_(28.59534F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.03333F, KeyframeAnimations.m_253186_(29.36232F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.06667F, KeyframeAnimations.m_253186_(30.01179F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.10000F, KeyframeAnimations.m_253186_(30.53428F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.13333F, KeyframeAnimations.m_253186_(30.92052F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.16667F, KeyframeAnimations.m_253186_(31.16044F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.20000F, KeyframeAnimations.m_253186_(31.24296F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.30000F, KeyframeAnimations.m_253186_(31.24296F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.40000F, KeyframeAnimations.m_253186_(31.24296F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.50000F, KeyframeAnimations.m_253186_(31.24296F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.60000F, KeyframeAnimations.m_253186_(31.24296F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.70000F, KeyframeAnimations.m_253186_(31.24296F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.80000F, KeyframeAnimations.m_253186_(31.24296F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.90000F, KeyframeAnimations.m_253186_(31.24296F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.00000F, KeyframeAnimations.m_253186_(31.24296F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.10000F, KeyframeAnimations.m_253186_(31.24296F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.20000F, KeyframeAnimations.m_253186_(31.24296F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.30000F, KeyframeAnimations.m_253186_(31.24296F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.40000F, KeyframeAnimations.m_253186_(31.24296F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_)
        ));
    }

    /**
     * Fixes the right wing at (0, 5, -80), the left wing's pose with the second and third
     * components negated. Two equal keys, at 0 and 2.4, keep it constant.
     */
    private static void addDeathWingRRotation(AnimationDefinition.Builder builder) {
        // Only the sign pattern differs from wing_l. The first component is 0 on both sides, so
        // the mirroring affects just the other two components.
        builder.m_232279_("wing_r", new AnimationChannel(AnimationChannel.Targets.f_232251_,
                new Keyframe(0.00000F, KeyframeAnimations.m_253186_(0.00000F, 5.00000F, -80.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.40000F, KeyframeAnimations.m_253186_(0.00000F, 5.00000F, -80.00000F), AnimationChannel.Interpolations.f_232229_)
        ));
    }

    /**
     * Fixes the right forewing at (0, 5, 172), the sign-flipped twin of the left's (0, -5, -172),
     * for the whole clip.
     */
    private static void addDeathForewingRRotation(AnimationDefinition.Builder builder) {
        // The same two-key, constant layout as the left forewing. Editing only one side's numbers
        // leaves the wings unequal.
        builder.m_232279_("forewing_r", new AnimationChannel(AnimationChannel.Targets.f_232251_,
                new Keyframe(0.00000F, KeyframeAnimations.m_253186_(0.00000F, 5.00000F, 172.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.40000F, KeyframeAnimations.m_253186_(0.00000F, 5.00000F, 172.00000F), AnimationChannel.Interpolations.f_232229_)
        ));
    }

    /**
     * Fixes the right handwing at (0, -10, -170), mirroring the left's (0, 10, 170) on the second
     * and third components.
     */
    private static void addDeathHandwingRRotation(AnimationDefinition.Builder builder) {
        // The last of the six constant wing channels. Like the rest, it has keys only at the
        // clip's ends, 0 and 2.4.
        builder.m_232279_("handwing_r", new AnimationChannel(AnimationChannel.Targets.f_232251_,
                new Keyframe(0.00000F, KeyframeAnimations.m_253186_(0.00000F, -10.00000F, -170.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.40000F, KeyframeAnimations.m_253186_(0.00000F, -10.00000F, -170.00000F), AnimationChannel.Interpolations.f_232229_)
        ));
    }

    /**
     * Gives the right thigh exactly the same keys and values as thigh_l, not a mirrored set.
     * Unlike the wing channels, which flip the sign of their second and third components between
     * sides, the leg channels use the same first-component angles on both sides.
     */
    private static void addDeathThighRRotation(AnimationDefinition.Builder builder) {
        // This is a separate literal copy of the list, so every edit to one thigh has to be
        // repeated on the other to keep both legs moving together. The zero-sum relation with
        // shin_r and foot_r holds here too: at 0.3, 5.96994 - 10.75898 + 4.78904 = 0.
        builder.m_232279_("thigh_r", new AnimationChannel(AnimationChannel.Targets.f_232251_,
                new Keyframe(0.00000F, KeyframeAnimations.m_253186_(0.00000F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.03333F, KeyframeAnimations.m_253186_(0.22962F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.06667F, KeyframeAnimations.m_253186_(0.83446F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.10000F, KeyframeAnimations.m_253186_(1.68395F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.20000F, KeyframeAnimations.m_253186_(4.54382F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.23333F, KeyframeAnimations.m_253186_(5.28437F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.26667F, KeyframeAnimations.m_253186_(5.78526F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.30000F, KeyframeAnimations.m_253186_(5.96994F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.33333F, KeyframeAnimations.m_253186_(6.16326F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.36667F, KeyframeAnimations.m_253186_(6.71700F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.40000F, KeyframeAnimations.m_253186_(7.58414F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.43333F, KeyframeAnimations.m_253186_(8.71331F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.46667F, KeyframeAnimations.m_253186_(10.05373F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.50000F, KeyframeAnimations.m_253186_(11.55703F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.53333F, KeyframeAnimations.m_253186_(13.18144F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.60000F, KeyframeAnimations.m_253186_(16.65446F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.70000F, KeyframeAnimations.m_253186_(22.02882F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.76667F, KeyframeAnimations.m_253186_(25.49849F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.80000F, KeyframeAnimations.m_253186_(27.15546F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.86667F, KeyframeAnimations.m_253186_(30.25482F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.90000F, KeyframeAnimations.m_253186_(31.67467F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.93333F, KeyframeAnimations.m_253186_(32.99388F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.96667F, KeyframeAnimations.m_253186_(34.20215F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.00000F, KeyframeAnimations.m_253186_(35.28796F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.03333F, KeyframeAnimations.m_253186_(36.24059F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.06667F, KeyframeAnimations.m_253186_(37.04881F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.10000F, KeyframeAnimations.m_253186_(37.70016F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.13333F, KeyframeAnimations.m_253186_(38.18234F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.16667F, KeyframeAnimations.m_253186_(38.48216F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.20000F, KeyframeAnimations.m_253186_(38.58536F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.30000F, KeyframeAnimations.m_253186_(38.58536F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.40000F, KeyframeAnimations.m_253186_(38.58536F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.50000F, KeyframeAnimations.m_253186_(38.58536F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.60000F, KeyframeAnimations.m_253186_(38.58536F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.70000F, KeyframeAnimations.m_253186_(38.58536F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.80000F, KeyframeAnimations.m_253186_(38.58536F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.90000F, KeyframeAnimations.m_253186_(38.58536F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.00000F, KeyframeAnimations.m_253186_(38.58536F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.10000F, KeyframeAnimations.m_253186_(38.58536F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.20000F, KeyframeAnimations.m_253186_(38.58536F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.30000F, KeyframeAnimations.m_253186_(38.58536F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.40000F, KeyframeAnimations.m_253186_(38.58536F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_)
        ));
    }

    /**
     * Folds the right shin on its first component with values identical to shin_l, ending at
     * -69.82832 at 1.2 and holding that value until 2.4.
     */
    private static void addDeathShinRRotation(AnimationDefinition.Builder builder) {
        // Carries the same extra keys at 0.16667 and 0.83333 as the left shin. The check at 1.2
        // still balances: 38.58536 - 69.82832 + 31.24296 = 0 with thigh_r and foot_r.
        builder.m_232279_("shin_r", new AnimationChannel(AnimationChannel.Targets.f_232251_,
                new Keyframe(0.00000F, KeyframeAnimations.m_253186_(0.00000F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.03333F, KeyframeAnimations.m_253186_(-0.41296F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.06667F, KeyframeAnimations.m_253186_(-1.50106F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.10000F, KeyframeAnimations.m_253186_(-3.03016F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.16667F, KeyframeAnimations.m_253186_(-6.55466F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.20000F, KeyframeAnimations.m_253186_(-8.18484F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.23333F, KeyframeAnimations.m_253186_(-9.52124F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.26667F, KeyframeAnimations.m_253186_(-10.42550F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.30000F, KeyframeAnimations.m_253186_(-10.75898F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.33333F, KeyframeAnimations.m_253186_(-11.10809F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.36667F, KeyframeAnimations.m_253186_(-12.10831F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.40000F, KeyframeAnimations.m_253186_(-13.67525F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.43333F, KeyframeAnimations.m_253186_(-15.71680F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.46667F, KeyframeAnimations.m_253186_(-18.14181F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.50000F, KeyframeAnimations.m_253186_(-20.86329F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.53333F, KeyframeAnimations.m_253186_(-23.80589F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.60000F, KeyframeAnimations.m_253186_(-30.10259F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.70000F, KeyframeAnimations.m_253186_(-39.85515F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.76667F, KeyframeAnimations.m_253186_(-46.15214F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.80000F, KeyframeAnimations.m_253186_(-49.15827F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.83333F, KeyframeAnimations.m_253186_(-52.03993F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.86667F, KeyframeAnimations.m_253186_(-54.77731F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.90000F, KeyframeAnimations.m_253186_(-57.34901F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.93333F, KeyframeAnimations.m_253186_(-59.73659F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.96667F, KeyframeAnimations.m_253186_(-61.92154F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.00000F, KeyframeAnimations.m_253186_(-63.88329F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.03333F, KeyframeAnimations.m_253186_(-65.60292F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.06667F, KeyframeAnimations.m_253186_(-67.06060F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.10000F, KeyframeAnimations.m_253186_(-68.23444F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.13333F, KeyframeAnimations.m_253186_(-69.10286F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.16667F, KeyframeAnimations.m_253186_(-69.64260F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.20000F, KeyframeAnimations.m_253186_(-69.82832F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.30000F, KeyframeAnimations.m_253186_(-69.82832F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.40000F, KeyframeAnimations.m_253186_(-69.82832F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.50000F, KeyframeAnimations.m_253186_(-69.82832F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.60000F, KeyframeAnimations.m_253186_(-69.82832F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.70000F, KeyframeAnimations.m_253186_(-69.82832F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.80000F, KeyframeAnimations.m_253186_(-69.82832F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.90000F, KeyframeAnimations.m_253186_(-69.82832F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.00000F, KeyframeAnimations.m_253186_(-69.82832F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.10000F, KeyframeAnimations.m_253186_(-69.82832F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.20000F, KeyframeAnimations.m_253186_(-69.82832F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.30000F, KeyframeAnimations.m_253186_(-69.82832F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.40000F, KeyframeAnimations.m_253186_(-69.82832F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_)
        ));
    }

    /**
     * Turns the right foot to 31.24296 by 1.2, the same as the left foot, so it cancels the right
     * thigh and shin just as the left foot does on its side.
     */
    private static void addDeathFootRRotation(AnimationDefinition.Builder builder) {
        // Has the same key times as foot_l, so it also skips 0.76667, 0.83333 and 0.93333. From
        // 1.2 onward, every key repeats the final value.
        builder.m_232279_("foot_r", new AnimationChannel(AnimationChannel.Targets.f_232251_,
                new Keyframe(0.00000F, KeyframeAnimations.m_253186_(0.00000F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.03333F, KeyframeAnimations.m_253186_(0.18333F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.06667F, KeyframeAnimations.m_253186_(0.66660F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.10000F, KeyframeAnimations.m_253186_(1.34620F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.20000F, KeyframeAnimations.m_253186_(3.64102F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.23333F, KeyframeAnimations.m_253186_(4.23688F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.26667F, KeyframeAnimations.m_253186_(4.64024F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.30000F, KeyframeAnimations.m_253186_(4.78904F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.33333F, KeyframeAnimations.m_253186_(4.94483F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.36667F, KeyframeAnimations.m_253186_(5.39131F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.40000F, KeyframeAnimations.m_253186_(6.09111F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.43333F, KeyframeAnimations.m_253186_(7.00350F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.46667F, KeyframeAnimations.m_253186_(8.08808F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.50000F, KeyframeAnimations.m_253186_(9.30626F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.53333F, KeyframeAnimations.m_253186_(10.62446F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.60000F, KeyframeAnimations.m_253186_(13.44813F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.70000F, KeyframeAnimations.m_253186_(17.82632F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.80000F, KeyframeAnimations.m_253186_(22.00281F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.86667F, KeyframeAnimations.m_253186_(24.52250F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.90000F, KeyframeAnimations.m_253186_(25.67434F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.96667F, KeyframeAnimations.m_253186_(27.71939F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.00000F, KeyframeAnimations.m_253186_(28.59534F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.03333F, KeyframeAnimations.m_253186_(29.36232F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.06667F, KeyframeAnimations.m_253186_(30.01179F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.10000F, KeyframeAnimations.m_253186_(30.53428F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.13333F, KeyframeAnimations.m_253186_(30.92052F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.16667F, KeyframeAnimations.m_253186_(31.16044F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.20000F, KeyframeAnimations.m_253186_(31.24296F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.30000F, KeyframeAnimations.m_253186_(31.24296F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.40000F, KeyframeAnimations.m_253186_(31.24296F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.50000F, KeyframeAnimations.m_253186_(31.24296F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.60000F, KeyframeAnimations.m_253186_(31.24296F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.70000F, KeyframeAnimations.m_253186_(31.24296F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.80000F, KeyframeAnimations.m_253186_(31.24296F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.90000F, KeyframeAnimations.m_253186_(31.24296F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.00000F, KeyframeAnimations.m_253186_(31.24296F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.10000F, KeyframeAnimations.m_253186_(31.24296F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.20000F, KeyframeAnimations.m_253186_(31.24296F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.30000F, KeyframeAnimations.m_253186_(31.24296F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.40000F, KeyframeAnimations.m_253186_(31.24296F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_)
        ));
    }

    /**
     * Raises the tail base on its first component by root's curve times -5/4, ending at 10 at 1.2.
     * This is exactly the crest channel with the sign flipped: at 0.3 the crest is -1 and the tail
     * base is 1, and at 0.6 they are -3.33333 and 3.33333.
     */
    private static void addDeathTailBaseRotation(AnimationDefinition.Builder builder) {
        // Uses the same key times as the crest, including the uneven 1.06667 and 1.16667, so the
        // two stay exact opposites at every sample. From 1.2 the value holds at 10 while the
        // segments further down the tail keep moving.
        builder.m_232279_("tail_base", new AnimationChannel(AnimationChannel.Targets.f_232251_,
                new Keyframe(0.00000F, KeyframeAnimations.m_253186_(0.00000F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.03333F, KeyframeAnimations.m_253186_(0.03429F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.10000F, KeyframeAnimations.m_253186_(0.25926F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.20000F, KeyframeAnimations.m_253186_(0.74074F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.26667F, KeyframeAnimations.m_253186_(0.96571F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.30000F, KeyframeAnimations.m_253186_(1.00000F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.33333F, KeyframeAnimations.m_253186_(1.03612F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.40000F, KeyframeAnimations.m_253186_(1.30864F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.43333F, KeyframeAnimations.m_253186_(1.53404F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.50000F, KeyframeAnimations.m_253186_(2.13580F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.60000F, KeyframeAnimations.m_253186_(3.33333F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.70000F, KeyframeAnimations.m_253186_(4.75309F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.80000F, KeyframeAnimations.m_253186_(6.24691F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.90000F, KeyframeAnimations.m_253186_(7.66667F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.00000F, KeyframeAnimations.m_253186_(8.86420F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.06667F, KeyframeAnimations.m_253186_(9.46596F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.10000F, KeyframeAnimations.m_253186_(9.69136F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.16667F, KeyframeAnimations.m_253186_(9.96388F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.20000F, KeyframeAnimations.m_253186_(10.00000F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.30000F, KeyframeAnimations.m_253186_(10.00000F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.40000F, KeyframeAnimations.m_253186_(10.00000F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.50000F, KeyframeAnimations.m_253186_(10.00000F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.60000F, KeyframeAnimations.m_253186_(10.00000F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.70000F, KeyframeAnimations.m_253186_(10.00000F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.80000F, KeyframeAnimations.m_253186_(10.00000F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.90000F, KeyframeAnimations.m_253186_(10.00000F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.00000F, KeyframeAnimations.m_253186_(10.00000F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.10000F, KeyframeAnimations.m_253186_(10.00000F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.20000F, KeyframeAnimations.m_253186_(10.00000F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.30000F, KeyframeAnimations.m_253186_(10.00000F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.40000F, KeyframeAnimations.m_253186_(10.00000F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_)
        ));
    }

    /**
     * Swings the first tail segment for the whole clip on a 4-second cycle. Each key at t + 2.0 is
     * the exact negative of the key at t: 0.14262 at 0 and -0.14262 at 2.0. The third component is
     * always the negative of the first. The first component peaks near ±0.6 and the second near
     * ±1.1.
     */
    private static void addDeathTail1Rotation(AnimationDefinition.Builder builder) {
        // The samples fit x = -0.6·sin(πt/2 - 0.24) and y = -1.1·sin(πt/2 - 0.34). At 1.0 that
        // gives x = -0.6·cos(0.24) = -0.5828 and y = -1.1·cos(0.34) = -1.0370, as listed. Unlike
        // the eased channels, the key at 0 is not zero, so this segment starts the clip already
        // away from zero.
        builder.m_232279_("tail_1", new AnimationChannel(AnimationChannel.Targets.f_232251_,
                new Keyframe(0.00000F, KeyframeAnimations.m_253186_(0.14262F, 0.36684F, -0.14262F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.10000F, KeyframeAnimations.m_253186_(0.04970F, 0.20009F, -0.04970F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.20000F, KeyframeAnimations.m_253186_(-0.04445F, 0.02842F, 0.04445F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.30000F, KeyframeAnimations.m_253186_(-0.13751F, -0.14395F, 0.13751F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.40000F, KeyframeAnimations.m_253186_(-0.22718F, -0.31277F, 0.22718F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.50000F, KeyframeAnimations.m_253186_(-0.31126F, -0.47390F, 0.31126F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.60000F, KeyframeAnimations.m_253186_(-0.38767F, -0.62335F, 0.38767F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.70000F, KeyframeAnimations.m_253186_(-0.45453F, -0.75746F, 0.45453F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.80000F, KeyframeAnimations.m_253186_(-0.51021F, -0.87292F, 0.51021F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.90000F, KeyframeAnimations.m_253186_(-0.55332F, -0.96688F, 0.55332F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.00000F, KeyframeAnimations.m_253186_(-0.58280F, -1.03703F, 0.58280F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.10000F, KeyframeAnimations.m_253186_(-0.59794F, -1.08165F, 0.59794F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.20000F, KeyframeAnimations.m_253186_(-0.59835F, -1.09963F, 0.59835F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.30000F, KeyframeAnimations.m_253186_(-0.58403F, -1.09054F, 0.58403F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.40000F, KeyframeAnimations.m_253186_(-0.55533F, -1.05460F, 0.55533F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.50000F, KeyframeAnimations.m_253186_(-0.51295F, -0.99268F, 0.51295F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.60000F, KeyframeAnimations.m_253186_(-0.45795F, -0.90633F, 0.45795F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.70000F, KeyframeAnimations.m_253186_(-0.39166F, -0.79765F, 0.39166F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.80000F, KeyframeAnimations.m_253186_(-0.31574F, -0.66934F, 0.31574F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.90000F, KeyframeAnimations.m_253186_(-0.23204F, -0.52455F, 0.23204F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.00000F, KeyframeAnimations.m_253186_(-0.14262F, -0.36684F, 0.14262F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.10000F, KeyframeAnimations.m_253186_(-0.04970F, -0.20009F, 0.04970F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.20000F, KeyframeAnimations.m_253186_(0.04445F, -0.02842F, -0.04445F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.30000F, KeyframeAnimations.m_253186_(0.13751F, 0.14395F, -0.13751F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.40000F, KeyframeAnimations.m_253186_(0.22718F, 0.31277F, -0.22718F), AnimationChannel.Interpolations.f_232229_)
        ));
    }

    /**
     * Has the same second and third components as tail_1 at every time, with the first component
     * doubled: 2 × 0.14262 = 0.28524 at 0, and 2 × -0.59835 = -1.19670 at 1.2. Its first component
     * therefore swings between about ±1.2.
     */
    private static void addDeathTailTip1Rotation(AnimationDefinition.Builder builder) {
        // Keyed every 0.1 from 0 to 2.4, like its segment, and the half-period sign flip carries
        // over, so the value at 2.0 is -0.28524. An edit to tail_1 needs the matching edit here,
        // or the doubled-first-component relation between the pair breaks.
        builder.m_232279_("tail_tip_1", new AnimationChannel(AnimationChannel.Targets.f_232251_,
                new Keyframe(0.00000F, KeyframeAnimations.m_253186_(0.28524F, 0.36684F, -0.14262F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.10000F, KeyframeAnimations.m_253186_(0.09939F, 0.20009F, -0.04970F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.20000F, KeyframeAnimations.m_253186_(-0.08891F, 0.02842F, 0.04445F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.30000F, KeyframeAnimations.m_253186_(-0.27502F, -0.14395F, 0.13751F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.40000F, KeyframeAnimations.m_253186_(-0.45436F, -0.31277F, 0.22718F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.50000F, KeyframeAnimations.m_253186_(-0.62251F, -0.47390F, 0.31126F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.60000F, KeyframeAnimations.m_253186_(-0.77533F, -0.62335F, 0.38767F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.70000F, KeyframeAnimations.m_253186_(-0.90906F, -0.75746F, 0.45453F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.80000F, KeyframeAnimations.m_253186_(-1.02041F, -0.87292F, 0.51021F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.90000F, KeyframeAnimations.m_253186_(-1.10663F, -0.96688F, 0.55332F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.00000F, KeyframeAnimations.m_253186_(-1.16561F, -1.03703F, 0.58280F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.10000F, KeyframeAnimations.m_253186_(-1.19588F, -1.08165F, 0.59794F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.20000F, KeyframeAnimations.m_253186_(-1.19670F, -1.09963F, 0.59835F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.30000F, KeyframeAnimations.m_253186_(-1.16806F, -1.09054F, 0.58403F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.40000F, KeyframeAnimations.m_253186_(-1.11066F, -1.05460F, 0.55533F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.50000F, KeyframeAnimations.m_253186_(-1.02590F, -0.99268F, 0.51295F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.60000F, KeyframeAnimations.m_253186_(-0.91589F, -0.90633F, 0.45795F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.70000F, KeyframeAnimations.m_253186_(-0.78333F, -0.79765F, 0.39166F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.80000F, KeyframeAnimations.m_253186_(-0.63147F, -0.66934F, 0.31574F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.90000F, KeyframeAnimations.m_253186_(-0.46407F, -0.52455F, 0.23204F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.00000F, KeyframeAnimations.m_253186_(-0.28524F, -0.36684F, 0.14262F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.10000F, KeyframeAnimations.m_253186_(-0.09939F, -0.20009F, 0.04970F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.20000F, KeyframeAnimations.m_253186_(0.08891F, -0.02842F, -0.04445F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.30000F, KeyframeAnimations.m_253186_(0.27502F, 0.14395F, -0.13751F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.40000F, KeyframeAnimations.m_253186_(0.45436F, 0.31277F, -0.22718F), AnimationChannel.Interpolations.f_232229_)
        ));
    }

    /**
     * Follows the same cycle, amplitudes and x/z relation as tail_1, but further along its phase.
     * Its first component fits the same sine with the offset grown from 0.24 to 0.48, and its
     * second with the offset grown from 0.34 to 0.68. At 0 this gives 0.6·sin(0.48) = 0.27707 and
     * 1.1·sin(0.68) = 0.69167, as listed.
     */
    private static void addDeathTail2Rotation(AnimationDefinition.Builder builder) {
        // Each later segment adds the same offsets again: 0.24 for the first component and 0.34
        // for the second. In time, 0.24 / (π/2) ≈ 0.15, so each segment's first component trails
        // the previous segment's by about 0.15. The sign flip at 2.0 still holds, for example
        // 0.27707 at 0 and -0.27707 at 2.0.
        builder.m_232279_("tail_2", new AnimationChannel(AnimationChannel.Targets.f_232251_,
                new Keyframe(0.00000F, KeyframeAnimations.m_253186_(0.27707F, 0.69167F, -0.27707F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.10000F, KeyframeAnimations.m_253186_(0.19040F, 0.54935F, -0.19040F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.20000F, KeyframeAnimations.m_253186_(0.09905F, 0.39351F, -0.09905F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.30000F, KeyframeAnimations.m_253186_(0.00526F, 0.22797F, -0.00526F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.40000F, KeyframeAnimations.m_253186_(-0.08867F, 0.05682F, 0.08867F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.50000F, KeyframeAnimations.m_253186_(-0.18040F, -0.11572F, 0.18040F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.60000F, KeyframeAnimations.m_253186_(-0.26770F, -0.28542F, 0.26770F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.70000F, KeyframeAnimations.m_253186_(-0.34840F, -0.44809F, 0.34840F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.80000F, KeyframeAnimations.m_253186_(-0.42053F, -0.59973F, 0.42053F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.90000F, KeyframeAnimations.m_253186_(-0.48230F, -0.73660F, 0.48230F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.00000F, KeyframeAnimations.m_253186_(-0.53220F, -0.85533F, 0.53220F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.10000F, KeyframeAnimations.m_253186_(-0.56899F, -0.95300F, 0.56899F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.20000F, KeyframeAnimations.m_253186_(-0.59177F, -1.02721F, 0.59177F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.30000F, KeyframeAnimations.m_253186_(-0.59998F, -1.07612F, 0.59998F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.40000F, KeyframeAnimations.m_253186_(-0.59341F, -1.09853F, 0.59341F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.50000F, KeyframeAnimations.m_253186_(-0.57224F, -1.09390F, 0.57224F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.60000F, KeyframeAnimations.m_253186_(-0.53697F, -1.06233F, 0.53697F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.70000F, KeyframeAnimations.m_253186_(-0.48848F, -1.00460F, 0.48848F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.80000F, KeyframeAnimations.m_253186_(-0.42796F, -0.92213F, 0.42796F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.90000F, KeyframeAnimations.m_253186_(-0.35691F, -0.81696F, 0.35691F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.00000F, KeyframeAnimations.m_253186_(-0.27707F, -0.69167F, 0.27707F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.10000F, KeyframeAnimations.m_253186_(-0.19040F, -0.54935F, 0.19040F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.20000F, KeyframeAnimations.m_253186_(-0.09905F, -0.39351F, 0.09905F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.30000F, KeyframeAnimations.m_253186_(-0.00526F, -0.22797F, 0.00526F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.40000F, KeyframeAnimations.m_253186_(0.08867F, -0.05682F, -0.08867F), AnimationChannel.Interpolations.f_232229_)
        ));
    }

    /**
     * Pairs with tail_2: the second and third components are copied, and the first is doubled. At
     * 0, 2 × 0.27707 = 0.55414; at 1.3, where tail_2 is near its low point at -0.59998, the tip is
     * -1.19995.
     */
    private static void addDeathTailTip2Rotation(AnimationDefinition.Builder builder) {
        // Keyed every 0.1 like its segment. Because every value is derived from tail_2's at the
        // same time, the two lists have to be changed together to keep the tip in proportion.
        builder.m_232279_("tail_tip_2", new AnimationChannel(AnimationChannel.Targets.f_232251_,
                new Keyframe(0.00000F, KeyframeAnimations.m_253186_(0.55414F, 0.69167F, -0.27707F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.10000F, KeyframeAnimations.m_253186_(0.38080F, 0.54935F, -0.19040F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.20000F, KeyframeAnimations.m_253186_(0.19810F, 0.39351F, -0.09905F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.30000F, KeyframeAnimations.m_253186_(0.01051F, 0.22797F, -0.00526F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.40000F, KeyframeAnimations.m_253186_(-0.17733F, 0.05682F, 0.08867F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.50000F, KeyframeAnimations.m_253186_(-0.36081F, -0.11572F, 0.18040F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.60000F, KeyframeAnimations.m_253186_(-0.53540F, -0.28542F, 0.26770F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.70000F, KeyframeAnimations.m_253186_(-0.69681F, -0.44809F, 0.34840F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.80000F, KeyframeAnimations.m_253186_(-0.84106F, -0.59973F, 0.42053F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.90000F, KeyframeAnimations.m_253186_(-0.96460F, -0.73660F, 0.48230F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.00000F, KeyframeAnimations.m_253186_(-1.06439F, -0.85533F, 0.53220F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.10000F, KeyframeAnimations.m_253186_(-1.13798F, -0.95300F, 0.56899F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.20000F, KeyframeAnimations.m_253186_(-1.18354F, -1.02721F, 0.59177F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.30000F, KeyframeAnimations.m_253186_(-1.19995F, -1.07612F, 0.59998F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.40000F, KeyframeAnimations.m_253186_(-1.18683F, -1.09853F, 0.59341F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.50000F, KeyframeAnimations.m_253186_(-1.14447F, -1.09390F, 0.57224F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.60000F, KeyframeAnimations.m_253186_(-1.07394F, -1.06233F, 0.53697F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.70000F, KeyframeAnimations.m_253186_(-0.97696F, -1.00460F, 0.48848F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.80000F, KeyframeAnimations.m_253186_(-0.85593F, -0.92213F, 0.42796F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.90000F, KeyframeAnimations.m_253186_(-0.71382F, -0.81696F, 0.35691F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.00000F, KeyframeAnimations.m_253186_(-0.55414F, -0.69167F, 0.27707F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.10000F, KeyframeAnimations.m_253186_(-0.38080F, -0.54935F, 0.19040F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.20000F, KeyframeAnimations.m_253186_(-0.19810F, -0.39351F, 0.09905F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.30000F, KeyframeAnimations.m_253186_(-0.01051F, -0.22797F, 0.00526F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.40000F, KeyframeAnimations.m_253186_(0.17733F, -0.05682F, -0.08867F), AnimationChannel.Interpolations.f_232229_)
        ));
    }

    /**
     * Third segment, with offsets of 0.72 on the first component and 1.02 on the second. At 0,
     * 0.6·sin(0.72) = 0.39563 and 1.1·sin(1.02) = 0.93732, as listed. Its first component reaches
     * its low point of about -0.6 near 1.5, later than tail_2 does.
     */
    private static void addDeathTail3Rotation(AnimationDefinition.Builder builder) {
        // The third component again equals minus the first at every key, for example -0.39563 at 0
        // and 0.59872 at 1.5. From 2.0 on, the values repeat those at 0 to 0.4 with every sign
        // flipped.
        builder.m_232279_("tail_3", new AnimationChannel(AnimationChannel.Targets.f_232251_,
                new Keyframe(0.00000F, KeyframeAnimations.m_253186_(0.39563F, 0.93732F, -0.39563F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.10000F, KeyframeAnimations.m_253186_(0.32019F, 0.83572F, -0.32019F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.20000F, KeyframeAnimations.m_253186_(0.23687F, 0.71354F, -0.23687F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.30000F, KeyframeAnimations.m_253186_(0.14772F, 0.57379F, -0.14772F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.40000F, KeyframeAnimations.m_253186_(0.05493F, 0.41992F, -0.05493F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.50000F, KeyframeAnimations.m_253186_(-0.03921F, 0.25570F, 0.03921F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.60000F, KeyframeAnimations.m_253186_(-0.13239F, 0.08519F, 0.13239F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.70000F, KeyframeAnimations.m_253186_(-0.22231F, -0.08742F, 0.22231F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.80000F, KeyframeAnimations.m_253186_(-0.30675F, -0.25788F, 0.30675F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.90000F, KeyframeAnimations.m_253186_(-0.38364F, -0.42199F, 0.38364F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.00000F, KeyframeAnimations.m_253186_(-0.45108F, -0.57570F, 0.45108F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.10000F, KeyframeAnimations.m_253186_(-0.50742F, -0.71524F, 0.50742F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.20000F, KeyframeAnimations.m_253186_(-0.55126F, -0.83717F, 0.55126F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.30000F, KeyframeAnimations.m_253186_(-0.58153F, -0.93849F, 0.58153F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.40000F, KeyframeAnimations.m_253186_(-0.59748F, -1.01670F, 0.59748F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.50000F, KeyframeAnimations.m_253186_(-0.59872F, -1.06987F, 0.59872F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.60000F, KeyframeAnimations.m_253186_(-0.58521F, -1.09670F, 0.58521F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.70000F, KeyframeAnimations.m_253186_(-0.55730F, -1.09652F, 0.55730F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.80000F, KeyframeAnimations.m_253186_(-0.51566F, -1.06935F, 0.51566F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.90000F, KeyframeAnimations.m_253186_(-0.46132F, -1.01584F, 0.46132F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.00000F, KeyframeAnimations.m_253186_(-0.39563F, -0.93732F, 0.39563F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.10000F, KeyframeAnimations.m_253186_(-0.32019F, -0.83572F, 0.32019F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.20000F, KeyframeAnimations.m_253186_(-0.23687F, -0.71354F, 0.23687F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.30000F, KeyframeAnimations.m_253186_(-0.14772F, -0.57379F, 0.14772F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.40000F, KeyframeAnimations.m_253186_(-0.05493F, -0.41992F, 0.05493F), AnimationChannel.Interpolations.f_232229_)
        ));
    }

    /**
     * Doubles tail_3's first component and copies the rest. At 0, 2 × 0.39563 = 0.79126; at 1.5, 2
     * × -0.59872 = -1.19743 (after rounding), close to the tips' limit of about ±1.2.
     */
    private static void addDeathTailTip3Rotation(AnimationDefinition.Builder builder) {
        // At 2.4 the value is (-0.10986, -0.41992, 0.05493), not the starting pose, so this
        // channel, like every tail channel, ends mid-swing.
        builder.m_232279_("tail_tip_3", new AnimationChannel(AnimationChannel.Targets.f_232251_,
                new Keyframe(0.00000F, KeyframeAnimations.m_253186_(0.79126F, 0.93732F, -0.39563F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.10000F, KeyframeAnimations.m_253186_(0.64039F, 0.83572F, -0.32019F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.20000F, KeyframeAnimations.m_253186_(0.47375F, 0.71354F, -0.23687F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.30000F, KeyframeAnimations.m_253186_(0.29544F, 0.57379F, -0.14772F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.40000F, KeyframeAnimations.m_253186_(0.10986F, 0.41992F, -0.05493F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.50000F, KeyframeAnimations.m_253186_(-0.07842F, 0.25570F, 0.03921F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.60000F, KeyframeAnimations.m_253186_(-0.26478F, 0.08519F, 0.13239F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.70000F, KeyframeAnimations.m_253186_(-0.44461F, -0.08742F, 0.22231F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.80000F, KeyframeAnimations.m_253186_(-0.61350F, -0.25788F, 0.30675F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.90000F, KeyframeAnimations.m_253186_(-0.76728F, -0.42199F, 0.38364F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.00000F, KeyframeAnimations.m_253186_(-0.90217F, -0.57570F, 0.45108F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.10000F, KeyframeAnimations.m_253186_(-1.01484F, -0.71524F, 0.50742F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.20000F, KeyframeAnimations.m_253186_(-1.10252F, -0.83717F, 0.55126F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.30000F, KeyframeAnimations.m_253186_(-1.16306F, -0.93849F, 0.58153F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.40000F, KeyframeAnimations.m_253186_(-1.19496F, -1.01670F, 0.59748F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.50000F, KeyframeAnimations.m_253186_(-1.19743F, -1.06987F, 0.59872F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.60000F, KeyframeAnimations.m_253186_(-1.17042F, -1.09670F, 0.58521F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.70000F, KeyframeAnimations.m_253186_(-1.11459F, -1.09652F, 0.55730F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.80000F, KeyframeAnimations.m_253186_(-1.03132F, -1.06935F, 0.51566F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.90000F, KeyframeAnimations.m_253186_(-0.92265F, -1.01584F, 0.46132F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.00000F, KeyframeAnimations.m_253186_(-0.79126F, -0.93732F, 0.39563F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.10000F, KeyframeAnimations.m_253186_(-0.64039F, -0.83572F, 0.32019F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.20000F, KeyframeAnimations.m_253186_(-0.47375F, -0.71354F, 0.23687F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.30000F, KeyframeAnimations.m_253186_(-0.29544F, -0.57379F, 0.14772F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.40000F, KeyframeAnimations.m_253186_(-0.10986F, -0.41992F, 0.05493F), AnimationChannel.Interpolations.f_232229_)
        ));
    }

    /**
     * Fourth segment, with offsets of 0.96 and 1.36. At 0, 0.6·sin(0.96) = 0.49151 and
     * 1.1·sin(1.36) = 1.07565. Its first component reaches its low point of about -0.6 near 1.6
     * (-0.59991), one step later than tail_3.
     */
    private static void addDeathTail4Rotation(AnimationDefinition.Builder builder) {
        // Sampled every 0.1. The second component's lowest listed value, -1.09841 at 1.9, sits
        // just short of the 1.1 amplitude because the true minimum falls between keys.
        builder.m_232279_("tail_4", new AnimationChannel(AnimationChannel.Targets.f_232251_,
                new Keyframe(0.00000F, KeyframeAnimations.m_253186_(0.49151F, 1.07565F, -0.49151F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.10000F, KeyframeAnimations.m_253186_(0.43163F, 1.02640F, -0.43163F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.20000F, KeyframeAnimations.m_253186_(0.36112F, 0.95188F, -0.36112F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.30000F, KeyframeAnimations.m_253186_(0.28172F, 0.85392F, -0.28172F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.40000F, KeyframeAnimations.m_253186_(0.19538F, 0.73493F, -0.19538F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.50000F, KeyframeAnimations.m_253186_(0.10423F, 0.59785F, -0.10423F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.60000F, KeyframeAnimations.m_253186_(0.01051F, 0.44605F, -0.01051F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.70000F, KeyframeAnimations.m_253186_(-0.08346F, 0.28326F, 0.08346F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.80000F, KeyframeAnimations.m_253186_(-0.17538F, 0.11350F, 0.17538F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.90000F, KeyframeAnimations.m_253186_(-0.26299F, -0.05906F, 0.26299F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.00000F, KeyframeAnimations.m_253186_(-0.34411F, -0.23016F, 0.34411F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.10000F, KeyframeAnimations.m_253186_(-0.41677F, -0.39560F, 0.41677F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.20000F, KeyframeAnimations.m_253186_(-0.47916F, -0.55129F, 0.47916F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.30000F, KeyframeAnimations.m_253186_(-0.52975F, -0.69341F, 0.52975F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.40000F, KeyframeAnimations.m_253186_(-0.56730F, -0.81846F, 0.56730F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.50000F, KeyframeAnimations.m_253186_(-0.59088F, -0.92335F, 0.59088F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.60000F, KeyframeAnimations.m_253186_(-0.59991F, -1.00551F, 0.59991F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.70000F, KeyframeAnimations.m_253186_(-0.59417F, -1.06290F, 0.59417F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.80000F, KeyframeAnimations.m_253186_(-0.57379F, -1.09413F, 0.57379F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.90000F, KeyframeAnimations.m_253186_(-0.53929F, -1.09841F, 0.53929F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.00000F, KeyframeAnimations.m_253186_(-0.49151F, -1.07565F, 0.49151F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.10000F, KeyframeAnimations.m_253186_(-0.43163F, -1.02640F, 0.43163F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.20000F, KeyframeAnimations.m_253186_(-0.36112F, -0.95188F, 0.36112F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.30000F, KeyframeAnimations.m_253186_(-0.28172F, -0.85392F, 0.28172F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.40000F, KeyframeAnimations.m_253186_(-0.19538F, -0.73493F, 0.19538F), AnimationChannel.Interpolations.f_232229_)
        ));
    }

    /**
     * Doubles tail_4's first component and copies the rest. At 0, 2 × 0.49151 = 0.98302, listed as
     * 0.98303 after rounding; at 1.6 the tip is -1.19982.
     */
    private static void addDeathTailTip4Rotation(AnimationDefinition.Builder builder) {
        // The sign flip after 2.0 holds here as well: 0.98303 at 0 and -0.98303 at 2.0. Keep it if
        // the list is extended, or the cycle stops matching its segment.
        builder.m_232279_("tail_tip_4", new AnimationChannel(AnimationChannel.Targets.f_232251_,
                new Keyframe(0.00000F, KeyframeAnimations.m_253186_(0.98303F, 1.07565F, -0.49151F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.10000F, KeyframeAnimations.m_253186_(0.86327F, 1.02640F, -0.43163F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.20000F, KeyframeAnimations.m_253186_(0.72224F, 0.95188F, -0.36112F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.30000F, KeyframeAnimations.m_253186_(0.56344F, 0.85392F, -0.28172F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.40000F, KeyframeAnimations.m_253186_(0.39076F, 0.73493F, -0.19538F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.50000F, KeyframeAnimations.m_253186_(0.20846F, 0.59785F, -0.10423F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.60000F, KeyframeAnimations.m_253186_(0.02103F, 0.44605F, -0.01051F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.70000F, KeyframeAnimations.m_253186_(-0.16693F, 0.28326F, 0.08346F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.80000F, KeyframeAnimations.m_253186_(-0.35077F, 0.11350F, 0.17538F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.90000F, KeyframeAnimations.m_253186_(-0.52597F, -0.05906F, 0.26299F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.00000F, KeyframeAnimations.m_253186_(-0.68822F, -0.23016F, 0.34411F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.10000F, KeyframeAnimations.m_253186_(-0.83353F, -0.39560F, 0.41677F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.20000F, KeyframeAnimations.m_253186_(-0.95831F, -0.55129F, 0.47916F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.30000F, KeyframeAnimations.m_253186_(-1.05950F, -0.69341F, 0.52975F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.40000F, KeyframeAnimations.m_253186_(-1.13460F, -0.81846F, 0.56730F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.50000F, KeyframeAnimations.m_253186_(-1.18175F, -0.92335F, 0.59088F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.60000F, KeyframeAnimations.m_253186_(-1.19982F, -1.00551F, 0.59991F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.70000F, KeyframeAnimations.m_253186_(-1.18833F, -1.06290F, 0.59417F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.80000F, KeyframeAnimations.m_253186_(-1.14759F, -1.09413F, 0.57379F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.90000F, KeyframeAnimations.m_253186_(-1.07859F, -1.09841F, 0.53929F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.00000F, KeyframeAnimations.m_253186_(-0.98303F, -1.07565F, 0.49151F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.10000F, KeyframeAnimations.m_253186_(-0.86327F, -1.02640F, 0.43163F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.20000F, KeyframeAnimations.m_253186_(-0.72224F, -0.95188F, 0.36112F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.30000F, KeyframeAnimations.m_253186_(-0.56344F, -0.85392F, 0.28172F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.40000F, KeyframeAnimations.m_253186_(-0.39076F, -0.73493F, 0.19538F), AnimationChannel.Interpolations.f_232229_)
        ));
    }

    /**
     * Last segment, with offsets of 1.20 and 1.70. At 0, 0.6·sin(1.2) = 0.55922 and 1.1·sin(1.7) =
     * 1.09083. Because the second offset is past π/2, its second component still rises at first,
     * to 1.09957 at 0.1, before falling.
     */
    private static void addDeathTail5Rotation(AnimationDefinition.Builder builder) {
        // This segment's first component trails tail_1's by about 4 × 0.15 = 0.61. Its low point
        // near -0.6 comes at about 1.8 (-0.59904), and at 2.4 the channel ends at (-0.32463,
        // -0.96581, 0.32463).
        builder.m_232279_("tail_5", new AnimationChannel(AnimationChannel.Targets.f_232251_,
                new Keyframe(0.00000F, KeyframeAnimations.m_253186_(0.55922F, 1.09083F, -0.55922F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.10000F, KeyframeAnimations.m_253186_(0.51833F, 1.09957F, -0.51833F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.20000F, KeyframeAnimations.m_253186_(0.46467F, 1.08124F, -0.46467F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.30000F, KeyframeAnimations.m_253186_(0.39957F, 1.03628F, -0.39957F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.40000F, KeyframeAnimations.m_253186_(0.32463F, 0.96581F, -0.32463F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.50000F, KeyframeAnimations.m_253186_(0.24170F, 0.87155F, -0.24170F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.60000F, KeyframeAnimations.m_253186_(0.15281F, 0.75584F, -0.15281F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.70000F, KeyframeAnimations.m_253186_(0.06016F, 0.62151F, -0.06016F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.80000F, KeyframeAnimations.m_253186_(-0.03396F, 0.47188F, 0.03396F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.90000F, KeyframeAnimations.m_253186_(-0.12726F, 0.31063F, 0.12726F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.00000F, KeyframeAnimations.m_253186_(-0.21741F, 0.14173F, 0.21741F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.10000F, KeyframeAnimations.m_253186_(-0.30222F, -0.03066F, 0.30222F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.20000F, KeyframeAnimations.m_253186_(-0.37958F, -0.20229F, 0.37958F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.30000F, KeyframeAnimations.m_253186_(-0.44760F, -0.36895F, 0.44760F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.40000F, KeyframeAnimations.m_253186_(-0.50460F, -0.52651F, 0.50460F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.50000F, KeyframeAnimations.m_253186_(-0.54917F, -0.67112F, 0.54917F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.60000F, KeyframeAnimations.m_253186_(-0.58021F, -0.79919F, 0.58021F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.70000F, KeyframeAnimations.m_253186_(-0.59698F, -0.90759F, 0.59698F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.80000F, KeyframeAnimations.m_253186_(-0.59904F, -0.99365F, 0.59904F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.90000F, KeyframeAnimations.m_253186_(-0.58635F, -1.05523F, 0.58635F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.00000F, KeyframeAnimations.m_253186_(-0.55922F, -1.09083F, 0.55922F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.10000F, KeyframeAnimations.m_253186_(-0.51833F, -1.09957F, 0.51833F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.20000F, KeyframeAnimations.m_253186_(-0.46467F, -1.08124F, 0.46467F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.30000F, KeyframeAnimations.m_253186_(-0.39957F, -1.03628F, 0.39957F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.40000F, KeyframeAnimations.m_253186_(-0.32463F, -0.96581F, 0.32463F), AnimationChannel.Interpolations.f_232229_)
        ));
    }

    /**
     * The last channel: tail_5 with its first component doubled. At 0, 2 × 0.55922 = 1.11844,
     * listed as 1.11845 after rounding, which makes it the tail channel with the largest starting
     * first component.
     */
    private static void addDeathTailTip5Rotation(AnimationDefinition.Builder builder) {
        // Like every tail channel, it is keyed every 0.1 from 0 to 2.4 and flips sign after 2.0,
        // for example 1.11845 at 0 and -1.11845 at 2.0. Its last key, at 2.4, agrees with the 2.4F
        // clip length set in createDeath.
        builder.m_232279_("tail_tip_5", new AnimationChannel(AnimationChannel.Targets.f_232251_,
                new Keyframe(0.00000F, KeyframeAnimations.m_253186_(1.11845F, 1.09083F, -0.55922F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.10000F, KeyframeAnimations.m_253186_(1.03665F, 1.09957F, -0.51833F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.20000F, KeyframeAnimations.m_253186_(0.92934F, 1.08124F, -0.46467F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.30000F, KeyframeAnimations.m_253186_(0.79914F, 1.03628F, -0.39957F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.40000F, KeyframeAnimations.m_253186_(0.64926F, 0.96581F, -0.32463F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.50000F, KeyframeAnimations.m_253186_(0.48339F, 0.87155F, -0.24170F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.60000F, KeyframeAnimations.m_253186_(0.30562F, 0.75584F, -0.15281F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.70000F, KeyframeAnimations.m_253186_(0.12033F, 0.62151F, -0.06016F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.80000F, KeyframeAnimations.m_253186_(-0.06793F, 0.47188F, 0.03396F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.90000F, KeyframeAnimations.m_253186_(-0.25451F, 0.31063F, 0.12726F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.00000F, KeyframeAnimations.m_253186_(-0.43483F, 0.14173F, 0.21741F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.10000F, KeyframeAnimations.m_253186_(-0.60444F, -0.03066F, 0.30222F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.20000F, KeyframeAnimations.m_253186_(-0.75917F, -0.20229F, 0.37958F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.30000F, KeyframeAnimations.m_253186_(-0.89520F, -0.36895F, 0.44760F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.40000F, KeyframeAnimations.m_253186_(-1.00919F, -0.52651F, 0.50460F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.50000F, KeyframeAnimations.m_253186_(-1.09833F, -0.67112F, 0.54917F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.60000F, KeyframeAnimations.m_253186_(-1.16043F, -0.79919F, 0.58021F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.70000F, KeyframeAnimations.m_253186_(-1.19395F, -0.90759F, 0.59698F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.80000F, KeyframeAnimations.m_253186_(-1.19808F, -0.99365F, 0.59904F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.90000F, KeyframeAnimations.m_253186_(-1.17270F, -1.05523F, 0.58635F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.00000F, KeyframeAnimations.m_253186_(-1.11845F, -1.09083F, 0.55922F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.10000F, KeyframeAnimations.m_253186_(-1.03665F, -1.09957F, 0.51833F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.20000F, KeyframeAnimations.m_253186_(-0.92934F, -1.08124F, 0.46467F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.30000F, KeyframeAnimations.m_253186_(-0.79914F, -1.03628F, 0.39957F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.40000F, KeyframeAnimations.m_253186_(-0.64926F, -0.96581F, 0.32463F), AnimationChannel.Interpolations.f_232229_)
        ));
    }
}
