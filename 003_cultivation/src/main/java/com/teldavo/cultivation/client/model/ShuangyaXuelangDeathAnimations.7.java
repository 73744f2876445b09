package com.teldavo.cultivation.client.model;

import net.minecraft.client.animation.AnimationChannel;
import net.minecraft.client.animation.AnimationDefinition;
import net.minecraft.client.animation.Keyframe;
import net.minecraft.client.animation.KeyframeAnimations;

/**
 * Keyframe tables for a death animation, one helper per bone. Each helper adds a single channel to
 * a builder the caller passes in and keeps no state, so calling one twice on the same builder adds
 * its channel twice.
 */
public final class ShuangyaXuelangDeathAnimations {

    /**
     * Adds the "tail_2" channel, which runs from 0 to 1.2 s. The z value is always 0, and y is
     * always -1.2 times x; for example, 0.9 gives -1.08 and 10 gives -12. Any change to x needs
     * the matching y, or the sweep stops tracking that line. The curve eases in three stages. It
     * rises to 1.8 by 0.2 s, almost stalls (only 1.80 to 1.88 by 0.225 s), and climbs to 5.55 by
     * 0.5 s. It then reaches 10 by 0.8 s. Keys fall every 0.025 s where the curve bends and every
     * 0.05 s elsewhere. The keys from 0.8 to 1.2 s repeat the end pose (10, -12, 0), so the bone
     * holds still for the last 0.4 s of the channel.
     */
    private static void addDeathTail2Rotation(AnimationDefinition.Builder builder) {
        // The string key must match the model part name for the channel to reach a part. Keyframes
        // must stay in ascending time order, because each value is taken between the two keys that
        // surround the current time. Every key uses the same interpolation constant, so a key with
        // a different one would change only the segments next to it.
        builder.m_232279_("tail_2", new AnimationChannel(AnimationChannel.Targets.f_232251_,
            new Keyframe(0.0F, KeyframeAnimations.m_253186_(0.00000F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.0250F, KeyframeAnimations.m_253186_(0.07734F, -0.09281F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.0500F, KeyframeAnimations.m_253186_(0.28125F, -0.33750F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.1000F, KeyframeAnimations.m_253186_(0.90000F, -1.08000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.1500F, KeyframeAnimations.m_253186_(1.51875F, -1.82250F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.1750F, KeyframeAnimations.m_253186_(1.72266F, -2.06719F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.2000F, KeyframeAnimations.m_253186_(1.80000F, -2.16000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.2250F, KeyframeAnimations.m_253186_(1.88322F, -2.25987F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.2500F, KeyframeAnimations.m_253186_(2.11182F, -2.53418F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.3000F, KeyframeAnimations.m_253186_(2.87872F, -3.45446F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.3500F, KeyframeAnimations.m_253186_(3.84788F, -4.61745F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.4000F, KeyframeAnimations.m_253186_(4.76647F, -5.71977F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.4250F, KeyframeAnimations.m_253186_(5.12780F, -6.15336F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.4500F, KeyframeAnimations.m_253186_(5.38168F, -6.45801F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.5000F, KeyframeAnimations.m_253186_(5.55054F, -6.66064F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.5250F, KeyframeAnimations.m_253186_(5.74194F, -6.89033F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.5500F, KeyframeAnimations.m_253186_(6.05179F, -7.26215F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.6000F, KeyframeAnimations.m_253186_(6.92383F, -8.30859F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.6500F, KeyframeAnimations.m_253186_(7.96066F, -9.55279F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.7000F, KeyframeAnimations.m_253186_(8.95630F, -10.74756F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.7250F, KeyframeAnimations.m_253186_(9.37429F, -11.24915F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.7500F, KeyframeAnimations.m_253186_(9.70474F, -11.64569F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.7750F, KeyframeAnimations.m_253186_(9.92189F, -11.90627F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.8000F, KeyframeAnimations.m_253186_(10.00000F, -12.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.8500F, KeyframeAnimations.m_253186_(10.00000F, -12.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.9000F, KeyframeAnimations.m_253186_(10.00000F, -12.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.9500F, KeyframeAnimations.m_253186_(10.00000F, -12.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.0000F, KeyframeAnimations.m_253186_(10.00000F, -12.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.0500F, KeyframeAnimations.m_253186_(10.00000F, -12.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.1000F, KeyframeAnimations.m_253186_(10.00000F, -12.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.1500F, KeyframeAnimations.m_253186_(10.00000F, -12.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.2000F, KeyframeAnimations.m_253186_(10.00000F, -12.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_)
        ));
    }

    /**
     * Adds the "tail_3" channel. It uses the same times and values as the "tail_2" helper key for
     * key, so the two bones move in lockstep. An edit to one table that is not copied to the other
     * will make them drift apart.
     */
    private static void addDeathTail3Rotation(AnimationDefinition.Builder builder) {
        // The same rules on key naming and time order apply here as in the "tail_2" channel.
        builder.m_232279_("tail_3", new AnimationChannel(AnimationChannel.Targets.f_232251_,
            new Keyframe(0.0F, KeyframeAnimations.m_253186_(0.00000F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.0250F, KeyframeAnimations.m_253186_(0.07734F, -0.09281F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.0500F, KeyframeAnimations.m_253186_(0.28125F, -0.33750F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.1000F, KeyframeAnimations.m_253186_(0.90000F, -1.08000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.1500F, KeyframeAnimations.m_253186_(1.51875F, -1.82250F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.1750F, KeyframeAnimations.m_253186_(1.72266F, -2.06719F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.2000F, KeyframeAnimations.m_253186_(1.80000F, -2.16000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.2250F, KeyframeAnimations.m_253186_(1.88322F, -2.25987F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.2500F, KeyframeAnimations.m_253186_(2.11182F, -2.53418F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.3000F, KeyframeAnimations.m_253186_(2.87872F, -3.45446F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.3500F, KeyframeAnimations.m_253186_(3.84788F, -4.61745F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.4000F, KeyframeAnimations.m_253186_(4.76647F, -5.71977F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.4250F, KeyframeAnimations.m_253186_(5.12780F, -6.15336F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.4500F, KeyframeAnimations.m_253186_(5.38168F, -6.45801F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.5000F, KeyframeAnimations.m_253186_(5.55054F, -6.66064F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.5250F, KeyframeAnimations.m_253186_(5.74194F, -6.89033F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.5500F, KeyframeAnimations.m_253186_(6.05179F, -7.26215F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.6000F, KeyframeAnimations.m_253186_(6.92383F, -8.30859F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.6500F, KeyframeAnimations.m_253186_(7.96066F, -9.55279F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.7000F, KeyframeAnimations.m_253186_(8.95630F, -10.74756F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.7250F, KeyframeAnimations.m_253186_(9.37429F, -11.24915F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.7500F, KeyframeAnimations.m_253186_(9.70474F, -11.64569F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.7750F, KeyframeAnimations.m_253186_(9.92189F, -11.90627F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.8000F, KeyframeAnimations.m_253186_(10.00000F, -12.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.8500F, KeyframeAnimations.m_253186_(10.00000F, -12.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.9000F, KeyframeAnimations.m_253186_(10.00000F, -12.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.9500F, KeyframeAnimations.m_253186_(10.00000F, -12.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.0000F, KeyframeAnimations.m_253186_(10.00000F, -12.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.0500F, KeyframeAnimations.m_253186_(10.00000F, -12.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.1000F, KeyframeAnimations.m_253186_(10.00000F, -12.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.1500F, KeyframeAnimations.m_253186_(10.00000F, -12.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.2000F, KeyframeAnimations.m_253186_(10.00000F, -12.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_)
        ));
    }

}
