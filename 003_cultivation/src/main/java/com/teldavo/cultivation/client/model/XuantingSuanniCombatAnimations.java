/*
 * Builds four keyframe animations for one multi-part creature model and exposes them as constants:
 * Roar with length 2.8, Riving Peak with 1.3, Thunder Call with 3.0 and Death with 2.0. Each
 * create method makes one AnimationDefinition.Builder with the clip length and calls one private
 * helper per channel in a fixed order. Each helper adds a single channel to that builder: a part
 * name, a target constant and keyframes that all use the interpolation constant f_232229_. Only
 * after every helper has run is m_232282_ called to produce the finished definition. The builder
 * is the only state, and it is local to one create call. Roar, Riving Peak and Thunder Call end
 * every channel on its starting value, while Death ends on a final, held pose.
 */
package com.teldavo.cultivation.client.model;

import net.minecraft.client.animation.AnimationChannel;
import net.minecraft.client.animation.AnimationDefinition;
import net.minecraft.client.animation.Keyframe;
import net.minecraft.client.animation.KeyframeAnimations;

/**
 * Holds only static state: four final definitions and the private helpers that fill them. The
 * class is final and its constructor private, so nothing here subclasses it or creates instances;
 * callers read the four constants directly.
 */
public final class XuantingSuanniCombatAnimations {

    /**
     * Built by createRoar during static initialization of the class. The first use of any constant
     * therefore builds all four clips, in the order the fields are written: ROAR, RIVING_PEAK,
     * THUNDER_CALL, DEATH. None of the create methods reads these fields, so that order carries no
     * hidden dependency and reordering the declarations changes nothing.
     */
    public static final AnimationDefinition ROAR = createRoar();

    /**
     * The shortest clip, 1.3 long. Its keys are packed tightly: most channels are keyed every
     * 0.025 during the strike, and the root position has keys only about 0.008 apart, at 0.38333
     * and 0.39167.
     */
    public static final AnimationDefinition RIVING_PEAK = createRivingPeak();

    /**
     * The longest clip, 3.0 long. Several of its channels take their values from the body
     * rotation's x at 1.3, 2.1 and 2.45. Changing that curve alone leaves the neck, head, ears and
     * legs on the old numbers.
     */
    public static final AnimationDefinition THUNDER_CALL = createThunderCall();

    /**
     * Unlike the other three clips, its channels do not come back to their opening values. The
     * root position finishes at (-2, -7.49312, 1.5) and the body rotation at (-5, 0, 79), so the
     * last frame is a collapsed pose and not the rest pose.
     */
    public static final AnimationDefinition DEATH = createDeath();

    /**
     * Empty and private; the class exists only to hold the static definitions, and no code here
     * calls it.
     */
    private XuantingSuanniCombatAnimations() {
    }

    /**
     * Builds the Roar clip from 37 channels. The length 2.8 given to the builder matches the last
     * key time of every channel added below, so no channel stops early and none runs past the
     * clip. The helpers only add to the builder and return nothing. The definition comes from
     * m_232282_, which runs after all of them, so any new channel has to be added before that
     * final call and should end its keys at 2.8 to stay in step with the rest.
     */
    private static AnimationDefinition createRoar() {

        // The clip length, also the final key time of each Roar helper. Changing it without moving
        // those final keys would leave the clip's end out of line with the channels' ends.
        AnimationDefinition.Builder builder = AnimationDefinition.Builder.m_232275_(2.8F);

        // The root gets two channels under the same part name 'root', one from each target
        // constant: rotation, which stays at zero, and position, added next. Each call to
        // m_232279_ adds one channel, so a part can carry several.
        addRoarRootRotation(builder);

        // Root position is the only Roar channel whose rest value is not zero. It starts and ends
        // at y 0.08, so any edit to the first or last key must keep that value, or the start and
        // end poses will no longer match.
        addRoarRootPosition(builder);

        addRoarBodyRotation(builder);

        // Body position moves against the root on y. While the root rises it sinks, which keeps
        // the torso lower than the root's lift alone would place it.
        addRoarBodyPosition(builder);

        // Chest rotation has to be kept in step with the chest scale added next. The scale values
        // are computed from this channel's x at the same key times, so retiming one without the
        // other breaks that link.
        addRoarChestRotation(builder);

        // Chest scale is one of only two scale channels in the four clips; Thunder Call has the
        // other. Riving Peak and Death build no chest scale at all.
        addRoarChestScale(builder);

        addRoarNeckRotation(builder);

        // The head helper uses the neck's key times exactly, from 0.1 through 2.15, with x as the
        // only moving axis. Editing the neck's timing means editing the head's keys to match.
        addRoarHeadRotation(builder);

        // The jaw keys on the body rotation's times (0.45, 0.55, 0.8, 0.9, 1.7, 2.15) and not on
        // the neck's, and its values are computed from the body's x.
        addRoarJawRotation(builder);

        // The left-side calls run from here to the left hind paw. Each left helper keeps the same
        // key times as its right-side partner, with z signs reversed wherever z is not zero. The x
        // values are shared, so a pitch edit on one side should be repeated on the other.
        addRoarEarLRotation(builder);

        addRoarHornLRotation(builder);

        addRoarManeLRotation(builder);

        // The left foreleg moves at the leg and not at the shin, paw or toes: those six left-front
        // helpers hold zero from start to end in Roar.
        addRoarFrontLegLRotation(builder);

        addRoarFrontShinLRotation(builder);

        addRoarFrontPawLRotation(builder);

        addRoarFrontToeLM1Rotation(builder);

        addRoarFrontToeL0Rotation(builder);

        addRoarFrontToeLP1Rotation(builder);

        addRoarHindLegLRotation(builder);

        addRoarHindShinLRotation(builder);

        addRoarHindPawLRotation(builder);

        // Right-side channels start here, in the same part order as the left block: ear, horn,
        // mane, foreleg, shin, paw, three toes, hind leg, hind shin, hind paw.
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

        // The four tail calls run from the base link to the tip. Their y swings grow deeper and
        // later toward the tip, from -3.60388 at 0.9 on tail_1 to -9.99415 at 1.25 on tail_tip,
        // which makes the swing travel along the tail.
        addRoarTail1Rotation(builder);

        addRoarTail2Rotation(builder);

        addRoarTail3Rotation(builder);

        addRoarTailTipRotation(builder);

        // Runs after all 37 helpers have added their channels; the definition it returns is the
        // value ROAR holds.
        return builder.m_232282_();
    }

    /**
     * Builds the Riving Peak clip from 36 channels: the same parts as Roar, with no chest scale.
     * The left foreleg carries the largest motion, reaching x -59.89673 at 0.275, while
     * front_leg_r never goes beyond x 4.72314. Many early keys in other channels are exact
     * multiples of the body or chest rotation, which the individual helpers spell out.
     */
    private static AnimationDefinition createRivingPeak() {

        // Length 1.3, which must stay equal to the final key time of the 36 channels below; all of
        // them end exactly there.
        AnimationDefinition.Builder builder = AnimationDefinition.Builder.m_232275_(1.3F);

        // The root rotation holds zero while the root position added next carries a hop: up and
        // forward, then down and back.
        addRivingPeakRootRotation(builder);

        addRivingPeakRootPosition(builder);

        // Body rotation drives a twist, y from +6.98795 at 0.275 to -7.20192 at 0.55. Several
        // channels copy its early values: body position, front_leg_r, front_paw_r and both hind
        // legs. Edits here are not carried to them automatically.
        addRivingPeakBodyRotation(builder);

        addRivingPeakBodyPosition(builder);

        // In Riving Peak the chest only rotates; the chest scale call that Roar and Thunder Call
        // make is not made here.
        addRivingPeakChestRotation(builder);

        addRivingPeakNeckRotation(builder);

        addRivingPeakHeadRotation(builder);

        // The jaw opens only after 0.3, peaking at 17.88144 at 0.5, the widest jaw value in the
        // four clips.
        addRivingPeakJawRotation(builder);

        addRivingPeakEarLRotation(builder);

        addRivingPeakHornLRotation(builder);

        addRivingPeakManeLRotation(builder);

        // The three left-front helpers that follow (leg, shin and paw) form the strike, keyed
        // densely; the three left toes stay at zero.
        addRivingPeakFrontLegLRotation(builder);

        addRivingPeakFrontShinLRotation(builder);

        addRivingPeakFrontPawLRotation(builder);

        addRivingPeakFrontToeLM1Rotation(builder);

        addRivingPeakFrontToeL0Rotation(builder);

        addRivingPeakFrontToeLP1Rotation(builder);

        // Both hind legs get the same values, not mirrored ones, so in this clip the hind quarters
        // pitch together.
        addRivingPeakHindLegLRotation(builder);

        addRivingPeakHindShinLRotation(builder);

        addRivingPeakHindPawLRotation(builder);

        // Right-side channels begin. Ear, mane and shin values here are sign-reversed or copied
        // from the left block, while the right foreleg moves far less than the left.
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

        // The four tail helpers share x values key for key and scale tail_1's y by 1, 1.15, 1.3
        // and 1.45, link by link toward the tip.
        addRivingPeakTail1Rotation(builder);

        addRivingPeakTail2Rotation(builder);

        addRivingPeakTail3Rotation(builder);

        addRivingPeakTailTipRotation(builder);

        // Runs last, after all 36 channels are in the builder; RIVING_PEAK holds the result.
        return builder.m_232282_();
    }

    /**
     * Builds the Thunder Call clip from 37 channels ending at 3.0. The body rotation's x, keyed at
     * 1.3, 2.1 and 2.45, serves as a reference curve. The neck is 4.5 times it, the head 6 times,
     * ear_l z 2 times and front_leg_l z 1.25 times. So body x -2 at 1.3 gives neck -9, head -12,
     * ear -4 and leg -2.5.
     */
    private static AnimationDefinition createThunderCall() {

        // Length 3.0, the final key time of every Thunder Call channel.
        AnimationDefinition.Builder builder = AnimationDefinition.Builder.m_232275_(3.0F);

        // As in Roar, the root rotation stays at zero and only the root position added next moves.
        addThunderCallRootRotation(builder);

        addThunderCallRootPosition(builder);

        // Add the body rotation before the channels that copy it only for readability: the values
        // are literal numbers, so the call order does not compute anything.
        addThunderCallBodyRotation(builder);

        addThunderCallBodyPosition(builder);

        addThunderCallChestRotation(builder);

        // The chest scale animates while the chest rotation added just before stays at zero from 0
        // to 3.0, so in this clip the chest changes size but not angle.
        addThunderCallChestScale(builder);

        addThunderCallNeckRotation(builder);

        addThunderCallHeadRotation(builder);

        addThunderCallJawRotation(builder);

        addThunderCallEarLRotation(builder);

        // Horns get small z flicks here, sign-reversed between left and right. In Roar and Death
        // the horns stay still.
        addThunderCallHornLRotation(builder);

        addThunderCallManeLRotation(builder);

        // Every left-side shin, paw and toe helper from here on holds zero. Only the ear, horn,
        // mane and the two leg channels move on the left.
        addThunderCallFrontLegLRotation(builder);

        addThunderCallFrontShinLRotation(builder);

        addThunderCallFrontPawLRotation(builder);

        addThunderCallFrontToeLM1Rotation(builder);

        addThunderCallFrontToeL0Rotation(builder);

        addThunderCallFrontToeLP1Rotation(builder);

        addThunderCallHindLegLRotation(builder);

        addThunderCallHindShinLRotation(builder);

        addThunderCallHindPawLRotation(builder);

        // The right side repeats the left-side part list with z signs reversed on the ear, horn,
        // mane and legs.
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

        // The tail links trace a loop, y and z peaking at different times. Each link's y peak is
        // later than the one before: 1.3, 1.4, 1.5, 1.65.
        addThunderCallTail1Rotation(builder);

        addThunderCallTail2Rotation(builder);

        addThunderCallTail3Rotation(builder);

        addThunderCallTailTipRotation(builder);

        // Runs after all 37 channels are added; THUNDER_CALL holds the result.
        return builder.m_232282_();
    }

    /**
     * Builds the Death clip from 35 channels, the only clip with neither a body position nor a
     * chest scale channel. Every channel still ends at 2.0, the builder's length, but on a final
     * pose and not its opening value. The last frame therefore shows the body rolled to z 79 and
     * the root lowered to y -7.49312. Many channels share key times that are multiples of 1/24.
     */
    private static AnimationDefinition createDeath() {

        // Length 2.0, the final key time of each Death channel.
        AnimationDefinition.Builder builder = AnimationDefinition.Builder.m_232275_(2.0F);

        // The root does not rotate even here; the fall comes from the body's z roll and the root's
        // drop in the position channel added next.
        addDeathRootRotation(builder);

        addDeathRootPosition(builder);

        // Body rotation is the main roll of the fall. The body position call made in the other
        // clips is not made here, so the root position alone carries the height change.
        addDeathBodyRotation(builder);

        addDeathChestRotation(builder);

        addDeathNeckRotation(builder);

        addDeathHeadRotation(builder);

        addDeathJawRotation(builder);

        addDeathEarLRotation(builder);

        addDeathHornLRotation(builder);

        addDeathManeLRotation(builder);

        // The left legs splay further than the right: front_leg_l and hind_leg_l end with z 55,
        // and the right pair with z 24.
        addDeathFrontLegLRotation(builder);

        addDeathFrontShinLRotation(builder);

        addDeathFrontPawLRotation(builder);

        addDeathFrontToeLM1Rotation(builder);

        addDeathFrontToeL0Rotation(builder);

        addDeathFrontToeLP1Rotation(builder);

        addDeathHindLegLRotation(builder);

        addDeathHindShinLRotation(builder);

        addDeathHindPawLRotation(builder);

        // The right-side ear and paws mirror or copy the left. The mane copies the left exactly
        // instead of mirroring, so both mane halves fall the same way.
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

        // The tail links end on fixed poses whose x grows more negative toward the tip: -8, -11,
        // -14, -17.
        addDeathTail1Rotation(builder);

        addDeathTail2Rotation(builder);

        addDeathTail3Rotation(builder);

        addDeathTailTipRotation(builder);

        // Runs after all 35 channels are added; DEATH holds the result.
        return builder.m_232282_();
    }

    /**
     * Holds zero at the two ends of the clip, 0 and 2.8, with nothing between, so the root never
     * rotates during Roar while the channel still spans the full clip.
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
     * Only y moves, in a two-beat lift. It climbs from the rest value 0.08 to 1.80756 at 0.45,
     * drops to 0.69658 at 0.7, and rebounds to about 1.31. It then holds from 0.9 to 1.7 (1.30587
     * to 1.30851) before falling back to 0.08 at 2.8. The dense keys at 0.45 to 0.6 shape the top
     * of the first lift.
     */
    private static void addRoarRootPosition(AnimationDefinition.Builder builder) {
        // Position uses target f_232250_ with vectors from m_253126_. Rotation helpers use
        // f_232251_ with m_253186_, and the two channels for 'root' come from two separate calls.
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
     * Only x moves. The body pitches to -3 at 0.45, changes sign between 0.55 and 0.8, leans to
     * 2.05985 at 1.7, and returns to zero at 2.8. The jaw channel takes -2/3 of these same values,
     * and the legs key at 0.45 and 0.9 as well, so retiming this curve leaves them out of step.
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
     * Body y runs against the root. While the root rises to 1.80756 at 0.45 the body sinks to
     * -0.7, and while the root holds near 1.31 the body sits between 0.25 and 0.38063. Both return
     * to their start values at 2.8: 0 here and 0.08 for the root.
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
     * Chest x stays near zero until 0.55 (-0.21484), leans to -5 at 0.9 and holds near there until
     * 1.75 (-4.895) before easing out. Its key times 0.55, 0.8, 0.9, 1.75 and 2.15 are reused by
     * the chest scale, ears and tail. The ears' and scale's values are computed from these x
     * values: ear_r x is -1.6 times chest x, so -5 gives 8.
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
     * Uses the chest rotation's key times and derives each scale from its x. x and z are 1 - 0.005
     * × chest x, and y is 1 - 0.007 × chest x. At 0.8 chest x is -4.21875, which gives about
     * 1.02109 on x and z and 1.02953 on y. At 0.9, chest x -5 gives 1.025 and 1.035. x and z are
     * equal at every key, and both ends are exactly 1.0, so the chest starts and finishes at its
     * unscaled size.
     */
    private static void addRoarChestScale(AnimationDefinition.Builder builder) {
        // Scale is the only target here (f_232252_) whose vector helper, m_253004_, is given
        // double arguments. The rotation and position helpers pass floats.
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
     * Neck x rises to 4.91427 at 0.5 and passes through zero between 0.6 and 0.75. It reaches
     * -8.43308 at 1.7, then returns to zero at 2.8. The head channel keys at these same times with
     * 0.6 of each value, so -8.43308 here pairs with -5.05985 on the head at 1.7.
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

    /**
     * x is -1.6 times chest x at the chest's keys, and z is 0.875 times x. At 0.9, chest -5 gives
     * ear (8, 0, 7). At 1.75, chest -4.895 gives 7.832 and 6.853. The left ear reuses these
     * numbers with z negated.
     */
    private static void addRoarEarRRotation(AnimationDefinition.Builder rotation) {
        // Written on one line with an explicit Keyframe[] array. The variable-argument form used
        // by other helpers builds the same channel, since the AnimationChannel constructor accepts
        // the keyframes either way.
        rotation.m_232279_("ear_r", new AnimationChannel(AnimationChannel.Targets.f_232251_, new Keyframe[]{new Keyframe(0.0F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.55F, KeyframeAnimations.m_253186_(0.34375F, 0.0F, 0.30078F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.8F, KeyframeAnimations.m_253186_(6.75F, 0.0F, 5.90625F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.9F, KeyframeAnimations.m_253186_(8.0F, 0.0F, 7.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.75F, KeyframeAnimations.m_253186_(7.832F, 0.0F, 6.853F), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.15F, KeyframeAnimations.m_253186_(2.168F, 0.0F, 1.897F), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.8F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_)}));
    }

    /**
     * Two zero keys at 0 and 2.8 and nothing between, so the right horn keeps its rest rotation
     * throughout Roar. The left horn helper has the same two keys.
     */
    private static void addRoarHornRRotation(AnimationDefinition.Builder rotation) {
        rotation.m_232279_("horn_r", new AnimationChannel(AnimationChannel.Targets.f_232251_, new Keyframe[]{new Keyframe(0.0F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.8F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_)}));
    }

    /**
     * Mane x climbs with the chest lean, then shakes. Between 0.9 and 1.65 it alternates between
     * (9.23637, -6.04894) and (6.76363, -7.95106), two poses whose x values sum to 16 and z values
     * to -14, so the swing centres on (8, -7). From 1.8 it decays through four keys to zero at
     * 2.8. The left mane uses the same x with z positive.
     */
    private static void addRoarManeRRotation(AnimationDefinition.Builder rotation) {
        rotation.m_232279_("mane_r", new AnimationChannel(AnimationChannel.Targets.f_232251_, new Keyframe[]{new Keyframe(0.0F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.55F, KeyframeAnimations.m_253186_(0.31092F, 0.0F, -0.32604F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.65F, KeyframeAnimations.m_253186_(2.14005F, 0.0F, -2.51576F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.75F, KeyframeAnimations.m_253186_(5.46875F, 0.0F, -4.78516F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.85F, KeyframeAnimations.m_253186_(8.8395F, 0.0F, -5.78903F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.9F, KeyframeAnimations.m_253186_(9.23637F, 0.0F, -6.04894F), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.1F, KeyframeAnimations.m_253186_(6.76363F, 0.0F, -7.95106F), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.2F, KeyframeAnimations.m_253186_(7.23588F, 0.0F, -7.58779F), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.35F, KeyframeAnimations.m_253186_(9.23637F, 0.0F, -6.04894F), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.65F, KeyframeAnimations.m_253186_(6.76363F, 0.0F, -7.95106F), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.8F, KeyframeAnimations.m_253186_(8.08052F, 0.0F, -5.91206F), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.85F, KeyframeAnimations.m_253186_(7.74008F, 0.0F, -5.06901F), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.05F, KeyframeAnimations.m_253186_(2.98118F, 0.0F, -3.12617F), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.15F, KeyframeAnimations.m_253186_(1.83294F, 0.0F, -2.15474F), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.35F, KeyframeAnimations.m_253186_(1.9483F, 0.0F, -1.27595F), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.8F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_)}));
    }

    /**
     * x reaches 4 at 0.45, the body pitch's first key. z then opens to 2.3 at 0.9 while x falls to
     * 2, and both ease out through 1.75 and 2.15. The hind leg on this side has the same key times
     * and the same z.
     */
    private static void addRoarFrontLegRRotation(AnimationDefinition.Builder rotation) {
        rotation.m_232279_("front_leg_r", new AnimationChannel(AnimationChannel.Targets.f_232251_, new Keyframe[]{new Keyframe(0.0F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.45F, KeyframeAnimations.m_253186_(4.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.9F, KeyframeAnimations.m_253186_(2.0F, 0.0F, 2.3F), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.75F, KeyframeAnimations.m_253186_(1.22473F, 0.0F, 2.2517F), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.15F, KeyframeAnimations.m_253186_(0.91658F, 0.0F, 0.6233F), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.8F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_)}));
    }

    /**
     * Zero at 0 and 2.8, so the right front shin takes no part in Roar, and only the leg above it
     * moves.
     */
    private static void addRoarFrontShinRRotation(AnimationDefinition.Builder rotation) {
        rotation.m_232279_("front_shin_r", new AnimationChannel(AnimationChannel.Targets.f_232251_, new Keyframe[]{new Keyframe(0.0F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.8F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_)}));
    }

    /**
     * Holds zero across the clip; the paw keeps its rest angle while front_leg_r swings above it.
     */
    private static void addRoarFrontPawRRotation(AnimationDefinition.Builder rotation) {
        rotation.m_232279_("front_paw_r", new AnimationChannel(AnimationChannel.Targets.f_232251_, new Keyframe[]{new Keyframe(0.0F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.8F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_)}));
    }

    /**
     * Zero keys at both ends only. The three front-toe helpers on each side are alike except for
     * the part name string.
     */
    private static void addRoarFrontToeRM1Rotation(AnimationDefinition.Builder rotation) {
        rotation.m_232279_("front_toe_r_m1", new AnimationChannel(AnimationChannel.Targets.f_232251_, new Keyframe[]{new Keyframe(0.0F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.8F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_)}));
    }

    /**
     * Same two zero keys as the other toes; the part name 'front_toe_r_0' is the only thing that
     * sets it apart.
     */
    private static void addRoarFrontToeR0Rotation(AnimationDefinition.Builder rotation) {
        rotation.m_232279_("front_toe_r_0", new AnimationChannel(AnimationChannel.Targets.f_232251_, new Keyframe[]{new Keyframe(0.0F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.8F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_)}));
    }

    /**
     * Completes the right toe set with zeros at 0 and 2.8, so no toe moves in Roar.
     */
    private static void addRoarFrontToeRP1Rotation(AnimationDefinition.Builder rotation) {
        rotation.m_232279_("front_toe_r_p1", new AnimationChannel(AnimationChannel.Targets.f_232251_, new Keyframe[]{new Keyframe(0.0F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.8F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_)}));
    }

    /**
     * x is -0.75 times front_leg_r x at the shared keys, while z is identical. So 4 at 0.45
     * becomes -3, 2 at 0.9 becomes -1.5, and 1.22473 at 1.75 becomes -0.91854, with z 2.3 on both
     * legs at 0.9.
     */
    private static void addRoarHindLegRRotation(AnimationDefinition.Builder rotation) {
        rotation.m_232279_("hind_leg_r", new AnimationChannel(AnimationChannel.Targets.f_232251_, new Keyframe[]{new Keyframe(0.0F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.45F, KeyframeAnimations.m_253186_(-3.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.9F, KeyframeAnimations.m_253186_(-1.5F, 0.0F, 2.3F), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.75F, KeyframeAnimations.m_253186_(-0.91854F, 0.0F, 2.2517F), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.15F, KeyframeAnimations.m_253186_(-0.68743F, 0.0F, 0.6233F), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.8F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_)}));
    }

    /**
     * Two zero keys at 0 and 2.8; the right hind shin is still throughout Roar.
     */
    private static void addRoarHindShinRRotation(AnimationDefinition.Builder rotation) {
        rotation.m_232279_("hind_shin_r", new AnimationChannel(AnimationChannel.Targets.f_232251_, new Keyframe[]{new Keyframe(0.0F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.8F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_)}));
    }

    /**
     * Zero at both ends, matching the left hind paw.
     */
    private static void addRoarHindPawRRotation(AnimationDefinition.Builder rotation) {
        rotation.m_232279_("hind_paw_r", new AnimationChannel(AnimationChannel.Targets.f_232251_, new Keyframe[]{new Keyframe(0.0F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.8F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_)}));
    }

    /**
     * x follows the chest lean with the sign reversed: chest -5 at 0.9 pairs with tail_1 x 5.0,
     * and -1.355 at 2.15 pairs with 1.355. y swings to -3.60388 at 0.9 and to 2.88339 at 1.8, the
     * first link of the tail wave.
     */
    private static void addRoarTail1Rotation(AnimationDefinition.Builder rotation) {
        rotation.m_232279_("tail_1", new AnimationChannel(AnimationChannel.Targets.f_232251_, new Keyframe[]{new Keyframe(0.0F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.55F, KeyframeAnimations.m_253186_(0.21484F, -0.16223F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.8F, KeyframeAnimations.m_253186_(4.21875F, -3.29038F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.9F, KeyframeAnimations.m_253186_(5.0F, -3.60388F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.8F, KeyframeAnimations.m_253186_(4.61F, 2.88339F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.15F, KeyframeAnimations.m_253186_(1.355F, 1.07718F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.8F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_)}));
    }

    /**
     * Has the same x as tail_1 at the shared keys, with a wider y swing: -5.99286 at 0.9, then
     * 2.87954 at 1.85. Its positive y peak comes later than tail_1's (1.85 against 1.8), so each
     * link lags the one before it.
     */
    private static void addRoarTail2Rotation(AnimationDefinition.Builder rotation) {
        rotation.m_232279_("tail_2", new AnimationChannel(AnimationChannel.Targets.f_232251_, new Keyframe[]{new Keyframe(0.0F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.55F, KeyframeAnimations.m_253186_(0.21484F, -0.19098F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.8F, KeyframeAnimations.m_253186_(4.21875F, -4.98465F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.9F, KeyframeAnimations.m_253186_(5.0F, -5.99286F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.2F, KeyframeAnimations.m_253186_(5.0F, -4.50292F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.7F, KeyframeAnimations.m_253186_(5.0F, 1.61888F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.85F, KeyframeAnimations.m_253186_(4.19F, 2.87954F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.15F, KeyframeAnimations.m_253186_(1.355F, 1.55912F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.8F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_)}));
    }

    /**
     * y reaches -7.99915 at 1.05, later and deeper than tail_2, and peaks at 2.10341 at 1.95 on
     * the return. x holds at 5 from 1.05 to 1.35 while y carries the motion.
     */
    private static void addRoarTail3Rotation(AnimationDefinition.Builder rotation) {
        rotation.m_232279_("tail_3", new AnimationChannel(AnimationChannel.Targets.f_232251_, new Keyframe[]{new Keyframe(0.0F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.55F, KeyframeAnimations.m_253186_(0.21484F, -0.14461F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.65F, KeyframeAnimations.m_253186_(1.58203F, -1.54914F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.85F, KeyframeAnimations.m_253186_(4.78516F, -6.8488F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.05F, KeyframeAnimations.m_253186_(5.0F, -7.99915F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.35F, KeyframeAnimations.m_253186_(5.0F, -6.32682F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.75F, KeyframeAnimations.m_253186_(4.895F, -0.11436F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.95F, KeyframeAnimations.m_253186_(3.125F, 2.10341F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.15F, KeyframeAnimations.m_253186_(1.355F, 1.67509F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.8F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_)}));
    }

    /**
     * Stays at zero until 0.5 through a second zero key, the longest rest of the four tail links,
     * before the wave arrives. y then reaches -9.99415 at 1.25 and swings to 1.69318 at 2.35, and
     * the channel closes at zero at 2.8 after 15 keys.
     */
    private static void addRoarTailTipRotation(AnimationDefinition.Builder rotation) {
        rotation.m_232279_("tail_tip", new AnimationChannel(AnimationChannel.Targets.f_232251_, new Keyframe[]{new Keyframe(0.0F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.5F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.6F, KeyframeAnimations.m_253186_(0.78125F, -0.22793F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.7F, KeyframeAnimations.m_253186_(2.5F, -1.81179F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.9F, KeyframeAnimations.m_253186_(5.0F, -7.3087F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.1F, KeyframeAnimations.m_253186_(5.0F, -9.54624F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.25F, KeyframeAnimations.m_253186_(5.0F, -9.99415F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.4F, KeyframeAnimations.m_253186_(5.0F, -9.32039F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.55F, KeyframeAnimations.m_253186_(5.0F, -7.60057F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.75F, KeyframeAnimations.m_253186_(4.895F, -3.94366F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.9F, KeyframeAnimations.m_253186_(3.68F, -0.57352F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.0F, KeyframeAnimations.m_253186_(2.57F, 0.74979F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.15F, KeyframeAnimations.m_253186_(1.355F, 1.25862F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.35F, KeyframeAnimations.m_253186_(1.05469F, 1.69318F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.8F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_)}));
    }

    /**
     * Zero at 0 and 1.3 only; in Riving Peak the root moves only through the position channel.
     */
    private static void addRivingPeakRootRotation(AnimationDefinition.Builder rotation) {
        rotation.m_232279_("root", new AnimationChannel(AnimationChannel.Targets.f_232251_, new Keyframe[]{new Keyframe(0.0F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.3F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_)}));
    }

    /**
     * Keys sit as little as about 0.008 apart (0.38333 to 0.39167) to shape a fast hop. y climbs
     * from 0.08 to 4.48728 at 0.275 while z moves to 1.99656. y then drops to 0.40201 at 0.39167,
     * and z crosses zero and runs to -4.50372 at 0.525. Both settle back to (0, 0.08, 0) at 1.3,
     * the same rest value as Roar's root.
     */
    private static void addRivingPeakRootPosition(AnimationDefinition.Builder builder) {
        // The keyframes are listed as separate arguments instead of an explicit array. Both forms
        // compile to the same constructor, which takes a variable number of keyframes.
        builder.m_232279_("root",
                new AnimationChannel(AnimationChannel.Targets.f_232250_,
                        new Keyframe(0.0F, KeyframeAnimations.m_253126_(0.0F, 0.08F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.025F, KeyframeAnimations.m_253126_(0.0F, 0.20229F, 0.04827F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.05F, KeyframeAnimations.m_253126_(0.0F, 0.53629F, 0.18036F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.075F, KeyframeAnimations.m_253126_(0.0F, 1.02442F, 0.37723F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.175F, KeyframeAnimations.m_253126_(0.0F, 3.40503F, 1.43144F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.21667F, KeyframeAnimations.m_253126_(0.0F, 4.10942F, 1.79006F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.25F, KeyframeAnimations.m_253126_(0.0F, 4.43754F, 1.9687F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.275F, KeyframeAnimations.m_253126_(0.0F, 4.48728F, 1.99656F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.3F, KeyframeAnimations.m_253126_(0.0F, 4.29355F, 1.88926F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.325F, KeyframeAnimations.m_253126_(0.0F, 3.72343F, 1.48421F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.34167F, KeyframeAnimations.m_253126_(0.0F, 3.04156F, 0.97013F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.35833F, KeyframeAnimations.m_253126_(0.0F, 2.22408F, 0.38513F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.38333F, KeyframeAnimations.m_253126_(0.0F, 0.74278F, -0.62019F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.39167F, KeyframeAnimations.m_253126_(0.0F, 0.40201F, -0.96928F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.4F, KeyframeAnimations.m_253126_(0.0F, 0.41455F, -1.31796F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.425F, KeyframeAnimations.m_253126_(0.0F, 0.87272F, -2.27398F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.475F, KeyframeAnimations.m_253126_(0.0F, 1.55302F, -3.81724F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.5F, KeyframeAnimations.m_253126_(0.0F, 1.78625F, -4.32844F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.525F, KeyframeAnimations.m_253126_(0.0F, 1.88628F, -4.50372F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.55F, KeyframeAnimations.m_253126_(0.0F, 1.8809F, -4.41267F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.6F, KeyframeAnimations.m_253126_(0.0F, 1.73065F, -3.96019F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.65F, KeyframeAnimations.m_253126_(0.0F, 1.66635F, -3.78667F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.7F, KeyframeAnimations.m_253126_(0.0F, 1.48128F, -3.29813F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.775F, KeyframeAnimations.m_253126_(0.0F, 1.12066F, -2.38758F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.825F, KeyframeAnimations.m_253126_(0.0F, 0.95313F, -1.98107F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.9F, KeyframeAnimations.m_253126_(0.0F, 0.9F, -1.85416F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.95F, KeyframeAnimations.m_253126_(0.0F, 0.82548F, -1.6777F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.2F, KeyframeAnimations.m_253126_(0.0F, 0.19176F, -0.2423F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.25F, KeyframeAnimations.m_253126_(0.0F, 0.1105F, -0.06584F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.3F, KeyframeAnimations.m_253126_(0.0F, 0.08F, 0.0F), AnimationChannel.Interpolations.f_232229_)
                )
        );
    }

    /**
     * All three axes move. Up to 0.275, x, y and z keep the ratio 5 : 7 : -4, so at 0.225 the pose
     * is (4.62963, 6.48148, -3.7037). After the swing through near-zero at 0.4 the ratio changes,
     * and at 0.55 the pose is (-5.41184, -7.20192, 3.58016).
     */
    private static void addRivingPeakBodyRotation(AnimationDefinition.Builder builder) {
        builder.m_232279_("body",
                new AnimationChannel(AnimationChannel.Targets.f_232251_,
                        new Keyframe(0.0F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.075F, KeyframeAnimations.m_253186_(0.94307F, 1.3203F, -0.75446F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.225F, KeyframeAnimations.m_253186_(4.62963F, 6.48148F, -3.7037F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.275F, KeyframeAnimations.m_253186_(4.99139F, 6.98795F, -3.99312F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.325F, KeyframeAnimations.m_253186_(3.94538F, 5.53919F, -3.18762F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.4F, KeyframeAnimations.m_253186_(-0.50902F, -0.5269F, 0.03577F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.475F, KeyframeAnimations.m_253186_(-3.98756F, -5.21221F, 2.4493F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.5F, KeyframeAnimations.m_253186_(-4.86063F, -6.40751F, 3.09377F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.55F, KeyframeAnimations.m_253186_(-5.41184F, -7.20192F, 3.58016F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.65F, KeyframeAnimations.m_253186_(-4.73333F, -6.31111F, 3.15556F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.825F, KeyframeAnimations.m_253186_(-2.47633F, -3.30178F, 1.65089F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.3F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_)
                )
        );
    }

    /**
     * Only y moves. Up to 0.275 it is -0.2 times body rotation x at the same key, so 4.62963 at
     * 0.225 gives -0.92593. Later the factor changes: at 0.65, body x -4.73333 pairs with y
     * 0.47333, a factor of -0.1.
     */
    private static void addRivingPeakBodyPosition(AnimationDefinition.Builder builder) {
        builder.m_232279_("body",
                new AnimationChannel(AnimationChannel.Targets.f_232250_,
                        new Keyframe(0.0F, KeyframeAnimations.m_253126_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.075F, KeyframeAnimations.m_253126_(0.0F, -0.18861F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.225F, KeyframeAnimations.m_253126_(0.0F, -0.92593F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.275F, KeyframeAnimations.m_253126_(0.0F, -0.99828F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.325F, KeyframeAnimations.m_253126_(0.0F, -0.81256F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.425F, KeyframeAnimations.m_253126_(0.0F, -0.01704F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.5F, KeyframeAnimations.m_253126_(0.0F, 0.37608F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.55F, KeyframeAnimations.m_253126_(0.0F, 0.52038F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.65F, KeyframeAnimations.m_253126_(0.0F, 0.47333F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.825F, KeyframeAnimations.m_253126_(0.0F, 0.24763F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.3F, KeyframeAnimations.m_253126_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_)
                )
        );
    }

    /**
     * y carries the twist, from 9.98279 at 0.275 to -10.82368 at 0.55, and up to 0.3 it equals
     * tail_1's y key for key. x leads the pitch with 3.99312 at 0.275 and -6.39008 at 0.55. From
     * 0.65 on, front_shin_l x takes exactly these y values.
     */
    private static void addRivingPeakChestRotation(AnimationDefinition.Builder builder) {
        builder.m_232279_("chest",
                new AnimationChannel(AnimationChannel.Targets.f_232251_,
                        new Keyframe(0.0F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.075F, KeyframeAnimations.m_253186_(0.75446F, 1.88615F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.225F, KeyframeAnimations.m_253186_(3.7037F, 9.25926F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.275F, KeyframeAnimations.m_253186_(3.99312F, 9.98279F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.3F, KeyframeAnimations.m_253186_(3.77852F, 9.44629F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.325F, KeyframeAnimations.m_253186_(3.07019F, 7.89076F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.425F, KeyframeAnimations.m_253186_(-2.88102F, -3.67634F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.475F, KeyframeAnimations.m_253186_(-5.22708F, -7.97511F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.5F, KeyframeAnimations.m_253186_(-6.07401F, -9.72126F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.55F, KeyframeAnimations.m_253186_(-6.39008F, -10.82368F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.65F, KeyframeAnimations.m_253186_(-5.52222F, -9.46667F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.825F, KeyframeAnimations.m_253186_(-2.88906F, -4.95267F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.95F, KeyframeAnimations.m_253186_(-2.44664F, -4.19424F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.2F, KeyframeAnimations.m_253186_(-0.35336F, -0.60576F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.3F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_)
                )
        );
    }

    /**
     * Only x moves. It equals chest x at 0.225 and 0.3 (3.7037, 3.77852), then dips to -7.42493 at
     * 0.525. Up to 0.525, mane_l x is the negation of these values at the same keys, so 3.7037
     * here pairs with -3.7037 on the mane.
     */
    private static void addRivingPeakNeckRotation(AnimationDefinition.Builder builder) {
        builder.m_232279_("neck",
                new AnimationChannel(AnimationChannel.Targets.f_232251_,
                        new Keyframe(0.0F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.225F, KeyframeAnimations.m_253186_(3.7037F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.3F, KeyframeAnimations.m_253186_(3.77852F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.35F, KeyframeAnimations.m_253186_(1.65542F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.475F, KeyframeAnimations.m_253186_(-6.15301F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.525F, KeyframeAnimations.m_253186_(-7.42493F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.65F, KeyframeAnimations.m_253186_(-6.31111F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.825F, KeyframeAnimations.m_253186_(-3.30178F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.3F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_)
                )
        );
    }

    /**
     * Pitches against the neck at first, (-3.7037, -3.7037) at 0.225. It then turns y from
     * -3.77852 at 0.3 to about 5.2 around 0.5 to 0.575, while x deepens to -7.83377 at 0.5. z
     * stays at zero.
     */
    private static void addRivingPeakHeadRotation(AnimationDefinition.Builder builder) {
        builder.m_232279_("head",
                new AnimationChannel(AnimationChannel.Targets.f_232251_,
                        new Keyframe(0.0F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.225F, KeyframeAnimations.m_253186_(-3.7037F, -3.7037F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.3F, KeyframeAnimations.m_253186_(-3.77852F, -3.77852F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.375F, KeyframeAnimations.m_253186_(-4.29663F, -0.50654F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.45F, KeyframeAnimations.m_253186_(-7.1345F, 3.28824F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.5F, KeyframeAnimations.m_253186_(-7.83377F, 5.0806F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.575F, KeyframeAnimations.m_253186_(-6.10022F, 5.21908F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.65F, KeyframeAnimations.m_253186_(-5.52222F, 4.73333F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.8F, KeyframeAnimations.m_253186_(-3.12964F, 2.68255F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.3F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_)
                )
        );
    }

    /**
     * Held shut by two zero keys at 0 and 0.3; the opening starts only after the second. It
     * reaches 17.88144 at 0.5 and closes in stages: 13.39678 at 0.675, 6.29136 at 0.95 and zero at
     * 1.3.
     */
    private static void addRivingPeakJawRotation(AnimationDefinition.Builder builder) {
        builder.m_232279_("jaw",
                new AnimationChannel(AnimationChannel.Targets.f_232251_,
                        new Keyframe(0.0F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.3F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.325F, KeyframeAnimations.m_253186_(0.70457F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.375F, KeyframeAnimations.m_253186_(5.24781F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.45F, KeyframeAnimations.m_253186_(14.43149F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.475F, KeyframeAnimations.m_253186_(16.66667F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.5F, KeyframeAnimations.m_253186_(17.88144F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.525F, KeyframeAnimations.m_253186_(17.80317F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.6F, KeyframeAnimations.m_253186_(14.85072F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.675F, KeyframeAnimations.m_253186_(13.39678F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.825F, KeyframeAnimations.m_253186_(7.429F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.95F, KeyframeAnimations.m_253186_(6.29136F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.175F, KeyframeAnimations.m_253186_(1.35802F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.3F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_)
                )
        );
    }

    /**
     * Only z moves: -0.19571 at 0.325, -4.96707 at 0.5, then back to zero at 1.3. ear_r uses the
     * same values positive on z, and front_shin_r uses them positive on x.
     */
    private static void addRivingPeakEarLRotation(AnimationDefinition.Builder builder) {
        builder.m_232279_("ear_l",
                new AnimationChannel(AnimationChannel.Targets.f_232251_,
                        new Keyframe(0.0F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.325F, KeyframeAnimations.m_253186_(0.0F, 0.0F, -0.19571F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.5F, KeyframeAnimations.m_253186_(0.0F, 0.0F, -4.96707F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(0.825F, KeyframeAnimations.m_253186_(0.0F, 0.0F, -2.06361F), AnimationChannel.Interpolations.f_232229_),
                        new Keyframe(1.3F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_)
                )
        );
    }

// Private helpers that each add the rotation channel of one bone to a "riving peak" animation builder.
    private static void addRivingPeakHornLRotation(AnimationDefinition.Builder builder) {
        // Two zero keys spanning 0 to 1.3 keep the left horn still; the right horn helper has the
        // same keys.
        builder.m_232279_("horn_l", new AnimationChannel(AnimationChannel.Targets.f_232251_,
                new Keyframe(0.0F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.3F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_)));
    }

    /**
     * x first follows the negated neck (-3.7037 at 0.225) and flips to 7.42493 at 0.525. y and z
     * stay zero until 0.35 and then keep y at -2/3 of z, for example (-1.85185, 2.77778) at 0.475.
     * mane_r has the same x with y and z negated.
     */
    private static void addRivingPeakManeLRotation(AnimationDefinition.Builder builder) {
        builder.m_232279_("mane_l", new AnimationChannel(AnimationChannel.Targets.f_232251_,
                new Keyframe(0.0F, KeyframeAnimations.m_253186_(0.0F, 0.000F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.225F, KeyframeAnimations.m_253186_(-3.70370F, 0.000F, 0.000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.300F, KeyframeAnimations.m_253186_(-3.77852F, 0.000F, 0.000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.350F, KeyframeAnimations.m_253186_(-1.65542F, -0.28615F, 0.42922F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.475F, KeyframeAnimations.m_253186_(6.15301F, -1.85185F, 2.77778F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.525F, KeyframeAnimations.m_253186_(7.42493F, -1.97813F, 2.96719F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.575F, KeyframeAnimations.m_253186_(6.80297F, -1.74143F, 2.61215F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.750F, KeyframeAnimations.m_253186_(1.53851F, -1.11597F, 1.67396F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.900F, KeyframeAnimations.m_253186_(2.04026F, -0.77257F, 1.15885F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.300F, KeyframeAnimations.m_253186_(0.0F, 0.000F, 0.0F), AnimationChannel.Interpolations.f_232229_)));
    }

    /**
     * The largest swing in the four clips, keyed every 0.025 except between 0.1 and 0.175. x drops
     * to -59.89673 at 0.275. Up to 0.3, y is -0.2 times x and z is about -0.233 times x, so x
     * -55.55556 at 0.225 gives y 11.11111 and z -12.96296. After 0.3, y turns negative to
     * -20.29667 at 0.525 while x recovers, and all three ease to zero by 1.3.
     */
    private static void addRivingPeakFrontLegLRotation(AnimationDefinition.Builder builder) {
        builder.m_232279_("front_leg_l", new AnimationChannel(AnimationChannel.Targets.f_232251_,
                new Keyframe(0.0F, KeyframeAnimations.m_253186_(0.0F, 0.000F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.025F, KeyframeAnimations.m_253186_(-1.44795F, 0.28959F, -0.33786F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.050F, KeyframeAnimations.m_253186_(-5.41076F, 1.08215F, -1.26251F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.075F, KeyframeAnimations.m_253186_(-11.31687F, 2.26337F, -2.64060F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.100F, KeyframeAnimations.m_253186_(-18.59473F, 3.71895F, -4.33877F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.175F, KeyframeAnimations.m_253186_(-42.94315F, 8.58863F, -10.02007F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.200F, KeyframeAnimations.m_253186_(-49.99238F, 9.99848F, -11.66489F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.225F, KeyframeAnimations.m_253186_(-55.55556F, 11.11111F, -12.96296F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.250F, KeyframeAnimations.m_253186_(-59.06112F, 11.81222F, -13.78093F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.275F, KeyframeAnimations.m_253186_(-59.89673F, 11.97935F, -13.97590F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.300F, KeyframeAnimations.m_253186_(-56.67773F, 11.33555F, -13.22480F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.325F, KeyframeAnimations.m_253186_(-51.10227F, 9.17143F, -11.35238F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.350F, KeyframeAnimations.m_253186_(-45.43375F, 5.25239F, -8.51234F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.375F, KeyframeAnimations.m_253186_(-40.83424F, 0.35344F, -5.27143F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.400F, KeyframeAnimations.m_253186_(-38.46577F, -4.75043F, -2.19638F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.425F, KeyframeAnimations.m_253186_(-39.49038F, -9.28419F, 0.14607F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.450F, KeyframeAnimations.m_253186_(-42.07576F, -13.07173F, 1.88786F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.475F, KeyframeAnimations.m_253186_(-41.03822F, -16.60717F, 3.94293F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.500F, KeyframeAnimations.m_253186_(-37.04014F, -19.21545F, 5.86113F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.525F, KeyframeAnimations.m_253186_(-31.05134F, -20.29667F, 7.19504F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.550F, KeyframeAnimations.m_253186_(-24.97536F, -20.10688F, 7.84736F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.575F, KeyframeAnimations.m_253186_(-20.71282F, -19.14009F, 7.81818F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.675F, KeyframeAnimations.m_253186_(-13.97755F, -16.37384F, 6.69839F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.725F, KeyframeAnimations.m_253186_(-9.96618F, -13.70858F, 5.60806F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.775F, KeyframeAnimations.m_253186_(-7.50051F, -10.94307F, 4.47671F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.825F, KeyframeAnimations.m_253186_(-6.81578F, -9.07989F, 3.71450F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.900F, KeyframeAnimations.m_253186_(-7.52078F, -8.49822F, 3.47654F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.200F, KeyframeAnimations.m_253186_(-0.93809F, -1.11056F, 0.45432F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.300F, KeyframeAnimations.m_253186_(0.0F, 0.000F, 0.0F), AnimationChannel.Interpolations.f_232229_)));
    }

    /**
     * Only x moves. It bends to 37.93459 at 0.275, the moment front_leg_l reaches its extreme,
     * then straightens through zero to -10.39904 at 0.575. From 0.65 on its values equal chest y
     * exactly: -9.46667, -4.95267, -4.19424, -0.60576.
     */
    private static void addRivingPeakFrontShinLRotation(AnimationDefinition.Builder builder) {
        builder.m_232279_("front_shin_l", new AnimationChannel(AnimationChannel.Targets.f_232251_,
                new Keyframe(0.0F, KeyframeAnimations.m_253186_(0.0F, 0.000F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.025F, KeyframeAnimations.m_253186_(0.91704F, 0.000F, 0.000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.050F, KeyframeAnimations.m_253186_(3.42682F, 0.000F, 0.000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.075F, KeyframeAnimations.m_253186_(7.16735F, 0.000F, 0.000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.175F, KeyframeAnimations.m_253186_(27.19733F, 0.000F, 0.000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.225F, KeyframeAnimations.m_253186_(35.18519F, 0.000F, 0.000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.250F, KeyframeAnimations.m_253186_(37.40538F, 0.000F, 0.000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.275F, KeyframeAnimations.m_253186_(37.93459F, 0.000F, 0.000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.300F, KeyframeAnimations.m_253186_(35.89590F, 0.000F, 0.000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.325F, KeyframeAnimations.m_253186_(31.30009F, 0.000F, 0.000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.400F, KeyframeAnimations.m_253186_(11.73235F, 0.000F, 0.000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.425F, KeyframeAnimations.m_253186_(7.57185F, 0.000F, 0.000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.450F, KeyframeAnimations.m_253186_(4.84040F, 0.000F, 0.000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.525F, KeyframeAnimations.m_253186_(-7.23672F, 0.000F, 0.000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.550F, KeyframeAnimations.m_253186_(-9.65888F, 0.000F, 0.000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.575F, KeyframeAnimations.m_253186_(-10.39904F, 0.000F, 0.000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.650F, KeyframeAnimations.m_253186_(-9.46667F, 0.000F, 0.000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.825F, KeyframeAnimations.m_253186_(-4.95267F, 0.000F, 0.000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.950F, KeyframeAnimations.m_253186_(-4.19424F, 0.000F, 0.000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.200F, KeyframeAnimations.m_253186_(-0.60576F, 0.000F, 0.000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.300F, KeyframeAnimations.m_253186_(0.0F, 0.000F, 0.0F), AnimationChannel.Interpolations.f_232229_)));
    }

    /**
     * x rises to 21.96213 at 0.275 and dips to 19.64561 at 0.325. It then climbs to 36.62857 at
     * 0.5, while z starts at 0.325 and peaks at 7.94731 at 0.5. From 0.675 on, z is exactly a
     * quarter of x, for example 14.30694 giving 3.57674 at 0.8.
     */
    private static void addRivingPeakFrontPawLRotation(AnimationDefinition.Builder builder) {
        builder.m_232279_("front_paw_l", new AnimationChannel(AnimationChannel.Targets.f_232251_,
                new Keyframe(0.0F, KeyframeAnimations.m_253186_(0.0F, 0.000F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.025F, KeyframeAnimations.m_253186_(0.53092F, 0.000F, 0.000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.075F, KeyframeAnimations.m_253186_(4.14952F, 0.000F, 0.000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.175F, KeyframeAnimations.m_253186_(15.74582F, 0.000F, 0.000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.225F, KeyframeAnimations.m_253186_(20.37037F, 0.000F, 0.000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.275F, KeyframeAnimations.m_253186_(21.96213F, 0.000F, 0.000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.325F, KeyframeAnimations.m_253186_(19.64561F, 0.000F, 0.31314F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.350F, KeyframeAnimations.m_253186_(19.97834F, 0.000F, 1.14458F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.375F, KeyframeAnimations.m_253186_(21.73640F, 0.000F, 2.33236F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.400F, KeyframeAnimations.m_253186_(24.87617F, 0.000F, 3.71450F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.450F, KeyframeAnimations.m_253186_(34.02836F, 0.000F, 6.41399F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.475F, KeyframeAnimations.m_253186_(36.52883F, 0.000F, 7.40741F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.500F, KeyframeAnimations.m_253186_(36.62857F, 0.000F, 7.94731F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.525F, KeyframeAnimations.m_253186_(34.33180F, 0.000F, 7.91252F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.575F, KeyframeAnimations.m_253186_(27.89156F, 0.000F, 6.96572F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.675F, KeyframeAnimations.m_253186_(23.81649F, 0.000F, 5.95412F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.800F, KeyframeAnimations.m_253186_(14.30694F, 0.000F, 3.57674F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.825F, KeyframeAnimations.m_253186_(13.20712F, 0.000F, 3.30178F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.950F, KeyframeAnimations.m_253186_(11.18464F, 0.000F, 2.79616F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.200F, KeyframeAnimations.m_253186_(1.61536F, 0.000F, 0.40384F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.300F, KeyframeAnimations.m_253186_(0.0F, 0.000F, 0.0F), AnimationChannel.Interpolations.f_232229_)));
    }

    /**
     * The left toes hold zero from 0 to 1.3 even while the foreleg swings.
     */
    private static void addRivingPeakFrontToeLM1Rotation(AnimationDefinition.Builder builder) {
        builder.m_232279_("front_toe_l_m1", new AnimationChannel(AnimationChannel.Targets.f_232251_,
                new Keyframe(0.0F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.3F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_)));
    }

    /**
     * Zero at both ends, like the other two left toes.
     */
    private static void addRivingPeakFrontToeL0Rotation(AnimationDefinition.Builder builder) {
        builder.m_232279_("front_toe_l_0", new AnimationChannel(AnimationChannel.Targets.f_232251_,
                new Keyframe(0.0F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.3F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_)));
    }

    /**
     * The last left toe, also zero throughout the clip.
     */
    private static void addRivingPeakFrontToeLP1Rotation(AnimationDefinition.Builder builder) {
        builder.m_232279_("front_toe_l_p1", new AnimationChannel(AnimationChannel.Targets.f_232251_,
                new Keyframe(0.0F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.3F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_)));
    }

    /**
     * Up to 0.275, x is the negated body rotation y: body 6.98795 at 0.275 gives -6.98795 here. It
     * then swings to 5.32864 at 0.55. hind_leg_r is an exact copy, and both hind paws carry these
     * values negated.
     */
    private static void addRivingPeakHindLegLRotation(AnimationDefinition.Builder builder) {
        builder.m_232279_("hind_leg_l", new AnimationChannel(AnimationChannel.Targets.f_232251_,
                new Keyframe(0.0F, KeyframeAnimations.m_253186_(0.0F, 0.000F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.075F, KeyframeAnimations.m_253186_(-1.32030F, 0.000F, 0.000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.225F, KeyframeAnimations.m_253186_(-6.48148F, 0.000F, 0.000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.275F, KeyframeAnimations.m_253186_(-6.98795F, 0.000F, 0.000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.325F, KeyframeAnimations.m_253186_(-5.61748F, 0.000F, 0.000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.400F, KeyframeAnimations.m_253186_(-0.40172F, 0.000F, 0.000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.475F, KeyframeAnimations.m_253186_(3.36036F, 0.000F, 0.000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.550F, KeyframeAnimations.m_253186_(5.32864F, 0.000F, 0.000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.825F, KeyframeAnimations.m_253186_(2.47633F, 0.000F, 0.000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.300F, KeyframeAnimations.m_253186_(0.0F, 0.000F, 0.0F), AnimationChannel.Interpolations.f_232229_)));
    }

    /**
     * Two zero keys; the hind shins do not move in Riving Peak.
     */
    private static void addRivingPeakHindShinLRotation(AnimationDefinition.Builder builder) {
        builder.m_232279_("hind_shin_l", new AnimationChannel(AnimationChannel.Targets.f_232251_,
                new Keyframe(0.0F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.3F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_)));
    }

// Private helpers that each add one rotation channel for a body part to a riving-peak
// combat animation builder.
    private static void addRivingPeakHindPawLRotation(AnimationDefinition.Builder builder) {
        // Each x is the negation of hind_leg_l x at the same key (6.98795 against -6.98795 at
        // 0.275, -5.32864 against 5.32864 at 0.55). The right hind paw repeats these numbers.
        builder.m_232279_("hind_paw_l", new AnimationChannel(AnimationChannel.Targets.f_232251_, new Keyframe[]{new Keyframe(0.0f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.075f, KeyframeAnimations.m_253186_(1.32030f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.225f, KeyframeAnimations.m_253186_(6.48148f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.275f, KeyframeAnimations.m_253186_(6.98795f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.325f, KeyframeAnimations.m_253186_(5.61748f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.4f, KeyframeAnimations.m_253186_(0.40172f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.475f, KeyframeAnimations.m_253186_(-3.36036f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.55f, KeyframeAnimations.m_253186_(-5.32864f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.825f, KeyframeAnimations.m_253186_(-2.47633f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.3f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_)}));
    }

    /**
     * The positive counterpart of ear_l on z, peaking at 4.96707 at 0.5. front_shin_r uses these
     * same three values on x.
     */
    private static void addRivingPeakEarRRotation(AnimationDefinition.Builder builder) {
        builder.m_232279_("ear_r", new AnimationChannel(AnimationChannel.Targets.f_232251_, new Keyframe[]{new Keyframe(0.0f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.325f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.19571f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.5f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 4.96707f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.825f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 2.06361f), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.3f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_)}));
    }

    /**
     * Zero at 0 and 1.3, matching the left horn.
     */
    private static void addRivingPeakHornRRotation(AnimationDefinition.Builder builder) {
        builder.m_232279_("horn_r", new AnimationChannel(AnimationChannel.Targets.f_232251_, new Keyframe[]{new Keyframe(0.0f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.3f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_)}));
    }

    /**
     * Same x as mane_l with y and z signs reversed, so at 0.525 the pose is (7.42493, 1.97813,
     * -2.96719) against the left's (7.42493, -1.97813, 2.96719).
     */
    private static void addRivingPeakManeRRotation(AnimationDefinition.Builder builder) {
        builder.m_232279_("mane_r", new AnimationChannel(AnimationChannel.Targets.f_232251_, new Keyframe[]{new Keyframe(0.0f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.225f, KeyframeAnimations.m_253186_(-3.70370f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.3f, KeyframeAnimations.m_253186_(-3.77852f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.35f, KeyframeAnimations.m_253186_(-1.65542f, 0.28615f, -0.42922f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.475f, KeyframeAnimations.m_253186_(6.15301f, 1.85185f, -2.77778f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.525f, KeyframeAnimations.m_253186_(7.42493f, 1.97813f, -2.96719f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.575f, KeyframeAnimations.m_253186_(6.80297f, 1.74143f, -2.61215f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.75f, KeyframeAnimations.m_253186_(1.53851f, 1.11597f, -1.67396f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.9f, KeyframeAnimations.m_253186_(2.04026f, 0.77257f, -1.15885f), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.3f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_)}));
    }

    /**
     * Small compared with front_leg_l. x equals body rotation x at 0.075 and 0.225 (0.94307,
     * 4.62963), peaks at 4.72314 at 0.3 and reaches -8.2921 at 0.525. y and z stay at zero.
     */
    private static void addRivingPeakFrontLegRRotation(AnimationDefinition.Builder builder) {
        builder.m_232279_("front_leg_r", new AnimationChannel(AnimationChannel.Targets.f_232251_, new Keyframe[]{new Keyframe(0.0f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.075f, KeyframeAnimations.m_253186_(0.94307f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.225f, KeyframeAnimations.m_253186_(4.62963f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.3f, KeyframeAnimations.m_253186_(4.72314f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.35f, KeyframeAnimations.m_253186_(2.21234f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.425f, KeyframeAnimations.m_253186_(-3.76156f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.475f, KeyframeAnimations.m_253186_(-6.76533f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.525f, KeyframeAnimations.m_253186_(-8.29210f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.65f, KeyframeAnimations.m_253186_(-7.10000f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.825f, KeyframeAnimations.m_253186_(-3.71450f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.3f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_)}));
    }

    /**
     * Shares its x values with ear_r's z key for key, peaking at 4.96707 at 0.5, then returns to
     * zero at 1.3.
     */
    private static void addRivingPeakFrontShinRRotation(AnimationDefinition.Builder builder) {
        builder.m_232279_("front_shin_r", new AnimationChannel(AnimationChannel.Targets.f_232251_, new Keyframe[]{new Keyframe(0.0f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.325f, KeyframeAnimations.m_253186_(0.19571f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.5f, KeyframeAnimations.m_253186_(4.96707f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.825f, KeyframeAnimations.m_253186_(2.06361f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.3f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_)}));
    }

    /**
     * Up to 0.275, x is the negated body rotation x (-4.99139 against 4.99139). It then turns
     * positive to 3.53856 at 0.55.
     */
    private static void addRivingPeakFrontPawRRotation(AnimationDefinition.Builder builder) {
        builder.m_232279_("front_paw_r", new AnimationChannel(AnimationChannel.Targets.f_232251_, new Keyframe[]{new Keyframe(0.0f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.075f, KeyframeAnimations.m_253186_(-0.94307f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.225f, KeyframeAnimations.m_253186_(-4.62963f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.275f, KeyframeAnimations.m_253186_(-4.99139f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.325f, KeyframeAnimations.m_253186_(-4.02367f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.4f, KeyframeAnimations.m_253186_(-0.41960f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.475f, KeyframeAnimations.m_253186_(2.13570f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.55f, KeyframeAnimations.m_253186_(3.53856f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.825f, KeyframeAnimations.m_253186_(1.65089f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.3f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_)}));
    }

    /**
     * The right toes stay at zero from 0 to 1.3.
     */
    private static void addRivingPeakFrontToeRM1Rotation(AnimationDefinition.Builder builder) {
        builder.m_232279_("front_toe_r_m1", new AnimationChannel(AnimationChannel.Targets.f_232251_, new Keyframe[]{new Keyframe(0.0f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.3f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_)}));
    }

    /**
     * Zero at both ends, like the other right toes.
     */
    private static void addRivingPeakFrontToeR0Rotation(AnimationDefinition.Builder builder) {
        builder.m_232279_("front_toe_r_0", new AnimationChannel(AnimationChannel.Targets.f_232251_, new Keyframe[]{new Keyframe(0.0f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.3f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_)}));
    }

    /**
     * Completes the right toe set, all zero.
     */
    private static void addRivingPeakFrontToeRP1Rotation(AnimationDefinition.Builder builder) {
        builder.m_232279_("front_toe_r_p1", new AnimationChannel(AnimationChannel.Targets.f_232251_, new Keyframe[]{new Keyframe(0.0f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.3f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_)}));
    }

    /**
     * A key-for-key copy of hind_leg_l. Editing only one of the two breaks the matching motion of
     * the hind legs.
     */
    private static void addRivingPeakHindLegRRotation(AnimationDefinition.Builder builder) {
        builder.m_232279_("hind_leg_r", new AnimationChannel(AnimationChannel.Targets.f_232251_, new Keyframe[]{new Keyframe(0.0f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.075f, KeyframeAnimations.m_253186_(-1.32030f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.225f, KeyframeAnimations.m_253186_(-6.48148f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.275f, KeyframeAnimations.m_253186_(-6.98795f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.325f, KeyframeAnimations.m_253186_(-5.61748f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.4f, KeyframeAnimations.m_253186_(-0.40172f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.475f, KeyframeAnimations.m_253186_(3.36036f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.55f, KeyframeAnimations.m_253186_(5.32864f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.825f, KeyframeAnimations.m_253186_(2.47633f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.3f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_)}));
    }

    /**
     * Zero at both ends; no hind shin moves in this clip.
     */
    private static void addRivingPeakHindShinRRotation(AnimationDefinition.Builder builder) {
        builder.m_232279_("hind_shin_r", new AnimationChannel(AnimationChannel.Targets.f_232251_, new Keyframe[]{new Keyframe(0.0f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.3f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_)}));
    }

    /**
     * A copy of hind_paw_l, which is the negated hind leg x at each key.
     */
    private static void addRivingPeakHindPawRRotation(AnimationDefinition.Builder builder) {
        builder.m_232279_("hind_paw_r", new AnimationChannel(AnimationChannel.Targets.f_232251_, new Keyframe[]{new Keyframe(0.0f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.075f, KeyframeAnimations.m_253186_(1.32030f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.225f, KeyframeAnimations.m_253186_(6.48148f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.275f, KeyframeAnimations.m_253186_(6.98795f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.325f, KeyframeAnimations.m_253186_(5.61748f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.4f, KeyframeAnimations.m_253186_(0.40172f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.475f, KeyframeAnimations.m_253186_(-3.36036f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.55f, KeyframeAnimations.m_253186_(-5.32864f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.825f, KeyframeAnimations.m_253186_(-2.47633f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.3f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_)}));
    }

    /**
     * Up to 0.3, y equals chest y and x is -0.75 times chest x. So chest (3.99312, 9.98279) at
     * 0.275 gives (-2.99484, 9.98279) here. tail_2, tail_3 and tail_tip use these x values
     * unchanged and scale this y by 1.15, 1.3 and 1.45.
     */
    private static void addRivingPeakTail1Rotation(AnimationDefinition.Builder builder) {
        builder.m_232279_("tail_1", new AnimationChannel(AnimationChannel.Targets.f_232251_, new Keyframe[]{new Keyframe(0.0f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.075f, KeyframeAnimations.m_253186_(-0.56584f, 1.88615f, 0.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.225f, KeyframeAnimations.m_253186_(-2.77778f, 9.25926f, 0.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.275f, KeyframeAnimations.m_253186_(-2.99484f, 9.98279f, 0.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.3f, KeyframeAnimations.m_253186_(-2.83389f, 9.44629f, 0.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.325f, KeyframeAnimations.m_253186_(-2.35157f, 7.85162f, 0.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.425f, KeyframeAnimations.m_253186_(1.35935f, -4.31747f, 0.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.475f, KeyframeAnimations.m_253186_(2.76290f, -8.90104f, 0.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.5f, KeyframeAnimations.m_253186_(3.31374f, -10.71467f, 0.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.55f, KeyframeAnimations.m_253186_(3.62176f, -11.76032f, 0.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.675f, KeyframeAnimations.m_253186_(2.97706f, -9.67545f, 0.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.825f, KeyframeAnimations.m_253186_(1.65089f, -5.36539f, 0.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.95f, KeyframeAnimations.m_253186_(1.39808f, -4.54376f, 0.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.2f, KeyframeAnimations.m_253186_(0.20192f, -0.65624f, 0.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.3f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_)}));
    }

// Private helpers that each add one rotation or position channel to an animation builder
// for the combat poses.
    /**
     * Riving Peak: tail_2 rotation keyframes.
     */
    private static void addRivingPeakTail2Rotation(AnimationDefinition.Builder builder) {
        // y is 1.15 times tail_1's y at the shared keys: 9.98279 gives 11.48021 at 0.275, and
        // -11.76032 gives -13.52437 at 0.55. x is copied unchanged. The 1.175 key sits where
        // tail_1 keys at 1.2.
        builder.m_232279_("tail_2", new AnimationChannel(AnimationChannel.Targets.f_232251_,
                new Keyframe(0f, KeyframeAnimations.m_253186_(0f, 0f, 0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.075f, KeyframeAnimations.m_253186_(-0.56584f, 2.16907f, 0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.225f, KeyframeAnimations.m_253186_(-2.77778f, 10.64815f, 0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.275f, KeyframeAnimations.m_253186_(-2.99484f, 11.48021f, 0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.3f, KeyframeAnimations.m_253186_(-2.83389f, 10.86323f, 0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.325f, KeyframeAnimations.m_253186_(-2.35157f, 9.02936f, 0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.425f, KeyframeAnimations.m_253186_(1.35935f, -4.96509f, 0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.475f, KeyframeAnimations.m_253186_(2.7629f, -10.23619f, 0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.5f, KeyframeAnimations.m_253186_(3.31374f, -12.32187f, 0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.55f, KeyframeAnimations.m_253186_(3.62176f, -13.52437f, 0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.675f, KeyframeAnimations.m_253186_(2.97706f, -11.12677f, 0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.825f, KeyframeAnimations.m_253186_(1.65089f, -6.1702f, 0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.95f, KeyframeAnimations.m_253186_(1.39808f, -5.22532f, 0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.175f, KeyframeAnimations.m_253186_(0.30178f, -1.12791f, 0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.3f, KeyframeAnimations.m_253186_(0f, 0f, 0f), AnimationChannel.Interpolations.f_232229_)));
    }

    /**
     * Riving Peak: tail_3 rotation keyframes.
     */
    private static void addRivingPeakTail3Rotation(AnimationDefinition.Builder builder) {
        // y is 1.3 times tail_1's y, so -11.76032 gives -15.28842 at 0.55. It adds keys at 0.025
        // and 0.525 that tail_1 lacks; at 0.525 y is already -15.13055.
        builder.m_232279_("tail_3", new AnimationChannel(AnimationChannel.Targets.f_232251_,
                new Keyframe(0f, KeyframeAnimations.m_253186_(0f, 0f, 0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.025f, KeyframeAnimations.m_253186_(-0.0724f, 0.31372f, 0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.075f, KeyframeAnimations.m_253186_(-0.56584f, 2.45199f, 0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.225f, KeyframeAnimations.m_253186_(-2.77778f, 12.03704f, 0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.275f, KeyframeAnimations.m_253186_(-2.99484f, 12.97762f, 0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.3f, KeyframeAnimations.m_253186_(-2.83389f, 12.28018f, 0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.325f, KeyframeAnimations.m_253186_(-2.35157f, 10.20711f, 0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.425f, KeyframeAnimations.m_253186_(1.35935f, -5.61271f, 0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.475f, KeyframeAnimations.m_253186_(2.7629f, -11.57135f, 0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.5f, KeyframeAnimations.m_253186_(3.31374f, -13.92907f, 0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.525f, KeyframeAnimations.m_253186_(3.59057f, -15.13055f, 0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.55f, KeyframeAnimations.m_253186_(3.62176f, -15.28842f, 0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.675f, KeyframeAnimations.m_253186_(2.97706f, -12.57809f, 0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.825f, KeyframeAnimations.m_253186_(1.65089f, -6.97501f, 0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.95f, KeyframeAnimations.m_253186_(1.39808f, -5.90689f, 0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.175f, KeyframeAnimations.m_253186_(0.30178f, -1.27503f, 0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.3f, KeyframeAnimations.m_253186_(0f, 0f, 0f), AnimationChannel.Interpolations.f_232229_)));
    }

    /**
     * Riving Peak: tail_tip rotation keyframes.
     */
    private static void addRivingPeakTailTipRotation(AnimationDefinition.Builder builder) {
        // y is 1.45 times tail_1's y, so 9.98279 gives 14.47504 at 0.275 and the low point is
        // -17.05246 at 0.55, the widest swing in the chain. It adds a 0.175 key on top of tail_3's
        // extra keys.
        builder.m_232279_("tail_tip", new AnimationChannel(AnimationChannel.Targets.f_232251_,
                new Keyframe(0f, KeyframeAnimations.m_253186_(0f, 0f, 0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.025f, KeyframeAnimations.m_253186_(-0.0724f, 0.34992f, 0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.075f, KeyframeAnimations.m_253186_(-0.56584f, 2.73491f, 0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.175f, KeyframeAnimations.m_253186_(-2.14716f, 10.37793f, 0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.225f, KeyframeAnimations.m_253186_(-2.77778f, 13.42593f, 0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.275f, KeyframeAnimations.m_253186_(-2.99484f, 14.47504f, 0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.3f, KeyframeAnimations.m_253186_(-2.83389f, 13.69712f, 0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.325f, KeyframeAnimations.m_253186_(-2.35157f, 11.38485f, 0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.425f, KeyframeAnimations.m_253186_(1.35935f, -6.26033f, 0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.475f, KeyframeAnimations.m_253186_(2.7629f, -12.9065f, 0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.5f, KeyframeAnimations.m_253186_(3.31374f, -15.53627f, 0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.525f, KeyframeAnimations.m_253186_(3.59057f, -16.87638f, 0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.55f, KeyframeAnimations.m_253186_(3.62176f, -17.05246f, 0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.675f, KeyframeAnimations.m_253186_(2.97706f, -14.0294f, 0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.825f, KeyframeAnimations.m_253186_(1.65089f, -7.77982f, 0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.95f, KeyframeAnimations.m_253186_(1.39808f, -6.58845f, 0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.175f, KeyframeAnimations.m_253186_(0.30178f, -1.42215f, 0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.3f, KeyframeAnimations.m_253186_(0f, 0f, 0f), AnimationChannel.Interpolations.f_232229_)));
    }

    /**
     * Zero at 0 and 3.0; the root only translates in Thunder Call.
     */
    private static void addThunderCallRootRotation(AnimationDefinition.Builder builder) {
        builder.m_232279_("root", new AnimationChannel(AnimationChannel.Targets.f_232251_,
                new Keyframe(0f, KeyframeAnimations.m_253186_(0f, 0f, 0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.0f, KeyframeAnimations.m_253186_(0f, 0f, 0f), AnimationChannel.Interpolations.f_232229_)
        ));
    }

    /**
     * y rises in steps with pauses between rises (0.74614 at 0.4 and 0.77824 at 0.65; 1.33494 at
     * 0.9 and 1.44507 at 1.15) to 1.86821 at 1.35. From 1.35 to 1.9 the values mirror in time
     * around a hold at 1.6 and 1.65: 1.86821, 1.80282, 1.52583, 1.52583, 1.80282, 1.86821. y then
     * descends to the rest value 0.08 at 3.0.
     */
    private static void addThunderCallRootPosition(AnimationDefinition.Builder builder) {
        builder.m_232279_("root", new AnimationChannel(AnimationChannel.Targets.f_232250_,
                new Keyframe(0f, KeyframeAnimations.m_253126_(0.0f, 0.08f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.15f, KeyframeAnimations.m_253126_(0.0f, 0.20149f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.4f, KeyframeAnimations.m_253126_(0.0f, 0.74614f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.65f, KeyframeAnimations.m_253126_(0.0f, 0.77824f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.9f, KeyframeAnimations.m_253126_(0.0f, 1.33494f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.15f, KeyframeAnimations.m_253126_(0.0f, 1.44507f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.35f, KeyframeAnimations.m_253126_(0.0f, 1.86821f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.45f, KeyframeAnimations.m_253126_(0.0f, 1.80282f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.6f, KeyframeAnimations.m_253126_(0.0f, 1.52583f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.65f, KeyframeAnimations.m_253126_(0.0f, 1.52583f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.80f, KeyframeAnimations.m_253126_(0.0f, 1.80282f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.90f, KeyframeAnimations.m_253126_(0.0f, 1.86821f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.25f, KeyframeAnimations.m_253126_(0.0f, 1.23244f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.45f, KeyframeAnimations.m_253126_(0.0f, 0.64606f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.0f, KeyframeAnimations.m_253126_(0.0f, 0.08f, 0.0f), AnimationChannel.Interpolations.f_232229_)
        ));
    }

    /**
     * Only x moves, with three keys between the ends: -2 at 1.3, -1.95199 at 2.1 and -0.64801 at
     * 2.45. The neck, head, ears and legs are multiples of these values at the same keys, so the
     * whole upper-body pose at those times follows from this curve.
     */
    private static void addThunderCallBodyRotation(AnimationDefinition.Builder builder) {
        builder.m_232279_("body", new AnimationChannel(AnimationChannel.Targets.f_232251_,
                new Keyframe(0f, KeyframeAnimations.m_253186_(0f, 0f, 0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.3f, KeyframeAnimations.m_253186_(-2f, 0f, 0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.1f, KeyframeAnimations.m_253186_(-1.95199f, 0f, 0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.45f, KeyframeAnimations.m_253186_(-0.64801f, 0f, 0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.0f, KeyframeAnimations.m_253186_(0f, 0f, 0f), AnimationChannel.Interpolations.f_232229_)
        ));
    }

    /**
     * y sinks as the root rises, bottoming at -1.02119 at 1.35 and again from 1.85 to 1.9, where
     * two equal keys hold it. Its middle keys (1.6, 1.7) do not line up with the root's 1.6 and
     * 1.65 hold.
     */
    private static void addThunderCallBodyPosition(AnimationDefinition.Builder builder) {
        builder.m_232279_("body", new AnimationChannel(AnimationChannel.Targets.f_232250_,
            new Keyframe(0f, KeyframeAnimations.m_253126_(0f, 0.0f, 0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.2f, KeyframeAnimations.m_253126_(0f, -0.10064f, 0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.4f, KeyframeAnimations.m_253126_(0f, -0.37564f, 0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.65f, KeyframeAnimations.m_253126_(0f, -0.32361f, 0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.9f, KeyframeAnimations.m_253126_(0f, -0.71232f, 0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.15f, KeyframeAnimations.m_253126_(0f, -0.63998f, 0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.35f, KeyframeAnimations.m_253126_(0f, -1.02119f, 0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.45f, KeyframeAnimations.m_253126_(0f, -0.9558f, 0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.6f, KeyframeAnimations.m_253126_(0f, -0.67881f, 0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.7f, KeyframeAnimations.m_253126_(0f, -0.7442f, 0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.85f, KeyframeAnimations.m_253126_(0f, -1.02119f, 0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.9f, KeyframeAnimations.m_253126_(0f, -1.02119f, 0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.1f, KeyframeAnimations.m_253126_(0f, -0.66251f, 0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.3f, KeyframeAnimations.m_253126_(0f, -0.56575f, 0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.5f, KeyframeAnimations.m_253126_(0f, -0.255f, 0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(3.0f, KeyframeAnimations.m_253126_(0f, 0f, 0f), AnimationChannel.Interpolations.f_232229_)
        ));
    }

    /**
     * Zero at 0 and 3.0 only; the chest's motion in this clip comes entirely from the scale
     * channel.
     */
    private static void addThunderCallChestRotation(AnimationDefinition.Builder builder) {
        builder.m_232279_("chest", new AnimationChannel(AnimationChannel.Targets.f_232251_,
                new Keyframe(0f, KeyframeAnimations.m_253186_(0f, 0f, 0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.0f, KeyframeAnimations.m_253186_(0f, 0f, 0f), AnimationChannel.Interpolations.f_232229_)
        ));
    }

/*
 * Thunder-call combat animation channels, one helper per model body part,
 * each adding its keyframes to an animation builder.
 */
    private static void addThunderCallChestScale(AnimationDefinition.Builder builder) {
        // x and z are equal at every key. They grow to 1.018 by 1.35 and hold there until 1.9,
        // while y pulses on its own: 1.02985 at 1.15, back to 1.01834 at 1.35, then 1.03166 at 1.6
        // and 1.0309 at 2.1. The pairs 1.35/1.4 and 1.85/1.9 repeat identical values, holding the
        // shape, and the end is exactly 1.0.
        builder.m_232279_(
            "chest",
            new AnimationChannel(
                AnimationChannel.Targets.f_232252_,
                new Keyframe(
                    0.0F, KeyframeAnimations.m_253004_(1.0, 1.0, 1.0), AnimationChannel.Interpolations.f_232229_
                ),
                new Keyframe(
                    0.4F, KeyframeAnimations.m_253004_(1.0066200494766235, 1.0067499876022339, 1.0066200494766235), AnimationChannel.Interpolations.f_232229_
                ),
                new Keyframe(
                    0.6F, KeyframeAnimations.m_253004_(1.0082299709320068, 1.0144699811935425, 1.0082299709320068), AnimationChannel.Interpolations.f_232229_
                ),
                new Keyframe(
                    0.9F, KeyframeAnimations.m_253004_(1.0125600099563599, 1.0127899646759033, 1.0125600099563599), AnimationChannel.Interpolations.f_232229_
                ),
                new Keyframe(
                    1.1F, KeyframeAnimations.m_253004_(1.016260027885437, 1.0285999774932861, 1.016260027885437), AnimationChannel.Interpolations.f_232229_
                ),
                new Keyframe(
                    1.15F, KeyframeAnimations.m_253004_(1.0169700384140015, 1.0298500061035156, 1.0169700384140015), AnimationChannel.Interpolations.f_232229_
                ),
                new Keyframe(
                    1.35F, KeyframeAnimations.m_253004_(1.0180000066757202, 1.018339991569519, 1.0180000066757202), AnimationChannel.Interpolations.f_232229_
                ),
                new Keyframe(
                    1.4F, KeyframeAnimations.m_253004_(1.0180000066757202, 1.018339991569519, 1.0180000066757202), AnimationChannel.Interpolations.f_232229_
                ),
                new Keyframe(
                    1.6F, KeyframeAnimations.m_253004_(1.0180000066757202, 1.0316599607467651, 1.0180000066757202), AnimationChannel.Interpolations.f_232229_
                ),
                new Keyframe(
                    1.7F, KeyframeAnimations.m_253004_(1.0180000066757202, 1.0291099548339844, 1.0180000066757202), AnimationChannel.Interpolations.f_232229_
                ),
                new Keyframe(
                    1.85F, KeyframeAnimations.m_253004_(1.0180000066757202, 1.018339991569519, 1.0180000066757202), AnimationChannel.Interpolations.f_232229_
                ),
                new Keyframe(
                    1.9F, KeyframeAnimations.m_253004_(1.0180000066757202, 1.018339991569519, 1.0180000066757202), AnimationChannel.Interpolations.f_232229_
                ),
                new Keyframe(
                    2.1F, KeyframeAnimations.m_253004_(1.0175700187683105, 1.030900001525879, 1.0175700187683105), AnimationChannel.Interpolations.f_232229_
                ),
                new Keyframe(
                    2.15F, KeyframeAnimations.m_253004_(1.016409993171692, 1.0288599729537964, 1.016409993171692), AnimationChannel.Interpolations.f_232229_
                ),
                new Keyframe(
                    2.35F, KeyframeAnimations.m_253004_(1.0086699724197388, 1.008829951286316, 1.0086699724197388), AnimationChannel.Interpolations.f_232229_
                ),
                new Keyframe(
                    2.6F, KeyframeAnimations.m_253004_(1.0048400163650513, 1.0085099935531616, 1.0048400163650513), AnimationChannel.Interpolations.f_232229_
                ),
                new Keyframe(
                    2.8F, KeyframeAnimations.m_253004_(1.0018999576568604, 1.002210021018982, 1.0018999576568604), AnimationChannel.Interpolations.f_232229_
                ),
                new Keyframe(
                    3.0F, KeyframeAnimations.m_253004_(1.0, 1.0, 1.0), AnimationChannel.Interpolations.f_232229_
                )
            )
        );
    }

    /**
     * x is 4.5 times body rotation x at the shared keys: -2 gives -9 at 1.3, -1.95199 gives
     * -8.78395 at 2.1, and -0.64801 gives -2.91605 at 2.45. Extra keys at 0.45, 0.7 and 1.1 shape
     * the lead-in before 1.3.
     */
    private static void addThunderCallNeckRotation(AnimationDefinition.Builder builder) {
        builder.m_232279_(
            "neck",
            new AnimationChannel(
                AnimationChannel.Targets.f_232251_,
                new Keyframe(
                    0.0F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_
                ),
                new Keyframe(
                    0.45F, KeyframeAnimations.m_253186_(-3.69703F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_
                ),
                new Keyframe(
                    0.7F, KeyframeAnimations.m_253186_(-4.5648F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_
                ),
                new Keyframe(
                    1.1F, KeyframeAnimations.m_253186_(-8.13173F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_
                ),
                new Keyframe(
                    1.3F, KeyframeAnimations.m_253186_(-9.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_
                ),
                new Keyframe(
                    2.1F, KeyframeAnimations.m_253186_(-8.78395F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_
                ),
                new Keyframe(
                    2.45F, KeyframeAnimations.m_253186_(-2.91605F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_
                ),
                new Keyframe(
                    3.0F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_
                )
            )
        );
    }

    /**
     * x is 6 times body rotation x at 1.3, 2.1 and 2.45 (-12, -11.71193, -3.88807), and holds at
     * -12 from 1.3 through 1.9. z flips sign at almost every key, matching horn_l's z at 0.9 and
     * 1.15 (-0.39804, 0.53799). It swings between 0.57063 and -0.57063 while x holds.
     */
    private static void addThunderCallHeadRotation(AnimationDefinition.Builder builder) {
        builder.m_232279_(
            "head",
            new AnimationChannel(
                AnimationChannel.Targets.f_232251_,
                new Keyframe(
                    0.0F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_
                ),
                new Keyframe(
                    0.15F, KeyframeAnimations.m_253186_(-0.98588F, 0.0F, 0.04688F), AnimationChannel.Interpolations.f_232229_
                ),
                new Keyframe(
                    0.45F, KeyframeAnimations.m_253186_(-4.92938F, 0.0F, -0.14487F), AnimationChannel.Interpolations.f_232229_
                ),
                new Keyframe(
                    0.75F, KeyframeAnimations.m_253186_(-6.55769F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_
                ),
                new Keyframe(
                    0.9F, KeyframeAnimations.m_253186_(-8.37049F, 0.0F, -0.39804F), AnimationChannel.Interpolations.f_232229_
                ),
                new Keyframe(
                    1.15F, KeyframeAnimations.m_253186_(-11.3136F, 0.0F, 0.53799F), AnimationChannel.Interpolations.f_232229_
                ),
                new Keyframe(
                    1.3F, KeyframeAnimations.m_253186_(-12.0F, 0.0F, -0.35267F), AnimationChannel.Interpolations.f_232229_
                ),
                new Keyframe(
                    1.65F, KeyframeAnimations.m_253186_(-12.0F, 0.0F, 0.57063F), AnimationChannel.Interpolations.f_232229_
                ),
                new Keyframe(
                    1.9F, KeyframeAnimations.m_253186_(-12.0F, 0.0F, -0.57063F), AnimationChannel.Interpolations.f_232229_
                ),
                new Keyframe(
                    2.1F, KeyframeAnimations.m_253186_(-11.71193F, 0.0F, 0.55694F), AnimationChannel.Interpolations.f_232229_
                ),
                new Keyframe(
                    2.45F, KeyframeAnimations.m_253186_(-3.88807F, 0.0F, -0.11427F), AnimationChannel.Interpolations.f_232229_
                ),
                new Keyframe(
                    3.0F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_
                )
            )
        );
    }

    /**
     * The jaw opens to 7.31692 at 1.15, then alternates between 6.23915 and 7.76085, which average
     * 7, at 1.4, 1.6 and 1.85. It closes from 7.57454 at 2.1 to zero at 3.0. These keys do not
     * follow the body rotation.
     */
    private static void addThunderCallJawRotation(AnimationDefinition.Builder builder) {
        builder.m_232279_(
            "jaw",
            new AnimationChannel(
                AnimationChannel.Targets.f_232251_,
                new Keyframe(
                    0.0F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_
                ),
                new Keyframe(
                    0.55F, KeyframeAnimations.m_253186_(3.3616F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_
                ),
                new Keyframe(
                    0.85F, KeyframeAnimations.m_253186_(4.01552F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_
                ),
                new Keyframe(
                    1.15F, KeyframeAnimations.m_253186_(7.31692F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_
                ),
                new Keyframe(
                    1.4F, KeyframeAnimations.m_253186_(6.23915F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_
                ),
                new Keyframe(
                    1.6F, KeyframeAnimations.m_253186_(7.76085F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_
                ),
                new Keyframe(
                    1.85F, KeyframeAnimations.m_253186_(6.23915F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_
                ),
                new Keyframe(
                    2.1F, KeyframeAnimations.m_253186_(7.57454F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_
                ),
                new Keyframe(
                    2.4F, KeyframeAnimations.m_253186_(2.42291F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_
                ),
                new Keyframe(
                    3.0F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_
                )
            )
        );
    }

    /**
     * z is 2 times body rotation x at 1.3, 2.1 and 2.45: -4, -3.90398, -1.29602. ear_r uses the
     * same values positive.
     */
    private static void addThunderCallEarLRotation(AnimationDefinition.Builder builder) {
        builder.m_232279_(
            "ear_l",
            new AnimationChannel(
                AnimationChannel.Targets.f_232251_,
                new Keyframe(
                    0.0F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_
                ),
                new Keyframe(
                    1.3F, KeyframeAnimations.m_253186_(0.0F, 0.0F, -4.0F), AnimationChannel.Interpolations.f_232229_
                ),
                new Keyframe(
                    2.1F, KeyframeAnimations.m_253186_(0.0F, 0.0F, -3.90398F), AnimationChannel.Interpolations.f_232229_
                ),
                new Keyframe(
                    2.45F, KeyframeAnimations.m_253186_(0.0F, 0.0F, -1.29602F), AnimationChannel.Interpolations.f_232229_
                ),
                new Keyframe(
                    3.0F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_
                )
            )
        );
    }

    /**
     * Only z moves, flipping sign about every 0.25 from 0.65 to 2.35 with magnitudes up to
     * 0.57063. horn_r has the same keys with each sign reversed, so at each key the two horns tilt
     * opposite ways.
     */
    private static void addThunderCallHornLRotation(AnimationDefinition.Builder builder) {
        builder.m_232279_(
            "horn_l",
            new AnimationChannel(
                AnimationChannel.Targets.f_232251_,
                new Keyframe(
                    0.0F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_
                ),
                new Keyframe(
                    0.65F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.27204F), AnimationChannel.Interpolations.f_232229_
                ),
                new Keyframe(
                    0.9F, KeyframeAnimations.m_253186_(0.0F, 0.0F, -0.39804F), AnimationChannel.Interpolations.f_232229_
                ),
                new Keyframe(
                    1.15F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.53799F), AnimationChannel.Interpolations.f_232229_
                ),
                new Keyframe(
                    1.35F, KeyframeAnimations.m_253186_(0.0F, 0.0F, -0.57063F), AnimationChannel.Interpolations.f_232229_
                ),
                new Keyframe(
                    1.6F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.57063F), AnimationChannel.Interpolations.f_232229_
                ),
                new Keyframe(
                    1.85F, KeyframeAnimations.m_253186_(0.0F, 0.0F, -0.57063F), AnimationChannel.Interpolations.f_232229_
                ),
                new Keyframe(
                    2.1F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.55694F), AnimationChannel.Interpolations.f_232229_
                ),
                new Keyframe(
                    2.35F, KeyframeAnimations.m_253186_(0.0F, 0.0F, -0.27475F), AnimationChannel.Interpolations.f_232229_
                ),
                new Keyframe(
                    3.0F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_
                )
            )
        );
    }

    /**
     * Builds up in uneven steps to 1.15, then alternates between (8.14127, 0, 5.85873) at 1.35 and
     * 1.9 and the swapped (5.85873, 0, 8.14127) at 1.6. In each of those poses x plus z is 14. It
     * decays from 2.1 and reaches zero at 3.0, and mane_r repeats x with z negated.
     */
    private static void addThunderCallManeLRotation(AnimationDefinition.Builder builder) {
        builder.m_232279_(
            "mane_l",
            new AnimationChannel(
                AnimationChannel.Targets.f_232251_,
                new Keyframe(
                    0.0F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_
                ),
                new Keyframe(
                    0.2F, KeyframeAnimations.m_253186_(0.85127F, 0.0F, 1.04204F), AnimationChannel.Interpolations.f_232229_
                ),
                new Keyframe(
                    0.4F, KeyframeAnimations.m_253186_(2.99471F, 0.0F, 2.1551F), AnimationChannel.Interpolations.f_232229_
                ),
                new Keyframe(
                    0.65F, KeyframeAnimations.m_253186_(2.79301F, 0.0F, 3.88115F), AnimationChannel.Interpolations.f_232229_
                ),
                new Keyframe(
                    0.9F, KeyframeAnimations.m_253186_(5.67887F, 0.0F, 4.0867F), AnimationChannel.Interpolations.f_232229_
                ),
                new Keyframe(
                    1.15F, KeyframeAnimations.m_253186_(5.52361F, 0.0F, 7.67559F), AnimationChannel.Interpolations.f_232229_
                ),
                new Keyframe(
                    1.35F, KeyframeAnimations.m_253186_(8.14127F, 0.0F, 5.85873F), AnimationChannel.Interpolations.f_232229_
                ),
                new Keyframe(
                    1.6F, KeyframeAnimations.m_253186_(5.85873F, 0.0F, 8.14127F), AnimationChannel.Interpolations.f_232229_
                ),
                new Keyframe(
                    1.9F, KeyframeAnimations.m_253186_(8.14127F, 0.0F, 5.85873F), AnimationChannel.Interpolations.f_232229_
                ),
                new Keyframe(
                    2.1F, KeyframeAnimations.m_253186_(5.71809F, 0.0F, 7.94583F), AnimationChannel.Interpolations.f_232229_
                ),
                new Keyframe(
                    2.15F, KeyframeAnimations.m_253186_(5.34117F, 0.0F, 7.42207F), AnimationChannel.Interpolations.f_232229_
                ),
                new Keyframe(
                    2.3F, KeyframeAnimations.m_253186_(4.56084F, 0.0F, 3.72585F), AnimationChannel.Interpolations.f_232229_
                ),
                new Keyframe(
                    2.4F, KeyframeAnimations.m_253186_(3.16158F, 0.0F, 2.27518F), AnimationChannel.Interpolations.f_232229_
                ),
                new Keyframe(
                    2.6F, KeyframeAnimations.m_253186_(1.57483F, 0.0F, 2.18837F), AnimationChannel.Interpolations.f_232229_
                ),
                new Keyframe(
                    3.0F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_
                )
            )
        );
    }

    /**
     * z is 1.25 times body rotation x at 1.3, 2.1 and 2.45 (-2.5, -2.43999, -0.81001); x and y
     * stay zero. hind_leg_l has exactly these values.
     */
    private static void addThunderCallFrontLegLRotation(AnimationDefinition.Builder builder) {
        builder.m_232279_(
            "front_leg_l",
            new AnimationChannel(
                AnimationChannel.Targets.f_232251_,
                new Keyframe(
                    0.0F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_
                ),
                new Keyframe(
                    1.3F, KeyframeAnimations.m_253186_(0.0F, 0.0F, -2.5F), AnimationChannel.Interpolations.f_232229_
                ),
                new Keyframe(
                    2.1F, KeyframeAnimations.m_253186_(0.0F, 0.0F, -2.43999F), AnimationChannel.Interpolations.f_232229_
                ),
                new Keyframe(
                    2.45F, KeyframeAnimations.m_253186_(0.0F, 0.0F, -0.81001F), AnimationChannel.Interpolations.f_232229_
                ),
                new Keyframe(
                    3.0F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_
                )
            )
        );
    }

    /**
     * Zero at 0 and 3.0; the left foreleg bends only at its top joint in this clip.
     */
    private static void addThunderCallFrontShinLRotation(AnimationDefinition.Builder builder) {
        builder.m_232279_(
            "front_shin_l",
            new AnimationChannel(
                AnimationChannel.Targets.f_232251_,
                new Keyframe(
                    0.0F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_
                ),
                new Keyframe(
                    3.0F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_
                )
            )
        );
    }

    /**
     * Holds zero across the clip while the leg above it tilts on z.
     */
    private static void addThunderCallFrontPawLRotation(AnimationDefinition.Builder builder) {
        builder.m_232279_(
            "front_paw_l",
            new AnimationChannel(
                AnimationChannel.Targets.f_232251_,
                new Keyframe(
                    0.0F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_
                ),
                new Keyframe(
                    3.0F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_
                )
            )
        );
    }

    /**
     * The toe channels here are the same two zero keys, only the part name differs.
     */
    private static void addThunderCallFrontToeLM1Rotation(AnimationDefinition.Builder builder) {
        builder.m_232279_(
            "front_toe_l_m1",
            new AnimationChannel(
                AnimationChannel.Targets.f_232251_,
                new Keyframe(
                    0.0F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_
                ),
                new Keyframe(
                    3.0F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_
                )
            )
        );
    }

    /**
     * Zero at both ends, like every toe in Thunder Call.
     */
    private static void addThunderCallFrontToeL0Rotation(AnimationDefinition.Builder builder) {
        builder.m_232279_(
            "front_toe_l_0",
            new AnimationChannel(
                AnimationChannel.Targets.f_232251_,
                new Keyframe(
                    0.0F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_
                ),
                new Keyframe(
                    3.0F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_
                )
            )
        );
    }

    /**
     * The third left toe, also zero for the whole clip.
     */
    private static void addThunderCallFrontToeLP1Rotation(AnimationDefinition.Builder builder) {
        builder.m_232279_(
            "front_toe_l_p1",
            new AnimationChannel(
                AnimationChannel.Targets.f_232251_,
                new Keyframe(
                    0.0F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_
                ),
                new Keyframe(
                    3.0F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_
                )
            )
        );
    }

    /**
     * The same keys and values as front_leg_l, so both left legs tilt together; the right legs use
     * the positive values.
     */
    private static void addThunderCallHindLegLRotation(AnimationDefinition.Builder builder) {
        builder.m_232279_(
            "hind_leg_l",
            new AnimationChannel(
                AnimationChannel.Targets.f_232251_,
                new Keyframe(
                    0.0F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_
                ),
                new Keyframe(
                    1.3F, KeyframeAnimations.m_253186_(0.0F, 0.0F, -2.5F), AnimationChannel.Interpolations.f_232229_
                ),
                new Keyframe(
                    2.1F, KeyframeAnimations.m_253186_(0.0F, 0.0F, -2.43999F), AnimationChannel.Interpolations.f_232229_
                ),
                new Keyframe(
                    2.45F, KeyframeAnimations.m_253186_(0.0F, 0.0F, -0.81001F), AnimationChannel.Interpolations.f_232229_
                ),
                new Keyframe(
                    3.0F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_
                )
            )
        );
    }

// Private helpers that add rotation channels for the thunder call animation
// to a given animation builder.
    private static void addThunderCallHindShinLRotation(AnimationDefinition.Builder builder) {
        // Zero at 0 and 3.0. None of the shin or paw channels on either side moves in Thunder
        // Call.
        builder.m_232279_("hind_shin_l", new AnimationChannel(AnimationChannel.Targets.f_232251_, new Keyframe[]{new Keyframe(0.0f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(3.0f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_)}));
    }

    private static void addThunderCallHindPawLRotation(AnimationDefinition.Builder builder) {
        // Zero at both ends, like the other paws in this clip.
        builder.m_232279_("hind_paw_l", new AnimationChannel(AnimationChannel.Targets.f_232251_, new Keyframe[]{new Keyframe(0.0f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(3.0f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_)}));
    }

    /**
     * The positive twin of ear_l: z 4 at 1.3 is the body's -2 times -2.
     */
    private static void addThunderCallEarRRotation(AnimationDefinition.Builder builder) {
        builder.m_232279_("ear_r", new AnimationChannel(AnimationChannel.Targets.f_232251_, new Keyframe[]{new Keyframe(0.0f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.3f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 4.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.1f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 3.90398f), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.45f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 1.29602f), AnimationChannel.Interpolations.f_232229_), new Keyframe(3.0f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_)}));
    }

    /**
     * A sign-reversed copy of horn_l at each key, for example 0.57063 at 1.35 where horn_l has
     * -0.57063.
     */
    private static void addThunderCallHornRRotation(AnimationDefinition.Builder builder) {
        builder.m_232279_("horn_r", new AnimationChannel(AnimationChannel.Targets.f_232251_, new Keyframe[]{new Keyframe(0.0f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.65f, KeyframeAnimations.m_253186_(0.0f, 0.0f, -0.27204f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.9f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.39804f), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.15f, KeyframeAnimations.m_253186_(0.0f, 0.0f, -0.53799f), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.35f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.57063f), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.6f, KeyframeAnimations.m_253186_(0.0f, 0.0f, -0.57063f), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.85f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.57063f), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.1f, KeyframeAnimations.m_253186_(0.0f, 0.0f, -0.55694f), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.35f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.27475f), AnimationChannel.Interpolations.f_232229_), new Keyframe(3.0f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_)}));
    }

    /**
     * Same x as mane_l with z negated, so at 1.6 the pose is (5.85873, 0, -8.14127) against the
     * left's (5.85873, 0, 8.14127).
     */
    private static void addThunderCallManeRRotation(AnimationDefinition.Builder builder) {
        builder.m_232279_("mane_r", new AnimationChannel(AnimationChannel.Targets.f_232251_, new Keyframe[]{new Keyframe(0.0f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.2f, KeyframeAnimations.m_253186_(0.85127f, 0.0f, -1.04204f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.4f, KeyframeAnimations.m_253186_(2.99471f, 0.0f, -2.1551f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.65f, KeyframeAnimations.m_253186_(2.79301f, 0.0f, -3.88115f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.9f, KeyframeAnimations.m_253186_(5.67887f, 0.0f, -4.0867f), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.15f, KeyframeAnimations.m_253186_(5.52361f, 0.0f, -7.67559f), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.35f, KeyframeAnimations.m_253186_(8.14127f, 0.0f, -5.85873f), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.6f, KeyframeAnimations.m_253186_(5.85873f, 0.0f, -8.14127f), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.9f, KeyframeAnimations.m_253186_(8.14127f, 0.0f, -5.85873f), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.1f, KeyframeAnimations.m_253186_(5.71809f, 0.0f, -7.94583f), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.15f, KeyframeAnimations.m_253186_(5.34117f, 0.0f, -7.42207f), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.3f, KeyframeAnimations.m_253186_(4.56084f, 0.0f, -3.72585f), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.4f, KeyframeAnimations.m_253186_(3.16158f, 0.0f, -2.27518f), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.6f, KeyframeAnimations.m_253186_(1.57483f, 0.0f, -2.18837f), AnimationChannel.Interpolations.f_232229_), new Keyframe(3.0f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_)}));
    }

    /**
     * z is +2.5 at 1.3, the positive counterpart of front_leg_l, and then 2.43999 and 0.81001.
     * hind_leg_r copies it.
     */
    private static void addThunderCallFrontLegRRotation(AnimationDefinition.Builder builder) {
        builder.m_232279_("front_leg_r", new AnimationChannel(AnimationChannel.Targets.f_232251_, new Keyframe[]{new Keyframe(0.0f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.3f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 2.5f), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.1f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 2.43999f), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.45f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.81001f), AnimationChannel.Interpolations.f_232229_), new Keyframe(3.0f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_)}));
    }

    /**
     * Zero at 0 and 3.0, matching front_shin_l.
     */
    private static void addThunderCallFrontShinRRotation(AnimationDefinition.Builder builder) {
        builder.m_232279_("front_shin_r", new AnimationChannel(AnimationChannel.Targets.f_232251_, new Keyframe[]{new Keyframe(0.0f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(3.0f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_)}));
    }

    /**
     * Holds zero for the whole clip.
     */
    private static void addThunderCallFrontPawRRotation(AnimationDefinition.Builder builder) {
        builder.m_232279_("front_paw_r", new AnimationChannel(AnimationChannel.Targets.f_232251_, new Keyframe[]{new Keyframe(0.0f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(3.0f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_)}));
    }

    /**
     * Zero at both ends; no right toe moves.
     */
    private static void addThunderCallFrontToeRM1Rotation(AnimationDefinition.Builder builder) {
        builder.m_232279_("front_toe_r_m1", new AnimationChannel(AnimationChannel.Targets.f_232251_, new Keyframe[]{new Keyframe(0.0f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(3.0f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_)}));
    }

    /**
     * Same two zero keys as the other right toes.
     */
    private static void addThunderCallFrontToeR0Rotation(AnimationDefinition.Builder builder) {
        builder.m_232279_("front_toe_r_0", new AnimationChannel(AnimationChannel.Targets.f_232251_, new Keyframe[]{new Keyframe(0.0f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(3.0f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_)}));
    }

    /**
     * The last right toe, zero throughout.
     */
    private static void addThunderCallFrontToeRP1Rotation(AnimationDefinition.Builder builder) {
        builder.m_232279_("front_toe_r_p1", new AnimationChannel(AnimationChannel.Targets.f_232251_, new Keyframe[]{new Keyframe(0.0f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(3.0f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_)}));
    }

    /**
     * Matches front_leg_r key for key, so both right legs tilt together opposite to the left pair.
     */
    private static void addThunderCallHindLegRRotation(AnimationDefinition.Builder builder) {
        builder.m_232279_("hind_leg_r", new AnimationChannel(AnimationChannel.Targets.f_232251_, new Keyframe[]{new Keyframe(0.0f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.3f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 2.5f), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.1f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 2.43999f), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.45f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.81001f), AnimationChannel.Interpolations.f_232229_), new Keyframe(3.0f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_)}));
    }

    /**
     * Zero at both ends, like every shin in this clip.
     */
    private static void addThunderCallHindShinRRotation(AnimationDefinition.Builder builder) {
        builder.m_232279_("hind_shin_r", new AnimationChannel(AnimationChannel.Targets.f_232251_, new Keyframe[]{new Keyframe(0.0f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(3.0f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_)}));
    }

    /**
     * Holds zero for the whole clip, as the left hind paw does.
     */
    private static void addThunderCallHindPawRRotation(AnimationDefinition.Builder builder) {
        builder.m_232279_("hind_paw_r", new AnimationChannel(AnimationChannel.Targets.f_232251_, new Keyframe[]{new Keyframe(0.0f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(3.0f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_)}));
    }

    /**
     * x rises to 5 at 1.3 and holds until 2.05. y and z peak at different times: y reaches 4.97867
     * at 1.3, is back at zero at 1.7 where z peaks at 2, and reaches -4.80913 at 2.05. So the link
     * sweeps round and does not only sway sideways.
     */
    private static void addThunderCallTail1Rotation(AnimationDefinition.Builder builder) {
        builder.m_232279_("tail_1", new AnimationChannel(AnimationChannel.Targets.f_232251_, new Keyframe[]{new Keyframe(0.0f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.45f, KeyframeAnimations.m_253186_(2.05391f, -2.04515f, -0.0758f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.6f, KeyframeAnimations.m_253186_(2.28504f, -1.8235f, -0.55082f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.8f, KeyframeAnimations.m_253186_(2.96296f, -0.54444f, -1.16501f), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.0f, KeyframeAnimations.m_253186_(4.032f, 2.12257f, -1.37123f), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.15f, KeyframeAnimations.m_253186_(4.714f, 4.2198f, -0.84048f), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.3f, KeyframeAnimations.m_253186_(5.0f, 4.97867f, 0.18454f), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.5f, KeyframeAnimations.m_253186_(5.0f, 3.36848f, 1.47802f), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.7f, KeyframeAnimations.m_253186_(5.0f, 0.0f, 2.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.9f, KeyframeAnimations.m_253186_(5.0f, -3.36848f, 1.47802f), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.05f, KeyframeAnimations.m_253186_(5.0f, -4.80913f, 0.54733f), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.15f, KeyframeAnimations.m_253186_(4.5583f, -4.53885f, -0.16823f), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.25f, KeyframeAnimations.m_253186_(3.54047f, -3.1693f, -0.63125f), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.4f, KeyframeAnimations.m_253186_(1.9417f, -1.02217f, -0.66035f), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.55f, KeyframeAnimations.m_253186_(1.458f, 0.0f, -0.5832f), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.7f, KeyframeAnimations.m_253186_(0.972f, 0.51169f, -0.33056f), AnimationChannel.Interpolations.f_232229_), new Keyframe(3.0f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_)}));
    }

    /**
     * The same pattern as tail_1, larger and later. y peaks at 7.49946 at 1.4 and z at 2.89512 at
     * 1.75, over 17 keys. It also starts with a small move at 0.2, before tail_1's first key at
     * 0.45.
     */
    private static void addThunderCallTail2Rotation(AnimationDefinition.Builder builder) {
        builder.m_232279_("tail_2", new AnimationChannel(AnimationChannel.Targets.f_232251_, new Keyframe[]{new Keyframe(0.0f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.2f, KeyframeAnimations.m_253186_(0.67618f, -0.28925f, 0.38886f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.5f, KeyframeAnimations.m_253186_(2.1976f, -3.2473f, 0.22672f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.75f, KeyframeAnimations.m_253186_(2.73237f, -2.99552f, -1.11893f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.9f, KeyframeAnimations.m_253186_(3.4877f, -1.3712f, -2.01946f), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.1f, KeyframeAnimations.m_253186_(4.51763f, 3.09309f, -2.41174f), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.25f, KeyframeAnimations.m_253186_(4.96496f, 6.37853f, -1.53773f), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.4f, KeyframeAnimations.m_253186_(5.0f, 7.49946f, 0.036f), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.55f, KeyframeAnimations.m_253186_(5.0f, 6.3288f, 1.60979f), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.75f, KeyframeAnimations.m_253186_(5.0f, 1.96577f, 2.89512f), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.95f, KeyframeAnimations.m_253186_(5.0f, -3.42335f, 2.66925f), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.1f, KeyframeAnimations.m_253186_(4.87997f, -6.26934f, 1.5114f), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.2f, KeyframeAnimations.m_253186_(4.09259f, -6.04746f, 0.42221f), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.3f, KeyframeAnimations.m_253186_(2.95953f, -4.35361f, -0.34721f), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.45f, KeyframeAnimations.m_253186_(1.62003f, -1.77605f, -0.66342f), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.65f, KeyframeAnimations.m_253186_(1.176f, -0.14167f, -0.70332f), AnimationChannel.Interpolations.f_232229_), new Keyframe(3.0f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_)}));
    }

    /**
     * y peaks at 9.97661 at 1.5 and z at 3.9484 at 1.9. Its early negative y lobe (-5.04149 at
     * 0.85) is deeper than tail_2's lowest early value, -3.2473 at 0.5.
     */
    private static void addThunderCallTail3Rotation(AnimationDefinition.Builder builder) {
        builder.m_232279_("tail_3", new AnimationChannel(AnimationChannel.Targets.f_232251_,
                new Keyframe(0.0F, KeyframeAnimations.m_253186_(0.00000F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.25F, KeyframeAnimations.m_253186_(0.97201F, -0.04665F, 0.77739F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.45F, KeyframeAnimations.m_253186_(2.05391F, -2.83946F, 1.18737F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.70F, KeyframeAnimations.m_253186_(2.53600F, -5.03768F, -0.23561F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.85F, KeyframeAnimations.m_253186_(3.21800F, -5.04149F, -1.60027F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.00F, KeyframeAnimations.m_253186_(4.03200F, -2.73178F, -3.03488F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.20F, KeyframeAnimations.m_253186_(4.86637F, 3.73263F, -3.59541F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.35F, KeyframeAnimations.m_253186_(5.00000F, 8.12248F, -2.33325F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.50F, KeyframeAnimations.m_253186_(5.00000F, 9.97661F, -0.27339F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.60F, KeyframeAnimations.m_253186_(5.00000F, 9.54982F, 1.18665F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.70F, KeyframeAnimations.m_253186_(5.00000F, 7.83327F, 2.48644F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.90F, KeyframeAnimations.m_253186_(5.00000F, 1.60110F, 3.94840F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.10F, KeyframeAnimations.m_253186_(4.87997F, -5.33559F, 3.26896F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.20F, KeyframeAnimations.m_253186_(4.09259F, -6.64840F, 1.90981F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.40F, KeyframeAnimations.m_253186_(1.94170F, -3.85712F, -0.18040F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.75F, KeyframeAnimations.m_253186_(0.75000F, -0.24016F, -0.59226F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.00F, KeyframeAnimations.m_253186_(0.00000F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_)));
    }

    /**
     * The widest sweep in the chain: y reaches 12.4919 at 1.65 and z 4.85526 at 2.0, with an early
     * negative lobe of -7.81354 at 0.95. Across the four links the y peak comes later at each
     * step: 1.3, 1.4, 1.5, 1.65.
     */
    private static void addThunderCallTailTipRotation(AnimationDefinition.Builder builder) {
        builder.m_232279_("tail_tip", new AnimationChannel(AnimationChannel.Targets.f_232251_,
                new Keyframe(0.0F, KeyframeAnimations.m_253186_(0.00000F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.30F, KeyframeAnimations.m_253186_(1.27799F, 0.76318F, 1.24099F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.55F, KeyframeAnimations.m_253186_(2.25000F, -3.54917F, 1.74558F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.80F, KeyframeAnimations.m_253186_(2.96296F, -7.40261F, -0.10663F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.95F, KeyframeAnimations.m_253186_(3.76230F, -7.81354F, -2.09443F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.10F, KeyframeAnimations.m_253186_(4.51763F, -4.66709F, -4.11387F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.25F, KeyframeAnimations.m_253186_(4.96496F, 1.58933F, -4.92409F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.45F, KeyframeAnimations.m_253186_(5.00000F, 9.53470F, -3.23332F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.55F, KeyframeAnimations.m_253186_(5.00000F, 11.81086F, -1.63724F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.65F, KeyframeAnimations.m_253186_(5.00000F, 12.49190F, 0.17994F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.80F, KeyframeAnimations.m_253186_(5.00000F, 10.38401F, 2.78345F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.00F, KeyframeAnimations.m_253186_(5.00000F, 2.98588F, 4.85526F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.15F, KeyframeAnimations.m_253186_(4.55830F, -3.51104F, 4.33655F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.25F, KeyframeAnimations.m_253186_(3.54047F, -5.58477F, 2.74674F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.40F, KeyframeAnimations.m_253186_(1.94170F, -4.58663F, 0.63581F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.60F, KeyframeAnimations.m_253186_(1.34400F, -3.08739F, -0.53030F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.80F, KeyframeAnimations.m_253186_(0.52800F, -0.54547F, -0.48081F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.00F, KeyframeAnimations.m_253186_(0.00000F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_)));
    }

    /**
     * Zero at 0 and 2.0; even in Death the root does not rotate, and the fall comes from the
     * body's roll and the root's position channel.
     */
    private static void addDeathRootRotation(AnimationDefinition.Builder builder) {
        builder.m_232279_("root", new AnimationChannel(AnimationChannel.Targets.f_232251_,
                new Keyframe(0.0F, KeyframeAnimations.m_253186_(0.00000F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.0F, KeyframeAnimations.m_253186_(0.00000F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_)));
    }

    /**
     * y lifts from 0.08 to 2.69401 at 0.25, passes through zero between 0.54167 and 0.55833, and
     * reaches -10.79575 at 0.7. It rebounds to about -6.96 by 1.2 and ends at -7.49312. x and z
     * start drifting at 0.33333 and stay at (-2, 1.5) from 1.16667 on. The end value is not the
     * 0.08 start, so the last frame is the lowered pose.
     */
    private static void addDeathRootPosition(AnimationDefinition.Builder builder) {
        builder.m_232279_("root", new AnimationChannel(AnimationChannel.Targets.f_232250_,
                new Keyframe(0.00000F, KeyframeAnimations.m_253126_(0.00000F, 0.08000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.04167F, KeyframeAnimations.m_253126_(0.00000F, 0.28847F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.08333F, KeyframeAnimations.m_253126_(0.00000F, 0.80026F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.16667F, KeyframeAnimations.m_253126_(0.00000F, 2.06192F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.20833F, KeyframeAnimations.m_253126_(0.00000F, 2.51703F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.25000F, KeyframeAnimations.m_253126_(0.00000F, 2.69401F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.33333F, KeyframeAnimations.m_253126_(-0.01692F, 2.46520F, 0.01269F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.42500F, KeyframeAnimations.m_253126_(-0.21264F, 2.64327F, 0.15948F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.45000F, KeyframeAnimations.m_253126_(-0.29425F, 2.55827F, 0.22068F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.47500F, KeyframeAnimations.m_253126_(-0.38521F, 2.29517F, 0.28891F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.50000F, KeyframeAnimations.m_253126_(-0.48084F, 1.78252F, 0.36063F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.51667F, KeyframeAnimations.m_253126_(-0.55062F, 1.25462F, 0.41296F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.54167F, KeyframeAnimations.m_253126_(-0.65527F, 0.20985F, 0.49145F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.55833F, KeyframeAnimations.m_253126_(-0.72768F, -0.67907F, 0.54576F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.58333F, KeyframeAnimations.m_253126_(-0.83634F, -2.24350F, 0.62725F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.60833F, KeyframeAnimations.m_253126_(-0.94400F, -4.03218F, 0.70799F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.64167F, KeyframeAnimations.m_253126_(-1.08356F, -6.64966F, 0.81266F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.66667F, KeyframeAnimations.m_253126_(-1.18520F, -8.72619F, 0.88890F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.69167F, KeyframeAnimations.m_253126_(-1.27583F, -10.66405F, 0.95687F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.70000F, KeyframeAnimations.m_253126_(-1.30602F, -10.79575F, 0.97951F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.79167F, KeyframeAnimations.m_253126_(-1.54983F, -10.29382F, 1.16237F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.94167F, KeyframeAnimations.m_253126_(-1.69694F, -10.07427F, 1.27270F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.04167F, KeyframeAnimations.m_253126_(-1.89322F, -8.28837F, 1.41992F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.08333F, KeyframeAnimations.m_253126_(-1.96015F, -7.66542F, 1.47011F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.12500F, KeyframeAnimations.m_253126_(-1.99690F, -7.21399F, 1.49768F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.16667F, KeyframeAnimations.m_253126_(-2.00000F, -7.03517F, 1.50000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.20833F, KeyframeAnimations.m_253126_(-2.00000F, -6.96436F, 1.50000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.25000F, KeyframeAnimations.m_253126_(-2.00000F, -7.02014F, 1.50000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.37500F, KeyframeAnimations.m_253126_(-2.00000F, -7.49740F, 1.50000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.41667F, KeyframeAnimations.m_253126_(-2.00000F, -7.57776F, 1.50000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.62500F, KeyframeAnimations.m_253126_(-2.00000F, -7.41334F, 1.50000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.00000F, KeyframeAnimations.m_253126_(-2.00000F, -7.49312F, 1.50000F), AnimationChannel.Interpolations.f_232229_)));
    }

    /**
     * z rolls the body over: 9 at 0.25, past 49 by 0.66667, overshooting to 81.72686 at 1.20833
     * and settling at 79 at 2.0. x stays small, ending at -5, and y returns to zero.
     */
    private static void addDeathBodyRotation(AnimationDefinition.Builder builder) {
        builder.m_232279_("body", new AnimationChannel(AnimationChannel.Targets.f_232251_,
                new Keyframe(0.00000F, KeyframeAnimations.m_253186_(0.00000F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.08333F, KeyframeAnimations.m_253186_(-0.77772F, 0.77772F, 2.33317F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.20833F, KeyframeAnimations.m_253186_(-2.77774F, 2.77774F, 8.33323F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.25000F, KeyframeAnimations.m_253186_(-3.00000F, 3.00000F, 9.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.33333F, KeyframeAnimations.m_253186_(-2.61454F, 2.57225F, 8.38490F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.37500F, KeyframeAnimations.m_253186_(-2.37785F, 2.17500F, 9.73011F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.41667F, KeyframeAnimations.m_253186_(-2.24136F, 1.77775F, 12.65834F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.45833F, KeyframeAnimations.m_253186_(-2.27584F, 1.47224F, 17.11358F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.50000F, KeyframeAnimations.m_253186_(-2.55210F, 1.35000F, 23.04324F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.66667F, KeyframeAnimations.m_253186_(-3.91802F, 0.95502F, 49.68039F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.70833F, KeyframeAnimations.m_253186_(-4.13276F, 0.79222F, 55.15720F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.75000F, KeyframeAnimations.m_253186_(-4.28362F, 0.63223F, 59.58864F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.79167F, KeyframeAnimations.m_253186_(-4.36390F, 0.48933F, 62.68622F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.83333F, KeyframeAnimations.m_253186_(-4.36698F, 0.37779F, 64.16270F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.87500F, KeyframeAnimations.m_253186_(-4.33281F, 0.31179F, 64.46739F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.91667F, KeyframeAnimations.m_253186_(-4.43405F, 0.29980F, 66.22063F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.04167F, KeyframeAnimations.m_253186_(-5.01941F, 0.28635F, 75.64142F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.12500F, KeyframeAnimations.m_253186_(-5.25973F, 0.26748F, 80.58637F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.20833F, KeyframeAnimations.m_253186_(-5.24250F, 0.24250F, 81.72686F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.41667F, KeyframeAnimations.m_253186_(-5.16362F, 0.16362F, 78.89280F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.62500F, KeyframeAnimations.m_253186_(-5.08083F, 0.08083F, 79.45486F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.00000F, KeyframeAnimations.m_253186_(-5.00000F, 0.00000F, 79.00000F), AnimationChannel.Interpolations.f_232229_)));
    }

    /**
     * Four keys: -3 at 0.25, easing to -1.79368 at 0.45833, and ending at -2 at 2.0. y and z stay
     * at zero.
     */
    private static void addDeathChestRotation(AnimationDefinition.Builder builder) {
        builder.m_232279_("chest", new AnimationChannel(AnimationChannel.Targets.f_232251_,
                new Keyframe(0.00000F, KeyframeAnimations.m_253186_(0.00000F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.25000F, KeyframeAnimations.m_253186_(-3.00000F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.45833F, KeyframeAnimations.m_253186_(-1.79368F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.00000F, KeyframeAnimations.m_253186_(-2.00000F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_)));
    }

    /**
     * At each key after the start, x and z keep a 7 : 3 ratio: (-0.284, -0.12171) at 0.375,
     * (-5.11195, -2.19083) at 0.75 and (-7, -3) at the end. Its 0.375 and 0.75 keys are shared
     * with the head, ears, mane and paws.
     */
    private static void addDeathNeckRotation(AnimationDefinition.Builder builder) {
        builder.m_232279_("neck", new AnimationChannel(AnimationChannel.Targets.f_232251_,
                new Keyframe(0.00000F, KeyframeAnimations.m_253186_(0.00000F, 0.00000F, 0.00000F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.37500F, KeyframeAnimations.m_253186_(-0.28400F, 0.00000F, -0.12171F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.75000F, KeyframeAnimations.m_253186_(-5.11195F, 0.00000F, -2.19083F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.08333F, KeyframeAnimations.m_253186_(-6.86051F, 0.00000F, -2.94022F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.00000F, KeyframeAnimations.m_253186_(-7.00000F, 0.00000F, -3.00000F), AnimationChannel.Interpolations.f_232229_)));
    }

/**
 * Keyframe channels for the death clip, one per named part. Every channel starts at time 0.0 with
 * all zeros, so the clip opens from the unposed state. Every channel also ends at 2.0, so no part
 * stops early. Key times step in multiples of 1/24 written to five places, for example 1.04167 =
 * 25/24. Keys within a channel are listed in ascending time.
 */
    // Adds head rotation keyframes to death.
    private static void addDeathHeadRotation(AnimationDefinition.Builder builder) {
        // Up to 1.04167, x, y and z keep the ratio -5 : 4 : -2, so the pose at 0.75 is (-7.30278,
        // 5.84222, -2.92111). From 1.20833, y and z hold at 8 and -4 while x wobbles through
        // -11.99935, -9.40194 and -10.21238 to end at -10. The same offsets from the final value,
        // with the sign reversed, appear on the z of both mane halves and every tail link.
        builder.m_232279_("head", new AnimationChannel(AnimationChannel.Targets.f_232251_,
                new Keyframe(0.0F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.375F, KeyframeAnimations.m_253186_(-0.40571F, 0.32457F, -0.16228F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.75F, KeyframeAnimations.m_253186_(-7.30278F, 5.84222F, -2.92111F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.04167F, KeyframeAnimations.m_253186_(-9.46612F, 7.5729F, -3.78645F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.20833F, KeyframeAnimations.m_253186_(-11.99935F, 8.0F, -4.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.41667F, KeyframeAnimations.m_253186_(-9.40194F, 8.0F, -4.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.625F, KeyframeAnimations.m_253186_(-10.21238F, 8.0F, -4.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.0F, KeyframeAnimations.m_253186_(-10.0F, 8.0F, -4.0F), AnimationChannel.Interpolations.f_232229_)
        ));
    }

    // Adds jaw rotation keyframes to death.
    private static void addDeathJawRotation(AnimationDefinition.Builder builder) {
        // Opens to 5 at 0.25 as the body first rolls, eases to 3.90021 at 0.45833, then opens
        // further to 9.28362 at 1.08333 and ends at 9, so the jaw stays open in the final pose.
        builder.m_232279_("jaw", new AnimationChannel(AnimationChannel.Targets.f_232251_,
                new Keyframe(0.0F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.25F, KeyframeAnimations.m_253186_(5.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.45833F, KeyframeAnimations.m_253186_(3.90021F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.70833F, KeyframeAnimations.m_253186_(7.33334F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.08333F, KeyframeAnimations.m_253186_(9.28362F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.0F, KeyframeAnimations.m_253186_(9.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_)
        ));
    }

    // Adds ear l rotation keyframes to death.
    private static void addDeathEarLRotation(AnimationDefinition.Builder builder) {
        // Only z moves: -0.36514, -6.5725 and -8.82066, ending at -9. The same four magnitudes
        // appear on ear_r z (positive), on the x of both front paws (negative) and on both hind
        // paws (positive).
        builder.m_232279_("ear_l", new AnimationChannel(AnimationChannel.Targets.f_232251_,
                new Keyframe(0.0F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.375F, KeyframeAnimations.m_253186_(0.0F, 0.0F, -0.36514F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.75F, KeyframeAnimations.m_253186_(0.0F, 0.0F, -6.5725F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.08333F, KeyframeAnimations.m_253186_(0.0F, 0.0F, -8.82066F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.0F, KeyframeAnimations.m_253186_(0.0F, 0.0F, -9.0F), AnimationChannel.Interpolations.f_232229_)
        ));
    }

    // Adds horn l rotation keyframes to death.
    private static void addDeathHornLRotation(AnimationDefinition.Builder builder) {
        // Zero at 0 and 2.0; the horns keep their rest angle through the fall.
        builder.m_232279_("horn_l", new AnimationChannel(AnimationChannel.Targets.f_232251_,
                new Keyframe(0.0F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.0F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_)
        ));
    }

    // Adds mane l rotation keyframes to death.
    private static void addDeathManeLRotation(AnimationDefinition.Builder builder) {
        // x and z keep a 3 : 5 ratio until 1.04167, for example (-2.19083, -3.65139) at 0.75.
        // After that x holds at -3 while z wobbles toward -5: -3.00065, -5.59806, -4.78762. mane_r
        // is an exact copy of this channel and not a mirror.
        builder.m_232279_("mane_l", new AnimationChannel(AnimationChannel.Targets.f_232251_,
                new Keyframe(0.0F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.375F, KeyframeAnimations.m_253186_(-0.12171F, 0.0F, -0.20285F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.75F, KeyframeAnimations.m_253186_(-2.19083F, 0.0F, -3.65139F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.04167F, KeyframeAnimations.m_253186_(-2.83984F, 0.0F, -4.73306F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.20833F, KeyframeAnimations.m_253186_(-3.0F, 0.0F, -3.00065F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.41667F, KeyframeAnimations.m_253186_(-3.0F, 0.0F, -5.59806F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.625F, KeyframeAnimations.m_253186_(-3.0F, 0.0F, -4.78762F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.0F, KeyframeAnimations.m_253186_(-3.0F, 0.0F, -5.0F), AnimationChannel.Interpolations.f_232229_)
        ));
    }

    // Adds front leg l rotation keyframes to death.
    private static void addDeathFrontLegLRotation(AnimationDefinition.Builder builder) {
        // Holds zero until 0.29167, then moves with z fixed at -3.4375 times x: (-0.13532, 0,
        // 0.46517) at 0.33333 and (-16, 0, 55) at 1.16667. It then holds that pose to 2.0. The
        // second zero key keeps this leg at rest while the body starts its roll.
        builder.m_232279_("front_leg_l", new AnimationChannel(AnimationChannel.Targets.f_232251_,
                new Keyframe(0.0F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.29167F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.33333F, KeyframeAnimations.m_253186_(-0.13532F, 0.0F, 0.46517F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.375F, KeyframeAnimations.m_253186_(-0.64914F, 0.0F, 2.2314F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.45833F, KeyframeAnimations.m_253186_(-2.57152F, 0.0F, 8.83959F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.66667F, KeyframeAnimations.m_253186_(-9.48158F, 0.0F, 32.59295F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.75F, KeyframeAnimations.m_253186_(-11.68445F, 0.0F, 40.16529F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.79167F, KeyframeAnimations.m_253186_(-12.39863F, 0.0F, 42.62029F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.91667F, KeyframeAnimations.m_253186_(-13.22962F, 0.0F, 45.47682F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.08333F, KeyframeAnimations.m_253186_(-15.68117F, 0.0F, 53.90401F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.16667F, KeyframeAnimations.m_253186_(-16.0F, 0.0F, 55.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.0F, KeyframeAnimations.m_253186_(-16.0F, 0.0F, 55.0F), AnimationChannel.Interpolations.f_232229_)
        ));
    }

    // Adds front shin l rotation keyframes to death.
    private static void addDeathFrontShinLRotation(AnimationDefinition.Builder builder) {
        // Only x moves, from 0.29167 to 22 at the end. hind_shin_l is 12/11 of these values with
        // the sign reversed, so 22 gives -24, and front_shin_r is identical.
        builder.m_232279_("front_shin_l", new AnimationChannel(AnimationChannel.Targets.f_232251_,
                new Keyframe(0.0F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.29167F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.375F, KeyframeAnimations.m_253186_(0.89256F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.45833F, KeyframeAnimations.m_253186_(3.53583F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.66667F, KeyframeAnimations.m_253186_(13.03718F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.75F, KeyframeAnimations.m_253186_(16.06612F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.91667F, KeyframeAnimations.m_253186_(18.19073F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.08333F, KeyframeAnimations.m_253186_(21.5616F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.0F, KeyframeAnimations.m_253186_(22.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_)
        ));
    }

    // Adds front paw l rotation keyframes to death.
    private static void addDeathFrontPawLRotation(AnimationDefinition.Builder builder) {
        // x is the negation of ear_l's z at each key, ending at -9; front_paw_r copies it.
        builder.m_232279_("front_paw_l", new AnimationChannel(AnimationChannel.Targets.f_232251_,
                new Keyframe(0.0F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.375F, KeyframeAnimations.m_253186_(-0.36514F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.75F, KeyframeAnimations.m_253186_(-6.5725F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.08333F, KeyframeAnimations.m_253186_(-8.82066F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.0F, KeyframeAnimations.m_253186_(-9.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_)
        ));
    }

    // Adds front toe l m1 rotation keyframes to death.
    private static void addDeathFrontToeLM1Rotation(AnimationDefinition.Builder builder) {
        // Zero at 0 and 2.0; the toes stay at rest through the fall.
        builder.m_232279_("front_toe_l_m1", new AnimationChannel(AnimationChannel.Targets.f_232251_,
                new Keyframe(0.0F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.0F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_)
        ));
    }

    // Adds front toe l 0 rotation keyframes to death.
    private static void addDeathFrontToeL0Rotation(AnimationDefinition.Builder builder) {
        // Same two zero keys as the other left toes.
        builder.m_232279_("front_toe_l_0", new AnimationChannel(AnimationChannel.Targets.f_232251_,
                new Keyframe(0.0F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.0F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_)
        ));
    }

    // Adds front toe l p1 rotation keyframes to death.
    private static void addDeathFrontToeLP1Rotation(AnimationDefinition.Builder builder) {
        // The last left toe, zero throughout Death.
        builder.m_232279_("front_toe_l_p1", new AnimationChannel(AnimationChannel.Targets.f_232251_,
                new Keyframe(0.0F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.0F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_)
        ));
    }

    // Adds hind leg l rotation keyframes to death.
    private static void addDeathHindLegLRotation(AnimationDefinition.Builder builder) {
        // Same key times and z as front_leg_l, ending at z 55. x is -0.75 times front_leg_l x, so
        // -16 gives 12 at 1.16667 and after.
        builder.m_232279_("hind_leg_l", new AnimationChannel(AnimationChannel.Targets.f_232251_,
                new Keyframe(0.0F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.29167F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.33333F, KeyframeAnimations.m_253186_(0.10149F, 0.0F, 0.46517F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.375F, KeyframeAnimations.m_253186_(0.48685F, 0.0F, 2.2314F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.45833F, KeyframeAnimations.m_253186_(1.92864F, 0.0F, 8.83959F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.66667F, KeyframeAnimations.m_253186_(7.11119F, 0.0F, 32.59295F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.75F, KeyframeAnimations.m_253186_(8.76334F, 0.0F, 40.16529F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.79167F, KeyframeAnimations.m_253186_(9.29897F, 0.0F, 42.62029F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.91667F, KeyframeAnimations.m_253186_(9.92221F, 0.0F, 45.47682F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.08333F, KeyframeAnimations.m_253186_(11.76088F, 0.0F, 53.90401F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.16667F, KeyframeAnimations.m_253186_(12.0F, 0.0F, 55.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.0F, KeyframeAnimations.m_253186_(12.0F, 0.0F, 55.0F), AnimationChannel.Interpolations.f_232229_)
        ));
    }

    // Adds hind shin l rotation keyframes to death.
    private static void addDeathHindShinLRotation(AnimationDefinition.Builder builder) {
        // x is the negated z of front_leg_r at each key: 24 there gives -24 here, and 17.52667
        // gives -17.52667. It is also 12/11 of front_shin_l x with the sign reversed.
        builder.m_232279_("hind_shin_l", new AnimationChannel(AnimationChannel.Targets.f_232251_,
                new Keyframe(0.0F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.29167F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.375F, KeyframeAnimations.m_253186_(-0.9737F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.45833F, KeyframeAnimations.m_253186_(-3.85727F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.66667F, KeyframeAnimations.m_253186_(-14.22238F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.75F, KeyframeAnimations.m_253186_(-17.52667F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.91667F, KeyframeAnimations.m_253186_(-19.84443F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.08333F, KeyframeAnimations.m_253186_(-23.52175F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.0F, KeyframeAnimations.m_253186_(-24.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_)
        ));
    }

    // Adds hind paw l rotation keyframes to death.
    private static void addDeathHindPawLRotation(AnimationDefinition.Builder builder) {
        // Positive counterpart of the front paws: 0.36514, 6.5725 and 8.82066, ending at 9.
        // hind_paw_r is the same.
        builder.m_232279_("hind_paw_l", new AnimationChannel(AnimationChannel.Targets.f_232251_,
                new Keyframe(0.0F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.375F, KeyframeAnimations.m_253186_(0.36514F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.75F, KeyframeAnimations.m_253186_(6.5725F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.08333F, KeyframeAnimations.m_253186_(8.82066F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.0F, KeyframeAnimations.m_253186_(9.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_)
        ));
    }

    // Adds ear r rotation keyframes to death.
    private static void addDeathEarRRotation(AnimationDefinition.Builder builder) {
        // The positive twin of ear_l: z ends at 9.
        builder.m_232279_("ear_r", new AnimationChannel(AnimationChannel.Targets.f_232251_,
                new Keyframe(0.0F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.375F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.36514F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.75F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 6.5725F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.08333F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 8.82066F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.0F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 9.0F), AnimationChannel.Interpolations.f_232229_)
        ));
    }

    // Adds horn r rotation keyframes to death.
    private static void addDeathHornRRotation(AnimationDefinition.Builder builder) {
        // Zero at both ends, matching the left horn.
        builder.m_232279_("horn_r", new AnimationChannel(AnimationChannel.Targets.f_232251_,
                new Keyframe(0.0F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.0F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_)
        ));
    }

    /**
     * Identical to mane_l key for key, including the late z wobble toward -5, so in Death the two
     * mane halves fall the same way.
     */
    private static void addDeathManeRRotation(AnimationDefinition.Builder builder) {
        builder.m_232279_("mane_r", new AnimationChannel(AnimationChannel.Targets.f_232251_, new Keyframe[]{new Keyframe(0.0f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.375f, KeyframeAnimations.m_253186_(-0.12171f, 0.0f, -0.20285f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.75f, KeyframeAnimations.m_253186_(-2.19083f, 0.0f, -3.65139f), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.04167f, KeyframeAnimations.m_253186_(-2.83984f, 0.0f, -4.73306f), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.20833f, KeyframeAnimations.m_253186_(-3.0f, 0.0f, -3.00065f), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.41667f, KeyframeAnimations.m_253186_(-3.0f, 0.0f, -5.59806f), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.625f, KeyframeAnimations.m_253186_(-3.0f, 0.0f, -4.78762f), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.0f, KeyframeAnimations.m_253186_(-3.0f, 0.0f, -5.0f), AnimationChannel.Interpolations.f_232229_)}));
    }

    /**
     * Keeps front_leg_l's x, but z is only -1.5 times x, so the end pose is (-16, 0, 24) against
     * the left's z of 55. It also lacks the left leg's keys at 0.33333, 0.79167 and 1.16667.
     */
    private static void addDeathFrontLegRRotation(AnimationDefinition.Builder builder) {
        builder.m_232279_("front_leg_r", new AnimationChannel(AnimationChannel.Targets.f_232251_, new Keyframe[]{new Keyframe(0.0f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.29167f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.375f, KeyframeAnimations.m_253186_(-0.64914f, 0.0f, 0.9737f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.45833f, KeyframeAnimations.m_253186_(-2.57152f, 0.0f, 3.85727f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.66667f, KeyframeAnimations.m_253186_(-9.48158f, 0.0f, 14.22238f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.75f, KeyframeAnimations.m_253186_(-11.68445f, 0.0f, 17.52667f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.91667f, KeyframeAnimations.m_253186_(-13.22962f, 0.0f, 19.84443f), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.08333f, KeyframeAnimations.m_253186_(-15.68117f, 0.0f, 23.52175f), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.0f, KeyframeAnimations.m_253186_(-16.0f, 0.0f, 24.0f), AnimationChannel.Interpolations.f_232229_)}));
    }

    /**
     * The same as front_shin_l key for key, ending at x 22.
     */
    private static void addDeathFrontShinRRotation(AnimationDefinition.Builder builder) {
        builder.m_232279_("front_shin_r", new AnimationChannel(AnimationChannel.Targets.f_232251_, new Keyframe[]{new Keyframe(0.0f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.29167f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.375f, KeyframeAnimations.m_253186_(0.89256f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.45833f, KeyframeAnimations.m_253186_(3.53583f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.66667f, KeyframeAnimations.m_253186_(13.03718f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.75f, KeyframeAnimations.m_253186_(16.06612f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.91667f, KeyframeAnimations.m_253186_(18.19073f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.08333f, KeyframeAnimations.m_253186_(21.5616f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.0f, KeyframeAnimations.m_253186_(22.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_)}));
    }

    /**
     * The same as front_paw_l, ending at x -9.
     */
    private static void addDeathFrontPawRRotation(AnimationDefinition.Builder builder) {
        builder.m_232279_("front_paw_r", new AnimationChannel(AnimationChannel.Targets.f_232251_, new Keyframe[]{new Keyframe(0.0f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.375f, KeyframeAnimations.m_253186_(-0.36514f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.75f, KeyframeAnimations.m_253186_(-6.5725f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.08333f, KeyframeAnimations.m_253186_(-8.82066f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.0f, KeyframeAnimations.m_253186_(-9.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_)}));
    }

    /**
     * Zero at 0 and 2.0, like every toe in this clip.
     */
    private static void addDeathFrontToeRM1Rotation(AnimationDefinition.Builder builder) {
        builder.m_232279_("front_toe_r_m1", new AnimationChannel(AnimationChannel.Targets.f_232251_, new Keyframe[]{new Keyframe(0.0f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.0f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_)}));
    }

    /**
     * Holds zero for the whole clip.
     */
    private static void addDeathFrontToeR0Rotation(AnimationDefinition.Builder builder) {
        builder.m_232279_("front_toe_r_0", new AnimationChannel(AnimationChannel.Targets.f_232251_, new Keyframe[]{new Keyframe(0.0f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.0f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_)}));
    }

    /**
     * The last right toe, zero throughout.
     */
    private static void addDeathFrontToeRP1Rotation(AnimationDefinition.Builder builder) {
        builder.m_232279_("front_toe_r_p1", new AnimationChannel(AnimationChannel.Targets.f_232251_, new Keyframe[]{new Keyframe(0.0f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.0f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_)}));
    }

    /**
     * x copies hind_leg_l (-0.75 times the front leg x, ending at 12), and z copies front_leg_r's
     * z, ending at 24.
     */
    private static void addDeathHindLegRRotation(AnimationDefinition.Builder builder) {
        builder.m_232279_("hind_leg_r", new AnimationChannel(AnimationChannel.Targets.f_232251_, new Keyframe[]{new Keyframe(0.0f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.29167f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.375f, KeyframeAnimations.m_253186_(0.48685f, 0.0f, 0.9737f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.45833f, KeyframeAnimations.m_253186_(1.92864f, 0.0f, 3.85727f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.66667f, KeyframeAnimations.m_253186_(7.11119f, 0.0f, 14.22238f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.75f, KeyframeAnimations.m_253186_(8.76334f, 0.0f, 17.52667f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.91667f, KeyframeAnimations.m_253186_(9.92221f, 0.0f, 19.84443f), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.08333f, KeyframeAnimations.m_253186_(11.76088f, 0.0f, 23.52175f), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.0f, KeyframeAnimations.m_253186_(12.0f, 0.0f, 24.0f), AnimationChannel.Interpolations.f_232229_)}));
    }

    /**
     * A copy of hind_shin_l, ending at x -24.
     */
    private static void addDeathHindShinRRotation(AnimationDefinition.Builder builder) {
        builder.m_232279_("hind_shin_r", new AnimationChannel(AnimationChannel.Targets.f_232251_, new Keyframe[]{new Keyframe(0.0f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.29167f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.375f, KeyframeAnimations.m_253186_(-0.9737f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.45833f, KeyframeAnimations.m_253186_(-3.85727f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.66667f, KeyframeAnimations.m_253186_(-14.22238f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.75f, KeyframeAnimations.m_253186_(-17.52667f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.91667f, KeyframeAnimations.m_253186_(-19.84443f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.08333f, KeyframeAnimations.m_253186_(-23.52175f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.0f, KeyframeAnimations.m_253186_(-24.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_)}));
    }

    /**
     * A copy of hind_paw_l, ending at x 9.
     */
    private static void addDeathHindPawRRotation(AnimationDefinition.Builder builder) {
        builder.m_232279_("hind_paw_r", new AnimationChannel(AnimationChannel.Targets.f_232251_, new Keyframe[]{new Keyframe(0.0f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.375f, KeyframeAnimations.m_253186_(0.36514f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.75f, KeyframeAnimations.m_253186_(6.5725f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.08333f, KeyframeAnimations.m_253186_(8.82066f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.0f, KeyframeAnimations.m_253186_(9.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_)}));
    }

    /**
     * Grows until 1.04167. x and y then hold at -8 and 7 while z carries the late wobble toward -9
     * (-7.00065, -9.59806, -8.78762). Toward the tip, each link ends with x more negative: -8,
     * -11, -14, -17.
     */
    private static void addDeathTail1Rotation(AnimationDefinition.Builder builder) {
        builder.m_232279_("tail_1", new AnimationChannel(AnimationChannel.Targets.f_232251_, new Keyframe[]{new Keyframe(0.0f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.375f, KeyframeAnimations.m_253186_(-0.32457f, 0.284f, -0.36514f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.75f, KeyframeAnimations.m_253186_(-5.84222f, 5.11195f, -6.5725f), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.04167f, KeyframeAnimations.m_253186_(-7.5729f, 6.62628f, -8.51951f), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.20833f, KeyframeAnimations.m_253186_(-8.0f, 7.0f, -7.00065f), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.41667f, KeyframeAnimations.m_253186_(-8.0f, 7.0f, -9.59806f), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.625f, KeyframeAnimations.m_253186_(-8.0f, 7.0f, -8.78762f), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.0f, KeyframeAnimations.m_253186_(-8.0f, 7.0f, -9.0f), AnimationChannel.Interpolations.f_232229_)}));
    }

    /**
     * Adds a 1.08333 key that tail_1 lacks and ends at (-11, 4, -12). Its late z keys sit exactly
     * 3 below tail_1's, so the wobble is the same shape.
     */
    private static void addDeathTail2Rotation(AnimationDefinition.Builder builder) {
        builder.m_232279_("tail_2", new AnimationChannel(AnimationChannel.Targets.f_232251_, new Keyframe[]{new Keyframe(0.0f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.375f, KeyframeAnimations.m_253186_(-0.44628f, 0.16228f, -0.48685f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.75f, KeyframeAnimations.m_253186_(-8.03306f, 2.92111f, -8.76334f), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.04167f, KeyframeAnimations.m_253186_(-10.41273f, 3.78645f, -11.35935f), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.08333f, KeyframeAnimations.m_253186_(-10.7808f, 3.92029f, -11.53667f), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.20833f, KeyframeAnimations.m_253186_(-11.0f, 4.0f, -10.00065f), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.41667f, KeyframeAnimations.m_253186_(-11.0f, 4.0f, -12.59806f), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.625f, KeyframeAnimations.m_253186_(-11.0f, 4.0f, -11.78762f), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.0f, KeyframeAnimations.m_253186_(-11.0f, 4.0f, -12.0f), AnimationChannel.Interpolations.f_232229_)}));
    }

    /**
     * Ends at (-14, 1, -15). y at the end falls by 3 per link down the chain: 7, 4, 1, then -2 on
     * the tip.
     */
    private static void addDeathTail3Rotation(AnimationDefinition.Builder builder) {
        builder.m_232279_("tail_3", new AnimationChannel(AnimationChannel.Targets.f_232251_, new Keyframe[]{new Keyframe(0.0f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.375f, KeyframeAnimations.m_253186_(-0.56799f, 0.04057f, -0.60856f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.75f, KeyframeAnimations.m_253186_(-10.22389f, 0.73028f, -10.95417f), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.04167f, KeyframeAnimations.m_253186_(-13.25257f, 0.94661f, -14.19918f), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.08333f, KeyframeAnimations.m_253186_(-13.72102f, 0.98007f, -14.47689f), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.20833f, KeyframeAnimations.m_253186_(-14.0f, 1.0f, -13.00065f), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.41667f, KeyframeAnimations.m_253186_(-14.0f, 1.0f, -15.59806f), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.625f, KeyframeAnimations.m_253186_(-14.0f, 1.0f, -14.78762f), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.0f, KeyframeAnimations.m_253186_(-14.0f, 1.0f, -15.0f), AnimationChannel.Interpolations.f_232229_)}));
    }

    /**
     * Unlike the other tail links it holds zero until 0.29167 and has an extra 0.45833 key. It
     * ends at (-17, -2, -18), the only tail link with negative y.
     */
    private static void addDeathTailTipRotation(AnimationDefinition.Builder builder) {
        builder.m_232279_("tail_tip", new AnimationChannel(AnimationChannel.Targets.f_232251_, new Keyframe[]{new Keyframe(0.0f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.29167f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.375f, KeyframeAnimations.m_253186_(-0.68971f, -0.08114f, -0.73028f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.45833f, KeyframeAnimations.m_253186_(-2.73224f, -0.32144f, -2.89296f), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.75f, KeyframeAnimations.m_253186_(-12.41473f, -1.46056f, -13.145f), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.08333f, KeyframeAnimations.m_253186_(-16.66124f, -1.96015f, -17.41711f), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.20833f, KeyframeAnimations.m_253186_(-17.0f, -2.0f, -16.00065f), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.41667f, KeyframeAnimations.m_253186_(-17.0f, -2.0f, -18.59806f), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.625f, KeyframeAnimations.m_253186_(-17.0f, -2.0f, -17.78762f), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.0f, KeyframeAnimations.m_253186_(-17.0f, -2.0f, -18.0f), AnimationChannel.Interpolations.f_232229_)}));
    }

    // ---- Channel methods restored for the calls above whose bodies were missing from this file ----

    private static void addRoarHeadRotation(AnimationDefinition.Builder builder) {
        // Restored channel: neck scaled by 0.6.
        builder.m_232279_("head", new AnimationChannel(AnimationChannel.Targets.f_232251_,
            new Keyframe(0.0F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.1F, KeyframeAnimations.m_253186_(0.3786F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.35F, KeyframeAnimations.m_253186_(2.6214F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.5F, KeyframeAnimations.m_253186_(2.94856F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.6F, KeyframeAnimations.m_253186_(1.67361F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.75F, KeyframeAnimations.m_253186_(-2.21267F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.85F, KeyframeAnimations.m_253186_(-4.19075F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.7F, KeyframeAnimations.m_253186_(-5.05985F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.8F, KeyframeAnimations.m_253186_(-4.62719F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.05F, KeyframeAnimations.m_253186_(-1.67487F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.15F, KeyframeAnimations.m_253186_(-0.93857F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.8F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_)));
    }

    /**
     * x is -2/3 of the body rotation's x at each of its keys: -3 at 0.45 gives 2, 1.5 at 0.9 gives
     * -1, and 2.05985 at 1.7 gives -1.37323. y and z stay at zero.
     */
    private static void addRoarJawRotation(AnimationDefinition.Builder builder) {
        // Restored channel: follows the timing of the state's driving channel, peak 2 on axis x
        // (half the typical peak of jaw in the other states).
        builder.m_232279_("jaw", new AnimationChannel(AnimationChannel.Targets.f_232251_,
            new Keyframe(0.0F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.45F, KeyframeAnimations.m_253186_(2.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.55F, KeyframeAnimations.m_253186_(1.78786F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.8F, KeyframeAnimations.m_253186_(-0.5613F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.9F, KeyframeAnimations.m_253186_(-1.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.7F, KeyframeAnimations.m_253186_(-1.37323F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.15F, KeyframeAnimations.m_253186_(-0.08371F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.8F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_)));
    }

    /**
     * x is -1.6 times chest x, as on ear_r, and z is -0.875 times x, so at 1.75 x 7.832 gives z
     * -6.853. At 0.9 the pose is (8, 0, -7).
     */
    private static void addRoarEarLRotation(AnimationDefinition.Builder builder) {
        // Restored channel: mirror of ear_r (x kept, y and z negated).
        builder.m_232279_("ear_l", new AnimationChannel(AnimationChannel.Targets.f_232251_,
            new Keyframe(0.0F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.55F, KeyframeAnimations.m_253186_(0.34375F, 0.0F, -0.30078F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.8F, KeyframeAnimations.m_253186_(6.75F, 0.0F, -5.90625F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.9F, KeyframeAnimations.m_253186_(8.0F, 0.0F, -7.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.75F, KeyframeAnimations.m_253186_(7.832F, 0.0F, -6.853F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.15F, KeyframeAnimations.m_253186_(2.168F, 0.0F, -1.897F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.8F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_)));
    }

    /**
     * With no non-zero value the left horn stays still for the whole clip, as the right one does.
     */
    private static void addRoarHornLRotation(AnimationDefinition.Builder builder) {
        // Restored channel: mirror of horn_r (x kept, y and z negated).
        builder.m_232279_("horn_l", new AnimationChannel(AnimationChannel.Targets.f_232251_,
            new Keyframe(0.0F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.8F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_)));
    }

    /**
     * z stays positive throughout, peaking at 7.95106 at 1.1 and 1.65, opposite to mane_r's
     * negative z. x alternates between 9.23637 and 6.76363 over the same keys.
     */
    private static void addRoarManeLRotation(AnimationDefinition.Builder builder) {
        // Restored channel: mirror of mane_r (x kept, y and z negated).
        builder.m_232279_("mane_l", new AnimationChannel(AnimationChannel.Targets.f_232251_,
            new Keyframe(0.0F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.55F, KeyframeAnimations.m_253186_(0.31092F, 0.0F, 0.32604F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.65F, KeyframeAnimations.m_253186_(2.14005F, 0.0F, 2.51576F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.75F, KeyframeAnimations.m_253186_(5.46875F, 0.0F, 4.78516F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.85F, KeyframeAnimations.m_253186_(8.8395F, 0.0F, 5.78903F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.9F, KeyframeAnimations.m_253186_(9.23637F, 0.0F, 6.04894F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.1F, KeyframeAnimations.m_253186_(6.76363F, 0.0F, 7.95106F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.2F, KeyframeAnimations.m_253186_(7.23588F, 0.0F, 7.58779F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.35F, KeyframeAnimations.m_253186_(9.23637F, 0.0F, 6.04894F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.65F, KeyframeAnimations.m_253186_(6.76363F, 0.0F, 7.95106F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.8F, KeyframeAnimations.m_253186_(8.08052F, 0.0F, 5.91206F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.85F, KeyframeAnimations.m_253186_(7.74008F, 0.0F, 5.06901F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.05F, KeyframeAnimations.m_253186_(2.98118F, 0.0F, 3.12617F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.15F, KeyframeAnimations.m_253186_(1.83294F, 0.0F, 2.15474F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.35F, KeyframeAnimations.m_253186_(1.9483F, 0.0F, 1.27595F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.8F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_)));
    }

    /**
     * x reaches 4 at 0.45 as on the right. z opens to -2.3 at 0.9 while x falls to 2, and
     * hind_leg_l uses these same z values.
     */
    private static void addRoarFrontLegLRotation(AnimationDefinition.Builder builder) {
        // Restored channel: mirror of front_leg_r (x kept, y and z negated).
        builder.m_232279_("front_leg_l", new AnimationChannel(AnimationChannel.Targets.f_232251_,
            new Keyframe(0.0F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.45F, KeyframeAnimations.m_253186_(4.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.9F, KeyframeAnimations.m_253186_(2.0F, 0.0F, -2.3F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.75F, KeyframeAnimations.m_253186_(1.22473F, 0.0F, -2.2517F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.15F, KeyframeAnimations.m_253186_(0.91658F, 0.0F, -0.6233F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.8F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_)));
    }

    /**
     * Two zero keys at 0 and 2.8; the left front shin is still throughout Roar.
     */
    private static void addRoarFrontShinLRotation(AnimationDefinition.Builder builder) {
        // Restored channel: mirror of front_shin_r (x kept, y and z negated).
        builder.m_232279_("front_shin_l", new AnimationChannel(AnimationChannel.Targets.f_232251_,
            new Keyframe(0.0F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.8F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_)));
    }

    /**
     * Holds zero across the clip while the left foreleg above it moves.
     */
    private static void addRoarFrontPawLRotation(AnimationDefinition.Builder builder) {
        // Restored channel: mirror of front_paw_r (x kept, y and z negated).
        builder.m_232279_("front_paw_l", new AnimationChannel(AnimationChannel.Targets.f_232251_,
            new Keyframe(0.0F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.8F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_)));
    }

    /**
     * Zero at both ends, like every toe channel in Roar.
     */
    private static void addRoarFrontToeLM1Rotation(AnimationDefinition.Builder builder) {
        // Restored channel: mirror of front_toe_r_m1 (x kept, y and z negated).
        builder.m_232279_("front_toe_l_m1", new AnimationChannel(AnimationChannel.Targets.f_232251_,
            new Keyframe(0.0F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.8F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_)));
    }

    /**
     * Same two zero keys as the other left toes.
     */
    private static void addRoarFrontToeL0Rotation(AnimationDefinition.Builder builder) {
        // Restored channel: mirror of front_toe_r_0 (x kept, y and z negated).
        builder.m_232279_("front_toe_l_0", new AnimationChannel(AnimationChannel.Targets.f_232251_,
            new Keyframe(0.0F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.8F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_)));
    }

    /**
     * The last left toe, also zero at 0 and 2.8.
     */
    private static void addRoarFrontToeLP1Rotation(AnimationDefinition.Builder builder) {
        // Restored channel: mirror of front_toe_r_p1 (x kept, y and z negated).
        builder.m_232279_("front_toe_l_p1", new AnimationChannel(AnimationChannel.Targets.f_232251_,
            new Keyframe(0.0F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.8F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_)));
    }

    /**
     * x is -0.75 times front_leg_l x, so 4 at 0.45 gives -3 and 1.22473 at 1.75 gives -0.91854. z
     * matches front_leg_l's z key for key.
     */
    private static void addRoarHindLegLRotation(AnimationDefinition.Builder builder) {
        // Restored channel: mirror of hind_leg_r (x kept, y and z negated).
        builder.m_232279_("hind_leg_l", new AnimationChannel(AnimationChannel.Targets.f_232251_,
            new Keyframe(0.0F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.45F, KeyframeAnimations.m_253186_(-3.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.9F, KeyframeAnimations.m_253186_(-1.5F, 0.0F, -2.3F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.75F, KeyframeAnimations.m_253186_(-0.91854F, 0.0F, -2.2517F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.15F, KeyframeAnimations.m_253186_(-0.68743F, 0.0F, -0.6233F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.8F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_)));
    }

    /**
     * Zero at 0 and 2.8; the left hind shin takes no part in Roar.
     */
    private static void addRoarHindShinLRotation(AnimationDefinition.Builder builder) {
        // Restored channel: mirror of hind_shin_r (x kept, y and z negated).
        builder.m_232279_("hind_shin_l", new AnimationChannel(AnimationChannel.Targets.f_232251_,
            new Keyframe(0.0F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.8F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_)));
    }

    /**
     * Two zero keys; like every paw in Roar, the left hind paw keeps its rest angle.
     */
    private static void addRoarHindPawLRotation(AnimationDefinition.Builder builder) {
        // Restored channel: mirror of hind_paw_r (x kept, y and z negated).
        builder.m_232279_("hind_paw_l", new AnimationChannel(AnimationChannel.Targets.f_232251_,
            new Keyframe(0.0F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(2.8F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_)));
    }
}
