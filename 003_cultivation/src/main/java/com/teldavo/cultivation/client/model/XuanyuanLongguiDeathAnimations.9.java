package com.teldavo.cultivation.client.model;

import net.minecraft.client.animation.AnimationChannel;
import net.minecraft.client.animation.AnimationDefinition;
import net.minecraft.client.animation.Keyframe;
import net.minecraft.client.animation.KeyframeAnimations;

/**
 * Holder for the death animation's keyframe data; it is final and the method shown is static and
 * takes the builder from its caller, so it keeps no state of its own.
 */
public final class XuanyuanLongguiDeathAnimations {

    // Position keyframes of the right hind leg during the death animation.
    private static void addDeathHindLegRPosition(AnimationDefinition.Builder builder) {
        // The part name must match the model's bone name exactly, or this channel drives nothing.
        // Times are in seconds and must stay in ascending order, because the value at a given
        // moment is taken from the two keyframes around it. The first keyframe is all zeros, so
        // the leg starts from its rest offset with no jump. Up to 0.7 s, y is always twice x (at
        // 0.2 s, -0.132 and -0.264; at 0.4 s, -0.264 and -0.528), so the leg moves along one fixed
        // diagonal. z stays 0 until 0.7 s and only then starts to change, which ends that 1:2
        // ratio. y stops at -1.79765 from 1.083333 s on, while x and z keep moving. x settles at
        // -2.2 and z at -1.08278 at 2.1 s. The identical keyframes from 2.1 s to 2.8 s hold that
        // final pose until the end of the channel, so editing one of them alone adds a twitch to
        // the rest pose. The short 0.016667 s steps (near 0.383, 0.5, 0.716 and 1.066 s) add extra
        // samples where the motion changes direction. Change neighbouring keyframes together
        // there, or the curve will show a kink.
        builder.m_232279_("hind_leg_r", new AnimationChannel(
                AnimationChannel.Targets.f_232250_,
                new Keyframe(0.0F, KeyframeAnimations.m_253126_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.016667F, KeyframeAnimations.m_253126_(-0.00134F, -0.00267F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.05F, KeyframeAnimations.m_253126_(-0.01134F, -0.02269F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.1F, KeyframeAnimations.m_253126_(-0.04125F, -0.0825F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.15F, KeyframeAnimations.m_253126_(-0.08353F, -0.16706F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.2F, KeyframeAnimations.m_253126_(-0.132F, -0.264F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.25F, KeyframeAnimations.m_253126_(-0.18047F, -0.36094F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.3F, KeyframeAnimations.m_253126_(-0.22275F, -0.4455F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.35F, KeyframeAnimations.m_253126_(-0.25266F, -0.50531F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.383333F, KeyframeAnimations.m_253126_(-0.26266F, -0.52533F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.4F, KeyframeAnimations.m_253126_(-0.264F, -0.528F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.416667F, KeyframeAnimations.m_253126_(-0.26532F, -0.53065F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.45F, KeyframeAnimations.m_253126_(-0.27564F, -0.55129F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.466667F, KeyframeAnimations.m_253126_(-0.28446F, -0.56892F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.5F, KeyframeAnimations.m_253126_(-0.30897F, -0.61794F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.516667F, KeyframeAnimations.m_253126_(-0.32448F, -0.64896F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.55F, KeyframeAnimations.m_253126_(-0.36157F, -0.72313F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.6F, KeyframeAnimations.m_253126_(-0.43102F, -0.86205F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.65F, KeyframeAnimations.m_253126_(-0.51494F, -1.02988F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.7F, KeyframeAnimations.m_253126_(-0.6109F, -1.22179F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.716667F, KeyframeAnimations.m_253126_(-0.64514F, -1.27039F, -0.01728F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.75F, KeyframeAnimations.m_253126_(-0.71649F, -1.32538F, -0.09132F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.8F, KeyframeAnimations.m_253126_(-0.82931F, -1.4092F, -0.20403F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.85F, KeyframeAnimations.m_253126_(-0.94695F, -1.49224F, -0.31608F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.9F, KeyframeAnimations.m_253126_(-1.067F, -1.57203F, -0.42486F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.95F, KeyframeAnimations.m_253126_(-1.18705F, -1.64636F, -0.52817F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.0F, KeyframeAnimations.m_253126_(-1.30469F, -1.71336F, -0.62416F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.05F, KeyframeAnimations.m_253126_(-1.41751F, -1.77159F, -0.71135F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.066667F, KeyframeAnimations.m_253126_(-1.45363F, -1.78888F, -0.73824F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.083333F, KeyframeAnimations.m_253126_(-1.48886F, -1.79765F, -0.75953F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.1F, KeyframeAnimations.m_253126_(-1.5231F, -1.79765F, -0.7751F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.15F, KeyframeAnimations.m_253126_(-1.61906F, -1.79765F, -0.81872F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.2F, KeyframeAnimations.m_253126_(-1.70298F, -1.79765F, -0.85686F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.25F, KeyframeAnimations.m_253126_(-1.77244F, -1.79765F, -0.88843F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.3F, KeyframeAnimations.m_253126_(-1.82503F, -1.79765F, -0.91234F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.35F, KeyframeAnimations.m_253126_(-1.85836F, -1.79765F, -0.92749F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.4F, KeyframeAnimations.m_253126_(-1.87F, -1.79765F, -0.93278F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.45F, KeyframeAnimations.m_253126_(-1.87481F, -1.79765F, -0.93497F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.5F, KeyframeAnimations.m_253126_(-1.88828F, -1.79765F, -0.94109F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.55F, KeyframeAnimations.m_253126_(-1.90897F, -1.79765F, -0.95049F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.6F, KeyframeAnimations.m_253126_(-1.93542F, -1.79765F, -0.96252F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.65F, KeyframeAnimations.m_253126_(-1.96621F, -1.79765F, -0.97651F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.7F, KeyframeAnimations.m_253126_(-1.99988F, -1.79765F, -0.99182F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.75F, KeyframeAnimations.m_253126_(-2.035F, -1.79765F, -1.00778F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.8F, KeyframeAnimations.m_253126_(-2.07012F, -1.79765F, -1.02374F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.85F, KeyframeAnimations.m_253126_(-2.10379F, -1.79765F, -1.03905F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.9F, KeyframeAnimations.m_253126_(-2.13458F, -1.79765F, -1.05304F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.95F, KeyframeAnimations.m_253126_(-2.16104F, -1.79765F, -1.06507F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.0F, KeyframeAnimations.m_253126_(-2.18172F, -1.79765F, -1.07447F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.05F, KeyframeAnimations.m_253126_(-2.19519F, -1.79765F, -1.08059F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.1F, KeyframeAnimations.m_253126_(-2.2F, -1.79765F, -1.08278F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.15F, KeyframeAnimations.m_253126_(-2.2F, -1.79765F, -1.08278F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.2F, KeyframeAnimations.m_253126_(-2.2F, -1.79765F, -1.08278F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.25F, KeyframeAnimations.m_253126_(-2.2F, -1.79765F, -1.08278F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.3F, KeyframeAnimations.m_253126_(-2.2F, -1.79765F, -1.08278F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.35F, KeyframeAnimations.m_253126_(-2.2F, -1.79765F, -1.08278F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.4F, KeyframeAnimations.m_253126_(-2.2F, -1.79765F, -1.08278F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.45F, KeyframeAnimations.m_253126_(-2.2F, -1.79765F, -1.08278F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.5F, KeyframeAnimations.m_253126_(-2.2F, -1.79765F, -1.08278F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.55F, KeyframeAnimations.m_253126_(-2.2F, -1.79765F, -1.08278F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.6F, KeyframeAnimations.m_253126_(-2.2F, -1.79765F, -1.08278F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.65F, KeyframeAnimations.m_253126_(-2.2F, -1.79765F, -1.08278F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.7F, KeyframeAnimations.m_253126_(-2.2F, -1.79765F, -1.08278F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.75F, KeyframeAnimations.m_253126_(-2.2F, -1.79765F, -1.08278F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.8F, KeyframeAnimations.m_253126_(-2.2F, -1.79765F, -1.08278F), AnimationChannel.Interpolations.f_232229_)
        ));
    }
}
