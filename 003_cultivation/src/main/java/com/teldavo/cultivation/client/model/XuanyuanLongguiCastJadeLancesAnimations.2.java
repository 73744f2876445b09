package com.teldavo.cultivation.client.model;

import net.minecraft.client.animation.AnimationChannel;
import net.minecraft.client.animation.AnimationDefinition;
import net.minecraft.client.animation.Keyframe;
import net.minecraft.client.animation.KeyframeAnimations;

/**
 * Keeps animation tracks as static methods that only add channels to a builder passed in by the
 * caller. The class holds no fields, so adding a track twice to the same builder depends on the
 * caller, not on any state here. Every track's length has to fit the total length that the
 * builder's owner gives the definition; this track runs to 3.60 s.
 */
public final class XuanyuanLongguiCastJadeLancesAnimations {

    /**
     * Adds the neck rotation track of the jade lance casting animation to the given builder.
     */
    private static void addCastJadeLancesNeckRotation(AnimationDefinition.Builder builder) {
        builder.m_232279_("neck", new AnimationChannel(
                AnimationChannel.Targets.f_232251_,
                new Keyframe(0.00F, KeyframeAnimations.m_253186_(0.00000F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.05F, KeyframeAnimations.m_253186_(-0.06887F, 0.03265F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.10F, KeyframeAnimations.m_253186_(-0.25926F, 0.12408F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.15F, KeyframeAnimations.m_253186_(-0.54688F, 0.26449F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.20F, KeyframeAnimations.m_253186_(-0.90741F, 0.44408F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.25F, KeyframeAnimations.m_253186_(-1.31655F, 0.65306F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.30F, KeyframeAnimations.m_253186_(-1.75000F, 0.88163F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.35F, KeyframeAnimations.m_253186_(-2.18345F, 1.12000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.40F, KeyframeAnimations.m_253186_(-2.59259F, 1.35837F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.45F, KeyframeAnimations.m_253186_(-2.95312F, 1.58694F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.50F, KeyframeAnimations.m_253186_(-3.24074F, 1.79592F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.55F, KeyframeAnimations.m_253186_(-3.43113F, 1.97551F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.60F, KeyframeAnimations.m_253186_(-3.50000F, 2.11592F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.65F, KeyframeAnimations.m_253186_(-3.53494F, 2.20735F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.70F, KeyframeAnimations.m_253186_(-3.63073F, 2.24000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.75F, KeyframeAnimations.m_253186_(-3.77385F, 2.24539F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.80F, KeyframeAnimations.m_253186_(-3.95079F, 2.26039F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.85F, KeyframeAnimations.m_253186_(-4.14801F, 2.28326F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.90F, KeyframeAnimations.m_253186_(-4.35199F, 2.31224F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.95F, KeyframeAnimations.m_253186_(-4.54921F, 2.34560F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.00F, KeyframeAnimations.m_253186_(-4.72615F, 2.38158F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.05F, KeyframeAnimations.m_253186_(-4.86927F, 2.41843F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.10F, KeyframeAnimations.m_253186_(-4.96506F, 2.45440F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.15F, KeyframeAnimations.m_253186_(-5.00000F, 2.48776F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.20F, KeyframeAnimations.m_253186_(-5.00000F, 2.51674F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.25F, KeyframeAnimations.m_253186_(-5.00000F, 2.53961F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.30F, KeyframeAnimations.m_253186_(-5.00000F, 2.55461F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.35F, KeyframeAnimations.m_253186_(-5.00000F, 2.56000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.40F, KeyframeAnimations.m_253186_(-5.00000F, 2.41819F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.45F, KeyframeAnimations.m_253186_(-5.00000F, 2.05248F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.50F, KeyframeAnimations.m_253186_(-5.00000F, 1.55242F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.55F, KeyframeAnimations.m_253186_(-5.00000F, 1.00758F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.60F, KeyframeAnimations.m_253186_(-5.00000F, 0.50752F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.65F, KeyframeAnimations.m_253186_(-5.00000F, 0.14181F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.70F, KeyframeAnimations.m_253186_(-5.00000F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.75F, KeyframeAnimations.m_253186_(-5.00000F, -0.14181F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.80F, KeyframeAnimations.m_253186_(-5.00000F, -0.50752F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.85F, KeyframeAnimations.m_253186_(-5.00000F, -1.00758F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.90F, KeyframeAnimations.m_253186_(-5.00000F, -1.55242F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.95F, KeyframeAnimations.m_253186_(-5.00000F, -2.05248F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.00F, KeyframeAnimations.m_253186_(-5.00000F, -2.41819F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.05F, KeyframeAnimations.m_253186_(-5.00000F, -2.56000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.10F, KeyframeAnimations.m_253186_(-4.87997F, -2.52852F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.15F, KeyframeAnimations.m_253186_(-4.55830F, -2.44148F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.20F, KeyframeAnimations.m_253186_(-4.09259F, -2.31000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.25F, KeyframeAnimations.m_253186_(-3.54047F, -2.14519F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.30F, KeyframeAnimations.m_253186_(-2.95953F, -1.95815F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.35F, KeyframeAnimations.m_253186_(-2.40741F, -1.76000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.40F, KeyframeAnimations.m_253186_(-1.94170F, -1.56185F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.45F, KeyframeAnimations.m_253186_(-1.62003F, -1.37481F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.50F, KeyframeAnimations.m_253186_(-1.50000F, -1.21000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.55F, KeyframeAnimations.m_253186_(-1.49098F, -1.07852F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.60F, KeyframeAnimations.m_253186_(-1.46506F, -0.99148F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.65F, KeyframeAnimations.m_253186_(-1.42393F, -0.96000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.70F, KeyframeAnimations.m_253186_(-1.36927F, -0.95230F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.75F, KeyframeAnimations.m_253186_(-1.30278F, -0.93033F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.80F, KeyframeAnimations.m_253186_(-1.22615F, -0.89576F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.85F, KeyframeAnimations.m_253186_(-1.14106F, -0.85027F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.90F, KeyframeAnimations.m_253186_(-1.04921F, -0.79554F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.95F, KeyframeAnimations.m_253186_(-0.95229F, -0.73326F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.00F, KeyframeAnimations.m_253186_(-0.85199F, -0.66510F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.05F, KeyframeAnimations.m_253186_(-0.75000F, -0.59274F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.10F, KeyframeAnimations.m_253186_(-0.64801F, -0.51786F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.15F, KeyframeAnimations.m_253186_(-0.54771F, -0.44214F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.20F, KeyframeAnimations.m_253186_(-0.45079F, -0.36726F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.25F, KeyframeAnimations.m_253186_(-0.35894F, -0.29490F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.30F, KeyframeAnimations.m_253186_(-0.27385F, -0.22674F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.35F, KeyframeAnimations.m_253186_(-0.19722F, -0.16445F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.40F, KeyframeAnimations.m_253186_(-0.13073F, -0.10973F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.45F, KeyframeAnimations.m_253186_(-0.07607F, -0.06424F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.50F, KeyframeAnimations.m_253186_(-0.03494F, -0.02967F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.55F, KeyframeAnimations.m_253186_(-0.00902F, -0.00770F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.60F, KeyframeAnimations.m_253186_(0.00000F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_)
        ));
    }

}
