package com.teldavo.cultivation.client.model;

import net.minecraft.client.animation.AnimationDefinition;
import net.minecraft.client.animation.Keyframe;

// Helpers that add the neck, head and crest rotation channels to the land animation.
public final class JinyuXuanhuangLandAnimations {

    /**
     * Adds the neck channel. Its first argument holds at 8.0 from 0.0 to 1.5, then eases down to
     * its lowest value, 0.06335, at 2.03333, and climbs again to 0.47023 at 2.4. So the last
     * keyframe is not the rest pose. Every other argument stays 0.0 throughout.
     */
    private static void addLandNeckRotation(AnimationDefinition.Builder builder) {
        // Keep the keyframe times strictly ascending, because the value between two keyframes is
        // found by searching them in time order. The steps are 0.1 apart on the plateau and shrink
        // to 1/30 (for example 1.5 to 1.53333) where the curve bends, so the ease-out keeps its
        // shape. All keyframes share the f_232229_ interpolation, and the channel uses target
        // f_232251_, as the head and crest channels do.
        builder.m_232279_("neck", new net.minecraft.client.animation.AnimationChannel(
                net.minecraft.client.animation.AnimationChannel.Targets.f_232251_,
                new Keyframe(0.0F, net.minecraft.client.animation.KeyframeAnimations.m_253186_(8.0F, 0.0F, 0.0F), net.minecraft.client.animation.AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.1F, net.minecraft.client.animation.KeyframeAnimations.m_253186_(8.0F, 0.0F, 0.0F), net.minecraft.client.animation.AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.2F, net.minecraft.client.animation.KeyframeAnimations.m_253186_(8.0F, 0.0F, 0.0F), net.minecraft.client.animation.AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.3F, net.minecraft.client.animation.KeyframeAnimations.m_253186_(8.0F, 0.0F, 0.0F), net.minecraft.client.animation.AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.4F, net.minecraft.client.animation.KeyframeAnimations.m_253186_(8.0F, 0.0F, 0.0F), net.minecraft.client.animation.AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.5F, net.minecraft.client.animation.KeyframeAnimations.m_253186_(8.0F, 0.0F, 0.0F), net.minecraft.client.animation.AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.6F, net.minecraft.client.animation.KeyframeAnimations.m_253186_(8.0F, 0.0F, 0.0F), net.minecraft.client.animation.AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.7F, net.minecraft.client.animation.KeyframeAnimations.m_253186_(8.0F, 0.0F, 0.0F), net.minecraft.client.animation.AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.8F, net.minecraft.client.animation.KeyframeAnimations.m_253186_(8.0F, 0.0F, 0.0F), net.minecraft.client.animation.AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.9F, net.minecraft.client.animation.KeyframeAnimations.m_253186_(8.0F, 0.0F, 0.0F), net.minecraft.client.animation.AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.0F, net.minecraft.client.animation.KeyframeAnimations.m_253186_(8.0F, 0.0F, 0.0F), net.minecraft.client.animation.AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.1F, net.minecraft.client.animation.KeyframeAnimations.m_253186_(8.0F, 0.0F, 0.0F), net.minecraft.client.animation.AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.2F, net.minecraft.client.animation.KeyframeAnimations.m_253186_(8.0F, 0.0F, 0.0F), net.minecraft.client.animation.AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.3F, net.minecraft.client.animation.KeyframeAnimations.m_253186_(8.0F, 0.0F, 0.0F), net.minecraft.client.animation.AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.4F, net.minecraft.client.animation.KeyframeAnimations.m_253186_(8.0F, 0.0F, 0.0F), net.minecraft.client.animation.AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.5F, net.minecraft.client.animation.KeyframeAnimations.m_253186_(8.0F, 0.0F, 0.0F), net.minecraft.client.animation.AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.53333F, net.minecraft.client.animation.KeyframeAnimations.m_253186_(7.90976F, 0.0F, 0.0F), net.minecraft.client.animation.AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.56667F, net.minecraft.client.animation.KeyframeAnimations.m_253186_(7.65545F, 0.0F, 0.0F), net.minecraft.client.animation.AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.6F, net.minecraft.client.animation.KeyframeAnimations.m_253186_(7.2618F, 0.0F, 0.0F), net.minecraft.client.animation.AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.63333F, net.minecraft.client.animation.KeyframeAnimations.m_253186_(6.75314F, 0.0F, 0.0F), net.minecraft.client.animation.AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.7F, net.minecraft.client.animation.KeyframeAnimations.m_253186_(5.48664F, 0.0F, 0.0F), net.minecraft.client.animation.AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.8F, net.minecraft.client.animation.KeyframeAnimations.m_253186_(3.31563F, 0.0F, 0.0F), net.minecraft.client.animation.AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.86667F, net.minecraft.client.animation.KeyframeAnimations.m_253186_(1.9508F, 0.0F, 0.0F), net.minecraft.client.animation.AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.9F, net.minecraft.client.animation.KeyframeAnimations.m_253186_(1.35826F, 0.0F, 0.0F), net.minecraft.client.animation.AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.93333F, net.minecraft.client.animation.KeyframeAnimations.m_253186_(0.85329F, 0.0F, 0.0F), net.minecraft.client.animation.AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.96667F, net.minecraft.client.animation.KeyframeAnimations.m_253186_(0.456F, 0.0F, 0.0F), net.minecraft.client.animation.AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.0F, net.minecraft.client.animation.KeyframeAnimations.m_253186_(0.18633F, 0.0F, 0.0F), net.minecraft.client.animation.AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.03333F, net.minecraft.client.animation.KeyframeAnimations.m_253186_(0.06335F, 0.0F, 0.0F), net.minecraft.client.animation.AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.1F, net.minecraft.client.animation.KeyframeAnimations.m_253186_(0.12515F, 0.0F, 0.0F), net.minecraft.client.animation.AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.2F, net.minecraft.client.animation.KeyframeAnimations.m_253186_(0.24721F, 0.0F, 0.0F), net.minecraft.client.animation.AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.3F, net.minecraft.client.animation.KeyframeAnimations.m_253186_(0.36319F, 0.0F, 0.0F), net.minecraft.client.animation.AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.4F, net.minecraft.client.animation.KeyframeAnimations.m_253186_(0.47023F, 0.0F, 0.0F), net.minecraft.client.animation.AnimationChannel.Interpolations.f_232229_)
        ));
    }

    /**
     * Adds the head channel over the same 0.0 to 2.4 span as the neck and crest, so the three stay
     * in step. The first argument holds at 4.0, half the neck's 8.0, until 1.5, then falls through
     * 0.09316 at 2.0 to -0.35267 at 2.4. The second and third arguments are zero on the plateau
     * and pass through zero together at 2.0.
     */
    private static void addLandHeadRotation(AnimationDefinition.Builder builder) {
        // On every keyframe the third argument is minus a quarter of the second. For example,
        // 0.61803 pairs with -0.15451, and 1.17557 pairs with -0.29389. When editing one of them,
        // keep that ratio or the two drift apart. The second argument goes slightly negative (down
        // to -0.35104 at 1.8) before turning and rising to 1.17557 at 2.4. Times stay ascending,
        // with 1/30 steps around 1.5 and 2.0.
        builder.m_232279_("head", new net.minecraft.client.animation.AnimationChannel(
                net.minecraft.client.animation.AnimationChannel.Targets.f_232251_,
                new Keyframe(0.0F, net.minecraft.client.animation.KeyframeAnimations.m_253186_(4.0F, 0.0F, 0.0F), net.minecraft.client.animation.AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.1F, net.minecraft.client.animation.KeyframeAnimations.m_253186_(4.0F, 0.0F, 0.0F), net.minecraft.client.animation.AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.2F, net.minecraft.client.animation.KeyframeAnimations.m_253186_(4.0F, 0.0F, 0.0F), net.minecraft.client.animation.AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.3F, net.minecraft.client.animation.KeyframeAnimations.m_253186_(4.0F, 0.0F, 0.0F), net.minecraft.client.animation.AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.4F, net.minecraft.client.animation.KeyframeAnimations.m_253186_(4.0F, 0.0F, 0.0F), net.minecraft.client.animation.AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.5F, net.minecraft.client.animation.KeyframeAnimations.m_253186_(4.0F, 0.0F, 0.0F), net.minecraft.client.animation.AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.6F, net.minecraft.client.animation.KeyframeAnimations.m_253186_(4.0F, 0.0F, 0.0F), net.minecraft.client.animation.AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.7F, net.minecraft.client.animation.KeyframeAnimations.m_253186_(4.0F, 0.0F, 0.0F), net.minecraft.client.animation.AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.8F, net.minecraft.client.animation.KeyframeAnimations.m_253186_(4.0F, 0.0F, 0.0F), net.minecraft.client.animation.AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.9F, net.minecraft.client.animation.KeyframeAnimations.m_253186_(4.0F, 0.0F, 0.0F), net.minecraft.client.animation.AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.0F, net.minecraft.client.animation.KeyframeAnimations.m_253186_(4.0F, 0.0F, 0.0F), net.minecraft.client.animation.AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.1F, net.minecraft.client.animation.KeyframeAnimations.m_253186_(4.0F, 0.0F, 0.0F), net.minecraft.client.animation.AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.2F, net.minecraft.client.animation.KeyframeAnimations.m_253186_(4.0F, 0.0F, 0.0F), net.minecraft.client.animation.AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.3F, net.minecraft.client.animation.KeyframeAnimations.m_253186_(4.0F, 0.0F, 0.0F), net.minecraft.client.animation.AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.4F, net.minecraft.client.animation.KeyframeAnimations.m_253186_(4.0F, 0.0F, 0.0F), net.minecraft.client.animation.AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.5F, net.minecraft.client.animation.KeyframeAnimations.m_253186_(4.0F, 0.0F, 0.0F), net.minecraft.client.animation.AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.53333F, net.minecraft.client.animation.KeyframeAnimations.m_253186_(3.96196F, -0.01415F, 0.00354F), net.minecraft.client.animation.AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.6F, net.minecraft.client.animation.KeyframeAnimations.m_253186_(3.68213F, -0.10245F, 0.02561F), net.minecraft.client.animation.AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.7F, net.minecraft.client.animation.KeyframeAnimations.m_253186_(2.87976F, -0.27287F, 0.06822F), net.minecraft.client.animation.AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.8F, net.minecraft.client.animation.KeyframeAnimations.m_253186_(1.83334F, -0.35104F, 0.08776F), net.minecraft.client.animation.AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.9F, net.minecraft.client.animation.KeyframeAnimations.m_253186_(0.807F, -0.25575F, 0.06394F), net.minecraft.client.animation.AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.96667F, net.minecraft.client.animation.KeyframeAnimations.m_253186_(0.27709F, -0.09818F, 0.02455F), net.minecraft.client.animation.AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.0F, net.minecraft.client.animation.KeyframeAnimations.m_253186_(0.09316F, 0.0F, 0.0F), net.minecraft.client.animation.AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.03333F, net.minecraft.client.animation.KeyframeAnimations.m_253186_(-0.02051F, 0.10438F, -0.02609F), net.minecraft.client.animation.AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.1F, net.minecraft.client.animation.KeyframeAnimations.m_253186_(-0.09386F, 0.31287F, -0.07822F), net.minecraft.client.animation.AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.2F, net.minecraft.client.animation.KeyframeAnimations.m_253186_(-0.18541F, 0.61803F, -0.15451F), net.minecraft.client.animation.AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.3F, net.minecraft.client.animation.KeyframeAnimations.m_253186_(-0.27239F, 0.90798F, -0.227F), net.minecraft.client.animation.AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.4F, net.minecraft.client.animation.KeyframeAnimations.m_253186_(-0.35267F, 1.17557F, -0.29389F), net.minecraft.client.animation.AnimationChannel.Interpolations.f_232229_)
        ));
    }

    /**
     * Adds the crest channel. Unlike the neck and head, it moves from the start. Up to 1.5 its
     * first argument swings around -8.0 with an amplitude of about 2. It reaches -6.00162 at
     * 0.53333 and -9.99838 at 1.16667, and repeats every 1.3. The values at 0.0, 0.1 and 0.2
     * (-9.64597, -8.92945, -8.0) return at 1.3, 1.4 and 1.5.
     */
    private static void addLandCrestRotation(AnimationDefinition.Builder builder) {
        // After 1.5 the first argument leaves the swing and rises steadily, crossing zero between
        // 2.0 (-0.15544) and 2.03333 (0.05957). It ends at 0.88168 at 2.4. Changing the swing
        // before 1.5 means also changing the values from 1.53333 onward, or the hand-over at 1.5
        // (-8.0) will jump. The extra points at 0.53333, 1.16667 and 1.96667 sit near turns or
        // fast changes, so keep them when retiming.
        builder.m_232279_("crest", new net.minecraft.client.animation.AnimationChannel(
                net.minecraft.client.animation.AnimationChannel.Targets.f_232251_,
                new Keyframe(0.0F, net.minecraft.client.animation.KeyframeAnimations.m_253186_(-9.64597F, 0.0F, 0.0F), net.minecraft.client.animation.AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.1F, net.minecraft.client.animation.KeyframeAnimations.m_253186_(-8.92945F, 0.0F, 0.0F), net.minecraft.client.animation.AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.2F, net.minecraft.client.animation.KeyframeAnimations.m_253186_(-8.0F, 0.0F, 0.0F), net.minecraft.client.animation.AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.3F, net.minecraft.client.animation.KeyframeAnimations.m_253186_(-7.07055F, 0.0F, 0.0F), net.minecraft.client.animation.AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.4F, net.minecraft.client.animation.KeyframeAnimations.m_253186_(-6.35403F, 0.0F, 0.0F), net.minecraft.client.animation.AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.5F, net.minecraft.client.animation.KeyframeAnimations.m_253186_(-6.01458F, 0.0F, 0.0F), net.minecraft.client.animation.AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.53333F, net.minecraft.client.animation.KeyframeAnimations.m_253186_(-6.00162F, 0.0F, 0.0F), net.minecraft.client.animation.AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.6F, net.minecraft.client.animation.KeyframeAnimations.m_253186_(-6.12997F, 0.0F, 0.0F), net.minecraft.client.animation.AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.7F, net.minecraft.client.animation.KeyframeAnimations.m_253186_(-6.67375F, 0.0F, 0.0F), net.minecraft.client.animation.AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.8F, net.minecraft.client.animation.KeyframeAnimations.m_253186_(-7.52137F, 0.0F, 0.0F), net.minecraft.client.animation.AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.9F, net.minecraft.client.animation.KeyframeAnimations.m_253186_(-8.47863F, 0.0F, 0.0F), net.minecraft.client.animation.AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.0F, net.minecraft.client.animation.KeyframeAnimations.m_253186_(-9.32625F, 0.0F, 0.0F), net.minecraft.client.animation.AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.1F, net.minecraft.client.animation.KeyframeAnimations.m_253186_(-9.87003F, 0.0F, 0.0F), net.minecraft.client.animation.AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.16667F, net.minecraft.client.animation.KeyframeAnimations.m_253186_(-9.99838F, 0.0F, 0.0F), net.minecraft.client.animation.AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.2F, net.minecraft.client.animation.KeyframeAnimations.m_253186_(-9.98542F, 0.0F, 0.0F), net.minecraft.client.animation.AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.3F, net.minecraft.client.animation.KeyframeAnimations.m_253186_(-9.64597F, 0.0F, 0.0F), net.minecraft.client.animation.AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.4F, net.minecraft.client.animation.KeyframeAnimations.m_253186_(-8.92945F, 0.0F, 0.0F), net.minecraft.client.animation.AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.5F, net.minecraft.client.animation.KeyframeAnimations.m_253186_(-8.0F, 0.0F, 0.0F), net.minecraft.client.animation.AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.53333F, net.minecraft.client.animation.KeyframeAnimations.m_253186_(-7.60864F, 0.0F, 0.0F), net.minecraft.client.animation.AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.6F, net.minecraft.client.animation.KeyframeAnimations.m_253186_(-6.53118F, 0.0F, 0.0F), net.minecraft.client.animation.AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.7F, net.minecraft.client.animation.KeyframeAnimations.m_253186_(-4.64913F, 0.0F, 0.0F), net.minecraft.client.animation.AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.8F, net.minecraft.client.animation.KeyframeAnimations.m_253186_(-2.86162F, 0.0F, 0.0F), net.minecraft.client.animation.AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.9F, net.minecraft.client.animation.KeyframeAnimations.m_253186_(-1.31096F, 0.0F, 0.0F), net.minecraft.client.animation.AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.96667F, net.minecraft.client.animation.KeyframeAnimations.m_253186_(-0.473F, 0.0F, 0.0F), net.minecraft.client.animation.AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.0F, net.minecraft.client.animation.KeyframeAnimations.m_253186_(-0.15544F, 0.0F, 0.0F), net.minecraft.client.animation.AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.03333F, net.minecraft.client.animation.KeyframeAnimations.m_253186_(0.05957F, 0.0F, 0.0F), net.minecraft.client.animation.AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.1F, net.minecraft.client.animation.KeyframeAnimations.m_253186_(0.23465F, 0.0F, 0.0F), net.minecraft.client.animation.AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.2F, net.minecraft.client.animation.KeyframeAnimations.m_253186_(0.46353F, 0.0F, 0.0F), net.minecraft.client.animation.AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.3F, net.minecraft.client.animation.KeyframeAnimations.m_253186_(0.68099F, 0.0F, 0.0F), net.minecraft.client.animation.AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.4F, net.minecraft.client.animation.KeyframeAnimations.m_253186_(0.88168F, 0.0F, 0.0F), net.minecraft.client.animation.AnimationChannel.Interpolations.f_232229_)
        ));
    }
}
