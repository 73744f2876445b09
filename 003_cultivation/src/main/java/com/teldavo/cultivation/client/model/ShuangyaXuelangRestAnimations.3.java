package com.teldavo.cultivation.client.model;

import net.minecraft.client.animation.AnimationChannel;
import net.minecraft.client.animation.AnimationDefinition;
import net.minecraft.client.animation.Keyframe;
import net.minecraft.client.animation.KeyframeAnimations;

/**
 * Holds the keyframe data for one animation definition, one private helper per model part. Each
 * helper adds exactly one channel to the builder it is given and returns nothing, so the caller
 * owns the builder and decides when to build it. Helpers that share a builder should use distinct
 * part names. Every channel covers the same 0 to 3 s span with 0.05 s spacing, so the parts stay
 * in step across one span.
 */
public final class ShuangyaXuelangRestAnimations {

    /**
     * Adds a channel whose 61 keyframes all hold the same triple, 6 then 0 then 0. The part
     * therefore sits still at that value for the whole 0 to 3 s span rather than moving. Changing
     * a single entry brings in motion only in the 0.05 s intervals on either side of that entry's
     * time.
     */
    private static void addRestEarLRotation(AnimationDefinition.Builder b) {
        // The channel is keyed by the string "ear_l", and that string has to match a part name in
        // the model that plays this definition for the channel to reach anything. Keyframe times
        // run from 0 to 3 in steps of 0.05, giving 61 entries. They must stay in increasing order,
        // because a value at a given time is found between the two keyframes around it. Every
        // keyframe uses the same target constant and the same interpolation constant.
        b.m_232279_("ear_l", new AnimationChannel(
                AnimationChannel.Targets.f_232251_,
                new Keyframe(0f, KeyframeAnimations.m_253186_(6.000000f, 0.000000f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.05f, KeyframeAnimations.m_253186_(6.000000f, 0.000000f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.1f, KeyframeAnimations.m_253186_(6.000000f, 0.000000f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.15f, KeyframeAnimations.m_253186_(6.000000f, 0.000000f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.2f, KeyframeAnimations.m_253186_(6.000000f, 0.000000f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.25f, KeyframeAnimations.m_253186_(6.000000f, 0.000000f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.3f, KeyframeAnimations.m_253186_(6.000000f, 0.000000f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.35f, KeyframeAnimations.m_253186_(6.000000f, 0.000000f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.4f, KeyframeAnimations.m_253186_(6.000000f, 0.000000f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.45f, KeyframeAnimations.m_253186_(6.000000f, 0.000000f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.5f, KeyframeAnimations.m_253186_(6.000000f, 0.000000f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.55f, KeyframeAnimations.m_253186_(6.000000f, 0.000000f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.6f, KeyframeAnimations.m_253186_(6.000000f, 0.000000f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.65f, KeyframeAnimations.m_253186_(6.000000f, 0.000000f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.7f, KeyframeAnimations.m_253186_(6.000000f, 0.000000f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.75f, KeyframeAnimations.m_253186_(6.000000f, 0.000000f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.8f, KeyframeAnimations.m_253186_(6.000000f, 0.000000f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.85f, KeyframeAnimations.m_253186_(6.000000f, 0.000000f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.9f, KeyframeAnimations.m_253186_(6.000000f, 0.000000f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.95f, KeyframeAnimations.m_253186_(6.000000f, 0.000000f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1f, KeyframeAnimations.m_253186_(6.000000f, 0.000000f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.05f, KeyframeAnimations.m_253186_(6.000000f, 0.000000f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.1f, KeyframeAnimations.m_253186_(6.000000f, 0.000000f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.15f, KeyframeAnimations.m_253186_(6.000000f, 0.000000f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.2f, KeyframeAnimations.m_253186_(6.000000f, 0.000000f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.25f, KeyframeAnimations.m_253186_(6.000000f, 0.000000f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.3f, KeyframeAnimations.m_253186_(6.000000f, 0.000000f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.35f, KeyframeAnimations.m_253186_(6.000000f, 0.000000f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.4f, KeyframeAnimations.m_253186_(6.000000f, 0.000000f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.45f, KeyframeAnimations.m_253186_(6.000000f, 0.000000f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.5f, KeyframeAnimations.m_253186_(6.000000f, 0.000000f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.55f, KeyframeAnimations.m_253186_(6.000000f, 0.000000f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.6f, KeyframeAnimations.m_253186_(6.000000f, 0.000000f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.65f, KeyframeAnimations.m_253186_(6.000000f, 0.000000f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.7f, KeyframeAnimations.m_253186_(6.000000f, 0.000000f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.75f, KeyframeAnimations.m_253186_(6.000000f, 0.000000f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.8f, KeyframeAnimations.m_253186_(6.000000f, 0.000000f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.85f, KeyframeAnimations.m_253186_(6.000000f, 0.000000f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.9f, KeyframeAnimations.m_253186_(6.000000f, 0.000000f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.95f, KeyframeAnimations.m_253186_(6.000000f, 0.000000f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2f, KeyframeAnimations.m_253186_(6.000000f, 0.000000f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.05f, KeyframeAnimations.m_253186_(6.000000f, 0.000000f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.1f, KeyframeAnimations.m_253186_(6.000000f, 0.000000f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.15f, KeyframeAnimations.m_253186_(6.000000f, 0.000000f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.2f, KeyframeAnimations.m_253186_(6.000000f, 0.000000f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.25f, KeyframeAnimations.m_253186_(6.000000f, 0.000000f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.3f, KeyframeAnimations.m_253186_(6.000000f, 0.000000f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.35f, KeyframeAnimations.m_253186_(6.000000f, 0.000000f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.4f, KeyframeAnimations.m_253186_(6.000000f, 0.000000f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.45f, KeyframeAnimations.m_253186_(6.000000f, 0.000000f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.5f, KeyframeAnimations.m_253186_(6.000000f, 0.000000f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.55f, KeyframeAnimations.m_253186_(6.000000f, 0.000000f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.6f, KeyframeAnimations.m_253186_(6.000000f, 0.000000f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.65f, KeyframeAnimations.m_253186_(6.000000f, 0.000000f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.7f, KeyframeAnimations.m_253186_(6.000000f, 0.000000f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.75f, KeyframeAnimations.m_253186_(6.000000f, 0.000000f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.8f, KeyframeAnimations.m_253186_(6.000000f, 0.000000f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.85f, KeyframeAnimations.m_253186_(6.000000f, 0.000000f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.9f, KeyframeAnimations.m_253186_(6.000000f, 0.000000f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.95f, KeyframeAnimations.m_253186_(6.000000f, 0.000000f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3f, KeyframeAnimations.m_253186_(6.000000f, 0.000000f, 0.000000f), AnimationChannel.Interpolations.f_232229_)
        ));
    }

    /**
     * Builds the "front_leg_l" channel as a slow drift of about 0.085 in the first component, from
     * 53.66063 to 53.746, over a 3 s span. The first and last keyframes share 53.69622, so the
     * value at 3 s matches the value at 0 s and a replay from the start continues without a jump.
     * If either endpoint is edited, the other has to be edited to match to keep that property.
     */
    private static void addRestFrontLegLRotation(AnimationDefinition.Builder b) {
        // Both trailing components stay 0 in every keyframe, so only the first component moves. It
        // rises from 53.69622 at 0 s to a peak of 53.746 at 2 s, then falls to 53.66063 at 2.95 s.
        // The final step, up to 53.69622 at 3 s, is about +0.036 in 0.05 s. That is the largest
        // change between neighbouring keyframes here, several times the typical step of under
        // 0.01.
        b.m_232279_("front_leg_l", new AnimationChannel(
                AnimationChannel.Targets.f_232251_,
                new Keyframe(0f, KeyframeAnimations.m_253186_(53.69622f, 0.000000f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.05f, KeyframeAnimations.m_253186_(53.6933f, 0.000000f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.1f, KeyframeAnimations.m_253186_(53.69042f, 0.000000f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.15f, KeyframeAnimations.m_253186_(53.68764f, 0.000000f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.2f, KeyframeAnimations.m_253186_(53.68499f, 0.000000f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.25f, KeyframeAnimations.m_253186_(53.68253f, 0.000000f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.3f, KeyframeAnimations.m_253186_(53.6803f, 0.000000f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.35f, KeyframeAnimations.m_253186_(53.67832f, 0.000000f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.4f, KeyframeAnimations.m_253186_(53.67665f, 0.000000f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.45f, KeyframeAnimations.m_253186_(53.6753f, 0.000000f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.5f, KeyframeAnimations.m_253186_(53.67431f, 0.000000f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.55f, KeyframeAnimations.m_253186_(53.6737f, 0.000000f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.6f, KeyframeAnimations.m_253186_(53.67348f, 0.000000f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.65f, KeyframeAnimations.m_253186_(53.67367f, 0.000000f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.7f, KeyframeAnimations.m_253186_(53.67426f, 0.000000f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.75f, KeyframeAnimations.m_253186_(53.67527f, 0.000000f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.8f, KeyframeAnimations.m_253186_(53.67668f, 0.000000f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.85f, KeyframeAnimations.m_253186_(53.67849f, 0.000000f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.9f, KeyframeAnimations.m_253186_(53.68067f, 0.000000f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.95f, KeyframeAnimations.m_253186_(53.6832f, 0.000000f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1f, KeyframeAnimations.m_253186_(53.68607f, 0.000000f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.05f, KeyframeAnimations.m_253186_(53.68923f, 0.000000f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.1f, KeyframeAnimations.m_253186_(53.69265f, 0.000000f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.15f, KeyframeAnimations.m_253186_(53.69629f, 0.000000f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.2f, KeyframeAnimations.m_253186_(53.70011f, 0.000000f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.25f, KeyframeAnimations.m_253186_(53.70407f, 0.000000f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.3f, KeyframeAnimations.m_253186_(53.70811f, 0.000000f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.35f, KeyframeAnimations.m_253186_(53.71218f, 0.000000f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.4f, KeyframeAnimations.m_253186_(53.71623f, 0.000000f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.45f, KeyframeAnimations.m_253186_(53.72022f, 0.000000f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.5f, KeyframeAnimations.m_253186_(53.72409f, 0.000000f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.55f, KeyframeAnimations.m_253186_(53.7278f, 0.000000f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.6f, KeyframeAnimations.m_253186_(53.73128f, 0.000000f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.65f, KeyframeAnimations.m_253186_(53.73449f, 0.000000f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.7f, KeyframeAnimations.m_253186_(53.73739f, 0.000000f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.75f, KeyframeAnimations.m_253186_(53.73993f, 0.000000f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.8f, KeyframeAnimations.m_253186_(53.74208f, 0.000000f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.85f, KeyframeAnimations.m_253186_(53.74379f, 0.000000f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.9f, KeyframeAnimations.m_253186_(53.74503f, 0.000000f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.95f, KeyframeAnimations.m_253186_(53.74578f, 0.000000f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2f, KeyframeAnimations.m_253186_(53.746f, 0.000000f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.05f, KeyframeAnimations.m_253186_(53.74569f, 0.000000f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.1f, KeyframeAnimations.m_253186_(53.74482f, 0.000000f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.15f, KeyframeAnimations.m_253186_(53.74339f, 0.000000f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.2f, KeyframeAnimations.m_253186_(53.74139f, 0.000000f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.25f, KeyframeAnimations.m_253186_(53.73883f, 0.000000f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.3f, KeyframeAnimations.m_253186_(53.73573f, 0.000000f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.35f, KeyframeAnimations.m_253186_(53.73208f, 0.000000f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.4f, KeyframeAnimations.m_253186_(53.72792f, 0.000000f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.45f, KeyframeAnimations.m_253186_(53.72328f, 0.000000f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.5f, KeyframeAnimations.m_253186_(53.71819f, 0.000000f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.55f, KeyframeAnimations.m_253186_(53.71268f, 0.000000f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.6f, KeyframeAnimations.m_253186_(53.70682f, 0.000000f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.65f, KeyframeAnimations.m_253186_(53.70064f, 0.000000f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.7f, KeyframeAnimations.m_253186_(53.69422f, 0.000000f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.75f, KeyframeAnimations.m_253186_(53.6876f, 0.000000f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.8f, KeyframeAnimations.m_253186_(53.68086f, 0.000000f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.85f, KeyframeAnimations.m_253186_(53.67407f, 0.000000f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.9f, KeyframeAnimations.m_253186_(53.6673f, 0.000000f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.95f, KeyframeAnimations.m_253186_(53.66063f, 0.000000f, 0.000000f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3f, KeyframeAnimations.m_253186_(53.69622f, 0.000000f, 0.000000f), AnimationChannel.Interpolations.f_232229_)
        ));
    }
}
