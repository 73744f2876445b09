/*
 * Builds one keyframed definition, IDLE, once during class initialization. createIdle makes a
 * builder with the argument 4.0F, calls m_232274_, lets nine helpers each add one channel for a
 * named part, and finishes with m_232282_. Each helper supplies 25 keyframes spaced 0.1667 apart
 * from 0.0 to 4.0, all with interpolation f_232229_. The values are samples of one sine cycle
 * spanning those 4.0 time units, so every channel ends on the value it starts with. Channels
 * differ in which component moves and in amplitude and phase, and the pairs neck/head and
 * ear_l/ear_r are exact negatives of each other.
 */
package com.teldavo.cultivation.client.model;

import net.minecraft.client.animation.AnimationChannel;
import net.minecraft.client.animation.AnimationDefinition;
import net.minecraft.client.animation.Keyframe;
import net.minecraft.client.animation.KeyframeAnimations;

/**
 * Keyframed idle animation of the Shuangya Xuelang model.
 */
public final class ShuangyaXuelangIdleAnimations {
    /** Looping idle: slow breathing, ear flicks and a lazy tail sway. */
    public static final AnimationDefinition IDLE = createIdle();

    /**
     * Private and empty, so the class is never instantiated; its only public member is the static
     * IDLE field.
     */
    private ShuangyaXuelangIdleAnimations() {
    }

    /**
     * Called only from the initializer of IDLE, so it runs once when the class is first
     * initialized, and every later reader of IDLE gets that same definition object.
     */
    private static AnimationDefinition createIdle() {
        // 4.0F equals the time of the last keyframe in every channel below, and all channels share
        // that 0.0 to 4.0 grid. A change of this length therefore needs every keyframe time and
        // value recomputed, or the channels stop ending exactly at the given length.
        AnimationDefinition.Builder builder = AnimationDefinition.Builder.m_232275_(4.0F);
        // m_232274_ takes no arguments and is called before any channel is added. Every channel
        // below holds the same value at 4.0 as at 0.0, so when the definition is played back to
        // back the values at the seam match.
        builder.m_232274_();
        // Each helper only passes one new channel to the builder under its own part name, and no
        // two helpers use the same name. None reads what another added or returns anything.
        addIdleBodyPosition(builder);
        // The chest channel uses the same phase as the body channel added just before it, so both
        // reach their extreme values at t = 1.0 and t = 3.0 and cross zero at 0, 2.0 and 4.0.
        addIdleChestRotation(builder);
        // The neck and head channels are built as a pair: head's keyframes are the negatives of
        // neck's at each time, so the two must be edited together.
        addIdleNeckRotation(builder);
        addIdleHeadRotation(builder);
        // The two ear channels form a second mirrored pair on the third component, with ear_r
        // holding the negative of ear_l at each keyframe.
        addIdleEarLRotation(builder);
        addIdleEarRRotation(builder);
        // The three tail channels share amplitude 5 and period 4.0 but their phases step by 0.6
        // radian per segment: 0 for tail_1, 0.6 for tail_2, 1.2 for tail_3.
        addIdleTail1Rotation(builder);
        addIdleTail2Rotation(builder);
        addIdleTail3Rotation(builder);
        // The builder itself is not kept anywhere; only the value returned by m_232282_ leaves
        // this method, and it becomes IDLE.
        return builder.m_232282_();
    }

    /**
     * Adds the one channel built with target f_232250_ and value helper m_253126_; the other eight
     * channels use f_232251_ with m_253186_. Only the second component moves, along
     * 0.25·sin(90°·t): at t = 0.5 the phase is 45°, and 0.25 × 0.7071 = 0.1768, the value written
     * for that keyframe.
     */
    private static void addIdleBodyPosition(AnimationDefinition.Builder builder) {
        // Values rise from 0 to the peak 0.25 at t = 1.0, return to 0 at t = 2.0, reach -0.25 at t
        // = 3.0 and come back to 0 at 4.0. The keyframe at t + 2.0 always holds the negative of
        // the one at t, so an edit to one half must be mirrored into the other.
        builder.m_232279_("body", new AnimationChannel(AnimationChannel.Targets.f_232250_,
            new Keyframe(0.0F, KeyframeAnimations.m_253126_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.1667F, KeyframeAnimations.m_253126_(0.0F, 0.0647F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.3333F, KeyframeAnimations.m_253126_(0.0F, 0.125F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.5F, KeyframeAnimations.m_253126_(0.0F, 0.1768F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.6667F, KeyframeAnimations.m_253126_(0.0F, 0.2165F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.8333F, KeyframeAnimations.m_253126_(0.0F, 0.2415F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.0F, KeyframeAnimations.m_253126_(0.0F, 0.25F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.1667F, KeyframeAnimations.m_253126_(0.0F, 0.2415F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.3333F, KeyframeAnimations.m_253126_(0.0F, 0.2165F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.5F, KeyframeAnimations.m_253126_(0.0F, 0.1768F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.6667F, KeyframeAnimations.m_253126_(0.0F, 0.125F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.8333F, KeyframeAnimations.m_253126_(0.0F, 0.0647F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.0F, KeyframeAnimations.m_253126_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.1667F, KeyframeAnimations.m_253126_(0.0F, -0.0647F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.3333F, KeyframeAnimations.m_253126_(0.0F, -0.125F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.5F, KeyframeAnimations.m_253126_(0.0F, -0.1768F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.6667F, KeyframeAnimations.m_253126_(0.0F, -0.2165F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.8333F, KeyframeAnimations.m_253126_(0.0F, -0.2415F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(3.0F, KeyframeAnimations.m_253126_(0.0F, -0.25F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(3.1667F, KeyframeAnimations.m_253126_(0.0F, -0.2415F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(3.3333F, KeyframeAnimations.m_253126_(0.0F, -0.2165F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(3.5F, KeyframeAnimations.m_253126_(0.0F, -0.1768F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(3.6667F, KeyframeAnimations.m_253126_(0.0F, -0.125F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(3.8333F, KeyframeAnimations.m_253126_(0.0F, -0.0647F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(4.0F, KeyframeAnimations.m_253126_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_)));
    }

    /**
     * Same timing and phase as the body channel, but on the first component with amplitude 1.5. At
     * t = 0.1667 the phase is 15°, and 1.5 × sin 15° = 1.5 × 0.2588 = 0.3882, as written.
     */
    private static void addIdleChestRotation(AnimationDefinition.Builder builder) {
        // Each 0.1667 step advances the phase by 15°, so the channel cycles through a fixed set of
        // magnitudes (0, 0.3882, 0.75, 1.0607, 1.299, 1.4489, 1.5) with both signs. A new
        // amplitude means scaling all 25 entries by the same factor, keeping four decimals.
        builder.m_232279_("chest", new AnimationChannel(AnimationChannel.Targets.f_232251_,
            new Keyframe(0.0F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.1667F, KeyframeAnimations.m_253186_(0.3882F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.3333F, KeyframeAnimations.m_253186_(0.75F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.5F, KeyframeAnimations.m_253186_(1.0607F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.6667F, KeyframeAnimations.m_253186_(1.299F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.8333F, KeyframeAnimations.m_253186_(1.4489F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.0F, KeyframeAnimations.m_253186_(1.5F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.1667F, KeyframeAnimations.m_253186_(1.4489F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.3333F, KeyframeAnimations.m_253186_(1.299F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.5F, KeyframeAnimations.m_253186_(1.0607F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.6667F, KeyframeAnimations.m_253186_(0.75F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.8333F, KeyframeAnimations.m_253186_(0.3882F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.0F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.1667F, KeyframeAnimations.m_253186_(-0.3882F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.3333F, KeyframeAnimations.m_253186_(-0.75F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.5F, KeyframeAnimations.m_253186_(-1.0607F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.6667F, KeyframeAnimations.m_253186_(-1.299F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.8333F, KeyframeAnimations.m_253186_(-1.4489F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(3.0F, KeyframeAnimations.m_253186_(-1.5F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(3.1667F, KeyframeAnimations.m_253186_(-1.4489F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(3.3333F, KeyframeAnimations.m_253186_(-1.299F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(3.5F, KeyframeAnimations.m_253186_(-1.0607F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(3.6667F, KeyframeAnimations.m_253186_(-0.75F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(3.8333F, KeyframeAnimations.m_253186_(-0.3882F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(4.0F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_)));
    }

    /**
     * Follows 2·cos(90°·t) on the first component, a quarter cycle ahead of the chest, so it
     * starts at its peak of 2.0 rather than at zero. At t = 0.3333 the phase is 30°, and 2 × cos
     * 30° = 2 × 0.8660 = 1.7321, as written.
     */
    private static void addIdleNeckRotation(AnimationDefinition.Builder builder) {
        // Zero crossings fall at t = 1.0 and 3.0 and the trough of -2.0 at t = 2.0. The chest
        // reaches its peak of 1.5 and trough of -1.5 at those same 1.0 and 3.0, so the neck value
        // is 0 exactly where the chest value is largest in size.
        builder.m_232279_("neck", new AnimationChannel(AnimationChannel.Targets.f_232251_,
            new Keyframe(0.0F, KeyframeAnimations.m_253186_(2.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.1667F, KeyframeAnimations.m_253186_(1.9319F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.3333F, KeyframeAnimations.m_253186_(1.7321F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.5F, KeyframeAnimations.m_253186_(1.4142F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.6667F, KeyframeAnimations.m_253186_(1.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.8333F, KeyframeAnimations.m_253186_(0.5176F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.0F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.1667F, KeyframeAnimations.m_253186_(-0.5176F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.3333F, KeyframeAnimations.m_253186_(-1.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.5F, KeyframeAnimations.m_253186_(-1.4142F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.6667F, KeyframeAnimations.m_253186_(-1.7321F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.8333F, KeyframeAnimations.m_253186_(-1.9319F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.0F, KeyframeAnimations.m_253186_(-2.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.1667F, KeyframeAnimations.m_253186_(-1.9319F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.3333F, KeyframeAnimations.m_253186_(-1.7321F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.5F, KeyframeAnimations.m_253186_(-1.4142F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.6667F, KeyframeAnimations.m_253186_(-1.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.8333F, KeyframeAnimations.m_253186_(-0.5176F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(3.0F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(3.1667F, KeyframeAnimations.m_253186_(0.5176F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(3.3333F, KeyframeAnimations.m_253186_(1.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(3.5F, KeyframeAnimations.m_253186_(1.4142F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(3.6667F, KeyframeAnimations.m_253186_(1.7321F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(3.8333F, KeyframeAnimations.m_253186_(1.9319F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(4.0F, KeyframeAnimations.m_253186_(2.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_)));
    }

    /**
     * Every keyframe is the exact negative of the neck keyframe at the same time, for example
     * -1.7321 against 1.7321 at t = 0.3333. The sum of the two first components is therefore 0 at
     * each of the 25 keyframes.
     */
    private static void addIdleHeadRotation(AnimationDefinition.Builder builder) {
        // Any change of amplitude or phase made to the neck channel must be repeated here with the
        // opposite sign, or the keyframe-by-keyframe negation described above no longer holds.
        builder.m_232279_("head", new AnimationChannel(AnimationChannel.Targets.f_232251_,
            new Keyframe(0.0F, KeyframeAnimations.m_253186_(-2.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.1667F, KeyframeAnimations.m_253186_(-1.9319F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.3333F, KeyframeAnimations.m_253186_(-1.7321F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.5F, KeyframeAnimations.m_253186_(-1.4142F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.6667F, KeyframeAnimations.m_253186_(-1.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.8333F, KeyframeAnimations.m_253186_(-0.5176F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.0F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.1667F, KeyframeAnimations.m_253186_(0.5176F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.3333F, KeyframeAnimations.m_253186_(1.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.5F, KeyframeAnimations.m_253186_(1.4142F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.6667F, KeyframeAnimations.m_253186_(1.7321F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.8333F, KeyframeAnimations.m_253186_(1.9319F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.0F, KeyframeAnimations.m_253186_(2.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.1667F, KeyframeAnimations.m_253186_(1.9319F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.3333F, KeyframeAnimations.m_253186_(1.7321F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.5F, KeyframeAnimations.m_253186_(1.4142F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.6667F, KeyframeAnimations.m_253186_(1.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.8333F, KeyframeAnimations.m_253186_(0.5176F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(3.0F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(3.1667F, KeyframeAnimations.m_253186_(-0.5176F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(3.3333F, KeyframeAnimations.m_253186_(-1.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(3.5F, KeyframeAnimations.m_253186_(-1.4142F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(3.6667F, KeyframeAnimations.m_253186_(-1.7321F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(3.8333F, KeyframeAnimations.m_253186_(-1.9319F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(4.0F, KeyframeAnimations.m_253186_(-2.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_)));
    }

    /**
     * Only the third component moves, along 4·sin(90°·t + 57.3°), a phase offset of one radian. At
     * t = 0 this gives 4 × sin 57.3° = 4 × 0.8415 = 3.3659, and at t = 0.1667 it gives 4 × sin
     * 72.3° = 3.8106.
     */
    private static void addIdleEarLRotation(AnimationDefinition.Builder builder) {
        // The true peak of 4.0 falls near t ≈ 0.363, between keyframes, so the largest value
        // written is 3.9955 at t = 0.3333 and the smallest is -3.9955 at t = 2.3333; no keyframe
        // holds exactly ±4. Because this channel does not start at zero, both its first and last
        // keyframes must stay at 3.3659 to close the cycle.
        builder.m_232279_("ear_l", new AnimationChannel(AnimationChannel.Targets.f_232251_,
            new Keyframe(0.0F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 3.3659F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.1667F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 3.8106F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.3333F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 3.9955F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.5F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 3.9082F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.6667F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 3.5546F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.8333F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 2.9587F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.0F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 2.1612F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.1667F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 1.2164F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.3333F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.1887F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.5F, KeyframeAnimations.m_253186_(0.0F, 0.0F, -0.8518F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.6667F, KeyframeAnimations.m_253186_(0.0F, 0.0F, -1.8343F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.8333F, KeyframeAnimations.m_253186_(0.0F, 0.0F, -2.6918F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.0F, KeyframeAnimations.m_253186_(0.0F, 0.0F, -3.3659F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.1667F, KeyframeAnimations.m_253186_(0.0F, 0.0F, -3.8106F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.3333F, KeyframeAnimations.m_253186_(0.0F, 0.0F, -3.9955F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.5F, KeyframeAnimations.m_253186_(0.0F, 0.0F, -3.9082F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.6667F, KeyframeAnimations.m_253186_(0.0F, 0.0F, -3.5546F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.8333F, KeyframeAnimations.m_253186_(0.0F, 0.0F, -2.9587F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(3.0F, KeyframeAnimations.m_253186_(0.0F, 0.0F, -2.1612F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(3.1667F, KeyframeAnimations.m_253186_(0.0F, 0.0F, -1.2164F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(3.3333F, KeyframeAnimations.m_253186_(0.0F, 0.0F, -0.1887F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(3.5F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.8518F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(3.6667F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 1.8343F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(3.8333F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 2.6918F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(4.0F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 3.3659F), AnimationChannel.Interpolations.f_232229_)));
    }

    /**
     * Exact negative of ear_l at each of the 25 times, so the two ears always hold third
     * components of equal size and opposite sign. At t = 0 they are -3.3659 and 3.3659.
     */
    private static void addIdleEarRRotation(AnimationDefinition.Builder builder) {
        // Any edit to the ear_l channel needs the sign-flipped edit here, including the shared
        // start and end value of -3.3659 that closes this channel's cycle.
        builder.m_232279_("ear_r", new AnimationChannel(AnimationChannel.Targets.f_232251_,
            new Keyframe(0.0F, KeyframeAnimations.m_253186_(0.0F, 0.0F, -3.3659F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.1667F, KeyframeAnimations.m_253186_(0.0F, 0.0F, -3.8106F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.3333F, KeyframeAnimations.m_253186_(0.0F, 0.0F, -3.9955F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.5F, KeyframeAnimations.m_253186_(0.0F, 0.0F, -3.9082F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.6667F, KeyframeAnimations.m_253186_(0.0F, 0.0F, -3.5546F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.8333F, KeyframeAnimations.m_253186_(0.0F, 0.0F, -2.9587F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.0F, KeyframeAnimations.m_253186_(0.0F, 0.0F, -2.1612F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.1667F, KeyframeAnimations.m_253186_(0.0F, 0.0F, -1.2164F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.3333F, KeyframeAnimations.m_253186_(0.0F, 0.0F, -0.1887F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.5F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.8518F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.6667F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 1.8343F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.8333F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 2.6918F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.0F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 3.3659F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.1667F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 3.8106F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.3333F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 3.9955F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.5F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 3.9082F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.6667F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 3.5546F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.8333F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 2.9587F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(3.0F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 2.1612F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(3.1667F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 1.2164F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(3.3333F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.1887F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(3.5F, KeyframeAnimations.m_253186_(0.0F, 0.0F, -0.8518F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(3.6667F, KeyframeAnimations.m_253186_(0.0F, 0.0F, -1.8343F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(3.8333F, KeyframeAnimations.m_253186_(0.0F, 0.0F, -2.6918F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(4.0F, KeyframeAnimations.m_253186_(0.0F, 0.0F, -3.3659F), AnimationChannel.Interpolations.f_232229_)));
    }

    /**
     * The second component follows 5·sin(90°·t), in phase with body and chest. This gives 5 × sin
     * 15° = 1.2941 at t = 0.1667 and 5 × sin 30° = 2.5 at t = 0.3333, with the peak of 5.0 at t =
     * 1.0 and -5.0 at t = 3.0.
     */
    private static void addIdleTail1Rotation(AnimationDefinition.Builder builder) {
        // Of the three tail channels, only this one has zero phase offset. It is therefore the
        // only one that starts and ends at 0.0 and reaches the full ±5.0 on a keyframe.
        builder.m_232279_("tail_1", new AnimationChannel(AnimationChannel.Targets.f_232251_,
            new Keyframe(0.0F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.1667F, KeyframeAnimations.m_253186_(0.0F, 1.2941F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.3333F, KeyframeAnimations.m_253186_(0.0F, 2.5F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.5F, KeyframeAnimations.m_253186_(0.0F, 3.5355F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.6667F, KeyframeAnimations.m_253186_(0.0F, 4.3301F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.8333F, KeyframeAnimations.m_253186_(0.0F, 4.8296F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.0F, KeyframeAnimations.m_253186_(0.0F, 5.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.1667F, KeyframeAnimations.m_253186_(0.0F, 4.8296F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.3333F, KeyframeAnimations.m_253186_(0.0F, 4.3301F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.5F, KeyframeAnimations.m_253186_(0.0F, 3.5355F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.6667F, KeyframeAnimations.m_253186_(0.0F, 2.5F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.8333F, KeyframeAnimations.m_253186_(0.0F, 1.2941F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.0F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.1667F, KeyframeAnimations.m_253186_(0.0F, -1.2941F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.3333F, KeyframeAnimations.m_253186_(0.0F, -2.5F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.5F, KeyframeAnimations.m_253186_(0.0F, -3.5355F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.6667F, KeyframeAnimations.m_253186_(0.0F, -4.3301F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.8333F, KeyframeAnimations.m_253186_(0.0F, -4.8296F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(3.0F, KeyframeAnimations.m_253186_(0.0F, -5.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(3.1667F, KeyframeAnimations.m_253186_(0.0F, -4.8296F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(3.3333F, KeyframeAnimations.m_253186_(0.0F, -4.3301F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(3.5F, KeyframeAnimations.m_253186_(0.0F, -3.5355F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(3.6667F, KeyframeAnimations.m_253186_(0.0F, -2.5F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(3.8333F, KeyframeAnimations.m_253186_(0.0F, -1.2941F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(4.0F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_)));
    }

    /**
     * Same amplitude 5 and period as tail_1, with the phase moved forward by 0.6 radian, about
     * 34.4°. This gives 5 × sin 34.4° = 2.8232 at t = 0 and 5 × sin 49.4° = 3.7951 at t = 0.1667.
     */
    private static void addIdleTail2Rotation(AnimationDefinition.Builder builder) {
        // The peak lands near t ≈ 0.618, between keyframes, so the largest written value is 4.9854
        // at t = 0.6667 rather than 5.0. Since the offsets step evenly by 0.6 radian, tail_3
        // reaches its peak first, then tail_2, then tail_1 at t = 1.0.
        builder.m_232279_("tail_2", new AnimationChannel(AnimationChannel.Targets.f_232251_,
            new Keyframe(0.0F, KeyframeAnimations.m_253186_(0.0F, 2.8232F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.1667F, KeyframeAnimations.m_253186_(0.0F, 3.7951F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.3333F, KeyframeAnimations.m_253186_(0.0F, 4.5083F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.5F, KeyframeAnimations.m_253186_(0.0F, 4.9143F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.6667F, KeyframeAnimations.m_253186_(0.0F, 4.9854F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.8333F, KeyframeAnimations.m_253186_(0.0F, 4.7168F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.0F, KeyframeAnimations.m_253186_(0.0F, 4.1267F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.1667F, KeyframeAnimations.m_253186_(0.0F, 3.2554F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.3333F, KeyframeAnimations.m_253186_(0.0F, 2.1622F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.5F, KeyframeAnimations.m_253186_(0.0F, 0.9217F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.6667F, KeyframeAnimations.m_253186_(0.0F, -0.3816F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.8333F, KeyframeAnimations.m_253186_(0.0F, -1.659F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.0F, KeyframeAnimations.m_253186_(0.0F, -2.8232F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.1667F, KeyframeAnimations.m_253186_(0.0F, -3.7951F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.3333F, KeyframeAnimations.m_253186_(0.0F, -4.5083F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.5F, KeyframeAnimations.m_253186_(0.0F, -4.9143F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.6667F, KeyframeAnimations.m_253186_(0.0F, -4.9854F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.8333F, KeyframeAnimations.m_253186_(0.0F, -4.7168F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(3.0F, KeyframeAnimations.m_253186_(0.0F, -4.1267F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(3.1667F, KeyframeAnimations.m_253186_(0.0F, -3.2554F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(3.3333F, KeyframeAnimations.m_253186_(0.0F, -2.1622F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(3.5F, KeyframeAnimations.m_253186_(0.0F, -0.9217F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(3.6667F, KeyframeAnimations.m_253186_(0.0F, 0.3816F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(3.8333F, KeyframeAnimations.m_253186_(0.0F, 1.659F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(4.0F, KeyframeAnimations.m_253186_(0.0F, 2.8232F, 0.0F), AnimationChannel.Interpolations.f_232229_)));
    }

    /**
     * The phase offset here is 1.2 radian, about 68.75°. This gives 5 × sin 68.75° = 4.6602 at t =
     * 0 and 5 × sin 83.75° = 4.9703 at t = 0.1667, the largest value in the channel, because the
     * true peak falls near t ≈ 0.236.
     */
    private static void addIdleTail3Rotation(AnimationDefinition.Builder builder) {
        // As in every channel here, the keyframe at t + 2.0 is the negative of the one at t
        // (4.6602 at 0.0, -4.6602 at 2.0), and the 4.0 keyframe repeats the 0.0 one. To change the
        // phase step between tail segments, recompute all 25 values of the affected channels from
        // the new offset, keeping the shared 0.1667 time grid that all nine channels use.
        builder.m_232279_("tail_3", new AnimationChannel(AnimationChannel.Targets.f_232251_,
            new Keyframe(0.0F, KeyframeAnimations.m_253186_(0.0F, 4.6602F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.1667F, KeyframeAnimations.m_253186_(0.0F, 4.9703F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.3333F, KeyframeAnimations.m_253186_(0.0F, 4.9417F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.5F, KeyframeAnimations.m_253186_(0.0F, 4.5764F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.6667F, KeyframeAnimations.m_253186_(0.0F, 3.8992F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.8333F, KeyframeAnimations.m_253186_(0.0F, 2.9562F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.0F, KeyframeAnimations.m_253186_(0.0F, 1.8118F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.1667F, KeyframeAnimations.m_253186_(0.0F, 0.5439F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.3333F, KeyframeAnimations.m_253186_(0.0F, -0.761F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.5F, KeyframeAnimations.m_253186_(0.0F, -2.0141F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.6667F, KeyframeAnimations.m_253186_(0.0F, -3.13F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.8333F, KeyframeAnimations.m_253186_(0.0F, -4.0325F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.0F, KeyframeAnimations.m_253186_(0.0F, -4.6602F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.1667F, KeyframeAnimations.m_253186_(0.0F, -4.9703F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.3333F, KeyframeAnimations.m_253186_(0.0F, -4.9417F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.5F, KeyframeAnimations.m_253186_(0.0F, -4.5764F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.6667F, KeyframeAnimations.m_253186_(0.0F, -3.8992F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.8333F, KeyframeAnimations.m_253186_(0.0F, -2.9562F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(3.0F, KeyframeAnimations.m_253186_(0.0F, -1.8118F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(3.1667F, KeyframeAnimations.m_253186_(0.0F, -0.5439F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(3.3333F, KeyframeAnimations.m_253186_(0.0F, 0.761F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(3.5F, KeyframeAnimations.m_253186_(0.0F, 2.0141F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(3.6667F, KeyframeAnimations.m_253186_(0.0F, 3.13F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(3.8333F, KeyframeAnimations.m_253186_(0.0F, 4.0325F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(4.0F, KeyframeAnimations.m_253186_(0.0F, 4.6602F, 0.0F), AnimationChannel.Interpolations.f_232229_)));
    }
}
