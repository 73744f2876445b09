package com.teldavo.cultivation.client.model;

import net.minecraft.client.animation.AnimationChannel;
import net.minecraft.client.animation.AnimationDefinition;
import net.minecraft.client.animation.Keyframe;
import net.minecraft.client.animation.KeyframeAnimations;

/**
 * Holds the idle motion for two parts as sampled keyframe tables. Both tables use the same 4.8
 * second cycle and the same 0.1 second key spacing, 49 keys each. Changing the length or spacing
 * of one table without the other lets the body and chest drift apart in phase.
 */
public final class JiaorenFemaleIdleAnimations {

    /**
     * Adds the "body" channel to the given builder. Each key's three values follow one sine wave
     * of period 4.8: the first is -0.65·sin(2πt/4.8), the second is always 0, and the third is
     * 0.4·sin(2πt/4.8). The first value peaks at -0.65 at t=1.2, crosses 0 at t=2.4, and reaches
     * 0.65 at t=3.6. The third value peaks at 0.4 and -0.4 at those same times.
     */
    private static void addIdleBodyRotation(final AnimationDefinition.Builder builder) {
        // Worked key: at t=0.4, 2π·0.4/4.8 = π/6 and sin(π/6) = 0.5, which gives -0.325 and 0.2.
        // At t=0.8 the sine is 0.866, which gives -0.562917 and 0.34641. The values are rounded
        // samples, so regenerate the whole table from the formula rather than editing single keys.
        // Otherwise the curve loses its symmetry about t=1.2 and t=3.6. The first and last keys
        // are both zero, so replaying from the start does not jump. Times must stay in ascending
        // order, and every key uses the same interpolation f_232229_.
        builder.m_232279_("body", new AnimationChannel(AnimationChannel.Targets.f_232251_, new Keyframe[]{
            new Keyframe(0.0f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.1f, KeyframeAnimations.m_253186_(-0.084842f, 0.0f, 0.05221f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.2f, KeyframeAnimations.m_253186_(-0.168232f, 0.0f, 0.103528f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.3f, KeyframeAnimations.m_253186_(-0.248744f, 0.0f, 0.153073f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.4f, KeyframeAnimations.m_253186_(-0.325f, 0.0f, 0.2f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.5f, KeyframeAnimations.m_253186_(-0.395695f, 0.0f, 0.243505f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.6f, KeyframeAnimations.m_253186_(-0.459619f, 0.0f, 0.282843f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.7f, KeyframeAnimations.m_253186_(-0.51568f, 0.0f, 0.317341f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.8f, KeyframeAnimations.m_253186_(-0.562917f, 0.0f, 0.34641f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.9f, KeyframeAnimations.m_253186_(-0.600522f, 0.0f, 0.369552f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.0f, KeyframeAnimations.m_253186_(-0.627852f, 0.0f, 0.38637f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.1f, KeyframeAnimations.m_253186_(-0.644439f, 0.0f, 0.396578f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.2f, KeyframeAnimations.m_253186_(-0.65f, 0.0f, 0.4f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.3f, KeyframeAnimations.m_253186_(-0.644439f, 0.0f, 0.396578f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.4f, KeyframeAnimations.m_253186_(-0.627852f, 0.0f, 0.38637f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.5f, KeyframeAnimations.m_253186_(-0.600522f, 0.0f, 0.369552f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.6f, KeyframeAnimations.m_253186_(-0.562917f, 0.0f, 0.34641f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.7f, KeyframeAnimations.m_253186_(-0.51568f, 0.0f, 0.317341f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.8f, KeyframeAnimations.m_253186_(-0.459619f, 0.0f, 0.282843f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.9f, KeyframeAnimations.m_253186_(-0.395695f, 0.0f, 0.243505f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.0f, KeyframeAnimations.m_253186_(-0.325f, 0.0f, 0.2f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.1f, KeyframeAnimations.m_253186_(-0.248744f, 0.0f, 0.153073f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.2f, KeyframeAnimations.m_253186_(-0.168232f, 0.0f, 0.103528f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.3f, KeyframeAnimations.m_253186_(-0.084842f, 0.0f, 0.05221f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.4f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.5f, KeyframeAnimations.m_253186_(0.084842f, 0.0f, -0.05221f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.6f, KeyframeAnimations.m_253186_(0.168232f, 0.0f, -0.103528f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.7f, KeyframeAnimations.m_253186_(0.248744f, 0.0f, -0.153073f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.8f, KeyframeAnimations.m_253186_(0.325f, 0.0f, -0.2f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.9f, KeyframeAnimations.m_253186_(0.395695f, 0.0f, -0.243505f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(3.0f, KeyframeAnimations.m_253186_(0.459619f, 0.0f, -0.282843f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(3.1f, KeyframeAnimations.m_253186_(0.51568f, 0.0f, -0.317341f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(3.2f, KeyframeAnimations.m_253186_(0.562917f, 0.0f, -0.34641f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(3.3f, KeyframeAnimations.m_253186_(0.600522f, 0.0f, -0.369552f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(3.4f, KeyframeAnimations.m_253186_(0.627852f, 0.0f, -0.38637f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(3.5f, KeyframeAnimations.m_253186_(0.644439f, 0.0f, -0.396578f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(3.6f, KeyframeAnimations.m_253186_(0.65f, 0.0f, -0.4f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(3.7f, KeyframeAnimations.m_253186_(0.644439f, 0.0f, -0.396578f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(3.8f, KeyframeAnimations.m_253186_(0.627852f, 0.0f, -0.38637f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(3.9f, KeyframeAnimations.m_253186_(0.600522f, 0.0f, -0.369552f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(4.0f, KeyframeAnimations.m_253186_(0.562917f, 0.0f, -0.34641f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(4.1f, KeyframeAnimations.m_253186_(0.51568f, 0.0f, -0.317341f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(4.2f, KeyframeAnimations.m_253186_(0.459619f, 0.0f, -0.282843f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(4.3f, KeyframeAnimations.m_253186_(0.395695f, 0.0f, -0.243505f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(4.4f, KeyframeAnimations.m_253186_(0.325f, 0.0f, -0.2f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(4.5f, KeyframeAnimations.m_253186_(0.248744f, 0.0f, -0.153073f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(4.6f, KeyframeAnimations.m_253186_(0.168232f, 0.0f, -0.103528f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(4.7f, KeyframeAnimations.m_253186_(0.084842f, 0.0f, -0.05221f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(4.8f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_)
        }));
    }

    /**
     * Adds the "chest" channel to the given builder. Only the first value moves, following
     * 0.8·sin(2πt/4.8); the other two values are always 0. It has the same period and zero
     * crossings as the body's first value but the opposite sign and a larger peak. At t=1.2 the
     * body is at -0.65 while the chest is at 0.8, and at t=3.6 the signs swap. Changing the sign
     * or timing here breaks that opposition.
     */
    private static void addIdleChestRotation(final AnimationDefinition.Builder builder) {
        // Worked key: at t=0.4, sin(π/6) = 0.5 gives 0.4, and at t=0.8, 0.8·0.866 gives 0.69282.
        // The peak of 0.8 is at t=1.2 and the trough of -0.8 is at t=3.6. Keys at t=2.4 and t=4.8
        // return to exactly 0, matching the start key, so the cycle closes without a step.
        builder.m_232279_("chest", new AnimationChannel(AnimationChannel.Targets.f_232251_, new Keyframe[]{
            new Keyframe(0.0f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.1f, KeyframeAnimations.m_253186_(0.104421f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.2f, KeyframeAnimations.m_253186_(0.207055f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.3f, KeyframeAnimations.m_253186_(0.306147f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.4f, KeyframeAnimations.m_253186_(0.4f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.5f, KeyframeAnimations.m_253186_(0.487009f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.6f, KeyframeAnimations.m_253186_(0.565685f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.7f, KeyframeAnimations.m_253186_(0.634683f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.8f, KeyframeAnimations.m_253186_(0.69282f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.9f, KeyframeAnimations.m_253186_(0.739104f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.0f, KeyframeAnimations.m_253186_(0.772741f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.1f, KeyframeAnimations.m_253186_(0.793156f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.2f, KeyframeAnimations.m_253186_(0.8f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.3f, KeyframeAnimations.m_253186_(0.793156f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.4f, KeyframeAnimations.m_253186_(0.772741f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.5f, KeyframeAnimations.m_253186_(0.739104f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.6f, KeyframeAnimations.m_253186_(0.69282f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.7f, KeyframeAnimations.m_253186_(0.634683f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.8f, KeyframeAnimations.m_253186_(0.565685f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.9f, KeyframeAnimations.m_253186_(0.487009f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.0f, KeyframeAnimations.m_253186_(0.4f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.1f, KeyframeAnimations.m_253186_(0.306147f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.2f, KeyframeAnimations.m_253186_(0.207055f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.3f, KeyframeAnimations.m_253186_(0.104421f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.4f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.5f, KeyframeAnimations.m_253186_(-0.104421f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.6f, KeyframeAnimations.m_253186_(-0.207055f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.7f, KeyframeAnimations.m_253186_(-0.306147f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.8f, KeyframeAnimations.m_253186_(-0.4f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.9f, KeyframeAnimations.m_253186_(-0.487009f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(3.0f, KeyframeAnimations.m_253186_(-0.565685f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(3.1f, KeyframeAnimations.m_253186_(-0.634683f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(3.2f, KeyframeAnimations.m_253186_(-0.69282f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(3.3f, KeyframeAnimations.m_253186_(-0.739104f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(3.4f, KeyframeAnimations.m_253186_(-0.772741f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(3.5f, KeyframeAnimations.m_253186_(-0.793156f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(3.6f, KeyframeAnimations.m_253186_(-0.8f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(3.7f, KeyframeAnimations.m_253186_(-0.793156f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(3.8f, KeyframeAnimations.m_253186_(-0.772741f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(3.9f, KeyframeAnimations.m_253186_(-0.739104f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(4.0f, KeyframeAnimations.m_253186_(-0.69282f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(4.1f, KeyframeAnimations.m_253186_(-0.634683f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(4.2f, KeyframeAnimations.m_253186_(-0.565685f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(4.3f, KeyframeAnimations.m_253186_(-0.487009f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(4.4f, KeyframeAnimations.m_253186_(-0.4f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(4.5f, KeyframeAnimations.m_253186_(-0.306147f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(4.6f, KeyframeAnimations.m_253186_(-0.207055f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(4.7f, KeyframeAnimations.m_253186_(-0.104421f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(4.8f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_)
        }));
    }
}
