package com.teldavo.cultivation.client.model;

import net.minecraft.client.animation.AnimationChannel;
import net.minecraft.client.animation.AnimationDefinition;
import net.minecraft.client.animation.Keyframe;
import net.minecraft.client.animation.KeyframeAnimations;

/**
 * Private helpers that add the glide-pose rotation channels for the neck, head and hair
 * parts to a given animation builder.
 */
public final class JiaorenMaleGlideAnimations {

    /**
     * Every keyframe holds the same (-18, 0, 0), so the neck stays in one fixed pose for the whole
     * 0 to 3.2 span. The keys still follow the same 0.1 grid as the head and hair channels.
     * Changing a single key's value would put a short bump into an otherwise steady pose.
     */
    private static void addGlideNeckRotation(AnimationDefinition.Builder b) {
        // All three methods pass the same target and interpolation arguments to AnimationChannel.
        // Only the part name string and the keyframe values differ between them.
        b.m_232279_("neck", new AnimationChannel(AnimationChannel.Targets.f_232251_,
                new Keyframe(0f, KeyframeAnimations.m_253186_(-18.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.1f, KeyframeAnimations.m_253186_(-18.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.2f, KeyframeAnimations.m_253186_(-18.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.3f, KeyframeAnimations.m_253186_(-18.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.4f, KeyframeAnimations.m_253186_(-18.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.5f, KeyframeAnimations.m_253186_(-18.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.6f, KeyframeAnimations.m_253186_(-18.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.7f, KeyframeAnimations.m_253186_(-18.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.8f, KeyframeAnimations.m_253186_(-18.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.9f, KeyframeAnimations.m_253186_(-18.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1f, KeyframeAnimations.m_253186_(-18.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.1f, KeyframeAnimations.m_253186_(-18.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.2f, KeyframeAnimations.m_253186_(-18.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.3f, KeyframeAnimations.m_253186_(-18.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.4f, KeyframeAnimations.m_253186_(-18.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.5f, KeyframeAnimations.m_253186_(-18.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.6f, KeyframeAnimations.m_253186_(-18.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.7f, KeyframeAnimations.m_253186_(-18.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.8f, KeyframeAnimations.m_253186_(-18.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.9f, KeyframeAnimations.m_253186_(-18.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2f, KeyframeAnimations.m_253186_(-18.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.1f, KeyframeAnimations.m_253186_(-18.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.2f, KeyframeAnimations.m_253186_(-18.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.3f, KeyframeAnimations.m_253186_(-18.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.4f, KeyframeAnimations.m_253186_(-18.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.5f, KeyframeAnimations.m_253186_(-18.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.6f, KeyframeAnimations.m_253186_(-18.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.7f, KeyframeAnimations.m_253186_(-18.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.8f, KeyframeAnimations.m_253186_(-18.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.9f, KeyframeAnimations.m_253186_(-18.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3f, KeyframeAnimations.m_253186_(-18.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.1f, KeyframeAnimations.m_253186_(-18.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.2f, KeyframeAnimations.m_253186_(-18.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_)
        )
        );
    }


    /**
     * The first value swings around -28.0 by about 0.4755, from -27.524511 at 0.9 to -28.475489 at
     * 2.5. The second value swings by about 0.2208, peaking at 1.0 and bottoming at 2.6. The third
     * value stays at 0.
     */
    private static void addGlideHeadRotation(AnimationDefinition.Builder b) {
        // The second half of the cycle mirrors the first: the key at t + 1.6 equals -56 minus the
        // first value and the negated second value of the key at t. For example, the key at 0 has
        // (-28.071133, -0.07578) and the key at 1.6 has (-27.928867, 0.07578). A hand edit to one
        // half needs the matching edit in the other half to keep the sway symmetric.
        b.m_232279_("head", new AnimationChannel(AnimationChannel.Targets.f_232251_,
                new Keyframe(0f, KeyframeAnimations.m_253186_(-28.071133f, -0.07578f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.1f, KeyframeAnimations.m_253186_(-27.977945f, -0.033823f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.2f, KeyframeAnimations.m_253186_(-27.885607f, 0.009434f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.3f, KeyframeAnimations.m_253186_(-27.797663f, 0.052328f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.4f, KeyframeAnimations.m_253186_(-27.717495f, 0.093211f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.5f, KeyframeAnimations.m_253186_(-27.648184f, 0.130513f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.6f, KeyframeAnimations.m_253186_(-27.592394f, 0.162799f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.7f, KeyframeAnimations.m_253186_(-27.552265f, 0.188828f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.8f, KeyframeAnimations.m_253186_(-27.529345f, 0.207601f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.9f, KeyframeAnimations.m_253186_(-27.524511f, 0.218396f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1f, KeyframeAnimations.m_253186_(-27.53795f, 0.220799f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.1f, KeyframeAnimations.m_253186_(-27.569145f, 0.214716f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.2f, KeyframeAnimations.m_253186_(-27.616898f, 0.200381f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.3f, KeyframeAnimations.m_253186_(-27.679375f, 0.178346f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.4f, KeyframeAnimations.m_253186_(-27.75417f, 0.149458f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.5f, KeyframeAnimations.m_253186_(-27.838413f, 0.114825f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.6f, KeyframeAnimations.m_253186_(-27.928867f, 0.07578f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.7f, KeyframeAnimations.m_253186_(-28.022055f, 0.033823f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.8f, KeyframeAnimations.m_253186_(-28.114393f, -0.009434f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.9f, KeyframeAnimations.m_253186_(-28.202337f, -0.052328f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2f, KeyframeAnimations.m_253186_(-28.282505f, -0.093211f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.1f, KeyframeAnimations.m_253186_(-28.351816f, -0.130513f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.2f, KeyframeAnimations.m_253186_(-28.407606f, -0.162799f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.3f, KeyframeAnimations.m_253186_(-28.447735f, -0.188828f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.4f, KeyframeAnimations.m_253186_(-28.470655f, -0.207601f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.5f, KeyframeAnimations.m_253186_(-28.475489f, -0.218396f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.6f, KeyframeAnimations.m_253186_(-28.46205f, -0.220799f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.7f, KeyframeAnimations.m_253186_(-28.430855f, -0.214716f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.8f, KeyframeAnimations.m_253186_(-28.383102f, -0.200381f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.9f, KeyframeAnimations.m_253186_(-28.320625f, -0.178346f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3f, KeyframeAnimations.m_253186_(-28.24583f, -0.149458f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.1f, KeyframeAnimations.m_253186_(-28.161587f, -0.114825f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.2f, KeyframeAnimations.m_253186_(-28.071133f, -0.07578f, 0.0f), AnimationChannel.Interpolations.f_232229_)
        )
        );
    }


    /**
     * All three values oscillate with a 3.2 period, the same as the head channel, so hair and head
     * stay in step. The first value is centred on -3.0 and ranges from -4.319921 at 1.1 to
     * -1.680079 at 2.7, an amplitude of about 1.32. The second value reaches ±0.836393 at 1.0 and
     * 2.6. The third value peaks at 0.48 at 0.8, drops to -0.48 at 2.4, and is 0 at 0, 1.6 and
     * 3.2.
     */
    private static void addGlideHair1Rotation(AnimationDefinition.Builder b) {
        // The keys at t and t + 1.6 satisfy first(t + 1.6) = -6 - first(t), with the second and
        // third values negated. For example, the key at 0 has -2.254672 and the key at 1.6 has
        // -3.745328, and these sum to -6.0. An edit that keeps this relation preserves the
        // symmetric swing.
        b.m_232279_("hair_1", new AnimationChannel(AnimationChannel.Targets.f_232251_,
                new Keyframe(0f, KeyframeAnimations.m_253186_(-2.254672f, 0.248237f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.1f, KeyframeAnimations.m_253186_(-2.481533f, 0.086911f, 0.093643f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.2f, KeyframeAnimations.m_253186_(-2.728318f, -0.077756f, 0.183688f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.3f, KeyframeAnimations.m_253186_(-2.985544f, -0.239434f, 0.266674f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.4f, KeyframeAnimations.m_253186_(-3.243326f, -0.391911f, 0.339411f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.5f, KeyframeAnimations.m_253186_(-3.491757f, -0.529327f, 0.399105f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.6f, KeyframeAnimations.m_253186_(-3.721289f, -0.646401f, 0.443462f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.7f, KeyframeAnimations.m_253186_(-3.923103f, -0.738635f, 0.470777f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.8f, KeyframeAnimations.m_253186_(-4.089443f, -0.802483f, 0.48f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.9f, KeyframeAnimations.m_253186_(-4.213916f, -0.835492f, 0.470777f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.0f, KeyframeAnimations.m_253186_(-4.291739f, -0.836393f, 0.443462f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.1f, KeyframeAnimations.m_253186_(-4.319921f, -0.805153f, 0.399105f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.2f, KeyframeAnimations.m_253186_(-4.297379f, -0.742971f, 0.339411f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.3f, KeyframeAnimations.m_253186_(-4.22498f, -0.652237f, 0.266674f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.4f, KeyframeAnimations.m_253186_(-4.105505f, -0.536438f, 0.183688f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.5f, KeyframeAnimations.m_253186_(-3.943547f, -0.400024f, 0.093643f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.6f, KeyframeAnimations.m_253186_(-3.745328f, -0.248237f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.7f, KeyframeAnimations.m_253186_(-3.518467f, -0.086911f, -0.093643f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.8f, KeyframeAnimations.m_253186_(-3.271682f, 0.077756f, -0.183688f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.9f, KeyframeAnimations.m_253186_(-3.014456f, 0.239434f, -0.266674f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2f, KeyframeAnimations.m_253186_(-2.756674f, 0.391911f, -0.339411f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.1f, KeyframeAnimations.m_253186_(-2.508243f, 0.529327f, -0.399105f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.2f, KeyframeAnimations.m_253186_(-2.278711f, 0.646401f, -0.443462f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.3f, KeyframeAnimations.m_253186_(-2.076897f, 0.738635f, -0.470777f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.4f, KeyframeAnimations.m_253186_(-1.910557f, 0.802483f, -0.48f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.5f, KeyframeAnimations.m_253186_(-1.786084f, 0.835492f, -0.470777f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.6f, KeyframeAnimations.m_253186_(-1.708261f, 0.836393f, -0.443462f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.7f, KeyframeAnimations.m_253186_(-1.680079f, 0.805153f, -0.399105f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.8f, KeyframeAnimations.m_253186_(-1.702621f, 0.742971f, -0.339411f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.9f, KeyframeAnimations.m_253186_(-1.77502f, 0.652237f, -0.266674f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3f, KeyframeAnimations.m_253186_(-1.894495f, 0.536438f, -0.183688f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.1f, KeyframeAnimations.m_253186_(-2.056453f, 0.400024f, -0.093643f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.2f, KeyframeAnimations.m_253186_(-2.254672f, 0.248237f, 0.0f), AnimationChannel.Interpolations.f_232229_)
        )
        );
    }
}
