package com.teldavo.cultivation.client.model;

import net.minecraft.client.animation.AnimationChannel;
import net.minecraft.client.animation.AnimationDefinition;
import net.minecraft.client.animation.Keyframe;
import net.minecraft.client.animation.KeyframeAnimations;

/**
 * Holds keyframe channels for the parts "tail_4" and "tail_tip_4". Both channels use the same 45
 * keyframe times, 0.0 to 2.2 seconds in steps of 0.05. Every keyframe uses the same target and the
 * same interpolation, so the two parts move in step. Their second components are identical at
 * every time, and the third component is always 0.0. If one track is retimed or extended, retime
 * the other to match, or the parts drift apart.
 */
public final class JinyuXuanhuangTalonDiveAnimations {

    /**
     * Adds the channel for "tail_4" to the given builder. The first two components trace smooth
     * curves whose value at t + 2.0 is the negation of the value at t. For example, 1.79768,
     * 1.86408 at 0.0 becomes -1.79768, -1.86408 at 2.0, and 1.78497 at 0.05 becomes -1.78497 at
     * 2.05. The first component stays within about ±1.8 and the second within about ±2.0, reaching
     * -1.99952 at 1.75. The track ends at 2.2 on -1.68145, -1.54889 and does not come back to its
     * starting values.
     */
    private static void addTalonDiveTail4Rotation(AnimationDefinition.Builder builder) {
        // The part name is the key this channel is stored under and must match the model part's
        // name exactly. Keyframes are listed in ascending time order, which the keyframe lookup
        // depends on. Put any new keyframe in its time slot rather than appending it at the end.
        builder.m_232279_("tail_4",
            new AnimationChannel(
                AnimationChannel.Targets.f_232251_,
                new Keyframe(0.0F, KeyframeAnimations.m_253186_(1.79768F, 1.86408F, 0.0F),
                    AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.05F, KeyframeAnimations.m_253186_(1.78497F, 1.80147F, 0.0F),
                    AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.1F, KeyframeAnimations.m_253186_(1.76125F, 1.72776F, 0.0F),
                    AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.15F, KeyframeAnimations.m_253186_(1.72667F, 1.64339F, 0.0F),
                    AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.2F, KeyframeAnimations.m_253186_(1.68145F, 1.54889F, 0.0F),
                    AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.25F, KeyframeAnimations.m_253186_(1.62586F, 1.44485F, 0.0F),
                    AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.3F, KeyframeAnimations.m_253186_(1.56025F, 1.33189F, 0.0F),
                    AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.35F, KeyframeAnimations.m_253186_(1.48502F, 1.21073F, 0.0F),
                    AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.4F, KeyframeAnimations.m_253186_(1.40063F, 1.08209F, 0.0F),
                    AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.45F, KeyframeAnimations.m_253186_(1.30761F, 0.94679F, 0.0F),
                    AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.5F, KeyframeAnimations.m_253186_(1.20653F, 0.80565F, 0.0F),
                    AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.55F, KeyframeAnimations.m_253186_(1.098F, 0.65954F, 0.0F),
                    AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.6F, KeyframeAnimations.m_253186_(0.98271F, 0.50937F, 0.0F),
                    AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.65F, KeyframeAnimations.m_253186_(0.86136F, 0.35606F, 0.0F),
                    AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.7F, KeyframeAnimations.m_253186_(0.7347F, 0.20055F, 0.0F),
                    AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.75F, KeyframeAnimations.m_253186_(0.6035F, 0.0438F, 0.0F),
                    AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.8F, KeyframeAnimations.m_253186_(0.46859F, -0.11321F, 0.0F),
                    AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.85F, KeyframeAnimations.m_253186_(0.33079F, -0.26953F, 0.0F),
                    AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.9F, KeyframeAnimations.m_253186_(0.19095F, -0.42419F, 0.0F),
                    AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.95F, KeyframeAnimations.m_253186_(0.04993F, -0.57623F, 0.0F),
                    AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.0F, KeyframeAnimations.m_253186_(-0.09139F, -0.72472F, 0.0F),
                    AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.05F, KeyframeAnimations.m_253186_(-0.23216F, -0.86874F, 0.0F),
                    AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.1F, KeyframeAnimations.m_253186_(-0.37149F, -1.0074F, 0.0F),
                    AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.15F, KeyframeAnimations.m_253186_(-0.50853F, -1.13985F, 0.0F),
                    AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.2F, KeyframeAnimations.m_253186_(-0.64243F, -1.26528F, 0.0F),
                    AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.25F, KeyframeAnimations.m_253186_(-0.77238F, -1.3829F, 0.0F),
                    AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.3F, KeyframeAnimations.m_253186_(-0.89756F, -1.492F, 0.0F),
                    AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.35F, KeyframeAnimations.m_253186_(-1.01721F, -1.5919F, 0.0F),
                    AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.4F, KeyframeAnimations.m_253186_(-1.13059F, -1.68198F, 0.0F),
                    AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.45F, KeyframeAnimations.m_253186_(-1.237F, -1.7617F, 0.0F),
                    AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.5F, KeyframeAnimations.m_253186_(-1.33578F, -1.83055F, 0.0F),
                    AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.55F, KeyframeAnimations.m_253186_(-1.42632F, -1.88812F, 0.0F),
                    AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.6F, KeyframeAnimations.m_253186_(-1.50807F, -1.93405F, 0.0F),
                    AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.65F, KeyframeAnimations.m_253186_(-1.58053F, -1.96805F, 0.0F),
                    AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.7F, KeyframeAnimations.m_253186_(-1.64324F, -1.98992F, 0.0F),
                    AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.75F, KeyframeAnimations.m_253186_(-1.69581F, -1.99952F, 0.0F),
                    AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.8F, KeyframeAnimations.m_253186_(-1.73794F, -1.99679F, 0.0F),
                    AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.85F, KeyframeAnimations.m_253186_(-1.76934F, -1.98176F, 0.0F),
                    AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.9F, KeyframeAnimations.m_253186_(-1.78984F, -1.9545F, 0.0F),
                    AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.95F, KeyframeAnimations.m_253186_(-1.79931F, -1.91519F, 0.0F),
                    AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.0F, KeyframeAnimations.m_253186_(-1.79768F, -1.86408F, 0.0F),
                    AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.05F, KeyframeAnimations.m_253186_(-1.78497F, -1.80147F, 0.0F),
                    AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.1F, KeyframeAnimations.m_253186_(-1.76125F, -1.72776F, 0.0F),
                    AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.15F, KeyframeAnimations.m_253186_(-1.72667F, -1.64339F, 0.0F),
                    AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.2F, KeyframeAnimations.m_253186_(-1.68145F, -1.54889F, 0.0F),
                    AnimationChannel.Interpolations.f_232229_)));
    }

    /**
     * Adds the channel for "tail_tip_4". Each first component is the matching "tail_4" value
     * scaled by 5/3, for example 1.79768 × 5/3 ≈ 2.99613 and 1.098 × 5/3 = 1.83. That gives the
     * tip a wider swing of about ±3.0, while the second component is copied unchanged from
     * "tail_4". Changing the "tail_4" curve without rescaling these values breaks that ratio. The
     * same negation after 2.0 seconds holds here: 2.99613 at 0.0 against -2.99613 at 2.0.
     */
    private static void addTalonDiveTailTip4Rotation(AnimationDefinition.Builder builder) {
        // Same time grid, target and interpolation as the "tail_4" channel. The two are added as
        // separate channels, and only the matching values written here keep them aligned, so edit
        // both together.
        builder.m_232279_("tail_tip_4",
            new AnimationChannel(
                AnimationChannel.Targets.f_232251_,
                new Keyframe(0.0F, KeyframeAnimations.m_253186_(2.99613F, 1.86408F, 0.0F),
                    AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.05F, KeyframeAnimations.m_253186_(2.97494F, 1.80147F, 0.0F),
                    AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.1F, KeyframeAnimations.m_253186_(2.93541F, 1.72776F, 0.0F),
                    AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.15F, KeyframeAnimations.m_253186_(2.87779F, 1.64339F, 0.0F),
                    AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.2F, KeyframeAnimations.m_253186_(2.80242F, 1.54889F, 0.0F),
                    AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.25F, KeyframeAnimations.m_253186_(2.70977F, 1.44485F, 0.0F),
                    AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.3F, KeyframeAnimations.m_253186_(2.60042F, 1.33189F, 0.0F),
                    AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.35F, KeyframeAnimations.m_253186_(2.47503F, 1.21073F, 0.0F),
                    AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.4F, KeyframeAnimations.m_253186_(2.33439F, 1.08209F, 0.0F),
                    AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.45F, KeyframeAnimations.m_253186_(2.17935F, 0.94679F, 0.0F),
                    AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.5F, KeyframeAnimations.m_253186_(2.01088F, 0.80565F, 0.0F),
                    AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.55F, KeyframeAnimations.m_253186_(1.83F, 0.65954F, 0.0F),
                    AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.6F, KeyframeAnimations.m_253186_(1.63785F, 0.50937F, 0.0F),
                    AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.65F, KeyframeAnimations.m_253186_(1.4356F, 0.35606F, 0.0F),
                    AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.7F, KeyframeAnimations.m_253186_(1.22449F, 0.20055F, 0.0F),
                    AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.75F, KeyframeAnimations.m_253186_(1.00584F, 0.0438F, 0.0F),
                    AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.8F, KeyframeAnimations.m_253186_(0.78099F, -0.11321F, 0.0F),
                    AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.85F, KeyframeAnimations.m_253186_(0.55132F, -0.26953F, 0.0F),
                    AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.9F, KeyframeAnimations.m_253186_(0.31825F, -0.42419F, 0.0F),
                    AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.95F, KeyframeAnimations.m_253186_(0.08322F, -0.57623F, 0.0F),
                    AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.0F, KeyframeAnimations.m_253186_(-0.15232F, -0.72472F, 0.0F),
                    AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.05F, KeyframeAnimations.m_253186_(-0.38693F, -0.86874F, 0.0F),
                    AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.1F, KeyframeAnimations.m_253186_(-0.61915F, -1.0074F, 0.0F),
                    AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.15F, KeyframeAnimations.m_253186_(-0.84755F, -1.13985F, 0.0F),
                    AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.2F, KeyframeAnimations.m_253186_(-1.07072F, -1.26528F, 0.0F),
                    AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.25F, KeyframeAnimations.m_253186_(-1.2873F, -1.3829F, 0.0F),
                    AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.3F, KeyframeAnimations.m_253186_(-1.49594F, -1.492F, 0.0F),
                    AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.35F, KeyframeAnimations.m_253186_(-1.69535F, -1.5919F, 0.0F),
                    AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.4F, KeyframeAnimations.m_253186_(-1.88431F, -1.68198F, 0.0F),
                    AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.45F, KeyframeAnimations.m_253186_(-2.06166F, -1.7617F, 0.0F),
                    AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.5F, KeyframeAnimations.m_253186_(-2.22629F, -1.83055F, 0.0F),
                    AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.55F, KeyframeAnimations.m_253186_(-2.3772F, -1.88812F, 0.0F),
                    AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.6F, KeyframeAnimations.m_253186_(-2.51345F, -1.93405F, 0.0F),
                    AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.65F, KeyframeAnimations.m_253186_(-2.63421F, -1.96805F, 0.0F),
                    AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.7F, KeyframeAnimations.m_253186_(-2.73873F, -1.98992F, 0.0F),
                    AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.75F, KeyframeAnimations.m_253186_(-2.82636F, -1.99952F, 0.0F),
                    AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.8F, KeyframeAnimations.m_253186_(-2.89656F, -1.99679F, 0.0F),
                    AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.85F, KeyframeAnimations.m_253186_(-2.94891F, -1.98176F, 0.0F),
                    AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.9F, KeyframeAnimations.m_253186_(-2.98307F, -1.9545F, 0.0F),
                    AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.95F, KeyframeAnimations.m_253186_(-2.99885F, -1.91519F, 0.0F),
                    AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.0F, KeyframeAnimations.m_253186_(-2.99613F, -1.86408F, 0.0F),
                    AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.05F, KeyframeAnimations.m_253186_(-2.97494F, -1.80147F, 0.0F),
                    AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.1F, KeyframeAnimations.m_253186_(-2.93541F, -1.72776F, 0.0F),
                    AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.15F, KeyframeAnimations.m_253186_(-2.87779F, -1.64339F, 0.0F),
                    AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.2F, KeyframeAnimations.m_253186_(-2.80242F, -1.54889F, 0.0F),
                    AnimationChannel.Interpolations.f_232229_)));
    }
}
