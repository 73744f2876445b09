package com.teldavo.cultivation.client.model;

import net.minecraft.client.animation.AnimationChannel;
import net.minecraft.client.animation.AnimationDefinition;
import net.minecraft.client.animation.Keyframe;
import net.minecraft.client.animation.KeyframeAnimations;

/**
 * Holds keyframe data for the tidal burst cast as static code, with no fields or state. Every
 * value sits inline, so retiming the clip means editing the keyframe lists directly.
 */
public final class XuanyuanLongguiCastTidalBurstAnimations {

    /**
     * Adds one channel to the builder the caller passes in. Nothing is returned; the caller keeps
     * ownership of the builder and decides the clip's overall length and looping. Only the first
     * of the three components ever changes; the other two stay 0 in every key. So this channel
     * moves the jaw about a single axis, and any sideways motion would need values added to those
     * zero slots.
     */
    private static void addCastTidalBurstJawRotation(AnimationDefinition.Builder builder) {
        builder.m_232279_("jaw",
                new AnimationChannel(AnimationChannel.Targets.f_232251_,
                        // Jaw opens to a peak of about 35 degrees near 1.35s, closes again by 2.5s and stays shut
                        new Keyframe(0.0f,  KeyframeAnimations.m_253186_(0.0f,       0f, 0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.05f, KeyframeAnimations.m_253186_(0.20576f,    0f, 0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.10f, KeyframeAnimations.m_253186_(0.75720f,    0f, 0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.15f, KeyframeAnimations.m_253186_(1.55556f,    0f, 0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.20f, KeyframeAnimations.m_253186_(2.50206f,    0f, 0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.25f, KeyframeAnimations.m_253186_(3.49794f,    0f, 0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.30f, KeyframeAnimations.m_253186_(4.44444f,    0f, 0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.35f, KeyframeAnimations.m_253186_(5.24280f,    0f, 0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.40f, KeyframeAnimations.m_253186_(5.79424f,    0f, 0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.45f, KeyframeAnimations.m_253186_(6.00000f,    0f, 0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.466667f, KeyframeAnimations.m_253186_(6.03482f, 0f, 0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.50f, KeyframeAnimations.m_253186_(6.30355f,    0f, 0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.516667f, KeyframeAnimations.m_253186_(6.53092f, 0f, 0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.55f, KeyframeAnimations.m_253186_(7.15526f,    0f, 0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.60f, KeyframeAnimations.m_253186_(8.46673f,    0f, 0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.65f, KeyframeAnimations.m_253186_(10.14952f,   0f, 0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.70f, KeyframeAnimations.m_253186_(12.11524f,   0f, 0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.75f, KeyframeAnimations.m_253186_(14.27546f,   0f, 0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.80f, KeyframeAnimations.m_253186_(16.54179f,   0f, 0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.85f, KeyframeAnimations.m_253186_(18.82579f,   0f, 0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.90f, KeyframeAnimations.m_253186_(21.03906f,   0f, 0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.95f, KeyframeAnimations.m_253186_(23.09319f,   0f, 0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.00f, KeyframeAnimations.m_253186_(24.89977f,   0f, 0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.05f, KeyframeAnimations.m_253186_(26.37037f,   0f, 0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.083333f, KeyframeAnimations.m_253186_(27.12046f,0f, 0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.10f, KeyframeAnimations.m_253186_(27.41659f,   0f, 0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.133333f, KeyframeAnimations.m_253186_(27.83464f,0f, 0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.15f, KeyframeAnimations.m_253186_(27.95002f,   0f, 0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.183333f, KeyframeAnimations.m_253186_(28.12243f,0f, 0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.20f, KeyframeAnimations.m_253186_(28.57704f,   0f, 0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.216667f, KeyframeAnimations.m_253186_(29.29287f,0f, 0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.233333f, KeyframeAnimations.m_253186_(30.19075f,0f, 0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.25f, KeyframeAnimations.m_253186_(31.19153f,   0f, 0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.283333f, KeyframeAnimations.m_253186_(33.18518f,0f, 0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.30f, KeyframeAnimations.m_253186_(34.01974f,   0f, 0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.316667f, KeyframeAnimations.m_253186_(34.64058f,0f, 0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.333333f, KeyframeAnimations.m_253186_(34.96855f,0f, 0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.35f, KeyframeAnimations.m_253186_(34.98634f,   0f, 0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.366667f, KeyframeAnimations.m_253186_(34.90501f,0f, 0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.40f, KeyframeAnimations.m_253186_(34.54081f,   0f, 0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.416667f, KeyframeAnimations.m_253186_(34.26800f,0f, 0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.45f, KeyframeAnimations.m_253186_(33.56607f,   0f, 0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.50f, KeyframeAnimations.m_253186_(32.19782f,   0f, 0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.55f, KeyframeAnimations.m_253186_(30.57175f,   0f, 0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.60f, KeyframeAnimations.m_253186_(28.82355f,   0f, 0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.65f, KeyframeAnimations.m_253186_(27.08892f,   0f, 0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.70f, KeyframeAnimations.m_253186_(25.50356f,   0f, 0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.75f, KeyframeAnimations.m_253186_(24.20316f,   0f, 0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.783333f, KeyframeAnimations.m_253186_(23.56154f,0f, 0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.80f, KeyframeAnimations.m_253186_(23.32341f,   0f, 0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.833333f, KeyframeAnimations.m_253186_(23.03761f,0f, 0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.85f, KeyframeAnimations.m_253186_(23.00000f,   0f, 0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.866667f, KeyframeAnimations.m_253186_(22.95541f,0f, 0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.90f, KeyframeAnimations.m_253186_(22.61265f,   0f, 0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.916667f, KeyframeAnimations.m_253186_(22.32379f,0f, 0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.95f, KeyframeAnimations.m_253186_(21.53437f,   0f, 0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.966667f, KeyframeAnimations.m_253186_(21.04311f,0f, 0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.00f, KeyframeAnimations.m_253186_(19.89076f,   0f, 0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.05f, KeyframeAnimations.m_253186_(17.80747f,   0f, 0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.10f, KeyframeAnimations.m_253186_(15.41010f,   0f, 0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.15f, KeyframeAnimations.m_253186_(12.82431f,   0f, 0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.20f, KeyframeAnimations.m_253186_(10.17569f,   0f, 0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.25f, KeyframeAnimations.m_253186_(7.58990f,    0f, 0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.30f, KeyframeAnimations.m_253186_(5.19254f,    0f, 0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.35f, KeyframeAnimations.m_253186_(3.10924f,    0f, 0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.383333f, KeyframeAnimations.m_253186_(1.95689f, 0f, 0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.40f, KeyframeAnimations.m_253186_(1.46564f,    0f, 0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.433333f, KeyframeAnimations.m_253186_(0.67621f, 0f, 0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.45f, KeyframeAnimations.m_253186_(0.38735f,    0f, 0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.483333f, KeyframeAnimations.m_253186_(0.04459f, 0f, 0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.50f, KeyframeAnimations.m_253186_(0f,          0f, 0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.55f, KeyframeAnimations.m_253186_(0f,          0f, 0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.60f, KeyframeAnimations.m_253186_(0f,          0f, 0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.65f, KeyframeAnimations.m_253186_(0f,          0f, 0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.70f, KeyframeAnimations.m_253186_(0f,          0f, 0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.75f, KeyframeAnimations.m_253186_(0f,          0f, 0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.80f, KeyframeAnimations.m_253186_(0f,          0f, 0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.85f, KeyframeAnimations.m_253186_(0f,          0f, 0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.90f, KeyframeAnimations.m_253186_(0f,          0f, 0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.95f, KeyframeAnimations.m_253186_(0f,          0f, 0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(3.00f, KeyframeAnimations.m_253186_(0f,          0f, 0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(3.05f, KeyframeAnimations.m_253186_(0f,          0f, 0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(3.10f, KeyframeAnimations.m_253186_(0f,          0f, 0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(3.15f, KeyframeAnimations.m_253186_(0f,          0f, 0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(3.20f, KeyframeAnimations.m_253186_(0f,          0f, 0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(3.25f, KeyframeAnimations.m_253186_(0f,          0f, 0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(3.30f, KeyframeAnimations.m_253186_(0f,          0f, 0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(3.35f, KeyframeAnimations.m_253186_(0f,          0f, 0f), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(3.40f, KeyframeAnimations.m_253186_(0f,          0f, 0f), AnimationChannel.Interpolations.f_232229_)
                ));
    }
}
