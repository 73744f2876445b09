package com.teldavo.cultivation.client.model;

import net.minecraft.client.animation.AnimationChannel;
import net.minecraft.client.animation.AnimationDefinition;
import net.minecraft.client.animation.Keyframe;
import net.minecraft.client.animation.KeyframeAnimations;

/**
 * Animation data for the cast jade lances animation.
 */
public final class XuanyuanLongguiCastJadeLancesAnimations {

    // Adds the jaw rotation channel for the cast jade lances animation.
    private static void addCastJadeLancesJawRotation(AnimationDefinition.Builder builder) {
        // The curve is stored as dense samples, mostly every 0.05 and sometimes every 1/60
        // (1.233333, 1.416667). Every key uses the same f_232229_ interpolation, so the eased
        // shape lives only in these values. To retime a segment, recompute its samples rather than
        // moving a few keys.
        builder.m_232279_("jaw", new AnimationChannel(
                AnimationChannel.Targets.f_232251_,
                new Keyframe(0.000F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.050F, KeyframeAnimations.m_253186_(0.06887F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.100F, KeyframeAnimations.m_253186_(0.25926F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.150F, KeyframeAnimations.m_253186_(0.54688F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.200F, KeyframeAnimations.m_253186_(0.90741F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.250F, KeyframeAnimations.m_253186_(1.31655F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.300F, KeyframeAnimations.m_253186_(1.75000F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.350F, KeyframeAnimations.m_253186_(2.18345F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.400F, KeyframeAnimations.m_253186_(2.59259F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.450F, KeyframeAnimations.m_253186_(2.95312F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.500F, KeyframeAnimations.m_253186_(3.24074F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.550F, KeyframeAnimations.m_253186_(3.43113F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.600F, KeyframeAnimations.m_253186_(3.50000F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.650F, KeyframeAnimations.m_253186_(3.53494F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.700F, KeyframeAnimations.m_253186_(3.63073F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.750F, KeyframeAnimations.m_253186_(3.77385F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.800F, KeyframeAnimations.m_253186_(3.95079F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.850F, KeyframeAnimations.m_253186_(4.14801F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.900F, KeyframeAnimations.m_253186_(4.35199F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.950F, KeyframeAnimations.m_253186_(4.54921F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.000F, KeyframeAnimations.m_253186_(4.72615F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.050F, KeyframeAnimations.m_253186_(4.86927F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.100F, KeyframeAnimations.m_253186_(4.96506F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.150F, KeyframeAnimations.m_253186_(5.00000F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.200F, KeyframeAnimations.m_253186_(5.00000F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.233333F, KeyframeAnimations.m_253186_(5.00000F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.250F, KeyframeAnimations.m_253186_(5.18182F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.300F, KeyframeAnimations.m_253186_(6.09091F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.350F, KeyframeAnimations.m_253186_(7.00000F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.400F, KeyframeAnimations.m_253186_(6.09091F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.416667F, KeyframeAnimations.m_253186_(5.81818F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.450F, KeyframeAnimations.m_253186_(5.81818F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.466667F, KeyframeAnimations.m_253186_(5.93939F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.500F, KeyframeAnimations.m_253186_(6.54545F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.516667F, KeyframeAnimations.m_253186_(6.84849F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.533333F, KeyframeAnimations.m_253186_(6.84849F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.550F, KeyframeAnimations.m_253186_(6.54545F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.583333F, KeyframeAnimations.m_253186_(5.93939F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.600F, KeyframeAnimations.m_253186_(5.81818F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.633333F, KeyframeAnimations.m_253186_(5.81818F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.650F, KeyframeAnimations.m_253186_(6.09091F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.700F, KeyframeAnimations.m_253186_(7.00000F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.750F, KeyframeAnimations.m_253186_(6.09091F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.766667F, KeyframeAnimations.m_253186_(5.81818F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.800F, KeyframeAnimations.m_253186_(5.81818F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.816667F, KeyframeAnimations.m_253186_(5.93939F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.850F, KeyframeAnimations.m_253186_(6.54545F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.866667F, KeyframeAnimations.m_253186_(6.84849F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.883333F, KeyframeAnimations.m_253186_(6.84849F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.900F, KeyframeAnimations.m_253186_(6.54545F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.933333F, KeyframeAnimations.m_253186_(5.93939F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.950F, KeyframeAnimations.m_253186_(5.81818F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.983333F, KeyframeAnimations.m_253186_(5.81818F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.000F, KeyframeAnimations.m_253186_(6.09091F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.050F, KeyframeAnimations.m_253186_(7.00000F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.100F, KeyframeAnimations.m_253186_(5.97088F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.150F, KeyframeAnimations.m_253186_(4.74012F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.166667F, KeyframeAnimations.m_253186_(4.41622F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.200F, KeyframeAnimations.m_253186_(4.09259F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.250F, KeyframeAnimations.m_253186_(3.54047F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.300F, KeyframeAnimations.m_253186_(2.95953F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.350F, KeyframeAnimations.m_253186_(2.40741F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.400F, KeyframeAnimations.m_253186_(1.94170F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.450F, KeyframeAnimations.m_253186_(1.62003F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.500F, KeyframeAnimations.m_253186_(1.50000F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.550F, KeyframeAnimations.m_253186_(1.49098F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.600F, KeyframeAnimations.m_253186_(1.46506F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.650F, KeyframeAnimations.m_253186_(1.42393F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.700F, KeyframeAnimations.m_253186_(1.36927F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.750F, KeyframeAnimations.m_253186_(1.30278F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.800F, KeyframeAnimations.m_253186_(1.22615F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.850F, KeyframeAnimations.m_253186_(1.14106F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.900F, KeyframeAnimations.m_253186_(1.04921F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.950F, KeyframeAnimations.m_253186_(0.95229F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.000F, KeyframeAnimations.m_253186_(0.85199F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.050F, KeyframeAnimations.m_253186_(0.75000F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.100F, KeyframeAnimations.m_253186_(0.64801F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.150F, KeyframeAnimations.m_253186_(0.54771F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.200F, KeyframeAnimations.m_253186_(0.45079F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.250F, KeyframeAnimations.m_253186_(0.35894F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.300F, KeyframeAnimations.m_253186_(0.27385F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.350F, KeyframeAnimations.m_253186_(0.19722F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.400F, KeyframeAnimations.m_253186_(0.13073F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.450F, KeyframeAnimations.m_253186_(0.07607F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.500F, KeyframeAnimations.m_253186_(0.03494F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.550F, KeyframeAnimations.m_253186_(0.00902F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.600F, KeyframeAnimations.m_253186_(0.00000F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_)
                ));
    }

}
