package com.teldavo.cultivation.client.model;

import net.minecraft.client.animation.AnimationChannel;
import net.minecraft.client.animation.AnimationDefinition;
import net.minecraft.client.animation.Keyframe;
import net.minecraft.client.animation.KeyframeAnimations;

/**
 * This class holds the keyframe tables for the tail_3, tail_4 and fin_l channels. Each helper adds
 * one channel to the builder it is given and keeps no state of its own. The string passed with
 * each channel names the model part it drives, so it must match that part's name exactly. All
 * three channels share the 3.2-second cycle, so they stay in phase only while their keyframe times
 * stay identical.
 */
public final class JiaorenFemaleGlideAnimations {

    /**
     * Each of the 33 keyframes is 0.1 seconds apart, from 0.0 to 3.2, making one full cycle of 3.2
     * seconds. Every component is odd across half a cycle: the value at t + 1.6 is the negation of
     * the value at t. For example, 4.674469 at 0.0 becomes -4.674469 at 1.6, and 0.097545 at 0.1
     * becomes -0.097545 at 1.7. The third component is 0.5 * sin(2π·t / 3.2). It peaks at +0.5 at
     * 0.8 and -0.5 at 2.4, and at 0.4 it is 0.5 * sin(π/4) = 0.353553. Changing one keyframe alone
     * breaks that symmetry and makes the swing uneven.
     */
    private static void addGlideTail3Rotation(AnimationDefinition.Builder builder) {
        // The keyframe at 3.2 repeats the one at 0.0, so wrapping from the end back to the start
        // adds no jump. If the period changes, every time and the closing keyframe must change
        // together.
        builder.m_232279_("tail_3", new AnimationChannel(AnimationChannel.Targets.f_232251_,
            new Keyframe[]{
                new Keyframe(0.0F, KeyframeAnimations.m_253186_(4.674469F, 0.359098F, 0.000000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.1F, KeyframeAnimations.m_253186_(4.797410F, 0.347230F, 0.097545F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.2F, KeyframeAnimations.m_253186_(4.735989F, 0.322018F, 0.191342F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.3F, KeyframeAnimations.m_253186_(4.492567F, 0.284431F, 0.277785F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.4F, KeyframeAnimations.m_253186_(4.076498F, 0.235914F, 0.353553F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.5F, KeyframeAnimations.m_253186_(3.503771F, 0.178331F, 0.415735F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.6F, KeyframeAnimations.m_253186_(2.796397F, 0.113894F, 0.461940F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.7F, KeyframeAnimations.m_253186_(1.981559F, 0.045081F, 0.490393F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.8F, KeyframeAnimations.m_253186_(1.090570F, -0.025465F, 0.500000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.9F, KeyframeAnimations.m_253186_(0.157671F, -0.095033F, 0.490393F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.0F, KeyframeAnimations.m_253186_(-0.781286F, -0.160948F, 0.461940F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.1F, KeyframeAnimations.m_253186_(-1.690220F, -0.220678F, 0.415735F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.2F, KeyframeAnimations.m_253186_(-2.534199F, -0.271928F, 0.353553F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.3F, KeyframeAnimations.m_253186_(-3.280790F, -0.312727F, 0.277785F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.4F, KeyframeAnimations.m_253186_(-3.901303F, -0.341509F, 0.191342F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.5F, KeyframeAnimations.m_253186_(-4.371890F, -0.357166F, 0.097545F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.6F, KeyframeAnimations.m_253186_(-4.674469F, -0.359098F, 0.000000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.7F, KeyframeAnimations.m_253186_(-4.797410F, -0.347230F, -0.097545F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.8F, KeyframeAnimations.m_253186_(-4.735989F, -0.322018F, -0.191342F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.9F, KeyframeAnimations.m_253186_(-4.492567F, -0.284431F, -0.277785F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.0F, KeyframeAnimations.m_253186_(-4.076498F, -0.235914F, -0.353553F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.1F, KeyframeAnimations.m_253186_(-3.503771F, -0.178331F, -0.415735F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.2F, KeyframeAnimations.m_253186_(-2.796397F, -0.113894F, -0.461940F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.3F, KeyframeAnimations.m_253186_(-1.981559F, -0.045081F, -0.490393F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.4F, KeyframeAnimations.m_253186_(-1.090570F, 0.025465F, -0.500000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.5F, KeyframeAnimations.m_253186_(-0.157671F, 0.095033F, -0.490393F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.6F, KeyframeAnimations.m_253186_(0.781286F, 0.160948F, -0.461940F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.7F, KeyframeAnimations.m_253186_(1.690220F, 0.220678F, -0.415735F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.8F, KeyframeAnimations.m_253186_(2.534199F, 0.271928F, -0.353553F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.9F, KeyframeAnimations.m_253186_(3.280790F, 0.312727F, -0.277785F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.0F, KeyframeAnimations.m_253186_(3.901303F, 0.341509F, -0.191342F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.1F, KeyframeAnimations.m_253186_(4.371890F, 0.357166F, -0.097545F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.2F, KeyframeAnimations.m_253186_(4.674469F, 0.359098F, 0.000000F), AnimationChannel.Interpolations.f_232229_)
            }));
    }

    /**
     * This channel follows the same 3.2-second cycle as tail_3 but trails it and swings wider. Its
     * first component peaks near 0.4 at 5.994244, where tail_3 peaks near 0.1 at 4.797410, so the
     * motion travels down the tail. Each value at time t is negated at t + 1.6, for example
     * 4.052779 at 0.0 and -4.052779 at 1.6. The third component is the same 0.5 * sin(2π·t / 3.2)
     * wave that tail_3 uses.
     */
    private static void addGlideTail4Rotation(AnimationDefinition.Builder builder) {
        // The last keyframe equals the first, so the loop point is seamless. Retiming or adding
        // keyframes here without doing the same in tail_3 breaks the lag between the two segments.
        builder.m_232279_("tail_4", new AnimationChannel(AnimationChannel.Targets.f_232251_,
            new Keyframe[]{
                new Keyframe(0.0F, KeyframeAnimations.m_253186_(4.052779F, 0.327347F, 0.000000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.1F, KeyframeAnimations.m_253186_(4.838056F, 0.350284F, 0.097545F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.2F, KeyframeAnimations.m_253186_(5.437410F, 0.359760F, 0.191342F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.3F, KeyframeAnimations.m_253186_(5.827807F, 0.355411F, 0.277785F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.4F, KeyframeAnimations.m_253186_(5.994244F, 0.337403F, 0.353553F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.5F, KeyframeAnimations.m_253186_(5.930326F, 0.306429F, 0.415735F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.6F, KeyframeAnimations.m_253186_(5.638509F, 0.263679F, 0.461940F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.7F, KeyframeAnimations.m_253186_(5.130007F, 0.210796F, 0.490393F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.8F, KeyframeAnimations.m_253186_(4.424362F, 0.149813F, 0.500000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.9F, KeyframeAnimations.m_253186_(3.548691F, 0.083072F, 0.490393F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.0F, KeyframeAnimations.m_253186_(2.536646F, 0.013139F, 0.461940F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.1F, KeyframeAnimations.m_253186_(1.427119F, -0.057299F, 0.415735F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.2F, KeyframeAnimations.m_253186_(0.262749F, -0.125536F, 0.353553F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.3F, KeyframeAnimations.m_253186_(-0.911719F, -0.188948F, 0.277785F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.4F, KeyframeAnimations.m_253186_(-2.051149F, -0.245098F, 0.191342F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.5F, KeyframeAnimations.m_253186_(-3.111756F, -0.291830F, 0.097545F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.6F, KeyframeAnimations.m_253186_(-4.052779F, -0.327347F, 0.000000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.7F, KeyframeAnimations.m_253186_(-4.838056F, -0.350284F, -0.097545F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.8F, KeyframeAnimations.m_253186_(-5.437410F, -0.359760F, -0.191342F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.9F, KeyframeAnimations.m_253186_(-5.827807F, -0.355411F, -0.277785F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.0F, KeyframeAnimations.m_253186_(-5.994244F, -0.337403F, -0.353553F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.1F, KeyframeAnimations.m_253186_(-5.930326F, -0.306429F, -0.415735F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.2F, KeyframeAnimations.m_253186_(-5.638509F, -0.263679F, -0.461940F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.3F, KeyframeAnimations.m_253186_(-5.130007F, -0.210796F, -0.490393F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.4F, KeyframeAnimations.m_253186_(-4.424362F, -0.149813F, -0.500000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.5F, KeyframeAnimations.m_253186_(-3.548691F, -0.083072F, -0.490393F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.6F, KeyframeAnimations.m_253186_(-2.536646F, -0.013139F, -0.461940F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.7F, KeyframeAnimations.m_253186_(-1.427119F, 0.057299F, -0.415735F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.8F, KeyframeAnimations.m_253186_(-0.262749F, 0.125536F, -0.353553F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.9F, KeyframeAnimations.m_253186_(0.911719F, 0.188948F, -0.277785F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.0F, KeyframeAnimations.m_253186_(2.051149F, 0.245098F, -0.191342F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.1F, KeyframeAnimations.m_253186_(3.111756F, 0.291830F, -0.097545F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.2F, KeyframeAnimations.m_253186_(4.052779F, 0.327347F, 0.000000F), AnimationChannel.Interpolations.f_232229_)
            }));
    }

    /**
     * The left fin sways on two components that both repeat every 3.2 seconds. The first swings
     * between about +1.196 and -1.196 and flips sign half a cycle later: +0.773061 at 0.0 becomes
     * -0.773061 at 1.6. The third does not centre on zero. Its pair of values half a cycle apart
     * always sums to -6.0, for example -2.373338 at 0.0 and -3.626662 at 1.6. So it rocks around
     * -3.0, from about -2.203 to -3.797. The middle component is zero in every keyframe. Editing
     * one side of a pair without its partner makes the sway lopsided.
     */
    private static void addGlideFinLRotation(AnimationDefinition.Builder builder) {
        // The time at 3.2 repeats the values at 0.0 exactly, so a 3.2-second cycle closes without
        // a jump. Keep keyframe times ascending and 0.1 apart, as in the other channels, so all
        // three stay in step.
        builder.m_232279_("fin_l", new AnimationChannel(AnimationChannel.Targets.f_232251_,
            new Keyframe[]{
                new Keyframe(0.0F, KeyframeAnimations.m_253186_(0.773061F, 0.000000F, -2.373338F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.1F, KeyframeAnimations.m_253186_(0.579151F, 0.000000F, -2.482396F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.2F, KeyframeAnimations.m_253186_(0.362985F, 0.000000F, -2.611344F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.3F, KeyframeAnimations.m_253186_(0.132869F, 0.000000F, -2.755228F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.4F, KeyframeAnimations.m_253186_(-0.102353F, 0.000000F, -2.908519F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.5F, KeyframeAnimations.m_253186_(-0.333642F, 0.000000F, -3.065325F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.6F, KeyframeAnimations.m_253186_(-0.552109F, 0.000000F, -3.219621F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.7F, KeyframeAnimations.m_253186_(-0.749358F, 0.000000F, -3.365477F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.8F, KeyframeAnimations.m_253186_(-0.917811F, 0.000000F, -3.497288F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.9F, KeyframeAnimations.m_253186_(-1.050992F, 0.000000F, -3.609988F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.0F, KeyframeAnimations.m_253186_(-1.143784F, 0.000000F, -3.699247F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.1F, KeyframeAnimations.m_253186_(-1.192621F, 0.000000F, -3.761634F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.2F, KeyframeAnimations.m_253186_(-1.195627F, 0.000000F, -3.794752F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.3F, KeyframeAnimations.m_253186_(-1.152685F, 0.000000F, -3.797328F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.4F, KeyframeAnimations.m_253186_(-1.065446F, 0.000000F, -3.769264F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.5F, KeyframeAnimations.m_253186_(-0.937263F, 0.000000F, -3.711636F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.6F, KeyframeAnimations.m_253186_(-0.773061F, 0.000000F, -3.626662F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.7F, KeyframeAnimations.m_253186_(-0.579151F, 0.000000F, -3.517604F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.8F, KeyframeAnimations.m_253186_(-0.362985F, 0.000000F, -3.388656F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.9F, KeyframeAnimations.m_253186_(-0.132869F, 0.000000F, -3.244772F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.0F, KeyframeAnimations.m_253186_(0.102353F, 0.000000F, -3.091481F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.1F, KeyframeAnimations.m_253186_(0.333642F, 0.000000F, -2.934675F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.2F, KeyframeAnimations.m_253186_(0.552109F, 0.000000F, -2.780379F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.3F, KeyframeAnimations.m_253186_(0.749358F, 0.000000F, -2.634523F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.4F, KeyframeAnimations.m_253186_(0.917811F, 0.000000F, -2.502712F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.5F, KeyframeAnimations.m_253186_(1.050992F, 0.000000F, -2.390012F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.6F, KeyframeAnimations.m_253186_(1.143784F, 0.000000F, -2.300753F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.7F, KeyframeAnimations.m_253186_(1.192621F, 0.000000F, -2.238366F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.8F, KeyframeAnimations.m_253186_(1.195627F, 0.000000F, -2.205248F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.9F, KeyframeAnimations.m_253186_(1.152685F, 0.000000F, -2.202672F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.0F, KeyframeAnimations.m_253186_(1.065446F, 0.000000F, -2.230736F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.1F, KeyframeAnimations.m_253186_(0.937263F, 0.000000F, -2.288364F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.2F, KeyframeAnimations.m_253186_(0.773061F, 0.000000F, -2.373338F), AnimationChannel.Interpolations.f_232229_)
            }));
    }
}
