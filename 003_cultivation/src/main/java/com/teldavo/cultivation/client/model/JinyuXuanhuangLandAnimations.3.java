package com.teldavo.cultivation.client.model;

import net.minecraft.client.animation.AnimationChannel;
import net.minecraft.client.animation.AnimationDefinition;
import net.minecraft.client.animation.Keyframe;
import net.minecraft.client.animation.KeyframeAnimations;

/**
 * Keyframe data for the landing animation, split into one builder method per model part. Each
 * method adds a single channel to the builder it is given and returns nothing. Both channels run
 * from 0.0s to 2.4s and change character at 1.5s, so timing edits need to be made to both
 * together.
 */
public final class JinyuXuanhuangLandAnimations {

    // Left foot holds a 25 degree pitch, then settles back to rest after 1.5s
    private static void addLandFootLRotation(AnimationDefinition.Builder b) {
        // The first value stays at 25 for 1.5s, exactly while wing_r is still running its wave.
        // Moving either hand-off point changes how the foot and the wing line up at the moment of
        // landing. After 1.5s it falls, dips below its later level (9.13882 at 1.9s), rises again
        // to 10.61047 at 2.06667s, and only then drops to 0 at 2.4s. That dip-and-rebound is baked
        // into the samples rather than produced by the interpolation, so smoothing it means
        // editing the values from 1.86667s to 2.1s. Before 1.5s the samples are 0.1s apart; after
        // it they are 1/30s apart, with 1.73333s absent. Ending at 0.0 leaves the foot at its rest
        // angle once the animation finishes. The second and third values are 0 throughout, so only
        // the first axis moves.
        b.m_232279_("foot_l", new AnimationChannel(AnimationChannel.Targets.f_232251_,
            new Keyframe(0.0f, KeyframeAnimations.m_253186_(25.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.1f, KeyframeAnimations.m_253186_(25.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.2f, KeyframeAnimations.m_253186_(25.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.3f, KeyframeAnimations.m_253186_(25.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.4f, KeyframeAnimations.m_253186_(25.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.5f, KeyframeAnimations.m_253186_(25.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.6f, KeyframeAnimations.m_253186_(25.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.7f, KeyframeAnimations.m_253186_(25.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.8f, KeyframeAnimations.m_253186_(25.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.9f, KeyframeAnimations.m_253186_(25.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.0f, KeyframeAnimations.m_253186_(25.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.1f, KeyframeAnimations.m_253186_(25.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.2f, KeyframeAnimations.m_253186_(25.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.3f, KeyframeAnimations.m_253186_(25.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.4f, KeyframeAnimations.m_253186_(25.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.5f, KeyframeAnimations.m_253186_(25.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.53333f, KeyframeAnimations.m_253186_(24.7357f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.56667f, KeyframeAnimations.m_253186_(23.98702f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.6f, KeyframeAnimations.m_253186_(22.82119f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.63333f, KeyframeAnimations.m_253186_(21.30481f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.66667f, KeyframeAnimations.m_253186_(19.50408f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.7f, KeyframeAnimations.m_253186_(17.48685f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.76667f, KeyframeAnimations.m_253186_(13.12124f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.8f, KeyframeAnimations.m_253186_(11.31928f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.83333f, KeyframeAnimations.m_253186_(10.06594f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.86667f, KeyframeAnimations.m_253186_(9.36228f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.9f, KeyframeAnimations.m_253186_(9.13882f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.93333f, KeyframeAnimations.m_253186_(9.28169f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.0f, KeyframeAnimations.m_253186_(10.09878f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.03333f, KeyframeAnimations.m_253186_(10.4743f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.06667f, KeyframeAnimations.m_253186_(10.61047f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.1f, KeyframeAnimations.m_253186_(10.28047f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.13333f, KeyframeAnimations.m_253186_(9.54661f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.16667f, KeyframeAnimations.m_253186_(8.4863f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.2f, KeyframeAnimations.m_253186_(7.17582f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.3f, KeyframeAnimations.m_253186_(2.62548f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.33333f, KeyframeAnimations.m_253186_(1.30305f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.36667f, KeyframeAnimations.m_253186_(0.35858f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.4f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_)));
    }

    // Right wing flaps until 1.5s, then folds down to -80 degrees and holds
    private static void addLandWingRRotation(AnimationDefinition.Builder b) {
        b.m_232279_("wing_r", new AnimationChannel(AnimationChannel.Targets.f_232251_,
            new Keyframe(0.0f, KeyframeAnimations.m_253186_(0.0f, 4.0f, 30.5746f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.03333f, KeyframeAnimations.m_253186_(0.0f, 4.0f, 28.03034f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.06667f, KeyframeAnimations.m_253186_(0.0f, 4.0f, 25.01823f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.1f, KeyframeAnimations.m_253186_(0.0f, 4.0f, 21.61808f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.13333f, KeyframeAnimations.m_253186_(0.0f, 4.0f, 17.91708f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.16667f, KeyframeAnimations.m_253186_(0.0f, 4.0f, 14.00988f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.2f, KeyframeAnimations.m_253186_(0.0f, 4.0f, 10.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.23333f, KeyframeAnimations.m_253186_(0.0f, 4.0f, 5.99012f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.26667f, KeyframeAnimations.m_253186_(0.0f, 4.0f, 2.08292f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.3f, KeyframeAnimations.m_253186_(0.0f, 4.0f, -1.61808f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.33333f, KeyframeAnimations.m_253186_(0.0f, 4.0f, -5.01823f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.36667f, KeyframeAnimations.m_253186_(0.0f, 4.0f, -8.03034f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.4f, KeyframeAnimations.m_253186_(0.0f, 4.0f, -10.5746f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.43333f, KeyframeAnimations.m_253186_(0.0f, 4.0f, -12.58609f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.46667f, KeyframeAnimations.m_253186_(0.0f, 4.0f, -14.01306f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.5f, KeyframeAnimations.m_253186_(0.0f, 4.0f, -14.81772f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.53333f, KeyframeAnimations.m_253186_(0.0f, 4.0f, -14.97974f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.56667f, KeyframeAnimations.m_253186_(0.0f, 4.0f, -14.49469f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.6f, KeyframeAnimations.m_253186_(0.0f, 4.0f, -13.37541f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.63333f, KeyframeAnimations.m_253186_(0.0f, 4.0f, -11.65084f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.66667f, KeyframeAnimations.m_253186_(0.0f, 4.0f, -9.36487f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.7f, KeyframeAnimations.m_253186_(0.0f, 4.0f, -6.57807f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.73333f, KeyframeAnimations.m_253186_(0.0f, 4.0f, -3.36199f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.76667f, KeyframeAnimations.m_253186_(0.0f, 4.0f, 0.20121f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.8f, KeyframeAnimations.m_253186_(0.0f, 4.0f, 4.01711f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.9f, KeyframeAnimations.m_253186_(0.0f, 4.0f, 15.98289f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.93333f, KeyframeAnimations.m_253186_(0.0f, 4.0f, 19.79879f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.96667f, KeyframeAnimations.m_253186_(0.0f, 4.0f, 23.36199f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.0f, KeyframeAnimations.m_253186_(0.0f, 4.0f, 26.57807f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.03333f, KeyframeAnimations.m_253186_(0.0f, 4.0f, 29.36487f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.06667f, KeyframeAnimations.m_253186_(0.0f, 4.0f, 31.65084f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.1f, KeyframeAnimations.m_253186_(0.0f, 4.0f, 33.37541f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.13333f, KeyframeAnimations.m_253186_(0.0f, 4.0f, 34.49469f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.16667f, KeyframeAnimations.m_253186_(0.0f, 4.0f, 34.97974f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.2f, KeyframeAnimations.m_253186_(0.0f, 4.0f, 34.81772f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.23333f, KeyframeAnimations.m_253186_(0.0f, 4.0f, 34.01306f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.26667f, KeyframeAnimations.m_253186_(0.0f, 4.0f, 32.58609f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.3f, KeyframeAnimations.m_253186_(0.0f, 4.0f, 30.5746f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.33333f, KeyframeAnimations.m_253186_(0.0f, 4.0f, 28.03034f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.36667f, KeyframeAnimations.m_253186_(0.0f, 4.0f, 25.01823f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.4f, KeyframeAnimations.m_253186_(0.0f, 4.0f, 21.61808f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.43333f, KeyframeAnimations.m_253186_(0.0f, 4.0f, 17.91708f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.46667f, KeyframeAnimations.m_253186_(0.0f, 4.0f, 14.00988f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.5f, KeyframeAnimations.m_253186_(0.0f, 4.0f, 10.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.53333f, KeyframeAnimations.m_253186_(0.0f, 4.01057f, 5.08103f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.56667f, KeyframeAnimations.m_253186_(0.0f, 4.04052f, -1.24302f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.6f, KeyframeAnimations.m_253186_(0.0f, 4.08715f, -8.44926f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.66667f, KeyframeAnimations.m_253186_(0.0f, 4.21984f, -23.85192f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.7f, KeyframeAnimations.m_253186_(0.0f, 4.30053f, -31.43873f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.73333f, KeyframeAnimations.m_253186_(0.0f, 4.38722f, -38.6904f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.76667f, KeyframeAnimations.m_253186_(0.0f, 4.47729f, -45.50789f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.8f, KeyframeAnimations.m_253186_(0.0f, 4.56799f, -51.84086f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.83333f, KeyframeAnimations.m_253186_(0.0f, 4.6567f, -57.67829f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.86667f, KeyframeAnimations.m_253186_(0.0f, 4.74075f, -63.01767f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.9f, KeyframeAnimations.m_253186_(0.0f, 4.81743f, -67.83638f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.93333f, KeyframeAnimations.m_253186_(0.0f, 4.8841f, -72.0781f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.96667f, KeyframeAnimations.m_253186_(0.0f, 4.93809f, -75.62703f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.0f, KeyframeAnimations.m_253186_(0.0f, 4.97671f, -78.28995f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.03333f, KeyframeAnimations.m_253186_(0.0f, 4.9973f, -79.79306f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.06667f, KeyframeAnimations.m_253186_(0.0f, 5.0f, -80.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.1f, KeyframeAnimations.m_253186_(0.0f, 5.0f, -80.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.2f, KeyframeAnimations.m_253186_(0.0f, 5.0f, -80.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.3f, KeyframeAnimations.m_253186_(0.0f, 5.0f, -80.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.4f, KeyframeAnimations.m_253186_(0.0f, 5.0f, -80.0f), AnimationChannel.Interpolations.f_232229_)));
    }
}
