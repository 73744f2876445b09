/*
 * Builds one fixed keyframe animation when the class is initialized and exposes it as the constant
 * TALON_DIVE. createTalonDive makes a builder from 2.2F and passes it through 29 private methods.
 * Each method registers one AnimationChannel under a part name with m_232279_, and the method then
 * returns the result of m_232282_. Every channel starts at 0.0 and ends at 2.2, and every keyframe
 * uses the interpolation constant f_232229_. The root channel uses the target f_232250_ with
 * vectors from m_253126_, while the other 28 use f_232251_ with m_253186_. Many channels copy or
 * mirror another channel, so changing one part's motion usually means changing its partner too.
 */
package com.teldavo.cultivation.client.model;

import net.minecraft.client.animation.AnimationChannel;
import net.minecraft.client.animation.AnimationDefinition;
import net.minecraft.client.animation.Keyframe;
import net.minecraft.client.animation.KeyframeAnimations;

/**
 * Final and never instantiated. Its only state is the static TALON_DIVE, so the class acts as a
 * holder for one prebuilt AnimationDefinition that other code reads as a constant.
 */
public final class JinyuXuanhuangTalonDiveAnimations {
    /**
     * Private so that no instance can be made; every member the class uses is static.
     */
    private JinyuXuanhuangTalonDiveAnimations() {
    }

    /**
     * Initialized once, during class initialization, by calling createTalonDive. The whole
     * keyframe table is therefore built the first time the class is initialized, not on each use,
     * and every reader gets the same AnimationDefinition reference. It is the only static field,
     * so no other static state depends on the order of initialization.
     */
    public static final AnimationDefinition TALON_DIVE = createTalonDive();

    /**
     * Makes one builder, passes it in turn to each of the 29 add methods, and then turns the
     * builder into the definition. Each add method attaches its channel to the builder and returns
     * nothing. The builder is the only shared state: each add method writes to it and none reads
     * from it.
     */
    private static AnimationDefinition createTalonDive() {
        // 2.2F equals the final keyframe time of all 29 channels, and every channel also has a key
        // at 0.0. When retiming the animation, change this argument and the last key of every
        // channel together so that they still agree.
        AnimationDefinition.Builder builder = AnimationDefinition.Builder.m_232275_(2.2F);
        // Root's y change uses the same four time marks as the six leg channels added below: it
        // starts at 0.75, reaches its extreme at 1.075, holds to 1.45 and is back by 1.85. Root,
        // thigh_l, shin_l, foot_l, thigh_r, shin_r and foot_r therefore all move in one window,
        // and retiming any one of them leaves it out of step with the others.
        addTalonDiveRootPosition(builder);
        // Body is the one channel that moves in both halves of the animation. Its dip to -36 at
        // 0.5 lines up with the peaks of the wings and forewings, and its return from 2 to -12
        // between 1.45 and 1.85 lines up with root and the legs.
        addTalonDiveBodyRotation(builder);
        // Neck peaks at 0.5 along with body and the wings. It is back at 8 by 1.35 and then stays
        // still, so it does not move during the 1.45 to 1.85 window.
        addTalonDiveNeckRotation(builder);
        // Head adds a constant x of 4 from start to end, so that part keeps one pose for the whole
        // 2.2 seconds.
        addTalonDiveHeadRotation(builder);
        // Crest and mantle are the only channels built from a continuous sine rather than eased
        // segments and holds. Both are sampled every 0.05 across the full length.
        addTalonDiveCrestRotation(builder);
        // Mantle follows crest exactly one degree higher at every key, so these two calls add a
        // matched pair.
        addTalonDiveMantleRotation(builder);
        // The three eased segments of wing_l end at 0.5, 0.9 and 1.35, the same marks that
        // forewing_l and body's first movement use.
        addTalonDiveWingLRotation(builder);
        // forewing_l moves only its y axis; its z stays at -3 in every key.
        addTalonDiveForewingLRotation(builder);
        // handwing_l holds a single pose while wing_l and forewing_l swing.
        addTalonDiveHandwingLRotation(builder);
        // thigh_l receives the same keys as thigh_r, so both thighs swing from 56 to -54 and back
        // at the same moments.
        addTalonDiveThighLRotation(builder);
        // shin_l repeats shin_r key for key and moves opposite to the thighs between 0.75 and
        // 1.075.
        addTalonDiveShinLRotation(builder);
        // foot_l rises from 25 to 43 while the thighs drop and the shins rise; foot_r reuses its
        // values unchanged.
        addTalonDiveFootLRotation(builder);
        // wing_r negates wing_l's y and z at every shared time, so the two wings move in opposite
        // directions with the same timing.
        addTalonDiveWingRRotation(builder);
        // forewing_r negates forewing_l's y and z, reaching -51 in y at 0.5 where the left side
        // reaches 51.
        addTalonDiveForewingRRotation(builder);
        // handwing_r holds (0, -5, 4), the negation in y and z of handwing_l's (0, 5, -4).
        addTalonDiveHandwingRRotation(builder);
        // thigh_r has the widest range in the file, 110 degrees between 56 and -54.
        addTalonDiveThighRRotation(builder);
        // shin_r moves opposite to thigh_r in the same window, from -46 up to 18 and back.
        addTalonDiveShinRRotation(builder);
        // foot_r carries the same keys as foot_l, so both feet reach 43 at 1.075 and return to 25
        // by 1.85.
        addTalonDiveFootRRotation(builder);
        // tail_base carries exactly tail_1's keys, so the first two tail parts sway identically.
        addTalonDiveTailBaseRotation(builder);
        // tail_1 is the earliest in phase of the swaying tail channels; its y trough comes near
        // 1.2, before tail_2, tail_3, tail_4 and tail_5.
        addTalonDiveTail1Rotation(builder);
        // tail_tip_1 shares tail_1's y and scales tail_1's x by 5/3.
        addTalonDiveTailTip1Rotation(builder);
        // tail_2 uses the same 4-second sine as tail_1, with its y phase doubled from 0.3 to 0.6,
        // which delays its trough by about 0.19 seconds.
        addTalonDiveTail2Rotation(builder);
        // tail_tip_2 relates to tail_2 the way tail_tip_1 relates to tail_1: same y, x times 5/3.
        addTalonDiveTailTip2Rotation(builder);
        // tail_3 repeats tail_2 key for key, so those two parts stay in phase with each other.
        addTalonDiveTail3Rotation(builder);
        // tail_tip_3 repeats tail_tip_2 key for key.
        addTalonDiveTailTip3Rotation(builder);
        // tail_4 has a y phase of 1.2, which puts its y trough near 1.75, the latest of the tail
        // channels.
        addTalonDiveTail4Rotation(builder);
        // tail_tip_4 takes tail_4's y and scales its x by 5/3, reaching close to 3 in x.
        addTalonDiveTailTip4Rotation(builder);
        // tail_5 repeats tail_4 key for key.
        addTalonDiveTail5Rotation(builder);
        // tail_tip_5 repeats tail_tip_4 key for key, and it is the last channel added.
        addTalonDiveTailTip5Rotation(builder);
        // This runs after all 29 add calls, so the definition is produced from a builder that
        // already holds every channel. A new add method must be called above this line to be part
        // of TALON_DIVE.
        return builder.m_232282_();
    }

    /**
     * Only y changes here; x and z stay 0 in every key. y holds at 31 through 0.75, falls to 12 by
     * 1.075, holds at 12 through 1.45, climbs back to 31 by 1.85 and stays there to 2.2. Keys are
     * 0.05 apart during the holds and 0.025 apart while the value moves, so most of the keys sit
     * in the two moving stretches.
     */
    private static void addTalonDiveRootPosition(AnimationDefinition.Builder builder) {
        // The climb from 1.45 to 1.85 follows the smoothstep curve 3u² - 2u³ of u = (t - 1.45) /
        // 0.4 over the rise of 19. At 1.55, u = 0.25 gives 0.1875 - 0.03125 = 0.15625, and 12 + 19
        // × 0.15625 = 14.96875, which is the keyed value; at 1.65, u = 0.5 gives the midpoint
        // 21.5. The fall from 0.75 to 1.075 is not symmetric: it drops 0.32978 in its first step
        // but closes only the last 0.21338 in its final step.
        builder.m_232279_("root", new AnimationChannel(AnimationChannel.Targets.f_232250_,
                new Keyframe(0.0F, KeyframeAnimations.m_253126_(0.0F, 31.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.05F, KeyframeAnimations.m_253126_(0.0F, 31.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.1F, KeyframeAnimations.m_253126_(0.0F, 31.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.15F, KeyframeAnimations.m_253126_(0.0F, 31.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.2F, KeyframeAnimations.m_253126_(0.0F, 31.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.25F, KeyframeAnimations.m_253126_(0.0F, 31.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.3F, KeyframeAnimations.m_253126_(0.0F, 31.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.35F, KeyframeAnimations.m_253126_(0.0F, 31.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.4F, KeyframeAnimations.m_253126_(0.0F, 31.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.45F, KeyframeAnimations.m_253126_(0.0F, 31.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.5F, KeyframeAnimations.m_253126_(0.0F, 31.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.55F, KeyframeAnimations.m_253126_(0.0F, 31.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.6F, KeyframeAnimations.m_253126_(0.0F, 31.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.65F, KeyframeAnimations.m_253126_(0.0F, 31.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.7F, KeyframeAnimations.m_253126_(0.0F, 31.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.75F, KeyframeAnimations.m_253126_(0.0F, 31.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.775F, KeyframeAnimations.m_253126_(0.0F, 30.67022F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.8F, KeyframeAnimations.m_253126_(0.0F, 29.75336F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.825F, KeyframeAnimations.m_253126_(0.0F, 28.35813F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.85F, KeyframeAnimations.m_253126_(0.0F, 26.59326F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.875F, KeyframeAnimations.m_253126_(0.0F, 24.56747F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.9F, KeyframeAnimations.m_253126_(0.0F, 22.38947F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.925F, KeyframeAnimations.m_253126_(0.0F, 20.16798F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.95F, KeyframeAnimations.m_253126_(0.0F, 18.01172F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.975F, KeyframeAnimations.m_253126_(0.0F, 16.02941F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.0F, KeyframeAnimations.m_253126_(0.0F, 14.32977F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.025F, KeyframeAnimations.m_253126_(0.0F, 13.02152F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.05F, KeyframeAnimations.m_253126_(0.0F, 12.21338F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.075F, KeyframeAnimations.m_253126_(0.0F, 12.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.1F, KeyframeAnimations.m_253126_(0.0F, 12.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.15F, KeyframeAnimations.m_253126_(0.0F, 12.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.2F, KeyframeAnimations.m_253126_(0.0F, 12.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.25F, KeyframeAnimations.m_253126_(0.0F, 12.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.3F, KeyframeAnimations.m_253126_(0.0F, 12.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.35F, KeyframeAnimations.m_253126_(0.0F, 12.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.4F, KeyframeAnimations.m_253126_(0.0F, 12.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.45F, KeyframeAnimations.m_253126_(0.0F, 12.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.475F, KeyframeAnimations.m_253126_(0.0F, 12.21338F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.5F, KeyframeAnimations.m_253126_(0.0F, 12.81641F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.525F, KeyframeAnimations.m_253126_(0.0F, 13.75342F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.55F, KeyframeAnimations.m_253126_(0.0F, 14.96875F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.575F, KeyframeAnimations.m_253126_(0.0F, 16.40674F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.6F, KeyframeAnimations.m_253126_(0.0F, 18.01172F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.625F, KeyframeAnimations.m_253126_(0.0F, 19.72803F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.65F, KeyframeAnimations.m_253126_(0.0F, 21.5F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.675F, KeyframeAnimations.m_253126_(0.0F, 23.27197F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.7F, KeyframeAnimations.m_253126_(0.0F, 24.98828F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.725F, KeyframeAnimations.m_253126_(0.0F, 26.59326F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.75F, KeyframeAnimations.m_253126_(0.0F, 28.03125F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.775F, KeyframeAnimations.m_253126_(0.0F, 29.24658F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.8F, KeyframeAnimations.m_253126_(0.0F, 30.18359F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.825F, KeyframeAnimations.m_253126_(0.0F, 30.78662F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.85F, KeyframeAnimations.m_253126_(0.0F, 31.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.9F, KeyframeAnimations.m_253126_(0.0F, 31.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.95F, KeyframeAnimations.m_253126_(0.0F, 31.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.0F, KeyframeAnimations.m_253126_(0.0F, 31.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.05F, KeyframeAnimations.m_253126_(0.0F, 31.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.1F, KeyframeAnimations.m_253126_(0.0F, 31.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.15F, KeyframeAnimations.m_253126_(0.0F, 31.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.2F, KeyframeAnimations.m_253126_(0.0F, 31.0F, 0.0F), AnimationChannel.Interpolations.f_232229_)));
    }

    /**
     * Only x changes. It starts at -12, dips to -36 at 0.5, rises through zero between 1.25 and
     * 1.275, reaches 2 at 1.35, holds 2 through 1.45, returns to -12 by 1.85 and then stays at -12
     * to the end. Start and end are both -12, so the first and last poses match.
     */
    private static void addTalonDiveBodyRotation(AnimationDefinition.Builder builder) {
        // From 0 to 0.5 the keys follow -12 - 24 × (3u² - 2u³) with u = t / 0.5. At 0.1, u = 0.2
        // gives 0.12 - 0.016 = 0.104, and -12 - 24 × 0.104 = -14.496, the keyed value; at 0.25 the
        // value is the midpoint -24. The return between 1.45 and 1.85 uses the same shape: at 1.55
        // it is 2 - 14 × 0.15625 = -0.1875, and at 1.65 it is -5. Between 0.5 and 1.35 the key
        // spacing switches between 0.025 and 0.05, so check the neighbouring times before
        // inserting a key.
        builder.m_232279_("body", new AnimationChannel(AnimationChannel.Targets.f_232251_,
                new Keyframe(0.0F, KeyframeAnimations.m_253186_(-12.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.025F, KeyframeAnimations.m_253186_(-12.174F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.05F, KeyframeAnimations.m_253186_(-12.672F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.075F, KeyframeAnimations.m_253186_(-13.458F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.1F, KeyframeAnimations.m_253186_(-14.496F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.125F, KeyframeAnimations.m_253186_(-15.75F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.15F, KeyframeAnimations.m_253186_(-17.184F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.175F, KeyframeAnimations.m_253186_(-18.762F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.2F, KeyframeAnimations.m_253186_(-20.448F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.25F, KeyframeAnimations.m_253186_(-24.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.3F, KeyframeAnimations.m_253186_(-27.552F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.325F, KeyframeAnimations.m_253186_(-29.238F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.35F, KeyframeAnimations.m_253186_(-30.816F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.375F, KeyframeAnimations.m_253186_(-32.25F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.4F, KeyframeAnimations.m_253186_(-33.504F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.425F, KeyframeAnimations.m_253186_(-34.542F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.45F, KeyframeAnimations.m_253186_(-35.328F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.475F, KeyframeAnimations.m_253186_(-35.826F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.5F, KeyframeAnimations.m_253186_(-36.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.525F, KeyframeAnimations.m_253186_(-35.91914F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.55F, KeyframeAnimations.m_253186_(-35.69062F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.575F, KeyframeAnimations.m_253186_(-35.33555F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.6F, KeyframeAnimations.m_253186_(-34.875F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.65F, KeyframeAnimations.m_253186_(-33.72187F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.7F, KeyframeAnimations.m_253186_(-32.4F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.75F, KeyframeAnimations.m_253186_(-31.07812F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.775F, KeyframeAnimations.m_253186_(-30.22693F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.8F, KeyframeAnimations.m_253186_(-29.00642F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.825F, KeyframeAnimations.m_253186_(-27.51781F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.85F, KeyframeAnimations.m_253186_(-25.8623F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.9F, KeyframeAnimations.m_253186_(-22.4554F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.925F, KeyframeAnimations.m_253186_(-20.66871F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.95F, KeyframeAnimations.m_253186_(-18.65356F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.0F, KeyframeAnimations.m_253186_(-14.39651F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.025F, KeyframeAnimations.m_253186_(-12.38398F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.05F, KeyframeAnimations.m_253186_(-10.60167F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.1F, KeyframeAnimations.m_253186_(-7.79424F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.15F, KeyframeAnimations.m_253186_(-5.00576F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.2F, KeyframeAnimations.m_253186_(-2.35556F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.225F, KeyframeAnimations.m_253186_(-1.16872F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.25F, KeyframeAnimations.m_253186_(-0.12016F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.275F, KeyframeAnimations.m_253186_(0.75556F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.3F, KeyframeAnimations.m_253186_(1.42387F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.325F, KeyframeAnimations.m_253186_(1.85021F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.35F, KeyframeAnimations.m_253186_(2.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.4F, KeyframeAnimations.m_253186_(2.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.45F, KeyframeAnimations.m_253186_(2.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.475F, KeyframeAnimations.m_253186_(1.84277F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.5F, KeyframeAnimations.m_253186_(1.39844F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.525F, KeyframeAnimations.m_253186_(0.70801F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.55F, KeyframeAnimations.m_253186_(-0.1875F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.575F, KeyframeAnimations.m_253186_(-1.24707F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.6F, KeyframeAnimations.m_253186_(-2.42969F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.65F, KeyframeAnimations.m_253186_(-5.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.7F, KeyframeAnimations.m_253186_(-7.57031F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.725F, KeyframeAnimations.m_253186_(-8.75293F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.75F, KeyframeAnimations.m_253186_(-9.8125F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.775F, KeyframeAnimations.m_253186_(-10.70801F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.8F, KeyframeAnimations.m_253186_(-11.39844F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.825F, KeyframeAnimations.m_253186_(-11.84277F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.85F, KeyframeAnimations.m_253186_(-12.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.9F, KeyframeAnimations.m_253186_(-12.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.95F, KeyframeAnimations.m_253186_(-12.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.0F, KeyframeAnimations.m_253186_(-12.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.05F, KeyframeAnimations.m_253186_(-12.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.1F, KeyframeAnimations.m_253186_(-12.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.15F, KeyframeAnimations.m_253186_(-12.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.2F, KeyframeAnimations.m_253186_(-12.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_)
        ));
    }
    /**
     * Only x changes, in three eased segments: 8 rising to 18 by 0.5, easing down to 15 by 0.9,
     * then down to 8 by 1.35. After that it holds at 8 to 2.2, so the channel ends where it began.
     */
    private static void addTalonDiveNeckRotation(AnimationDefinition.Builder builder) {
        // Worked values: at 0.1 the first segment's factor 0.104 gives 8 + 10 × 0.104 = 9.04. At
        // 0.6, a quarter into the 0.5 to 0.9 segment, the factor 0.15625 gives 18 - 3 × 0.15625 =
        // 17.53125, and 0.7 lands on that segment's midpoint, 16.5. From 1.35 onward every key is
        // 8.
        builder.m_232279_("neck", new AnimationChannel(AnimationChannel.Targets.f_232251_,
                new Keyframe(0.0F, KeyframeAnimations.m_253186_(8.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.025F, KeyframeAnimations.m_253186_(8.0725F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.05F, KeyframeAnimations.m_253186_(8.28F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.075F, KeyframeAnimations.m_253186_(8.6075F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.1F, KeyframeAnimations.m_253186_(9.04F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.15F, KeyframeAnimations.m_253186_(10.16F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.2F, KeyframeAnimations.m_253186_(11.52F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.25F, KeyframeAnimations.m_253186_(13.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.3F, KeyframeAnimations.m_253186_(14.48F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.35F, KeyframeAnimations.m_253186_(15.84F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.4F, KeyframeAnimations.m_253186_(16.96F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.425F, KeyframeAnimations.m_253186_(17.3925F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.45F, KeyframeAnimations.m_253186_(17.72F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.475F, KeyframeAnimations.m_253186_(17.9275F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.5F, KeyframeAnimations.m_253186_(18.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.55F, KeyframeAnimations.m_253186_(17.87109F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.6F, KeyframeAnimations.m_253186_(17.53125F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.65F, KeyframeAnimations.m_253186_(17.05078F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.7F, KeyframeAnimations.m_253186_(16.5F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.75F, KeyframeAnimations.m_253186_(15.94922F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.8F, KeyframeAnimations.m_253186_(15.46875F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.85F, KeyframeAnimations.m_253186_(15.12891F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.9F, KeyframeAnimations.m_253186_(15.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.925F, KeyframeAnimations.m_253186_(14.93759F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.95F, KeyframeAnimations.m_253186_(14.75995F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.0F, KeyframeAnimations.m_253186_(14.1166F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.05F, KeyframeAnimations.m_253186_(13.18519F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.1F, KeyframeAnimations.m_253186_(12.08093F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.15F, KeyframeAnimations.m_253186_(10.91907F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.2F, KeyframeAnimations.m_253186_(9.81481F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.25F, KeyframeAnimations.m_253186_(8.8834F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.3F, KeyframeAnimations.m_253186_(8.24005F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.325F, KeyframeAnimations.m_253186_(8.06241F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.35F, KeyframeAnimations.m_253186_(8.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.4F, KeyframeAnimations.m_253186_(8.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.45F, KeyframeAnimations.m_253186_(8.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.5F, KeyframeAnimations.m_253186_(8.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.55F, KeyframeAnimations.m_253186_(8.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.6F, KeyframeAnimations.m_253186_(8.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.65F, KeyframeAnimations.m_253186_(8.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.7F, KeyframeAnimations.m_253186_(8.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.75F, KeyframeAnimations.m_253186_(8.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.8F, KeyframeAnimations.m_253186_(8.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.85F, KeyframeAnimations.m_253186_(8.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.9F, KeyframeAnimations.m_253186_(8.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.95F, KeyframeAnimations.m_253186_(8.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.0F, KeyframeAnimations.m_253186_(8.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.05F, KeyframeAnimations.m_253186_(8.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.1F, KeyframeAnimations.m_253186_(8.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.15F, KeyframeAnimations.m_253186_(8.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.2F, KeyframeAnimations.m_253186_(8.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_)
        ));
    }

    /**
     * Holds x at 4 for the whole animation using only two equal keys, at 0.0 and 2.20.
     */
    private static void addTalonDiveHeadRotation(AnimationDefinition.Builder builder) {
        // With only the two end keys there is nothing to shape a motion. Any movement would need
        // keys between 0.0 and 2.2, and both end times should stay where they are so this channel
        // covers the same span as the rest.
        builder.m_232279_("head", new AnimationChannel(AnimationChannel.Targets.f_232251_, new Keyframe[]{new Keyframe(0.0F, KeyframeAnimations.m_253186_(4.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.20F, KeyframeAnimations.m_253186_(4.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_)}));
    }

    /**
     * Follows x = -8 - 2 × sin(πt / 2), a sine with a 4-second period and an amplitude of 2. At
     * 0.5, sin(π/4) = 0.70711 gives -9.41421, the keyed value; at 1.0 the sine is 1 and the value
     * is -10, the lowest in the channel.
     */
    private static void addTalonDiveCrestRotation(AnimationDefinition.Builder builder) {
        // Sampled every 0.05 with no holds. The keys from 0 to 1 mirror those from 1 to 2; for
        // example, -8.15692 appears at both 0.05 and 1.95. Because the period is 4 seconds and the
        // keys stop at 2.2, the curve passes -8 again at 2.00 and continues to -7.38197 at 2.20,
        // where sin(1.1π) = -0.30902 gives -8 + 0.61803.
        builder.m_232279_("crest", new AnimationChannel(AnimationChannel.Targets.f_232251_, new Keyframe[]{new Keyframe(0.0F, KeyframeAnimations.m_253186_(-8.00000F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.05F, KeyframeAnimations.m_253186_(-8.15692F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.10F, KeyframeAnimations.m_253186_(-8.31287F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.15F, KeyframeAnimations.m_253186_(-8.46689F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.20F, KeyframeAnimations.m_253186_(-8.61803F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.25F, KeyframeAnimations.m_253186_(-8.76537F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.30F, KeyframeAnimations.m_253186_(-8.90798F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.35F, KeyframeAnimations.m_253186_(-9.04500F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.40F, KeyframeAnimations.m_253186_(-9.17557F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.45F, KeyframeAnimations.m_253186_(-9.29890F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.50F, KeyframeAnimations.m_253186_(-9.41421F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.55F, KeyframeAnimations.m_253186_(-9.52081F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.60F, KeyframeAnimations.m_253186_(-9.61803F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.65F, KeyframeAnimations.m_253186_(-9.70528F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.70F, KeyframeAnimations.m_253186_(-9.78201F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.75F, KeyframeAnimations.m_253186_(-9.84776F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.80F, KeyframeAnimations.m_253186_(-9.90211F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.85F, KeyframeAnimations.m_253186_(-9.94474F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.90F, KeyframeAnimations.m_253186_(-9.97538F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.95F, KeyframeAnimations.m_253186_(-9.99383F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.00F, KeyframeAnimations.m_253186_(-10.00000F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.05F, KeyframeAnimations.m_253186_(-9.99383F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.10F, KeyframeAnimations.m_253186_(-9.97538F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.15F, KeyframeAnimations.m_253186_(-9.94474F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.20F, KeyframeAnimations.m_253186_(-9.90211F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.25F, KeyframeAnimations.m_253186_(-9.84776F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.30F, KeyframeAnimations.m_253186_(-9.78201F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.35F, KeyframeAnimations.m_253186_(-9.70528F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.40F, KeyframeAnimations.m_253186_(-9.61803F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.45F, KeyframeAnimations.m_253186_(-9.52081F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.50F, KeyframeAnimations.m_253186_(-9.41421F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.55F, KeyframeAnimations.m_253186_(-9.29890F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.60F, KeyframeAnimations.m_253186_(-9.17557F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.65F, KeyframeAnimations.m_253186_(-9.04500F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.70F, KeyframeAnimations.m_253186_(-8.90798F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.75F, KeyframeAnimations.m_253186_(-8.76537F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.80F, KeyframeAnimations.m_253186_(-8.61803F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.85F, KeyframeAnimations.m_253186_(-8.46689F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.90F, KeyframeAnimations.m_253186_(-8.31287F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.95F, KeyframeAnimations.m_253186_(-8.15692F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.00F, KeyframeAnimations.m_253186_(-8.00000F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.05F, KeyframeAnimations.m_253186_(-7.84308F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.10F, KeyframeAnimations.m_253186_(-7.68713F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.15F, KeyframeAnimations.m_253186_(-7.53311F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.20F, KeyframeAnimations.m_253186_(-7.38197F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_)}));
    }

    /**
     * Same sine shape as crest shifted up by one: x = -7 - 2 × sin(πt / 2). Each mantle key equals
     * the crest key at the same time plus 1, for example -9 against -10 at 1.00.
     */
    private static void addTalonDiveMantleRotation(AnimationDefinition.Builder builder) {
        // The last key is -6.38197 at 2.20, again one above crest. If crest's amplitude or period
        // changes, make the same change here to keep the offset of 1 at every key.
        builder.m_232279_("mantle", new AnimationChannel(AnimationChannel.Targets.f_232251_, new Keyframe[]{new Keyframe(0.0F, KeyframeAnimations.m_253186_(-7.00000F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.05F, KeyframeAnimations.m_253186_(-7.15692F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.10F, KeyframeAnimations.m_253186_(-7.31287F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.15F, KeyframeAnimations.m_253186_(-7.46689F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.20F, KeyframeAnimations.m_253186_(-7.61803F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.25F, KeyframeAnimations.m_253186_(-7.76537F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.30F, KeyframeAnimations.m_253186_(-7.90798F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.35F, KeyframeAnimations.m_253186_(-8.04500F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.40F, KeyframeAnimations.m_253186_(-8.17557F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.45F, KeyframeAnimations.m_253186_(-8.29890F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.50F, KeyframeAnimations.m_253186_(-8.41421F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.55F, KeyframeAnimations.m_253186_(-8.52081F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.60F, KeyframeAnimations.m_253186_(-8.61803F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.65F, KeyframeAnimations.m_253186_(-8.70528F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.70F, KeyframeAnimations.m_253186_(-8.78201F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.75F, KeyframeAnimations.m_253186_(-8.84776F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.80F, KeyframeAnimations.m_253186_(-8.90211F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.85F, KeyframeAnimations.m_253186_(-8.94474F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.90F, KeyframeAnimations.m_253186_(-8.97538F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.95F, KeyframeAnimations.m_253186_(-8.99383F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.00F, KeyframeAnimations.m_253186_(-9.00000F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.05F, KeyframeAnimations.m_253186_(-8.99383F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.10F, KeyframeAnimations.m_253186_(-8.97538F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.15F, KeyframeAnimations.m_253186_(-8.94474F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.20F, KeyframeAnimations.m_253186_(-8.90211F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.25F, KeyframeAnimations.m_253186_(-8.84776F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.30F, KeyframeAnimations.m_253186_(-8.78201F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.35F, KeyframeAnimations.m_253186_(-8.70528F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.40F, KeyframeAnimations.m_253186_(-8.61803F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.45F, KeyframeAnimations.m_253186_(-8.52081F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.50F, KeyframeAnimations.m_253186_(-8.41421F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.55F, KeyframeAnimations.m_253186_(-8.29890F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.60F, KeyframeAnimations.m_253186_(-8.17557F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.65F, KeyframeAnimations.m_253186_(-8.04500F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.70F, KeyframeAnimations.m_253186_(-7.90798F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.75F, KeyframeAnimations.m_253186_(-7.76537F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.80F, KeyframeAnimations.m_253186_(-7.61803F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.85F, KeyframeAnimations.m_253186_(-7.46689F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.90F, KeyframeAnimations.m_253186_(-7.31287F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.95F, KeyframeAnimations.m_253186_(-7.15692F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.00F, KeyframeAnimations.m_253186_(-7.00000F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.05F, KeyframeAnimations.m_253186_(-6.84308F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.10F, KeyframeAnimations.m_253186_(-6.68713F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.15F, KeyframeAnimations.m_253186_(-6.53311F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.20F, KeyframeAnimations.m_253186_(-6.38197F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_)}));
    }

   /**
    * Adds the left-wing rotation keyframes of the talon dive animation to the builder.
    */
   private static void addTalonDiveWingLRotation(AnimationDefinition.Builder builder) {
      // y and z move together over three eased segments: from (-4, -9) to (-41, -38) by 0.5, back
      // to (-29.9, -29.3) by 0.9, then to (-4, -9) by 1.35, which is held to 2.2. At 0.1 the
      // factor 0.104 gives -4 - 37 × 0.104 = -7.848 and -9 - 29 × 0.104 = -12.016. At 0.7 the
      // middle segment is halfway: (-41 - 29.9) / 2 = -35.45 and (-38 - 29.3) / 2 = -33.65. x is 0
      // throughout.
      Keyframe[] keyframes = new Keyframe[]{
      new Keyframe(0.0F, KeyframeAnimations.m_253186_(0.0F, -4.0F, -9.0F), AnimationChannel.Interpolations.f_232229_),
      new Keyframe(0.025F, KeyframeAnimations.m_253186_(0.0F, -4.26825F, -9.21025F), AnimationChannel.Interpolations.f_232229_),
      new Keyframe(0.05F, KeyframeAnimations.m_253186_(0.0F, -5.036F, -9.812F), AnimationChannel.Interpolations.f_232229_),
      new Keyframe(0.075F, KeyframeAnimations.m_253186_(0.0F, -6.24775F, -10.76175F), AnimationChannel.Interpolations.f_232229_),
      new Keyframe(0.1F, KeyframeAnimations.m_253186_(0.0F, -7.848F, -12.016F), AnimationChannel.Interpolations.f_232229_),
      new Keyframe(0.125F, KeyframeAnimations.m_253186_(0.0F, -9.78125F, -13.53125F), AnimationChannel.Interpolations.f_232229_),
      new Keyframe(0.15F, KeyframeAnimations.m_253186_(0.0F, -11.992F, -15.264F), AnimationChannel.Interpolations.f_232229_),
      new Keyframe(0.175F, KeyframeAnimations.m_253186_(0.0F, -14.42475F, -17.17075F), AnimationChannel.Interpolations.f_232229_),
      new Keyframe(0.2F, KeyframeAnimations.m_253186_(0.0F, -17.024F, -19.208F), AnimationChannel.Interpolations.f_232229_),
      new Keyframe(0.25F, KeyframeAnimations.m_253186_(0.0F, -22.5F, -23.5F), AnimationChannel.Interpolations.f_232229_),
      new Keyframe(0.3F, KeyframeAnimations.m_253186_(0.0F, -27.976F, -27.792F), AnimationChannel.Interpolations.f_232229_),
      new Keyframe(0.325F, KeyframeAnimations.m_253186_(0.0F, -30.57525F, -29.82925F), AnimationChannel.Interpolations.f_232229_),
      new Keyframe(0.35F, KeyframeAnimations.m_253186_(0.0F, -33.008F, -31.736F), AnimationChannel.Interpolations.f_232229_),
      new Keyframe(0.375F, KeyframeAnimations.m_253186_(0.0F, -35.21875F, -33.46875F), AnimationChannel.Interpolations.f_232229_),
      new Keyframe(0.4F, KeyframeAnimations.m_253186_(0.0F, -37.152F, -34.984F), AnimationChannel.Interpolations.f_232229_),
      new Keyframe(0.425F, KeyframeAnimations.m_253186_(0.0F, -38.75225F, -36.23825F), AnimationChannel.Interpolations.f_232229_),
      new Keyframe(0.45F, KeyframeAnimations.m_253186_(0.0F, -39.964F, -37.188F), AnimationChannel.Interpolations.f_232229_),
      new Keyframe(0.475F, KeyframeAnimations.m_253186_(0.0F, -40.73175F, -37.78975F), AnimationChannel.Interpolations.f_232229_),
      new Keyframe(0.5F, KeyframeAnimations.m_253186_(0.0F, -41.0F, -38.0F), AnimationChannel.Interpolations.f_232229_),
      new Keyframe(0.525F, KeyframeAnimations.m_253186_(0.0F, -40.87534F, -37.90229F), AnimationChannel.Interpolations.f_232229_),
      new Keyframe(0.55F, KeyframeAnimations.m_253186_(0.0F, -40.52305F, -37.62617F), AnimationChannel.Interpolations.f_232229_),
      new Keyframe(0.575F, KeyframeAnimations.m_253186_(0.0F, -39.97563F, -37.19712F), AnimationChannel.Interpolations.f_232229_),
      new Keyframe(0.6F, KeyframeAnimations.m_253186_(0.0F, -39.26562F, -36.64062F), AnimationChannel.Interpolations.f_232229_),
      new Keyframe(0.65F, KeyframeAnimations.m_253186_(0.0F, -37.48789F, -35.24727F), AnimationChannel.Interpolations.f_232229_),
      new Keyframe(0.7F, KeyframeAnimations.m_253186_(0.0F, -35.45F, -33.65F), AnimationChannel.Interpolations.f_232229_),
      new Keyframe(0.75F, KeyframeAnimations.m_253186_(0.0F, -33.41211F, -32.05273F), AnimationChannel.Interpolations.f_232229_),
      new Keyframe(0.8F, KeyframeAnimations.m_253186_(0.0F, -31.63437F, -30.65937F), AnimationChannel.Interpolations.f_232229_),
      new Keyframe(0.825F, KeyframeAnimations.m_253186_(0.0F, -30.92437F, -30.10288F), AnimationChannel.Interpolations.f_232229_),
      new Keyframe(0.85F, KeyframeAnimations.m_253186_(0.0F, -30.37695F, -29.67383F), AnimationChannel.Interpolations.f_232229_),
      new Keyframe(0.875F, KeyframeAnimations.m_253186_(0.0F, -30.02466F, -29.39771F), AnimationChannel.Interpolations.f_232229_),
      new Keyframe(0.9F, KeyframeAnimations.m_253186_(0.0F, -29.9F, -29.3F), AnimationChannel.Interpolations.f_232229_),
      new Keyframe(0.925F, KeyframeAnimations.m_253186_(0.0F, -29.66907F, -29.119F), AnimationChannel.Interpolations.f_232229_),
      new Keyframe(0.95F, KeyframeAnimations.m_253186_(0.0F, -29.0118F, -28.60384F), AnimationChannel.Interpolations.f_232229_),
      new Keyframe(0.975F, KeyframeAnimations.m_253186_(0.0F, -27.98148F, -27.7963F), AnimationChannel.Interpolations.f_232229_),
      new Keyframe(1.0F, KeyframeAnimations.m_253186_(0.0F, -26.63141F, -26.73813F), AnimationChannel.Interpolations.f_232229_),
      new Keyframe(1.025F, KeyframeAnimations.m_253186_(0.0F, -25.01488F, -25.47112F), AnimationChannel.Interpolations.f_232229_),
      new Keyframe(1.05F, KeyframeAnimations.m_253186_(0.0F, -23.18519F, -24.03704F), AnimationChannel.Interpolations.f_232229_),
      new Keyframe(1.075F, KeyframeAnimations.m_253186_(0.0F, -21.19561F, -22.47764F), AnimationChannel.Interpolations.f_232229_),
      new Keyframe(1.1F, KeyframeAnimations.m_253186_(0.0F, -19.09945F, -20.83471F), AnimationChannel.Interpolations.f_232229_),
      new Keyframe(1.15F, KeyframeAnimations.m_253186_(0.0F, -14.80055F, -17.46529F), AnimationChannel.Interpolations.f_232229_),
      new Keyframe(1.175F, KeyframeAnimations.m_253186_(0.0F, -12.70439F, -15.82236F), AnimationChannel.Interpolations.f_232229_),
      new Keyframe(1.2F, KeyframeAnimations.m_253186_(0.0F, -10.71481F, -14.26296F), AnimationChannel.Interpolations.f_232229_),
      new Keyframe(1.225F, KeyframeAnimations.m_253186_(0.0F, -8.88512F, -12.82888F), AnimationChannel.Interpolations.f_232229_),
      new Keyframe(1.25F, KeyframeAnimations.m_253186_(0.0F, -7.26859F, -11.56187F), AnimationChannel.Interpolations.f_232229_),
      new Keyframe(1.275F, KeyframeAnimations.m_253186_(0.0F, -5.91852F, -10.5037F), AnimationChannel.Interpolations.f_232229_),
      new Keyframe(1.3F, KeyframeAnimations.m_253186_(0.0F, -4.8882F, -9.69616F), AnimationChannel.Interpolations.f_232229_),
      new Keyframe(1.325F, KeyframeAnimations.m_253186_(0.0F, -4.23093F, -9.181F), AnimationChannel.Interpolations.f_232229_),
      new Keyframe(1.35F, KeyframeAnimations.m_253186_(0.0F, -4.0F, -9.0F), AnimationChannel.Interpolations.f_232229_),
      new Keyframe(1.4F, KeyframeAnimations.m_253186_(0.0F, -4.0F, -9.0F), AnimationChannel.Interpolations.f_232229_),
      new Keyframe(1.45F, KeyframeAnimations.m_253186_(0.0F, -4.0F, -9.0F), AnimationChannel.Interpolations.f_232229_),
      new Keyframe(1.5F, KeyframeAnimations.m_253186_(0.0F, -4.0F, -9.0F), AnimationChannel.Interpolations.f_232229_),
      new Keyframe(1.55F, KeyframeAnimations.m_253186_(0.0F, -4.0F, -9.0F), AnimationChannel.Interpolations.f_232229_),
      new Keyframe(1.6F, KeyframeAnimations.m_253186_(0.0F, -4.0F, -9.0F), AnimationChannel.Interpolations.f_232229_),
      new Keyframe(1.65F, KeyframeAnimations.m_253186_(0.0F, -4.0F, -9.0F), AnimationChannel.Interpolations.f_232229_),
      new Keyframe(1.7F, KeyframeAnimations.m_253186_(0.0F, -4.0F, -9.0F), AnimationChannel.Interpolations.f_232229_),
      new Keyframe(1.75F, KeyframeAnimations.m_253186_(0.0F, -4.0F, -9.0F), AnimationChannel.Interpolations.f_232229_),
      new Keyframe(1.8F, KeyframeAnimations.m_253186_(0.0F, -4.0F, -9.0F), AnimationChannel.Interpolations.f_232229_),
      new Keyframe(1.85F, KeyframeAnimations.m_253186_(0.0F, -4.0F, -9.0F), AnimationChannel.Interpolations.f_232229_),
      new Keyframe(1.9F, KeyframeAnimations.m_253186_(0.0F, -4.0F, -9.0F), AnimationChannel.Interpolations.f_232229_),
      new Keyframe(1.95F, KeyframeAnimations.m_253186_(0.0F, -4.0F, -9.0F), AnimationChannel.Interpolations.f_232229_),
      new Keyframe(2.0F, KeyframeAnimations.m_253186_(0.0F, -4.0F, -9.0F), AnimationChannel.Interpolations.f_232229_),
      new Keyframe(2.05F, KeyframeAnimations.m_253186_(0.0F, -4.0F, -9.0F), AnimationChannel.Interpolations.f_232229_),
      new Keyframe(2.1F, KeyframeAnimations.m_253186_(0.0F, -4.0F, -9.0F), AnimationChannel.Interpolations.f_232229_),
      new Keyframe(2.15F, KeyframeAnimations.m_253186_(0.0F, -4.0F, -9.0F), AnimationChannel.Interpolations.f_232229_),
      new Keyframe(2.2F, KeyframeAnimations.m_253186_(0.0F, -4.0F, -9.0F), AnimationChannel.Interpolations.f_232229_)};
      // The array is built first and then handed to AnimationChannel as one Keyframe[]. wing_r
      // uses the same times with y and z negated, so editing this array alone would make the two
      // wings move unequally.
      builder.m_232279_("wing_l", new AnimationChannel(AnimationChannel.Targets.f_232251_, keyframes));
   }

/**
 * Keyframe channels for the talon dive, in seconds. Both channels shown end at 2.2, so they share
 * one length; keep their last times equal when changing either.
 */
    // Rotation keyframes of the left forewing during the talon dive.
    private static void addTalonDiveForewingLRotation(AnimationDefinition.Builder builder) {
        // Only y moves, while z is fixed at -3. y goes from 3 to 51 by 0.5, back to 36.6 by 0.9,
        // down to 3 by 1.35, and then holds. At 0.1 the first segment's factor 0.104 gives 3 + 48
        // × 0.104 = 7.992, the keyed value. At 0.7 the middle segment is halfway: (51 + 36.6) / 2
        // = 43.8. forewing_r negates y and z at each of these same times.
        builder.m_232279_("forewing_l", new AnimationChannel(AnimationChannel.Targets.f_232251_, new Keyframe[] { new Keyframe(0.0f, KeyframeAnimations.m_253186_(0.0f, 3.0f, -3.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.025f, KeyframeAnimations.m_253186_(0.0f, 3.348f, -3.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.05f, KeyframeAnimations.m_253186_(0.0f, 4.344f, -3.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.075f, KeyframeAnimations.m_253186_(0.0f, 5.916f, -3.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.1f, KeyframeAnimations.m_253186_(0.0f, 7.992f, -3.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.125f, KeyframeAnimations.m_253186_(0.0f, 10.5f, -3.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.15f, KeyframeAnimations.m_253186_(0.0f, 13.368f, -3.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.175f, KeyframeAnimations.m_253186_(0.0f, 16.524f, -3.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.2f, KeyframeAnimations.m_253186_(0.0f, 19.896f, -3.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.25f, KeyframeAnimations.m_253186_(0.0f, 27.0f, -3.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.3f, KeyframeAnimations.m_253186_(0.0f, 34.104f, -3.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.325f, KeyframeAnimations.m_253186_(0.0f, 37.476f, -3.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.35f, KeyframeAnimations.m_253186_(0.0f, 40.632f, -3.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.375f, KeyframeAnimations.m_253186_(0.0f, 43.5f, -3.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.4f, KeyframeAnimations.m_253186_(0.0f, 46.008f, -3.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.425f, KeyframeAnimations.m_253186_(0.0f, 48.084f, -3.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.45f, KeyframeAnimations.m_253186_(0.0f, 49.656f, -3.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.475f, KeyframeAnimations.m_253186_(0.0f, 50.652f, -3.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.5f, KeyframeAnimations.m_253186_(0.0f, 51.0f, -3.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.525f, KeyframeAnimations.m_253186_(0.0f, 50.83828f, -3.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.55f, KeyframeAnimations.m_253186_(0.0f, 50.38125f, -3.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.575f, KeyframeAnimations.m_253186_(0.0f, 49.67109f, -3.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.6f, KeyframeAnimations.m_253186_(0.0f, 48.75f, -3.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.625f, KeyframeAnimations.m_253186_(0.0f, 47.66016f, -3.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.65f, KeyframeAnimations.m_253186_(0.0f, 46.44375f, -3.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.7f, KeyframeAnimations.m_253186_(0.0f, 43.8f, -3.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.75f, KeyframeAnimations.m_253186_(0.0f, 41.15625f, -3.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.775f, KeyframeAnimations.m_253186_(0.0f, 39.93984f, -3.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.8f, KeyframeAnimations.m_253186_(0.0f, 38.85f, -3.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.825f, KeyframeAnimations.m_253186_(0.0f, 37.92891f, -3.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.85f, KeyframeAnimations.m_253186_(0.0f, 37.21875f, -3.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.875f, KeyframeAnimations.m_253186_(0.0f, 36.76172f, -3.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.9f, KeyframeAnimations.m_253186_(0.0f, 36.6f, -3.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.925f, KeyframeAnimations.m_253186_(0.0f, 36.30041f, -3.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.95f, KeyframeAnimations.m_253186_(0.0f, 35.44774f, -3.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.975f, KeyframeAnimations.m_253186_(0.0f, 34.11111f, -3.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.0f, KeyframeAnimations.m_253186_(0.0f, 32.35967f, -3.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.025f, KeyframeAnimations.m_253186_(0.0f, 30.26255f, -3.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.05f, KeyframeAnimations.m_253186_(0.0f, 27.88889f, -3.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.075f, KeyframeAnimations.m_253186_(0.0f, 25.30782f, -3.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.1f, KeyframeAnimations.m_253186_(0.0f, 22.58848f, -3.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.15f, KeyframeAnimations.m_253186_(0.0f, 17.01152f, -3.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.175f, KeyframeAnimations.m_253186_(0.0f, 14.29218f, -3.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.2f, KeyframeAnimations.m_253186_(0.0f, 11.71111f, -3.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.225f, KeyframeAnimations.m_253186_(0.0f, 9.33745f, -3.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.25f, KeyframeAnimations.m_253186_(0.0f, 7.24033f, -3.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.275f, KeyframeAnimations.m_253186_(0.0f, 5.48889f, -3.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.3f, KeyframeAnimations.m_253186_(0.0f, 4.15226f, -3.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.325f, KeyframeAnimations.m_253186_(0.0f, 3.29959f, -3.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.35f, KeyframeAnimations.m_253186_(0.0f, 3.0f, -3.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.4f, KeyframeAnimations.m_253186_(0.0f, 3.0f, -3.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.45f, KeyframeAnimations.m_253186_(0.0f, 3.0f, -3.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.5f, KeyframeAnimations.m_253186_(0.0f, 3.0f, -3.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.55f, KeyframeAnimations.m_253186_(0.0f, 3.0f, -3.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.6f, KeyframeAnimations.m_253186_(0.0f, 3.0f, -3.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.65f, KeyframeAnimations.m_253186_(0.0f, 3.0f, -3.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.7f, KeyframeAnimations.m_253186_(0.0f, 3.0f, -3.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.75f, KeyframeAnimations.m_253186_(0.0f, 3.0f, -3.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.8f, KeyframeAnimations.m_253186_(0.0f, 3.0f, -3.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.85f, KeyframeAnimations.m_253186_(0.0f, 3.0f, -3.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.9f, KeyframeAnimations.m_253186_(0.0f, 3.0f, -3.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.95f, KeyframeAnimations.m_253186_(0.0f, 3.0f, -3.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.0f, KeyframeAnimations.m_253186_(0.0f, 3.0f, -3.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.05f, KeyframeAnimations.m_253186_(0.0f, 3.0f, -3.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.1f, KeyframeAnimations.m_253186_(0.0f, 3.0f, -3.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.15f, KeyframeAnimations.m_253186_(0.0f, 3.0f, -3.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.2f, KeyframeAnimations.m_253186_(0.0f, 3.0f, -3.0f), AnimationChannel.Interpolations.f_232229_) }));
    }

    // The left handwing holds one rotation for the whole talon dive.
    private static void addTalonDiveHandwingLRotation(AnimationDefinition.Builder builder) {
        // Two equal keys of (0, 5, -4) at 0.0 and 2.2. handwing_r uses (0, -5, 4), the negation of
        // y and z, so keep the two in step when either changes.
        builder.m_232279_("handwing_l", new AnimationChannel(AnimationChannel.Targets.f_232251_, new Keyframe[] { new Keyframe(0.0f, KeyframeAnimations.m_253186_(0.0f, 5.0f, -4.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.2f, KeyframeAnimations.m_253186_(0.0f, 5.0f, -4.0f), AnimationChannel.Interpolations.f_232229_) }));
    }

    /**
     * Only x changes: it holds 25 to 0.75, rises to 43 by 1.075, holds 43 through 1.45, falls back
     * to 25 by 1.85 and holds to 2.2. These are the same windows that root, the thighs and the
     * shins use.
     */
    private static void addTalonDiveFootLRotation(AnimationDefinition.Builder builder) {
        // On the way back, 1.65 sits halfway: (43 + 25) / 2 = 34. At 1.55 the factor 0.15625 gives
        // 43 - 18 × 0.15625 = 40.1875. The rise goes straight from 0.9 to 0.95, and the return
        // goes from 1.6 to 1.65 to 1.7 without the 0.025 steps in between, so those stretches have
        // coarser keys than the rest of the moving parts.
        builder.m_232279_("foot_l", new AnimationChannel(AnimationChannel.Targets.f_232251_,
            new Keyframe(0.0f, KeyframeAnimations.m_253186_(25.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.05f, KeyframeAnimations.m_253186_(25.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.1f, KeyframeAnimations.m_253186_(25.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.15f, KeyframeAnimations.m_253186_(25.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.2f, KeyframeAnimations.m_253186_(25.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.25f, KeyframeAnimations.m_253186_(25.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.3f, KeyframeAnimations.m_253186_(25.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.35f, KeyframeAnimations.m_253186_(25.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.4f, KeyframeAnimations.m_253186_(25.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.45f, KeyframeAnimations.m_253186_(25.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.5f, KeyframeAnimations.m_253186_(25.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.55f, KeyframeAnimations.m_253186_(25.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.6f, KeyframeAnimations.m_253186_(25.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.65f, KeyframeAnimations.m_253186_(25.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.7f, KeyframeAnimations.m_253186_(25.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.75f, KeyframeAnimations.m_253186_(25.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.775f, KeyframeAnimations.m_253186_(25.31242f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.8f, KeyframeAnimations.m_253186_(26.18103f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.825f, KeyframeAnimations.m_253186_(27.50282f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.85f, KeyframeAnimations.m_253186_(29.1748f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.875f, KeyframeAnimations.m_253186_(31.09398f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.9f, KeyframeAnimations.m_253186_(33.15735f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.95f, KeyframeAnimations.m_253186_(37.30469f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.975f, KeyframeAnimations.m_253186_(39.18266f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.0f, KeyframeAnimations.m_253186_(40.79285f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.025f, KeyframeAnimations.m_253186_(42.03224f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.05f, KeyframeAnimations.m_253186_(42.79785f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.075f, KeyframeAnimations.m_253186_(43.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.1f, KeyframeAnimations.m_253186_(43.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.15f, KeyframeAnimations.m_253186_(43.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.2f, KeyframeAnimations.m_253186_(43.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.25f, KeyframeAnimations.m_253186_(43.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.3f, KeyframeAnimations.m_253186_(43.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.35f, KeyframeAnimations.m_253186_(43.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.4f, KeyframeAnimations.m_253186_(43.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.45f, KeyframeAnimations.m_253186_(43.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.475f, KeyframeAnimations.m_253186_(42.79785f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.5f, KeyframeAnimations.m_253186_(42.22656f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.525f, KeyframeAnimations.m_253186_(41.33887f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.55f, KeyframeAnimations.m_253186_(40.1875f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.575f, KeyframeAnimations.m_253186_(38.8252f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.6f, KeyframeAnimations.m_253186_(37.30469f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.65f, KeyframeAnimations.m_253186_(34.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.7f, KeyframeAnimations.m_253186_(30.69531f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.725f, KeyframeAnimations.m_253186_(29.1748f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.75f, KeyframeAnimations.m_253186_(27.8125f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.775f, KeyframeAnimations.m_253186_(26.66113f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.8f, KeyframeAnimations.m_253186_(25.77344f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.825f, KeyframeAnimations.m_253186_(25.20215f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.85f, KeyframeAnimations.m_253186_(25.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.9f, KeyframeAnimations.m_253186_(25.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.95f, KeyframeAnimations.m_253186_(25.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.0f, KeyframeAnimations.m_253186_(25.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.05f, KeyframeAnimations.m_253186_(25.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.1f, KeyframeAnimations.m_253186_(25.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.15f, KeyframeAnimations.m_253186_(25.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.2f, KeyframeAnimations.m_253186_(25.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_)
        ));
    }

    /**
     * Mirrors wing_l by negating y and z at the same key times. Rest is (0, 4, 9), the outward
     * extreme at 0.5 is (0, 41, 38), and the intermediate pose at 0.9 is (0, 29.9, 29.3).
     */
    private static void addTalonDiveWingRRotation(AnimationDefinition.Builder builder) {
        // At 0.25 the first segment is halfway: 4 + 37 × 0.5 = 22.5 and 9 + 29 × 0.5 = 23.5, the
        // negatives of wing_l's keys. The extreme at 0.5 falls at the same moment as forewing_r's
        // -51 and body's -36.
        builder.m_232279_("wing_r", new AnimationChannel(AnimationChannel.Targets.f_232251_,
            new Keyframe(0.0f, KeyframeAnimations.m_253186_(0.0f, 4.0f, 9.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.025f, KeyframeAnimations.m_253186_(0.0f, 4.26825f, 9.21025f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.05f, KeyframeAnimations.m_253186_(0.0f, 5.036f, 9.812f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.075f, KeyframeAnimations.m_253186_(0.0f, 6.24775f, 10.76175f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.1f, KeyframeAnimations.m_253186_(0.0f, 7.848f, 12.016f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.125f, KeyframeAnimations.m_253186_(0.0f, 9.78125f, 13.53125f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.15f, KeyframeAnimations.m_253186_(0.0f, 11.992f, 15.264f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.175f, KeyframeAnimations.m_253186_(0.0f, 14.42475f, 17.17075f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.2f, KeyframeAnimations.m_253186_(0.0f, 17.024f, 19.208f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.25f, KeyframeAnimations.m_253186_(0.0f, 22.5f, 23.5f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.3f, KeyframeAnimations.m_253186_(0.0f, 27.976f, 27.792f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.325f, KeyframeAnimations.m_253186_(0.0f, 30.57525f, 29.82925f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.35f, KeyframeAnimations.m_253186_(0.0f, 33.008f, 31.736f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.375f, KeyframeAnimations.m_253186_(0.0f, 35.21875f, 33.46875f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.4f, KeyframeAnimations.m_253186_(0.0f, 37.152f, 34.984f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.425f, KeyframeAnimations.m_253186_(0.0f, 38.75225f, 36.23825f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.45f, KeyframeAnimations.m_253186_(0.0f, 39.964f, 37.188f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.475f, KeyframeAnimations.m_253186_(0.0f, 40.73175f, 37.78975f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.5f, KeyframeAnimations.m_253186_(0.0f, 41.0f, 38.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.525f, KeyframeAnimations.m_253186_(0.0f, 40.87534f, 37.90229f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.55f, KeyframeAnimations.m_253186_(0.0f, 40.52305f, 37.62617f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.575f, KeyframeAnimations.m_253186_(0.0f, 39.97563f, 37.19712f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.6f, KeyframeAnimations.m_253186_(0.0f, 39.26562f, 36.64062f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.65f, KeyframeAnimations.m_253186_(0.0f, 37.48789f, 35.24727f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.7f, KeyframeAnimations.m_253186_(0.0f, 35.45f, 33.65f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.75f, KeyframeAnimations.m_253186_(0.0f, 33.41211f, 32.05273f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.8f, KeyframeAnimations.m_253186_(0.0f, 31.63437f, 30.65937f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.825f, KeyframeAnimations.m_253186_(0.0f, 30.92437f, 30.10288f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.85f, KeyframeAnimations.m_253186_(0.0f, 30.37695f, 29.67383f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.875f, KeyframeAnimations.m_253186_(0.0f, 30.02466f, 29.39771f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.9f, KeyframeAnimations.m_253186_(0.0f, 29.9f, 29.3f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.925f, KeyframeAnimations.m_253186_(0.0f, 29.66907f, 29.119f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.95f, KeyframeAnimations.m_253186_(0.0f, 29.0118f, 28.60384f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.975f, KeyframeAnimations.m_253186_(0.0f, 27.98148f, 27.7963f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.0f, KeyframeAnimations.m_253186_(0.0f, 26.63141f, 26.73813f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.025f, KeyframeAnimations.m_253186_(0.0f, 25.01488f, 25.47112f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.05f, KeyframeAnimations.m_253186_(0.0f, 23.18519f, 24.03704f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.075f, KeyframeAnimations.m_253186_(0.0f, 21.19561f, 22.47764f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.1f, KeyframeAnimations.m_253186_(0.0f, 19.09945f, 20.83471f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.15f, KeyframeAnimations.m_253186_(0.0f, 14.80055f, 17.46529f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.175f, KeyframeAnimations.m_253186_(0.0f, 12.70439f, 15.82236f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.2f, KeyframeAnimations.m_253186_(0.0f, 10.71481f, 14.26296f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.225f, KeyframeAnimations.m_253186_(0.0f, 8.88512f, 12.82888f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.25f, KeyframeAnimations.m_253186_(0.0f, 7.26859f, 11.56187f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.275f, KeyframeAnimations.m_253186_(0.0f, 5.91852f, 10.5037f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.3f, KeyframeAnimations.m_253186_(0.0f, 4.8882f, 9.69616f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.325f, KeyframeAnimations.m_253186_(0.0f, 4.23093f, 9.181f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.35f, KeyframeAnimations.m_253186_(0.0f, 4.0f, 9.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.4f, KeyframeAnimations.m_253186_(0.0f, 4.0f, 9.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.45f, KeyframeAnimations.m_253186_(0.0f, 4.0f, 9.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.5f, KeyframeAnimations.m_253186_(0.0f, 4.0f, 9.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.55f, KeyframeAnimations.m_253186_(0.0f, 4.0f, 9.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.6f, KeyframeAnimations.m_253186_(0.0f, 4.0f, 9.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.65f, KeyframeAnimations.m_253186_(0.0f, 4.0f, 9.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.7f, KeyframeAnimations.m_253186_(0.0f, 4.0f, 9.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.75f, KeyframeAnimations.m_253186_(0.0f, 4.0f, 9.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.8f, KeyframeAnimations.m_253186_(0.0f, 4.0f, 9.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.85f, KeyframeAnimations.m_253186_(0.0f, 4.0f, 9.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.9f, KeyframeAnimations.m_253186_(0.0f, 4.0f, 9.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.95f, KeyframeAnimations.m_253186_(0.0f, 4.0f, 9.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.0f, KeyframeAnimations.m_253186_(0.0f, 4.0f, 9.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.05f, KeyframeAnimations.m_253186_(0.0f, 4.0f, 9.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.1f, KeyframeAnimations.m_253186_(0.0f, 4.0f, 9.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.15f, KeyframeAnimations.m_253186_(0.0f, 4.0f, 9.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.2f, KeyframeAnimations.m_253186_(0.0f, 4.0f, 9.0f), AnimationChannel.Interpolations.f_232229_)
        ));
    }

/**
 * Builds the talon-dive animation. These methods add the rotation channels for the right
 * forewing and right handwing bones to an animation builder.
 */
    private static void addTalonDiveForewingRRotation(AnimationDefinition.Builder builder) {
        // Mirrors forewing_l: y runs from -3 to -51 at 0.5, to -36.6 at 0.9 and back to -3 at
        // 1.35, with z held at 3. At 0.7 the middle segment is halfway: (-51 - 36.6) / 2 = -43.8,
        // as keyed. After 1.35 every key is (0, -3, 3).
        builder.m_232279_("forewing_r", new AnimationChannel(AnimationChannel.Targets.f_232251_, new Keyframe[]{
                new Keyframe(0.000F, KeyframeAnimations.m_253186_(0.0F, -3.0F, 3.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.025F, KeyframeAnimations.m_253186_(0.0F, -3.348F, 3.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.050F, KeyframeAnimations.m_253186_(0.0F, -4.344F, 3.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.075F, KeyframeAnimations.m_253186_(0.0F, -5.916F, 3.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.100F, KeyframeAnimations.m_253186_(0.0F, -7.992F, 3.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.125F, KeyframeAnimations.m_253186_(0.0F, -10.5F, 3.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.150F, KeyframeAnimations.m_253186_(0.0F, -13.368F, 3.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.175F, KeyframeAnimations.m_253186_(0.0F, -16.524F, 3.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.200F, KeyframeAnimations.m_253186_(0.0F, -19.896F, 3.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.250F, KeyframeAnimations.m_253186_(0.0F, -27.0F, 3.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.300F, KeyframeAnimations.m_253186_(0.0F, -34.104F, 3.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.325F, KeyframeAnimations.m_253186_(0.0F, -37.476F, 3.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.350F, KeyframeAnimations.m_253186_(0.0F, -40.632F, 3.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.375F, KeyframeAnimations.m_253186_(0.0F, -43.5F, 3.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.400F, KeyframeAnimations.m_253186_(0.0F, -46.008F, 3.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.425F, KeyframeAnimations.m_253186_(0.0F, -48.084F, 3.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.450F, KeyframeAnimations.m_253186_(0.0F, -49.656F, 3.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.475F, KeyframeAnimations.m_253186_(0.0F, -50.652F, 3.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.500F, KeyframeAnimations.m_253186_(0.0F, -51.0F, 3.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.525F, KeyframeAnimations.m_253186_(0.0F, -50.83828F, 3.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.550F, KeyframeAnimations.m_253186_(0.0F, -50.38125F, 3.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.575F, KeyframeAnimations.m_253186_(0.0F, -49.67109F, 3.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.600F, KeyframeAnimations.m_253186_(0.0F, -48.75F, 3.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.625F, KeyframeAnimations.m_253186_(0.0F, -47.66016F, 3.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.650F, KeyframeAnimations.m_253186_(0.0F, -46.44375F, 3.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.700F, KeyframeAnimations.m_253186_(0.0F, -43.8F, 3.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.750F, KeyframeAnimations.m_253186_(0.0F, -41.15625F, 3.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.775F, KeyframeAnimations.m_253186_(0.0F, -39.93984F, 3.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.800F, KeyframeAnimations.m_253186_(0.0F, -38.85F, 3.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.825F, KeyframeAnimations.m_253186_(0.0F, -37.92891F, 3.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.850F, KeyframeAnimations.m_253186_(0.0F, -37.21875F, 3.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.875F, KeyframeAnimations.m_253186_(0.0F, -36.76172F, 3.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.900F, KeyframeAnimations.m_253186_(0.0F, -36.6F, 3.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.925F, KeyframeAnimations.m_253186_(0.0F, -36.30041F, 3.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.950F, KeyframeAnimations.m_253186_(0.0F, -35.44774F, 3.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.975F, KeyframeAnimations.m_253186_(0.0F, -34.11111F, 3.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.000F, KeyframeAnimations.m_253186_(0.0F, -32.35967F, 3.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.025F, KeyframeAnimations.m_253186_(0.0F, -30.26255F, 3.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.050F, KeyframeAnimations.m_253186_(0.0F, -27.88889F, 3.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.075F, KeyframeAnimations.m_253186_(0.0F, -25.30782F, 3.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.100F, KeyframeAnimations.m_253186_(0.0F, -22.58848F, 3.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.150F, KeyframeAnimations.m_253186_(0.0F, -17.01152F, 3.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.175F, KeyframeAnimations.m_253186_(0.0F, -14.29218F, 3.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.200F, KeyframeAnimations.m_253186_(0.0F, -11.71111F, 3.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.225F, KeyframeAnimations.m_253186_(0.0F, -9.33745F, 3.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.250F, KeyframeAnimations.m_253186_(0.0F, -7.24033F, 3.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.275F, KeyframeAnimations.m_253186_(0.0F, -5.48889F, 3.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.300F, KeyframeAnimations.m_253186_(0.0F, -4.15226F, 3.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.325F, KeyframeAnimations.m_253186_(0.0F, -3.29959F, 3.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.350F, KeyframeAnimations.m_253186_(0.0F, -3.0F, 3.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.400F, KeyframeAnimations.m_253186_(0.0F, -3.0F, 3.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.450F, KeyframeAnimations.m_253186_(0.0F, -3.0F, 3.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.500F, KeyframeAnimations.m_253186_(0.0F, -3.0F, 3.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.550F, KeyframeAnimations.m_253186_(0.0F, -3.0F, 3.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.600F, KeyframeAnimations.m_253186_(0.0F, -3.0F, 3.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.650F, KeyframeAnimations.m_253186_(0.0F, -3.0F, 3.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.700F, KeyframeAnimations.m_253186_(0.0F, -3.0F, 3.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.750F, KeyframeAnimations.m_253186_(0.0F, -3.0F, 3.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.800F, KeyframeAnimations.m_253186_(0.0F, -3.0F, 3.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.850F, KeyframeAnimations.m_253186_(0.0F, -3.0F, 3.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.900F, KeyframeAnimations.m_253186_(0.0F, -3.0F, 3.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.950F, KeyframeAnimations.m_253186_(0.0F, -3.0F, 3.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.000F, KeyframeAnimations.m_253186_(0.0F, -3.0F, 3.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.050F, KeyframeAnimations.m_253186_(0.0F, -3.0F, 3.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.100F, KeyframeAnimations.m_253186_(0.0F, -3.0F, 3.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.150F, KeyframeAnimations.m_253186_(0.0F, -3.0F, 3.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.200F, KeyframeAnimations.m_253186_(0.0F, -3.0F, 3.0F), AnimationChannel.Interpolations.f_232229_)
        }));
    }

    /**
     * Holds (0, -5, 4) for the whole 2.2 seconds, the mirror of handwing_l's (0, 5, -4).
     */
    private static void addTalonDiveHandwingRRotation(AnimationDefinition.Builder builder) {
        // Only the two end keys exist. Any motion here would need keys between 0.000 and 2.200,
        // plus matching negated keys on the left side.
        builder.m_232279_("handwing_r", new AnimationChannel(AnimationChannel.Targets.f_232251_, new Keyframe[]{
                new Keyframe(0.000F, KeyframeAnimations.m_253186_(0.0F, -5.0F, 4.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.200F, KeyframeAnimations.m_253186_(0.0F, -5.0F, 4.0F), AnimationChannel.Interpolations.f_232229_)
        }));
    }

    /**
     * Only x changes: it holds 56 to 0.75, drops to -54 by 1.075, holds through 1.45 and climbs
     * back to 56 by 1.85. The drop crosses zero between 0.9 (6.14954) and 0.925 (-6.71172), which
     * makes this the fastest-changing stretch of the file.
     */
    private static void addTalonDiveThighRRotation(AnimationDefinition.Builder talonDive) {
        // The return from -54 to 56 passes 1 at 1.65, halfway between the two ends ((-54 + 56) / 2
        // = 1). At 1.55 the factor 0.15625 gives -54 + 110 × 0.15625 = -36.8125, matching the key.
        // thigh_l carries exactly these values.
        talonDive.m_232279_("thigh_r", new AnimationChannel(AnimationChannel.Targets.f_232251_, new Keyframe[]{
                new Keyframe(0.0F, KeyframeAnimations.m_253186_(56.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.05F, KeyframeAnimations.m_253186_(56.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.1F, KeyframeAnimations.m_253186_(56.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.15F, KeyframeAnimations.m_253186_(56.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.2F, KeyframeAnimations.m_253186_(56.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.25F, KeyframeAnimations.m_253186_(56.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.3F, KeyframeAnimations.m_253186_(56.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.35F, KeyframeAnimations.m_253186_(56.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.4F, KeyframeAnimations.m_253186_(56.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.45F, KeyframeAnimations.m_253186_(56.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.5F, KeyframeAnimations.m_253186_(56.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.55F, KeyframeAnimations.m_253186_(56.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.6F, KeyframeAnimations.m_253186_(56.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.65F, KeyframeAnimations.m_253186_(56.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.7F, KeyframeAnimations.m_253186_(56.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.75F, KeyframeAnimations.m_253186_(56.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.775F, KeyframeAnimations.m_253186_(54.09074F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.8F, KeyframeAnimations.m_253186_(48.78259F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.825F, KeyframeAnimations.m_253186_(40.70497F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.85F, KeyframeAnimations.m_253186_(30.4873F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.875F, KeyframeAnimations.m_253186_(18.75902F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.9F, KeyframeAnimations.m_253186_(6.14954F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.925F, KeyframeAnimations.m_253186_(-6.71172F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.95F, KeyframeAnimations.m_253186_(-19.19531F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.975F, KeyframeAnimations.m_253186_(-30.67183F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.0F, KeyframeAnimations.m_253186_(-40.51184F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.025F, KeyframeAnimations.m_253186_(-48.08592F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.05F, KeyframeAnimations.m_253186_(-52.76465F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.075F, KeyframeAnimations.m_253186_(-54.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.1F, KeyframeAnimations.m_253186_(-54.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.15F, KeyframeAnimations.m_253186_(-54.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.2F, KeyframeAnimations.m_253186_(-54.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.25F, KeyframeAnimations.m_253186_(-54.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.3F, KeyframeAnimations.m_253186_(-54.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.35F, KeyframeAnimations.m_253186_(-54.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.4F, KeyframeAnimations.m_253186_(-54.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.45F, KeyframeAnimations.m_253186_(-54.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.475F, KeyframeAnimations.m_253186_(-52.76465F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.5F, KeyframeAnimations.m_253186_(-49.27344F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.525F, KeyframeAnimations.m_253186_(-43.84863F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.55F, KeyframeAnimations.m_253186_(-36.8125F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.575F, KeyframeAnimations.m_253186_(-28.4873F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.6F, KeyframeAnimations.m_253186_(-19.19531F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.625F, KeyframeAnimations.m_253186_(-9.25879F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.65F, KeyframeAnimations.m_253186_(1.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.675F, KeyframeAnimations.m_253186_(11.25879F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.7F, KeyframeAnimations.m_253186_(21.19531F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.725F, KeyframeAnimations.m_253186_(30.4873F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.75F, KeyframeAnimations.m_253186_(38.8125F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.775F, KeyframeAnimations.m_253186_(45.84863F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.8F, KeyframeAnimations.m_253186_(51.27344F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.825F, KeyframeAnimations.m_253186_(54.76465F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.85F, KeyframeAnimations.m_253186_(56.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.9F, KeyframeAnimations.m_253186_(56.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.95F, KeyframeAnimations.m_253186_(56.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.0F, KeyframeAnimations.m_253186_(56.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.05F, KeyframeAnimations.m_253186_(56.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.1F, KeyframeAnimations.m_253186_(56.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.15F, KeyframeAnimations.m_253186_(56.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.2F, KeyframeAnimations.m_253186_(56.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_)
        }));
    }

    /**
     * Only x changes: it holds -46, rises to 18 by 1.075, holds, and returns to -46 by 1.85. It
     * moves opposite to thigh_r: while the thigh falls from 56 to -54, the shin rises from -46 to
     * 18.
     */
    private static void addTalonDiveShinRRotation(AnimationDefinition.Builder talonDive) {
        // At 1.65 the return is halfway: (18 - 46) / 2 = -14. At 1.55, 18 - 64 × 0.15625 = 8.0, as
        // keyed. The value crosses zero between 0.95 (-2.25) and 0.975 (4.42725) on the way up.
        // shin_l repeats these keys exactly.
        talonDive.m_232279_("shin_r", new AnimationChannel(AnimationChannel.Targets.f_232251_, new Keyframe[]{
                new Keyframe(0.0F, KeyframeAnimations.m_253186_(-46.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.05F, KeyframeAnimations.m_253186_(-46.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.1F, KeyframeAnimations.m_253186_(-46.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.15F, KeyframeAnimations.m_253186_(-46.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.2F, KeyframeAnimations.m_253186_(-46.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.25F, KeyframeAnimations.m_253186_(-46.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.3F, KeyframeAnimations.m_253186_(-46.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.35F, KeyframeAnimations.m_253186_(-46.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.4F, KeyframeAnimations.m_253186_(-46.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.45F, KeyframeAnimations.m_253186_(-46.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.5F, KeyframeAnimations.m_253186_(-46.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.55F, KeyframeAnimations.m_253186_(-46.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.6F, KeyframeAnimations.m_253186_(-46.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.65F, KeyframeAnimations.m_253186_(-46.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.7F, KeyframeAnimations.m_253186_(-46.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.75F, KeyframeAnimations.m_253186_(-46.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.775F, KeyframeAnimations.m_253186_(-44.88916F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.8F, KeyframeAnimations.m_253186_(-41.80078F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.825F, KeyframeAnimations.m_253186_(-37.10107F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.85F, KeyframeAnimations.m_253186_(-31.15625F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.875F, KeyframeAnimations.m_253186_(-24.33252F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.9F, KeyframeAnimations.m_253186_(-16.99609F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.925F, KeyframeAnimations.m_253186_(-9.51318F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.95F, KeyframeAnimations.m_253186_(-2.25F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.975F, KeyframeAnimations.m_253186_(4.42725F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.0F, KeyframeAnimations.m_253186_(10.15234F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.025F, KeyframeAnimations.m_253186_(14.55908F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.05F, KeyframeAnimations.m_253186_(17.28125F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.075F, KeyframeAnimations.m_253186_(18.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.1F, KeyframeAnimations.m_253186_(18.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.15F, KeyframeAnimations.m_253186_(18.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.2F, KeyframeAnimations.m_253186_(18.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.25F, KeyframeAnimations.m_253186_(18.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.3F, KeyframeAnimations.m_253186_(18.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.35F, KeyframeAnimations.m_253186_(18.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.4F, KeyframeAnimations.m_253186_(18.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.45F, KeyframeAnimations.m_253186_(18.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.475F, KeyframeAnimations.m_253186_(17.28125F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.5F, KeyframeAnimations.m_253186_(15.25F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.525F, KeyframeAnimations.m_253186_(12.09375F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.55F, KeyframeAnimations.m_253186_(8.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.575F, KeyframeAnimations.m_253186_(3.15625F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.6F, KeyframeAnimations.m_253186_(-2.25F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.625F, KeyframeAnimations.m_253186_(-8.03125F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.65F, KeyframeAnimations.m_253186_(-14.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.675F, KeyframeAnimations.m_253186_(-19.96875F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.7F, KeyframeAnimations.m_253186_(-25.75F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.725F, KeyframeAnimations.m_253186_(-31.15625F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.75F, KeyframeAnimations.m_253186_(-36.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.775F, KeyframeAnimations.m_253186_(-40.09375F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.8F, KeyframeAnimations.m_253186_(-43.25F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.825F, KeyframeAnimations.m_253186_(-45.28125F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.85F, KeyframeAnimations.m_253186_(-46.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.9F, KeyframeAnimations.m_253186_(-46.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.95F, KeyframeAnimations.m_253186_(-46.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.0F, KeyframeAnimations.m_253186_(-46.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.05F, KeyframeAnimations.m_253186_(-46.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.1F, KeyframeAnimations.m_253186_(-46.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.15F, KeyframeAnimations.m_253186_(-46.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.2F, KeyframeAnimations.m_253186_(-46.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_)
        }));
    }

/**
 * Both tail channels share one timeline of 45 keyframes, from 0.00 to 2.20 in steps of 0.05. If
 * the timing of one channel changes, change the other the same way so the two bones stay in step.
 */
	// Rotation keyframes that sway the tail_1 bone over the talon dive.
	private static void addTalonDiveTail1Rotation(AnimationDefinition.Builder builder) {
		// x and y follow offset sines with a 4-second period, sampled every 0.05; y is 2 × sin(0.3
		// - πt / 2). At 0.20, 0.3 - 0.31416 = -0.01416, and twice its sine is -0.02832, the keyed
		// y. Each key at t + 2 is the negation of the key at t, because 2 seconds shifts the phase
		// by π: (0.66766, 0.59104) at 0.00 becomes (-0.66766, -0.59104) at 2.00. x reaches about
		// 1.8 in size and y about 2; z is 0 in every key.
		builder.m_232279_("tail_1", new AnimationChannel(AnimationChannel.Targets.f_232251_, new Keyframe[]{new Keyframe(0.00F, KeyframeAnimations.m_253186_(0.66766F, 0.59104F, 0.0000F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.05F, KeyframeAnimations.m_253186_(0.53445F, 0.43931F, 0.0000F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.10F, KeyframeAnimations.m_253186_(0.39794F, 0.28487F, 0.0000F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.15F, KeyframeAnimations.m_253186_(0.25898F, 0.12867F, 0.0000F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.20F, KeyframeAnimations.m_253186_(0.11843F, -0.02832F, 0.0000F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.25F, KeyframeAnimations.m_253186_(-0.02286F, -0.18513F, 0.0000F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.30F, KeyframeAnimations.m_253186_(-0.164F, -0.34081F, 0.0000F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.35F, KeyframeAnimations.m_253186_(-0.30414F, -0.49438F, 0.0000F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.40F, KeyframeAnimations.m_253186_(-0.44239F, -0.6449F, 0.0000F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.45F, KeyframeAnimations.m_253186_(-0.57792F, -0.79145F, 0.0000F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.50F, KeyframeAnimations.m_253186_(-0.70989F, -0.93312F, 0.0000F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.55F, KeyframeAnimations.m_253186_(-0.83748F, -1.06904F, 0.0000F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.60F, KeyframeAnimations.m_253186_(-0.95991F, -1.19836F, 0.0000F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.65F, KeyframeAnimations.m_253186_(-1.07642F, -1.3203F, 0.0000F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.70F, KeyframeAnimations.m_253186_(-1.18629F, -1.4341F, 0.0000F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.75F, KeyframeAnimations.m_253186_(-1.28885F, -1.53905F, 0.0000F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.80F, KeyframeAnimations.m_253186_(-1.38347F, -1.63452F, 0.0000F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.85F, KeyframeAnimations.m_253186_(-1.46955F, -1.71991F, 0.0000F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.90F, KeyframeAnimations.m_253186_(-1.54657F, -1.79469F, 0.0000F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.95F, KeyframeAnimations.m_253186_(-1.61406F, -1.85841F, 0.0000F), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.00F, KeyframeAnimations.m_253186_(-1.6716F, -1.91067F, 0.0000F), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.05F, KeyframeAnimations.m_253186_(-1.71883F, -1.95116F, 0.0000F), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.10F, KeyframeAnimations.m_253186_(-1.75546F, -1.97961F, 0.0000F), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.15F, KeyframeAnimations.m_253186_(-1.78127F, -1.99586F, 0.0000F), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.20F, KeyframeAnimations.m_253186_(-1.7961F, -1.9998F, 0.0000F), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.25F, KeyframeAnimations.m_253186_(-1.79985F, -1.99141F, 0.0000F), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.30F, KeyframeAnimations.m_253186_(-1.79251F, -1.97075F, 0.0000F), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.35F, KeyframeAnimations.m_253186_(-1.77412F, -1.93793F, 0.0000F), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.40F, KeyframeAnimations.m_253186_(-1.74479F, -1.89317F, 0.0000F), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.45F, KeyframeAnimations.m_253186_(-1.7047F, -1.83674F, 0.0000F), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.50F, KeyframeAnimations.m_253186_(-1.6541F, -1.76898F, 0.0000F), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.55F, KeyframeAnimations.m_253186_(-1.59331F, -1.69031F, 0.0000F), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.60F, KeyframeAnimations.m_253186_(-1.52269F, -1.60123F, 0.0000F), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.65F, KeyframeAnimations.m_253186_(-1.44268F, -1.50227F, 0.0000F), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.70F, KeyframeAnimations.m_253186_(-1.35378F, -1.39405F, 0.0000F), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.75F, KeyframeAnimations.m_253186_(-1.25653F, -1.27723F, 0.0000F), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.80F, KeyframeAnimations.m_253186_(-1.15153F, -1.15254F, 0.0000F), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.85F, KeyframeAnimations.m_253186_(-1.03944F, -1.02075F, 0.0000F), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.90F, KeyframeAnimations.m_253186_(-0.92093F, -0.88266F, 0.0000F), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.95F, KeyframeAnimations.m_253186_(-0.79675F, -0.73913F, 0.0000F), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.00F, KeyframeAnimations.m_253186_(-0.66766F, -0.59104F, 0.0000F), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.05F, KeyframeAnimations.m_253186_(-0.53445F, -0.43931F, 0.0000F), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.10F, KeyframeAnimations.m_253186_(-0.39794F, -0.28487F, 0.0000F), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.15F, KeyframeAnimations.m_253186_(-0.25898F, -0.12867F, 0.0000F), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.20F, KeyframeAnimations.m_253186_(-0.11843F, 0.02832F, 0.0000F), AnimationChannel.Interpolations.f_232229_)}));
	}

	// Rotation keyframes that sway the tail_tip_1 bone over the talon dive.
	private static void addTalonDiveTailTip1Rotation(AnimationDefinition.Builder builder) {
		// y is exactly tail_1's y at every key, while x is tail_1's x times 5/3. For example,
		// 0.66766 × 5/3 = 1.11277, keyed as 1.11276, so the largest x grows from about 1.8 to
		// about 3 (-2.99976 at 1.25). Keep that ratio and the shared y if either channel is
		// rescaled.
		builder.m_232279_("tail_tip_1", new AnimationChannel(AnimationChannel.Targets.f_232251_, new Keyframe[]{new Keyframe(0.00F, KeyframeAnimations.m_253186_(1.11276F, 0.59104F, 0.0000F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.05F, KeyframeAnimations.m_253186_(0.89074F, 0.43931F, 0.0000F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.10F, KeyframeAnimations.m_253186_(0.66324F, 0.28487F, 0.0000F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.15F, KeyframeAnimations.m_253186_(0.43164F, 0.12867F, 0.0000F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.20F, KeyframeAnimations.m_253186_(0.19738F, -0.02832F, 0.0000F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.25F, KeyframeAnimations.m_253186_(-0.0381F, -0.18513F, 0.0000F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.30F, KeyframeAnimations.m_253186_(-0.27334F, -0.34081F, 0.0000F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.35F, KeyframeAnimations.m_253186_(-0.50689F, -0.49438F, 0.0000F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.40F, KeyframeAnimations.m_253186_(-0.73732F, -0.6449F, 0.0000F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.45F, KeyframeAnimations.m_253186_(-0.96321F, -0.79145F, 0.0000F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.50F, KeyframeAnimations.m_253186_(-1.18315F, -0.93312F, 0.0000F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.55F, KeyframeAnimations.m_253186_(-1.39581F, -1.06904F, 0.0000F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.60F, KeyframeAnimations.m_253186_(-1.59985F, -1.19836F, 0.0000F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.65F, KeyframeAnimations.m_253186_(-1.79403F, -1.3203F, 0.0000F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.70F, KeyframeAnimations.m_253186_(-1.97716F, -1.4341F, 0.0000F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.75F, KeyframeAnimations.m_253186_(-2.14809F, -1.53905F, 0.0000F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.80F, KeyframeAnimations.m_253186_(-2.30578F, -1.63452F, 0.0000F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.85F, KeyframeAnimations.m_253186_(-2.44925F, -1.71991F, 0.0000F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.90F, KeyframeAnimations.m_253186_(-2.57762F, -1.79469F, 0.0000F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.95F, KeyframeAnimations.m_253186_(-2.6901F, -1.85841F, 0.0000F), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.00F, KeyframeAnimations.m_253186_(-2.78599F, -1.91067F, 0.0000F), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.05F, KeyframeAnimations.m_253186_(-2.86471F, -1.95116F, 0.0000F), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.10F, KeyframeAnimations.m_253186_(-2.92577F, -1.97961F, 0.0000F), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.15F, KeyframeAnimations.m_253186_(-2.96879F, -1.99586F, 0.0000F), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.20F, KeyframeAnimations.m_253186_(-2.9935F, -1.9998F, 0.0000F), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.25F, KeyframeAnimations.m_253186_(-2.99976F, -1.99141F, 0.0000F), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.30F, KeyframeAnimations.m_253186_(-2.98752F, -1.97075F, 0.0000F), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.35F, KeyframeAnimations.m_253186_(-2.95687F, -1.93793F, 0.0000F), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.40F, KeyframeAnimations.m_253186_(-2.90798F, -1.89317F, 0.0000F), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.45F, KeyframeAnimations.m_253186_(-2.84117F, -1.83674F, 0.0000F), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.50F, KeyframeAnimations.m_253186_(-2.75684F, -1.76898F, 0.0000F), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.55F, KeyframeAnimations.m_253186_(-2.65551F, -1.69031F, 0.0000F), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.60F, KeyframeAnimations.m_253186_(-2.53781F, -1.60123F, 0.0000F), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.65F, KeyframeAnimations.m_253186_(-2.40446F, -1.50227F, 0.0000F), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.70F, KeyframeAnimations.m_253186_(-2.25629F, -1.39405F, 0.0000F), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.75F, KeyframeAnimations.m_253186_(-2.09421F, -1.27723F, 0.0000F), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.80F, KeyframeAnimations.m_253186_(-1.91922F, -1.15254F, 0.0000F), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.85F, KeyframeAnimations.m_253186_(-1.73239F, -1.02075F, 0.0000F), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.90F, KeyframeAnimations.m_253186_(-1.53489F, -0.88266F, 0.0000F), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.95F, KeyframeAnimations.m_253186_(-1.32792F, -0.73913F, 0.0000F), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.00F, KeyframeAnimations.m_253186_(-1.11276F, -0.59104F, 0.0000F), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.05F, KeyframeAnimations.m_253186_(-0.89074F, -0.43931F, 0.0000F), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.10F, KeyframeAnimations.m_253186_(-0.66324F, -0.28487F, 0.0000F), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.15F, KeyframeAnimations.m_253186_(-0.43164F, -0.12867F, 0.0000F), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.20F, KeyframeAnimations.m_253186_(-0.19738F, 0.02832F, 0.0000F), AnimationChannel.Interpolations.f_232229_)}));
	}

/**
 * Adds rotation keyframe channels for the tail bones to a talon dive animation builder.
 */
    private static void addTalonDiveTail2Rotation(AnimationDefinition.Builder builder) {
        // Same 4-second sines as tail_1 but later in phase: y = 2 × sin(0.6 - πt / 2), so y(0) = 2
        // × 0.56464 = 1.12928. The y trough falls where 0.6 - πt / 2 = -π/2, at about 1.38,
        // between the keys -1.99748 at 1.35 and -1.9992 at 1.4. Each key at t + 2 is still the
        // negation of the key at t.
        builder.m_232279_("tail_2", new AnimationChannel(AnimationChannel.Targets.f_232251_,
            new Keyframe(0.0F, KeyframeAnimations.m_253186_(1.24006F, 1.12928F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.05F, KeyframeAnimations.m_253186_(1.13387F, 0.99629F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.1F, KeyframeAnimations.m_253186_(1.02069F, 0.85716F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.15F, KeyframeAnimations.m_253186_(0.90122F, 0.71274F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.2F, KeyframeAnimations.m_253186_(0.77619F, 0.56393F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.25F, KeyframeAnimations.m_253186_(0.64638F, 0.41164F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.3F, KeyframeAnimations.m_253186_(0.51258F, 0.25681F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.35F, KeyframeAnimations.m_253186_(0.37562F, 0.1004F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.4F, KeyframeAnimations.m_253186_(0.23634F, -0.05663F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.45F, KeyframeAnimations.m_253186_(0.09561F, -0.21331F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.5F, KeyframeAnimations.m_253186_(-0.04571F, -0.36868F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.55F, KeyframeAnimations.m_253186_(-0.18675F, -0.52177F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.6F, KeyframeAnimations.m_253186_(-0.32664F, -0.67164F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.65F, KeyframeAnimations.m_253186_(-0.46451F, -0.81738F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.7F, KeyframeAnimations.m_253186_(-0.59953F, -0.95807F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.75F, KeyframeAnimations.m_253186_(-0.73084F, -1.09286F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.8F, KeyframeAnimations.m_253186_(-0.85765F, -1.22091F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.85F, KeyframeAnimations.m_253186_(-0.97917F, -1.34144F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.9F, KeyframeAnimations.m_253186_(-1.09465F, -1.45369F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.95F, KeyframeAnimations.m_253186_(-1.20339F, -1.55698F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.0F, KeyframeAnimations.m_253186_(-1.3047F, -1.65067F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.05F, KeyframeAnimations.m_253186_(-1.39798F, -1.73419F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.1F, KeyframeAnimations.m_253186_(-1.48263F, -1.80701F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.15F, KeyframeAnimations.m_253186_(-1.55814F, -1.86869F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.2F, KeyframeAnimations.m_253186_(-1.62405F, -1.91885F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.25F, KeyframeAnimations.m_253186_(-1.67994F, -1.95718F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.3F, KeyframeAnimations.m_253186_(-1.72548F, -1.98344F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.35F, KeyframeAnimations.m_253186_(-1.76037F, -1.99748F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.4F, KeyframeAnimations.m_253186_(-1.78442F, -1.9992F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.45F, KeyframeAnimations.m_253186_(-1.79746F, -1.98859F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.5F, KeyframeAnimations.m_253186_(-1.79942F, -1.96573F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.55F, KeyframeAnimations.m_253186_(-1.79029F, -1.93074F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.6F, KeyframeAnimations.m_253186_(-1.77011F, -1.88385F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.65F, KeyframeAnimations.m_253186_(-1.73903F, -1.82535F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.7F, KeyframeAnimations.m_253186_(-1.69722F, -1.75559F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.75F, KeyframeAnimations.m_253186_(-1.64495F, -1.67501F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.8F, KeyframeAnimations.m_253186_(-1.58254F, -1.5841F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.85F, KeyframeAnimations.m_253186_(-1.51037F, -1.48342F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.9F, KeyframeAnimations.m_253186_(-1.42889F, -1.3736F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.95F, KeyframeAnimations.m_253186_(-1.3386F, -1.25531F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.0F, KeyframeAnimations.m_253186_(-1.24006F, -1.12928F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.05F, KeyframeAnimations.m_253186_(-1.13387F, -0.99629F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.1F, KeyframeAnimations.m_253186_(-1.02069F, -0.85716F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.15F, KeyframeAnimations.m_253186_(-0.90122F, -0.71274F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.2F, KeyframeAnimations.m_253186_(-0.77619F, -0.56393F, 0.0F), AnimationChannel.Interpolations.f_232229_)
        ));
    }

    /**
     * Pairs with tail_2 the way tail_tip_1 pairs with tail_1: y is copied and x is scaled by 5/3.
     * For example, 1.24006 × 5/3 = 2.06677, keyed as 2.06676.
     */
    private static void addTalonDiveTailTip2Rotation(AnimationDefinition.Builder builder) {
        // Because x is a scaled copy of tail_2's x, its zero crossings fall at the same times: x
        // turns negative between 0.45 and 0.5 in both channels (0.15935 to -0.07619 here, 0.09561
        // to -0.04571 in tail_2).
        builder.m_232279_("tail_tip_2", new AnimationChannel(AnimationChannel.Targets.f_232251_,
            new Keyframe(0.0F, KeyframeAnimations.m_253186_(2.06676F, 1.12928F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.05F, KeyframeAnimations.m_253186_(1.88978F, 0.99629F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.1F, KeyframeAnimations.m_253186_(1.70115F, 0.85716F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.15F, KeyframeAnimations.m_253186_(1.50203F, 0.71274F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.2F, KeyframeAnimations.m_253186_(1.29365F, 0.56393F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.25F, KeyframeAnimations.m_253186_(1.07729F, 0.41164F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.3F, KeyframeAnimations.m_253186_(0.85429F, 0.25681F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.35F, KeyframeAnimations.m_253186_(0.62603F, 0.1004F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.4F, KeyframeAnimations.m_253186_(0.3939F, -0.05663F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.45F, KeyframeAnimations.m_253186_(0.15935F, -0.21331F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.5F, KeyframeAnimations.m_253186_(-0.07619F, -0.36868F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.55F, KeyframeAnimations.m_253186_(-0.31125F, -0.52177F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.6F, KeyframeAnimations.m_253186_(-0.5444F, -0.67164F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.65F, KeyframeAnimations.m_253186_(-0.77419F, -0.81738F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.7F, KeyframeAnimations.m_253186_(-0.99921F, -0.95807F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.75F, KeyframeAnimations.m_253186_(-1.21807F, -1.09286F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.8F, KeyframeAnimations.m_253186_(-1.42941F, -1.22091F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.85F, KeyframeAnimations.m_253186_(-1.63195F, -1.34144F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.9F, KeyframeAnimations.m_253186_(-1.82442F, -1.45369F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.95F, KeyframeAnimations.m_253186_(-2.00565F, -1.55698F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.0F, KeyframeAnimations.m_253186_(-2.17451F, -1.65067F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.05F, KeyframeAnimations.m_253186_(-2.32996F, -1.73419F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.1F, KeyframeAnimations.m_253186_(-2.47105F, -1.80701F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.15F, KeyframeAnimations.m_253186_(-2.5969F, -1.86869F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.2F, KeyframeAnimations.m_253186_(-2.70675F, -1.91885F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.25F, KeyframeAnimations.m_253186_(-2.7999F, -1.95718F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.3F, KeyframeAnimations.m_253186_(-2.87579F, -1.98344F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.35F, KeyframeAnimations.m_253186_(-2.93395F, -1.99748F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.4F, KeyframeAnimations.m_253186_(-2.97403F, -1.9992F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.45F, KeyframeAnimations.m_253186_(-2.99576F, -1.98859F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.5F, KeyframeAnimations.m_253186_(-2.99903F, -1.96573F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.55F, KeyframeAnimations.m_253186_(-2.98381F, -1.93074F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.6F, KeyframeAnimations.m_253186_(-2.95019F, -1.88385F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.65F, KeyframeAnimations.m_253186_(-2.89838F, -1.82535F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.7F, KeyframeAnimations.m_253186_(-2.82871F, -1.75559F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.75F, KeyframeAnimations.m_253186_(-2.74159F, -1.67501F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.8F, KeyframeAnimations.m_253186_(-2.63757F, -1.5841F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.85F, KeyframeAnimations.m_253186_(-2.51729F, -1.48342F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.9F, KeyframeAnimations.m_253186_(-2.38149F, -1.3736F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.95F, KeyframeAnimations.m_253186_(-2.231F, -1.25531F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.0F, KeyframeAnimations.m_253186_(-2.06676F, -1.12928F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.05F, KeyframeAnimations.m_253186_(-1.88978F, -0.99629F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.1F, KeyframeAnimations.m_253186_(-1.70115F, -0.85716F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.15F, KeyframeAnimations.m_253186_(-1.50203F, -0.71274F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.2F, KeyframeAnimations.m_253186_(-1.29365F, -0.56393F, 0.0F), AnimationChannel.Interpolations.f_232229_)
        ));
    }

    /**
     * y = 2 × sin(1.2 - πt / 2), so y(0) = 2 × 0.93204 = 1.86408. The y trough comes near 1.76
     * (-1.99952 at 1.75), about 0.57 seconds after tail_1's, which matches the phase gap of 0.9
     * times 2/π.
     */
    private static void addTalonDiveTail4Rotation(AnimationDefinition.Builder builder) {
        // x reaches about 1.8, starting at 1.79768 and at its largest at 1.95 (-1.79931). Each key
        // at t + 2 is the negation of the key at t (1.79768 at 0.0, -1.79768 at 2.0), z is 0 in
        // every key, and tail_5 repeats these values.
        builder.m_232279_("tail_4",
            new AnimationChannel(
                AnimationChannel.Targets.f_232251_,
                new Keyframe(0.0F, KeyframeAnimations.m_253186_(1.79768F, 1.86408F, 0.0F),
                    AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.05F, KeyframeAnimations.m_253186_(1.78497F, 1.80147F, 0.0F),
                    AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.1F, KeyframeAnimations.m_253186_(1.76125F, 1.72776F, 0.0F),
                    AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.15F, KeyframeAnimations.m_253186_(1.72667F, 1.64339F, 0.0F),
                    AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.2F, KeyframeAnimations.m_253186_(1.68145F, 1.54889F, 0.0F),
                    AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.25F, KeyframeAnimations.m_253186_(1.62586F, 1.44485F, 0.0F),
                    AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.3F, KeyframeAnimations.m_253186_(1.56025F, 1.33189F, 0.0F),
                    AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.35F, KeyframeAnimations.m_253186_(1.48502F, 1.21073F, 0.0F),
                    AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.4F, KeyframeAnimations.m_253186_(1.40063F, 1.08209F, 0.0F),
                    AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.45F, KeyframeAnimations.m_253186_(1.30761F, 0.94679F, 0.0F),
                    AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.5F, KeyframeAnimations.m_253186_(1.20653F, 0.80565F, 0.0F),
                    AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.55F, KeyframeAnimations.m_253186_(1.098F, 0.65954F, 0.0F),
                    AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.6F, KeyframeAnimations.m_253186_(0.98271F, 0.50937F, 0.0F),
                    AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.65F, KeyframeAnimations.m_253186_(0.86136F, 0.35606F, 0.0F),
                    AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.7F, KeyframeAnimations.m_253186_(0.7347F, 0.20055F, 0.0F),
                    AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.75F, KeyframeAnimations.m_253186_(0.6035F, 0.0438F, 0.0F),
                    AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.8F, KeyframeAnimations.m_253186_(0.46859F, -0.11321F, 0.0F),
                    AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.85F, KeyframeAnimations.m_253186_(0.33079F, -0.26953F, 0.0F),
                    AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.9F, KeyframeAnimations.m_253186_(0.19095F, -0.42419F, 0.0F),
                    AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.95F, KeyframeAnimations.m_253186_(0.04993F, -0.57623F, 0.0F),
                    AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.0F, KeyframeAnimations.m_253186_(-0.09139F, -0.72472F, 0.0F),
                    AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.05F, KeyframeAnimations.m_253186_(-0.23216F, -0.86874F, 0.0F),
                    AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.1F, KeyframeAnimations.m_253186_(-0.37149F, -1.0074F, 0.0F),
                    AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.15F, KeyframeAnimations.m_253186_(-0.50853F, -1.13985F, 0.0F),
                    AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.2F, KeyframeAnimations.m_253186_(-0.64243F, -1.26528F, 0.0F),
                    AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.25F, KeyframeAnimations.m_253186_(-0.77238F, -1.3829F, 0.0F),
                    AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.3F, KeyframeAnimations.m_253186_(-0.89756F, -1.492F, 0.0F),
                    AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.35F, KeyframeAnimations.m_253186_(-1.01721F, -1.5919F, 0.0F),
                    AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.4F, KeyframeAnimations.m_253186_(-1.13059F, -1.68198F, 0.0F),
                    AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.45F, KeyframeAnimations.m_253186_(-1.237F, -1.7617F, 0.0F),
                    AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.5F, KeyframeAnimations.m_253186_(-1.33578F, -1.83055F, 0.0F),
                    AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.55F, KeyframeAnimations.m_253186_(-1.42632F, -1.88812F, 0.0F),
                    AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.6F, KeyframeAnimations.m_253186_(-1.50807F, -1.93405F, 0.0F),
                    AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.65F, KeyframeAnimations.m_253186_(-1.58053F, -1.96805F, 0.0F),
                    AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.7F, KeyframeAnimations.m_253186_(-1.64324F, -1.98992F, 0.0F),
                    AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.75F, KeyframeAnimations.m_253186_(-1.69581F, -1.99952F, 0.0F),
                    AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.8F, KeyframeAnimations.m_253186_(-1.73794F, -1.99679F, 0.0F),
                    AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.85F, KeyframeAnimations.m_253186_(-1.76934F, -1.98176F, 0.0F),
                    AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.9F, KeyframeAnimations.m_253186_(-1.78984F, -1.9545F, 0.0F),
                    AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.95F, KeyframeAnimations.m_253186_(-1.79931F, -1.91519F, 0.0F),
                    AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.0F, KeyframeAnimations.m_253186_(-1.79768F, -1.86408F, 0.0F),
                    AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.05F, KeyframeAnimations.m_253186_(-1.78497F, -1.80147F, 0.0F),
                    AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.1F, KeyframeAnimations.m_253186_(-1.76125F, -1.72776F, 0.0F),
                    AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.15F, KeyframeAnimations.m_253186_(-1.72667F, -1.64339F, 0.0F),
                    AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.2F, KeyframeAnimations.m_253186_(-1.68145F, -1.54889F, 0.0F),
                    AnimationChannel.Interpolations.f_232229_)));
    }

    /**
     * x is tail_4's x times 5/3 (1.79768 × 5/3 = 2.99613) and y is copied from tail_4, the same
     * relation that the other tail and tip pairs use.
     */
    private static void addTalonDiveTailTip4Rotation(AnimationDefinition.Builder builder) {
        // x reaches about 3 (-2.99885 at 1.95), the largest value of any tail channel. tail_tip_5
        // repeats these keys exactly.
        builder.m_232279_("tail_tip_4",
            new AnimationChannel(
                AnimationChannel.Targets.f_232251_,
                new Keyframe(0.0F, KeyframeAnimations.m_253186_(2.99613F, 1.86408F, 0.0F),
                    AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.05F, KeyframeAnimations.m_253186_(2.97494F, 1.80147F, 0.0F),
                    AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.1F, KeyframeAnimations.m_253186_(2.93541F, 1.72776F, 0.0F),
                    AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.15F, KeyframeAnimations.m_253186_(2.87779F, 1.64339F, 0.0F),
                    AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.2F, KeyframeAnimations.m_253186_(2.80242F, 1.54889F, 0.0F),
                    AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.25F, KeyframeAnimations.m_253186_(2.70977F, 1.44485F, 0.0F),
                    AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.3F, KeyframeAnimations.m_253186_(2.60042F, 1.33189F, 0.0F),
                    AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.35F, KeyframeAnimations.m_253186_(2.47503F, 1.21073F, 0.0F),
                    AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.4F, KeyframeAnimations.m_253186_(2.33439F, 1.08209F, 0.0F),
                    AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.45F, KeyframeAnimations.m_253186_(2.17935F, 0.94679F, 0.0F),
                    AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.5F, KeyframeAnimations.m_253186_(2.01088F, 0.80565F, 0.0F),
                    AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.55F, KeyframeAnimations.m_253186_(1.83F, 0.65954F, 0.0F),
                    AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.6F, KeyframeAnimations.m_253186_(1.63785F, 0.50937F, 0.0F),
                    AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.65F, KeyframeAnimations.m_253186_(1.4356F, 0.35606F, 0.0F),
                    AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.7F, KeyframeAnimations.m_253186_(1.22449F, 0.20055F, 0.0F),
                    AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.75F, KeyframeAnimations.m_253186_(1.00584F, 0.0438F, 0.0F),
                    AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.8F, KeyframeAnimations.m_253186_(0.78099F, -0.11321F, 0.0F),
                    AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.85F, KeyframeAnimations.m_253186_(0.55132F, -0.26953F, 0.0F),
                    AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.9F, KeyframeAnimations.m_253186_(0.31825F, -0.42419F, 0.0F),
                    AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.95F, KeyframeAnimations.m_253186_(0.08322F, -0.57623F, 0.0F),
                    AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.0F, KeyframeAnimations.m_253186_(-0.15232F, -0.72472F, 0.0F),
                    AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.05F, KeyframeAnimations.m_253186_(-0.38693F, -0.86874F, 0.0F),
                    AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.1F, KeyframeAnimations.m_253186_(-0.61915F, -1.0074F, 0.0F),
                    AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.15F, KeyframeAnimations.m_253186_(-0.84755F, -1.13985F, 0.0F),
                    AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.2F, KeyframeAnimations.m_253186_(-1.07072F, -1.26528F, 0.0F),
                    AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.25F, KeyframeAnimations.m_253186_(-1.2873F, -1.3829F, 0.0F),
                    AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.3F, KeyframeAnimations.m_253186_(-1.49594F, -1.492F, 0.0F),
                    AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.35F, KeyframeAnimations.m_253186_(-1.69535F, -1.5919F, 0.0F),
                    AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.4F, KeyframeAnimations.m_253186_(-1.88431F, -1.68198F, 0.0F),
                    AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.45F, KeyframeAnimations.m_253186_(-2.06166F, -1.7617F, 0.0F),
                    AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.5F, KeyframeAnimations.m_253186_(-2.22629F, -1.83055F, 0.0F),
                    AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.55F, KeyframeAnimations.m_253186_(-2.3772F, -1.88812F, 0.0F),
                    AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.6F, KeyframeAnimations.m_253186_(-2.51345F, -1.93405F, 0.0F),
                    AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.65F, KeyframeAnimations.m_253186_(-2.63421F, -1.96805F, 0.0F),
                    AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.7F, KeyframeAnimations.m_253186_(-2.73873F, -1.98992F, 0.0F),
                    AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.75F, KeyframeAnimations.m_253186_(-2.82636F, -1.99952F, 0.0F),
                    AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.8F, KeyframeAnimations.m_253186_(-2.89656F, -1.99679F, 0.0F),
                    AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.85F, KeyframeAnimations.m_253186_(-2.94891F, -1.98176F, 0.0F),
                    AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.9F, KeyframeAnimations.m_253186_(-2.98307F, -1.9545F, 0.0F),
                    AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.95F, KeyframeAnimations.m_253186_(-2.99885F, -1.91519F, 0.0F),
                    AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.0F, KeyframeAnimations.m_253186_(-2.99613F, -1.86408F, 0.0F),
                    AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.05F, KeyframeAnimations.m_253186_(-2.97494F, -1.80147F, 0.0F),
                    AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.1F, KeyframeAnimations.m_253186_(-2.93541F, -1.72776F, 0.0F),
                    AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.15F, KeyframeAnimations.m_253186_(-2.87779F, -1.64339F, 0.0F),
                    AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.2F, KeyframeAnimations.m_253186_(-2.80242F, -1.54889F, 0.0F),
                    AnimationChannel.Interpolations.f_232229_)));
    }

    // ---- Channel methods restored for the calls above whose bodies were missing from this file ----

    private static void addTalonDiveThighLRotation(AnimationDefinition.Builder builder) {
        // Restored channel: mirror of thigh_r (x kept, y and z negated).
        builder.m_232279_("thigh_l", new AnimationChannel(AnimationChannel.Targets.f_232251_,
            new Keyframe(0.0F, KeyframeAnimations.m_253186_(56.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.05F, KeyframeAnimations.m_253186_(56.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.1F, KeyframeAnimations.m_253186_(56.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.15F, KeyframeAnimations.m_253186_(56.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.2F, KeyframeAnimations.m_253186_(56.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.25F, KeyframeAnimations.m_253186_(56.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.3F, KeyframeAnimations.m_253186_(56.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.35F, KeyframeAnimations.m_253186_(56.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.4F, KeyframeAnimations.m_253186_(56.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.45F, KeyframeAnimations.m_253186_(56.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.5F, KeyframeAnimations.m_253186_(56.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.55F, KeyframeAnimations.m_253186_(56.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.6F, KeyframeAnimations.m_253186_(56.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.65F, KeyframeAnimations.m_253186_(56.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.7F, KeyframeAnimations.m_253186_(56.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.75F, KeyframeAnimations.m_253186_(56.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.775F, KeyframeAnimations.m_253186_(54.09074F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.8F, KeyframeAnimations.m_253186_(48.78259F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.825F, KeyframeAnimations.m_253186_(40.70497F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.85F, KeyframeAnimations.m_253186_(30.4873F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.875F, KeyframeAnimations.m_253186_(18.75902F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.9F, KeyframeAnimations.m_253186_(6.14954F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.925F, KeyframeAnimations.m_253186_(-6.71172F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.95F, KeyframeAnimations.m_253186_(-19.19531F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.975F, KeyframeAnimations.m_253186_(-30.67183F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.0F, KeyframeAnimations.m_253186_(-40.51184F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.025F, KeyframeAnimations.m_253186_(-48.08592F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.05F, KeyframeAnimations.m_253186_(-52.76465F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.075F, KeyframeAnimations.m_253186_(-54.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.1F, KeyframeAnimations.m_253186_(-54.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.15F, KeyframeAnimations.m_253186_(-54.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.2F, KeyframeAnimations.m_253186_(-54.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.25F, KeyframeAnimations.m_253186_(-54.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.3F, KeyframeAnimations.m_253186_(-54.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.35F, KeyframeAnimations.m_253186_(-54.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.4F, KeyframeAnimations.m_253186_(-54.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.45F, KeyframeAnimations.m_253186_(-54.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.475F, KeyframeAnimations.m_253186_(-52.76465F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.5F, KeyframeAnimations.m_253186_(-49.27344F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.525F, KeyframeAnimations.m_253186_(-43.84863F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.55F, KeyframeAnimations.m_253186_(-36.8125F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.575F, KeyframeAnimations.m_253186_(-28.4873F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.6F, KeyframeAnimations.m_253186_(-19.19531F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.625F, KeyframeAnimations.m_253186_(-9.25879F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.65F, KeyframeAnimations.m_253186_(1.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.675F, KeyframeAnimations.m_253186_(11.25879F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.7F, KeyframeAnimations.m_253186_(21.19531F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.725F, KeyframeAnimations.m_253186_(30.4873F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.75F, KeyframeAnimations.m_253186_(38.8125F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.775F, KeyframeAnimations.m_253186_(45.84863F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.8F, KeyframeAnimations.m_253186_(51.27344F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.825F, KeyframeAnimations.m_253186_(54.76465F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.85F, KeyframeAnimations.m_253186_(56.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.9F, KeyframeAnimations.m_253186_(56.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.95F, KeyframeAnimations.m_253186_(56.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.0F, KeyframeAnimations.m_253186_(56.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.05F, KeyframeAnimations.m_253186_(56.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.1F, KeyframeAnimations.m_253186_(56.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.15F, KeyframeAnimations.m_253186_(56.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.2F, KeyframeAnimations.m_253186_(56.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_)));
    }

    /**
     * Every key equals shin_r's at the same time. All y and z values are 0, so negating them
     * leaves each vector unchanged, and both shins go from -46 to 18 and back together.
     */
    private static void addTalonDiveShinLRotation(AnimationDefinition.Builder builder) {
        // Restored channel: mirror of shin_r (x kept, y and z negated).
        builder.m_232279_("shin_l", new AnimationChannel(AnimationChannel.Targets.f_232251_,
            new Keyframe(0.0F, KeyframeAnimations.m_253186_(-46.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.05F, KeyframeAnimations.m_253186_(-46.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.1F, KeyframeAnimations.m_253186_(-46.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.15F, KeyframeAnimations.m_253186_(-46.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.2F, KeyframeAnimations.m_253186_(-46.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.25F, KeyframeAnimations.m_253186_(-46.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.3F, KeyframeAnimations.m_253186_(-46.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.35F, KeyframeAnimations.m_253186_(-46.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.4F, KeyframeAnimations.m_253186_(-46.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.45F, KeyframeAnimations.m_253186_(-46.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.5F, KeyframeAnimations.m_253186_(-46.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.55F, KeyframeAnimations.m_253186_(-46.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.6F, KeyframeAnimations.m_253186_(-46.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.65F, KeyframeAnimations.m_253186_(-46.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.7F, KeyframeAnimations.m_253186_(-46.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.75F, KeyframeAnimations.m_253186_(-46.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.775F, KeyframeAnimations.m_253186_(-44.88916F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.8F, KeyframeAnimations.m_253186_(-41.80078F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.825F, KeyframeAnimations.m_253186_(-37.10107F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.85F, KeyframeAnimations.m_253186_(-31.15625F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.875F, KeyframeAnimations.m_253186_(-24.33252F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.9F, KeyframeAnimations.m_253186_(-16.99609F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.925F, KeyframeAnimations.m_253186_(-9.51318F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.95F, KeyframeAnimations.m_253186_(-2.25F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.975F, KeyframeAnimations.m_253186_(4.42725F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.0F, KeyframeAnimations.m_253186_(10.15234F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.025F, KeyframeAnimations.m_253186_(14.55908F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.05F, KeyframeAnimations.m_253186_(17.28125F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.075F, KeyframeAnimations.m_253186_(18.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.1F, KeyframeAnimations.m_253186_(18.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.15F, KeyframeAnimations.m_253186_(18.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.2F, KeyframeAnimations.m_253186_(18.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.25F, KeyframeAnimations.m_253186_(18.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.3F, KeyframeAnimations.m_253186_(18.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.35F, KeyframeAnimations.m_253186_(18.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.4F, KeyframeAnimations.m_253186_(18.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.45F, KeyframeAnimations.m_253186_(18.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.475F, KeyframeAnimations.m_253186_(17.28125F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.5F, KeyframeAnimations.m_253186_(15.25F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.525F, KeyframeAnimations.m_253186_(12.09375F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.55F, KeyframeAnimations.m_253186_(8.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.575F, KeyframeAnimations.m_253186_(3.15625F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.6F, KeyframeAnimations.m_253186_(-2.25F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.625F, KeyframeAnimations.m_253186_(-8.03125F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.65F, KeyframeAnimations.m_253186_(-14.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.675F, KeyframeAnimations.m_253186_(-19.96875F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.7F, KeyframeAnimations.m_253186_(-25.75F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.725F, KeyframeAnimations.m_253186_(-31.15625F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.75F, KeyframeAnimations.m_253186_(-36.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.775F, KeyframeAnimations.m_253186_(-40.09375F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.8F, KeyframeAnimations.m_253186_(-43.25F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.825F, KeyframeAnimations.m_253186_(-45.28125F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.85F, KeyframeAnimations.m_253186_(-46.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.9F, KeyframeAnimations.m_253186_(-46.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.95F, KeyframeAnimations.m_253186_(-46.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.0F, KeyframeAnimations.m_253186_(-46.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.05F, KeyframeAnimations.m_253186_(-46.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.1F, KeyframeAnimations.m_253186_(-46.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.15F, KeyframeAnimations.m_253186_(-46.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.2F, KeyframeAnimations.m_253186_(-46.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_)));
    }

    /**
     * Every key equals foot_l's at the same time, because y and z are 0 throughout. Both feet
     * therefore rise to 43 by 1.075 and return to 25 by 1.85 together.
     */
    private static void addTalonDiveFootRRotation(AnimationDefinition.Builder builder) {
        // Restored channel: mirror of foot_l (x kept, y and z negated).
        builder.m_232279_("foot_r", new AnimationChannel(AnimationChannel.Targets.f_232251_,
            new Keyframe(0.0F, KeyframeAnimations.m_253186_(25.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.05F, KeyframeAnimations.m_253186_(25.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.1F, KeyframeAnimations.m_253186_(25.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.15F, KeyframeAnimations.m_253186_(25.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.2F, KeyframeAnimations.m_253186_(25.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.25F, KeyframeAnimations.m_253186_(25.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.3F, KeyframeAnimations.m_253186_(25.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.35F, KeyframeAnimations.m_253186_(25.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.4F, KeyframeAnimations.m_253186_(25.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.45F, KeyframeAnimations.m_253186_(25.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.5F, KeyframeAnimations.m_253186_(25.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.55F, KeyframeAnimations.m_253186_(25.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.6F, KeyframeAnimations.m_253186_(25.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.65F, KeyframeAnimations.m_253186_(25.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.7F, KeyframeAnimations.m_253186_(25.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.75F, KeyframeAnimations.m_253186_(25.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.775F, KeyframeAnimations.m_253186_(25.31242F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.8F, KeyframeAnimations.m_253186_(26.18103F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.825F, KeyframeAnimations.m_253186_(27.50282F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.85F, KeyframeAnimations.m_253186_(29.1748F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.875F, KeyframeAnimations.m_253186_(31.09398F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.9F, KeyframeAnimations.m_253186_(33.15735F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.95F, KeyframeAnimations.m_253186_(37.30469F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.975F, KeyframeAnimations.m_253186_(39.18266F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.0F, KeyframeAnimations.m_253186_(40.79285F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.025F, KeyframeAnimations.m_253186_(42.03224F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.05F, KeyframeAnimations.m_253186_(42.79785F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.075F, KeyframeAnimations.m_253186_(43.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.1F, KeyframeAnimations.m_253186_(43.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.15F, KeyframeAnimations.m_253186_(43.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.2F, KeyframeAnimations.m_253186_(43.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.25F, KeyframeAnimations.m_253186_(43.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.3F, KeyframeAnimations.m_253186_(43.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.35F, KeyframeAnimations.m_253186_(43.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.4F, KeyframeAnimations.m_253186_(43.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.45F, KeyframeAnimations.m_253186_(43.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.475F, KeyframeAnimations.m_253186_(42.79785F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.5F, KeyframeAnimations.m_253186_(42.22656F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.525F, KeyframeAnimations.m_253186_(41.33887F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.55F, KeyframeAnimations.m_253186_(40.1875F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.575F, KeyframeAnimations.m_253186_(38.8252F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.6F, KeyframeAnimations.m_253186_(37.30469F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.65F, KeyframeAnimations.m_253186_(34.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.7F, KeyframeAnimations.m_253186_(30.69531F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.725F, KeyframeAnimations.m_253186_(29.1748F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.75F, KeyframeAnimations.m_253186_(27.8125F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.775F, KeyframeAnimations.m_253186_(26.66113F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.8F, KeyframeAnimations.m_253186_(25.77344F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.825F, KeyframeAnimations.m_253186_(25.20215F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.85F, KeyframeAnimations.m_253186_(25.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.9F, KeyframeAnimations.m_253186_(25.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.95F, KeyframeAnimations.m_253186_(25.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.0F, KeyframeAnimations.m_253186_(25.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.05F, KeyframeAnimations.m_253186_(25.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.1F, KeyframeAnimations.m_253186_(25.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.15F, KeyframeAnimations.m_253186_(25.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.2F, KeyframeAnimations.m_253186_(25.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_)));
    }

    /**
     * Each key equals tail_1's at the same time, from (0.66766, 0.59104, 0) at 0.0 to (-0.11843,
     * 0.02832, 0) at 2.2. Keep the two channels identical if one is edited.
     */
    private static void addTalonDiveTailBaseRotation(AnimationDefinition.Builder builder) {
        // Restored channel: tail_1 scaled by 1.
        builder.m_232279_("tail_base", new AnimationChannel(AnimationChannel.Targets.f_232251_,
            new Keyframe(0.0F, KeyframeAnimations.m_253186_(0.66766F, 0.59104F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.05F, KeyframeAnimations.m_253186_(0.53445F, 0.43931F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.1F, KeyframeAnimations.m_253186_(0.39794F, 0.28487F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.15F, KeyframeAnimations.m_253186_(0.25898F, 0.12867F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.2F, KeyframeAnimations.m_253186_(0.11843F, -0.02832F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.25F, KeyframeAnimations.m_253186_(-0.02286F, -0.18513F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.3F, KeyframeAnimations.m_253186_(-0.164F, -0.34081F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.35F, KeyframeAnimations.m_253186_(-0.30414F, -0.49438F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.4F, KeyframeAnimations.m_253186_(-0.44239F, -0.6449F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.45F, KeyframeAnimations.m_253186_(-0.57792F, -0.79145F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.5F, KeyframeAnimations.m_253186_(-0.70989F, -0.93312F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.55F, KeyframeAnimations.m_253186_(-0.83748F, -1.06904F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.6F, KeyframeAnimations.m_253186_(-0.95991F, -1.19836F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.65F, KeyframeAnimations.m_253186_(-1.07642F, -1.3203F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.7F, KeyframeAnimations.m_253186_(-1.18629F, -1.4341F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.75F, KeyframeAnimations.m_253186_(-1.28885F, -1.53905F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.8F, KeyframeAnimations.m_253186_(-1.38347F, -1.63452F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.85F, KeyframeAnimations.m_253186_(-1.46955F, -1.71991F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.9F, KeyframeAnimations.m_253186_(-1.54657F, -1.79469F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.95F, KeyframeAnimations.m_253186_(-1.61406F, -1.85841F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.0F, KeyframeAnimations.m_253186_(-1.6716F, -1.91067F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.05F, KeyframeAnimations.m_253186_(-1.71883F, -1.95116F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.1F, KeyframeAnimations.m_253186_(-1.75546F, -1.97961F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.15F, KeyframeAnimations.m_253186_(-1.78127F, -1.99586F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.2F, KeyframeAnimations.m_253186_(-1.7961F, -1.9998F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.25F, KeyframeAnimations.m_253186_(-1.79985F, -1.99141F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.3F, KeyframeAnimations.m_253186_(-1.79251F, -1.97075F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.35F, KeyframeAnimations.m_253186_(-1.77412F, -1.93793F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.4F, KeyframeAnimations.m_253186_(-1.74479F, -1.89317F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.45F, KeyframeAnimations.m_253186_(-1.7047F, -1.83674F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.5F, KeyframeAnimations.m_253186_(-1.6541F, -1.76898F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.55F, KeyframeAnimations.m_253186_(-1.59331F, -1.69031F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.6F, KeyframeAnimations.m_253186_(-1.52269F, -1.60123F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.65F, KeyframeAnimations.m_253186_(-1.44268F, -1.50227F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.7F, KeyframeAnimations.m_253186_(-1.35378F, -1.39405F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.75F, KeyframeAnimations.m_253186_(-1.25653F, -1.27723F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.8F, KeyframeAnimations.m_253186_(-1.15153F, -1.15254F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.85F, KeyframeAnimations.m_253186_(-1.03944F, -1.02075F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.9F, KeyframeAnimations.m_253186_(-0.92093F, -0.88266F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.95F, KeyframeAnimations.m_253186_(-0.79675F, -0.73913F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.0F, KeyframeAnimations.m_253186_(-0.66766F, -0.59104F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.05F, KeyframeAnimations.m_253186_(-0.53445F, -0.43931F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.1F, KeyframeAnimations.m_253186_(-0.39794F, -0.28487F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.15F, KeyframeAnimations.m_253186_(-0.25898F, -0.12867F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.2F, KeyframeAnimations.m_253186_(-0.11843F, 0.02832F, 0.0F), AnimationChannel.Interpolations.f_232229_)));
    }

    /**
     * Each key equals tail_2's at the same time, including the y trough of -1.9992 at 1.4. The
     * pair sways together, about 0.19 seconds behind tail_base and tail_1.
     */
    private static void addTalonDiveTail3Rotation(AnimationDefinition.Builder builder) {
        // Restored channel: tail_2 scaled by 1.
        builder.m_232279_("tail_3", new AnimationChannel(AnimationChannel.Targets.f_232251_,
            new Keyframe(0.0F, KeyframeAnimations.m_253186_(1.24006F, 1.12928F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.05F, KeyframeAnimations.m_253186_(1.13387F, 0.99629F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.1F, KeyframeAnimations.m_253186_(1.02069F, 0.85716F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.15F, KeyframeAnimations.m_253186_(0.90122F, 0.71274F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.2F, KeyframeAnimations.m_253186_(0.77619F, 0.56393F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.25F, KeyframeAnimations.m_253186_(0.64638F, 0.41164F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.3F, KeyframeAnimations.m_253186_(0.51258F, 0.25681F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.35F, KeyframeAnimations.m_253186_(0.37562F, 0.1004F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.4F, KeyframeAnimations.m_253186_(0.23634F, -0.05663F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.45F, KeyframeAnimations.m_253186_(0.09561F, -0.21331F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.5F, KeyframeAnimations.m_253186_(-0.04571F, -0.36868F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.55F, KeyframeAnimations.m_253186_(-0.18675F, -0.52177F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.6F, KeyframeAnimations.m_253186_(-0.32664F, -0.67164F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.65F, KeyframeAnimations.m_253186_(-0.46451F, -0.81738F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.7F, KeyframeAnimations.m_253186_(-0.59953F, -0.95807F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.75F, KeyframeAnimations.m_253186_(-0.73084F, -1.09286F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.8F, KeyframeAnimations.m_253186_(-0.85765F, -1.22091F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.85F, KeyframeAnimations.m_253186_(-0.97917F, -1.34144F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.9F, KeyframeAnimations.m_253186_(-1.09465F, -1.45369F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.95F, KeyframeAnimations.m_253186_(-1.20339F, -1.55698F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.0F, KeyframeAnimations.m_253186_(-1.3047F, -1.65067F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.05F, KeyframeAnimations.m_253186_(-1.39798F, -1.73419F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.1F, KeyframeAnimations.m_253186_(-1.48263F, -1.80701F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.15F, KeyframeAnimations.m_253186_(-1.55814F, -1.86869F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.2F, KeyframeAnimations.m_253186_(-1.62405F, -1.91885F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.25F, KeyframeAnimations.m_253186_(-1.67994F, -1.95718F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.3F, KeyframeAnimations.m_253186_(-1.72548F, -1.98344F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.35F, KeyframeAnimations.m_253186_(-1.76037F, -1.99748F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.4F, KeyframeAnimations.m_253186_(-1.78442F, -1.9992F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.45F, KeyframeAnimations.m_253186_(-1.79746F, -1.98859F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.5F, KeyframeAnimations.m_253186_(-1.79942F, -1.96573F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.55F, KeyframeAnimations.m_253186_(-1.79029F, -1.93074F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.6F, KeyframeAnimations.m_253186_(-1.77011F, -1.88385F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.65F, KeyframeAnimations.m_253186_(-1.73903F, -1.82535F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.7F, KeyframeAnimations.m_253186_(-1.69722F, -1.75559F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.75F, KeyframeAnimations.m_253186_(-1.64495F, -1.67501F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.8F, KeyframeAnimations.m_253186_(-1.58254F, -1.5841F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.85F, KeyframeAnimations.m_253186_(-1.51037F, -1.48342F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.9F, KeyframeAnimations.m_253186_(-1.42889F, -1.3736F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.95F, KeyframeAnimations.m_253186_(-1.3386F, -1.25531F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.0F, KeyframeAnimations.m_253186_(-1.24006F, -1.12928F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.05F, KeyframeAnimations.m_253186_(-1.13387F, -0.99629F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.1F, KeyframeAnimations.m_253186_(-1.02069F, -0.85716F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.15F, KeyframeAnimations.m_253186_(-0.90122F, -0.71274F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.2F, KeyframeAnimations.m_253186_(-0.77619F, -0.56393F, 0.0F), AnimationChannel.Interpolations.f_232229_)));
    }

    /**
     * Each key equals tail_tip_2's at the same time; its x is tail_3's x times 5/3, just as
     * tail_tip_2's x is tail_2's.
     */
    private static void addTalonDiveTailTip3Rotation(AnimationDefinition.Builder builder) {
        // Restored channel: tail_tip_2 scaled by 1.
        builder.m_232279_("tail_tip_3", new AnimationChannel(AnimationChannel.Targets.f_232251_,
            new Keyframe(0.0F, KeyframeAnimations.m_253186_(2.06676F, 1.12928F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.05F, KeyframeAnimations.m_253186_(1.88978F, 0.99629F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.1F, KeyframeAnimations.m_253186_(1.70115F, 0.85716F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.15F, KeyframeAnimations.m_253186_(1.50203F, 0.71274F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.2F, KeyframeAnimations.m_253186_(1.29365F, 0.56393F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.25F, KeyframeAnimations.m_253186_(1.07729F, 0.41164F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.3F, KeyframeAnimations.m_253186_(0.85429F, 0.25681F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.35F, KeyframeAnimations.m_253186_(0.62603F, 0.1004F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.4F, KeyframeAnimations.m_253186_(0.3939F, -0.05663F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.45F, KeyframeAnimations.m_253186_(0.15935F, -0.21331F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.5F, KeyframeAnimations.m_253186_(-0.07619F, -0.36868F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.55F, KeyframeAnimations.m_253186_(-0.31125F, -0.52177F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.6F, KeyframeAnimations.m_253186_(-0.5444F, -0.67164F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.65F, KeyframeAnimations.m_253186_(-0.77419F, -0.81738F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.7F, KeyframeAnimations.m_253186_(-0.99921F, -0.95807F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.75F, KeyframeAnimations.m_253186_(-1.21807F, -1.09286F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.8F, KeyframeAnimations.m_253186_(-1.42941F, -1.22091F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.85F, KeyframeAnimations.m_253186_(-1.63195F, -1.34144F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.9F, KeyframeAnimations.m_253186_(-1.82442F, -1.45369F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.95F, KeyframeAnimations.m_253186_(-2.00565F, -1.55698F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.0F, KeyframeAnimations.m_253186_(-2.17451F, -1.65067F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.05F, KeyframeAnimations.m_253186_(-2.32996F, -1.73419F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.1F, KeyframeAnimations.m_253186_(-2.47105F, -1.80701F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.15F, KeyframeAnimations.m_253186_(-2.5969F, -1.86869F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.2F, KeyframeAnimations.m_253186_(-2.70675F, -1.91885F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.25F, KeyframeAnimations.m_253186_(-2.7999F, -1.95718F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.3F, KeyframeAnimations.m_253186_(-2.87579F, -1.98344F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.35F, KeyframeAnimations.m_253186_(-2.93395F, -1.99748F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.4F, KeyframeAnimations.m_253186_(-2.97403F, -1.9992F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.45F, KeyframeAnimations.m_253186_(-2.99576F, -1.98859F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.5F, KeyframeAnimations.m_253186_(-2.99903F, -1.96573F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.55F, KeyframeAnimations.m_253186_(-2.98381F, -1.93074F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.6F, KeyframeAnimations.m_253186_(-2.95019F, -1.88385F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.65F, KeyframeAnimations.m_253186_(-2.89838F, -1.82535F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.7F, KeyframeAnimations.m_253186_(-2.82871F, -1.75559F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.75F, KeyframeAnimations.m_253186_(-2.74159F, -1.67501F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.8F, KeyframeAnimations.m_253186_(-2.63757F, -1.5841F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.85F, KeyframeAnimations.m_253186_(-2.51729F, -1.48342F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.9F, KeyframeAnimations.m_253186_(-2.38149F, -1.3736F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.95F, KeyframeAnimations.m_253186_(-2.231F, -1.25531F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.0F, KeyframeAnimations.m_253186_(-2.06676F, -1.12928F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.05F, KeyframeAnimations.m_253186_(-1.88978F, -0.99629F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.1F, KeyframeAnimations.m_253186_(-1.70115F, -0.85716F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.15F, KeyframeAnimations.m_253186_(-1.50203F, -0.71274F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.2F, KeyframeAnimations.m_253186_(-1.29365F, -0.56393F, 0.0F), AnimationChannel.Interpolations.f_232229_)));
    }

    /**
     * Each key equals tail_4's at the same time. This puts its y trough near 1.75 with tail_4's,
     * the latest of the tail parts.
     */
    private static void addTalonDiveTail5Rotation(AnimationDefinition.Builder builder) {
        // Restored channel: tail_4 scaled by 1.
        builder.m_232279_("tail_5", new AnimationChannel(AnimationChannel.Targets.f_232251_,
            new Keyframe(0.0F, KeyframeAnimations.m_253186_(1.79768F, 1.86408F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.05F, KeyframeAnimations.m_253186_(1.78497F, 1.80147F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.1F, KeyframeAnimations.m_253186_(1.76125F, 1.72776F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.15F, KeyframeAnimations.m_253186_(1.72667F, 1.64339F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.2F, KeyframeAnimations.m_253186_(1.68145F, 1.54889F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.25F, KeyframeAnimations.m_253186_(1.62586F, 1.44485F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.3F, KeyframeAnimations.m_253186_(1.56025F, 1.33189F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.35F, KeyframeAnimations.m_253186_(1.48502F, 1.21073F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.4F, KeyframeAnimations.m_253186_(1.40063F, 1.08209F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.45F, KeyframeAnimations.m_253186_(1.30761F, 0.94679F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.5F, KeyframeAnimations.m_253186_(1.20653F, 0.80565F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.55F, KeyframeAnimations.m_253186_(1.098F, 0.65954F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.6F, KeyframeAnimations.m_253186_(0.98271F, 0.50937F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.65F, KeyframeAnimations.m_253186_(0.86136F, 0.35606F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.7F, KeyframeAnimations.m_253186_(0.7347F, 0.20055F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.75F, KeyframeAnimations.m_253186_(0.6035F, 0.0438F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.8F, KeyframeAnimations.m_253186_(0.46859F, -0.11321F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.85F, KeyframeAnimations.m_253186_(0.33079F, -0.26953F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.9F, KeyframeAnimations.m_253186_(0.19095F, -0.42419F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.95F, KeyframeAnimations.m_253186_(0.04993F, -0.57623F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.0F, KeyframeAnimations.m_253186_(-0.09139F, -0.72472F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.05F, KeyframeAnimations.m_253186_(-0.23216F, -0.86874F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.1F, KeyframeAnimations.m_253186_(-0.37149F, -1.0074F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.15F, KeyframeAnimations.m_253186_(-0.50853F, -1.13985F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.2F, KeyframeAnimations.m_253186_(-0.64243F, -1.26528F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.25F, KeyframeAnimations.m_253186_(-0.77238F, -1.3829F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.3F, KeyframeAnimations.m_253186_(-0.89756F, -1.492F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.35F, KeyframeAnimations.m_253186_(-1.01721F, -1.5919F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.4F, KeyframeAnimations.m_253186_(-1.13059F, -1.68198F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.45F, KeyframeAnimations.m_253186_(-1.237F, -1.7617F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.5F, KeyframeAnimations.m_253186_(-1.33578F, -1.83055F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.55F, KeyframeAnimations.m_253186_(-1.42632F, -1.88812F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.6F, KeyframeAnimations.m_253186_(-1.50807F, -1.93405F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.65F, KeyframeAnimations.m_253186_(-1.58053F, -1.96805F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.7F, KeyframeAnimations.m_253186_(-1.64324F, -1.98992F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.75F, KeyframeAnimations.m_253186_(-1.69581F, -1.99952F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.8F, KeyframeAnimations.m_253186_(-1.73794F, -1.99679F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.85F, KeyframeAnimations.m_253186_(-1.76934F, -1.98176F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.9F, KeyframeAnimations.m_253186_(-1.78984F, -1.9545F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.95F, KeyframeAnimations.m_253186_(-1.79931F, -1.91519F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.0F, KeyframeAnimations.m_253186_(-1.79768F, -1.86408F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.05F, KeyframeAnimations.m_253186_(-1.78497F, -1.80147F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.1F, KeyframeAnimations.m_253186_(-1.76125F, -1.72776F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.15F, KeyframeAnimations.m_253186_(-1.72667F, -1.64339F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.2F, KeyframeAnimations.m_253186_(-1.68145F, -1.54889F, 0.0F), AnimationChannel.Interpolations.f_232229_)));
    }

    /**
     * Each key equals tail_tip_4's at the same time: x is tail_5's x times 5/3, reaching about 3,
     * and y matches tail_5's.
     */
    private static void addTalonDiveTailTip5Rotation(AnimationDefinition.Builder builder) {
        // Restored channel: tail_tip_4 scaled by 1.
        builder.m_232279_("tail_tip_5", new AnimationChannel(AnimationChannel.Targets.f_232251_,
            new Keyframe(0.0F, KeyframeAnimations.m_253186_(2.99613F, 1.86408F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.05F, KeyframeAnimations.m_253186_(2.97494F, 1.80147F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.1F, KeyframeAnimations.m_253186_(2.93541F, 1.72776F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.15F, KeyframeAnimations.m_253186_(2.87779F, 1.64339F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.2F, KeyframeAnimations.m_253186_(2.80242F, 1.54889F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.25F, KeyframeAnimations.m_253186_(2.70977F, 1.44485F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.3F, KeyframeAnimations.m_253186_(2.60042F, 1.33189F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.35F, KeyframeAnimations.m_253186_(2.47503F, 1.21073F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.4F, KeyframeAnimations.m_253186_(2.33439F, 1.08209F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.45F, KeyframeAnimations.m_253186_(2.17935F, 0.94679F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.5F, KeyframeAnimations.m_253186_(2.01088F, 0.80565F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.55F, KeyframeAnimations.m_253186_(1.83F, 0.65954F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.6F, KeyframeAnimations.m_253186_(1.63785F, 0.50937F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.65F, KeyframeAnimations.m_253186_(1.4356F, 0.35606F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.7F, KeyframeAnimations.m_253186_(1.22449F, 0.20055F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.75F, KeyframeAnimations.m_253186_(1.00584F, 0.0438F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.8F, KeyframeAnimations.m_253186_(0.78099F, -0.11321F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.85F, KeyframeAnimations.m_253186_(0.55132F, -0.26953F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.9F, KeyframeAnimations.m_253186_(0.31825F, -0.42419F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.95F, KeyframeAnimations.m_253186_(0.08322F, -0.57623F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.0F, KeyframeAnimations.m_253186_(-0.15232F, -0.72472F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.05F, KeyframeAnimations.m_253186_(-0.38693F, -0.86874F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.1F, KeyframeAnimations.m_253186_(-0.61915F, -1.0074F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.15F, KeyframeAnimations.m_253186_(-0.84755F, -1.13985F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.2F, KeyframeAnimations.m_253186_(-1.07072F, -1.26528F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.25F, KeyframeAnimations.m_253186_(-1.2873F, -1.3829F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.3F, KeyframeAnimations.m_253186_(-1.49594F, -1.492F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.35F, KeyframeAnimations.m_253186_(-1.69535F, -1.5919F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.4F, KeyframeAnimations.m_253186_(-1.88431F, -1.68198F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.45F, KeyframeAnimations.m_253186_(-2.06166F, -1.7617F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.5F, KeyframeAnimations.m_253186_(-2.22629F, -1.83055F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.55F, KeyframeAnimations.m_253186_(-2.3772F, -1.88812F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.6F, KeyframeAnimations.m_253186_(-2.51345F, -1.93405F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.65F, KeyframeAnimations.m_253186_(-2.63421F, -1.96805F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.7F, KeyframeAnimations.m_253186_(-2.73873F, -1.98992F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.75F, KeyframeAnimations.m_253186_(-2.82636F, -1.99952F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.8F, KeyframeAnimations.m_253186_(-2.89656F, -1.99679F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.85F, KeyframeAnimations.m_253186_(-2.94891F, -1.98176F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.9F, KeyframeAnimations.m_253186_(-2.98307F, -1.9545F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.95F, KeyframeAnimations.m_253186_(-2.99885F, -1.91519F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.0F, KeyframeAnimations.m_253186_(-2.99613F, -1.86408F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.05F, KeyframeAnimations.m_253186_(-2.97494F, -1.80147F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.1F, KeyframeAnimations.m_253186_(-2.93541F, -1.72776F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.15F, KeyframeAnimations.m_253186_(-2.87779F, -1.64339F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.2F, KeyframeAnimations.m_253186_(-2.80242F, -1.54889F, 0.0F), AnimationChannel.Interpolations.f_232229_)));
    }
}
