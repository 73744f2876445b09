package com.teldavo.cultivation.client.model;

import net.minecraft.client.animation.AnimationChannel;
import net.minecraft.client.animation.AnimationDefinition;
import net.minecraft.client.animation.Keyframe;
import net.minecraft.client.animation.KeyframeAnimations;

/**
 * Keyframe tables for the "neck" part, one for each of the two methods below. Both tables use the
 * same 57 times, from 0.00 to 2.80 in steps of 0.05, so each step lines up across the two
 * channels. At every time, the third position argument is exactly half the first rotation
 * argument, for example 0.24 against 0.48 and 2.0 against 4.0. Change one table and the other must
 * be scaled to match, or the two motions drift apart.
 */
public final class XuanyuanLongguiDeathAnimations {
    /**
     * Adds the channel built by m_253186_ to the builder. Only the first argument moves; the other
     * two stay 0.00 the whole time. It runs in three eased stretches: 0 to 0.48 over 0.00 to 0.40,
     * 0.48 to 3.4 over 0.40 to 1.40, and 3.4 to 4.0 over 1.40 to 2.10. Each stretch starts slow,
     * is fastest at its middle, and eases into its end. Its middle sample is the mean of its two
     * ends: 0.24 at 0.20, 1.94 at 0.90, and 3.7 at 1.75. Every keyframe uses the same f_232229_
     * mode, so the curve comes from these dense samples. Removing samples flattens the curve into
     * the straight parts between the ones that remain.
     */
    private static void addDeathNeckRotation(AnimationDefinition.Builder builder) {
        // Keyframe times must stay in ascending order at the 0.05 step, because the value at any
        // moment is read from the two keyframes around it by time. The 15 keyframes from 2.15 to
        // 2.80 all repeat 4.0. They keep the final pose defined out to 2.80, matching the other
        // channel. Dropping them would end this channel's keyframes at 2.10.
        builder.m_232279_("neck", new AnimationChannel(
                AnimationChannel.Targets.f_232251_,
                new Keyframe(0.00f, KeyframeAnimations.m_253186_(0.00f, 0.00f, 0.00f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.05f, KeyframeAnimations.m_253186_(0.02063f, 0.00f, 0.00f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.10f, KeyframeAnimations.m_253186_(0.075f, 0.00f, 0.00f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.15f, KeyframeAnimations.m_253186_(0.15188f, 0.00f, 0.00f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.20f, KeyframeAnimations.m_253186_(0.24f, 0.00f, 0.00f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.25f, KeyframeAnimations.m_253186_(0.32812f, 0.00f, 0.00f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.30f, KeyframeAnimations.m_253186_(0.405f, 0.00f, 0.00f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.35f, KeyframeAnimations.m_253186_(0.45937f, 0.00f, 0.00f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.40f, KeyframeAnimations.m_253186_(0.48f, 0.00f, 0.00f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.45f, KeyframeAnimations.m_253186_(0.50117f, 0.00f, 0.00f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.50f, KeyframeAnimations.m_253186_(0.56176f, 0.00f, 0.00f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.55f, KeyframeAnimations.m_253186_(0.65739f, 0.00f, 0.00f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.60f, KeyframeAnimations.m_253186_(0.78368f, 0.00f, 0.00f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.65f, KeyframeAnimations.m_253186_(0.93625f, 0.00f, 0.00f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.70f, KeyframeAnimations.m_253186_(1.11072f, 0.00f, 0.00f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.75f, KeyframeAnimations.m_253186_(1.30271f, 0.00f, 0.00f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.80f, KeyframeAnimations.m_253186_(1.50784f, 0.00f, 0.00f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.85f, KeyframeAnimations.m_253186_(1.72173f, 0.00f, 0.00f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.90f, KeyframeAnimations.m_253186_(1.94f, 0.00f, 0.00f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.95f, KeyframeAnimations.m_253186_(2.15827f, 0.00f, 0.00f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.00f, KeyframeAnimations.m_253186_(2.37216f, 0.00f, 0.00f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.05f, KeyframeAnimations.m_253186_(2.57729f, 0.00f, 0.00f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.10f, KeyframeAnimations.m_253186_(2.76928f, 0.00f, 0.00f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.15f, KeyframeAnimations.m_253186_(2.94375f, 0.00f, 0.00f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.20f, KeyframeAnimations.m_253186_(3.09632f, 0.00f, 0.00f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.25f, KeyframeAnimations.m_253186_(3.22261f, 0.00f, 0.00f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.30f, KeyframeAnimations.m_253186_(3.31824f, 0.00f, 0.00f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.35f, KeyframeAnimations.m_253186_(3.37883f, 0.00f, 0.00f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.40f, KeyframeAnimations.m_253186_(3.4f, 0.00f, 0.00f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.45f, KeyframeAnimations.m_253186_(3.40875f, 0.00f, 0.00f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.50f, KeyframeAnimations.m_253186_(3.43324f, 0.00f, 0.00f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.55f, KeyframeAnimations.m_253186_(3.47085f, 0.00f, 0.00f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.60f, KeyframeAnimations.m_253186_(3.51895f, 0.00f, 0.00f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.65f, KeyframeAnimations.m_253186_(3.57493f, 0.00f, 0.00f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.70f, KeyframeAnimations.m_253186_(3.63615f, 0.00f, 0.00f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.75f, KeyframeAnimations.m_253186_(3.7f, 0.00f, 0.00f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.80f, KeyframeAnimations.m_253186_(3.76385f, 0.00f, 0.00f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.85f, KeyframeAnimations.m_253186_(3.82507f, 0.00f, 0.00f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.90f, KeyframeAnimations.m_253186_(3.88105f, 0.00f, 0.00f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.95f, KeyframeAnimations.m_253186_(3.92916f, 0.00f, 0.00f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.00f, KeyframeAnimations.m_253186_(3.96676f, 0.00f, 0.00f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.05f, KeyframeAnimations.m_253186_(3.99125f, 0.00f, 0.00f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.10f, KeyframeAnimations.m_253186_(4.0f, 0.00f, 0.00f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.15f, KeyframeAnimations.m_253186_(4.0f, 0.00f, 0.00f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.20f, KeyframeAnimations.m_253186_(4.0f, 0.00f, 0.00f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.25f, KeyframeAnimations.m_253186_(4.0f, 0.00f, 0.00f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.30f, KeyframeAnimations.m_253186_(4.0f, 0.00f, 0.00f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.35f, KeyframeAnimations.m_253186_(4.0f, 0.00f, 0.00f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.40f, KeyframeAnimations.m_253186_(4.0f, 0.00f, 0.00f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.45f, KeyframeAnimations.m_253186_(4.0f, 0.00f, 0.00f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.50f, KeyframeAnimations.m_253186_(4.0f, 0.00f, 0.00f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.55f, KeyframeAnimations.m_253186_(4.0f, 0.00f, 0.00f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.60f, KeyframeAnimations.m_253186_(4.0f, 0.00f, 0.00f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.65f, KeyframeAnimations.m_253186_(4.0f, 0.00f, 0.00f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.70f, KeyframeAnimations.m_253186_(4.0f, 0.00f, 0.00f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.75f, KeyframeAnimations.m_253186_(4.0f, 0.00f, 0.00f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.80f, KeyframeAnimations.m_253186_(4.0f, 0.00f, 0.00f), AnimationChannel.Interpolations.f_232229_)
        ));
    }

    /**
     * Adds the channel built by m_253126_ to the same "neck" part, with the same times and the
     * same three stretches as the method above. The first coordinate stays 0.000 throughout. The
     * third runs 0 to 0.24, then to 1.7, then to 2.0, reaching each end at 0.40, 1.40 and 2.10.
     * The second coordinate is always -0.15 times the third, for example 1.7 gives -0.255 and 2.0
     * gives -0.3. That keeps the offset on one fixed straight line, and it only grows in size
     * until 2.10.
     */
    private static void addDeathNeckPosition(AnimationDefinition.Builder builder) {
        // A separate call from the method above, with a different Targets value on the same part
        // name. The two channels are written independently and read at the same moments. The last
        // 15 keyframes repeat (0, -0.3, 2.0) so that this channel also holds its end value to
        // 2.80.
        builder.m_232279_("neck", new AnimationChannel(
                AnimationChannel.Targets.f_232250_,
                new Keyframe(0.00f, KeyframeAnimations.m_253126_(0.000f, 0.000f, 0.000f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.05f, KeyframeAnimations.m_253126_(0.000f, -0.00155f, 0.01031f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.10f, KeyframeAnimations.m_253126_(0.000f, -0.00562f, 0.0375f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.15f, KeyframeAnimations.m_253126_(0.000f, -0.01139f, 0.07594f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.20f, KeyframeAnimations.m_253126_(0.000f, -0.018f, 0.12f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.25f, KeyframeAnimations.m_253126_(0.000f, -0.02461f, 0.16406f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.30f, KeyframeAnimations.m_253126_(0.000f, -0.03037f, 0.2025f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.35f, KeyframeAnimations.m_253126_(0.000f, -0.03445f, 0.22969f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.40f, KeyframeAnimations.m_253126_(0.000f, -0.036f, 0.24f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.45f, KeyframeAnimations.m_253126_(0.000f, -0.03759f, 0.25059f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.50f, KeyframeAnimations.m_253126_(0.000f, -0.04213f, 0.28088f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.55f, KeyframeAnimations.m_253126_(0.000f, -0.0493f, 0.3287f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.60f, KeyframeAnimations.m_253126_(0.000f, -0.05878f, 0.39184f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.65f, KeyframeAnimations.m_253126_(0.000f, -0.07022f, 0.46813f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.70f, KeyframeAnimations.m_253126_(0.000f, -0.0833f, 0.55536f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.75f, KeyframeAnimations.m_253126_(0.000f, -0.0977f, 0.65136f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.80f, KeyframeAnimations.m_253126_(0.000f, -0.11309f, 0.75392f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.85f, KeyframeAnimations.m_253126_(0.000f, -0.12913f, 0.86086f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.90f, KeyframeAnimations.m_253126_(0.000f, -0.1455f, 0.97f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.95f, KeyframeAnimations.m_253126_(0.000f, -0.16187f, 1.07913f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.00f, KeyframeAnimations.m_253126_(0.000f, -0.17791f, 1.18608f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.05f, KeyframeAnimations.m_253126_(0.000f, -0.1933f, 1.28865f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.10f, KeyframeAnimations.m_253126_(0.000f, -0.2077f, 1.38464f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.15f, KeyframeAnimations.m_253126_(0.000f, -0.22078f, 1.47188f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.20f, KeyframeAnimations.m_253126_(0.000f, -0.23222f, 1.54816f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.25f, KeyframeAnimations.m_253126_(0.000f, -0.2417f, 1.6113f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.30f, KeyframeAnimations.m_253126_(0.000f, -0.24887f, 1.65912f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.35f, KeyframeAnimations.m_253126_(0.000f, -0.25341f, 1.68941f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.40f, KeyframeAnimations.m_253126_(0.000f, -0.255f, 1.7f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.45f, KeyframeAnimations.m_253126_(0.000f, -0.25566f, 1.70437f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.50f, KeyframeAnimations.m_253126_(0.000f, -0.25749f, 1.71662f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.55f, KeyframeAnimations.m_253126_(0.000f, -0.26031f, 1.73542f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.60f, KeyframeAnimations.m_253126_(0.000f, -0.26392f, 1.75947f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.65f, KeyframeAnimations.m_253126_(0.000f, -0.26812f, 1.78746f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.70f, KeyframeAnimations.m_253126_(0.000f, -0.27271f, 1.81808f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.75f, KeyframeAnimations.m_253126_(0.000f, -0.2775f, 1.85f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.80f, KeyframeAnimations.m_253126_(0.000f, -0.28229f, 1.88192f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.85f, KeyframeAnimations.m_253126_(0.000f, -0.28688f, 1.91254f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.90f, KeyframeAnimations.m_253126_(0.000f, -0.29108f, 1.94053f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.95f, KeyframeAnimations.m_253126_(0.000f, -0.29469f, 1.96458f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.00f, KeyframeAnimations.m_253126_(0.000f, -0.29751f, 1.98338f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.05f, KeyframeAnimations.m_253126_(0.000f, -0.29934f, 1.99563f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.10f, KeyframeAnimations.m_253126_(0.000f, -0.3f, 2.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.15f, KeyframeAnimations.m_253126_(0.000f, -0.3f, 2.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.20f, KeyframeAnimations.m_253126_(0.000f, -0.3f, 2.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.25f, KeyframeAnimations.m_253126_(0.000f, -0.3f, 2.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.30f, KeyframeAnimations.m_253126_(0.000f, -0.3f, 2.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.35f, KeyframeAnimations.m_253126_(0.000f, -0.3f, 2.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.40f, KeyframeAnimations.m_253126_(0.000f, -0.3f, 2.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.45f, KeyframeAnimations.m_253126_(0.000f, -0.3f, 2.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.50f, KeyframeAnimations.m_253126_(0.000f, -0.3f, 2.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.55f, KeyframeAnimations.m_253126_(0.000f, -0.3f, 2.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.60f, KeyframeAnimations.m_253126_(0.000f, -0.3f, 2.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.65f, KeyframeAnimations.m_253126_(0.000f, -0.3f, 2.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.70f, KeyframeAnimations.m_253126_(0.000f, -0.3f, 2.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.75f, KeyframeAnimations.m_253126_(0.000f, -0.3f, 2.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.80f, KeyframeAnimations.m_253126_(0.000f, -0.3f, 2.0f), AnimationChannel.Interpolations.f_232229_)
        ));
    }
}
