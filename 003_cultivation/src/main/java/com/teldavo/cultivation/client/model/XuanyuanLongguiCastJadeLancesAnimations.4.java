package com.teldavo.cultivation.client.model;

import net.minecraft.client.animation.AnimationChannel;
import net.minecraft.client.animation.AnimationDefinition;
import net.minecraft.client.animation.Keyframe;
import net.minecraft.client.animation.KeyframeAnimations;

/**
 * Holds the keyframe data for the cast jade lances animation as static builder steps, so the class
 * is final and carries no state. Every value is a literal, and changing one changes the motion
 * with no other check.
 */
public final class XuanyuanLongguiCastJadeLancesAnimations {
    // Adds the head rotation channel of the cast jade lances animation to the given builder.
    private static void addCastJadeLancesHeadRotation(AnimationDefinition.Builder builder) {
        // The part name "head" must match a part name in the model this definition is applied to.
        // If it does not, the channel has no part to drive and the head stays still, with no error
        // here.
        builder.m_232279_("head", new AnimationChannel(AnimationChannel.Targets.f_232251_,
                new Keyframe(0.0f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.05f, KeyframeAnimations.m_253186_(-0.02755f, 0.05612f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.1f, KeyframeAnimations.m_253186_(-0.1037f, 0.21327f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.15f, KeyframeAnimations.m_253186_(-0.21875f, 0.45459f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.2f, KeyframeAnimations.m_253186_(-0.36296f, 0.76326f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.25f, KeyframeAnimations.m_253186_(-0.52662f, 1.12245f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.3f, KeyframeAnimations.m_253186_(-0.7f, 1.51531f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.35f, KeyframeAnimations.m_253186_(-0.87338f, 1.925f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.4f, KeyframeAnimations.m_253186_(-1.03704f, 2.33469f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.45f, KeyframeAnimations.m_253186_(-1.18125f, 2.72755f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.5f, KeyframeAnimations.m_253186_(-1.2963f, 3.08674f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.55f, KeyframeAnimations.m_253186_(-1.37245f, 3.39541f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.6f, KeyframeAnimations.m_253186_(-1.4f, 3.63673f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.65f, KeyframeAnimations.m_253186_(-1.41397f, 3.79388f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.7f, KeyframeAnimations.m_253186_(-1.45229f, 3.85f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.75f, KeyframeAnimations.m_253186_(-1.50954f, 3.85926f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.8f, KeyframeAnimations.m_253186_(-1.58032f, 3.88505f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.85f, KeyframeAnimations.m_253186_(-1.6592f, 3.92435f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.9f, KeyframeAnimations.m_253186_(-1.7408f, 3.97417f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.95f, KeyframeAnimations.m_253186_(-1.81968f, 4.0315f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.0f, KeyframeAnimations.m_253186_(-1.89046f, 4.09333f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.05f, KeyframeAnimations.m_253186_(-1.94771f, 4.15667f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.1f, KeyframeAnimations.m_253186_(-1.98603f, 4.2185f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.15f, KeyframeAnimations.m_253186_(-2.0f, 4.27583f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.2f, KeyframeAnimations.m_253186_(-2.0f, 4.32565f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.233333f, KeyframeAnimations.m_253186_(-2.0f, 4.3532f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.25f, KeyframeAnimations.m_253186_(-2.14546f, 4.36495f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.3f, KeyframeAnimations.m_253186_(-2.87273f, 4.39074f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.35f, KeyframeAnimations.m_253186_(-3.6f, 4.4f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.366667f, KeyframeAnimations.m_253186_(-3.35758f, 4.37102f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.4f, KeyframeAnimations.m_253186_(-2.87273f, 4.15627f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.416667f, KeyframeAnimations.m_253186_(-2.65455f, 3.9819f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.45f, KeyframeAnimations.m_253186_(-2.65455f, 3.5277f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.466667f, KeyframeAnimations.m_253186_(-2.75151f, 3.25926f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.5f, KeyframeAnimations.m_253186_(-3.23636f, 2.66822f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.516667f, KeyframeAnimations.m_253186_(-3.47879f, 2.35702f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.533333f, KeyframeAnimations.m_253186_(-3.47879f, 2.04298f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.55f, KeyframeAnimations.m_253186_(-3.23636f, 1.73178f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.583333f, KeyframeAnimations.m_253186_(-2.75151f, 1.14074f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.6f, KeyframeAnimations.m_253186_(-2.65455f, 0.8723f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.633333f, KeyframeAnimations.m_253186_(-2.65455f, 0.4181f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.65f, KeyframeAnimations.m_253186_(-2.87273f, 0.24373f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.683333f, KeyframeAnimations.m_253186_(-3.35758f, 0.02898f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.7f, KeyframeAnimations.m_253186_(-3.6f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.716667f, KeyframeAnimations.m_253186_(-3.35758f, -0.02898f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.75f, KeyframeAnimations.m_253186_(-2.87273f, -0.24373f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.766667f, KeyframeAnimations.m_253186_(-2.65455f, -0.4181f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.8f, KeyframeAnimations.m_253186_(-2.65455f, -0.8723f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.816667f, KeyframeAnimations.m_253186_(-2.75151f, -1.14074f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.85f, KeyframeAnimations.m_253186_(-3.23636f, -1.73178f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.866667f, KeyframeAnimations.m_253186_(-3.47879f, -2.04298f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.883333f, KeyframeAnimations.m_253186_(-3.47879f, -2.35702f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.9f, KeyframeAnimations.m_253186_(-3.23636f, -2.66822f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.933333f, KeyframeAnimations.m_253186_(-2.75151f, -3.25926f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.95f, KeyframeAnimations.m_253186_(-2.65455f, -3.5277f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.983333f, KeyframeAnimations.m_253186_(-2.65455f, -3.9819f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.0f, KeyframeAnimations.m_253186_(-2.87273f, -4.15627f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.033333f, KeyframeAnimations.m_253186_(-3.35758f, -4.37102f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.05f, KeyframeAnimations.m_253186_(-3.6f, -4.4f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.1f, KeyframeAnimations.m_253186_(-2.82472f, -4.34589f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.15f, KeyframeAnimations.m_253186_(-1.96877f, -4.1963f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.166667f, KeyframeAnimations.m_253186_(-1.76649f, -4.12851f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.2f, KeyframeAnimations.m_253186_(-1.63704f, -3.97031f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.25f, KeyframeAnimations.m_253186_(-1.41619f, -3.68704f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.3f, KeyframeAnimations.m_253186_(-1.18381f, -3.36557f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.35f, KeyframeAnimations.m_253186_(-0.96296f, -3.025f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.4f, KeyframeAnimations.m_253186_(-0.77668f, -2.68443f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.45f, KeyframeAnimations.m_253186_(-0.64801f, -2.36296f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.5f, KeyframeAnimations.m_253186_(-0.6f, -2.07969f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.55f, KeyframeAnimations.m_253186_(-0.59639f, -1.8537f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.6f, KeyframeAnimations.m_253186_(-0.58603f, -1.70411f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.65f, KeyframeAnimations.m_253186_(-0.56957f, -1.65f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.7f, KeyframeAnimations.m_253186_(-0.54771f, -1.63677f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.75f, KeyframeAnimations.m_253186_(-0.52111f, -1.599f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.8f, KeyframeAnimations.m_253186_(-0.49046f, -1.53958f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.85f, KeyframeAnimations.m_253186_(-0.45642f, -1.4614f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.9f, KeyframeAnimations.m_253186_(-0.41968f, -1.36734f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.95f, KeyframeAnimations.m_253186_(-0.38092f, -1.26029f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.0f, KeyframeAnimations.m_253186_(-0.3408f, -1.14314f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.05f, KeyframeAnimations.m_253186_(-0.3f, -1.01877f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.1f, KeyframeAnimations.m_253186_(-0.2592f, -0.89007f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.15f, KeyframeAnimations.m_253186_(-0.21908f, -0.75993f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.2f, KeyframeAnimations.m_253186_(-0.18032f, -0.63123f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.25f, KeyframeAnimations.m_253186_(-0.14358f, -0.50686f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.3f, KeyframeAnimations.m_253186_(-0.10954f, -0.38971f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.35f, KeyframeAnimations.m_253186_(-0.07889f, -0.28266f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.4f, KeyframeAnimations.m_253186_(-0.05229f, -0.1886f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.45f, KeyframeAnimations.m_253186_(-0.03043f, -0.11042f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.5f, KeyframeAnimations.m_253186_(-0.01397f, -0.051f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.55f, KeyframeAnimations.m_253186_(-0.00361f, -0.01323f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.6f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_)
        ));
    }

}
