/*
 * Builds one fixed keyframe animation, once, when the class is initialized, and exposes it through
 * the HURT constant. createHurt makes a single builder and passes it in turn to ten helper
 * methods. Each helper registers one keyframe channel for a named part, and then createHurt
 * finalizes the builder. The helpers share no state besides that builder and read only literal
 * data. Every channel starts at time 0 and ends at 0.65 with all three components at zero, so each
 * part finishes back at its unanimated offset.
 */
package com.teldavo.cultivation.client.model;

import net.minecraft.client.animation.AnimationChannel;
import net.minecraft.client.animation.AnimationDefinition;
import net.minecraft.client.animation.Keyframe;
import net.minecraft.client.animation.KeyframeAnimations;

/**
 * Holds only static members. The nine parts named in the helpers (body, neck, head, both whiskers,
 * three tail segments and the tip) share one 0.65 timeline, and body is the only part given two
 * channels, on different targets.
 */
public final class XuanyuanLongguiHurtAnimations {
    /**
     * The static initializer assigns this, so createHurt runs exactly once, the first time the
     * class is initialized, and every reader sees the same finished object. It is the only static
     * field, so no other static state can be read before it is set.
     */
    public static final AnimationDefinition HURT = createHurt();

    /**
     * Private and empty so the class cannot be instantiated; everything is reached through HURT.
     */
    private XuanyuanLongguiHurtAnimations() {
    }

    /**
     * Runs only from the HURT initializer. Each helper appends one channel to the builder it is
     * given and returns nothing, so their relative order changes only the order in which channels
     * are added, not which ones exist. What matters is that all of them run before the final call
     * on the builder.
     */
    private static AnimationDefinition createHurt() {
        // The 0.65 passed here equals the time of the last keyframe in every channel below. These
        // are kept equal throughout the class, so changing one means checking the others.
        AnimationDefinition.Builder builder = AnimationDefinition.Builder.m_232275_(0.6500F);
        // The next two calls give body two channels. The first is on target f_232251_ and built
        // with m_253186_, like every other part. The second is on target f_232250_ and built with
        // m_253126_, and it is the only channel using that target.
        addHurtBodyRotation(builder);
        addHurtBodyPosition(builder);
        // Neck, head and the two whiskers follow. The head channel moves most and peaks early, at
        // 0.116667, while neck and whiskers peak later, at 0.4.
        addHurtNeckRotation(builder);
        addHurtHeadRotation(builder);
        addHurtWhiskerLRotation(builder);
        addHurtWhiskerRRotation(builder);
        // Among the four tail calls, tail_1 peaks at 0.4 like the neck, tail_2 at 0.2, and tail_3
        // and tail_tip at 0.25. From tail_2 onward the peak of the second component grows toward
        // the tip: 0.28668, 0.82332, then 1.20486.
        addHurtTail1Rotation(builder);
        addHurtTail2Rotation(builder);
        addHurtTail3Rotation(builder);
        addHurtTailTipRotation(builder);
        // Called once all ten channels are in place. Its result is what HURT stores, and the
        // builder itself is not kept anywhere after this method returns.
        return builder.m_232282_();
    }

    /**
     * Appends the body channel on target f_232251_. The first component is zero at every keyframe,
     * so only the other two change.
     */
    private static void addHurtBodyRotation(AnimationDefinition.Builder builder) {
        // The third component tracks the second at a fixed ratio of about 0.706. At 0.25 it is
        // 0.7200 against 1.0200, and at the peak, 0.116667, it is 1.19727 against 1.69614 (1.19727
        // / 1.69614 ≈ 0.706). Keyframes are as close as 1/60 (0.016667) around the rise and peak,
        // then 0.05 apart during the decay to zero at 0.65. Every keyframe uses the same
        // interpolation constant, f_232229_.
        builder.m_232279_("body", new AnimationChannel(AnimationChannel.Targets.f_232251_, new Keyframe[]{new Keyframe(0.0000F, KeyframeAnimations.m_253186_(0.0000F, 0.0000F, 0.0000F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.016667F, KeyframeAnimations.m_253186_(0.0000F, 0.08927F, 0.06301F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.0500F, KeyframeAnimations.m_253186_(0.0000F, 0.63947F, 0.45139F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.083333F, KeyframeAnimations.m_253186_(0.0000F, 1.32084F, 0.93236F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.1000F, KeyframeAnimations.m_253186_(0.0000F, 1.57407F, 1.11111F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.116667F, KeyframeAnimations.m_253186_(0.0000F, 1.69614F, 1.19727F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.1500F, KeyframeAnimations.m_253186_(0.0000F, 1.60807F, 1.13511F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.2000F, KeyframeAnimations.m_253186_(0.0000F, 1.2444F, 0.8784F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.2500F, KeyframeAnimations.m_253186_(0.0000F, 1.0200F, 0.7200F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.3000F, KeyframeAnimations.m_253186_(0.0000F, 0.97617F, 0.68906F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.3500F, KeyframeAnimations.m_253186_(0.0000F, 0.86062F, 0.6075F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.4000F, KeyframeAnimations.m_253186_(0.0000F, 0.69727F, 0.49219F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.4500F, KeyframeAnimations.m_253186_(0.0000F, 0.5100F, 0.3600F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.5000F, KeyframeAnimations.m_253186_(0.0000F, 0.32273F, 0.22781F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.5500F, KeyframeAnimations.m_253186_(0.0000F, 0.15937F, 0.1125F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.6000F, KeyframeAnimations.m_253186_(0.0000F, 0.04383F, 0.03094F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.6500F, KeyframeAnimations.m_253186_(0.0000F, 0.0000F, 0.0000F), AnimationChannel.Interpolations.f_232229_)}));
    }

    /**
     * Appends the second body channel, the only one on target f_232250_ and the only one built
     * with m_253126_. As in the rotation channel, its first component stays zero.
     */
    private static void addHurtBodyPosition(AnimationDefinition.Builder builder) {
        // The second component is always negative and the third positive, with the third equal to
        // -0.8 times the second: -0.4500 gives 0.3600 at 0.25, and -0.69444 gives 0.55556 at 0.1.
        // Both peak in size at 0.116667 (-0.7483, 0.59864), the same time the other body channel
        // peaks, so the two move together. Keyframes here are the densest, mostly 1/60 apart
        // through 0.266667, plus an extra one at 0.633333 just before the return to zero.
        builder.m_232279_("body", new AnimationChannel(AnimationChannel.Targets.f_232250_, new Keyframe[]{new Keyframe(0.0000F, KeyframeAnimations.m_253126_(0.0000F, 0.0000F, 0.0000F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.016667F, KeyframeAnimations.m_253126_(0.0000F, -0.03938F, 0.03151F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.033333F, KeyframeAnimations.m_253126_(0.0000F, -0.14146F, 0.11317F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.0500F, KeyframeAnimations.m_253126_(0.0000F, -0.28212F, 0.22569F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.066667F, KeyframeAnimations.m_253126_(0.0000F, -0.43724F, 0.34979F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.083333F, KeyframeAnimations.m_253126_(0.0000F, -0.58272F, 0.46618F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.1000F, KeyframeAnimations.m_253126_(0.0000F, -0.69444F, 0.55556F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.116667F, KeyframeAnimations.m_253126_(0.0000F, -0.7483F, 0.59864F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.133333F, KeyframeAnimations.m_253126_(0.0000F, -0.74118F, 0.59294F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.1500F, KeyframeAnimations.m_253126_(0.0000F, -0.70944F, 0.56756F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.166667F, KeyframeAnimations.m_253126_(0.0000F, -0.66178F, 0.52942F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.2000F, KeyframeAnimations.m_253126_(0.0000F, -0.5490F, 0.4392F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.216667F, KeyframeAnimations.m_253126_(0.0000F, -0.49906F, 0.39925F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.233333F, KeyframeAnimations.m_253126_(0.0000F, -0.46353F, 0.37082F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.2500F, KeyframeAnimations.m_253126_(0.0000F, -0.4500F, 0.3600F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.266667F, KeyframeAnimations.m_253126_(0.0000F, -0.44772F, 0.35818F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.3000F, KeyframeAnimations.m_253126_(0.0000F, -0.43066F, 0.34453F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.3500F, KeyframeAnimations.m_253126_(0.0000F, -0.37969F, 0.30375F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.4000F, KeyframeAnimations.m_253126_(0.0000F, -0.30762F, 0.24609F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.4500F, KeyframeAnimations.m_253126_(0.0000F, -0.2250F, 0.1800F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.5000F, KeyframeAnimations.m_253126_(0.0000F, -0.14238F, 0.11391F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.5500F, KeyframeAnimations.m_253126_(0.0000F, -0.07031F, 0.05625F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.6000F, KeyframeAnimations.m_253126_(0.0000F, -0.01934F, 0.01547F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.633333F, KeyframeAnimations.m_253126_(0.0000F, -0.00228F, 0.00182F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.6500F, KeyframeAnimations.m_253126_(0.0000F, 0.0000F, 0.0000F), AnimationChannel.Interpolations.f_232229_)}));
    }

    /**
     * Appends a neck channel in which only the first component moves.
     */
    private static void addHurtNeckRotation(AnimationDefinition.Builder builder) {
        // The first component stays at or below zero and sinks slowly to its lowest value,
        // -0.24534, at 0.4. That is well after body and head peak at 0.116667. It then returns to
        // zero by 0.65, across fourteen keyframes evenly 0.05 apart.
        builder.m_232279_("neck", new AnimationChannel(AnimationChannel.Targets.f_232251_, new Keyframe[]{new Keyframe(0.0000F, KeyframeAnimations.m_253186_(0.0000F, 0.0000F, 0.0000F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.0500F, KeyframeAnimations.m_253186_(-0.00359F, 0.0000F, 0.0000F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.1000F, KeyframeAnimations.m_253186_(-0.02426F, 0.0000F, 0.0000F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.1500F, KeyframeAnimations.m_253186_(-0.06678F, 0.0000F, 0.0000F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.2000F, KeyframeAnimations.m_253186_(-0.12255F, 0.0000F, 0.0000F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.2500F, KeyframeAnimations.m_253186_(-0.16996F, 0.0000F, 0.0000F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.3000F, KeyframeAnimations.m_253186_(-0.20247F, 0.0000F, 0.0000F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.3500F, KeyframeAnimations.m_253186_(-0.23418F, 0.0000F, 0.0000F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.4000F, KeyframeAnimations.m_253186_(-0.24534F, 0.0000F, 0.0000F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.4500F, KeyframeAnimations.m_253186_(-0.2183F, 0.0000F, 0.0000F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.5000F, KeyframeAnimations.m_253186_(-0.16164F, 0.0000F, 0.0000F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.5500F, KeyframeAnimations.m_253186_(-0.09089F, 0.0000F, 0.0000F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.6000F, KeyframeAnimations.m_253186_(-0.02789F, 0.0000F, 0.0000F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.6500F, KeyframeAnimations.m_253186_(0.0000F, 0.0000F, 0.0000F), AnimationChannel.Interpolations.f_232229_)}));
    }

    /**
     * Appends a head channel whose third component is zero at every keyframe.
     */
    private static void addHurtHeadRotation(AnimationDefinition.Builder builder) {
        // The second component is always -4/3 times the first: at 0.25, 1.8000 pairs with -2.4000
        // (1.8 × -4/3 = -2.4), so the head moves along one fixed mix of the two. Both peak in size
        // at 0.116667 (2.99318, -3.99091), matching the body channels. Keyframes are tighter
        // there, in 1/60 steps, than in the 0.05-spaced decay that follows.
        builder.m_232279_("head", new AnimationChannel(AnimationChannel.Targets.f_232251_, new Keyframe[]{new Keyframe(0.0000F, KeyframeAnimations.m_253186_(0.0000F, 0.0000F, 0.0000F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.016667F, KeyframeAnimations.m_253186_(0.15754F, -0.21005F, 0.0000F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.033333F, KeyframeAnimations.m_253186_(0.56584F, -0.75446F, 0.0000F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.0500F, KeyframeAnimations.m_253186_(1.12847F, -1.50463F, 0.0000F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.083333F, KeyframeAnimations.m_253186_(2.33089F, -3.10785F, 0.0000F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.1000F, KeyframeAnimations.m_253186_(2.77778F, -3.7037F, 0.0000F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.116667F, KeyframeAnimations.m_253186_(2.99318F, -3.99091F, 0.0000F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.133333F, KeyframeAnimations.m_253186_(2.96472F, -3.95296F, 0.0000F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.1500F, KeyframeAnimations.m_253186_(2.83778F, -3.7837F, 0.0000F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.2000F, KeyframeAnimations.m_253186_(2.19599F, -2.92799F, 0.0000F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.233333F, KeyframeAnimations.m_253186_(1.85411F, -2.47215F, 0.0000F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.2500F, KeyframeAnimations.m_253186_(1.8000F, -2.4000F, 0.0000F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.3000F, KeyframeAnimations.m_253186_(1.72266F, -2.29688F, 0.0000F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.3500F, KeyframeAnimations.m_253186_(1.51875F, -2.0250F, 0.0000F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.4000F, KeyframeAnimations.m_253186_(1.23047F, -1.64062F, 0.0000F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.4500F, KeyframeAnimations.m_253186_(0.9000F, -1.2000F, 0.0000F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.5000F, KeyframeAnimations.m_253186_(0.56953F, -0.75938F, 0.0000F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.5500F, KeyframeAnimations.m_253186_(0.28125F, -0.3750F, 0.0000F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.6000F, KeyframeAnimations.m_253186_(0.07734F, -0.10312F, 0.0000F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.6500F, KeyframeAnimations.m_253186_(0.0000F, 0.0000F, 0.0000F), AnimationChannel.Interpolations.f_232229_)}));
    }

    /**
     * Appends the whisker_l channel; whisker_r below carries its mirror image.
     */
    private static void addHurtWhiskerLRotation(AnimationDefinition.Builder builder) {
        // At each time the first component is about twice the neck's: -0.00718 against -0.00359 at
        // 0.05, and -0.49067 against -0.24534 at 0.4. The whisker therefore follows the neck's
        // slow timing and also peaks at 0.4. The second and third components are smaller and
        // opposite in sign, negative and positive respectively here.
        builder.m_232279_("whisker_l", new AnimationChannel(AnimationChannel.Targets.f_232251_, new Keyframe[]{new Keyframe(0.0000F, KeyframeAnimations.m_253186_(0.0000F, 0.0000F, 0.0000F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.0500F, KeyframeAnimations.m_253186_(-0.00718F, -0.00457F, 0.00327F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.1000F, KeyframeAnimations.m_253186_(-0.04853F, -0.03088F, 0.02206F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.1500F, KeyframeAnimations.m_253186_(-0.13356F, -0.0850F, 0.06071F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.2000F, KeyframeAnimations.m_253186_(-0.24511F, -0.15598F, 0.11141F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.2500F, KeyframeAnimations.m_253186_(-0.33992F, -0.21631F, 0.15451F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.3000F, KeyframeAnimations.m_253186_(-0.40494F, -0.25769F, 0.18406F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.3500F, KeyframeAnimations.m_253186_(-0.46836F, -0.29805F, 0.21289F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.4000F, KeyframeAnimations.m_253186_(-0.49067F, -0.31225F, 0.22303F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.4500F, KeyframeAnimations.m_253186_(-0.4366F, -0.27784F, 0.19845F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.5000F, KeyframeAnimations.m_253186_(-0.32328F, -0.20572F, 0.14695F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.5500F, KeyframeAnimations.m_253186_(-0.18178F, -0.11568F, 0.08263F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.6000F, KeyframeAnimations.m_253186_(-0.05578F, -0.03549F, 0.02535F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.6500F, KeyframeAnimations.m_253186_(0.0000F, 0.0000F, 0.0000F), AnimationChannel.Interpolations.f_232229_)}));
    }

    /**
     * Appends the whisker_r channel, the mirror image of whisker_l.
     */
    private static void addHurtWhiskerRRotation(AnimationDefinition.Builder builder) {
        // At every keyframe the first component equals whisker_l's, while the second and third are
        // whisker_l's with the sign flipped. At 0.4, for example, whisker_l has -0.31225 and
        // 0.22303 and this channel has 0.31225 and -0.22303. Editing one whisker without the
        // matching change to the other loses that symmetry.
        builder.m_232279_("whisker_r", new AnimationChannel(AnimationChannel.Targets.f_232251_, new Keyframe[]{new Keyframe(0.0000F, KeyframeAnimations.m_253186_(0.0000F, 0.0000F, 0.0000F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.0500F, KeyframeAnimations.m_253186_(-0.00718F, 0.00457F, -0.00327F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.1000F, KeyframeAnimations.m_253186_(-0.04853F, 0.03088F, -0.02206F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.1500F, KeyframeAnimations.m_253186_(-0.13356F, 0.0850F, -0.06071F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.2000F, KeyframeAnimations.m_253186_(-0.24511F, 0.15598F, -0.11141F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.2500F, KeyframeAnimations.m_253186_(-0.33992F, 0.21631F, -0.15451F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.3000F, KeyframeAnimations.m_253186_(-0.40494F, 0.25769F, -0.18406F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.3500F, KeyframeAnimations.m_253186_(-0.46836F, 0.29805F, -0.21289F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.4000F, KeyframeAnimations.m_253186_(-0.49067F, 0.31225F, -0.22303F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.4500F, KeyframeAnimations.m_253186_(-0.4366F, 0.27784F, -0.19845F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.5000F, KeyframeAnimations.m_253186_(-0.32328F, 0.20572F, -0.14695F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.5500F, KeyframeAnimations.m_253186_(-0.18178F, 0.11568F, -0.08263F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.6000F, KeyframeAnimations.m_253186_(-0.05578F, 0.03549F, -0.02535F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.6500F, KeyframeAnimations.m_253186_(0.0000F, 0.0000F, 0.0000F), AnimationChannel.Interpolations.f_232229_)}));
    }

    /**
     * Appends the tail_1 channel, whose third component is zero throughout.
     */
    private static void addHurtTail1Rotation(AnimationDefinition.Builder builder) {
        // The first component is the negation of whisker_l's third at each time: -0.00327 against
        // 0.00327 at 0.05, and -0.22303 against 0.22303 at 0.4. The second is about 2.6 times the
        // first (-0.57989 / -0.22303 ≈ 2.6). Its extreme is therefore at 0.4, like the neck and
        // whiskers and unlike the later tail segments.
        builder.m_232279_("tail_1", new AnimationChannel(AnimationChannel.Targets.f_232251_, new Keyframe[]{new Keyframe(0.0000F, KeyframeAnimations.m_253186_(0.0000F, 0.0000F, 0.0000F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.0500F, KeyframeAnimations.m_253186_(-0.00327F, -0.00849F, 0.0000F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.1000F, KeyframeAnimations.m_253186_(-0.02206F, -0.05735F, 0.0000F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.1500F, KeyframeAnimations.m_253186_(-0.06071F, -0.15785F, 0.0000F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.2000F, KeyframeAnimations.m_253186_(-0.11141F, -0.28967F, 0.0000F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.2500F, KeyframeAnimations.m_253186_(-0.15451F, -0.40172F, 0.0000F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.3000F, KeyframeAnimations.m_253186_(-0.18406F, -0.47856F, 0.0000F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.3500F, KeyframeAnimations.m_253186_(-0.21289F, -0.55351F, 0.0000F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.4000F, KeyframeAnimations.m_253186_(-0.22303F, -0.57989F, 0.0000F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.4500F, KeyframeAnimations.m_253186_(-0.19845F, -0.51598F, 0.0000F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.5000F, KeyframeAnimations.m_253186_(-0.14695F, -0.38206F, 0.0000F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.5500F, KeyframeAnimations.m_253186_(-0.08263F, -0.21483F, 0.0000F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.6000F, KeyframeAnimations.m_253186_(-0.02535F, -0.06592F, 0.0000F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.6500F, KeyframeAnimations.m_253186_(0.0000F, 0.0000F, 0.0000F), AnimationChannel.Interpolations.f_232229_)}));
    }

    /**
     * Appends the tail_2 channel, the only one whose values change sign partway through.
     */
    private static void addHurtTail2Rotation(AnimationDefinition.Builder builder) {
        // The second component rises to 0.28668 at 0.2, crosses zero just before 0.4 (-0.0032
        // there), and reaches its negative extreme, -0.08318, at 0.5. It then climbs back to zero
        // at 0.65. The first component does the same earlier, peaking at 0.06802 at 0.15 and
        // turning negative between 0.3 and 0.35. This segment therefore swings back past its rest
        // position before settling.
        builder.m_232279_("tail_2", new AnimationChannel(AnimationChannel.Targets.f_232251_, new Keyframe[]{new Keyframe(0.0000F, KeyframeAnimations.m_253186_(0.0000F, 0.0000F, 0.0000F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.0500F, KeyframeAnimations.m_253186_(0.0172F, 0.05724F, 0.0000F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.1000F, KeyframeAnimations.m_253186_(0.04768F, 0.16732F, 0.0000F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.1500F, KeyframeAnimations.m_253186_(0.06802F, 0.25819F, 0.0000F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.2000F, KeyframeAnimations.m_253186_(0.06636F, 0.28668F, 0.0000F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.2500F, KeyframeAnimations.m_253186_(0.04287F, 0.24021F, 0.0000F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.3000F, KeyframeAnimations.m_253186_(0.0115F, 0.15951F, 0.0000F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.3500F, KeyframeAnimations.m_253186_(-0.01991F, 0.07818F, 0.0000F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.4000F, KeyframeAnimations.m_253186_(-0.04744F, -0.0032F, 0.0000F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.4500F, KeyframeAnimations.m_253186_(-0.06101F, -0.06302F, 0.0000F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.5000F, KeyframeAnimations.m_253186_(-0.05659F, -0.08318F, 0.0000F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.5500F, KeyframeAnimations.m_253186_(-0.03721F, -0.06403F, 0.0000F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.6000F, KeyframeAnimations.m_253186_(-0.01284F, -0.0242F, 0.0000F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.6500F, KeyframeAnimations.m_253186_(0.0000F, 0.0000F, 0.0000F), AnimationChannel.Interpolations.f_232229_)}));
    }

    /**
     * Appends the tail_3 channel; neither of its nonzero components goes below zero.
     */
    private static void addHurtTail3Rotation(AnimationDefinition.Builder builder) {
        // The second component reaches 0.82332 at 0.25, while the first peaks a step earlier, at
        // 0.23366 at 0.2, so the two components are slightly out of step. Both shrink to small
        // values by 0.6 (0.0017 and 0.02345) before ending at zero.
        builder.m_232279_("tail_3", new AnimationChannel(AnimationChannel.Targets.f_232251_, new Keyframe[]{new Keyframe(0.0000F, KeyframeAnimations.m_253186_(0.0000F, 0.0000F, 0.0000F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.0500F, KeyframeAnimations.m_253186_(0.03495F, 0.10896F, 0.0000F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.1000F, KeyframeAnimations.m_253186_(0.10989F, 0.35103F, 0.0000F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.1500F, KeyframeAnimations.m_253186_(0.18601F, 0.61101F, 0.0000F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.2000F, KeyframeAnimations.m_253186_(0.23366F, 0.79284F, 0.0000F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.2500F, KeyframeAnimations.m_253186_(0.23348F, 0.82332F, 0.0000F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.3000F, KeyframeAnimations.m_253186_(0.20525F, 0.75853F, 0.0000F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.3500F, KeyframeAnimations.m_253186_(0.17622F, 0.69074F, 0.0000F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.4000F, KeyframeAnimations.m_253186_(0.13564F, 0.57428F, 0.0000F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.4500F, KeyframeAnimations.m_253186_(0.08606F, 0.40538F, 0.0000F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.5000F, KeyframeAnimations.m_253186_(0.04271F, 0.23607F, 0.0000F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.5500F, KeyframeAnimations.m_253186_(0.01408F, 0.10245F, 0.0000F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.6000F, KeyframeAnimations.m_253186_(0.0017F, 0.02345F, 0.0000F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.6500F, KeyframeAnimations.m_253186_(0.0000F, 0.0000F, 0.0000F), AnimationChannel.Interpolations.f_232229_)}));
    }

    /**
     * Appends the tail_tip channel, the last one added and the tail segment with the largest
     * values.
     */
    private static void addHurtTailTipRotation(AnimationDefinition.Builder builder) {
        // Both nonzero components peak at 0.25, at 0.38722 and 1.20486. That second value is the
        // largest in any tail channel, following 0.28668 on tail_2 and 0.82332 on tail_3. The
        // ratio of second to first grows from about 2.8 at 0.05 (0.1340 / 0.04719) to about 4.1 at
        // 0.6 (0.06536 / 0.01598), so the second component decays more slowly than the first
        // before both reach zero at 0.65.
        builder.m_232279_("tail_tip", new AnimationChannel(AnimationChannel.Targets.f_232251_, new Keyframe[]{new Keyframe(0.0000F, KeyframeAnimations.m_253186_(0.0000F, 0.0000F, 0.0000F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.0500F, KeyframeAnimations.m_253186_(0.04719F, 0.1340F, 0.0000F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.1000F, KeyframeAnimations.m_253186_(0.15475F, 0.4488F, 0.0000F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.1500F, KeyframeAnimations.m_253186_(0.27463F, 0.81424F, 0.0000F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.2000F, KeyframeAnimations.m_253186_(0.36406F, 1.10489F, 0.0000F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.2500F, KeyframeAnimations.m_253186_(0.38722F, 1.20486F, 0.0000F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.3000F, KeyframeAnimations.m_253186_(0.3666F, 1.17183F, 0.0000F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.3500F, KeyframeAnimations.m_253186_(0.34453F, 1.13417F, 0.0000F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.4000F, KeyframeAnimations.m_253186_(0.29731F, 1.01115F, 0.0000F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.4500F, KeyframeAnimations.m_253186_(0.21955F, 0.77452F, 0.0000F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.5000F, KeyframeAnimations.m_253186_(0.13526F, 0.49752F, 0.0000F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.5500F, KeyframeAnimations.m_253186_(0.06315F, 0.24384F, 0.0000F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.6000F, KeyframeAnimations.m_253186_(0.01598F, 0.06536F, 0.0000F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.6500F, KeyframeAnimations.m_253186_(0.0000F, 0.0000F, 0.0000F), AnimationChannel.Interpolations.f_232229_)}));
    }
}
