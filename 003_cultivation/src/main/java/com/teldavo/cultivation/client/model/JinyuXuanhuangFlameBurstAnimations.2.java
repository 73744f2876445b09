package com.teldavo.cultivation.client.model;

import net.minecraft.client.animation.AnimationChannel;
import net.minecraft.client.animation.AnimationDefinition;
import net.minecraft.client.animation.Keyframe;
import net.minecraft.client.animation.KeyframeAnimations;

/**
 * Keyframe data for the "jaw" and "crest" parts of the flame burst. Each helper adds one channel
 * to the builder it is given, and that builder must not be null. Both channels run from 0 to 2.8 s
 * and are back at zero from 2.2 s on, so the two parts finish their motion together. Retiming one
 * channel without the other breaks that alignment. Only the first component of each vector varies;
 * the other two are always zero.
 */
public final class JinyuXuanhuangFlameBurstAnimations {

    /**
     * Adds the jaw channel. The jaw stays at zero until 0.63333 s and opens to 29 by 0.86667 s. It
     * holds 29 until 1.6 s, closes back to zero by 2.2 s, then holds zero to 2.8 s.
     */
    private static void addFlameBurstJawRotation(AnimationDefinition.Builder builder) {
        // Keys are listed in ascending time, and the lookup between neighbouring keys depends on
        // that order. The closely spaced keys, about 1/30 s apart, sample an eased curve. Removing
        // them would change the path between the keys that remain. The rise and fall are symmetric
        // about their midpoints: the rise keys at 0.73333 and 0.76667 average (10.90786 +
        // 18.09214) / 2 = 14.5. The closing curve passes 14.5 at 1.9 s, which is half of 29 and
        // halfway between 1.6 s and 2.2 s. The repeated equal keys pin the value flat over each
        // hold. Changing the peak of 29 means rescaling every sampled key in between, not only the
        // 29 entries.
        builder.m_232279_("jaw", new AnimationChannel(AnimationChannel.Targets.f_232251_, 
            new Keyframe(0.00000F, KeyframeAnimations.m_253186_(0.00000F,0.00000F,0.00000F), AnimationChannel.Interpolations.f_232229_), 
            new Keyframe(0.10000F, KeyframeAnimations.m_253186_(0.00000F,0.00000F,0.00000F), AnimationChannel.Interpolations.f_232229_), 
            new Keyframe(0.20000F, KeyframeAnimations.m_253186_(0.00000F,0.00000F,0.00000F), AnimationChannel.Interpolations.f_232229_), 
            new Keyframe(0.30000F, KeyframeAnimations.m_253186_(0.00000F,0.00000F,0.00000F), AnimationChannel.Interpolations.f_232229_), 
            new Keyframe(0.40000F, KeyframeAnimations.m_253186_(0.00000F,0.00000F,0.00000F), AnimationChannel.Interpolations.f_232229_), 
            new Keyframe(0.50000F, KeyframeAnimations.m_253186_(0.00000F,0.00000F,0.00000F), AnimationChannel.Interpolations.f_232229_), 
            new Keyframe(0.60000F, KeyframeAnimations.m_253186_(0.00000F,0.00000F,0.00000F), AnimationChannel.Interpolations.f_232229_), 
            new Keyframe(0.63333F, KeyframeAnimations.m_253186_(0.00000F,0.00000F,0.00000F), AnimationChannel.Interpolations.f_232229_), 
            new Keyframe(0.66667F, KeyframeAnimations.m_253186_(0.57082F,0.00000F,0.00000F), AnimationChannel.Interpolations.f_232229_), 
            new Keyframe(0.70000F, KeyframeAnimations.m_253186_(4.53125F,0.00000F,0.00000F), AnimationChannel.Interpolations.f_232229_), 
            new Keyframe(0.73333F, KeyframeAnimations.m_253186_(10.90786F,0.00000F,0.00000F), AnimationChannel.Interpolations.f_232229_), 
            new Keyframe(0.76667F, KeyframeAnimations.m_253186_(18.09214F,0.00000F,0.00000F), AnimationChannel.Interpolations.f_232229_), 
            new Keyframe(0.80000F, KeyframeAnimations.m_253186_(24.46875F,0.00000F,0.00000F), AnimationChannel.Interpolations.f_232229_), 
            new Keyframe(0.83333F, KeyframeAnimations.m_253186_(28.42918F,0.00000F,0.00000F), AnimationChannel.Interpolations.f_232229_), 
            new Keyframe(0.86667F, KeyframeAnimations.m_253186_(29.00000F,0.00000F,0.00000F), AnimationChannel.Interpolations.f_232229_), 
            new Keyframe(0.90000F, KeyframeAnimations.m_253186_(29.00000F,0.00000F,0.00000F), AnimationChannel.Interpolations.f_232229_), 
            new Keyframe(1.00000F, KeyframeAnimations.m_253186_(29.00000F,0.00000F,0.00000F), AnimationChannel.Interpolations.f_232229_), 
            new Keyframe(1.10000F, KeyframeAnimations.m_253186_(29.00000F,0.00000F,0.00000F), AnimationChannel.Interpolations.f_232229_), 
            new Keyframe(1.20000F, KeyframeAnimations.m_253186_(29.00000F,0.00000F,0.00000F), AnimationChannel.Interpolations.f_232229_), 
            new Keyframe(1.30000F, KeyframeAnimations.m_253186_(29.00000F,0.00000F,0.00000F), AnimationChannel.Interpolations.f_232229_), 
            new Keyframe(1.40000F, KeyframeAnimations.m_253186_(29.00000F,0.00000F,0.00000F), AnimationChannel.Interpolations.f_232229_), 
            new Keyframe(1.50000F, KeyframeAnimations.m_253186_(29.00000F,0.00000F,0.00000F), AnimationChannel.Interpolations.f_232229_), 
            new Keyframe(1.60000F, KeyframeAnimations.m_253186_(29.00000F,0.00000F,0.00000F), AnimationChannel.Interpolations.f_232229_), 
            new Keyframe(1.66667F, KeyframeAnimations.m_253186_(28.90544F,0.00000F,0.00000F), AnimationChannel.Interpolations.f_232229_), 
            new Keyframe(1.70000F, KeyframeAnimations.m_253186_(28.18800F,0.00000F,0.00000F), AnimationChannel.Interpolations.f_232229_), 
            new Keyframe(1.73333F, KeyframeAnimations.m_253186_(26.85201F,0.00000F,0.00000F), AnimationChannel.Interpolations.f_232229_), 
            new Keyframe(1.76667F, KeyframeAnimations.m_253186_(24.99994F,0.00000F,0.00000F), AnimationChannel.Interpolations.f_232229_), 
            new Keyframe(1.80000F, KeyframeAnimations.m_253186_(22.73600F,0.00000F,0.00000F), AnimationChannel.Interpolations.f_232229_), 
            new Keyframe(1.83333F, KeyframeAnimations.m_253186_(20.16279F,0.00000F,0.00000F), AnimationChannel.Interpolations.f_232229_), 
            new Keyframe(1.86667F, KeyframeAnimations.m_253186_(17.38253F,0.00000F,0.00000F), AnimationChannel.Interpolations.f_232229_), 
            new Keyframe(1.90000F, KeyframeAnimations.m_253186_(14.50000F,0.00000F,0.00000F), AnimationChannel.Interpolations.f_232229_), 
            new Keyframe(1.93333F, KeyframeAnimations.m_253186_(11.61747F,0.00000F,0.00000F), AnimationChannel.Interpolations.f_232229_), 
            new Keyframe(1.96667F, KeyframeAnimations.m_253186_(8.83721F,0.00000F,0.00000F), AnimationChannel.Interpolations.f_232229_), 
            new Keyframe(2.00000F, KeyframeAnimations.m_253186_(6.26400F,0.00000F,0.00000F), AnimationChannel.Interpolations.f_232229_), 
            new Keyframe(2.03333F, KeyframeAnimations.m_253186_(4.00006F,0.00000F,0.00000F), AnimationChannel.Interpolations.f_232229_), 
            new Keyframe(2.06667F, KeyframeAnimations.m_253186_(2.14799F,0.00000F,0.00000F), AnimationChannel.Interpolations.f_232229_), 
            new Keyframe(2.10000F, KeyframeAnimations.m_253186_(0.81200F,0.00000F,0.00000F), AnimationChannel.Interpolations.f_232229_), 
            new Keyframe(2.13333F, KeyframeAnimations.m_253186_(0.09456F,0.00000F,0.00000F), AnimationChannel.Interpolations.f_232229_), 
            new Keyframe(2.20000F, KeyframeAnimations.m_253186_(0.00000F,0.00000F,0.00000F), AnimationChannel.Interpolations.f_232229_), 
            new Keyframe(2.30000F, KeyframeAnimations.m_253186_(0.00000F,0.00000F,0.00000F), AnimationChannel.Interpolations.f_232229_), 
            new Keyframe(2.40000F, KeyframeAnimations.m_253186_(0.00000F,0.00000F,0.00000F), AnimationChannel.Interpolations.f_232229_), 
            new Keyframe(2.50000F, KeyframeAnimations.m_253186_(0.00000F,0.00000F,0.00000F), AnimationChannel.Interpolations.f_232229_), 
            new Keyframe(2.60000F, KeyframeAnimations.m_253186_(0.00000F,0.00000F,0.00000F), AnimationChannel.Interpolations.f_232229_), 
            new Keyframe(2.70000F, KeyframeAnimations.m_253186_(0.00000F,0.00000F,0.00000F), AnimationChannel.Interpolations.f_232229_), 
            new Keyframe(2.80000F, KeyframeAnimations.m_253186_(0.00000F,0.00000F,0.00000F), AnimationChannel.Interpolations.f_232229_)));
    }

    /**
     * Adds the crest channel. The crest starts moving at once and peaks near 9.97 around 0.55 s.
     * It then swings below zero, reaching -7 by 1.2 s, and holds there until 1.6 s. It returns to
     * zero by 2.2 s and holds zero to 2.8 s.
     */
    private static void addFlameBurstCrestRotation(AnimationDefinition.Builder builder) {
        // The overshoot past zero, with a small dip to -0.06244 at 0.86667 s, is part of the
        // sampled swing. The curve crosses zero between 0.83333 s and 0.86667 s. The return from
        // -7 is symmetric about 1.9 s, where it reads -3.5, half of -7: 1.8 s gives -5.488 and 2.0
        // s gives -1.512, and these sum to -7. The downward swing passes -3.5 at 1.0 s, between
        // the zero crossing and the -7 hold. Keys are in ascending time. Editing the -7 hold
        // requires matching edits to the sampled keys on both sides, or the curve will jump at 1.2
        // s and 1.6 s.
        builder.m_232279_("crest", new AnimationChannel(AnimationChannel.Targets.f_232251_, 
            new Keyframe(0.00000F, KeyframeAnimations.m_253186_(0.00000F,0.00000F,0.00000F), AnimationChannel.Interpolations.f_232229_), 
            new Keyframe(0.03333F, KeyframeAnimations.m_253186_(0.10572F,0.00000F,0.00000F), AnimationChannel.Interpolations.f_232229_), 
            new Keyframe(0.06667F, KeyframeAnimations.m_253186_(0.40519F,0.00000F,0.00000F), AnimationChannel.Interpolations.f_232229_), 
            new Keyframe(0.10000F, KeyframeAnimations.m_253186_(0.87153F,0.00000F,0.00000F), AnimationChannel.Interpolations.f_232229_), 
            new Keyframe(0.13333F, KeyframeAnimations.m_253186_(1.47808F,0.00000F,0.00000F), AnimationChannel.Interpolations.f_232229_), 
            new Keyframe(0.20000F, KeyframeAnimations.m_253186_(3.00526F,0.00000F,0.00000F), AnimationChannel.Interpolations.f_232229_), 
            new Keyframe(0.30000F, KeyframeAnimations.m_253186_(5.67994F,0.00000F,0.00000F), AnimationChannel.Interpolations.f_232229_), 
            new Keyframe(0.36667F, KeyframeAnimations.m_253186_(7.40749F,0.00000F,0.00000F), AnimationChannel.Interpolations.f_232229_), 
            new Keyframe(0.40000F, KeyframeAnimations.m_253186_(8.17431F,0.00000F,0.00000F), AnimationChannel.Interpolations.f_232229_), 
            new Keyframe(0.43333F, KeyframeAnimations.m_253186_(8.84097F,0.00000F,0.00000F), AnimationChannel.Interpolations.f_232229_), 
            new Keyframe(0.46667F, KeyframeAnimations.m_253186_(9.38091F,0.00000F,0.00000F), AnimationChannel.Interpolations.f_232229_), 
            new Keyframe(0.50000F, KeyframeAnimations.m_253186_(9.76709F,0.00000F,0.00000F), AnimationChannel.Interpolations.f_232229_), 
            new Keyframe(0.53333F, KeyframeAnimations.m_253186_(9.97300F,0.00000F,0.00000F), AnimationChannel.Interpolations.f_232229_), 
            new Keyframe(0.56667F, KeyframeAnimations.m_253186_(9.97324F,0.00000F,0.00000F), AnimationChannel.Interpolations.f_232229_), 
            new Keyframe(0.60000F, KeyframeAnimations.m_253186_(9.77778F,0.00000F,0.00000F), AnimationChannel.Interpolations.f_232229_), 
            new Keyframe(0.63333F, KeyframeAnimations.m_253186_(9.43420F,0.00000F,0.00000F), AnimationChannel.Interpolations.f_232229_), 
            new Keyframe(0.66667F, KeyframeAnimations.m_253186_(8.85394F,0.00000F,0.00000F), AnimationChannel.Interpolations.f_232229_), 
            new Keyframe(0.70000F, KeyframeAnimations.m_253186_(7.40625F,0.00000F,0.00000F), AnimationChannel.Interpolations.f_232229_), 
            new Keyframe(0.73333F, KeyframeAnimations.m_253186_(5.37535F,0.00000F,0.00000F), AnimationChannel.Interpolations.f_232229_), 
            new Keyframe(0.76667F, KeyframeAnimations.m_253186_(3.19874F,0.00000F,0.00000F), AnimationChannel.Interpolations.f_232229_), 
            new Keyframe(0.80000F, KeyframeAnimations.m_253186_(1.31597F,0.00000F,0.00000F), AnimationChannel.Interpolations.f_232229_), 
            new Keyframe(0.83333F, KeyframeAnimations.m_253186_(0.16454F,0.00000F,0.00000F), AnimationChannel.Interpolations.f_232229_), 
            new Keyframe(0.86667F, KeyframeAnimations.m_253186_(-0.06244F,0.00000F,0.00000F), AnimationChannel.Interpolations.f_232229_), 
            new Keyframe(0.90000F, KeyframeAnimations.m_253186_(-0.51852F,0.00000F,0.00000F), AnimationChannel.Interpolations.f_232229_), 
            new Keyframe(0.93333F, KeyframeAnimations.m_253186_(-1.32021F,0.00000F,0.00000F), AnimationChannel.Interpolations.f_232229_), 
            new Keyframe(0.96667F, KeyframeAnimations.m_253186_(-2.35265F,0.00000F,0.00000F), AnimationChannel.Interpolations.f_232229_), 
            new Keyframe(1.00000F, KeyframeAnimations.m_253186_(-3.50000F,0.00000F,0.00000F), AnimationChannel.Interpolations.f_232229_), 
            new Keyframe(1.03333F, KeyframeAnimations.m_253186_(-4.64735F,0.00000F,0.00000F), AnimationChannel.Interpolations.f_232229_), 
            new Keyframe(1.06667F, KeyframeAnimations.m_253186_(-5.67979F,0.00000F,0.00000F), AnimationChannel.Interpolations.f_232229_), 
            new Keyframe(1.10000F, KeyframeAnimations.m_253186_(-6.48148F,0.00000F,0.00000F), AnimationChannel.Interpolations.f_232229_), 
            new Keyframe(1.13333F, KeyframeAnimations.m_253186_(-6.93756F,0.00000F,0.00000F), AnimationChannel.Interpolations.f_232229_), 
            new Keyframe(1.20000F, KeyframeAnimations.m_253186_(-7.00000F,0.00000F,0.00000F), AnimationChannel.Interpolations.f_232229_), 
            new Keyframe(1.30000F, KeyframeAnimations.m_253186_(-7.00000F,0.00000F,0.00000F), AnimationChannel.Interpolations.f_232229_), 
            new Keyframe(1.40000F, KeyframeAnimations.m_253186_(-7.00000F,0.00000F,0.00000F), AnimationChannel.Interpolations.f_232229_), 
            new Keyframe(1.50000F, KeyframeAnimations.m_253186_(-7.00000F,0.00000F,0.00000F), AnimationChannel.Interpolations.f_232229_), 
            new Keyframe(1.60000F, KeyframeAnimations.m_253186_(-7.00000F,0.00000F,0.00000F), AnimationChannel.Interpolations.f_232229_), 
            new Keyframe(1.66667F, KeyframeAnimations.m_253186_(-6.97718F,0.00000F,0.00000F), AnimationChannel.Interpolations.f_232229_), 
            new Keyframe(1.70000F, KeyframeAnimations.m_253186_(-6.80400F,0.00000F,0.00000F), AnimationChannel.Interpolations.f_232229_), 
            new Keyframe(1.73333F, KeyframeAnimations.m_253186_(-6.48152F,0.00000F,0.00000F), AnimationChannel.Interpolations.f_232229_), 
            new Keyframe(1.80000F, KeyframeAnimations.m_253186_(-5.48800F,0.00000F,0.00000F), AnimationChannel.Interpolations.f_232229_), 
            new Keyframe(1.90000F, KeyframeAnimations.m_253186_(-3.50000F,0.00000F,0.00000F), AnimationChannel.Interpolations.f_232229_), 
            new Keyframe(2.00000F, KeyframeAnimations.m_253186_(-1.51200F,0.00000F,0.00000F), AnimationChannel.Interpolations.f_232229_), 
            new Keyframe(2.06667F, KeyframeAnimations.m_253186_(-0.51848F,0.00000F,0.00000F), AnimationChannel.Interpolations.f_232229_), 
            new Keyframe(2.10000F, KeyframeAnimations.m_253186_(-0.19600F,0.00000F,0.00000F), AnimationChannel.Interpolations.f_232229_), 
            new Keyframe(2.13333F, KeyframeAnimations.m_253186_(-0.02282F,0.00000F,0.00000F), AnimationChannel.Interpolations.f_232229_), 
            new Keyframe(2.20000F, KeyframeAnimations.m_253186_(0.00000F,0.00000F,0.00000F), AnimationChannel.Interpolations.f_232229_), 
            new Keyframe(2.30000F, KeyframeAnimations.m_253186_(0.00000F,0.00000F,0.00000F), AnimationChannel.Interpolations.f_232229_), 
            new Keyframe(2.40000F, KeyframeAnimations.m_253186_(0.00000F,0.00000F,0.00000F), AnimationChannel.Interpolations.f_232229_), 
            new Keyframe(2.50000F, KeyframeAnimations.m_253186_(0.00000F,0.00000F,0.00000F), AnimationChannel.Interpolations.f_232229_), 
            new Keyframe(2.60000F, KeyframeAnimations.m_253186_(0.00000F,0.00000F,0.00000F), AnimationChannel.Interpolations.f_232229_), 
            new Keyframe(2.70000F, KeyframeAnimations.m_253186_(0.00000F,0.00000F,0.00000F), AnimationChannel.Interpolations.f_232229_), 
            new Keyframe(2.80000F, KeyframeAnimations.m_253186_(0.00000F,0.00000F,0.00000F), AnimationChannel.Interpolations.f_232229_)));
    }

}
