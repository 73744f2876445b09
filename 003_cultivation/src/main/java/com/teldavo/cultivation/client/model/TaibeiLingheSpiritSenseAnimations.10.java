package com.teldavo.cultivation.client.model;

import net.minecraft.client.animation.AnimationChannel;
import net.minecraft.client.animation.AnimationDefinition;
import net.minecraft.client.animation.Keyframe;
import net.minecraft.client.animation.KeyframeAnimations;

// Private helpers that add rotation channels for the paw and tail base parts of the spirit sense animation.
public final class TaibeiLingheSpiritSenseAnimations {
    /**
     * Adds one channel for "paw_br" whose only non-zero component is x. The shape eases from 0 to
     * -0.45 over 0.0 to 0.45 s and holds -0.45 through 2.1 s. It then eases further to -1.05 by
     * 2.6 s, holds until 2.75 s, and eases back to 0 by 3.2 s. Each hold is written out as one
     * repeated key every 0.05 s, not as two end keys, so this channel keeps the same 65-key grid
     * as tail_base. Its timing lines up with tail_base: the first ramp ends at 0.45 s in both, and
     * the final return starts after 2.75 s in both. Retiming one of them needs the same change in
     * the other, or the two parts drift out of step.
     */
    private static void addSpiritSensePawBrRotation(AnimationDefinition.Builder builder) {
        // Every key here uses the same interpolation constant and a 0.05 s step, so the ease-in
        // and ease-out of each ramp come from the sampled values. Thinning the keys would flatten
        // the curve, not just lower its resolution. For example, a straight line from 0 to -0.45
        // over 0.45 s would give -0.1 at 0.1 s and -0.25 at 0.25 s, while the keys hold -0.05679
        // and -0.26235: slow at the start, fast through the middle. The channel starts and ends at
        // 0, so the part's final pose is back at zero. A non-zero last key would leave the part
        // offset at 3.2 s.
        builder.m_232279_(
                "paw_br",
                new AnimationChannel(
                        AnimationChannel.Targets.f_232251_,
                        new Keyframe(0.0F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.05F, KeyframeAnimations.m_253186_(-0.01543F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.1F, KeyframeAnimations.m_253186_(-0.05679F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.15F, KeyframeAnimations.m_253186_(-0.11667F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.2F, KeyframeAnimations.m_253186_(-0.18765F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.25F, KeyframeAnimations.m_253186_(-0.26235F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.3F, KeyframeAnimations.m_253186_(-0.33333F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.35F, KeyframeAnimations.m_253186_(-0.39321F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.4F, KeyframeAnimations.m_253186_(-0.43457F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.45F, KeyframeAnimations.m_253186_(-0.45F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.5F, KeyframeAnimations.m_253186_(-0.45F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.55F, KeyframeAnimations.m_253186_(-0.45F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.6F, KeyframeAnimations.m_253186_(-0.45F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.65F, KeyframeAnimations.m_253186_(-0.45F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.7F, KeyframeAnimations.m_253186_(-0.45F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.75F, KeyframeAnimations.m_253186_(-0.45F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.8F, KeyframeAnimations.m_253186_(-0.45F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.85F, KeyframeAnimations.m_253186_(-0.45F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.9F, KeyframeAnimations.m_253186_(-0.45F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.95F, KeyframeAnimations.m_253186_(-0.45F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.0F, KeyframeAnimations.m_253186_(-0.45F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.05F, KeyframeAnimations.m_253186_(-0.45F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.1F, KeyframeAnimations.m_253186_(-0.45F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.15F, KeyframeAnimations.m_253186_(-0.45F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.2F, KeyframeAnimations.m_253186_(-0.45F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.25F, KeyframeAnimations.m_253186_(-0.45F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.3F, KeyframeAnimations.m_253186_(-0.45F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.35F, KeyframeAnimations.m_253186_(-0.45F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.4F, KeyframeAnimations.m_253186_(-0.45F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.45F, KeyframeAnimations.m_253186_(-0.45F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.5F, KeyframeAnimations.m_253186_(-0.45F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.55F, KeyframeAnimations.m_253186_(-0.45F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.6F, KeyframeAnimations.m_253186_(-0.45F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.65F, KeyframeAnimations.m_253186_(-0.45F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.7F, KeyframeAnimations.m_253186_(-0.45F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.75F, KeyframeAnimations.m_253186_(-0.45F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.8F, KeyframeAnimations.m_253186_(-0.45F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.85F, KeyframeAnimations.m_253186_(-0.45F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.9F, KeyframeAnimations.m_253186_(-0.45F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.95F, KeyframeAnimations.m_253186_(-0.45F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.0F, KeyframeAnimations.m_253186_(-0.45F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.05F, KeyframeAnimations.m_253186_(-0.45F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.1F, KeyframeAnimations.m_253186_(-0.45F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.15F, KeyframeAnimations.m_253186_(-0.45674F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.2F, KeyframeAnimations.m_253186_(-0.49444F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.25F, KeyframeAnimations.m_253186_(-0.55819F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.3F, KeyframeAnimations.m_253186_(-0.63984F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.35F, KeyframeAnimations.m_253186_(-0.73126F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.4F, KeyframeAnimations.m_253186_(-0.82431F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.45F, KeyframeAnimations.m_253186_(-0.91084F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.5F, KeyframeAnimations.m_253186_(-0.98273F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.55F, KeyframeAnimations.m_253186_(-1.03183F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.6F, KeyframeAnimations.m_253186_(-1.05F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.65F, KeyframeAnimations.m_253186_(-1.05F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.7F, KeyframeAnimations.m_253186_(-1.05F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.75F, KeyframeAnimations.m_253186_(-1.05F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.8F, KeyframeAnimations.m_253186_(-1.02621F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.85F, KeyframeAnimations.m_253186_(-0.93863F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.9F, KeyframeAnimations.m_253186_(-0.80197F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.95F, KeyframeAnimations.m_253186_(-0.63495F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(3.0F, KeyframeAnimations.m_253186_(-0.45631F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(3.05F, KeyframeAnimations.m_253186_(-0.28477F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(3.1F, KeyframeAnimations.m_253186_(-0.13905F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(3.15F, KeyframeAnimations.m_253186_(-0.03788F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(3.2F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_)
                )
        );
    }
    /**
     * Builds a three-phase y sweep on top of a held x raise. The x value rises from 0 to 1.5 by
     * 0.45 s on the same eased profile as the first paw_br ramp, scaled by 1.5 / 0.45. For
     * example, at 0.05 s, 0.05144 / 1.5 ≈ 0.0343, which matches 0.01543 / 0.45 on the paw. While x
     * holds at 1.5, y settles at -2.4 from 1.05 to 1.25 s, crosses over to 2.76 from 1.9 to 2.1 s,
     * then swings back to -2.0 from 2.6 to 2.75 s. From 2.8 s, x retraces its rise in reverse
     * (1.44856, 1.3107, ... 0.05144) while y eases from -2.0 to 0, so both reach 0 together at 3.2
     * s. If you change a plateau value, re-derive the ramp samples next to it, or the motion will
     * jump at the plateau edge.
     */
    private static void addSpiritSenseTailBaseRotation(AnimationDefinition.Builder builder) {
        // Uses the same time grid as paw_br: 65 keys at a fixed 0.05 s step from 0.0 to 3.2 s, all
        // on one interpolation constant, with the first and last keys at (0, 0, 0). The z
        // component stays 0 throughout. The y sweep crosses zero between samples, for example
        // -0.08647 at 1.55 s and 0.57892 at 1.6 s. Any key inserted inside a swing therefore needs
        // a value read off the curve; a rounded or zeroed value would put a kink into it.
        builder.m_232279_(
                "tail_base",
                new AnimationChannel(
                        AnimationChannel.Targets.f_232251_,
                        new Keyframe(0.0F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.05F, KeyframeAnimations.m_253186_(0.05144F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.1F, KeyframeAnimations.m_253186_(0.1893F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.15F, KeyframeAnimations.m_253186_(0.38889F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.2F, KeyframeAnimations.m_253186_(0.62551F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.25F, KeyframeAnimations.m_253186_(0.87449F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.3F, KeyframeAnimations.m_253186_(1.11111F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.35F, KeyframeAnimations.m_253186_(1.3107F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.4F, KeyframeAnimations.m_253186_(1.44856F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.45F, KeyframeAnimations.m_253186_(1.5F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.5F, KeyframeAnimations.m_253186_(1.5F, -0.05216F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.55F, KeyframeAnimations.m_253186_(1.5F, -0.19569F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.6F, KeyframeAnimations.m_253186_(1.5F, -0.41114F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.65F, KeyframeAnimations.m_253186_(1.5F, -0.67908F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.7F, KeyframeAnimations.m_253186_(1.5F, -0.98006F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.75F, KeyframeAnimations.m_253186_(1.5F, -1.29465F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.8F, KeyframeAnimations.m_253186_(1.5F, -1.60341F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.85F, KeyframeAnimations.m_253186_(1.5F, -1.8869F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.9F, KeyframeAnimations.m_253186_(1.5F, -2.12567F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.95F, KeyframeAnimations.m_253186_(1.5F, -2.3003F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.0F, KeyframeAnimations.m_253186_(1.5F, -2.39134F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.05F, KeyframeAnimations.m_253186_(1.5F, -2.4F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.1F, KeyframeAnimations.m_253186_(1.5F, -2.4F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.15F, KeyframeAnimations.m_253186_(1.5F, -2.4F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.2F, KeyframeAnimations.m_253186_(1.5F, -2.4F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.25F, KeyframeAnimations.m_253186_(1.5F, -2.4F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.3F, KeyframeAnimations.m_253186_(1.5F, -2.38202F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.35F, KeyframeAnimations.m_253186_(1.5F, -2.19266F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.4F, KeyframeAnimations.m_253186_(1.5F, -1.82876F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.45F, KeyframeAnimations.m_253186_(1.5F, -1.32998F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.5F, KeyframeAnimations.m_253186_(1.5F, -0.736F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.55F, KeyframeAnimations.m_253186_(1.5F, -0.08647F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.6F, KeyframeAnimations.m_253186_(1.5F, 0.57892F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.65F, KeyframeAnimations.m_253186_(1.5F, 1.22051F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.7F, KeyframeAnimations.m_253186_(1.5F, 1.79862F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.75F, KeyframeAnimations.m_253186_(1.5F, 2.2736F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.8F, KeyframeAnimations.m_253186_(1.5F, 2.60576F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.85F, KeyframeAnimations.m_253186_(1.5F, 2.75545F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.9F, KeyframeAnimations.m_253186_(1.5F, 2.76F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.95F, KeyframeAnimations.m_253186_(1.5F, 2.76F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.0F, KeyframeAnimations.m_253186_(1.5F, 2.76F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.05F, KeyframeAnimations.m_253186_(1.5F, 2.76F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.1F, KeyframeAnimations.m_253186_(1.5F, 2.76F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.15F, KeyframeAnimations.m_253186_(1.5F, 2.70385F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.2F, KeyframeAnimations.m_253186_(1.5F, 2.39045F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.25F, KeyframeAnimations.m_253186_(1.5F, 1.86265F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.3F, KeyframeAnimations.m_253186_(1.5F, 1.1901F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.35F, KeyframeAnimations.m_253186_(1.5F, 0.44246F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.4F, KeyframeAnimations.m_253186_(1.5F, -0.3106F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.45F, KeyframeAnimations.m_253186_(1.5F, -0.99942F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.5F, KeyframeAnimations.m_253186_(1.5F, -1.55435F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.55F, KeyframeAnimations.m_253186_(1.5F, -1.90573F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.6F, KeyframeAnimations.m_253186_(1.5F, -2.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.65F, KeyframeAnimations.m_253186_(1.5F, -2.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.7F, KeyframeAnimations.m_253186_(1.5F, -2.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.75F, KeyframeAnimations.m_253186_(1.5F, -2.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.8F, KeyframeAnimations.m_253186_(1.44856F, -1.97215F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.85F, KeyframeAnimations.m_253186_(1.3107F, -1.81808F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.9F, KeyframeAnimations.m_253186_(1.11111F, -1.56213F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.95F, KeyframeAnimations.m_253186_(0.87449F, -1.24203F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(3.0F, KeyframeAnimations.m_253186_(0.62551F, -0.89552F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(3.05F, KeyframeAnimations.m_253186_(0.38889F, -0.56033F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(3.1F, KeyframeAnimations.m_253186_(0.1893F, -0.27419F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(3.15F, KeyframeAnimations.m_253186_(0.05144F, -0.07484F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(3.2F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_)
                )
        );
    }
}
