package com.teldavo.cultivation.client.model;

import net.minecraft.client.animation.AnimationChannel;
import net.minecraft.client.animation.AnimationDefinition;
import net.minecraft.client.animation.Keyframe;
import net.minecraft.client.animation.KeyframeAnimations;

/**
 * Holds the death-pose channels for the "jaw", "mane", "ear_l", "ear_r" and "front_leg_l" parts,
 * one private static method per part. Every channel starts at 0 with a value of (0, 0, 0) and ends
 * at 1.8 with a held pose. Keep 1.8 as the shared end time when editing, or one part will stop
 * moving before the others. All five curves are one normalised shape scaled to each part's final
 * value. At time 0.3 every channel sits at 0.08 of its end value; for example the ears are at 0.64
 * of 8 and the leg's x is at 2.56 of 32. If you retarget a part, multiply every key by the same
 * factor rather than editing only the last keys. Otherwise the timing of that part drifts out of
 * step with the rest.
 */
public final class QingxiaoYulinDeathAnimations {

    /**
     * The jaw keys are the ear keys multiplied by 9/8. For example 0.64 × 1.125 = 0.72 at time
     * 0.3, and 3.500553 × 1.125 = 3.938122 at time 0.75. The jaw reaches 9 at 1.183333 and stays
     * at 9 until 1.8.
     */
    private static void addDeathJawRotation(AnimationDefinition.Builder builder) {
        // Keyframes must be listed in ascending time order, because values are interpolated
        // between neighbouring entries. Only the first component of each value changes; the other
        // two stay at 0 throughout. The part name string must match a part in the model, otherwise
        // this channel changes nothing on screen.
        builder.m_232279_("jaw",
                new AnimationChannel(AnimationChannel.Targets.f_232251_,
                        new Keyframe(0f, KeyframeAnimations.m_253186_(0f, 0f, 0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.05f, KeyframeAnimations.m_253186_(0.053333f, 0f, 0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.1f, KeyframeAnimations.m_253186_(0.186667f, 0f, 0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.2f, KeyframeAnimations.m_253186_(0.533333f, 0f, 0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.25f, KeyframeAnimations.m_253186_(0.666667f, 0f, 0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.3f, KeyframeAnimations.m_253186_(0.72f, 0f, 0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.35f, KeyframeAnimations.m_253186_(0.851484f, 0f, 0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.4f, KeyframeAnimations.m_253186_(1.198125f, 0f, 0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.45f, KeyframeAnimations.m_253186_(1.688203f, 0f, 0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.55f, KeyframeAnimations.m_253186_(2.811797f, 0f, 0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.6f, KeyframeAnimations.m_253186_(3.301875f, 0f, 0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.65f, KeyframeAnimations.m_253186_(3.648516f, 0f, 0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.75f, KeyframeAnimations.m_253186_(3.938122f, 0f, 0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.8f, KeyframeAnimations.m_253186_(4.365286f, 0f, 0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.85f, KeyframeAnimations.m_253186_(4.990693f, 0f, 0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.9f, KeyframeAnimations.m_253186_(5.743542f, 0f, 0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1f, KeyframeAnimations.m_253186_(7.348359f, 0f, 0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.05f, KeyframeAnimations.m_253186_(8.058727f, 0f, 0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.1f, KeyframeAnimations.m_253186_(8.613333f, 0f, 0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.15f, KeyframeAnimations.m_253186_(8.941377f, 0f, 0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.183333f, KeyframeAnimations.m_253186_(9f, 0f, 0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.8f, KeyframeAnimations.m_253186_(9f, 0f, 0f), AnimationChannel.Interpolations.f_232229_)
                ));
    }

    /**
     * The mane moves on two components at once, always in the fixed ratio x : z = -0.4 : 1. For
     * example (-0.64, 1.6) at 0.3 and (-8, 20) at 1.183333. The x values are the ear curve
     * negated, and the z values are the ear curve times 2.5. Keep that ratio when editing, or the
     * tilt direction will change partway through.
     */
    private static void addDeathManeRotation(AnimationDefinition.Builder builder) {
        // This channel has extra keys at 0.316667, 0.683333, 0.716667, 0.766667 and 1.133333 that
        // the ears do not have. The values at those times still lie on the same scaled curve, so
        // they can be removed or added without changing the shape much.
        builder.m_232279_("mane",
                new AnimationChannel(AnimationChannel.Targets.f_232251_,
                        new Keyframe(0f, KeyframeAnimations.m_253186_(0f, 0f, 0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.05f, KeyframeAnimations.m_253186_(-0.047407f, 0f, 0.118518f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.1f, KeyframeAnimations.m_253186_(-0.165926f, 0f, 0.414815f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.2f, KeyframeAnimations.m_253186_(-0.474074f, 0f, 1.185185f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.25f, KeyframeAnimations.m_253186_(-0.592593f, 0f, 1.481481f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.3f, KeyframeAnimations.m_253186_(-0.64f, 0f, 1.6f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.316667f, KeyframeAnimations.m_253186_(-0.653773f, 0f, 1.634433f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.35f, KeyframeAnimations.m_253186_(-0.756875f, 0f, 1.892187f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.4f, KeyframeAnimations.m_253186_(-1.065f, 0f, 2.6625f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.45f, KeyframeAnimations.m_253186_(-1.500625f, 0f, 3.751562f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.55f, KeyframeAnimations.m_253186_(-2.499375f, 0f, 6.248437f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.6f, KeyframeAnimations.m_253186_(-2.935f, 0f, 7.3375f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.65f, KeyframeAnimations.m_253186_(-3.243125f, 0f, 8.107812f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.683333f, KeyframeAnimations.m_253186_(-3.346227f, 0f, 8.365567f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.7f, KeyframeAnimations.m_253186_(-3.36f, 0f, 8.4f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.716667f, KeyframeAnimations.m_253186_(-3.376394f, 0f, 8.440985f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.75f, KeyframeAnimations.m_253186_(-3.500553f, 0f, 8.751382f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.766667f, KeyframeAnimations.m_253186_(-3.603656f, 0f, 9.009139f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.8f, KeyframeAnimations.m_253186_(-3.880255f, 0f, 9.700637f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.85f, KeyframeAnimations.m_253186_(-4.436172f, 0f, 11.09043f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.9f, KeyframeAnimations.m_253186_(-5.10537f, 0f, 12.763426f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1f, KeyframeAnimations.m_253186_(-6.531875f, 0f, 16.329687f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.05f, KeyframeAnimations.m_253186_(-7.163313f, 0f, 17.908283f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.1f, KeyframeAnimations.m_253186_(-7.656296f, 0f, 19.140741f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.133333f, KeyframeAnimations.m_253186_(-7.876954f, 0f, 19.692385f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.15f, KeyframeAnimations.m_253186_(-7.947891f, 0f, 19.869726f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.183333f, KeyframeAnimations.m_253186_(-8f, 0f, 20f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.8f, KeyframeAnimations.m_253186_(-8f, 0f, 20f), AnimationChannel.Interpolations.f_232229_)
                ));
    }

    /**
     * The ear curve is the unscaled reference for the other parts: it ends at 8. Unlike the jaw,
     * mane and leg, it has no key at 1.183333. It therefore keeps rising slowly from 7.947891 at
     * 1.15 to 8 at 1.8, instead of holding still for the final stretch.
     */
    private static void addDeathEarLRotation(AnimationDefinition.Builder builder) {
        builder.m_232279_("ear_l",
                new AnimationChannel(AnimationChannel.Targets.f_232251_,
                        new Keyframe(0f, KeyframeAnimations.m_253186_(0f, 0f, 0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.05f, KeyframeAnimations.m_253186_(0.047407f, 0f, 0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.2f, KeyframeAnimations.m_253186_(0.474074f, 0f, 0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.25f, KeyframeAnimations.m_253186_(0.592593f, 0f, 0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.3f, KeyframeAnimations.m_253186_(0.64f, 0f, 0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.35f, KeyframeAnimations.m_253186_(0.756875f, 0f, 0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.4f, KeyframeAnimations.m_253186_(1.065f, 0f, 0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.45f, KeyframeAnimations.m_253186_(1.500625f, 0f, 0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.55f, KeyframeAnimations.m_253186_(2.499375f, 0f, 0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.6f, KeyframeAnimations.m_253186_(2.935f, 0f, 0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.65f, KeyframeAnimations.m_253186_(3.243125f, 0f, 0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.75f, KeyframeAnimations.m_253186_(3.500553f, 0f, 0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.8f, KeyframeAnimations.m_253186_(3.880255f, 0f, 0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.85f, KeyframeAnimations.m_253186_(4.436172f, 0f, 0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.9f, KeyframeAnimations.m_253186_(5.10537f, 0f, 0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1f, KeyframeAnimations.m_253186_(6.531875f, 0f, 0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.05f, KeyframeAnimations.m_253186_(7.163313f, 0f, 0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.1f, KeyframeAnimations.m_253186_(7.656296f, 0f, 0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.15f, KeyframeAnimations.m_253186_(7.947891f, 0f, 0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.8f, KeyframeAnimations.m_253186_(8f, 0f, 0f), AnimationChannel.Interpolations.f_232229_)
                ));
    }

    /**
     * These keys are identical to "ear_l", so both ears fold together. Any change to one ear's
     * keys has to be copied to the other, or the ears will visibly diverge. The two ears also
     * share the slow creep from 1.15 to 1.8 described for the left ear.
     */
    private static void addDeathEarRRotation(AnimationDefinition.Builder builder) {
        builder.m_232279_("ear_r",
                new AnimationChannel(AnimationChannel.Targets.f_232251_,
                        new Keyframe(0f, KeyframeAnimations.m_253186_(0f, 0f, 0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.05f, KeyframeAnimations.m_253186_(0.047407f, 0f, 0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.2f, KeyframeAnimations.m_253186_(0.474074f, 0f, 0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.25f, KeyframeAnimations.m_253186_(0.592593f, 0f, 0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.3f, KeyframeAnimations.m_253186_(0.64f, 0f, 0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.35f, KeyframeAnimations.m_253186_(0.756875f, 0f, 0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.4f, KeyframeAnimations.m_253186_(1.065f, 0f, 0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.45f, KeyframeAnimations.m_253186_(1.500625f, 0f, 0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.55f, KeyframeAnimations.m_253186_(2.499375f, 0f, 0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.6f, KeyframeAnimations.m_253186_(2.935f, 0f, 0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.65f, KeyframeAnimations.m_253186_(3.243125f, 0f, 0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.75f, KeyframeAnimations.m_253186_(3.500553f, 0f, 0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.8f, KeyframeAnimations.m_253186_(3.880255f, 0f, 0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.85f, KeyframeAnimations.m_253186_(4.436172f, 0f, 0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.9f, KeyframeAnimations.m_253186_(5.10537f, 0f, 0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1f, KeyframeAnimations.m_253186_(6.531875f, 0f, 0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.05f, KeyframeAnimations.m_253186_(7.163313f, 0f, 0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.1f, KeyframeAnimations.m_253186_(7.656296f, 0f, 0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.15f, KeyframeAnimations.m_253186_(7.947891f, 0f, 0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.8f, KeyframeAnimations.m_253186_(8f, 0f, 0f), AnimationChannel.Interpolations.f_232229_)
                ));
    }

    /**
     * The front leg uses the ear curve scaled by 4 on x and by 1.25 on z. This gives a constant x
     * : z ratio of 3.2 : 1, for example (2.56, 0.8) at 0.3 and (32, 10) at 1.183333. Its keys are
     * spaced more densely, roughly every 0.0167 between 0.3 and 1.183333. That density keeps the
     * large swing up to 32 from showing visible corners.
     */
    private static void addDeathFrontLegLRotation(AnimationDefinition.Builder builder) {
        // The final key at 1.8 repeats (32, 0, 10). This makes the leg hold its end pose from
        // 1.183333 onward instead of interpolating toward any other value.
        builder.m_232279_("front_leg_l",
                new AnimationChannel(AnimationChannel.Targets.f_232251_,
                        new Keyframe(0f, KeyframeAnimations.m_253186_(0f, 0f, 0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.05f, KeyframeAnimations.m_253186_(0.18963f, 0f, 0.059259f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.1f, KeyframeAnimations.m_253186_(0.663704f, 0f, 0.207407f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.2f, KeyframeAnimations.m_253186_(1.896296f, 0f, 0.592593f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.25f, KeyframeAnimations.m_253186_(2.37037f, 0f, 0.740741f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.3f, KeyframeAnimations.m_253186_(2.56f, 0f, 0.8f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.316667f, KeyframeAnimations.m_253186_(2.615093f, 0f, 0.817216f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.35f, KeyframeAnimations.m_253186_(3.0275f, 0f, 0.946094f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.366667f, KeyframeAnimations.m_253186_(3.365926f, 0f, 1.051852f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.4f, KeyframeAnimations.m_253186_(4.26f, 0f, 1.33125f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.45f, KeyframeAnimations.m_253186_(6.0025f, 0f, 1.875781f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.55f, KeyframeAnimations.m_253186_(9.9975f, 0f, 3.124219f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.6f, KeyframeAnimations.m_253186_(11.74f, 0f, 3.66875f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.633333f, KeyframeAnimations.m_253186_(12.634074f, 0f, 3.948148f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.65f, KeyframeAnimations.m_253186_(12.9725f, 0f, 4.053906f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.683333f, KeyframeAnimations.m_253186_(13.384907f, 0f, 4.182784f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.7f, KeyframeAnimations.m_253186_(13.44f, 0f, 4.2f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.716667f, KeyframeAnimations.m_253186_(13.505576f, 0f, 4.220492f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.733333f, KeyframeAnimations.m_253186_(13.696087f, 0f, 4.280027f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.75f, KeyframeAnimations.m_253186_(14.002211f, 0f, 4.375691f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.766667f, KeyframeAnimations.m_253186_(14.414623f, 0f, 4.50457f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.8f, KeyframeAnimations.m_253186_(15.521019f, 0f, 4.850318f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.816667f, KeyframeAnimations.m_253186_(16.196356f, 0f, 5.061361f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.85f, KeyframeAnimations.m_253186_(17.744688f, 0f, 5.545215f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.9f, KeyframeAnimations.m_253186_(20.42148f, 0f, 6.381713f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.95f, KeyframeAnimations.m_253186_(23.299664f, 0f, 7.281145f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1f, KeyframeAnimations.m_253186_(26.1275f, 0f, 8.164844f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.05f, KeyframeAnimations.m_253186_(28.653252f, 0f, 8.954141f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.083333f, KeyframeAnimations.m_253186_(30.044949f, 0f, 9.389047f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.1f, KeyframeAnimations.m_253186_(30.625185f, 0f, 9.57037f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.133333f, KeyframeAnimations.m_253186_(31.507814f, 0f, 9.846192f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.15f, KeyframeAnimations.m_253186_(31.791563f, 0f, 9.934863f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.166667f, KeyframeAnimations.m_253186_(31.957832f, 0f, 9.986823f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.183333f, KeyframeAnimations.m_253186_(32f, 0f, 10f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.8f, KeyframeAnimations.m_253186_(32f, 0f, 10f), AnimationChannel.Interpolations.f_232229_)
                ));
    }
}
