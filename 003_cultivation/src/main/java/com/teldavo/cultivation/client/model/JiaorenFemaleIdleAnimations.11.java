package com.teldavo.cultivation.client.model;

import net.minecraft.client.animation.AnimationChannel;
import net.minecraft.client.animation.AnimationDefinition;
import net.minecraft.client.animation.Keyframe;
import net.minecraft.client.animation.KeyframeAnimations;

/**
 * Holds the keyframe tables for the idle motion of two tail segments. Each method appends one
 * channel to a builder the caller passes in and does not build or return a definition itself. Both
 * tables span 0.0 to 4.8 s and are meant to repeat, so a definition they are added to lines up
 * only if it runs the same length.
 */
public final class JiaorenFemaleIdleAnimations {

    /**
     * Adds a looping rotation channel for "tail_3" to the given builder. The value at t + 2.4 s is
     * always the exact negation of the value at t: 1.875490 at 0.0 s becomes -1.875490 at 2.4 s.
     * The entry at 4.8 s repeats the one at 0.0 s, so a restart shows no jump. Any edit to one
     * half needs the negated edit in the other, and the first and last entries must stay equal.
     */
    private static void addIdleTail3Rotation(AnimationDefinition.Builder builder) {
        // Keyframes sit every 0.1 s from 0.0 to 4.8, 49 in all, and every one uses the same
        // interpolation constant. The second and third values follow -0.4 times the sine of the
        // loop phase (2π·t/4.8). At 0.4 s, one twelfth of the loop, sin 30° gives -0.2, and at 1.2
        // s the swing bottoms out at -0.4. The third value is always -0.75 times the second (0.15
        // against -0.2), so edit the two together to keep that ratio.
        builder.m_232279_("tail_3", new AnimationChannel(AnimationChannel.Targets.f_232251_,
                new Keyframe(0.0F, KeyframeAnimations.m_253186_(1.875490F, 0.000000F, 0.000000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.1F, KeyframeAnimations.m_253186_(1.819739F, -0.052210F, 0.039158F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.2F, KeyframeAnimations.m_253186_(1.732852F, -0.103528F, 0.077646F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.3F, KeyframeAnimations.m_253186_(1.616315F, -0.153073F, 0.114805F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.4F, KeyframeAnimations.m_253186_(1.472123F, -0.200000F, 0.150000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.5F, KeyframeAnimations.m_253186_(1.302742F, -0.243505F, 0.182628F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.6F, KeyframeAnimations.m_253186_(1.111071F, -0.282843F, 0.212132F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.7F, KeyframeAnimations.m_253186_(0.900389F, -0.317341F, 0.238006F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.8F, KeyframeAnimations.m_253186_(0.674302F, -0.346410F, 0.259808F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.9F, KeyframeAnimations.m_253186_(0.436677F, -0.369552F, 0.277164F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.0F, KeyframeAnimations.m_253186_(0.191580F, -0.386370F, 0.289778F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.1F, KeyframeAnimations.m_253186_(-0.056795F, -0.396578F, 0.297433F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.2F, KeyframeAnimations.m_253186_(-0.304198F, -0.400000F, 0.300000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.3F, KeyframeAnimations.m_253186_(-0.546396F, -0.396578F, 0.297433F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.4F, KeyframeAnimations.m_253186_(-0.779245F, -0.386370F, 0.289778F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.5F, KeyframeAnimations.m_253186_(-0.998762F, -0.369552F, 0.277164F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.6F, KeyframeAnimations.m_253186_(-1.201188F, -0.346410F, 0.259808F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.7F, KeyframeAnimations.m_253186_(-1.383063F, -0.317341F, 0.238006F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.8F, KeyframeAnimations.m_253186_(-1.541272F, -0.282843F, 0.212132F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.9F, KeyframeAnimations.m_253186_(-1.673111F, -0.243505F, 0.182628F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.0F, KeyframeAnimations.m_253186_(-1.776321F, -0.200000F, 0.150000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.1F, KeyframeAnimations.m_253186_(-1.849139F, -0.153073F, 0.114805F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.2F, KeyframeAnimations.m_253186_(-1.890317F, -0.103528F, 0.077646F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.3F, KeyframeAnimations.m_253186_(-1.899151F, -0.052210F, 0.039158F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.4F, KeyframeAnimations.m_253186_(-1.875490F, 0.000000F, 0.000000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.5F, KeyframeAnimations.m_253186_(-1.819739F, 0.052210F, -0.039158F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.6F, KeyframeAnimations.m_253186_(-1.732852F, 0.103528F, -0.077646F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.7F, KeyframeAnimations.m_253186_(-1.616315F, 0.153073F, -0.114805F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.8F, KeyframeAnimations.m_253186_(-1.472123F, 0.200000F, -0.150000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.9F, KeyframeAnimations.m_253186_(-1.302742F, 0.243505F, -0.182628F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.0F, KeyframeAnimations.m_253186_(-1.111071F, 0.282843F, -0.212132F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.1F, KeyframeAnimations.m_253186_(-0.900389F, 0.317341F, -0.238006F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.2F, KeyframeAnimations.m_253186_(-0.674302F, 0.346410F, -0.259808F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.3F, KeyframeAnimations.m_253186_(-0.436677F, 0.369552F, -0.277164F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.4F, KeyframeAnimations.m_253186_(-0.191580F, 0.386370F, -0.289778F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.5F, KeyframeAnimations.m_253186_(0.056795F, 0.396578F, -0.297433F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.6F, KeyframeAnimations.m_253186_(0.304198F, 0.400000F, -0.300000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.7F, KeyframeAnimations.m_253186_(0.546396F, 0.396578F, -0.297433F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.8F, KeyframeAnimations.m_253186_(0.779245F, 0.386370F, -0.289778F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.9F, KeyframeAnimations.m_253186_(0.998762F, 0.369552F, -0.277164F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(4.0F, KeyframeAnimations.m_253186_(1.201188F, 0.346410F, -0.259808F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(4.1F, KeyframeAnimations.m_253186_(1.383063F, 0.317341F, -0.238006F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(4.2F, KeyframeAnimations.m_253186_(1.541272F, 0.282843F, -0.212132F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(4.3F, KeyframeAnimations.m_253186_(1.673111F, 0.243505F, -0.182628F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(4.4F, KeyframeAnimations.m_253186_(1.776321F, 0.200000F, -0.150000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(4.5F, KeyframeAnimations.m_253186_(1.849139F, 0.153073F, -0.114805F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(4.6F, KeyframeAnimations.m_253186_(1.890317F, 0.103528F, -0.077646F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(4.7F, KeyframeAnimations.m_253186_(1.899151F, 0.052210F, -0.039158F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(4.8F, KeyframeAnimations.m_253186_(1.875490F, 0.000000F, 0.000000F), AnimationChannel.Interpolations.f_232229_)
        ));
    }

    /**
     * Same layout as tail_3, with 49 keyframes 0.1 s apart. Values are negated at the halfway
     * point of 2.4 s, and the table closes at 4.8 s on its starting value of 2.286183.
     */
    private static void addIdleTail4Rotation(AnimationDefinition.Builder builder) {
        // The second and third values here match tail_3's time for time, so the two segments sway
        // sideways in step, and only the first value differs. That first value swings wider, about
        // ±2.40 against about ±1.90. Its positive peak falls near 0.2 s, while tail_3 peaks near
        // 4.7 s, roughly 0.3 s earlier once the loop wraps. The negative peaks show the same gap,
        // near 2.6 s here and 2.3 s there. Shifting or respacing either table changes how the two
        // segments move against each other.
        builder.m_232279_("tail_4", new AnimationChannel(AnimationChannel.Targets.f_232251_,
                new Keyframe(0.0F, KeyframeAnimations.m_253186_(2.286183F, 0.000000F, 0.000000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.1F, KeyframeAnimations.m_253186_(2.361950F, -0.052210F, 0.039158F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.2F, KeyframeAnimations.m_253186_(2.397304F, -0.103528F, 0.077646F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.3F, KeyframeAnimations.m_253186_(2.391639F, -0.153073F, 0.114805F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.4F, KeyframeAnimations.m_253186_(2.345053F, -0.200000F, 0.150000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.5F, KeyframeAnimations.m_253186_(2.258342F, -0.243505F, 0.182628F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.6F, KeyframeAnimations.m_253186_(2.132990F, -0.282843F, 0.212132F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.7F, KeyframeAnimations.m_253186_(1.971142F, -0.317341F, 0.238006F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.8F, KeyframeAnimations.m_253186_(1.775567F, -0.346410F, 0.259808F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.9F, KeyframeAnimations.m_253186_(1.549612F, -0.369552F, 0.277164F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.0F, KeyframeAnimations.m_253186_(1.297143F, -0.386370F, 0.289778F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.1F, KeyframeAnimations.m_253186_(1.022479F, -0.396578F, 0.297433F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.2F, KeyframeAnimations.m_253186_(0.730320F, -0.400000F, 0.300000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.3F, KeyframeAnimations.m_253186_(0.425666F, -0.396578F, 0.297433F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.4F, KeyframeAnimations.m_253186_(0.113728F, -0.386370F, 0.289778F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.5F, KeyframeAnimations.m_253186_(-0.200156F, -0.369552F, 0.277164F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.6F, KeyframeAnimations.m_253186_(-0.510615F, -0.346410F, 0.259808F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.7F, KeyframeAnimations.m_253186_(-0.812338F, -0.317341F, 0.238006F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.8F, KeyframeAnimations.m_253186_(-1.100161F, -0.282843F, 0.212132F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.9F, KeyframeAnimations.m_253186_(-1.369160F, -0.243505F, 0.182628F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.0F, KeyframeAnimations.m_253186_(-1.614732F, -0.200000F, 0.150000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.1F, KeyframeAnimations.m_253186_(-1.832676F, -0.153073F, 0.114805F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.2F, KeyframeAnimations.m_253186_(-2.019262F, -0.103528F, 0.077646F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.3F, KeyframeAnimations.m_253186_(-2.171298F, -0.052210F, 0.039158F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.4F, KeyframeAnimations.m_253186_(-2.286183F, 0.000000F, 0.000000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.5F, KeyframeAnimations.m_253186_(-2.361950F, 0.052210F, -0.039158F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.6F, KeyframeAnimations.m_253186_(-2.397304F, 0.103528F, -0.077646F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.7F, KeyframeAnimations.m_253186_(-2.391639F, 0.153073F, -0.114805F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.8F, KeyframeAnimations.m_253186_(-2.345053F, 0.200000F, -0.150000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.9F, KeyframeAnimations.m_253186_(-2.258342F, 0.243505F, -0.182628F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.0F, KeyframeAnimations.m_253186_(-2.132990F, 0.282843F, -0.212132F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.1F, KeyframeAnimations.m_253186_(-1.971142F, 0.317341F, -0.238006F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.2F, KeyframeAnimations.m_253186_(-1.775567F, 0.346410F, -0.259808F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.3F, KeyframeAnimations.m_253186_(-1.549612F, 0.369552F, -0.277164F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.4F, KeyframeAnimations.m_253186_(-1.297143F, 0.386370F, -0.289778F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.5F, KeyframeAnimations.m_253186_(-1.022479F, 0.396578F, -0.297433F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.6F, KeyframeAnimations.m_253186_(-0.730320F, 0.400000F, -0.300000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.7F, KeyframeAnimations.m_253186_(-0.425666F, 0.396578F, -0.297433F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.8F, KeyframeAnimations.m_253186_(-0.113728F, 0.386370F, -0.289778F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.9F, KeyframeAnimations.m_253186_(0.200156F, 0.369552F, -0.277164F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(4.0F, KeyframeAnimations.m_253186_(0.510615F, 0.346410F, -0.259808F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(4.1F, KeyframeAnimations.m_253186_(0.812338F, 0.317341F, -0.238006F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(4.2F, KeyframeAnimations.m_253186_(1.100161F, 0.282843F, -0.212132F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(4.3F, KeyframeAnimations.m_253186_(1.369160F, 0.243505F, -0.182628F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(4.4F, KeyframeAnimations.m_253186_(1.614732F, 0.200000F, -0.150000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(4.5F, KeyframeAnimations.m_253186_(1.832676F, 0.153073F, -0.114805F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(4.6F, KeyframeAnimations.m_253186_(2.019262F, 0.103528F, -0.077646F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(4.7F, KeyframeAnimations.m_253186_(2.171298F, 0.052210F, -0.039158F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(4.8F, KeyframeAnimations.m_253186_(2.286183F, 0.000000F, 0.000000F), AnimationChannel.Interpolations.f_232229_)
        ));
    }

}
