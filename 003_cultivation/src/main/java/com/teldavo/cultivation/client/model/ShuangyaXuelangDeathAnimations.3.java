package com.teldavo.cultivation.client.model;

import net.minecraft.client.animation.AnimationChannel;
import net.minecraft.client.animation.AnimationDefinition;
import net.minecraft.client.animation.Keyframe;
import net.minecraft.client.animation.KeyframeAnimations;

/**
 * Holds only static keyframe data for three bones. Each method adds one channel to a builder the
 * caller owns. Every channel starts at 0 and ends at 1.2 with times in ascending order. Keep that
 * end time and order when adding or retiming a channel, so that all bones finish together.
 */
public final class ShuangyaXuelangDeathAnimations {

    // ======== 耳部旋转 ========
    private static void addDeathEarLRotation(AnimationDefinition.Builder builder) {
        // Z follows -0.5·sin(π·t/2), sampled every 0.05 s. For example, at t = 0.5 it gives
        // -0.5·0.70711 = -0.35355. It bottoms out at -0.5 at t = 1.0, and the later samples mirror
        // the earlier ones, so 1.05 matches 0.95. From 1.15 to 1.2 the spacing drops to 1/120 s
        // while X climbs from 0 to 2.5. Z stays on the same sine, so 1.2 gives -0.5·sin(0.6π) =
        // -0.47553. The shape exists only in these samples, so dropping or moving one changes the
        // curve.
        builder.m_232279_("ear_l", new AnimationChannel(AnimationChannel.Targets.f_232251_,
                new Keyframe(0.0F, KeyframeAnimations.m_253186_(0, 0, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.05F, KeyframeAnimations.m_253186_(0, 0, -0.03923F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.1F, KeyframeAnimations.m_253186_(0, 0, -0.07822F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.15F, KeyframeAnimations.m_253186_(0, 0, -0.11672F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.2F, KeyframeAnimations.m_253186_(0, 0, -0.15451F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.25F, KeyframeAnimations.m_253186_(0, 0, -0.19134F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.3F, KeyframeAnimations.m_253186_(0, 0, -0.227F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.35F, KeyframeAnimations.m_253186_(0, 0, -0.26125F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.4F, KeyframeAnimations.m_253186_(0, 0, -0.29389F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.45F, KeyframeAnimations.m_253186_(0, 0, -0.32472F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.5F, KeyframeAnimations.m_253186_(0, 0, -0.35355F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.55F, KeyframeAnimations.m_253186_(0, 0, -0.3802F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.6F, KeyframeAnimations.m_253186_(0, 0, -0.40451F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.65F, KeyframeAnimations.m_253186_(0, 0, -0.42632F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.7F, KeyframeAnimations.m_253186_(0, 0, -0.4455F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.75F, KeyframeAnimations.m_253186_(0, 0, -0.46194F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.8F, KeyframeAnimations.m_253186_(0, 0, -0.47553F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.85F, KeyframeAnimations.m_253186_(0, 0, -0.48618F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.9F, KeyframeAnimations.m_253186_(0, 0, -0.49384F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.95F, KeyframeAnimations.m_253186_(0, 0, -0.49846F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.0F, KeyframeAnimations.m_253186_(0, 0, -0.5F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.05F, KeyframeAnimations.m_253186_(0, 0, -0.49846F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.1F, KeyframeAnimations.m_253186_(0, 0, -0.49384F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.15F, KeyframeAnimations.m_253186_(0, 0, -0.48618F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.158333F, KeyframeAnimations.m_253186_(0.09838F, 0, -0.48462F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.166667F, KeyframeAnimations.m_253186_(0.37037F, 0, -0.48296F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.175F, KeyframeAnimations.m_253186_(0.78125F, 0, -0.48123F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.183333F, KeyframeAnimations.m_253186_(1.2963F, 0, -0.47941F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.2F, KeyframeAnimations.m_253186_(2.5F, 0, -0.47553F), AnimationChannel.Interpolations.f_232229_)
        ));
    }

    // ======== 前腿旋转 ========
    private static void addDeathFrontLegLRotation(AnimationDefinition.Builder builder) {
        // The first 0.2 s is a smoothstep from 0 to 3.96. With u = t / 0.2, the value is 3.96·(3u²
        // − 2u³). So t = 0.05 gives u = 0.25 and 0.15625·3.96 = 0.61875, and t = 0.1 gives exactly
        // half, 1.98. Later stretches keep rising, passing about 12.2 at 0.5 and reaching 22 at
        // 0.8. The repeated 22 keyframes hold that pose out to 1.2, the end time shared with the
        // other channels. Extra samples at 1/40 and 1/60 s steps cluster around 0.2, 0.5 and 0.8,
        // where one stretch hands over to the next.
        builder.m_232279_("front_leg_l", new AnimationChannel(AnimationChannel.Targets.f_232251_,
                new Keyframe(0.0F, KeyframeAnimations.m_253186_(0, 0, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.025F, KeyframeAnimations.m_253186_(0.17016F, 0, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.05F, KeyframeAnimations.m_253186_(0.61875F, 0, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.1F, KeyframeAnimations.m_253186_(1.98F, 0, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.15F, KeyframeAnimations.m_253186_(3.34125F, 0, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.175F, KeyframeAnimations.m_253186_(3.78984F, 0, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.2F, KeyframeAnimations.m_253186_(3.96F, 0, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.225F, KeyframeAnimations.m_253186_(4.14309F, 0, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.25F, KeyframeAnimations.m_253186_(4.646F, 0, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.275F, KeyframeAnimations.m_253186_(5.3992F, 0, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.3F, KeyframeAnimations.m_253186_(6.33318F, 0, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.35F, KeyframeAnimations.m_253186_(8.46533F, 0, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.4F, KeyframeAnimations.m_253186_(10.48624F, 0, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.425F, KeyframeAnimations.m_253186_(11.28116F, 0, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.45F, KeyframeAnimations.m_253186_(11.83969F, 0, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.466667F, KeyframeAnimations.m_253186_(12.04638F, 0, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.5F, KeyframeAnimations.m_253186_(12.21118F, 0, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.525F, KeyframeAnimations.m_253186_(12.63227F, 0, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.55F, KeyframeAnimations.m_253186_(13.31393F, 0, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.575F, KeyframeAnimations.m_253186_(14.19953F, 0, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.6F, KeyframeAnimations.m_253186_(15.23242F, 0, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.65F, KeyframeAnimations.m_253186_(17.51346F, 0, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.7F, KeyframeAnimations.m_253186_(19.70386F, 0, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.725F, KeyframeAnimations.m_253186_(20.62345F, 0, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.75F, KeyframeAnimations.m_253186_(21.35043F, 0, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.775F, KeyframeAnimations.m_253186_(21.82817F, 0, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.8F, KeyframeAnimations.m_253186_(22.0F, 0, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.85F, KeyframeAnimations.m_253186_(22.0F, 0, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.9F, KeyframeAnimations.m_253186_(22.0F, 0, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.95F, KeyframeAnimations.m_253186_(22.0F, 0, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.0F, KeyframeAnimations.m_253186_(22.0F, 0, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.05F, KeyframeAnimations.m_253186_(22.0F, 0, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.1F, KeyframeAnimations.m_253186_(22.0F, 0, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.15F, KeyframeAnimations.m_253186_(22.0F, 0, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.2F, KeyframeAnimations.m_253186_(22.0F, 0, 0), AnimationChannel.Interpolations.f_232229_)
        ));
    }

    // ======== 前胫旋转 ========
    private static void addDeathFrontShinLRotation(AnimationDefinition.Builder builder) {
        // This opens with the same smoothstep as the front leg, but it rises to 6.3. So t = 0.05
        // gives 0.15625·6.3 = 0.98438, and t = 0.1 gives 3.15. The shin then bends further than
        // the leg, reaching 35 at 0.8 against the leg's 22, and holds 35 to 1.2. The 1/120 s
        // keyframes (0.191667, 0.208333, 0.491667, 0.508333, 0.791667) sit right around the
        // stretch joins at 0.2, 0.5 and 0.8. Keep them when retiming, or the joins lose their
        // shape.
        builder.m_232279_("front_shin_l", new AnimationChannel(AnimationChannel.Targets.f_232251_,
                new Keyframe(0.0F, KeyframeAnimations.m_253186_(0, 0, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.008333F, KeyframeAnimations.m_253186_(0.0319F, 0, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.025F, KeyframeAnimations.m_253186_(0.2707F, 0, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.05F, KeyframeAnimations.m_253186_(0.98438F, 0, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.075F, KeyframeAnimations.m_253186_(1.99336F, 0, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.1F, KeyframeAnimations.m_253186_(3.15F, 0, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.125F, KeyframeAnimations.m_253186_(4.30664F, 0, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.15F, KeyframeAnimations.m_253186_(5.31562F, 0, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.175F, KeyframeAnimations.m_253186_(6.0293F, 0, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.191667F, KeyframeAnimations.m_253186_(6.2681F, 0, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.2F, KeyframeAnimations.m_253186_(6.3F, 0, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.208333F, KeyframeAnimations.m_253186_(6.33373F, 0, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.225F, KeyframeAnimations.m_253186_(6.59128F, 0, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.233333F, KeyframeAnimations.m_253186_(6.8069F, 0, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.25F, KeyframeAnimations.m_253186_(7.39136F, 0, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.275F, KeyframeAnimations.m_253186_(8.58964F, 0, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.3F, KeyframeAnimations.m_253186_(10.07551F, 0, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.35F, KeyframeAnimations.m_253186_(13.46757F, 0, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.375F, KeyframeAnimations.m_253186_(15.15254F, 0, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.4F, KeyframeAnimations.m_253186_(16.68265F, 0, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.425F, KeyframeAnimations.m_253186_(17.9473F, 0, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.45F, KeyframeAnimations.m_253186_(18.83587F, 0, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.466667F, KeyframeAnimations.m_253186_(19.1647F, 0, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.491667F, KeyframeAnimations.m_253186_(19.31128F, 0, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.5F, KeyframeAnimations.m_253186_(19.42688F, 0, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.508333F, KeyframeAnimations.m_253186_(19.59856F, 0, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.525F, KeyframeAnimations.m_253186_(20.09679F, 0, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.55F, KeyframeAnimations.m_253186_(21.18126F, 0, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.575F, KeyframeAnimations.m_253186_(22.59017F, 0, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.6F, KeyframeAnimations.m_253186_(24.2334F, 0, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.65F, KeyframeAnimations.m_253186_(27.86232F, 0, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.675F, KeyframeAnimations.m_253186_(29.66777F, 0, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.7F, KeyframeAnimations.m_253186_(31.34705F, 0, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.725F, KeyframeAnimations.m_253186_(32.81003F, 0, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.75F, KeyframeAnimations.m_253186_(33.9666F, 0, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.775F, KeyframeAnimations.m_253186_(34.72663F, 0, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.791667F, KeyframeAnimations.m_253186_(34.96851F, 0, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.8F, KeyframeAnimations.m_253186_(35.0F, 0, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.85F, KeyframeAnimations.m_253186_(35.0F, 0, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.9F, KeyframeAnimations.m_253186_(35.0F, 0, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.95F, KeyframeAnimations.m_253186_(35.0F, 0, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.0F, KeyframeAnimations.m_253186_(35.0F, 0, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.05F, KeyframeAnimations.m_253186_(35.0F, 0, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.1F, KeyframeAnimations.m_253186_(35.0F, 0, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.15F, KeyframeAnimations.m_253186_(35.0F, 0, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.2F, KeyframeAnimations.m_253186_(35.0F, 0, 0), AnimationChannel.Interpolations.f_232229_)
        ));
    }

}
