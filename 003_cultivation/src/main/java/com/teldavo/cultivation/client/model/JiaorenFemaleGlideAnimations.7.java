package com.teldavo.cultivation.client.model;

import net.minecraft.client.animation.AnimationChannel;
import net.minecraft.client.animation.AnimationDefinition;
import net.minecraft.client.animation.Keyframe;
import net.minecraft.client.animation.KeyframeAnimations;

/**
 * Holds the glide channels for three parts: hand_r, mantle_r and sash_l. Each helper adds one
 * channel to a builder supplied by the caller and keeps no state. All three channels share one
 * timeline of 33 keyframes, from 0.0 s to 3.2 s in 0.1 s steps. Any retiming has to change all
 * three together, or the parts drift out of step.
 */
public final class JiaorenFemaleGlideAnimations {

    /**
     * The hand_r channel is a slow swing around its 0.0 s pose. The values mirror around 0.8 s,
     * where the first component peaks at 178.58566, and around 2.4 s, where it bottoms out at
     * 177.12161. So 0.7 s equals 0.9 s, 2.3 s equals 2.5 s, and 0.0, 1.6 and 3.2 s are all
     * identical.
     */
    private static void addGlideHandRRotation(AnimationDefinition.Builder builder) {
        // The 3.2 s keyframe repeats the 0.0 s keyframe exactly, so going from the end back to the
        // start gives no jump. Keep the first and last entries equal when editing either one.
        // Keyframe times are written as separate literals rather than summed, so the 0.1 s spacing
        // does not accumulate float error. Keep them in ascending order when inserting new ones.
        builder.m_232279_("hand_r", new AnimationChannel(AnimationChannel.Targets.f_232251_, new Keyframe(0.0F,
                KeyframeAnimations.m_253186_(177.81827F, 36.299866F, 96.98393F),
                AnimationChannel.Interpolations.f_232229_), new Keyframe(0.1F,
                KeyframeAnimations.m_253186_(177.96213F, 36.55176F, 97.21331F),
                AnimationChannel.Interpolations.f_232229_), new Keyframe(0.2F,
                KeyframeAnimations.m_253186_(178.10306F, 36.796745F, 97.43862F),
                AnimationChannel.Interpolations.f_232229_), new Keyframe(0.3F,
                KeyframeAnimations.m_253186_(178.23524F, 37.02495F, 97.65043F),
                AnimationChannel.Interpolations.f_232229_), new Keyframe(0.4F,
                KeyframeAnimations.m_253186_(178.353F, 37.22691F, 97.83939F),
                AnimationChannel.Interpolations.f_232229_), new Keyframe(0.5F,
                KeyframeAnimations.m_253186_(178.45096F, 37.394016F, 97.996796F),
                AnimationChannel.Interpolations.f_232229_), new Keyframe(0.6F,
                KeyframeAnimations.m_253186_(178.52454F, 37.51899F, 98.11513F),
                AnimationChannel.Interpolations.f_232229_), new Keyframe(0.7F,
                KeyframeAnimations.m_253186_(178.57019F, 37.59629F, 98.188576F),
                AnimationChannel.Interpolations.f_232229_), new Keyframe(0.8F,
                KeyframeAnimations.m_253186_(178.58566F, 37.622448F, 98.21347F),
                AnimationChannel.Interpolations.f_232229_), new Keyframe(0.9F,
                KeyframeAnimations.m_253186_(178.57019F, 37.59629F, 98.188576F),
                AnimationChannel.Interpolations.f_232229_), new Keyframe(1.0F,
                KeyframeAnimations.m_253186_(178.52454F, 37.51899F, 98.11513F),
                AnimationChannel.Interpolations.f_232229_), new Keyframe(1.1F,
                KeyframeAnimations.m_253186_(178.45096F, 37.394016F, 97.996796F),
                AnimationChannel.Interpolations.f_232229_), new Keyframe(1.2F,
                KeyframeAnimations.m_253186_(178.353F, 37.22691F, 97.83939F),
                AnimationChannel.Interpolations.f_232229_), new Keyframe(1.3F,
                KeyframeAnimations.m_253186_(178.23524F, 37.02495F, 97.65043F),
                AnimationChannel.Interpolations.f_232229_), new Keyframe(1.4F,
                KeyframeAnimations.m_253186_(178.10306F, 36.796745F, 97.43862F),
                AnimationChannel.Interpolations.f_232229_), new Keyframe(1.5F,
                KeyframeAnimations.m_253186_(177.96213F, 36.55176F, 97.21331F),
                AnimationChannel.Interpolations.f_232229_), new Keyframe(1.6F,
                KeyframeAnimations.m_253186_(177.81827F, 36.299866F, 96.98393F),
                AnimationChannel.Interpolations.f_232229_), new Keyframe(1.7F,
                KeyframeAnimations.m_253186_(177.67711F, 36.050865F, 96.75955F),
                AnimationChannel.Interpolations.f_232229_), new Keyframe(1.8F,
                KeyframeAnimations.m_253186_(177.54384F, 35.81413F, 96.54847F),
                AnimationChannel.Interpolations.f_232229_), new Keyframe(1.9F,
                KeyframeAnimations.m_253186_(177.4231F, 35.59827F, 96.35796F),
                AnimationChannel.Interpolations.f_232229_), new Keyframe(2.0F,
                KeyframeAnimations.m_253186_(177.31888F, 35.410873F, 96.19413F),
                AnimationChannel.Interpolations.f_232229_), new Keyframe(2.1F,
                KeyframeAnimations.m_253186_(177.23447F, 35.258327F, 96.06186F),
                AnimationChannel.Interpolations.f_232229_), new Keyframe(2.2F,
                KeyframeAnimations.m_253186_(177.17236F, 35.1457F, 95.96484F),
                AnimationChannel.Interpolations.f_232229_), new Keyframe(2.3F,
                KeyframeAnimations.m_253186_(177.13438F, 35.07665F, 95.90565F),
                AnimationChannel.Interpolations.f_232229_), new Keyframe(2.4F,
                KeyframeAnimations.m_253186_(177.12161F, 35.053383F, 95.88574F),
                AnimationChannel.Interpolations.f_232229_), new Keyframe(2.5F,
                KeyframeAnimations.m_253186_(177.13438F, 35.07665F, 95.90565F),
                AnimationChannel.Interpolations.f_232229_), new Keyframe(2.6F,
                KeyframeAnimations.m_253186_(177.17236F, 35.1457F, 95.96484F),
                AnimationChannel.Interpolations.f_232229_), new Keyframe(2.7F,
                KeyframeAnimations.m_253186_(177.23447F, 35.258327F, 96.06186F),
                AnimationChannel.Interpolations.f_232229_), new Keyframe(2.8F,
                KeyframeAnimations.m_253186_(177.31888F, 35.410873F, 96.19413F),
                AnimationChannel.Interpolations.f_232229_), new Keyframe(2.9F,
                KeyframeAnimations.m_253186_(177.4231F, 35.59827F, 96.35796F),
                AnimationChannel.Interpolations.f_232229_), new Keyframe(3.0F,
                KeyframeAnimations.m_253186_(177.54384F, 35.81413F, 96.54847F),
                AnimationChannel.Interpolations.f_232229_), new Keyframe(3.1F,
                KeyframeAnimations.m_253186_(177.67711F, 36.050865F, 96.75955F),
                AnimationChannel.Interpolations.f_232229_), new Keyframe(3.2F,
                KeyframeAnimations.m_253186_(177.81827F, 36.299866F, 96.98393F),
                AnimationChannel.Interpolations.f_232229_)));
    }

    /**
     * The mantle_r values follow smooth curves with a 3.2 s period. Each value at t + 1.6 s is the
     * mirror of its value at t. The first component is reflected around -0.45: 0.029426 at 0.0 s
     * becomes -0.929426 at 1.6 s, and the two sum to -0.9. The second and third components flip
     * sign: -0.149002 becomes 0.149002.
     */
    private static void addGlideMantleRRotation(AnimationDefinition.Builder builder) {
        // The second component equals -0.5 * sin(2 * pi * t / 3.2). For example, at 0.4 s, -0.5 *
        // sin(pi / 4) gives -0.353553. The extremes are -0.5 at 0.8 s and 0.5 at 2.4 s. The third
        // component peaks near 0.75 at 0.9 s, one step later than the second, so the two do not
        // move in lockstep. Recomputing one component alone changes that offset.
        builder.m_232279_("mantle_r", new AnimationChannel(AnimationChannel.Targets.f_232251_, new Keyframe(0.0F,
                KeyframeAnimations.m_253186_(0.029426F, 0.0F, -0.149002F),
                AnimationChannel.Interpolations.f_232229_), new Keyframe(0.1F,
                KeyframeAnimations.m_253186_(-0.150994F, -0.097545F, -0.002738F),
                AnimationChannel.Interpolations.f_232229_), new Keyframe(0.2F,
                KeyframeAnimations.m_253186_(-0.342905F, -0.191342F, 0.143632F),
                AnimationChannel.Interpolations.f_232229_), new Keyframe(0.3F,
                KeyframeAnimations.m_253186_(-0.538931F, -0.277785F, 0.284481F),
                AnimationChannel.Interpolations.f_232229_), new Keyframe(0.4F,
                KeyframeAnimations.m_253186_(-0.73154F, -0.353553F, 0.414398F),
                AnimationChannel.Interpolations.f_232229_), new Keyframe(0.5F,
                KeyframeAnimations.m_253186_(-0.913329F, -0.415735F, 0.528391F),
                AnimationChannel.Interpolations.f_232229_), new Keyframe(0.6F,
                KeyframeAnimations.m_253186_(-1.077312F, -0.46194F, 0.622077F),
                AnimationChannel.Interpolations.f_232229_), new Keyframe(0.7F,
                KeyframeAnimations.m_253186_(-1.217189F, -0.490393F, 0.691857F),
                AnimationChannel.Interpolations.f_232229_), new Keyframe(0.8F,
                KeyframeAnimations.m_253186_(-1.327583F, -0.5F, 0.73505F),
                AnimationChannel.Interpolations.f_232229_), new Keyframe(0.9F,
                KeyframeAnimations.m_253186_(-1.404251F, -0.490393F, 0.749995F),
                AnimationChannel.Interpolations.f_232229_), new Keyframe(1.0F,
                KeyframeAnimations.m_253186_(-1.444249F, -0.46194F, 0.736118F),
                AnimationChannel.Interpolations.f_232229_), new Keyframe(1.1F,
                KeyframeAnimations.m_253186_(-1.446038F, -0.415735F, 0.693953F),
                AnimationChannel.Interpolations.f_232229_), new Keyframe(1.2F,
                KeyframeAnimations.m_253186_(-1.40955F, -0.353553F, 0.625119F),
                AnimationChannel.Interpolations.f_232229_), new Keyframe(1.3F,
                KeyframeAnimations.m_253186_(-1.336187F, -0.277785F, 0.532262F),
                AnimationChannel.Interpolations.f_232229_), new Keyframe(1.4F,
                KeyframeAnimations.m_253186_(-1.228768F, -0.191342F, 0.418951F),
                AnimationChannel.Interpolations.f_232229_), new Keyframe(1.5F,
                KeyframeAnimations.m_253186_(-1.091421F, -0.097545F, 0.28954F),
                AnimationChannel.Interpolations.f_232229_), new Keyframe(1.6F,
                KeyframeAnimations.m_253186_(-0.929426F, 0.0F, 0.149002F),
                AnimationChannel.Interpolations.f_232229_), new Keyframe(1.7F,
                KeyframeAnimations.m_253186_(-0.749006F, 0.097545F, 0.002738F),
                AnimationChannel.Interpolations.f_232229_), new Keyframe(1.8F,
                KeyframeAnimations.m_253186_(-0.557095F, 0.191342F, -0.143632F),
                AnimationChannel.Interpolations.f_232229_), new Keyframe(1.9F,
                KeyframeAnimations.m_253186_(-0.361069F, 0.277785F, -0.284481F),
                AnimationChannel.Interpolations.f_232229_), new Keyframe(2.0F,
                KeyframeAnimations.m_253186_(-0.16846F, 0.353553F, -0.414398F),
                AnimationChannel.Interpolations.f_232229_), new Keyframe(2.1F,
                KeyframeAnimations.m_253186_(0.013329F, 0.415735F, -0.528391F),
                AnimationChannel.Interpolations.f_232229_), new Keyframe(2.2F,
                KeyframeAnimations.m_253186_(0.177312F, 0.46194F, -0.622077F),
                AnimationChannel.Interpolations.f_232229_), new Keyframe(2.3F,
                KeyframeAnimations.m_253186_(0.317189F, 0.490393F, -0.691857F),
                AnimationChannel.Interpolations.f_232229_), new Keyframe(2.4F,
                KeyframeAnimations.m_253186_(0.427583F, 0.5F, -0.73505F),
                AnimationChannel.Interpolations.f_232229_), new Keyframe(2.5F,
                KeyframeAnimations.m_253186_(0.504251F, 0.490393F, -0.749995F),
                AnimationChannel.Interpolations.f_232229_), new Keyframe(2.6F,
                KeyframeAnimations.m_253186_(0.544249F, 0.46194F, -0.736118F),
                AnimationChannel.Interpolations.f_232229_), new Keyframe(2.7F,
                KeyframeAnimations.m_253186_(0.546038F, 0.415735F, -0.693953F),
                AnimationChannel.Interpolations.f_232229_), new Keyframe(2.8F,
                KeyframeAnimations.m_253186_(0.50955F, 0.353553F, -0.625119F),
                AnimationChannel.Interpolations.f_232229_), new Keyframe(2.9F,
                KeyframeAnimations.m_253186_(0.436187F, 0.277785F, -0.532262F),
                AnimationChannel.Interpolations.f_232229_), new Keyframe(3.0F,
                KeyframeAnimations.m_253186_(0.328768F, 0.191342F, -0.418951F),
                AnimationChannel.Interpolations.f_232229_), new Keyframe(3.1F,
                KeyframeAnimations.m_253186_(0.191421F, 0.097545F, -0.28954F),
                AnimationChannel.Interpolations.f_232229_), new Keyframe(3.2F,
                KeyframeAnimations.m_253186_(0.029426F, 0.0F, -0.149002F),
                AnimationChannel.Interpolations.f_232229_)));
    }

    /**
     * The sash_l channel uses the same 3.2 s cycle and half-period mirroring as mantle_r, but
     * around a different centre. The first component reflects around -0.6: 0.57499 at 0.0 s
     * becomes -1.77499 at 1.6 s, summing to -1.2. The second and third components change sign:
     * -0.192088 becomes 0.192088, and 0.272593 becomes -0.272593.
     */
    private static void addGlideSashLRotation(AnimationDefinition.Builder builder) {
        // Unlike mantle_r, the second and third components do not cross zero at 0.0 s. They pass
        // through zero between 0.1 s and 0.2 s, where the third is 0.005111 at 0.2 s. The first
        // component's extremes fall at 1.3 s (-2.094991) and 2.9 s (0.894991), about 1.6 s apart.
        // Changing one keyframe by hand breaks this mirroring unless its partner 1.6 s away is
        // changed to match.
        builder.m_232279_("sash_l", new AnimationChannel(AnimationChannel.Targets.f_232251_, new Keyframe(0.0F,
                KeyframeAnimations.m_253186_(0.57499F, -0.192088F, 0.272593F),
                AnimationChannel.Interpolations.f_232229_), new Keyframe(0.1F,
                KeyframeAnimations.m_253186_(0.370508F, -0.067252F, 0.141572F),
                AnimationChannel.Interpolations.f_232229_), new Keyframe(0.2F,
                KeyframeAnimations.m_253186_(0.12873F, 0.060168F, 0.005111F),
                AnimationChannel.Interpolations.f_232229_), new Keyframe(0.3F,
                KeyframeAnimations.m_253186_(-0.141053F, 0.185276F, -0.131547F),
                AnimationChannel.Interpolations.f_232229_), new Keyframe(0.4F,
                KeyframeAnimations.m_253186_(-0.428473F, 0.303264F, -0.26315F),
                AnimationChannel.Interpolations.f_232229_), new Keyframe(0.5F,
                KeyframeAnimations.m_253186_(-0.722485F, 0.409598F, -0.384639F),
                AnimationChannel.Interpolations.f_232229_), new Keyframe(0.6F,
                KeyframeAnimations.m_253186_(-1.01179F, 0.500191F, -0.491348F),
                AnimationChannel.Interpolations.f_232229_), new Keyframe(0.7F,
                KeyframeAnimations.m_253186_(-1.28527F, 0.571562F, -0.579174F),
                AnimationChannel.Interpolations.f_232229_), new Keyframe(0.8F,
                KeyframeAnimations.m_253186_(-1.532415F, 0.620969F, -0.644743F),
                AnimationChannel.Interpolations.f_232229_), new Keyframe(0.9F,
                KeyframeAnimations.m_253186_(-1.743728F, 0.646512F, -0.685534F),
                AnimationChannel.Interpolations.f_232229_), new Keyframe(1.0F,
                KeyframeAnimations.m_253186_(-1.911088F, 0.647209F, -0.699981F),
                AnimationChannel.Interpolations.f_232229_), new Keyframe(1.1F,
                KeyframeAnimations.m_253186_(-2.028064F, 0.623035F, -0.687528F),
                AnimationChannel.Interpolations.f_232229_), new Keyframe(1.2F,
                KeyframeAnimations.m_253186_(-2.090161F, 0.574918F, -0.648654F),
                AnimationChannel.Interpolations.f_232229_), new Keyframe(1.3F,
                KeyframeAnimations.m_253186_(-2.094991F, 0.504707F, -0.584853F),
                AnimationChannel.Interpolations.f_232229_), new Keyframe(1.4F,
                KeyframeAnimations.m_253186_(-2.042369F, 0.415101F, -0.498575F),
                AnimationChannel.Interpolations.f_232229_), new Keyframe(1.5F,
                KeyframeAnimations.m_253186_(-1.934318F, 0.309542F, -0.393138F),
                AnimationChannel.Interpolations.f_232229_), new Keyframe(1.6F,
                KeyframeAnimations.m_253186_(-1.77499F, 0.192088F, -0.272593F),
                AnimationChannel.Interpolations.f_232229_), new Keyframe(1.7F,
                KeyframeAnimations.m_253186_(-1.570508F, 0.067252F, -0.141572F),
                AnimationChannel.Interpolations.f_232229_), new Keyframe(1.8F,
                KeyframeAnimations.m_253186_(-1.32873F, -0.060168F, -0.005111F),
                AnimationChannel.Interpolations.f_232229_), new Keyframe(1.9F,
                KeyframeAnimations.m_253186_(-1.058947F, -0.185276F, 0.131547F),
                AnimationChannel.Interpolations.f_232229_), new Keyframe(2.0F,
                KeyframeAnimations.m_253186_(-0.771527F, -0.303264F, 0.26315F),
                AnimationChannel.Interpolations.f_232229_), new Keyframe(2.1F,
                KeyframeAnimations.m_253186_(-0.477515F, -0.409598F, 0.384639F),
                AnimationChannel.Interpolations.f_232229_), new Keyframe(2.2F,
                KeyframeAnimations.m_253186_(-0.18821F, -0.500191F, 0.491348F),
                AnimationChannel.Interpolations.f_232229_), new Keyframe(2.3F,
                KeyframeAnimations.m_253186_(0.08527F, -0.571562F, 0.579174F),
                AnimationChannel.Interpolations.f_232229_), new Keyframe(2.4F,
                KeyframeAnimations.m_253186_(0.332415F, -0.620969F, 0.644743F),
                AnimationChannel.Interpolations.f_232229_), new Keyframe(2.5F,
                KeyframeAnimations.m_253186_(0.543728F, -0.646512F, 0.685534F),
                AnimationChannel.Interpolations.f_232229_), new Keyframe(2.6F,
                KeyframeAnimations.m_253186_(0.711088F, -0.647209F, 0.699981F),
                AnimationChannel.Interpolations.f_232229_), new Keyframe(2.7F,
                KeyframeAnimations.m_253186_(0.828064F, -0.623035F, 0.687528F),
                AnimationChannel.Interpolations.f_232229_), new Keyframe(2.8F,
                KeyframeAnimations.m_253186_(0.890161F, -0.574918F, 0.648654F),
                AnimationChannel.Interpolations.f_232229_), new Keyframe(2.9F,
                KeyframeAnimations.m_253186_(0.894991F, -0.504707F, 0.584853F),
                AnimationChannel.Interpolations.f_232229_), new Keyframe(3.0F,
                KeyframeAnimations.m_253186_(0.842369F, -0.415101F, 0.498575F),
                AnimationChannel.Interpolations.f_232229_), new Keyframe(3.1F,
                KeyframeAnimations.m_253186_(0.734318F, -0.309542F, 0.393138F),
                AnimationChannel.Interpolations.f_232229_), new Keyframe(3.2F,
                KeyframeAnimations.m_253186_(0.57499F, -0.192088F, 0.272593F),
                AnimationChannel.Interpolations.f_232229_)));
    }
}
