package com.teldavo.cultivation.client.model;

import net.minecraft.client.animation.AnimationChannel;
import net.minecraft.client.animation.AnimationDefinition;
import net.minecraft.client.animation.Keyframe;
import net.minecraft.client.animation.KeyframeAnimations;

/**
 * Holds the channels of a 3-second resting clip. Each helper adds exactly one channel to a builder
 * that the caller creates and owns. Both channels run from 0.0 to 3.0, so they share one time
 * span. If one channel's last key moves, the other should move with it, or one part will stop
 * changing before the clip ends.
 */
public final class ShuangyaXuelangRestAnimations {

    /**
     * Adds the "spine_frost_3" channel. The key sits every 0.05 s from 0.0 to 2.95, plus two
     * closing keys. Only the first of the three values ever changes; the other two stay 0.0
     * throughout, so edits to this motion belong in the first argument alone.
     */
    private static void addRestSpineFrost3Rotation(AnimationDefinition.Builder builder) {
        // The second half negates the first half at the same offset. For example, 0.05 holds
        // 0.49540 and 2.05 holds -0.49540; 2.0 holds -0.51262, the negated start value. The value
        // crosses zero between 0.75 (0.01205) and 0.80 (-0.03113). It bottoms out at -0.54987 at
        // 1.75 and climbs back to 0.15846 by 2.95. The key at 2.991667 sits 0.008333 s before the
        // end. The key at 3.0 then repeats the start value 0.51262, so a looped clip starts where
        // it stopped. This means the final step covers 0.32005 (0.51262 - 0.19257) inside that
        // 0.008333 s gap instead of spreading it across a 0.05 s step. Changing the first or last
        // value on its own breaks that match, and so does changing the mirrored pairs unevenly.
        // Keys stay in ascending time order, and the 2.991667 key has to stay between 2.95 and
        // 3.0.
        builder.m_232279_("spine_frost_3", new AnimationChannel(AnimationChannel.Targets.f_232251_,
            new Keyframe(0.0F, KeyframeAnimations.m_253186_(0.51262F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.05F, KeyframeAnimations.m_253186_(0.49540F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.10F, KeyframeAnimations.m_253186_(0.47513F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.15F, KeyframeAnimations.m_253186_(0.45193F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.20F, KeyframeAnimations.m_253186_(0.42595F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.25F, KeyframeAnimations.m_253186_(0.39733F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.30F, KeyframeAnimations.m_253186_(0.36627F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.35F, KeyframeAnimations.m_253186_(0.33295F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.40F, KeyframeAnimations.m_253186_(0.29758F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.45F, KeyframeAnimations.m_253186_(0.26037F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.50F, KeyframeAnimations.m_253186_(0.22155F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.55F, KeyframeAnimations.m_253186_(0.18138F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.60F, KeyframeAnimations.m_253186_(0.14008F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.65F, KeyframeAnimations.m_253186_(0.09792F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.70F, KeyframeAnimations.m_253186_(0.05515F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.75F, KeyframeAnimations.m_253186_(0.01205F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.80F, KeyframeAnimations.m_253186_(-0.03113F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.85F, KeyframeAnimations.m_253186_(-0.07412F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.90F, KeyframeAnimations.m_253186_(-0.11665F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.95F, KeyframeAnimations.m_253186_(-0.15846F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.00F, KeyframeAnimations.m_253186_(-0.19930F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.05F, KeyframeAnimations.m_253186_(-0.23890F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.10F, KeyframeAnimations.m_253186_(-0.27703F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.15F, KeyframeAnimations.m_253186_(-0.31346F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.20F, KeyframeAnimations.m_253186_(-0.34795F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.25F, KeyframeAnimations.m_253186_(-0.38030F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.30F, KeyframeAnimations.m_253186_(-0.41030F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.35F, KeyframeAnimations.m_253186_(-0.43777F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.40F, KeyframeAnimations.m_253186_(-0.46255F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.45F, KeyframeAnimations.m_253186_(-0.48447F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.50F, KeyframeAnimations.m_253186_(-0.50340F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.55F, KeyframeAnimations.m_253186_(-0.51923F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.60F, KeyframeAnimations.m_253186_(-0.53186F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.65F, KeyframeAnimations.m_253186_(-0.54121F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.70F, KeyframeAnimations.m_253186_(-0.54723F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.75F, KeyframeAnimations.m_253186_(-0.54987F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.80F, KeyframeAnimations.m_253186_(-0.54912F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.85F, KeyframeAnimations.m_253186_(-0.54498F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.90F, KeyframeAnimations.m_253186_(-0.53749F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.95F, KeyframeAnimations.m_253186_(-0.52668F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.00F, KeyframeAnimations.m_253186_(-0.51262F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.05F, KeyframeAnimations.m_253186_(-0.49540F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.10F, KeyframeAnimations.m_253186_(-0.47513F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.15F, KeyframeAnimations.m_253186_(-0.45193F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.20F, KeyframeAnimations.m_253186_(-0.42595F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.25F, KeyframeAnimations.m_253186_(-0.39733F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.30F, KeyframeAnimations.m_253186_(-0.36627F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.35F, KeyframeAnimations.m_253186_(-0.33295F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.40F, KeyframeAnimations.m_253186_(-0.29758F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.45F, KeyframeAnimations.m_253186_(-0.26037F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.50F, KeyframeAnimations.m_253186_(-0.22155F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.55F, KeyframeAnimations.m_253186_(-0.18138F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.60F, KeyframeAnimations.m_253186_(-0.14008F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.65F, KeyframeAnimations.m_253186_(-0.09792F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.70F, KeyframeAnimations.m_253186_(-0.05515F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.75F, KeyframeAnimations.m_253186_(-0.01205F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.80F, KeyframeAnimations.m_253186_(0.03113F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.85F, KeyframeAnimations.m_253186_(0.07412F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.90F, KeyframeAnimations.m_253186_(0.11665F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.95F, KeyframeAnimations.m_253186_(0.15846F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.991667F, KeyframeAnimations.m_253186_(0.19257F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(3.00000F, KeyframeAnimations.m_253186_(0.51262F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_)
        ));
    }

    /**
     * Adds the "tail_1" channel. All 61 keys, at 0.05 s steps from 0.0 to 3.0, hold the same (5.0,
     * -45.0, 0.0). The part therefore keeps one fixed pose for the whole clip. To change that
     * pose, every key has to change together. Editing only some of them turns the hold into motion
     * between the edited and unedited times.
     */
    private static void addRestTail1Rotation(AnimationDefinition.Builder builder) {
        // The name string is the key this channel is stored under in the builder, so it has to
        // match the part the pose is meant for. The spine channel follows the same rule with
        // "spine_frost_3".
        builder.m_232279_("tail_1", new AnimationChannel(AnimationChannel.Targets.f_232251_,
            new Keyframe(0.0F, KeyframeAnimations.m_253186_(5.0F, -45.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.05F, KeyframeAnimations.m_253186_(5.0F, -45.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.10F, KeyframeAnimations.m_253186_(5.0F, -45.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.15F, KeyframeAnimations.m_253186_(5.0F, -45.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.20F, KeyframeAnimations.m_253186_(5.0F, -45.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.25F, KeyframeAnimations.m_253186_(5.0F, -45.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.30F, KeyframeAnimations.m_253186_(5.0F, -45.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.35F, KeyframeAnimations.m_253186_(5.0F, -45.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.40F, KeyframeAnimations.m_253186_(5.0F, -45.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.45F, KeyframeAnimations.m_253186_(5.0F, -45.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.50F, KeyframeAnimations.m_253186_(5.0F, -45.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.55F, KeyframeAnimations.m_253186_(5.0F, -45.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.60F, KeyframeAnimations.m_253186_(5.0F, -45.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.65F, KeyframeAnimations.m_253186_(5.0F, -45.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.70F, KeyframeAnimations.m_253186_(5.0F, -45.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.75F, KeyframeAnimations.m_253186_(5.0F, -45.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.80F, KeyframeAnimations.m_253186_(5.0F, -45.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.85F, KeyframeAnimations.m_253186_(5.0F, -45.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.90F, KeyframeAnimations.m_253186_(5.0F, -45.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.95F, KeyframeAnimations.m_253186_(5.0F, -45.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.00F, KeyframeAnimations.m_253186_(5.0F, -45.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.05F, KeyframeAnimations.m_253186_(5.0F, -45.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.10F, KeyframeAnimations.m_253186_(5.0F, -45.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.15F, KeyframeAnimations.m_253186_(5.0F, -45.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.20F, KeyframeAnimations.m_253186_(5.0F, -45.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.25F, KeyframeAnimations.m_253186_(5.0F, -45.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.30F, KeyframeAnimations.m_253186_(5.0F, -45.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.35F, KeyframeAnimations.m_253186_(5.0F, -45.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.40F, KeyframeAnimations.m_253186_(5.0F, -45.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.45F, KeyframeAnimations.m_253186_(5.0F, -45.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.50F, KeyframeAnimations.m_253186_(5.0F, -45.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.55F, KeyframeAnimations.m_253186_(5.0F, -45.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.60F, KeyframeAnimations.m_253186_(5.0F, -45.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.65F, KeyframeAnimations.m_253186_(5.0F, -45.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.70F, KeyframeAnimations.m_253186_(5.0F, -45.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.75F, KeyframeAnimations.m_253186_(5.0F, -45.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.80F, KeyframeAnimations.m_253186_(5.0F, -45.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.85F, KeyframeAnimations.m_253186_(5.0F, -45.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.90F, KeyframeAnimations.m_253186_(5.0F, -45.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.95F, KeyframeAnimations.m_253186_(5.0F, -45.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.00F, KeyframeAnimations.m_253186_(5.0F, -45.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.05F, KeyframeAnimations.m_253186_(5.0F, -45.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.10F, KeyframeAnimations.m_253186_(5.0F, -45.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.15F, KeyframeAnimations.m_253186_(5.0F, -45.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.20F, KeyframeAnimations.m_253186_(5.0F, -45.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.25F, KeyframeAnimations.m_253186_(5.0F, -45.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.30F, KeyframeAnimations.m_253186_(5.0F, -45.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.35F, KeyframeAnimations.m_253186_(5.0F, -45.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.40F, KeyframeAnimations.m_253186_(5.0F, -45.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.45F, KeyframeAnimations.m_253186_(5.0F, -45.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.50F, KeyframeAnimations.m_253186_(5.0F, -45.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.55F, KeyframeAnimations.m_253186_(5.0F, -45.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.60F, KeyframeAnimations.m_253186_(5.0F, -45.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.65F, KeyframeAnimations.m_253186_(5.0F, -45.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.70F, KeyframeAnimations.m_253186_(5.0F, -45.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.75F, KeyframeAnimations.m_253186_(5.0F, -45.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.80F, KeyframeAnimations.m_253186_(5.0F, -45.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.85F, KeyframeAnimations.m_253186_(5.0F, -45.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.90F, KeyframeAnimations.m_253186_(5.0F, -45.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.95F, KeyframeAnimations.m_253186_(5.0F, -45.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(3.00000F, KeyframeAnimations.m_253186_(5.0F, -45.0F, 0.0F), AnimationChannel.Interpolations.f_232229_)
        ));
    }
}
