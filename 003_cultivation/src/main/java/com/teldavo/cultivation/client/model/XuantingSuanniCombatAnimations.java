package com.teldavo.cultivation.client.model;

import net.minecraft.client.animation.AnimationChannel;
import net.minecraft.client.animation.AnimationDefinition;
import net.minecraft.client.animation.Keyframe;
import net.minecraft.client.animation.KeyframeAnimations;

/**
 * Holds the combat animations as fixed definitions. Each constant is built once, when the class is
 * first loaded, and is then shared by every use.
 */
public final class XuantingSuanniCombatAnimations {

    /**
     * The static fields are set in order from the create methods. Those methods read no static
     * field, so reordering these declarations cannot leave one of them reading a field that is
     * still null.
     */
    public static final AnimationDefinition ROAR = createRoar();

    public static final AnimationDefinition RIVING_PEAK = createRivingPeak();

    public static final AnimationDefinition THUNDER_CALL = createThunderCall();

    public static final AnimationDefinition DEATH = createDeath();

    /**
     * Only static constants and static helpers live here, so there is nothing to construct.
     */
    private XuantingSuanniCombatAnimations() {
    }

    /**
     * Builds the 2.8-second roar. It adds one or two channels per part to a single builder and
     * then builds the definition once.
     */
    private static AnimationDefinition createRoar() {

        // Every roar channel shown starts at 0.0 and ends at exactly 2.8. If this length changes,
        // the final keyframe time of each channel has to change with it, or the closing pose falls
        // outside the animation.
        AnimationDefinition.Builder builder = AnimationDefinition.Builder.m_232275_(2.8F);

        addRoarRootRotation(builder);

        addRoarRootPosition(builder);

        addRoarBodyRotation(builder);

        addRoarBodyPosition(builder);

        addRoarChestRotation(builder);

        // This is one of only two animations that scale the chest. Its keyframe times match those
        // of the chest rotation, so the swelling and the tilt stay in step.
        addRoarChestScale(builder);

        addRoarNeckRotation(builder);

        addRoarHeadRotation(builder);

        addRoarJawRotation(builder);

        addRoarEarLRotation(builder);

        addRoarHornLRotation(builder);

        addRoarManeLRotation(builder);

        addRoarFrontLegLRotation(builder);

        addRoarFrontShinLRotation(builder);

        addRoarFrontPawLRotation(builder);

        addRoarFrontToeLM1Rotation(builder);

        addRoarFrontToeL0Rotation(builder);

        addRoarFrontToeLP1Rotation(builder);

        addRoarHindLegLRotation(builder);

        addRoarHindShinLRotation(builder);

        addRoarHindPawLRotation(builder);

        addRoarEarRRotation(builder);

        addRoarHornRRotation(builder);

        addRoarManeRRotation(builder);

        addRoarFrontLegRRotation(builder);

        addRoarFrontShinRRotation(builder);

        addRoarFrontPawRRotation(builder);

        addRoarFrontToeRM1Rotation(builder);

        addRoarFrontToeR0Rotation(builder);

        addRoarFrontToeRP1Rotation(builder);

        addRoarHindLegRRotation(builder);

        addRoarHindShinRRotation(builder);

        addRoarHindPawRRotation(builder);

        addRoarTail1Rotation(builder);

        addRoarTail2Rotation(builder);

        addRoarTail3Rotation(builder);

        addRoarTailTipRotation(builder);

        return builder.m_232282_();
    }

    /**
     * Builds the shorter 1.3-second strike. Unlike roar and thunder call, it adds no chest scale
     * channel.
     */
    private static AnimationDefinition createRivingPeak() {

        // Each channel added below must keep its keyframe times within 0.0 to 1.3 to fit this
        // length.
        AnimationDefinition.Builder builder = AnimationDefinition.Builder.m_232275_(1.3F);

        addRivingPeakRootRotation(builder);

        addRivingPeakRootPosition(builder);

        addRivingPeakBodyRotation(builder);

        addRivingPeakBodyPosition(builder);

        addRivingPeakChestRotation(builder);

        addRivingPeakNeckRotation(builder);

        addRivingPeakHeadRotation(builder);

        addRivingPeakJawRotation(builder);

        addRivingPeakEarLRotation(builder);

        addRivingPeakHornLRotation(builder);

        addRivingPeakManeLRotation(builder);

        addRivingPeakFrontLegLRotation(builder);

        addRivingPeakFrontShinLRotation(builder);

        addRivingPeakFrontPawLRotation(builder);

        addRivingPeakFrontToeLM1Rotation(builder);

        addRivingPeakFrontToeL0Rotation(builder);

        addRivingPeakFrontToeLP1Rotation(builder);

        addRivingPeakHindLegLRotation(builder);

        addRivingPeakHindShinLRotation(builder);

        addRivingPeakHindPawLRotation(builder);

        addRivingPeakEarRRotation(builder);

        addRivingPeakHornRRotation(builder);

        addRivingPeakManeRRotation(builder);

        addRivingPeakFrontLegRRotation(builder);

        addRivingPeakFrontShinRRotation(builder);

        addRivingPeakFrontPawRRotation(builder);

        addRivingPeakFrontToeRM1Rotation(builder);

        addRivingPeakFrontToeR0Rotation(builder);

        addRivingPeakFrontToeRP1Rotation(builder);

        addRivingPeakHindLegRRotation(builder);

        addRivingPeakHindShinRRotation(builder);

        addRivingPeakHindPawRRotation(builder);

        addRivingPeakTail1Rotation(builder);

        addRivingPeakTail2Rotation(builder);

        addRivingPeakTail3Rotation(builder);

        addRivingPeakTailTipRotation(builder);

        return builder.m_232282_();
    }

    /**
     * At 3.0 seconds this is the longest of the four definitions. It has the same set of channels
     * as roar, including the chest scale.
     */
    private static AnimationDefinition createThunderCall() {

        AnimationDefinition.Builder builder = AnimationDefinition.Builder.m_232275_(3.0F);

        addThunderCallRootRotation(builder);

        addThunderCallRootPosition(builder);

        addThunderCallBodyRotation(builder);

        addThunderCallBodyPosition(builder);

        addThunderCallChestRotation(builder);

        // Thunder call and roar are the only two definitions that scale the chest.
        addThunderCallChestScale(builder);

        addThunderCallNeckRotation(builder);

        addThunderCallHeadRotation(builder);

        addThunderCallJawRotation(builder);

        addThunderCallEarLRotation(builder);

        addThunderCallHornLRotation(builder);

        addThunderCallManeLRotation(builder);

        addThunderCallFrontLegLRotation(builder);

        addThunderCallFrontShinLRotation(builder);

        addThunderCallFrontPawLRotation(builder);

        addThunderCallFrontToeLM1Rotation(builder);

        addThunderCallFrontToeL0Rotation(builder);

        addThunderCallFrontToeLP1Rotation(builder);

        addThunderCallHindLegLRotation(builder);

        addThunderCallHindShinLRotation(builder);

        addThunderCallHindPawLRotation(builder);

        addThunderCallEarRRotation(builder);

        addThunderCallHornRRotation(builder);

        addThunderCallManeRRotation(builder);

        addThunderCallFrontLegRRotation(builder);

        addThunderCallFrontShinRRotation(builder);

        addThunderCallFrontPawRRotation(builder);

        addThunderCallFrontToeRM1Rotation(builder);

        addThunderCallFrontToeR0Rotation(builder);

        addThunderCallFrontToeRP1Rotation(builder);

        addThunderCallHindLegRRotation(builder);

        addThunderCallHindShinRRotation(builder);

        addThunderCallHindPawRRotation(builder);

        addThunderCallTail1Rotation(builder);

        addThunderCallTail2Rotation(builder);

        addThunderCallTail3Rotation(builder);

        addThunderCallTailTipRotation(builder);

        return builder.m_232282_();
    }

    /**
     * The death animation adds no body position channel and no chest scale channel, so those parts
     * are driven only by their rotation channels here.
     */
    private static AnimationDefinition createDeath() {

        // Every death channel must end by 2.0 seconds.
        AnimationDefinition.Builder builder = AnimationDefinition.Builder.m_232275_(2.0F);

        addDeathRootRotation(builder);

        addDeathRootPosition(builder);

        addDeathBodyRotation(builder);

        addDeathChestRotation(builder);

        addDeathNeckRotation(builder);

        addDeathHeadRotation(builder);

        addDeathJawRotation(builder);

        addDeathEarLRotation(builder);

        addDeathHornLRotation(builder);

        addDeathManeLRotation(builder);

        addDeathFrontLegLRotation(builder);

        addDeathFrontShinLRotation(builder);

        addDeathFrontPawLRotation(builder);

        addDeathFrontToeLM1Rotation(builder);

        addDeathFrontToeL0Rotation(builder);

        addDeathFrontToeLP1Rotation(builder);

        addDeathHindLegLRotation(builder);

        addDeathHindShinLRotation(builder);

        addDeathHindPawLRotation(builder);

        addDeathEarRRotation(builder);

        addDeathHornRRotation(builder);

        addDeathManeRRotation(builder);

        addDeathFrontLegRRotation(builder);

        addDeathFrontShinRRotation(builder);

        addDeathFrontPawRRotation(builder);

        addDeathFrontToeRM1Rotation(builder);

        addDeathFrontToeR0Rotation(builder);

        addDeathFrontToeRP1Rotation(builder);

        addDeathHindLegRRotation(builder);

        addDeathHindShinRRotation(builder);

        addDeathHindPawRRotation(builder);

        addDeathTail1Rotation(builder);

        addDeathTail2Rotation(builder);

        addDeathTail3Rotation(builder);

        addDeathTailTipRotation(builder);

        return builder.m_232282_();
    }

    /**
     * The first and last keyframes are identical and nothing else is keyed in between. Root
     * rotation therefore stays at zero for the whole 2.8 seconds, but the part still has an
     * explicit rotation channel.
     */
    private static void addRoarRootRotation(AnimationDefinition.Builder builder) {
        builder.m_232279_("root",
                new AnimationChannel(AnimationChannel.Targets.f_232251_,
                        new Keyframe[]{
                                new Keyframe(0.0F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(2.8F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_)
                        }));
    }

    /**
     * The animation starts and ends at a raise of 0.08, not 0, so the end pose matches the start.
     * Keyframes are packed at 0.05-second steps around the 0.45 s peak of 1.80756. The values
     * 1.30587 at 0.9 s and 1.30851 at 1.7 s give a near-flat hold in between, before the fall back
     * to 0.08.
     */
    private static void addRoarRootPosition(AnimationDefinition.Builder builder) {
        builder.m_232279_("root",
                new AnimationChannel(AnimationChannel.Targets.f_232250_,
                        new Keyframe[]{
                                new Keyframe(0.0F, KeyframeAnimations.m_253126_(0.0F, 0.08000F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(0.05F, KeyframeAnimations.m_253126_(0.0F, 0.14337F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(0.1F, KeyframeAnimations.m_253126_(0.0F, 0.31174F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(0.35F, KeyframeAnimations.m_253126_(0.0F, 1.60334F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(0.45F, KeyframeAnimations.m_253126_(0.0F, 1.80756F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(0.5F, KeyframeAnimations.m_253126_(0.0F, 1.78005F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(0.55F, KeyframeAnimations.m_253126_(0.0F, 1.65162F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(0.6F, KeyframeAnimations.m_253126_(0.0F, 1.39791F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(0.7F, KeyframeAnimations.m_253126_(0.0F, 0.69658F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(0.8F, KeyframeAnimations.m_253126_(0.0F, 1.11669F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(0.9F, KeyframeAnimations.m_253126_(0.0F, 1.30587F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(1.7F, KeyframeAnimations.m_253126_(0.0F, 1.30851F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(1.8F, KeyframeAnimations.m_253126_(0.0F, 1.21469F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(2.05F, KeyframeAnimations.m_253126_(0.0F, 0.59251F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(2.15F, KeyframeAnimations.m_253126_(0.0F, 0.41805F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(2.8F, KeyframeAnimations.m_253126_(0.0F, 0.08000F, 0.0F), AnimationChannel.Interpolations.f_232229_)
                        }));
    }

    /**
     * The body tilts to -3 at 0.45 s, the same moment the root reaches its peak. It then swings
     * past zero to between 1.5 and 2.06 during the 0.9 to 1.7 s hold. Both ends are zero, so the
     * pose closes where it began.
     */
    private static void addRoarBodyRotation(AnimationDefinition.Builder builder) {
        builder.m_232279_("body",
                new AnimationChannel(AnimationChannel.Targets.f_232251_,
                        new Keyframe[]{
                                new Keyframe(0.0F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(0.45F, KeyframeAnimations.m_253186_(-3.00000F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(0.55F, KeyframeAnimations.m_253186_(-2.68179F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(0.8F, KeyframeAnimations.m_253186_(0.84195F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(0.9F, KeyframeAnimations.m_253186_(1.50000F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(1.7F, KeyframeAnimations.m_253186_(2.05985F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(2.15F, KeyframeAnimations.m_253186_(0.12557F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(2.8F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_)
                        }));
    }

    /**
     * The body sinks to -0.7 at 0.45 s, the same keyframe time at which the root peaks. Retiming
     * one of these channels without the other moves the two extremes apart.
     */
    private static void addRoarBodyPosition(AnimationDefinition.Builder builder) {
        builder.m_232279_("body",
                new AnimationChannel(AnimationChannel.Targets.f_232250_,
                        new Keyframe[]{
                                new Keyframe(0.0F, KeyframeAnimations.m_253126_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(0.1F, KeyframeAnimations.m_253126_(0.0F, -0.08834F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(0.35F, KeyframeAnimations.m_253126_(0.0F, -0.61166F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(0.45F, KeyframeAnimations.m_253126_(0.0F, -0.70000F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(0.55F, KeyframeAnimations.m_253126_(0.0F, -0.63005F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(0.8F, KeyframeAnimations.m_253126_(0.0F, 0.11208F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(0.9F, KeyframeAnimations.m_253126_(0.0F, 0.25000F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(1.7F, KeyframeAnimations.m_253126_(0.0F, 0.38063F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(2.15F, KeyframeAnimations.m_253126_(0.0F, 0.00220F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(2.8F, KeyframeAnimations.m_253126_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_)
                        }));
    }

    /**
     * The chest stays close to level until 0.55 s and reaches -5 at 0.9 s, the same time the body
     * hold begins. These six keyframe times are shared with the chest scale channel below.
     */
    private static void addRoarChestRotation(AnimationDefinition.Builder builder) {
        builder.m_232279_("chest",
                new AnimationChannel(AnimationChannel.Targets.f_232251_,
                        new Keyframe[]{
                                new Keyframe(0.0F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(0.55F, KeyframeAnimations.m_253186_(-0.21484F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(0.8F, KeyframeAnimations.m_253186_(-4.21875F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(0.9F, KeyframeAnimations.m_253186_(-5.00000F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(1.75F, KeyframeAnimations.m_253186_(-4.89500F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(2.15F, KeyframeAnimations.m_253186_(-1.35500F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(2.8F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_)
                        }));
    }

    /**
     * The scale starts and ends at 1.0, so the chest returns to its modelled size. X and Z always
     * carry the same value, and Y always grows more: at 0.9 s it is 1.025 across and 1.035 tall.
     * The long doubles are float values widened to double. For example, 1.0249999761581421 is the
     * nearest float to 1.025, so writing 1.025F would give the same number.
     */
    private static void addRoarChestScale(AnimationDefinition.Builder builder) {
        builder.m_232279_("chest",
                new AnimationChannel(AnimationChannel.Targets.f_232252_,
                        new Keyframe[]{
                                new Keyframe(0.0F, KeyframeAnimations.m_253004_(1.0D, 1.0D, 1.0D), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(0.55F, KeyframeAnimations.m_253004_(1.0010700225830078D, 1.0015000104904175D, 1.0010700225830078D), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(0.8F, KeyframeAnimations.m_253004_(1.0210900306701660D, 1.0295300483703613D, 1.0210900306701660D), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(0.9F, KeyframeAnimations.m_253004_(1.0249999761581421D, 1.0349999666213989D, 1.0249999761581421D), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(1.75F, KeyframeAnimations.m_253004_(1.0244799852371216D, 1.0342600345611572D, 1.0244799852371216D), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(2.15F, KeyframeAnimations.m_253004_(1.0067700147628784D, 1.0094799995422363D, 1.0067700147628784D), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(2.8F, KeyframeAnimations.m_253004_(1.0D, 1.0D, 1.0D), AnimationChannel.Interpolations.f_232229_)
                        }));
    }

    /**
     * The neck tips forward to a peak of 4.91 at 0.5 s, crosses zero between 0.6 and 0.75 s, then
     * settles back to between -6.98 and -8.43 for the hold. It returns to zero at 2.8 s.
     */
    private static void addRoarNeckRotation(AnimationDefinition.Builder builder) {
        builder.m_232279_("neck",
                new AnimationChannel(AnimationChannel.Targets.f_232251_,
                        new Keyframe[]{
                                new Keyframe(0.0F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(0.1F, KeyframeAnimations.m_253186_(0.63100F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(0.35F, KeyframeAnimations.m_253186_(4.36900F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(0.5F, KeyframeAnimations.m_253186_(4.91427F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(0.6F, KeyframeAnimations.m_253186_(2.78935F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(0.75F, KeyframeAnimations.m_253186_(-3.68779F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(0.85F, KeyframeAnimations.m_253186_(-6.98458F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(1.7F, KeyframeAnimations.m_253186_(-8.43308F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(1.8F, KeyframeAnimations.m_253186_(-7.71198F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(2.05F, KeyframeAnimations.m_253186_(-2.79145F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(2.15F, KeyframeAnimations.m_253186_(-1.56428F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                                new Keyframe(2.8F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_)
                        }));
    }

}
