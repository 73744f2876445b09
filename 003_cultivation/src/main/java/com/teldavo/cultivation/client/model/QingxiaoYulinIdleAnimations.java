/*
 * Builds one repeating keyframe animation for a model whose parts are keyed body, neck, head,
 * mane, ear_l and ear_r, a leg, shin and hoof on each of four limbs, and tail_1 to tail_4, and
 * publishes it as the constant IDLE. createIdle makes a single builder and passes it through
 * twenty-two add methods, each attaching one part's keyframe channel. It then builds the result
 * once, while the class is being initialized. The builder is the only thing the add methods share;
 * they keep no state of their own. Every channel runs from 0.0 to 4.0 s and ends on exactly the
 * values it started with.
 */
package com.teldavo.cultivation.client.model;

import net.minecraft.client.animation.AnimationChannel;
import net.minecraft.client.animation.AnimationDefinition;
import net.minecraft.client.animation.Keyframe;
import net.minecraft.client.animation.KeyframeAnimations;

/**
 * 青霄月麟 - 修炼待机动画
 *
 * 时长：4 秒，循环播放
 * 插值：全部 LINEAR
 */
public final class QingxiaoYulinIdleAnimations {
    /**
     * The private constructor and the final class together make this a holder of static data. No
     * instance can exist, and since createIdle and every add method are private, the IDLE field is
     * the only way to reach the animation.
     */
    private QingxiaoYulinIdleAnimations() {}

    /**
     * Set once, when the class is first initialized, by calling createIdle. Because the field is
     * static final, every reader then shares that one object. createIdle reads no other static
     * field, so the order of declarations does not matter today. Static initializers run top to
     * bottom, though. If a non-constant static field declared below this line were ever read
     * inside createIdle or an add method, it would still hold its default value (0 or null) at
     * that moment.
     */
    public static final AnimationDefinition IDLE = createIdle();

    /**
     * Assembles the whole animation on one fresh builder and returns the built result. Each part
     * key ("body", "neck", … "tail_4") is passed to m_232279_ exactly once across the twenty-two
     * add methods. A new part therefore needs its own add method and its own call placed before
     * the return line. Because that line ends the method, any call written after it would be
     * unreachable.
     */
    private static AnimationDefinition createIdle() {
        // The 4.0f given to m_232275_ is the same 4.0 s time at which every channel's last
        // keyframe sits. If this number is changed, move the final keyframe of all twenty-two
        // channels with it, so that the two stay in step.
        AnimationDefinition.Builder b = AnimationDefinition.Builder.m_232275_(4.0f);
        // The data itself has no jump at the seam, whatever repeats it. Each channel's 4.0 s
        // keyframe repeats its 0.0 s values exactly. For example, body Y is -0.2 at both ends, and
        // tail_4 is (0.512621, 5.819503, 0) at both ends.
        b.m_232274_(); // 循环
        // The body channel is the only one built with m_253126_ and target f_232250_; every other
        // channel uses m_253186_ with f_232251_. Its Y moves between -0.07 at 1.0 s and -0.33 at
        // 3.0 s around -0.2. This is the same 4 s phase as the neck, head and ears, so the body's
        // highest point at 1.0 s coincides with the neck's -0.6 and the ears' ±0.5 extremes.
        addIdleBodyPosition(b);
        // Neck and head share the body's timing: zero at 0, 2 and 4 s, and extremes at 1 and 3 s.
        // The neck's X always has the opposite sign to the head's own X, for example -0.6 against
        // 0.4 at 1.0 s. So while the neck turns one way, the head turns the other way on the same
        // axis.
        addIdleNeckRotation(b);
        // At every listed key the head's Y is -2.25 times its X. For example, 0.4 and -0.9 at 1.0
        // s, or -0.282843 and 0.636396 at 2.5 s. The head therefore moves back and forth along one
        // fixed diagonal in X–Y rather than tracing a loop. To keep that shape, any edit must
        // change both numbers of a key in the same ratio.
        addIdleHeadRotation(b);
        // The mane lags the neck. Its extremes fall near 1.4 and 3.4 s instead of 1 and 3 s, and
        // it swings about 0.9 against the neck's 0.6. Because of that lag its 0.0 s and 4.0 s keys
        // are 0.508178 rather than 0, so the seam lands partway through its swing.
        addIdleManeRotation(b);
        // The left ear sways ±0.5 on Z in step with the neck. It adds one quick flick between 1.4
        // and 1.7 s, when X briefly rises to nearly 7 and Z to about -3.3. After the flick, both
        // axes rejoin the plain sway.
        addIdleEarLRotation(b);
        // The right ear copies the left ear's X keys exactly, flick included, and negates every Z
        // value. As a result, the flick happens on both ears at the same instant while the
        // sideways Z motion is mirrored.
        addIdleEarRRotation(b);
        // The left foreleg chain is three channels, added in the order leg, shin, hoof. Wherever
        // all three list the same time, the hoof's X equals minus the sum of the leg and shin. At
        // 0.0 s, for instance, 2.089489 + (-4.184902) = -2.095413, and the hoof is 2.095412. The
        // three X rotations therefore add up to about zero at those times.
        addIdleFrontLegLRotation(b);
        // The shin swings against the leg at about twice its size and with the opposite sign. At
        // 1.0 s it is -1.549529 against 0.77436, and at 3.1 s it is -6.550724 against 3.26807.
        // That sign and size are what let the hoof below cancel both.
        addIdleFrontShinLRotation(b);
        // The hoof's numbers are fixed literals, not computed from the leg and shin. Editing the
        // leg or shin alone therefore breaks the zero-sum relation unless the hoof keys at the
        // same times are recomputed by hand.
        addIdleFrontHoofLRotation(b);
        // The hind chain rests far from zero: around -41 for the leg, 87 to 90 for the shin and
        // -47 for the hoof. Over the cycle they move only about 1.27, 2.85 and 1.57 respectively.
        // The same zero-sum rule holds; at 3.1 s, for example, -42.0334 + 90.0677 - 48.0343 ≈ 0.
        addIdleHindLegLRotation(b);
        // The hind shin holds the largest angles in the file and has keys at 0.4, 0.633333, 1.7,
        // 2.1, 2.2, 2.483333 and 2.8 s that the hind leg lacks. The zero-sum rule can only be
        // checked by eye at times that leg and hoof also list.
        addIdleHindShinLRotation(b);
        // The hind hoof lines up with the hind shin at 1.7, 2.1, 2.2 and 2.8 s, where the leg has
        // no key of its own. At those times the three-way sum cannot be read off the listed values
        // alone.
        addIdleHindHoofLRotation(b);
        // The right foreleg gets exactly the same twenty-eight times and X values as the left one,
        // not a mirror of them. Both forelegs therefore hold the same angle at every moment, and a
        // change meant for both sides must be copied into both methods.
        addIdleFrontLegRRotation(b);
        // Each right-side limb method repeats the left-side literals rather than reusing the left
        // method with a different key. The six left and six right limb methods thus hold two
        // copies of the same numbers, which must be kept in sync by hand.
        addIdleFrontShinRRotation(b);
        // With the right leg and shin copied from the left, this copied hoof keeps the right
        // foreleg's leg, shin and hoof summing to about zero at shared times, exactly as on the
        // left.
        addIdleFrontHoofRRotation(b);
        // The right hind leg keeps the same -41 rest angle and the same 1.27 span as the left,
        // with its turning points at 1.0 and 3.1 s.
        addIdleHindLegRRotation(b);
        // The right hind shin carries the same extra keys as the left (0.4, 0.633333, 1.7, 2.1,
        // 2.2, 2.483333 and 2.8 s). Comparing it with the right hind leg therefore needs the same
        // care at those times.
        addIdleHindShinRRotation(b);
        // The right hind hoof is the last of the twelve limb channels. Every limb's leg, shin and
        // hoof channels cancel on X at the times all three share.
        addIdleHindHoofRRotation(b);
        // The four tail segments follow one pattern. X stays within about ±0.55, and Y swings by
        // about 3.4, 4.4, 5.4 and 6.4 from tail_1 to tail_4. Each segment's peak arrives later
        // than the one before, so the swing travels down the tail from base to tip.
        addIdleTail1Rotation(b);
        // tail_2 reaches its Y extremes near 1.65 and 3.65 s. That is about 0.35 s after tail_1's
        // 1.3 and 3.3 s.
        addIdleTail2Rotation(b);
        // tail_3 peaks near 1.95 and 3.95 s, roughly 0.3 s after tail_2.
        addIdleTail3Rotation(b);
        // tail_4 continues the same lag past the loop point. 3.95 s plus about 0.3 s wraps to 0.25
        // s of the next cycle, which is why this channel starts close to its maximum, at 5.819503.
        addIdleTail4Rotation(b);
        // m_232282_ runs only after all twenty-two channels have been added. Its result goes
        // straight to IDLE's initializer through this return, so it is the single built value
        // every reader of IDLE sees.
        return b.m_232282_();
    }

    // ==================== 身体（上下起伏） ====================

    private static void addIdleBodyPosition(AnimationDefinition.Builder b) {
        // Only the middle component passed to m_253126_ varies; X and Z are 0.0 at all nineteen
        // keys. Every listed Y lies on -0.2 + 0.13·sin(π·t/2). For example, t = 0.45 gives
        // sin(0.7069) ≈ 0.6494, so Y = -0.2 + 0.0844 = -0.115572 after rounding. Keys crowd around
        // 1.0 and 3.0 s, where the curve turns, and are sparse on the steep stretch from 1.85 to
        // 2.333333 s. To deepen or flatten the motion, scale the 0.13 term at every key, not just
        // the two extremes.
        b.m_232279_("body",
                new AnimationChannel(AnimationChannel.Targets.f_232250_,
                        new Keyframe[]{
                                new Keyframe(0.0f, KeyframeAnimations.m_253126_(0.0f, -0.2f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(0.45f, KeyframeAnimations.m_253126_(0.0f, -0.115572f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(0.683333f, KeyframeAnimations.m_253126_(0.0f, -0.085754f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(0.85f, KeyframeAnimations.m_253126_(0.0f, -0.073592f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(0.9f, KeyframeAnimations.m_253126_(0.0f, -0.0716f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(1.0f, KeyframeAnimations.m_253126_(0.0f, -0.07f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(1.05f, KeyframeAnimations.m_253126_(0.0f, -0.070401f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(1.35f, KeyframeAnimations.m_253126_(0.0f, -0.089157f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(1.583333f, KeyframeAnimations.m_253126_(0.0f, -0.120861f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(1.85f, KeyframeAnimations.m_253126_(0.0f, -0.169652f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(2.333333f, KeyframeAnimations.m_253126_(0.0f, -0.265f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(2.55f, KeyframeAnimations.m_253126_(0.0f, -0.298853f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(2.65f, KeyframeAnimations.m_253126_(0.0f, -0.310843f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(2.866667f, KeyframeAnimations.m_253126_(0.0f, -0.327159f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(3.0f, KeyframeAnimations.m_253126_(0.0f, -0.33f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(3.05f, KeyframeAnimations.m_253126_(0.0f, -0.329599f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(3.3f, KeyframeAnimations.m_253126_(0.0f, -0.315831f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(3.5f, KeyframeAnimations.m_253126_(0.0f, -0.291924f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(4.0f, KeyframeAnimations.m_253126_(0.0f, -0.2f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                        }));
    }

    // ==================== 头颈 ====================

    private static void addIdleNeckRotation(AnimationDefinition.Builder b) {
        // Neck X is -0.6·sin(π·t/2) sampled at uneven times, while Y and Z stay 0. At 1.85 s,
        // sin(2.906) ≈ 0.2334 gives -0.140067. At 2.55 s, sin(4.0055) ≈ -0.7604 gives 0.456244.
        // The gap from 1.85 to 2.55 s is the widest in this channel and spans the zero crossing at
        // 2.0 s, where no key is listed. The falling half, from 3.0 s back to 0 at 4.0 s, has keys
        // at 3.05, 3.3 and 3.5 s, the same layout the body uses.
        b.m_232279_("neck",
                new AnimationChannel(AnimationChannel.Targets.f_232251_,
                        new Keyframe[]{
                                new Keyframe(0.0f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(0.45f, KeyframeAnimations.m_253186_(-0.389669f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(0.85f, KeyframeAnimations.m_253186_(-0.583422f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(0.9f, KeyframeAnimations.m_253186_(-0.592613f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(1.0f, KeyframeAnimations.m_253186_(-0.6f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(1.05f, KeyframeAnimations.m_253186_(-0.59815f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(1.35f, KeyframeAnimations.m_253186_(-0.511584f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(1.85f, KeyframeAnimations.m_253186_(-0.140067f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(2.55f, KeyframeAnimations.m_253186_(0.456244f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(2.65f, KeyframeAnimations.m_253186_(0.511584f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(3.0f, KeyframeAnimations.m_253186_(0.6f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(3.05f, KeyframeAnimations.m_253186_(0.59815f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(3.3f, KeyframeAnimations.m_253186_(0.534604f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(3.5f, KeyframeAnimations.m_253186_(0.424264f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(4.0f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                        }));
    }

    // ==================== 头部 ====================

    private static void addIdleHeadRotation(AnimationDefinition.Builder b) {
        // Both axes come from one sine: X = 0.4·sin(π·t/2) and Y = -0.9·sin(π·t/2), with Z always
        // 0. At 3.7 s, sin(5.812) ≈ -0.454 gives X -0.181596 and Y 0.408591. The head has
        // twenty-one keys against the neck's fifteen, with extra ones at 0.95, 1.4, 1.65, 2.5, 2.6
        // and 3.7 s. So although its phase matches the neck, its sampled points are not the same
        // set of times.
        b.m_232279_("head",
                new AnimationChannel(AnimationChannel.Targets.f_232251_,
                        new Keyframe[]{
                                new Keyframe(0.0f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(0.45f, KeyframeAnimations.m_253186_(0.259779f, -0.584503f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(0.85f, KeyframeAnimations.m_253186_(0.388948f, -0.875133f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(0.9f, KeyframeAnimations.m_253186_(0.395075f, -0.888919f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(0.95f, KeyframeAnimations.m_253186_(0.398767f, -0.897226f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(1.0f, KeyframeAnimations.m_253186_(0.4f, -0.9f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(1.05f, KeyframeAnimations.m_253186_(0.398767f, -0.897226f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(1.35f, KeyframeAnimations.m_253186_(0.341056f, -0.767376f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(1.4f, KeyframeAnimations.m_253186_(0.323607f, -0.728115f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(1.65f, KeyframeAnimations.m_253186_(0.208999f, -0.470249f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(1.85f, KeyframeAnimations.m_253186_(0.093378f, -0.210101f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(2.5f, KeyframeAnimations.m_253186_(-0.282843f, 0.636396f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(2.55f, KeyframeAnimations.m_253186_(-0.304162f, 0.684365f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(2.6f, KeyframeAnimations.m_253186_(-0.323607f, 0.728115f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(2.65f, KeyframeAnimations.m_253186_(-0.341056f, 0.767376f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(3.0f, KeyframeAnimations.m_253186_(-0.4f, 0.9f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(3.05f, KeyframeAnimations.m_253186_(-0.398767f, 0.897226f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(3.3f, KeyframeAnimations.m_253186_(-0.356403f, 0.801906f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(3.5f, KeyframeAnimations.m_253186_(-0.282843f, 0.636396f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(3.7f, KeyframeAnimations.m_253186_(-0.181596f, 0.408591f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(4.0f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                        }));
    }

    // ==================== 鬃毛 ====================

    private static void addIdleManeRotation(AnimationDefinition.Builder b) {
        // The values fit 0.9·sin(0.6 - π·t/2). At t = 0 that is 0.9·sin(0.6) ≈ 0.508178, and at
        // 0.75 s it is 0.9·sin(-0.578) ≈ -0.491788. Adding 2.0 s flips the sign, as with 0.491788
        // at 2.75 s against -0.491788 at 0.75 s. Near the positive peak the keys are mostly 0.05 s
        // apart, and 3.4 s gives 0.899639. Near the negative peak only 1.2 and 1.5 s are listed,
        // at -0.863482 and -0.884577. Y and Z are 0 at every key.
        b.m_232279_("mane",
                new AnimationChannel(AnimationChannel.Targets.f_232251_,
                        new Keyframe[]{
                                new Keyframe(0.0f, KeyframeAnimations.m_253186_(0.508178f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(0.75f, KeyframeAnimations.m_253186_(-0.491788f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(1.0f, KeyframeAnimations.m_253186_(-0.742802f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(1.2f, KeyframeAnimations.m_253186_(-0.863482f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(1.5f, KeyframeAnimations.m_253186_(-0.884577f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(1.75f, KeyframeAnimations.m_253186_(-0.753753f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(2.0f, KeyframeAnimations.m_253186_(-0.508178f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(2.25f, KeyframeAnimations.m_253186_(-0.185237f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(2.75f, KeyframeAnimations.m_253186_(0.491788f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(2.85f, KeyframeAnimations.m_253186_(0.603646f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(2.9f, KeyframeAnimations.m_253186_(0.65416f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(2.95f, KeyframeAnimations.m_253186_(0.700641f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(3.0f, KeyframeAnimations.m_253186_(0.742802f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(3.05f, KeyframeAnimations.m_253186_(0.780383f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(3.2f, KeyframeAnimations.m_253186_(0.863482f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(3.25f, KeyframeAnimations.m_253186_(0.880731f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(3.3f, KeyframeAnimations.m_253186_(0.89255f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(3.35f, KeyframeAnimations.m_253186_(0.898865f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(3.4f, KeyframeAnimations.m_253186_(0.899639f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(3.45f, KeyframeAnimations.m_253186_(0.894867f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(3.5f, KeyframeAnimations.m_253186_(0.884577f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(3.55f, KeyframeAnimations.m_253186_(0.868833f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(3.6f, KeyframeAnimations.m_253186_(0.847733f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(3.65f, KeyframeAnimations.m_253186_(0.821406f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(3.7f, KeyframeAnimations.m_253186_(0.790015f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(4.0f, KeyframeAnimations.m_253186_(0.508178f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                        }));
    }

    // ==================== 耳朵 ====================

    private static void addIdleEarLRotation(AnimationDefinition.Builder b) {
        // Outside the flick, Z follows -0.5·sin(π·t/2): -0.191342 at 0.25 s, -0.5 at 1.0 s and
        // 0.31466 at 2.433333 s. Between 1.4 and 1.7 s the keys come about 1/60 s apart and X
        // leaves 0. It climbs to 6.984096 at 1.516667 s and is back to 0.0 at 1.7 s. During the
        // flick, the Z beyond the sway is about -0.43 times X. At 1.5 s, for example, the sway
        // alone gives about -0.354, and -3.131331 is that plus about -2.78 from an X of 6.481482.
        // The positive side has no 3.0 s key, so its largest listed Z is 0.486185.
        b.m_232279_("ear_l",
                new AnimationChannel(AnimationChannel.Targets.f_232251_,
                        new Keyframe[]{
                                new Keyframe(0.0f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(0.25f, KeyframeAnimations.m_253186_(0.0f, 0.0f, -0.191342f), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(0.35f, KeyframeAnimations.m_253186_(0.0f, 0.0f, -0.261249f), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(0.6f, KeyframeAnimations.m_253186_(0.0f, 0.0f, -0.404508f), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(0.85f, KeyframeAnimations.m_253186_(0.0f, 0.0f, -0.486185f), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(1.0f, KeyframeAnimations.m_253186_(0.0f, 0.0f, -0.5f), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(1.15f, KeyframeAnimations.m_253186_(0.0f, 0.0f, -0.486185f), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(1.4f, KeyframeAnimations.m_253186_(0.0f, 0.0f, -0.404508f), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(1.416667f, KeyframeAnimations.m_253186_(0.367584f, 0.0f, -0.554213f), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(1.433333f, KeyframeAnimations.m_253186_(1.320302f, 0.0f, -0.954417f), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(1.45f, KeyframeAnimations.m_253186_(2.633102f, 0.0f, -1.508675f), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(1.483333f, KeyframeAnimations.m_253186_(5.438743f, 0.0f, -2.693577f), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(1.5f, KeyframeAnimations.m_253186_(6.481482f, 0.0f, -3.131331f), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(1.516667f, KeyframeAnimations.m_253186_(6.984096f, 0.0f, -3.337361f), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(1.533333f, KeyframeAnimations.m_253186_(6.877573f, 0.0f, -3.282097f), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(1.55f, KeyframeAnimations.m_253186_(6.42296f, 0.0f, -3.077421f), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(1.566667f, KeyframeAnimations.m_253186_(5.707134f, 0.0f, -2.760575f), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(1.583333f, KeyframeAnimations.m_253186_(4.809251f, 0.0f, -2.365488f), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(1.6f, KeyframeAnimations.m_253186_(3.808467f, 0.0f, -1.926093f), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(1.633333f, KeyframeAnimations.m_253186_(1.814815f, 0.0f, -1.050097f), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(1.65f, KeyframeAnimations.m_253186_(0.980256f, 0.0f, -0.681359f), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(1.666667f, KeyframeAnimations.m_253186_(0.359417f, 0.0f, -0.404036f), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(1.683333f, KeyframeAnimations.m_253186_(0.031451f, 0.0f, -0.252058f), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(1.7f, KeyframeAnimations.m_253186_(0.0f, 0.0f, -0.226995f), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(1.85f, KeyframeAnimations.m_253186_(0.0f, 0.0f, -0.116723f), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(2.433333f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.31466f), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(2.8f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.475528f), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(3.15f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.486185f), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(3.4f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.404508f), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(3.65f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.261249f), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(3.8f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.154508f), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(4.0f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                        }));
    }

    /**
     * Mirrors addIdleEarLRotation. The two arrays list the same thirty-three times, with equal X
     * and negated Z at each.
     */
    private static void addIdleEarRRotation(AnimationDefinition.Builder b) {
        // The flick's X is not negated, so both ears lift the same way between 1.4 and 1.7 s. Its
        // Z, by contrast, goes opposite ways: 3.337361 here against -3.337361 on the left at
        // 1.516667 s. The simplest way to keep the pair consistent is to edit the left array and
        // copy it here, flipping only the sign of each Z.
        b.m_232279_("ear_r",
                new AnimationChannel(AnimationChannel.Targets.f_232251_,
                        new Keyframe[]{
                                new Keyframe(0.0f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(0.25f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.191342f), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(0.35f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.261249f), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(0.6f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.404508f), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(0.85f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.486185f), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(1.0f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.5f), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(1.15f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.486185f), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(1.4f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.404508f), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(1.416667f, KeyframeAnimations.m_253186_(0.367584f, 0.0f, 0.554213f), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(1.433333f, KeyframeAnimations.m_253186_(1.320302f, 0.0f, 0.954417f), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(1.45f, KeyframeAnimations.m_253186_(2.633102f, 0.0f, 1.508675f), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(1.483333f, KeyframeAnimations.m_253186_(5.438743f, 0.0f, 2.693577f), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(1.5f, KeyframeAnimations.m_253186_(6.481482f, 0.0f, 3.131331f), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(1.516667f, KeyframeAnimations.m_253186_(6.984096f, 0.0f, 3.337361f), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(1.533333f, KeyframeAnimations.m_253186_(6.877573f, 0.0f, 3.282097f), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(1.55f, KeyframeAnimations.m_253186_(6.42296f, 0.0f, 3.077421f), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(1.566667f, KeyframeAnimations.m_253186_(5.707134f, 0.0f, 2.760575f), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(1.583333f, KeyframeAnimations.m_253186_(4.809251f, 0.0f, 2.365488f), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(1.6f, KeyframeAnimations.m_253186_(3.808467f, 0.0f, 1.926093f), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(1.633333f, KeyframeAnimations.m_253186_(1.814815f, 0.0f, 1.050097f), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(1.65f, KeyframeAnimations.m_253186_(0.980256f, 0.0f, 0.681359f), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(1.666667f, KeyframeAnimations.m_253186_(0.359417f, 0.0f, 0.404036f), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(1.683333f, KeyframeAnimations.m_253186_(0.031451f, 0.0f, 0.252058f), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(1.7f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.226995f), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(1.85f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.116723f), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(2.433333f, KeyframeAnimations.m_253186_(0.0f, 0.0f, -0.31466f), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(2.8f, KeyframeAnimations.m_253186_(0.0f, 0.0f, -0.475528f), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(3.15f, KeyframeAnimations.m_253186_(0.0f, 0.0f, -0.486185f), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(3.4f, KeyframeAnimations.m_253186_(0.0f, 0.0f, -0.404508f), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(3.65f, KeyframeAnimations.m_253186_(0.0f, 0.0f, -0.261249f), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(3.8f, KeyframeAnimations.m_253186_(0.0f, 0.0f, -0.154508f), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(4.0f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                        }));
    }

    // ==================== 四肢（左侧） ====================

    private static void addIdleFrontLegLRotation(AnimationDefinition.Builder b) {
        // Only X moves; Y and Z are 0. The minimum, 0.77436, sits at 1.0 s, and the keys around it
        // are symmetric: 0.778644 at both 0.95 and 1.05 s, and 0.79146 at both 0.9 and 1.1 s. The
        // largest listed value is 3.26807 at 3.1 s. The 0.0 and 4.0 s keys are both 2.089489,
        // between those extremes, so the seam falls mid-swing rather than at a turning point. Keys
        // are 0.05 s apart from 0.65 to 1.15 s but sparse elsewhere, with none between 2.05 and
        // 2.45 s.
        b.m_232279_("front_leg_l",
                new AnimationChannel(AnimationChannel.Targets.f_232251_,
                        new Keyframe[]{
                                new Keyframe(0.0f, KeyframeAnimations.m_253186_(2.089489f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(0.35f, KeyframeAnimations.m_253186_(1.420031f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(0.65f, KeyframeAnimations.m_253186_(0.9774f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(0.7f, KeyframeAnimations.m_253186_(0.924876f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(0.75f, KeyframeAnimations.m_253186_(0.879684f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(0.8f, KeyframeAnimations.m_253186_(0.84219f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(0.85f, KeyframeAnimations.m_253186_(0.812701f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(0.9f, KeyframeAnimations.m_253186_(0.79146f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(0.95f, KeyframeAnimations.m_253186_(0.778644f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(1.0f, KeyframeAnimations.m_253186_(0.77436f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(1.05f, KeyframeAnimations.m_253186_(0.778644f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(1.1f, KeyframeAnimations.m_253186_(0.79146f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(1.15f, KeyframeAnimations.m_253186_(0.812701f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(1.366667f, KeyframeAnimations.m_253186_(0.996467f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(1.55f, KeyframeAnimations.m_253186_(1.251753f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(1.6f, KeyframeAnimations.m_253186_(1.333782f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(1.8f, KeyframeAnimations.m_253186_(1.697898f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(2.05f, KeyframeAnimations.m_253186_(2.187031f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(2.45f, KeyframeAnimations.m_253186_(2.87592f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(2.5f, KeyframeAnimations.m_253186_(2.943562f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(2.8f, KeyframeAnimations.m_253186_(3.226131f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(2.85f, KeyframeAnimations.m_253186_(3.250548f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(3.1f, KeyframeAnimations.m_253186_(3.26807f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(3.3f, KeyframeAnimations.m_253186_(3.157106f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(3.5f, KeyframeAnimations.m_253186_(2.943562f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(3.65f, KeyframeAnimations.m_253186_(2.725797f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(3.8f, KeyframeAnimations.m_253186_(2.46951f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(4.0f, KeyframeAnimations.m_253186_(2.089489f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                        }));
    }

    /**
     * Supplies the middle link of the left foreleg chain. Its X is tied to both
     * addIdleFrontLegLRotation and addIdleFrontHoofLRotation, so an edit here has to be matched in
     * the hoof.
     */
    private static void addIdleFrontShinLRotation(AnimationDefinition.Builder b) {
        // This array has thirty-six keys against the leg's twenty-eight. It adds 0.5, 1.4,
        // 2.283333, 2.65, 2.95, 3.2, 3.4, 3.6 and 3.75 s, while the leg's 1.366667 s key has no
        // partner here. The deepest listed value is -6.571912 at 2.95 s, not at the leg's 3.1 s
        // peak, and the shallowest is -1.549529 at 1.0 s. At a shared time such as 1.8 s,
        // -3.399699 sits close to -2 × 1.697898 = -3.395796, off by about 0.004.
        b.m_232279_("front_shin_l",
                new AnimationChannel(AnimationChannel.Targets.f_232251_,
                        new Keyframe[]{
                                new Keyframe(0.0f, KeyframeAnimations.m_253186_(-4.184902f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(0.35f, KeyframeAnimations.m_253186_(-2.842789f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(0.5f, KeyframeAnimations.m_253186_(-2.350944f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(0.65f, KeyframeAnimations.m_253186_(-1.956089f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(0.7f, KeyframeAnimations.m_253186_(-1.850906f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(0.75f, KeyframeAnimations.m_253186_(-1.760412f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(0.8f, KeyframeAnimations.m_253186_(-1.685337f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(0.85f, KeyframeAnimations.m_253186_(-1.626293f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(0.9f, KeyframeAnimations.m_253186_(-1.583765f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(0.95f, KeyframeAnimations.m_253186_(-1.558106f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(1.0f, KeyframeAnimations.m_253186_(-1.549529f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(1.05f, KeyframeAnimations.m_253186_(-1.558106f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(1.1f, KeyframeAnimations.m_253186_(-1.583765f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(1.15f, KeyframeAnimations.m_253186_(-1.626293f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(1.4f, KeyframeAnimations.m_253186_(-2.075125f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(1.55f, KeyframeAnimations.m_253186_(-2.505622f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(1.6f, KeyframeAnimations.m_253186_(-2.669968f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(1.8f, KeyframeAnimations.m_253186_(-3.399699f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(2.05f, KeyframeAnimations.m_253186_(-4.380555f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(2.283333f, KeyframeAnimations.m_253186_(-5.241244f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(2.45f, KeyframeAnimations.m_253186_(-5.76311f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(2.5f, KeyframeAnimations.m_253186_(-5.898933f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(2.65f, KeyframeAnimations.m_253186_(-6.238872f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(2.8f, KeyframeAnimations.m_253186_(-6.466469f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(2.85f, KeyframeAnimations.m_253186_(-6.515521f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(2.95f, KeyframeAnimations.m_253186_(-6.571912f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(3.1f, KeyframeAnimations.m_253186_(-6.550724f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(3.2f, KeyframeAnimations.m_253186_(-6.466469f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(3.3f, KeyframeAnimations.m_253186_(-6.327813f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(3.4f, KeyframeAnimations.m_253186_(-6.137404f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(3.5f, KeyframeAnimations.m_253186_(-5.898933f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(3.6f, KeyframeAnimations.m_253186_(-5.61712f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(3.65f, KeyframeAnimations.m_253186_(-5.461709f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(3.75f, KeyframeAnimations.m_253186_(-5.125911f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(3.8f, KeyframeAnimations.m_253186_(-4.94731f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(4.0f, KeyframeAnimations.m_253186_(-4.184902f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                        }));
    }

    /**
     * Supplies the last link of the left foreleg chain. Its X is set so that leg, shin and hoof
     * cancel at their shared keys.
     */
    private static void addIdleFrontHoofLRotation(AnimationDefinition.Builder b) {
        // Its times match the leg's array key for key, including 1.366667 s, rather than the
        // shin's. A check at 1.0 s: leg 0.77436 plus shin -1.549529 gives -0.775169, and the hoof
        // is 0.775168. At 3.1 s, 3.26807 - 6.550724 = -3.282654 against a hoof of 3.282653. At
        // 2.05 s, 2.187031 - 4.380555 = -2.193524, and the hoof is exactly 2.193524.
        b.m_232279_("front_hoof_l",
                new AnimationChannel(AnimationChannel.Targets.f_232251_,
                        new Keyframe[]{
                                new Keyframe(0.0f, KeyframeAnimations.m_253186_(2.095412f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(0.35f, KeyframeAnimations.m_253186_(1.422757f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(0.65f, KeyframeAnimations.m_253186_(0.978689f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(0.7f, KeyframeAnimations.m_253186_(0.92603f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(0.75f, KeyframeAnimations.m_253186_(0.880728f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(0.8f, KeyframeAnimations.m_253186_(0.843147f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(0.85f, KeyframeAnimations.m_253186_(0.813591f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(0.9f, KeyframeAnimations.m_253186_(0.792304f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(0.95f, KeyframeAnimations.m_253186_(0.779461f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(1.0f, KeyframeAnimations.m_253186_(0.775168f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(1.05f, KeyframeAnimations.m_253186_(0.779461f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(1.1f, KeyframeAnimations.m_253186_(0.792304f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(1.15f, KeyframeAnimations.m_253186_(0.813591f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(1.366667f, KeyframeAnimations.m_253186_(0.997806f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(1.55f, KeyframeAnimations.m_253186_(1.253869f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(1.6f, KeyframeAnimations.m_253186_(1.336186f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(1.8f, KeyframeAnimations.m_253186_(1.701801f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(2.05f, KeyframeAnimations.m_253186_(2.193524f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(2.45f, KeyframeAnimations.m_253186_(2.887189f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(2.5f, KeyframeAnimations.m_253186_(2.955371f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(2.8f, KeyframeAnimations.m_253186_(3.240338f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(2.85f, KeyframeAnimations.m_253186_(3.264973f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(3.1f, KeyframeAnimations.m_253186_(3.282653f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(3.3f, KeyframeAnimations.m_253186_(3.170707f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(3.5f, KeyframeAnimations.m_253186_(2.955371f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(3.65f, KeyframeAnimations.m_253186_(2.735912f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(3.8f, KeyframeAnimations.m_253186_(2.4778f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(4.0f, KeyframeAnimations.m_253186_(2.095412f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                        }));
    }

    /**
     * Supplies the top link of the left hind chain, whose X stays near -41 through the whole
     * cycle.
     */
    private static void addIdleHindLegLRotation(AnimationDefinition.Builder b) {
        // The listed X runs from -40.761665 at 1.0 s, the value nearest zero, to -42.0334 at 3.1
        // s, a span of about 1.27. As with the forelegs, 0.95 and 1.05 s share -40.763702, so the
        // turning point at 1.0 s is symmetric. Shifting the whole offset here changes the pose far
        // more than any of these small differences. Such a shift must also be carried into the
        // shin and hoof to keep the chain's sum near zero.
        b.m_232279_("hind_leg_l",
                new AnimationChannel(AnimationChannel.Targets.f_232251_,
                        new Keyframe[]{
                                new Keyframe(0.0f, KeyframeAnimations.m_253186_(-41.411648f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(0.2f, KeyframeAnimations.m_253186_(-41.21308f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(0.45f, KeyframeAnimations.m_253186_(-40.991985f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(0.85f, KeyframeAnimations.m_253186_(-40.77992f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(0.9f, KeyframeAnimations.m_253186_(-40.769802f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(0.95f, KeyframeAnimations.m_253186_(-40.763702f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(1.0f, KeyframeAnimations.m_253186_(-40.761665f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(1.05f, KeyframeAnimations.m_253186_(-40.763702f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(1.35f, KeyframeAnimations.m_253186_(-40.858818f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(1.4f, KeyframeAnimations.m_253186_(-40.887486f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(1.85f, KeyframeAnimations.m_253186_(-41.261826f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(2.3f, KeyframeAnimations.m_253186_(-41.699825f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(2.4f, KeyframeAnimations.m_253186_(-41.78397f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(2.7f, KeyframeAnimations.m_253186_(-41.973377f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(2.75f, KeyframeAnimations.m_253186_(-41.99381f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(2.85f, KeyframeAnimations.m_253186_(-42.023903f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(3.1f, KeyframeAnimations.m_253186_(-42.0334f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(3.3f, KeyframeAnimations.m_253186_(-41.973377f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(3.5f, KeyframeAnimations.m_253186_(-41.858715f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(3.65f, KeyframeAnimations.m_253186_(-41.742954f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(3.8f, KeyframeAnimations.m_253186_(-41.60825f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(4.0f, KeyframeAnimations.m_253186_(-41.411648f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                        }));
    }

    /**
     * Supplies the middle link of the left hind chain, bent to around 87–90 so that it roughly
     * cancels the leg's -41 and the hoof's -47.
     */
    private static void addIdleHindShinLRotation(AnimationDefinition.Builder b) {
        // X ranges from 87.22172 at 1.0 s to 90.0677 at 3.1 s and crosses 90 between 2.75 and 2.8
        // s (89.97889 to 90.01674). Worked sum at 1.0 s: -40.761665 + 87.22172 - 46.46005 =
        // 0.000005. The keys at 0.4, 0.633333, 1.7, 2.1, 2.2, 2.483333 and 2.8 s are not in the
        // leg's list. Of these, the hoof shares 1.7, 2.1, 2.2 and 2.8 s.
        b.m_232279_("hind_shin_l",
                new AnimationChannel(AnimationChannel.Targets.f_232251_,
                        new Keyframe[]{
                                new Keyframe(0.0f, KeyframeAnimations.m_253186_(88.67462f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(0.2f, KeyframeAnimations.m_253186_(88.2304f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(0.4f, KeyframeAnimations.m_253186_(87.826065f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(0.45f, KeyframeAnimations.m_253186_(87.73616f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(0.633333f, KeyframeAnimations.m_253186_(87.459175f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(0.85f, KeyframeAnimations.m_253186_(87.26247f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(0.9f, KeyframeAnimations.m_253186_(87.239876f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(0.95f, KeyframeAnimations.m_253186_(87.226265f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(1.0f, KeyframeAnimations.m_253186_(87.22172f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(1.05f, KeyframeAnimations.m_253186_(87.226265f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(1.35f, KeyframeAnimations.m_253186_(87.43866f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(1.4f, KeyframeAnimations.m_253186_(87.50269f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(1.7f, KeyframeAnimations.m_253186_(88.02056f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(2.1f, KeyframeAnimations.m_253186_(88.89794f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(2.2f, KeyframeAnimations.m_253186_(89.11478f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(2.483333f, KeyframeAnimations.m_253186_(89.64968f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(2.7f, KeyframeAnimations.m_253186_(89.933075f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(2.75f, KeyframeAnimations.m_253186_(89.97889f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(2.8f, KeyframeAnimations.m_253186_(90.01674f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(2.85f, KeyframeAnimations.m_253186_(90.046394f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(3.1f, KeyframeAnimations.m_253186_(90.0677f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(3.3f, KeyframeAnimations.m_253186_(89.933075f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(3.5f, KeyframeAnimations.m_253186_(89.67597f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(3.65f, KeyframeAnimations.m_253186_(89.41653f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(3.8f, KeyframeAnimations.m_253186_(89.11478f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(4.0f, KeyframeAnimations.m_253186_(88.67462f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                        }));
    }

    /**
     * Supplies the bottom link of the left hind chain, around -47, balancing the leg and shin.
     */
    private static void addIdleHindHoofLRotation(AnimationDefinition.Builder b) {
        // The hoof's times are the shin's minus 0.4, 0.633333 and 2.483333 s. The three-way sum is
        // near zero wherever all three list a time. At 0.0 s, -41.411648 + 88.67462 - 47.262978 =
        // -0.000006, and at 3.5 s, -41.858715 + 89.67597 - 47.81726 = -0.000005. The hoof is most
        // negative, -48.0343, at 3.1 s, the same moment the shin is largest.
        b.m_232279_("hind_hoof_l",
                new AnimationChannel(AnimationChannel.Targets.f_232251_,
                        new Keyframe[]{
                                new Keyframe(0.0f, KeyframeAnimations.m_253186_(-47.262978f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(0.2f, KeyframeAnimations.m_253186_(-47.01732f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(0.45f, KeyframeAnimations.m_253186_(-46.74417f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(0.85f, KeyframeAnimations.m_253186_(-46.48255f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(0.9f, KeyframeAnimations.m_253186_(-46.470078f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(0.95f, KeyframeAnimations.m_253186_(-46.46256f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(1.0f, KeyframeAnimations.m_253186_(-46.46005f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(1.05f, KeyframeAnimations.m_253186_(-46.46256f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(1.35f, KeyframeAnimations.m_253186_(-46.57984f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(1.4f, KeyframeAnimations.m_253186_(-46.615204f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(1.7f, KeyframeAnimations.m_253186_(-46.901325f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(2.1f, KeyframeAnimations.m_253186_(-47.386528f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(2.2f, KeyframeAnimations.m_253186_(-47.506523f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(2.7f, KeyframeAnimations.m_253186_(-47.959694f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(2.75f, KeyframeAnimations.m_253186_(-47.985085f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(2.8f, KeyframeAnimations.m_253186_(-48.006054f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(2.85f, KeyframeAnimations.m_253186_(-48.02249f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(3.1f, KeyframeAnimations.m_253186_(-48.0343f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(3.3f, KeyframeAnimations.m_253186_(-47.959694f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(3.5f, KeyframeAnimations.m_253186_(-47.81726f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(3.65f, KeyframeAnimations.m_253186_(-47.673573f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(3.8f, KeyframeAnimations.m_253186_(-47.506523f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(4.0f, KeyframeAnimations.m_253186_(-47.262978f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                        }));
    }

    // ==================== 四肢（右侧） ====================

    private static void addIdleFrontLegRRotation(AnimationDefinition.Builder b) {
        // A line-for-line copy of the left foreleg's array, not a mirror. It has the same
        // twenty-eight times and the same X values, with Y and Z 0. The zero-sum relation with
        // front_shin_r and front_hoof_r therefore holds exactly as on the left: at 0.35 s, for
        // example, 1.420031 - 2.842789 + 1.422757 ≈ 0.
        b.m_232279_("front_leg_r",
                new AnimationChannel(AnimationChannel.Targets.f_232251_,
                        new Keyframe[]{
                                new Keyframe(0.0f, KeyframeAnimations.m_253186_(2.089489f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(0.35f, KeyframeAnimations.m_253186_(1.420031f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(0.65f, KeyframeAnimations.m_253186_(0.9774f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(0.7f, KeyframeAnimations.m_253186_(0.924876f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(0.75f, KeyframeAnimations.m_253186_(0.879684f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(0.8f, KeyframeAnimations.m_253186_(0.84219f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(0.85f, KeyframeAnimations.m_253186_(0.812701f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(0.9f, KeyframeAnimations.m_253186_(0.79146f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(0.95f, KeyframeAnimations.m_253186_(0.778644f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(1.0f, KeyframeAnimations.m_253186_(0.77436f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(1.05f, KeyframeAnimations.m_253186_(0.778644f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(1.1f, KeyframeAnimations.m_253186_(0.79146f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(1.15f, KeyframeAnimations.m_253186_(0.812701f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(1.366667f, KeyframeAnimations.m_253186_(0.996467f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(1.55f, KeyframeAnimations.m_253186_(1.251753f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(1.6f, KeyframeAnimations.m_253186_(1.333782f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(1.8f, KeyframeAnimations.m_253186_(1.697898f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(2.05f, KeyframeAnimations.m_253186_(2.187031f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(2.45f, KeyframeAnimations.m_253186_(2.87592f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(2.5f, KeyframeAnimations.m_253186_(2.943562f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(2.8f, KeyframeAnimations.m_253186_(3.226131f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(2.85f, KeyframeAnimations.m_253186_(3.250548f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(3.1f, KeyframeAnimations.m_253186_(3.26807f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(3.3f, KeyframeAnimations.m_253186_(3.157106f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(3.5f, KeyframeAnimations.m_253186_(2.943562f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(3.65f, KeyframeAnimations.m_253186_(2.725797f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(3.8f, KeyframeAnimations.m_253186_(2.46951f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(4.0f, KeyframeAnimations.m_253186_(2.089489f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                        }));
    }

    /**
     * Supplies the right foreleg's middle link, using the same data as the left shin.
     */
    private static void addIdleFrontShinRRotation(AnimationDefinition.Builder b) {
        // Same thirty-six keys and values as front_shin_l; for example, -6.571912 at 2.95 s and
        // -1.549529 at 1.0 s appear in both. Nothing here is read from the left side at run time.
        // A change to the left chain therefore shows up on this side only after these literals are
        // edited too.
        b.m_232279_("front_shin_r",
                new AnimationChannel(AnimationChannel.Targets.f_232251_,
                        new Keyframe[]{
                                new Keyframe(0.0f, KeyframeAnimations.m_253186_(-4.184902f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(0.35f, KeyframeAnimations.m_253186_(-2.842789f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(0.5f, KeyframeAnimations.m_253186_(-2.350944f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(0.65f, KeyframeAnimations.m_253186_(-1.956089f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(0.7f, KeyframeAnimations.m_253186_(-1.850906f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(0.75f, KeyframeAnimations.m_253186_(-1.760412f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(0.8f, KeyframeAnimations.m_253186_(-1.685337f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(0.85f, KeyframeAnimations.m_253186_(-1.626293f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(0.9f, KeyframeAnimations.m_253186_(-1.583765f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(0.95f, KeyframeAnimations.m_253186_(-1.558106f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(1.0f, KeyframeAnimations.m_253186_(-1.549529f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(1.05f, KeyframeAnimations.m_253186_(-1.558106f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(1.1f, KeyframeAnimations.m_253186_(-1.583765f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(1.15f, KeyframeAnimations.m_253186_(-1.626293f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(1.4f, KeyframeAnimations.m_253186_(-2.075125f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(1.55f, KeyframeAnimations.m_253186_(-2.505622f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(1.6f, KeyframeAnimations.m_253186_(-2.669968f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(1.8f, KeyframeAnimations.m_253186_(-3.399699f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(2.05f, KeyframeAnimations.m_253186_(-4.380555f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(2.283333f, KeyframeAnimations.m_253186_(-5.241244f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(2.45f, KeyframeAnimations.m_253186_(-5.76311f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(2.5f, KeyframeAnimations.m_253186_(-5.898933f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(2.65f, KeyframeAnimations.m_253186_(-6.238872f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(2.8f, KeyframeAnimations.m_253186_(-6.466469f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(2.85f, KeyframeAnimations.m_253186_(-6.515521f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(2.95f, KeyframeAnimations.m_253186_(-6.571912f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(3.1f, KeyframeAnimations.m_253186_(-6.550724f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(3.2f, KeyframeAnimations.m_253186_(-6.466469f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(3.3f, KeyframeAnimations.m_253186_(-6.327813f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(3.4f, KeyframeAnimations.m_253186_(-6.137404f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(3.5f, KeyframeAnimations.m_253186_(-5.898933f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(3.6f, KeyframeAnimations.m_253186_(-5.61712f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(3.65f, KeyframeAnimations.m_253186_(-5.461709f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(3.75f, KeyframeAnimations.m_253186_(-5.125911f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(3.8f, KeyframeAnimations.m_253186_(-4.94731f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(4.0f, KeyframeAnimations.m_253186_(-4.184902f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                        }));
    }

    /**
     * Supplies the right foreleg's last link, again copied from the left.
     */
    private static void addIdleFrontHoofRRotation(AnimationDefinition.Builder b) {
        // Matches front_hoof_l key for key, so at 2.8 s the right chain sums to 3.226131 -
        // 6.466469 + 3.240338 = 0.0, just as the left does. If the right legs are ever given
        // values different from the left, recompute this hoof from the new leg and shin numbers
        // rather than copying it.
        b.m_232279_("front_hoof_r",
                new AnimationChannel(AnimationChannel.Targets.f_232251_,
                        new Keyframe[]{
                                new Keyframe(0.0f, KeyframeAnimations.m_253186_(2.095412f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(0.35f, KeyframeAnimations.m_253186_(1.422757f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(0.65f, KeyframeAnimations.m_253186_(0.978689f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(0.7f, KeyframeAnimations.m_253186_(0.92603f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(0.75f, KeyframeAnimations.m_253186_(0.880728f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(0.8f, KeyframeAnimations.m_253186_(0.843147f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(0.85f, KeyframeAnimations.m_253186_(0.813591f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(0.9f, KeyframeAnimations.m_253186_(0.792304f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(0.95f, KeyframeAnimations.m_253186_(0.779461f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(1.0f, KeyframeAnimations.m_253186_(0.775168f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(1.05f, KeyframeAnimations.m_253186_(0.779461f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(1.1f, KeyframeAnimations.m_253186_(0.792304f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(1.15f, KeyframeAnimations.m_253186_(0.813591f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(1.366667f, KeyframeAnimations.m_253186_(0.997806f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(1.55f, KeyframeAnimations.m_253186_(1.253869f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(1.6f, KeyframeAnimations.m_253186_(1.336186f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(1.8f, KeyframeAnimations.m_253186_(1.701801f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(2.05f, KeyframeAnimations.m_253186_(2.193524f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(2.45f, KeyframeAnimations.m_253186_(2.887189f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(2.5f, KeyframeAnimations.m_253186_(2.955371f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(2.8f, KeyframeAnimations.m_253186_(3.240338f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(2.85f, KeyframeAnimations.m_253186_(3.264973f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(3.1f, KeyframeAnimations.m_253186_(3.282653f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(3.3f, KeyframeAnimations.m_253186_(3.170707f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(3.5f, KeyframeAnimations.m_253186_(2.955371f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(3.65f, KeyframeAnimations.m_253186_(2.735912f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(3.8f, KeyframeAnimations.m_253186_(2.4778f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(4.0f, KeyframeAnimations.m_253186_(2.095412f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                        }));
    }

    /**
     * Supplies the right hind chain's top link, identical to the left.
     */
    private static void addIdleHindLegRRotation(AnimationDefinition.Builder b) {
        // Its twenty-two keys and X values are those of hind_leg_l, running from -41.411648 at 0.0
        // and 4.0 s to -42.0334 at 3.1 s. Both hind legs therefore hold the same pose throughout,
        // with no time offset between the two sides.
        b.m_232279_("hind_leg_r",
                new AnimationChannel(AnimationChannel.Targets.f_232251_,
                        new Keyframe[]{
                                new Keyframe(0.0f, KeyframeAnimations.m_253186_(-41.411648f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(0.2f, KeyframeAnimations.m_253186_(-41.21308f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(0.45f, KeyframeAnimations.m_253186_(-40.991985f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(0.85f, KeyframeAnimations.m_253186_(-40.77992f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(0.9f, KeyframeAnimations.m_253186_(-40.769802f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(0.95f, KeyframeAnimations.m_253186_(-40.763702f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(1.0f, KeyframeAnimations.m_253186_(-40.761665f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(1.05f, KeyframeAnimations.m_253186_(-40.763702f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(1.35f, KeyframeAnimations.m_253186_(-40.858818f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(1.4f, KeyframeAnimations.m_253186_(-40.887486f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(1.85f, KeyframeAnimations.m_253186_(-41.261826f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(2.3f, KeyframeAnimations.m_253186_(-41.699825f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(2.4f, KeyframeAnimations.m_253186_(-41.78397f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(2.7f, KeyframeAnimations.m_253186_(-41.973377f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(2.75f, KeyframeAnimations.m_253186_(-41.99381f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(2.85f, KeyframeAnimations.m_253186_(-42.023903f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(3.1f, KeyframeAnimations.m_253186_(-42.0334f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(3.3f, KeyframeAnimations.m_253186_(-41.973377f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(3.5f, KeyframeAnimations.m_253186_(-41.858715f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(3.65f, KeyframeAnimations.m_253186_(-41.742954f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(3.8f, KeyframeAnimations.m_253186_(-41.60825f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(4.0f, KeyframeAnimations.m_253186_(-41.411648f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                        }));
    }

    /**
     * Supplies the right hind chain's middle link, copied from the left.
     */
    private static void addIdleHindShinRRotation(AnimationDefinition.Builder b) {
        // Same twenty-six keys as hind_shin_l, including the crossing above 90 between 2.75 and
        // 2.8 s. The first and last keys both repeat 88.67462, so the seam matches. The 2.8 s key
        // has a partner in the right hoof but not in the right leg, exactly as on the left.
        b.m_232279_("hind_shin_r",
                new AnimationChannel(AnimationChannel.Targets.f_232251_,
                        new Keyframe[]{
                                new Keyframe(0.0f, KeyframeAnimations.m_253186_(88.67462f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(0.2f, KeyframeAnimations.m_253186_(88.2304f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(0.4f, KeyframeAnimations.m_253186_(87.826065f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(0.45f, KeyframeAnimations.m_253186_(87.73616f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(0.633333f, KeyframeAnimations.m_253186_(87.459175f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(0.85f, KeyframeAnimations.m_253186_(87.26247f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(0.9f, KeyframeAnimations.m_253186_(87.239876f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(0.95f, KeyframeAnimations.m_253186_(87.226265f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(1.0f, KeyframeAnimations.m_253186_(87.22172f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(1.05f, KeyframeAnimations.m_253186_(87.226265f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(1.35f, KeyframeAnimations.m_253186_(87.43866f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(1.4f, KeyframeAnimations.m_253186_(87.50269f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(1.7f, KeyframeAnimations.m_253186_(88.02056f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(2.1f, KeyframeAnimations.m_253186_(88.89794f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(2.2f, KeyframeAnimations.m_253186_(89.11478f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(2.483333f, KeyframeAnimations.m_253186_(89.64968f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(2.7f, KeyframeAnimations.m_253186_(89.933075f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(2.75f, KeyframeAnimations.m_253186_(89.97889f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(2.8f, KeyframeAnimations.m_253186_(90.01674f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(2.85f, KeyframeAnimations.m_253186_(90.046394f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(3.1f, KeyframeAnimations.m_253186_(90.0677f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(3.3f, KeyframeAnimations.m_253186_(89.933075f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(3.5f, KeyframeAnimations.m_253186_(89.67597f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(3.65f, KeyframeAnimations.m_253186_(89.41653f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(3.8f, KeyframeAnimations.m_253186_(89.11478f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(4.0f, KeyframeAnimations.m_253186_(88.67462f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                        }));
    }

    /**
     * Supplies the right hind chain's bottom link, copied from the left.
     */
    private static void addIdleHindHoofRRotation(AnimationDefinition.Builder b) {
        // Same twenty-three keys as hind_hoof_l. Worked sum at 2.75 s for the right hind chain:
        // -41.99381 + 89.97889 - 47.985085 = -0.000005.
        b.m_232279_("hind_hoof_r",
                new AnimationChannel(AnimationChannel.Targets.f_232251_,
                        new Keyframe[]{
                                new Keyframe(0.0f, KeyframeAnimations.m_253186_(-47.262978f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(0.2f, KeyframeAnimations.m_253186_(-47.01732f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(0.45f, KeyframeAnimations.m_253186_(-46.74417f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(0.85f, KeyframeAnimations.m_253186_(-46.48255f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(0.9f, KeyframeAnimations.m_253186_(-46.470078f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(0.95f, KeyframeAnimations.m_253186_(-46.46256f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(1.0f, KeyframeAnimations.m_253186_(-46.46005f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(1.05f, KeyframeAnimations.m_253186_(-46.46256f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(1.35f, KeyframeAnimations.m_253186_(-46.57984f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(1.4f, KeyframeAnimations.m_253186_(-46.615204f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(1.7f, KeyframeAnimations.m_253186_(-46.901325f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(2.1f, KeyframeAnimations.m_253186_(-47.386528f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(2.2f, KeyframeAnimations.m_253186_(-47.506523f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(2.7f, KeyframeAnimations.m_253186_(-47.959694f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(2.75f, KeyframeAnimations.m_253186_(-47.985085f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(2.8f, KeyframeAnimations.m_253186_(-48.006054f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(2.85f, KeyframeAnimations.m_253186_(-48.02249f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(3.1f, KeyframeAnimations.m_253186_(-48.0343f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(3.3f, KeyframeAnimations.m_253186_(-47.959694f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(3.5f, KeyframeAnimations.m_253186_(-47.81726f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(3.65f, KeyframeAnimations.m_253186_(-47.673573f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(3.8f, KeyframeAnimations.m_253186_(-47.506523f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(4.0f, KeyframeAnimations.m_253186_(-47.262978f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                        }));
    }

    // ==================== 尾巴 ====================

    private static void addIdleTail1Rotation(AnimationDefinition.Builder b) {
        // Both X and Y move here. Y reaches -3.398594 at 1.3 s and 3.398594 at 3.3 s, while X
        // peaks a little earlier, at -0.549945 at 1.2 s and 0.549945 at 3.2 s. Where both times
        // are listed, the value two seconds later is the negation of the earlier one: (-0.536568,
        // -3.102475) at 1.05 s becomes (0.536568, 3.102475) at 3.05 s. Near the positive peak,
        // keys run every 0.05 s from 2.7 to 3.05 s and from 3.15 to 3.45 s. Near the negative peak
        // they are mostly 0.1 s apart.
        b.m_232279_("tail_1",
                new AnimationChannel(AnimationChannel.Targets.f_232251_,
                        new Keyframe[]{
                                new Keyframe(0.0f, KeyframeAnimations.m_253186_(0.162536f, 1.630047f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(0.1f, KeyframeAnimations.m_253186_(0.078339f, 1.143212f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(0.15f, KeyframeAnimations.m_253186_(0.035385f, 0.888459f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(0.45f, KeyframeAnimations.m_253186_(-0.217649f, -0.698313f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(0.7f, KeyframeAnimations.m_253186_(-0.394376f, -1.918542f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(0.85f, KeyframeAnimations.m_253186_(-0.472974f, -2.520812f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(0.95f, KeyframeAnimations.m_253186_(-0.511063f, -2.846691f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(1.05f, KeyframeAnimations.m_253186_(-0.536568f, -3.102475f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(1.1f, KeyframeAnimations.m_253186_(-0.544392f, -3.202041f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(1.2f, KeyframeAnimations.m_253186_(-0.549945f, -3.341456f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(1.3f, KeyframeAnimations.m_253186_(-0.541956f, -3.398594f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(1.4f, KeyframeAnimations.m_253186_(-0.520622f, -3.372047f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(1.5f, KeyframeAnimations.m_253186_(-0.486469f, -3.262469f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(1.65f, KeyframeAnimations.m_253186_(-0.413124f, -2.948864f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(1.75f, KeyframeAnimations.m_253186_(-0.351239f, -2.64781f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(1.9f, KeyframeAnimations.m_253186_(-0.242731f, -2.076744f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(2.05f, KeyframeAnimations.m_253186_(-0.12081f, -1.390917f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(2.25f, KeyframeAnimations.m_253186_(0.050911f, -0.364123f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(2.516667f, KeyframeAnimations.m_253186_(0.269255f, 1.042308f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(2.7f, KeyframeAnimations.m_253186_(0.394376f, 1.918542f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(2.75f, KeyframeAnimations.m_253186_(0.423239f, 2.132862f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(2.8f, KeyframeAnimations.m_253186_(0.449492f, 2.334032f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(2.85f, KeyframeAnimations.m_253186_(0.472974f, 2.520812f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(2.9f, KeyframeAnimations.m_253186_(0.49354f, 2.69205f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(2.95f, KeyframeAnimations.m_253186_(0.511063f, 2.846691f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(3.0f, KeyframeAnimations.m_253186_(0.525435f, 2.983781f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(3.05f, KeyframeAnimations.m_253186_(0.536568f, 3.102475f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(3.15f, KeyframeAnimations.m_253186_(0.548861f, 3.281865f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(3.2f, KeyframeAnimations.m_253186_(0.549945f, 3.341456f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(3.25f, KeyframeAnimations.m_253186_(0.547639f, 3.380446f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(3.3f, KeyframeAnimations.m_253186_(0.541956f, 3.398594f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(3.35f, KeyframeAnimations.m_253186_(0.532932f, 3.395788f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(3.4f, KeyframeAnimations.m_253186_(0.520622f, 3.372047f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(3.45f, KeyframeAnimations.m_253186_(0.505103f, 3.327515f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(3.6f, KeyframeAnimations.m_253186_(0.440337f, 3.072558f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(3.65f, KeyframeAnimations.m_253186_(0.413124f, 2.948864f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(3.75f, KeyframeAnimations.m_253186_(0.351239f, 2.64781f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(3.8f, KeyframeAnimations.m_253186_(0.316949f, 2.472306f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(3.9f, KeyframeAnimations.m_253186_(0.242731f, 2.076744f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(4.0f, KeyframeAnimations.m_253186_(0.162536f, 1.630047f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                        }));
    }

    /**
     * Supplies the second tail segment, with a wider Y swing than tail_1 and a later peak.
     */
    private static void addIdleTail2Rotation(AnimationDefinition.Builder b) {
        // Y reaches -4.399028 at 1.65 s and 4.399028 at 3.65 s. The 0.0 s value (0.310553,
        // 3.702472) reappears negated at 2.0 s as (-0.310553, -3.702472). X tops out at 0.549779
        // at 3.4 s, again ahead of Y, by 0.25 s here against 0.1 s in tail_1. The widest gap, 0.55
        // to 0.95 s, crosses the steep middle of the swing, and it is matched by 2.5 to 2.9 s in
        // the other half.
        b.m_232279_("tail_2",
                new AnimationChannel(AnimationChannel.Targets.f_232251_,
                        new Keyframe[]{
                                new Keyframe(0.0f, KeyframeAnimations.m_253186_(0.310553f, 3.702472f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(0.1f, KeyframeAnimations.m_253186_(0.235719f, 3.284992f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(0.15f, KeyframeAnimations.m_253186_(0.196004f, 3.045196f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(0.25f, KeyframeAnimations.m_253186_(0.113201f, 2.510874f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(0.3f, KeyframeAnimations.m_253186_(0.070623f, 2.219642f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(0.55f, KeyframeAnimations.m_253186_(-0.143486f, 0.596827f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(0.95f, KeyframeAnimations.m_253186_(-0.428169f, -2.079509f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(1.05f, KeyframeAnimations.m_253186_(-0.476901f, -2.660494f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(1.2f, KeyframeAnimations.m_253186_(-0.527684f, -3.405102f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(1.3f, KeyframeAnimations.m_253186_(-0.545447f, -3.799104f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(1.45f, KeyframeAnimations.m_253186_(-0.546863f, -4.2123f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(1.55f, KeyframeAnimations.m_253186_(-0.530954f, -4.359335f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(1.65f, KeyframeAnimations.m_253186_(-0.50197f, -4.399028f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(1.75f, KeyframeAnimations.m_253186_(-0.460627f, -4.330403f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(1.85f, KeyframeAnimations.m_253186_(-0.407942f, -4.155149f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(1.9f, KeyframeAnimations.m_253186_(-0.377741f, -4.028785f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(2.0f, KeyframeAnimations.m_253186_(-0.310553f, -3.702472f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(2.1f, KeyframeAnimations.m_253186_(-0.235719f, -3.284992f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(2.15f, KeyframeAnimations.m_253186_(-0.196004f, -3.045196f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(2.25f, KeyframeAnimations.m_253186_(-0.113201f, -2.510874f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(2.35f, KeyframeAnimations.m_253186_(-0.02761f, -1.914725f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(2.5f, KeyframeAnimations.m_253186_(0.101386f, -0.937017f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(2.9f, KeyframeAnimations.m_253186_(0.399765f, 1.768867f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(2.95f, KeyframeAnimations.m_253186_(0.428169f, 2.079509f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(3.15f, KeyframeAnimations.m_253186_(0.51389f, 3.175969f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(3.2f, KeyframeAnimations.m_253186_(0.527684f, 3.405102f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(3.3f, KeyframeAnimations.m_253186_(0.545447f, 3.799104f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(3.35f, KeyframeAnimations.m_253186_(0.549307f, 3.961544f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(3.4f, KeyframeAnimations.m_253186_(0.549779f, 4.099559f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(3.45f, KeyframeAnimations.m_253186_(0.546863f, 4.2123f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(3.6f, KeyframeAnimations.m_253186_(0.518059f, 4.392723f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(3.65f, KeyframeAnimations.m_253186_(0.50197f, 4.399028f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(3.7f, KeyframeAnimations.m_253186_(0.482787f, 4.378212f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(3.85f, KeyframeAnimations.m_253186_(0.407942f, 4.155149f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(3.9f, KeyframeAnimations.m_253186_(0.377741f, 4.028785f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(3.95f, KeyframeAnimations.m_253186_(0.345211f, 3.877582f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(4.0f, KeyframeAnimations.m_253186_(0.310553f, 3.702472f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                        }));
    }

    /**
     * Supplies the third tail segment, swinging about ±5.4 in Y.
     */
    private static void addIdleTail3Rotation(AnimationDefinition.Builder b) {
        // The Y extremes are -5.399838 at 1.95 s and 5.399838 at 3.95 s. The shared 0.0 s and 4.0
        // s value, 5.386473, therefore sits just past the positive peak, placing the seam near a
        // turning point. The 0.0 s and 2.0 s keys are exact negatives: (0.43083, 5.386473) and
        // (-0.43083, -5.386473). X peaks at 0.549504 at 3.6 s, about 0.35 s before Y. The widest
        // gaps, 0.65 to 1.05 s and 2.65 to 3.05 s, span the zero crossings.
        b.m_232279_("tail_3",
                new AnimationChannel(AnimationChannel.Targets.f_232251_,
                        new Keyframe[]{
                                new Keyframe(0.0f, KeyframeAnimations.m_253186_(0.43083f, 5.386473f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(0.05f, KeyframeAnimations.m_253186_(0.402678f, 5.339898f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(0.2f, KeyframeAnimations.m_253186_(0.304095f, 5.004802f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(0.25f, KeyframeAnimations.m_253186_(0.267201f, 4.830274f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(0.35f, KeyframeAnimations.m_253186_(0.188708f, 4.393139f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(0.45f, KeyframeAnimations.m_253186_(0.105569f, 3.847829f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(0.5f, KeyframeAnimations.m_253186_(0.062893f, 3.53871f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(0.6f, KeyframeAnimations.m_253186_(-0.023356f, 2.85706f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(0.65f, KeyframeAnimations.m_253186_(-0.066397f, 2.488732f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(1.05f, KeyframeAnimations.m_253186_(-0.374634f, -0.803421f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(1.15f, KeyframeAnimations.m_253186_(-0.433014f, -1.628874f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(1.25f, KeyframeAnimations.m_253186_(-0.480732f, -2.414218f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(1.35f, KeyframeAnimations.m_253186_(-0.516613f, -3.140117f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(1.45f, KeyframeAnimations.m_253186_(-0.539773f, -3.788695f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(1.5f, KeyframeAnimations.m_253186_(-0.546392f, -4.078913f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(1.6f, KeyframeAnimations.m_253186_(-0.549504f, -4.582271f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(1.65f, KeyframeAnimations.m_253186_(-0.545978f, -4.792308f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(1.8f, KeyframeAnimations.m_253186_(-0.515392f, -5.240879f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(1.85f, KeyframeAnimations.m_253186_(-0.498738f, -5.326816f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(1.9f, KeyframeAnimations.m_253186_(-0.479008f, -5.379912f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(1.95f, KeyframeAnimations.m_253186_(-0.456326f, -5.399838f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(2.0f, KeyframeAnimations.m_253186_(-0.43083f, -5.386473f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(2.1f, KeyframeAnimations.m_253186_(-0.372043f, -5.260402f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(2.2f, KeyframeAnimations.m_253186_(-0.304095f, -5.004802f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(2.3f, KeyframeAnimations.m_253186_(-0.228659f, -4.625967f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(2.4f, KeyframeAnimations.m_253186_(-0.147593f, -4.133225f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(2.55f, KeyframeAnimations.m_253186_(-0.01983f, -3.207774f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(2.65f, KeyframeAnimations.m_253186_(0.066397f, -2.488732f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(3.05f, KeyframeAnimations.m_253186_(0.374634f, 0.803421f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(3.2f, KeyframeAnimations.m_253186_(0.458286f, 2.027797f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(3.3f, KeyframeAnimations.m_253186_(0.500215f, 2.785755f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(3.4f, KeyframeAnimations.m_253186_(0.529827f, 3.475118f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(3.5f, KeyframeAnimations.m_253186_(0.546392f, 4.078913f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(3.6f, KeyframeAnimations.m_253186_(0.549504f, 4.582271f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(3.65f, KeyframeAnimations.m_253186_(0.545978f, 4.792308f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(3.75f, KeyframeAnimations.m_253186_(0.528869f, 5.12263f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(3.8f, KeyframeAnimations.m_253186_(0.515392f, 5.240879f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(3.95f, KeyframeAnimations.m_253186_(0.456326f, 5.399838f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(4.0f, KeyframeAnimations.m_253186_(0.43083f, 5.386473f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                        }));
    }

    /**
     * Supplies the last tail segment, with the largest swing and the latest peak.
     */
    private static void addIdleTail4Rotation(AnimationDefinition.Builder b) {
        // Y peaks at 6.395736 at 0.25 s and at -6.395736 at 2.25 s. The channel therefore starts
        // at 5.819503, still climbing, and the seam at 4.0 s lies 0.25 s before that peak. Keys
        // come every 0.05 s from 0.0 to 0.6 s and from 2.0 to 2.5 s, the stretch around each peak.
        // Adding 2.0 s negates both axes where both times are listed, as with (0.36627, 6.394347)
        // at 0.3 s and (-0.36627, -6.394347) at 2.3 s. X stays within ±0.549868.
        b.m_232279_("tail_4",
                new AnimationChannel(AnimationChannel.Targets.f_232251_,
                        new Keyframe[]{
                                new Keyframe(0.0f, KeyframeAnimations.m_253186_(0.512621f, 5.819503f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(0.05f, KeyframeAnimations.m_253186_(0.495405f, 6.010527f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(0.1f, KeyframeAnimations.m_253186_(0.475133f, 6.164494f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(0.15f, KeyframeAnimations.m_253186_(0.451933f, 6.280455f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(0.2f, KeyframeAnimations.m_253186_(0.425946f, 6.357694f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(0.25f, KeyframeAnimations.m_253186_(0.397333f, 6.395736f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(0.3f, KeyframeAnimations.m_253186_(0.36627f, 6.394347f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(0.35f, KeyframeAnimations.m_253186_(0.332949f, 6.353534f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(0.4f, KeyframeAnimations.m_253186_(0.297576f, 6.273549f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(0.45f, KeyframeAnimations.m_253186_(0.260367f, 6.154886f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(0.5f, KeyframeAnimations.m_253186_(0.221554f, 5.998276f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(0.55f, KeyframeAnimations.m_253186_(0.181375f, 5.804685f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(0.6f, KeyframeAnimations.m_253186_(0.140077f, 5.575305f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(0.7f, KeyframeAnimations.m_253186_(0.055151f, 5.015052f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(0.75f, KeyframeAnimations.m_253186_(0.012046f, 4.687633f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(0.85f, KeyframeAnimations.m_253186_(-0.074121f, 3.948288f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(0.9f, KeyframeAnimations.m_253186_(-0.116651f, 3.54092f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(1.05f, KeyframeAnimations.m_253186_(-0.238902f, 2.198537f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(1.1f, KeyframeAnimations.m_253186_(-0.277035f, 1.720179f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(1.25f, KeyframeAnimations.m_253186_(-0.380298f, 0.233577f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(1.4f, KeyframeAnimations.m_253186_(-0.462546f, -1.265931f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(1.55f, KeyframeAnimations.m_253186_(-0.519233f, -2.695484f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(1.65f, KeyframeAnimations.m_253186_(-0.541214f, -3.570351f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(1.75f, KeyframeAnimations.m_253186_(-0.549868f, -4.357304f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(1.8f, KeyframeAnimations.m_253186_(-0.549118f, -4.711659f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(1.9f, KeyframeAnimations.m_253186_(-0.537487f, -5.331218f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(2.0f, KeyframeAnimations.m_253186_(-0.512621f, -5.819503f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(2.05f, KeyframeAnimations.m_253186_(-0.495405f, -6.010527f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(2.1f, KeyframeAnimations.m_253186_(-0.475133f, -6.164494f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(2.15f, KeyframeAnimations.m_253186_(-0.451933f, -6.280455f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(2.2f, KeyframeAnimations.m_253186_(-0.425946f, -6.357694f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(2.25f, KeyframeAnimations.m_253186_(-0.397333f, -6.395736f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(2.3f, KeyframeAnimations.m_253186_(-0.36627f, -6.394347f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(2.35f, KeyframeAnimations.m_253186_(-0.332949f, -6.353534f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(2.4f, KeyframeAnimations.m_253186_(-0.297576f, -6.273549f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(2.45f, KeyframeAnimations.m_253186_(-0.260367f, -6.154886f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(2.5f, KeyframeAnimations.m_253186_(-0.221554f, -5.998276f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(2.6f, KeyframeAnimations.m_253186_(-0.140077f, -5.575305f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(2.7f, KeyframeAnimations.m_253186_(-0.055151f, -5.015052f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(2.85f, KeyframeAnimations.m_253186_(0.074121f, -3.948288f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(2.95f, KeyframeAnimations.m_253186_(0.158463f, -3.111723f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(3.05f, KeyframeAnimations.m_253186_(0.238902f, -2.198537f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(3.15f, KeyframeAnimations.m_253186_(0.313459f, -1.231215f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(3.3f, KeyframeAnimations.m_253186_(0.4103f, 0.268946f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(3.45f, KeyframeAnimations.m_253186_(0.484467f, 1.754246f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(3.5f, KeyframeAnimations.m_253186_(0.503402f, 2.231745f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(3.55f, KeyframeAnimations.m_253186_(0.519233f, 2.695484f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(3.6f, KeyframeAnimations.m_253186_(0.531863f, 3.142605f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(3.733333f, KeyframeAnimations.m_253186_(0.549364f, 4.233103f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(3.85f, KeyframeAnimations.m_253186_(0.544983f, 5.036966f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(3.9f, KeyframeAnimations.m_253186_(0.537487f, 5.331218f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(3.95f, KeyframeAnimations.m_253186_(0.526678f, 5.592601f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(4.0f, KeyframeAnimations.m_253186_(0.512621f, 5.819503f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                        }));
    }
}
