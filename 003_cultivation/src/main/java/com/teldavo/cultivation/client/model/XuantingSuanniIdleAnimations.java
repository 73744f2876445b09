/*
 * Builds three keyframe animation definitions for a model whose parts are addressed by strings
 * such as root, body, head, front_leg_l and tail_tip, and exposes them as the constants IDLE, WALK
 * and RUN. Each create method opens a builder with a cycle length of 4.0, 1.2 or 0.7 and calls
 * m_232274_ once. It then passes the builder to one static helper per part and channel kind, and
 * returns the result of m_232282_. Rotation helpers pair target f_232251_ with m_253186_ vectors,
 * Position helpers pair f_232250_ with m_253126_, and the single idle Scale helper pairs f_232252_
 * with m_253004_. In every channel the last keyframe repeats the first and sits at the length
 * given to the builder, so each cycle ends on the pose it began with. No state is shared beyond
 * the builder that each create method owns locally.
 */
package com.teldavo.cultivation.client.model;

import net.minecraft.client.animation.AnimationChannel;
import net.minecraft.client.animation.AnimationDefinition;
import net.minecraft.client.animation.Keyframe;
import net.minecraft.client.animation.KeyframeAnimations;

/**
 * Holds only static members. The final modifier and the private constructor keep the class from
 * being subclassed or instantiated, so the three constants below are its whole output. Nothing
 * outside the create methods ever touches a builder.
 */
public final class XuantingSuanniIdleAnimations {
    /**
     * Static fields initialize in textual order when the class is first initialized: IDLE, then
     * WALK, then RUN. None of the create methods reads these fields, so reordering the three
     * declarations changes nothing. Each definition is built exactly once, and every read returns
     * that same object.
     */
    public static final AnimationDefinition IDLE = createIdle();
    /**
     * WALK spans 1.2. Most walk leg keys sit on steps of 0.0375, which is 1.2 / 32; for example,
     * 0.7125 = 19 × 0.0375 and 1.0125 = 27 × 0.0375 in the front_leg_l channel. Keeping new keys
     * on that grid keeps them aligned with the existing ones.
     */
    public static final AnimationDefinition WALK = createWalk();
    /**
     * RUN spans 0.7, the shortest of the three cycles. Its leg keys sit on steps of 0.021875 (0.7
     * / 32), rounded to five decimals, so 0.10938 stands for 5 × 0.021875 and 0.63437 for 29 ×
     * 0.021875.
     */
    public static final AnimationDefinition RUN = createRun();

    /**
     * Empty and private; no code in this class calls it.
     */
    private XuantingSuanniIdleAnimations() {
    }

    /**
     * Assembles the idle definition from one helper per part and channel kind. Of the idle
     * channels, only root position, body position, chest scale, neck, head, jaw, both ears, both
     * manes and the four tail segments carry nonzero values. Every leg, shin, paw, toe and horn
     * channel, and the root, body and chest rotations, hold zero for the whole cycle.
     */
    private static AnimationDefinition createIdle() {
        // The 4.0F given here equals the time of the final keyframe in every idle helper. Changing
        // the idle length therefore means moving each idle helper's last key as well. Idle keys
        // fall on steps of 1/24: 0.58333 ≈ 14/24, 2.83333 ≈ 68/24, 3.41667 ≈ 82/24.
        AnimationDefinition.Builder builder = AnimationDefinition.Builder.m_232275_(4.0F);
        // All three create methods call m_232274_ on the new builder, with no arguments, before
        // adding any channel.
        builder.m_232274_();
        // Root gets two channels under the same name, a rotation here and a position next. The
        // same pattern is used for body below. Each helper adds exactly one channel.
        addIdleRootRotation(builder);
        addIdleRootPosition(builder);
        addIdleBodyRotation(builder);
        addIdleBodyPosition(builder);
        addIdleChestRotation(builder);
        // Idle is the only definition that adds a scale channel. Walk and run give chest a
        // rotation channel only.
        addIdleChestScale(builder);
        addIdleNeckRotation(builder);
        addIdleHeadRotation(builder);
        addIdleJawRotation(builder);
        addIdleEarLRotation(builder);
        addIdleHornLRotation(builder);
        addIdleManeLRotation(builder);
        // The left front leg chain starts here, from upper leg through shin and paw to three toes,
        // then the hind leg chain. In idle, every one of these channels holds zero from 0 to 4.0.
        addIdleFrontLegLRotation(builder);
        addIdleFrontShinLRotation(builder);
        addIdleFrontPawLRotation(builder);
        addIdleFrontToeLM1Rotation(builder);
        addIdleFrontToeL0Rotation(builder);
        addIdleFrontToeLP1Rotation(builder);
        addIdleHindLegLRotation(builder);
        addIdleHindShinLRotation(builder);
        addIdleHindPawLRotation(builder);
        // Right-side parts follow in the same order as the left-side block above. The ear and mane
        // channels here carry the left side's values with the third axis negated.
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
        // The tail is added last, from tail_1 through tail_3 to tail_tip. In idle, each segment
        // reaches its negative extreme later than the one before.
        addIdleTail1Rotation(builder);
        addIdleTail2Rotation(builder);
        addIdleTail3Rotation(builder);
        addIdleTailTipRotation(builder);
        // m_232282_ yields the definition stored in IDLE. The builder is a local variable and is
        // dropped here, so no later code can add channels to the finished definition.
        return builder.m_232282_();
    }

    /**
     * Assembles the walk definition in the same part order as createIdle, but without a chest
     * scale call. In walk the legs, shins, paws, body, chest, neck, head and tail all move, while
     * the toes and root rotation stay at zero.
     */
    private static AnimationDefinition createWalk() {
        // Every walk helper ends its channel at 1.2, matching this argument.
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

    /**
     * Assembles the run definition in the same order again. Several run channels are tied to one
     * another by a shift of 0.35, half the cycle. front_shin_l, front_paw_l, hind_leg_l and
     * hind_shin_l each repeat their right-side counterpart started 0.35 later.
     */
    private static AnimationDefinition createRun() {
        // Every run helper ends its channel at 0.7, matching this argument.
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

    /**
     * Holds root at zero rotation from 0 to 4.0. Two keys with equal vectors mean the channel
     * never changes, so root's idle motion comes only from the position channel added next.
     */
    private static void addIdleRootRotation(AnimationDefinition.Builder builder) {
        builder.m_232279_("root", new AnimationChannel(AnimationChannel.Targets.f_232251_, new Keyframe[]{new Keyframe(0.0F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(4.0F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_)}));
    }

    /**
     * Moves root only along the second axis, and never below 0.08. The value climbs to 0.16909 at
     * 1.0, returns to 0.08 at 2.0, then rises further to 0.35388 at 3.0. The key 0.2972 is
     * repeated at 2.58333 and at 3.41667, so the second, larger rise is symmetric about 3.0. Both
     * ends hold 0.08, so the channel joins itself at the cycle boundary.
     */
    private static void addIdleRootPosition(AnimationDefinition.Builder builder) {
        builder.m_232279_("root", new AnimationChannel(AnimationChannel.Targets.f_232250_, new Keyframe[]{new Keyframe(0.0F, KeyframeAnimations.m_253126_(0.0F, 0.08F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.0F, KeyframeAnimations.m_253126_(0.0F, 0.16909F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.0F, KeyframeAnimations.m_253126_(0.0F, 0.08F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.58333F, KeyframeAnimations.m_253126_(0.0F, 0.2972F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(3.0F, KeyframeAnimations.m_253126_(0.0F, 0.35388F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(3.41667F, KeyframeAnimations.m_253126_(0.0F, 0.2972F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(4.0F, KeyframeAnimations.m_253126_(0.0F, 0.08F, 0.0F), AnimationChannel.Interpolations.f_232229_)}));
    }

    /**
     * Body keeps zero rotation in idle, with two equal keys at 0 and 4.0. Its idle motion comes
     * from the position channel in addIdleBodyPosition.
     */
    private static void addIdleBodyRotation(AnimationDefinition.Builder builder) {
        builder.m_232279_("body", new AnimationChannel(AnimationChannel.Targets.f_232251_, new Keyframe[]{new Keyframe(0.0F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(4.0F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_)}));
    }

    /**
     * Moves body along the second axis, up to 0.32 at 1.0 and down to -0.3091 at 2.83333. Divided
     * by 0.32, the values form a shape s: 0, 0.79335, 1, 0.70711, -0.60876, -0.96593, -0.86603, 0
     * at times 0, 0.58333, 1, 1.5, 2.41667, 2.83333, 3.33333, 4. The chest scale and tail_1
     * channels use s at these same eight times, so editing this channel alone would put them out
     * of step.
     */
    private static void addIdleBodyPosition(AnimationDefinition.Builder builder) {
        // Worked check of s: -0.1948 / 0.32 ≈ -0.60875 at 2.41667, and -0.27713 / 0.32 ≈ -0.86603
        // at 3.33333.
        builder.m_232279_("body", new AnimationChannel(AnimationChannel.Targets.f_232250_, new Keyframe[]{new Keyframe(0.0F, KeyframeAnimations.m_253126_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.58333F, KeyframeAnimations.m_253126_(0.0F, 0.25387F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.0F, KeyframeAnimations.m_253126_(0.0F, 0.32F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.5F, KeyframeAnimations.m_253126_(0.0F, 0.22627F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.41667F, KeyframeAnimations.m_253126_(0.0F, -0.1948F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.83333F, KeyframeAnimations.m_253126_(0.0F, -0.3091F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(3.33333F, KeyframeAnimations.m_253126_(0.0F, -0.27713F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(4.0F, KeyframeAnimations.m_253126_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_)}));
    }

    /**
     * Chest keeps zero rotation in idle; only its scale channel changes. In walk the chest pitches
     * to 0.9, and in run to 3.1.
     */
    private static void addIdleChestRotation(AnimationDefinition.Builder builder) {
        builder.m_232279_("chest", new AnimationChannel(AnimationChannel.Targets.f_232251_, new Keyframe[]{new Keyframe(0.0F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(4.0F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_)}));
    }

    /**
     * Scales chest by 1 + 0.0375·y on the first and third axes and by 1 + 0.05625·y on the second
     * axis. Here y is body's idle position value at the same key time. At 1.0, y = 0.32 gives 1 +
     * 0.012 = 1.012 and 1 + 0.018 = 1.018, as listed. At 2.83333, y = -0.3091 gives about 0.98841
     * and 0.98261. Both ends are exactly 1.0, so the chest returns to unscaled size each cycle.
     */
    private static void addIdleChestScale(AnimationDefinition.Builder builder) {
        // Unlike every other helper, this one passes double literals. Their long tails round to
        // five-decimal values such as 1.00952 and 1.01428, which are the body-derived scales
        // above.
        builder.m_232279_("chest", new AnimationChannel(AnimationChannel.Targets.f_232252_, new Keyframe[]{new Keyframe(0.0F, KeyframeAnimations.m_253004_(1.0D, 1.0D, 1.0D), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.58333F, KeyframeAnimations.m_253004_(1.0095200538635254D, 1.0142799615859985D, 1.0095200538635254D), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.0F, KeyframeAnimations.m_253004_(1.0119999647140503D, 1.0180000066757202D, 1.0119999647140503D), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.5F, KeyframeAnimations.m_253004_(1.008489966392517D, 1.0127300024032593D, 1.008489966392517D), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.41667F, KeyframeAnimations.m_253004_(0.9926900267601013D, 0.9890400171279907D, 0.9926900267601013D), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.83333F, KeyframeAnimations.m_253004_(0.9884099960327148D, 0.9826099872589111D, 0.9884099960327148D), AnimationChannel.Interpolations.f_232229_), new Keyframe(3.33333F, KeyframeAnimations.m_253004_(0.9896100163459778D, 0.9844099879264832D, 0.9896100163459778D), AnimationChannel.Interpolations.f_232229_), new Keyframe(4.0F, KeyframeAnimations.m_253004_(1.0D, 1.0D, 1.0D), AnimationChannel.Interpolations.f_232229_)}));
    }

    /**
     * Tilts neck on the first axis only: 0.75 at 1.0 and -0.72444 at 2.83333. The value -0.72444
     * is 0.75 × -0.96593, the same factor that s takes at 2.83333 in the body position channel.
     * Neck has only four keys, though, so it carries s's extremes and none of its intermediate
     * points.
     */
    private static void addIdleNeckRotation(AnimationDefinition.Builder builder) {
        builder.m_232279_("neck", new AnimationChannel(AnimationChannel.Targets.f_232251_, new Keyframe[]{new Keyframe(0.0F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.0F, KeyframeAnimations.m_253186_(0.75F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.83333F, KeyframeAnimations.m_253186_(-0.72444F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(4.0F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_)}));
    }

    /**
     * Every head key is a multiple of (-0.5, -2.1, 0.7), using factors 0, 1, 0.70711, -0.96593,
     * -0.86603 and 0 at times 0, 1, 1.5, 2.83333, 3.33333 and 4. The three axes therefore stay in
     * fixed proportion. At 1.5, 0.70711 × (-0.5, -2.1, 0.7) ≈ (-0.35355, -1.48492, 0.49497).
     * Changing the base vector means rescaling all four nonzero keys together.
     */
    private static void addIdleHeadRotation(AnimationDefinition.Builder builder) {
        builder.m_232279_("head", new AnimationChannel(AnimationChannel.Targets.f_232251_, new Keyframe[]{new Keyframe(0.0F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.0F, KeyframeAnimations.m_253186_(-0.5F, -2.1F, 0.7F), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.5F, KeyframeAnimations.m_253186_(-0.35355F, -1.48492F, 0.49497F), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.83333F, KeyframeAnimations.m_253186_(0.48296F, 2.02844F, -0.67615F), AnimationChannel.Interpolations.f_232229_), new Keyframe(3.33333F, KeyframeAnimations.m_253186_(0.43301F, 1.81866F, -0.60622F), AnimationChannel.Interpolations.f_232229_), new Keyframe(4.0F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_)}));
    }

    /**
     * Jaw never closes to zero in idle. It starts and ends at 0.65, opens to 1.18126 at 1.16667
     * and narrows to 0.1 at 3.0. Walk holds the jaw at 1.4, and run keeps it between 2.01922 and
     * 4.0.
     */
    private static void addIdleJawRotation(AnimationDefinition.Builder builder) {
        builder.m_232279_("jaw", new AnimationChannel(AnimationChannel.Targets.f_232251_, new Keyframe[]{new Keyframe(0.0F, KeyframeAnimations.m_253186_(0.65F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.16667F, KeyframeAnimations.m_253186_(1.18126F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(3.0F, KeyframeAnimations.m_253186_(0.1F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(4.0F, KeyframeAnimations.m_253186_(0.65F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_)}));
    }

    /**
     * Ear_l moves only on the third axis. Outside one burst it drifts slowly: 1.06252 at 0.83333
     * and -1.09059 at 3.08333. Between 1.5 and 2.16667 the keys come every 1/12. They swing from
     * 0.77782 up to 5.8742 at 1.75, then down to -2.84902 at 1.91667, a drop of about 8.72 within
     * 0.16667 of the 4.0 cycle.
     */
    private static void addIdleEarLRotation(AnimationDefinition.Builder builder) {
        // addIdleEarRRotation uses these twelve times with every third-axis value negated. Any
        // edit to a key here needs the matching negated edit there.
        builder.m_232279_("ear_l", new AnimationChannel(AnimationChannel.Targets.f_232251_, new Keyframe[]{new Keyframe(0.0F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.83333F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 1.06252F), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.5F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.77782F), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.58333F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 2.09346F), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.66667F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 5.49767F), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.75F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 5.8742F), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.83333F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.89026F), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.91667F, KeyframeAnimations.m_253186_(0.0F, 0.0F, -2.84902F), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.08333F, KeyframeAnimations.m_253186_(0.0F, 0.0F, -0.40915F), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.16667F, KeyframeAnimations.m_253186_(0.0F, 0.0F, -0.28471F), AnimationChannel.Interpolations.f_232229_), new Keyframe(3.08333F, KeyframeAnimations.m_253186_(0.0F, 0.0F, -1.09059F), AnimationChannel.Interpolations.f_232229_), new Keyframe(4.0F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_)}));
    }

    /**
     * Horn_l holds zero rotation in idle. In walk and run it nods on the first axis between
     * -0.44935 and 0.43601.
     */
    private static void addIdleHornLRotation(AnimationDefinition.Builder builder) {
        builder.m_232279_("horn_l", new AnimationChannel(AnimationChannel.Targets.f_232251_, new Keyframe[]{new Keyframe(0.0F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(4.0F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_)}));
    }

    /**
     * Mane_l moves on the first and third axes. The third axis is zero at both ends, 1.15911 at
     * 1.16667 and -1.15911 at 2.83333. The first axis starts and ends at 0.32507, with -1.0992 and
     * 0.93092 in between.
     */
    private static void addIdleManeLRotation(AnimationDefinition.Builder builder) {
        // mane_r pairs with these keys crosswise. Its first-axis value at 1.16667 is -0.93092, the
        // negation of this channel's 0.93092 at 2.83333. Its 1.0992 at 2.83333 negates this
        // channel's -1.0992 at 1.16667.
        builder.m_232279_("mane_l", new AnimationChannel(AnimationChannel.Targets.f_232251_, new Keyframe[]{new Keyframe(0.0F, KeyframeAnimations.m_253186_(0.32507F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(1.16667F, KeyframeAnimations.m_253186_(-1.0992F, 0.0F, 1.15911F), AnimationChannel.Interpolations.f_232229_), new Keyframe(2.83333F, KeyframeAnimations.m_253186_(0.93092F, 0.0F, -1.15911F), AnimationChannel.Interpolations.f_232229_), new Keyframe(4.0F, KeyframeAnimations.m_253186_(0.32507F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_)}));
    }

    /**
     * Front_leg_l holds zero through idle. In walk it swings from -22 to 21.57728, and in run from
     * -38 to 38.
     */
    private static void addIdleFrontLegLRotation(AnimationDefinition.Builder builder) {
        builder.m_232279_("front_leg_l", new AnimationChannel(AnimationChannel.Targets.f_232251_, new Keyframe[]{new Keyframe(0.0F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(4.0F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_)}));
    }

    /**
     * Front_shin_l holds zero through idle. In walk it bends only between 0.3 and 0.9, peaking at
     * 16 at 0.6.
     */
    private static void addIdleFrontShinLRotation(AnimationDefinition.Builder builder) {
        builder.m_232279_("front_shin_l", new AnimationChannel(AnimationChannel.Targets.f_232251_, new Keyframe[]{new Keyframe(0.0F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(4.0F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_)}));
    }

    /**
     * Front_paw_l holds zero through idle. In walk it ranges from -25.51474 to 22, and in run from
     * -47.20061 to 37.94725.
     */
    private static void addIdleFrontPawLRotation(AnimationDefinition.Builder builder) {
        builder.m_232279_("front_paw_l", new AnimationChannel(AnimationChannel.Targets.f_232251_, new Keyframe[]{new Keyframe(0.0F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(4.0F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_)}));
    }

    /**
     * This toe holds zero here, and every front toe channel in idle, walk and run holds zero too.
     */
    private static void addIdleFrontToeLM1Rotation(AnimationDefinition.Builder builder) {
        builder.m_232279_("front_toe_l_m1", new AnimationChannel(AnimationChannel.Targets.f_232251_, new Keyframe[]{new Keyframe(0.0F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(4.0F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_)}));
    }

// Helpers that add one linear rotation channel per bone to an animation builder.
    private static void addIdleFrontToeL0Rotation(AnimationDefinition.Builder builder) {
        // Like the other toe channels, two zero keys at 0 and 4.0 pin front_toe_l_0 to zero for
        // the whole idle cycle.
        builder.m_232279_("front_toe_l_0", new AnimationChannel(AnimationChannel.Targets.f_232251_, new Keyframe[]{
                new Keyframe(0f, KeyframeAnimations.m_253186_(0, 0, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(4.0f, KeyframeAnimations.m_253186_(0, 0, 0), AnimationChannel.Interpolations.f_232229_)
        }));
    }

    /**
     * Two zero keys pin front_toe_l_p1 to zero for the whole idle cycle.
     */
    private static void addIdleFrontToeLP1Rotation(AnimationDefinition.Builder builder) {
        builder.m_232279_("front_toe_l_p1", new AnimationChannel(AnimationChannel.Targets.f_232251_, new Keyframe[]{
                new Keyframe(0f, KeyframeAnimations.m_253186_(0, 0, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(4.0f, KeyframeAnimations.m_253186_(0, 0, 0), AnimationChannel.Interpolations.f_232229_)
        }));
    }

    /**
     * Hind_leg_l holds zero through idle. In walk it ranges from -21.16268 to 21.57728, and in run
     * from -37.94337 to 37.94337.
     */
    private static void addIdleHindLegLRotation(AnimationDefinition.Builder builder) {
        builder.m_232279_("hind_leg_l", new AnimationChannel(AnimationChannel.Targets.f_232251_, new Keyframe[]{
                new Keyframe(0f, KeyframeAnimations.m_253186_(0, 0, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(4.0f, KeyframeAnimations.m_253186_(0, 0, 0), AnimationChannel.Interpolations.f_232229_)
        }));
    }

    /**
     * Hind_shin_l holds zero through idle. In walk it bends up to 16 at both cycle ends, while in
     * run it bends the other way, down to -35.94635.
     */
    private static void addIdleHindShinLRotation(AnimationDefinition.Builder builder) {
        builder.m_232279_("hind_shin_l", new AnimationChannel(AnimationChannel.Targets.f_232251_, new Keyframe[]{
                new Keyframe(0f, KeyframeAnimations.m_253186_(0, 0, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(4.0f, KeyframeAnimations.m_253186_(0, 0, 0), AnimationChannel.Interpolations.f_232229_)
        }));
    }

    /**
     * Hind_paw_l holds zero through idle. In run it has the widest swing of any left-side part,
     * from -37.78145 to 58.10365.
     */
    private static void addIdleHindPawLRotation(AnimationDefinition.Builder builder) {
        builder.m_232279_("hind_paw_l", new AnimationChannel(AnimationChannel.Targets.f_232251_, new Keyframe[]{
                new Keyframe(0f, KeyframeAnimations.m_253186_(0, 0, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(4.0f, KeyframeAnimations.m_253186_(0, 0, 0), AnimationChannel.Interpolations.f_232229_)
        }));
    }

    /**
     * Third-axis mirror of ear_l, with the same twelve key times and each value negated. For
     * example, 5.8742 at 1.75 on ear_l becomes -5.8742 here, and -2.84902 at 1.91667 becomes
     * 2.84902. At every key the two ears sit at equal and opposite values on that axis.
     */
    private static void addIdleEarRRotation(AnimationDefinition.Builder builder) {
        builder.m_232279_("ear_r", new AnimationChannel(AnimationChannel.Targets.f_232251_, new Keyframe[]{
                new Keyframe(0f, KeyframeAnimations.m_253186_(0, 0, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.83333f, KeyframeAnimations.m_253186_(0, 0, -1.06252f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.5f, KeyframeAnimations.m_253186_(0, 0, -0.77782f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.58333f, KeyframeAnimations.m_253186_(0, 0, -2.09346f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.66667f, KeyframeAnimations.m_253186_(0, 0, -5.49767f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.75f, KeyframeAnimations.m_253186_(0, 0, -5.8742f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.83333f, KeyframeAnimations.m_253186_(0, 0, -0.89026f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.91667f, KeyframeAnimations.m_253186_(0, 0, 2.84902f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.08333f, KeyframeAnimations.m_253186_(0, 0, 0.40915f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.16667f, KeyframeAnimations.m_253186_(0, 0, 0.28471f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.08333f, KeyframeAnimations.m_253186_(0, 0, 1.09059f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(4.0f, KeyframeAnimations.m_253186_(0, 0, 0), AnimationChannel.Interpolations.f_232229_)
        }));
    }

    /**
     * Horn_r holds zero in idle, like horn_l. In walk and run its lists equal horn_l's, value for
     * value.
     */
    private static void addIdleHornRRotation(AnimationDefinition.Builder builder) {
        builder.m_232279_("horn_r", new AnimationChannel(AnimationChannel.Targets.f_232251_, new Keyframe[]{
                new Keyframe(0f, KeyframeAnimations.m_253186_(0, 0, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(4.0f, KeyframeAnimations.m_253186_(0, 0, 0), AnimationChannel.Interpolations.f_232229_)
        }));
    }

    /**
     * Uses mane_l's four key times. The third-axis values are negated at the same times, so
     * ±1.15911 appear with opposite signs. The first-axis start and end value -0.32507 is the
     * negation of mane_l's 0.32507.
     */
    private static void addIdleManeRRotation(AnimationDefinition.Builder builder) {
        builder.m_232279_("mane_r", new AnimationChannel(AnimationChannel.Targets.f_232251_, new Keyframe[]{
                new Keyframe(0f, KeyframeAnimations.m_253186_(-0.32507f, 0, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.16667f, KeyframeAnimations.m_253186_(-0.93092f, 0, -1.15911f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.83333f, KeyframeAnimations.m_253186_(1.0992f, 0, 1.15911f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(4.0f, KeyframeAnimations.m_253186_(-0.32507f, 0, 0), AnimationChannel.Interpolations.f_232229_)
        }));
    }

    /**
     * Front_leg_r holds zero through idle. In run its value at t + 0.35 is the negative of its
     * value at t.
     */
    private static void addIdleFrontLegRRotation(AnimationDefinition.Builder builder) {
        builder.m_232279_("front_leg_r", new AnimationChannel(AnimationChannel.Targets.f_232251_, new Keyframe[]{
                new Keyframe(0f, KeyframeAnimations.m_253186_(0, 0, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(4.0f, KeyframeAnimations.m_253186_(0, 0, 0), AnimationChannel.Interpolations.f_232229_)
        }));
    }

    /**
     * Front_shin_r holds zero through idle. In run it bends up to 35.95002 at 0.30625.
     */
    private static void addIdleFrontShinRRotation(AnimationDefinition.Builder builder) {
        builder.m_232279_("front_shin_r", new AnimationChannel(AnimationChannel.Targets.f_232251_, new Keyframe[]{
                new Keyframe(0f, KeyframeAnimations.m_253186_(0, 0, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(4.0f, KeyframeAnimations.m_253186_(0, 0, 0), AnimationChannel.Interpolations.f_232229_)
        }));
    }

    /**
     * Front_paw_r holds zero through idle. In run it ranges from -47.20061 to 37.94725.
     */
    private static void addIdleFrontPawRRotation(AnimationDefinition.Builder builder) {
        builder.m_232279_("front_paw_r", new AnimationChannel(AnimationChannel.Targets.f_232251_, new Keyframe[]{
                new Keyframe(0f, KeyframeAnimations.m_253186_(0, 0, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(4.0f, KeyframeAnimations.m_253186_(0, 0, 0), AnimationChannel.Interpolations.f_232229_)
        }));
    }

    /**
     * Two zero keys; this toe does not move in idle, walk or run.
     */
    private static void addIdleFrontToeRM1Rotation(AnimationDefinition.Builder builder) {
        builder.m_232279_("front_toe_r_m1", new AnimationChannel(AnimationChannel.Targets.f_232251_, new Keyframe[]{
                new Keyframe(0f, KeyframeAnimations.m_253186_(0, 0, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(4.0f, KeyframeAnimations.m_253186_(0, 0, 0), AnimationChannel.Interpolations.f_232229_)
        }));
    }

    /**
     * Two zero keys; this toe does not move in idle, walk or run.
     */
    private static void addIdleFrontToeR0Rotation(AnimationDefinition.Builder builder) {
        builder.m_232279_("front_toe_r_0", new AnimationChannel(AnimationChannel.Targets.f_232251_, new Keyframe[]{
                new Keyframe(0f, KeyframeAnimations.m_253186_(0, 0, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(4.0f, KeyframeAnimations.m_253186_(0, 0, 0), AnimationChannel.Interpolations.f_232229_)
        }));
    }

    /**
     * Two zero keys; this toe does not move in idle, walk or run.
     */
    private static void addIdleFrontToeRP1Rotation(AnimationDefinition.Builder builder) {
        builder.m_232279_("front_toe_r_p1", new AnimationChannel(AnimationChannel.Targets.f_232251_, new Keyframe[]{
                new Keyframe(0f, KeyframeAnimations.m_253186_(0, 0, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(4.0f, KeyframeAnimations.m_253186_(0, 0, 0), AnimationChannel.Interpolations.f_232229_)
        }));
    }

    /**
     * Hind_leg_r holds zero through idle. In walk its values run close to the negative of
     * hind_leg_l's.
     */
    private static void addIdleHindLegRRotation(AnimationDefinition.Builder builder) {
        builder.m_232279_("hind_leg_r", new AnimationChannel(AnimationChannel.Targets.f_232251_, new Keyframe[]{
                new Keyframe(0f, KeyframeAnimations.m_253186_(0, 0, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(4.0f, KeyframeAnimations.m_253186_(0, 0, 0), AnimationChannel.Interpolations.f_232229_)
        }));
    }

    /**
     * Hind_shin_r holds zero through idle. In walk it is zero except between 0.3 and 0.9, where it
     * peaks at 16.
     */
    private static void addIdleHindShinRRotation(AnimationDefinition.Builder builder) {
        builder.m_232279_("hind_shin_r", new AnimationChannel(AnimationChannel.Targets.f_232251_, new Keyframe[]{
                new Keyframe(0f, KeyframeAnimations.m_253186_(0, 0, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(4.0f, KeyframeAnimations.m_253186_(0, 0, 0), AnimationChannel.Interpolations.f_232229_)
        }));
    }

    /**
     * Hind_paw_r holds zero through idle. Its run channel reaches 58.12788 at 0.525, the largest
     * value in any run channel.
     */
    private static void addIdleHindPawRRotation(AnimationDefinition.Builder builder) {
        builder.m_232279_("hind_paw_r", new AnimationChannel(AnimationChannel.Targets.f_232251_, new Keyframe[]{
                new Keyframe(0f, KeyframeAnimations.m_253186_(0, 0, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(4.0f, KeyframeAnimations.m_253186_(0, 0, 0), AnimationChannel.Interpolations.f_232229_)
        }));
    }

    /**
     * tail_1's second-axis values are -5 × s(t) and its third-axis values 1.5 × s(t). Here s is
     * the body-position shape, taken at identical key times. At 2.41667, s ≈ -0.60876 gives -5 ×
     * -0.60876 ≈ 3.04383 and 1.5 × -0.60876 ≈ -0.91315, as listed. Its extreme of -5 at 1.0 comes
     * earliest of the four idle tail segments.
     */
    private static void addIdleTail1Rotation(AnimationDefinition.Builder builder) {
        builder.m_232279_("tail_1", new AnimationChannel(AnimationChannel.Targets.f_232251_, new Keyframe[]{
                new Keyframe(0f, KeyframeAnimations.m_253186_(0, 0, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.58333f, KeyframeAnimations.m_253186_(0, -3.96675f, 1.19003f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.0f, KeyframeAnimations.m_253186_(0, -5, 1.5f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.5f, KeyframeAnimations.m_253186_(0, -3.53553f, 1.06066f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.41667f, KeyframeAnimations.m_253186_(0, 3.04383f, -0.91315f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.83333f, KeyframeAnimations.m_253186_(0, 4.82962f, -1.44889f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.33333f, KeyframeAnimations.m_253186_(0, 4.33014f, -1.29904f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(4.0f, KeyframeAnimations.m_253186_(0, 0, 0), AnimationChannel.Interpolations.f_232229_)
        }));
    }

    /**
     * tail_2 does not start at zero. It begins and ends at (0, 2.83472, -0.44328). Its extreme of
     * -6.79527 comes at 1.25, 0.25 after tail_1's. Extremes grow along the chain: -5, -6.79527,
     * -8.58638 and -10.39812 for tail_1, tail_2, tail_3 and tail_tip.
     */
    private static void addIdleTail2Rotation(AnimationDefinition.Builder builder) {
        builder.m_232279_("tail_2", new AnimationChannel(AnimationChannel.Targets.f_232251_, new Keyframe[]{
                new Keyframe(0f, KeyframeAnimations.m_253186_(0, 2.83472f, -0.44328f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.75f, KeyframeAnimations.m_253186_(0, -4.62567f, 1.15429f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.25f, KeyframeAnimations.m_253186_(0, -6.79527f, 1.49356f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.75f, KeyframeAnimations.m_253186_(0, -4.98429f, 0.95792f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.66667f, KeyframeAnimations.m_253186_(0, 3.93554f, -1.01938f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.08333f, KeyframeAnimations.m_253186_(0, 6.49808f, -1.4786f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.5f, KeyframeAnimations.m_253186_(0, 6.37505f, -1.32673f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(4.0f, KeyframeAnimations.m_253186_(0, 2.83472f, -0.44328f), AnimationChannel.Interpolations.f_232229_)
        }));
    }

    /**
     * tail_3 reaches -8.58638 at 1.58333 and +8.58638 at 3.58333, equal and opposite values 2.0
     * apart in time. Its start value of 6.51745 lies between those extremes, so the cycle opens
     * partway through the swing. Ten keys shape the curve, more than tail_1 or tail_2 use.
     */
    private static void addIdleTail3Rotation(AnimationDefinition.Builder builder) {
        builder.m_232279_("tail_3", new AnimationChannel(AnimationChannel.Targets.f_232251_, new Keyframe[]{
                new Keyframe(0f, KeyframeAnimations.m_253186_(0, 6.51745f, -0.84696f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.08333f, KeyframeAnimations.m_253186_(0, -6.41363f, 1.33796f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.33333f, KeyframeAnimations.m_253186_(0, -8.11794f, 1.49562f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.58333f, KeyframeAnimations.m_253186_(0, -8.58638f, 1.42559f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.83333f, KeyframeAnimations.m_253186_(0, -7.74761f, 1.13853f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.08333f, KeyframeAnimations.m_253186_(0, -5.72934f, 0.67813f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.91667f, KeyframeAnimations.m_253186_(0, 4.7123f, -1.11687f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.25f, KeyframeAnimations.m_253186_(0, 7.67797f, -1.46789f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.58333f, KeyframeAnimations.m_253186_(0, 8.58638f, -1.42559f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(4.0f, KeyframeAnimations.m_253186_(0, 6.51745f, -0.84696f), AnimationChannel.Interpolations.f_232229_)
        }));
    }

    /**
     * tail_tip has the widest idle tail swing, from -10.39812 at 1.83333 to 10.33495 at 3.75. The
     * negative extremes of the four segments fall at 1.0, 1.25, 1.58333 and 1.83333, so each
     * segment lags the one before it. Editing one segment's timing without the others breaks that
     * ordering.
     */
    private static void addIdleTailTipRotation(AnimationDefinition.Builder builder) {
        builder.m_232279_("tail_tip", new AnimationChannel(AnimationChannel.Targets.f_232251_, new Keyframe[]{
                new Keyframe(0f, KeyframeAnimations.m_253186_(0, 9.99268f, -1.17499f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.41667f, KeyframeAnimations.m_253186_(0, 6.1732f, -0.36456f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.33333f, KeyframeAnimations.m_253186_(0, -7.49224f, 1.39499f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.58333f, KeyframeAnimations.m_253186_(0, -9.6822f, 1.4998f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.83333f, KeyframeAnimations.m_253186_(0, -10.39812f, 1.37628f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.08333f, KeyframeAnimations.m_253186_(0, -9.53103f, 1.04324f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(2.33333f, KeyframeAnimations.m_253186_(0, -7.21293f, 0.55137f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.16667f, KeyframeAnimations.m_253186_(0, 5.3702f, -1.20476f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.41667f, KeyframeAnimations.m_253186_(0, 8.36968f, -1.45503f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(3.75f, KeyframeAnimations.m_253186_(0, 10.33495f, -1.44237f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(4.0f, KeyframeAnimations.m_253186_(0, 9.99268f, -1.17499f), AnimationChannel.Interpolations.f_232229_)
        }));
    }

    // Walk: root stays at (0,0,0)
    private static void addWalkRootRotation(AnimationDefinition.Builder builder) {
        // Two keys suffice because the vector never changes; root's walk motion comes from the
        // position channel added next.
        builder.m_232279_("root", new AnimationChannel(AnimationChannel.Targets.f_232251_, new Keyframe[]{
                new Keyframe(0f, KeyframeAnimations.m_253186_(0, 0, 0), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.2f, KeyframeAnimations.m_253186_(0, 0, 0), AnimationChannel.Interpolations.f_232229_)
        }));
    }

    /**
     * Root rises and falls twice per 1.2 cycle along the second axis. It dips to -0.19406 at 0.075
     * and to -0.27971 at 0.675. It peaks at 0.81966 at 0.40833 and at 0.68471 at 0.975. The two
     * halves differ, so the first lift is higher than the second. Both ends are -0.09187.
     */
    private static void addWalkRootPosition(AnimationDefinition.Builder builder) {
        // Unlike the idle helpers, this call hands the keyframes straight to the AnimationChannel
        // constructor without new Keyframe[]{...}. Both forms compile to the same call because the
        // constructor's last parameter is a varargs array.
        builder.m_232279_("root", new AnimationChannel(AnimationChannel.Targets.f_232250_,
                new Keyframe(0.0f, KeyframeAnimations.m_253126_(0.0f, -0.09187f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.0750f, KeyframeAnimations.m_253126_(0.0f, -0.19406f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.1500f, KeyframeAnimations.m_253126_(0.0f, -0.09993f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.33333f, KeyframeAnimations.m_253126_(0.0f, 0.70077f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.40833f, KeyframeAnimations.m_253126_(0.0f, 0.81966f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.4750f, KeyframeAnimations.m_253126_(0.0f, 0.61347f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.53333f, KeyframeAnimations.m_253126_(0.0f, 0.13480f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.6750f, KeyframeAnimations.m_253126_(0.0f, -0.27971f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.7500f, KeyframeAnimations.m_253126_(0.0f, -0.21034f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.9000f, KeyframeAnimations.m_253126_(0.0f, 0.63892f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.9750f, KeyframeAnimations.m_253126_(0.0f, 0.68471f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.0500f, KeyframeAnimations.m_253126_(0.0f, 0.61147f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.09167f, KeyframeAnimations.m_253126_(0.0f, 0.39317f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.14167f, KeyframeAnimations.m_253126_(0.0f, 0.00300f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.2000f, KeyframeAnimations.m_253126_(0.0f, -0.09187f, 0.0f), AnimationChannel.Interpolations.f_232229_)
        ));
    }

    /**
     * Body rotates on the first and third axes. First-axis keys alternate -1.5, 1.5, -1.5 at 0.15,
     * 0.45 and 0.75, then hold 1.38582 at 1.0125 and 1.0875. Third-axis keys stay at 0.6364
     * through 0.45 and switch to -0.6364 at 0.75, so the body leans one way in the first half and
     * the other way in the second.
     */
    private static void addWalkBodyRotation(AnimationDefinition.Builder builder) {
        builder.m_232279_("body", new AnimationChannel(AnimationChannel.Targets.f_232251_,
                new Keyframe(0.0f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.1500f, KeyframeAnimations.m_253186_(-1.5f, 0.0f, 0.6364f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.4500f, KeyframeAnimations.m_253186_(1.5f, 0.0f, 0.6364f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.7500f, KeyframeAnimations.m_253186_(-1.5f, 0.0f, -0.6364f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.01250f, KeyframeAnimations.m_253186_(1.38582f, 0.0f, -0.74832f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.08750f, KeyframeAnimations.m_253186_(1.38582f, 0.0f, -0.50001f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.2000f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_)
        ));
    }

    /**
     * Body bobs with a period of 0.6 inside the 1.2 cycle. Highs are 0.83 at 0 and 1.2 and 0.78585
     * across 0.5625–0.6375; lows are -0.33 at 0.3 and at 0.9. Keys are symmetric about each low:
     * -0.16012 appears at both 0.225 and 0.375 around 0.3, and at both 0.825 and 0.975 around 0.9.
     */
    private static void addWalkBodyPosition(AnimationDefinition.Builder builder) {
        builder.m_232279_("body", new AnimationChannel(AnimationChannel.Targets.f_232250_,
                new Keyframe(0.0f, KeyframeAnimations.m_253126_(0.0f, 0.83f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.075f, KeyframeAnimations.m_253126_(0.0f, 0.66012f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.225f, KeyframeAnimations.m_253126_(0.0f, -0.16012f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.300f, KeyframeAnimations.m_253126_(0.0f, -0.33f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.375f, KeyframeAnimations.m_253126_(0.0f, -0.16012f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.4875f, KeyframeAnimations.m_253126_(0.0f, 0.47196f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.5625f, KeyframeAnimations.m_253126_(0.0f, 0.78585f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.6375f, KeyframeAnimations.m_253126_(0.0f, 0.78585f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.7125f, KeyframeAnimations.m_253126_(0.0f, 0.47196f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.825f, KeyframeAnimations.m_253126_(0.0f, -0.16012f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.9000f, KeyframeAnimations.m_253126_(0.0f, -0.33f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.975f, KeyframeAnimations.m_253126_(0.0f, -0.16012f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.125f, KeyframeAnimations.m_253126_(0.0f, 0.66012f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.2000f, KeyframeAnimations.m_253126_(0.0f, 0.83f, 0.0f), AnimationChannel.Interpolations.f_232229_)
        ));
    }

    /**
     * Chest pitches once per cycle, reaching 0.9 at 0.3 and -0.88271 at 0.8625.
     * addWalkHeadRotation uses the negatives of these first-axis values at the same two times.
     */
    private static void addWalkChestRotation(AnimationDefinition.Builder builder) {
        builder.m_232279_("chest", new AnimationChannel(AnimationChannel.Targets.f_232251_,
                new Keyframe(0.0f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.3000f, KeyframeAnimations.m_253186_(0.9f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.86250f, KeyframeAnimations.m_253186_(-0.88271f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.2000f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_)
        ));
    }

    /**
     * Neck swings twice per cycle on the first axis: 0.8, -0.8 and 0.8 at 0.15, 0.45 and 0.75,
     * then -0.7391 at 1.0125 and back to 0 at 1.2. That is twice as often as chest and head.
     */
    private static void addWalkNeckRotation(AnimationDefinition.Builder builder) {
        builder.m_232279_("neck", new AnimationChannel(AnimationChannel.Targets.f_232251_,
                new Keyframe(0.0f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.1500f, KeyframeAnimations.m_253186_(0.8f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.4500f, KeyframeAnimations.m_253186_(-0.8f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.7500f, KeyframeAnimations.m_253186_(0.8f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.01250f, KeyframeAnimations.m_253186_(-0.7391f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.2000f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_)
        ));
    }

    /**
     * Head first-axis values are the negatives of chest's at each key: -0.9 against 0.9 at 0.3,
     * and 0.88271 against -0.88271 at 0.8625. The second axis is always two thirds of the first:
     * -0.6 = ⅔ × -0.9, and 0.58847 ≈ ⅔ × 0.88271. Changing chest's walk values without head's
     * breaks that opposition.
     */
    private static void addWalkHeadRotation(AnimationDefinition.Builder builder) {
        builder.m_232279_("head", new AnimationChannel(AnimationChannel.Targets.f_232251_,
                new Keyframe(0.0f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.3000f, KeyframeAnimations.m_253186_(-0.9f, -0.6f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.86250f, KeyframeAnimations.m_253186_(0.88271f, 0.58847f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.2000f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_)
        ));
    }

    /**
     * Jaw is held open at 1.4 for the whole walk. That is above idle's range of 0.1 to 1.18126 and
     * below run's range of 2.01922 to 4.0.
     */
    private static void addWalkJawRotation(AnimationDefinition.Builder builder) {
        builder.m_232279_("jaw", new AnimationChannel(AnimationChannel.Targets.f_232251_,
                new Keyframe(0.0f, KeyframeAnimations.m_253186_(1.4f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.2000f, KeyframeAnimations.m_253186_(1.4f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_)
        ));
    }

    /**
     * Ear_l moves on the first and third axes: 0.48006 at both ends, (-1.39872, 0, 1.10866) at
     * 0.375 and (1.1962, 0, -1.17694) at 0.8625. The walk ear_r helper keeps these first-axis
     * values and negates the third.
     */
    private static void addWalkEarLRotation(AnimationDefinition.Builder builder) {
        builder.m_232279_("ear_l", new AnimationChannel(AnimationChannel.Targets.f_232251_,
                new Keyframe(0.0f, KeyframeAnimations.m_253186_(0.48006f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.37500f, KeyframeAnimations.m_253186_(-1.39872f, 0.0f, 1.10866f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.86250f, KeyframeAnimations.m_253186_(1.19620f, 0.0f, -1.17694f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.2000f, KeyframeAnimations.m_253186_(0.48006f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_)
        ));
    }

    /**
     * A small first-axis nod, from -0.44935 at 0.3375 to 0.43601 at 0.9. The run horn channels
     * reuse these four values with every time multiplied by 0.7 / 1.2 ≈ 0.58333: 0.3375 × 0.58333
     * ≈ 0.19687, and 0.9 × 0.58333 = 0.525.
     */
    private static void addWalkHornLRotation(AnimationDefinition.Builder builder) {
        builder.m_232279_("horn_l", new AnimationChannel(AnimationChannel.Targets.f_232251_,
                new Keyframe(0.0f, KeyframeAnimations.m_253186_(0.11133f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.3375f, KeyframeAnimations.m_253186_(-0.44935f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.9000f, KeyframeAnimations.m_253186_(0.43601f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.2000f, KeyframeAnimations.m_253186_(0.11133f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_)
        ));
    }

    /**
     * Mane_l moves on the first and third axes over six keys, starting and ending at (0.95885, 0,
     * 1.14086). In between, the first axis reaches -1.99208 at 0.4125 and 1.9085 at 0.9375, and
     * the third axis reaches -1.29252 at 0.675.
     */
    private static void addWalkManeLRotation(AnimationDefinition.Builder builder) {
        builder.m_232279_("mane_l", new AnimationChannel(AnimationChannel.Targets.f_232251_,
                new Keyframe(0.0f, KeyframeAnimations.m_253186_(0.95885f, 0.0f, 1.14086f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.26250f, KeyframeAnimations.m_253186_(-1.53438f, 0.0f, 0.83385f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.41250f, KeyframeAnimations.m_253186_(-1.99208f, 0.0f, -0.11561f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.67500f, KeyframeAnimations.m_253186_(-0.21419f, 0.0f, -1.29252f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.93750f, KeyframeAnimations.m_253186_(1.90850f, 0.0f, -0.38871f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.2000f, KeyframeAnimations.m_253186_(0.95885f, 0.0f, 1.14086f), AnimationChannel.Interpolations.f_232229_)
        ));
    }

    /**
     * Front_leg_l swings on the first axis from 0 down to -22 at 0.3. It then rises to a plateau
     * of 21.57728, held from 0.8625 to 0.9375, and returns to 0 at 1.2. The first half is
     * symmetric about 0.3: -8.41904 at 0.075 and 0.525, and -15.55635 at 0.15 and 0.45.
     */
    private static void addWalkFrontLegLRotation(AnimationDefinition.Builder builder) {
        builder.m_232279_("front_leg_l", new AnimationChannel(AnimationChannel.Targets.f_232251_,
                new Keyframe(0.0f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.075f, KeyframeAnimations.m_253186_(-8.41904f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.1500f, KeyframeAnimations.m_253186_(-15.55635f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.2250f, KeyframeAnimations.m_253186_(-20.32535f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.3000f, KeyframeAnimations.m_253186_(-22.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.3750f, KeyframeAnimations.m_253186_(-20.32535f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.4500f, KeyframeAnimations.m_253186_(-15.55635f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.525f, KeyframeAnimations.m_253186_(-8.41904f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.712500f, KeyframeAnimations.m_253186_(12.22255f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.7875f, KeyframeAnimations.m_253186_(18.29233f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.862500f, KeyframeAnimations.m_253186_(21.57728f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.937500f, KeyframeAnimations.m_253186_(21.57728f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.0125f, KeyframeAnimations.m_253186_(18.29233f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.0875f, KeyframeAnimations.m_253186_(12.22255f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.2000f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_)
        ));
    }

    /**
     * Front_shin_l stays at zero from 0 to 0.3 and from 0.9 to 1.2, and bends only in between. It
     * peaks at 16 at 0.6, with 11.31371 and 14.78207 mirrored on each side of the peak.
     */
    private static void addWalkFrontShinLRotation(AnimationDefinition.Builder builder) {
        builder.m_232279_("front_shin_l", new AnimationChannel(AnimationChannel.Targets.f_232251_,
                new Keyframe(0.0f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.3000f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.4500f, KeyframeAnimations.m_253186_(11.31371f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.5250f, KeyframeAnimations.m_253186_(14.78207f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.6000f, KeyframeAnimations.m_253186_(16.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.6750f, KeyframeAnimations.m_253186_(14.78207f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.7500f, KeyframeAnimations.m_253186_(11.31371f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.9000f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.2000f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_)
        ));
    }

    /**
     * From 0 to 0.3, each paw key is the negative of front_leg_l's at the same time: 8.41904
     * against -8.41904 at 0.075, up to 22 against -22 at 0.3. The same holds from 0.9375 to 1.2
     * (-21.57728 against 21.57728, down to 0 against 0). In those spans the paw exactly opposes
     * the leg. Between 0.3 and 0.9 the paw swings down to -25.51474 at 0.7875.
     */
    private static void addWalkFrontPawLRotation(AnimationDefinition.Builder builder) {
        builder.m_232279_("front_paw_l", new AnimationChannel(AnimationChannel.Targets.f_232251_,
                new Keyframe(0.0f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.075f, KeyframeAnimations.m_253186_(8.41904f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.1500f, KeyframeAnimations.m_253186_(15.55635f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.2250f, KeyframeAnimations.m_253186_(20.32535f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.3000f, KeyframeAnimations.m_253186_(22.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.33750f, KeyframeAnimations.m_253186_(19.04110f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.4125f, KeyframeAnimations.m_253186_(11.06992f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.5625f, KeyframeAnimations.m_253186_(-8.45822f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.6375f, KeyframeAnimations.m_253186_(-17.04220f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.7125f, KeyframeAnimations.m_253186_(-23.03165f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.7875f, KeyframeAnimations.m_253186_(-25.51474f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.8625f, KeyframeAnimations.m_253186_(-24.11345f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.9000f, KeyframeAnimations.m_253186_(-22.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.9375f, KeyframeAnimations.m_253186_(-21.57728f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.0125f, KeyframeAnimations.m_253186_(-18.29233f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.0875f, KeyframeAnimations.m_253186_(-12.22255f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(1.2000f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_)
        ));
    }

    /**
     * Body bounces twice per 0.7 cycle: the value at t + 0.35 repeats the value at t. For example,
     * 2.19338 appears at 0.02187 and 0.37187, and -0.09338 at 0.19687 matches about -0.0934 at
     * 0.54688. Heights range from about -0.0934 to 2.19338, well above walk's range of -0.33 to
     * 0.83.
     */
    private static void addRunBodyPosition(AnimationDefinition.Builder builder) {
        builder.m_232279_("body", new AnimationChannel(
                AnimationChannel.Targets.f_232250_,
                new Keyframe(0.0f, KeyframeAnimations.m_253126_(0.0f, 2.05922f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.02187f, KeyframeAnimations.m_253126_(0.0f, 2.19338f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.04375f, KeyframeAnimations.m_253126_(0.0f, 2.15348f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.06562f, KeyframeAnimations.m_253126_(0.0f, 1.94565f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.0875f, KeyframeAnimations.m_253126_(0.0f, 1.60134f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.15312f, KeyframeAnimations.m_253126_(0.0f, 0.32867f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.175f, KeyframeAnimations.m_253126_(0.0f, 0.04078f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.19687f, KeyframeAnimations.m_253126_(0.0f, -0.09338f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.21875f, KeyframeAnimations.m_253126_(0.0f, -0.05348f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.24062f, KeyframeAnimations.m_253126_(0.0f, 0.15435f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.2625f, KeyframeAnimations.m_253126_(0.0f, 0.49866f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.32812f, KeyframeAnimations.m_253126_(0.0f, 1.77133f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.35f, KeyframeAnimations.m_253126_(0.0f, 2.05922f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.37187f, KeyframeAnimations.m_253126_(0.0f, 2.19338f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.39375f, KeyframeAnimations.m_253126_(0.0f, 2.15348f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.41562f, KeyframeAnimations.m_253126_(0.0f, 1.94565f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.4375f, KeyframeAnimations.m_253126_(0.0f, 1.60134f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.50312f, KeyframeAnimations.m_253126_(0.0f, 0.32867f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.525f, KeyframeAnimations.m_253126_(0.0f, 0.04078f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.54688f, KeyframeAnimations.m_253126_(0.0f, -0.0934f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.56875f, KeyframeAnimations.m_253126_(0.0f, -0.05348f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.59062f, KeyframeAnimations.m_253126_(0.0f, 0.15435f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.6125f, KeyframeAnimations.m_253126_(0.0f, 0.49866f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.67812f, KeyframeAnimations.m_253126_(0.0f, 1.77133f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.7f, KeyframeAnimations.m_253126_(0.0f, 2.05922f, 0.0f), AnimationChannel.Interpolations.f_232229_)
        ));
    }

    /**
     * Chest pitches once per cycle, up to 3.1 at 0.175 and down to -3.04041 at 0.50312. That is
     * about 3.4 times walk's peak of 0.9. Head dips to -2.8 at the same 0.175, opposing chest as
     * in walk.
     */
    private static void addRunChestRotation(AnimationDefinition.Builder builder) {
        builder.m_232279_("chest", new AnimationChannel(
                AnimationChannel.Targets.f_232251_,
                new Keyframe(0.0f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.0875f, KeyframeAnimations.m_253186_(2.19203f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.175f, KeyframeAnimations.m_253186_(3.1f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.2625f, KeyframeAnimations.m_253186_(2.19203f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.41562f, KeyframeAnimations.m_253186_(-1.72215f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.50312f, KeyframeAnimations.m_253186_(-3.04041f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.59062f, KeyframeAnimations.m_253186_(-2.57763f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.7f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_)
        ));
    }

    /**
     * Neck reverses three times in the first 0.4375, with 2.1, -2.1 and 2.1 at 0.0875, 0.2625 and
     * 0.4375. It then passes 1.48492 at 0.48125, holds near -1.94 from 0.59062 to 0.63437, and
     * returns to 0 at 0.7.
     */
    private static void addRunNeckRotation(AnimationDefinition.Builder builder) {
        builder.m_232279_("neck", new AnimationChannel(
                AnimationChannel.Targets.f_232251_,
                new Keyframe(0.0f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.0875f, KeyframeAnimations.m_253186_(2.1f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.2625f, KeyframeAnimations.m_253186_(-2.1f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.4375f, KeyframeAnimations.m_253186_(2.1f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.48125f, KeyframeAnimations.m_253186_(1.48492f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.59062f, KeyframeAnimations.m_253186_(-1.94007f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.63437f, KeyframeAnimations.m_253186_(-1.94022f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.7f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_)
        ));
    }

    /**
     * Head turns on the first two axes in a fixed ratio: the second-axis value is about 0.17857
     * times the first at each key. For example, -0.5 / -2.8 at 0.175 and 0.49039 / 2.74617 at
     * 0.50312 both give 0.17857. Keep that ratio when editing a key.
     */
    private static void addRunHeadRotation(AnimationDefinition.Builder builder) {
        builder.m_232279_("head", new AnimationChannel(
                AnimationChannel.Targets.f_232251_,
                new Keyframe(0.0f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.0875f, KeyframeAnimations.m_253186_(-1.9799f, -0.35355f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.175f, KeyframeAnimations.m_253186_(-2.8f, -0.5f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.2625f, KeyframeAnimations.m_253186_(-1.9799f, -0.35355f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.41562f, KeyframeAnimations.m_253186_(1.55549f, 0.27777f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.50312f, KeyframeAnimations.m_253186_(2.74617f, 0.49039f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.59062f, KeyframeAnimations.m_253186_(2.32818f, 0.41575f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.7f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_)
        ));
    }

    /**
     * Jaw stays open between 2.01922 and 4.0 and is widest at 0.175. Both ends are 3.0, so the
     * cycle closes without a jump.
     */
    private static void addRunJawRotation(AnimationDefinition.Builder builder) {
        builder.m_232279_("jaw", new AnimationChannel(
                AnimationChannel.Targets.f_232251_,
                new Keyframe(0.0f, KeyframeAnimations.m_253186_(3.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.175f, KeyframeAnimations.m_253186_(4.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.50312f, KeyframeAnimations.m_253186_(2.01922f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.7f, KeyframeAnimations.m_253186_(3.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_)
        ));
    }

    /**
     * Ear_l swings on the first axis from -1.54304 up to 4.4959 at 0.21875 and down to -4.22718 at
     * 0.525. On the third axis it holds 1.84776 from 0.13125 to 0.21875 and reaches -2.0 at 0.525.
     * addRunEarRRotation keeps the first-axis values and negates only the third.
     */
    private static void addRunEarLRotation(AnimationDefinition.Builder builder) {
        builder.m_232279_("ear_l", new AnimationChannel(
                AnimationChannel.Targets.f_232251_,
                new Keyframe(0.0f, KeyframeAnimations.m_253186_(-1.54304f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.13125f, KeyframeAnimations.m_253186_(3.31491f, 0.0f, 1.84776f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.21875f, KeyframeAnimations.m_253186_(4.4959f, 0.0f, 1.84776f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.30625f, KeyframeAnimations.m_253186_(3.04325f, 0.0f, 0.76537f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.45937f, KeyframeAnimations.m_253186_(-2.65734f, 0.0f, -1.66289f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.525f, KeyframeAnimations.m_253186_(-4.22718f, 0.0f, -2.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.6125f, KeyframeAnimations.m_253186_(-4.08016f, 0.0f, -1.41421f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.7f, KeyframeAnimations.m_253186_(-1.54304f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_)
        ));
    }

    /**
     * Same four values as walk horn_l at scaled times. The nod stays between -0.44935 and 0.43601,
     * the same size in walk and run, while the ears and mane grow larger in run.
     */
    private static void addRunHornLRotation(AnimationDefinition.Builder builder) {
        builder.m_232279_("horn_l", new AnimationChannel(
                AnimationChannel.Targets.f_232251_,
                new Keyframe(0.0f, KeyframeAnimations.m_253186_(0.11133f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.19687f, KeyframeAnimations.m_253186_(-0.44935f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.525f, KeyframeAnimations.m_253186_(0.43601f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.7f, KeyframeAnimations.m_253186_(0.11133f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_)
        ));
    }

    /**
     * Mane_l moves on the first and third axes with ten keys. First-axis values range from -4.781
     * to 4.60584, and third-axis values from -2.98275 to 2.98813, about twice walk's mane range.
     * addRunManeRRotation keeps the first-axis values and negates the third.
     */
    private static void addRunManeLRotation(AnimationDefinition.Builder builder) {
        builder.m_232279_("mane_l", new AnimationChannel(
                AnimationChannel.Targets.f_232251_,
                new Keyframe(0.0f, KeyframeAnimations.m_253186_(2.30124f, 0.0f, 2.63275f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.06562f, KeyframeAnimations.m_253186_(-0.42665f, 0.0f, 2.98813f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.15312f, KeyframeAnimations.m_253186_(-3.68237f, 0.0f, 1.92437f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.24062f, KeyframeAnimations.m_253186_(-4.781f, 0.0f, -0.26666f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.30625f, KeyframeAnimations.m_253186_(-3.73809f, 0.0f, -1.88194f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.39375f, KeyframeAnimations.m_253186_(-0.51406f, 0.0f, -2.98275f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.48125f, KeyframeAnimations.m_253186_(3.0111f, 0.0f, -2.3363f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.54688f, KeyframeAnimations.m_253186_(4.58047f, 0.0f, -0.89689f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.6125f, KeyframeAnimations.m_253186_(4.60584f, 0.0f, 0.84462f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.7f, KeyframeAnimations.m_253186_(2.30124f, 0.0f, 2.63275f), AnimationChannel.Interpolations.f_232229_)
        ));
    }

    /**
     * First-axis values follow -38 × sin(360° × t / 0.7). At 0.04375 that is -38 × sin 22.5° ≈ -38
     * × 0.38268 ≈ -14.54197, as listed. The curve reaches -38 at 0.175 and +38 at 0.525. Keys are
     * dense around the extremes, every 0.021875, and sparse near the zero crossings at 0.35 and
     * the cycle ends.
     */
    private static void addRunFrontLegLRotation(AnimationDefinition.Builder builder) {
        builder.m_232279_("front_leg_l", new AnimationChannel(
                AnimationChannel.Targets.f_232251_,
                new Keyframe(0.0f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.04375f, KeyframeAnimations.m_253186_(-14.54197f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.0875f, KeyframeAnimations.m_253186_(-26.87006f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.10938f, KeyframeAnimations.m_253186_(-31.59679f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.13125f, KeyframeAnimations.m_253186_(-35.10742f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.15312f, KeyframeAnimations.m_253186_(-37.26951f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.175f, KeyframeAnimations.m_253186_(-38.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.19687f, KeyframeAnimations.m_253186_(-37.27017f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.21875f, KeyframeAnimations.m_253186_(-35.10742f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.24062f, KeyframeAnimations.m_253186_(-31.59679f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.2625f, KeyframeAnimations.m_253186_(-26.87006f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.30625f, KeyframeAnimations.m_253186_(-14.54197f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.37187f, KeyframeAnimations.m_253186_(7.41176f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.41562f, KeyframeAnimations.m_253186_(21.11025f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.4375f, KeyframeAnimations.m_253186_(26.87006f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.45937f, KeyframeAnimations.m_253186_(31.5949f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.48125f, KeyframeAnimations.m_253186_(35.10742f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.50312f, KeyframeAnimations.m_253186_(37.26951f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.525f, KeyframeAnimations.m_253186_(38.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.54688f, KeyframeAnimations.m_253186_(37.26951f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.56875f, KeyframeAnimations.m_253186_(35.10742f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.59062f, KeyframeAnimations.m_253186_(31.59679f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.6125f, KeyframeAnimations.m_253186_(26.87006f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.63437f, KeyframeAnimations.m_253186_(21.11309f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.7f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_)
        ));
    }

    /**
     * Hind_paw_l swings from 20.39546 down to -37.78145 at 0.13125 and up to 58.10365 at 0.56875.
     * Each extreme falls 0.04375 later than the matching one on hind_paw_r (0.0875 and 0.525), so
     * the two hind paws move almost in step rather than half a cycle apart.
     */
    private static void addRunHindPawLRotation(AnimationDefinition.Builder builder) {
        builder.m_232279_("hind_paw_l", new AnimationChannel(AnimationChannel.Targets.f_232251_, new Keyframe(0.0F, KeyframeAnimations.m_253186_(20.39546F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.06562F, KeyframeAnimations.m_253186_(-13.28609F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.10938F, KeyframeAnimations.m_253186_(-33.93859F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.13125F, KeyframeAnimations.m_253186_(-37.78145F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.15312F, KeyframeAnimations.m_253186_(-36.26206F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.175F, KeyframeAnimations.m_253186_(-33.34814F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.19687F, KeyframeAnimations.m_253186_(-29.15427F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.21875F, KeyframeAnimations.m_253186_(-23.83787F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.2625F, KeyframeAnimations.m_253186_(-10.6985F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.35F, KeyframeAnimations.m_253186_(18.21817F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.39375F, KeyframeAnimations.m_253186_(29.59317F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.41562F, KeyframeAnimations.m_253186_(33.6743F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.4375F, KeyframeAnimations.m_253186_(36.46289F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.45937F, KeyframeAnimations.m_253186_(37.84928F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.48125F, KeyframeAnimations.m_253186_(42.49364F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.50312F, KeyframeAnimations.m_253186_(49.41642F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.525F, KeyframeAnimations.m_253186_(54.44286F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.54688F, KeyframeAnimations.m_253186_(57.37614F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.56875F, KeyframeAnimations.m_253186_(58.10365F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.59062F, KeyframeAnimations.m_253186_(56.59929F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.6125F, KeyframeAnimations.m_253186_(52.91869F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.63437F, KeyframeAnimations.m_253186_(47.20656F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.65625F, KeyframeAnimations.m_253186_(39.67733F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.67812F, KeyframeAnimations.m_253186_(30.62706F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.7F, KeyframeAnimations.m_253186_(20.39546F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_)));
    }

    /**
     * Mirror of run ear_l on the third axis, with the same times and first-axis values. Third-axis
     * values are negated: 1.84776 at 0.13125 becomes -1.84776, and -2.0 at 0.525 becomes 2.0.
     */
    private static void addRunEarRRotation(AnimationDefinition.Builder builder) {
        builder.m_232279_("ear_r", new AnimationChannel(AnimationChannel.Targets.f_232251_, new Keyframe(0.0F, KeyframeAnimations.m_253186_(-1.54304F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.13125F, KeyframeAnimations.m_253186_(3.31491F, 0.0F, -1.84776F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.21875F, KeyframeAnimations.m_253186_(4.4959F, 0.0F, -1.84776F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.30625F, KeyframeAnimations.m_253186_(3.04325F, 0.0F, -0.76537F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.45937F, KeyframeAnimations.m_253186_(-2.65734F, 0.0F, 1.66289F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.525F, KeyframeAnimations.m_253186_(-4.22718F, 0.0F, 2.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.6125F, KeyframeAnimations.m_253186_(-4.08016F, 0.0F, 1.41421F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.7F, KeyframeAnimations.m_253186_(-1.54304F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_)));
    }

    /**
     * Identical to run horn_l. Its second- and third-axis values are all zero, so the negation the
     * other right-side helpers apply would change nothing here.
     */
    private static void addRunHornRRotation(AnimationDefinition.Builder builder) {
        builder.m_232279_("horn_r", new AnimationChannel(AnimationChannel.Targets.f_232251_, new Keyframe(0.0F, KeyframeAnimations.m_253186_(0.11133F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.19687F, KeyframeAnimations.m_253186_(-0.44935F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.525F, KeyframeAnimations.m_253186_(0.43601F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.7F, KeyframeAnimations.m_253186_(0.11133F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_)));
    }

    /**
     * Run mane_l with the third-axis value negated at every key. For example, (2.30124, 0,
     * 2.63275) at 0 becomes (2.30124, 0, -2.63275), and (-4.781, 0, -0.26666) at 0.24062 becomes
     * (-4.781, 0, 0.26666).
     */
    private static void addRunManeRRotation(AnimationDefinition.Builder builder) {
        builder.m_232279_("mane_r", new AnimationChannel(AnimationChannel.Targets.f_232251_, new Keyframe(0.0F, KeyframeAnimations.m_253186_(2.30124F, 0.0F, -2.63275F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.06562F, KeyframeAnimations.m_253186_(-0.42665F, 0.0F, -2.98813F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.15312F, KeyframeAnimations.m_253186_(-3.68237F, 0.0F, -1.92437F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.24062F, KeyframeAnimations.m_253186_(-4.781F, 0.0F, 0.26666F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.30625F, KeyframeAnimations.m_253186_(-3.73809F, 0.0F, 1.88194F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.39375F, KeyframeAnimations.m_253186_(-0.51406F, 0.0F, 2.98275F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.48125F, KeyframeAnimations.m_253186_(3.0111F, 0.0F, 2.3363F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.54688F, KeyframeAnimations.m_253186_(4.58047F, 0.0F, 0.89689F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.6125F, KeyframeAnimations.m_253186_(4.60584F, 0.0F, -0.84462F), AnimationChannel.Interpolations.f_232229_), new Keyframe(0.7F, KeyframeAnimations.m_253186_(2.30124F, 0.0F, -2.63275F), AnimationChannel.Interpolations.f_232229_)));
    }

	/**
	 * Front_leg_r follows -38 × sin of an angle that starts near 19.5° and advances 22.5° every
	 * 0.04375. At 0.04375 that is -38 × sin 42° ≈ -25.42. The value at t + 0.35 is the negative of
	 * the value at t: -12.67251 at 0 and 12.67251 at 0.35. The peak keys reach only 37.94725
	 * because no key falls on the exact extreme.
	 */
	private static void addRunFrontLegRRotation(AnimationDefinition.Builder builder) {
		builder.m_232279_("front_leg_r",
			new AnimationChannel(AnimationChannel.Targets.f_232251_, new Keyframe[]{
				new Keyframe(0.0F, KeyframeAnimations.m_253186_(-12.67251F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
				new Keyframe(0.04375F, KeyframeAnimations.m_253186_(-25.41738F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
				new Keyframe(0.06562F, KeyframeAnimations.m_253186_(-30.43891F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
				new Keyframe(0.0875F, KeyframeAnimations.m_253186_(-34.29269F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
				new Keyframe(0.10938F, KeyframeAnimations.m_253186_(-36.82802F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
				new Keyframe(0.13125F, KeyframeAnimations.m_253186_(-37.94725F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
				new Keyframe(0.15312F, KeyframeAnimations.m_253186_(-37.60884F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
				new Keyframe(0.175F, KeyframeAnimations.m_253186_(-35.82468F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
				new Keyframe(0.19687F, KeyframeAnimations.m_253186_(-32.6649F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
				new Keyframe(0.21875F, KeyframeAnimations.m_253186_(-28.24813F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
				new Keyframe(0.24062F, KeyframeAnimations.m_253186_(-22.74803F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
				new Keyframe(0.28437F, KeyframeAnimations.m_253186_(-9.36797F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
				new Keyframe(0.35F, KeyframeAnimations.m_253186_(12.67251F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
				new Keyframe(0.39375F, KeyframeAnimations.m_253186_(25.41738F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
				new Keyframe(0.41562F, KeyframeAnimations.m_253186_(30.43891F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
				new Keyframe(0.4375F, KeyframeAnimations.m_253186_(34.29269F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
				new Keyframe(0.45937F, KeyframeAnimations.m_253186_(36.82718F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
				new Keyframe(0.48125F, KeyframeAnimations.m_253186_(37.94725F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
				new Keyframe(0.50312F, KeyframeAnimations.m_253186_(37.60884F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
				new Keyframe(0.525F, KeyframeAnimations.m_253186_(35.82468F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
				new Keyframe(0.54688F, KeyframeAnimations.m_253186_(32.66316F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
				new Keyframe(0.56875F, KeyframeAnimations.m_253186_(28.24813F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
				new Keyframe(0.6125F, KeyframeAnimations.m_253186_(16.37105F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
				new Keyframe(0.7F, KeyframeAnimations.m_253186_(-12.67251F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_)
			})
		);
	}

	/**
	 * Front_shin_r is zero from 0 to 0.13125 and again from 0.50312 to 0.7, and bends in between
	 * to a peak of 35.95002 at 0.30625. addRunFrontShinLRotation reuses these values shifted by
	 * 0.35. The 33.93917 listed here at 0.35 is the value front_shin_l starts and ends with.
	 */
	private static void addRunFrontShinRRotation(AnimationDefinition.Builder builder) {
		builder.m_232279_("front_shin_r",
			new AnimationChannel(AnimationChannel.Targets.f_232251_, new Keyframe[]{
				new Keyframe(0.0F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
				new Keyframe(0.13125F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
				new Keyframe(0.15312F, KeyframeAnimations.m_253186_(5.15205F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
				new Keyframe(0.19687F, KeyframeAnimations.m_253186_(18.39467F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
				new Keyframe(0.24062F, KeyframeAnimations.m_253186_(28.83686F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
				new Keyframe(0.2625F, KeyframeAnimations.m_253186_(32.48781F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
				new Keyframe(0.28437F, KeyframeAnimations.m_253186_(34.88891F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
				new Keyframe(0.30625F, KeyframeAnimations.m_253186_(35.95002F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
				new Keyframe(0.32812F, KeyframeAnimations.m_253186_(35.62943F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
				new Keyframe(0.35F, KeyframeAnimations.m_253186_(33.93917F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
				new Keyframe(0.37187F, KeyframeAnimations.m_253186_(30.9457F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
				new Keyframe(0.39375F, KeyframeAnimations.m_253186_(26.76138F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
				new Keyframe(0.4375F, KeyframeAnimations.m_253186_(15.50942F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
				new Keyframe(0.48125F, KeyframeAnimations.m_253186_(1.89629F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
				new Keyframe(0.50312F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
				new Keyframe(0.7F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_)
			})
		);
	}

	/**
	 * From 0 to 0.13125, every key is the negative of front_leg_r's at the same time (12.67251
	 * against -12.67251, up to 37.94725 against -37.94725). The same holds from 0.525 to 0.7
	 * (-35.82468 against 35.82468). In between, the paw swings the other way, down to -47.20061 at
	 * 0.41562, the lowest value of any front-paw key in the run.
	 */
	private static void addRunFrontPawRRotation(AnimationDefinition.Builder builder) {
		builder.m_232279_("front_paw_r",
			new AnimationChannel(AnimationChannel.Targets.f_232251_, new Keyframe[]{
				new Keyframe(0.0F, KeyframeAnimations.m_253186_(12.67251F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
				new Keyframe(0.04375F, KeyframeAnimations.m_253186_(25.41738F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
				new Keyframe(0.06562F, KeyframeAnimations.m_253186_(30.43891F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
				new Keyframe(0.0875F, KeyframeAnimations.m_253186_(34.29269F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
				new Keyframe(0.10938F, KeyframeAnimations.m_253186_(36.82802F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
				new Keyframe(0.13125F, KeyframeAnimations.m_253186_(37.94725F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
				new Keyframe(0.15312F, KeyframeAnimations.m_253186_(33.60169F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
				new Keyframe(0.175F, KeyframeAnimations.m_253186_(26.48704F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
				new Keyframe(0.21875F, KeyframeAnimations.m_253186_(9.51953F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
				new Keyframe(0.28437F, KeyframeAnimations.m_253186_(-17.76785F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
				new Keyframe(0.32812F, KeyframeAnimations.m_253186_(-33.15006F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
				new Keyframe(0.35F, KeyframeAnimations.m_253186_(-39.06964F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
				new Keyframe(0.37187F, KeyframeAnimations.m_253186_(-43.48547F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
				new Keyframe(0.39375F, KeyframeAnimations.m_253186_(-46.23179F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
				new Keyframe(0.41562F, KeyframeAnimations.m_253186_(-47.20061F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
				new Keyframe(0.4375F, KeyframeAnimations.m_253186_(-46.35557F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
				new Keyframe(0.45937F, KeyframeAnimations.m_253186_(-43.72989F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
				new Keyframe(0.48125F, KeyframeAnimations.m_253186_(-39.42214F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
				new Keyframe(0.525F, KeyframeAnimations.m_253186_(-35.82468F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
				new Keyframe(0.54688F, KeyframeAnimations.m_253186_(-32.66316F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
				new Keyframe(0.56875F, KeyframeAnimations.m_253186_(-28.24813F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
				new Keyframe(0.6125F, KeyframeAnimations.m_253186_(-16.37105F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
				new Keyframe(0.7F, KeyframeAnimations.m_253186_(12.67251F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_)
			})
		);
	}

/*
 * Run-cycle rotation channels for the right front toes, right hind leg,
 * hind shin, hind paw and the tail segments, added to an animation builder.
 */
    private static void addRunFrontToeRM1Rotation(AnimationDefinition.Builder animationBuilder) {
        animationBuilder.m_232279_("front_toe_r_m1", new AnimationChannel(AnimationChannel.Targets.f_232251_, new Keyframe[]{new Keyframe(0.0F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.7F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_)}));
    }

    /**
     * Two zero keys at 0 and 0.7; this toe stays at zero in the run, as in idle and walk.
     */
    private static void addRunFrontToeR0Rotation(AnimationDefinition.Builder animationBuilder) {
        animationBuilder.m_232279_("front_toe_r_0", new AnimationChannel(AnimationChannel.Targets.f_232251_, new Keyframe[]{new Keyframe(0.0F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.7F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_)}));
    }

    /**
     * Two zero keys at 0 and 0.7; this toe stays at zero in the run, as in idle and walk.
     */
    private static void addRunFrontToeRP1Rotation(AnimationDefinition.Builder animationBuilder) {
        animationBuilder.m_232279_("front_toe_r_p1", new AnimationChannel(AnimationChannel.Targets.f_232251_, new Keyframe[]{new Keyframe(0.0F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.7F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_)}));
    }

    /**
     * Follows 38 × sin of an angle that starts near 48.1° and advances 45° every 0.0875. At 0.0875
     * that is 38 × sin 93.1° ≈ 37.944, matching 37.94337. The value at t + 0.35 is the negative of
     * the value at t: 32.70005 at 0.02187 and -32.70005 at 0.37187. Both ends are 28.29644.
     */
    private static void addRunHindLegRRotation(AnimationDefinition.Builder animationBuilder) {
        animationBuilder.m_232279_("hind_leg_r", new AnimationChannel(AnimationChannel.Targets.f_232251_, new Keyframe[]{
                new Keyframe(0.0F, KeyframeAnimations.m_253186_(28.29644F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.02187F, KeyframeAnimations.m_253186_(32.70005F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.04375F, KeyframeAnimations.m_253186_(35.84873F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.06562F, KeyframeAnimations.m_253186_(37.61864F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.0875F, KeyframeAnimations.m_253186_(37.94337F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.10938F, KeyframeAnimations.m_253186_(36.80929F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.13125F, KeyframeAnimations.m_253186_(34.26148F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.15312F, KeyframeAnimations.m_253186_(30.39762F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.19687F, KeyframeAnimations.m_253186_(19.35734F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.30625F, KeyframeAnimations.m_253186_(-16.43628F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.35F, KeyframeAnimations.m_253186_(-28.29644F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.37187F, KeyframeAnimations.m_253186_(-32.70005F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.39375F, KeyframeAnimations.m_253186_(-35.84873F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.41562F, KeyframeAnimations.m_253186_(-37.61864F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.4375F, KeyframeAnimations.m_253186_(-37.94337F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.45937F, KeyframeAnimations.m_253186_(-36.81013F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.48125F, KeyframeAnimations.m_253186_(-34.26148F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.50312F, KeyframeAnimations.m_253186_(-30.39762F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.525F, KeyframeAnimations.m_253186_(-25.36359F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.56875F, KeyframeAnimations.m_253186_(-12.60432F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.65625F, KeyframeAnimations.m_253186_(16.43628F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.7F, KeyframeAnimations.m_253186_(28.29644F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_)}));
    }

    /**
     * Hind_shin_r holds zero from 0.0875 to 0.41562 and otherwise bends to negative values,
     * reaching -35.94635 at 0.6125. The cycle opens mid-bend at -24.02866 and returns there at
     * 0.7. Hind shins in the run bend to negative values, while front shins bend to positive ones.
     */
    private static void addRunHindShinRRotation(AnimationDefinition.Builder animationBuilder) {
        animationBuilder.m_232279_("hind_shin_r", new AnimationChannel(AnimationChannel.Targets.f_232251_, new Keyframe[]{new Keyframe(0.0F, KeyframeAnimations.m_253186_(-24.02866F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.02187F, KeyframeAnimations.m_253186_(-18.33853F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.06562F, KeyframeAnimations.m_253186_(-5.08745F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.0875F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.41562F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.4375F, KeyframeAnimations.m_253186_(-1.96469F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.48125F, KeyframeAnimations.m_253186_(-15.57121F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.525F, KeyframeAnimations.m_253186_(-26.80715F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.54688F, KeyframeAnimations.m_253186_(-30.98064F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.56875F, KeyframeAnimations.m_253186_(-33.96195F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.59062F, KeyframeAnimations.m_253186_(-35.63871F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.6125F, KeyframeAnimations.m_253186_(-35.94635F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.63437F, KeyframeAnimations.m_253186_(-34.87276F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.65625F, KeyframeAnimations.m_253186_(-32.45824F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.67812F, KeyframeAnimations.m_253186_(-28.79774F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.7F, KeyframeAnimations.m_253186_(-24.02866F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_)}));
    }

    /**
     * From 0.0875 to 0.39375, every key that shares a time with hind_leg_r is its negative:
     * -37.94337 against 37.94337 at 0.0875, and 35.84873 against -35.84873 at 0.39375. In that
     * span the paw offsets the leg. Afterward the paw keeps rising to 58.12788 at 0.525, the
     * largest value in any run channel, before falling back to 1.07193.
     */
    private static void addRunHindPawRRotation(AnimationDefinition.Builder animationBuilder) {
        animationBuilder.m_232279_("hind_paw_r", new AnimationChannel(AnimationChannel.Targets.f_232251_, new Keyframe[]{new Keyframe(0.0F, KeyframeAnimations.m_253186_(1.07193F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.04375F, KeyframeAnimations.m_253186_(-21.25425F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.06562F, KeyframeAnimations.m_253186_(-31.40065F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.0875F, KeyframeAnimations.m_253186_(-37.94337F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.10938F, KeyframeAnimations.m_253186_(-36.80929F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.13125F, KeyframeAnimations.m_253186_(-34.26148F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.15312F, KeyframeAnimations.m_253186_(-30.39762F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.175F, KeyframeAnimations.m_253186_(-25.36359F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.21875F, KeyframeAnimations.m_253186_(-12.60432F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.30625F, KeyframeAnimations.m_253186_(16.43628F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.35F, KeyframeAnimations.m_253186_(28.29644F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.37187F, KeyframeAnimations.m_253186_(32.70005F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.39375F, KeyframeAnimations.m_253186_(35.84873F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.4375F, KeyframeAnimations.m_253186_(40.34466F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.45937F, KeyframeAnimations.m_253186_(47.73455F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.48125F, KeyframeAnimations.m_253186_(53.29295F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.50312F, KeyframeAnimations.m_253186_(56.8013F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.525F, KeyframeAnimations.m_253186_(58.12788F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.54688F, KeyframeAnimations.m_253186_(57.21963F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.56875F, KeyframeAnimations.m_253186_(54.11337F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.59062F, KeyframeAnimations.m_253186_(48.92851F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.6125F, KeyframeAnimations.m_253186_(41.86059F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.63437F, KeyframeAnimations.m_253186_(33.18754F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.65625F, KeyframeAnimations.m_253186_(23.23491F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.7F, KeyframeAnimations.m_253186_(1.07193F, 0.0F, 0.0F), AnimationChannel.Interpolations.f_232229_)}));
    }

    /**
     * On tail_1, the first- and third-axis values lie on a circle of radius 2: (0, 2) at 0,
     * (1.41421, 1.41421) at 0.0875, (2, 0) at 0.175, making one turn per 0.7. The second-axis
     * value is always -2.5 times the first; for example, -5 = -2.5 × 2 at 0.175. All four run tail
     * channels share that relation.
     */
    private static void addRunTail1Rotation(AnimationDefinition.Builder animationBuilder) {
        animationBuilder.m_232279_("tail_1", new AnimationChannel(AnimationChannel.Targets.f_232251_, new Keyframe[]{new Keyframe(0.0F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 2.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.0875F, KeyframeAnimations.m_253186_(1.41421F, -3.53553F, 1.41421F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.175F, KeyframeAnimations.m_253186_(2.0F, -5.0F, 0.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.2625F, KeyframeAnimations.m_253186_(1.41421F, -3.53553F, -1.41421F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.35F, KeyframeAnimations.m_253186_(0.0F, 0.0F, -2.0F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.4375F, KeyframeAnimations.m_253186_(-1.41421F, 3.53553F, -1.41421F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.50312F, KeyframeAnimations.m_253186_(-1.96155F, 4.90388F, -0.39027F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.59062F, KeyframeAnimations.m_253186_(-1.66299F, 4.15747F, 1.11107F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.7F, KeyframeAnimations.m_253186_(0.0F, 0.0F, 2.0F), AnimationChannel.Interpolations.f_232229_)}));
    }

    /**
     * tail_2 follows the same radius-2 circle, 0.5 radian behind tail_1, about 0.0557 of the 0.7
     * cycle. At 0 its first and third axes are -2 sin 0.5 ≈ -0.95885 and 2 cos 0.5 ≈ 1.75517, and
     * its second axis is -2.5 × -0.95885 ≈ 2.39713.
     */
    private static void addRunTail2Rotation(AnimationDefinition.Builder animationBuilder) {
        animationBuilder.m_232279_("tail_2", new AnimationChannel(AnimationChannel.Targets.f_232251_, new Keyframe[]{new Keyframe(0.0F, KeyframeAnimations.m_253186_(-0.95885F, 2.39713F, 1.75517F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.15312F, KeyframeAnimations.m_253186_(1.53432F, -3.8358F, 1.28291F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.24062F, KeyframeAnimations.m_253186_(1.99208F, -4.98021F, -0.17777F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.30625F, KeyframeAnimations.m_253186_(1.55754F, -3.89384F, -1.25462F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.39375F, KeyframeAnimations.m_253186_(0.21419F, -0.53548F, -1.9885F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.48125F, KeyframeAnimations.m_253186_(-1.25462F, 3.13656F, -1.55754F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.54688F, KeyframeAnimations.m_253186_(-1.90853F, 4.77132F, -0.59793F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.6125F, KeyframeAnimations.m_253186_(-1.9191F, 4.79775F, 0.56308F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.7F, KeyframeAnimations.m_253186_(-0.95885F, 2.39713F, 1.75517F), AnimationChannel.Interpolations.f_232229_)}));
    }

    /**
     * tail_3 is 1 radian behind tail_1. Its start key (-1.68294, 4.20735, 1.0806) is (-2 sin 1, 5
     * sin 1, 2 cos 1), the same circle and the same -2.5 ratio between the first two axes.
     */
    private static void addRunTail3Rotation(AnimationDefinition.Builder animationBuilder) {
        animationBuilder.m_232279_("tail_3", new AnimationChannel(AnimationChannel.Targets.f_232251_, new Keyframe[]{new Keyframe(0.0F, KeyframeAnimations.m_253186_(-1.68294F, 4.20735F, 1.0806F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.13125F, KeyframeAnimations.m_253186_(0.35431F, -0.88579F, 1.96837F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.21875F, KeyframeAnimations.m_253186_(1.64238F, -4.10596F, 1.14131F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.28437F, KeyframeAnimations.m_253186_(1.99967F, -4.99916F, 0.03659F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.37187F, KeyframeAnimations.m_253186_(1.43985F, -3.59963F, -1.3881F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.45937F, KeyframeAnimations.m_253186_(0.03659F, -0.09148F, -1.99967F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.56875F, KeyframeAnimations.m_253186_(-1.64238F, 4.10596F, -1.14131F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.63437F, KeyframeAnimations.m_253186_(-1.99967F, 4.99916F, -0.03659F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.7F, KeyframeAnimations.m_253186_(-1.68294F, 4.20735F, 1.0806F), AnimationChannel.Interpolations.f_232229_)}));
    }

    /**
     * tail_tip is 1.5 radians behind tail_1: -2 sin 1.5 ≈ -1.99499 and 2 cos 1.5 ≈ 0.14147 at 0.
     * The four run tail segments therefore trail one another in equal 0.5-radian steps. Changing
     * one segment's start without the others breaks that spacing.
     */
    private static void addRunTailTipRotation(AnimationDefinition.Builder animationBuilder) {
        animationBuilder.m_232279_("tail_tip", new AnimationChannel(AnimationChannel.Targets.f_232251_, new Keyframe[]{new Keyframe(0.0F, KeyframeAnimations.m_253186_(-1.99499F, 4.98747F, 0.14147F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.06562F, KeyframeAnimations.m_253186_(-1.58023F, 3.95057F, 1.22592F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.175F, KeyframeAnimations.m_253186_(0.14147F, -0.35369F, 1.99499F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.2625F, KeyframeAnimations.m_253186_(1.51071F, -3.77677F, 1.31063F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.35F, KeyframeAnimations.m_253186_(1.99499F, -4.98747F, -0.14147F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.41562F, KeyframeAnimations.m_253186_(1.58023F, -3.95057F, -1.22592F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.525F, KeyframeAnimations.m_253186_(-0.14147F, 0.35369F, -1.99499F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.6125F, KeyframeAnimations.m_253186_(-1.51071F, 3.77677F, -1.31063F), AnimationChannel.Interpolations.f_232229_),
                new Keyframe(0.7F, KeyframeAnimations.m_253186_(-1.99499F, 4.98747F, 0.14147F), AnimationChannel.Interpolations.f_232229_)}));
    }

    // ---- Channel methods restored for the calls above whose bodies were missing from this file ----

    private static void addWalkFrontToeLM1Rotation(AnimationDefinition.Builder builder) {
        // Restored channel: one sine cycle over 1.2 s, amplitude 0 on axis x (half the typical peak
        // of front_toe_l_m1 in the other states).
        builder.m_232279_("front_toe_l_m1", new AnimationChannel(AnimationChannel.Targets.f_232251_,
            new Keyframe(0.0f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.15f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.45f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.75f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.0125f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.0875f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.2f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_)));
    }

    /**
     * Seven zero keys at the same times as front_toe_l_m1. The toe does not move in walk.
     */
    private static void addWalkFrontToeL0Rotation(AnimationDefinition.Builder builder) {
        // Restored channel: front_toe_l_m1 scaled by 1.
        builder.m_232279_("front_toe_l_0", new AnimationChannel(AnimationChannel.Targets.f_232251_,
            new Keyframe(0.0f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.15f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.45f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.75f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.0125f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.0875f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.2f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_)));
    }

    /**
     * Seven zero keys at the same times as the other walk toe channels. The toe does not move.
     */
    private static void addWalkFrontToeLP1Rotation(AnimationDefinition.Builder builder) {
        // Restored channel: front_toe_l_0 scaled by 1.
        builder.m_232279_("front_toe_l_p1", new AnimationChannel(AnimationChannel.Targets.f_232251_,
            new Keyframe(0.0f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.15f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.45f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.75f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.0125f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.0875f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.2f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_)));
    }

    /**
     * Holds exactly the same fifteen keys as addWalkFrontLegRRotation, so at every moment the left
     * hind leg and the right front leg carry equal values. An edit to either list needs the same
     * edit in the other to keep them paired.
     */
    private static void addWalkHindLegLRotation(AnimationDefinition.Builder builder) {
        // Restored channel: diagonal gait: half-cycle (0.6 s) phase shift of front_leg_l.
        builder.m_232279_("hind_leg_l", new AnimationChannel(AnimationChannel.Targets.f_232251_,
            new Keyframe(0.0f, KeyframeAnimations.m_253186_(-0.1624f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.075f, KeyframeAnimations.m_253186_(8.09423f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.15f, KeyframeAnimations.m_253186_(15.25744f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.225f, KeyframeAnimations.m_253186_(19.9348f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.3f, KeyframeAnimations.m_253186_(21.57728f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.375f, KeyframeAnimations.m_253186_(19.9348f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.45f, KeyframeAnimations.m_253186_(15.25744f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.525f, KeyframeAnimations.m_253186_(8.14837f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.7125f, KeyframeAnimations.m_253186_(-11.9877f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.7875f, KeyframeAnimations.m_253186_(-17.94085f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.8625f, KeyframeAnimations.m_253186_(-21.16268f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.9375f, KeyframeAnimations.m_253186_(-21.16267f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.0125f, KeyframeAnimations.m_253186_(-17.94085f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.0875f, KeyframeAnimations.m_253186_(-11.98769f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.2f, KeyframeAnimations.m_253186_(-0.1624f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_)));
    }

    /**
     * Same nine keys as addWalkFrontShinRRotation: bent at 16 at both cycle ends and zero from 0.3
     * through 0.9. In walk, this shin and front_shin_r bend while front_shin_l and hind_shin_r are
     * straight, and the reverse.
     */
    private static void addWalkHindShinLRotation(AnimationDefinition.Builder builder) {
        // Restored channel: diagonal gait: half-cycle (0.6 s) phase shift of front_shin_l.
        builder.m_232279_("hind_shin_l", new AnimationChannel(AnimationChannel.Targets.f_232251_,
            new Keyframe(0.0f, KeyframeAnimations.m_253186_(16.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.3f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.45f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.525f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.6f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.675f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.75f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.9f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.2f, KeyframeAnimations.m_253186_(16.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_)));
    }

    /**
     * Same seventeen keys as addWalkFrontPawRRotation. Starting at -12.75021, it bottoms out at
     * -24.8141 at 0.225 and reaches its top of 22 at 0.9.
     */
    private static void addWalkHindPawLRotation(AnimationDefinition.Builder builder) {
        // Restored channel: diagonal gait: half-cycle (0.6 s) phase shift of front_paw_l.
        builder.m_232279_("hind_paw_l", new AnimationChannel(AnimationChannel.Targets.f_232251_,
            new Keyframe(0.0f, KeyframeAnimations.m_253186_(-12.75021f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.075f, KeyframeAnimations.m_253186_(-20.03692f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.15f, KeyframeAnimations.m_253186_(-24.2732f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.225f, KeyframeAnimations.m_253186_(-24.8141f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.3f, KeyframeAnimations.m_253186_(-22.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.3375f, KeyframeAnimations.m_253186_(-21.57728f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.4125f, KeyframeAnimations.m_253186_(-18.29233f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.5625f, KeyframeAnimations.m_253186_(-4.07418f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.6375f, KeyframeAnimations.m_253186_(4.20952f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.7125f, KeyframeAnimations.m_253186_(11.9877f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.7875f, KeyframeAnimations.m_253186_(17.94085f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.8625f, KeyframeAnimations.m_253186_(21.16268f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.9f, KeyframeAnimations.m_253186_(22.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.9375f, KeyframeAnimations.m_253186_(19.0411f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.0125f, KeyframeAnimations.m_253186_(11.06992f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.0875f, KeyframeAnimations.m_253186_(1.30585f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.2f, KeyframeAnimations.m_253186_(-12.75021f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_)));
    }

    /**
     * For example, ear_l's (-1.39872, 0, 1.10866) at 0.375 appears here as (-1.39872, 0,
     * -1.10866). The end keys of 0.48006 have a zero third axis and are the same on both ears.
     */
    private static void addWalkEarRRotation(AnimationDefinition.Builder builder) {
        // Restored channel: mirror of ear_l (x kept, y and z negated).
        builder.m_232279_("ear_r", new AnimationChannel(AnimationChannel.Targets.f_232251_,
            new Keyframe(0.0f, KeyframeAnimations.m_253186_(0.48006f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.375f, KeyframeAnimations.m_253186_(-1.39872f, 0.0f, -1.10866f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.8625f, KeyframeAnimations.m_253186_(1.1962f, 0.0f, 1.17694f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.2f, KeyframeAnimations.m_253186_(0.48006f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_)));
    }

    /**
     * Every second- and third-axis value is zero, so this list matches walk horn_l value for
     * value.
     */
    private static void addWalkHornRRotation(AnimationDefinition.Builder builder) {
        // Restored channel: mirror of horn_l (x kept, y and z negated).
        builder.m_232279_("horn_r", new AnimationChannel(AnimationChannel.Targets.f_232251_,
            new Keyframe(0.0f, KeyframeAnimations.m_253186_(0.11133f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.3375f, KeyframeAnimations.m_253186_(-0.44935f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.9f, KeyframeAnimations.m_253186_(0.43601f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.2f, KeyframeAnimations.m_253186_(0.11133f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_)));
    }

    /**
     * For example, mane_l's (-1.99208, 0, -0.11561) at 0.4125 appears here as (-1.99208, 0,
     * 0.11561), and both ends become (0.95885, 0, -1.14086).
     */
    private static void addWalkManeRRotation(AnimationDefinition.Builder builder) {
        // Restored channel: mirror of mane_l (x kept, y and z negated).
        builder.m_232279_("mane_r", new AnimationChannel(AnimationChannel.Targets.f_232251_,
            new Keyframe(0.0f, KeyframeAnimations.m_253186_(0.95885f, 0.0f, -1.14086f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.2625f, KeyframeAnimations.m_253186_(-1.53438f, 0.0f, -0.83385f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.4125f, KeyframeAnimations.m_253186_(-1.99208f, 0.0f, 0.11561f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.675f, KeyframeAnimations.m_253186_(-0.21419f, 0.0f, 1.29252f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.9375f, KeyframeAnimations.m_253186_(1.9085f, 0.0f, 0.38871f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.2f, KeyframeAnimations.m_253186_(0.95885f, 0.0f, -1.14086f), AnimationChannel.Interpolations.f_232229_)));
    }

    /**
     * Worked start value: front_leg_l at 0.6 lies between -8.41904 at 0.525 and 12.22255 at
     * 0.7125. Since 0.075 / 0.1875 = 0.4, a straight blend gives -8.41904 + 0.4 × 20.64159 ≈
     * -0.1624, the value used here at 0 and 1.2. The extremes are -21.16268 and 21.57728, rather
     * than front_leg_l's -22 and 21.57728.
     */
    private static void addWalkFrontLegRRotation(AnimationDefinition.Builder builder) {
        // Restored channel: half-cycle (0.6 s) phase shift of front_leg_l.
        builder.m_232279_("front_leg_r", new AnimationChannel(AnimationChannel.Targets.f_232251_,
            new Keyframe(0.0f, KeyframeAnimations.m_253186_(-0.1624f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.075f, KeyframeAnimations.m_253186_(8.09423f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.15f, KeyframeAnimations.m_253186_(15.25744f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.225f, KeyframeAnimations.m_253186_(19.9348f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.3f, KeyframeAnimations.m_253186_(21.57728f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.375f, KeyframeAnimations.m_253186_(19.9348f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.45f, KeyframeAnimations.m_253186_(15.25744f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.525f, KeyframeAnimations.m_253186_(8.14837f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.7125f, KeyframeAnimations.m_253186_(-11.9877f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.7875f, KeyframeAnimations.m_253186_(-17.94085f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.8625f, KeyframeAnimations.m_253186_(-21.16268f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.9375f, KeyframeAnimations.m_253186_(-21.16267f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.0125f, KeyframeAnimations.m_253186_(-17.94085f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.0875f, KeyframeAnimations.m_253186_(-11.98769f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.2f, KeyframeAnimations.m_253186_(-0.1624f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_)));
    }

    /**
     * Starts and ends at 16, the peak front_shin_l reaches at 0.6. The seven keys from 0.3 to 0.9
     * all hold zero.
     */
    private static void addWalkFrontShinRRotation(AnimationDefinition.Builder builder) {
        // Restored channel: half-cycle (0.6 s) phase shift of front_shin_l.
        builder.m_232279_("front_shin_r", new AnimationChannel(AnimationChannel.Targets.f_232251_,
            new Keyframe(0.0f, KeyframeAnimations.m_253186_(16.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.3f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.45f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.525f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.6f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.675f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.75f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.9f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.2f, KeyframeAnimations.m_253186_(16.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_)));
    }

    /**
     * Ranges from -24.8141 at 0.225 to 22 at 0.9. At 0.3 it passes -22 while front_leg_r is at
     * 21.57728, so there the paw nearly cancels the leg.
     */
    private static void addWalkFrontPawRRotation(AnimationDefinition.Builder builder) {
        // Restored channel: half-cycle (0.6 s) phase shift of front_paw_l.
        builder.m_232279_("front_paw_r", new AnimationChannel(AnimationChannel.Targets.f_232251_,
            new Keyframe(0.0f, KeyframeAnimations.m_253186_(-12.75021f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.075f, KeyframeAnimations.m_253186_(-20.03692f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.15f, KeyframeAnimations.m_253186_(-24.2732f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.225f, KeyframeAnimations.m_253186_(-24.8141f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.3f, KeyframeAnimations.m_253186_(-22.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.3375f, KeyframeAnimations.m_253186_(-21.57728f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.4125f, KeyframeAnimations.m_253186_(-18.29233f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.5625f, KeyframeAnimations.m_253186_(-4.07418f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.6375f, KeyframeAnimations.m_253186_(4.20952f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.7125f, KeyframeAnimations.m_253186_(11.9877f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.7875f, KeyframeAnimations.m_253186_(17.94085f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.8625f, KeyframeAnimations.m_253186_(21.16268f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.9f, KeyframeAnimations.m_253186_(22.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.9375f, KeyframeAnimations.m_253186_(19.0411f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.0125f, KeyframeAnimations.m_253186_(11.06992f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.0875f, KeyframeAnimations.m_253186_(1.30585f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.2f, KeyframeAnimations.m_253186_(-12.75021f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_)));
    }

    /**
     * Seven zero keys; the right front toes are still in walk, as the left ones are.
     */
    private static void addWalkFrontToeRM1Rotation(AnimationDefinition.Builder builder) {
        // Restored channel: half-cycle (0.6 s) phase shift of front_toe_l_m1.
        builder.m_232279_("front_toe_r_m1", new AnimationChannel(AnimationChannel.Targets.f_232251_,
            new Keyframe(0.0f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.15f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.45f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.75f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.0125f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.0875f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.2f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_)));
    }

    /**
     * Seven zero keys; this toe stays at zero through the walk cycle.
     */
    private static void addWalkFrontToeR0Rotation(AnimationDefinition.Builder builder) {
        // Restored channel: half-cycle (0.6 s) phase shift of front_toe_l_0.
        builder.m_232279_("front_toe_r_0", new AnimationChannel(AnimationChannel.Targets.f_232251_,
            new Keyframe(0.0f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.15f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.45f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.75f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.0125f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.0875f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.2f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_)));
    }

    /**
     * Seven zero keys; this toe stays at zero through the walk cycle.
     */
    private static void addWalkFrontToeRP1Rotation(AnimationDefinition.Builder builder) {
        // Restored channel: half-cycle (0.6 s) phase shift of front_toe_l_p1.
        builder.m_232279_("front_toe_r_p1", new AnimationChannel(AnimationChannel.Targets.f_232251_,
            new Keyframe(0.0f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.15f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.45f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.75f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.0125f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.0875f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.2f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_)));
    }

    /**
     * Nearly the negative of hind_leg_l. It reaches -21.16268 at 0.3, where hind_leg_l is at
     * 21.57728, and holds 20.75604 from 0.8625 to 0.9375, where hind_leg_l is at -21.16268. Both
     * ends are 0.09394.
     */
    private static void addWalkHindLegRRotation(AnimationDefinition.Builder builder) {
        // Restored channel: half-cycle (0.6 s) phase shift of hind_leg_l.
        builder.m_232279_("hind_leg_r", new AnimationChannel(AnimationChannel.Targets.f_232251_,
            new Keyframe(0.0f, KeyframeAnimations.m_253186_(0.09394f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.075f, KeyframeAnimations.m_253186_(-7.96048f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.15f, KeyframeAnimations.m_253186_(-14.96427f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.225f, KeyframeAnimations.m_253186_(-19.55176f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.3f, KeyframeAnimations.m_253186_(-21.16268f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.375f, KeyframeAnimations.m_253186_(-19.55176f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.45f, KeyframeAnimations.m_253186_(-14.96427f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.525f, KeyframeAnimations.m_253186_(-8.04593f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.7125f, KeyframeAnimations.m_253186_(11.67584f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.7875f, KeyframeAnimations.m_253186_(17.59612f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.8625f, KeyframeAnimations.m_253186_(20.75604f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.9375f, KeyframeAnimations.m_253186_(20.75604f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.0125f, KeyframeAnimations.m_253186_(17.59612f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.0875f, KeyframeAnimations.m_253186_(11.7029f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.2f, KeyframeAnimations.m_253186_(0.09394f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_)));
    }

    /**
     * Zero except between 0.3 and 0.9, where it steps 8, 12, 16, 12, 8 at 0.075 spacing around the
     * peak at 0.6. The peak time and height match front_shin_l, which uses 11.31371 and 14.78207
     * on each side instead of 8 and 12.
     */
    private static void addWalkHindShinRRotation(AnimationDefinition.Builder builder) {
        // Restored channel: half-cycle (0.6 s) phase shift of hind_shin_l.
        builder.m_232279_("hind_shin_r", new AnimationChannel(AnimationChannel.Targets.f_232251_,
            new Keyframe(0.0f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.3f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.45f, KeyframeAnimations.m_253186_(8.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.525f, KeyframeAnimations.m_253186_(12.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.6f, KeyframeAnimations.m_253186_(16.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.675f, KeyframeAnimations.m_253186_(12.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.75f, KeyframeAnimations.m_253186_(8.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.9f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.2f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_)));
    }

    /**
     * Close to front_paw_l: 22 at 0.3, 19.0411 at 0.3375 and 11.06992 at 0.4125 match it exactly.
     * The negative swing reaches -24.54365 at 0.7875, where front_paw_l reaches -25.51474. Both
     * ends are 0.06767.
     */
    private static void addWalkHindPawRRotation(AnimationDefinition.Builder builder) {
        // Restored channel: half-cycle (0.6 s) phase shift of hind_paw_l.
        builder.m_232279_("hind_paw_r", new AnimationChannel(AnimationChannel.Targets.f_232251_,
            new Keyframe(0.0f, KeyframeAnimations.m_253186_(0.06767f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.075f, KeyframeAnimations.m_253186_(8.09861f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.15f, KeyframeAnimations.m_253186_(14.96427f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.225f, KeyframeAnimations.m_253186_(19.55176f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.3f, KeyframeAnimations.m_253186_(22.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.3375f, KeyframeAnimations.m_253186_(19.0411f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.4125f, KeyframeAnimations.m_253186_(11.06992f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.5625f, KeyframeAnimations.m_253186_(-8.06486f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.6375f, KeyframeAnimations.m_253186_(-16.39357f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.7125f, KeyframeAnimations.m_253186_(-22.15506f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.7875f, KeyframeAnimations.m_253186_(-24.54365f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.8625f, KeyframeAnimations.m_253186_(-23.40705f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.9f, KeyframeAnimations.m_253186_(-22.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.9375f, KeyframeAnimations.m_253186_(-21.57728f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.0125f, KeyframeAnimations.m_253186_(-18.29233f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.0875f, KeyframeAnimations.m_253186_(-11.18326f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.2f, KeyframeAnimations.m_253186_(0.06767f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_)));
    }

    /**
     * Only the second axis moves. Peaks are ±2.45716 at 0.15 and 0.75, half a cycle apart, and
     * both ends are -1.41161. The other three walk tail helpers pass this exact list, so all four
     * segments hold the same value at every moment.
     */
    private static void addWalkTail1Rotation(AnimationDefinition.Builder builder) {
        // Restored channel: one sine cycle over 1.2 s, amplitude 2.5 on axis y (half the typical
        // peak of tail_1 in the other states).
        builder.m_232279_("tail_1", new AnimationChannel(AnimationChannel.Targets.f_232251_,
            new Keyframe(0.0f, KeyframeAnimations.m_253186_(0.0f, -1.41161f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.15f, KeyframeAnimations.m_253186_(0.0f, -2.45716f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.45f, KeyframeAnimations.m_253186_(0.0f, -0.46084f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.75f, KeyframeAnimations.m_253186_(0.0f, 2.45716f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.0125f, KeyframeAnimations.m_253186_(0.0f, 0.93136f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.0875f, KeyframeAnimations.m_253186_(0.0f, -0.02738f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.2f, KeyframeAnimations.m_253186_(0.0f, -1.41161f, 0.0f), AnimationChannel.Interpolations.f_232229_)));
    }

    /**
     * Same list as tail_1. Unlike idle and run, walk gives no offset between one tail segment and
     * the next.
     */
    private static void addWalkTail2Rotation(AnimationDefinition.Builder builder) {
        // Restored channel: tail_1 scaled by 1.
        builder.m_232279_("tail_2", new AnimationChannel(AnimationChannel.Targets.f_232251_,
            new Keyframe(0.0f, KeyframeAnimations.m_253186_(0.0f, -1.41161f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.15f, KeyframeAnimations.m_253186_(0.0f, -2.45716f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.45f, KeyframeAnimations.m_253186_(0.0f, -0.46084f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.75f, KeyframeAnimations.m_253186_(0.0f, 2.45716f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.0125f, KeyframeAnimations.m_253186_(0.0f, 0.93136f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.0875f, KeyframeAnimations.m_253186_(0.0f, -0.02738f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.2f, KeyframeAnimations.m_253186_(0.0f, -1.41161f, 0.0f), AnimationChannel.Interpolations.f_232229_)));
    }

    /**
     * Same list again. Changing the walk tail shape means editing all four tail helpers together.
     */
    private static void addWalkTail3Rotation(AnimationDefinition.Builder builder) {
        // Restored channel: tail_2 scaled by 1.
        builder.m_232279_("tail_3", new AnimationChannel(AnimationChannel.Targets.f_232251_,
            new Keyframe(0.0f, KeyframeAnimations.m_253186_(0.0f, -1.41161f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.15f, KeyframeAnimations.m_253186_(0.0f, -2.45716f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.45f, KeyframeAnimations.m_253186_(0.0f, -0.46084f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.75f, KeyframeAnimations.m_253186_(0.0f, 2.45716f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.0125f, KeyframeAnimations.m_253186_(0.0f, 0.93136f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.0875f, KeyframeAnimations.m_253186_(0.0f, -0.02738f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.2f, KeyframeAnimations.m_253186_(0.0f, -1.41161f, 0.0f), AnimationChannel.Interpolations.f_232229_)));
    }

    /**
     * Same list as the other three walk tail segments. Its end value of -1.41161 matches its
     * start.
     */
    private static void addWalkTailTipRotation(AnimationDefinition.Builder builder) {
        // Restored channel: tail_3 scaled by 1.
        builder.m_232279_("tail_tip", new AnimationChannel(AnimationChannel.Targets.f_232251_,
            new Keyframe(0.0f, KeyframeAnimations.m_253186_(0.0f, -1.41161f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.15f, KeyframeAnimations.m_253186_(0.0f, -2.45716f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.45f, KeyframeAnimations.m_253186_(0.0f, -0.46084f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.75f, KeyframeAnimations.m_253186_(0.0f, 2.45716f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.0125f, KeyframeAnimations.m_253186_(0.0f, 0.93136f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.0875f, KeyframeAnimations.m_253186_(0.0f, -0.02738f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(1.2f, KeyframeAnimations.m_253186_(0.0f, -1.41161f, 0.0f), AnimationChannel.Interpolations.f_232229_)));
    }

    /**
     * All twenty-five keys hold zero, so root does not rotate in the run. Their times coincide
     * with the keys of the run leg channels.
     */
    private static void addRunRootRotation(AnimationDefinition.Builder builder) {
        // Restored channel: one sine cycle over 0.7 s, amplitude 0 on axis x (half the typical peak
        // of root in the other states).
        builder.m_232279_("root", new AnimationChannel(AnimationChannel.Targets.f_232251_,
            new Keyframe(0.0f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.04375f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.06562f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.0875f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.10938f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.13125f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.15312f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.175f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.21875f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.30625f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.35f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.37187f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.39375f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.4375f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.45937f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.48125f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.50312f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.525f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.54688f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.56875f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.59062f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.6125f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.63437f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.65625f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.7f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_)));
    }

    /**
     * Second-axis values follow 0.90378 × sin(360° × t / 0.7). At 0.04375 that is 0.90378 × sin
     * 22.5° ≈ 0.90378 × 0.38268 ≈ 0.34586. Root rises to 0.90378 at 0.175 and sinks to -0.90378 at
     * 0.525, once per cycle, while body's position channel bounces twice in the same time.
     */
    private static void addRunRootPosition(AnimationDefinition.Builder builder) {
        // Restored channel: one sine cycle over 0.7 s, amplitude 0.904 on axis y (half the typical
        // peak of root in the other states).
        builder.m_232279_("root", new AnimationChannel(AnimationChannel.Targets.f_232250_,
            new Keyframe(0.0f, KeyframeAnimations.m_253126_(0.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.04375f, KeyframeAnimations.m_253126_(0.0f, 0.34586f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.06562f, KeyframeAnimations.m_253126_(0.0f, 0.50208f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.0875f, KeyframeAnimations.m_253126_(0.0f, 0.63907f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.10938f, KeyframeAnimations.m_253126_(0.0f, 0.75149f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.13125f, KeyframeAnimations.m_253126_(0.0f, 0.83498f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.15312f, KeyframeAnimations.m_253126_(0.0f, 0.88641f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.175f, KeyframeAnimations.m_253126_(0.0f, 0.90378f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.21875f, KeyframeAnimations.m_253126_(0.0f, 0.83498f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.30625f, KeyframeAnimations.m_253126_(0.0f, 0.34586f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.35f, KeyframeAnimations.m_253126_(0.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.37187f, KeyframeAnimations.m_253126_(0.0f, -0.17628f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.39375f, KeyframeAnimations.m_253126_(0.0f, -0.34586f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.4375f, KeyframeAnimations.m_253126_(0.0f, -0.63907f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.45937f, KeyframeAnimations.m_253126_(0.0f, -0.75144f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.48125f, KeyframeAnimations.m_253126_(0.0f, -0.83498f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.50312f, KeyframeAnimations.m_253126_(0.0f, -0.88641f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.525f, KeyframeAnimations.m_253126_(0.0f, -0.90378f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.54688f, KeyframeAnimations.m_253126_(0.0f, -0.88641f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.56875f, KeyframeAnimations.m_253126_(0.0f, -0.83498f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.59062f, KeyframeAnimations.m_253126_(0.0f, -0.75149f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.6125f, KeyframeAnimations.m_253126_(0.0f, -0.63907f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.63437f, KeyframeAnimations.m_253126_(0.0f, -0.50215f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.65625f, KeyframeAnimations.m_253126_(0.0f, -0.34586f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.7f, KeyframeAnimations.m_253126_(0.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_)));
    }

    /**
     * First-axis values are -1.5 × sin(360° × t / 0.7): -1.06066 at 0.0875 (sin 45° ≈ 0.70711),
     * -1.5 at 0.175, 1.5 at 0.525. This is the shape of run root position with the sign flipped
     * and a smaller size, so body pitches one way while root is up and the other way while it is
     * down.
     */
    private static void addRunBodyRotation(AnimationDefinition.Builder builder) {
        // Restored channel: one sine cycle over 0.7 s, amplitude 1.5 on axis x (half the typical
        // peak of body in the other states).
        builder.m_232279_("body", new AnimationChannel(AnimationChannel.Targets.f_232251_,
            new Keyframe(0.0f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.04375f, KeyframeAnimations.m_253186_(-0.57403f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.06562f, KeyframeAnimations.m_253186_(-0.8333f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.0875f, KeyframeAnimations.m_253186_(-1.06066f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.10938f, KeyframeAnimations.m_253186_(-1.24724f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.13125f, KeyframeAnimations.m_253186_(-1.38582f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.15312f, KeyframeAnimations.m_253186_(-1.47116f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.175f, KeyframeAnimations.m_253186_(-1.5f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.21875f, KeyframeAnimations.m_253186_(-1.38582f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.30625f, KeyframeAnimations.m_253186_(-0.57403f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.35f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.37187f, KeyframeAnimations.m_253186_(0.29257f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.39375f, KeyframeAnimations.m_253186_(0.57403f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.4375f, KeyframeAnimations.m_253186_(1.06066f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.45937f, KeyframeAnimations.m_253186_(1.24717f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.48125f, KeyframeAnimations.m_253186_(1.38582f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.50312f, KeyframeAnimations.m_253186_(1.47116f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.525f, KeyframeAnimations.m_253186_(1.5f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.54688f, KeyframeAnimations.m_253186_(1.47116f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.56875f, KeyframeAnimations.m_253186_(1.38582f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.59062f, KeyframeAnimations.m_253186_(1.24724f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.6125f, KeyframeAnimations.m_253186_(1.06066f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.63437f, KeyframeAnimations.m_253186_(0.83341f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.65625f, KeyframeAnimations.m_253186_(0.57403f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.7f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_)));
    }

    /**
     * Matches front_shin_r shifted by 0.35. front_shin_r's 1.89629 at 0.48125 appears here at
     * 0.13125, and its 5.15205 at 0.15312 appears here at 0.50312. The shin holds zero from
     * 0.15312 through 0.48125.
     */
    private static void addRunFrontShinLRotation(AnimationDefinition.Builder builder) {
        // Restored channel: half-cycle (0.35 s) phase shift of front_shin_r.
        builder.m_232279_("front_shin_l", new AnimationChannel(AnimationChannel.Targets.f_232251_,
            new Keyframe(0.0f, KeyframeAnimations.m_253186_(33.93917f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.13125f, KeyframeAnimations.m_253186_(1.89629f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.15312f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.19687f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.24062f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.2625f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.28437f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.30625f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.32812f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.35f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.37187f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.39375f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.4375f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.48125f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.50312f, KeyframeAnimations.m_253186_(5.15205f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.7f, KeyframeAnimations.m_253186_(33.93917f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_)));
    }

    /**
     * Starts at -39.06964, front_paw_r's value at 0.35. It reaches its lowest value, -47.20061, at
     * 0.06562, which is 0.35 after front_paw_r's low at 0.41562 taken round the cycle. Its high of
     * 37.94725 falls at 0.48125, 0.35 after front_paw_r's high at 0.13125.
     */
    private static void addRunFrontPawLRotation(AnimationDefinition.Builder builder) {
        // Restored channel: half-cycle (0.35 s) phase shift of front_paw_r.
        builder.m_232279_("front_paw_l", new AnimationChannel(AnimationChannel.Targets.f_232251_,
            new Keyframe(0.0f, KeyframeAnimations.m_253186_(-39.06964f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.04375f, KeyframeAnimations.m_253186_(-46.23179f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.06562f, KeyframeAnimations.m_253186_(-47.20061f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.0875f, KeyframeAnimations.m_253186_(-46.35557f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.10938f, KeyframeAnimations.m_253186_(-43.72792f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.13125f, KeyframeAnimations.m_253186_(-39.42214f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.15312f, KeyframeAnimations.m_253186_(-37.62382f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.175f, KeyframeAnimations.m_253186_(-35.82468f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.21875f, KeyframeAnimations.m_253186_(-28.24813f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.28437f, KeyframeAnimations.m_253186_(-9.11182f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.32812f, KeyframeAnimations.m_253186_(5.40996f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.35f, KeyframeAnimations.m_253186_(12.67251f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.37187f, KeyframeAnimations.m_253186_(19.04349f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.39375f, KeyframeAnimations.m_253186_(25.41738f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.41562f, KeyframeAnimations.m_253186_(30.43891f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.4375f, KeyframeAnimations.m_253186_(34.29269f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.45937f, KeyframeAnimations.m_253186_(36.82686f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.48125f, KeyframeAnimations.m_253186_(37.94725f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.525f, KeyframeAnimations.m_253186_(26.48704f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.54688f, KeyframeAnimations.m_253186_(18.00135f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.56875f, KeyframeAnimations.m_253186_(9.51953f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.6125f, KeyframeAnimations.m_253186_(-8.67344f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.7f, KeyframeAnimations.m_253186_(-39.06964f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_)));
    }

    /**
     * Two zero keys at 0 and 0.7; the toe stays at zero.
     */
    private static void addRunFrontToeLM1Rotation(AnimationDefinition.Builder builder) {
        // Restored channel: half-cycle (0.35 s) phase shift of front_toe_r_m1.
        builder.m_232279_("front_toe_l_m1", new AnimationChannel(AnimationChannel.Targets.f_232251_,
            new Keyframe(0.0f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.7f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_)));
    }

    /**
     * Two zero keys at 0 and 0.7; the toe stays at zero.
     */
    private static void addRunFrontToeL0Rotation(AnimationDefinition.Builder builder) {
        // Restored channel: half-cycle (0.35 s) phase shift of front_toe_r_0.
        builder.m_232279_("front_toe_l_0", new AnimationChannel(AnimationChannel.Targets.f_232251_,
            new Keyframe(0.0f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.7f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_)));
    }

    /**
     * Two zero keys at 0 and 0.7; the toe stays at zero.
     */
    private static void addRunFrontToeLP1Rotation(AnimationDefinition.Builder builder) {
        // Restored channel: half-cycle (0.35 s) phase shift of front_toe_r_p1.
        builder.m_232279_("front_toe_l_p1", new AnimationChannel(AnimationChannel.Targets.f_232251_,
            new Keyframe(0.0f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.7f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_)));
    }

    /**
     * Starts at -28.29644, hind_leg_r's value at 0.35. Near the extremes it equals the negative of
     * hind_leg_r at each shared time; for example, -37.94337 at 0.0875 against 37.94337. It
     * crosses zero between 0.19687 and 0.30625 and again between 0.56875 and 0.65625.
     */
    private static void addRunHindLegLRotation(AnimationDefinition.Builder builder) {
        // Restored channel: half-cycle (0.35 s) phase shift of hind_leg_r.
        builder.m_232279_("hind_leg_l", new AnimationChannel(AnimationChannel.Targets.f_232251_,
            new Keyframe(0.0f, KeyframeAnimations.m_253186_(-28.29644f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.02187f, KeyframeAnimations.m_253186_(-32.70005f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.04375f, KeyframeAnimations.m_253186_(-35.84873f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.06562f, KeyframeAnimations.m_253186_(-37.61864f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.0875f, KeyframeAnimations.m_253186_(-37.94337f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.10938f, KeyframeAnimations.m_253186_(-36.80897f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.13125f, KeyframeAnimations.m_253186_(-34.26148f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.15312f, KeyframeAnimations.m_253186_(-30.39762f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.19687f, KeyframeAnimations.m_253186_(-18.98541f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.30625f, KeyframeAnimations.m_253186_(16.43628f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.35f, KeyframeAnimations.m_253186_(28.29644f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.37187f, KeyframeAnimations.m_253186_(32.70005f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.39375f, KeyframeAnimations.m_253186_(35.84873f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.41562f, KeyframeAnimations.m_253186_(37.61864f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.4375f, KeyframeAnimations.m_253186_(37.94337f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.45937f, KeyframeAnimations.m_253186_(36.80981f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.48125f, KeyframeAnimations.m_253186_(34.26148f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.50312f, KeyframeAnimations.m_253186_(30.39762f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.525f, KeyframeAnimations.m_253186_(24.87622f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.56875f, KeyframeAnimations.m_253186_(12.19731f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.65625f, KeyframeAnimations.m_253186_(-16.43628f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.7f, KeyframeAnimations.m_253186_(-28.29644f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_)));
    }

    /**
     * Equals hind_shin_r shifted by 0.35. hind_shin_r's -1.96469 at 0.4375 appears here at 0.0875,
     * and its -24.02866 at 0 appears here at 0.35. The shin holds zero from 0 to 0.06562 and from
     * 0.4375 to 0.7, and bends to -35.94635 at 0.2625.
     */
    private static void addRunHindShinLRotation(AnimationDefinition.Builder builder) {
        // Restored channel: half-cycle (0.35 s) phase shift of hind_shin_r.
        builder.m_232279_("hind_shin_l", new AnimationChannel(AnimationChannel.Targets.f_232251_,
            new Keyframe(0.0f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.02187f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.06562f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.0875f, KeyframeAnimations.m_253186_(-1.96469f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.13125f, KeyframeAnimations.m_253186_(-15.57121f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.175f, KeyframeAnimations.m_253186_(-26.80715f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.19687f, KeyframeAnimations.m_253186_(-30.98064f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.21875f, KeyframeAnimations.m_253186_(-33.96195f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.24062f, KeyframeAnimations.m_253186_(-35.63871f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.2625f, KeyframeAnimations.m_253186_(-35.94635f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.28437f, KeyframeAnimations.m_253186_(-34.87276f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.30625f, KeyframeAnimations.m_253186_(-32.45824f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.32812f, KeyframeAnimations.m_253186_(-28.79774f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.35f, KeyframeAnimations.m_253186_(-24.02866f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.37187f, KeyframeAnimations.m_253186_(-18.33853f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.41562f, KeyframeAnimations.m_253186_(-5.08745f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.4375f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.48125f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.525f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.54688f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.56875f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.59062f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.6125f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.63437f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.65625f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.67812f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_),
            new Keyframe(0.7f, KeyframeAnimations.m_253186_(0.0f, 0.0f, 0.0f), AnimationChannel.Interpolations.f_232229_)));
    }
}
