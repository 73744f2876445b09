package com.teldavo.cultivation.client.model;

import net.minecraft.client.animation.AnimationChannel;
import net.minecraft.client.animation.AnimationDefinition;
import net.minecraft.client.animation.Keyframe;
import net.minecraft.client.animation.KeyframeAnimations;

/**
 * Holds the takeoff keyframe tracks for the right wing parts. It has no state. Each method only
 * appends channels to a builder that the caller owns, so these methods decide nothing about when
 * the builder is built or played.
 */
public final class JinyuXuanhuangTakeoffAnimations {

    /**
     * Appends one channel for the "forewing_r" part to the given builder. Every keyframe uses the
     * same interpolation and lists its times in ascending order. Keep that order when adding or
     * moving a keyframe, because each segment runs between neighbouring times. The first component
     * is 0 throughout, so only the second and third components ever move.
     */
    private static void addTakeoffForewingRRotation(AnimationDefinition.Builder takeoffBuilder) {
        // The track has three phases. From 0 to 0.33333 s five identical keyframes hold (0, 5,
        // 172), so the part stays still. From 0.33333 to 0.9 s the third component sweeps from 172
        // to -4.11477, about 176 degrees in 0.567 s, while the second eases from 5 to -3 and then
        // stays at -3. From 0.9 s the third component swings between about +12 (11.99906 at 1.3 s)
        // and -12 (-11.97220 at 1.93333 s). This cycle repeats every 1.3 s: -4.11477 appears at
        // 0.9 and 2.2, 1.59513 at 1.0 and 2.3, and 6.93961 at 1.1 and 2.4. The track ends on that
        // 1.1 s value. Samples are mostly 1/30 s apart, so the curve comes from the numbers
        // themselves, not from the interpolation choice. Some samples are skipped, for example
        // between 1.6 and 1.7 s. The string "forewing_r" must match the model part's name, or the
        // channel never reaches that part.
        takeoffBuilder.m_232279_("forewing_r", new AnimationChannel(AnimationChannel.Targets.f_232251_,
            new Keyframe(0f, KeyframeAnimations.m_253186_(0f, 5f, 172f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.1f, KeyframeAnimations.m_253186_(0f, 5f, 172f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.2f, KeyframeAnimations.m_253186_(0f, 5f, 172f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.3f, KeyframeAnimations.m_253186_(0f, 5f, 172f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.33333f, KeyframeAnimations.m_253186_(0f, 5f, 172f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.36667f, KeyframeAnimations.m_253186_(0f, 4.9784f, 171.52869f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.4f, KeyframeAnimations.m_253186_(0f, 4.81367f, 167.89162f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.43333f, KeyframeAnimations.m_253186_(0f, 4.50473f, 160.97215f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.46667f, KeyframeAnimations.m_253186_(0f, 4.07277f, 151.17159f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.5f, KeyframeAnimations.m_253186_(0f, 3.53944f, 138.94016f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.53333f, KeyframeAnimations.m_253186_(0f, 2.92599f, 124.75886f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.56667f, KeyframeAnimations.m_253186_(0f, 2.25357f, 109.14184f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.6f, KeyframeAnimations.m_253186_(0f, 1.54395f, 92.64643f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.63333f, KeyframeAnimations.m_253186_(0f, 0.81831f, 75.83566f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.66667f, KeyframeAnimations.m_253186_(0f, 0.09779f, 59.2811f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.7f, KeyframeAnimations.m_253186_(0f, -0.59579f, 43.5664f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.73333f, KeyframeAnimations.m_253186_(0f, -1.24131f, 29.24557f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.76667f, KeyframeAnimations.m_253186_(0f, -1.81754f, 16.84876f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.8f, KeyframeAnimations.m_253186_(0f, -2.30278f, 6.88229f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.83333f, KeyframeAnimations.m_253186_(0f, -2.67585f, -0.2007f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.86667f, KeyframeAnimations.m_253186_(0f, -2.91542f, -3.98912f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.9f, KeyframeAnimations.m_253186_(0f, -3f, -4.11477f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1f, KeyframeAnimations.m_253186_(0f, -3f, 1.59513f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.06667f, KeyframeAnimations.m_253186_(0f, -3f, 5.27950f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.1f, KeyframeAnimations.m_253186_(0f, -3f, 6.93961f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.13333f, KeyframeAnimations.m_253186_(0f, -3f, 8.42001f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.16667f, KeyframeAnimations.m_253186_(0f, -3f, 9.68273f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.2f, KeyframeAnimations.m_253186_(0f, -3f, 10.69430f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.23333f, KeyframeAnimations.m_253186_(0f, -3f, 11.42896f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.26667f, KeyframeAnimations.m_253186_(0f, -3f, 11.86775f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.3f, KeyframeAnimations.m_253186_(0f, -3f, 11.99906f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.33333f, KeyframeAnimations.m_253186_(0f, -3f, 11.81967f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.36667f, KeyframeAnimations.m_253186_(0f, -3f, 11.33402f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.4f, KeyframeAnimations.m_253186_(0f, -3f, 10.55498f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.43333f, KeyframeAnimations.m_253186_(0f, -3f, 9.50264f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.46667f, KeyframeAnimations.m_253186_(0f, -3f, 8.20380f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.5f, KeyframeAnimations.m_253186_(0f, -3f, 6.69289f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.53333f, KeyframeAnimations.m_253186_(0f, -3f, 5.00866f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.6f, KeyframeAnimations.m_253186_(0f, -3f, 1.29753f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.7f, KeyframeAnimations.m_253186_(0f, -3f, -4.39508f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.73333f, KeyframeAnimations.m_253186_(0f, -3f, -6.12918f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.76667f, KeyframeAnimations.m_253186_(0f, -3f, -7.70501f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.8f, KeyframeAnimations.m_253186_(0f, -3f, -9.08083f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.83333f, KeyframeAnimations.m_253186_(0f, -3f, -10.22150f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.86667f, KeyframeAnimations.m_253186_(0f, -3f, -11.09772f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.9f, KeyframeAnimations.m_253186_(0f, -3f, -11.68626f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.93333f, KeyframeAnimations.m_253186_(0f, -3f, -11.97220f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.96667f, KeyframeAnimations.m_253186_(0f, -3f, -11.94808f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2f, KeyframeAnimations.m_253186_(0f, -3f, -11.61452f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.03333f, KeyframeAnimations.m_253186_(0f, -3f, -10.98022f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.06667f, KeyframeAnimations.m_253186_(0f, -3f, -10.06127f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.1f, KeyframeAnimations.m_253186_(0f, -3f, -8.88203f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.13333f, KeyframeAnimations.m_253186_(0f, -3f, -7.47280f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.16667f, KeyframeAnimations.m_253186_(0f, -3f, -5.86955f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.2f, KeyframeAnimations.m_253186_(0f, -3f, -4.11477f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.3f, KeyframeAnimations.m_253186_(0f, -3f, 1.59513f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.36667f, KeyframeAnimations.m_253186_(0f, -3f, 5.27950f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.4f, KeyframeAnimations.m_253186_(0f, -3f, 6.93961f), AnimationChannel.Interpolations.f_232229_)
        ));
    }

    /**
     * Appends one channel for the "handwing_r" part to the same builder. The timing matches the
     * forewing track and its signs mirror it. Both hold still until 0.33333 s and both finish the
     * opening sweep at 0.9 s. Their swings share the same 1.3 s period. If you retime one track
     * without the other, the two parts drift out of step.
     */
    private static void addTakeoffHandwingRRotation(AnimationDefinition.Builder takeoffBuilder) {
        // From 0 to 0.33333 s the pose holds at (0, -10, -170). By 0.9 s the third component
        // sweeps to -6.28793, about 164 degrees, and the second goes from -10 to -5 and then stays
        // at -5. After that the third component swings between about +10 (9.99989 at 1.36667 s)
        // and -10 (-9.97125 at 2.0 s). This peak and trough come 1/15 s after the forewing's peak
        // (1.3 s) and trough (1.93333 s), so this part trails the forewing by that much. The cycle
        // repeats with a 1.3 s period: -6.28793 appears at 0.9 and 2.2, -4.95933 at 0.93333 and
        // 2.23333, -1.95413 at 1.0 and 2.3, and 2.82735 at 1.1 and 2.4. Like the forewing track,
        // this one ends at 2.4 s on the 1.1 s value. The string "handwing_r" must match the model
        // part's name for the channel to apply.
        takeoffBuilder.m_232279_("handwing_r", new AnimationChannel(AnimationChannel.Targets.f_232251_,
            new Keyframe(0f, KeyframeAnimations.m_253186_(0f, -10f, -170f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.1f, KeyframeAnimations.m_253186_(0f, -10f, -170f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.2f, KeyframeAnimations.m_253186_(0f, -10f, -170f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.3f, KeyframeAnimations.m_253186_(0f, -10f, -170f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.33333f, KeyframeAnimations.m_253186_(0f, -10f, -170f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.36667f, KeyframeAnimations.m_253186_(0f, -9.98650f, -169.53783f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.4f, KeyframeAnimations.m_253186_(0f, -9.88355f, -166.05104f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.43333f, KeyframeAnimations.m_253186_(0f, -9.69045f, -159.60211f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.46667f, KeyframeAnimations.m_253186_(0f, -9.42048f, -150.71254f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.5f, KeyframeAnimations.m_253186_(0f, -9.08715f, -139.88345f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.53333f, KeyframeAnimations.m_253186_(0f, -8.70374f, -127.57632f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.56667f, KeyframeAnimations.m_253186_(0f, -8.28348f, -114.21873f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.6f, KeyframeAnimations.m_253186_(0f, -7.83997f, -100.22108f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.66667f, KeyframeAnimations.m_253186_(0f, -6.93612f, -71.78469f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.7f, KeyframeAnimations.m_253186_(0f, -6.50263f, -58.06404f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.73333f, KeyframeAnimations.m_253186_(0f, -6.09918f, -45.14556f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.76667f, KeyframeAnimations.m_253186_(0f, -5.73904f, -33.39185f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.8f, KeyframeAnimations.m_253186_(0f, -5.43576f, -23.19701f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.83333f, KeyframeAnimations.m_253186_(0f, -5.20260f, -14.97356f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.86667f, KeyframeAnimations.m_253186_(0f, -5.05286f, -9.17215f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.9f, KeyframeAnimations.m_253186_(0f, -5f, -6.28793f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.93333f, KeyframeAnimations.m_253186_(0f, -5f, -4.95933f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1f, KeyframeAnimations.m_253186_(0f, -5f, -1.95413f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.1f, KeyframeAnimations.m_253186_(0f, -5f, 2.82735f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.13333f, KeyframeAnimations.m_253186_(0f, -5f, 4.32925f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.16667f, KeyframeAnimations.m_253186_(0f, -5f, 5.71945f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.2f, KeyframeAnimations.m_253186_(0f, -5f, 6.96111f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.23333f, KeyframeAnimations.m_253186_(0f, -5f, 8.02251f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.26667f, KeyframeAnimations.m_253186_(0f, -5f, 8.87641f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.3f, KeyframeAnimations.m_253186_(0f, -5f, 9.50016f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.33333f, KeyframeAnimations.m_253186_(0f, -5f, 9.87792f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.36667f, KeyframeAnimations.m_253186_(0f, -5f, 9.99989f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.4f, KeyframeAnimations.m_253186_(0f, -5f, 9.86284f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.43333f, KeyframeAnimations.m_253186_(0f, -5f, 9.47041f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.46667f, KeyframeAnimations.m_253186_(0f, -5f, 8.83252f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.5f, KeyframeAnimations.m_253186_(0f, -5f, 7.96607f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.53333f, KeyframeAnimations.m_253186_(0f, -5f, 6.89334f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.56667f, KeyframeAnimations.m_253186_(0f, -5f, 5.64172f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.6f, KeyframeAnimations.m_253186_(0f, -5f, 4.24436f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.63333f, KeyframeAnimations.m_253186_(0f, -5f, 2.73710f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.7f, KeyframeAnimations.m_253186_(0f, -5f, -0.44968f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.76667f, KeyframeAnimations.m_253186_(0f, -5f, -3.59016f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.8f, KeyframeAnimations.m_253186_(0f, -5f, -5.04070f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.83333f, KeyframeAnimations.m_253186_(0f, -5f, -6.36071f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.86667f, KeyframeAnimations.m_253186_(0f, -5f, -7.51634f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.9f, KeyframeAnimations.m_253186_(0f, -5f, -8.47696f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.93333f, KeyframeAnimations.m_253186_(0f, -5f, -9.21808f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.96667f, KeyframeAnimations.m_253186_(0f, -5f, -9.72061f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2f, KeyframeAnimations.m_253186_(0f, -5f, -9.97125f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.03333f, KeyframeAnimations.m_253186_(0f, -5f, -9.96369f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.06667f, KeyframeAnimations.m_253186_(0f, -5f, -9.69801f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.1f, KeyframeAnimations.m_253186_(0f, -5f, -9.18125f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.13333f, KeyframeAnimations.m_253186_(0f, -5f, -8.42674f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.16667f, KeyframeAnimations.m_253186_(0f, -5f, -7.45371f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.2f, KeyframeAnimations.m_253186_(0f, -5f, -6.28793f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.23333f, KeyframeAnimations.m_253186_(0f, -5f, -4.95933f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.3f, KeyframeAnimations.m_253186_(0f, -5f, -1.95413f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.4f, KeyframeAnimations.m_253186_(0f, -5f, 2.82735f), AnimationChannel.Interpolations.f_232229_)
        ));
    }

}
