/*
 * Builds the keyframe channels for two bones, "tail_4" and "fin_l", of a single four-second
 * animation. Each private static method takes a caller-supplied AnimationDefinition.Builder and
 * registers one AnimationChannel on it through m_232279_, keyed by bone name. The caller therefore
 * owns the builder and decides when to finish it, and calling both methods on one builder puts
 * both bones into the same definition. Every keyframe uses target f_232251_ and interpolation
 * f_232229_. Each channel starts and ends at the triple (0, 0, 0), at 0.0 and 4.0 seconds, so both
 * bones finish where they began.
 */
package com.teldavo.cultivation.client.model;

import net.minecraft.client.animation.AnimationChannel;
import net.minecraft.client.animation.AnimationDefinition;
import net.minecraft.client.animation.Keyframe;
import net.minecraft.client.animation.KeyframeAnimations;

/**
 * Has no fields and only static helpers, so nothing carries over between calls. The two channels
 * share one timing: a gradual build-up until about 2.1 to 2.3 seconds, a fast reversal within the
 * next 0.4 seconds, then a damped return to zero by 4.0. When changing either channel, keep its
 * first and last keyframes at 0.0 and 4.0 seconds with zero values. Otherwise that bone will end
 * on a different value from the other while the overall length stays the same.
 */
public final class JiaorenMaleTidalCastAnimations {

    /**
     * Adds the rotation channel of the "tail_4" bone for the tidal cast, from 0 to 4 seconds.
     */
    private static void addTidalCastTail4Rotation(AnimationDefinition.Builder builder) {
        // Only the first component of each triple moves; the other two stay 0.0. It rises from 0.0
        // to a peak of 4.395166 at 2.3 s, then falls to -5.998873 at 2.7 s. That is a change of
        // about 10.39 in 0.4 s, which is why keyframes there are spaced about 1/30 s apart
        // (2.333333, 2.366667, ...) instead of the 0.1 s used elsewhere. Afterwards it passes
        // almost through zero (-0.002823 at 3.2 s), overshoots to 1.399715 at 3.4 s and eases back
        // to 0.0 at 4.0 s. Keep timestamps ascending, since values between them come from the
        // neighbouring pair.
        builder.m_232279_("tail_4",
                new AnimationChannel(AnimationChannel.Targets.f_232251_,
                        new Keyframe(0.0F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.1F, KeyframeAnimations.m_253186_(0.07519F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.2F, KeyframeAnimations.m_253186_(0.281264F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.3F, KeyframeAnimations.m_253186_(0.588972F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.4F, KeyframeAnimations.m_253186_(0.969067F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.5F, KeyframeAnimations.m_253186_(1.392303F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.6F, KeyframeAnimations.m_253186_(1.829432F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.7F, KeyframeAnimations.m_253186_(2.251205F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.8F, KeyframeAnimations.m_253186_(2.628376F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.9F, KeyframeAnimations.m_253186_(2.931697F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.0F, KeyframeAnimations.m_253186_(3.131921F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.1F, KeyframeAnimations.m_253186_(3.200062F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.2F, KeyframeAnimations.m_253186_(3.225955F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.3F, KeyframeAnimations.m_253186_(3.293097F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.4F, KeyframeAnimations.m_253186_(3.393156F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.5F, KeyframeAnimations.m_253186_(3.517798F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.6F, KeyframeAnimations.m_253186_(3.658691F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.7F, KeyframeAnimations.m_253186_(3.8075F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.8F, KeyframeAnimations.m_253186_(3.955892F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.9F, KeyframeAnimations.m_253186_(4.095535F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.0F, KeyframeAnimations.m_253186_(4.218094F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.1F, KeyframeAnimations.m_253186_(4.315236F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.2F, KeyframeAnimations.m_253186_(4.378628F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.3F, KeyframeAnimations.m_253186_(4.395166F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.333333F, KeyframeAnimations.m_253186_(4.131765F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.366667F, KeyframeAnimations.m_253186_(3.518087F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.4F, KeyframeAnimations.m_253186_(2.626353F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.433333F, KeyframeAnimations.m_253186_(1.528786F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.5F, KeyframeAnimations.m_253186_(-0.994959F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.566667F, KeyframeAnimations.m_253186_(-3.475371F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.6F, KeyframeAnimations.m_253186_(-4.518772F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.633333F, KeyframeAnimations.m_253186_(-5.334672F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.666667F, KeyframeAnimations.m_253186_(-5.850851F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.7F, KeyframeAnimations.m_253186_(-5.998873F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.733333F, KeyframeAnimations.m_253186_(-5.935856F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.8F, KeyframeAnimations.m_253186_(-5.55045F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.833333F, KeyframeAnimations.m_253186_(-5.247239F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.9F, KeyframeAnimations.m_253186_(-4.467742F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(3.0F, KeyframeAnimations.m_253186_(-3.00964F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(3.1F, KeyframeAnimations.m_253186_(-1.435036F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(3.2F, KeyframeAnimations.m_253186_(-0.002823F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(3.266667F, KeyframeAnimations.m_253186_(0.745031F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(3.3F, KeyframeAnimations.m_253186_(1.028107F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(3.366667F, KeyframeAnimations.m_253186_(1.364611F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(3.4F, KeyframeAnimations.m_253186_(1.399715F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(3.5F, KeyframeAnimations.m_253186_(1.28813F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(3.6F, KeyframeAnimations.m_253186_(1.02671F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(3.7F, KeyframeAnimations.m_253186_(0.691323F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(3.8F, KeyframeAnimations.m_253186_(0.357831F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(3.9F, KeyframeAnimations.m_253186_(0.102102F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(4.0F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_)
                )
        );
    }

    /**
     * Adds the rotation channel of the "fin_l" bone for the tidal cast, from 0 to 4 seconds.
     */
    private static void addTidalCastFinLRotation(AnimationDefinition.Builder builder) {
        // From 0.0 to 0.8 s only the first and third components move, keeping a 2:5 ratio: -1.0
        // and -2.5 at 0.4 s, and -2.0 and -5.0 at 0.8 s. The second component then grows to
        // 1.991973 at 2.1 s and is back to 0.0 at 2.5 s, where it stays. The swing from about
        // (-4.99, 1.99, -8.98) at 2.1 s to (4.0, 0.0, 4.0) at 2.5 s is sampled mostly every 1/30
        // s. After the low point of (-2.0, 0.0, -3.0) at 3.1 s, the first and third components
        // keep a 2:3 ratio until they reach zero. For example, they are -1.481481 and -2.222222 at
        // 3.4 s.
        builder.m_232279_("fin_l",
                new AnimationChannel(AnimationChannel.Targets.f_232251_,
                        new Keyframe(0.0F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.1F, KeyframeAnimations.m_253186_(-0.085938F, 0.0F, -0.214844F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.2F, KeyframeAnimations.m_253186_(-0.3125F, 0.0F, -0.78125F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.3F, KeyframeAnimations.m_253186_(-0.632812F, 0.0F, -1.582031F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.4F, KeyframeAnimations.m_253186_(-1.0F, 0.0F, -2.5F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.5F, KeyframeAnimations.m_253186_(-1.367188F, 0.0F, -3.417969F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.6F, KeyframeAnimations.m_253186_(-1.6875F, 0.0F, -4.21875F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.7F, KeyframeAnimations.m_253186_(-1.914062F, 0.0F, -4.785156F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.8F, KeyframeAnimations.m_253186_(-2.0F, 0.0F, -5.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.9F, KeyframeAnimations.m_253186_(-2.046944F, 0.031296F, -5.062592F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.0F, KeyframeAnimations.m_253186_(-2.178022F, 0.118681F, -5.237362F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.1F, KeyframeAnimations.m_253186_(-2.378601F, 0.252401F, -5.504801F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.2F, KeyframeAnimations.m_253186_(-2.63405F, 0.4227F, -5.8454F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.3F, KeyframeAnimations.m_253186_(-2.929736F, 0.619824F, -6.239648F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.4F, KeyframeAnimations.m_253186_(-3.251029F, 0.834019F, -6.668038F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.5F, KeyframeAnimations.m_253186_(-3.583295F, 1.05553F, -7.11106F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.6F, KeyframeAnimations.m_253186_(-3.911904F, 1.274602F, -7.549205F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.7F, KeyframeAnimations.m_253186_(-4.222222F, 1.481481F, -7.962963F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.8F, KeyframeAnimations.m_253186_(-4.499619F, 1.666413F, -8.332825F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.9F, KeyframeAnimations.m_253186_(-4.729462F, 1.819641F, -8.639283F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.0F, KeyframeAnimations.m_253186_(-4.897119F, 1.931413F, -8.862826F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.1F, KeyframeAnimations.m_253186_(-4.987959F, 1.991973F, -8.983946F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.166667F, KeyframeAnimations.m_253186_(-4.940719F, 1.986826F, -8.914372F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.2F, KeyframeAnimations.m_253186_(-4.501458F, 1.889213F, -8.279883F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.233333F, KeyframeAnimations.m_253186_(-3.712342F, 1.713854F, -7.14005F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.266667F, KeyframeAnimations.m_253186_(-2.666667F, 1.481481F, -5.62963F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.3F, KeyframeAnimations.m_253186_(-1.457726F, 1.212828F, -3.883382F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.366667F, KeyframeAnimations.m_253186_(1.076774F, 0.649606F, -0.222438F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.4F, KeyframeAnimations.m_253186_(2.215743F, 0.396501F, 1.422741F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.433333F, KeyframeAnimations.m_253186_(3.144801F, 0.190044F, 2.764712F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.466667F, KeyframeAnimations.m_253186_(3.770651F, 0.050966F, 3.668718F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.5F, KeyframeAnimations.m_253186_(4.0F, 0.0F, 4.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.533333F, KeyframeAnimations.m_253186_(3.946502F, 0.0F, 3.937586F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.566667F, KeyframeAnimations.m_253186_(3.794239F, 0.0F, 3.759945F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.6F, KeyframeAnimations.m_253186_(3.555556F, 0.0F, 3.481481F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.633333F, KeyframeAnimations.m_253186_(3.242798F, 0.0F, 3.116598F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.7F, KeyframeAnimations.m_253186_(2.444444F, 0.0F, 2.185185F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.8F, KeyframeAnimations.m_253186_(1.0F, 0.0F, 0.5F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.9F, KeyframeAnimations.m_253186_(-0.444444F, 0.0F, -1.185185F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.966667F, KeyframeAnimations.m_253186_(-1.242798F, 0.0F, -2.116598F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(3.0F, KeyframeAnimations.m_253186_(-1.555556F, 0.0F, -2.481481F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(3.033333F, KeyframeAnimations.m_253186_(-1.794239F, 0.0F, -2.759945F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(3.066667F, KeyframeAnimations.m_253186_(-1.946502F, 0.0F, -2.937586F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(3.1F, KeyframeAnimations.m_253186_(-2.0F, 0.0F, -3.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(3.2F, KeyframeAnimations.m_253186_(-1.931413F, 0.0F, -2.897119F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(3.3F, KeyframeAnimations.m_253186_(-1.747599F, 0.0F, -2.621399F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(3.4F, KeyframeAnimations.m_253186_(-1.481481F, 0.0F, -2.222222F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(3.5F, KeyframeAnimations.m_253186_(-1.165981F, 0.0F, -1.748971F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(3.6F, KeyframeAnimations.m_253186_(-0.834019F, 0.0F, -1.251029F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(3.7F, KeyframeAnimations.m_253186_(-0.518519F, 0.0F, -0.777778F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(3.8F, KeyframeAnimations.m_253186_(-0.252401F, 0.0F, -0.378601F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(3.9F, KeyframeAnimations.m_253186_(-0.068587F, 0.0F, -0.102881F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(4.0F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_)
                )
        );
    }

}
