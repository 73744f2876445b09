package com.teldavo.cultivation.client.model;

import net.minecraft.client.animation.AnimationChannel;
import net.minecraft.client.animation.AnimationDefinition;
import net.minecraft.client.animation.Keyframe;
import net.minecraft.client.animation.KeyframeAnimations;

/**
 * Holds the idle keyframes for the neck and head, both sampled from one sine wave with a 4.8 s
 * period. Each method adds a single named channel to a builder the caller supplies. The two stay
 * in step: both are zero at 0.0, 2.4 and 4.8, and both peak at 1.2 and 3.6. If the period, the
 * phase or the 0.1 s step changes in one method, the other must change the same way, or the head
 * will drift against the neck.
 */
public final class JiaorenFemaleIdleAnimations {

    /**
     * Adds the "neck" channel to the given builder. Only the first component moves; the other two
     * are always 0. The value is -0.3 * sin(2π * t / 4.8), sampled every 0.1 s from 0.0 to 4.8,
     * which gives 49 keyframes. For example, at t = 0.1 it is -0.3 * sin(7.5°) = -0.3 * 0.130526 =
     * -0.039158. At t = 0.4 it is -0.3 * 0.5 = -0.15, and at t = 1.2 it reaches the low point of
     * -0.3.
     */
    private static void addIdleNeckRotation(AnimationDefinition.Builder builder) {
        // Keyframe times must stay in ascending order with the 0.1 s spacing. The first and last
        // keyframes are both zero, so the wave ends where it began and repeats without a jump.
        // Each half mirrors the other: the values from 2.4 to 4.8 are those from 0.0 to 2.4 with
        // the sign flipped. Editing a single row breaks that symmetry, so to change the amplitude,
        // scale every row by the same factor.
        builder.m_232279_("neck", new AnimationChannel(
                AnimationChannel.Targets.f_232251_,
                new Keyframe(0.0F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.1F, KeyframeAnimations.m_253186_(-0.039158F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.2F, KeyframeAnimations.m_253186_(-0.077646F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.3F, KeyframeAnimations.m_253186_(-0.114805F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.4F, KeyframeAnimations.m_253186_(-0.15F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.5F, KeyframeAnimations.m_253186_(-0.182628F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.6F, KeyframeAnimations.m_253186_(-0.212132F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.7F, KeyframeAnimations.m_253186_(-0.238006F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.8F, KeyframeAnimations.m_253186_(-0.259808F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.9F, KeyframeAnimations.m_253186_(-0.277164F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.0F, KeyframeAnimations.m_253186_(-0.289778F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.1F, KeyframeAnimations.m_253186_(-0.297433F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.2F, KeyframeAnimations.m_253186_(-0.3F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.3F, KeyframeAnimations.m_253186_(-0.297433F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.4F, KeyframeAnimations.m_253186_(-0.289778F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.5F, KeyframeAnimations.m_253186_(-0.277164F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.6F, KeyframeAnimations.m_253186_(-0.259808F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.7F, KeyframeAnimations.m_253186_(-0.238006F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.8F, KeyframeAnimations.m_253186_(-0.212132F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.9F, KeyframeAnimations.m_253186_(-0.182628F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.0F, KeyframeAnimations.m_253186_(-0.15F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.1F, KeyframeAnimations.m_253186_(-0.114805F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.2F, KeyframeAnimations.m_253186_(-0.077646F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.3F, KeyframeAnimations.m_253186_(-0.039158F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.4F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.5F, KeyframeAnimations.m_253186_(0.039158F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.6F, KeyframeAnimations.m_253186_(0.077646F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.7F, KeyframeAnimations.m_253186_(0.114805F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.8F, KeyframeAnimations.m_253186_(0.15F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.9F, KeyframeAnimations.m_253186_(0.182628F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.0F, KeyframeAnimations.m_253186_(0.212132F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.1F, KeyframeAnimations.m_253186_(0.238006F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.2F, KeyframeAnimations.m_253186_(0.259808F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.3F, KeyframeAnimations.m_253186_(0.277164F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.4F, KeyframeAnimations.m_253186_(0.289778F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.5F, KeyframeAnimations.m_253186_(0.297433F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.6F, KeyframeAnimations.m_253186_(0.3F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.7F, KeyframeAnimations.m_253186_(0.297433F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.8F, KeyframeAnimations.m_253186_(0.289778F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.9F, KeyframeAnimations.m_253186_(0.277164F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(4.0F, KeyframeAnimations.m_253186_(0.259808F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(4.1F, KeyframeAnimations.m_253186_(0.238006F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(4.2F, KeyframeAnimations.m_253186_(0.212132F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(4.3F, KeyframeAnimations.m_253186_(0.182628F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(4.4F, KeyframeAnimations.m_253186_(0.15F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(4.5F, KeyframeAnimations.m_253186_(0.114805F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(4.6F, KeyframeAnimations.m_253186_(0.077646F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(4.7F, KeyframeAnimations.m_253186_(0.039158F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(4.8F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_)
        ));
    }

    /**
     * Adds the "head" channel, driven by the same wave as the neck, but with two moving components
     * and a zero third. The second component is -sin(2π * t / 4.8), which ranges from -1.0 at 1.2
     * to 1.0 at 3.6. The first component is always 0.55 times the second. For example, at t = 0.1
     * the values are -0.55 * 0.130526 = -0.071789 and -0.130526. At t = 0.4 they are -0.275 and
     * -0.5.
     */
    private static void addIdleHeadRotation(AnimationDefinition.Builder builder) {
        // The 0.55 ratio between the first and second components holds on every row. To retune one
        // axis without reshaping the other, recompute that axis across all 49 rows and keep the
        // same sample times as the neck. As with the neck, the channel starts and ends at zero at
        // 0.0 and 4.8, crosses zero at 2.4, and is point-symmetric about that crossing.
        builder.m_232279_("head", new AnimationChannel(
                AnimationChannel.Targets.f_232251_,
                new Keyframe(0.0F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.1F, KeyframeAnimations.m_253186_(-0.071789F, -0.130526F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.2F, KeyframeAnimations.m_253186_(-0.14235F, -0.258819F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.3F, KeyframeAnimations.m_253186_(-0.210476F, -0.382683F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.4F, KeyframeAnimations.m_253186_(-0.275F, -0.5F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.5F, KeyframeAnimations.m_253186_(-0.334819F, -0.608761F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.6F, KeyframeAnimations.m_253186_(-0.388909F, -0.707107F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.7F, KeyframeAnimations.m_253186_(-0.436344F, -0.793353F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.8F, KeyframeAnimations.m_253186_(-0.476314F, -0.866025F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.9F, KeyframeAnimations.m_253186_(-0.508134F, -0.92388F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.0F, KeyframeAnimations.m_253186_(-0.531259F, -0.965926F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.1F, KeyframeAnimations.m_253186_(-0.545295F, -0.991445F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.2F, KeyframeAnimations.m_253186_(-0.55F, -1.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.3F, KeyframeAnimations.m_253186_(-0.545295F, -0.991445F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.4F, KeyframeAnimations.m_253186_(-0.531259F, -0.965926F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.5F, KeyframeAnimations.m_253186_(-0.508134F, -0.92388F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.6F, KeyframeAnimations.m_253186_(-0.476314F, -0.866025F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.7F, KeyframeAnimations.m_253186_(-0.436344F, -0.793353F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.8F, KeyframeAnimations.m_253186_(-0.388909F, -0.707107F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.9F, KeyframeAnimations.m_253186_(-0.334819F, -0.608761F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.0F, KeyframeAnimations.m_253186_(-0.275F, -0.5F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.1F, KeyframeAnimations.m_253186_(-0.210476F, -0.382683F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.2F, KeyframeAnimations.m_253186_(-0.14235F, -0.258819F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.3F, KeyframeAnimations.m_253186_(-0.071789F, -0.130526F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.4F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.5F, KeyframeAnimations.m_253186_(0.071789F, 0.130526F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.6F, KeyframeAnimations.m_253186_(0.14235F, 0.258819F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.7F, KeyframeAnimations.m_253186_(0.210476F, 0.382683F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.8F, KeyframeAnimations.m_253186_(0.275F, 0.5F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.9F, KeyframeAnimations.m_253186_(0.334819F, 0.608761F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.0F, KeyframeAnimations.m_253186_(0.388909F, 0.707107F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.1F, KeyframeAnimations.m_253186_(0.436344F, 0.793353F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.2F, KeyframeAnimations.m_253186_(0.476314F, 0.866025F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.3F, KeyframeAnimations.m_253186_(0.508134F, 0.92388F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.4F, KeyframeAnimations.m_253186_(0.531259F, 0.965926F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.5F, KeyframeAnimations.m_253186_(0.545295F, 0.991445F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.6F, KeyframeAnimations.m_253186_(0.55F, 1.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.7F, KeyframeAnimations.m_253186_(0.545295F, 0.991445F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.8F, KeyframeAnimations.m_253186_(0.531259F, 0.965926F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.9F, KeyframeAnimations.m_253186_(0.508134F, 0.92388F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(4.0F, KeyframeAnimations.m_253186_(0.476314F, 0.866025F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(4.1F, KeyframeAnimations.m_253186_(0.436344F, 0.793353F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(4.2F, KeyframeAnimations.m_253186_(0.388909F, 0.707107F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(4.3F, KeyframeAnimations.m_253186_(0.334819F, 0.608761F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(4.4F, KeyframeAnimations.m_253186_(0.275F, 0.5F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(4.5F, KeyframeAnimations.m_253186_(0.210476F, 0.382683F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(4.6F, KeyframeAnimations.m_253186_(0.14235F, 0.258819F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(4.7F, KeyframeAnimations.m_253186_(0.071789F, 0.130526F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(4.8F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_)
        ));
    }
}
