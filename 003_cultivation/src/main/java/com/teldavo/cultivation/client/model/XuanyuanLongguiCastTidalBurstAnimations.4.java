package com.teldavo.cultivation.client.model;

import net.minecraft.client.animation.AnimationChannel;
import net.minecraft.client.animation.AnimationDefinition;
import net.minecraft.client.animation.Keyframe;
import net.minecraft.client.animation.KeyframeAnimations;

/**
 * Holds keyframe data for the cast tidal burst animation as static helpers that write into a
 * caller's builder. The class is final and keeps no state, so each helper can be called once per
 * builder without setup.
 */
public final class XuanyuanLongguiCastTidalBurstAnimations {

    /**
     * Adds the rotation keyframes for the first tail segment to the given animation builder.
     */
    private static void addCastTidalBurstTail1Rotation(AnimationDefinition.Builder builder) {
        builder.m_232279_("tail_1", new AnimationChannel(AnimationChannel.Targets.f_232251_,
                new Keyframe(0.00F, KeyframeAnimations.m_253186_(0.00F, 0.0F, 0.00F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.05F, KeyframeAnimations.m_253186_(0.00F, 0.03822F, 0.00F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.10F, KeyframeAnimations.m_253186_(0.00F, 0.14578F, 0.00F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.15F, KeyframeAnimations.m_253186_(0.00F, 0.312F, 0.00F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.20F, KeyframeAnimations.m_253186_(0.00F, 0.52622F, 0.00F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.25F, KeyframeAnimations.m_253186_(0.00F, 0.77778F, 0.00F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.30F, KeyframeAnimations.m_253186_(0.00F, 1.056F, 0.00F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.35F, KeyframeAnimations.m_253186_(0.00F, 1.35022F, 0.00F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.40F, KeyframeAnimations.m_253186_(0.00F, 1.64978F, 0.00F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.45F, KeyframeAnimations.m_253186_(0.00F, 1.944F, 0.00F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.50F, KeyframeAnimations.m_253186_(0.00F, 2.22222F, 0.00F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.55F, KeyframeAnimations.m_253186_(0.00F, 2.47378F, 0.00F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.60F, KeyframeAnimations.m_253186_(0.00F, 2.688F, 0.00F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.65F, KeyframeAnimations.m_253186_(0.00F, 2.85422F, 0.00F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.70F, KeyframeAnimations.m_253186_(0.00F, 2.96178F, 0.00F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.75F, KeyframeAnimations.m_253186_(0.00F, 3.0000F, 0.00F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.80F, KeyframeAnimations.m_253186_(0.00F, 3.0000F, 0.00F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.85F, KeyframeAnimations.m_253186_(0.00F, 3.0000F, 0.00F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.90F, KeyframeAnimations.m_253186_(0.00F, 3.0000F, 0.00F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.95F, KeyframeAnimations.m_253186_(0.00F, 3.0000F, 0.00F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.0000F, KeyframeAnimations.m_253186_(0.00F, 3.0000F, 0.00F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.05F, KeyframeAnimations.m_253186_(0.00F, 3.0000F, 0.00F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.10F, KeyframeAnimations.m_253186_(0.00F, 3.0000F, 0.00F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.15F, KeyframeAnimations.m_253186_(0.00F, 3.0000F, 0.00F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.183333F, KeyframeAnimations.m_253186_(0.00F, 2.97092F, 0.00F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.2000F, KeyframeAnimations.m_253186_(0.00F, 2.8602F, 0.00F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.216667F, KeyframeAnimations.m_253186_(0.00F, 2.67961F, 0.00F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.2500F, KeyframeAnimations.m_253186_(0.00F, 2.16364F, 0.00F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.283333F, KeyframeAnimations.m_253186_(0.00F, 1.52609F, 0.00F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.3000F, KeyframeAnimations.m_253186_(0.00F, 1.00019F, 0.00F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.3500F, KeyframeAnimations.m_253186_(0.00F, -1.20431F, 0.00F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.366667F, KeyframeAnimations.m_253186_(0.00F, -1.73204F, 0.00F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.383333F, KeyframeAnimations.m_253186_(0.00F, -1.95439F, 0.00F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.4000F, KeyframeAnimations.m_253186_(0.00F, -1.97819F, 0.00F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.4500F, KeyframeAnimations.m_253186_(0.00F, -1.77045F, 0.00F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.5000F, KeyframeAnimations.m_253186_(0.00F, -1.43598F, 0.00F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.5500F, KeyframeAnimations.m_253186_(0.00F, -1.0900F, 0.00F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.6000F, KeyframeAnimations.m_253186_(0.00F, -0.84769F, 0.00F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.6500F, KeyframeAnimations.m_253186_(0.00F, -0.79578F, 0.00F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.7000F, KeyframeAnimations.m_253186_(0.00F, -0.75205F, 0.00F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.7500F, KeyframeAnimations.m_253186_(0.00F, -0.67018F, 0.00F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.8000F, KeyframeAnimations.m_253186_(0.00F, -0.56173F, 0.00F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.8500F, KeyframeAnimations.m_253186_(0.00F, -0.43825F, 0.00F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.9000F, KeyframeAnimations.m_253186_(0.00F, -0.3113F, 0.00F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.9500F, KeyframeAnimations.m_253186_(0.00F, -0.19244F, 0.00F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.0000F, KeyframeAnimations.m_253186_(0.00F, -0.09324F, 0.00F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.0500F, KeyframeAnimations.m_253186_(0.00F, -0.02524F, 0.00F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.1000F, KeyframeAnimations.m_253186_(0.00F, 0.0000F, 0.00F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.1500F, KeyframeAnimations.m_253186_(0.00F, 0.0000F, 0.00F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.2000F, KeyframeAnimations.m_253186_(0.00F, 0.0000F, 0.00F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.2500F, KeyframeAnimations.m_253186_(0.00F, 0.0000F, 0.00F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.3000F, KeyframeAnimations.m_253186_(0.00F, 0.0000F, 0.00F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.3500F, KeyframeAnimations.m_253186_(0.00F, 0.0000F, 0.00F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.4000F, KeyframeAnimations.m_253186_(0.00F, 0.0000F, 0.00F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.4500F, KeyframeAnimations.m_253186_(0.00F, 0.0000F, 0.00F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.5000F, KeyframeAnimations.m_253186_(0.00F, 0.0000F, 0.00F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.5500F, KeyframeAnimations.m_253186_(0.00F, 0.0000F, 0.00F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.6000F, KeyframeAnimations.m_253186_(0.00F, 0.0000F, 0.00F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.6500F, KeyframeAnimations.m_253186_(0.00F, 0.0000F, 0.00F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.7000F, KeyframeAnimations.m_253186_(0.00F, 0.0000F, 0.00F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.7500F, KeyframeAnimations.m_253186_(0.00F, 0.0000F, 0.00F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.8000F, KeyframeAnimations.m_253186_(0.00F, 0.0000F, 0.00F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.8500F, KeyframeAnimations.m_253186_(0.00F, 0.0000F, 0.00F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.9000F, KeyframeAnimations.m_253186_(0.00F, 0.0000F, 0.00F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.9500F, KeyframeAnimations.m_253186_(0.00F, 0.0000F, 0.00F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.0000F, KeyframeAnimations.m_253186_(0.00F, 0.0000F, 0.00F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.0500F, KeyframeAnimations.m_253186_(0.00F, 0.0000F, 0.00F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.1000F, KeyframeAnimations.m_253186_(0.00F, 0.0000F, 0.00F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.1500F, KeyframeAnimations.m_253186_(0.00F, 0.0000F, 0.00F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.2000F, KeyframeAnimations.m_253186_(0.00F, 0.0000F, 0.00F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.2500F, KeyframeAnimations.m_253186_(0.00F, 0.0000F, 0.00F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.3000F, KeyframeAnimations.m_253186_(0.00F, 0.0000F, 0.00F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.3500F, KeyframeAnimations.m_253186_(0.00F, 0.0000F, 0.00F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.4000F, KeyframeAnimations.m_253186_(0.00F, 0.0000F, 0.00F), AnimationChannel.Interpolations.f_232229_)
        ));
    }

}
