package com.teldavo.cultivation.client.model;

import net.minecraft.client.animation.AnimationChannel;
import net.minecraft.client.animation.AnimationDefinition;
import net.minecraft.client.animation.Keyframe;
import net.minecraft.client.animation.KeyframeAnimations;

/** Adds the tail-tip rotation channel for the tidal burst cast animation. */
public final class XuanyuanLongguiCastTidalBurstAnimations {
    /**
     * Appends one channel keyed "tail_tip" to the given builder and returns nothing. The caller
     * keeps ownership of the builder and builds the definition afterwards. The "tail_tip" key has
     * to match the name of the model part meant to move, or the channel affects nothing.
     */
    private static void addCastTidalBurstTailTipRotation(AnimationDefinition.Builder builder) {
        // Only the middle component of each key changes. The first and last components stay 0 in
        // every key, so this channel moves on a single axis.
        builder.m_232279_("tail_tip", new AnimationChannel(AnimationChannel.Targets.f_232251_,
                        new Keyframe(0.0F, KeyframeAnimations.m_253186_(0.00000F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.05F, KeyframeAnimations.m_253186_(0.00000F, 0.05351F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.10F, KeyframeAnimations.m_253186_(0.00000F, 0.20409F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.15F, KeyframeAnimations.m_253186_(0.00000F, 0.43680F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.20F, KeyframeAnimations.m_253186_(0.00000F, 0.73671F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.25F, KeyframeAnimations.m_253186_(0.00000F, 1.08889F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.30F, KeyframeAnimations.m_253186_(0.00000F, 1.47840F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.35F, KeyframeAnimations.m_253186_(0.00000F, 1.89031F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.40F, KeyframeAnimations.m_253186_(0.00000F, 2.30969F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.45F, KeyframeAnimations.m_253186_(0.00000F, 2.72160F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.50F, KeyframeAnimations.m_253186_(0.00000F, 3.11111F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.55F, KeyframeAnimations.m_253186_(0.00000F, 3.46329F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.60F, KeyframeAnimations.m_253186_(0.00000F, 3.76320F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.65F, KeyframeAnimations.m_253186_(0.00000F, 3.99591F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.70F, KeyframeAnimations.m_253186_(0.00000F, 4.14649F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.75F, KeyframeAnimations.m_253186_(0.00000F, 4.20000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.80F, KeyframeAnimations.m_253186_(0.00000F, 4.20000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.85F, KeyframeAnimations.m_253186_(0.00000F, 4.20000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.90F, KeyframeAnimations.m_253186_(0.00000F, 4.20000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.95F, KeyframeAnimations.m_253186_(0.00000F, 4.20000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.00F, KeyframeAnimations.m_253186_(0.00000F, 4.20000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.05F, KeyframeAnimations.m_253186_(0.00000F, 4.20000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.10F, KeyframeAnimations.m_253186_(0.00000F, 4.20000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.15F, KeyframeAnimations.m_253186_(0.00000F, 4.20000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.183333F, KeyframeAnimations.m_253186_(0.00000F, 4.15929F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.20F, KeyframeAnimations.m_253186_(0.00000F, 4.00427F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.216667F, KeyframeAnimations.m_253186_(0.00000F, 3.75145F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.25F, KeyframeAnimations.m_253186_(0.00000F, 3.02909F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.283333F, KeyframeAnimations.m_253186_(0.00000F, 2.13424F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.30F, KeyframeAnimations.m_253186_(0.00000F, 1.32746F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.35F, KeyframeAnimations.m_253186_(0.00000F, -2.23484F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.366667F, KeyframeAnimations.m_253186_(0.00000F, -3.09085F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.383333F, KeyframeAnimations.m_253186_(0.00000F, -3.43592F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.40F, KeyframeAnimations.m_253186_(0.00000F, -3.46183F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.45F, KeyframeAnimations.m_253186_(0.00000F, -3.09828F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.50F, KeyframeAnimations.m_253186_(0.00000F, -2.51297F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.55F, KeyframeAnimations.m_253186_(0.00000F, -1.90749F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.60F, KeyframeAnimations.m_253186_(0.00000F, -1.48346F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.65F, KeyframeAnimations.m_253186_(0.00000F, -1.39261F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.70F, KeyframeAnimations.m_253186_(0.00000F, -1.31609F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.75F, KeyframeAnimations.m_253186_(0.00000F, -1.17281F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.80F, KeyframeAnimations.m_253186_(0.00000F, -0.98302F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.85F, KeyframeAnimations.m_253186_(0.00000F, -0.76693F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.90F, KeyframeAnimations.m_253186_(0.00000F, -0.54477F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.95F, KeyframeAnimations.m_253186_(0.00000F, -0.33677F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.00F, KeyframeAnimations.m_253186_(0.00000F, -0.16316F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.05F, KeyframeAnimations.m_253186_(0.00000F, -0.04416F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.10F, KeyframeAnimations.m_253186_(0.00000F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.15F, KeyframeAnimations.m_253186_(0.00000F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.20F, KeyframeAnimations.m_253186_(0.00000F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.25F, KeyframeAnimations.m_253186_(0.00000F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.30F, KeyframeAnimations.m_253186_(0.00000F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.35F, KeyframeAnimations.m_253186_(0.00000F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.40F, KeyframeAnimations.m_253186_(0.00000F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.45F, KeyframeAnimations.m_253186_(0.00000F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.50F, KeyframeAnimations.m_253186_(0.00000F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.55F, KeyframeAnimations.m_253186_(0.00000F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.60F, KeyframeAnimations.m_253186_(0.00000F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.65F, KeyframeAnimations.m_253186_(0.00000F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.70F, KeyframeAnimations.m_253186_(0.00000F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.75F, KeyframeAnimations.m_253186_(0.00000F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.80F, KeyframeAnimations.m_253186_(0.00000F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.85F, KeyframeAnimations.m_253186_(0.00000F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.90F, KeyframeAnimations.m_253186_(0.00000F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.95F, KeyframeAnimations.m_253186_(0.00000F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(3.00F, KeyframeAnimations.m_253186_(0.00000F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(3.05F, KeyframeAnimations.m_253186_(0.00000F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(3.10F, KeyframeAnimations.m_253186_(0.00000F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(3.15F, KeyframeAnimations.m_253186_(0.00000F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(3.20F, KeyframeAnimations.m_253186_(0.00000F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(3.25F, KeyframeAnimations.m_253186_(0.00000F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(3.30F, KeyframeAnimations.m_253186_(0.00000F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(3.35F, KeyframeAnimations.m_253186_(0.00000F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(3.40F, KeyframeAnimations.m_253186_(0.00000F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_)
                ));
    }
}
