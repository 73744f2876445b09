package com.teldavo.cultivation.client.model;

import net.minecraft.client.animation.AnimationChannel;
import net.minecraft.client.animation.AnimationDefinition;
import net.minecraft.client.animation.Keyframe;
import net.minecraft.client.animation.KeyframeAnimations;

/**
 * Holds three prebuilt clips. Each is built once, when the class is first initialised, and then
 * shared by every caller. The private constructor keeps the class from being instantiated.
 */
public final class XuantingSuanniIdleAnimations {
    /**
     * Each field gets its own builder from its create method. No create method reads another
     * field, so the declaration order of these three constants does not matter.
     */
    public static final AnimationDefinition IDLE = createIdle();
    public static final AnimationDefinition WALK = createWalk();
    public static final AnimationDefinition RUN = createRun();

    private XuantingSuanniIdleAnimations() {
    }

    private static AnimationDefinition createIdle() {
        // The 4.0F matches the time of the last keyframe in every idle channel below. If you
        // change one, move the final keyframes with it. Otherwise the last pose no longer lands at
        // the end of the clip.
        AnimationDefinition.Builder builder = AnimationDefinition.Builder.m_232275_(4.0F);
        builder.m_232274_();
        addIdleRootRotation(builder);
        addIdleRootPosition(builder);
        addIdleBodyRotation(builder);
        addIdleBodyPosition(builder);
        addIdleChestRotation(builder);
        // The chest scale keyframes use exactly the same times as the body position keyframes (0,
        // 0.58333, 1.0, 1.5, 2.41667, 2.83333, 3.33333, 4.0), so the chest swells as the body
        // rises. Retime both together.
        addIdleChestScale(builder);
        addIdleNeckRotation(builder);
        addIdleHeadRotation(builder);
        addIdleJawRotation(builder);
        addIdleEarLRotation(builder);
        addIdleHornLRotation(builder);
        addIdleManeLRotation(builder);
        addIdleFrontLegLRotation(builder);
        addIdleFrontShinLRotation(builder);
        addIdleFrontPawLRotation(builder);
        addIdleFrontToeLM1Rotation(builder);
        addIdleFrontToeL0Rotation(builder);
        addIdleFrontToeLP1Rotation(builder);
        addIdleHindLegLRotation(builder);
        addIdleHindShinLRotation(builder);
        addIdleHindPawLRotation(builder);
        addIdleEarRRotation(builder);
        addIdleHornRRotation(builder);
        addIdleManeRRotation(builder);
        addIdleFrontLegRRotation(builder);
        addIdleFrontShinRRotation(builder);
        addIdleFrontPawRRotation(builder);
        addIdleFrontToeRM1Rotation(builder);
        addIdleFrontToeR0Rotation(builder);
        addIdleFrontToeRP1Rotation(builder);
        addIdleHindLegRRotation(builder);
        addIdleHindShinRRotation(builder);
        addIdleHindPawRRotation(builder);
        addIdleTail1Rotation(builder);
        addIdleTail2Rotation(builder);
        addIdleTail3Rotation(builder);
        addIdleTailTipRotation(builder);
        return builder.m_232282_();
    }

    private static AnimationDefinition createWalk() {
        // The walk clip is a separate, shorter cycle. Its 1.2F length has no relation to the idle
        // 4.0F.
        AnimationDefinition.Builder builder = AnimationDefinition.Builder.m_232275_(1.2F);
        builder.m_232274_();
        addWalkRootRotation(builder);
        addWalkRootPosition(builder);
        addWalkBodyRotation(builder);
        addWalkBodyPosition(builder);
        addWalkChestRotation(builder);
        addWalkNeckRotation(builder);
        addWalkHeadRotation(builder);
        addWalkJawRotation(builder);
        addWalkEarLRotation(builder);
        addWalkHornLRotation(builder);
        addWalkManeLRotation(builder);
        addWalkFrontLegLRotation(builder);
        addWalkFrontShinLRotation(builder);
        addWalkFrontPawLRotation(builder);
        addWalkFrontToeLM1Rotation(builder);
        addWalkFrontToeL0Rotation(builder);
        addWalkFrontToeLP1Rotation(builder);
        addWalkHindLegLRotation(builder);
        addWalkHindShinLRotation(builder);
        addWalkHindPawLRotation(builder);
        addWalkEarRRotation(builder);
        addWalkHornRRotation(builder);
        addWalkManeRRotation(builder);
        addWalkFrontLegRRotation(builder);
        addWalkFrontShinRRotation(builder);
        addWalkFrontPawRRotation(builder);
        addWalkFrontToeRM1Rotation(builder);
        addWalkFrontToeR0Rotation(builder);
        addWalkFrontToeRP1Rotation(builder);
        addWalkHindLegRRotation(builder);
        addWalkHindShinRRotation(builder);
        addWalkHindPawRRotation(builder);
        addWalkTail1Rotation(builder);
        addWalkTail2Rotation(builder);
        addWalkTail3Rotation(builder);
        addWalkTailTipRotation(builder);
        return builder.m_232282_();
    }

    private static AnimationDefinition createRun() {
        // The run clip uses its own 0.7F length, independent of the idle and walk lengths.
        AnimationDefinition.Builder builder = AnimationDefinition.Builder.m_232275_(0.7F);
        builder.m_232274_();
        addRunRootRotation(builder);
        addRunRootPosition(builder);
        addRunBodyRotation(builder);
        addRunBodyPosition(builder);
        addRunChestRotation(builder);
        addRunNeckRotation(builder);
        addRunHeadRotation(builder);
        addRunJawRotation(builder);
        addRunEarLRotation(builder);
        addRunHornLRotation(builder);
        addRunManeLRotation(builder);
        addRunFrontLegLRotation(builder);
        addRunFrontShinLRotation(builder);
        addRunFrontPawLRotation(builder);
        addRunFrontToeLM1Rotation(builder);
        addRunFrontToeL0Rotation(builder);
        addRunFrontToeLP1Rotation(builder);
        addRunHindLegLRotation(builder);
        addRunHindShinLRotation(builder);
        addRunHindPawLRotation(builder);
        addRunEarRRotation(builder);
        addRunHornRRotation(builder);
        addRunManeRRotation(builder);
        addRunFrontLegRRotation(builder);
        addRunFrontShinRRotation(builder);
        addRunFrontPawRRotation(builder);
        addRunFrontToeRM1Rotation(builder);
        addRunFrontToeR0Rotation(builder);
        addRunFrontToeRP1Rotation(builder);
        addRunHindLegRRotation(builder);
        addRunHindShinRRotation(builder);
        addRunHindPawRRotation(builder);
        addRunTail1Rotation(builder);
        addRunTail2Rotation(builder);
        addRunTail3Rotation(builder);
        addRunTailTipRotation(builder);
        return builder.m_232282_();
    }

    private static void addIdleRootRotation(AnimationDefinition.Builder builder) {
        // A rotation channel with equal zero keys at 0.0 and 4.0 holds this part at zero rotation
        // for the whole idle cycle.
        builder.m_232279_("root", new AnimationChannel(AnimationChannel.Targets.f_232251_, new Keyframe[]{new Keyframe(0.0F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(4.0F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_)}));
    }

    private static void addIdleRootPosition(AnimationDefinition.Builder builder) {
        // The root sits at a y baseline of 0.08 and makes two bumps. There is a small one at 1.0
        // (0.16909). The larger one peaks at 3.0 (0.35388) and is symmetric around it: 0.2972 at
        // both 2.58333 and 3.41667. Both ends stay at 0.08, so the cycle closes without a jump.
        builder.m_232279_("root", new AnimationChannel(AnimationChannel.Targets.f_232250_, new Keyframe[]{new Keyframe(0.0F, KeyframeAnimations.m_253126_(0.0F, 0.08F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.0F, KeyframeAnimations.m_253126_(0.0F, 0.16909F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.0F, KeyframeAnimations.m_253126_(0.0F, 0.08F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.58333F, KeyframeAnimations.m_253126_(0.0F, 0.2972F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(3.0F, KeyframeAnimations.m_253126_(0.0F, 0.35388F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(3.41667F, KeyframeAnimations.m_253126_(0.0F, 0.2972F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(4.0F, KeyframeAnimations.m_253126_(0.0F, 0.08F, 0.0F), AnimationChannel.Interpolations.f_232229_)}));
    }

    private static void addIdleBodyRotation(AnimationDefinition.Builder builder) {
        builder.m_232279_("body", new AnimationChannel(AnimationChannel.Targets.f_232251_, new Keyframe[]{new Keyframe(0.0F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(4.0F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_)}));
    }

    private static void addIdleBodyPosition(AnimationDefinition.Builder builder) {
        // Body y follows 0.32 * sin(2*pi*t/4) sampled at each key time. For example, at t = 1.5
        // this gives 0.32 * 0.7071 = 0.22627. At t = 2.83333 it gives 0.32 * -0.9659 = -0.3091. If
        // you change the amplitude, rescale every middle key.
        builder.m_232279_("body", new AnimationChannel(AnimationChannel.Targets.f_232250_, new Keyframe[]{new Keyframe(0.0F, KeyframeAnimations.m_253126_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.58333F, KeyframeAnimations.m_253126_(0.0F, 0.25387F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.0F, KeyframeAnimations.m_253126_(0.0F, 0.32F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.5F, KeyframeAnimations.m_253126_(0.0F, 0.22627F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.41667F, KeyframeAnimations.m_253126_(0.0F, -0.1948F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.83333F, KeyframeAnimations.m_253126_(0.0F, -0.3091F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(3.33333F, KeyframeAnimations.m_253126_(0.0F, -0.27713F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(4.0F, KeyframeAnimations.m_253126_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_)}));
    }

    private static void addIdleChestRotation(AnimationDefinition.Builder builder) {
        builder.m_232279_("chest", new AnimationChannel(AnimationChannel.Targets.f_232251_, new Keyframe[]{new Keyframe(0.0F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(4.0F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_)}));
    }

    private static void addIdleChestScale(AnimationDefinition.Builder builder) {
        // Chest scale uses the same sine as the body. x and z are always equal and follow 1 +
        // 0.012 * sin. y follows 1 + 0.018 * sin, so it swings 1.5 times as far. At t = 1.0 this
        // gives x/z 1.012 and y 1.018. At t = 2.83333 it gives 0.98841 and 0.98261.
        builder.m_232279_("chest", new AnimationChannel(AnimationChannel.Targets.f_232252_, new Keyframe[]{new Keyframe(0.0F, KeyframeAnimations.m_253004_(1.0D, 1.0D, 1.0D), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.58333F, KeyframeAnimations.m_253004_(1.0095200538635254D, 1.0142799615859985D, 1.0095200538635254D), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.0F, KeyframeAnimations.m_253004_(1.0119999647140503D, 1.0180000066757202D, 1.0119999647140503D), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.5F, KeyframeAnimations.m_253004_(1.008489966392517D, 1.0127300024032593D, 1.008489966392517D), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.41667F, KeyframeAnimations.m_253004_(0.9926900267601013D, 0.9890400171279907D, 0.9926900267601013D), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.83333F, KeyframeAnimations.m_253004_(0.9884099960327148D, 0.9826099872589111D, 0.9884099960327148D), AnimationChannel.Interpolations.f_232229_), new Keyframe(3.33333F, KeyframeAnimations.m_253004_(0.9896100163459778D, 0.9844099879264832D, 0.9896100163459778D), AnimationChannel.Interpolations.f_232229_), new Keyframe(4.0F, KeyframeAnimations.m_253004_(1.0D, 1.0D, 1.0D), AnimationChannel.Interpolations.f_232229_)}));
    }

    private static void addIdleNeckRotation(AnimationDefinition.Builder builder) {
        // Neck pitch is 0.75 * sin(2*pi*t/4). For example, -0.72444 at 2.83333 is 0.75 * -0.9659.
        // It shares its phase with the body and chest.
        builder.m_232279_("neck", new AnimationChannel(AnimationChannel.Targets.f_232251_, new Keyframe[]{new Keyframe(0.0F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.0F, KeyframeAnimations.m_253186_(0.75F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.83333F, KeyframeAnimations.m_253186_(-0.72444F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(4.0F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_)}));
    }

    private static void addIdleHeadRotation(AnimationDefinition.Builder builder) {
        // Every head key is the 1.0 pose (-0.5, -2.1, 0.7) multiplied by the same sine factor.
        // That factor is 0.7071 at 1.5, -0.9659 at 2.83333 and -0.866 at 3.33333. The three axes
        // therefore stay in proportion, so edit them together.
        builder.m_232279_("head", new AnimationChannel(AnimationChannel.Targets.f_232251_, new Keyframe[]{new Keyframe(0.0F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.0F, KeyframeAnimations.m_253186_(-0.5F, -2.1F, 0.7F), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.5F, KeyframeAnimations.m_253186_(-0.35355F, -1.48492F, 0.49497F), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.83333F, KeyframeAnimations.m_253186_(0.48296F, 2.02844F, -0.67615F), AnimationChannel.Interpolations.f_232229_), new Keyframe(3.33333F, KeyframeAnimations.m_253186_(0.43301F, 1.81866F, -0.60622F), AnimationChannel.Interpolations.f_232229_), new Keyframe(4.0F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_)}));
    }

    private static void addIdleJawRotation(AnimationDefinition.Builder builder) {
        // The jaw rests at 0.65, not 0, at both ends of the cycle. It opens to 1.18126 at 1.16667
        // and closes to 0.1 at 3.0.
        builder.m_232279_("jaw", new AnimationChannel(AnimationChannel.Targets.f_232251_, new Keyframe[]{new Keyframe(0.0F, KeyframeAnimations.m_253186_(0.65F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.16667F, KeyframeAnimations.m_253186_(1.18126F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(3.0F, KeyframeAnimations.m_253186_(0.1F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(4.0F, KeyframeAnimations.m_253186_(0.65F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_)}));
    }

    private static void addIdleEarLRotation(AnimationDefinition.Builder builder) {
        // The left ear drifts slowly except for a twitch between 1.5 and 2.16667. During the
        // twitch, keys are 0.08333 apart: the ear peaks at 5.8742 at 1.75 and overshoots to
        // -2.84902 at 1.91667. Spreading these keys out would slow the twitch into a sway.
        builder.m_232279_("ear_l", new AnimationChannel(AnimationChannel.Targets.f_232251_, new Keyframe[]{new Keyframe(0.0F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.83333F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 1.06252F), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.5F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.77782F), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.58333F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 2.09346F), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.66667F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 5.49767F), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.75F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 5.8742F), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.83333F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.89026F), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.91667F, KeyframeAnimations.m_253186_(0.0F, 0.0F, -2.84902F), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.08333F, KeyframeAnimations.m_253186_(0.0F, 0.0F, -0.40915F), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.16667F, KeyframeAnimations.m_253186_(0.0F, 0.0F, -0.28471F), AnimationChannel.Interpolations.f_232229_), new Keyframe(3.08333F, KeyframeAnimations.m_253186_(0.0F, 0.0F, -1.09059F), AnimationChannel.Interpolations.f_232229_), new Keyframe(4.0F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_)}));
    }

    private static void addIdleHornLRotation(AnimationDefinition.Builder builder) {
        builder.m_232279_("horn_l", new AnimationChannel(AnimationChannel.Targets.f_232251_, new Keyframe[]{new Keyframe(0.0F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(4.0F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_)}));
    }

    private static void addIdleManeLRotation(AnimationDefinition.Builder builder) {
        // The x value 0.32507 at the first and last keys is a resting offset, not zero. Mane z
        // swings to +1.15911 at 1.16667 and to -1.15911 at 2.83333, mirrored around the rest pose.
        builder.m_232279_("mane_l", new AnimationChannel(AnimationChannel.Targets.f_232251_, new Keyframe[]{new Keyframe(0.0F, KeyframeAnimations.m_253186_(0.32507F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.16667F, KeyframeAnimations.m_253186_(-1.0992F, 0.0F, 1.15911F), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.83333F, KeyframeAnimations.m_253186_(0.93092F, 0.0F, -1.15911F), AnimationChannel.Interpolations.f_232229_), new Keyframe(4.0F, KeyframeAnimations.m_253186_(0.32507F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_)}));
    }

    private static void addIdleFrontLegLRotation(AnimationDefinition.Builder builder) {
        // The front legs, shins, paws and toes hold at zero through the whole idle clip. Only the
        // head, neck, torso, ear and mane parts move.
        builder.m_232279_("front_leg_l", new AnimationChannel(AnimationChannel.Targets.f_232251_, new Keyframe[]{new Keyframe(0.0F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(4.0F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_)}));
    }

    private static void addIdleFrontShinLRotation(AnimationDefinition.Builder builder) {
        builder.m_232279_("front_shin_l", new AnimationChannel(AnimationChannel.Targets.f_232251_, new Keyframe[]{new Keyframe(0.0F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(4.0F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_)}));
    }

    private static void addIdleFrontPawLRotation(AnimationDefinition.Builder builder) {
        builder.m_232279_("front_paw_l", new AnimationChannel(AnimationChannel.Targets.f_232251_, new Keyframe[]{new Keyframe(0.0F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(4.0F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_)}));
    }

    private static void addIdleFrontToeLM1Rotation(AnimationDefinition.Builder builder) {
        builder.m_232279_("front_toe_l_m1", new AnimationChannel(AnimationChannel.Targets.f_232251_, new Keyframe[]{new Keyframe(0.0F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(4.0F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_)}));
    }

}
