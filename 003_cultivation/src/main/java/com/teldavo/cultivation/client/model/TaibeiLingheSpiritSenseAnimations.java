package com.teldavo.cultivation.client.model;

import net.minecraft.client.animation.AnimationChannel;
import net.minecraft.client.animation.AnimationDefinition;
import net.minecraft.client.animation.Keyframe;
import net.minecraft.client.animation.KeyframeAnimations;

public final class TaibeiLingheSpiritSenseAnimations {
    /**
     * Built once when the class initializes. The builder methods read no other static state, so
     * declaration order here does not matter.
     */
    public static final AnimationDefinition SPIRIT_SENSE = createSpiritSense();

    /**
     * Static holder only; never instantiated.
     */
    private TaibeiLingheSpiritSenseAnimations() {
    }

    /**
     * Assembles the full clip by adding one channel per part and property to a single builder
     * before building it. Each helper only appends its channel, so adding or removing a part means
     * adding or removing one call here.
     */
    private static AnimationDefinition createSpiritSense() {
        // Total length in seconds. The last keyframe of each channel sits at 3.2, so changing this
        // value means retiming every channel to match.
        AnimationDefinition.Builder builder = AnimationDefinition.Builder.m_232275_(3.2F);
        addSpiritSenseBodyPosition(builder);
        addSpiritSenseHeadRotation(builder);
        addSpiritSenseHeadPosition(builder);
        addSpiritSenseSproutRotation(builder);
        addSpiritSenseEarLRotation(builder);
        addSpiritSenseLegFlRotation(builder);
        addSpiritSenseLegFlPosition(builder);
        addSpiritSensePawFlRotation(builder);
        addSpiritSenseLegBlRotation(builder);
        addSpiritSenseLegBlPosition(builder);
        addSpiritSensePawBlRotation(builder);
        addSpiritSenseEarRRotation(builder);
        addSpiritSenseLegFrRotation(builder);
        addSpiritSenseLegFrPosition(builder);
        addSpiritSensePawFrRotation(builder);
        addSpiritSenseLegBrRotation(builder);
        addSpiritSenseLegBrPosition(builder);
        addSpiritSensePawBrRotation(builder);
        addSpiritSenseTailBaseRotation(builder);
        addSpiritSenseTailMidRotation(builder);
        addSpiritSenseTailTipRotation(builder);
        return builder.m_232282_();
    }

    /**
     * Vertical bob of the body. Sampled every 0.05 s from 0.0 to 3.2, which gives 3.2 / 0.05 = 64
     * steps and 65 keyframes. X and Z stay 0 throughout. The curve has four phases. It eases down
     * to -0.09 by 0.45 s, holds there until 2.1 s, and then sinks a further 0.12 to -0.21 at 2.6
     * s. It holds until 2.75 s and finally rises the full 0.21 back to 0 by 3.2 s. The first and
     * last keyframes are both (0, 0, 0), so a repeat starts from the same pose it ended on without
     * a jump. The dense sampling already encodes the easing, so each segment between neighbouring
     * keyframes is short. Keep the keyframes in ascending time order and keep the final time equal
     * to the length given in createSpiritSense. If you edit the curve, keep the 0.05 s spacing or
     * replace the whole run, because a single changed value produces a visible kink against its
     * neighbours.
     */
    private static void addSpiritSenseBodyPosition(AnimationDefinition.Builder builder) {
        // The channel is keyed by the part name "body". This string has to match the part name
        // used in the model, otherwise the channel drives nothing.
        builder.m_232279_("body", new AnimationChannel(
                        AnimationChannel.Targets.f_232250_,
                        new Keyframe(0.0F, KeyframeAnimations.m_253126_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.05F, KeyframeAnimations.m_253126_(0.0F, -0.00309F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.1F, KeyframeAnimations.m_253126_(0.0F, -0.01136F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.15F, KeyframeAnimations.m_253126_(0.0F, -0.02333F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.2F, KeyframeAnimations.m_253126_(0.0F, -0.03753F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.25F, KeyframeAnimations.m_253126_(0.0F, -0.05247F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.3F, KeyframeAnimations.m_253126_(0.0F, -0.06667F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.35F, KeyframeAnimations.m_253126_(0.0F, -0.07864F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.4F, KeyframeAnimations.m_253126_(0.0F, -0.08691F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.45F, KeyframeAnimations.m_253126_(0.0F, -0.09F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.5F, KeyframeAnimations.m_253126_(0.0F, -0.09F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.55F, KeyframeAnimations.m_253126_(0.0F, -0.09F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.6F, KeyframeAnimations.m_253126_(0.0F, -0.09F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.65F, KeyframeAnimations.m_253126_(0.0F, -0.09F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.7F, KeyframeAnimations.m_253126_(0.0F, -0.09F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.75F, KeyframeAnimations.m_253126_(0.0F, -0.09F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.8F, KeyframeAnimations.m_253126_(0.0F, -0.09F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.85F, KeyframeAnimations.m_253126_(0.0F, -0.09F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.9F, KeyframeAnimations.m_253126_(0.0F, -0.09F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.95F, KeyframeAnimations.m_253126_(0.0F, -0.09F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.0F, KeyframeAnimations.m_253126_(0.0F, -0.09F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.05F, KeyframeAnimations.m_253126_(0.0F, -0.09F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.1F, KeyframeAnimations.m_253126_(0.0F, -0.09F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.15F, KeyframeAnimations.m_253126_(0.0F, -0.09F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.2F, KeyframeAnimations.m_253126_(0.0F, -0.09F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.25F, KeyframeAnimations.m_253126_(0.0F, -0.09F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.3F, KeyframeAnimations.m_253126_(0.0F, -0.09F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.35F, KeyframeAnimations.m_253126_(0.0F, -0.09F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.4F, KeyframeAnimations.m_253126_(0.0F, -0.09F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.45F, KeyframeAnimations.m_253126_(0.0F, -0.09F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.5F, KeyframeAnimations.m_253126_(0.0F, -0.09F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.55F, KeyframeAnimations.m_253126_(0.0F, -0.09F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.6F, KeyframeAnimations.m_253126_(0.0F, -0.09F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.65F, KeyframeAnimations.m_253126_(0.0F, -0.09F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.7F, KeyframeAnimations.m_253126_(0.0F, -0.09F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.75F, KeyframeAnimations.m_253126_(0.0F, -0.09F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.8F, KeyframeAnimations.m_253126_(0.0F, -0.09F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.85F, KeyframeAnimations.m_253126_(0.0F, -0.09F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.9F, KeyframeAnimations.m_253126_(0.0F, -0.09F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.95F, KeyframeAnimations.m_253126_(0.0F, -0.09F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.0F, KeyframeAnimations.m_253126_(0.0F, -0.09F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.05F, KeyframeAnimations.m_253126_(0.0F, -0.09F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.1F, KeyframeAnimations.m_253126_(0.0F, -0.09F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.15F, KeyframeAnimations.m_253126_(0.0F, -0.09135F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.2F, KeyframeAnimations.m_253126_(0.0F, -0.09889F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.25F, KeyframeAnimations.m_253126_(0.0F, -0.11164F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.3F, KeyframeAnimations.m_253126_(0.0F, -0.12797F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.35F, KeyframeAnimations.m_253126_(0.0F, -0.14625F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.4F, KeyframeAnimations.m_253126_(0.0F, -0.16486F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.45F, KeyframeAnimations.m_253126_(0.0F, -0.18217F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.5F, KeyframeAnimations.m_253126_(0.0F, -0.19655F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.55F, KeyframeAnimations.m_253126_(0.0F, -0.20637F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.6F, KeyframeAnimations.m_253126_(0.0F, -0.21F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.65F, KeyframeAnimations.m_253126_(0.0F, -0.21F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.7F, KeyframeAnimations.m_253126_(0.0F, -0.21F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.75F, KeyframeAnimations.m_253126_(0.0F, -0.21F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.8F, KeyframeAnimations.m_253126_(0.0F, -0.20524F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.85F, KeyframeAnimations.m_253126_(0.0F, -0.18773F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.9F, KeyframeAnimations.m_253126_(0.0F, -0.16039F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.95F, KeyframeAnimations.m_253126_(0.0F, -0.12699F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(3.0F, KeyframeAnimations.m_253126_(0.0F, -0.09126F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(3.05F, KeyframeAnimations.m_253126_(0.0F, -0.05695F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(3.1F, KeyframeAnimations.m_253126_(0.0F, -0.02781F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(3.15F, KeyframeAnimations.m_253126_(0.0F, -0.00758F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(3.2F, KeyframeAnimations.m_253126_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_)
                )
        );
    }

}
