package com.teldavo.cultivation.client.model;

import net.minecraft.client.animation.AnimationChannel;
import net.minecraft.client.animation.AnimationDefinition;
import net.minecraft.client.animation.Keyframe;
import net.minecraft.client.animation.KeyframeAnimations;

/**
 * The CAST_TIDAL_BURST clip of {@link TidalBurstEffectModel}, 3.4 s (68 ticks, the model's
 * CLIP_SECONDS). The charge rings gather and spin (0 to 1.2 s), the projectile leaves (1.2 to
 * 1.6 s), then the impact ring spreads and fades while the motes rise (1.6 to 3.4 s). Every channel
 * ends at the clip length, and hidden bones are held at scale 0.001.
 */
public final class TidalBurstEffectAnimations {
    private static final float LENGTH = 3.4f;
    private static final float HIDDEN = 0.001f;

    public static final AnimationDefinition CAST_TIDAL_BURST = create();

    private TidalBurstEffectAnimations() {
    }

    private static Keyframe scale(float time, double s) {
        return new Keyframe(time, KeyframeAnimations.m_253004_(s, s, s), AnimationChannel.Interpolations.f_232229_);
    }

    private static Keyframe spin(float time, float degrees) {
        return new Keyframe(time, KeyframeAnimations.m_253186_(0f, degrees, 0f), AnimationChannel.Interpolations.f_232229_);
    }

    private static Keyframe move(float time, float x, float y, float z) {
        return new Keyframe(time, KeyframeAnimations.m_253126_(x, y, z), AnimationChannel.Interpolations.f_232229_);
    }

    private static AnimationDefinition create() {
        AnimationDefinition.Builder builder = AnimationDefinition.Builder.m_232275_(LENGTH);
        // The outer ring grows in and turns one and a half times while charging, then vanishes.
        builder.m_232279_("charge_outer", new AnimationChannel(AnimationChannel.Targets.f_232252_,
                scale(0f, HIDDEN), scale(0.6f, 1.0), scale(1.2f, 1.0), scale(1.35f, HIDDEN), scale(LENGTH, HIDDEN)));
        builder.m_232279_("charge_outer", new AnimationChannel(AnimationChannel.Targets.f_232251_,
                spin(0f, 0f), spin(1.2f, 540f), spin(LENGTH, 540f)));
        // The inner ring turns the other way, a little later.
        builder.m_232279_("charge_inner", new AnimationChannel(AnimationChannel.Targets.f_232252_,
                scale(0f, HIDDEN), scale(0.3f, HIDDEN), scale(0.8f, 1.0), scale(1.2f, 1.0), scale(1.3f, HIDDEN),
                scale(LENGTH, HIDDEN)));
        builder.m_232279_("charge_inner", new AnimationChannel(AnimationChannel.Targets.f_232251_,
                spin(0f, 0f), spin(1.2f, -720f), spin(LENGTH, -720f)));
        // The core swells to a peak just before release.
        builder.m_232279_("charge_core", new AnimationChannel(AnimationChannel.Targets.f_232252_,
                scale(0f, HIDDEN), scale(0.5f, 0.6), scale(1.1f, 1.4), scale(1.2f, HIDDEN), scale(LENGTH, HIDDEN)));
        // The projectile shows at release and flies forward (model -z) before it bursts.
        builder.m_232279_("projectile", new AnimationChannel(AnimationChannel.Targets.f_232252_,
                scale(0f, HIDDEN), scale(1.15f, HIDDEN), scale(1.2f, 1.0), scale(1.6f, 1.0), scale(1.65f, HIDDEN),
                scale(LENGTH, HIDDEN)));
        builder.m_232279_("projectile", new AnimationChannel(AnimationChannel.Targets.f_232250_,
                move(0f, 0f, 0f, 0f), move(1.2f, 0f, 0f, 0f), move(1.6f, 0f, 0f, -48f), move(LENGTH, 0f, 0f, -48f)));
        // The impact ring spreads out from the landing point and shrinks away at the end.
        builder.m_232279_("impact_ring", new AnimationChannel(AnimationChannel.Targets.f_232252_,
                scale(0f, HIDDEN), scale(1.6f, HIDDEN), scale(1.7f, 0.3), scale(2.4f, 1.0), scale(3.0f, 1.15),
                scale(LENGTH, HIDDEN)));
        builder.m_232279_("impact_ring", new AnimationChannel(AnimationChannel.Targets.f_232250_,
                move(0f, 0f, 0f, -48f), move(LENGTH, 0f, 0f, -48f)));
        // Motes drift up from the impact.
        builder.m_232279_("mote", new AnimationChannel(AnimationChannel.Targets.f_232252_,
                scale(0f, HIDDEN), scale(1.6f, HIDDEN), scale(1.8f, 1.0), scale(3.0f, 0.8), scale(LENGTH, HIDDEN)));
        builder.m_232279_("mote", new AnimationChannel(AnimationChannel.Targets.f_232250_,
                move(0f, 0f, 0f, -48f), move(1.6f, 0f, 0f, -48f), move(LENGTH, 0f, 20f, -48f)));
        return builder.m_232282_();
    }
}
