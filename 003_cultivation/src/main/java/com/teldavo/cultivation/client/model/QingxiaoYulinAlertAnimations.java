/*
 * Builds one keyframe animation and publishes it once, as the constant ALERT, when the class is
 * first initialised. It covers parts named body, neck, head, mane, ear_l and ear_r, the leg, shin
 * and hoof of four limbs, and tail_1 to tail_4. createAlert opens a builder with a length of 1.8.
 * It then passes that builder through one helper per part name, in a fixed sequence, and each
 * helper adds a single channel of hard-coded keyframes under its name before the builder is
 * finished. The builder is the only state the helpers share, and it lives only inside createAlert.
 * Every channel starts at time 0, ends at 1.8, and ends on exactly the value it started with.
 */
package com.teldavo.cultivation.client.model;

import net.minecraft.client.animation.AnimationChannel;
import net.minecraft.client.animation.AnimationDefinition;
import net.minecraft.client.animation.Keyframe;
import net.minecraft.client.animation.KeyframeAnimations;

/**
 * 警戒状态动画（1个动画：alert）。
 */
public final class QingxiaoYulinAlertAnimations {

    /**
     * Private and empty so the class can never be instantiated. Everything it offers is the static
     * ALERT constant and the static helpers that build it, so there is no per-instance state to
     * manage.
     */
    private QingxiaoYulinAlertAnimations() {}

    /** 警戒动画 */
    public static final AnimationDefinition ALERT = createAlert();

    /**
     * Called only from the initialiser of ALERT, since it is private and nothing else here calls
     * it. The animation is therefore built a single time per class load, and every reader of ALERT
     * gets the same definition. It threads one builder through the twenty-two helpers below, each
     * using a part name no other helper uses, so no two channels target the same part. A new part
     * needs a helper of the same shape plus a call here before the build step. A helper that is
     * written but not called here contributes nothing.
     */
    private static AnimationDefinition createAlert() {
        // The 1.8 passed here equals the time of the last keyframe in every channel below, so the
        // clip's length and its data agree. To lengthen or shorten the animation, change this
        // value and the final keyframe times of all twenty-two channels together. Otherwise some
        // channels will end before or after the clip does.
        AnimationDefinition.Builder builder = AnimationDefinition.Builder.m_232275_(1.8f);

        // The body channel is the only one built with Targets.f_232250_ and m_253126_, matching
        // its method name, addAlertBodyPosition. Every other channel uses Targets.f_232251_ with
        // m_253186_. Its keyframes move only the middle component, dropping it to -0.2 and back.
        addAlertBodyPosition(builder);
        // Neck next: its first value tilts to -7 and its second sways from about +5.22 to -4.9
        // before both return to zero. The head channel added after it repeats the pattern with a
        // much wider sway.
        addAlertNeckRotation(builder);
        // Head: same turning times as the neck, but its second value swings to about +15 and -14,
        // nearly three times the neck's range, while its first value peaks at -4 instead of -7.
        addAlertHeadRotation(builder);
        // Mane: a channel that moves only its first value. It starts opposite to the neck, rising
        // to about +0.30 by 0.15, before dropping to about -0.88 and returning to 0.
        addAlertManeRotation(builder);
        // The two ear channels that follow carry identical keyframe lists, so both ears always
        // move in step. Editing one list without the other makes them diverge.
        addAlertEarLRotation(builder);
        // Right ear; kept keyframe-for-keyframe equal to ear_l.
        addAlertEarRRotation(builder);
        // The four limbs are added as three channels each, leg then shin then hoof, left side
        // before right. Within each limb the three first-component values cancel at shared times.
        // For example, at 0.1 the front left values are 1.262286, -2.526725 and 1.264439, which
        // sum to zero.
        addAlertFrontLegLRotation(builder);
        // Front left shin: bends the opposite way to the leg and by about twice as much, holding
        // -4.184902 through the middle of the clip.
        addAlertFrontShinLRotation(builder);
        // Front left hoof: completes the limb, so the three held values 2.089489, -4.184902 and
        // 2.095412 sum to -0.000001.
        addAlertFrontHoofLRotation(builder);
        // Hind limbs differ from the front ones. Their channels start and end at large non-zero
        // values, about -40, 86 and -46, and move only about one to two units during the clip.
        addAlertHindLegLRotation(builder);
        // Hind left shin: starts at 86.42018, which is exactly the leg's 40.40244 plus the hoof's
        // 46.01774.
        addAlertHindShinLRotation(builder);
        // Hind left hoof: completes the left hind limb; it moves in the same direction as the leg
        // while the shin moves the other way.
        addAlertHindHoofLRotation(builder);
        // Right-side limb channels repeat the left-side lists exactly, so each front pair and each
        // hind pair move in unison rather than alternating.
        addAlertFrontLegRRotation(builder);
        // Front right shin; identical to front_shin_l.
        addAlertFrontShinRRotation(builder);
        // Front right hoof; identical to front_hoof_l.
        addAlertFrontHoofRRotation(builder);
        // Hind right leg; identical to hind_leg_l, including its non-zero start and end value.
        addAlertHindLegRRotation(builder);
        // Hind right shin; identical to hind_shin_l.
        addAlertHindShinRRotation(builder);
        // Hind right hoof; identical to hind_hoof_l.
        addAlertHindHoofRRotation(builder);
        // The tail is added from tail_1 outward to tail_4. Each later segment reaches its first
        // peak in the second value a little later and higher: 0.822647 at 0.15, 2.914681 at
        // 0.166667, 5.056168 at 0.183333, and 6.395736 at 0.25.
        addAlertTail1Rotation(builder);
        // Second tail segment; larger swing than tail_1, with its low point later.
        addAlertTail2Rotation(builder);
        // Third tail segment; its low point lands just after 1.55.
        addAlertTail3Rotation(builder);
        // Last tail segment; largest early swing and latest zero crossing.
        addAlertTail4Rotation(builder);

        // Finishes the builder into the AnimationDefinition stored in ALERT. The builder is
        // neither returned nor kept, so nothing can add channels to it after this point.
        return builder.m_232282_();
    }

    /**
     * Moves the body on its middle component only; the first and third stay 0 in every keyframe.
     * The value falls from 0 to -0.2 over the first 0.183333, which is eleven steps of 1/60. It
     * holds -0.2 until 1.55, then rises back to 0 over the last 0.25. The return is symmetric
     * about 1.675, halfway between 1.55 and 1.8. For example, -0.1296 at 1.65 and -0.0704 at 1.70
     * sum to -0.2, as do -0.1792 at 1.6 and -0.0208 at 1.75.
     */
    private static void addAlertBodyPosition(AnimationDefinition.Builder builder) {
        // The only channel using Targets.f_232250_ with m_253126_ vectors. Its numbers are
        // therefore not interchangeable with the values of the other channels, and a keyframe
        // copied between them would not mean the same thing. Like every keyframe in the file it
        // uses the interpolation constant f_232229_, so all channels blend between points the same
        // way.
        builder.m_232279_("body", new AnimationChannel(AnimationChannel.Targets.f_232250_,
            new Keyframe(0.000000f, KeyframeAnimations.m_253126_(0.000000f, 0.000000f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.016667f, KeyframeAnimations.m_253126_(0.000000f, -0.004827f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.050000f, KeyframeAnimations.m_253126_(0.000000f, -0.037723f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.100000f, KeyframeAnimations.m_253126_(0.000000f, -0.116598f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.133333f, KeyframeAnimations.m_253126_(0.000000f, -0.166641f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.150000f, KeyframeAnimations.m_253126_(0.000000f, -0.185185f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.166667f, KeyframeAnimations.m_253126_(0.000000f, -0.196870f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.183333f, KeyframeAnimations.m_253126_(0.000000f, -0.200000f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.550000f, KeyframeAnimations.m_253126_(0.000000f, -0.200000f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.566667f, KeyframeAnimations.m_253126_(0.000000f, -0.197452f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.600000f, KeyframeAnimations.m_253126_(0.000000f, -0.179200f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.650000f, KeyframeAnimations.m_253126_(0.000000f, -0.129600f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.700000f, KeyframeAnimations.m_253126_(0.000000f, -0.070400f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.750000f, KeyframeAnimations.m_253126_(0.000000f, -0.020800f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.783333f, KeyframeAnimations.m_253126_(0.000000f, -0.002548f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.800000f, KeyframeAnimations.m_253126_(0.000000f, 0.000000f, 0.000000f), AnimationChannel.Interpolations.f_232229_)));
    }

    /**
     * Moves the neck on its first two values. The first eases from 0 to -7 by 0.35, holds until
     * 1.1, and eases back to 0 at 1.8. The second starts moving only at 0.316667 and peaks near
     * 5.221328 at 0.633333. It crosses zero between 0.8 and 0.85, bottoms at -4.9 at 1.05, and is
     * back to 0 at 1.45. At 1.25 it is -2.45, exactly half of -4.9, midway through that last
     * stretch of 0.4. The third value stays 0.
     */
    private static void addAlertNeckRotation(AnimationDefinition.Builder builder) {
        // Where neck, head and ears share a keyframe time, their first values keep the ratio 7 : 4
        // : 8 of their peaks -7, -4 and -8. At 1.25 they are -6.481482, -3.703704 and -7.407407,
        // each 0.925926 times its peak. At 0.1 they are -1.460411, -0.834521 and -1.669041.
        // Changing one peak without rescaling that whole channel breaks this proportion.
        builder.m_232279_("neck", new AnimationChannel(AnimationChannel.Targets.f_232251_,
            new Keyframe(0.000000f, KeyframeAnimations.m_253186_(0.000000f, 0.000000f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.016667f, KeyframeAnimations.m_253186_(-0.048812f, 0.000000f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.050000f, KeyframeAnimations.m_253186_(-0.409627f, 0.000000f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.066667f, KeyframeAnimations.m_253186_(-0.701842f, 0.000000f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.100000f, KeyframeAnimations.m_253186_(-1.460411f, 0.000000f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.150000f, KeyframeAnimations.m_253186_(-2.885203f, 0.000000f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.200000f, KeyframeAnimations.m_253186_(-4.416853f, 0.000000f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.250000f, KeyframeAnimations.m_253186_(-5.788215f, 0.000000f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.283333f, KeyframeAnimations.m_253186_(-6.481482f, 0.000000f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.300000f, KeyframeAnimations.m_253186_(-6.732139f, 0.000000f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.316667f, KeyframeAnimations.m_253186_(-6.905621f, 0.041241f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.350000f, KeyframeAnimations.m_253186_(-7.000000f, 0.344467f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.400000f, KeyframeAnimations.m_253186_(-7.000000f, 1.217651f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.450000f, KeyframeAnimations.m_253186_(-7.000000f, 2.379227f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.500000f, KeyframeAnimations.m_253186_(-7.000000f, 3.588867f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.550000f, KeyframeAnimations.m_253186_(-7.000000f, 4.606247f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.583333f, KeyframeAnimations.m_253186_(-7.000000f, 5.059009f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.600000f, KeyframeAnimations.m_253186_(-7.000000f, 5.191040f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.633333f, KeyframeAnimations.m_253186_(-7.000000f, 5.221328f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.650000f, KeyframeAnimations.m_253186_(-7.000000f, 5.108678f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.666667f, KeyframeAnimations.m_253186_(-7.000000f, 4.917304f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.700000f, KeyframeAnimations.m_253186_(-7.000000f, 4.326751f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.750000f, KeyframeAnimations.m_253186_(-7.000000f, 3.027792f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.800000f, KeyframeAnimations.m_253186_(-7.000000f, 1.403297f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.850000f, KeyframeAnimations.m_253186_(-7.000000f, -0.355243f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.900000f, KeyframeAnimations.m_253186_(-7.000000f, -2.056335f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.950000f, KeyframeAnimations.m_253186_(-7.000000f, -3.508487f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.983333f, KeyframeAnimations.m_253186_(-7.000000f, -4.243724f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.000000f, KeyframeAnimations.m_253186_(-7.000000f, -4.520206f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.033333f, KeyframeAnimations.m_253186_(-7.000000f, -4.855437f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.050000f, KeyframeAnimations.m_253186_(-7.000000f, -4.900000f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.100000f, KeyframeAnimations.m_253186_(-7.000000f, -4.689453f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.150000f, KeyframeAnimations.m_253186_(-6.995228f, -4.134375f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.200000f, KeyframeAnimations.m_253186_(-6.836965f, -3.349609f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.250000f, KeyframeAnimations.m_253186_(-6.481482f, -2.450000f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.300000f, KeyframeAnimations.m_253186_(-5.965300f, -1.550391f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.350000f, KeyframeAnimations.m_253186_(-5.324944f, -0.765625f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.400000f, KeyframeAnimations.m_253186_(-4.596933f, -0.210547f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.450000f, KeyframeAnimations.m_253186_(-3.817792f, 0.000000f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.500000f, KeyframeAnimations.m_253186_(-3.024042f, 0.000000f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.550000f, KeyframeAnimations.m_253186_(-2.252205f, 0.000000f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.600000f, KeyframeAnimations.m_253186_(-1.538804f, 0.000000f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.650000f, KeyframeAnimations.m_253186_(-0.920361f, 0.000000f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.700000f, KeyframeAnimations.m_253186_(-0.433397f, 0.000000f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.750000f, KeyframeAnimations.m_253186_(-0.114436f, 0.000000f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.800000f, KeyframeAnimations.m_253186_(0.000000f, 0.000000f, 0.000000f), AnimationChannel.Interpolations.f_232229_)));
    }

    /**
     * The head's first value follows the neck's curve scaled to a -4 peak, held from 0.35 to
     * 1.116667. Its second value makes the widest sweep in the file. It rises from 0 at 0.3 to
     * 14.995151 at 0.616667, passes zero between 0.8 and 0.85, and reaches -14 at 1.05. It then
     * returns to 0 at 1.45, passing -7 at 1.25. Keyframes sit every 1/60 around both turning
     * points, so the sharp reversals are sampled closely.
     */
    private static void addAlertHeadRotation(AnimationDefinition.Builder builder) {
        // The second value leaves zero at 0.316667, the same moment as the neck's and ears'. All
        // three reach their negative extreme at 1.05 and are back at zero at 1.45, so they turn
        // together. The only offset is the head's positive peak, which comes at 0.616667 while the
        // neck's and ears' come at 0.633333.
        builder.m_232279_("head", new AnimationChannel(AnimationChannel.Targets.f_232251_,
            new Keyframe(0.000000f, KeyframeAnimations.m_253186_(0.000000f, 0.000000f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.016667f, KeyframeAnimations.m_253186_(-0.027893f, 0.000000f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.050000f, KeyframeAnimations.m_253186_(-0.234073f, 0.000000f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.100000f, KeyframeAnimations.m_253186_(-0.834521f, 0.000000f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.150000f, KeyframeAnimations.m_253186_(-1.648687f, 0.000000f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.200000f, KeyframeAnimations.m_253186_(-2.523916f, 0.000000f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.250000f, KeyframeAnimations.m_253186_(-3.307551f, 0.000000f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.300000f, KeyframeAnimations.m_253186_(-3.846937f, 0.000000f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.316667f, KeyframeAnimations.m_253186_(-3.946069f, 0.117832f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.333333f, KeyframeAnimations.m_253186_(-3.995447f, 0.454373f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.350000f, KeyframeAnimations.m_253186_(-4.000000f, 0.984192f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.366667f, KeyframeAnimations.m_253186_(-4.000000f, 1.681858f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.383333f, KeyframeAnimations.m_253186_(-4.000000f, 2.521939f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.400000f, KeyframeAnimations.m_253186_(-4.000000f, 3.479004f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.416667f, KeyframeAnimations.m_253186_(-4.000000f, 4.527622f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.450000f, KeyframeAnimations.m_253186_(-4.000000f, 6.797790f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.500000f, KeyframeAnimations.m_253186_(-4.000000f, 10.253906f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.533333f, KeyframeAnimations.m_253186_(-4.000000f, 12.295193f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.550000f, KeyframeAnimations.m_253186_(-4.000000f, 13.160706f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.566667f, KeyframeAnimations.m_253186_(-4.000000f, 13.888889f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.583333f, KeyframeAnimations.m_253186_(-4.000000f, 14.454312f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.600000f, KeyframeAnimations.m_253186_(-4.000000f, 14.831543f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.616667f, KeyframeAnimations.m_253186_(-4.000000f, 14.995151f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.633333f, KeyframeAnimations.m_253186_(-4.000000f, 14.918080f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.650000f, KeyframeAnimations.m_253186_(-4.000000f, 14.596224f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.666667f, KeyframeAnimations.m_253186_(-4.000000f, 14.049440f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.683333f, KeyframeAnimations.m_253186_(-4.000000f, 13.297992f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.700000f, KeyframeAnimations.m_253186_(-4.000000f, 12.362144f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.716667f, KeyframeAnimations.m_253186_(-4.000000f, 11.262159f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.733333f, KeyframeAnimations.m_253186_(-4.000000f, 10.018302f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.750000f, KeyframeAnimations.m_253186_(-4.000000f, 8.650836f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.766667f, KeyframeAnimations.m_253186_(-4.000000f, 7.180024f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.800000f, KeyframeAnimations.m_253186_(-4.000000f, 4.009421f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.850000f, KeyframeAnimations.m_253186_(-4.000000f, -1.014980f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.883333f, KeyframeAnimations.m_253186_(-4.000000f, -4.307166f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.900000f, KeyframeAnimations.m_253186_(-4.000000f, -5.875244f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.933333f, KeyframeAnimations.m_253186_(-4.000000f, -8.754049f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.950000f, KeyframeAnimations.m_253186_(-4.000000f, -10.024249f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.966667f, KeyframeAnimations.m_253186_(-4.000000f, -11.154630f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.983333f, KeyframeAnimations.m_253186_(-4.000000f, -12.124926f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.000000f, KeyframeAnimations.m_253186_(-4.000000f, -12.914875f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.016667f, KeyframeAnimations.m_253186_(-4.000000f, -13.504213f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.033333f, KeyframeAnimations.m_253186_(-4.000000f, -13.872676f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.050000f, KeyframeAnimations.m_253186_(-4.000000f, -14.000000f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.066667f, KeyframeAnimations.m_253186_(-4.000000f, -13.929109f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.083333f, KeyframeAnimations.m_253186_(-4.000000f, -13.724537f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.100000f, KeyframeAnimations.m_253186_(-4.000000f, -13.398438f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.116667f, KeyframeAnimations.m_253186_(-4.000000f, -12.962963f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.150000f, KeyframeAnimations.m_253186_(-3.997273f, -11.812500f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.166667f, KeyframeAnimations.m_253186_(-3.980938f, -11.121817f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.200000f, KeyframeAnimations.m_253186_(-3.906837f, -9.570312f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.250000f, KeyframeAnimations.m_253186_(-3.703704f, -7.000000f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.300000f, KeyframeAnimations.m_253186_(-3.408743f, -4.429688f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.333333f, KeyframeAnimations.m_253186_(-3.171394f, -2.878183f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.350000f, KeyframeAnimations.m_253186_(-3.042825f, -2.187500f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.383333f, KeyframeAnimations.m_253186_(-2.769765f, -1.037037f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.400000f, KeyframeAnimations.m_253186_(-2.626819f, -0.601562f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.416667f, KeyframeAnimations.m_253186_(-2.480627f, -0.275463f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.433333f, KeyframeAnimations.m_253186_(-2.331962f, -0.070891f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.450000f, KeyframeAnimations.m_253186_(-2.181596f, 0.000000f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.550000f, KeyframeAnimations.m_253186_(-1.286974f, 0.000000f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.600000f, KeyframeAnimations.m_253186_(-0.879317f, 0.000000f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.650000f, KeyframeAnimations.m_253186_(-0.525920f, 0.000000f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.700000f, KeyframeAnimations.m_253186_(-0.247656f, 0.000000f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.750000f, KeyframeAnimations.m_253186_(-0.065392f, 0.000000f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.800000f, KeyframeAnimations.m_253186_(0.000000f, 0.000000f, 0.000000f), AnimationChannel.Interpolations.f_232229_)));
    }

    /**
     * Swings the mane on its first value only, and at first in the opposite direction to the neck.
     * It rises to 0.296976 by 0.15, but the next keyframe is not until 0.65, where it is already
     * -0.367820. It keeps falling to -0.884577 at 1.5 and returns to 0 by 1.8. Its keyframes are
     * much sparser than the neck's, with gaps of up to 0.5, so the shape between them is whatever
     * the shared interpolation makes of these points.
     */
    private static void addAlertManeRotation(AnimationDefinition.Builder builder) {
        // Its largest magnitude, under 0.9, is far below the neck's 7, so the mane moves much less
        // than the parts around it. Its second and third values stay 0.
        builder.m_232279_("mane", new AnimationChannel(AnimationChannel.Targets.f_232251_,
            new Keyframe(0.000000f, KeyframeAnimations.m_253186_(0.000000f, 0.000000f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.050000f, KeyframeAnimations.m_253186_(0.084562f, 0.000000f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.100000f, KeyframeAnimations.m_253186_(0.224872f, 0.000000f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.150000f, KeyframeAnimations.m_253186_(0.296976f, 0.000000f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.650000f, KeyframeAnimations.m_253186_(-0.367820f, 0.000000f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.850000f, KeyframeAnimations.m_253186_(-0.603646f, 0.000000f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.900000f, KeyframeAnimations.m_253186_(-0.654160f, 0.000000f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.100000f, KeyframeAnimations.m_253186_(-0.813153f, 0.000000f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.150000f, KeyframeAnimations.m_253186_(-0.840910f, 0.000000f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.500000f, KeyframeAnimations.m_253186_(-0.884577f, 0.000000f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.550000f, KeyframeAnimations.m_253186_(-0.868833f, 0.000000f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.600000f, KeyframeAnimations.m_253186_(-0.759569f, 0.000000f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.700000f, KeyframeAnimations.m_253186_(-0.278085f, 0.000000f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.750000f, KeyframeAnimations.m_253186_(-0.078390f, 0.000000f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.800000f, KeyframeAnimations.m_253186_(0.000000f, 0.000000f, 0.000000f), AnimationChannel.Interpolations.f_232229_)));
    }

    /**
     * Moves the left ear along the neck's curve scaled by 8/7. The first value peaks at -8 against
     * the neck's -7. The second reaches 5.967232 against 5.221328 at 0.633333, and -5.6 against
     * -4.9 at 1.05. The ear list has extra times the neck list lacks, such as 0.366667, 0.716667,
     * 1.066667 and 1.433333. So the ear channel is sampled slightly more finely than the neck's
     * even where their values correspond.
     */
    private static void addAlertEarLRotation(AnimationDefinition.Builder builder) {
        // The third value stays 0 in every keyframe here, as in every channel built with m_253186_
        // in this file. Times run strictly upward from 0 to 1.8, and a keyframe inserted anywhere
        // should keep that order.
        builder.m_232279_("ear_l", new AnimationChannel(AnimationChannel.Targets.f_232251_,
            new Keyframe(0.000000f, KeyframeAnimations.m_253186_(0.000000f, 0.000000f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.016667f, KeyframeAnimations.m_253186_(-0.055786f, 0.000000f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.050000f, KeyframeAnimations.m_253186_(-0.468146f, 0.000000f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.066667f, KeyframeAnimations.m_253186_(-0.802105f, 0.000000f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.100000f, KeyframeAnimations.m_253186_(-1.669041f, 0.000000f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.150000f, KeyframeAnimations.m_253186_(-3.297374f, 0.000000f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.200000f, KeyframeAnimations.m_253186_(-5.047832f, 0.000000f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.250000f, KeyframeAnimations.m_253186_(-6.615103f, 0.000000f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.283333f, KeyframeAnimations.m_253186_(-7.407407f, 0.000000f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.300000f, KeyframeAnimations.m_253186_(-7.693873f, 0.000000f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.316667f, KeyframeAnimations.m_253186_(-7.892138f, 0.047133f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.350000f, KeyframeAnimations.m_253186_(-8.000000f, 0.393677f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.366667f, KeyframeAnimations.m_253186_(-8.000000f, 0.672743f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.400000f, KeyframeAnimations.m_253186_(-8.000000f, 1.391602f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.450000f, KeyframeAnimations.m_253186_(-8.000000f, 2.719116f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.500000f, KeyframeAnimations.m_253186_(-8.000000f, 4.101562f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.550000f, KeyframeAnimations.m_253186_(-8.000000f, 5.264282f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.583333f, KeyframeAnimations.m_253186_(-8.000000f, 5.781725f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.600000f, KeyframeAnimations.m_253186_(-8.000000f, 5.932617f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.633333f, KeyframeAnimations.m_253186_(-8.000000f, 5.967232f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.650000f, KeyframeAnimations.m_253186_(-8.000000f, 5.838490f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.666667f, KeyframeAnimations.m_253186_(-8.000000f, 5.619776f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.700000f, KeyframeAnimations.m_253186_(-8.000000f, 4.944858f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.716667f, KeyframeAnimations.m_253186_(-8.000000f, 4.504864f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.750000f, KeyframeAnimations.m_253186_(-8.000000f, 3.460334f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.800000f, KeyframeAnimations.m_253186_(-8.000000f, 1.603768f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.850000f, KeyframeAnimations.m_253186_(-8.000000f, -0.405992f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.900000f, KeyframeAnimations.m_253186_(-8.000000f, -2.350097f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.950000f, KeyframeAnimations.m_253186_(-8.000000f, -4.009700f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.983333f, KeyframeAnimations.m_253186_(-8.000000f, -4.849971f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.000000f, KeyframeAnimations.m_253186_(-8.000000f, -5.165950f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.033333f, KeyframeAnimations.m_253186_(-8.000000f, -5.549070f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.050000f, KeyframeAnimations.m_253186_(-8.000000f, -5.600000f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.066667f, KeyframeAnimations.m_253186_(-8.000000f, -5.571644f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.100000f, KeyframeAnimations.m_253186_(-8.000000f, -5.359375f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.150000f, KeyframeAnimations.m_253186_(-7.994546f, -4.725000f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.200000f, KeyframeAnimations.m_253186_(-7.813674f, -3.828125f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.250000f, KeyframeAnimations.m_253186_(-7.407407f, -2.800000f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.300000f, KeyframeAnimations.m_253186_(-6.817486f, -1.771875f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.350000f, KeyframeAnimations.m_253186_(-6.085650f, -0.875000f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.400000f, KeyframeAnimations.m_253186_(-5.253638f, -0.240625f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.433333f, KeyframeAnimations.m_253186_(-4.663923f, -0.028356f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.450000f, KeyframeAnimations.m_253186_(-4.363191f, 0.000000f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.500000f, KeyframeAnimations.m_253186_(-3.456048f, 0.000000f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.550000f, KeyframeAnimations.m_253186_(-2.573949f, 0.000000f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.600000f, KeyframeAnimations.m_253186_(-1.758633f, 0.000000f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.650000f, KeyframeAnimations.m_253186_(-1.051841f, 0.000000f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.700000f, KeyframeAnimations.m_253186_(-0.495311f, 0.000000f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.750000f, KeyframeAnimations.m_253186_(-0.130784f, 0.000000f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.800000f, KeyframeAnimations.m_253186_(0.000000f, 0.000000f, 0.000000f), AnimationChannel.Interpolations.f_232229_)));
    }

    /**
     * Right ear: every time and value equals ear_l's, so the two ears always match. A change meant
     * for both ears has to be made in both lists.
     */
    private static void addAlertEarRRotation(AnimationDefinition.Builder builder) {
        // As in ear_l, the first value holds -8 from 0.35 through 1.1 and starts easing back at
        // 1.15, where it is -7.994546.
        builder.m_232279_("ear_r", new AnimationChannel(AnimationChannel.Targets.f_232251_,
            new Keyframe(0.000000f, KeyframeAnimations.m_253186_(0.000000f, 0.000000f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.016667f, KeyframeAnimations.m_253186_(-0.055786f, 0.000000f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.050000f, KeyframeAnimations.m_253186_(-0.468146f, 0.000000f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.066667f, KeyframeAnimations.m_253186_(-0.802105f, 0.000000f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.100000f, KeyframeAnimations.m_253186_(-1.669041f, 0.000000f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.150000f, KeyframeAnimations.m_253186_(-3.297374f, 0.000000f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.200000f, KeyframeAnimations.m_253186_(-5.047832f, 0.000000f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.250000f, KeyframeAnimations.m_253186_(-6.615103f, 0.000000f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.283333f, KeyframeAnimations.m_253186_(-7.407407f, 0.000000f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.300000f, KeyframeAnimations.m_253186_(-7.693873f, 0.000000f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.316667f, KeyframeAnimations.m_253186_(-7.892138f, 0.047133f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.350000f, KeyframeAnimations.m_253186_(-8.000000f, 0.393677f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.366667f, KeyframeAnimations.m_253186_(-8.000000f, 0.672743f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.400000f, KeyframeAnimations.m_253186_(-8.000000f, 1.391602f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.450000f, KeyframeAnimations.m_253186_(-8.000000f, 2.719116f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.500000f, KeyframeAnimations.m_253186_(-8.000000f, 4.101562f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.550000f, KeyframeAnimations.m_253186_(-8.000000f, 5.264282f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.583333f, KeyframeAnimations.m_253186_(-8.000000f, 5.781725f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.600000f, KeyframeAnimations.m_253186_(-8.000000f, 5.932617f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.633333f, KeyframeAnimations.m_253186_(-8.000000f, 5.967232f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.650000f, KeyframeAnimations.m_253186_(-8.000000f, 5.838490f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.666667f, KeyframeAnimations.m_253186_(-8.000000f, 5.619776f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.700000f, KeyframeAnimations.m_253186_(-8.000000f, 4.944858f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.716667f, KeyframeAnimations.m_253186_(-8.000000f, 4.504864f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.750000f, KeyframeAnimations.m_253186_(-8.000000f, 3.460334f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.800000f, KeyframeAnimations.m_253186_(-8.000000f, 1.603768f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.850000f, KeyframeAnimations.m_253186_(-8.000000f, -0.405992f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.900000f, KeyframeAnimations.m_253186_(-8.000000f, -2.350097f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.950000f, KeyframeAnimations.m_253186_(-8.000000f, -4.009700f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.983333f, KeyframeAnimations.m_253186_(-8.000000f, -4.849971f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.000000f, KeyframeAnimations.m_253186_(-8.000000f, -5.165950f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.033333f, KeyframeAnimations.m_253186_(-8.000000f, -5.549070f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.050000f, KeyframeAnimations.m_253186_(-8.000000f, -5.600000f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.066667f, KeyframeAnimations.m_253186_(-8.000000f, -5.571644f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.100000f, KeyframeAnimations.m_253186_(-8.000000f, -5.359375f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.150000f, KeyframeAnimations.m_253186_(-7.994546f, -4.725000f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.200000f, KeyframeAnimations.m_253186_(-7.813674f, -3.828125f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.250000f, KeyframeAnimations.m_253186_(-7.407407f, -2.800000f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.300000f, KeyframeAnimations.m_253186_(-6.817486f, -1.771875f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.350000f, KeyframeAnimations.m_253186_(-6.085650f, -0.875000f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.400000f, KeyframeAnimations.m_253186_(-5.253638f, -0.240625f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.433333f, KeyframeAnimations.m_253186_(-4.663923f, -0.028356f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.450000f, KeyframeAnimations.m_253186_(-4.363191f, 0.000000f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.500000f, KeyframeAnimations.m_253186_(-3.456048f, 0.000000f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.550000f, KeyframeAnimations.m_253186_(-2.573949f, 0.000000f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.600000f, KeyframeAnimations.m_253186_(-1.758633f, 0.000000f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.650000f, KeyframeAnimations.m_253186_(-1.051841f, 0.000000f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.700000f, KeyframeAnimations.m_253186_(-0.495311f, 0.000000f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.750000f, KeyframeAnimations.m_253186_(-0.130784f, 0.000000f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.800000f, KeyframeAnimations.m_253186_(0.000000f, 0.000000f, 0.000000f), AnimationChannel.Interpolations.f_232229_)));
    }

    /**
     * Moves the front left leg on its first value only. It goes from 0 to 2.089489 over the first
     * 0.183333, holds until 1.55, then returns to 0 at 1.8. These phases use the same start, hold
     * and end times as the body's drop, so the limb settles and recovers with the body.
     */
    private static void addAlertFrontLegLRotation(AnimationDefinition.Builder builder) {
        // The two equal keyframes at 0.183333 and 1.55 bound the hold. Moving either time changes
        // how long the leg stays posed without touching any value.
        builder.m_232279_("front_leg_l", new AnimationChannel(AnimationChannel.Targets.f_232251_,
            new Keyframe(0.000000f, KeyframeAnimations.m_253186_(0.000000f, 0.000000f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.016667f, KeyframeAnimations.m_253186_(0.055167f, 0.000000f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.050000f, KeyframeAnimations.m_253186_(0.423947f, 0.000000f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.100000f, KeyframeAnimations.m_253186_(1.262286f, 0.000000f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.150000f, KeyframeAnimations.m_253186_(1.946480f, 0.000000f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.183333f, KeyframeAnimations.m_253186_(2.089489f, 0.000000f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.550000f, KeyframeAnimations.m_253186_(2.089489f, 0.000000f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.600000f, KeyframeAnimations.m_253186_(1.888246f, 0.000000f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.650000f, KeyframeAnimations.m_253186_(1.394941f, 0.000000f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.700000f, KeyframeAnimations.m_253186_(0.778636f, 0.000000f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.750000f, KeyframeAnimations.m_253186_(0.235775f, 0.000000f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.800000f, KeyframeAnimations.m_253186_(0.000000f, 0.000000f, 0.000000f), AnimationChannel.Interpolations.f_232229_)));
    }

    /**
     * Bends the front left shin on its first value against the leg. It goes from 0 to -4.184902 by
     * 0.183333, holds to 1.55, and returns to 0 at 1.8. At every time shared with the leg and
     * hoof, the shin value is the negative of their sum. At 1.6, for example, the leg's 1.888246
     * plus the hoof's 1.893078 is 3.781324, and the shin is -3.781324.
     */
    private static void addAlertFrontShinLRotation(AnimationDefinition.Builder builder) {
        // Extra samples at 0.033333, 0.133333, 0.166667, 1.566667 and 1.783333 appear only here,
        // not in the leg or hoof lists. The shin's easing is therefore described more finely,
        // although the three values cancel only at the times they share.
        builder.m_232279_("front_shin_l", new AnimationChannel(AnimationChannel.Targets.f_232251_,
            new Keyframe(0.000000f, KeyframeAnimations.m_253186_(0.000000f, 0.000000f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.016667f, KeyframeAnimations.m_253186_(-0.110337f, 0.000000f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.033333f, KeyframeAnimations.m_253186_(-0.409525f, 0.000000f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.050000f, KeyframeAnimations.m_253186_(-0.848135f, 0.000000f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.100000f, KeyframeAnimations.m_253186_(-2.526725f, 0.000000f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.133333f, KeyframeAnimations.m_253186_(-3.534570f, 0.000000f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.150000f, KeyframeAnimations.m_253186_(-3.898096f, 0.000000f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.166667f, KeyframeAnimations.m_253186_(-4.124576f, 0.000000f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.183333f, KeyframeAnimations.m_253186_(-4.184902f, 0.000000f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.550000f, KeyframeAnimations.m_253186_(-4.184902f, 0.000000f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.566667f, KeyframeAnimations.m_253186_(-4.135795f, 0.000000f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.600000f, KeyframeAnimations.m_253186_(-3.781324f, 0.000000f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.650000f, KeyframeAnimations.m_253186_(-2.792512f, 0.000000f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.700000f, KeyframeAnimations.m_253186_(-1.558090f, 0.000000f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.750000f, KeyframeAnimations.m_253186_(-0.471625f, 0.000000f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.783333f, KeyframeAnimations.m_253186_(-0.058322f, 0.000000f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.800000f, KeyframeAnimations.m_253186_(0.000000f, 0.000000f, 0.000000f), AnimationChannel.Interpolations.f_232229_)));
    }

    /**
     * Turns the front left hoof on its first value, just above the leg's values: 2.095412 against
     * 2.089489 during the hold. With the leg and shin, the three held values sum to -0.000001.
     * Changing one of these three channels without adjusting the others breaks that near-zero
     * total.
     */
    private static void addAlertFrontHoofLRotation(AnimationDefinition.Builder builder) {
        // Same times as the leg channel: a bend from 0 to 0.183333, a hold until 1.55, and a
        // return ending at 1.8.
        builder.m_232279_("front_hoof_l", new AnimationChannel(AnimationChannel.Targets.f_232251_,
            new Keyframe(0.000000f, KeyframeAnimations.m_253186_(0.000000f, 0.000000f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.016667f, KeyframeAnimations.m_253186_(0.055171f, 0.000000f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.050000f, KeyframeAnimations.m_253186_(0.424189f, 0.000000f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.100000f, KeyframeAnimations.m_253186_(1.264439f, 0.000000f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.150000f, KeyframeAnimations.m_253186_(1.951616f, 0.000000f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.183333f, KeyframeAnimations.m_253186_(2.095412f, 0.000000f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.550000f, KeyframeAnimations.m_253186_(2.095412f, 0.000000f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.600000f, KeyframeAnimations.m_253186_(1.893078f, 0.000000f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.650000f, KeyframeAnimations.m_253186_(1.397571f, 0.000000f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.700000f, KeyframeAnimations.m_253186_(0.779453f, 0.000000f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.750000f, KeyframeAnimations.m_253186_(0.235850f, 0.000000f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.800000f, KeyframeAnimations.m_253186_(0.000000f, 0.000000f, 0.000000f), AnimationChannel.Interpolations.f_232229_)));
    }

    /**
     * Keeps the hind left leg at a large negative first value throughout. It starts at -40.40244,
     * eases to -41.411648 by 0.183333, holds until 1.55, and returns to -40.40244 at 1.8. Unlike
     * the front limbs, the channel is never at zero, and the movement during the clip is only
     * about 1.01 on top of its starting value.
     */
    private static void addAlertHindLegLRotation(AnimationDefinition.Builder builder) {
        // The first and last keyframes carry the same value, so the channel ends exactly where it
        // began.
        builder.m_232279_("hind_leg_l", new AnimationChannel(AnimationChannel.Targets.f_232251_,
            new Keyframe(0.000000f, KeyframeAnimations.m_253186_(-40.402440f, 0.000000f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.050000f, KeyframeAnimations.m_253186_(-40.596863f, 0.000000f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.100000f, KeyframeAnimations.m_253186_(-40.997143f, 0.000000f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.150000f, KeyframeAnimations.m_253186_(-41.338654f, 0.000000f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.183333f, KeyframeAnimations.m_253186_(-41.411648f, 0.000000f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.550000f, KeyframeAnimations.m_253186_(-41.411648f, 0.000000f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.600000f, KeyframeAnimations.m_253186_(-41.309086f, 0.000000f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.650000f, KeyframeAnimations.m_253186_(-41.062340f, 0.000000f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.700000f, KeyframeAnimations.m_253186_(-40.763700f, 0.000000f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.750000f, KeyframeAnimations.m_253186_(-40.509888f, 0.000000f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.800000f, KeyframeAnimations.m_253186_(-40.402440f, 0.000000f, 0.000000f), AnimationChannel.Interpolations.f_232229_)));
    }

    /**
     * Bends the hind left shin on its first value between 86.42018 and 88.67462. Its start equals
     * the leg's 40.40244 plus the hoof's 46.01774, so the three hind channels sum to zero at time
     * 0. They stay within 0.00001 of zero at shared times, for example at the hold: -41.411648 +
     * 88.67462 - 47.262978 = -0.000006.
     */
    private static void addAlertHindShinLRotation(AnimationDefinition.Builder builder) {
        // Like the front shin, it carries extra samples at 0.016667 and 1.783333 that its leg and
        // hoof lists lack.
        builder.m_232279_("hind_shin_l", new AnimationChannel(AnimationChannel.Targets.f_232251_,
            new Keyframe(0.000000f, KeyframeAnimations.m_253186_(86.420180f, 0.000000f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.016667f, KeyframeAnimations.m_253186_(86.475900f, 0.000000f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.050000f, KeyframeAnimations.m_253186_(86.853870f, 0.000000f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.100000f, KeyframeAnimations.m_253186_(87.747680f, 0.000000f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.150000f, KeyframeAnimations.m_253186_(88.511284f, 0.000000f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.183333f, KeyframeAnimations.m_253186_(88.674620f, 0.000000f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.550000f, KeyframeAnimations.m_253186_(88.674620f, 0.000000f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.600000f, KeyframeAnimations.m_253186_(88.445140f, 0.000000f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.650000f, KeyframeAnimations.m_253186_(87.893380f, 0.000000f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.700000f, KeyframeAnimations.m_253186_(87.226260f, 0.000000f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.750000f, KeyframeAnimations.m_253186_(86.659820f, 0.000000f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.783333f, KeyframeAnimations.m_253186_(86.449600f, 0.000000f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.800000f, KeyframeAnimations.m_253186_(86.420180f, 0.000000f, 0.000000f), AnimationChannel.Interpolations.f_232229_)));
    }

    /**
     * Turns the hind left hoof on its first value from -46.01774 to -47.262978 and back. It uses
     * the same 0.183333 / 1.55 / 1.8 schedule as its leg and shin. It moves in the same direction
     * as the leg, by about 1.245 against the leg's 1.009. The shin takes up their combined 2.254
     * in the other direction.
     */
    private static void addAlertHindHoofLRotation(AnimationDefinition.Builder builder) {
        // The final keyframe repeats the first value exactly, so the channel ends on the value it
        // began with.
        builder.m_232279_("hind_hoof_l", new AnimationChannel(AnimationChannel.Targets.f_232251_,
            new Keyframe(0.000000f, KeyframeAnimations.m_253186_(-46.017740f, 0.000000f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.050000f, KeyframeAnimations.m_253186_(-46.257004f, 0.000000f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.100000f, KeyframeAnimations.m_253186_(-46.750538f, 0.000000f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.150000f, KeyframeAnimations.m_253186_(-47.172630f, 0.000000f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.183333f, KeyframeAnimations.m_253186_(-47.262978f, 0.000000f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.550000f, KeyframeAnimations.m_253186_(-47.262978f, 0.000000f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.600000f, KeyframeAnimations.m_253186_(-47.136050f, 0.000000f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.650000f, KeyframeAnimations.m_253186_(-46.831043f, 0.000000f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.700000f, KeyframeAnimations.m_253186_(-46.462555f, 0.000000f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.750000f, KeyframeAnimations.m_253186_(-46.149933f, 0.000000f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.800000f, KeyframeAnimations.m_253186_(-46.017740f, 0.000000f, 0.000000f), AnimationChannel.Interpolations.f_232229_)));
    }

    /**
     * Front right leg: identical to front_leg_l, so both front legs hold 2.089489 at the same time
     * rather than in turn.
     */
    private static void addAlertFrontLegRRotation(AnimationDefinition.Builder builder) {
        // Keeping this list equal to the left one also keeps the right limb's leg, shin and hoof
        // values summing to zero.
        builder.m_232279_("front_leg_r", new AnimationChannel(AnimationChannel.Targets.f_232251_,
            new Keyframe(0.000000f, KeyframeAnimations.m_253186_(0.000000f, 0.000000f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.016667f, KeyframeAnimations.m_253186_(0.055167f, 0.000000f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.050000f, KeyframeAnimations.m_253186_(0.423947f, 0.000000f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.100000f, KeyframeAnimations.m_253186_(1.262286f, 0.000000f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.150000f, KeyframeAnimations.m_253186_(1.946480f, 0.000000f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.183333f, KeyframeAnimations.m_253186_(2.089489f, 0.000000f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.550000f, KeyframeAnimations.m_253186_(2.089489f, 0.000000f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.600000f, KeyframeAnimations.m_253186_(1.888246f, 0.000000f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.650000f, KeyframeAnimations.m_253186_(1.394941f, 0.000000f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.700000f, KeyframeAnimations.m_253186_(0.778636f, 0.000000f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.750000f, KeyframeAnimations.m_253186_(0.235775f, 0.000000f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.800000f, KeyframeAnimations.m_253186_(0.000000f, 0.000000f, 0.000000f), AnimationChannel.Interpolations.f_232229_)));
    }

    /**
     * Front right shin: a copy of front_shin_l, bending to -4.184902 and holding it from 0.183333
     * to 1.55.
     */
    private static void addAlertFrontShinRRotation(AnimationDefinition.Builder builder) {
        // Its extra samples at 0.033333, 0.133333, 0.166667, 1.566667 and 1.783333 match the left
        // shin's exactly.
        builder.m_232279_("front_shin_r", new AnimationChannel(AnimationChannel.Targets.f_232251_,
            new Keyframe(0.000000f, KeyframeAnimations.m_253186_(0.000000f, 0.000000f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.016667f, KeyframeAnimations.m_253186_(-0.110337f, 0.000000f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.033333f, KeyframeAnimations.m_253186_(-0.409525f, 0.000000f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.050000f, KeyframeAnimations.m_253186_(-0.848135f, 0.000000f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.100000f, KeyframeAnimations.m_253186_(-2.526725f, 0.000000f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.133333f, KeyframeAnimations.m_253186_(-3.534570f, 0.000000f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.150000f, KeyframeAnimations.m_253186_(-3.898096f, 0.000000f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.166667f, KeyframeAnimations.m_253186_(-4.124576f, 0.000000f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.183333f, KeyframeAnimations.m_253186_(-4.184902f, 0.000000f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.550000f, KeyframeAnimations.m_253186_(-4.184902f, 0.000000f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.566667f, KeyframeAnimations.m_253186_(-4.135795f, 0.000000f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.600000f, KeyframeAnimations.m_253186_(-3.781324f, 0.000000f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.650000f, KeyframeAnimations.m_253186_(-2.792512f, 0.000000f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.700000f, KeyframeAnimations.m_253186_(-1.558090f, 0.000000f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.750000f, KeyframeAnimations.m_253186_(-0.471625f, 0.000000f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.783333f, KeyframeAnimations.m_253186_(-0.058322f, 0.000000f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.800000f, KeyframeAnimations.m_253186_(0.000000f, 0.000000f, 0.000000f), AnimationChannel.Interpolations.f_232229_)));
    }

    /**
     * Front right hoof: a copy of front_hoof_l, reaching 2.095412 during the hold.
     */
    private static void addAlertFrontHoofRRotation(AnimationDefinition.Builder builder) {
        // With front_leg_r and front_shin_r its values sum to zero; at 0.1, for example, 1.264439
        // + 1.262286 - 2.526725 = 0.
        builder.m_232279_("front_hoof_r", new AnimationChannel(AnimationChannel.Targets.f_232251_,
            new Keyframe(0.000000f, KeyframeAnimations.m_253186_(0.000000f, 0.000000f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.016667f, KeyframeAnimations.m_253186_(0.055171f, 0.000000f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.050000f, KeyframeAnimations.m_253186_(0.424189f, 0.000000f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.100000f, KeyframeAnimations.m_253186_(1.264439f, 0.000000f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.150000f, KeyframeAnimations.m_253186_(1.951616f, 0.000000f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.183333f, KeyframeAnimations.m_253186_(2.095412f, 0.000000f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.550000f, KeyframeAnimations.m_253186_(2.095412f, 0.000000f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.600000f, KeyframeAnimations.m_253186_(1.893078f, 0.000000f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.650000f, KeyframeAnimations.m_253186_(1.397571f, 0.000000f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.700000f, KeyframeAnimations.m_253186_(0.779453f, 0.000000f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.750000f, KeyframeAnimations.m_253186_(0.235850f, 0.000000f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.800000f, KeyframeAnimations.m_253186_(0.000000f, 0.000000f, 0.000000f), AnimationChannel.Interpolations.f_232229_)));
    }

    /**
     * Hind right leg: a copy of hind_leg_l, at -40.40244 at both ends and -41.411648 during the
     * hold.
     */
    private static void addAlertHindLegRRotation(AnimationDefinition.Builder builder) {
        // Because its first value is non-zero, replacing this list with one that starts at 0 would
        // change the channel's value at every time, not just during the movement.
        builder.m_232279_("hind_leg_r", new AnimationChannel(AnimationChannel.Targets.f_232251_,
            new Keyframe(0.000000f, KeyframeAnimations.m_253186_(-40.402440f, 0.000000f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.050000f, KeyframeAnimations.m_253186_(-40.596863f, 0.000000f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.100000f, KeyframeAnimations.m_253186_(-40.997143f, 0.000000f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.150000f, KeyframeAnimations.m_253186_(-41.338654f, 0.000000f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.183333f, KeyframeAnimations.m_253186_(-41.411648f, 0.000000f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.550000f, KeyframeAnimations.m_253186_(-41.411648f, 0.000000f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.600000f, KeyframeAnimations.m_253186_(-41.309086f, 0.000000f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.650000f, KeyframeAnimations.m_253186_(-41.062340f, 0.000000f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.700000f, KeyframeAnimations.m_253186_(-40.763700f, 0.000000f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.750000f, KeyframeAnimations.m_253186_(-40.509888f, 0.000000f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.800000f, KeyframeAnimations.m_253186_(-40.402440f, 0.000000f, 0.000000f), AnimationChannel.Interpolations.f_232229_)));
    }

    /**
     * Hind right shin: a copy of hind_shin_l, rising from 86.42018 to 88.67462 and back.
     */
    private static void addAlertHindShinRRotation(AnimationDefinition.Builder builder) {
        // Its start equals hind_leg_r's and hind_hoof_r's starting magnitudes added: 40.40244 +
        // 46.01774 = 86.42018.
        builder.m_232279_("hind_shin_r", new AnimationChannel(AnimationChannel.Targets.f_232251_,
            new Keyframe(0.000000f, KeyframeAnimations.m_253186_(86.420180f, 0.000000f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.016667f, KeyframeAnimations.m_253186_(86.475900f, 0.000000f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.050000f, KeyframeAnimations.m_253186_(86.853870f, 0.000000f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.100000f, KeyframeAnimations.m_253186_(87.747680f, 0.000000f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.150000f, KeyframeAnimations.m_253186_(88.511284f, 0.000000f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.183333f, KeyframeAnimations.m_253186_(88.674620f, 0.000000f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.550000f, KeyframeAnimations.m_253186_(88.674620f, 0.000000f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.600000f, KeyframeAnimations.m_253186_(88.445140f, 0.000000f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.650000f, KeyframeAnimations.m_253186_(87.893380f, 0.000000f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.700000f, KeyframeAnimations.m_253186_(87.226260f, 0.000000f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.750000f, KeyframeAnimations.m_253186_(86.659820f, 0.000000f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.783333f, KeyframeAnimations.m_253186_(86.449600f, 0.000000f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.800000f, KeyframeAnimations.m_253186_(86.420180f, 0.000000f, 0.000000f), AnimationChannel.Interpolations.f_232229_)));
    }

    /**
     * Hind right hoof: a copy of hind_hoof_l, moving from -46.01774 to -47.262978 and back.
     */
    private static void addAlertHindHoofRRotation(AnimationDefinition.Builder builder) {
        // Same 0.183333 / 1.55 / 1.8 schedule as the other limb channels, so every limb part
        // starts returning at the same moment.
        builder.m_232279_("hind_hoof_r", new AnimationChannel(AnimationChannel.Targets.f_232251_,
            new Keyframe(0.000000f, KeyframeAnimations.m_253186_(-46.017740f, 0.000000f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.050000f, KeyframeAnimations.m_253186_(-46.257004f, 0.000000f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.100000f, KeyframeAnimations.m_253186_(-46.750538f, 0.000000f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.150000f, KeyframeAnimations.m_253186_(-47.172630f, 0.000000f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.183333f, KeyframeAnimations.m_253186_(-47.262978f, 0.000000f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.550000f, KeyframeAnimations.m_253186_(-47.262978f, 0.000000f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.600000f, KeyframeAnimations.m_253186_(-47.136050f, 0.000000f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.650000f, KeyframeAnimations.m_253186_(-46.831043f, 0.000000f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.700000f, KeyframeAnimations.m_253186_(-46.462555f, 0.000000f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.750000f, KeyframeAnimations.m_253186_(-46.149933f, 0.000000f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.800000f, KeyframeAnimations.m_253186_(-46.017740f, 0.000000f, 0.000000f), AnimationChannel.Interpolations.f_232229_)));
    }

    /**
     * Turns the first tail segment mostly on its second value, with a first value never larger
     * than about 0.55. The second value flicks up to 0.822647 at 0.15, crosses zero between 0.2
     * and 0.4, and reaches its low of -3.398594 at 1.3. It then comes back, the last 0.25 taking
     * it from -3.177308 at 1.55 to 0. The first value rises briefly to 0.045671 at 0.1, falls to
     * -0.549945 at 1.2, and also returns to 0 at 1.8.
     */
    private static void addAlertTail1Rotation(AnimationDefinition.Builder builder) {
        // Keyframes are dense in the first 0.15 and the last 0.25 and sparse in between, with gaps
        // of 0.2 and 0.25 from 0.2 to 0.65. The middle stretch is left largely to interpolation.
        builder.m_232279_("tail_1", new AnimationChannel(AnimationChannel.Targets.f_232251_,
            new Keyframe(0.000000f, KeyframeAnimations.m_253186_(0.000000f, 0.000000f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.016667f, KeyframeAnimations.m_253186_(0.003589f, 0.037439f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.050000f, KeyframeAnimations.m_253186_(0.022787f, 0.262347f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.100000f, KeyframeAnimations.m_253186_(0.045671f, 0.666482f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.150000f, KeyframeAnimations.m_253186_(0.032764f, 0.822647f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.200000f, KeyframeAnimations.m_253186_(-0.007787f, 0.628228f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.400000f, KeyframeAnimations.m_253186_(-0.177348f, -0.435087f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.650000f, KeyframeAnimations.m_253186_(-0.363082f, -1.692394f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.750000f, KeyframeAnimations.m_253186_(-0.423239f, -2.132862f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.900000f, KeyframeAnimations.m_253186_(-0.493540f, -2.692050f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.000000f, KeyframeAnimations.m_253186_(-0.525435f, -2.983781f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.150000f, KeyframeAnimations.m_253186_(-0.548861f, -3.281865f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.200000f, KeyframeAnimations.m_253186_(-0.549945f, -3.341456f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.300000f, KeyframeAnimations.m_253186_(-0.541956f, -3.398594f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.350000f, KeyframeAnimations.m_253186_(-0.532932f, -3.395788f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.500000f, KeyframeAnimations.m_253186_(-0.486469f, -3.262469f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.550000f, KeyframeAnimations.m_253186_(-0.464836f, -3.177308f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.566667f, KeyframeAnimations.m_253186_(-0.451159f, -3.104475f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.600000f, KeyframeAnimations.m_253186_(-0.394542f, -2.753012f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.650000f, KeyframeAnimations.m_253186_(-0.267704f, -1.910864f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.700000f, KeyframeAnimations.m_253186_(-0.134944f, -0.988061f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.750000f, KeyframeAnimations.m_253186_(-0.036529f, -0.275372f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.783333f, KeyframeAnimations.m_253186_(-0.004187f, -0.032267f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.800000f, KeyframeAnimations.m_253186_(0.000000f, 0.000000f, 0.000000f), AnimationChannel.Interpolations.f_232229_)));
    }

    /**
     * Second tail segment: the same kind of swing as tail_1 but larger and later. Its second value
     * peaks at 2.914681 at 0.166667, crosses zero between 0.55 and 0.75, and bottoms at -4.359335
     * at 1.55. After that it falls back to 0 in the last 0.25. Its first value peaks at 0.181485
     * at 0.15 and bottoms at -0.549307 at 1.35.
     */
    private static void addAlertTail2Rotation(AnimationDefinition.Builder builder) {
        // Its low point lands at 1.55, the time the limbs and body begin their return. From there
        // the tail's final unwinding runs alongside the recovery of every other part.
        builder.m_232279_("tail_2", new AnimationChannel(AnimationChannel.Targets.f_232251_,
            new Keyframe(0.000000f, KeyframeAnimations.m_253186_(0.000000f, 0.000000f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.016667f, KeyframeAnimations.m_253186_(0.007205f, 0.087818f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.033333f, KeyframeAnimations.m_253186_(0.025825f, 0.322209f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.050000f, KeyframeAnimations.m_253186_(0.051677f, 0.661006f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.100000f, KeyframeAnimations.m_253186_(0.137422f, 1.915119f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.133333f, KeyframeAnimations.m_253186_(0.174464f, 2.605678f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.150000f, KeyframeAnimations.m_253186_(0.181485f, 2.819626f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.166667f, KeyframeAnimations.m_253186_(0.179629f, 2.914681f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.183333f, KeyframeAnimations.m_253186_(0.168840f, 2.874805f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.333333f, KeyframeAnimations.m_253186_(0.041980f, 2.017770f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.500000f, KeyframeAnimations.m_253186_(-0.101386f, 0.937017f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.550000f, KeyframeAnimations.m_253186_(-0.143486f, 0.596827f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.750000f, KeyframeAnimations.m_253186_(-0.300537f, -0.779492f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.900000f, KeyframeAnimations.m_253186_(-0.399765f, -1.768867f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.150000f, KeyframeAnimations.m_253186_(-0.513890f, -3.175969f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.200000f, KeyframeAnimations.m_253186_(-0.527684f, -3.405102f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.300000f, KeyframeAnimations.m_253186_(-0.545447f, -3.799104f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.350000f, KeyframeAnimations.m_253186_(-0.549307f, -3.961544f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.500000f, KeyframeAnimations.m_253186_(-0.540575f, -4.299070f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.550000f, KeyframeAnimations.m_253186_(-0.530954f, -4.359335f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.566667f, KeyframeAnimations.m_253186_(-0.520301f, -4.317743f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.600000f, KeyframeAnimations.m_253186_(-0.464181f, -3.935879f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.616667f, KeyframeAnimations.m_253186_(-0.423054f, -3.626425f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.650000f, KeyframeAnimations.m_253186_(-0.325277f, -2.850570f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.700000f, KeyframeAnimations.m_253186_(-0.169941f, -1.541131f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.733333f, KeyframeAnimations.m_253186_(-0.082150f, -0.762904f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.750000f, KeyframeAnimations.m_253186_(-0.047905f, -0.450362f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.783333f, KeyframeAnimations.m_253186_(-0.005660f, -0.054577f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.800000f, KeyframeAnimations.m_253186_(0.000000f, 0.000000f, 0.000000f), AnimationChannel.Interpolations.f_232229_)));
    }

    /**
     * Third tail segment: its second value peaks at 5.056168 at 0.183333, crosses zero between
     * 0.85 and 1.05, and bottoms at -4.370068 at 1.566667. Its first value peaks at 0.322536 at
     * 0.166667 and falls to -0.549642 at 1.55. From 0.4 to 0.85 it is sampled every 0.05 with
     * steady steps, the second value dropping by about 0.29 to 0.42 per step.
     */
    private static void addAlertTail3Rotation(AnimationDefinition.Builder builder) {
        // Each tail segment's low point comes no earlier than the one before: 1.3, 1.55, 1.566667,
        // then 1.6 for tail_4. The negative swing therefore passes down the chain in order.
        builder.m_232279_("tail_3", new AnimationChannel(AnimationChannel.Targets.f_232251_,
            new Keyframe(0.000000f, KeyframeAnimations.m_253186_(0.000000f, 0.000000f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.016667f, KeyframeAnimations.m_253186_(0.010178f, 0.129703f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.033333f, KeyframeAnimations.m_253186_(0.037185f, 0.483280f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.050000f, KeyframeAnimations.m_253186_(0.075951f, 1.007183f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.100000f, KeyframeAnimations.m_253186_(0.216897f, 3.066764f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.133333f, KeyframeAnimations.m_253186_(0.291900f, 4.323797f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.150000f, KeyframeAnimations.m_253186_(0.313995f, 4.767104f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.166667f, KeyframeAnimations.m_253186_(0.322536f, 5.024201f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.183333f, KeyframeAnimations.m_253186_(0.315987f, 5.056168f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.283333f, KeyframeAnimations.m_253186_(0.241675f, 4.697304f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.400000f, KeyframeAnimations.m_253186_(0.147593f, 4.133225f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.450000f, KeyframeAnimations.m_253186_(0.105569f, 3.847829f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.500000f, KeyframeAnimations.m_253186_(0.062893f, 3.538710f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.550000f, KeyframeAnimations.m_253186_(0.019830f, 3.207774f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.600000f, KeyframeAnimations.m_253186_(-0.023356f, 2.857060f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.650000f, KeyframeAnimations.m_253186_(-0.066397f, 2.488732f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.700000f, KeyframeAnimations.m_253186_(-0.109030f, 2.105060f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.750000f, KeyframeAnimations.m_253186_(-0.150990f, 1.708410f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.800000f, KeyframeAnimations.m_253186_(-0.192019f, 1.301226f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.850000f, KeyframeAnimations.m_253186_(-0.231864f, 0.886020f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.050000f, KeyframeAnimations.m_253186_(-0.374634f, -0.803421f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.100000f, KeyframeAnimations.m_253186_(-0.405073f, -1.219908f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.150000f, KeyframeAnimations.m_253186_(-0.433014f, -1.628874f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.250000f, KeyframeAnimations.m_253186_(-0.480732f, -2.414218f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.300000f, KeyframeAnimations.m_253186_(-0.500215f, -2.785755f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.400000f, KeyframeAnimations.m_253186_(-0.529827f, -3.475118f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.450000f, KeyframeAnimations.m_253186_(-0.539773f, -3.788695f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.550000f, KeyframeAnimations.m_253186_(-0.549642f, -4.343983f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.566667f, KeyframeAnimations.m_253186_(-0.542966f, -4.370068f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.600000f, KeyframeAnimations.m_253186_(-0.492356f, -4.105715f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.616667f, KeyframeAnimations.m_253186_(-0.452457f, -3.838882f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.650000f, KeyframeAnimations.m_253186_(-0.353793f, -3.105415f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.700000f, KeyframeAnimations.m_253186_(-0.189758f, -1.750425f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.750000f, KeyframeAnimations.m_253186_(-0.055002f, -0.532753f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.783333f, KeyframeAnimations.m_253186_(-0.006628f, -0.066316f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.800000f, KeyframeAnimations.m_253186_(0.000000f, 0.000000f, 0.000000f), AnimationChannel.Interpolations.f_232229_)));
    }

    /**
     * Last tail segment, with the largest early swing. Its second value climbs to 6.336284 by
     * 0.183333 and stays near 6.4 until about 0.3, peaking at 6.395736 at 0.25. It then falls
     * slowly, crosses zero between 1.15 and 1.3, and bottoms at -2.815774 at 1.6 before returning
     * to 0. Its first value peaks at 0.436632 at 0.166667 and reaches -0.519233 at 1.55.
     */
    private static void addAlertTail4Rotation(AnimationDefinition.Builder builder) {
        // Its zero crossing is the latest of the four segments, which leaves the least time to
        // swing negative before the channel ends at 0 at 1.8. Its low of -2.815774 is under half
        // its high of 6.395736.
        builder.m_232279_("tail_4", new AnimationChannel(AnimationChannel.Targets.f_232251_,
            new Keyframe(0.000000f, KeyframeAnimations.m_253186_(0.000000f, 0.000000f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.016667f, KeyframeAnimations.m_253186_(0.012241f, 0.142073f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.033333f, KeyframeAnimations.m_253186_(0.045224f, 0.536650f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.050000f, KeyframeAnimations.m_253186_(0.093440f, 1.133673f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.066667f, KeyframeAnimations.m_253186_(0.151541f, 1.879933f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.100000f, KeyframeAnimations.m_253186_(0.276998f, 3.593841f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.133333f, KeyframeAnimations.m_253186_(0.383261f, 5.204267f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.150000f, KeyframeAnimations.m_253186_(0.418456f, 5.815236f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.166667f, KeyframeAnimations.m_253186_(0.436632f, 6.211785f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.183333f, KeyframeAnimations.m_253186_(0.434908f, 6.336284f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.200000f, KeyframeAnimations.m_253186_(0.425946f, 6.357694f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.250000f, KeyframeAnimations.m_253186_(0.397333f, 6.395736f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.300000f, KeyframeAnimations.m_253186_(0.366270f, 6.394347f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.350000f, KeyframeAnimations.m_253186_(0.332949f, 6.353534f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.400000f, KeyframeAnimations.m_253186_(0.297576f, 6.273549f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.450000f, KeyframeAnimations.m_253186_(0.260367f, 6.154886f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.500000f, KeyframeAnimations.m_253186_(0.221554f, 5.998276f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.600000f, KeyframeAnimations.m_253186_(0.140077f, 5.575305f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.700000f, KeyframeAnimations.m_253186_(0.055151f, 5.015052f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.850000f, KeyframeAnimations.m_253186_(-0.074121f, 3.948288f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.950000f, KeyframeAnimations.m_253186_(-0.158463f, 3.111723f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.050000f, KeyframeAnimations.m_253186_(-0.238902f, 2.198537f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.150000f, KeyframeAnimations.m_253186_(-0.313459f, 1.231215f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.300000f, KeyframeAnimations.m_253186_(-0.410300f, -0.268946f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.450000f, KeyframeAnimations.m_253186_(-0.484467f, -1.754246f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.500000f, KeyframeAnimations.m_253186_(-0.503402f, -2.231745f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.550000f, KeyframeAnimations.m_253186_(-0.519233f, -2.695484f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.566667f, KeyframeAnimations.m_253186_(-0.517130f, -2.810243f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.600000f, KeyframeAnimations.m_253186_(-0.476549f, -2.815774f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.616667f, KeyframeAnimations.m_253186_(-0.441444f, -2.710826f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.650000f, KeyframeAnimations.m_253186_(-0.350707f, -2.313588f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.700000f, KeyframeAnimations.m_253186_(-0.192624f, -1.399582f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.750000f, KeyframeAnimations.m_253186_(-0.057186f, -0.453160f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.783333f, KeyframeAnimations.m_253186_(-0.007004f, -0.058565f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.800000f, KeyframeAnimations.m_253186_(0.000000f, 0.000000f, 0.000000f), AnimationChannel.Interpolations.f_232229_)));
    }
}
