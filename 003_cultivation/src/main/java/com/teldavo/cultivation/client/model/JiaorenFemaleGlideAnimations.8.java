package com.teldavo.cultivation.client.model;

import net.minecraft.client.animation.AnimationChannel;
import net.minecraft.client.animation.AnimationDefinition;
import net.minecraft.client.animation.Keyframe;
import net.minecraft.client.animation.KeyframeAnimations;

/**
 * Holds the keyframe channels for the female jiaoren glide loop. Each method appends exactly one
 * channel to the builder it is given and does not create, finish or loop the definition itself.
 * All three channels are sampled every 0.1 s from 0.0 to 3.2, which gives 33 keys. The final key
 * repeats the first, so the pose closes on itself after 3.2 s. With a definition length of 3.2 the
 * loop wraps without a jump.
 */
public final class JiaorenFemaleGlideAnimations {

    /**
     * Adds the sash_r channel. The first component swings around -0.6 rather than 0: any key at t
     * and the key 1.6 s later sum to -1.2. For example, 0.57499 + (-1.77499) = -1.2 at t = 0.0 and
     * 1.6. The other two components flip sign across that same 1.6 s half period. Because of this,
     * editing one key without editing its partner 1.6 s away makes the swing lopsided.
     */
    private static void addGlideSashRRotation(AnimationDefinition.Builder builder) {
        // The string is used as the part key and must match the model's part name exactly. Keys
        // must stay in ascending time order, and the closing key at 3.2 must keep equal to the
        // opening key.
        builder.m_232279_("sash_r",
            new AnimationChannel(
                AnimationChannel.Targets.f_232251_,
                new Keyframe(0.0F, KeyframeAnimations.m_253186_(0.57499F, 0.192088F, -0.272593F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.1F, KeyframeAnimations.m_253186_(0.370508F, 0.067252F, -0.141572F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.2F, KeyframeAnimations.m_253186_(0.12873F, -0.060168F, -0.005111F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.3F, KeyframeAnimations.m_253186_(-0.141053F, -0.185276F, 0.131547F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.4F, KeyframeAnimations.m_253186_(-0.428473F, -0.303264F, 0.26315F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.5F, KeyframeAnimations.m_253186_(-0.722485F, -0.409598F, 0.384639F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.6F, KeyframeAnimations.m_253186_(-1.01179F, -0.500191F, 0.491348F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.7F, KeyframeAnimations.m_253186_(-1.28527F, -0.571562F, 0.579174F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.8F, KeyframeAnimations.m_253186_(-1.532415F, -0.620969F, 0.644743F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.9F, KeyframeAnimations.m_253186_(-1.743728F, -0.646512F, 0.685534F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.0F, KeyframeAnimations.m_253186_(-1.911088F, -0.647209F, 0.699981F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.1F, KeyframeAnimations.m_253186_(-2.028064F, -0.623035F, 0.687528F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.2F, KeyframeAnimations.m_253186_(-2.090161F, -0.574918F, 0.648654F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.3F, KeyframeAnimations.m_253186_(-2.094991F, -0.504707F, 0.584853F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.4F, KeyframeAnimations.m_253186_(-2.042369F, -0.415101F, 0.498575F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.5F, KeyframeAnimations.m_253186_(-1.934318F, -0.309542F, 0.393138F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.6F, KeyframeAnimations.m_253186_(-1.77499F, -0.192088F, 0.272593F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.7F, KeyframeAnimations.m_253186_(-1.570508F, -0.067252F, 0.141572F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.8F, KeyframeAnimations.m_253186_(-1.32873F, 0.060168F, 0.005111F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.9F, KeyframeAnimations.m_253186_(-1.058947F, 0.185276F, -0.131547F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.0F, KeyframeAnimations.m_253186_(-0.771527F, 0.303264F, -0.26315F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.1F, KeyframeAnimations.m_253186_(-0.477515F, 0.409598F, -0.384639F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.2F, KeyframeAnimations.m_253186_(-0.18821F, 0.500191F, -0.491348F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.3F, KeyframeAnimations.m_253186_(0.08527F, 0.571562F, -0.579174F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.4F, KeyframeAnimations.m_253186_(0.332415F, 0.620969F, -0.644743F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.5F, KeyframeAnimations.m_253186_(0.543728F, 0.646512F, -0.685534F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.6F, KeyframeAnimations.m_253186_(0.711088F, 0.647209F, -0.699981F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.7F, KeyframeAnimations.m_253186_(0.828064F, 0.623035F, -0.687528F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.8F, KeyframeAnimations.m_253186_(0.890161F, 0.574918F, -0.648654F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.9F, KeyframeAnimations.m_253186_(0.894991F, 0.504707F, -0.584853F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.0F, KeyframeAnimations.m_253186_(0.842369F, 0.415101F, -0.498575F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.1F, KeyframeAnimations.m_253186_(0.734318F, 0.309542F, -0.393138F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.2F, KeyframeAnimations.m_253186_(0.57499F, 0.192088F, -0.272593F), AnimationChannel.Interpolations.f_232229_)
            )
        );
    }

    /**
     * Adds the tail_1 channel. The first component peaks at about ±1.6 near 1.1 s and 2.7 s. The
     * third component is 0.5 times the sine of a full turn over 3.2 s. For example, at t = 0.4
     * that is 0.5 · sin(45°) = 0.353553, and at t = 0.8 it reaches 0.5. Every component at t + 1.6
     * is the negation of the one at t, so the motion is symmetric about the rest pose.
     */
    private static void addGlideTail1Rotation(AnimationDefinition.Builder builder) {
        // The opening and closing keys are identical (0.903428, 0.172593, 0.0). Changing one
        // without the other breaks the seamless wrap.
        builder.m_232279_("tail_1",
            new AnimationChannel(
                AnimationChannel.Targets.f_232251_,
                new Keyframe(0.0F, KeyframeAnimations.m_253186_(0.903428F, 0.172593F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.1F, KeyframeAnimations.m_253186_(0.628445F, 0.107642F, 0.097545F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.2F, KeyframeAnimations.m_253186_(0.329311F, 0.038554F, 0.191342F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.3F, KeyframeAnimations.m_253186_(0.017522F, -0.032015F, 0.277785F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.4F, KeyframeAnimations.m_253186_(-0.294941F, -0.101354F, 0.353553F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.5F, KeyframeAnimations.m_253186_(-0.596069F, -0.166798F, 0.415735F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.6F, KeyframeAnimations.m_253186_(-0.87429F, -0.225832F, 0.46194F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.7F, KeyframeAnimations.m_253186_(-1.118913F, -0.276188F, 0.490393F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.8F, KeyframeAnimations.m_253186_(-1.320537F, -0.31593F, 0.5F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.9F, KeyframeAnimations.m_253186_(-1.471413F, -0.34353F, 0.490393F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.0F, KeyframeAnimations.m_253186_(-1.565744F, -0.35793F, 0.46194F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.1F, KeyframeAnimations.m_253186_(-1.599904F, -0.358574F, 0.415735F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.2F, KeyframeAnimations.m_253186_(-1.572581F, -0.345438F, 0.353553F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.3F, KeyframeAnimations.m_253186_(-1.484824F, -0.319027F, 0.277785F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.4F, KeyframeAnimations.m_253186_(-1.340006F, -0.280356F, 0.191342F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.5F, KeyframeAnimations.m_253186_(-1.143693F, -0.230912F, 0.097545F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.6F, KeyframeAnimations.m_253186_(-0.903428F, -0.172593F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.7F, KeyframeAnimations.m_253186_(-0.628445F, -0.107642F, -0.097545F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.8F, KeyframeAnimations.m_253186_(-0.329311F, -0.038554F, -0.191342F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.9F, KeyframeAnimations.m_253186_(-0.017522F, 0.032015F, -0.277785F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.0F, KeyframeAnimations.m_253186_(0.294941F, 0.101354F, -0.353553F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.1F, KeyframeAnimations.m_253186_(0.596069F, 0.166798F, -0.415735F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.2F, KeyframeAnimations.m_253186_(0.87429F, 0.225832F, -0.46194F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.3F, KeyframeAnimations.m_253186_(1.118913F, 0.276188F, -0.490393F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.4F, KeyframeAnimations.m_253186_(1.320537F, 0.31593F, -0.5F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.5F, KeyframeAnimations.m_253186_(1.471413F, 0.34353F, -0.490393F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.6F, KeyframeAnimations.m_253186_(1.565744F, 0.35793F, -0.46194F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.7F, KeyframeAnimations.m_253186_(1.599904F, 0.358574F, -0.415735F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.8F, KeyframeAnimations.m_253186_(1.572581F, 0.345438F, -0.353553F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.9F, KeyframeAnimations.m_253186_(1.484824F, 0.319027F, -0.277785F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.0F, KeyframeAnimations.m_253186_(1.340006F, 0.280356F, -0.191342F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.1F, KeyframeAnimations.m_253186_(1.143693F, 0.230912F, -0.097545F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.2F, KeyframeAnimations.m_253186_(0.903428F, 0.172593F, 0.0F), AnimationChannel.Interpolations.f_232229_)
            )
        );
    }

    /**
     * Adds the tail_2 channel. The third component follows the same 0.5-amplitude sine as tail_1,
     * key for key. The first component swings about twice as far, peaking at about ±3.2 near 1.4 s
     * and 3.0 s. That is 0.3 s after tail_1's peaks, so the further segment trails the nearer one.
     * As with tail_1, the key at t + 1.6 is the negation of the key at t. Keeping that pairing
     * keeps the swing even on both sides.
     */
    private static void addGlideTail2Rotation(AnimationDefinition.Builder builder) {
        // The opening and closing keys are identical (2.982525, 0.30293, 0.0). The third-component
        // values must stay in step with tail_1's, or the two segments drift out of phase sideways.
        builder.m_232279_("tail_2",
            new AnimationChannel(
                AnimationChannel.Targets.f_232251_,
                new Keyframe(0.0F, KeyframeAnimations.m_253186_(2.982525F, 0.30293F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.1F, KeyframeAnimations.m_253186_(2.699001F, 0.259162F, 0.097545F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.2F, KeyframeAnimations.m_253186_(2.311755F, 0.205435F, 0.191342F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.3F, KeyframeAnimations.m_253186_(1.83567F, 0.143813F, 0.277785F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.4F, KeyframeAnimations.m_253186_(1.289042F, 0.076665F, 0.353553F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.5F, KeyframeAnimations.m_253186_(0.692876F, 0.00657F, 0.415735F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.6F, KeyframeAnimations.m_253186_(0.070083F, -0.063777F, 0.46194F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.7F, KeyframeAnimations.m_253186_(-0.555403F, -0.131673F, 0.490393F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.8F, KeyframeAnimations.m_253186_(-1.159545F, -0.194509F, 0.5F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.9F, KeyframeAnimations.m_253186_(-1.719126F, -0.24987F, 0.490393F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.0F, KeyframeAnimations.m_253186_(-2.212643F, -0.295629F, 0.46194F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.1F, KeyframeAnimations.m_253186_(-2.621128F, -0.330027F, 0.415735F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.2F, KeyframeAnimations.m_253186_(-2.928886F, -0.351742F, 0.353553F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.3F, KeyframeAnimations.m_253186_(-3.124088F, -0.35994F, 0.277785F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.4F, KeyframeAnimations.m_253186_(-3.199232F, -0.354306F, 0.191342F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.5F, KeyframeAnimations.m_253186_(-3.151433F, -0.335056F, 0.097545F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.6F, KeyframeAnimations.m_253186_(-2.982525F, -0.30293F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.7F, KeyframeAnimations.m_253186_(-2.699001F, -0.259162F, -0.097545F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.8F, KeyframeAnimations.m_253186_(-2.311755F, -0.205435F, -0.191342F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.9F, KeyframeAnimations.m_253186_(-1.83567F, -0.143813F, -0.277785F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.0F, KeyframeAnimations.m_253186_(-1.289042F, -0.076665F, -0.353553F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.1F, KeyframeAnimations.m_253186_(-0.692876F, -0.00657F, -0.415735F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.2F, KeyframeAnimations.m_253186_(-0.070083F, 0.063777F, -0.46194F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.3F, KeyframeAnimations.m_253186_(0.555403F, 0.131673F, -0.490393F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.4F, KeyframeAnimations.m_253186_(1.159545F, 0.194509F, -0.5F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.5F, KeyframeAnimations.m_253186_(1.719126F, 0.24987F, -0.490393F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.6F, KeyframeAnimations.m_253186_(2.212643F, 0.295629F, -0.46194F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.7F, KeyframeAnimations.m_253186_(2.621128F, 0.330027F, -0.415735F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.8F, KeyframeAnimations.m_253186_(2.928886F, 0.351742F, -0.353553F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.9F, KeyframeAnimations.m_253186_(3.124088F, 0.35994F, -0.277785F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.0F, KeyframeAnimations.m_253186_(3.199232F, 0.354306F, -0.191342F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.1F, KeyframeAnimations.m_253186_(3.151433F, 0.335056F, -0.097545F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.2F, KeyframeAnimations.m_253186_(2.982525F, 0.30293F, 0.0F), AnimationChannel.Interpolations.f_232229_)
            )
        );
    }

}
