package com.teldavo.cultivation.client.model;

import net.minecraft.client.animation.AnimationChannel;
import net.minecraft.client.animation.AnimationDefinition;
import net.minecraft.client.animation.Keyframe;
import net.minecraft.client.animation.KeyframeAnimations;

/**
 * Keyframe data for one takeoff animation, split into one helper per part. Each helper adds a
 * single channel to a builder the caller passes in, so the caller owns that builder; the helpers
 * set neither the animation's length nor whether it loops. All keyframes in both channels use the
 * same interpolation constant, and every channel runs from 0 to 2.4.
 */
public final class JinyuXuanhuangTakeoffAnimations {

    // Adds the left foot's rotation channel for the takeoff animation.
    private static void addTakeoffFootLRotation(AnimationDefinition.Builder builder) {
        // Only the first component changes here; the other two stay 0 in every keyframe. It rises
        // to 10.61047 at 0.33333, sinks back to 9.13882 at 0.5, then climbs to 25 at 0.9 and holds
        // there. The hold is written as eleven identical keyframes every 0.1 up to 2.4, so this
        // channel ends at the same time as the wing_r channel. Keyframes are listed in ascending
        // time, and new ones must be slotted in to keep that order, because sampling between
        // neighbours depends on it. Spacing is mostly 0.03333, with wider gaps at 0.1 to 0.2, 0.4
        // to 0.46667 and 0.63333 to 0.7.
        builder.m_232279_("foot_l", new AnimationChannel(AnimationChannel.Targets.f_232251_,
            new Keyframe(0.0f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.03333f, KeyframeAnimations.m_253186_(0.35858f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.06667f, KeyframeAnimations.m_253186_(1.30305f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.10000f, KeyframeAnimations.m_253186_(2.62548f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.20000f, KeyframeAnimations.m_253186_(7.17582f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.23333f, KeyframeAnimations.m_253186_(8.48630f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.26667f, KeyframeAnimations.m_253186_(9.54661f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.30000f, KeyframeAnimations.m_253186_(10.28047f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.33333f, KeyframeAnimations.m_253186_(10.61047f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.36667f, KeyframeAnimations.m_253186_(10.47430f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.40000f, KeyframeAnimations.m_253186_(10.09878f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.46667f, KeyframeAnimations.m_253186_(9.28169f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.50000f, KeyframeAnimations.m_253186_(9.13882f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.53333f, KeyframeAnimations.m_253186_(9.36228f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.56667f, KeyframeAnimations.m_253186_(10.06594f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.60000f, KeyframeAnimations.m_253186_(11.31928f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.63333f, KeyframeAnimations.m_253186_(13.12124f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.70000f, KeyframeAnimations.m_253186_(17.48685f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.73333f, KeyframeAnimations.m_253186_(19.50408f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.76667f, KeyframeAnimations.m_253186_(21.30481f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.80000f, KeyframeAnimations.m_253186_(22.82119f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.83333f, KeyframeAnimations.m_253186_(23.98702f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.86667f, KeyframeAnimations.m_253186_(24.73570f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.90000f, KeyframeAnimations.m_253186_(25.00000f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.00000f, KeyframeAnimations.m_253186_(25.00000f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.10000f, KeyframeAnimations.m_253186_(25.00000f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.20000f, KeyframeAnimations.m_253186_(25.00000f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.30000f, KeyframeAnimations.m_253186_(25.00000f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.40000f, KeyframeAnimations.m_253186_(25.00000f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.50000f, KeyframeAnimations.m_253186_(25.00000f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.60000f, KeyframeAnimations.m_253186_(25.00000f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.70000f, KeyframeAnimations.m_253186_(25.00000f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.80000f, KeyframeAnimations.m_253186_(25.00000f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.90000f, KeyframeAnimations.m_253186_(25.00000f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.00000f, KeyframeAnimations.m_253186_(25.00000f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.10000f, KeyframeAnimations.m_253186_(25.00000f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.20000f, KeyframeAnimations.m_253186_(25.00000f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.30000f, KeyframeAnimations.m_253186_(25.00000f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.40000f, KeyframeAnimations.m_253186_(25.00000f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_)
        ));
    }

    // Adds the right wing's rotation channel for the takeoff animation.
    private static void addTakeoffWingRRotation(AnimationDefinition.Builder builder) {
        // The third component is a damped-looking swing that is really a fixed wave. It climbs
        // from -80 at 0.33333 to 10 at 0.9, peaks near 35 (34.97974 at 1.23333), dips near -15
        // (-14.97974 at 1.86667) and is back at 10 at 2.2. That makes a centre of 10, an amplitude
        // of about 25 and a period of 1.3, so the values from 2.2 on repeat those from 0.9 on:
        // 14.00988 at 0.93333 and 2.23333, and 21.61808 at 1.0 and 2.3. Pairs either side of the
        // centre mirror each other, for example 15.98289 at 1.5 and 4.01711 at 1.6, which are 10
        // plus and minus 5.98289. Editing one side of the wave without its mirror breaks that
        // symmetry. The second component eases from 5 to 4 over the same 0.33333 to 0.9 stretch
        // and then stays at 4. The first component is always 0. The five identical keyframes up to
        // 0.33333 hold the starting pose before anything moves. Most keyframes are 0.03333 apart,
        // but 0.76667, 1.53333 and 1.56667 are absent, so those spans rest on wider gaps.
        builder.m_232279_("wing_r", new AnimationChannel(AnimationChannel.Targets.f_232251_,
            new Keyframe(0.0f, KeyframeAnimations.m_253186_(0.0f, 5.0f, -80.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.10000f, KeyframeAnimations.m_253186_(0.0f, 5.0f, -80.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.20000f, KeyframeAnimations.m_253186_(0.0f, 5.0f, -80.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.30000f, KeyframeAnimations.m_253186_(0.0f, 5.0f, -80.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.33333f, KeyframeAnimations.m_253186_(0.0f, 5.0f, -80.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.36667f, KeyframeAnimations.m_253186_(0.0f, 4.99730f, -79.79306f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.40000f, KeyframeAnimations.m_253186_(0.0f, 4.97671f, -78.28995f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.43333f, KeyframeAnimations.m_253186_(0.0f, 4.93809f, -75.62703f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.46667f, KeyframeAnimations.m_253186_(0.0f, 4.88410f, -72.07810f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.50000f, KeyframeAnimations.m_253186_(0.0f, 4.81743f, -67.83638f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.53333f, KeyframeAnimations.m_253186_(0.0f, 4.74075f, -63.01767f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.56667f, KeyframeAnimations.m_253186_(0.0f, 4.65670f, -57.67829f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.60000f, KeyframeAnimations.m_253186_(0.0f, 4.56799f, -51.84086f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.63333f, KeyframeAnimations.m_253186_(0.0f, 4.47729f, -45.50789f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.66667f, KeyframeAnimations.m_253186_(0.0f, 4.38722f, -38.69040f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.70000f, KeyframeAnimations.m_253186_(0.0f, 4.30053f, -31.43873f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.73333f, KeyframeAnimations.m_253186_(0.0f, 4.21984f, -23.85192f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.80000f, KeyframeAnimations.m_253186_(0.0f, 4.08715f, -8.44926f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.83333f, KeyframeAnimations.m_253186_(0.0f, 4.04052f, -1.24302f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.86667f, KeyframeAnimations.m_253186_(0.0f, 4.01057f, 5.08103f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.90000f, KeyframeAnimations.m_253186_(0.0f, 4.00000f, 10.00000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.93333f, KeyframeAnimations.m_253186_(0.0f, 4.00000f, 14.00988f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.96667f, KeyframeAnimations.m_253186_(0.0f, 4.00000f, 17.91708f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.00000f, KeyframeAnimations.m_253186_(0.0f, 4.00000f, 21.61808f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.03333f, KeyframeAnimations.m_253186_(0.0f, 4.00000f, 25.01823f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.06667f, KeyframeAnimations.m_253186_(0.0f, 4.00000f, 28.03034f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.10000f, KeyframeAnimations.m_253186_(0.0f, 4.00000f, 30.57460f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.13333f, KeyframeAnimations.m_253186_(0.0f, 4.00000f, 32.58609f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.16667f, KeyframeAnimations.m_253186_(0.0f, 4.00000f, 34.01306f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.20000f, KeyframeAnimations.m_253186_(0.0f, 4.00000f, 34.81772f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.23333f, KeyframeAnimations.m_253186_(0.0f, 4.00000f, 34.97974f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.26667f, KeyframeAnimations.m_253186_(0.0f, 4.00000f, 34.49469f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.30000f, KeyframeAnimations.m_253186_(0.0f, 4.00000f, 33.37541f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.33333f, KeyframeAnimations.m_253186_(0.0f, 4.00000f, 31.65084f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.36667f, KeyframeAnimations.m_253186_(0.0f, 4.00000f, 29.36487f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.40000f, KeyframeAnimations.m_253186_(0.0f, 4.00000f, 26.57807f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.43333f, KeyframeAnimations.m_253186_(0.0f, 4.00000f, 23.36199f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.46667f, KeyframeAnimations.m_253186_(0.0f, 4.00000f, 19.79879f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.50000f, KeyframeAnimations.m_253186_(0.0f, 4.00000f, 15.98289f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.60000f, KeyframeAnimations.m_253186_(0.0f, 4.00000f, 4.01711f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.63333f, KeyframeAnimations.m_253186_(0.0f, 4.00000f, 0.20121f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.66667f, KeyframeAnimations.m_253186_(0.0f, 4.00000f, -3.36199f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.70000f, KeyframeAnimations.m_253186_(0.0f, 4.00000f, -6.57807f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.73333f, KeyframeAnimations.m_253186_(0.0f, 4.00000f, -9.36487f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.76667f, KeyframeAnimations.m_253186_(0.0f, 4.00000f, -11.65084f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.80000f, KeyframeAnimations.m_253186_(0.0f, 4.00000f, -13.37541f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.83333f, KeyframeAnimations.m_253186_(0.0f, 4.00000f, -14.49469f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.86667f, KeyframeAnimations.m_253186_(0.0f, 4.00000f, -14.97974f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.90000f, KeyframeAnimations.m_253186_(0.0f, 4.00000f, -14.81772f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.93333f, KeyframeAnimations.m_253186_(0.0f, 4.00000f, -14.01306f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.96667f, KeyframeAnimations.m_253186_(0.0f, 4.00000f, -12.58609f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.00000f, KeyframeAnimations.m_253186_(0.0f, 4.00000f, -10.57460f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.03333f, KeyframeAnimations.m_253186_(0.0f, 4.00000f, -8.03034f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.06667f, KeyframeAnimations.m_253186_(0.0f, 4.00000f, -5.01823f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.10000f, KeyframeAnimations.m_253186_(0.0f, 4.00000f, -1.61808f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.13333f, KeyframeAnimations.m_253186_(0.0f, 4.00000f, 2.08292f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.16667f, KeyframeAnimations.m_253186_(0.0f, 4.00000f, 5.99012f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.20000f, KeyframeAnimations.m_253186_(0.0f, 4.00000f, 10.00000f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.23333f, KeyframeAnimations.m_253186_(0.0f, 4.00000f, 14.00988f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.26667f, KeyframeAnimations.m_253186_(0.0f, 4.00000f, 17.91708f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.30000f, KeyframeAnimations.m_253186_(0.0f, 4.00000f, 21.61808f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.33333f, KeyframeAnimations.m_253186_(0.0f, 4.00000f, 25.01823f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.36667f, KeyframeAnimations.m_253186_(0.0f, 4.00000f, 28.03034f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.40000f, KeyframeAnimations.m_253186_(0.0f, 4.00000f, 30.57460f), AnimationChannel.Interpolations.f_232229_)
        ));
    }
}
