package com.teldavo.cultivation.client.model;

import net.minecraft.client.animation.AnimationChannel;
import net.minecraft.client.animation.AnimationDefinition;
import net.minecraft.client.animation.Keyframe;
import net.minecraft.client.animation.KeyframeAnimations;

/**
 * Holds the keyframe data for one 2.40 s walk cycle as a static constant.
 */
public final class XuanyuanLongguiWalkAnimations {
    /**
     * WALK is built during class initialisation, so every use shares this single definition.
     */
    public static final AnimationDefinition WALK = createWalk();

    /**
     * Private so that only the static WALK constant is exposed and no instances are created.
     */
    private XuanyuanLongguiWalkAnimations() {
    }

    /**
     * All channels go into one builder and one definition. The two "body" channels are added by
     * separate calls on that same builder.
     */
    private static AnimationDefinition createWalk() {
        // The 2.40F here matches the time of the last keyframe in each channel shown. Changing it
        // without moving those rows either cuts the cycle short or holds the final pose.
        AnimationDefinition.Builder builder = AnimationDefinition.Builder.m_232275_(2.40F);
        builder.m_232274_();
        addWalkBodyRotation(builder);
        addWalkBodyPosition(builder);
        addWalkNeckRotation(builder);
        addWalkHeadRotation(builder);
        addWalkWhiskerLRotation(builder);
        addWalkWhiskerRRotation(builder);
        addWalkTail1Rotation(builder);
        addWalkTail2Rotation(builder);
        addWalkTail3Rotation(builder);
        addWalkTailTipRotation(builder);
        addWalkFrontLegLRotation(builder);
        addWalkFrontLegLPosition(builder);
        addWalkFrontShinLRotation(builder);
        addWalkFrontPawLRotation(builder);
        addWalkHindLegLRotation(builder);
        addWalkHindLegLPosition(builder);
        addWalkHindShinLRotation(builder);
        addWalkHindPawLRotation(builder);
        addWalkFrontLegRRotation(builder);
        addWalkFrontLegRPosition(builder);
        addWalkFrontShinRRotation(builder);
        addWalkFrontPawRRotation(builder);
        addWalkHindLegRRotation(builder);
        addWalkHindLegRPosition(builder);
        addWalkHindShinRRotation(builder);
        addWalkHindPawRRotation(builder);
        // The result is built once, when WALK is initialised. Keyframes cannot be added after this
        // point.
        return builder.m_232282_();
    }

    /**
     * Every keyframe lies on sine curves sampled every 0.05 s across the 2.40 s cycle. The first
     * component is -0.38*sin(2πt/1.2), a full period every 1.2 s. For example, at t=0.05 it gives
     * -0.38*sin(15°) = -0.09835, and it peaks at -0.38 at t=0.3. The second component is
     * -0.5*sin(2πt/2.4), a single period over the whole cycle. It reaches -0.5 at t=0.6 and +0.5
     * at t=1.8.
     */
    private static void addWalkBodyRotation(AnimationDefinition.Builder builder) {
        // The third component is always the second times -1.3. For example, -0.25 pairs with 0.325
        // and 0.5 pairs with -0.65. Editing one column alone breaks that coupling. Each row sits
        // at its t, so rows beyond 2.40 or out of order would not match the length given to the
        // builder.
        builder.m_232279_("body", new AnimationChannel(AnimationChannel.Targets.f_232251_,
                new Keyframe(0.00F, KeyframeAnimations.m_253186_(0.00000F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.05F, KeyframeAnimations.m_253186_(-0.09835F, -0.06526F, 0.08484F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.10F, KeyframeAnimations.m_253186_(-0.19000F, -0.12941F, 0.16823F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.15F, KeyframeAnimations.m_253186_(-0.26870F, -0.19134F, 0.24874F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.20F, KeyframeAnimations.m_253186_(-0.32909F, -0.25000F, 0.32500F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.25F, KeyframeAnimations.m_253186_(-0.36705F, -0.30438F, 0.39570F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.30F, KeyframeAnimations.m_253186_(-0.38000F, -0.35355F, 0.45962F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.35F, KeyframeAnimations.m_253186_(-0.36705F, -0.39668F, 0.51568F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.40F, KeyframeAnimations.m_253186_(-0.32909F, -0.43301F, 0.56292F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.45F, KeyframeAnimations.m_253186_(-0.26870F, -0.46194F, 0.60052F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.50F, KeyframeAnimations.m_253186_(-0.19000F, -0.48296F, 0.62785F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.55F, KeyframeAnimations.m_253186_(-0.09835F, -0.49572F, 0.64444F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.60F, KeyframeAnimations.m_253186_(0.00000F, -0.50000F, 0.65000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.65F, KeyframeAnimations.m_253186_(0.09835F, -0.49572F, 0.64444F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.70F, KeyframeAnimations.m_253186_(0.19000F, -0.48296F, 0.62785F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.75F, KeyframeAnimations.m_253186_(0.26870F, -0.46194F, 0.60052F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.80F, KeyframeAnimations.m_253186_(0.32909F, -0.43301F, 0.56292F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.85F, KeyframeAnimations.m_253186_(0.36705F, -0.39668F, 0.51568F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.90F, KeyframeAnimations.m_253186_(0.38000F, -0.35355F, 0.45962F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.95F, KeyframeAnimations.m_253186_(0.36705F, -0.30438F, 0.39570F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.00F, KeyframeAnimations.m_253186_(0.32909F, -0.25000F, 0.32500F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.05F, KeyframeAnimations.m_253186_(0.26870F, -0.19134F, 0.24874F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.10F, KeyframeAnimations.m_253186_(0.19000F, -0.12941F, 0.16823F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.15F, KeyframeAnimations.m_253186_(0.09835F, -0.06526F, 0.08484F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.20F, KeyframeAnimations.m_253186_(0.00000F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.25F, KeyframeAnimations.m_253186_(-0.09835F, 0.06526F, -0.08484F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.30F, KeyframeAnimations.m_253186_(-0.19000F, 0.12941F, -0.16823F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.35F, KeyframeAnimations.m_253186_(-0.26870F, 0.19134F, -0.24874F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.40F, KeyframeAnimations.m_253186_(-0.32909F, 0.25000F, -0.32500F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.45F, KeyframeAnimations.m_253186_(-0.36705F, 0.30438F, -0.39570F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.50F, KeyframeAnimations.m_253186_(-0.38000F, 0.35355F, -0.45962F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.55F, KeyframeAnimations.m_253186_(-0.36705F, 0.39668F, -0.51568F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.60F, KeyframeAnimations.m_253186_(-0.32909F, 0.43301F, -0.56292F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.65F, KeyframeAnimations.m_253186_(-0.26870F, 0.46194F, -0.60052F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.70F, KeyframeAnimations.m_253186_(-0.19000F, 0.48296F, -0.62785F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.75F, KeyframeAnimations.m_253186_(-0.09835F, 0.49572F, -0.64444F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.80F, KeyframeAnimations.m_253186_(0.00000F, 0.50000F, -0.65000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.85F, KeyframeAnimations.m_253186_(0.09835F, 0.49572F, -0.64444F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.90F, KeyframeAnimations.m_253186_(0.19000F, 0.48296F, -0.62785F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.95F, KeyframeAnimations.m_253186_(0.26870F, 0.46194F, -0.60052F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.00F, KeyframeAnimations.m_253186_(0.32909F, 0.43301F, -0.56292F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.05F, KeyframeAnimations.m_253186_(0.36705F, 0.39668F, -0.51568F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.10F, KeyframeAnimations.m_253186_(0.38000F, 0.35355F, -0.45962F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.15F, KeyframeAnimations.m_253186_(0.36705F, 0.30438F, -0.39570F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.20F, KeyframeAnimations.m_253186_(0.32909F, 0.25000F, -0.32500F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.25F, KeyframeAnimations.m_253186_(0.26870F, 0.19134F, -0.24874F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.30F, KeyframeAnimations.m_253186_(0.19000F, 0.12941F, -0.16823F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.35F, KeyframeAnimations.m_253186_(0.09835F, 0.06526F, -0.08484F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.40F, KeyframeAnimations.m_253186_(0.00000F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_)));
    }

    /**
     * The vertical value follows -0.35 + 0.19*cos(2πt/1.2). It runs from -0.16 at t=0, 1.2 and 2.4
     * down to -0.54 at t=0.6 and 1.8. For example, at t=0.05 it gives -0.35 + 0.19*0.96593 =
     * -0.16647. That means two dips per 2.40 s cycle, on the same 1.2 s period as the first
     * component of the body rotation channel. The first and third components stay 0 in every row.
     */
    private static void addWalkBodyPosition(AnimationDefinition.Builder builder) {
        // This channel targets the same "body" bone as the rotation channel, with a different
        // target. Both channels share the 0.05 s grid, so their rows line up in time. The first
        // row and the last row carry the same value, -0.16, so wrapping from 2.40 back to 0.00
        // leaves no jump.
        builder.m_232279_("body", new AnimationChannel(AnimationChannel.Targets.f_232250_,
                new Keyframe(0.00F, KeyframeAnimations.m_253126_(0.00000F, -0.16000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.05F, KeyframeAnimations.m_253126_(0.00000F, -0.16647F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.10F, KeyframeAnimations.m_253126_(0.00000F, -0.18546F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.15F, KeyframeAnimations.m_253126_(0.00000F, -0.21565F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.20F, KeyframeAnimations.m_253126_(0.00000F, -0.25500F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.25F, KeyframeAnimations.m_253126_(0.00000F, -0.30082F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.30F, KeyframeAnimations.m_253126_(0.00000F, -0.35000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.35F, KeyframeAnimations.m_253126_(0.00000F, -0.39918F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.40F, KeyframeAnimations.m_253126_(0.00000F, -0.44500F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.45F, KeyframeAnimations.m_253126_(0.00000F, -0.48435F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.50F, KeyframeAnimations.m_253126_(0.00000F, -0.51455F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.55F, KeyframeAnimations.m_253126_(0.00000F, -0.53353F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.60F, KeyframeAnimations.m_253126_(0.00000F, -0.54000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.65F, KeyframeAnimations.m_253126_(0.00000F, -0.53353F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.70F, KeyframeAnimations.m_253126_(0.00000F, -0.51455F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.75F, KeyframeAnimations.m_253126_(0.00000F, -0.48435F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.80F, KeyframeAnimations.m_253126_(0.00000F, -0.44500F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.85F, KeyframeAnimations.m_253126_(0.00000F, -0.39918F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.90F, KeyframeAnimations.m_253126_(0.00000F, -0.35000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.95F, KeyframeAnimations.m_253126_(0.00000F, -0.30082F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.00F, KeyframeAnimations.m_253126_(0.00000F, -0.25500F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.05F, KeyframeAnimations.m_253126_(0.00000F, -0.21565F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.10F, KeyframeAnimations.m_253126_(0.00000F, -0.18546F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.15F, KeyframeAnimations.m_253126_(0.00000F, -0.16647F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.20F, KeyframeAnimations.m_253126_(0.00000F, -0.16000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.25F, KeyframeAnimations.m_253126_(0.00000F, -0.16647F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.30F, KeyframeAnimations.m_253126_(0.00000F, -0.18546F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.35F, KeyframeAnimations.m_253126_(0.00000F, -0.21565F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.40F, KeyframeAnimations.m_253126_(0.00000F, -0.25500F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.45F, KeyframeAnimations.m_253126_(0.00000F, -0.30082F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.50F, KeyframeAnimations.m_253126_(0.00000F, -0.35000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.55F, KeyframeAnimations.m_253126_(0.00000F, -0.39918F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.60F, KeyframeAnimations.m_253126_(0.00000F, -0.44500F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.65F, KeyframeAnimations.m_253126_(0.00000F, -0.48435F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.70F, KeyframeAnimations.m_253126_(0.00000F, -0.51455F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.75F, KeyframeAnimations.m_253126_(0.00000F, -0.53353F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.80F, KeyframeAnimations.m_253126_(0.00000F, -0.54000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.85F, KeyframeAnimations.m_253126_(0.00000F, -0.53353F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.90F, KeyframeAnimations.m_253126_(0.00000F, -0.51455F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.95F, KeyframeAnimations.m_253126_(0.00000F, -0.48435F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.00F, KeyframeAnimations.m_253126_(0.00000F, -0.44500F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.05F, KeyframeAnimations.m_253126_(0.00000F, -0.39918F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.10F, KeyframeAnimations.m_253126_(0.00000F, -0.35000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.15F, KeyframeAnimations.m_253126_(0.00000F, -0.30082F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.20F, KeyframeAnimations.m_253126_(0.00000F, -0.25500F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.25F, KeyframeAnimations.m_253126_(0.00000F, -0.21565F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.30F, KeyframeAnimations.m_253126_(0.00000F, -0.18546F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.35F, KeyframeAnimations.m_253126_(0.00000F, -0.16647F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.40F, KeyframeAnimations.m_253126_(0.00000F, -0.16000F, 0.00000F), AnimationChannel.Interpolations.f_232229_)));
    }

}
