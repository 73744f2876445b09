package com.teldavo.cultivation.client.model;

import net.minecraft.client.animation.AnimationChannel;
import net.minecraft.client.animation.AnimationDefinition;
import net.minecraft.client.animation.Keyframe;
import net.minecraft.client.animation.KeyframeAnimations;

public final class XuanyuanLongguiCastMountainSealAnimations {
    /**
     * Built once when the class is initialised. Every caller gets the same definition instance, so
     * nothing should change it after construction.
     */
    public static final AnimationDefinition CAST_MOUNTAIN_SEAL = createCastMountainSeal();

    /**
     * Only a holder for the static definition; it is never instantiated.
     */
    private XuanyuanLongguiCastMountainSealAnimations() {
    }

    /**
     * Each add method below attaches its own part's channel to the shared builder. The builder is
     * turned into the definition only after the last one, so none may keep or build it on its own.
     */
    private static AnimationDefinition createCastMountainSeal() {
        // The 4.0F matches the time of the last body keyframe at 4.0. Change both together, or the
        // final resting span will be cut off or padded.
        AnimationDefinition.Builder builder = AnimationDefinition.Builder.m_232275_(4.0F);

        // 把所有部位拼起来：身体本体变化、身体位置、颈部姿态和位置、头部主姿态、头部附属部位、尾部分节动作。
        addCastMountainSealBodyRotation(builder);
        // The body rotation call above and this position call both target the body. Their
        // keyframes must agree in timing so the press and the return line up.
        addCastMountainSealBodyPosition(builder);
        addCastMountainSealNeckRotation(builder);
        addCastMountainSealNeckPosition(builder);
        // The neck calls above and this head call stack down the chain. If their timings drift
        // apart, the head will lead or lag the press.
        addCastMountainSealHeadRotation(builder);
        addCastMountainSealJawRotation(builder);
        addCastMountainSealWhiskerLRotation(builder);
        addCastMountainSealWhiskerRRotation(builder);
        // The tail segments are added from base to tip, one call each. A segment whose call is
        // removed simply stays unanimated for the whole 4.0.
        addCastMountainSealTail1Rotation(builder);
        addCastMountainSealTail2Rotation(builder);
        addCastMountainSealTail3Rotation(builder);
        addCastMountainSealTailTipRotation(builder);

        // Called last so the definition carries every channel added above.
        return builder.m_232282_();
    }

    /**
     * Drives only the first component of the "body" rotation; the other two stay 0 in every
     * keyframe. The curve: a first dip to -0.77 at 0.5, a deeper press to -2.2 at 1.1, a hold at
     * -2.2 through 1.4, a rebound to -0.99 at 1.7, a slow drift to -0.88 by 2.1, then a long ease
     * back to 0 at 3.4. From 3.4 to 4.0 it stays at 0, so the part ends on its rest pose.
     */
    private static void addCastMountainSealBodyRotation(AnimationDefinition.Builder builder) {
        // 身体整体前倾/回正。这个动画是一次性扣印：蓄力、下压、停顿、回正。
        builder.m_232279_("body", new AnimationChannel(AnimationChannel.Targets.f_232251_,
                new Keyframe[]{
                        new Keyframe(0.0F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F),
                                AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.05F, KeyframeAnimations.m_253186_(-0.02156F, 0.0F, 0.0F),
                                AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.1F, KeyframeAnimations.m_253186_(-0.08008F, 0.0F, 0.0F),
                                AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.15F, KeyframeAnimations.m_253186_(-0.16632F, 0.0F, 0.0F),
                                AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.2F, KeyframeAnimations.m_253186_(-0.27104F, 0.0F, 0.0F),
                                AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.25F, KeyframeAnimations.m_253186_(-0.385F, 0.0F, 0.0F),
                                AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.3F, KeyframeAnimations.m_253186_(-0.49896F, 0.0F, 0.0F),
                                AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.35F, KeyframeAnimations.m_253186_(-0.60368F, 0.0F, 0.0F),
                                AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.4F, KeyframeAnimations.m_253186_(-0.68992F, 0.0F, 0.0F),
                                AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.45F, KeyframeAnimations.m_253186_(-0.74844F, 0.0F, 0.0F),
                                AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.5F, KeyframeAnimations.m_253186_(-0.77F, 0.0F, 0.0F),
                                AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.55F, KeyframeAnimations.m_253186_(-0.79814F, 0.0F, 0.0F),
                                AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.6F, KeyframeAnimations.m_253186_(-0.87593F, 0.0F, 0.0F),
                                AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.65F, KeyframeAnimations.m_253186_(-0.99344F, 0.0F, 0.0F),
                                AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.7F, KeyframeAnimations.m_253186_(-1.14074F, 0.0F, 0.0F),
                                AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.75F, KeyframeAnimations.m_253186_(-1.30791F, 0.0F, 0.0F),
                                AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.8F, KeyframeAnimations.m_253186_(-1.485F, 0.0F, 0.0F),
                                AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.85F, KeyframeAnimations.m_253186_(-1.6621F, 0.0F, 0.0F),
                                AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.9F, KeyframeAnimations.m_253186_(-1.82926F, 0.0F, 0.0F),
                                AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.95F, KeyframeAnimations.m_253186_(-1.97656F, 0.0F, 0.0F),
                                AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.0f, KeyframeAnimations.m_253186_(-2.09407F, 0.0F, 0.0F),
                                AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.05f, KeyframeAnimations.m_253186_(-2.17186F, 0.0F, 0.0F),
                                AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.1f, KeyframeAnimations.m_253186_(-2.2F, 0.0F, 0.0F),
                                AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.15f, KeyframeAnimations.m_253186_(-2.2F, 0.0F, 0.0F),
                                AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.2f, KeyframeAnimations.m_253186_(-2.2F, 0.0F, 0.0F),
                                AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.25f, KeyframeAnimations.m_253186_(-2.2F, 0.0F, 0.0F),
                                AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.3f, KeyframeAnimations.m_253186_(-2.2F, 0.0F, 0.0F),
                                AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.35f, KeyframeAnimations.m_253186_(-2.2F, 0.0F, 0.0F),
                                AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.4f, KeyframeAnimations.m_253186_(-2.2F, 0.0F, 0.0F),
                                AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.45f, KeyframeAnimations.m_253186_(-2.11037F, 0.0F, 0.0F),
                                AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.5f, KeyframeAnimations.m_253186_(-1.8863F, 0.0F, 0.0F),
                                AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.55f, KeyframeAnimations.m_253186_(-1.595F, 0.0F, 0.0F),
                                AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.6f, KeyframeAnimations.m_253186_(-1.3037F, 0.0F, 0.0F),
                                AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.65f, KeyframeAnimations.m_253186_(-1.07963F, 0.0F, 0.0F),
                                AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.7f, KeyframeAnimations.m_253186_(-0.99F, 0.0F, 0.0F),
                                AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.75f, KeyframeAnimations.m_253186_(-0.98527F, 0.0F, 0.0F),
                                AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.8f, KeyframeAnimations.m_253186_(-0.97281F, 0.0F, 0.0F),
                                AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.85f, KeyframeAnimations.m_253186_(-0.9552F, 0.0F, 0.0F),
                                AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.9f, KeyframeAnimations.m_253186_(-0.935F, 0.0F, 0.0F),
                                AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.95f, KeyframeAnimations.m_253186_(-0.9148F, 0.0F, 0.0F),
                                AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.0f, KeyframeAnimations.m_253186_(-0.89719F, 0.0F, 0.0F),
                                AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.05f, KeyframeAnimations.m_253186_(-0.88473F, 0.0F, 0.0F),
                                AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.1f, KeyframeAnimations.m_253186_(-0.88F, 0.0F, 0.0F),
                                AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.15f, KeyframeAnimations.m_253186_(-0.87619F, 0.0F, 0.0F),
                                AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.2f, KeyframeAnimations.m_253186_(-0.86518F, 0.0F, 0.0F),
                                AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.25f, KeyframeAnimations.m_253186_(-0.84756F, 0.0F, 0.0F),
                                AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.3f, KeyframeAnimations.m_253186_(-0.82392F, 0.0F, 0.0F),
                                AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.35f, KeyframeAnimations.m_253186_(-0.79488F, 0.0F, 0.0F),
                                AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.4f, KeyframeAnimations.m_253186_(-0.76104F, 0.0F, 0.0F),
                                AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.45f, KeyframeAnimations.m_253186_(-0.72299F, 0.0F, 0.0F),
                                AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.5f, KeyframeAnimations.m_253186_(-0.68133F, 0.0F, 0.0F),
                                AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.55f, KeyframeAnimations.m_253186_(-0.63667F, 0.0F, 0.0F),
                                AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.6f, KeyframeAnimations.m_253186_(-0.5896F, 0.0F, 0.0F),
                                AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.65f, KeyframeAnimations.m_253186_(-0.54074F, 0.0F, 0.0F),
                                AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.7f, KeyframeAnimations.m_253186_(-0.49067F, 0.0F, 0.0F),
                                AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.75f, KeyframeAnimations.m_253186_(-0.44F, 0.0F, 0.0F),
                                AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.8f, KeyframeAnimations.m_253186_(-0.38933F, 0.0F, 0.0F),
                                AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.85f, KeyframeAnimations.m_253186_(-0.33926F, 0.0F, 0.0F),
                                AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.9f, KeyframeAnimations.m_253186_(-0.2904F, 0.0F, 0.0F),
                                AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(2.95f, KeyframeAnimations.m_253186_(-0.24333F, 0.0F, 0.0F),
                                AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(3.0f, KeyframeAnimations.m_253186_(-0.19867F, 0.0F, 0.0F),
                                AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(3.05f, KeyframeAnimations.m_253186_(-0.15701F, 0.0F, 0.0F),
                                AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(3.1f, KeyframeAnimations.m_253186_(-0.11896F, 0.0F, 0.0F),
                                AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(3.15f, KeyframeAnimations.m_253186_(-0.08512F, 0.0F, 0.0F),
                                AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(3.2f, KeyframeAnimations.m_253186_(-0.05608F, 0.0F, 0.0F),
                                AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(3.25f, KeyframeAnimations.m_253186_(-0.03244F, 0.0F, 0.0F),
                                AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(3.3f, KeyframeAnimations.m_253186_(-0.01482F, 0.0F, 0.0F),
                                AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(3.35f, KeyframeAnimations.m_253186_(-0.0038F, 0.0F, 0.0F),
                                AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(3.4f, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F),
                                AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(3.45f, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F),
                                AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(3.5f, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F),
                                AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(3.55f, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F),
                                AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(3.6f, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F),
                                AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(3.65f, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F),
                                AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(3.7f, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F),
                                AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(3.75f, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F),
                                AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(3.8f, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F),
                                AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(3.85f, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F),
                                AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(3.9f, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F),
                                AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(3.95f, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F),
                                AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(4.0f, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F),
                                AnimationChannel.Interpolations.f_232229_)}));
    }

}
