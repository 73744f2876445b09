package com.teldavo.cultivation.client.model;

import net.minecraft.client.animation.AnimationChannel;
import net.minecraft.client.animation.AnimationDefinition;
import net.minecraft.client.animation.Keyframe;
import net.minecraft.client.animation.KeyframeAnimations;

/**
 * Builds keyframe channels for the charge impact and the bite. Each method hands the given builder
 * one channel for one named part, and that part string must match the model's part name. Key times
 * rise in order within every array.
 */
public final class XuanGuiAnimations {

    // 撞击动画
    private static void addChargeImpactBodyPosition(AnimationDefinition.Builder pBuilder) {
        // Apart from the feet, every charge channel starts at 0.0 and ends at 1.1 with all zero
        // values, so the pose returns to rest by the end. Here z goes from 2.0 to -3.0 within 0.2,
        // the largest body move, then overshoots to 0.8 and -0.3 before settling.
        pBuilder.m_232279_("body", new AnimationChannel(AnimationChannel.Targets.f_232250_,
            new Keyframe[]{
                new Keyframe(0.0F, KeyframeAnimations.m_253126_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                // Anticipation
                new Keyframe(0.25F, KeyframeAnimations.m_253126_(0.0F, 0.2F, 2.0F), AnimationChannel.Interpolations.f_232229_),
                // Impact
                new Keyframe(0.45F, KeyframeAnimations.m_253126_(0.0F, -0.6F, -3.0F), AnimationChannel.Interpolations.f_232229_),
                // Recovery
                new Keyframe(0.65F, KeyframeAnimations.m_253126_(0.0F, 0.2F, 0.8F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.85F, KeyframeAnimations.m_253126_(0.0F, 0.0F, -0.3F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.1F, KeyframeAnimations.m_253126_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_)
            }));
    }

    // 撞击时颈部旋转
    private static void addChargeImpactNeckRotation(AnimationDefinition.Builder pBuilder) {
        pBuilder.m_232279_("neck", new AnimationChannel(AnimationChannel.Targets.f_232251_,
            new Keyframe[]{
                new Keyframe(0.0F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                // Anticipation
                new Keyframe(0.25F, KeyframeAnimations.m_253186_(-6.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                // Impact
                new Keyframe(0.45F, KeyframeAnimations.m_253186_(-12.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                // Recovery
                new Keyframe(0.65F, KeyframeAnimations.m_253186_(6.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.1F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_)
            }));
    }

    private static void addChargeImpactNeckPosition(AnimationDefinition.Builder pBuilder) {
        // The neck gets a second channel with the other target. Its 0.25, 0.45 and 0.65 keys match
        // the rotation channel above, so both peak together. Its z values (1.4, -2.5, 0.8) stay
        // smaller than the body's (2.0, -3.0, 0.8).
        pBuilder.m_232279_("neck", new AnimationChannel(AnimationChannel.Targets.f_232250_,
            new Keyframe[]{
                new Keyframe(0.0F, KeyframeAnimations.m_253126_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.25F, KeyframeAnimations.m_253126_(0.0F, 0.0F, 1.4F), AnimationChannel.Interpolations.f_232229_),
                // 命中
                new Keyframe(0.45F, KeyframeAnimations.m_253126_(0.0F, 0.0F, -2.5F), AnimationChannel.Interpolations.f_232229_),
                // 冲撞晃动
                new Keyframe(0.65F, KeyframeAnimations.m_253126_(0.0F, 0.0F, 0.8F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.1F, KeyframeAnimations.m_253126_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_)
            }));
    }

    private static void addChargeImpactHeadRotation(AnimationDefinition.Builder pBuilder) {
        // The head follows the neck's timing with smaller tilts at 0.25 and 0.45 (-4 and -8
        // against -6 and -12) but a larger rebound at 0.65 (8 against 6).
        pBuilder.m_232279_("head", new AnimationChannel(AnimationChannel.Targets.f_232251_,
            new Keyframe[]{
                new Keyframe(0.0F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.25F, KeyframeAnimations.m_253186_(-4.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.45F, KeyframeAnimations.m_253186_(-8.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.65F, KeyframeAnimations.m_253186_(8.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.1F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_)
            }));
    }

    // 撞击腿部动画
    private static void addChargeImpactLegFLRotation(AnimationDefinition.Builder pBuilder) {
        // At each key the front legs swing opposite to the back legs: -18 against 12 at 0.25, 26
        // against -22 at 0.45, and -8 against 6 at 0.65. leg_FR uses the same values, so edit the
        // pair together.
        pBuilder.m_232279_("leg_FL", new AnimationChannel(AnimationChannel.Targets.f_232251_,
            new Keyframe[]{
                new Keyframe(0.0F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.25F, KeyframeAnimations.m_253186_(-18.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.45F, KeyframeAnimations.m_253186_(26.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.65F, KeyframeAnimations.m_253186_(-8.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.1F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_)
            }));
    }

    private static void addChargeImpactLegFRRotation(AnimationDefinition.Builder pBuilder) {
        pBuilder.m_232279_("leg_FR", new AnimationChannel(AnimationChannel.Targets.f_232251_,
            new Keyframe[]{
                new Keyframe(0.0F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.25F, KeyframeAnimations.m_253186_(-18.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.45F, KeyframeAnimations.m_253186_(26.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.65F, KeyframeAnimations.m_253186_(-8.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.1F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_)
            }));
    }

    /**
     * Same values as leg_BR, with signs kept opposite to the front legs.
     */
    private static void addChargeImpactLegBLRotation(AnimationDefinition.Builder pBuilder) {
        pBuilder.m_232279_("leg_BL", new AnimationChannel(AnimationChannel.Targets.f_232251_,
            new Keyframe[]{
                new Keyframe(0.0F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.25F, KeyframeAnimations.m_253186_(12.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.45F, KeyframeAnimations.m_253186_(-22.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.65F, KeyframeAnimations.m_253186_(6.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.1F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_)
            }));
    }

    private static void addChargeImpactLegBRRotation(AnimationDefinition.Builder pBuilder) {
        pBuilder.m_232279_("leg_BR", new AnimationChannel(AnimationChannel.Targets.f_232251_,
            new Keyframe[]{
                new Keyframe(0.0F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.25F, KeyframeAnimations.m_253186_(12.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.45F, KeyframeAnimations.m_253186_(-22.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.65F, KeyframeAnimations.m_253186_(6.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.1F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_)
            }));
    }

    private static void addChargeImpactTail1Rotation(AnimationDefinition.Builder pBuilder) {
        // Only three keys here: the single -20 peak sits on the 0.45 impact time, and the tail
        // eases into and out of it.
        pBuilder.m_232279_("tail_1", new AnimationChannel(AnimationChannel.Targets.f_232251_,
            new Keyframe[]{
                new Keyframe(0.0F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.45F, KeyframeAnimations.m_253186_(-20.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.1F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_)
            }));
    }

    private static void addChargeImpactWhiskerLRotation(AnimationDefinition.Builder pBuilder) {
        // Keys sit at quarters of the charge length (1.1 / 4 = 0.275), so they do not line up with
        // the 0.25, 0.45 and 0.65 keys of the body and legs. The first value matches whisker_R,
        // while the third is mirrored: 12 here against -12 there.
        pBuilder.m_232279_("whisker_L", new AnimationChannel(AnimationChannel.Targets.f_232251_,
            new Keyframe[]{
                new Keyframe(0.0F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.275F, KeyframeAnimations.m_253186_(26.0F, 0.0F, 12.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.55F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.825F, KeyframeAnimations.m_253186_(-15.6F, 0.0F, -12.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.1F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_)
            }));
    }

    private static void addChargeImpactWhiskerRRotation(AnimationDefinition.Builder pBuilder) {
        // Mirror of whisker_L, with the same times and first value and the opposite sign on the
        // third. Change both together or the two sides stop matching.
        pBuilder.m_232279_("whisker_R", new AnimationChannel(AnimationChannel.Targets.f_232251_,
            new Keyframe[]{
                new Keyframe(0.0F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.275F, KeyframeAnimations.m_253186_(26.0F, 0.0F, -12.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.55F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.825F, KeyframeAnimations.m_253186_(-15.6F, 0.0F, 12.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.1F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_)
            }));
    }

    // 撞击时后脚位置
    private static void addChargeImpactFootBLPosition(AnimationDefinition.Builder pBuilder) {
        // This channel has no key at 0.0 or 1.1, unlike the other charge channels. Its first two
        // keys are only 0.025 apart, so the step from 0.424 to 0.32 happens almost at once.
        pBuilder.m_232279_("foot_BL", new AnimationChannel(AnimationChannel.Targets.f_232250_,
            new Keyframe[]{
                new Keyframe(0.25F, KeyframeAnimations.m_253126_(0.0F, 0.424F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.275F, KeyframeAnimations.m_253126_(0.0F, 0.32F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.55F, KeyframeAnimations.m_253126_(0.0F, 0.361F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.65F, KeyframeAnimations.m_253126_(0.0F, 0.532F, 0.0F), AnimationChannel.Interpolations.f_232229_)
            }));
    }

    /**
     * Same keys as foot_BL, so both back feet move together.
     */
    private static void addChargeImpactFootBRPosition(AnimationDefinition.Builder pBuilder) {
        pBuilder.m_232279_("foot_BR", new AnimationChannel(AnimationChannel.Targets.f_232250_,
            new Keyframe[]{
                new Keyframe(0.25F, KeyframeAnimations.m_253126_(0.0F, 0.424F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.275F, KeyframeAnimations.m_253126_(0.0F, 0.32F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.55F, KeyframeAnimations.m_253126_(0.0F, 0.361F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.65F, KeyframeAnimations.m_253126_(0.0F, 0.532F, 0.0F), AnimationChannel.Interpolations.f_232229_)
            }));
    }

    // 撞击时前脚位置
    private static void addChargeImpactFootFLPosition(AnimationDefinition.Builder pBuilder) {
        // Keys start at 0.275 and end at 0.85, not at 0.0 and 1.1. The 1.599 peak falls on 0.45,
        // the same time as the impact keys of body, neck and legs. The last two keys are 0.025
        // apart, so 0.263 to 0.354 is close to a jump.
        pBuilder.m_232279_("foot_FL", new AnimationChannel(AnimationChannel.Targets.f_232250_,
            new Keyframe[]{
                new Keyframe(0.275F, KeyframeAnimations.m_253126_(0.0F, 0.141F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.45F, KeyframeAnimations.m_253126_(0.0F, 1.599F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.55F, KeyframeAnimations.m_253126_(0.0F, 0.571F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.825F, KeyframeAnimations.m_253126_(0.0F, 0.263F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.85F, KeyframeAnimations.m_253126_(0.0F, 0.354F, 0.0F), AnimationChannel.Interpolations.f_232229_)
            }));
    }

    /**
     * Same keys as foot_FL, so both front feet move together.
     */
    private static void addChargeImpactFootFRPosition(AnimationDefinition.Builder pBuilder) {
        pBuilder.m_232279_("foot_FR", new AnimationChannel(AnimationChannel.Targets.f_232250_,
            new Keyframe[]{
                new Keyframe(0.275F, KeyframeAnimations.m_253126_(0.0F, 0.141F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.45F, KeyframeAnimations.m_253126_(0.0F, 1.599F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.55F, KeyframeAnimations.m_253126_(0.0F, 0.571F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.825F, KeyframeAnimations.m_253126_(0.0F, 0.263F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.85F, KeyframeAnimations.m_253126_(0.0F, 0.354F, 0.0F), AnimationChannel.Interpolations.f_232229_)
            }));
    }

    // ===== 撕咬动画 =====

    private static void addBiteNeckRotation(AnimationDefinition.Builder pBuilder) {
        // The bite is shorter than the charge, with every bite channel ending at 0.65 instead of
        // 1.1. The neck goes from 12 to -10 within 0.14, stays near -6 until 0.45, then returns to
        // zero.
        pBuilder.m_232279_("neck", new AnimationChannel(AnimationChannel.Targets.f_232251_,
                new Keyframe[]{
                        new Keyframe(0.0F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        // 准备：向前低头
                        new Keyframe(0.18F, KeyframeAnimations.m_253186_(12.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        // 咬合
                        new Keyframe(0.32F, KeyframeAnimations.m_253186_(-10.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.45F, KeyframeAnimations.m_253186_(-6.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        // 回正
                        new Keyframe(0.65F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_)
                }));
    }

    private static void addBiteNeckPosition(AnimationDefinition.Builder pBuilder) {
        // Same four times as the neck rotation. z reaches -3.5 on the 0.32 bite key and holds
        // close to it at 0.45.
        pBuilder.m_232279_("neck", new AnimationChannel(AnimationChannel.Targets.f_232250_,
                new Keyframe[]{
                        new Keyframe(0.0F, KeyframeAnimations.m_253126_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.18F, KeyframeAnimations.m_253126_(0.0F, 0.0F, 2.2F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.32F, KeyframeAnimations.m_253126_(0.0F, 0.0F, -3.5F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.45F, KeyframeAnimations.m_253126_(0.0F, 0.0F, -3.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.65F, KeyframeAnimations.m_253126_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_)
                }));
    }

    private static void addBiteHeadRotation(AnimationDefinition.Builder pBuilder) {
        // The head swings wider than the neck, 10 then -16 against 12 then -10, so the snap is
        // strongest at the head.
        pBuilder.m_232279_("head", new AnimationChannel(AnimationChannel.Targets.f_232251_,
                new Keyframe[]{
                        new Keyframe(0.0F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.18F, KeyframeAnimations.m_253186_(10.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.32F, KeyframeAnimations.m_253186_(-16.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.45F, KeyframeAnimations.m_253186_(-8.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.65F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_)
                }));
    }

    private static void addBiteBodyRotation(AnimationDefinition.Builder pBuilder) {
        // There is no 0.45 key here, so the body eases straight from -2.5 at 0.32 back to zero at
        // 0.65 while the neck and head still hold their bite angle.
        pBuilder.m_232279_("body", new AnimationChannel(AnimationChannel.Targets.f_232251_,
                new Keyframe[]{
                        new Keyframe(0.0F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.18F, KeyframeAnimations.m_253186_(2.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.32F, KeyframeAnimations.m_253186_(-2.5F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.65F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_)
                }));
    }

    private static void addBiteWhiskerLRotation(AnimationDefinition.Builder pBuilder) {
        // The four intervals split the bite's 0.65 length evenly: 0.65 / 4 = 0.1625. That puts the
        // flick keys at 0.1625, 0.325 and 0.4875, and the last key lands on the bite's end like
        // the other bite channels.
        pBuilder.m_232279_("whisker_L", new AnimationChannel(AnimationChannel.Targets.f_232251_,
                new Keyframe[]{
                        new Keyframe(0.0F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.1625F, KeyframeAnimations.m_253186_(30.0F, 0.0F, 14.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.325F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.4875F, KeyframeAnimations.m_253186_(-18.0F, 0.0F, -14.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.65F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_)
                }));
    }
}
